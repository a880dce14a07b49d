/*
 * Applies organization-attribute and group-membership changes to a group object and records the
 * result in the audit log. setTaskCommonValues must run first. It resets the four membership
 * fields and splits the requested add and remove groups into same-domain DNs and per-domain
 * cross-domain lists, and it records the action ids involved. Each modifyUser call then reads
 * those fields: it checks delegation, can expand "remove from all groups" from the object's
 * memberOf, and makes one native call for attributes and same-domain removals. It then handles
 * additions and cross-domain groups separately and builds the status text and the audited
 * attribute list. setEmptyFieldsMessage only maps four form attributes to their labels.
 */
package com.adventnet.sym.adsm.common.webclient.groups;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.ForestHandler;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.NativeError;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.reports.GroupHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import com.adventnet.sym.adsm.common.webclient.layout.FcExecuteFormFlow;
import com.adventnet.sym.adsm.common.webclient.model.BeanMap;
import com.adventnet.sym.adsm.common.webclient.reports.ReportBean;
import com.adventnet.sym.adsm.common.webclient.usermanagement.MgmtActionIdConstants;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.common.webclient.util.MgmtUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;

/**
 * Relies on the superclass fields domainName, domainVsIds, authObject, rb, logger, delayedTaskDO,
 * groupIncludeList, groupExcludeList and actionIdList, none of which is declared here.
 */
public class ModifyOrganizationGroupListener extends ModifyGroupListener {

    /**
     * Same-domain group DNs that the object should join; filled by setTaskCommonValues and read by
     * each modifyUser call, which may take the object's own DN out of it for the length of that
     * call.
     */
    private ArrayList<String> addToGroupList = new ArrayList<String>();
    /**
     * Same-domain group DNs to leave; modifyUser replaces the list when remove-all mode is on.
     */
    private ArrayList<String> removeFromGroupList = new ArrayList<String>();
    /**
     * Cross-domain removals keyed by the group's domain name, each value a list of group DNs.
     */
    private Hashtable<String, ArrayList<String>> removeOtherDomainGroups = new Hashtable<String, ArrayList<String>>();
    /**
     * Cross-domain additions keyed by domain name; values keep the full lookup Properties because
     * the audit step later reads DISTINGUISHED_NAME from them.
     */
    private Hashtable<String, ArrayList<Properties>> addToOtherDomainGroups = new Hashtable<String, ArrayList<Properties>>();

    public ModifyOrganizationGroupListener() {
        // The report id is set only here; no other method in this class changes it.
        reportId = 4004;
    }

    /**
     * Gives every field a fresh collection so that no group carries over from an earlier task.
     */
    private void init() {
        addToGroupList = new ArrayList<String>();
        removeFromGroupList = new ArrayList<String>();
        removeOtherDomainGroups = new Hashtable<String, ArrayList<String>>();
        addToOtherDomainGroups = new Hashtable<String, ArrayList<Properties>>();
    }

