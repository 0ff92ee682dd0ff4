/* Stand-in of the platform's before-closed event of a form. */
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeClosedEvent extends EventObject {
    private boolean cancel;

    public BeforeClosedEvent(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    /** Closing without the question about unsaved fields no control shows: the console never asks it. */
    public void setSkipNoField(boolean skipNoField) {
    }
}
