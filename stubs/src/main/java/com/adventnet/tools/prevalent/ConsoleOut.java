// Stand-in for the host framework's licence library: writes a line to the console the product was
// started from.
package com.adventnet.tools.prevalent;

public class ConsoleOut {

    public static void println(String line) {
        System.out.println(line);
        System.out.flush();
    }
}
