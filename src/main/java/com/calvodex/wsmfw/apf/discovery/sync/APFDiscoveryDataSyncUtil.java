/*
 * Reads discovery and sync settings and history from persistence tables and shapes them into IDs,
 * maps, JSON and localized strings for display. The outputs of getAppId, getEntityIds and
 * getDiscProfileDataObj fit each other's inputs: an app id gives entity ids, and entity ids give
 * the sync-enabled discovery profiles. For a history run, getDiscHistoryProfileDetails builds a
 * profile-to-display-key map with getProfileIdvsObjectName, rewrites it in place through
 * changeGroupMemberToGroup, then resolves status, remarks and help links through the resource
 * bundle and getTroubleshootingLink. Most methods log failures and return null or an empty result;
 * changeGroupMemberToGroup, getStatusDisplayName and getDependentEnitityIds let exceptions reach
 * the caller.
 */
package com.calvodex.wsmfw.apf.discovery.sync;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.wsmfw.apf.util.APFDateTimeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class APFDiscoveryDataSyncUtil {
    private static final Logger LOGGER = Logger.getLogger(APFDiscoveryDataSyncUtil.class.getName());
    /**
     * Returns the APP_ID of the APFAppConfig row with this config id, or null if no row matches or
     * the query fails.
     */
    public static Long getAppId(Long appConfigId) {
        Long appId = null;
        try {
            SelectQuery sQ = new SelectQueryImpl(Table.getTable("APFAppConfig"));
            sQ.addSelectColumn(Column.getColumn(null, "*"));
            Criteria criteria = new Criteria(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"), appConfigId,
                    QueryConstants.EQUAL);
            sQ.setCriteria(criteria);
            DataObject appConfigDO = CommonUtil.getPersistence().get(sQ);
            if (!appConfigDO.isEmpty()) {
                Row row = appConfigDO.getFirstRow("APFAppConfig");
                appId = row.getLong("APP_ID");
            }
        } catch (final Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in getAppId", e);
        }
        return appId;
    }

    /**
     * Collects the APP_ENTITY_ID of every APFAppVsEntity row for the app. No rows and a failed
     * query both give an empty list, so callers cannot tell the two apart.
     */
    public static List<Long> getEntityIds(Long appId) {
        List<Long> entityIds = new ArrayList<Long>();
        try {
            SelectQuery sQ = new SelectQueryImpl(Table.getTable("APFAppVsEntity"));
            sQ.addSelectColumn(Column.getColumn(null, "*"));
            Criteria criteria = new Criteria(Column.getColumn("APFAppVsEntity", "APP_ID"), appId, QueryConstants.EQUAL);
            sQ.setCriteria(criteria);
            DataObject dataObject = CommonUtil.getPersistence().get(sQ);
            if (!dataObject.isEmpty()) {
                Iterator<Row> it = dataObject.getRows("APFAppVsEntity");
                while (it.hasNext()) {
                    Row row = it.next();
                    Long entityId = row.getLong("APP_ENTITY_ID");
                    entityIds.add(entityId);
                }
            }
        } catch (final Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in getEntityIds", e);
        }
        return entityIds;
    }

    /**
     * The inner join with APFDiscProfilesExtendedProps, filtered to PARAM_KEY IS_SYNC_ENABLED,
     * keeps only profiles that have such a property row. The property's value is not checked.
     * Returns null if the query throws, so callers must check for null as well as for an empty
     * DataObject.
     */
    public static DataObject getDiscProfileDataObj(List<Long> entityIds) {
        DataObject dataObject = null;
        try {
            SelectQuery sQ = new SelectQueryImpl(Table.getTable("APFDiscProfiles"));
            sQ.addJoin(new Join("APFDiscProfiles", "APFDiscProfilesExtendedProps", new String[] { "DISC_PROFILE_ID" },
                    new String[] { "DISC_PROFILE_ID" }, Join.INNER_JOIN));
            sQ.addSelectColumn(Column.getColumn(null, "*"));
            // The entity id list becomes an array for the IN comparison, so one query covers all
            // entities.
            Criteria criteria = new Criteria(Column.getColumn("APFDiscProfiles", "APP_ENTITY_ID"),
                    entityIds.toArray(), QueryConstants.IN);
            criteria = criteria.and(new Criteria(Column.getColumn("APFDiscProfilesExtendedProps", "PARAM_KEY"),
                    "IS_SYNC_ENABLED", QueryConstants.EQUAL));
            sQ.setCriteria(criteria);
            dataObject = CommonUtil.getPersistence().get(sQ);
        } catch (final Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in getDiscProfileDataObj", e);
        }
        return dataObject;
    }

    /**
     * Returns a JSON object keyed by DISC_PROFILE_ID as a string. Each value holds the
     * DISC_HISTORY_ID and START_TIME of one history run that included that profile. Only runs for
     * this app config are read, and the rows come back sorted newest first.
     */
    public static JSONObject getLastSyncHistoryDetailList(Long appConfigId) {
        JSONObject syncDetails = new JSONObject();
        try {
            SelectQuery sQ = new SelectQueryImpl(Table.getTable("APFDiscHistory"));
            sQ.addSelectColumn(Column.getColumn(null, "*"));
            sQ.addJoin(new Join("APFDiscHistory", "APFDiscHistoryVsDiscProfiles", new String[] { "DISC_HISTORY_ID" },
                    new String[] { "DISC_HISTORY_ID" }, Join.INNER_JOIN));
            Criteria criteria = new Criteria(Column.getColumn("APFDiscHistory", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL);
            sQ.setCriteria(criteria);
            final SortColumn sortColumn = new SortColumn(Column.getColumn("APFDiscHistory", "START_TIME"), false);
            sQ.addSortColumn(sortColumn);
            DataObject dataObject = CommonUtil.getPersistence().get(sQ);
            if (!dataObject.isEmpty()) {
                Iterator<Row> it = dataObject.getRows("APFDiscHistoryVsDiscProfiles");
                // Rows are sorted by start time descending, so the first entry per profile is the latest one
                while (it.hasNext()) {
                    JSONObject syncDetail = new JSONObject();
                    Row row = it.next();
                    // Each link row names only its history id, so the start time comes from the
                    // matching APFDiscHistory row fetched in the same joined DataObject, with no
                    // second query.
                    Long historyId = row.getLong("DISC_HISTORY_ID");
                    Criteria cri = new Criteria(Column.getColumn("APFDiscHistory", "DISC_HISTORY_ID"), historyId, QueryConstants.EQUAL);
                    Row row1 = dataObject.getRow("APFDiscHistory", cri);
                    syncDetail.put("DISC_HISTORY_ID",historyId);
                    syncDetail.put("START_TIME",row1.getLong("START_TIME"));
                    // The has check keeps the first entry seen for a profile. For example, if
                    // profile 7 appears in runs started at 200 and at 100, the entry for the run
                    // at 200 stays.
                    if (!syncDetails.has(String.valueOf(row.get("DISC_PROFILE_ID")))) {
                        syncDetails.put(String.valueOf(row.get("DISC_PROFILE_ID")), syncDetail);
                    }
                }
            }
        } catch (final Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in getLastSyncHistoryDetails", e);
        }
        return syncDetails;
    }

    /**
     * Reads DEFAULT_OBJ_REFRESHED_TIME from the profile's APFDiscSynchronization row and formats
     * it with APFDateTimeUtil.getTime. Returns null if there is no row or the query fails.
     */
    public static String getStartTime(Long discProfileId) {
        String startTime = null;
        try {
            final SelectQuery sQ = new SelectQueryImpl(Table.getTable("APFDiscSynchronization"));
            sQ.addSelectColumn(Column.getColumn(null, "*"));
            Criteria criteria = new Criteria(Column.getColumn("APFDiscSynchronization", "DISC_PROFILE_ID"), discProfileId,
                    QueryConstants.EQUAL);
            sQ.setCriteria(criteria);
            DataObject dataObject = CommonUtil.getPersistence().get(sQ);
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("APFDiscSynchronization");
                Long refreshedTime = row.getLong("DEFAULT_OBJ_REFRESHED_TIME");
                startTime = APFDateTimeUtil.getTime(refreshedTime);
            }
        } catch (final Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in getStartTime", e);
        }
        return startTime;
    }

    /**
     * Maps each profile id to its SYNC_DISPLAY_NAME value, which callers use as a resource-bundle
     * key. If a profile has more than one such row, the last row read wins. The map is a fresh
     * mutable HashMap, so changeGroupMemberToGroup can rewrite it.
     */
    public static HashMap<Long, String> getProfileIdvsObjectName() {
        HashMap<Long, String> profileIdvsObjectName = new HashMap<Long, String>();
        try {
            SelectQuery sQ = new SelectQueryImpl(Table.getTable("APFDiscProfilesExtendedProps"));
            sQ.addSelectColumn(Column.getColumn(null, "*"));
            Criteria criteria = new Criteria(Column.getColumn("APFDiscProfilesExtendedProps", "PARAM_KEY"), "SYNC_DISPLAY_NAME",
                    QueryConstants.EQUAL);
            sQ.setCriteria(criteria);
            DataObject dataObject = CommonUtil.getPersistence().get(sQ);
            if (!dataObject.isEmpty()) {
                Iterator<Row> it = dataObject.getRows("APFDiscProfilesExtendedProps");
                while (it.hasNext()) {
                    Row row = it.next();
                    Long discProfileId = row.getLong("DISC_PROFILE_ID");
                    String paramValue = row.getString("PARAM_VALUE");
                    profileIdvsObjectName.put(discProfileId, paramValue);
                }
            }
        } catch (final Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in getProfileIdvsObjectName", e);
        }
        return profileIdvsObjectName;
    }

    /**
     * Builds one JSON object per profile in the given history run, with its status, localized
     * remarks, an optional troubleshooting link and a display name. Profiles without a
     * SYNC_DISPLAY_NAME entry in the map are left out of the result.
     */
    public static JSONArray getDiscHistoryProfileDetails(Long discHistoryId) {
    	JSONArray profileDetails = new JSONArray();
        try {
        	ADSResourceBundle rb = I18N.getInstance().getBundle();
        	HashMap<Long, String> profileObjName = APFDiscoveryDataSyncUtil.getProfileIdvsObjectName();
        	SelectQuery sQ = new SelectQueryImpl(Table.getTable("APFDiscHistoryVsDiscProfiles"));
        	sQ.addSelectColumn(Column.getColumn(null, "*"));
            Criteria criteria = new Criteria(Column.getColumn("APFDiscHistoryVsDiscProfiles", "DISC_HISTORY_ID"), discHistoryId, QueryConstants.EQUAL);
            sQ.setCriteria(criteria);
            DataObject dataObject = CommonUtil.getPersistence().get(sQ);
            if (!dataObject.isEmpty()) {
                // This must run before the loop. It can relabel a group-members profile as the
                // groups profile and drop the old groups entry from the map, and the containsKey
                // check below then skips the dropped profile's rows.
                APFDiscoveryDataSyncUtil.changeGroupMemberToGroup(dataObject, profileObjName);
                Iterator<Row> it = dataObject.getRows("APFDiscHistoryVsDiscProfiles");
                while (it.hasNext()) {
                    JSONObject profileDetail = new JSONObject();
                    Row row = it.next();
                    Long discProfileId = row.getLong("DISC_PROFILE_ID");
                    if(profileObjName.containsKey(discProfileId)) {
	                    profileDetail.put("DISC_PROFILE_ID", discProfileId);
	                    profileDetail.put("PROFILE_STATUS", row.getInt("PROFILE_STATUS"));
	                    // Status 0 gets a fixed waiting-in-queue text. Any other status uses the
	                    // stored REMARKS value as a bundle key.
	                    if (row.getInt("PROFILE_STATUS").intValue() == 0){
	                        profileDetail.put("REMARKS", rb.getString("apf.discovery.status.waiting_in_queue"));
                    }else{
	                        profileDetail.put("REMARKS", rb.getString(row.getString("REMARKS")));
	                    }
	
	                    // Only status 4 looks up a help link, and it uses the raw REMARKS key, not
	                    // the localized text. A null link from the lookup adds no TB_SHOOTING_LINK
	                    // field.
	                    if(row.getInt("PROFILE_STATUS").intValue() == 4){ 
	                    	final String troubleshootingLink = APFDiscoveryDataSyncUtil.getTroubleshootingLink(row.getString("REMARKS"));
	                    	if(troubleshootingLink!=null)
	                    		profileDetail.put("TB_SHOOTING_LINK", rb.getString(troubleshootingLink));
	                    }
	            	    // The display name is localized from the map's key, which may already have
	            	    // been rewritten to the groups key.
	            	    profileDetail.put("ObjectDisplayName", rb.getString(profileObjName.get(discProfileId)));
	                    profileDetails.put(profileDetail);
                    }
                }
            }
        } catch (final Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in getDiscHistoryProfileDetails", e);
        }
        return profileDetails;
    }
    
    // If a group members profile is part of the history, it is shown as the groups profile instead
    public static void changeGroupMemberToGroup(DataObject dataObject, HashMap<Long, String> profileObjName) throws Exception{
        // Stops at the first history row whose profile is labelled group_members. That profile
        // takes over the groups label, and the map is left unchanged if no such row exists.
        Iterator<Row> it = dataObject.getRows("APFDiscHistoryVsDiscProfiles");
        while (it.hasNext()) {
            Row row = it.next();
            Long discProfileId = row.getLong("DISC_PROFILE_ID");
            if (profileObjName.containsKey(discProfileId) && profileObjName.get(discProfileId).equalsIgnoreCase("apf.discovery.profile.group_members")){			
                // Every entry labelled groups, compared without case, is removed first so that
                // only one profile carries that label. For example, {10: group_members, 11:
                // groups} with profile 10 in the history becomes {10: groups}.
                profileObjName.entrySet().removeIf(entry -> entry.getValue().equalsIgnoreCase("apf.discovery.profile.groups"));
                profileObjName.put(discProfileId, "apf.discovery.profile.groups");
                break;
            }
        }
    }

    /**
     * Maps status codes 0 to 5 to bundle keys and returns the localized text. Lookup failures are
     * not caught here.
     */
    public static String getStatusDisplayName(final int statusId) throws Exception {
        final ADSResourceBundle rb = I18N.getInstance().getBundle();
        final HashMap<Integer, String> statusHashMap = new HashMap<>();
        statusHashMap.put(0, "apf.discovery.status.queued");
        statusHashMap.put(1, "apf.discovery.status.running");
        statusHashMap.put(2, "appfw.universal-directory.sync-status.failed");
        statusHashMap.put(3, "appfw.universal-directory.sync-status.completed");
        statusHashMap.put(4, "appfw.universal-directory.sync-status.stopped");
        statusHashMap.put(5, "appfw.universal-directory.sync-status.partially.completed");
        String statusDisplayName = null;
        statusDisplayName = rb.getString(statusHashMap.get(statusId));
        return statusDisplayName;
    }

    /**
     * Returns the APP_ENTITY_ID of each profile that lists any of the given profile ids as a
     * mandatory profile, read from the joined APFDiscProfiles rows. Persistence errors propagate
     * as DataAccessException instead of being logged.
     */
    public static ArrayList<Long> getDependentEnitityIds(String[] discProfileIds) throws DataAccessException {
        final ArrayList<Long> discEntityIds = new ArrayList<>();
        final SelectQuery sQ = new SelectQueryImpl(Table.getTable("APFDiscProfiles"));
        sQ.addSelectColumn(Column.getColumn(null, "*"));
        sQ.addJoin(new Join("APFDiscProfiles", "APFDiscProfileVsMandatoryDiscProfile", new String[] { "DISC_PROFILE_ID" },
        new String[] { "DISC_PROFILE_ID" }, Join.INNER_JOIN));
        final Criteria discProfileCriteria = new Criteria(Column.getColumn("APFDiscProfileVsMandatoryDiscProfile", "MANDATORY_DISC_PROFILE_ID"),
        discProfileIds, 8);
        sQ.setCriteria(discProfileCriteria);
        final DataObject discProfileDO = CommonUtil.getPersistence().get(sQ);
        if (!discProfileDO.isEmpty()) {
        final Iterator<Row> it = discProfileDO.getRows("APFDiscProfiles");
        while (it.hasNext()) {
            final Row row = it.next();
            discEntityIds.add(row.getLong("APP_ENTITY_ID"));
        }
        }
        return discEntityIds;
    }

    /**
     * Returns the profile's SYNC_DISPLAY_NAME bundle key. It returns null if the profile has none
     * or the query fails.
     */
    public static String getProfileDisplayName(Long discProfileId) {
        String paramValue = null;
        try {
            SelectQuery sQ = new SelectQueryImpl(Table.getTable("APFDiscProfilesExtendedProps"));
            sQ.addSelectColumn(Column.getColumn(null, "*"));
            Criteria criteria = new Criteria(Column.getColumn("APFDiscProfilesExtendedProps", "DISC_PROFILE_ID"), discProfileId,
                    QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("APFDiscProfilesExtendedProps", "PARAM_KEY"), "SYNC_DISPLAY_NAME",
                    QueryConstants.EQUAL));
            sQ.setCriteria(criteria);
            DataObject dataObject = CommonUtil.getPersistence().get(sQ);
            if (!dataObject.isEmpty()) {
                final Row row = dataObject.getFirstRow("APFDiscProfilesExtendedProps");
                paramValue = row.getString("PARAM_VALUE");
            }
            // This uses an exact, case-sensitive match, while changeGroupMemberToGroup ignores
            // case. The result is that group members are reported under the groups key.
            if (paramValue != null && paramValue.equals("apf.discovery.profile.group_members")) {
                paramValue = "apf.discovery.profile.groups";
            }
        } catch (final Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in getProfileDisplayName", e);
        }
        return paramValue;
    }

    /**
     * Returns the localized SYNC_DISPLAY_NAME of each listed profile that has one. The list
     * follows DataObject row order rather than the input order, and it can be shorter than the
     * input.
     */
    public static ArrayList<String> getProfileDisplayNames(Long[] discProfileId) throws Exception{
        ArrayList<String> paramValues = new ArrayList<String>();
        // The bundle is fetched outside the try, so a failure here propagates, while query
        // failures are only logged.
        final ADSResourceBundle rb = I18N.getInstance().getBundle();
        try {
            SelectQuery sQ = new SelectQueryImpl(Table.getTable("APFDiscProfilesExtendedProps"));
            sQ.addSelectColumn(Column.getColumn(null, "*"));
            Criteria criteria = new Criteria(Column.getColumn("APFDiscProfilesExtendedProps", "DISC_PROFILE_ID"), discProfileId,
                    QueryConstants.IN);
            criteria = criteria.and(new Criteria(Column.getColumn("APFDiscProfilesExtendedProps", "PARAM_KEY"), "SYNC_DISPLAY_NAME",
                    QueryConstants.EQUAL));
            sQ.setCriteria(criteria);
            DataObject dataObject = CommonUtil.getPersistence().get(sQ);
            if (!dataObject.isEmpty()) {
                Iterator<Row> it = dataObject.getRows("APFDiscProfilesExtendedProps");
                while (it.hasNext()) {
                    Row row = it.next();
                    paramValues.add(rb.getString(row.getString("PARAM_VALUE")));
                }
            }
        } catch (final Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in getProfileDisplayNames", e);
        }
        return paramValues;
    }

    /**
     * Fetches the help-document implementation registered under APF_HELP_DOCUMENT_IMPL and asks it
     * for a link matching the error key. Any exception, including a failed cast, returns null, and
     * callers then skip the link.
     */
    public static String getTroubleshootingLink(String errorMessage) {
    	try {
    		APFHelpDocumentInterface apfHelpDocumentInterface =  (APFHelpDocumentInterface)(ObjectFactory.getInstance()).getImpl("APF_HELP_DOCUMENT_IMPL");
            return apfHelpDocumentInterface.getHelpDocument(errorMessage);
    	}catch(Exception e) {
    		LOGGER.log(Level.SEVERE, "Exception in getTroubleshootingLink", e);
    		return null;
    	}
	}
}
