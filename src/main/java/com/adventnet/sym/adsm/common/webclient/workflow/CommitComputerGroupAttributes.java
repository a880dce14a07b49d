/*
 * Carries out a workflow request that adds computers to, or removes them from, directory groups,
 * and records a status message and audit entry for each computer. performTaskWithResultList runs
 * over all selected computers at once. It resolves the chosen group SIDs, applies same-domain
 * changes with one bulk call per group, stores each group's outcome in inputVsObject, and queues
 * groups from other domains by domain. commit then runs per computer and turns those stored
 * outcomes into that computer's message, audit record and delayed tasks. When the request asks to
 * remove from all groups, performTaskWithResultList only sets oldFlow, and commit hands each
 * computer to commitOld, which looks up its memberships and removes it group by group. commit
 * relies on performTaskWithResultList having run first on the same instance, since oldFlow and the
 * three tables are filled nowhere else in this class.
 */
package com.adventnet.sym.adsm.common.webclient.workflow;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.ForestHandler;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.NativeError;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.delegation.workflow.WFRequesterUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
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

public class CommitComputerGroupAttributes extends WorkFlowCommitListener {

    /**
     * Outcome of each same-domain group change, keyed by group DN. Each value holds "userList"
     * and, depending on the result, either "errHdlr" and "groupSID", or "handleErrorList" with an
     * empty "errorOccurred", or an "errorOccurred" message. modifyGroup writes it and commit reads
     * it for every computer.
     */
    private HashMap<String, HashMap> inputVsObject = new HashMap<String, HashMap>();
    /**
     * Groups in other domains that the computers are to be added to, keyed by group domain, each
     * list holding the group's properties from GroupHandler. commit passes a clone of this table
     * to processDelayTasks.
     */
    private Hashtable<String, ArrayList<Properties>> addOtherDomainGroups = new Hashtable<String, ArrayList<Properties>>();
    /**
     * Same as above for removal, but the lists hold group DNs. commitOld declares a local table
     * with this name, so only the per-group flow uses this field.
     */
    private Hashtable<String, ArrayList<String>> removeOtherDomainGroups = new Hashtable<String, ArrayList<String>>();
    /**
     * Set to true when the request selects remove-from-all-groups; nothing in this class sets it
     * back to false, so every later commit on this instance takes the commitOld path.
     */
    private boolean oldFlow = false;

    public CommitComputerGroupAttributes() {
        super();
        // Ties this listener to the computer-management group modification report id.
        reportId = ReportsUtil.MODIFY_GROUP_COMPUTER_MGMT_REPORT_ID;
    }

