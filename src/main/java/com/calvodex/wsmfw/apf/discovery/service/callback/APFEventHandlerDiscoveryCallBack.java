/*
 * Runs as a scheduled job after the AMF callback and drains cached result pages into a data
 * publisher. execute copies the job inputs into the protected fields, then startDataReading reads
 * them. The cache entry for the reference id names one action ref, or a JSON array of them when
 * IS_EVENT is true. For each action ref, a list bucket of page keys is read in batches of 1000,
 * and each page goes to processObject before its key is deleted. Any failure turns the status to
 * FAILED, after which completeDataFetch reports the status, remarks and collected postMetaInfo.
 */
package com.calvodex.wsmfw.apf.discovery.service.callback;

import com.calvodex.wsmfw.apf.acf.util.storage.APFCacheStorageUtil;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants;
import com.calvodex.wsmfw.apf.discovery.dto.APFDiscDataProcessorState;
import com.calvodex.wsmfw.apf.discovery.enums.APFDiscProfileStatus;
import com.calvodex.wsmfw.apf.discovery.exception.APFDiscException;
import com.calvodex.wsmfw.apf.discovery.exception.APFDiscExceptionType;
import com.calvodex.wsmfw.apf.discovery.props.APFDiscProps;
import com.calvodex.wsmfw.apf.discovery.service.APFDiscoveryService;
import com.calvodex.wsmfw.apf.discovery.service.data_pub_sub.APFDiscDataPublisher;
import com.calvodex.wsmfw.apf.discovery.util.APFDiscLogger;
import com.calvodex.wsmfw.apf.discovery.util.APFDiscUtil;
import com.calvodex.wsmfw.apf.scheduler.jobs.JobAction;

import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Job run after the AMF callback; reads the fetched data from the cache and publishes it.
 */
public class APFEventHandlerDiscoveryCallBack implements JobAction {

    private static final Logger LOGGER = Logger.getLogger(APFEventHandlerDiscoveryCallBack.class.getName());

    /**
     * These fields are set by initializeVariables from the job input map and are read by the
     * reading steps and by subclasses.
     */
    protected Object refId = null;
    protected boolean isEvent = false;
    protected String discoveryRefId = null;
    protected Long discHistoryId = null;
    protected Long discProcessId = null;
    protected Long appConfigId = null;
    protected Long discProfileId = null;
    protected HashMap<String, String> defaultInputs = null;
    protected ApplicationConstants.APFEntityType entityType = null;
    /**
     * Both counters are reset on each execute, raised in processObject and logged once all pages
     * are read.
     */
    protected int dataReceivedFromAMFCount;
    protected int dataSkippedCount;

    @Override
    public void execute(HashMap<String, String> defaultInputs) throws Exception {
        this.defaultInputs = defaultInputs;
        // The fields must be filled before reading starts. A missing or non-numeric id throws
        // here, so execute fails before any reading or completeDataFetch takes place.
        this.initializeVariables();
        this.startDataReading();
    }


