/*
 * Holds one thread's CPU time and uptime, both cumulative and since the previous sample, and
 * derives utilization percentages from them; setters return the object for chaining.
 */
package com.calvodex.o365.server.performance.cpu;

public class ThreadStats implements Comparable<ThreadStats> {
    private Long threadCpuTime = 0L;
    private Long deltaCpuTime = 0L;
    private final Long threadId;
    private final String threadName;
    private Long deltaUptime = 0L;
    private Long uptime = 0L;

    public ThreadStats(Long threadId, String threadName) {
        this.threadId = threadId;
        this.threadName = threadName;
    }

    public Long getDeltaCpuTime() {
        return this.deltaCpuTime;
    }

    public ThreadStats setDeltaCpuTime(Long deltaCpuTime) {
        this.deltaCpuTime = deltaCpuTime;
        return this;
    }

    public Long getThreadCpuTime() {
        return this.threadCpuTime;
    }

    public ThreadStats setThreadCpuTime(Long threadCpuTime) {
        this.threadCpuTime = threadCpuTime;
        return this;
    }

    public Long getThreadId() {
        return this.threadId;
    }

    public Long getDeltaUptime() {
        return this.deltaUptime;
    }

    public ThreadStats setDeltaUptime(Long deltaUptime) {
        this.deltaUptime = deltaUptime;
        return this;
    }

    public Long getUptime() {
        return this.uptime;
    }

    public ThreadStats setUptime(Long uptime) {
        this.uptime = uptime;
        return this;
    }

    public String getThreadName() {
        return this.threadName;
    }

    /**
     * Puts higher delta CPU time first, breaking ties by higher total CPU time, so a sort places
     * the busiest threads at the front.
     */
    @Override
    public int compareTo(ThreadStats o) {
        int i = this.deltaCpuTime.compareTo(o.deltaCpuTime);
        if (i != 0) {
            return i * -1;
        }
        return this.threadCpuTime.compareTo(o.threadCpuTime) * -1;
    }

    public double getDeltaCPUUtilizationPercent() {
        return getUtilizationAsPercent(this.deltaCpuTime, this.deltaUptime, 1000000.0D);
    }

    public double getCPUUtilizationPercent() {
        return getUtilizationAsPercent(this.threadCpuTime, this.uptime, 1000000.0D);
    }

    /**
     * Divides CPU time by the factor before dividing by the span, so CPU time is in nanoseconds
     * and the span in milliseconds: 50,000,000 ns over 100 ms gives 50%. A zero span returns 0
     * instead of dividing by zero.
     */
    private double getUtilizationAsPercent(long deltaCpuTime, long totalTime, double factor) {
        if (totalTime == 0L) {
            return 0.0D;
        }
        return deltaCpuTime / factor / totalTime * 100.0D;
    }
}
