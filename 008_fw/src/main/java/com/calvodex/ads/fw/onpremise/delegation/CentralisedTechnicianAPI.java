/*
 * Handles servlet requests that add, update, delete and enable or disable technicians across
 * several connected products, and builds the form data for the technician editor. Each write
 * handler parses the JSON "params" request parameter and queues one RestAPI call per product on a
 * fixed thread pool created for that request. It then waits for the pool and records the outcome
 * locally through TechnicianHandler. Worker threads report back through the synchronized
 * handleApiResponse, which updates collections shared with the request thread: a "ROWS" error map
 * inside responseJSON, a failed-product list, the userDetails objects and the
 * productDelegationDetails map that setApiProperties fills before each call is queued. Callers get
 * the single instance from getInstance; every public handler writes its own JSON response and
 * returns null.
 */
package com.calvodex.ads.fw.onpremise.delegation;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.PasswordException;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.domain.ADSDomainHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ads.fw.onpremise.delegation.util.TechnicianUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.FeatureUtil;
import com.calvodex.ads.fw.util.JSONUtil;

import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single instance with no instance fields. Its monitor is still shared: handleApiResponse and
 * the synchronized block in setApiProperties both lock it, so callbacks from every concurrent
 * request are serialized through one lock.
 */
public class CentralisedTechnicianAPI {

    private static Logger logger = Logger.getLogger("ADSLogger");

    /**
     * Declared volatile so that the double-checked locking in getInstance never hands another
     * thread a reference to an instance that is not fully constructed.
     */
    private static volatile CentralisedTechnicianAPI instance = null;

    /**
     * Read once when the class loads. Each write request builds its own pool of this size, so the
     * thread count grows with concurrent requests; for example, 8 processors and 3 simultaneous
     * add requests give up to 24 pool threads.
     */
    private static final int MAX_EXECUTORS = Runtime.getRuntime().availableProcessors();


    /**
     * Private, so getInstance is the only way to obtain an instance.
     */
    private CentralisedTechnicianAPI() {
    }

    /**
     * Returns centralised technician api instance
     *
     * @return centralised technician api-instance
     */
    public static CentralisedTechnicianAPI getInstance() {
        // The outer check skips locking once the instance exists. The inner check stops two
        // threads that both saw null from each creating an instance.
        if (instance == null) {
            synchronized (CentralisedTechnicianAPI.class) {
                if (instance == null) {
                    instance = new CentralisedTechnicianAPI();
                }
            }
        }
        return instance;
    }

