/*
 * Applies one bulk group-membership change to computer objects: set a primary group, leave chosen
 * groups or every group, and join chosen groups. Each target is split into same-domain and
 * other-domain sets. setTaskCommonValues must run first; it resets the instance state and turns
 * the request's SID-to-name maps into group DN lists and per-domain maps held in fields.
 * modifyUser then reads those fields for one computer, checks each action against delegation
 * rules, and writes the changes through the AD handlers. It gathers per-group errors into a status
 * text, audits it, and restores the same-domain lists it trimmed so the next computer starts from
 * the same request.
 */
package com.adventnet.sym.adsm.common.webclient.computermanagement;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.ForestHandler;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.NativeError;
import com.adventnet.sym.adsm.common.server.ObjectUVHCache;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.reports.GroupHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.LinkedAttributesUtil;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import com.adventnet.sym.adsm.common.webclient.groups.GroupErrorHandler;
import com.adventnet.sym.adsm.common.webclient.layout.FcExecuteFormFlow;
import com.adventnet.sym.adsm.common.webclient.model.BeanMap;
import com.adventnet.sym.adsm.common.webclient.reports.ReportBean;
import com.adventnet.sym.adsm.common.webclient.usermanagement.MgmtActionIdConstants;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;

public class ModifyComputersGroup extends ModifyComputerListener {

    /**
     * Number of other-domain add targets queued by setTaskCommonValues; modifyUser adds it to the
     * same-domain count when it builds the add status message.
     */
    private int crossDomainSize = 0;
    /**
     * DN of the same-domain add target whose SID matches the requested primary group SID, or empty
     * when none matches; the add stage leaves it out when deciding whether a write is needed and
     * appends it back to groupList afterwards.
     */
    private String pgGrpDN = "";
    /**
     * Same-domain group DNs to add the computer to; modifyUser trims it to non-members for each
     * computer and then rebuilds it from a copy.
     */
    private ArrayList<String> groupList;
    /**
     * Same-domain group DNs to remove the computer from; replaced with the computer's real
     * memberships when remove-from-all is authorized.
     */
    private ArrayList<String> remGroupList;
    /**
     * Display names of the add and remove targets, passed to fillAttribs and the status messages;
     * names of other-domain groups are taken out of them.
     */
    private ArrayList<String> addToGroupNameList;
    private ArrayList<String> removeFromGroupNameList;
    /**
     * Other-domain removal targets keyed by the group's DOMAIN_NAME, each value a list of group
     * DNs.
     */
    private Hashtable<String, ArrayList<String>> removeOtherDomainGroups;
    /**
     * Other-domain add targets keyed by domain, holding each group's full property set as returned
     * by GroupHandler, which is the form addToCrossDomainGroups takes.
     */
    private Hashtable<String, ArrayList<Properties>> addToOtherDomainGroups;

    /**
     * Registers the isRemoveFromAllGroup check key and report id 2001 in the inherited fields,
     * then starts from empty state.
     */
    public ModifyComputersGroup() {
        cks = new String[]{
                    "isRemoveFromAllGroup" //No I18N
                };
        reportId = 2001;
        init();
    }

    /**
     * Resets every per-task field so that targets from an earlier task cannot leak into the next
     * one; setTaskCommonValues calls it before reading the request.
     */
    private void init() {
        pgGrpDN = "";
        crossDomainSize = 0;
        groupList = new ArrayList<>();
        remGroupList = new ArrayList<>();
        addToGroupNameList = new ArrayList<>();
        removeFromGroupNameList = new ArrayList<>();
        removeOtherDomainGroups = new Hashtable<>();
        addToOtherDomainGroups = new Hashtable<>();
    }

