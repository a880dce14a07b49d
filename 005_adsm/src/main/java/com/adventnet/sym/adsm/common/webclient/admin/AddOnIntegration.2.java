package com.adventnet.sym.adsm.common.webclient.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.constants.AdminConfigConstants;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.webclient.api.ADMPAPIUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

/*
 * Struts action for the add-on integrations page. showProducts builds the
 * list of integration products and their authorization flags and writes
 * them back as JSON.
 */
public class AddOnIntegration extends DispatchAction
{

	/**
	 * Builds the integrations page data for the caller's permissions and writes it as JSON. The
	 * response is written only on the ITSM path and on the DISABLE_ALERT path. On any exception
	 * the trace is printed and nothing is written.
	 */
	public void showProducts(HttpServletRequest request, HttpServletResponse response)
	{
		JSONObject responseObj = new JSONObject();
		try
		{
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			HttpSession session = request.getSession();
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			// The page as a whole counts as authorized if any one of the integrations, HRMS
			// integrations or webhook actions is granted.
			boolean isAuthorised =  ClientAuthorizationUtil.isAuthorized(request,AdminConfigConstants.INTEGRATIONS_ACTION_ID) || ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.HRMS_INTEGRATIONS_ACTION_ID)
																		|| ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.WEBHOOK_ACTION_ID);
			// Delete needs both action 5361 and the webhook action; either alone gives false.
			if (ClientAuthorizationUtil.isAuthorized(request, Long.valueOf(5361L)) && ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.WEBHOOK_ACTION_ID)) {
				responseObj.put("isDeleteAuthorized",true);
			}else {
				responseObj.put("isDeleteAuthorized",false);
			}
			if (isAuthorised) {
				responseObj.put("isAuthorized",true);
			}else {
				responseObj.put("isAuthorized",false);
			}
			JSONArray productDetails = new JSONArray();
			JSONObject category = new JSONObject(); // category--Application,DB etc
			JSONArray products = new JSONArray();// List of products

			// SOURCE is dereferenced without a null check further down. A request without it, and
			// without DISABLE_ALERT=true, ends in the outer catch, and no response is written.
			String sourceTab = request.getParameter("SOURCE");
			
			
			// DISABLE_ALERT=true only stores the user preference and replies with status success.
			// It skips all product building, and the response never carries productDetails.
			String disableAlert = request.getParameter("DISABLE_ALERT");
			if(disableAlert != null && disableAlert.equalsIgnoreCase("true")) {
				updateUserPreferences(loginId,"SHOW_HRMS_TILES_MOVED_ALERT","false");
				responseObj.put("status","success");
				ClientUtil.writeJSONResponse(response, responseObj);
			}
			else{
				
			// AUTOMATION_TAB lists database and HRMS products. Any other SOURCE value lists ITSM,
			// service desk, application, log forwarding and REST API products.
			if (sourceTab.equalsIgnoreCase("AUTOMATION_TAB")) {
				if (isConfigured()) {
					// When isConfigured() is true, the list is built by
					// getConfiguredAndUnconfiguredProducts instead. The HRMS block below still
					// runs and appends its category to that result.
					productDetails = getConfiguredAndUnconfiguredProducts(request, responseObj);
				}else {
				// When webhookAuthentication=true is passed, the database category is left out
				// entirely, not just emptied.
				if (request.getParameter("webhookAuthentication") == null || !request.getParameter("webhookAuthentication").equalsIgnoreCase("true")) {
					// An empty searchText matches every name, because every string contains "".
					// The search is case-insensitive: both sides are lowercased.
					String searchText = "";
					if (request.getParameter("searchText") != null) {
						searchText = request.getParameter("searchText").toLowerCase();
					}
					category = new JSONObject(); // Database
					category.put("title", rb.getString("admp.admin.gen_settgs.title_database"));
					products = new JSONArray();
					// A product is added only when its action is granted and its localized name
					// matches the search. If nothing matches, the category still goes out with an
					// empty products array.
					if (ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.SQL_SERVER_ACTION_ID) && (rb.getString("admp.admin.ms_sql_server.ms_sql_server").toLowerCase().contains(searchText))) {
						JSONObject product = new JSONObject();
						product.put("id", "sqlServer");
						product.put("name", rb.getString("admp.admin.ms_sql_server.ms_sql_server"));
						product.put("logo", "icn-mssapp");
						product.put("path", "hrms.dbintegrations");
						product.put("view", "sqlServer");
						product.put("type", "database");
						product.put("isEnabled",ADMPAPIUtil.isAppIntegrationEnabled("mssql"));
						products.put(product);
					}

					if ((ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.ORACLE_DB_ACTION_ID)) && (rb.getString("admp.admin.ms_sql_server.oracle_db").toLowerCase().contains(searchText))) {
						JSONObject product = new JSONObject();
						product.put("id", "oracle");
						product.put("name", rb.getString("admp.admin.ms_sql_server.oracle_db"));
						product.put("logo", "icn-odbapp");
						product.put("path", "hrms.dbintegrations");
						product.put("view", "oracle");
						product.put("type", "database");
						product.put("isEnabled",ADMPAPIUtil.isAppIntegrationEnabled("oracle"));
						products.put(product);
					}
					
					if ((ClientAuthorizationUtil.isAuthorized(request, Long.valueOf(5361L))) && (rb.getString("admp.admin.db_integration.automation.csv").toLowerCase().contains(searchText))) {
						JSONObject product = new JSONObject();
						product.put("id", "csv");
						product.put("name", rb.getString("admp.admin.db_integration.automation.csv"));
						product.put("logo", "icn-csvapp");
						product.put("path", "hrms.csvapp");
						product.put("type", "csv");
						product.put("isEnabled",ADMPAPIUtil.isAppIntegrationEnabled("integratedCSV"));
						products.put(product);
					}
					
					category.put("products", products);
					productDetails.put(category);
				}

				category = new JSONObject();
				category.put("title", rb.getString("admp.admin.gen_settgs.title_HRMS"));

				products = new JSONArray();
			
				// Looking up a key that was never put returns null. That is why each lookup below
				// checks for null before unboxing.
				HashMap<String, Boolean> authorizedDefaultApps = new HashMap<String, Boolean>();
				// The second clause of this OR is implied by the third, so the result equals (5361
				// granted) || (webhook granted).
				Boolean isCustomHCMAuthorized = (ClientAuthorizationUtil.isAuthorized(request, Long.valueOf(5361L)))
						|| ((request.getParameter("webhookAuthentication") != null)
								&& (request.getParameter("webhookAuthentication").equalsIgnoreCase("true"))
								&& ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.WEBHOOK_ACTION_ID))
						|| ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.WEBHOOK_ACTION_ID);
				// Despite the name, this is true when webhookAuthentication is absent or not
				// "true". Default HRMS apps (type 1) are shown only in that case.
				boolean isWebhookAuthenticationEnabled = (request.getParameter("webhookAuthentication") == null)
						|| !request.getParameter("webhookAuthentication").equalsIgnoreCase("true");
	
				// Failures in the HRMS query are caught here. The HRMS category is then still
				// added, with whatever products were collected before the failure.
				try {
					authorizedDefaultApps.put("zpeople", ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.ZPEOPLE_ACTION_ID));
					authorizedDefaultApps.put("workday", ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.WORKDAY_ACTION_ID));
					authorizedDefaultApps.put("Ultipro", ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.ULTIPRO_ACTION_ID));
					authorizedDefaultApps.put("BambooHR", ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.BAMBOOHR_ACTION_ID));
					// 0 = equal, 12 = contains
					Criteria cri = new Criteria(Column.getColumn("ADSMExternalApps", "APP_TYPE"),'2', 0);
					cri = cri.or(new Criteria(Column.getColumn("ADSMExternalApps", "APP_TYPE"),'1', 0));
					cri = cri.or(new Criteria(Column.getColumn("ADSMExternalApps", "APP_TYPE"),'3', 0));
					if(request.getParameter("searchText")!=null){
						// The raw searchText, not the lowercased copy, goes into a contains
						// criterion on APP_NAME. It is ANDed with the whole type OR chain.
						cri = cri.and(new Criteria(Column.getColumn("ADSMExternalApps", "APP_NAME"),request.getParameter("searchText"),12));
					}
					SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMExternalApps"));
					query.addSelectColumn(Column.getColumn(null, "*"));
					query.setCriteria(cri);
					// Enabled apps come first, then names in ascending order. Products are
					// appended in this row order.
					query.addSortColumn(new SortColumn("ADSMExternalApps", "IS_ENABLED", false));
					query.addSortColumn(new SortColumn("ADSMExternalApps", "APP_NAME", true));
					DataObject dataObject = CommonUtil.getPersistence().get(query);
					Iterator it = dataObject.getRows("ADSMExternalApps");
					while (it.hasNext()) {
						Row r = (Row) it.next();
						String appName = (String) r.get("APP_NAME");
						String appType = (String) r.get("APP_TYPE");
						// Unboxing fails on a null IS_ENABLED. That exception lands in the inner
						// catch and stops any further rows.
						boolean isEnabled = (Boolean) r.get("IS_ENABLED");
						if (appType.equals("1") && isWebhookAuthenticationEnabled) {
							// Default apps are matched by name ignoring case. Names outside these
							// four are skipped silently.
							if (appName.equalsIgnoreCase("zpeople") && authorizedDefaultApps.get("zpeople") != null && authorizedDefaultApps.get("zpeople")) {
								JSONObject product = new JSONObject();
								product.put("id", "zpeople");
								// The bundle is looked up with a literal display name as the key.
								product.put("name", rb.getString("Zoho People"));
								product.put("logo", "icn-pplapp");
								product.put("path", "hrms.zpeople");
								product.put("type", "HRMS");
								product.put("isEnabled",isEnabled);
								products.put(product);
							}

							else if (appName.equalsIgnoreCase("workday") && authorizedDefaultApps.get("workday") != null && authorizedDefaultApps.get("workday")) {
								JSONObject product = new JSONObject();
								product.put("id", "workday");
								product.put("name", rb.getString("Workday"));
								product.put("logo", "icn-wdayapp");
								product.put("path", "hrms.workday");
								product.put("type", "HRMS");
								product.put("isEnabled",isEnabled);
								product.put("noIcon",true);
								products.put(product);
							}

							else if (appName.equalsIgnoreCase("Ultipro") && authorizedDefaultApps.get("Ultipro") != null && authorizedDefaultApps.get("Ultipro")) {
								JSONObject product = new JSONObject();
								product.put("id", "Ultipro");
								product.put("name", rb.getString("client.admin.AdminController.ultipro"));
								product.put("logo", "icn-ukgapp");
								product.put("path", "hrms.ultipro");
								product.put("isEnabled",isEnabled);
								product.put("type", "HRMS");
								products.put(product);
							}
							else if (appName.equalsIgnoreCase("BambooHR") && authorizedDefaultApps.get("BambooHR") != null && authorizedDefaultApps.get("BambooHR")) {
								JSONObject product = new JSONObject();
								product.put("id", "BambooHR");
								product.put("name", rb.getString("client.admin.AdminController.bambooHR"));
								product.put("logo", "icn-bamboohrapp");
								product.put("path", "hrms.bamboohr");
								product.put("type", "HRMS");
								product.put("isEnabled",isEnabled);
								products.put(product);
							}
						} else if (appType.equals("2") && isCustomHCMAuthorized){
							String logoPath = "";
							JSONObject product = new JSONObject();
							if (r.get("LOGO_PATH") != null) {
								logoPath = (String) r.get("LOGO_PATH");
							}
							product.put("isDefaultAppLogo", false);
							// A logo path containing "icn" is treated as a built-in icon class,
							// not an uploaded image.
							if (logoPath.contains("icn")) {
								product.put("isDefaultAppLogo", true);
							}
							Long appid = (Long) r.get("APP_ID");
							product.put("id", appName);
							product.put("name", appName);
							// A missing LOGO_PATH becomes "", which gives noIcon=true and
							// logoPath="".
							if (logoPath.isEmpty()) {
								product.put("noIcon", true);
							} else {
								product.put("noIcon", false);
							}
							product.put("appid", appid);
							product.put("path", "hrms.customapp");
							product.put("logoPath", logoPath);
							product.put("isEnabled",isEnabled);
							product.put("type", "custom");
							products.put(product);
						}
					}
	
				} catch (Exception e) {
					e.printStackTrace();
				}
				category.put("products", products);
				productDetails.put(category);
				responseObj.put("isCustomHCMAuthorized", isCustomHCMAuthorized);
			}
			}
			else
			{
				
			// Each category is a fresh object, so each product is added only to the category built
			// just before it.
			category = new JSONObject(); // ITSM
			category.put("title", rb.getString("admp.admin.gen_settgs.title_itsm"));

			products = new JSONArray();
			if (ClientAuthorizationUtil.isAuthorized(request, Long.valueOf(5357L))) {
				JSONObject product = new JSONObject();
				product.put("id", "sdpCloud");
				product.put("name", rb.getString("admp.admin.servicedesk_cloud.servicedesk_cloud"));
				product.put("logo", "icn-sdpcloudapp");
				product.put("path", "integrations");
				product.put("view", "sdpcloud");
				products.put(product);
			}
			if (ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.SERVICENOW_ACTION_ID)) {
				JSONObject product = new JSONObject();
				product.put("id", "serviceNow");
				product.put("name", rb.getString("admp.admin.servicenow.servicenow"));
				product.put("logo", "icn-snapp");
				product.put("path", "integrations");
				product.put("view", "serviceNow");
				products.put(product);
			}

			if (ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.ZENDESK_ACTION_ID)) {
				JSONObject product = new JSONObject();
				product.put("id", "zendesk");
				product.put("name", rb.getString("admp.admin.zendesk.zendesk"));
				product.put("logo", "icn-zenapp");
				product.put("path", "integrations");
				product.put("view", "zendesk");
				products.put(product);
			}
			if (ClientAuthorizationUtil.isAuthorized(request, Long.valueOf(5359L))) {
				JSONObject product = new JSONObject();
				product.put("id", "freshservice");
				product.put("name", rb.getString("admp.admin.freshservice.freshservice"));
				product.put("logo", "icn-fsapp");
				product.put("path", "integrations");
				product.put("view", "freshservice");
				products.put(product);
			}
			category.put("products", products);
			productDetails.put(category);

			category = new JSONObject(); // Service Desks
			// This category has an empty title. The client gets it with title "".
			category.put("title", "");

			products = new JSONArray();
			if (ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.SERVICEDESK_ACTION_ID)) {
				JSONObject product = new JSONObject();
				product.put("id", "sDP");
				product.put("name", rb.getString("admp.admin.db_integration.service_desk_plus"));
				product.put("logo", "icn-sdpapp");
				product.put("path", "integrations");
				product.put("view", "sDP");
				products.put(product);
			}
			if (ClientAuthorizationUtil.isAuthorized(request, Long.valueOf(5358L))) {
				JSONObject product = new JSONObject();
				product.put("id", "jira");
				product.put("name", rb.getString("admp.admin.jira.serviceDesk.server"));
				product.put("logo", "icn-jiraapp");
				product.put("path", "integrations");
				product.put("view", "jira");
				products.put(product);
			}
			category.put("products", products);
			productDetails.put(category);

			category = new JSONObject(); // Applications
			category.put("title", rb.getString("admp.admin.gen_settgs.title_applications"));

			products = new JSONArray();
			if (ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.SELFSERVICE_ACTION_ID)) {
				JSONObject product = new JSONObject();
				product.put("id", "sSP");
				product.put("name", rb.getString("client.admin.AdminController.adssp"));
				product.put("logo", "icn-sspapp");
				product.put("path", "selfserviceplus");
				products.put(product);
			}

			if (ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.PAM360_ACTION_ID)) {
				JSONObject product = new JSONObject();
				product.put("id", "pam360");
				product.put("name", rb.getString("client.admin.AdminController.pam360"));
				product.put("logo", "icn-pam360app");
				product.put("path", "integrations");
				product.put("view", "pam360");
				products.put(product);
			}

			
			if (ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.HRMS_INTEGRATIONS_ACTION_ID)) {
				JSONObject product = new JSONObject();
				product.put("id", "HRMS");
				product.put("name", rb.getString("admp.automation.configuration.hrmsintegration_more"));
				product.put("logo", "icn-add-app");
				product.put("path", "HRMS");
				product.put("view", "HRMS");
				products.put(product);
			}
			category.put("products", products);
			productDetails.put(category);
			
			

			category = new JSONObject(); // Log Forwarding
			category.put("title", rb.getString("admp.admin.db_integration.log_forwarding"));

			products = new JSONArray();
			if (ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.ELA_ACTION_ID)) {
				JSONObject product = new JSONObject();
				product.put("id", "ELA");
				product.put("name", rb.getString("admp.admin.db_integration.ela"));
				product.put("logo", "icn-elaapp");
				product.put("path", "ela");
				products.put(product);
			}

			if (ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.SYSLOG_ACTION_ID)) {
				JSONObject product = new JSONObject();
				product.put("id", "syslog");
				product.put("name", rb.getString("admp.admin.db_integration.syslog"));
				product.put("logo", "icn-syslapp");
				product.put("path", "integrations");
				product.put("view", "syslog");
				products.put(product);
			}

			if (ClientAuthorizationUtil.isAuthorized(request, Long.valueOf(5363L))) {
				JSONObject product = new JSONObject();
				product.put("id", "powerbi");
				product.put("name", rb.getString("admp.admin.db_integration.powerbi"));
				product.put("logo", "icn-powerbiapp");
				product.put("path", "integrations");
				product.put("view", "powerbi");
				products.put(product);
			}

			if (ClientAuthorizationUtil.isAuthorized(request, Long.valueOf(5364L))) {
				JSONObject product = new JSONObject();
				product.put("id", "rapid7");
				product.put("name", rb.getString("admp.admin.db_integration.rapid7"));
				product.put("logo", "icn-rapidapp");
				product.put("path", "integrations");
				product.put("view", "rapid7");
				products.put(product);
			}

			if (ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.SPLUNK_ACTION_ID)) {
				JSONObject product = new JSONObject();
				product.put("id", "splunk");
				product.put("name", rb.getString("admp.admin.db_integration.splunk"));
				product.put("logo", "icn-splunkapp");
				product.put("path", "splunk");
				products.put(product);
			}
			category.put("products", products);
			productDetails.put(category);
			
			
			// The REST API category is added only when action 5360 is granted. Otherwise it is
			// left out rather than sent empty.
			if (ClientAuthorizationUtil.isAuthorized(request, Long.valueOf(5360L))) {
			JSONObject product = new JSONObject();
			category = new JSONObject(); // REST API
			category.put("title", rb.getString("admp.admin.gen_settgs.restapi"));

			products = new JSONArray();
			product.put("id", "restApi");
			product.put("name", rb.getString("admp.admin.gen_settgs.restapi"));
			product.put("logo", "icn-restapiapp");
			product.put("path", "integrations");
			product.put("view", "restApi");
			products.put(product);
			category.put("products", products);
			productDetails.put(category);
			}
			
			// showAlert is set only on this path. AUTOMATION_TAB responses omit it.
			boolean showAlert = getShowAlertValue(request, loginId);
			responseObj.put("showAlert", showAlert);
			
			}

			// Categories appear in the order they were put. Empty categories stay in the list.
			responseObj.put("productDetails", productDetails);
			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print(responseObj.toString());
			// Closing the writer ends the response body. Nothing can be written after it.
			writer.close();
		}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	}
