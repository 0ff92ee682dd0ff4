/* Stand-in of the platform's remote service dispatch. The licence service always refuses; the
 * assistant references (GaiRefrenceService.queryRefrenceDetailDatas: the gai_refrence rows
 * of the given form and data ids as {"data": {dataId: [{number, name}]}}) and the document parsers
 * (AiccService.getDocParseList: aicc_docparser rows as maps of number and name) are read from the
 * store; any other service is not deployed here. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDBizException;
import kd.bos.host.Query;
import kd.bos.orm.query.QFilter;

public class DispatchServiceHelper {
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        String service = serviceName + "." + methodName;
        if ("GaiLicenseService".equals(serviceName)) {
            return Boolean.FALSE;
        }
        if ("GaiRefrenceService.queryRefrenceDetailDatas".equals(service)) {
            JSONObject param = JSON.parseObject((String) params[0]);
            JSONObject data = new JSONObject(true);
            for (Map<String, Object> row : Query.select("gai_refrence", "dataid,number,name", new QFilter[]{
                    new QFilter("formid", "=", param.getString("formId")), new QFilter("dataid", "in", param.getJSONArray("dataIds"))}, "id", -1)) {
                ((List<Object>) data.computeIfAbsent(String.valueOf(row.remove("dataid")), k -> new ArrayList<>())).add(row);
            }
            JSONObject result = new JSONObject();
            result.put("data", data);
            return result.toJSONString();
        }
        if ("AiccService.getDocParseList".equals(service)) {
            return Query.select("aicc_docparser", "number,name", null, "id", -1);
        }
        throw new KDBizException("not found " + service);
    }
}
