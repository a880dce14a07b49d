/*
 * Entry point for thread dumps that passes its arguments to ThreadUtil; the no-argument form takes
 * one snapshot with no wait.
 */
package com.adventnet.sym.adsm.common.server.performance.cpu;

import com.adventnet.sym.adsm.common.server.performance.cpu.thread.ThreadUtil;

public class CPUUtil {
    private CPUUtil() {

    }

    public static void generateThreadDump() {
        generateThreadDump(1, 0);
    }

    public static void generateThreadDump(int count, int interval) {
        ThreadUtil.dumpThread(count, interval);
    }
}
