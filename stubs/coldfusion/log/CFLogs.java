/* Stand-in for the host server: its logs. */
package coldfusion.log;

import java.util.logging.Logger;

public class CFLogs {
    public static final Log APPLICATION_LOG = new Log("application");

    public static class Log {
        private final Logger logger;

        Log(String name) {
            logger = Logger.getLogger(name);
        }

        public void error(String message) {
            logger.severe(message);
        }
    }
}
