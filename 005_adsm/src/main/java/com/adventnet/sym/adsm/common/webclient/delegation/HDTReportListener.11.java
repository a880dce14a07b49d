package com.adventnet.sym.adsm.common.webclient.delegation;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.delegation.ADMPGroupDelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.resultview.RVCConstants;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the per-group columns of the help desk technician report for groups. Every attribute's
 * values are written straight into the JSON object passed in, under the key of each group's entry.
 */
public class HDTReportListener {

    // Fills the report result rows for ADMP groups (object class) into the given JSON object.
    public void getReportResultRowsForADMPGroup(ArrayList attributeList, JSONObject jsonObject, AdventNetResourceBundle rb, boolean isReportResult, Boolean isOUBasedDelegation) {
        try {
            ArrayList<Long> keyList = new ArrayList<Long>();

            // Entry keys are expected as "<objectClass>_<id>", for example "Group_42". Only
            // "Group" entries are collected, and the part after the first underscore must parse as
            // a long. Otherwise the parse throws and the whole method stops.
            Iterator iterator = jsonObject.keys();
            while(iterator.hasNext()) {
                String key = (String) iterator.next();
                String strArray[] = key.split("_");                
                String objectClass = strArray[0];
                if(objectClass.equalsIgnoreCase("Group")) {
                    keyList.add(Long.parseLong(strArray[1]));
                }
            }
            // The order of groupIds follows the JSON key iteration order. It is reused for every
            // attribute below, so each attribute visits the groups in the same order.
            Long[] groupIds = keyList.toArray(new Long[keyList.size()]);

            for(int i = 0; i < attributeList.size(); i++) {
                Properties attributeProp = (Properties) attributeList.get(i);
                String tableName = (String) attributeProp.get("TABLE_NAME");
                Integer attribId = (Integer) attributeProp.get("ATTRIB_ID");
                Integer attribIamAppId = (Integer) attributeProp.get("IAMAPP_ID");
                // Starts empty so that attribute ids with no case below still reach the write loop
                // with an empty table.
                Hashtable groupIdVsDomainValues = new Hashtable();
                switch(attribId.intValue()) {                    
                    case 19007:
                        groupIdVsDomainValues = ADMPGroupDelegationUtil.getGroupIdVsDomainCredentials(groupIds);
                        break;
                    case 19009:
                        if(isOUBasedDelegation) {
                            groupIdVsDomainValues = ADMPGroupDelegationUtil.getRoleListSetForADMPGroup(groupIds, rb);
                        } else {
                            groupIdVsDomainValues = ADMPGroupDelegationUtil.getRoleListForADMPGroup(groupIds, rb);
                        }
                        break;
                    case 19010:
                        if(isOUBasedDelegation) {
                            groupIdVsDomainValues = ADMPGroupDelegationUtil.getOUListSetForADMPGroup(groupIds, rb);
                        } else {
                            groupIdVsDomainValues = ADMPGroupDelegationUtil.getOUListForADMPGroup(groupIds);
                        }
                        break;
                    case 19011:
                    case 19012:
                    case 19013:
                        // Collect the delegated actions of each group's roles, per domain and parent action.
                        Hashtable<Long, Long> mgmtVsParentAction = new Hashtable<Long, Long>();
                        ArrayList parentIds = new ArrayList<Long>();
                        Hashtable parentIdVsName = new Hashtable();
                        Hashtable tempGroupIdVsDomainValues = new Hashtable();
                        // Each branch fills parentIds and parentIdVsName as a side effect. These
                        // later limit the query and name the output categories. For 19013, two tab
                        // groups are merged into one map, so a parent id in both keeps the second
                        // mapping.
                        if(attribId.intValue() == 19011) {
                            mgmtVsParentAction = getMgmtVsParentAction(parentIds, parentIdVsName);
                        } else if(attribId.intValue() == 19012) {
                            mgmtVsParentAction = getReportVsParentAction(parentIds, parentIdVsName, DelegationUtil.REPORT_TAB_ACTION_ID);
                        } else if(attribId.intValue() == 19013) {
                            mgmtVsParentAction = getReportVsParentAction(parentIds, parentIdVsName, DelegationUtil.ADMINISTRATION_TAB_ACTION_ID);
                            mgmtVsParentAction.putAll(getReportVsParentAction(parentIds, parentIdVsName, DelegationUtil.RMP_TAB_ACTION_ID));
                        }

                        // Joins group-role mappings to their role permissions and then to the
                        // action details. This fetches, in one read, every action that a group's
                        // roles grant under the chosen parents.
                        SelectQuery query =new SelectQueryImpl(Table.getTable("ADMPGroupsRoleMapping"));
                        Join join1 = new Join("ADMPGroupsRoleMapping","ADMPRolePermissions",new String[]{"ADMP_ROLE_ID"},new String[]{"ADMP_ROLE_ID"},1);
                        Join join2 = new Join("ADMPRolePermissions","ADMPActionDetails",new String[]{"ACTION_ID"},new String[]{"ACTION_ID"},1);
                        Criteria crit = new Criteria(Column.getColumn("ADMPGroupsRoleMapping", "GROUP_ID"), groupIds, 8);
                        crit = crit.and(new Criteria(Column.getColumn("ADMPActionDetails", "PARENT_ID"), parentIds.toArray(new Long[parentIds.size()]), 8));
                        query.addJoin(join1);
                        query.addJoin(join2);
                        query.addSelectColumn(Column.getColumn(null, "*"));
                        query.setCriteria(crit);
                        DataObject dataObject = CommonUtil.getPersistence().get(query);
                        if(!dataObject.isEmpty()) {
                            Iterator ite = dataObject.getRows("ADMPGroupsRoleMapping");
                            while(ite.hasNext()) {
                                Row row = (Row) ite.next();
                                Long groupId = (Long) row.get("GROUP_ID");
                                String domainName = (String) row.get("ADMP_DOMAIN_NAME");
                                Long roleId = (Long) row.get("ADMP_ROLE_ID");
                                //To get all actions if the role is mapped to groups.
                                Iterator it = dataObject.getRows("ADMPRolePermissions",new Criteria(Column.getColumn("ADMPRolePermissions", "ADMP_ROLE_ID"), roleId, 0));                                
                                while(it.hasNext()) {
                                    Row r = (Row) it.next();
                                    Long actionId = (Long) r.get("ACTION_ID");
                                    Row r1 = dataObject.getRow("ADMPActionDetails",new Criteria(Column.getColumn("ADMPActionDetails", "ACTION_ID"), actionId, 0));
                                    Long parentId = (Long) r1.get("PARENT_ID");
                                    //Translate the action name
                                    String actionName = rb.getString((String)r1.get("ACTION_NAME"));
                                    // Actions listed in POPUP_REJECT_ACTION_IDS never appear in
                                    // the report. The check relies on Long equality with the
                                    // array's elements.
                                    if (!Arrays.asList(DelegationUtil.POPUP_REJECT_ACTION_IDS).contains(actionId)) {
                                        // Builds a nested table of group id, then domain name,
                                        // then management parent id, then a comma string of action
                                        // names. Levels are created lazily on first use.
                                        if(tempGroupIdVsDomainValues.get(groupId) == null) {
                                            tempGroupIdVsDomainValues.put(groupId, new Hashtable());
                                        }
                                        Hashtable domainVsValues = (Hashtable) tempGroupIdVsDomainValues.get(groupId);
                                        if(domainVsValues.get(domainName) == null) {
                                            domainVsValues.put(domainName, new Hashtable());
                                        }
                                        Hashtable mgmtVsValue = (Hashtable) domainVsValues.get(domainName);
                                        Long mgmtId = mgmtVsParentAction.get(parentId);
                                        if(mgmtVsValue.get(mgmtId) == null) {
                                            mgmtVsValue.put(mgmtId, "");
                                        }
                                        String value = (String) mgmtVsValue.get(mgmtId);
                                        // Each name is added with a trailing ", ". A name already
                                        // contained as a substring is skipped. For example,
                                        // "Create, Modify, " then gains "Reset, " to give "Create,
                                        // Modify, Reset, ".
                                        if(value.equals("")) {
                                            value = rb.getString(actionName) + ", ";
                                        } else if (!value.contains(rb.getString(actionName))){
                                            value += rb.getString(actionName) + ", ";
                                        }
                                        mgmtVsValue.put(mgmtId, value);
                                    }
                                }
                            }

                            // Every requested group gets an entry, even with no matching rows, so
                            // the write loop below finds a table. This only happens when the query
                            // returned data; with no data, groupIdVsDomainValues stays empty here.
                            for(Long groupId : groupIds) {
                                Hashtable domainVsValues = (Hashtable) tempGroupIdVsDomainValues.get(groupId);
                                groupIdVsDomainValues.put(groupId, new Hashtable());
                                Hashtable finalDomainVsValue = (Hashtable) groupIdVsDomainValues.get(groupId);
                                if(domainVsValues != null) {
                                    for(Object domain : domainVsValues.keySet()) {
                                        Hashtable mgmtVsValue = (Hashtable) domainVsValues.get(domain.toString());
                                        Hashtable finalValue = (Hashtable) finalDomainVsValue.get(domain.toString());
                                        if(finalValue == null) {
                                            finalValue = new Hashtable();
                                        }
                                        for(Object key : mgmtVsValue.keySet()) {
                                            String value = (String) mgmtVsValue.get(key);
                                            // The category key becomes the translated parent name,
                                            // and the trailing ", " is cut. For example, "Create,
                                            // Modify, " becomes "Create, Modify". This relies on
                                            // every stored string being non-empty and ending in
                                            // the two-character separator.
                                            finalValue.put(rb.getString((String)parentIdVsName.get(key)), value.substring(0,value.length()-2));
                                            finalDomainVsValue.put(domain.toString(), finalValue);
                                        }                            
                                    }
                                }
                            }
                        }                        
                        break;
                    case 19014:
                        groupIdVsDomainValues = ADMPGroupDelegationUtil.getDelegatedGroupListNameForADMPGroup(groupIds, "group", "INCLUDE");
                        break;
                    case 19015:
                        groupIdVsDomainValues = ADMPGroupDelegationUtil.getDelegatedGroupListNameForADMPGroup(groupIds, "organizationalUnit", "INCLUDE");
                        break;
                    case 19016:
                        groupIdVsDomainValues = ADMPGroupDelegationUtil.getDelegatedGroupListNameForADMPGroup(groupIds, "group", "EXCLUDE");
                        break;
                    case 19017:
                        groupIdVsDomainValues = ADMPGroupDelegationUtil.getDelegatedGroupListNameForADMPGroup(groupIds, "organizationalUnit", "EXCLUDE");
                        break;
                    case 19018:
                        groupIdVsDomainValues = FcLayoutViewHandler.getAuthorizedLayoutsForGroup(groupIds, rb);
                        break;
                    case 19021:
                        groupIdVsDomainValues = ADMPGroupDelegationUtil.getGroupIdVsAppendGroups(groupIds);
                        break;
                    case 19023:
                        Hashtable objectClassHash = new Hashtable();
                        for(Long groupId : groupIds) {
                            objectClassHash.put(groupId, rb.getString("admp.mgmt.fc_layout_common.text_group"));
                        }
                        groupIdVsDomainValues = objectClassHash;
                        break;
                    case 19024:
                        Hashtable<Long, Properties> fileServerListHash = HelpdeskUtil.getLoginIdVsFileServerList(groupIds,"ADMPGroupAllfileserverMap","ADMPGroupFileServerMap","ADMPGroupDFSServerMap","GROUP_ID" , "Group");
                        // Keys come from the file-server lookup, not from groupIds. Groups it
                        // omits get no entry here.
                        for (Long fsLoginId : fileServerListHash.keySet()) {
                            Properties fsProp = fileServerListHash.get(fsLoginId);
                            Boolean isAllSelected = (Boolean) fsProp.get("isAllSelected");
                            // isAllSelected is unboxed, so the lookup must always set it for every
                            // entry.
                            if (isAllSelected) {
                                groupIdVsDomainValues.put(fsLoginId, rb.getString("admp.common.text.all"));
                            } else {
                                ArrayList<String> fileServerNameList = (ArrayList<String>) fsProp.get("fileServerNameList");
                                // Turns the list's toString form into plain text. For example,
                                // "[fs1, fs2]" becomes "fs1, fs2". An empty list gives "".
                                groupIdVsDomainValues.put(fsLoginId, fileServerNameList.toString().substring(1, fileServerNameList.toString().length()-1));
                            }
                        }
                        break;
                    case 19025:
                        groupIdVsDomainValues = HelpdeskUtil.getDelegatedO365LicensesForHDT(groupIds, "Group", rb);
                        break;
                    case 19026:
                        groupIdVsDomainValues = HelpdeskUtil.getDelegatedWaadDomainsForHDT(groupIds, "Group", rb);
                        break;
                    case 19027: 
                        groupIdVsDomainValues = HelpdeskUtil.getApplyOURestrictionForHDT(groupIds, "Group");
                        break;
                    case 19028:
                        groupIdVsDomainValues = HelpdeskUtil.getDelegatedSharesForTech(groupIds, DelegationUtil.GROUP_DATA);
                        break; 
                    case 19099 : 
                        groupIdVsDomainValues = HelpdeskUtil.getAuthorizedOrchestrationTemplatesForGroup(groupIds, rb);
                        break;
                }
                
                //Put groupIdVsDomainValues into the JSON object
                if(attribId != 19008 && attribId != 19006) {
                    for(Long groupId : groupIds) {
                        // For most attributes a missing group is given an empty table, so
                        // getUIValues renders "-" or a default rather than reading null. 19028 and
                        // 19018 keep null, because their renderers treat an absent value
                        // specially.
                        if (attribId != 19028 && attribId != 19018 && groupIdVsDomainValues.get(groupId) == null) {
                            groupIdVsDomainValues.put(groupId, new Hashtable());
                        }
                        // Each group's JSON entry must already hold a "19008" object. That object
                        // maps each IAM app id to an array of domain names. If it is missing, an
                        // exception is thrown and every remaining attribute is skipped.
                        JSONObject json = (JSONObject) jsonObject.get("Group" + "_" + groupId.toString());
                        JSONObject domains = json.getJSONObject(Integer.toString(19008));
                        // 19023, 19024 and 19099 store the looked-up value as is. 19022 is always
                        // "-". All others go through getUIValues, except 19028, which is flattened
                        // from a list.
                        if(attribId != 19022 && attribId != 19023 && attribId != 19024 && attribId != 19099) {                            
                            if (attribId == 19028) {
                                ArrayList sharesList = (ArrayList)groupIdVsDomainValues.get(groupId);
                                // A list such as "[a, b]" is shown as "a, b". A missing list is
                                // shown as "-".
                                json.put(attribId.toString(), sharesList != null ? sharesList.toString().substring(1, sharesList.toString().length() - 1):"-");
                            } else {
                                Hashtable domainVsDetails = (Hashtable) groupIdVsDomainValues.get(groupId);
                                json.put(attribId.toString(), getUIValues(attribId, attribIamAppId, domainVsDetails, domains, rb, groupId, "Group", isOUBasedDelegation));
                            }
                        } else if (attribId == 19022) {
                            json.put(attribId.toString(), "-");
                        } else {
                            json.put(attribId.toString(), groupIdVsDomainValues.get(groupId));
                        }
                    }
                }
            }           
        } catch (Exception e) {
            e.printStackTrace();
        }        
    }

