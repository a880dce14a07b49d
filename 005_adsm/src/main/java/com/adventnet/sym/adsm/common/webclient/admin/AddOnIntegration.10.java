package com.adventnet.sym.adsm.common.webclient.admin;
import com.adventnet.sym.adsm.common.server.admin.AdminHandler;
import com.adventnet.sym.adsm.common.server.admin.constants.AdminConfigConstants;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DebugUtil;
import com.adventnet.sym.adsm.common.webclient.api.ADMPAPIUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

/**
 * Request handlers that read and save the settings of the add-on integrations
 * (syslog, Power BI, Rapid7, ADSelfService Plus and Splunk) and write the JSON
 * result back.
 */
public class AddOnIntegration extends DispatchAction {

	 private static Logger logg = Logger.getLogger(AddOnIntegration.class.getName());
	 private static Logger sIMFLogger = Logger.getLogger("SIMFLogger");
	
	 /**
	  * Reads or saves the syslog profile depending on the "operation" parameter, and always writes
	  * a JSON body. Callers that are not authorized get only isAuthorized=false and
	  * IS_ENABLED=false, because syslogProfile stays null.
	  */
	 public void syslogSettings(HttpServletRequest request, HttpServletResponse response) {
	        JSONObject responseObj = new JSONObject();
	        try {
	            Locale locale = request.getLocale();
	            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
	            JSONObject syslogProfile = null;
	            if (!ClientAuthorizationUtil.isAuthorized(request,AdminConfigConstants.SYSLOG_ACTION_ID)) {
	                responseObj.put("isAuthorized", false);
	            } else {
	                responseObj.put("isAuthorized", true);

	                boolean isGDPRComplianceEnabled=CommonUtil.isGDPRComplianceEnabled();
	                String message="";
	                String operation=request.getParameter("operation");
	                if(operation!=null&&operation.equals("save")){
	                    String jsonString=request.getParameter("syslogProfile");
	                    try{
	                        CommonUtil.addSyslogProfile(new JSONObject(jsonString));
	                        // The profile is read back after saving so the response shows what was
	                        // stored, not what was sent.
	                        syslogProfile = CommonUtil.getSyslogSettings();
	                        responseObj.put("syslogProfile",syslogProfile);
	                        responseObj.put("settings_available",true);
	                        responseObj.put("status","success");
	                        responseObj.put("statusMessage",rb.getString("admp.admin.syslog.syslog_successful"));
	                    }catch(Exception e){
	                    	// A save failure is reported in the JSON with settings_available=false
	                    	// rather than being thrown, so the client still gets a well-formed
	                    	// response.
	                    	logg.log(Level.INFO,"Exception while forwarding Syslog:"+e);
	                        responseObj.put("status", "error");
	                        responseObj.put("statusMessage", rb.getString("admp.admin.syslog.syslog_unsuccessful"));
	                        responseObj.put("settings_available", false);
	                        sIMFLogger.log(Level.SEVERE, "Exception while forwarding Syslog. ResponseObj: " + responseObj + "\nError message: " + e.getMessage());
	                        // The request parameters are logged together with the failed response
	                        // so the rejected profile can be traced.
	                        DebugUtil.printRequestParams(sIMFLogger, request);
	                        e.printStackTrace();
	                    }
	                }
	                else{
	                    syslogProfile=CommonUtil.getSyslogSettings();
	                    if (syslogProfile != null){
	                        // With GDPR compliance on, a masked copy of HOST is sent next to it.
	                        // An empty host stays empty instead of being masked.
	                        if(isGDPRComplianceEnabled){
	                            String host = (String)syslogProfile.get("HOST");
	                            syslogProfile.put("HOST_MASK", host.equals("") ? "" : CommonUtil.getMaskedValue(host, "PREFIX") );
	                        }
	                        else{
	                        	// HOST_MASK is always present, set to an empty string when masking
	                        	// is off, so the client can read it without checking.
	                        	syslogProfile.put("HOST_MASK", "");
	                        }
	                        responseObj.put("syslogProfile",syslogProfile);
	                        responseObj.put("settings_available",true);
	                    }
	                    else
	                    {
	                        responseObj.put("settings_available", false);
	                    }
	                }
	                responseObj.put("isGDPRComplianceEnabled",isGDPRComplianceEnabled);
	            }
	            boolean isAppIntegrationEnabled = false;
	            // Here IS_ENABLED comes from the stored profile rather than from ADMPAPIUtil. It
	            // is false when the caller is unauthorized, when no profile exists, or when saving
	            // failed.
	            if(syslogProfile!=null) {
	            	isAppIntegrationEnabled  = syslogProfile.getBoolean("IS_ENABLED");
	            }
	            responseObj.put("IS_ENABLED", isAppIntegrationEnabled);
	            response.setContentType("application/json");
	            PrintWriter writer = response.getWriter();
	            writer.print(responseObj.toString());
	            writer.close();
	        } catch (Exception e) {
	        	e.printStackTrace();
	        }
	    }
	 