    /**
     * Reads the data pages stored in the cache for the reference id and publishes the objects one by one,
     * then reports the data fetch result to the discovery service.
     */
    public void startDataReading() {
        LOGGER.info(APFDiscLogger.getMessage(discoveryRefId, discHistoryId, discProcessId, "Data Reader started after AMF callback"));
        APFDiscProfileStatus discoveryCallBackStatus = APFDiscProfileStatus.SUCCESS;
        String remarks = "apf.discovery.status.success";
        JSONObject postMetaInfo = new JSONObject();
        APFDiscDataPublisher discDataPublisher = null;

        try {
            APFDiscDataProcessorState dataProcessorState = APFDiscUtil.getDataProcessorStateForDataFetch(discProcessId);

            // The publisher is built from the processor state for discProcessId and initialized
            // before any object is published to it.
            discDataPublisher = APFDiscUtil.getDiscDataPublisher(dataProcessorState);
            discDataPublisher.initialize();

            // If the reference id entry is missing, this throws; the catch below then reports the
            // run as FAILED.
            String refIdData = APFCacheStorageUtil.get(refId.toString());
            if (refIdData == null){
                throw new APFDiscException("Ref id is null");
            }
            JSONArray resultObjectArray;

            // For an event, the cached value is a JSON array of action ref names; otherwise the
            // value itself is the single action ref name.
            if (isEvent) {
                resultObjectArray = new JSONArray(refIdData);
            }
            else {
                resultObjectArray = new JSONArray();
                resultObjectArray.put(refIdData);
            }

            for (int i = 0; i < resultObjectArray.length(); i++) {
                String actionRefName = resultObjectArray.get(i).toString();
                // handleErrorResponse always throws, so an AMF error cached for this action ref
                // stops the loop before its bucket is read.
                JSONObject amfExceptionFromCacheIfPresent = APFDiscUtil.popAMFExceptionFromCacheIfPresent(actionRefName);
                if (amfExceptionFromCacheIfPresent != null){
                    LOGGER.info(APFDiscLogger.getMessage(discoveryRefId, discHistoryId, discProcessId, "Error reported from AMF in cache :: " + amfExceptionFromCacheIfPresent));
                    this.handleErrorResponse(amfExceptionFromCacheIfPresent, postMetaInfo);
                }
                String bucketName = "apf-ds-" + actionRefName;
                // Ranges are inclusive. For example, with listLength 2500 the batches read keys
                // 0-999, 1000-1999 and 2000-2499; start then becomes 3000 and the loop ends.
                int batchSize = 1000;
                long start = 0; // For first iteration
                long end = batchSize - 1;
                long listLength = APFCacheStorageUtil.getListLength(bucketName);
                // An empty bucket fails the whole run, even when earlier action refs were already
                // published.
                if (listLength == 0){
                    throw new APFDiscException("List of streams for the container is null");
                }
                while (start < listLength) {
                    end = Math.min(start + batchSize - 1, listLength - 1);
                    List<Object> keys = APFCacheStorageUtil.getList(bucketName, start, end);
                    for (Object key : keys) {
                        // Each key names a cached page, which is parsed as a JSON object and
                        // processed before the page is logged.
                        JSONObject actionObjectsPerPage = new JSONObject(APFCacheStorageUtil.get(key.toString()));
                        this.processObject(actionObjectsPerPage, discDataPublisher, postMetaInfo);
                        LOGGER.log(Level.FINE, APFDiscLogger.getMessage(discoveryRefId, discHistoryId, discProcessId, "ACTION RESPONSE PAGE: " + actionObjectsPerPage));
                    }
                    start += batchSize;
                    // Keys are deleted only after their whole batch is processed, so a failure
                    // mid-batch leaves that batch's keys in the cache.
                    APFCacheStorageUtil.removeKeys(keys.toArray(new String[0]));
                }
                APFCacheStorageUtil.remove(bucketName);
            }
            // The reference id entry is removed and the publisher completed only after every
            // action ref is read without error.
            APFCacheStorageUtil.remove(refId.toString());
            discDataPublisher.complete();
            LOGGER.log(Level.INFO, APFDiscLogger.getMessage(discoveryRefId, discHistoryId, discProcessId, "Objects read complete from AMF, read count :: " + dataReceivedFromAMFCount + ", skipped count :: " + dataSkippedCount));
        } catch (Throwable e) {
            LOGGER.log(Level.SEVERE, APFDiscLogger.getMessage(discoveryRefId, discHistoryId, discProcessId, "Error while writing to file"), e);
            if (discDataPublisher != null) {
                discDataPublisher.notifyFailure();
            }
            discoveryCallBackStatus = APFDiscProfileStatus.FAILED;
            remarks = APFDiscUtil.getDiscProcessFailedRemark(e);
        } finally {
            // The publisher is cleaned up on both the success and the failure path.
            if (discDataPublisher != null) {
                discDataPublisher.cleanup();
            }
        }
        // This call sits in its own try, so a failure while reporting the result is logged and
        // does not leave execute.
        try {
            APFDiscoveryService discoveryService = new APFDiscoveryService(appConfigId);
            discoveryService.completeDataFetch(discoveryRefId, discHistoryId, discProcessId, postMetaInfo, discoveryCallBackStatus, remarks);
        } catch (Throwable throwable) {
            LOGGER.log(Level.SEVERE, APFDiscLogger.getMessage(discoveryRefId, discHistoryId, discProcessId, "Exception while calling callback from AMF"), throwable);
        }
    }


    private void initializeVariables() throws Exception {
        // REF_ID is kept as an Object and is only used through toString as a cache key.
        this.refId = defaultInputs.get("REF_ID");
        // parseBoolean yields false for a missing value or any text other than "true", ignoring
        // case.
        this.isEvent = Boolean.parseBoolean(defaultInputs.get("IS_EVENT"));
        this.discoveryRefId = defaultInputs.get("DISCOVERY_REF_ID");
        this.discHistoryId = Long.parseLong(defaultInputs.get("DISC_HISTORY_ID"));
        this.discProcessId = Long.parseLong(defaultInputs.get("DISC_PROCESS_ID"));
        this.appConfigId = Long.parseLong(defaultInputs.get("APP_CONFIG_ID"));
        this.discProfileId = Long.parseLong(defaultInputs.get("DISC_PROFILE_ID"));
        this.dataReceivedFromAMFCount = 0;
        this.dataSkippedCount = 0;
        APFDiscProps.initialize(defaultInputs);
    }


