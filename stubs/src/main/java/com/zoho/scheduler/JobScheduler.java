// Stand-in for the maker's job scheduler, over the host's task engine: a job is a schedule of the
// task engine, and its next execution is the earliest pending SCHEDULE_TIME of its Task_Input rows.
package com.zoho.scheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class JobScheduler {

    private static final Map<String, JobScheduler> POOLS = new ConcurrentHashMap<>();

    private final String poolName;

    private JobScheduler(String poolName) {
        this.poolName = poolName;
    }

    public static JobScheduler getInstance(String poolName) {
        return POOLS.computeIfAbsent(poolName == null ? "default" : poolName, JobScheduler::new);
    }

    /** The job of the schedule with this ID; an exception when it has no pending run. */
    public Job fetchJob(long jobId) throws DataAccessException {
        DataObject inputs = DataAccess.get("Task_Input",
                new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), jobId, QueryConstants.EQUAL));
        Long next = null;
        Iterator<?> rows = inputs.getRows("Task_Input");
        while (rows.hasNext()) {
            Object time = ((Row) rows.next()).get("SCHEDULE_TIME");
            long millis = time instanceof Date ? ((Date) time).getTime() : time instanceof Number ? ((Number) time).longValue() : -1L;
            if (millis >= 0 && (next == null || millis < next)) {
                next = millis;
            }
        }
        if (next == null) {
            throw new IllegalArgumentException("No pending run for job " + jobId + " in pool " + poolName);
        }
        return new Job(jobId, poolName, next);
    }
}
