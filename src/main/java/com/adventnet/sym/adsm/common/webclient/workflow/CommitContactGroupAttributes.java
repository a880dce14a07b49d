/*
 * Applies a workflow request that adds contacts to, or removes them from, directory groups, and
 * turns the outcome into a status message and audit entry for each contact.
 * performTaskWithResultList runs over all selected contacts first. It changes each selected group
 * in the contacts' own domain in one batch and records the outcome in inputVsObject. Groups in
 * other domains are set aside in two tables for delayed tasks. commit then runs for each contact
 * and reads that shared state to work out which groups failed, were skipped or succeeded; when the
 * request removes a contact from all its groups, commit hands the contact to commitOld instead.
 */
package com.adventnet.sym.adsm.common.webclient.workflow;

import com.adventnet.persistence.DataObject;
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
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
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

public class CommitContactGroupAttributes extends WorkFlowCommitListener
{
    /**
     * Keyed by group DN. Each value map holds "userList", the DNs sent to that group. After the
     * call it also holds either "errHdlr" with "groupSID", or "errorOccurred" (with
     * "handleErrorList" for a LocalizedException). An empty user list leaves only "userList". It
     * is filled by performTaskWithResultList and read by every later commit call, so that method
     * must run first.
     */
    private HashMap<String,HashMap> inputVsObject = new HashMap<>();
    
     /**
      * Groups outside the contacts' domain for an add, collected under their domain name with each
      * group's full property set; commit passes a copy of this table to processDelayTasks.
      */
     private Hashtable<String,ArrayList<Properties>> addOtherDomainGroups = new Hashtable<>();
     /**
      * Same as addOtherDomainGroups but for removals, holding only the group DNs for each domain.
      */
     private Hashtable<String,ArrayList<String>> removeOtherDomainGroups = new Hashtable<>();
     /**
      * Set when the request carries isRemoveAllGroup=true, so that commit sends every contact
      * through commitOld instead of reading inputVsObject; this class only ever assigns it true.
      */
     private boolean oldFlow = false;

    public CommitContactGroupAttributes () {
        // Sets the inherited reportId to the contact group management report id.
        this.reportId = ReportsUtil.MODIFY_GROUP_CONTACT_MGMT_REPORT_ID;
    }