    /**
     * Turns the request's SID-to-name maps into the fields modifyUser consumes. It walks both maps
     * to build SID and name lists, resolves the SIDs through GroupHandler.getGroupPropsFromSid,
     * and splits the groups by comparing each DOMAIN_NAME, ignoring case, with the inherited
     * domainName. Same-domain groups go to the DN lists. Other-domain groups go to the per-domain
     * maps, and their names are removed from the name lists.
     */
    @Override
    public void setTaskCommonValues(ReportBean bean) {
        init();
        ArrayList<String> addToGroupSidList = new ArrayList<>();
        ArrayList<String> removeFromGroupSidList = new ArrayList<>();
        // The props map carries the form input: both SID maps, the primary group SID and the
        // remove-all flag.
        BeanMap props = (BeanMap) bean.get("props");
        Hashtable addToGroupSidVsNameMap = (Hashtable) props.get("addToGroupSidVsNameMap");// No I18n
        Hashtable removeFromGroupSidVsNameMap = (Hashtable) props.get("removeFromGroupSidVsNameMap");// No I18n
        String pgGrpSID = props.getProperty("primaryGroupSID");// No I18n
        String isRemoveFromAllGroup = (String) props.get("isRemoveAllGroup");// No I18n

        // A null or empty map leaves its SID list empty, which later skips the GroupHandler lookup
        // for that direction.
        if (addToGroupSidVsNameMap != null && addToGroupSidVsNameMap.size() > 0) {
            Enumeration groupMapKeys = addToGroupSidVsNameMap.keys();
            while (groupMapKeys.hasMoreElements()) {
                String groupSid = (String) groupMapKeys.nextElement();
                addToGroupSidList.add(groupSid);
                addToGroupNameList.add((String) addToGroupSidVsNameMap.get(groupSid));
            }
        }
        if (removeFromGroupSidVsNameMap != null && removeFromGroupSidVsNameMap.size() > 0) {
            Enumeration groupMapKeys = removeFromGroupSidVsNameMap.keys();
            while (groupMapKeys.hasMoreElements()) {
                String groupSid = (String) groupMapKeys.nextElement();
                removeFromGroupSidList.add(groupSid);
                removeFromGroupNameList.add((String) removeFromGroupSidVsNameMap.get(groupSid));
            }
        }
        // Clearing the name list and the cross-domain map discards every chosen remove target, so
        // only the memberships found by modifyUser are removed.
        if (isRemoveFromAllGroup != null && isRemoveFromAllGroup.equals("on")) {
            removeFromGroupNameList = new ArrayList<>();
            removeOtherDomainGroups = new Hashtable<>();
            //If selected remove from all, remGroupList is not set from here because all groups will be fetched to remove in modifyuser.
        } else {
            if (!removeFromGroupSidList.isEmpty()) {
                // Here the DN is taken from each group's DISTINGUISHED_NAME property, not from the
                // map key.
                Hashtable<String, Properties> removeFromGroupProps = GroupHandler.getGroupPropsFromSid(removeFromGroupSidList);
                if (!removeFromGroupProps.isEmpty()) {
                    for (String key : removeFromGroupProps.keySet()) {
                        Properties grpProps = removeFromGroupProps.get(key);
                        String groupDomain = grpProps.getProperty("DOMAIN_NAME");// No I18N
                        String groupName = grpProps.getProperty("GROUP_NAME");// No I18N
                        String groupDN = grpProps.getProperty("DISTINGUISHED_NAME");// No I18N
                        // GROUPTYPE must be a decimal integer string, or parseInt throws out of
                        // this method.
                        int groupType = Integer.parseInt(grpProps.getProperty("GROUPTYPE"));// No I18N
                        // For an other-domain group, it is queued for cross-domain removal only
                        // when bit 0 of GROUPTYPE is clear; with the bit set it is dropped. Either
                        // way its name leaves removeFromGroupNameList and it never reaches
                        // remGroupList. Example: GROUPTYPE 4 has bit 0 clear and is queued; 5 has
                        // it set and is skipped.
                        if (!groupDomain.equalsIgnoreCase(domainName)) {
                            if ((groupType & 1) != 1) {
                                // Creates a domain's list the first time that domain appears, so
                                // each domain maps to exactly one list.
                                ArrayList<String> tempList = removeOtherDomainGroups.get(groupDomain);
                                if (tempList == null) {
                                    tempList = new ArrayList<>();
                                    removeOtherDomainGroups.put(groupDomain, tempList);
                                }
                                tempList.add(groupDN);
                            }
                            // ArrayList.remove(Object) drops only the first entry equal to the
                            // name.
                            removeFromGroupNameList.remove(groupName);
                            continue;
                        }
                        remGroupList.add(groupDN);
                    }
                }
            }
        }
        if (!addToGroupSidList.isEmpty()) {
            // On this path the map key itself is used as the DN of a same-domain group.
            Hashtable<String, Properties> addToGroupProps = GroupHandler.getGroupPropsFromSid(addToGroupSidList);
            if (!addToGroupProps.isEmpty()) {
                for (String groupDN : addToGroupProps.keySet()) {
                    Properties grpProps = addToGroupProps.get(groupDN);
                    String groupDomain = grpProps.getProperty("DOMAIN_NAME");// No I18N
                    String groupName = grpProps.getProperty("GROUP_NAME");// No I18N
                    int groupType = Integer.parseInt(grpProps.getProperty("GROUPTYPE"));// No I18N
                    if (!groupDomain.equalsIgnoreCase(domainName)) {
                        // Uses the same bit-0 rule as removal; crossDomainSize counts only groups
                        // actually queued, so it equals the total size of the
                        // addToOtherDomainGroups lists.
                        if ((groupType & 1) != 1) {
                            crossDomainSize++;
                            ArrayList<Properties> tempList = addToOtherDomainGroups.get(groupDomain);
                            if (tempList == null) {
                                tempList = new ArrayList<>();
                                addToOtherDomainGroups.put(groupDomain, tempList);
                            }
                            tempList.add(grpProps);
                        }
                        addToGroupNameList.remove(groupName);
                        continue;
                    }
                    groupList.add(groupDN);
                    // Compares the group SID with the primaryGroupSID form value, ignoring case; a
                    // null pgGrpSID never matches, so pgGrpDN stays empty.
                    String sidString = grpProps.getProperty("SID_STRING");// No I18N
                    if (sidString.equalsIgnoreCase(pgGrpSID)) {
                        pgGrpDN = groupDN;
                    }
                }
            }
        }
    }

