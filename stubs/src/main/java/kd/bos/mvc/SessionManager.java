/* Stand-in of the platform's session: the views open in it, by page id. */
package kd.bos.mvc;

import kd.bos.form.IFormView;
import kd.bos.host.Views;

public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public IFormView getView(String pageId) {
        return Views.get(pageId);
    }

    public IFormView getViewNoPlugin(String pageId) {
        return Views.get(pageId);
    }
}
