/*
 * Gathers per-object and per-recipient data for automation single notifications and turns
 * notification templates into finished admin, user and manager messages. The constructor reads the
 * audit ids and sorts automation actions into user, group, computer and contact sets.
 * initlizeForNotificationMacro then loads the request's notified objects, resolves AD and M365
 * managers, and collects emails or mobile numbers into instance maps. parseMacro builds
 * userProperties, one property map per audit object id, from audit data, details tables,
 * bulk-template values and OU lookups, and fills requestDetails with automation-level values. The
 * parseMacroFor* methods run parseMacro once while requestDetails is empty, merge the maps of the
 * relevant objects, refresh action details for that subset and replace macros in the subject and
 * message.
 */
package com.adventnet.sym.adsm.common.server.automation;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.O365InfoCache;
import com.adventnet.sym.adsm.common.server.O365MgmtHandlerUtil;
import com.adventnet.sym.adsm.common.server.admin.notification.MgmtNotificationMacro;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationConstants;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationMacro;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTemplateHandler;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.o365.O365RestAPIExecutor;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.ComputerUserHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.ContactUserHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.GroupUserHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.LinkedAttributesUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;

/**this class used to collect all the details of the group,computers,users,contact,ou present in the automation or report
 
 */

public class SingleNotifyMacro {

    /**
     * Request-level macro values keyed by macro key. Whether it is empty decides if the parse
     * methods still have to run parseMacro. getRequestDetails replaces it, and
     * updateSingleNotifyRequestDetails adds the action lists and summary table to it.
     */
    private HashMap requestDetails;
    /**
     * Audit data for the request. Its ADSMAuditDetails rows give auditIds, and its ADSMAuditObjs
     * rows give the object names, statuses, domains and user indexes that parseMacro and
     * getAndSetManagerDetails read.
     */
    private DataObject auditDO;
    private Long requestId = null;
    private Long loginId;
    private Long autoRaisedId;
    private String baseTableName = null;
    private String columnName = null;
    private Long automationId;
    private Long[] auditIds;
    /**
     * Action ids per AD object type, filled by initializeActionIds in the constructor.
     * getTableNameFromAcionId and setBaseTableName classify an action by which set holds it, and
     * an action in none of the four sets is treated as M365. The sets are public and mutable, so
     * outside changes alter that classification.
     */
    public HashSet<Long> userAutomationActionIds = new HashSet<Long>();
    public HashSet<Long> groupAutomationActionIds = new HashSet<Long>();
    public HashSet<Long> computerAutomationActionIds = new HashSet<Long>();
    public HashSet<Long> contactAutomationActionIds = new HashSet<Long>();
    /**
     * Every audit object id recorded for this request's single notifications, rebuilt by
     * updateUsersList. The admin table and the SMS admin text use it to filter userProperties.
     * While it is null or empty, every object passes that filter.
     */
    private HashSet<Long> auditObjectIds;
    /**
     * AD unique id to the audit object ids recorded for it. Rows whose unique id is -1 go to
     * m365IdVsObjectIds instead, so each notification row lands in exactly one of the two maps.
     */
    private HashMap<Long,ArrayList<Long>> uniqueVsObjectIds = new HashMap<Long, ArrayList<Long>>();
    private HashMap<String,ArrayList<Long>> m365IdVsObjectIds = new HashMap<String, ArrayList<Long>>();
    /**
     * Manager DN to the AD unique ids it manages, filled by setManagerVsUsers. Its key set is the
     * DN list for which setManagerVsEmailList looks up emails, and initList turns it into
     * per-object manager entries.
     */
    private HashMap<String, ArrayList<Long>> managerVsUniqueIds = new HashMap<String, ArrayList<Long>>();
    /**
     * Manager M365 object id to the M365 object ids of the users reporting to it, built by
     * inverting m365IdsVsManagerDetails.
     */
    private HashMap<String, ArrayList<String>> managerVsM365ObjectIds = new HashMap<String, ArrayList<String>>();
    /**
     * Object type number of the current table (1 user, 2 group, 3 computer, 4 contact, 6
     * O365Users), written by setBaseTableNameUtil when isSet is true. parseMacro and
     * fillPropsFromDetailsTable read it, so its value depends on which call wrote it last.
     */
    private Integer objectId;
    /**
     * Manager DN to email, filled by setManagerVsEmailList. A manager that was found but has no
     * mail value maps to an empty string.
     */
    private HashMap<String,String> managerVsEmailList = new HashMap<String, String>();
    /**
     * Manager M365 object id to the email returned by the Graph lookup; getManagerMailForM365User
     * reads it.
     */
    private HashMap<String, String> m365ManagerVsEmailList = new HashMap<String, String>();
    /**
     * Recipient email per AD unique id. Having a key here is what qualifies a unique id for a user
     * mail in parseMacroForUserNotification. Hybrid M365 lookups also store their result here,
     * under the AD unique id.
     */
    private HashMap<Long,String> uniqueIdVsEmailIds = new HashMap<Long, String>();
    /**
     * Recipient email per M365-only object id, taken from the primary SMTP proxy address.
     */
    private HashMap<String,String> m365ObjectIdVsEmailIds = new HashMap<String, String>();
    /**
     * Mobile numbers per AD unique id and per M365-only object id. An entry whose value is empty
     * still counts as a recipient in parseMacroForUserSMSNotification, because only key presence
     * is checked there.
     */
    private HashMap<Long,String> uniqueIdVSMobileNos = new HashMap<Long, String>();
    private HashMap<String,String> m365IdVSMobileNos = new HashMap<String, String>();
    /**
     * Audit object id to a Hashtable that holds "manager", "password" and possibly
     * "non_hybrid_m365_object", built by initList. updateMgmtProps and getAndSetManagerDetails
     * read it, so initList must run before them for managers and passwords to appear.
     */
    private Hashtable list = null;
    /**
     * Action id to the domain of the first row seen for that action. Its key set is the list of
     * actions this request notified about, and it drives most of the per-action loops.
     */
    HashMap<Long,String> actionIdVsDomainName = new HashMap<Long,String>();
    /**
     * Audit object ids for which getAndSetManagerDetails found no AD manager. It is appended to
     * and never cleared.
     */
    private ArrayList<Long> usersWithNoManager = new ArrayList<Long>();
    /**
     * Always an MgmtNotificationMacro. Several methods cast it back to that type to reach the
     * search-string, audit-property and multi-value helpers.
     */
    private NotificationMacro notificationMacro = new MgmtNotificationMacro();
    /**
     * Manager DN to the AD properties (displayName, sAMAccountName, distinguishedName) read by
     * getAndSetManagerDetails; updateMgmtProps derives the manager macro from it.
     */
    protected Hashtable managerDnVsDetails = new Hashtable();
    /**
     * Channel whose attribute list parseMacro adds to the requested names. The user mail and SMS
     * builders set it before they call parseMacro.
     */
    private Integer notifyType=NotificationConstants.MAIL_TYPE_ID; 
    /**
     * Audit object id as a string, mapped to that object's macro map (a HashMap). It can also hold
     * the string flag isManagerPresent, which is why the readers check for HashMap before they
     * cast an entry.
     */
    JSONObject userProperties = new JSONObject();
    /**
     * Bulk user index to audit object id. It puts bulk-template values and bulk OU names under the
     * right object.
     */
    HashMap<Long,Long> userIndexIdVsObjectId = new HashMap<Long, Long>();
    /**
     * Object id to OU name. When it is non-empty, parseMacro copies these OUs straight into
     * userProperties instead of querying them.
     */
    private HashMap<Long,String> objectIdsWithOU = new HashMap<Long, String>();
    private HashMap<Long,ArrayList<Long>> actionIdVsUniqueIds = new HashMap<Long, ArrayList<Long>>();
    /**
     * Action id to the audit object ids recorded under it. updateMgmtProps uses it to find the
     * actions an object belongs to.
     */
    private HashMap<Long,ArrayList<Long>> actionIdVsObjectIds = new HashMap<Long, ArrayList<Long>>();
    /**
     * LDAP name to attribute details (column and table) for the current action's table, and below
     * it for that table's custom attributes. updateMgmtProps sets both just before
     * fillPropsFromDetailsTable reads them.
     */
    private HashMap attribLdapVsDetails;
    private HashMap customAttribLdapVsDetails;
    /**
     * User M365 object id to the manager details (MANAGER_NAME, MANAGER_EMAIL, OBJECT_ID) returned
     * by the Graph lookup in initlizeForNotificationMacro.
     */
    HashMap<String,HashMap<String,String>> m365IdsVsManagerDetails = new HashMap<>();
    
    /**
     * Stores the request context, then reads the audit ids and classifies the action ids.
     * Managers, emails and mobile numbers are not resolved here; initlizeForNotificationMacro has
     * to be called for them.
     */
    public SingleNotifyMacro(DataObject dataObject, Long requestId, Long loginId, Long autoRaisedId, String baseTableName,
            String columnName, Long automationId, HashMap requestDetails) {
       this.auditDO =dataObject;
       this.requestId = requestId;
       this.loginId = loginId;
       this.autoRaisedId = autoRaisedId;
       this.baseTableName = baseTableName;
       this.columnName = columnName;
       this.automationId = automationId;
       this.requestDetails = requestDetails;
       // initAuditIds only needs auditDO. initializeActionIds queries AutomationActions and must
       // run before any lookup of a table name by action id.
       initAuditIds();
       initializeActionIds();
    }

