/* Stand-in of the platform's permission dimension: keys of an entity's "permission" JSON. */
package kd.bos.metadata.perm;

import com.alibaba.fastjson.JSONObject;

public class PermissionDimension {
    private final JSONObject permission;

    public PermissionDimension(JSONObject permission) {
        this.permission = permission;
    }

    public void setDimension(String dimension) {
        permission.put("dimension", dimension);
    }

    public void setDataDimension(String fieldId) {
        permission.put("datadimension", fieldId);
    }

    public void setDataDimensionField(String fieldKey) {
        permission.put("datadimensionfield", fieldKey);
    }
}