    /**
     * Removes the computer in result from groups and returns its status message; it is reached
     * only through commit when oldFlow is set. Memberships come from getExistingMemberOf.
     * Same-domain removals go one SID at a time through ADHandlerForMgmt.modifyGroup, and
     * cross-domain ones through FcExecuteFormFlow.removeCrossDomainMemberShip. Counts of failed
     * and uncounted groups feed GroupErrorHandler, and updateResult is called even after an
     * exception.
     */
    protected String commitOld(HashMap result, HashMap requestActionDetails, Long loginId, AdventNetResourceBundle rb, Hashtable audit_info, DataObject auditDataObj) {
        StringBuffer message = new StringBuffer();
        // Starts true and is cleared only once there is something to remove, so both the "not a
        // member" outcome and an early exception are reported as errors.
        boolean errorOccured = true;
        String guid = "";
        int totalNoOfGroups = 0;
        int actualNoOfGroups = 0;
        domainName = (String) result.get(3016);
        ArrayList list = new ArrayList();
        ArrayList existingMemberOfList = null;
        ArrayList existingMemberOfSidsList = null;
        try {
            String dn = (String) result.get(3020);
            String sid = (String) result.get(3018);
            String primaryGrp = getValue(result, Integer.valueOf(3022));
            guid = (String) result.get(3017);
            String samAccountName = (String) result.get(3032);

            String groupModifyStatusMessage = "";
            // Only the first AdmpInput of the request is read.
            ArrayList<AdmpInput> inputsDetails = (ArrayList) requestActionDetails.get("MultipleInputs");
            if (!inputsDetails.isEmpty()) {
                AdmpInput admpInput = inputsDetails.get(0);
                String groupActionType = admpInput.getName();
                ArrayList<Hashtable> handleErrorList = new ArrayList<Hashtable>();
                ArrayList<FcOption> multiInputDetailsList = admpInput.getMultipleInput();
                boolean isRemoveFromAllGroup = false;
                ArrayList removeFromGroupSidList = new ArrayList();
                ArrayList removeFromGroupNameList = new ArrayList();
                // processRemoveGroupList fills this local removeOtherDomainGroups, not the field
                // with the same name. addToOtherDomainGroups stays empty in this method.
                Hashtable<String, ArrayList<String>> removeOtherDomainGroups = new Hashtable<String, ArrayList<String>>();
                Hashtable<String, ArrayList<Properties>> addToOtherDomainGroups = new Hashtable<String, ArrayList<Properties>>();
                // Every option except the isRemoveAllGroup flag is taken as a group to remove: its
                // value as the SID and its label as the display name, kept at matching positions
                // in the two lists.
                for (FcOption fcoption : multiInputDetailsList) {
                    if (fcoption.getLabel().equalsIgnoreCase("isRemoveAllGroup")) {
                        isRemoveFromAllGroup = Boolean.parseBoolean(fcoption.getValue());
                    } else {
                        removeFromGroupSidList.add(fcoption.getValue());
                        removeFromGroupNameList.add(fcoption.getLabel());
                    }
                }
                // When the result carries no primary group, primaryGroupID is read by searching
                // the domain's default naming context for the computer's objectSID. Only the first
                // match is used, and primaryGrp stays empty if nothing is found.
                if (primaryGrp.equals("")) {
                    String searchStr = "(&(objectClass=Computer)(objectCategory=Computer)(objectSID=" + sid + "))";
                    ArrayList<String> computerAttributeList = new ArrayList<String>();
                    computerAttributeList.add("memberOf");
                    computerAttributeList.add("primaryGroupID");
                    computerAttributeList.add("objectSID");
                    computerAttributeList.add("distinguishedName");
                    computerAttributeList.add("objectClass");
                    Properties domainDetail = HDTDomainHandler.getConfiguredValues(domainName, loginId);
                    ArrayList compPropsList = ADHandler.getObjectsWithOutListener(domainDetail, domainDetail.getProperty("DEFAULT_NAMING_CONTEXT"), computerAttributeList, searchStr);
                    if (compPropsList.size() > 0) {
                        Properties compProps = (Properties) compPropsList.get(0);
                        ArrayList primaryGroup = (ArrayList) compProps.get("primaryGroupID");
                        primaryGrp = !primaryGroup.isEmpty() ? (String) primaryGroup.get(0) : "";
                    }
                }
                // Current memberships are fetched once and kept three ways: the Properties list
                // itself, plus parallel DN and SID lists that go to processRemoveGroupList.
                existingMemberOfList = new ArrayList();
                existingMemberOfSidsList = new ArrayList();
                ArrayList memberOfList = new ArrayList();
                getExistingMemberOf(memberOfList, domainName, loginId, dn, 2);
                for (Object o : memberOfList) {
                    Properties memberOfProps = (Properties) o;
                    existingMemberOfList.add(memberOfProps.get("distinguishedName"));
                    existingMemberOfSidsList.add(memberOfProps.get("objectSID"));
                }
                ArrayList ouList = null;
                Long forestId = null;
                Hashtable includeExcludeGroupOUMap = null;
                Long requestMode = 0L;
                totalNoOfGroups = 0;
                actualNoOfGroups = 0;
                ArrayList<String> remGrpList = new ArrayList<String>();
                Hashtable sidVsDnMap = new Hashtable();
                // Only a request with an id looks up its requester. For request modes 0 and 3 the
                // requester's OU DN list is loaded; otherwise ouList is still null when passed to
                // processRemoveGroupList.
                if (requestId != null) {
                    Properties requesterProps = WFRequesterUtil.getRequestProps(requestId);
                    requestMode = (Long) requesterProps.get("REQUEST_MODE");
                    Long requesterId = (Long) requesterProps.get("REQUESTER_ID");
                    if (requestMode.equals(0L) || requestMode.equals(3L)) {
                        ouList = WFRequesterUtil.getOUListDN(domainName, requesterId);
                    }
                }
                // In remove-from-all mode the option lists are discarded and rebuilt by
                // processRemoveGroupList from the actual memberships. totalNoOfGroups is the
                // membership count and actualNoOfGroups is the value processRemoveGroupList
                // returns. For example, 5 memberships with a return of 3 later add 2 to the
                // failure count.
                if (isRemoveFromAllGroup) {
                    out.log(Level.INFO, "Going to Remove From all group from the user : " + dn);
                    ArrayList grouplistProps = memberOfList;
                    out.log(Level.INFO, "Membership details of the user : " + grouplistProps);
                    if (grouplistProps.isEmpty()) {
                        message = new StringBuffer(rb.getString("admp.workflow.view_request.stat_msg.computer_not_part_of_any_group_other_than_primary"));
                    } else {
                        removeFromGroupSidList = new ArrayList();
                        removeFromGroupNameList = new ArrayList();
                        totalNoOfGroups = grouplistProps.size();
                        actualNoOfGroups = processRemoveGroupList(grouplistProps, removeFromGroupSidList, removeFromGroupNameList, requestMode, ouList, existingMemberOfSidsList, removeOtherDomainGroups);
                    }
                    // Pairs each chosen SID with its DN. remGrpList then holds the DNs of every
                    // selected same-domain group and is handed to processDelayTasks next.
                    for (Object propObj : grouplistProps) {
                        Properties p = (Properties) propObj;
                        String grpSid = p.getProperty("objectSID");
                        String grpDN = p.getProperty("distinguishedName");
                        if (removeFromGroupSidList.contains(grpSid)) {
                            sidVsDnMap.put(grpSid, grpDN);
                            remGrpList.add(grpDN);
                        }
                    }
                }
                // Called even outside remove-from-all mode; remGrpList is empty then and the add
                // side is always empty here.
                processDelayTasks(new ArrayList(), remGrpList, addToOtherDomainGroups, removeOtherDomainGroups, guid, dn);
                // This single entry, the computer DN on the member attribute, is both the change
                // passed to each modifyGroup call and the base of the audit record; fillAttribs
                // later appends the group names.
                list = new ArrayList();
                Properties p = new Properties();
                p.put("ATTRIB_VALUE", dn);
                p.put("ATTRIB_VALUE_COUNT", 1L);
                p.put("DATA_HANDLER_TYPE", 3L);
                p.put("ATTRIB_LDAP_NAME", "member");
                p.put("DW_CONTROL_CODE", 4L);
                list.add(p);
                // With nothing to remove in either list, the message says the computer is not a
                // member, and errorOccured stays true.
                if (removeFromGroupSidList.isEmpty() && removeOtherDomainGroups.isEmpty()) {
                    out.log(Level.INFO, "Remove group sid list was empty... this should not be the case..severity ..need to check might be there is no group other pG associated with the selected dn " + dn);
                    message.append(rb.getString("admp.workflow.commitrequest.statmsg.computer_not_memberof_msg"));
                } else {
                    // Drops any SID whose DN is no longer in remGrpList after processDelayTasks,
                    // so that group is not passed to modifyGroup. SIDs that never entered
                    // sidVsDnMap, such as explicitly chosen ones outside remove-from-all mode, are
                    // kept.
                    Enumeration en = sidVsDnMap.keys();
                    while (en.hasMoreElements()) {
                        String key = (String) en.nextElement();
                        String value = (String) sidVsDnMap.get(key);
                        if (!remGrpList.contains(value)) {
                            removeFromGroupSidList.remove(key);
                        }
                    }
                    handleErrorList = new ArrayList<Hashtable>();
                    // From here on, errorOccured reflects only failures: each failed removal sets
                    // it again and increments removeFailCount. A LocalizedException contributes
                    // its native error details to handleErrorList, while any other exception's
                    // message goes straight into the status text.
                    errorOccured = false;
                    int removeFailCount = 0;
                    out.log(Level.INFO, "Modifying Group :RemoveFromGroup,  Domain Name : " + domainName);
                    if (!removeFromGroupSidList.isEmpty()) {
                        for (int index = 0; index < removeFromGroupSidList.size(); index++) {
                            try {
                                ADHandlerForMgmt.modifyGroup(domainName, loginId, (String) removeFromGroupSidList.get(index), dn, list, new ArrayList(), true);
                            } catch (LocalizedException le) {
                                addErrorMsgDetails(handleErrorList, le.getErrorMsgList());
                                errorOccured = true;
                                removeFailCount++;
                            } catch (Exception ex) {
                                message.append(ex.getMessage());
                                errorOccured = true;
                                removeFailCount++;
                            }
                        }
                    }
                    // For each group domain, that domain's group list is loaded once. The removal
                    // counts as cross-forest when the group domain's forest id differs from the
                    // computer domain's. Each group DN is removed separately, and failures are
                    // counted the same way as same-domain ones.
                    if (!removeOtherDomainGroups.isEmpty()) {
                        forestId = ForestHandler.getForestId(domainName);
                        Enumeration e = removeOtherDomainGroups.keys();
                        while (e.hasMoreElements()) {
                            String groupDomain = (String) e.nextElement();
                            ArrayList<String> crossDomainList = removeOtherDomainGroups.get(groupDomain);
                            String defNC = DomainUtil.getDefaultNamingContext(groupDomain);
                            ArrayList otherDomainGroupList = UserMgmtUtil.getGroupList(loginId, defNC);
                            Long tempForestId = ForestHandler.getForestId(groupDomain);
                            boolean isCrossForest = true;
                            if (forestId.equals(tempForestId)) {
                                isCrossForest = false;
                            }
                            for (String groupDN : crossDomainList) {
                                try {
                                    FcExecuteFormFlow.removeCrossDomainMemberShip(loginId, sid, groupDomain, otherDomainGroupList, groupDN, dn, isCrossForest);
                                } catch (LocalizedException le) {
                                    addErrorMsgDetails(handleErrorList, le.getErrorMsgList());
                                    errorOccured = true;
                                    removeFailCount++;
                                } catch (Exception ex) {
                                    message.append(ex.getMessage());
                                    errorOccured = true;
                                    removeFailCount++;
                                }
                            }
                        }
                    }
                    // Groups that processRemoveGroupList did not count are treated as failures;
                    // when no delayed task was queued, an empty error entry is added for them.
                    if (totalNoOfGroups != actualNoOfGroups) {
                        if (delayedTaskDO == null || delayedTaskDO.isEmpty()) {
                            handleErrorList.add(new Hashtable());
                        }
                    }
                    // Example: 5 memberships, 3 counted and 1 failed call give removeFailCount = 1
                    // + (5 - 3) = 3. This is passed with totalNoOfGroups to GroupErrorHandler.
                    removeFailCount = removeFailCount + (totalNoOfGroups - actualNoOfGroups);
                    groupModifyStatusMessage = GroupErrorHandler.handleModifyGroupError(handleErrorList, totalNoOfGroups, rb, removeFromGroupNameList, primaryGrp, "remove", removeFailCount);
                    message.append(groupModifyStatusMessage);
                    if (delayedTaskDO != null && !delayedTaskDO.isEmpty()) {
                        message.append(rb.getString("admp.mgmt.delayed_task.audit_msg"));
                    }
                    out.log(Level.INFO, "User Mgmt - Remove from Group Message " + groupModifyStatusMessage);
                }
                // The group display names are appended to the audit entry after the removals, so
                // the audit lists every selected group whether its removal succeeded or not.
                fillAttribs(list, "memberOf", removeFromGroupNameList);
                TechAuditAPI.getInstance().auditComputerModification(loginId,
                                                                  rb.getString("admp.mgmt.user_mgmt.grp_attribs.mgmtname.remove_from_group"),
                                                                  getValue(result, Integer.valueOf(3001)), domainName, list, new ArrayList(),
                                                                  new ArrayList(), message.toString(), (Long) audit_info.get("object_id"), auditDataObj, rb);
                addDelayedTask((Long) audit_info.get("object_id"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            message = new StringBuffer(rb.getString("admp.workflow.commitrequest.statmsg.error"));
        }
        updateResult(guid, message.toString(), errorOccured);
        return message.toString();
    }

    /**
     * Appends every error table from a LocalizedException's list onto handlerErrorMsgList, in
     * order; a null or empty list adds nothing.
     */
    private void addErrorMsgDetails(ArrayList<Hashtable> handlerErrorMsgList, ArrayList nativeErrorMsgList) {
        if ((nativeErrorMsgList != null) && (!nativeErrorMsgList.isEmpty())) {
            for ( Object o : nativeErrorMsgList ) {
                Hashtable errorMsgDetails = (Hashtable) o;
                handlerErrorMsgList.add(errorMsgDetails);
            }
        }
    }

    /**
     * First pass, over all selected computers at once. For each selected group SID it either
     * queues an other-domain group or works out which computers actually need the change and
     * applies it through modifyGroup. The name of the first AdmpInput chooses the action,
     * AddToGroup or RemoveFromGroup, compared without regard to case.
     */
    @Override
    public void performTaskWithResultList(HashMap requestActionDetails, ArrayList resultList, Integer action_type) {
        ArrayList<String> inputGroupSidList = new ArrayList<String>();

        ArrayList<AdmpInput> inputsDetails = (ArrayList) requestActionDetails.get("MultipleInputs");
        if (!inputsDetails.isEmpty()) {
            AdmpInput admpInput = inputsDetails.get(0);
            String groupActionType = admpInput.getName();
            boolean isRemoveFromAllGroup = false;
            ArrayList<FcOption> multiInputDetailsList = admpInput.getMultipleInput();
            for (FcOption fcoption : multiInputDetailsList) {
                String value = fcoption.getValue();
                if (fcoption.getLabel().equalsIgnoreCase("isRemoveAllGroup")) {
                    isRemoveFromAllGroup = Boolean.parseBoolean(value);
                }
                // Only option values starting with "S-" count as group SIDs. The isRemoveAllGroup
                // flag's value does not match, so it is never looked up as a group.
                if (Pattern.matches("^S-.*", value)) {
                    inputGroupSidList.add(fcoption.getValue());
                }
            }

            // Remove-from-all is done per computer in commitOld, so this pass only switches the
            // flow.
            if (isRemoveFromAllGroup) {
                oldFlow = true;
                return;
            }

            ArrayList<String> userDNList = new ArrayList<String>();
            HashMap object = new HashMap();
            // Collects the DNs of all selected computers. The domain of the last result is then
            // used for every group comparison below; if resultList is empty, getDomainName gets an
            // empty map.
            for (Object o : resultList) {
                object = (HashMap) o;
                userDNList.add((String) object.get(Integer.valueOf(3020)));
            }

            domainName = getDomainName(object, action_type);
            Hashtable<String, Properties> groupProps = new Hashtable<String, Properties>();
            // With no SIDs the table stays empty and the loop below does nothing.
            if (!inputGroupSidList.isEmpty()) {
                groupProps = GroupHandler.getGroupPropsFromSid(inputGroupSidList);
            }
            Iterator<String> itr = groupProps.keySet().iterator();
            while (itr.hasNext()) {
                String key = itr.next();
                Properties groupProp = groupProps.get(key);
                String groupDomain = groupProp.getProperty("DOMAIN_NAME");
                String groupDN = groupProp.getProperty("DISTINGUISHED_NAME");
                String groupGUID = groupProp.getProperty("OBJECT_GUID");
                // GROUPTYPE must parse as an int; bit 1 of it is tested below.
                int groupType = Integer.parseInt(groupProp.getProperty("GROUPTYPE"));
                // A group counts as other-domain when its DOMAIN_NAME differs from domainName,
                // ignoring case.
                if (!groupDomain.equalsIgnoreCase(domainName)) {
                    // groups from other domains are handled later unless the group type has bit 1 set
                    if ((groupType & 1) != 1) {
                        // Each domain's list is created on first use, and the groups stay queued
                        // in the fields until commit reads them.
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
                    // For a same-domain group, its current member values are read by GUID. If that
                    // read throws, the error is printed and the group is treated as having no
                    // members.
                    ArrayList<String> attributeList = new ArrayList<String>();
                    attributeList.add("member");
                    Properties valuesProp = new Properties();
                    try {
                        valuesProp = FcExecuteFormFlow.getObjectProperties(groupGUID, domainName, loginId, attributeList);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    ArrayList<String> containedUsersList = valuesProp.containsKey("member") ? (ArrayList) valuesProp.get("member") : new ArrayList<String>();
                    ArrayList<String> usersForGroup = new ArrayList<String>(userDNList);
                    // Example: for selected computers A, B and C and current members B, AddToGroup
                    // targets A and C, while RemoveFromGroup targets only B. DNs are matched as
                    // exact strings. After a failed read, add targets all computers and remove
                    // targets none.
                    if (groupActionType.equalsIgnoreCase("AddToGroup")) {
                        usersForGroup.removeAll(containedUsersList);
                    } else if (groupActionType.equalsIgnoreCase("RemoveFromGroup")) {
                        usersForGroup.retainAll(containedUsersList);
                    }
                    // Called even with an empty list, so every same-domain group still gets an
                    // inputVsObject entry.
                    modifyGroup(groupProp, groupDN, usersForGroup, groupActionType);
                }
            }
        }
    }

    /**
     * Applies one group change to a list of computer DNs in a single call and records the outcome
     * under the group DN in inputVsObject, which commit later reads per computer. The group's
     * domain is derived from its DN rather than from domainName.
     */
    private void modifyGroup(Properties groupValue, String groupDN, ArrayList usersForGroup, String groupActionType) {
        HashMap usersVsGroup = new HashMap();
        usersVsGroup.put("userList", usersForGroup);
        // An empty list skips the directory call; the entry then holds only userList, which commit
        // reads as the computer being absent.
        if (!usersForGroup.isEmpty()) {
            try {
                ArrayList<String> groupSIDList = new ArrayList<String>();
                groupSIDList.add((String) groupValue.get("SID_STRING"));
                // The last argument is true only for RemoveFromGroup, so any other action type is
                // passed as an add. The returned NativeError is kept whole, and commit looks up
                // per-computer details in it by DN, falling back to the group SID.
                NativeError errHdlr = ADHandlerForMgmt.modifyGroupsWithUserDNList(DomainUtil.getDomainNamefromDN(groupDN), loginId, groupSIDList, groupDN, usersForGroup, groupActionType.equalsIgnoreCase("RemoveFromGroup"));
                usersVsGroup.put("errHdlr", errHdlr);
                usersVsGroup.put("groupSID", (String) groupValue.get("SID_STRING"));
                logger.log(Level.FINE, "Error while performing group task: {0}", errHdlr.getErrorDetails((String) groupValue.get("SID_STRING")));
            } catch (LocalizedException le) {
                ArrayList handleErrorList = new ArrayList();
                addErrorMsgDetails(handleErrorList, le.getErrorMsgList());
                usersVsGroup.put("handleErrorList", handleErrorList);
                usersVsGroup.put("errorOccurred", "");
            } catch (Exception ex) {
                logger.log(Level.INFO, "Error while performing group task for group: {0}", groupDN);
                usersVsGroup.put("errorOccurred", ex.getMessage() != null ? ex.getMessage() : "");
            }
        }
        inputVsObject.put(groupDN, usersVsGroup);
    }

    /**
     * Second pass, called once per computer with its result map. In the per-group flow it reads
     * every inputVsObject entry and works out whether this computer's change failed, was not
     * needed or succeeded. It then builds the status text, audits it, queues other-domain work as
     * delayed tasks and stores the outcome with updateResult.
     */
    @Override
    protected String commit(HashMap result, HashMap requestActionDetails, Long loginId, AdventNetResourceBundle rb, Hashtable audit_info, DataObject auditDataObj) {
        StringBuilder message = new StringBuilder();
        if (oldFlow) {
            message.append(commitOld(result, requestActionDetails, loginId, rb, audit_info, auditDataObj));
        } else {
            String primaryGrp = getValue(result, Integer.valueOf(3022));
            String dn = (String) result.get(3020);
            String guid = (String) result.get(3017);
            domainName = (String) result.get(3016);
            int errorCount = 0;
            int absentCount = 0;
            boolean errorOccurred = true;
            boolean groupFailed = false;

            ArrayList<String> inputFromGroupNameList = new ArrayList<String>();

            // groupUserMap lives in requestActionDetails, so it outlasts a single call; it is
            // created on the first call. For each selected group SID it collects the GUIDs of
            // every computer committed so far.
            if (requestActionDetails.get("groupUserMap") == null) {
                requestActionDetails.put("groupUserMap", new HashMap<String, ArrayList<String>>());
            }
            HashMap<String, ArrayList<String>> groupUserMap = (HashMap) requestActionDetails.get("groupUserMap");
            ArrayList<AdmpInput> inputsDetails = (ArrayList) requestActionDetails.get("MultipleInputs");
            if (!inputsDetails.isEmpty()) {
                AdmpInput admpInput = inputsDetails.get(0);
                String groupActionType = admpInput.getName();
                ArrayList<FcOption> multiInputDetailsList = admpInput.getMultipleInput();
                // Each SID option adds its label to the name list and this computer's GUID to that
                // SID's groupUserMap entry.
                for (FcOption fcoption : multiInputDetailsList) {
                    String value = fcoption.getValue();
                    if (Pattern.matches("^S-.*", value)) {
                        inputFromGroupNameList.add(fcoption.getLabel());
                        if (groupUserMap.get(value) == null) {
                            groupUserMap.put(value, new ArrayList<String>());
                        }
                        groupUserMap.get(value).add(guid);
                    }
                }
                // totalCount is the number of selected groups, including other-domain groups,
                // which have no inputVsObject entry.
                int totalCount = inputFromGroupNameList.size();
                ArrayList<Hashtable> handleErrorList = new ArrayList<Hashtable>();
                // errorOccurred holds the current group; groupFailed keeps whether any group failed.
                for ( Map.Entry<String, HashMap> entry : inputVsObject.entrySet() ) {
                    HashMap groupVsUsers = entry.getValue();
                    // Failure is marked by the key being present, not by its text.
                    errorOccurred = groupVsUsers.containsKey("errorOccurred");
                    groupFailed |= errorOccurred;
                    // Each distinct error text is appended only once, even when several groups
                    // failed with it.
                    if (errorOccurred && !message.toString().contains((String) groupVsUsers.get("errorOccurred"))) {
                        message.append((String) groupVsUsers.get("errorOccurred"));
                    }
                    ArrayList userList = (ArrayList) groupVsUsers.get("userList");
                    // A LocalizedException from a group's bulk call counts as one error for this
                    // computer, whether or not the computer was in that call.
                    if (groupVsUsers.containsKey("handleErrorList")) {
                        handleErrorList.addAll((ArrayList) groupVsUsers.get("handleErrorList"));
                        errorCount++;
                    } else {
                        // The computer was part of the bulk change and the call did not throw, so
                        // its own error details are looked up by DN, then group-wide details by
                        // the group SID. Only a non-empty table counts as a failure.
                        if (userList.contains(dn) && !errorOccurred) {
                            NativeError errHdlr = (NativeError) groupVsUsers.get("errHdlr");
                            Hashtable errorDetails = errHdlr.getErrorDetails(dn);
                            if (errorDetails == null) {
                                String groupSID = (String) groupVsUsers.get("groupSID");
                                errorDetails = errHdlr.getErrorDetails(groupSID);
                            }
                            if ((errorDetails != null) && !errorDetails.isEmpty()) {
                                handleErrorList.add(errorDetails);
                                errorCount++;
                            }
                        } else {
                            errorCount++;
                            // Not being in userList means this computer was left out of that
                            // group's bulk call, for example because it was already a member on
                            // add. Add records a fixed error code and remove an empty entry; both
                            // count as an error and as absent.
                            if (!userList.contains(dn)) {
                                absentCount++;
                                if (groupActionType.equalsIgnoreCase("AddToGroup")) {
                                    Hashtable errorTable = new Hashtable();
                                    errorTable.put("ERROR_CODE", "80071392");
                                    handleErrorList.add(errorTable);
                                } else if (groupActionType.equalsIgnoreCase("RemoveFromGroup")) {
                                    handleErrorList.add(new Hashtable());
                                }
                            }
                        }
                    }
                }
                // When every selected group was absent, the message says the computer already is,
                // or is not, a member. For example, 2 groups are selected and both already contain
                // it on add. With no SID options both counts are 0, so this branch is taken as
                // well.
                if (absentCount == totalCount) {
                    if (groupActionType.equalsIgnoreCase("AddToGroup")) {
                        message.append(rb.getString("admp.workflow.commitrequest.statmsg.computer_already_memberof_msg"));
                    } else if (groupActionType.equalsIgnoreCase("RemoveFromGroup")) {
                        message.append(rb.getString("admp.workflow.commitrequest.statmsg.computer_not_memberof_msg"));
                    }
                } else {
                    // No same-domain group was processed at all, for example when all selected
                    // groups are in other domains. The message reports the groups as not found,
                    // and this is the only path that clears errorOccurred.
                    if (inputVsObject.size() == 0) {
                        errorOccurred = false;
                        message.append(rb.getString("admp.mgmt.mod_grp_attribs.statmsg.addtogroup_operation_selected_group_not_found"));
                    } else if (inputFromGroupNameList.size() > inputVsObject.size()) {
                        if (groupActionType.equalsIgnoreCase("AddToGroup")) {
                            message.append(rb.getString("admp.mgmt.mod_grp_attribs.statmsg.addtogroup_operation_partial_success")).append(" ");
                        } else {
                            message.append(rb.getString("admp.mgmt.mod_grp_attribs.statmsg.removegroup_operation_partial_success")).append(" ");
                        }
                        message.append(rb.getString("admp.mgmt.mod_grp_attribs.statmsg.addtogroup_operation_selected_group_not_found"));
                    } else {
                        // Otherwise GroupErrorHandler builds the text from the collected errors,
                        // the selected group names and errorCount out of totalCount.
                        message.append(GroupErrorHandler.handleModifyGroupError(handleErrorList, totalCount, rb, inputFromGroupNameList, primaryGrp, groupActionType.equalsIgnoreCase("AddToGroup") ? "add" : "remove", errorCount));
                    }
                }
                ArrayList list = new ArrayList();
                // For an add, the audit entry names memberOf with an empty value, followed by the
                // group names appended by fillAttribs.
                if (groupActionType.equalsIgnoreCase("AddToGroup")) {
                    Properties p = new Properties();
                    p.put("ATTRIB_VALUE", "");
                    p.put("ATTRIB_VALUE_COUNT", 1L);
                    p.put("DATA_HANDLER_TYPE", 3L);
                    p.put("ATTRIB_LDAP_NAME", "memberOf");
                    p.put("DW_CONTROL_CODE", 1L);
                    list.add(p);
                    fillAttribs(list, "memberOf", inputFromGroupNameList);
                    // Shallow clone, so processDelayTasks cannot add or remove domain keys in the
                    // field that later computers reuse; the per-domain lists inside it are still
                    // shared.
                    Hashtable<String, ArrayList<Properties>> tempOtherDomainGroups = (Hashtable) addOtherDomainGroups.clone();
                    processDelayTasks(new ArrayList(), new ArrayList(), tempOtherDomainGroups, new Hashtable<String, ArrayList<String>>(), guid, dn, false);
                    if ((delayedTaskDO != null) && !delayedTaskDO.isEmpty()) {
                        message.append(rb.getString("admp.mgmt.delayed_task.audit_msg"));
                    }
                    TechAuditAPI.getInstance().auditUserModification(loginId,
                                                                     rb.getString("admp.mgmt.user_mgmt.grp_attribs.mgmtname.add_to_group"),
                                                                     getValue(result, Integer.valueOf(1010)), domainName, list, new ArrayList(),
                                                                     new ArrayList(), message.toString(), (Long) audit_info.get("object_id"), auditDataObj, rb);
                    // Task ids created for this computer are stored under its GUID in
                    // delayTaskProps, and hasDelayedTask is set. Both go into
                    // requestActionDetails, so they outlast this call.
                    ArrayList<Long> taskIdList = addDelayedTasks((Long) audit_info.get("object_id"));
                    if (!taskIdList.isEmpty()) {
                        requestActionDetails.put("hasDelayedTask", Boolean.TRUE);
                        Properties delayTaskProps = new Properties();
                        if (requestActionDetails.containsKey("delayTaskProps")) {
                            delayTaskProps = (Properties) requestActionDetails.get("delayTaskProps");
                        }
                        delayTaskProps.put(guid, taskIdList);
                        requestActionDetails.put("delayTaskProps", delayTaskProps);
                    }
                } else if (groupActionType.equalsIgnoreCase("RemoveFromGroup")) {
                    // The removal audit entry is built the same way as in commitOld: the computer
                    // DN on member, then the group names.
                    list = new ArrayList();
                    Properties p = new Properties();
                    p.put("ATTRIB_VALUE", dn);
                    p.put("ATTRIB_VALUE_COUNT", 1L);
                    p.put("DATA_HANDLER_TYPE", 3L);
                    p.put("ATTRIB_LDAP_NAME", "member");
                    p.put("DW_CONTROL_CODE", 4L);
                    list.add(p);
                    fillAttribs(list, "memberOf", inputFromGroupNameList);
                    // Cloned for the same reason as on add. No delayed-task note is appended to
                    // the message for removal.
                    Hashtable<String, ArrayList<String>> tempOtherDomainGroups = (Hashtable) removeOtherDomainGroups.clone();
                    processDelayTasks(new ArrayList(), new ArrayList(), new Hashtable<String, ArrayList<Properties>>(), tempOtherDomainGroups, guid, dn);
                    TechAuditAPI.getInstance().auditUserModification(loginId,
                                                                     rb.getString("admp.mgmt.user_mgmt.grp_attribs.mgmtname.remove_from_group"),
                                                                     getValue(result, Integer.valueOf(1010)), domainName, list, new ArrayList(),
                                                                     new ArrayList(), message.toString(), (Long) audit_info.get("object_id"), auditDataObj, rb);
                }
                // Runs for both actions, and follows addDelayedTasks in the add case.
                addDelayedTask((Long) audit_info.get("object_id"));
                // The computer's result is marked failed when any group failed, not only the last
                // one checked.
                updateResult(guid, message.toString(), errorOccurred || groupFailed);
            }
        }
        return message.toString();
    }
}
