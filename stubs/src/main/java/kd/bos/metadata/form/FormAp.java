/* Stand-in of the platform's form layout: its caption is a key of the form's registry JSON. */
package kd.bos.metadata.form;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;

public class FormAp {
    private final JSONObject json;
    private final String nameKey;

    FormAp(JSONObject json, String nameKey) {
        this.json = json;
        this.nameKey = nameKey;
    }

    public void setName(LocaleString name) {
        json.put(nameKey, name == null ? null : name.getLocaleValue());
    }
}
