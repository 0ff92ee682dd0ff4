/* Stand-in of the platform's query engine over the data store: filters, selected fields (dotted
 * paths through base data, "x as y" aliases), order and top. A query whose fields, filters or
 * order name an entry (entry.field) runs once per row of that entry. */
package kd.bos.host;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

public class Query {
    /** One object, or one object and one of its entry rows. */
    private static final class Ctx {
        final DynamicObject obj;
        final DynamicObject row;
        final String entry;

        Ctx(DynamicObject obj, DynamicObject row, String entry) {
            this.obj = obj;
            this.row = row;
            this.entry = entry;
        }

        Object resolve(String path) {
            path = path.trim();
            if (entry != null && path.startsWith(entry + ".")) {
                return row == null ? null : row.get(path.substring(entry.length() + 1));
            }
            return obj.get(path);
        }
    }

    private static String entryOf(MainEntityType type, List<String> paths) {
        for (String path : paths) {
            int dot = path.trim().indexOf('.');
            if (dot > 0 && type.getProperty(path.trim().substring(0, dot)) instanceof EntryProp) {
                return path.trim().substring(0, dot);
            }
        }
        return null;
    }

    private static List<Ctx> match(String entity, List<String> paths, QFilter[] filters) {
        MainEntityType type = Registry.type(entity);
        List<String> all = new ArrayList<>(paths);
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    all.addAll(f.properties());
                }
            }
        }
        String entry = entryOf(type, all);
        List<Ctx> result = new ArrayList<>();
        for (DynamicObject obj : DataStore.all(entity)) {
            List<Ctx> ctxs = new ArrayList<>();
            if (entry == null) {
                ctxs.add(new Ctx(obj, null, null));
            } else {
                obj.getDynamicObjectCollection(entry).forEach(row -> ctxs.add(new Ctx(obj, row, entry)));
            }
            for (Ctx ctx : ctxs) {
                boolean ok = true;
                if (filters != null) {
                    for (QFilter f : filters) {
                        ok = ok && (f == null || f.test(ctx::resolve));
                    }
                }
                if (ok) {
                    result.add(ctx);
                }
            }
        }
        return result;
    }

    private static void sort(List<Ctx> ctxs, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<Ctx> cmp = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            Function<Ctx, Object> key = c -> c.resolve(words[0]);
            Comparator<Ctx> one = (a, b) -> QFilter.compareValues(key.apply(a), key.apply(b));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                one = one.reversed();
            }
            cmp = cmp == null ? one : cmp.thenComparing(one);
        }
        ctxs.sort(cmp);
    }

    /** Full objects that match, in store order (an entry filter matches when any row does). */
    public static List<DynamicObject> objects(String entity, QFilter[] filters, String orderBy) {
        List<Ctx> ctxs = match(entity, new ArrayList<>(), filters);
        sort(ctxs, orderBy);
        Set<Object> seen = new LinkedHashSet<>();
        List<DynamicObject> result = new ArrayList<>();
        for (Ctx ctx : ctxs) {
            if (seen.add(DataStore.key(ctx.obj.getPkValue()))) {
                result.add(ctx.obj);
            }
        }
        return result;
    }

    /** Rows of the selected fields, keyed by field name or alias. */
    public static List<Map<String, Object>> select(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        List<String[]> columns = new ArrayList<>();
        List<String> paths = new ArrayList<>();
        for (String field : fields.split(",")) {
            if (field.trim().isEmpty()) {
                continue;
            }
            String[] words = field.trim().split("\\s+(?i:as)\\s+");
            columns.add(new String[]{words[0].trim(), words.length > 1 ? words[1].trim() : words[0].trim()});
            paths.add(words[0].trim());
        }
        List<Ctx> ctxs = match(entity, paths, filters);
        sort(ctxs, orderBy);
        boolean perRow = entryOf(Registry.type(entity), paths) != null;
        Set<Object> seen = new LinkedHashSet<>();
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Ctx ctx : ctxs) {
            if (top > 0 && rows.size() >= top) {
                break;
            }
            if (!perRow && !seen.add(DataStore.key(ctx.obj.getPkValue()))) {
                continue;
            }
            Map<String, Object> row = new LinkedHashMap<>();
            for (String[] c : columns) {
                Object v = ctx.resolve(c[0]);
                row.put(c[1], v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            }
            rows.add(row);
        }
        return rows;
    }
}
