// Stand-in for the host framework's console writer (com.adventnet.mfw.ConsoleOut): the text that
// the server and its command-line tools show on the console, also kept in the log.
package com.adventnet.mfw;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ConsoleOut {

    private static final Logger LOGGER = Logger.getLogger(ConsoleOut.class.getName());

    public static synchronized void println(Object message) {
        String text = String.valueOf(message);
        System.out.println(text);
        System.out.flush();
        LOGGER.log(Level.FINE, text);
    }

    public static synchronized void print(Object message) {
        String text = String.valueOf(message);
        System.out.print(text);
        System.out.flush();
        LOGGER.log(Level.FINE, text);
    }
}
