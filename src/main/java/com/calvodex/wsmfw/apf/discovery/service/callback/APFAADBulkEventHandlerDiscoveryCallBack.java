/*
 * Reads member data that an earlier fetch left in the cache store under a reference id, rebuilds
 * it into per-group pages and publishes it through the process's data publisher, then reports the
 * final status to the discovery service. startDataReading drives the flow: it resolves the
 * processor state and publisher, expands the reference entry into one or more action names, and
 * walks each action's key list in windows of 1000. Each key's data goes to getActionObjectsPerPage
 * and then to processObject. Cache entries are removed as they are consumed, and a DELTA_TOKEN
 * from an action's metadata is carried in postMetaInfo to completeDataFetch.
 */
package com.calvodex.wsmfw.apf.discovery.service.callback;

import com.calvodex.wsmfw.apf.acf.util.storage.APFCacheStorageUtil;
import com.calvodex.wsmfw.apf.discovery.dto.APFDiscDataProcessorState;
import com.calvodex.wsmfw.apf.discovery.enums.APFDiscProfileStatus;
import com.calvodex.wsmfw.apf.discovery.exception.APFDiscException;
import com.calvodex.wsmfw.apf.discovery.service.APFDiscoveryService;
import com.calvodex.wsmfw.apf.discovery.service.data_pub_sub.APFDiscDataPublisher;
import com.calvodex.wsmfw.apf.discovery.service.profile_transformer.APFDiscHandlerHook;
import com.calvodex.wsmfw.apf.discovery.util.APFDiscLogger;
import com.calvodex.wsmfw.apf.discovery.util.APFDiscUtil;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the inherited handleErrorResponse and delta-token handling but replaces how cached data is
 * read and how each page becomes published records.
 */
public class APFAADBulkEventHandlerDiscoveryCallBack extends APFAADEventHandlerDiscoveryCallBack {

    private static final Logger LOGGER = Logger.getLogger(APFAADBulkEventHandlerDiscoveryCallBack.class.getName());

    public static final String GROUP_MEMBERS_FULL_SYNC_PROFILE = "AAD_GROUP_MEMBERS_FULL_SYNC_PROFILE";

    public static final String ADMINISTRATIVE_UNIT_MEMBERS_FULL_SYNC_PROFILE = "AAD_AU_MEMBERS_FULL_SYNC_PROFILE";

