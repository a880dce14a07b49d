/*
 * Serves JSON endpoints for an admin screen that reads and saves per-domain delete and disable
 * policies and shows mailbox export history. Each request handler first checks the delete-policy
 * action permission. If that fails it writes {"isAuthorized": false}; otherwise it builds a JSON
 * object from domain, policy, cloud-app and export data and prints it to the response writer.
 * Saving drops submitted domains the user may not manage, encrypts a newly entered password or
 * reuses the stored one, and hands the collected configs to DeprovisionUtil.addPolicyDetails.
 * Export history is loaded in two calls: getExportHistory returns a column and paging skeleton,
 * and listExportRequestRows returns the rows. Exceptions are printed and swallowed, so a failure
 * before writing leaves the response body empty.
 */
package com.adventnet.sym.adsm.common.webclient.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.O365InfoCache;
import com.adventnet.sym.adsm.common.server.admin.DeprovisionConfig;
import com.adventnet.sym.adsm.common.server.admin.constants.AdminConfigConstants;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.customview.NavigateRangeUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.iam.FcIamAppsConfiguration;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutConstants;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DeprovisionUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.ExchangeUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Struts DispatchAction subclass that also exposes one lazily created shared instance through
 * getInstance.
 */
public class CustomDelete extends DispatchAction {

	/**
	 * Marked volatile so that a thread reading it outside the lock in getInstance sees a fully
	 * constructed object.
	 */
	private static volatile CustomDelete instance = null;

	public static CustomDelete getInstance() {
		// Double-checked locking: the outer check skips the lock once the instance exists, and the
		// inner check stops two threads that both saw null from each creating one.
		if (instance == null) {
			synchronized (CustomDelete.class) {
				if (instance == null) {
					instance = new CustomDelete();
				}
			}
		}
		return instance;
	}

