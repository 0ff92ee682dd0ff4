/* Stand-in of the platform's AI service proxy: AiccService.queryInstance lists the AI service
 * instances stored as aicc_instance rows (number, name) as maps with "service.number". */
package kd.bos.gptas.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.host.DataStore;

public class AIServiceProxy {
    public static Object invokeAICCServiceMethod(String service, String method, Object[] args) {
        if (!"AiccService".equals(service) || !"queryInstance".equals(method)) {
            throw new KDBizException("not found " + service + "." + method);
        }
        List<Map<String, Object>> instances = new ArrayList<>();
        for (DynamicObject row : DataStore.all("aicc_instance")) {
            Map<String, Object> instance = new HashMap<>();
            instance.put("service.number", row.getString("number"));
            instance.put("name", row.getString("name"));
            instances.add(instance);
        }
        return instances;
    }
}
