/* Stand-in of the platform's field item of a form layout: the entity field it shows. */
package kd.bos.metadata.form.control;

import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp<FieldAp> {
    public void setFieldId(String fieldId) {
        json.put("fieldid", fieldId);
    }

    public void setField(Field<?> field) {
        json.put("field", field.getKey());
    }
}
