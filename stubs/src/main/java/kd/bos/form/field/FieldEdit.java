/* Stand-in of the platform's field editor: a field's control, in an entry when given one; a cell
 * is locked through the view's enable states ("entry.field.row"). */
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    private String entryKey;

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public void setEnable(String rowKey, boolean enable, int row) {
        view.setEnable(enable, entryKey + "." + key + "." + row);
    }
}
