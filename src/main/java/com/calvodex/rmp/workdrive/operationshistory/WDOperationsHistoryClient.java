/*
 * Serves the operations-history requests: each public handler reads the "req" parameter,
 * URL-decodes it as UTF-8, parses it as JSON, then either delegates to WDOperationsHistoryServer
 * or builds a WDResponse from WDRestoreUtil restore-step data. Every handler logs any exception
 * and writes its result in a finally block, so a response is written even when parsing or
 * delegation fails. In that case the freshly created, unfilled WDResponse is what gets written. No
 * per-request state is kept, so one lazily created shared instance serves all calls.
 */
package com.calvodex.rmp.workdrive.operationshistory;

import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.workdrive.restore.WDRestoreUtil;
import com.calvodex.rmp.workdrive.util.WDResponse;
import com.calvodex.rmp.workdrive.util.WDUtil;

import java.net.URLDecoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class WDOperationsHistoryClient
{
	/**
	 * Volatile so that the double-checked locking in getInstance does not hand another thread a
	 * partly constructed instance.
	 */
	private static volatile WDOperationsHistoryClient instance = null;

    private WDOperationsHistoryClient() {}

    public static WDOperationsHistoryClient getInstance() {
        if(instance == null) {
            synchronized (WDOperationsHistoryClient.class) {
                if(instance == null) {
                    instance = new WDOperationsHistoryClient();
                }
            }
        }
        return instance;
    }
    
	public void getRestoreHistory(HttpServletRequest request, HttpServletResponse response) 
	{
		WDResponse result = new WDResponse();
		
		try
		{
			// A missing "req" parameter makes URLDecoder.decode throw NullPointerException; the
			// catch below logs it and the empty result is written.
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));

			result = WDOperationsHistoryServer.getRestoreHistory(params);
		}
		catch (Exception e)
		{	
			WDUtil.getLogger().logExceptionStackTrace(e);
		}
		finally
		{
			result.writeResponse(response,  "rmp.gsuite.restore.history.failed_to_fetch_restore_history");
		}
	}
	
	public void getOperationsHistoryForFooter(HttpServletRequest request, HttpServletResponse response) 
	{
		WDResponse result = new WDResponse();
		
		try
		{
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));

			result = WDOperationsHistoryServer.getOperationsHistoryForFooter(params);
		}
		catch (Exception e)
		{	
			WDUtil.getLogger().logExceptionStackTrace(e);
		}
		finally
		{
			result.writeResponse(response,  "rmp.gsuite.restore.history.failed_to_fetch_restore_history");
		}
	}
	
	public void stopRestore(HttpServletRequest request, HttpServletResponse response)
	{
		WDResponse result = new WDResponse();
		// Starts at 0 so the audit call in finally has a value even when parsing fails before
		// RESTORE_IDENTIFIER is read.
		long restoreIdentifier = 0;
		
		try
		{
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
		
			restoreIdentifier = params.getLong("RESTORE_IDENTIFIER");
			
			result = WDOperationsHistoryServer.stopRestore(restoreIdentifier);
		}
		catch (Exception e)
		{	
			WDUtil.getLogger().logExceptionStackTrace(e);
		}
		finally
		{
			// Runs on success and on failure, so every stop attempt is audited with whatever
			// result was reached.
			WDUtil.fillAuditDetails(WDRestoreUtil.getRestoreJobName(restoreIdentifier), 123, result);
			
			result.writeResponse(response, "rmp.mail.common.operation_failed");
		}
	}
	
	public void getRestoreSteps(HttpServletRequest request, HttpServletResponse response)
	{
		WDResponse result = new WDResponse();
		
		try
		{
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
				
			GeneralUtil.decodeJsonValues(params, "searchQuery");
			
			WDResponse stepsData = WDRestoreUtil.getRestoreSteps(params, true);
			
			if(stepsData.isSuccessful())
			{
				// Copied only when the step lookup succeeds; otherwise the response carries no
				// summary or steps. Here the steps and their count are nested under "steps", while
				// getRestoreStepsWithFilter returns them flat with STEPS_COUNT.
				result.put("summary", stepsData.get("summary"));
				result.put("steps", new JSONObject().put("restoresteps", stepsData.get("restoresteps")).put("count", stepsData.get("count")));
			}
		}
		catch(Exception e)
		{
			WDUtil.getLogger().logExceptionStackTrace(e);
		}
		finally
		{
			result.writeResponse(response);
		}
	}
	
	public void getRestoreStepsWithFilter(HttpServletRequest request, HttpServletResponse response)
	{
		WDResponse result = new WDResponse();
		
		try
		{
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
				
			GeneralUtil.decodeJsonValues(params, "searchQuery");
			
			WDResponse stepsData = WDRestoreUtil.getRestoreSteps(params, true);
			
			if(stepsData.isSuccessful())
			{
				result.put("steps", stepsData.get("restoresteps"));
				result.put("STEPS_COUNT", stepsData.get("count"));
			}
		}
		catch(Exception e)
		{
			WDUtil.getLogger().logExceptionStackTrace(e);
		}
		finally
		{
			result.writeResponse(response);
		}
	}
	
	public void getDownloadStatus(HttpServletRequest request, HttpServletResponse response)
	{
		WDResponse result = new WDResponse();
		
		try
		{
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			
			result = WDOperationsHistoryServer.getDownloadStatus(params);
		}
		catch(Exception e)
		{
			WDUtil.getLogger().logExceptionStackTrace(e);
		}
		finally
		{
			result.writeResponse(response,  "rmp.gsuite.restore.history.failed_to_fetch_restore_history");
		}
	}
}
