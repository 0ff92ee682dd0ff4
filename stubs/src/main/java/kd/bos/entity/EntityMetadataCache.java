/* Stand-in of the platform's entity metadata cache, read from the registry stand-in. */
package kd.bos.entity;

import kd.bos.host.Registry;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String number) {
        return Registry.type(number);
    }

    public static MainEntityType getDataEntityTypeById(String id) {
        return Registry.type(Registry.numberById(id));
    }
}