    /**
     * Method to add the technicians
     *
     * @param request  servlet request
     * @param response servlet response
     * @return null
     * @throws Exception while adding technicians
     */
    public String addTechnician(HttpServletRequest request, HttpServletResponse response) throws Exception {
        ResponseBuilder responseBuilder = new ResponseBuilder();
        ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        Locale locale = requestHandler.getLocale();
        ADSResourceBundle resourceBundle = I18N.getInstance().getBundle(locale);
        JSONObject responseJSON = new JSONObject();
        // Created before the try block so the finally block can shut it down on every path,
        // including the early "already exists" branch and exception paths.
        ExecutorService executorService = Executors.newFixedThreadPool(MAX_EXECUTORS);
        try {
            // "params" must be a JSON string. If it is missing or malformed, a JSONException is
            // thrown and the response carries status 9002.
            JSONObject params = new JSONObject(request.getParameter("params"));
            JSONArray userDetails = params.getJSONArray("userDetails");

            // If the technician already exists, status 2000 is set and no product call is queued;
            // the pool is shut down unused in finally.
            if (TechnicianUtil.isTechnicianExists(userDetails)) {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(2000)); //no i18n
            } else {
                // Directory (AD) authentication is the default. Only an AUTH_TYPE equal to
                // PRODUCT_AUTHENTICATION switches to a local account, and only then are PASSWORD
                // and EMAIL_ID read.
                boolean isADUser = true;
                String password = null;
                String emailId = null;
                String description = null;
                Long roleId = null;
                if (params.has("AUTH_TYPE") && params.optString("AUTH_TYPE").equals("PRODUCT_AUTHENTICATION")) { //no i18n
                    isADUser = false;
                    if (params.has("PASSWORD")) { //no i18n
                        password = params.optString("PASSWORD"); //no i18n
                    }
                    if (params.has("EMAIL_ID")) { //no i18n
                        emailId = params.optString("EMAIL_ID"); //no i18n
                    }
                }
                // SELECTED_ROLES is required here. A missing key throws JSONException, and a
                // non-numeric value throws NumberFormatException, which the generic catch turns
                // into 9002.
                roleId = Long.parseLong(params.getString("SELECTED_ROLES"));
                if (params.has("DESCRIPTION")) { //no i18n
                    description = params.optString("DESCRIPTION"); //no i18n
                }
                // Maps product id to the role and delegation sets built by setApiProperties.
                // handleApiResponse removes any product whose whole call failed, so by the time of
                // the local save it holds only products that were not rejected outright.
                HashMap productDelegationDetails = new HashMap();
                JSONArray productTechnicianDetails = params.getJSONArray("productDelegations"); //no i18n
                ArrayList failedProductsList = new ArrayList();
                // For each product, properties are built on the request thread first and the
                // remote call is queued after them. That order guarantees the product's
                // productDelegationDetails entry exists before its callback can remove it.
                for (int i = 0; i < productTechnicianDetails.length(); i++) {
                    JSONObject details = productTechnicianDetails.getJSONObject(i);
                    Long productId = details.getLong("PRODUCT_ID"); //no i18n
                    String productName = details.getString("PRODUCT_NAME"); //no i18n
                    JSONObject roleDetails = details.getJSONObject("roles"); //no i18n
                    JSONObject delegationDetails = details.getJSONObject("delegations"); //no i18n
                    // optBoolean yields false when the flag is absent.
                    boolean isAllDelegationSelected = details.optBoolean("IS_ALL_DELEGATION_SELECTED");
                    Properties apiProperties = new Properties();
                    setApiProperties(apiProperties, userDetails, productId, roleDetails, delegationDetails, productDelegationDetails, isAllDelegationSelected, isADUser, password, emailId, locale);
                    handleTechnicianApi(executorService, productId, productName, apiProperties, "ADD_CENTRALISED_TECHNICIAN", userDetails, responseJSON, productDelegationDetails, failedProductsList, resourceBundle); //no i18n
                }
                // shutdown stops the pool accepting tasks. Waiting Long.MAX_VALUE milliseconds
                // means the response is built only after every product has reported; the other
                // handlers wait at most 5 × 60000 = 300000 ms.
                executorService.shutdown();
                executorService.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
                // Status starts at 0 and is replaced by 9002 when at least one product failed as a
                // whole, with the failed ids returned under FAILED_PRODUCTS.
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0)); //no i18n
                if (failedProductsList.size() > 0) {
                    responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(9002)); //no i18n
                    responseBuilder.addKeyPair("FAILED_PRODUCTS", failedProductsList); //no i18n
                }
                // The local record is saved even when some products failed, using the pruned
                // productDelegationDetails. TechnicianHandler is given responseJSON and the
                // builder as well.
                TechnicianHandler.addCentralisedTechniciantoParentProduct(userDetails, productDelegationDetails, roleId, password, emailId, description, resourceBundle, responseJSON, responseBuilder);
            }
        } catch (JSONException e) {  //No I18N
            logger.log(Level.SEVERE, "JSON Exception in create technician", e); //No i18N
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(9002)); //no i18n
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in create technician", e); //No i18N
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(9002)); //no i18n
        } finally {
            // shutdown does not wait. On exception paths, tasks already queued keep running after
            // the response is written; the call only lets idle threads end.
            executorService.shutdown();
        }
        // The status message is resolved in the request locale just before writing.
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    /**
     * Method to update the technicians
     *
     * @param request  servlet request
     * @param response servlet response
     * @return null
     * @throws Exception while updating the technician
     */
    public String updateTechnician(HttpServletRequest request, HttpServletResponse response) throws Exception {
        ResponseBuilder responseBuilder = new ResponseBuilder();
        ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        Locale locale = requestHandler.getLocale();
        // Runs before the pool is created, so the early return leaves no threads behind.
        // checkDefaultAdmin parses params on its own and returns false for unreadable input, an
        // empty user list or the default admin; all three end with 9001.
        if (!checkDefaultAdmin(request)) {
            logger.log(Level.SEVERE, "Hacking Attempt , Default admin user role cannot be modified");
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(9001));
            requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
            return null;
        }
        ADSResourceBundle resourceBundle = I18N.getInstance().getBundle(locale);
        // Created after the admin check so the early return needs no shutdown.
        ExecutorService executorService = Executors.newFixedThreadPool(MAX_EXECUTORS);
        try {
            JSONObject params = new JSONObject(request.getParameter("params"));
            String password = null;
            String emailId = null;
            String description = null;
            boolean isADUser = true;
            Long roleId = null;
            // Unlike addTechnician, the mere presence of PASSWORD marks the technician as a local
            // (non-AD) user; AUTH_TYPE is not read here.
            if (params.has("PASSWORD")) { //no i18n
                isADUser = false;
                password = params.optString("PASSWORD"); //no i18n
            }
            if (params.has("EMAIL_ID")) { //no i18n
                emailId = params.optString("EMAIL_ID"); //no i18n
            }
            if (params.has("DESCRIPTION")) { //no i18n
                description = params.optString("DESCRIPTION"); //no i18n
            }
            // Optional here. Without it, roleId stays null and is passed on as null to
            // postAPIHandling.
            if (params.has("SELECTED_ROLES")) {
                roleId = Long.parseLong(params.getString("SELECTED_ROLES"));
            }
            HashMap productDelegationDetails = new HashMap();
            // Collects the ids of products with a DELETE operation. postAPIHandling removes the
            // technician locally from these only when the array is non-empty.
            JSONArray productsArray = new JSONArray();
            ArrayList failedProductsList = new ArrayList();
            JSONArray userDetails = params.getJSONArray("userDetails");
            JSONArray productTechnicianDetails = params.getJSONArray("productDelegations"); //no i18n
            JSONObject responseJSON = new JSONObject();
            for (int i = 0; i < productTechnicianDetails.length(); i++) {
                JSONObject details = productTechnicianDetails.getJSONObject(i);
                Long productId = details.getLong("PRODUCT_ID"); //no i18n
                String productName = details.getString("PRODUCT_NAME"); //no i18n
                // optJSONObject gives null for a missing key. DELETE entries can omit roles and
                // delegations, while ADD and UPDATE pass both to setApiProperties, which iterates
                // their keys.
                JSONObject roleDetails = details.optJSONObject("roles"); //no i18n
                JSONObject delegationDetails = details.optJSONObject("delegations"); //no i18n
                boolean isAllDelegationSelected = details.optBoolean("IS_ALL_DELEGATION_SELECTED");
                // Defaults to UPDATE. A value other than ADD, DELETE or UPDATE matches no case, so
                // that product gets no call.
                String operation = details.optString("OPERATION", "UPDATE");
                Properties apiProperties;
                switch (operation) {
                    case "ADD":
                        apiProperties = new Properties();
                        setApiProperties(apiProperties, userDetails, productId, roleDetails, delegationDetails, productDelegationDetails, isAllDelegationSelected, isADUser, password, emailId, locale);
                        handleTechnicianApi(executorService, productId, productName, apiProperties, "ADD_CENTRALISED_TECHNICIAN", userDetails, responseJSON, productDelegationDetails, failedProductsList, resourceBundle);
                        break;
                    case "DELETE":
                        apiProperties = new Properties();
                        // A removal sends only the user list, without roles or delegations.
                        apiProperties.put("userDetails", URLEncoder.encode(userDetails.toString()));
                        productsArray.put(productId);
                        handleTechnicianApi(executorService, productId, productName, apiProperties, "DELETE_CENTRALISED_TECHNICIAN", userDetails, responseJSON, productDelegationDetails, failedProductsList, resourceBundle);
                        break;
                    case "UPDATE":
                        apiProperties = new Properties();
                        setApiProperties(apiProperties, userDetails, productId, roleDetails, delegationDetails, productDelegationDetails, isAllDelegationSelected, isADUser, password, emailId, locale);
                        handleTechnicianApi(executorService, productId, productName, apiProperties, "UPDATE_CENTRALISED_TECHNICIAN", userDetails, responseJSON, productDelegationDetails, failedProductsList, resourceBundle);
                        break;
                }
            }
            executorService.shutdown();
            // Waits at most 300000 ms (five minutes). The boolean result is not checked, so
            // postAPIHandling runs next in either case.
            executorService.awaitTermination(5 * 60000, TimeUnit.MILLISECONDS);
            // Must follow the wait. It reads the failedUserDetails entries that handleApiResponse
            // writes into the userDetails objects, and the productDelegationDetails that callbacks
            // pruned.
            postAPIHandling(userDetails, productDelegationDetails, productsArray, failedProductsList, roleId, password, emailId, description);
            // "ROWS" exists only if setErrorResponse ran for some product or user. In that case
            // the status is 7425 and the user-to-product error map is flattened by
            // formatClientErrorResponse and returned in detail.
            if (responseJSON.has("ROWS")) { //no i18n
                TechnicianUtil.formatClientErrorResponse(responseJSON);
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7425)); //no i18n
                responseBuilder.setCustomStatusMsg(resourceBundle.getString("ads.centralised_technician.update_error")); //No i18n
                responseBuilder.addKeyPair("STATUS_MSG_DETAILED", responseJSON); //No i18n
            } else {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
            }
        } catch (JSONException e) { //No i18n
            logger.log(Level.SEVERE, "JSON Exception in modify technician", e); //No i18n
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(9002)); //no i18n
        } catch (PasswordException e) { //No i18n
            logger.log(Level.SEVERE, "Password Exception in modify technician", e); //No i18n
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(9002)); //no i18n
        } catch (DataAccessException e) { //No i18n
            logger.log(Level.SEVERE, "Data access Exception in modify technician", e); //No i18n
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(9002)); //no i18n
        } catch (InterruptedException e) {
            logger.log(Level.SEVERE, "Exception in modify technician", e); //No i18N
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(9002)); //no i18n
        } finally {
            executorService.shutdown();
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    /**
     * Method to delete the technicians
     *
     * @param request  servlet request
     * @param response servlet response
     * @return null
     * @throws Exception while deleting the technician
     */
    public String deleteTechnicians(HttpServletRequest request, HttpServletResponse response) throws Exception {
        ResponseBuilder responseBuilder = new ResponseBuilder();
        ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        Locale locale = requestHandler.getLocale();
        ADSResourceBundle resourceBundle = I18N.getInstance().getBundle(locale);
        JSONObject responseJSON = new JSONObject();
        ExecutorService executorService = Executors.newFixedThreadPool(MAX_EXECUTORS);
        try {
            ArrayList failedProductsList = new ArrayList();
            JSONObject params = new JSONObject(request.getParameter("params"));
            // isActionAllowed gets the ids and the builder. When it returns false, nothing else
            // runs and the builder is written as it stands.
            Long[] technicianIDs = JSONUtil.toLongArray(params.getJSONArray("TECHNICIAN_IDS"));
            if (TechnicianUtil.isActionAllowed(technicianIDs, responseBuilder)) {
                // Starts as every requested id. Ids found in the joined rows are removed, so what
                // remains are technicians with no product mapping, which are passed to the local
                // delete.
                HashSet<Long> technicianIDSet = new HashSet(Arrays.asList(technicianIDs));
                // Joins login rows to their product mappings and on to the products, limited to
                // the requested user ids, so each product row leads to the technicians mapped to
                // it.
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AaaLogin"));
                selectQuery.addJoin(new Join("AaaLogin", "ADSTechnicianVsProducts", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1));
                selectQuery.addJoin(new Join("ADSTechnicianVsProducts", "ADSProducts", new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, 1));
                selectQuery.setCriteria(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), technicianIDs, 8));
                selectQuery.addSelectColumn(Column.getColumn(null, "*"));
                DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
                Iterator iterator = dataObject.getRows("ADSProducts");
                JSONArray userDetails = new JSONArray();
                HashMap<String, HashSet> userNameVsProductSet = new HashMap();
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    Long productId = (Long) row.get("PRODUCT_ID"); //no i18n
                    String productName = (String) row.get("PRODUCT_NAME"); //no i18n
                    JSONArray productUserDetails = new JSONArray();
                    // Narrows the result to the rows related to this product, so the inner loop
                    // sees only the technicians mapped to it.
                    Iterator technicianIterator = dataObject.getDataObject(dataObject.getTableNames(), row).getRows("AaaLogin");
                    while (technicianIterator.hasNext()) {
                        Row technicianRow = (Row) technicianIterator.next();
                        String loginName = (String) technicianRow.get("NAME"); //no i18n
                        String domainName = (String) technicianRow.get("DOMAINNAME"); //no i18n
                        Long userId = (Long) technicianRow.get("USER_ID"); //no i18n
                        technicianIDSet.remove(userId);
                        // Keyed by login name alone. For example, technician "a" mapped to
                        // products 1 and 2 ends as {a: {1, 2}}, and equal names from different
                        // domains share one set.
                        if (userNameVsProductSet.containsKey(loginName)) {
                            userNameVsProductSet.get(loginName).add(productId);
                        } else {
                            HashSet productSet = new HashSet();
                            productSet.add(productId);
                            userNameVsProductSet.put(loginName, productSet);
                        }
                        // Adds the technician to both the combined userDetails (used for error
                        // labels and the local delete) and the per-product list sent in this
                        // product's call.
                        TechnicianUtil.updateUserDetailsObjects(loginName, domainName, userDetails, productUserDetails);
                    }
                    Properties apiProperties = new Properties();
                    // Each product's request carries only its own technicians, JSON-serialized and
                    // URL-encoded.
                    apiProperties.put("userDetails", URLEncoder.encode(productUserDetails.toString()));
                    // No delegation map exists for a removal, so null is passed; handleApiResponse
                    // checks for null before pruning.
                    handleTechnicianApi(executorService, productId, productName, apiProperties, "DELETE_CENTRALISED_TECHNICIAN", userDetails, responseJSON, null, failedProductsList, resourceBundle);
                }
                executorService.shutdown();
                executorService.awaitTermination(5 * 60000, TimeUnit.MILLISECONDS);
                if (responseJSON.has("ROWS")) { //no i18n
                    TechnicianUtil.formatClientErrorResponse(responseJSON);
                    responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7425)); //no i18n
                    responseBuilder.setCustomStatusMsg(resourceBundle.getString("ads.centralised_technician.deletion_error")); //No i18n
                    responseBuilder.addKeyPair("STATUS_MSG_DETAILED", responseJSON); //No i18n
                } else {
                    responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
                }
                // The local delete runs whether or not remote errors were recorded. It receives
                // the per-user product sets and the unmapped ids, with TRUE where postAPIHandling
                // passes FALSE.
                TechnicianHandler.deleteCentralisedTechnician(userDetails, userNameVsProductSet, technicianIDSet.toArray(), null, failedProductsList, Boolean.TRUE);
            }
        } catch (JSONException e) { //No i18n
            logger.log(Level.SEVERE, "JSON Exception in delete technician", e); //No i18N
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(9002)); //no i18n
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in delete technician", e); //No i18N
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(9002)); //no i18n
        } finally {
            executorService.shutdown();
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    /**
     * Method to enable/disable the technicians
     *
     * @param request  servlet request
     * @param response servlet response
     * @return null
     * @throws Exception while enable or disable technician
     */
    public String enableDisableTechnicians(HttpServletRequest request, HttpServletResponse response) throws Exception {
        ResponseBuilder responseBuilder = new ResponseBuilder();
        ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        // Unlike the other write handlers, no JSON content type is set before writing.
        Locale locale = requestHandler.getLocale();
        ADSResourceBundle resourceBundle = I18N.getInstance().getBundle(locale);
        ExecutorService executorService = Executors.newFixedThreadPool(MAX_EXECUTORS);
        try {
            JSONObject responseJSON = new JSONObject();
            ArrayList failedProductsList = new ArrayList();
            JSONObject params = new JSONObject(request.getParameter("params"));
            JSONArray technicianIDs = params.getJSONArray("TECHNICIAN_IDS");
            Long[] technicianIdArray = JSONUtil.toLongArray(technicianIDs);
            if (TechnicianUtil.isActionAllowed(technicianIdArray, responseBuilder)) {
                Long selectedProductId = null;
                if (params.has("PRODUCT_ID")) { //no i18n
                    // When PRODUCT_ID is given, every other product row is skipped by the check
                    // inside the loop, so only that product is called.
                    selectedProductId = params.optLong("PRODUCT_ID");
                }
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSProducts"));
                selectQuery.addJoin(new Join("ADSProducts", "ADSTechnicianVsProducts", new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, 1));
                selectQuery.addJoin(new Join("ADSTechnicianVsProducts", "ADSTechnicianVsDelegations", new String[]{"TECHNICIAN_ID"}, new String[]{"TECHNICIAN_ID"}, 1));
                selectQuery.addJoin(new Join("ADSTechnicianVsProducts", "AaaLogin", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1));
                selectQuery.setCriteria(new Criteria(Column.getColumn("ADSTechnicianVsProducts", "USER_ID"), JSONUtil.toLongArray(technicianIDs), 8));
                selectQuery.addSelectColumn(Column.getColumn(null, "*"));
                DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
                Iterator iterator = dataObject.getRows("ADSProducts");
                JSONArray userDetails = new JSONArray();
                // If no product row matched and the request itself lists users, those users are
                // used as given and no remote call is made; only the local status update below
                // happens.
                if (!iterator.hasNext() && !params.getJSONArray("userDetails").isEmpty()) {
                    userDetails = params.getJSONArray("userDetails");
                } else {
                    while (iterator.hasNext()) {
                        Row row = (Row) iterator.next();
                        Long productId = (Long) row.get("PRODUCT_ID"); //no i18n
                        String productName = (String) row.get("PRODUCT_NAME"); //no i18n
                        if (selectedProductId != null && !selectedProductId.equals(productId)) {
                            continue;
                        }
                        JSONArray productUserDetails = new JSONArray();
                        // As in deleteTechnicians, narrowing to the product row limits the inner
                        // loop to technicians mapped to that product.
                        Iterator technicianIterator = dataObject.getDataObject(dataObject.getTableNames(), row).getRows("AaaLogin");
                        while (technicianIterator.hasNext()) {
                            Row technicianRow = (Row) technicianIterator.next();
                            String loginName = (String) technicianRow.get("NAME"); //no i18n
                            String domainName = (String) technicianRow.get("DOMAINNAME"); //no i18n
                            TechnicianUtil.updateUserDetailsObjects(loginName, domainName, userDetails, productUserDetails);
                        }
                        Properties apiProperties = new Properties();
                        apiProperties.put("userDetails", URLEncoder.encode(productUserDetails.toString()));
                        // Maps true to "enable" and false to "disable"; without IS_ENABLED the
                        // call carries no action property.
                        if (params.has("IS_ENABLED")) { //no i18n
                            apiProperties.put("action", params.getBoolean("IS_ENABLED") ? "enable" : "disable"); //No  i18n
                        }
                        handleTechnicianApi(executorService, productId, productName, apiProperties, "ENABLE_DISABLE_CENTRALISED_TECHNICIAN", userDetails, responseJSON, null, failedProductsList, resourceBundle);
                    }
                }

                executorService.shutdown();
                executorService.awaitTermination(5 * 60000, TimeUnit.MILLISECONDS);
                if (responseJSON.has("ROWS")) { //no i18n
                    TechnicianUtil.formatClientErrorResponse(responseJSON);
                    responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7425)); //no i18n
                    responseBuilder.setCustomStatusMsg(params.getBoolean("IS_ENABLED") ? resourceBundle.getString("ads.centralised_technician.enable_error") : resourceBundle.getString("ads.centralised_technician.disable_error"));   //No i18n
                    responseBuilder.addKeyPair("STATUS_MSG_DETAILED", responseJSON); //No i18n
                } else {
                    responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
                }
                // The local status is ACTIVE or DISABLED. Whether any remote error was recorded is
                // passed along too, together with the optional product id.
                String action = params.getBoolean("IS_ENABLED") ? "ACTIVE" : "DISABLED";
                TechnicianHandler.updateCentralisedTechnicianStatus(action, selectedProductId, technicianIdArray, responseJSON.has("ROWS"), userDetails, failedProductsList);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception occured while enable/disable technician", e);
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(9002)); //no i18n
        } finally {
            executorService.shutdown();
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    /**
     * Method to handle the api response
     *
     * @param productId             id of the product
     * @param productName           name of the product
     * @param apiResponse           api response to be handled
     * @param userList              technician details
     * @param productDelegationDetails delegation details of the product
     * @param responseJSON  response information
     * @param failedProductsArray failed product list
     * @param resourceBundle resource bundle for locale information
     */
    private synchronized void handleApiResponse(Long productId, String productName, JSONObject apiResponse, JSONArray userList, HashMap productDelegationDetails, JSONObject responseJSON, ArrayList failedProductsArray, ADSResourceBundle resourceBundle) {
        // Synchronized on the singleton because callbacks from many pool threads write into plain
        // HashMap, ArrayList, HashSet and JSON objects shared with the request thread. The lock
        // makes those writes happen one at a time.
        try {
            // && binds tighter than ||. A non-null response counts as reached when it has MESSAGE
            // and no ERROR_CODE, or when STATUS is SUCCESS. For example, {STATUS:"SUCCESS"} and
            // {MESSAGE:[...]} enter here, while {ERROR_CODE:"E", MESSAGE:"m"} and a null response
            // go to the else branch.
            if (apiResponse != null && (!apiResponse.has("ERROR_CODE") && apiResponse.has("MESSAGE") || apiResponse.optString("STATUS").equals("SUCCESS"))) { //No i18n
                // Per-user errors are read only when STATUS is not SUCCESS. MESSAGE must then be
                // an array of {domainName, MESSAGE:[{userName, MESSAGE, ERROR_CODE}]}; any other
                // shape throws and ends in the catch, which fails the whole product.
                if (apiResponse.has("MESSAGE") && !apiResponse.optString("STATUS").equals("SUCCESS") && apiResponse.has("MESSAGE")) { //No i18n
                    JSONArray ErrorMessageArray = apiResponse.optJSONArray("MESSAGE"); //No i18n
                    for (int k = 0; k < ErrorMessageArray.length(); k++) {
                        JSONObject errorJSON = ErrorMessageArray.getJSONObject(k);
                        String domainName = errorJSON.optString("domainName"); //No i18n
                        JSONArray userErrorMessageArray = errorJSON.optJSONArray("MESSAGE"); //No i18n
                        // Finds the request's userDetails entry for the domain and edits it in
                        // place. postAPIHandling later reads the failedUserDetails array written
                        // here.
                        JSONObject userDetails = JSONUtil.getJSONObject(userList, "domainName", domainName); //No i18n
                        JSONArray failedUserDetailsArray = userDetails.optJSONArray("failedUserDetails"); //No i18n
                        // A fresh details array is used for a user seen for the first time; for a
                        // known user it is replaced by that user's existing array.
                        JSONArray failedproductDetailsArray = new JSONArray();
                        if (failedUserDetailsArray == null) {
                            failedUserDetailsArray = new JSONArray();
                            userDetails.put("failedUserDetails", failedUserDetailsArray); //no i18n
                        }
                        for (int i = 0; i < userErrorMessageArray.length(); i++) {
                            JSONObject userJSON = userErrorMessageArray.getJSONObject(i);
                            JSONObject failedstatus = new JSONObject();
                            String userName = userJSON.optString("userName"); //No i18n
                            JSONObject failedUserObject = JSONUtil.getJSONObject(failedUserDetailsArray, "userName", userName); //No i18n
                            HashSet failedProductsList;
                            if (failedUserObject == null) {
                                failedUserObject = new JSONObject();
                                failedUserObject.put("userName", userName); //No i18n
                                failedUserObject.put("details", failedproductDetailsArray); //No i18n
                                failedProductsList = new HashSet();
                                // stored as the set itself so it can be read back and updated later
                                failedUserObject.put("failedProductList", (Object) failedProductsList); //No i18n
                                failedUserDetailsArray.put(failedUserObject);
                            } else {
                                failedproductDetailsArray = failedUserObject.optJSONArray("details"); //No i18n
                                failedProductsList = (HashSet) failedUserObject.opt("failedProductList"); //No i18n
                            }
                            failedstatus.put("PRODUCT_ID", productId); //No i18n
                            failedstatus.put("MESSAGE", userJSON.optString("MESSAGE")); //No i18n
                            // Collects every product that failed for this user. For example, user
                            // "a" failing in products 3 and 4 ends with {3, 4}, which
                            // postAPIHandling passes to addOrUpdateTechnician.
                            failedProductsList.add(productId);
                            // Falls back to code HDT003 when the per-user entry has none;
                            // getErrorMessage turns the code and raw message into the text shown.
                            String errorCode = userJSON.optString("ERROR_CODE", "HDT003"); //No i18n
                            String errorMessage = userJSON.optString("MESSAGE", null); //No i18n
                            errorMessage = TechnicianUtil.getErrorMessage(errorCode, errorMessage, resourceBundle);
                            // Errors are keyed by the display name from CommonUtil, not by the
                            // productName passed in.
                            setErrorResponse(responseJSON, CommonUtil.getProductDisplayName(productId), userName, errorMessage);
                            failedproductDetailsArray.put(failedstatus);
                        }
                    }
                }
            } else {
                // The whole product failed. Its id joins the failed list and leaves
                // productDelegationDetails, so the local save does not record roles or delegations
                // for it.
                failedProductsArray.add(productId);
                if (productDelegationDetails != null) {
                    productDelegationDetails.remove(productId);
                }
                // The connection error text applies when there was no response at all. Otherwise
                // the response's own code and message are passed through getErrorMessage.
                String errorMessage = resourceBundle.getString("ads.centralised_technician.connection_error"); //No i18n
                if (apiResponse != null) {
                    String errorCode = apiResponse.optString("ERROR_CODE", "HDT003"); //No i18n
                    errorMessage = apiResponse.optString("MESSAGE", null); //No i18n
                    errorMessage = TechnicianUtil.getErrorMessage(errorCode, errorMessage, resourceBundle);
                }
                // The row is labelled with the generic all-technicians text unless the request has
                // exactly one domain entry with exactly one user. For example, [{userList:["a"]}]
                // gives "a", while ["a","b"] keeps the generic text.
                String userName = resourceBundle.getString("ads.centralised_technician.error.all_technician_message");
                if (userList.length() == 1 && userList.getJSONObject(0).getJSONArray("userList").length() == 1) { //No i18n
                    userName = userList.getJSONObject(0).getJSONArray("userList").getString(0);
                }
                setErrorResponse(responseJSON, CommonUtil.getProductDisplayName(productId), userName, errorMessage);
            }
        } catch (Exception e) {
            // Any exception while parsing the response, such as an unexpected MESSAGE shape, is
            // treated as a whole-product connection failure.
            failedProductsArray.add(productId);
            if (productDelegationDetails != null) {
                productDelegationDetails.remove(productId);
            }
            setErrorResponse(responseJSON, CommonUtil.getProductDisplayName(productId), resourceBundle.getString("ads.centralised_technician.error.all_technician_message"), resourceBundle.getString("ads.centralised_technician.connection_error"));
        }

    }

    /**
     * Method to set the error response
     *
     * @param response  response information
     * @param productName name of the product
     * @param userName name of the user
     * @param errorMessage error message
     */
    public void setErrorResponse(JSONObject response, String productName, String userName, String errorMessage) {
        // "ROWS" holds a plain HashMap of user to (product to message), stored as a raw object in
        // the JSON and read back by cast. Calls (a, P1, m1) then (a, P2, m2) give {a: {P1: m1, P2:
        // m2}}, and a repeated user and product pair keeps the later message.
        try {
            HashMap<String, HashMap<String, String>> errorStatusMap;
            if (response.has("ROWS")) { //no i18n
                errorStatusMap = (HashMap) response.get("ROWS"); //no i18n
            } else {
                errorStatusMap = new HashMap();
                response.put("ROWS", errorStatusMap);
            }
            // Not synchronized itself; within this class it is reached from handleApiResponse,
            // which holds the instance lock.
            if (errorStatusMap.containsKey(userName)) {
                errorStatusMap.get(userName).put(productName, errorMessage);
            } else {
                HashMap map = new HashMap();
                map.put(productName, errorMessage);
                errorStatusMap.put(userName, map);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception occured while setting error message", e); //No i18n
        }
    }

    /**
     * Method to call api
     *
     * @param executorService  executor service
     * @param productId id of the product
     * @param productName name of the product
     * @param apiProperties api properties
     * @param apiName name of the api
     * @param userDetails user details
     * @param responseJSON response information
     * @param productDelegationDetails delegation details of the product
     * @param failedProductsList list of failed product
     * @param resourceBundle resource bundle for locale information
     * @throws JSONException while constructing json object
     */

    private void handleTechnicianApi(ExecutorService executorService, Long productId, String productName, Properties apiProperties, String apiName, JSONArray userDetails, JSONObject responseJSON, HashMap productDelegationDetails, ArrayList failedProductsList, ADSResourceBundle resourceBundle) throws JSONException {

        // the caller's credential is handed to the worker thread
        Credential credential = AuthUtil.getUserCredential();

        try {
            // execute returns at once and the request thread moves on to the next product. Inside
            // run, both a normal response and any exception, including a null response failing at
            // toString, end in exactly one handleApiResponse call.
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    RestAPI api = new RestAPI();
                    try {
                        // Sets the captured credential on the pool thread before the remote call.
                        // The pool belongs to a single request, so its threads only ever run that
                        // request's tasks.
                        AuthUtil.setUserCredential(credential);
                        api.execute(productId, apiName, apiProperties);
                        JSONObject apiResponseJSON = api.getResponseJSON();
                        // Logs the full response of each product call at INFO level.
                        logger.log(Level.INFO, "Technician Api called for product {0} apiName {1} \n\n response {2} ", new Object[]{productName, apiName, apiResponseJSON.toString()});
                        handleApiResponse(productId, productName, apiResponseJSON, userDetails, productDelegationDetails, responseJSON, failedProductsList, resourceBundle);
                    } catch (Exception e) {
                        handleApiResponse(productId, productName, null, userDetails, productDelegationDetails, responseJSON, failedProductsList, resourceBundle);
                    }
                }
            });
        } catch (Exception e) {
            // execute throws when the pool no longer accepts tasks, for example after shutdown;
            // that product is then reported as failed with no response.
            handleApiResponse(productId, productName, null, userDetails, productDelegationDetails, responseJSON, failedProductsList, resourceBundle);
        }
    }

    /**
     * Method to set properties for api call
     *
     * @param apiProperties api properties
     * @param userDetails user details
     * @param productId id of the product
     * @param roleDetails for the products
     * @param delegationDetails delegation details of the product
     * @param productDelegationDetails   delegation details of the product
     * @param isAllDelegationSelected delegation details
     * @param isADUser  flag to check whether the is AD user or not
     * @param password password for the technician
     * @param emailId email id of the technician
     * @param locale locale
     * @throws JSONException while constructing or parsing the JSON array
     * @throws DataAccessException while getting the persistence data
     */
    private void setApiProperties(Properties apiProperties, JSONArray userDetails, Long productId, JSONObject roleDetails, JSONObject delegationDetails, HashMap productDelegationDetails, boolean isAllDelegationSelected, boolean isADUser, String password, String emailId, Locale locale) throws JSONException, DataAccessException {
        // roleDetails maps role id strings to role names. For example, {"5":"Admin","7":"Viewer"}
        // gives roleIds {5, 7} and roleNames ["Admin","Viewer"].
        Iterator roleIterator = roleDetails.keys();
        HashSet<Long> roleIds = new HashSet();
        JSONArray roleNames = new JSONArray();
        // True when the product supports select-all and the client chose it. The role loop below
        // also sets it when any chosen role name equals the product's all-delegation role, so the
        // roles must be read before the delegations.
        boolean isSelectAllDelegation = TechnicianUtil.isSelectAllDelegationTypeProduct(productId) && isAllDelegationSelected;
        String allDelegationRoleName = TechnicianUtil.getAllDelegationRoleName(productId);
        while (roleIterator.hasNext()) {
            String id = (String) roleIterator.next();
            roleIds.add(Long.valueOf(id));
            String roleName = (String) roleDetails.get(id);
            if (roleName.equals(allDelegationRoleName)) {
                isSelectAllDelegation = true;
            }
            roleNames.put(roleName);
        }
        // While isSelectAllDelegation is true, delegationIds stays empty, but the role mapping for
        // each delegation is still collected.
        HashSet<Long> delegationIds = new HashSet();
        HashMap delegationroleMapping = new HashMap();
        JSONArray delegationEntry = new JSONArray();
        Iterator delegationIterator = delegationDetails.keys();
        while (delegationIterator.hasNext()) {
            String delegationType = (String) delegationIterator.next();
            // Each delegation type key maps to an array of {id, delegatedRoles?} objects whose id
            // is a numeric string.
            delegationEntry = delegationDetails.getJSONArray(delegationType);
            for (int i = 0; i < delegationEntry.length(); i++) {
                JSONObject delegationJSON = delegationEntry.getJSONObject(i);
                Long delegationId = Long.parseLong(delegationJSON.getString("id"));
                if (!isSelectAllDelegation) {
                    delegationIds.add(delegationId);
                }
                // Resolves each delegated role id to its name through roleDetails and writes
                // delegatedRoleNames into the delegation object in place. For example,
                // delegatedRoles ["5"] becomes delegatedRoleNames ["Admin"] and the mapping {id:
                // {5}}; an id missing from roleDetails throws JSONException.
                if (delegationJSON.has("delegatedRoles")) { //No i18n
                    JSONArray delegatedRoles = delegationJSON.getJSONArray("delegatedRoles");
                    JSONArray delegatedroleNames = new JSONArray();
                    HashSet<Long> delegatedroleIds = new HashSet();
                    for (int k = 0; k < delegatedRoles.length(); k++) {
                        Long roleId = Long.parseLong(delegatedRoles.getString(k));
                        delegatedroleNames.put(roleDetails.get(delegatedRoles.getString(k)));
                        delegatedroleIds.add(roleId);
                    }
                    delegationJSON.put("delegatedRoleNames", delegatedroleNames);
                    delegationroleMapping.put(delegationId, delegatedroleIds);
                }
            }
        }
        // Serialized after the loop so the payload includes the delegatedRoleNames added above.
        apiProperties.put("delegations", URLEncoder.encode(delegationDetails.toString()));
        apiProperties.put("roles", URLEncoder.encode(roleNames.toString()));
        apiProperties.put("userDetails", URLEncoder.encode(userDetails.toString()));
        // Stored as a Locale object, unlike the other values, which are URL-encoded strings.
        apiProperties.put("locale", locale);
        // Password and email go to the product only for local accounts; emailId is optional.
        if (!isADUser) {
            apiProperties.put("PASSWORD", URLEncoder.encode(password)); //No i18n
            if (emailId != null) {
                apiProperties.put("emailId", URLEncoder.encode(emailId)); //No i18n
            }
        }
        // The value stored for the product has the form {roles: Set of Long, delegations: Set of
        // Long, roleVsdelegationmap: delegation id to Set of Long}, later read by
        // TechnicianHandler.
        HashMap delegationroleDetails = new HashMap();
        delegationroleDetails.put("roles", roleIds);
        delegationroleDetails.put("delegations", delegationIds);
        delegationroleDetails.put("roleVsdelegationmap", delegationroleMapping);
        // Earlier products' callbacks may be removing entries from this map on pool threads while
        // holding the same monitor, so the put takes the lock too.
        synchronized (this) {
            productDelegationDetails.put(productId, delegationroleDetails);
        }
    }

    /**
     * Method to link technicians to their authorised role in parent platform
     *
     * @param userDetails user details
     * @param productDelegationDetails product delegation details
     * @param productsArray products in which the centralised technicians should be deleted
     * @param failedProductsList products list in which the call to the product fails
     * @param authorisedRoleId role id of the authorized role
     * @param password password for the technician
     * @param emailId emailid of the technician
     * @param description description for the technician
     * @throws JSONException while constructing or parsing JSON object
     * @throws PasswordException while adding or updating the technician
     * @throws DataAccessException while getting the data from persistence
     */

    public void postAPIHandling(JSONArray userDetails, HashMap productDelegationDetails, JSONArray productsArray, ArrayList failedProductsList, Long authorisedRoleId, String password, String emailId, String description) throws JSONException, PasswordException, DataAccessException {
        // For each domain entry and each user in it, looks up the per-user failures that
        // handleApiResponse recorded. The set is null when the user had none, and every listed
        // user is saved even if all products failed.
        for (int i = 0; i < userDetails.length(); i++) {
            JSONObject userObject = userDetails.optJSONObject(i);
            String domainName = userObject.optString("domainName");
            JSONArray userList = userObject.optJSONArray("userList");
            ArrayList failedProductList = (ArrayList) userObject.opt("failedProductList");
            for (int j = 0; j < userList.length(); j++) {
                String userName = userList.getString(j);
                JSONArray failedProductsArray = userObject.optJSONArray("failedUserDetails");
                JSONObject failedDetails = JSONUtil.getJSONObject(failedProductsArray, "userName", userName);
                HashSet failedProductsSet = failedDetails == null ? null : (HashSet) failedDetails.opt("failedProductList");
                TechnicianHandler.addOrUpdateTechnician(userName, domainName, productDelegationDetails, failedProductsSet, authorisedRoleId, password, emailId, description);
            }
        }
        // A local delete runs only when at least one product had a DELETE operation.
        if (productsArray.length() > 0) {
            TechnicianHandler.deleteCentralisedTechnician(userDetails, null, null, productsArray, failedProductsList, Boolean.FALSE);
        }
    }

    /**
     * Method to get technician details for the delegated technician type
     *
     * @param request servlet request
     * @param response servlet response
     * @return null
     */
    public String getTechnicianDetails(HttpServletRequest request, HttpServletResponse response) {
        // Declared outside the try block, and the builder keeps references to the arrays. Products
        // added to these arrays after addKeyPair still appear in the written response.
        JSONArray productDelegations = new JSONArray();
        try {
            boolean isEditRequest = false;
            ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
            ResponseBuilder responseBuilder = new ResponseBuilder();
            ADSResourceBundle resourceBundle = I18N.getInstance().getBundle(requestHandler.getLocale());
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
            requestHandler.setContentType(ResponseType.APPLICATIONJSON);
            // Every role row becomes {key, value}; the value is the localized name unless the
            // bundle lookup gives null.
            DataObject dataObject = CommonUtil.getPersistence().get("AaaRole", (Criteria) null); //No i18n
            Iterator iterator = dataObject.getRows("AaaRole"); //No i18n
            JSONArray rolesList = new JSONArray();
            responseBuilder.addKeyPair("roles", rolesList); //No i18n
            while (iterator.hasNext()) {
                JSONObject roleJSON = new JSONObject();
                Row row = (Row) iterator.next();
                rolesList.put(roleJSON);
                roleJSON.put("key", row.get("ROLE_ID").toString()); //No i18n
                String role = (String) row.get("NAME");
                String i18role = resourceBundle.getString("ads.delegation." + role); //No i18n
                roleJSON.put("value", (i18role != null) ? i18role : role); //No i18n
            }
            // Domain rows become {ID, VALUE} pairs for the domain selector.
            dataObject = CommonUtil.getPersistence().get(ADSDomainHandler.tableName, (Criteria) null); //no i18n
            iterator = dataObject.getRows(ADSDomainHandler.tableName); //No i18n
            JSONArray domainList = new JSONArray();
            responseBuilder.addKeyPair("domainList", domainList); //No i18n
            while (iterator.hasNext()) {
                JSONObject domainJSON = new JSONObject();
                domainList.put(domainJSON);
                Row row = (Row) iterator.next();
                domainJSON.put("ID", row.get("DOMAIN_ID").toString()); //No i18n
                domainJSON.put("VALUE", row.get("DOMAIN_NAME")); //No i18n
            }
            responseBuilder.addKeyPair("productDelegations", productDelegations);
            responseBuilder.addKeyPair("AD_USER_SELECTION_LIMIT", TechnicianUtil.getTechnicianAddLimit());
            // A single query loads products together with their details, component roles, feature
            // versions, delegations, delegation types and limited role mappings. The loop below
            // then filters it in memory by product id.
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSProducts")); //NO I18N
            selectQuery.addJoin(new Join("ADSProducts", "ADSProductDetails", new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, 1));
            selectQuery.addJoin(new Join("ADSProducts", "ADSComponentRolesVsProducts", new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, 1));
            selectQuery.addJoin(new Join("ADSProducts", "ADSFeatureVersions", new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, 1));
            selectQuery.addJoin(new Join("ADSComponentRolesVsProducts", "ADSComponentRoles", new String[]{"COMPONENT_ROLE_ID"}, new String[]{"COMPONENT_ROLE_ID"}, 1));
            selectQuery.addJoin(new Join("ADSProducts", "ADSTechnicianDelegationVsProducts", new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, 1));
            selectQuery.addJoin(new Join("ADSProducts", "ADSProductVsLimitedRoleMappings", new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, 1));
            selectQuery.addJoin(new Join("ADSTechnicianDelegationVsProducts", "ADSTechnicianDelegations", new String[]{"DELEGATION_ID"}, new String[]{"DELEGATION_ID"}, 1));
            selectQuery.addJoin(new Join("ADSProducts", "ADSDelegationTypeVsProducts", new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, 1));
            selectQuery.addJoin(new Join("ADSDelegationTypeVsProducts", "ADSDelegationTypes", new String[]{"DELEGATION_TYPE_ID"}, new String[]{"DELEGATION_TYPE_ID"}, 1));

            // Keeps this installation's own product through the first criterion, or any product
            // with a CENTRALISED_TECHNICIAN_MANAGEMENT feature row through the second, combined
            // with OR.
            Criteria productcriteria = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_ID"), CommonUtil.getProductId(), 1);
            Criteria featurecriteria = new Criteria(Column.getColumn("ADSFeatureVersions", "FEATURE_NAME"), "CENTRALISED_TECHNICIAN_MANAGEMENT", 0); //no i18n
            selectQuery.setCriteria(DBUtil.orCriteria(productcriteria, featurecriteria));
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            dataObject = CommonUtil.getPersistence().get(selectQuery);
            DataObject technicianDataObject = null;
            // Edit mode, selected by the presence of params, loads the stored technician and
            // returns its email, description, role, user name and auth type.
            if (request.getParameter("params") != null) {
                isEditRequest = true;
                JSONObject params = new JSONObject(request.getParameter("params"));
                technicianDataObject = TechnicianUtil.getTechnicianDataObject(params.optLong("TECHNICIAN_ID"));
                Row aaauserRow = technicianDataObject.getFirstRow("AaaUser");
                Row aaaLoginRow = technicianDataObject.getFirstRow("AaaLogin");
                if (technicianDataObject.containsTable("AaaContactInfo")) {
                    Row aaaAcontactinfoRow = technicianDataObject.getFirstRow("AaaContactInfo");
                    responseBuilder.addKeyPair("EMAIL_ID", aaaAcontactinfoRow.get("EMAILID"));
                }
                Row aaaAccountAuthorisedRow = technicianDataObject.getFirstRow("AaaAuthorizedRole");
                responseBuilder.addKeyPair("DESCRIPTION", aaauserRow.get("DESCRIPTION"));
                responseBuilder.addKeyPair("SELECTED_ROLES", aaaAccountAuthorisedRow.get("ROLE_ID").toString());
                // The auth type is derived from whether the login's domain equals the
                // application's domain name. A domain name is sent only for directory users.
                responseBuilder.addKeyPair("AUTH_TYPE", aaaLoginRow.get("DOMAINNAME").equals(CommonUtil.getApplicationDomainName()) ? "PRODUCT_AUTHENTICATION" : "AD_AUTHENTICATION");
                responseBuilder.addKeyPair("USERNAME", aaaLoginRow.get("NAME"));
                if (!aaaLoginRow.get("DOMAINNAME").equals(CommonUtil.getApplicationDomainName())) {
                    responseBuilder.addKeyPair("DOMAIN_NAME", aaaLoginRow.get("DOMAINNAME"));
                }
            }

            iterator = dataObject.getRows("ADSProducts");

            // A product is skipped when it has no ADSProductDetails row, when neither feature is
            // enabled, or when no role survives the limited-role filter.
            while (iterator.hasNext()) {
                Row productRow = (Row) iterator.next();
                Long productId = (Long) productRow.get("PRODUCT_ID"); //NO I18N
                String productName = (String) productRow.get("DISPLAY_NAME"); //NO I18N
                Criteria productIdcriteria = new Criteria(Column.getColumn("ADSProductDetails", "PRODUCT_ID"), productId, 0);
                if (!dataObject.getRows("ADSProductDetails", productIdcriteria).hasNext()) {
                    continue;
                }
                JSONArray rolesArray = new JSONArray();
                JSONArray delegationArray = new JSONArray();
                JSONArray selecteddelegationArray = new JSONArray();
                JSONObject productDetails = TechnicianUtil.getProductDelegationDetails(productId);
                Long allDelegationRoleId = null;
                productDetails.put("PRODUCT_NAME", productName);
                String ctmFeature = getCTMFeatureType(productId);
                List<String> limitedRoleNames = new ArrayList<>();
                List<String> roleIdList = new ArrayList<>();
                if (ctmFeature == null) {
                    continue;
                }
                // Under the limited feature, only roles named in the product's limited role
                // mappings are offered.
                if (ctmFeature.equals("CENTRALISED_TECHNICIAN_MANAGEMENT_LIMITED")) {
                    Criteria limitedMappingCriteria = new Criteria(Column.getColumn("ADSProductVsLimitedRoleMappings", "PRODUCT_ID"), productId, 0);
                    Iterator limitedRoleMappingIterator = dataObject.getRows("ADSProductVsLimitedRoleMappings", limitedMappingCriteria);
                    while(limitedRoleMappingIterator.hasNext()){
                        Row row = (Row)limitedRoleMappingIterator.next();
                        limitedRoleNames.add(row.get("LIMITED_ROLE_NAME").toString());
                    }
                }
                Criteria criteria = new Criteria(Column.getColumn("ADSComponentRolesVsProducts", "PRODUCT_ID"), productId, 0); //no i18n
                Iterator iterator1 = dataObject.getRows("ADSComponentRoles", criteria); //no i18n
                productDetails.put("roles", rolesArray); //No i18n
                productDetails.put("delegations", delegationArray); //No i18n
                productDetails.put("IS_LOG360_LICENSE", ctmFeature.equals("CENTRALISED_TECHNICIAN_MANAGEMENT_LIMITED"));
                while (iterator1.hasNext()) {
                    Row rolesrow = (Row) iterator1.next();
                    JSONObject roleJSON = new JSONObject();
                    String rolename = (String) rolesrow.get("COMPONENT_ROLE_NAME");
                    if(ctmFeature.equals("CENTRALISED_TECHNICIAN_MANAGEMENT_LIMITED") && !limitedRoleNames.contains(rolename)) {
                        continue;
                    }
                    String clientValue = resourceBundle.getString("ads.delegation." + rolename);
                    Long roleId = (Long) rolesrow.get("COMPONENT_ROLE_ID");
                    roleJSON.put("ID", roleId.toString()); //No i18n
                    roleIdList.add(roleId.toString());
                    roleJSON.put("SERVER_VALUE", rolename);
                    // Falls back to the raw role name when the lookup result still contains the
                    // key prefix.
                    roleJSON.put("CLIENT_VALUE", clientValue.contains("ads.delegation.") ? rolename : clientValue);
                    // Marks the product's all-delegation admin role. Its id is kept for edit mode,
                    // where selecting that role makes every offered delegation count as selected.
                    if (productDetails.optString("ADMIN_ROLE_FOR_ALL_DELEGATION", "").equals(rolename)) {
                        roleJSON.put("ALL_DELEG", true);
                        allDelegationRoleId = roleId;
                    }
                    rolesArray.put(roleJSON);
                }
                if (rolesArray.isEmpty()) {
                    continue;
                }
                // Added only once at least one role exists. The later puts on productDetails still
                // reach the response because the array holds the same object.
                productDelegations.put(productDetails);
                // Stays true only if every delegation type of the product has no entries.
                boolean isDelegationEmpty = true;
                JSONArray delegationIdArray = new JSONArray();
                criteria = new Criteria(Column.getColumn("ADSDelegationTypeVsProducts", "PRODUCT_ID"), productId, 0); //no i18n
                iterator1 = dataObject.getRows("ADSDelegationTypes", criteria); //no i18n
                while (iterator1.hasNext()) {
                    Row delegationTypeRow = (Row) iterator1.next(); //NO I18N
                    Long delegationTypeId = (Long) delegationTypeRow.get("DELEGATION_TYPE_ID"); //NO I18N
                    String delegationType = (String) delegationTypeRow.get("DELEGATION_TYPE"); //NO I18N
                    JSONObject delegationTypeJSON = new JSONObject();
                    delegationArray.put(delegationTypeJSON);
                    delegationTypeJSON.put("key", delegationType); //No i18n
                    JSONArray delegationlist = new JSONArray();
                    delegationTypeJSON.put("value", delegationlist); //No i18n
                    criteria = new Criteria(Column.getColumn("ADSTechnicianDelegations", "DELEGATION_TYPE_ID"), delegationTypeId, 0); //No i18n
                    ArrayList tablenameList = new ArrayList(2);
                    tablenameList.add("ADSTechnicianDelegations");
                    tablenameList.add("ADSTechnicianDelegationVsProducts");
                    // Narrows to this product's delegation rows before filtering by type, so
                    // entries of other products sharing a type id are excluded.
                    DataObject dob = dataObject.getDataObject(tablenameList, productRow);
                    Iterator iterator2 = dob.getRows("ADSTechnicianDelegations", criteria); //No i18n
                    while (iterator2.hasNext()) {
                        Row delegationrow = (Row) iterator2.next();
                        JSONObject delegationJSON = new JSONObject();
                        String delegationId = delegationrow.get("DELEGATION_ID").toString(); //No i18n
                        delegationIdArray.put(delegationId);
                        delegationJSON.put("id", delegationId); //No i18n
                        delegationJSON.put("name", delegationrow.get("DELEGATION_ENTRY")); //No i18n
                        delegationlist.put(delegationJSON);
                    }
                    isDelegationEmpty &= delegationlist.isEmpty();
                    // Applies only to a product with a single delegation type that has no entries.
                    // For example, one empty type "OU" produces the not-configured message naming
                    // "OU".
                    if (delegationlist.isEmpty() && !iterator1.hasNext() && delegationArray.length() == 1) {
                        productDetails.put("DELEGATION_INFO", MessageFormat.format(resourceBundle.getString("ads.centralised_technician.delegation_not_configured"), delegationType));
                    }
                }
                // With two or more types all empty, a single message names "Delegations" instead
                // of a type.
                if (delegationArray.length() > 1 && isDelegationEmpty) {
                    productDetails.put("DELEGATION_INFO", MessageFormat.format(resourceBundle.getString("ads.centralised_technician.delegation_not_configured"), "Delegations"));
                }

                if (isEditRequest) {
                    Criteria productCriteria = new Criteria(Column.getColumn("ADSTechnicianVsProducts", "PRODUCT_ID"), productId, 0);    //no i18n
                    Row technicianVsProductRow = technicianDataObject.getRow("ADSTechnicianVsProducts", productCriteria);   //no i18n
                    if (technicianVsProductRow != null) {
                        // Any status other than ACTIVE is reported as disabled; without a mapping
                        // row the flag is left out.
                        productDetails.put("IS_DISABLED", !technicianVsProductRow.get("TECHNICIAN_STATUS").equals("ACTIVE"));   //no i18n
                    }
                    Iterator rolesIterator = technicianDataObject.getRows("ADSTechnicianVsComponentRoles", productCriteria); //NO I18N
                    JSONArray selectedroleArray = new JSONArray();
                    boolean isallDelegationRoleSelected = false;
                    while (rolesIterator.hasNext()) {
                        Row row = (Row) rolesIterator.next();
                        Long roleId = (Long) row.get("COMPONENT_ROLE_ID");  //no i18n
                        selectedroleArray.put(roleId.toString());
                        if (roleId.equals(allDelegationRoleId)) {
                            isallDelegationRoleSelected = true;
                        }
                    }
                    Iterator delegationIterator = technicianDataObject.getRows("ADSTechnicianVsDelegations", productCriteria);  //NO I18N
                    JSONArray selecteddelegationtoRoleMapping = new JSONArray();
                    while (delegationIterator.hasNext()) {
                        Row row = (Row) delegationIterator.next();
                        Long delegationId = (Long) row.get("DELEGATION_ID");  //No i18n
                        selecteddelegationArray.put(delegationId.toString());
                        // Fetches the role mappings tied to this delegation row, giving for each
                        // stored delegation its id and its role ids.
                        Iterator delegationsVsRolesIterator = technicianDataObject.getRows("ADSTechnicianDelegationsVsComponentRoles", row);
                        JSONArray rolesarray = new JSONArray();
                        while (delegationsVsRolesIterator.hasNext()) {
                            Row mappingrow = (Row) delegationsVsRolesIterator.next();
                            rolesarray.put(mappingrow.get("COMPONENT_ROLE_ID").toString());  //# no i18n
                        }
                        JSONObject delegationmapping = new JSONObject();
                        delegationmapping.put("id", delegationId.toString());  //# no i18n
                        delegationmapping.put("roles", rolesarray);  //# no i18n
                        selecteddelegationtoRoleMapping.put(delegationmapping);
                    }
                    // Checks every selected role against the offered roles; on any
                    // missing one the selection is cleared and flagged as unavailable.
                    for (int index = 0; index < selectedroleArray.length(); index++) {
                        if (!roleIdList.contains(selectedroleArray.getString(index))) {
                            selectedroleArray = new JSONArray();
                            productDetails.put("ROLES_NOT_AVAILABLE", true);   //# no i18n
                            break;
                        }
                    }
                    // For ROLE_TO_DELEGATION products with stored roles but no stored
                    // delegation-to-role mapping, each offered delegation is mapped to all
                    // selected roles. For example, roles ["5","7"] and delegations ["11","12"]
                    // give [{id:"11", roles:["5","7"]}, {id:"12", roles:["5","7"]}].
                    if (selectedroleArray.length() > 0 && selecteddelegationtoRoleMapping.length() == 0 && productDetails.getString("DELEGATION_TYPE").equals("ROLE_TO_DELEGATION")) {
                        for (Object delegationId: delegationIdArray) {
                            JSONObject delegationmapping = new JSONObject();
                            delegationmapping.put("id", delegationId.toString());  //# no i18n
                            delegationmapping.put("roles", selectedroleArray);  //# no i18n
                            selecteddelegationtoRoleMapping.put(delegationmapping);
                        }
                    }
                    // SELECTED_DELEGATIONS first lists every offered delegation. The next check
                    // replaces it with the stored ones unless the all-delegation role is among the
                    // selected roles.
                    if (selectedroleArray.length() > 0) {
                        productDetails.put("SELECTED_ROLES", selectedroleArray);   //# no i18n
                        productDetails.put("SELECTED_DELEGATIONS", delegationIdArray);  //# no i18n
                    }
                    if (selecteddelegationArray.length() > 0 && !isallDelegationRoleSelected) {
                        productDetails.put("SELECTED_DELEGATIONS", selecteddelegationArray);   //# no i18n
                    }
                    if (selecteddelegationtoRoleMapping.length() > 0) {
                        productDetails.put("SELECTED_DELEGATION_VS_ROLES", selecteddelegationtoRoleMapping);   //# no i18n
                    }
                }
            }
            // True when no product qualified although the query returned product detail rows.
            responseBuilder.addKeyPair("IS_NO_PRODUCT_SUPPORTED", productDelegations.length() == 0 && dataObject.containsTable("ADSProductDetails"));   //# no i18n
            requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getting technician details", e); //No i18N
            // The error response is built from a fresh builder, so nothing gathered before the
            // failure is sent.
            try {
                ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
                requestHandler.setContentType(ResponseType.APPLICATIONJSON);
                ResponseBuilder responseBuilder = new ResponseBuilder();
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(9002)); //no i18n
                requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception in writing technician details response", ex); //No i18N
            }
        }
        return null;
    }

    /**
     * The full feature is checked first, so a product with both features enabled is treated as
     * full. Null means neither is enabled, and getTechnicianDetails then skips the product.
     */
    private String getCTMFeatureType(Long productId) {
        if (FeatureUtil.getFeatureDetails(productId, "CENTRALISED_TECHNICIAN_MANAGEMENT").optBoolean("IS_ENABLED")) { //no i18n
            return "CENTRALISED_TECHNICIAN_MANAGEMENT";  //no i18n
        } else if (FeatureUtil.getFeatureDetails(productId, "CENTRALISED_TECHNICIAN_MANAGEMENT_LIMITED").optBoolean("IS_ENABLED")) { //no i18n
            return "CENTRALISED_TECHNICIAN_MANAGEMENT_LIMITED";  //no i18n
        } else {
            return null;
        }
    }

    /**
     * Method to check whether the request contains users and none of them is the default admin, whose role cannot be changed
     * @param request servlet request
     * @return false if the request contains the default admin, contains no users or cannot be read
     */
    private boolean checkDefaultAdmin(HttpServletRequest request) {
        // Starts false and turns true once any user other than the default admin is seen, so an
        // empty list or a parse failure returns false. A match needs the admin name and the
        // literal domain "PRODUCT_AUTHENTICATION"; for example, userList ["x","admin"] in that
        // domain returns false when it reaches "admin".
        boolean result = false;
        try {
            JSONArray userDetails = new JSONObject(request.getParameter("params")).getJSONArray("userDetails");
            for (int i = 0; i < userDetails.length(); i++) {
                JSONObject userDetail = userDetails.getJSONObject(i);
                String domainName = userDetail.getString("domainName");
                JSONArray userList = userDetail.getJSONArray("userList");
                for (int j = 0; j < userList.length(); j++) {
                    String userName = userList.getString(j);
                    if (userName.equals(TechnicianUtil.getAdminUserName()) && domainName.equals("PRODUCT_AUTHENTICATION")) {
                        return false;
                    }
                    result = true;
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception occured while checking default admin user", e);
        }
        return result;
    }

}