    @Override
    public void setTaskCommonValues(ReportBean bean) {
        // Reset first so lists from an earlier bean do not mix with this one.
        init();
        // 1053 is added with each membership step, so it appears twice when both a removal and an
        // addition are requested.
        actionIdList = new ArrayList<String>();
        ArrayList<String> addToGroupSidList = new ArrayList<String>();
        ArrayList<String> removeFromGroupSidList = new ArrayList<String>();

        BeanMap props = (BeanMap) bean.get("props");

        // Both maps are keyed by group SID; only the keys are used and the names are ignored.
        final Hashtable addToGroupSidVsNameMap = (Hashtable) props.get("addToGroupSidVsNameMap");
        final Hashtable removeFromGroupSidVsNameMap = (Hashtable) props.get("removeFromGroupSidVsNameMap");
        // Only the exact value "on" selects remove-all mode; null or any other value falls through
        // to the explicit remove list.
        final String isRemoveFromAllGroup = (String) props.get("isRemoveAllGroup");

        if (addToGroupSidVsNameMap != null && addToGroupSidVsNameMap.size() > 0) {
            Enumeration groupMapKeys = addToGroupSidVsNameMap.keys();
            while (groupMapKeys.hasMoreElements()) {
                String groupSid = (String) groupMapKeys.nextElement();
                addToGroupSidList.add(groupSid);
            }
        }

        if (removeFromGroupSidVsNameMap != null && removeFromGroupSidVsNameMap.size() > 0) {
            Enumeration groupMapKeys = removeFromGroupSidVsNameMap.keys();
            while (groupMapKeys.hasMoreElements()) {
                String groupSid = (String) groupMapKeys.nextElement();
                removeFromGroupSidList.add(groupSid);
            }
        }
        // In remove-all mode the explicit remove list is ignored; modifyUser resolves the groups
        // later from the object's memberOf.
        if (isRemoveFromAllGroup != null && isRemoveFromAllGroup.equals("on")) {
            removeOtherDomainGroups = new Hashtable<String, ArrayList<String>>();
            actionIdList.add("1101");
            actionIdList.add("1053");
        } else if (!removeFromGroupSidList.isEmpty()) {
            // Looks the SIDs up to get each group's domain, DN and type; the action ids below are
            // recorded even when the lookup returns nothing.
            Hashtable<String, Properties> removeFromGroupProps = GroupHandler.getGroupPropsFromSid(removeFromGroupSidList);
            if (!removeFromGroupProps.isEmpty()) {
                ArrayList<String> tempList;
                for (String key : removeFromGroupProps.keySet()) {
                    Properties grpProps = removeFromGroupProps.get(key);
                    String groupDomain = grpProps.getProperty("DOMAIN_NAME");
                    String groupDN = grpProps.getProperty("DISTINGUISHED_NAME");
                    // parseInt throws when GROUPTYPE is missing or not numeric, and the exception
                    // leaves this method.
                    int groupType = Integer.parseInt(grpProps.getProperty("GROUPTYPE"));
                    // Compares with the inherited domainName, ignoring case; a group in
                    // child.example.com while domainName is example.com goes under the key
                    // child.example.com.
                    if (!groupDomain.equalsIgnoreCase(domainName)) {
                        // A cross-domain group is dropped when the lowest bit of its type is set:
                        // for GROUPTYPE 5, 5 & 1 gives 1 and the group is skipped, while for 4 the
                        // result is 0 and the DN is kept.
                        if ((groupType & 1) != 1) {
                            tempList = removeOtherDomainGroups.get(groupDomain);
                            if (tempList == null) {
                                tempList = new ArrayList();
                                removeOtherDomainGroups.put(groupDomain, tempList);
                            }
                            tempList.add(groupDN);
                        }
                    } else {
                        // Same-domain groups are kept whatever their type.
                        removeFromGroupList.add(groupDN);
                    }
                }
            }
            actionIdList.add("1099");
            actionIdList.add("1053");
        }

        if (!addToGroupSidList.isEmpty()) {
            ArrayList<Properties> tempList;
            // Uses the same split as removals, but a same-domain group is stored under the lookup
            // map's key, and a cross-domain group keeps its whole Properties.
            Hashtable<String, Properties> addToGroupProps = GroupHandler.getGroupPropsFromSid(addToGroupSidList);
            if (!addToGroupProps.isEmpty()) {
                for (String groupDN : addToGroupProps.keySet()) {
                    Properties grpProps = addToGroupProps.get(groupDN);
                    String groupDomain = grpProps.getProperty("DOMAIN_NAME");
                    int groupType = Integer.parseInt(grpProps.getProperty("GROUPTYPE"));
                    if (!groupDomain.equalsIgnoreCase(domainName)) {
                        if ((groupType & 1) != 1) {
                            tempList = addToOtherDomainGroups.get(groupDomain);
                            if (tempList == null) {
                                tempList = new ArrayList();
                                addToOtherDomainGroups.put(groupDomain, tempList);
                            }
                            tempList.add(grpProps);
                        }
                    } else {
                        addToGroupList.add(groupDN);
                    }
                }
            }
            actionIdList.add("1097");
            actionIdList.add("1053");
        }
    }

