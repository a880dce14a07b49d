package com.adventnet.sym.adsm.common.webclient.delegation;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPActionDetailsHandler;
import com.adventnet.sym.adsm.common.server.delegation.ADMPGroupDelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.HelpDeskRoleUtil;
import com.adventnet.sym.adsm.common.server.delegation.TechnicianDataHandler;
import com.adventnet.sym.adsm.common.server.delegation.TechnicianHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;

public class HDTReportListener {
    AdventNetResourceBundle rb = null;

    // Fills details for HDT Reports of type User and Group
    private void fillDetailsForHDTExport(Hashtable reportList,
            ArrayList detailsList, ArrayList<String> loginIds,
            String objectClass) {
        try {
            Long[] loginIdsArr = new Long[loginIds.size()];
            int i = 0;
            for (String str : loginIds) {
                String[] strList = str.split("_");
                // Each entry in loginIds must hold an underscore with a numeric id after it; only
                // the part after the first underscore is parsed, so "tech_42" gives 42, and
                // anything else there throws and ends the whole export through the catch below.
                loginIdsArr[i] = Long.parseLong(strList[1]);
                i++;
            }
            Hashtable loginIdVsDomainRoles = new Hashtable();
            Hashtable loginIdVsDomainCredential = new Hashtable();
            Hashtable loginIdVsOUList = new Hashtable();
            Hashtable loginIdVsTemplateList = new Hashtable();
            Hashtable loginIdVsIncludeGroups = new Hashtable();
            Hashtable loginIdVsIncludeOUs = new Hashtable();
            Hashtable loginIdVsExcludeGroups = new Hashtable();
            Hashtable loginIdVsExcludeOUs = new Hashtable();
            // The object class must be "User" or "Group", in any case; any other value leaves
            // every per-login table empty, so no login gets a report entry.
            if (objectClass.equalsIgnoreCase("User")) {
                ArrayList directUserList = TechnicianDataHandler.getDirectUsers();
                // The user branch passes the same direct-user list to every lookup so that all
                // eight tables are built from one consistent set.
                loginIdVsDomainCredential = HelpdeskUtil.getLoginIdVsDomainCredentials(loginIdsArr, Boolean.TRUE, directUserList);
                loginIdVsDomainRoles = TechnicianHandler.getRoleListForHDT(loginIdsArr, rb, directUserList);
                loginIdVsOUList = HelpdeskUtil.getOUList(loginIdsArr, Boolean.TRUE, directUserList);
                loginIdVsTemplateList = FcLayoutViewHandler.getAuthorizedLayouts(loginIdsArr, rb, Boolean.TRUE, directUserList);
                loginIdVsIncludeGroups = HelpdeskUtil.getDelegatedGroupListName(loginIdsArr, "group", "INCLUDE", Boolean.TRUE, directUserList);
                loginIdVsIncludeOUs = HelpdeskUtil.getDelegatedGroupListName(loginIdsArr, "organizationalUnit", "INCLUDE", Boolean.TRUE, directUserList);
                loginIdVsExcludeGroups = HelpdeskUtil.getDelegatedGroupListName(loginIdsArr, "group", "EXCLUDE", Boolean.TRUE, directUserList);
                loginIdVsExcludeOUs = HelpdeskUtil.getDelegatedGroupListName(loginIdsArr, "organizationalUnit", "EXCLUDE", Boolean.TRUE, directUserList);
            } else if (objectClass.equalsIgnoreCase("Group")) {
                loginIdVsDomainCredential = ADMPGroupDelegationUtil.getGroupIdVsDomainCredentials(loginIdsArr);
                loginIdVsDomainRoles = ADMPGroupDelegationUtil.getRoleListForADMPGroup(loginIdsArr, rb);
                loginIdVsOUList = ADMPGroupDelegationUtil.getOUListForADMPGroup(loginIdsArr);
                loginIdVsTemplateList = FcLayoutViewHandler.getAuthorizedLayoutsForGroup(loginIdsArr, rb);
                loginIdVsIncludeGroups = ADMPGroupDelegationUtil.getDelegatedGroupListNameForADMPGroup(loginIdsArr, "group", "INCLUDE");
                loginIdVsIncludeOUs = ADMPGroupDelegationUtil.getDelegatedGroupListNameForADMPGroup(loginIdsArr, "organizationalUnit", "INCLUDE");
                loginIdVsExcludeGroups = ADMPGroupDelegationUtil.getDelegatedGroupListNameForADMPGroup(loginIdsArr, "group", "EXCLUDE");
                loginIdVsExcludeOUs = ADMPGroupDelegationUtil.getDelegatedGroupListNameForADMPGroup(loginIdsArr, "organizationalUnit", "EXCLUDE");
            }
            String credentialActionName = rb.getString("admp.deleg.hdt_deleg.hdt_export.impersonate_admin");
            String roleActionName = rb.getString("admp.deleg.hdt_deleg.hdt_export.role_name");
            String ouActionName = rb.getString("admp.deleg.hdt_deleg.hdt_export.delegated_ou");
            String templateActionName = rb.getString("admp.deleg.hdt_deleg.hdt_export.templates");
            String includeGroup = rb.getString("admp.deleg.hdt_deleg.hdt_export.include_group");
            String includeOU = rb.getString("admp.deleg.hdt_deleg.hdt_export.include_ou");
            String excludeGroup = rb.getString("admp.deleg.hdt_deleg.hdt_export.exclude_group");
            String excludeOU = rb.getString("admp.deleg.hdt_deleg.hdt_export.exclude_ou");
            // The flag is read once for the whole export rather than once per login.
            boolean isZMONITEnabled = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("ZMONIT_ENABLED"));
            // The second pass walks loginIds again so every report entry matches the array built
            // above; str, not the parsed id, keys reportList, while the parsed Long keys every
            // per-login table fetched above.
            for (String str : loginIds) {
                String[] strList = str.split("_");
                Long loginId = Long.parseLong(strList[1]);
                Hashtable resultList = new Hashtable();
                Hashtable resultRow = (Hashtable) reportList.get(str);
                HashMap inputs = new HashMap();
                String domainNameVal = (String) resultRow.get("DOMAINNAME");
                // The link text is HTML-escaped, while the plain Name below is kept unescaped for
                // other uses.
                inputs.put("link", ClientUtil.htmlEscape(rb.getString((String) resultRow.get("FULL_NAME"))));
                inputs.put("Name", rb.getString((String) resultRow.get("FULL_NAME")));
                inputs.put("NameTitle", rb.getString("admp.deleg.hdt_deleg.hdt_export.name"));
                inputs.put("LoginName", rb.getString((String) resultRow.get("NAME")));
                inputs.put("LoginNameTitle", rb.getString("admp.deleg.hdt_deleg.hdt_export.login_name"));
                // With the flag on, a domain name containing this marker is replaced by a
                // localized label; otherwise the domain name goes through the bundle as it is.
                if (isZMONITEnabled && domainNameVal.contains("ADManager Plus Authentication")) {
                    inputs.put("DomainName", rb.getString("admp.common.zmonit_authentication"));
                } else {
                    inputs.put("DomainName", rb.getString(domainNameVal));
                }
                inputs.put("DomainNameTitle", rb.getString("admp.deleg.hdt_deleg.hdt_export.domain_name"));
                inputs.put("TechnicianDescriptionTitle", rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.description"));
                inputs.put("TechnicianDescription", rb.getString((String) resultRow.get("DESCRIPTION")));
                inputs.put("DomainNameHeader", rb.getString("admp.deleg.hdt_deleg.hdt_export.domain_name"));
                inputs.put("ActionName", rb.getString("admp.deleg.hdt_deleg.hdt_export.action_name"));
                inputs.put("Values", rb.getString("admp.deleg.hdt_deleg.hdt_export.values"));
                inputs.put("ObjectClass", rb.getString("admp.common.attrib_disp_name.obj_class"));
                if (objectClass.equalsIgnoreCase("Group")) {
                    inputs.put("ObjectClassValue", rb.getString("admp.common.objectclass.group"));
                } else {
                    inputs.put("ObjectClassValue", rb.getString("admp.common.objectclass.user"));
                }
                Hashtable domainVsCredential = (Hashtable) loginIdVsDomainCredential.get(loginId);
                Hashtable domainVsRoles = (Hashtable) loginIdVsDomainRoles.get(loginId);
                Hashtable domainVsOUs = (Hashtable) loginIdVsOUList.get(loginId);
                Hashtable domainVsTemplates = (Hashtable) loginIdVsTemplateList.get(loginId);
                Hashtable domainVsIncludeGroups = (Hashtable) loginIdVsIncludeGroups.get(loginId);
                Hashtable domainVsIncludeOUs = (Hashtable) loginIdVsIncludeOUs.get(loginId);
                Hashtable domainVsExcludeGroups = (Hashtable) loginIdVsExcludeGroups.get(loginId);
                Hashtable domainVsExcludeOUs = (Hashtable) loginIdVsExcludeOUs.get(loginId);
                // A login with no roles map produces no report entry at all, even though its
                // inputs were already built.
                if (domainVsRoles != null) {
                    Enumeration configuredDomains = domainVsRoles.keys();
                    ArrayList techList = new ArrayList();
                    String domainName = null;
                    // resultList is only added when the roles map exists, so detailsList gets at
                    // most one entry per login and may end up shorter than loginIds.
                    if (configuredDomains != null) {
                        while (configuredDomains.hasMoreElements()) {
                            domainName = (String) configuredDomains.nextElement();
                            String rolesName = (String) domainVsRoles.get(domainName);
                            // An empty role list is shown as "-" so the value cell is never blank.
                            if (rolesName.equals("")) {
                                rolesName = "-";
                            }
                            // The "All Domains" key is shown with its localized label, while any
                            // other domain name is written out as it is.
                            if (domainName.equalsIgnoreCase("All Domains")) {
                                addToDetailsList(techList, rb.getString("admp.deleg.hdt_deleg.hdd_reports.all_domains"), roleActionName, rolesName);
                            } else {
                                addToDetailsList(techList, domainName, roleActionName, rolesName);
                            }
                            // The OU and template rows are always written for each domain, falling
                            // back to the localized "all" text when nothing is configured for that
                            // domain.
                            String ouNames = rb.getString("admp.common.text.all");
                            if (domainVsOUs != null && domainVsOUs.get(domainName) != null) {
                                ouNames = (String) domainVsOUs.get(domainName);
                            }
                            addToDetailsList(techList, "", ouActionName, ouNames);
                            String templateNames = rb.getString("admp.deleg.hdt_deleg.hdt_export.all_templates");
                            if (domainVsTemplates != null && domainVsTemplates.get(domainName) != null) {
                                Hashtable<String, String> templatesHash = (Hashtable<String, String>) domainVsTemplates.get(domainName);
                                // An empty templates map keeps the "all templates" default;
                                // otherwise the text is rebuilt as one underlined category and its
                                // value per line, e.g. two categories give
                                // "<U>A</U>:x<br/><U>B</U>:y<br/>".
                                if (templatesHash.size() > 0) {
                                    templateNames = "";
                                }
                                for (Object tempCategory : templatesHash.keySet()) {
                                    templateNames += "<U>" + tempCategory.toString() + "</U>:" + templatesHash.get(tempCategory.toString()) + "<br/>";
                                }
                            }
                            addToDetailsList(techList, "", templateActionName, templateNames);
                            // The include and exclude rows are written only when a value exists
                            // for this domain, so the row count per domain can vary between 3 and
                            // 7.
                            if (domainVsIncludeGroups != null && domainVsIncludeGroups.get(domainName) != null) {
                                addToDetailsList(techList, "", includeGroup, (String) domainVsIncludeGroups.get(domainName));
                            }
                            if (domainVsIncludeOUs != null && domainVsIncludeOUs.get(domainName) != null) {
                                addToDetailsList(techList, "", includeOU, (String) domainVsIncludeOUs.get(domainName));
                            }
                            if (domainVsExcludeGroups != null && domainVsExcludeGroups.get(domainName) != null) {
                                addToDetailsList(techList, "", excludeGroup, (String) domainVsExcludeGroups.get(domainName));
                            }
                            if (domainVsExcludeOUs != null && domainVsExcludeOUs.get(domainName) != null) {
                                addToDetailsList(techList, "", excludeOU, (String) domainVsExcludeOUs.get(domainName));
                            }
                            // The credential value is compared as text, so both a Boolean and the
                            // string "true" in any case map to the localized yes; any other value
                            // maps to no.
                            String credential = domainVsCredential.get(domainName).toString();
                            if (credential.equalsIgnoreCase("true")) {
                                credential = rb.getString("admp.deleg.hdt_deleg.hdt_export.yes");
                            } else {
                                credential = rb.getString("admp.deleg.hdt_deleg.hdt_export.no");
                            }
                            addToDetailsList(techList, "", credentialActionName, credential);
                        }
                        resultList.put("detailsList", techList);
                        resultList.put("inputs", inputs);
                        detailsList.add(resultList);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //Filling the details for HDT Roles Export and copying to ArrayList
    private void fillDetailsForRolesExport(Hashtable roleVsDetails, ArrayList detailsList, ArrayList<Long> roleIds) {
        // actionIdVsName is filled by the call below and then reused to name actions for every
        // role.
        Hashtable actionIdVsName = new Hashtable();
        Hashtable detailsHash = HelpDeskRoleUtil.getRoleActionsIds(roleIds.toArray(new Long[roleIds.size()]), actionIdVsName);
        for (Long roleId : roleIds) {
            Hashtable resultList = new Hashtable();
            HashMap inputs = new HashMap();
            ArrayList roleList = new ArrayList();
            HashMap resultRow = (HashMap) roleVsDetails.get(roleId);
            inputs.put("link", ClientUtil.htmlEscape(rb.getString((String) resultRow.get("ADMP_ROLE_NAME"))));
            inputs.put("Name", rb.getString((String) resultRow.get("ADMP_ROLE_NAME")));
            inputs.put("NameTitle", rb.getString("admp.deleg.hdt_deleg.hdt_roles_export.role_name"));
            String desc = (String) resultRow.get("ADMP_ROLE_DESCRIPTION");
            // A missing or empty description is shown as " - " so the description cell is never
            // blank.
            if (desc == null || desc.equals("")) {
                desc = " - ";
            }
            inputs.put("roleDesc", rb.getString(desc));
            inputs.put("roleDescription", rb.getString("admp.deleg.hdt_deleg.hdt_roles_export.role_description"));
            // These column titles all reuse the same description key.
            inputs.put("Level", rb.getString("admp.deleg.hdt_deleg.hdt_roles_export.role_description"));
            inputs.put("ActionName", rb.getString("admp.deleg.hdt_deleg.hdt_roles_export.role_description"));
            inputs.put("Values", rb.getString("admp.deleg.hdt_deleg.hdt_roles_export.role_description"));
            setListForRoleDetails(roleList, (Hashtable) detailsHash.get(roleId), actionIdVsName, roleId);
            resultList.put("detailsList", roleList);
            resultList.put("inputs", inputs);
            detailsList.add(resultList);
        }
    }

    //Collects the selected actions of a role under each of its parent tabs, in sorted tab order
    private void setListForRoleDetails(ArrayList detailsList, Hashtable detailsHash, Hashtable actionIdVsName, Long roleId) {
        // Key 0 in a role's detail table holds the ids of its selected parent tabs; the remaining
        // keys are action ids.
        ArrayList<Long> parentIds = (ArrayList<Long>) detailsHash.get(Long.valueOf(0));
        ArrayList<Long> actionIdsList = Collections.list(detailsHash.keys());
        ArrayList<Long> mgmtActionIdList = new ArrayList();
        ArrayList<String> mgmtActionNameList = new ArrayList();
        // The child actions of each tab are loaded once per role here, before the tab loop, and
        // their id and name lists are kept index-aligned.
        ArrayList actionDetail = ADMPActionDetailsHandler.getActionDetails(DelegationUtil.MANAGEMENT_TAB_ACTION_ID);
        for (int size = 0; size < actionDetail.size(); size++) {
            Hashtable hash = (Hashtable) actionDetail.get(size);
            mgmtActionIdList.add((Long) hash.get("ACTION_ID"));
            mgmtActionNameList.add((String) hash.get("ACTION_NAME"));
        }
        ArrayList<Long> reportActionIdList = new ArrayList();
        ArrayList<String> reportActionNameList = new ArrayList();
        actionDetail = ADMPActionDetailsHandler.getActionDetails(DelegationUtil.REPORT_TAB_ACTION_ID);
        for (int size = 0; size < actionDetail.size(); size++) {
            Hashtable hash = (Hashtable) actionDetail.get(size);
            reportActionIdList.add((Long) hash.get("ACTION_ID"));
            reportActionNameList.add((String) hash.get("ACTION_NAME"));
        }
        ArrayList<Long> adminActionIdList = new ArrayList();
        ArrayList<String> adminActionNameList = new ArrayList();
        actionDetail = ADMPActionDetailsHandler.getActionDetails(DelegationUtil.ADMINISTRATION_TAB_ACTION_ID);
        for (int size = 0; size < actionDetail.size(); size++) {
            Hashtable hash = (Hashtable) actionDetail.get(size);
            adminActionIdList.add((Long) hash.get("ACTION_ID"));
            adminActionNameList.add((String) hash.get("ACTION_NAME"));
        }
        ArrayList<Long> o365ActionIdList = new ArrayList();
        ArrayList<String> o365ActionNameList = new ArrayList();
        actionDetail = ADMPActionDetailsHandler.getActionDetails(DelegationUtil.OFFICE365_TAB_ACTION_ID);
        for (int size = 0; size < actionDetail.size(); size++) {
            Hashtable hash = (Hashtable) actionDetail.get(size);
            o365ActionIdList.add((Long) hash.get("ACTION_ID"));
            o365ActionNameList.add((String) hash.get("ACTION_NAME"));
        }
        ArrayList<Long> backupActionIdList = new ArrayList();
        ArrayList<String> backupActionNameList = new ArrayList();
        actionDetail = ADMPActionDetailsHandler.getActionDetails(DelegationUtil.RMP_TAB_ACTION_ID);
        for (int size = 0; size < actionDetail.size(); size++) {
            Hashtable hash = (Hashtable) actionDetail.get(size);
            backupActionIdList.add((Long) hash.get("ACTION_ID"));
            backupActionNameList.add((String) hash.get("ACTION_NAME"));
        }
        if (parentIds != null) {
            // Sorting sets the order in which tab sections appear in the export, whatever order
            // the ids were stored in.
            Collections.sort(parentIds);
            for (int i = 0; i < parentIds.size(); i++) {
                Long parentId = parentIds.get(i);
                if (parentId.equals(DelegationUtil.MANAGEMENT_TAB_ACTION_ID)) {
                    for (int j = 0; j < mgmtActionIdList.size(); j++) {
                        // Each child action gets its own fresh list, so entries from one child
                        // never carry into the next before they are appended.
                        ArrayList mgmtList = new ArrayList();
                        getMgmtChildSelectedIds(mgmtActionIdList.get(j), mgmtActionNameList.get(j), actionIdsList, actionIdVsName, mgmtList, detailsHash);
                        detailsList.addAll(mgmtList);
                    }
                } else if (parentId.equals(DelegationUtil.REPORT_TAB_ACTION_ID)) {
                    for (int j = 0; j < reportActionIdList.size(); j++) {
                        ArrayList reportList = new ArrayList();
                        getReportChildSelectedIds(reportActionIdList.get(j), reportActionNameList.get(j), actionIdsList, actionIdVsName, reportList, detailsHash);
                        detailsList.addAll(reportList);
                    }
                } else if (parentId.equals(DelegationUtil.ADMINISTRATION_TAB_ACTION_ID)) {
                    for (int j = 0; j < adminActionIdList.size(); j++) {
                        ArrayList adminList = new ArrayList();
                        getReportChildSelectedIds(adminActionIdList.get(j), adminActionNameList.get(j), actionIdsList, actionIdVsName, adminList, detailsHash);
                        detailsList.addAll(adminList);
                    }
                } else if (parentId.equals(DelegationUtil.OFFICE365_TAB_ACTION_ID)) {
                    for (int j = 0; j < o365ActionIdList.size(); j++) {
                        ArrayList o365List = new ArrayList();
                        // Under the Office 365 tab, only the integrated report action uses the
                        // report-style collector; every other child uses the management-style one.
                        if (o365ActionIdList.get(j).equals(DelegationUtil.OMP_INT_REPORT_ACTION_ID)) {
                            getO365ReportChildSelectedIds(o365ActionIdList.get(j), o365ActionNameList.get(j), actionIdsList, actionIdVsName, o365List, detailsHash);
                        } else {
                            getMgmtChildSelectedIds(o365ActionIdList.get(j), o365ActionNameList.get(j), actionIdsList, actionIdVsName, o365List, detailsHash);
                        }
                        detailsList.addAll(o365List);
                    }
                } else {
                    for (int j = 0; j < backupActionIdList.size(); j++) {
                        ArrayList backupList = new ArrayList();
                        getReportChildSelectedIds(backupActionIdList.get(j), backupActionNameList.get(j), actionIdsList, actionIdVsName, backupList, detailsHash);
                        detailsList.addAll(backupList);
                    }
                }
            }
        } else {
            for (int j = 0; j < mgmtActionIdList.size(); j++) {
                ArrayList mgmtList = new ArrayList();
                getMgmtChildSelectedIds(mgmtActionIdList.get(j), mgmtActionNameList.get(j), actionIdsList, actionIdVsName, mgmtList, detailsHash);
                detailsList.addAll(mgmtList);
            }
        }
    }

}
