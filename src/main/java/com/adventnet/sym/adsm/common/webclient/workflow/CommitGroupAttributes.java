/*
 * Applies a workflow request that adds users to, or removes them from, Active Directory groups,
 * and reports the outcome for each user. performTaskWithResultList runs first over all result
 * entries. It changes same-domain groups directly, recording each group's outcome in
 * inputVsObject, and queues groups in other domains in two per-instance tables. commit is then
 * called with one user's result entry and turns the recorded outcomes into that user's status
 * message, audit record and delayed tasks. When the request asks to remove users from every group,
 * performTaskWithResultList only sets oldFlow, and commit hands each user to commitOld, which does
 * the lookup and removal itself.
 */
package com.adventnet.sym.adsm.common.webclient.workflow;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.ForestHandler;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.NativeError;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.delegation.workflow.WFRequesterUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.reports.GroupHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportConstants;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.webclient.groups.GroupErrorHandler;
import com.adventnet.sym.adsm.common.webclient.layout.FcExecuteFormFlow;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Workflow commit listener for group-membership changes; per-request state in the fields below is
 * filled by performTaskWithResultList and read by commit, so one instance serves one request.
 */
public class CommitGroupAttributes extends WorkFlowCommitListener {

  /**
   * User SIDs (result key 1144) gathered from every result entry whose DN is present, in result
   * order.
   */
  private ArrayList<String> sidList = new ArrayList<>();
  /**
   * Keyed by group DN. Each value holds "userList" (the users actually sent to the directory for
   * that group) and either "errHdlr" plus "groupSID" after a completed call, or "handleErrorList"
   * and/or "errorOccurred" after an exception.
   */
  private HashMap<String,HashMap> inputVsObject = new HashMap<>();
  /**
   * Groups outside the users' domain that are still to be added to, grouped by the group's domain;
   * each entry is the group's property set from GroupHandler.
   */
  private Hashtable<String,ArrayList<Properties>> addOtherDomainGroups = new Hashtable<>();
  /**
   * Groups outside the users' domain that users are to be removed from, grouped by domain and
   * holding group DNs; commitOld also passes this table to processRemoveGroupList and
   * processDelayTasks.
   */
  private Hashtable<String,ArrayList<String>> removeOtherDomainGroups = new Hashtable<>();
  //when set by performTaskWithResultList, commit runs the old flow
  private boolean oldFlow = Boolean.FALSE;;


/**
 * Ties the listener to the modify-group user management report id, which the base class keeps in
 * reportId.
 */
public CommitGroupAttributes()
    {                                        
        this.reportId = ReportsUtil.MODIFY_GROUP_USER_MGMT_REPORT_ID.intValue();
    }


/**
 * Removes one user (result key 1004) from all groups they belong to and returns the status text.
 * It finds the memberships, lets processRemoveGroupList choose which ones may go, removes
 * same-domain groups in one directory call, and removes other-domain groups one at a time. It then
 * audits the change and refreshes the user's report data. The same text is stored through
 * updateResult with the error flag.
 */
protected String commitOld(HashMap result,HashMap requestActionDetails, Long loginId, AdventNetResourceBundle rb,Hashtable audit_info, DataObject auditDataObj)
  {
    StringBuffer message = new StringBuffer();
    String guid = "";
    boolean errorOccured = Boolean.TRUE;
    // Result keys used here: 1143 domain, 1004 DN, 1144 SID, 1145 GUID, 1006 SAM account name,
    // 1023 primary group.
    domainName = (String)result.get(1143);
    ArrayList list = new ArrayList();
    try
    {
      String dn = (String)result.get(1004);
      String sid = (String)result.get(1144);
      String primaryGrp = getValue(result, Integer.valueOf(1023));
      guid = (String)result.get(1145);
      String samAccountName = (String)result.get(1006);
      String groupModifyStatusMessage = "";
      ArrayList ouList = null;
      Hashtable includeExcludeGroupOUMap = null;
      Long requestMode = 0L;
      ArrayList<String> remGrpList = new ArrayList<>();
      Hashtable sidVsDnMap = new Hashtable<>();

      // Without a workflow request id, requestMode stays 0 and ouList stays null, so
      // processRemoveGroupList gets no OU restriction.
      if (requestId != null) {
          Properties requesterProps = WFRequesterUtil.getRequestProps(requestId);
          requestMode = (Long)requesterProps.get("REQUEST_MODE");
          Long requesterId = (Long) requesterProps.get("REQUESTER_ID");
          // Only request modes 0 and 3 limit removal to the OUs assigned to the requester.
          if(requestMode.equals(0L) || requestMode.equals(3L)) {
            ouList = WFRequesterUtil.getOUListDN(domainName, requesterId);
          }
      }
      
      int totalNoOfGroups = 0;
      int actualNoOfGroups = 0;

      //first check the groups user is a member (of all groups)
      out.log(Level.INFO, "Going to Remove From all group from the user : "+dn);

      ArrayList removeFromGroupSidList = new ArrayList();
      ArrayList removeFromGroupNameList = new ArrayList();

      ArrayList<Properties> grouplistProps = new ArrayList<>(); 

     // Fills grouplistProps with one Properties per group the user belongs to, each carrying at
     // least objectSID and distinguishedName.
     getExistingMemberOf(grouplistProps,domainName,loginId,dn,2);

     ArrayList<String> existingMemberOfSidsList = new ArrayList<>();

     for(Properties prop : grouplistProps) {
       existingMemberOfSidsList.add(prop.getProperty("objectSID"));
     }
      
      out.log(Level.INFO, "Membership details of the user : "+grouplistProps);
      // A user with no memberships gets this message; both removal lists stay empty, so the later
      // check also falls into its "not a member" branch.
      if (grouplistProps.isEmpty()) {
        message = new StringBuffer( rb.getString("admp.workflow.view_request.stat_msg.user_not_part_of_any_group_other_than_primary") );
      }
      else {

      removeFromGroupSidList = new ArrayList();
      removeFromGroupNameList = new ArrayList(); 

      // totalNoOfGroups counts every membership found, while actualNoOfGroups is what
      // processRemoveGroupList returns for the groups it allows. The gap between them is later
      // counted as failures.
      totalNoOfGroups = grouplistProps.size();
      
      // Fills the SID and name lists for groups removed directly, and may add entries for
      // other-domain groups to removeOtherDomainGroups.
      actualNoOfGroups = processRemoveGroupList(grouplistProps,removeFromGroupSidList, removeFromGroupNameList,requestMode,ouList,existingMemberOfSidsList,removeOtherDomainGroups);
      }

      // Maps the SID of each group chosen for direct removal to its DN and collects those DNs, so
      // they can be checked against remGrpList again after processDelayTasks.
      for(Object propObj : grouplistProps) {
        Properties grpProps = (Properties) propObj;
        String grpSid = grpProps.getProperty("objectSID");
        String grpDN = grpProps.getProperty("distinguishedName");

        if(removeFromGroupSidList.contains(grpSid)) {
          sidVsDnMap.put(grpSid,grpDN);
          remGrpList.add(grpDN);
        }
      }
      // Only removals are passed to the delayed-task handling here: the add list and add-domain
      // table are empty.
      processDelayTasks(new ArrayList<>(),remGrpList,new Hashtable<String,ArrayList<Properties>>(),removeOtherDomainGroups,guid,dn);
    
      // for the attachment section (remove membership)
      list = new ArrayList();
      // Attachment row for the audit: the user's DN as the "member" value, with control code 4,
      // the same row commit builds for a removal.
      Properties p = new Properties();
      p.put("ATTRIB_VALUE",dn);
      p.put("ATTRIB_VALUE_COUNT", new Long(1));
      p.put("DATA_HANDLER_TYPE", new Long(3));
      p.put("ATTRIB_LDAP_NAME", "member");
      p.put("DW_CONTROL_CODE", new Long(4));
      list.add(p);
      // Goes on when there is at least one same-domain SID or one other-domain group to remove;
      // otherwise the user is reported as not a member.
      if(!(removeFromGroupSidList.isEmpty() && removeOtherDomainGroups.isEmpty()))
          {  
            ArrayList<Hashtable> handleErrorList = new ArrayList<>();
            errorOccured = false;
            // Only SIDs whose DN is still in remGrpList after processDelayTasks stay in the direct
            // removal list; any other SID is dropped and left to the delayed handling.
            Enumeration en = sidVsDnMap.keys();
            while(en.hasMoreElements()) {
            String key = (String)en.nextElement();
            String value = (String)sidVsDnMap.get(key);

              if(!remGrpList.contains(value)) 
                removeFromGroupSidList.remove(key); 
              else continue; 
              }

            int removeFailCount = 0;
              out.log(Level.INFO, "Modifying Group :"+"RemoveFromGroup, " + " Domain Name : " + domainName + ", DNList : " + removeFromGroupSidList + ", list : " + list + " removeFromGroupNameList : " + removeFromGroupNameList );
              if(!removeFromGroupSidList.isEmpty()) {
              try                                   
                {          
                  ArrayList<String> userList = new ArrayList();
                  userList.add(dn);
                  
                  // One call removes the single user from every remaining same-domain group; the
                  // empty group DN and the true flag select removal by SID list.
                  NativeError errHdlr= ADHandlerForMgmt.modifyGroupsWithUserDNList(domainName, loginId, removeFromGroupSidList, "",userList,true );
                  errorOccured = false;
                  // Errors are keyed by the user's DN, and each returned entry counts as one
                  // failed removal. Warnings are looked up per group SID below and do not add to
                  // removeFailCount.
                  ArrayList errorDetails = errHdlr.getErrorList(dn);
                  if((errorDetails != null) && (!errorDetails.isEmpty())) {
                    removeFailCount = errorDetails.size();
                    addErrorMsgDetails(handleErrorList,errorDetails);
                    errorOccured = true;
                  }
                  Iterator itr = removeFromGroupSidList.iterator();
                  while(itr.hasNext()) {
                    Object sidObj = itr.next();
                    String errorSeverity = errHdlr.getSeverityLevel(sidObj);
                    if((errorSeverity!=null) && (errorSeverity.equals("WARNING"))) {
                      Hashtable errorDetail = errHdlr.getErrorDetails(sidObj);
                      if(errorDetail!=null) {
                        handleErrorList.add(errorDetail);
                      }
                      errorOccured = true;
                    }
                  }
                  
                  
              }
              catch(LocalizedException le)
                  
                  {
                   // An exception from the batch call counts as one failure, however many groups
                   // were in the batch.
                   addErrorMsgDetails(handleErrorList,le.getErrorMsgList());
                    errorOccured = true;
                    removeFailCount ++;

                  }
                 catch(Exception ex)
                  {
                    message.append(ex.getMessage());
                    errorOccured = true;
                    removeFailCount++;
                  }
                } 
                // Other-domain removals use the group's own domain naming context and group list,
                // and go through FcExecuteFormFlow one group DN at a time, so one failure does not
                // stop the rest.
                if(!(removeOtherDomainGroups.isEmpty())) {
                  Long forestId = ForestHandler.getForestId(domainName);
                  Enumeration e = removeOtherDomainGroups.keys();
                  while(e.hasMoreElements()) {
                    
                    String groupDomain = (String)e.nextElement();
                    ArrayList<String> crossDomainList = removeOtherDomainGroups.get(groupDomain);
                    String defNC = DomainUtil.getDefaultNamingContext(groupDomain);
                    
                    ArrayList otherDomainGroupList = UserMgmtUtil.getGroupList(loginId,defNC);
                    Long tempForestId = ForestHandler.getForestId(groupDomain);
                    boolean isCrossForest = Boolean.TRUE;
                    // A group is treated as cross-forest only when its domain's forest id differs
                    // from the user's domain forest id.
                    if(forestId.equals(tempForestId)) {
                      isCrossForest = Boolean.FALSE;
                    }
                    Iterator itr = crossDomainList.iterator();
                        while(itr.hasNext()) {
                          String groupDN = (String)itr.next();                                       
                          try {
                            FcExecuteFormFlow.removeCrossDomainMemberShip(loginId,sid,groupDomain,otherDomainGroupList,groupDN,dn,isCrossForest);
                          }
                          catch(LocalizedException le)
                            {
                              addErrorMsgDetails(handleErrorList,le.getErrorMsgList());
                              errorOccured = true;
                              removeFailCount++;
                            }
                          catch(Exception ex)
                            {
                              message.append(ex.getMessage());
                              errorOccured = true;
                              removeFailCount++;
                            }
                        }      
                  }
            }
                // When some memberships were not processed and no delayed task was created, an
                // empty error entry is added so the error handler reports them.
                if((totalNoOfGroups != actualNoOfGroups) && ((delayedTaskDO == null) || (delayedTaskDO.isEmpty()))) {
                  handleErrorList.add(new Hashtable());
                }
                
                // Adds the unprocessed memberships to the failures, for example 5 memberships, 3
                // processed and 1 failed removal give 1 + (5 - 3) = 3.
                removeFailCount += (totalNoOfGroups - actualNoOfGroups);
                groupModifyStatusMessage = GroupErrorHandler.handleModifyGroupError(handleErrorList,totalNoOfGroups,rb,removeFromGroupNameList, primaryGrp, "remove", removeFailCount);
                message.append(groupModifyStatusMessage);
                if((delayedTaskDO != null) && (!delayedTaskDO.isEmpty())) {
                    message.append(rb.getString("admp.mgmt.delayed_task.audit_msg"));
                }                
                out.log(Level.INFO, "User Mgmt - Remove from Group Message " + groupModifyStatusMessage );
              
             }              
      else {
        out.log(Level.INFO, "Remove group sid list was empty... this should not be the case..severity ..need to check might be there is no group other pG associated with the selected dn " + dn);
        message.append(rb.getString("admp.workflow.commitrequest.statmsg.user_not_memberof_msg"));
      }
      // Lists the names of the groups chosen for removal under memberOf, next to the "member" row
      // built above.
      fillAttribs(list,"memberOf",removeFromGroupNameList);
      TechAuditAPI.getInstance().auditUserModification(loginId,rb.getString("admp.mgmt.user_mgmt.grp_attribs.mgmtname.remove_from_group"),
              getValue(result, Integer.valueOf(1010)),domainName,list,new ArrayList(),new ArrayList(),message.toString(),(Long)audit_info.get("object_id"),auditDataObj,rb);
      addDelayedTask((Long)audit_info.get("object_id"));
      try                                                        
        {
            // After the audit, the user's data for the clear-all-memberships report is refreshed.
            // init loads that report's attributeList, which updateUser then reads with this object
            // as its handler; a LocalizedException only adds its text to the message.
            Row reportDetails = ReportHandler.getReportDetailsRow(ReportConstants.ADD_REMOVE_CLEAR_ALL_EXISTING_MEM_GROUP_REPORT_ID);
            if (reportDetails != null) {
                init(reportDetails);
                ADHandlerForMgmt.updateUser(domainName, loginId, sid, dn, this.attributeList, this);
            }
        }                                                    
      catch(LocalizedException le)                           
        {
          message.append(le.getMessage(rb));
        }                                                    
    }
    catch(Exception e)
    {
      e.printStackTrace();
      // Any unexpected failure replaces all gathered text with the generic error message.
      message = new StringBuffer(rb.getString("admp.workflow.commitrequest.statmsg.error"));
    }
    // errorOccured starts true and is cleared only once the removal branch is entered, so the "not
    // a member" and exception paths are stored as errors.
    updateResult(guid,message.toString(),errorOccured);
    return message.toString();
  }
  
  