    /**
     * Status and remarks start as success and are replaced only in the catch block;
     * completeDataFetch runs in its own try afterwards, so the outcome is reported whether reading
     * succeeded or failed.
     */
    @Override
    public void startDataReading() {

        LOGGER.info(APFDiscLogger.getMessage(this.discoveryRefId, this.discHistoryId, this.discProcessId, "Data Reader started after AMF callback"));

        JSONArray resultObjectArray;

        APFDiscProfileStatus discoveryCallBackStatus = APFDiscProfileStatus.SUCCESS;
        String remarks = "apf.discovery.status.success";

        // Collects values for completeDataFetch: DELTA_TOKEN from action metadata plus whatever
        // handleErrorResponse adds.
        JSONObject postMetaInfo = new JSONObject();
        APFDiscDataPublisher discDataPublisher = null;

        try {
            APFDiscDataProcessorState dataProcessorState = APFDiscUtil.getDataProcessorStateForDataFetch(this.discProcessId);
            APFDiscHandlerHook discHandlerHook = dataProcessorState.getDiscHandlerHookImpl().getDiscHandlerHook();

            // The publisher is initialized before any read, and each exit path pairs it with
            // complete or notifyFailure, followed by cleanup.
            discDataPublisher = APFDiscUtil.getDiscDataPublisher(dataProcessorState);
            discDataPublisher.initialize();

            // The entry under the reference id names the actions to read; without it no bucket can
            // be located, so the run fails.
            String refIdData = APFCacheStorageUtil.get(this.refId.toString());
            if (refIdData == null) {
                throw new APFDiscException("Ref id is null");
            }

            // For an event the entry is a JSON array of action names, so ["a","b"] gives two loop
            // passes; otherwise the whole string is one action name.
            if (this.isEvent) {
                resultObjectArray = new JSONArray(refIdData);
            } else {
                resultObjectArray = new JSONArray();
                resultObjectArray.put(refIdData);
            }

            for (int i = 0; i < resultObjectArray.length(); i++) {

                String actionRefName = resultObjectArray.get(i).toString();

                // A stored error for this action is taken out of the cache and handed to
                // handleErrorResponse before its data is read; reading goes on unless that call
                // throws.
                JSONObject amfExceptionFromCacheIfPresent = APFDiscUtil.popAMFExceptionFromCacheIfPresent(actionRefName);
                if (amfExceptionFromCacheIfPresent != null) {
                    LOGGER.info(APFDiscLogger.getMessage(this.discoveryRefId, this.discHistoryId, this.discProcessId, "Error reported from AMF in cache :: " + amfExceptionFromCacheIfPresent));
                    handleErrorResponse(amfExceptionFromCacheIfPresent, postMetaInfo);
                }

                // Example: refId 42 and action x give bucket apf-ds-42_x, a list of member keys,
                // and apf-ds-42_x_META, a JSON object that must hold IS_SUCCESS and may hold
                // DELTA_TOKEN.
                String bucketName = "apf-ds-" + this.refId + "_" + actionRefName;
                String metaName = bucketName + "_META";

                int batchSize = 1000;
                long start = 0;
                long end = batchSize - 1;
                long listLength = APFCacheStorageUtil.getListLength(bucketName);

                // Actions the hook marks for skipping are left untouched, bucket and metadata
                // included; with any other hook type every action is read.
                if (!(discHandlerHook instanceof APFDiscHandlerHook.RestDataFetchCallbackHandler) ||
                        !((APFDiscHandlerHook.RestDataFetchCallbackHandler) discHandlerHook).shouldSkipAction(dataProcessorState, actionRefName)) {

                    String metaDataStr = APFCacheStorageUtil.get(metaName);
                    // Metadata is required once an action is read, even when its key list is
                    // empty.
                    if (metaDataStr == null) {
                        throw new APFDiscException("Meta data is null");
                    }

                    JSONObject metaData = new JSONObject(metaDataStr);

                    while (start < listLength) {

                        // Windows are inclusive index ranges with end clipped to listLength - 1:
                        // with 2500 keys the reads are 0–999, 1000–1999 and 2000–2499.
                        end = Math.min(start + batchSize - 1, listLength - 1);

                        List<Object> keys = APFCacheStorageUtil.getList(bucketName, start, end);

                        for (Object key : keys) {

                            // Each key names a member list stored under refId_key; a null list
                            // becomes an empty RESULT in getActionObjectsPerPage.
                            List<Object> dataList = APFCacheStorageUtil.getList(this.refId + "_" + key.toString());

                            JSONObject actionObjectsPerPage = getActionObjectsPerPage(key, dataList, metaData);
                            processObject(actionObjectsPerPage, discDataPublisher, postMetaInfo);

                            LOGGER.log(Level.FINE, APFDiscLogger.getMessage(this.discoveryRefId, this.discHistoryId, this.discProcessId, "ACTION RESPONSE PAGE: " + actionObjectsPerPage));
                        }

                        start = start + batchSize;

                        // Each window's member data entries are removed only after all of them are
                        // published, so a failure partway through leaves that window in the cache.
                        APFCacheStorageUtil.removeKeys(keys.stream().map(k -> this.refId + "_" + k).toArray(String[]::new));
                    }

                    // Bucket and metadata are removed only after every window of the action has
                    // been published.
                    APFCacheStorageUtil.remove(bucketName);
                    APFCacheStorageUtil.remove(metaName);

                    // Each action with a token overwrites the previous one in postMetaInfo, so the
                    // last such action wins.
                    String deltaToken = metaData.optString("DELTA_TOKEN", null);
                    if (deltaToken != null) {
                        postMetaInfo.put("DELTA_TOKEN", deltaToken);
                    }
                }
            }

            // The reference entry is removed only after all actions, including skipped ones, have
            // been handled.
            APFCacheStorageUtil.remove(this.refId.toString());

            discDataPublisher.complete();
            LOGGER.log(Level.INFO, APFDiscLogger.getMessage(this.discoveryRefId, this.discHistoryId, this.discProcessId, "Objects read complete from AMF, read count :: " + this.dataReceivedFromAMFCount + ", skipped count :: " + this.dataSkippedCount));

        } catch (Throwable e) {
            LOGGER.log(Level.SEVERE, APFDiscLogger.getMessage(this.discoveryRefId, this.discHistoryId, this.discProcessId, "Error while writing to file"), e);

            // The publisher may not exist yet if the failure came from resolving the processor
            // state or publisher.
            if (discDataPublisher != null) {
                discDataPublisher.notifyFailure();
            }

            discoveryCallBackStatus = APFDiscProfileStatus.FAILED;
            remarks = APFDiscUtil.getDiscProcessFailedRemark(e);

        } finally {
            // Cleanup runs on success and on failure.
            if (discDataPublisher != null) {
                discDataPublisher.cleanup();
            }
        }
        try {
            APFDiscoveryService discoveryService = new APFDiscoveryService(this.appConfigId);
            discoveryService.completeDataFetch(this.discoveryRefId, this.discHistoryId, this.discProcessId, postMetaInfo, discoveryCallBackStatus, remarks);

        } catch (Throwable throwable) {
            LOGGER.log(Level.SEVERE, APFDiscLogger.getMessage(this.discoveryRefId, this.discHistoryId, this.discProcessId, "Exception while calling callback from AMF"), throwable);
        }
    }

