/*
 * The knowledge app's parameters (such as knlversion, the version its knowledge entities were
 * upgraded to), read and written through the platform's app parameters of the knowledge app for
 * the current organisation, in the parameter view the app's forms read.
 */
package kd.ai.km.utils;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class AppParameterUtils {
    private static final String APPID_GAI = "3ACHGCGWU9MJ";

    private static AppParam appParam() {
        AppParam appParam = new AppParam();
        appParam.setAppId(APPID_GAI);
        appParam.setOrgId(RequestContext.get().getOrgId());
        appParam.setViewType("15");
        return appParam;
    }

    /** The app's parameters; empty when none were saved. */
    public static Map<String, Object> getAppParam() {
        return SystemParamServiceHelper.loadAppParameterFromCache(appParam());
    }

    /** Saves the given parameters; the app's other parameters keep their values. */
    public static void saveAppParam(Map<String, Object> param) {
        SystemParamServiceHelper.saveAppParameter(appParam(), param);
    }
}
