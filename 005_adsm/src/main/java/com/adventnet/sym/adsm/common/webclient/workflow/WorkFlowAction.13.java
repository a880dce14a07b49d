package com.adventnet.sym.adsm.common.webclient.workflow;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.delegation.workflow.WFRequesterUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.workflow.WFAccessCertificationHandler;
import com.adventnet.sym.adsm.common.server.workflow.WFRequestUtil;
import com.adventnet.sym.adsm.common.server.workflow.WFTaskAuditActivities;
import com.adventnet.sym.adsm.common.server.workflow.WFViewRequest;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlow;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowComment;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUserHandler;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Struts dispatch action serving workflow request handlers.
 */
public class WorkFlowAction extends DispatchAction {
	public void getTrustedDomains(HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONObject responseObj = new JSONObject();
			Long loginId = ClientUtil.getSessionLoginId(request);
			String domainName = request.getParameter("selectedDomainName");
			boolean isWorkFlowMode = Boolean.parseBoolean(request.getParameter("isWFMode"));
			String selectedDomainsStr = request.getParameter("selectedDomains");
			ArrayList selectedDomains = null;

			if (selectedDomainsStr != null) {
				JSONArray selectedDomainsArr = new JSONArray(selectedDomainsStr);
				selectedDomains = (ArrayList) FcJSONUtility.JSONArrayToList(selectedDomainsArr);
			}

			ArrayList<String> authorisedDomainList = HDTDomainHandler.getDomainNamesList(loginId);
			if (isWorkFlowMode) {
				authorisedDomainList = WFRequesterUtil.getDomainNamesList(loginId);
			}
			int actionId = Integer.parseInt(request.getParameter("actionId"));
			String scope = "cross-forest";
			if (actionId == 54 || actionId == 55) {
				scope = "forest";
			}

			ArrayList temp = new ArrayList();
			JSONObject userDomainProp = new JSONObject();
			if (selectedDomains != null) {
				for (int i = 0; i < selectedDomains.size(); i++) {
					domainName = (String) selectedDomains.get(i);
					if (authorisedDomainList.contains(domainName)) {
						temp.add(DomainUtil.getDomainDetails(domainName));
						ArrayList<String> domainList = DomainUtil.getDomainListByScope(scope, domainName, loginId, authorisedDomainList, null);
						for (String trustedDomain : domainList) {
							if (!selectedDomains.contains(trustedDomain)) {
								temp.add(DomainUtil.getDomainDetails(trustedDomain));
								userDomainProp.put(trustedDomain, domainName);
							}

						}

					}
				}
			} else {
				ArrayList<String> domainList = DomainUtil.getDomainListByScope(scope, domainName, loginId, authorisedDomainList, null);
				for (String trustedDomain : domainList) {
					temp.add(DomainUtil.getDomainDetails(trustedDomain));
					userDomainProp.put(trustedDomain, domainName);
				}
			}
			JSONArray domainArr = DomainUtil.getDomainJsonArray(temp);

			responseObj.put("array", domainArr);
			responseObj.put("userDomainProp", userDomainProp);
			ClientUtil.writeJSONResponse(response, responseObj);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void editM365SelectedLicenses(HttpServletRequest request, HttpServletResponse response) {
		long loginId = ClientUtil.getSessionLoginId(request);
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		String message = rb.getString("admp.mgmt.common.statmsg.successfully_updated");
		String status = "success";
		try {

			JSONObject responseObj = new JSONObject();
			JSONObject requestParams = new JSONObject(request.getParameter("params"));
			long requestId = requestParams.getLong("requestId");
			long reqMonitorTaskId = requestParams.getLong("reqMonitorTaskId");
			JSONArray multipleInput = requestParams.getJSONArray("multipleInput");
			long taskSingleInputId = requestParams.getLong("singleInputId");

			JSONObject multiInputJsonObj = new JSONObject();
			Hashtable<String, Boolean> isAuthourized = WorkFlowUserHandler
					.isUserAuthourizedForWFRequestTaskAction(new WFViewRequest(requestId, rb), loginId, requestId);
			if (!isAuthourized.get("isAllowToEdit")) {
				responseObj.put("isAuthorized", false);
				response.setContentType("application/json");
				ClientUtil.writeJSONResponse(response, responseObj);
				return;
			}
			String usageLocation = null;

			JSONObject server_value = null;
			for (int i = 0; i < multipleInput.length(); i++) {
				multiInputJsonObj = (JSONObject) multipleInput.get(i);
				String label = multiInputJsonObj.get("label").toString();
				if (label.equalsIgnoreCase("selectedO365Licenses")) {
					String value = multiInputJsonObj.get("value").toString();
					server_value = new JSONObject(value);

				} else if (label.equalsIgnoreCase("usageLocation")) {
					usageLocation = multiInputJsonObj.get("value").toString();
				}

			}

			SelectQuery query = new SelectQueryImpl(Table.getTable("ReqMonitorTaskMultiInput"));
			query.addSelectColumn(Column.getColumn(null, "*"));
			String[] clientValueCritArr = { "selectedO365Licenses", "usageLocation" };
			Criteria c = new Criteria(Column.getColumn("ReqMonitorTaskMultiInput", "TASK_SINGLE_INPUT_ID"), taskSingleInputId,
					0);
			c = c.and(new Criteria(Column.getColumn("ReqMonitorTaskMultiInput", "CLIENT_VALUE"), clientValueCritArr, 8));

			query.setCriteria(c);

			DataObject dObj = (DataObject) CommonUtil.getPersistence().get(query);
			Iterator iterator = dObj.getRows("ReqMonitorTaskMultiInput");
			JSONObject actionValue;
			String actionvalue;
			JSONArray changesJSON = new JSONArray();
			boolean isModified = false;

			while (iterator.hasNext()) {
				Row r = (Row) iterator.next();

				if (r.get("CLIENT_VALUE").toString().equalsIgnoreCase("usageLocation") && usageLocation != null) {
					String oldUsageLocation = r.get("SERVER_VALUE").toString();
					if (!oldUsageLocation.equalsIgnoreCase(usageLocation)) {
						isModified = true;
						r.set("SERVER_VALUE", usageLocation);
						dObj.updateRow(r);
						Properties auditProp = new Properties();
						auditProp.put("ACTION_NAME", "admp.reports.o365.usage_Location");
						auditProp.put("ACTION_ID", 4L);
						auditProp.put("OLD_ACTION_VALUE", oldUsageLocation);
						auditProp.put("NEW_ACTION_VALUE", usageLocation);
						changesJSON.put((Object) auditProp);
					}
				} else {
					actionvalue = (String) r.get("SERVER_VALUE");
					actionValue = new JSONObject(actionvalue);

					if (!server_value.toString().equals(actionvalue)) {
						isModified = true;
						r.set("SERVER_VALUE", server_value);
						dObj.updateRow(r);
						Properties auditProp = new Properties();
						auditProp.put("ACTION_NAME", "admp.reports.o365.Licenses");
						auditProp.put("ACTION_ID", 4L);
						auditProp.put("OLD_ACTION_VALUE", selectedLicenses(actionValue));
						auditProp.put("NEW_ACTION_VALUE", selectedLicenses(server_value));
						changesJSON.put((Object) auditProp);
					}
				}

			}

			if (isModified) {
				WFTaskAuditActivities auditActivities = new WFTaskAuditActivities(requestId, reqMonitorTaskId, loginId);
				auditActivities.setAuditActivityType(WFRequestUtil.REQ_ADDITIONAL_EXE_ACTION_MODIFIED);
				auditActivities.updateBoardId();
				auditActivities.updateIsCSVImportActionType();
				auditActivities.setIsCVCRequest();
				auditActivities.updateAuditActivities(new JSONObject(), -1L, changesJSON, new JSONArray());
				WorkFlow.updateWFModifiedTime(requestId);
				CommonUtil.getPersistence().update(dObj);
			}
			responseObj.put("status", status);
			responseObj.put("message", message);
			ClientUtil.writeJSONResponse(response, responseObj);
		} catch (Exception e) {
			status = "error";
			message = rb.getString("admp.workflow.view_request.fsm.error_in_modifying_the_request");
			e.printStackTrace();
			try {
				JSONObject responseObj = new JSONObject();
				responseObj.put("status", status);
				responseObj.put("message", message);
				ClientUtil.writeJSONResponse(response, responseObj);
			}catch(Exception ex) {
				ex.printStackTrace();
			}
			
		}
	}

	public JSONObject selectedLicenses(JSONObject accountSkuList) {

		JSONArray licenseArray = (JSONArray) accountSkuList.get("accountSKUDetailsList");
		JSONObject selectedLicenses = new JSONObject();
		for (int i = 0; i < licenseArray.length(); i++) {
			JSONObject licenseJSON = (JSONObject) licenseArray.get(i);
			JSONArray jsonArray = new JSONArray();
			if (licenseJSON.getBoolean("IS_SELECTED")) {
				JSONArray servicePlans = (JSONArray) licenseJSON.get("ServicePlans");
				for (int j = 0; j < servicePlans.length(); j++) {
					JSONObject serviceSelected = (JSONObject) servicePlans.get(j);
					if (serviceSelected.getBoolean("IS_SELECTED")) {
						jsonArray.put(serviceSelected.get("SERVICE_NAME_DISP_VAL"));
					}
				}
				String skuDispVal = (String) licenseJSON.get("ACCOUNT_SKU_DISP_VAL");
				selectedLicenses.put(skuDispVal, jsonArray);
			}
		}
		return selectedLicenses;
	}

	public void postRequestComment(HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONObject responseObj = new JSONObject();
			long loginId = ClientUtil.getSessionLoginId(request);
			JSONObject requestParams = new JSONObject(request.getParameter("params"));
			Long requestId = requestParams.getLong("requestId");
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			WFViewRequest wfViewRequest = new WFViewRequest(requestId, rb);
			boolean isSuccess;
			if (!ClientAuthorizationUtil.isAuthorized(request, AutomationConstants.MGMT_AUTOMATION_ACTION_ID)) {
				Hashtable<String, Boolean> isAuthourized = WorkFlowUserHandler
						.isUserAuthourizedForWFRequestTaskAction(wfViewRequest, loginId, requestId);
				if (!isAuthourized.get("isAuthorizedToManage") && !isAuthourized.get("isAuthorizedToView")) {
					ClientUtil.writeAsUnauthorizedRequest(response);
					return;
				}
			}

			String strComment = requestParams.getString("comment");
			if (strComment.trim().isEmpty()) {
				isSuccess = false;
			} else {
				isSuccess = WorkFlowComment.postRequestComment(requestId, loginId, strComment);
			}
			responseObj.put("isAuthorized", true);
			responseObj.put("isSuccess", isSuccess);
			ClientUtil.writeJSONResponse(response, responseObj);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void getRequestComments(HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONObject responseObj = new JSONObject();
			Long loginId = ClientUtil.getSessionLoginId(request);
			JSONObject requestParams = new JSONObject(request.getParameter("params"));
			Long requestId = requestParams.getLong("requestId");
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			WFViewRequest wfViewRequest = new WFViewRequest(requestId, rb);
			if (!ClientAuthorizationUtil.isAuthorized(request, AutomationConstants.MGMT_AUTOMATION_ACTION_ID)) {
				Hashtable<String, Boolean> isAuthourized = WorkFlowUserHandler
						.isUserAuthourizedForWFRequestTaskAction(wfViewRequest, loginId, requestId);
				if (!isAuthourized.get("isAuthorizedToManage") && !isAuthourized.get("isAuthorizedToView")) {
					ClientUtil.writeAsUnauthorizedRequest(response);
					return;
				}
			}
			responseObj.put("isAuthorized", true);
			JSONArray responseArray = WorkFlowComment.getRequestComments(requestId, rb);
			responseObj.put("comments", responseArray);
			ClientUtil.writeJSONResponse(response, responseObj);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void updateCertificationStatus(HttpServletRequest request, HttpServletResponse response) {
		try {
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			Long loginId = ClientUtil.getSessionLoginId(request);
			JSONObject reqParams = new JSONObject(request.getParameter("params").toString());
			Long reqMonitorTaskId = reqParams.getLong("reqMonitorTaskId");
			Long requestId = WFAssigneeMacroUtil.getRequestIdFromReqMonitorTaskId(reqMonitorTaskId);
			WFViewRequest wfViewRequest = new WFViewRequest(requestId, rb);
			Hashtable<String, Boolean> isAuthourized = WorkFlowUserHandler
					.isUserAuthourizedForWFRequestTaskAction(wfViewRequest, loginId, requestId);
			if (!isAuthourized.get("isAllowToEdit")) {
				ClientUtil.writeAsUnauthorizedRequest(response);
				return;
			}
			JSONObject responseObj = WFAccessCertificationHandler.updateOptimizedCertification(reqParams, loginId, rb);
			ClientUtil.writeJSONResponse(response, responseObj);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
