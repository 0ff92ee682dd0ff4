/* Stand-in of the platform's text field: its default value. */
package kd.bos.metadata.entity.commonfield;

public class TextField extends Field<TextField> {
    public void setDefValue(String defValue) {
        json.put("defvalue", defValue);
    }
}