    /**
     * Publishes the objects of one page, counts published and skipped objects, and records the
     * page's delta token for the final report.
     */
    protected void processObject(JSONObject actionObjectsPerPage, APFDiscDataPublisher discDataPublisher, JSONObject postMetaInfo) throws Exception {

        // A page counts as a success only if IS_SUCCESS is true and no EXCEPTION key is present.
        // getBoolean throws when IS_SUCCESS is missing. A failed page throws before any of its
        // RESULT is published.
        boolean isSuccess = actionObjectsPerPage.getBoolean("IS_SUCCESS") && !actionObjectsPerPage.has("EXCEPTION");
        if (!isSuccess) {
            this.handleErrorResponse(actionObjectsPerPage, postMetaInfo);
        }

        JSONArray objectsArray = actionObjectsPerPage.optJSONArray("RESULT");
        // A missing or non-array RESULT gives zero objects.
        int objectsArrayLength = objectsArray != null ? objectsArray.length() : 0;
        for (int k = 0; k < objectsArrayLength; k++) {
            JSONObject eachObject = objectsArray.getJSONObject(k);

            //check if the asset need to be filtered (skipped)
            boolean toSkipCurrentObject = this.toSkipCurrentObject(eachObject);
            if (toSkipCurrentObject) {
                dataSkippedCount++;
                continue;
            }

            dataReceivedFromAMFCount++;
            discDataPublisher.publishData(eachObject);
        }

        // Each page that carries a token overwrites the previous one, so the last token read is
        // what completeDataFetch receives.
        String deltaToken = actionObjectsPerPage.optString("DELTA_TOKEN", null);
        if (deltaToken == null) {
            return;
        }
        postMetaInfo.put("DELTA_TOKEN", deltaToken);
    }

    /**
     * By default every object is published; overrides can filter objects, and each skipped object
     * is counted.
     */
    protected boolean toSkipCurrentObject(JSONObject eachObject) {
        return false;
    }

    /**
     * Handles the errors reported by AMF, the custom data(if present) in {@code actionObjectsPerPage} will be used to construct
     * {@link APFDiscException}
     *
     * @param actionObjectsPerPage as returned by AMF
     * @throws APFDiscException
     */
    protected void handleErrorResponse(JSONObject actionObjectsPerPage, JSONObject postMetaInfo) throws APFDiscException {
        // A missing CODE is passed on as -1.
        long resultCode = actionObjectsPerPage.optLong("CODE",-1);
        APFDiscExceptionType exceptionType = APFDiscExceptionType.REST_API_DATA_FETCH_ERROR;
        String errorMessage = this.getErrorMessage(actionObjectsPerPage);
        boolean isDeltaTokenExpired = this.checkIfDeltaTokenExpired(resultCode, errorMessage, postMetaInfo);
        // An expired token throws a DELTA_TOKEN_EXPIRED exception without a custom client key.
        if (isDeltaTokenExpired) {
            exceptionType = APFDiscExceptionType.DELTA_TOKEN_EXPIRED;
            throw new APFDiscException(exceptionType, errorMessage);
        }
        // For example, if CUSTOM_MSG is "quota", the message becomes "API Response Failed with
        // message - quota, " and the client key is "quota".
        APFDiscException apfDiscException = new APFDiscException(exceptionType, "API Response Failed with message - "+errorMessage+", ");
        if (errorMessage != null){
            apfDiscException.setCustomClientErrorKey(errorMessage);
        }
        throw apfDiscException;
    }

    /**
     * Prefers CUSTOM_MSG. Otherwise it uses RESULT as text, but returns null when RESULT is absent
     * or is an object carrying EXCEPTION_TITLE or EXCEPTION_TRACE.
     */
    private String getErrorMessage(JSONObject actionObjectsPerPage) {
        String customMsg = actionObjectsPerPage.optString("CUSTOM_MSG", null);
        if (customMsg != null) {
            return customMsg;
        }
        Object errorObjFromAMF = actionObjectsPerPage.opt("RESULT");
        if (errorObjFromAMF == null) {
            return null;
        }
        if (errorObjFromAMF instanceof JSONObject) {
            JSONObject errorObj = (JSONObject) errorObjFromAMF;
            if (errorObj.has("EXCEPTION_TITLE") || errorObj.has("EXCEPTION_TRACE")) {
                return null;
            }
        }
        return errorObjFromAMF.toString();
    }


    /**
     * To be overridden to check if the errorCode and errorMessage signifies that the provided deltaToken has expired, default implementation returns {@code false}
     *
     * @param resultCode   as returned by AMF
     * @param errorMessage as returned by AMF
     * @return whether the deltaToken has expired or not
     */
    protected boolean checkIfDeltaTokenExpired(long resultCode, String errorMessage, JSONObject postMetaInfo) {
        return false;
    }
}
