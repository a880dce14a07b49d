/*
 * Decides which app configuration is each user's primary source, writes it to the AaaUser
 * PRIMARY_APP_CONFIG_ID column and passes each change to
 * APFPrimarySourceUtil.notifySrcChangeToProduct. After a sync, updatePrimarySource(appConfigId,
 * table) first applies criteria rules that pin matching users to an assigned source. It then hands
 * every user not recorded by a rule to updatePrimaryBySrcPriority, which picks the best-ranked
 * source the user is linked to. The list-based updatePrimarySource sets a source by hand and flags
 * the user so the sync path skips them, while changePrimarySource moves users off their current
 * source. Every writer shares the static change-request map and is synchronized on the class,
 * filling, sending and clearing the map once per batch.
 */
package com.calvodex.wsmfw.apf.applications.primarysource;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants;
import com.calvodex.wsmfw.apf.dto.APFUserPrimarySourceChangeRequest;
import com.calvodex.wsmfw.apf.sync.constants.SyncConstants;
import com.calvodex.wsmfw.apf.util.APFCommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

public class APFPrimarySourceHandler{

    private static final Logger LOGGER = Logger.getLogger(APFPrimarySourceHandler.class.getName());
    /**
     * This map is static and shared. The methods that use it are synchronized on this class, so
     * calls run one at a time. Each batch fills it, hands it to notifySrcChangeToProduct and then
     * clears it. Keys are ZUIDs, so a later entry for the same ZUID replaces an earlier
     * one.
     */
    private static Map<Long, APFUserPrimarySourceChangeRequest> userPrimarySrcChangeReqs = new HashMap<>();

