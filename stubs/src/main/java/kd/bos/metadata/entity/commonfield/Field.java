/* Stand-in of the platform's field of an entity made in code: a JSON object of its id, key, name,
 * column name and the field type's own keys. T only keeps the platform's signature. */
package kd.bos.metadata.entity.commonfield;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.EntityItem;

public class Field<T> extends EntityItem<T> {
    protected final JSONObject json = new JSONObject(true);

    public Field() {
        super(null, "fields", null);
    }

    @Override
    public String getId() {
        return json.getString("id");
    }

    public void setId(String id) {
        json.put("id", id);
    }

    @Override
    public String getKey() {
        return json.getString("key");
    }

    public void setKey(String key) {
        json.put("key", key);
    }

    public void setName(LocaleString name) {
        json.put("name", name == null ? null : name.getLocaleValue());
    }

    public void setFieldName(String fieldName) {
        json.put("fieldname", fieldName);
    }
}
