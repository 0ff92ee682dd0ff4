/* Stand-in of the platform's metadata registry: the app's own forms and entities
 * (src/main/resources/metadata), the platform's own and its templates (stubs resources), and the
 * forms that the designer stand-in creates at run time. A form's metadata is plain JSON:
 * {"id", "name", "kind", "fields": {name: type}, "basedata": {name: entity}, "entries": {name: {...}},
 *  "plugins": [...], "opplugins": {operation: [...]}, "controls": {key: type}}. A form's id is its
 * number unless the designer was given another. Each designed form has its `bos_entityobject` row
 * (number, model type, template flag, dentityid = its id); a new form's tables (its root's, entries'
 * and sub-entries' "tablename") are created in the database stand-in, while later saves change the
 * metadata only (a deployed form's tables are altered by upgrade tasks). */
package kd.bos.host;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.exception.KDBizException;

public class Registry {
    private static final Map<String, JSONObject> DESIGNED = new ConcurrentHashMap<>();
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static final Map<String, Optional<JSONObject>> RESOURCES = new ConcurrentHashMap<>();
    private static final String ENTITYOBJECT = "bos_entityobject";
    private static final String[] KEYS = {"FID", "FENTRYID", "FDETAILID"};

    /** The metadata of a form by number, or null when no such form exists. */
    public static JSONObject readMeta(String number) {
        if (number == null) {
            return null;
        }
        JSONObject meta = DESIGNED.get(number);
        return meta != null ? meta : RESOURCES.computeIfAbsent(number, Registry::readResource).orElse(null);
    }

