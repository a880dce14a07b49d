/*
 * Manages which groups are assigned to an application configuration. Each assignment is stored as
 * an APFAppGroupAssignment row linking GROUP_ID to APP_CONFIG_ID. The listing methods build a
 * criterion over group ids and pass it to getAssignedUnassignedGroupDetails. That method runs one
 * paged query over APFGroups, joined to its config and application, and returns the groups as JSON
 * with "data" and "meta". Assign and unassign add or delete assignment rows. The lookup methods
 * find which config ids the current user reaches through groups, and which assigned group gives a
 * user an app. Most methods log failures and return false, zero, null or an empty result instead
 * of throwing.
 */
package com.calvodex.wsmfw.apf.entity.group;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.api.jsonapi.JSONAPIUtil;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.db.util.DBUtilHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.util.StringUtil;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants;
import com.calvodex.wsmfw.apf.common.model.APFResources;
import com.calvodex.wsmfw.apf.entity.user.APFAppUserEntityAssignmentImpl;
import com.calvodex.wsmfw.apf.groups.server.APFGroupHandler;
import com.calvodex.wsmfw.apf.integration.handler.APFAppHandler;
import com.calvodex.wsmfw.apf.integration.handler.APFEntityAssignmentHandler;
import com.calvodex.wsmfw.apf.integration.handler.APFEntityHandler;
import com.calvodex.wsmfw.apf.integration.impl.APFBaseEntityAssignmentImpl;
import com.calvodex.wsmfw.apf.integration.interfaces.APFIntegrationInterface;
import com.calvodex.wsmfw.apf.module.APFModuleInterface;
import com.calvodex.wsmfw.apf.sync.model.APFGroup;
import com.calvodex.wsmfw.apf.user.client.APFUserHandler;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class APFAppGroupEntityAssignmentImpl extends APFBaseEntityAssignmentImpl {

    private static final Logger LOGGER = Logger.getLogger(APFAppGroupEntityAssignmentImpl.class.getName());

    /**
     * Created on the first getInstance call and reused for every later call.
     */
    private static APFAppGroupEntityAssignmentImpl instance = null;

    public static APFAppGroupEntityAssignmentImpl getInstance() {
        if (instance == null) {
            instance = new APFAppGroupEntityAssignmentImpl();
        }
        return instance;
    }

    @Override
    public JSONObject getAssignedEntityDetails(Long configId, JSONObject requestData) {
        // The assigned ids come from APFEntityAssignmentHandler; a failure there is not caught in
        // this method.
        ArrayList<Long> groupIds = APFEntityAssignmentHandler.getAssignedGroupIDS(configId);
        // This method and getUnassignedEntityDetails build the same kind of criterion from the
        // same id list. They differ only in the comparison code passed to Criteria: 8 here, 9
        // there.
        Criteria defaultCriteria = new Criteria(Column.getColumn("APFGroups", "GROUP_ID"), groupIds.toArray(), 8);
        return getAssignedUnassignedGroupDetails(requestData, defaultCriteria);
    }

    @Override
    public JSONObject getUnassignedEntityDetails(Long configId, JSONObject requestData) {
        ArrayList<Long> groupIds = APFEntityAssignmentHandler.getAssignedGroupIDS(configId);
        Criteria defaultCriteria = new Criteria(Column.getColumn("APFGroups", "GROUP_ID"), groupIds.toArray(), 9);
        // When no group is assigned, null is passed instead, so only the IS_DELETED and search
        // filters apply and every non-deleted group can be listed.
        return getAssignedUnassignedGroupDetails(requestData, groupIds.size() != 0 ? defaultCriteria : null);
    }

    @Override
    public JSONObject getAllEntityDetails(JSONObject requestData) {
        try {
            // A null criterion leaves the query filtered only by IS_DELETED and by any search
            // entries in requestData.
            return getAssignedUnassignedGroupDetails(requestData, null);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred while getting entity details :: " + e.getMessage(), e);
            return null;
        }
    }

    @Override
    public int getAssignedEntityCount(Long configID) {
        int count = 0;
        try {
            Criteria grpCrit = new Criteria(Column.getColumn("APFAppGroupAssignment", "APP_CONFIG_ID"), configID, 0);
            // Joining APFGroups lets this filter on IS_DELETED, so only assignments whose group
            // row has IS_DELETED false are counted.
            grpCrit = grpCrit.and(new Criteria(Column.getColumn("APFGroups", "IS_DELETED"), false, 0));

            SelectQuery query = new SelectQueryImpl(Table.getTable("APFAppGroupAssignment"));
            query.setCriteria(grpCrit);
            query.addJoin(new Join("APFAppGroupAssignment", "APFGroups", new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, 2));
            query.addSelectColumn(Column.getColumn("APFAppGroupAssignment", "*"));

            DataObject applicationAssignmentDObj = CommonUtil.getPersistence().get(query);
            int rowCount = applicationAssignmentDObj.size("APFAppGroupAssignment");
            // On any failure count stays 0, so a caller sees an error the same way as a config
            // with no assignments.
            count = Math.max(rowCount, 0);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred while assigned users count :: " + e.getMessage(), e);
        }
        return count;
    }

    @Override
    public boolean assignEntityDetails(Long configID, JSONArray groupIds) {
        try {
            // The array returned by removeExistingGroupsFromList replaces the input before any row
            // is built.
            groupIds = APFEntityAssignmentHandler.removeExistingGroupsFromList(configID, groupIds);
            APFAppUserEntityAssignmentImpl userEntity = APFAppUserEntityAssignmentImpl.getInstance();
            // Each row records this user's USER_ID and DISPLAY_NAME as the assigner. If either key
            // is missing, getLong or getString throws before persistence.add, so nothing is
            // written and false is returned.
            JSONObject currentUser = userEntity.getCurrentUser();

            Persistence persistence = CommonUtil.getPersistence();
            DataObject assignmentDObj = persistence.constructDataObject();
            // One timestamp is taken before the loop, so all rows from a single call share the
            // same ASSIGNED_TIME.
            Long currentTime = System.currentTimeMillis();
            for (int i = 0; i < groupIds.length(); i++) {
                long groupId = groupIds.getLong(i);
                // Ids of zero or below are skipped without notice; for example [5, 0, -3] yields
                // one row, for group 5.
                if (groupId > 0) {
                    Row appGroupConfigRow = new Row("APFAppGroupAssignment");
                    appGroupConfigRow.set("GROUP_ID", groupId);
                    appGroupConfigRow.set("APP_CONFIG_ID", configID);
                    appGroupConfigRow.set("ASSIGNED_BY", currentUser.getLong("USER_ID"));
                    appGroupConfigRow.set("ASSIGNED_BY_NAME", currentUser.getString("DISPLAY_NAME"));
                    appGroupConfigRow.set("ASSIGNED_TIME", currentTime);
                    assignmentDObj.addRow(appGroupConfigRow);
                }
            }
            // Every row built above is written in this single add call after the loop, so a
            // failure while building rows writes none of them.
            persistence.add(assignmentDObj);
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred while assigning user details :: " + e.getMessage(), e);
            return false;
        }
    }

    @Override
    public boolean unassignEntityDetails(Long configId, JSONArray selGroups) {
        try {
            // Rows are deleted directly by criteria, with no prior read. Only rows matching both
            // this config id and one of the selected group ids are removed, and a selected id with
            // no assignment matches nothing.
            Criteria delCrit = new Criteria(Column.getColumn("APFAppGroupAssignment", "APP_CONFIG_ID"), configId, 0, false);
            delCrit = delCrit.and(new Criteria(Column.getColumn("APFAppGroupAssignment", "GROUP_ID"), JSONUtil.getObjectArray(selGroups), 8, false));
            CommonUtil.getPersistence().delete(delCrit);
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred while un-assigning group details :: " + e.getMessage(), e);
            return false;
        }
    }

    @Override
    public ArrayList getMappedAppConfigIds(Long userID) {
        ArrayList<Long> configIDS = new ArrayList<>();
        try {
            // The group ids are taken from the APF_APPLICATIONS implementation obtained through
            // ObjectFactory.
            List<Long> userGroupIds = ((APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS")).fetchCurrentUserGroupIds();
            Criteria grpCrit = new Criteria(Column.getColumn("APFAppGroupAssignment", "GROUP_ID"), userGroupIds.toArray(), 8);
            DataObject appUserConfigDO = CommonUtil.getPersistence().get("APFAppGroupAssignment", grpCrit);
            Iterator<Row> appUserConfigItr = appUserConfigDO.getRows("APFAppGroupAssignment");

            // Each assignment row is checked against every enabled module of its config. The
            // config id is added once per module that allows access, so the same id can appear
            // more than once, either through several modules or through several assigned groups.
            while (appUserConfigItr.hasNext()) {
                Row appUserConfigRow = appUserConfigItr.next();
                long appConfigID = (Long) appUserConfigRow.get("APP_CONFIG_ID");
                DataObject modulesDO = APFAppHandler.getAppConfigEnabledModulesDO(appConfigID);
                Iterator<Row> modulesItr = modulesDO.getRows("APFModules");

                while (modulesItr.hasNext()) {
                    Row moduleRow = modulesItr.next();
                    // A new module instance is built by reflection from IMPL_CLASS for each module
                    // row. Any failure here ends the whole scan, and only the ids gathered so far
                    // are returned.
                    APFModuleInterface appModuleInterface = (APFModuleInterface) Class.forName((String) moduleRow.get("IMPL_CLASS")).newInstance();
                    boolean isUserAccessible = appModuleInterface.isAppAllowedForUserAccess(appConfigID);
                    if (isUserAccessible) {
                        configIDS.add(appConfigID);
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred while getting app_config_id count :: " + e.getMessage(), e);
        }
        return configIDS;
    }

    public JSONObject getAssignedUnassignedGroupDetails(JSONObject requestData, Criteria defaultCriteria) {
        JSONArray events = new JSONArray();
        JSONObject resp = new JSONObject();
        try {
            // With no keys given, the defaults are page 1, 25 rows and no search. SEARCH_CRITERIA
            // is a JSON array string whose objects carry COLUMN_NAME and SEARCH_VALUE.
            int pageNumber = requestData.optInt("PAGE_NUMBER", 1);
            int pageSize = requestData.optInt("PAGE_SIZE", 25);
            JSONArray searchCritArray = new JSONArray(requestData.optString("SEARCH_CRITERIA", "[]"));

            SelectQuery query = new SelectQueryImpl(Table.getTable("APFGroups"));
            query.addJoin(new Join("APFGroups", "APFAppConfig", new String[]{"APP_CONFIG_ID"}, new String[]{"APP_CONFIG_ID"}, 1));
            query.addJoin(new Join("APFAppConfig", "APFApplications", new String[]{"APP_ID"}, new String[]{"APP_ID"}, 1));
            query.addSelectColumn(Column.getColumn("APFGroups", "GROUP_ID"));
            query.addSelectColumn(Column.getColumn("APFGroups", "DESCRIPTION"));
            query.addSelectColumn(Column.getColumn("APFGroups", "GROUP_NAME"));
            query.addSelectColumn(Column.getColumn("APFGroups", "IS_DYNAMIC"));
            query.addSelectColumn(Column.getColumn("APFApplications", "APP_ID"));
            query.addSelectColumn(Column.getColumn("APFApplications", "APP_NAME"));
            query.addSelectColumn(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"));
            query.addSelectColumn(Column.getColumn("APFAppConfig", "APP_CONFIG_NAME", "PRIMARY_SOURCE"));

            Criteria deletedCriteria = new Criteria(Column.getColumn("APFGroups", "IS_DELETED"), false, 0);
            // The IS_DELETED filter is always present; a caller's criterion, when given, is ANDed
            // with it.
            Criteria assignCriteria = defaultCriteria == null ? deletedCriteria : defaultCriteria.and(deletedCriteria);
            // Each search entry ANDs one more filter onto the named APFGroups column, so a group
            // must match every entry. A missing COLUMN_NAME or SEARCH_VALUE makes getString throw.
            // The outer catch then returns an empty object with neither "data" nor "meta".
            for (int i = 0; i < searchCritArray.length(); i++) {
                JSONObject searchObject = searchCritArray.getJSONObject(i);
                // The value is formatted with the same comparison code, 12, that the Criteria
                // below is given.
                String searchValue = StringUtil.formatCriteriaValue(searchObject.getString("SEARCH_VALUE"), 12);
                Criteria searchCrit = new Criteria(Column.getColumn("APFGroups", searchObject.getString("COLUMN_NAME")), searchValue, 12, false);
                assignCriteria = assignCriteria == null ? searchCrit : assignCriteria.and(searchCrit);
            }
            query.setCriteria(assignCriteria);
            // A fixed order by GROUP_NAME keeps rows in the same order from one page request to
            // the next.
            query.addSortColumn(new SortColumn(Column.getColumn("APFGroups", "GROUP_NAME"), true));

            Range range = DBUtil.constructRange(pageNumber, pageSize);
            // The total is counted before setRange, so meta reports all matching groups while data
            // holds one page. For example, 60 matches with page size 25 give a total of 60 and at
            // most 25 rows per page.
            Integer totalCount = (int) DBUtilHandler.getTotalCount(query);
            JSONObject meta = new JSONObject();
            JSONAPIUtil.getPaginationMeta(meta, pageNumber, pageSize, totalCount);
            query.setRange(range);

            // The connection and dataset are released in finally whether reading succeeds or not.
            // If reading fails partway, the rows read so far are still returned along with meta.
            Connection connection = null;
            DataSet dataSet = null;
            try {
                RelationalAPI relationalAPI = DBHandler.getRelationalAPI();
                connection = relationalAPI.getConnection();
                dataSet = relationalAPI.executeQuery(query, connection);

                while (dataSet.next()) {
                    // All selected columns of the current row become the attributes object of one
                    // group entry.
                    JSONObject eventAttrs = JSONUtil.datasetToJson(dataSet, new ADSResourceBundle[0]);
                    JSONObject event = new JSONObject();
                    // Each entry takes its GROUP_ID as "id" and the APF_APP_GROUPS resource type
                    // as "type".
                    event.put("id", eventAttrs.get("GROUP_ID"));
                    event.put("type", APFResources.ResourceType.APF_APP_GROUPS.getResType());
                    event.put("attributes", eventAttrs);
                    events.put(event);
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Error while generating individual assigned user data :: " + e.getMessage(), e);
            } finally {
                DBUtil.safeClose(null, dataSet, null, null, connection);
            }
            resp.put("data", events);
            resp.put("meta", meta);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while generating assigned user data :: " + e.getMessage(), e);
        }
        return resp;
    }

    @Override
    public Boolean isAppAssignedForEntity(Long entityId, Long appConfigId) {
        // Starts false, so any failure below reports the app as not assigned.
        Boolean isAppAssigned = false;
        // The query returns assignment rows only when the group is assigned to this config, the
        // config is enabled, and its SSO capability link is enabled. Whether any such row came
        // back is therefore the answer.
        try {
            Criteria appConfigCriteria = new Criteria(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"), appConfigId, 0);
            appConfigCriteria = appConfigCriteria.and(new Criteria(Column.getColumn("APFAppConfig", "IS_ENABLED"), true, 0));
            appConfigCriteria = appConfigCriteria.and(new Criteria(Column.getColumn("APFCapabilities", "CAPABILITY_NAME"), ApplicationConstants.APFCapability.SSO.getCapabilityName(), 0));
            appConfigCriteria = appConfigCriteria.and(new Criteria(Column.getColumn("APFAppConfigVsCapability", "IS_ENABLED"), true, 0));
            appConfigCriteria = appConfigCriteria.and(new Criteria(Column.getColumn("APFAppGroupAssignment", "GROUP_ID"), entityId, 0));

            SelectQuery appQuery = new SelectQueryImpl(Table.getTable("APFAppConfig"));
            appQuery.setCriteria(appConfigCriteria);
            appQuery.addJoin(new Join("APFAppConfig", "APFAppGroupAssignment", new String[]{"APP_CONFIG_ID"}, new String[]{"APP_CONFIG_ID"}, 2));
            appQuery.addJoin(new Join("APFAppConfig", "APFAppConfigVsCapability", new String[]{"APP_CONFIG_ID"}, new String[]{"APP_CONFIG_ID"}, 2));
            appQuery.addJoin(new Join("APFAppConfigVsCapability", "APFCapabilities", new String[]{"CAPABILITY_ID"}, new String[]{"CAPABILITY_ID"}, 2));
            appQuery.addSelectColumn(Column.getColumn("APFAppGroupAssignment", "*"));

            DataObject appGroupConfigDO = CommonUtil.getPersistence().get(appQuery);
            return appGroupConfigDO.containsTable("APFAppGroupAssignment");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred while checking user app permission :: " + e.getMessage(), e);
        }
        return isAppAssigned;
    }

    @Override
    public Long getUserEntityId(Long userId, Long appConfigId) {
        Long groupId = null;
        try {
            // Only the USER entity link is requested, so each base table's map yields the table
            // used to look up the user's unique id.
            List<String> entityNames = Arrays.asList(ApplicationConstants.APFEntityType.USER.getEntityTypeName());
            HashMap<String, Object> dirAppTables = APFEntityHandler.getAllEntitiesDirectoryApplication(ApplicationConstants.APFEntityType.MEMBER.getEntityTypeName(), entityNames);
            // Built once and ANDed with each table's own criterion inside the loop, so only
            // non-deleted groups are found.
            Criteria grpCrit = new Criteria(Column.getColumn("APFGroups", "IS_DELETED"), false, 0);
            Set<String> appBaseTables = dirAppTables.keySet();
            // Every directory base table is queried, and a match in a later table overwrites an
            // earlier one. Within one result only a single APFGroups row is read.
            for (String baseTable : appBaseTables) {
                SelectQuery query = new SelectQueryImpl(Table.getTable(baseTable));
                HashMap<String, Object> linkEntities = (HashMap<String, Object>) dirAppTables.get(baseTable);
                String userEntityBase = (String) linkEntities.get(ApplicationConstants.APFEntityType.USER.getEntityTypeName());
                // A membership row matches when its BACKLINK_OBJECT_ID equals the user's unique id
                // in that directory, as returned by getUserUniqueId for the USER link table. Its
                // group must also be assigned to appConfigId.
                Criteria queryCrit = new Criteria(Column.getColumn(baseTable, "BACKLINK_OBJECT_ID"), APFAppUserEntityAssignmentImpl.getInstance().getUserUniqueId(userId, userEntityBase), 0);
                queryCrit = queryCrit.and(new Criteria(Column.getColumn("APFAppGroupAssignment", "APP_CONFIG_ID"), appConfigId, 0));
                query.setCriteria(grpCrit.and(queryCrit));
                // The joins lead from the membership row's FRONTLINK_OBJECT_ID to the discovered
                // group, then to its APF group, then to that group's assignment. No enabled or SSO
                // check is made on this path.
                query.addJoin(new Join(baseTable, "APFDiscGroupVsAPFGroup", new String[]{"FRONTLINK_OBJECT_ID"}, new String[]{"DISCOVERED_GROUP_ID"}, 2));
                query.addJoin(new Join("APFDiscGroupVsAPFGroup", "APFGroups", new String[]{"APF_GROUP_ID"}, new String[]{"GROUP_ID"}, 2));
                query.addJoin(new Join("APFGroups", "APFAppGroupAssignment", new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, 2));
                query.addSelectColumn(Column.getColumn("APFGroups", "*"));
                DataObject groupDO = CommonUtil.getPersistence().get(query);
                if (!groupDO.isEmpty()) {
                    Row groupRow = groupDO.getRow("APFGroups");
                    groupId = groupRow.getLong("GROUP_ID");
                }
            }

            // No discovered group matched, fall back to the user's dynamic groups
            if (groupId == null) {
                // Dynamic groups are found through the user's email. getAssignedDynamicGroup then
                // applies the enabled-config and SSO checks that the discovered path does not.
                List<APFGroup> dynamicUserGroup = APFGroupHandler.getUserGroups(APFUserHandler.getUserEmail(userId));
                ArrayList<Long> dynamicGroups = new ArrayList<>();
                dynamicUserGroup.forEach(dynamicGroup -> dynamicGroups.add(dynamicGroup.getGroupId()));
                groupId = getAssignedDynamicGroup(dynamicGroups, appConfigId);
            }
        } catch (Exception e) {
            // On failure the group id found so far is returned, which may be null.
            LOGGER.log(Level.SEVERE, "Error occurred while checking user app permission :: " + e.getMessage(), e);
        }
        return groupId;
    }

    /**
     * Returns the GROUP_ID of the first assignment row that links one of groupIds to an enabled
     * config with SSO enabled. It returns null when no row matches or the query fails. With
     * several matches, the query sets no sort, so which group comes first is not fixed by this
     * code.
     */
    public Long getAssignedDynamicGroup(ArrayList<Long> groupIds, Long appConfigId) {
        try {
            Criteria appConfigCriteria = new Criteria(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"), appConfigId, 0);
            appConfigCriteria = appConfigCriteria.and(new Criteria(Column.getColumn("APFAppConfig", "IS_ENABLED"), true, 0));
            appConfigCriteria = appConfigCriteria.and(new Criteria(Column.getColumn("APFCapabilities", "CAPABILITY_NAME"), ApplicationConstants.APFCapability.SSO.getCapabilityName(), 0));
            appConfigCriteria = appConfigCriteria.and(new Criteria(Column.getColumn("APFAppConfigVsCapability", "IS_ENABLED"), true, 0));
            appConfigCriteria = appConfigCriteria.and(new Criteria(Column.getColumn("APFAppGroupAssignment", "GROUP_ID"), groupIds.toArray(), 8));

            SelectQuery appQuery = new SelectQueryImpl(Table.getTable("APFAppConfig"));
            appQuery.setCriteria(appConfigCriteria);
            appQuery.addJoin(new Join("APFAppConfig", "APFAppGroupAssignment", new String[]{"APP_CONFIG_ID"}, new String[]{"APP_CONFIG_ID"}, 2));
            appQuery.addJoin(new Join("APFAppConfig", "APFAppConfigVsCapability", new String[]{"APP_CONFIG_ID"}, new String[]{"APP_CONFIG_ID"}, 2));
            appQuery.addJoin(new Join("APFAppConfigVsCapability", "APFCapabilities", new String[]{"CAPABILITY_ID"}, new String[]{"CAPABILITY_ID"}, 2));
            appQuery.addSelectColumn(Column.getColumn("APFAppGroupAssignment", "*"));

            DataObject appQueryDO = CommonUtil.getPersistence().get(appQuery);
            if (!appQueryDO.containsTable("APFAppGroupAssignment")) {
                return null;
            }
            Row grpRow = appQueryDO.getFirstRow("APFAppGroupAssignment");
            return (Long) grpRow.get("GROUP_ID");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred while getting assigned dynamic group :: " + e.getMessage(), e);
        }
        return null;
    }

    @Override
    public boolean deleteEntityDetail(Long configId) {

        return true;
    }
}
