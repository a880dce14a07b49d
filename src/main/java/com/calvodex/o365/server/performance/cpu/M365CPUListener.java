/*
 * Runs a background loop that detects when the JVM process went without CPU time. It wakes every
 * 100 ms, and if much more time passed since the previous wake, it sets a shared static low-CPU
 * flag, clearing it once wakes are on time again. Thresholds come from the execution policy when
 * an instance is built.
 */
package com.calvodex.o365.server.performance.cpu;

import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.common.CommonConstants;

import java.util.logging.Level;

public class M365CPUListener
        implements Runnable {
    private static final int TICK_MS = 100;
    private static int cpuTimeout;
    private static long cpuTimeoutLimit;
    private static final String CPU_TIMEOUT = "CPU_TIMEOUT";
    private static final String CPU_TIMEOUT_LIMIT = "CPU_TIMEOUT_LIMIT";
    private static String notificationName = "LOW_CPU_NOTIFIER";
    /**
     * Tick count at construction, so the first gap is measured from then; updated on every pass.
     */
    int eventRunnerTicks = getTicks();
    private static boolean isLowCPU = false;


    public M365CPUListener() {
        // Both thresholds are static, so each new instance overwrites them for all.
        cpuTimeout = ProductHandler.getExecutionPolicy().optInt(CPU_TIMEOUT, 30000); //Break out time for cpu timeout.This is in ms.
        cpuTimeoutLimit = ProductHandler.getExecutionPolicy().optInt(CPU_TIMEOUT_LIMIT, 1200000); //Maximum expected time difference.This is in ms
    }

    public static boolean showNotification() {
        return true;
    }

    public static void setIsLowCPU(boolean b) {
        isLowCPU = b;
    }

    public static boolean getIsLowCPU() {
        return isLowCPU;
    }

    public static int getTicks(){
        return (int)(System.currentTimeMillis() / TICK_MS);
    }

    /**
     * The int subtraction stays exact across wraparound of the truncated tick counter for small
     * gaps; ticks 1000 to 1450 give 450 × 100 = 45000 ms.
     */
    public long getTickAge(final int start, final int end){
        return (end - start) * (long) TICK_MS;
    }
    @Override
    public void run() {
        long age;
        CommonConstants.logger.info("M365 CPU Monitor thread created");
        Thread.currentThread().setName("M365 CPU Monitor");
        while (true) {
            int nowTicks = getTicks();

            age = getTickAge(eventRunnerTicks, nowTicks);

            // A gap above the limit (default 20 minutes) is taken as a wall-clock change and
            // leaves the flag as is. A 45000 ms gap exceeds the 30000 ms default, so it logs 45
            // seconds and sets the flag, and the next on-time pass clears it.
            if (cpuTimeoutLimit > 0L && age > cpuTimeoutLimit) {
                CommonConstants.logger.log(Level.INFO,"Time might have got changed since the timeout ({0}) exceeds the CPUTimeoutLimit of {1} seconds.", new Object[]{new Long(age / 1000L), new Long(cpuTimeoutLimit / 1000L)});
            } else if ((cpuTimeout > 0) && (age > cpuTimeout)) {
                CommonConstants.logger.log(Level.INFO,"JVM Process has not received any CPU time for {0} seconds.", new Long(age / 1000L));
                setIsLowCPU(true);
            } else {
                if (getIsLowCPU()) {
                    setIsLowCPU(false);
                }
            }
            eventRunnerTicks = nowTicks;

            try {
                Thread.sleep(TICK_MS);
            } catch (InterruptedException e) {
            }
        }
    }

    public static String getNotificationName() {return notificationName;}
}
