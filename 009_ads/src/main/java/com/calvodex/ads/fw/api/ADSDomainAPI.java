/*
 * Serves the domain endpoints: one lists every configured domain with internal fields removed, the
 * other takes a JSON array of domain entries and updates each domain's credentials. Each entry
 * passes a name check, a credential check, a lookup through ADSDomainHandler and then
 * ADDiscoveryHandler.updateDomain, and its outcome is stored under the domain name in a status
 * object. When at least one update succeeds, a background thread republishes the
 * DomainConfiguration module and syncs subscribers; the reply does not wait for it. Replies are
 * JSON strings written through CommonUtil.setResponseJSON.
 */
package com.calvodex.ads.fw.api;

import com.calvodex.ads.fw.dbsync.DBSyncModulesContainer;
import com.calvodex.ads.fw.dbsync.DBSynchronizer;
import com.calvodex.ads.fw.discovery.ad.ADDiscoveryHandler;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the API operations related to domain operations
 * 
 * 
 */
public class ADSDomainAPI {
    private static ADSDomainAPIErrorHandler errorHandler = new ADSDomainAPIErrorHandler();
    private static Logger logger = Logger.getLogger(ADSDomainAPI.class.getName());
    /**
     * Volatile so the double-checked locking in getInstance hands out a fully built object; all
     * fields are static, so the one instance carries no state of its own.
     */
    private static volatile ADSDomainAPI instance = null;

    public static ADSDomainAPI getInstance() {
        if (instance == null) {
            synchronized (ADSDomainAPI.class) {
                if (instance == null) {
                    instance = new ADSDomainAPI();
                }
            }
        }
        return instance;
    }

    /**
     * Retrieves the domain details.
     * 
     * @param request The HttpServletRequest.
     * @param response The HttpServletResponse.
     */
    public void getDomains(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject responseJSONObject = new JSONObject();
        try {
            JSONArray allDomainDetails = ADSDomainHandler.getAllDomainDetails();

            for (int i = 0; i < allDomainDetails.length(); i++) {
                JSONObject domainDetails = allDomainDetails.getJSONObject(i);
                // Internal IDs, the credential reference and the stored password are dropped
                // before the records are sent.
                domainDetails.remove("DOMAIN_ID");
                domainDetails.remove("CREDENTIAL_ID");
                domainDetails.remove("ADMIN_STATUS");
                domainDetails.remove("PASSWORD");
                // DC_LIST is held as a string; re-parsing it and putting it back nests a real JSON
                // array in the reply rather than a quoted string. A record without DC_LIST, or
                // with text that is not a JSON array, throws here.
                JSONArray dcList = new JSONArray(domainDetails.get("DC_LIST").toString());
                domainDetails.put("DC_LIST", dcList);
                allDomainDetails.put(i, domainDetails);
            }
            responseJSONObject.put("DOMAINS", allDomainDetails);
            responseJSONObject.put("STATUS", "SUCCESS");
        }
        catch (Exception e) {
            // A failure in any single record discards the whole list, and the client sees only
            // FAILURE with FAILURE_IN_SERVER.
            logger.log(Level.INFO, "Unable to get domain details. ", e);
            responseJSONObject.put("STATUS", "FAILURE");
            responseJSONObject.put("ERROR_MSG", "FAILURE_IN_SERVER");
        }
        CommonUtil.setResponseJSON(response, responseJSONObject.toString());
    }

    /**
     * Updates the domain information.
     * 
     * @param request The HttpServletRequest.
     * @param response The HttpServletResponse.
     * @throws Exception If an error occurs during the domain update.
     */
    public void updateDomainCredential(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String domains = request.getParameter("DOMAINS");

        // An absent or empty DOMAINS parameter and, below, text that is not a JSON array both
        // answer with the same CE001 error.
        if (domains == null || domains.isEmpty()) {
            CommonUtil.setResponseJSON(response, errorHandler.getErrorResponse("CE001").toString());
            return;
        }

        JSONArray domainsList;
        try {
            domainsList = new JSONArray(domains);
        }
        catch (JSONException jex) {
            logger.log(Level.INFO, "Unable to parse domain details. ", jex);
            CommonUtil.setResponseJSON(response, errorHandler.getErrorResponse("CE001").toString());
            return;
        }

        CommonUtil.setResponseJSON(response, updateDomainDetails(domainsList).toString());
    }

