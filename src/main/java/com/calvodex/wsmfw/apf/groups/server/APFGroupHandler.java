/*
 * Runs server-side queries over the APFGroups table: a paged, searchable group list, a group-name
 * lookup, batch deletion that reports each group's outcome, and resolution of the groups a user
 * belongs to. Search columns and the table structure come from the module settings supplied by
 * APFAbstractGroupModuleUtil. Per-group details and deletion are delegated to the object
 * GroupType.DYNAMIC_GROUP builds for a group. Dynamic membership is found by running each group's
 * stored criteria against the user's discovered records, and static membership by following
 * discovered-group links from the user's directory entries. The membership lookups log failures
 * and return whatever they had collected instead of throwing.
 */
package com.calvodex.wsmfw.apf.groups.server;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.table.handler.ClientTableDBHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.sas.util.ADSSaSThreadLocal;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants;
import com.calvodex.wsmfw.apf.common.exception.APFException;
import com.calvodex.wsmfw.apf.entity.user.APFAppUserEntityAssignmentImpl;
import com.calvodex.wsmfw.apf.groups.APFAbstractGroupModuleUtil;
import com.calvodex.wsmfw.apf.groups.server.dynamicgroup.APFDynamicGroup;
import com.calvodex.wsmfw.apf.integration.handler.APFEntityHandler;
import com.calvodex.wsmfw.apf.sync.model.APFGroup;
import com.calvodex.wsmfw.apf.user.client.APFUserHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class APFGroupHandler
{
    private static final Logger LOGGER = Logger.getLogger(APFGroupHandler.class.getName());
    /**
     * Builds one page of groups sorted by GROUP_NAME and returns them under "response", with
     * TABLE_STRUCTURE added when includeStructure is set.
     */
    public static JSONObject fetchGroupsList(JSONObject searchCrit, int pageSize, int pageNumber, boolean includeStructure) throws Exception
    {
        JSONObject respObj = new JSONObject();
        JSONArray data = new JSONArray();
        SelectQuery groupConfigQuery = new SelectQueryImpl(Table.getTable("APFGroups"));
        groupConfigQuery.addSelectColumn(Column.getColumn("APFGroups", "*"));
        groupConfigQuery.addSortColumn(new SortColumn(Column.getColumn("APFGroups", "GROUP_NAME"), true));

        JSONArray tableStructure = null;
        // A null or empty searchCrit means no WHERE clause, so every group row is eligible for the
        // page.
        if (searchCrit != null && searchCrit.length() != 0)
        {
            // getJSONArray throws if the module settings have no STRUCTURE array, and the base
            // module returns an empty object, so searching needs a module that supplies one.
            tableStructure = APFAbstractGroupModuleUtil.getInstance().getGroupModuleSettings().getJSONArray("STRUCTURE");
            // getAdvSearchCriteria maps the parsed SEARCHBY/SEARCH_VALUE pairs onto the
            // structure's columns; only its whereClauseCriteria entry is used.
            JSONObject searchCritObj = ClientTableDBHandler.getAdvSearchCriteria(tableStructure, parsedReq(searchCrit));
            Criteria criteria = (Criteria) searchCritObj.get("whereClauseCriteria");
            groupConfigQuery.setCriteria(criteria);
        }

        // A pageSize of zero or less sets no range, so all matching rows are read in one call.
        if (pageSize > 0)
        {
            Range range = DBUtil.constructRange(pageNumber, pageSize);
            groupConfigQuery.setRange(range);
        }

        DataObject dataObject = CommonUtil.getPersistenceLite().get(groupConfigQuery);

        Iterator<Row> itr= dataObject.getRows("APFGroups");
        while(itr.hasNext())
        {
            Row r = itr.next();
            APFGroup grp = new APFGroup(r);
            JSONObject groupInfoObject = new JSONObject();
            
            // A standard group gets no detail lookup, so its entry holds only the icon key added
            // below.
            if(grp.isDynamic())
            {
                groupInfoObject = GroupType.DYNAMIC_GROUP.getInstance(grp).fetchGroupDetail();
                // Inside this branch grp.isDynamic() is true, so GROUP_TYPE is "Dynamic Group" for
                // every entry that has the key.
                groupInfoObject.put("GROUP_TYPE", grp.isDynamic() == true ? "Dynamic Group" : "Standard Group");
            }
            groupInfoObject.put("GROUP_NAME_ICON","idmp-inline-icon icn-group idmp-mr-5 idmp-mt-m3");
            data.put(groupInfoObject);
        }
        respObj.put("response",data);
        // totalCount is the number of rows on this page, not the number of matches: with pageSize
        // 25 and 40 matching groups, the first page reports 25.
        respObj.put("totalCount", data.length());
        if (includeStructure)
        {
            // The structure already loaded for the search is reused, and the module settings are
            // read again only when no search ran.
            JSONArray tblStructureArr = tableStructure != null ? tableStructure :  APFAbstractGroupModuleUtil.getInstance().getGroupModuleSettings().getJSONArray("STRUCTURE");
            respObj.put("TABLE_STRUCTURE", new JSONObject().put("structure", tblStructureArr));
        }
        return respObj;
    }
    
    /**
     * Turns SEARCH_DATA entries of the form {ID, VALUE} into {SEARCHBY, SEARCH_VALUE} pairs, for
     * example [{ID:"GROUP_TYPE",VALUE:" true "},{ID:"GROUP_NAME",VALUE:"  "}] becomes
     * [{SEARCHBY:"IS_DYNAMIC",SEARCH_VALUE:"true"}]. A missing SEARCH_DATA array or ID makes the
     * getters throw.
     */
    private static JSONArray parsedReq(JSONObject searchObj)
    {
        JSONArray searchArr = searchObj.getJSONArray("SEARCH_DATA");
        JSONArray parsedReq = new JSONArray();
        for(int i = 0; i<searchArr.length(); i++)
        {
            JSONObject singleObject = searchArr.getJSONObject(i);
            JSONObject parsedObject = new JSONObject();
            String key = singleObject.getString("ID");
            // The client's display column GROUP_TYPE is searched through the stored IS_DYNAMIC
            // column.
            if(key.equalsIgnoreCase("GROUP_TYPE"))
            {
                key = "IS_DYNAMIC";
            }
            parsedObject.put("SEARCHBY", key);
            parsedObject.put("SEARCH_VALUE",singleObject.optString("VALUE").trim());
            // A missing VALUE reads as "" through optString, so it is dropped along with values
            // that are blank after trimming.
            if(!parsedObject.getString("SEARCH_VALUE").isEmpty())
            {
                parsedReq.put(parsedObject);
            }
        }
        return parsedReq;
    }
    
    /**
     * Matches GROUP_NAME against groupName and GROUP_ID against excludedGroupID, using the
     * comparison codes given, and returns true when any row comes back.
     */
    public static boolean isGroupNameExist(String groupName, Long excludedGroupID) throws DataAccessException {
        boolean result = false;
        try {
            Criteria criteria = new Criteria(Column.getColumn("APFGroups", "GROUP_NAME"), groupName, 0, Boolean.FALSE);
            criteria = criteria.and(new Criteria(Column.getColumn("APFGroups", "GROUP_ID"), excludedGroupID, 1));
            DataObject dataObject = CommonUtil.getPersistenceLite().get("APFGroups", criteria);
            result = !dataObject.isEmpty();
        } finally {
            // The finally block logs even when the lookup throws, and in that case result is still
            // false.
            LOGGER.log(Level.SEVERE,"IDM Group Name check for {0}. Exists - {1}", new Object[]{groupName, result});
        }

        return result;
    }

    /**
     * Deletes the given group IDs one by one and returns STATUS, META_DATA counts and a per-group
     * RESPONSE_OBJECT of ENTITY_ID and MESSAGE. With 3 IDs and one APFException, STATUS is
     * COMPLETED_WITH_ERRORS with FAILED_COUNT 1 and SUCCEEDED_COUNT 2. An empty array gives
     * COMPLETED with all counts 0.
     */
    public static JSONObject deleteGroups(JSONArray data) throws Exception
    {
        JSONObject respObj = new JSONObject();
        respObj.put("STATUS", "COMPLETED");
        JSONArray deleteStatusArr = new JSONArray();
        int failureCount = 0;
        int totalGrpCnt = data.length();
        for(int i=0; i<totalGrpCnt; i++)
        {
            // The bundle is taken without a request, so the messages use whatever locale I18N
            // resolves by default.
            ADSResourceBundle rb = I18N.getInstance().getBundle(); 
            JSONObject deleteStatus = new JSONObject();
            // getLong throws on a non-numeric entry, and that exception is not caught here, so it
            // ends the whole batch.
            Long groupID = data.getLong(i);
            APFGroup apfGroup = new APFGroup(groupID);
            deleteStatus.put("ENTITY_ID", groupID);
            String message = rb.getString("appfw.mgmtfw.delete_group.group_deleted");
            // Only dynamic groups get a delete call here; every other ID keeps the default deleted
            // message and counts as succeeded.
            if(apfGroup.isDynamic())
            {
                try { 
                    GroupType.DYNAMIC_GROUP.getInstance(apfGroup).deleteGroup(); 
                }
                catch (APFException apfException) {
                    LOGGER.log(Level.SEVERE,"Group Delete operation failed :: ", apfException);
                    message = apfException.getMessage();
                    failureCount++;
                }
            }
            deleteStatus.put("MESSAGE", message);
            deleteStatusArr.put(deleteStatus);
        }
        
        if(failureCount > 0) {
            // STATUS is FAILED only when every group failed; partial failure gives
            // COMPLETED_WITH_ERRORS.
            respObj.put("STATUS", totalGrpCnt == failureCount ? "FAILED" : "COMPLETED_WITH_ERRORS");
        }
        respObj.put("META_DATA", new JSONObject()
                    .put("TOTAL_COUNT", totalGrpCnt)
                    .put("FAILED_COUNT", failureCount)
                    .put("SUCCEEDED_COUNT", totalGrpCnt - failureCount)
                    );
        respObj.put("RESPONSE_OBJECT", deleteStatusArr);
        return respObj;
    }

    /**
     * This method is used to fetch Groups which has logged in user in active entities.
     *
     * @return
     */
    public static List<APFGroup> getCurrentUserGroups() {
        // The current user's primary email is passed as the login name that getUserGroups matches
        // against AaaUser.LOGIN_NAME.
        return getUserGroups(ADSSaSThreadLocal.getCurrentUser().getPrimaryEmail());
    }

    /**
     * This method will fetch list of Dynamic Groups for a given user's login name.
     *
     * @param loginName
     * @return List
     */
    public static List<APFGroup> getUserGroups(String loginName) {
        List<APFGroup> grpList = new ArrayList<>();
        try {
            Persistence persistence = CommonUtil.getPersistence();
            // A null criteria reads every row of APFGroups, and each dynamic group then costs one
            // membership query.
            DataObject grpDObj = persistence.get("APFGroups", (Criteria) null);

            Iterator<Row> itr = grpDObj.getRows("APFGroups");
            while (itr.hasNext()) {
                Row grpRow = itr.next();
                // The unboxing cast throws if IS_DYNAMIC is null; the outer catch then ends the
                // scan and returns the groups found so far.
                if ((Boolean) grpRow.get("IS_DYNAMIC")) { //only for dynamic group
                    APFGroup grp = new APFDynamicGroup((Long) grpRow.get("GROUP_ID"));
                    APFDynamicGroup dynamicGrp = (APFDynamicGroup) grp;

                    //User login name criteria
                    SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
                    query.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
                    // The user is picked out by LOGIN_NAME, so a group matches only when this
                    // user's row also satisfies the group's criteria.
                    Criteria criteria = new Criteria(Column.getColumn("AaaUser", "LOGIN_NAME"), loginName, 0);

                    // User vs Group criteria
                    Criteria dynamicCrit = APFGroupUtils.getCriteriaService().getDBCriteria(dynamicGrp.getCriteriaID());
                    criteria = criteria.and(dynamicCrit);
                    // One derived table is joined in for each table the dynamic criteria
                    // reference.
                    String[] tableList = DBUtil.getTableList(dynamicCrit);
                    for (String tableName : tableList) {
                        SelectQuery subQuery = new SelectQueryImpl(Table.getTable("APFDiscUserVsAAAUser"));
                        // The join links each discovered user row (UNIQUE_ID) to its AaaUser
                        // mapping (DISCOVERED_USER_ID), so the criteria columns can be tied back
                        // to AaaUser.
                        subQuery.addJoin(new Join("APFDiscUserVsAAAUser", tableName, new String[]{"DISCOVERED_USER_ID"}, new String[]{"UNIQUE_ID"}, 2));
                        subQuery.addSelectColumn(new Column("APFDiscUserVsAAAUser", "AAA_USER_ID"));
                        subQuery.addSelectColumn(new Column(tableName, "*"));
                        // The derived table keeps the original table name, so the criteria's
                        // column references resolve against it without being rewritten.
                        Table derivedTable = new DerivedTable(tableName, subQuery);
                        Criteria crit = new Criteria(Column.getColumn("AaaUser", "USER_ID"), Column.getColumn(tableName, "AAA_USER_ID"), 0);
                        query.addJoin(new Join(Table.getTable("AaaUser"), derivedTable, crit, 1));
                    }
                    query.setCriteria(criteria);
                    // Any returned row means the user satisfies the group's criteria, which makes
                    // the user a member.
                    DataObject dataObject = persistence.get(query); //checking if user also added to the group
                    if (!dataObject.isEmpty()) {
                        grpList.add(grp);
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while fetching user group details :: ", e);
        }

        return grpList;
    }

    /**
     * Static group IDs come first, then dynamic ones; the two lists are concatenated without
     * removing IDs that appear in both.
     */
    public static List<Long> getAllStaticAndDynamicUserGroups(Long userId, List<String> entityNames)  throws Exception {
        List<Long> groupIds = new ArrayList<>();
        groupIds.addAll(getAllStaticUserGroups(userId, entityNames));
        groupIds.addAll(getAllDynamicUserGroups(userId, entityNames));
        return groupIds;
    }

    public static List<Long> getAllDynamicUserGroups(Long userId, List<String> entityNames) {
        List<Long> dynamicGroupIds = new ArrayList<>();
        try {
            // The user's email stands in as the login name for getUserGroups, which catches its
            // own errors and returns an empty or partial list.
            List<APFGroup> dynamicUserGroup = getUserGroups(APFUserHandler.getUserEmail(userId));
            dynamicUserGroup.forEach(apfGroup -> {
                dynamicGroupIds.add(apfGroup.getGroupId());
            });
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while fetching user group details :: ", e);
        }
        return dynamicGroupIds;
    }

    public static List<Long> getAllStaticUserGroups(Long userId, List<String> entityNames) {
        List<Long> staticGroupIds = new ArrayList<>();
        try {
            // The result maps each member base table to a map from linked entity type names to
            // table names; the user entity's table is read from it below.
            HashMap<String, Object> dirAppTables = APFEntityHandler.getAllEntitiesDirectoryApplication(ApplicationConstants.APFEntityType.MEMBER.getEntityTypeName(), entityNames);
            Criteria grpCrit = new Criteria(Column.getColumn("APFGroups", "IS_DELETED"), Boolean.valueOf(false), 0);
            Set<String> appBaseTables = dirAppTables.keySet();
            for (Iterator entryItr = appBaseTables.iterator(); entryItr.hasNext(); ) {
                String baseTable = (String) entryItr.next();
                SelectQuery query = new SelectQueryImpl(Table.getTable(baseTable));
                HashMap<String, Object> linkEntities = (HashMap<String, Object>) dirAppTables.get(baseTable);
                String userEntityBase = (String) linkEntities.get(ApplicationConstants.APFEntityType.USER.getEntityTypeName());
                // BACKLINK_OBJECT_ID is matched against the user's unique ID in that user entity
                // table, and IS_DELETED is required to be false.
                Criteria queryCrit = new Criteria(Column.getColumn(baseTable, "BACKLINK_OBJECT_ID"), (Object) APFAppUserEntityAssignmentImpl.getInstance().getUserUniqueId(userId, userEntityBase), 0);
                query.setCriteria(grpCrit.and(queryCrit));
                // The two joins follow FRONTLINK_OBJECT_ID through APFDiscGroupVsAPFGroup to the
                // APFGroups row, so only GROUP_ID is selected.
                query.addJoin(new Join(baseTable, "APFDiscGroupVsAPFGroup", new String[]{"FRONTLINK_OBJECT_ID"}, new String[]{"DISCOVERED_GROUP_ID"}, 2));
                query.addJoin(new Join("APFDiscGroupVsAPFGroup", "APFGroups", new String[]{"APF_GROUP_ID"}, new String[]{"GROUP_ID"}, 2));
                query.addSelectColumn(Column.getColumn("APFGroups", "GROUP_ID"));
                DataObject queryDO = CommonUtil.getPersistence().get(query);
                Iterator<Row> queryItr = queryDO.getRows("APFGroups");
                while (queryItr.hasNext()) {
                    Row groupRow = queryItr.next();
                    Long groupId = (Long) groupRow.get("GROUP_ID");
                    // The same group can be reached from several base tables, so IDs are kept once
                    // each, in the order first seen.
                    if (!staticGroupIds.contains(groupId)) {
                        staticGroupIds.add(groupId);
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while fetching user group details :: ", e);
        }
        return staticGroupIds;
    }
}
