/* Stand-in of the platform's metadata access, over the registry stand-in. */
package kd.bos.metadata.dao;

import kd.bos.host.Registry;

public class MetadataDao {
    public static String getNumberById(String id) {
        return Registry.numberById(id);
    }

    public static String getIdByNumber(String number, MetaCategory category) {
        return Registry.idByNumber(number);
    }
}
