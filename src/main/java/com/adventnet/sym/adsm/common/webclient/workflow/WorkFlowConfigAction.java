/*
 * Serves the web requests that list, add, edit, enable, disable and remove workflow technicians,
 * where a technician is a single user or a policy built from an AD group or OU. Each public
 * request handler checks authorization, reads its input from request parameters (mostly a JSON
 * string named "params"), delegates the real work to the handler and utility classes, and writes a
 * JSON object back through ClientUtil.writeJSONResponse. The listing path runs from
 * getTechniciansRows through getUICustomizedTechnicianList and, for the grouped view,
 * getGroupView, and then takes one page of the rows. The mutating helpers each build one
 * Properties status entry per selected object through getinduvidualStatus and turn that list into
 * one summary through HelpdeskUtil.getStatusMsgPropForWFT. The only state kept between calls is
 * the lazily created singleton.
 */
package com.adventnet.sym.adsm.common.webclient.workflow;

import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.customview.NavigateRangeUtil;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.RequesterListener;
import com.adventnet.sym.adsm.common.server.delegation.TechnicianHandler;
import com.adventnet.sym.adsm.common.server.delegation.workflow.RequesterHandler;
import com.adventnet.sym.adsm.common.server.delegation.workflow.WFRequester;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.layout.FcTemplateAuthorization;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUserHandler;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkflowGroupHandler;
import com.adventnet.sym.adsm.common.server.workflow.assigningrules.WFRuleHandler;
import com.adventnet.sym.adsm.common.server.workflow.sla.WFSlaHandler;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Struts dispatch action whose public void methods take the request and response and answer with
 * JSON; the public static helpers return a JSONObject holding "status", "statusMessage" and, for
 * bulk operations, "statusList", which workFlowAdminConfig copies into its response.
 */
public class WorkFlowConfigAction extends DispatchAction {

    /**
     * Declared volatile so that the double-checked locking in getInstance never hands another
     * thread a reference to an instance that is only partly constructed.
     */
    private static volatile WorkFlowConfigAction instance = null;

    /**
     * Lazily creates the shared instance using double-checked locking: the first null test skips
     * the lock once the instance exists, and the second test inside the lock stops two threads
     * that both passed the first test from each creating an instance.
     */
    public static WorkFlowConfigAction getInstance() {
        if(instance == null) {
            synchronized (WorkFlowConfigAction.class) {
                if(instance == null) {
                    instance = new WorkFlowConfigAction();
                }
            }
        }
        return instance;
    }
    
