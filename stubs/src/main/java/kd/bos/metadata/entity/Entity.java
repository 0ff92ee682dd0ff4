/* Stand-in of the platform's entity (the form's root, an entry or a sub-entry): its JSON keeps
 * "tablename" and "permission" {"dimension", "datadimension", "datadimensionfield",
 * "controlfunction"}. P and F only keep the platform's signature. */
package kd.bos.metadata.entity;

import com.alibaba.fastjson.JSONObject;

import kd.bos.metadata.perm.PermissionControl;
import kd.bos.metadata.perm.PermissionDimension;

public class Entity<P, F> extends EntityItem<P> {
    final JSONObject json;

    Entity(JSONObject json, JSONObject owner, String key) {
        super(owner, "entries", key);
        this.json = json;
    }

    public String getTableName() {
        return json.getString("tablename");
    }

    public void setTableName(String tableName) {
        json.put("tablename", tableName);
    }

    public PermissionDimension getPermissionDimension() {
        return new PermissionDimension(permission());
    }

    public PermissionControl getPermissionControl() {
        return new PermissionControl(permission());
    }

    private JSONObject permission() {
        JSONObject permission = json.getJSONObject("permission");
        if (permission == null) {
            json.put("permission", permission = new JSONObject(true));
        }
        return permission;
    }
}
