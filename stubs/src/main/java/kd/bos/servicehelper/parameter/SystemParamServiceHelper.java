/* Stand-in of the platform's system parameter service: an app's parameters for an organisation and
 * parameter view are one bos_appparam row (appid, orgid, viewtype, params as a JSON object). */
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SystemParamServiceHelper {
    private static DynamicObject row(AppParam param) {
        return BusinessDataServiceHelper.loadSingle("bos_appparam", new QFilter[]{new QFilter("appid", "=", param.getAppId()),
                new QFilter("orgid", "=", param.getOrgId()), new QFilter("viewtype", "=", param.getViewType())});
    }

    /** The parameters saved for the key, empty when there are none. */
    public static Map<String, Object> loadAppParameterFromCache(AppParam param) {
        DynamicObject row = row(param);
        Map<String, Object> values = new HashMap<>();
        if (row != null && row.getString("params") != null) {
            values.putAll(JSON.parseObject(row.getString("params")));
        }
        return values;
    }

    /** Saves the given parameters under the key, keeping the others saved there. */
    public static void saveAppParameter(AppParam param, Map<String, Object> values) {
        DynamicObject row = row(param);
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject("bos_appparam");
            row.set("appid", param.getAppId());
            row.set("orgid", param.getOrgId());
            row.set("viewtype", param.getViewType());
        }
        Map<String, Object> all = loadAppParameterFromCache(param);
        all.putAll(values);
        row.set("params", JSON.toJSONString(all));
        DataStore.save(row);
    }
}
