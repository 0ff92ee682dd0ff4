/* Stand-in of the platform's date field: its default value given by a function. */
package kd.bos.metadata.entity.commonfield;

import kd.bos.metadata.entity.fielddefvalue.DefValueDesign;

public class DateField extends Field<DateField> {
    public void setDefValueDesign(DefValueDesign defValueDesign) {
        json.put("defvaluedesign", defValueDesign);
    }
}
