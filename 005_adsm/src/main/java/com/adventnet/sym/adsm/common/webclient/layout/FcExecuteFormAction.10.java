package com.adventnet.sym.adsm.common.webclient.layout;

import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.layout.FcLayout;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.layout.rule.MgmtRuleGroup;
import com.adventnet.sym.adsm.common.server.metrack.METrackerConstantsUtil;
import com.adventnet.sym.adsm.common.server.metrack.ModuleFeatureCountsHandler;
import com.adventnet.sym.adsm.common.server.notifications.ADMPNotificationHandler;
import com.adventnet.sym.adsm.common.server.peergroup.ClusterHandler;
import com.adventnet.sym.adsm.common.server.peergroup.MLPeerConstants;
import com.adventnet.sym.adsm.common.server.peergroup.PeerInfoCache;
import com.adventnet.sym.adsm.common.server.peergroup.PeerModel;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class FcExecuteFormAction extends DispatchAction {

    public void searchTemplate(HttpServletRequest request,
            HttpServletResponse response) {
        try {
            HttpSession session = request.getSession();
            Long loginId = (Long) session
                    .getAttribute("ADMP_SESSION_LOGIN_ID");
            JSONObject responseObj = new JSONObject();
            String params = request.getParameter("params");
            JSONObject requestParams = new JSONObject(params);
            boolean isWorkFlowMode = requestParams.optBoolean("isWorkFlowMode");
            boolean isSelfRequest = requestParams.optBoolean("isSelfRequest");
            // Stays -1 outside workflow mode; in workflow mode a missing workflowStatus also
            // yields -1.
            Integer workflowStaus = -1;
            if (isWorkFlowMode) {
                workflowStaus = requestParams.optInt("workflowStatus", -1);
            }
            Long taskDetailsId = requestParams.optLong("taskDetailsId", -1);
            Locale locale = request.getLocale();
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance()
                    .getBundle(locale);
            // getString and getLong throw if domainName or templateCategoryId is absent, ending
            // the request in the catch with no response body.
            String domainName = requestParams.getString("domainName");
            Long templateCategoryId = requestParams.getLong("templateCategoryId");
            // Start index defaults to 1 when the client sends none, and is echoed back so the
            // client can track its page.
            Long startIndex = requestParams.optLong("startIndex", 1);
            String searchText = requestParams.optString("searchText", "");
            ArrayList<Properties> list;
            if (isWorkFlowMode) {
                list = FcLayoutViewHandler.getTemplateNamesForWorkflow(
                        loginId, templateCategoryId, domainName,
                        isSelfRequest, -1, searchText, workflowStaus, taskDetailsId);
            } else {
                list = FcLayoutViewHandler.getTemplateNames(loginId,
                        templateCategoryId, domainName, -1, searchText);
            }
            // The first call passes -1 as the start index and is used only for its size, giving
            // the total match count; the second call fetches the page at startIndex. Both must get
            // the same filters or the count and page disagree.
            int totalTemplateCount = list.size();
            ArrayList<Properties> templateList;
            if (isWorkFlowMode) {
                templateList = FcLayoutViewHandler
                        .getTemplateNamesForWorkflow(loginId, templateCategoryId,
                                domainName, isSelfRequest, startIndex.intValue(), 
                                searchText, workflowStaus, taskDetailsId);
            } else {
                templateList = FcLayoutViewHandler.getTemplateNames(loginId,
                        templateCategoryId, domainName, startIndex.intValue(),
                        searchText);
            }
            HashMap<Long, String> templateGroupCategoryList = FcLayoutViewHandler
                    .getTemplateGroupCategoryIds(templateCategoryId, -1L);

            responseObj.put("templateList", FcJSONUtility.listToJSONArray(templateList));
            responseObj.put("templateGroupObjects", getTemplateGroupObjects(templateList,templateGroupCategoryList));
            responseObj.put("totalTemplateCount", totalTemplateCount);
            responseObj.put("startIndex", startIndex);
            response.setContentType("application/json");
            PrintWriter out = response.getWriter();
            out.println(responseObj.toString());
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


	public List<Map<String, Object>> getTemplateGroupObjects(ArrayList<Properties> templateList, HashMap<Long, String> templateGroupList) {
		List<Map<String, Object>> templateGroupObjects = new ArrayList<>();
		try {
			// LinkedHashMap keeps groups in the order their first template appears in
			// templateList, so the output follows the page order.
			HashMap<String, ArrayList<Properties>> templateGroupMappings = new LinkedHashMap<>();
			for (Properties layout : templateList) {
				Long templateGroupId = (Long) layout.get("TEMPLATE_GROUP_CATEGORY_ID");
				// A group id absent from templateGroupList yields a null name, so all such
				// templates are gathered under one null label.
				String templateGroupName = templateGroupList.get(templateGroupId);
				if (!templateGroupMappings.containsKey(templateGroupName)) {
					ArrayList<Properties> templateDetails = new ArrayList<>();
					templateDetails.add(layout);
					templateGroupMappings.put(templateGroupName, templateDetails);
				} else {
					ArrayList<Properties> templateDetailsList = (ArrayList<Properties>) templateGroupMappings
							.get(templateGroupName);
					templateDetailsList.add(layout);

				}
			}
			templateGroupMappings.forEach((key, value) -> {
				// Each group becomes an object with "label" as the group name and "value" as its
				// templates, e.g. two templates in group "A" give {label:"A", value:[t1,t2]}.
				Map<String, Object> templateGroupDetail = new HashMap<String, Object>() {
					{
						put("label", (String) key);
						put("value", (ArrayList<Properties>) value);
					}
				};
				templateGroupObjects.add(templateGroupDetail);
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		return templateGroupObjects;
	}


    /**
     * Method to get the rhs layout in JSON
     */
    public ActionForward getRHSLayoutJSON(ActionMapping mapping, ActionForm form,
                                          HttpServletRequest request, HttpServletResponse response) {
        try {
            FcExecuteFormBean fcExecuteFormBean = ClientUtil
                    .getBeanFromRequest(request);
            FcLayout fcRhsLayout = fcExecuteFormBean.getExecuteFormLayout();
            String rhsLayoutStr = fcRhsLayout.serializeToJsonString();
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("result", rhsLayoutStr);
            // mgmtRuleSize is added only when a rule group exists and holds at least one rule, so
            // clients must treat a missing key as zero.
            if (fcExecuteFormBean.getMgmtRuleGroup() != null && fcExecuteFormBean.getMgmtRuleGroup().getMgmtRuleList().size() != 0) {
                MgmtRuleGroup mgmtRuleGroup = fcExecuteFormBean.getMgmtRuleGroup();
                jsonObj.put("mgmtRuleSize", mgmtRuleGroup.getMgmtRuleList().size());
            }
            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();
            // The whole JSON text is passed through HTML escaping before writing, so clients read
            // it with that escaping applied.
            writer.print(EscapeUtil.escSplCharsAsHTML(jsonObj.toString()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    public ActionForward onModifyClose(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response){
    	HttpSession session = request.getSession();
        try {
        	String guid = request.getParameter("guid");
        	JSONObject json = (JSONObject) session.getAttribute("objIdVsBeans");
        	// Removes only the bean stored for this guid; the session attribute itself is dropped
        	// once no beans remain.
        	if(json!=null && guid!=null && json.has(guid)){
        		json.remove(guid);
        		if(json.isEmpty()){
        			session.removeAttribute("objIdVsBeans");
        		}
        	}
        }catch(Exception e){
        	e.printStackTrace();
        }
        
		return null;
    }

    public static boolean isWFActionAuthorized(String templateCategoryId, boolean isBulkOperation, ADMPAuthObject admpAuthObj) {
        // An unmatched category leaves the id at 0, so authorization then depends on whether any
        // domain lists 0.
        Long WFActionId = 0L;
        boolean isAuthorized = false;
        // Categories are compared as strings against the constants' toString form, so the caller
        // must pass the id in the same decimal form.
        if (templateCategoryId.equals(FcExecuteActionConstants.userCreationTemplateCategoryId.toString())) {
            if (isBulkOperation) {
                WFActionId = WorkFlowUtil.CREATE_BULK_USER_ACTION_ID;
            } else {
                WFActionId = WorkFlowUtil.CREATE_USER_ACTION_ID;
            }
        } else if (templateCategoryId.equals(FcExecuteActionConstants.computerCreationTemplateCategoryId.toString())) {
            WFActionId = WorkFlowUtil.CREATE_COMPUTERS_ACTION_ID;
        } else if (templateCategoryId.equals(FcExecuteActionConstants.groupCreationTemplateCategoryId.toString())) {
            WFActionId = WorkFlowUtil.CREATE_GROUP_ACTION_ID;
        } else if (templateCategoryId.equals(FcExecuteActionConstants.contactCreationTemplateCategoryId.toString())) {
            WFActionId = WorkFlowUtil.CREATE_CONTACT_ACTION_ID;
        } else if (templateCategoryId.equals(FcExecuteActionConstants.userModificationTemplateCategoryId.toString())) {
            WFActionId = WorkFlowUtil.MODIFY_USER_ACTION_ID;
        } else if (templateCategoryId.equals(FcExecuteActionConstants.groupModificationTemplateCategoryId.toString())) {
            WFActionId = WorkFlowUtil.MODIFY_GROUP_ACTION_ID;
        } 
        Hashtable<String, ArrayList> domianVsWFActionId = admpAuthObj.getWorkflowDomainActionMap();
        // Authorization holds if the action id is allowed in any one domain; the domain itself is
        // not checked here.
        for (Map.Entry<String, ArrayList> entry : domianVsWFActionId.entrySet()) {
            if (entry.getValue().contains(WFActionId)) {
                isAuthorized = true;
                break;
            }
        }
        return isAuthorized;
    }

    public ActionForward getFieldSuggestion(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response){
        JSONObject resObject = new JSONObject();
        try{
            // Suggestions are gated on the create-user permission; unauthorized callers get the
            // unauthorized response and nothing else.
            if (!ClientAuthorizationUtil.isAuthorized(request,DelegationUtil.CREATE_USER_ACTION_ID)){
                ClientUtil.writeAsUnauthorizedRequest(response);
                return null;
            }
            HttpSession session = request.getSession();
            Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
            ADMPAuthObject authObject = (ADMPAuthObject)session.getAttribute("ADMP_AUTH_OBJECT");
            Locale locale = request.getLocale();
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
            String domainName = (String)request.getParameter("domainName");
            JSONObject fieldVsValues = new JSONObject(request.getParameter("fieldVsValues"));
            // The peer model is looked up per domain; if none is cached, the calls below fail and
            // the catch leaves the response empty.
            PeerModel peerModel = PeerInfoCache.getInstance().getPeerInfoCache("USER_GRP_MEMBERSHIP_SUGGESTION",domainName);
            List<String> featureList = peerModel.getFeatureList();
            // The array holds featureList.size()-1 slots; if every feature is in ALL_FEATURE_LIST,
            // the last write overflows and throws ArrayIndexOutOfBoundsException, which the catch
            // below swallows, so no response is written. With 5 features, 4 slots exist and the
            // fifth match fails.
            String[] query = new String[featureList.size()-1];
            int arrIndex = 0;
            for(String featureName : featureList){
                // Features not in the known list are skipped and take no slot in the query.
                if(!MLPeerConstants.ALL_FEATURE_LIST.contains(featureName)){
                    continue;
                }
                int index = MLPeerConstants.ALL_FEATURE_LIST.indexOf(featureName);
                // USER_CREATION_FIELD_IDS_FOR_FEATURE is read at the same index as
                // ALL_FEATURE_LIST, so the two lists must stay aligned entry for entry.
                Long fieldId = (Long) MLPeerConstants.USER_CREATION_FIELD_IDS_FOR_FEATURE.get(index);
                // Need to lower case the value & trim space for query purpose
                query[arrIndex++] = fieldVsValues.optString(fieldId.toString(), "EMPTY").trim().toLowerCase();
            }
            JSONArray existingGrpsArr = new JSONArray((String)request.getParameter("selectedObjects"));
            ArrayList<String> existingGrpList = new ArrayList<>();
            for(int i=0; i< existingGrpsArr.length(); i++){
                existingGrpList.add(existingGrpsArr.getString(i));
            }
            resObject.put("result", ClusterHandler.getSuggestedGroups(query,loginId,domainName,existingGrpList,authObject,rb));
            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();
            writer.print(resObject);
        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
        
    }
    
    public ActionForward disableSuggestionPreference(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response){
        try{
            HttpSession session = request.getSession();
            Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
            // Silently does nothing when the caller lacks create-user permission; no response is
            // written either way.
            if(ClientAuthorizationUtil.isAuthorized(request,DelegationUtil.CREATE_USER_ACTION_ID)){
                ADMPNotificationHandler.disableMLSuggestion(loginId);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
        
    }
    
    public ActionForward updateMETrackerCount(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response){
        try{
            HttpSession session = request.getSession();
            Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
            if(ClientAuthorizationUtil.isAuthorized(request,DelegationUtil.CREATE_USER_ACTION_ID)){
                // Records one accepted suggestion for this login, under the same permission as the
                // suggestion request.
                ModuleFeatureCountsHandler.getInstance().updateFeatureCount(
                METrackerConstantsUtil.ML_SUGGESTION_ACCEPTED,
                METrackerConstantsUtil.ML_SUGGESTION_ACCEPTED,
                1L, loginId, false, false);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
        
    }

}
