/*
 * Replaces page processing for bulk group member data. Each page must carry a REQUEST_ID, and its
 * members are published as one block: a header from getRangedObjectMetaData with the flag false,
 * each member object, then an empty string that closes the block. A failed page throws no error
 * and publishes no members. If handleObjectDeleteErrorCode reports a deletion, an empty block with
 * the flag true is published instead. In this class that check returns false, so failed pages are
 * only logged.
 */
package com.calvodex.wsmfw.apf.discovery.service.callback;

import com.calvodex.wsmfw.apf.common.exception.APFException;
import com.calvodex.wsmfw.apf.discovery.service.data_pub_sub.APFDiscDataPublisher;
import com.calvodex.wsmfw.apf.discovery.util.APFDiscLogger;
import com.calvodex.wsmfw.apf.discovery.util.APFDiscUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class APFGoogleBulkEventHandlerDiscoveryCallBack extends APFBulkEventHandlerDiscoveryCallBack{

    private static final Logger LOGGER = Logger.getLogger(APFGoogleBulkEventHandlerDiscoveryCallBack.class.getName());


    @Override
    protected void processObject(JSONObject actionObjectsPerPage, APFDiscDataPublisher discDataPublisher,JSONObject postMetaInfo) throws Exception {
        String objectId = actionObjectsPerPage.optString("REQUEST_ID");
        // optString returns an empty string for a missing key, so the empty check catches an
        // absent id; the APFException fails the whole run.
        if (objectId == null || objectId.equals("")){
            throw new APFException("Request Id is null");
        }
        // Only IS_SUCCESS decides failure here, and getBoolean throws if the key is missing.
        boolean isSuccess = actionObjectsPerPage.getBoolean("IS_SUCCESS");
        if (!isSuccess) {
            boolean isObjectDeleted = this.handleObjectDeleteErrorCode(actionObjectsPerPage);
            if (isObjectDeleted) {
                discDataPublisher.publishData(APFDiscUtil.getRangedObjectMetaData(objectId, true));
                // The empty string closes the empty block that marks the object as deleted.
                discDataPublisher.publishData("");
            }
            LOGGER.log(Level.INFO, APFDiscLogger.getMessage(discoveryRefId, discHistoryId, discProcessId, "Skipping member details data for group with object id : " + objectId));
            return;
        }

        JSONArray objectsArray = actionObjectsPerPage.optJSONArray("RESULT");
        // Without a RESULT array, nothing is published and the page's delta token is not recorded.
        if (objectsArray != null) {
            LOGGER.log(Level.INFO, APFDiscLogger.getMessage(discoveryRefId, discHistoryId, discProcessId, "Getting member details for group with object id : " + objectId));
            discDataPublisher.publishData(APFDiscUtil.getRangedObjectMetaData(objectId, false));
            for (int k = 0; k < objectsArray.length(); k++) {
                JSONObject eachObject = objectsArray.getJSONObject(k);
                discDataPublisher.publishData(eachObject);
            }
            discDataPublisher.publishData("");

            String deltaToken = actionObjectsPerPage.optString("DELTA_TOKEN", null);
            if (deltaToken == null) {
                return;
            }
            postMetaInfo.put("DELTA_TOKEN", deltaToken);
        }
    }
    /**
     * Never reports a deletion, so failed pages publish nothing.
     */
    @Override
    protected boolean handleObjectDeleteErrorCode(JSONObject actionObjectsPerPage){
        return false;
    }
}
