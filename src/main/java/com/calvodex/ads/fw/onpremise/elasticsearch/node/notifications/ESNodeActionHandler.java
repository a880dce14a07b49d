/*
 * Removes a product's search-engine component from the cluster and records the outcome in the
 * product's status row. It first marks the row as removing, then asks ESClusterUtil whether
 * deletion is possible. Removal goes ahead when that check reports Success or when force delete is
 * requested. A successful removal clears the shared-storage notification and blanks the shared
 * repository location property; a refused or failed removal writes an error status instead. Any
 * exception is printed and ends in a plain Failed response.
 */
package com.calvodex.ads.fw.onpremise.elasticsearch.node.notifications;

import com.calvodex.ads.fw.onpremise.elasticsearch.ESConstants;
import com.calvodex.ads.fw.onpremise.elasticsearch.node.NodeConfiguration;
import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESClusterUtil;
import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESUtils;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.logging.Logger;

import org.json.JSONObject;

public class ESNodeActionHandler {

    public static Logger logger = Logger.getLogger(ESNodeActionHandler.class.getName());

    public static JSONObject removeComponent(JSONObject settings) {
        JSONObject res = null;
        try {
            // getBoolean throws when FORCEDELETE is missing or not a boolean, which lands in the
            // catch before the status row has been touched.
            Boolean isForcedelete = settings.getBoolean("FORCEDELETE");
            logger.info("Removing the nodes for " + settings.get("PRODUCT_ID") + " with forcedelete as " + isForcedelete);
            String productName = CommonUtil.getProductName(String.valueOf(settings.get("PRODUCT_ID")));
            // The status row is set to the removing message before any cluster work, so a later
            // failure must overwrite it; the failed-removal and not-possible branches do that.
            NodeConfiguration.updateDB("ADSESComponentDetails", "PRODUCT_ID", settings.get("PRODUCT_ID").toString(), "STATUS", "ads.admin.serchenginemgmt.display.loading_removingdatafromselectednode");
            JSONObject status = ESClusterUtil.checkDeletePossible(false, null, productName, ESUtils.isBundled(productName), null);
            // The possibility check always runs, but its result is ignored when force delete is
            // true; the status comparison ignores case.
            if (status.get("STATUS").toString().equalsIgnoreCase("Success") || isForcedelete) {
                // INDICES_REGEX_ARRAY must be stored as a Java String[]; any other type, such as a
                // JSONArray, makes the cast throw and ends in the generic Failed response.
                JSONObject resp = ESClusterUtil.removeNodeForComponent(productName, isForcedelete, (String[]) settings.get("INDICES_REGEX_ARRAY"));
                if (resp.getString("STATUS").equalsIgnoreCase("Success")) {
                    ESSharedStorageNotification.removeNotification();
                    // Setting node.repo.sharedlocation to an empty string makes later
                    // checkSharedLocationAccess calls return false without probing anything.
                    ESUtils.savePropertiesToFile(ESUtils.getESPropertiesFilePath(), "node.repo.sharedlocation", "");
                    return ESClusterUtil.responseBuilder("Success");
                } else {
                    NodeConfiguration.updateDB("ADSESComponentDetails", "PRODUCT_ID", settings.get("PRODUCT_ID").toString(), "STATUS", ESConstants.ErrorCodes.ERROR_REMOVING_DATA.getError());
                    return ESClusterUtil.responseBuilder("Failed", resp.getString("MESSAGE"));
                }
            } else {
                NodeConfiguration.updateDB("ADSESComponentDetails", "PRODUCT_ID", settings.get("PRODUCT_ID").toString(), "STATUS", ESConstants.ErrorCodes.ERROR_REMOVING_DATA.getError());
                // The check's own response is returned unchanged, so the caller sees its status
                // and message.
                return status;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after an exception; no error status is written here, so the row keeps
        // whatever value was last stored.
        return ESClusterUtil.responseBuilder("Failed");
    }
}
