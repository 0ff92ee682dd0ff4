/* Stand-in of the platform's business data reader (its cache is the data store itself). */
package kd.bos.data;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.host.DataStore;
import kd.bos.host.Query;
import kd.bos.host.Registry;
import kd.bos.orm.query.QFilter;

public class BusinessDataReader {
    /**
     * loadReferenceData is ignored here; the platform loads referenced base data only when it is
     * true.
     */
    public static DynamicObject[] load(Object[] pks, MainEntityType type, boolean loadReferenceData) {
        List<DynamicObject> rows = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject obj = DataStore.loadById(type.getName(), pk);
            if (obj != null) {
                rows.add(obj);
            }
        }
        return rows.toArray(new DynamicObject[0]);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, MainEntityType type) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject obj : load(pks, type, true)) {
            result.put(obj.getPkValue(), obj);
        }
        return result;
    }

    /** Objects holding the selected properties and the id only, as the platform loads them. */
    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectProperties, QFilter[] filters) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (Map<String, Object> row : Query.select(entity, "id," + selectProperties, filters, null, -1)) {
            DynamicObject obj = new DynamicObject(Registry.type(entity));
            row.forEach(obj::set);
            result.put(obj.getPkValue(), obj);
        }
        return result;
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject obj : Query.objects(entity, filters, null)) {
            result.put(obj.getPkValue(), obj);
        }
        return result;
    }
}
