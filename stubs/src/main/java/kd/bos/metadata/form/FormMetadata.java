/* Stand-in of the platform's form metadata: the form keys of a registry JSON ("id", "name", "list"
 * (the list layout), "layout" (the layout items), "isv", "kind", "plugins", "controls"); the rest
 * is its entity's (EntityMetadata). */
package kd.bos.metadata.form;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.EntityMetadata;

public class FormMetadata extends AbstractMetadata {
    private static final List<String> FORM_KEYS = Arrays.asList("id", "name", "list", "layout", "isv", "kind", "plugins", "controls");
    private EntityMetadata entityMetadata;

    public FormMetadata(JSONObject json) {
        super(json);
    }

    public EntityMetadata getEntityMetadata() {
        if (entityMetadata == null) {
            entityMetadata = new EntityMetadata(json);
        }
        return entityMetadata;
    }

    /** The form moves onto the entity's JSON, carrying its own keys, so both edit one design. */
    public void bindEntityMetadata(EntityMetadata entityMetadata) {
        JSONObject target = json(entityMetadata);
        FORM_KEYS.stream().filter(json::containsKey).forEach(k -> target.put(k, json.get(k)));
        json = target;
        this.entityMetadata = entityMetadata;
    }

    public String getId() {
        return json.getString("id");
    }

    public void setIsv(String isv) {
        json.put("isv", isv);
    }

    public void setName(LocaleString name) {
        json.put("name", name == null ? null : name.getLocaleValue());
    }

    /** The root layout: a bill's has a list layout too. */
    public FormAp getRootAp() {
        return "bill".equals(json.getString("kind")) ? new BillFormAp(json) : new FormAp(json);
    }

    /** The root layout, then the items of the "layout" array; an added item joins that array. */
    public List<ControlAp<?>> getItems() {
        JSONArray layout = json.getJSONArray("layout");
        if (layout == null) {
            json.put("layout", layout = new JSONArray());
        }
        JSONArray items = layout;
        return new AbstractList<ControlAp<?>>() {
            @Override
            public ControlAp<?> get(int index) {
                return index == 0 ? getRootAp() : new ControlAp<Object>(items.getJSONObject(index - 1));
            }

            @Override
            public int size() {
                return items.size() + 1;
            }

            @Override
            public void add(int index, ControlAp<?> item) {
                items.add(index - 1, item.json);
            }

            @Override
            public ControlAp<?> remove(int index) {
                return new ControlAp<Object>((JSONObject) items.remove(index - 1));
            }
        };
    }

    public ControlAp<?> getItem(String id) {
        return getItems().stream().filter(item -> id.equals(item.getId())).findFirst().orElse(null);
    }

    /** The content a designer save takes: a copy of the design (one language here). */
    public Map<String, Object> buildDesignMeta(String lang) {
        return JSON.parseObject(json.toJSONString(), Feature.OrderedField);
    }
}
