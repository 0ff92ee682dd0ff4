/* Stand-in of the platform's sub-entry entity: an entry nested in an entry. */
package kd.bos.metadata.entity;

import com.alibaba.fastjson.JSONObject;

public class SubEntryEntity extends EntryEntity {
    SubEntryEntity(JSONObject json, JSONObject owner, String key) {
        super(json, owner, key);
    }
}