    /**
     * Copies each native error table into the handler list; a null or empty source list adds
     * nothing.
     */
    private void addErrorMsgDetails(ArrayList<Hashtable> handlerErrorMsgList,ArrayList nativeErrorMsgList)
      {

        if((nativeErrorMsgList!=null) && (!nativeErrorMsgList.isEmpty())){
            for(Object o:nativeErrorMsgList)
            {
              handlerErrorMsgList.add((Hashtable)o);
            }
        }
      }

 /**
  * No objects need updating for this listener, so the body is empty.
  */
 @Override
 public void updateObjects()
  {

  }                                         


  /**
   * Runs once over all result entries before any commit. It reads the first input's name as the
   * action ("AddToGroup" or "RemoveFromGroup") and its options for group SIDs. Same-domain groups
   * are changed for all selected users at once, and other-domain groups are queued in the domain
   * tables for commit.
   */
  @Override
 public void performTaskWithResultList(HashMap requestActionDetails, ArrayList resultList, Integer subcategoryId)
  {
     ArrayList<String> inputGroupSidList = new ArrayList<String>();
     ArrayList<AdmpInput> inputsDetails;
     inputsDetails = (ArrayList<AdmpInput>) requestActionDetails.get("MultipleInputs");
     Long reqMonitorTaskId = (Long) requestActionDetails.get("REQ_MONITOR_TASK_ID");
     Long requestMode = (Long) requestActionDetails.get("REQUEST_MODE");
     String detailsTableName = WorkFlowUtil.getDetailsTableName(this.requestId);
     // With no inputs nothing is recorded, and commit later finds inputVsObject empty.
     if(!(inputsDetails.isEmpty())) {
           AdmpInput admpInput = inputsDetails.get(0);
           String groupActionType = admpInput.getName();
           boolean isRemoveFromAllGroup = Boolean.FALSE;
           ArrayList<FcOption> multiInputDetailsList = admpInput.getMultipleInput();
           boolean hasRevertAction = Boolean.FALSE;
            // An option whose label is "isRemoveAllGroup" carries the remove-all flag; any option
            // whose value starts with "S-" is taken as a group SID.
            for(FcOption fcoption : multiInputDetailsList) {
                String value = fcoption.getValue();
                if(fcoption.getLabel().equalsIgnoreCase("isRemoveAllGroup")) {
                  isRemoveFromAllGroup = Boolean.parseBoolean(value);
                }
                if(Pattern.matches("^S-.*", value)) {
                inputGroupSidList.add(fcoption.getValue());
                }
                else if(value.equalsIgnoreCase("REVERT_GROUP_MEMBERSHIP_DURATION")) {
                	JSONObject revertDetails = new JSONObject(fcoption.getValue());
                	if(!revertDetails.optString("duration","0").equalsIgnoreCase("0") && !revertDetails.optString("durationType","-").equalsIgnoreCase("-")) {
                		hasRevertAction = Boolean.TRUE;
                	}
                }
            }

            //if user selected remove from all Groups option then run the old
            //workflow
            if(isRemoveFromAllGroup) {
              // commit checks this flag and goes to commitOld, so inputVsObject and the domain
              // tables stay empty for this request.
              this.oldFlow = Boolean.TRUE;
              return;
            }

            // Only entries with a DN (key 1004) are used; their DNs form the shared user list that
            // each group is narrowed from.
            ArrayList<String> userDNList = new ArrayList<String>();
            HashMap object = new HashMap<String, String>();
            for(Object o : resultList) {
              object = (HashMap) o;
              String userDn = (String) object.get(1004);
              if(userDn != null) {
              userDNList.add((String) object.get(Integer.valueOf(1004)));
                sidList.add((String) object.get(Integer.valueOf(1144)));
              }
              else { logger.log(Level.INFO, "Error: userDn is null for the object: "+object); }

            }
           // The domain is derived from the last entry read in the loop above, which is the last
           // entry in resultList or an empty map when there are none.
           domainName = getDomainName(object, subcategoryId);
           Hashtable<String, Properties> groupProps = new Hashtable<String, Properties> ();
           // With no SID options, groupProps stays empty and no group is touched.
           if(!inputGroupSidList.isEmpty()) {
            groupProps = GroupHandler.getGroupPropsFromSid(inputGroupSidList);
            }
           Iterator<String> itr = groupProps.keySet().iterator();
           while(itr.hasNext()){
               String key = itr.next();
               Properties groupProp = groupProps.get(key);
               String groupDomain = groupProp.getProperty("DOMAIN_NAME");
               String groupDN = groupProp.getProperty("DISTINGUISHED_NAME") ;
               String groupGUID = groupProp.getProperty("OBJECT_GUID");
               int groupType = Integer.parseInt(groupProp.getProperty("GROUPTYPE"));
               String groupSid = groupProp.getProperty("SID_STRING");
               // Groups in another domain are not changed here; they are queued by domain for
               // commit, which passes them to processDelayTasks.
               if(!(groupDomain.equalsIgnoreCase(domainName)) ) {
                 if((groupType & 1) == 1) // groups with this type bit are skipped
                 {
                 }
                 else if(groupActionType.equalsIgnoreCase("AddToGroup")){
                   ArrayList<Properties> tempList = addOtherDomainGroups.get(groupDomain);
                   if(tempList == null) {
                     tempList = new ArrayList<>();
                     addOtherDomainGroups.put(groupDomain,tempList);
                   }
                   tempList.add(groupProp);
                 }
                 else if(groupActionType.equalsIgnoreCase("RemoveFromGroup")){
                   ArrayList<String> tempList = removeOtherDomainGroups.get(groupDomain);
                   if(tempList == null) {
                     tempList = new ArrayList<>();
                     removeOtherDomainGroups.put(groupDomain,tempList);
                   }
                   tempList.add(groupDN);
                 }
               }
               else {   
                  // Reads the group's current member attribute; if the lookup fails, valuesProp
                  // stays empty and the group is treated as having no members.
                  ArrayList<String> attributeList = new ArrayList<String>();
                  attributeList.add("member");
                  Properties valuesProp = new Properties();
                  try{
                    valuesProp = FcExecuteFormFlow.getObjectProperties(groupGUID,groupDomain,loginId,attributeList);
                  }catch(Exception e) {
                    e.printStackTrace();
                  }
                  ArrayList<String> containedUsersList = (valuesProp.containsKey("member")) ? (ArrayList<String>)valuesProp.get("member") : new ArrayList<String>();
                  ArrayList<String> usersForGroup = new ArrayList<String>(userDNList);

                    // Adding sends only users who are not already members, and removing sends only
                    // users who are members. For example, with users A and B and current members B
                    // and C, an add sends A and a removal sends B.
                    if(groupActionType.equalsIgnoreCase("AddToGroup")){
                         usersForGroup.removeAll(containedUsersList);
                    }
                    else if(groupActionType.equalsIgnoreCase("RemoveFromGroup")){
                         usersForGroup.retainAll(containedUsersList);
                    }

               // Called even when usersForGroup is empty, so every same-domain group gets an entry
               // in inputVsObject.
               modifyGroup(groupProp, groupDN,usersForGroup,groupActionType);
            }
          }
        }
  }