	/**
	 * Builds the policy page data: the domains the user may manage, their policies, default OUs,
	 * per-domain cloud-app flags, whether AzureAD is installed, and whether any mailbox export
	 * requests exist.
	 */
	public void getDeleteDisablePolicy(HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONObject responseObj = new JSONObject();
			ResourceBundleMgr.getInstance().getBundle(request);
			HttpSession session = request.getSession();
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");

			if (!ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.DELETE_POLICY_ACTION_ID)) {
				responseObj.put("isAuthorized", false);
			} else {
				ArrayList<String> configuredDomainList = HDTDomainHandler.getDomainNamesList(loginId);
				ArrayList<String> unAuthorizedDomainList = new ArrayList<String>();
				// Non-admin logins are filtered per domain. For example, configured [a, b, c] with
				// permission only in a and c gives an unauthorized list [b], and the loop below
				// leaves [a, c].
				if (loginId != CommonUtil.ADMIN_LOGIN_ID) {
					for (String domain : configuredDomainList) {
						if (!ClientAuthorizationUtil.isAuthorized(request, domain, AdminConfigConstants.DELETE_POLICY_ACTION_ID)) {
							unAuthorizedDomainList.add(domain);
						}
					}
				}
				if(configuredDomainList != null) {
					configuredDomainList.removeAll(unAuthorizedDomainList);
				}
				// The policy object from DeprovisionUtil replaces the empty response and becomes
				// its base; every key below is added onto it.
				responseObj = DeprovisionUtil.getPolicyObject(configuredDomainList);
				responseObj.put("domainList", FcJSONUtility.listToJSONArray(configuredDomainList));

				// The "domainList" entry holds one Properties per delegated domain, read here for
				// DOMAIN_NAME and DEFAULT_NAMING_CONTEXT.
				Hashtable domains = HDTDomainHandler.getDomainsAndOUs(loginId);
				ArrayList delegatedDomainList = (ArrayList) domains.get("domainList");
				responseObj.put("domains", DomainUtil.getDomainJsonArray(delegatedDomainList));
				JSONObject defaultOUs = new JSONObject();
				for (int i = 0; i < delegatedDomainList.size(); i++) {
					Properties prop = (Properties) delegatedDomainList.get(i);
					String domainName = (String) prop.get("DOMAIN_NAME");
					String domainPath = (String) prop.get("DEFAULT_NAMING_CONTEXT");
					ArrayList ouList = ClientAuthorizationUtil.getAuthorizedOUList(request, domainName);
					// The default OU is the first OU the user is authorized for. If there is none,
					// it falls back to the Users container, so a naming context
					// "DC=example,DC=com" gives "CN=Users,DC=example,DC=com".
					if(ouList.size() == 0){
						defaultOUs.put(domainName, "CN=Users,"+domainPath);
					} else  {
						defaultOUs.put(domainName, (String)ouList.get(0));
					}
				}
				responseObj.put("defaultOUs", defaultOUs);
				responseObj.put("isAuthorized", true);

				// Maps each remaining domain to two flags. A flag is true when that cloud app is
				// not configured for the domain under this login.
				JSONObject domainVsCloudAppsDetails = new JSONObject();
				for(int i=0; i< configuredDomainList.size(); i++) {
					String domainName = configuredDomainList.get(i);
					JSONObject cloudAppsDetails = new JSONObject();
					boolean gappsDisabled = true;
					if(FcIamAppsConfiguration.getInstance(loginId).isConfiguredIamApps(FcLayoutConstants.GOOGLE_APPS_APPID, domainName)) {
						gappsDisabled = false;
					} 
					boolean o365Disabled = true;
					if(FcIamAppsConfiguration.getInstance(loginId).isConfiguredIamApps(FcLayoutConstants.OFFICE_365_APPID, domainName)) {
						o365Disabled = false;
					}
					cloudAppsDetails.put("gappsDisabled", gappsDisabled);
					cloudAppsDetails.put("o365Disabled", o365Disabled);
					domainVsCloudAppsDetails.put(domainName, cloudAppsDetails);
				}
				responseObj.put("domainVsCloudAppsDetails", domainVsCloudAppsDetails);
				
				Boolean azureADDisabled = Boolean.TRUE;
				O365InfoCache.getInstance();
				// AzureAD counts as enabled only when the installed module reported by
				// O365InfoCache is exactly "AzureAD".
				if(O365InfoCache.getInstalledModule().equals("AzureAD")){
					azureADDisabled = Boolean.FALSE;
				}
				responseObj.put("azureADDisabled", azureADDisabled);
				// The flag is true when at least one export request exists for the domains left
				// after filtering.
				int exportCount = ExchangeUtil.getExportRequestCount(configuredDomainList);
				if(exportCount > 0){
					responseObj.put("exportMailboxHistory", true);
				} else {
					responseObj.put("exportMailboxHistory", false);
				}
			}

			// Reached for both the authorized and the unauthorized branch, so the client always
			// gets an isAuthorized key unless an exception occurs first.
			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print(responseObj.toString());
			writer.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * This method is used for saving custom delete policy details
	 */
	public void saveDeleteDisablePolicy(HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONObject responseObj = new JSONObject();

			// Unauthorized callers get an immediate reply, and nothing is parsed or saved.
			if (!ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.DELETE_POLICY_ACTION_ID)) {
				responseObj.put("isAuthorized", false);
				response.setContentType("application/json");
				ClientUtil.writeJSONResponse(response, responseObj);
				return;
			}

			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			// The "policyJson" parameter is an object keyed by domain name, each value holding
			// "delete_policy" and "disable_policy" objects. A missing parameter or malformed JSON
			// throws here and ends in the catch block.
			JSONObject policyJson = new JSONObject(request.getParameter("policyJson"));
			ArrayList<DeprovisionConfig> policyList = new ArrayList<DeprovisionConfig>();
			Iterator<?> keys = policyJson.keys();
			// Both counters are compared after the loop to tell whether any submitted domain
			// passed the per-domain check.
			int noOfDomainList = 0;
			int noOfUnAuthDomains = 0;
			
