/*
 * Applies a bulk "add to group" or "remove from group" action to directory groups for a set of
 * selected objects, and writes a status message, an audit entry and a result for each object.
 * performTaskWithResultList runs first over the whole result list. It reads the selected group
 * SIDs, modifies each same-domain group once with every object that needs the change, records each
 * group's outcome in inputVsObject, and queues other-domain groups in two tables. commit then
 * reads that shared state for one result object to build its status, audit record and delayed
 * tasks. When the "isRemoveAllGroup" option is set, performTaskWithResultList only sets oldFlow,
 * and commit hands the work to commitOld, which removes the single object from its groups one call
 * at a time.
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

/**
 * This class handles the commit for group membership operations where a group
 * is the primary object and is edited in bulk. The operation involves the
 * following major steps
 *
 * 1) Gather all inputs to the operation
 * 2) Gather all items for which the operation should be performed
 * 3) Handle differences in the domain between the said actions
 * 4) Handle different object types to be modified
 * 5) Collect the status details, and display them
 *
 */
public class CommitGroupAttributesForGroup extends WorkFlowCommitListener {


    /**
     * Outcome per group DN, filled by modifyGroup and read by every later commit call. "userList"
     * holds the DNs actually sent to the group. It comes with "errHdlr" and "groupSID" on success,
     * with "handleErrorList" and "errorOccurred" after a LocalizedException, or with only
     * "errorOccurred" after any other exception. A group with an empty userList has only that one
     * key.
     */
    private HashMap<String, HashMap> inputVsObject = new HashMap<String,HashMap>();
    /**
     * Add targets in other domains, keyed by domain name, each entry holding the group's full
     * property set; commit passes a clone of it to delayed task processing on the add path.
     */
    private Hashtable<String,ArrayList<Properties>> addOtherDomainGroups = new Hashtable<String,ArrayList<Properties>>();
    /**
     * Remove targets in other domains, keyed by domain name, each entry holding group DNs;
     * commitOld declares its own local table of the same name and does not read this field.
     */
    private Hashtable<String, ArrayList<String>> removeOtherDomainGroups = new Hashtable<String,ArrayList<String>>();
    /**
     * Set only by performTaskWithResultList when remove-from-all is selected; it then stays set
     * for this instance and routes every commit call to commitOld.
     */
    private boolean oldFlow = false;

    public CommitGroupAttributesForGroup() {
        // Stores the group attribute management report constant in the inherited reportId field.
        reportId = ReportsUtil.GROUP_ORG_ATTR_MGMT_REPORT_ID;
    }