    /**
     * Applies the prepared changes to one group row and returns the status text, which is also
     * audited. The steps run in a fixed order: the delegation check, the optional remove-all
     * expansion, the removal authorization and cross-domain removals, one native modify call, and
     * then the additions. The parameter domainName hides the field used by setTaskCommonValues. An
     * exception outside the inner try is only printed, and the method then returns whatever
     * retMessage held, possibly still empty.
     */
    @Override
    public String modifyUser(Hashtable result, ArrayList attributeList, ReportBean bean, String domainName, Long loginId, Hashtable audit_info, DataObject auditDataObj) {
        // Without the right to modify organization attributes in this domain, the method returns
        // at once and nothing is changed or audited.
        if (!ClientUtil.checkAuthorization(domainVsIds, domainName, new long[]{MgmtActionIdConstants.MODIFY_GROUP_ORG_ATTRIBUTES.longValue()})) {
            return rb.getString("admp.mgmt.common.statmsg.access_denied");
        }
        // message gathers the status shown to the user, and authErrorMsg gathers a comma-separated
        // list of the actions the operator was denied; both feed the final text.
        StringBuffer message = new StringBuffer();
        StringBuffer authErrorMsg = new StringBuffer();
        String retMessage = "";
        // Set when the group's own DN was in the add list, so that the finally block can restore
        // it.
        String selfDN = null;
        try {
            logger.log(Level.INFO, "Calling Modify User in the ModifyOrganizationGroupListener");
            ArrayList list = new ArrayList();
            // OU paths of removed groups, collected only for the audit entry.
            ArrayList fullRemoveGroupList = new ArrayList();
            // Once true, the closing status is neither success nor partial, but later steps still
            // run.
            boolean hasError = false;
            // Holds removeFromGroup, a list of same-domain DNs, and isAllGrpsAuth=false when some
            // groups could not be authorized; it is passed to the native modify call and read
            // again for the status and the audit.
            Properties remAddGrps = new Properties();

            try {

                // The values read under these keys are used as the object's SID and DN throughout.
                String sid = getValue(result, 2023);
                String dn = getValue(result, 2003);
                BeanMap props = (BeanMap) bean.get("props");
                String isRemoveAllGrps = (String) props.get("isRemoveAllGroup");
                // The object must lie in the operator's delegated OUs and pass the group include
                // and exclude lists; otherwise only a not-authorized message is set and nothing is
                // changed, though the audit still runs.
                HashMap ouAndExcludeMapForBulkMgmtAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, MgmtActionIdConstants.MODIFY_GROUP_ORG_ATTRIBUTES, authObject);
                if (!HelpdeskUtil.isAuthorizedGroup(groupIncludeList, groupExcludeList, ouAndExcludeMapForBulkMgmtAction, loginId, dn)) {
                    message.append(rb.getString("groupmanagement.messages.not_authorized_group"));
                } else {
                    // The DN is escaped once here; every later lookup, comparison with
                    // addToGroupList and modify call uses the escaped form.
                    dn = CommonUtil.escapeDN(dn);
                    // list receives the native attribute changes; it is audited later and also
                    // decides which remove-all status text is chosen.
                    list = GroupMgmtUtil.getOrganizationNativeProps(bean, result, domainName, domainVsIds, dn, authErrorMsg, authObject, rb, actionIdList);
                    logger.log(Level.INFO, "Starts Modifying the Group,Sid: " + sid + "dn: " + dn);
                    logger.log(Level.FINE, "bean list: " + bean);
                    // When this returns true, the immediate remove and add blocks below are
                    // skipped; the remove-all expansion and the first native modify call still
                    // run.
                    boolean isDelayedTask = processDelayedTasks(addToGroupList, removeFromGroupList, addToOtherDomainGroups, removeOtherDomainGroups, dn, sid, loginId);
                    // Remove-all mode discards the explicit lists and rebuilds them from the
                    // object's current memberOf.
                    if ("on".equalsIgnoreCase(isRemoveAllGrps)) {
                        removeFromGroupList = new ArrayList();
                        removeOtherDomainGroups = new Hashtable<String, ArrayList<String>>();
                        ArrayList<String> authorizedGrouplistProps;
                        HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, MgmtActionIdConstants.GROUP_REMOVEFROMALLGROUP_ACTIONID, authObject);
                        // Requires both the remove-from-all-groups right in this domain and the
                        // object lying inside the OUs delegated for that action.
                        if (ClientUtil.checkAuthorization(domainVsIds, domainName, MgmtActionIdConstants.GROUP_REMOVEFROMALLGROUP_ACTIONID.longValue()) && HelpdeskUtil.isAuthorizedObject(dn, ouAndExcludeMapForAction)) {
                            Properties valuesProp;
                            ArrayList ldapNamesArray = new ArrayList<String>();
                            ldapNamesArray.add("memberOf");

                            // Trusted domains are passed so that memberOf values in other domains
                            // can be resolved.
                            ArrayList<Properties> domainList = DomainUtil.getTrustedDomainList(domainName, loginId, 2);
                            valuesProp = ADHandler.getObjectPropertiesWithMemberOfDN(domainName, loginId, dn, ldapNamesArray, true, domainList);

                            if (!valuesProp.isEmpty() && valuesProp.containsKey("memberOf")) {
                                authorizedGrouplistProps = new ArrayList<String>();
                                // The HashSet drops duplicate DNs, which leaves the list order
                                // arbitrary.
                                ArrayList groupDNList = new ArrayList<String>(new HashSet((ArrayList) valuesProp.get("memberOf")));
                                Hashtable groupProps;
                                if (groupDNList != null) {
                                    // Only groups returned by this lookup count as authorized, and
                                    // each one found is taken out of groupDNList. For memberOf {A,
                                    // B, C} with A and B returned, groupDNList ends as [C], which
                                    // are the memberships left untouched.
                                    groupProps = GroupHandler.getGroupsPropFromDN(domainName, loginId, groupDNList, MgmtActionIdConstants.GROUP_REMOVEFROMALLGROUP_ACTIONID, authObject, "cross-forest");
                                    if (!groupProps.isEmpty()) {
                                        for (Object o : groupProps.keySet()) {
                                            String key = (String) o;
                                            Properties prop = (Properties) groupProps.get(key);
                                            String groupDN = (String) prop.get("DISTINGUISHED_NAME");
                                            String groupDomainName = (String) prop.get("DOMAIN_NAME");
                                            groupDNList.remove(groupDN);
                                            // Groups in another domain go to the cross-domain map
                                            // for separate removal; same-domain groups travel to
                                            // the native modify call through remAddGrps.
                                            if (!groupDomainName.equalsIgnoreCase(domainName)) {
                                                ArrayList<String> tempList = removeOtherDomainGroups.get(groupDomainName);
                                                if (tempList == null) {
                                                    tempList = new ArrayList();
                                                    removeOtherDomainGroups.put(groupDomainName, tempList);
                                                }
                                                tempList.add(groupDN);
                                            } else {
                                                authorizedGrouplistProps.add(groupDN);
                                            }
                                        }
                                    }
                                }
                                // Stored even when empty, so the status step can tell that no
                                // authorized group was found.
                                remAddGrps.put("removeFromGroup", authorizedGrouplistProps);
                                removeFromGroupList.addAll(authorizedGrouplistProps);

                                // Nothing was authorized: if unauthorized groups remain, the whole
                                // request is marked not authorized.
                                if (authorizedGrouplistProps.isEmpty() && removeOtherDomainGroups.isEmpty()) {
                                    if (message.length() != 0) {
                                        message.append(". ");
                                    }
                                    if (!groupDNList.isEmpty()) {
                                        remAddGrps.put("isAllGrpsAuth", Boolean.FALSE);
                                        message.append(rb.getString("groupmanagement.messages.not_authorized_remove_group"));
                                    }
                                } else if (!groupDNList.isEmpty()) {
                                    remAddGrps.put("isAllGrpsAuth", Boolean.FALSE);
                                    message.append(rb.getString("groupmanagement.messages.not_authorized_few_remove_group"));
                                    logger.log(Level.INFO, rb.getString("groupmanagement.messages.not_authorized_remove_group") + " : " + groupDNList.toString());
                                }
                            } else {
                                // Without a memberOf value there is nothing to remove; the empty
                                // list keeps the later audit and status steps consistent.
                                message.append(rb.getString("admp.workflow.view_request.stat_msg.group_not_part_of_any_group"));
                                remAddGrps.put("removeFromGroup", new ArrayList<String>());
                            }
                        } else {
                            // Denied actions are joined with commas for the final not-authorized
                            // message.
                            if (!authErrorMsg.toString().isEmpty()) {
                                authErrorMsg.append(", ");
                            }
                            authErrorMsg.append(rb.getString("admp.mgmt.user_mgmt.grp_attribs.input.clear_existing_groups"));
                        }
                    }
                    // Runs only when something is to be removed and the work was not delayed.
                    if ((!removeFromGroupList.isEmpty() || !removeOtherDomainGroups.isEmpty()) && !isDelayedTask) {
                        HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, MgmtActionIdConstants.GROUP_REMOVEFROMGROUP_ACTIONID, authObject);
                        if (ClientUtil.checkAuthorization(domainVsIds, domainName, MgmtActionIdConstants.GROUP_REMOVEFROMGROUP_ACTIONID.longValue()) && HelpdeskUtil.isAuthorizedObject(dn, ouAndExcludeMapForAction)) {
                            if (!removeFromGroupList.isEmpty()) {
                                // In remove-all mode this stores again the list that is already
                                // there; otherwise it stores the explicit same-domain removals.
                                remAddGrps.put("removeFromGroup", removeFromGroupList);
                            }
                            // The paths are recorded here, before the native modify call that
                            // receives remAddGrps, so the audit lists the requested same-domain
                            // removals.
                            String grpDefNC = DomainUtil.getDefaultNamingContext(domainName);
                            if (remAddGrps.containsKey("removeFromGroup")) {
                                for (Object grpDN : (ArrayList) remAddGrps.get("removeFromGroup")) {
                                    String ouPath = OUUtil.getOULocationProp(domainName, (String) grpDN, grpDefNC).getProperty("OU_PATH");
                                    fullRemoveGroupList.add(ouPath);
                                }
                            }
                            // Cross-domain removals run only when no delayed task data is held,
                            // and each group is removed on its own.
                            if (!removeOtherDomainGroups.isEmpty() && delayedTaskDO.isEmpty()) {
                                // The object's SID and forest are looked up once and reused for
                                // every domain.
                                String objSid = UserMgmtUtil.getSIDFromDN(domainName, dn);
                                Long forestId = ForestHandler.getForestId(domainName);

                                String groupDomain;
                                ArrayList<String> crossDomainList;
                                ArrayList otherDomainGroupList;
                                String defNC;
                                Long tempForestId;
                                boolean isCrossForest;
                                Enumeration e = removeOtherDomainGroups.keys();
                                while (e.hasMoreElements()) {
                                    groupDomain = (String) e.nextElement();
                                    crossDomainList = removeOtherDomainGroups.get(groupDomain);
                                    defNC = DomainUtil.getDefaultNamingContext(groupDomain);
                                    // The target domain's group list is fetched once per domain
                                    // and shared by all of that domain's groups.
                                    otherDomainGroupList = UserMgmtUtil.getGroupList(loginId, defNC);
                                    //checking forest id for group domain
                                    tempForestId = ForestHandler.getForestId(groupDomain);
                                    // The removal is treated as cross-forest unless both domains
                                    // report the same forest id.
                                    isCrossForest = true;
                                    if (forestId.equals(tempForestId)) {
                                        isCrossForest = false;
                                    }

                                    for (String groupDN : crossDomainList) {
                                        try {
                                            // Only removals that report success are added to the
                                            // audit list. A LocalizedException is shown to the
                                            // user. Any other exception is logged and reported as
                                            // a failure, and processing continues with the next
                                            // group.
                                            if (FcExecuteFormFlow.removeCrossDomainMemberShip(loginId, objSid, groupDomain, otherDomainGroupList, groupDN, dn, isCrossForest)) {
                                                String ouPath = OUUtil.getOULocationProp(groupDomain, groupDN, defNC).getProperty("OU_PATH");
                                                fullRemoveGroupList.add(ouPath);
                                            }
                                        } catch (LocalizedException le) {
                                            message.append(le.getMessage());
                                            hasError = true;
                                        } catch (Exception ex) {
                                            logger.log(Level.SEVERE, "Exception while removing group: " + groupDN, ex);
                                            message.append(rb.getString("groupmanagement.messages.unable_to_modify"));
                                            hasError = true;
                                        }
                                    }
                                }
                            }
                        } else {
                            if (!authErrorMsg.toString().isEmpty()) {
                                authErrorMsg.append(", ");
                            }
                            authErrorMsg.append(rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.rem_frm_grp"));
                        }
                    }
                    // A single native call writes the attribute list and whatever remAddGrps
                    // holds; the second list argument is empty in both calls made here.
                    NativeError err = ADHandlerForMgmt.modifyOrganizationGroup(domainName, loginId, sid, dn, list, new ArrayList(), remAddGrps, false);
                    Hashtable errors = err.getErrors();
                    String errorMessage;
                    // Only the first non-empty error message is appended, because the loop stops
                    // there.
                    if (errors != null && !errors.isEmpty()) {
                        Set keys = errors.keySet();
                        for (Object key : keys) {
                            errorMessage = err.getErrorMessage(key, rb);
                            if ((errorMessage != null) && !(errorMessage.isEmpty())) {
                                message.append(errorMessage);
                                hasError = true;
                                break;
                            }
                        }
                    }
                    // The group's own DN is taken out of the add list so that this call does not
                    // add the group to itself. The finally block puts it back at the end of the
                    // list, so it is also left out of the audit lists built below.
                    if (addToGroupList.remove(dn)) {
                        selfDN = dn;
                    }
                    // Uses the same gate as removals, with the add-to-group right.
                    if ((!addToGroupList.isEmpty() || !addToOtherDomainGroups.isEmpty()) && !isDelayedTask) {
                        HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, MgmtActionIdConstants.GROUP_ADDTOGROUP_ACTIONID, authObject);
                        if (ClientUtil.checkAuthorization(domainVsIds, domainName, MgmtActionIdConstants.GROUP_ADDTOGROUP_ACTIONID.longValue()) && HelpdeskUtil.isAuthorizedObject(dn, ouAndExcludeMapForAction)) {
                            if (!addToGroupList.isEmpty()) {
                                // Same-domain additions use a second native call that carries only
                                // the addToGroup list.
                                Properties addGrpsProp = new Properties();
                                addGrpsProp.put("addToGroup", addToGroupList);
                                err = ADHandlerForMgmt.modifyOrganizationGroup(domainName, loginId, sid, dn, new ArrayList(), new ArrayList(), addGrpsProp, false);
                                errors = err.getErrors();
                                if (errors != null && !errors.isEmpty()) {
                                    Set keys = errors.keySet();
                                    for (Object key : keys) {
                                        errorMessage = err.getErrorMessage(key, rb);
                                        if ((errorMessage != null) && !(errorMessage.isEmpty())) {
                                            message.append(errorMessage);
                                            hasError = true;
                                            break;
                                        }
                                    }
                                }
                            }
                            // Cross-domain additions, like cross-domain removals, run only when no
                            // delayed task data is held.
                            if (!addToOtherDomainGroups.isEmpty() && delayedTaskDO.isEmpty()) {
                                Hashtable<String, Hashtable> errList = FcExecuteFormFlow.addToCrossDomainGroups(addToOtherDomainGroups, domainName, loginId, dn, new StringBuilder(), rb);
                                Enumeration<String> enumeration = errList.keys();
                                Hashtable errMsg;
                                String grpDN;
                                // Reset so that an error already appended by the same-domain call
                                // is not appended again; when several groups fail, only the last
                                // message read is kept.
                                errorMessage = "";
                                while (enumeration.hasMoreElements()) {
                                    grpDN = enumeration.nextElement();
                                    errMsg = errList.get(grpDN);
                                    if (errMsg != null && !errMsg.isEmpty()) {
                                        hasError = true;
                                        errorMessage = (String) errMsg.get("NATIVE_ERROR_MESSAGE");
                                    }
                                }
                                // hasError may already be true from an earlier step, and in that
                                // case the appended errorMessage may be empty, which adds nothing.
                                if (hasError) {
                                    message.append(errorMessage);
                                }
                            }
                        } else {
                            if (!authErrorMsg.toString().isEmpty()) {
                                authErrorMsg.append(", ");
                            }
                            authErrorMsg.append(rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.add_to_group"));
                        }
                    }
                    // Partial authorization with no errors: if no native attribute changed, an
                    // empty authorized removal list means nothing was done and a non-empty one
                    // means a partial change.
                    if (remAddGrps.containsKey("isAllGrpsAuth") && (!(Boolean) (remAddGrps.get("isAllGrpsAuth"))) && !hasError) {
                        if (list.isEmpty() && remAddGrps.containsKey("removeFromGroup")) {
                            if (((ArrayList) remAddGrps.get("removeFromGroup")).isEmpty()) {
                                message.append(rb.getString("groupmanagement.messages.unable_to_modify"));
                            } else {
                                message.append(rb.getString("admp.mgmt.common.statmsg.partially_modified"));
                            }
                        } else {
                            message.append(rb.getString("admp.mgmt.common.statmsg.partially_modified"));
                        }
                    } else if (!hasError) {
                        message.append(rb.getString("groupmanagement.messages.successfully_modified"));
                    }
                }
            } catch (LocalizedException le) {
                le.printStackTrace();
                message = new StringBuffer(rb.getString("groupmanagement.messages.unable_to_modify") + le.getMessage(rb));
            } catch (Exception e) {
                message = new StringBuffer(rb.getString("groupmanagement.messages.unable_to_modify") + e.getMessage());
            }
            // Builds the audit view of memberOf changes as bold headings, each followed by
            // HTML-escaped DNs.
            ArrayList modifiedMemberOfValues = new ArrayList();

