/*
 * Serves the backup page and its JSON requests as a Struts DispatchAction, where the request's
 * method parameter picks which public method runs. The page view gets both backup and robo-update
 * scheduler and calendar settings, while the other endpoints return backup history, save scheduler
 * settings or start a backup. A backup-now request flows through parseAndDecode, the private
 * backupNow and backupDB, then getStatus, which turns the outcome into an sSTATUS or eSTATUS
 * object. backupDB runs the backup locally when the named product is this one, and otherwise
 * forwards the configuration to that product's REST API as DOBACKUP. The request-based doBackup
 * repeats the local checks on a Configuration parameter, and the static doBackup uses the default
 * task input.
 */
package com.calvodex.ads.fw.db.backup;

import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.personalize.PersonalizeHandler;
import com.calvodex.ads.fw.roboupdate.RoboUpdateHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AutoBackupAction extends DispatchAction
{
	/**
	 * Handlers catch their exceptions and log them at INFO, so a failed request usually gets an
	 * empty or partial response rather than an error status.
	 */
	private static Logger logger = Logger.getLogger("ADSLogger");

	/**
	 * Struts calls this when the request names no dispatch method; it loads all four settings
	 * objects before forwarding, so the view can read them as request attributes.
	 */
	public ActionForward unspecified(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		JSONObject autoBackupSchedulerSettings 		= AutoBackupHandler.getSchedulerSettings();
		JSONObject autoBackupCalendarSettings 		= AutoBackupHandler.getCalendarSettings();
		JSONObject roboUpdateSchedulerSettings 		= RoboUpdateHandler.getSchedulerSettings();
		JSONObject roboUpdateCalendarSettings 		= RoboUpdateHandler.getCalendarSettings();
		
		request.setAttribute("ROBOUPDATE_SCHEDULER_SETTINGS", roboUpdateSchedulerSettings);
		request.setAttribute("ROBOUPDATE_CALENDAR_SETTINGS", roboUpdateCalendarSettings);
		request.setAttribute("AUTOBACKUP_SCHEDULER_SETTINGS", autoBackupSchedulerSettings);
		request.setAttribute("AUTOBACKUP_CALENDAR_SETTINGS", autoBackupCalendarSettings);
		
		return mapping.findForward("autobackup");
	}
	
	@Deprecated
	public ActionForward getBackupSettings(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		JSONObject autoBackupSettings = new JSONObject();
		autoBackupSettings.put("SCHEDULER_SETTINGS", AutoBackupHandler.getSchedulerSettings());
		autoBackupSettings.put("CALENDAR_SETTINGS" , AutoBackupHandler.getCalendarSettings());
		
		CommonUtil.setResponseText(response, autoBackupSettings.toString());
		return mapping.findForward(null);
	}
	
	public ActionForward getBackupDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		JSONObject history = AutoBackupHandler.getBackupHistory();
		CommonUtil.setResponseText(response, history.toString());
		// Returning null tells Struts the response has already been written, so no view is
		// rendered.
		return null;
	}
	
	public ActionForward getBackupHistory(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		try
		{
			// A missing TAG_NAME becomes "", which selects the branch that returns the history of
			// every tag as an array instead of one tag's object.
			String tagName 		= request.getParameter("TAG_NAME") != null ? request.getParameter("TAG_NAME") : "";
			
			JSONObject dateFormat	= PersonalizeHandler.getDateTimeFormat(request);
			if(tagName.isEmpty())
			{
				JSONArray backupHistory = AutoBackupHandler.getAllBackupHistory(dateFormat);
				CommonUtil.setResponseText(response, backupHistory.toString());
			}
			else
			{
				JSONObject backupHistory = AutoBackupHandler.getBackupHistory(tagName, dateFormat);
				CommonUtil.setResponseText(response, backupHistory.toString());
			}
		}
		catch(Exception ex)
		{
			// Only logged; nothing is written, so the client receives an empty body.
			logger.log(Level.INFO,  " " , ex);
		}
		return null;
	}
	
	public ActionForward saveSchedulerSettings(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		try
		{
			JSONObject params = parseAndDecode(request);
			
			JSONArray saveSchedulerStatus = AutoBackupHandler.saveSchedulerSettings(params);
			// Success needs a non-empty array whose first element has STATUS set to true; for
			// example, [] or [{"STATUS":false}] both give false and skip the tracking update.
			boolean success = saveSchedulerStatus.length() > 0 && saveSchedulerStatus.getJSONObject(0).has("STATUS") && saveSchedulerStatus.getJSONObject(0).getBoolean("STATUS");
		
			// After a successful save, requests flagged with AD360 also update the ME tracking details
			if(success && params.has("AD360"))
			{
				AutoBackupHandler.setMETrackDetails(params);
			}
			
			CommonUtil.setResponseText(response, saveSchedulerStatus.toString());
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, " " , e);	
		}
		return null;
	}

	/**
	 * Converts the request parameters to JSON and, only for requests carrying IS_EMBER,
	 * URL-decodes LOCATION once, so "C%3A%5Cbackup" becomes "C:\backup"; with IS_EMBER set but no
	 * LOCATION, getString throws to the caller.
	 */
	private static JSONObject parseAndDecode(HttpServletRequest request) throws Exception
	{
		JSONObject params = JSONUtil.convertRequestToJSON(request);
		
		if(params.has("IS_EMBER"))
		{
			String backupLocation = URLDecoder.decode(params.getString("LOCATION"), "UTF-8");
			params.put("LOCATION", backupLocation);
		}
		
		return params;
	}
	
	public ActionForward saveBackupScheduler(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		try
		{
			// Both parameters must hold JSON text; a missing or malformed one throws here, is
			// logged, and leaves the response empty.
			JSONObject configurationSettings = new JSONObject(request.getParameter("configurationSettings"));
			JSONObject schedulerDetails =  new JSONObject(request.getParameter("schedulerSettings"));
			Properties schedulerSettings = JSONUtil.getProperties(schedulerDetails);
			String saveSchedulerStatus  = AutoBackupHandler.setBackupSchedulerSettings(configurationSettings,schedulerSettings);
			CommonUtil.setResponseText(response, saveSchedulerStatus);
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, "Exception during save backup scheduler settings", e);
		}
		
		return null;
	}

	public ActionForward backupNow(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response)
	{
		// Starting from an empty object means a failure still writes "{}" to the client.
		JSONObject responseText = new JSONObject();

		try
		{
			JSONObject params = parseAndDecode(request);
			String status = backupNow(params);
			responseText = getStatus(status);
		}
		catch (Exception ex)
		{
			logger.log(Level.INFO, " " , ex);
		}
		CommonUtil.setResponseText(response, responseText.toString());
		return null;
	}

	/**
	 * A null status gives an empty object, "success" gives sSTATUS holding a message key, and any
	 * other text is passed through unchanged as eSTATUS.
	 */
	private JSONObject getStatus(String statusMessage)
	{
		JSONObject status = new JSONObject();

		try
		{
			if (statusMessage != null)
			{
				if (statusMessage.equals("success"))
				{
					status.put("sSTATUS","ads.admin.autobackup.backupnow.status");
				}
				else
				{
					status.put("eSTATUS", statusMessage);
				}
			}
		}
		catch (JSONException ex)
		{
			logger.log(Level.INFO, "" , ex);
		}
		
		return status;
	}

	private String backupNow(JSONObject params)
	{
		JSONObject configuration	= AutoBackupHandler.getBackupConfigurationDetails(params);
		String productName 			= AutoBackupHandler.getProductName(params);
		return backupDB(productName, configuration);
	}

	/**
	 * Backs up this product's database locally, or asks another product to do it through its REST API.
	 * @return "success", an error key or message, or null on failure
	 */
	private String backupDB(String productName, JSONObject configuration)
	{
		try
		{
			// In the local path the DB support check comes first, and an unsupported DB also turns
			// auto backup off before the error key is returned.
			if (AutoBackupHandler.isSameProduct(productName))
			{
				if (!AutoBackupHandler.isDBSupported())
				{
					AutoBackupHandler.disableAutoBackup();
					return AutoBackupHandler.getErrorKey();
				}

				// The password is attached before isValidBackupLocation runs, so the configuration
				// it checks already carries PASSWORD.
				attachPassword(configuration);
	
				if (!AutoBackupHandler.isValidBackupLocation(configuration))
				{
					return AutoBackupHandler.getErrorKey();
				}
				
				BackupAPI.backupDB(configuration);
				return "success";
			}
			else
			{
				long productID = CommonUtil.getProductId(productName);
				Properties params = new Properties();
				// The whole configuration travels as a single URL-encoded JSON property named
				// Configuration.
				params.put("Configuration", URLEncoder.encode(configuration.toString(),"UTF-8"));
	
				RestAPI api = new RestAPI();
				api.execute(productID, "DOBACKUP", params);
				
				// An empty response text counts as success; null or any non-empty text is returned
				// as it is, so "" becomes "success" while "ERR" becomes eSTATUS "ERR".
				return (api.getResponseText() != null && api.getResponseText().isEmpty()) ? "success" : api.getResponseText();
			}
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, "Error during pre&post backup process", e);
			return null;
		}
	}

	public ActionForward doBackup(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		try
		{
			if(!AutoBackupHandler.isDBSupported())
			{
				AutoBackupHandler.disableAutoBackup();
				CommonUtil.setResponseText(response, AutoBackupHandler.getErrorKey());
				return null;
			}
			
			// The Configuration parameter is parsed as JSON without URL decoding; on a successful
			// backup nothing is written to the response.
			JSONObject configuration = new JSONObject(request.getParameter("Configuration"));
			attachPassword(configuration);
			if(!AutoBackupHandler.isValidBackupLocation(configuration))
			{
				CommonUtil.setResponseText(response, AutoBackupHandler.getErrorKey());
				return null;
			}
			
			BackupAPI.backupDB(configuration);
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, "Exception during backup", e);
			CommonUtil.setResponseText(response, "Exception during backup");
		}

		return null;
	}

	/**
	 * Runs without a request from the default task input, and returns silently when that input has
	 * no LOCATION.
	 */
	public static void doBackup()
	{
		try
		{
			JSONObject backupConfigurationDetails = AutoBackupHandler.getDefaultTaskInput();
			if(!backupConfigurationDetails.has("LOCATION"))
			{
				return;
			}
			BackupAPI.backupDB(backupConfigurationDetails);
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, "" , e);
		}
	}

	/**
	 * When the configuration carries a logon name, adds the stored backup password
	 * (or an empty one if none is stored).
	 * 
	 * @param configuration
	 * @throws JSONException
	 */
	private static void attachPassword(JSONObject configuration) throws JSONException
	{
		if(configuration.has("LOGON_NAME"))
		{			
			JSONObject schedulerSettings = JSONUtil.getTableFirstRowASJSON("ADSBackupDB",null);
			configuration.put("PASSWORD", schedulerSettings.has("PASSWORD") ? schedulerSettings.getString("PASSWORD"):"");
		}
	}
}
