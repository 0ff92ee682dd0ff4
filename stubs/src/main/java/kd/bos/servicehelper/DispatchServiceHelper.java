/* Stand-in of the platform's remote service dispatch. The licence service always refuses; any
 * other service is not deployed here. */
package kd.bos.servicehelper;

import kd.bos.exception.KDBizException;

public class DispatchServiceHelper {
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        if ("GaiLicenseService".equals(serviceName)) {
            return Boolean.FALSE;
        }
        throw new KDBizException("not found " + serviceName + "." + methodName);
    }
}
