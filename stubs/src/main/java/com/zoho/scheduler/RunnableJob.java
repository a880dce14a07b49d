// Stand-in for the maker's cloud job scheduler: work run for one scheduled job, given its ID.
package com.zoho.scheduler;

public interface RunnableJob {

    void run(long schedulerJobId) throws Exception;
}
