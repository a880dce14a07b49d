package com.adventnet.sym.adsm.common.webclient.admin;
import com.adventnet.sym.adsm.common.server.ADMPUserPreferencesCacheHandler;
import com.adventnet.sym.adsm.common.server.admin.constants.AdminConfigConstants;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.security.ADMPEncoder;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;

import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.webclient.api.ADMPAPIUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import java.io.PrintWriter;
import java.util.Iterator;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import com.adventnet.ds.query.Join;
import com.adventnet.sym.adsm.common.server.admin.AdminHandler;
import java.net.InetAddress;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import com.adventnet.sym.adsm.common.server.util.DebugUtil;
import com.adventnet.sym.adsm.common.server.util.HTTPUtil;
import java.util.Hashtable;
import com.adventnet.sym.adsm.common.server.api.APIRequestsCountHandler;
import java.util.Map;
import java.util.Enumeration;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.adsm.common.webclient.integration.DBDataSourceUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.sym.adsm.common.server.util.ScheduledMgmtUtil;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;
import com.calvodex.ads.fw.logforward.LogForwardHandler;
import com.adventnet.sym.adsm.common.webclient.integration.MSSQLDataSourceUtil;
import com.adventnet.sym.adsm.common.webclient.integration.OracleDataSourceUtil;
import com.adventnet.sym.adsm.common.server.automation.hcm.ADMPExternalDSHistoryReportUtil;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.webclient.integration.PreviewInputDataSourceUtil;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.api.RestAPIUtil;
import java.net.URLEncoder;
import com.adventnet.sym.adsm.common.webclient.integration.ADMPExternalHCMUtil;
import com.adventnet.sym.adsm.common.webclient.integration.ZPeopleUtil;
import java.net.HttpURLConnection;
import java.net.URL;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.webclient.integration.UltiproUtil;
import com.adventnet.sym.adsm.common.webclient.integration.BambooHRUtil;
import com.adventnet.sym.adsm.common.webclient.integration.WorkdayUtil;
import com.adventnet.sym.adsm.common.webclient.integration.ADMPExternalHCMImpl;
import com.adventnet.sym.adsm.common.server.automation.orchestration.WebhookHandler;
import com.adventnet.sym.adsm.common.webclient.integration.CSVDataSourceUtil;
import java.io.File;
import java.util.List;
import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import javax.imageio.ImageIO;
import java.util.Base64;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.UploadedFileItem;
import com.calvodex.ads.fw.ssl.SSLHandler;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.sym.adsm.common.server.admin.SearchProfileConstants;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import java.util.LinkedHashMap;
import java.util.Collections;

public class AddOnIntegration extends DispatchAction {
  private static Logger logg = Logger.getLogger(AddOnIntegration.class.getName());
  private static Logger sIMFLogger = Logger.getLogger("SIMFLogger");
  private static final String SERVICE_DESK_PLUS = "CalvoDex ServiceDesk Plus";
  private static final String SERVICE_DESK_PLUS_CLOUD = "CalvoDex ServiceDesk Plus Cloud";
  private static final String JIRA = "Jira Service Desk";
  private static final String PAM_360 = "CalvoDex PAM360";
  private static final String SERVICENOW = "ServiceNow";
  private static final String ZENDESK = "Zendesk";
  private static final String FRESHSERVICE = "Freshservice";
  private static final String SELF_SERVICE_PLUS = "CalvoDex ADSelfService Plus";
  private static final String SPLUNK = "splunkForward";
  private static final String SYSLOG = "syslogForward";
  private static final String POWERBI = "powerbiForward";
  private static final String RAPID7 = "rapid7Forward";
  private static final String ELAFORWARD = "ELAForward";
  private static final String ELA = "CalvoDex EventLog Analyzer";
  private static final String ADMP_USERS_PERSONAL_TABLE = "ADMPUsersPersonal";
  private static final String SHOW_ALERT_COLUMN = "SHOW_HRMS_TILES_MOVED_ALERT";
  /**
   * Input config table names for the default HRMS and database apps.
   */
  public static final String[] DEFAULT_APPS_INPUT_CONFIG_TABLE = {"MsSqlInputConfig", "OracleInputConfig",
      "BambooHRInputConfig", "UltiproInputConfig", "WorkdayInputConfig", "ZPeopleInputConfig"};
  private static volatile AddOnIntegration instance = null;

  /**
   * Double-checked locking; the volatile field makes the fully built instance visible to other
   * threads.
   */
  public static AddOnIntegration getInstance() {
    if (instance == null) {
      synchronized (AddOnIntegration.class) {
        if (instance == null) {
          instance = new AddOnIntegration();
        }
      }
    }
    return instance;
  }


  /**
   * Collects the distinct values of columnKeyName across the entries, in no set order. Entries
   * lacking the key are skipped; a parse error stops the scan and returns what was gathered so
   * far.
   */
  private ArrayList getColumnsMapped(JSONArray configList, String columnKeyName) {
    Set columnNames = new HashSet();
    try {
      for (int i = 0; i < configList.length(); i++) {
        JSONObject configObj = configList.getJSONObject(i);
        if (configObj.has(columnKeyName)) {
          String columnName = (String) configObj.get(columnKeyName);
          columnNames.add(columnName);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return new ArrayList(columnNames);
  }

  /**
   * Returns true and fills responseObj with an error status and HTML-encoded message when
   * AutomationUtil reports a mapped column still used by an automation. Any exception is printed
   * and yields false, so a failed check does not block the update.
   */
  private Boolean checkIsColumnInUse(AdventNetResourceBundle rb, Long configId, JSONArray configList, String columnKeyName, String configType, String checkScope, JSONObject responseObj) {
    Boolean isInUse = false;
    try {
      ArrayList columnMapping = getColumnsMapped(configList, columnKeyName);
      JSONObject columnInUse = AutomationUtil.checkColumnInUse(configId, columnMapping, checkScope, configType);

      if (columnInUse.has("message")) {
        String statusMsg = (String) columnInUse.get("message");
          if (statusMsg.equalsIgnoreCase("failed")) {
            isInUse = true;
            responseObj.put("status", "error");
            String columnName = (String) columnInUse.get("columnInUse");
            String statMessage = "";
            // Only the two known scopes get a message; any other scope leaves statusMessage empty
            // while status is still "error".
            if (checkScope.equals("advancedFilter")) {
              String automationName = (String) columnInUse.get("automationName");
              statMessage = MessageFormat.format(rb.getString("admp.admin.integration.config.cant_update_message"), columnName, automationName);
            }
            else if (checkScope.equals("modifyUserAttributes")) {
              statMessage = MessageFormat.format(rb.getString("admp.admin.integration.config.cant_update_message_for_modify_user_attributes_automation"), columnName);
            }
            responseObj.put("statusMessage", ADMPEncoder.encodeHTML(statMessage));
          }
        }
      }
    catch (Exception e) {
      e.printStackTrace();
    }
    return isInUse;
  }

  /**
   * Returns true when two entries map to the same ldapName. A malformed list also returns true, so
   * callers treat unreadable input as a duplicate and reject it.
   */
  private boolean containsDuplicateLDAPAtrributes(JSONArray configList) {
    HashMap<String, Integer> dupMap = new HashMap<String, Integer>();
    // Only the key's presence is checked; the stored value is never read.
    int UNIQUE_FLAG = 7;
    try {
      for (int i = 0; i < configList.length(); i++) {
        JSONObject configObj = configList.getJSONObject(i);
        if (configObj.has("ldapName")) {
          String ldapAttribute = (String) configObj.get("ldapName");
          // Stops at the first repeat; later entries are not examined.
          if (dupMap.containsKey(ldapAttribute)) {
            return true;
          }
          dupMap.put(ldapAttribute, UNIQUE_FLAG);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      return true;
    }
    return false;
  }

  /**
   * Stores one admin-tab preference for this login through the shared cache handler.
   */
  private static void updateUserPreferences(Long loginId, String columnName, String value){
    HashMap<String, Object> filterPref = new HashMap<String, Object>();
    filterPref.put(columnName, value);
    ADMPUserPreferencesCacheHandler.getInstance().setLoginIdVsPreferencesMap(loginId, "admin", filterPref);
  }

  private static boolean getShowAlertValue(HttpServletRequest request, Long loginId){
    boolean showAlert = false;
    boolean hrmsIntegrationAuthorised =  ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.SQL_SERVER_ACTION_ID) 
        || ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.ORACLE_DB_ACTION_ID)
        || ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.WORKDAY_ACTION_ID)
        || ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.ZPEOPLE_ACTION_ID)
        || ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.ULTIPRO_ACTION_ID)
        || ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.BAMBOOHR_ACTION_ID);

    // The alert only matters to admins who can reach at least one HRMS integration, so the
    // preference lookup is skipped for everyone else.
    if(!hrmsIntegrationAuthorised){
      return false;
    }