            if ((addToGroupList != null) && (!addToGroupList.isEmpty())) {
                modifiedMemberOfValues.add("<B>" + rb.getString("admp.audit.display_text.added") + "</B>");
                for (String addedGroup : addToGroupList) {
                    modifiedMemberOfValues.add(ClientUtil.htmlEscape(addedGroup));
                }
            }

            if (fullRemoveGroupList != null && !fullRemoveGroupList.isEmpty()) {
                // A line break comes before the removed heading only when an added section
                // precedes it.
                String removedHeading = ((modifiedMemberOfValues.isEmpty() ? "" : "<BR/>")) + "<B>" + rb.getString("admp.audit.display_text.removed") + "</B>";
                modifiedMemberOfValues.add(removedHeading);
                for (String removedGroup : (ArrayList<String>) fullRemoveGroupList) {
                    modifiedMemberOfValues.add(ClientUtil.htmlEscape(removedGroup));
                }
            }
            // The memberOf entry is audited only when there are same-domain additions; a
            // removal-only change shows up only in the remove-from-group entry below.
            if (!addToGroupList.isEmpty()) {
                Properties grpList = new Properties();
                grpList.put("ATTRIB_LDAP_NAME", "memberOf");
                grpList.put("ATTRIB_VALUE_COUNT", 2L);
                grpList.put("ATTRIB_VALUE", modifiedMemberOfValues);
                list.add(grpList);
            }

