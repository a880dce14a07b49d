package com.adventnet.sym.adsm.common.webclient.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import javax.servlet.http.HttpServletRequest;

import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class AddOnIntegration extends DispatchAction {
	
	public static final String[] DEFAULT_APPS_INPUT_CONFIG_TABLE = new String[] {
			"MsSqlInputConfig",
			"OracleInputConfig",
			"BambooHRInputConfig",
			"UltiproInputConfig",
			"WorkdayInputConfig",
			"ZPeopleInputConfig"
	};
	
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
	
}
