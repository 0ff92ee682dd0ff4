/* Stand-in of the platform's base data field: a key of its entity's "basedata" {field: entity number}. */
package kd.bos.metadata.entity.businessfield;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Registry;
import kd.bos.metadata.entity.EntityItem;

public class BasedataField extends EntityItem<Object> {
    public BasedataField(JSONObject owner, String key) {
        super(owner, "basedata", key);
    }

    /** The registry links base data by entity number: a form id is turned into its number when known. */
    public void setBaseEntityId(String baseEntityId) {
        String number = Registry.numberById(baseEntityId);
        owner.getJSONObject("basedata").put(getKey(), number == null ? baseEntityId : number);
    }
}
