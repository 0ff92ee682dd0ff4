/* Stand-in of the platform's bill layout: its list layout's caption is the JSON's "listname". */
package kd.bos.metadata.form;

import com.alibaba.fastjson.JSONObject;

public class BillFormAp extends FormAp {
    private final JSONObject json;

    BillFormAp(JSONObject json) {
        super(json, "name");
        this.json = json;
    }

    public FormAp getListMeta() {
        return new FormAp(json, "listname");
    }
}
