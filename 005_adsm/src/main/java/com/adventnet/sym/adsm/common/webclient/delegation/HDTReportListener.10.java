package com.adventnet.sym.adsm.common.webclient.delegation;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.delegation.ADMPGroupDelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.TechnicianHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import org.json.JSONObject;

/**
 * Builds per-technician report values for each requested attribute and writes them into the shared
 * JSON, keyed by attribute id. Entries keyed "User_<loginId>" are handled here; any other object
 * class is handed to the group handler afterwards.
 */
public class HDTReportListener {

    /**
     * function to get results for report in report view for each attributes
     *
     * @param attributeList List of attributes
     * @param jsonObject JSONObject holds the report value for each attribute
     * @param rb AdventNetResourceBundle for i18n
     * @param isReportResult passed on to the group handling
     * @param count returned unchanged
     * @return count
     */
    public int getReportResultRows(ArrayList attributeList, JSONObject jsonObject, AdventNetResourceBundle rb, boolean isReportResult, int count) {
        try {
            Boolean isHDTGroupAvailable = false;
            //get all loginIds for Generating Report result based on objectclass
            ArrayList<Long> keyList = new ArrayList<Long>();
            Iterator iterator = jsonObject.keys();
            Boolean isOUBasedDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
            // Keys are expected as "<objectClass>_<id>". A "User" key without a numeric part after
            // the underscore throws, and the catch below then abandons the whole report.
            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                String[] strArray = key.split("_");
                String objectClass = strArray[0];
                if (objectClass.equalsIgnoreCase("User")) {
                    keyList.add(Long.parseLong(strArray[1]));
                } else {
                    isHDTGroupAvailable = true;
                }
            }
            // All per-attribute lookups run once over this batch of user login ids rather than one
            // query per technician.
            Long[] loginIds = keyList.toArray(new Long[keyList.size()]);
            Hashtable loginIdVsDomainValues = null;
            Integer attribIamAppId = null;
            Integer attribId = null;
            for (int i = 0; i < attributeList.size(); i++) {//populate required columns.
                Properties attributeProp = (Properties) attributeList.get(i);
                attribId = (Integer) attributeProp.get("ATTRIB_ID");
                attribIamAppId = (Integer) attributeProp.get("IAMAPP_ID");
                // Reset for every attribute so values from the previous attribute never leak into
                // this one; attributes with no case here keep this empty table.
                loginIdVsDomainValues = new Hashtable();
                switch (attribId) {
                    case 19007: // domain credentials
                        loginIdVsDomainValues = HelpdeskUtil.getLoginIdVsDomainCredentials(loginIds);
                        break;
                    case 19009: // roles
                        // With OU based delegation the lookup returns role sets per OU; otherwise
                        // roles are listed per domain.
                        if (isOUBasedDelegation) {
                            loginIdVsDomainValues = TechnicianHandler.getRoleListSet(loginIds, rb);
                        } else {
                            loginIdVsDomainValues = TechnicianHandler.getRoleListForHDT(loginIds, rb, new ArrayList());
                        }
                        break;
                    case 19010: // OUs
                        if (isOUBasedDelegation) {
                            loginIdVsDomainValues = HelpdeskUtil.getOUListSet(loginIds, rb);
                        } else {
                            loginIdVsDomainValues = HelpdeskUtil.getOUList(loginIds);
                        }
                        break;
                    case 19011: // management actions
                    case 19012: // report actions
                    case 19013: // administration and RMP actions
                        // Maps each action's parent id to the management id it is grouped under,
                        // so actions can be bucketed per heading.
                        Hashtable<Long, Long> mgmtVsParentAction = new Hashtable<Long, Long>();
                        ArrayList parentIds = new ArrayList<Long>();
                        Hashtable parentIdVsName = new Hashtable<Long, String>();
                        if (attribId == 19011) {
                            mgmtVsParentAction = getMgmtVsParentAction(parentIds, parentIdVsName);
                        } else if (attribId == 19012) {
                            mgmtVsParentAction = getReportVsParentAction(parentIds, parentIdVsName, DelegationUtil.REPORT_TAB_ACTION_ID);
                        } else if (attribId == 19013) {
                            mgmtVsParentAction = getReportVsParentAction(parentIds, parentIdVsName, DelegationUtil.ADMINISTRATION_TAB_ACTION_ID);
                            // Administration and RMP actions share one attribute, so both parent
                            // maps are merged and the parent ids and names gathered by both calls
                            // accumulate in the same lists.
                            mgmtVsParentAction.putAll(getReportVsParentAction(parentIds, parentIdVsName, DelegationUtil.RMP_TAB_ACTION_ID));
                        }
                        if (isOUBasedDelegation) {
                            loginIdVsDomainValues = HelpdeskUtil.getDelegatedRoleDetails(mgmtVsParentAction, parentIds, parentIdVsName, loginIds, rb);
                        } else {

                            // Nested as loginId -> domain name -> management id -> comma separated
                            // action names.
                            Hashtable tempLoginIdVsDomainValues = new Hashtable<Long, Hashtable>();
                            SelectQuery query = new SelectQueryImpl(Table.getTable("ADMPUsersRoleMapping")); // NO I18N

                            Join join1 = new Join("ADMPUsersRoleMapping", "ADMPRolePermissions", new String[]{"ADMP_ROLE_ID"}, new String[]{"ADMP_ROLE_ID"}, 1);
                            Join join2 = new Join("ADMPRolePermissions", "ADMPActionDetails", new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, 1);

                            // Operator 8 matches any value of the array, so only roles of this
                            // batch of login ids, of user data and of the collected parent actions
                            // are fetched.
                            Criteria crit = new Criteria(Column.getColumn("ADMPUsersRoleMapping", "LOGIN_ID"), loginIds, 8);
                            crit = crit.and(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "TYPE_OF_DATA"), DelegationUtil.USER_DATA, 0));
                            crit = crit.and(new Criteria(Column.getColumn("ADMPActionDetails", "PARENT_ID"), parentIds.toArray(new Long[parentIds.size()]), 8));
                            query.addJoin(join1);
                            query.addJoin(join2);
                            query.addSelectColumn(Column.getColumn(null, "*"));
                            query.setCriteria(crit);
                            DataObject dataObject = CommonUtil.getPersistence().get(query);
                            if (!dataObject.isEmpty()) {
                                Iterator ite = dataObject.getRows("ADMPUsersRoleMapping");
                                while (ite.hasNext()) {
                                    Row row = (Row) ite.next();
                                    Long loginId = (Long) row.get("LOGIN_ID");
                                    String domainName = (String) row.get("ADMP_DOMAIN_NAME");
                                    Long roleId = (Long) row.get("ADMP_ROLE_ID");
                                    // Narrows the rows already loaded by the query to this role,
                                    // so no further query is made per row.
                                    Iterator it = dataObject.getRows("ADMPRolePermissions", new Criteria(Column.getColumn("ADMPRolePermissions", "ADMP_ROLE_ID"), roleId, 0));
                                    while (it.hasNext()) {
                                        Row r = (Row) it.next();
                                        Long actionId = (Long) r.get("ACTION_ID");
                                        Row r1 = dataObject.getRow("ADMPActionDetails", new Criteria(Column.getColumn("ADMPActionDetails", "ACTION_ID"), actionId, 0));
                                        Long parentId = (Long) r1.get("PARENT_ID");
                                        String actionName = rb.getString((String) r1.get("ACTION_NAME"));
                                        // Actions in POPUP_REJECT_ACTION_IDS are left out of the
                                        // report.
                                        if (!Arrays.asList(DelegationUtil.POPUP_REJECT_ACTION_IDS).contains(actionId)) {
                                            if (tempLoginIdVsDomainValues.get(loginId) == null) {
                                                tempLoginIdVsDomainValues.put(loginId, new Hashtable<String, Hashtable>());
                                            }
                                            Hashtable domainVsValues = (Hashtable) tempLoginIdVsDomainValues.get(loginId);
                                            if (domainVsValues.get(domainName) == null) {
                                                domainVsValues.put(domainName, new Hashtable<Long, String>());
                                            }
                                            Hashtable mgmtVsValue = (Hashtable) domainVsValues.get(domainName);
                                            Long mgmtId = mgmtVsParentAction.get(parentId);
                                            if (mgmtVsValue.get(mgmtId) == null) {
                                                mgmtVsValue.put(mgmtId, "");
                                            }
                                            String value = (String) mgmtVsValue.get(mgmtId);
                                            // Each name is stored with a trailing ", " and a name
                                            // already present is not added again. For example
                                            // "Reset, Unlock, " stays unchanged when "Reset"
                                            // recurs.
                                            if (value.equals("")) {
                                                value = rb.getString(actionName) + ", ";
                                            } else if (!value.contains(rb.getString(actionName))) {
                                                value = value + rb.getString(actionName) + ", ";
                                            }
                                            mgmtVsValue.put(mgmtId, value);
                                        }
                                    }
                                }

                                // Every login id in the batch gets an entry, even one with no
                                // matching roles, so later lookups for it find an empty table.
                                for (Long loginId : loginIds) {
                                    Hashtable domainVsValues = (Hashtable) tempLoginIdVsDomainValues.get(loginId);
                                    loginIdVsDomainValues.put(loginId, new Hashtable());
                                    Hashtable finalDomainVsValue = (Hashtable) loginIdVsDomainValues.get(loginId);
                                    if (domainVsValues != null) {
                                        for (Object domain : domainVsValues.keySet()) {
                                            Hashtable mgmtVsValue = (Hashtable) domainVsValues.get(domain.toString());
                                            Hashtable finalValue = (Hashtable) finalDomainVsValue.get(domain.toString());
                                            if (finalValue == null) {
                                                finalValue = new Hashtable();
                                            }
                                            for (Object key : mgmtVsValue.keySet()) {
                                                String value = (String) mgmtVsValue.get(key);
                                                // The management id is turned into its localized
                                                // heading, and the final two characters, the
                                                // trailing ", ", are cut. For example "Reset,
                                                // Unlock, " becomes "Reset, Unlock".
                                                finalValue.put(rb.getString((String) parentIdVsName.get(key)), value.substring(0, value.length() - 2));
                                                finalDomainVsValue.put(domain.toString(), finalValue);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    case 19014: // included groups
                        loginIdVsDomainValues = HelpdeskUtil.getDelegatedGroupListName(loginIds, "group", "INCLUDE");
                        break;
                    case 19015: // included OUs
                        loginIdVsDomainValues = HelpdeskUtil.getDelegatedGroupListName(loginIds, "organizationalUnit", "INCLUDE");
                        break;
                    case 19016: // excluded groups
                        loginIdVsDomainValues = HelpdeskUtil.getDelegatedGroupListName(loginIds, "group", "EXCLUDE");
                        break;
                    case 19017: // excluded OUs
                        loginIdVsDomainValues = HelpdeskUtil.getDelegatedGroupListName(loginIds, "organizationalUnit", "EXCLUDE");
                        break;
                    case 19018: // authorized layouts
                        loginIdVsDomainValues = FcLayoutViewHandler.getAuthorizedLayouts(loginIds, rb);
                        break;
                    case 19021: // append groups
                        loginIdVsDomainValues = HelpdeskUtil.getLoginIdVsAppendGroups(loginIds);
                        break;
                    case 19022: // user group mapping
                        loginIdVsDomainValues = ADMPGroupDelegationUtil.getUserGroupMapping(loginIds);
                        break;
                    case 19023: // object type
                        Hashtable objectClassHash = new Hashtable();
                        // Every login id in this batch came from a "User" key, so each gets the
                        // same localized user label.
                        for (Long loginId : loginIds) {
                            objectClassHash.put(loginId, rb.getString("admp.mgmt.fc_layout_common.text_user"));
                        }
                        loginIdVsDomainValues = objectClassHash;
                        break;
                    case 19024: // file servers
                        Hashtable<Long, Properties> fileServerListHash = HelpdeskUtil.getLoginIdVsFileServerList(loginIds, "ADMPUserAllfileserverMap", "ADMPUsersFileServerMap", "ADMPUsersDFSServerMap", "LOGIN_ID");
                        for (Long fsLoginId : fileServerListHash.keySet()) {
                            Properties fsProp = fileServerListHash.get(fsLoginId);
                            Boolean isAllSelected = (Boolean) fsProp.get("isAllSelected");
                            // If all servers are selected, the entry is shown as the localized
                            // "all" text instead of a list.
                            if (isAllSelected) {
                                loginIdVsDomainValues.put(fsLoginId, rb.getString("admp.common.text.all"));
                            } else {
                                ArrayList<String> fileServerNameList = (ArrayList<String>) fsProp.get("fileServerNameList");
                                // ArrayList.toString() returns "[a, b]", and the substring removes
                                // the brackets to give "a, b". A missing list is shown as "-".
                                loginIdVsDomainValues.put(fsLoginId, fileServerNameList != null ? fileServerNameList.toString().substring(1, fileServerNameList.toString().length() - 1) : "-");
                            }
                        }
                        break;
                    case 19025: // O365 licenses
                        loginIdVsDomainValues = HelpdeskUtil.getDelegatedO365LicensesForHDT(loginIds, "User", rb);
                        break;
                    case 19026: // WAAD domains
                        loginIdVsDomainValues = HelpdeskUtil.getDelegatedWaadDomainsForHDT(loginIds, "User", rb);
                        break;
                    case 19027: // OU restriction
                        loginIdVsDomainValues = HelpdeskUtil.getApplyOURestrictionForHDT(loginIds, "User");
                        break;
                    case 19028: // delegated shares
                        loginIdVsDomainValues = HelpdeskUtil.getDelegatedSharesForTech(loginIds,DelegationUtil.USER_DATA);
                        break;
                    case 19099: // orchestration templates
                        loginIdVsDomainValues = HelpdeskUtil.getAuthorizedOrchestrationTemplates(loginIds, rb);
                        break;
                }
                // Attributes 19008 and 19006 are skipped here; 19008 is read below as each
                // technician's domain entry.
                if (attribId != 19008 && attribId != 19006) { //if attribute value doesnt exist then add emptytable for parsing purpose
                    for (Long loginId : loginIds) {
                        // These attributes either store their value directly or handle a missing
                        // value themselves, so they get no empty table. For every other attribute,
                        // an empty table lets getUIValues work without a null check.
                        if (attribId != 19028 && attribId != 19018 && attribId != 19022 && attribId != 19023 && loginIdVsDomainValues.get(loginId) == null) {
                            loginIdVsDomainValues.put(loginId, new Hashtable());
                        }
                        // The technician's JSON entry must already hold a 19008 object;
                        // getJSONObject throws if it is missing, and the catch below then ends the
                        // whole report.
                        JSONObject json = (JSONObject) jsonObject.get("User_" + loginId.toString()); // NO I18N
                        JSONObject domains = json.getJSONObject(Integer.toString(19008));
                        // These values are already in their final form per technician and are
                        // stored without per-domain formatting.
                        if (attribId == 19022 || attribId == 19023 || attribId == 19024 || attribId == 19099) {//Directly store the value
                            json.put(attribId.toString(), loginIdVsDomainValues.get(loginId));
                        } else if(attribId == 19028){
                            ArrayList sharesList= (ArrayList) loginIdVsDomainValues.get(loginId);
                            // The brackets from the list's toString() are stripped in the same
                            // way, and "-" marks a technician with no shares.
                            json.put(attribId.toString(),sharesList != null?sharesList.toString().substring(1, sharesList.toString().length() - 1):"-");
                        } else {
                            Hashtable domainVsDetails = (Hashtable) loginIdVsDomainValues.get(loginId);
                            // The per-domain details are formatted against the technician's
                            // domains from the 19008 entry.
                            json.put(attribId.toString(),getUIValues(attribId, attribIamAppId, domainVsDetails, domains, rb, loginId, "User",isOUBasedDelegation)); // NO I18N
                        }
                    }
                }
            }
            // Groups are handled only after every user attribute is done, and only if at least one
            // key was not a "User" key.
            if (isHDTGroupAvailable) {
                getReportResultRowsForADMPGroup(attributeList, jsonObject, rb,isReportResult,isOUBasedDelegation);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // count is returned exactly as it was passed in.
        return count;
    }

}