    /** A form shipped as a resource, read once (callers copy before they change it). */
    private static Optional<JSONObject> readResource(String number) {
        try (InputStream in = Registry.class.getResourceAsStream("/metadata/" + number + ".json")) {
            if (in == null) {
                return Optional.empty();
            }
            JSONObject meta = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
            meta.put("number", number);
            meta.putIfAbsent("id", number);
            return Optional.of(meta);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Registers (or replaces) a designed form, with its bos_formmeta and bos_entityobject rows; its data is kept. */
    public static void register(JSONObject meta) {
        String number = meta.getString("number");
        boolean created = DESIGNED.put(number, meta) == null;
        TYPES.remove(number);
        DynamicObject row = new DynamicObject(type("bos_formmeta"));
        row.set("id", meta.getString("id"));
        row.set("number", number);
        row.set("name", meta.getString("name"));
        DataStore.save(row);
        DynamicObject entity = new DynamicObject(type(ENTITYOBJECT));
        entity.set("id", meta.getString("id"));
        entity.set("number", number);
        entity.set("modeltype", meta.getString("modelType"));
        entity.set("istemplate", "0");
        entity.set("dentityid", meta.getString("id"));
        entity.set("tablename", meta.getString("tablename"));
        DataStore.save(entity);
        if (created) {
            createTables(new DBRoute(type(number).getDBRouteKey()), meta, 0);
        }
    }

    /** The entity's table keyed by its id column (an entry's FENTRYID, a sub-entry's FDETAILID), then its entries'. */
    private static void createTables(DBRoute route, JSONObject entity, int depth) {
        String table = entity.getString("tablename");
        if (table != null && !table.trim().isEmpty()) {
            DB.execute(route, "CREATE TABLE IF NOT EXISTS " + table + " (" + KEYS[depth] + " BIGINT NOT NULL PRIMARY KEY)");
        }
        JSONObject entries = entity.getJSONObject("entries");
        if (entries != null) {
            entries.values().forEach(entry -> createTables(route, (JSONObject) entry, depth + 1));
        }
    }

    /** The console's design command: a new form copied from a template and registered at once. */
    public static JSONObject design(String number, String modelType, String name, String id, String parentId) {
        JSONObject meta = template(number, modelType, name, id, parentId);
        register(meta);
        return meta;
    }

    /** The designer's part: a new, not yet registered form copied from a platform template
     * (KMModel, BaseFormModel); DesignerData.createBlankMetadata and design both start here. A form
     * designed from a parent form takes the plug-ins and controls that the parent's metadata names,
     * and its fields and base data fields besides the template's. */
    public static JSONObject template(String number, String modelType, String name, String id, String parentId) {
        JSONObject template = readMeta(modelType);
        if (template == null) {
            throw new KDBizException("模板" + modelType + "不存在。");
        }
        // a template's table names ("t_@...") name the new form
        JSONObject meta = JSON.parseObject(template.toJSONString().replace("\"t_@", "\"t_" + number), Feature.OrderedField);
        meta.put("number", number);
        meta.put("id", id == null ? number : id);
        meta.put("name", name);
        meta.put("modelType", modelType);
        JSONObject parent = readMeta(parentId);
        if (parent != null) {
            for (String key : new String[]{"plugins", "listplugins", "opplugins", "controls"}) {
                if (parent.containsKey(key)) {
                    meta.put(key, parent.get(key));
                }
            }
            for (String key : new String[]{"fields", "basedata"}) {
                if (parent.containsKey(key)) {
                    meta.getJSONObject(key).putAll(parent.getJSONObject(key));
                }
            }
        }
        JSONObject basedata = meta.getJSONObject("basedata");
        if (basedata != null) {
            // the base's own forms, as the knowledge designers link them: x and x_qa use x_group,
            // and x_qa links its pairs to the knowledge of x
            String base = number.replaceAll("_qa$", "");
            basedata.replaceAll((k, v) -> "@group".equals(v) ? base + "_group" : "@knl".equals(v) ? base : v);
        }
        return meta;
    }

    public static boolean remove(String number) {
        TYPES.remove(number);
        JSONObject meta = DESIGNED.remove(number);
        if (meta != null) {
            DataStore.delete("bos_formmeta", meta.getString("id"));
            DataStore.delete(ENTITYOBJECT, meta.getString("id"));
        }
        return meta != null;
    }

    public static String numberById(String id) {
        if (id == null) {
            return null;
        }
        for (JSONObject meta : DESIGNED.values()) {
            if (id.equals(meta.getString("id"))) {
                return meta.getString("number");
            }
        }
        JSONObject meta = readMeta(id);
        return meta != null && id.equals(meta.getString("id")) ? id : null;
    }

    public static String idByNumber(String number) {
        JSONObject meta = readMeta(number);
        return meta == null ? null : meta.getString("id");
    }

    public static MainEntityType type(String number) {
        MainEntityType type = TYPES.get(number == null ? "" : number);
        if (type != null) {
            return type;
        }
        JSONObject meta = readMeta(number);
        if (meta == null) {
            throw new KDBizException("实体" + number + "不存在。");
        }
        type = new MainEntityType(meta.getString("id"), number, meta);
        fill(type, type, meta);
        TYPES.put(number, type);
        return type;
    }

    private static void fill(MainEntityType main, EntityType type, JSONObject meta) {
        type.setAlias(meta.getString("tablename"));
        type.addProperty(new DynamicProperty("id", "long"));
        JSONObject fields = meta.getJSONObject("fields");
        if (fields != null) {
            fields.forEach((k, v) -> type.addProperty("multilang".equals(v) ? new MuliLangTextProp(k) : new DynamicProperty(k, (String) v)));
        }
        JSONObject basedata = meta.getJSONObject("basedata");
        if (basedata != null) {
            basedata.forEach((k, v) -> {
                String base = "@self".equals(v) ? main.getName() : (String) v;
                type.addProperty("parent".equals(k) ? new ParentBasedataProp(k, base) : new BasedataProp(k, base));
            });
        }
        JSONObject entries = meta.getJSONObject("entries");
        if (entries != null) {
            entries.forEach((k, v) -> {
                EntityType entry = new EntityType(k);
                fill(main, entry, (JSONObject) v);
                type.addProperty(new EntryProp(k, entry));
                main.getAllEntities().put(k, entry);
            });
        }
    }
}
