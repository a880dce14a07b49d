/*
 * Reads and saves requester policy -2, which the update query ties to the self-requester board:
 * its domains, the OUs per domain, the user-modification layouts and the file servers.
 * getRequesterDetails gathers the stored domains, OUs, exclude-child flags and authorized
 * templates into one map for display. For each domain it also derives the name of the first
 * selected layout, or the localized "all" text. update loads the policy row and all its mapping
 * rows into one DataObject, rewrites the domain, OU, layout and file server rows in it, then
 * persists it in a single call.
 */
package com.adventnet.sym.adsm.common.server.delegation.workflow;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.layout.FcTemplateAuthorization;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUserHandler;
import com.adventnet.sym.adsm.common.server.workflow.WorkflowGroupHandler;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class AllUsersTechnicianHandler {
    /**
     * Builds the entry that stands for all users as requester. It has a fixed name and domain
     * label from the resource bundle, fixed flags (isNotRequester true, isHDT and isEnabledHDT
     * false), an empty description and email, and the domain, OU, template and file server details
     * of policy -2.
     */
    public static Map<String, Object> getRequesterDetails(AdventNetResourceBundle rb) {
        // Hashtable rejects null values, so any null put here or in fillDomainDelegationDetails
        // throws NullPointerException.
        Map<String, Object> hash = new Hashtable<>();
        hash.put("isNotRequester", Boolean.TRUE);
        hash.put("isHDT", Boolean.FALSE);
        hash.put("isEnabledHDT", Boolean.FALSE);
        hash.put("DESCRIPTION", "");
        hash.put("emailID", "");
        hash.put("NAME", rb.getString("reports.advanced_filter.all"));
        hash.put("DOMAIN_NAME", rb.getString("ads.common.text.product_name"));
        fillDomainDelegationDetails(hash, rb);
        hash.put("fileServerListHash", HelpdeskUtil.getFileServersList(-2L, "ReqPolicyAllFileServerMap", "ReqPolicyFileServerMap", "POLICY_ID", "Requesterpolicy", Boolean.TRUE));
        return hash;
    }

    private static void fillDomainDelegationDetails(Map<String, Object> hash, AdventNetResourceBundle rb) {
        // The stored list may hold the marker "All Domains". In that case it is replaced by every
        // configured domain name, so the OU maps below get one entry per real domain.
        List<String> configuredDomains = WFRequesterUtil.getPolicyVSDomainList(-2L);
        if (configuredDomains.contains("All Domains")) {
            configuredDomains = DomainUtil.getConfiguredDomainNamesList();
        }
        Map<String, List<?>> domainVsOuList = new Hashtable<>();
        Map<String, Boolean> domainVsIsExcludeChildOuList = new Hashtable<>();
        for(String configuredDomain : configuredDomains) {
            domainVsOuList.put(configuredDomain, WFRequesterUtil.getPolicyVSOUList(configuredDomain, -2L));
            domainVsIsExcludeChildOuList.put(configuredDomain, WFRequesterUtil.getPolicyVSISExcludeChildOU(configuredDomain, -2L));
        }
        // The template lookup gets the stored list again, unexpanded, so it still sees the "All
        // Domains" marker when that is present.
        JSONObject templateList = FcTemplateAuthorization.getAllAuthorizedLayoutsForSelfRequester(rb, WFRequesterUtil.getPolicyVSDomainList(-2L));
        hash.put("ADMP_CONFIGURED_DOMAINS", configuredDomains);
        hash.put("ADMP_OU_DETAILS", domainVsOuList);
        hash.put("ADMP_ISEXCLUDECHILDOU_DETAILS", domainVsIsExcludeChildOuList);
        hash.put("ADMP_TEMPLATE_DETAILS", templateList.toString());
        hash.put("firstLayoutName", getDomainVsFirstLayoutName(templateList, rb));
    }

    /**
     * Maps each domain known to the admin login to the text shown for its user-modification
     * layouts. When templateDetails is empty, the result is an empty object and no lookups are
     * made.
     */
    private static JSONObject getDomainVsFirstLayoutName(JSONObject templateDetails, AdventNetResourceBundle rb) {
        JSONObject domainVsFirstLayoutName = new JSONObject();
        ArrayList<String> allDomains = HDTDomainHandler.getDomainNamesList(DelegationUtil.ADMIN_LOGIN_ID);
        if (!templateDetails.isEmpty()) {
            for (String domain : allDomains) {
                domainVsFirstLayoutName.put(domain, getFirstLayoutName(templateDetails, rb, domain));
            }
        }
        return domainVsFirstLayoutName;
    }

    /**
     * Returns the localized "all" text when all layouts count as selected. Otherwise it returns
     * the name of the first selected layout that is authorized for the domain, or "-" when none
     * is. Any exception, such as a missing "user" or "modification" key, is printed and also
     * yields the "all" text.
     */
    private static String getFirstLayoutName(JSONObject templateList, AdventNetResourceBundle rb,String configuredDomain) {
        try {
            boolean isAllSelected = false;
            List<Long> allLayoutIds = null;
            String[] configuredDomains = {configuredDomain};
            JSONObject userModificationTemplatesObj = templateList.getJSONObject("user").getJSONObject("modification");
            if(!userModificationTemplatesObj.getBoolean("isAllSelected")) {
                // Even when the stored flag is false, the selection counts as all if it contains
                // every layout authorized for the admin login in this domain and is at least as
                // large. Example: authorized {1,2} and selected {1,2,3} give totalSize 2 ≤ 3 and
                // an intersection of 2, so the result is "all". Authorized {1,2,3} and selected
                // {1,2} give 3 > 2, so the result is not "all".
                List<Properties> layoutList = FcTemplateAuthorization.getLayoutsForHDT(FcExecuteActionConstants.userModificationTemplateCategoryId, DelegationUtil.ADMIN_LOGIN_ID, configuredDomains,"", "FcHDTtoAllLayoutMapping", "FcHDTtoLayoutMapping", "LOGIN_ID");
                allLayoutIds = new ArrayList<>();
                for(Properties prop : layoutList) {
                    allLayoutIds.add(Long.parseLong(prop.get("LAYOUT_ID").toString()));
                }
                int totalSize = allLayoutIds.size();
                JSONArray jsonLayoutsList = userModificationTemplatesObj.getJSONArray("layoutList");
                List<Long> selectedLayoutIds = new ArrayList<>();
                for(int i=0;i< jsonLayoutsList.length(); i++){
                    selectedLayoutIds.add(Long.parseLong(jsonLayoutsList.getJSONObject(i).get("layoutId").toString()));
                }
                // retainAll keeps only the authorized IDs that were selected, so intersectionSize
                // equals totalSize only when none were dropped. With no authorized layouts, both
                // sizes are 0 and the check yields "all".
                allLayoutIds.retainAll(selectedLayoutIds);
                int intersectionSize = allLayoutIds.size();
                if (totalSize <= selectedLayoutIds.size() && totalSize == intersectionSize) {
                    isAllSelected = true;
                }
            }
            if(userModificationTemplatesObj.getBoolean("isAllSelected") || isAllSelected) {
                return rb.getString("admp.common.text.all");
            }

            // An empty result means either that no layouts were selected or that none of the
            // selected ones is authorized for this domain. Both cases give "-".
            String firstLayoutName = getFirstLayoutNameForTemplateCategory(userModificationTemplatesObj, FcExecuteActionConstants.userModificationTemplateCategoryId, configuredDomains);
            if(!firstLayoutName.equals("")){
                return firstLayoutName;
            }
            return "-";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rb.getString("admp.common.text.all");
    }

    /**
     * Walks the selected layouts in stored order and returns the layoutName of the first whose
     * layoutId is authorized for the admin login in the given domains, skipping empty entries.
     * Returns "" when nothing is selected, nothing matches or an exception is thrown.
     */
    private static String getFirstLayoutNameForTemplateCategory(JSONObject templatesObj, Long templateCategoryId, String[] configuredDomains){
        try{
            JSONObject templateDetails = null;
            boolean isTemplatesSelected = false;
            if(((JSONArray) templatesObj.get("layoutList")).length() > 0){
                isTemplatesSelected = true;
            }
            if(!isTemplatesSelected){
               return "";
            }
            else{
                //doing for authorized templates
                List<Properties> layoutList = FcTemplateAuthorization.getLayoutsForHDT(templateCategoryId, DelegationUtil.ADMIN_LOGIN_ID, configuredDomains,"", "FcHDTtoAllLayoutMapping", "FcHDTtoLayoutMapping", "LOGIN_ID");
                List<Long> allLayoutIds = new ArrayList<>();
                for(Properties prop : layoutList) {
                    allLayoutIds.add(Long.parseLong(prop.get("LAYOUT_ID").toString()));
                }
                JSONArray templateObjArray = (JSONArray) templatesObj.get("layoutList");
                for(int i = 0;i < templateObjArray.length();i++){
                    templateDetails = (JSONObject) templateObjArray.get(i);
                    if(templateDetails.length() > 0 && allLayoutIds.contains(Long.parseLong(templateDetails.get("layoutId").toString()))){
                        return (String) templateDetails.get("layoutName");
                    }
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return "";
    }

    /**
     * All changes go into the one DataObject loaded first, and only the final persistence call
     * writes them. An exception in an earlier step therefore returns false without writing
     * anything. setFcLayout may set isAllSelected to true inside the passed templateList.
     */
    public static boolean update(JSONArray configuredDomains, JSONObject domainVsOu, JSONObject domainVsIsExcludeChildOu, JSONObject templateList, JSONObject fileServerList, String[] authDomainList) {
        try {
            DataObject dataObj = constructDataObjForUpdate();
            setDomainAndOu(configuredDomains, domainVsOu, domainVsIsExcludeChildOu, dataObj, authDomainList);
            setFcLayout(configuredDomains, templateList, dataObj);
            RequesterPolicyHandler.updateAllFileServerList(-2L, fileServerList, dataObj);
            CommonUtil.getPersistence().update(dataObj);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Loads policy -2 together with its rows from every mapping table the update touches, so that
     * deleteRows and addRow below act on current data. The left joins keep the policy row even
     * when a mapping table has no rows for it. The inner join and the BOARD_ID criterion require
     * the policy to be linked to the self-requester board.
     */
    private static DataObject constructDataObjForUpdate() throws Exception {
        Table baseTable = Table.getTable(WorkflowGroupHandler.POLICY_BASED_WFT);
        SelectQuery query = new SelectQueryImpl(baseTable);
        query.addJoin(new Join(baseTable, Table.getTable(WorkflowGroupHandler.ADSM_BOARD_POLICIES), new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join(baseTable, Table.getTable("PolicyVsReqRoleMapping"), new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join(baseTable, Table.getTable("RequesterPolicyOUMapping"), new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join(baseTable, Table.getTable("FcRequesterPolicyAllLayoutMap"), new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join(baseTable, Table.getTable("FcRequesterPolicytoLayoutMap"), new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join(baseTable, Table.getTable("ReqPolicyAllFileServerMap"), new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join(baseTable, Table.getTable("ReqPolicyFileServerMap"), new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join(baseTable, Table.getTable("ADMPRequestersPolicyShareMap"), new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join(baseTable, Table.getTable("ADMPReqPolicyDFSServerMap"), new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn(null, "*"));
        query.setCriteria(new Criteria(Column.getColumn(WorkflowGroupHandler.POLICY_BASED_WFT, "POLICY_ID"), -2L, QueryConstants.EQUAL).and(Column.getColumn(WorkflowGroupHandler.ADSM_BOARD_POLICIES, "BOARD_ID"), WorkFlowUserHandler.SELF_REQUESTER_BOARD_ID, QueryConstants.EQUAL));
        return DataAccess.get(query);
    }

    /**
     * Writes the display domain names first, then replaces the domain mapping rows, then the OU
     * rows. Each step touches only rows of its own table.
     */
    private static void setDomainAndOu(JSONArray configuredDomains, JSONObject domainVsOu, JSONObject domainVsIsExcludeChildOu, DataObject dataObj, String[] authDomainList) throws Exception {
        setDomainName(configuredDomains, dataObj);
        setSelectedDomains(configuredDomains, dataObj, authDomainList);
        setOus(configuredDomains, domainVsOu, domainVsIsExcludeChildOu, dataObj, authDomainList);
    }

    private static void setFcLayout(JSONArray configuredDomains, JSONObject templateList, DataObject dataObj) throws Exception {
        JSONObject userModTemplateList = templateList.getJSONObject("user").getJSONObject("modification");
        ArrayList<String> domainList = FcJSONUtility.getJsonArrayAsList(configuredDomains);
        boolean isAllSelected = userModTemplateList.getBoolean("isAllSelected");
        if(!isAllSelected){
            // If the selection holds exactly the authorized layouts, the selection is stored as
            // "all selected", so layouts added later are covered as well.
            List<?> authorizedLayouts = FcTemplateAuthorization.getLayoutsForHDT(FcExecuteActionConstants.userModificationTemplateCategoryId, DelegationUtil.ADMIN_LOGIN_ID, domainList, "", "FcRequesterAllLayoutMapping", "FcRequestertoLayoutMapping", "LOGIN_ID");
            int count = authorizedLayouts.size();
            JSONArray selectedLayouts = userModTemplateList.getJSONArray("layoutList");
            int selectedCount = selectedLayouts.length();
            List<Long> selectedLayoutIds = new ArrayList<>();
            for (int i = 0; i < selectedCount; i++) {
                selectedLayoutIds.add(Long.parseLong(selectedLayouts.getJSONObject(i).get("layoutId").toString()));
            }
            // Every authorized layout must appear among the selected IDs, and the counts must
            // match. Example: authorized {4,7} with selected {7,4} gives true. Selected {4,4}
            // fails because 7 is missing. Authorized {4} with selected {4,9} fails on the count.
            boolean allAuthorizedSelected = true;
            for (Object layout : authorizedLayouts) {
                if (!selectedLayoutIds.contains(Long.parseLong(((Map<?, ?>) layout).get("LAYOUT_ID").toString()))) {
                    allAuthorizedSelected = false;
                }
            }
            if(count == selectedCount && allAuthorizedSelected) {
                // This changes the caller's JSON object, which addLayouts then reads.
                userModTemplateList.put("isAllSelected", true);
            }
        }
        RequesterPolicyHandler.addLayouts(FcExecuteActionConstants.userModificationTemplateCategoryId, -2L, userModTemplateList, dataObj, domainList);
    }

    private static void setDomainName(JSONArray configuredDomains, DataObject dataObj) throws Exception {
        // Converts the configured domain names to flat names and stores them comma-separated in
        // the policy row's DOMAIN_NAME column; two flat names X and Y become "X, Y".
        String domainsDNC = String.join(", ", DomainUtil.getDomainFlatNameList(StrUtil.getList(configuredDomains.toList().toArray(new String[0]))));
        Row policyRow = dataObj.getFirstRow(WorkflowGroupHandler.POLICY_BASED_WFT);
        policyRow.set("DOMAIN_NAME", domainsDNC);
        dataObj.updateRow(policyRow);
    }

    private static void setSelectedDomains(JSONArray configuredDomains, DataObject dataObj, String[] authDomainList) throws Exception {
        // Deletes only the mapping rows of policy -2 whose domain is in authDomainList or is the
        // "All Domains" marker, so rows for other domains stay. Then one row is added per
        // configured domain, with REQUESTER_ROLE_ID -1.
        dataObj.deleteRows("PolicyVsReqRoleMapping", new Criteria(Column.getColumn("PolicyVsReqRoleMapping", "POLICY_ID"), -2L, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("PolicyVsReqRoleMapping", "DOMAIN_NAME"), authDomainList, QueryConstants.IN).or(Column.getColumn("PolicyVsReqRoleMapping", "DOMAIN_NAME"), "All Domains", QueryConstants.EQUAL)));
        for (Object domain : configuredDomains) {
            Row row = new Row("PolicyVsReqRoleMapping");
            row.set("POLICY_ID", -2L);
            row.set("DOMAIN_NAME", domain);
            row.set("REQUESTER_ROLE_ID", -1L);
            dataObj.addRow(row);
        }
    }

    private static void setOus(JSONArray configuredDomains, JSONObject domainVsOu, JSONObject domainVsIsExcludeChildOu, DataObject dataObj, String[] authDomainList) throws Exception {
        // As with the domain rows, only OU rows of domains in authDomainList are cleared before
        // the new rows are added.
        dataObj.deleteRows("RequesterPolicyOUMapping", new Criteria(Column.getColumn("RequesterPolicyOUMapping", "POLICY_ID"), -2L, QueryConstants.EQUAL).and(Column.getColumn("RequesterPolicyOUMapping", "DOMAIN_NAME"), authDomainList, QueryConstants.IN));
        for (Object domain : configuredDomains) {
            String domainDNC = DomainUtil.getDefaultNamingContext((String)domain);
            // domainVsOu and domainVsIsExcludeChildOu are keyed by the domain's default naming
            // context, not its name. getJSONObject throws when that key is absent, which makes
            // update return false, while optBoolean falls back to false.
            JSONObject ouList = domainVsOu.getJSONObject(domainDNC);
            boolean isExcludeChildOu = domainVsIsExcludeChildOu.optBoolean(domainDNC);
            // Each key is an OU DN. It is stored as that OU's GUID looked up in the domain, one
            // row per OU, all sharing the domain's exclude-child flag.
            for (String ou : ouList.keySet()) {
                Row row = new Row("RequesterPolicyOUMapping");
                row.set("POLICY_ID", -2L);
                row.set("DOMAIN_NAME", domain);
                row.set("OU_OBJECT_GUID", OUUtil.getOUGUIDFromDN(ou, (String)domain));
                row.set("IS_EXCLUDE_CHILD_OU", isExcludeChildOu);
                dataObj.addRow(row);
            }
        }
    }
}
