/* Stand-in of the platform's decimal field: its scale and default value. */
package kd.bos.metadata.entity.commonfield;

import java.math.BigDecimal;

public class DecimalField extends Field<DecimalField> {
    public void setScale(int scale) {
        json.put("scale", scale);
    }

    public void setDefValue(BigDecimal defValue) {
        json.put("defvalue", defValue);
    }
}