    /**
     * Applies the primary group, remove-from-group and add-to-group changes to a computer.
     */
    @Override
    public String modifyUser(Hashtable result, ArrayList attributeList, ReportBean bean, String domainName, Long loginId, Hashtable audit_info, DataObject auditDataObj) {
        // Applies the task to one computer in four ordered stages: primary group, remove-from-all
        // discovery, removal, and addition. Each stage checks its delegated action and, where
        // used, whether the computer's DN lies in the delegated OU scope. A denied stage only adds
        // its action name to authErrorMsg. Authorized stages add to noOfOperation, and failed ones
        // add to noOfFailure; the two counts choose the prefix of the returned message, which is
        // also audited. The method returns at once with the access-denied text when the overall
        // action is denied.
        if (!ClientUtil.checkAuthorization(domainVsIds, domainName, new long[]{MgmtActionIdConstants.MODIFY_COMPUTER_GROUP_ATTRIBUTES.longValue()})) {
            return rb.getString("admp.mgmt.common.statmsg.access_denied");// No I18N
        }
        // message gathers status and error text from every stage; authErrorMsg separately lists
        // denied actions and is appended at the end.
        StringBuilder message = new StringBuilder();
        StringBuffer authErrorMsg = new StringBuffer();
        // noOfOperation counts stages started and noOfFailure counts stages judged failed;
        // customError marks membership mismatches found before any write, which stop the outcome
        // being reported as a plain success.
        int noOfFailure = 0;
        int noOfOperation = 0;
        boolean customError = false;
        // Set when remove-from-all passed its checks; the removal stage then skips its own OU
        // scope check for this computer.
        boolean isRemoveAllAuthorized = false;
        // Receives the single audit property built at the end from modifiedMemberOfValues.
        ArrayList modifyMembersList = new ArrayList();
        try {
            // sid, dn and primaryGrp are read from result by attribute id; primaryGrp becomes the
            // new primary group name only if setting primaryGroupID succeeds, and it is passed to
            // the later status messages.
            String sid = getValue(result, 3018);
            String dn = getValue(result, 3020);
            String primaryGrp = getValue(result, 3022);
            ArrayList<String> modifiedMemberOfValues = new ArrayList<>();
            BeanMap props = (BeanMap) bean.get("props");
            String isRemoveFromAllGroup = (String) props.get("isRemoveAllGroup"); // No I18N
            String primaryGroup = props.getProperty("primaryGroup"); // No I18N
            // An empty primaryGroup value means no primary group change was requested.
            if (!primaryGroup.equals("")) {

                HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, MgmtActionIdConstants.COMPUTER_PRIMARYGROUP_ACTIONID, authObject);
                if (ClientUtil.checkAuthorization(domainVsIds, domainName, MgmtActionIdConstants.COMPUTER_PRIMARYGROUP_ACTIONID.longValue())
                        && HelpdeskUtil.isAuthorizedObject(dn, ouAndExcludeMapForAction)) {
                    noOfOperation++;
                    ArrayList<Hashtable> handleErrorList = new ArrayList<>();
                    ArrayList list1 = new ArrayList();

                    // The first write adds the computer's DN to the member attribute of the new
                    // primary group, named by primaryGroupSID. It has to precede the
                    // primaryGroupID write, because Active Directory refuses a primaryGroupID that
                    // names a group the object is not a member of.
                    Properties p1 = new Properties();
                    p1.put("ATTRIB_VALUE", dn); // No I18N
                    p1.put("ATTRIB_VALUE_COUNT", 1L); // No I18N
                    p1.put("DATA_HANDLER_TYPE", 1L); // No I18N
                    p1.put("ATTRIB_LDAP_NAME", "member"); // No I18N
                    p1.put("DW_CONTROL_CODE", 3L); // No I18N
                    list1.add(p1);
                    logger.log(Level.INFO, "Modifying Group : Domain Name : " + domainName + ", SID : " + props.get("primaryGroup") + ", list : " + list1); // No I18N

                    try {
                        ADHandlerForMgmt.modifyGroup(domainName, loginId, (String) props.get("primaryGroupSID"), dn, list1, null, true);
                    } catch (LocalizedException le) {
                        addErrorMsgDetails(handleErrorList, le.getErrorMsgList());
                    } catch (Exception e) {
                        logger.log(Level.INFO, "Exception while Setting Py Group." + e.getMessage());// No I18N
                        message.append(e.getMessage());
                    }

                    fillAttribs(list1, "memberOf", primaryGroup);
                    String groupSID = props.getProperty("primaryGroupSID"); // No I18N
                    // primaryGroupID takes only the relative identifier after the last dash of the
                    // SID. Example: S-1-5-21-100-200-300-1105 gives 1105. A SID without a dash
                    // gives the whole string, because lastIndexOf returns -1 and the start index
                    // becomes 0.
                    groupSID = groupSID.substring((groupSID.lastIndexOf("-") + 1));
                    logger.log(Level.INFO, "Setting Primary Group : " + groupSID);// No I18N
                    ArrayList setAttributeList = new ArrayList();
                    Properties p = new Properties();
                    p.put("ATTRIB_LDAP_NAME", "primaryGroupID"); // No I18N
                    p.put("ATTRIB_VALUE", groupSID); // No I18N
                    p.put("ATTRIB_VALUE_COUNT", 1L); // No I18N
                    p.put("DATA_HANDLER_TYPE", 3L); // No I18N
                    setAttributeList.add(p);
                    String successMsg = rb.getString("admp.mgmt.mod_grp_attribs.statmsg.primary_group_success"); // No I18N
                    logger.log(Level.INFO, "Setting Primary Group  : " + groupSID + " :List : " + setAttributeList); // No I18N
                    try {
                        // The second write sets primaryGroupID on the computer itself; only when
                        // it succeeds does primaryGrp switch to the new name.
                        ADHandlerForMgmt.modifyUser(domainName, loginId, sid, dn, setAttributeList, new ArrayList(), null, null);
                        primaryGrp = primaryGroup;
                    } catch (LocalizedException le) {
                        Hashtable primaryGroupErrorDetails = new Hashtable();
                        primaryGroupErrorDetails.put("ERROR_MESSAGE", le.getMessage(rb)); // No I18N
                        primaryGroupErrorDetails.put("NATIVE_ERROR_MESSAGE", le.getMessage(rb)); // No I18N
                        handleErrorList.add(primaryGroupErrorDetails);
                        successMsg = "";
                        noOfFailure++;
                    } catch (Exception e) {
                        message.append(e.getMessage());
                        noOfFailure++;
                        successMsg = "";
                    }
                    String groupModifyStatusMessage = GroupErrorHandler.setPrimaryGroupStatusMessage(handleErrorList, successMsg, rb);
                    message.append(groupModifyStatusMessage);
                    logger.log(Level.INFO, "User Mgmt - Primary Group Message " + groupModifyStatusMessage); // No I18N
                    if (primaryGroup != null) {
                        modifiedMemberOfValues.add("<B>" + rb.getString("admp.common.attrib_disp_name.primary_group") + "</B> : <br/>" + primaryGroup);// No I18N
                    }
                } else {
                    //if no authorization
                    if (!authErrorMsg.toString().isEmpty()) {
                        // Denied actions form a comma-separated list, e.g. two denied stages give
                        // "A, B", which is later placed into the not-authorized message.
                        authErrorMsg.append(", ");
                    }
                    authErrorMsg.append(rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.set_as_primary_grp"));
                }
            }
            boolean removeAllGroup = false;
            // removeAllGroup stays set even when this stage is denied; it later stops the removal
            // stage from reloading memberships.
            if (isRemoveFromAllGroup != null && isRemoveFromAllGroup.equals("on")) {
                removeAllGroup = true;
                HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, MgmtActionIdConstants.COMPUTER_REMOVEFROMALLGROUP_ACTIONID, authObject);
                if (ClientUtil.checkAuthorization(domainVsIds, domainName, MgmtActionIdConstants.COMPUTER_REMOVEFROMALLGROUP_ACTIONID.longValue())
                        && HelpdeskUtil.isAuthorizedObject(dn, ouAndExcludeMapForAction)) {
                    // The request's remove targets are replaced by the memberships read below.
                    remGroupList = new ArrayList<>();
                    removeFromGroupNameList = new ArrayList<>();
                    removeOtherDomainGroups = new Hashtable<>();
                    isRemoveAllAuthorized = true;
                    noOfOperation++;
                    // Memberships are read from the computer's memberOf across the trusted domain
                    // list, so groups in other domains appear too. memberOf does not list the
                    // primary group, which is why its absence yields the message that the object
                    // belongs to no group other than the primary one.
                    ArrayList<Properties> domainList = DomainUtil.getTrustedDomainList(domainName, loginId, 2);
                    ArrayList ldapNamesArray = new ArrayList();
                    ldapNamesArray.add("memberOf");
                    Properties valuesProp = ADHandler.getObjectPropertiesWithMemberOfDN(domainName, loginId, dn, ldapNamesArray, true, domainList);

                    if (!valuesProp.isEmpty() && valuesProp.containsKey("memberOf")) {
                        ArrayList groupDNList = (ArrayList) valuesProp.get("memberOf");// No I18N
                        if (groupDNList != null) {
                            // The lookup is given the remove-all action and authObject. Each group
                            // it returns is struck from groupDNList, so after the loop groupDNList
                            // holds the memberships that did not come back, and a failed strike is
                            // logged as not authorized.
                            Hashtable groupProps = GroupHandler.getGroupsPropFromDN(domainName, loginId, (ArrayList<String>) groupDNList, MgmtActionIdConstants.COMPUTER_REMOVEFROMALLGROUP_ACTIONID, authObject, "cross-forest");
                            if (!groupProps.isEmpty()) {
                                for (Object o : groupProps.keySet()) {
                                    String key = (String) o;
                                    Properties prop = (Properties) groupProps.get(key);
                                    String groupDN = (String) prop.get("DISTINGUISHED_NAME");// No I18N
                                    String groupDomainName = (String) prop.get("DOMAIN_NAME");// No I18N
                                    if (!groupDNList.remove(groupDN)) {
                                        logger.log(Level.INFO, "Not Authorized Group- " + groupDN);// No I18N
                                    }
                                    // No GROUPTYPE bit check applies here: every other-domain
                                    // group returned goes to removeOtherDomainGroups.
                                    if (!groupDomainName.equalsIgnoreCase(domainName)) {
                                        ArrayList<String> tempList = removeOtherDomainGroups.get(groupDomainName);
                                        if (tempList == null) {
                                            tempList = new ArrayList<>();
                                            removeOtherDomainGroups.put(groupDomainName, tempList);
                                        }
                                        tempList.add(groupDN);
                                        continue;
                                    }
                                    String groupName = (String) prop.get("GROUP_NAME");// No I18N
                                    remGroupList.add(groupDN);
                                    removeFromGroupNameList.add(groupName);
                                }
                            }
                        }
                        // When nothing removable remains, the stage counts as failed, and the
                        // not-authorized text is added only if some memberships were held back.
                        // Example: the computer is in G1 and G2, the lookup returns neither,
                        // groupDNList keeps both, and the message says removal is not authorized.
                        if (removeFromGroupNameList.isEmpty() && removeOtherDomainGroups.isEmpty()) {
                            if (message.length() != 0) {
                                message.append(". ");
                            }
                            if (!groupDNList.isEmpty()) {
                                message.append(rb.getString("groupmanagement.messages.not_authorized_remove_group"));
                            }
                            noOfFailure++;
                        }
                    } else {
                        // With no memberOf value the stage fails with the text that the computer
                        // belongs to no group other than its primary group.
                        message.append(rb.getString("admp.workflow.view_request.stat_msg.user_not_part_of_any_group_other_than_primary"));
                        noOfFailure++;
                    }
                } else {
                    //if no authorization
                    if (!authErrorMsg.toString().isEmpty()) {
                        authErrorMsg.append(", ");
                    }
                    authErrorMsg.append(rb.getString("admp.mgmt.user_mgmt.grp_attribs.input.clear_existing_groups"));
                }
            }

            // processDelayedTasks receives all four target collections; when it reports a delayed
            // task, the immediate remove and add stages below are skipped.
            boolean isDelayedTask = processDelayedTasks(groupList, remGroupList, addToOtherDomainGroups, removeOtherDomainGroups, dn, sid, loginId);
            HashSet<String> userMemberOfDNList = null;
            int removeGroupCount = 0;
            int addGroupCount = 0;
            StringBuilder removeGroupStr = new StringBuilder();
            int removeFailCount = 0;
            // && binds tighter than ||, so removal is skipped when both remove collections are
            // empty or the task is delayed. Remove-all that found nothing, with the action
            // granted, still records an empty Removed audit line.
            if (remGroupList.isEmpty() && removeOtherDomainGroups.isEmpty() || isDelayedTask) {
                if (isRemoveFromAllGroup != null && isRemoveFromAllGroup.equals("on") && remGroupList.isEmpty() && removeOtherDomainGroups.isEmpty() && ClientUtil.checkAuthorization(domainVsIds, domainName, MgmtActionIdConstants.COMPUTER_REMOVEFROMALLGROUP_ACTIONID.longValue())) {
                    modifiedMemberOfValues.add("<B>" + rb.getString("admp.audit.display_text.removed") + "</B> : - <br/>");// No I18N
                }
            } else {
                // Copy taken before the list is trimmed to current memberships; it is restored at
                // the end of this branch, even when the stage is denied.
                ArrayList<String> tempRemGroupList = (ArrayList<String>) remGroupList.clone();
                HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, MgmtActionIdConstants.COMPUTER_REMOVEFROMGROUP_ACTIONID, authObject);
                // Either remove action is enough; the OU scope check is bypassed when remove-all
                // was authorized, since that path already checked the computer's DN.
                if ((ClientUtil.checkAuthorization(domainVsIds, domainName, MgmtActionIdConstants.COMPUTER_REMOVEFROMGROUP_ACTIONID.longValue())
                        || ClientUtil.checkAuthorization(domainVsIds, domainName, MgmtActionIdConstants.COMPUTER_REMOVEFROMALLGROUP_ACTIONID.longValue()))
                        && (isRemoveAllAuthorized || HelpdeskUtil.isAuthorizedObject(dn, ouAndExcludeMapForAction))) {
                    noOfOperation++;
                    ArrayList<Hashtable> handleErrorList = new ArrayList<>();
                    ArrayList list = new ArrayList();

                    Properties p = new Properties();
                    p.put("ATTRIB_VALUE", dn); // No I18N
                    p.put("ATTRIB_VALUE_COUNT", 1L); // No I18N
                    p.put("DATA_HANDLER_TYPE", 3L); // No I18N
                    p.put("ATTRIB_LDAP_NAME", "member"); // No I18N
                    p.put("DW_CONTROL_CODE", 4L); // No I18N
                    list.add(p);

                    boolean flag = false;
                    Properties remAddGrps = new Properties();
                    remAddGrps.put("removeFromGroup", remGroupList); // No I18N
                    // removeGroupCount is the requested count before non-members are filtered out,
                    // and it is the total given to the status message.
                    removeGroupCount = remGroupList.size();
                    logger.log(Level.INFO, "Modifying Group :RemoveFromGroup,  Domain Name : " + domainName + ", DNList : " + remGroupList + ", list : " + list);// No I18N
                    try {
                        // Current memberships come from the linked-attribute store, keyed by the
                        // unique id cached for the computer's OBJECT_GUID. This is skipped for
                        // remove-all, whose list was just read from memberOf.
                        if (result.containsKey("OBJECT_GUID") && !removeAllGroup) {
                            Long uniqueId = ObjectUVHCache.getInstance().getUniqueId((String) result.get("OBJECT_GUID"));
                            Long[] uniqueIds = new Long[]{uniqueId};
                            String[] column = new String[]{"MEMBEROF_DN"};
                            Hashtable<Long, ArrayList<Properties>> linkedAttrProp = LinkedAttributesUtil.getMemberOf(uniqueIds, CommonUtil.ADMIN_LOGIN_ID, domainName, column, LinkedAttributesUtil.ALL_TYPES, Boolean.FALSE, Boolean.TRUE, "default");

                            userMemberOfDNList = new HashSet<>();
                            ArrayList<Properties> Memberprops = linkedAttrProp.get(uniqueId);
                            for (int i = 0; i < Memberprops.size(); i++) {
                                Properties prop = Memberprops.get(i);
                                String memberDN = (String) prop.get("MEMBEROF_DN");
                                userMemberOfDNList.add(memberDN);
                            }
                        }
                        if (userMemberOfDNList != null) {
                            // Walks backwards so that remove(index) never shifts an unchecked
                            // element into an index already passed. Each target the computer is
                            // not in becomes a synthetic error entry, counts as a removal failure
                            // and is dropped from the write. Example: targets [A, B] with
                            // memberships {A} leave [A] and removeFailCount 1.
                            for (int index = remGroupList.size() - 1; index >= 0; index--) {
                                String groupDN = remGroupList.get(index);
                                if (!userMemberOfDNList.contains(groupDN)) {
                                    ArrayList error = new ArrayList();
                                    Hashtable hashtable = new Hashtable();
                                    hashtable.put("NATIVE_ERROR_MESSAGE", "Already a member"); // No I18N
                                    hashtable.put("ERROR_CODE", "80072035"); // No I18N
                                    error.add(hashtable);
                                    addErrorMsgDetails(handleErrorList, error);
                                    removeFailCount++;
                                    remGroupList.remove(index);
                                    customError = true;
                                }
                            }
                            remAddGrps.put("removeFromGroup", remGroupList); // No I18N
                        }
                    } catch (Exception ex) {
                        logger.log(Level.INFO, "User Mgmt - getting member of exception " + ex.getMessage());// No I18N
                    }
                    // If filtering removed every target, no write is made.
                    if (!remGroupList.isEmpty()) {
                        try {
                            // One call removes the computer from all remaining groups; per-group
                            // results are read back from the returned NativeError, where WARNING
                            // severity marks that group as failed.
                            NativeError errHdlr = ADHandlerForMgmt.modifyOrganizationGroup(domainName, loginId, sid, dn, new ArrayList(), null, remAddGrps, true);
                            for (int index = 0; index < remGroupList.size(); index++) {
                                String errorSeverity = errHdlr.getSeverityLevel(remGroupList.get(index));
                                if (errorSeverity != null && errorSeverity.equals("WARNING")) { // No I18N
                                    Hashtable errorDetails = errHdlr.getErrorDetails(remGroupList.get(index));
                                    if (errorDetails != null) {
                                        handleErrorList.add(errorDetails);
                                    }
                                    flag = Boolean.TRUE;
                                    removeFailCount++;
                                }
                            }
                        } catch (LocalizedException le) {
                            addErrorMsgDetails(handleErrorList, le.getErrorMsgList());
                            flag = true;
                            removeFailCount++;
                        } catch (Exception ex) {
                            message.append(ex.getMessage());
                            flag = true;
                            removeFailCount++;
                        }
                    }
                    // Any failed group marks the stage failed once, not once per group.
                    if (flag) {
                        noOfFailure++;
                    }
                    fillAttribs(list, "memberOf", removeFromGroupNameList); // No I18N
                    String ouPath = "";
                    // The Removed audit text lists the OU path of each DN still in remGroupList
                    // after filtering, comma separated; "-" is written when neither a same-domain
                    // name nor an other-domain group is present.
                    if (removeFromGroupNameList != null && !removeFromGroupNameList.isEmpty()) {
                        String defNC = DomainUtil.getDefaultNamingContext(domainName);
                        for (String removedGroup : remGroupList) {
                            if (removeGroupStr.length() > 0) {
                                removeGroupStr.append(", ");
                            }
                            ouPath = OUUtil.getOULocationProp(domainName, removedGroup, defNC).getProperty("OU_PATH");
                            removeGroupStr.append(ouPath);
                        }
                    } else if (removeOtherDomainGroups.isEmpty()) {
                        removeGroupStr.append("-");
                    }
                    boolean isRemCrossDomainError = false;
                    int removeCrossDomainSize = 0;
                    // Cross-domain removals run only when delayedTaskDO is empty, and count as
                    // their own operation.
                    if (!removeOtherDomainGroups.isEmpty() && delayedTaskDO.isEmpty()) {
                        noOfOperation++;
                        // The computer's SID and forest id are looked up once; each target
                        // domain's forest id then decides whether the removal is cross-forest.
                        String objSid = UserMgmtUtil.getSIDFromDN(domainName, dn);
                        Long forestId = ForestHandler.getForestId(domainName);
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
                                // Counted before the attempt, so the status total includes groups
                                // whose removal fails.
                                removeCrossDomainSize++;
                                try {
                                    // Each group is removed on its own, so one failure does not
                                    // stop the rest; only successes reach removeGroupStr.
                                    FcExecuteFormFlow.removeCrossDomainMemberShip(loginId, objSid, groupDomain, otherDomainGroupList, groupDN, dn, isCrossForest);
                                    ouPath = OUUtil.getOULocationProp(groupDomain, groupDN, defNC).getProperty("OU_PATH");
                                    if (removeGroupStr.length() > 0) {
                                        removeGroupStr.append(", ");
                                    }
                                    removeGroupStr.append(ouPath);
                                } catch (LocalizedException le) {
                                    addErrorMsgDetails(handleErrorList, le.getErrorMsgList());
                                    isRemCrossDomainError = true;
                                    removeFailCount++;
                                } catch (Exception ex) {
                                    message.append(ex.getMessage());
                                    isRemCrossDomainError = true;
                                    removeFailCount++;
                                }
                            }
                        }
                    }
                    if (isRemCrossDomainError) {
                        noOfFailure++;
                    }
                    // The status message is built only when there is audit text; its total is the
                    // same-domain requested count plus the cross-domain attempts, e.g. 3 + 2 = 5,
                    // with removeFailCount failures.
                    if (removeGroupStr.length() > 0) {
                        String groupModifyStatusMessage = GroupErrorHandler.handleModifyGroupError(handleErrorList, (removeGroupCount + removeCrossDomainSize), rb, removeFromGroupNameList, primaryGrp, "remove", removeFailCount); // No I18N
                        if (message.length() > 0) {
                            message.append(" ");
                        }
                        message.append(groupModifyStatusMessage);
                        logger.log(Level.INFO, "User Mgmt - Remove from Group Message " + groupModifyStatusMessage); // No I18N
                        modifiedMemberOfValues.add("<B>" + rb.getString("admp.audit.display_text.removed") + "</B> : <br/>" + removeGroupStr); // No I18N
                    }
                } else {
                    //if no authorization
                    if (!authErrorMsg.toString().isEmpty()) {
                        authErrorMsg.append(", ");
                    }
                    authErrorMsg.append(rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.rem_frm_grp"));
                }
                remGroupList = (ArrayList<String>) tempRemGroupList.clone();
            }
            StringBuilder addedGroupsStr = new StringBuilder();
            int errorFlag = 0;
            // Additions need at least one same-domain or other-domain target and no delayed task.
            if ((!groupList.isEmpty() || !addToOtherDomainGroups.isEmpty()) && !isDelayedTask) {
                // tempGrpList is groupList without the primary group's DN; it decides whether a
                // same-domain write is needed and becomes the restored list afterwards.
                ArrayList<String> tempGrpList = (ArrayList<String>) groupList.clone();
                tempGrpList.remove(pgGrpDN);
                HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, MgmtActionIdConstants.COMPUTER_ADDTOGROUP_ACTIONID, authObject);
                if (ClientUtil.checkAuthorization(domainVsIds, domainName, MgmtActionIdConstants.COMPUTER_ADDTOGROUP_ACTIONID.longValue())
                        && HelpdeskUtil.isAuthorizedObject(dn, ouAndExcludeMapForAction)) {
                    noOfOperation++;

                    ArrayList list = new ArrayList();
                    ArrayList<Hashtable> handleErrorList = new ArrayList<>();
                    Properties p = new Properties();
                    p.put("ATTRIB_VALUE", groupList); // No I18N
                    p.put("ATTRIB_VALUE_COUNT", (long) groupList.size()); // No I18N
                    p.put("DATA_HANDLER_TYPE", 1L); // No I18N
                    p.put("ATTRIB_LDAP_NAME", "member"); // No I18N
                    p.put("DW_CONTROL_CODE", 3L); // No I18N
                    list.add(p);
                    // addGroupCount is taken before groups that already hold the computer are
                    // filtered out.
                    addGroupCount = groupList.size();
                    try {
                        // Reuses the membership set from the removal stage when it was loaded
                        // there, so it reflects memberships read before this computer's removals
                        // ran; otherwise it is loaded the same way.
                        if (userMemberOfDNList == null && result.containsKey("OBJECT_GUID")) {
                            Long uniqueId = ObjectUVHCache.getInstance().getUniqueId((String) result.get("OBJECT_GUID"));
                            Long[] uniqueIds = new Long[]{uniqueId};
                            String[] column = new String[]{"MEMBEROF_DN"};
                            Hashtable<Long, ArrayList<Properties>> linkedAttrProp = LinkedAttributesUtil.getMemberOf(uniqueIds, CommonUtil.ADMIN_LOGIN_ID, domainName, column, LinkedAttributesUtil.ALL_TYPES, Boolean.FALSE, Boolean.TRUE, "default");
                            userMemberOfDNList = new HashSet<>();
                            ArrayList<Properties> Memberprops = linkedAttrProp.get(uniqueId);
                            for (int i = 0; i < Memberprops.size(); i++) {
                                Properties prop = Memberprops.get(i);
                                String memberDN = (String) prop.get("MEMBEROF_DN");
                                userMemberOfDNList.add(memberDN);
                            }
                        }
                        if (userMemberOfDNList != null) {
                            // Walks backwards as in removal; groups already holding the computer
                            // become synthetic errors, count in errorFlag and are dropped from the
                            // write. Example: targets [A, B, C] with A already a member leave [B,
                            // C] and errorFlag 1.
                            for (int index = groupList.size() - 1; index >= 0; index--) {
                                String groupDN = groupList.get(index);
                                if (userMemberOfDNList.contains(groupDN)) {
                                    ArrayList error = new ArrayList();
                                    Hashtable hashtable = new Hashtable();
                                    hashtable.put("NATIVE_ERROR_MESSAGE", "Already a member"); // No I18N
                                    hashtable.put("ERROR_CODE", "80071392"); // No I18N
                                    error.add(hashtable);
                                    addErrorMsgDetails(handleErrorList, error);
                                    errorFlag++;
                                    groupList.remove(index);
                                    customError = true;
                                }
                            }
                        }
                    } catch (Exception ex) {
                        logger.log(Level.INFO, "User Mgmt - getting member of exception " + ex.getMessage());// No I18N
                    }
                    // The write is skipped when the primary group was the only same-domain target,
                    // since the primary group stage writes that membership itself, or when
                    // filtering emptied the list.
                    if (tempGrpList.size() > 0 && groupList.size() > 0) {
                        logger.log(Level.INFO, "Modifying Group :AddToGroup,  Domain Name : " + domainName + ", DNList : " + groupList + ", list: " + list);// No I18N
                        try {
                            // groupList may still include pgGrpDN here when other groups are
                            // present.
                            NativeError errHdlr = ADHandlerForMgmt.modifyGroup(domainName, loginId, sid, dn, new ArrayList(), groupList, true);
                            for (int index = 0; index < groupList.size(); index++) {
                                String errorSeverity = errHdlr.getSeverityLevel(groupList.get(index));
                                if (errorSeverity != null && errorSeverity.equals("WARNING")) { // No I18N
                                    Hashtable errorDetails = errHdlr.getErrorDetails(groupList.get(index));
                                    if (errorDetails != null) {
                                        handleErrorList.add(errorDetails);
                                    }
                                    errorFlag++;
                                }
                            }
                        } catch (LocalizedException le) {
                            addErrorMsgDetails(handleErrorList, le.getErrorMsgList());
                            noOfFailure++;
                            errorFlag++;
                        } catch (Exception ex) {
                            message.append(ex.getMessage());
                            noOfFailure++;
                            ex.printStackTrace();
                            errorFlag++;
                        }
                    }

                    // errorFlag counts already-member drops, warnings and exceptions, and is
                    // compared with the groups left after filtering. Example: targets [B, C],
                    // neither already a member, both return WARNING, so errorFlag 2 equals size 2
                    // and the stage counts as failed.
                    if (groupList.size() == errorFlag) {
                        noOfFailure++;
                    }

                    fillAttribs(list, "memberOf", addToGroupNameList);// No I18N
                    String ouPath = "";
                    // The Added audit text lists the OU path of each DN left in groupList after
                    // filtering; "-" is written when there are no same-domain names and no
                    // other-domain targets.
                    if (addToGroupNameList != null && !addToGroupNameList.isEmpty()) {
                        String defNC = DomainUtil.getDefaultNamingContext(domainName);
                        for (String addedGroup : groupList) {
                            if (addedGroupsStr.length() > 0) {
                                addedGroupsStr.append(", ");
                            }
                            ouPath = OUUtil.getOULocationProp(domainName, addedGroup, defNC).getProperty("OU_PATH");
                            addedGroupsStr.append(ouPath);
                        }
                    } else if (addToOtherDomainGroups.isEmpty()) {
                        addedGroupsStr.append("-");
                    }
                    // Cross-domain additions also require delayedTaskDO to be empty;
                    // addedGroupsStr is passed to that call, and each non-empty error table it
                    // returns adds one to errorFlag.
                    if (!addToOtherDomainGroups.isEmpty() && delayedTaskDO.isEmpty()) {
                        Hashtable<String, Hashtable> errList = FcExecuteFormFlow.addToCrossDomainGroups(addToOtherDomainGroups, domainName, loginId, dn, addedGroupsStr, rb);
                        Enumeration<String> enumeration = errList.keys();
                        while (enumeration.hasMoreElements()) {
                            String grpDN = enumeration.nextElement();
                            Hashtable errMsg = errList.get(grpDN);
                            if (errMsg != null && !errMsg.isEmpty()) {
                                errorFlag++;
                                handleErrorList.add(errMsg);
                            }
                        }
                    }

                    // The Added audit line is written whenever this stage ran; the status total is
                    // the same-domain requested count plus crossDomainSize.
                    modifiedMemberOfValues.add("<B>" + rb.getString("admp.audit.display_text.added") + "</B> : <br/>" + addedGroupsStr); // No I18N
                    String groupModifyStatusMessage = GroupErrorHandler.handleModifyGroupError(handleErrorList, (addGroupCount + crossDomainSize), rb, removeFromGroupNameList, primaryGrp, "add", errorFlag); // No I18N
                    if (message.length() > 0) {
                        message.append(" ");
                    }
                    message.append(groupModifyStatusMessage);
                } else {
                    //if no authorization
                    if (!authErrorMsg.toString().isEmpty()) {
                        authErrorMsg.append(", ");
                    }
                    authErrorMsg.append(rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.add_to_group"));
                }
                // The primary group DN is appended back at the end, so groupList may change order
                // between computers; if pgGrpDN is empty, nothing is appended.
                groupList = (ArrayList<String>) tempGrpList.clone();
                if (!pgGrpDN.isEmpty()) {
                    groupList.add(pgGrpDN);
                }
            }

            // A single member-style audit property carries the HTML lines gathered from all
            // stages.
            Properties p = new Properties();
            p.put("ATTRIB_VALUE", modifiedMemberOfValues); // No I18N
            p.put("ATTRIB_VALUE_COUNT", (long) modifiedMemberOfValues.size()); // No I18N
            p.put("DATA_HANDLER_TYPE", 3L); // No I18N
            p.put("ATTRIB_LDAP_NAME", "member"); // No I18N
            p.put("DW_CONTROL_CODE", 4L); // No I18N
            modifyMembersList.add(p);
            fillAttribs(modifyMembersList, "memberOf", modifiedMemberOfValues);

        } catch (Exception e) {
            logger.log(Level.INFO, "Exception Message " + e.getMessage());
            e.printStackTrace();
            // An unexpected exception counts as one more failure unless the failures already reach
            // the number of operations started.
            if (noOfFailure < noOfOperation) {
                noOfFailure++;
            }
        }

        // The prefix is chosen in order. When all stages failed, including when none started (0
        // equals 0), the unable-to-modify text comes first. With no failure and no membership
        // mismatch, the gathered text is replaced by the success text. Otherwise the partial text
        // comes first.
        if (noOfFailure == noOfOperation) {
            message.insert(0, rb.getString("client.computermanagement.ModifyComputersGeneral.unable_to_modify_the_computer_error"));
        } else if (noOfFailure == 0 && !customError) {
            message = new StringBuilder(rb.getString("admp.mgmt.common.statmsg.successfully_modified"));
        } else if (noOfFailure < noOfOperation) {
            message.insert(0, rb.getString("admp.mgmt.common.statmsg.partially_modified") + ". ");
        }

        logger.log(Level.INFO, "Computer Mgmt - Modify Group Attributes Message message " + message.toString()); // No I18N

        // Denied actions are appended after the prefix, so they appear even after the success
        // text.
        if (!authErrorMsg.toString().isEmpty()) {
            message.append(MessageFormat.format(rb.getString("mgmt.messages.not_authorized_following_operation"), authErrorMsg.toString()));
        }
        /**
         * TO avoid Data Trimed in Audit if error message is greater than size
         *
         */
        if (message.length() > 1000) {
            // Over 1000 chars the text is cut: e.g. 1200 chars become the first 995 plus " ...",
            // 999 in all. The delayed-task note below is appended after the cut, so it is always
            // kept whole.
            message.setLength(995);
            message.append(" ...");
        }
        // The delayed-task note is added only when a delayed task record exists.
        if (delayedTaskDO != null && !delayedTaskDO.isEmpty()) {
            message.append(rb.getString("admp.mgmt.delayed_task.audit_msg"));
        }
        try {
            // Audit failures are only printed, so the status message is still returned.
            TechAuditAPI.getInstance().auditComputerModification(loginId, rb.getString("admp.mgmt.user_mgmt.mgmtname.group_attribs"), getValue(result, 3001), domainName, modifyMembersList, new ArrayList(), new ArrayList(), message.toString(), ((Long) audit_info.get("object_id")), auditDataObj, rb);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // addDelayedTask is given the object_id used in the audit record.
        addDelayedTask((Long) audit_info.get("object_id"));
        return message.toString();
    }

    /**
     * Copies each entry of a native error list into the handler list, casting it to Hashtable;
     * null or empty input adds nothing.
     */
    private void addErrorMsgDetails(ArrayList<Hashtable> handlerErrorMsgList, ArrayList nativeErrorMsgList) {
        if (nativeErrorMsgList != null && !nativeErrorMsgList.isEmpty()) {
            for (int count = 0; count < nativeErrorMsgList.size(); count++) {
                handlerErrorMsgList.add((Hashtable) nativeErrorMsgList.get(count));
            }
        }
    }

    /**
     * Populates the include and exclude group ou
     */
    @Override
    public void populateIncludedAndExcludedGroup(String domainName, Long loginId) {
        // Reads the included and excluded group OU lists from HelpdeskUtil into the inherited
        // fields; a missing key leaves that field null.
        Hashtable includeExcludeGroupOUMap = HelpdeskUtil.getIncludeExcludeGroupOUMap(loginId, domainName);
        this.groupIncludeList = (ArrayList<String>) includeExcludeGroupOUMap.get("INCLUDED_GROUPOU");// No I18N
        this.groupExcludeList = (ArrayList<String>) includeExcludeGroupOUMap.get("EXCLUDED_GROUPOU");// No I18N
    }
}
