/* Stand-in of the platform's entity item (field or entity): a key in a section ("fields",
 * "basedata", "entries") of its owner entity's JSON; its id is the owner's "ids" entry for the
 * key, else the key. T only keeps the platform's signature. */
package kd.bos.metadata.entity;

import com.alibaba.fastjson.JSONObject;

public class EntityItem<T> {
    /** The JSON of the entity holding the item; null for a root entity. */
    protected final JSONObject owner;
    private final String section;
    private final String key;

    public EntityItem(JSONObject owner, String section, String key) {
        this.owner = owner;
        this.section = section;
        this.key = key;
    }

    public String getId() {
        JSONObject ids = owner == null ? null : owner.getJSONObject("ids");
        String id = ids == null ? null : ids.getString(key);
        return id == null ? key : id;
    }

    public String getKey() {
        return key;
    }

    void remove() {
        owner.getJSONObject(section).remove(key);
    }
}
