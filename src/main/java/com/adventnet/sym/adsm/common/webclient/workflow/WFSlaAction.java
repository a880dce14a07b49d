/*
 * Serves the JSON endpoints behind the workflow SLA configuration screen: listing SLAs as a paged,
 * sortable, searchable table, loading one SLA with the options its editor needs, and saving,
 * enabling or disabling, reprioritizing and deleting SLAs. Each handler first checks the caller
 * against the workflow-configuration permission and answers with isAuthorized false when that
 * check fails. Read handlers return their data directly. The four handlers that change data reply
 * with a status of success or error and a localized message, and they write that reply in a
 * finally block even on failure or denial. Storage and lookups are delegated to the SLA utility
 * and handler classes.
 */
package com.adventnet.sym.adsm.common.webclient.workflow;

import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.customview.NavigateRangeUtil;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.workflow.assigningrules.WFAssigningRuleUtil;
import com.adventnet.sym.adsm.common.server.workflow.sla.WFSlaHandler;
import com.adventnet.sym.adsm.common.server.workflow.sla.WFSlaToRule;
import com.adventnet.sym.adsm.common.server.workflow.sla.WFSlaUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.util.ArrayList;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class WFSlaAction extends DispatchAction {
	private static volatile WFSlaAction instance = null;

	/**
	 * Lazily creates the one shared instance, locking on the class and checking again so that
	 * concurrent first calls construct it only once.
	 */
	public static WFSlaAction getInstance() {
		if(instance == null) {
			synchronized(WFSlaAction.class) {
				if(instance == null) {
					instance = new WFSlaAction();
				}
			}
		}
		return instance;
	}

	/**
	 * Fills in any paging, sort or search settings the request omits, computes the matching total,
	 * and returns the columns, the rows and the settings actually applied; on any exception the
	 * stack trace is printed and no response is written.
	 */
	public void getTable(HttpServletRequest request, HttpServletResponse response) {
		JSONObject resJson = new JSONObject();
		try {
			if (ClientUtil.checkAuthorization(request, DelegationUtil.WF_CONFIG_ACTION_ID)) {
				AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
				Long loginId = (Long) request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
				JSONObject reqJson = new JSONObject(request.getParameter("params"));
				// The login's saved column view wins; the default view for the SLA list is used
				// when that login has none.
				Long cvId = ColumnConfiguration.getCVId("WFSLA", loginId);
				if (cvId == null) {
					cvId = ColumnConfiguration.getDefaultCvId("WFSLA");
				}
				ArrayList<?> columnList = ColumnConfiguration.getTotalColumnList(cvId);
				// Gives SLA_CRITERIA a truncateBy of 100 and a tooltip width class; no other
				// column is given truncation settings here.
				Hashtable<String, Hashtable<String, Object>> truncateColumn = new Hashtable<String, Hashtable<String, Object>>() {{
					put("SLA_CRITERIA", new Hashtable<String, Object>() {{
						put("truncateBy", 100);
						put("tooltipWidth", "admp-mw-500");
					}});
				}};
				JSONArray columns = ColumnConfiguration.getColumnsJsonFromColumnList(columnList, rb, Boolean.TRUE,new ArrayList(),new Hashtable(),new Hashtable(),truncateColumn);
				// A supplied range is stored as the login's default, so the next request without
				// pageNavigation starts from it; without one, the stored default configuration is
				// used.
				if (reqJson.has("pageNavigation")) {
					NavigateRangeUtil.setDefaultRange("WFSLA", reqJson.getJSONObject("pageNavigation").getInt("range"), loginId);
				} else {
					reqJson.put("pageNavigation", NavigateRangeUtil.getDefaultNavigationConfig(loginId, "WFSLA"));
				}
				// Both sort keys are replaced when either is missing, so a request that sends only
				// sortOrder is still sorted by PRIORITY with sortOrder true.
				if (!reqJson.has("sortAttributeId") || !reqJson.has("sortOrder")) {
					reqJson.put("sortAttributeId", "PRIORITY");
					reqJson.put("sortOrder", Boolean.TRUE);
				}
				if (!reqJson.has("searchText")) {
					reqJson.put("searchText", "");
				}
				String[] searchColumns = {"SLA_NAME", "SLA_DESCRIPTION"};
				// totalCount is written into pageNavigation before getSlaRows receives reqJson,
				// and it is counted with the same search text and search columns as the row query.
				reqJson.getJSONObject("pageNavigation").put("totalCount",WFSlaUtil.getSlaCount(reqJson.getString("searchText"),searchColumns));
				resJson.put("columnList", columns);
				resJson.put("pageNavigation", reqJson.getJSONObject("pageNavigation"));
				resJson.put("tableData",WFSlaUtil.getSlaRows(reqJson,columnList,searchColumns,rb));
				resJson.put("sortAttributeId", reqJson.getString("sortAttributeId"));
				resJson.put("sortOrder", reqJson.getBoolean("sortOrder"));
			} else {
				resJson.put("isAuthorized", Boolean.FALSE);
			}
			ClientUtil.writeJSONResponse(response,resJson);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads one SLA by slaID together with the domains, condition fields, match criteria and
	 * requestor roles its editor offers; a missing or non-numeric slaID throws before anything is
	 * written, so no response is sent.
	 */
	public void editSla(HttpServletRequest request, HttpServletResponse response) {
		JSONObject json = new JSONObject();
		try {
			if (ClientUtil.checkAuthorization(request, DelegationUtil.WF_CONFIG_ACTION_ID)) {
				AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
				Long slaID = Long.parseLong(request.getParameter("slaID"));
				WFSlaToRule slaDetails = new WFSlaToRule(slaID, rb);

				json.put("defaultNotifyFreq", WFSlaHandler.getNotificationTime(null, 1));
				json.put("domainList", HDTDomainHandler.getAuthorizedDomainArrayForUser(request, DelegationUtil.WF_CONFIG_ACTION_ID.longValue()));
				json.put("fieldsArray", WFSlaUtil.getWFSLAConditionFields(rb));
				json.put("matchCriteriaList", WFSlaUtil.getMatchCriteriaList());
				json.put("requestorRoles", WFAssigningRuleUtil.getRequestorRoles(rb));
				json.put("slaDetails", slaDetails.toJSONObject());
			} else {
				json.put("isAuthorized", Boolean.FALSE);
			}
			ClientUtil.writeJSONResponse(response, json);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public void getSlaFieldOptions(HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONObject json = new JSONObject();
			if (ClientUtil.checkAuthorization(request, DelegationUtil.WF_CONFIG_ACTION_ID)) {
				JSONArray options = new JSONArray();
				Long loginId = (Long) request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
				// fieldId selects the option source: 1 and 7 both give the login's domain list, 3
				// priorities, 5 workflow statuses, 8 departments and 11 request types; any other
				// id returns an empty options array.
				int fieldId = Integer.parseInt(request.getParameter("fieldId"));
				switch(fieldId) {
					case 1:
					case 7:
						options = WFSlaUtil.getDomainList(loginId);
						break;
					case 3:
						options = WFSlaUtil.getPriorityList();
						break;
					case 5:
						options = WFSlaUtil.getWorkflowStatusList();
						break;
					case 8:
						options = WFSlaUtil.getDepartmentList();
						break;
					case 11:
						options = WFSlaUtil.getRequestTypeList();
						break;
					default:
						break;
				}
				json.put("options", options);
			} else {
				json.put("isAuthorized", Boolean.FALSE);
			}
			ClientUtil.writeJSONResponse(response, json);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Checks run in order: a duplicate name is refused first, then slaID 0 is treated as a new
	 * SLA, where the demo restriction can block creation; any other ID updates in place and skips
	 * that restriction.
	 */
	public void saveSla(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject json = new JSONObject();
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		String status = "error";
		// The message is resolved before the try, so a failing bundle lookup here propagates
		// instead of producing a JSON reply.
		String message = rb.getString("admp.workflow.sla.create_update.error");
		try {
			if (ClientUtil.checkAuthorization(request, DelegationUtil.WF_CONFIG_ACTION_ID)) {
				Long loginId = (Long) request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
				JSONObject slaDetails = new JSONObject(request.getParameter("slaDetails"));
				WFSlaToRule wfSlaToRule = new WFSlaToRule(slaDetails, rb);
				if (WFSlaUtil.isDuplicateSla(wfSlaToRule.getSlaID(), wfSlaToRule.getSlaName())) {
					message = rb.getString("admp.workflow.sla.alert.sla_name_already_exists");
				} else if (wfSlaToRule.getSlaID().equals(0L)) {
					if(WFSlaUtil.isDemoRestrictionApplied()) {
						message = rb.getString("admp.workflow.sla.create.demo_restriction");
					} else {
						WFSlaHandler.addOrUpdateSlaDetails(wfSlaToRule, loginId, Boolean.FALSE);
						status = "success";
						message = rb.getString("admp.workflow.sla.create.success");
					}
				} else {
					WFSlaHandler.addOrUpdateSlaDetails(wfSlaToRule, loginId, Boolean.TRUE);
					status = "success";
					message = rb.getString("admp.workflow.sla.update.success");
				}
			} else {
				json.put("isAuthorized", Boolean.FALSE);
			}
		} catch(Exception e) {
			e.printStackTrace();
			message = rb.getString("admp.workflow.sla.create_update.error");
		} finally {
			// Runs for every outcome, including denial, so an unauthorized caller receives
			// isAuthorized false together with status error and the generic error message.
			json.put("status", status);
			json.put("message", message);
			ClientUtil.writeJSONResponse(response, json);
		}
	}

	public void updateSlaStatus(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject json = new JSONObject();
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		String status = "error";
		String message = rb.getString("admp.workflow.sla.enable_disable.error");
		try {
			if (ClientUtil.checkAuthorization(request, DelegationUtil.WF_CONFIG_ACTION_ID)) {
				Long slaID = Long.valueOf(request.getParameter("slaID"));
				// Boolean.parseBoolean gives true only for "true" in any letter case, so a missing
				// or malformed status disables the SLA.
				boolean slaStatus = Boolean.parseBoolean(request.getParameter("status"));
				if(WFSlaUtil.setSlaStatus(slaID, slaStatus)) {
					status = "success";
					if(slaStatus) {
						message = rb.getString("admp.workflow.sla.enable.success");
					} else {
						message = rb.getString("admp.workflow.sla.disable.success");
					}
				} else {
					message = rb.getString("admp.workflow.sla.enable_disable.error");
				}
			} else {
				json.put("isAuthorized", Boolean.FALSE);
			}
		} catch (Exception e) {
			e.printStackTrace();
			message = rb.getString("admp.workflow.sla.enable_disable.error");
		} finally {
			json.put("status", status);
			json.put("message", message);
			ClientUtil.writeJSONResponse(response, json);
		}
	}

	/**
	 * Returns the SLA priority list from WFSlaHandler, localized with the request's bundle;
	 * failures print the trace and send nothing.
	 */
	public void getSlaPriorityList(HttpServletRequest request, HttpServletResponse response) {
		JSONObject json = new JSONObject();
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		try {
			if (ClientUtil.checkAuthorization(request, DelegationUtil.WF_CONFIG_ACTION_ID)) {
				JSONArray slaPriorityList = WFSlaHandler.getSlaPriorityList(rb);
				json.put("slaPriorityList", slaPriorityList);
			} else {
				json.put("isAuthorized", Boolean.FALSE);
			}
			ClientUtil.writeJSONResponse(response, json);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public void updateSlaPriority(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject json = new JSONObject();
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		String status = "error";
		String message = rb.getString("admp.workflow.sla.prioritize_sla.error");
		try {
			if (ClientUtil.checkAuthorization(request, DelegationUtil.WF_CONFIG_ACTION_ID)) {
				// Order in slaList becomes the new priority: [42, 17] maps 42 to 1 and 17 to 2; an
				// ID listed twice keeps its later position, and an empty list passes an empty
				// table.
				JSONArray slaList = new JSONArray(request.getParameter("slaList"));
				Hashtable<Long, Integer> slaPriorityTable = new Hashtable<Long, Integer>();
				for(int i = 0; i < slaList.length(); i++) {
					slaPriorityTable.put(slaList.getLong(i), i+1);
				}
				if(WFSlaUtil.updateSlaPriorities(slaPriorityTable)) {
					status = "success";
					message = rb.getString("admp.workflow.sla.prioritize_sla.success");
				} else {
					message = rb.getString("admp.workflow.sla.prioritize_sla.error");
				}
			} else {
				json.put("isAuthorized", Boolean.FALSE);
			}
		} catch(Exception e) {
			e.printStackTrace();
			message = rb.getString("admp.workflow.sla.prioritize_sla.error");
		} finally {
			json.put("status", status);
			json.put("message", message);
			ClientUtil.writeJSONResponse(response, json);
		}
	}

	public void deleteSla(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject json = new JSONObject();
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		String status = "error";
		String message = rb.getString("admp.workflow.sla.delete.error");
		try {
			if (ClientUtil.checkAuthorization(request, DelegationUtil.WF_CONFIG_ACTION_ID)) {
				// Every ID is attempted even after one fails, so earlier deletions stay done; a
				// single failure makes the whole reply an error, while an empty list reports
				// success.
				JSONArray list = new JSONArray(request.getParameter("slaIDs"));
				boolean errorOccurred = Boolean.FALSE;
				for(int i = 0; i < list.length(); i++) {
					Long slaID = list.getLong(i);
					if(!WFSlaUtil.deleteSla(slaID)){
						errorOccurred = Boolean.TRUE;
					}
				}
				if(!errorOccurred) {
					status = "success";
					message = rb.getString("admp.workflow.sla.delete.success");
				}
			} else {
				json.put("isAuthorized", Boolean.FALSE);
			}
		} catch(Exception e) {
			// Status and message keep their initial error values here, since only a fully
			// successful loop changes them.
			e.printStackTrace();
		} finally {
			json.put("status", status);
			json.put("message", message);
			ClientUtil.writeJSONResponse(response, json);
		}
	}
}
