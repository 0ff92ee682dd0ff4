/* Stand-in of the platform's date and time field: its default value given by a function. */
package kd.bos.metadata.entity.commonfield;

import kd.bos.metadata.entity.fielddefvalue.DefValueDesign;

public class DateTimeField extends Field<DateTimeField> {
    public void setDefValueDesign(DefValueDesign defValueDesign) {
        json.put("defvaluedesign", defValueDesign);
    }
}