	 /**
	  * Handles Power BI settings the same way as syslog, but the enabled flag comes from
	  * ADMPAPIUtil. That flag is filled in even for callers who are not authorized.
	  */
	 public void powerbiSettings(HttpServletRequest request, HttpServletResponse response) {
	        JSONObject responseObj = new JSONObject();
	        try {
	            Locale locale = request.getLocale();
	            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
	            if (!ClientAuthorizationUtil.isAuthorized(request,Long.valueOf(5363L))) {
	                responseObj.put("isAuthorized", false);
	            } else {
	                responseObj.put("isAuthorized", true);

	                String operation=request.getParameter("operation");
	                if(operation!=null&&operation.equals("save")){
	                    String jsonString=request.getParameter("powerbiProfile");
	                    try{
	                        CommonUtil.addPowerBIProfile(new JSONObject(jsonString));
	                        responseObj.put("powerbiProfile",CommonUtil.getPowerBISettings());
	                        responseObj.put("settings_available",true);
	                        responseObj.put("status","success");
	                        responseObj.put("statusMessage",rb.getString("admp.admin.powerbi.powerbi_successful"));
	                    }catch(Exception e){
	                    	logg.log(Level.INFO,"Exception while forwarding Powerbi:"+e);
	                        responseObj.put("status", "error");
	                        responseObj.put("statusMessage", rb.getString("admp.admin.syslog.syslog_unsuccessful"));
	                        responseObj.put("settings_available", false);
	                        sIMFLogger.log(Level.SEVERE, "Exception while forwarding Powerbi. ResponseObj: " + responseObj + "\nError message: " + e.getMessage());
	                        DebugUtil.printRequestParams(sIMFLogger, request);
	                        e.printStackTrace();
	                    }
	                }
	                else{
	                    JSONObject powerbiProfile=CommonUtil.getPowerBISettings();
	                    // An empty object, not null, means that nothing is configured. A null
	                    // result here would fall through to the outer catch, and no response would
	                    // be written.
	                    if (!powerbiProfile.isEmpty()){
	                        responseObj.put("powerbiProfile",powerbiProfile);
	                        responseObj.put("settings_available",true);
	                    }
	                    else
	                    {
	                        responseObj.put("settings_available", false);
	                    }
	                }
	                responseObj.put("isGDPRComplianceEnabled",CommonUtil.isGDPRComplianceEnabled());
	            }
	            // Computed outside the authorization branch, so IS_ENABLED is sent to every
	            // caller.
	            boolean isAppIntegrationEnabled = ADMPAPIUtil.isAppIntegrationEnabled("POWERBI");
	            responseObj.put("IS_ENABLED", isAppIntegrationEnabled);
	            response.setContentType("application/json");
	            PrintWriter writer = response.getWriter();
	            writer.print(responseObj.toString());
	            writer.close();
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    }
	 
	 /**
	  * Handles Rapid7 settings. The masking of HOST follows the same rules as in syslogSettings.
	  */
	 public void rapid7Settings(HttpServletRequest request, HttpServletResponse response) {
	        JSONObject responseObj = new JSONObject();
	        try {
	            Locale locale = request.getLocale();
	            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
	            if (!ClientAuthorizationUtil.isAuthorized(request,Long.valueOf(5364L))) {
	                responseObj.put("isAuthorized", false);
	            } else {
	                responseObj.put("isAuthorized", true);

	                boolean isGDPRComplianceEnabled=CommonUtil.isGDPRComplianceEnabled();
	                String message="";
	                String operation=request.getParameter("operation");
	                if(operation!=null&&operation.equals("save")){
	                    String jsonString=request.getParameter("rapid7Profile");
	                    try{
	                        CommonUtil.addRapid7Profile(new JSONObject(jsonString));
	                        responseObj.put("rapid7Profile",CommonUtil.getRapid7Settings());
	                        responseObj.put("settings_available",true);
	                        responseObj.put("status","success");
	                        responseObj.put("statusMessage",rb.getString("admp.admin.rapid7.rapid7_successful"));
	                    }catch(Exception e){
	                    	logg.log(Level.INFO,"Exception while forwarding Rapid7:"+e);
	                        responseObj.put("status", "error");
	                        responseObj.put("statusMessage", rb.getString("admp.admin.syslog.syslog_unsuccessful"));
	                        responseObj.put("settings_available", false);
	                        sIMFLogger.log(Level.SEVERE, "Exception while forwarding Rapid7. ResponseObj: " + responseObj + "\nError message: " + e.getMessage());
	                        DebugUtil.printRequestParams(sIMFLogger, request);
	                        e.printStackTrace();
	                    }
	                }
	                else{
	                    JSONObject rapid7Profile=CommonUtil.getRapid7Settings();
	                    // A null profile means nothing is configured, so settings_available is
	                    // false.
	                    if (rapid7Profile != null){
	                        if(isGDPRComplianceEnabled){
	                            String host = (String)rapid7Profile.get("HOST");
	                            rapid7Profile.put("HOST_MASK", host.equals("") ? "" : CommonUtil.getMaskedValue(host, "PREFIX") );
	                        }
	                        else{
	                            rapid7Profile.put("HOST_MASK", "");
	                        }
	                        responseObj.put("rapid7Profile",rapid7Profile);
	                        responseObj.put("settings_available",true);
	                    }
	                    else
	                    {
	                        responseObj.put("settings_available", false);
	                    }
	                }
	                responseObj.put("isGDPRComplianceEnabled",isGDPRComplianceEnabled);
	            }
	            // IS_ENABLED comes from the integration registry, not from the profile, and is
	            // sent even when the caller is not authorized.
	            boolean isAppIntegrationEnabled = ADMPAPIUtil.isAppIntegrationEnabled("RAPID7");
	            responseObj.put("IS_ENABLED", isAppIntegrationEnabled);
	            response.setContentType("application/json");
	            PrintWriter writer = response.getWriter();
	            writer.print(responseObj.toString());
	            writer.close();
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    }
	
	 /**
	     * reads and saves the ADSelfService Plus add-on settings
	     */
	    public void sSPSettings(HttpServletRequest request, HttpServletResponse response) throws Exception {
	        JSONObject responseObj = new JSONObject();
	        Locale locale = request.getLocale();
	        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
	        // An unauthorized caller gets a response with only isAuthorized and returns early. No
	        // settings are read.
	        if( !ClientAuthorizationUtil.isAuthorized(request,AdminConfigConstants.SELFSERVICE_ACTION_ID))
	        {
	        	responseObj.put("isAuthorized", false);
		        ClientUtil.writeJSONResponse(response, responseObj);
		        return;
	        }
	        else
	        {
	        	responseObj.put("isAuthorized", true);
	        }
	        try {
	        	String jsonString = request.getParameter("params");
	            JSONObject requestObj = new JSONObject(jsonString);
	            JSONObject settings = null;
	            String message = "";
	            boolean isAppIntegrationEnabled = ADMPAPIUtil.isAppIntegrationEnabled("ADSSP");
                responseObj.put("IS_ENABLED", isAppIntegrationEnabled);
                // Only the built-in admin may add settings. Other authorized users can view them
                // and get an explanatory note if they try to save.
                responseObj.put("isBuiltInAdmin", ClientAuthorizationUtil.isBuiltInAdmin(request));
	            if (requestObj.has("add")) {
	            if(ClientAuthorizationUtil.isBuiltInAdmin(request))
	            {
	                settings = requestObj.getJSONObject("settings");
	                String sslProtocol = settings.getString("PROTOCOL");
	                // This product name must match the key passed to AdminHandler.getAddOnRow
	                // below, or the saved row would not be read back.
	                settings.put("productName", "CalvoDex ADSelfService Plus");
	                settings.put("isTrustedProduct", "false");
	                JSONObject importStatus = new JSONObject();
	                // It starts as success so that plain http setups skip the certificate step and
	                // go straight to saving.
	                importStatus.put("status", true);
	                // A CA certificate is imported only for https. A failed import stops the save.
	                if (sslProtocol.equals("https")) {
	                    String caFilePath = settings.getString("fileName");
	                    importStatus = CommonUtil.importCACert(caFilePath, "adssp_", true, rb);
	                }
	                if (importStatus.getBoolean("status")) {
	                    message = save(settings, request);
	                } else {
	                    // The import's own message is preferred, and the generic certificate error
	                    // is the fallback.
	                    message = importStatus.getString("statusMessage") != null ? importStatus.getString("statusMessage") : rb.getString("admp.admin.gen_settgs.error_import_cert");
	                }
	                // save() signals failure with the literal "errorOccured". Any other return
	                // value is treated as the success message shown to the user.
	                if (message.equalsIgnoreCase("errorOccured")) {
	                    responseObj.put("status", "error");
	                    responseObj.put("statusMessage", rb.getString("admp.admin.gen_settgs.adssp.Statmsg_unable_to_connect_adssp"));
	                } else {
	                    responseObj.put("status", "success");
	                    responseObj.put("statusMessage", message);
	                }
	            }
	            else
	            {
                    responseObj.put("status", "error");
                    responseObj.put("statusMessage", rb.getString("admp.admin.gen_settgs.adssp.note"));
	            }
	        }
	            // The stored settings are returned after every request, including after a save, so
	            // the form reflects the current state.
	            settings = new JSONObject();
	            Properties p = AdminHandler.getAddOnRow("CalvoDex ADSelfService Plus");
	            if (p != null) {
	                Enumeration e = p.keys();
	                while (e.hasMoreElements()) {
	                    String key = (String) e.nextElement();
	                    // Each key is copied on its own, so one value that cannot be stored does
	                    // not drop the remaining settings.
	                    try {
	                        settings.put(key, p.get(key));
	                    } catch (Exception ex) {
	                    	ex.printStackTrace();
	                    }
	                }
	            } else {
	                // With no stored row, PROTOCOL defaults to http so the form has a valid
	                // selection.
	                settings.put("PROTOCOL", "http");
	            }
	            responseObj.put("errMsg", message);
	            responseObj.put("settings", settings);
	        } catch (Exception e) {
	        	e.printStackTrace();
	        }
	        ClientUtil.writeJSONResponse(response, responseObj);
	    }
	    
	    /**
	     * Reads or saves Splunk settings. Unlike the other handlers, the operation and the profile
	     * come inside the JSON "params" parameter.
	     */
	    public void splunkSettings(HttpServletRequest request, HttpServletResponse response) throws Exception {
	        JSONObject responseObj = new JSONObject();

            if( !ClientAuthorizationUtil.isAuthorized(request,AdminConfigConstants.SPLUNK_ACTION_ID))
            {
                responseObj.put("isAuthorized", false);
                ClientUtil.writeJSONResponse(response, responseObj);
                return;
            }
            else
            {
                responseObj.put("isAuthorized", true);
            }
	        Locale locale = request.getLocale();
	        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
	        String params = request.getParameter("params"); 
	        JSONObject requestObj = new JSONObject(params);
	        if(requestObj.has("operation")) {
	        	String operation = requestObj.getString("operation");
	        	if(operation.equals("save")) {
	        		request.getParameter("splunkProfile");
	        		JSONObject splunkProfile1 = requestObj.getJSONObject("splunkProfile");
	        		try{
	        			String message = rb.getString("admp.admin.splunk.splunk_unsuccessful");
        	            String status = "error";
        	            String hostName = splunkProfile1.getString("HOST");
        	            // strip the scheme, a leading "www." and trailing slashes from the host
        	            hostName = hostName.replaceAll("(^(http://www\\.|https://www\\.|http://|https://|www\\.))|(/+$)", "");
        	            splunkProfile1.put("HOST", hostName);
	        			JSONObject result = CommonUtil.addSplunkProfile(splunkProfile1, rb);
	        			// Success requires an explicit true status.
	        			if(result.has("status") && result.getBoolean("status")) {
	        				message = rb.getString("admp.admin.splunk.splunk_successful");
	        				status = "success";
	        			}
	                    // A statusMessage in the result always forces the status to error, even
	                    // after success. Its text is appended to the message already chosen.
	                    if(result.has("statusMessage")) {
	                    	status = "error";
	                    	message += result.getString("statusMessage");
	                    }
	        			responseObj.put("status",status);
	        			responseObj.put("statusMessage",message);
	       	        }catch(Exception e){
	       	        	e.printStackTrace();
	       	        	logg.log(Level.INFO,"Exception while forwarding Splunk:"+e);
	       	        	String message = rb.getString("admp.admin.splunk.splunk_unsuccessful");
	       	        	responseObj.put("status", "error");
	       	        	responseObj.put("statusMessage", message);
	       	        	sIMFLogger.log(Level.SEVERE, "Exception while forwarding Splunk. ResponseObj: " + responseObj + "\nError message: " + e.getMessage());
	                    DebugUtil.printRequestParams(sIMFLogger, request);
	       	        }
	        	}
	        }

	        // Settings are read after any save, so the response shows the stored profile, or
	        // settings_available=false if there is none.
	        JSONObject splunkJSON = CommonUtil.getSplunkSettings();
	        
	        boolean isAppIntegrationEnabled = false;
	        
	        boolean isGDPRComplianceEnabled=CommonUtil.isGDPRComplianceEnabled();
            responseObj.put("isGDPRComplianceEnabled",isGDPRComplianceEnabled);
	        
	        if(splunkJSON != null) {
	        	String hostMasked = "";
	        	String authenticationTokenMasked = "";
	        	// IS_ENABLED is taken from the stored Splunk profile and stays false when nothing
	        	// is configured.
	        	isAppIntegrationEnabled = splunkJSON.getBoolean("IS_ENABLED");	 
	        	
	        	String host = splunkJSON.getString("HOST");
	        	JSONObject paramsObj = splunkJSON.getJSONObject("PARAMS");
	        	// The token is read here, so a stored profile without authenticationToken fails
	        	// this call.
	        	paramsObj.getString("authenticationToken");
	        	
	        	if(isGDPRComplianceEnabled) {
	        		hostMasked = host.equals("") ? "" : CommonUtil.getMaskedValue(host, "PREFIX"); 
	        	}
	        	// The authentication token is blanked before the profile goes to the client, so
	        	// the stored secret is never returned.
	        	paramsObj.put("authenticationToken", "");
	        	splunkJSON.put("PARAMS", paramsObj);
	        	// HOST_MASK is an empty string unless GDPR compliance is on and a host is set.
	        	splunkJSON.put("HOST_MASK", hostMasked);
	        	responseObj.put("splunkJSON",splunkJSON);
	        	responseObj.put("settings_available",true);
	        }
	        else
	        {
	            responseObj.put("settings_available", false);
	        }
	        responseObj.put("IS_ENABLED", isAppIntegrationEnabled);
	        ClientUtil.writeJSONResponse(response, responseObj);
	    }
}
