/* Stand-in of the platform's custom event of an embedded assistant panel. */
package kd.bos.gptas.api.embedctrl;

import kd.bos.form.IFormView;

public class EmbeddedCustomEventArgs {
    private final IFormView view;
    private final String key;
    private final String eventName;
    private final String eventArgs;

    public EmbeddedCustomEventArgs(IFormView view, String key, String eventName, String eventArgs) {
        this.view = view;
        this.key = key;
        this.eventName = eventName;
        this.eventArgs = eventArgs;
    }

    @Override
    public String toString() {
        return view.getPageId() + " " + key + " " + eventName + " " + eventArgs;
    }
}