            // Audits OU paths for additions; cross-domain groups are listed only when at least one
            // same-domain addition remains.
            if (!addToGroupList.isEmpty()) {
                Properties addProps = new Properties();
                addProps.put("ATTRIB_LDAP_NAME", rb.getString("admp.mgmt.user_mgmt.grp_attribs.mgmtname.add_to_group"));
                addProps.put("ATTRIB_VALUE_COUNT", 2L);
                ArrayList<String> fullGroupList = new ArrayList<String>();
                String defNC = DomainUtil.getDefaultNamingContext(domainName);
                for (Object dn : addToGroupList) {
                    String ouPath = OUUtil.getOULocationProp(domainName, (String) dn, defNC).getProperty("OU_PATH");
                    fullGroupList.add(ouPath);
                }
                Enumeration e = addToOtherDomainGroups.keys();

                String groupDomain;
                ArrayList<Properties> otherDomainGroups;
                String groupDN;
                while (e.hasMoreElements()) {
                    groupDomain = (String) e.nextElement();
                    defNC = DomainUtil.getDefaultNamingContext(groupDomain);
                    otherDomainGroups = addToOtherDomainGroups.get(groupDomain);
                    for (Properties otherDomainGroupProps : otherDomainGroups) {
                        groupDN = otherDomainGroupProps.getProperty("DISTINGUISHED_NAME");
                        String ouPath = OUUtil.getOULocationProp(groupDomain, groupDN, defNC).getProperty("OU_PATH");
                        fullGroupList.add(ouPath);
                    }
                }

                addProps.put("ATTRIB_VALUE", fullGroupList);
                list.add(addProps);
            }
            // The remove entry lists fullRemoveGroupList, which holds the same-domain paths from
            // remAddGrps and the cross-domain groups whose removal reported success.
            if (!remAddGrps.isEmpty()) {
                Properties remProps = new Properties();
                if (remAddGrps.containsKey("removeFromGroup")) {
                    remProps.put("ATTRIB_LDAP_NAME", rb.getString("admp.mgmt.user_mgmt.grp_attribs.mgmtname.remove_from_group"));
                    remProps.put("ATTRIB_VALUE_COUNT", 2L);
                    remProps.put("ATTRIB_VALUE", fullRemoveGroupList);
                    list.add(remProps);
                }
            }
            retMessage = message.toString();