  /**
   * Runs one directory change for a single group and records the outcome in inputVsObject under
   * the group DN. commit compares each user's DN with the stored userList to tell changed users
   * from skipped ones.
   */
  private void modifyGroup(Properties groupValue,String groupDN, ArrayList usersForGroup,String groupActionType) {
    HashMap usersVsGroup = new HashMap();
    usersVsGroup.put("userList",usersForGroup);
    // With no users to send, no directory call is made and the entry holds only userList. commit
    // then counts the group as absent for every user.
    if (!usersForGroup.isEmpty()) {
      try {
        ArrayList<String> groupSIDList = new ArrayList<String>();
        groupSIDList.add((String) groupValue.get("SID_STRING"));
        // The domain comes from the group's DN rather than the user's domain. The boolean selects
        // removal when the action is "RemoveFromGroup" and addition otherwise.
        NativeError errHdlr = ADHandlerForMgmt.modifyGroupsWithUserDNList(DomainUtil.getDomainNamefromDN(groupDN), this.loginId, groupSIDList, groupDN, usersForGroup, groupActionType.equalsIgnoreCase("RemoveFromGroup"));
        usersVsGroup.put("errHdlr", errHdlr);
        usersVsGroup.put("groupSID", (String) groupValue.get("SID_STRING"));
        logger.log(Level.FINE, "Error while performing group task: {0}", errHdlr.getErrorDetails((String) groupValue.get("SID_STRING")));
      } catch (LocalizedException le) {
        // A LocalizedException stores its error tables and an empty "errorOccurred", so commit
        // counts the group as failed without adding any text to the message.
        ArrayList handleErrorList = new ArrayList();
        addErrorMsgDetails(handleErrorList, le.getErrorMsgList());
        usersVsGroup.put("handleErrorList", handleErrorList);
        usersVsGroup.put("errorOccurred", "");
      } catch (Exception ex) {
        logger.log(Level.INFO, "Error while performing group task for group: {0}", groupDN);
        // For other exceptions only the exception text is kept; commit appends it to the message
        // once.
        usersVsGroup.put("errorOccurred", ex.getMessage());
      }
    }
      // Stored outside the try so the group is recorded even when the directory call throws.
      inputVsObject.put(groupDN, usersVsGroup);
  }

