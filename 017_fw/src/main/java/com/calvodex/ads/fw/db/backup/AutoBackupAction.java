/*
 * Struts dispatch actions for the automatic backup pages; DispatchAction picks the method named by
 * the request. Most methods write a JSON or text body through CommonUtil.setResponseText and
 * return null, so Struts does no further forwarding. unspecified and getBackupDetails instead put
 * data in request attributes and forward to a view. The real work is done by AutoBackupHandler,
 * BackupAPI and RoboUpdateHandler. Most methods catch exceptions and only log them, so a failed
 * call can leave the response empty.
 */
package com.calvodex.ads.fw.db.backup;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.roboupdate.RoboUpdateHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;

import java.net.URLDecoder;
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
import org.json.JSONObject;

public class AutoBackupAction extends DispatchAction {
	private Logger logger = Logger.getLogger("ADSLogger");
	
	/**
	 * Runs when the request names no method. It loads the backup and update schedules into four
	 * request attributes for the "autobackup" view.
	 */
	public ActionForward unspecified(ActionMapping actionmapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject autoBackupSchedulerSettings = AutoBackupHandler.getSchedulerSettings();
		JSONObject autoBackupCalendarSettings = AutoBackupHandler.getCalendarSettings();
		JSONObject roboUpdateSchedulerSettings = RoboUpdateHandler.getSchedulerSettings();
		JSONObject roboUpdateCalendarSettings = RoboUpdateHandler.getCalendarSettings();
		request.setAttribute("ROBOUPDATE_SCHEDULER_SETTINGS", roboUpdateSchedulerSettings);
		request.setAttribute("ROBOUPDATE_CALENDAR_SETTINGS", roboUpdateCalendarSettings);
		request.setAttribute("AUTOBACKUP_SCHEDULER_SETTINGS", autoBackupSchedulerSettings);
		request.setAttribute("AUTOBACKUP_CALENDAR_SETTINGS", autoBackupCalendarSettings);
		return actionmapping.findForward("autobackup");
	}
	
	public ActionForward getBackupSettings(ActionMapping actionmapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject autoBackupSettings = new JSONObject();
		autoBackupSettings.put("SCHEDULER_SETTINGS", AutoBackupHandler.getSchedulerSettings());
		autoBackupSettings.put("CALENDAR_SETTINGS", AutoBackupHandler.getCalendarSettings());
		// The body is written here, so the forward lookup that follows only ends the action.
		CommonUtil.setResponseText(response, autoBackupSettings.toString());
		return actionmapping.findForward(null);
	}
	
	public ActionForward saveSchedulerSettings(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response){
		JSONObject params;
		try {
			params = JSONUtil.convertRequestToJSON(request);			
			// Requests carrying IS_EMBER send LOCATION URL-encoded, so it is decoded before
			// saving. The single-argument decode uses the platform default charset; other clients'
			// LOCATION passes through unchanged.
			if(params.has("IS_EMBER")){
				String backupLocation = URLDecoder.decode(params.getString("LOCATION"));
				params.put("LOCATION",backupLocation);
			}			
			JSONArray saveSchedulerStatus = AutoBackupHandler.saveSchedulerSettings(params);
			CommonUtil.setResponseText(response, saveSchedulerStatus.toString());
		} catch (Exception e) {
			logger.log(Level.INFO,"",e);
		}
		// Null tells Struts the response is already complete. On an exception no body is written.
		return null;
	}
	
	/**
	 * save backup Scheduler settings
	 */
	public ActionForward saveBackupScheduler(ActionMapping mapping, ActionForm form,HttpServletRequest request,	HttpServletResponse response) {
		try {
			// Both parameters must hold JSON objects. A missing or malformed one throws, and the
			// client gets no body.
			JSONObject configurationSettings = new JSONObject(request.getParameter("configurationSettings"));
			JSONObject schedulerDetails = new JSONObject(request.getParameter("schedulerSettings"));
			Properties schedulerSettings = JSONUtil.getProperties(schedulerDetails);
			String saveSchedulerStatus = AutoBackupHandler.setBackupSchedulerSettings(configurationSettings,schedulerSettings);
			CommonUtil.setResponseText(response, saveSchedulerStatus);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception during save backup scheduler settings", e);
		}
		return null;
	}
	
	public ActionForward getBackupDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		JSONObject history = AutoBackupHandler.getBackupHistory();
		// With no "result" forward in the mapping, the history goes out as the response body. The
		// RESPONSE attribute is set either way for a view that does exist.
		if(mapping.findForward("result") == null){
			CommonUtil.setResponseText(response, history.toString());
		}			
		request.setAttribute("RESPONSE", history);
		return mapping.findForward("result");
	}
	
	public ActionForward doBackup(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {		
		try {
			if(!AutoBackupHandler.isDBSupported()) {
				// An unsupported database gets the untranslated message key as the body, and no
				// backup is attempted.
				CommonUtil.setResponseText(response, "ads.admin.autobackup.savesettings.dbnotsupported");
				return null;
			}		
			String configuration = request.getParameter("Configuration");
			JSONObject configurationdetails = new JSONObject(configuration);
			// The result of backupDB is not sent back, so a successful call also ends with an
			// empty body.
			BackupAPI.backupDB(configurationdetails);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception during backup", e);
		}		
		return null;
	}
	
	public ActionForward getBackupHistory(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			// PRODUCT_DETAILS is optional; without it, null goes to getAllBackupHistory.
			JSONObject productDetails = (request.getParameter("PRODUCT_DETAILS") != null)?(new JSONObject(request.getParameter("PRODUCT_DETAILS"))):null;
			JSONArray backupHistory =AutoBackupHandler.getAllBackupHistory(productDetails);
			CommonUtil.setResponseText(response, backupHistory.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public ActionForward backupNow(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response){
		JSONObject responseText = new JSONObject();
		String status;
		JSONObject params;
		try {
			ADSResourceBundle rb = I18N.getInstance().getBundle(request);
			params = JSONUtil.convertRequestToJSON(request);
			if(params.has("IS_EMBER")){
				String backupLocation = URLDecoder.decode(params.getString("LOCATION"));
				params.put("LOCATION",backupLocation);
			}
			status = AutoBackupHandler.backupNow(params);
			if(status !=null){
				// Compared by reference with ==, so only the same "success" string instance yields
				// the localized success text under sSTATUS. Any other non-null status is looked up
				// as a bundle key under eSTATUS; a null status leaves the object empty.
				if(status == "success"){
					responseText.put("sSTATUS", rb.getString("ads.admin.autobackup.backupnow.status"));
				} else {
					responseText.put("eSTATUS", rb.getString(status));
				}
			} 
		} catch (Exception e) {
			logger.log(Level.INFO,"",e);
		}
		// Runs even after an exception, so a failed request still gets a body, "{}" when nothing
		// was set.
		CommonUtil.setResponseText(response, responseText.toString());
		return null;
	}
}