    /**
     * Returns STATUS plus DOMAINS, where DOMAINS maps each domain name to either the JSON string
     * of an error response or {"DOMAIN_STATUS":"SUCCESS"}; entries are handled in order and a
     * failed check skips only that entry.
     */
    private static JSONObject updateDomainDetails(JSONArray domainsList) throws Exception {
        JSONObject domainUpdateStatus = new JSONObject();
        JSONObject responseObject = new JSONObject();
        boolean isUpdated = false;

        try {

            for (int i = 0; i < domainsList.length(); i++) {
                // A non-object element throws ClassCastException, which escapes to the outer catch
                // and ends the loop; the reply is then built from the statuses gathered so far.
                JSONObject eachDomain = (JSONObject) domainsList.get(i);
                String domainName;

                try {
                    domainName = eachDomain.optString("DOMAIN_NAME", "");

                    if (domainName.isEmpty()) {
                        throw new Exception("INVALID_DOMAIN");
                    }
                }
                catch (Exception e) {
                    String errorResponse = errorHandler.getErrorResponse(e.getMessage()).toString();
                    // Entries without a name share the key "--", so with several nameless entries
                    // only the last error is kept.
                    domainUpdateStatus.put("--", errorResponse);
                    continue; // Skip to the next domain if there's an error
                }

                try {
                    String username = eachDomain.optString("USER_NAME", "");
                    String password = eachDomain.optString("USER_PASSWORD", "");

                    // User name and password must be given together or both left out; supplying
                    // exactly one is rejected.
                    if ((username.isEmpty() && !password.isEmpty()) || (!username.isEmpty() && password.isEmpty())) {
                        throw new Exception("INVALID_OR_INSUFFICIENT_CREDENTIAL");
                    }
                }
                catch (Exception ex) {
                    String errorResponse = errorHandler.getErrorResponse(ex.getMessage()).toString();
                    domainUpdateStatus.put(domainName, errorResponse);
                    continue; // Skip to the next domain if there's an error
                }

                try {

                    JSONObject domainDetails = ADSDomainHandler.getDomainDetails(domainName);

                    if (!domainDetails.has("DOMAIN_NAME")) {
                        String errorResponse = errorHandler.getErrorResponse("DOMAIN_NOT_AVAILABLE").toString();
                        domainUpdateStatus.put(domainName, errorResponse);
                    }
                    else {
                        // The USER_NAME value fills both USER_NAME and USER_DISTINGUISHED_NAME;
                        // when the entry lacks a key, optString yields null and org.json's put
                        // removes that key instead of storing a value.
                        domainDetails.put("PASSWORD", eachDomain.optString("USER_PASSWORD", null));
                        domainDetails.put("USER_NAME", eachDomain.optString("USER_NAME", null));
                        domainDetails.put("USER_DISTINGUISHED_NAME", eachDomain.optString("USER_NAME", null));
                        domainDetails.put("IS_AUTHENTICATION_REQUIRED", "true");

                        Properties eachDomainProps = JSONUtil.getProperties(domainDetails);
                        // The raw DC_LIST value is added under DOMAIN_CONTROLLER_LIST after the
                        // general JSON-to-Properties conversion.
                        eachDomainProps.put("DOMAIN_CONTROLLER_LIST", domainDetails.get("DC_LIST"));

                        boolean success = ADDiscoveryHandler.updateDomain(eachDomainProps);
                        if (success) {
                            isUpdated = true;
                            domainUpdateStatus.put(domainName, "{\"DOMAIN_STATUS\":\"SUCCESS\"}");
                        }
                        else {
                            String errorResponse = errorHandler.getErrorResponse("FAILURE_IN_SERVER").toString();
                            domainUpdateStatus.put(domainName, errorResponse);
                        }
                    }
                }
                catch (Exception ex) {
                    logger.log(Level.INFO, " ", ex);

                    // Only exceptions carrying one of these two discovery messages become a
                    // credential error; any other is logged and leaves no status entry for this
                    // domain.
                    if (ex.getMessage().equalsIgnoreCase("ads.domain_confg.native.failure.username/password.wrong")
                            || ex.getMessage().equalsIgnoreCase("ads.domain_confg.native.failure.check_domaincontrollers_authentication")) {
                        String errorResponse = errorHandler.getErrorResponse("INVALID_OR_INSUFFICIENT_CREDENTIAL").toString();
                        domainUpdateStatus.put(domainName, errorResponse);
                    }
                }
            }

            if (isUpdated) {
                // Runs on a new thread that is never joined, so the reply is written without
                // waiting and sync failures are only logged.
                Thread dbSyncThread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            String moduleName = "DomainConfiguration";
                            DBSyncModulesContainer.publishExistingData(moduleName);
                            DBSynchronizer.syncWithSubscribers();
                        }
                        catch (Exception ex) {
                            logger.log(Level.INFO, "Unable to perform DBSync ", ex);
                        }
                    }
                };

                dbSyncThread.start();
            }
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Unable to update domain details. ", e);
        }
        finally {
            // STATUS is SUCCESS whenever any entry was recorded, even if all are errors:
            // [{"DOMAIN_NAME":""}] yields SUCCESS with DOMAINS {"--": error}. FAILURE appears only
            // for an empty array or when every entry ended in an unmapped exception.
            if (domainUpdateStatus.length() > 0) {
                responseObject.put("STATUS", "SUCCESS");
                responseObject.put("DOMAINS", domainUpdateStatus);
            }
            else {
                responseObject.put("STATUS", "FAILURE");
                responseObject.put("ERROR_MSG", "FAILURE_IN_SERVER");
            }
        }
        return responseObject;
    }
}