            //Remove repeated occurrences of the same error messages
            if (!retMessage.equalsIgnoreCase(rb.getString("admp.mgmt.common.text.successfully_modified"))) {
                // Each text is scanned position by position; from the second match on,
                // replaceFirst drops the earliest remaining copy and the bound is recomputed. For
                // "X. X. ", with X of length L, the match at 0 is counted and the match at L+2
                // removes the first X, leaving ". X. ". replaceFirst reads the text as a regular
                // expression.
                String toFind1 = rb.getString("admp.mgmt.user_mgmt.group_mem.error.already_exist");
                String toFind2 = rb.getString("admp.mgmt.user_mgmt.group_mem.error.unwilling_to_process");
                int messageLen = retMessage.length();
                int toFindStrLen1 = toFind1.length();
                int toFindStrLen2 = toFind2.length();
                int occurence1 = 0;
                int occurence2 = 0;
                if (retMessage.contains(toFind1)) {
                    for (int ind = 0; ind < (messageLen - toFindStrLen1); ind++) {
                        if (toFind1.compareTo(retMessage.substring(ind, ind + toFindStrLen1)) == 0) {
                            if (++occurence1 > 1) {
                                retMessage = retMessage.replaceFirst(toFind1, "");
                                messageLen = retMessage.length();
                            }
                        }
                    }
                }

                if (retMessage.contains(toFind2)) {
                    for (int ind = 0; ind < (messageLen - toFindStrLen2); ind++) {
                        if (toFind2.compareTo(retMessage.substring(ind, ind + toFindStrLen2)) == 0) {
                            if (++occurence2 > 1) {
                                retMessage = retMessage.replaceFirst(toFind2, "");
                                messageLen = retMessage.length();
                            }
                        }
                    }
                }
            }

