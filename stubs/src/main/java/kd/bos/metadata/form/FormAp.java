/* Stand-in of the platform's form layout: the root layout item, over the form's registry JSON
 * (its id, key and caption are the form's id, number and name). */
package kd.bos.metadata.form;

import com.alibaba.fastjson.JSONObject;

public class FormAp extends ControlAp<FormAp> {
    FormAp(JSONObject json) {
        super(json);
    }

    @Override
    public String getKey() {
        return json.getString("number");
    }
}
