/* Stand-in of the platform's integer field: its default value. */
package kd.bos.metadata.entity.commonfield;

import java.math.BigDecimal;

public class IntegerField extends Field<IntegerField> {
    public void setDefValue(BigDecimal defValue) {
        json.put("defvalue", defValue);
    }
}
