package com.adventnet.sym.adsm.common.webclient.workflow;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.customview.NavigateRangeUtil;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.workflow.WFAttributeHandler;
import com.adventnet.sym.adsm.common.server.workflow.WFRequestListViewController;
import com.adventnet.sym.adsm.common.server.workflow.WFViewRequest;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlow;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUserHandler;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigningrules.WFRuleHandler;
import com.adventnet.sym.adsm.common.server.workflow.sla.WFSlaHandler;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Struts dispatch action with request handlers for workflow requests and business rules.
 */
public class WorkFlowAction extends DispatchAction {

    public void listRequests(HttpServletRequest request, HttpServletResponse response) {
        JSONObject responseObj = new JSONObject();
        try {
            ADMPAuthObject admpAuthObject = ClientUtil.getAuthObject(request);
            Long loginId = ClientUtil.getSessionLoginId(request);

            // Non-technicians get an unauthorized response and none of the view settings below.
            if (!WorkFlowUserHandler.isWorkflowTechnician(null, loginId)) {
                ClientUtil.writeAsUnauthorizedRequest(response);
                return;
            }

            JSONArray requestFilters = WorkFlowUserHandler.getRequestFiltersList(loginId);
            Boolean isAdmin = false;
            // Login id 1 is treated as the administrator here, while listRequestsResults compares
            // against CommonUtil.ADMIN_LOGIN_ID.
            if (loginId == 1) {
                isAdmin = true;
            }

            ArrayList<Long> boardList = WorkFlowUserHandler.getBoardsForUser(loginId);

            boolean isRequester = boardList.contains(WorkFlowUserHandler.REQUESTER_BOARD_ID) || boardList.contains(WorkFlowUserHandler.SELF_REQUESTER_BOARD_ID);
            boolean isRequesterOnly = !boardList.contains(WorkFlowUserHandler.REVIEWER_BOARD_ID) && !boardList.contains(WorkFlowUserHandler.APPROVER_BOARD_ID) && !boardList.contains(WorkFlowUserHandler.EXECUTOR_BOARD_ID);
            // A requester whose board list holds only one board is treated as requester-only even
            // when the board checks above said otherwise.
            if (isRequester && WorkFlowUserHandler.getBoardsForUser(loginId).size() == 1) {
                isRequesterOnly = Boolean.TRUE;
            }

            Boolean canClose = false;
            HashSet<Long> actionIds = admpAuthObject.getActionList();
            // Closing requests from the list view is offered only to users whose delegated actions
            // include the workflow configuration action, the same action requestMgmtAction checks
            // before it closes.
            if(actionIds.contains(DelegationUtil.WF_CONFIG_ACTION_ID)){
                canClose = true;
            }
            responseObj.put("canClose", canClose);
            responseObj.put("isAdmin", isAdmin);
            responseObj.put("requestFilters", requestFilters);
            responseObj.put("pageNavigation", NavigateRangeUtil.getDefaultNavigationConfig(loginId, "WorkFlowView"));
            responseObj.put("summaryList", new Hashtable());
            responseObj.put("boardIds", WorkFlowUserHandler.getEnabledBoardsForUser(loginId));
            responseObj.put("availableWFelementsList", WorkFlowUtil.getDistinctWFElement());
            responseObj.put("isRequester", isRequester);
            responseObj.put("isRequesterOnly", isRequesterOnly);
            ClientUtil.writeJSONResponse(response, responseObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void listRequestsResults(HttpServletRequest request, HttpServletResponse response) {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
        Long loginId = ClientUtil.getSessionLoginId(request);
        JSONObject responseObj = new JSONObject();
        try {
            JSONObject json = new JSONObject(request.getParameter("params"));
            JSONObject pageNavigation = json.getJSONObject("pageNavigation");
            // org.json keeps small JSON numbers as Integer, so these casts hold only while the
            // client sends plain integers; a decimal or quoted value throws ClassCastException and
            // the handler writes no response.
            Integer range = (Integer) pageNavigation.get("range");
            Integer startIndex = (Integer) pageNavigation.get("startIndex");
            Integer toIndex = (Integer) pageNavigation.get("toIndex");
            Boolean ascending = (Boolean) json.get("ascending");
            Boolean isNavigation = (Boolean) json.get("isNavigation");
            Integer attributeId = Integer.parseInt(json.get("attributeId").toString());
            Integer searchFilter = Integer.parseInt(json.get("searchFilter").toString());
            Object searchString = json.get("searchString");
            if (searchString instanceof String) {
                // Each backslash in the search text is doubled before it reaches the query layer,
                // so a typed backslash is matched literally; non-string values such as null pass
                // through untouched.
                searchString = ((String) searchString).replaceAll("\\\\", "\\\\\\\\");
            }


            Boolean isNavigate = false;

            if (pageNavigation.has("isNavigate")) {
                isNavigate = pageNavigation.getBoolean("isNavigate");
            }

            if (isNavigate) {
                NavigateRangeUtil.setDefaultRange("WorkFlowView", range, loginId);
            }

        

            // A user with no saved column layout falls back to the layout stored for login id 1.
            ArrayList<HashMap> defaultColumnList = (ArrayList<HashMap>) WFAttributeHandler.getInstance().getListReqDefaultColumnList(loginId);
            if (defaultColumnList.isEmpty()) {
                defaultColumnList = (ArrayList<HashMap>) WFAttributeHandler.getInstance().getListReqDefaultColumnList(1L);
            }

            Integer count = -1;
            // Only a fresh search recounts rows. On page-to-page navigation count stays -1, so the
            // request is not skipped and recordsCount and totalCount go back as -1.
            if (!isNavigation) {
                count = WorkFlow.getListReqResultCount(searchFilter.toString(), loginId, searchString);
                // When a new search returns fewer rows than the current start, the page resets to
                // the first window, for example count 5 with start 21 and range 20 becomes 1 to
                // 20, so the list does not open on an empty page.
                if(startIndex > count) {
                    startIndex = 1;
                    toIndex = range;
                    pageNavigation.put("startIndex", startIndex);
                    pageNavigation.put("toIndex", toIndex);
                }
            }

            JSONArray result = new JSONArray();
            int maxDescriptionLength = 0;
            Properties props = new Properties();

            // A count of zero skips the query, leaving an empty result and a maxDescriptionLength
            // of 0; -1 from navigation still runs it.
            if (count != 0) {
                result = WFRequestListViewController.getAllRequests(searchFilter.toString(), defaultColumnList, attributeId, ascending, loginId, searchString, rb, Boolean.FALSE, null, Boolean.FALSE, Boolean.FALSE, null, startIndex, toIndex, props);
                // getAllRequests is expected to fill props with maxDescriptionLength; if it is
                // absent, the unboxing cast throws and no response is written.
                maxDescriptionLength = (int) props.get("maxDescriptionLength");
            }
            Hashtable<Long, ArrayList<Hashtable>> boardMembersHash = WorkFlowUserHandler.getBoardMembers();
            ArrayList<Hashtable> reviewersList = boardMembersHash.get(2L);
            ArrayList<Hashtable> approversList = boardMembersHash.get(3L);
            ArrayList<Hashtable> committersList = boardMembersHash.get(4L);

            HashMap reviewersMap = WorkFlowClientUtil.getWFUsersMap(reviewersList, rb);
            HashMap approversMap = WorkFlowClientUtil.getWFUsersMap(approversList, rb);
            HashMap committersMap = WorkFlowClientUtil.getWFUsersMap(committersList, rb);

            responseObj.put("reviewersList", reviewersMap);
            responseObj.put("approversList", approversMap);
            responseObj.put("committersList", committersMap);
            responseObj.put("isAdmin", loginId.equals(CommonUtil.ADMIN_LOGIN_ID));
            responseObj.put("columnList", WorkFlowClientUtil.getDefaultColumnListJson(defaultColumnList, rb, maxDescriptionLength));
            responseObj.put("result", result);
            responseObj.put("recordsCount", count);
            pageNavigation.put("totalCount", count);
            responseObj.put("pageNavigation", pageNavigation);
            responseObj.put("summaryList", WorkFlow.getSummaryList(loginId));
            ClientUtil.writeJSONResponse(response, responseObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void saveCustomizedColumns(HttpServletRequest request, HttpServletResponse response) {
        Long loginId = ClientUtil.getSessionLoginId(request);
        JSONObject responseObj = new JSONObject();
        String selectedCols = request.getParameter("selectedCols");
        try {
            JSONArray selectedColsJSON = new JSONArray(selectedCols);
            ArrayList subList = new ArrayList();
            for (int i = 0; i < selectedColsJSON.length(); i++) {
                Properties properties = new Properties();
                // Each selected column must arrive as a numeric string; its position in the array
                // becomes its display PRIORITY, starting at 0.
                Integer attributeId = new Integer((String) selectedColsJSON.get(i));
                properties.put("WF_ATTRIB_ID", attributeId);
                properties.put("PRIORITY", new Integer(i));
                subList.add(properties);
            }

            WFAttributeHandler.getInstance().saveColumns(loginId, subList);
            responseObj.put("status", true);
            ClientUtil.writeJSONResponse(response, responseObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void getBusinessRuleRows(HttpServletRequest request, HttpServletResponse response) throws Exception {
        long loginId = ClientUtil.getSessionLoginId(request);
        JSONObject responseObj = new JSONObject();
        if(!ClientAuthorizationUtil.isAuthorized(request, Long.valueOf(8000L))){
            ClientUtil.writeAsUnauthorizedRequest(response);
            return;
        }
        try {
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            Long cvId = ColumnConfiguration.getDefaultCvId("WFBUSINESSRULE");
            ArrayList columnList = (ArrayList) ColumnConfiguration.getTotalColumnList(cvId);
            String[] searchColumns = {"BUSINESS_RULE_NAME","BUSINESS_RULE_DESC"}; 
            
            JSONObject jsonObject = new JSONObject(request.getParameter("params"));
            // With no navigation block, the user's saved default range is used; a supplied block
            // stores its range as the new default.
            JSONObject pageNavigation = jsonObject.optJSONObject("pageNavigation");
            if (pageNavigation == null) {
                pageNavigation = NavigateRangeUtil.getDefaultNavigationConfig(loginId, "WFBusinessRule");
                jsonObject.put("pageNavigation", pageNavigation);
            } else {
                NavigateRangeUtil.setDefaultRange("WFBusinessRule", pageNavigation.getInt("range"), loginId);
            }
            
            String sortAttributeId = jsonObject.optString("sortAttributeId");
            // An empty or missing sort attribute falls back to sorting by rule id.
            if(sortAttributeId.equalsIgnoreCase("")){
                sortAttributeId = "BUSINESS_RULE_ID";
                jsonObject.put("sortAttributeId",sortAttributeId); 
            }
            
            // The search text arrives URL-encoded; after decoding, backslashes are doubled for the
            // same literal matching as the request list. The count and the row query both use this
            // escaped text, so totalCount matches the rows shown.
            String searchText = URLDecoder.decode(jsonObject.getString("searchText"), "UTF-8").replace("\\", "\\\\");
            jsonObject.put("searchText",searchText);
           
            Integer count = WFRuleHandler.getWFBusinessRulesCount(searchText,searchColumns);
            JSONArray rulesList = WFRuleHandler.getWFBusinessRulesRows(jsonObject, columnList, searchColumns, rb);
            JSONArray columns = WFRuleHandler.getWFBusinessRulesColumns(columnList, rb); 
            
            pageNavigation.put("totalCount", count);
            responseObj.put("count", count);
            responseObj.put("pageNavigation", pageNavigation);
            responseObj.put("columnList", columns);
            responseObj.put("rulesList", rulesList);
            ClientUtil.writeJSONResponse(response, responseObj);                
        } catch (Exception e) {
            e.printStackTrace();
        }
         
    }

    public void saveOrUpdateBusinessRules(HttpServletRequest request, HttpServletResponse response) {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
        JSONObject responseObj = new JSONObject();
        try {
            if(!ClientAuthorizationUtil.isAuthorized(request, Long.valueOf(8000L))){
                ClientUtil.writeAsUnauthorizedRequest(response);
                return;
            }
            JSONObject requestParams = new JSONObject(request.getParameter("params"));
            Long ruleId = requestParams.getLong("BUSINESS_RULE_ID");
            String ruleName = requestParams.getString("BUSINESS_RULE_NAME");
            // The demo limit is checked first, so in demo mode an add past the cap is refused even
            // when the name is free.
            if(isDemoRestrictionApplied(ruleId)){
                responseObj.put("status", "error");
                responseObj.put("statusMsg",rb.getString("admp.workflow.businessworkflow.message_demo_demo_max_count_reached"));
            }else if (!WorkFlowUtil.isBusinessRuleNameAvailable(ruleName , ruleId)) {
                responseObj.put("status", "error");
                responseObj.put("statusMsg", rb.getString("admp.workflow.assigningrule.alert.rule_name_already_exists"));
            } else {
                String ruleDesc = requestParams.getString("BUSINESS_RULE_DESC");
                Long reviewerCount = requestParams.getLong("REVIEWER");
                Long approverCount = requestParams.getLong("APPROVER");
                Long executerCount = requestParams.getLong("EXECUTER");
                String message = rb.getString("admp.workflow.businessworkflow.message_updated_status_success");
                String isSuccess = "success"; 
                // A rule id of 0 means a new rule, which changes only the success message; the
                // save call handles both add and update.
                if(ruleId.equals(0L)){
                    message = rb.getString("admp.workflow.businessworkflow.message_added_status_success");
                }
                try{
                    WFRuleHandler.saveOrUpdateBusinessRule(ruleId,ruleName,ruleDesc,reviewerCount,approverCount,executerCount);
                }catch(Exception e){
                    e.printStackTrace();
                    isSuccess = "error";
                    message = rb.getString("admp.workflow.businessworkflow.message_added_status_erro");
                }
                responseObj.put("status", isSuccess);
                responseObj.put("statusMsg",message);
            }
            ClientUtil.writeJSONResponse(response, responseObj);   
        }catch (Exception e){
            e.printStackTrace();;
        }
    }
    /**
     * Only additions, rule id 0, are capped: in demo mode at most 10 business rules may exist, and
     * edits to existing rules are never blocked. Counting with an empty search string counts all
     * rules.
     */
    public Boolean isDemoRestrictionApplied(Long ruleId){
        Boolean isRestricted = false;
        if(CommonUtil.isDemo()){
            if(ruleId.equals(0L)){
                Integer maxWFRuleCount = 10;
                String[] searchColumns = {"BUSINESS_RULE_NAME","BUSINESS_RULE_DESC"}; 
                Integer count = WFRuleHandler.getWFBusinessRulesCount("",searchColumns);
                if(count>=maxWFRuleCount){
                    isRestricted = true;
                }
            }
        }
        return isRestricted;
    }

    public void isdeleteBusinessRuleAllowed(HttpServletRequest request, HttpServletResponse response) {
        JSONObject responseObj = new JSONObject();
        try {
            if(!ClientAuthorizationUtil.isAuthorized(request, Long.valueOf(8000L))){
                ClientUtil.writeAsUnauthorizedRequest(response);
                return;
            }
            Long ruleId = new Long(request.getParameter("ruleId"));
            ArrayList list = WorkFlowUtil.getMappedAsssigningRulesForBusinessRule(ruleId);
            Boolean isAllowed = true;
            String errorMsg = "";
            // A business rule still mapped to any assigning rule cannot be deleted; the client
            // gets a message key, not translated text.
            if (list.size() > 0) {
                isAllowed = false;
                errorMsg = "admp_admin_selfupdate_layout_custom_field_in_use";
            }
            responseObj.put("canDelete", isAllowed);
            responseObj.put("errorMsg", errorMsg);
            
            ClientUtil.writeJSONResponse(response, responseObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void deleteBusinessRules(HttpServletRequest request, HttpServletResponse response) {
        JSONObject responseObj = new JSONObject();
        try {
            if(!ClientAuthorizationUtil.isAuthorized(request, Long.valueOf(8000L))){
                ClientUtil.writeAsUnauthorizedRequest(response);
                return;
            }
            Long ruleId = new Long(request.getParameter("ruleId"));
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            boolean isSuccess = false;
            String message = "admp.workflow.businessworkflow.message_delete_status_error";
            ArrayList  list = WorkFlowUtil.getMappedAsssigningRulesForBusinessRule(ruleId);
            // Mapping is checked again at delete time, so a rule mapped after the
            // isdeleteBusinessRuleAllowed check is still kept. A failed delete leaves isSuccess
            // false and sends the error message.
            if (list.size() == 0) {
                try{
                    WFRuleHandler.deleteBusinessRule(ruleId);
                    isSuccess = true;
                    message = "admp.workflow.businessworkflow.message_deleted_status_success";
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
            responseObj.put("isSuccess", isSuccess);
            responseObj.put("message",rb.getString(message));
            ClientUtil.writeJSONResponse(response, responseObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void editBusinessRules(HttpServletRequest request, HttpServletResponse response) {
        JSONObject responseObj = new JSONObject();
        try {
            if(!ClientAuthorizationUtil.isAuthorized(request, Long.valueOf(8000L))){
                ClientUtil.writeAsUnauthorizedRequest(response);
                return;
            }
            Long ruleId = new Long(request.getParameter("ruleId"));
            Hashtable businessRuleHash = WorkFlowUtil.getBusinessRule(ruleId);
            responseObj.put("BUSINESS_RULE_ID", ruleId);
            responseObj.put("BUSINESS_RULE_NAME", businessRuleHash.get("BUSINESS_RULE_NAME"));
            responseObj.put("BUSINESS_RULE_DESC", businessRuleHash.get("BUSINESS_RULE_DESC"));
            responseObj.put("reviewerCount", businessRuleHash.get("REVIEWER"));
            responseObj.put("approverCount", businessRuleHash.get("APPROVER"));
            responseObj.put("executerCount", businessRuleHash.get("EXECUTER"));
            ClientUtil.writeJSONResponse(response, responseObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public void requestMgmtAction(HttpServletRequest request, HttpServletResponse response){
        try{
            JSONObject responseObj = new JSONObject();
            Long loginId = ClientUtil.getSessionLoginId(request);
            JSONObject requestParams = new JSONObject(request.getParameter("params"));
            String operation = requestParams.getString("operation");
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            // The params are parsed before the authorization check, so malformed params from an
            // unauthorized caller end in the catch block with no response written.
            if(!ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.WF_CONFIG_ACTION_ID)){
                ClientUtil.writeAsUnauthorizedRequest(response);
                return;
            }
            if(operation!= null && operation.equals("close")){
                JSONArray selectedRequests = requestParams.getJSONArray("selectedRequests");
                Long[] requestIds;
                ArrayList<Long> requestIdList = new ArrayList<>();
                for(int i=0;i<selectedRequests.length();i++){
                    String requestIdStr = selectedRequests.get(i).toString();
                    Long requestId = Long.parseLong(requestIdStr);
                    WFViewRequest wfviRequest = new WFViewRequest(requestId, rb);
                    // Each selected request is checked on its own; ones the user may not edit are
                    // dropped silently instead of failing the whole batch.
                    Hashtable<String, Boolean> isAuthourized = WorkFlowUserHandler.isUserAuthourizedForWFRequestTaskAction(wfviRequest, loginId, requestId); 
                    if(isAuthourized.get("isAllowToEdit")) {
                        requestIdList.add(requestId);
                    }
                }
                requestIds = requestIdList.toArray(new Long[0]);
                // SLA mappings are removed only after the batch close reports success, and only
                // for the requests that passed the edit check.
                Boolean isSuccess = WorkFlowUtil.closeMultipleRequests( requestIds, loginId, rb);
                if (isSuccess) {
                    for (long requestId : requestIds) {
                        WFSlaHandler.removeExistingRequestSlaMapping(requestId);
                    }
                }
                responseObj.put("isSuccess", isSuccess);
                responseObj.put("summaryList", WorkFlow.getSummaryList(loginId));
            }else if(operation!= null && operation.equals("delete")){
                String[] selectedGUIDsStr;
                JSONArray selectedRequests = requestParams.getJSONArray("selectedRequests");
                ArrayList<String> guidList = new ArrayList<>();
                for (int i = 0; i < selectedRequests.length(); i++) { 
                    String requestIdStr = selectedRequests.get(i).toString();
                    Long requestId = Long.parseLong(requestIdStr);
                    WFViewRequest wfviRequest = new WFViewRequest(requestId, rb);
                    Hashtable<String, Boolean> isAuthourized = WorkFlowUserHandler.isUserAuthourizedForWFRequestTaskAction(wfviRequest, loginId, requestId); 
                    if(isAuthourized.get("isAllowToEdit")) {
                        // Delete works on the id strings as sent, for the requests that passed the
                        // edit check.
                        guidList.add(requestIdStr);
                    }
                }
                selectedGUIDsStr = guidList.toArray(new String[0]);
                
                Boolean isSuccess = WorkFlowUtil.deleteRequests(selectedGUIDsStr);
                responseObj.put("isSuccess", isSuccess);
                responseObj.put("summaryList", WorkFlow.getSummaryList(loginId));
            }
            // An operation other than close or delete returns an empty JSON object.
            ClientUtil.writeJSONResponse(response, responseObj);
            
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

}