    /**
     * Handles removing one contact from all its groups. It reads the contact's current groups and
     * lets processRemoveGroupList pick which may be removed. Same-domain groups are changed one
     * SID at a time and cross-domain groups through FcExecuteFormFlow. It then builds the status
     * text, writes the audit entry and stores the result through updateResult, returning the same
     * text.
     */
    protected String commitOld(HashMap result, HashMap requestActionDetails, Long loginId, AdventNetResourceBundle rb, Hashtable audit_info, DataObject auditDataObj)
    {
        StringBuffer message = new StringBuffer();
        String guid = "";
        // Starts true and is cleared only once there is at least one group to remove, so the "not
        // a member" path reports an error state.
        boolean errorOccured = true;
        this.domainName = (String) result.get(10048);
        ArrayList list = new ArrayList();
        try {
            String dn = (String)result.get(10004);
            guid = (String)result.get(10050);
            
            String groupModifyStatusMessage = "";
            // Only the first AdmpInput is used; an empty list skips all work, and updateResult
            // then gets an empty message.
            ArrayList<AdmpInput> inputsDetails = (ArrayList<AdmpInput>)requestActionDetails.get("MultipleInputs");
            if(!inputsDetails.isEmpty())
            {
                AdmpInput admpInput = inputsDetails.get(0);
                admpInput.getName();
                ArrayList<Hashtable> handleErrorList = new ArrayList<>();
                ArrayList<FcOption> multiInputDetailsList = admpInput.getMultipleInput();
                admpInput.getIsMultiple();
                boolean isRemoveFromAllGroup = false;
                ArrayList existingGroupSidList = new ArrayList();
                ArrayList existingGroupNameList =  new ArrayList();
                // These local tables shadow the fields of the same name, so cross-domain groups
                // collected by performTaskWithResultList are not used on this path. The removal
                // table is handed to processRemoveGroupList, while the add table is never filled
                // here.
                Hashtable<String,ArrayList<String>> removeOtherDomainGroups =  new  Hashtable<>();
                Hashtable<String,ArrayList<Properties>> addToOtherDomainGroups =  new  Hashtable<>();
                
                groupModifyStatusMessage ="";
                ArrayList ouList =  null;
                Hashtable includeExcludeGroupOUMap = null;
                // Stays 0 unless a workflow request id is set; for request modes 0 and 3 the
                // requester's OU list is also loaded and passed to processRemoveGroupList.
                Long requestMode  = 0L;
                if(requestId!=null){
                    Properties  requesterProps  =  WFRequesterUtil.getRequestProps(requestId);
                    requestMode  =  (Long) requesterProps.get("REQUEST_MODE");
                    Long  requesterId = (Long)requesterProps.get("REQUESTER_ID");
                    if(requestMode.equals(0L)  || requestMode.equals(3L) ){
                        ouList = WFRequesterUtil.getOUListDN(domainName, requesterId);
                    }
                }   
               ArrayList memberOfList =  new ArrayList();
               // memberOfList receives Properties entries; their distinguishedName and objectSID
               // values are copied into the two parallel existing lists.
               getExistingMemberOf(memberOfList,this.domainName,loginId,dn,1);            
               if(memberOfList!=null){
                   for(int i=0;i<memberOfList.size();i++){
                       Properties memberOfProps =(Properties) memberOfList.get(i);
                       existingGroupNameList.add(memberOfProps.get("distinguishedName"));
                       existingGroupSidList.add(memberOfProps.get("objectSID")); 
                   }
               }
               ArrayList removeFromGroupSidList =  new ArrayList();
               ArrayList removeFromGroupNameList =  new ArrayList();
               ArrayList<String> remGrpList = new ArrayList<>();
               Hashtable sidVsDnMap = new Hashtable();
               // Every option except the isRemoveAllGroup flag is taken as a group to remove, with
               // its value as the SID and its label as the name; in the remove-all case these
               // lists are replaced below.
               for(FcOption fcoption : multiInputDetailsList)
                {
                    if(fcoption.getLabel().equalsIgnoreCase("isRemoveAllGroup")){
                        isRemoveFromAllGroup =  Boolean.parseBoolean(fcoption.getValue());
                        continue;
                    }
                        removeFromGroupSidList.add(fcoption.getValue());
                        removeFromGroupNameList.add(fcoption.getLabel());
                }
                int totalNoOfGroups  = 0;
                int  actualNoOfGroups =  0;
                // totalNoOfGroups keeps the full membership count, while processRemoveGroupList
                // fills the removal lists and returns the count kept in actualNoOfGroups; the
                // difference is charged as failures further down.
                if(isRemoveFromAllGroup){
                    ArrayList grouplistProps  = memberOfList;
                    if(grouplistProps.isEmpty() ) {
                        message = new StringBuffer(rb.getString("admp.workflow.view_request.stat_msg.contact_not_part_of_any_group") );
                    }else{
                        removeFromGroupSidList =  new ArrayList();
                        removeFromGroupNameList =  new ArrayList();                    
                        totalNoOfGroups =  grouplistProps.size();
                        actualNoOfGroups = processRemoveGroupList(grouplistProps,removeFromGroupSidList,removeFromGroupNameList,requestMode,ouList, existingGroupSidList,removeOtherDomainGroups);
                    }
                    // Pairs each chosen SID with its DN, so the SID can be dropped later if its DN
                    // no longer appears in remGrpList after processDelayTasks.
                    for(Object propObj :grouplistProps) {
                        Properties grpProps = (Properties)propObj;
                        String grpSid  = grpProps.getProperty("objectSID");
                        String grpDN = grpProps.getProperty("distinguishedName");
                        if(removeFromGroupSidList.contains(grpSid)){
                            sidVsDnMap.put(grpSid, grpDN);
                            remGrpList.add(grpDN);
                        }
                    }
                }
                // Runs before any direct removal, with no added groups, the chosen same-domain DNs
                // and the local cross-domain tables.
                processDelayTasks(new ArrayList(), remGrpList,addToOtherDomainGroups, removeOtherDomainGroups, guid, dn);
                
                list = new ArrayList();
                // One change record taking the contact DN out of the member attribute; it is
                // passed to every modifyGroup call and to the audit, and commit builds the same
                // record for its removal path.
                Properties p = new Properties();
                p.put("ATTRIB_VALUE", dn);
                p.put("ATTRIB_VALUE_COUNT", 1L);
                p.put("DATA_HANDLER_TYPE", 3L);
                p.put("ATTRIB_LDAP_NAME", "member");
                p.put("DW_CONTROL_CODE",  4L);
                list.add(p);
                if((removeFromGroupSidList!=null && !removeFromGroupSidList.isEmpty())  || !removeOtherDomainGroups.isEmpty() ) {
                    // Drops the SID of any chosen group whose DN was taken out of remGrpList, so
                    // that group is not also changed directly here.
                    Enumeration en = sidVsDnMap.keys();
                    while(en.hasMoreElements()) {
                        String key = (String)en.nextElement();
                        String value = (String) sidVsDnMap.get(key);
                        if(!remGrpList.contains(value)) {
                            removeFromGroupSidList.remove(key);
                        }                        
                    }
                    handleErrorList =  new ArrayList<>();
                    errorOccured =  false;
                    int removeFailCount =0;
                    out.log(Level.INFO, "Modifying Group :"+ "RemoveFromGroup"+",  Domain Name : "+domainName );
                    // Each SID is tried separately so one failed group does not stop the rest.
                    // LocalizedException details go to handleErrorList and other exceptions add
                    // their message text; both count as a failure.
                    if( removeFromGroupSidList != null && !removeFromGroupSidList.isEmpty()) {
                        for(int index =0;index < removeFromGroupSidList.size();index++) {
                            try {
                                ADHandlerForMgmt.modifyGroup(domainName,loginId, (String)removeFromGroupSidList.get(index), dn, list,new ArrayList(), true);
                            }catch(LocalizedException le) {
                                addErrorMsgDetails(handleErrorList,le.getErrorMsgList());
                                errorOccured = true;
                                removeFailCount++;
                            }catch(Exception ex) {
                                message.append(ex.getMessage());
                                errorOccured = true;
                                removeFailCount++;                                
                            }                        
                        }
                    }
                    if( !removeOtherDomainGroups.isEmpty() ) {
                        // The other domain's group list is fetched once per domain and reused for
                        // each of its group DNs. A matching forest id clears isCrossForest, and a
                        // different one keeps it true.
                        Long forestId = ForestHandler.getForestId(this.domainName);
                        Enumeration e = removeOtherDomainGroups.keys(); 
                        while(e.hasMoreElements()) {
                            String groupDomain = (String)e.nextElement();
                            ArrayList<String> crossDomainList = (ArrayList) removeOtherDomainGroups.get(groupDomain);
                            String defNC  = DomainUtil.getDefaultNamingContext(groupDomain);
                            ArrayList otherDomainGroupList = UserMgmtUtil.getGroupList(loginId,defNC);
                            Long tempForestId = ForestHandler.getForestId(groupDomain);
                            boolean isCrossForest = true;
                            if(forestId.equals(tempForestId)) {
                                isCrossForest = false;
                            }                            
                            for(String groupDN:crossDomainList) {
                                try {
                                     FcExecuteFormFlow.removeCrossDomainMemberShip(loginId, null, groupDomain, otherDomainGroupList, groupDN, dn, isCrossForest);
                                }catch(LocalizedException le) {
                                    addErrorMsgDetails(handleErrorList,le.getErrorMsgList());
                                    errorOccured = true;
                                    removeFailCount++;
                                }catch(Exception ex) {
                                    message.append(ex.getMessage());
                                    errorOccured = true;
                                    removeFailCount++;                                
                                }
                            }
                        }    
                    }
                    // Groups that processRemoveGroupList did not return count as failures. For
                    // example, 5 memberships with 3 returned adds 2 to removeFailCount. If
                    // delayedTaskDO is empty, a single empty error entry is also added.
                    if(totalNoOfGroups != actualNoOfGroups) {
                        if(this.delayedTaskDO == null || this.delayedTaskDO.isEmpty()) {
                            handleErrorList.add(new Hashtable());
                        }
                    }
                    removeFailCount +=totalNoOfGroups -actualNoOfGroups;
                    // Builds the localized summary from the collected errors against the full
                    // membership count and the removal names.
                    groupModifyStatusMessage =   GroupErrorHandler.handleModifyGroupError( handleErrorList, totalNoOfGroups,rb,removeFromGroupNameList,null,"remove", removeFailCount);
                    message.append(groupModifyStatusMessage);
                    // The delayed-task note is appended whenever delayedTaskDO holds entries.
                    if(this.delayedTaskDO != null && !this.delayedTaskDO.isEmpty()) {
                        message.append(rb.getString("admp.mgmt.delayed_task.audit_msg"));
                    }
                    out.log(Level.INFO, "User Mgmt - Remove from Group Message "+groupModifyStatusMessage);                    
                }else{
                    out.log(Level.INFO, "Remove group sid list was empty... this should not be the case..severity .. "+dn);
                    message.append(rb.getString("admp.workflow.commitrequest.statmsg.contact_not_memberof_msg"));
                }
                // The audit lists the group names chosen for removal as memberOf values alongside
                // the member change record.
                fillAttribs(list, "memberOf", removeFromGroupNameList);
                TechAuditAPI.getInstance().auditContactModification(loginId, rb.getString("admp.mgmt.user_mgmt.grp_attribs.mgmtname.remove_from_group"), getValue(result, 10008), this.domainName, list, new ArrayList(),new ArrayList(), message.toString(),(Long)audit_info.get("object_id"),auditDataObj,rb);
                addDelayedTask((Long)audit_info.get("object_id"));                 
            }
        } catch (Exception e) {
            e.printStackTrace();
            message = new StringBuffer(rb.getString("admp.workflow.commitrequest.statmsg.error"));
        }
        updateResult(guid,message.toString(),errorOccured);
        return message.toString();
    }
    
