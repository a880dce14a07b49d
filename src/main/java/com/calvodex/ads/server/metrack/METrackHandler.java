/*
 * Collects usage, configuration, licensing and update-history data about the running product and
 * the products recorded with it, and returns it as Properties records, mostly in Vectors, for
 * tracking; it also switches a scheduled task and the METrack client on or off.
 * getIntegratedProductsData does the main assembly: it lists removed products first, then builds
 * one record per ADSProductDetails row, then adds a record for the running product itself when it
 * is the parent product. Each record starts from defaults set by initTrackingData, and the set
 * helpers then overwrite keys in the Properties they are given, so the order of calls decides
 * which value wins. Most gatherers catch their own exceptions and log them at INFO on one shared
 * static logger, so a failing source yields defaults, "NA" or a partial result instead of stopping
 * the rest.
 */
package com.calvodex.ads.server.metrack;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.ha.HAHandler;
import com.calvodex.ads.fw.i18n.translation.TranslationUtil;
import com.calvodex.ads.fw.license.LicenseHandler;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.proxy.ProxyHandler;
import com.calvodex.ads.fw.reports.ReportsHandler;
import com.calvodex.ads.fw.reverseproxy.ReverseProxyHandler;
import com.calvodex.ads.fw.roboupdate.RoboUpdateUtil;
import com.calvodex.ads.fw.util.BonitasUpload;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.me.tools.zcutil.METrack;
import com.me.tools.zcutil.ZCUtil;