    /**
     * Wraps one key's member list into the page shape processObject expects: IS_SUCCESS copied
     * from the action metadata and RESULT holding one object {id: key, member: [...]}, each stored
     * entry parsed from its string form into a JSON object. A null list gives an empty RESULT, for
     * which processObject publishes nothing.
     */
    private static JSONObject getActionObjectsPerPage(Object key, List<Object> dataList, JSONObject metaData) {
        JSONObject actionObjectsPerPage = new JSONObject();
        actionObjectsPerPage.put("IS_SUCCESS", metaData.getBoolean("IS_SUCCESS"));
        if (dataList == null) {
            actionObjectsPerPage.put("RESULT", new JSONArray());
            return actionObjectsPerPage;
        }
        JSONArray dataArr = new JSONArray();
        JSONObject memberData = new JSONObject();
        JSONArray memberArr = new JSONArray();
        memberData.put("id", key);
        dataList.forEach(data -> memberArr.put(new JSONObject(data.toString())));
        memberData.put("member", memberArr);
        dataArr.put(memberData);
        actionObjectsPerPage.put("RESULT", dataArr);
        return actionObjectsPerPage;
    }

    /**
     * Publishes each group as a header record from getRangedObjectMetaData, then its members, then
     * an empty-string record that closes the group. A failed page goes to handleErrorResponse, and
     * its RESULT is still processed unless that call throws.
     */
    @Override
    protected void processObject(JSONObject actionObjectsPerPage, APFDiscDataPublisher discDataPublisher, JSONObject postMetaInfo) throws Exception {
        boolean isSuccess = actionObjectsPerPage.getBoolean("IS_SUCCESS");

        if (!isSuccess) {
            handleErrorResponse(actionObjectsPerPage, postMetaInfo);
        }

        boolean hasResult = actionObjectsPerPage.has("RESULT");
        if (!hasResult) {
            throw new APFDiscException("No RESULT object found");
        }

        JSONArray objectsArray = actionObjectsPerPage.getJSONArray("RESULT");
        if (objectsArray == null || objectsArray.equals(JSONObject.NULL)) {
            throw new APFDiscException("Received RESULT object is null");
        }

        for (int groupIndex = 0; groupIndex < objectsArray.length(); groupIndex++) {
            JSONObject eachObject = objectsArray.getJSONObject(groupIndex);
            String groupId = eachObject.optString("id");
            // optBoolean yields false when the field is absent or not a boolean, so only a true
            // value marks the group deleted, and such a group gets just a deleted header.
            boolean isDeleted = eachObject.optBoolean("deletedDateTime");
            if (isDeleted) {
                discDataPublisher.publishData(APFDiscUtil.getRangedObjectMetaData(groupId, true));
            } else {
                JSONArray members = eachObject.optJSONArray("member");
                if (members != null && !members.isEmpty()) {
                    discDataPublisher.publishData(APFDiscUtil.getRangedObjectMetaData(groupId, false));
                    for (int memberIndex = 0; memberIndex < members.length(); memberIndex++) {
                        JSONObject member = members.getJSONObject(memberIndex);
                        // Members carrying @removed are flagged RANGED_DELETED in place before
                        // they are published.
                        if (member.has("@removed")) {
                            member.put("RANGED_DELETED", true);
                        }
                        discDataPublisher.publishData(member);
                    }
                } else {
                    // A live group with no members publishes nothing, not even the closing empty
                    // record.
                    continue;
                }
            }
            discDataPublisher.publishData("");
        }
    }
}
