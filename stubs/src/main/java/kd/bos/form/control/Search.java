/* Stand-in of the platform's search box. */
package kd.bos.form.control;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {
    public void addEnterListener(SearchEnterListener listener) {
        listeners.add(listener);
    }

    public void search(String text) {
        listeners(SearchEnterListener.class).forEach(l -> l.search(new SearchEnterEvent(this, text)));
    }
}