import java.sql.Connection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class METrackHandler 
{
	/**
	 * Every class method logs here; failures are recorded at INFO with only the exception message,
	 * so stack traces are lost except in getReportsUsage.
	 */
	private static Logger out = Logger.getLogger("ADSLogger");
	
	/**
	 * Looks up the Scheduled_Task row by SCHEDULE_ID, writes ADMIN_STATUS 4 and persists it, then
	 * calls METrack.disable(). If no row matches, nothing changes, and that includes the METrack
	 * toggle; a failure at any step is logged and swallowed, so callers get no signal.
	 */
	public static void disableScheduler(long scheduleId)
	{
		try 
		{
			Criteria c = new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), scheduleId, 0);
			DataObject obj = CommonUtil.getPersistence().get("Scheduled_Task", c);
			if(!obj.isEmpty())
			{
				Row r = obj.getFirstRow("Scheduled_Task");
				r.set("ADMIN_STATUS", 4);
				obj.updateRow(r);
				CommonUtil.getPersistence().update(obj);
				out.log(Level.INFO, "Scheduler Disabled for "+ scheduleId);
				// This runs only after the update call has returned, so an exception from
				// persistence leaves the METrack state untouched.
				METrack.disable();
			}
		} 
		catch (Exception e) 
		{
			out.log(Level.INFO, e.getMessage());
		}
		
	}
	
	/**
	 * Mirror of disableScheduler: the matched row gets ADMIN_STATUS 3 and METrack.enable() follows
	 * only when a row was found and saved.
	 */
	public static void enableScheduler(long scheduleId)
	{
		try 
		{
			Criteria c = new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), scheduleId, 0);
			DataObject obj = CommonUtil.getPersistence().get("Scheduled_Task", c);
			if(!obj.isEmpty())
			{
				Row r = obj.getFirstRow("Scheduled_Task");
				r.set("ADMIN_STATUS", 3);
				obj.updateRow(r);
				CommonUtil.getPersistence().update(obj);
				out.log(Level.INFO, "Scheduler enabled for "+ scheduleId);
				METrack.enable();
			}
		} 
		catch (Exception e) 
		{
			out.log(Level.INFO, e.getMessage());
		}
	}
	
	/**
	 * Turns the proxy JSON into the host/port/username/password Properties the tracking client
	 * expects. It returns null when ProxyHandler reports no proxy.
	 */
	public static Properties getProxySettings()
	{
		JSONObject proxy = ProxyHandler.getProxySettings();
		Properties proxySettings = null;
		try
		{
			if(proxy != null)
			{
				// The object is created before any key is copied, so if a later get throws
				// (SERVER_NAME or PORT missing), the caller gets a partially filled Properties
				// instead of null.
				proxySettings = new Properties();
				proxySettings.put("host", proxy.get("SERVER_NAME"));
				proxySettings.put("port", proxy.get("PORT"));
				// optString gives an empty string when the credential keys are absent, so the
				// username and password entries are always present once host and port succeed.
				proxySettings.put("username", proxy.optString("USER_NAME"));
				proxySettings.put("password", proxy.optString("PASSWORD"));
			}
		}
		catch(Exception e)
		{
			out.log(Level.INFO, e.getMessage());
		}
		return proxySettings;
	}
	
	/**
	 * Builds one record per ADSRUMAudit row, which is the update history. Each row is joined in
	 * memory to its ADSProducts row to get the product name. Only for the update that failed last
	 * does it upload logs and attach a LOGS_URL.
	 */
	static Vector<Properties> getRoboUpdateData() 
	{
		Vector<Properties> adsVec = new Vector<Properties>();
		try
		{
			ADSResourceBundle rb = I18N.getInstance().getBundle();
			String productName = CommonUtil.getProductName();
			// Stays null unless the running product's previous upgrade failed and the failure
			// details carry a BUILD_NO; a null here turns off the log upload below for every row.
			Long lastFailedPPM = null;
			if(RoboUpdateUtil.isPreviousUpgradeFailed(productName))
			{
				JSONObject failedDetails = RoboUpdateUtil.getFailedUpdateDetails(productName);
				if(failedDetails.has("BUILD_NO"))
				{
					lastFailedPPM = failedDetails.getLong("BUILD_NO");
				}
			}
			LicenseHandler.getLicenseDetails();
			MailHandler.getMailSettings();
			SimpleDateFormat dateFormat=new SimpleDateFormat("d MMMMM yyyy aaa HH:mm:ss");
			Column pIDCol = Column.getColumn("ADSProducts", "PRODUCT_ID");
			// Both tables are fetched whole with no criteria, so the product lookup inside the
			// loop is served from this DataObject rather than a query per row.
			DataObject obj = CommonUtil.getPersistence().get(Arrays.asList(new String[]{"ADSRUMAudit","ADSProducts"}), (Criteria)null);
			if(!obj.isEmpty())
			{
				Iterator it = obj.getRows("ADSRUMAudit");
				while(it.hasNext())
				{
					Properties pro = new Properties();
					Row ruRow = (Row) it.next();
					Row pRow = obj.getRow("ADSProducts", new Criteria(pIDCol, ruRow.get("PRODUCT_ID"), 0));
					Date installedOn = new Date((Long)ruRow.get("UPDATED_TIME"));
					String rumProuductName = (String) pRow.get("PRODUCT_NAME");
					Long rumBuildNo = (Long) ruRow.get("BUILD_NO");
					pro.put("PRODUCT_NAME",rumProuductName);
					pro.put("VERSION",(String) ruRow.get("VERSION"));
					pro.put("BUILD_NO",rumBuildNo);
					pro.put("UPDATED_TIME",dateFormat.format(installedOn));
					pro.put("STATUS",ruRow.get("STATUS"));
					pro.put("STATUS_MESSAGE",(String) ruRow.get("STATUS_MESSAGE"));
					// All four conditions must hold. The row's build must equal the failed build,
					// compared as Long values. The row must belong to the running product, matched
					// without regard to case. The logs for that build must not be uploaded yet.
					// Example: if the failed build is 6000, a row for build 6000 of this product
					// gets LOGS_URL on the first run, but once isLogsUploaded(6000) is true it
					// does not.
					if(lastFailedPPM != null && rumBuildNo.compareTo(lastFailedPPM)==0 && productName.equalsIgnoreCase(rumProuductName) && !BonitasUpload.isLogsUploaded(rumBuildNo))
					{
						String fromAddress = rb.getString("ads.common.text.email");
						String toAddress = rb.getString("ads.common.text.email");
						String failedBuildNo = ruRow.get("BUILD_NO").toString();
						String messageContent = "PPM Migration has been failed for the Customer - "+new ZCUtil().getCreatorId();
						String logURL = BonitasUpload.uploadAndGetBonitasURL(fromAddress, toAddress, messageContent, false, failedBuildNo);
						// A failed upload that returns null is recorded as "NA", so the key still
						// appears on the record.
						pro.put("LOGS_URL", logURL != null ? logURL : "NA");
					}
					adsVec.add(pro);
				}
			}
			out.log(Level.INFO,"Robo Update : "+ adsVec);
		}
		catch(Exception e)
		{
			out.log(Level.INFO,e.getMessage());
		}
		return adsVec;
	}
	
	/**
	 * Produces the integrated-products list. Removed products come first, then one record per
	 * ADSProductDetails row, then the parent product's own record. An exception outside the
	 * per-product REST try ends the loop, but the records already added are still returned.
	 */
	static Vector<Properties> getIntegratedProductsData()
	{
		Vector<Properties> adsVec = new Vector<Properties>();
		try
		{
			ADSResourceBundle rb = I18N.getInstance().getBundle();
			setRemovedProducts(adsVec);
        	List reportProducts = ReportsHandler.reportProducts;
			JSONArray reverseProxyConfigArray = ReverseProxyHandler.getAllConfig(null, null);
			// The product filter compares PRODUCT_NAME with the running product's name. The
			// matching ADSProducts rows are fetched together with the details so that getRow below
			// can resolve each product's name without another query.
			Criteria crit = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"), CommonUtil.getProductName(), 1);
			DataObject obj = CommonUtil.getPersistence().get(Arrays.asList(new String[]{"ADSProductDetails","ADSProducts"}), crit);
			if(!obj.isEmpty() && obj.containsTable("ADSProductDetails"))
			{
				Iterator it = obj.getRows("ADSProductDetails");
				while(it.hasNext())
				{
					Properties pro = new Properties();
					// Defaults must be written before any set helper runs: every later call
					// overwrites these keys, and calling it afterwards would wipe the real values.
					initTrackingData(pro);
					Row proDetRow = (Row) it.next();
					Long productId = (Long) proDetRow.get("PRODUCT_ID");
					Row proRow = obj.getRow("ADSProducts", new Criteria(Column.getColumn("ADSProducts", "PRODUCT_ID"), productId, 0));
					String prodName = (String) proRow.get("PRODUCT_NAME");
					pro.put("INTEGRATED_PRODUCT",prodName);
					pro.put("STATUS","INTEGRATED");
					// This branch prefers the product's own GET_METRACK_DATA REST response. Any
					// exception sends the record to the fallback probes: the call itself failing,
					// a missing PRODUCT_DATA or FEATURES_DATA object, or a required key that makes
					// getBoolean/getInt throw. Keys already written by setProductData before the
					// throw stay on the record.
					try 
					{
						RestAPI api = new RestAPI();
						api.execute(productId, "GET_METRACK_DATA", new Properties());
						JSONObject response = api.getResponseJSON();
						setProductData(response.getJSONObject("PRODUCT_DATA"),pro);
						setFeaturesData(response.getJSONObject("FEATURES_DATA"), pro);
					}
					catch(Exception e)
					{
						out.log(Level.INFO, "METrack Data API not supported for productID :"+productId);
						setCentralizedFeaturesData(productId,pro);
					}
					// Click counts are looked up by product name and default to 0 when the tracker
					// JSON lacks the key.
					JSONObject productUsageData = Tracker.productUsageTracker.getClickData(CommonUtil.getProductName(productId.toString()));
					pro.put("JUMP_TO_CLICKS",productUsageData.optInt("JUMPTO_USAGE_COUNT", 0));
					pro.put("APPS_PANE_CLICKS",productUsageData.optInt("APPSPANE_USAGE_COUNT", 0));
					// Report usage is only tracked for products listed in
					// ReportsHandler.reportProducts; others keep the zero defaults from
					// initTrackingData.
					if(reportProducts.contains(prodName))
					{
						setReportData(productId, pro);
					}
					setProductLicenseDetails(productId, pro);
					setDashboardData(productId,pro);
					setReverseProxyDetails(productId, reverseProxyConfigArray, pro);
					adsVec.add(pro);
				}	
			}
			// The parent product describes itself from local data instead of a REST call, and it
			// adds fields the integrated records never carry: SSL uploads, DB changes, language
			// and report customisation, and technician count.
			if(CommonUtil.isParentProduct())
			{
				Properties pro = new Properties();
				initTrackingData(pro);
				setProductData(com.calvodex.ads.fw.metrack.METrackHandler.getProductData(),pro);
				setFeaturesData(com.calvodex.ads.fw.metrack.METrackHandler.getFeaturesData(), pro);
				setReverseProxyDetails(CommonUtil.getProductId(),reverseProxyConfigArray,pro);
				setSSLUploadCount(pro);
				setChangeDBData(CommonUtil.getProductId(), pro);
				setLangCustDetails(pro);
				setTechnicianCountData(pro);
				setReportsCustomizationData(pro);
				JSONObject licenseDetails = LicenseHandler.getLicenseDetails();
				String lCode = licenseDetails.optString("LICENSE_TYPE_CODE").toLowerCase();
				// The lowercased code is mapped to a label, and unknown codes pass through as they
				// are: "R" becomes "Registered", "t" becomes "Trial", and "X" stays "x". A missing
				// code gives an empty string.
				String licenseTypeCode = lCode.equals("r") ? "Registered" : lCode.equals("t") ? "Trial" : lCode.equals("f") ? "Free" : lCode;
				pro.put("INTEGRATED_PRODUCT",CommonUtil.getProductName());
				pro.put("LICENSE_TYPE",licenseTypeCode);
				// LICENSE_TYPE is treated as a resource-bundle key, so the stored category is its
				// translated text rather than the raw value.
				pro.put("LICENSE_CATEGORY",licenseDetails.has("LICENSE_TYPE") ? rb.getString(licenseDetails.optString("LICENSE_TYPE",null)) :"NA");
				pro.put("COMPANY_NAME",licenseDetails.optString("LICENSE_TO","NA"));
				pro.put("EMAIL_ID",licenseDetails.optString("LICENSE_MAIL_ID","NA"));
				pro.put("EXPIRY_DATE",licenseDetails.optString("EXPIRY_DATE","NA"));
				pro.put("PRO_METRACK_CID", new ZCUtil().getCreatorId());
				pro.put("STATUS","INTEGRATED");
				adsVec.add(pro);
			}
			out.log(Level.INFO, "Integrated Products : "+adsVec);
		}
		catch(Exception e)
		{
			out.log(Level.INFO, "Error Occurred while getting Integration details : "+e.getMessage());
		}
		return adsVec;
	}
	
	/**
	 * Writes a JSON summary of SSL upload counts from the first ADSSSLToolTracking row. The key is
	 * left at its "NA" default when the table is empty. Exceptions propagate to the caller.
	 */
	private static void setSSLUploadCount(Properties pro) throws Exception
	{
		JSONObject obj = new JSONObject();
		String table = "ADSSSLToolTracking";
		DataObject dataObject = CommonUtil.getPersistence().get(table, (Criteria) null);
		Row row = dataObject.getRow(table);
		if(row != null)
		{
			Long zipCount = (Long) row.get("ZIP_UPLOAD_COUNT");
			Long certFileCount = (Long) row.get("CERT_FILE_UPLOAD_COUNT");
			Long contentCount = (Long) row.get("CERT_CONTENT_UPLOAD_COUNT");
			// org.json's put drops a key whose value is null, so zero counts vanish from the JSON.
			// Example: ZIP 3, CERT_FILE 0, CERT_CONTENT 1 gives {"ZIP":3,"CERT_CONTENT":1}. When
			// all three are zero the result is "{}".
			obj.put("ZIP", zipCount != 0L ? zipCount : null);
			obj.put("CERT_FILE", certFileCount != 0L ? certFileCount : null);
			obj.put("CERT_CONTENT", contentCount != 0L ? contentCount : null);
			pro.setProperty("SSL_UPLOAD_TYPES", obj.toString());
		}
	}
	
	/**
	 * Copies version, build, DB, JRE and logon fields from a product's data object. Only HTTPS is
	 * required: if it is missing, getBoolean throws and the caller's catch handles it.
	 */
	private static void setProductData(JSONObject productData,Properties pro) throws Exception
	{
		pro.put("LAST_LOGON_TIME",productData.optString("LAST_LOGON_TIME", null));
		pro.put("VERSION",productData.optString("VERSION", null));
		pro.put("BUILD_NO",productData.optString("BUILD_NO", null));
		pro.put("DB_NAME",productData.optString("DB_NAME", null));
		pro.put("JRE_VERSION",productData.optString("JRE_VERSION", null));
		pro.put("HTTPS_ENABLED", productData.getBoolean("HTTPS"));
	}
	
	/**
	 * Maps the features JSON onto the record. Keys read with getBoolean or getInt are mandatory
	 * and throw when absent; keys read with optString fall back to "NA" or null.
	 */
	private static void setFeaturesData(JSONObject featuresData,Properties pro) throws Exception
	{
		pro.put("IS_NTLM_ENABLED",featuresData.optString("IS_NTLM_ENABLED", "NA"));
		pro.put("IS_TFA_ENABLED",featuresData.getBoolean("IS_TFA_ENABLED"));
		pro.put("TFA_ENROLLED_USERS_COUNT",featuresData.getInt("TFA_ENROLLED_USERS_COUNT"));
		pro.put("TFA_ENABLED_MODES",featuresData.optString("TFA_ENABLED_MODES", "NA"));
		pro.put("SMS_PROVIDER",featuresData.optString("SMS_PROVIDER", null));
		// Two response shapes are accepted: a newer SMARTCARD_CONFIG string is stored as is,
		// otherwise the IS_SMART_CARD_ENABLED boolean is required.
		if(featuresData.has("SMARTCARD_CONFIG"))
		{
			pro.put("IS_SMART_CARD_ENABLED",featuresData.optString("SMARTCARD_CONFIG", null));
		}
		else
		{
			pro.put("IS_SMART_CARD_ENABLED",featuresData.getBoolean("IS_SMART_CARD_ENABLED"));
		}
		// When AUTO_BACKUP is present, "true" or "false" in any case is stored as a Boolean so it
		// matches the boolean form, and any other text, such as a schedule description, is stored
		// as a string. Without AUTO_BACKUP the boolean key must exist.
		if(featuresData.has("AUTO_BACKUP"))
		{
			String autoBackup = featuresData.optString("AUTO_BACKUP",null);
			if(autoBackup.equalsIgnoreCase("true") || autoBackup.equalsIgnoreCase("false"))
			{
			pro.put("IS_AUTO_BACKUP_ENABLED",Boolean.valueOf(autoBackup));
			}
			else
			{
				pro.put("IS_AUTO_BACKUP_ENABLED", autoBackup);
			}
		}
		else
		{
			pro.put("IS_AUTO_BACKUP_ENABLED",featuresData.getBoolean("IS_AUTO_BACKUP_ENABLED"));
		}
		pro.put("IS_AUTO_UPDATE_ENABLED",featuresData.getBoolean("IS_AUTO_UPDATE_ENABLED"));
		pro.put("IS_HA_ENABLED",featuresData.getBoolean("IS_HA_ENABLED"));
		pro.put("IP_RESTRICTION",featuresData.getBoolean("IS_IP_RESTRICTION_ENABLED"));
		pro.put("IS_CAPTCHA_ENABLED",featuresData.getBoolean("IS_LOGIN_CAPTCHA_ENABLED"));
		pro.put("IS_BLOCK_USER_ENABLED",featuresData.getBoolean("IS_BLOCK_USER_ENABLED"));
		pro.put("FEEDBACK_STATUS",featuresData.optString("FEEDBACK_STATUS",null));
		pro.put("LOG_FORWARDER",featuresData.optString("LOG_FORWARDER",null));
		pro.put("SAML_AUTHENTICATION",featuresData.optString("SAML_AUTHENTICATION", null));
		pro.put("API_EXPOSE",featuresData.optString("API_EXPOSE", null));
		pro.put("SECURITY_HARDENING",featuresData.optString("SECURITY_HARDENING"));
	}
	
	/**
	 * Seeds every per-product usage and feature key with 0, false or "NA", so a record whose
	 * sources fail still has a full, consistent key set. It does not touch the version or license
	 * keys, so calling it after those are set does not clobber them.
	 */
	private static void initTrackingData(Properties pro)
	{
		pro.put("NO_OF_WIDGETS_CUSTOMIZED", 0);
		pro.put("NO_OF_EMBED_WIDGETS", 0);
		pro.put("IS_DASHBOARD_EMBEDED", false);
		pro.put("DASHBOARD_CLICKS", 0);
		pro.put("JUMP_TO_CLICKS", 0);
		pro.put("APPS_PANE_CLICKS", 0);
		pro.put("REPORTS_CLICKS", 0);
		pro.put("NO_OF_REPORTS_CUSTOMIZED", 0);
		pro.put("LAST_LOGON_TIME", "NA");
		pro.put("IS_AUTO_BACKUP_ENABLED", false);
		pro.put("IS_AUTO_UPDATE_ENABLED", false);
		pro.put("IS_SMART_CARD_ENABLED", false);
		pro.put("IS_TFA_ENABLED", false);
		pro.put("IS_HA_ENABLED", false);
		pro.put("IS_NTLM_ENABLED", false);
		pro.put("IP_RESTRICTION", false);
		pro.put("TFA_ENROLLED_USERS_COUNT", 0);
		pro.put("TFA_ENABLED_MODES", "NA");
		pro.put("SMS_PROVIDER", "NA");
		pro.put("DB_NAME", "NA");
		pro.put("JRE_VERSION", "NA");
		pro.put("IS_CAPTCHA_ENABLED", false);
		pro.put("IS_BLOCK_USER_ENABLED", false);
		pro.put("HTTPS_ENABLED", false);
		pro.put("SSL_UPLOAD_TYPES", "NA");
		pro.put("FEEDBACK_STATUS", "NA");
		pro.put("LOG_FORWARDER", "NA");
	}
	
	/**
	 * Fills the dashboard usage counters from the shared Tracker for one product ID, replacing the
	 * zero defaults.
	 */
	private static void setDashboardData(Long productId, Properties pro)
	{
		pro.put("NO_OF_WIDGETS_CUSTOMIZED", Tracker.dashboardUsageTracker.customizedWidgetsCount(productId));
		pro.put("NO_OF_EMBED_WIDGETS", Tracker.dashboardUsageTracker.embedWidgetsCount(productId));
		pro.put("IS_DASHBOARD_EMBEDED", Tracker.dashboardUsageTracker.isDashboardEmbedded(productId));
		pro.put("DASHBOARD_CLICKS", Tracker.dashboardUsageTracker.getClickCount(productId));
	}
	
	/**
	 * Report clicks and customisation counts come from the shared reports tracker; the caller only
	 * uses this for products in the reports list.
	 */
	private static void setReportData(Long productId, Properties pro)
	{
		pro.put("REPORTS_CLICKS", Tracker.reportsTracker.getCount(productId));
		pro.put("NO_OF_REPORTS_CUSTOMIZED", Tracker.reportsTracker.getCustomizedCount(productId));
	}
	
	/**
	 * Fallback for products without the METrack data API: it probes backup and update settings
	 * through their own REST calls, and HA state by product name. The other feature keys keep
	 * their defaults.
	 */
	private static void setCentralizedFeaturesData(Long productId,Properties pro)
	{
		pro.put("IS_AUTO_BACKUP_ENABLED",isBackupEnabled(productId) );
		pro.put("IS_AUTO_UPDATE_ENABLED", isRoboUpdateEnabled(productId));
		pro.put("IS_HA_ENABLED", HAHandler.isHAEnabled(CommonUtil.getProductName(Long.toString(productId))));
	}
	
	/**
	 * Returns one record per row of ADSReportsTracking joined to ADSReports, holding the product
	 * name, access count and report name. On failure it returns the rows gathered so far. The
	 * connection and data set are closed in finally whether or not the query succeeds.
	 */
	static Vector<Properties> getReportsUsage()
	{
		Vector<Properties> reportVec = new Vector<Properties>();
		DataSet dataSet = null;
		Connection connection = null;
		try
		{
			SelectQuery reportQuery = new SelectQueryImpl(Table.getTable("ADSReportsTracking"));
			reportQuery.addJoin(new Join("ADSReportsTracking", "ADSReports", new String[] {"REPORT_ID","MENU_ID"},new String[] {"REPORT_ID","MENU_ID"},1));
			// REPORT_NAME is selected as distinct and aliased back to its plain name, so
			// getAsString("REPORT_NAME") below can read it.
			Column col = Column.getColumn("ADSReports", "REPORT_NAME").distinct(); 
			col.setColumnAlias("REPORT_NAME");
			reportQuery.addSelectColumn(col);
			reportQuery.addSelectColumn(Column.getColumn("ADSReportsTracking", "REPORT_ID"));
			reportQuery.addSelectColumn(Column.getColumn("ADSReportsTracking","PRODUCT_ID"));
			reportQuery.addSelectColumn(Column.getColumn("ADSReportsTracking","ACCESS_COUNT"));
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery((Query) reportQuery,connection);
			while(dataSet.next())
			{
				Properties prop = new Properties();
				prop.put("PRODUCT_NAME",CommonUtil.getProductName(dataSet.getAsString("PRODUCT_ID")));
				prop.put("ACCESS_COUNT",dataSet.getAsString("ACCESS_COUNT"));
				String reportName = dataSet.getAsString("REPORT_NAME");
				// When the joined report name is null, the name is looked up by REPORT_ID. If that
				// also gives null, the record has no REPORT_NAME key at all instead of an empty
				// value.
				if(reportName != null){
					prop.put("REPORT_NAME",reportName);
				}else{
					reportName = ReportsHandler.getReportName(dataSet.getAsLong("REPORT_ID"));
					if(reportName != null){
						prop.put("REPORT_NAME",reportName);
					}
				}
				reportVec.add(prop);
			}
		} 
		catch (Exception e) 
		{
			out.log(Level.INFO,"Error Occurred while getting Reports Tracking Data : "+e.getMessage());
			e.printStackTrace();
		} 
		finally
		{
			DBUtil.safeClose(null, dataSet, null, null, connection);
		}
		return reportVec;
	}
	
	/**
	 * Asks the product for its backup details and reads SCHEDULER_SETTINGS.ENABLE_BACKUP. A
	 * missing section, missing flag or any failed call yields false.
	 */
	private static boolean isBackupEnabled(Long productId)
	{
		boolean isEnabled = false;
		try
		{
			RestAPI api = new RestAPI();
			api.execute(productId, "GET_BACKUP_DETAILS", new Properties());
			JSONObject details = api.getResponseJSON();
			if(details.has("SCHEDULER_SETTINGS"))
			{
				isEnabled = details.getJSONObject("SCHEDULER_SETTINGS").optBoolean("ENABLE_BACKUP", false);
			}
		}
		catch(Exception e)
		{
			out.log(Level.INFO,"Backup not supported for :"+ productId);
		}
		return isEnabled;
	}
	
	/**
	 * Like isBackupEnabled, except the update response is a JSON array and only its first element
	 * is read; an empty array throws and so reports false.
	 */
	private static boolean isRoboUpdateEnabled(Long productId)
	{
		boolean isEnabled = false;
		try
		{
			RestAPI api = new RestAPI();
			api.execute(productId, "GET_UPDATE_DETAILS", new Properties());
			JSONObject details = new JSONArray(api.getResponseText()).getJSONObject(0);
			if(details.has("SCHEDULER_SETTINGS"))
			{
				isEnabled = details.getJSONObject("SCHEDULER_SETTINGS").optBoolean("ENABLE_UPDATE", false);
			}
		}
		catch(Exception e)
		{
			out.log(Level.INFO,"RoboUpdate not supported for :"+ productId);
		}
		return isEnabled;
	}
	
	/**
	 * Adds a "REMOVED" record for every product whose ID appears as a key in the REMOVED_PRODUCTS
	 * parameter JSON. Only the keys matter: with {"3":...}, the ADSProducts row with PRODUCT_ID 3
	 * is reported. An absent parameter adds nothing.
	 */
	private static void setRemovedProducts(Vector<Properties> adsVec)
	{
		try
		{
			String removedProducts =  CommonUtil.getProductParamValue("REMOVED_PRODUCTS");
			if(removedProducts != null)
			{
				JSONObject removedList = new JSONObject(removedProducts);
				DataObject obj = CommonUtil.getPersistence().get("ADSProducts", (Criteria)null);
				Iterator it=obj.getRows("ADSProducts");
				while(it.hasNext())
				{
					Row row = (Row) it.next();
					// IDs are compared as strings because JSON object keys are strings.
					String productId = row.get("PRODUCT_ID").toString();
					if(removedList.has(productId))
					{
						Properties pro = new Properties();
						pro.put("INTEGRATED_PRODUCT",row.get("PRODUCT_NAME"));
						pro.put("VERSION","NA");
						pro.put("BUILD_NO","NA");
						pro.put("LICENSE_CATEGORY","NA");
						pro.put("LICENSE_TYPE","NA");
						pro.put("COMPANY_NAME","NA");
						pro.put("EMAIL_ID","NA");
						pro.put("EXPIRY_DATE","NA");
						pro.put("STATUS","REMOVED");
						pro.put("PRO_METRACK_CID","NA");
						initTrackingData(pro);
						adsVec.add(pro);
					}
				}
			}
		}
		catch(Exception e)
		{
			out.log(Level.INFO,e.getMessage());
		}	
	}
	
	/**
	 * Fills version, build and license fields from the product's component license. Any exception
	 * resets all eight keys to "NA" together, so a record never mixes real and missing license
	 * data from a partial read.
	 */
	private static void setProductLicenseDetails(Long productId, Properties pro)
	{
		try 
		{
			ADSResourceBundle rb = I18N.getInstance().getBundle();
			JSONObject license = LicenseHandler.getComponentDetails(null, productId);		
				String lCode =  license.optString("LICENSE_TYPE_CODE").toLowerCase();
				String licenseTypeCode = lCode.equals("r") ? "Registered" : lCode.equals("t") ? "Trial" : lCode.equals("f") ? "Free" : lCode;
				pro.put("LICENSE_TYPE",licenseTypeCode);
				// VERSION, BUILD_NO and LICENSE_TYPE values are passed through the resource
				// bundle, so a value that is not a bundle key can throw and send the whole record
				// to the "NA" block.
				pro.put("VERSION",license.has("VERSION") ? rb.getString(license.optString("VERSION",null)) :"NA");
				pro.put("BUILD_NO",license.has("BUILD_NO") ? rb.getString(license.optString("BUILD_NO",null)) :"NA");
				pro.put("LICENSE_CATEGORY",license.has("LICENSE_TYPE") ?rb.getString( license.optString("LICENSE_TYPE",null)) :"NA");
				pro.put("COMPANY_NAME",license.optString("LICENSE_TO","NA"));
				pro.put("EMAIL_ID",license.optString("LICENSE_MAIL_ID","NA"));
				pro.put("EXPIRY_DATE",license.optString("EXPIRY_DATE","NA"));
				pro.put("PRO_METRACK_CID",license.optString("PRODUCT_CID","NA"));
		}
		catch (Exception e) {
			pro.put("LICENSE_TYPE", "NA");
			pro.put("VERSION","NA");
			pro.put("BUILD_NO","NA");
			pro.put("LICENSE_CATEGORY","NA");
			pro.put("COMPANY_NAME","NA");
			pro.put("EMAIL_ID","NA");
			pro.put("EXPIRY_DATE","NA");
			pro.put("PRO_METRACK_CID","NA");
			out.log(Level.INFO,e.getMessage());
		}
	}
	
	/**
	 * Sets two flags saying whether any enabled reverse-proxy configuration lists this product,
	 * split by context-based and port-based mode. The flags are reset to false first, so a product
	 * that is not listed reads false. A product listed in both kinds of configuration gets both
	 * flags true.
	 */
	public static void setReverseProxyDetails(Long productId, JSONArray configArray, Properties pro)
	{
		try
		{
			pro.put("CONTEXT_BASED_REVERSE_PROXY", false);
            pro.put("PORT_BASED_REVERSE_PROXY", false);
            for(int i=0; i<configArray.length(); i++)
            {
            	JSONObject config = configArray.getJSONObject(i);
                if(config.getBoolean("IS_ENABLED") && config.has("PRODUCT_CONFIG"))
                {
                	JSONArray productConfigArray = config.getJSONArray("PRODUCT_CONFIG");
                	for(int j=0; j<productConfigArray.length(); j++)
                    {
                    	JSONObject productConfig = productConfigArray.getJSONObject(j);
                        // productId is unboxed against the primitive long, so this compares values
                        // rather than Long object identity.
                        if(productId == productConfig.getLong("PRODUCT_ID"))
                        {
                        	if(config.getBoolean("IS_CONTEXT_BASED"))
                        	{
                        		pro.put("CONTEXT_BASED_REVERSE_PROXY", true);
                        	}
                        	else
                        	{
                        		pro.put("PORT_BASED_REVERSE_PROXY", true);
                        	}
                        }
                    }
                }	
            }
		}
		catch(Exception e)
		{
			out.log(Level.INFO, e.getMessage());
		}	
	}
	
	/**
	 * Serialises every ADSChangeDBAudit row for the product into a JSON array of migration flag,
	 * target server and time. It stores "NA" when there are no rows or any read fails.
	 */
	public static void setChangeDBData(Long productId, Properties pro)
	{
		try 
		{
			JSONArray details = new JSONArray();
			String table = "ADSChangeDBAudit";
			Criteria cri = new Criteria(Column.getColumn(table, "PRODUCT_ID"), productId, 0);
			DataObject dataObject = CommonUtil.getPersistence().get(table, cri);
			Iterator it = dataObject.getRows(table);
			while(it.hasNext())
			{
				Row row = (Row) it.next();
				if(row != null)
				{
					String migratedTime = "NA";
					JSONObject obj = new JSONObject();
					obj.put("IS_DATA_MIGRATION_ENABLED", row.get("DATA_MIGRATION_ENABLED"));
					obj.put("MIGRATED_DB_SERVER", row.get("MIGRATED_DB_SERVER"));
					Date date = new Date((Long) row.get("MIGRATED_TIME"));
					// Times are formatted in UTC, so the stored value does not depend on the
					// server's time zone. The formatter is rebuilt for each row.
					DateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
					format.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
					migratedTime = format.format(date);
					obj.put("MIGRATED_TIME", migratedTime);
					details.put(obj);
				}
			}
			if(details.length() > 0 && details != null)
			{
				pro.setProperty("CHANGE_DB_DETAILS",details.toString());
			}
			else
			{
				pro.setProperty("CHANGE_DB_DETAILS","NA");
			}
		}
		catch(Exception e)
		{
			pro.setProperty("CHANGE_DB_DETAILS","NA");
			out.log(Level.INFO, e.getMessage());
		}
	}
	
	/**
	 * Records, for each configured locale, how many keys the customer has overridden in each
	 * resource file. It stores "NA" when the resource configuration cannot be loaded, when no
	 * locale qualifies, or on error.
	 */
	public static void setLangCustDetails(Properties pro)
	{
		try 
		{
			if(!TranslationUtil.loadResourceConfigFile()) {
				pro.setProperty("LANGUAGE_CUSTOMIZE","NA");
				return;
			}
			JSONObject details = new JSONObject();
			DataObject dO = CommonUtil.getPersistence().get("ADSLOCALEDETAILS", (Criteria)null);
			Iterator it = dO.getRows("ADSLOCALEDETAILS");
			while(it.hasNext())
			{
				Row r = (Row) it.next();
					String language = (String) r.get("LANGUAGE");
					String country = (String) r.get("COUNTRY");
					// Rows whose language or country is "--" are skipped; both parts are needed to
					// build the Locale.
					if(!language.equals("--") && !country.equals("--"))
					{
						Locale locale = new Locale(language, country);
						JSONObject modifiedDetails = new JSONObject();
						for(int i=0;i<TranslationUtil.resourceFilePath.length();i++)
						{
							String bPath = TranslationUtil.resourceFilePath.optString(i, null);
							String extPath = TranslationUtil.getCustomerExtPath(bPath);
							if(TranslationUtil.isFileExist(locale,extPath))
							{
								// The override file name is the extension path plus "_" and the
								// locale string. For language "fr" and country "FR" this is
								// extPath + "_fr_FR.properties", and the number of modified keys
								// in it is stored under the base path.
								Properties extRes = TranslationUtil.getModifiedKeys(locale, extPath+"_"+locale+".properties");
								modifiedDetails.put(bPath, extRes.size());
							}
						}
						// A locale with no override files still adds an empty object, so such a
						// locale alone is enough to avoid "NA".
						details.put(locale.toString(), modifiedDetails);
					}
			}
			if(details.length() > 0 && details != null)
			{
				pro.setProperty("LANGUAGE_CUSTOMIZE",details.toString());
			}
			else
			{
				pro.setProperty("LANGUAGE_CUSTOMIZE","NA");
			}
		}
		catch (Exception e) 
		{
			pro.setProperty("LANGUAGE_CUSTOMIZE","NA");
			out.log(Level.INFO, e.getMessage());
		}
	}
	
	/**
	 * Returns build type and default locale from the product details. Properties refuses null
	 * values, so if a property is missing the put throws and the Properties is returned with
	 * whatever was set before it.
	 */
	public static Properties getInstallationDetails()
	{
		Properties pro = new Properties();
		try
		{
			Properties productDetails =  CommonUtil.getProductDetails();
			pro.put("BUILD_TYPE",productDetails.getProperty("product.build_type"));
			pro.put("BUILD_LOCALE",productDetails.getProperty("product.default_locale"));
			out.log(Level.INFO,"getInstallationDetails : "+pro);
		}
		catch(Exception e)
		{
			out.log(Level.INFO, e.getMessage());
		}
		return pro;
	}
	
	/**
	 * Counts all AAALOGIN rows as the technician total. On failure the key is left unset rather
	 * than set to "NA".
	 */
	public static void setTechnicianCountData(Properties pro) 
	{
		try 
		{
			SelectQuery select = new SelectQueryImpl(Table.getTable("AAALOGIN"));
			int noOfTechnicians = DBUtil.getQueryResultCount(select);
			pro.setProperty("NO_OF_TECHNICIANS", String.valueOf(noOfTechnicians));
		}
		catch(Exception e) 
		{
			out.log(Level.INFO, e.getMessage());
		}
	}
	
	/**
	 * Computes per-user averages of customised report tabs and categories, plus the recorded
	 * customise-action count, and stores them as JSON or "NA".
	 */
	public static void setReportsCustomizationData(Properties pro) 
	{
		try
		{
			JSONObject details = new JSONObject();
			SelectQuery select = new SelectQueryImpl(Table.getTable("ADSReportTabs"));
			Criteria customTabCri = new Criteria(Column.getColumn("ADSReportTabs", "IS_CUSTOMIZABLE"), true, 0);
			select.setCriteria(customTabCri);
			int noOfCustomTabs = DBUtil.getQueryResultCount(select);
			SelectQuery selectCategories = new SelectQueryImpl(Table.getTable("ADSReportTabs"));
			selectCategories.addJoin(new Join("ADSReportTabs", "ADSReportCategories", new String[] {"TAB_ID"}, new String[] { "TAB_ID" }, 2));
			Criteria cri = new Criteria(Column.getColumn("ADSReportTabs", "IS_CUSTOMIZABLE"), true, 0);
			selectCategories.setCriteria(cri);
			int noOfCustomCategories = DBUtil.getQueryResultCount(selectCategories);
			// Only tabs with a LOGIN_ID are selected, and the set removes duplicates, so
			// users.size() is the number of distinct users who own tabs.
			Criteria crit = new Criteria(Column.getColumn("ADSReportTabs", "LOGIN_ID"), null, 1);
			DataObject dataObject = CommonUtil.getPersistence().get("ADSReportTabs", crit);
			Set<String> users = new HashSet<String>();
			Iterator iterator = dataObject.getRows("ADSReportTabs");
			while(iterator.hasNext()) 
			{
				Row row = (Row) iterator.next();
				users.add(String.valueOf((Long) row.get("LOGIN_ID")));
			}
			DataObject data = CommonUtil.getPersistence().get("ADSReportsCustomizationAudit", (Criteria) null);
			Long accessCount = (Long) data.getFirstValue("ADSReportsCustomizationAudit", "CUSTOMIZE_ACTION_COUNT");
			// Integer division truncates: 7 custom tabs over 2 users stores 3. With no owning
			// users the division throws, and the catch stores "NA".
			details.put("CUSTOMIZED_TAB_COUNT", noOfCustomTabs / users.size());
			details.put("CUSTOMIZED_CATEGORIES_COUNT", noOfCustomCategories / users.size());
			details.put("CUSTOMIZE_ACTION_COUNT", accessCount);
			if(details.length() > 0 && details != null)
			{
				pro.setProperty("REPORTS_CUSTOMIZATION",details.toString());
			}
			else
			{
				pro.setProperty("REPORTS_CUSTOMIZATION","NA");
			}
		}
		catch(Exception e) 
		{
			pro.setProperty("REPORTS_CUSTOMIZATION","NA");
			out.log(Level.INFO, e.getMessage());
		}
	}
	
	/**
	 * Returns everything after the first '@'. "x@y@z" gives "y@z", and text without '@' is
	 * returned whole, because indexOf gives -1 and the substring starts at 0.
	 */
	public static String parseDomainFromMailID(String email)
	{
		return email.substring(email.indexOf( "@" )+1);
	}
	
	/**
	 * Returns a single-record vector with build number, architecture, domain count and DB name
	 * taken from the running product. If any of these reads fails, the vector comes back empty
	 * instead of partial.
	 */
	static Vector<Properties> getUploadedData()
	{
		Vector<Properties> adsVec = new Vector<Properties>();
		
		try
		{
			Properties pro = new Properties();
			JSONObject productData = com.calvodex.ads.fw.metrack.METrackHandler.getProductData();
				pro.put("BUILD_NO",productData.get("BUILD_NO"));
				pro.put("BUILD_ARCHITECTURE",CommonUtil.getBuildArchitecture());
				pro.put("NO_OF_DOMAINS", ADSDomainHandler.getDomainDetails().length());
				pro.put("DB_NAME",productData.get("DB_NAME"));
				adsVec.add(pro);
		}
		catch(Exception e)
		{
			out.log(Level.INFO,e.getMessage());
		}
		return adsVec;
	}
}