    /**
     * Collects AUDIT_ID from every ADSMAuditDetails row. auditIds stays null when there are none.
     */
    private void initAuditIds() {
        try
            {
                ArrayList<Long> auditIdList = new ArrayList<Long>();
                if ((auditDO != null) && (!auditDO.isEmpty()))
                    {
                        Iterator iterator = auditDO.getRows("ADSMAuditDetails");   
                        while (iterator.hasNext())
                            {
                        Row row = (Row) iterator.next();
                        // AUDIT_ID is cast to Long, and the ids keep the row order of the data
                        // object.
                        auditIdList.add((Long) row.get("AUDIT_ID"));
                            }
                    }
                // auditIdList is never null at this point, so only emptiness matters. With no
                // rows, auditIds keeps its null default.
                if ((auditIdList != null) && (!auditIdList.isEmpty()))
                    {
                        auditIds = auditIdList.toArray(new Long[auditIdList.size()]);
                    }
            }
        catch (Exception e)
            {
                e.printStackTrace();
            }
    }
    
   
    /**
     * Sorts automation actions by SUB_CATEGORY: 11 user (excluding M365 management actions), 12
     * group, 13 computer, 14 contact. Any action in none of these sets is treated as O365Users by
     * getTableNameFromAcionId.
     */
    public void initializeActionIds()
    {
        try{
            // The query has no criteria, so every automation action is read once for each new
            // instance.
            SelectQuery query = new SelectQueryImpl(Table.getTable("AutomationActions"));
            query.addSelectColumn(Column.getColumn("AutomationActions", "WF_ACTION_ID"));
            query.addSelectColumn(Column.getColumn("AutomationActions", "SUB_CATEGORY"));
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            if((dataObject!=null )&&(!dataObject.isEmpty()))
            {
                Iterator iterator = dataObject.getRows("AutomationActions");
                while(iterator.hasNext())
                {
                    Row row = (Row) iterator.next();
                    // SUB_CATEGORY is unboxed by compareTo. A null here throws into the catch
                    // below and ends the loop, leaving the sets partly filled.
                    Integer subCategory = (Integer)row.get("SUB_CATEGORY");
                    Long wfActionId = (Long) row.get("WF_ACTION_ID");
                    if(subCategory.compareTo(11)==0)
                    {
                        // O365 management actions share sub-category 11 but are kept out of the
                        // user set, so getTableNameFromAcionId maps them to O365Users.
                        if(!Arrays.asList(WorkFlowUtil.O365_MGMT_ACTION_IDS).contains(wfActionId)) {
                            userAutomationActionIds.add(wfActionId);
                        }
                    }
                    else if(subCategory.compareTo(12)==0)
                    {
                        groupAutomationActionIds.add(wfActionId);
                    }
                    else if(subCategory.compareTo(13)==0)
                    {
                        computerAutomationActionIds.add(wfActionId);
                    }
                    else if(subCategory.compareTo(14)==0)
                    {
                        contactAutomationActionIds.add(wfActionId);
                    } 
                }  
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Loads the request's notified objects and resolves managers and contact details for the given
     * channel. Mail or both fills the email maps and manager emails, and SMS or both fills the
     * mobile maps. The notifyType argument steers only this method; the notifyType field that
     * parseMacro uses is not changed here. It leaves baseTableName, objectId and columnName set
     * for later parse calls.
     */
    public void initlizeForNotificationMacro(Integer notifyType)
    {
        try{
          boolean checkAllObjects = false;
          // Collects M365 object id to AD unique id pairs from the hybrid lookups, so that
          // O365Users rows can be stored under the AD unique id.
          HashMap<String,Long> m365ObjectIdVsObjectUniqueId = new HashMap<String, Long>();
          // updateUsersList must run first. It fills actionIdVsDomainName, the unique-id and
          // M365-id maps, and auditObjectIds, which every later step reads.
          updateUsersList(actionIdVsDomainName);
          ArrayList<Long> uniqueIdList = new ArrayList<Long>();
          ArrayList<String> m365ObjectIds = new ArrayList<String>();
          // Tenant account id to the M365-only object ids that belong to it.
          HashMap<Long,ArrayList<String>> accountIdVsM365Ids = new HashMap<>();
          // Copies are taken because setManagerVsUsers and the setGuidVs* methods remove ids from
          // the list they are given.
          if(!uniqueVsObjectIds.isEmpty()) {
              uniqueIdList = new ArrayList<Long>(uniqueVsObjectIds.keySet());
          }
          if(!m365IdVsObjectIds.isEmpty()) {
              m365ObjectIds = new ArrayList<String>(m365IdVsObjectIds.keySet());
            // M365-only objects are grouped by tenant account, so manager and mail lookups run
            // once per account.
            getAccountIdVsM365Ids(m365ObjectIds,accountIdVsM365Ids);  
          }
          // Nothing after this point runs when the request has no single-notification rows.
          if(!actionIdVsDomainName.isEmpty()) {  
              // The key order of actionIdVsDomainName is HashMap order. When two actions share
              // ids, which action's table resolves them first is therefore not fixed.
              for(Long actionId : actionIdVsDomainName.keySet()) {
                  // Manager DNs are collected only for non-M365 actions. All of these calls share
                  // one id list, and each call removes the ids it matched, so later actions query
                  // only the ids not yet found.
                  if(!Arrays.asList(WorkFlowUtil.O365_MGMT_ACTION_IDS).contains(actionId)) {
                      setManagerVsUsers(getTableNameFromAcionId(actionId), uniqueIdList,actionIdVsDomainName.get(actionId));
                  }
              }
              for(Long accountId : accountIdVsM365Ids.keySet()) {
                  // Fills m365IdsVsManagerDetails with manager name, email and object id, keyed by
                  // the user's M365 object id.
                  O365RestAPIExecutor.getManagerDetailsOfM365User(null, accountIdVsM365Ids.get(accountId), m365IdsVsManagerDetails, accountId);   
                  if(notifyType.equals(NotificationConstants.MAIL_TYPE_ID) || notifyType.equals(NotificationConstants.BOTH_TYPE_ID))
                  {
                      // The full m365ObjectIds list is passed for every account, and the query
                      // filters by account id, so each account resolves only its own users.
                      setGuidVsEmail(null, "O365Users", null, null, m365ObjectIds,accountId);
                                      
                  }
                  if(notifyType.equals(NotificationConstants.SMS_TYPE_ID) || notifyType.equals(NotificationConstants.BOTH_TYPE_ID))
                  {
                  // Mobile numbers come from the MOBILE_PHONE column of O365Users. Because no
                  // mapping map is passed, they are stored under the M365 object id.
                  setGuidVsMobileNo(null, "O365Users", null, null, m365ObjectIds,accountId);
                  }
              }
              // Inverts the Graph results so that each manager's M365 object id lists the users it
              // manages, and keeps the manager's email when one was returned.
              for(String objectId:m365IdsVsManagerDetails.keySet()) {
                  HashMap<String, String> managerDetails = m365IdsVsManagerDetails.get(objectId);
                  if(managerDetails.containsKey("OBJECT_ID")) {
                  String id = managerDetails.get("OBJECT_ID");
                  if(!managerVsM365ObjectIds.containsKey(id)) {
                      managerVsM365ObjectIds.put(id, new ArrayList<String>());
                  }
                  managerVsM365ObjectIds.get(id).add(objectId);
                 
                  // Example: users A and B with manager M give managerVsM365ObjectIds {M: [A, B]},
                  // and when Graph returned M's mail, m365ManagerVsEmailList {M: mail}.
                  if(managerDetails.containsKey("MANAGER_EMAIL")) {
                      m365ManagerVsEmailList.put(id, managerDetails.get("MANAGER_EMAIL"));
                      }
                   }
              }
              
                // setBaseTableName also sets objectId and columnName. Group and computer objects
                // can be managed by a group, so for them group DNs are searched as well when
                // resolving manager emails.
                setBaseTableName(new ArrayList<Long>(actionIdVsDomainName.keySet()));
                // The choice rests on the one base table picked for all actions, so in a request
                // that mixes user and group actions, whether groups are searched depends on which
                // AD table setBaseTableName saw last.
                if(baseTableName.equalsIgnoreCase("ADSMGroupGeneralDetails")|| baseTableName.equalsIgnoreCase("ADSMComputerGeneralDetails")) {
                    checkAllObjects = true;
                }
                
                // Manager emails are needed only for mail, so an SMS-only run skips this step even
                // though manager DNs were collected.
                if((!managerVsUniqueIds.isEmpty()) && (notifyType.equals(NotificationConstants.MAIL_TYPE_ID) || notifyType.equals(NotificationConstants.BOTH_TYPE_ID))) 
                {
                  // One DN list is shared across the actions. Each domain's pass removes the DNs
                  // it resolved, so later actions search only for the rest.
                  ArrayList<String> managerDnList = new ArrayList<String>(managerVsUniqueIds.keySet());
                  for(Long actionId : actionIdVsDomainName.keySet()) {
                      if(!Arrays.asList(WorkFlowUtil.O365_MGMT_ACTION_IDS).contains(actionId)) {
                          setManagerVsEmailList(actionIdVsDomainName.get(actionId), managerDnList,checkAllObjects);
                      }
                  }
                }
                
                if((notifyType.equals(NotificationConstants.MAIL_TYPE_ID) || notifyType.equals(NotificationConstants.BOTH_TYPE_ID)))
                {
                    // The id list is rebuilt because setManagerVsUsers emptied the earlier copy.
                    uniqueIdList = new ArrayList<Long>(uniqueVsObjectIds.keySet());
                    for(Long actionId : actionIdVsDomainName.keySet()) {
                        if(!Arrays.asList(WorkFlowUtil.O365_MGMT_ACTION_IDS).contains(actionId)) {
                            setGuidVsEmail(uniqueIdList, getTableNameFromAcionId(actionId), actionIdVsDomainName.get(actionId), m365ObjectIdVsObjectUniqueId, null, null);
                        }
                        else {
                            // Hybrid M365 actions map AD unique ids to M365 object ids through the
                            // source anchor. The email or mobile value is then read from O365Users
                            // and stored under the AD unique id.
                            ArrayList<String> hybridM365ObjectIds = getM365ObjectId(uniqueIdList, actionIdVsDomainName.get(actionId), m365ObjectIdVsObjectUniqueId);
                            setGuidVsEmail(uniqueIdList, getTableNameFromAcionId(actionId), actionIdVsDomainName.get(actionId), m365ObjectIdVsObjectUniqueId, hybridM365ObjectIds, null);
                        }
                      }
               }
            if((notifyType.equals(NotificationConstants.SMS_TYPE_ID) || notifyType.equals(NotificationConstants.BOTH_TYPE_ID)))
             {
                 // The id list is rebuilt again because the mail pass removed the ids it resolved.
                 uniqueIdList = new ArrayList<Long>(uniqueVsObjectIds.keySet());
                 for(Long actionId : actionIdVsDomainName.keySet()) {
                     if(!Arrays.asList(WorkFlowUtil.O365_MGMT_ACTION_IDS).contains(actionId)) {
                         setGuidVsMobileNo(uniqueIdList, getTableNameFromAcionId(actionId), actionIdVsDomainName.get(actionId), m365ObjectIdVsObjectUniqueId, null, null);
                     }
                     else {
                         // getM365ObjectId adds to the same m365ObjectIdVsObjectUniqueId map used
                         // in the mail pass, so the earlier pairs stay, and a repeated key is
                         // overwritten with the same pair.
                         ArrayList<String> m365ObjectIdsHybrid = getM365ObjectId(uniqueIdList, actionIdVsDomainName.get(actionId), m365ObjectIdVsObjectUniqueId);
                         setGuidVsMobileNo(uniqueIdList, getTableNameFromAcionId(actionId), actionIdVsDomainName.get(actionId), m365ObjectIdVsObjectUniqueId, m365ObjectIdsHybrid, null);
                     }
                   }
              }
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Groups the given M365 object ids by their tenant account id. Ids with no O365Users row are
     * left out.
     */
    private void getAccountIdVsM365Ids(ArrayList<String> m365ObjectIds, HashMap<Long, ArrayList<String>> accountIdVsM365Ids) {
        try {
        SelectQuery query = new SelectQueryImpl(Table.getTable("O365Users"));
        query.addSelectColumn(Column.getColumn("O365Users", "OBJECT_ID"));
        query.addSelectColumn(Column.getColumn("O365Users", "O365_ACCOUNT_ID"));
        // OBJECT_ID is filtered by the array of given ids. The only caller passes a list built
        // from a non-empty key set.
        Criteria criteria = new Criteria(Column.getColumn("O365Users","OBJECT_ID"),m365ObjectIds.toArray(),8);
        query.setCriteria(criteria);
        DataObject dataObject = CommonUtil.getPersistence().get(query);
        if((dataObject != null) && (!dataObject.isEmpty())) {
            Iterator iterator = dataObject.getRows("O365Users");
            while(iterator.hasNext()) {
                Row row = (Row) iterator.next();
                String objectId = (String) row.get("OBJECT_ID");
                Long accountId = (Long) row.get("O365_ACCOUNT_ID");
                // Example: ids a and b in account 5 and c in account 7 give {5: [a, b], 7: [c]}.
                if(!accountIdVsM365Ids.containsKey(accountId)) {
                    accountIdVsM365Ids.put(accountId,new ArrayList<String>());
                }
                accountIdVsM365Ids.get(accountId).add(objectId);
            }
        }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        
    }

    /**
     * Reads every object recorded for this request's single notifications. It fills
     * actionIdVsDomainName (first domain seen per action), actionIdVsObjectIds, auditObjectIds,
     * and either uniqueVsObjectIds or m365IdVsObjectIds for each row. One unique or M365 id can
     * map to several audit object ids.
     */
    private void updateUsersList(HashMap<Long, String> actionIdVsDomainName) {
        try{
          // auditObjectIds is reset on each call, but the other maps are not, so calling this
          // twice adds duplicate object ids to them.
          auditObjectIds = new HashSet<Long>();
          // The query starts from the notification rows, reaches the per-object details through
          // SINGLE_NOTIFY_ID, and reaches the audit object, for its domain, through OBJECT_ID.
          SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMSingleNotification"));
          query.addJoin(new Join("ADSMSingleNotification", "ADSMSingleNotificationObjectDetail",
                  new String[] { "SINGLE_NOTIFY_ID" }, new String[] { "SINGLE_NOTIFY_ID" }, 2));
          query.addJoin(new Join("ADSMSingleNotificationObjectDetail", "ADSMAuditObjs",
                  new String[] { "OBJECT_ID" }, new String[] { "OBJECT_ID" }, 2));
          // Only rows for this request id are read; the auto-raised id is not part of the filter.
          Criteria criteria = new Criteria(Column.getColumn("ADSMSingleNotification", "REQUEST_ID"), this.requestId,0);
          query.setCriteria(criteria);
          query.addSelectColumn(Column.getColumn("ADSMSingleNotification", "ACTION_ID"));
          query.addSelectColumn(Column.getColumn("ADSMSingleNotificationObjectDetail", "OBJECT_ID"));
          query.addSelectColumn(Column.getColumn("ADSMSingleNotificationObjectDetail", "OBJECT_UNIQUE_ID"));
          query.addSelectColumn(Column.getColumn("ADSMSingleNotificationObjectDetail", "M365_OBJECT_ID"));
          query.addSelectColumn(Column.getColumn("ADSMAuditObjs", "OBJECT_DOMAIN"));
          query.addSelectColumn(Column.getColumn("ADSMSingleNotification", "REQ_MONITOR_TASK_ID"));
          DataSet dataSet = null;
          Connection connection = null;
          try {
              RelationalAPI relAPI = RelationalAPI.getInstance();
              connection = relAPI.getConnection();
              dataSet = relAPI.executeQuery(query, connection);
              if(dataSet != null)
              {
                  while(dataSet.next())
                  {
                      Long actionId = (Long) dataSet.getValue("ACTION_ID");
                      Long objectId = (Long) dataSet.getValue("OBJECT_ID");
                      // uniqueId.equals is called directly below, so every row must carry a
                      // non-null OBJECT_UNIQUE_ID.
                      Long uniqueId = (Long) dataSet.getValue("OBJECT_UNIQUE_ID");
                      String m365Id = (String) dataSet.getValue("M365_OBJECT_ID");
                      auditObjectIds.add(objectId);
                      String domainName = (String) dataSet.getValue("OBJECT_DOMAIN");
                      if(!actionIdVsObjectIds.containsKey(actionId)) {
                          actionIdVsObjectIds.put(actionId, new ArrayList<Long>());
                      }
                      actionIdVsObjectIds.get(actionId).add(objectId);
                      // Only the first row's domain is kept per action. Later rows of the same
                      // action in other domains leave it unchanged, so the per-action lookups
                      // search that one domain.
                      if(!actionIdVsDomainName.containsKey(actionId)) {
                          actionIdVsDomainName.put(actionId, domainName);
                      }
                      // a unique id of -1 marks an object known only by its M365 object id
                      if(uniqueId.equals(-1l)) {
                          if(!m365IdVsObjectIds.containsKey(m365Id)) {
                              m365IdVsObjectIds.put(m365Id, new ArrayList<Long>());
                          }
                          m365IdVsObjectIds.get(m365Id).add(objectId);
                      }
                      else {
                          if(!uniqueVsObjectIds.containsKey(uniqueId)) {
                              uniqueVsObjectIds.put(uniqueId, new ArrayList<Long>());
                          }
                          uniqueVsObjectIds.get(uniqueId).add(objectId);
                      }
                  }
              }
            }  
          catch(Exception ex) {
              ex.printStackTrace();
              // On a query failure the method returns early; the finally block still closes the
              // data set and the connection.
              return;
            }
          finally
            {
              DBUtil.closeDataSetAndConnection(dataSet, connection);
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Any action not in the four AD sets maps to O365Users, including ids the table does not know.
     */
    public String getTableNameFromAcionId(Long actionId)
    {
        String result = "";
        try{
            if(userAutomationActionIds.contains(actionId))
            {
                result = "ADSMUserGeneralDetails";
            }
            else if(groupAutomationActionIds.contains(actionId))
            {
                result = "ADSMGroupGeneralDetails";
            }
            else if(computerAutomationActionIds.contains(actionId))
            {
                result = "ADSMComputerGeneralDetails";
            }
            else if(contactAutomationActionIds.contains(actionId))
            {
                result = "ADSMContactGeneralDetails"; 
            }
            else
            {
                // An unknown or null action id also ends up here, because HashSet.contains simply
                // returns false for it.
                result = "O365Users";
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Records each object's manager DN in managerVsUniqueIds. Users and contacts use MANAGER_DN,
     * and groups and computers use MANAGED_BY_DN. Empty and "-" values count as no manager.
     * Matched ids are removed from the caller's list.
     */
    private void setManagerVsUsers(String baseTableName,ArrayList<Long> uniqueIdListForAD, String domainName) {
        try{
            // O365 tables are skipped, because M365 managers come from the Graph lookup. An empty
            // id list also skips the query, which happens once earlier actions have matched every
            // id.
            if((baseTableName!=null) && ((!baseTableName.equalsIgnoreCase("O365UserGeneralDetails")) && (!baseTableName.equalsIgnoreCase("O365Users"))) 
                    && ((uniqueIdListForAD!=null) && (!uniqueIdListForAD.isEmpty())))
            {

        // Also filtering by domain leaves ids from other domains in the list for the action that
        // owns that domain.
        Criteria crit = new Criteria(Column.getColumn(baseTableName, "UNIQUE_ID"), (Long[]) uniqueIdListForAD.toArray(new Long[uniqueIdListForAD.size()]), 8);
         crit = crit.and(new Criteria(Column.getColumn(baseTableName, "DOMAIN_NAME"), domainName, 0));
         DataObject userDO = CommonUtil.getPersistence().get(baseTableName, crit);
        if((userDO!=null) && (!userDO.isEmpty()))
        {
            Iterator iterator = userDO.getRows(baseTableName);
            while(iterator.hasNext())
            {
                Row row = (Row) iterator.next();
                Long uniqueId = (Long) row.get("UNIQUE_ID");
                String managerNameFromTable = "";
              if(((baseTableName.equals("ADSMUserGeneralDetails")) || (baseTableName.equals("ADSMContactGeneralDetails"))) && ((row.get("MANAGER_DN") != null) && (!row.get("MANAGER_DN").toString().equals(""))&&(!row.get("MANAGER_DN").toString().equals("-"))))
                {
                    managerNameFromTable = row.get("MANAGER_DN").toString();
                }
                else if(((baseTableName.equals("ADSMGroupGeneralDetails")) || (baseTableName.equals("ADSMComputerGeneralDetails"))) && ((row.get("MANAGED_BY_DN") != null) && (!row.get("MANAGED_BY_DN").toString().equals("")) && (!row.get("MANAGED_BY_DN").toString().equals("-"))))
                {
                    managerNameFromTable = row.get("MANAGED_BY_DN").toString();
                }
                // Example: row 10 with MANAGER_DN "CN=M" and row 11 with "-" give
                // managerVsUniqueIds {"CN=M": [10]}; both 10 and 11 are then removed from the
                // shared list, so 11 is not searched again.
                if((!managerNameFromTable.equals("")) && (!managerNameFromTable.equals("-"))) {
                    if(!managerVsUniqueIds.containsKey(managerNameFromTable)) {
                        managerVsUniqueIds.put(managerNameFromTable, new ArrayList<Long>());
                    }
                    managerVsUniqueIds.get(managerNameFromTable).add(uniqueId);
                }
                // Removing matched ids leaves only unresolved ids for the next domain or action
                // that shares the list.
                if(uniqueIdListForAD.contains(uniqueId))
                {
                    uniqueIdListForAD.remove(uniqueId);
                }    
            } 
        }
            }
        }
        catch(Exception e){
            e.printStackTrace(); 
        }
    }

    
    /**
     * Picks a single base table for all actions. A mix of AD and M365 actions uses the last AD
     * table seen. Only when every action is unknown to the four AD sets does it use O365Users.
     * Example: actions user and M365 give ADSMUserGeneralDetails; two M365 actions give O365Users.
     */
    public void setBaseTableName(ArrayList<Long> actionIds)
    {
        try{
            String tableNameSoFar = "";
            Integer m365IdCount = 0;
            if((actionIds!=null)&&(!actionIds.isEmpty()))
            {
                for(Long actionId:actionIds)
                {
                    if(userAutomationActionIds.contains(actionId))
                    {
                        tableNameSoFar = "ADSMUserGeneralDetails";
                    }
                    else if(groupAutomationActionIds.contains(actionId))
                    {
                        tableNameSoFar = "ADSMGroupGeneralDetails";
                    }
                    else if(computerAutomationActionIds.contains(actionId))
                    {
                        tableNameSoFar = "ADSMComputerGeneralDetails";
                    }
                    else if(contactAutomationActionIds.contains(actionId))
                    {
                        tableNameSoFar = "ADSMContactGeneralDetails"; 
                    }
                    else
                    {
                        // For a non-empty list each action either sets a table or raises the
                        // count, so a count of 0 always comes with a table name.
                        m365IdCount = m365IdCount+1;
                        
                    }
                }
                if(m365IdCount==0) {
                    baseTableName = tableNameSoFar;
                }
                else if(m365IdCount == actionIds.size()) {
                    baseTableName = "O365Users";
                }
                else{
                    baseTableName = tableNameSoFar;
                }
                // isSet is true, so the instance objectId follows the chosen table. No attribute
                // map is passed, so only objectId and columnName change and the custom-attribute
                // step is skipped.
                setBaseTableNameUtil(baseTableName,true,false,null);
                    
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a table to its object type and name column: user 1, group 2, computer 3, contact 4,
     * O365Users 6; other tables return 0. columnName is always updated. objectId changes only when
     * isSet is true. Attribute lists are added only when asked for and not yet present.
     */
    public Integer setBaseTableNameUtil(String baseTableName, boolean isSet, boolean isSetAttributeDetails,
            HashMap<String, ArrayList<Hashtable>> tableNameVsAttributeDetailsMap) {
        // The type number is returned even when isSet is false, so callers can learn a table's
        // type without changing objectId.
        Integer result = 0;
        try {
            if (baseTableName.equalsIgnoreCase("ADSMUserGeneralDetails")) {
               if (isSet) {
                   objectId = 1;
               }
                // The key check avoids reloading a list already in the caller's map.
                // updateMgmtProps passes a fresh map for each action, so the list is loaded once
                // per action.
                if ((isSetAttributeDetails) && (tableNameVsAttributeDetailsMap != null) && (!tableNameVsAttributeDetailsMap.containsKey(baseTableName))) {
                   tableNameVsAttributeDetailsMap.put(baseTableName, AddUserHandler.getInstance().getAttributeList());
                }
                this.columnName = "SAM_ACCOUNT_NAME";
                result = 1;
            } else if (baseTableName.equalsIgnoreCase("ADSMGroupGeneralDetails")) {
               if (isSet) {
                   objectId = 2;
               }
                if ((isSetAttributeDetails) && (tableNameVsAttributeDetailsMap != null) && (!tableNameVsAttributeDetailsMap.containsKey(baseTableName))) {
                   tableNameVsAttributeDetailsMap.put(baseTableName, GroupUserHandler.getInstance().getAttributeList());
                }
                this.columnName = "FULL_NAME";
                result = 2;
            } else if (baseTableName.equalsIgnoreCase("ADSMComputerGeneralDetails")) {
               if (isSet) {
                   objectId = 3;
               }
                if ((isSetAttributeDetails) && (tableNameVsAttributeDetailsMap != null) && (!tableNameVsAttributeDetailsMap.containsKey(baseTableName))) {
                   tableNameVsAttributeDetailsMap.put(baseTableName, ComputerUserHandler.getInstance().getAttributeList());
                }
                this.columnName = "COMPUTER_NAME";
                result = 3;
            }
            else if (baseTableName.equalsIgnoreCase("ADSMContactGeneralDetails")) {
               if (isSet) {
                   objectId = 4;
               }
                if ((isSetAttributeDetails) && (tableNameVsAttributeDetailsMap != null) && (!tableNameVsAttributeDetailsMap.containsKey(baseTableName))) {
                   tableNameVsAttributeDetailsMap.put(baseTableName, ContactUserHandler.getInstance().getAttributeList());
                }
                this.columnName = "FULL_NAME";
                result = 4;
            }
            else if (baseTableName.equalsIgnoreCase("O365Users")) {
               if (isSet) {
                   objectId = 6;
               }
                if ((isSetAttributeDetails) && (tableNameVsAttributeDetailsMap != null) && (!tableNameVsAttributeDetailsMap.containsKey(baseTableName))) {
                   tableNameVsAttributeDetailsMap.put(baseTableName, ReportAttributeHandler.getInstance().getAttributes("O365Users"));
                }
                this.columnName = "USER_PRINCIPAL_NAME";
                result = 6;
            }
            // Custom attributes are looked up with the instance objectId, which may still hold an
            // earlier table's type when isSet is false.
            if ((objectId != null) && (objectId.intValue() <= 6) && (objectId.intValue() >= 1) && (tableNameVsAttributeDetailsMap != null)
                    && (!tableNameVsAttributeDetailsMap.containsKey(baseTableName + "_custom")))
                {
                    // getObjectClass turns the numeric type into the object class whose custom
                    // attributes are read. The list is stored under the table name plus "_custom",
                    // the key updateMgmtProps reads back.
                    ObjectClass objectClass = DirectoryObjectAPI.getInstance().getObjectClass(objectId);
                    tableNameVsAttributeDetailsMap.put(baseTableName + "_custom",
                            ReportAttributeHandler.getCustomAttribForReport(objectClass));
                }
        }
        catch (Exception e)
            {
                e.printStackTrace();
            }
        return result;
    }

    /**
     * Resolves the email for each manager DN by searching user and contact tables, and also group
     * tables when checkAllObjects is true. DNs found in an earlier table are removed from the
     * list, so later tables look only for the rest, and the caller's list shrinks.
     */
    private void setManagerVsEmailList(String domainName,ArrayList<String> managerDnList, boolean checkAllObjects) {
        try{
            String[] tables = null ;
            String[] columns = null ;
            if(checkAllObjects) {
                tables = new String[]
                        { "ADSMUserGeneralDetails","ADSMGroupGeneralDetails", "ADSMContactGeneralDetails" };

            }
            else{
                 tables = new String[]
                        { "ADSMUserGeneralDetails","ADSMContactGeneralDetails"};
            }

             // An empty list skips every query. This happens when an earlier domain's call already
             // resolved every DN.
             if(!managerDnList.isEmpty()){
                for(int i = 0; i < tables.length; i++)
                {
                    Criteria crit = null;
                    DataObject userDO = null;
                    JSONObject objectGuidVsAttributeValues = new JSONObject();
                    // Each table is queried only by the DNs still unresolved, with no domain
                    // filter. The domain is used only for the attribute lookup below.
                    crit = new Criteria(Column.getColumn(tables[i], "DISTINGUISHED_NAME"), 
                            (String[]) managerDnList.toArray(new String[managerDnList.size()]), 8);
                    userDO = CommonUtil.getPersistence().get(tables[i], crit);
                    
                    // userDO is dereferenced without a null check. An empty result moves on to the
                    // next table with the DN list unchanged.
                    if(!userDO.isEmpty())
                    {    
                        
                        if(tables[i].equalsIgnoreCase("ADSMContactGeneralDetails"))
                        {
                            // Contacts always use object type 4. The other tables use their array
                            // position plus one, which gives 1 for users and 2 for groups. This
                            // relies on the table order above.
                            objectGuidVsAttributeValues = getMailMobileAttributeValueVsObjGuids(this.loginId, domainName, userDO, NotificationConstants.MAIL_TYPE_ID, tables[i], 4);
                        }
                        else 
                        {
                            objectGuidVsAttributeValues = getMailMobileAttributeValueVsObjGuids(this.loginId, domainName, userDO, NotificationConstants.MAIL_TYPE_ID, tables[i], i + 1);
                        }
                        Iterator ite = userDO.getRows(tables[i]);
                        while(ite.hasNext())
                        {
                            Row row = (Row) ite.next();
                            // The GUID links the row to the batch attribute values, and the DN is
                            // the key that managerVsUniqueIds and getManagerMailForUser use.
                            String objectGuid = row.get("OBJECT_GUID").toString();
                            String managerDn = row.get("DISTINGUISHED_NAME").toString();
                            String value="";
                            if(objectGuidVsAttributeValues.has(objectGuid))
                            {
                               value = (String) objectGuidVsAttributeValues.get(objectGuid).toString();
                            }
                            // A manager with no mail value is still recorded, with an empty
                            // string.
                            managerVsEmailList.put(managerDn, value);
                            // Example: with DNs [A, B], the user table matches A, so the contact
                            // query then asks only for B.
                            if(managerDnList.contains(managerDn))
                            {
                                managerDnList.remove(managerDn);
                            }
                        }
                    }    
                }
            }
        }
    catch(Exception e) {
        e.printStackTrace();
    }
  }
    
    
    /**
     * Reads the mail or mobile attribute values for every row of userDO in one batch and returns
     * them keyed by OBJECT_GUID. On failure it returns an empty JSON object.
     */
    public static JSONObject getMailMobileAttributeValueVsObjGuids(Long loginId,String domainName,DataObject userDO, Integer attributeType,String tableName,Integer objId) 
    {
        JSONObject objectGuidVsAttributeValues = new JSONObject();
        try                
            {   
                JSONObject domainVsAttributeList = new JSONObject();
                // The attribute list is chosen per domain and channel, so the same code reads mail
                // attributes or mobile attributes depending on attributeType.
                domainVsAttributeList.putOpt(domainName, NotificationTemplateHandler.getMailOrMobileAttributeList(domainName, attributeType));
                JSONObject domainNameVsObjectGuids = new JSONObject();
                Iterator ite = userDO.getRows(tableName);
                // Every GUID of the result is sent in one batch under the single domain given.
                ArrayList guids = new ArrayList();
                while(ite.hasNext())
                    {
                        Row r = (Row) ite.next();
                        String objectGuid = r.get("OBJECT_GUID").toString();
                        guids.add(objectGuid);
                    }
                domainNameVsObjectGuids.putOpt(domainName, guids);
               
                // objId picks the directory object class whose values are read; the callers here
                // pass 1 for users, 2 for groups and 4 for contacts, or the type from
                // getObjectIdForMail.
                String objectClass = DirectoryObjectAPI.getInstance().getObjectClass(objId).getObjectClass();
                objectGuidVsAttributeValues = NotificationTemplateHandler.getMailMobileAttributeValuesObj(loginId, domainVsAttributeList, domainNameVsObjectGuids, objectClass, attributeType);
            }
        catch(Exception e)
            {
                e.printStackTrace();
            }
        return objectGuidVsAttributeValues;
    }
    

    /**
     * Reads recipient emails. AD tables are filtered by the given unique ids and their mail
     * attributes read by object GUID. O365 tables are filtered by M365 object ids, and by account
     * when one is given, and the primary SMTP proxy address is taken. Results go to
     * uniqueIdVsEmailIds, or to m365ObjectIdVsEmailIds when no mapping map is passed, and matched
     * unique ids are removed from the caller's list.
     */
    @SuppressWarnings("unused")
    private void setGuidVsEmail(ArrayList<Long> uniqueIdListForAD, String baseTableName,String domain,HashMap<String, Long> m365ObjectIdVsObjectGuid, ArrayList<String> m365ObjectIds,Long accountId) {
        try{
         JSONObject objectGuidVsAttributeValues = new JSONObject();
         Criteria criteria = null;
         String objectGuidColumn = "UNIQUE_ID";
         if((baseTableName.equalsIgnoreCase("O365UserGeneralDetails"))||(baseTableName.equalsIgnoreCase("O365Users"))) {
             objectGuidColumn = "OBJECT_ID";
             // The O365 branch needs explicit object ids; without them there is nothing to query.
             if(m365ObjectIds==null) {
                 return;
             }
             // The O365 criteria ignore the unique-id list entirely. For hybrid calls the M365 ids
             // come from getM365ObjectId.
             criteria = new Criteria(Column.getColumn(baseTableName, objectGuidColumn),(String[])m365ObjectIds.toArray(new String[m365ObjectIds.size()]),8);
             if(accountId != null){
                 criteria = criteria.and(new Criteria(Column.getColumn(baseTableName, "O365_ACCOUNT_ID"), accountId, 0));
             }
         }
         else
         {
             // uniqueIdListForAD has to be non-null on this branch.
             criteria = new Criteria(Column.getColumn(baseTableName, objectGuidColumn), 
                     (Long[]) uniqueIdListForAD.toArray(new Long[uniqueIdListForAD.size()]), 8);
         }    
         DataObject userDO = CommonUtil.getPersistence().get(baseTableName, criteria);
         // Attribute values are fetched only for AD tables and only when rows exist. The O365 path
         // reads PROXY_ADDRESSES from the row itself.
         if ((!userDO.isEmpty()) && (!baseTableName.equals("O365UserGeneralDetails")) && (!baseTableName.equalsIgnoreCase("O365Users")))
         {
             objectGuidVsAttributeValues = getMailMobileAttributeValueVsObjGuids(this.loginId, domain, userDO,
                      NotificationConstants.MAIL_TYPE_ID, baseTableName, getObjectIdForMail(baseTableName));
         }
         Iterator ite = userDO.getRows(baseTableName);
         while(ite.hasNext())
         {
             Row row = (Row) ite.next();
             Long uniqueId = -1l;
             if (baseTableName.equals("O365UserGeneralDetails") || (baseTableName.equalsIgnoreCase("O365Users")))
             {
                 String m365ObjectId = row.get(objectGuidColumn).toString();
                 String email = "";
                 String proxyAddresses = (String) row.get("PROXY_ADDRESSES");
                 if (proxyAddresses != null && (!proxyAddresses.isEmpty()))
                     {
                         String[] emailAddresses = proxyAddresses.split(",");
                         for (String mail : emailAddresses)
                             {
                                 // Only the entry with the upper-case "SMTP:" prefix is taken. If
                                 // several match, the last one wins. Example: "smtp:a@x,SMTP:b@x"
                                 // gives "b@x".
                                 if (mail.startsWith("SMTP:"))
                                     {
                                         email = mail.substring(mail.lastIndexOf(":") + 1);
                                     }
                             }
                     }
                 // O365 users with no primary SMTP address get no email entry at all, so user
                 // notifications skip them.
                 if(!email.isEmpty()) {
                 if(m365ObjectIdVsObjectGuid != null) {
                    // In hybrid mode the row's M365 id is mapped back to the AD unique id recorded
                    // by getM365ObjectId, so the email is stored where the user notifications look
                    // for AD recipients.
                    uniqueId = m365ObjectIdVsObjectGuid.get(m365ObjectId);
                    uniqueIdVsEmailIds.put(uniqueId, email);
                 }
                 else
                 {
                     m365ObjectIdVsEmailIds.put(m365ObjectId, email);
                 }
                 }
             }
             else
             {
                 String objectGuid = row.get("OBJECT_GUID").toString();
                 uniqueId = (Long) row.get("UNIQUE_ID");
                 String value="";
                 if(objectGuidVsAttributeValues.has(objectGuid))
                 {
                    value = (String) objectGuidVsAttributeValues.get(objectGuid).toString();
                 }
                 // An AD row with no mail value still gets an entry with an empty string, so
                 // parseMacroForUserNotification still builds a mail for it.
                 uniqueIdVsEmailIds.put(uniqueId, value);
             }
             // Rows resolved to a real unique id leave the caller's list, so a later action in the
             // loop queries only ids still without an email. The -1 test comes first, so the
             // O365-only path, which passes a null list, never touches the list.
             if((!uniqueId.equals(-1l)) && (uniqueIdListForAD.contains(uniqueId)))
             {
                 uniqueIdListForAD.remove(uniqueId);
             }
         }    
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same type numbers as setBaseTableNameUtil, without side effects; an unknown table returns 0.
     */
    public Integer getObjectIdForMail(String baseTableName) {
        Integer res = 0;
        if (baseTableName.equalsIgnoreCase("ADSMUserGeneralDetails"))
        {
            res = 1;
        }
        else if (baseTableName.equalsIgnoreCase("ADSMGroupGeneralDetails"))
        {
            res = 2;
        }
        else if (baseTableName.equalsIgnoreCase("ADSMComputerGeneralDetails"))
        {
            res = 3;
        }
        else if (baseTableName.equalsIgnoreCase("ADSMContactGeneralDetails"))
            {
                res = 4;
            }
        else if ((baseTableName.equalsIgnoreCase("O365UserGeneralDetails")) || (baseTableName.equalsIgnoreCase("o365users")))
            {
                res = 6;
            }
        return res;
    }

    /**
     * Maps the given AD unique ids to M365 object ids by joining on the domain's source-anchor
     * column against IMMUTABLE_ID. Each pair is added to the caller's map, and the matched M365
     * ids are returned.
     */
    private ArrayList<String> getM365ObjectId(ArrayList<Long> uniqueIdListForAD, String domainName,HashMap<String, Long> m365ObjectIdVsObjectUniqueId) {
        ArrayList<String> m365ObjectIds = new ArrayList<String>();
        try{
        // The domain's M365 account properties give the WAAD domain id, whose source-anchor
        // settings name the AD column that holds the immutable id.
        Properties o356AccountProperties = DomainInfoCache.getInstance().getO356AccountProperties(domainName);
        Long waadDomainId = (Long) o356AccountProperties.get("WAAD_DOMAIN_ID");
        Properties sourceAnchorDetails = O365InfoCache.getInstance().getSourceAnchorDetails(waadDomainId);
        Properties sourceAnchorProps = (Properties) sourceAnchorDetails.get("user");
        String sourceAnchorColumnName =(String)sourceAnchorProps.get("COLUMN_NAME");
        SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMUserGeneralDetails"));
        // Joining on that column against IMMUTABLE_ID pairs each AD user with its M365 user.
        query.addJoin(new Join("ADSMUserGeneralDetails","O365Users",new String[] { sourceAnchorColumnName }, new String[] { "IMMUTABLE_ID" }, 2));
        query.addSelectColumn(Column.getColumn("O365Users", "OBJECT_ID"));
        query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "UNIQUE_ID"));
        // The query starts from the user details table, so only user objects get a mapping; unique
        // ids of other types find no rows.
        query.setCriteria(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "UNIQUE_ID"),uniqueIdListForAD.toArray(),8));
        DataSet  dataSet = null;
        Connection connection = null;
        try{
             RelationalAPI relAPI = RelationalAPI.getInstance();
             connection = relAPI.getConnection();
             dataSet = relAPI.executeQuery(query, connection);
             if(dataSet!=null){
            while (dataSet.next()){
                String objectId =dataSet.getValue("OBJECT_ID").toString();
                Long uniqueId = (Long) dataSet.getValue("UNIQUE_ID");
                // Example: unique id 42 whose anchor matches M365 user x adds {x: 42} to the map
                // and x to the returned list.
                m365ObjectIdVsObjectUniqueId.put(objectId, uniqueId);
                m365ObjectIds.add(objectId);
            }
        }
    }
        catch(Exception ex){
            ex.printStackTrace();
          }
       finally{
        DBUtil.closeDataSetAndConnection(dataSet, connection);
               }
       }
       catch(Exception e) {
           e.printStackTrace();
       }
        return m365ObjectIds;
    }

    /**
     * Mobile counterpart of setGuidVsEmail. AD tables use the mobile attribute values read by
     * object GUID. O365 tables use the MOBILE_PHONE column, stored under the AD unique id when a
     * mapping map is passed and under the M365 object id when it is not. Matched unique ids leave
     * the caller's list.
     */
    @SuppressWarnings("unused")
    private void setGuidVsMobileNo(ArrayList<Long> uniqueIdList, String baseTableName,String domain,HashMap<String, Long> m365ObjectIdVsObjectUniqueId, ArrayList<String> m365ObjectIds,Long accountId) {
       try{
        JSONObject objectGuidVsAttributeValues = new JSONObject();
        Criteria criteria = null;
        String objectGuidColumn = "UNIQUE_ID";
        if((baseTableName.equalsIgnoreCase("O365UserGeneralDetails")) || (baseTableName.equalsIgnoreCase("O365Users"))) {
            objectGuidColumn = "OBJECT_ID";
            criteria = new Criteria(Column.getColumn(baseTableName, objectGuidColumn),(String[])m365ObjectIds.toArray(new String[m365ObjectIds.size()]),8);
        }
        else
        {
            criteria = new Criteria(Column.getColumn(baseTableName, objectGuidColumn), (Long[]) uniqueIdList.toArray(new Long[uniqueIdList.size()]), 8);
        }
        DataObject userDO = CommonUtil.getPersistence().get(baseTableName, criteria);
        if ((!userDO.isEmpty()) && (!baseTableName.equals("O365UserGeneralDetails")) && (!baseTableName.equalsIgnoreCase("O365Users")))
        {
            objectGuidVsAttributeValues = getMailMobileAttributeValueVsObjGuids(this.loginId, domain, userDO,
                     NotificationConstants.SMS_TYPE_ID, baseTableName, getObjectIdForMail(baseTableName));
        }
        Iterator ite = userDO.getRows(baseTableName);
       while(ite.hasNext())
           {
                Row row = (Row) ite.next();
                Long uniqueId = -1l;
                if (baseTableName.equals("O365UserGeneralDetails") || (baseTableName.equalsIgnoreCase("O365Users")))
                    {
                        String objectGuid = row.get(objectGuidColumn).toString();
                        if(m365ObjectIdVsObjectUniqueId != null) {
                            uniqueId = (Long) m365ObjectIdVsObjectUniqueId.get(objectGuid);
                            // An empty or null MOBILE_PHONE is stored as an empty string, so the
                            // recipient still has an entry.
                            uniqueIdVSMobileNos.put(uniqueId,(row.get("MOBILE_PHONE")!=null && !row.get("MOBILE_PHONE").equals(""))?row.get("MOBILE_PHONE").toString():"");
                        }
                        else{
                            m365IdVSMobileNos.put(objectGuid,(row.get("MOBILE_PHONE")!=null && !row.get("MOBILE_PHONE").equals(""))?row.get("MOBILE_PHONE").toString():"");
                        }
                    }
                else
                    {
                        String objectGuid = row.get("OBJECT_GUID").toString();
                        uniqueId = (Long) row.get("UNIQUE_ID");
                        String value="";
                        if(objectGuidVsAttributeValues.has(objectGuid))
                        {
                           value = (String) objectGuidVsAttributeValues.get(objectGuid).toString();
                        }
                        uniqueIdVSMobileNos.put(uniqueId, value);
                    }    
                if((!uniqueId.equals(-1l)) && (uniqueIdList.contains(uniqueId)))
                {
                    uniqueIdList.remove(uniqueId);
                }
            }
       }
       catch(Exception e) {
           e.printStackTrace();
       }
    }

  /**
   * Builds list, which maps each audit object id to its "manager" and "password". M365-only
   * objects are also marked non_hybrid_m365_object so that getAndSetManagerDetails does not search
   * AD for their manager.
   */
  public void initList() {
     // The table is rebuilt on each call, so managers and passwords reflect the maps as they are
     // at that moment.
     list = new Hashtable();
     if((managerVsUniqueIds !=null) && (!managerVsUniqueIds.isEmpty())) {
         for(String managerDn : managerVsUniqueIds.keySet()){
             ArrayList<Long> uniqueIds = managerVsUniqueIds.get(managerDn);
             if((uniqueIds != null) && (!uniqueIds.isEmpty())){
                 for(Long uniqueId : uniqueIds){
                     if((uniqueVsObjectIds != null) && (uniqueVsObjectIds.containsKey(uniqueId))){
                         ArrayList<Long> objectIds = uniqueVsObjectIds.get(uniqueId);
                         for(Long objectId : objectIds){
                             if(!list.containsKey(objectId)){
                                 list.put(objectId, new Hashtable());
                             }
                             Hashtable mgmtprop = (Hashtable)list.get(objectId);
                             // Every object id recorded under the unique id gets the same manager
                             // DN.
                             mgmtprop.put("manager", managerDn);
                         }
                     }
                 }
             }
         }
     } 
     if((m365IdsVsManagerDetails !=null) && (!m365IdsVsManagerDetails.isEmpty())) {
         for(Map.Entry<String,HashMap<String,String>> entry: m365IdsVsManagerDetails.entrySet()){
             String m365Id = entry.getKey();
             HashMap<String,String> managerDetail = entry.getValue();
             if(managerDetail.containsKey("MANAGER_NAME")) {
                 // The result of m365IdVsObjectIds.get is not null-checked, so this relies on
                 // every Graph result key being one of the request's M365 ids.
                 ArrayList<Long> objectIds = m365IdVsObjectIds.get(m365Id);
                 for(Long objectId : objectIds){
                     if(!list.containsKey(objectId)){
                         list.put(objectId, new Hashtable());
                     }
                     Hashtable mgmtprop = (Hashtable)list.get(objectId);
                     mgmtprop.put("manager", managerDetail.get("MANAGER_NAME"));
                     mgmtprop.put("non_hybrid_m365_object", true);
                 } 
             }
         }
     }
     // Passwords are looked up only for AD-backed objects, so M365-only objects get no password
     // entry. Each object triggers its own database lookups in getPasswordForMacro.
     if((uniqueVsObjectIds!=null)&&(!uniqueVsObjectIds.isEmpty()))
    {
        for(Long uniqueId:uniqueVsObjectIds.keySet())
        {
            ArrayList<Long> objectIds = uniqueVsObjectIds.get(uniqueId);
            for(Long objectId : objectIds){
                if(!list.containsKey(objectId)){
                    list.put(objectId, new Hashtable());
                }
                Hashtable mgmtprop = (Hashtable)list.get(objectId);
                mgmtprop.put("password", getPasswordForMacro(objectId));
            }
        }
    }
  }
  /**
   * Walks the actions from the last to the first and returns the first non-empty password. Action
   * 21 reads it from the bulk-create values and action 6 from the audit properties. Key-set order
   * comes from a HashMap, so "last" is not insertion order.
   */
  private String getPasswordForMacro(Long objectId) {
    String result = "";
    try{
        if((actionIdVsDomainName != null) && (!actionIdVsDomainName.isEmpty())){
        // The key set is copied into a list so that it can be walked by index.
        ArrayList<Long> actionList = new ArrayList<Long>(actionIdVsDomainName.keySet());
        for(int i =actionList.size()-1; i>=0; i--) {
            // Example: with actions 6 and 21, the one that comes later in the list is tried first;
            // its password is returned when non-empty, and otherwise the other action is tried.
            if(actionList.get(i).equals(21l)){
            result = getPasswordFromCreateUser(objectId);
            }
            if(actionList.get(i).equals(6l)){
                result = getPasswordFromObjProps(objectId);
            }
            if(!result.isEmpty()) {
                return result;
            }
        }
      }
    }
    catch(Exception e) { 
        e.printStackTrace();
    }
    return result;
}
    /**
     * Returns the decrypted value of the first audit property named "password" for the object, or
     * "" when there is none.
     */
    private String getPasswordFromObjProps(Long objectId) {
        String password="";
        try{
        SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMAuditObjProps"));
        query.addSelectColumn(Column.getColumn("ADSMAuditObjProps", "PROP_LDAP_NAME"));
        query.addSelectColumn(Column.getColumn("ADSMAuditObjProps", "PROP_VALUE"));
        query.addSelectColumn(Column.getColumn("ADSMAuditObjProps", "OBJECT_ID"));
        query.addSelectColumn(Column.getColumn("ADSMAuditObjProps", "PROP_ID"));
        // All audit properties of the object are read and scanned in memory for the one named
        // password, ignoring case.
        query.setCriteria(new Criteria(Column.getColumn("ADSMAuditObjProps", "OBJECT_ID"), objectId , 0));
        DataObject dataObject = CommonUtil.getPersistence().get(query);
        if((dataObject != null) && (!dataObject.isEmpty())) {
            Iterator iterator = dataObject.getRows("ADSMAuditObjProps");
                 while(iterator.hasNext()) {
                         Row row = (Row) iterator.next();
                         String propLdapName = row.get("PROP_LDAP_NAME").toString();
                         String propValue = row.get("PROP_VALUE").toString();
                         if(propLdapName.equalsIgnoreCase("password")) {
                             // The stored value is decrypted before use. If decryption throws, the
                             // catch below leaves the result empty.
                             password = CommonUtil.decrypt(propValue);
                            break; 
                         }
                 }    
         }
        }catch(Exception e) {
            e.printStackTrace();
        }
        return password;
    }

    /**
     * Returns the stored PASSWORD of the bulk-create row linked to the object through its user
     * index. Only the first row is read.
     */
    private String getPasswordFromCreateUser(Long objectId) {
        String password = "";
    try{
        SelectQuery query = new SelectQueryImpl(Table.getTable("FcBulkUserSingleVals"));
        // The bulk values row is linked to the audit object by matching OBJECT_INDEX_ID to
        // USER_INDEX, and OBJECT_INDEX_TYPE is restricted to 2.
        query.addJoin(new Join("FcBulkUserSingleVals","ADSMAuditObjs",new String[] { "OBJECT_INDEX_ID"}, new String[] { "USER_INDEX"}, 2));      //No I18N
        Criteria crit = new Criteria(Column.getColumn("ADSMAuditObjs", "OBJECT_ID"), objectId , 0);
        crit=crit.and(new Criteria(Column.getColumn("FcBulkUserSingleVals", "OBJECT_INDEX_TYPE"), 2 , 0));
        query.addSelectColumn(Column.getColumn("FcBulkUserSingleVals", "UNIQUE_ID"));
        query.addSelectColumn(Column.getColumn("FcBulkUserSingleVals", "PASSWORD"));
        query.setCriteria(crit);
        DataObject dataObject = CommonUtil.getPersistence().get(query);
        if((dataObject != null) && (!dataObject.isEmpty())) {
           Row row = dataObject.getRow("FcBulkUserSingleVals");
           password = row.get("PASSWORD").toString();
        }
    }catch(Exception e) {
        e.printStackTrace();
    }
    return password;
    }
    /**
     * Collects the distinct AD manager DNs from list and reads their displayName, sAMAccountName
     * and DN from AD into managerDnVsDetails. Objects without a list entry or without a manager
     * are added to usersWithNoManager. initList must run first.
     */
    public void getAndSetManagerDetails()
    {
        try
        {
            if ((auditDO != null) && (!auditDO.isEmpty()))
            {
               Row auditObjFirstrow = this.auditDO.getFirstRow("ADSMAuditObjs");
               Iterator auditObjrows = this.auditDO.getRows("ADSMAuditObjs");
               ArrayList<String> managerDnList = new ArrayList();
               while (auditObjrows.hasNext())
               {
                    Row auditObjrow = (Row) auditObjrows.next();
                    String objectName = auditObjrow.get("OBJECT_NAME").toString();
                    Long objectId = (Long) auditObjrow.get("OBJECT_ID");
                    // An object missing from list has neither a manager nor a password entry, so
                    // it is counted as having no manager.
                    if((list!=null)&&(list.containsKey(objectId)))
                    {
                        String manager = "";
                        Hashtable hash = (Hashtable)list.get(objectId);
                        if((hash != null)&&(hash.get("manager")!=null)) {
                            manager = hash.get("manager").toString();
                            // M365-only managers come from Graph, not AD, so they are neither
                            // searched nor counted as missing.
                            if(hash.containsKey("non_hybrid_m365_object")){
                                continue;
                            }
                            // managerDnList keeps each DN once, in first-seen order, so each
                            // manager is searched once however many objects it manages.
                            if(!managerDnList.contains(manager)){
                                managerDnList.add(manager);
                            }
                        }
                        else{
                            usersWithNoManager.add(objectId);
                        }
                    }
                    else {
                        usersWithNoManager.add(objectId);
                    }
                 }
               if(!managerDnList.isEmpty()) {   
               ArrayList searchStringList = ((MgmtNotificationMacro) this.notificationMacro).getSearchStringList(managerDnList);             
               Hashtable valuesAndDomainList = new Hashtable();
               ArrayList fieldLdapNamesArray = new ArrayList();
               fieldLdapNamesArray.add("displayName");
               fieldLdapNamesArray.add("sAMAccountName");
               fieldLdapNamesArray.add("distinguishedName");
               ArrayList adValuesList = new ArrayList();
               // Each manager is searched in its own domain, taken from its DN, under that
               // domain's default naming context and with that domain's details for this login.
               for (int k = 0; k < searchStringList.size(); k++)
               {
                   // The search strings are matched to managerDnList by index. getSearchStringList
                   // must keep one entry per DN, in the same order.
                   String managerDomainName = DomainUtil.getDomainNamefromDN((String) managerDnList.get(k));
                   String defaultNamingContext = DomainUtil.getDefaultNamingContext(managerDomainName);
                   Properties domainDetails = ADHandler.getDomainDetails(managerDomainName, this.loginId);
                   String adSearchString = (String) searchStringList.get(k);
                   ArrayList valuesList = ADHandler.getObjectsWithOutListener(domainDetails, defaultNamingContext,
                           fieldLdapNamesArray, adSearchString);
                   if ((valuesList != null) && (!valuesList.isEmpty()))
                   {
                       adValuesList.addAll(valuesList);
                   }
               }
               // Results from all searches are pooled and then indexed by their first
               // distinguishedName value, so a DN returned twice keeps the last properties.
               for (int i = 0; i < adValuesList.size(); i++)
               {
                   Properties prop = (Properties) adValuesList.get(i);
                   String managerDN = ((ArrayList) prop.get("distinguishedName")).get(0).toString();
                   this.managerDnVsDetails.put(managerDN, prop);
               }
            }
        }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns the live list built by getAndSetManagerDetails; it is empty if that method has not
     * run.
     */
    public ArrayList<Long> getUsersWithNoManager() {
        return usersWithNoManager;
    }

    /**
     * Fills requestDetails and userProperties for every audited object. The customLdapNames set
     * passed in is changed: request-level macros are removed, and mail, mobile and the notify
     * attributes are added. It always returns null.
     */
    public String parseMacro(AdventNetResourceBundle rb, Long loginId, HashSet<String> customLdapNames) 
    {
        try
        {
            if ((auditDO != null) && (!auditDO.isEmpty()))
               {
                   // getRequestDetails replaces the map, and the domain entry added just below
                   // makes it non-empty either way, which is how the other parse methods know
                   // parseMacro has run.
                   requestDetails = getRequestDetails(loginId, rb);
                   HashMap<Long,String> objectIdVsObjectName = new HashMap<Long,String>();
                   HashMap<Long,String> objectIdVsStatus = new HashMap<Long,String>();
                   HashMap<Long,Boolean> objectIdVsTemplateCategoryId = new HashMap<Long,Boolean>();
                   HashMap<Long,Long> objectIdVsUserIndex = new HashMap<Long, Long>();
                   Row auditObjFirstrow = auditDO.getFirstRow("ADSMAuditObjs");
                   // The first row's domain serves only as the fallback getDomainNames uses when
                   // the iterator has no rows.
                   String domainName = auditObjFirstrow.get("OBJECT_DOMAIN").toString();
                   ArrayList<String> domainNameList = getDomainNames(auditDO.getRows("ADSMAuditObjs"), domainName);
                   // The domain list is stored in its toString form, such as "[dom1, dom2]".
                   requestDetails.put("client.computermanagement.domainName", domainNameList.toString());
                   // These macros are filled from request data, so they are removed to keep them
                   // out of attribute lookups.
                   customLdapNames.remove("admp.workflow.notification.macros.actiontile");
                   customLdapNames.remove("admp.workflow.notification.macros.actioname");
                   customLdapNames.remove("admp.workflow.notification.macros.modifiername");
                   customLdapNames.remove("admp.admin.notification_template.automation.action_time");
                   customLdapNames.remove(rb.getString("jsp.login.user_name"));
                   customLdapNames.remove(rb.getString("admp.common.attrib_disp_name.password"));
                   customLdapNames.remove(rb.getString("admp.admin.notificationTemplate.message_content.macro.mgmt_status_macro"));
                   if (!customLdapNames.contains("mail"))
                   {
                       customLdapNames.add("mail");
                   }
                   if (!customLdapNames.contains("mobile"))
                   {
                       customLdapNames.add("mobile");
                   }
                   // objectId must already be set, by setBaseTableName during
                   // initlizeForNotificationMacro. Otherwise this line throws and parseMacro stops
                   // at this point.
                   if ((this.objectId.intValue() == 1) && (!customLdapNames.contains("sAMAccountName")))
                   {
                       customLdapNames.add("sAMAccountName");
                   }
                   if ((domainNameList != null) && (!domainNameList.isEmpty()))
                   {
                       for (String domain : domainNameList)
                           {
                               ArrayList notifyAttributeList = NotificationTemplateHandler
                                       .getMailOrMobileAttributeList(domain, this.notifyType);
                               // Each domain's notify attributes for the current notifyType are
                               // added, so values for every domain's mail or mobile attribute are
                               // fetched.
                               for (int i = 0; i < notifyAttributeList.size(); i++)
                           {
                               if (!customLdapNames.contains(notifyAttributeList.get(i).toString()))
                               {
                                   customLdapNames.add(notifyAttributeList.get(i).toString());
                               }
                           }
                       }
                   }
                   
                   Iterator auditObjrows = auditDO.getRows("ADSMAuditObjs");
                   ArrayList<Long> userIndexList = new ArrayList();
                   // isTemplateCategory ends up reflecting only the last audited row that has a
                   // user index.
                   Boolean isTemplateCategory = null;
                   ArrayList<Long> objectIdList = new ArrayList<Long>();
                   ArrayList<String> objectNames = new ArrayList<String>();
                   while(auditObjrows.hasNext())
                   {
                       Row auditObjrow = (Row) auditObjrows.next();
                       String objectName = auditObjrow.get("OBJECT_NAME").toString();
                       Long objectId = (Long) auditObjrow.get("OBJECT_ID");
                       Long userIndex = (Long) auditObjrow.get("USER_INDEX");
                       String statusString = auditObjrow.get("STATUS").toString();
                       // USER_INDEX may be null. Objects without one read their attributes from
                       // the audit properties in updateMgmtProps.
                       objectIdVsUserIndex.put(objectId, userIndex);
                       objectIdVsObjectName.put(objectId, objectName);
                       objectIdVsStatus.put(objectId,statusString);
                       if (userIndex != null)
                       {
                           if (auditObjrow.get("TEMPLATE_CATEGORY_ID") != null)
                           {
                               isTemplateCategory = true;
                           }
                           else
                           {
                               isTemplateCategory = false;
                           }
                           userIndexIdVsObjectId.put(userIndex, objectId);
                       }
                       if (auditObjrow.get("TEMPLATE_CATEGORY_ID") != null)
                       {
                           objectIdVsTemplateCategoryId.put(objectId, true);
                       }
                       else
                       {
                           objectIdVsTemplateCategoryId.put(objectId, false);
                       }
                       }
                   // Each unique id and each M365 id is processed once. updateMgmtProps fills
                   // objectIdList, objectNames and userIndexList, which the OU and bulk steps
                   // below consume.
                   if((uniqueVsObjectIds != null) && (!uniqueVsObjectIds.isEmpty())){
                       for(Long uniqueId:uniqueVsObjectIds.keySet()){
                           updateMgmtProps(uniqueId,null,userIndexList,uniqueVsObjectIds.get(uniqueId),objectIdList,objectNames,objectIdVsObjectName,objectIdVsStatus,
                                   objectIdVsUserIndex,customLdapNames,rb);
                       }
                   }
                   if((m365IdVsObjectIds != null) && (!m365IdVsObjectIds.isEmpty())){ 
                       for(String m365ObjectId:m365IdVsObjectIds.keySet()){
                           updateMgmtProps(null,m365ObjectId,userIndexList,m365IdVsObjectIds.get(m365ObjectId),objectIdList,objectNames,objectIdVsObjectName,objectIdVsStatus,
                                   objectIdVsUserIndex,customLdapNames,rb);
                   }
                   }
                   // OUs known ahead of time take priority. Otherwise bulk user indexes are used
                   // when present, and the plain object ids only when there are none.
                   if((objectIdsWithOU!=null) && (!objectIdsWithOU.isEmpty())) {
                       setObjectOUForObjects();
                   }
                   else if ((userIndexList != null) && (!userIndexList.isEmpty()))
                   {
                       // Bulk OU rows are keyed by user index, so the user-index list is what is
                       // looked up here.
                       setObjectOUForObjects(userIndexList, objectNames, true);

                   }
                   else
                   {
                      setObjectOUForObjects(objectIdList, objectNames, false);
                   }

                   // Bulk-template attributes are read with the template category of the first
                   // audit row.
                   if ((!customLdapNames.isEmpty()) && (isTemplateCategory != null) && (isTemplateCategory == true))
                   {
                       // userIndexList holds the objects queued with a user index in
                       // updateMgmtProps, and userIndexIdVsObjectId maps the values back to their
                       // object ids.
                       getSingleObjProps(userIndexList, customLdapNames, loginId,
                               (Long) auditObjFirstrow.get("TEMPLATE_CATEGORY_ID"), rb, userIndexIdVsObjectId);
                   }
                }
        }
        catch (Exception e)
           {
        	   e.printStackTrace();
           }
            // The return value carries nothing. Callers read requestDetails and userProperties
            // afterwards.
            return null;
    }

    /**
     * Builds the per-object macro properties for one unique id or one M365 object id. Only the
     * last object id in inputObjectIdList is used. An object id that appears under several actions
     * is written into the same userProperties entry once per action, so later actions overwrite or
     * extend earlier values.
     */
    private void updateMgmtProps(Long uniqueId,String m365ObjectId, ArrayList<Long> userIndexList,
            ArrayList<Long> inputObjectIdList, ArrayList<Long> objectIdList, ArrayList<String> objectNames,
            HashMap<Long,String> objectIdVsObjectName,HashMap<Long,String> objectIdVsStatus, HashMap<Long,Long> objectIdVsUserIndex,
            HashSet<String> customLdapNames,AdventNetResourceBundle rb) {
        try{
            if((inputObjectIdList!=null)&&(!inputObjectIdList.isEmpty())){
            Long objectId = inputObjectIdList.get(inputObjectIdList.size()-1);
            for(Long actionId:actionIdVsObjectIds.keySet()){
                 // Actions that recorded none of this id's object ids are skipped, so values are
                 // read only from the tables of the object's own actions.
                 if(Collections.disjoint(actionIdVsObjectIds.get(actionId), inputObjectIdList)){
                     continue;
                 }
                 String objectName = objectIdVsObjectName.containsKey(objectId) ? objectIdVsObjectName.get(objectId) : "";
                 // objectIdList and objectNames are filled in step so that setObjectOUForObjects
                 // can split both lists by the same index ranges.
                 objectIdList.add(objectId);
                 objectNames.add(objectName);
                 String manager = "";
                 String password = "";
                 Boolean isManagerPresent = false;
                 // A fresh map for each action, so setBaseTableNameUtil loads the attribute lists
                 // for this action's own table.
                 HashMap<String, ArrayList<Hashtable>> tableNameVsAttributeDetailsMap = new HashMap<String, ArrayList<Hashtable>>();
                 Long objIDPwd = objectId;
                 // For action 6 the password is looked up under the last object id of this action
                 // that also belongs to the input list. It may be a different object id than the
                 // one whose properties are being filled.
                 if(actionId.longValue()==6) {
                     for(Long objID : actionIdVsObjectIds.get(actionId))
                      {
                        if(inputObjectIdList.contains(objID)) {
                            objIDPwd = objID;
                          }
                       }
                 }
                 // Manager and password come from list, so initList must have run; otherwise both
                 // stay empty.
                 if(list != null && list.containsKey(objectId)) {
                        Hashtable hash  = (Hashtable) list.get(objectId);
                        // Example: input object ids [7, 9] where action 6 recorded only 7, so the
                        // properties go under 9 while the password is read from 7's list entry.
                        Hashtable hashPwd  = (Hashtable) list.get(objIDPwd);
                        if(hashPwd != null && (hashPwd.get("password")!=null)) {
                            password = hashPwd.get("password").toString();
                        }
                        if(hash != null && (hash.get("manager")!=null))
                        {
                            manager = hash.get("manager").toString();
                        }
                     }
                 HashMap mgmtProps = null;
                    // The entry is created only when missing, so earlier properties for the same
                    // object survive repeated calls.
                    if(userProperties.isNull(objectId.toString()))
                      {
                        userProperties.putOpt(objectId.toString(), new HashMap());
                    }
                    mgmtProps = (HashMap) userProperties.get(objectId.toString());
                    mgmtProps.put("objectId", objectId);  
                    mgmtProps.put("jsp.login.user_name",objectName);
                    mgmtProps.put("admp.common.attrib_disp_name.password", password);
                    // The OU starts empty here and is filled later by setObjectOUForObjects, which
                    // runs after every updateMgmtProps call in parseMacro.
                    mgmtProps.put("objectOU", "");
                    // The uniqueId entry holds either the AD unique id, a Long, or the M365 object
                    // id, a String, depending on where the object comes from.
                    if(uniqueId != null){
                        mgmtProps.put("uniqueId", uniqueId);
                    }
                    else {
                        mgmtProps.put("uniqueId", m365ObjectId);
                    }
                    String managerUIValue = "";
                    // AD manager details come only from managerDnVsDetails, which
                    // getAndSetManagerDetails fills. If that has not run, the manager macro stays
                    // empty for AD objects. displayName is preferred, then sAMAccountName, then
                    // the name taken from the DN.
                    if((uniqueId !=null) && (managerDnVsDetails.containsKey(manager)))
                       {
                            Properties prop = (Properties) managerDnVsDetails.get(manager);
                            if (prop.containsKey("displayName"))
                                {
                                    managerUIValue = ((ArrayList) prop.get("displayName")).get(0).toString();
                                }
                            else if (prop.containsKey("sAMAccountName"))
                                {
                                    managerUIValue = ((ArrayList) prop.get("sAMAccountName")).get(0).toString();
                                }
                            else if (prop.containsKey("distinguishedName"))
                                {
                                    managerUIValue = StrUtil.getNameFromDN(
                                            ((ArrayList) prop.get("distinguishedName")).get(0).toString());
                                }
                        }
                    else if((m365ObjectId != null)&&(m365IdsVsManagerDetails.containsKey(m365ObjectId))) {
                        HashMap<String, String> managerDetails = m365IdsVsManagerDetails.get(m365ObjectId);
                        if(managerDetails.containsKey("MANAGER_NAME")) {
                            managerUIValue = managerDetails.get("MANAGER_NAME");
                            }
                        }
                    if(!managerUIValue.equals("")){
                        // The value is stored under both the raw key and the localized label, so
                        // templates that use either form resolve.
                        mgmtProps.put("admp.workflow.notification.macros.Manager", managerUIValue);
                        mgmtProps.put(rb.getString("admp.workflow.notification.macros.Manager"), managerUIValue);
                    }
                    if(objectIdVsStatus.containsKey(objectId)) {
                        String statusString = objectIdVsStatus.get(objectId);
                        // Relative help links in the status HTML are rewritten to point at the
                        // localized help-docs base.
                        statusString = statusString.replaceAll("href=\"help", "href=\"" + (rb.getString("admp.support.supportpage.help_docs")));
                        mgmtProps.put("admp.admin.notificationTemplate.message_content.macro.mgmt_status_macro", statusString);
                    } 
                    if(!customLdapNames.isEmpty())
                    {
                        // Objects with a bulk user index are only queued here; their attributes
                        // are read in one batch by getSingleObjProps. Objects without an index
                        // read their attributes from the audit properties right away.
                        if ((objectIdVsUserIndex.containsKey(objectId)) && (objectIdVsUserIndex.get(objectId) != null))
                            {
                                // The same user index can be queued once per action, so
                                // userIndexList may hold it more than once.
                                userIndexList.add(objectIdVsUserIndex.get(objectId));
                                userIndexIdVsObjectId.put(objectIdVsUserIndex.get((objectId)), objectId);
                            }
                        else
                            {
                                if (userProperties.isNull(objectId.toString()))
                            {
                                userProperties.putOpt(objectId.toString(), new HashMap());
                            }
                                Criteria crit = new Criteria(
                                        Column.getColumn("ADSMAuditObjProps", "OBJECT_ID"),
                                        objectId, 0);
                                ((MgmtNotificationMacro) this.notificationMacro).getMgmtProps(auditDO, crit, customLdapNames, mgmtProps, this.loginId,rb);
                                // isManagerPresent is local to each action iteration, so the
                                // shared "isManagerPresent" flag in userProperties can be written
                                // more than once. It is never cleared.
                                if ((!isManagerPresent) && (mgmtProps.containsKey("isManagerPresent")))
                                {
                                    isManagerPresent = true;
                                    userProperties.putOpt("isManagerPresent", "true");
                                } 
                            }    
                    }
                    // For create actions the details tables are not read. Values come only from
                    // the audit and bulk data gathered above.
                    boolean isCreateAction = false;
                    if(actionId.equals(ReportsUtil.SINGLE_COMPUTER_CREATION_REPORT_ID) || actionId.equals(ReportsUtil.BULK_COMPUTER_CREATION_REPORT_ID) 
                            || actionId.equals(ReportsUtil.SINGLE_CONTACT_CREATION_REPORT_ID) || actionId.equals(ReportsUtil.BULK_CONTACT_CREATION_REPORT_ID) 
                            || actionId.equals(ReportsUtil.SINGLE_GROUP_CREATION_REPORT_ID) || actionId.equals(ReportsUtil.BULK_GROUP_CREATION_REPORT_ID) 
                            || actionId.equals(ReportsUtil.SINGLE_OU_CREATION_REPORT_ID) || actionId.equals(ReportsUtil.BULK_OU_CREATION_REPORT_ID) 
                            || actionId.equals(ReportsUtil.SINGLE_USER_CREATION_REPORT_ID) || actionId.equals(ReportsUtil.BULK_USER_CREATION_REPORT_ID))
                    {
                        isCreateAction = true;
                    }
                    // updateUsersList fills actionIdVsDomainName and actionIdVsObjectIds from the
                    // same rows, so every action visited here normally has a domain.
                    if((!isCreateAction) && (actionIdVsDomainName.containsKey(actionId)))
                    {
                        String domainNameStr = actionIdVsDomainName.get(actionId);
                        // For an M365-only object uniqueId is null, so fillPropsFromDetailsTable
                        // filters O365Users by OBJECT_ID.
                        String tableName =  getTableNameFromAcionId(actionId);
                        if(tableName!=null && !tableName.isEmpty())
                        {
                            // This call also changes objectId and columnName on the instance.
                            // Later code, such as the objectId check for "member" in
                            // fillPropsFromDetailsTable, sees the table of the most recent action.
                            setBaseTableNameUtil(tableName,true, true, tableNameVsAttributeDetailsMap);
                            if (tableNameVsAttributeDetailsMap.containsKey(tableName))
                            {

                                // attribLdapVsDetails and customAttribLdapVsDetails are instance
                                // fields that fillPropsFromDetailsTable reads. They must be set
                                // before that call, and they keep the values from the previous
                                // action when the map lacks the key.
                                attribLdapVsDetails = getAttribLdapVsDetails(
                                            tableNameVsAttributeDetailsMap.get(tableName));
                            }
                            if (tableNameVsAttributeDetailsMap.containsKey(tableName + "_custom"))
                            {
                                customAttribLdapVsDetails = getAttribLdapVsDetails(
                                            tableNameVsAttributeDetailsMap.get(tableName + "_custom"));
                            }
                        }
                        // The loginId here is the instance field, not the argument given to
                        // parseMacro.
                        fillPropsFromDetailsTable(customLdapNames,mgmtProps,uniqueId, loginId,domainNameStr,m365ObjectId); 
                    }
            }
            }
        }
        catch(Exception e){
          e.printStackTrace();
        }
    }

    /**
     * Rebuilds requestDetails from the automation and the auto-raised request. A null loginId
     * falls back to 1 for date formatting only.
     */
    private HashMap getRequestDetails(Long loginId, AdventNetResourceBundle rb) {
        requestDetails = new HashMap();
        try
           {
               SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMAutomation"));
               query.addSelectColumn(Column.getColumn(null, "*"));
               // The join brings in the auto-raised requests, so the filter below can pick this
               // automation's specific run.
               query.addJoin(new Join("ADSMAutomation","ADSMAutoRequests", new String[] { "AUTOMATION_ID"}, new String[] { "AUTOMATION_ID"}, 1));
               Criteria criteria = new  Criteria(Column.getColumn("ADSMAutomation", "AUTOMATION_ID"), automationId, 0);
               if(criteria==null)
               {
                   criteria = new Criteria(Column.getColumn("ADSMAutoRequests", "AUTO_RAISED_ID"), autoRaisedId, 0);
               }
               else{
                   criteria = criteria.and(new Criteria(Column.getColumn("ADSMAutoRequests", "AUTO_RAISED_ID"), autoRaisedId, 0));
               }
               query.setCriteria(criteria);
               // An empty result leaves requestDetails empty, and no macro values are set from the
               // automation.
               DataObject requestObject = DataAccess.get(query);
               if(!requestObject.isEmpty())
               {
                   requestDetails.put("admp.admin.notification_template.automation.automation_name_macro", requestObject.getFirstValue("ADSMAutomation", "AUTOMATION_NAME"));
                   Long modifiedLongTime = (Long) requestObject.getFirstValue("ADSMAutomation", "MODIFIED_TIME");
                   if(loginId == null) 
                   {
                       loginId = 1l;
                   }
                   String modifiedTime = DateTimeUtil.formatDate(modifiedLongTime, loginId);
                   requestDetails.put("admp.workflow.notification.macros.createtime", modifiedTime);
                   requestDetails.put("admp.workflow.notification.macros.subject", requestObject.getFirstValue("ADSMAutomation", "SUBJECT"));
                   requestDetails.put("admp.workflow.notification.macros.description", requestObject.getFirstValue("ADSMAutomation", "DESCRIPTION"));
                   Long createdBy = (Long) requestObject.getFirstValue("ADSMAutomation", "CREATED_BY");
                   ArrayList<Long> loginIds = new ArrayList<Long>();
                   loginIds.add(createdBy);
                   // The creator's name is looked up by login id and stored under the
                   // modifier-name macro.
                   JSONObject loginIdVsName = HelpdeskUtil.getUserNames(loginIds);
                   requestDetails.put("admp.workflow.notification.macros.modifiername", (String)loginIdVsName.get(createdBy.toString()));
               }
           }
        catch (Exception e)
           {
        	   e.printStackTrace();
           }

        return requestDetails;
    }
    
    /**
     * Returns the distinct OBJECT_DOMAIN values, in set order. The given domain is used only when
     * the iterator has no rows.
     */
    private ArrayList<String> getDomainNames(Iterator adsmAuditObjs,String domainName){
        ArrayList<String> result = new ArrayList<String>();
        try{
            result.add(domainName);
            HashSet<String> domainNames = new HashSet<String>();
            while (adsmAuditObjs.hasNext()) {
                Row row = (Row)adsmAuditObjs.next();
                domainNames.add((String) row.get("OBJECT_DOMAIN"));
            }
            if(!domainNames.isEmpty()){
               // Example: rows in d1, d2, d1 give [d1, d2] in set order, and the starting
               // [domainName] is discarded.
               result = new ArrayList<String>(domainNames); 
            }
         }
        catch(Exception e)
        {
        	e.printStackTrace();
        }
        return result;
    }

    /**
     * Copies the known OU of each object in objectIdsWithOU into its userProperties entry.
     * org.json's get throws when an object has no entry, which ends the loop at that object.
     */
    public void setObjectOUForObjects()
    {
        try
        {
           for (Map.Entry<Long, String> object : objectIdsWithOU.entrySet()) {
              Long objectId = object.getKey();
              String objectOU = object.getValue();
              HashMap mgmtProps = (HashMap) userProperties.get(objectId.toString());
              mgmtProps.put("objectOU", objectOU);
        }
        }catch (Exception ex) {
            ex.printStackTrace();
            }
    }
    
    /**
     * Looks up OUs in slices of 500 ids so the IN list stays bounded. Example: 1,200 ids give
     * slices 0-499, 500-999 and 1000-1199.
     */
    public void setObjectOUForObjects(ArrayList<Long> objectIdList, ArrayList<String> objectNames,Boolean isUserIndexList) {
      try
        {
            int partitionSize = 500;
            int listSize = objectIdList.size();
            if (listSize > partitionSize)
            {
                for (int i = 0; i < listSize; i += partitionSize)
                {
                    // Sublists are copied so each slice is an independent list, and the ids and
                    // names are sliced by the same ranges.
                    ArrayList<Long> objectIdsSubList = new ArrayList<Long>(objectIdList.subList(i, Math.min(i + partitionSize, listSize)));
                    ArrayList<String> objectNamesSubList = new ArrayList<String>(objectNames.subList(i, Math.min(i + partitionSize, listSize)));
                    updateOUForObjects(objectIdsSubList,objectNamesSubList,isUserIndexList);
                }
            }
            else
            {
                updateOUForObjects(objectIdList,objectNames,isUserIndexList);
            }
      }
      catch (Exception ex)
        {
            ex.printStackTrace();
        }
        
    }

    /**
     * Writes the OU name of each object into its userProperties entry. With user indexes it reads
     * the bulk container values keyed by index; otherwise it joins the base table to the
     * notification details on OBJECT_UNIQUE_ID and takes OU_DN_NAME.
     */
    private void updateOUForObjects(ArrayList<Long> objectIds, ArrayList<String> objectNames, Boolean isUserIndexList) {
       try
        {
                // M365-only bases have no OU data, so nothing is set for them.
                if ((!this.baseTableName.equalsIgnoreCase("O365UserGeneralDetails")) && (!this.baseTableName.equalsIgnoreCase("o365users")))
                    {
                        if (isUserIndexList)
                            {
                                SelectQuery query = new SelectQueryImpl(
                                        Table.getTable("FcBulkUserSelectContainerVals"));
                                // OBJECT_INDEX_TYPE 2 restricts the rows to the same kind of bulk
                                // entries that getPasswordFromCreateUser reads.
                                Criteria crit = new Criteria(
                                        Column.getColumn("FcBulkUserSelectContainerVals", "OBJECT_INDEX_ID"),
                                        objectIds.toArray(), 8);
                                crit = crit.and(new Criteria(
                                        Column.getColumn("FcBulkUserSelectContainerVals", "OBJECT_INDEX_TYPE"),
                                        2,0));
                                query.addSelectColumn(Column.getColumn(null, "*"));
                                query.setCriteria(crit);
                                DataObject dataObj = CommonUtil.getPersistence().get(query);
                                if (dataObj != null)
                                    {
                                        Iterator iterator = dataObj.getRows("FcBulkUserSelectContainerVals");
                                        while (iterator.hasNext())
                                            {
                                        Row objectRow = (Row) iterator.next();
                                        String objectOU = (String) objectRow.get("OU_NAME");
                                        Long objectId = (Long) objectRow.get("OBJECT_INDEX_ID");
                                        // Bulk rows are keyed by user index and mapped back to
                                        // audit object ids through userIndexIdVsObjectId.
                                        if (userIndexIdVsObjectId.containsKey(objectId)) {
                                            HashMap mgmtProps = (HashMap)userProperties.get(userIndexIdVsObjectId.get(objectId).toString());
                                            mgmtProps.put("objectOU", objectOU);
                                        }
                                            }
                                    }
                            }
                        else
                            {
                                String objectIdColumnName = "OBJECT_ID";
                                String resultColumnName = "OU_DN_NAME";
                                SelectQuery query = new SelectQueryImpl(Table.getTable(this.baseTableName));
                                // this.baseTableName is the single table chosen by
                                // setBaseTableName. The setBaseTableNameUtil calls in
                                // updateMgmtProps do not change it, so every object's OU is read
                                // from that one table.
                                query.addJoin(new Join(this.baseTableName,
                                        "ADSMSingleNotificationObjectDetail",
                                        new String[] { "OBJECT_UNIQUE_ID" }, new String[] { "OBJECT_UNIQUE_ID" }, 1));
                                Criteria crit = new Criteria(
                                        Column.getColumn("ADSMSingleNotificationObjectDetail", objectIdColumnName),
                                        objectIds.toArray(), 8);
                                query.addSelectColumn(Column.getColumn(null, "*"));
                                query.setCriteria(crit);
                                DataObject dataObj = CommonUtil.getPersistence().get(query);
                                if (dataObj != null)
                                    {
                                        // Each notification-detail row is paired with the
                                        // base-table row that has the same unique id.
                                        Iterator iterator2 = dataObj.getRows("ADSMSingleNotificationObjectDetail");
                                        while (iterator2.hasNext())
                                            {
                                                Row auditRow = (Row) iterator2.next();
                                                Row objectRow = dataObj.getRow(this.baseTableName, new Criteria(
                                                        Column.getColumn(this.baseTableName, "OBJECT_UNIQUE_ID"),
                                                        auditRow.get("OBJECT_UNIQUE_ID"), 0));
                                                // A notification row whose unique id has no
                                                // base-table row gets no OU and keeps the empty
                                                // objectOU set in updateMgmtProps.
                                                if (objectRow == null)
                                                    {
                                                        continue;
                                                    }
                                                String objectOU = (String) objectRow.get(resultColumnName);
                                                Long objectId = (Long) auditRow.get(objectIdColumnName);
                                                // userProperties.get throws when the object has no
                                                // entry, which ends the loop for the remaining rows.
                                                HashMap mgmtProps = (HashMap)userProperties.get(objectId.toString());
                                                mgmtProps.put("objectOU", objectOU);
                                            }
                                    }
                            }
                    }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * Reads bulk-template attribute values for each user index and stores the non-empty ones in
     * userProperties under the mapped object id. Type 2 rows are preferred over type 1 when both
     * exist. Values not found stay out of the map.
     */
    public JSONObject getSingleObjProps(ArrayList<Long> userIndexList, HashSet<String> ldapNames,
            Long loginId, Long templateCategoryId, AdventNetResourceBundle rb, HashMap<Long,Long> userIndexIdVsObjectId)
    {
        try
            {
                MgmtNotificationMacro notificationMacro = (MgmtNotificationMacro) this.notificationMacro;
                // The requested names are turned into bulk attribute details, each naming its bulk
                // table, column, LDAP name and relational type.
                ArrayList attributeList = MgmtNotificationMacro
                        .getAttributeDetailsForBulkTables(ldapNames);
                MgmtNotificationMacro notificationMacro1 = (MgmtNotificationMacro) this.notificationMacro;
                // Both index types 1 and 2 are fetched in one call, and the results are keyed as
                // index and type, for example "15_1" and "15_2" for index 15.
                Hashtable finalDO = MgmtNotificationMacro.getObjectDetailsFromDB(
                        userIndexList.toArray(new Long[userIndexList.size()]), new Integer[] { 1, 2 },
                        templateCategoryId);
                for (Long userIndex : userIndexList)
                    {
                        Integer userIndexType = 1;
                        if (finalDO.get(userIndex + "_2") != null)
                            {
                                userIndexType = 2;
                            }
                        DataObject resultDO = (DataObject) finalDO
                                .get(userIndex + "_" + userIndexType);
                        for (int i = 0; i < attributeList.size(); i++)
                        {
                            Properties props = (Properties) attributeList.get(i);
                            String columnName = props.getProperty("ATTRIB_COLUMN_NAME");
                            String ldapName = props.getProperty("ATTRIB_LDAP_NAME");
                            String mulTable = props.getProperty("BULK_LAYOUT_TABLE_NAME");
                            Integer relType = (Integer) props.get("RELATIONAL_TYPE");
                            // The write below sits inside the table check, so a name whose bulk
                            // table is absent from the result is not written at all.
                            String ldapValue = "-";
                            if (resultDO.getRows(mulTable) != null)
                            {
                                // Relational type 1 joins several values into one string. Other
                                // types read a single row, and custom attributes are matched by
                                // name and read from CUSTOM_ATTRIB_VALUE.
                                if (relType.equals(1))
                                {
                                    ldapValue = ((MgmtNotificationMacro) this.notificationMacro)
                                            .getMultipleValues(resultDO, mulTable, columnName,
                                                    "OBJECT_INDEX_ID", userIndex);
                                }
                                else
                                {
                                    Criteria crit = new Criteria(
                                            Column.getColumn(mulTable, "OBJECT_INDEX_ID"), userIndex, 0);
                                    if (mulTable.equals("FcBulkUserCustomAttrVals"))
                                    {
                                        crit = crit.and(new Criteria(
                                                Column.getColumn(mulTable, "CUSTOM_ATTRIB_NAME"),
                                                ldapName, 0));
                                        // columnName is reassigned here, but it is read again from
                                        // props at the top of each pass, so the change affects
                                        // only this attribute.
                                        columnName = "CUSTOM_ATTRIB_VALUE";
                                    }
                                    Row row = resultDO.getRow(mulTable, crit);
                                    ldapValue = (row != null) ? (String) row.get(columnName) : null;
                                }
                                if (ldapValue != null)
                                {
                                    String objectIdStr = null;
                                    if (userIndexIdVsObjectId.containsKey(userIndex)) {
                                    objectIdStr = userIndexIdVsObjectId.get(userIndex).toString();
                                    if(userProperties.isNull(objectIdStr)) {
                                        userProperties.putOpt(objectIdStr, new HashMap());
                                    }
                                    HashMap mgmtProps = (HashMap)userProperties.get(objectIdStr);
                                    if(!ldapValue.equals(""))
                                    {
                                            mgmtProps.put(ldapName, ldapValue);
                                    }
                                    }
                                }
                            }
                        }
                    }
            }
        catch (Exception ex)
            {
                ex.printStackTrace();
            }
        // The shared userProperties object is returned; parseMacro ignores the result.
        return userProperties;
    }
    
    
    /**
     * Merges all objects' properties into one map per key. Several objects give a list string such
     * as "[a, b]". parseMacro runs only the first time, while requestDetails is empty. When no
     * properties exist, each requested name becomes "-".
     */
    public String parseMacroForAdmin(String message, AdventNetResourceBundle rb, Long loginId,
            HashSet<String> customLdapNames, boolean isHTMLEscape,ArrayList<Long> objectIds)
    {
        HashMap mgmtProps = new HashMap();
        try
            {
         // parseMacro receives the caller's own set, which it changes.
         if(requestDetails.isEmpty()) {
             parseMacro(rb, loginId, customLdapNames);
         }
         if(userProperties != null)
         {
         Iterator ite = userProperties.keys();
         while(ite.hasNext()) 
         {
             Object entry = userProperties.get((String) ite.next());
             if(!(entry instanceof HashMap))
             {
                 continue;
             }
             HashMap hash = (HashMap) entry;
             // A null or empty objectIds means every object is included.
             if((objectIds == null) || (objectIds.isEmpty()) || (objectIds.contains(hash.get("objectId"))))
             {    
                 Iterator iterator = hash.keySet().iterator();
                 while (iterator.hasNext())
                     {
                        Object key = iterator.next();
                        String ldapValue = hash.get((String) key).toString();
                        if (mgmtProps.get((String) key) == null)
                            {
                                mgmtProps.put((String) key, new ArrayList());
                            }
                        ArrayList<String> vals = (ArrayList) mgmtProps.get((String) key);
                        vals.add(ldapValue);
                     }
             }
         }
         }
        if(mgmtProps != null && !mgmtProps.isEmpty())
        {
            Iterator iterator2 = mgmtProps.keySet().iterator();
             while (iterator2.hasNext()) {
                 Object key = iterator2.next();
                 // Each list is replaced by its toString in place. This is allowed during the key
                 // iteration because only values change, not keys.
                 mgmtProps.put((String)key, mgmtProps.get((String)key).toString());
             }
        }
        else
            {
                for (String customLdapName : customLdapNames)
                    {
                mgmtProps.put(customLdapName, "-");
            }
        }
        // Action lists are refreshed for the selected objects before macros are replaced, so the
        // action macros match the same subset.
        updateSingleNotifyRequestDetails(requestId, autoRaisedId, loginId, rb,objectIds);
        if(isHTMLEscape){
        // Macros are replaced twice, first from the request-level values and then from the merged
        // object values, with the escaping variant used when isHTMLEscape is set.
        message = StrUtil.replaceMacrosWithHTMLEscape(requestDetails, message, rb);
        message = StrUtil.replaceMacrosWithHTMLEscape(mgmtProps, message, rb);
        }
        else{
            message = StrUtil.replaceMacros(requestDetails, message, rb);
            message = StrUtil.replaceMacros(mgmtProps, message, rb);
        }
        } 
        catch (Exception ex)
            {
                ex.printStackTrace();
            }
        return message;
    }
    
    /**
     * Adds the action titles, names, times, a summary table and the singleNotify flag to
     * requestDetails. It is skipped when requestDetails is empty, and it always uses the admin
     * login id.
     */
    public void updateSingleNotifyRequestDetails(Long requestId, Long autoRaisedId, Long loginId,
            AdventNetResourceBundle rbs, ArrayList<Long> objectIds)
    {
        try
           {
                if (!requestDetails.isEmpty())
                   {
                       loginId = CommonUtil.ADMIN_LOGIN_ID;
                       ArrayList<String> actionNames = new ArrayList();
                       ArrayList<Long> actionExecutionTime = new ArrayList();
                       ArrayList<Long> singleNotifyIds = AutomationSingleNotify.getSingleNotifyIds(requestId,
                               autoRaisedId, actionNames, actionExecutionTime);
                       ArrayList<String> actionTitle = new ArrayList<String>(); 
                       ArrayList<String> actionName = new ArrayList<String>();
                       ArrayList<String> actionTime = new ArrayList<String>();
                       ArrayList<String> actionStatus = new ArrayList<String>();
                       AutomationSingleNotify.updateSingleNotifyLists(requestId, autoRaisedId, actionTitle,
                               actionName, actionNames, actionTime, null, actionStatus, singleNotifyIds,
                               actionExecutionTime, null, null, loginId, rbs,objectIds);
                       requestDetails.put("admp.workflow.notification.macros.actiontile", actionTitle.toString());
                       requestDetails.put("admp.workflow.notification.macros.actioname", actionName.toString());
                       requestDetails.put("admp.admin.notification_template.automation.action_time", actionTime.toString());
                       // The same name, time and status lists feed the HTML summary stored under
                       // the failure-status macro.
                       requestDetails.put("admp.admin.notification_template.automation.failure_status_macro",
                               getAutomationSummaryTable(actionName, actionTime, actionStatus, rbs));
                       requestDetails.put("singleNotify", true);
                   }
           }
        catch (Exception e)
           {
        	   e.printStackTrace();
           }
    }
    
    
    /**
     * Builds an HTML table with one row per action. The three lists must have the same length, and
     * cell text is HTML-escaped.
     */
    public static String getAutomationSummaryTable(ArrayList<String> actionName, ArrayList<String> actionTime,
            ArrayList<String> actionStatus, AdventNetResourceBundle rb)
    {
        String tableString = "";
        try
           {
               // Header labels come from the resource bundle and are not escaped; only the
               // per-action cells are.
               tableString = "<br/><Table cellpadding='2' cellspacing='2' border='1' style='width: 100%; font-size: 10pt; font-family: Verdana, arial, Helvetica, sans-serif;'>"
                       + "<tr>";
               tableString = tableString + "<th>"
                       + rb.getString("admp.deleg.hdt_deleg.hdt_reports.attrib_disp_name.action_name")
                       + "</th>";
               tableString = tableString + "<th>"
                       + rb.getString("admp.deleg.hdt_deleg.hdt_reports.attrib_disp_name.action_time")
                       + "</th>";
               tableString = tableString + "<th>"
                       + rb.getString("admp.deleg.hdt_deleg.hdt_reports.attrib_disp_name.status")
                       + "</th>";
               tableString = tableString + "</tr>";
               // Example: two actions give the header row plus two data rows, each with name, time
               // and status cells. Empty lists give the header row only.
               for (int i = 0; i < actionName.size(); i++)
                   {
                       tableString = tableString + "<tr>";
                       tableString = tableString + "<td align=\"center\">"
                               + EscapeUtil.htmlEscape(actionName.get(i)) + "</td>";
                       tableString = tableString + "<td align=\"center\">"
                               + EscapeUtil.htmlEscape(actionTime.get(i)) + "</td>";
                       tableString = tableString + "<td align=\"center\">"
                               + EscapeUtil.htmlEscape(actionStatus.get(i)) + "</td>";
                       tableString = tableString + "</tr>";
                   }
               tableString = tableString + "</Table><br/>";
           }
        catch (Exception e)
           {
        	   e.printStackTrace();
           }

        return tableString;
    } 
    /**
     * Builds an HTML table for the admin with one row per object and the given column labels.
     * Labels are mapped back to macro keys through rbKeyMap. Values missing or empty are shown as
     * "-".
     */
    public String parseMacroForAdminWithTable(AdventNetResourceBundle rb,Long loginId,ArrayList<String> customLdapNames){
        // rbKeyMap turns the localized column labels the caller passes back into the macro keys
        // used in userProperties and requestDetails.
        HashMap rbKeyMap = new HashMap();
        rbKeyMap.put(rb.getString("jsp.login.user_name"), "jsp.login.user_name");
        rbKeyMap.put(rb.getString("admp.common.attrib_disp_name.password"), "admp.common.attrib_disp_name.password");
        rbKeyMap.put(rb.getString("client.computermanagement.domainName"), "client.computermanagement.domainName");
        rbKeyMap.put(rb.getString("admp.workflow.notification.macros.actiontile"), "admp.workflow.notification.macros.actiontile");
        rbKeyMap.put(rb.getString("admp.workflow.notification.macros.modifiername"), "admp.workflow.notification.macros.modifiername");
        rbKeyMap.put(rb.getString("admp.admin.notification_template.automation.action_time"), "admp.admin.notification_template.automation.action_time");
        rbKeyMap.put(rb.getString("admp.admin.notificationTemplate.message_content.macro.mgmt_status_macro"), "admp.admin.notificationTemplate.message_content.macro.mgmt_status_macro");
        rbKeyMap.put(rb.getString("admp.workflow.notification.macros.Manager"), "admp.workflow.notification.macros.Manager");
        rbKeyMap.put(rb.getString("admp.workflow.notification.macros.createtime"), "admp.workflow.notification.macros.createtime");
        rbKeyMap.put(rb.getString("admp.workflow.notification.macros.actioname"), "admp.workflow.notification.macros.actioname");
        rbKeyMap.put(rb.getString("admp.admin.notification_template.automation.failure_status_macro"), "admp.admin.notification_template.automation.failure_status_macro");
        rbKeyMap.put(rb.getString("admp.workflow.notification.macros.description"), "admp.workflow.notification.macros.description");
        rbKeyMap.put(rb.getString("admp.admin.notification_template.automation.automation_name_macro"), "admp.admin.notification_template.automation.automation_name_macro");
        rbKeyMap.put(rb.getString("admp.workflow.notification.macros.subject"), "admp.workflow.notification.macros.subject");
        String tableString = "<Table>" + "<tr>";
        Iterator iterator1 = customLdapNames.iterator();
        while(iterator1.hasNext())
            {
                // Header cells show the labels as given, without escaping.
                tableString = tableString + "<th>" + iterator1.next() + "</th>";
            }
        tableString = tableString + "</tr>";
        try
           {
                // parseMacro is given a separate HashSet copy, so the caller's list and the column
                // order stay unchanged.
                ArrayList<String> customLdapNamesDup = (ArrayList<String>) customLdapNames.clone();
                if (requestDetails.isEmpty())
                    {
                        parseMacro(rb, loginId, new HashSet<String>(customLdapNames));
                        updateSingleNotifyRequestDetails(requestId, autoRaisedId, loginId, rb,null);
                    } 
                 if(userProperties != null)
                 {
                 Iterator ite = userProperties.keys();
                 while(ite.hasNext()) 
                 {
                     Object entry = userProperties.get((String) ite.next());
                     if(!(entry instanceof HashMap))
                     {
                         continue;
                     }
                     // A row start is appended even for objects that the filter below skips.
                     tableString = tableString + "<tr>";
                     HashMap hash = (HashMap) entry;
                     // auditObjectIds limits the rows to objects recorded for this request's
                     // notifications. When it is empty every object qualifies.
                     if((auditObjectIds==null) || (auditObjectIds.isEmpty()) || (auditObjectIds.contains(hash.get("objectId"))))
                     {
                             Iterator iterator = customLdapNamesDup.iterator();
                             while (iterator.hasNext())
                                 {
                                     String ldapValue = null;
                                     Object key = iterator.next();
                                     if (hash.containsKey(rbKeyMap.get((String) key)))
                                         {
                                             // Object values are passed through the bundle as
                                             // keys, so stored keys become localized text.
                                             ldapValue = rb.getString(hash.get((String) rbKeyMap.get((String) key)).toString());
                                         }
                                     else if ((requestDetails.containsKey(rbKeyMap.get((String) key))))
                                         {
                                             if (rbKeyMap.get(
                                            (String) key).equals("admp.admin.notification_template.automation.failure_status_macro"))
                                                 {
                                                     // The failure-status value is the HTML summary
                                                     // table, so this table shows "-" instead of nesting
                                                     // it.
                                                     ldapValue = "-";
                                                 }
                                             else
                                                 {
                                                     ldapValue = rb.getString(
                                                             (requestDetails.get((String) rbKeyMap.get((String) key)).toString()));
                                                 }
                                         }
                                     if (ldapValue == null || ldapValue.equals(""))
                                         {
                                             tableString = tableString + "<td align=\"center\">-</td>";
                                         }
                                     else
                                         {
                                       // Cell values are HTML-escaped before they go into the
                                       // table.
                                       tableString = tableString + "<td align=\"center\">" + EscapeUtil.htmlEscape(ldapValue) + "</td>";
                                         }
                           }
                         tableString = tableString + "</tr>";    
                     }
                 }
                    tableString = tableString + "</Table>";
                 }
           }
        catch (Exception e)
           {
        	   e.printStackTrace();
           }
        return tableString;
    }
   
    /**
     * Builds one mail per recipient, keyed by unique id or M365 id. Only recipients with a known
     * email get an entry, and macros are filled from the properties of all their objects.
     */
    public JSONObject parseMacroForUserNotification(String subject, String message, AdventNetResourceBundle rb,
            Long loginId, HashSet<String> customLdapNames)
    {
        JSONObject userMailContent = new JSONObject();
        try
            {
                if (this.auditDO.isEmpty() == false)
                   {
                       // notifyType is set before parseMacro so that mail attributes are added to
                       // the requested names. If parseMacro already ran, the type in effect at
                       // that time stays in use.
                       this.notifyType = NotificationConstants.MAIL_TYPE_ID;
                if (requestDetails.isEmpty())
                   {
                              parseMacro(rb, loginId, customLdapNames);
                      }
                if (userProperties != null)
                   {
                   if((uniqueVsObjectIds!=null)&&(!uniqueVsObjectIds.isEmpty()))
                   {
                           // Only unique ids with a key in uniqueIdVsEmailIds get a mail. The test
                           // is containsKey, so an empty email still counts.
                           for(Long uniqueId : uniqueVsObjectIds.keySet())
                           {
                               ArrayList<Long> objectIdList = uniqueVsObjectIds.get(uniqueId);
                               HashMap mgmtProps = new HashMap();
                               if ((objectIdList != null) && (!objectIdList.isEmpty()) && (uniqueVsObjectIds != null)
                                       && (uniqueIdVsEmailIds.containsKey(uniqueId)))
                                   {
                     Iterator it = objectIdList.iterator();
                     while(it.hasNext()){ 
                          Long objectId = (Long) it.next();
                         // Object ids without a property map are skipped, so a recipient's mail
                         // shows only the objects that parseMacro processed.
                         if(userProperties.has(objectId.toString())){
                             HashMap hash = (HashMap) userProperties.get(objectId.toString());
                             Iterator iterator1 = hash.keySet().iterator();
                                         while (iterator1.hasNext())
                                             {
                                                 Object key = iterator1.next();
                                                 String ldapValue = hash.get((String) key).toString();
                                                 if (mgmtProps.get((String) key) == null)
                                                     {
                                                         mgmtProps.put((String) key, new ArrayList());
                                                     }
                                                 ArrayList<String> vals = (ArrayList) mgmtProps.get((String) key);
                                                 vals.add(ldapValue);
                                             }
                             
                         }
                     }
                               // Example: two objects named a and b give the name macro "[a, b]",
                               // and a single object gives "[a]".
                               if (mgmtProps != null && !mgmtProps.isEmpty())
                                   {
                                       Iterator iterator2 = mgmtProps.keySet().iterator();
                                       while (iterator2.hasNext())
                                           {
                                               Object key = iterator2.next();
                                               mgmtProps.put((String) key,
                                                       mgmtProps.get((String) key).toString());
                                           }
                                   }
                               String userSubject = subject;
                               String userMessage = message;
                               // requestDetails is shared and is rewritten for each recipient, so
                               // the action macros follow that recipient's objects.
                               updateSingleNotifyRequestDetails(requestId, autoRaisedId, loginId, rb,
                                       objectIdList);
                             if (userSubject != null && !userSubject.equals(""))
                                    {
                                        // The subject is filled without HTML escaping, and the
                                        // message with it.
                                        userSubject = StrUtil.replaceMacros(requestDetails,userSubject, rb);
                                        userSubject = StrUtil.replaceMacros(mgmtProps,userSubject, rb);
                                     }
                                if (userMessage != null && !userMessage.equals(""))
                                     {
                                        userMessage = StrUtil.replaceMacrosWithHTMLEscape(requestDetails,userMessage, rb);
                                        userMessage = StrUtil.replaceMacrosWithHTMLEscape(mgmtProps,userMessage, rb);
                                     }
                               JSONObject mailContent = new JSONObject();
                               // The manager entry is the merged manager macro string, such as
                               // "[M]", or empty when no object had one.
                               mailContent.put("manager",
                                       (mgmtProps.get("admp.workflow.notification.macros.Manager") != null)
                                               ? mgmtProps.get("admp.workflow.notification.macros.Manager").toString()
                                               : "");
                               mailContent.put("emailId", uniqueIdVsEmailIds.get(uniqueId));
                               mailContent.put("subject", userSubject);
                               mailContent.put("message", userMessage);
                               mailContent.put("objectIds", objectIdList);
                               // AD mails are keyed by the unique id as a string; M365-only mails
                               // below are keyed by the M365 id.
                               userMailContent.put(uniqueId.toString(), mailContent);
                                   }
                           }
                   }
                       if((m365IdVsObjectIds!=null)&&(!m365IdVsObjectIds.isEmpty()))
                       {
                               for(String m365Id : m365IdVsObjectIds.keySet())
                               {
                                   ArrayList<Long> objectIdList = m365IdVsObjectIds.get(m365Id);
                                   HashMap mgmtProps = new HashMap();
                                   if ((objectIdList != null) && (!objectIdList.isEmpty())
                                           && (m365ObjectIdVsEmailIds != null)
                                           && (m365ObjectIdVsEmailIds.containsKey(m365Id)))
                                       {
                                           Iterator it = objectIdList.iterator();
                                           while (it.hasNext())
                                               {
                                                   Long objectId = (Long) it.next();
                                                   if (userProperties.has(objectId.toString()))
                                               {
                                                       HashMap hash = (HashMap) userProperties.get(objectId.toString());
                                                       Iterator iterator1 = hash.keySet().iterator();
                                                       while (iterator1.hasNext())
                                                   {
                                                       Object key = iterator1.next();
                                                       String ldapValue = hash.get((String) key).toString();
                                                       if (mgmtProps.get((String) key) == null)
                                                           {
                                                               mgmtProps.put((String) key, new ArrayList());
                                                           }
                                                       ArrayList<String> vals = (ArrayList) mgmtProps
                                                               .get((String) key);
                                                       vals.add(ldapValue);
                                                   }
                                               }
                                           }
                                           if (mgmtProps != null && !mgmtProps.isEmpty())
                                               {
                                                   Iterator iterator2 = mgmtProps.keySet().iterator();
                                                   while (iterator2.hasNext())
                                                       {
                                                           Object key = iterator2.next();
                                                           mgmtProps.put((String) key,
                                                                   mgmtProps.get((String) key).toString());
                            }
                                               }
                                           String userSubject = subject;
                                           String userMessage = message;
                                           updateSingleNotifyRequestDetails(requestId, autoRaisedId, loginId, rb,
                                                   objectIdList);
                                           if (userSubject != null && !userSubject.equals(""))
                                   {
                                               userSubject = StrUtil.replaceMacros(requestDetails, userSubject, rb);
                                               userSubject = StrUtil.replaceMacros(mgmtProps, userSubject, rb);
                               }
                                           if (userMessage != null && !userMessage.equals(""))
                                   {
                                               userMessage = StrUtil.replaceMacrosWithHTMLEscape(requestDetails,
                                                       userMessage, rb);
                                               userMessage = StrUtil.replaceMacrosWithHTMLEscape(mgmtProps,
                                                       userMessage, rb);
                                   }
                                           JSONObject mailContent = new JSONObject();
                                           mailContent.put("manager", (mgmtProps
                                                   .get("admp.workflow.notification.macros.Manager") != null)
                                                   ? mgmtProps.get("admp.workflow.notification.macros.Manager").toString()
                                                   : "");
                                           mailContent.put("emailId", m365ObjectIdVsEmailIds.get(m365Id));
                                           mailContent.put("subject", userSubject);
                                           mailContent.put("message", userMessage);
                                           mailContent.put("objectIds", objectIdList);
                                           // isM365Object marks these entries; AD entries do not
                                           // carry it.
                                           mailContent.put("isM365Object", true);
                                           userMailContent.put(m365Id, mailContent);
                               }
                       }
                   }
                   }
                   }
            }
        catch (Exception e)
               {
        	       e.printStackTrace();
               }
        return userMailContent;
    }
    /**
     * Returns the manager DN for an AD unique id or the manager name for an M365 id, or "" when
     * none is known. The AD case needs a string that Long.valueOf can parse.
     */
    public String getManagerForUser(String uniqueId,boolean isM365User) {
        String result="";
        try{
        if(!isM365User) {
        if((managerVsUniqueIds != null) && (!managerVsUniqueIds.isEmpty()))
        {
            Iterator iterator = managerVsUniqueIds.keySet().iterator();
            while(iterator.hasNext())
            {
                String managerDn = (String) iterator.next();
                ArrayList<Long> uniqueIdList = managerVsUniqueIds.get(managerDn);
                // Long.valueOf throws for a non-numeric id, and the catch then returns the empty
                // string. The first DN whose list holds the id wins, in HashMap key order.
                if((uniqueIdList != null) && (uniqueIdList.contains(Long.valueOf(uniqueId))))
                {
                    result = managerDn;
                    break;
                }
            }
        }
        }
        else{
            if(!m365IdsVsManagerDetails.containsKey(uniqueId)) {
                return result;
            }
            HashMap<String, String> managerDetails = m365IdsVsManagerDetails.get(uniqueId);
            if(!managerDetails.containsKey("MANAGER_NAME")) {
                return result;
            }
            return managerDetails.get("MANAGER_NAME");
        }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return result;
    }
    
    /**
     * A non-null uniqueId means an M365 user and is answered from the Graph results; otherwise
     * managerDn is looked up in the AD manager email map.
     */
    public String getManagerMailForUser(String managerDn,String uniqueId)
    {
        String result="";
        // For an M365 user with no manager email the method returns "" and does not fall back to
        // the DN lookup.
        if(uniqueId != null) {
            if(m365IdsVsManagerDetails.containsKey(uniqueId)) {
            HashMap<String, String> details = m365IdsVsManagerDetails.get(uniqueId);
            if(details.containsKey("MANAGER_EMAIL")) {
                return details.get("MANAGER_EMAIL");
            }
            }
        }
        else {
        if ((managerVsEmailList != null) && (!managerVsEmailList.isEmpty()))
        {
            if (managerVsEmailList.containsKey(managerDn))
            {
                result = (String) managerVsEmailList.get(managerDn);
            }
        }
        }
        return result;
    }
    
    /**
     * Returns the live map, not a copy, so callers see and can change the instance state.
     */
    public HashMap<String, ArrayList<Long>> getManagerVsUniqueIds() {
        return managerVsUniqueIds;
    }

    /**
     * Returns the live map built in initlizeForNotificationMacro.
     */
    public HashMap<String, ArrayList<String>> getManagerVsM365ObjectIds() {
        return managerVsM365ObjectIds;
    }
    
    /**
     * Builds one mail for a manager from the properties of all the listed users' objects. AD users
     * are looked up by unique id and M365 users by object id.
     */
    public JSONObject parseMacroForManagerNotification(String subject, String message, AdventNetResourceBundle rb,Long loginId,
            ArrayList<Long> userList,HashSet<String> customLdapNames,ArrayList<String> m365Ids) {
        JSONObject mailContent = new JSONObject(); 
       try{
       if(this.auditDO.isEmpty() == false) {
          if(this.requestDetails.isEmpty()){
            parseMacro(rb, loginId, customLdapNames);
          }
          if(userProperties != null){
            HashMap mgmtProps = new HashMap();
            ArrayList<Long> userObjectIdList = new ArrayList<Long>();
                   if(userList != null) {
                     Iterator iterator = userList.iterator();
                     while(iterator.hasNext()) {
                         // userList holds AD unique ids. Each id's object ids contribute their
                         // properties and are collected into userObjectIdList.
                         Long uniqueId = (Long) iterator.next();
                         if((this.uniqueVsObjectIds != null) && (!this.uniqueVsObjectIds.isEmpty()) 
                                 && (this.uniqueVsObjectIds.containsKey(uniqueId)))
                             {
                                 ArrayList<Long> userObjectIds = this.uniqueVsObjectIds.get(uniqueId);
                                 for (Long objectId : userObjectIds)
                                     {
                                         if (userProperties.has(objectId.toString()) == false)
                                             {
                                                 continue;
                                             }
                                         HashMap hash = (HashMap) userProperties.get(objectId.toString());
                                         Iterator iterator1 = hash.keySet().iterator();
                                         while (iterator1.hasNext())
                                             {
                                                 Object key = iterator1.next();
                                                 String ldapValue = hash.get((String) key).toString();
                                                 if (mgmtProps.get((String) key) == null)
                                                     {
                                                         mgmtProps.put((String) key, new ArrayList());
                                                     }
                                                 ArrayList<String> vals = (ArrayList) mgmtProps.get((String) key);
                                                 vals.add(ldapValue);
                                             }
                                         userObjectIdList.add(objectId);
                                     }
                             }
                     }
            }
                   if(m365Ids != null) {
                       for (String m365Id : m365Ids)
                           {
                               if ((this.m365IdVsObjectIds != null) && (!this.m365IdVsObjectIds.isEmpty())
                                       && (this.m365IdVsObjectIds.containsKey(m365Id)))
                                   {
                                       ArrayList<Long> userObjectIds = this.m365IdVsObjectIds.get(m365Id);
                                       for (Long objectId : userObjectIds)
                                           {
                                               if (userProperties.has(objectId.toString()) == false)
                                                   {
                                                       continue;
                                                   }
                                               HashMap hash = (HashMap) userProperties.get(objectId.toString());
                                               Iterator iterator1 = hash.keySet().iterator();
                                               while (iterator1.hasNext())
                                                   {
                                                       Object key = iterator1.next();
                                                       // Null values in an M365 object's property map are
                                                       // skipped here.
                                                       if(hash.get((String) key)==null){
                                                           continue;
                                                       }
                                                       String ldapValue = hash.get((String) key).toString();
                                                       if (mgmtProps.get((String) key) == null)
                                                           {
                                                               mgmtProps.put((String) key, new ArrayList());
                                                           }
                                                       ArrayList<String> vals = (ArrayList) mgmtProps.get((String) key);
                                                       vals.add(ldapValue);
                                                   }
                                               userObjectIdList.add(objectId);
                                           }
                                   }
                           }
                   }
                    if(mgmtProps != null && !mgmtProps.isEmpty()){
                         Iterator iterator2 = mgmtProps.keySet().iterator();
                         while(iterator2.hasNext()) {
                             Object key = iterator2.next();
                             mgmtProps.put((String)key, mgmtProps.get((String)key).toString());
                     }
            }
                    // Action details are refreshed for exactly the objects of this manager's
                    // users.
                    updateSingleNotifyRequestDetails(this.requestId, this.autoRaisedId, loginId,rb, userObjectIdList);
                    if(subject != null && (!subject.equals(""))) {
                        subject = StrUtil.replaceMacros(requestDetails,subject, rb);
                        subject = StrUtil.replaceMacros(mgmtProps,subject, rb);
                         }
                    if(message != null && (!message.equals(""))) {
                        message = StrUtil.replaceMacrosWithHTMLEscape(requestDetails,message, rb);
                        message = StrUtil.replaceMacrosWithHTMLEscape(mgmtProps,message, rb);
                    }
            mailContent.put("subject",subject);
            mailContent.put("message",message);
            // The key is singular, but the value lists every object id included in the mail.
            mailContent.putOpt("objectId",userObjectIdList);
          }
         }
       }catch(Exception e) {
           e.printStackTrace();
       }
        return mailContent;
    }

    /**
     * Like the admin table, but limited to the objects whose ids are in userList. Entries that
     * are not maps, such as the shared isManagerPresent flag, are skipped.
     */
    public String parseMacroForManagerWithTable(AdventNetResourceBundle rb, Long loginId,
            ArrayList<String> customLdapNames, ArrayList<Long> userList)
    {
        HashMap rbKeyMap = new HashMap();
        rbKeyMap.put(rb.getString("jsp.login.user_name"), "jsp.login.user_name");
        rbKeyMap.put(rb.getString("admp.common.attrib_disp_name.password"),
                "admp.common.attrib_disp_name.password");
        rbKeyMap.put(rb.getString("client.computermanagement.domainName"),
                "client.computermanagement.domainName");
        rbKeyMap.put(rb.getString("admp.workflow.notification.macros.actiontile"),
                "admp.workflow.notification.macros.actiontile");
        rbKeyMap.put(rb.getString("admp.workflow.notification.macros.modifiername"),
                "admp.workflow.notification.macros.modifiername");
        rbKeyMap.put(rb.getString("admp.admin.notification_template.automation.action_time"),
                "admp.admin.notification_template.automation.action_time");
        rbKeyMap.put(
                rb.getString("admp.admin.notificationTemplate.message_content.macro.mgmt_status_macro"),
                "admp.admin.notificationTemplate.message_content.macro.mgmt_status_macro");
        rbKeyMap.put(rb.getString("admp.workflow.notification.macros.Manager"),
                "admp.workflow.notification.macros.Manager");
        rbKeyMap.put(rb.getString("admp.workflow.notification.macros.createtime"),
                "admp.workflow.notification.macros.createtime");
        rbKeyMap.put(rb.getString("admp.workflow.notification.macros.actioname"),
                "admp.workflow.notification.macros.actioname");
        rbKeyMap.put(
                rb.getString("admp.admin.notification_template.automation.failure_status_macro"),
                "admp.admin.notification_template.automation.failure_status_macro");
        rbKeyMap.put(rb.getString("admp.workflow.notification.macros.description"),
                "admp.workflow.notification.macros.description");
        rbKeyMap.put(
                rb.getString("admp.admin.notification_template.automation.automation_name_macro"),
                "admp.admin.notification_template.automation.automation_name_macro");
        rbKeyMap.put(rb.getString("admp.workflow.notification.macros.subject"),
                "admp.workflow.notification.macros.subject");
        String tableString = "<Table>" + "<tr>";
        Iterator iterator1 = customLdapNames.iterator();
        while (iterator1.hasNext())
        {
            tableString = tableString + "<th>" + iterator1.next() + "</th>";
        }
        tableString = tableString + "</tr>";
        try
        {
            ArrayList<String> customLdapNamesDup = (ArrayList<String>) customLdapNames.clone();
            // When parseMacro runs here, action details are refreshed for userList; otherwise
            // requestDetails keeps whatever the last update left.
            if (requestDetails.isEmpty())
            {
                parseMacro(rb, loginId, new HashSet<String>(customLdapNames));
                updateSingleNotifyRequestDetails(requestId, autoRaisedId, loginId, rb, userList);
            }
            if (userProperties != null)
            {
                Iterator ite = userProperties.keys();
                while (ite.hasNext())
                {
                    String objectId = (String) ite.next();
                    if(!(userProperties.get(objectId) instanceof HashMap))
                    {
                        continue;
                    }
                    tableString = tableString + "<tr>";
                    // userList is compared with object ids parsed from the userProperties keys, so
                    // in this method it holds audit object ids, not unique ids.
                    if(userList.contains(Long.parseLong(objectId)))
                    {
                        HashMap hash = (HashMap) userProperties.get(objectId);
                       Iterator iterator = customLdapNamesDup.iterator();
                       while (iterator.hasNext())
                           {
                               String ldapValue = null;
                               Object key = iterator.next();
                               if (hash.containsKey(rbKeyMap.get((String) key)))
                                   {
                                   // Unlike the admin table, object values are used as stored,
                                   // without a bundle lookup; request values still go through the
                                   // bundle.
                                   ldapValue = hash.get((String) rbKeyMap.get((String) key)).toString();
                               }
                        else if ((requestDetails.containsKey(rbKeyMap.get((String) key))))
                               {
                                   if (rbKeyMap.get((String) key).equals(
                                    "admp.admin.notification_template.automation.failure_status_macro"))
                                       {
                               ldapValue = "-";
                           }
                    else
                           {
                                       ldapValue = rb.getString(requestDetails
                                               .get((String) rbKeyMap.get((String) key)).toString());
                                   }
                               }
                               if (ldapValue == null || ldapValue.equals(""))
                               {
                                   tableString = tableString + "<td align=\"center\">-</td>";
                            }
                           else
                               {
                                   tableString = tableString + "<td align=\"center\">"
                                           + EscapeUtil.htmlEscape(ldapValue) + "</td>";
                               }
                           }
                        tableString = tableString + "</tr>";
                    }
                }
                tableString = tableString + "</Table>";
            }
        }
        catch (Exception e)
           {
        	   e.printStackTrace();
           }
        return tableString;
    }
    
    /**
     * SMS version of the admin text. Values are not HTML-escaped, and action details are refreshed
     * for all objects.
     */
    public String parseSMSMacroForAdmin(String message, AdventNetResourceBundle rb, Long loginId, HashSet<String> customLdapNames)
    {
        HashMap mgmtProps = new HashMap();
        try
            {
         if(requestDetails.isEmpty()) {
              parseMacro(rb, loginId, customLdapNames);
         }
        if(userProperties != null){
        Iterator ite = userProperties.keys();
        while(ite.hasNext()) 
            {
            Object entry = userProperties.get((String)ite.next());
            if(!(entry instanceof HashMap))
            {
                continue;
            }
            HashMap hash = (HashMap) entry;
            if((this.auditObjectIds==null) || (this.auditObjectIds.isEmpty()) || (this.auditObjectIds.contains(hash.get("objectId"))))
                {
                    Iterator iterator = hash.keySet().iterator();
                    while(iterator.hasNext())
                        {
                     Object key = iterator.next();
                     String ldapValue = hash.get((String)key).toString();
                     if(mgmtProps.get((String)key)==null)
                        {
                            mgmtProps.put((String)key, new ArrayList());
                        }
                     ArrayList<String> vals = (ArrayList<String>)mgmtProps.get((String)key);
                     vals.add(ldapValue);
                        }
                }    
            }
        }
        if(mgmtProps != null && !mgmtProps.isEmpty())
        {
             Iterator iterator2 = mgmtProps.keySet().iterator();
             while(iterator2.hasNext()) {
                 Object key = iterator2.next();
                 mgmtProps.put((String)key, mgmtProps.get((String)key).toString());
             }
        }
        }
            catch (Exception e)
               {
        	       e.printStackTrace();
               }
        // These steps sit after the try block, so the message is still filled when merging failed
        // part way.
        updateSingleNotifyRequestDetails(this.requestId, this.autoRaisedId, loginId,rb,null);
        message = StrUtil.replaceMacros(this.requestDetails,message, rb);
        message = StrUtil.replaceMacros(mgmtProps,message, rb);
        return message;
    }
    
    /**
     * Builds one SMS per recipient that has a known mobile number, keyed by unique id or M365 id.
     */
    public JSONObject parseMacroForUserSMSNotification(String message, AdventNetResourceBundle rb,
            Long loginId, HashSet<String> customLdapNames)
    {
        JSONObject userMailContent = new JSONObject();
       try
           {
               if ((this.auditDO.isEmpty() == false))
                   {
                       // notifyType is set to SMS before parseMacro so that mobile attributes are
                       // requested.
                       this.notifyType = NotificationConstants.SMS_TYPE_ID;
                       if (requestDetails.isEmpty())
                          {
                              parseMacro(rb, loginId, customLdapNames);
                          }
                       if ((userProperties != null) && (this.uniqueVsObjectIds != null)
                               && (!this.uniqueVsObjectIds.isEmpty()))
                           {
                               for (Long uniqueId : this.uniqueVsObjectIds.keySet())
                                   {
                                       ArrayList<Long> objectIdList = this.uniqueVsObjectIds.get(uniqueId);
                                       HashMap mgmtProps = new HashMap();
                                       // Only recipients with a key in uniqueIdVSMobileNos get a
                                       // message. Empty numbers still count, since
                                       // setGuidVsMobileNo stores "" for missing values.
                                       if ((objectIdList != null) && (!objectIdList.isEmpty())
                                               && (this.uniqueIdVSMobileNos != null)
                                               && (this.uniqueIdVSMobileNos.containsKey(uniqueId)))
                                           {
                                               for (Long objectId : objectIdList)
                                                   {
                                                       if (userProperties.has(objectId.toString()))
                                                           {
                                                               HashMap hash = (HashMap) userProperties
                                                                       .get(objectId.toString());
                                                               Iterator iterator1 = hash.keySet().iterator();
                                                               while (iterator1.hasNext())
                                                                   {
                                                                       Object key = iterator1.next();
                                                                       String ldapValue = hash.get((String) key)
                                                                               .toString();
                                                                       if (mgmtProps
                                                                               .get((String) key) == null)
                                                                           {
                                                                               mgmtProps.put((String) key,
                                                                                       new ArrayList());
                                                                           }
                                                                       ArrayList<String> vals = (ArrayList) mgmtProps
                                                                               .get((String) key);
                                                                       vals.add(ldapValue);
                                                                   }
                                                           }
                                                   }
                                               if (mgmtProps != null && (!mgmtProps.isEmpty()))
                                                   {
                                                       Iterator iterator2 = mgmtProps.keySet().iterator();
                                                       while (iterator2.hasNext())
                                                           {
                                                               Object key = iterator2.next();
                                                               mgmtProps.put((String) key,
                                                                       mgmtProps.get((String) key).toString());
                                                      }
                                                  }
                                               String userMessage = message;
                                               updateSingleNotifyRequestDetails(this.requestId,
                                                       this.autoRaisedId, loginId, rb, objectIdList);
                                               if (userMessage != null && (!userMessage.equals("")))
                                                  {
                                                       // SMS text is never HTML-escaped.
                                                       userMessage = StrUtil.replaceMacros(this.requestDetails,userMessage, rb);
                                                       userMessage = StrUtil.replaceMacros(mgmtProps,userMessage, rb);
                                                  }
                                               JSONObject smsContent = new JSONObject();
                                               smsContent.put("mobileNo",
                                                       uniqueIdVSMobileNos.get(uniqueId));
                                               smsContent.put("message", userMessage);
                                               // Entries are keyed like the mail version: the
                                               // unique id as a string for AD, the M365 id for
                                               // M365-only objects.
                                               userMailContent.put(uniqueId.toString(), smsContent);   
                                           }
                                   }
                           }
                       if ((userProperties != null) && (this.m365IdVsObjectIds != null)
                               && (!this.m365IdVsObjectIds.isEmpty()))
                           {
                               for (String m365Id : this.m365IdVsObjectIds.keySet())
                                   {
                                       ArrayList<Long> objectIdList = this.m365IdVsObjectIds.get(m365Id);
                                       HashMap mgmtProps = new HashMap();
                                       if ((objectIdList != null) && (!objectIdList.isEmpty())
                                               && (this.m365IdVSMobileNos != null)
                                               && (this.m365IdVSMobileNos.containsKey(m365Id)))
                           {
                                               for (Long objectId : objectIdList)
                                                   {
                                                       if (userProperties.has(objectId.toString()))
                                                           {
                                                               HashMap hash = (HashMap) userProperties
                                                                       .get(objectId.toString());
                                                               Iterator iterator1 = hash.keySet().iterator();
                                                               while (iterator1.hasNext())
                                                                   {
                                                                       Object key = iterator1.next();
                                                                       String ldapValue = hash.get((String) key)
                                                                               .toString();
                                                                       if (mgmtProps
                                                                               .get((String) key) == null)
                        {
                                                                               mgmtProps.put((String) key,
                                                                                       new ArrayList());
                                                                           }
                                                                       ArrayList<String> vals = (ArrayList) mgmtProps
                                                                               .get((String) key);
                                                                       vals.add(ldapValue);
                                                                }
                                                           }
                                                   }
                                               if (mgmtProps != null && (!mgmtProps.isEmpty()))
                                               {
                                                       Iterator iterator2 = mgmtProps.keySet().iterator();
                                                       while (iterator2.hasNext())
                                                           {
                                                       Object key = iterator2.next();
                                                               mgmtProps.put((String) key,
                                                                       mgmtProps.get((String) key).toString());
                                                }
                                            }
                                           String userMessage = message;
                                           updateSingleNotifyRequestDetails(this.requestId, this.autoRaisedId,
                                                   loginId, rb, objectIdList);
                                           if (userMessage != null && (!userMessage.equals("")))
                                               {
                                                   userMessage = StrUtil.replaceMacros(this.requestDetails,userMessage, rb);
                                                   userMessage = StrUtil.replaceMacros(mgmtProps,userMessage, rb);
                                               }
                                           JSONObject smsContent = new JSONObject();
                                           smsContent.put("mobileNo", m365IdVSMobileNos.get(m365Id));
                                           smsContent.put("message", userMessage);
                                           // M365 SMS entries carry no isM365Object flag.
                                           userMailContent.put(m365Id, smsContent);
                            }
                        }
                    }
                }
           } catch (Exception e){
        	   e.printStackTrace();
           }
        return userMailContent;
    }
    
    /**
     * Fills mgmtProps with values read from the object's details tables, for every requested LDAP
     * name that is not already present in mgmtProps or requestDetails. It needs either a positive
     * uniqueId or a non-empty m365ObjectId; otherwise it returns without changes.
     */
    public void fillPropsFromDetailsTable(HashSet<String> customLdapNames,HashMap mgmtProps,Long uniqueId,Long loginId,String domainName,String m365ObjectId) {
        try{
            // Example: uniqueId 0 with an empty M365 id returns at once, while uniqueId null with
            // M365 id "x" continues and filters by OBJECT_ID.
            if((uniqueId == null || uniqueId <= 0) && ((m365ObjectId == null)||(m365ObjectId.isEmpty()))) {
                return;
            }
            // The default bundle localizes values here, while the date formatting below uses the
            // login's bundle.
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
            Map<String,List> tableColumnMap = new HashMap<String, List>();
            Map<String,String> columnVsLdapMap = new HashMap<String,String>();
            HashMap<String, ArrayList<Hashtable>> linkedPropsMap = new HashMap<String, ArrayList<Hashtable>>();
            boolean isMemberOfPresent = false;
            boolean isMemberPresent = false;
            Iterator iterator = customLdapNames.iterator();
            while(iterator.hasNext()) {
                String ldapName = (String)iterator.next();
                // Names already resolved from audit data or request-level macros are not queried
                // again, so earlier values take priority.
                if(!(mgmtProps.containsKey(ldapName)) && (!requestDetails.containsKey(ldapName))) {
                 String selectColumn="";
                 String tableName="";
                 // memberOf and member are linked attributes. They are not read as columns; they
                 // are resolved later through LinkedAttributesUtil.
                 if(ldapName.equalsIgnoreCase("memberOf")) {
                     isMemberOfPresent = true;
                        ArrayList<Hashtable> ldapProps = linkedPropsMap.get(ldapName);
                     if(ldapProps == null) {
                         ldapProps = new ArrayList<Hashtable>();
                         linkedPropsMap.put(ldapName,ldapProps);
                     }
                        // memberOf and member details come only from attribLdapVsDetails, the
                        // table's built-in attributes.
                        Hashtable attribDetails = (Hashtable)this.attribLdapVsDetails.get(ldapName);
                        ldapProps.add(attribDetails);
                   }
                 else if(ldapName.equalsIgnoreCase("member")) {
                     isMemberPresent = true;
                        ArrayList<Hashtable> ldapProps = linkedPropsMap.get(ldapName);
                     if(ldapProps == null) {
                         ldapProps = new ArrayList<Hashtable>();
                         linkedPropsMap.put(ldapName,ldapProps);
                     }
                        Hashtable attribDetails = (Hashtable)this.attribLdapVsDetails.get(ldapName);
                        ldapProps.add(attribDetails);
                   }
                 else if(this.customAttribLdapVsDetails.containsKey(ldapName)) {
                     Hashtable attribDetails = (Hashtable)this.customAttribLdapVsDetails.get(ldapName);
                     selectColumn= (String)attribDetails.get("ATTRIB_COLUMN_NAME");
                     tableName = (String)attribDetails.get("TABLE_NAME");
                    }
                 else if(this.attribLdapVsDetails.containsKey(ldapName)) {
                    Hashtable attribDetails = (Hashtable)this.attribLdapVsDetails.get(ldapName);
                     selectColumn= (String)attribDetails.get("ATTRIB_COLUMN_NAME");
                     tableName = (String)attribDetails.get("TABLE_NAME");
                    }
                 if(!tableName.equals("")){
                     if(!tableColumnMap.containsKey(tableName)) {
                         tableColumnMap.put(tableName,new ArrayList<String>());
                     }
                     List<String> columnList = tableColumnMap.get(tableName);
                     columnList.add(selectColumn);
                     // One column can back several LDAP names. The names are joined with ";" and
                     // split again when the values are spread back, so each name receives the same
                     // column value.
                     columnVsLdapMap.merge(selectColumn, ldapName,(oldValue, newValue) -> oldValue + ";" + newValue);
                 }
                }
            }
            // The password is read from the details table only when no password was found earlier.
            // The equals call runs before the null check, so the mgmtProps entry must already
            // exist; updateMgmtProps always sets it, at least to "".
            if(((mgmtProps.get("admp.common.attrib_disp_name.password")).equals(""))||(mgmtProps.get("admp.common.attrib_disp_name.password")==null)){
               String selectColumn="";
               String tableName="";
               String ldapName = "password";
               if(this.attribLdapVsDetails.containsKey(ldapName)) {
                  Hashtable attribDetails = (Hashtable)this.attribLdapVsDetails.get(ldapName);
                  selectColumn= (String)attribDetails.get("ATTRIB_COLUMN_NAME");
                  tableName = (String)attribDetails.get("TABLE_NAME");
                  }
               if(!tableName.equals("")){
                   if(!tableColumnMap.containsKey(tableName)) {
                       tableColumnMap.put(tableName,new ArrayList<String>());
                   }
                   List<String> columnList = tableColumnMap.get(tableName);
                   columnList.add(selectColumn);
                   // This is a put, not a merge, so a column that also backs a requested name is
                   // then filled only as password.
                   columnVsLdapMap.put(selectColumn, ldapName);
               }
           }
          Iterator colIterator =tableColumnMap.keySet().iterator();
          Map<String,Map> guidVsProps = new HashMap<String, Map>();
          List<String> processedLdapNames = new ArrayList<String>();
          while(colIterator.hasNext()){
              String tableName = (String) colIterator.next();
              // Columns that do not exist in the table definition are dropped, so a stale
              // attribute mapping does not break the query.
              TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
              ArrayList tableColumns = (ArrayList) td.getColumnNames();
              List<String> columnList = tableColumnMap.get(tableName);
              HashSet<String> selQueryColumns = new HashSet<String>();
              SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
              Criteria crit = null;
              if(uniqueId != null){
                  ArrayList<Long> uniqueIDList = new ArrayList<Long>();
                  uniqueIDList.add(uniqueId);
                  // AD tables are keyed by UNIQUE_ID and O365Users by OBJECT_ID. The same key
                  // decides which id column is selected below and used as the guid.
                  crit = new Criteria(Column.getColumn(tableName, "UNIQUE_ID"), uniqueIDList.toArray(), 8);
              }
              else if(m365ObjectId != null){
                crit = new Criteria(Column.getColumn(tableName, "OBJECT_ID"), m365ObjectId, 0);
              }
          
              if (crit != null)
              {
                  selectQuery.setCriteria(crit);
              }
              for(String column: columnList) {
                  if(tableColumns.contains(column)) {
                      selectQuery.addSelectColumn(Column.getColumn(tableName, column));
                      selQueryColumns.add(column);
                  }
              }
              String guidColumn = "UNIQUE_ID";
              if(tableName.equals("O365Users")) {
                  guidColumn = "OBJECT_ID";
              }
              // The id column is always selected, so each row can be grouped by its guid even when
              // none of the requested columns exist.
              selectQuery.addSelectColumn(Column.getColumn(tableName, guidColumn));
              System.out.println("selectQuery : " + RelationalAPI.getInstance().getSelectSQL(selectQuery));
              DataObject userDO = CommonUtil.getPersistence().get(selectQuery);
              if(userDO.getRows(tableName) != null){
              Iterator iterator1 = userDO.getRows(tableName);
              while(iterator1.hasNext()) {
                  Row row = (Row) iterator1.next();
                  Object idColumn = row.get(guidColumn);
                  String guid = idColumn.toString();
                  Map propsMap = guidVsProps.get(guid);
                  // Rows from several tables for the same guid are merged into one property map.
                  if(propsMap == null || propsMap.isEmpty()){
                      propsMap = new HashMap();
                  }
                  guidVsProps.put(guid,propsMap);
                  for(String column: selQueryColumns) {
                      Object rowValue = row.get(column);
                      String ldapValue ="-";
                      if(rowValue != null) {
                          ldapValue = String.valueOf(rowValue);
                      }
                      // Every value except the password is passed through the resource bundle, so
                      // stored keys become localized text. The password is kept as it is.
                      if(!column.equalsIgnoreCase("PASSWORD")){
                          ldapValue = rb.getString(ldapValue);
                      }
                      String ldapNames = columnVsLdapMap.get(column);
                      for(String ldapName: ldapNames.split(";")) {
                          processedLdapNames.add(ldapName);
                          // Date and expiry attributes are formatted by name here, after the
                          // bundle lookup.
                          propsMap.put(ldapName, getDateFormatedLdapValue(ldapName,ldapValue,loginId));
                      }
                  }
              }
            }
          }
          if(isMemberOfPresent){
              ArrayList<Long> uniqueIDList = new ArrayList<Long>();
              // The guids here are parsed as Long, so this step relies on the rows coming from AD
              // tables keyed by UNIQUE_ID.
              for(String guid:guidVsProps.keySet()){
                  uniqueIDList.add(Long.valueOf(guid));
              }
              ArrayList<Hashtable> tableValues = linkedPropsMap.get("memberOf");
              ArrayList<String> colList = new ArrayList<String>();
              for(Hashtable props : tableValues) {
                  String columnName = (String)props.get("ATTRIB_COLUMN_NAME");
                  colList.add(columnName);
              }
              Hashtable<Long,ArrayList<Properties>> linkedAttrProp = LinkedAttributesUtil.getMemberOf(uniqueIDList,loginId,
                      domainName,colList.toArray(new String[colList.size()]),LinkedAttributesUtil.ALL_TYPES,Boolean.FALSE,Boolean.TRUE,"default");
              for(String guid: guidVsProps.keySet()){
                  Map<String,String> props = guidVsProps.get(guid);
                  ArrayList<Properties> linkedAttrVals = (ArrayList<Properties>)linkedAttrProp.get(Long.valueOf(guid));
                  List<String> groupList = new ArrayList<String>();
                  if(linkedAttrVals != null && !linkedAttrVals.isEmpty()) {
                      for(Properties attrProps:linkedAttrVals) {
                          // Each linked entry's MEMBER_OF value is collected, and the list is
                          // stored by toString, such as "[g1, g2]"; an object with no groups gets
                          // "[]".
                          groupList.add((String)attrProps.get("MEMBER_OF"));
                    }
               }
                  props.put("memberOf", groupList.toString());
              }
          }
          if(isMemberPresent){
              ArrayList<Long> uniqueIDList = new ArrayList<Long>();
          // Members are read only when the current objectId is 2, the group type set by
          // setBaseTableNameUtil.
          if(objectId.equals(2)){
              for(String guid:guidVsProps.keySet()){
                  uniqueIDList.add(Long.valueOf(guid));
              }
              ArrayList<Hashtable> tableValues = linkedPropsMap.get("member");
              ArrayList<String> colList = new ArrayList<String>();
              for(Hashtable props : tableValues) {
                  String columnName = (String)props.get("ATTRIB_COLUMN_NAME");
                  colList.add(columnName);
              }
              Hashtable<Long,ArrayList<Properties>> linkedAttrProp = LinkedAttributesUtil.getMembers(uniqueIDList,loginId,
                      domainName,colList.toArray(new String[colList.size()]),LinkedAttributesUtil.ALL_TYPES,Boolean.FALSE,Boolean.TRUE,"default");
              for(String guid: guidVsProps.keySet()){
                  Map<String,String> props = guidVsProps.get(guid);
                  ArrayList<Properties> linkedAttrVals = (ArrayList<Properties>)linkedAttrProp.get(Long.valueOf(guid));
                  List<String> groupList = new ArrayList<String>();
                  if(linkedAttrVals != null && !linkedAttrVals.isEmpty()) {
                      for(Properties attrProps:linkedAttrVals) {
                          groupList.add((String)attrProps.get("MEMBERS"));
            }
           }
                  // As with memberOf, the members are stored as a list string, and a group with no
                  // members gets "[]".
                  props.put("member", groupList.toString());
        }
              }
              }
           for(String guid: guidVsProps.keySet()){
             Map<String,String> props = guidVsProps.get(guid);
             for(String ldapName:props.keySet()){
                 String ldapValue = props.get(ldapName);
                 // A password found in the details table is appended after any password already
                 // present, separated by ", ".
                 if(ldapName.equals("password")) {
                     if((mgmtProps.get("admp.common.attrib_disp_name.password") != null) && (!mgmtProps.get("admp.common.attrib_disp_name.password").equals(""))) {
                         ldapValue = mgmtProps.get("admp.common.attrib_disp_name.password").toString()+", "+ldapValue;
                     }
                     mgmtProps.put("admp.common.attrib_disp_name.password",ldapValue);
                     continue;
                 }
                 // Values for names that already exist in mgmtProps are appended after a comma
                 // rather than replaced.
                 if(mgmtProps.get(ldapName)!=null)
                 {
                     // Example: an existing value "a" and a table value "b" give "a, b".
                     ldapValue = mgmtProps.get(ldapName).toString()+", "+ldapValue;
                 }
                 mgmtProps.put(ldapName, ldapValue);
             }
         }
          // Every requested name that produced no value is set to "-", so the macro is replaced
          // instead of being left in the text.
          for(String ldapName:customLdapNames){
              if((!processedLdapNames.contains(ldapName))&&(!mgmtProps.containsKey(ldapName))) {
                  mgmtProps.put(ldapName, "-");
              }
         }
            
        }catch(Exception e)
        { 
            e.printStackTrace();
        }
    }
    
    /**
     * Indexes attribute details by ATTRIB_LDAP_NAME. A duplicate name keeps the last entry.
     */
    private HashMap getAttribLdapVsDetails(List<Hashtable> attributeDetailsList){
        HashMap ldapVsDetails = new HashMap();
        for(Hashtable attribDetails: attributeDetailsList){
            String ldapName = (String) attribDetails.get("ATTRIB_LDAP_NAME");
            ldapVsDetails.put(ldapName, attribDetails);
        }
        return ldapVsDetails;
    }
    
    /**
     * manager is the manager's M365 object id, the key built from the Graph results in
     * initlizeForNotificationMacro; an unknown id gives "".
     */
    public String getManagerMailForM365User(String manager) {
        String result="";
        if(this.m365ManagerVsEmailList.containsKey(manager)) {
            result = this.m365ManagerVsEmailList.get(manager);
        }
        return result;
    }
    
    /**
     * Turns raw date and expiry values into display text. Empty, null or "-" give "-". 0 and -1
     * carry special meanings for accountExpires, pwdLastSet, pwdExpiryDate and the days-to-expire
     * fields. Any failure returns the value unchanged.
     */
    private String getDateFormatedLdapValue(String ldapName,String ldapValue,Long loginId){
        try
        {
             AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(loginId);
             if ((ldapValue == null) || (ldapValue.isEmpty()) || (ldapValue.equals("-"))) {
               return "-";
             }
            if (ldapName.equals("accountExpires")) {
                // For accountExpires, 0 and -1 mean never expires. Digit strings are read as file
                // time, and other text is kept.
                ldapValue = !ldapValue.equals("0") && !ldapValue.equals(
                        "-1") ? (ldapValue.matches("\\d+")
                                ? DateTimeUtil.getAccountExpiresDateFromFileTime(
                                        Long.valueOf(Long.parseLong(ldapValue)), rb, loginId)
                                : (String) ldapValue) : rb.getString(
                        "admp.reports.user.account_exp_date.never_expires");
             }
             // pwdLastSet maps only 0 and -1; any other value falls through and is returned as
             // given.
             if (ldapName.equalsIgnoreCase("pwdLastSet")) {
                 if (ldapValue.equals("0")) {
               return rb.getString(
                    "admp.reports.common.reportresulttxt.must_change_at_next_logon_true");
             }
                 if (ldapValue.equals("-1")) {
               return rb.getString(
                       "admp.reports.common.reportresulttxt.must_change_at_next_logon_false");
             }
           }
             // pwdExpiryDate: -1 means never expires, 0 means not applicable, and digits are
             // formatted as a date for the login; other text is returned as it is.
             if (ldapName.equals("pwdExpiryDate"))
         {
                 if (ldapValue.equals("-1")) {
               return rb.getString("admp.reports.user.account_exp_date.never_expires");
             }
                 if (ldapValue.equals("0")) {
               return rb.getString("admp.reports.user.pwd_exp_date.not_applicable");
             }
                 if (ldapValue.matches("\\d+")) {
               return DateTimeUtil.formatDate(Long.valueOf(ldapValue), loginId);
             
                }
            }
                 // daysToExpirePwd digit strings go to getDaysToExpire unchanged, while
                 // daysToExpireAccount digits are first converted from file time.
                 if (ldapName.equals("daysToExpirePwd"))
            {
                 if ((ldapValue.equals("0")) || (ldapValue.equals("-1"))) {
               return rb.getString("admp.reports.user.pwd_exp_date.not_applicable");
             }
                 if (ldapValue.matches("\\d+")) {
               return DateTimeUtil.getDaysToExpire(ldapValue, rb);
             }
                 }
                 if (ldapName.equals("daysToExpireAccount"))
                 {
                     if ((ldapValue.equals("0")) || (ldapValue.equals("-1"))) {
               return rb.getString("admp.reports.user.pwd_exp_date.not_applicable");
             }
                     if (ldapValue.matches("\\d+")) {
                         Long accountExpiryDateTemp = Long.valueOf(Long.parseLong(ldapValue));
                         Long accountExpiryDateParsing = DateTimeUtil
                                 .getSystemTimeFromFileTimeForPwdLastSet(accountExpiryDateTemp);
                         return DateTimeUtil.getDaysToExpire(accountExpiryDateParsing.toString(), rb);
                     }
                     else
                     {
                         Long accountExpiryDateTemp = Long.valueOf(Long.parseLong(ldapValue));
                         Long accountExpiryDateParsing = DateTimeUtil
                                 .getSystemTimeFromFileTimeForPwdLastSet(accountExpiryDateTemp);
                         return DateTimeUtil.getDaysToExpire(accountExpiryDateParsing.toString(), rb);
                     }
                 }
                 // UsageLocation is matched ignoring case and mapped to a country name.
                 if (ldapName.equalsIgnoreCase("UsageLocation"))
                     {
                         return O365MgmtHandlerUtil.getCountryName(ldapValue);
                     }
             return ldapValue;
        }
            catch (Exception e)
               {
                e.printStackTrace();
                   // On any exception the current value is returned, so a formatting problem does
                   // not drop the value.
                   return ldapValue;
            }
    }

}
