/*
 * Builds JSON views of discovery profiles for the sync screens. getDiscProfileDetails walks
 * profile rows and their extended-property rows side by side. For each profile it records the
 * localized display name and ids. If the profile has a last sync history entry, it also adds that
 * run's status, start and end times, and localized remark for the profile's entity. Exceptions are
 * logged, and the profiles built so far are returned. getObjectsStatus delegates to the utility.
 */
package com.calvodex.wsmfw.apf.discovery.sync;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.wsmfw.apf.discovery.api.APFDiscoveryController;
import com.calvodex.wsmfw.apf.discovery.dto.APFDiscEntityStatusDTO;
import com.calvodex.wsmfw.apf.util.APFDateTimeUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class APFDiscoveryDataSyncHandler {

    private static final Logger LOGGER = Logger.getLogger(APFDiscoveryDataSyncHandler.class.getName());

    public static JSONArray getDiscProfileDetails(Long appId, Long appConfigId) {
        JSONArray discProfileDetails = new JSONArray();
        try {
            ADSResourceBundle rb = I18N.getInstance().getBundle();
            List<Long> entityIds = APFDiscoveryDataSyncUtil.getEntityIds(appId);
            DataObject dataObject = APFDiscoveryDataSyncUtil.getDiscProfileDataObj(entityIds);
            JSONObject lastSyncHistoryDetails = APFDiscoveryDataSyncUtil.getLastSyncHistoryDetailList(appConfigId);

            if (!dataObject.isEmpty()) {
                // The two iterators advance together, so the nth extended row is paired with the
                // nth profile row. If there are fewer extended rows, next() throws, and the catch
                // returns the profiles already added.
                Iterator<Row> extIt = dataObject.getRows("APFDiscProfilesExtendedProps");
                Iterator<Row> it = dataObject.getRows("APFDiscProfiles");
                while (it.hasNext()) {
                    Row row = it.next();
                    Row extRow = extIt.next();
                    JSONObject discProfileObj = new JSONObject();
                    discProfileObj.put("PROFILE_DISPLAY_NAME", rb.getString(APFDiscoveryDataSyncUtil.getProfileDisplayName(extRow.getLong("DISC_PROFILE_ID"))));
                    discProfileObj.put("DISC_PROFILE_ID", extRow.getLong("DISC_PROFILE_ID").toString());
                    Long appEntityId = row.getLong("APP_ENTITY_ID");
                    discProfileObj.put("APP_ENTITY_ID", appEntityId.toString());
                    // The last sync history details are keyed by the profile id as a string.
                    if (lastSyncHistoryDetails.has(String.valueOf(extRow.getLong("DISC_PROFILE_ID")))) {
                        JSONObject historyDetails = lastSyncHistoryDetails.getJSONObject(String.valueOf(extRow.getLong("DISC_PROFILE_ID")));
                        // getSyncStatus yields null when its lookup fails. An entity missing from
                        // the map also yields null below. Either way the resulting exception is
                        // caught by the outer handler, and the list stops before this profile.
                        Map<Long, APFDiscEntityStatusDTO> syncStatus = getSyncStatus(historyDetails.getLong("DISC_HISTORY_ID"));
                        discProfileObj.put("SYNC_STATUS", syncStatus.get(appEntityId).getEntityStatus());
                        if(syncStatus.get(appEntityId).getStartTime() != null){
                            // Times are formatted as month/day/year with a 12-hour clock and
                            // AM/PM.
                            discProfileObj.put("SYNC_START_TIME", APFDateTimeUtil.getDateTime(syncStatus.get(appEntityId).getStartTime(), "M/d/yyyy h:mm:ss a"));
                        }
                        if(syncStatus.get(appEntityId).getEndTime() != null){
                            discProfileObj.put("SYNC_END_TIME", APFDateTimeUtil.getDateTime(syncStatus.get(appEntityId).getEndTime(),  "M/d/yyyy h:mm:ss a"));
                        }
                        // Remarks are resource keys and are localized here. With a null remark,
                        // org.json's put drops SYNC_REMARKS from the object instead of storing
                        // null.
                        discProfileObj.put("SYNC_REMARKS", syncStatus.get(appEntityId).getRemarks() != null ? rb.getString(syncStatus.get(appEntityId).getRemarks()) : null);
                    }
                    discProfileDetails.put(discProfileObj);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while getDiscProfileDetails :: " + e);
        }
        return discProfileDetails;
    }

    /**
     * Turns any exception from the controller into a logged null result.
     */
    private static Map<Long, APFDiscEntityStatusDTO> getSyncStatus(long lastSyncHistoryId) {
        try {
            return APFDiscoveryController.getDiscEntityStatus(lastSyncHistoryId);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while getSyncStatus :: " + e);
        }
        return null;
    }

    public static JSONArray getObjectsStatus(Long appConfigId, Long discHistoryId) {
        // Only discHistoryId selects the details returned.
        JSONArray profileDetails = APFDiscoveryDataSyncUtil.getDiscHistoryProfileDetails(discHistoryId);
        return profileDetails;
    }
}
