/*
 * Reads and writes the admin product settings. getSettings flattens the single ADSProductSettings
 * row into a JSON object of strings and adds product parameters, the disk space threshold,
 * keystore encryption and log retention values. updateSettings takes that snapshot first, then
 * compares it with the request parameters and applies what changed: logger levels, session timeout
 * in web.xml, the METrack schedule, disk space alert, the settings row, single shutdown, log
 * retention, and single sign-out, single console and custom SSO. A change to any of the last three
 * is followed by a sync to subscribers. Outcomes come back as i18n status keys in a result object.
 */
package com.calvodex.ads.fw.onpremise.productsettings;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mfw.logging.LoggerUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.calvodex.ads.fw.appspane.AppsPaneHandler;
import com.calvodex.ads.fw.dbsync.DBSynchronizer;
import com.calvodex.ads.fw.notifications.impl.FreeSpaceNotifier;
import com.calvodex.ads.fw.onpremise.logretention.LogRetentionHandler;
import com.calvodex.ads.fw.ssl.SSLImpl;
import com.calvodex.ads.fw.sso.cookie.SSOutHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.XMLHandler;
import com.me.tools.zcutil.METrack;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductHandler {

	private static Logger logger = Logger.getLogger("ADSLogger");

	/**
	 * The request argument is not read, so callers may pass null. On failure the stack trace is
	 * printed and the partly filled object is returned; it is never null because it is created
	 * before anything can throw.
	 */
	public static JSONObject getSettings(HttpServletRequest request){

		JSONObject productSettings = null;
		try{
			productSettings = new JSONObject();
			DataObject sharefolderDO = CommonUtil.getPersistence().get("ADSProductSettings", (Criteria)null);	
			// Only the first row is read; each column is stored through String.valueOf, so a null
			// column becomes the text "null".
			Row sfrow = sharefolderDO.getFirstRow("ADSProductSettings");
			List<String> columns = sfrow.getColumns();
			for(String col : columns){
				productSettings.put(col, String.valueOf(sfrow.get(col)));
			}
			// These keys are put after the row columns, so they replace any column of the same
			// name.
			String singleStartupShutdown = CommonUtil.getProductParamValue("ENABLE_SINGLE_SHUTDOWN");
			productSettings.put("ENABLE_SINGLE_SHUTDOWN", singleStartupShutdown);
			productSettings.put("DISK_SPACE_ALERT", FreeSpaceNotifier.getTreshold());
			productSettings.put("KEYSTORE_ENCRYPTION",new SSLImpl().isKeystoreEncryptionEnabled());
			productSettings.put("ENABLE_LOG_RETENTION",CommonUtil.getProductParamValue("ENABLE_LOG_RETENTION"));
			productSettings.put("LOG_RETENTION_PERIOD",LogRetentionHandler.getLogRetentionPeriod());
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return productSettings;
	}


	public static JSONObject updateSettings(HttpServletRequest request){
		JSONObject result = new JSONObject();
		try{
			result.put("STATUS", "ads.admin.product_settings.successful_updated");// default success
			// The snapshot is taken before anything is written, so every comparison below is
			// against stored values; LOG_LEVEL, SESSION_EXPIRY_TIME and ENABLE_METRACK are read
			// back from it as strings.
			JSONObject existingProductSettings = getSettings(null);
			String oldLogSettings = (String) existingProductSettings.get("LOG_LEVEL");

			// The comparison ignores case: a stored "debug" and a requested "DEBUG" count as
			// unchanged, so logger levels are left alone.
			if(!oldLogSettings.equalsIgnoreCase(request.getParameter("LOG_LEVEL"))){
				updateLoggerSettings(request);//Logger settings
			}

			String oldSessionTime = (String) existingProductSettings.get("SESSION_EXPIRY_TIME");
			if(!oldSessionTime.equalsIgnoreCase(request.getParameter("SESSION_EXPIRY_TIME")))
			{
				XMLHandler xmlHandler = new XMLHandler("web.xml");
				xmlHandler.updateSessionSettings(request);
			}

			String oldMeTrack = (String) existingProductSettings.get("ENABLE_METRACK");
			if(!oldMeTrack.equalsIgnoreCase(request.getParameter("ENABLE_METRACK"))){
				updateMeTrack(request);//MeTrack status settings
			}

			// A missing or non-numeric DISK_SPACE_ALERT throws here. The outer catch replaces the
			// success STATUS with a failure text, and every later step is skipped.
			FreeSpaceNotifier.updateDiskSpaceConfiguration(Long.parseLong(request.getParameter("DISK_SPACE_ALERT")));

			// A fresh DataObject is fetched because the snapshot holds only strings. Each column
			// with a request parameter of the same name is converted to that column's type;
			// columns without one keep their stored value.
			DataObject symParamDO = CommonUtil.getPersistence().get("ADSProductSettings", (Criteria)null);
			if(!symParamDO.isEmpty()){
				Row symParamRow = symParamDO.getFirstRow("ADSProductSettings");
				List<String> columns = symParamRow.getColumns();
				for(String col : columns){
					if((request.getParameter(col) != null)){
						symParamRow.set(col, MetaDataUtil.convert(request.getParameter(col), symParamRow.getColumnType(col)));
					}
				}
				symParamDO.updateRow(symParamRow);
				CommonUtil.getPersistence().update(symParamDO);
			}

			String singleShutdown = request.getParameter("ENABLE_SINGLE_SHUTDOWN");
			Long productId = CommonUtil.getProductId();
			// Written for this product's id on every call, even when the value is unchanged.
			CommonUtil.setProductParamValue(productId.toString(), "ENABLE_SINGLE_SHUTDOWN", singleShutdown);


			String logRetention = request.getParameter("ENABLE_LOG_RETENTION");
			// optBoolean reads the snapshot string, so only "true" in any case gives true. A null
			// request value parses to false, so a request without the parameter turns a running
			// schedule off.
			if(existingProductSettings.optBoolean("ENABLE_LOG_RETENTION") != Boolean.parseBoolean(logRetention))
			{
				LogRetentionHandler.enableDisableSchedule(Boolean.parseBoolean(logRetention));
			}
			if(Boolean.parseBoolean(logRetention))
			{
				// The period is checked only when it differs from the snapshot value; e.g. 30
				// passes the 1 to 365 check and 720 is passed to updateLogRetentionPeriod. An
				// out-of-range value returns at once, and steps already applied above stay
				// applied.
				int logRetentionPeriod = Integer.parseInt(request.getParameter("LOG_RETENTION_PERIOD"));
				if(existingProductSettings.optInt("LOG_RETENTION_PERIOD") != logRetentionPeriod)
				{
					if((logRetentionPeriod < 1 || logRetentionPeriod > 365)){
						result.put("STATUS","ads.admin.product_settings.invalid_log_retention_period");
						return result;
					}
					int retentionPeriod = logRetentionPeriod*24;
					LogRetentionHandler.updateLogRetentionPeriod(String.valueOf(retentionPeriod));
				}
			}
			// SINGLE SIGN OUT

			String isSingleSignOutEnabled = request.getParameter("ENABLE_SINGLE_SIGNOUT");

			// A missing ENABLE_SINGLE_SIGNOUT parameter makes this throw, and the outer catch
			// replaces the STATUS that was already set with a failure text.
			boolean singleSignOutEnabled = isSingleSignOutEnabled.equalsIgnoreCase("true")? true:false;
			// Sign-on is handled only when the SHOW_SINGLE_SIGNON product parameter is "true" in
			// any case; otherwise both custom SSO strings stay empty and that step is skipped.
			boolean showSingleSignOn	 = (CommonUtil.getProductParamValue("SHOW_SINGLE_SIGNON") != null && CommonUtil.getProductParamValue("SHOW_SINGLE_SIGNON").equalsIgnoreCase("true"))? true:false;

			// SINGLE CONSOLE

			String isSingleConsoleEnabled = request.getParameter("ENABLE_SINGLE_CONSOLE");
			// The stored setting is normalised to "true" or "false". A null request value never
			// matches it, so it counts as a change.
			String isSingleConsoleEnabledFromdb = "true".equalsIgnoreCase(CommonUtil.getCentralizedSettings("SINGLE_CONSOLE"))?"true":"false";


			// Custom SSO
			String isCustomSSOEnabled = "";
			String isCustomSSOEnabledFromdb = "";
			if(showSingleSignOn)
			{
				isCustomSSOEnabled = request.getParameter("ENABLE_SINGLE_SIGNON");
				isCustomSSOEnabledFromdb = "true".equalsIgnoreCase(CommonUtil.getCentralizedSettings("CUSTOM_SSO"))? "true":"false";
			}
			
			// These flags record which central settings this call saved; the subscriber sync runs
			// only if at least one is set. A save that fails returns at once with its own status,
			// and earlier saves stay in place.
			boolean ssOutSaved = false; 
			boolean consoleSaved = false; 
			boolean ssoSaved = false;

			if(singleSignOutEnabled != SSOutHandler.isSSOutEnabled() )
			{	
				if( !SSOutHandler.saveSSOut("SINGLE_SIGNOUT",isSingleSignOutEnabled)){
					result.put("STATUS","ads.admin.product_settings.single_sign_out_not_updated");
					return result;
				}
				else{
					ssOutSaved = true;
				}
			}
			if(!isSingleConsoleEnabledFromdb.equalsIgnoreCase(isSingleConsoleEnabled))
			{
				if( !AppsPaneHandler.saveSingleConsole(isSingleConsoleEnabled))
				{

					result.put("STATUS","ads.admin.product_settings.single_console_not_updated");
					return result;
				}
				else{
					consoleSaved = true;
				}
			}
			if(showSingleSignOn && !isCustomSSOEnabledFromdb.equalsIgnoreCase(isCustomSSOEnabled))
			{
				if( !CommonUtil.setCentralizedSettings("CUSTOM_SSO" ,isCustomSSOEnabled))
				{
					result.put("STATUS","ads.admin.product_settings.single_sign_on_not_updated");
					return result;
				}
				else {
					ssoSaved = true;
				}
			}
			if(ssOutSaved || consoleSaved || ssoSaved){

				// Entries with an EXCEPTION key count as failed subscribers; all other entries are
				// dropped.
				JSONArray syncResult = DBSynchronizer.syncWithSubscribers(new JSONObject());
				JSONArray failedDetails = new JSONArray();
				for(int i = 0; i < syncResult.length(); i ++ ) {
					JSONObject syncstatus = syncResult.getJSONObject(i);
					if(syncstatus.has("EXCEPTION"))
					{
						failedDetails.put(syncstatus);
					}
				}

				// Only failures of activated products are reported.
				JSONArray filteredArray = new JSONArray();
				for(int i=0; i<failedDetails.length(); i++) {
					JSONObject obj = failedDetails.getJSONObject(i);
					// The failure's PRODUCT_NAME is matched against DISPLAY_NAME to find its
					// product id.
					long productIdValue = (Long)CommonUtil.getADSProductDetails("DISPLAY_NAME",obj.getString("PRODUCT_NAME")).get("PRODUCT_ID");
					if(CommonUtil.isProductActivated(productIdValue)) {
						filteredArray.put(failedDetails.get(i));
					}
				}
				if(filteredArray.length() > 0) {
					// The combined status is used only when all three were saved; e.g. a
					// console-only change with a failure gives sync_failure. SYNC_STATUS carries
					// the filtered failures back to the caller.
					if(consoleSaved && ssOutSaved && ssoSaved){
                        result.put("STATUS","ads.admin.product_settings.single_sign_out_and_single_console_sync_failure");
                    }
					else{
						result.put("STATUS","ads.admin.product_settings.sync_failure");
					}
					result.put("SYNC_STATUS",filteredArray);
				}
			}

		}
		catch(Exception e){
			logger.log(Level.SEVERE, "Error while updating product settings", e);
			// This literal text, not an i18n key, replaces whatever status was set before.
			result.put("STATUS", "Failed to save the settings"); // No I18N
		}

		return result;
	}

	/**
	 * Applies one level to the three listed loggers: DEBUG in any case maps to Level.ALL, and any
	 * other value maps to INFO. Errors inside the try are logged and printed, not thrown.
	 */
	public static void updateLoggerSettings(HttpServletRequest request) {
		logger.log(Level.INFO,"changing the logger level");
               
		List loggerNames = new ArrayList();
		loggerNames.add("ADSLogger");
		loggerNames.add("ADSLayoutLogger");
		loggerNames.add("ADSDBSyncLogger");
               
		String logLevel =  (request.getParameter("LOG_LEVEL").equalsIgnoreCase("DEBUG")? "ALL": "INFO");
		 try {

                        logger.log(Level.INFO, "LoggerNames are: " + loggerNames);
                        logger.log(Level.ALL,"LoggerNames are: " + loggerNames);

                        if(loggerNames != null) {
                                Level l = Level.parse(logLevel);
				int lsize = loggerNames.size();
				for (int i = 0 ; i < lsize; i++) {
					String loggerName = (String)loggerNames.get(i);

					LoggerUtil.setLoggerLevel(loggerName, l , true );

				}
			}
		}
		catch (Exception exp) {
			logger.log(Level.INFO,"Error while setting the log level");
			exp.printStackTrace();
		} // End of catch block
	}




	/**
	 * ENABLE_METRACK counts as on only for "true" in any case. The METrack schedule is found by
	 * name and switched first, then METrack itself; failures are printed, not thrown.
	 */
	public static void updateMeTrack(HttpServletRequest request) {
		boolean enableMeTrack = (request.getParameter("ENABLE_METRACK").equalsIgnoreCase("true")? true: false);
		try {
			long sIDMETrack = PersistenceUtil.getIDByNameForSchedule("METrack");
			CommonUtil.enableDisableScheduler(sIDMETrack, enableMeTrack);
			if(enableMeTrack){
				METrack.enable();
			}
			else{
				METrack.disable();
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

}
