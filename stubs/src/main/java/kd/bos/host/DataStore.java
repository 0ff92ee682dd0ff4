/* Stand-in of the platform's database for business data: one in-memory table per entity number,
 * holding copies of saved objects (base data kept by id, entries copied row by row). */
package kd.bos.host;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.id.ID;

public class DataStore {
    private static final Map<String, Map<Object, DynamicObject>> TABLES = new ConcurrentHashMap<>();

    public static Object key(Object id) {
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        String s = id == null ? "" : id.toString();
        return s.matches("-?\\d{1,18}") ? (Object) Long.parseLong(s) : s;
    }

    private static Map<Object, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    public static synchronized Object save(DynamicObject obj) {
        String entity = obj.getDataEntityType().getName();
        Object id = obj.getPkValue();
        if (id == null || "0".equals(id.toString())) {
            id = ID.genLongId();
            obj.set("id", id);
        }
        Date now = new Date();
        if (obj.getDataEntityType().getProperties().containsKey("createtime") && obj.get("createtime") == null) {
            obj.set("createtime", now);
        }
        if (obj.getDataEntityType().getProperties().containsKey("modifytime")) {
            obj.set("modifytime", now);
        }
        table(entity).put(key(id), copy(obj, Registry.type(entity)));
        return id;
    }

    public static synchronized DynamicObject loadById(String entity, Object id) {
        if (id == null || Registry.readMeta(entity) == null) {
            return null;
        }
        DynamicObject stored = table(entity).get(key(id));
        return stored == null ? null : copy(stored, Registry.type(entity));
    }

    public static synchronized List<DynamicObject> all(String entity) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject stored : table(entity).values()) {
            rows.add(copy(stored, Registry.type(entity)));
        }
        return rows;
    }

    public static synchronized boolean delete(String entity, Object id) {
        return table(entity).remove(key(id)) != null;
    }

    /** The tables as they are now, for restore (stored rows are replaced on save, never changed). */
    public static synchronized Map<String, Map<Object, DynamicObject>> snapshot() {
        Map<String, Map<Object, DynamicObject>> copy = new LinkedHashMap<>();
        TABLES.forEach((entity, rows) -> copy.put(entity, new LinkedHashMap<>(rows)));
        return copy;
    }

    public static synchronized void restore(Map<String, Map<Object, DynamicObject>> snapshot) {
        TABLES.clear();
        snapshot.forEach((entity, rows) -> TABLES.put(entity, new LinkedHashMap<>(rows)));
    }

    /** A copy over the given type: base data references keep only their ids. */
    static DynamicObject copy(DynamicObject src, DynamicObjectType type) {
        DynamicObject dst = new DynamicObject(type);
        dst.getDataEntityState().setFromDatabase(true);
        for (Map.Entry<String, Object> e : src.getValues().entrySet()) {
            IDataEntityProperty p = type.getProperty(e.getKey());
            Object v = e.getValue();
            if (p instanceof BasedataProp && v instanceof DynamicObject) {
                continue;
            }
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = dst.getDynamicObjectCollection(e.getKey());
                DynamicObjectType itemType = p instanceof EntryProp ? ((EntryProp) p).getItemType() : rows.getDynamicObjectType();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(copy(row, itemType));
                }
                continue;
            }
            dst.getValues().put(e.getKey(), v);
        }
        return dst;
    }
}
