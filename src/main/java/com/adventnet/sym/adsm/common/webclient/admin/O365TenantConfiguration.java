/*
 * Handles tenant configuration requests by taking the JSON reply from the inherited processRequest
 * and applying session updates before that reply is written. On GET with getConsentURL, the
 * consent URL's redirect target can be pointed back at this server when the stored app record is
 * marked VERSION 1. GET and POST both copy selected AD domains into a session map keyed by the
 * uuid parameter. For action -1 with a non-empty STATUS, they also reload the IAM app
 * configuration and reset the session's cached IAM account details. addTenant overrides the base
 * hook that registers a new tenant.
 */
package com.adventnet.sym.adsm.common.webclient.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.cache.LayoutCache;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.iam.FcIamAppsConfiguration;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.client.admin.OMPTenantConfiguration;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.rmp.tenants.TenantConfigUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class O365TenantConfiguration extends OMPTenantConfiguration {
  
    private static Logger logger = Logger.getLogger(O365TenantConfiguration.class.getName());

    /**
     * The consent rewrite runs only when getConsentURL is sent and the base reply carries
     * CONSENT_URL. Both session helpers catch their own exceptions, so neither stops the reply
     * from being sent.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) {
        JSONObject details = super.processRequest(request, response);
        
        if (request.getParameter("getConsentURL") != null) {
            if (details != null && details.has("CONSENT_URL")) {
                // The helper writes the new URL into details in place, so its return value is not
                // needed.
                getModifiedConsentURL(request, details);
            }
        }
        checkAndAddADDomains(request);
        checkandResetIamAccountVsDetails(request);
        try {
            // A failure while writing the response is only logged.
            CommonUtil.setResponseText(response, details.toString());
        } catch (Exception ex) {
            logger.log(Level.INFO, "O365TenantConfiguration:doGet",ex);
        }
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        JSONObject details = super.processRequest(request, response);
        checkAndAddADDomains(request);
        checkandResetIamAccountVsDetails(request);
        try {
            CommonUtil.setResponseText(response, details.toString());
        } catch (Exception ex) {
            logger.log(Level.INFO, "O365TenantConfiguration:doPost",ex);
        }
    }

    /**
     * Returns SUCCESS or a status key. Tenant and app registration comes first, and any result
     * other than SUCCESS is returned before the database, cache or RMP steps run.
     */
    protected String addTenant(JSONObject processDetails) {
        try {
            String status = Office365Handler.addTenantAndApp(processDetails);
            if(!status.equals("SUCCESS"))
                return status;
            // The DB step signals success with an empty string and otherwise returns a status key.
            // The layout cache is cleared whatever it returns.
            status = O365MgmtHandler.addTenantDetailsInDB(processDetails);
            LayoutCache.getInstance().clear();
            
            if (status.isEmpty()) {
                FcIamAppsConfiguration.getInstance().reload();
            }
            // Runs even when the DB step returned a non-empty status.
            TenantConfigUtil.addTenantToRMP(processDetails);
            if (status == "") {
                return "SUCCESS";
            }
            return status;
        } 
        catch (Exception e) {
            // Any exception in the steps above becomes the generic failure key.
            logger.log(Level.INFO,"",e);
            return "aad.tenant.config.status.failed";
        }
    }

    /**
     * Reads the O365RestAPIDetails row whose APPLICATION_ID equals APP_ID and rewrites CONSENT_URL
     * only when its EXTENDED_PROPERTIES JSON has VERSION 1. A missing VERSION counts as 0, which
     * leaves the URL unchanged. The put is the last step, so after a caught exception details is
     * untouched.
     */
    private JSONObject getModifiedConsentURL(HttpServletRequest request, JSONObject details) {
        try {
            String appId = request.getParameter("APP_ID");
            DataObject dataObject = CommonUtil.getPersistenceLite().get("O365RestAPIDetails", new Criteria(Column.getColumn("O365RestAPIDetails", "APPLICATION_ID"), appId, 0));
            if (!dataObject.isEmpty()) {
                Row restAPIDetails = dataObject.getRow("O365RestAPIDetails");
                String extendedProperties = (String) restAPIDetails.get("EXTENDED_PROPERTIES");
                if (extendedProperties != null) {
                    JSONObject extProps = new JSONObject(extendedProperties);
                    int version = extProps.optInt("VERSION", 0);
                    if (version == 1) {
                        String consentUrl = details.optString("CONSENT_URL", null), modUrl;

                        // Drops everything from redirect_uri onward, including any later
                        // parameters. The kept prefix still ends with the separator that came
                        // before redirect_uri.
                        modUrl = consentUrl.substring(0, consentUrl.indexOf("redirect_uri"));
                        // Uses the current request's scheme, host and port; for example, port 8080
                        // gives a value ending in :8080/webclient/GrantAccess.
                        String currentUri = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + "/webclient/GrantAccess";
                        modUrl = modUrl + "redirect_uri=" + currentUri;
                        // String.replace removes every occurrence of /v2.0, not only the one in
                        // the authorize path.
                        if(modUrl.contains("/v2.0")){
                            modUrl = modUrl.replace("/v2.0", "");
                        }
                        details.put("CONSENT_URL", modUrl);
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
        }
        return details;
    }

    /**
     * Acts only when both environment and selectedADDomains are sent. The session map under the
     * uuid parameter gains SELECTED_AD_DOMAINS and the session login id, and is stored back under
     * the same key. If no map is held there, the exception is logged and nothing is stored.
     */
    private void checkAndAddADDomains(HttpServletRequest request) {
        try {
            if(request.getParameter("environment")!=null){
                String uuid = request.getParameter("uuid");
                JSONObject tokenMap = (JSONObject) request.getSession().getAttribute(uuid);
                if (request.getParameter("selectedADDomains") != null) {
                    String selectedADDomains = request.getParameter("selectedADDomains");
                    tokenMap.put("SELECTED_AD_DOMAINS", selectedADDomains);
                    tokenMap.put("LOGIN_ID", (Long)request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID"));
                    request.getSession().setAttribute(uuid, tokenMap);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
        }
    }

    /**
     * Only action -1 triggers this, and only when the session entry under uuid has a non-empty
     * STATUS object. The IAM app configuration is reloaded before the auth object resets its
     * cached account details.
     */
    private void checkandResetIamAccountVsDetails(HttpServletRequest request) {
        try {
            if (request.getParameter("uuid") != null && request.getParameter("action") != null) {
                String uuid = request.getParameter("uuid");
                String action = request.getParameter("action");
                if (action.equalsIgnoreCase("-1")) {
                    JSONObject instDetails = (JSONObject) request.getSession().getAttribute(uuid);
                    if (instDetails != null) {
                        if (instDetails.has("STATUS") && instDetails.getJSONObject("STATUS").length() > 0) {
                            ADMPAuthObject authObj = (ADMPAuthObject) request.getSession().getAttribute("ADMP_AUTH_OBJECT");
                            FcIamAppsConfiguration.getInstance().reload();
                            authObj.resetIamAccountVsDetails();
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
        }
    }
}
