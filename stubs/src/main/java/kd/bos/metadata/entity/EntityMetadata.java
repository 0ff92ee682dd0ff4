/* Stand-in of the platform's entity metadata: the entity keys of a form's registry JSON
 * ("number", "fields", "basedata", "entries", "ids", "orgfuncs", "tablename", "permission",
 * "entityname", "entityisv", "fielddesigns"). Fields and entities are views made on each call; a
 * field added in code joins the root's "fields" with its type and "fielddesigns" with its design. */
package kd.bos.metadata.entity;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.OrgField;
import kd.bos.metadata.entity.commonfield.Field;

public class EntityMetadata extends AbstractMetadata {
    public EntityMetadata(JSONObject json) {
        super(json);
    }

    public String getKey() {
        return json.getString("number");
    }

    public void setName(LocaleString name) {
        json.put("entityname", name == null ? null : name.getLocaleValue());
    }

    public void setIsv(String isv) {
        json.put("entityisv", isv);
    }

    public Entity<?, ?> getRootEntity() {
        return new Entity<Void, EntityItem<?>>(json, null, getKey());
    }

    /** The root entity, then its entries depth first (entries of entries are sub-entries). */
    public List<Entity<?, ?>> getEntitys() {
        List<Entity<?, ?>> entitys = new ArrayList<>();
        entitys.add(getRootEntity());
        for (int i = 0; i < entitys.size(); i++) {
            JSONObject owner = entitys.get(i).json;
            JSONObject entries = owner.getJSONObject("entries");
            if (entries != null) {
                int at = i + 1;
                for (String key : entries.keySet()) {
                    JSONObject entry = entries.getJSONObject(key);
                    entitys.add(at++, i == 0 ? new EntryEntity(entry, owner, key) : new SubEntryEntity(entry, owner, key));
                }
            }
        }
        return entitys;
    }

    public Entity<?, ?> getEntryById(String id) {
        return getEntitys().stream().filter(e -> e instanceof EntryEntity && e.getId().equals(id)).findFirst().orElse(null);
    }

    public EntityItem<?> getFieldByKey(String key) {
        return getItems().stream().filter(i -> !(i instanceof Entity) && i.getKey().equals(key)).findFirst().orElse(null);
    }

    /** Each entity followed by its fields and base data fields; removing an item drops it from the JSON. */
    public List<EntityItem<?>> getItems() {
        List<EntityItem<?>> items = new ArrayList<>();
        for (Entity<?, ?> entity : getEntitys()) {
            items.add(entity);
            JSONObject fields = entity.json.getJSONObject("fields");
            JSONObject designs = entity.json.getJSONObject("fielddesigns");
            if (fields != null) {
                fields.keySet().forEach(k -> items.add(designs != null && designs.containsKey(k) ? Field.of(designs.getJSONObject(k)) : new EntityItem<Object>(entity.json, "fields", k)));
            }
            JSONObject basedata = entity.json.getJSONObject("basedata");
            if (basedata != null) {
                basedata.forEach((k, v) -> items.add("bos_org".equals(v) ? new OrgField(entity.json, k) : new BasedataField(entity.json, k)));
            }
        }
        return new AbstractList<EntityItem<?>>() {
            @Override
            public EntityItem<?> get(int index) {
                return items.get(index);
            }

            @Override
            public int size() {
                return items.size();
            }

            @Override
            public void add(int index, EntityItem<?> item) {
                Field<?> field = (Field<?>) item;
                section(json, "fields").put(field.getKey(), field.type());
                section(json, "fielddesigns").put(field.getKey(), field.design());
                items.add(index, item);
            }

            @Override
            public EntityItem<?> remove(int index) {
                EntityItem<?> item = items.remove(index);
                item.remove();
                return item;
            }
        };
    }

    private static JSONObject section(JSONObject owner, String key) {
        JSONObject section = owner.getJSONObject(key);
        if (section == null) {
            owner.put(key, section = new JSONObject(true));
        }
        return section;
    }
}