            // Denied actions are appended as one formatted message; when no attribute was recorded
            // for audit, the earlier status text is dropped and only this message remains.
            if (!authErrorMsg.toString().isEmpty()) {
                if (list.isEmpty()) {
                    retMessage = "";
                }
                retMessage = retMessage + MessageFormat.format(rb.getString("mgmt.messages.not_authorized_following_operation"), authErrorMsg.toString());
            }
            //Audit Message for delayed task
            if (delayedTaskDO != null && !delayedTaskDO.isEmpty()) {
                // A delayed task replaces the whole status, including any not-authorized text,
                // with the delayed-task message.
                message = new StringBuffer();
                message.append(rb.getString("admp.mgmt.delayed_task.audit_msg"));
                retMessage = message.toString();
            }
            // The audit receives the final text and the attribute list built above, together with
            // the row value under key 2001 and the object id from audit_info.
            TechAuditAPI.getInstance().auditGroupModification(loginId, rb.getString("admp.mgmt.common.mgmtcategory.modify_add_org_attribs"), getValue(result, 2001), domainName, list, retMessage, (Long) audit_info.get("object_id"), auditDataObj, rb);
            // Called with the same object id, after the audit has been written.
            addDelayedTask((Long) audit_info.get("object_id"));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on every exit after the early authorization return, so the shared add list gets
            // the group's own DN back for later calls.
            if (selfDN != null) {
                addToGroupList.add(selfDN);
            }
        }
        logger.log(Level.INFO, "Returned Message is " + retMessage);
        return retMessage;
    }

    /**
     * Passes four attribute names and their label keys to MgmtUtil; the two arrays are paired by
     * index, so they must keep the same length and order.
     */
    @Override
    public void setEmptyFieldsMessage(HttpServletRequest request, ReportBean bean) {
        String[] actionValues = {"description", "mail", "info", "MANAGER"};
        String[] actionLabelsStr = {"admp.mgmt.grp_mgmt.org_attribs.input.desc", "admp.mgmt.grp_mgmt.org_attribs.input.email", "admp.mgmt.grp_mgmt.org_attribs.input.notes",
            "admp.mgmt.user_mgmt.addrs_attribs.input.manager"};
        MgmtUtil.setEmptyFieldsMessage(request, bean, actionValues, actionLabelsStr);
    }
}
