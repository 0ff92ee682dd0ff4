/* Stand-in of the platform's check box field: its default value. */
package kd.bos.metadata.entity.commonfield;

public class CheckBoxField extends Field<CheckBoxField> {
    public void setDefValue(boolean defValue) {
        json.put("defvalue", defValue);
    }
}
