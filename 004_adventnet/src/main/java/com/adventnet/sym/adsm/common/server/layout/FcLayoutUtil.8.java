package com.adventnet.sym.adsm.common.server.layout;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.delegation.workflow.WFRequesterUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.component.FcWAADObjectSyncType;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.ExchangeUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class FcLayoutUtil implements FcLayoutRhsConstants, FcLayoutConstants {

    static Logger logg = Logger.getLogger("FcLogger");

    public static Hashtable getDPValues(Long[] templateCategoryIds, Long loginId, String[] domainNames, AdventNetResourceBundle rb, boolean isWorkflowMode) {
        Hashtable resultHashTable = new Hashtable();
        for (int i = 0; i < domainNames.length; i++) {
            String domainName = domainNames[i];
            Hashtable dpProps = new Hashtable();
            try {
                dpProps.put("exchVoicePolicyDetails", getExchVoicePolicyDetails(domainName, rb));
                dpProps.put("mailboxPolicies", getMailBoxPolicies(domainName, rb));
                dpProps.put("exchUMPolicies", getExchUMPolicies(domainName, rb));
                dpProps.put("lcsServers", getLcsServers(domainName, rb));
                dpProps.put("lyncServers", getLyncServers(domainName, rb));
                dpProps.put("lyncPolicies", getLyncPolicyByTypes(domainName, rb));
                dpProps.put("lyncTelephonyOptions", getLyncTelephonyOptions(rb));
                dpProps.put("mailboxServers", getMailBoxServerDetails(domainName, rb, loginId));
                dpProps.put("dagList", getDagDetails(domainName));
                dpProps.put("mailboxStores", getMailBoxStoreDetails(domainName, rb));
                dpProps.put("remoteDomains", getRemoteDomainDetails(domainName, rb));
                dpProps.put("defaultPermissions", getDefaultPermissions(domainName, rb));
                dpProps.put("domainDetails", DomainUtil.getDomainDetails(domainName, "DOMAIN_NAME"));
                dpProps.put("exchOnlinePolicies", getExchOnlineMailBoxPolicies(domainName, rb));
                dpProps.put("teamsPolicyPackage", getTeamsPolicyPackage(domainName, rb));
                String defaultNamingContext = DomainUtil.getDefaultNamingContext(domainName);
                ArrayList ouList = new ArrayList();
                if(isWorkflowMode) {
                    ouList = WFRequesterUtil.getOUListDN(domainName, loginId);
                } else {
                    ouList = HelpdeskUtil.getOUList(domainName, loginId);
                }
                dpProps.put("defaultContainerName", UserMgmtUtil.getDefaultContainerName(defaultNamingContext, ouList));
                dpProps.put("oUMgmtDefaultContainerName", UserMgmtUtil.getDefaultContainerName(defaultNamingContext, ouList, true));
                dpProps.put("exchangeAdminGroups", ExchangeUtil.getExchangeAdminGroups(domainName));
                dpProps.put("countries", CommonUtil.getPersistence().get("ADSMCountriesList", (Criteria) null));
                dpProps.put("accountExpiresValues", CommonUtil.getPersistence().get("ADSMAccountExpiresValues", (Criteria) null));
                // Each template category gets its own copy of the shared domain data, so
                // defaultGroupOption differs per category while the rest is the same.
                for (int j = 0; j < templateCategoryIds.length; j++) {
                    Long templateCategoryId = templateCategoryIds[j];
                    Hashtable dpProps2 = new Hashtable();
                    dpProps2.putAll(dpProps);
                    // The default group option is always read for the admin login, not for
                    // loginId.
                    dpProps2.put("defaultGroupOption", getDefaultGroupOption(templateCategoryId, domainName, CommonUtil.ADMIN_LOGIN_ID));
                    // Keys take the form "<categoryId>_<domain>", for example "5_corp.local"; an
                    // exception for a domain skips all of that domain's entries, and the remaining
                    // domains are still processed.
                    resultHashTable.put(templateCategoryId.toString() + "_" + domainName, dpProps2);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return resultHashTable;
    }

    public static JSONArray getAccountSKUDetailsList(String domainName, AdventNetResourceBundle rb, Long loginId) {
        JSONArray delegatedAccountSKUDetailsList = new JSONArray();

        try {
            Properties waadAccountProps = DomainInfoCache.getInstance().getO356AccountProperties(domainName);
            if (waadAccountProps != null && !waadAccountProps.isEmpty()) {

                JSONArray accountSKUDetailsList = (JSONArray) waadAccountProps.get("SKU_DETAILS");
                // Unboxing to a long throws when WAAD_DOMAIN_ID is missing; the catch block then
                // returns whatever list has been built so far.
                long waadDomainId = (Long) waadAccountProps.get("WAAD_DOMAIN_ID");
                String waadTenantId = (String) waadAccountProps.get("O365_TENANT");

                if (accountSKUDetailsList != null) {
                    // The list is replaced by the delegated subset, and the flags added below
                    // change those returned objects.
                    delegatedAccountSKUDetailsList = HelpdeskUtil.getDelegatedAccountSKUDetailsList(accountSKUDetailsList, waadDomainId, loginId, rb);
                    for (int i = 0; i < delegatedAccountSKUDetailsList.length(); i++) {
                        JSONObject accountSKUDet = (JSONObject) delegatedAccountSKUDetailsList.get(i);
                        //delegated details will not have a range. So setting this attribute to true now will avoid exceptions with null values.
                        accountSKUDet.put("IS_AUTHORIZED", true);
                    	accountSKUDet.put("LICENSE_COUNT_TEXT", O365MgmtHandler.getLicenseAvailabilityText((String) accountSKUDet.get("ACCOUNT_SKU_ID"), rb, waadTenantId));
                        JSONArray servPlanList = (JSONArray) accountSKUDet.get("ServicePlans");
                        // Every SKU entry must have a ServicePlans array, or the loop throws and
                        // the rest of the list is left without flags.
                        for (int j = 0; j < servPlanList.length(); j++) {
                            JSONObject servPlanDet = (JSONObject) servPlanList.get(j);
                            //delegated details will not have a range. So setting this attribute to true now will avoid exceptions with null values.
                            servPlanDet.put("IS_AUTHORIZED", true);
                        }
                    }
                } else {
                    logg.log(Level.INFO, "license details missing! account might have expired");
                }

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return delegatedAccountSKUDetailsList;
    }

    public static HashMap getAuthorizedSKUDetails(String domainName, AdventNetResourceBundle rb, Long loginId) {
        HashMap<String, ArrayList> authorizedDetails = new HashMap<String, ArrayList>();
        try {
            JSONArray delegatedAccountSKUDetailsList = new JSONArray();
            Properties waadAccountProps = DomainInfoCache.getInstance().getO356AccountProperties(domainName);
            if (waadAccountProps != null && !waadAccountProps.isEmpty()) {
                JSONArray accountSKUDetailsList = (JSONArray) waadAccountProps.get("SKU_DETAILS");
                long waadDomainId = (Long) waadAccountProps.get("WAAD_DOMAIN_ID");
                if (accountSKUDetailsList != null) {
                    delegatedAccountSKUDetailsList = HelpdeskUtil.getDelegatedAccountSKUDetailsList(accountSKUDetailsList, waadDomainId, loginId, rb);
                    for (int i = 0; i < delegatedAccountSKUDetailsList.length(); i++) {
                        JSONObject accountSKUDet = (JSONObject) delegatedAccountSKUDetailsList.get(i);
                        String licName = (String) accountSKUDet.get("ACCOUNT_SKU_ID");

                        JSONArray servPlanList = (JSONArray) accountSKUDet.get("ServicePlans");
                        ArrayList<String> spList = new ArrayList<String>();
                        for (int j = 0; j < servPlanList.length(); j++) {
                            JSONObject servPlanDet = (JSONObject) servPlanList.get(j);
                            String spName = (String) servPlanDet.get("SERVICE_NAME");
                            spList.add(spName);
                        }
                        // A licence with no service plans gets no entry, so callers cannot tell it
                        // apart from a licence that is not delegated.
                        if (spList.size() > 0) {
                            authorizedDetails.put(licName, spList);
                        }
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return authorizedDetails;
    }

    public static JSONArray getAccountSKUDetailsList(Long waadDomainId, AdventNetResourceBundle rb, Long loginId, String objectType) {
        JSONArray delegatedAccountSKUDetailsList = new JSONArray();

        try {
            // Unlike the domain-name overload, the properties are not checked for null here; a
            // null result throws and is caught, giving an empty array.
            Properties waadAccountProps = DomainInfoCache.getInstance().getWAADDomainProperties(waadDomainId);
            JSONArray accountSKUDetailsList = (JSONArray) waadAccountProps.get("SKU_DETAILS");
            if (accountSKUDetailsList != null) {
                delegatedAccountSKUDetailsList = HelpdeskUtil.getDelegatedAccountSKUDetailsList(accountSKUDetailsList, waadDomainId.longValue(), loginId, objectType, rb);
            } else {
                logg.log(Level.INFO, "license details missing! account might have expired");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return delegatedAccountSKUDetailsList;
    }


    /**
     * Method: removeOffice365DataFromTemplateForDomains
     * Deletes the Office 365 type and license selections stored in the
     * user creation templates of the given domain.
     * @param adDomainListStr
     */
    public static void removeOffice365DataFromTemplateForDomains(String adDomainListStr) {
        // The whole string becomes a single list element; only whitespace is stripped and it is
        // never split, so "a.com, b.com" is matched as the one name "a.com,b.com".
        ArrayList adDomainList = new ArrayList(Arrays.asList(adDomainListStr.replaceAll("\\s+", "")));
        removeOffice365DataFromTemplateForDomains(adDomainList);
    }

    /**
     * Method: removeOffice365DataFromTemplateForDomains
     * Deletes the Office 365 type and license selections stored in the
     * user creation templates of the given domains.
     * @param adDomainList
     */
    public static void removeOffice365DataFromTemplateForDomains(ArrayList adDomainList) {
        logg.log(Level.INFO, "Deleting the Office 365 Information for the domains: " + adDomainList + " from User Creation Templates");
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("FcLayout"));
            query.addSelectColumn(Column.getColumn("FcLayout", "LAYOUT_ID"));

            // Comparator 8 is used here with an array of values, restricting the match to the
            // given domains; the same comparator is used for the layout IDs below.
            Criteria crit = new Criteria(Column.getColumn("FcLayout", "DOMAIN_NAME"), StrUtil.getStringArray(adDomainList), 8);

            crit = crit.and(new Criteria(Column.getColumn("FcLayout", "TEMPLATE_CATEGORY_ID"), FcExecuteActionConstants.userCreationTemplateCategoryId, 0));
            query.setCriteria(crit);
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            // Only user creation template layouts are touched; both selection tables are cleared
            // by layout ID, and any failure is caught and logged only.
            if (!dataObj.isEmpty()) {
                ArrayList layoutIdList = new ArrayList();
                Iterator it = dataObj.getRows("FcLayout");
                while (it.hasNext()) {
                    Row r = (Row) it.next();
                    layoutIdList.add(r.get("LAYOUT_ID"));
                }
                logg.log(Level.INFO, "Layout Ids that are to be reset: " + layoutIdList);
                if (layoutIdList.size() > 0) {
                    Criteria cri = new Criteria(Column.getColumn("FcWAADTypeSelectionVals", "LAYOUT_ID"), layoutIdList.toArray(), 8);
                    CommonUtil.getPersistence().delete(cri);
                    cri = new Criteria(Column.getColumn("FcWAADLicenseSelectionVals", "LAYOUT_ID"), layoutIdList.toArray(), 8);
                    CommonUtil.getPersistence().delete(cri);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public static String addUserNameInDirectoryPath(String samAccountName, String path){
    	String samName = samAccountName.toLowerCase();
    	String lowerPath = path.toLowerCase();
    	// An empty user name matches at the end of every path, so the whole path is replaced by
    	// "%userName%".
    	int index = lowerPath.lastIndexOf(samName);
    	int length = path.length();
    	// The user name is matched case-insensitively and only when it ends the path, for example
    	// "C:\Home\JDoe" with "jdoe" gives "C:\Home\%userName%".
    	if(index>-1 && (length==(index+samAccountName.length())))
    		path = path.substring(0,index) + "%userName%";
    	else{
    		String folder = new File(path).getName();
    		// The folder name is looked up with a case-sensitive lastIndexOf on the raw path, so
    		// the suffix is appended only when the last path element ends the string, as in
    		// "C:\Home" giving "C:\Home\%userName%"; a trailing separator leaves the path
    		// unchanged.
    		index = path.lastIndexOf(folder);
    		if(length==(index+folder.length()))
    			path = path +"\\%userName%";
    	}
    	return path;
    }

    public static boolean isO365DirSyncEnabled(FcFormDataContainer fcFormDataContainer) {
        FcLayoutField fcO365TypeField = fcFormDataContainer.get(22021);
        if (fcO365TypeField != null) {
            FcWAADObjectSyncType fcWAADObjTypeComponent = (FcWAADObjectSyncType) fcO365TypeField.getIComponent();
            // getSelectionType() is compared with equals(1), so it must not return null and must
            // box to an Integer; a Long 1 would never match.
            if (fcWAADObjTypeComponent.getSelectionType().equals(1)) {
                return true;
            }
        }
        return false;
    }

    //Along with the OU list, the included group names are also added
    public static ArrayList getIncludeGroupOuList(Long loginId, String domainName) {
        ArrayList groupIncludeList = HelpdeskUtil.getDelegatedGroupList(domainName, loginId, "organizationalUnit", "INCLUDE");
        // The group entries are added to the list returned for OUs, so that returned list must be
        // modifiable.
        groupIncludeList.addAll(HelpdeskUtil.getDelegatedGroupList(domainName, loginId, "group", "INCLUDE"));
        return groupIncludeList;
    }

    public static ArrayList getExcludeGroupOuList(Long loginId, String domainName) {
        ArrayList groupExcludeList = HelpdeskUtil.getDelegatedGroupList(domainName, loginId, "organizationalUnit", "EXCLUDE");
        groupExcludeList.addAll(HelpdeskUtil.getDelegatedGroupList(domainName, loginId, "group", "EXCLUDE"));
        return groupExcludeList;
    }

    public static String appendPrefixForLyncPolicy(String policyName) {

        // An empty name stays empty; any other name comes back starting with exactly one "tag:",
        // for example "Pol" gives "tag:Pol" and "TAG:Pol" gives "tag:Pol".
        if (policyName.length() < 5) {
            if (!policyName.equals("")) {
                policyName = "tag:" + policyName;
            }
        } else {
            // Strings of length 4 or less take the other branch, so a bare "tag:" becomes
            // "tag:tag:", while "tag:X" is stripped and re-prefixed to give "tag:X" again.
            String tag = policyName.substring(0, 4);
            if (tag.equalsIgnoreCase("tag:")) {
                policyName = policyName.substring(4, policyName.length());
            }
            policyName = "tag:" + policyName;
        }
        return policyName;
    }

    /**
     * tableName must have at least two entries. Matches are appended to the caller's resultList,
     * and the returned SID list runs parallel to the entries added.
     */
    public static ArrayList getFullPermissionDetails(String[] tableName, JSONArray fullPermissionArray, String domainName, ArrayList resultList) throws Exception {
        ArrayList sidList = new ArrayList();
       Hashtable hash = DomainUtil.getConfiguredDomainFLatNamesVsDomainNames();
        Criteria userCriteria = null;
        Criteria groupCriteria = null;
        Criteria builtInGroup = null;
        for (int i = 0; i < fullPermissionArray.length(); i++) {
            JSONObject object = fullPermissionArray.getJSONObject(i);
            String name = object.getString("Name");
            int index = name.indexOf("\\");

            if (index != -1) {

                // Names of the form "FLAT\sam" are resolved through the flat-name map; a flat name
                // that is not configured yields a null domain value in the criteria.
                Criteria criteria = new Criteria(Column.getColumn(tableName[0], "SAM_ACCOUNT_NAME"), name.substring(index + 1), 0);
                criteria = criteria.and(new Criteria(Column.getColumn(tableName[0], "DOMAIN_NAME"), hash.get(name.substring(0, index)), 0));
                // The IS_DELETED criteria use comparator 0 with the value 1, the same equality
                // comparator used for the name columns.
                criteria = criteria.and(new Criteria(Column.getColumn(tableName[0], "IS_DELETED"), Integer.valueOf(1), 0));

                Criteria gpCriteria = new Criteria(Column.getColumn(tableName[1], "SAM_ACCOUNT_NAME"), name.substring(index + 1), 0);
                gpCriteria = gpCriteria.and(new Criteria(Column.getColumn(tableName[1], "DOMAIN_NAME"), hash.get(name.substring(0, index)), 0));
                gpCriteria = gpCriteria.and(new Criteria(Column.getColumn(tableName[1], "IS_DELETED"), Integer.valueOf(1), 0));
                if (userCriteria == null) {
                    userCriteria = criteria;
                    groupCriteria = gpCriteria;
                } else {
                    userCriteria = userCriteria.or(criteria);
                    groupCriteria = groupCriteria.or(gpCriteria);
                }

            } else {

                // Names without a backslash are looked up as SID strings among the groups of the
                // given domain only.
                Criteria gpCriteria = new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "SID_STRING"), name, 0);
                gpCriteria = gpCriteria.and(new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "DOMAIN_NAME"), domainName, 0));
                if (builtInGroup == null) {
                    builtInGroup = gpCriteria;
                } else {
                    builtInGroup = builtInGroup.or(gpCriteria);
                }

            }
        }
        // If no name contains a backslash, userCriteria and groupCriteria stay null here and the
        // lookup runs with no filter on both tables.
        DataObject dataObject = CommonUtil.getPersistence().get(tableName[0], userCriteria);
        dataObject.merge(CommonUtil.getPersistence().get(tableName[1], groupCriteria));
        if (builtInGroup != null) {
            dataObject.merge(CommonUtil.getPersistence().get("ADSMGroupGeneralDetails", builtInGroup));
        }

        // The second pass keeps the input order: each entry adds exactly one SID and one
        // Properties object, even when no row is found.
        for (int i = 0; i < fullPermissionArray.length(); i++) {
            boolean hasValue = false;
            JSONObject object = fullPermissionArray.getJSONObject(i);
            String name = object.getString("Name");
            int index = name.indexOf("\\");

            Row r = null;
            if (index != -1) {

                // tableName[0] is checked before tableName[1], so when both hold the same account
                // name, the first table's row wins.
                for (int m = 0; m < tableName.length; m++) {

                    if (dataObject.containsTable(tableName[m])) {
                        Criteria criteria = new Criteria(Column.getColumn(tableName[m], "SAM_ACCOUNT_NAME"), name.substring(index + 1), 0);
                        criteria = criteria.and(new Criteria(Column.getColumn(tableName[m], "DOMAIN_NAME"), hash.get(name.substring(0, index)), 0));
                        r = dataObject.getRow(tableName[m], criteria);
                        if (r != null) {
                            break;
                        }
                    }
                }

            } else {
                if (dataObject.containsTable("ADSMGroupGeneralDetails")) {
                    Criteria criteria = new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "SID_STRING"), name, 0);
                    r = dataObject.getRow("ADSMGroupGeneralDetails", criteria);
                }
            }

            if (r != null) {
                sidList.add(r.get("SID_STRING"));
                Properties p = new Properties();
                p.put("FULL_NAME", r.get("FULL_NAME"));
                p.put("DISTINGUISHED_NAME", r.get("DISTINGUISHED_NAME"));
                p.put("SID_STRING", r.get("SID_STRING"));
                resultList.add(p);
            } else {
                sidList.add(name);
                Properties p = new Properties();
                p.put("FULL_NAME", name);
                p.put("DISTINGUISHED_NAME", name);
                p.put("SID_STRING", name);
                resultList.add(p);
            }
        }
        return sidList;

    }

    /**
     * Updates the group details of the template tables whose
     * ref parameter value is not yet set.
     */
    public static void updateTemplateTables() {
        updateTemplateTables(false);
    }

    public static void updateTemplateTables(boolean isPPMProcess) {
        try {
            String[] updateTableName = {"FcMemberOfVals", "FcConfigMemberOfWithPGVals", "FcConfigMemberOfVals"};
            String columnName = "VALUE";
            String bulkTableName = "FcBulkUserMemberOfVals";
            String bulkTableColName = "MEMBER_OF";
            Column col = Column.getColumn("ADSMRefParameters", "REF_PARAM_NAME");
            // Comparator 1 with an empty string loads every reference parameter row whose name is
            // not empty, once, so each table check below can be done in memory.
            Criteria criteria = new Criteria(col, "", 1);
            DataObject dataObject = CommonUtil.getPersistence().get("ADSMRefParameters", criteria);
            for (String tableName : updateTableName) {
                criteria = new Criteria(col, tableName, 0);
                // A table is updated only when its reference value is not yet set and a parameter
                // row exists for it.
                if (!getRefValue(tableName) && dataObject.getRow("ADSMRefParameters", criteria) != null) {
                    updateGroupDetails(tableName, columnName, dataObject, isPPMProcess);
                }
            }

            // The bulk table stores its values in MEMBER_OF rather than VALUE, so it is handled
            // apart from the other three.
            criteria = new Criteria(col, bulkTableName, 0);
            if (!getRefValue(bulkTableName) && dataObject.getRow("ADSMRefParameters", criteria) != null) {
                updateBulkGroupDetails(bulkTableName, bulkTableColName, dataObject, isPPMProcess);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean updateGroupDetails(String tableName, String columnName, DataObject dataObject, boolean isPPMProcess) {
        return updateGroupDetails(tableName, columnName, dataObject, false, null, isPPMProcess);
    }

    public static boolean updateGroupDetails(String tableName, String columnName, DataObject dataObject) {
        return updateGroupDetails(tableName, columnName, dataObject, false, null, false);
    }

    public static boolean updateGroupDetails(String tableName, String columnName, DataObject dataObject, boolean isTempTable, List<String> cols) {
        return updateGroupDetails(tableName, columnName, dataObject, isTempTable, cols, false);
    }


}
