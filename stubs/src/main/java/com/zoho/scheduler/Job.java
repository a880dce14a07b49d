// Stand-in for the maker's job scheduler: one scheduled job and when it runs next.
package com.zoho.scheduler;

public class Job {

    private final long jobId;
    private final String poolName;
    private final Long timeOfExecution;

    public Job(long jobId, String poolName, Long timeOfExecution) {
        this.jobId = jobId;
        this.poolName = poolName;
        this.timeOfExecution = timeOfExecution;
    }

    public long getJobId() {
        return jobId;
    }

    public String getPoolName() {
        return poolName;
    }

    /** Next execution time in epoch milliseconds. */
    public Long getTimeOfExecution() {
        return timeOfExecution;
    }
}
