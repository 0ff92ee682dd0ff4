/*
 * Asks the remote GaiLicenseService through the dispatch service whether a KM license exists; only
 * a "service not found" failure turns into false, and every other failure is rethrown.
 */
package kd.ai.km.utils;

import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;

public class AILicenseeHelper {



    @Deprecated
    public static boolean hasKMLicense() {
        try {
            return (Boolean) DispatchServiceHelper.invokeBizService(
                    "ai",
                    "gai",
                    "GaiLicenseService",
                    "checkKM",new Object[0]);
        } catch (Exception e) {
            if (e instanceof KDBizException) {
                throw e;
            }
            String message = e.getMessage();
            // A missing GaiLicenseService is read from the exception message text and means "no
            // license", so false is returned.
            boolean result = message.contains("not found GaiLicenseService");
            if(!result){
                throw e;
            }
        }
        return false;
    }



}
