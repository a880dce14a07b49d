/*
 * Starts the memory and GC logging modules and formats byte counts as short readable strings. The
 * GC listener relies on these strings when it logs pool sizes. Messages from this class and the GC
 * listener go to the shared PERF_LOGGER.
 */
package com.adventnet.sym.adsm.common.server.performance;

import com.adventnet.sym.adsm.common.server.performance.gc.GCLoggerUtil;
import com.adventnet.sym.adsm.common.server.performance.memory.MemoryLoggerUtil;

import java.text.DecimalFormat;
import java.util.logging.Logger;

public class PerformanceUtil {
    public static final Logger PERF_LOGGER = Logger.getLogger("PerformanceLog");

    /**
     * The pattern keeps at most one fractional digit and drops a trailing zero, so 1.5 prints as
     * "1.5" and 2.0 as "2".
     */
    private static final DecimalFormat BYTE_FORMATTER = new DecimalFormat("#.#");

    public static void initialize() {
        try {
            PERF_LOGGER.info("Initializing Performance audit...");
            // Memory logging starts first, so an exception there also skips GC initialization,
            // because both share one catch.
            MemoryLoggerUtil.initialize();
            GCLoggerUtil.initialize();
            PERF_LOGGER.info("Performance audit initialized successfully!");
        } catch (Exception exp) {
            PERF_LOGGER.info("Unexpected error occurred while initializing the Performance audit");
            exp.printStackTrace();
        }
    }

    public static String getFormattedMemoryUnit(long memory) {
        // The first three factors give 2^30, which still fits in an int, and the trailing L makes
        // the last multiply use long arithmetic, giving 2^40.
        long tb = 1024 * 1024 * 1024 * 1024L;
        long pb = tb * 1024;
        long gb = 1024 * 1024 * 1024L;
        long mb = 1024 * 1024L;
        long kb = 1024L;
        float memUnit = 1;
        String formattedMem = "";
        String unit = "";

        // Units are tested from largest to smallest, so each value takes the largest unit it
        // reaches. For example, 1536 gives 1536/1024 = 1.5 and prints "1.5KB", while 500 prints
        // "500B". Zero and negative values fall through to bytes.
        if (memory >= pb) {
            memUnit = (float) memory / pb;
            unit = "PB";
        } else if (memory >= tb) {
            memUnit = (float) memory / tb;
            unit = "TB";
        } else if (memory >= gb) {
            memUnit = (float) memory / gb;
            unit = "GB";
        } else if (memory >= mb) {
            memUnit = (float) memory / mb;
            unit = "MB";
        } else if (memory >= kb) {
            memUnit = (float) memory / kb;
            unit = "KB";
        } else {
            memUnit = memory;
            unit = "B";
        }

        formattedMem = BYTE_FORMATTER.format(memUnit) + unit;

        return formattedMem;
    }
}
