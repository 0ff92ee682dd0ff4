/* Stand-in of the platform's embedded AI assistant service: the assistant is not part of this
 * stand-in, so every call is refused with the service's "not deployed" error. */
package kd.bos.gptas.api.embedctrl;

import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.gptas.api.embedctrl.dto.ShowStyle;
import kd.bos.gptas.api.embedctrl.dto.user.AgentParameter;

public class EmbeddedControlService {
    public static EmbeddedControlService create() {
        return new EmbeddedControlService();
    }

    private static KDBizException notDeployed(Object call) {
        return new KDBizException("AI助手服务未部署：" + call);
    }

    public void show(IFormView view, AgentParameter parameter, ShowStyle style) {
        throw notDeployed(parameter + " " + style);
    }

    public void close(IFormView view, String controlKey) {
        throw notDeployed(controlKey);
    }

    public void chat(String sessionId, Long skillId, String input, Map<String, String> params) {
        throw notDeployed(sessionId);
    }

    public String getChatData(String chatTraceId) {
        throw notDeployed(chatTraceId);
    }
}
