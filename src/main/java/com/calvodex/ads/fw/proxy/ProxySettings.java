/*
 * Struts dispatch actions for the proxy settings form. One saves the submitted fields through
 * ProxyHandler, and the other tests a connection through the submitted proxy. Both reply with a
 * JSON object holding a localized message under sSTATUS on success or under eSTATUS on failure.
 */
package com.calvodex.ads.fw.proxy;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

public class ProxySettings  extends DispatchAction{

	private static Logger out = Logger.getLogger("ADSLogger");
	
	/**
	 * ProxyHandler.setProxySettings(request) logs its own exceptions instead of throwing them, so
	 * the eSTATUS reply here comes only from failures raised in this method's own steps.
	 */
	public ActionForward proxySettings(ActionMapping actionmapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response)
    throws Exception
    {
		ADSResourceBundle rb =I18N.getInstance().getBundle(request);
		JSONObject proxyStatus = new JSONObject();
		try{
			ProxyHandler.setProxySettings(request);
			proxyStatus.put("sSTATUS", rb.getString("ads.admin.server_settings.proxy_settings.success"));
		}catch(Exception e){
			proxyStatus.put("eSTATUS", rb.getString("ads.admin.server_settings.proxy_settings.fail"));
			out.log(Level.INFO," ",e);
		}
		response.getWriter().write(proxyStatus.toString());
		// The JSON body has already been written to the response before the forward is looked up.
		return actionmapping.findForward(null);
	}
	
	public ActionForward testConnection(ActionMapping actionmapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response)
    throws Exception{
		ADSResourceBundle rb =I18N.getInstance().getBundle(request);
		JSONObject proxySettings = new JSONObject();
		JSONObject proxyStatus = new JSONObject();
		
		
		try{
			// A missing parameter leaves its key out of the object, so ProxyHandler.testConnection
			// fails on getString and the server_down message is sent.
			proxySettings.put("SERVER_NAME", request.getParameter("SERVER_NAME"));
			proxySettings.put("PORT", request.getParameter("PORT"));
			proxySettings.put("USER_NAME", request.getParameter("USER_NAME"));
			proxySettings.put("PASSWORD", request.getParameter("PASSWORD"));
			ProxyHandler.testConnection(proxySettings);
			proxyStatus.put("sSTATUS", rb.getString("ads.admin.server_settings.proxy_settings.server_up"));
		}catch(Exception e){
			proxyStatus.put("eSTATUS", rb.getString("ads.admin.server_settings.proxy_settings.server_down"));
			out.log(Level.INFO," ",e);
		}
		response.getWriter().write(proxyStatus.toString());
		return actionmapping.findForward(null);
	}
}
