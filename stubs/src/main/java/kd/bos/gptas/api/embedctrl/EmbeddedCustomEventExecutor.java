/* Stand-in of the platform's executor of an embedded assistant's own events: the AI assistant
 * service is not part of this stand-in, so its events are refused. */
package kd.bos.gptas.api.embedctrl;

import kd.bos.exception.KDBizException;

public class EmbeddedCustomEventExecutor {
    public static void execute(EmbeddedCustomEventArgs args) {
        throw new KDBizException("AI助手服务未部署：" + args);
    }
}
