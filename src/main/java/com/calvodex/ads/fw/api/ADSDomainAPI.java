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
 * <p>
 * Class has methods to retrieve, update domain details available in product</p>
 * <p>
 * Implements ADSDomainAPI as a singleton class, instance of which is obtained
 * using {@link ADSDomainAPI#getInstance()} method.
 * </p>
 * <pre>
 * {@code
 * To use the methods in this class,
 *      1. Obtain the singleton instance
 *          ADSDomainAPI.getInstance()
 *      2. Invoke the required methods with 'request' and 'response' objects
 *          getDomains(HttpServletRequest request, HttpServletResponse response) methods
 *      3. Handle the 'response' object based on the call made
 *
 * }
 * </pre>
 */
public class ADSDomainAPI {

    //Error Handler object to format error responses
    private static ADSDomainAPIErrorHandler errorHandler = new ADSDomainAPIErrorHandler();

    //Logger object for this class
    //Can be used for debugging
    private static Logger logger = Logger.getLogger(ADSDomainAPI.class.getName());

    //single instance object of this class
    private static volatile ADSDomainAPI instance = null;

    /**
     * Return single instance of ADSDomainAPI class
     *
     * @return instance of ADSDomainAPI
     */
    public static ADSDomainAPI getInstance() {
        // Double-checked locking. The volatile field makes sure no thread sees a partly
        // constructed instance.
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
     * <p>
     * Returns domain details available in product.
     * </p>
     * <p>
     * Each domain details contain the domain controller list
     * </p>
     * <pre>
     * {@code
     * On success,
     *      DOMAINS - details of each domain as JSONArray
     *      STATUS - says it success or failure status
     * On failure
     *      returns proper error message based on exceptions and error code available
     * }
     * </pre>
     *
     * @param request HttpServletRequest object
     * @param response HttpServletResponse object
     * @throws Exception
     */
    public void getDomains(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject responseJSONObject = new JSONObject();
        try {
            JSONArray allDomainDetails = ADSDomainHandler.getAllDomainDetails();
            for (int i = 0; i < allDomainDetails.length(); i++) {
                JSONObject domainDetails = allDomainDetails.getJSONObject(i);
                // The internal id, credential id, admin status and password are stripped, so they
                // never reach the API response.
                domainDetails.remove("DOMAIN_ID");
                domainDetails.remove("CREDENTIAL_ID");
                domainDetails.remove("ADMIN_STATUS");
                domainDetails.remove("PASSWORD");
                // DC_LIST is held as JSON text. It is parsed back into an array so the response
                // nests a real array instead of a quoted string.
                JSONArray dcList = new JSONArray(domainDetails.get("DC_LIST").toString());
                domainDetails.put("DC_LIST", dcList);
                allDomainDetails.put(i, domainDetails);
            }
            responseJSONObject.put("DOMAINS", allDomainDetails);
            responseJSONObject.put("STATUS", "SUCCESS");
        } catch (Exception e) {
            logger.log(Level.INFO, "Unable to get domain details. ", e);
            responseJSONObject.put("STATUS", "FAILURE");
            responseJSONObject.put("ERROR_MSG", ADSDomainAPIErrorHandler.FAILURE_IN_SERVER);
        }
        CommonUtil.setResponseJSON(response, responseJSONObject.toString());
    }

    /**
     * <p> Returns status on updating domain credential in products.
     * </p>
     * <p>
     * Valid  request can have one or more domain details. Each domain details
     * must have the following keys
     * </p>
     * <pre>
     * {@code
     *     Domain name
     *     User name
     *     password
     * }
     * </pre>
     *
     * <pre>
     * {@code
     * On success,
     *      returns the domains whose credentials are updated and
     *              also domains for which credentials are failed to update with proper error code.
     *      sucess status - success or failure status
     * On failure
     *      returns proper error message based on exceptions and error code available
     * }
     * </pre>
     *
     * @param request HttpServletRequest object
     * @param response HttpServletResponse object
     * @throws Exception
     */
    public void updateDomainCredential(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String domains = request.getParameter("DOMAINS");
        // A missing, empty or unparsable DOMAINS parameter is answered with CE001 before any
        // domain is touched.
        if (domains == null || domains.isEmpty()) {
            CommonUtil.setResponseJSON(response, errorHandler.getErrorResponse("CE001").toString());
            return;
        }
        JSONArray domainsList;
        try {
            domainsList = new JSONArray(domains);
        } catch (JSONException jex) {
            logger.log(Level.INFO, "Unable to parse domain details. ", jex);
            CommonUtil.setResponseJSON(response, errorHandler.getErrorResponse("CE001").toString());
            return;
        }
        CommonUtil.setResponseJSON(response, updateDomainDetails(domainsList).toString());
    }

    /**
     * Handles domain details update request
     *
     * @param domainsList List of domains to update
     * @return status of the update request in JSONObject format
     * @throws Exception
     */
    private static JSONObject updateDomainDetails(JSONArray domainsList) throws Exception {
        // Maps each domain name to its result, stored as JSON text rather than a nested object. A
        // repeated domain name keeps only its last result.
        JSONObject domainUpdateStatus = new JSONObject();
        JSONObject responseObject = new JSONObject();
        boolean isUpdated = false;
        try {
            for (int i = 0; i < domainsList.length(); i++) {
                // An element that is not a JSON object throws to the outer catch and stops the
                // loop. Domains handled before it keep their entries.
                JSONObject eachDomain = (JSONObject) domainsList.get(i);
                String domainName = "";
                try {
                    domainName = eachDomain.has("DOMAIN_NAME") ? eachDomain.getString("DOMAIN_NAME") : "";
                    if (domainName.isEmpty()) {
                        throw new Exception(ADSDomainAPIErrorHandler.INVALID_DOMAIN);
                    }
                } catch (Exception e) {
                    String errorResponse = errorHandler.getErrorResponse(e.getMessage()).toString();
                    // Entries without a name are all filed under "--", so only the last such error
                    // appears in the response.
                    domainUpdateStatus.put("--", errorResponse);
                    continue;
                }
                try {
                    String username = eachDomain.has("USER_NAME") ? eachDomain.getString("USER_NAME") : "";
                    String password = eachDomain.has("USER_PASSWORD") ? eachDomain.getString("USER_PASSWORD") : "";
                    // User name and password must be given together or both left out. A single one
                    // yields INVALID_OR_INSUFFICIENT_CREDENTIAL.
                    if ((username.isEmpty() && !password.isEmpty()) || (!username.isEmpty() && password.isEmpty())) {
                        throw new Exception(ADSDomainAPIErrorHandler.INVALID_OR_INSUFFICIENT_CREDENTIAL);
                    }
                } catch (Exception ex) {
                    String errorResponse = errorHandler.getErrorResponse(ex.getMessage()).toString();
                    domainUpdateStatus.put(domainName, errorResponse);
                    continue;
                }
                try {
                    JSONObject domainDetails = ADSDomainHandler.getDomainDetails(domainName);
                    // An empty lookup result, with no DOMAIN_NAME, means the domain is not
                    // configured in the product.
                    if (!domainDetails.has("DOMAIN_NAME")) {
                        String errorResponse = errorHandler.getErrorResponse(ADSDomainAPIErrorHandler.DOMAIN_NOT_AVAILABLE).toString();
                        domainUpdateStatus.put(domainName, errorResponse);
                    } else {
                        // Without a user name and password the stored credentials are kept.
                        if (!eachDomain.optString("USER_NAME").isEmpty()) {
                            domainDetails.put("PASSWORD", eachDomain.getString("USER_PASSWORD"));
                            domainDetails.put("USER_NAME", eachDomain.getString("USER_NAME"));
                            // The user name is also stored as the distinguished name, and
                            // authentication is forced on for the update.
                            domainDetails.put("USER_DISTINGUISHED_NAME", eachDomain.getString("USER_NAME"));
                            domainDetails.put("IS_AUTHENTICATION_REQUIRED", "true");
                        } else {
                            domainDetails.put("SKIP_AUTHENTICATION_UPDATE", "true");
                        }
                        Properties eachDomainProps = JSONUtil.getProperties(domainDetails);
                        // The raw DC_LIST value is added after conversion to Properties, under the
                        // key the discovery handler reads.
                        eachDomainProps.put("DOMAIN_CONTROLLER_LIST", domainDetails.get("DC_LIST"));
                        boolean success = ADDiscoveryHandler.updateDomain(eachDomainProps);
                        if (success) {
                            // One successful update is enough to start the background sync below.
                            isUpdated = true;
                            domainUpdateStatus.put(domainName, "{\"DOMAIN_STATUS\":\"SUCCESS\"}");
                        } else {
                            String errorResponse = errorHandler.getErrorResponse(ADSDomainAPIErrorHandler.FAILURE_IN_SERVER).toString();
                            domainUpdateStatus.put(domainName, errorResponse);
                        }
                    }
                } catch (Exception ex) {
                    logger.log(Level.INFO, " ", ex);
                    // Only these two bundle-key messages become a credential error entry. Any
                    // other exception is logged and leaves no entry for that domain.
                    if ("ads.domain_confg.native.failure.username/password.wrong".equalsIgnoreCase(ex.getMessage())
                            || "ads.domain_confg.native.failure.check_domaincontrollers_authentication".equalsIgnoreCase(ex.getMessage())) {
                        String errorResponse = errorHandler.getErrorResponse(ADSDomainAPIErrorHandler.INVALID_OR_INSUFFICIENT_CREDENTIAL).toString();
                        domainUpdateStatus.put(domainName, errorResponse);
                    }
                }
            }
            if (isUpdated) {
                // The sync runs on its own thread so the response does not wait for it. Its
                // failures are only logged and do not change the returned status.
                Thread dbSyncThread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            String moduleName = "DomainConfiguration";
                            DBSyncModulesContainer.publishExistingData(moduleName);
                            DBSynchronizer.syncWithSubscribers();
                        } catch (Exception ex) {
                            logger.log(Level.INFO, "Unable to perform DBSync ", ex);
                        }
                    }
                };
                dbSyncThread.start();
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Unable to update domain details. ", e);
        } finally {
            // STATUS is SUCCESS whenever at least one per-domain entry exists, even if every entry
            // is an error. An empty input array gives FAILURE_IN_SERVER.
            if (domainUpdateStatus.length() > 0) {
                responseObject.put("STATUS", "SUCCESS");
                responseObject.put("DOMAINS", domainUpdateStatus);
            } else {
                responseObject.put("STATUS", "FAILURE");
                responseObject.put("ERROR_MSG", ADSDomainAPIErrorHandler.FAILURE_IN_SERVER);
            }
        }
        return responseObject;
    }
}