  /**
   * Produces one user's status from what performTaskWithResultList recorded, or uses commitOld
   * when remove-from-all was chosen. It counts errors and groups where no change was needed for
   * this user, picks the status text, audits the change, and records delayed-task ids in
   * requestActionDetails.
   */
  @Override
  protected String commit(HashMap result,HashMap requestActionDetails, Long loginId, AdventNetResourceBundle rb,Hashtable audit_info, DataObject auditDataObj)
  {
    StringBuilder message = new StringBuilder();
    // oldFlow is set only by performTaskWithResultList, so that method must run before commit for
    // the remove-all case to be taken.
    if(this.oldFlow) {
      message.append(commitOld(result,requestActionDetails, loginId, rb, audit_info, auditDataObj));
    }
    else {
      String primaryGrp = getValue(result, Integer.valueOf(1023));
      String dn = (String) result.get(1004);
      String guid = (String) result.get(1145);
      domainName = (String) result.get(1143);
     
      int errorCount = 0;
      int absentCount = 0;
      boolean errorOccurred = Boolean.TRUE;
      boolean groupFailed = false;
     
      ArrayList<String> inputFromGroupNameList = new ArrayList();
      
      // groupUserMap is shared through requestActionDetails across the commits of one request and
      // maps each selected group SID to the GUIDs of users committed so far.
      if(requestActionDetails.get("groupUserMap") == null) {
        requestActionDetails.put("groupUserMap",new HashMap());
      }
      
      Long requestMode = (Long) requestActionDetails.get("REQUEST_MODE");
      HashMap<String,ArrayList<String>> groupUserMap = (HashMap) requestActionDetails.get("groupUserMap");
      ArrayList<AdmpInput> inputsDetails;
      inputsDetails = (ArrayList<AdmpInput>) requestActionDetails.get("MultipleInputs");

     if(!(inputsDetails.isEmpty())) {
       AdmpInput admpInput = inputsDetails.get(0);
       String groupActionType = admpInput.getName();
       ArrayList<FcOption> multiInputDetailsList = admpInput.getMultipleInput();
       boolean hasRevertAction = Boolean.FALSE;
       // Group names are taken from option labels, for options whose value starts with "S-". A
       // revert option counts only when its JSON has a duration other than "0" and a durationType
       // other than "-".
       for (FcOption fcoption : multiInputDetailsList) {
         String value = fcoption.getValue();
         if (Pattern.matches("^S-.*", value)) {
           inputFromGroupNameList.add(fcoption.getLabel());
           if(groupUserMap.get(value) == null)
                groupUserMap.put(value,new ArrayList<>());
           groupUserMap.get(value).add(guid);

         }
         else if(fcoption.getLabel().equalsIgnoreCase("REVERT_GROUP_MEMBERSHIP_DURATION")) {
        	JSONObject revertDetails = new JSONObject(fcoption.getValue());
         	if(!revertDetails.optString("duration","0").equalsIgnoreCase("0") && !revertDetails.optString("durationType","-").equalsIgnoreCase("-")) {
         		hasRevertAction = Boolean.TRUE;
         	}
		 }
       }
      
      // totalCount is the number of groups selected, including groups in other domains that were
      // never written to inputVsObject.
      int totalCount = inputFromGroupNameList.size();
      
     
      ArrayList<Hashtable> handleErrorList = new ArrayList<>();
       // Each recorded same-domain group adds to errorCount at most once for this user;
       // absentCount counts groups where this user was left out of the call.
       for (Map.Entry<String, HashMap> entry : inputVsObject.entrySet()) {
         HashMap groupVsUsers = entry.getValue();
         // errorOccurred holds the current group; groupFailed keeps whether any group failed.
         errorOccurred = groupVsUsers.containsKey("errorOccurred");
         if(errorOccurred && groupVsUsers.get("errorOccurred") != null && (!message.toString().contains((String)groupVsUsers.get("errorOccurred")))) {
         message.append((String)groupVsUsers.get("errorOccurred"));
         }
         ArrayList userList = (ArrayList)groupVsUsers.get("userList");
           // Groups that ended in a LocalizedException are counted as one error, and their error
           // tables are used as they are.
           if(groupVsUsers.containsKey("handleErrorList") ) {
              handleErrorList.addAll((ArrayList) groupVsUsers.get("handleErrorList"));
              errorCount++;
         }
         else  if ( !userList.contains(dn) || (errorOccurred)){ 
           // The user counts as absent when their DN is not in the group's userList, meaning an
           // add found them already a member or a removal found them not a member.
           errorCount++;
           if(!userList.contains(dn)) {
            absentCount++;
            if(groupActionType.equalsIgnoreCase("AddToGroup")) {
              Hashtable errorTable = new Hashtable();
              // An absent user on an add gets a fixed error code entry, and on a removal an empty
              // entry, for GroupErrorHandler to turn into text.
              errorTable.put("ERROR_CODE","80071392");
              handleErrorList.add(errorTable);
            }
            else if(groupActionType.equalsIgnoreCase("RemoveFromGroup")) {
              handleErrorList.add(new Hashtable());
            }
           }
         }    
         else {
         // Only reached when the call completed and included this user. Errors are looked up by
         // the user's DN first and then by the group SID.
         NativeError errHdlr = (NativeError) groupVsUsers.get("errHdlr");
         Hashtable errorDetails = errHdlr.getErrorDetails(dn);
           if(errorDetails == null) {
           String groupSID = (String) groupVsUsers.get("groupSID");
               errorDetails = errHdlr.getErrorDetails(groupSID);
           }
            if ((errorDetails != null) && (!(errorDetails.isEmpty()))) {
             handleErrorList.add(errorDetails);
             errorCount++;
             errorOccurred = Boolean.TRUE;
            }
         }
         groupFailed |= errorOccurred;
       }

       // When every selected group needed no change for this user, the message says so instead of
       // listing errors. With zero selected groups, both counts are 0 and this branch is also
       // taken.
       if(absentCount == totalCount) {
         if(groupActionType.equalsIgnoreCase("AddToGroup")) {
            message.append(rb.getString("admp.workflow.commitrequest.statmsg.user_already_memberof_msg"));
         }
        else if(groupActionType.equalsIgnoreCase("RemoveFromGroup")) {
           message.append(rb.getString("admp.workflow.commitrequest.statmsg.user_not_memberof_msg"));
         }
       }  
       else if(inputVsObject.size() == 0) {
         // Selected groups were given but none was recorded, so the "group not found" text is used
         // and the error flag for the last group is cleared.
         errorOccurred = Boolean.FALSE;
         message.append(rb.getString("admp.mgmt.mod_grp_attribs.statmsg.addtogroup_operation_selected_group_not_found"));
       }
       else if(inputFromGroupNameList.size() > inputVsObject.size()) {
         if(groupActionType.equalsIgnoreCase("AddToGroup")) {
         message.append(rb.getString("admp.mgmt.mod_grp_attribs.statmsg.addtogroup_operation_partial_success")).append(" ");
         }
         else {
         message.append(rb.getString("admp.mgmt.mod_grp_attribs.statmsg.removegroup_operation_partial_success")).append(" ");
         }
         message.append(rb.getString("admp.mgmt.mod_grp_attribs.statmsg.addtogroup_operation_selected_group_not_found"));
       }
       else {
         // Otherwise GroupErrorHandler builds the full status from the collected error tables, the
         // total and the error count.
         message.append(GroupErrorHandler.handleModifyGroupError(handleErrorList,totalCount,rb,inputFromGroupNameList, primaryGrp, (groupActionType.equalsIgnoreCase("AddToGroup") ? "add":"remove"), errorCount));
       }

       
       // for attachments
       inputFromGroupNameList.remove("REVERT_GROUP_MEMBERSHIP_DURATION");
       // The audit attachment for an add is a memberOf row with an empty value and control code 1;
       // the group names follow through fillAttribs.
       ArrayList list = new ArrayList();
       if(groupActionType.equalsIgnoreCase("AddToGroup")){
         Properties p = new Properties();
         p.put("ATTRIB_VALUE","");
         p.put("ATTRIB_VALUE_COUNT", new Long(1));
         p.put("DATA_HANDLER_TYPE", new Long(3));
         p.put("ATTRIB_LDAP_NAME", "memberOf");
         p.put("DW_CONTROL_CODE", new Long(1));
         list.add(p);
         fillAttribs(list,"memberOf",inputFromGroupNameList);
           // A shallow clone of the table is passed, so processDelayTasks works on its own copy of
           // the domain keys; the table kept in the field is left in place for later users'
           // commits.
           Hashtable<String,ArrayList<Properties>> tempOtherDomainGroups = (Hashtable<String,ArrayList<Properties>>)addOtherDomainGroups.clone();
           processDelayTasks(new ArrayList<>(), new ArrayList<>(), tempOtherDomainGroups, new Hashtable<String,ArrayList<String>>(), guid,dn,hasRevertAction);
           if((delayedTaskDO != null) && (!delayedTaskDO.isEmpty())) {
             message.append(rb.getString("admp.mgmt.delayed_task.audit_msg"));
           }

         TechAuditAPI.getInstance().auditUserModification(loginId,
                 rb.getString("admp.mgmt.user_mgmt.grp_attribs.mgmtname.add_to_group"),
                 getValue(result, Integer.valueOf(1010)),domainName,list, new ArrayList(),new ArrayList(),message.toString(),(Long)audit_info.get("object_id"),auditDataObj,rb);
         // When delayed tasks were created, their ids are stored under this user's GUID in
         // delayTaskProps, and hasDelayedTask is set on the shared request details.
         ArrayList<Long> taskIdList = addDelayedTasks((Long)audit_info.get("object_id"));
         if (!taskIdList.isEmpty()) {
         requestActionDetails.put("hasDelayedTask",Boolean.TRUE);
         Properties delayTaskProps = new Properties();
         if (requestActionDetails.containsKey("delayTaskProps")) {
           delayTaskProps = (Properties) requestActionDetails.get("delayTaskProps");
         }
         delayTaskProps.put(guid,taskIdList);
         requestActionDetails.put("delayTaskProps",delayTaskProps);
           }
       }
       else if(groupActionType.equalsIgnoreCase("RemoveFromGroup")) {
         // The audit attachment for a removal names the user's DN as the "member" value with
         // control code 4, the same row commitOld builds.
         list = new ArrayList();
         Properties p = new Properties();
         p.put("ATTRIB_VALUE",dn);
         p.put("ATTRIB_VALUE_COUNT", new Long(1));
         p.put("DATA_HANDLER_TYPE", new Long(3));
         p.put("ATTRIB_LDAP_NAME", "member");
         p.put("DW_CONTROL_CODE", new Long(4));
         list.add(p);
         fillAttribs(list,"memberOf",inputFromGroupNameList);
           // Passes a shallow copy of the removal table, so the table kept in the field is left in
           // place for the next user's commit.
           Hashtable<String,ArrayList<String>> tempOtherDomainGroups = (Hashtable<String,ArrayList<String>>)removeOtherDomainGroups.clone();
           processDelayTasks(new ArrayList<>(), new ArrayList<>(), new Hashtable<String,ArrayList<Properties>>(), tempOtherDomainGroups, guid,dn);
           // When delayed tasks exist for a removal, the status built so far is replaced by the
           // delayed-task message alone.
           if((delayedTaskDO != null) && (!delayedTaskDO.isEmpty())) {
             message = new StringBuilder();
             message.append(rb.getString("admp.mgmt.delayed_task.audit_msg"));
           }
         TechAuditAPI.getInstance().auditUserModification(loginId,
                 rb.getString("admp.mgmt.user_mgmt.grp_attribs.mgmtname.remove_from_group"),
                 getValue(result, Integer.valueOf(1010)),domainName,list, new ArrayList(),new ArrayList(),message.toString(),(Long)audit_info.get("object_id"),auditDataObj,rb);
                }
           // Runs after either action, and after the add branch has already called
           // addDelayedTasks.
           addDelayedTask((Long)audit_info.get("object_id"));
           // The result is marked failed if the last group looked at failed or if any earlier
           // group failed.
           updateResult(guid,message.toString(),errorOccurred || groupFailed);
              }
            }
    return message.toString();
     }                 
}
