/*
 * Serves the database auto-backup screen and its requests: reading and saving backup schedule
 * settings, listing history, and starting a backup. getInstance creates one shared instance
 * lazily. Each public method takes the servlet request and response, writes JSON or text to the
 * response itself and returns null, except unspecified, which fills request attributes and returns
 * a view name. Request fields become JSON in parseAndDecode and are checked by AutoBackupHandler.
 * They then go to BackupAPI when this product owns the database, or to another product through
 * RestAPI under the DOBACKUP operation. Outcomes and errors are audited with the database server
 * name held in dbName.
 */
package com.calvodex.ads.fw.db.backup;

import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.util.FileUtil;
import com.calvodex.ads.fw.personalize.PersonalizeHandler;
import com.calvodex.ads.fw.roboupdate.RoboUpdateHandler;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.ads.fw.util.ProductDataProvider;

import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AutoBackupAPI
{
	private static Logger logger = Logger.getLogger ("ADSLogger");
	/**
	 * Marked volatile so a thread that skips the lock in getInstance sees a fully built object,
	 * not a half-published reference.
	 */
	private static volatile AutoBackupAPI instance = null;
	/**
	 * Read once, when the single instance is built, and passed to every audit call as the database
	 * name.
	 */
	private String dbName = CommonUtil.getDBServerName();
	
	private AutoBackupAPI () 
	{
		
	}
	
	public static AutoBackupAPI getInstance()
	{
		// The first null test avoids locking once the instance exists.
		if (instance == null)
		{
			synchronized (AutoBackupAPI.class)
			{
				// The second test, inside the lock, stops two threads that both saw null from each
				// building an instance.
				if (instance == null)
				{
					instance = new AutoBackupAPI();
				}
			}
		}
		return instance;
	}
	
	/**
	 * Loads the backup and update schedule and calendar settings into request attributes for the
	 * page, then returns the forward name "autobackup" instead of writing a response.
	 */
	public String unspecified(HttpServletRequest request, HttpServletResponse response)
	{
		JSONObject autoBackupSchedulerSettings = AutoBackupHandler.getSchedulerSettings();
		JSONObject autoBackupCalendarSettings = AutoBackupHandler.getCalendarSettings();
		JSONObject roboUpdateSchedulerSettings = RoboUpdateHandler.getSchedulerSettings();
		JSONObject roboUpdateCalendarSettings = RoboUpdateHandler.getCalendarSettings();
		
		request.setAttribute("ROBOUPDATE_SCHEDULER_SETTINGS", roboUpdateSchedulerSettings);
		request.setAttribute("ROBOUPDATE_CALENDAR_SETTINGS", roboUpdateCalendarSettings);
		request.setAttribute("AUTOBACKUP_SCHEDULER_SETTINGS", autoBackupSchedulerSettings);
		request.setAttribute("AUTOBACKUP_CALENDAR_SETTINGS", autoBackupCalendarSettings);
		return "autobackup";
	}
	
	/**
	 * Wraps the backup scheduler and calendar settings under SCHEDULER_SETTINGS and
	 * CALENDAR_SETTINGS and writes them as JSON; it returns null because the body is already
	 * written.
	 */
	public String getBackupSettings(HttpServletRequest request, HttpServletResponse response) throws JSONException
	{
		JSONObject autoBackupSettings = new JSONObject();
		autoBackupSettings.put("SCHEDULER_SETTINGS", AutoBackupHandler.getSchedulerSettings());
		autoBackupSettings.put("CALENDAR_SETTINGS", AutoBackupHandler.getCalendarSettings());
		CommonUtil.setResponseJSON(response, autoBackupSettings.toString());
		return null;
	}
	
	public String getBackupDetails(HttpServletRequest request, HttpServletResponse response)
	{
		JSONObject history = AutoBackupHandler.getBackupHistory();
		CommonUtil.setResponseJSON(response, history.toString());
		return null;
	}

	public String getBackupHistory(HttpServletRequest request, HttpServletResponse response) {

		try {
			// A missing TAG_NAME is treated like an empty one, so both select the full history.
			String tagName = request.getParameter("TAG_NAME") != null ? request.getParameter("TAG_NAME") : "";
			JSONObject dateFormat = PersonalizeHandler.getDateTimeFormat(request);
			Locale locale = I18NUtil.getLocale(request);
			// The locale travels inside the date-format object, so each handler call takes a
			// single formatting argument.
			dateFormat.put("LOCALE", locale);
			// An empty tag yields a JSON array of all entries; any other tag yields one JSON
			// object for that tag.
			if (tagName.isEmpty()) {
				JSONArray backupHistory = AutoBackupHandler.getAllBackupHistory(dateFormat);
				CommonUtil.setResponseText(response, backupHistory.toString());
			} else {
				JSONObject backupHistory = AutoBackupHandler.getBackupHistory(tagName, dateFormat);
				CommonUtil.setResponseText(response, backupHistory.toString());
			}
		} catch (Exception ex) {
			// Failures are only logged, and no response body is written in that case.
			logger.log(Level.INFO, " ", ex);
		}
		return null;
	}
	/**
	 * Saves the backup schedule from request fields. On any exception the outer catch audits an
	 * ERROR and responds with {"eSTATUS": message}, so thrown message keys such as the
	 * invalid-location one reach the client.
	 */
	public String saveSchedulerSettings(HttpServletRequest request, HttpServletResponse response)
	{
		try
		{	
			JSONObject params = parseAndDecode(request);
			try
			{
				if (params.has("PASSWORD"))
				{
					// The password arrives HTML-escaped; it must be unescaped before saving, or a
					// value like "a&amp;b" would be stored instead of "a&b".
					params.put("PASSWORD", StringEscapeUtils.unescapeHtml4(params.getString("PASSWORD")));
				}
			}
			catch (Exception e)
			{
				// A failed unescape is only logged, and saving continues with the value as
				// received.
				logger.log(Level.INFO, " ", e);
			}
			ProductDataProvider dataProvider = ADSObjectBuilder.getInstance().getProductDataProviderImpl();
			// The location passes if the product's own check accepts the whole parameter set or
			// the generic file-path check accepts LOCATION.
			if(dataProvider.isValidFileBackupPath(params) || FileUtil.isValidFilePath(params.getString("LOCATION")))
			{
				AutoBackupHandler.preValidateBackupSettingParams(params);
				if (params.has("BACKUP_DB_ARCHIVE_PASSWORD"))
				{
					String backupArchivePassword = params.optString("BACKUP_DB_ARCHIVE_PASSWORD");
					// Only a non-blank password of at least eight characters is handed on. For
					// example, "abc1234" (seven characters) is skipped silently, and the settings
					// are still saved.
					if(!backupArchivePassword.trim().isEmpty() && backupArchivePassword.length()>=8)
					{
						// The provider class is named at run time. It is built with its
						// no-argument constructor and its setPassword(String) is invoked; any
						// reflection failure falls to the outer catch.
						Class<?> passwordProvider = Class.forName(BackUpRestoreHandler.getPasswordProvider());
						Object passwordProviderObj = passwordProvider.newInstance();
						Method passwordProviderMethod = passwordProvider.getMethod("setPassword",new Class[] {String.class});
						passwordProviderMethod.invoke(passwordProviderObj,new Object[] {backupArchivePassword});
					}
				}
				JSONArray saveSchedulerStatus = AutoBackupHandler.saveSchedulerSettings(params);
				// Success is read only from the STATUS flag of the first array element. An empty
				// array or a missing flag counts as failure, which skips tracking and auditing,
				// but the array is still written back.
				boolean success = saveSchedulerStatus.length() > 0 && saveSchedulerStatus.getJSONObject(0).has("STATUS") && saveSchedulerStatus.getJSONObject(0).getBoolean("STATUS");
				if(success && CommonUtil.isParentProduct())
				{
					AutoBackupHandler.setMETrackDetails(params);//to track DB backup details
				}
				CommonUtil.setResponseText(response, saveSchedulerStatus.toString());
				if(success)
				{
					// ENABLE_BACKUP decides whether the audit records DISABLED or UPDATED.
					if(!params.getBoolean("ENABLE_BACKUP"))
					{
						AutoBackupHandler.databaseBackupAudit("DISABLED", "DB Backup disabled", false , "SaveBackupSettings", dbName, request);
					}
					else
					{
						AutoBackupHandler.databaseBackupAudit("UPDATED", "DB Backup updated", false , "SaveBackupSettings", dbName, request);
					}
				}
			}
			else
			{
				logger.log(Level.INFO,"Invalid location for backup.");
				throw new Exception("ads.admin.autobackup.savesettings.invalidbackuplocation");
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, " ", e);
			AutoBackupHandler.databaseBackupAudit("ERROR", e.toString(), true , "SaveBackupSettingsError", dbName, request);
			CommonUtil.setResponseText(response, new JSONObject().put("eSTATUS", e.getMessage()).toString());
		}
		return null;
	}
	
	/**
	 * Converts request fields to JSON and normalises LOCATION. Only requests flagged IS_EMBER have
	 * their location URL-decoded; for example, "D%3A%5Cbackups" becomes "D:\backups". The product
	 * provider's unmaskInstallationDir then rewrites the path, receiving an empty string when
	 * LOCATION is absent.
	 */
	private static JSONObject parseAndDecode(HttpServletRequest request) throws Exception
	{
		JSONObject params = JSONUtil.convertRequestToJSON(request);
		if(params.has("IS_EMBER"))
		{
			String backupLocation = URLDecoder.decode(params.optString("LOCATION", null), "UTF-8");
			params.put("LOCATION", backupLocation);
		}
		ProductDataProvider dataProvider = ADSObjectBuilder.getInstance().getProductDataProviderImpl();
		String maskDir = dataProvider.unmaskInstallationDir(params.optString("LOCATION"));
		params.put("LOCATION", maskDir);
		return params;
	}
	
	public String saveBackupScheduler(HttpServletRequest request, HttpServletResponse response)
	{
		try
		{
			// Both parameters must hold JSON object text; malformed JSON throws and is only
			// logged, and no response is written.
			JSONObject configurationSettings = new JSONObject(request.getParameter("configurationSettings"));
			JSONObject schedulerDetails = new JSONObject(request.getParameter("schedulerSettings"));
			// The scheduler JSON is converted to Properties before the handler stores it, and the
			// handler's returned string is sent back unchanged.
			Properties schedulerSettings = JSONUtil.getProperties(schedulerDetails);
			String saveSchedulerStatus = AutoBackupHandler.setBackupSchedulerSettings(configurationSettings , schedulerSettings);
			CommonUtil.setResponseText(response, saveSchedulerStatus);
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "Exception during save backup scheduler settings", e);
		}
		return null;
	}

	/**
	 * Starts a backup from the UI. The product is resolved from the request first, so a second
	 * backup for a product that already has one running is refused.
	 */
	public String backupNow(HttpServletRequest request, HttpServletResponse response)
	{
		JSONObject responseText = new JSONObject();
		try
		{
			Long productId = CommonUtil.getProductId (AutoBackupHandler.getProductName(parseAndDecode(request)));
			if(!BackupDBUtil.isDBBackupTaskIsRunning(productId))
			{
				JSONObject params = parseAndDecode(request);
				AutoBackupHandler.preValidateBackupSettingParams(params);
				String status = backupNow(params);
				// getStatus maps the result to sSTATUS or eSTATUS; a null result from backupDB
				// leaves an empty object.
				responseText = getStatus(status);
				AutoBackupHandler.databaseBackupAudit("STARTED", "DB Backup started", false , "BackupNow", dbName, request);
			}
			else
			{
				// The error key is put before throwing because the catch only logs and audits; the
				// response written after the catch still carries it.
				responseText.put("eSTATUS" , "ads.admin.autobackup.status.already_backup_running");
				throw new Exception("ads.admin.autobackup.status.already_backup_running");
			}
		}
		catch(Exception ex)
		{
			logger.log(Level.INFO, " ", ex);
			AutoBackupHandler.databaseBackupAudit("ERROR", ex.toString(), true , "BackupNowError", dbName, request);
		}
		// Written on every path, so the client always receives a JSON object, possibly empty.
		CommonUtil.setResponseText(response, responseText.toString());
		return null;
	}
	
	/**
	 * Runs a backup from a Configuration parameter holding JSON. On success the response is empty
	 * text; otherwise it is an error key or the exception text.
	 */
	public String doBackup(HttpServletRequest request, HttpServletResponse response)
	{
		try
		{
			if(BackupDBUtil.isDBSupported())
			{
				Long productId = CommonUtil.getProductId(AutoBackupHandler.getProductName(parseAndDecode(request)));
				if(!BackupDBUtil.isDBBackupTaskIsRunning(productId))
				{
					JSONObject configuration = new JSONObject(request.getParameter("Configuration"));
					attachPassword(configuration);
					if(BackupDBUtil.isValidBackupLocation(configuration))
					{
						AutoBackupHandler.preValidateBackupSettingParams(configuration);
						BackupAPI.backupDB(configuration);
						CommonUtil.setResponseText(response, "");
					}
					else
					{
						CommonUtil.setResponseText(response , BackupDBUtil.getErrorKey());
					}
				}
				else
				{
					throw new Exception("ads.admin.autobackup.status.already_backup_running");
				}
			}
			else
			{
				// When the database is not supported, auto backup is switched off before the error
				// key is returned.
				AutoBackupHandler.disableAutoBackup();
				CommonUtil.setResponseText(response, BackupDBUtil.getErrorKey());
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "Exception during backup", e);
			// Falls back to toString when the exception has no message, so the response text is
			// never null.
			CommonUtil.setResponseText(response, e.getMessage() != null ? e.getMessage() : e.toString());
		}
		return null;
	}
	
	/**
	 * A null message gives an empty object, "success" gives a fixed sSTATUS key, and any other
	 * text is passed through as eSTATUS.
	 */
	private JSONObject getStatus(String statusMessage)
	{
		JSONObject status = new JSONObject();
		try 
		{
			if(statusMessage != null)
			{
				if(statusMessage.equals("success"))
				{
					status.put("sSTATUS", "ads.admin.autobackup.backupnow.status");
				}
				else
				{
					status.put("eSTATUS", statusMessage);
				}
			}
		}
		catch (JSONException ex)
		{
			logger.log(Level.INFO, "", ex);
		}
		return status;		
	}
	
	private String backupNow(JSONObject params)
	{
		// Builds the backup configuration from the request parameters and resolves which product's
		// database is to be backed up.
		JSONObject configuration = AutoBackupHandler.getBackupConfigurationDetails(params);
		String productName = AutoBackupHandler.getProductName(params);
		return backupDB(productName, configuration);
	}
	
	private String backupDB(String productName, JSONObject configuration)
	{
		try
		{
			// The current product runs BackupAPI directly; any other product is sent the
			// configuration remotely.
			if(CommonUtil.isSameProduct(productName))
			{
				if(BackupDBUtil.isDBSupported())
				{
					attachPassword(configuration);
					if(BackupDBUtil.isValidBackupLocation(configuration))
					{
						BackupAPI.backupDB(configuration);
						return "success";
					}
					else
					{
						return BackupDBUtil.getErrorKey();
					}
				}
				else
				{
					AutoBackupHandler.disableAutoBackup();
					return BackupDBUtil.getErrorKey();
				}
			}
			else
			{
				long productID = CommonUtil.getProductId(productName);
				Properties	params	= new Properties();
				// The configuration is URL-encoded and sent under the name Configuration, the same
				// parameter doBackup reads.
				params.put("Configuration", URLEncoder.encode(configuration.toString(), "UTF-8"));
				RestAPI	api	= new RestAPI();
				api.execute(productID,"DOBACKUP",params);
				// Empty response text counts as success, matching the empty text doBackup writes
				// after starting a backup; null or any other text is returned as the error.
				return api.getResponseText() != null && api.getResponseText().isEmpty() ? "success" : api.getResponseText();
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "Error during pre&post backup process", e);
		}
		// Any exception ends here with null, which getStatus turns into an empty object.
		return null;
	}
	
	/**
	 * Only configurations with LOGON_NAME get a password, copied from the PASSWORD column of the
	 * first ADSBackupDB row, or an empty string when that column is absent. Both backup paths call
	 * this before the location check.
	 */
	private static void attachPassword (JSONObject configuration) throws JSONException
	{
		if (configuration.has("LOGON_NAME"))
		{
			JSONObject schedulerSettings = JSONUtil.getTableFirstRowASJSON("ADSBackupDB", null);
			configuration.put("PASSWORD", schedulerSettings.optString("PASSWORD", ""));
		}
	}
}
