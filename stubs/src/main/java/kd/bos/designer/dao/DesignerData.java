/* Stand-in of the platform's form designer: blank forms are copies of the registry's templates
 * (Registry.template, as the console's design command), and a save registers the design (with its
 * entity object row, and the tables of a new form: Registry.register). */
package kd.bos.designer.dao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.host.Registry;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.metadata.form.FormMetadata;

public class DesignerData {
    /** params: id (the new form's id and number), name, modelType (the template), bizappid, parentId. */
    public AbstractMetadata createBlankMetadata(Map<String, Object> params) {
        String id = (String) params.get("id");
        ILocaleString name = (ILocaleString) params.get("name");
        JSONObject meta = Registry.template(id, (String) params.get("modelType"), name == null ? null : name.getLocaleValue(), id, (String) params.get("parentId"));
        meta.put("bizappid", params.get("bizappid"));
        meta.put("parentid", params.get("parentId"));
        return new FormMetadata(meta);
    }

    /** content: FormMetadata.buildDesignMeta. Returns {"success": true} or {"success": false, "errors": [ErrorInfo]}. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> save(Map<String, Object> content) {
        JSONObject meta = JSON.parseObject(JSON.toJSONString(content), Feature.OrderedField);
        ArrayList<ErrorInfo> errors = new ArrayList<>();
        if (meta.getString("number") == null || meta.getString("number").trim().isEmpty()) {
            errors.add(new ErrorInfo("编码不能为空。"));
        } else {
            Map<String, Object> isv = checkIsv(content, new FormMetadata(meta), meta.getString("isv"));
            if (isv != null && isv.get("errors") instanceof List) {
                errors.addAll((List<ErrorInfo>) isv.get("errors"));
            }
        }
        Map<String, Object> result = new HashMap<>();
        result.put("success", errors.isEmpty());
        if (errors.isEmpty()) {
            Registry.register(meta);
        } else {
            result.put("errors", errors);
        }
        return result;
    }

    /** Refuses to overwrite a registered form whose developer (isv) is not the saving one. */
    protected Map<String, Object> checkIsv(Map<String, Object> content, AbstractMetadata metadata, String currentIsv) {
        JSONObject registered = Registry.readMeta((String) content.get("number"));
        String isv = registered == null ? null : registered.getString("isv");
        if (isv == null || isv.equals(currentIsv)) {
            return null;
        }
        Map<String, Object> result = new HashMap<>();
        result.put("errors", new ArrayList<>(Collections.singletonList(new ErrorInfo("表单属于开发商" + isv + "，不能修改。"))));
        return result;
    }
}
