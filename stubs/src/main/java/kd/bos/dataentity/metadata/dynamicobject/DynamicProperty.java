/* Stand-in of the platform's property of a dynamic type: a name and a value type
 * (string, long, int, boolean, decimal, date) to which stored values are converted. */
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.metadata.ISimpleProperty;

public class DynamicProperty implements ISimpleProperty {
    private final String name;
    private final String type;

    public DynamicProperty(String name, String type) {
        this.name = name;
        this.type = type;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public Object convert(Object v) {
        if (v == null || type == null) {
            return v;
        }
        String s = v.toString();
        switch (type) {
            case "long":
                return v instanceof Number ? ((Number) v).longValue() : s.isEmpty() ? 0L : Long.parseLong(s);
            case "int":
                return v instanceof Number ? ((Number) v).intValue() : s.isEmpty() ? 0 : Integer.parseInt(s);
            case "boolean":
                return v instanceof Boolean ? v : "1".equals(s) || "true".equalsIgnoreCase(s);
            case "decimal":
                return v instanceof BigDecimal ? v : new BigDecimal(s.isEmpty() ? "0" : s);
            case "date":
                return v instanceof Date ? v : v instanceof Number ? new Date(((Number) v).longValue()) : v;
            case "string":
                return v instanceof Boolean ? ((Boolean) v ? "1" : "0") : s;
            default:
                return v;
        }
    }
}