    /**
     * Returns the setup data for the technician list page: column definitions, OU and domain
     * filters, role and admin-type lists, and empty navigation settings for the list view and the
     * group view. The rows are not included; getTechniciansRows returns them. If authorization
     * fails it writes the unauthorized reply and returns before building anything.
     */
    public void viewTechnicians(HttpServletRequest request, HttpServletResponse response) {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
        Long loginId = ClientUtil.getSessionLoginId(request);
        JSONObject responseObj = new JSONObject();
        try {
            if (!ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.WF_CONFIG_ACTION_ID)) {
                ClientUtil.writeAsUnauthorizedRequest(response);
                return;
            }
            // Uses the column view this login saved for "WFTechnicians", and falls back to the
            // default view when the login has none.
            Long cvId = ColumnConfiguration.getCVId("WFTechnicians", loginId);
            if (cvId == null) {
                cvId = ColumnConfiguration.getDefaultCvId("WFTechnicians");
            }
            ArrayList viewColumnList = ColumnConfiguration.getViewColumnList(cvId);
            // Searches the column list of view 61 and appends to this user's columns only the
            // first entry whose COLUMN_ID is 404; the break stops the search at that first match,
            // so at most one column is added.
            ArrayList viewColumnList1 = ColumnConfiguration.getViewColumnList(61L);
            // moreLink maps the REQUESTER_ROLE_NAME column to a config whose result view is
            // "tableView", with two sub-columns (role name and domain name) labelled from the
            // resource bundle; it is given to getColumnsJsonFromColumnList together with the
            // columns.
            Hashtable moreLink = new Hashtable();
            JSONObject column = new JSONObject();
            column.put("linkResultView", "tableView");
            JSONArray tableColumns = new JSONArray();
            JSONObject tableColumn = new JSONObject();
            tableColumn.put("columnName", "REQUESTER_ROLE_NAME");
            tableColumn.put("columnDispName", rb.getString("admp.deleg.hdt_deleg.cre_role.text_role_name"));
            tableColumns.put(tableColumn);
            tableColumn = new JSONObject();
            tableColumn.put("columnName", "DOMAIN_NAME");
            tableColumn.put("columnDispName", rb.getString("admp.deleg.hdt_deleg.cre_hdt.text_domain_name"));
            tableColumns.put(tableColumn);
            column.put("tableCols", tableColumns);
            moreLink.put("REQUESTER_ROLE_NAME", column);
            Hashtable imageColumn = new Hashtable();
            imageColumn.put("FULL_NAME", "icon");
            for (int i = 0; i < viewColumnList1.size(); ++i) {
                HashMap obj = (HashMap) viewColumnList1.get(i);
                String col_id = "";
                if (obj.containsKey("COLUMN_ID")) {
                    col_id = obj.get("COLUMN_ID").toString();
                }
                if (col_id != "" && col_id.equalsIgnoreCase("404")) {
                    viewColumnList.add(obj);
                    break;
                }
            }
            Hashtable imageColumns  = new Hashtable();
            imageColumns.put("FULL_NAME", "icon");
            JSONArray columns = ColumnConfiguration.getColumnsJsonFromColumnList(viewColumnList, rb, Boolean.valueOf(true), new ArrayList(), moreLink, imageColumns);
            // The domains delegated to this login for the workflow-config action control two
            // things: which domains appear in the OU filter and which appear in the domain select
            // list.
            ArrayList<String> delegatedDomainList = HelpdeskUtil.getDelegatedDomainsForAction(loginId, DelegationUtil.WF_CONFIG_ACTION_ID);
            JSONArray ouDomainFilter = new JSONArray();
            Properties domainProps;
            for(String domainName : delegatedDomainList){
                JSONObject jsonObject = new JSONObject();
                domainProps = new Properties();
                // Copies just the naming context and domain name from the domain cache into a
                // Properties; if the cache lacks a property, getProperty returns null and
                // org.json's put with a null value leaves that key out of the entry.
                domainProps.putAll( DomainUtil.getDomainCacheMgr().getSelectedProps(domainName, new String[]{"DEFAULT_NAMING_CONTEXT", "DOMAIN_NAME"}));
                jsonObject.put("DEFAULT_NAMING_CONTEXT", domainProps.getProperty("DEFAULT_NAMING_CONTEXT"));
                jsonObject.put("DOMAIN_NAME", domainProps.getProperty("DOMAIN_NAME"));
                ouDomainFilter.put(jsonObject);
            }
            responseObj.put("ouDomainFilter", ouDomainFilter);
            responseObj.put("domainList",WorkFlowUserHandler.getDomainsAndHDTSelectList(delegatedDomainList, rb));
            responseObj.put("rolesList",RequesterHandler.getRequesterRoles(rb));
            // Both navigation blocks begin with totalCount 0 and isNavigate false because no rows
            // have been loaded yet; the view names "WFTechnicianList" and "WorkFlowGroupView" are
            // the same ones getTechniciansRows uses to save a page-size change.
            JSONObject pageNavigationData = NavigateRangeUtil.getDefaultNavigationConfig(loginId, "WFTechnicianList");
            pageNavigationData.put("totalCount", 0);
            pageNavigationData.put("isMiniNav", false);
            pageNavigationData.put("isNavigate", false);
            responseObj.put("pageNavigationData", pageNavigationData);
            responseObj.put("viewColumnList",columns);
            responseObj.put("adminTypes", WorkFlowUserHandler.getWfAdminTypes(rb,true,true,null));
            responseObj.put("sessionLoginId", loginId);
            JSONObject groupNavData = NavigateRangeUtil.getDefaultNavigationConfig(loginId, "WorkFlowGroupView");
            groupNavData.put("isMiniNav", false);
            groupNavData.put("totalCount", 0);
            groupNavData.put("isNavigate", false);
            responseObj.put("groupViewNavigateData", groupNavData);
            responseObj.put("HDTfilterList", WorkFlowUserHandler.getHDTFilterList(rb));
            ClientUtil.writeJSONResponse(response, responseObj);
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns one page of technician rows. It gathers user technicians and workflow policies,
     * normalizes every record through getUICustomizedTechnicianList, nests users under their
     * policies when the view is the group view, and then takes the slice that the navigation
     * settings ask for. It also resolves "defaultView" to either "groupView" or "listView" and
     * returns the view it picked.
     */
    public void getTechniciansRows(HttpServletRequest request, HttpServletResponse response) {
        AdventNetResourceBundle rb =  ResourceBundleMgr.getInstance().getBundle(request);
        Long loginId = ClientUtil.getSessionLoginId(request);
        JSONObject responseObj = new JSONObject();
        try{
            if(!ClientUtil.checkAuthorization(request, new long[]{8000L})){
                ClientUtil.writeAsUnauthorizedRequest(response);
                return;
            }
            // The params JSON has to contain boardId, domainList, selobjectType, pageNavigation,
            // searchText, sortColumn, ascending and viewType; if any is missing, the getter
            // throws, the catch below prints the error, and no response is written.
            String params = request.getParameter("params");
            JSONObject requestObj = new JSONObject(params);
            ArrayList boardIds = FcJSONUtility.getJsonArrayAsList(requestObj.getJSONArray("boardId"));
            ArrayList domainList = FcJSONUtility.getJsonArrayAsList(requestObj.getJSONArray("domainList"));
            ArrayList objectTypes = FcJSONUtility.getJsonArrayAsList(requestObj.getJSONArray("selobjectType"));
            JSONObject pageNavigation = requestObj.getJSONObject("pageNavigation");
            String searchText = requestObj.getString("searchText");
            String sortColumn = requestObj.getString("sortColumn");
            Boolean ascending = requestObj.getBoolean("ascending");
            String viewType = requestObj.getString("viewType");
            ArrayList<Long> wfGroupIds = new ArrayList<>();
            // Maps each login id to the ids of the workflow policies that login belongs to; it is
            // used both to pick out the policies of users that match a search and, in
            // getGroupView, to spot users that belong to no policy.
            Map<Long, List<Long>> hashMap = WorkflowGroupHandler.getLoginIdVsPolicyId();
            JSONObject allUserTechnicians = new JSONObject();
            boolean isSearch = false;
            ArrayList<String> uniqIds = new ArrayList<>();
            // The group view first loads every user technician with an empty search text, so that
            // each group can still list all its members. uniqIds is passed in empty and read
            // afterwards, so getTechnicians is relied on to fill it with the ids of the users it
            // returns.
            if (viewType.equalsIgnoreCase("groupview")) {
                allUserTechnicians = WorkFlowUserHandler.getTechnicians(boardIds, "", sortColumn, ascending, domainList, uniqIds, false, rb);
                // With a search text, a second getTechnicians call refills a fresh uniqIds with
                // only the matching users and its returned object is thrown away; the policy ids
                // of those users are collected into wfGroupIds, which is passed to getWFPolicies.
                if (searchText != null && !searchText.equalsIgnoreCase("")) {
                    isSearch = true;
                    uniqIds = new ArrayList<>();
                    WorkFlowUserHandler.getTechnicians(boardIds, searchText, sortColumn, ascending, domainList, uniqIds, Boolean.valueOf(true), rb);
                    for (String id : uniqIds) {
                        if (hashMap.containsKey(Long.parseLong(id))) {
                            wfGroupIds.addAll(hashMap.get(Long.parseLong(id)));
                        }
                    }
                }
            } else if (objectTypes.contains("User") || objectTypes.size() == 0) {
                allUserTechnicians = WorkFlowUserHandler.getTechnicians(boardIds, searchText, sortColumn, ascending, domainList, uniqIds, false, rb);
            }           
            JSONArray groupAndOUTechnicians = WorkflowGroupHandler.getWFPolicies(boardIds, searchText, sortColumn, ascending, domainList, objectTypes, wfGroupIds, rb);
            // "defaultView" becomes "groupView" whenever any policy has mapped logins, and
            // "listView" otherwise. When it becomes the group view, the client's pageNavigation is
            // replaced by the saved group-view settings.
            if (viewType.equalsIgnoreCase("defaultView")) {
                if (!WorkflowGroupHandler.getPolicyIdVsLoginId().isEmpty()) {
                    viewType = "groupView";
                    pageNavigation = NavigateRangeUtil.getDefaultNavigationConfig(loginId, "WorkFlowGroupView");
                } else {
                    viewType = "listView";
                }
            }
            ArrayList techniciansList = new ArrayList();
            // startIndex counts from 1, and a client value of 0 is treated as 1; when the values
            // are missing, startIndex defaults to 1 and range to 25.
            int startIndex = pageNavigation.optInt("startIndex", 1);
            if (startIndex == 0) {
                startIndex = 1;
            }
            int range = pageNavigation.optInt("range", 25);
            // When the client has changed pages, the range it asked for is stored as this login's
            // default page size for the view that is being shown.
            if (pageNavigation.optBoolean("isNavigate", false)){
                if (viewType.equalsIgnoreCase("groupView")) {
                    NavigateRangeUtil.setDefaultRange("WorkFlowGroupView", range, loginId);
                } else {
                    NavigateRangeUtil.setDefaultRange("WFTechnicianList", range, loginId);
                }
            }
            // The group view walks every key of allUserTechnicians. The other views walk uniqIds
            // instead, which keeps the order getTechnicians recorded, since org.json does not
            // guarantee the key order of a JSONObject. getJSONObject throws if an id in uniqIds is
            // not a key of the object.
            Iterator itr = allUserTechnicians.keys();
            if (!viewType.equalsIgnoreCase("groupView")) {
                itr = uniqIds.iterator();
            }
            while (itr.hasNext()) {
                techniciansList.add(allUserTechnicians.getJSONObject(itr.next().toString()));
            }
            // Policy records always come after the user records, so in the list view users are
            // shown first and then groups and OUs.
            for (int i = 0 ; i < groupAndOUTechnicians.length() ; i++) {
                  techniciansList.add(groupAndOUTechnicians.get(i));
            }  
            JSONArray resultList = getUICustomizedTechnicianList(techniciansList, rb);
            // For the group view, the normalized rows are split by the lowercase "classType" key
            // that getUICustomizedTechnicianList writes. Users are keyed by LOGIN_ID for lookup
            // and policies are collected in order, and getGroupView then rebuilds resultList as
            // policies that each carry their members.
            if (viewType.equalsIgnoreCase("groupview")) {
                allUserTechnicians = new JSONObject();
                JSONArray policyList = new JSONArray();
                for (int index = 0 ; index < resultList.length() ; index++) {
                    JSONObject jsonObject = resultList.getJSONObject(index);
                    if (jsonObject.getString("classType").equalsIgnoreCase("User")) {
                        allUserTechnicians.put(jsonObject.getString("LOGIN_ID"), jsonObject);
                    } else {
                        policyList.put(jsonObject);
                    }
                }
                resultList = WorkFlowConfigAction.getGroupView(policyList, hashMap, allUserTechnicians, uniqIds, isSearch, (objectTypes.contains("User") || objectTypes.size() == 0), rb);
            }
            // Takes the requested window. For example, with startIndex 26, range 25 and 30
            // results, toIndex starts at 50, is cut down to 30, and indexes 25 through 29 are
            // copied, which is 5 rows. totalCount is the length before slicing, so in the group
            // view it counts groups, not users.
            Integer toIndex = startIndex + range - 1;
            int totalCount = resultList.length();
            if (resultList.length() < toIndex) {
                toIndex = resultList.length();
            }
            JSONArray allTechinicianList = new JSONArray();
            for (int index = startIndex - 1; index < toIndex && index < resultList.length() ; index++ ) {
                JSONObject technicianObj = resultList.getJSONObject(index);
                allTechinicianList.put(technicianObj);
            }
            responseObj.put("totalCount", totalCount);
            responseObj.put("technicians", allTechinicianList);
            responseObj.put("viewType", viewType);
            responseObj.put("multiSelectfilterList", WorkFlowUserHandler.getOutputFilter(rb));
            ClientUtil.writeJSONResponse(response,responseObj);
        } catch (Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * Handles the mutating operations. It runs only when the Workflow module is licensed and the
     * caller passes the authorization check, and it chooses a static helper from the "operation"
     * value in params. add goes to addHDTTechnicians when isDomainSelected is false and to
     * addWFTTechnicians when it is true. Each helper's status, message and statusList are copied
     * into the response.
     */
    public void workFlowAdminConfig(HttpServletRequest request, HttpServletResponse response) {
        JSONObject responseObj = new JSONObject();
        try {
            Boolean isLicensed  =LicenseMgr.getInstance().isModuleLicensed("Workflow");
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            if(isLicensed && ClientUtil.checkAuthorization(request,new long[]{8000L})){
                JSONObject statusMessage = new JSONObject();
                String params = request.getParameter("params");
                JSONObject requestObj = new JSONObject(params);
                String operation = requestObj.getString("operation");
                if(operation.equalsIgnoreCase("add")){
                    boolean isWFT = requestObj.getBoolean("isDomainSelected");
                    if(!isWFT){
                        statusMessage = WorkFlowConfigAction.addHDTTechnicians(requestObj, rb);
                    }
                    else{
                        statusMessage = WorkFlowConfigAction.addWFTTechnicians(requestObj, rb);
                    }
                }
                else if(operation.equalsIgnoreCase("remove")){
                    statusMessage = WorkFlowConfigAction.removeTechnicians(requestObj, rb);
                }
                else if(operation.equalsIgnoreCase("edit")){
                    // editParams is a JSON string nested inside params and has to be parsed a
                    // second time; editTechnicians also reads loginID and classType straight from
                    // the request parameters, so those have to be sent as well.
                    JSONObject editParams = new JSONObject(requestObj.getString("editParams"));
                    statusMessage = WorkFlowConfigAction.editTechnicians(editParams,request,rb);
                }
                else if(operation.equalsIgnoreCase("disable") || operation.equalsIgnoreCase("enable") || operation.equalsIgnoreCase("bulkDisable") || operation.equalsIgnoreCase("bulkEnable")){
                    statusMessage = WorkFlowConfigAction.changeTechniciansStatus(requestObj, rb);
                }
                responseObj.put("isMoreLink",rb.getString("admp.deleg.hdt_deleg.hdt_reports.filters.more_details"));
                // getString throws when the helper result has no statusMessage, as happens when
                // the operation matches none of the branches above; the exception is printed and
                // no response is written.
                responseObj.put("statusMessage", statusMessage.getString("statusMessage"));
                responseObj.put("status", statusMessage.optString("status"));
                responseObj.put("statusList", statusMessage.optJSONArray("statusList"));
            } else {
                // A request that is refused gets isAuthorized false. The license error text and
                // the "error" status are added only when the module is unlicensed, so a licensed
                // but unauthorized caller gets only the flag.
                responseObj.put("isAuthorized",false);
                if (!isLicensed) {
                    responseObj.put("statusMessage", rb.getString("admp.workflow.common.license_error"));
                    responseObj.put("status", "error");
                }
            }
            ClientUtil.writeJSONResponse(response, responseObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Reports whether the logged-in user is a mapped member of any of the selected groups. The
     * keys of the selectedGroupList JSON are the group ids and their values are ignored. The scan
     * stops at the first group containing the session login, and isOwnGroup is the string "true"
     * on a match and an empty string otherwise.
     */
    public void checkForOwnGroup(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            Long sessionLoginId = ClientUtil.getSessionLoginId(request);
            JSONObject responseObj = new JSONObject();
            if (!ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.WF_CONFIG_ACTION_ID)) {
                ClientUtil.writeAsUnauthorizedRequest(response);
                return;
            }
            String groupIdString = request.getParameter("selectedGroupList");
            JSONObject selectedIds = new JSONObject(groupIdString);
            String isOwnGroup = "";
            for (Iterator itr = selectedIds.keys(); itr.hasNext();) {
                String groupId = itr.next().toString();
                if (groupId == null || groupId == "") {
                    continue;
                } else {
                    Long id = Long.parseLong(groupId);
                    ArrayList<Long> loginIds = WorkflowGroupHandler.getGroupMappedUsers(id);
                    if (loginIds.contains(sessionLoginId)) {
                        isOwnGroup = "true";
                        break;
                    }                    
                }
            }
            responseObj.put("isOwnGroup", isOwnGroup);
            responseObj.put("isAuthorized",true);
            ClientUtil.writeJSONResponse(response, responseObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Loads everything the edit form needs for one technician, which may be a user or a policy.
     * The details come from a RequesterListener class that is looked up by classType in the
     * listener configuration and created by reflection. The map it returns supplies the domains,
     * OUs, templates and flags read below. An unknown classType makes prop null, which throws and
     * is caught at the bottom.
     */
    public void editWFTechnician(HttpServletRequest request, HttpServletResponse response) {
        Long loginId = ClientUtil.getSessionLoginId(request);
        AdventNetResourceBundle rb =  ResourceBundleMgr.getInstance().getBundle(request);
        JSONObject responseObj = new JSONObject();
        // Read before the try block; the flag decides only whether the built-in authentication
        // domain label is swapped for a localized display name further down.
        boolean isZMONITEnabled = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("ZMONIT_ENABLED"));
        try{            
            if (!ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.WF_CONFIG_ACTION_ID)) {
                ClientUtil.writeAsUnauthorizedRequest(response);
                return;
            }
            Long loginID = new Long(request.getParameter("loginID"));
            String classType = request.getParameter("classType");
            Hashtable listenerHash = RequesterHandler.getTechnicianListenerDetails("Requester");
            Properties prop = (Properties) listenerHash.get(classType);
            String className = prop.getProperty("className");
            String tableName = prop.getProperty("baseTableName");
            Class dataProviderClass = Class.forName(className);
            RequesterListener listener = (RequesterListener)dataProviderClass.newInstance();
            Map<String, Object> hash = listener.getRequesterDetails(loginID, classType, tableName, rb);
            List<String> configuredDomainList = (List<String>) hash.get("ADMP_CONFIGURED_DOMAINS");
            Map ouDetails = (Map) hash.get("ADMP_OU_DETAILS");
            Map isExcludeChildOUDetails = (Map) hash.get("ADMP_ISEXCLUDECHILDOU_DETAILS");
            JSONObject domainVsOUList = new JSONObject();
            JSONObject domainVsIsExcludeChildOUList = new JSONObject();
            JSONObject templateList = new JSONObject();
            JSONObject orchTemplateList = new JSONObject();
            String defaultNamingContext;
            // Builds two maps keyed by each configured domain's default naming context rather than
            // by its name: one from OU distinguished name to OU name, and one holding the
            // exclude-child-OU setting. A configured domain with no entry in the OU details map
            // throws here.
            for(String domain : configuredDomainList){
                defaultNamingContext = (String) DomainUtil.getDomainDetails(domain).get("DEFAULT_NAMING_CONTEXT");
                ArrayList domainOuDetails = (ArrayList) ouDetails.get(domain);
                JSONObject selectedList = new JSONObject();
                for (int i = 0; i < domainOuDetails.size(); i++) {
                    Hashtable ou = (Hashtable) domainOuDetails.get(i);
                    selectedList.put((String) ou.get("distinguishName"), ou.get("name"));
                }
                domainVsOUList.put(defaultNamingContext, selectedList);
                domainVsIsExcludeChildOUList.put(defaultNamingContext, isExcludeChildOUDetails.get(domain));
            }
            // Template JSON is parsed only when the template details string is not empty, and the
            // orchestration templates are read only in that case; otherwise both are returned as
            // empty objects.
            String template = hash.get("ADMP_TEMPLATE_DETAILS").toString(); 
            if (!template.isEmpty()) {
                templateList = new JSONObject(template);
                if (hash.containsKey("ADMP_ORCH_TEMPLATE_DETAILS")) {
                    orchTemplateList = new JSONObject(hash.get("ADMP_ORCH_TEMPLATE_DETAILS").toString());
                }
            }
            String domainName = (String) hash.get("DOMAIN_NAME");
            // When the AddOus module is not licensed and the object belongs to the built-in
            // authentication domain, the default domain is reported instead. The label swap
            // further down therefore only happens when that module is licensed.
            Boolean errorId=LicenseMgr.getInstance().isModuleLicensed("AddOus");
            if(!errorId && domainName.equalsIgnoreCase("ADManager Plus Authentication")){
                domainName = DomainUtil.getDefaultDomain();
            }
            // isHDT has to be present in the listener's map, or the cast fails; isEnabledHDT
            // defaults to true when it is absent.
            boolean isHDT = (boolean)hash.get("isHDT");
            boolean isEnabledHDT = true;
            if(hash.containsKey("isEnabledHDT")){
                isEnabledHDT = (boolean) hash.get("isEnabledHDT");
            }
            // Each role entry's "value" is a board id, and isChecked marks the boards the object
            // already holds: a user's boards come from getBoardsForUser and a policy's boards from
            // getBoardIds.
            JSONArray technicianRolesList = WorkFlowUserHandler.getWfAdminTypes(rb,isEnabledHDT,isHDT,classType);
            List<Long> boardIds;
            if(classType.equalsIgnoreCase("User")){
                boardIds = WorkFlowUserHandler.getBoardsForUser(loginID);
            }
            else{
                boardIds = WorkflowGroupHandler.getBoardIds(loginID);
            }
            for(int index = 0;index<technicianRolesList.length();index++){
                JSONObject roleDetails = technicianRolesList.getJSONObject(index);
                Long boardId = roleDetails.getLong("value");
                roleDetails.put("isChecked", boardIds.contains(boardId));
            }
            // An OU keeps only the first role entry; JSONArray.get throws if the role list is
            // empty.
            if(classType.equalsIgnoreCase("OU")){
                technicianRolesList = new JSONArray().put(technicianRolesList.get(0));
            }
            if(hash.containsKey("OBJECT_GUID")){
                responseObj.put("OBJECT_GUID", hash.get("OBJECT_GUID").toString());
            }
            if (domainName.equalsIgnoreCase("ADManager Plus Authentication") && isZMONITEnabled) {
                domainName = rb.getString("admp.common.zmonit_admp_disp_name");
            }
            // The listener uses "-" when there is no email address, and that becomes an empty
            // string in the reply.
            String emailId = "";
            if (!hash.get("emailID").toString().equals("-")) {
                emailId = hash.get("emailID").toString();
            }
            responseObj.put("isNotRequester", hash.get("isNotRequester"));
            responseObj.put("isHDT", isHDT);
            responseObj.put("isSelfRequester", hash.getOrDefault("isSelfRequester", false));
            responseObj.put("isManager", hash.getOrDefault("isManager", false));
            responseObj.put("technicianRolesList", technicianRolesList);
            responseObj.put("description", rb.getString((String) hash.get("DESCRIPTION")));
            // Trims the configured domains in place to those delegated to the session login, so
            // only they are returned. The OU maps above were built before the trim, so they still
            // cover every configured domain.
            configuredDomainList.retainAll(HelpdeskUtil.getDelegatedDomainsForAction(loginId, DelegationUtil.WF_CONFIG_ACTION_ID));
            responseObj.put("configuredDomains", FcJSONUtility.listToJSONArray(configuredDomainList));
            responseObj.put("domainName", domainName);
            responseObj.put("userNameString", hash.get("NAME"));
            responseObj.put("userDN", hash.get("NAME"));
            responseObj.put("emailID", emailId);
            responseObj.put("objectClass", classType);
            responseObj.put("domainOUList", domainVsOUList);
            responseObj.put("domainVsIsExcludeChildOUList", domainVsIsExcludeChildOUList);
            responseObj.put("domainVsRoleID", hash.get("DOMAIN_ROLE_ID"));
            responseObj.put("UserDomainName", hash.get("DOMAIN_NAME"));
            responseObj.put("templateList", templateList);
            responseObj.put("OrchTemplateList", orchTemplateList);
            responseObj.put("rolesList", RequesterHandler.getRequesterRoles(rb));
            responseObj.put("selfRequestRoles", RequesterHandler.getSelfRequesterRoles(rb));
            responseObj.put("domainList", HDTDomainHandler.getAuthorizedDomainArrayForUser(request, DelegationUtil.WF_CONFIG_ACTION_ID));
            responseObj.put("fileServerListHash", hash.get("fileServerListHash"));
            // Uses the listener's layout summary when it supplies one, and otherwise works out one
            // summary per domain from the raw template details string.
            if (hash.containsKey("firstLayoutName")) {
                responseObj.put("firstLayoutName", hash.get("firstLayoutName"));
            }
            else{
                responseObj.put("firstLayoutName", getDomainVsFirstLayoutName((String)hash.get("ADMP_TEMPLATE_DETAILS"), rb));
            }
            ClientUtil.writeJSONResponse(response, responseObj);
        } catch(Exception exception){
            exception.printStackTrace();
        }
    }
    
    /**
     * Turns raw technician and policy records into rows for the UI. Each record is rebuilt from
     * its toString, so JSONObject items and JSON strings are both accepted. ClassType becomes an
     * icon plus a lowercase classType key, REQUESTER_ROLE_NAME becomes a summary object, "Account
     * Status" becomes enabled flags and status icons, and every other value is passed through
     * rb.getString. If a record throws, the rows built so far are returned.
     */
    public static JSONArray getUICustomizedTechnicianList(ArrayList totalTechnicianList, AdventNetResourceBundle rb){
        JSONArray technicianList = new JSONArray();
        try {
            String key = null;
            String classType = null;
            for(int i = 0;i<totalTechnicianList.size();i++){
                JSONObject technician = new JSONObject(totalTechnicianList.get(i).toString());
                JSONObject technicianJSON = new JSONObject();
                for(Iterator<String> keys = technician.keys(); keys.hasNext();){
                    key = keys.next().toString();
                    if(key.equalsIgnoreCase("ClassType")){
                        classType = (String) technician.get(key);
                        String icon = "";
                        switch (classType) {
                            case "Group":
                            case "ALL_USERS":
                            case "ALL_MANAGERS":
                                icon = "icn-grey-user-group";
                                break;
                            case "User":
                                icon = "icn-greyUser";
                                break;
                            case "OU":
                                icon = "icn-add-ou";
                                break;
                            default:
                                break;
                        }
                        // Keeps any icon the Account Status branch has already set for this
                        // record; if that key comes later in the iteration, its status icon
                        // overwrites this one, so either order ends with the status icon.
                        if(!technicianJSON.has("icon")){
                            technicianJSON.put("icon",icon);
                        }
                        technicianJSON.put("classType", classType);
                    }
                    else if(key.equalsIgnoreCase("REQUESTER_ROLE_NAME")){
                        // Builds the role summary. valueStr joins the localized names of the first
                        // two roles with ", ", and values lists every role with its localized name
                        // and domain. For roles A, B and C, valueStr is "A, B" and values holds
                        // three entries. With no roles, valueStr is "-" and isMoreExists is false;
                        // with any role it stays true.
                        JSONObject requesterRoles = new JSONObject();
                        JSONArray requesterRoleNames = (JSONArray) technician.get(key);
                        JSONArray requesterRoleNamesJson = new JSONArray();
                        requesterRoles.put("isMoreExists", true);
                        String requesterRoleName = "";
                        for(int j=0;j<requesterRoleNames.length();j++){
                            JSONObject role = (JSONObject)requesterRoleNames.get(j);
                            JSONObject requesterole = new JSONObject();
                            requesterole.put("REQUESTER_ROLE_NAME",rb.getString(role.getString("REQUESTER_ROLE_NAME")));
                            requesterole.put("DOMAIN_NAME",rb.getString(role.optString("DOMAIN_NAME")));
                            if(j<2){
                                if(!requesterRoleName.equalsIgnoreCase("")){
                                    requesterRoleName = requesterRoleName +", ";
                                }
                                requesterRoleName = requesterRoleName + rb.getString(role.getString("REQUESTER_ROLE_NAME"));
                            }
                            requesterRoleNamesJson.put(requesterole);
                        }
                        if(requesterRoleName.equalsIgnoreCase("")){
                            requesterRoles.put("isMoreExists", false);
                            requesterRoleName = "-";
                        }
                        requesterRoles.put("valueStr", requesterRoleName);
                        requesterRoles.put("values", requesterRoleNamesJson);
                        technicianJSON.put("REQUESTER_ROLE_NAME", requesterRoles);
                    }
                    else if(key.equalsIgnoreCase("Account Status")) {
                        // ACTIVE sets IS_ENABLED true, and any other status sets it false. The
                        // hover text is the raw status except for FORCEDOUT, which gets localized
                        // text and an error icon. DISABLED gets the disabled-user icon, and
                        // DEACTIVATED picks a group or OU disabled icon from ClassType; other
                        // classes keep their existing icon.
                        String status = technician.get(key).toString();
                        technicianJSON.put("IMG_HOVER_TXT", status);
                        if(status.equalsIgnoreCase("ACTIVE")){
                            technicianJSON.put("IS_ENABLED",true);
                        }
                        else{
                            technicianJSON.put("IS_ENABLED",false);
                            if(status.equalsIgnoreCase("FORCEDOUT")){
                                technicianJSON.put("icon", "icn-User-error");
                                technicianJSON.put("IMG_HOVER_TXT", rb.getString("admp.delegation.view_hdt.forced_out_user"));
                            }
                            else if(status.equalsIgnoreCase("DISABLED")){
                                technicianJSON.put("icon", "icn-user-disable");
                            }
                            else if(status.equalsIgnoreCase("DEACTIVATED")){
                                classType = technician.optString("ClassType");
                                switch (classType) {
                                    case "Group":
                                    case "ALL_USERS":
                                    case "ALL_MANAGERS":
                                        technicianJSON.put("icon", "icn-group-disable");
                                        break;
                                    case "OU":
                                        technicianJSON.put("icon", "icn-ou-disabled");
                                        break;
                                    default:
                                       break;
                                }
                            }
                        }
                    }
                    else{
                        technicianJSON.put(key, rb.getString(technician.get(key).toString()));
                    }
                }                
                technicianList.put(technicianJSON);
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        return technicianList;
    }
    
    /**
     * Removes the selected technicians and returns a summary with a status entry for each one. OU
     * and group selections are policy ids. Built-in policies are refused with a failed entry, and
     * the others are collected and deleted together in one deleteWFPolicies call. User selections
     * are removed one at a time after their policy mappings and assignments are moved away.
     */
    public static JSONObject removeTechnicians(JSONObject requestObj, AdventNetResourceBundle rb){
        boolean isSuccess = true;
        JSONObject statusMessage =  new JSONObject();
        try {
            boolean isADMPUserAvailable = requestObj.getBoolean("isADMPUserAvailable");
            boolean isADMPGroupAvailable = requestObj.getBoolean("isADMPGroupAvailable");
            boolean isADMPOUAvailable = requestObj.getBoolean("isADMPOUAvailable");
            JSONObject selectedUserList = requestObj.getJSONObject("selectedUserList");
            JSONObject selectedGroupList = requestObj.getJSONObject("selectedGroupList");
            JSONObject selectedOUList = requestObj.getJSONObject("selectedOUList");
            ArrayList<Properties> statusList = new ArrayList();
            ArrayList<Long> policyIds = new ArrayList<>();
            long policyId;
            if(isADMPOUAvailable){
                for(Iterator itr = selectedOUList.keys();itr.hasNext();){
                    policyId = Long.parseLong(itr.next().toString());
                    String objName = WorkflowGroupHandler.getPolicyName(policyId);
                    if (WorkflowGroupHandler.BUILT_IN_POLICIES.contains(policyId)) {
                        statusList.add(getinduvidualStatus(Boolean.FALSE,objName,"delete"));
                        continue;
                    }
                    policyIds.add(policyId);
                    // This entry is recorded before the batch deletion below runs, using isSuccess
                    // as it is at this point, which is its starting value of true.
                    statusList.add(getinduvidualStatus(isSuccess,objName,"delete"));
                }
            }
            if (isADMPGroupAvailable) {
                Iterator itr = selectedGroupList.keys();
                List<Long> groupIds = new ArrayList<>();
                while (itr.hasNext()) {
                    policyId = Long.parseLong(itr.next().toString());
                    String objName = WorkflowGroupHandler.getPolicyName(policyId);
                    if (WorkflowGroupHandler.BUILT_IN_POLICIES.contains(policyId)) {
                        statusList.add(getinduvidualStatus(Boolean.FALSE,objName,"delete"));
                        continue;
                    }
                    groupIds.add(policyId);
                    statusList.add(getinduvidualStatus(isSuccess,objName,"delete"));
                }
                // Assignments held by the removed groups are moved to the super admin through the
                // SLA handler with the flag TRUE; users later in this method use FALSE with the
                // same call.
                if (!groupIds.isEmpty()) {
                    policyIds.addAll(groupIds);
                    WFSlaHandler.changeAssignedTechToSuperAdmin(groupIds.toArray(new Long[]{}),Boolean.TRUE);
                }
            }
            if(policyIds.size() > 0){
                isSuccess = WorkflowGroupHandler.deleteWFPolicies(policyIds, rb);
            }
            if(isADMPUserAvailable){
                JSONArray selectedGroupIds = new JSONArray();
                Iterator itr = selectedUserList.keys();
                int i = 0;
                while (itr.hasNext()) {
                    Long uniqId = Long.parseLong(itr.next().toString());
                    // Selecting the admin login throws an Error, not an Exception. Neither this
                    // catch nor the one in workFlowAdminConfig catches an Error, so it reaches the
                    // caller, and users handled earlier in the loop have already been removed.
                    if (uniqId.equals(DelegationUtil.ADMIN_LOGIN_ID)) {
                        throw new Error("admp.workflow.requestor.configurations_error_occurred");
                    }
                    selectedGroupIds.put(uniqId);
                    // Before the technician is removed, the policy mappings are cleared and the
                    // rule and SLA assignments are moved to the super admin. The HDT and requester
                    // flags are also read first, because they decide which removal calls run next.
                    WorkflowGroupHandler.removeLoginVsPolicyMapping(uniqId);
                    WFRuleHandler.changeAssignedTechToSuperAdmin(new Long[]{uniqId});
                    WFSlaHandler.changeAssignedTechToSuperAdmin(new Long[] { uniqId }, Boolean.FALSE);
                    Boolean isHDT = HelpdeskUtil.isHDT(uniqId);
                    boolean isRequester = WorkFlowUserHandler.isRequester(uniqId) || WorkFlowUserHandler.isRequestCreated(uniqId);
                    String objName = HelpdeskUtil.getName(uniqId);
                    // A user who is not an HDT has the whole workflow technician deleted. An HDT
                    // instead loses only its workflow technician entry and has its authorized
                    // roles refreshed.
                    if(!isHDT){
                        isSuccess = WorkFlowUserHandler.deleteWFTechnician(uniqId);
                    }
                    else{
                        isSuccess = WorkFlowUserHandler.removeWFTechnicians(new Long[]{uniqId});
                        WorkFlowUserHandler.updateAuthorizedRoles(uniqId);
                    }
                    if (isRequester) {
                        WorkFlowUtil.deleteManualRequest(uniqId);
                        WorkFlowUserHandler.removeRequester(uniqId);
                    }                    
                    statusList.add(getinduvidualStatus(isSuccess,objName,"delete"));
                    i++;
                }
            }
            // The summary is "success" only when the status helper reports "AllSuccess". If an
            // exception occurs before this point, the returned object has no statusMessage key.
            Properties statProp = HelpdeskUtil.getStatusMsgPropForWFT(statusList, rb, "delete");
            statusMessage.put("statusList", FcJSONUtility.listToJSONArray(statusList));
            statusMessage.put("statusMessage", (String) statProp.get("statusMessage"));
            String successStatus = (String) statProp.get("successStatus");
            if (successStatus.equals("AllSuccess")) {
                statusMessage.put("status", "success");
            } else {
                statusMessage.put("status", "error");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return statusMessage;
    }
    
    /**
     * Flips the state of the selected users and policies. The incoming "status" is the current
     * state: ACTIVE means disable, and any other value means enable. For example, status DISABLED
     * gives the operation "enable", which is also the label used in every status entry.
     */
    public static JSONObject changeTechniciansStatus(JSONObject requestObj, AdventNetResourceBundle rb){
        JSONObject statusMessage = new JSONObject();
        ArrayList<Properties> statusList = new ArrayList<>();
        try {
            boolean isADMPUserAvailable = requestObj.getBoolean("isADMPUserAvailable");
            boolean isADMPGroupAvailable = requestObj.getBoolean("isADMPGroupAvailable");
            boolean isADMPOUAvailable = requestObj.getBoolean("isADMPOUAvailable");
            JSONObject selectedUserList = requestObj.getJSONObject("selectedUserList");
            JSONObject selectedGroupList = requestObj.getJSONObject("selectedGroupList");
            JSONObject selectedOUList = requestObj.getJSONObject("selectedOUList");
            String accountStatus = requestObj.getString("status");
            String operation = accountStatus.equalsIgnoreCase("ACTIVE") ? "disable" : "enable";
            ArrayList<Long> policyIds = new ArrayList<>();
            long policyId;
            ArrayList<Long> disabledUserLoginIds = new ArrayList<>();
            if(isADMPOUAvailable){
                for(Iterator itr = selectedOUList.keys();itr.hasNext();){
                    policyId = Long.parseLong(itr.next().toString());
                    policyIds.add(policyId);
                    boolean isSuccess;
                    // Policies are switched one id at a time, and each gets its own status entry;
                    // the ids are kept so their members can be refreshed after the loops.
                    if(accountStatus.equalsIgnoreCase("ACTIVE")){
                        isSuccess = WorkflowGroupHandler.disableWFPolicy(policyId);
                    }
                    else{
                        isSuccess = WorkflowGroupHandler.enableWFPolicy(policyId);
                    }
                    String objName = WorkflowGroupHandler.getPolicyName(policyId);
                    statusList.add(getinduvidualStatus(isSuccess,objName,operation));
                }
            }
            if(isADMPGroupAvailable){
                for(Iterator itr = selectedGroupList.keys();itr.hasNext();){
                    policyId = Long.parseLong(itr.next().toString());
                    policyIds.add(policyId);
                    boolean isSuccess;
                    if(accountStatus.equalsIgnoreCase("ACTIVE")){
                        isSuccess = WorkflowGroupHandler.disableWFPolicy(policyId);
                    }
                    else{
                        isSuccess = WorkflowGroupHandler.enableWFPolicy(policyId);
                    }
                    String objName = WorkflowGroupHandler.getPolicyName(policyId);
                    statusList.add(getinduvidualStatus(isSuccess,objName,operation));
                }
            }
            if(isADMPUserAvailable){
                for(Iterator itr = selectedUserList.keys();itr.hasNext();){
                    Long uniqId = Long.parseLong(itr.next().toString());
                    boolean isSuccess;
                    String message = "";
                    // Disabled users are collected so their sessions can be signed out afterwards.
                    // When enabling, a user without HDT access first has its boards checked
                    // against the license, which may throw. The localized access-denied text plus
                    // the exception message then becomes that user's message, and the user is
                    // marked failed.
                    if(accountStatus.equalsIgnoreCase("ACTIVE")){
                        isSuccess = WorkFlowUserHandler.disableWfTechnician(uniqId);
                        disabledUserLoginIds.add(uniqId);
                    }
                    else {
                        try {
                            JSONArray boardIds = FcJSONUtility.getJSONArray(WorkFlowUserHandler.getBoardsForUser(uniqId));
                            if (!TechnicianHandler.isEnabledHDT(uniqId.toString())) {
                                WorkFlowUserHandler.checkLicenseAndRemoveRestrictedBoardIds(boardIds, false, rb);
                            }
                            isSuccess = WorkFlowUserHandler.enableWFTechnician(uniqId);
                        } catch (Exception e) {
                            message = rb.getString("admp.deleg.hdt_deleg.mod_hdt.statmsg.enable_technician_access_denied") + e.getMessage();
                            isSuccess = false;
                        }
                    }
                    String objName =HelpdeskUtil.getName(uniqId);
                    statusList.add(getinduvidualStatus(isSuccess,objName,operation,message));
                }
            }
            // After the state change, disabling refreshes the policy-based technicians for all
            // affected policies in one call, while enabling refreshes the members of each policy
            // separately.
            if(accountStatus.equalsIgnoreCase("ACTIVE") && policyIds.size()>0){
                WorkflowGroupHandler.getHandler().updatePolicyBasedTechnicians(policyIds, rb);
            } else if(policyIds.size() > 0) {
                for (Long policy : policyIds) {
                    WorkFlowUserHandler.getDataHandler().updateAllMembersOfDelegatedGroup(policy, rb, false);
                }
            }
            // Disabling a user also ends that user's active sessions, found by login id.
            if(!disabledUserLoginIds.isEmpty()){
                ArrayList<Long> sessionKeys =  HelpdeskUtil.getCurrentActiveSessions(disabledUserLoginIds);
                HelpdeskUtil.signOutTechnicians(null, sessionKeys.toArray(new Long[]{}), false, false);
            }
            Properties statProp = HelpdeskUtil.getStatusMsgPropForWFT(statusList, rb, operation);
            statusMessage.put("statusList", FcJSONUtility.listToJSONArray(statusList));
            statusMessage.put("statusMessage", (String) statProp.get("statusMessage"));
            String successStatus = (String) statProp.get("successStatus");
            if (successStatus.equals("AllSuccess")) {
                statusMessage.put("status", "success");
            } else {
                statusMessage.put("status", "error");
            }
        } catch (Exception e) {
            // On an exception the summary carries the exception message and has no statusList.
            e.printStackTrace();
            statusMessage.put("status", "error");
            statusMessage.put("statusMessage", e.getMessage());
        }
        return statusMessage;
    }
    
    /**
     * Saves an edited technician. loginID is the edited object's id, which is a login id for a
     * user and a policy id for a group. requestObj is the parsed editParams. A user cannot edit
     * their own account. A user's boards and policy mappings are cleared and added back from
     * workFlowTypeIds, while a group's board policies are replaced. The requester settings are
     * then updated, and the affected roles or members are refreshed.
     */
    public static JSONObject editTechnicians(JSONObject requestObj, HttpServletRequest request, AdventNetResourceBundle rb){
        JSONObject statusMessage = new JSONObject();
        try {
            Long loginID = new Long(request.getParameter("loginID"));
            Long sessionLoginId = ClientUtil.getSessionLoginId(request);
            String classType = request.getParameter("classType");
            if(classType.equalsIgnoreCase("User") && sessionLoginId.equals(loginID)){
                throw new Exception(rb.getString("admp.deleg.hdt_deleg.mod_hdt.alert_u_cant_edit_ur_own_account"));
            }
            JSONArray adminTypes = requestObj.getJSONArray("workFlowTypeIds");
            boolean previousRequester = requestObj.getBoolean("wasRequester");
            Properties domainproperties = DomainUtil.getDomainDetails(requestObj.getString("domainName"),"DOMAIN_NAME");
            // True only when workFlowTypeIds holds the JSON number 1, since toList turns it into
            // an Integer; the string "1" would not match.
            boolean isRequesterModified = adminTypes.toList().contains(1);
            boolean hasBuiltInPolicyMap = false;
            if(classType.equalsIgnoreCase("User")){
                // Users who are neither HDT-enabled nor reviewers have the requested boards
                // checked against the license first; that check may throw, and its message becomes
                // the error status.
                if(!TechnicianHandler.isEnabledHDT(loginID.toString()) && !WorkFlowUserHandler.isWorkflowTechnician(WorkFlowUserHandler.REVIEWER_BOARD_ID, loginID)){
                    WorkFlowUserHandler.checkLicenseAndRemoveRestrictedBoardIds(adminTypes, false, rb);
                }
                // Has to be read before removeLoginVsPolicyMapping clears the mappings. If the
                // user belonged to a built-in policy, updateGroupBasedWFT runs after the boards
                // are added back.
                hasBuiltInPolicyMap = WorkflowGroupHandler.getPolicyIdForLoginId(loginID).stream().anyMatch(WorkflowGroupHandler.BUILT_IN_POLICIES::contains);
                // A user's boards and policy mappings are cleared first. The direct-user mapping
                // is added again only when at least one type stays selected, so a user edited down
                // to no types is left out of the direct-user mapping.
                WorkFlowUserHandler.removeBoardMembers(loginID);
                WorkflowGroupHandler.removeLoginVsPolicyMapping(loginID);
                if(!adminTypes.isEmpty()){
                    WorkflowGroupHandler.addDirectUsersForWftPolicyMapping(loginID);
                }
            }
            else if(classType.equalsIgnoreCase("Group")){
                WorkflowGroupHandler.removeWFBoardPolicies(loginID);
            }
            if(classType.equalsIgnoreCase("User")){
                WorkFlowUserHandler.addWFUserTechnician(loginID);
                WorkFlowUserHandler.addBoardMembers(loginID, adminTypes);
                WorkFlowUserHandler.enableForcedOutUser(loginID);
                // enableForcedOutUser runs first; when isWftActive then reports false, the
                // technician is disabled again.
                if(!WorkFlowUserHandler.isWftActive(loginID)){
                    WorkFlowUserHandler.disableWfTechnician(loginID);
                } 
                if (hasBuiltInPolicyMap) {
                    WorkflowGroupHandler.getHandler().updateGroupBasedWFT(loginID, rb);
                }
                WFRuleHandler.updateAssignedRequest(loginID);
            }
            else if(classType.equalsIgnoreCase("Group")){
                WorkflowGroupHandler.updateBoardMapping(loginID, adminTypes);
            }
            ArrayList<String> authorizedDomainList = ClientAuthorizationUtil.getAuthorizedDomainList(request, DelegationUtil.WF_CONFIG_ACTION_ID);
            WFRequester.modifyWfRequester(requestObj,loginID,domainproperties,previousRequester,isRequesterModified,classType,authorizedDomainList);
            // For a group, every mapped member's group-based technician data is recalculated; for
            // a user, only that user's authorized roles are refreshed.
            if(!classType.equalsIgnoreCase("User")){
                ArrayList<Long> membersLoginId = WorkflowGroupHandler.getGroupMappedUsers(loginID);
                for (Long memberloginId : membersLoginId) {
                    WorkflowGroupHandler.getHandler().updateGroupBasedWFT(memberloginId, rb);
                }
            }
            else{
                WorkFlowUserHandler.updateAuthorizedRoles(loginID);
            }
            statusMessage.put("status", "success");
            statusMessage.put("statusMessage", rb.getString("admp.deleg.wft_deleg.mod_wft.statmsg.success_updated_workflow_technician"));
        } catch (Exception e) {
            statusMessage.put("status", "error");
            statusMessage.put("statusMessage", e.getMessage());
            e.printStackTrace();
        }
        return statusMessage;
    }
    
    /**
     * Adds users, groups and OUs as workflow technicians for the selected type ids. The ids are
     * compared as strings, so "1" is the requester type here. If the approver or executor board is
     * requested, an Error is thrown, and that is not caught here or by workFlowAdminConfig.
     * statusList is attached after the catch, so entries gathered before an exception are still
     * returned.
     */
    public static JSONObject addWFTTechnicians(JSONObject requestObj, AdventNetResourceBundle rb){
        JSONObject statusMessage = new JSONObject();
        ArrayList<Properties> statusList = new ArrayList<>();
        try {
            JSONArray adminTypeList = requestObj.getJSONArray("workFlowTypeIds");
            JSONObject selectedListJson = requestObj.getJSONObject("selectedlist");
            JSONObject selectedUserList = selectedListJson.getJSONObject("User");
            JSONObject selectedGroupList = selectedListJson.getJSONObject("Group");
            JSONObject selectedOUList = selectedListJson.getJSONObject("OU");
            boolean isRequesterAdded = adminTypeList.toList().contains("1");
            if (adminTypeList.toList().contains(WorkFlowUserHandler.APPROVER_BOARD_ID.toString()) || adminTypeList.toList().contains(WorkFlowUserHandler.EXECUTOR_BOARD_ID.toString())){
                throw new Error("admp.workflow.requestor.configurations_error_occurred");
            }
            if(!selectedUserList.isEmpty()){
                // The list returned for the users replaces the empty starting list, and the group
                // and OU results are appended to it.
                statusList = WorkFlowUserHandler.addUserObject(selectedUserList, adminTypeList, requestObj, false,rb);
            }
            if(!selectedGroupList.isEmpty()){
                statusList.addAll(WorkflowGroupHandler.addBulkPolicies(selectedGroupList, adminTypeList, requestObj, false,"Group",rb));
            }
            // OUs are added only when "1" is the only type selected. For example, ["1"] adds the
            // selected OUs, while ["1", "2"] or ["2"] skips them and gives them no status entry.
            if (!selectedOUList.isEmpty() && adminTypeList.length() == 1 && isRequesterAdded) {
                statusList.addAll(WorkflowGroupHandler.addBulkPolicies(selectedOUList, adminTypeList, requestObj, false,"OU",rb));
            }

            Properties statProp = HelpdeskUtil.getStatusMsgPropForWFT(statusList, rb, "add");
            statusMessage.put("statusMessage", (String) statProp.get("statusMessage"));
            String successStatus = (String) statProp.get("successStatus");
            if (successStatus.equals("AllSuccess")) {
                statusMessage.put("status", "success");
            } else {
                statusMessage.put("status", "error");
            }
        } catch (Exception e) {
            statusMessage.put("status", "error");
            statusMessage.put("statusMessage", e.getMessage());
            e.printStackTrace();
        }
        statusMessage.put("statusList", FcJSONUtility.listToJSONArray(statusList));
        return statusMessage;
    }
    
    /**
     * Adds helpdesk technicians, meaning users and groups chosen from the helpdesk list, with the
     * last flag set to true. workFlowAdminIds is a JSON string parsed here, and both its User and
     * Group objects must be present. There is no OU path. statusList is included only when the
     * summary step finishes without an exception.
     */
    public static JSONObject addHDTTechnicians(JSONObject requestObj, AdventNetResourceBundle rb){
        JSONObject statusMessage = new JSONObject();
        try {
            JSONObject selectedListJson = new JSONObject(requestObj.getString("workFlowAdminIds"));
            JSONArray adminTypes = requestObj.getJSONArray("workFlowTypeIds");
            JSONObject HDTUsers = selectedListJson.getJSONObject("User");
            JSONObject HDTGroups = selectedListJson.getJSONObject("Group");
            ArrayList<Properties> statusList = new ArrayList<>();
            if(HDTUsers != null && !HDTUsers.isEmpty()){
                statusList = WorkFlowUserHandler.addUserObject(HDTUsers,adminTypes,requestObj,true,rb);
            }
            if(HDTGroups != null && HDTGroups.length()>0){
                statusList.addAll(WorkflowGroupHandler.addBulkPolicies(HDTGroups, adminTypes, requestObj,true,"Group",rb));
            }
            Properties statProp = HelpdeskUtil.getStatusMsgPropForWFT(statusList, rb, "add");
            statusMessage.put("statusMessage", (String) statProp.get("statusMessage"));
            statusMessage.put("statusList", FcJSONUtility.listToJSONArray(statusList));
            String successStatus = (String) statProp.get("successStatus");
            if (successStatus.equals("AllSuccess")) {
                statusMessage.put("status", "success");
            } else {
                statusMessage.put("status", "error");
            }
        } catch (Exception e) {
            statusMessage.put("status", "error");
            statusMessage.put("statusMessage", e.getMessage());
            e.printStackTrace();
        }
        return statusMessage;
    }
    
    /**
     * Builds the grouped view. Each policy row gets a CHILD_LIST of member rows taken from
     * allUserTech, while users in no policy or in the direct-user mapping go into a "Direct users"
     * pseudo group, or into "Forced out users" when their STATUS is FORCEDOUT. The output order is
     * the direct-user group first (only if it has members), then the policies in input order, then
     * the forced-out group (only if it has members).
     */
    public static JSONArray getGroupView(JSONArray resultList, Map<Long, List<Long>> userMapping, JSONObject allUserTech, ArrayList<String> resultUserIds, boolean isSearch, boolean isDirectUsers, AdventNetResourceBundle rb) throws Exception {
        HashMap<String, JSONObject> groupAndOUList = new HashMap<>();
        Map<Long, List<Long>> groupMapping = WorkflowGroupHandler.getPolicyIdVsLoginId();
        // Policy id -1 gives the logins mapped directly rather than through a group or OU policy.
        List<Long> directUsers = (List<Long>)WorkflowGroupHandler.getGroupMappedUsers(-1L);
        JSONObject json = new JSONObject();
        boolean forcedOutUsersExist = false;
        json.put("ClassType", "Group");
        json.put("GROUP_NAME", rb.getString("admp.delegation.view_hdt.direct_users"));
        json.put("IMG_CLASS", "icn-greyUser");
        json.put("uniqueId", "DirectUsers");
        json.put("CHILD_LIST", new JSONArray());
        groupAndOUList.put("DirectUsers", json);
        json = new JSONObject();
        json.put("ClassType", "Group");
        json.put("GROUP_NAME", rb.getString("admp.delegation.view_hdt.forced_out_user"));
        json.put("IMG_CLASS", "icn-User-error");
        json.put("uniqueId", "ForcedOutUsers");
        json.put("CHILD_LIST", new JSONArray());
        groupAndOUList.put("ForcedOutUsers", json);
        JSONArray resultGroupViewList = new JSONArray();
        String classType = null;
        ArrayList<String> policyKeysSet = new ArrayList<>();
        for (int index = 0; index < resultList.length(); index++) {
            JSONObject groupObj = resultList.getJSONObject(index);
            Long wf_group_id = Long.parseLong(groupObj.get("GROUP_ID").toString());
            JSONArray childList = new JSONArray();
            if (groupMapping.containsKey(wf_group_id)) {
                List<Long> userIds = groupMapping.get(wf_group_id);
                // Sorts the member ids in place by their position in resultUserIds; ids not in
                // that list get index -1 and sort first. For example, with resultUserIds
                // ["7","3"], the members [3,9,7] map to positions 1, -1 and 0 and sort to [9,7,3].
                userIds.sort(Comparator.comparingInt(userId -> resultUserIds.indexOf(userId.toString())));
                // While searching, a policy lists only the members that match the search, and if
                // none match it falls back to listing all of its members found in allUserTech.
                // That fallback and the no-search branch both skip ids with no row. Inside the
                // search branch, a matched id with no row in allUserTech throws.
                if (isSearch) {
                    for (Iterator iterator = userIds.iterator(); iterator.hasNext();) {
                        Long userId = (Long) iterator.next();
                        if (resultUserIds.contains(userId.toString()))
                            childList.put(allUserTech.getJSONObject(userId.toString()));
                    }
                }
                if (!isSearch || childList.length() == 0) {
                    for (Iterator<Long> iterator = userIds.iterator(); iterator.hasNext();) {
                        Long userId = iterator.next();
                        if (allUserTech.has(userId.toString()))
                            childList.put(allUserTech.getJSONObject(userId.toString()));
                    }
                }
            }
            groupObj.put("CHILD_LIST", childList);
            // The display name comes from FULL_NAME, and the icon depends on classType and
            // IS_ENABLED; a missing IS_ENABLED counts as disabled.
            groupObj.put("GROUP_NAME", groupObj.getString("FULL_NAME"));
            classType = groupObj.getString("classType");
            if (classType.equalsIgnoreCase("OU")) {
                if (groupObj.has("IS_ENABLED") && groupObj.getBoolean("IS_ENABLED")) {
                    groupObj.put("IMG_CLASS", "icn-add-ou");
                } else {
                    groupObj.put("IMG_CLASS", "icn-ou-disabled");
                }
            } else if (groupObj.has("IS_ENABLED") && groupObj.getBoolean("IS_ENABLED")) {
                groupObj.put("IMG_CLASS", "icn-grey-user-group");
            } else {
                groupObj.put("IMG_CLASS", "icn-group-disable");
            }
            groupAndOUList.put(wf_group_id.toString(), groupObj);
            policyKeysSet.add(wf_group_id.toString());
        }
        // The flag tells whether user rows are wanted at all, and from here on it is reused to
        // record whether the direct-user group received any member. Only ids in resultUserIds are
        // placed, so during a search only matching unmapped users appear.
        if (isDirectUsers) {
            isDirectUsers = false;
            for (Iterator<String> iterator = resultUserIds.iterator(); iterator.hasNext();) {
                String id = iterator.next();
                Long userId = Long.parseLong(id);
                if (directUsers.contains(userId) || !userMapping.containsKey(userId)) {
                    JSONObject userObj = allUserTech.getJSONObject(userId.toString());
                    if (!userObj.getString("STATUS").equalsIgnoreCase("FORCEDOUT")) {
                        JSONObject groupObj = groupAndOUList.get("DirectUsers");
                        JSONArray childList = groupObj.getJSONArray("CHILD_LIST");
                        childList.put(userObj);
                        groupObj.put("CHILD_LIST", childList);
                        isDirectUsers = true;
                        continue;
                    }
                    JSONObject groupObj = groupAndOUList.get("ForcedOutUsers");
                    JSONArray childList = groupObj.getJSONArray("CHILD_LIST");
                    childList.put(userObj);
                    groupObj.put("CHILD_LIST", childList);
                    forcedOutUsersExist = true;
                }
            }
        }
        if (isDirectUsers)
            resultGroupViewList.put(groupAndOUList.get("DirectUsers"));
        for (Iterator<String> iterator1 = policyKeysSet.iterator(); iterator1.hasNext();) {
            String policyId = iterator1.next();
            resultGroupViewList.put(groupAndOUList.get(policyId));
        }
        if (forcedOutUsersExist)
            resultGroupViewList.put(groupAndOUList.get("ForcedOutUsers"));
        return resultGroupViewList;
    }
    
    /**
     * Maps every domain in the admin login's domain list to its first-layout summary. When the
     * template details string is empty, it returns an empty object.
     */
    private static JSONObject getDomainVsFirstLayoutName(String templateDetails, AdventNetResourceBundle rb) {
        JSONObject domainVsFirstLayoutName = new JSONObject();
        ArrayList<String> allDomains = HDTDomainHandler.getDomainNamesList(DelegationUtil.ADMIN_LOGIN_ID);
        if (!templateDetails.isEmpty()) {
            for (String domain:allDomains) {
                domainVsFirstLayoutName.put(domain, getFirstLayoutName(templateDetails, rb, new String[] {domain}));
            }
        }
        return domainVsFirstLayoutName;
    }
    
    /**
     * Summarizes a template-permission JSON that has user, group, contact and computer sections,
     * each with creation and modification categories that carry isAllSelected and layoutList. It
     * returns the localized "all" label when every category covers all layouts available in the
     * given domains. Otherwise it returns the first permitted layout name with "..." appended, or
     * "-" when there is none. Any parse or lookup failure also returns the "all" label.
     */
    public static String getFirstLayoutName(String templateList, AdventNetResourceBundle rb, String[] configuredDomains) {
        try{
                JSONObject layoutsJSONObj = new JSONObject(templateList);
                JSONObject userLayoutsObj = (JSONObject) layoutsJSONObj.get("user");
                JSONObject userCreationTemplatesObj = (JSONObject) userLayoutsObj.get("creation");
                JSONObject userModificationTemplatesObj = (JSONObject) userLayoutsObj.get("modification");
                JSONObject groupLayoutsObj = (JSONObject) layoutsJSONObj.get("group");
                JSONObject groupCreationTemplatesObj = (JSONObject) groupLayoutsObj.get("creation");
                JSONObject groupModificationTemplatesObj = (JSONObject) groupLayoutsObj.get("modification");
                JSONObject contactLayoutsObj = (JSONObject) layoutsJSONObj.get("contact");
                JSONObject contactCreationTemplatesObj = (JSONObject) contactLayoutsObj.get("creation");
                JSONObject computerLayoutsObj = (JSONObject) layoutsJSONObj.get("computer");
                JSONObject computerCreationTemplatesObj = (JSONObject) computerLayoutsObj.get("creation");

                Long templateCategoryId;
                JSONObject layoutDetailsObj = null;
                Hashtable<Long, JSONObject> templateObjVsCategoryId = new Hashtable();
                // Only the categories not already flagged isAllSelected are collected, keyed by
                // category id, so that they can be checked against the layouts actually available.
                if (!((Boolean) userCreationTemplatesObj.get("isAllSelected"))) {
                    templateObjVsCategoryId.put(FcExecuteActionConstants.userCreationTemplateCategoryId, userCreationTemplatesObj);
                }
                if (!((Boolean) userModificationTemplatesObj.get("isAllSelected"))) {
                    templateObjVsCategoryId.put(FcExecuteActionConstants.userModificationTemplateCategoryId, userModificationTemplatesObj);
                }
                if (!((Boolean) groupCreationTemplatesObj.get("isAllSelected"))) {
                    templateObjVsCategoryId.put(FcExecuteActionConstants.groupCreationTemplateCategoryId, groupCreationTemplatesObj);
                }
                if (!((Boolean) groupModificationTemplatesObj.get("isAllSelected"))) {
                    templateObjVsCategoryId.put(FcExecuteActionConstants.groupModificationTemplateCategoryId, groupModificationTemplatesObj);
                }
                if (!((Boolean) contactCreationTemplatesObj.get("isAllSelected"))) {
                    templateObjVsCategoryId.put(FcExecuteActionConstants.contactCreationTemplateCategoryId, contactCreationTemplatesObj);
                }
                if (!((Boolean) computerCreationTemplatesObj.get("isAllSelected"))) {
                    templateObjVsCategoryId.put(FcExecuteActionConstants.computerCreationTemplateCategoryId, computerCreationTemplatesObj);
                }

                // Hashtable key order is not fixed, but that does not change the result. The break
                // only stops the marking pass, the all-selected check below fails as soon as one
                // category stays unmarked, and the name lookups read only layoutList.
                Set<Long> keys = templateObjVsCategoryId.keySet();
                for (Iterator it = keys.iterator(); it.hasNext();) {
                    templateCategoryId = ((Long) it.next()).longValue();
                    layoutDetailsObj = templateObjVsCategoryId.get(templateCategoryId);
                    ArrayList<java.util.Properties> layoutList = FcTemplateAuthorization.getLayoutsForHDT(templateCategoryId, DelegationUtil.ADMIN_LOGIN_ID, configuredDomains, "", "FcHDTtoAllLayoutMapping", "FcHDTtoLayoutMapping", "LOGIN_ID");
                    ArrayList<Long> allLayoutIds = new ArrayList<Long>();
                    for (Properties prop : layoutList) {
                        allLayoutIds.add(Long.parseLong(prop.get("LAYOUT_ID").toString()));
                    }
                    int totalSize = allLayoutIds.size();

                    JSONArray jsonLayoutsList = layoutDetailsObj.getJSONArray("layoutList");
                    ArrayList<Long> selectedLayoutIds = new ArrayList<Long>();
                    for (int i = 0; i < jsonLayoutsList.length(); i++) {
                        selectedLayoutIds.add(Long.parseLong(jsonLayoutsList.getJSONObject(i).get("layoutId").toString()));
                    }
                    // A category is marked all-selected when its selection covers every available
                    // layout. For example, with available {10,11,12} and selected [10,11,12,13],
                    // totalSize 3 is at most 4 and the intersection is 3, so it is marked. With
                    // only [10,11] selected it is not marked, and the pass stops. A category with
                    // no available layouts is always marked.
                    allLayoutIds.retainAll(selectedLayoutIds);
                    int intersectionSize = allLayoutIds.size();
                    if( (totalSize <= selectedLayoutIds.size() ) && (totalSize == intersectionSize)  ){
                        layoutDetailsObj.put("isAllSelected", true);
                    }
                    else{
                        break;
                    }
                }
                
                if ((Boolean) userCreationTemplatesObj.get("isAllSelected")
                        && (Boolean) userModificationTemplatesObj.get("isAllSelected")
                        && (Boolean) groupCreationTemplatesObj.get("isAllSelected")
                        && (Boolean) groupModificationTemplatesObj.get("isAllSelected")
                        && (Boolean) contactCreationTemplatesObj.get("isAllSelected")
                        && (Boolean) computerCreationTemplatesObj.get("isAllSelected")) {
                    return rb.getString("admp.common.text.all");
                }

                // When not everything is selected, the categories are tried in a fixed order (user
                // creation, user modification, contact creation, group creation, group
                // modification, computer creation), and the first one that yields a permitted
                // layout name wins.
                String firstLayoutName = "";            
                firstLayoutName = getFirstLayoutNameForTemplateCategory(userCreationTemplatesObj, FcExecuteActionConstants.userCreationTemplateCategoryId, configuredDomains);
                if(firstLayoutName.equals("")){
                    firstLayoutName = getFirstLayoutNameForTemplateCategory(userModificationTemplatesObj, FcExecuteActionConstants.userModificationTemplateCategoryId, configuredDomains);
                }
                if(firstLayoutName.equals("")){
                    firstLayoutName = getFirstLayoutNameForTemplateCategory(contactCreationTemplatesObj, FcExecuteActionConstants.contactCreationTemplateCategoryId, configuredDomains);
                }
                if(firstLayoutName.equals("")){
                    firstLayoutName = getFirstLayoutNameForTemplateCategory(groupCreationTemplatesObj, FcExecuteActionConstants.groupCreationTemplateCategoryId, configuredDomains);
                }
                if(firstLayoutName.equals("")){
                    firstLayoutName = getFirstLayoutNameForTemplateCategory(groupModificationTemplatesObj, FcExecuteActionConstants.groupModificationTemplateCategoryId, configuredDomains);
                }
                if(firstLayoutName.equals("")){
                    firstLayoutName = getFirstLayoutNameForTemplateCategory(computerCreationTemplatesObj, FcExecuteActionConstants.computerCreationTemplateCategoryId, configuredDomains);
                }
                if(firstLayoutName.equals("")){
                    return "-";
                }
                return firstLayoutName;                
        }catch (Exception e) {
            e.printStackTrace();
            return rb.getString("admp.common.text.all");
        }          
    }
    
    /**
     * Returns the name of the first non-empty entry in layoutList whose layoutId is among the
     * layouts available to the admin login in the given domains, with "..." appended. It returns
     * an empty string when the list is empty, when nothing matches, or when a lookup throws, and
     * the caller then moves on to the next category.
     */
    public static String getFirstLayoutNameForTemplateCategory(JSONObject templatesObj, Long templateCategoryId, String[] configuredDomains) {
        String firstLayoutName = "";
        try{
            if (((JSONArray) (templatesObj.get("layoutList"))).length() > 0) {
                ArrayList<java.util.Properties> layoutList = FcTemplateAuthorization.getLayoutsForHDT( templateCategoryId, DelegationUtil.ADMIN_LOGIN_ID, configuredDomains, "", "FcHDTtoAllLayoutMapping", "FcHDTtoLayoutMapping", "LOGIN_ID" );
                ArrayList<Long> allLayoutIds = new ArrayList<Long>();
                for(Properties prop : layoutList){
                    allLayoutIds.add(Long.parseLong(prop.get("LAYOUT_ID").toString()));
                }
                JSONArray templateObjArray = (JSONArray) templatesObj.get("layoutList");
                for (int i = 0; i < templateObjArray.length(); i++) {
                    JSONObject templateDetailsObj = (JSONObject) templateObjArray.get(i);
                    if (templateDetailsObj.length() > 0 ) {
                        if( allLayoutIds.contains(Long.parseLong(templateDetailsObj.get("layoutId").toString()))){
                            firstLayoutName = (String) templateDetailsObj.get("layoutName");
                            return firstLayoutName+"...";
                        }
                    }
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        return firstLayoutName;
    }
    
    /**
     * Shorthand for a status entry with no custom error text, so the default access-denied key is
     * used on failure.
     */
    private static Properties getinduvidualStatus(boolean isSuccess, String objName, String operation) {
        return getinduvidualStatus(isSuccess,objName,operation,"");
    }
    
    /**
     * Builds one status entry with isSuccess (stored through put, so it stays a Boolean), Name,
     * and a statusMessage resource key. Only a failed "enable" uses exactErrMsg, which is already
     * localized text, in place of the default key. Any operation other than enable, disable or
     * delete returns an empty Properties.
     */
    private static Properties getinduvidualStatus(boolean isSuccess, String objName, String operation,String exactErrMsg) {
        Properties statusObj = new Properties();
        if(operation.equalsIgnoreCase("enable")){
            statusObj.put("isSuccess", isSuccess);
            statusObj.setProperty("Name", objName);
            if(isSuccess){
                statusObj.setProperty("statusMessage", "admp.admin.custom_settgs.common.statmsg.success_enabled");
            }
            else{
                if(!"".equals(exactErrMsg)){
                    statusObj.setProperty("statusMessage", exactErrMsg);    
                }
                else{
                    statusObj.setProperty("statusMessage", "admp.mgmt.common.statmsg.access_denied");
                }
            }
        }
        else if(operation.equalsIgnoreCase("disable")){
            statusObj.put("isSuccess", isSuccess);
            statusObj.setProperty("Name", objName);
            if(isSuccess){
                statusObj.setProperty("statusMessage", "admp.admin.custom_settgs.common.statmsg.success_disabled");
            }
            else{
                statusObj.setProperty("statusMessage", "admp.mgmt.common.statmsg.access_denied");
            }
        }
        else if(operation.equalsIgnoreCase("delete")){
            statusObj.put("isSuccess", isSuccess);
            statusObj.setProperty("Name", objName);
            if(isSuccess){
                statusObj.setProperty("statusMessage", "client.admin.CustomTitles.successfully_removed");
            }
            else{
                statusObj.setProperty("statusMessage", "admp.mgmt.common.statmsg.access_denied");
            }
        }
        return statusObj;
    }
}