			while (keys.hasNext()) {
				noOfDomainList++ ;
				String domainName = (String) keys.next();
				// A domain failing the per-domain check is skipped whole, so neither of its
				// policies is saved.
				if (!ClientAuthorizationUtil.isAuthorized(request, domainName, AdminConfigConstants.DELETE_POLICY_ACTION_ID)) {
					noOfUnAuthDomains++;
					continue;
				}
				
				JSONObject policyObj = policyJson.getJSONObject(domainName);
				JSONObject deletePolicyObj = policyObj.getJSONObject("delete_policy");
				// Each authorized domain adds two configs, delete first and then disable, both
				// tagged with the domain name.
				DeprovisionConfig deletePolicyConfig = new DeprovisionConfig(deletePolicyObj, domainName, DeprovisionUtil.DELETE_POLICY_ID);
				policyList.add(deletePolicyConfig);
							
				String oldPassword;
				JSONObject disablePolicyObj = policyObj.getJSONObject("disable_policy");
				
				// A non-empty submitted password is encrypted before it is placed back into the
				// disable policy. getString throws if the key is absent.
				if(!disablePolicyObj.getString(DeprovisionUtil.PASSWORD_TASK_ID).equals("")){
					disablePolicyObj.put(DeprovisionUtil.PASSWORD_TASK_ID, CommonUtil.encrypt(disablePolicyObj.getString(DeprovisionUtil.PASSWORD_TASK_ID)));
				} else {
					// Keep the previously stored password when none was submitted
					oldPassword = "";
					final SelectQuery passwordQuery = new SelectQueryImpl(Table.getTable("ADSMDeprovisionPolicyInputs"));
					passwordQuery.addSelectColumn(Column.getColumn(null, "*"));
					// Matches the stored password input for this domain and the password task. If
					// several rows match, the last one read wins; if none match, an empty string
					// is stored.
					Criteria crit = new Criteria(Column.getColumn("ADSMDeprovisionPolicyInputs", "DOMAIN_NAME"), domainName, 0);
					crit = crit.and(new Criteria(Column.getColumn("ADSMDeprovisionPolicyInputs", "TASK_ID"), DeprovisionUtil.PASSWORD_TASK_ID, 0));
					passwordQuery.setCriteria(crit);
					DataObject dataObject = CommonUtil.getPersistence().get(passwordQuery);
					if(!dataObject.isEmpty()){
						Iterator it = dataObject.getRows("ADSMDeprovisionPolicyInputs");
						while( it.hasNext()){
							Row r = (Row) it.next();
							oldPassword = (String) r.get("VALUE");
						}
					}
					disablePolicyObj.put(DeprovisionUtil.PASSWORD_TASK_ID, oldPassword);
				}

				DeprovisionConfig disablePolicyConfig = new DeprovisionConfig(disablePolicyObj, domainName,DeprovisionUtil.DISABLE_POLICY_ID);
				policyList.add(disablePolicyConfig);	
			}
			
			// The access-denied key is kept as the message when no domains were submitted or all
			// were unauthorized. For example, 3 submitted and 3 unauthorized gives equal counts,
			// so nothing is saved and the status is "error".
			String message="admp.mgmt.common.statmsg.access_denied";
			if (noOfDomainList != noOfUnAuthDomains && noOfDomainList > 0) {
				message = DeprovisionUtil.addPolicyDetails(policyList, rb);
			} 
			
			// Success is decided by a case-insensitive match of the returned message against the
			// localized success text; any other message counts as an error.
			if (message.equalsIgnoreCase(rb.getString("admp.admin.custom_settgs.del_policy.statmsg.successfully_saved_policy"))) {
				responseObj.put("status", "success");
			} else {
				responseObj.put("status", "error");
			}
			