    /*
     * Used when remove from all groups is selected.
     */
    protected String commitOld(HashMap result, HashMap requestActionDetails,
              Long loginId, AdventNetResourceBundle rb, Hashtable audit_info,
              DataObject auditDataObj) {
        // Removes one object from groups, one group at a time, and returns its status message,
        // which is also written through updateResult. It reads the object's identifiers from the
        // result map, collects the selected SIDs and reads the object's current memberships. When
        // remove-from-all is set it narrows them through processRemoveGroupList, then queues
        // delayed tasks, runs the removals and builds the message and audit entry. errorOccured
        // starts true, so any path that never attempts a removal is reported as failed.
        String objectDN, objectSID, guid = "";
        Long requestMode;
        StringBuffer message = new StringBuffer();
        boolean errorOccured = true;

        this.domainName = (String) result.get(2021);
        ArrayList list = new ArrayList();
        try {
            objectDN = (String) result.get(2003);
            objectSID = (String) result.get(2023);
            guid = (String) result
                    .get(2022);
            String attViewValue = (String) result.get(2043);

            String groupModifyStatusMessage = "";
            ArrayList<AdmpInput> inputsDetails = (ArrayList)requestActionDetails.get("MultipleInputs");
            if (!inputsDetails.isEmpty()) {//perform action
                AdmpInput admpInput = inputsDetails.get(0);
                String name = admpInput.getName();//AddToGroup or RemoveFromGroup or OUorContainerSpecific
                ArrayList<Hashtable> handleErrorList = new ArrayList<Hashtable>();
                ArrayList<FcOption> multiInputDetailsList = admpInput.getMultipleInput();

                boolean isRemoveFromAllGroup = false;
                ArrayList removeFromGroupSidList = new java.util.ArrayList();
                ArrayList removeFromGroupNameList = new java.util.ArrayList(); //groups on which Remove from group must be performed
                // This local table shadows the field of the same name, so cross-domain removals
                // here come only from processRemoveGroupList and never from
                // performTaskWithResultList.
                Hashtable<String, ArrayList<String>> removeOtherDomainGroups = new Hashtable<String, ArrayList<String>>();
                Hashtable<String, ArrayList<Properties>> addToOtherDomainGroups = new Hashtable<String, ArrayList<Properties>>();

                groupModifyStatusMessage = "";
                requestMode = (Long) requestActionDetails.get("REQUEST_MODE");

                // The "isRemoveAllGroup" option only carries the flag and is skipped. Every other
                // option whose value starts with "S-" is treated as a group SID, and its label is
                // kept as the display name for the status message.
                for (FcOption fcoption : multiInputDetailsList) {
                    if (fcoption.getLabel().equalsIgnoreCase("isRemoveAllGroup")) {
                        isRemoveFromAllGroup = Boolean.parseBoolean(fcoption.getValue());
                        continue;
                    }
                    if (Pattern.matches("^S-.*", fcoption.getValue())) { //Checks if it is a SID.
                        removeFromGroupSidList.add(fcoption.getValue());
                        removeFromGroupNameList.add(fcoption.getLabel()); //Collect selected groups for useful displaying in Status Msg
                    }
                }

                //Collecting currently existing membership list for this object
                ArrayList existingMemberOfList = new ArrayList();
                ArrayList existingMemberOfSidsList = new java.util.ArrayList();
                ArrayList memberOfList = new ArrayList();
                // Fills memberOfList with the object's current groups as property sets carrying
                // "distinguishedName" and "objectSID"; the DN and SID lists built from it feed the
                // filtering below.
                getExistingMemberOf(memberOfList, domainName, loginId, objectDN, 2);
                if (memberOfList != null) {
                    for (int i = 0; i < memberOfList.size(); i++) {
                        Properties memberOfProps = (Properties) memberOfList.get(i);
                        existingMemberOfList.add(memberOfProps.get("distinguishedName"));
                        existingMemberOfSidsList.add(memberOfProps.get("objectSID"));
                    }
                }
                ArrayList ouList = null;
                Hashtable includeExcludeGroupOUMap = null;
                // The request mode read from requestActionDetails above is discarded here. The
                // mode comes only from the stored request when requestId is set, and stays 0
                // otherwise.
                requestMode = 0L;
                int totalNoOfGroups = 0;
                int actualNoOfGroups = 0;
                ArrayList<String> remGrpList = new ArrayList<String>();
                Hashtable sidVsDnMap = new Hashtable();
                if (requestId != null) {
                    Properties requesterProps = WFRequesterUtil.getRequestProps(requestId);
                    requestMode = (Long) requesterProps.get("REQUEST_MODE");
                    Long requesterId = (Long) requesterProps.get("REQUESTER_ID");
                    // The requester's OU list is loaded only for modes 0 and 3; for any other mode
                    // ouList stays null when it is passed to processRemoveGroupList.
                    if ((requestMode.equals(0L)) || (requestMode.equals(3L))) {
                        ouList = WFRequesterUtil.getOUListDN(domainName, requesterId);
                    }
                }

                if (isRemoveFromAllGroup) {
                    out.log(Level.INFO, "Going to Remove From all group membership from the group : " + objectDN);
                    ArrayList grouplistProps = memberOfList;
                    out.log(Level.INFO, "Membership details of the group : " + grouplistProps);
                    // An object with no memberships gets the "not part of any group" text, but
                    // processing continues and the final status still depends on the SID lists
                    // taken from the inputs.
                    if (grouplistProps.isEmpty()) {
                        message = new StringBuffer(rb.getString("admp.workflow.view_request.stat_msg.group_not_part_of_any_group"));
                    } else {
                        // Have to collect the Groups to be removed, and process it as per the request.
                        removeFromGroupSidList = new java.util.ArrayList();
                        removeFromGroupNameList = new java.util.ArrayList();
                        // totalNoOfGroups counts every current membership. actualNoOfGroups is
                        // what processRemoveGroupList returns after it fills fresh SID and name
                        // lists and the local other-domain table. The gap is later counted as
                        // failed removals: for example, 5 memberships with 3 kept gives 2 extra
                        // failures.
                        totalNoOfGroups = grouplistProps.size();
                        actualNoOfGroups = processRemoveGroupList(grouplistProps, removeFromGroupSidList, removeFromGroupNameList, requestMode, ouList, existingMemberOfSidsList, removeOtherDomainGroups);
                    }
                    Object propObj;
                    Iterator propListItr = grouplistProps.iterator();

                    // Collect group properties
                    while (propListItr.hasNext()) {
                        propObj = propListItr.next();
                        Properties grpProps = (Properties) propObj;
                        String grpSid = grpProps.getProperty("objectSID");
                        String grpDN = grpProps.getProperty("distinguishedName");

                        if (removeFromGroupSidList.contains(grpSid)) {
                            sidVsDnMap.put(grpSid, grpDN);
                            remGrpList.add(grpDN);
                        }
                    }
                }
                
    
                // Queues delayed tasks before any removal runs; nothing is added, and only
                // remGrpList and the local other-domain table are passed in.
                processDelayTasks(new ArrayList(), remGrpList, addToOtherDomainGroups, removeOtherDomainGroups, guid, objectDN);

                list = new java.util.ArrayList();
                // This one-entry list is passed to each ADHandlerForMgmt.modifyGroup call and is
                // later extended by fillAttribs for the audit record.
                Properties p = new Properties();
                p.put("ATTRIB_VALUE", objectDN);
                p.put("ATTRIB_VALUE_COUNT", 1L);
                p.put("DATA_HANDLER_TYPE", 3L);
                p.put("ATTRIB_LDAP_NAME", "member");
                p.put("DW_CONTROL_CODE", 4L);
                list.add(p);
 
                // The && binds before ||, so the block runs when the SID list is non-empty or
                // other-domain removals exist; otherwise the object is reported as not a member.
                if (removeFromGroupSidList != null && (!removeFromGroupSidList.isEmpty()) || !removeOtherDomainGroups.isEmpty()) {

                    // Drop the SIDs whose group DN is not in the list of groups to be removed
                    Enumeration en = sidVsDnMap.keys();
                    while (en.hasMoreElements()) {
                        String key = (String) en.nextElement();
                        String value = (String) sidVsDnMap.get(key);
                        if (!remGrpList.contains(value)) {
                            removeFromGroupSidList.remove(key);
                        }
                    }

                    handleErrorList = new ArrayList<Hashtable>();
                    errorOccured = false;
                    int removeFailCount = 0;
                    out.log(Level.INFO, "Modifying Group :RemoveFromGroup,  Domain Name : " + domainName);

                    if (removeFromGroupSidList != null && !removeFromGroupSidList.isEmpty()) {

                        // Each same-domain group is modified separately with the object DN. A
                        // LocalizedException adds its native error tables to handleErrorList, and
                        // any other exception appends its message text. Both count one failure and
                        // do not stop the loop.
                        for(int index=0;index<removeFromGroupSidList.size();index++){                            
                            try {
                                ADHandlerForMgmt.modifyGroup(domainName, loginId, (String) removeFromGroupSidList.get(index), objectDN, list, new ArrayList(), true);
                            } catch (LocalizedException le) {                               
                                    addErrorMsgDetails(handleErrorList, le.getErrorMsgList());
                                    errorOccured = true;
                                    removeFailCount ++;
                            } catch (Exception ex) {
                                message.append(ex.getMessage());
                                errorOccured = true;
                                 removeFailCount ++;
                            }
                        }
                    }

                    // Processing for Remove from Group for groups in other domains
                    if (!removeOtherDomainGroups.isEmpty()) {
                        // Each target domain's forest ID is compared with the forest of the
                        // object's domain to set isCrossForest. The target domain's group list is
                        // loaded once per domain, from its default naming context, and reused for
                        // all groups in that domain.
                        Long forestId = ForestHandler.getForestId(this.domainName);
                        Enumeration e = removeOtherDomainGroups.keys();
                        String groupDomain, tempDN;
                        ArrayList<String> crossDomainList;
                        Long tempForestId;
                        boolean isCrossForest;
                        while (e.hasMoreElements()) {                            
                            groupDomain = (String) e.nextElement();
                            crossDomainList = removeOtherDomainGroups.get(groupDomain);
                            tempDN = DomainUtil.getDefaultNamingContext(groupDomain);
                            ArrayList otherDomainGroupList = UserMgmtUtil.getGroupList(loginId, tempDN);
                            tempForestId = ForestHandler.getForestId(groupDomain);
                            isCrossForest = true;
                            if (forestId.equals(tempForestId)) {
                                isCrossForest = false;
                            }
                            for (String groupDN : crossDomainList) {
                                try {
                                    FcExecuteFormFlow.removeCrossDomainMemberShip(loginId, objectSID, groupDomain, otherDomainGroupList, groupDN, objectDN, isCrossForest);                                
                                } catch (LocalizedException le) {                                    
                                        addErrorMsgDetails(handleErrorList, le.getErrorMsgList());
                                        errorOccured = true;
                                         removeFailCount ++;
                                } catch (Exception ex) {
                                    message.append(ex.getMessage());
                                    errorOccured = true;                                    
                                    removeFailCount ++;
                                }
                            }
                        }
                    }

                    // When some memberships were filtered out and no delayed task was created, one
                    // extra empty entry goes into handleErrorList. When delayed tasks exist it is
                    // skipped, and only the count below reflects the gap.
                    if (totalNoOfGroups != actualNoOfGroups) {
                        if (delayedTaskDO == null || delayedTaskDO.isEmpty()) {
                            handleErrorList.add(new Hashtable());
                        }
                    }
                    removeFailCount += totalNoOfGroups - actualNoOfGroups;
                    // totalNoOfGroups stays 0 unless remove-from-all ran. The handler gets that
                    // total, the display names and the combined failure count, and the delayed
                    // task notice is appended after its text.
                    groupModifyStatusMessage = GroupErrorHandler.handleModifyGroupError(handleErrorList, totalNoOfGroups, rb, removeFromGroupNameList, "", "remove",removeFailCount);

                    message.append(groupModifyStatusMessage);
                    if (delayedTaskDO != null && !delayedTaskDO.isEmpty()) {
                        message.append(rb.getString("admp.mgmt.delayed_task.audit_msg"));
                    }
                    out.log(Level.INFO, "User Mgmt - Remove from Group Message " + groupModifyStatusMessage);
                } else {
                    out.log(Level.INFO, "Remove group sid list was empty... this should not be the case..severity ..need to check might be there is no group other pG associated with the selected dn " + objectDN);
                    // Extra precautionary message
                    message.append(rb.getString("admp.workflow.commitrequest.statmsg.group_not_memberof_msg"));
                }

                // Adds the removed groups' display names under "memberOf" to the audit list before
                // auditing.
                fillAttribs(list, "memberOf", removeFromGroupNameList);
                TechAuditAPI.getInstance().auditGroupModification(loginId, rb.getString("admp.mgmt.user_mgmt.grp_attribs.mgmtname.remove_from_group"), getValue(result, Integer.valueOf(2043)), domainName, list, message.toString(), (Long)audit_info.get("object_id"), auditDataObj, rb);               
                // audit_info must hold "object_id" as a Long; the same ID is used for the audit
                // entry and for the delayed task.
                addDelayedTask((Long)audit_info.get("object_id"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            message = new StringBuffer(rb.getString("admp.workflow.commitrequest.statmsg.error"));
        }

        // updateResult runs on every path, including after the catch.
        updateResult(guid, message.toString(),errorOccured);

        return message.toString();
    }

   /**
    * Copies each entry of an exception's native error list into the handler's list, casting each
    * one to Hashtable; a null or empty list adds nothing.
    */
   private void addErrorMsgDetails(ArrayList<Hashtable> handlerErrorMsgList,ArrayList nativeErrorMsgList){
        if ((nativeErrorMsgList != null) && (!nativeErrorMsgList.isEmpty())) {                                
              for(Object o : nativeErrorMsgList) {
                handlerErrorMsgList.add((Hashtable)o);
              }            
        }
    }

    /**
     * Must run before commit on the same instance, because commit reads oldFlow, inputVsObject and
     * the other-domain tables set here. For each resolved same-domain group it reads the current
     * "member" list, works out which selected object DNs actually need the change, and calls
     * modifyGroup once with all of them.
     */
    @Override
    public void performTaskWithResultList(HashMap requestActionDetails, ArrayList resultList, Integer subcategoryId) {
        /*
         * The idea here is, when the add to group is selected, remove from member
         * list. When remove from group, perform an intersection, and perform
         * remove from the intersected list.
         */
        ArrayList<String> inputGroupSidList    = new ArrayList<String>();
        ArrayList<AdmpInput> inputsDetails = (ArrayList) requestActionDetails.get("MultipleInputs");

        if (!inputsDetails.isEmpty()) {//perform action
            AdmpInput     admpInput             = inputsDetails.get(0);
            String        groupActionType       = admpInput.getName();//AddToGroup or RemoveFromGroup or OUorContainerSpecific
            boolean       isRemoveFromAllGroup  = false;
            ArrayList<FcOption> multiInputDetailsList = admpInput.getMultipleInput();
            String value;

            // Collects every option value that starts with "S-" as a group SID to resolve.
            for (FcOption fcoption : multiInputDetailsList) {
                value = fcoption.getValue();
                if (fcoption.getLabel().equalsIgnoreCase("isRemoveAllGroup")) {
                    isRemoveFromAllGroup = Boolean.parseBoolean(value);                    
                }
                if (Pattern.matches("^S-.*", value)) { //Checks if it is a SID.
                    inputGroupSidList.add(fcoption.getValue());                    
                }
            }            

            // Remove-from-all leaves all group work to commitOld, which runs for each object when
            // commit is called.
            if (isRemoveFromAllGroup) {
                oldFlow = true;
                return;
            }

            ArrayList<String> userDNList  = new ArrayList<String> ();
            HashMap           object      = new HashMap();

            // The domain name is taken from the last result object
            for(Object o : resultList)
            {
                object = (HashMap) o;
                userDNList.add((String) object.get(2003));                
            }
            this.domainName = getDomainName(object,subcategoryId);

            Hashtable<String, Properties> groupProps    = new Hashtable<String, Properties>();
            if(!inputGroupSidList.isEmpty()){
                // SIDs that GroupHandler cannot resolve are simply absent from groupProps and
                // never reach inputVsObject, so commit later sees more selected groups than
                // processed ones and reports partial success.
                groupProps = GroupHandler.getGroupPropsFromSid(inputGroupSidList);
            }

            Iterator<String> itr            = groupProps.keySet().iterator();
            String groupDN, groupGUID, groupDomain, key;
            Properties groupProp;
            int groupType;

            while(itr.hasNext())
            {
                key = itr.next();
                groupProp   = groupProps.get(key);
                groupDomain = groupProp.getProperty("DOMAIN_NAME");
                groupDN     = groupProp.getProperty("DISTINGUISHED_NAME");
                groupGUID   = groupProp.getProperty("OBJECT_GUID");
                groupType   = Integer.parseInt(groupProp.getProperty("GROUPTYPE"));

		// Groups outside the objects' domain are not changed now. They are bucketed by domain for
		// delayed processing in commit: add targets keep the whole property set, remove targets
		// keep only the DN. Groups whose GROUPTYPE has bit 1 set are skipped entirely; for
		// example, 2 is queued while 5 is not.
		if (!groupDomain.equalsIgnoreCase(this.domainName)) {
                    if ((groupType & 1) != 1) {
                        if (groupActionType.equalsIgnoreCase("AddToGroup")) {
                            ArrayList<Properties> tempList = addOtherDomainGroups.get(groupDomain);
                            if (tempList == null) {
                                tempList = new ArrayList<Properties>();
                                addOtherDomainGroups.put(groupDomain, tempList);
                            }
                            tempList.add(groupProp);

                        } else if (groupActionType.equalsIgnoreCase("RemoveFromGroup")) {
                            ArrayList<String> tempList = removeOtherDomainGroups.get(groupDomain);
                            if (tempList == null) {
                                tempList = new ArrayList<String>();
                                removeOtherDomainGroups.put(groupDomain, tempList);
                            }
                            tempList.add(groupDN);
                        }
                    }
                } else {
                    ArrayList<String> attributeList = new ArrayList<String>();
                    attributeList.add("member");                                        
                    Properties valuesProp = new Properties();

                    try {
                        // If the read fails, the exception is printed and valuesProp stays empty,
                        // so the group is treated as having no members.
                        valuesProp = FcExecuteFormFlow.getObjectProperties(groupGUID, groupDomain, loginId, attributeList);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Example: userDNList is [A, B, C] and the members are [B, X]. AddToGroup
                    // keeps [A, C], the objects not yet in the group, while RemoveFromGroup keeps
                    // [B], the only one actually in it. Any other action type leaves all three.
                    ArrayList<String> containedUsersList = !valuesProp.containsKey("member") ? new java.util.ArrayList<String>() : (ArrayList<String>) valuesProp.get("member");
                    // Copying because removeAll and retainAll modify the list
                    // they are called on
                    ArrayList<String> usersForGroup = new ArrayList<String>(userDNList);
                    if (groupActionType.equalsIgnoreCase("AddToGroup")) {
                        usersForGroup.removeAll(containedUsersList);
                    } else if (groupActionType.equalsIgnoreCase("RemoveFromGroup")) {
                        usersForGroup.retainAll(containedUsersList);
                    }

                    // Perform modification with model.
                    // This is for the reports and audit, and to write to the result
                    modifyGroup(groupProp, groupDN, usersForGroup, groupActionType);
                }
            }
        }
    }

    /**
     * Records one group's outcome in inputVsObject under its DN, replacing any earlier entry for
     * that DN. The directory is called only when usersForGroup is non-empty. The call targets the
     * group's own domain, derived from its DN, and removes when the action is "RemoveFromGroup"
     * and adds otherwise.
     */
    private void modifyGroup(Properties groupValue, String groupDN, ArrayList usersForGroup, String operationType) {
        HashMap usersVsGroup = new HashMap();
        usersVsGroup.put("userList", usersForGroup);
        if (!usersForGroup.isEmpty())
        {
            try {
                ArrayList<String> groupSIDList = new ArrayList<String>();
                groupSIDList.add((String)groupValue.get("SID_STRING"));
                NativeError errHdlr = ADHandlerForMgmt.modifyGroupsWithUserDNList(DomainUtil.getDomainNamefromDN(groupDN),
                    loginId, groupSIDList, groupDN, usersForGroup, operationType.equalsIgnoreCase("RemoveFromGroup"));
                usersVsGroup.put("errHdlr", errHdlr);
                usersVsGroup.put("groupSID", (String)groupValue.get("SID_STRING"));
                // Logged at FINE after every call that returns, whether or not the error handler
                // holds details for the group SID.
                logger.log(Level.FINE, "Error while performing group task: {0}", errHdlr.getErrorDetails((String)groupValue.get("SID_STRING")));
            } catch (LocalizedException le) {
                ArrayList handleErrorList = new ArrayList<>();                
                this.addErrorMsgDetails(handleErrorList, le.getErrorMsgList());
                usersVsGroup.put("handleErrorList", handleErrorList);
                // The empty string marks the error without adding text. commit appends a message
                // only when the status does not already contain it, and every string contains the
                // empty string.
                usersVsGroup.put("errorOccurred", "");
            } 
            catch (Exception ex) {
                logger.log(Level.INFO, "Error while performing group task for group: {0}", groupDN);
                // The exception message becomes the status text; a null message is stored as null
                // and is never appended.
                usersVsGroup.put("errorOccurred", ex.getMessage());                
            }
        }

        inputVsObject.put(groupDN, usersVsGroup);
    }

    /**
     * Builds and stores the status of one result object from the per-group outcomes in
     * inputVsObject, then audits and queues delayed tasks. When oldFlow is set, it returns
     * commitOld's message instead.
     */
    @Override
    protected String commit(HashMap result, HashMap requestActionDetails, Long loginId, AdventNetResourceBundle rb, Hashtable audit_info, DataObject auditDataObj) {

        StringBuilder message = new StringBuilder();
        if(oldFlow){
            message.append(commitOld(result, requestActionDetails, loginId, rb, audit_info, auditDataObj));
        }// Old flow will be used when removed from all groups is selected.
        else{
            String objectDN = (String) result.get(2003);
            String guid = (String) result.get(2022);
            this.domainName = (String) result.get(2021);
            int errorCount  = 0;
            int absentCount = 0;
            boolean errorOccurred = true;
            boolean groupFailed = false;

            ArrayList<String>  inputFromGroupNameList  = new ArrayList<String>();
            // groupUserMap lives in requestActionDetails, so it persists across commit calls and
            // maps each selected group SID to the GUIDs of the objects committed so far. A GUID is
            // appended once per call, so an object committed twice appears twice.
            if(requestActionDetails.get("groupUserMap")==null){
                requestActionDetails.put("groupUserMap", new HashMap<String,ArrayList<String>>());
            }
            HashMap<String,ArrayList<String>> groupUserMap  = (HashMap<String,ArrayList<String>>) requestActionDetails.get("groupUserMap");
            ArrayList<String>                 userList;

            ArrayList<AdmpInput> inputsDetails = (ArrayList) requestActionDetails.get("MultipleInputs");            
            if (!inputsDetails.isEmpty()) {//perform action
                AdmpInput admpInput = inputsDetails.get(0);
                String groupActionType = admpInput.getName();//AddToGroup or RemoveFromGroup or OUorContainerSpecific
                ArrayList<FcOption> multiInputDetailsList = admpInput.getMultipleInput();
                String value;
                for (FcOption fcoption : multiInputDetailsList) {
                    value = fcoption.getValue();
                    if (Pattern.matches("^S-.*", value)) { //Checks if it is a SID.                        
                        inputFromGroupNameList.add(fcoption.getLabel()); 
                        if(groupUserMap.get(value)==null){
                            groupUserMap.put(value, new ArrayList<String>());                            
                        }
                        groupUserMap.get(value).add(guid);
                    }
                }
                // totalCount is the number of selected SIDs, including other-domain and unresolved
                // groups that have no entry in inputVsObject.
                int totalCount      = inputFromGroupNameList.size();
                ArrayList<Hashtable> handleErrorList = new ArrayList<Hashtable>();
                
                for(Map.Entry<String, HashMap>entry:inputVsObject.entrySet()){
                    HashMap groupVsUsers = entry.getValue();
                    // errorOccurred is reassigned for each entry, while groupFailed keeps any
                    // failure; the final result uses both.
                    errorOccurred = groupVsUsers.containsKey("errorOccurred");
                    groupFailed |= errorOccurred;
                    
                    // Each distinct exception text is appended only once, even when several groups
                    // fail with the same text.
                    if(errorOccurred && groupVsUsers.get("errorOccurred") != null && !message.toString().contains((String)groupVsUsers.get("errorOccurred"))){
                        message.append((String)groupVsUsers.get("errorOccurred"));
                    }
                    userList = (ArrayList)groupVsUsers.get("userList");
                    // A group that raised a LocalizedException contributes its error tables and
                    // one error, and no per-object check is done for it.
                    if(groupVsUsers.containsKey("handleErrorList")){
                        handleErrorList.addAll((ArrayList)groupVsUsers.get("handleErrorList"));
                        errorCount++;
                        continue;
                    }

                    // There are three cases. If the object was sent and the call returned, its
                    // native errors are looked up by object DN and then by group SID. If the
                    // object was sent but the call threw, it counts only as an error. If it was
                    // never sent (already a member for add, or not a member for remove), it counts
                    // as both an error and an absence.
                    if (userList.contains(objectDN) && !errorOccurred) {
                        NativeError errHdlr = (NativeError) groupVsUsers.get("errHdlr");
                        Hashtable errorDetails   = errHdlr.getErrorDetails(objectDN);                        
                        if(errorDetails == null){
                            String groupSID = (String) groupVsUsers.get("groupSID");
                            errorDetails = errHdlr.getErrorDetails(groupSID);
                        }                        
                        if((errorDetails != null) && (!errorDetails.isEmpty())){
                           errorOccurred = true;
                           groupFailed = true;
                           handleErrorList.add(errorDetails);
                           errorCount++;                           
                        }
                    } else {
                        errorCount++;
                        if (!userList.contains(objectDN)) {
                            absentCount++;
                            if (groupActionType.equalsIgnoreCase("AddToGroup")) {
                                Hashtable errorTable = new Hashtable();
                                // For add, an absence is recorded with a fixed error code for the
                                // error handler; for remove, it is recorded with an empty table.
                                errorTable.put("ERROR_CODE", "80071392");
                                handleErrorList.add(errorTable);
                            } else if (groupActionType.equalsIgnoreCase("RemoveFromGroup")) {
                                handleErrorList.add(new Hashtable());
                            }
                        }
                        
                    }
                }

                // Example: two groups are selected and the object is already in both, so
                // absentCount 2 equals totalCount 2 and only the "already member" text is used.
                // With no SIDs selected, both are 0 and the same branch is taken.
                if (absentCount == totalCount) {
                    if (groupActionType.equalsIgnoreCase("AddToGroup")) {
                        message.append(rb.getString("admp.workflow.commitrequest.statmsg.group_already_memberof_msg"));
                    } else if (groupActionType.equalsIgnoreCase("RemoveFromGroup")) {
                        message.append(rb.getString("admp.workflow.commitrequest.statmsg.group_not_memberof_msg"));
                    }
                } else if(this.inputVsObject.size()==0){
                    errorOccurred = false;
                    message.append(rb.getString("admp.mgmt.mod_grp_attribs.statmsg.addtogroup_operation_selected_group_not_found"));
                } else if(inputFromGroupNameList.size() > this.inputVsObject.size()){
                    if(groupActionType.equalsIgnoreCase("AddToGroup")){
                        message.append(rb.getString("admp.mgmt.mod_grp_attribs.statmsg.addtogroup_operation_partial_success")).append(" ");
                    }else{
                        message.append(rb.getString("admp.mgmt.mod_grp_attribs.statmsg.removegroup_operation_partial_success")).append(" ");
                    }                    
                    message.append(rb.getString("admp.mgmt.mod_grp_attribs.statmsg.addtogroup_operation_selected_group_not_found"));
                }
                else {
                    // Otherwise the error handler formats the collected tables with the display
                    // names, the total and the error count, using "add" or "remove" as the
                    // operation word.
                    message.append(GroupErrorHandler.handleModifyGroupError(handleErrorList, totalCount, rb, inputFromGroupNameList, "", groupActionType.equalsIgnoreCase("AddToGroup") ? "add" : "remove",errorCount));
                }
                ArrayList list = new ArrayList();
                if (groupActionType.equalsIgnoreCase("AddToGroup")) {
                    // For add, the audit list starts with an empty "memberOf" entry and then gets
                    // the selected group names; other-domain add targets go to processDelayTasks
                    // here, once for each object.
                    Properties p = new Properties();
                    p.put("ATTRIB_VALUE", "");
                    p.put("ATTRIB_VALUE_COUNT", 1L);
                    p.put("DATA_HANDLER_TYPE", 3L);
                    p.put("ATTRIB_LDAP_NAME", "memberOf");
                    p.put("DW_CONTROL_CODE", 1L);
                    list.add(p);
                    fillAttribs(list, "memberOf", inputFromGroupNameList);

                    // The field is cloned shallowly, so each commit call passes its own table
                    // while the lists inside stay shared; the field keeps its keys for later
                    // objects even if the callee changes the table.
                    Hashtable<String,ArrayList<Properties>> tempOtherDomainGroups = (Hashtable <String,ArrayList<Properties>>) addOtherDomainGroups.clone();
                    processDelayTasks(new ArrayList<String>(), new ArrayList<String>(), tempOtherDomainGroups, new Hashtable<String,ArrayList<String>>(), guid, objectDN,false);
                    if (delayedTaskDO != null && !delayedTaskDO.isEmpty()) {
                        message.append(rb.getString("admp.mgmt.delayed_task.audit_msg"));
                    }
                    TechAuditAPI.getInstance().auditGroupModification(loginId, rb.getString("admp.mgmt.user_mgmt.grp_attribs.mgmtname.add_to_group"), getValue(result, Integer.valueOf(2047)), domainName, list, new ArrayList(), new ArrayList(),message.toString(), (Long) audit_info.get("object_id"), auditDataObj, rb);
                    // Task IDs created for this object are kept in requestActionDetails under
                    // "delayTaskProps", keyed by the object GUID, and "hasDelayedTask" is set to
                    // true.
                    ArrayList<Long> taskIdList = addDelayedTasks((Long) audit_info.get("object_id"));

                    if(!taskIdList.isEmpty()){
                        requestActionDetails.put("hasDelayedTask", Boolean.TRUE);
                        Properties delayTaskProps = new Properties();
                        if(requestActionDetails.containsKey("delayTaskProps")){
                            delayTaskProps = (Properties)requestActionDetails.get("delayTaskProps");
                        }
                        delayTaskProps.put(guid, taskIdList);
                        requestActionDetails.put("delayTaskProps", delayTaskProps);
                    }
                }else if(groupActionType.equalsIgnoreCase("RemoveFromGroup")){
                    // For remove, the audit list records the object DN under "member", as
                    // commitOld does, and only the cloned other-domain remove targets are queued.
                    list = new java.util.ArrayList();
                    Properties p = new Properties();
                    p.put("ATTRIB_VALUE", objectDN);
                    p.put("ATTRIB_VALUE_COUNT", 1L);
                    p.put("DATA_HANDLER_TYPE", 3L);
                    p.put("ATTRIB_LDAP_NAME", "member");
                    p.put("DW_CONTROL_CODE", 4L);
                    list.add(p);
                    fillAttribs(list, "memberOf", inputFromGroupNameList);
                    Hashtable<String,ArrayList<String>> tempOtherDomainGroups = (Hashtable<String,ArrayList<String>> ) removeOtherDomainGroups.clone();
                    processDelayTasks(new ArrayList<String>(), new ArrayList<String>(), new Hashtable<String,ArrayList<Properties>>(), tempOtherDomainGroups, guid, objectDN);
                    TechAuditAPI.getInstance().auditGroupModification(loginId, rb.getString("admp.mgmt.user_mgmt.grp_attribs.mgmtname.remove_from_group"), getValue(result, Integer.valueOf(2047)), domainName, list, new ArrayList(), new ArrayList(),message.toString(), (Long)audit_info.get("object_id"), auditDataObj, rb);
                }
                // Runs for both actions; on the add path it follows the addDelayedTasks call
                // above.
                addDelayedTask((Long)audit_info.get("object_id"));
                // The result is marked failed if the last entry errored or if any group failed
                // along the way.
                updateResult(guid, message.toString(),errorOccurred || groupFailed);
            }
        }
        // When "MultipleInputs" is empty and oldFlow is unset, no result is written and an empty
        // message is returned.
        return message.toString();
    }
}
