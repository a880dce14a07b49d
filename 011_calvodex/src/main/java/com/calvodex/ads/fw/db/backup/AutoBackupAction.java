/*
 * Struts dispatch action that routes each request to the same-named method of the shared
 * AutoBackupAPI instance. DispatchAction picks the method by name from a request parameter set in
 * the action mapping. Each method passes the request and response through, then looks up a forward
 * by the returned name: "autobackup" for unspecified, and null for the others, whose response is
 * already written.
 */
package com.calvodex.ads.fw.db.backup;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

public class AutoBackupAction extends DispatchAction
{
	public ActionForward unspecified(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		AutoBackupAPI servletAPI = AutoBackupAPI.getInstance();
		return mapping.findForward(servletAPI.unspecified(request,response));
	}
	
	/**
	 * Marked deprecated but still dispatchable; it writes the scheduler and calendar settings as
	 * JSON.
	 */
	@Deprecated
	public ActionForward getBackupSettings(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		AutoBackupAPI servletAPI = AutoBackupAPI.getInstance();
		return mapping.findForward(servletAPI.getBackupSettings(request,response));
	}
	
	
	public ActionForward getBackupDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		AutoBackupAPI servletAPI = AutoBackupAPI.getInstance();
		return mapping.findForward(servletAPI.getBackupDetails(request,response));
	}

	public ActionForward getBackupHistory(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		AutoBackupAPI servletAPI = AutoBackupAPI.getInstance();
		return mapping.findForward(servletAPI.getBackupHistory(request,response));
	}

	public ActionForward saveSchedulerSettings(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		AutoBackupAPI servletAPI = AutoBackupAPI.getInstance();
		return mapping.findForward(servletAPI.saveSchedulerSettings(request,response));
	}
		
	public ActionForward saveBackupScheduler(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		AutoBackupAPI servletAPI = AutoBackupAPI.getInstance();
		return mapping.findForward(servletAPI.saveBackupScheduler(request,response));
	}
	
	public ActionForward backupNow(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		AutoBackupAPI servletAPI = AutoBackupAPI.getInstance();
		return mapping.findForward(servletAPI.backupNow(request,response));
	}
	
	public ActionForward doBackup(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		AutoBackupAPI servletAPI = AutoBackupAPI.getInstance();
		return mapping.findForward(servletAPI.doBackup(request,response));
	}
	
	/**
	 * A static entry point outside any HTTP request or dispatch. It runs
	 * AutoBackupHandler.doBackup with an empty JSON object, and its empty parameter list keeps it
	 * apart from the dispatched doBackup.
	 */
	public static void doBackup()
	{
		AutoBackupHandler.doBackup (new JSONObject());
	}
}
