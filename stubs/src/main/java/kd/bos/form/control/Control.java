/* Stand-in of the platform's control of a view: its key, listeners (registered anew by the
 * plug-ins of each request) and what it shows. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.mvc.form.FormView;

public class Control {
    protected String key;
    protected IFormView view;
    protected final List<Object> listeners = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public IFormView getView() {
        return view;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public void addClickListener(ClickListener listener) {
        listeners.add(listener);
    }

    /** The listeners of one kind, in the order they registered. */
    protected <T> List<T> listeners(Class<T> type) {
        List<T> result = new ArrayList<>();
        listeners.stream().filter(type::isInstance).map(type::cast).forEach(result::add);
        return result;
    }

    /** What the control shows (text, items, mode, selection), kept by its view for the console's dump. */
    protected void state(Object state) {
        ((FormView) view).getStates().put(key, state);
    }

    public void clearListeners() {
        listeners.clear();
    }

    /** The host's click: every listener's beforeClick, then click unless one cancelled. */
    public void click() {
        BeforeClickEvent before = new BeforeClickEvent(this);
        for (ClickListener l : listeners(ClickListener.class)) {
            l.beforeClick(before);
        }
        if (!before.isCancel()) {
            for (ClickListener l : listeners(ClickListener.class)) {
                l.click(new EventObject(this));
            }
        }
    }
}
