/* Stand-in of the platform's result row: values by field name (or alias). */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public interface Row {
    Object get(String field);

    default String getString(String field) {
        Object v = get(field);
        return v == null ? null : v instanceof Boolean ? ((Boolean) v ? "1" : "0") : v.toString();
    }

    default Long getLong(String field) {
        Object v = get(field);
        return v == null ? null : v instanceof Number ? ((Number) v).longValue() : v.toString().isEmpty() ? null : Long.valueOf(v.toString());
    }

    default Integer getInteger(String field) {
        Long v = getLong(field);
        return v == null ? null : v.intValue();
    }

    default Boolean getBoolean(String field) {
        Object v = get(field);
        return v == null ? null : v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
    }

    default BigDecimal getBigDecimal(String field) {
        Object v = get(field);
        return v == null ? null : new BigDecimal(v.toString());
    }

    default Date getDate(String field) {
        return (Date) get(field);
    }
}
