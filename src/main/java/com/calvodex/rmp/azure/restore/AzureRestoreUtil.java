package com.calvodex.rmp.azure.restore;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.google.gson.JsonObject;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.me.util.DateUtil;
import com.calvodex.me.util.JSONArrayUtil;
import com.calvodex.rmp.azure.AzureAttribute;
import com.calvodex.rmp.azure.AzureConstants;
import com.calvodex.rmp.azure.ObjCurrentDataCache;
import com.calvodex.rmp.azure.ObjCurrentInfoRecord;
import com.calvodex.rmp.azure.aznative.GraphClientManager;
import com.calvodex.rmp.azure.settings.BackupSettingsUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.common.i18n.RmpResourceBundle;
import com.calvodex.rmp.constants.ArchiveConstants;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.tables.AZURE_OBJ_CURRENT_DATA;
import com.calvodex.rmp.util.DateTimeUtil;
import com.calvodex.rmp.util.GeneralUtil;
import com.microsoft.graph.serviceclient.GraphServiceClient;

import java.sql.Connection;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AzureRestoreUtil
{

    /**
     * Has nothing to set up; every method is static, so callers use the class without an instance.
     */
    public AzureRestoreUtil(){


    }

    /**
     * Returns the formatted START_TIME of one operation, matched on both the tenant id and the
     * operation id, so an operation id belonging to another tenant finds nothing. When no row
     * matches or the query fails, the exception is logged and null is returned, so callers must
     * handle a null date.
     */
    public static String getBackupDate(Long domainId,Long backupId){
        String backupDate = null;
       try {
           SelectQuery objIdSelectionQuery = new SelectQueryImpl(Table.getTable("AzureOperations"));
           objIdSelectionQuery.addSelectColumn(Column.getColumn("AzureOperations","*"));
           Criteria criteria = new Criteria(Column.getColumn("AzureOperations", "TENANT_ID"),domainId,QueryConstants.EQUAL);
           criteria = criteria.and(new Criteria(Column.getColumn("AzureOperations","OPERATION_ID"),backupId,QueryConstants.EQUAL));
           objIdSelectionQuery.setCriteria(criteria);
           DataObject dataObject = CommonUtil.getPersistence().get(objIdSelectionQuery);
           // If nothing matched, reading the first row fails and control falls to the catch below,
           // leaving backupDate null.
           Row row = dataObject.getFirstRow("AzureOperations");
           backupDate = DateTimeUtil.formatDate((Timestamp) row.get("START_TIME"));
       }catch (Exception e) {
           LogWriter.azure.severe("AzureRestoreUtil.getBackupDate() " + LogWriter.getStackTrace(e));
       }
       return backupDate;
    }

    /**
     * Lists a tenant's usable backup operations for the tenant given as ACCOUNT_ID in params,
     * newest OPERATION_ID first, optionally limited to a START_TIME window. Each row becomes an
     * entry under BACKUP_OPERATIONS with the operation's id, type, object count, formatted start
     * time, formatted duration, status, status message and initiator. On any failure the exception
     * is logged and the result may lack BACKUP_OPERATIONS entirely, so callers should check for
     * the key.
     */
    public static JSONObject getBackupList(JSONObject params)
    {
        JSONObject result = new JSONObject();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("AzureOperations"));

            query.addSelectColumn(Column.getColumn("AzureOperations", "*"));

            SortColumn sortclmn = new SortColumn("AzureOperations", "OPERATION_ID", false);
            query.addSortColumn(sortclmn);

            // The three or-ed type criteria are combined first, and each later and call wraps the
            // group built so far, giving (full or incremental or initial) and status and count and
            // tenant and archive status.
            Criteria criteria = new Criteria(Column.getColumn("AzureOperations", "OPERATION_TYPE"),AzureConstants.AzureOperationType.FULL_BACKUP.ordinal(), QueryConstants.EQUAL);
            criteria = criteria.or(new Criteria(Column.getColumn("AzureOperations", "OPERATION_TYPE"),AzureConstants.AzureOperationType.INCREMENTAL_BACKUP.ordinal(), QueryConstants.EQUAL));
            criteria = criteria.or(new Criteria(Column.getColumn("AzureOperations", "OPERATION_TYPE"),AzureConstants.AzureOperationType.INIT_BACKUP.ordinal(), QueryConstants.EQUAL));
            // This list also drops FAILED operations, so running, failed and retention-deleted
            // backups never appear here, while the getLatestBackupOperation variants still accept
            // FAILED ones.
            Criteria criteria1 = new Criteria(Column.getColumn("AzureOperations", "STATUS"),AzureConstants.AzureOperationStatus.DELETED_IN_RETENTION.ordinal(), QueryConstants.NOT_EQUAL);
            criteria1 = criteria1.and(new Criteria(Column.getColumn("AzureOperations", "STATUS"),AzureConstants.AzureOperationStatus.RUNNING.ordinal(), QueryConstants.NOT_EQUAL));
            criteria1 = criteria1.and(new Criteria(Column.getColumn("AzureOperations", "STATUS"),AzureConstants.AzureOperationStatus.FAILED.ordinal(), QueryConstants.NOT_EQUAL));
            criteria = criteria.and(criteria1);
            // A backup whose OBJECT_COUNT is zero is left out, whatever its status.
            criteria = criteria.and(new Criteria(Column.getColumn("AzureOperations", "OBJECT_COUNT"),0,QueryConstants.GREATER_THAN));
            Criteria accIdCriteria = new Criteria(Column.getColumn("AzureOperations", "TENANT_ID"),params.getLong("ACCOUNT_ID"), QueryConstants.EQUAL);
            criteria = criteria.and(accIdCriteria);

            // Joins each operation to its AzureFullbackupInfo row on OPERATION_ID so that row's
            // status can be filtered on below.
            Join join = new Join("AzureOperations","AzureFullbackupInfo", new String[] { "OPERATION_ID" }, new String[] { "OPERATION_ID" }, 2);
            query.addJoin(join);

            // Leaves out backups whose AzureFullbackupInfo status is Archived, ReadOnly or
            // Archived_And_ReadOnly; any other status passes.
            Criteria isLiveCriteria = new Criteria(Column.getColumn("AzureFullbackupInfo", "STATUS"),ArchiveConstants.FullbackupStatus.Archived.getId(),QueryConstants.NOT_EQUAL);
            isLiveCriteria = isLiveCriteria.and(new Criteria(Column.getColumn("AzureFullbackupInfo", "STATUS"),ArchiveConstants.FullbackupStatus.ReadOnly.getId(),QueryConstants.NOT_EQUAL));
            isLiveCriteria = isLiveCriteria.and(new Criteria(Column.getColumn("AzureFullbackupInfo", "STATUS"),ArchiveConstants.FullbackupStatus.Archived_And_ReadOnly.getId(),QueryConstants.NOT_EQUAL));

            criteria = criteria.and(isLiveCriteria);

            // Without a LABEL key no time filter is applied at all, even when START_TIME and
            // END_TIME are present in params.
            if(params.has("LABEL")){

                // A named label is turned into concrete START_TIME and END_TIME strings by
                // DateUtil and written back into params, so the caller's object is changed;
                // "Custom Range" and an empty label keep the START_TIME and END_TIME the caller
                // sent.
                if(!params.getString("LABEL").equals( "Custom Range") && !params.getString("LABEL").equals("")) {
                    String filterLabel = params.getString("LABEL");
                    JSONObject actualDate =  DateUtil.getDateWithLabel(filterLabel);
                    LogWriter.azure.info("parent start:" + filterLabel + " " + actualDate.getString("START_TIME"));
                    LogWriter.azure.info("parent end:" + filterLabel + " " + actualDate.getString("END_TIME"));
                    params.put("START_TIME",actualDate.getString("START_TIME"));
                    params.put("END_TIME", actualDate.getString("END_TIME"));
                }
                // Both bounds must be non-empty for the window to apply; they are parsed with the
                // pattern yyyy-MM-dd HH:mm in the JVM's default time zone, and a string in another
                // shape throws ParseException, which ends in the outer catch.
                if (!params.getString("START_TIME").equals("") && !params.getString("END_TIME").equals("")) {
                    Timestamp startTime = new Timestamp(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(params.getString("START_TIME")).getTime());
                    Timestamp endTime = new Timestamp(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(params.getString("END_TIME")).getTime());
                    // Only the hour is checked: an end of 00:00 on some day becomes 23:59:59 of
                    // that same day, so a picked end day is included in full; an end of 00:30
                    // likewise moves to 00:29:59 of the following day.
                    if (endTime.getHours() == 0) {
                        endTime.setTime(endTime.getTime() + TimeUnit.DAYS.toMillis(1) - TimeUnit.SECONDS.toMillis(1));
                    }
                    // Both bounds are inclusive and are compared with the operation's START_TIME.
                    Criteria childStartTimeCriteria = new Criteria(Column.getColumn("AzureOperations", "START_TIME"), startTime, QueryConstants.GREATER_EQUAL);
                    Criteria childEndTimeCriteria = new Criteria(Column.getColumn("AzureOperations", "START_TIME"), endTime, QueryConstants.LESS_EQUAL);
                    criteria = criteria.and(childStartTimeCriteria).and(childEndTimeCriteria);
                }
            }

            query.setCriteria(criteria);
            // Rows come back in descending OPERATION_ID order from the sort column added at the
            // top.
            DataObject obj = CommonUtil.getPersistence().get(query);
            Iterator iterator = obj.getRows("AzureOperations");
            JSONArray jsonArray = new JSONArray();
            while(iterator.hasNext())
            {
                Row customAttrRow = (Row)iterator.next();
                JSONObject accountInfo = new JSONObject();

                Long tenantId = (Long) customAttrRow.get("TENANT_ID");
                accountInfo.put("TENANT_ID",tenantId);
                accountInfo.put("OPERATION_ID",(Long) customAttrRow.get("OPERATION_ID"));
                accountInfo.put("OPERATION_TYPE",(Integer) customAttrRow.get("OPERATION_TYPE"));
                accountInfo.put("OBJECT_COUNT", (Long) customAttrRow.get("OBJECT_COUNT"));
                accountInfo.put("START_TIME",DateTimeUtil.formatDate((Timestamp) customAttrRow.get("START_TIME")));
                // A stored duration of 0 is formatted as 1, so the list never reports a zero
                // duration.
                accountInfo.put("DURATION", GeneralUtil.formatTimeUnit(((Long) customAttrRow.get("DURATION"))==0?1:(Long) customAttrRow.get("DURATION")));
                accountInfo.put("STATUS",(Integer) customAttrRow.get("STATUS"));
                accountInfo.put("STATUS_MSG",customAttrRow.get("STATUS_MSG"));
                accountInfo.put("INITIATOR",customAttrRow.get("INITIATOR"));

                jsonArray.put(accountInfo);
            }
            result.put("BACKUP_OPERATIONS",jsonArray);
        } catch (Exception e) {
            LogWriter.azure.severe("AzureRestoreUtil.getBackupList() " + LogWriter.getStackTrace(e));
        }
        return result;
    }

    /**
     * Finds one backup operation for params TENANT_ID and returns its id, formatted time and
     * object count as BACKUP_OPERATION_ID, BACKUP_TIME and BACKUP_OBJECT_COUNT with NO_VALUE
     * false, or just NO_VALUE true when nothing matches. params must hold initial and
     * backupOperationId, and also operation when initial is false; a missing key raises
     * JSONException before anything is put, so the result is then an empty object.
     */
    public static JSONObject getLatestBackupOperation(JSONObject params)
    {

        JSONObject retVal = new JSONObject();
        try {
            // false means descending OPERATION_ID, so the first row read is the highest matching
            // id; only a forward step in non-initial mode flips it to ascending.
            boolean sort = false;
            SelectQuery query = new SelectQueryImpl(Table.getTable("AzureOperations"));

            query.addSelectColumn(Column.getColumn("AzureOperations","OPERATION_ID"));
            query.addSelectColumn(Column.getColumn("AzureOperations","START_TIME"));
            query.addSelectColumn(Column.getColumn("AzureOperations","OBJECT_COUNT"));
            Criteria criteria = new Criteria(Column.getColumn("AzureOperations", "OPERATION_TYPE"),AzureConstants.AzureOperationType.FULL_BACKUP.ordinal(), QueryConstants.EQUAL);
            criteria = criteria.or(new Criteria(Column.getColumn("AzureOperations", "OPERATION_TYPE"),AzureConstants.AzureOperationType.INCREMENTAL_BACKUP.ordinal(), QueryConstants.EQUAL));
            criteria = criteria.or(new Criteria(Column.getColumn("AzureOperations", "OPERATION_TYPE"),AzureConstants.AzureOperationType.INIT_BACKUP.ordinal(), QueryConstants.EQUAL));
            // Only retention-deleted and running operations are excluded here, as in the
            // long-argument overload; FAILED ones remain eligible, unlike in getBackupList.
            Criteria criteria1 = new Criteria(Column.getColumn("AzureOperations", "STATUS"),AzureConstants.AzureOperationStatus.DELETED_IN_RETENTION.ordinal(), QueryConstants.NOT_EQUAL);
            criteria1 = criteria1.and(new Criteria(Column.getColumn("AzureOperations", "STATUS"),AzureConstants.AzureOperationStatus.RUNNING.ordinal(), QueryConstants.NOT_EQUAL));
            criteria = criteria.and(criteria1);
            criteria = criteria.and(new Criteria(Column.getColumn("AzureOperations", "OBJECT_COUNT"),0,QueryConstants.GREATER_THAN));

            // In initial mode a backupOperationId of -1 applies no id filter and, with the
            // descending sort, picks the tenant's latest backup; any other id selects that backup.
            if( params.getBoolean("initial"))
            {
                if(params.getLong("backupOperationId") != -1)
                {
                    criteria = criteria.and(new Criteria(Column.getColumn("AzureOperations","OPERATION_ID"),params.getLong("backupOperationId"),QueryConstants.EQUAL));
                }
            }
            else {
                // Non-initial mode steps from backupOperationId: operation 0 asks for smaller ids
                // in descending order, so the first row is the nearest earlier backup; any other
                // value asks for larger ids in ascending order, giving the nearest later one. With
                // backups 5, 8 and 12 and backupOperationId 8, operation 0 returns 5 and operation
                // 1 returns 12.
                sort=params.getInt("operation") != 0;
                criteria = criteria.and(new Criteria(Column.getColumn("AzureOperations","OPERATION_ID"),params.getLong("backupOperationId"),params.getInt("operation") == 0 ? QueryConstants.LESS_THAN : QueryConstants.GREATER_THAN));

            }
            criteria = criteria.and(new Criteria(Column.getColumn("AzureOperations","TENANT_ID"),params.getLong("TENANT_ID"),QueryConstants.EQUAL));

            query.setCriteria(criteria);

            SortColumn sortclmn = new SortColumn("AzureOperations", "OPERATION_ID", sort);
            query.addSortColumn(sortclmn);

            Connection connection = null;
            DataSet dataSet = null;
            try {

                // Runs the query on a raw connection and DataSet and reads values by position,
                // matching the order of the three select columns added above: id, start time,
                // object count.
                connection = RelationalAPI.getInstance().getConnection();
                dataSet = RelationalAPI.getInstance().executeQuery(query, connection);

                // Only the first row is read, so the sort direction chosen above decides which
                // backup is returned.
                if(dataSet.next()){
                    retVal.put("NO_VALUE",false);
                    retVal.put("BACKUP_OPERATION_ID",dataSet.getAsLong(1));
                    retVal.put("BACKUP_TIME",DateTimeUtil.formatDate((Timestamp) dataSet.getAsTimestamp(2)));
                    retVal.put("BACKUP_OBJECT_COUNT", dataSet.getAsLong(3));
                } else {
                    retVal.put("NO_VALUE", true);
                }
            }
            catch (Exception e) {
                LogWriter.azure.severe("AzureRestoreUtil.getLatestBackupOperation " + LogWriter.getStackTrace(e));
            }
            finally {
                // Runs whether or not the query failed, handing both the data set and the
                // connection to DBUtil for closing.
                DBUtil.closeDataSetAndConnection(dataSet, connection);
            }
        }catch (JSONException e) {
            LogWriter.azure.severe("AzureRestoreUtil.getLatestBackupOperation " + LogWriter.getStackTrace(e));
        }

        return retVal;
    }

    /**
     * Returns the highest OPERATION_ID among the tenant's backups that pass the shared filter
     * (full, incremental or initial type, not retention-deleted or running, object count above 0),
     * or 0 when there is none or the query fails.
     */
    public static long getLatestBackupOperation(long tenantId)
    {

        long backupId = 0;
        try {

            SelectQuery query = new SelectQueryImpl(Table.getTable("AzureOperations"));

            query.addSelectColumn(Column.getColumn("AzureOperations","OPERATION_ID"));

            Criteria criteria = new Criteria(Column.getColumn("AzureOperations", "OPERATION_TYPE"),AzureConstants.AzureOperationType.FULL_BACKUP.ordinal(), QueryConstants.EQUAL).or(new Criteria(Column.getColumn("AzureOperations", "OPERATION_TYPE"),AzureConstants.AzureOperationType.INCREMENTAL_BACKUP.ordinal(), QueryConstants.EQUAL)).or(new Criteria(Column.getColumn("AzureOperations", "OPERATION_TYPE"),AzureConstants.AzureOperationType.INIT_BACKUP.ordinal(), QueryConstants.EQUAL));
            Criteria statusCriteria =  new Criteria(Column.getColumn("AzureOperations", "STATUS"),AzureConstants.AzureOperationStatus.DELETED_IN_RETENTION.ordinal(), QueryConstants.NOT_EQUAL).and(new Criteria(Column.getColumn("AzureOperations", "STATUS"),AzureConstants.AzureOperationStatus.RUNNING.ordinal(), QueryConstants.NOT_EQUAL));
            criteria = criteria.and(statusCriteria);
            criteria = criteria.and(new Criteria(Column.getColumn("AzureOperations", "TENANT_ID"),tenantId, QueryConstants.EQUAL)).and(new Criteria(Column.getColumn("AzureOperations", "OBJECT_COUNT"),0,QueryConstants.GREATER_THAN));
            query.setCriteria(criteria);

            // Descending order puts the newest id in the first row, which is the only one read.
            query.addSortColumn(new SortColumn("AzureOperations", "OPERATION_ID", false));

            DataObject dataObject = CommonUtil.getPersistence().get(query);
            Row row =dataObject.getFirstRow("AzureOperations");
            // With no matching row, reading the first row fails and the catch leaves backupId at
            // 0, so callers get 0 for both no backup and a failed query.
            backupId = (Long)row.get("OPERATION_ID");
        }catch (Exception e) {
            LogWriter.azure.severe("AzureRestoreUtil.getLatestBackupOperation " + LogWriter.getStackTrace(e));
        }
        return backupId;
    }

    /**
     * Builds the current values of one relation attribute for an object: the object's current GUID
     * comes from ObjCurrentDataCache, its related objects are fetched from Graph through
     * getCurrentValue, and each becomes an entry with OBJECT_NAME and OBJECT_TYPE under
     * CURRENT_DATA. Any failure is logged and returns an object without CURRENT_DATA.
     */
    public static JSONObject getCurrentRelationData(Long tenantId,Long objectId,AzureAttribute azureAttribute){
        JSONObject retVal = new JSONObject();
        try {
            String currentObjectGuid = ObjCurrentDataCache.getObjectCurrentGUID(tenantId, objectId);
            JSONObject currentValue = getCurrentValue(tenantId, currentObjectGuid, azureAttribute, false);
            // getCurrentValue logs Graph errors and still returns a value array, so a failed fetch
            // shows here as fewer or no entries rather than an exception.
            JSONArray currentValueJsonArray = currentValue.getJSONArray("value");
            JSONArray liveJsonArray = new JSONArray();

            for(int index=0;index<currentValueJsonArray.length();index++) {
                JSONObject jsonObject = new JSONObject();
                JSONObject currentJsonData = currentValueJsonArray.getJSONObject(index);
                jsonObject.put("OBJECT_NAME", currentJsonData.optString("displayName"));
                // The relation type, and so the object type, depends only on azureAttribute, so
                // every entry gets the same OBJECT_TYPE even though it is recomputed on each pass.
                int relationType = AzureConstants.ForwardRelation.parse(azureAttribute).getId();
                int objectType;
                // For a forward relation the related objects take the object type of its backward
                // relation, with SUBSCRIBED_SKU used when the forward relation has no backward
                // one; otherwise the type is the one the parsed forward relation names itself.
                if (azureAttribute.isForwardRelational()) {
                    AzureConstants.BackwardRelation backwardRelation = AzureConstants.ForwardRelation.parse(relationType).getBackwardRelation();
                    objectType = backwardRelation != null ? backwardRelation.getAzureObjectType().ordinal() : AzureConstants.AzureObjectType.SUBSCRIBED_SKU.ordinal();
                } else {
                    objectType = AzureConstants.ForwardRelation.parse(relationType).getAzureObjectType().ordinal();
                }
                jsonObject.put("OBJECT_TYPE", objectType);
                liveJsonArray.put(jsonObject);
            }
            retVal.put("CURRENT_DATA",liveJsonArray);
        }catch (Exception e){
            LogWriter.azure.severe("AzureRestoreUtil.getCurrentRelationData() " + LogWriter.getStackTrace(e));
        }
        return retVal;
    }

    /**
     * Fetches the current related objects of one object from Microsoft Graph for the relation
     * given by azureAttribute's attribute id and returns them as a list under value; entries are
     * Graph's own objects except for managers and licenses, which are reduced to a displayName.
     * With countNeeded true it returns only TOTAL_COUNT instead. Graph failures are logged and the
     * entries collected so far are returned, possibly none.
     */
    public static JSONObject getCurrentValue(Long tenantId,String objectGuid,AzureAttribute azureAttribute,boolean countNeeded) {
        int relationId = azureAttribute.getAttributeId();
        JSONObject finalJSONObject =null;
        List<Object> finalResponseJson = new ArrayList<>();
        try {
            // An attribute id matching none of the branches below leaves the request path empty,
            // and that empty path is still sent.
            String customRequest = "";
            if (relationId == AzureConstants.ForwardRelation.USER_MANAGERS.getId()) {
                customRequest = "/users/" + objectGuid + "/manager/microsoft.graph.user?$select=displayName,id";
            } else if (relationId == AzureConstants.ForwardRelation.USER_LICENSES.getId()) {
                customRequest = "/users/" + objectGuid + "/assignedLicenses";
            } else if (relationId == AzureConstants.ForwardRelation.GROUP_LICENSES.getId()) {
                customRequest = "/groups/" + objectGuid + "/assignedLicenses";
            } else if (relationId == AzureConstants.ForwardRelation.GROUP_MEMBERS_USER.getId()) {
                customRequest = "/groups/" + objectGuid + "/members/microsoft.graph.user?$select=displayName,id";
            } else if (relationId == AzureConstants.ForwardRelation.GROUP_MEMBERS_GROUP.getId()) {
                customRequest = "/groups/" + objectGuid + "/members/microsoft.graph.group?$select=displayName,id";
            } else if (relationId == AzureConstants.ForwardRelation.GROUP_MEMBERS_DEVICE.getId()) {
                customRequest = "/groups/" + objectGuid + "/members/microsoft.graph.device?$select=displayName,id";
            } else if (relationId == AzureConstants.ForwardRelation.GROUP_OWNERS.getId()) {
                customRequest = "/groups/" + objectGuid + "/owners/microsoft.graph.user?$select=displayName,id";
            } else if (relationId == AzureConstants.ForwardRelation.DIRECTORY_ROLE_MEMBERS_USER.getId()) {
                customRequest = "/directoryRoles/" + objectGuid + "/members/microsoft.graph.user?$select=displayName,id";
            } else if (relationId == AzureConstants.ForwardRelation.DIRECTORY_ROLE_MEMBERS_GROUP.getId()) {
                customRequest = "/directoryRoles/" + objectGuid + "/members/microsoft.graph.group?$select=displayName,id";
            } else if (relationId == AzureConstants.ForwardRelation.ADMINUNIT_MEMBERS_USER.getId()) {
                customRequest = "/directory/administrativeUnits/" + objectGuid + "/members/microsoft.graph.user?$select=displayName,id";
            } else if (relationId == AzureConstants.ForwardRelation.ADMINUNIT_MEMBERS_GROUP.getId()) {
                customRequest = "/directory/administrativeUnits/" + objectGuid + "/members/microsoft.graph.group?$select=displayName,id";
            } else if (relationId == AzureConstants.ForwardRelation.ADMINUNIT_MEMBERS_DEVICE.getId()) {
                customRequest = "/directory/administrativeUnits/" + objectGuid + "/members/microsoft.graph.device?$select=displayName,id";
            } else if (relationId == AzureConstants.ForwardRelation.APP_OWNERS.getId()) {
                customRequest = "/applications/" + objectGuid + "/owners/microsoft.graph.user?$select=displayName,id";
            } else if (relationId == AzureConstants.ForwardRelation.APP_OWNERS_SERVICE_PRINCIPAL.getId()) {
                customRequest = "/servicePrincipals/" + objectGuid + "/owners/microsoft.graph.user?$select=displayName,id";
            } else if (relationId == AzureConstants.BackwardRelation.DIRECT_REPORTS.getId()) {
                customRequest = "/users/" + objectGuid + "/directReports/microsoft.graph.user?$select=displayName,id";
            } else if (relationId == AzureConstants.BackwardRelation.USER_MEMBER_OF.getId()) {
                customRequest = "/users/" + objectGuid + "/memberOf/microsoft.graph.group?$select=displayName,id";
            } else if (relationId == AzureConstants.BackwardRelation.GROUP_MEMBER_OF.getId()) {
                customRequest = "/groups/" + objectGuid + "/memberOf/microsoft.graph.group?$select=displayName,id";
            } else if (relationId == AzureConstants.BackwardRelation.DEVICE_MEMBER_OF.getId()) {
                customRequest = "/devices/" + objectGuid + "/memberOf/microsoft.graph.group?$select=displayName,id";
            } else if (relationId == AzureConstants.BackwardRelation.GROUP_OWNER_OF.getId()) {
                customRequest = "/users/" + objectGuid + "/ownedObjects/microsoft.graph.group?$select=displayName,id";
            } else if (relationId == AzureConstants.BackwardRelation.DIRECTORY_ROLES_ASSIGNED_USER.getId()) {
                customRequest = "/users/" + objectGuid + "/transitiveMemberOf/microsoft.graph.directoryRole?$select=displayName,id";
            } else if (relationId == AzureConstants.BackwardRelation.DIRECTORY_ROLES_ASSIGNED_GROUP.getId()) {
                customRequest = "/groups/" + objectGuid + "/transitiveMemberOf/microsoft.graph.directoryRole?$select=displayName,id";
            } else if (relationId == AzureConstants.BackwardRelation.USER_MEMBER_OF_ADMINUNIT.getId()) {
                customRequest = "/users/" + objectGuid + "/memberOf/microsoft.graph.administrativeUnit?$select=displayName,id";
            } else if (relationId == AzureConstants.BackwardRelation.GROUP_MEMBER_OF_ADMINUNIT.getId()) {
                customRequest = "/groups/" + objectGuid + "/memberOf/microsoft.graph.administrativeUnit?$select=displayName,id";
            } else if (relationId == AzureConstants.BackwardRelation.DEVICE_MEMBER_OF_ADMINUNIT.getId()) {
                customRequest = "/devices/" + objectGuid + "/memberOf/microsoft.graph.administrativeUnit?$select=displayName,id";
            } else if (relationId == AzureConstants.BackwardRelation.APP_OWNER_OF.getId()) {
                customRequest = "/users/" + objectGuid + "/ownedObjects/microsoft.graph.application?$select=displayName,id";
            } else if (relationId == AzureConstants.BackwardRelation.APP_OWNER_OF_SERVICE_PRINCIPAL.getId()) {
                customRequest = "/users/" + objectGuid + "/ownedObjects/microsoft.graph.servicePrincipal?$select=displayName,id";
            }
            try {
                // Asks Graph for a total through $count with eventual consistency; when counting,
                // the method returns before any entries are gathered.
                if (countNeeded) {
                    customRequest = customRequest + "&$count=true" + "&consistencyLevel=eventual";
                }
                GraphServiceClient graphServiceClient = GraphClientManager.getInstance().getClient(tenantId);
                JsonObject responseJson = GraphClientManager.customRequest(graphServiceClient, tenantId, customRequest);
                JSONObject modifiedResponseJSON = new JSONObject(responseJson.toString());
                // When counting, @odata.count is returned if Graph sent it; otherwise a manager
                // counts as 1, because its request returns one object rather than a collection,
                // and every other relation counts as 0.
                if (countNeeded) {
                    if (modifiedResponseJSON.has("@odata.count")) {
                        return new JSONObject().put("TOTAL_COUNT",modifiedResponseJSON.optLong("@odata.count"));
                    } else {
                        return relationId==AzureConstants.ForwardRelation.USER_MANAGERS.getId() ? new JSONObject().put("TOTAL_COUNT",1L) : new JSONObject().put("TOTAL_COUNT",0L);
                    }
                }

                // The manager request returns a single user object, so its displayName is wrapped
                // into a one-entry list.
                if (relationId == AzureConstants.ForwardRelation.USER_MANAGERS.getId()) {
                    JSONArray tempJsonArray = new JSONArray();
                    tempJsonArray.put(new JSONObject().put("displayName",modifiedResponseJSON.getString("displayName")));
                    finalResponseJson.addAll(JSONArrayUtil.jsonArrayToArrayList(tempJsonArray));
                } else if (relationId == AzureConstants.ForwardRelation.USER_LICENSES.getId() || relationId == AzureConstants.ForwardRelation.GROUP_LICENSES.getId()) {
                    JSONArray tempJsonArray = new JSONArray();
                    Set<String> skuIDs = new HashSet<>();
                    if (modifiedResponseJSON.has("value")) {
                        JSONArray jsonArray = modifiedResponseJSON.getJSONArray("value");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject license = jsonArray.getJSONObject(i);
                            String skuId = license.getString("skuId");
                            skuIDs.add(skuId);
                        }
                        // A second Graph call on the same client lists the tenant's subscribed
                        // SKUs; an assigned skuId absent from that list gets no entry.
                        customRequest = "/subscribedSkus?$select=skuId,skuPartNumber";
                        JsonObject licenseJson = GraphClientManager.customRequest(graphServiceClient, tenantId, customRequest);
                        JSONObject modifiedLicenseJSON = new JSONObject(licenseJson.toString());
                        JSONArray subscribedSKUArray = modifiedLicenseJSON.getJSONArray("value");
                        for (int i = 0; i < subscribedSKUArray.length(); i++) {
                            JSONObject license = subscribedSKUArray.getJSONObject(i);
                            String skuId = license.getString("skuId");
                            if (skuIDs.contains(skuId)) {
                                JSONObject tempJsonObject = new JSONObject();
                                tempJsonObject.put("displayName", license.optString("skuPartNumber"));
                                tempJsonArray.put(tempJsonObject);
                            }
                        }

                    }
                    finalResponseJson.addAll(JSONArrayUtil.jsonArrayToArrayList(tempJsonArray));
                } else {
                    // Every other relation returns a collection whose value array is copied as is,
                    // so entries keep the id and displayName fields selected in the path.
                    finalResponseJson.addAll(JSONArrayUtil.jsonArrayToArrayList(modifiedResponseJSON.getJSONArray("value")));
                }
                // Follows paging from the first response: each @odata.nextLink is fetched in turn
                // and its value entries appended until a page has no next link. For license
                // relations the links followed belong to the assignedLicenses response, and those
                // pages are appended without SKU name matching.
                while (responseJson.has("@odata.nextLink")) {
                    String nextLink = responseJson.get("@odata.nextLink").toString();
                    // The link is read from Gson's JSON rendering of a string, so its last
                    // character is the closing quote; the call drops that quote and the first 33
                    // characters and sends the rest to customRequest as the request path.
                    nextLink = nextLink.substring(33, nextLink.length() - 1);
                    responseJson = GraphClientManager.customRequest(graphServiceClient, tenantId, nextLink);
                    JSONObject tempModifiedResponseJSON = new JSONObject(responseJson.toString());
                    if (tempModifiedResponseJSON.has("value")) {
                        finalResponseJson.addAll(JSONArrayUtil.jsonArrayToArrayList(tempModifiedResponseJSON.getJSONArray("value")));
                    }
                }
            } catch (Exception e) {
                String errorMsg;
                if (e.getCause() != null) {
                    errorMsg = e.getCause().getMessage();
                } else {
                    errorMsg = e.toString();
                }
                LogWriter.azure.severe("Exception in getCurrentValue, Description = " + errorMsg);
            }
        }catch (Exception e){
            String errorMsg;
            if (e.getCause() != null) {
                errorMsg = e.getCause().getMessage();
            } else {
                errorMsg = e.toString();
            }
            LogWriter.azure.severe("Exception in getCurrentValue, Description = " + errorMsg);
            throw e;
        }
        // On a normal return the list is put under value even when empty, so callers can read
        // value without checking for the key.
        finalJSONObject = new JSONObject();
        finalJSONObject.put("value",finalResponseJson);
        return finalJSONObject;
    }

    /**
     * Returns one page of up to 100 deleted objects for parms TENANT, newest BACKUP_ID first,
     * under OBJECTS, each with its ids, name, type, backup id, backup time and a days-left value
     * worked out from DELETED_TIME. With IS_COUNT_NEEDED true it adds TOTAL_ITEMS_COUNT from
     * getTotalDeletedObjectsCount using the same type filter. When the tenant's table does not
     * exist, OBJECTS is an empty array and no count is added; query errors propagate.
     */
    public static JSONObject getDeletedObjectsData(JSONObject parms) throws Exception {
        JSONObject result = new JSONObject();
        Long tenantId = parms.getLong("TENANT");

        JSONArray jsonArray = new JSONArray();

        String tableName = AZURE_OBJ_CURRENT_DATA.getTableName(tenantId);

        if(DBUtil.isTableExists(tableName)) {
            SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
            // Joins each data row to the AzureOperations row whose OPERATION_ID equals its
            // BACKUP_ID, so the backup's START_TIME can be reported as BACKUP_VERSION.
            Criteria cri = new Criteria(Column.getColumn(tableName, "BACKUP_ID"), Column.getColumn("AzureOperations", "OPERATION_ID"), QueryConstants.EQUAL);
            Join join = new Join(tableName, "AzureOperations", cri, 2);
            query.addJoin(join);

            query.addSelectColumn(Column.getColumn(tableName,"OBJECT_ID"));
            query.addSelectColumn(Column.getColumn(tableName,"OBJECT_GUID"));
            query.addSelectColumn(Column.getColumn(tableName, "OBJECT_NAME"));
            query.addSelectColumn(Column.getColumn(tableName, "OBJECT_TYPE"));
            query.addSelectColumn(Column.getColumn(tableName, "BACKUP_ID"));
            query.addSelectColumn(Column.getColumn("AzureOperations", "START_TIME"));
            query.addSelectColumn(Column.getColumn(tableName, "CHANGE_TYPE"));
            query.addSelectColumn(Column.getColumn(tableName, "DELETED_TIME"));

            // Only rows whose CHANGE_TYPE equals the DELETED id are listed, and SUBSCRIBED_SKU
            // rows are always excluded.
            Criteria deletedCriteria = new Criteria(Column.getColumn(tableName, "CHANGE_TYPE"), AzureConstants.ChangeType.DELETED.getId(), QueryConstants.EQUAL);
            deletedCriteria = deletedCriteria.and(new Criteria(Column.getColumn(tableName, "OBJECT_TYPE"), new int[]{AzureConstants.AzureObjectType.SUBSCRIBED_SKU.ordinal()}, QueryConstants.NOT_IN));

            // An OBJECT_TYPE of 0 or below lists every type; a positive value lists only that
            // exact stored type.
            if (parms.getLong("OBJECT_TYPE") > 0) {
                deletedCriteria = deletedCriteria.and(new Criteria(Column.getColumn(tableName, "OBJECT_TYPE"), parms.getLong("OBJECT_TYPE"), QueryConstants.EQUAL));
            }
            query.setCriteria(deletedCriteria);
            query.addSortColumn(new SortColumn(tableName, "BACKUP_ID", false));
            // Pages hold 100 rows and PAGE is zero-based: PAGE 0 reads rows 1 to 100 and PAGE 2
            // reads rows 201 to 300.
            query.setRange(new Range(parms.getInt("PAGE") * 100 + 1, 100));
            CustomViewRequest cvRequest = new CustomViewRequest(query);
            // The page is read through the TableViewManager custom view, whose table model holds
            // the select columns by position.
            CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
            ViewData viewData = cvManager.getData(cvRequest);
            CVTableModel model = (CVTableModel) viewData.getModel();
            int rowcount = model.getRowCount();
            // Model columns are read by index in the order the select columns were added: 0
            // OBJECT_ID, 1 OBJECT_GUID, 2 OBJECT_NAME, 3 OBJECT_TYPE, 4 BACKUP_ID, 5 the
            // operation's START_TIME, 6 CHANGE_TYPE, 7 DELETED_TIME; adding or reordering a select
            // column shifts all of these.
            for (int i = 0; i < rowcount; i++) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("OBJECT_ID", model.getValueAt(i, 0));
                jsonObject.put("OBJECT_GUID", model.getValueAt(i, 1));
                jsonObject.put("OBJECT_NAME", model.getValueAt(i, 2));
                int objectType = (int) model.getValueAt(i, 3);
                // Hybrid and guest users are reported as plain USER, so callers see a single user
                // type.
                if (AzureConstants.AzureObjectType.isHybridOrGuestUser(objectType)) {
                    objectType = AzureConstants.AzureObjectType.USER.ordinal();
                }
                jsonObject.put("OBJECT_TYPE", objectType);
                jsonObject.put("BACKUP_ID", model.getValueAt(i, 4));
                jsonObject.put("BACKUP_VERSION", DateTimeUtil.formatDate((Timestamp) model.getValueAt(i, 5)));
                jsonObject.put("CHANGE_TYPE", model.getValueAt(i, 6));
                // A stored DELETED_TIME of "-" is passed through as "-"; any other value is parsed
                // with the pattern yyyy-MM-dd'T'HH:mm:ss.
                if (!model.getValueAt(i, 7).equals("-")) {
                    // Days left is 30 minus the whole days between DELETED_TIME and the current
                    // UTC time, taken as an absolute difference: deleted 12 days 5 hours ago gives
                    // 12 whole days and "18 days"; 31 days ago gives -1 and "-"; exactly 30 whole
                    // days ago still shows "0 days".
                    long currentTime = DateTimeUtil.parseDate("yyyy-MM-dd HH:mm", DateTimeUtil.getCurrentTimeUTC()).getTime();
                    long deletedTime = DateTimeUtil.parseDate("yyyy-MM-dd'T'HH:mm:ss", model.getValueAt(i, 7).toString()).getTime();
                    long res = deletedTime - currentTime;
                    if (res < 0) {
                        res = res * -1;
                    }
                    int daysLeft = (int) (res / (24 * 60 * 60 * 1000));
                    daysLeft = 30 - daysLeft;
                    if (daysLeft < 0) {
                        jsonObject.put("DELETED_TIME", "-");
                    } else {
                        jsonObject.put("DELETED_TIME", Integer.toString(daysLeft) + " days");
                    }
                } else {
                    jsonObject.put("DELETED_TIME", "-");
                }
                jsonArray.put(jsonObject);
            }

            // The count runs as a separate query without the join or the paging, over all matching
            // rows.
            if (parms.getBoolean("IS_COUNT_NEEDED")) {
                result.put("TOTAL_ITEMS_COUNT", getTotalDeletedObjectsCount(tableName, parms.getLong("OBJECT_TYPE")));
            }
        }
        result.put("OBJECTS",jsonArray);
        return result;
    }

    /**
     * Counts the deleted rows in the given table with the same filter as getDeletedObjectsData:
     * CHANGE_TYPE equal to the DELETED id, SUBSCRIBED_SKU excluded, and one exact OBJECT_TYPE when
     * objectType is positive. It loads the matching rows into a DataObject and returns its size
     * for the table as is, without the guard getDeletedObjectCount applies.
     */
    public static int getTotalDeletedObjectsCount(String tableName, long objectType) throws Exception{
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
        query.addSelectColumn(Column.getColumn(tableName,"*"));
        Criteria deletedCriteria = new Criteria(Column.getColumn(tableName, "CHANGE_TYPE"), AzureConstants.ChangeType.DELETED.getId(), QueryConstants.EQUAL);
        deletedCriteria = deletedCriteria.and(new Criteria(Column.getColumn(tableName, "OBJECT_TYPE"),new int[]{AzureConstants.AzureObjectType.SUBSCRIBED_SKU.ordinal()},QueryConstants.NOT_IN));
        if(objectType>0){
            deletedCriteria=deletedCriteria.and(new Criteria(Column.getColumn(tableName, "OBJECT_TYPE"),objectType,QueryConstants.EQUAL));
        }
        query.setCriteria(deletedCriteria);
        query.addSortColumn(new SortColumn(tableName, "BACKUP_ID", false));
        query.setRange(new Range(1, -1));
        DataObject dObj = DataAccess.get(query);
        return dObj.size(tableName);
    }

    /**
     * Counts deleted rows of exactly one OBJECT_TYPE; unlike getTotalDeletedObjectsCount, the type
     * is always applied, even when it is 0, and SUBSCRIBED_SKU is not excluded separately.
     */
    public static int getDeletedObjectCount(String tableName,int objectType) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
        query.addSelectColumn(Column.getColumn(tableName,"*"));
        Criteria deletedCriteria = new Criteria(Column.getColumn(tableName, "CHANGE_TYPE"), AzureConstants.ChangeType.DELETED.getId(), QueryConstants.EQUAL);
        deletedCriteria = deletedCriteria.and(new Criteria(Column.getColumn(tableName, "OBJECT_TYPE"),objectType,QueryConstants.EQUAL));
        query.setCriteria(deletedCriteria);
        query.addSortColumn(new SortColumn(tableName, "BACKUP_ID", false));
        query.setRange(new Range(1, -1));
        DataObject dObj = DataAccess.get(query);
        // A size of zero or below, such as a negative size from the data object, is returned as 0.
        if(dObj.size(tableName) > 0){
            return dObj.size(tableName);
        }
        return 0;
    }

    /**
     * Summarises the tenant's tracked object counts from AzureObjectWiseCounts as a JSON string:
     * user totals under USER_OBJECT_DETAILS, one entry per other object type plus a single merged
     * policy entry under OTHER_OBJECT_DETAILS, the overall totals, and IS_ENABLED from the license
     * check. On failure the error is logged and result is returned as far as it was filled, which
     * is an empty object unless the failure came after the totals were added.
     */
    public static String getTotalObjectDetails(Long domainId){
        JSONObject result = new JSONObject();
        try{
            SelectQuery objIdSelectionQuery = new SelectQueryImpl(Table.getTable("AzureObjectWiseCounts"));
            objIdSelectionQuery.addSelectColumn(Column.getColumn("AzureObjectWiseCounts","*"));
            Criteria criteria = new Criteria(Column.getColumn("AzureObjectWiseCounts", "TENANT_ID"),domainId,QueryConstants.EQUAL);
            objIdSelectionQuery.setCriteria(criteria);
            objIdSelectionQuery.addSortColumn(new SortColumn("AzureObjectWiseCounts","OBJECT_TYPE",true));
            DataObject dataObject = CommonUtil.getPersistence().get(objIdSelectionQuery);
            Iterator iterator = dataObject.getRows("AzureObjectWiseCounts");
            JSONObject userObject = new JSONObject();
            userObject.put("TOTAL_USERS",0L);
            userObject.put("ACTIVE_USERS",0L);
            JSONArray otherObjects = new JSONArray();
            JSONObject policyObject = new JSONObject();
            Long totalObjectsCount = 0L;
            Long policyObjectsCount = 0L;
            // With rows present the counts come from them; with no row at all the else branch
            // lists the known types with zero counts so the summary keeps its full layout.
            if(iterator.hasNext()) {
                while(iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    // Rows are sorted by OBJECT_TYPE ascending and each falls into one case: USER
                    // sets the user figures and adds to the total; any policy type adds only to
                    // the policy count, not to the total; SUBSCRIBED_SKU, HYBRID_USER, GUEST_USER
                    // and OTHER are ignored; every remaining type gets its own entry and adds to
                    // the total.
                    if((int)row.get("OBJECT_TYPE") == AzureConstants.AzureObjectType.USER.ordinal()){
                        totalObjectsCount += Long.parseLong(row.get("TRACKED_COUNT").toString());
                        userObject.put("TOTAL_USERS",row.get("TRACKED_COUNT"));
                        userObject.put("ACTIVE_USERS",row.get("ENABLED_COUNT"));
                    }else if(Boolean.valueOf(AzureConstants.AzureObjectType.isPolicy((int)row.get("OBJECT_TYPE")))){
                        //This is for group all the policies into one.
                        policyObjectsCount += Long.parseLong(row.get("TRACKED_COUNT").toString());
                    }else if((int)row.get("OBJECT_TYPE") != AzureConstants.AzureObjectType.SUBSCRIBED_SKU.ordinal()
                            && (int)row.get("OBJECT_TYPE") != AzureConstants.AzureObjectType.HYBRID_USER.ordinal()
                            && (int)row.get("OBJECT_TYPE") != AzureConstants.AzureObjectType.GUEST_USER.ordinal()
                            && (int)row.get("OBJECT_TYPE") != AzureConstants.AzureObjectType.OTHER.ordinal()){
                        totalObjectsCount += Long.parseLong(row.get("TRACKED_COUNT").toString());
                        JSONObject otherObject = new JSONObject();
                        otherObject.put("OBJECT_TYPE",row.get("OBJECT_TYPE"));
                        otherObject.put("OBJECT_NAME",AzureConstants.AzureObjectType.getName((int)row.get("OBJECT_TYPE")));
                        otherObject.put("TOTAL_OBJECTS",row.get("TRACKED_COUNT"));
                        otherObjects.put(otherObject);
                    }
                }
                // All policy types appear as one entry with OBJECT_TYPE 11 and a localized name,
                // carrying the summed policy count.
                RmpResourceBundle resBundle = ResourceBundleMgr.getInstance().getBundle();
                policyObject.put("OBJECT_TYPE",11);
                policyObject.put("OBJECT_NAME",resBundle.getString("rmp.azure.backup_summary.policy"));
                policyObject.put("TOTAL_OBJECTS",policyObjectsCount);
                otherObjects.put(policyObject);
            }else {
                // The zero-count layout skips the same types the row loop ignores or merges, then
                // adds the policy entry with the fixed name Policy instead of the localized one.
                for (AzureConstants.AzureObjectType azureObjectType : AzureConstants.AzureObjectType.getValues()) {
                    if (azureObjectType != AzureConstants.AzureObjectType.OTHER && !AzureConstants.AzureObjectType.isPolicy(azureObjectType.ordinal())
                            && azureObjectType != AzureConstants.AzureObjectType.USER
                            && azureObjectType != AzureConstants.AzureObjectType.HYBRID_USER
                            && azureObjectType != AzureConstants.AzureObjectType.GUEST_USER
                            && azureObjectType != AzureConstants.AzureObjectType.SUBSCRIBED_SKU
                    ) {
                        JSONObject otherObject = new JSONObject();
                        otherObject.put("OBJECT_TYPE", azureObjectType.ordinal());
                        otherObject.put("OBJECT_NAME", AzureConstants.AzureObjectType.getName(azureObjectType.ordinal()));
                        otherObject.put("TOTAL_OBJECTS", 0);
                        otherObjects.put(otherObject);
                    }
                }
                policyObject.put("OBJECT_TYPE",11);
                policyObject.put("OBJECT_NAME","Policy");
                policyObject.put("TOTAL_OBJECTS",0);
                otherObjects.put(policyObject);
            }
            result.put("USER_OBJECT_DETAILS",userObject);
            result.put("OTHER_OBJECT_DETAILS",otherObjects);
            result.put("TOTAL_OBJECTS_COUNT",totalObjectsCount);
            // TOTAL_OTHER_OBJECTS_COUNT is the total without users, plus the policies that the
            // total left out; TOTAL_USERS starts at 0, so a tenant without a USER row still
            // computes. With 40 users, 10 groups, 5 devices and 3 policies, TOTAL_OBJECTS_COUNT is
            // 55 and TOTAL_OTHER_OBJECTS_COUNT is 55 - 40 + 3 = 18.
            result.put("TOTAL_OTHER_OBJECTS_COUNT",(totalObjectsCount-Long.parseLong(userObject.get("TOTAL_USERS").toString()) + policyObjectsCount));
            result.put("IS_ENABLED", BackupSettingsUtil.isLicenseAvailable());
        }catch (Exception e) {
            LogWriter.azure.severe("AzureRestoreUtil.getTotalObjectDetails() " + LogWriter.getStackTrace(e));
        }
        return result.toString();
    }

    /**
     * Returns one zero-based page of up to 100 deleted objects from the tenant's table, newest
     * BACKUP_ID first, with id, type, name and backup id under OBJECTS; hybrid and guest users are
     * reported as USER. It applies no type filter and, unlike getDeletedObjectsData, does not
     * check that the table exists first.
     */
    public static JSONObject getRecycleBinObjects(Long tenantId,int pageNo) throws Exception {
        JSONObject result = new JSONObject();
        String tableName = AZURE_OBJ_CURRENT_DATA.getTableName(tenantId);
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));

        query.addSelectColumn(Column.getColumn(tableName,"OBJECT_ID"));
        query.addSelectColumn(Column.getColumn(tableName,"OBJECT_TYPE"));
        query.addSelectColumn(Column.getColumn(tableName,"OBJECT_NAME"));
        query.addSelectColumn(Column.getColumn(tableName,"BACKUP_ID"));

        // Deleted rows are matched on the ordinal of ChangeType.DELETED;
        // getTotalObjectsCountRecycleBin uses the same value, so its count covers these pages.
        Criteria criteria = new Criteria(Column.getColumn(tableName,"CHANGE_TYPE"),AzureConstants.ChangeType.DELETED.ordinal(),QueryConstants.EQUAL);
        query.setCriteria(criteria);
        query.addSortColumn(new SortColumn(tableName,"BACKUP_ID",false));
        // pageNo 0 covers rows 1 to 100 and pageNo 1 covers rows 101 to 200.
        query.setRange(new Range(pageNo*100+1,100));

        DataObject dataObject = CommonUtil.getPersistence().get(query);
        Iterator iterator = dataObject.getRows(tableName);
        JSONArray jsonArray = new JSONArray();
        while (iterator.hasNext()){
            Row row = (Row)iterator.next();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("OBJECT_ID",row.get("OBJECT_ID"));
            int objectType = (int) row.get("OBJECT_TYPE");
            if(AzureConstants.AzureObjectType.isHybridOrGuestUser(objectType)){
                objectType = AzureConstants.AzureObjectType.USER.ordinal();
            }
            jsonObject.put("OBJECT_TYPE",objectType);
            jsonObject.put("OBJECT_NAME",row.get("OBJECT_NAME"));
            jsonObject.put("BACKUP_ID",row.get("BACKUP_ID"));
            jsonArray.put(jsonObject);
        }
        result.put("OBJECTS",jsonArray);
        return result;
    }

    /**
     * Reads the stored data of one object at one backup and returns its GUID, display name, change
     * type ordinal and, under BACKUP_DATA, the attribute values from the record's aggregated
     * change data keyed by attribute id. When no row has that BACKUP_ID and OBJECT_ID an empty
     * object is returned; query errors propagate.
     */
    public static JSONObject getBackedUpObjectData(Long tenantId,Long objectId,Long backupId,List<Integer> includedAttributeIds,List<Integer> excludedAttributeIdsList) throws Exception {
        JSONObject result = new JSONObject();
        String tableName = AZURE_OBJ_CURRENT_DATA.getTableName(tenantId);
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
        query.addSelectColumn(Column.getColumn(tableName, "*"));
        Criteria criteria = new Criteria(Column.getColumn(tableName, "BACKUP_ID"), backupId, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn(tableName, "OBJECT_ID"), objectId, QueryConstants.EQUAL));
        query.setCriteria(criteria);
        DataObject dataObject = CommonUtil.getPersistence().get(query);
        if(!dataObject.isEmpty())
        {
            // Only the first matching row is turned into a record.
            ObjCurrentInfoRecord infoRecord = new ObjCurrentInfoRecord(dataObject.getFirstRow(tableName));
            JSONObject changeData =infoRecord.getAggregatedChangeData();
            Iterator iterator = changeData.keys();
            JSONObject attributeVsBackupValue = new JSONObject();
            while(iterator.hasNext())
            {
                String attributeId = iterator.next().toString();
                // Keys containing the letter o anywhere are skipped and never reach BACKUP_DATA.
                if(attributeId.contains("o")){
                    continue;
                }
                // The first character of the key is dropped to get the attribute id that is
                // filtered on and used as the BACKUP_DATA key.
                String processedAttrId = attributeId.substring(1);
                // When both lists are null every attribute is kept; otherwise an attribute is kept
                // when includedAttributeIds is empty or contains the id, and
                // excludedAttributeIdsList does not contain it.
                if((includedAttributeIds==null && excludedAttributeIdsList==null) || (includedAttributeIds.size()==0 || includedAttributeIds.contains(processedAttrId))&&(!excludedAttributeIdsList.contains(processedAttrId)))
                {
                    attributeVsBackupValue.put(processedAttrId,changeData.get(attributeId));
                }
            }
            result.put("OBJECT_GUID", infoRecord.getObjectGuid());
            result.put("OBJECT_NAME",infoRecord.getObjectDisplayName());
            result.put("CHANGE_TYPE",infoRecord.getChangeType().ordinal());
            result.put("BACKUP_DATA",attributeVsBackupValue);
        }
        return result;
    }

    public static int getTotalObjectsCountRecycleBin(Long tenantId) throws Exception {
        String tableName = AZURE_OBJ_CURRENT_DATA.getTableName(tenantId);
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
        query.addSelectColumn(Column.getColumn(tableName, "*"));
        Criteria criteria = new Criteria(Column.getColumn(tableName, "CHANGE_TYPE"), AzureConstants.ChangeType.DELETED.ordinal(), QueryConstants.EQUAL);
        query.setCriteria(criteria);
        query.addSortColumn(new SortColumn(tableName, "BACKUP_ID", true));
        query.setRange(new Range(1, -1));
        DataObject dObj = DataAccess.get(query);
        return dObj.size(tableName);
    }

    /**
     * Lists a tenant's rollback operations, newest first, each with its rollback point as TO, its
     * start time in UTC as FROM, status, object count, operation id and initiator, plus FILTER,
     * CHANGE_TYPES and FAILED_COUNT copied from OPERATION_DETAILS when present. Any failure,
     * including one row's unparsable OPERATION_DETAILS, is logged and leaves the result without
     * OPERATIONS.
     */
    public static JSONObject getRollbackOperations(Long tenantId, int filterType){
        JSONObject retVal = new JSONObject();
        try{
            SelectQuery query = new SelectQueryImpl(Table.getTable("AzureOperations"));
            query.addSelectColumn(Column.getColumn("AzureOperations", "*"));
            Criteria criteria = new Criteria(Column.getColumn("AzureOperations", "TENANT_ID"), tenantId,QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("AzureOperations","OPERATION_TYPE"),AzureConstants.AzureOperationType.ROLLBACK.ordinal(),QueryConstants.EQUAL));
            // filterType 0 keeps every status and 1 to 4 pick the failed, in-progress, queued or
            // completed statuses marked below; any other value also applies no status filter.
            if(filterType != 0){
                if(filterType == 1){// Failed
                    Criteria criteria1 = new Criteria(Column.getColumn("AzureOperations","STATUS"),AzureConstants.AzureOperationStatus.BACKUP_FAILED_FOR_ROLLBACK.ordinal(),QueryConstants.EQUAL);
                    criteria1 = criteria1.or(new Criteria(Column.getColumn("AzureOperations","STATUS"),AzureConstants.AzureOperationStatus.INTERRUPTED.ordinal(),QueryConstants.EQUAL));
                    criteria = criteria.and(criteria1);
                }else if(filterType == 2){// In-progress
                    Criteria criteria1 = new Criteria(Column.getColumn("AzureOperations","STATUS"),AzureConstants.AzureOperationStatus.RUNNING.ordinal(),QueryConstants.EQUAL);
                    criteria1 = criteria1.or(new Criteria(Column.getColumn("AzureOperations","STATUS"),AzureConstants.AzureOperationStatus.BACKING_UP_CURRENT_STATE.ordinal(),QueryConstants.EQUAL));
                    criteria = criteria.and(criteria1);
                }else if(filterType == 3){// Queued
                    Criteria criteria1 = new Criteria(Column.getColumn("AzureOperations","STATUS"),AzureConstants.AzureOperationStatus.BACKUP_COMPLETED_FOR_ROLLBACK.ordinal(),QueryConstants.EQUAL);
                    criteria = criteria.and(criteria1);
                }else if(filterType == 4){// Completed
                    Criteria criteria1 = new Criteria(Column.getColumn("AzureOperations","STATUS"),AzureConstants.AzureOperationStatus.COMPLETED.ordinal(),QueryConstants.EQUAL);
                    criteria = criteria.and(criteria1);
                }
            }
            query.setCriteria(criteria);
            query.setRange(new Range(1,-1));
            // Descending OPERATION_ID puts the latest rollback first.
            query.addSortColumn(new SortColumn(Column.getColumn("AzureOperations","OPERATION_ID"),false));
            DataObject obj = CommonUtil.getPersistence().get(query);
            Iterator iterator = obj.getRows("AzureOperations");
            JSONArray jsonArray = new JSONArray();
            while(iterator.hasNext())
            {
                Row row = (Row)iterator.next();
                JSONObject jsonObject = new JSONObject();
                // OPERATION_DETAILS holds JSON text, and ROLLBACK_POINT_TIME must be present in
                // it, since get throws JSONException for a missing key and the whole list is then
                // lost.
                JSONObject operationDetails = new JSONObject(row.get("OPERATION_DETAILS").toString());
                jsonObject.put("TO",operationDetails.get("ROLLBACK_POINT_TIME"));
                jsonObject.put("FROM",
                        DateUtil.getUtcDate((Timestamp) row.get("START_TIME"))
                );
                if(operationDetails.has("FILTER")) {
                    jsonObject.put("FILTER",operationDetails.get("FILTER"));
                }
                jsonObject.put("STATUS",row.get("STATUS"));
                jsonObject.put("OBJECTS_COUNT",row.get("OBJECT_COUNT"));
                if(operationDetails.has("CHANGE_TYPES")) {
                    jsonObject.put("CHANGE_TYPES",operationDetails.get("CHANGE_TYPES"));
                }
                jsonObject.put("OPERATION_ID",row.get("OPERATION_ID"));
                jsonObject.put("INITIATOR",row.get("INITIATOR"));
                if(operationDetails.has("FAILED_COUNT")) {
                    jsonObject.put("FAILED_COUNT",operationDetails.get("FAILED_COUNT"));
                }
                jsonArray.put(jsonObject);
            }
            retVal.put("OPERATIONS",jsonArray);
        }catch (Exception e){
            LogWriter.azure.severe("AzureRestoreUtil.getRollbackOperations() " + LogWriter.getStackTrace(e));
        }
        return retVal;
    }

    /**
     * Counts the tenant's rollbacks still in BACKING_UP_CURRENT_STATE or RUNNING and returns the
     * number under count; an operationId of -1 counts all of them, while any other value counts
     * only the rollback with that id. On failure count is absent from the result.
     */
    public static JSONObject getActiveRollbacksCount(Long tenantId,Long operationId){
        JSONObject retVal = new JSONObject();
        try{
            SelectQuery query = new SelectQueryImpl(Table.getTable("AzureOperations"));
            query.addSelectColumn(Column.getColumn("AzureOperations", "*"));
            Criteria criteria = new Criteria(Column.getColumn("AzureOperations", "TENANT_ID"), tenantId,QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("AzureOperations","OPERATION_TYPE"),AzureConstants.AzureOperationType.ROLLBACK.ordinal(),QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("AzureOperations","STATUS"),new int[]{AzureConstants.AzureOperationStatus.BACKING_UP_CURRENT_STATE.ordinal(),AzureConstants.AzureOperationStatus.RUNNING.ordinal()},QueryConstants.IN));
            if(operationId!=-1){
                criteria = criteria.and(new Criteria(Column.getColumn("AzureOperations","OPERATION_ID"),operationId,QueryConstants.EQUAL));
            }
            query.setCriteria(criteria);
            DataObject obj = CommonUtil.getPersistence().get(query);
            int count = obj.size("AzureOperations");
            // A size of -1 from the data object is reported as 0.
            retVal.put("count",count==-1?0:count);
        }catch (Exception e){
            LogWriter.azure.severe("AzureRestoreUtil.getActiveRollbacksCount() " + LogWriter.getStackTrace(e));
        }
        return retVal;
    }

    /**
     * Returns the highest OPERATION_ID among the tenant's completed full backups, limited to ids
     * at or below backupId when one is given. For full backups 3, 9 and 15 and backupId 12 the
     * result is 9; with a null backupId it is 15. 0 is returned when the query fails or yields no
     * row.
     */
    private static long getFulBackupIdInternal(Long tenantId, Long backupId) {
        Long fullBackupId = 0l;
        Connection connection = null;
        DataSet dataSet = null;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("AzureOperations"));
            // MAX is computed in the database, so a single aggregate row comes back instead of
            // every full backup.
            query.addSelectColumn(Column.getColumn("AzureOperations","OPERATION_ID").maximum());
            Criteria domainCriteria = new Criteria(Column.getColumn("AzureOperations", "TENANT_ID"),tenantId,QueryConstants.EQUAL);
            domainCriteria = domainCriteria.and(new Criteria(Column.getColumn("AzureOperations","OPERATION_TYPE"),AzureConstants.AzureOperationType.FULL_BACKUP.ordinal(),QueryConstants.EQUAL));
            domainCriteria = domainCriteria.and(new Criteria(Column.getColumn("AzureOperations","STATUS"),AzureConstants.AzureOperationStatus.COMPLETED.ordinal(),QueryConstants.EQUAL));
            if(backupId != null)
            {
                domainCriteria = domainCriteria.and(new Criteria(Column.getColumn("AzureOperations","OPERATION_ID"),backupId,QueryConstants.LESS_EQUAL));
            }
            query.setCriteria(domainCriteria);
            connection = RelationalAPI.getInstance().getConnection();
            dataSet = RelationalAPI.getInstance().executeQuery(query, connection);
            // The value is read from the first column of the aggregate row; the finally block
            // still closes the data set and connection after this return.
            if (dataSet.next()) {
                return dataSet.getAsLong(1);
            }
        } catch (Exception e) {
            LogWriter.azure.severe("Exception in AzureBackupUtil.getFulBackupIdInternal(): " + LogWriter.getStackTrace(e));
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return fullBackupId;
    }

    /**
     * backupId is a primitive here, so the upper bound on OPERATION_ID is always applied.
     */
    public static long getFullBackupId(long tenantId, long backupId) {
        return getFulBackupIdInternal(tenantId, backupId);
    }

    /**
     * Passes null as the bound, so the newest completed full backup of the tenant is returned.
     */
    public static Long getLatestFullBackupId(Long tenantId) {
        return getFulBackupIdInternal(tenantId,null);
    }
}
