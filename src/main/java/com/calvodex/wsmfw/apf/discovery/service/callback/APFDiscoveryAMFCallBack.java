/*
 * Turns the completion signal of an asynchronous read into a one-time scheduled job that reads and
 * publishes the cached data. initAllParams must run before onComplete, because onComplete relies
 * on the reference id and discovery identifiers it stores; onInit alone leaves the identifiers
 * null. onComplete packs these values into string job inputs, adds the reader class name and
 * schedules the job. If scheduling fails, it marks the data fetch as failed through the discovery
 * service instead.
 */
package com.calvodex.wsmfw.apf.discovery.service.callback;

import com.calvodex.wsmfw.apf.acf.interfaces.callback.APFEventActionCallbackInterface;
import com.calvodex.wsmfw.apf.acf.util.APFAMCommonUtil;
import com.calvodex.wsmfw.apf.discovery.enums.APFDiscProfileStatus;
import com.calvodex.wsmfw.apf.discovery.props.APFDiscProps;
import com.calvodex.wsmfw.apf.discovery.service.APFDiscoveryService;
import com.calvodex.wsmfw.apf.discovery.util.APFDiscLogger;
import com.calvodex.wsmfw.apf.discovery.util.APFDiscUtil;
import com.calvodex.wsmfw.apf.integration.util.APFApplicationCommonUtil;
import com.calvodex.wsmfw.apf.scheduler.APFScheduleManager;
import com.calvodex.wsmfw.apf.scheduler.jobs.ScheduledJobHandler;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is callback invoke from Action Manage class after AMF read completes. 
 * This used to get REF_ID and IS_EVENT params from AMF and 
 * schedule new data reading job to read and publish data from APFDS bucket
 */
public class APFDiscoveryAMFCallBack implements APFEventActionCallbackInterface {

    private static final long serialVersionUID = 1L;

    private static final Logger LOGGER = Logger.getLogger(APFDiscoveryAMFCallBack.class.getName());

    /**
     * Must be non-null when onComplete runs, because its toString is used before the try block; it
     * also seeds the job name.
     */
    protected Object refId = null;
    /**
     * Passed to the job as IS_EVENT; the reader uses it to treat the cached entry either as an
     * array of action names or as a single name.
     */
    protected boolean isEvent = false;

    protected String discoveryRefId = null;
    protected Long discHistoryId = null;
    protected Long discProcessId = null;
    protected Long appConfigId = null;
    protected Long discProfileId = null;

    /**
     * Passed to the scheduled job as JOB_SOURCE_CLASS.
     */
    private String responseProcessorClassName;

    @Override
    public void onInit(Object refId, boolean isEvent) {
        this.refId = refId;
        this.isEvent = isEvent;
    }

    /**
     * The limited data sync key is added only for an application flagged as first-time, and
     * onComplete removes it again in every case.
     */
    public void initAllParams(Object refId, boolean isEvent, String discoveryRefId, Long discHistoryId, Long discProcessId, Long appConfigId, Long discProfileId, String responseProcessorClassName) {
        onInit(refId, isEvent);
        if (APFApplicationCommonUtil.hasFirstTimeApplicationAdditionKey(appConfigId)) {
            LOGGER.log(Level.INFO, APFDiscLogger.getMessage(discoveryRefId, discHistoryId, discProcessId, "First time application, setting limited data sync key"));
            APFAMCommonUtil.addLimitedDataSyncKey(String.valueOf(refId));
        }
        this.discoveryRefId = discoveryRefId;
        this.discHistoryId = discHistoryId;
        this.discProcessId = discProcessId;
        this.appConfigId = appConfigId;
        this.discProfileId = discProfileId;
        this.responseProcessorClassName = responseProcessorClassName;
    }

    @Override
    public void onComplete() {
        LOGGER.log(Level.INFO, APFDiscLogger.getMessage(this.discoveryRefId, this.discHistoryId, this.discProcessId, "Callback from AMF to Discovery - " + this));

        // Removal runs before scheduling, whether or not initAllParams added the key.
        APFAMCommonUtil.removeLimitedDataSyncKey(String.valueOf(this.refId));
        HashMap<String, String> jobInputs = new HashMap<>();
        jobInputs.put("REF_ID", this.refId.toString());
        jobInputs.put("IS_EVENT", String.valueOf(this.isEvent));
        jobInputs.put("DISCOVERY_REF_ID", this.discoveryRefId);
        // String.valueOf turns null ids into the text null instead of failing.
        jobInputs.put("DISC_HISTORY_ID", String.valueOf(this.discHistoryId));
        jobInputs.put("DISC_PROCESS_ID", String.valueOf(this.discProcessId));
        jobInputs.put("APP_CONFIG_ID", String.valueOf(this.appConfigId));
        jobInputs.put("DISC_PROFILE_ID", String.valueOf(this.discProfileId));
        APFDiscProps.setCurrentUserId(jobInputs);

        LOGGER.info(APFDiscLogger.getMessage(this.discoveryRefId, this.discHistoryId, this.discProcessId, "Scheduling data reading after receiving AMF callback"));
        try {
            String jobName = APFDiscUtil.getDiscoveryAMFReaderJobName(this.refId.toString());
            jobInputs.put("JOB_SOURCE_CLASS", this.responseProcessorClassName);

            APFScheduleManager.scheduleOneTimeJob(jobName, ScheduledJobHandler.getJobImplClass(), jobInputs);
            LOGGER.info(APFDiscLogger.getMessage(this.discoveryRefId, this.discHistoryId, this.discProcessId, "Scheduling data reading completed"));

        } catch (Throwable throwable) {
            LOGGER.log(Level.SEVERE, APFDiscLogger.getMessage(this.discoveryRefId, this.discHistoryId, this.discProcessId, "Exception in AMF callback, SEVERE"), throwable);

            // A nested try, so a failure while reporting is only logged and never escapes
            // onComplete; no postMetaInfo is sent on this path.
            try {
                String discFailedRemark = APFDiscUtil.getDiscProcessFailedRemark(throwable);

                APFDiscoveryService discoveryService = new APFDiscoveryService(this.appConfigId);
                discoveryService.completeDataFetch(this.discoveryRefId, this.discHistoryId, this.discProcessId, null, APFDiscProfileStatus.FAILED, discFailedRemark);

            } catch (Throwable discoveryCallbackThrowable) {
                LOGGER.log(Level.SEVERE, APFDiscLogger.getMessage(this.discoveryRefId, this.discHistoryId, this.discProcessId, "Exception while calling callback from data reading"), discoveryCallbackThrowable);
            }
        }

    }

    /**
     * Returns the object exactly as given to onInit.
     */
    @Override
    public Object getRefId() {
        return refId;
    }

    @Override
    public String toString() {
        return "APFDiscoveryAMFCallBack{" +
                "refId=" + this.refId +
                ", isEvent=" + this.isEvent +
                ", discoveryRefId='" + this.discoveryRefId + '\'' +
                ", discHistoryId=" + this.discHistoryId +
                ", discProcessId=" + this.discProcessId +
                ", appConfigId=" + this.appConfigId +
                ", discProfileId=" + this.discProfileId +
                ", responseProcessorClassName='" + this.responseProcessorClassName + '\'' +
                '}';
    }
}
