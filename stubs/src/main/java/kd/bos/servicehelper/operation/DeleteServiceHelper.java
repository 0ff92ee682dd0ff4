/* Stand-in of the platform's delete service: removes matching rows from the data store. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.host.DataStore;
import kd.bos.host.Query;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static int delete(String entity, QFilter[] filters) {
        int count = 0;
        for (DynamicObject obj : Query.objects(entity, filters, null)) {
            count += DataStore.delete(entity, obj.getPkValue()) ? 1 : 0;
        }
        return count;
    }

    public static void delete(MainEntityType type, Object[] pks) {
        for (Object pk : pks) {
            DataStore.delete(type.getName(), pk);
        }
    }
}
