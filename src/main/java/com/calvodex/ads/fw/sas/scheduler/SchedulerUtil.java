package com.calvodex.ads.fw.sas.scheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Reads and updates the jobs of the cloud edition's task engine: TaskEngineJobDetails (one row
 * per job: JOB_ID, JOB_NAME, STATUS, FAILED_COUNT, MAX_FAIL_COUNT, THREAD_POOL_NAME, MODULE,
 * ZAAID, REPETITION_NAME, RETRY_REPETITION_NAME, SCHEDULED_TIME) and TaskEngineJobInputs (the
 * job's inputs as JOB_ID, KEY, VALUE rows).
 */
public class SchedulerUtil {

    public static final String JOB_DETAILS = "TaskEngineJobDetails";
    public static final String JOB_INPUTS = "TaskEngineJobInputs";

    /** The STATUS of a job row. */
    public enum TaskEngineStatus {
        Scheduled(0), Running(1), Success(2), Failure(3), Retry(4);

        private final int value;

        TaskEngineStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** The TaskEngineJobDetails row of the job, or null when there is none. */
    public static Row getJobRow(long jobId) throws Exception {
        DataObject dataObject = CommonUtil.getPersistence().get(JOB_DETAILS, jobCriteria(JOB_DETAILS, jobId));
        return dataObject.isEmpty() ? null : dataObject.getFirstRow(JOB_DETAILS);
    }

    /** Sets the given columns of the job's row to the given values. */
    public static void updateJob(long jobId, String[] columns, Object[] values) throws Exception {
        DataObject dataObject = CommonUtil.getPersistence().get(JOB_DETAILS, jobCriteria(JOB_DETAILS, jobId));
        if (dataObject.isEmpty()) {
            throw new Exception("No task engine job with id " + jobId);
        }
        Row row = dataObject.getFirstRow(JOB_DETAILS);
        for (int i = 0; i < columns.length; i++) {
            row.set(columns[i], values[i]);
        }
        dataObject.updateRow(row);
        CommonUtil.getPersistence().update(dataObject);
    }

    /** The job's inputs as KEY to VALUE; empty when it has none. */
    public static HashMap<String, String> getJobInputs(long jobId) throws Exception {
        HashMap<String, String> inputs = new HashMap<>();
        DataObject dataObject = CommonUtil.getPersistence().get(JOB_INPUTS, jobCriteria(JOB_INPUTS, jobId));
        Iterator<?> rows = dataObject.getRows(JOB_INPUTS);
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            inputs.put((String) row.get("KEY"), (String) row.get("VALUE"));
        }
        return inputs;
    }

    /** Replaces the job's inputs with the given ones. */
    public static void updateJobInputs(long jobId, Map<String, String> jobInputs) throws Exception {
        DataObject dataObject = CommonUtil.getPersistence().get(JOB_INPUTS, jobCriteria(JOB_INPUTS, jobId));
        dataObject.deleteRows(JOB_INPUTS, jobCriteria(JOB_INPUTS, jobId));
        for (Map.Entry<String, String> input : jobInputs.entrySet()) {
            Row row = new Row(JOB_INPUTS);
            row.set("JOB_ID", jobId);
            row.set("KEY", input.getKey());
            row.set("VALUE", input.getValue());
            dataObject.addRow(row);
        }
        CommonUtil.getPersistence().update(dataObject);
    }

    /** Deletes the jobs with their inputs; ids of -1 (no such job) are passed over. */
    public static void deleteTaskEngineJob(Long[] jobIds) throws Exception {
        for (Long jobId : jobIds) {
            if (jobId == null || jobId < 0) {
                continue;
            }
            CommonUtil.getPersistence().delete(jobCriteria(JOB_INPUTS, jobId));
            CommonUtil.getPersistence().delete(jobCriteria(JOB_DETAILS, jobId));
        }
    }

    private static Criteria jobCriteria(String table, long jobId) {
        return new Criteria(Column.getColumn(table, "JOB_ID"), jobId, QueryConstants.EQUAL);
    }
}
