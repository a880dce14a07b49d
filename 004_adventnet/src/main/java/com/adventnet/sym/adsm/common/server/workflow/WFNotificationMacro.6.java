package com.adventnet.sym.adsm.common.server.workflow;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.notification.MgmtNotificationMacro;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationConstants;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationMacro;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroHandler;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Workflow flavour of NotificationMacro. requestId, requestDetails and actionDetails are shared
 * state between calls, so one instance serves one request at a time.
 */
public class WFNotificationMacro implements NotificationMacro{

Long requestId;
private  Long[] objectIds;
JSONObject userProperties = new JSONObject();
HashMap requestDetails = new HashMap();
HashMap actionDetails = new HashMap();
Integer wfNotificationTypeId=null;
private String baseTableName;
private String columnName;
private String domainName;

@Override
public void parseMacroManagerMaildIds(JSONObject userMailContent, Hashtable<String,ArrayList<String>> managerVsUsers, AdventNetResourceBundle rb, Long loginId,HashSet<String> customLdapNames, ArrayList<String> userwithnomanagerlist)
{
    try
    {
        ArrayList<String> objectsGUID = new ArrayList<String>();
        Hashtable<String, Long> objectguidVsobjId = new Hashtable<String, Long>();
        ArrayList<String> objectsName = new ArrayList<String>();
        ArrayList<String> managerNameList = new ArrayList<String>();
        ArrayList<String> managerDNList = new ArrayList<String>();
        Hashtable<String,String> userNmeVsObjectId = new Hashtable<String,String>();
        // Clears the caller's list in place instead of replacing it, so the caller's reference
        // still sees only the users found to have no manager during this call.
        userwithnomanagerlist.removeAll(userwithnomanagerlist);
        MgmtNotificationMacro listener = new MgmtNotificationMacro();
        // Set before the macro parsing below, which may read it to pick mail-specific output.
        wfNotificationTypeId = NotificationConstants.MAIL_TYPE_ID;
        Hashtable<String, Long> instantTaskHash= WFAssigneeMacroHandler.getRequestInstantTaskDetails(requestId);
        Long actionId = instantTaskHash.get("WF_ACTION_ID");
        // Request-level macros are parsed at most once per instance; an earlier call that filled
        // requestDetails is reused here.
        if(requestDetails.isEmpty())
        {
            parseMacros(requestId, rb, loginId);
        }
        // The keys of the returned map are object index ids or object GUIDs in string form,
        // depending on the action. Each value is that object's macro map.
        HashMap userProperties =  parseMacrosForUser(null,requestId,rb,loginId,false,getIds(),customLdapNames);
        if(userProperties!=null && userProperties.size()!=0)
        {
        
            Iterator ite=userProperties.keySet().iterator();
            while(ite.hasNext())
            {
                
                ArrayList<String> userList = new ArrayList<String>();
                String userObjectIdStr = (String)ite.next();
                // Office 365 actions take the manager from the parsed macro value rather than from
                // the bulk tables. The macro value is then replaced with the resolved manager
                // name.
                if(Arrays.asList(WorkFlowUtil.O365_MGMT_ACTION_IDS).contains(actionId))//Office 365 management actions
                {
                    HashMap managerDetails =  new HashMap();
                    String managerMailId = "";
                    HashMap mgmtProps= (HashMap) userProperties.get(userObjectIdStr);
                    // An empty value or "-" counts as no manager, and the user is recorded in
                    // userwithnomanagerlist.
                    if(mgmtProps.containsKey("admp.workflow.notification.macros.Manager") && !mgmtProps.get("admp.workflow.notification.macros.Manager").equals("") && !mgmtProps.get("admp.workflow.notification.macros.Manager").equals("-"))
                    {
                        getO365ManagerDetails(managerDetails, mgmtProps, actionId);
                        String manager = (String) managerDetails.get("manager");
                        managerMailId = (String) managerDetails.get("managerMailId");
                        mgmtProps.put("admp.workflow.notification.macros.Manager",managerDetails.get("manager"));
                        if(managerVsUsers.containsKey(manager))
                        {
                            userList = managerVsUsers.get(manager);
                            userList.add(userObjectIdStr);
                        }
                        else
                        {
                            userList.add(userObjectIdStr);
                            managerVsUsers.put(manager,userList);
                        }

                    }
                    else
                    {
                        userwithnomanagerlist.add(userObjectIdStr);
                    }
                    // The mail id is keyed by the lower-cased manager name, so lookups by manager
                    // name must also lower-case it.
                    if(mgmtProps.containsKey("admp.workflow.notification.macros.Manager") && !managerMailId.equalsIgnoreCase("") && !managerMailId.equalsIgnoreCase("-")){
                        userMailContent.put(((String)mgmtProps.get("admp.workflow.notification.macros.Manager")).toLowerCase(),managerMailId);
                    }
                }
                // For create or modify actions the key is a bulk object index id, not a GUID, so
                // it has to be resolved through the bulk tables first. Other actions already use a
                // GUID as the key.
                if(actionId.equals(WorkFlowUtil.CREATE_USER_ACTION_ID) || actionId.equals(WorkFlowUtil.CREATE_GROUP_ACTION_ID) || actionId.equals(WorkFlowUtil.MODIFY_USER_ACTION_ID) || actionId.equals(WorkFlowUtil.CREATE_BULK_USER_ACTION_ID) || actionId.equals(WorkFlowUtil.CREATE_GROUP_ACTION_ID) || actionId.equals(WorkFlowUtil.CREATE_CONTACT_ACTION_ID) || actionId.equals(WorkFlowUtil.MODIFY_GROUP_ACTION_ID)||actionId.equals(WorkFlowUtil.CREATE_COMPUTERS_ACTION_ID))
                {
                
                    // Modify actions map the index id to existing object GUIDs. Their managers are
                    // resolved later by setManagersForUser.
                    if(actionId.equals(WorkFlowUtil.MODIFY_USER_ACTION_ID) || actionId.equals(WorkFlowUtil.MODIFY_GROUP_ACTION_ID))
                    {
                        Criteria crit = new Criteria(Column.getColumn("FcBulkObjectIndexDetails", "OBJECT_INDEX_ID"), userObjectIdStr, 0);
                        DataObject obj = CommonUtil.getPersistence().get("FcBulkObjectIndexDetails", crit);
                        Iterator it = obj.getRows("FcBulkObjectIndexDetails");
                        while(it.hasNext())
                        {
                            Row row = (Row) it.next();
                            objectsGUID.add(String.valueOf(row.get("OBJECT_GUID")));
                        }
                    }
                    else
                    {
                        Criteria crit = new Criteria(Column.getColumn("FcBulkUserManagerVals", "OBJECT_INDEX_ID"),userObjectIdStr,0);
                        // Only rows with OBJECT_INDEX_TYPE 2 are read here. Create actions take
                        // the manager straight from the bulk manager values, since the object may
                        // not exist yet.
                        crit = crit.and(new Criteria(Column.getColumn("FcBulkUserManagerVals", "OBJECT_INDEX_TYPE"),2,0));

                        DataObject obj = CommonUtil.getPersistence().get("FcBulkUserManagerVals", crit);
                        Iterator it = obj.getRows("FcBulkUserManagerVals");
                        while(it.hasNext())
                        {
                            Row row = (Row) it.next();
                            // Blank or "-" means no manager. Even so, the value is still added to
                            // managerDNList below, so getManagerEmailIds may receive "" or "-".
                            if(!(String.valueOf(row.get("MANAGER")).isEmpty()) && !(String.valueOf(row.get("MANAGER")).equalsIgnoreCase("")) && String.valueOf(row.get("MANAGER")) != null && !String.valueOf(row.get("MANAGER")).equals("-"))
                            {
                                if(managerVsUsers.containsKey(String.valueOf(row.get("MANAGER"))))
                                {
                                    userList = managerVsUsers.get(String.valueOf(row.get("MANAGER")));
                                    userList.add(userObjectIdStr);
                                }
                                else
                                {
                                    userList.add(userObjectIdStr);
                                    managerVsUsers.put(String.valueOf(row.get("MANAGER")),userList);
                                }
                            }
                            else
                            {
                                userwithnomanagerlist.add(userObjectIdStr);
                            }
                            if(!managerDNList.contains(String.valueOf(row.get("MANAGER"))))
                            {
                                managerDNList.add(String.valueOf(row.get("MANAGER")));
                            }
                        }
                    }
                }
                else
                {
                    objectsGUID.add(userObjectIdStr);
                }
            }
            // For CSV-template modification, objectsGUID still holds index ids at this point. The
            // join swaps them for the GUIDs of non-deleted users, and objectguidVsobjId remembers
            // the index id each GUID came from. For example, index 42 whose user has GUID g
            // becomes an entry g→42.
            if(actionId.equals(WorkFlowUtil.MODIFY_USERS_BY_CSV_WITH_TEMPLATE))
            {
                DataSet dataSet = null;
                Connection connection = null;
                RelationalAPI relAPI = null;
                Table baseTable = Table.getTable("FcBulkObjectIndexDetails");
                SelectQuery query = new SelectQueryImpl(baseTable);
                query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "*"));
                query.addSelectColumn(Column.getColumn("FcBulkObjectIndexDetails", "*"));                                
                query.addJoin(new Join("FcBulkObjectIndexDetails","FcBulkUserSingleVals",
                new String[]{"OBJECT_INDEX_ID"}, new String[]{"OBJECT_INDEX_ID"},1));
                query.addJoin(new Join("FcBulkUserSingleVals","ADSMUserGeneralDetails",
                new String[]{"SAM_ACCOUNT_NAME"}, new String[]{"SAM_ACCOUNT_NAME"},1));
                Criteria criteria = new Criteria(Column.getColumn("ADSMUserGeneralDetails", "IS_DELETED"),1, 0);
                criteria = criteria.and(new Criteria(Column.getColumn("FcBulkObjectIndexDetails", "OBJECT_INDEX_ID"),objectsGUID.toArray(), 8)); 
                query.setCriteria(criteria);
                // The list is rebuilt from the query results, so index ids that match no live user
                // drop out.
                objectsGUID = new ArrayList<String>();
                relAPI = RelationalAPI.getInstance();
                try 
                {
                    connection = relAPI.getConnection();
                    dataSet = relAPI.executeQuery(query, connection);
                    while(dataSet.next())
                    {
                        Long OBJECT_INDEX_ID = (Long)dataSet.getValue("OBJECT_INDEX_ID");
                        String OBJECT_GUID = (String)dataSet.getValue("OBJECT_GUID");
                        objectguidVsobjId.put(OBJECT_GUID,OBJECT_INDEX_ID);
                        if(!objectsGUID.contains(dataSet.getValue("OBJECT_GUID")))
                        {
                            objectsGUID.add(String.valueOf(dataSet.getValue("OBJECT_GUID")));
                        }
                    }
                } 
                catch (Exception e) 
                {
                    e.printStackTrace();
                }
                finally 
                {
                    DBUtil.closeDataSetAndConnection(dataSet, connection);
                }
            }
            // Attribute modification works from rows of a CSV import bound to the request's
            // monitor task. reqMonitorTaskId stays 0 when actionDetails has no task id.
            if(actionId.equals(WorkFlowUtil.MODIFY_USERATTIBUTES_ACTION_ID)){ 
                Long reqMonitorTaskId =0L;
                if(actionDetails.containsKey("REQ_MONITOR_TASK_ID")){
                    reqMonitorTaskId = (Long)actionDetails.get("REQ_MONITOR_TASK_ID"); 
                }           
                Table baseTable = Table.getTable("ADSMUserGeneralDetails");
                SelectQuery query = new SelectQueryImpl(baseTable);
                query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "*"));
                query.addSelectColumn(Column.getColumn("ADSMAUNamingAttributes", "*"));
                query.addSelectColumn(Column.getColumn("ReqMonitorTaskCSVImportResult","*"));
                query.addSelectColumn(Column.getColumn("ADSMReqMonitorTask","*"));
                query.addJoin(new Join("ADSMUserGeneralDetails","ADSMAUNamingAttributes",
                new String[]{"SAM_ACCOUNT_NAME"}, new String[]{"SAM_ACCOUNT_NAME"},2));
                query.addJoin(new Join("ADSMAUNamingAttributes","ReqMonitorTaskCSVImportResult",
                new String[]{"USER_CREATION_ID"}, new String[]{"USER_CREATION_ID"},2));
                query.addJoin(new Join("ReqMonitorTaskCSVImportResult","ADSMReqMonitorTask",
                new String[]{"REQ_MONITOR_TASK_ID"},new String[]{"REQ_MONITOR_TASK_ID"},2));
                Criteria criteria = new Criteria(Column.getColumn("ADSMReqMonitorTask","REQ_MONITOR_TASK_ID"), reqMonitorTaskId, 0);
                criteria = criteria.and(new Criteria(Column.getColumn("ADSMAUNamingAttributes", "USER_INDEX"),objectsGUID.toArray(), 8)); 
                criteria = criteria.and(new Criteria(Column.getColumn("ADSMUserGeneralDetails","IS_DELETED"),1, 0));
                query.setCriteria(criteria);
                // The list is replaced by GUIDs of non-deleted users whose USER_INDEX matched.
                objectsGUID = new ArrayList<String>();
                DataObject dataobj = CommonUtil.getPersistence().get(query);
                Iterator it = dataobj.getRows("ADSMUserGeneralDetails");
                while(it.hasNext())
                {
                    Row row =(Row)it.next();
                    objectsGUID.add(String.valueOf(row.get("OBJECT_GUID")));
                }

            }
        }
        // Tells getManagerEmailIds whether to search across all object kinds, not only users.
        boolean isCheckAllObjects = false;     // true for OU, group and computer objects
        if(baseTableName !=null && (baseTableName.equals("ADSMOUDetails") || baseTableName.equals("ADSMGroupGeneralDetails") || baseTableName.equals("ADSMComputerGeneralDetails"))){
            isCheckAllObjects = true;
        }
        else
        {
            isCheckAllObjects = false;
        }
        // Fills userMailContent for managers already known from the bulk manager values before
        // objects are looked up by GUID.
        if(!managerDNList.isEmpty() || !managerNameList.isEmpty())
        {
            listener.getManagerEmailIds(managerNameList, managerDNList, domainName, userMailContent,isCheckAllObjects,loginId);           
        }
        if(objectsGUID.size()!=0)
        {
            // Assumes baseTableName and columnName are set whenever GUIDs are present; a null
            // table name fails here.
            Criteria crit = new Criteria(Column.getColumn(baseTableName, "OBJECT_GUID"), objectsGUID.toArray(new String[objectsGUID.size()]), 8);
            DataObject userDO = CommonUtil.getPersistence().get(baseTableName,crit);
            if(!userDO.isEmpty())
            {
                Iterator ite = userDO.getRows(baseTableName);
                while(ite.hasNext())
                {
                    Row row = (Row) ite.next();
                    String objName = row.get(columnName).toString();
                    objectsName.add(objName);
                    // For CSV-template actions the name maps back to the bulk index id, found
                    // through the GUID, instead of the GUID itself.
                    if(actionId.equals(WorkFlowUtil.MODIFY_USERS_BY_CSV_WITH_TEMPLATE))
                    {
                        userNmeVsObjectId.put(objName,String.valueOf(objectguidVsobjId.get(row.get("OBJECT_GUID"))));
                    }
                    else
                    {
                        userNmeVsObjectId.put(objName,(String) row.get("OBJECT_GUID"));
                    }
                }    
            }
            // O365 users already had their managers resolved in the loop above, so they are
            // skipped here. getManagerEmailIds then runs again to cover managers added by
            // setManagersForUser.
            if(!objectsName.isEmpty() && baseTableName != null && !baseTableName.equals("O365Users")){
                listener.setManagersForUser(managerNameList, managerDNList, managerVsUsers, objectsName, domainName.toString(),userNmeVsObjectId, userwithnomanagerlist ,baseTableName,columnName,(long)0);
                listener.getManagerEmailIds(managerNameList, managerDNList, domainName, userMailContent,isCheckAllObjects,loginId);
            }
        }
    }
    catch(DataAccessException e)
    {
          throw new RuntimeException(e);  
    }
    catch(Exception e)
    {
     throw new RuntimeException(e);  
    }
}
@Override
public JSONObject parseMacroForUserNotification(String subject,String message, AdventNetResourceBundle rb, Long loginId,HashSet<String> customLdapNames, JSONObject userVsMailId)
{
    // Shorthand for the full overload with no object ids and a null final argument.
    return parseMacroForUserNotification(subject, message, rb, loginId, customLdapNames, userVsMailId,null,null);
}
@Override
public JSONObject parseMacroForUserNotification(String subject,String message, AdventNetResourceBundle rb, Long loginId,HashSet<String> customLdapNames, JSONObject userVsMailId, ArrayList<Long> objectIds)
{
    // Same as above, passing the given object ids through and a null final argument.
    return parseMacroForUserNotification(subject, message, rb, loginId, customLdapNames, userVsMailId,objectIds,null);
}
    
}
