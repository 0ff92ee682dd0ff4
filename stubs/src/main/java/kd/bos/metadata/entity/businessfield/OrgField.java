/* Stand-in of the platform's organisation field: its functions go in its entity's "orgfuncs" {field: functions}. */
package kd.bos.metadata.entity.businessfield;

import com.alibaba.fastjson.JSONObject;

public class OrgField extends BasedataField {
    public OrgField(JSONObject owner, String key) {
        super(owner, key);
    }

    public void setOrgFuncs(String orgFuncs) {
        JSONObject funcs = owner.getJSONObject("orgfuncs");
        if (funcs == null) {
            owner.put("orgfuncs", funcs = new JSONObject(true));
        }
        funcs.put(getKey(), orgFuncs);
    }
}
