/*
 * A scheduled task that records a performance-counter sample for each attribute listed in the
 * attributes table. Each run queries every row of that table and calls the util's store invoker
 * with each attribute name. The sample is tagged with the current cluster node id when clustering
 * is enabled and active, and with null otherwise. Exceptions are logged as a warning and
 * swallowed, so a failed run never raises TaskExecutionException.
 */
package com.calvodex.ads.fw.onpremise.systemdiagnostics.performancecounter.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ads.fw.common.adapter.ClusterAdapter;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.onpremise.systemdiagnostics.constants.PerfCounterConstants;
import com.calvodex.ads.fw.onpremise.systemdiagnostics.performancecounter.util.PerfCounterUtil;
import com.calvodex.ads.fw.util.ADSObjectBuilder;

import java.util.Iterator;
import java.util.logging.Logger;

public class PerfCounterStoreScheduler implements Task {
    private static final Logger LOGGER = Logger.getLogger(PerfCounterStoreScheduler.class.getName());

    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        LOGGER.info("PerfCounterStoreScheduler Invoked!");
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(PerfCounterConstants.FWPCATTRIBUTES.TABLE));
            selectQuery.addSelectColumn(Column.getColumn(PerfCounterConstants.FWPCATTRIBUTES.TABLE, "*"));

            DataObject dObj = DBHandler.getPersistenceObject().get(selectQuery);
            // An empty attributes table means nothing is stored in this run.
            if (!dObj.isEmpty()) {
                Iterator rows = dObj.getRows(PerfCounterConstants.FWPCATTRIBUTES.TABLE);
                while (rows.hasNext()) {
                    Row row = (Row) rows.next();
                    Long nodeId = null;
                    ClusterAdapter clusterAdapter = ADSObjectBuilder.getClusterAdapter();
                    // A null adapter, or one with clustering off or inactive, leaves nodeId null,
                    // so the sample is stored without a node.
                    if (clusterAdapter != null && clusterAdapter.isClusteringEnabledAndActive()) {
                        nodeId = (Long) clusterAdapter.getCurrentNodeDetails().get("NODE_ID");
                    }
                    PerfCounterUtil.storePCMethodInvoker((String) row.get(PerfCounterConstants.FWPCATTRIBUTES.ATTRIBUTE_NAME), nodeId);
                }
            }
        } catch (Exception ex) {
            // An exception from one attribute leaves the loop, so the remaining attributes are
            // skipped until the next run.
            LOGGER.warning("Exception occurred during PerfCounterStoreSchedulerTask: " + ex.getMessage());
        }
    }

    /**
     * Nothing is held between runs, so there is nothing to stop.
     */
    @Override
    public void stopTask() {
    }
}
