/*
 * Runs an index upgrade by copying an old Elasticsearch index into a new one through the transport
 * client, then judging success by comparing primary document counts. startReindexing drives the
 * sequence: clear the new index name through the upgrade handler, launch the reindex without
 * waiting, poll the cluster task list until the matching reindex task finishes, then verify counts
 * and set the status on the shared ESIndexMetadata. The running task is found by matching both
 * index names in its description, and stopReindexing reuses that lookup to cancel it.
 */
package com.calvodex.ads.fw.onpremise.elasticsearch.data.impl.transportclient.v5_6_4;

import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.data.ESIndexUpgradeStrategy;
import com.calvodex.ads.fw.onpremise.elasticsearch.upgrade.ESIndexUpgradeHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.upgrade.interfaces.ESIndexMetadata;
import com.calvodex.ads.fw.onpremise.elasticsearch.upgrade.interfaces.IndexUpgradeStatus;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.ResourceNotFoundException;
import org.elasticsearch.action.DocWriteRequest;
import org.elasticsearch.action.admin.cluster.node.tasks.cancel.CancelTasksRequestBuilder;
import org.elasticsearch.action.admin.cluster.node.tasks.get.GetTaskResponse;
import org.elasticsearch.action.admin.cluster.node.tasks.list.ListTasksRequestBuilder;
import org.elasticsearch.action.admin.cluster.node.tasks.list.ListTasksResponse;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexResponse;
import org.elasticsearch.action.admin.indices.stats.IndexStats;
import org.elasticsearch.action.admin.indices.stats.IndicesStatsRequestBuilder;
import org.elasticsearch.action.admin.indices.stats.IndicesStatsResponse;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.index.reindex.ReindexAction;
import org.elasticsearch.index.reindex.ReindexRequestBuilder;
import org.elasticsearch.tasks.TaskId;
import org.elasticsearch.tasks.TaskInfo;

public class ESIndexUpgradeStrategyImpl implements ESIndexUpgradeStrategy {

    /**
     * Shared by name, so output lands with the other Elasticsearch logging.
     */
    private static final Logger LOGGER = Logger.getLogger("ESLogger");
    /**
     * Upper bound on outer attempts to find and follow the reindex task; an attempt is repeated
     * only after an exception.
     */
    private static final int RETRY_COUNT = 5;

    @Override
    public void startReindexing(ESIndexMetadata currentReindexingIndex) throws Exception {
        LOGGER.info("Starting reindexing for "+currentReindexingIndex.getOldIndexName() +" with new index name as "+currentReindexingIndex.getNewIndexName());
        // Runs before the copy is launched, so the reindex always targets a name the handler has
        // just been asked to delete.
        ESIndexUpgradeHandler.deleteIndices(currentReindexingIndex.getNewIndexName());
        reIndex(currentReindexingIndex);
        // Called only after waiting returns; an exception from the wait skips this, so the status
        // is not set here.
        ESIndexUpgradeStrategyImpl.verifyDocumentCount(currentReindexingIndex);
    }

    private void reIndex(ESIndexMetadata currentObj) throws Exception {
        try {
            this.reindexAsync(currentObj.getNewIndexName(), currentObj.getOldIndexName());
            ESIndexUpgradeStrategyImpl.waitForTaskCompletion(currentObj);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception Occurred while reindexing,", e);
            throw e;
        }
    }

    @Override
    public void stopReindexing(ESIndexMetadata currentObj) {
        this.cancelTask(currentObj);
        this.handleFailure(currentObj);
    }

    @Override
    public void handleFailure(ESIndexMetadata indexMetadata) {
        // A COMPLETED status is never downgraded, so a stop or failure after verification leaves
        // the success in place.
        if (indexMetadata.getCurrentStatus() != IndexUpgradeStatus.COMPLETED) {
            indexMetadata.updateCurrentStatus(IndexUpgradeStatus.FAILED);
        }
    }

    @Override
    public boolean deleteIndices(String... indexNames) {
        try {
            LOGGER.info("deleteIndices called for " + Arrays.toString(indexNames));
            // fromOptions(true, true, false, false) ignores missing indices, allows an empty match
            // and expands no wildcards, so deleting a name that does not exist does not throw.
            // Only an acknowledged response returns true; errors are logged and give false.
            DeleteIndexResponse delete = ESHandler.getClient().admin().indices().delete(new DeleteIndexRequest(indexNames).indicesOptions(IndicesOptions.fromOptions(true, true, false, false))).actionGet();
            if (delete.isAcknowledged()) {
                LOGGER.info(Arrays.toString(indexNames) + " indices has been deleted.");
                return true;
            }
            LOGGER.warning("Index wasn't deleted");
        } catch (Exception e) {
            LOGGER.severe("Exception while deleting index " + e.getMessage());
        }
        return false;
    }

