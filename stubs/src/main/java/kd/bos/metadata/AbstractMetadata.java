/* Stand-in of the platform's metadata base: a view over a form's registry JSON
 * (see kd.bos.host.Registry); edits land in that JSON and a designer save registers it. */
package kd.bos.metadata;

import com.alibaba.fastjson.JSONObject;

public abstract class AbstractMetadata {
    protected JSONObject json;

    protected AbstractMetadata(JSONObject json) {
        this.json = json;
    }

    /** The JSON behind another view (for binding a form to its entity). */
    protected static JSONObject json(AbstractMetadata metadata) {
        return metadata.json;
    }
}
