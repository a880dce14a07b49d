// Stand-in for the host framework's patch installer: writes a line to the installer's console.
package com.adventnet.tools.update.installer;

public class ConsoleOut {

    public static void println(String line) {
        System.out.println(line);
        System.out.flush();
    }
}
