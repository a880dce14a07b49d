package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.acc.ACCConstants;
import com.adventnet.sym.adsm.common.server.delegation.ADMPGroupDelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.TechnicianHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads and formats schedule sharing rows in ScheduleIdVsLoginIdMapping, where LOGIN_ID -1 marks a
 * schedule shared with all technicians and TECHNICIAN_TYPE tells a technician row from a group
 * row.
 */
public class SchedulerUtil {

     
    /**
     * Returns schedule IDs visible to the technician through sharing; on any failure it prints the
     * trace and returns what was collected so far, possibly empty.
     */
    public static ArrayList<Long> getSharedScheduleList(Long loginId){
        
        ArrayList<Long> sharedScheduleIds =  new ArrayList<Long>();
        try
        {
            // Shared with all technicians (by someone else), with this technician,
            // or with one of the technician's groups

            Criteria criteria = new Criteria(Column.getColumn("ScheduleIdVsLoginIdMapping", "LOGIN_ID"), Long.valueOf(-1L), 0);
            // A share-with-all row is excluded when this technician made it, so a technician's own
            // schedules shared with everyone are not listed as shared with them.
            criteria = criteria.and(new Criteria(Column.getColumn("ScheduleIdVsLoginIdMapping", "SHARED_BY_LOGIN_ID"), loginId, 1));

            Criteria userCriteria = new Criteria(Column.getColumn("ScheduleIdVsLoginIdMapping", "LOGIN_ID"), loginId, 0);
            userCriteria = userCriteria.and(new Criteria(Column.getColumn("ScheduleIdVsLoginIdMapping", "TECHNICIAN_TYPE"), DelegationUtil.TECHNICIAN_USER, 0));
            
         
            ArrayList<Long> mappedGroupIds = getTechnicianGroupIds(loginId); 
            
            Criteria groupCriteria = new Criteria(Column.getColumn("ScheduleIdVsLoginIdMapping", "TECHNICIAN_TYPE"), DelegationUtil.TECHNICIAN_GROUP, 0);
            // If the technician belongs to no group this IN list is empty, so this branch should
            // match no rows and only the first two branches count.
            groupCriteria = groupCriteria.and(new Criteria(Column.getColumn("ScheduleIdVsLoginIdMapping", "LOGIN_ID"), mappedGroupIds.toArray(), 8));
            
            // Rows matching more than one branch come back once, but a schedule shared through
            // several rows (user and group) is added once per row, so the list can hold
            // duplicates.
            criteria = criteria.or(userCriteria).or(groupCriteria);
            
            DataObject dataObj = CommonUtil.getPersistence().get("ScheduleIdVsLoginIdMapping", criteria);
            Iterator it = dataObj.getRows("ScheduleIdVsLoginIdMapping");
            while(it.hasNext()){
                Row row = (Row) it.next();
                Long scheduleId = (Long) row.get("SCHEDULE_ID");
                sharedScheduleIds.add(scheduleId);
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return sharedScheduleIds;        
    }
    
    // Group IDs the given technician is mapped to
    public static ArrayList<Long> getTechnicianGroupIds(Long loginId) throws Exception
    {
        ArrayList<Long> mappedGroupIds = new ArrayList<Long>();
        Criteria criteria = new Criteria(Column.getColumn("LoginIDvsADMPGroupMapping", "LOGIN_ID"), loginId, 0);

        DataObject dataObj = CommonUtil.getPersistence().get("LoginIDvsADMPGroupMapping", criteria);

        if (!dataObj.isEmpty())
        {
            Iterator it = dataObj.getRows("LoginIDvsADMPGroupMapping");
            while (it.hasNext())
            {
                Row row = (Row) it.next();
                mappedGroupIds.add((Long) row.get("GROUP_ID"));
            }
        }
        return mappedGroupIds;
    }
    
    
    /**
     * Schedule IDs this technician shared with anyone, one entry per mapping row, so a schedule
     * shared with three recipients appears three times.
     */
    public static ArrayList<Long> getSharedByMeScheduleList(Long loginId){
        
        ArrayList<Long> sharedScheduleIds =  new ArrayList<Long>();
        try
        {
            Criteria criteria = new Criteria(Column.getColumn("ScheduleIdVsLoginIdMapping", "SHARED_BY_LOGIN_ID"), loginId, 0);

            DataObject dataObj = CommonUtil.getPersistence().get("ScheduleIdVsLoginIdMapping", criteria);
            Iterator it = dataObj.getRows("ScheduleIdVsLoginIdMapping");
            while(it.hasNext()){
                Row row = (Row) it.next();
                Long scheduleId = (Long) row.get("SCHEDULE_ID");
                sharedScheduleIds.add(scheduleId);
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return sharedScheduleIds;        
    }
    
    public static ArrayList<Long> getSharedScheduleTechnicianList(Long scheduleId)
    {
        ArrayList<Long> technicianList = new ArrayList<Long>();
        try
        {
            Criteria criteria = new Criteria(Column.getColumn("ScheduleIdVsLoginIdMapping", "SCHEDULE_ID"), scheduleId, 0);
            DataObject dataObj = CommonUtil.getPersistence().get("ScheduleIdVsLoginIdMapping", criteria);
            Iterator it = dataObj.getRows("ScheduleIdVsLoginIdMapping");
            while (it.hasNext())
            {
                Row row = (Row) it.next();
                Long loginId = (Long) row.get("LOGIN_ID");
                // A -1 row replaces the whole list with all helpdesk technicians; any IDs added
                // before it are dropped, but rows after it still append, so the result depends on
                // row order.
                if (loginId.equals(-1L))
                {
                    technicianList = HelpdeskUtil.getAllHDTs();
                }
                else
                {
                    technicianList.add(loginId);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return technicianList;
    }

    /**
     * Email addresses of everyone a schedule is shared with, counting only accounts whose status
     * is NEW or ACTIVE.
     */
    public static ArrayList getEmailIdsOfSharedScheduleTechnicianList(Long scheduleId)
    {
        ArrayList<String> emailList = new ArrayList<String>();
        Connection connection = null;
        DataSet dataSet = null;
        try
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ScheduleIdVsLoginIdMapping"));
            query.addSelectColumn(Column.getColumn("ScheduleIdVsLoginIdMapping", "SCHEDULE_ID"));
            query.addSelectColumn(Column.getColumn("ScheduleIdVsLoginIdMapping", "LOGIN_ID"));
            query.addSelectColumn(Column.getColumn("AaaUser", "EMAIL_ADDRESS"));
            query.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
            query.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
            query.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID"));
            query.addSelectColumn(Column.getColumn("AaaAccountStatus", "STATUS"));
            query.addSelectColumn(Column.getColumn("AaaAccountStatus", "ACCOUNT_ID"));
            query.addSelectColumn(Column.getColumn("AaaAccount", "ACCOUNT_ID"));
            query.addSelectColumn(Column.getColumn("AaaAccount", "LOGIN_ID"));
            // The joins use a join type code of 1; the -1 mapping row has no matching AaaLogin
            // row, and the criteria below accept it without a status match.
            query.addJoin(new Join("ScheduleIdVsLoginIdMapping", "AaaLogin", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, 1));
            query.addJoin(new Join("AaaLogin", "AaaUser", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1));
            query.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, 1));
            query.addJoin(new Join("AaaAccount", "AaaAccountStatus", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, 1));
            Criteria criteria = new Criteria(Column.getColumn("ScheduleIdVsLoginIdMapping", "SCHEDULE_ID"), scheduleId, 0);

            // The -1 row must pass on its own because it has no account status to test.
            Criteria crit = new Criteria(Column.getColumn("ScheduleIdVsLoginIdMapping", "LOGIN_ID"), Long.valueOf(-1L), 0);
            crit = crit.or(new Criteria(Column.getColumn("AaaAccountStatus", "STATUS"), new String[]{"NEW", "ACTIVE"}, 8));
            criteria = criteria.and(crit);
            query.setCriteria(criteria);
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            while (dataSet.next())
            {
                Long loginId = (Long) dataSet.getValue("LOGIN_ID");
                if (loginId.equals(-1L))
                {
                    // As in the technician list, a -1 row replaces the list collected so far with
                    // the enabled helpdesk technicians' addresses.
                    emailList = HelpdeskUtil.getEmailIdsOfEnabledHDTs();
                }
                else
                {
                    String emailId = (String) dataSet.getValue("EMAIL_ADDRESS");
                    // "-" is skipped along with null and empty as a placeholder address.
                    if (emailId != null && !emailId.equals("") && !emailId.equals("-"))
                    {
                        emailList.add(emailId);
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Returning here still runs the finally block, so the data set and connection are
            // closed on failure too.
            return emailList;
        }
        finally
        {
            // Closes both even when the query failed partway; either may still be null here.
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return emailList;
    }
    
    @SuppressWarnings("unchecked")
    public static JSONObject getSharedScheduleTechniciansWithName(Long scheduleId, JSONObject searchParams)
    {
        JSONObject jsonObj = new JSONObject();
        JSONArray jsonArr = new JSONArray();
        JSONObject curJson = new JSONObject();
        ArrayList loginIdList = new ArrayList();
        ArrayList groupIdList = new ArrayList();
        boolean shareWithALl = false;

        try
        {
            jsonObj.put("shareWithAll", false);

            SelectQuery query = new SelectQueryImpl(Table.getTable("ScheduleIdVsLoginIdMapping"));
            query.addSelectColumn(Column.getColumn("ScheduleIdVsLoginIdMapping", "SCHEDULE_ID"));
            query.addSelectColumn(Column.getColumn("ScheduleIdVsLoginIdMapping", "LOGIN_ID"));
            query.addSelectColumn(Column.getColumn("ScheduleIdVsLoginIdMapping", "TECHNICIAN_TYPE"));
            query.addSelectColumn(Column.getColumn("ScheduleIdVsLoginIdMapping", "PERMISSION"));
            query.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
            query.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID"));
            query.addSelectColumn(Column.getColumn("AaaLogin", "NAME"));
            query.addSelectColumn(Column.getColumn("AaaLogin", "DOMAINNAME"));
            query.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
            query.addSelectColumn(Column.getColumn("AaaUser", "FULL_NAME"));

            query.addJoin(new Join("ScheduleIdVsLoginIdMapping", "AaaLogin", new String[] { "LOGIN_ID" }, new String[] { "LOGIN_ID" }, 1));
            query.addJoin(new Join("AaaLogin", "AaaUser", new String[] { "USER_ID" }, new String[] { "USER_ID" }, 1));

            Criteria criteria = new Criteria(Column.getColumn("ScheduleIdVsLoginIdMapping", "SCHEDULE_ID"), scheduleId, 0);

            // Share-with-all is checked apart from the search, so the flag stays true even when a
            // search would filter the -1 row out.
            Criteria shareWithAllCriteria = new Criteria(Column.getColumn("ScheduleIdVsLoginIdMapping", "LOGIN_ID"), -1, 0);
            shareWithAllCriteria = shareWithAllCriteria.and(criteria);

            Criteria searchCriteria = null;
            String searchText = null;
            if (searchParams != null)
            {
                searchText = searchParams.optString("searchText", "");

                if (!searchText.equals(""))
                {
                    // Wrapping in asterisks makes the pattern match the text anywhere in the full
                    // name or domain name, e.g. "ann" becomes "*ann*".
                    searchText = "*" + searchText + "*";
                    searchCriteria = new Criteria(Column.getColumn("AaaUser", "FULL_NAME"), searchText, 2);
                    searchCriteria = searchCriteria.or(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), searchText, 2));
                }

                String filterBy = searchParams.optString("filterBy", "");
                if (!filterBy.isEmpty())
                {
                    // getString throws when filterBy is given without filterVal; the catch below
                    // then returns only the shareWithAll flag.
                    String filterVal = searchParams.getString("filterVal");
                    // filterBy names a mapping column directly, upper-cased, so it must match a
                    // real ScheduleIdVsLoginIdMapping column.
                    Criteria filterCriteria = new Criteria(Column.getColumn("ScheduleIdVsLoginIdMapping", filterBy.toUpperCase()), filterVal, 0);
                    searchCriteria = searchCriteria == null ? filterCriteria : searchCriteria.and(filterCriteria);
                }

                if (searchCriteria != null)
                {
                    criteria = criteria.and(searchCriteria);
                }
            }

            query.setCriteria(criteria);
            DataObject dataObj = CommonUtil.getPersistence().get("ScheduleIdVsLoginIdMapping", shareWithAllCriteria);
            Iterator it = dataObj.getRows("ScheduleIdVsLoginIdMapping");
            if (it.hasNext())
            {
                jsonObj.put("shareWithAll", true);
            }
            dataObj = CommonUtil.getPersistence().get(query);
            it = dataObj.getRows("ScheduleIdVsLoginIdMapping");
            while (it.hasNext())
            {
                Row row = (Row) it.next();
                Long loginId = (Long) row.get("LOGIN_ID");
                Integer techType = (Integer) row.get("TECHNICIAN_TYPE");
                
                if (!loginId.equals(-1L))
                {
                    // A user-type row for a login that is no longer a technician falls into the
                    // group list along with the real group rows.
                    if (techType.equals(DelegationUtil.TECHNICIAN_USER.intValue()) && TechnicianHandler.isTechnician(loginId))
                    {
                        loginIdList.add(loginId);
                    }
                    else
                        {
                        groupIdList.add(loginId);
                    }
                }
                else
                {
                    shareWithALl = true;
                    // Label and fullName are resource keys, not display text, and are left for the
                    // caller to resolve.
                    curJson.put("label", "admp.reports.sche_report.share_scheduler.all_technicians");
                    curJson.put("value", loginId);
                    curJson.put("type", "User");
                    curJson.put("fullName", "admp.reports.sche_report.share_scheduler.all_technicians");
                    curJson.put("permission", row.get("PERMISSION").toString());
                    jsonArr.put(curJson);
                    jsonObj.put("shareWithAll", true);
                }
            }

            JSONArray jsonArrHDTDetails = getSharedToHDTDetails(loginIdList, groupIdList, dataObj);
            if (jsonArrHDTDetails.length() > 0)
            {
                if (shareWithALl)
                {
                    // The all-technicians entry goes last when other recipients exist; otherwise
                    // jsonArr holds just that entry, or stays empty.
                    jsonArrHDTDetails.put(curJson);
                }
                jsonObj.put("shareWithDetails", jsonArrHDTDetails);
            }
            else
            {
                jsonObj.put("shareWithDetails", jsonArr);
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return jsonObj;
    }

    /**
     * Formats user and group recipients from the rows already fetched in dataObj, so it runs no
     * query of its own for users.
     */
    public static JSONArray getSharedToHDTDetails(ArrayList loginIdList, ArrayList groupIdList, DataObject dataObj)
    {
        JSONArray jsonArr = new JSONArray();
        String searchPattern = "";
        try
        {
            if (!loginIdList.isEmpty())
            {
                Iterator iterator = dataObj.getRows("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginIdList.toArray(), 8));
                while (iterator.hasNext())
                {
                    JSONObject curJson = new JSONObject();
                    Row row = (Row) iterator.next();
                    Long loginId = (Long) row.get("LOGIN_ID");
                    Long userId = (Long) row.get("USER_ID");
                    Criteria loginIdMappingCrit = new Criteria(Column.getColumn("ScheduleIdVsLoginIdMapping", "LOGIN_ID"), loginId, 0);
                    // Type 1 and 2 here are compared as literals for user and group rows; they
                    // must agree with the TECHNICIAN_USER and TECHNICIAN_GROUP values used
                    // elsewhere.
                    loginIdMappingCrit = loginIdMappingCrit.and(new Criteria(Column.getColumn("ScheduleIdVsLoginIdMapping", "TECHNICIAN_TYPE"), 1, 0));
                    Row scheduleIdMappingRow = dataObj.getRow("ScheduleIdVsLoginIdMapping", loginIdMappingCrit);
                    Row aaaUserRow = dataObj.getRow("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, 0));
                    String technicianName = (String) row.get("NAME");
                    String domainName = (String) row.get("DOMAINNAME");
                    curJson.put("label", domainName + "\\" + technicianName);
                    curJson.put("value", loginId);
                    curJson.put("type", "User");
                    // Each user must have a matching mapping row and AaaUser row in dataObj; if
                    // either is missing the exception ends the loop, and entries built so far are
                    // still returned.
                    curJson.put("permission", scheduleIdMappingRow.get("PERMISSION").toString());
                    curJson.put("fullName", aaaUserRow.get("FULL_NAME"));
                    jsonArr.put(curJson);
                }
            }

            if (!groupIdList.isEmpty())
            {
                // The search pattern is always empty here, so group details are not narrowed by
                // the caller's search text.
                ArrayList<Properties> groupHDTDetails = ADMPGroupDelegationUtil.getDelegatedGroupDetails(groupIdList, searchPattern);
                for (int i = 0; i < groupHDTDetails.size(); i++)
                {
                    Properties props = groupHDTDetails.get(i);
                    JSONObject curJson = new JSONObject();

                    Long groupId = (Long) props.get("GROUP_ID");
                    Criteria loginIdMappingCrit = new Criteria(Column.getColumn("ScheduleIdVsLoginIdMapping", "LOGIN_ID"), groupId, 0);
                    loginIdMappingCrit = loginIdMappingCrit.and(new Criteria(Column.getColumn("ScheduleIdVsLoginIdMapping", "TECHNICIAN_TYPE"), 2, 0));
                    Row r2 = dataObj.getRow("ScheduleIdVsLoginIdMapping", loginIdMappingCrit);
                    String groupName = (String) props.get("GROUP_NAME");
                    String domainName = (String) props.get("DOMAIN_NAME");
                    curJson.put("label", domainName + "\\" + groupName);
                    curJson.put("value", groupId);
                    curJson.put("type", "Group");
                    curJson.put("permission", r2.get("PERMISSION").toString());
                    curJson.put("fullName", groupName);
                    jsonArr.put(curJson);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return jsonArr;

    }

    /**
     * Maps each schedule ID to the owner as "domain\name", where columnName is the login column in
     * tableName that joins to AaaLogin.
     */
    public static Hashtable<Long, String> getSchedulerOwners(String tableName, String columnName, Criteria criteria)
    {
        Hashtable<Long, String> techniciansMap = new Hashtable<Long, String>();
        try
        {
            boolean isZMONITEnabled = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("ZMONIT_ENABLED"));
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();

            SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
            query.addSelectColumn(Column.getColumn(tableName, "SCHEDULE_ID"));
            query.addSelectColumn(Column.getColumn(tableName, columnName));
            // The extra columns depend on the table: advanced scheduler, automation, or access
            // certification.
            if (tableName.equalsIgnoreCase("ADSMAdvancedScheduler"))
            {
                query.addSelectColumn(Column.getColumn("ADSMAdvancedScheduler", "ADMP_SCHEDULE_ID"));
            }
            else if(tableName.equalsIgnoreCase("ADSMAutomation"))
            {
                query.addSelectColumn(Column.getColumn("ADSMAutomation", "AUTOMATION_ID"));
                query.addSelectColumn(Column.getColumn("ADSMAutomation", "DOMAIN_NAME"));
                query.addSelectColumn(Column.getColumn("ADSMAutomation", "OBJECT_TYPE"));
            }else if(tableName.equalsIgnoreCase(ACCConstants.ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE))
            {
                query.addSelectColumn(Column.getColumn(ACCConstants.ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE, "CAMPAIGN_ID"));
                query.addSelectColumn(Column.getColumn(ACCConstants.ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE, "DOMAIN_NAME"));
                query.addSelectColumn(Column.getColumn(ACCConstants.ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE, "OBJECT_TYPE"));
            }
            query.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
            query.addSelectColumn(Column.getColumn("AaaLogin", "NAME"));
            query.addSelectColumn(Column.getColumn("AaaLogin", "DOMAINNAME"));

            // A schedule whose owner login is missing keeps "-" for both parts below, giving
            // "-\-".
            query.addJoin(new Join(tableName, "AaaLogin", new String[] { columnName }, new String[] { "LOGIN_ID" }, 1));
            if (criteria != null)
            {
                query.setCriteria(criteria);
            }
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            Iterator it = dataObj.getRows(tableName);
            while(it.hasNext())
            {
                Row row = (Row) it.next();
                Long loginId = (Long) row.get(columnName);
                Long scheduleId = (Long) row.get("SCHEDULE_ID");
                Row loginTableRow = dataObj.getRow("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, 0));
                String technicianName = "-";
                String domainName = "-";
                if(loginTableRow != null)
                {
                    technicianName  = (String) loginTableRow.get("NAME");
                    domainName = (String) loginTableRow.get("DOMAINNAME");
                }
                // The built-in authentication domain is shown under another display name when
                // ZMONIT_ENABLED is true.
                if (domainName.equalsIgnoreCase("ADManager Plus Authentication") && isZMONITEnabled) {
                    domainName = rb.getString("admp.common.zmonit_admp_disp_name");
                }
                // A later row with the same schedule ID overwrites the earlier owner.
                techniciansMap.put(scheduleId, domainName + "\\" + technicianName);
            }
        }
        catch (Exception e)
        {
           e.printStackTrace();
        }
        return techniciansMap;
    }

    /**
     * Uses an empty third argument with the three-argument overload.
     */
    public static Boolean isActionsAllowedForScheduler(Long scheduleId, Long loginId) {
        return isActionsAllowedForScheduler(scheduleId, loginId, "");
    }
}
