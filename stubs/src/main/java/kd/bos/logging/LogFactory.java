/* Stand-in of the platform's log factory: hands each class an slf4j logger. */
package kd.bos.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        Logger logger = LoggerFactory.getLogger(type);
        return new Log() {
            public void info(String msg, Object... args) {
                logger.info(msg, args);
            }

            public void warn(String msg, Object... args) {
                logger.warn(msg, args);
            }

            public void error(String msg, Object... args) {
                logger.error(msg, args);
            }

            public void error(Throwable e) {
                logger.error(String.valueOf(e.getMessage()), e);
            }
        };
    }
}