    /**
     * Returns the given config when APFPrimarySourceUtil.isZohoSync accepts it, else compares its
     * PRIMARY_SOURCE_PRIORITY with the directory app's, where a smaller non-negative number wins.
     * Example: current 1 and directory 3 returns appConfigId. Current -1, or current 3 against
     * directory 3, returns the directory config id. A single query with an OR criteria loads both
     * config rows and their priority rows, so no second round trip is needed.
     */
    public static Long getPrimarySource(Long appConfigId) throws Exception {

        //Required Columns - App Config Id, App Config Name, Sync Priorities
        //Required Tables - APFAppConfig, APFApplications, APFAppConfigSyncPriorities
        //Required Iterations - None
        //Condition - given App Config Id or the Zoho Directory app
        SelectQuery appConfigSQ = new SelectQueryImpl(Table.getTable("APFAppConfig"));
        appConfigSQ.addSelectColumn(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"));
        appConfigSQ.addSelectColumn(Column.getColumn("APFAppConfig", "APP_CONFIG_NAME"));
        appConfigSQ.addSelectColumn(Column.getColumn("APFAppConfigSyncPriorities", "*"));
        appConfigSQ.addJoin(new Join("APFAppConfig", "APFApplications", new String[]{"APP_ID"}, new String[]{"APP_ID"}, Join.INNER_JOIN));
        appConfigSQ.addJoin(new Join("APFAppConfig", "APFAppConfigSyncPriorities", new String[]{"APP_CONFIG_ID"}, new String[]{"APP_CONFIG_ID"}, Join.INNER_JOIN));
        Criteria currentAppConfigCriteria = new Criteria(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL);
        Criteria udAppCriteria = new Criteria(Column.getColumn("APFApplications", "APP_NAME"), ApplicationConstants.APFAppType.ZOHO_DIRECTORY.getAppTypeName(), QueryConstants.EQUAL);
        appConfigSQ.setCriteria(currentAppConfigCriteria.or(udAppCriteria));
        DataObject appConfigDO = CommonUtil.getPersistence().get(appConfigSQ);
        // The directory app row is found first, and its config row is then reached through the
        // join relation in the same DataObject.
        Row udAppRow = appConfigDO.getRow("APFApplications", udAppCriteria);
        Row udAppConfigRow = appConfigDO.getRow("APFAppConfig", udAppRow);
        Long udAppConfigId  = (Long) udAppConfigRow.get("APP_CONFIG_ID");
        if(APFPrimarySourceUtil.isZohoSync(appConfigId)) {
            return appConfigId;
        } else{
            Row currentAppConfigRow = appConfigDO.getRow("APFAppConfig", currentAppConfigCriteria);
            Row currentAppPriorityRow = appConfigDO.getRow("APFAppConfigSyncPriorities", currentAppConfigRow);
            Row udAppPriorityRow = appConfigDO.getRow("APFAppConfigSyncPriorities", udAppConfigRow);
            Integer currentAppPriority = (Integer) currentAppPriorityRow.get("PRIMARY_SOURCE_PRIORITY");
            Integer udPriority = (Integer) udAppPriorityRow.get("PRIMARY_SOURCE_PRIORITY");
            // A priority of -1 keeps the config out of the contest, so the directory config is
            // used.
            if(currentAppPriority > -1 && currentAppPriority < udPriority) {
                return appConfigId;
            } else {
                return getZOHOAppConfigId();
            }
        }
    }

    /**
     * Reads APP_CONFIG_ID from the first APFAppConfig row joined to the directory application,
     * which is the fallback source in getPrimarySource.
     */
    public static Long getZOHOAppConfigId() throws Exception{

        //Required Columns - AppConfigId of Zoho Dir
        //Required Tables - APFAppConfig, APFApplications
        //Required Iterations - None
        //Conditions - ZohoDir AppType
        SelectQuery appConfigSQ = new SelectQueryImpl(Table.getTable("APFAppConfig"));
        appConfigSQ.addSelectColumn(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"));
        appConfigSQ.addJoin(new Join("APFAppConfig", "APFApplications", new String[]{"APP_ID"}, new String[]{"APP_ID"}, Join.INNER_JOIN));
        Criteria criteria = new Criteria(Column.getColumn("APFApplications", "APP_NAME"), ApplicationConstants.APFAppType.ZOHO_DIRECTORY.getAppTypeName(), QueryConstants.EQUAL);
        appConfigSQ.setCriteria(criteria);
        DataObject appConfigDO = CommonUtil.getPersistence().get(appConfigSQ);
        Row appConfigRow = appConfigDO.getRow("APFAppConfig");
        return (Long) appConfigRow.get("APP_CONFIG_ID");
    }

    /**
     * Runs after a sync over the review results held in syncEntityBufferTableName. appConfigId is
     * used only in log messages. Any exception is caught and logged at the outer level, so callers
     * never see a failure from this method even though it declares one. Only CREATE,
     * CREATE_MAPPING, UPDATE, UPDATE_ON_APPROVAL and RESTORATION results are considered, and users
     * whose primary source was set by hand are excluded.
     */
    public static synchronized void updatePrimarySource(Long appConfigId, String syncEntityBufferTableName) throws Exception{ 

        try {

            Map<Long, ApplicationConstants.APFAppType> appConfigVsAppName = APFPrimarySourceUtil.getPrimarySourceVsAppType();
            Map<Long, Long> critIdVsPrimarySrc = APFPrimarySourceUtil.getCriteriaIdVsPrimarySrc();
            Map<Long, Criteria> critIdVsCriteria = APFPrimarySourceUtil.getCritIdVsCriteria(critIdVsPrimarySrc.keySet());
            int startsFrom = 0;
            int limit = 500;

            // required columns - review results
            // required tables - reviewResults
            // required iterations - None
            // condition - operation = create/createmapping/update/update on approval/restoration, primary not changed manually
            Criteria commonCriteria = new Criteria(Column.getColumn("APFSyncReviewResults", "OPERATION"), new Integer[]{SyncConstants.APFSyncOperation.CREATE.getOperationCode(), SyncConstants.APFSyncOperation.CREATE_MAPPING.getOperationCode(), SyncConstants.APFSyncOperation.UPDATE.getOperationCode(), SyncConstants.APFSyncOperation.UPDATE_ON_APPROVAL.getOperationCode(), SyncConstants.APFSyncOperation.RESTORATION.getOperationCode()}, QueryConstants.IN);
            // Users flagged by the manual updatePrimarySource(List, Long) have this column set to
            // true, so this filter keeps sync runs from overriding a manual choice.
            Criteria isMauallyCriteria = new Criteria(Column.getColumn("AaaUser", "IS_PRIMARY_CHANGED_MANUALLY"), false, QueryConstants.EQUAL);
            commonCriteria = commonCriteria.and(isMauallyCriteria);

            DataObject reviewResultsDO = null;
            Persistence persistence = CommonUtil.getPersistence();
            // Collects users decided by a criteria rule so the priority pass below can leave them
            // out.
            List<Long> srcChangedUserIds = new ArrayList<>();

            // Each rule has its own query and paging. A user matched by several rules is processed
            // once per rule, and each page is committed before the next rule runs.
            for(Long criteriaId : critIdVsCriteria.keySet()) {
                Criteria ruleCriteria = critIdVsCriteria.get(criteriaId);
                SelectQuery reviewResultsSQ = APFPrimarySourceUtil.getUpdateAfterSyncQuery(syncEntityBufferTableName, ruleCriteria);
                reviewResultsSQ.setCriteria(commonCriteria.and(ruleCriteria));
                // The offset is reset so that each rule pages from its first result.
                startsFrom = 0;
                while (true) {
                    // Pages hold 500 rows. Example: offsets 0, 500, 1000 continue until a page
                    // comes back empty.
                    reviewResultsSQ.setRange(new Range(startsFrom, limit));
                    reviewResultsDO = persistence.get(reviewResultsSQ);
                    if (reviewResultsDO.isEmpty()) {
                        break;
                    }
                    Long assignedPrimarySrc = critIdVsPrimarySrc.get(criteriaId);
                    Iterator<Row> usersItr = reviewResultsDO.getRows("APFSyncReviewResults");
                    while(usersItr.hasNext()) {
                        Row reviewResultRow = usersItr.next();
                        // Maps the review result's discovered user id to the AAA user id through
                        // the APFDiscUserVsAAAUser rows loaded with this page.
                        Long udUserId = (Long) APFCommonUtil.getColumnValue(reviewResultsDO, "APFDiscUserVsAAAUser", "DISCOVERED_USER_ID", "AAA_USER_ID", reviewResultRow.getLong("DISC_USER_ID"));
                        try {
                            reviewResultsDO.updateRow(reviewResultRow);
                            Criteria aaaCriteria = new Criteria(Column.getColumn("AaaUser", "USER_ID"), udUserId, QueryConstants.EQUAL);
                            Row aaaRow = reviewResultsDO.getRow("AaaUser", aaaCriteria);
                            // Super admins are skipped. The continue stays inside the try block
                            // and moves on to the next row.
                            if(APFPrimarySourceUtil.isSuperAdmin(aaaRow)) {
                                continue;
                            }

                            Long currentPrimarySrc = (Long) aaaRow.get("PRIMARY_APP_CONFIG_ID");
                            // A rule only applies when the user has an account in the rule's
                            // assigned source. Other users stay unrecorded and fall through to the
                            // priority pass.
                            if(APFPrimarySourceUtil.isUserInAssignedSrc(udUserId, assignedPrimarySrc)){
                                if(!Objects.equals(assignedPrimarySrc, currentPrimarySrc)) {
                                    aaaRow.set("PRIMARY_APP_CONFIG_ID", assignedPrimarySrc);
                                    reviewResultsDO.updateRow(aaaRow);
                                    srcChangedUserIds.add(udUserId);
                                    Long zuid = (Long) aaaRow.get("ZUID");
                                    APFUserPrimarySourceChangeRequest srcChangeReq = APFPrimarySourceUtil.getSrcChangeReq(appConfigVsAppName, currentPrimarySrc, assignedPrimarySrc );
                                    // The change request is keyed by ZUID for the notification
                                    // sent after this page is stored.
                                    userPrimarySrcChangeReqs.put(zuid, srcChangeReq);
                                }
                                // The user is recorded even when already on the assigned source,
                                // so the priority pass cannot move them away from it.
                                srcChangedUserIds.add(udUserId);
                            }
                        } catch (Exception e) {
                            // A failure for one user is logged, and the rest of the page is still
                            // processed and stored.
                            LOGGER.log(Level.SEVERE, "Exception occured while updating Primary Source for the aaaUserId = {0}, appConfigId = {1}. Exception Message = {2}", new Object[]{udUserId, appConfigId, e.getMessage()});
                        }
                    }
                    // The page is stored before the notification is sent, and the map is cleared
                    // so the next page starts empty.
                    persistence.update(reviewResultsDO);
                    APFPrimarySourceUtil.notifySrcChangeToProduct(userPrimarySrcChangeReqs);
                    userPrimarySrcChangeReqs.clear();
                    startsFrom += limit;
                }
            }

            // Users not handled by a criteria rule get their primary source by source priority
            SelectQuery reviewResultsSQ = APFPrimarySourceUtil.getUpdateAfterSyncQuery(syncEntityBufferTableName);
            Criteria srcNotChangedCriteria = commonCriteria;
            // The NOT_IN condition is added only when some user was recorded, so an empty id list
            // never reaches the query.
            if(srcChangedUserIds.size() != 0){
                srcNotChangedCriteria = srcNotChangedCriteria.and(new Criteria(Column.getColumn("AaaUser", "USER_ID"), srcChangedUserIds.toArray(), QueryConstants.NOT_IN));
            }
            reviewResultsSQ.setCriteria(srcNotChangedCriteria);
            updatePrimaryBySrcPriority(reviewResultsSQ, appConfigVsAppName);
        } catch( Exception e){
            LOGGER.log(Level.SEVERE, "Exception occured while initiating Update Primary Source Action for the appConfigId = "+appConfigId, e);
        }
    }

    /**
     * Sets primarySourceId by hand for each listed user and returns a message key per user id. The
     * user must have an APFDiscUserVsAAAUser row in the target source, and super admins are
     * refused. IS_PRIMARY_CHANGED_MANUALLY is set to true even when the source is unchanged, which
     * removes the user from later sync-driven updates. A notification is queued only when the
     * value really changes.
     */
    public static synchronized Map<Long, String> updatePrimarySource(List<Long> aaaUserIds, Long primarySourceId) throws Exception{

        Map<Long, ApplicationConstants.APFAppType> appConfigVsAppName = APFPrimarySourceUtil.getPrimarySourceVsAppType();
        Map<Long, String> userIdVsStatus = new HashMap<>();

        //Required Iterations - Updating AAAUser PRIMARY_APP_CONFIG_ID for each user
        //Conditions - AAAUser Ids
        SelectQuery aaaUsersSQ = APFPrimarySourceUtil.getChangePrimarySrcQuery(aaaUserIds);
        Persistence persistence = CommonUtil.getPersistence();
        DataObject aaaUsersDO = persistence.get(aaaUsersSQ);

        // Each user is checked against the DataObject loaded once above, so no query runs inside
        // the loop.
        aaaUserIds.forEach(userId -> {
            Criteria userCriteria = new Criteria(Column.getColumn("APFDiscUserVsAAAUser", "AAA_USER_ID"), userId, QueryConstants.EQUAL);
                    userCriteria = userCriteria.and(new Criteria(Column.getColumn("APFDiscUserVsAAAUser", "APP_CONFIG_ID"), primarySourceId, QueryConstants.EQUAL));
            String changeStatus = "";
            try {
                Row discVsAAARow = aaaUsersDO.getRow("APFDiscUserVsAAAUser", userCriteria);
                if(discVsAAARow == null) {
                    changeStatus = "appfw.mgmtfw.constants.user_not_in_the_target_primary_source";
                }else{
                    Criteria aaaCriteria = new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL);
                    Row aaaUserRow = aaaUsersDO.getRow("AaaUser", aaaCriteria);
                    String role = (String)aaaUserRow.get("ROLE");
                    if(APFPrimarySourceUtil.isSuperAdmin(aaaUserRow)) {
                        changeStatus = "appfw.mgmtfw.constants.action_not_allowed_for_admin";
                    }else {
                        Long currentPrimarySrc = (Long) aaaUserRow.get("PRIMARY_APP_CONFIG_ID");
                        aaaUserRow.set("PRIMARY_APP_CONFIG_ID", primarySourceId);
                        aaaUserRow.set("IS_PRIMARY_CHANGED_MANUALLY", true);
                        aaaUsersDO.updateRow(aaaUserRow);
                        changeStatus = "appfw.mgmtfw.constants.primary_source_changed";
                        if(!Objects.equals(currentPrimarySrc, primarySourceId)) {
                            Long zuid = (Long) aaaUserRow.get("ZUID");
                            APFUserPrimarySourceChangeRequest srcChangeReq = APFPrimarySourceUtil.getSrcChangeReq(appConfigVsAppName, currentPrimarySrc, primarySourceId);
                            userPrimarySrcChangeReqs.put(zuid, srcChangeReq);
                        }
                    }
                }
            }catch( Exception e ) {
                // The return only ends this user's lambda call. The finally block still stores
                // this status, and the loop continues with the next user.
                changeStatus = "appfw.mgmtfw.constants.primary_source_not_changed";
                LOGGER.log(Level.SEVERE, "Exception occured while Changing Primary Source for the user AAAUserId = "+userId, e);
                return;
            }finally {
                userIdVsStatus.put(userId, changeStatus);
            }
        });
        
        // Every row changed in the loop is written in a single update, then all queued changes are
        // notified together.
        persistence.update(aaaUsersDO);
        APFPrimarySourceUtil.notifySrcChangeToProduct(userPrimarySrcChangeReqs);
        userPrimarySrcChangeReqs.clear();
        return userIdVsStatus;
    }

    /**
     * Moves each listed user to the first source in APFPrimarySourceUtil.getPrimarySrcIdsInOrder
     * that differs from the current source and is linked to the user. Example: order [A, B, C],
     * current A, linked {A, C} gives C. With no such source, null is written. A change request is
     * queued for every user, even when the value stays the same. The finally block clears the
     * shared map on success and on failure, and the exception is rethrown after logging.
     */
    public static synchronized void changePrimarySource(List aaaUserIds) throws Exception{

        Map<Long, ApplicationConstants.APFAppType> appConfigVsAppName = APFPrimarySourceUtil.getPrimarySourceVsAppType();
        SelectQuery aaaUsersSQ = APFPrimarySourceUtil.getChangePrimarySrcQuery(aaaUserIds);
        Persistence persistence = CommonUtil.getPersistence();
        DataObject aaaUsersDO = persistence.get(aaaUsersSQ);
        List<Long> primarySrcsList = APFPrimarySourceUtil.getPrimarySrcIdsInOrder();
        try {
            Iterator<Row> aaaUsersItr = aaaUsersDO.getRows("AaaUser");
            while (aaaUsersItr.hasNext()){
                Row aaaUserRow = aaaUsersItr.next();
                Long aaaUserId = (Long) aaaUserRow.get("USER_ID");
                Long currentPrimarySrc = (Long) aaaUserRow.get("PRIMARY_APP_CONFIG_ID");
                List<Long> linkedSources = getUserLinkedSources(aaaUsersDO, aaaUserId);
                Long newPrimarySrc = null;
                for(Long primarySrcId : primarySrcsList){
                    if(!Objects.equals(primarySrcId, currentPrimarySrc) && linkedSources.contains(primarySrcId)){
                        newPrimarySrc = primarySrcId;
                        break;
                    }
                }
                aaaUserRow.set("PRIMARY_APP_CONFIG_ID", newPrimarySrc);
                aaaUsersDO.updateRow(aaaUserRow);
                Long zuid = (Long) aaaUserRow.get("ZUID");
                APFUserPrimarySourceChangeRequest srcChangeReq = APFPrimarySourceUtil.getSrcChangeReq(appConfigVsAppName, currentPrimarySrc, newPrimarySrc);
                userPrimarySrcChangeReqs.put(zuid, srcChangeReq);
            }
            persistence.update(aaaUsersDO);
            APFPrimarySourceUtil.notifySrcChangeToProduct(userPrimarySrcChangeReqs);
        } catch( Exception e ) {
            LOGGER.log(Level.SEVERE, "Exception occured while changing Primary Source for the List of Users ZUIDs = "+aaaUserIds, e);
            throw e;
        } finally {
            userPrimarySrcChangeReqs.clear();
        }
    }

    /**
     * Lists the APP_CONFIG_ID of each APFDiscUserVsAAAUser row for the user in the given
     * DataObject, so the caller's query must have loaded those rows. Returns an empty list when
     * there are none.
     */
    private static List<Long> getUserLinkedSources(DataObject discVsAAADO, Long aaaUserId) throws Exception{

        List<Long> dirsList = new ArrayList<>();
        Criteria criteria = new Criteria(Column.getColumn("APFDiscUserVsAAAUser", "AAA_USER_ID"), aaaUserId, QueryConstants.EQUAL);
        Iterator<Row> discVsAAAItr = discVsAAADO.getRows("APFDiscUserVsAAAUser", criteria);
        while(discVsAAAItr.hasNext()){
            Row discVsAAARow = discVsAAAItr.next();
            Long appConfigId = (Long) discVsAAARow.get("APP_CONFIG_ID");
            dirsList.add(appConfigId);
        }
        return dirsList;
    }

    /**
     * Pages through usersSQ 500 rows at a time and gives each non-admin user the best-ranked
     * linked source. Every page is stored, notified and cleared before the offset advances, and
     * the loop ends on the first empty page.
     */
    public static synchronized void updatePrimaryBySrcPriority(SelectQuery usersSQ, Map<Long, ApplicationConstants.APFAppType> appConfigVsAppName) throws Exception{
        DataObject usersDO = null;
        Persistence persistence = CommonUtil.getPersistence();

        List<Long> primarySrcIds = APFPrimarySourceUtil.getPrimarySrcIdsInOrder();
        Integer startsFrom = 0;
        Integer LIMIT = 500;

        while (true) {
            usersSQ.setRange(new Range(startsFrom, LIMIT));
            usersDO = persistence.get(usersSQ);
            if (!usersDO.isEmpty()) {
                Iterator<Row> usersItr = usersDO.getRows("AaaUser");
                while(usersItr.hasNext()) {
                    Row aaaUserRow = usersItr.next();
                    if(APFPrimarySourceUtil.isSuperAdmin(aaaUserRow)) {
                        continue;
                    }
                    Long userId = (Long) aaaUserRow.get("USER_ID");
                    Long currentPrimarySrc = (Long) aaaUserRow.get("PRIMARY_APP_CONFIG_ID");
                    List<Long> linkedSrcsList = getUserLinkedSources(usersDO, userId);
                    // Starting from the current value keeps it when the user is linked to no
                    // ranked source.
                    Long newPrimarySrc = currentPrimarySrc;
                    // A lower index in the ordered list means a higher priority
                    for(Long primarySrcId: primarySrcIds) {
                        if(linkedSrcsList.contains(primarySrcId)){
                            Integer appPriority = primarySrcIds.indexOf(primarySrcId);
                            Integer newPrimarySrcPriority = primarySrcIds.indexOf(newPrimarySrc);
                            // An index below zero means the running choice is not ranked, so the
                            // first linked ranked source replaces it. Example: order [A, B, C],
                            // current C, linked {B, C}. A is skipped, B has index 1 below 2 and is
                            // taken, and C with index 2 is not below 1.
                            if(newPrimarySrcPriority < 0 ||  appPriority < newPrimarySrcPriority){
                                newPrimarySrc = primarySrcId;
                            }
                        }
                    }
                    // Only real changes are written and queued for notification.
                    if(!Objects.equals(newPrimarySrc, currentPrimarySrc)) {
                        aaaUserRow.set("PRIMARY_APP_CONFIG_ID", newPrimarySrc);
                        usersDO.updateRow(aaaUserRow);
                        Long zuid = (Long) aaaUserRow.get("ZUID");
                        APFUserPrimarySourceChangeRequest srcChangeRequest = APFPrimarySourceUtil.getSrcChangeReq(appConfigVsAppName, currentPrimarySrc, newPrimarySrc);
                        userPrimarySrcChangeReqs.put(zuid, srcChangeRequest);
                    }
                }
                persistence.update(usersDO);
                APFPrimarySourceUtil.notifySrcChangeToProduct(userPrimarySrcChangeReqs);
                userPrimarySrcChangeReqs.clear();
                startsFrom += LIMIT;
            } else {
                break;
            }
        }
    }
}
