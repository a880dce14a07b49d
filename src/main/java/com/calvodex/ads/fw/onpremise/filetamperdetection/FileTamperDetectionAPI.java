/*
 * Exposes file tamper detection operations as servlet request handlers on one lazily created
 * shared instance. Each handler takes its inputs from the request (parameters, the user's
 * date-time format, the client IP or the session) and hands the work to FileTamperDetectionUtil.
 * It then writes the resulting JSON to the response through CommonUtil.setResponseJSON as its last
 * step. Status strings are wrapped as sSTATUS when they equal Success ignoring case, and as
 * eSTATUS otherwise. Every handler returns null and logs exceptions at INFO, so a failure before
 * the final write leaves no JSON written here.
 */
package com.calvodex.ads.fw.onpremise.filetamperdetection;

import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.personalize.PersonalizeHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class FileTamperDetectionAPI
{
	private static Logger logger = Logger.getLogger("ADSLogger");

	/**
	 * Volatile is needed for the double-checked locking below, so another thread cannot see a
	 * reference to a partly built object.
	 */
	private static volatile FileTamperDetectionAPI instance = null;

	public static FileTamperDetectionAPI getInstance()
	{
		// The unlocked check skips the lock once the instance exists; the check repeated inside
		// the lock stops two threads that both saw null from each creating an instance.
		if (instance == null)
	 	{
	 		synchronized(FileTamperDetectionAPI.class)
	 		{
	 			if (instance == null)
	 			{
	 				instance = new FileTamperDetectionAPI();
	 			}
	 		}
	 	}

	    return instance;
	}

	private FileTamperDetectionAPI()
	{
			
	}
	
	public String getFileTamperDetectionDetails(HttpServletRequest request,HttpServletResponse response)
	{
		try 
		{
			// The user's date-time format and the caller's IP are passed along so the util can
			// build the details for this request.
			JSONObject dateFormat = PersonalizeHandler.getDateTimeFormat(request);
			String reqAddr = CommonUtil.getClientIp(request);
			
			JSONObject fileTamperDetectionDetails = FileTamperDetectionUtil.getFileTamperDetectionDetails(dateFormat,reqAddr);
			CommonUtil.setResponseJSON(response, fileTamperDetectionDetails.toString());
		}
		catch (Exception e)
		{
			logger.log(Level.INFO,	" ",e);
		}
		
		// The JSON has already been written to the response, so the return value carries nothing.
		return null;
	}
	
	public String instantScan(HttpServletRequest request,HttpServletResponse response)
	{
		try 
		{
			// The scheduled task passes true as the first flag, but an on-demand scan passes false
			// for all three; Success is reported only if the scan returns without throwing.
			FileTamperDetectionUtil.instantScan(false,false,false);
			JSONObject scanStatus = new JSONObject();
			scanStatus.put("sSTATUS","Success");
			CommonUtil.setResponseJSON(response, scanStatus.toString());		
		}
		catch (Exception e)
		{
			logger.log(Level.INFO,	" ",e);
		}
		return null;
	}
	
	public String retrieveFileData(HttpServletRequest request ,HttpServletResponse response)
	{
		try 
		{
			// RETRIEVE_TABLE_PARAMS must hold JSON object text; a missing or malformed value makes
			// parsing throw, which is logged and leaves the response unwritten.
			JSONObject params = new JSONObject(request.getParameter("RETRIEVE_TABLE_PARAMS"));

			JSONObject tableData = FileTamperDetectionUtil.retrieveFileData(params);

			CommonUtil.setResponseJSON(response, tableData.toString());
		}
		catch (Exception e){
			logger.log(Level.INFO,	" ",e);
		}
		return null;
	}
	
	public String includeForScan(HttpServletRequest request ,HttpServletResponse response)
	{
		try 
		{
			// FILE_ID must parse as a long; a missing or non-numeric value throws
			// NumberFormatException into the catch below.
			Long fileId = Long.parseLong(request.getParameter("FILE_ID"));
			String includeStatus = FileTamperDetectionUtil.includeForScan(fileId);
			
			JSONObject status = new JSONObject();
			
			if(includeStatus.equalsIgnoreCase("Success"))
			{
				status.put("sSTATUS",includeStatus);
			}
			else
			{
				status.put("eSTATUS",includeStatus);
			}
			
			CommonUtil.setResponseJSON(response, status.toString());
		}
		catch (Exception e){
			logger.log(Level.INFO,	" ",e);
		}
		return null;
	}

	public String restrictFileExecution(HttpServletRequest request ,HttpServletResponse response)
	{
		try 
		{
			Long fileId = Long.parseLong(request.getParameter("FILE_ID"));
			// The request's resource bundle is handed to the util along with the file id.
			String restrictStatus = FileTamperDetectionUtil.restrictFileExecution(fileId, I18N.getInstance().getBundle(request));
			
			JSONObject status = new JSONObject();
			if(restrictStatus.equalsIgnoreCase("Success"))
			{
				status.put("sSTATUS",restrictStatus);
			}
			else
			{
				status.put("eSTATUS",restrictStatus);
			}
			
			CommonUtil.setResponseJSON(response, status.toString());
		}
		catch (Exception e)
		{
			logger.log(Level.INFO,	" ",e);
		}
		return null;
	}

	public String restrictExternalAccess(HttpServletRequest request ,HttpServletResponse response)
	{
		try 
		{
			// This is the same call the tamper actions make when SCAN_SCHEDULE_RESTRICT_ACCESS is
			// set.
			String restrictStatus = FileTamperDetectionUtil.restrictExternalAccess(true);
			
			JSONObject status = new JSONObject();
			if(restrictStatus.equalsIgnoreCase("Success"))
			{
				status.put("sSTATUS",restrictStatus);
			}
			else
			{
				status.put("eSTATUS",restrictStatus);
			}
			
			CommonUtil.setResponseJSON(response, status.toString());
		}
		catch (Exception e){
			logger.log(Level.INFO,	" ",e);
		}
		return null;
	}

	public String getScanSchedulerSettings(HttpServletRequest request,HttpServletResponse response)
	{
		try 
		{
			JSONObject dateFormat = PersonalizeHandler.getDateTimeFormat(request);
			JSONObject scanSchedulerDetails = FileTamperDetectionUtil.getScanSchedulerSettings(dateFormat);
			
			CommonUtil.setResponseJSON(response, scanSchedulerDetails.toString());
		}
		catch (Exception e){
			logger.log(Level.INFO,	" ",e);
		}	
		return null;
	}
	
	public String updateScanSchedulerSettings(HttpServletRequest request ,HttpServletResponse response)
	{
		try 
		{
			// All request parameters are gathered into one JSON object; Success is sent only if
			// the update does not throw.
			JSONObject params = JSONUtil.convertRequestToJSON(request);
			
			FileTamperDetectionUtil.updateScanSchedulerSettings(params);
			
			JSONObject scheduleStatus = new JSONObject();
			scheduleStatus.put("sSTATUS","Success");
			CommonUtil.setResponseJSON(response, scheduleStatus.toString());
		}
		catch (Exception e)	{
			logger.log(Level.INFO,	" ",e);
		}
		
		return null;
	}

	public String getTamperedStatus(HttpServletRequest request, HttpServletResponse response)
	{
		try 
		{
			JSONObject threatStatus = new JSONObject();
			HttpSession session = request.getSession();
			// Only the first call in a session fetches the real tamper status; later calls just
			// return IS_ALERT_SHOWN true. The flag is set before the fetch, so a failed fetch is
			// not retried in that session.
			if(session.getAttribute("tamperedAlertShown") == null)
			{
				session.setAttribute("tamperedAlertShown", "true");
				threatStatus = FileTamperDetectionUtil.getTamperedStatus();
			}
			else
			{
				threatStatus.put("IS_ALERT_SHOWN", true);
			}
			CommonUtil.setResponseJSON(response, threatStatus.toString());
		}
		catch (Exception e)
		{
			logger.log(Level.INFO,	" ",e);
		}
		return null;
	}
}
