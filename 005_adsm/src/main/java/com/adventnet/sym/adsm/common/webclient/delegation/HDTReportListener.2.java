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

public class HDTReportListener {

    /**
     * Fills the helpdesk technician report attributes into the "User_<loginId>" entries of jsonObject;
     * entries of other object classes are handed on to getResultRowsForADMPGroup.
     */
    public int getResultRows(ArrayList attributeList,JSONObject jsonObject,AdventNetResourceBundle rb , boolean isReportResult,int count) {
        try {
            Boolean isHDTGroupAvailable = false;
            ArrayList<Long> keyList= new ArrayList<>();
            Iterator iterator = jsonObject.keys();
            Boolean isOUBasedDelegation= Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                // Keys have the form "<objectClass>_<id>". Only "User" keys are parsed as login
                // ids; any other class marks that group rows exist and are filled later by
                // getResultRowsForADMPGroup. A "User" key without a numeric part after the
                // underscore throws, and the catch below then abandons the whole report.
                String[] strArray = key.split("_");
                String objectClass=strArray[0];
                if(objectClass.equalsIgnoreCase("User"))
                {
                    keyList.add(Long.parseLong(strArray[1]));
                }
                else{
                    isHDTGroupAvailable = true;
                }
            }
            // All attribute lookups below take this array at once, so each attribute costs one
            // bulk call rather than one call per technician.
            Long[] loginIds=keyList.toArray(new Long[keyList.size()]);
            for(int i=0;i<attributeList.size();i++)
            {
                Properties attributeProp=(Properties)attributeList.get(i);
                Integer attribId=(Integer)attributeProp.get("ATTRIB_ID");
                Hashtable loginIdVsDomainValues = new Hashtable();

                // Each case returns a table keyed by login id. Attribute ids without a case,
                // including 19006 and 19008, keep the empty table created above.
                switch (attribId){
                    case 19007:
                        loginIdVsDomainValues=HelpdeskUtil.getLoginIdVsDomainCredentials(loginIds);
                        break;
                    case 19009:
                        // Roles and OUs are read through the set-based lookups only when the
                        // OU_BASED_DELEGATION parameter is "true"; any other value or an absent
                        // value parses as false.
                        if(isOUBasedDelegation) {
                            loginIdVsDomainValues = TechnicianHandler.getRoleListSet(loginIds, rb);
                        }
                        else {
                            loginIdVsDomainValues=TechnicianHandler.getRoleListForHDT(loginIds, rb, new ArrayList<>());
                        }
                        break;
                    case 19010:
                        if(isOUBasedDelegation)
                        {
                            loginIdVsDomainValues = HelpdeskUtil.getOUListSet(loginIds, rb);
                        }
                        else{
                            loginIdVsDomainValues=HelpdeskUtil.getOUList(loginIds);
                        }
                        break;
                    case 19011:
                    case 19012:
                    case 19013:
                        Hashtable<Long, Long> mgmtVsParentAction = new Hashtable<>();
                        ArrayList parentIds = new ArrayList();
                        Hashtable parentIdVsName = new Hashtable();
                                    Hashtable tempLoginIdVsDomainValues=new Hashtable();
                        if(attribId == 19011){
                            mgmtVsParentAction= getMgmtVsParentAction(parentIds, parentIdVsName);
                        }
                        else if(attribId == 19012)
                        {
                            mgmtVsParentAction= getReportVsParentAction(parentIds, parentIdVsName , DelegationUtil.REPORT_TAB_ACTION_ID);
                        }
                        else if(attribId == 19013){
                            mgmtVsParentAction= getReportVsParentAction(parentIds, parentIdVsName , DelegationUtil.ADMINISTRATION_TAB_ACTION_ID);
                        }
                        // Joins users to role permissions and then to action details, limited to
                        // the given login ids, user-type role mappings and the parent actions of
                        // the selected tab.
                        SelectQuery query = new SelectQueryImpl(Table.getTable("ADMPUsersRoleMapping"));
                        Join join1 = new Join("ADMPUsersRoleMapping", "ADMPRolePermissions", new String[]{"ADMP_ROLE_ID"}, new String[]{"ADMP_ROLE_ID"}, 1);
                        Join join2 = new Join("ADMPRolePermissions", "ADMPActionDetails", new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, 1);
                        Criteria crit = new Criteria(Column.getColumn("ADMPUsersRoleMapping", "LOGIN_ID"), loginIds, 8);
                        crit = crit.and(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "TYPE_OF_DATA"), DelegationUtil.USER_DATA, 0));
                        crit = crit.and(new Criteria(Column.getColumn("ADMPActionDetails", "PARENT_ID"), parentIds.toArray(new Long[parentIds.size()]), 8));
                        query.addJoin(join1);
                        query.addJoin(join2);
                        query.addSelectColumn(Column.getColumn(null, "*"));
                        query.setCriteria(crit);

                        DataObject dataObject = CommonUtil.getCachedPersistence().get(query);
                        if (!dataObject.isEmpty()) {
                            Iterator ite = dataObject.getRows("ADMPUsersRoleMapping");
                            while (ite.hasNext()) {
                                Row row = (Row) ite.next();
                                Long loginId = (Long)row.get("LOGIN_ID");
                                String domainName = (String)row.get("ADMP_DOMAIN_NAME");
                                Long roleId = (Long)row.get("ADMP_ROLE_ID");

                                Iterator it = dataObject.getRows("ADMPRolePermissions", new Criteria(Column.getColumn("ADMPRolePermissions", "ADMP_ROLE_ID"), roleId, 0));
                                while (it.hasNext())
                                {
                                    Row r = (Row) it.next();
                                    Long actionId = (Long)r.get("ACTION_ID");

                                    Row r1 = dataObject.getRow("ADMPActionDetails", new Criteria(Column.getColumn("ADMPActionDetails", "ACTION_ID"), actionId, 0));
                                    Long parentId = (Long)r1.get("PARENT_ID");
                                    String actionName = rb.getString((String)r1.get("ACTION_NAME"));

                                    // Actions listed in DelegationUtil.POPUP_REJECT_ACTION_IDS are
                                    // skipped before any map entry is created, so a technician
                                    // whose only matching actions are rejected ends up with no
                                    // domain entry for that attribute.
                                    if(Arrays.asList(DelegationUtil.POPUP_REJECT_ACTION_IDS).contains(actionId)) {
                                        continue;
                                    }
                                    if(tempLoginIdVsDomainValues.get(loginId) == null){
                                        tempLoginIdVsDomainValues.put(loginId, new Hashtable());
                                    }
                                    Hashtable domainVsValues = (Hashtable)tempLoginIdVsDomainValues.get(loginId);
                                    if(domainVsValues.get(domainName) == null)
                                    {
                                        domainVsValues.put(domainName, new Hashtable());
                                    }
                                    Hashtable mgmtVsValue = (Hashtable)domainVsValues.get(domainName);

                                    // Actions are grouped under the management id that
                                    // getMgmtVsParentAction or getReportVsParentAction mapped
                                    // their parent action to; the same maps supply the parent ids
                                    // that restrict the query to the chosen tab.
                                    Long mgmtId = (Long)mgmtVsParentAction.get(parentId);
                                    if(mgmtVsValue.get(mgmtId) == null) {
                                        mgmtVsValue.put(mgmtId, "");
                                    }
                                    String value = (String)mgmtVsValue.get(mgmtId);
                                    if(value.equals("")){
                                        value = rb.getString(actionName) + ", ";
                                    }
                                    else if(!value.contains(rb.getString(actionName)))
                                    {
                                        value = value + rb.getString(actionName) + ", ";
                                    }
                                    mgmtVsValue.put(mgmtId, value);
                                }
                            }

                            // Every login id gets a fresh entry here, so technicians with no
                            // matching permissions still show an empty table instead of no value.
                            for(Long loginId : loginIds){
                                Hashtable domainVsValues = (Hashtable)tempLoginIdVsDomainValues.get(loginId);
                                loginIdVsDomainValues.put(loginId, new Hashtable());
                                Hashtable finalDomainVsValue = (Hashtable)loginIdVsDomainValues.get(loginId);

                                if(domainVsValues != null) {
                                    for (Object domain : domainVsValues.keySet()) {
                                        Hashtable mgmtVsValue = (Hashtable) domainVsValues.get(domain.toString());
                                        Hashtable finalValue =(Hashtable)finalDomainVsValue.get(domain.toString());
                                        if(finalValue == null){
                                            finalValue = new Hashtable();
                                        }
                                        for (Object key : mgmtVsValue.keySet()) {
                                            String value = (String) mgmtVsValue.get(key);
                                            // drop the trailing ", " separator
                                            finalValue.put(rb.getString((String) parentIdVsName.get(key)), value.substring(0, value.length() - 2));
                                            finalDomainVsValue.put(domain.toString(), finalValue);
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    case 19014:
                        loginIdVsDomainValues=HelpdeskUtil.getDelegatedGroupListName(loginIds, "group","INCLUDE");
                        break;
                    case 19015:
                        loginIdVsDomainValues=HelpdeskUtil.getDelegatedGroupListName(loginIds, "organizationalUnit","INCLUDE");
                        break;
                    case 19016:
                        loginIdVsDomainValues=HelpdeskUtil.getDelegatedGroupListName(loginIds, "group","EXCLUDE");
                        break;
                    case 19017:
                        loginIdVsDomainValues=HelpdeskUtil.getDelegatedGroupListName(loginIds, "organizationalUnit","EXCLUDE");
                        break;
                    case 19018:
                        loginIdVsDomainValues = FcLayoutViewHandler.getAuthorizedLayouts(loginIds, rb);
                        break;
                    case 19021:
                        loginIdVsDomainValues=HelpdeskUtil.getLoginIdVsAppendGroups(loginIds);
                        break;
                    case 19022:
                        loginIdVsDomainValues= ADMPGroupDelegationUtil.getUserGroupMapping(loginIds);
                        break;
                    case 19023:
                        // The object class is the same localized "user" text for every technician,
                        // so no lookup is needed.
                        Hashtable objectClassHash = new Hashtable();
                        for (Long loginId : loginIds)
                        {
                            objectClassHash.put(loginId, rb.getString("admp.mgmt.fc_layout_common.text_user"));
                        }
                        loginIdVsDomainValues=objectClassHash;
                        break;
                    case 19024:
                        Hashtable<Long, Properties> fileServerListHash=HelpdeskUtil.getLoginIdVsFileServerList(loginIds,"ADMPUserAllfileserverMap","ADMPUsersFileServerMap","ADMPUsersDFSServerMap","LOGIN_ID");
                        for (Long fsLoginId : fileServerListHash.keySet())
                        {
                            Properties fsProp=fileServerListHash.get(fsLoginId);
                            Boolean isAllSelected=(Boolean)fsProp.get("isAllSelected");
                            // A technician allowed on all file servers is shown as the localized
                            // "all" text instead of a list. Otherwise the list's toString brackets
                            // are stripped, e.g. "[fs1, fs2]" becomes "fs1, fs2", and a missing
                            // list is shown as "-".
                            if(isAllSelected){
                                loginIdVsDomainValues.put(fsLoginId, rb.getString("admp.common.text.all"));
                            }
                            else{
                                ArrayList<String> fileServerNameList=(ArrayList)fsProp.get("fileServerNameList");
                                loginIdVsDomainValues.put(fsLoginId,fileServerNameList != null ? fileServerNameList.toString().substring(1, (fileServerNameList.toString().length()-1)):"-");
                            }
                        }
                        break;
                    case 19025:
                        loginIdVsDomainValues = HelpdeskUtil.getDelegatedO365LicensesForHDT(loginIds, "User",rb);
                        break;
                    case 19026:
                        loginIdVsDomainValues = HelpdeskUtil.getDelegatedWaadDomainsForHDT(loginIds, "User",rb);
                        break;
                    case 19027:
                        loginIdVsDomainValues = HelpdeskUtil.getApplyOURestrictionForHDT(loginIds, "User");
                        break;
                    case 19099:
                        loginIdVsDomainValues = HelpdeskUtil.getAuthorizedOrchestrationTemplates(loginIds, rb);
                        break;
                }
                // Attributes 19006 and 19008 are never written into the rows by this loop.
                if (attribId != 19008 && attribId != 19006) {
                    for(Long loginId:loginIds)
                    {
                        // For layouts, group mapping and object class a missing entry stays null
                        // instead of becoming an empty table; putOpt and put then leave that key
                        // unset on the row.
                        if(attribId!=19018 && attribId != 19022 && attribId!=19023)
                        {
                            if (loginIdVsDomainValues.get(loginId) == null) {
                                loginIdVsDomainValues.put(loginId, new Hashtable());
                            }
                        }
                        // Assumes every login id came from a "User_<id>" key, so the matching row
                        // object exists.
                        JSONObject json= (JSONObject)jsonObject.get("User_"+loginId.toString());
                        // These attributes hold plain values such as strings rather than
                        // per-domain tables, so they are stored as returned instead of being cast
                        // to Hashtable.
                        if(attribId==19022 || attribId==19023 || attribId==19024 || attribId==19099)
                        {
                            json.put(attribId.toString(),loginIdVsDomainValues.get(loginId));
                        }
                        else {
                            Hashtable domainVsDetails = (Hashtable) loginIdVsDomainValues.get(loginId);
                            json.putOpt(attribId.toString(), domainVsDetails);
                        }
                    }
                }
            }
            // Group rows are processed only after all user attributes are done and only if at
            // least one non-user key was seen.
            if(isHDTGroupAvailable) {
                getResultRowsForADMPGroup(attributeList, jsonObject, rb, isReportResult);
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return count;
    }
}
