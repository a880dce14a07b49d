/*
 * Takes count snapshots of every live JVM thread, spaced interval milliseconds apart, and holds
 * them in memory. It then writes all of them to one text file named by the current time to the
 * second, in a dumps directory under the product home. Each snapshot includes locked monitors and
 * synchronizers. Failures are printed to standard error and never thrown to the caller.
 */
package com.adventnet.sym.adsm.common.server.performance.cpu.thread;

import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ThreadUtil {
    private static final ThreadMXBean THREAD_BEAN = ManagementFactory.getThreadMXBean();

    private ThreadUtil() {

    }

    /**
     * If count is zero or negative, no snapshot is taken, but a file holding only the header is
     * still written.
     */
    public static void dumpThread(int count, int interval) {
        try {
            List<ThreadInfo[]> threadInfoList = new LinkedList<>();

            for (int c = 0; c < count; c++) {
                // The sleep happens only between snapshots. With count 3 and interval 1000, the
                // call waits about two seconds in total.
                if (c != 0) {
                    try {
                        Thread.sleep(interval);
                    } catch (InterruptedException exp) {
                        // An interrupt is printed and the loop goes on to take the next snapshot
                        // at once.
                        exp.printStackTrace();
                    }
                }

                threadInfoList.add(THREAD_BEAN.dumpAllThreads(Boolean.TRUE, Boolean.TRUE));
            }

            writeThreadDump(threadInfoList, count, interval);
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    private static void writeThreadDump(List<ThreadInfo[]> threadInfoList, int count, int interval) {
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(getThreadDumpFileName()))) {
            // The header is centered and padded with dashes to 75 characters. Each snapshot's
            // serial-number line is padded to 50.
            writer.write(StringUtils.center(String.format(" Thread Dump:: Count: %d, Interval: %dms ", count, interval), 75, '-'));
            writer.newLine();

            int sno = 0;
            for (ThreadInfo[] threadInfoArray : threadInfoList) {
                writer.write(StringUtils.center(String.format(" Serial Number: %d ", ++sno), 50, '-'));
                writer.newLine();

                // The lambda must catch IOException because forEach cannot throw checked
                // exceptions. A failed write is printed, and the remaining threads are still
                // written.
                Arrays.stream(threadInfoArray).forEach(threadInfo -> {
                    try {
                        writer.write(threadInfo.toString());
                    } catch (IOException exp) {
                        exp.printStackTrace();
                    }
                });
            }
        } catch (IOException exp) {
            exp.printStackTrace();
        }
    }

    private static String getThreadDumpFileName() {
        Format format = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");

        // The dumps directory hangs off CommonUtil.getProductHome().
        String dumpDirectory = CommonUtil.getProductHome() + File.separator + "dumps" + File.separator;
        File dumpFile = new File(dumpDirectory);
        if (!dumpFile.exists()) {
            // mkdir makes only the last directory level and its result is ignored. If the
            // directory still does not exist, opening the FileWriter throws an IOException, which
            // writeThreadDump catches.
            dumpFile.mkdir();
        }
        String fileName = "threadDump_" + format.format(new Date()) + ".txt";

        return dumpDirectory + fileName;
    }
}
