/* Stand-in of the platform's layout item of a form: a JSON object (id, key, parentid, name, index,
 * invisible, visible, lock and the item type's own keys) kept in its form's "layout" array once
 * added (see FormMetadata.getItems). T only keeps the platform's signature. */
package kd.bos.metadata.form;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;

public class ControlAp<T> {
    protected final JSONObject json;

    public ControlAp() {
        this(new JSONObject(true));
    }

    ControlAp(JSONObject json) {
        this.json = json;
    }

    public String getId() {
        return json.getString("id");
    }

    public void setId(String id) {
        json.put("id", id);
    }

    public String getKey() {
        return json.getString("key");
    }

    public void setKey(String key) {
        json.put("key", key);
    }

    public String getParentId() {
        return json.getString("parentid");
    }

    public void setParentId(String parentId) {
        json.put("parentid", parentId);
    }

    public LocaleString getName() {
        return new LocaleString(json.getString("name"));
    }

    public void setName(LocaleString name) {
        json.put("name", name == null ? null : name.getLocaleValue());
    }

    public void setIndex(int index) {
        json.put("index", index);
    }

    public void setInvisible(boolean invisible) {
        json.put("invisible", invisible);
    }

    public void setVisible(String visible) {
        json.put("visible", visible);
    }

    public void setLock(String lock) {
        json.put("lock", lock);
    }
}
