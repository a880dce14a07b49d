/*
 * Samples per-thread CPU time. update() records each live thread's CPU time and the JVM uptime,
 * works out CPU deltas against the previous snapshot, and then replaces that snapshot.
 * getThreadCpuUtilizationSamples takes a baseline and then one snapshot per second. The snapshot
 * map is static and so is shared by all instances, while the uptime bookkeeping belongs to each
 * instance.
 */
package com.calvodex.o365.server.performance.jvm;

import com.calvodex.o365.server.performance.cpu.ThreadStats;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JVMInfo {
    private static final ThreadMXBean THREAD_MX_BEAN = ManagementFactory.getThreadMXBean();
    private static final RuntimeMXBean RUNTIME_MX_BEAN = ManagementFactory.getRuntimeMXBean();

    private static Map<Long, ThreadStats> lastThreadStatsMap = new HashMap<>();
    /**
     * Stays -1 until the first update, so the first deltaUptime is uptime + 1 ms; for example, an
     * uptime of 5000 ms gives 5001.
     */
    private long lastUpTime = -1L;
    private long deltaUptime;

    private void update() {
        long uptime = RUNTIME_MX_BEAN.getUptime();
        deltaUptime = uptime - lastUpTime;
        Map<Long, ThreadStats> currentThreadStats = new HashMap<>();

        long[] allThreadIds = THREAD_MX_BEAN.getAllThreadIds();
        for (long l : allThreadIds) {
            Long tid = l;

            // CPU time is in nanoseconds while uptime is in milliseconds; getThreadCpuTime returns
            // -1 when the thread has died or CPU time measurement is unavailable.
            long threadCpuTime = THREAD_MX_BEAN.getThreadCpuTime(tid);
            ThreadInfo threadInfo = THREAD_MX_BEAN.getThreadInfo(tid);
            // A thread that ended after getAllThreadIds has no ThreadInfo and is skipped, so it
            // drops out of the new snapshot.
            if (threadInfo == null) {
                continue;
            }
            ThreadStats newThreadStats = new ThreadStats(tid, threadInfo.getThreadName())
                    .setThreadCpuTime(threadCpuTime)
                    .setUptime(uptime)
                    .setDeltaUptime(deltaUptime);

            // Only threads present in the previous snapshot get a CPU delta; for example,
            // 1,200,000,000 ns now minus 950,000,000 ns before gives 250,000,000 ns.
            if (getLastThreadStatsMap().containsKey(tid)) {
                newThreadStats.setDeltaCpuTime(threadCpuTime - getLastThreadStatsMap().get(tid).getThreadCpuTime());
            }

            currentThreadStats.put(tid, newThreadStats);
        }

        setLastThreadStatsMap(currentThreadStats);
        lastUpTime = uptime;
    }

    public List<ThreadStats> getSortedCpuThreadStats() {
        List<ThreadStats> list = new ArrayList<>(lastThreadStatsMap.values());
        Collections.sort(list);
        return list;
    }

    public static List<ThreadStats> getSortedCpuThreadStats(Map<Long, ThreadStats> threadStats) {
        List<ThreadStats> list = new ArrayList<>(threadStats.values());
        Collections.sort(list);
        return list;
    }

    public static Map<Long, ThreadStats> getLastThreadStatsMap() {
        return lastThreadStatsMap;
    }

    private static void setLastThreadStatsMap(Map<Long, ThreadStats> threadStatsMap) {
        lastThreadStatsMap = threadStatsMap;
    }

    public long getDeltaUptime() {
        return deltaUptime;
    }

    public long getLastUpTime() {
        return lastUpTime;
    }

    public List<Map<Long, ThreadStats>> getThreadCpuUtilizationSamples(int count) throws InterruptedException {
        List<Map<Long, ThreadStats>> samples = new ArrayList<>(count);

        // The baseline call means the first stored sample already has deltas. Each update builds a
        // new map, so every list entry is a separate snapshot, and a count of 0 returns an empty
        // list after one update.
        update();
        for (int i = 0; i < count; i++) {
            Thread.sleep(1000);
            update();
            samples.add(lastThreadStatsMap);
        }

        return samples;
    }
}
