/*
 * Struts dispatch action for the application catalog. Called with no method parameter, it shows
 * the catalog page with the setup step and total app count; sync runs ApplicationHandler.syncAll
 * and returns its translated status.
 */
package com.calvodex.ads.fw.mobile.mobilemanager.mdm;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.mobile.mobilemanager.profile.ios.IOSProfileConfigHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

public class Applications extends DispatchAction{
	
	Logger log = Logger.getLogger(Applications.class.getName());
	
	@Override
	public ActionForward unspecified(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		request.setAttribute("selected_mdm_step", IOSProfileConfigHandler.getStepfromDB());
		// getAppCount(null) counts the whole catalog and gives -1 on error, so the page may
		// receive -1.
		request.setAttribute("TOTAL_RECORDS", ApplicationHandler.getAppCount(null));
		return actionMapping.findForward("appcatalog");
	}
	
	public ActionForward sync(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		log.log(Level.INFO, "Starting to Sync all devices' status");
		ADSResourceBundle rb = I18N.getInstance().getBundle();
		// Exceptions thrown by syncAll are not caught here and go to the Struts framework.
		// RESPONSE holds a JSON object with at most one translated status, looked up in the bundle
		// obtained without the request.
		JSONObject jSTATUS = ApplicationHandler.syncAll();
		request.setAttribute("RESPONSE", ApplicationHandler.getI18NStatus(rb, jSTATUS).toString());

		return actionMapping.findForward("success");
	}
	

}
