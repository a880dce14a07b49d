/*
 * Runs per-file data processing for an on-premise discovery run on background thread pools and
 * collects the outcomes. handleInitialization creates the task list and runs the attribute
 * processor's pre-discovery step, so it must be called before processData. processData submits one
 * task per file and queues its Future. handleCompletion then waits on each Future and throws if
 * any failed, handleFailure cancels the unfinished ones, and handleCleanUp runs post-discovery.
 * MEMBER entities go to one of three single-thread executors chosen by entity id, so their files
 * run one at a time in submit order, while other entity types share one pool.
 */
package com.calvodex.wsmfw.apf.discovery.onpremise.service.data_processor;

import com.calvodex.wsmfw.apf.applications.entity.APFAppEntity;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants;
import com.calvodex.wsmfw.apf.discovery.dto.APFDiscDataProcessorState;
import com.calvodex.wsmfw.apf.discovery.dto.APFDiscoveryConfigDTO;
import com.calvodex.wsmfw.apf.discovery.enums.APFDiscDataFetchStatus;
import com.calvodex.wsmfw.apf.discovery.exception.APFDiscException;
import com.calvodex.wsmfw.apf.discovery.service.data_processor.APFDiscAttributeProcessorImpl;
import com.calvodex.wsmfw.apf.discovery.service.data_processor.APFDiscDataProcessor;
import com.calvodex.wsmfw.apf.discovery.util.APFDiscLogger;
import com.calvodex.wsmfw.apf.discovery.util.APFDiscUtil;

