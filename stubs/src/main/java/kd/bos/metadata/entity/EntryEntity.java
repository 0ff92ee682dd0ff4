/* Stand-in of the platform's entry entity: an entry of the form's root entity. */
package kd.bos.metadata.entity;

import com.alibaba.fastjson.JSONObject;

public class EntryEntity extends Entity<Entity<?, ?>, EntityItem<?>> {
    EntryEntity(JSONObject json, JSONObject owner, String key) {
        super(json, owner, key);
    }
}