    //conversion for format. Get UI values for particular configurations. 
    private JSONObject getUIValues(Integer attributeId, Integer attribIamAppId, Hashtable hash, JSONObject iamAppIdVsDomains, AdventNetResourceBundle rb, Long loginId, String objectType, Boolean isOUBasedDelegation) {
        JSONObject jsonObj = new JSONObject();
        try {            
            for (Iterator<?> keys = iamAppIdVsDomains.keys(); keys.hasNext();) {
                
                String key = (String)keys.next();
                // Keys must be numeric strings. A non-numeric key throws, is caught below, and
                // returns only the domains handled so far.
                Integer iamAppId = Integer.parseInt(key);
                JSONArray domains = iamAppIdVsDomains.getJSONArray(key);
                
                for(int j = 0; j < domains.length(); j++) {                
                    JSONArray valueList = new JSONArray();
                    JSONArray moreValues = new JSONArray();
                    String value = "";
                    String domain = (String) domains.get(j);
                    // Delegated domain names are joined with ", ". An absent or empty list shows
                    // "-".
                    if(attributeId == 19026 && (iamAppId == 3 || iamAppId == 2)) {
                        ArrayList delegatedDomains = (ArrayList) hash.get(domain);
                        value = "";
                        if(delegatedDomains != null) {
                            for(String waadDomain: (ArrayList<String>) delegatedDomains) {
                                if(value.length() > 0) {
                                    value += ", ";
                                }
                                value += waadDomain;
                            }
                        }
                        if(value.equals("")) {
                            value = "-";
                        }
                    } else if(attributeId == 19025 && iamAppId == 3){
                        ArrayList valuesList = (ArrayList) hash.get(domain);

                        if (valuesList != null && !valuesList.isEmpty()) {
                            long waadDomainId = O365MgmtHandler.getWaadDomainId(domain);
                            JSONObject skuIdDet = (JSONObject) valuesList.get(0);
                            int size = valuesList.size();
                            // When every license is selected, the first entry carries the total
                            // count. Only that entry's ACCOUNT_SKU_ID is shown, trimmed to the
                            // member-of trim size. The full list is fetched separately into
                            // moreValues.
                            if (skuIdDet.has("ALL_LICENSES_SELECTED")) {
                                size = skuIdDet.getInt("TOTAL_SKU_IDS");
                            }
                            value = ClientUtil.getTrimedString(skuIdDet.getString("ACCOUNT_SKU_ID"), RVCConstants.RVC_MEMBER_OF_VALUE_TRIM_SIZE);
                            moreValues = FcLayoutUtil.getAccountSKUDetailsList(waadDomainId, rb, loginId, objectType);
                        } else {
                            value = "-";
                        }
                    } else if((attributeId == 19007 || attributeId == 19021) && iamAppId == 1) {
                        // Looks up the domain's own value first, then the "All Domains" entry,
                        // then falls back to "-". The strings "true" and "false", in any case, are
                        // replaced by localized text. Other text is shown unescaped.
                        value = (String) hash.get(domain); 
                        if(value == null) {
                            value = (String) hash.get("All Domains");
                            if(value == null) {
                                value = "-";
                            }
                        }
                        if(value.equalsIgnoreCase("true")) {
                            value = rb.getString("admp.mgmt.common.text.enabled");
                        } else if(value.equalsIgnoreCase("false")) {
                            value = rb.getString("admp.deleg.hdd_reports.hdt_reports.impersonate_admin_no");
                        }           
                    } else if(attributeId != 19018 && attributeId != 19011 && attributeId != 19012 && attributeId != 19013 && iamAppId == 1) {
                        // In OU-based delegation these two attributes hold a list per domain and
                        // are returned as an escaped JSON array. A null list is passed to
                        // htmlEscapedValues, which then returns null.
                        if(isOUBasedDelegation && (attributeId == 19009 || attributeId == 19010)) {
                            valueList = FcJSONUtility.getJSONArray(htmlEscapedValues((ArrayList) hash.get(domain)));
                        } else {
                            value = (String) hash.get(domain);
                            // Falls back to the "All Domains" entry. A domain literally named "-"
                            // always shows "-", even when "All Domains" has a value.
                            if(value == null || value.equals("")) {
                                value = (String) hash.get("All Domains");
                                if(domain.equalsIgnoreCase("-")) {
                                    value = "-";
                                }
                            }
                            if(value == null || value.equals("")) {
                                // For 19010 no value means no restriction, so it is shown as the
                                // localized "all" text, not "-".
                                if(attributeId == 19010) {
                                    value = rb.getString("admp.common.text.all");
                                } else {
                                    value = "-";
                                }
                            }
                            value = ClientUtil.htmlEscape(value);
                        }
                    } else if(iamAppId == 1) {
                        if(isOUBasedDelegation && (attributeId == 19011 || attributeId == 19012 || attributeId == 19013)) {                            
                            JSONArray jsonArray = new JSONArray();
                            String hashVal = "-";
                            // An empty table gives a single "-". Otherwise there is one HTML
                            // fragment per list element, or one fragment for the domain's own
                            // table.
                            if( hash.isEmpty()) {
                                jsonArray.put(hashVal);
                            } else if( hash.containsKey("All Domains") || hash.get(domain) instanceof ArrayList ) {
                                // "All Domains" takes precedence over the specific domain whenever
                                // it is present.
                                ArrayList domainVal = (ArrayList) hash.get("All Domains");
                                if(domainVal == null) {
                                    domainVal = (ArrayList) hash.get(domain);
                                }
                                for(int index = 0; index < domainVal.size(); index++) {
                                    Hashtable domainHash = (Hashtable) domainVal.get(index); 
                                    hashVal = "";
                                    // An empty table becomes "-". Each category is rendered as an
                                    // underlined escaped name, then a colon, then the escaped
                                    // value and a line break.
                                    if(domainHash.isEmpty()) {
                                        hashVal = "-";
                                    }
                                    for(Object tempCategory : domainHash.keySet()) {
                                        String hValue = (String) domainHash.get(tempCategory.toString());
                                        hashVal +=  "<span class='admp-uline'>" + ClientUtil.htmlEscape(tempCategory.toString()) + "</span>:" + ClientUtil.htmlEscape(hValue) + "<br/>";
                                    }
                                    jsonArray.put(hashVal);
                                }
                            } else {
                                Hashtable hashValue = (Hashtable) hash.get(domain);
                                if(hashValue != null) {
                                    hashVal = "";
                                    for(Object tempCategory : hashValue.keySet()) {
                                        String hValue = (String) hashValue.get(tempCategory.toString());
                                        hashVal += "<span class='admp-uline'>" + ClientUtil.htmlEscape(tempCategory.toString()) + "</span>:" + ClientUtil.htmlEscape(hValue) + "<br/>";
                                    }
                                }
                                // When the domain has no entry, hashVal keeps "-".
                                jsonArray.put(hashVal);
                            }
                            valueList = jsonArray;
                        } else {
                            // Same fallback order: the specific domain first, then "All Domains".
                            Hashtable hashValue = (Hashtable) hash.get(domain);
                            if(hashValue == null) {
                                hashValue = (Hashtable) hash.get("All Domains");
                            }
                            if(hashValue != null) {
                                int count = 0;
                                boolean isTruncated = false;
                                for(Object tempCategory : hashValue.keySet()) {
                                    String hValue = (String) hashValue.get(tempCategory.toString());
                                    value += "<span class='admp-uline'>" + ClientUtil.htmlEscape(tempCategory.toString()) + "</span>:" + ClientUtil.htmlEscape(hValue) + "<br/>";
                                }
                            } else if (hashValue == null && attributeId == 19018) {
                                value = rb.getString("admp.deleg.hdt_deleg.hdt_export.all_templates");
                            }
                             else {
                                value = "-";
                            }                        
                        }
                    } else if(attribIamAppId == 3) {              
                        value = (String) hash.get(domain);
                        if(value == null || value.equals("")) {
                            value = (String) hash.get("All Domains");
                            if(domain.equalsIgnoreCase("-")) {
                                value = "-";
                            }
                        }
                        if(value == null || value.equals("")) {
                            value = "-";
                        }                            
                        value = ClientUtil.htmlEscape(value);
                    } else {
                        value = "-";
                    }
                    // The 19025 app 3 case returns an object whose "value" holds the first
                    // license. "moreValues" is added only when extra details exist.
                    if(attributeId == 19025 && iamAppId == 3) {
                         JSONObject valueObj = new JSONObject();            
                         valueObj.put("value", value);
                         if (moreValues.length() > 0) {
                             valueObj.put("moreValues", moreValues);
                         }
                         jsonObj.put(domain, valueObj);
                    } else if(isOUBasedDelegation && (attributeId == 19009 || attributeId == 19010 || attributeId == 19011 || attributeId == 19012 || attributeId == 19013) ) {
                        jsonObj.put(domain, valueList);
                    } else {
                        jsonObj.put(domain, value);
                    }                 
                }
            }
        } catch(Exception e) {
            // A failure keeps the domains already added and returns the partial object.
            e.printStackTrace();
        }
        return jsonObj;
    }
    /**
     * Returns a new list with each element HTML-escaped. Elements must be strings. If escaping
     * fails, or the input is null, the input is returned unchanged.
     */
    private ArrayList htmlEscapedValues(ArrayList arrayList) {
        ArrayList escapedArray = new ArrayList();
        try {
            for (int i = 0; i < arrayList.size(); i++) {
                escapedArray.add(ClientUtil.htmlEscape((String)arrayList.get(i)));
            }
        } catch (Exception e) {
            e.printStackTrace();
            return arrayList;
        }
        return escapedArray;
    }
}