import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class APFDiscOnPremDataProcessor implements APFDiscDataProcessor {
    private static final Logger LOGGER = Logger.getLogger(APFDiscOnPremDataProcessor.class.getName());
    /**
     * Created lazily on first use and then kept for the life of the class, shared across all
     * instances.
     */
    private static ThreadPoolExecutor dataProcessorThreadPoolExecutor = null;
    /**
     * One entry per processData call, holding either the submitted task or an already-failed
     * placeholder, in submit order; handleInitialization replaces it with a new empty list.
     */
    private Queue<Future<APFDiscDataFetchStatus>> taskQueue;
    protected final APFDiscAttributeProcessorImpl attributeProcessor;
    protected final APFDiscDataProcessorState dataProcessorState;
    protected final APFDiscoveryConfigDTO discoveryConfigDTO;
    /**
     * Computed once from the profile's extended properties and passed unchanged to every
     * processReceivedData call.
     */
    protected final boolean ignoreNewData;

    /**
     * Double-checked creation: the first check skips the lock once the pool exists, and the check
     * under the class lock stops two threads from each building a pool.
     */
    private static ThreadPoolExecutor getDataProcessorThreadPoolExecutor() {
        if(dataProcessorThreadPoolExecutor != null) {
            return dataProcessorThreadPoolExecutor;
        }
        synchronized (APFDiscOnPremDataProcessor.class) {
            if(dataProcessorThreadPoolExecutor == null) {
                // Shared by every processor instance. A SynchronousQueue holds nothing, so once
                // all 70 threads are busy a new submit is rejected, and processData logs that and
                // records the file as failed.
                dataProcessorThreadPoolExecutor = new ThreadPoolExecutor(5, 70, 1L, TimeUnit.MINUTES, new SynchronousQueue<>());
                // Lets even the five core threads exit after a minute idle, so an unused pool
                // holds no threads.
                dataProcessorThreadPoolExecutor.allowCoreThreadTimeOut(true);
            }
            return dataProcessorThreadPoolExecutor;
        }
    }

    /**
     * Keyed by getHashedValue, so non-negative entity ids map only to keys 0, 1 or 2, and those
     * executors are never removed.
     */
    private static final Map<Long, ThreadPoolExecutor> RANGED_THREAD_POOL_EXECUTOR_MAP = new ConcurrentHashMap<>();

    private static ThreadPoolExecutor getRangedAttrDataProcessorThreadPoolExecutor(Long appEntityId) {
        Long hashedKey = getHashedValue(appEntityId);
        // computeIfAbsent on a ConcurrentHashMap builds the executor at most once per key, even
        // under concurrent first calls.
        return RANGED_THREAD_POOL_EXECUTOR_MAP.computeIfAbsent(hashedKey, v -> createNewThreadPoolExecutor());
    }

    private static ThreadPoolExecutor createNewThreadPoolExecutor() {
        // A single thread with an unbounded queue never rejects for capacity and runs tasks
        // strictly in submit order. Entities whose ids share a key share this queue, e.g. ids 4
        // and 7 both give key 1.
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(1, 1, 1L, TimeUnit.MINUTES, new LinkedBlockingQueue<>());
        threadPoolExecutor.allowCoreThreadTimeOut(true);
        return threadPoolExecutor;
    }

    private static Long getHashedValue(Long appEntityId) {
        // Example: id 10 gives 10 % 3 = 1, so it uses the executor stored under key 1.
        return appEntityId % 3;
    }

    public APFDiscOnPremDataProcessor(APFDiscAttributeProcessorImpl attributeProcessor, APFDiscDataProcessorState dataProcessorState, APFDiscoveryConfigDTO discoveryConfigDTO) {
        this.attributeProcessor = attributeProcessor;
        this.dataProcessorState = dataProcessorState;
        this.discoveryConfigDTO = discoveryConfigDTO;
        this.ignoreNewData = APFDiscUtil.shouldIgnoreNewData(dataProcessorState.getDiscProfileExtendedProps());
    }

    @Override
    public void handleInitialization() throws Exception {
        taskQueue = new LinkedList<>();
        attributeProcessor.preDiscovery(dataProcessorState);
    }

    @Override
    public void processData(String fileName) throws Exception {
        // 1. Schedule the dataProcessing task
        try {
            // Exceptions from processReceivedData are caught inside the task and returned as
            // FAILED, so they do not surface as an ExecutionException from Future.get.
            Future<APFDiscDataFetchStatus> task = getThreadPoolExecutor(dataProcessorState.getApfAppEntity()).submit(() -> {
                try {
                    attributeProcessor.processReceivedData(fileName, discoveryConfigDTO.isDeleteImplRequired(), ignoreNewData);
                }
                catch (Exception e) {
                    LOGGER.log(Level.INFO, APFDiscLogger.getMessage(dataProcessorState.getDiscHistoryId(), dataProcessorState.getDiscProcessId(), "Exception occurred while executing dataProcessing task"), e);
                    return APFDiscDataFetchStatus.FAILED;
                }
                return APFDiscDataFetchStatus.SUCCESS;
            });

            // 2. Store the task for completion check later
            taskQueue.add(task);
        }
        catch (Exception e) {
            // If the submit itself is rejected, a FAILED result is queued instead, so handleCompletion
            // counts this file as failed.
            LOGGER.log(Level.INFO, APFDiscLogger.getMessage(dataProcessorState.getDiscHistoryId(), dataProcessorState.getDiscProcessId(), "Exception occurred while adding dataProcessing task to queue"), e);
            taskQueue.add(CompletableFuture.completedFuture(APFDiscDataFetchStatus.FAILED));
        }
    }

    /**
     * Entity type alone picks the pool: MEMBER goes to the per-id single-thread executor, and
     * every other type goes to the shared pool.
     */
    private ThreadPoolExecutor getThreadPoolExecutor(APFAppEntity appEntity) {
        if(appEntity.getEntityType().equals(ApplicationConstants.APFEntityType.MEMBER)) {
            return getRangedAttrDataProcessorThreadPoolExecutor(appEntity.getAppEntityId());
        }
        else { //Normal
            return getDataProcessorThreadPoolExecutor();
        }
    }

    @Override
    public void handleCompletion() throws Exception {
        boolean isAnyTaskFailed = false;

        // Tasks are checked in submit order, waiting up to one minute for each. A timeout,
        // cancellation or interruption is caught and counted as a failure, the same as a FAILED
        // status.
        for (Future<APFDiscDataFetchStatus> task : taskQueue) {
            try {
                if (task.get(1, TimeUnit.MINUTES).equals(APFDiscDataFetchStatus.FAILED)) {
                    isAnyTaskFailed = true;
                }
            }
            catch (Exception e) {
                isAnyTaskFailed = true;
                LOGGER.log(Level.INFO, APFDiscLogger.getMessage(dataProcessorState.getDiscHistoryId(), dataProcessorState.getDiscProcessId(), "Exception occurred while trying to get status of scheduled dataProcessing task"), e);
            }
        }

        // The exception is thrown only after every task has been checked, so each failure is
        // logged first.
        if (isAnyTaskFailed) {
            throw new APFDiscException("Exception Occurred during dataProcessing");
        }
    }

    @Override
    public void handleFailure() {
        for (Future<APFDiscDataFetchStatus> task : taskQueue) {
            try {
                // Finished tasks and the completed FAILED placeholders are skipped. cancel(true)
                // removes queued tasks and interrupts the thread of a running one.
                if(!task.isDone() && !task.isCancelled()) {
                    task.cancel(true);
                }
            }
            catch (Exception e) {
                LOGGER.log(Level.INFO, APFDiscLogger.getMessage(dataProcessorState.getDiscHistoryId(), dataProcessorState.getDiscProcessId(), "Exception occurred while trying to cancel the task"), e);
            }
        }
    }

    @Override
    public void handleCleanUp() {
        try {
            // Errors from postDiscovery are logged and swallowed, so cleanup itself never throws.
            attributeProcessor.postDiscovery(dataProcessorState);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, APFDiscLogger.getMessage(dataProcessorState.getDiscHistoryId(), dataProcessorState.getDiscProcessId(), "Exception occurred while trying to perform cleanup operation"), e);
        }
    }
}
