/* Stand-in of the platform's multi base data field editor: listeners after a selection. */
package kd.bos.form.field;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;

public class MulBasedataEdit extends Control {
    public void addAfterF7SelectListener(AfterF7SelectListener listener) {
        listeners.add(listener);
    }

    /** The host's selection: the picked pks become the field value, then the listeners run. */
    public void select(ListSelectedRowCollection rows) {
        view.getModel().setValue(key, rows.getPrimaryKeyValues());
        listeners(AfterF7SelectListener.class).forEach(l -> l.afterF7Select(new AfterF7SelectEvent(this, rows)));
    }
}
