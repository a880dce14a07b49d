// Stand-in for the NTLM single sign-on library's log stream: one shared log with a global level
// (0 none .. 4 debug, set from "jespa.log.level"); its lines go to java.util.logging.
package jespa.util;

import java.util.logging.Logger;

public class LogStream {

    public static int level = 1;

    private static final LogStream INSTANCE = new LogStream();

    private final Logger logger = Logger.getLogger("jespa");

    private LogStream() {
    }

    public static LogStream getInstance() {
        return INSTANCE;
    }

    public void println(String line) {
        logger.info(line);
    }
}