    private void reindexAsync(String destIndex, String... sourceIndices) {
        ReindexRequestBuilder builder = ReindexAction.INSTANCE.newRequestBuilder(ESHandler.getClient()).source(sourceIndices).destination(destIndex);
        // CREATE makes documents whose id already exists in the destination fail rather than
        // overwrite.
        builder.destination().setOpType(DocWriteRequest.OpType.CREATE);
        // The null listener makes this fire-and-forget; progress is followed afterwards by looking
        // up the task.
        ESHandler.getClient().execute(ReindexAction.INSTANCE, builder.request(), null);
    }


    private static void waitForTaskCompletion(ESIndexMetadata currentObj) throws InterruptedException {
        int retriedCount = 0;
        // Post-increment means the test sees 0..4 and the log shows tries 1..5, so at most five
        // attempts, each starting with a 5-second sleep.
        while (retriedCount++ < RETRY_COUNT) {
            Thread.sleep(5000);
            LOGGER.log(Level.SEVERE, "Waiting for completion of the task, try count - {0}", retriedCount);
            try {
                // A null id, when the task is not listed or the lookup failed, falls through to
                // the break, so the wait ends at once.
                TaskId taskId = getReindexingTaskId(currentObj);
                if (taskId != null) {
                    LOGGER.log(Level.FINE, "Reindexing task running on ID - {0}:{1}",
                            new Object[]{taskId.getNodeId(), taskId.getId()});
                    try {
                        GetTaskResponse taskStatus;
                        // Polls every 5 seconds with no upper bound until the task reports
                        // completion.
                        do {
                            Thread.sleep(5000);
                            taskStatus = ESHandler.getClient().admin().cluster().prepareGetTask(taskId).get();
                        } while(!taskStatus.getTask().isCompleted());
                    } catch (ResourceNotFoundException resourceNotFoundException) {
                        LOGGER.info("Task Id is not available");
                    }
                }
                // Retry only when an exception occurred
                break;
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Exception Occurred while reindexing,", ex);
            }
        }
    }


    private static TaskId getReindexingTaskId(ESIndexMetadata currentObj) {
        try {
            // Detailed listing is required so that each task carries a description to match
            // against; only reindex actions are listed.
            return ESHandler.getClient().admin().cluster().prepareListTasks()
                    .setDetailed(true)
                    .setActions("indices:data/write/reindex")
                    .get().getTasks().stream()
                    .filter(taskInfo -> taskInfo.getDescription().contains(currentObj.getOldIndexName())
                            && taskInfo.getDescription().contains(currentObj.getNewIndexName()))
                    .findFirst().map(TaskInfo::getTaskId)
                    .orElse(null);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured while getting task ID", e);
        }
        return null;
    }

    private static void verifyDocumentCount(ESIndexMetadata currentReindexingIndex) {
        try {
            // A failed flush is only logged, so the count comparison still runs.
            ESHandler.getClient().admin().indices().prepareFlush(currentReindexingIndex.getNewIndexName()).get();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while flushing indices", e);
        }
        try {
            IndexStats[] indexStats = ESHandler.getClient().admin().indices().prepareStats()
                    .setIndices(currentReindexingIndex.getOldIndexName(), currentReindexingIndex.getNewIndexName())
                    .get().getIndices().values().toArray(new IndexStats[0]);
            // Compares primary document counts of the two stats entries: 1200 and 1200 give
            // COMPLETED, 1200 and 1187 give FAILED.
            if (indexStats[0].getPrimaries().getDocs().getCount() == indexStats[1].getPrimaries().getDocs().getCount()) {
                LOGGER.log(Level.INFO, "Document count matched ({0}), hence marked as completed", indexStats[0].getPrimaries().getDocs().getCount());
                currentReindexingIndex.updateCurrentStatus(IndexUpgradeStatus.COMPLETED);
            } else {
                LOGGER.log(Level.SEVERE, "Document count is not matched ({0}<==>{1}), hence marked as failed",
                        new Object[]{indexStats[0].getPrimaries().getDocs().getCount(),
                                indexStats[1].getPrimaries().getDocs().getCount()});
                currentReindexingIndex.updateCurrentStatus(IndexUpgradeStatus.FAILED);
            }
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "Issue while finding document count hence marking it as failed, ", exception);
            currentReindexingIndex.updateCurrentStatus(IndexUpgradeStatus.FAILED);
            throw exception;
        }
    }

    private void cancelTask(ESIndexMetadata currentObj) {
        // Uses the same description match as the wait, so nothing is cancelled when no matching
        // task is listed.
        TaskId taskId = getReindexingTaskId(currentObj);
        if (taskId != null) {
            try {
                // The cancel request targets the node that owns the task; a failure is logged and
                // stopReindexing still marks the index.
                ESHandler.getClient().admin().cluster().prepareCancelTasks(taskId.getNodeId())
                        .setTaskId(taskId).get();
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception occured while cancelling task,", e);
            }
        }
    }

}