    // Reads the flag from the cached "admin" preferences for this login; absent means no alert.
    // The cast expects a Boolean, so a stored String would throw ClassCastException here.
    showAlert = (Boolean) ADMPUserPreferencesCacheHandler.getInstance().getFilterPrefForTab(loginId, "admin").getOrDefault(AddOnIntegration.SHOW_ALERT_COLUMN, false);
    return showAlert;
  }

  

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

	/**
	 * This returns true as soon as any default app input table or any custom app with response
	 * parameters has rows. Any failure is printed and the result stays false, so a database error
	 * reads as "not configured".
	 */
	public static Boolean isConfigured() {
		
		Boolean isConfigured = false;
		
		try {
			//Checking whether any default app is configured
			int len = DEFAULT_APPS_INPUT_CONFIG_TABLE.length;
			// Each table is read without criteria, so a single row in any of them counts as
			// configured.
			for(int i=0; i<len; i++) {
				String tableName = DEFAULT_APPS_INPUT_CONFIG_TABLE[i];
				DataObject DO = CommonUtil.getPersistence().get(tableName , (Criteria)null);
				if(!DO.isEmpty()) {
					isConfigured = true;
					return true;
				}
			}
			
			//Checking whether any custom app is configured with custom Mapping
			SelectQuery query = new SelectQueryImpl( Table.getTable("ADSMExternalApps"));
			// The joins only keep apps that have details with response parameters. A custom app
			// with no mapping does not count.
			query.addJoin(new Join("ADSMExternalApps", "ADSMExternalAppDetails", new String[] {"APP_ID"}, new String[] {"APP_ID"}, 2));
			query.addJoin(new Join("ADSMExternalAppDetails", "ADSMExternalAppResponseParams", new String[] {"APP_INSTANCE_ID"}, new String[] {"APP_INSTANCE_ID"}, 2));
			query.addSelectColumn(Column.getColumn(null, "*"));
			Criteria cri = new Criteria(Column.getColumn("ADSMExternalApps", "APP_TYPE"), '2', 0);//custom app type
			cri = cri.or(new Criteria(Column.getColumn("ADSMExternalApps", "APP_TYPE"), '9', 0));
			query.setCriteria(cri);
			DataObject DO = CommonUtil.getPersistence().get(query);
			
			if(!DO.isEmpty()) {
				isConfigured = true;
				return true;
			}
			
			//Checking whether any custom app is configured with custom payloads
			query = new SelectQueryImpl( Table.getTable("ADSMExternalApps"));
			// This second check covers custom apps whose response parameters hang off webhooks
			// rather than app details.
			query.addJoin(new Join("ADSMExternalApps", "ADSMWebHooks", new String[] {"APP_ID"}, new String[] {"APP_ID"}, 2));
			query.addJoin(new Join("ADSMWebHooks", "ADSMExternalAppResponseParams", new String[] {"WEBHOOK_ID"}, new String[] {"WEBHOOK_ID"}, 2));
			query.addSelectColumn(Column.getColumn(null, "*"));
			cri = new Criteria(Column.getColumn("ADSMExternalApps", "APP_TYPE"), '2', 0);//custom app type
			cri = cri.or(new Criteria(Column.getColumn("ADSMExternalApps", "APP_TYPE"), '9', 0));
			query.setCriteria(cri);
			DO = CommonUtil.getPersistence().get(query);
			
			if(!DO.isEmpty()) {
				isConfigured = true;
				return true;
			}
		}
		
		catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return isConfigured;
		
	}

	/**
	 * The result is a two-element array, configured first and unconfigured second. It is only
	 * complete when no exception occurs: on failure the configured category may already be added
	 * while the unconfigured one is missing. isCustomHCMAuthorized is always written to
	 * responseObj, even after a failure.
	 */
	public static JSONArray getConfiguredAndUnconfiguredProducts(HttpServletRequest request, JSONObject responseObj) {
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		JSONArray productDetails = new JSONArray();
		JSONObject configuredCategory = new JSONObject();
		JSONArray configuredProducts = new JSONArray();
		JSONObject unConfiguredCategory = new JSONObject();
		JSONArray unConfiguredProducts = new JSONArray();
		ArrayList<String> addedApps = new ArrayList<String>();
		
		configuredCategory.put("title", rb.getString("admp.automation.configuration.configured_apps"));
		
		HashMap<String, Boolean> authorizedDefaultApps = new HashMap<String, Boolean>();
		
		// The third clause alone grants access whenever WEBHOOK_ACTION_ID is authorized, so the
		// middle clause never changes the result. Changing one clause without the others can alter
		// who sees custom apps.
		Boolean isCustomHCMAuthorized = ClientAuthorizationUtil.isAuthorized(request, Long.valueOf(5361L)) || 
				((request.getParameter("webhookAuthentication") != null && request.getParameter("webhookAuthentication").equalsIgnoreCase("true")) 
					&& (ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.WEBHOOK_ACTION_ID)))  || 
				ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.WEBHOOK_ACTION_ID);

		// This flag is true when the webhookAuthentication parameter is absent or is anything
		// other than "true". When the request asks for webhook authentication, the CSV, database
		// and default HRMS entries are all left out.
		boolean isWebhookAuthenticationEnabled = (request.getParameter("webhookAuthentication") == null || !request.getParameter("webhookAuthentication").equalsIgnoreCase("true")) ? true : false;
		try {
			
			authorizedDefaultApps.put("zpeople", ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.ZPEOPLE_ACTION_ID));
			authorizedDefaultApps.put("workday", ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.WORKDAY_ACTION_ID));
			authorizedDefaultApps.put("Ultipro", ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.ULTIPRO_ACTION_ID));
			authorizedDefaultApps.put("BambooHR", ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.BAMBOOHR_ACTION_ID));

			if (isCustomHCMAuthorized && isWebhookAuthenticationEnabled) {
				
				String searchText = "";
				// An empty or missing searchText leaves "" here, and every string contains "", so
				// the entry is shown.
				if ((request.getParameter("searchText")) != null && !(request.getParameter("searchText").equals(""))) {
					searchText = request.getParameter("searchText").toLowerCase();
				}
				
				// The CSV entry is only offered to users holding that action ID, even when access
				// came through the webhook route.
				if (ClientAuthorizationUtil.isAuthorized(request, Long.valueOf(5361L)) && rb.getString("admp.admin.db_integration.automation.csv").toLowerCase().contains(searchText)) {
					
					JSONObject product = new JSONObject();
					product.put("id", "csv");
					product.put("name", rb.getString("admp.admin.db_integration.automation.csv"));
					product.put("logo", "icn-csvapp");
					product.put("path", "hrms.csvapp");
					product.put("type", "csv");
					product.put("isEnabled", ADMPAPIUtil.isAppIntegrationEnabled("integratedCSV"));
					// addedApps records names so the later custom-app queries can exclude them.
					// The stored name must match APP_NAME exactly as it is spelled there.
					addedApps.add("integratedCSV");
					
					SelectQuery query = new SelectQueryImpl( Table.getTable("ADSMExternalApps"));
					query.addJoin(new Join("ADSMExternalApps", "ADSMExternalAppDetails", new String[] {"APP_ID"}, new String[] {"APP_ID"}, 2));
					query.addJoin(new Join("ADSMExternalAppDetails", "ADSMExternalAppResponseParams", new String[] {"APP_INSTANCE_ID"}, new String[] {"APP_INSTANCE_ID"}, 2));
					query.addSelectColumn(Column.getColumn("ADSMExternalApps", "APP_ID"));
					Criteria cri = new Criteria(Column.getColumn("ADSMExternalApps", "APP_NAME"), "integratedCSV", 0);
					query.setCriteria(cri);
					// The CSV app counts as configured only when its ADSMExternalApps row joins
					// through details to at least one response parameter.
					DataObject dataObject = CommonUtil.getPersistence().get(query);
					
					if (!dataObject.isEmpty()) {
						configuredProducts.put(product);
					}
					
					else {
						unConfiguredProducts.put(product);
					}	
				}	
			}
			
			if (isWebhookAuthenticationEnabled) {
				
				String searchText = "";
				if ((request.getParameter("searchText")) != null && !(request.getParameter("searchText").equals(""))) {
					searchText = request.getParameter("searchText").toLowerCase();
				}
				if (ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.SQL_SERVER_ACTION_ID) && rb.getString("admp.admin.ms_sql_server.ms_sql_server").toLowerCase().contains(searchText)) {
					
					JSONObject product = new JSONObject();
					product.put("id", "sqlServer");
					product.put("name", rb.getString("admp.admin.ms_sql_server.ms_sql_server"));
					product.put("logo", "icn-mssapp");
					product.put("path", "hrms.dbintegrations");
					product.put("view", "sqlServer");
					product.put("type", "database");
					product.put("isEnabled", ADMPAPIUtil.isAppIntegrationEnabled("mssql"));
					addedApps.add("MSSQL");
					
					// isDefaultAppConfigured builds the table name as "MsSql" + "InputConfig". The
					// argument must match a real table prefix in DEFAULT_APPS_INPUT_CONFIG_TABLE.
					if (isDefaultAppConfigured("MsSql")) {
						configuredProducts.put(product);
					}
					
					else {
						unConfiguredProducts.put(product);
					}
				}

				if (ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.ORACLE_DB_ACTION_ID) && rb.getString("admp.admin.ms_sql_server.oracle_db").toLowerCase().contains(searchText)) {
					
					JSONObject product = new JSONObject();
					product.put("id", "oracle");
					product.put("name", rb.getString("admp.admin.ms_sql_server.oracle_db"));
					product.put("logo", "icn-odbapp");
					product.put("path", "hrms.dbintegrations");
					product.put("view", "oracle");
					product.put("type", "database");
					product.put("isEnabled", ADMPAPIUtil.isAppIntegrationEnabled("oracle"));
					addedApps.add("ORACLE");
					
					if (isDefaultAppConfigured("Oracle")) {
						configuredProducts.put(product);
					}
					
					else {
						unConfiguredProducts.put(product);
					}
				}
			}
			
			SelectQuery query = new SelectQueryImpl( Table.getTable("ADSMExternalApps"));
			Criteria cri = null;
			if (isWebhookAuthenticationEnabled) {

				query.addSelectColumn(Column.getColumn(null, "*"));
				cri = new Criteria(Column.getColumn("ADSMExternalApps", "APP_TYPE"), '1', 0);
				
				if ((request.getParameter("searchText")) != null && !(request.getParameter("searchText").equals(""))) {
					// The raw searchText is used here, not the lower-cased copy used for the CSV
					// and database entries.
					cri = cri.and(new Criteria(Column.getColumn("ADSMExternalApps", "APP_NAME"), request.getParameter("searchText"), 12));
				}
				
				query.setCriteria(cri);
				// The sort puts enabled apps first and then orders them by name. The same order is
				// used for every custom-app query.
				query.addSortColumn(new SortColumn("ADSMExternalApps", "IS_ENABLED", false));
				query.addSortColumn(new SortColumn("ADSMExternalApps", "APP_NAME", true));
				DataObject dataObject = CommonUtil.getPersistence().get(query);
				
				// fillDefaultApps only lists a default HRMS app when a matching row exists in
				// ADSMExternalApps and the user holds that app's action ID. A row alone is not
				// enough.
				fillDefaultApps(dataObject, isWebhookAuthenticationEnabled, authorizedDefaultApps, configuredProducts, unConfiguredProducts, addedApps, rb);
			}

			if (isCustomHCMAuthorized) {
				
				query = new SelectQueryImpl( Table.getTable("ADSMExternalApps"));
				query.addJoin(new Join("ADSMExternalApps", "ADSMExternalAppDetails", new String[] {"APP_ID"}, new String[] {"APP_ID"}, 2));
				query.addJoin(new Join("ADSMExternalAppDetails", "ADSMExternalAppResponseParams", new String[] {"APP_INSTANCE_ID"}, new String[] {"APP_INSTANCE_ID"}, 2));
				query.addSelectColumn(Column.getColumn(null, "*"));
				cri = new Criteria(Column.getColumn("ADSMExternalApps", "APP_TYPE"), '2', 0);
				
				if ((request.getParameter("searchText")) != null && !(request.getParameter("searchText").equals(""))) {
					cri = cri.and(new Criteria(Column.getColumn("ADSMExternalApps", "APP_NAME"), request.getParameter("searchText"), 12));
				}
				
				query.setCriteria(cri);
				query.addSortColumn(new SortColumn("ADSMExternalApps", "IS_ENABLED", false));
				query.addSortColumn(new SortColumn("ADSMExternalApps", "APP_NAME", true));
				DataObject dataObject = CommonUtil.getPersistence().get(query);
				
				// This pass adds only custom apps that have response parameters through
				// ADSMExternalAppDetails, so they all go to the configured list.
				fillCustomApps(dataObject, isCustomHCMAuthorized, configuredProducts, addedApps, rb);
			}
			
			if (isCustomHCMAuthorized) {
				
				query = new SelectQueryImpl( Table.getTable("ADSMExternalApps"));
				query.addJoin(new Join("ADSMExternalApps", "ADSMWebHooks", new String[] {"APP_ID"}, new String[] {"APP_ID"}, 2));
				query.addJoin(new Join("ADSMWebHooks", "ADSMExternalAppResponseParams", new String[] {"WEBHOOK_ID"}, new String[] {"WEBHOOK_ID"}, 2));
				query.addSelectColumn(Column.getColumn(null, "*"));
				cri = new Criteria(Column.getColumn("ADSMExternalApps", "APP_TYPE"), '2', 0);
				// The name list passed here is whatever earlier steps added, so every app already
				// placed in either list is left out of this query and no app is shown twice.
				cri = cri.and(new Criteria(Column.getColumn("ADSMExternalApps", "APP_NAME"), addedApps.toArray(), 9));
				
				if ((request.getParameter("searchText")) != null && !(request.getParameter("searchText").equals(""))) {
					cri = cri.and(new Criteria(Column.getColumn("ADSMExternalApps", "APP_NAME"), request.getParameter("searchText"), 12));
				}
				
				query.setCriteria(cri);
				query.addSortColumn(new SortColumn("ADSMExternalApps", "IS_ENABLED", false));
				query.addSortColumn(new SortColumn("ADSMExternalApps", "APP_NAME", true));
				DataObject dataObject = CommonUtil.getPersistence().get(query);
				
				// This is the second route to a configured custom app, through ADSMWebHooks. Apps
				// found by the earlier pass are already excluded by name.
				fillCustomApps(dataObject, isCustomHCMAuthorized, configuredProducts, addedApps, rb);
			}
			
			configuredCategory.put("products", configuredProducts);
			productDetails.put(configuredCategory);
			unConfiguredCategory.put("title", rb.getString("admp.automation.configuration.unconfigured_apps"));
			
			cri = new Criteria(Column.getColumn("ADSMExternalApps", "APP_TYPE"), '2', 0);
			// The name filter is built from addedApps after both custom-app passes, so any app
			// listed as configured is left out of the unconfigured list.
			cri = cri.and(new Criteria(Column.getColumn("ADSMExternalApps", "APP_NAME"), addedApps.toArray(), 9));
			
			
			if ((request.getParameter("searchText")) != null && !(request.getParameter("searchText").equals(""))) {
				cri = cri.and(new Criteria(Column.getColumn("ADSMExternalApps", "APP_NAME"), request.getParameter("searchText"), 12));
			}
			
			query = new SelectQueryImpl( Table.getTable("ADSMExternalApps"));
			query.addSelectColumn(Column.getColumn(null, "*"));
			query.setCriteria(cri);
			query.addSortColumn(new SortColumn("ADSMExternalApps", "IS_ENABLED", false));
			query.addSortColumn(new SortColumn("ADSMExternalApps", "APP_NAME", true));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			
			// Custom apps that reach this point matched neither configured route and are listed as
			// unconfigured. The isCustomHCMAuthorized check inside fillCustomApps yields an empty
			// list when the user lacks access.
			fillCustomApps(dataObject, isCustomHCMAuthorized, unConfiguredProducts, addedApps, rb);
			unConfiguredCategory.put("products", unConfiguredProducts);
			productDetails.put(unConfiguredCategory);
		}
		
		catch (Exception e) {
			e.printStackTrace();
		}
		responseObj.put("isCustomHCMAuthorized", isCustomHCMAuthorized);
		return productDetails;
	}

	/**
	 * Only rows whose APP_NAME matches one of the four known apps, compared without regard to
	 * case, and whose entry in authorizedDefaultApps is true produce a product. Any other rows are
	 * skipped. A null map entry counts as unauthorized.
	 */
	public static void fillDefaultApps (DataObject dataObject, Boolean isWebhookAuthenticationEnabled, HashMap<String, Boolean> authorizedDefaultApps, JSONArray configuredProducts, JSONArray unConfiguredProducts, ArrayList<String> addedApps, AdventNetResourceBundle rb) {		
		
		try {
			Iterator it = dataObject.getRows("ADSMExternalApps");
			
			while(it.hasNext()) {
				Row r = (Row)it.next();	
				String appName = (String)r.get("APP_NAME");
				String appType = (String)r.get("APP_TYPE");
				// Unboxing to boolean throws on a null IS_ENABLED. The catch below then stops the
				// loop, so any rows after it are not listed.
				boolean isEnabled = (boolean)r.get("IS_ENABLED");
				
				if (isWebhookAuthenticationEnabled )
				{							
					if (appName.equalsIgnoreCase("zpeople") && authorizedDefaultApps.get("zpeople") != null && authorizedDefaultApps.get("zpeople")) {
						JSONObject product = new JSONObject();
						product.put("id", "zpeople");
						// The display-name key is passed to the bundle as the product name itself,
						// unlike the Ultipro and BambooHR entries.
						product.put("name", rb.getString("Zoho People"));
						product.put("logo", "icn-pplapp");
						product.put("path", "hrms.zpeople");
						product.put("type", "HRMS");
						product.put("isEnabled", isEnabled);
						addedApps.add("zpeople");

						if (isDefaultAppConfigured("ZPeople")) {
							configuredProducts.put(product);
						}
						
						else {
							unConfiguredProducts.put(product);
						}
					}
					
					else if (appName.equalsIgnoreCase("workday") && authorizedDefaultApps.get("workday") != null && authorizedDefaultApps.get("workday")) {
						JSONObject product = new JSONObject();
						product.put("id", "workday");
						product.put("name", rb.getString("Workday"));
						product.put("logo", "icn-wdayapp");
						product.put("path", "hrms.workday");
						product.put("type", "HRMS");
						product.put("isEnabled", isEnabled);
						product.put("noIcon", true);
						addedApps.add("workday");
						
						if (isDefaultAppConfigured("Workday")) {
							configuredProducts.put(product);
						}
						
						else {
							unConfiguredProducts.put(product);
						}
					}
					
					else if (appName.equalsIgnoreCase("Ultipro") && authorizedDefaultApps.get("Ultipro") != null && authorizedDefaultApps.get("Ultipro")) {
						JSONObject product = new JSONObject();
						product.put("id", "Ultipro");
						product.put("name", rb.getString("client.admin.AdminController.ultipro"));
						product.put("logo", "icn-ukgapp");
						product.put("path", "hrms.ultipro");
						product.put("isEnabled", isEnabled);
						product.put("type", "HRMS");
						addedApps.add("Ultipro");
						
						if (isDefaultAppConfigured("Ultipro")) {
							configuredProducts.put(product);
						}
						
						else {
							unConfiguredProducts.put(product);
						}
					}
					
					else if (appName.equalsIgnoreCase("BambooHR") && authorizedDefaultApps.get("BambooHR") != null && authorizedDefaultApps.get("BambooHR")) {
						JSONObject product = new JSONObject();
						product.put("id", "BambooHR");
						product.put("name", rb.getString("client.admin.AdminController.bambooHR"));
						product.put("logo", "icn-bamboohrapp");
						product.put("path", "hrms.bamboohr");
						product.put("type", "HRMS");
						product.put("isEnabled", isEnabled);
						addedApps.add("BambooHR");
						
						if (isDefaultAppConfigured("BambooHR")) {
							configuredProducts.put(product);
						}
						
						else {
							unConfiguredProducts.put(product);
						}
					}
				}
			}
		}
		
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Every row becomes one product in the given list, and its APP_NAME is also added to
	 * addedApps. A null APP_NAME is stored as a null entry.
	 */
	public static void fillCustomApps (DataObject dataObject, Boolean isCustomHCMAuthorized, JSONArray products, ArrayList<String> addedApps, AdventNetResourceBundle rb) {
		try {
			Iterator<Row> it = dataObject.getRows("ADSMExternalApps");
			while(it.hasNext()) {
				Row r = it.next();	
				String appName = (String)r.get("APP_NAME");	
				String appType = (String)r.get("APP_TYPE");
				boolean isEnabled = (boolean)r.get("IS_ENABLED");
				
				if (isCustomHCMAuthorized) {
					
					String logoPath = "";
					JSONObject product = new JSONObject();
					
					if (r.get("LOGO_PATH") != null) {
						logoPath = (String)r.get("LOGO_PATH");	
					}
					
					product.put("isDefaultAppLogo", false);

					// A logo path containing "icn" is treated as a built-in icon class rather than
					// an uploaded image.
					if (logoPath.contains("icn")) {
						product.put("isDefaultAppLogo", true);
					}
					
					Long appid = (Long)r.get("APP_ID");	
					product.put("id", appName);
					product.put("name", appName);

					// A missing LOGO_PATH becomes "", which sets noIcon to true.
					if(logoPath.isEmpty()) {
						product.put("noIcon", true);
					}
					
					else {
						product.put("noIcon", false);
					}
					
					product.put("appid", appid);
					product.put("path", "hrms.customapp");
					product.put("logoPath", logoPath);
					product.put("isEnabled", isEnabled);
					product.put("type", "custom");
					addedApps.add(appName);
					products.put(product);
				}
				
			}
		}
		
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * This reports true only when the table appName + "InputConfig" has at least one row. An empty
	 * table or any exception, such as a missing table, gives false.
	 */
	public static boolean isDefaultAppConfigured(String appName) {
		
		String tableName = appName+"InputConfig";
		boolean isConfigured = false;
		try {
			DataObject DO = CommonUtil.getPersistence().get(tableName , (Criteria)null);
			if (DO.isEmpty()) {
				return isConfigured;
			}
		}
		
		catch(Exception e) {
			e.printStackTrace();
			return isConfigured;
		}
		
		isConfigured = true;
		return isConfigured;
	}

	/**
	 * Saves the connection settings of an add-on product and returns a localized success message
	 * or "errorOccured".
	 */
	public static String save(JSONObject addOns,HttpServletRequest request) {
		String message = "";
		try {	
			Locale locale = request.getLocale();
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
			String pdtName = (String) addOns.get("productName");
			sIMFLogger.log(Level.INFO,"AddOn ProductName: "+pdtName);
			
			String hostName = (String) addOns.get("HOST");
			hostName = hostName.replaceAll("(^(http://www\\.|https://www\\.|http://|https://|www\\.))|(/+$)", ""); // No I18N

			Integer portNo = addOns.getInt("PORT");
			Properties p = new Properties();
			p.put("PRODUCT_NAME", pdtName);
			p.put("HOST", hostName);
			p.put("PORT", portNo);
			p.put("PROTOCOL", addOns.getString("PROTOCOL"));
			p.put("isTrustedProduct", addOns.get("isTrustedProduct").toString());
			if (AdminHandler.addProductDetails(pdtName, p)) {
				// ServiceNow stores the cleaned host as its referrer before saving it; ServiceDesk
				// Plus saves the referrer from whatever the request JSON already carries.
				if(pdtName.equals("ServiceNow")) {
					addOns.put("REFERRER",hostName);
					ADMPAPIUtil.saveReferrer(addOns,request);
				}	
				if(pdtName.equals("CalvoDex ServiceDesk Plus")) {
					ADMPAPIUtil.saveReferrer(addOns,request);
				}
				message = rb.getString("admp.admin.gen_settgs.sd_plus.statmsg.successfully_connected_and_updated"); // NO I18N
				String serverhost = request.getServerName();
				// A "localhost" server name would be useless to the feed service, so it is swapped
				// for this machine's host name.
				if (serverhost.equals("localhost")) {
					serverhost = InetAddress.getLocalHost().getHostName();
				}
				int serverport = request.getServerPort();
				String serverProtocol = "";
				boolean isADMPProtocolSecured = request.isSecure();	
				if (isADMPProtocolSecured) {
					serverProtocol = "https";
				} else {
					serverProtocol = "http";
				}
				
				RetreiveFeedHandler RFH = new RetreiveFeedHandler();
				RssConnector rssConnector = RssConnector.getInstance();
				// Reports this server's own host, port and scheme to the feed service only after
				// the product details were saved.
				rssConnector.fetchRss(RFH, "?host="+serverhost+"&port="+serverport+"&protocol="+serverProtocol+"&product=ADMANAGER");
				System.out.println("Local Host : "+serverhost+" : Local Port : "+serverport+" : Local protocol : "+serverProtocol);
				sIMFLogger.log(Level.INFO, "Local Host : "+serverhost+" : Local Port : "+serverport+" : Local protocol : "+serverProtocol);			
			}else {
				message = "errorOccured";
				sIMFLogger.log(Level.SEVERE,"Saving AddOn Product details failed.");
				sIMFLogger.log(Level.FINE,"AdddOn Details -> PRODUCT_NAME: "+pdtName+" HOST: "+hostName+" PORT: "+portNo+
						" PROTOCOL: "+addOns.getString("PROTOCOL")+" isTrustedProduct: "+addOns.get("isTrustedProduct").toString());
			}
		}
		catch(Exception e){
			message = "errorOccured";
			sIMFLogger.log(Level.SEVERE,"Exception occured while saving AddOn product details. Error message: "+e.getMessage());
			e.printStackTrace();
		}
		return message;
	}

	/**
	 * Trades a ServiceDesk Plus auth ticket for an auth token, returning null on any failure;
	 * user-facing errors go into the "errorMessage" request attribute.
	 */
	public String exchangeTicket(String ticket, HttpServletRequest request, AdventNetResourceBundle rb) {
		DebugUtil.printRequestParams(sIMFLogger, request);
		String authToken = null;
		try {
			JSONObject sdpSettings = getSDPSettings();
			String protocol = (String) sdpSettings.get("PROTOCOL");
			String host = (String) sdpSettings.get("HOST");
			Integer port = (Integer) sdpSettings.get("PORT");
			String sdpURL = protocol + "://" + host + ":" + port;

			sdpURL += "/servlets/ADMPExchangeTicket";
			JSONObject headers = new JSONObject();
			headers.put("AUTH_TICKET", ticket);
			String referrer = ADMPAPIUtil.getReferrer("CalvoDex ServiceDesk Plus");

			// Without a stored integration key no call is made and the caller gets null.
			if (referrer != null) {
				headers.put("INTEGRATION_KEY", referrer);
				JSONObject responseJSON = HTTPUtil.makeRequest(HTTPUtil.POST, sdpURL, headers, new JSONObject(), "", "", new JSONObject());    //No i18n
				if (responseJSON.get("STATUS_CODE") != null && ((Integer) responseJSON.get("STATUS_CODE")).intValue() == 200) {
					String responseMsg = (String) responseJSON.get("RESPONSE_MSG");
					JSONObject responseMsgObj =  new JSONObject(responseMsg);

					// An error message in a 200 response is recorded, yet the token is still read;
					// a missing "authToken" throws and is caught below, leaving null.
					if (responseMsgObj.has("errorMsg")) {
						request.setAttribute("errorMessage",responseMsgObj.getString("errorMsg"));
					}
					authToken = (String) responseMsgObj.get("authToken");
				} else {
					request.setAttribute("errorMessage",rb.getString("admp.restapi.error.product_to_product_connection_error"));
					sIMFLogger.log(Level.SEVERE,"Error occurred in ADMP exchangeTicket");
				}
			} else {
				request.setAttribute("errorMessage",rb.getString("admp.admin.gen_settgs.sd_plus.input.sdp_integration_key_not_configured"));
				sIMFLogger.log(Level.SEVERE,"Integration key not found");
			}
		}catch(Exception e) {
			sIMFLogger.log(Level.SEVERE,"Exception in ADMP exchangeTicket");
			e.printStackTrace();
		}
		return authToken;
	}

	/**
	 * Posts a note describing a user creation result onto the ServiceDesk Plus request whose ID is
	 * held in the session.
	 */
	public void addSDPNotes(String domainName, HttpServletRequest request,AdventNetResourceBundle rb) {
		try {
			HttpSession session = request.getSession();
			Long sdpRequestID = (Long)session.getAttribute("SDP_REQUEST_ID");
			// No request ID in the session means this creation did not start from ServiceDesk
			// Plus, so nothing is posted.
			if(sdpRequestID==null){
				return;
			}
			Properties creationStatusProperties = (Properties) request.getAttribute("statusProps");

			String statusMessage = "";
			// On a SEVERE status only the first message entry is used; its values are resource
			// keys, localized here, with a space before the native message.
			if (creationStatusProperties.getProperty("CREATION_STATUS") !=null && creationStatusProperties.getProperty("CREATION_STATUS").equals("SEVERE")) {
				ArrayList msgPropsList = (ArrayList)creationStatusProperties.get("CREATION_MESSAGE");
				Hashtable msgProps = (Hashtable)msgPropsList.get(0);
				if (msgProps.containsKey("ERROR_MESSAGE")){
					statusMessage += rb.getString((String) msgProps.get("ERROR_MESSAGE"));
				}
				if (msgProps.containsKey("NATIVE_ERROR_MESSAGE")){
					statusMessage += " ";	
					statusMessage += rb.getString((String) msgProps.get("NATIVE_ERROR_MESSAGE"));
				}
			} else {
				statusMessage = creationStatusProperties.getProperty("STATUS_MESSAGE");
			}

			HashMap list = (HashMap)request.getAttribute("list");
			// The user name comes from the entry under key 0 of the "list" attribute.
			Properties userProps = (Properties) list.get(0);
			String userName = userProps.getProperty("admp.mgmt.user_mgmt.cre_bulk_user.text_user_name");
			JSONObject sdpSettings = getSDPSettings();
			String protocol = (String) sdpSettings.get("PROTOCOL");
			String host = (String) sdpSettings.get("HOST");
			Integer port = (Integer) sdpSettings.get("PORT");
			String sdpURL = protocol + "://" + host + ":" + port;
			sdpURL +="/api/v3/requests/"+sdpRequestID+"/notes";
			JSONObject note = new JSONObject();
			String msg = "<div>" + rb.getString("admp.popup.common.header.action_Name") + " : "+ rb.getString("admp.mgmt.user_mgmt.cre_single_user.button_create_user")+",</div><div>";
			// Domain and user name are HTML-escaped because the note body is HTML; the status
			// message is inserted as is.
			msg += rb.getString("admp.mgmt.user_mgmt.cre_bulk_user.text_domain") + " : "+ CommonUtil.htmlEscape(domainName)+",</div><div>";
			msg += rb.getString("admp.common.attrib_disp_name.user") + " : "+ CommonUtil.htmlEscape(userName)+"</div>";
			msg +="<div>"+rb.getString("usermanagement.user_details_status.status") + " : "+ statusMessage + "</div>";
			note.put("description", msg);
			note.put("show_to_requester", true);
			JSONObject inputData = new JSONObject();
			// The note and its wrapper are sent as JSON strings inside the "input_data" form
			// parameter.
			inputData.put("note", note.toString());

			JSONObject params = new JSONObject();
			params.put("input_data", inputData.toString());
			JSONObject headers = new JSONObject();
			String referrer = ADMPAPIUtil.getReferrer("CalvoDex ServiceDesk Plus");

			// With no stored referrer an empty auth token is sent rather than skipping the call.
			if (referrer != null) {
				headers.put("authtoken", referrer);
			}else {
				headers.put("authtoken","");
			}
			
			JSONObject responseJSON = HTTPUtil.makeRequest(HTTPUtil.POST, sdpURL, headers, params, "", "", new JSONObject());   //No i18n
				
			// Only a 200 counts as success; a failure is logged but not reported to the caller.
			if (!(responseJSON.get("STATUS_CODE") != null && 
					((Integer)responseJSON.get("STATUS_CODE")).intValue() == 200)) {
				sIMFLogger.log(Level.SEVERE,"Error occurred in ADMP addSDPNotes");
			}
			
		}catch(Exception e) {
			sIMFLogger.log(Level.SEVERE,"Exception in ADMP addSDPNotes");
			e.printStackTrace();
		}
	}

	/**
	 * Uses -1 as the object id when none is given.
	 */
	private static JSONObject getAPIJSONObject(String apiName, String apiURL, String apiDescription) {
		return getAPIJSONObject(apiName, apiURL, apiDescription, -1);
	}

	private static JSONObject getAPIJSONObject(String apiName, String apiURL, String apiDescription, int objectId) {
		JSONObject newAPI = new JSONObject();
		newAPI.put("apiName", apiName);
		newAPI.put("apiDescription", apiDescription);
		newAPI.put("apiURL", apiURL); 
		newAPI.put("objectId", objectId); 
		return newAPI;
	}

	public void restAPIDetails(HttpServletRequest request, HttpServletResponse response){

		JSONObject responseObj= new JSONObject();

		try{

			Locale locale=request.getLocale();
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);

			// Unauthorized callers get only isAuthorized=false, with nothing else in the response.
			if(!ClientAuthorizationUtil.isAuthorized(request, Long.valueOf(5360L))){
				responseObj.put("isAuthorized", false);
				ClientUtil.writeJSONResponse(response, responseObj);
				return;
			}

			// API name keys are stored untranslated and resolved when the table rows are built
			final HashMap<Integer,JSONObject> apiDetails=new HashMap<Integer,JSONObject>(){
				{
					// The trailing number is passed through as the row's objectId; entries without
					// one use the three-argument form of getAPIJSONObject.
					put(1,getAPIJSONObject("admp.user_mgmt.hdt_reset_pwd.text.search_user",rb.getString("admp.user_mgmt.hdt_reset_pwd.text.search_user_url"),rb.getString("admp.admin.integ.rest_api.text_search_users_desc"),1));
					put(2,getAPIJSONObject("admp.auto.hrms_integ.supported_action.add_user_grp",rb.getString("admp.auto.hrms_integ.supported_action.add_user_grp_url"),rb.getString("admp.admin.integ.rest_api.text_add_to_group_desc")));
					put(3,getAPIJSONObject("admp.deleg.hdt_deleg.cre_role.role_name.create_users",rb.getString("admp.deleg.hdt_deleg.cre_role.role_name.create_users_url"),rb.getString("admp.admin.integ.rest_api.text_create_users_desc")));
					put(4,getAPIJSONObject("admp.mgmt.user_mgmt.mgmtname.delete_user",rb.getString("admp.mgmt.user_mgmt.mgmtname.delete_user_url"),rb.getString("admp.admin.integ.rest_api.text_delete_users_desc")));
					put(5,getAPIJSONObject("admp.reports.report_actions.create_request.options.disable_users",rb.getString("admp.reports.report_actions.create_request.options.disable_users_url"),rb.getString("admp.admin.integ.rest_api.text_disable_users_desc")));
					put(6,getAPIJSONObject("admp.reports.report_actions.create_request.options.enable_users",rb.getString("admp.reports.report_actions.create_request.options.enable_users_url"),rb.getString("admp.admin.integ.rest_api.text_enable_users_desc")));
					put(7,getAPIJSONObject("admp.reports.report_actions.create_request.options.modify_user_attributes",rb.getString("admp.reports.report_actions.create_request.options.modify_user_attributes_url"),rb.getString("admp.admin.integ.rest_api.text_modify_user_attributes_desc")));
					put(8,getAPIJSONObject("admp.deleg.hdt_deleg.cre_role.action_name.move_users",rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.move_users_url"),rb.getString("admp.admin.integ.rest_api.text_move_users_desc")));
					put(9,getAPIJSONObject("admp.auto.hrms_integ.supported_action.rmv_user_grp",rb.getString("admp.auto.hrms_integ.supported_action.rmv_user_grp_url"),rb.getString("admp.admin.integ.rest_api.text_remove_from_group_desc")));
					put(10,getAPIJSONObject("admp.admin.integrations.rest_api.reset_user_pwd",rb.getString("admp.admin.integrations.rest_api.reset_user_pwd_url"),rb.getString("admp.admin.integ.rest_api.text_reset_password_desc")));
					put(11,getAPIJSONObject("admp.deleg.hdt_deleg.cre_role.action_name.unlock_users",rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.unlock_users_url"),rb.getString("admp.admin.integ.rest_api.text_unlock_users_desc")));
					put(12,getAPIJSONObject("admp.admin.integrations.rest_api.list_group_members",rb.getString("admp.admin.integrations.rest_api.list_group_members_url"),rb.getString("admp.admin.integ.rest_api.text_list_group_members_desc")));
					put(13,getAPIJSONObject("admp.user_mgmt.hdt_reset_pwd.text.search_group",rb.getString("admp.user_mgmt.hdt_reset_pwd.text.search_group_url"),rb.getString("admp.admin.integ.rest_api.text_search_groups_desc"),2));
					put(14,getAPIJSONObject("admp.mgmt.comp_mgmt.cre_bulk_grps.button.cre_group",rb.getString("admp.mgmt.comp_mgmt.cre_bulk_grps.button.cre_group_url"),rb.getString("admp.admin.integ.rest_api.text_create_groups_desc")));
					put(15,getAPIJSONObject("admp.reports.report_actions.create_request.options.delete_groups",rb.getString("admp.reports.report_actions.create_request.options.delete_groups_url"),rb.getString("admp.admin.integ.rest_api.text_delete_groups_desc")));
					put(16,getAPIJSONObject("admp.deleg.hdt_deleg.cre_role.action_name.move_groups",rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.move_groups_url"),rb.getString("admp.admin.integ.rest_api.text_move_groups_desc")));
					put(17,getAPIJSONObject("admp.user_mgmt.hdt_reset_pwd.text.search_computer",rb.getString("admp.user_mgmt.hdt_reset_pwd.text.search_computer_url"),rb.getString("admp.admin.integ.rest_api.text_search_computer_desc"),3));
					put(18,getAPIJSONObject("admp.admin.integrations.rest_api.add_computers_to_groups",rb.getString("admp.admin.integrations.rest_api.add_computers_to_groups_url"),rb.getString("admp.admin.integ.rest_api.text_add_computers_to_groups_desc")));
					put(19,getAPIJSONObject("admp.mgmt.comp_mgmt.common.mgmtname.delete_computers",rb.getString("admp.mgmt.comp_mgmt.common.mgmtname.delete_computers_url"),rb.getString("admp.admin.integ.rest_api.text_delete_computers_desc")));
					put(20,getAPIJSONObject("admp.reports.report_actions.create_request.options.disable_computers",rb.getString("admp.reports.report_actions.create_request.options.disable_computers_url"),rb.getString("admp.admin.integ.rest_api.text_disable_computers_desc")));
					put(21,getAPIJSONObject("admp.reports.report_actions.create_request.options.enable_computers",rb.getString("admp.reports.report_actions.create_request.options.enable_computers_url"),rb.getString("admp.admin.integ.rest_api.text_enable_computers_desc")));
					put(22,getAPIJSONObject("admp.deleg.hdt_deleg.cre_role.action_name.move_comp",rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.move_comp_url"),rb.getString("admp.admin.integ.rest_api.text_move_computers_desc")));
					put(23,getAPIJSONObject("admp.admin.integrations.rest_api.remove_computers_from_groups",rb.getString("admp.admin.integrations.rest_api.remove_computers_from_groups_url"),rb.getString("admp.admin.integ.rest_api.text_remove_computers_from_group_desc")));
					put(24,getAPIJSONObject("admp.mgmt.fc_layout_common.text_search_ou",rb.getString("admp.mgmt.fc_layout_common.text_search_ou_url"),rb.getString("admp.admin.integ.rest_api.text_search_ou_desc"),5));
					put(25,getAPIJSONObject("admp.mgmt.ou_mgmt.cre_bulk_ou.button_create_ou",rb.getString("admp.mgmt.ou_mgmt.cre_bulk_ou.button_create_ou_url"),rb.getString("admp.admin.integ.rest_api.text_create_ou_desc")));
					put(26,getAPIJSONObject("admp.admin.integrations.rest_api.delete_ous",rb.getString("admp.admin.integrations.rest_api.delete_ous_url"),rb.getString("admp.admin.integ.rest_api.text_delete_ou_desc")));
					put(27,getAPIJSONObject("admp.auth_token.text.generate_auth_token",rb.getString("admp.auth_token.text.generate_auth_token_url"),rb.getString("admp.admin.integ.rest_api.text_generate_authtoken_desc")));
					put(28,getAPIJSONObject("admp.admin.integrations.rest_api.remove_authtoken",rb.getString("admp.admin.integrations.rest_api.remove_authtoken_url"),rb.getString("admp.admin.integ.rest_api.text_remove_authtoken_desc")));
					put(29,getAPIJSONObject("admp.workflow.export.title",rb.getString("admp.workflow.export.title_url"),rb.getString("admp.admin.integ.rest_api.text_workflow_requests_desc")));
				}
			};

			JSONArray tableColumns = new JSONArray();
			JSONObject col = new JSONObject();
			col.put("columnName", "restAPI");
			col.put("columnDispName", rb.getString("admp.admin.gen_settgs.restapi"));
			col.put("colWidth","40%");
			col.put("IS_SORT",false);
			tableColumns.put(col);

			col = new JSONObject();
			col.put("columnName", "Function");
			col.put("columnDispName", "Function");
			col.put("colWidth","50%");
			col.put("IS_SORT",false);
			tableColumns.put(col);

			col = new JSONObject();
			col.put("columnName", "configuration");
			col.put("columnDispName", "");
			col.put("colWidth","10%");
			col.put("IS_SORT",false);
			tableColumns.put(col);

			responseObj.put("APIInformationTableCols",tableColumns);

			JSONArray apiInformation=new JSONArray();

			int apiIndex=0;
			// HashMap iteration order is not the key order, so rows can come out in any order; use
			// a TreeMap or LinkedHashMap if the table must list the APIs as numbered.
			for(Map.Entry<Integer,JSONObject> entry: apiDetails.entrySet()){

				JSONObject currentAPIDetails=entry.getValue();
				JSONObject currentAPI=new JSONObject();
				// The name and description held in each entry are bundle keys, so both are looked
				// up here; a missing key throws and the whole response is lost to the outer catch.
				currentAPI.put("restAPI",rb.getString((String)currentAPIDetails.get("apiName")));
				currentAPI.put("Function",rb.getString((String)currentAPIDetails.get("apiDescription")));
				currentAPI.put("apiURL",currentAPIDetails.get("apiURL"));
				currentAPI.put("objectId",currentAPIDetails.get("objectId"));
				apiInformation.put(currentAPI);
				
			}

			APIRequestsCountHandler apiRequestsCountHandler = APIRequestsCountHandler.getInstance();
			JSONObject apiCountInformation = new JSONObject();
			// The empty object built above is replaced by the handler's counts, so this field is
			// whatever getRestAPICounts returns.
			apiCountInformation = apiRequestsCountHandler.getRestAPICounts();
			responseObj.put("APICountInformation", apiCountInformation);
			responseObj.put("APIInformation",apiInformation);

			//Whether the REST API integration is enabled
			boolean isAppIntegrationEnabled = ADMPAPIUtil.isAppIntegrationEnabled("REST_API");
			responseObj.put("IS_ENABLED", isAppIntegrationEnabled);
			
			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print(responseObj.toString());
			writer.close();
		
		}catch (Exception e){
			e.printStackTrace();
		}

	}

	public void sDPSettings(HttpServletRequest request,
			HttpServletResponse response) {

		JSONObject responseObj = new JSONObject();
		try {
			Locale locale=request.getLocale();
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);

			if(!ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.SERVICEDESK_ACTION_ID)){
				responseObj.put("isAuthorized", false);
			} else {

				responseObj.put("isAuthorized", true);
				String message = "";

				JSONObject addOns = new JSONObject();
				addOns.put("productName", "CalvoDex ServiceDesk Plus");
				
				// A save request is only acted on for the built-in admin; other users get the
				// current settings back with an error status.
				if (request.getParameter("save") != null) {
					if(ClientAuthorizationUtil.isBuiltInAdmin(request)) {
						// Replaces the default object with the posted settings, so the productName
						// is set again after parsing.
						addOns = new JSONObject(request.getParameter("settings"));
						addOns.put("productName", "CalvoDex ServiceDesk Plus");
						String protocol = addOns.getString("PROTOCOL");
						// A certificate is installed only for https, and before saving, so a
						// failed install throws and the save is skipped. PORT must be present and
						// numeric here, or getInt throws.
						if(protocol.equals("https")) {
							String hostName = (String) addOns.get("HOST");
							Integer portNo = addOns.getInt("PORT");
							CommonUtil.installCertificateToKeyStore(hostName, portNo,"sdp");
						}
						message = save(addOns, request);
					} else {
						message = "not_built_in_admin";
					}
				}
				// Stored values are copied over the defaults, or over the just-posted settings, so
				// after a save the response shows what the store returned, not the raw request.
				Properties p = AdminHandler.getAddOnRow("CalvoDex ServiceDesk Plus");
				if (p != null) {
					Enumeration e = p.keys();
					
					while(e.hasMoreElements()) {
						String key = (String) e.nextElement();
						try {
						// A key that cannot be put is logged and skipped, so one bad value does
						// not drop the rest of the settings.
						addOns.put(key, p.get(key));
						}catch(Exception ex) {
							ex.printStackTrace();
						}
					}
					responseObj.put("settings_available", true);
				}else {
					addOns.put("HOST", "");
					addOns.put("PORT", 0);
					addOns.put("PROTOCOL", "http");
					addOns.put("isTrustedProduct","false");
					responseObj.put("settings_available", false);
				}
				
				boolean isGDPRComplianceEnabled = CommonUtil.isGDPRComplianceEnabled();
				if(isGDPRComplianceEnabled) {
					// HOST is always set at this point, either from the store, from the defaults
					// or from posted settings. If a stored row lacks it, get throws and the outer
					// catch ends the request.
					String host = (String) addOns.get("HOST");
					addOns.put("HOST_MASK", host.equals("")?"":CommonUtil.getMaskedValue(host,"PREFIX"));
				}else {
					addOns.put("HOST_MASK", "");
				}

				String referrer = ADMPAPIUtil.getReferrer("CalvoDex ServiceDesk Plus");
				if(referrer != null) {
					addOns.put("REFERRER", referrer);
					// The mask offset is 90% of the length, rounded; for a 30-character referrer
					// it is 27.
					int maskOffest = (int) Math.round(referrer.length()*0.9);
					String referrer_mask = CommonUtil.getMaskedValue(referrer,"PREFIX",maskOffest);
					// Only the last 20 characters are sent, so a long referrer shows as a
					// fixed-width masked tail.
					if((referrer_mask).length() > 20) { //Keep only the last 20 characters of the masked referrer
						referrer_mask = referrer_mask.substring(referrer_mask.length()-20);
					}
					addOns.put("REFERRER_MASK", referrer_mask);
				}else {
					addOns.put("REFERRER", "");
					addOns.put("REFERRER_MASK", "");
				}

				responseObj.put("settings",addOns);
				responseObj.put("isGDPRComplianceEnabled", isGDPRComplianceEnabled);

				// save reports failure as the "errorOccured" string, which is matched without
				// regard to case. Any other message is shown as success text.
				if(message.equalsIgnoreCase("errorOccured")){
					responseObj.put("status", "error");
					responseObj.put("statusMessage",rb.getString("admp.admin.gen_settgs.sd_plus.Statmsg_unable_to_fetch_value_from_sdp"));
				} else if(message.equalsIgnoreCase("not_built_in_admin")) {
					responseObj.put("status", "error");
					responseObj.put("statusMessage",rb.getString("admp.admin.gen_settgs.sd_plus.note"));
				} else {
					responseObj.put("status", "success");
					responseObj.put("statusMessage",message);
				}
				
				//Whether the ServiceDesk Plus integration is enabled
				boolean isAppIntegrationEnabled = ADMPAPIUtil.isAppIntegrationEnabled("SDP");
				responseObj.put("IS_ENABLED", isAppIntegrationEnabled);
				// The client is told separately whether the user may save, so a form can be shown
				// read-only to other authorized users.
				responseObj.put("isBuiltInAdmin", ClientAuthorizationUtil.isBuiltInAdmin(request));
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
	 * Returns the stored ServiceDesk Plus settings with the same defaults as sDPSettings, but with
	 * no authorization check, masking or referrer; callers must check access themselves.
	 */
	public JSONObject getSDPSettings() {

		JSONObject responseObj = new JSONObject();

		Properties p = AdminHandler.getAddOnRow("CalvoDex ServiceDesk Plus");
		if (p != null) {
			Enumeration e = p.keys();
			
			while(e.hasMoreElements()) {
				String key = (String) e.nextElement();
				try {
				responseObj.put(key, p.get(key));
				}catch(Exception ex) {
					ex.printStackTrace();
				}
			}
			responseObj.put("settings_available", true);
		}else {
			responseObj.put("HOST", "");
			responseObj.put("PORT", 0);
			responseObj.put("PROTOCOL", "http");
			responseObj.put("isTrustedProduct","false");
			responseObj.put("settings_available", false);
		}
		
		//Whether the ServiceDesk Plus integration is enabled
		boolean isAppIntegrationEnabled = ADMPAPIUtil.isAppIntegrationEnabled("SDP");
        responseObj.put("IS_ENABLED", isAppIntegrationEnabled);

        return responseObj;
	}

	public void pam360Settings(HttpServletRequest request,HttpServletResponse response){

		JSONObject responseObj = new JSONObject();

		try {
			Locale locale=request.getLocale();
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);

			if(!ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.PAM360_ACTION_ID)){
				responseObj.put("isAuthorized", false);
			} else {

				responseObj.put("isAuthorized", true);
				String message = "";

				JSONObject addOns = new JSONObject();
				addOns.put("productName", "CalvoDex PAM360");

				if (request.getParameter("save") != null) {
					if(ClientAuthorizationUtil.isBuiltInAdmin(request)) {
						addOns = new JSONObject(request.getParameter("settings"));
						addOns.put("productName", "CalvoDex PAM360");
						String hostName = (String) addOns.get("HOST");
						// Unlike the ServiceDesk Plus path, a missing or bad PORT falls back to 80
						// rather than throwing.
						Integer portNo = addOns.optInt("PORT",80);
						// The certificate is always installed for PAM360 before saving, and
						// PROTOCOL is then forced to https whatever the client posted.
						CommonUtil.installCertificateToKeyStore(hostName, portNo,"PAM360");
						addOns.put("PROTOCOL", "https");
						message = save(addOns, request);
					} else {
						message = "not_built_in_admin";
					}
				}
				Properties p = AdminHandler.getAddOnRow("CalvoDex PAM360");
				if (p != null) {
					Enumeration e = p.keys();
					
					while(e.hasMoreElements()) {
						String key = (String) e.nextElement();
						try {
						addOns.put(key, p.get(key));
						}catch(Exception ex) {
							ex.printStackTrace();
						}
					}
					responseObj.put("settings_available", true);
				}else {
					addOns.put("HOST", "");
					addOns.put("PORT", 0);
					// The PAM360 default protocol is https, to match what a save always stores.
					addOns.put("PROTOCOL", "https");
					addOns.put("isTrustedProduct","false");
					responseObj.put("settings_available", false);
				}

				boolean isGDPRComplianceEnabled = CommonUtil.isGDPRComplianceEnabled();
				if(isGDPRComplianceEnabled) {
					String host = (String) addOns.get("HOST");
					// An empty host is left unmasked as an empty string rather than passed to
					// getMaskedValue.
					addOns.put("HOST_MASK", host.equals("")?"":CommonUtil.getMaskedValue(host,"PREFIX"));
				}else {
					addOns.put("HOST_MASK", "");
				}

				responseObj.put("settings",addOns);
				responseObj.put("isGDPRComplianceEnabled", isGDPRComplianceEnabled);

				if(message.equalsIgnoreCase("errorOccured")){
					responseObj.put("status", "error");
					responseObj.put("statusMessage",rb.getString("admp.admin.gen_settgs.pam360.Statmsg_unable_to_fetch_value_from_PAM360"));
				} else if(message.equalsIgnoreCase("not_built_in_admin")) {
					responseObj.put("status", "error");
					responseObj.put("statusMessage",rb.getString("admp.admin.gen_settgs.pam360.note"));
				} else {
					responseObj.put("status", "success");
					responseObj.put("statusMessage",message);
				}
				
				//Whether the PAM360 integration is enabled
				boolean isAppIntegrationEnabled = ADMPAPIUtil.isAppIntegrationEnabled("PAM360");
				responseObj.put("IS_ENABLED", isAppIntegrationEnabled);
				responseObj.put("isBuiltInAdmin", ClientAuthorizationUtil.isBuiltInAdmin(request));
			}
			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print(responseObj.toString());
			writer.close();

		}catch(Exception e){
			e.printStackTrace();
		}

	}

	/**
	 * Handles both reading and saving the ServiceNow settings. When a "save" parameter is present,
	 * the settings are stored first, so the read that follows returns what was just saved.
	 */
	public void serviceNowSettings(HttpServletRequest request, HttpServletResponse response)
	{

		// The response always carries "isAuthorized". The "status", "settings" and "IS_ENABLED"
		// keys are added only for an authorized caller.
		JSONObject responseObj = new JSONObject();
		try
		{
			Locale locale= request.getLocale();
        	AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
			
			if(!ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.SERVICENOW_ACTION_ID)) {
				responseObj.put("isAuthorized", false);
			}
			else {
				responseObj.put("isAuthorized", true);
				String message = "";
				
				JSONObject addOns=new JSONObject();
				addOns.put("productName", "ServiceNow");
				
				if(request.getParameter("save")!=null)
				{
					// The client's settings replace the default object entirely. PORT, PROTOCOL
					// and isTrustedProduct are then fixed here, so any values the client sends for
					// them are overwritten before saving.
					addOns = new JSONObject(request.getParameter("settings"));
					addOns.put("PORT", "443");
					addOns.put("PROTOCOL", "https");
					addOns.put("isTrustedProduct", "false");				
					message = save(addOns, request);
					// save() reports failure by returning the text "errorOccured". Any other text
					// is passed to the client as the success message.
					if(message.equalsIgnoreCase("errorOccured")) {
						responseObj.put("status", "error");
						responseObj.put("statusMessage", rb.getString("admp.admin.servicenow.Statmsg_unable_to_fetch_value_from_sn"));
					}
					else {
						responseObj.put("status", "success");
						responseObj.put("statusMessage", message);
					}
				}
				
				// Every stored key is copied over the object being returned. After a save, this
				// means the response reflects the stored row rather than the raw request.
				Properties p = AdminHandler.getAddOnRow("ServiceNow");
				if(p!=null)
				{      
					Enumeration e = p.keys();
					while(e.hasMoreElements())
					{
						String key =(String) e.nextElement();
						try 
						{
							addOns.put(key, p.get(key));
						}catch(Exception ex)
						{
							ex.printStackTrace();
						}
					}
					responseObj.put("settings_available", true);
				}else{
					// HOST must exist in the object because the masking step below reads it with
					// get(). get() throws when the key is absent.
					addOns.put("HOST", "");
					responseObj.put("settings_available", false);
				}
				
				// masking the data, if needed
				boolean isGDPRComplianceEnabled = CommonUtil.isGDPRComplianceEnabled();
				if(isGDPRComplianceEnabled) {
					String host = (String)addOns.get("HOST");
					// An empty host gets an empty mask instead of a masked value. "PREFIX" selects
					// the masking style used for host names.
					addOns.put("HOST_MASK", host.equals("") ? "" : CommonUtil.getMaskedValue(host, "PREFIX"));
				} else {
					// HOST_MASK is always present so the client can read it without checking for
					// the key.
					addOns.put("HOST_MASK", "");
				}
				responseObj.put("isGDPRComplianceEnabled", isGDPRComplianceEnabled);
				responseObj.put("settings", addOns);
				Integer appTypeId = AutomationConstants.EXTERNAL_APPS_INTEGRATION_TYPE.get("SERVICENOW");
				boolean isAppIntegrationEnabled = ADMPAPIUtil.isAppIntegrationEnabled("SERVICENOW", appTypeId);
				responseObj.put("IS_ENABLED", isAppIntegrationEnabled);
			}
			
			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print(responseObj.toString());
			writer.close();
		
		}catch(Exception exp)
		{
			exp.printStackTrace();
		}
	}

	/**
	 * Returns one settings entry per stored server row of the requested dbType ("oracle" or
	 * "mssql"). The password is never returned.
	 */
	public void getTpDBSettings(HttpServletRequest request, HttpServletResponse response) {
		JSONObject responseObj = new JSONObject();
		try
		{
			boolean tpDBConfigured = false;
			boolean isGDPRComplianceEnabled = CommonUtil.isGDPRComplianceEnabled();
			JSONArray settingsList = new JSONArray();
			// A missing dbType makes equals() throw. The exception is caught below and no response
			// body is written.
			String dbType = request.getParameter("dbType");
			// Any dbType other than "oracle" or "mssql" is checked against action id 0.
			Long actionId = 0l;

			if(dbType.equals("oracle")) {
				actionId = AdminConfigConstants.ORACLE_DB_ACTION_ID;
			}
			else if(dbType.equals("mssql")) {
				actionId = AdminConfigConstants.SQL_SERVER_ACTION_ID;
			}
			
			if(!ClientAuthorizationUtil.isAuthorized(request, actionId)) {
				responseObj.put("isAuthorized", false);
				response.setContentType("application/json");
				ClientUtil.writeJSONResponse(response, responseObj);
				return;
			} 

			Boolean isAuthorized = false;

			// The switch re-checks the action for the two known types. For any other type,
			// isAuthorized stays false and the request is rejected.
			switch (dbType) {

				case "oracle":
						isAuthorized = ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.ORACLE_DB_ACTION_ID);    
					break;
				case "mssql":
						isAuthorized = ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.SQL_SERVER_ACTION_ID);   
					break;
				default:
					break;
			}

			if(!isAuthorized) {
				responseObj.put("isAuthorized", false);
				ClientUtil.writeJSONResponse(response, responseObj);
				return;
			}
			
			DataObject dataObject = CommonUtil.getPersistence().get("ThirdPartyDBDetails", new Criteria(new Column("ThirdPartyDBDetails", "DB_TYPE"), dbType, QueryConstants.EQUAL));
			if(!dataObject.isEmpty()) {
				tpDBConfigured = true;
				// Mask variables are declared outside the loop and reassigned per row only when
				// GDPR compliance is on. When it is off, they stay "" for every row.
				String username = "", username_mask = "";
				String databaseName = "", databaseName_mask = "";
				String serverName="", serverName_mask="", identifier="";
				Integer serverID = 0;
				Iterator it = dataObject.getRows("ThirdPartyDBDetails");
				while(it.hasNext()) {
					JSONObject settings = new JSONObject();
					Row r = (Row) it.next();
					username = (String)r.get("USER_NAME");
					databaseName = (String)r.get("INSTANCE_NAME");
					serverName = (String)r.get("SERVER_NAME");
					identifier= (String)r.get("SERVER_IDENTIFIER");
					serverID = (Integer)r.get("SERVER_ID");
					settings.put("serverID", serverID);
					settings.put("identifier",identifier);
					settings.put("dbType", dbType);
					settings.put("serverName", (String)r.get("SERVER_NAME"));
					settings.put("instanceName",(String)r.get("INSTANCE_NAME"));
					settings.put("portNumber",(String)r.get("PORT_NUMBER"));
					settings.put("authenticationType", (String)r.get("AUTHENTICATION_TYPE"));
					// A null DOMAIN_NAME is sent as "" so the client always receives a string.
					String domainName=r.get("DOMAIN_NAME")==null?"":(String)r.get("DOMAIN_NAME");
					settings.put("domainName", domainName);
					settings.put("username",(String)r.get("USER_NAME"));
					// The stored password is never sent; the client always gets "".
					settings.put("password", "");

					// Nulls become "" before masking because masking is skipped only for the empty
					// string.
					username = (username==null) ? "" : username;
					databaseName = (databaseName==null) ? "" : databaseName;
					serverName = (serverName==null) ? "" : serverName;
					// masking the data, if needed
					if(isGDPRComplianceEnabled) {
						// User and instance names use "SUFFIX" masking, while the server name uses
						// "PREFIX".
						username_mask = username.equals("") ? "" : CommonUtil.getMaskedValue(username, "SUFFIX");
						databaseName_mask = databaseName.equals("") ? "" : CommonUtil.getMaskedValue(databaseName, "SUFFIX");
						serverName_mask = serverName.equals("") ? "" : CommonUtil.getMaskedValue(serverName, "PREFIX");
					} 
					settings.put("serverName_MASK", serverName_mask);
					settings.put("instanceName_MASK", databaseName_mask);
					settings.put("username_MASK", username_mask);

					settingsList.put(settings);
				}			
			}
			boolean isAppIntegrationEnabled = ADMPAPIUtil.isAppIntegrationEnabled(dbType.toUpperCase());
			responseObj.put("IS_ENABLED", isAppIntegrationEnabled); 
			responseObj.put("appId", getAppIdForDefaultApplications(dbType));
			responseObj.put("tpDBConfigured", tpDBConfigured);
			// settingsList is added only when at least one row exists. Clients should check
			// tpDBConfigured first.
			if(tpDBConfigured)
				responseObj.put("settingsList", settingsList);

			responseObj.put("isGDPRComplianceEnabled", isGDPRComplianceEnabled);
			
			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print(responseObj.toString());
			writer.close();
		
		}catch(Exception exp)
		{
			exp.printStackTrace();
		}
	}

	/**
	 * Dispatches on the "operation" parameter. Any value other than the three named operations
	 * falls through to listing the columns of a table.
	 */
	public void saveTpDBServerSettings(HttpServletRequest request, HttpServletResponse response)
	{

		JSONObject responseObj = new JSONObject();
		Locale locale = request.getLocale();
		AdventNetResourceBundle rb =  ResourceBundleMgr.getInstance().getBundle(locale);
		try
		{
			String dbType = request.getParameter("dbType");
			Boolean isAuthorized = false;
			
			// Switching on a null dbType throws, and the exception is caught below. An unknown
			// type leaves isAuthorized false.
			switch (dbType) {
				case "oracle":
						isAuthorized = ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.ORACLE_DB_ACTION_ID);    
					break;
				case "mssql":
						isAuthorized = ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.SQL_SERVER_ACTION_ID);   
					break;
				default:
					break;
			}
			
			if(!isAuthorized) {
				responseObj.put("isAuthorized", false);
				ClientUtil.writeJSONResponse(response, responseObj);
				return;
			} 
			
			String message="";
			String operation = request.getParameter("operation");
			if(operation.equalsIgnoreCase("saveConnection")) {
				JSONObject settings = new JSONObject(request.getParameter("settings"));
				settings.put("dbType", dbType);
				responseObj = saveSQLDetails(settings, rb);
			}
			else if(operation.equalsIgnoreCase("deleteConnection")) {
				// serverID must be numeric. Otherwise parseInt throws and no response is written.
				Integer serverID = Integer.parseInt(request.getParameter("serverID"));
				responseObj = DBDataSourceUtil.deleteSQLDetails(serverID, dbType, rb);
			}
			else if(operation.equalsIgnoreCase("updateServerIdentifier")){
				
				JSONObject settings = new JSONObject(request.getParameter("settings"));
				Integer serverID = settings.getInt("serverID");
				String serverIdentifier=settings.getString("identifier");
				responseObj = DBDataSourceUtil.updateServerIdentifier(serverID, dbType,serverIdentifier, rb);
			}
			else {
				Integer serverID = Integer.parseInt(request.getParameter("serverID"));
				String databaseName = request.getParameter("databaseName");
				String inputTableName= request.getParameter("tableName");
				ArrayList columnList = DBDataSourceUtil.getColumnList(serverID, dbType,databaseName,inputTableName);
				JSONArray jsonarr = new JSONArray();
				// Each column name is used as both value and label, in the order returned.
				for(int i=0;i<columnList.size();i++){
					JSONObject jsonObj= new JSONObject();
					jsonObj.put("value", columnList.get(i));
					jsonObj.put("label", columnList.get(i));
					jsonarr.put(jsonObj);			
				}
				responseObj.put("tableColumns", jsonarr);
			}
			
			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print(responseObj.toString());
			writer.close();
		
		}catch(Exception exp)
		{
			exp.printStackTrace();
		}
	}

	/**
	 * The product name must map to an action id before anything is removed. Unlisted products get
	 * isAuthorized=false without any other work.
	 */
	public static void removeIntegration(HttpServletRequest request, HttpServletResponse response)
	{
		JSONObject responseObj = new JSONObject();
		Locale locale = request.getLocale();		
		ResourceBundleMgr.getInstance().getBundle(locale);
		boolean deleteStatus = false;
		try{
			
			String message="";
			String productName = request.getParameter("PRODUCT_NAME");
			String integrationType = request.getParameter("INTEGRATION_TYPE");	
			
			Long appActionID = 0l;
			
			switch(productName) {
				 
				case "ADSSP":
					appActionID = AdminConfigConstants.SELFSERVICE_ACTION_ID;
					break;
				case "mssql":
					appActionID = AdminConfigConstants.SQL_SERVER_ACTION_ID;
					break;
				case "oracle":
					appActionID = AdminConfigConstants.ORACLE_DB_ACTION_ID;
					break;
				case "ZPeople":
					appActionID = AdminConfigConstants.ZPEOPLE_ACTION_ID;
					break;
				case "Workday":
					appActionID = AdminConfigConstants.WORKDAY_ACTION_ID;
					break;
				case "Ultipro":
					appActionID = AdminConfigConstants.ULTIPRO_ACTION_ID;
					break;
				case "BambooHR":
					appActionID = AdminConfigConstants.BAMBOOHR_ACTION_ID;
					break;
				case "SDP":
					appActionID = AdminConfigConstants.SERVICEDESK_ACTION_ID;
					break;
				case "PAM360":
					appActionID = AdminConfigConstants.PAM360_ACTION_ID;
					break;
				case "SERVICENOW": 
					appActionID = AdminConfigConstants.SERVICENOW_ACTION_ID;
					break;
				case "SPLUNK":
					appActionID = AdminConfigConstants.SPLUNK_ACTION_ID;
					break;
				case "SYSLOG":
					appActionID = AdminConfigConstants.SYSLOG_ACTION_ID;
					break;
				case "POWERBI":
					appActionID = 5363L;
					break;
				case "RAPID7":
					appActionID = 5364L;
					break;  
				case "CalvoDex ServiceDesk Plus Cloud":
					appActionID = 5357L;
					break;
				case "Jira Service Desk":
					appActionID = 5358L;
					break;
				case "ELA":
					appActionID = AdminConfigConstants.ELA_ACTION_ID;
					break;
				case "Zendesk":
					appActionID = AdminConfigConstants.ZENDESK_ACTION_ID;
					break;   
				case "Freshservice":
					appActionID = 5359L;
					break;
				default:
					responseObj.put("isAuthorized", Boolean.FALSE);
					ClientUtil.writeJSONResponse(response, responseObj);
					return;
			}

			if(!ClientAuthorizationUtil.isAuthorized(request, appActionID)) {
				responseObj.put("isAuthorized", Boolean.FALSE);
				ClientUtil.writeJSONResponse(response, responseObj);
				return;
			}
			
			// An integrationType that matches no case leaves responseObj as an empty object, and
			// that empty object is what gets written.
			switch(integrationType){
				case "HRMS":
					responseObj = removeHRMSIntegrationSettings(request, productName);
					break;
				case "DB":
					responseObj = removeTpDBServerSettings(request, productName);
					break;
				case "APPLICATION":
					responseObj = removeTpApplicationSettings(productName);
					break;
				case "LOGFWD":
					responseObj = removeLogFowardingSettings(productName);
					break;
				case "ITSM":
					responseObj = ADMPAPIUtil.removeReferrerSettings(productName);
					break;
			}
			
			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print(responseObj.toString());					
			writer.close();
			
		}catch(Exception exp)
		{
			exp.printStackTrace();
		}
	}

	public static JSONObject removeHRMSIntegrationSettings(HttpServletRequest request, String configTYPE)
	{
		JSONObject responseObj = new JSONObject();
		 Locale locale = request.getLocale(); 
		AdventNetResourceBundle rb =  ResourceBundleMgr.getInstance().getBundle(locale);
		boolean deleteStatus = false;
		try{
			ArrayList<Integer> configIDsToDelete = new ArrayList<Integer>();
			// Table names are built from the product name. For example, "Workday" gives
			// WorkdayInputConfig, WorkdayIntegAttrMapping and WorkdayAccountDetails. ZPeople
			// tables do not follow this pattern, so the switch below overrides them.
			String configTable = configTYPE.equalsIgnoreCase("ZPeople") ? "ZPeopleInputConfig" : configTYPE+"InputConfig";
			String attrMappingTable = configTYPE+ "IntegAttrMapping";
			String accountDetailsTable = configTYPE+"AccountDetails";
			
			switch(configTYPE){
				case "ZPeople":
					configTable = "ZPeopleInputConfig";
					attrMappingTable = "zohointegattrmapping";
					accountDetailsTable = "ZohoAccountDetails";
					break;
			}
			
			// Every config row of the product is selected, so removal is all-or-nothing.
			SelectQuery query = new SelectQueryImpl(Table.getTable(configTable));
			query.addSelectColumn(Column.getColumn(null, "*"));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			Iterator itr = dataObject.getRows(configTable, (Criteria) null);
			while(itr.hasNext()) {
				Row r = (Row) itr.next();
				Integer currentConfigId = (Integer) r.get("CONFIG_ID");
				configIDsToDelete.add(currentConfigId);
			}
			
			if(configIDsToDelete.size() > 0) {
				
				// This is the key used to look up automations. For example, "Workday" becomes
				// "workday", while BambooHR and ZPeople keep their mixed case.
				String dataType = configTYPE.equalsIgnoreCase("BambooHR") ? "bambooHR" : 
								  configTYPE.equalsIgnoreCase("ZPeople") ? "zPeople" : configTYPE.toLowerCase();
				Iterator it = DBDataSourceUtil.getConfigIDsUsedInAutomation(dataType, configIDsToDelete);
				
				// Nothing is deleted if any config is referenced by an automation. Instead, the
				// automation names are reported.
				if(!it.hasNext()) {
					// Attribute mappings are deleted before configs because they reference the
					// configs by CONFIG_ID.
					String[] tableNamesInOrder = new String[] {attrMappingTable, configTable};
					for(String tableName : tableNamesInOrder) {
						Criteria deleteCriteria = new Criteria(Column.getColumn(tableName, "CONFIG_ID"), configIDsToDelete.toArray(), QueryConstants.IN);
						DataAccess.delete(tableName, deleteCriteria);
					}
					deleteStatus = true;
				}
				else {
					JSONArray configUsedInArray = new JSONArray();
					while(it.hasNext()) {
						Row r = (Row) it.next(); 
						configUsedInArray.put(ScheduledMgmtUtil.getAutomationName((Long) r.get("SCHEDULE_ID")));
					}
					
					responseObj.put("status", "error");
					String statMessage = rb.getString("admp.admin.integration.congig.cant_delete_message")+" ";
					// Index 0 exists here because the iterator had at least one row.
					statMessage += configUsedInArray.getString(0);
					for(int i=1; i < configUsedInArray.length(); i++) {
						statMessage += ", "+configUsedInArray.getString(i);
					}
					
					deleteStatus = false;
					responseObj.put("statusMessage", statMessage);
				}		
			}
			else {
				// With no configs present, only the account details are cleared.
				deleteStatus = true;
			}
			
			if(deleteStatus) {
				// All account rows of the product are deleted, not only those tied to the removed
				// configs.
				DataAccess.delete(accountDetailsTable, (Criteria) null );	
				responseObj.put("Status", "Success");		
			}else{
				// "Status" (capital S) carries Success or Failed. The lowercase "status" key is
				// set only for the in-use error.
				responseObj.put("Status", "Failed");
			}
			
		}catch(Exception exp)
		{
			exp.printStackTrace();
			responseObj.put("Status", "Failed");
		}	
		return responseObj;
	}

	public static JSONObject removeTpApplicationSettings(String productName)
	{
		JSONObject responseObj = new JSONObject();
		boolean deleteStatus = false;
		try{

			// Short codes are mapped to the full product names used by the trusted-product and
			// jump-to settings. SDP and SERVICENOW also clear their referrer settings. Unlisted
			// names pass through unchanged.
			switch (productName) {	
				case "SDP":	
					productName = "CalvoDex ServiceDesk Plus";	
					ADMPAPIUtil.removeReferrerSettings(productName);
					break;	
				case "PAM360":	
					productName = "CalvoDex PAM360";	
					break;	
				case "SERVICENOW":	
					productName = "ServiceNow";
					ADMPAPIUtil.removeReferrerSettings(productName);
					break;	
				case "ADSSP":	
					productName = "CalvoDex ADSelfService Plus";	
					break;	
				default:	
					break;	
			}	
			
			AdminHandler.removeFromTrustedProduct(productName);
			Long productID = com.calvodex.ads.fw.util.CommonUtil.getProductId(productName);
			JumpToHandler.removeSettings(productID);

			deleteStatus = true;
			
			if(deleteStatus) {
				responseObj.put("Status", "Success");		
			}else{
				responseObj.put("Status", "Failed");
			}
			
		}catch(Exception exp)
		{
			// On an exception, no "Status" key is set in the returned object.
			exp.printStackTrace();
		}	
		return responseObj;

	}

	public static JSONObject removeLogFowardingSettings(String productName)
	{
		JSONObject responseObj = new JSONObject();
		boolean deleteStatus = false;
		try{
			// Maps each product to its log forwarder name. Unlisted names are used as given.
			switch(productName) {
				case "SPLUNK":
					productName = "splunkForward"; 
					break;
				case "SYSLOG": 
					productName = "syslogForward"; 
					break;
				case "POWERBI": 
					productName = "powerbiForward"; 
					break;
				case "RAPID7": 
					productName = "rapid7Forward"; 
					break;
				case "ELA":  
					productName = "ELAForward";  
					break;
				default:
					break;
			}
			HashMap splunkSettings = LogForwardHandler.getInstance().getLogForwarderConfig(productName);
			// The forwarder config must contain CONFIG_ID. If it is missing or not a number, an
			// exception is thrown and the result is Failed.
			deleteStatus = LogForwardHandler.getInstance().removeSyslogConfig(Long.parseLong(splunkSettings.get("CONFIG_ID").toString()));
		}catch(Exception exp)
		{
			exp.printStackTrace();
		}	
		if(deleteStatus) {
			responseObj.put("Status", "Success");		
		}else{
			responseObj.put("Status", "Failed");
		}
		return responseObj;
	}

/**
 * Deletes every third-party DB input config and the ThirdPartyDBDetails rows, but only when no
 * automation uses any of those configs. Returns a JSON object describing the outcome; on an
 * exception it returns whatever keys were set before the failure.
 */
public static JSONObject removeTpDBServerSettings(HttpServletRequest request, String dbType) {
	JSONObject responseObj = new JSONObject();
	Locale locale = request.getLocale();
	AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
	boolean deleteStatus = false;
	try {
		ArrayList<Integer> configIDsToDelete = new ArrayList<>();
		String dbInputConfigTable = "DBInputConfig";

		SelectQuery query = new SelectQueryImpl(Table.getTable(dbInputConfigTable));
		query.addSelectColumn(Column.getColumn(null, "*"));
		DataObject dataObject = CommonUtil.getPersistence().get(query);
		Iterator itr = dataObject.getRows(dbInputConfigTable, (Criteria) null);
		while (itr.hasNext()) {

			Row r = (Row) itr.next();
			Integer currentConfigId = (Integer) r.get("CONFIG_ID");
			configIDsToDelete.add(currentConfigId);
		}
		if (configIDsToDelete.size() > 0) {
			// A single automation using any one of the collected config IDs blocks the whole
			// delete; there is no partial removal.
			Iterator it = DBDataSourceUtil.getConfigIDsUsedInAutomation("DB",
					configIDsToDelete);
			// An empty iterator means no automation depends on these configs, so each table is
			// cleared for all IDs in one IN delete.
			if (!(it.hasNext())) {
				// dbType is reused to hold a table name. Any value other than "oracle", in any
				// letter case, selects the MS SQL table.
				dbType = dbType.equalsIgnoreCase("oracle") ? "OracleInputConfig" : "MsSqlInputConfig";
				// Child tables come before DBInputConfig so that rows pointing at a config ID are
				// removed before the config row itself. Reordering can leave dangling mappings or
				// hit foreign key checks.
				String[] tableNamesInOrder = { "TPIntegrationAttrMapping", dbType,
						"DBInputConfig", };
				for (String tableName : tableNamesInOrder) {
					// 8 is the IN comparator
					Criteria deleteCriteria = new Criteria(Column.getColumn(tableName, "CONFIG_ID"),
							configIDsToDelete.toArray(), 8);
					DataAccess.delete(tableName, deleteCriteria);
				}
				deleteStatus = true;

			} else {

				JSONArray configUsedInArray = new JSONArray();
				while (it.hasNext()) {
					Row r = (Row) it.next();
					configUsedInArray
							.put(ScheduledMgmtUtil.getAutomationName((Long) r.get("SCHEDULE_ID")));
				}
				responseObj.put("status", "error");
				String statMessage =  rb.getString(
						"admp.admin.integration.congig.cant_delete_message") + " ";
				// The iterator yielded at least one row in this branch, so index 0 exists. Names
				// are joined with ", ", so automations A, B and C give "<message> A, B, C".
				statMessage += configUsedInArray.getString(0);
				for (int i = 1; i < configUsedInArray.length(); i++) {
					statMessage += ", " + configUsedInArray.getString(i);
				}
				deleteStatus =  false;
				responseObj.put("statusMessage",statMessage);

			}
		} else {
			// With no DBInputConfig rows there is nothing to check against automations, so
			// ThirdPartyDBDetails is still cleared.
			deleteStatus = true;
		}
		if (deleteStatus) {
			// Null criteria removes every row of ThirdPartyDBDetails, not only rows tied to the
			// deleted config IDs.
			DataAccess.delete("ThirdPartyDBDetails", (Criteria) null);
			responseObj.put("Status", "Success");
		}
		else {
			responseObj.put("Status", "Failed");
		}

	} catch (Exception e) {
		e.printStackTrace();
	}
	return responseObj;
}

/**
 * Writes {"IS_ENABLED": ...} for the app named in APP_NAME, or {"isAuthorized": false} when the
 * caller lacks the permission tied to that app.
 */
public static void getTPApplicationSettings(HttpServletRequest request, HttpServletResponse response) {
	JSONObject responseObj = new JSONObject();
	try {
		String appName = request.getParameter("APP_NAME");

		Boolean isAuthorized = false;
		// An app name not listed here leaves isAuthorized false, so the caller gets the
		// not-authorized reply.
		switch(appName) {
			case "zendesk":
				isAuthorized =  ClientAuthorizationUtil.isAuthorized(request,AdminConfigConstants.ZENDESK_ACTION_ID);
				break;
			case "sdpcloud":
				isAuthorized = ClientAuthorizationUtil.isAuthorized(request,5357L); 
				break;
			case "jira":
				isAuthorized = ClientAuthorizationUtil.isAuthorized(request,5358L);
				break;
			case "freshservice":
				isAuthorized = ClientAuthorizationUtil.isAuthorized(request,5359L);
				break;
		}
		if(!isAuthorized){
			responseObj.put("isAuthorized",false);
			ClientUtil.writeJSONResponse(response,responseObj);
			return;
		}
		boolean isAppIntegrationEnabled = ADMPAPIUtil.isAppIntegrationEnabled(appName.toUpperCase());
		responseObj.put("IS_ENABLED", isAppIntegrationEnabled);
		response.setContentType("application/json");
		java.io.PrintWriter writer =response.getWriter();
		writer.print(responseObj.toString());
		writer.close();
	} catch (Exception e) {
		e.printStackTrace();
	}
}

/**
 * Shows the stored referrer settings for this integration and, when the "save" parameter is
 * present, saves the posted settings first. The response always carries isAuthorized; the settings
 * fields are added only when the caller is authorized.
 */
public static void sdpCloudSettings(HttpServletRequest request, HttpServletResponse response){
	JSONObject responseObj = new JSONObject();
	Locale locale = request.getLocale();
	AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
	try {
		String appName = request.getParameter("APP_NAME");
		JSONObject addOns = new JSONObject();
		
		Boolean isAuthorized = false;
		isAuthorized = ClientAuthorizationUtil.isAuthorized(request,5357L);
		if(!isAuthorized){
			responseObj.put("isAuthorized",false);
		} else {
			String message ="";
			responseObj.put("isAuthorized",true);
			addOns.put("productName","CalvoDex ServiceDesk Plus Cloud");
			if(request.getParameter("save") != null) {
				// On save, the posted settings replace the defaults entirely. productName is set
				// again afterwards, so the saved record carries this integration's name whatever
				// the client sent.
				addOns = new JSONObject(request.getParameter("settings"));
				addOns.put("productName","CalvoDex ServiceDesk Plus Cloud");
				message = ADMPAPIUtil.saveReferrer(addOns,request);	
			}
			// Read back after any save, so the response shows what is stored rather than what was
			// posted.
			String referrer = ADMPAPIUtil.getReferrer("CalvoDex ServiceDesk Plus Cloud");
			if(referrer != null ) {
				// REFERRER is never null after this step; a missing referrer is stored as "" so
				// the masking step below can compare it directly.
				addOns.put("REFERRER",referrer);
			} else {
				addOns.put("REFERRER","");
			}

			boolean isGDPRComplianceEnabled = CommonUtil.isGDPRComplianceEnabled();
			if(isGDPRComplianceEnabled == true) {
				String host = (String)addOns.get("REFERRER");
				// An empty referrer stays empty; otherwise only the masked form is added for
				// display, beside the unmasked REFERRER.
				addOns.put("REFERRER_MASK",host.equals("") ? "" : CommonUtil.getMaskedValue(host,"PREFIX"));
			} else {
				addOns.put("REFERRER_MASK","");
			}

			responseObj.put("settings", addOns);
			responseObj.put("isGDPRComplianceEnabled", isGDPRComplianceEnabled);
			responseObj.put("APP_NAME", appName);
			boolean isAppIntegrationEnabled = ADMPAPIUtil.isAppIntegrationEnabled(appName.toUpperCase());
			responseObj.put("IS_ENABLED", isAppIntegrationEnabled);
			// saveReferrer returns either "errorOccured" or a resource key. Only the literal error
			// value maps to the fixed error message; anything else is looked up as a key.
			if(message.equalsIgnoreCase("errorOccured")) {
				responseObj.put("status","error");
				responseObj.put("statusMessage",rb.getString("admp.admin.gen_settgs.sd_plus_od.error_in_saving_referrer"));
			} else {
				responseObj.put("status","success");
				responseObj.put("statusMessage",rb.getString(message));
			}
		}
		response.setContentType("application/json");
		java.io.PrintWriter writer =response.getWriter();
		writer.print(responseObj.toString());
		writer.close();

	} catch (Exception e) {
		e.printStackTrace();
	}
}

/**
 * Same flow as sdpCloudSettings for this integration, except that the enabled check also passes
 * the integration type ID.
 */
public static void jiraSettings(HttpServletRequest request, HttpServletResponse response){
	JSONObject responseObj = new JSONObject();
	Locale locale = request.getLocale();
	AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
	try {
		String appName = request.getParameter("APP_NAME");
		JSONObject addOns = new JSONObject();
		
		Boolean isAuthorized = false;
		isAuthorized = ClientAuthorizationUtil.isAuthorized(request,5358L);
		if(!isAuthorized){
			responseObj.put("isAuthorized",false);
		} else {
			String message ="";
			responseObj.put("isAuthorized",true);
			addOns.put("productName","Jira Service Desk");
			if(request.getParameter("save") != null) {
				addOns = new JSONObject(request.getParameter("settings"));
				addOns.put("productName","Jira Service Desk");
				message = ADMPAPIUtil.saveReferrer(addOns,request);	
			}
			String referrer = ADMPAPIUtil.getReferrer("Jira Service Desk");
			if(referrer != null ) {
				addOns.put("REFERRER",referrer);
			} else {
				addOns.put("REFERRER","");
			}
			boolean isGDPRComplianceEnabled = CommonUtil.isGDPRComplianceEnabled();
			if(isGDPRComplianceEnabled == true) {
				String host = (String)addOns.get("REFERRER");
				addOns.put("REFERRER_MASK",host.equals("") ? "" : CommonUtil.getMaskedValue(host,"PREFIX"));
			} else {
				addOns.put("REFERRER_MASK","");
			}
			responseObj.put("settings", addOns);
			responseObj.put("isGDPRComplianceEnabled", isGDPRComplianceEnabled);
			responseObj.put("APP_NAME", appName);
			// The type ID comes from the upper-cased APP_NAME. A name with no entry in the map
			// gives a null ID.
			Integer appTypeID = AutomationConstants.EXTERNAL_APPS_INTEGRATION_TYPE.get(appName.toUpperCase());
			boolean isAppIntegrationEnabled = ADMPAPIUtil.isAppIntegrationEnabled(appName.toUpperCase(),appTypeID);
			responseObj.put("IS_ENABLED", isAppIntegrationEnabled);
			if(message.equalsIgnoreCase("errorOccured")) {
				responseObj.put("status","error");
				responseObj.put("statusMessage",rb.getString("admp.admin.gen_settgs.sd_plus_od.error_in_saving_referrer"));
			} else {
				responseObj.put("status","success");
				responseObj.put("statusMessage",rb.getString(message));
			}
		}
		response.setContentType("application/json");
		java.io.PrintWriter writer =response.getWriter();
		writer.print(responseObj.toString());
		writer.close();

	} catch (Exception e) {
		e.printStackTrace();
	}
}

/**
 * Same flow as jiraSettings, under this integration's own permission and product name.
 */
public static void freshserviceSettings(HttpServletRequest request, HttpServletResponse response){
	JSONObject responseObj = new JSONObject();
	Locale locale = request.getLocale();
	AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
	try {
		String appName = request.getParameter("APP_NAME");
		JSONObject addOns = new JSONObject();

		Boolean isAuthorized = false;
		isAuthorized = ClientAuthorizationUtil.isAuthorized(request,5359L);
		if(!isAuthorized){
			responseObj.put("isAuthorized",false);
		} else {
			String message ="";
			responseObj.put("isAuthorized",true);
			addOns.put("productName","Freshservice");
			if(request.getParameter("save") != null) {
				addOns = new JSONObject(request.getParameter("settings"));
				addOns.put("productName","Freshservice");
				message = ADMPAPIUtil.saveReferrer(addOns,request);	
			}
			String referrer = ADMPAPIUtil.getReferrer("Freshservice");
			if(referrer != null ) {
				addOns.put("REFERRER",referrer);
			} else {
				addOns.put("REFERRER","");
			}
			boolean isGDPRComplianceEnabled = CommonUtil.isGDPRComplianceEnabled();
			if(isGDPRComplianceEnabled == true) {
				String host = (String)addOns.get("REFERRER");
				addOns.put("REFERRER_MASK",host.equals("") ? "" : CommonUtil.getMaskedValue(host,"PREFIX"));
			} else {
				addOns.put("REFERRER_MASK","");
			}
			responseObj.put("settings", addOns);
			responseObj.put("isGDPRComplianceEnabled", isGDPRComplianceEnabled);
			responseObj.put("APP_NAME", appName);
			Integer appTypeId = AutomationConstants.EXTERNAL_APPS_INTEGRATION_TYPE.get(appName.toUpperCase());	
			boolean isAppIntegrationEnabled = ADMPAPIUtil.isAppIntegrationEnabled(appName.toUpperCase(),appTypeId);
			responseObj.put("IS_ENABLED", isAppIntegrationEnabled);
			if(message.equalsIgnoreCase("errorOccured")) {
				responseObj.put("status","error");
				responseObj.put("statusMessage",rb.getString("admp.admin.gen_settgs.sd_plus_od.error_in_saving_referrer"));
			} else {
				responseObj.put("status","success");
				responseObj.put("statusMessage",rb.getString(message));
			}
		}
		response.setContentType("application/json");
		java.io.PrintWriter writer =response.getWriter();
		writer.print(responseObj.toString());
		writer.close();

	} catch (Exception e) {
		e.printStackTrace();
	}
}

/**
 * Same flow as sdpCloudSettings, under the permission given by
 * AdminConfigConstants.ZENDESK_ACTION_ID.
 */
public static void zendeskSettings(HttpServletRequest request, HttpServletResponse response){
	JSONObject responseObj = new JSONObject();
	Locale locale = request.getLocale();
	AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
	try {
		String appName = request.getParameter("APP_NAME");
		JSONObject addOns = new JSONObject();
		
		Boolean isAuthorized = false;
		isAuthorized = ClientAuthorizationUtil.isAuthorized(request,AdminConfigConstants.ZENDESK_ACTION_ID);
		if(!isAuthorized){
			responseObj.put("isAuthorized",false);
		} else {
			String message ="";
			responseObj.put("isAuthorized",true);
			addOns.put("productName","Zendesk");
			if(request.getParameter("save") != null) {
				addOns = new JSONObject(request.getParameter("settings"));
				addOns.put("productName","Zendesk");
				message = ADMPAPIUtil.saveReferrer(addOns,request);	
			}
			String referrer = ADMPAPIUtil.getReferrer("Zendesk");
			if(referrer != null ) {
				addOns.put("REFERRER",referrer);
			} else {
				addOns.put("REFERRER","");
			}
			boolean isGDPRComplianceEnabled = CommonUtil.isGDPRComplianceEnabled();
			if(isGDPRComplianceEnabled == true) {
				String host = (String)addOns.get("REFERRER");
				addOns.put("REFERRER_MASK",host.equals("") ? "" : CommonUtil.getMaskedValue(host,"PREFIX"));
			} else {
				addOns.put("REFERRER_MASK","");
			}
			responseObj.put("settings", addOns);
			responseObj.put("isGDPRComplianceEnabled", isGDPRComplianceEnabled);
			responseObj.put("APP_NAME", appName);
			boolean isAppIntegrationEnabled = ADMPAPIUtil.isAppIntegrationEnabled(appName.toUpperCase());
			responseObj.put("IS_ENABLED", isAppIntegrationEnabled);
			if(message.equalsIgnoreCase("errorOccured")) {
				responseObj.put("status","error");
				responseObj.put("statusMessage",rb.getString("admp.admin.gen_settgs.sd_plus_od.error_in_saving_referrer"));
			} else {
				responseObj.put("status","success");
				responseObj.put("statusMessage",rb.getString(message));
			}
		}
		response.setContentType("application/json");
		java.io.PrintWriter writer =response.getWriter();
		writer.print(responseObj.toString());
		writer.close();

	} catch (Exception e) {
		e.printStackTrace();
	}
}

	public static void enableDisableIntegration(
			HttpServletRequest request, HttpServletResponse response) {

		JSONObject responseObj = new JSONObject();

		Locale locale = request.getLocale();
		ResourceBundleMgr rbMgr = ResourceBundleMgr.getInstance();
		AdventNetResourceBundle gRB = rbMgr.getBundle(locale);
		boolean updateStatus = false;
		try {
			String appName = request.getParameter("APP_NAME");
			// A missing APP_NAME throws here, and the catch below turns that into a "Failed"
			// status. A name that is not a key of the type map leaves appTypeID null.
			Integer appTypeID = AutomationConstants.EXTERNAL_APPS_INTEGRATION_TYPE
					.get(appName.toUpperCase());

			// An APP_NAME that matches no case keeps action ID 0, and that 0 is what the
			// authorization check receives.
			Long appActionID = 0l;
			// -1 means "no specific app instance". Only CUSTOMHR and INTEGRATEDCSV replace it, so
			// only they match the row by APP_ID instead of APP_NAME.
			Long appId = -1l;
			switch (appName) {
			case "ZENDESK":
				appActionID = AdminConfigConstants.ZENDESK_ACTION_ID;
				break;

			case "SDPCLOUD":
				appActionID = 5357L;
				break;

			case "JIRA":
				appActionID = 5358L;
				break;

			case "FRESHSERVICE":
				appActionID = 5359L;
				break;

			case "SERVICENOW":
				appActionID = AdminConfigConstants.SERVICENOW_ACTION_ID;
				break;

			case "SDP":
				appActionID = AdminConfigConstants.SERVICEDESK_ACTION_ID;
				break;

			case "ADSSP":
				appActionID = AdminConfigConstants.SELFSERVICE_ACTION_ID;
				break;

			case "PAM360":
				appActionID = AdminConfigConstants.PAM360_ACTION_ID;
				break;

			case "SYSLOG":
				appActionID = AdminConfigConstants.SYSLOG_ACTION_ID;
				break;

			case "SPLUNK":
				appActionID = AdminConfigConstants.SPLUNK_ACTION_ID;
				break;

			case "ELA":
				// Here appName is replaced by the display name, and that replaced name is what the
				// SYSLOG/SPLUNK/ELA check below, the ADSMExternalApps lookup by APP_NAME and the
				// log line use. The second switch has no case for it.
				appName = "CalvoDex EventLog Analyzer";
				appActionID = AdminConfigConstants.ELA_ACTION_ID;
				break;

			case "REST_API":
				appActionID = 5360L;
				break;

			case "MSSQL":
				appActionID = AdminConfigConstants.SQL_SERVER_ACTION_ID;
				break;

			case "ORACLE":
				appActionID = AdminConfigConstants.ORACLE_DB_ACTION_ID;
				break;

			case "ZPEOPLE":
				appActionID = AdminConfigConstants.ZPEOPLE_ACTION_ID;
				break;

			case "WORKDAY":
				appActionID = AdminConfigConstants.WORKDAY_ACTION_ID;
				break;

			case "ULTIPRO":
				appActionID = AdminConfigConstants.ULTIPRO_ACTION_ID;
				break;

			case "BAMBOOHR":
				appActionID = AdminConfigConstants.BAMBOOHR_ACTION_ID;
				break;
				
			case "CUSTOMHR":
				appActionID = 5361L;
				// A missing or non-numeric appId throws NumberFormatException, so the request ends
				// as "Failed" before any authorization check.
				appId = Long.parseLong(request.getParameter("appId"));
				break;
				
			case "INTEGRATEDCSV":
				appActionID = 5361L;
				appId = Long.parseLong(request.getParameter("appId"));
				break;
				
			case "POWERBI":
				appActionID = 5363L;
				break;
			// Rapid7
			case "RAPID7":
				appActionID = 5364L;
				break;
			}
			// An unauthorized caller gets only isAuthorized=false, with no Status key, and nothing
			// is changed.
			if (!ClientAuthorizationUtil.isAuthorized(request, appActionID)) {
				responseObj.put("isAuthorized", Boolean.FALSE);
				ClientUtil.writeJSONResponse(response, responseObj);
				return;
			}
			boolean updateValue = Boolean.valueOf(request
					.getParameter("IS_ENABLED"));
			// Log-forwarding apps have no ADSMExternalApps row to toggle. They are switched
			// through their forwarding profile further down.
			if (!appName.equals("SYSLOG") && !appName.equals("SPLUNK")
					&& !appName.equals("ELA")) {

				Table table = Table.getTable("ADSMExternalApps");
				SelectQuery query = new SelectQueryImpl(table);
				Criteria criteria = new Criteria(Column.getColumn("ADSMExternalApps",
						"APP_TYPE"), appTypeID, 0);
				if(appId != -1L)
				{
				criteria = criteria.and(new Criteria(Column.getColumn("ADSMExternalApps",
						"APP_ID"), appId, 0));
				}
				else{
					criteria = criteria.and(new Criteria(Column.getColumn("ADSMExternalApps",
							"APP_NAME"), appName, 0));
				}

				query.setCriteria(criteria);
				query.addSelectColumn(Column.getColumn(null, "*"));
				DataObject dataObject = CommonUtil.getPersistence(
						new boolean[0]).get(query);
				// When no row matches, nothing is written, yet the response still reports
				// "Success".
				if (!dataObject.isEmpty()) {
					Row currentRow = dataObject.getFirstRow("ADSMExternalApps");
					currentRow.set("IS_ENABLED", updateValue);
					dataObject.updateRow(currentRow);
					CommonUtil.getPersistence(new boolean[0]).update(
							dataObject);
				}
			}
			// POWERBI and RAPID7 pass the table update above and also get their forwarding profile
			// toggled here.
			switch (appName) {
			case "SYSLOG":
				LogForwardHandler.getInstance().enableDisableProfiles(
						new String[] { "syslogForward" }, updateValue);
				break;

			case "SPLUNK":
				LogForwardHandler.getInstance().enableDisableProfiles(
						new String[] { "splunkForward" }, updateValue);
				break;
			case "POWERBI":
				LogForwardHandler.getInstance().enableDisableProfiles(
						new String[] { "powerbiForward" }, updateValue);
				break;
			case "RAPID7":
				LogForwardHandler.getInstance().enableDisableProfiles(
						new String[] { "rapid7Forward" }, updateValue);
				break;
			}

			// This is reached only if every step above ran without an exception. Any failure
			// leaves it false, and the reply becomes "Failed".
			updateStatus = true;

			if (updateValue) {
				sIMFLogger.log(Level.INFO, appName
						+ " Integration Enabled successfully.");
			} else {
				sIMFLogger.log(Level.INFO, appName
						+ " Integration Disabled successfully.");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// This is written even after a caught exception, so the client always receives a
			// Status, except on the unauthorized path, which has already returned.
			String updateMessage = updateStatus ? "Success" : "Failed";
			responseObj.put("Status", updateMessage);

			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print(responseObj.toString());
			writer.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Settings are saved only after a live connection test succeeds. Any exception, such as a
	 * missing key or a serverID that is not an Integer, returns an empty object with no status.
	 */
	public static JSONObject saveSQLDetails(JSONObject settings,
			AdventNetResourceBundle rb) {
		JSONObject responseObj = new JSONObject();
		try {
			Integer serverID = (Integer) settings.get("serverID");
			String identifier = (String) settings.get("identifier");
			String dbType = (String) settings.get("dbType");
			String serverName = (String) settings.get("serverName");
			String portNumber = (String) settings.get("portNumber");
			String dbInstanceName = (String) settings.get("instanceName");
			String authenticationType = (String) settings
					.get("authenticationType");
			// These three values are trimmed before both the connection test and the stored row,
			// so surrounding spaces never reach the database.
			String domainName = settings.get("domainName").toString().trim();
			String username = settings.get("username").toString().trim();
			String password = settings.get("password").toString().trim();
			JSONObject connectionResponse = new JSONObject();
			boolean connectionStatus;
			// Every dbType other than exactly "mssql" is tested as Oracle. The Oracle test
			// receives no domain or authentication type.
			if (dbType.equals("mssql")) {
				connectionResponse = MSSQLDataSourceUtil.checkDBConnection(
						serverName, portNumber, domainName, username,
						password, dbInstanceName, authenticationType, rb);
				connectionStatus = connectionResponse
						.getBoolean("connectionStatus");
			} else {
				connectionResponse = OracleDataSourceUtil.checkDBConnection(
						serverName, portNumber, username, password,
						dbInstanceName, rb);
				connectionStatus = connectionResponse
						.getBoolean("connectionStatus");
			}

			if (connectionStatus) {
				DataObject dataObject = CommonUtil.getPersistence(
						new boolean[0]).get(
						"ThirdPartyDBDetails",
						new Criteria(new Column("ThirdPartyDBDetails",
								"SERVER_ID"), serverID, 0));
				// A serverID of -1, or an ID with no stored row, inserts a new row. An update
				// leaves DB_TYPE as already stored.
				if (serverID != -1 && !dataObject.isEmpty()) {
					Row r = dataObject.getFirstRow("ThirdPartyDBDetails");
					r.set("SERVER_IDENTIFIER", identifier);
					r.set("DOMAIN_NAME", domainName);
					r.set("USER_NAME", username);
					r.set("PASSWORD", password);
					r.set("AUTHENTICATION_TYPE", authenticationType);
					r.set("INSTANCE_NAME", dbInstanceName);
					// The instance name type comes from the connection test result, not from the
					// caller's settings.
					r.set("INSTANCE_NAME_TYPE",
							connectionResponse.getInt("dbInstanceNameType"));
					r.set("SERVER_NAME", serverName);
					r.set("PORT_NUMBER", portNumber);
					dataObject.updateRow(r);
					CommonUtil.getPersistence(new boolean[0]).update(dataObject);
				} else {
					Row row2 = new Row("ThirdPartyDBDetails");
					row2.set("SERVER_IDENTIFIER", identifier);
					row2.set("DOMAIN_NAME", domainName);
					row2.set("DB_TYPE", dbType);
					row2.set("USER_NAME", username);
					row2.set("PASSWORD", password);
					row2.set("AUTHENTICATION_TYPE", authenticationType);
					row2.set("INSTANCE_NAME", dbInstanceName);
					row2.set("INSTANCE_NAME_TYPE",
							connectionResponse.getInt("dbInstanceNameType"));
					row2.set("SERVER_NAME", serverName);
					row2.set("PORT_NUMBER", portNumber);
					dataObject.addRow(row2);
					CommonUtil.getPersistence(new boolean[0]).add(dataObject);
				}
				responseObj.put("status", "success");
				responseObj
						.put("statusMessage",
								rb.getString("admp.admin.db_integration.validated_saved_successfully"));
			} else {
				responseObj.put("status", "error");
				responseObj.put("statusMessage",
						connectionResponse.get("message"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return responseObj;
	}

	/**
	 * These are the table column definitions for the config list. The widths add up to 112%.
	 */
	public JSONArray getDBInputConfigCols(AdventNetResourceBundle rb) {
		JSONArray formatCols = new JSONArray();
		try {
			JSONObject col = new JSONObject();
			col.put("columnName", "actions");
			col.put("columnDispName", rb.getString("admp.admin.ms_sql_server.action"));
			col.put("colWidth", "10%");
			col.put("IS_SORT", false);
			formatCols.put(col);
			
			col = new JSONObject();
			col.put("columnName", "configName");
			col.put("columnDispName", rb.getString("admp.admin.ms_sql_server.configuration_name"));
			col.put("colWidth", "15%");
			col.put("IS_SORT", false);
			// Marked columns skip client-side escaping, because getDBInputConfigs escapes those
			// values as HTML on the server.
			col.put("EXCLUDE_ESCAPE_HANDLE", true);
			formatCols.put(col);

			col = new JSONObject();
			col.put("columnName", "serverName");
			col.put("columnDispName", rb.getString("admp.admin.ms_sql_server.server_name"));
			col.put("colWidth", "13%");
			col.put("IS_SORT", false);
			col.put("EXCLUDE_ESCAPE_HANDLE", true);
			formatCols.put(col);
			
			col = new JSONObject();
			col.put("columnName", "dbName");
			col.put("columnDispName", rb.getString("admp.admin.ms_sql_server.database_name"));
			col.put("colWidth", "14%");
			col.put("IS_SORT", false);
			col.put("EXCLUDE_ESCAPE_HANDLE", true);
			formatCols.put(col);
			
			col = new JSONObject();
			col.put("columnName", "tableName");
			col.put("columnDispName", rb.getString("admp.admin.ms_sql_server.table_name"));
			col.put("colWidth", "15%");
			col.put("IS_SORT", false);
			col.put("EXCLUDE_ESCAPE_HANDLE", true);
			formatCols.put(col);
			
			col = new JSONObject();
			col.put("columnName", "configDesc");
			col.put("columnDispName", rb.getString("admp.admin.ms_sql_server.description"));
			col.put("colWidth", "15%");
			col.put("IS_SORT", false);
			col.put("EXCLUDE_ESCAPE_HANDLE", true);
			formatCols.put(col);
			
			col = new JSONObject();
			col.put("columnName", "automations");
			col.put("columnDispName", rb.getString("admp.admin.ms_sql_server.associated_automations"));
			col.put("colWidth", "15%");
			col.put("IS_SORT", false);
			col.put("isMoreLink", true);
			col.put("linkResultView", "listView");
			formatCols.put(col);

			col = new JSONObject();
			col.put("columnName", "reportDetail");
			col.put("colWidth", "15%");
			col.put("columnDispName", "");
			col.put("isActionLink", true);
			col.put("IS_SORT", false);
			formatCols.put(col);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return formatCols;
	}

	public void getDBInputConfigs(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		JSONObject responseObj = new JSONObject();
		try {
			Locale locale = request.getLocale();
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance()
					.getBundle(locale);
			responseObj.put("dbInputConfigCols", getDBInputConfigCols(rb));

			String dbType = request.getParameter("dbType");

			// Any dbType other than "mssql", case-insensitive, is treated as Oracle. A missing
			// dbType throws and sends back only the column definitions.
			String joinTable = "OracleInputConfig";
			String dbTypeVal = "oracle";

			if (dbType.equalsIgnoreCase("mssql")) {
				joinTable = "MsSqlInputConfig";
				dbTypeVal = "mssql";
			}
			Boolean isAuthorized = false;
			switch (dbTypeVal) {
			case "oracle":
				isAuthorized = ClientAuthorizationUtil.isAuthorized(request,
						AdminConfigConstants.ORACLE_DB_ACTION_ID);
				break;

			case "mssql":
				isAuthorized = ClientAuthorizationUtil.isAuthorized(request,
						AdminConfigConstants.SQL_SERVER_ACTION_ID);
				break;

			}
			if (!isAuthorized) {
				responseObj.put("isAuthorized", false);
				ClientUtil.writeJSONResponse(response, responseObj);
				return;
			}

			JSONArray dbInputConfigs = new JSONArray();

			SelectQuery sq = new SelectQueryImpl(new Table("DBInputConfig"));
			sq.addSelectColumn(new Column(null, "*"));
			Criteria crit = new Criteria(Column.getColumn("DBInputConfig",
					"DB_TYPE"), dbTypeVal, 0);
			Join join = new Join(new Table("DBInputConfig"), new Table(
					joinTable), new String[] { "CONFIG_ID" },
					new String[] { "CONFIG_ID" }, 2);
			sq.addJoin(join); 
			join = new Join(
					new Table("DBInputConfig"), 
					new Table("Thirdpartydbdetails"), 
					new String[] { "SERVER_ID" }, 
					new String[] { "SERVER_ID" }, 
					2);
			sq.addJoin(join);
			join = new Join(
					new Table("DBInputConfig"), 
					new Table("TPIntegrationScheduleMapping"), 
					new String[] { "CONFIG_ID" }, 
					new String[] { "CONFIG_ID" }, 
					1);
			sq.addJoin(join);
			join = new Join(
					new Table("TPIntegrationScheduleMapping"), 
					new Table("ADSMAutomation"), 
					new String[] { "SCHEDULE_ID" },
					new String[] { "SCHEDULE_ID" }, 
					1);
			sq.addJoin(join);
			sq.setCriteria(crit);
			
			DataObject dataObject = CommonUtil.getPersistence(new boolean[0])
					.get(sq);
			Iterator inputConfigItr = dataObject.getRows("DBInputConfig");
			while (inputConfigItr.hasNext()) {
				JSONObject inputConfig = new JSONObject();
				Row dBInputConfigRow = (Row) inputConfigItr.next();
				// The detail row comes from the Oracle or MSSQL table chosen above, despite the
				// variable name.
				Row msSqlInputConfigRow = dataObject.getRow(joinTable,
						dBInputConfigRow);
				Row thirdpartydbdetailsRow = dataObject.getRow("Thirdpartydbdetails", dBInputConfigRow);
				Integer configId = (Integer) dBInputConfigRow.get("CONFIG_ID");
				inputConfig.put("uniqueId", configId);
				inputConfig.put("configName", EscapeUtil.escSplCharsAsHTML((String) dBInputConfigRow.get("CONFIG_NAME")));
				inputConfig.put("tableName", EscapeUtil.escSplCharsAsHTML((String) msSqlInputConfigRow.get("TABLE_NAME")));
				if(dbType.equalsIgnoreCase("mssql")){
					inputConfig.put("dbName", EscapeUtil.escSplCharsAsHTML((String) msSqlInputConfigRow.get("DATABASE_NAME")));
				}else{
					// For Oracle the SID is shown in the database name column.
					inputConfig.put("dbName", EscapeUtil.escSplCharsAsHTML((String) msSqlInputConfigRow.get("SID")));					
				}

				String configDesc = EscapeUtil.escSplCharsAsHTML((String) dBInputConfigRow.get("CONFIG_DESCRIPTION"));
				// A null or empty description is shown as "-".
				if(configDesc == null || configDesc.equalsIgnoreCase("")){
					configDesc = "-";
				}
				inputConfig.put("configDesc",configDesc);
				inputConfig.put("serverName",EscapeUtil.escSplCharsAsHTML((String) thirdpartydbdetailsRow.get("SERVER_IDENTIFIER")));

				JSONArray automationList = new JSONArray();
				Iterator tpIntegrationScheduleMappingItr = dataObject.getRows(
						"TPIntegrationScheduleMapping", dBInputConfigRow);
				while (tpIntegrationScheduleMappingItr.hasNext()) {
					Row tpIntegrationScheduleMappingRow = (Row) tpIntegrationScheduleMappingItr
							.next();
					Row aDSMAutomationRow = dataObject.getRow(
							"ADSMAutomation", tpIntegrationScheduleMappingRow);
					// Only mappings whose CONFIG_TYPE is "DB" are listed as automations. A mapping
					// with a null CONFIG_TYPE throws and aborts the whole list.
					if (((String) tpIntegrationScheduleMappingRow
							.get("CONFIG_TYPE")).equals("DB")) {
						automationList.put(aDSMAutomationRow
								.get("AUTOMATION_NAME"));
					}
				}
				// The "View history" link appears only when the config has at least one history
				// entry.
				if (ADMPExternalDSHistoryReportUtil.getHistoryCount(configId) > 0){
					JSONObject reportObj = new JSONObject();
					reportObj.put("VALUE", "View history");
					reportObj.put("ACTION_NAME", "showAutomtionExecutionReport");					
					inputConfig.put("reportDetail", reportObj);
				}	
				if(ADMPExternalDSHistoryReportUtil.getHistoryCount(configId) > 0){
					JSONObject reportObj = new JSONObject();
					reportObj.put("VALUE", "View history");
					reportObj.put("ACTION_NAME", "showAutomtionExecutionReport");					
					inputConfig.put("reportDetail", reportObj);
				}
				JSONObject automationObj = new JSONObject();
				// With no DB automations, the localized "none" text stays as the summary.
				String valStr = rb.getString("admp.admin.ms_sql_server.no_associated_automations");
				Boolean isMoreExists = false;
				// Names are joined with ", " until the summary exceeds 15 characters. At that
				// point it is cut to 11 characters plus "...". For example, "Weekly" and "Cleanup"
				// give "Weekly, Cleanup" (15 characters, kept), while adding "X" gives "Weekly,
				// Cle...". The full list is still sent in "values".
				for (int itr = 0; itr < automationList.length(); itr++) {
					String val = automationList.getString(itr);
					if (itr == 0) {
						valStr = "";
					} else {
						valStr = valStr + ", ";
					}
					valStr = valStr + val;
					if (valStr.length() > 15) {
						valStr = valStr.substring(0, 11) + "...";
						isMoreExists = true;
						break;
					}
				}
				automationObj.put("isMoreExists", isMoreExists);
				automationObj.put("valueStr", valStr);
				automationObj.put("values", automationList);

				inputConfig.put("automations", automationObj);
				dbInputConfigs.put(inputConfig); 
			}
			responseObj.put("dbInputConfigs", dbInputConfigs);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// A response is always written. After an exception it holds whatever was put before the
		// failure.
		ClientUtil.writeJSONResponse(response, responseObj);
	}

    public void getTpDBInputConfig(HttpServletRequest request,HttpServletResponse response)
    {
        JSONObject responseObj=new JSONObject();
        try
        {
            Locale locale = request.getLocale();  
            ResourceBundleMgr.getInstance().getBundle(locale);
            ArrayList<String> dbNamesList = new ArrayList<String>();
            String dbType = request.getParameter("dbType");
            String serverIdStr=request.getParameter("serverId");
            String dbTypeVal = "oracle";
            if(dbType.equalsIgnoreCase("mssql")) {
                dbTypeVal = "mssql";
            }
            
            Boolean isAuthorized  = false;
            	switch(dbTypeVal){
            		
            		case "oracle":
            			isAuthorized = ClientAuthorizationUtil.isAuthorized(request , AdminConfigConstants.ORACLE_DB_ACTION_ID);
            		break;
            		
            		case "mssql":
            			isAuthorized = ClientAuthorizationUtil.isAuthorized(request , AdminConfigConstants.SQL_SERVER_ACTION_ID);
            		break;
            	
            	}
    	    	
    	    	if(!isAuthorized){
    	    		responseObj.put("isAuthorized" , false);
    	    		ClientUtil.writeJSONResponse(response, responseObj);
    	    		return;
    	    	}
    	    	
            Integer serverID=0;
            String tempVal=request.getParameter("configId");
            if(tempVal!=null && !tempVal.equals(""))//for edit config page
            {
                Integer configId=Integer.parseInt(request.getParameter("configId"));
                Hashtable details=DBDataSourceUtil.getDBConfigDetails(configId);
                
                JSONArray attrMapping= DBDataSourceUtil.getDBAttrMapping(configId);
                
                boolean pkFlag=false;
                for(int i=0;i<attrMapping.length();i++) {
                  JSONObject jsonObj = (JSONObject) attrMapping.get(i);
                  boolean isPrimary = (Boolean)jsonObj.get("isPrimary");
                  if(isPrimary) {
                      pkFlag=true;
                    break;
                  }
                }
                
                if(pkFlag) {
                    responseObj.put("isEmptyPKList", true);
                }else{
                    responseObj.put("isEmptyPKList", false);
                }
                
                responseObj.put("attrMappingList", attrMapping);
                responseObj.put("automationCategory",details.get("AUTOMATION_CATEGORY").toString());
                
                String databaseName = (String)details.get("DATABASE_NAME");
                if(!dbType.equalsIgnoreCase("mssql")) {
                    databaseName=(String)details.get("SID");
                }else{
                   Hashtable<String,String> dbSpecificDetails=MSSQLDataSourceUtil.getDBSpecificDetails(configId);
                   Boolean isDataEncrypted = Boolean.valueOf(dbSpecificDetails.get("IS_DATA_ENCRYPTED"));
                   if(isDataEncrypted){
                	   responseObj.put("IS_DATA_ENCRYPTED", isDataEncrypted);
                	   String keyStoreProvider = dbSpecificDetails.get("KEYSTORE_PROVIDER");
                	   responseObj.put("KEYSTORE_PROVIDER", keyStoreProvider);
                	   if(keyStoreProvider.equalsIgnoreCase("azure")){
                		   responseObj.put("AZURE_CLIENT_ID", dbSpecificDetails.get("AZURE_CLIENT_ID"));
                		   responseObj.put("AZURE_CLIENT_KEY", dbSpecificDetails.get("AZURE_CLIENT_KEY"));
                	   }
                   }
                }
                String tableName=(String)details.get("INPUT_TABLE_NAME");
                serverID=(Integer)details.get("SERVER_ID");
                ArrayList dbColumns=DBDataSourceUtil.getColumnList(serverID,dbTypeVal,databaseName,tableName);
                responseObj.put("tableColumns",FcJSONUtility.listToJSONArray(dbColumns));
                JSONObject ldapAttrList=DBDataSourceUtil.getLdapAttrList();
                responseObj.put("ldapAttrList", ldapAttrList);
                JSONArray serversList = DBDataSourceUtil.getDBServerList(dbTypeVal);
                responseObj.put("serversList", serversList);
            }else if(serverIdStr!=null && !serverIdStr.equals(""))//servers have already been retrieved
            {
                serverID=Integer.parseInt(serverIdStr);
            }else//to fetch servers list if page is loaded for the first time
            {
                JSONObject ldapAttrList=DBDataSourceUtil.getLdapAttrList();
                responseObj.put("ldapAttrList", ldapAttrList);
                JSONArray serversList = DBDataSourceUtil.getDBServerList(dbTypeVal);
                responseObj.put("serversList", serversList);
                if(serversList.length() > 0)
                {
                    serverID=serversList.getJSONObject(0).getInt("value");
                }
            }
            
            if(dbType.equalsIgnoreCase("mssql")) {
                dbNamesList=MSSQLDataSourceUtil.getAvailableDBNames(serverID);  /*get database names for specified server*/
            }else{
                dbNamesList=OracleDataSourceUtil.getAvailableDBNames(serverID);  /*get database names for specified server*/
            }
            responseObj.put("dbNamesList", FcJSONUtility.listToJSONArray(dbNamesList));
            responseObj.put("serverID", serverID);
            
            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();
            writer.print(responseObj.toString());
            writer.close();
        }
        catch(Exception e){
            e.printStackTrace();
        }    
    }

    public void saveTpDBInputConfig(HttpServletRequest request,HttpServletResponse response)
    {
        JSONObject responseObj=new JSONObject();
        try{

            Locale locale = request.getLocale();
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
            String dbType = request.getParameter("dbType");
            String action=request.getParameter("action");
            Boolean isAuthorized = false;
        	switch(dbType){
                    case "oracle":
                        isAuthorized = ClientAuthorizationUtil.isAuthorized(request , AdminConfigConstants.ORACLE_DB_ACTION_ID);
                    break;
                    case "mssql":
                        isAuthorized = ClientAuthorizationUtil.isAuthorized(request , AdminConfigConstants.SQL_SERVER_ACTION_ID);
                    break;
        	}

        	if(!isAuthorized){
        		responseObj.put("isAuthorized" , false);
        		ClientUtil.writeJSONResponse(response, responseObj);
        		return;
        	}
        	
            if(action.equalsIgnoreCase("delete")) {
                String tempVal=request.getParameter("configId");
                Integer confId=Integer.parseInt(tempVal);
                JSONObject statusObj = DBDataSourceUtil.deleteConfig(confId, dbType,true);
                if(statusObj.has("message") && statusObj.getString("message").equalsIgnoreCase("success")){
                    responseObj.put("statusMessage" , rb.getString("admp.admin.db_integration.configuration_delete_success"));
                    responseObj.put("status","success");
                }else{
                    String automationListStr=null;
                    String templatesListStr=null;
                    ArrayList linkCols=new ArrayList();
                    ArrayList statusList=new ArrayList();
                    JSONObject column1=new JSONObject();
                    column1.put("COL_NAME", "moduleName");
                    column1.put("COL_WIDTH","40%");
                    JSONObject column2=new JSONObject();
                    column2.put("COL_NAME", "configurationsUsedIn");
                    column2.put("COL_WIDTH","60%");
                    linkCols.add(column1);
                    linkCols.add(column2);
                    ArrayList statusHeadings=new ArrayList();
                    statusHeadings.add(rb.getString("admp.mgmt.common.text.modules"));
                    statusHeadings.add(rb.getString("admp.mgmt.common.text.configuration_used_in"));
                    responseObj.put("status","error");
                    responseObj.put("statusMessage" , rb.getString("admp.admin.integration.congig.cant_delete_message"));
                    if(statusObj.has("configUsedInArray"))
                    {
                        JSONArray usedInAutomation=(JSONArray)statusObj.get("configUsedInArray");
                        automationListStr=usedInAutomation.getString(0);
                        for(int i=1;i<usedInAutomation.length();i++)
                        {
                            automationListStr=automationListStr+","+usedInAutomation.getString(i);
                        }
                        if(automationListStr!=null){
                            JSONObject row = new JSONObject();
                            row.put("moduleName", rb.getString("admp.common.text.automation"));
                            row.put("configurationsUsedIn", automationListStr);
                            statusList.add(row);
                        }
                    }
                    if(statusObj.has("templatesUsingConfigId"))
                    {
                        JSONArray usedInTemplates=(JSONArray)statusObj.get("templatesUsingConfigId");
                        templatesListStr=usedInTemplates.getString(0);
                        for(int i=1;i<usedInTemplates.length();i++)
                        {
                            templatesListStr=templatesListStr+","+usedInTemplates.getString(i);
                        }
                        if(templatesListStr!=null){
                            JSONObject row = new JSONObject();
                            row.put("moduleName", rb.getString("admp.mgmt.fc_layout_common.text_template"));
                            row.put("configurationsUsedIn", templatesListStr);
                            statusList.add(row);
                        }
                    }
                    
                    responseObj.put("isMoreLink",rb.getString("admp.admin.notification_history.details"));
                    responseObj.put("linkHeader",rb.getString("admp.automation.common.text_status_msg_error_remove_from_modules"));
                    responseObj.put("additionalInfoPresent",true);
                    responseObj.put("linkCols", linkCols);
                    responseObj.put("statusList", statusList);
                    responseObj.put("statusHeadings", statusHeadings);
                }
            }
            else{
                
                String configName = request.getParameter("configName");
                String configDesc=request.getParameter("configDesc");
                String serverIDStr=request.getParameter("serverId");
                Integer automationCategory=Integer.parseInt(request.getParameter("automationCategory"));
                String val=request.getParameter("configId");
                if(action.equalsIgnoreCase("create") || action.equalsIgnoreCase("edit"))
                {
                    Integer configId=0;
                    if(val!=null && !val.equals("")){
                        configId=Integer.parseInt(val);
                    }
                    if(DBDataSourceUtil.duplicateConfigName(configName, dbType, configId, action))
                    {
                        responseObj.put("status" , "error");
                        responseObj.put("statusMessage" , rb.getString("admp.admin.db_integration.duplicate_configuration_name"));
                        response.setContentType("application/json");
                        PrintWriter writer = response.getWriter();
                        writer.print(responseObj.toString());
                        writer.close();
                        return;
                    }
                    if(action.equalsIgnoreCase("edit"))
                    {
                        Criteria cri1=new Criteria(Column.getColumn("TPIntegrationScheduleMapping", "CONFIG_ID"), configId, 0);
                        cri1=cri1.and(new Criteria(Column.getColumn("TPIntegrationScheduleMapping", "CONFIG_TYPE"), "DB", 0));
                        DataObject obj1 = CommonUtil.getPersistence().get("TPIntegrationScheduleMapping", cri1);
                        if(!obj1.isEmpty()) {
                            Criteria c = new Criteria(Column.getColumn("DBInputConfig", "CONFIG_ID"), configId, 0);
                            DataObject dataObject = CommonUtil.getPersistence().get("DBInputConfig", c);//NO I18N
                            Row row= dataObject.getFirstRow("DBInputConfig");
                            Integer autCat=(Integer)row.get("AUTOMATION_CATEGORY");
                            if(!autCat.equals(automationCategory))
                            {
                                responseObj.put("status" , "error");
                                responseObj.put("statusMessage" , rb.getString("admp.admin.integrations.customHR.mapp_used_in_aut_unable_change_autCat"));
                                response.setContentType("application/json");
                                PrintWriter writer = response.getWriter();
                                writer.print(responseObj.toString());
                                writer.close();
                                return;
                            }
                        }
                    }
                }
                Hashtable<String,String> details=new Hashtable<String,String>();
                if(dbType!=null && dbType.equalsIgnoreCase("mssql"))
                {
                    details.put("dbName", request.getParameter("dbName"));
                    details.put("tableName", request.getParameter("tableName"));
                    Boolean isDataEncrypted = Boolean.valueOf(request.getParameter("dataEncrypted"));
                    details.put("isDataEncrypted", request.getParameter("dataEncrypted"));
                    if(isDataEncrypted){
                    	String keyStoreProvider = request.getParameter("keyStoreProvider");
                    	details.put("keyStoreProvider", keyStoreProvider);
                    	String azureClientID = keyStoreProvider.equals("azure") ? request.getParameter("azureClientID") : "";
                        String azureClientKey = keyStoreProvider.equals("azure") ? request.getParameter("azureClientKey") : "";
                        details.put("azureClientID", azureClientID);
                        details.put("azureClientKey", azureClientKey);
                    }
                }
                else
                {
                    details.put("sid", request.getParameter("dbName"));
                    details.put("tableName", request.getParameter("tableName"));
                }
                details.put("attrMapping", request.getParameter("attrMappingListInputs"));
                details.put("serverID", serverIDStr);
                
                String validationStatus=DBDataSourceUtil.validateConnection(details, dbType);
                
                if(validationStatus.equalsIgnoreCase("success"))
                {
                    String dbDefinedPrimaryKey = request.getParameter("dbDefinedPrimaryKey");
                    if(dbDefinedPrimaryKey.equals("false"))
                    {
                        String pkStatus=DBDataSourceUtil.validateCustomerChosenPrimaryKeys(details, dbType);
                        if(!pkStatus.equalsIgnoreCase("success"))
                        {
                            responseObj.put("status" , "error");
                            if(pkStatus.equals("NULL_VALUES_Found")){
                                responseObj.put("statusMessage" , rb.getString("admp.admin.db_integration.null_values_found"));
                            }else{
                                responseObj.put("statusMessage" , rb.getString("admp.admin.db_integration.duplicate_rows_found"));
                            }
                            response.setContentType("application/json");
                            PrintWriter writer = response.getWriter();
                            writer.print(responseObj.toString());
                            writer.close();
                            return;
                        }
                    }
                    
                    JSONArray jsonArr = new JSONArray(request.getParameter("attrMappingListInputs"));
                    if(jsonArr == null || jsonArr.length()==0)
                    {
                        responseObj.put("status" , "error");
                        responseObj.put("statusMessage" , rb.getString("admp.admin.db_integration.attr_mapping_mandatory"));
                        response.setContentType("application/json");
                        PrintWriter writer = response.getWriter();
                        writer.print(responseObj.toString());
                        writer.close();
                        return;
                    }else{
                        ArrayList tempArray = new ArrayList();
                        for(int ii=0;ii<jsonArr.length();ii++)
                        {
                            JSONObject jsonObj = (JSONObject)jsonArr.get(ii);
                            String ldapVal = (String)jsonObj.get("ldapName");
                            String dbColName = (String)jsonObj.get("dbColumnName");
                            if(tempArray.contains(ldapVal))
                            {
                                responseObj.put("status" , "error");
                                responseObj.put("statusMessage" , rb.getString("admp.admin.db_integration.duplicate_ldap_entries"));
                                ClientUtil.writeJSONResponse(response, responseObj);
                                return;
                            }
                            if(!dbColName.matches("^[a-zA-Z0-9. _ \\p{L}]+"))
                            {
                                    responseObj.put("status" , "error");
                                    responseObj.put("statusMessage" , rb.getString("admp.admin.db_integration.special_chars_not_allowed"));
                                    ClientUtil.writeJSONResponse(response, responseObj);
                                    return;
                            }
                            if(dbColName.length()>50)
                            {
                        	responseObj.put("status" , "error");
                                responseObj.put("statusMessage" , rb.getString("admp.admin.db_integration.column_name_should_not_exceed_max_length"));
                                ClientUtil.writeJSONResponse(response, responseObj);
                                return;
                            }
                            tempArray.add(ldapVal);
                        }
                        Integer configId;
                        if(val!=null && !val.equals(""))//for edit action
                        {
                            configId=Integer.parseInt(val);
                            
                            if(checkIsColumnInUse(rb, (long) configId.intValue(), jsonArr, "dbColumnName", dbType, "advancedFilter", responseObj))
                            {
                                ClientUtil.writeJSONResponse(response, responseObj);
                                return;
                            }
                            if(checkIsColumnInUse(rb, (long) configId.intValue(), jsonArr, "ldapName", dbType, "modifyUserAttributes", responseObj))
                            {
                                ClientUtil.writeJSONResponse(response, responseObj);
                                return;
                            }
                            DBDataSourceUtil.updateDBConfigData(configId, dbType, details, configName, configDesc, automationCategory);
                        }
                        else//create action
                        {
                            configId=DBDataSourceUtil.addDBConfigData(details, Integer.parseInt(serverIDStr), dbType, configName, configDesc, automationCategory);    
                        }
                        DBDataSourceUtil.updateDBAttrMapping(configId, jsonArr);
                        responseObj.put("status" , "success");
                        responseObj.put("statusMessage" , rb.getString("admp.admin.db_integration.configuration_save_success"));
                        PreviewInputDataSourceUtil.checkAndRemovePreviewGenerationDetails(configId, dbType, jsonArr);
                    }
                }
                else
                {
                    responseObj.put("status" , "error");
                    if(validationStatus.equals("table_does_not_exists")){
                        responseObj.put("statusMessage" , rb.getString("admp.admin.db_integration.table_doesnt_exists"));
                    }else if(validationStatus.equals("empty_primary_keys_list")){
                        responseObj.put("statusMessage" , rb.getString("admp.admin.db_integration.empty_attr_list_select_column_to_uniquely_identify_user"));
                        responseObj.put("isEmptyPKList",true);
                    }else if(validationStatus.equals("column_does_not_exists")){
                        responseObj.put("statusMessage" , rb.getString("admp.admin.db_integration.column_doesnt_exists"));
                    }else if(validationStatus.equals("invalid_column_name")){
                        responseObj.put("statusMessage" , rb.getString("admp.admin.db_integration.invalid_column_name"));
                    }else{
                        responseObj.put("statusMessage" , rb.getString("admp.admin.db_integration.empty_attr_list_select_column_to_uniquely_identify_user"));
                    }
                }
            }
            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();
            writer.print(responseObj.toString());
            writer.close();
            
        }
        catch(Exception e){
            e.printStackTrace();
        }    
    }

	 /**
	  * Reads or saves the syslog profile depending on the "operation" parameter, and always writes
	  * a JSON body. Callers that are not authorized get only isAuthorized=false and
	  * IS_ENABLED=false, because syslogProfile stays null.
	  */
	 public void syslogSettings(HttpServletRequest request, HttpServletResponse response) {
	        JSONObject responseObj = new JSONObject();
	        try {
	            Locale locale = request.getLocale();
	            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
	            JSONObject syslogProfile = null;
	            if (!ClientAuthorizationUtil.isAuthorized(request,AdminConfigConstants.SYSLOG_ACTION_ID)) {
	                responseObj.put("isAuthorized", false);
	            } else {
	                responseObj.put("isAuthorized", true);

	                boolean isGDPRComplianceEnabled=CommonUtil.isGDPRComplianceEnabled();
	                String message="";
	                String operation=request.getParameter("operation");
	                if(operation!=null&&operation.equals("save")){
	                    String jsonString=request.getParameter("syslogProfile");
	                    try{
	                        CommonUtil.addSyslogProfile(new JSONObject(jsonString));
	                        // The profile is read back after saving so the response shows what was
	                        // stored, not what was sent.
	                        syslogProfile = CommonUtil.getSyslogSettings();
	                        responseObj.put("syslogProfile",syslogProfile);
	                        responseObj.put("settings_available",true);
	                        responseObj.put("status","success");
	                        responseObj.put("statusMessage",rb.getString("admp.admin.syslog.syslog_successful"));
	                    }catch(Exception e){
	                    	// A save failure is reported in the JSON with settings_available=false
	                    	// rather than being thrown, so the client still gets a well-formed
	                    	// response.
	                    	logg.log(Level.INFO,"Exception while forwarding Syslog:"+e);
	                        responseObj.put("status", "error");
	                        responseObj.put("statusMessage", rb.getString("admp.admin.syslog.syslog_unsuccessful"));
	                        responseObj.put("settings_available", false);
	                        sIMFLogger.log(Level.SEVERE, "Exception while forwarding Syslog. ResponseObj: " + responseObj + "\nError message: " + e.getMessage());
	                        // The request parameters are logged together with the failed response
	                        // so the rejected profile can be traced.
	                        DebugUtil.printRequestParams(sIMFLogger, request);
	                        e.printStackTrace();
	                    }
	                }
	                else{
	                    syslogProfile=CommonUtil.getSyslogSettings();
	                    if (syslogProfile != null){
	                        // With GDPR compliance on, a masked copy of HOST is sent next to it.
	                        // An empty host stays empty instead of being masked.
	                        if(isGDPRComplianceEnabled){
	                            String host = (String)syslogProfile.get("HOST");
	                            syslogProfile.put("HOST_MASK", host.equals("") ? "" : CommonUtil.getMaskedValue(host, "PREFIX") );
	                        }
	                        else{
	                        	// HOST_MASK is always present, set to an empty string when masking
	                        	// is off, so the client can read it without checking.
	                        	syslogProfile.put("HOST_MASK", "");
	                        }
	                        responseObj.put("syslogProfile",syslogProfile);
	                        responseObj.put("settings_available",true);
	                    }
	                    else
	                    {
	                        responseObj.put("settings_available", false);
	                    }
	                }
	                responseObj.put("isGDPRComplianceEnabled",isGDPRComplianceEnabled);
	            }
	            boolean isAppIntegrationEnabled = false;
	            // Here IS_ENABLED comes from the stored profile rather than from ADMPAPIUtil. It
	            // is false when the caller is unauthorized, when no profile exists, or when saving
	            // failed.
	            if(syslogProfile!=null) {
	            	isAppIntegrationEnabled  = syslogProfile.getBoolean("IS_ENABLED");
	            }
	            responseObj.put("IS_ENABLED", isAppIntegrationEnabled);
	            response.setContentType("application/json");
	            PrintWriter writer = response.getWriter();
	            writer.print(responseObj.toString());
	            writer.close();
	        } catch (Exception e) {
	        	e.printStackTrace();
	        }
	    }

	 /**
	  * Handles Power BI settings the same way as syslog, but the enabled flag comes from
	  * ADMPAPIUtil. That flag is filled in even for callers who are not authorized.
	  */
	 public void powerbiSettings(HttpServletRequest request, HttpServletResponse response) {
	        JSONObject responseObj = new JSONObject();
	        try {
	            Locale locale = request.getLocale();
	            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
	            if (!ClientAuthorizationUtil.isAuthorized(request,Long.valueOf(5363L))) {
	                responseObj.put("isAuthorized", false);
	            } else {
	                responseObj.put("isAuthorized", true);

	                String operation=request.getParameter("operation");
	                if(operation!=null&&operation.equals("save")){
	                    String jsonString=request.getParameter("powerbiProfile");
	                    try{
	                        CommonUtil.addPowerBIProfile(new JSONObject(jsonString));
	                        responseObj.put("powerbiProfile",CommonUtil.getPowerBISettings());
	                        responseObj.put("settings_available",true);
	                        responseObj.put("status","success");
	                        responseObj.put("statusMessage",rb.getString("admp.admin.powerbi.powerbi_successful"));
	                    }catch(Exception e){
	                    	logg.log(Level.INFO,"Exception while forwarding Powerbi:"+e);
	                        responseObj.put("status", "error");
	                        responseObj.put("statusMessage", rb.getString("admp.admin.syslog.syslog_unsuccessful"));
	                        responseObj.put("settings_available", false);
	                        sIMFLogger.log(Level.SEVERE, "Exception while forwarding Powerbi. ResponseObj: " + responseObj + "\nError message: " + e.getMessage());
	                        DebugUtil.printRequestParams(sIMFLogger, request);
	                        e.printStackTrace();
	                    }
	                }
	                else{
	                    JSONObject powerbiProfile=CommonUtil.getPowerBISettings();
	                    // An empty object, not null, means that nothing is configured. A null
	                    // result here would fall through to the outer catch, and no response would
	                    // be written.
	                    if (!powerbiProfile.isEmpty()){
	                        responseObj.put("powerbiProfile",powerbiProfile);
	                        responseObj.put("settings_available",true);
	                    }
	                    else
	                    {
	                        responseObj.put("settings_available", false);
	                    }
	                }
	                responseObj.put("isGDPRComplianceEnabled",CommonUtil.isGDPRComplianceEnabled());
	            }
	            // Computed outside the authorization branch, so IS_ENABLED is sent to every
	            // caller.
	            boolean isAppIntegrationEnabled = ADMPAPIUtil.isAppIntegrationEnabled("POWERBI");
	            responseObj.put("IS_ENABLED", isAppIntegrationEnabled);
	            response.setContentType("application/json");
	            PrintWriter writer = response.getWriter();
	            writer.print(responseObj.toString());
	            writer.close();
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    }

	 /**
	  * Handles Rapid7 settings. The masking of HOST follows the same rules as in syslogSettings.
	  */
	 public void rapid7Settings(HttpServletRequest request, HttpServletResponse response) {
	        JSONObject responseObj = new JSONObject();
	        try {
	            Locale locale = request.getLocale();
	            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
	            if (!ClientAuthorizationUtil.isAuthorized(request,Long.valueOf(5364L))) {
	                responseObj.put("isAuthorized", false);
	            } else {
	                responseObj.put("isAuthorized", true);

	                boolean isGDPRComplianceEnabled=CommonUtil.isGDPRComplianceEnabled();
	                String message="";
	                String operation=request.getParameter("operation");
	                if(operation!=null&&operation.equals("save")){
	                    String jsonString=request.getParameter("rapid7Profile");
	                    try{
	                        CommonUtil.addRapid7Profile(new JSONObject(jsonString));
	                        responseObj.put("rapid7Profile",CommonUtil.getRapid7Settings());
	                        responseObj.put("settings_available",true);
	                        responseObj.put("status","success");
	                        responseObj.put("statusMessage",rb.getString("admp.admin.rapid7.rapid7_successful"));
	                    }catch(Exception e){
	                    	logg.log(Level.INFO,"Exception while forwarding Rapid7:"+e);
	                        responseObj.put("status", "error");
	                        responseObj.put("statusMessage", rb.getString("admp.admin.syslog.syslog_unsuccessful"));
	                        responseObj.put("settings_available", false);
	                        sIMFLogger.log(Level.SEVERE, "Exception while forwarding Rapid7. ResponseObj: " + responseObj + "\nError message: " + e.getMessage());
	                        DebugUtil.printRequestParams(sIMFLogger, request);
	                        e.printStackTrace();
	                    }
	                }
	                else{
	                    JSONObject rapid7Profile=CommonUtil.getRapid7Settings();
	                    // A null profile means nothing is configured, so settings_available is
	                    // false.
	                    if (rapid7Profile != null){
	                        if(isGDPRComplianceEnabled){
	                            String host = (String)rapid7Profile.get("HOST");
	                            rapid7Profile.put("HOST_MASK", host.equals("") ? "" : CommonUtil.getMaskedValue(host, "PREFIX") );
	                        }
	                        else{
	                            rapid7Profile.put("HOST_MASK", "");
	                        }
	                        responseObj.put("rapid7Profile",rapid7Profile);
	                        responseObj.put("settings_available",true);
	                    }
	                    else
	                    {
	                        responseObj.put("settings_available", false);
	                    }
	                }
	                responseObj.put("isGDPRComplianceEnabled",isGDPRComplianceEnabled);
	            }
	            // IS_ENABLED comes from the integration registry, not from the profile, and is
	            // sent even when the caller is not authorized.
	            boolean isAppIntegrationEnabled = ADMPAPIUtil.isAppIntegrationEnabled("RAPID7");
	            responseObj.put("IS_ENABLED", isAppIntegrationEnabled);
	            response.setContentType("application/json");
	            PrintWriter writer = response.getWriter();
	            writer.print(responseObj.toString());
	            writer.close();
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    }

	 /**
	     * reads and saves the ADSelfService Plus add-on settings
	     */
	    public void sSPSettings(HttpServletRequest request, HttpServletResponse response) throws Exception {
	        JSONObject responseObj = new JSONObject();
	        Locale locale = request.getLocale();
	        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
	        // An unauthorized caller gets a response with only isAuthorized and returns early. No
	        // settings are read.
	        if( !ClientAuthorizationUtil.isAuthorized(request,AdminConfigConstants.SELFSERVICE_ACTION_ID))
	        {
	        	responseObj.put("isAuthorized", false);
		        ClientUtil.writeJSONResponse(response, responseObj);
		        return;
	        }
	        else
	        {
	        	responseObj.put("isAuthorized", true);
	        }
	        try {
	        	String jsonString = request.getParameter("params");
	            JSONObject requestObj = new JSONObject(jsonString);
	            JSONObject settings = null;
	            String message = "";
	            boolean isAppIntegrationEnabled = ADMPAPIUtil.isAppIntegrationEnabled("ADSSP");
                responseObj.put("IS_ENABLED", isAppIntegrationEnabled);
                // Only the built-in admin may add settings. Other authorized users can view them
                // and get an explanatory note if they try to save.
                responseObj.put("isBuiltInAdmin", ClientAuthorizationUtil.isBuiltInAdmin(request));
	            if (requestObj.has("add")) {
	            if(ClientAuthorizationUtil.isBuiltInAdmin(request))
	            {
	                settings = requestObj.getJSONObject("settings");
	                String sslProtocol = settings.getString("PROTOCOL");
	                // This product name must match the key passed to AdminHandler.getAddOnRow
	                // below, or the saved row would not be read back.
	                settings.put("productName", "CalvoDex ADSelfService Plus");
	                settings.put("isTrustedProduct", "false");
	                JSONObject importStatus = new JSONObject();
	                // It starts as success so that plain http setups skip the certificate step and
	                // go straight to saving.
	                importStatus.put("status", true);
	                // A CA certificate is imported only for https. A failed import stops the save.
	                if (sslProtocol.equals("https")) {
	                    String caFilePath = settings.getString("fileName");
	                    importStatus = CommonUtil.importCACert(caFilePath, "adssp_", true, rb);
	                }
	                if (importStatus.getBoolean("status")) {
	                    message = save(settings, request);
	                } else {
	                    // The import's own message is preferred, and the generic certificate error
	                    // is the fallback.
	                    message = importStatus.getString("statusMessage") != null ? importStatus.getString("statusMessage") : rb.getString("admp.admin.gen_settgs.error_import_cert");
	                }
	                // save() signals failure with the literal "errorOccured". Any other return
	                // value is treated as the success message shown to the user.
	                if (message.equalsIgnoreCase("errorOccured")) {
	                    responseObj.put("status", "error");
	                    responseObj.put("statusMessage", rb.getString("admp.admin.gen_settgs.adssp.Statmsg_unable_to_connect_adssp"));
	                } else {
	                    responseObj.put("status", "success");
	                    responseObj.put("statusMessage", message);
	                }
	            }
	            else
	            {
                    responseObj.put("status", "error");
                    responseObj.put("statusMessage", rb.getString("admp.admin.gen_settgs.adssp.note"));
	            }
	        }
	            // The stored settings are returned after every request, including after a save, so
	            // the form reflects the current state.
	            settings = new JSONObject();
	            Properties p = AdminHandler.getAddOnRow("CalvoDex ADSelfService Plus");
	            if (p != null) {
	                Enumeration e = p.keys();
	                while (e.hasMoreElements()) {
	                    String key = (String) e.nextElement();
	                    // Each key is copied on its own, so one value that cannot be stored does
	                    // not drop the remaining settings.
	                    try {
	                        settings.put(key, p.get(key));
	                    } catch (Exception ex) {
	                    	ex.printStackTrace();
	                    }
	                }
	            } else {
	                // With no stored row, PROTOCOL defaults to http so the form has a valid
	                // selection.
	                settings.put("PROTOCOL", "http");
	            }
	            responseObj.put("errMsg", message);
	            responseObj.put("settings", settings);
	        } catch (Exception e) {
	        	e.printStackTrace();
	        }
	        ClientUtil.writeJSONResponse(response, responseObj);
	    }

	    /**
	     * Reads or saves Splunk settings. Unlike the other handlers, the operation and the profile
	     * come inside the JSON "params" parameter.
	     */
	    public void splunkSettings(HttpServletRequest request, HttpServletResponse response) throws Exception {
	        JSONObject responseObj = new JSONObject();

            if( !ClientAuthorizationUtil.isAuthorized(request,AdminConfigConstants.SPLUNK_ACTION_ID))
            {
                responseObj.put("isAuthorized", false);
                ClientUtil.writeJSONResponse(response, responseObj);
                return;
            }
            else
            {
                responseObj.put("isAuthorized", true);
            }
	        Locale locale = request.getLocale();
	        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
	        String params = request.getParameter("params"); 
	        JSONObject requestObj = new JSONObject(params);
	        if(requestObj.has("operation")) {
	        	String operation = requestObj.getString("operation");
	        	if(operation.equals("save")) {
	        		request.getParameter("splunkProfile");
	        		JSONObject splunkProfile1 = requestObj.getJSONObject("splunkProfile");
	        		try{
	        			String message = rb.getString("admp.admin.splunk.splunk_unsuccessful");
        	            String status = "error";
        	            String hostName = splunkProfile1.getString("HOST");
        	            // strip the scheme, a leading "www." and trailing slashes from the host
        	            hostName = hostName.replaceAll("(^(http://www\\.|https://www\\.|http://|https://|www\\.))|(/+$)", "");
        	            splunkProfile1.put("HOST", hostName);
	        			JSONObject result = CommonUtil.addSplunkProfile(splunkProfile1, rb);
	        			// Success requires an explicit true status.
	        			if(result.has("status") && result.getBoolean("status")) {
	        				message = rb.getString("admp.admin.splunk.splunk_successful");
	        				status = "success";
	        			}
	                    // A statusMessage in the result always forces the status to error, even
	                    // after success. Its text is appended to the message already chosen.
	                    if(result.has("statusMessage")) {
	                    	status = "error";
	                    	message += result.getString("statusMessage");
	                    }
	        			responseObj.put("status",status);
	        			responseObj.put("statusMessage",message);
	       	        }catch(Exception e){
	       	        	e.printStackTrace();
	       	        	logg.log(Level.INFO,"Exception while forwarding Splunk:"+e);
	       	        	String message = rb.getString("admp.admin.splunk.splunk_unsuccessful");
	       	        	responseObj.put("status", "error");
	       	        	responseObj.put("statusMessage", message);
	       	        	sIMFLogger.log(Level.SEVERE, "Exception while forwarding Splunk. ResponseObj: " + responseObj + "\nError message: " + e.getMessage());
	                    DebugUtil.printRequestParams(sIMFLogger, request);
	       	        }
	        	}
	        }

	        // Settings are read after any save, so the response shows the stored profile, or
	        // settings_available=false if there is none.
	        JSONObject splunkJSON = CommonUtil.getSplunkSettings();
	        
	        boolean isAppIntegrationEnabled = false;
	        
	        boolean isGDPRComplianceEnabled=CommonUtil.isGDPRComplianceEnabled();
            responseObj.put("isGDPRComplianceEnabled",isGDPRComplianceEnabled);
	        
	        if(splunkJSON != null) {
	        	String hostMasked = "";
	        	String authenticationTokenMasked = "";
	        	// IS_ENABLED is taken from the stored Splunk profile and stays false when nothing
	        	// is configured.
	        	isAppIntegrationEnabled = splunkJSON.getBoolean("IS_ENABLED");	 
	        	
	        	String host = splunkJSON.getString("HOST");
	        	JSONObject paramsObj = splunkJSON.getJSONObject("PARAMS");
	        	// The token is read here, so a stored profile without authenticationToken fails
	        	// this call.
	        	paramsObj.getString("authenticationToken");
	        	
	        	if(isGDPRComplianceEnabled) {
	        		hostMasked = host.equals("") ? "" : CommonUtil.getMaskedValue(host, "PREFIX"); 
	        	}
	        	// The authentication token is blanked before the profile goes to the client, so
	        	// the stored secret is never returned.
	        	paramsObj.put("authenticationToken", "");
	        	splunkJSON.put("PARAMS", paramsObj);
	        	// HOST_MASK is an empty string unless GDPR compliance is on and a host is set.
	        	splunkJSON.put("HOST_MASK", hostMasked);
	        	responseObj.put("splunkJSON",splunkJSON);
	        	responseObj.put("settings_available",true);
	        }
	        else
	        {
	            responseObj.put("settings_available", false);
	        }
	        responseObj.put("IS_ENABLED", isAppIntegrationEnabled);
	        ClientUtil.writeJSONResponse(response, responseObj);
	    }

	/**
	 *  Saves Eventlog Analyzer integration custom settings & returns the same back for updation in UI
	 * 
	 * @param request contains corresponding tag values gathered from eventlog analyzer integration UI 
	 * @param response contains server-returned-details extracted from <code>request</code>
	 *  
	 * @throws Exception if reading the request or writing the response fails
	 */
	public void elaSettings(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// The authorization check runs first so an unauthorized caller gets only {"isAuthorized":
		// false} and no settings are read or changed.
		JSONObject responseObj = new JSONObject();
		if(!ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.ELA_ACTION_ID)) {
			responseObj.put("isAuthorized", false);
			ClientUtil.writeJSONResponse(response, responseObj);
			return;
		}
		responseObj.put("isAuthorized", true);
		
		JSONObject requestObj = new JSONObject(request.getParameter("params"));
		Long elaProdId = com.calvodex.ads.fw.common.util.CommonUtil.getProductIdByTagName("ELA");

      
		Boolean isLogForward = false;
		Boolean isTrustedProduct = false;
      
		final HashMap forwarderSettings = LogForwardHandler.getInstance().getLogForwarderConfig("ELAForward");
		JSONObject settings = new JSONObject();
      
		// Without "operation" the request is a load: settings are filled from the stored
		// "ELAForward" forwarder config, or left empty when none exists.
		if(requestObj.has("operation"))
		{
	  
			final String operation = requestObj.getString("operation");
	  	if (operation.equals("save")) {
				settings = requestObj.getJSONObject("settings");
				JSONObject syslogParams;
				isLogForward = settings.optBoolean("logForward");
				isTrustedProduct = settings.optBoolean("isTrustedProduct");
  			syslogParams = settings.getJSONObject("PARAMS");
  			String status = "success";
  			String statusMessage = "admp.admin.integration.ela.successful";
  			// The password is URL-encoded before any use here, so testConnection and the stored
  			// forwarder settings both receive the encoded form.
  			String encodedPassword = URLEncoder.encode(settings.optString("PASSWORD"), "UTF-8");
  			settings.put("PASSWORD", encodedPassword);
  			try
  			{
  				settings.put("PRODUCT_ID", elaProdId);
  				//If the product being integrated/upadated then testConnection should be called
  				if (isLogForward && settings.optBoolean("islogForwardUpdated", false)) {
					// When testConnection returns false, nothing is registered and status stays
					// "success" with the ELA success message.
					if (JumpToHandler.testConnection(settings, true)) {
  						boolean isManualPort = syslogParams.optBoolean("manualPort");
						Properties requestParams = new Properties();

  						// With a manual port the chosen port and protocol are sent for validation;
  						// otherwise the remote product is asked to pick a syslog port.
  						if(isManualPort)
						{
  							requestParams.put("PORT", settings.getInt("SYSLOG_PORT"));
  							requestParams.put("protocol", syslogParams.get("protocol"));
  							requestParams.put("VALIDATE_PORT", true);
  						} else {
  							requestParams.put("GET_SYSLOG_PORT", true);
  						}
							JSONObject apiDetails = RestAPIUtil.getAPIDetails(elaProdId, "ADD_EXTERNAL_ME_APPLICATION");
						requestParams.put("DEVICE_NAME", InetAddress.getLocalHost().getHostName());
						requestParams.put("APP_NAME", "ADMP");

						settings.put("API_URL", apiDetails.getString("API_URL"));
						StringBuilder url = com.calvodex.ads.fw.common.util.CommonUtil.constructURL(settings);
						url.append("?");
						url.append(apiDetails.getString("MTCALL_NAME"));
  					url.append("=");
						url.append(apiDetails.getString("MTCALL_VALUE"));

						RestAPI restAPI = new RestAPI();
						restAPI.execute(RestAPIUtil.getAPIId(elaProdId, "ADD_EXTERNAL_ME_APPLICATION"), url,
								requestParams);
  						JSONObject responseJSON = restAPI.getResponseJSON();
  						String statusCode = responseJSON.optString("STATUS_CODE");
  						// Only STATUS_CODE "0" counts as success; any other code puts the remote
  						// STATUS_MSG into statusMessage, which is later looked up as a resource
  						// key.
  						if(statusCode.equals("0"))
						{
  							// In auto-port mode the port and protocol returned by the remote
  							// product replace what the UI sent, so the saved forwarder targets the
  							// assigned port.
  							if (!isManualPort) { /*resetting syslog port for auto port generation */
  								settings.put("SYSLOG_PORT", responseJSON.getJSONObject("response").get("PORT"));
  								syslogParams.put("protocol", responseJSON.getJSONObject("response").get("protocol"));
  							}
	
  							/*remote product port*/
							syslogParams.put("PRODUCT_PORT", settings.getString("PORT"));
  							/*remote product Protocol */
							syslogParams.put("PRODUCT_PROTOCOL", settings.getString("PROTOCOL"));
  							// Credentials are stored only for a remote host; on the same host
  							// authentication is marked off and no username is kept.
  							if (com.calvodex.ads.fw.common.util.CommonUtil.isSameHost(settings.getString("HOST"))) {
  								syslogParams.put("IS_AUTH_ENABLED", false);
  							} else {
  								syslogParams.put("IS_AUTH_ENABLED", true);
								syslogParams.put("USERNAME", settings.optString("USERNAME"));
  							}
  							settings.put("PARAMS", syslogParams);
  							CommonUtil.addMESIEMForwarderSettings(settings, "ELAForward");
  						}
						else
						{
  							status = "error";
  							statusMessage = responseJSON.getString("STATUS_MSG");
  						}
  					}
				}
  				else
				{
						// This key ends in "success_" and gets "enabled" or "disabled" appended,
						// so the result must name an existing resource key. If neither flag
						// changed, the bare key is used.
						statusMessage = "admp.admin.custom_settgs.common.statmsg.success_";
						boolean isTrustedProductModified = AdminHandler.isTrustedProduct("CalvoDex EventLog Analyzer") != isTrustedProduct;
						/* populate the message based on the check which are modified */
						boolean isLogForwardModified = forwarderSettings != null ? Boolean.parseBoolean(forwarderSettings.get("IS_ENABLED").toString()) != isLogForward : false;
	
						// When both flags changed, one combined message is used instead of
						// appending two suffixes.
						if (isLogForwardModified && isTrustedProductModified) {
							statusMessage = "admp.admin.gen_settgs.connection.statmsg.successfully_updated";
						} else {
							if (isTrustedProductModified) {
								/* Trusted service is modified */
								if (isTrustedProduct) {
									statusMessage += "enabled";
								} else {
									statusMessage += "disabled";
								}
							}
	
							if (isLogForwardModified) {
								if (isLogForward) {
									statusMessage += "enabled";
								} else {
									statusMessage += "disabled";
								}
							}
						}
				}
					// This runs on both paths, so the profile's enabled state always follows the
					// "logForward" flag from the request, even when the connection test failed.
					LogForwardHandler.getInstance().enableDisableProfiles(new String[] { "ELAForward" }, isLogForward);
				
					// The limited-feature check can override the request, so trusted status is
					// removed even when isTrustedProduct is true.
					if (isTrustedProduct && !CommonUtil.isADMPLimitedFeatureupdated()) {
						AdminHandler.addToTrustedProduct("CalvoDex EventLog Analyzer");
					} else {
						AdminHandler.removeFromTrustedProduct("CalvoDex EventLog Analyzer");
					}
  			}
  			catch (Exception e)
				{
					status = "error";
  				sIMFLogger.log(Level.INFO, "Unable to Integrate Eventlog Analyzer", e);
  				try
				{
					// The exception message is parsed as JSON to read STATUS_MESSAGE and
					// ERROR_CODE. If it is not JSON, the generic "failed" key is used.
					JSONObject errorObj = new JSONObject(e.getMessage());
	
					/*assigning status message */
					statusMessage = errorObj.optString("STATUS_MESSAGE");
	
					if(errorObj.optString("ERROR_CODE").equals("00000001"))
				{
					statusMessage = "admp.admin.integration.ela.connection_failed";
				}
				/*included auth credentials*/
				if(errorObj.optString("ERROR_CODE").equals("00007"))
				{
					// Error code "00007" tells the UI to show credential fields on the returned
					// settings.
					settings.put("IS_AUTH_ENABLED", true);
				}
  				}
  				catch(Exception ex){
					statusMessage = "admp.admin.integration.ela.failed";
  				}
  			}

  			responseObj.put("status", status);
  			// statusMessage is always a resource key at this point, including keys that came from
  			// the remote STATUS_MSG or the error JSON.
  			responseObj.put("statusMessage", ResourceBundleMgr.getInstance().getBundle(request).getString(statusMessage));
  			// Internal fields added for the API call are stripped before the settings are echoed
  			// back to the UI.
  			settings.remove("PRODUCT_ID");
  			settings.remove("API_URL");
			settings.remove("version");
  			// Only protocol, manualPort and CATEGORIES from PARAMS are returned, so PRODUCT_PORT,
  			// auth and username details inside PARAMS are not echoed.
  			JSONObject params = new JSONObject();
  			params.put("protocol", syslogParams.get("protocol"));
  			params.put("manualPort", syslogParams.optBoolean("manualPort"));
			if (syslogParams.has("CATEGORIES")) {
				params.put("CATEGORIES", syslogParams.getJSONObject("CATEGORIES"));
			}
  			settings.put("PARAMS", params);
			// On error the settings are returned as submitted, without the integration, trusted
			// and limited-edition flags added below.
			if (status.equals("error")) {
				responseObj.put("settings", settings);
  				ClientUtil.writeJSONResponse(response, responseObj);
  				return;
  			}
      }
		}
		else
		{
			if (forwarderSettings != null) {
				settings.put("HOST", forwarderSettings.get("HOST").toString());
				settings.put("PORT", forwarderSettings.get("PRODUCT_PORT").toString());
				settings.put("PROTOCOL", forwarderSettings.get("PRODUCT_PROTOCOL").toString());
				settings.put("IS_AUTH_ENABLED", Boolean.parseBoolean(forwarderSettings.get("IS_AUTH_ENABLED").toString()));
				// USERNAME is optional in the stored config and defaults to an empty string. The
				// other keys read here are expected to be present.
				settings.put("USERNAME", forwarderSettings.getOrDefault("USERNAME","").toString());
				settings.put("PARAMS", new JSONObject().put("protocol", forwarderSettings.get("protocol").toString())
											.put("CATEGORIES", new JSONObject(forwarderSettings.get("CATEGORIES").toString()))
											.put("manualPort", Boolean.parseBoolean(forwarderSettings.get("manualPort").toString())));
				settings.put("SYSLOG_PORT", forwarderSettings.get("PORT"));
				isLogForward = Boolean.parseBoolean(forwarderSettings.get("IS_ENABLED").toString());
			}
		}
		
		// IS_INTEGRATED and IS_ENABLED both carry the same integration state.
		settings.put("IS_INTEGRATED", ADMPAPIUtil.isAppIntegrationEnabled("CalvoDex EventLog Analyzer"));
		settings.put("IS_ENABLED", ADMPAPIUtil.isAppIntegrationEnabled("CalvoDex EventLog Analyzer"));

		settings.put("isTrustedProduct", AdminHandler.isTrustedProduct("CalvoDex EventLog Analyzer"));
		// On a load, logForward reflects the stored IS_ENABLED value; on a save, it reflects the
		// submitted value.
		settings.put("logForward", isLogForward);
      settings.put("isLimitedEdition", CommonUtil.isADMPLimitedFeatureupdated());
		responseObj.put("settings", settings);
		ClientUtil.writeJSONResponse(response, responseObj);
	}

	/**
	 * Collects Zoho People settings and configurations into a JSON object named responseObj,
	 * which is then written as the JSON response. On request it also checks the
	 * network connection to Zoho.
	 *
	 * @param request contains corresponding tag values gathered from front end
	 * @param response contains function response return as a JSON object to be forwarded
	 * 
	 * @throws Exception if reading the request or writing the response fails
	 */
	public void zPeopleSettings(HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		request.getSession();
        JSONObject responseObj = new JSONObject();
        if(!ClientAuthorizationUtil.isAuthorized(request,AdminConfigConstants.ZPEOPLE_ACTION_ID)){
        	responseObj.put("isAuthorized", false);
			ClientUtil.writeJSONResponse(response, responseObj);
			return;
        }
        responseObj.put("isAuthorized", true);
        
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		String params = request.getParameter("params");
		JSONObject requestObj = new JSONObject(params);
		
		/* on a checkNetworkConnection request, opens a connection to the Zoho accounts site and reports
		success when response code 200 is received */
		if (requestObj.has("operation")) {
			String operation = requestObj.getString("operation");
			// A failed or non-200 check is logged, but the rest of the response is still built and
			// returned.
			if(operation.equalsIgnoreCase("checkNetworkConnection")) {
				try {
				    
					String siteURL = "https://accounts.zoho.com/";
					String surlStr=siteURL;
					URL surl = new URL(surlStr);
					// The request uses HttpURLConnection's default timeouts, so an unreachable
					// host can hold the request until the platform gives up.
					HttpURLConnection connection = (HttpURLConnection) surl.openConnection();
					int responseCode = connection.getResponseCode();
					if(responseCode == 200) {
						responseObj.put("status", "success");
						responseObj.put("statusMessage", "Success");
					}
					else
					{
						sIMFLogger.log(Level.SEVERE, "Opening connection process for Zoho People was unsuccessful. "
													 	+ "responseCode received: " + responseCode);
						responseObj.put("status","error");
						responseObj.put("statusMessage",rb.getString("admp.admin.integrations.zpeople.unable_connect_zoho_site"));
						
					}
				} 
				catch (Exception e) {
					sIMFLogger.log(Level.SEVERE, "Exception occured while opening connection to test "
												 	+ "Zoho people server details. Error message: " + e.getMessage());
					e.printStackTrace();
				}
			}
		}
	
		/* fetches Zoho account details as a Hashtable, converted to a JSONObject added to the responseObj */
	    Hashtable zohoAccountDetails = ZPeopleUtil.getZohoAccountDetails();
	    responseObj.put("zohoAccountDetails", FcJSONUtility.mapToJSONObject(zohoAccountDetails));
	    
	    /* loads existing Zoho People configurations from ZPeopleInputConfig and adds one JSON object per
		configuration to the "config" list */
		try {
	    	// A null criteria fetches every configuration row.
	    	DataObject dataObj = CommonUtil.getPersistence().get("ZPeopleInputConfig", (Criteria) null);
	    	JSONArray configs = new JSONArray();
	    	if (dataObj != null) {
	    		Iterator it = dataObj.getRows("ZPeopleInputConfig");
	    		Row r;
	    		while (it.hasNext()) {
	    			r = (Row) it.next();
	    			JSONObject config = new JSONObject();
					Integer configId = (Integer) r.get("CONFIG_ID");
	    			config.put("configId", (Integer) r.get("CONFIG_ID"));
	    			config.put("configName", (String) r.get("CONFIG_NAME"));
	    			config.put("automationCategory", r.get("AUTOMATION_CATEGORY").toString());
	    			JSONObject automationDetails = ADMPExternalHCMUtil.getAutomationName((Integer) r.get("CONFIG_ID"),"zpeople", rb);
	    			config.put("automationDetails",automationDetails);
					/* Adding the below history count of the HCM module for zpeople */
					if (ADMPExternalDSHistoryReportUtil.getHistoryCount(configId) > 0) {
						JSONObject reportObj = new JSONObject();
						reportObj.put("VALUE", "View history");
						reportObj.put("ACTION_NAME", "showAutomtionExecutionReport");
						config.put("reportDetail", reportObj);
					}
					String configDesc = (String) r.get("CONFIG_DESCRIPTION");
					// An empty or null description is shown as "-".
					if (configDesc == null || configDesc.equalsIgnoreCase("")){
    					configDesc = "-";
	    			}
	    			config.put("configDesc", configDesc);
	    			configs.put(config);
	    		}
	    	}
			responseObj.put("config",configs);
		} catch (Exception e) {
			e.printStackTrace();
		}	    
	    
	    /* adds the Zoho People application ID and its integration state */   
        boolean isAppIntegrationEnabled = ADMPAPIUtil.isAppIntegrationEnabled("ZPEOPLE");
        responseObj.put("appId", getAppIdForDefaultApplications("ZPEOPLE"));
        responseObj.put("IS_ENABLED", isAppIntegrationEnabled);
        
        ArrayList zpColumns = ZPeopleUtil.getDisplayColumns();
        JSONObject ldapAttrList = DBDataSourceUtil.getLdapAttrList();
        
        responseObj.put("zpColumns", FcJSONUtility.listToJSONArray(zpColumns));
        responseObj.put("ldapAttrList", ldapAttrList);
		ClientUtil.writeJSONResponse(response, responseObj);
	}

	/**
	 * Saves Zoho People configuration details and returns the success/failure message as response.
	 * 
	 * @param request  contains tag details to be saved which is retrieved from front end.
	 * @param response contains function response return as a JSON object to be forwarded
	 * 
	 * @throws Exception if writing the response fails
	 */
	public void saveZPeopleConfig(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// The bundle is chosen from the request locale here, while the other handlers resolve it
		// from the request directly.
		Locale locale = request.getLocale();
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
		JSONObject responseObj = new JSONObject();
        if(!ClientAuthorizationUtil.isAuthorized(request,AdminConfigConstants.ZPEOPLE_ACTION_ID)){
        	responseObj.put("isAuthorized", false);
			ClientUtil.writeJSONResponse(response, responseObj);
			return;
        }
		try {
			String params = request.getParameter("params");
			JSONObject configDetails = new JSONObject(params);
			
			String configDesc = "";
			String configName = configDetails.getString("configName");
			// automationCategory arrives as a string and must parse as an integer, or the save
			// falls to the generic error.
			Integer automationCategory = Integer.parseInt(configDetails.getString("automationCategory"));
			// Underscores in the name are stored as spaces.
			configName = configName.replace("_", " ");
			
			// An empty configId means a new configuration; -1 matches no row and takes the add
			// branch below.
			int configId = -1;
			if (configDetails.get("configId").toString() != null && !configDetails.get("configId").toString().isEmpty()) {
				configId = Integer.parseInt(configDetails.get("configId").toString());
			}
			
			if (configDetails.getString("configDesc") != null) {
				configDesc = configDetails.getString("configDesc");
			}
			
			Criteria c = new Criteria(Column.getColumn("ZPeopleInputConfig", "CONFIG_ID"), configId, 0);
			DataObject dataObject = CommonUtil.getPersistence().get("ZPeopleInputConfig", c);
			Row row;
            // The status set here can be overwritten by later steps in this method, so it only
            // stands if nothing later replaces it.
            if (dataObject != null && !dataObject.isEmpty()) {
                Row row1 = dataObject.getFirstRow("ZPeopleInputConfig");
                if (((Integer) row1.get("CONFIG_ID")) != configId) {
                	responseObj.put("status", "error");
					responseObj.put("statusMessage", rb.getString("admp.admin.integrations.zpeople.account_unsuccessful"));
                   }
            }
            
            JSONArray configList = (JSONArray) configDetails.get("configList");		
			
			// A mapping list that repeats an LDAP attribute is rejected before anything is
			// written.
			if (!this.containsDuplicateLDAPAtrributes(configList)) {
				
				row = new Row("ZPeopleInputConfig");
                row.set("CONFIG_NAME", configName);
                row.set("CONFIG_DESCRIPTION", configDesc);
				row.set("AUTOMATION_CATEGORY", automationCategory);
				// The same criteria is fetched again so an update works on the current row.
				dataObject = CommonUtil.getPersistence().get("ZPeopleInputConfig", c);
				
				/* If the integration is already present the connection details will be updated */
				
				if (configId > 0) {
				/* Restricting exsisting automation category for already mapped accounts */
				Criteria cri1 = new Criteria(Column.getColumn("TPIntegrationScheduleMapping", "CONFIG_ID"), configId,
						0);
				cri1 = cri1.and(new Criteria(Column.getColumn("TPIntegrationScheduleMapping", "CONFIG_TYPE"), "zPeople",
						0));
				DataObject obj1 = CommonUtil.getPersistence().get("TPIntegrationScheduleMapping", cri1);
				// Once the configuration is used by a scheduled zPeople automation, its automation
				// category cannot change.
				if (!obj1.isEmpty()) {
					Row row1 = dataObject.getFirstRow("ZPeopleInputConfig");
					Integer autCat = (Integer) row1.get("AUTOMATION_CATEGORY");
					if (!autCat.equals(automationCategory)) {
						responseObj.put("status", "error");
						responseObj.put("statusMessage",rb.getString("admp.admin.integrations.customHR.mapp_used_in_aut_unable_change_autCat")); 
						ClientUtil.writeJSONResponse(response, responseObj);
						return;
					}
				}
					// A column still used by an advanced filter or by attribute modification
					// blocks the save, and the helper fills responseObj with the reason.
					if (checkIsColumnInUse(rb, (long) configId, configList, "zpColumnName", "zPeople", "advancedFilter", responseObj)) {
						ClientUtil.writeJSONResponse(response, responseObj);
						return;
					}
					if (checkIsColumnInUse(rb, (long) configId, configList, "ldapName", "zPeople", "modifyUserAttributes", responseObj)) {
						ClientUtil.writeJSONResponse(response, responseObj);
						return;
					}
					row.set("CONFIG_ID", configId);
					dataObject.updateRow(row);
					CommonUtil.getPersistence().update(dataObject);

					// Existing attribute mappings are deleted and fully rewritten below, so the
					// submitted configList replaces them entirely.
					c = new Criteria(Column.getColumn("ZohoIntegAttrMapping", "CONFIG_ID"), configId, 0);
                    DataAccess.delete(c);

					responseObj.put("statusMessage",
							rb.getString("admp.admin.db_integration.configuration_update_success"));
				} else {
					dataObject.addRow(row);
					// Generated values are filled before the add so the new CONFIG_ID can be read
					// back for the mapping rows.
					DataAccess.fillGeneratedValues(dataObject);
					CommonUtil.getPersistence().add(dataObject);
					row = dataObject.getRow("ZPeopleInputConfig");
					configId = (Integer) row.get("CONFIG_ID");
					responseObj.put("statusMessage", rb.getString("admp.admin.db_integration.configuration_save_success"));
				}

				dataObject = CommonUtil.getPersistence().constructDataObject();
				// Each entry needs zpColumnName, ldapName and isPrimary. A missing key throws, and
				// the generic failure is reported, but the configuration row already saved is
				// kept.
				for (int i = 0; i < configList.length(); i++) {
					JSONObject configObj = configList.getJSONObject(i);
					row = new Row("ZohoIntegAttrMapping");
					row.set("CONFIG_ID", configId);
					row.set("ZP_COLUMN", configObj.getString("zpColumnName"));
					row.set("GENERIC_COLUMN", configObj.getString("ldapName"));
                    row.set("IS_PRIMARY", Boolean.valueOf(configObj.getBoolean("isPrimary")));
					dataObject.addRow(row);
				}
				CommonUtil.getPersistence().add(dataObject);
				responseObj.put("status", "success");
			} else {
				responseObj.put("status", "error");
				responseObj.put("statusMessage", rb.getString("admp.admin.db_integration.duplicate_ldap_entries"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			responseObj.put("status", "error");
			responseObj.put("statusMessage", rb.getString("admp.admin.integrations.zpeople.account_unsuccessful"));
		}
		ClientUtil.writeJSONResponse(response, responseObj);
	}

	public void getZPeopleConfig(HttpServletRequest request,HttpServletResponse response) throws Exception {
		JSONObject responseObj = new JSONObject();   
        if(!ClientAuthorizationUtil.isAuthorized(request,AdminConfigConstants.ZPEOPLE_ACTION_ID))
        {
        	responseObj.put("isAuthorized", false);
        	ClientUtil.writeJSONResponse(response, responseObj); 
        	return;
        }
        
        JSONArray attribMapping = new JSONArray();
        int configId  = Integer.parseInt(request.getParameter("configId"));
              
        Criteria crit = new Criteria(Column.getColumn("ZPeopleInputConfig", "CONFIG_ID"), configId, 0);
    	Row row			= CommonUtil.getPersistence().get("ZPeopleInputConfig", crit).getFirstRow("ZPeopleInputConfig");
    	
    	if(row != null){
    		responseObj.put("configId", configId);
            responseObj.put("configName", (String)row.get("CONFIG_NAME"));
            responseObj.put("configDesc", (String)row.get("CONFIG_DESCRIPTION"));
            responseObj.put("automationCategory",row.get("AUTOMATION_CATEGORY").toString());
            
    		crit = new Criteria(Column.getColumn("ZohoIntegAttrMapping", "CONFIG_ID"), configId, 0);
    		Iterator it = CommonUtil.getPersistence().get("ZohoIntegAttrMapping", crit).getRows("ZohoIntegAttrMapping");

    		while(it.hasNext()) {
                row = (Row)it.next();
                JSONObject mapObj = new JSONObject();
                mapObj.put("zpColumnName", row.get("ZP_COLUMN"));
                mapObj.put("ldapName", row.get("GENERIC_COLUMN"));
                mapObj.put("isPrimary", row.get("IS_PRIMARY"));
                attribMapping.put(mapObj);
            }
            responseObj.put("columnMappings", attribMapping);
    	}
        ClientUtil.writeJSONResponse(response, responseObj); 
    }

	public void deleteZPeopleConfig(HttpServletRequest request,HttpServletResponse response) throws Exception {
		JSONObject responseObj = new JSONObject();   
		Locale locale = request.getLocale();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);

		if(!ClientAuthorizationUtil.isAuthorized(request,AdminConfigConstants.ZPEOPLE_ACTION_ID))
		{
			responseObj.put("isAuthorized", false);
			ClientUtil.writeJSONResponse(response, responseObj); 
			return;
		}
		
		int configId  = Integer.parseInt(request.getParameter("configId"));
		JSONObject status = DBDataSourceUtil.deleteConfig(configId, "zPeople", false);
		String statusMsg = status.getString("message");
        if (statusMsg.equalsIgnoreCase("success")) {
            responseObj.put("status", "success");
            responseObj.put("statusMessage",rb.getString("admp.admin.db_integration.configuration_delete_success"));
        } 
        else 
        {
            responseObj.put("status", "error");
            JSONArray usedElems = status.getJSONArray("configUsedInArray");
            statusMsg=rb.getString("admp.admin.integration.congig.cant_delete_message")+" "+usedElems.getString(0);
            for (int i = 1; i < usedElems.length(); i++) {
                statusMsg = statusMsg + ", "
                        + usedElems.getString(i);
            }
            responseObj.put("statusMessage", statusMsg);
        }
		ClientUtil.writeJSONResponse(response, responseObj); 
	}

	public void ultiproSettings(HttpServletRequest request,HttpServletResponse response) throws Exception {
		HttpSession session = request.getSession();
		JSONObject responseObj = new JSONObject();   
		if(!ClientAuthorizationUtil.isAuthorized(request,AdminConfigConstants.ULTIPRO_ACTION_ID))
		{
			responseObj.put("isAuthorized", false);
			ClientUtil.writeJSONResponse(response, responseObj); 
			return;
		}
		
		Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
		Locale locale = request.getLocale();
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
		ADMPAuthObject authObject = (ADMPAuthObject)session.getAttribute("ADMP_AUTH_OBJECT");
		String params = request.getParameter("params");
		JSONObject requestObj = new JSONObject(params);
		
		if(requestObj.has("operation"))
		{
			String operation = requestObj.getString("operation");
			if(operation.equalsIgnoreCase("addCredentials"))
			{
				JSONObject credDetails = requestObj.getJSONObject("credDetails");
				
				JSONObject status = UltiproUtil.addCredentials(credDetails,rb);
				responseObj.put("status", status.get("status"));
				responseObj.put("statusMessage", status.get("message"));
			}
		}		
		JSONArray domainList = ClientAuthorizationUtil.getAuthorizedDomainJSONList(authObject, AdminConfigConstants.ULTIPRO_ACTION_ID);
		
		//Get Credentials
		Hashtable ultiproAccountDetails =  UltiproUtil.getUltiproAccountDetails();
		String maskedAPIKEY = "";
		if(!ultiproAccountDetails.isEmpty())
		{
			ultiproAccountDetails.put("PASSWORD","");	
			maskedAPIKEY = String.valueOf(ultiproAccountDetails.get("APIKEY"));
			ultiproAccountDetails.put("FULL_APIKEY", maskedAPIKEY);
			maskedAPIKEY = maskedAPIKEY.equalsIgnoreCase("null") ? "" : maskedAPIKEY.substring(0,3)+"***";
			ultiproAccountDetails.put("APIKEY", maskedAPIKEY);
		}
		responseObj.put("ultiproAccountDetails", FcJSONUtility.mapToJSONObject(ultiproAccountDetails));
	
		/*
		 * get the list from UltiproInputConfig
		 * */
		try{
			DataObject dataObj   = CommonUtil.getPersistence().get("UltiproInputConfig",(Criteria)null);
			JSONObject config    = null;
			JSONArray configs    = new JSONArray();
			if(dataObj!=null)
			{
				for(Iterator it =  dataObj.getRows("UltiproInputConfig"); it.hasNext();)
				{

					Row r  = (Row)it.next();
					config = new JSONObject();
					Integer configId = (Integer)r.get("CONFIG_ID");//select config_Id of column in table
					config.put("configId", (Integer)r.get("CONFIG_ID"));
					config.put("configName", (String)r.get("CONFIG_NAME"));
					config.put("automationCategory",r.get("AUTOMATION_CATEGORY").toString());
					JSONObject automationDetails = ADMPExternalHCMUtil.getAutomationName((Integer)r.get("CONFIG_ID"),"ultipro",rb);
					config.put("automationDetails", automationDetails);
					if (ADMPExternalDSHistoryReportUtil.getHistoryCount(configId)  > 0) {
	            		JSONObject reportObj = new JSONObject();
	            		reportObj.put("VALUE", "View history");
	            		reportObj.put("ACTION_NAME", "showAutomtionExecutionReport");
	            		config.put("reportDetail", reportObj);
	            	}
					String configDesc = ((String)r.get("CONFIG_DESCRIPTION")== null || ((String)r.get("CONFIG_DESCRIPTION")).equalsIgnoreCase("")) ? "-" : (String)r.get("CONFIG_DESCRIPTION");
					config.put("configDesc", configDesc);
					
					configs.put(config);
				}

			}
			responseObj.put("config", configs);
        }
        catch(Exception e)
        {
              e.printStackTrace();
        }
		
		boolean isAppIntegrationEnabled = ADMPAPIUtil.isAppIntegrationEnabled("ULTIPRO");
		responseObj.put("IS_ENABLED", isAppIntegrationEnabled);
		ArrayList upColumns = UltiproUtil.getDisplayColumns();
		JSONObject ldapAttrList = DBDataSourceUtil.getLdapAttrList();
		
		responseObj.put("appId", getAppIdForDefaultApplications("ULTIPRO"));
		responseObj.put("credsAvailable", false);
		responseObj.put("domainList", domainList);
		responseObj.put("opearation","");
		responseObj.put("upColumns", FcJSONUtility.listToJSONArray(upColumns));
		responseObj.put("ldapAttrList", ldapAttrList);
		ClientUtil.writeJSONResponse(response, responseObj);
	}

	public void saveUltiproConfig(HttpServletRequest request,HttpServletResponse response) throws Exception {
		Locale locale = request.getLocale();
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
		JSONObject responseObj    = new JSONObject();   
		if(!ClientAuthorizationUtil.isAuthorized(request,AdminConfigConstants.ULTIPRO_ACTION_ID))
		{
			responseObj.put("isAuthorized", false);
			ClientUtil.writeJSONResponse(response, responseObj); 
			return;
		}

		try{
			String params   = request.getParameter("params");	
			JSONObject configDetails = new JSONObject(params);
			String configDesc = "";
			String configName = configDetails.getString("configName");
			configName.replace("_", " ");
			int configId = -1;
			
			if(configDetails.get("configId").toString()!=null && !configDetails.get("configId").toString().isEmpty()){
				configId = Integer.parseInt(configDetails.get("configId").toString());
			}
			if(configDetails.getString("configDesc")!=null){
				configDesc = configDetails.getString("configDesc");
			}
			Integer automationCategory = Integer.parseInt(configDetails.getString("automationCategory")); 
			
			Criteria c = new Criteria(Column.getColumn("UltiproInputConfig", "CONFIG_ID"), configId,0);
			DataObject dataObject = CommonUtil.getPersistence().get("UltiproInputConfig",c);
			
			if(dataObject!=null && !dataObject.isEmpty()) {
				Row row1 = dataObject.getFirstRow("UltiproInputConfig");
				if(!(((Integer)row1.get("CONFIG_ID")==configId))){
			
					responseObj.put("status","error");
					responseObj.put("statusMessage",rb.getString("admp.admin.integrations.ultipro.account_unsuccessful")); 
				}
			}
			JSONArray configList = (JSONArray)configDetails.get("configList");
			if(!containsDuplicateLDAPAtrributes(configList)) {
				Row row = new Row("UltiproInputConfig"); 			
				row.set("CONFIG_NAME",configName);
				row.set("CONFIG_DESCRIPTION",configDesc);
				row.set("AUTOMATION_CATEGORY",automationCategory);
				
				dataObject = CommonUtil.getPersistence().get("UltiproInputConfig",c);
				
				if(configId > 0) {
					Criteria cri1 = new Criteria(Column.getColumn("TPIntegrationScheduleMapping", "CONFIG_ID"), configId, 0);	
					cri1 = cri1.and(new Criteria(Column.getColumn("TPIntegrationScheduleMapping", "CONFIG_TYPE"), "ultipro", 0));
					DataObject obj1 = CommonUtil.getPersistence().get("TPIntegrationScheduleMapping", cri1);
					
					if(!obj1.isEmpty()) {
						Row row1 = dataObject.getFirstRow("UltiproInputConfig");
						Integer autCat = (Integer)row1.get("AUTOMATION_CATEGORY");
						
						if(!(autCat.equals(automationCategory))) {
							responseObj.put("status","error");
							responseObj.put("statusMessage",rb.getString("admp.admin.integrations.customHR.mapp_used_in_aut_unable_change_autCat"));
							ClientUtil.writeJSONResponse(response, responseObj); 
							return;
						}
					}
					
					if(checkIsColumnInUse(rb, (long)configId, configList, "upColumnName", "ultipro","advancedFilter",responseObj)) {
						ClientUtil.writeJSONResponse(response, responseObj); 
						return;
					}
					
					if(checkIsColumnInUse(rb, (long)configId, configList, "ldapName", "ultipro","modifyUserAttributes",responseObj)) {
						ClientUtil.writeJSONResponse(response, responseObj); 
						return;
					}
					
					row.set("CONFIG_ID",configId);
					dataObject.updateRow(row);
					CommonUtil.getPersistence().update(dataObject);
					
					c = new Criteria(Column.getColumn("UltiproIntegAttrMapping", "CONFIG_ID"), configId,0);
					DataAccess.delete(c);
					
					responseObj.put("statusMessage",rb.getString("admp.admin.db_integration.configuration_update_success"));
				}
				else {
        			dataObject.addRow(row);
                    DataAccess.fillGeneratedValues(dataObject);
                    
                    CommonUtil.getPersistence().add(dataObject);         
                    
                    row = dataObject.getRow("UltiproInputConfig");
                    configId = ((Integer)row.get("CONFIG_ID")).intValue();
                    
                    responseObj.put("statusMessage",rb.getString("admp.admin.db_integration.configuration_save_success"));
                }
				
				dataObject = CommonUtil.getPersistence().constructDataObject();
				for(int i=0 ; i<configList.length() ; i++){	
					JSONObject configObj = configList.getJSONObject(i);
					row = new Row("UltiproIntegAttrMapping");
					row.set("CONFIG_ID",configId);
					row.set("UP_COLUMN",configObj.getString("upColumnName"));
					row.set("GENERIC_COLUMN",configObj.getString("ldapName"));
					row.set("IS_PRIMARY",configObj.getBoolean("isPrimary"));
					dataObject.addRow(row);				
				}
				CommonUtil.getPersistence().add(dataObject);
				responseObj.put("status","success");		
			}
			else {
				responseObj.put("status","error");
				responseObj.put("statusMessage", rb.getString("admp.admin.db_integration.duplicate_ldap_entries"));		
			}
		}
		catch(Exception e){
			e.printStackTrace();
			responseObj.put("status","error");
			responseObj.put("statusMessage",rb.getString("admp.admin.integrations.ultipro.account_unsuccessful"));
		}
		ClientUtil.writeJSONResponse(response, responseObj); 
	}

	public void getUltiproConfig(HttpServletRequest request,HttpServletResponse response) throws Exception 
	{
		JSONObject responseObj = new JSONObject();   
        if(!ClientAuthorizationUtil.isAuthorized(request,AdminConfigConstants.ULTIPRO_ACTION_ID))
        {
        	responseObj.put("isAuthorized", false);
        	ClientUtil.writeJSONResponse(response, responseObj); 
        	return;
        }
        
        JSONArray attribMapping = new JSONArray();
        int configId  = Integer.parseInt(request.getParameter("configId"));
              
        Criteria crit = new Criteria(Column.getColumn("UltiproInputConfig", "CONFIG_ID"), configId, 0);
    	Row row			= CommonUtil.getPersistence().get("UltiproInputConfig", crit).getFirstRow("UltiproInputConfig");
    	if(row != null){
    		responseObj.put("configId", configId);
            responseObj.put("configName", (String)row.get("CONFIG_NAME"));
            responseObj.put("configDesc", (String)row.get("CONFIG_DESCRIPTION"));
            responseObj.put("automationCategory", row.get("AUTOMATION_CATEGORY").toString());
            
    		crit = new Criteria(Column.getColumn("UltiproIntegAttrMapping", "CONFIG_ID"), configId, 0);
    		Iterator it = CommonUtil.getPersistence().get("UltiproIntegAttrMapping", crit).getRows("UltiproIntegAttrMapping");

    		while(it.hasNext()) {
                row = (Row)it.next();
                JSONObject mapObj = new JSONObject();
                mapObj.put("upColumnName", row.get("UP_COLUMN"));
                mapObj.put("ldapName", row.get("GENERIC_COLUMN"));
                mapObj.put("isPrimary", row.get("IS_PRIMARY"));
                attribMapping.put(mapObj);
            }
            responseObj.put("columnMappings", attribMapping);
    	}
        ClientUtil.writeJSONResponse(response, responseObj); 
    }

	public void deleteUltiproConfig(HttpServletRequest request,HttpServletResponse response) throws Exception {
		JSONObject responseObj = new JSONObject();   
		Locale locale = request.getLocale();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);

		if(!ClientAuthorizationUtil.isAuthorized(request,AdminConfigConstants.ULTIPRO_ACTION_ID))
		{
			responseObj.put("isAuthorized", false);
			ClientUtil.writeJSONResponse(response, responseObj); 
			return;
		}
		
		int configId  = Integer.parseInt(request.getParameter("configId"));
		JSONObject status = DBDataSourceUtil.deleteConfig(configId, "Ultipro", false);
		String statusMsg = status.getString("message");
        if (statusMsg.equalsIgnoreCase("success")) {
            responseObj.put("status", "success");
            responseObj.put("statusMessage",rb.getString("admp.admin.db_integration.configuration_delete_success"));
        } 
        else 
        {
            responseObj.put("status", "error");
            JSONArray usedElems = status.getJSONArray("configUsedInArray");
            statusMsg=rb.getString("admp.admin.integration.congig.cant_delete_message")+" "+usedElems.getString(0);
            for (int i = 1; i < usedElems.length(); i++) {
                statusMsg = statusMsg + ", "
                        + usedElems.getString(i);
            }
            responseObj.put("statusMessage", statusMsg);
        }
		ClientUtil.writeJSONResponse(response, responseObj); 
	}

    public void bambooHRSettings(HttpServletRequest req, HttpServletResponse res) throws Exception {
        HttpSession session = req.getSession();
        JSONObject responseObj = new JSONObject();
        // Every entry point checks the action permission before reading parameters. An
        // unauthorised caller gets only {"isAuthorized": false} and nothing else is touched.
        if (!ClientAuthorizationUtil.isAuthorized(req, AdminConfigConstants.BAMBOOHR_ACTION_ID)) {
            responseObj.put("isAuthorized", false);
            ClientUtil.writeJSONResponse(res, responseObj);
            return;
        }
        Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
        Locale locale = req.getLocale();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
        ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
        String params = req.getParameter("params");
        JSONObject requestObj = new JSONObject(params);
        // Credentials are saved first so that the account details read below already reflect them
        // in the same response.
        if (requestObj.has("operation")) {
            String operation = requestObj.getString("operation");
            if (operation.equalsIgnoreCase("addCredentials")) {
                JSONObject credDetails = requestObj.getJSONObject("credDetails");
                JSONObject status = BambooHRUtil.addCredentials(credDetails, rb);
                responseObj.put("status", status.get("status"));
                responseObj.put("statusMessage", status.get("message"));
            }
        }

        // The domain list is filtered by the service desk action, not the BambooHR action.
        JSONArray domainList = ClientAuthorizationUtil.getAuthorizedDomainJSONList(authObject, AdminConfigConstants.SERVICEDESK_ACTION_ID);
        Hashtable bambooHRAccountDetails = BambooHRUtil.getBambooHRAccountDetails();
        String maskedAPIKEY = "";
        // An empty table means no BambooHR account is stored. The details are then sent as an
        // empty object and nothing is masked.
        if (!bambooHRAccountDetails.isEmpty()) {
            // keep only the first and last four characters of the API key visible
            maskedAPIKEY = String.valueOf(bambooHRAccountDetails.get("API_KEY"));
            // String.valueOf turns a missing key into the text "null", which is shown as an empty
            // string. Otherwise a key such as "abcd1234wxyz" becomes "abcd******wxyz", so the six
            // stars stand for any number of hidden characters.
            maskedAPIKEY = maskedAPIKEY.equalsIgnoreCase("null") ? "" : maskedAPIKEY.substring(0, 4) + "******" + maskedAPIKEY.substring(maskedAPIKEY.length() - 4);
            bambooHRAccountDetails.put("API_KEY", maskedAPIKEY);
        }
        responseObj.put("bambooHRAccountDetails", FcJSONUtility.mapToJSONObject(bambooHRAccountDetails));
        try {
            // A null Criteria fetches every BambooHRInputConfig row. A failure here only drops the
            // "config" key, and the rest of the response is still written.
            DataObject dataObj = (DataObject) CommonUtil.getPersistence().get("BambooHRInputConfig", (Criteria) null);
            JSONArray configs = new JSONArray();
            if (dataObj != null) {
                Iterator<Row> it = dataObj.getRows("BambooHRInputConfig");
                while (it.hasNext()) {
                    Row r = it.next();
                    JSONObject config = new JSONObject();

                    Integer configId = (Integer) r.get("CONFIG_ID");
                    config.put("configId", (Integer) r.get("CONFIG_ID"));
                    config.put("configName", (String) r.get("CONFIG_NAME"));
                    config.put("automationCategory", r.get("AUTOMATION_CATEGORY").toString());
                    JSONObject automationDetails = ADMPExternalHCMUtil.getAutomationName((Integer) r.get("CONFIG_ID"), "bambooHR", rb);
                    config.put("automationDetails", (Object) automationDetails);
                    // The history link is added only for configurations that have at least one
                    // recorded run.
                    if (ADMPExternalDSHistoryReportUtil.getHistoryCount(configId) > 0) {
                        JSONObject reportObj = new JSONObject();
                        reportObj.put("VALUE", "View history");
                        reportObj.put("ACTION_NAME", "showAutomtionExecutionReport");
                        config.put("reportDetail", (Object) reportObj);
                    }
                    String configDesc = (String) r.get("CONFIG_DESCRIPTION");
                    // Empty or missing descriptions are shown as "-".
                    if (configDesc == null || configDesc.equalsIgnoreCase("")) {
                        configDesc = "-";
                    }
                    config.put("configDesc", configDesc);
                    configs.put(config);
                }
            }
            responseObj.put("config", configs);
        } catch (Exception e) {
            e.printStackTrace();
        }

        boolean isAppIntegrationEnabled = ADMPAPIUtil.isAppIntegrationEnabled("BAMBOOHR");
        responseObj.put("IS_ENABLED", isAppIntegrationEnabled);
        ArrayList bambooHRColumns = BambooHRUtil.getDisplayColumns();
        JSONObject ldapAttrList = DBDataSourceUtil.getLdapAttrList();
        responseObj.put("appId", (Object) this.getAppIdForDefaultApplications("BAMBOOHR"));
        // This handler always reports credsAvailable as false, unlike workdaySettings, which
        // reports whether an account is stored.
        responseObj.put("credsAvailable", false);
        responseObj.put("domainList", (Object) domainList);
        // The key is spelled "opearation", so anything reading this response must use that exact
        // key.
        responseObj.put("opearation", "");
        responseObj.put("bambooHRColumns", FcJSONUtility.listToJSONArray(bambooHRColumns));
        responseObj.put("ldapAttrList", ldapAttrList);
        ClientUtil.writeJSONResponse(res, responseObj);
    }

    /**
     * Creates a new configuration when configId is empty or not positive, and updates an existing
     * one otherwise. The attribute mappings are rebuilt in both cases. Any exception is reported
     * as the generic "account_unsuccessful" error.
     */
    public void saveBambooHRConfig(HttpServletRequest req, HttpServletResponse res) throws Exception {
        Locale locale = req.getLocale();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
        JSONObject responseObj = new JSONObject();
        if (!ClientAuthorizationUtil.isAuthorized(req, AdminConfigConstants.BAMBOOHR_ACTION_ID)) {
            responseObj.put("isAuthorized", false);
            ClientUtil.writeJSONResponse(res, responseObj);
            return;
        }
        try {
            String params = req.getParameter("params");
            JSONObject configDetails = new JSONObject(params);
            String configDesc = "";
            String configName = configDetails.getString("configName");
            // The configName sent by the client is stored as the CONFIG_NAME column as given.
            configName.replace("_", " ");
            // -1 marks a new configuration. It stays -1 when the request sends an empty configId.
            int configId = -1;
            if (configDetails.get("configId").toString() != null && !(configDetails.get("configId").toString().isEmpty())) {
                configId = Integer.parseInt(configDetails.get("configId").toString());
            }
            // configDesc must be present in the request. getString throws when the key is missing,
            // and the handler then reports the generic error.
            if (configDetails.getString("configDesc") != null) {
                configDesc = configDetails.getString("configDesc");
            }
            // automationCategory arrives as a string and is stored as an Integer. A non-numeric
            // value ends in the generic error.
            Integer automationCategory = Integer.parseInt(configDetails.getString("automationCategory"));

            // In this criteria, 0 is the equality comparator. The same form is used for every
            // lookup in this class.
            Criteria c = new Criteria(Column.getColumn("BambooHRInputConfig", "CONFIG_ID"), configId, 0);
            DataObject dataObject = (DataObject) CommonUtil.getPersistence().get("BambooHRInputConfig", c);
            if (dataObject != null && !dataObject.isEmpty()) {
                Row row1 = dataObject.getFirstRow("BambooHRInputConfig");
                if (((Integer) row1.get("CONFIG_ID")) != configId) {
                    responseObj.put("status", (Object) "error");
                    responseObj.put("statusMessage", (Object) rb.getString("admp.admin.integrations.bambooHR.account_unsuccessful"));
                }
            }
            JSONArray configList = (JSONArray) configDetails.get("configList");
            // The whole save is skipped when two mappings target the same LDAP attribute. No row
            // is written in that case.
            if (!containsDuplicateLDAPAtrributes(configList)) {
                Row row = new Row("BambooHRInputConfig");
                row.set("CONFIG_NAME", configName);
                row.set("CONFIG_DESCRIPTION", configDesc);
                row.set("AUTOMATION_CATEGORY", automationCategory);

                // The existing row is fetched again here because updateRow and the category check
                // below need it in this DataObject.
                dataObject = (DataObject) CommonUtil.getPersistence().get("BambooHRInputConfig", c);
                if (configId > 0) {
                    Criteria cri1 = new Criteria(Column.getColumn("TPIntegrationScheduleMapping", "CONFIG_ID"), configId, 0);
                    cri1 = cri1.and(new Criteria(Column.getColumn("TPIntegrationScheduleMapping", "CONFIG_TYPE"), "bambooHR", 0));
                    DataObject obj1 = (DataObject) CommonUtil.getPersistence().get("TPIntegrationScheduleMapping", cri1);
                    // A mapping counts as in use when a schedule row exists for this CONFIG_ID
                    // with CONFIG_TYPE "bambooHR".
                    if (!obj1.isEmpty()) {
                        // the automation category cannot change while the mapping is scheduled in an automation
                        Row row1 = dataObject.getFirstRow("BambooHRInputConfig");
                        Integer autCat = (Integer) row1.get("AUTOMATION_CATEGORY");
                        if (!autCat.equals((Object) automationCategory)) {
                            responseObj.put("status", (Object) "error");
                            responseObj.put("statusMessage", (Object) rb.getString("admp.admin.integrations.customHR.mapp_used_in_aut_unable_change_autCat"));
                            ClientUtil.writeJSONResponse(res, responseObj);
                            return;
                        }
                    }

                    // Columns referenced by an advanced filter or by modify-user-attribute
                    // automations cannot be removed. checkIsColumnInUse fills responseObj with the
                    // reason, and the handler stops before anything is written.
                    if (this.checkIsColumnInUse(rb, (long) configId, configList, "bambooHRColumnName", "bambooHR", "advancedFilter", responseObj)) {
                        ClientUtil.writeJSONResponse(res, responseObj);
                        return;
                    }
                    if (this.checkIsColumnInUse(rb, (long) configId, configList, "ldapName", "bambooHR", "modifyUserAttributes", responseObj)) {
                        ClientUtil.writeJSONResponse(res, responseObj);
                        return;
                    }

                    // CONFIG_ID is set on the new row so that updateRow replaces the stored row
                    // with the same key.
                    row.set("CONFIG_ID", configId);
                    dataObject.updateRow(row);
                    CommonUtil.getPersistence().update(dataObject);

                    // Old attribute mappings are deleted only after the config row is updated. The
                    // loop below then inserts the submitted list in full.
                    c = new Criteria(Column.getColumn("BambooHRIntegAttrMapping", "CONFIG_ID"), configId, 0);
                    DataAccess.delete(c);
                    responseObj.put("statusMessage", (Object) rb.getString("admp.admin.db_integration.configuration_update_success"));
                } else {
                    dataObject.addRow(row);
                    // The generated CONFIG_ID is filled in before the add. It is read back
                    // afterwards so the mapping rows can refer to the new configuration.
                    DataAccess.fillGeneratedValues(dataObject);
                    CommonUtil.getPersistence().add(dataObject);
                    row = dataObject.getRow("BambooHRInputConfig");
                    configId = (Integer) row.get("CONFIG_ID");
                    responseObj.put("statusMessage", (Object) rb.getString("admp.admin.db_integration.configuration_save_success"));
                }
                // A fresh DataObject holds only the mapping rows. This keeps the config row from
                // being added a second time.
                dataObject = CommonUtil.getPersistence().constructDataObject();
                for (int i = 0; i < configList.length(); ++i) {
                    JSONObject configObj = configList.getJSONObject(i);
                    row = new Row("BambooHRIntegAttrMapping");
                    row.set("CONFIG_ID", Integer.valueOf(configId));
                    row.set("BAMBOOHR_COLUMN", configObj.getString("bambooHRColumnName"));
                    row.set("GENERIC_COLUMN", configObj.getString("ldapName"));
                    // isPrimary must be present in every mapping entry. A missing key throws, and
                    // the handler then reports the generic error.
                    row.set("IS_PRIMARY", Boolean.valueOf(configObj.getBoolean("isPrimary")));
                    dataObject.addRow(row);
                }

                CommonUtil.getPersistence().add(dataObject);
                responseObj.put("status", (Object) "success");
            } else {
                responseObj.put("status", (Object) "error");
                responseObj.put("statusMessage", (Object) rb.getString("admp.admin.db_integration.duplicate_ldap_entries"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            responseObj.put("status", (Object) "error");
            responseObj.put("statusMessage", (Object) rb.getString("admp.admin.integrations.bambooHR.account_unsuccessful"));
        }
        ClientUtil.writeJSONResponse(res, responseObj);
    }

    /**
     * Returns an empty object when no configuration has the given id. A non-numeric configId
     * throws before any lookup is made.
     */
    public void getBambooHRConfig(HttpServletRequest req, HttpServletResponse res) throws Exception {
        JSONObject responseObj = new JSONObject();
        if (!ClientAuthorizationUtil.isAuthorized(req, AdminConfigConstants.BAMBOOHR_ACTION_ID)) {
            responseObj.put("isAuthorized", false);
            ClientUtil.writeJSONResponse(res, responseObj);
            return;
        }
        JSONArray attribMapping = new JSONArray();
        // configId is required. A missing parameter makes parseInt throw, and no response body is
        // written here.
        int configId = Integer.parseInt(req.getParameter("configId"));
        Criteria crit = new Criteria(Column.getColumn("BambooHRInputConfig", "CONFIG_ID"), (Object) configId, 0);
        Row row = ((DataObject) CommonUtil.getPersistence().get("BambooHRInputConfig", crit)).getFirstRow("BambooHRInputConfig");
        if (row != null) {
            responseObj.put("configId", (Object) configId);
            responseObj.put("configName", (Object) ((String) row.get("CONFIG_NAME")));
            responseObj.put("configDesc", (Object) ((String) row.get("CONFIG_DESCRIPTION")));
            responseObj.put("automationCategory", (Object) row.get("AUTOMATION_CATEGORY").toString());
            crit = new Criteria(Column.getColumn("BambooHRIntegAttrMapping", "CONFIG_ID"), (Object) configId, 0);
            Iterator<Row> it = ((DataObject) CommonUtil.getPersistence().get("BambooHRIntegAttrMapping", crit)).getRows("BambooHRIntegAttrMapping");
            while (it.hasNext()) {
                // Each mapping becomes one entry with the same keys the save handler reads:
                // bambooHRColumnName, ldapName and isPrimary.
                row = it.next();
                JSONObject mapObj = new JSONObject();
                mapObj.put("bambooHRColumnName", row.get("BAMBOOHR_COLUMN"));
                mapObj.put("ldapName", row.get("GENERIC_COLUMN"));
                mapObj.put("isPrimary", row.get("IS_PRIMARY"));
                attribMapping.put((Object) mapObj);
            }
            responseObj.put("columnMappings", (Object) attribMapping);
        }
        ClientUtil.writeJSONResponse(res, responseObj);
    }

    public void deleteBambooHRConfig(HttpServletRequest req, HttpServletResponse res) throws Exception {
        JSONObject responseObj = new JSONObject();
        Locale locale = req.getLocale();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
        if (!ClientAuthorizationUtil.isAuthorized(req, AdminConfigConstants.BAMBOOHR_ACTION_ID)) {
            responseObj.put("isAuthorized", false);
            ClientUtil.writeJSONResponse(res, responseObj);
            return;
        }
        // DBDataSourceUtil.deleteConfig decides whether the configuration may be deleted. Only a
        // "success" message counts as deleted.
        int configId = Integer.parseInt(req.getParameter("configId"));
        JSONObject status = DBDataSourceUtil.deleteConfig(configId, "BambooHR", false);
        String statusMsg = status.getString("message");
        if (statusMsg.equalsIgnoreCase("success")) {
            responseObj.put("status", (Object) "success");
            responseObj.put("statusMessage", (Object) rb.getString("admp.admin.db_integration.configuration_delete_success"));
        } else {
            responseObj.put("status", (Object) "error");
            JSONArray usedElems = status.getJSONArray("configUsedInArray");
            // The message lists every place the configuration is used, joined with ", ". For
            // example, two uses "A" and "B" give "<message> A, B". The code reads element 0
            // without a check, so it relies on the array holding at least one entry whenever the
            // delete is refused.
            statusMsg = rb.getString("admp.admin.integration.congig.cant_delete_message") + " " + usedElems.getString(0);
            for (int i = 1; i < usedElems.length(); ++i) {
                statusMsg = statusMsg + ", " + usedElems.getString(i);
            }
            responseObj.put("statusMessage", (Object) statusMsg);
        }
        ClientUtil.writeJSONResponse(res, responseObj);
    }

    /**
     * Returns -1 when the lookup fails or throws. Any exception is printed and swallowed, so
     * callers always get a value.
     */
    public Long getAppIdForDefaultApplications(String appName) {
        Long appId = -1L;
        try {
            Criteria cri = new Criteria(Column.getColumn("ADSMExternalApps", "APP_NAME"), (Object) appName, 0);
            DataObject dObj = (DataObject) CommonUtil.getPersistence().get("ADSMExternalApps", cri);
            Row row = dObj.getFirstRow("ADSMExternalApps");
            appId = (Long) row.get("APP_ID");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return appId;
    }

    public void workdaySettings(HttpServletRequest req, HttpServletResponse res) throws Exception {
        JSONObject responseObj = new JSONObject();
        // The permission check runs before the session is read, unlike bambooHRSettings, which
        // reads the session first.
        if (!ClientAuthorizationUtil.isAuthorized(req, AdminConfigConstants.WORKDAY_ACTION_ID)) {
            responseObj.put("isAuthorized", false);
            ClientUtil.writeJSONResponse(res, responseObj);
            return;
        }
        HttpSession session = req.getSession();
        Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
        Locale locale = req.getLocale();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
        ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
        String params = req.getParameter("params");
        JSONObject requestObj = new JSONObject(params);
        if (requestObj.has("operation")) {
            String operation = requestObj.getString("operation");
            if (operation.equalsIgnoreCase("addCredentials")) {
                JSONObject credDetails = requestObj.getJSONObject("credDetails");
                JSONObject status = WorkdayUtil.addCredentials(credDetails, rb);
                responseObj.put("status", status.get("status"));
                responseObj.put("statusMessage", status.get("message"));
            }
        }

        JSONArray domainList = ClientAuthorizationUtil.getAuthorizedDomainJSONList(authObject, AdminConfigConstants.SERVICEDESK_ACTION_ID);
        boolean hasConfigured = false;
        Hashtable workdayAccountDetails = WorkdayUtil.getWorkdayAccountDetails();
        JSONObject workdayAccountDetailsJSON = new JSONObject();
        // The stored password is never sent back. The field is always blanked, and the tenant id
        // is taken from the "username" entry.
        if (workdayAccountDetails != null) {
            workdayAccountDetailsJSON.put("tenantId", (String) workdayAccountDetails.get("username"));
            workdayAccountDetailsJSON.put("endPoint", (String) workdayAccountDetails.get("endPoint"));
            workdayAccountDetailsJSON.put("password", "");
            // credsAvailable is true whenever account details exist, even if some of their fields
            // are null.
            hasConfigured = true;
        }
        responseObj.put("workdayAccountDetails", workdayAccountDetailsJSON);
        try {
            DataObject dataObj = (DataObject) CommonUtil.getPersistence().get("WorkdayInputConfig", (Criteria) null);
            JSONArray configs = new JSONArray();
            if (dataObj != null) {
                Iterator<Row> it = dataObj.getRows("WorkdayInputConfig");
                while (it.hasNext()) {
                    Row r = it.next();
                    JSONObject config = new JSONObject();
                    Integer configId = (Integer) r.get("CONFIG_ID");
                    config.put("configId", (Integer) r.get("CONFIG_ID"));
                    config.put("configName", (String) r.get("CONFIG_NAME"));

                    String configDesc = (String) r.get("CONFIG_DESCRIPTION");
                    if (configDesc == null || configDesc.equalsIgnoreCase("")) {
                        configDesc = "-";
                    }
                    config.put("configDesc", configDesc);
                    JSONObject automationDetails = ADMPExternalHCMUtil.getAutomationName((Integer) r.get("CONFIG_ID"), "workday", rb);
                    config.put("automationDetails", (Object) automationDetails);
                    if (ADMPExternalDSHistoryReportUtil.getHistoryCount(configId) > 0) {
                        JSONObject reportObj = new JSONObject();
                        reportObj.put("VALUE", "View history");
                        reportObj.put("ACTION_NAME", "showAutomtionExecutionReport");
                        config.put("reportDetail", (Object) reportObj);
                    }
                    config.put("automationCategory", r.get("AUTOMATION_CATEGORY").toString());
                    // This overwrites the automationDetails value set a few lines above with the
                    // result of the same call.
                    config.put("automationDetails", ADMPExternalHCMUtil.getAutomationName((Integer) r.get("CONFIG_ID"), "workday", rb));
                    configs.put(config);
                }
            }
            responseObj.put("config", (Object) configs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        boolean isAppIntegrationEnabled = ADMPAPIUtil.isAppIntegrationEnabled("WORKDAY");
        responseObj.put("IS_ENABLED", isAppIntegrationEnabled);
        ArrayList wdColumns = WorkdayUtil.getDisplayColumns();
        JSONObject ldapAttrList = DBDataSourceUtil.getLdapAttrList();
        responseObj.put("appId", (Object) this.getAppIdForDefaultApplications("WORKDAY"));
        responseObj.put("credsAvailable", hasConfigured);
        responseObj.put("domainList", (Object) domainList);
        responseObj.put("wdColumns", FcJSONUtility.listToJSONArray(wdColumns));
        responseObj.put("ldapAttrList", ldapAttrList);
        // The GDPR flag is sent so the client can adjust the Workday page. The BambooHR handler
        // does not send it.
        final boolean isGDPRComplianceEnabled = CommonUtil.isGDPRComplianceEnabled();
        responseObj.put("isGDPRComplianceEnabled", isGDPRComplianceEnabled);
        ClientUtil.writeJSONResponse(res, responseObj);
    }

	/**
	 * Call to save the Workday mapping configuration - Update and save supported
	 * @param request, HttpServletRequest
	 * @param response, HttpServletResponse
	 * @throws Exception
	 */
	public void saveWorkdayConfig (HttpServletRequest request, HttpServletResponse response) throws Exception {
		Locale locale=request.getLocale();
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
		JSONObject responseObj = new JSONObject();
		if(!ClientAuthorizationUtil.isAuthorized(request,AdminConfigConstants.WORKDAY_ACTION_ID)) {
			responseObj.put("isAuthorized",false);
			ClientUtil.writeJSONResponse(response, responseObj);
			return;
		}
		try {
			String params = request.getParameter("params");
			JSONObject configDetails = new JSONObject(params);

			String configName = "";
			String configDesc = "";
			int configId = -1;

			configName = configDetails.getString("configName");
			// An empty configId keeps the default -1, which marks a new config. Any positive id
			// takes the update path further down.
			if( configDetails.get("configId").toString() != null && !configDetails.get("configId").toString().isEmpty())
				configId = Integer.parseInt(configDetails.get("configId").toString());
			if(configDetails.getString("configDesc") != null)
				configDesc = configDetails.getString("configDesc");

			// automationCategory arrives as a string and is parsed here. A non-numeric value
			// throws, and the catch below turns that into the generic mapping error.
			Integer automationCategory=Integer.parseInt(configDetails.getString("automationCategory"));

			// Verify mapping /config name not in use already
			Criteria c = new Criteria(Column.getColumn("WorkdayInputConfig", "CONFIG_NAME"), configName, 0);
			DataObject dataObject = CommonUtil.getPersistence().get("WorkdayInputConfig", c);
			if (dataObject != null && !dataObject.isEmpty()) {
				Row row1 = dataObject.getFirstRow("WorkdayInputConfig");
				// another config already uses the entered config name
				if (((Integer) row1.get("CONFIG_ID")).intValue() != configId) {
					responseObj.put("status", "error");
					responseObj.put("statusMessage", rb.getString("admp.admin.integrations.workday.mapping_unsuccessful"));
					ClientUtil.writeJSONResponse(response, responseObj);
					return;
				} // else - allow to save existing name for existing db config
			}

			// Only save when the configList has no duplicate LDAP attributes
			JSONArray configList = (JSONArray)configDetails.get("configList");
			// The config row and its mappings are written only when no LDAP attribute appears
			// twice in configList. A duplicate sends back the error below and leaves the database
			// unchanged.
			if(!containsDuplicateLDAPAtrributes(configList)){
				Row row = new Row("WorkdayInputConfig");
				row.set("CONFIG_NAME", configName);
				row.set("CONFIG_DESCRIPTION", configDesc);
				row.set("AUTOMATION_CATEGORY", automationCategory);

				// This lookup happens for both branches. For an update, the row found here is the
				// one changed below and the one whose current automation category is compared. For
				// a new config (configId -1), the result only serves as the container that the new
				// row is added to.
				c = new Criteria(Column.getColumn("WorkdayInputConfig", "CONFIG_ID"), configId, 0);
				dataObject = CommonUtil.getPersistence().get("WorkdayInputConfig", c);

				// only update
				if (configId > 0) {
					// if updating the automation category - verify the config isnt used currently
					Criteria cri1 = new Criteria(Column.getColumn("TPIntegrationScheduleMapping", "CONFIG_ID"),
							configId, 0);
					cri1 = cri1.and(new Criteria(Column.getColumn("TPIntegrationScheduleMapping", "CONFIG_TYPE"),
							"workday", 0));
					DataObject obj1 = CommonUtil.getPersistence().get("TPIntegrationScheduleMapping", cri1);
					// The automation category can only change while no schedule mapping of type
					// "workday" refers to this config. If a schedule does refer to it, the stored
					// category must equal the requested one, or the save stops before anything is
					// written.
					if(!obj1.isEmpty()){
						Row row1 = dataObject.getFirstRow("WorkdayInputConfig");
						Integer autCat = (Integer) row1.get("AUTOMATION_CATEGORY");
						if (!autCat.equals(automationCategory)) {
							responseObj.put("status", "error");
							responseObj.put("statusMessage", rb.getString("admp.admin.integrations.customHR.mapp_used_in_aut_unable_change_autCat"));
							ClientUtil.writeJSONResponse(response, responseObj);
							return;
						}
					}
					// check if Workday column name used in any other integration
					if (checkIsColumnInUse(rb, (long)configId, configList, "wdColumnName", "workday", "advancedFilter", responseObj)) {
						ClientUtil.writeJSONResponse(response, responseObj);
						return;
					}
					// check if ldapName used in any other integration
					if (checkIsColumnInUse(rb, (long)configId, configList, "ldapName", "workday", "modifyUserAttributes", responseObj)) {
						ClientUtil.writeJSONResponse(response, responseObj);
						return;
					}

					row.set("CONFIG_ID", configId);
					dataObject.updateRow(row);
					CommonUtil.getPersistence().update(dataObject);
					// update workday attribute mapping - delete already existing, add newly
					c = new Criteria(Column.getColumn("WorkdayIntegAttrMapping", "CONFIG_ID"), configId, 0);
					// Every existing attribute mapping for this config is deleted before the new
					// list is written below. An update therefore replaces the whole mapping set
					// rather than merging into it.
					DataAccess.delete(c);
					responseObj.put("statusMessage", rb.getString("admp.admin.db_integration.configuration_update_success"));
				}
				else {

					dataObject.addRow(row);
					DataAccess.fillGeneratedValues(dataObject);
					CommonUtil.getPersistence().add(dataObject);
					// After the add, fillGeneratedValues has put the generated CONFIG_ID into the
					// row, so it is read back here; the attribute mappings saved below need this
					// id to link to the new config.
					row = dataObject.getRow("WorkdayInputConfig");
					configId = (Integer)row.get("CONFIG_ID");
					responseObj.put("statusMessage", rb.getString("admp.admin.db_integration.configuration_save_success"));
				}

				// A fresh DataObject is used so that the add below only holds
				// WorkdayIntegAttrMapping rows. Reusing the config object would submit the
				// WorkdayInputConfig row a second time.
				dataObject = CommonUtil.getPersistence().constructDataObject();

				// add the Workday to LDAP attribute mappings
				for (int i=0; i< configList.length(); i++) {
					JSONObject configObj = configList.getJSONObject(i);
					row = new Row("WorkdayIntegAttrMapping");
					row.set("CONFIG_ID",configId);
					row.set("WD_COLUMN",configObj.getString("wdColumnName"));
					row.set("GENERIC_COLUMN",configObj.getString("ldapName"));
					row.set("IS_PRIMARY", Boolean.valueOf(configObj.getBoolean("isPrimary")));
					dataObject.addRow(row);
				}
				// table contents already cleared if mapping existed previously, so just add.
				CommonUtil.getPersistence().add(dataObject);
				responseObj.put("status", "success");
			}
			else{
				responseObj.put("status", "error");
				responseObj.put("statusMessage", rb.getString("admp.admin.db_integration.duplicate_ldap_entries"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			responseObj.put("status", "error");
			responseObj.put("statusMessage", rb.getString("admp.admin.integrations.workday.mapping_unsuccessful"));
		}
		ClientUtil.writeJSONResponse(response, responseObj);
	}

	public void deleteWorkdayConfig(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject responseObj=new JSONObject();
		Locale locale=request.getLocale();
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
		if(!ClientAuthorizationUtil.isAuthorized(request,AdminConfigConstants.WORKDAY_ACTION_ID)) {
			responseObj.put("isAuthorized",false);
			ClientUtil.writeJSONResponse(response, responseObj);
			return;
		}
		int configId = Integer.parseInt(request.getParameter("configId"));
		// DBDataSourceUtil.deleteConfig decides whether the config may be removed. Any message
		// other than "success" is treated as "still in use", and the names in configUsedInArray
		// are listed back to the user.
		JSONObject status = DBDataSourceUtil.deleteConfig(configId, "Workday", false);
		String statusMsg=status.getString("message");
		if(statusMsg.equalsIgnoreCase("success")){
			responseObj.put("status", "success");
			responseObj.put("statusMessage", rb.getString("admp.admin.db_integration.configuration_delete_success"));
		} else{
			responseObj.put("status", "error");
			JSONArray usedElems=status.getJSONArray("configUsedInArray");
			// The first name is appended here and the rest are joined with ", ". The array is read
			// at index 0 without a length check, so a non-success reply must carry at least one
			// entry.
			statusMsg = rb.getString("admp.admin.integration.congig.cant_delete_message")+" "+usedElems.getString(0);
			for(int i=1;i<usedElems.length();i++){
				statusMsg+=", "+usedElems.getString(i);
			}
			
			responseObj.put("statusMessage",statusMsg);
		}
		ClientUtil.writeJSONResponse(response, responseObj);
	}

	public void getWorkdayConfig(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject responseObj=new JSONObject();
		if(!ClientAuthorizationUtil.isAuthorized(request,AdminConfigConstants.WORKDAY_ACTION_ID)) {
			responseObj.put("isAuthorized",false);
			ClientUtil.writeJSONResponse(response, responseObj);
			return;
		}
		JSONArray attribMapping = new JSONArray();
		int configId = Integer.parseInt(request.getParameter("configId"));
		Criteria crit = new Criteria(Column.getColumn("WorkdayInputConfig", "CONFIG_ID"), configId, 0);
		// When no row matches, getFirstRow yields null and the response is returned holding no
		// config fields.
		Row row = CommonUtil.getPersistence().get("WorkdayInputConfig", crit).getFirstRow("WorkdayInputConfig");

		// The mappings are read only when the config row exists, so a reply for an unknown id
		// carries no columnMappings key.
		if(row != null) {
			responseObj.put("configId", configId);
			responseObj.put("configName", (String)row.get("CONFIG_NAME"));
			responseObj.put("configDesc", (String)row.get("CONFIG_DESCRIPTION"));
			responseObj.put("automationCategory", row.get("AUTOMATION_CATEGORY").toString());

			crit = new Criteria(Column.getColumn("WorkdayIntegAttrMapping", "CONFIG_ID"), configId, 0);
			Iterator it = CommonUtil.getPersistence().get("WorkdayIntegAttrMapping", crit).getRows("WorkdayIntegAttrMapping");
			while (it.hasNext()) {
				row = (Row) it.next();
				JSONObject mapObj=new JSONObject();
				mapObj.put("wdColumnName",row.get("WD_COLUMN"));
				mapObj.put("ldapName",row.get("GENERIC_COLUMN"));
				mapObj.put("isPrimary",row.get("IS_PRIMARY"));
				attribMapping.put(mapObj);
			}

			responseObj.put("columnMappings", attribMapping);
		}
		ClientUtil.writeJSONResponse(response, responseObj);
	}

	public void saveCustomApp(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject responseObj = new JSONObject();
		// Either of the two action ids is enough to save a custom app.
		if(!ClientAuthorizationUtil.isAuthorized(request,Long.valueOf(5361L)) && !ClientAuthorizationUtil.isAuthorized(request,AdminConfigConstants.WEBHOOK_ACTION_ID)){
			responseObj.put("isAuthorized",false);
			ClientUtil.writeJSONResponse(response, responseObj);
			return;
		}
		Locale locale=request.getLocale();
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
		String params = request.getParameter("params");
		JSONObject requestObj = new JSONObject(params);
		responseObj = ADMPExternalHCMImpl.addApplication(requestObj);
		ClientUtil.writeJSONResponse(response, responseObj);
	}

	public void getCustomAppDetails(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject responseObj = new JSONObject();
		if(!ClientAuthorizationUtil.isAuthorized(request,Long.valueOf(5361L)) && !ClientAuthorizationUtil.isAuthorized(request,AdminConfigConstants.WEBHOOK_ACTION_ID)){
			responseObj.put("isAuthorized",false);
			ClientUtil.writeJSONResponse(response, responseObj);
			return;
		}
		Locale locale=request.getLocale();
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
		JSONObject requestObj = new JSONObject();
		Long appid = Long.parseLong(request.getParameter("appid"));
		JSONObject customAppDetails = ADMPExternalHCMImpl.getApplicationDetails(appid);
		customAppDetails.put("callbackURLDetails",ADMPExternalHCMImpl.getCallbackUrlObject(request));
		responseObj.put("customAppDetails",customAppDetails);
		ClientUtil.writeJSONResponse(response, responseObj);
	}

	public void deleteCustomApp(HttpServletRequest request, HttpServletResponse response) throws Exception{
		JSONObject responseObj=new JSONObject();
		// Deleting an app needs action 5361; the webhook action id alone does not grant it.
		if(!ClientAuthorizationUtil.isAuthorized(request,Long.valueOf(5361L))){
			responseObj.put("isAuthorized",false);
			ClientUtil.writeJSONResponse(response, responseObj);
			return;
		}
		Locale locale=request.getLocale();
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
		Long appid = Long.parseLong(request.getParameter("appid"));
		JSONObject responsemsg = ADMPExternalHCMImpl.deleteApplication(appid, rb);
		String statusMsg=responsemsg.getString("status");
		if(statusMsg.equalsIgnoreCase("success")){
			responseObj.put("status", "success");
			responseObj.put("statusMessage", responsemsg.getString("message"));
		} 
		else if(statusMsg.equalsIgnoreCase("error")){
			responseObj.put("status", "error");
			JSONArray usedElems=responsemsg.getJSONArray("automationsUsedInArray");
			// Automation names are HTML-escaped before they are placed into the message, because
			// this string is shown as markup.
			statusMsg = rb.getString("admp.admin.integrations.customHR.app_cannot_be_delete")+" "+EscapeUtil.htmlEscape(usedElems.getString(0));
			for(int i=1;i<usedElems.length();i++){
				statusMsg+=", "+EscapeUtil.htmlEscape(usedElems.getString(i));
			}
			
			responseObj.put("statusMessage",statusMsg);
		}
		else{
			responseObj.put("status", "error");
			responseObj.put("statusMessage",responsemsg.getString("message"));
		}
		ClientUtil.writeJSONResponse(response, responseObj);
	}

	public void getCustomConfigurationSettings(HttpServletRequest request, HttpServletResponse response) throws Exception{
		HttpSession session = request.getSession();
		JSONObject responseObj = new JSONObject();
		String params = request.getParameter("params");
		JSONObject requestObj = new JSONObject(params);
		Locale locale = request.getLocale();
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
		// This defaults to true and is switched off below for users without the
		// environment-variable action. The flag is set before the main authorization check, so it
		// appears in the unauthorized reply as well.
		responseObj.put("isEnvVarActionAuthorized", true);
		if(!ClientAuthorizationUtil.isAuthorized(request,Long.valueOf(5361L)) && !ClientAuthorizationUtil.isAuthorized(request,AdminConfigConstants.WEBHOOK_ACTION_ID)) {
			responseObj.put("isAuthorized",false);
			ClientUtil.writeJSONResponse(response, responseObj);
			return;
		}
		if(!ClientAuthorizationUtil.isAuthorized(request,AdminConfigConstants.ENVIRONMENTAL_VAR_ACTION_ID)){
			responseObj.put("isEnvVarActionAuthorized", false);
		}
		Long appid = Long.parseLong((String)requestObj.get("appid"));
		JSONObject webhookTemplateList=WebhookHandler.getTemplateListWithappid(appid,rb);
		// The template list is always fetched, but it is only sent when the user holds the webhook
		// action; otherwise an empty object is sent.
		if(ClientAuthorizationUtil.isAuthorized(request,AdminConfigConstants.WEBHOOK_ACTION_ID)){
			responseObj.put("webhookTemplateList",webhookTemplateList);
			responseObj.put("isWebhookAuthorized", true);
		}else{
			responseObj.put("isWebhookAuthorized", false);
			responseObj.put("webhookTemplateList",new JSONObject());
		}
		JSONObject customAppDetails = ADMPExternalHCMImpl.getApplicationDetails(appid);		
		customAppDetails.put("callbackURLDetails",ADMPExternalHCMImpl.getCallbackUrlObject(request));
		responseObj.put("customAppDetails",customAppDetails);
		if(ClientAuthorizationUtil.isAuthorized(request,Long.valueOf(5361L))){
			responseObj.put("isCustomHRAuthorized", true);
		}
		else{
			responseObj.put("isCustomHRAuthorized", false);
		}
		Long appInstanceId = ADMPExternalHCMUtil.getInstanceId(appid);
		Hashtable customConfigDetails;
		// Whether the account details are read as saved or unsaved depends on whether this app
		// instance already has a stored configuration.
		if(ADMPExternalHCMUtil.checkSaved(appInstanceId)){
			customConfigDetails = ADMPExternalHCMUtil.getCustomHRAccountDetails(requestObj,rb,true);
		}
		else{
			customConfigDetails = ADMPExternalHCMUtil.getCustomHRAccountDetails(requestObj,rb,false);
		}
		// The configuration list, domains and LDAP attributes are skipped when the request sets
		// webhookAuthentication to true. A missing key counts as false.
		if(!(requestObj.has("webhookAuthentication")) || !(requestObj.getBoolean("webhookAuthentication"))){
			ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
			responseObj.put("customConfigDetails",FcJSONUtility.mapToJSONObject(customConfigDetails));
			JSONArray domainList = ClientAuthorizationUtil.getAuthorizedDomainJSONList(authObject, AdminConfigConstants.SERVICEDESK_ACTION_ID);
			try{
				Criteria c = new Criteria(Column.getColumn("adsmexternalappconfigurations", "APP_INSTANCE_ID"), appInstanceId, 0);
				DataObject dataObj =CommonUtil.getPersistence().get("adsmexternalappconfigurations",c);
				JSONArray configs = new JSONArray(); 
				if(dataObj != null) {
					Iterator it = dataObj.getRows("adsmexternalappconfigurations");
					while (it.hasNext()) {
						Row r = (Row) it.next();
						JSONObject config = new JSONObject();
						// CONFIG_ID is stored as a Long but the helpers below take an Integer. The
						// value goes through its string form, so an id beyond the int range
						// throws, and the catch below ends the listing.
						Integer configId = Integer.parseInt(String.valueOf((Long)r.get("CONFIG_ID")));
						config.put("configId", (Long)r.get("CONFIG_ID"));
						config.put("configName",(String)r.get("CONFIG_NAME"));
						String configDesc = (String)r.get("CONFIG_DESCRIPTION");
						config.put("automationCategory",r.get("AUTOMATION_CATEGORY").toString());
						JSONObject automationDetails = ADMPExternalHCMUtil.getAutomationName(configId,(String)customAppDetails.get("appName"), rb);
						config.put("automationDetails",automationDetails);
						// The history link is added only when the user may manage automations and
						// at least one run has been recorded for this config.
						if(ClientAuthorizationUtil.isAuthorized(request,AutomationConstants.MGMT_AUTOMATION_ACTION_ID) && ADMPExternalDSHistoryReportUtil.getHistoryCount(configId)>0){
							JSONObject reportObj = new JSONObject();
							reportObj.put("VALUE", "View history");
							reportObj.put("ACTION_NAME", "showAutomtionExecutionReport");
							config.put("reportDetail",reportObj);
						}
						// An empty or null description is shown as "-".
						if (configDesc == null || configDesc.equalsIgnoreCase(""))
							configDesc = "-";
						config.put("configDesc",configDesc);	
						configs.put(config);
					}
				}
				responseObj.put("config",configs);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			JSONObject ldapAttrList = DBDataSourceUtil.getLdapAttrList();
			responseObj.put("domainList",domainList);
			responseObj.put("ldapAttrList",ldapAttrList);
		}
		ClientUtil.writeJSONResponse(response, responseObj);
	}

	public void editCustomEndpointName(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject responseObj = new JSONObject();
		if(!ClientAuthorizationUtil.isAuthorized(request,Long.valueOf(5361L))) {
			responseObj.put("isAuthorized",false);
			ClientUtil.writeJSONResponse(response, responseObj);
			return;
		}
		Locale locale=request.getLocale();
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
		String params = request.getParameter("params");
		JSONObject requestObj = new JSONObject(params);
		responseObj = ADMPExternalHCMUtil.editEndpointName(requestObj,rb);
		ClientUtil.writeJSONResponse(response, responseObj);
	}

	public void testCustomEndpointConnection(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject responseObj = new JSONObject();
		if(!ClientAuthorizationUtil.isAuthorized(request,Long.valueOf(5361L))) {
			responseObj.put("isAuthorized",false);
			ClientUtil.writeJSONResponse(response, responseObj);
			return;
		}
		Locale locale=request.getLocale();
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
		String params = request.getParameter("params");
		JSONObject requestObj = new JSONObject(params);
		responseObj = ADMPExternalHCMUtil.testConnection(requestObj,rb);
		ClientUtil.writeJSONResponse(response, responseObj);
	}

	/**
	 * Builds a summary of the automations whose schedules map to the given config id and type.
	 * Schedules with no automation name are skipped. The joined names are cut to 30 characters
	 * plus "..." and isMoreExists set true; for example, three 12-character names make 40
	 * characters, so only the first 30 are kept. When no name is found, the localized "no
	 * associated automations" text is used instead. On any exception the partly filled object is
	 * returned as it stands.
	 */
	public static JSONObject getAutomationName(Integer configId, String configType,AdventNetResourceBundle rb)
    {
        JSONObject automationObj = new JSONObject();
        try
        {
			String valueStr = "";
			JSONArray values = new JSONArray();
			Criteria crit = new Criteria(Column.getColumn("TpIntegrationScheduleMapping", "CONFIG_ID"),configId,0);
			crit = crit.and(new Criteria(Column.getColumn("TpIntegrationScheduleMapping", "CONFIG_TYPE"),configType, 0));
			DataObject dob = CommonUtil.getPersistence().get("TpIntegrationScheduleMapping", crit);
			if (!dob.isEmpty()) {
				Iterator it = dob.getRows("TpIntegrationScheduleMapping");					
				while (it.hasNext()) {
					Row row = (Row) it.next();
					String automationName = ScheduledMgmtUtil.getAutomationName((Long) row.get("SCHEDULE_ID"));
					JSONObject obj = new JSONObject();
					obj.put("automationName", automationName);
					if (automationName != null) {
						if (valueStr.isEmpty()) {
							valueStr = automationName;
						} else {
							valueStr = valueStr + ", " + automationName;
						}
						values.put(obj);
					}
				}
			}
			if (valueStr.length() > 30) {
				valueStr = valueStr.substring(0, 30) + "...";				
				automationObj.put("isMoreExists", true);
			} else {				
				if (valueStr.isEmpty()) {
					valueStr = rb.getString("admp.admin.ms_sql_server.no_associated_automations");
				}				
				automationObj.put("isMoreExists", false);
			}
			automationObj.put("valueStr", valueStr);
			automationObj.put("values", values);					
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return automationObj;
    }

	/**
	 * Saves a custom endpoint, or updates it when webhookId is zero or more. A negative id, such
	 * as -1, creates a new endpoint, and the new id is taken from the util's reply.
	 */
	public void saveCustomEndpointConfig(HttpServletRequest request, HttpServletResponse response) throws Exception
    {	
		JSONObject responseObj = new JSONObject();
		if(!ClientAuthorizationUtil.isAuthorized(request, Long.valueOf(5361L)))
		{
			responseObj.put("isAuthorized", false);		
			ClientUtil.writeJSONResponse(response, responseObj);
			return;
		}
		Locale locale = request.getLocale();
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
		
		String params = request.getParameter("params");
		JSONObject requestObj = new JSONObject(params);
		
		Long webhookID = Long.parseLong(String.valueOf(requestObj.get("webhookId")));
		JSONObject responsemsg = new JSONObject();

		if(webhookID > -1L)
		{
			logg.log(Level.INFO,"Updating Endpoint: "+webhookID);
			responsemsg = ADMPExternalHCMUtil.updateEndpointConfs(requestObj,rb);
			responseObj.put("webhookId",webhookID);
		}
		else
		{
			logg.log(Level.INFO,"Saving Endpoint: "+webhookID);
			responsemsg = ADMPExternalHCMUtil.saveCustomEndpointConfig(requestObj,false,rb);
			responseObj.put("webhookId",responsemsg.get("webhookId"));
		}
		responseObj.put("statusMessage",responsemsg.get("message"));
		responseObj.put("status",responsemsg.get("status"));

		ClientUtil.writeJSONResponse(response,responseObj);
		
	}

	/**
	 * Copies the endpoint given by webhookId under newCopyName. It uses the save path with the
	 * copy flag set, so only these two keys are passed on.
	 */
	public void copyCustomEndpointConfig(HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		JSONObject responseObj = new JSONObject();
		if(!ClientAuthorizationUtil.isAuthorized(request, Long.valueOf(5361L)))
		{
			responseObj.put("isAuthorized", false);		
			ClientUtil.writeJSONResponse(response, responseObj);
			return;
		}
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request.getLocale());
		
		String params = request.getParameter("params");
		JSONObject requestObj = new JSONObject(params);
		
		Long webhookID = Long.parseLong(String.valueOf(requestObj.get("webhookId")));
		String newCopyName = (String)requestObj.get("newCopyName");

		JSONObject copyJSON = new JSONObject().put("webhookId", webhookID).put("newCopyName",newCopyName);

		logg.log(Level.INFO,"Copying Endpoint: "+webhookID);
		JSONObject responsemsg = ADMPExternalHCMUtil.saveCustomEndpointConfig(copyJSON,true,rb);

		responseObj.put("statusMessage",responsemsg.get("message"));
		responseObj.put("status",responsemsg.get("status"));
		ClientUtil.writeJSONResponse(response,responseObj);
		
	}

	public void getCustomEndpointResponseFields(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		JSONObject responseObj = new JSONObject();
		// Either of the two permissions is enough for reading response fields, while create, copy
		// and delete ask for 5361 alone.
		if(!ClientAuthorizationUtil.isAuthorized(request, Long.valueOf(5361L)) && !ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.WEBHOOK_ACTION_ID))
		{
			responseObj.put("isAuthorized", false);		
			ClientUtil.writeJSONResponse(response, responseObj);
			return;
		}
		Long webhookID = Long.parseLong(request.getParameter("webhookId"));
		logg.log(Level.INFO,"Get custom endpoint's response fields for: "+webhookID);
		responseObj = ADMPExternalHCMUtil.getCustomEndpointResponseFields(webhookID);	
		ClientUtil.writeJSONResponse(response,responseObj);	
	}

	public void saveCustomEndpointResponseFields(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		JSONObject responseObj = new JSONObject();
		if(!ClientAuthorizationUtil.isAuthorized(request, Long.valueOf(5361L)) && !ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.WEBHOOK_ACTION_ID))
		{
			responseObj.put("isAuthorized", false);		
			ClientUtil.writeJSONResponse(response, responseObj);
			return;
		}
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request.getLocale());
		
		String params = request.getParameter("params");
		JSONObject requestObj = new JSONObject(params);
		Long webhookID = Long.parseLong(String.valueOf(requestObj.get("webhookId")));
		String webhookParamVsDataTypeStr = requestObj.optString("webhookParamVsDataType");
		logg.log(Level.INFO,"Save custom endpoint's response field's datatype values: "+webhookID);
		JSONObject responsemsg = ADMPExternalHCMUtil.saveCustomEndpointResponseFields(webhookID,webhookParamVsDataTypeStr,rb);
		responseObj.put("statusMessage",responsemsg.get("message"));
		responseObj.put("status",responsemsg.get("status"));
		ClientUtil.writeJSONResponse(response,responseObj);
	}

	/**
	 * On failure the names of the configs that use the endpoint are joined into the message. The
	 * message is HTML-encoded because those names come from stored data.
	 */
	public void deleteCustomEndpointConfig(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
		JSONObject responseObj = new JSONObject();
		if(!ClientAuthorizationUtil.isAuthorized(request, Long.valueOf(5361L)))
		{
			responseObj.put("isAuthorized", false);		
			ClientUtil.writeJSONResponse(response, responseObj);
			return;
		}
		Locale locale = request.getLocale();
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
		
        String params = request.getParameter("params");
		JSONObject requestObj = new JSONObject(params);
		JSONObject status = ADMPExternalHCMUtil.deleteCustomEndpointConfig(requestObj,rb);
	
        String statusMsg = status.getString("message");
        if (statusMsg.equalsIgnoreCase("success"))
        {
            responseObj.put("status", "success");
            responseObj.put("statusMessage",rb.getString("admp.admin.integrations.customHR.endpoint_deleted_successful"));
        }
        else
        {
            responseObj.put("status", "error");
            JSONArray usedElems = status.getJSONArray("mappingUsedInArray");
            // This assumes a non-success reply always carries at least one entry in
            // mappingUsedInArray; an empty array makes getString(0) throw.
            statusMsg = usedElems.getString(0);
            for(int i = 1; i < usedElems.length(); i++)
            {
                statusMsg = statusMsg + ", " +usedElems.getString(i);
            }
            statusMsg = MessageFormat.format(rb.getString("admp.admin.integrations.customHR.endpoint_cannot_be_delete"), statusMsg );
            responseObj.put("statusMessage", ADMPEncoder.encodeHTML(statusMsg));
        
        }

        ClientUtil.writeJSONResponse(response, responseObj);
        return;
	}

	/**
	 * Validates and saves an attribute-mapping configuration with its matching attributes. Any
	 * exception is reported as a generic save failure, and writes already done before it are kept.
	 */
	public void saveCustomConfigAttrMapping(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
		Locale locale = request.getLocale();
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
		JSONObject responseObj = new JSONObject();
		if (!ClientAuthorizationUtil.isAuthorized(request, Long.valueOf(5361L))) 
		{
			responseObj.put("isAuthorized", false);		
			ClientUtil.writeJSONResponse(response, responseObj);
			return;
		}
		try
		{
			String params = request.getParameter("params");
			JSONObject configDetails = new JSONObject(params);
			
			Long appid = configDetails.getLong("appid"); 
			Long appInstanceId = ADMPExternalHCMUtil.getInstanceId(appid); 
			
			String configDesc = "";
			String configName = configDetails.getString("configName");
			Integer automationCategory = Integer.parseInt(configDetails.getString("automationCategory"));
			configName.replace("_", " ");
			Long configId = -1l;
			// Once toString() runs its result is never null; an empty configId string means a new
			// config.
			if ((configDetails.get("configId").toString() != null) && (!configDetails.get("configId").toString().isEmpty())) {
				// The value is parsed as an int and then widened, so ids above Integer.MAX_VALUE
				// throw and end in the generic failure message.
				configId = (long) Integer.parseInt(configDetails.get("configId").toString());
				Criteria cri1 = new Criteria(Column.getColumn("TPIntegrationScheduleMapping", "CONFIG_ID"),
						configId, 0);
				DataObject obj1 = CommonUtil.getPersistence().get("TPIntegrationScheduleMapping", cri1);
				// The automation category may change only while no schedule maps to this config; a
				// mapped config keeps its stored category.
				if (!obj1.isEmpty()) {
					Criteria c = new Criteria(Column.getColumn("ADSMExternalAppConfigurations", "CONFIG_ID"),
							configId, 0);
					DataObject dataObject = CommonUtil.getPersistence().get("ADSMExternalAppConfigurations", c);
					Row row = dataObject.getFirstRow("ADSMExternalAppConfigurations");
					Integer autCat = (Integer) row.get("AUTOMATION_CATEGORY");
					if (!autCat.equals(automationCategory)) {
						responseObj.put("status", "error");
						responseObj.put("statusMessage", rb.getString("admp.admin.integrations.customHR.mapp_used_in_aut_unable_change_autCat"));
						ClientUtil.writeJSONResponse(response, responseObj);
						return;
					}
				}
			} else if(ADMPExternalHCMUtil.isDuplicateConfigName(appInstanceId,configName)){
				responseObj.put("status", "error");
				responseObj.put("statusMessage", rb.getString("admp.admin.db_integration.duplicate_configuration_name"));
				ClientUtil.writeJSONResponse(response, responseObj);
				return;
			}
			
			Long csvAppID = ADMPExternalHCMUtil.getAppIdForHCM("integratedCSV");
			// For the CSV app the first matching attribute names the file through its webhook, and
			// that file has to exist and hold the unique column before anything is saved.
			if( appid.equals(csvAppID) )
			{
				String uniqueAttrName = configDetails.getJSONArray("matchingAttrList").getJSONObject(0).getString("matchingAttrName");
				Long selectedWebhookID = configDetails.getJSONArray("matchingAttrList").getJSONObject(0).getLong("webhookId");
				String csvPath = ADMPExternalHCMUtil.getWebhookURL(selectedWebhookID);
				
				if(!(new File(csvPath)).exists())
				{
					responseObj.put("status", "error");
					responseObj.put("statusMessage", ADMPEncoder.encodeHTML(MessageFormat.format(rb.getString("admp.admin.integraton.csv.csv_files_missing_while_updating"),csvPath)));
					ClientUtil.writeJSONResponse(response, responseObj);
					return;
				}

				if(!CSVDataSourceUtil.isColumnsExistsInFile(csvPath,uniqueAttrName,rb))
				{
					responseObj.put("status", "error");
					responseObj.put("statusMessage", ADMPEncoder.encodeHTML(MessageFormat.format(rb.getString("admp.admin.integration.csv.unique_attribute_missing_in_file"),uniqueAttrName)));
					ClientUtil.writeJSONResponse(response, responseObj);
					return;
				}
			}

			// getString throws when configDesc is missing instead of returning null, so an absent
			// key ends in the generic failure message.
			if(configDetails.getString("configDesc") != null )
			{
				configDesc = configDetails.getString("configDesc");
			}

			// When configId is still -1 (a new config), this lookup is expected to find nothing,
			// so the block below leaves the status untouched.
			Criteria c  = new Criteria(Column.getColumn("ADSMExternalAppConfigurations", "CONFIG_ID"),configId, 0);
            DataObject dataObject = CommonUtil.getPersistence().get("ADSMExternalAppConfigurations",c);
            if(dataObject != null && !dataObject.isEmpty())
            {
                Row  row1 = dataObject.getFirstRow("ADSMExternalAppConfigurations");
                // Only error fields are set here and the method keeps going, so a later branch can
                // overwrite this status.
                if(!configId.equals(row1.get("CONFIG_ID")))
                {
                    responseObj.put("status", "error");
                    responseObj.put("statusMessage", rb.getString("admp.admin.integrations.customHR.ldap_configuration_saved_unsuccessful"));
                }
            }

			JSONArray configList= (JSONArray) configDetails.get("configList");
			JSONArray matchingAttrList = (JSONArray) configDetails.get("matchingAttrList");
			
			// Duplicate entries are rejected before any row is written.
			if(!containsDuplicateLDAPAtrributes(configList))
			{
				Row row;
				
				row = new Row("ADSMExternalAppConfigurations");
				row.set("CONFIG_NAME", configName);
				row.set("CONFIG_DESCRIPTION", configDesc);
				row.set("AUTOMATION_CATEGORY", automationCategory);
				row.set("APP_INSTANCE_ID", appInstanceId);
				// The same criteria is read again so that an update can call updateRow on a fresh
				// DataObject holding the current row.
				dataObject = CommonUtil.getPersistence().get("ADSMExternalAppConfigurations",c);

				// Only ids above zero count as existing configs; -1 and 0 both fall to the insert
				// branch.
				if (configId > 0)
				{
					// Both checks run before any write, so a column still in use by an advanced
					// filter or a user-modify action stops the save with nothing changed.
					if (checkIsColumnInUse(rb, configId, configList,"paramDBColumnName",ADMPExternalHCMUtil.getExternalAppName(appid),"advancedFilter",responseObj)) {
						ClientUtil.writeJSONResponse(response, responseObj);
						return;
					}
					if (checkIsColumnInUse(rb, configId, configList,"ldapName",ADMPExternalHCMUtil.getExternalAppName(appid),"modifyUserAttributes",responseObj)) {
						ClientUtil.writeJSONResponse(response, responseObj);
						return;
					}

					// Old attribute and matching rows are removed after the config row is updated;
					// the loops below rebuild them, so an exception between the two steps leaves
					// the config with no mappings.
					row.set("CONFIG_ID", configId);
                    dataObject.updateRow(row);
					CommonUtil.getPersistence().update(dataObject);
					c = new Criteria(Column.getColumn("ADSMExternalAppConfigAttrMapping","CONFIG_ID"),configId,0);
					DataAccess.delete(c);
					c = new Criteria(Column.getColumn("ADSMExternalAppConfMatchingAttrDetails","CONFIG_ID"),configId,0);
					DataAccess.delete(c);
					responseObj.put("statusMessage", rb.getString("admp.admin.db_integration.configuration_update_success"));
				} else{
					dataObject.addRow(row);
					// Generated values have to be filled before the add so the new CONFIG_ID can
					// be read back from the row.
					DataAccess.fillGeneratedValues(dataObject);
					CommonUtil.getPersistence().add(dataObject);
					row = dataObject.getRow("ADSMExternalAppConfigurations");
					configId = (Long) row.get("CONFIG_ID");
					responseObj.put("statusMessage", rb.getString("admp.admin.integrations.customHR.ldap_configuration_saved_successful"));
				}
				
				dataObject = CommonUtil.getPersistence().constructDataObject();
				
				// Every mapping row for the config is written again, because an update has already
				// deleted the old attribute and matching rows.
				for(int i = 0;i<configList.length();i++)
				{
					JSONObject configObj = configList.getJSONObject(i);
					row = new Row("ADSMExternalAppConfigAttrMapping");
					if (configObj.getBoolean("isCustom")) {
						row.set("CONFIG_ID", configId);
						row.set("PARAM_DB_COLUMN_NAME", configObj.getString("paramDBColumnName"));
						row.set("LDAP_NAME", configObj.get("ldapName"));
						row.set("PARAM_ID", Long.valueOf(configObj.getLong("paramId")));
						row.set("SYNC_DIR", "");
						row.set("IS_MATCHING_ATTRIB", "NamingFormat");
					} else {
						row.set("CONFIG_ID", configId);
						row.set("PARAM_DB_COLUMN_NAME", configObj.getString("paramDBColumnName"));
						row.set("LDAP_NAME", configObj.getString("ldapName"));
						row.set("PARAM_ID", Long.valueOf(configObj.getLong("paramId")));
						row.set("SYNC_DIR", "");
						row.set("IS_MATCHING_ATTRIB", "");
					}
					dataObject.addRow(row);
				}
				CommonUtil.getPersistence().add(dataObject);

				dataObject = CommonUtil.getPersistence().constructDataObject();
				
				// The matching attribute name and id are stored as both the IS_MATCHING and the
				// PRIMARY values, so the two pairs always agree when saved here.
				for(int i = 0;i<matchingAttrList.length();i++)
				{
					JSONObject matchObj = matchingAttrList.getJSONObject(i);
					row = new Row("ADSMExternalAppConfMatchingAttrDetails");
					row.set("CONFIG_ID",configId);
					row.set("WEBHOOK_ID",Long.valueOf(matchObj.getLong("webhookId")));
					row.set("IS_MATCHING_ATTR_NAME",matchObj.getString("matchingAttrName"));
					row.set("IS_MATCHING_ATTR_ID",Long.valueOf(matchObj.getLong("matchingAttribId")));
					row.set("PRIMARY_ATTR_NAME",matchObj.getString("matchingAttrName"));
					row.set("PRIMARY_ATTR_ID",Long.valueOf(matchObj.getLong("matchingAttribId")));
					dataObject.addRow(row);
				}

				List<String> columnList = new ArrayList<>();
				// Only names the request mapped; advanced-filter details whose COLUMN_NAME is not
				// among them are deleted below.
				List<Long> valuesList = new ArrayList<>();
				for(int i = 0;i<configList.length();i++)
				{
					JSONObject configObj = configList.getJSONObject(i);
					columnList.add(configObj.getString("paramDBColumnName"));
				}
				// Remove advanced filter criteria that refer to columns no longer in the mapping
				SelectQuery sq = new SelectQueryImpl(new Table("AutoIntegAdvancCriteriaDetails"));
            	sq.addSelectColumn(new Column(null, "*"));
            	Criteria crit = new Criteria(Column.getColumn("AutoIntegAdvancCriteria", "CONFIG_ID"), configId, 0);
            	Join join = new Join(new Table("AutoIntegAdvancCriteriaDetails"), new Table("AutoIntegAdvancCriteria"),
                    new String[]{"CRITERIA_ID"}, new String[]{"CRITERIA_ID"}, 2);
            	sq.addJoin(join);
			    sq.setCriteria(crit);
            	DataObject dObj = CommonUtil.getPersistence().get(sq);
            	if (dObj != null)
            	{
            	    Iterator it = dObj.getRows("AutoIntegAdvancCriteriaDetails");
                    while (it.hasNext()) {
                        Row r = (Row) it.next();
                        if(!columnList.contains((String)r.get("COLUMN_NAME")))
                        {
                            Long id = (Long) r.get("SUB_CRITERIA_ID");
                            Criteria crit1 = new Criteria(Column.getColumn("AutoIntegAdvancCriteriaDetails", "SUB_CRITERIA_ID"), id, 0);
                            DataAccess.delete("AutoIntegAdvancCriteriaDetails", crit1);
                        }
                    }
            	}

				// Matching rows are added only after the advanced-filter cleanup, so that cleanup
				// sees only the criteria tables and not these new rows.
				CommonUtil.getPersistence().add(dataObject);
				PreviewInputDataSourceUtil.checkAndRemovePreviewGenerationDetails(configId.intValue(),ADMPExternalHCMUtil.getExternalAppName(appid),configList);
				responseObj.put("status", "success");
			}else
			{
				responseObj.put("status", "error");
				responseObj.put("statusMessage", rb.getString("admp.admin.db_integration.duplicate_ldap_entries"));
			}
			
		} catch (Exception e)
		{
			e.printStackTrace();
			responseObj.put("status", "error");
            responseObj.put("statusMessage", rb.getString("admp.admin.integrations.customHR.ldap_configuration_saved_unsuccessful"));
		}
		ClientUtil.writeJSONResponse(response, responseObj);

	}

    public void getCustomConfigAttrMapping(HttpServletRequest request, HttpServletResponse response) throws Exception {
        Locale locale = request.getLocale();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
        JSONObject responseObj = new JSONObject();
        if (!ClientAuthorizationUtil.isAuthorized(request, Long.valueOf(5361L))) {
            responseObj.put("isAuthorized", false);
            ClientUtil.writeJSONResponse(response, responseObj);
            return;
        }
        JSONArray attribMapping = new JSONArray();
        JSONArray matchingAttribList = new JSONArray();
        String params = request.getParameter("params");
        JSONObject requestObj = new JSONObject(params);
        Long configId = (long) (int) requestObj.get("configId");

        try {
            Criteria crit = new Criteria(Column.getColumn("adsmexternalappconfigurations", "CONFIG_ID"), configId, 0);
            Row row = CommonUtil.getPersistence().get("adsmexternalappconfigurations", crit).getFirstRow("adsmexternalappconfigurations");
            if (row != null) {
                responseObj.put("configId", configId);
                responseObj.put("configName", (String) row.get("CONFIG_NAME"));
                responseObj.put("configDesc", (String) row.get("CONFIG_DESCRIPTION"));
                responseObj.put("automationCategory", row.get("AUTOMATION_CATEGORY").toString());


                crit = new Criteria(Column.getColumn("adsmexternalappconfigattrmapping", "CONFIG_ID"), configId, 0);
                Iterator it = CommonUtil.getPersistence().get("adsmexternalappconfigattrmapping", crit).getRows("adsmexternalappconfigattrmapping");
                Long paramId = -1L;
                while (it.hasNext()) {
                    row = (Row) it.next();
                    JSONObject mapObj = new JSONObject();
                    paramId = (Long) row.get("PARAM_ID");

                    if (row.get("IS_MATCHING_ATTRIB") != null && ((String) row.get("IS_MATCHING_ATTRIB")).equalsIgnoreCase("NamingFormat")) {
                        mapObj.put("isCustom", true);
                    } else {
                        mapObj.put("isCustom", false);
                    }

                    mapObj.put("paramId", (Object) row.get("PARAM_ID"));
                    mapObj.put("customHRColumnName", (String) row.get("PARAM_DB_COLUMN_NAME"));

                    mapObj.put("ldapName", (Object) row.get("LDAP_NAME"));
                    attribMapping.put(mapObj);
                }
                responseObj.put("columnMappings", attribMapping);


                crit = new Criteria(Column.getColumn("ADSMExternalAppConfMatchingAttrDetails", "CONFIG_ID"), configId, 0);
                Iterator it1 = CommonUtil.getPersistence().get("ADSMExternalAppConfMatchingAttrDetails", crit).getRows("ADSMExternalAppConfMatchingAttrDetails");
                while (it1.hasNext()) {
                    row = (Row) it1.next();
                    JSONObject mapObj = new JSONObject();
                    mapObj.put("webhookId", (Object) row.get("WEBHOOK_ID"));
                    mapObj.put("mappingAttribId", (Object) row.get("IS_MATCHING_ATTR_ID"));
                    mapObj.put("mappingAttrName", (Object) row.get("IS_MATCHING_ATTR_NAME"));
                    matchingAttribList.put(mapObj);
                }
                responseObj.put("matchingAttrList", matchingAttribList);
                responseObj.put("status", "success");
                responseObj.put("isEnvVarActionAuthorized", true);
                if (!ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.ENVIRONMENTAL_VAR_ACTION_ID)) {
                    responseObj.put("isEnvVarActionAuthorized", false);
                }

                Hashtable customConfigDetails = ADMPExternalHCMUtil.getCustomHRAccountDetails(requestObj, rb, true);
                responseObj.put("customConfigDetails", FcJSONUtility.mapToJSONObject(customConfigDetails));
            }
        } catch (Exception e) {
            e.printStackTrace();
            responseObj.put("status", "error");
            responseObj.put("statusMessage", rb.getString("admp.admin.integrations.CustomHR.account_unsuccessful"));
        }
        ClientUtil.writeJSONResponse(response, responseObj);
    }

	public void deleteCustomConfigAttrMapping(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject responseObj = new JSONObject();
        if (!ClientAuthorizationUtil.isAuthorized(request, Long.valueOf(5361L))) {
            responseObj.put("isAuthorized", false);
            ClientUtil.writeJSONResponse(response, responseObj);
            return;
        }
        Locale locale = request.getLocale();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
        Long configId = Long.parseLong(request.getParameter("configId"));
        JSONObject status = ADMPExternalHCMUtil.deleteConfig(configId);
        String statusMsg = status.getString("message");
        if (statusMsg.equalsIgnoreCase("success")) {
            responseObj.put("status", "success");
            responseObj.put("statusMessage", rb.getString("admp.admin.db_integration.configuration_delete_success"));
        } else {
            responseObj.put("status", "error");
            JSONArray usedElems = status.getJSONArray("configUsedInArray");
            statusMsg = rb.getString("admp.admin.integration.congig.cant_delete_message") + " " + usedElems.getString(0);
            for (int i = 1; i < usedElems.length(); i++) {
                statusMsg = statusMsg + ", " + usedElems.getString(i);
            }
            responseObj.put("statusMessage", statusMsg);
        }
        ClientUtil.writeJSONResponse(response, responseObj);
    }

     /**
     * Reports whether the external HR app of the given type is enabled.
     * 
     * @param request
     * @param response
     */
    public void checkCustomHCMStatus(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject responseObj = new JSONObject();
        Locale locale = request.getLocale();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
        String appName = request.getParameter("appType");
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADSMExternalApps", "APP_NAME"), appName, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("ADSMExternalApps", "APP_TYPE"), new char[]{ '1', '2','7','9'}, 8));
            DataObject dataObject = CommonUtil.getPersistence().get("ADSMExternalApps", criteria);
            Row firstRow = dataObject.getFirstRow("ADSMExternalApps");
            Boolean status = (Boolean) firstRow.get("IS_ENABLED");
            if (status) {
                responseObj.put("status", "success");
            } else {
                responseObj.put("status", "error");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        ClientUtil.writeJSONResponse(response, responseObj);
    }

    /** 
    * Function to store the logo image to the specific folder
    * @param request
    * @param response
    */
    public void saveLogo(HttpServletRequest request, HttpServletResponse response) throws Exception{
        String logoPath = "";
        String imageDir = System.getProperty("user.dir") + File.separator + ".." + File.separator + "webapps"+ File.separator + "adsm"+ File.separator + "images" + File.separator + "logos" + File.separator +"hrms";
        try{
            String extn = request.getParameter("extn");
            String appid = request.getParameter("appid");
            String encodedString = request.getParameter("encodedString");



            String fileName = appid +"."+ extn;
            ArrayList supportedFormats = new ArrayList();
            supportedFormats.add("jpg");
            supportedFormats.add("png");
            supportedFormats.add("jpeg");
            supportedFormats.add("gif");

            Base64.Decoder decoder = Base64.getMimeDecoder();

            byte[] byteArr = decoder.decode(encodedString);
            InputStream input = new ByteArrayInputStream(byteArr);


            if (ImageIO.read(input)!=null) {
                input = new ByteArrayInputStream(byteArr);

                // the file name must not leave the logo directory
                if(supportedFormats.contains(extn.toLowerCase()) && fileName.equals(new File(fileName).getName())){

                    File file = new File(imageDir);
                    if(!file.exists()){
                        file.mkdirs();
                    }
                    File f = new File(imageDir + File.separator + fileName);
                    if (f.exists()) { 
                        f.delete();
                    }
                    OutputStream out = new FileOutputStream(new File(imageDir + File.separator + fileName));
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = input.read(buf)) > 0){
                        out.write(buf, 0, len);
                     }
                   out.close();
                   String imgPath = "images/logos/hrms/" +  fileName;
                   ADMPExternalHCMImpl.updateLogoImage(imgPath,appid);

                }


            } else {
                       logg.log(Level.INFO, "Logo image not found");
            }
        } catch (Exception ex){
             logg.log(Level.INFO, "Exception while storing the logo image file");
            ex.printStackTrace();
        }
    }

    /**
    * This method is used to save naming format for HR adaptors
    * 
    * @param request
    * @param response
    * @throws Exception 
    */
    public void saveHCMNamingFormat(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject responseObj = new JSONObject();
        if (!ClientAuthorizationUtil.isAuthorized(request, Long.valueOf(5361L))) {
            responseObj.put("isAuthorized", false);
            ClientUtil.writeJSONResponse(response, responseObj);
            return;
        }
        Locale locale = request.getLocale();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
        String params = request.getParameter("params");
        JSONObject requestObj = new JSONObject(params);
        responseObj = ADMPExternalHCMImpl.saveHCMNamingFormat(requestObj, rb);
        ClientUtil.writeJSONResponse(response, responseObj);
    }

    /**
    * This method is used to update the naming format
    * 
    * @param request
    * @param response
    * @throws Exception 
    */
    public void updateHCMNamingFormat(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject responseObj = new JSONObject();
        if (!ClientAuthorizationUtil.isAuthorized(request, Long.valueOf(5361L))) {
            responseObj.put("isAuthorized", false);
            ClientUtil.writeJSONResponse(response, responseObj);
            return;
        }
        Locale locale = request.getLocale();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
        String params = request.getParameter("params");
        JSONObject requestObj = new JSONObject(params);
        responseObj = ADMPExternalHCMImpl.updateHCMNamingFormat(requestObj, rb);
        ClientUtil.writeJSONResponse(response, responseObj);
    }

    /**
    * This method is used to delete naming formats of HR adaptors
    * 
    * @param request
    * @param response
    * @throws Exception 
    */
    public void deleteHCMNamingFormat(HttpServletRequest request, HttpServletResponse response) throws Exception {
        Locale locale = request.getLocale();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
        JSONObject responseObj = new JSONObject();
        if (!ClientAuthorizationUtil.isAuthorized(request, Long.valueOf(5361L))) {
            responseObj.put("isAuthorized", false);
            ClientUtil.writeJSONResponse(response, responseObj);
            return;
        }
        String params = request.getParameter("params");
        JSONObject requestObj = new JSONObject(params);
        responseObj = ADMPExternalHCMImpl.deleteHCMNamingFormat(requestObj, rb);
        ClientUtil.writeJSONResponse(response, responseObj);
    }

    public void saveCustomAuthConfig(HttpServletRequest request, HttpServletResponse response) throws Exception{

        JSONObject responseObj = new JSONObject();
        if (!ClientAuthorizationUtil.isAuthorized(request, Long.valueOf(5361L)) && !ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.WEBHOOK_ACTION_ID)) {
            responseObj.put("isAuthorized", false);
            ClientUtil.writeJSONResponse(response, responseObj);
            return;
        }
        Locale locale = request.getLocale();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
        String params = request.getParameter("params");
        JSONObject requestObj = new JSONObject(params);
        responseObj = ADMPExternalHCMUtil.saveAuthDetails(requestObj, rb);
        ClientUtil.writeJSONResponse(response, responseObj);
    }

    public void customHCMRemoveClientCertificate(HttpServletRequest request, HttpServletResponse response) throws Exception {

        JSONObject responseObj = new JSONObject();
        if (!ClientAuthorizationUtil.isAuthorized(request, Long.valueOf(5361L))) {
            responseObj.put("isAuthorized", false);
            ClientUtil.writeJSONResponse(response, responseObj);
            return;
        }
        String appid = request.getParameter("appid");

        String status = ADMPExternalHCMUtil.deleteCertDetails(appid);
        responseObj.put("status", status);
        ClientUtil.writeJSONResponse(response, responseObj);

    }

     /**
     * Store the certificate file for the app
     * @param request
     * @param response
     */
    public void customHCMCertUpload(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String status = "success";
        JSONObject obj = new JSONObject();
        JSONObject responseObj = new JSONObject();
        UploadedFileItem uploadedFileItem = null;
        File f = null;
        try {
            String fileName = null;
            Locale locale = request.getLocale();
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
            String appid = request.getParameter("appid");
            String passPhrase = request.getParameter("passPhrase");

            ArrayList<UploadedFileItem> filesList = (ArrayList) ((SecurityRequestWrapper)request).getMultipartParameters("CERT_FILE");
            uploadedFileItem = filesList.get(0);
            f = uploadedFileItem.getUploadedFile();
            fileName = uploadedFileItem.getFileName();

            if (fileName != null) {

                String certPath = storeFile(fileName, f);

                if (certPath.equals("error")) {
                    status = "error";
                }
                else {
                    obj.put("certFile", certPath);
                }
            } else {
                logg.log(Level.INFO, "cert file not found");
            }
            filesList = (ArrayList) ((SecurityRequestWrapper)request).getMultipartParameters("KEY_FILE");
            uploadedFileItem = filesList.get(0);
            f = uploadedFileItem.getUploadedFile();
            fileName = uploadedFileItem.getFileName();

            if (fileName != null) {

                String keyPath = storeFile(fileName, f);

                if (keyPath.equals("error")) {
                    status = "error";
                }
                else {
                    obj.put("keyFile", keyPath);
                }
            } else {
                status = "error";
                logg.log(Level.INFO, "key file not found");
            }

            if (!status.equals("error")) {
                status = ADMPExternalHCMUtil.saveCertPath(obj, appid, passPhrase);
            }
        } catch (Exception ex) {
            status = "error";
            logg.log(Level.INFO, "admp.admin.integrations.error_saving_cert_details");
            ex.printStackTrace();
        }
        responseObj.put("status", status);
        ClientUtil.writeJSONResponse(response, responseObj);
    }

    public static String storeFile(String fileName, File formfile) throws Exception {
        String certDir = System.getProperty("server.home") + File.separator + SSLHandler.DEFAULT_CERTIFICATE_DIR + File.separator;;

        FileOutputStream fout = null;
        File saveFile = null;
        FileInputStream fileInputStream = null;
        try {
            if (!ClientUtil.isValidFileName(fileName)) {
                throw new Exception("Invalid File Name");
            }

            fileInputStream = new FileInputStream(formfile);
            InputStream fileInput = fileInputStream;

            byte[] file = new byte[fileInput.available()];
            fileInput.read(file);

            File saveDir = new File(certDir);

            if (!saveDir.exists()) {
                saveDir.mkdirs();
            }
            saveFile = new File(certDir + fileName);
            fout = new FileOutputStream(saveFile);
            fout.write(file);
            return saveFile.getAbsolutePath();
        } catch (FileNotFoundException ex) {
            logg.log(Level.INFO, "Exception while storing the certificate");
            ex.printStackTrace();
            return "error";
        } catch (IOException ex) {
            logg.log(Level.INFO, "Exception while storing the certificate");
            ex.printStackTrace();
            return "error";
        } finally {
            if (fileInputStream != null) {
                fileInputStream.close();
            }
            if (fout != null) {
                fout.close();
            }
        }
    }

    /**
     * This method is used to get the field and value mappings in Datasource Report
     *
     * @param request
     * @param response
     */
    public void getDatasourceTableLayoutDetails(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject responseObj = new JSONObject();
        if (!ClientAuthorizationUtil.isAuthorized(request, AutomationConstants.MGMT_AUTOMATION_ACTION_ID)) {
            responseObj.put("isAuthorized", false);
            ClientUtil.writeJSONResponse(response, responseObj);
            return;
        }
        HttpSession session = request.getSession();
        Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
        Locale locale = request.getLocale();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
        String params = request.getParameter("params");
        JSONObject requestObj = new JSONObject(params);
        responseObj = ADMPExternalDSHistoryReportUtil.getDatasourceTableLayoutDetails(requestObj, loginId, rb);
        ClientUtil.writeJSONResponse(response, responseObj);
    }

        /**
     * this function is used get the layout details for the datasource history report.
     *
     * @param request
     * @param response
     * @throws Exception
     */
    public void getDatasourceHistoryReportDetails(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject responseObj = new JSONObject();
        if (!ClientAuthorizationUtil.isAuthorized(request, AutomationConstants.MGMT_AUTOMATION_ACTION_ID)) {
            responseObj.put("isAuthorized", false);
            ClientUtil.writeJSONResponse(response, responseObj);
            return;
        }
        HttpSession session = request.getSession();
        Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
        Locale locale = request.getLocale();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
        String params = request.getParameter("params");
        JSONObject requestObj = new JSONObject(params);
        responseObj = ADMPExternalDSHistoryReportUtil.getDatasourceHistoryReportDetails(requestObj, loginId, rb);
        ClientUtil.writeJSONResponse(response, responseObj);
    }

    public void getAutomationRecordTableLayoutDetails(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject responseObj = new JSONObject();

    
        if (!ClientAuthorizationUtil.isAuthorized(request, AutomationConstants.MGMT_AUTOMATION_ACTION_ID)) {
            responseObj.put("isAuthorized", false);
            ClientUtil.writeJSONResponse(response, responseObj);
            return;
        }
        
        HttpSession session = request.getSession();
        Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
        Locale locale = request.getLocale();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
        String params = request.getParameter("params");
        JSONObject requestObj = new JSONObject(params);
        responseObj = ADMPExternalDSHistoryReportUtil.getAutomationRecordTableLayoutDetails(requestObj, loginId, rb);
        ClientUtil.writeJSONResponse(response, responseObj);
    }

    public void getAutomationDetailsForConfigId(HttpServletRequest request,
            HttpServletResponse response)
            throws Exception
    {
        JSONObject responseObj = new JSONObject();

        if (!ClientAuthorizationUtil.isAuthorized(request, AutomationConstants.MGMT_AUTOMATION_ACTION_ID)) {
            responseObj.put("isAuthorized", false);
            ClientUtil.writeJSONResponse(response, responseObj);
            return;
        }

        //get login id
        HttpSession session = request.getSession();
        Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");

        //get adventnet resource bundle
        Locale locale = request.getLocale();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);

        //get the params and prepare the json
        String params = request.getParameter("params");
        JSONObject requestObj = new JSONObject(params);

        responseObj = ADMPExternalDSHistoryReportUtil.getAutomationDetailsForConfigId(requestObj, loginId, rb);

        ClientUtil.writeJSONResponse(response, responseObj);
    }

    public void exportReport(HttpServletRequest request,
            HttpServletResponse response)
            throws Exception
    {

        JSONObject responseObj = new JSONObject();

        if (!ClientAuthorizationUtil.isAuthorized(request, AutomationConstants.MGMT_AUTOMATION_ACTION_ID)) {
            responseObj.put("isAuthorized", false);
            ClientUtil.writeJSONResponse(response, responseObj);
            return;
        }

        //get login id
        HttpSession session = request.getSession();
        Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");

        //get adventnet resource bundle
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);

        //get the report id and format from request
        Long reportId = Long.valueOf(request.getParameter("reportId"));
        String format = request.getParameter("format");

        //create obj of ExportExternalDSHistoryReport class and handover request control to it
        ExportExternalDSHistoryReport reportClass = new ExportExternalDSHistoryReport();
        reportClass.exportDataSourceHistoryReport(reportId, format, loginId, response, request, rb);

    }

    public void deleteExistingSearchAndDisplayColumns(String tableName, int objectId, AdventNetResourceBundle rb)
            throws Exception
    {
        try {
            sIMFLogger.log(Level.INFO, "Deleting existing values in - ", tableName);
            DeleteQuery deleteQuery = new DeleteQueryImpl(tableName);
            Criteria criteria = new Criteria(Column.getColumn(tableName, "SEARCH_PROFILE_ID"), SearchProfileConstants.REST_API_SEARCH_PROFILE_ID, 0);
            criteria = criteria.and(Column.getColumn(tableName, "OBJECT_ID"), objectId, 0);
            deleteQuery.setCriteria(criteria);
            CommonUtil.getPersistence().delete(deleteQuery);
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception(rb.getString("admp.mgmt.gpo_mgmt_some_err_occ"));
        }
    }

    public void getAttributeDetails(JSONObject attribIdVsAttribLdapName, JSONObject attribIdVsAttribDispName, JSONArray columns)
    {
        try {
            String[] attribIds = FcJSONUtility.getStringArray(columns);
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(ReportsUtil.ADSM_ATTRIBUTE_DETAILS));
            selectQuery.addSelectColumn(Column.getColumn(ReportsUtil.ADSM_ATTRIBUTE_DETAILS, "ATTRIB_LDAP_NAME"));
            selectQuery.addSelectColumn(Column.getColumn(ReportsUtil.ADSM_ATTRIBUTE_DETAILS, "ATTRIB_DISP_NAME"));
            selectQuery.addSelectColumn(Column.getColumn(ReportsUtil.ADSM_ATTRIBUTE_DETAILS, "ATTRIB_ID"));
            Criteria criteria = new Criteria(Column.getColumn(ReportsUtil.ADSM_ATTRIBUTE_DETAILS, "ATTRIB_ID"), attribIds, 8);
            selectQuery.setCriteria(criteria);
            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);

            if (dataObject == null || dataObject.isEmpty()) {
                return;
            }
            Iterator it = dataObject.getRows(ReportsUtil.ADSM_ATTRIBUTE_DETAILS);
            while (it.hasNext()) {
                Row row = (Row) it.next();
                String attribId = String.valueOf(row.get("ATTRIB_ID"));
                attribIdVsAttribLdapName.put(attribId, (String) row.get("ATTRIB_LDAP_NAME"));
                attribIdVsAttribDispName.put(attribId, (String) row.get("ATTRIB_DISP_NAME"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void addNewSearchAndDisplayColumns(String tableName, int objectId, JSONArray columns, AdventNetResourceBundle rb)
            throws Exception
    {
        try {
            sIMFLogger.log(Level.INFO, "Adding new configuration values for rest api in table - ", tableName);
            DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
            JSONObject attribIdVsAttribLdapName = new JSONObject();
            JSONObject attribIdVsAttribDispName = new JSONObject();
            getAttributeDetails(attribIdVsAttribLdapName, attribIdVsAttribDispName, columns);
            for (int i = 0; i < columns.length(); i++) {
                Row row = new Row(tableName);
                row.set("SEARCH_PROFILE_ID", 8);
                row.set("OBJECT_ID", objectId);
                row.set("ATTRIB_ID", columns.get(i));
                row.set("ATTRIB_LDAP_NAME", attribIdVsAttribLdapName.get(columns.getString(i)));
                row.set("ATTRIB_DISP_NAME", attribIdVsAttribDispName.get(columns.getString(i)));
                if (tableName.equalsIgnoreCase("ADSMSPSearchColumns")) {
                    String ldapCriteria = "(" + attribIdVsAttribLdapName.getString(columns.getString(i)) + "=%searchString%)";
                    row.set("LDAP_CRITERIA", ldapCriteria);
                }
                row.set("PRIORITY", i + 1);
                dataObject.addRow(row);
            }
            CommonUtil.getPersistence().add(dataObject);
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception(rb.getString("admp.mgmt.gpo_mgmt_some_err_occ"));
        }
    }

    public JSONObject saveConfiguraion(int objectId, JSONArray searchColumns, JSONArray displayColumns, AdventNetResourceBundle rb)
    {
        JSONObject message = new JSONObject();
        try {
            sIMFLogger.log(Level.INFO, "saving configuration of rest api for object id - ", objectId);
            deleteExistingSearchAndDisplayColumns("ADSMSPSearchColumns", objectId, rb);
            deleteExistingSearchAndDisplayColumns("ADSMSPDisplayColumns", objectId, rb);
            addNewSearchAndDisplayColumns("ADSMSPSearchColumns", objectId, searchColumns, rb);
            addNewSearchAndDisplayColumns("ADSMSPDisplayColumns", objectId, displayColumns, rb);
            message.put("status", "success");
            message.put("statusMessage", rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.successfully_saved"));
        } catch (Exception e) {
            message.put("status", "error");
            message.put("statusMessage", e.getMessage());
        }
        return message;
    }

    public void saveRestApiConfiguration(HttpServletRequest request,
            HttpServletResponse response)
            throws Exception
    {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
        JSONObject responseObj = new JSONObject();
        String params = request.getParameter("params");
        JSONObject requestObj = new JSONObject(params);
        int objectId = requestObj.getInt("objectId");
        JSONArray searchColumns = requestObj.getJSONArray("searchColumns");
        JSONArray displayColumns = requestObj.getJSONArray("displayColumns");
        responseObj = saveConfiguraion(objectId, searchColumns, displayColumns, rb);
        ClientUtil.writeJSONResponse(response, responseObj);
    }

    public void isValidDateTimeFormat(HttpServletRequest request,
            HttpServletResponse response)
            throws Exception
    {

        JSONObject responseObj = new JSONObject();

        if (!ClientAuthorizationUtil.isAuthorized(request, AutomationConstants.MGMT_AUTOMATION_ACTION_ID)) {
            responseObj.put("isAuthorized", false);
            ClientUtil.writeJSONResponse(response, responseObj);
            return;
        }

        String dateTimeFormat = request.getParameter("dateTimeFormat");
        responseObj.put("isValidFormat", DateTimeUtil.isValidDateTimeFormat(dateTimeFormat));
        ClientUtil.writeJSONResponse(response, responseObj);

    }

    public void getCustomAuthWebhookData(HttpServletRequest request, HttpServletResponse response) throws Exception {

        JSONObject responseObj = new JSONObject();

        String appId = request.getParameter("appId");
        Locale locale = request.getLocale();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
        
        responseObj.put("isEnvVarActionAuthorized", true);
        if (!ClientAuthorizationUtil.isAuthorized(request, Long.valueOf(5361L)) && !ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.WEBHOOK_ACTION_ID)) {
            responseObj.put("isAuthorized", false);
            ClientUtil.writeJSONResponse(response, responseObj);
            return;
        }

        Hashtable customConfigDetails = ADMPExternalHCMUtil.getCustomHRAccountDetails(new JSONObject().put("appid", appId),rb,false,true);
        
        responseObj.put("customConfigDetails", FcJSONUtility.mapToJSONObject(customConfigDetails));

        ClientUtil.writeJSONResponse(response, responseObj);
    }

    public void getCSVDetails(HttpServletRequest request,
            HttpServletResponse response)
        throws Exception
    {
        JSONObject responseObj = new JSONObject();
        try {
            Long actionId = 5361L;
            if (!ClientAuthorizationUtil.isAuthorized(request, actionId)) {
                responseObj.put("isAuthorized", false);
                response.setContentType("application/json");
                ClientUtil.writeJSONResponse(response, responseObj);
                return;
            }
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            
            Long appID = ADMPExternalHCMUtil.getAppIdForHCM("integratedCSV");
            Long instanceID = ADMPExternalHCMUtil.getInstanceId(appID);
            
            LinkedHashMap<Long,String> webhookIdVsURL = ADMPExternalHCMUtil.getAvailableWebhookDetails(appID);
            JSONArray settingsList = new JSONArray();
            if(!webhookIdVsURL.isEmpty()) {
                String missingFile = "";
                int index = 1;
                for(Long webhookID : webhookIdVsURL.keySet()){
                    JSONObject detail = new JSONObject();
                    String csvPath = webhookIdVsURL.get(webhookID);
                    String identifier = "CSV "+index++;
                    detail.put("identifier", identifier);
                    detail.put("webhookID",webhookID);
                    detail.put("path",csvPath);
                    detail.put("oldPath", csvPath);
                    settingsList.put(detail);

                    File file = new File(csvPath);

                    if(!file.exists()) {
                        if(missingFile.isEmpty()) {
                            missingFile += identifier;
                        } else {
                            missingFile += ", "+identifier;
                        }
                    }
                }
                if(!missingFile.isEmpty()){
                    responseObj.put("fileStatus", "warning");
                    responseObj.put("fileStatusMessage", ADMPEncoder.encodeHTML(MessageFormat.format(rb.getString("admp.admin.integraton.csv.csv_files_missing"),missingFile)));
                }
            }
            
            
             Boolean isMgmtAutomationActionAuthorized = ClientAuthorizationUtil.isAuthorized(request, AutomationConstants.MGMT_AUTOMATION_ACTION_ID);
             
            JSONArray inputConfigs = 
                    ADMPExternalHCMUtil.getInputConfigs(instanceID, ADMPExternalHCMUtil.getExternalAppName(appID), rb, isMgmtAutomationActionAuthorized);
            
            boolean isAppIntegrationEnabled = ADMPAPIUtil.isAppIntegrationEnabled("integratedCSV");
            Boolean csvConfigured = !settingsList.isEmpty();
            
            JSONObject ldapAttrList = DBDataSourceUtil.getLdapAttrList();
            responseObj.put("ldapAttrList", ldapAttrList);
            responseObj.put("IS_ENABLED", isAppIntegrationEnabled);
            responseObj.put("APP_ID", appID);
            responseObj.put("APP_INSTANCE_ID", instanceID);
            responseObj.put("inputConfigs", inputConfigs);
            responseObj.put("CSV_CONFIGURED", csvConfigured);
            if(csvConfigured){
            responseObj.put("settingsList", settingsList);
            }
            ClientUtil.writeJSONResponse(response, responseObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void saveCSVDetails(HttpServletRequest request,
            HttpServletResponse response)
        throws Exception
    {
        JSONObject responseObj = new JSONObject();
        try {
            Boolean isAuthorized = ClientAuthorizationUtil.isAuthorized(request, Long.valueOf(5361L));
            
            if(!isAuthorized) {
                responseObj.put("isAuthorized", false);
                ClientUtil.writeJSONResponse(response, responseObj);
                return;
            }
            Locale locale = request.getLocale();
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);          
            String operation = request.getParameter("operation");
                       
            Long appID = Long.parseLong(request.getParameter("appID"));
            Long appInstanceID = Long.parseLong(request.getParameter("appInstanceID"));
            JSONObject settings = new JSONObject(request.getParameter("settings"));
            String path = settings.getString("path");
            path = path.trim();
            if ( !CommonUtil.isValidStoragePath(path)) {
                responseObj = new JSONObject();
                responseObj.put("status","error" );
                responseObj.put("statusMessage", rb.getString("admp.reports.special_char_validation"));
                ClientUtil.writeJSONResponse(response, responseObj);
                return;
            }
            if(operation.equalsIgnoreCase("save")){
                path = path.replace("/", File.separator);
                if(path.matches("^[A-Za-z]:$"))
                {
                    path = path + File.separator;
                }
                Long webhookID = settings.getLong("webhookID");
                if(!ADMPExternalHCMUtil.isDuplicateURL(path)) {
                    Hashtable csvColumnDeails = CSVDataSourceUtil.validateCSVAndGetColumns(path,rb);
                    if(((String)csvColumnDeails.get("statusMessage")).equalsIgnoreCase("success")) {
                        
                        if(webhookID != null && webhookID == -1) {
                            webhookID = CSVDataSourceUtil.addCSVAsWebhook(appID,path);
                            if(webhookID != 0){
                                JSONObject columnNameVsDataTypeDetails = (JSONObject) csvColumnDeails.get("columnVSDataType");
                                CSVDataSourceUtil.saveColumnDetails(appInstanceID, webhookID, columnNameVsDataTypeDetails);
                                responseObj.put("status","success" );
                                responseObj.put("statusMessage", rb.getString("admp.admin.integration.csv.saved_successfully"));
                            }else{
                                responseObj.put("status", "error");
                                responseObj.put("statusMessage", rb.getString("admp.admin.integration.csv.saved_failed"));
                            }
                        }else{
                            responseObj.put("status", "error");
                            responseObj.put("statusMessage", rb.getString("admp.admin.integration.csv.saved_failed"));
                        }
                    }else {
                        String errorMessage = (String) csvColumnDeails.get("statusMessage");
                        if(errorMessage.equalsIgnoreCase("admp.orchestration.provide_valid_folder_path") && path.startsWith("\\\\")){
                            errorMessage = "admp.workflow.robo_requester.history.file_not_found";
                        }
                        responseObj.put("statusMessage", rb.getString(errorMessage));
                        responseObj.put("status", "error");
                    }
                }else{
                    responseObj.put("status", "error");
                    responseObj.put("statusMessage", rb.getString("admp.admin.integration.csv.duplicate_csv_path"));
                }
            }else if(operation.equalsIgnoreCase("update")){
                path = path.replace("/", File.separator);
                if(path.matches("^[A-Za-z]:$"))
                {
                    path = path + File.separator;
                }
                try {
                    CSVDataSourceUtil.getCSVFiles(path);
                } catch (Exception ex) {
                    responseObj = new JSONObject();
                    responseObj.put("status", "error");
                    String errorMessage = ex.getMessage();
                    if(errorMessage.equalsIgnoreCase("admp.orchestration.provide_valid_folder_path") && path.startsWith("\\\\")){
                        errorMessage = "admp.workflow.robo_requester.history.file_not_found";
                    }
                    responseObj.put("statusMessage", rb.getString(errorMessage));
                    ClientUtil.writeJSONResponse(response, responseObj);
                    return;
                } 
                Long webhookID = settings.getLong("webhookID");
                DataObject dataObject = CommonUtil.getPersistence().get("ADSMWebHooks", new Criteria(Column.getColumn("ADSMWebHooks", "URL"), path, 0));
                if (!dataObject.isEmpty()) {                
                    Row webhookRow = dataObject.getFirstRow("ADSMWebHooks");
                    Long id = webhookRow.getLong("WEBHOOK_ID");            
                    if (!id.equals(webhookID)) {
                        responseObj = new JSONObject();
                        responseObj.put("status", "error");
                        responseObj.put("statusMessage", rb.getString("admp.admin.integration.csv.duplicate_csv_path"));
                        ClientUtil.writeJSONResponse(response, responseObj);
                        return;
                    }            
                }
                
                responseObj = CSVDataSourceUtil.canProceedToUpdateCSV(path,webhookID,rb);
                if(((String)responseObj.get("status")).equalsIgnoreCase("success")){
                    responseObj = CSVDataSourceUtil.checkAndUpdateCSVColumns(webhookID,appInstanceID,path,rb);
                    if(((String)responseObj.get("status")).equalsIgnoreCase("success")){
                        ADMPExternalHCMUtil.updateWebhookURL(webhookID,path);
                        responseObj = new JSONObject();
                        responseObj.put("status", "success");
                        responseObj.put("statusMessage", rb.getString("admp.admin.integration.csv.update_success"));
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        ClientUtil.writeJSONResponse(response, responseObj);
    }

	/*************************** CSV INTEGRATION **********************************/

	public void deleteCSVDetails(HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		AdventNetResourceBundle rb=ResourceBundleMgr.getInstance().getBundle(request);
		JSONObject responseObj = new JSONObject();
		
		try {
			Boolean isAuthorized = ClientAuthorizationUtil.isAuthorized(request, Long.valueOf(5361L));
	
	        if (!isAuthorized) {
	            responseObj.put("isAuthorized", false);
	            ClientUtil.writeJSONResponse(response, responseObj);
	            return;
	        }
	        
	        String params = request.getParameter("params");
	        JSONObject requestObj = new JSONObject(params);
	        JSONObject status = ADMPExternalHCMUtil.deleteCustomEndpointConfig(requestObj, rb);
	        String statusMsg = status.getString("message");

	        if (statusMsg.equalsIgnoreCase("success")) {
	        	
	        	String webhookId = String.valueOf(requestObj.get("webhookId"));
	            DeleteQuery deleteQuery = new DeleteQueryImpl("ADSMExternalAppNamingFormat");
	            deleteQuery.setCriteria(new Criteria(Column.getColumn("ADSMExternalAppNamingFormat", "WEBHOOK_IDS"), new String[] {webhookId}, 8));
	            
	            CommonUtil.getPersistence().delete(deleteQuery);

	            responseObj.put("status", "success");
	            responseObj.put("statusMessage", rb.getString("admp.admin.integrations.csv.csv_deleted_successful"));

	        } else {
	        	
	            responseObj.put("status", "error");
	            JSONArray usedElems = status.getJSONArray("mappingUsedInArray");
	            statusMsg = usedElems.getString(0);
	            for (int i = 1; i < usedElems.length(); i++) {
	                statusMsg += ", ";
	                statusMsg += usedElems.getString(i);
	            }
	            statusMsg = MessageFormat.format(rb.getString("admp.admin.integrations.csv.csv_cannot_be_delete"), statusMsg);
	            responseObj.put("statusMessage", ADMPEncoder.encodeHTML(statusMsg));
	        }

        	} catch (Exception ex) {
	            responseObj.put("status", "error");
	            responseObj.put("statusMessage", rb.getString("admp.admin.integrations.csv.csv_deleted_unsuccessful"));
	            ex.printStackTrace();
        	}

	        response.setContentType("application/json");
	        PrintWriter writer = response.getWriter();
	        writer.print(responseObj.toString());
	        writer.close();
	
	}

	public void getCSVConfigurationSettings(HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		request.getSession();
		JSONObject responseObj = new JSONObject();
		Locale locale = request.getLocale();
	
		String status = "success";
		String statusMessage = "";
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
		
		if (!ClientAuthorizationUtil.isAuthorized(request, Long.valueOf(5361L))) {
	        responseObj.put("isAuthorized", false);
	        ClientUtil.writeJSONResponse(response, responseObj);
	        return;
	    }
		
		String params = request.getParameter("params");
	    JSONObject requestObj = new JSONObject(params);
	    
	    Long appID = Long.parseLong((String) requestObj.get("appid"));
	    Long appInstanceID = requestObj.getLong("appInstanceId");
	    
	    String path = "";
	    Long webhookID = 0L;
	    
	    JSONArray csvList = CSVDataSourceUtil.getCSVList(appID);
	    
	    if (!csvList.isEmpty()) {
	    	webhookID = csvList.getJSONObject(0).getLong("value");
	    	path = csvList.getJSONObject(0).getString("label");
        }
	    
	    CSVDataSourceUtil.checkAndUpdateCSVColumns(webhookID, appInstanceID, null, rb);
	    
	    JSONArray macros = new JSONArray();
	    JSONArray tempAttribList = ADMPExternalHCMUtil.getColumnDetails(webhookID, macros);
	    HashSet<String> availableColumns = new HashSet<String>(); 
	    
	    try {
	    	availableColumns = CSVDataSourceUtil.getCSVColumnsFromFile(path, rb);
	    }  catch (FileNotFoundException fnfe) {
		    fnfe.printStackTrace();
		    status = "warning";
			statusMessage =  fnfe.getMessage();
	    } catch (Exception ex) {
	    	ex.printStackTrace();
	    	status="error";
        	statusMessage =  rb.getString("admp.mgmt.gpo_mgmt_some_err_occ");
	    }
	    
	    JSONArray attribList = new JSONArray();
	    for(Object obj : tempAttribList) {
	    	
	    	JSONObject  attrObj = (JSONObject)obj;
	    	String columnName = attrObj.getString("label");
	    	
	    	if(availableColumns.contains(columnName)) {
	    		attribList.put(attrObj);
	    	}
	    }
	    
	    JSONArray namingFormatList = ADMPExternalHCMUtil.getHCMNamingFormatDetails(appInstanceID);
	    
	    for(int i = 0; i < csvList.length(); i++) {
	    	
	    	JSONObject csvJSON = (JSONObject)csvList.get(i);
	    	String label = csvJSON.getString("label");
	    	
	    	label = "CSV " + (i+1) +" - "+ label;
	    	csvJSON.put("label",  label);
	    }
	    
	    responseObj.put("namingFormatList", namingFormatList);
	    responseObj.put("webhookID", webhookID);
	    responseObj.put("attribList", attribList);
	    responseObj.put("csvList", csvList);
	    responseObj.put("inboundWebhookMacros", ADMPExternalHCMUtil.getInboundWebhookMacros(appID, rb));
	    responseObj.put("status", status);
	    responseObj.put("statusMessage", ADMPEncoder.encodeHTML(statusMessage));
	    
	    ClientUtil.writeJSONResponse(response, responseObj);
	}

	/**
	 * Writes a JSON object containing details of LDAP attribute mapping of CSV and unique attribute mapping to CSV attribute. 
	 */
	public void getCSVConfigAttrMapping(HttpServletRequest request, HttpServletResponse response) throws Exception {

			Locale locale = request.getLocale();
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
			
			JSONObject responseObj = new JSONObject();
			if(!ClientAuthorizationUtil.isAuthorized(request,Long.valueOf(5361L))) {
				responseObj.put("isAuthorized", false);
				ClientUtil.writeJSONResponse(response, responseObj);
				return;
			}
			
			String params = request.getParameter("params");
			JSONObject requestObj = new JSONObject(params);
			
			Long appID = Long.valueOf((String) requestObj.get("appid"));
		    Long appInstanceID = requestObj.getLong("appInstanceId");
		    String action = requestObj.getString("action");
		    
		    String status = "success";
		    String statusMessage = "";
		    
			if (action.equalsIgnoreCase("edit")) {
				
				try {
					Long configId = (long) (Integer) requestObj.get("configId");
					Criteria crit = new Criteria(Column.getColumn("ADSMExternalAppConfigurations", "CONFIG_ID"), configId, 0);
					
					Row row = CommonUtil.getPersistence().get("ADSMExternalAppConfigurations", crit).getFirstRow("ADSMExternalAppConfigurations");
					
					if (row != null) {
						responseObj.put("configId", configId);
						responseObj.put("configName", (String) row.get("CONFIG_NAME"));
						responseObj.put("configDesc", (String) row.get("CONFIG_DESCRIPTION"));
						responseObj.put("automationCategory", row.get("AUTOMATION_CATEGORY").toString());
		 
						JSONArray csvList = CSVDataSourceUtil.getCSVList(appID);
						Long webhookID = ADMPExternalHCMUtil.getWebhookID((Integer) requestObj.get("configId"));
						String path = "";
					    for(int i=0 ; i<csvList.length() ; i++) {
					    	JSONObject csvJSON = (JSONObject)csvList.get(i);
					    	String label = csvJSON.getString("label");
					    	Long value = csvJSON.getLong("value");
					    	if(value.equals(webhookID)) {
					    		path = label;
					    	}
					    	label = "CSV " + (i+1) +" - "+ label;
					    	csvJSON.put("label",  label);
					    }
					    if(path.isEmpty()) {
					    	path = ADMPExternalHCMUtil.getWebhookURL(webhookID);
					    }
					    responseObj.put("webhookID", webhookID);
					    
						//Unique identifier attribute config
						String mappingAttributeName = ADMPExternalHCMUtil.getMatchingAttribute(configId);
						CSVDataSourceUtil.checkAndUpdateCSVColumns(webhookID, appInstanceID, null, rb);
						
						JSONArray macros = new JSONArray();
						JSONArray tempAttribList = ADMPExternalHCMUtil.getColumnDetails(webhookID, macros);
						HashSet<String> availableColumns = new HashSet<String>(); 
						
						try {
							availableColumns = CSVDataSourceUtil.getCSVColumnsFromFile(path, rb);
					    }  catch (FileNotFoundException fnfe) {
						    fnfe.printStackTrace();
						    status = "warning";
							statusMessage =  fnfe.getMessage();
					    } catch (Exception ex) {
					    	ex.printStackTrace();
					    	status="error";
				        	statusMessage =  rb.getString("admp.mgmt.gpo_mgmt_some_err_occ");
					    }
						JSONArray matchingAttribList = new JSONArray();
						JSONArray attribList = new JSONArray();
						
						for (Object obj : tempAttribList) {
							JSONObject attrObj = (JSONObject) obj;
							String columnName = attrObj.getString("label");
							
							if(availableColumns.contains(columnName)) {
								attribList.put(attrObj);
							}
							if (mappingAttributeName.equalsIgnoreCase(columnName) && CSVDataSourceUtil.isColumnsExistsInFile(path, columnName, rb)) {
								JSONObject matchingObj = new JSONObject();
								matchingObj.put("mappingAttrName", mappingAttributeName);
								matchingObj.put("mappingAttribId", attrObj.getLong("value"));
								matchingObj.put("webhookId", webhookID);
								matchingAttribList.put(matchingObj);
							}
						}
						responseObj.put("attribList", attribList);
						responseObj.put("matchingAttrList", matchingAttribList);
						
						//LDAP mapping config
						boolean isMappedColumnsMissing=false;
						JSONArray columnMappings = ADMPExternalHCMUtil.getColumnMappings(configId);
						
						for(int index = 0; index < columnMappings.length(); index++) {
							
							JSONObject mapObj = columnMappings.getJSONObject(index);
							String dbColumnName = mapObj.getString("customHRColumnName");
							boolean isCustom = mapObj.getBoolean("isCustom");
							
							/**
			        		 * Check for previously mapped database columns in the available columns.
			        		 * If not found, then set isMappedColumnsMissing to display the warning message
			        		 */
				        	if (!isCustom && !availableColumns.contains(dbColumnName)) {
				        		isMappedColumnsMissing=true;
				        		mapObj.put("customHRColumnName", rb.getString("admp.admin.integ.hcm_namingFormat_select"));
				        	}
						}
						responseObj.put("columnMappings", columnMappings);
						
						JSONArray namingFormatList = ADMPExternalHCMUtil.getHCMNamingFormatDetails(appInstanceID);
						responseObj.put("namingFormatList", namingFormatList);
						
						responseObj.put("csvList", csvList);
						
						if (matchingAttribList.isEmpty() && status.equalsIgnoreCase("success")) {
							status = "warning";
		                    statusMessage = MessageFormat.format(rb.getString("admp.admin.integration.csv.warning.unique_attribute_modified"), mappingAttributeName);
						}
						else if(isMappedColumnsMissing && status.equalsIgnoreCase("success")){
							status = "warning";
			                statusMessage = rb.getString("admp.admin.integration.csv.warning.ldap_mapping_modified");
						}
		                
					} else {
						status = "error";
		                statusMessage =  rb.getString("admp.mgmt.gpo_mgmt_some_err_occ");
		                logg.log(Level.INFO,"Config ID not found in database.....");
					}
					responseObj.put("status", status);
			        responseObj.put("statusMessage", ADMPEncoder.encodeHTML(statusMessage));
					
		 			responseObj.put("inboundWebhookMacros", ADMPExternalHCMUtil.getInboundWebhookMacros(appID, rb));
					
				} catch (Exception e) {
					e.printStackTrace();
					responseObj.put("status", "error");		                
		            responseObj.put("statusMessage", rb.getString("admp.mgmt.gpo_mgmt_some_err_occ"));	
				}
			} else if (action.equalsIgnoreCase("changeCSV")) {
				
				try {
					
					Long webhookID = requestObj.getLong("webhookId");
					
					String path = ADMPExternalHCMUtil.getWebhookURL(webhookID);
					CSVDataSourceUtil.checkAndUpdateCSVColumns(webhookID, appInstanceID, null, rb);
					JSONArray macros = new JSONArray();
					JSONArray tempAttribList = ADMPExternalHCMUtil.getColumnDetails(webhookID, macros);
					HashSet<String> availableColumns = new HashSet<String>();
					
					try {
						availableColumns = CSVDataSourceUtil.getCSVColumnsFromFile(path, rb);
				    }  catch (FileNotFoundException fnfe) {
				        status = "warning";
			        	statusMessage = fnfe.getMessage();
			        	fnfe.printStackTrace();
				    } catch (Exception ex) {
				    	status = "error";
			        	statusMessage = rb.getString("admp.mgmt.gpo_mgmt_some_err_occ");
			        	ex.printStackTrace();
				    }
				    
				    JSONArray attribList = new JSONArray();
					for(Object obj : tempAttribList) {
				    	JSONObject  attrObj = (JSONObject)obj;
				    	String columnName = attrObj.getString("label");
				    	
				    	if(availableColumns.contains(columnName)) {
				    		attribList.put(attrObj);
				    	}
				    }
					
					responseObj.put("attribList", attribList);
					JSONArray namingFormatList = ADMPExternalHCMUtil.getHCMNamingFormatDetails(appInstanceID);
					responseObj.put("namingFormatList", namingFormatList);
					
					responseObj.put("status", status);
			        responseObj.put("statusMessage", ADMPEncoder.encodeHTML(statusMessage));
			        
			        responseObj.put("inboundWebhookMacros", ADMPExternalHCMUtil.getInboundWebhookMacros(appID, rb));
			        
				}
				catch(Exception e) {
					e.printStackTrace();
					responseObj.put("status", "error");
		            responseObj.put("statusMessage", rb.getString("admp.mgmt.gpo_mgmt_some_err_occ"));
				}
			}
			ClientUtil.writeJSONResponse(response, responseObj);
		}

	public void getCSVAttributesDataType(HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		Locale locale = request.getLocale();
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
		JSONObject responseObj = new JSONObject();
		
		if(!ClientAuthorizationUtil.isAuthorized(request, Long.valueOf(5361L))) {
			responseObj.put("isAuthorized", false);
			ClientUtil.writeJSONResponse(response, responseObj);
			return;
		}
		
		String params = request.getParameter("params");
		JSONObject requestObj = new JSONObject(params);
		
		Long webhookID = requestObj.getLong("webhookId");
		Long appInstanceID = requestObj.getLong("appInstanceId");
		String path = requestObj.getString("path");
		
		
		String status = "success";
		String statusMessage = "";
		
		try {
		    ArrayList<String> availableColumns = new ArrayList<String>();
			
			try {
				availableColumns = new ArrayList<String>(CSVDataSourceUtil.getCSVColumnsFromFile(path, rb));
				Collections.sort(availableColumns, String::compareToIgnoreCase);
		    }  catch (FileNotFoundException fnfe) {
		        statusMessage = fnfe.getMessage();
		        status = "warning";
		    } catch (Exception ex) {	    	
		    	ex.printStackTrace();
		    	statusMessage = ex.getMessage();
		    	status = "error";
		    }
			
		    CSVDataSourceUtil.checkAndUpdateCSVColumns(webhookID, appInstanceID, null, rb);
			
		    JSONObject columnVsDataType = ADMPExternalHCMUtil.getParamVsCustomDetails(webhookID, appInstanceID);
			
		    responseObj.put("availableColumns", availableColumns);
			responseObj.put("columnVsDataType", columnVsDataType);
			responseObj.put("status", status);
		    responseObj.put("statusMessage", ADMPEncoder.encodeHTML(statusMessage));
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		ClientUtil.writeJSONResponse(response, responseObj);
	}

	public void saveCSVAttributesDataType(HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		Locale locale = request.getLocale();
		AdventNetResourceBundle rb=ResourceBundleMgr.getInstance().getBundle(locale);
		JSONObject responseObj = new JSONObject();
		
		if(!ClientAuthorizationUtil.isAuthorized(request, Long.valueOf(5361L))) {
			responseObj.put("isAuthorized", false);
			ClientUtil.writeJSONResponse(response, responseObj);
			return;
		}
		
		String params = request.getParameter("params");
		JSONObject requestObj = new JSONObject(params);
		
		Long webhookID = requestObj.getLong("webhookId");
		Long appInstanceID = requestObj.getLong("appInstanceId");
		
		try {
			if (!CSVDataSourceUtil.isWebhookAttributesConfiguredInAutomation(appInstanceID, webhookID)) {
			    JSONObject columnVsDataType = new JSONObject(requestObj.getString("columnVsDataType"));
			    CSVDataSourceUtil.updateColumnDetails(appInstanceID,webhookID, columnVsDataType);
			    CSVDataSourceUtil.checkAndUpdateCSVColumns(webhookID, appInstanceID, null, rb, Boolean.valueOf(true));
		        responseObj.put("status", "success");
		        responseObj.put("statusMessage", rb.getString("admp.admin.integration.csv.column_data_type_save_success"));
			}else {
				responseObj.put("status", "error");
		        responseObj.put("statusMessage", rb.getString("admp.admin.integration.csv.update_csv_attributes_configured_automation"));
			}	
			
		}
		catch(Exception ex){
			ex.printStackTrace();
			responseObj.put("status", "error");
	        responseObj.put("statusMessage", rb.getString("admp.admin.integration.csv.column_data_type_save_failed"));
		}
		ClientUtil.writeJSONResponse(response, responseObj);
	}
}
