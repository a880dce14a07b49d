/*
 * Gathers usage-tracking data for METrack and hands it back as Properties or Vector<Properties>
 * built from database tables, remote product APIs, license details and log files. Every method is
 * static and catches its own exceptions, logging at INFO and returning whatever it gathered before
 * the failure. getIntegratedProductsData fills each product entry in a fixed order:
 * initTrackingData sets defaults first, then the setters overwrite them, so any key a setter
 * cannot fill keeps its default. getProductsStartupTime first runs calculateProductStartupTime,
 * which parses wrapper logs into ADSStartupTimeAuditTracking rows, and then reads those rows.
 * getViewedComplianceEntries deletes the view-tracking rows it reports.
 */
package com.calvodex.ads.server.metrack;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstants;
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

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.sql.Connection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This handler class holds the functions used to track the usage details of ADS.
 * 
 * @see com.me.tools.zcutil.METrack
 */

public class METrackHandler
{
	/**
	 * Shared by every method; all failures, including those that end a collection early, are
	 * logged at INFO level only.
	 */
	private static Logger out = Logger.getLogger("ADSLogger");

	/**
	 * Sets ADMIN_STATUS to 4 on the Scheduled_Task row with this id, saves it, and then disables
	 * METrack. When no row matches, nothing changes and METrack.disable is not called. Exceptions
	 * are logged, not rethrown.
	 */
	public static void disableScheduler(long scheduleId)
	{
		try
		{
			Criteria c = new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);

			DataObject obj = CommonUtil.getPersistence().get("Scheduled_Task", c);
			if (!obj.isEmpty())
			{
				Row r = obj.getFirstRow("Scheduled_Task");
				r.set("ADMIN_STATUS", 4);
				obj.updateRow(r);
				CommonUtil.getPersistence().update(obj);
				out.log(Level.INFO, "Scheduler Disabled for " + scheduleId);
				METrack.disable();
			}
		}
		catch (Exception e)
		{
			out.log(Level.INFO, e.getMessage());
		}
	}

	/**
	 * Mirror of disableScheduler: sets ADMIN_STATUS to 3 and calls METrack.enable, but only when
	 * the Scheduled_Task row exists.
	 */
	public static void enableScheduler(long scheduleId)
	{
		try
		{
			Criteria c = new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);

			DataObject obj = CommonUtil.getPersistence().get("Scheduled_Task", c);
			if (!obj.isEmpty())
			{
				Row r = obj.getFirstRow("Scheduled_Task");
				r.set("ADMIN_STATUS", 3);
				obj.updateRow(r);
				CommonUtil.getPersistence().update(obj);
				out.log(Level.INFO, "Scheduler enabled for " + scheduleId);
				METrack.enable();
			}
		}
		catch (Exception e)
		{
			out.log(Level.INFO, e.getMessage());
		}
	}

	/**
	 * Copies the proxy JSON into the host, port, username and password keys. Returns null when
	 * ProxyHandler has no settings. JSONObject.get throws when SERVER_NAME or PORT is absent, and
	 * the Properties created before that point is returned incompletely filled. Username and
	 * password fall back to empty strings.
	 */
	public static Properties getProxySettings()
	{
		JSONObject proxy = ProxyHandler.getProxySettings();
		Properties proxySettings = null;
		try
		{
			if (proxy != null)
			{
				proxySettings = new Properties();
				proxySettings.put("host", proxy.get("SERVER_NAME"));
				proxySettings.put("port", proxy.get("PORT"));
				proxySettings.put("username", proxy.optString("USER_NAME"));
				proxySettings.put("password", proxy.optString("PASSWORD"));
			}
		}
		catch (Exception e)
		{
			out.log(Level.INFO, e.getMessage());
		}
		return proxySettings;
	}

	/**
	 * Gets the robo update history of the products
	 * 
	 * @return products list
	 */
	static Vector<Properties> getRoboUpdateData()
	{
		// Builds one Properties per ADSRUMAudit row. If a row fails partway, the rows added before
		// it are still returned.
		Vector<Properties> adsVec = new Vector<Properties>();
		try
		{
			ADSResourceBundle rb = I18N.getInstance().getBundle();
			String productName = CommonUtil.getProductName();
			// Stays null unless the previous upgrade failed and its details carry BUILD_NO; while
			// it is null, the log-upload branch below never runs.
			Long lastFailedPPM = null;
			if (RoboUpdateUtil.isPreviousUpgradeFailed(productName))
			{
				JSONObject failedDetails = RoboUpdateUtil.getFailedUpdateDetails(productName);
                if(failedDetails.has("BUILD_NO")) {
                    lastFailedPPM = failedDetails.getLong("BUILD_NO");
                }
			}
			LicenseHandler.getLicenseDetails();
			MailHandler.getMailSettings();
			// Pattern gives the day number, the full month name, the year, the AM/PM marker and
			// then 24-hour time.
			SimpleDateFormat dateFormat = new SimpleDateFormat("d MMMMM yyyy aaa HH:mm:ss");
			Column pIDCol = Column.getColumn("ADSProducts", "PRODUCT_ID");
			// Loads both tables in full with no criteria, so each audit row's product row is found
			// in memory rather than through another query.
			DataObject obj = CommonUtil.getPersistence().get(Arrays.asList("ADSRUMAudit", "ADSProducts"), (Criteria) null);
			if (!obj.isEmpty())
			{
				for (Iterator it = obj.getRows("ADSRUMAudit");it.hasNext();)
				{
					Properties pro = new Properties();
					Row ruRow = (Row) it.next();
					Row pRow = obj.getRow("ADSProducts", new Criteria(pIDCol, (Long) ruRow.get("PRODUCT_ID"), QueryConstants.EQUAL));
					// UPDATED_TIME holds epoch milliseconds, which the Date wraps before
					// formatting.
					Date installedOn = new Date((Long) ruRow.get("UPDATED_TIME"));
					String rumProuductName = (String) pRow.get("PRODUCT_NAME");
					Long rumBuildNo = (Long) ruRow.get("BUILD_NO");
					pro.put("PRODUCT_NAME", rumProuductName);
					pro.put("VERSION", (String) ruRow.get("VERSION"));
					pro.put("BUILD_NO", rumBuildNo);
					pro.put("UPDATED_TIME", dateFormat.format(installedOn));
					pro.put("STATUS", ruRow.get("STATUS"));
					pro.put("STATUS_MESSAGE", (String) ruRow.get("STATUS_MESSAGE"));
					// if PPM migration is failed, upload logs to Bonitas Server and get the URL.
					if (lastFailedPPM != null && rumBuildNo.compareTo(lastFailedPPM) == 0 && productName.equalsIgnoreCase(rumProuductName) && !BonitasUpload.isLogsUploaded(rumBuildNo))
					{
						String fromAddress = rb.getString("ads.common.text.email");
						String toAddress = rb.getString("ads.common.text.email");
						String failedBuildNo = ruRow.get("BUILD_NO").toString();
						String messageContent = "PPM Migration has been failed for the Customer - " + new ZCUtil().getCreatorId();
						String logURL = BonitasUpload.uploadAndGetBonitasURL(fromAddress, toAddress, messageContent, false, failedBuildNo);
						pro.put("LOGS_URL", logURL != null ? logURL : "NA");
					}
					adsVec.add(pro);
				}
			}
			out.log(Level.INFO, "Robo Update : " + adsVec);
		}
		catch (Exception e)
		{
			out.log(Level.INFO, e.getMessage());
		}
		return adsVec;
	}

	/**
	 * Gets the list of products integrated with ADS
	 * 
	 * @return products list
	 */
	static Vector<Properties> getIntegratedProductsData()
	{
		// Orders the vector in three parts: removed products first, then every integrated product
		// other than this one, then this product itself when it is the parent. Any exception
		// outside the per-product API call ends the collection and returns the entries built so
		// far.
		Vector<Properties> adsVec = new Vector<Properties>();
		try
		{
			ADSResourceBundle rb = I18N.getInstance().getBundle();
			setRemovedProducts(adsVec);

			// contains(prodName) below compares the name with the members of the reportProducts
			// list.
			List reportProducts = ReportsHandler.reportProducts;
			// Fetched once and reused for every product, including the parent entry.
			JSONArray reverseProxyConfigArray = ReverseProxyHandler.getAllConfig(null, null);
			// Excludes this product's own row; its entry is built separately below from local
			// data.
			Criteria crit = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"), CommonUtil.getProductName(), QueryConstants.NOT_EQUAL);
			DataObject obj = CommonUtil.getPersistence().get(Arrays.asList("ADSProductDetails", "ADSProducts"), crit);
			// The containsTable check covers a DataObject that holds no ADSProductDetails rows.
			if (!obj.isEmpty() && obj.containsTable("ADSProductDetails"))
			{
				for (Iterator it = obj.getRows("ADSProductDetails");it.hasNext();)
				{
					Properties pro = new Properties();
					// Defaults go in first so that any key the remote data or the fallback does
					// not supply still has a value.
					initTrackingData(pro);
					Row proDetRow = (Row) it.next();
					Long productId = (Long) proDetRow.get("PRODUCT_ID");
					Row proRow = obj.getRow("ADSProducts", new Criteria(Column.getColumn("ADSProducts", "PRODUCT_ID"), productId, QueryConstants.EQUAL));
					String prodName = (String) proRow.get("PRODUCT_NAME");
					pro.put("INTEGRATED_PRODUCT", prodName);
					pro.put("STATUS", "INTEGRATED");
					// A failure in the remote call, or a missing required key in PRODUCT_DATA or
					// FEATURES_DATA, falls back to setCentralizedFeaturesData. That fallback only
					// overwrites the backup, update and HA flags, and it keeps any keys set before
					// the exception.
					try
					{
						RestAPI api = new RestAPI();
						api.execute(productId, "GET_METRACK_DATA", new Properties());
						JSONObject response = api.getResponseJSON();
						setProductData(response.getJSONObject("PRODUCT_DATA"), pro);
						setFeaturesData(response.getJSONObject("FEATURES_DATA"), pro);
					}
					catch (Exception e)
					{
						out.log(Level.INFO, "METrack Data API not supported for productID :" + productId);
						setCentralizedFeaturesData(productId, pro);
					}

					// Click counts are looked up by product name, and each count defaults to 0
					// when the tracker has no entry.
					JSONObject productUsageData = Tracker.productUsageTracker.getClickData(CommonUtil.getProductName(productId.toString()));
					pro.put("JUMP_TO_CLICKS", productUsageData.optInt("JUMPTO_USAGE_COUNT", 0));
					pro.put("APPS_PANE_CLICKS", productUsageData.optInt("APPSPANE_USAGE_COUNT", 0));

					// Only products named in ReportsHandler.reportProducts get report counts; the
					// others keep the zero counts from initTrackingData.
					if (reportProducts.contains(prodName))
					{
						setReportData(productId, pro);
					}
					setProductLicenseDetails(productId, pro);
					setDashboardData(productId, pro);
					setReverseProxyDetails(productId, reverseProxyConfigArray, pro);
					adsVec.add(pro);
				}
			}
			// The parent entry uses the framework-level METrackHandler in another package, which
			// has the same simple name, for local product and feature data. An exception in any
			// setter from here on prevents this entry from being added.
			if (CommonUtil.isParentProduct())
			{
				Properties pro = new Properties();
				initTrackingData(pro);
				setProductData(com.calvodex.ads.fw.metrack.METrackHandler.getProductData(), pro);
				setFeaturesData(com.calvodex.ads.fw.metrack.METrackHandler.getFeaturesData(), pro);
                setReverseProxyDetails(CommonUtil.getProductId(), reverseProxyConfigArray, pro);
                setSSLUploadCount(pro);
                setChangeDBData(CommonUtil.getProductId(), pro);
                setLangCustDetails(pro);
                setTechnicianCountData(pro);
                setReportsCustomizationData(pro);
				JSONObject licenseDetails = LicenseHandler.getLicenseDetails();
                String lCode = licenseDetails.optString("LICENSE_TYPE_CODE").toLowerCase();
                // Maps the one-letter license code: r gives Registered, t gives Trial, f gives
                // Free. Any other code passes through in lower case, for example "X" becomes "x",
                // and a missing code gives an empty string.
                String licenseTypeCode = lCode.equals("r") ? "Registered" : (lCode.equals("t") ? "Trial" : (lCode.equals("f") ? "Free" : lCode));
                pro.put("INTEGRATED_PRODUCT", CommonUtil.getProductName());
                pro.put("LICENSE_TYPE", licenseTypeCode);
                // The license type is a resource-bundle key translated through the bundle; it is
                // "NA" when absent.
                pro.put("LICENSE_CATEGORY", licenseDetails.has("LICENSE_TYPE") ? rb.getString(licenseDetails.optString("LICENSE_TYPE", null)) : "NA");
                pro.put("COMPANY_NAME", licenseDetails.optString("LICENSE_TO", "NA"));
                // Stores only the domain part of the licensed mail id; the "NA" default contains
                // no '@' and so passes through unchanged.
                pro.put("EMAIL_ID", parseDomainFromMailID(licenseDetails.optString("LICENSE_MAIL_ID", "NA")));
                pro.put("EXPIRY_DATE", licenseDetails.optString("EXPIRY_DATE", "NA"));
                pro.put("PRO_METRACK_CID", new ZCUtil().getCreatorId());
				pro.put("STATUS", "INTEGRATED");
				adsVec.add(pro);
			}
			out.log(Level.INFO, "Integrated Products : " + adsVec);
		}
		catch (Exception e)
		{
			out.log(Level.INFO, "Error Occurred while getting Integration details : " + e.getMessage());
		}
		return adsVec;
    }

    /**
     * Reads the single ADSSSLToolTracking row and records the upload count for each type. A zero
     * count is put as null, and org.json removes a key when it is put with null, so only the types
     * actually used appear. For example, counts of 2, 0 and 0 give {"ZIP":2}. When the table has
     * no row, SSL_UPLOAD_TYPES keeps the "NA" default.
     */
    private static void setSSLUploadCount(Properties pro) throws Exception {
        JSONObject obj = new JSONObject();
        String table = "ADSSSLToolTracking";
        DataObject dataObject = CommonUtil.getPersistence().get(table, (Criteria) null);
        Row row = dataObject.getRow(table);
        if (row != null) {
            Long zipCount = (Long) row.get("ZIP_UPLOAD_COUNT");
            Long certFileCount = (Long) row.get("CERT_FILE_UPLOAD_COUNT");
            Long contentCount = (Long) row.get("CERT_CONTENT_UPLOAD_COUNT");
            obj.put("ZIP", zipCount != 0 ? zipCount : null);
            obj.put("CERT_FILE", certFileCount != 0 ? certFileCount : null);
            obj.put("CERT_CONTENT", contentCount != 0 ? contentCount : null);
            pro.setProperty("SSL_UPLOAD_TYPES", obj.toString());
        }
    }

	/**
	 * Sets the product data to the property
	 * 
	 * @param productData
	 *            product details in JSON format
	 * @param pro
	 *            properties to store the product data
	 * @throws Exception
	 */
	private static void setProductData(JSONObject productData, Properties pro) throws Exception
	{
		// The optString values default to null. getBoolean throws when HTTPS is missing or is not
		// a boolean, and in the integrated-product loop that throw sends the entry to the
		// centralized fallback.
		pro.put("LAST_LOGON_TIME", productData.optString("LAST_LOGON_TIME", null));
		pro.put("VERSION", productData.optString("VERSION", null));
		pro.put("BUILD_NO", productData.optString("BUILD_NO", null));
		pro.put("DB_NAME", productData.optString("DB_NAME", null));
		pro.put("JRE_VERSION", productData.optString("JRE_VERSION", null));
		pro.put("HTTPS_ENABLED", productData.getBoolean("HTTPS"));
	}

	/**
	 * Sets the features data to the property
	 * 
	 * @param featuresData
	 *            features details in JSON format
	 * @param pro
	 *            properties to store the features data
	 * @throws Exception
	 */
	private static void setFeaturesData(JSONObject featuresData, Properties pro) throws Exception
	{
		// getBoolean and getInt throw JSONException when a key is missing or has the wrong type,
		// so those keys are required and the optString ones are not. Keys put before a throw
		// remain set.
		pro.put("IS_NTLM_ENABLED", featuresData.optString("IS_NTLM_ENABLED", "NA"));
		pro.put("IS_TFA_ENABLED", featuresData.getBoolean("IS_TFA_ENABLED"));
		pro.put("TFA_ENROLLED_USERS_COUNT", featuresData.getInt("TFA_ENROLLED_USERS_COUNT"));
		pro.put("TFA_ENABLED_MODES", featuresData.optString("TFA_ENABLED_MODES", "NA"));
		pro.put("SMS_PROVIDER", featuresData.optString("SMS_PROVIDER", null));
		// SMARTCARD_CONFIG takes precedence and is stored as text; IS_SMART_CARD_ENABLED is only
		// read when it is absent.
		if (featuresData.has("SMARTCARD_CONFIG"))
		{
			pro.put("IS_SMART_CARD_ENABLED", featuresData.optString("SMARTCARD_CONFIG", null));
		}
		else
		{
			pro.put("IS_SMART_CARD_ENABLED", featuresData.getBoolean("IS_SMART_CARD_ENABLED"));
		}
		// An AUTO_BACKUP of "true" or "false", in any case, is stored as a Boolean. Any other
		// text, such as a schedule description, is stored as given. Without AUTO_BACKUP, the
		// boolean IS_AUTO_BACKUP_ENABLED is required.
		if (featuresData.has("AUTO_BACKUP"))
		{
			String autoBackup = featuresData.optString("AUTO_BACKUP", null);
			if (!autoBackup.equalsIgnoreCase("true") && !autoBackup.equalsIgnoreCase("false"))
			{
				pro.put("IS_AUTO_BACKUP_ENABLED", autoBackup);
			}
			else
			{
				pro.put("IS_AUTO_BACKUP_ENABLED", Boolean.valueOf(autoBackup));
			}
		}
		else
		{
			pro.put("IS_AUTO_BACKUP_ENABLED", featuresData.getBoolean("IS_AUTO_BACKUP_ENABLED"));
		}

		pro.put("IS_AUTO_UPDATE_ENABLED", featuresData.getBoolean("IS_AUTO_UPDATE_ENABLED"));
		pro.put("IS_HA_ENABLED", featuresData.getBoolean("IS_HA_ENABLED"));
		pro.put("IP_RESTRICTION", featuresData.getBoolean("IS_IP_RESTRICTION_ENABLED"));
		pro.put("IS_CAPTCHA_ENABLED", featuresData.getBoolean("IS_LOGIN_CAPTCHA_ENABLED"));
		pro.put("IS_BLOCK_USER_ENABLED", featuresData.getBoolean("IS_BLOCK_USER_ENABLED"));
		pro.put("FEEDBACK_STATUS", featuresData.optString("FEEDBACK_STATUS", null));
		pro.put("LOG_FORWARDER", featuresData.optString("LOG_FORWARDER", null));
        pro.put("SAML_AUTHENTICATION", featuresData.optString("SAML_AUTHENTICATION", null));
        pro.put("API_EXPOSE", featuresData.optString("API_EXPOSE", null));
        // optString without a default yields an empty string for these four keys when they are
        // absent.
        pro.put("SECURITY_HARDENING", featuresData.optString("SECURITY_HARDENING"));
        pro.put("PUSH_NOTIFICATION", featuresData.optString("PUSH_NOTIFICATION"));
        pro.put("DB_RESTORE", featuresData.optString("DB_RESTORE"));
        pro.put("PRODUCT_FILE_TAMPER_DETECTION", featuresData.optString("PRODUCT_FILE_TAMPER_DETECTION"));
	}

	/**
	 * Initialize the properties values
	 * 
	 * @param pro
	 */
	private static void initTrackingData(Properties pro)
	{
		// Sets the baseline values that every entry must carry. None of these keys overlap the
		// license and status keys that setRemovedProducts puts before calling this, so those keys
		// survive.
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
	 * Sets the dashboard data to the property
	 * 
	 * @param productId
	 *            id of the product
	 * @param pro
	 *            properties to store the dashboard data
	 */
	private static void setDashboardData(Long productId, Properties pro)
	{
		// The counts come from the shared Tracker.dashboardUsageTracker for this product id and
		// replace the zero defaults.
		pro.put("NO_OF_WIDGETS_CUSTOMIZED", Tracker.dashboardUsageTracker.customizedWidgetsCount(productId));
		pro.put("NO_OF_EMBED_WIDGETS", Tracker.dashboardUsageTracker.embedWidgetsCount(productId));
		pro.put("IS_DASHBOARD_EMBEDED", Tracker.dashboardUsageTracker.isDashboardEmbedded(productId));
		pro.put("DASHBOARD_CLICKS", Tracker.dashboardUsageTracker.getClickCount(productId));
	}

	/**
	 * Sets the reports data to the property
	 * 
	 * @param productId
	 *            id of the product
	 * @param pro
	 *            properties to store the reports data
	 */
	private static void setReportData(Long productId, Properties pro)
	{
		// Called only for products in the reports list; it replaces the zero report counts with
		// tracker values.
		pro.put("REPORTS_CLICKS", Tracker.reportsTracker.getCount(productId));
		pro.put("NO_OF_REPORTS_CUSTOMIZED", Tracker.reportsTracker.getCustomizedCount(productId));
	}

	/**
	 * Sets the BundledActivatedProducts data to the property
	 * 
	 * @param pro
	 *            properties to store the BundledActivatedProducts data
	 */
	private static void setBundledActivatedProducts(Properties pro)
	{
		// Writes the tag names, comma-separated, of every other product that is activated and
		// whose ACTIVATED_BY_BUNDLE equals this build type, ignoring case. The value is empty when
		// none qualify. On an exception the key is left unset.
		try
		{
			Criteria crit = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"), CommonUtil.getProductName(), QueryConstants.NOT_EQUAL);
			DataObject obj = CommonUtil.getPersistence().get(Arrays.asList("ADSProductDetails", "ADSProducts"), crit);
			StringBuilder bundledActivatedProducts = new StringBuilder();
			String prefix = "";
			String BuildType = CommonUtil.getProductDetails().getProperty("product.build_type");
			if (!obj.isEmpty() && obj.containsTable("ADSProductDetails"))
			{
				for (Iterator it = obj.getRows("ADSProductDetails");it.hasNext();)
				{
					Row row = (Row) it.next();
					Long productId = (Long) row.get("PRODUCT_ID");
					JSONObject productInfo = CommonUtil.getProductInfo(productId);
					if (CommonUtil.isProductActivated(productId) && productInfo.has("ACTIVATED_BY_BUNDLE") && productInfo.getString("ACTIVATED_BY_BUNDLE").equalsIgnoreCase(BuildType))
					{
						// The prefix is empty for the first match and a comma afterwards, so two
						// matches give "A,B" with no leading or trailing comma.
						bundledActivatedProducts.append(prefix);
						prefix = ",";
						bundledActivatedProducts.append(CommonUtil.getProductTagName(productId));
					}
				}
			}
			pro.put("BUNDLE_EXE_ACTIVATED_PRODUCTS", bundledActivatedProducts.toString());
		}
		catch (Exception e)
		{
			out.log(Level.INFO, "Error Occurred while setting bundled activated products : " + e.getMessage());
		}
	}

	/**
	 * Sets the RoboUpdate, Backup and HA status to the property
	 * 
	 * @param productId
	 *            id of the product
	 * @param pro
	 *            properties to store the RoboUpdate, Backup and HA status
	 */
	private static void setCentralizedFeaturesData(Long productId, Properties pro)
	{
		// Fallback for products without the METrack data API: the backup and update flags come
		// from their own REST calls, and the HA state from HAHandler by product name.
		pro.put("IS_AUTO_BACKUP_ENABLED", isBackupEnabled(productId));
		pro.put("IS_AUTO_UPDATE_ENABLED", isRoboUpdateEnabled(productId));
		pro.put("IS_HA_ENABLED", HAHandler.isHAEnabled(CommonUtil.getProductName(Long.toString(productId))));
	}

	static Vector<Properties> getReportsUsage()
	{
		// Returns one Properties per tracking row, with the product name, the access count and the
		// report name when one can be found. Any failure returns the rows read so far.
		Vector<Properties> reportVec = new Vector<Properties>();
		DataSet dataSet = null;
		Connection connection = null;
		try
		{
			SelectQuery reportQuery = new SelectQueryImpl(Table.getTable("ADSReportsTracking"));

			// Joins on both REPORT_ID and MENU_ID, so a report's name is matched only within the
			// same menu.
			reportQuery.addJoin(new Join("ADSReportsTracking", "ADSReports", new String[] { "REPORT_ID", "MENU_ID" }, new String[] { "REPORT_ID", "MENU_ID" }, 1));

			// The alias lets the DataSet read the distinct column back under the plain name
			// REPORT_NAME.
			Column col = Column.getColumn("ADSReports", "REPORT_NAME").distinct();
			col.setColumnAlias("REPORT_NAME");

			reportQuery.addSelectColumn(col);
			reportQuery.addSelectColumn(Column.getColumn("ADSReportsTracking", "REPORT_ID"));
			reportQuery.addSelectColumn(Column.getColumn("ADSReportsTracking", "PRODUCT_ID"));
			reportQuery.addSelectColumn(Column.getColumn("ADSReportsTracking", "ACCESS_COUNT"));

			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();

			dataSet = relationalAPI.executeQuery((Query)reportQuery, connection);

			while (dataSet.next())
			{
				Properties prop = new Properties();
				prop.put("PRODUCT_NAME", CommonUtil.getProductName(dataSet.getAsString("PRODUCT_ID")));
				prop.put("ACCESS_COUNT", dataSet.getAsString("ACCESS_COUNT"));
				String reportName = dataSet.getAsString("REPORT_NAME");
				if (reportName != null)
				{
					prop.put("REPORT_NAME", reportName);
				}
				else
				{
					// When the joined name is null, it falls back to ReportsHandler by REPORT_ID;
					// if that is also null, REPORT_NAME is left out of the entry.
					reportName = ReportsHandler.getReportName(dataSet.getAsLong("REPORT_ID"));
					if (reportName != null)
					{
						prop.put("REPORT_NAME", reportName);
					}
				}
				reportVec.add(prop);
			}
		}
		catch (Exception e)
		{
			out.log(Level.INFO, "Error Occurred while getting Reports Tracking Data : " + e.getMessage());
			e.printStackTrace();
		}
		finally
		{
			// Closes the data set and the connection on both success and failure.
			DBUtil.safeClose(null, dataSet, null, null, connection);
		}
		return reportVec;
	}

	/**
	 * Gives the backup status to the product
	 * 
	 * @param productId
	 *            product id
	 * 
	 * @return boolean
	 */
	private static boolean isBackupEnabled(Long productId)
	{
		// Returns false when the REST call fails, when SCHEDULER_SETTINGS is absent, or when
		// ENABLE_BACKUP is missing.
		boolean isEnabled = false;
		try
		{
			RestAPI api = new RestAPI();
			api.execute(productId, "GET_BACKUP_DETAILS", new Properties());
			JSONObject details = api.getResponseJSON();
			if (details.has("SCHEDULER_SETTINGS"))
			{
				isEnabled = details.getJSONObject("SCHEDULER_SETTINGS").optBoolean("ENABLE_BACKUP", false);
			}
		}
		catch (Exception e)
		{
			out.log(Level.INFO, "Backup not supported for :" + productId);
		}
		return isEnabled;
	}

	/**
	 * Gives the RoboUpdate status to the product
	 * 
	 * @param productId
	 *            product id
	 * 
	 * @return boolean
	 */
	private static boolean isRoboUpdateEnabled(Long productId)
	{
		boolean isEnabled = false;
		try
		{
			RestAPI api = new RestAPI();
			api.execute(productId, "GET_UPDATE_DETAILS", new Properties());
			// This response is a JSON array, unlike the backup response, and only its first
			// element is examined.
			JSONObject details = new JSONArray(api.getResponseText()).getJSONObject(0);
			if (details.has("SCHEDULER_SETTINGS"))
			{
				isEnabled = details.getJSONObject("SCHEDULER_SETTINGS").optBoolean("ENABLE_UPDATE", false);
			}
		}
		catch (Exception e)
		{
			out.log(Level.INFO, "RoboUpdate not supported for :" + productId);
		}
		return isEnabled;
	}

	/**
	 * Sets the removed products details to the list
	 * 
	 * @param adsVec
	 *            List to store the removed products data
	 */
	private static void setRemovedProducts(Vector<Properties> adsVec)
	{
		// REMOVED_PRODUCTS is a JSON object keyed by product id; only the presence of a key is
		// checked, never its value. Without the parameter, nothing is added.
		try
		{
			String removedProducts = CommonUtil.getProductParamValue("REMOVED_PRODUCTS");
			if (removedProducts != null)
			{
				JSONObject removedList = new JSONObject(removedProducts);
				DataObject obj = CommonUtil.getPersistence().get("ADSProducts", (Criteria) null);
				for (Iterator it = obj.getRows("ADSProducts");it.hasNext();)
				{
					Row row = (Row) it.next();
					// The Long id is converted to a string so it can match the JSON object's
					// string keys.
					String productId = row.get("PRODUCT_ID").toString();
					if (removedList.has(productId))
					{
						Properties pro = new Properties();
						pro.put("INTEGRATED_PRODUCT", row.get("PRODUCT_NAME"));
						pro.put("VERSION", "NA");
						pro.put("BUILD_NO", "NA");
						pro.put("LICENSE_CATEGORY", "NA");
						pro.put("LICENSE_TYPE", "NA");
						pro.put("COMPANY_NAME", "NA");
						pro.put("EMAIL_ID", "NA");
						pro.put("EXPIRY_DATE", "NA");
						pro.put("STATUS", "REMOVED");
						pro.put("PRO_METRACK_CID", "NA");
						initTrackingData(pro);
						adsVec.add(pro);
					}
				}
			}
		}
		catch (Exception e)
		{
			out.log(Level.INFO, e.getMessage());
		}
	}

	/**
	 * Sets the product license details to the property
	 * 
	 * @param productId
	 *            id of the product
	 * @param pro
	 *            properties to store the license details
	 */
	private static void setProductLicenseDetails(Long productId, Properties pro)
	{
		// Fills the license keys from the component details for this product id. VERSION, BUILD_NO
		// and LICENSE_TYPE are used as resource-bundle keys and translated. Any failure overwrites
		// all eight keys with "NA", including values set before the exception.
		try
		{
			ADSResourceBundle rb = I18N.getInstance().getBundle();
			JSONObject license = LicenseHandler.getComponentDetails(null, productId);
			String lCode = license.optString("LICENSE_TYPE_CODE").toLowerCase();
			String licenseTypeCode = lCode.equals("r") ? "Registered" : (lCode.equals("t") ? "Trial" : (lCode.equals("f") ? "Free" : lCode));
            pro.put("LICENSE_TYPE", licenseTypeCode);
            pro.put("VERSION", license.has("VERSION") ? rb.getString(license.optString("VERSION", null)) : "NA");
			pro.put("BUILD_NO", license.has("BUILD_NO") ? rb.getString(license.optString("BUILD_NO", null)) : "NA");
			pro.put("LICENSE_CATEGORY", license.has("LICENSE_TYPE") ? rb.getString(license.optString("LICENSE_TYPE", null)) : "NA");
			pro.put("COMPANY_NAME", license.optString("LICENSE_TO", "NA"));
			pro.put("EMAIL_ID", parseDomainFromMailID(license.optString("LICENSE_MAIL_ID", "NA")));
			pro.put("EXPIRY_DATE", license.optString("EXPIRY_DATE", "NA"));
			pro.put("PRO_METRACK_CID", license.optString("PRODUCT_CID", "NA"));
		}
		catch (Exception e)
		{
            pro.put("LICENSE_TYPE", "NA");
            pro.put("VERSION", "NA");
            pro.put("BUILD_NO", "NA");
            pro.put("LICENSE_CATEGORY", "NA");
            pro.put("COMPANY_NAME", "NA");
            pro.put("EMAIL_ID", "NA");
            pro.put("EXPIRY_DATE", "NA");
            pro.put("PRO_METRACK_CID", "NA");
			out.log(Level.INFO, e.getMessage());
		}
	}

	/**
	 * Sets the product reverse proxy details to the property
	 * 
	 * @param productId
	 *            product id
	 * @param configArray
	 *            reverse proxy configurations
	 * @param pro
	 *            properties to store the reverse proxy details
	 */
	public static void setReverseProxyDetails(Long productId, JSONArray configArray, Properties pro)
	{
		// Both flags are reset to false first and then set to true for each enabled configuration
		// whose PRODUCT_CONFIG lists this product. A product listed under both a context-based and
		// a port-based configuration ends with both true. On an exception, the flags keep whatever
		// was set up to that point.
		try
		{
			pro.put("CONTEXT_BASED_REVERSE_PROXY", false);
			pro.put("PORT_BASED_REVERSE_PROXY", false);
			for (int i = 0; i < configArray.length(); i++)
			{
				JSONObject config = configArray.getJSONObject(i);
				if (config.getBoolean("IS_ENABLED") && config.has("PRODUCT_CONFIG"))
				{
					JSONArray productConfigArray = config.getJSONArray("PRODUCT_CONFIG");
					for (int j = 0; j < productConfigArray.length(); j++)
					{
						JSONObject productConfig = productConfigArray.getJSONObject(j);
						// The Long id is unboxed, so this is a numeric comparison with the
						// primitive long.
						if (productId == productConfig.getLong("PRODUCT_ID"))
						{
							if (config.getBoolean("IS_CONTEXT_BASED"))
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
		catch (Exception e)
		{
			out.log(Level.INFO, e.getMessage());
		}
	}

	/**
	 * Sets the change DB audit details of the product to the property
	 * 
	 * @param productId
	 *            product id
	 * @param pro
	 *            properties to store the change DB details
	 */
	public static void setChangeDBData(Long productId, Properties pro)
	{
		// Builds a JSON array with one object per ADSChangeDBAudit row for this product. The
		// property is "NA" when there are no rows or on any failure.
		try
		{
			JSONArray details = new JSONArray();
			String table = "ADSChangeDBAudit";

			Criteria cri = new Criteria(Column.getColumn(table, "PRODUCT_ID"), productId, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get(table, cri);

			for (Iterator it = dataObject.getRows(table);it.hasNext();)
			{
				Row row = (Row) it.next();
				if (row != null)
				{
					String migratedTime = "NA";
					JSONObject obj = new JSONObject();
					obj.put("IS_DATA_MIGRATION_ENABLED", row.get("DATA_MIGRATION_ENABLED"));
					obj.put("MIGRATED_DB_SERVER", row.get("MIGRATED_DB_SERVER"));
					Date date = new Date((Long) row.get("MIGRATED_TIME"));
					// The migration time is rendered in UTC with a day/month/year pattern, so the
					// value does not depend on the server's time zone.
					DateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
					format.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
					migratedTime = format.format(date);
					obj.put("MIGRATED_TIME", migratedTime);
					details.put(obj);
				}
			}
			if ((details.length() > 0) && (details != null))
			{
				pro.setProperty("CHANGE_DB_DETAILS", details.toString());
			}
			else
			{
				pro.setProperty("CHANGE_DB_DETAILS", "NA");
			}
		}
		catch (Exception e)
		{
			pro.setProperty("CHANGE_DB_DETAILS", "NA");
			out.log(Level.INFO, e.getMessage());
		}
	}

	/**
	 * Gives the number of language customization details to the property
	 * 
	 * @param pro
	 *            used to stored language details
	 */
	public static void setLangCustDetails(Properties pro)
	{
		// Produces a JSON object keyed by locale, where each value maps a resource base path to
		// its count of customer-modified keys. For example, one file with 12 changed keys under
		// fr_FR gives {"fr_FR":{"<path>":12}}. Rows whose language or country is "--" are skipped.
		// The result is "NA" when the resource config does not load, no locale qualifies, or
		// anything fails.
		try
		{
			if (!TranslationUtil.loadResourceConfigFile())
			{
				pro.setProperty("LANGUAGE_CUSTOMIZE", "NA");
				return;
			}
			JSONObject details = new JSONObject();
			DataObject dO = CommonUtil.getPersistence().get("ADSLOCALEDETAILS", (Criteria) null);
			for (Iterator it = dO.getRows("ADSLOCALEDETAILS");it.hasNext();)
			{
				Row r = (Row) it.next();
				String language = (String) r.get("LANGUAGE");
				String country = (String) r.get("COUNTRY");
				if ((!language.equals("--")) && (!country.equals("--")))
				{
					Locale locale = new Locale(language, country);
					JSONObject modifiedDetails = new JSONObject();
					for (int i = 0; i < TranslationUtil.resourceFilePath.length(); i++)
					{
						String bPath = TranslationUtil.resourceFilePath.optString(i, null);
						String extPath = TranslationUtil.getCustomerExtPath(bPath);
						if (TranslationUtil.isFileExist(locale, extPath))
						{
							Properties extRes = TranslationUtil.getModifiedKeys(locale, extPath + "_" + locale + ".properties");
							modifiedDetails.put(bPath, extRes.size());
						}
					}
					// Added even when no extension file exists, so a locale can appear with an
					// empty object, and that still makes the result non-NA.
					details.put(locale.toString(), modifiedDetails);
				}
			}
			if ((details.length() > 0) && (details != null))
			{
				pro.setProperty("LANGUAGE_CUSTOMIZE", details.toString());
			}
			else
			{
				pro.setProperty("LANGUAGE_CUSTOMIZE", "NA");
			}
		}
		catch (Exception e)
		{
			pro.setProperty("LANGUAGE_CUSTOMIZE", "NA");
			out.log(Level.INFO, e.getMessage());
		}
	}

	/**
	 * Gives the product installation time
	 * 
	 * @return Installation Time
	 */
	private static int getProductInstallationTime()
	{
		// Reads installation_time.log under server.home and returns minutes rounded to the nearest
		// whole minute. It returns 0 when the file or the marker line is missing, or when the
		// number cannot be parsed.
		int installationTime = 0;
		BufferedReader reader = null;
		try
		{
			File installLog = new File(System.getProperty("server.home") + File.separator + "logs" + File.separator + "installation_time.log");

			if (!installLog.exists())
			{
				return installationTime;
			}

			reader = new BufferedReader(new FileReader(installLog));
			String logLine;
			int installationTimeInSeconds = 0;
			while ((logLine = reader.readLine()) != null)
			{
				if (logLine.contains("Total installation Time (in Seconds):"))
				{
					String tmp = logLine;
					// The seconds value is the text after the last space on the first matching
					// line.
					tmp = tmp.substring(tmp.lastIndexOf(" ") + 1).trim();
					installationTimeInSeconds = Integer.parseInt(tmp);
					break;
				}
			}

			// Rounds half up: 89 s gives 1 minute with 29 s left, so it stays 1; 90 s gives 1
			// minute with 30 s left, so it becomes 2.
			installationTime = installationTimeInSeconds / 60;
			if ((installationTimeInSeconds % 60) >= 30)
			{
				installationTime++;
			}
		}
		catch (Exception e)
		{
			out.log(Level.INFO, e.getMessage());
		}
		finally
		{
			if (reader != null)
			{
				try
				{
					reader.close();
				}
				catch (Exception e)
				{
					out.log(Level.INFO, e.getMessage());
				}
			}
		}
		return installationTime;
	}

	/**
	 * Gives the product startup time
	 * 
	 * @return startup Time
	 */
	private static int getProductsStartupTime()
	{
		// Returns whole minutes from the lead product's START_TIME to the latest END_TIME across
		// all audit rows. It returns 0 only when an exception occurs.
		int startupTime = 0;
		try
		{
			/**
		     * Scenario: ADS is installed but products are not started, then it will not calculate the startup time of wrapper log. so, here at least one time it should do
		     */
			calculateProductStartupTime(false);
			long firstStartTime = 0;
			long lastEndTime = 0;
			String leadProductTagName = getLeadProductTagName();
			Long leadProductId = CommonUtil.getProductIdByTagName(leadProductTagName);
			Iterator iterator = DBUtil.getRows("ADSStartupTimeAuditTracking", (Criteria) null);
			int i=0;
			while (iterator.hasNext())
			{
				Row row = (Row) iterator.next();
				long productId = (Long) row.get("PRODUCT_ID");
				long startTime = (Long) row.get("START_TIME");
				if (leadProductId == productId)
				{
					// Only the lead product's row supplies the start; the other products
					// contribute only to the latest end time.
					firstStartTime = startTime;
				}
				long endTime = (Long) row.get("END_TIME");
				if (endTime > lastEndTime)
				{
					lastEndTime = endTime;
				}
				i++;
			}
			long startupTimeInMillis = lastEndTime - firstStartTime;
			startupTime = (int) ((startupTimeInMillis / 1000) / 60);
            int startupTimeInSeconds = (int) ((startupTimeInMillis / 1000) % 60);
			// Rounds half up, and a result of zero minutes becomes 1. For example, 150000 ms is 2
			// min 30 s and gives 3, while 20000 ms gives 1. With no rows both times are 0, so the
			// result is 1.
			if (startupTimeInSeconds >= 30 || startupTime == 0)
			{
				startupTime++;
			}
		}
		catch (Exception e)
		{
			out.log(Level.INFO, e.getMessage());
		}
		return startupTime;
	}

	/**
	 * Gives the installation details
	 * 
	 * @return Installation details
	 */
	public static Properties getInstallationDetails()
	{
		// Collects build type, locale, region, install minutes, first startup minutes and
		// bundle-activated products. Each helper catches its own failures, so one bad source does
		// not block the others.
		Properties pro = new Properties();
		try
		{
			Properties productDetails = CommonUtil.getProductDetails();
			pro.put("BUILD_TYPE", productDetails.getProperty("product.build_type"));
			pro.put("BUILD_LOCALE", productDetails.getProperty("product.default_locale"));
			pro.put("INSTALL_TIME", String.valueOf(getProductInstallationTime()));
			pro.put("BUILD_REGION", productDetails.getProperty("product.build_region"));
            // Omitted when the startup computation failed with 0 or produced no positive minutes.
            int productStartupTime = getProductsStartupTime();
            if(productStartupTime > 0) {
                pro.put("FIRST_STARTUP_TIME", String.valueOf(productStartupTime));
            }
			setBundledActivatedProducts(pro);
			out.log(Level.INFO, "getInstallationDetails : " + pro);
		}
		catch (Exception e)
		{
			out.log(Level.INFO, e.getMessage());
		}
		return pro;
	}

	/**
	 * Collects the technicians count
	 * 
	 * @param pro
	 *            store the technician count
	 */
	public static void setTechnicianCountData(Properties pro)
	{
		// Counts every AAALOGIN row with no filter and stores the count as a string.
		try
		{
			SelectQuery select = new SelectQueryImpl(Table.getTable("AAALOGIN"));
			int noOfTechnicians = DBUtil.getQueryResultCount(select);
			pro.setProperty("NO_OF_TECHNICIANS", String.valueOf(noOfTechnicians));
		}
		catch (Exception e)
		{
			out.log(Level.INFO, e.getMessage());
		}
	}

	/**
	 * Collects the reports customization details
	 * 
	 * @param pro
	 *            store the reports customization details
	 */
	public static void setReportsCustomizationData(Properties pro)
	{
		// Stores the customizable tab and category counts averaged over the distinct users owning
		// tabs, plus the stored customize-action count. Integer division truncates, so 10 tabs and
		// 3 users give 3. When no tab has a LOGIN_ID, the division by zero throws and the property
		// becomes "NA".
		try
		{
			JSONObject details = new JSONObject();
			SelectQuery select = new SelectQueryImpl(Table.getTable("ADSReportTabs"));
			Criteria customTabCri = new Criteria(Column.getColumn("ADSReportTabs", "IS_CUSTOMIZABLE"), true, QueryConstants.EQUAL);
			select.setCriteria(customTabCri);
			int noOfCustomTabs = DBUtil.getQueryResultCount(select);
			SelectQuery selectCategories = new SelectQueryImpl(Table.getTable("ADSReportTabs"));
			// Counts category rows joined to customizable tabs on TAB_ID, so a tab with several
			// categories adds several rows.
			selectCategories.addJoin(new Join("ADSReportTabs", "ADSReportCategories", new String[] { "TAB_ID" }, new String[] { "TAB_ID" }, 2));
			Criteria cri = new Criteria(Column.getColumn("ADSReportTabs", "IS_CUSTOMIZABLE"), true, QueryConstants.EQUAL);
			selectCategories.setCriteria(cri);
			int noOfCustomCategories = DBUtil.getQueryResultCount(selectCategories);
			Criteria crit = new Criteria(Column.getColumn("ADSReportTabs", "LOGIN_ID"), null, QueryConstants.NOT_EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("ADSReportTabs", crit);
			// The set keeps each login id once, so it counts users rather than tabs.
			Set<String> users = new HashSet<String>();
			for (Iterator iterator = dataObject.getRows("ADSReportTabs");iterator.hasNext();)
			{
				Row row1 = (Row) iterator.next();
				users.add(String.valueOf((Long) row1.get("LOGIN_ID")));
			}
			DataObject data = CommonUtil.getPersistence().get("ADSReportsCustomizationAudit", (Criteria) null);
			// Takes the first row's CUSTOMIZE_ACTION_COUNT; the table is read with no criteria.
			Long accessCount = (Long) data.getFirstValue("ADSReportsCustomizationAudit", "CUSTOMIZE_ACTION_COUNT");
			details.put("CUSTOMIZED_TAB_COUNT", noOfCustomTabs / users.size());
			details.put("CUSTOMIZED_CATEGORIES_COUNT", noOfCustomCategories / users.size());
			details.put("CUSTOMIZE_ACTION_COUNT", accessCount);
			if ((details.length() > 0) && (details != null))
			{
				pro.setProperty("REPORTS_CUSTOMIZATION", details.toString());
			}
			else
			{
				pro.setProperty("REPORTS_CUSTOMIZATION", "NA");
			}
		}
		catch (Exception e)
		{
			pro.setProperty("REPORTS_CUSTOMIZATION", "NA");
			out.log(Level.INFO, e.getMessage());
		}
	}

	/**
	 * Parse the domain part from mail id
	 * 
	 * @param email
	 * @return String
	 */
	public static String parseDomainFromMailID(String email)
	{
		return email.substring(email.indexOf("@") + 1);
	}

	/**
	 * Gets the list of uploaded details
	 * 
	 * @return Uploaded details
	 */
	static Vector<Properties> getUploadedData()
	{
		// Returns a one-element vector. It is empty when product data lacks BUILD_NO or DB_NAME,
		// since get throws, or when any other call fails.
		Vector<Properties> adsVec = new Vector<Properties>();
		try
		{
			Properties pro = new Properties();
			JSONObject productData = com.calvodex.ads.fw.metrack.METrackHandler.getProductData();
			pro.put("BUILD_NO", productData.get("BUILD_NO"));
			pro.put("BUILD_ARCHITECTURE", CommonUtil.getBuildArchitecture());
			pro.put("NO_OF_DOMAINS", ADSDomainHandler.getDomainDetails().length());
			pro.put("DB_NAME", productData.get("DB_NAME"));
			adsVec.add(pro);
		}
		catch (Exception e)
		{
			out.log(Level.INFO, e.getMessage());
		}
		return adsVec;
	}

	/**
	 * Collect the Compliance schedule data
	 * 
	 * @param additionalParamsJSON
	 *            Schedule Report Details
	 * @param dataObject
	 *            dataObject assigned from DB
	 * @param adsResourceBundle
	 *            Bundle of ADS
	 * @param complianceScheduleData
	 *            Compliance Schedule
	 * @return Vector<Properties>
	 */
	public static Vector<Properties> getComplianceScheduleData(JSONObject additionalParamsJSON, DataObject dataObject, ADSResourceBundle adsResourceBundle, Vector<Properties> complianceScheduleData)
	{
		// Adds one schedule to the running per-compliance counts and returns the same vector it
		// was given. Only predefined policies are counted, and the layout name, translated through
		// the bundle, is the key. Schedules without POLICY_ID, or with a non-predefined policy, a
		// missing layout or an empty name, leave the vector unchanged.
		try
		{
			if (additionalParamsJSON.has("POLICY_ID"))
			{
				Long policyId = additionalParamsJSON.getLong("POLICY_ID");
				Criteria policyCriteria = new Criteria(Column.getColumn("CompliancePolicy", "POLICY_ID"), policyId, QueryConstants.EQUAL);
				policyCriteria = policyCriteria.and(Column.getColumn("CompliancePolicy", "IS_PREDEFINED"), true, QueryConstants.EQUAL);
				Row compliancePolicyRow = dataObject.getRow("CompliancePolicy", policyCriteria);

				if (compliancePolicyRow != null)
				{
					Long layoutId = (Long) compliancePolicyRow.get("LAYOUT_ID");

					if (layoutId != null)
					{
						Row layoutRow = dataObject.getRow("ADSLayout", new Criteria(Column.getColumn("ADSLayout", "LAYOUT_ID"), layoutId, QueryConstants.EQUAL));

						if (layoutRow != null)
						{
							String layoutName = (String) layoutRow.get("LAYOUT_NAME");
							layoutName = adsResourceBundle.getString(layoutName);
							if (layoutName != null && !layoutName.isEmpty())
							{
								boolean scheduleDataAdded = false;

								for (int i = 0; i < complianceScheduleData.size(); i++)
								{
									Properties prop = complianceScheduleData.get(i);
									if (prop.getProperty("COMPLIANCE_NAME").equals(layoutName))
									{
										// Counts are kept as strings, so each increment parses the
										// string and writes it back.
										int count = Integer.valueOf(prop.getProperty("COMPLIANCE_COUNT"));
										count++;
										prop.put("COMPLIANCE_COUNT", String.valueOf(count));
										// Removing and re-adding moves the updated entry to the
										// end. Because of the break after it, the removal does not
										// disturb the loop index.
										complianceScheduleData.remove(i);
										complianceScheduleData.add(prop);
										scheduleDataAdded = true;
										break;
									}
								}

								// The first schedule for a layout adds an entry with count "1".
								if (!scheduleDataAdded)
								{
									Properties properties = new Properties();
									properties.put("COMPLIANCE_NAME", layoutName);
									properties.put("COMPLIANCE_COUNT", "1");
									complianceScheduleData.add(properties);
								}

								return complianceScheduleData;
							}
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			out.log(Level.INFO, "Exception in getComplianceScheduleData: ", ex);
		}

		return complianceScheduleData;
	}

	/**
	 * Collect the scheduled compliance entries
	 * @return Compliance Schedule Data
	 */
	public static Vector<Properties> getScheduledComplianceEntries()
	{
		// Loads the layout and policy tables once and then tallies every export schedule's
		// ADDITIONAL_PARAMS through getComplianceScheduleData. Malformed JSON in any row throws in
		// this method, which stops the loop and returns the counts so far.
		Vector<Properties> complianceScheduleData = new Vector<Properties>();
		ArrayList<String> tableList = new ArrayList<String>();

		tableList.add("ADSLayout");
		tableList.add("CompliancePolicy");

		try
		{
			// The US bundle makes compliance names the same whatever the server locale is.
			ADSResourceBundle adsResourceBundle = I18N.getInstance().getBundle(Locale.US);

			DataObject exportDO = CommonUtil.getPersistence().get("ExportScheduleConfigurations", (Criteria) null);
			if(exportDO != null && !exportDO.isEmpty())
			{
				Iterator<Row> exportRows = exportDO.getRows("ExportScheduleConfigurations");
				DataObject dataObject = CommonUtil.getPersistence().get(tableList, (Criteria) null);

				while (exportRows.hasNext())
				{
					Row exportRow = exportRows.next();
					if (exportRow != null)
					{
						String additionalParams = (String) exportRow.get("ADDITIONAL_PARAMS");
						complianceScheduleData = getComplianceScheduleData(new JSONObject(additionalParams), dataObject, adsResourceBundle, complianceScheduleData);
					}
				}
			}
		}
		catch (Exception ex)
		{
			out.log(Level.INFO, "Exception in getScheduledComplianceEntries: ", ex);
		}

		out.log(Level.INFO, "Compliance Scheduled Entries: " + complianceScheduleData);

		return complianceScheduleData;
	}

	/**
	 * Collect the viewed Compliance entries
	 * 
	 * @return Compliance View Count
	 */
	public static Vector<Properties> getViewedComplianceEntries()
	{
		// Reports each stored compliance view count and then deletes every
		// ADSComplianceViewTracking row, so each call returns only views recorded since the
		// previous call. A failure while reading skips the delete, so those rows are reported
		// again next time.
		Vector<Properties> complianceViewData = new Vector<Properties>();
		ArrayList<String> tableList = new ArrayList<>();

		tableList.add("ADSComplianceViewTracking");

		try
		{
			DataObject viewComplianceDO = CommonUtil.getPersistence().get(tableList, (Criteria) null);
			Iterator<Row> viewComplianceDORows = viewComplianceDO.getRows("ADSComplianceViewTracking");

			while (viewComplianceDORows.hasNext())
			{
				Row viewComplianceRow = viewComplianceDORows.next();
				if (viewComplianceRow != null)
				{
					String complianceName = (String) viewComplianceRow.get("COMPLIANCE_NAME");
					Long complianceCount = (Long) viewComplianceRow.get("ACCESS_COUNT");
					if (complianceName != null && !complianceName.isEmpty())
					{
						Properties properties = new Properties();
						properties.put("COMPLIANCE_NAME", complianceName);
						properties.put("COMPLIANCE_COUNT", complianceCount.toString());
						complianceViewData.add(properties);
					}
				}
			}

			DeleteQuery deleteQuery = new DeleteQueryImpl("ADSComplianceViewTracking");
			CommonUtil.getPersistence().delete(deleteQuery);
		}
		catch (Exception ex)
		{
			out.log(Level.INFO, "Exception in getViewedComplianceEntries: ", ex);
		}

		out.log(Level.INFO, "Compliance Viewed Entries: " + complianceViewData);

		return complianceViewData;
	}

	/**
	 * Used to collect the custom compliance count
	 * 
	 * @return Custom Compliance Count
	 */
	public static Vector<Properties> getCustomComplianceCount()
	{
		// Counts non-predefined policies; the vector stays empty when there are none or the query
		// fails.
		Vector<Properties> customCompliance = new Vector<Properties>();

		try
		{
			Criteria criteria = new Criteria(Column.getColumn("CompliancePolicy", "IS_PREDEFINED"), false, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("CompliancePolicy", criteria);

			int totalCount = dataObject.size("CompliancePolicy");

			Properties properties = new Properties();
			if (totalCount > 0)
			{
				properties.put("CUSTOM_COMPLIANCE_COUNT", totalCount);
				customCompliance.add(properties);
			}
		}
		catch (Exception e)
		{
			out.log(Level.INFO, "Exception in getCustomComplianceCount: " , e);
		}

		out.log(Level.INFO, "Custom Compliance : " + customCompliance);
		return customCompliance;
	}

	/**
	 * Used to get the lead product details
	 * 
	 * @return LeadProduct Name
	 */
	public static String getLeadProductTagName()
	{
		// Maps the bundle build type to the lead product's tag. A missing build type defaults to
		// "Standalone", and that or any unrecognized type yields "AD360".
		String buildType = CommonUtil.getProductDetails().getProperty("product.build_type", "Standalone");
		String leadProductTagName = buildType.equals("MMP_Bundle") ? "O365" : (buildType.equals("RMP_Bundle") ? "RMP" : (buildType.equals("SPMP_Bundle") ? "SPMP" : "AD360"));
		return leadProductTagName;
	}

	/**
	 * Calculate and store the product startup details
	 */
	public static void calculateProductStartupTime(boolean isColdStart)
	{
		// Records start and end times per installed product in ADSStartupTimeAuditTracking and
		// marks IS_STARTUP_TIME_CALCULATED once every product has an end time. After that, later
		// calls return at once. Products come from the lead product plus each "Installing product"
		// line of the lead's integration log. A missing integration log or lead product row aborts
		// the whole run.
		BufferedReader reader = null;

		try
		{
			String isStartupTimeCalculated = CommonUtil.getProductParamValue("IS_STARTUP_TIME_CALCULATED");
			if (isStartupTimeCalculated != null && isStartupTimeCalculated.equals("true"))
			{
				return;
			}
			boolean isAllStartupTimeCalculated = true;
			HashMap<Long, File> startupDelayProducts = new HashMap<>();
			// Product folders sit side by side under the parent of server.home.
			String installationHome = new File(System.getProperty("server.home")).getCanonicalFile().getParent();
			if (!installationHome.endsWith("\\"))
			{
				installationHome += File.separator;
			}
			String leadProductTagName = getLeadProductTagName();
			Criteria folderCriteria = new Criteria(Column.getColumn("ADSProductInfos", "INSTALLATION_TAG_NAME"), leadProductTagName, QueryConstants.EQUAL);
			DataObject folderDO = CommonUtil.getPersistence().get("ADSProductInfos", folderCriteria);
			Row folderRow = folderDO.getFirstRow("ADSProductInfos");
			String leadProductFolder = (String) folderRow.get("INSTALLATION_FOLDER_NAME");
			String integLogPath = installationHome + leadProductFolder + File.separator + "logs" + File.separator + "ADSProductIntegration.log";
			File integLog = new File(integLogPath);
			List<String> productList = new ArrayList<>();
			productList.add(leadProductTagName);
			reader = new BufferedReader(new FileReader(integLog));
			String logLine;
			while ((logLine = reader.readLine()) != null)
			{
				if (logLine.contains("Installing product "))
				{
					// Keeps everything after the marker, so "Installing product ABC" adds "ABC".
					String link = logLine.substring(logLine.indexOf("Installing product ") + "Installing product ".length());
					productList.add(link);
				}
			}

			DataObject auditDO = CommonUtil.getPersistence().constructDataObject();
			Criteria c = new Criteria(Column.getColumn("ADSProductInfos", "INSTALLATION_TAG_NAME"), productList.toArray(), QueryConstants.IN);

			DataObject dO = CommonUtil.getPersistence().get("ADSProductInfos", c);

			Iterator iterator = dO.getRows("ADSProductInfos");
			boolean rowAdded = false;
			while (iterator.hasNext())
			{
				Row row = (Row) iterator.next();
				Long productId = (Long) row.get("PRODUCT_ID");
				String folderName = (String) row.get("INSTALLATION_FOLDER_NAME");
				String installedDir = installationHome + folderName;
				File wrapperLog = new File(installedDir + File.separator + "logs" + File.separator + "wrapper.log");
				// A product without a wrapper.log gets no row and does not block the completed
				// flag.
				if (!wrapperLog.exists())
				{
					continue;
				}
				Criteria crit = new Criteria(Column.getColumn("ADSStartupTimeAuditTracking", "PRODUCT_ID"), productId, QueryConstants.EQUAL);
				DataObject startupDO = CommonUtil.getPersistence().get("ADSStartupTimeAuditTracking", crit);
				Row startupRow = startupDO.getRow("ADSStartupTimeAuditTracking", crit);
				if (startupRow == null)
				{
					// The number is a poll count; getStartupTime reads the log about once per
					// second, so a cold start waits up to about ten minutes per new product, and
					// otherwise reads only once.
					int startupTimeDelayInSeconds = (isColdStart ? 600 : 0);
					JSONObject startupData = getStartupTime(wrapperLog, startupTimeDelayInSeconds);
					long startTimeMillis = startupData.optLong("START_TIME", 0);
					long endTimeMillis = startupData.optLong("END_TIME", 0);
					// An END_TIME of -1 means the server has not finished starting yet. On a cold
					// start the product is retried below; otherwise the completed flag stays
					// false.
					if (endTimeMillis == -1)
					{
						if (isColdStart)
						{
							startupDelayProducts.put(productId, wrapperLog);
						}
						else
						{
							isAllStartupTimeCalculated = false;
						}
					}
					// The row is inserted even when END_TIME is -1, so later runs treat it as an
					// existing row and retry it.
					Row auditRow = new Row("ADSStartupTimeAuditTracking");
					auditRow.set("PRODUCT_ID", productId);
					auditRow.set("START_TIME", startTimeMillis);
					auditRow.set("END_TIME", endTimeMillis);
					auditDO.addRow(auditRow);
					rowAdded = true;
				}
				else
				{
					Long endTime = (Long) startupRow.get("END_TIME");
					if (endTime == -1)
					{
						startupDelayProducts.put(productId, wrapperLog);
					}
				}
			}

			if (rowAdded)
			{
				CommonUtil.getPersistence().update(auditDO);
			}
			// Reloads the whole table so that rows inserted above can be found and updated.
			auditDO = CommonUtil.getPersistence().get("ADSStartupTimeAuditTracking", (Criteria) null);
			for (Map.Entry<Long, File> product : startupDelayProducts.entrySet())
			{
				Long productId = product.getKey();
				File wrapperLog = product.getValue();
				// Each pending product is polled up to about twenty minutes, one after another,
				// which blocks the calling thread.
				JSONObject startupData = getStartupTime(wrapperLog, 1200);
				long startTimeMillis = startupData.optLong("START_TIME", 0);
				long endTimeMillis = startupData.optLong("END_TIME", 0);
				if (endTimeMillis == -1)
				{
					isAllStartupTimeCalculated = false;
				}
				Criteria criteria = new Criteria(Column.getColumn("ADSStartupTimeAuditTracking", "PRODUCT_ID"), productId, QueryConstants.EQUAL);
				Row auditRow = auditDO.getRow("ADSStartupTimeAuditTracking", criteria);
				auditRow.set("START_TIME", startTimeMillis);
				auditRow.set("END_TIME", endTimeMillis);
				auditDO.updateRow(auditRow);
			}
			CommonUtil.getPersistence().update(auditDO);

			if (isAllStartupTimeCalculated)
			{
				CommonUtil.setProductParamValue(CommonUtil.getProductId().toString(), "IS_STARTUP_TIME_CALCULATED", "true");
			}
		}
		catch (Exception e)
		{
			out.log(Level.INFO, "Exception in storing startup time: " + e);
		}
		finally
		{
			if (reader != null)
			{
				try
				{
					reader.close();
				}
				catch (Exception e)
				{
					out.log(Level.INFO, e.getMessage());
				}
			}
		}
	}

	/**
	 * Used to get the startup time of each products
	 * 
	 * @return Startup time
	 */
	private static JSONObject getStartupTime(File wrapperLog, int startupTimeDelayInSeconds)
	{
		// Polls the wrapper log until the server reports started, the wrapper reports stopped, or
		// the poll limit passes, and returns START_TIME and END_TIME in milliseconds. END_TIME is
		// the parsed time on success, 0 when stopped, and -1 when still pending. START_TIME is 0
		// when no start line exists. On an exception the object is empty, and callers read both
		// times as 0.
		JSONObject startupData = new JSONObject();
		try
		{
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			String startingTime = null;
			String endingTime = null;
			String line = null;
			int timer = 0;
			boolean startupFailed = false;
			while (true)
			{
				BufferedReader in = new BufferedReader(new FileReader(wrapperLog));
				// The file is reread from the top on every poll, so the latest "Wrapper Started"
				// line before the first stop or success marker supplies the start time.
				while ((line = in.readLine()) != null)
				{
					if (line.contains("Wrapper Started"))
					{
						// The timestamp is the third '|'-separated field, parsed in the JVM's
						// default time zone.
						startingTime = line.split("\\|")[2].trim();
					}
					if (line.contains("Wrapper Stopped"))
					{
						startupFailed = true;
						break;
					}
					if (line.contains("Server started in"))
					{
						endingTime = line.split("\\|")[2].trim();
						break;
					}
				}
				in.close();
				// With a limit of 0, the first unsuccessful pass makes timer 1, which exceeds 0,
				// so it returns -1 after one read. A limit of N allows N+1 reads and N sleeps.
				if (endingTime != null || startupFailed || ++timer > startupTimeDelayInSeconds)
				{
					long startTimeMillis = startingTime != null ? sdf.parse(startingTime).getTime() : 0;
					long endTimeMillis = endingTime != null ? sdf.parse(endingTime).getTime() : (startupFailed ? 0 : -1);
					startupData.put("START_TIME", startTimeMillis);
					startupData.put("END_TIME", endTimeMillis);
					break;
				}
				Thread.sleep(1000);
			}
		}
		catch (Exception e)
		{
			out.log(Level.INFO, "Exception in getting startup time: " + e);
		}
		return startupData;
	}
}
