/* Stand-in of the platform's bill layout: its list layout is the JSON's "list" object. */
package kd.bos.metadata.form;

import com.alibaba.fastjson.JSONObject;

public class BillFormAp extends FormAp {
    BillFormAp(JSONObject json) {
        super(json);
    }

    public FormMetadata getListMeta() {
        JSONObject list = json.getJSONObject("list");
        if (list == null) {
            json.put("list", list = new JSONObject(true));
            list.put("number", json.getString("number"));
        }
        return new FormMetadata(list);
    }
}
