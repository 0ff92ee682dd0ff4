/* Stand-in of the platform's push service: messages go to the browser's pages, which the host
 * console does not have; a pushed message is logged. */
package kd.bos.servicehelper.pushMessage;

import kd.bos.dataentity.message.PushMessage;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class PushServiceHelper {
    private static final Log LOG = LogFactory.getLog(PushServiceHelper.class);

    public static void push(PushMessage message) {
        LOG.info("push {}", message);
    }
}