			responseObj.put("statusMessage", message);
			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print(responseObj.toString());
			writer.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns an empty exportRequests array plus column and paging metadata; the rows themselves
	 * are fetched later through listExportRequestRows.
	 */
	public void getExportHistory(HttpServletRequest request, HttpServletResponse response) {
		JSONObject responseObj = new JSONObject();
		try {
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			HttpSession session = request.getSession();
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");

			if (!ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.DELETE_POLICY_ACTION_ID)) {
				responseObj.put("isAuthorized", false);
			} else {
				responseObj.put("isAuthorized", true);
				responseObj.put("exportRequests", new JSONArray());
				
				// The column list comes from the default custom view for "ExportMbxRequests",
				// while paging below uses the module name "ExportMailboxRequests".
				Long cvId = ColumnConfiguration.getDefaultCvId("ExportMbxRequests");
				ArrayList viewColumnList = ColumnConfiguration.getViewColumnList(cvId);
				responseObj.put("cols", getExportHistoryColumns(viewColumnList, rb));
				
				responseObj.put("pageNavigateData",setPageNavigationData("ExportMailboxRequests", loginId));
			}
			
			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print(responseObj.toString());
			writer.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a first-page paging state. For example, a default range of 25 gives startIndex 1 and
	 * toIndex 25, with totalCount 0 and navigation off until rows are loaded. An exception returns
	 * whatever keys were already set.
	 */
	public JSONObject setPageNavigationData(String moduleName, Long loginId) {
		JSONObject jsonObj = new JSONObject();
		try {
			ArrayList rangeList = NavigateRangeUtil.getRangeListForModule(moduleName);
			Integer range = NavigateRangeUtil.getDefaultRange(moduleName, loginId);

			jsonObj.put("startIndex", 1);
			jsonObj.put("toIndex", range);
			jsonObj.put("rangeList", new JSONArray(rangeList));
			jsonObj.put("range", range);
			jsonObj.put("isMiniNav", false);
			jsonObj.put("totalCount", 0);
			jsonObj.put("isNavigate", false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jsonObj;
	}

	public JSONArray getExportHistoryColumns(ArrayList viewColumnList, AdventNetResourceBundle rb) {
		JSONArray formatCols = new JSONArray();
		try{
			Integer width;
			// Integer division splits 100 equally, so 3 columns get 33% each (99% in total). An
			// empty list throws ArithmeticException, which is caught, and an empty array is
			// returned.
			width = 100 / viewColumnList.size();

			for (int i = 0; i < viewColumnList.size(); i++) {
				HashMap attributeProp = (HashMap) viewColumnList.get(i);
				rb.getString((String) attributeProp.get("DISPLAY_NAME"));
				JSONObject col = new JSONObject();
				String columnName = (String) attributeProp.get("COLUMN_NAME");
				col.put("columnName", columnName);
				
				// Only the STATUS column carries the statusPercentageCol flag.
				if(columnName.equals("STATUS")) {
					col.put("statusPercentageCol", true);
				}
				
				col.put("columnDispName", rb.getString((String) attributeProp.get("DISPLAY_NAME")));
				col.put("colWidth", width.toString() + "%");
				// Sorting is turned off for every export history column.
				col.put("IS_SORT", false);
				formatCols.put(col);
			}
		} catch(Exception e){
			e.printStackTrace();
		}
		return formatCols;
	}

	/**
	 * Serves the export request rows. Authorized callers get the object built by
	 * ExchangeUtil.getExportRequests, which receives the request itself along with the login id
	 * and bundle.
	 */
	public void listExportRequestRows(HttpServletRequest request, HttpServletResponse response) {
		JSONObject responseObj = new JSONObject();
		try {
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			HttpSession session = request.getSession();
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");

			if (!ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.DELETE_POLICY_ACTION_ID)) {
				responseObj.put("isAuthorized", false);
			} else {
				responseObj = ExchangeUtil.getExportRequests(request, loginId, rb);
			}
			
			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print(responseObj.toString());
			writer.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
