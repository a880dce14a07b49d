/*
 * Scheduler support backed by the TaskEngine job tables. It finds a job id by job name and reads a
 * job's inputs into a key-to-value map. removeScheduler deletes a cloud account's incremental and
 * full sync jobs, whose names are a fixed prefix followed by the account id. setJobInputs adds the
 * current thread's ZUID under the ZUID key, the same key the sync tasks read back before they run.
 */
package com.calvodex.wsmfw.apf.discovery.sas.service.sync;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.sas.scheduler.SchedulerUtil;
import com.calvodex.ads.fw.sas.util.ADSSaSThreadLocal;
import com.calvodex.wsmfw.apf.discovery.sync.scheduler.APFDiscSchedulerInterface;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class APFDiscoverySchedulerImpl implements APFDiscSchedulerInterface {

    private static final Logger LOGGER = Logger.getLogger(APFDiscoverySchedulerImpl.class.getName());

    /**
     * Job names are prefix plus account id, so account "123" gives "DATA_SYNC_SCHEDULER_123" and
     * "FULL_DATA_SYNC_SCHEDULER_123".
     */
    private static final String DATA_SYNC_SCHEDULER = "DATA_SYNC_SCHEDULER_";
    private static final String FULL_DATA_SYNC_SCHEDULER = "FULL_DATA_SYNC_SCHEDULER_";

    @Override
    public long getTaskEngineJobId(String scheduleName) throws Exception {
        // Returned unchanged as -1 when no job has this name.
        long jobId = -1;

        Persistence persistence = DBHandler.getPersistenceLiteObject();
        Criteria criteria = new Criteria(Column.getColumn("TaskEngineJobDetails", "JOB_NAME"), scheduleName, 0);

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("TaskEngineJobDetails"));
        selectQuery.addSelectColumn(Column.getColumn("TaskEngineJobDetails", "*"));
        selectQuery.setCriteria(criteria);

        DataObject dataObject = persistence.get(selectQuery);

        if (!dataObject.isEmpty()) {
            // If several jobs share the name, only the first row's id is used.
            jobId = (Long) dataObject.getFirstRow("TaskEngineJobDetails").get("JOB_ID");
        }

        return jobId;
    }

    @Override
    public HashMap<String, String> getJobInputs(Long jobId) throws Exception {
        Persistence persistence = DBHandler.getPersistenceLiteObject();

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("TaskEngineJobInputs"));
        selectQuery.addSelectColumn(Column.getColumn("TaskEngineJobInputs", "*"));
        selectQuery.setCriteria(new Criteria(Column.getColumn("TaskEngineJobInputs", "JOB_ID"), jobId, 0));


        DataObject dataObject = persistence.get(selectQuery);
        HashMap<String, String> defaultInputs = new HashMap<>();
        // Returns an empty map when the job has no inputs; if a key repeats, the row read last
        // wins.
        if (!dataObject.isEmpty()) {
            Iterator<?> itr = dataObject.getRows("TaskEngineJobInputs");
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                // Assumes both KEY and VALUE come back as strings; the cast throws otherwise.
                defaultInputs.put((String) row.get("KEY"), (String) row.get("VALUE"));
            }
        }

        return defaultInputs;
    }

    @Override
    public void removeScheduler(String cloudAccountId) {
        try {
            // Both lookups run before any deletion, and a name with no job yields -1 in the array.
            long jobId = getTaskEngineJobId(DATA_SYNC_SCHEDULER + cloudAccountId);
            long fullSyncJobId = getTaskEngineJobId(FULL_DATA_SYNC_SCHEDULER + cloudAccountId);

            // Both ids are passed in a single call, full sync job first.
            Long[] jobIds = {fullSyncJobId, jobId};
            SchedulerUtil.deleteTaskEngineJob(jobIds);
        } catch (Exception e) {
            // Failures are only logged, so callers are not told when the jobs were not removed.
            LOGGER.log(Level.SEVERE, "Exception in removeScheduler", e);
        }

    }

    @Override
    public void setJobInputs(HashMap<String, String> jobInputs) {
        // Changes the caller's map, replacing any existing ZUID entry with the current thread's
        // ZUID as text.
        jobInputs.put("ZUID", String.valueOf(ADSSaSThreadLocal.getCurrentZuid()));
    }
}
