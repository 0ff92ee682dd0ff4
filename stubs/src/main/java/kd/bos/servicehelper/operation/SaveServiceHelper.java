/* Stand-in of the platform's save service: writes objects to the data store, no operation run. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.DataStore;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objects) {
        for (DynamicObject obj : objects) {
            DataStore.save(obj);
        }
        return objects;
    }

    public static Object[] save(DynamicObjectType type, Object[] objects) {
        for (Object obj : objects) {
            DataStore.save((DynamicObject) obj);
        }
        return objects;
    }
}
