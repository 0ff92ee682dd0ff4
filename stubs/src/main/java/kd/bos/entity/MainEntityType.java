/* Stand-in of the platform's main entity type: the root of a form's entity, with its entries,
 * its metadata id, its kind and the operation plug-ins of its metadata. */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class MainEntityType extends EntityType {
    private final String id;
    private final Map<String, EntityType> allEntities = new LinkedHashMap<>();
    private final Map<String, Object> meta;

    public MainEntityType(String id, String name, Map<String, Object> meta) {
        super(name);
        this.id = id;
        this.meta = meta;
        allEntities.put(name, this);
    }

    public String getId() {
        return id;
    }

    public String getAppId() {
        return (String) meta.get("bizappid");
    }

    public LocaleString getDisplayName() {
        return new LocaleString(String.valueOf(meta.get("name")));
    }

    /** The stand-in keeps every entity's tables in its one database (DB), the app's route. */
    public String getDBRouteKey() {
        return "aidb";
    }

    /** The entity itself and its entries and sub-entries, by name. */
    public Map<String, EntityType> getAllEntities() {
        return allEntities;
    }

    /** The form's metadata as read by the registry (kind, plug-ins, controls). */
    public Map<String, Object> getMeta() {
        return meta;
    }

    @SuppressWarnings("unchecked")
    public List<String> getOperationPlugins(String operation) {
        Map<String, List<String>> ops = (Map<String, List<String>>) meta.get("opplugins");
        return ops == null || !ops.containsKey(operation) ? new ArrayList<>() : ops.get(operation);
    }
}
