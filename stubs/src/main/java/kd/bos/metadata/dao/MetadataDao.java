/* Stand-in of the platform's metadata access, over the registry stand-in. */
package kd.bos.metadata.dao;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.host.Registry;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;

public class MetadataDao {
    public static String getNumberById(String id) {
        return Registry.numberById(id);
    }

    public static String getIdByNumber(String number, MetaCategory category) {
        return Registry.idByNumber(number);
    }

    /** A form's or entity's view over a copy of its registered JSON, or null when there is none. */
    public static AbstractMetadata readMeta(String id, MetaCategory category) {
        String number = Registry.numberById(id);
        JSONObject meta = Registry.readMeta(number == null ? id : number);
        if (meta == null) {
            return null;
        }
        JSONObject copy = JSON.parseObject(meta.toJSONString(), Feature.OrderedField);
        return category == MetaCategory.Entity ? new EntityMetadata(copy) : new FormMetadata(copy);
    }

    /** Removes a designed form; {"success": false} when no design has that id. */
    public static Map<String, Object> delFormMetadata(String id) {
        String number = Registry.numberById(id);
        Map<String, Object> result = new HashMap<>();
        result.put("success", number != null && Registry.remove(number));
        return result;
    }
}
