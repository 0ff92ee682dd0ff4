/* Stand-in of the platform's property of a dynamic type: a name and a value type
 * (string, multilang, mulbasedata, long, int, boolean, decimal, date) to which stored values are converted
 * (date text as the client sends it becomes a date, a text field holds "" for null). */
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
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

    private static OrmLocaleValue fromMap(Map<?, ?> map) {
        OrmLocaleValue value = new OrmLocaleValue();
        map.forEach((k, v) -> value.put(String.valueOf(k), v == null ? null : v.toString()));
        return value;
    }

    /** Rows of a multi base data field: one fbasedataid_id each. */
    private static DynamicObjectCollection ids(Object v) {
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType("fbasedataid"), null);
        for (Object id : v instanceof Object[] ? java.util.Arrays.asList((Object[]) v) : (java.util.Collection<?>) v) {
            rows.addNew().set("fbasedataid_id", id);
        }
        return rows;
    }

    /** A date as the client sends it (yyyy-MM-dd, with HH:mm:ss for a date and time); other text stays. */
    private static Object date(String s) {
        try {
            return s.matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?")
                    ? new SimpleDateFormat(s.length() == 10 ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss").parse(s) : s;
        } catch (ParseException e) {
            return s;
        }
    }

    public Object convert(Object v) {
        if (v == null && "string".equals(type)) {
            return "";
        }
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
                return v instanceof Date ? v : v instanceof Number ? new Date(((Number) v).longValue()) : date(s);
            case "multilang":
                return v instanceof OrmLocaleValue ? v : v instanceof Map ? fromMap((Map<?, ?>) v) : new OrmLocaleValue(s);
            case "mulbasedata":
                return v instanceof DynamicObjectCollection ? v : ids(v);
            case "string":
                return v instanceof Boolean ? ((Boolean) v ? "1" : "0") : s;
            default:
                return v;
        }
    }
}