    /**
     * Copies every error Hashtable from a LocalizedException's list into the caller's list; a null
     * or empty source list adds nothing.
     */
    private void addErrorMsgDetails(ArrayList<Hashtable> handlerErrorMsgList, ArrayList nativeErrorMsgList) {
        if(nativeErrorMsgList !=null && !nativeErrorMsgList.isEmpty()) {
            Iterator i = nativeErrorMsgList.iterator();
            while(i.hasNext()) {
               Hashtable ht =  (Hashtable)i.next();
               handlerErrorMsgList.add(ht);
            }
        }
    } 

    @Override
    public void performTaskWithResultList(HashMap requestActionDetails, ArrayList resultList, Integer subcategoryId) {
        ArrayList<String> inputGroupSidList = new ArrayList<>();
        ArrayList<AdmpInput> inputsDetails = (ArrayList<AdmpInput>)requestActionDetails.get("MultipleInputs");
        if(!inputsDetails.isEmpty())
        {
            AdmpInput admpInput = inputsDetails.get(0);
            String groupActionType = admpInput.getName(); 
            boolean isRemoveFromAllGroup = false;
            ArrayList<FcOption> multiInputDetailsList = admpInput.getMultipleInput();
            for(FcOption fcoption : multiInputDetailsList)
            {
                String value = fcoption.getValue();
                if(fcoption.getLabel().equalsIgnoreCase("isRemoveAllGroup")){
                    isRemoveFromAllGroup =  Boolean.parseBoolean(value);
                }
                // Only values starting with "S-" count as group SIDs, so the flag option's "true"
                // or "false" value is never added.
                if(Pattern.matches("^S-.*", value)){
                    inputGroupSidList.add(fcoption.getValue());
                }
            }
            if(isRemoveFromAllGroup){
                oldFlow =true;
                return;
            }
            ArrayList<String> userDNList = new ArrayList<>();
            HashMap object = new HashMap();
            // The domain is taken from the last result object, so every contact in resultList is
            // handled against that one domain; an empty resultList passes an empty map to
            // getDomainName.
            for(Object obj : resultList) {
                object = (HashMap)obj;
                userDNList.add((String)object.get(10004));
            }
            this.domainName = getDomainName(object, subcategoryId);
            Hashtable<String , Properties> groupProps=new Hashtable<>();
            // With no SIDs groupProps stays empty, and nothing is changed or recorded.
            if(!inputGroupSidList.isEmpty()) {
                groupProps= GroupHandler.getGroupPropsFromSid(inputGroupSidList);
            }
            Iterator<String> itr = groupProps.keySet().iterator();
            while(itr.hasNext()) {
                String key = itr.next();
                Properties groupProp = groupProps.get(key);
                String groupDomain = groupProp.getProperty("DOMAIN_NAME");
                String groupDN = groupProp.getProperty("DISTINGUISHED_NAME");
                String groupGUID = groupProp.getProperty("OBJECT_GUID");
                int groupType = Integer.parseInt(groupProp.getProperty("GROUPTYPE"));
                // The domain match ignores case. A group in another domain is queued only when the
                // lowest GROUPTYPE bit is clear; otherwise it is skipped and leaves no entry in
                // inputVsObject. Action types other than AddToGroup and RemoveFromGroup are
                // ignored.
                if(!groupDomain.equalsIgnoreCase(this.domainName)){
                    if ((groupType & 0x00000001) != 1) {
                        if(groupActionType.equalsIgnoreCase("AddToGroup")){
                            ArrayList<Properties> tempList =  addOtherDomainGroups.get(groupDomain);
                            if(tempList == null){
                                tempList = new ArrayList<>();
                                addOtherDomainGroups.put(groupDomain, tempList);
                            }
                            tempList.add(groupProp);
                        }else if(groupActionType.equalsIgnoreCase("RemoveFromGroup")){
                            ArrayList<String> tempList =  removeOtherDomainGroups.get(groupDomain);
                            if(tempList == null){
                                tempList = new ArrayList<>();
                                removeOtherDomainGroups.put(groupDomain, tempList);
                            }
                            tempList.add(groupDN);
                        }
                    }                    
                } else {
                    ArrayList<String> attributeList = new ArrayList<>();
                    attributeList.add("member");
                    Properties valuesProp = new Properties();
                    try
                    {
                        // If reading the member attribute fails, valuesProp stays empty, so an add
                        // then targets every contact and a remove targets none.
                        valuesProp = FcExecuteFormFlow.getObjectProperties(groupGUID, domainName, loginId, attributeList);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    ArrayList<String> containedUsersList = valuesProp.containsKey("member") ? (ArrayList) valuesProp.get("member") : new ArrayList<>();
                    // Narrows the contacts to those the change applies to, by exact DN string
                    // match. For example, with contacts A, B and C where B is already a member,
                    // AddToGroup keeps A and C and RemoveFromGroup keeps only B.
                    ArrayList<String> usersForGroup = new ArrayList<>(userDNList);
                    if(groupActionType.equalsIgnoreCase("AddToGroup")){
                        usersForGroup.removeAll(containedUsersList);
                    } else if(groupActionType.equalsIgnoreCase("RemoveFromGroup")){
                        usersForGroup.retainAll(containedUsersList);
                    }
                    modifyGroup(groupProp, groupDN, usersForGroup, groupActionType);
                }
            }
        }
    }

    /**
     * Sends one batched add or remove of usersForGroup to the group's SID_STRING, in the domain
     * derived from the group DN. The group's entry in inputVsObject is written in every case. An
     * empty usersForGroup still records the group with only its userList, which commit then reads
     * as the contact being absent.
     */
    private void modifyGroup(Properties groupValue, String groupDN, ArrayList usersForGroup, String groupActionType)
    {
        
        HashMap usersVsGroup = new HashMap();
        usersVsGroup.put("userList", usersForGroup);
        if(!usersForGroup.isEmpty()) {
            try {
                ArrayList<String> groupSIDList = new ArrayList<>();
                groupSIDList.add((String) groupValue.get("SID_STRING"));
                // The final argument selects removal only for RemoveFromGroup; any other action
                // type is sent as an add.
                NativeError errHdlr = ADHandlerForMgmt.modifyGroupsWithUserDNList(DomainUtil.getDomainNamefromDN(groupDN), loginId, groupSIDList, groupDN, usersForGroup, groupActionType.equalsIgnoreCase("RemoveFromGroup"));
                usersVsGroup.put("errHdlr", errHdlr);
                usersVsGroup.put("groupSID", (String) groupValue.get("SID_STRING"));
                logger.log(Level.FINE, "Error while performing group task: {0}", errHdlr.getErrorDetails((String) groupValue.get("SID_STRING")));
            } catch (LocalizedException le) {
                ArrayList handleErrorList = new ArrayList<>();
                addErrorMsgDetails(handleErrorList,le.getErrorMsgList());   
                usersVsGroup.put("handleErrorList", handleErrorList);
                // An empty errorOccurred value marks the failure without adding message text,
                // since the details travel in handleErrorList.
                usersVsGroup.put("errorOccurred", "");
            } catch (Exception ex) {
                logger.log(Level.INFO, "Error while performing group task for group: {0}", groupDN);
                usersVsGroup.put("errorOccurred", ex.getMessage());
            }
        }
        inputVsObject.put(groupDN, usersVsGroup);
    }
    
    @Override
    protected String commit(HashMap result,HashMap requestActionDetails,Long loginId,AdventNetResourceBundle rb,Hashtable audit_info,DataObject auditDataObj)    
    {
        StringBuilder message = new StringBuilder();
        if(oldFlow) {
            message.append(commitOld(result, requestActionDetails, loginId, rb, audit_info, auditDataObj));
        } else {
            String dn = (String)result.get(10004);
            String guid = (String)result.get(10050);
            this.domainName = (String) result.get(10048);
            int errorCount = 0;
            int absentCount = 0;
            boolean errorOccurred = true;
            boolean groupFailed = false;
            ArrayList<String> inputFromGroupNameList = new ArrayList<>();

            // groupUserMap lives in requestActionDetails, so it builds up, for each group SID, the
            // GUID of every contact committed with that map.
            if(requestActionDetails.get("groupUserMap") == null) {
                requestActionDetails.put("groupUserMap", new HashMap<>());
            }
            HashMap<String,ArrayList<String>> groupUserMap = (HashMap<String, ArrayList<String>>) requestActionDetails.get("groupUserMap");
            ArrayList<AdmpInput> inputsDetails = (ArrayList<AdmpInput>)requestActionDetails.get("MultipleInputs");
            // With no inputs nothing is audited or stored, and an empty message is returned.
            if(!inputsDetails.isEmpty()) {
                AdmpInput admpInput = inputsDetails.get(0);
                String groupActionType = admpInput.getName();
                ArrayList<FcOption> multiInputDetailsList = admpInput.getMultipleInput();

                for(FcOption fcoption : multiInputDetailsList) {
                    String value = fcoption.getValue();
                    if(Pattern.matches("^S-.*", value)) {
                        inputFromGroupNameList.add(fcoption.getLabel());
                        if(groupUserMap.get(value) == null) {
                            groupUserMap.put(value, new ArrayList<String>());
                        }
                        groupUserMap.get(value).add(guid);
                    }
                }

                // totalCount counts every selected group, including ones in other domains or not
                // found, while the loop below only walks the entries in inputVsObject.
                int totalCount = inputFromGroupNameList.size();
                ArrayList<Hashtable> handleErrorList = new ArrayList<>();
                for(Map.Entry<String, HashMap> entry : inputVsObject.entrySet())
                {
                    HashMap groupVsUsers = entry.getValue();
                    // errorOccurred holds the current group; groupFailed keeps whether any group failed.
                    errorOccurred = groupVsUsers.containsKey("errorOccurred");
                    groupFailed |= errorOccurred;
                    // Identical exception text is appended only once even if several groups failed
                    // the same way; an empty value adds nothing because every string contains "".
                    if (errorOccurred && groupVsUsers.get("errorOccurred") != null && !message.toString().contains((String)groupVsUsers.get("errorOccurred"))) {
                        message.append((String)groupVsUsers.get("errorOccurred"));
                    }
                    ArrayList userList = (ArrayList) groupVsUsers.get("userList");
                    if(groupVsUsers.containsKey("handleErrorList")) {
                        handleErrorList.addAll((ArrayList)groupVsUsers.get("handleErrorList"));
                        errorCount++;
                    } else if(userList.contains(dn) && !errorOccurred) {
                        NativeError errHdlr = (NativeError)groupVsUsers.get("errHdlr");
                        Hashtable errorDetails = errHdlr.getErrorDetails(dn);
                        if(errorDetails == null) {
                            String groupSID = (String)groupVsUsers.get("groupSID");
                            errorDetails = errHdlr.getErrorDetails(groupSID);
                        }
                        if(errorDetails != null && !errorDetails.isEmpty()) {
                            handleErrorList.add(errorDetails);
                            errorCount++;
                        }
                    } else {
                        errorCount++;
                        if(!userList.contains(dn)) {
                            absentCount++;
                            if(groupActionType.equalsIgnoreCase("AddToGroup")){
                                Hashtable errorTable=new Hashtable();
                                errorTable.put("ERROR_CODE", "80071392");
                                handleErrorList.add(errorTable);
                            } else if(groupActionType.equalsIgnoreCase("RemoveFromGroup")){
                                handleErrorList.add(new Hashtable());    
                            }
                        }
                    }
                }
                // For example, selecting two groups for an add when the contact is already in both
                // gives absentCount 2, equal to totalCount 2, so only the "already a member" text
                // is used. With no SID options both counts are 0, and this branch is taken as
                // well.
                if(absentCount == totalCount){   
                    if(groupActionType.equalsIgnoreCase("AddToGroup")){
                        message.append(rb.getString("admp.workflow.commitrequest.statmsg.contact_already_memberof_msg"));
                    } else if(groupActionType.equalsIgnoreCase("RemoveFromGroup")){
                        message.append(rb.getString("admp.workflow.commitrequest.statmsg.contact_not_memberof_msg"));
                    }
                } else if(inputVsObject.size() == 0){
                    errorOccurred = false;
                    message.append(rb.getString("admp.mgmt.mod_grp_attribs.statmsg.addtogroup_operation_selected_group_not_found"));
                } else if(inputFromGroupNameList.size() > inputVsObject.size()){
                    if(groupActionType.equalsIgnoreCase("AddToGroup")){
                        message.append(rb.getString("admp.mgmt.mod_grp_attribs.statmsg.addtogroup_operation_partial_success")).append(" ");
                    } else {
                        message.append(rb.getString("admp.mgmt.mod_grp_attribs.statmsg.removegroup_operation_partial_success")).append(" ");
                    }
                    message.append(rb.getString("admp.mgmt.mod_grp_attribs.statmsg.addtogroup_operation_selected_group_not_found"));
                } else {
                    // Otherwise the localized summary is built from the collected errors against
                    // totalCount, with errorCount as the failure count.
                    message.append(GroupErrorHandler.handleModifyGroupError( handleErrorList, totalCount,rb,inputFromGroupNameList,"",groupActionType.equalsIgnoreCase("AddToGroup")?"add":"remove",errorCount));
                }
                
                ArrayList list =  new ArrayList();
                if(groupActionType.equalsIgnoreCase("AddToGroup")){
                    // The add audit record carries an empty value with code 1, plus the selected
                    // group names as memberOf values.
                    Properties p = new Properties();
                    p.put("ATTRIB_VALUE", "");
                    p.put("ATTRIB_VALUE_COUNT", 1L);
                    p.put("DATA_HANDLER_TYPE", 3L);
                    p.put("ATTRIB_LDAP_NAME", "memberOf");
                    p.put("DW_CONTROL_CODE",  1L);
                    list.add(p);
                    fillAttribs(list, "memberOf", inputFromGroupNameList);
                    // Hashtable.clone copies only the outer table, so processDelayTasks gets its
                    // own table while the field stays intact for the next contact; the lists
                    // inside are still shared.
                    Hashtable<String,ArrayList<Properties>> tempOtherDomainGroups = (Hashtable<String,ArrayList<Properties>>) addOtherDomainGroups.clone();
                    processDelayTasks(new ArrayList(),new ArrayList(),tempOtherDomainGroups,new Hashtable<String,ArrayList<String>>(), guid, dn,false);
                    if(this.delayedTaskDO != null && !this.delayedTaskDO.isEmpty()) {
                        message.append(rb.getString("admp.mgmt.delayed_task.audit_msg"));
                    }
                    TechAuditAPI.getInstance().auditContactModification(loginId, rb.getString("admp.mgmt.user_mgmt.grp_attribs.mgmtname.add_to_group"), getValue(result, 10008), this.domainName , list, new ArrayList(),new ArrayList(), message.toString(),(Long)audit_info.get("object_id"),auditDataObj,rb);
                    // Task ids for this contact are stored under its GUID in delayTaskProps, which
                    // is created on first use and reused by later contacts, and hasDelayedTask is
                    // set.
                    ArrayList<Long> taskIdList = addDelayedTasks((Long)audit_info.get("object_id"));                                       
                    if(!taskIdList.isEmpty()) {
                        requestActionDetails.put("hasDelayedTask", Boolean.TRUE);
                        Properties delayTaskProps = new Properties();
                        if(requestActionDetails.containsKey("delayTaskProps")) {
                            delayTaskProps = (Properties)requestActionDetails.get("delayTaskProps");
                        }
                        delayTaskProps.put(guid, taskIdList);
                        requestActionDetails.put("delayTaskProps", delayTaskProps);
                    }

                }else if(groupActionType.equalsIgnoreCase("RemoveFromGroup")){
                    // The removal record takes the contact DN out of member with code 4, as in
                    // commitOld.
                    list =  new ArrayList();
                    Properties p = new Properties();
                    p.put("ATTRIB_VALUE", dn);
                    p.put("ATTRIB_VALUE_COUNT", 1L);
                    p.put("DATA_HANDLER_TYPE", 3L);
                    p.put("ATTRIB_LDAP_NAME", "member");
                    p.put("DW_CONTROL_CODE",  4L);
                    list.add(p);
                    fillAttribs(list, "memberOf", inputFromGroupNameList);
                    Hashtable<String,ArrayList<String>> tempOtherDomainGroups = (Hashtable<String,ArrayList<String>>) removeOtherDomainGroups.clone();
                    processDelayTasks(new ArrayList(), new ArrayList(),new Hashtable<String,ArrayList<Properties>>(),tempOtherDomainGroups, guid, dn);
                    TechAuditAPI.getInstance().auditContactModification(loginId, rb.getString("admp.mgmt.user_mgmt.grp_attribs.mgmtname.remove_from_group"), getValue(result, 10008), this.domainName, list, new ArrayList(),new ArrayList(), message.toString(),(Long)audit_info.get("object_id"),auditDataObj,rb);
                }
                addDelayedTask((Long)audit_info.get("object_id"));
                // The result is stored as failed when the last group checked failed or any group
                // failed. With no recorded groups, errorOccurred keeps its initial true unless the
                // not-found branch cleared it.
                updateResult(guid,message.toString(),errorOccurred || groupFailed);
            }
        }
        return message.toString();
    }

}
