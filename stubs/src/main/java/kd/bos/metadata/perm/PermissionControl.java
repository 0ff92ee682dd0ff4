/* Stand-in of the platform's permission control: "controlfunction" of an entity's "permission" JSON. */
package kd.bos.metadata.perm;

import com.alibaba.fastjson.JSONObject;

public class PermissionControl {
    private final JSONObject permission;

    public PermissionControl(JSONObject permission) {
        this.permission = permission;
    }

    public void setControlFunction(boolean controlFunction) {
        permission.put("controlfunction", controlFunction);
    }
}
