/*
 * Creates, updates, deletes, enables and disables technician accounts across the local product and
 * its connected component products, and builds the data the technician form shows. The instance
 * methods send each change to the component products on a per-request thread pool and wait for the
 * replies. handleApiResponse then records each failed product in a shared failure list and in a
 * "ROWS" error map. Only after that do the static methods write local rows, skipping the failed
 * products. Writes for one username and domain pair are serialised through getLockFor. A singleton
 * instance handles the requests, and a pluggable CENTRALISED_TECHNICIAN_IMPL object receives pre-
 * and post-processing callbacks around the writes.
 */
package com.calvodex.ads.fw.onpremise.delegation;

import com.adventnet.authentication.PasswordException;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.authentication.ADSAuthenticatorUtil;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;
import com.calvodex.ads.fw.authorization.authtoken.ADSAuthTokenHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.domain.ADSDomainHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.onpremise.delegation.TechnicianProperties.IndividualTechnicianProperties;
import com.calvodex.ads.fw.onpremise.delegation.util.CentralizedTechnicianGroupUtil;
import com.calvodex.ads.fw.onpremise.delegation.util.TechnicianUtil;
import com.calvodex.ads.fw.onpremise.passwordpolicy.PasswordPolicyHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.FeatureUtil;
import com.calvodex.ads.fw.util.JSONUtil;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The instance methods take a JSON request and return a JSON response carrying STATUS_CODE and, on
 * success, COMPONENT_RESPONSE and RESPONSE. The static methods do the database work and are also
 * called directly from sync code. handleApiResponse is the only synchronized instance method, so
 * concurrent callers of it on the shared instance take turns.
 */
public class CentralisedTechnicianHandler {

    private static Logger logger = Logger.getLogger("ADSLogger");

    /**
     * The processor count is read once, when the class loads. Every request creates its own fixed
     * pool of this size and shuts it down in a finally block, so pools are never shared between
     * requests.
     */
    private static final int MAX_EXECUTORS = Runtime.getRuntime().availableProcessors();
    /**
     * Maps a lower-cased "user::domain" key to a WeakReference holding that same key string. The
     * WeakHashMap is wrapped in a synchronized view, and getLockFor also holds the map's monitor
     * around its lookup and insert, so the check and the put happen as one step.
     */
    private static final Map<String, Object> TECH_LOCKS = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Volatile so that a thread reading a non-null value in getInstance's first check also sees a
     * fully constructed object.
     */
    private static volatile CentralisedTechnicianHandler instance = null;

    /**
     * Double-checked locking: the unsynchronized check skips the class lock once the instance
     * exists, and the second check inside the lock stops two threads that both saw null from each
     * creating an instance.
     */
    public static CentralisedTechnicianHandler getInstance() {
        if (instance == null) {
            synchronized (CentralisedTechnicianHandler.class) {
                if (instance == null) {
                    instance = new CentralisedTechnicianHandler();
                }
            }
        }
        return instance;
    }

    /**
     * This will add new technicians to the server.
     * We can pass list of technicians of both AD & product users.
     */
    public JSONObject addTechnician(JSONObject json, ADSResourceBundle resourceBundle) throws Exception {
    	// The TechnicianProperties constructor runs outside any try block here, so an exception
    	// while parsing the request propagates to the caller instead of becoming STATUS_CODE 9002.
    	return addTechnician(new TechnicianProperties(json), resourceBundle);
    }
    
    /**
     * Checks in this order: an existing technician ends the call with 2002, and a rejected
     * password ends it with 9005. Otherwise the components are updated first, and the local rows
     * are written afterwards, skipping every product the components reported as failed. Any
     * exception becomes 9002, and the pool is shut down on every path.
     */
    public JSONObject addTechnician(TechnicianProperties technicianProperties, ADSResourceBundle resourceBundle) {

        // The pool is created before the try so the finally block can always shut it down,
        // including after the early 2002 return.
        ExecutorService executorService = Executors.newFixedThreadPool(MAX_EXECUTORS);
        JSONObject componentResponseJSON;
        JSONObject responseJSON = new JSONObject();
        JSONObject response = new JSONObject();

        try {

            // Existence is checked before the password and before any component call, so a
            // duplicate add makes no remote request.
            if (technicianProperties.isTechnicianExist()) {
                response.put("STATUS_CODE", 2002);
                return response;
            }

            ArrayList failedProductList = new ArrayList();
            JSONObject userDetails = new JSONObject();

            // The password is validated before any component product is contacted, so a rejected
            // password leaves every product untouched.
            Boolean isValidPassword = technicianProperties.isValidTechnicianPassword();

            if (isValidPassword) {

                // The delegation map derived from the request's component delegation details is
                // handed to the components handler. updateTechnicianDetails then sends the
                // technician to each component product through executorService, and after it
                // returns the handler exposes the collected error, failure and per-product
                // response data read below.
                CentralizedTechnicianComponentsHandler centralizedTechnicianComponentsHandler = new CentralizedTechnicianComponentsHandler(executorService, resourceBundle, technicianProperties, CentralisedDelegationUtil.handleDelegationRoleFromRequest(technicianProperties.getComponentDelegationDetails()));
                centralizedTechnicianComponentsHandler.updateTechnicianDetails();
                responseJSON = centralizedTechnicianComponentsHandler.getErrorResponse();
                // Status 0 is set before the local write. If that write throws, the catch blocks
                // replace it with 9002. A later check changes it to 7425 when any failure was
                // recorded.
                response.put("STATUS_CODE", 0);
                // The per-product response is also handed to the local write, which adds
                // group-technician failure details to it when the request is a parent request.
                componentResponseJSON = centralizedTechnicianComponentsHandler.getProductResponseDetails();

                // this will add parent product delegation details to db
                addCentralisedTechnicianToParentProduct(technicianProperties, new HashSet(centralizedTechnicianComponentsHandler.getFailedProductsList()), componentResponseJSON, resourceBundle, technicianProperties.isParentReq());
                response.put("failedProductList", centralizedTechnicianComponentsHandler.getFailedProductsList());
                response.put("COMPONENT_RESPONSE", componentResponseJSON);
                response.put("RESPONSE", responseJSON);
                // "ROWS" exists only after setErrorResponse has recorded at least one user or
                // product failure. So 7425 marks a partly failed request that still returns its
                // full response details, while 0 means no failure was recorded.
                if (responseJSON.has("ROWS")) {
                    response.put("STATUS_CODE", 7425);
                }

            } else {
                response.put("STATUS_CODE", 9005);
            }

            return response;
        } catch (JSONException e) {
            logger.log(Level.SEVERE, "JSON Exception in create technician", e);
            response.put("STATUS_CODE", 9002);
            return response;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in create technician", e);
            response.put("STATUS_CODE", 9002);
            return response;
        } finally {
            executorService.shutdown();
        }
    }
    
    public JSONObject updateTechnician(JSONObject json, ADSResourceBundle resourceBundle) throws Exception {
    	// As with the add wrapper, building TechnicianProperties happens outside the try, so a
    	// malformed request propagates as an exception.
    	return updateTechnician(new TechnicianProperties(json), resourceBundle);
    }

    /**
     * Validates the request, updates the component products, then writes the local rows through
     * postAPIHandling, which also removes mappings for products the components handler reports as
     * deleted. Only the listed checked exceptions and JSONException map to 9002. Any other runtime
     * exception propagates to the caller after the finally block shuts the pool down.
     */
    public JSONObject  updateTechnician(TechnicianProperties technicianProperties, ADSResourceBundle resourceBundle) throws Exception {

        JSONObject response = new JSONObject();
        JSONObject responseJSON = new JSONObject();

        ExecutorService executorService = Executors.newFixedThreadPool(MAX_EXECUTORS);

        try {

            // A request naming no technician is treated as a successful no-op, and no product is
            // contacted.
            if(technicianProperties.getTechnicianDetails().isEmpty()) {
                response.put("STATUS_CODE",0);
                return response;
            }

            // The default admin or the calling user may be edited only when the request carries no
            // parent roles and no delegations. Any role or delegation change for them is refused
            // with 9001 and a localised message, before any component call.
            if (technicianProperties.hasDefaultAdminOrCurrentUserDetails() && (technicianProperties.getDelegationDetails().size() > 0 || technicianProperties.getRoles().size() > 0)) {
                logger.log(Level.SEVERE,"Hacking Attempt , Default admin user/Currently logged in cannot be modified");
                response.put("STATUS_CODE",9001);
                response.put("STATUS_MESSAGE",resourceBundle.getString("ads.centralised_technician.cannot_modify_admin"));
                return response;
            }

            // The JSON form groups users by domain as objects holding a "userList" array. The
            // password check below reads only the first user of the first domain entry.
            JSONArray currentTechnicianDetails = technicianProperties.getTechnicianDetailsInJSON();

            if(technicianProperties.isTechnicianExist()) {
                // Without a new password in the request the password check is skipped entirely.
                // With one, a rejected password returns 9005 before any component call.
                if(technicianProperties.getPassword() != null) {
                    String userPassword = technicianProperties.getPassword();
                    if (!TechnicianUtil.isValidTechnicianPassword(currentTechnicianDetails.optJSONObject(0).optJSONArray("userList").optString(0), userPassword)) {
                        response.put("STATUS_CODE", 9005);
                        return response;
                    }
                }
            }
            else {
                // Unlike add, a missing technician ends the update with 9002 rather than a
                // dedicated status.
                logger.log(Level.SEVERE,"Technician to be modified doesn't exists");
                response.put("STATUS_CODE",9002);
                return response;
            }

            // Passed empty on purpose. addOrUpdateCentralisedTechnician treats an empty map as a
            // cue to rebuild the delegation map from the request's component delegation details.
            HashMap productDelegationDetails = new HashMap();

            CentralizedTechnicianComponentsHandler centralizedTechnicianComponentsHandler = new CentralizedTechnicianComponentsHandler(executorService, resourceBundle, technicianProperties, CentralisedDelegationUtil.handleDelegationRoleFromRequest(technicianProperties.getComponentDelegationDetails()));
            centralizedTechnicianComponentsHandler.updateTechnicianDetails();
            // Products reported as deleted by the components handler are converted to a JSON
            // array. postAPIHandling uses it to remove only those product mappings, leaving the
            // account in place.
            JSONArray componentDeletedDetails = JSONUtil.setTOJSONArray(centralizedTechnicianComponentsHandler.getDeletedProducts());
            responseJSON = centralizedTechnicianComponentsHandler.getErrorResponse();

            // The local write happens only after the component update has finished, so failed
            // products can be excluded from it.
            postAPIHandling(technicianProperties, productDelegationDetails, componentDeletedDetails, (ArrayList) centralizedTechnicianComponentsHandler.getFailedProductsList(), centralizedTechnicianComponentsHandler.getProductResponseDetails(), resourceBundle);
            response.put("STATUS_CODE", 0);
            response.put("COMPONENT_RESPONSE", centralizedTechnicianComponentsHandler.getProductResponseDetails());
            response.put("RESPONSE", responseJSON);
            // The component response is added to the result whether or not errors were recorded,
            // and 7425 replaces 0 when "ROWS" is present.
            if(responseJSON.has("ROWS")) {
                response.put("STATUS_CODE", 7425);
            }
        }  catch (JSONException e) {
            logger.log(Level.SEVERE, "JSON Exception in modify technician", e);
            response.put("STATUS_CODE", 9002);
            return response;
        } catch (PasswordException e) {
            logger.log(Level.SEVERE, "Password Exception in modify technician", e);
            response.put("STATUS_CODE", 9002);
            return response;
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, "Data access Exception in modify technician", e);
            response.put("STATUS_CODE", 9002);
            return response;
        } catch (InterruptedException e) {
            logger.log(Level.SEVERE, "Exception in modify technician", e);
            response.put("STATUS_CODE", 9002);
            return response;
        } finally {
            executorService.shutdown();
        }

        // Reached only after the try completes normally. Every caught exception returns from its
        // own handler.
        return response;
    }


    /**
     * This will delete technicians by the respected id list
     */
    public JSONObject deleteTechnicians(JSONObject json, ADSResourceBundle resourceBundle) throws Exception {

        // Deletes the technicians from each component product they are mapped to, waits for the
        // replies, then deletes locally. Users with a failed product lose only some of their
        // product mappings, while the rest lose their accounts. An optional PRODUCT_ID scopes the
        // whole request to one product.
        JSONObject response = new JSONObject();
        JSONObject responseJSON = new JSONObject();
        JSONArray userDetailsJSON;

        ExecutorService executorService = Executors.newFixedThreadPool(MAX_EXECUTORS);

        try {

            JSONObject productResponseDetails;
            ArrayList failedProductsList = new ArrayList();
            // TECHNICIAN_IDS is mandatory. getJSONArray throws when it is absent, and the generic
            // handler turns that into 9002.
            Long[] technicianIDs = JSONUtil.toLongArray(json.getJSONArray("TECHNICIAN_IDS"));
            boolean isParent = true;
            JSONArray componentProductArray = null;
            // The flag is removed from the caller's JSON object after being read, so the caller
            // sees the request without it.
            boolean isGroupTechnicianRequest = json.optBoolean("IS_GROUP_TECHNICIAN", false);
            json.remove("IS_GROUP_TECHNICIAN");

            // When isActionAllowed refuses, none of the deletion runs, and the response is
            // returned as isActionAllowed left it.
            if(TechnicianUtil.isActionAllowed(technicianIDs, response)) {
                Long productId = null;

                // A PRODUCT_ID different from the local product limits the delete to that
                // component: isParent becomes false and the id goes into componentProductArray.
                // When PRODUCT_ID equals the local product id, isParent stays true, but only
                // mapping rows whose product id equals it are sent to components below.
                if (json.has("PRODUCT_ID")) {
                    productId = json.optLong("PRODUCT_ID");
                    if(!productId.equals(CommonUtil.getProductId())) {
                        isParent = false;
                        componentProductArray = new JSONArray();
                        componentProductArray.put(productId);
                    }
                }

                // Starts with every requested id. Each id found mapped to a product is removed in
                // the loop below, so the ids left afterwards belong to technicians with no product
                // mapping, and those are deleted by id.
                HashSet<Long> technicianIDSet = new HashSet<>(Arrays.asList(technicianIDs));

                // One query loads the login rows of the requested technicians together with their
                // product mappings and the product rows, so the loop below needs no further reads
                // per product.
                SelectQuery adTechnicianQuery = new SelectQueryImpl(Table.getTable("AaaLogin"));
                adTechnicianQuery.addJoin(new Join("AaaLogin", "ADSTechnicianVsProducts", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1));
                adTechnicianQuery.addJoin(new Join("ADSTechnicianVsProducts", "ADSProducts", new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, 1));
                adTechnicianQuery.setCriteria(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), technicianIDs, 8));
                adTechnicianQuery.addSelectColumn(Column.getColumn(null, "*"));
                DataObject adTechnicianDO = CommonUtil.getPersistence().get(adTechnicianQuery);
                // The outer loop walks products, and for each product getDataObject extracts only
                // the login rows linked to that product row.
                Iterator componentProductsIterator = adTechnicianDO.getRows("ADSProducts");
                userDetailsJSON = new JSONArray();
                HashMap<String, HashSet> userNameVsProductSet = new HashMap<>();
                productResponseDetails = new JSONObject();
                while(componentProductsIterator.hasNext()) {
                    Row productsRow = (Row) componentProductsIterator.next();
                    Long componentProductId = (Long) productsRow.get("PRODUCT_ID");
                    String componentProductName = (String) productsRow.get("PRODUCT_NAME");
                    if (productId == null || productId.equals(componentProductId)) {
                        JSONArray adUserDetailsJSONArray = new JSONArray();
                        Iterator<Row> technicianRowIterator = adTechnicianDO.getDataObject(adTechnicianDO.getTableNames(), productsRow).getRows("AaaLogin");

                        while(technicianRowIterator.hasNext()) {
                            Row technicianRow = technicianRowIterator.next();
                            String userName = (String) technicianRow.get("NAME");
                            String domainName = (String) technicianRow.get("DOMAINNAME");
                            Long technicianID = (Long) technicianRow.get("USER_ID");

                            // userNameVsProductSet is keyed by user name alone and collects every
                            // product the user is mapped to. deleteCentralisedTechnician later
                            // checks whether any globally failed product is among them.
                            technicianIDSet.remove(technicianID);
                            if (userNameVsProductSet.containsKey(userName)) {
                                userNameVsProductSet.get(userName).add(componentProductId);
                            } else {
                                HashSet productSet = new HashSet();
                                productSet.add(componentProductId);
                                userNameVsProductSet.put(userName, productSet);
                            }
                            // Adds the user both to the request-wide userDetailsJSON, which later
                            // receives failure details, and to this product's own array, which
                            // becomes the payload for this product.
                            TechnicianUtil.updateUserDetailsObjects(userName, domainName, userDetailsJSON, adUserDetailsJSONArray);
                        }
                        // The user list for this product is sent URL-encoded. The reply is stored
                        // in productResponseDetails under this product, which
                        // handleAPIResponseArray later reads by product name.
                        Properties requestProp = new Properties();
                        requestProp.put("userDetails", URLEncoder.encode(adUserDetailsJSONArray.toString()));
                        CentralisedTechnicianComponentsAPIAdapter.getInstance().handleTechnicianApi(executorService, componentProductId, componentProductName, requestProp, "DELETE_CENTRALISED_TECHNICIAN", productResponseDetails, null);
                    }
                }

                // shutdown lets already submitted calls finish but accepts no new ones, and the
                // wait is capped at 300000 ms, which is five minutes. The boolean from
                // awaitTermination is ignored, so processing continues after the wait whether or
                // not every call has finished.
                executorService.shutdown();
                executorService.awaitTermination(300000, TimeUnit.MILLISECONDS);
                // Marks every failed product in failedProductsList and records per-user failures
                // inside userDetailsJSON. The local delete reads both to keep the rows it must not
                // remove.
                handleAPIResponseArray(productResponseDetails, userDetailsJSON, null, responseJSON, failedProductsList, resourceBundle);
                // For a component-scoped request the leftover ids are dropped, so no account is
                // deleted by id and only that product's mappings are touched.
                Object[] userIDList = technicianIDSet.toArray();

                if(productId != null && !productId.equals(CommonUtil.getProductId())) {
                    userIDList = null;
                }

                // Each technician's login name and domain are re-read by id so the
                // group-technician failure details can be added to the component response.
                for (Long techId : technicianIDs) {
                    Properties properties = CommonUtil.getLoginProperties(techId, "USER_ID");
                    String techName = properties.getProperty("NAME");
                    String domainName = properties.getProperty("DOMAINNAME");
                    TechnicianProperties technicianProperties = new TechnicianProperties(techId, techName, domainName);
                    CentralizedTechnicianGroupUtil.updateGroupTechnicianFailureResponse(productResponseDetails, technicianProperties, userNameVsProductSet, resourceBundle,null, isGroupTechnicianRequest);
                }
                // The local delete runs after every component reply has been processed, using the
                // failure data gathered above.
                deleteCentralisedTechnician(userDetailsJSON, userNameVsProductSet, userIDList, componentProductArray, failedProductsList, isParent);
                response.put("STATUS_CODE", 0);
                response.put("COMPONENT_RESPONSE", productResponseDetails);
                response.put("RESPONSE", responseJSON);
                if (responseJSON.has("ROWS")) {
                    response.put("STATUS_CODE", 7425);
                }
            }
        }  catch (JSONException e) {
            logger.log(Level.SEVERE, "JSON Exception in delete technician", e);
            response.put("STATUS_CODE", 9002);
            return response;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in delete technician", e);
            response.put("STATUS_CODE", 9002);
            return response;
        } finally {
            // Shutting the pool down again after the earlier shutdown has no further effect on an
            // ExecutorService.
            executorService.shutdown();
        }

        return response;
    }

    /**
     * This will enable/disable technicians by the respected id list
     */
    public JSONObject enableDisableTechnicians(JSONObject json, ADSResourceBundle resourceBundle) throws Exception {

        // Sends the enable or disable action to each mapped component product, then updates local
        // statuses. When enabling, technicians that cannot be enabled locally are split off and
        // recorded as errors. Those technicians still have their product statuses updated, but
        // their login status is left as it was.
        JSONObject response = new JSONObject();
        JSONObject responseJSON = new JSONObject();

        JSONArray userDetailsJSON;

        ExecutorService executorService = Executors.newFixedThreadPool(MAX_EXECUTORS);

        try {

            JSONObject productResponseDetails;
            ArrayList failedProductsList = new ArrayList();
            // TECHNICIAN_IDS is read both as the raw JSON array and as a Long array. The Long
            // array is the one that gets filtered and passed to the status updates.
            JSONArray technicianIDs = json.getJSONArray("TECHNICIAN_IDS");
            Long[] technicianIdArray = JSONUtil.toLongArray(technicianIDs);
            // Collects the ids refused in the local product during enabling, so they can be
            // updated separately without touching their login status.
            List<Long> failedInParent = new ArrayList<>();
            boolean isGroupTechnicianRequest = json.optBoolean("IS_GROUP_TECHNICIAN", false);
            json.remove("IS_GROUP_TECHNICIAN");

            if(TechnicianUtil.isActionAllowed(technicianIdArray, response)) {

                Long productId = null;
                // Unlike delete, there is no parent or component flag here. The PRODUCT_ID is
                // passed as it stands to updateCentralisedTechnicianStatus, which chooses its
                // branch from it.
                if(json.has("PRODUCT_ID")) {
                    productId = json.optLong("PRODUCT_ID");
                }

                HashSet<Long> technicianIDSet = new HashSet(Arrays.asList(technicianIDs));
                SelectQuery adTechnicianQuery = new SelectQueryImpl(Table.getTable("AaaLogin"));
                adTechnicianQuery.addJoin(new Join("AaaLogin", "ADSTechnicianVsProducts", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1));
                adTechnicianQuery.addJoin(new Join("ADSTechnicianVsProducts", "ADSProducts", new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, 1));
                adTechnicianQuery.setCriteria(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), JSONUtil.toLongArray(technicianIDs), 8));
                adTechnicianQuery.addSelectColumn(Column.getColumn(null, "*"));
                DataObject adTechnicianDO = CommonUtil.getPersistence().get(adTechnicianQuery);
                Iterator componentProductsIterator = adTechnicianDO.getRows("ADSProducts");
                userDetailsJSON = new JSONArray();
                HashMap<String, HashSet> userNameVsProductSet = new HashMap<>();
                productResponseDetails = new JSONObject();
                while(componentProductsIterator.hasNext()) {
                    Row productsRow = (Row) componentProductsIterator.next();
                    Long componentProductId = (Long) productsRow.get("PRODUCT_ID");
                    String componentProductName = (String) productsRow.get("PRODUCT_NAME");
                    if (productId == null || productId.equals(componentProductId)) {
                        JSONArray adUserDetailsJSONArray = new JSONArray();
                        Iterator<Row> technicianRowIterator = adTechnicianDO.getDataObject(adTechnicianDO.getTableNames(), productsRow).getRows("AaaLogin");

                        while(technicianRowIterator.hasNext()) {
                            Row technicianRow = technicianRowIterator.next();
                            String userName = (String) technicianRow.get("NAME");
                            String domainName = (String) technicianRow.get("DOMAINNAME");
                            Long technicianID = (Long) technicianRow.get("USER_ID");

                            technicianIDSet.remove(technicianID);

                            if (userNameVsProductSet.containsKey(userName)) {
                                userNameVsProductSet.get(userName).add(componentProductId);
                            } else {
                                HashSet productSet = new HashSet();
                                productSet.add(componentProductId);
                                userNameVsProductSet.put(userName, productSet);
                            }
                            TechnicianUtil.updateUserDetailsObjects(userName, domainName, userDetailsJSON, adUserDetailsJSONArray);
                        }

                        Properties requestProp = new Properties();
                        requestProp.put("userDetails", URLEncoder.encode(adUserDetailsJSONArray.toString()));
                        // The component action is sent only when IS_ENABLED is present. The later
                        // local step reads it with getBoolean, which throws when it is absent, and
                        // the outer catch then returns 9002 after the components have already been
                        // called.
                        if (json.has("IS_ENABLED")) {
                            requestProp.put("action", json.getBoolean("IS_ENABLED") ? "enable" : "disable");
                        }
                        CentralisedTechnicianComponentsAPIAdapter.getInstance().handleTechnicianApi(executorService, componentProductId, componentProductName, requestProp, "ENABLE_DISABLE_CENTRALISED_TECHNICIAN", productResponseDetails, null);
                    }
                }

                // As in delete, new calls are refused, and the wait for the submitted ones is
                // capped at five minutes with its result ignored.
                executorService.shutdown();

                executorService.awaitTermination(300000, TimeUnit.MILLISECONDS);
                handleAPIResponseArray(productResponseDetails, userDetailsJSON, null, responseJSON, failedProductsList, resourceBundle);
                String status = json.getBoolean("IS_ENABLED") ? "ACTIVE" : "DISABLED";
                // Only enabling checks roles. Disabling applies to every requested id.
                if (status.equals("ACTIVE")) {
                    DataObject technicianDO = TechnicianUtil.getTechniciansRoleDO(technicianIdArray);
                    for (Long techId : technicianIdArray) {
                        boolean roleDelegationValue = false;
                        // The technicians' role data object is loaded once before the loop, and
                        // the user and login rows of each id are picked out of it.
                        Row technicianUserRow = technicianDO.getRow("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), techId, 0));
                        Row technicianLoginRow = technicianDO.getRow("AaaLogin", technicianUserRow);
                        // A group technician may be enabled only through a group-technician
                        // request. Here roleDelegationValue being true means the technician is
                        // refused.
                        if(CentralizedTechnicianGroupUtil.isGroupTechnician(techId)) {
                            roleDelegationValue = !isGroupTechnicianRequest;
                        } else {
                            // For a non-group technician, roles are checked only when the request
                            // targets all products or the local one. With ADS roles on, a
                            // technician with no ADSTechnicianDelegatedRoles row is refused;
                            // otherwise one with no AaaAuthorizedRole row for its login is
                            // refused. A request for another product skips the check.
                            if(productId == null || CommonUtil.getProductId().equals(productId)) {
                                if (CommonUtil.getProductParamBooleanValue(CommonUtil.getProductId(), "IS_ADS_ROLES_ENABLED")) {
                                    Iterator adsRoleIterator = technicianDO.getRows("ADSTechnicianDelegatedRoles", technicianUserRow);
                                    if (!adsRoleIterator.hasNext()) {
                                        roleDelegationValue = true;
                                    }
                                } else {
                                    if (!technicianDO.getRows("AaaAuthorizedRole", new Criteria(Column.getColumn("AaaAccount", "LOGIN_ID"), (Long) technicianLoginRow.get("LOGIN_ID"), 0)).hasNext()) {
                                        roleDelegationValue = true;
                                    }
                                }
                            }
                        }

                        // The refused id moves from technicianIdArray to failedInParent, and an
                        // error is recorded under the local product's name. For example, with ids
                        // [5, 7] where 7 has no roles, the arrays become [5] and [7].
                        if (roleDelegationValue) {
                            technicianIdArray = (Long[]) ArrayUtils.removeElement(technicianIdArray, techId);
                            failedInParent.add(techId);
                            setErrorResponse(responseJSON, CommonUtil.getProductName(), (String) technicianLoginRow.get("NAME"), CentralizedTechnicianGroupUtil.isGroupTechnician(techId) ? resourceBundle.getString("ads.centralised_technician.cant_enable_grp_usr") :
                                    resourceBundle.getString("ads.technician.no_roles_delegated_for_user"));
                        }
                    }
                }
                // Only the ids still allowed get group-technician failure details added to the
                // component response.
                for (Long techId : technicianIdArray) {
                    Properties properties = CommonUtil.getLoginProperties(techId, "USER_ID");
                    String techName = properties.getProperty("NAME");
                    String domainName = properties.getProperty("DOMAINNAME");
                    TechnicianProperties technicianProperties = new TechnicianProperties(techId, techName, domainName);
                    CentralizedTechnicianGroupUtil.updateGroupTechnicianFailureResponse(productResponseDetails, technicianProperties, userNameVsProductSet, resourceBundle,status, isGroupTechnicianRequest);
                }

                // Allowed ids are updated with isParentProductIDRequest true, so their login
                // status changes too. Refused ids go through with false, which changes only
                // product-mapping statuses when no PRODUCT_ID was given and changes nothing when
                // the local product id was given.
                if(technicianIdArray.length > 0) {
                    updateCentralisedTechnicianStatus(status, productId, technicianIdArray, true, responseJSON.has("ROWS"), userDetailsJSON, failedProductsList);
                }
                if(!failedInParent.isEmpty()) {
                    updateCentralisedTechnicianStatus(status, productId, failedInParent.toArray(new Long[0]), false, responseJSON.has("ROWS"), userDetailsJSON, failedProductsList);
                }
                response.put("STATUS_CODE", 0);
                response.put("COMPONENT_RESPONSE", productResponseDetails);
                response.put("RESPONSE", responseJSON);
                if (responseJSON.has("ROWS")) {
                    response.put("STATUS_CODE", 7425);
                }
            }

        } catch (Exception e) {
            // Every exception maps to 9002 and is logged at INFO level.
            logger.log(Level.INFO, "Exception occured while enable/disable technician", e);
            response.put("STATUS_CODE", 9002);
            return response;
        } finally {
            executorService.shutdown();
        }

        return response;
    }

    /**
     * This will get technician details for display in UI
     */
    public JSONObject getTechnicianDetails(JSONObject json, ADSResourceBundle localeName) throws Exception {

        // Builds the form data for adding or editing a technician: the local roles, the domains,
        // the policy flags, and, for each supported component product, its roles and delegations.
        // For an edit it also fills in the technician's current selections. Any exception leaves
        // STATUS_CODE 9002 with no RESPONSE_KEY_PAIR.
        JSONObject response = new JSONObject();

        // producResponsetKeyPair becomes RESPONSE_KEY_PAIR. jsonObject starts as its
        // PARENT_DELEGATION entry, but the merges below rebind jsonObject, so later additions such
        // as PRODUCT_NAME and SELECTED_ROLES go to the merged object only if mergeJSONObject
        // returns the same instance.
        JSONObject producResponsetKeyPair = new JSONObject();
        JSONArray productDelegations = new JSONArray();
        DataObject productDO;
        try {
            boolean isEdit = false;
            response.put("STATUS_CODE", 0);
            Iterator iterator = null;

            JSONObject jsonObject = new JSONObject();
            producResponsetKeyPair.put("PARENT_DELEGATION", jsonObject);
            JSONObject currentProduct = TechnicianUtil.getProductDelegationDetails(com.calvodex.ads.fw.common.util.CommonUtil.getProductId());
            JSONArray roles = new JSONArray();
            Long allDelegationRoleId = null;
            JSONArray delegations;

            // Local roles come from ADSRoles, narrowed by the plugged-in implementation, when ADS
            // roles are enabled, and from every AaaRole row otherwise. Both branches build the
            // same ID, SERVER_VALUE and CLIENT_VALUE shape.
            if(CommonUtil.getProductParamBooleanValue(CommonUtil.getProductId(),"IS_ADS_ROLES_ENABLED")) {
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSRoles"));
                selectQuery.addSelectColumn(Column.getColumn("ADSRoles", "*"));
                CentralisedTechnicianInterface interfaceInstance = (CentralisedTechnicianInterface) ObjectFactory.getImplClassObj("CENTRALISED_TECHNICIAN_IMPL");
                interfaceInstance.setDelegationAllowedRolesCriteria(selectQuery);
                productDO = CommonUtil.getPersistence().get(selectQuery);
                iterator = productDO.getRows("ADSRoles");
                jsonObject.put("roles", roles);
                while (iterator.hasNext()) {
                    JSONObject role = new JSONObject();
                    Row rolesRow = (Row) iterator.next();
                    roles.put(role);
                    role.put("ID",rolesRow.get("ROLE_ID").toString());
                    String roleName = (String) rolesRow.get("ROLE_NAME");
                    // A looked-up text that still contains the "ads.delegation." prefix is treated
                    // as untranslated, and the raw role name is shown instead.
                    String i18name = localeName.getString("ads.delegation.parent." + roleName);
                    role.put("SERVER_VALUE",roleName);
                    role.put("CLIENT_VALUE",i18name.contains("ads.delegation.") ? roleName : i18name);
                    // The role whose name matches the product's ADMIN_ROLE_FOR_ALL_DELEGATION is
                    // flagged ALL_DELEG, and its id is remembered.
                    if(currentProduct.optString("ADMIN_ROLE_FOR_ALL_DELEGATION", "").equals(roleName)) {
                        role.put("ALL_DELEG", true);
                        allDelegationRoleId = (Long) rolesRow.get("ROLE_ID");
                    }
                }
            }
            else {
                //Delegation Details for selected Product
                productDO = CommonUtil.getPersistence().get("AaaRole", (Criteria) null);
                iterator = productDO.getRows("AaaRole");
                jsonObject.put("roles", roles);
                while (iterator.hasNext()) {
                    JSONObject role = new JSONObject();
                    Row rolesRow = (Row) iterator.next();
                    roles.put(role);
                    role.put("ID",rolesRow.get("ROLE_ID").toString());
                    String roleName = (String) rolesRow.get("NAME");
                    String i18name = localeName.getString("ads.delegation.parent." + roleName);
                    role.put("SERVER_VALUE",roleName);
                    role.put("CLIENT_VALUE",i18name.contains("ads.delegation.") ? roleName : i18name);
                    if(currentProduct.optString("ADMIN_ROLE_FOR_ALL_DELEGATION", "").equals(roleName)) {
                        role.put("ALL_DELEG", true);
                        allDelegationRoleId = (Long) rolesRow.get("ROLE_ID");
                    }
                }
            }
            // An empty or absent TECHNICIAN_ID passes null, as for the add form. A non-numeric
            // value makes Long.parseLong throw, and the outer catch returns 9002.
            CentralisedTechnicianInterface interfaceInstance = (CentralisedTechnicianInterface) ObjectFactory.getImplClassObj("CENTRALISED_TECHNICIAN_IMPL");
            String technicianID = json.optString("TECHNICIAN_ID");
            JSONObject delegationDetails = interfaceInstance.getDelegationDetails(technicianID.equals("")?null : Long.valueOf(Long.parseLong(technicianID)));
            if (delegationDetails!=null) {
                jsonObject = JSONUtil.mergeJSONObject(jsonObject, delegationDetails);
            }
            // The implementation's delegation details are merged first and the local product's own
            // details after them.
            jsonObject = JSONUtil.mergeJSONObject(jsonObject, currentProduct);
            jsonObject.put("PRODUCT_NAME", CommonUtil.getProductDisplayName());
            // IS_DISABLED can be true only for an existing technician whose account is not active.
            // An empty id yields false without a lookup.
            jsonObject.put("IS_DISABLED", !technicianID.isEmpty() && !TechnicianUtil.isUserActive(Long.valueOf(Long.parseLong(technicianID))));

            // Every configured domain is listed with its id and name, whatever the technician.
            productDO = CommonUtil.getPersistence().get(ADSDomainHandler.tableName, (Criteria) null);

            iterator = productDO.getRows(ADSDomainHandler.tableName);
            delegations = new JSONArray();
            producResponsetKeyPair.put("domainList", delegations);
            while (iterator.hasNext()) {
                JSONObject delegation = new JSONObject();
                delegations.put(delegation);
                Row rolesRow = (Row) iterator.next();
                delegation.put("ID",rolesRow.get("DOMAIN_ID").toString());
                delegation.put("VALUE",rolesRow.get("DOMAIN_NAME"));
            }
            producResponsetKeyPair.put("productDelegations", productDelegations);
            producResponsetKeyPair.put("AD_USER_SELECTION_LIMIT", TechnicianUtil.getTechnicianAddLimit());
            producResponsetKeyPair.put("IS_DEFAULT_USER", !technicianID.equals("") && TechnicianUtil.isDefaultUser(Long.valueOf(Long.parseLong(technicianID))));
            // IS_CURRENT_USER compares the requested id with the id of the logged-in user returned
            // by UserHandler.
            producResponsetKeyPair.put("IS_CURRENT_USER", !technicianID.equals("") && Long.parseLong(technicianID) == UserHandler.getUserId().longValue());
            boolean isLiveTechnician = CommonUtil.getProductParamBooleanValue("CTM_IS_ONLOAD_TECHNICIAN");
            if(isLiveTechnician) {
                producResponsetKeyPair.put("IS_ONLOAD_TECHNICIAN", true);
            }
            producResponsetKeyPair.put("IS_WINDOWS", CommonUtil.isWindows());
            producResponsetKeyPair.put("PASSWORD_POLICY", TechnicianUtil.getPasswordPolicy(localeName));

            // A single query loads the component products with their details, roles, delegations,
            // delegation types, limited-role mappings and feature rows. It is filtered by a
            // comparison against the local product id and to products carrying the
            // CENTRALISED_TECHNICIAN_MANAGEMENT feature, and the loop below reads everything from
            // this result.
            SelectQuery getProductDelegationQuery = new SelectQueryImpl(Table.getTable("ADSProducts"));
            getProductDelegationQuery.addJoin(new Join("ADSProducts", "ADSProductDetails", new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, 1));
            getProductDelegationQuery.addJoin(new Join("ADSProducts", "ADSComponentRolesVsProducts", new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, 1));
            getProductDelegationQuery.addJoin(new Join("ADSProducts", "ADSFeatures", new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, 1));
            getProductDelegationQuery.addJoin(new Join("ADSComponentRolesVsProducts", "ADSComponentRoles", new String[]{"COMPONENT_ROLE_ID"}, new String[]{"COMPONENT_ROLE_ID"}, 1));
            getProductDelegationQuery.addJoin(new Join("ADSProducts", "ADSTechnicianDelegationVsProducts", new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, 1));
            getProductDelegationQuery.addJoin(new Join("ADSProducts", "ADSProductVsLimitedRoleMappings", new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, 1));
            getProductDelegationQuery.addJoin(new Join("ADSTechnicianDelegationVsProducts", "ADSTechnicianDelegations", new String[]{"DELEGATION_ID"}, new String[]{"DELEGATION_ID"}, 1));
            getProductDelegationQuery.addJoin(new Join("ADSProducts", "ADSDelegationTypeVsProducts", new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, 1));
            getProductDelegationQuery.addJoin(new Join("ADSDelegationTypeVsProducts", "ADSDelegationTypes", new String[]{"DELEGATION_TYPE_ID"}, new String[]{"DELEGATION_TYPE_ID"}, 1));

            Criteria c1 = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_ID"), CommonUtil.getProductId(), 1);
            Criteria criteria1 = new Criteria(Column.getColumn("ADSFeatures", "FEATURE_NAME"), "CENTRALISED_TECHNICIAN_MANAGEMENT", 0);

            getProductDelegationQuery.setCriteria(DBUtil.andCriteria(c1, criteria1));
            getProductDelegationQuery.addSelectColumn(Column.getColumn(null, "*"));
            productDO = CommonUtil.getPersistence().get(getProductDelegationQuery);
            DataObject technicianDO = null;

            // Check for Edit Request
            if(!json.isEmpty()) {
                isEdit = true;
                technicianDO = TechnicianUtil.getTechnicianDataObject(json.optLong("TECHNICIAN_ID"));
                Row aaaUserRow = technicianDO.getFirstRow("AaaUser");
                Row aaaLoginRow = technicianDO.getFirstRow("AaaLogin");

                if(technicianDO.containsTable("AaaContactInfo")) {
                    Row aaaContactInfoRow = technicianDO.getFirstRow("AaaContactInfo");
                    producResponsetKeyPair.put("EMAIL_ID", aaaContactInfoRow.get("EMAILID"));
                }

                // With ADS roles, every delegated role id is selected. Otherwise only the first
                // AaaAuthorizedRole row is read, so at most one local role is shown as selected.
                if(CommonUtil.getProductParamBooleanValue(CommonUtil.getProductId(),"IS_ADS_ROLES_ENABLED")) {
                    Iterator iterators = technicianDO.getRows("ADSTechnicianDelegatedRoles");
                    JSONArray rolesArray = new JSONArray();
                    while(iterators.hasNext()) {
                        Row ADSTechnicianDelegatedRolesRow = (Row) iterators.next();
                        rolesArray.put(ADSTechnicianDelegatedRolesRow.get("ROLE_ID").toString());
                    }
                    jsonObject.put("SELECTED_ROLES", rolesArray);
                }
                else {
                    Row aaaAccountAuthorisedRow = technicianDO.getFirstRow("AaaAuthorizedRole");
                    jsonObject.put("SELECTED_ROLES", new JSONArray().put(aaaAccountAuthorisedRow.get("ROLE_ID").toString()));
                }

                String aaaUserDescription = aaaUserRow.get("DESCRIPTION").toString();
                // Both placeholder descriptions are shown as an empty field.
                if(aaaUserDescription.equals("No Description") ||  aaaUserDescription.equals("ads.centralized_technician.user.no_description")) {
                    aaaUserDescription = "";
                }
                producResponsetKeyPair.put("DESCRIPTION", aaaUserDescription);
                // A login in the application's own domain is a product-authenticated user, and any
                // other domain is an AD user whose domain name is also returned.
                producResponsetKeyPair.put("AUTH_TYPE", aaaLoginRow.get("DOMAINNAME").equals(CommonUtil.getApplicationDomainName())?"PRODUCT_AUTHENTICATION":"AD_AUTHENTICATION");
                producResponsetKeyPair.put("USERNAME", aaaLoginRow.get("NAME"));
                if(!aaaLoginRow.get("DOMAINNAME").equals(CommonUtil.getApplicationDomainName())) {
                    producResponsetKeyPair.put("DOMAIN_NAME", aaaLoginRow.get("DOMAINNAME"));
                }
                if(FeatureUtil.isFeatureEnabled("API_EXPOSE")) {
                    Long accountId = (Long) technicianDO.getFirstRow("AaaAccount").get("ACCOUNT_ID");
                    if (ADSAuthTokenHandler.isActiveAuthTokenAvailable(accountId)) {
                        producResponsetKeyPair.put("IS_AUTH_TOKEN_ENABLED", true);
                    }
                }
            }

            // Each component product is added to productDelegations only if it has a details row,
            // is supported, has a CTM feature type, and offers at least one role after filtering.
            iterator = productDO.getRows("ADSProducts");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                Long productId = (Long) row.get("PRODUCT_ID");
                String productName = (String) row.get("DISPLAY_NAME");

                currentProduct = TechnicianUtil.getProductDelegationDetails(productId);

                Criteria c2 = new Criteria(Column.getColumn("ADSProductDetails", "PRODUCT_ID"), productId, 0);

                if (productDO.getRows("ADSProductDetails", c2).hasNext() && TechnicianUtil.isProductSupported(productId)) {
                    roles = new JSONArray();
                    currentProduct.put("PRODUCT_NAME", productName);
                    String feature = TechnicianUtil.getCTMFeatureType(productId);
                    List<String> roleNames = new ArrayList<>();
                    List<String> roleIds = new ArrayList<>();
                    if(feature == null) {
                        continue;
                    }
                    // Under the limited feature type, only the role names mapped in
                    // ADSProductVsLimitedRoleMappings are offered, and the rest are skipped in the
                    // role loop.
                    if(feature.equals("CENTRALISED_TECHNICIAN_MANAGEMENT_LIMITED")) {
                        Criteria criteria2 = new Criteria(Column.getColumn("ADSProductVsLimitedRoleMappings", "PRODUCT_ID"), productId, 0);
                        Iterator<Row> limitedRolesIterator = productDO.getRows("ADSProductVsLimitedRoleMappings", criteria2);
                        while (limitedRolesIterator.hasNext()) {
                            Row limitedRolesRow = limitedRolesIterator.next();
                            roleNames.add(limitedRolesRow.get("LIMITED_ROLE_NAME").toString());
                        }
                    }
                    Criteria criteria = new Criteria(Column.getColumn("ADSComponentRolesVsProducts", "PRODUCT_ID"), productId, 0);
                    Iterator componentRolesIterator = productDO.getRows("ADSComponentRoles", criteria);
                    currentProduct.put("roles", roles);
                    currentProduct.put("IS_LOG360_LICENSE", feature.equals("CENTRALISED_TECHNICIAN_MANAGEMENT_LIMITED"));
                    // The id is reset for each product so that an all-delegation role id from the
                    // local product or a previous product cannot match this product's selections.
                    allDelegationRoleId = null;
                    while (componentRolesIterator.hasNext()) {
                        Row rolesRow = (Row) componentRolesIterator.next();
                        JSONObject role = new JSONObject();
                        String roleName = (String) rolesRow.get("COMPONENT_ROLE_NAME");
                        if(feature.equals("CENTRALISED_TECHNICIAN_MANAGEMENT_LIMITED")) {
                            if(!roleNames.contains(roleName)) {
                                continue;
                            }
                        }
                        String i18name = localeName.getString("ads.delegation." + roleName);
                        Long roleId = (Long) rolesRow.get("COMPONENT_ROLE_ID");
                        role.put("ID",roleId.toString());
                        roleIds.add(roleId.toString());
                        role.put("SERVER_VALUE",roleName);
                        role.put("CLIENT_VALUE",i18name.contains("ads.delegation.") ? roleName : i18name);
                        if(currentProduct.optString("ADMIN_ROLE_FOR_ALL_DELEGATION", "").equals(roleName)) {
                            role.put("ALL_DELEG", true);
                            allDelegationRoleId = roleId;
                        }
                        roles.put(role);
                    }
                    if (roles.isEmpty()) {
                        continue;
                    }

                    // The product object is added before its delegations are computed.
                    // JSONArray.put keeps the object reference, so the keys set on currentProduct
                    // afterwards still appear in the response.
                    productDelegations.put(currentProduct);
                    boolean isEmptyDelegations = true;
                    JSONArray allDelegationId = new JSONArray();
                    // Each entry has a "key" and a "value" array of delegations. Each delegation
                    // is copied with its key into roleVSmultiDeleg, and its id goes into
                    // allDelegationId. A single empty entry gets a "not configured" message naming
                    // its key.
                    JSONArray delegations1 = TechnicianUtil.getProductDelegationParameters(productId);
                    JSONArray roleVSmultiDeleg = new JSONArray();
                    for (Object object : delegations1) {
                        JSONObject object1 = (JSONObject) object;
                        if (object1.getJSONArray("value").isEmpty() && delegations1.length() == 1) {
                            currentProduct.put("DELEGATION_INFO",MessageFormat.format(localeName.getString("ads.centralised_technician.delegation_not_configured"), object1.getString("key")));
                        }
                        for (Object deleg : object1.getJSONArray("value")) {
                            JSONObject object2 = new JSONObject(deleg.toString());
                            object2.put("key", object1.getString("key"));
                            roleVSmultiDeleg.put(object2);
                            allDelegationId.put(object2.getString("id"));
                            isEmptyDelegations = false;
                        }
                    }
                    currentProduct.put("delegations", delegations1);
                    // With several entries that are all empty, the message names "Delegations"
                    // instead of a single key.
                    if (delegations1.length() > 1 && isEmptyDelegations) {
                        currentProduct.put("DELEGATION_INFO", MessageFormat.format(localeName.getString("ads.centralised_technician.delegation_not_configured"), "Delegations"));
                    }
                    // For the ROLE_TO_MULTI_TYPE_DELEGATION type, the entries are flattened into
                    // one with an empty key. For example, "OU" holding [a] and "Group" holding [b]
                    // become one entry whose value is [a, b], each carrying its original key.
                    if (delegations1.length() > 1 && !isEmptyDelegations && currentProduct.optString("DELEGATION_TYPE").equals("ROLE_TO_MULTI_TYPE_DELEGATION")) {
                        delegations1 = new JSONArray();
                        JSONObject object1 = new JSONObject();
                        delegations1.put(object1);
                        object1.put("key", "");
                        object1.put("value", roleVSmultiDeleg);
                        currentProduct.put("delegations", delegations1);
                    }

                    if(isEdit) {
                        Criteria c3 = new Criteria(Column.getColumn("ADSTechnicianVsProducts", "PRODUCT_ID"), productId, 0);
                        // The technician's mapping row for this product, if any, supplies its
                        // per-product disabled state.
                        Row productRow = technicianDO.getRow("ADSTechnicianVsProducts", c3);

                        if(productRow != null) {
                            currentProduct.put("IS_DISABLED", !productRow.get("TECHNICIAN_STATUS").equals("ACTIVE"));
                        }

                        // Collects the component roles the technician holds in this product and
                        // notes whether one of them is the product's all-delegation role.
                        Iterator componentRoles = technicianDO.getRows("ADSTechnicianVsComponentRoles", c3);
                        JSONArray technicianCompRolesArray = new JSONArray();
                        boolean isallDelegationRoleSelected = false;
                        while(componentRoles.hasNext()) {
                            Row technicianCompRolesRow = (Row) componentRoles.next();
                            Long technicianCompRolesId = (Long) technicianCompRolesRow.get("COMPONENT_ROLE_ID");
                            technicianCompRolesArray.put(technicianCompRolesId.toString());

                            if(technicianCompRolesId.equals(allDelegationRoleId)) {
                                isallDelegationRoleSelected = true;
                            }
                        }

                        // Each delegation mapping is kept with its per-delegation roles. A mapping
                        // whose delegation no longer has a product link is skipped and sets
                        // isData, which later affects whether the roles are shown as selected.
                        Iterator iterators = technicianDO.getRows("ADSTechnicianVsDelegations", c3);
                        JSONArray selecteddelegations = new JSONArray();
                        JSONArray productDetailsjsons = new JSONArray();
                        boolean isData =  false;
                        while (iterators.hasNext()) {
                            Row mappingRow = (Row) iterators.next();
                            Long deleg = (Long) mappingRow.get("DELEGATION_ID");
                            Row productDelegationExists = technicianDO.getRow("ADSTechnicianDelegationVsProducts",new Criteria(Column.getColumn("ADSTechnicianDelegationVsProducts", "DELEGATION_ID"), deleg, 0));
                            if(productDelegationExists == null) {
                                isData = true;
                                continue;
                            }
                            selecteddelegations.put(deleg.toString());
                            Iterator iterator2 = technicianDO.getRows("ADSTechnicianDelegationsVsComponentRoles",mappingRow);
                            jsonObject = new JSONObject();
                            JSONArray rolesArray = new JSONArray();
                            while (iterator2.hasNext()) {
                                Row mrow = (Row) iterator2.next();
                                rolesArray.put(mrow.get("COMPONENT_ROLE_ID").toString());
                            }
                            jsonObject.put("id", deleg.toString());
                            jsonObject.put("roles", rolesArray);
                            productDetailsjsons.put(jsonObject);
                        }

                        // A held role that this product no longer offers clears the selected roles
                        // and sets ROLES_NOT_AVAILABLE, so the form shows no roles for the
                        // product.
                        for(int p = 0; p < technicianCompRolesArray.length()-1; p++ ){
                            if(!roleIds.contains(technicianCompRolesArray.getString(p))){
                                technicianCompRolesArray= new JSONArray();
                                currentProduct.put("ROLES_NOT_AVAILABLE", true);
                                break;
                            }
                        }
                        // For the ROLE_TO_DELEGATION type with roles but no per-delegation
                        // mapping, every offered delegation is paired with the same role set.
                        if (technicianCompRolesArray.length() > 0 && productDetailsjsons.length() == 0 && currentProduct.getString("DELEGATION_TYPE").equals("ROLE_TO_DELEGATION")) {
                            for (Object id : allDelegationId) {
                                jsonObject = new JSONObject();
                                jsonObject.put("id", id.toString());
                                jsonObject.put("roles", technicianCompRolesArray);
                                productDetailsjsons.put(jsonObject);
                            }
                        }
                        // Roles are shown as selected, with every delegation selected by default,
                        // unless every stored mapping pointed at an unlinked delegation.
                        if (technicianCompRolesArray.length() > 0 && (!isData || selecteddelegations.length() != 0)) {
                            currentProduct.put("SELECTED_ROLES", technicianCompRolesArray);
                            currentProduct.put("SELECTED_DELEGATIONS", allDelegationId);
                        }
                        // The explicitly selected delegations replace the default unless the
                        // all-delegation role is held.
                        if (selecteddelegations.length() > 0 && !isallDelegationRoleSelected) {
                            currentProduct.put("SELECTED_DELEGATIONS", selecteddelegations);
                        }
                        if (productDetailsjsons.length() > 0) {
                            currentProduct.put("SELECTED_DELEGATION_VS_ROLES", productDetailsjsons);
                        }
                    }
                }
            }

            // Set when no product was listed although the query did return product details, which
            // tells the form that products exist but none qualifies.
            producResponsetKeyPair.put("IS_NO_PRODUCT_SUPPORTED",productDelegations.length() == 0 && productDO.containsTable("ADSProductDetails"));
            response.put("RESPONSE_KEY_PAIR", producResponsetKeyPair);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getting technician details", e);
            response.put("STATUS_CODE", 9002);
        }

        return response;
    }

    /**
     * Fills in group-derived roles and delegations for each technician flagged for it, then writes
     * each technician locally, excluding failed products. Afterwards it removes the mappings of
     * products the components deleted. roles and delegationDetails are captured once before the
     * loop, so after setRoles replaces the set, later iterations still test the original one.
     */
    public void postAPIHandling(TechnicianProperties technicianProperties, HashMap productDelegationDetails, JSONArray deletedProductDetails, ArrayList failedComponentProducts, JSONObject componentResponseKeyPair, ADSResourceBundle resourceBundle) throws Exception {

        Set<Long> roles = technicianProperties.getRoles();
        Set<Long> delegationDetails = technicianProperties.getDelegationDetails();
        JSONArray componentDelegationDetails = technicianProperties.getComponentDelegationDetails();
        for(IndividualTechnicianProperties individualTechnicianProperties : technicianProperties.getTechnicianDetails()) {
            if (individualTechnicianProperties.getUpdateWithGroupDelegations()) { //Whenever this flag is true, delegations and roles are fetched from the associated groups
                DataObject technicianGroupDetails = CentralizedTechnicianGroupUtil.getActiveTechnicianGroupMappingForUsers(new Long[]{individualTechnicianProperties.getUserID()});
                ArrayList<Properties> groupIds = CentralizedTechnicianGroupUtil.getUserAssociatedGroups(individualTechnicianProperties.getTechnicianName(), individualTechnicianProperties.getDomainName(), technicianGroupDetails);
                if (groupIds.size() > 0) {
                    TechnicianProperties updatedTechnician = CentralizedTechnicianGroupUtil.getTechnicianProperties(individualTechnicianProperties.getTechnicianName(), individualTechnicianProperties.getDomainName(), groupIds, false,true, true);
                    // Only an empty set is replaced with the group's value. A null set is left as
                    // it is.
                    if (roles != null && roles.isEmpty()) {
                        technicianProperties.setRoles(updatedTechnician.getRoles());
                    }
                    if (delegationDetails != null && delegationDetails.isEmpty()) {
                        technicianProperties.setDelegationDetails(updatedTechnician.getDelegationDetails());
                    }
                    if (componentDelegationDetails.isEmpty()) {
                        technicianProperties.setComponentDelegationDetails(updatedTechnician.getComponentDelegationDetails());
                    } else {
                        // The request's component entries are kept, and a group entry is added
                        // only for products the request lacks. For example, a request holding
                        // product 101 and groups giving 101 and 102 yields 101 from the request
                        // plus 102 from the groups.
                        JSONArray newComponentDelegationDetails = new JSONArray(componentDelegationDetails.toString());
                        JSONArray updatedComponentDelgations = updatedTechnician.getComponentDelegationDetails();
                        for (int j = updatedComponentDelgations.length() - 1; j >= 0; j--) {
                            Long productId = updatedComponentDelgations.getJSONObject(j).optLong("PRODUCT_ID");
                            boolean isParentProduct = true;
                            for (int i = newComponentDelegationDetails.length() - 1; i >= 0; i--) {
                                Long productIdOfExistingComponent = newComponentDelegationDetails.getJSONObject(i).optLong("PRODUCT_ID");
                                if (productIdOfExistingComponent.equals(productId)) {
                                    isParentProduct = false;
                                }
                            }
                            if (isParentProduct) {
                                newComponentDelegationDetails.put(updatedComponentDelgations.getJSONObject(j));
                            }
                        }
                        technicianProperties.setComponentDelegationDetails(newComponentDelegationDetails);
                    }
                }
                // Once the group data is applied, the technician is written as a non-group
                // technician, so addOrUpdateCentralisedTechnician takes its non-group path and
                // writes delegations directly.
                individualTechnicianProperties.setGroupTechnician(false);
            }
            // The set of failures for each technician is the union of the products that failed for
            // the whole request and those that failed for this technician alone.
            HashSet<Long> cumulativeFailureErrorSet = new HashSet<>(failedComponentProducts);
            HashSet<Long> uniqueFailureSetForSingleTechnician = (HashSet) Stream.of(individualTechnicianProperties.getFailedProducts() == null ? Stream.empty() : individualTechnicianProperties.getFailedProducts().stream(),
                    cumulativeFailureErrorSet.stream()).flatMap(s -> s).collect(Collectors.toSet());
            addOrUpdateCentralisedTechnician(individualTechnicianProperties, technicianProperties, productDelegationDetails, uniqueFailureSetForSingleTechnician, componentResponseKeyPair, resourceBundle, technicianProperties.isParentReq());
        }
        // With isParent false, the delete removes only the listed products' mappings and never
        // deletes the accounts.
        if (deletedProductDetails.length() > 0) {
            deleteCentralisedTechnician(technicianProperties.getTechnicianDetailsInJSON(), null, null, deletedProductDetails, failedComponentProducts, Boolean.FALSE);
        }

    }

    public void handleAPIResponseArray(JSONObject responseDetails, JSONArray userDetailsJSON, HashMap productDelegationDetails, JSONObject responseJSON, ArrayList failedProductList, ADSResourceBundle resourceBundle) {
        // The keys of responseDetails are product names. Each is turned back into a product id
        // before its RESPONSE object is handled.
        Iterator productIterator = responseDetails.keys();
        while(productIterator.hasNext()) {
            String componentProductName = (String) productIterator.next();
            Long componentProductId = CommonUtil.getProductId(componentProductName);
            JSONObject componentResponse = responseDetails.getJSONObject(componentProductName);
            handleApiResponse(componentProductId,componentResponse.getJSONObject("RESPONSE"), userDetailsJSON, productDelegationDetails, responseJSON, failedProductList, resourceBundle);
        }
    }

    /**
     * A product is failed as a whole, and drops out of the delegation map, when its reply signals
     * a general error. When the reply instead lists errors per user, the failures are attached to
     * those users' entries in userDetailsList. Both cases add messages to responseJSON.
     */
    public synchronized void handleApiResponse(Long componentProductId, JSONObject response, JSONArray userDetailsList, HashMap productDelegationDetails, JSONObject responseJSON, ArrayList failedProductsArray, ADSResourceBundle resourceBundle) {
        try {
            // A reply counts as a whole-product failure when it is empty, has ERROR_CODE, or lacks
            // MESSAGE, unless STATUS is "SUCCESS". For example, {} fails, {"STATUS":"SUCCESS"}
            // passes, and {"MESSAGE":[...]} without that status goes to the per-user branch.
            if ((response.isEmpty() || response.has("ERROR_CODE") || !response.has("MESSAGE")) && !response.optString("STATUS").equals("SUCCESS")) {
                failedProductsArray.add(componentProductId);
                if(productDelegationDetails != null) {
                    productDelegationDetails.remove(componentProductId);
                }
                // An empty reply gets the localised connection error. Otherwise the message is
                // resolved from ERROR_CODE, or from the fallback code HDT003 when the reply has
                // none.
                String errorMsg = resourceBundle.getString("ads.centralised_technician.connection_error");
                if(!response.isEmpty()) {
                    String errorCode = response.optString("ERROR_CODE", "HDT003");
                    errorMsg = response.optString("MESSAGE", null);
                    errorMsg = TechnicianUtil.getErrorMessage(errorCode, errorMsg, resourceBundle);
                }

                // The error is shown under the single user's name when exactly one user in one
                // domain was sent, and under a generic all-technicians label otherwise.
                String userName = resourceBundle.getString("ads.centralised_technician.error.all_technician_message");
                if (userDetailsList.length() == 1 && userDetailsList.getJSONObject(0).getJSONArray("userList").length() == 1) {
                    userName = userDetailsList.getJSONObject(0).getJSONArray("userList").getString(0);
                }
                setErrorResponse(responseJSON, CommonUtil.getProductDisplayName(componentProductId), userName , errorMsg);

            } else if (response.has("MESSAGE") && !response.optString("STATUS").equals("SUCCESS") && response.has("MESSAGE")) {
                String errorMsg;

                JSONArray ErrorMessageArray = response.optJSONArray("MESSAGE");

                for (int k = 0; k < ErrorMessageArray.length(); k++) {
                    JSONObject responseObject = ErrorMessageArray.getJSONObject(k);
                    String domainName = responseObject.optString("domainName");
                    JSONArray userError = responseObject.optJSONArray("MESSAGE");
                    // Each failed user's entry in failedUserDetails holds a userName, a details
                    // array, and a failedProductList. The failedProductList is a HashSet stored as
                    // a JSON value, which the status and delete methods later read back by
                    // casting.
                    JSONObject failedUserObject = JSONUtil.getJSONObject(userDetailsList, "domainName", domainName);

                    JSONArray failedUserDetailArray = failedUserObject.optJSONArray("failedUserDetails"), productDetailsJSONArray = new JSONArray();
                    if (failedUserDetailArray == null) {
                        failedUserDetailArray = new JSONArray();
                        failedUserObject.put("failedUserDetails", failedUserDetailArray);
                    }

                    for (int i = 0; i < userError.length(); i++) {
                        JSONObject error = userError.getJSONObject(i), failedProductDetailsObj;
                        String userName = error.optString("userName");
                        HashSet failedProductsList;
                        failedProductDetailsObj = JSONUtil.getJSONObject(failedUserDetailArray, "userName", userName);
                        if (failedProductDetailsObj == null) {
                            failedProductDetailsObj = new JSONObject();
                            failedProductDetailsObj.put("userName", userName);
                            failedProductDetailsObj.put("details", productDetailsJSONArray);
                            failedProductsList = new HashSet();
                            failedProductDetailsObj.put("failedProductList", (Object) failedProductsList);
                            failedUserDetailArray.put(failedProductDetailsObj);
                        } else {
                            productDetailsJSONArray = failedProductDetailsObj.optJSONArray("details");
                            failedProductsList = (HashSet) failedProductDetailsObj.opt("failedProductList");
                        }
                        JSONObject failedProdDetailObj = new JSONObject();
                        failedProdDetailObj.put("PRODUCT_ID", componentProductId);
                        failedProdDetailObj.put("MESSAGE", error.optString("MESSAGE"));
                        failedProductsList.add(componentProductId);
                        errorMsg = error.optString("MESSAGE", null);
                        String errorCode = error.optString("ERROR_CODE", "HDT003");

                        errorMsg = TechnicianUtil.getErrorMessage(errorCode, errorMsg, resourceBundle);
                        setErrorResponse(responseJSON,CommonUtil.getProductDisplayName(componentProductId),userName,errorMsg);
                        productDetailsJSONArray.put(failedProdDetailObj);
                    }
                }
            }
        } catch (Exception e) {
            failedProductsArray.add(componentProductId);
            if(productDelegationDetails != null) {
                productDelegationDetails.remove(componentProductId);
            }
            String errorMsg = resourceBundle.getString("ads.centralised_technician.error.all_technician_message");
            setErrorResponse(responseJSON, CommonUtil.getProductDisplayName(componentProductId), errorMsg,resourceBundle.getString("ads.centralised_technician.connection_error"));
        }
    }

    /**
     * "ROWS" holds a HashMap stored directly as a JSON value, mapping each user to a map from
     * product name to message. A second error for the same user and product replaces the first.
     * For example, two calls for user "u" on products A and B give {u: {A: m1, B: m2}}.
     */
    private static void setErrorResponse(JSONObject failedResponse, String productName, String userName, String message) {
        HashMap<String, HashMap<String, String>> failureProductIDVsErrorMessageMap;
        try {
            if (failedResponse.has("ROWS")) {
                failureProductIDVsErrorMessageMap = (HashMap<String, HashMap<String, String>>) failedResponse.get("ROWS");
            } else {
                failureProductIDVsErrorMessageMap = new HashMap<>();
                failedResponse.put("ROWS", (Object) failureProductIDVsErrorMessageMap);
            }
            if (failureProductIDVsErrorMessageMap.containsKey(userName)) {
                failureProductIDVsErrorMessageMap.get(userName).put(productName, message);
            } else {
                HashMap<String, String> productFailureVsMessage = new HashMap<>();
                productFailureVsMessage.put(productName, message);
                failureProductIDVsErrorMessageMap.put(userName, productFailureVsMessage);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception occurred while setting error message", e);
        }
    }



    /**
     * The delegation map is rebuilt from the request's component delegation details for each
     * technician, and each gets its own failure set, the union of its own failures and the shared
     * ones.
     */
    public static void addCentralisedTechnicianToParentProduct(TechnicianProperties technicianProperties, Set<Long> failedComponentProducts, JSONObject componentResponseKeyPair, ADSResourceBundle resourceBundle, boolean isParentReq) throws Exception {
        Iterator<IndividualTechnicianProperties> iterator = technicianProperties.getTechnicianDetails().iterator();

        while (iterator.hasNext()) {
            IndividualTechnicianProperties individualTechnicianProperties = iterator.next();
            HashSet<Long> cumulativeFailureErrorSet = new HashSet<>(failedComponentProducts);

            //Handling Group Technicians Failure Cases
            HashSet<Long> uniqueFailureSetForSingleTechnician = (HashSet) Stream.of(individualTechnicianProperties.getFailedProducts() == null ? Stream.empty() : individualTechnicianProperties.getFailedProducts().stream(),
                    cumulativeFailureErrorSet.stream()).flatMap(s -> s).collect(Collectors.toSet());
            addOrUpdateCentralisedTechnician(individualTechnicianProperties, technicianProperties, CentralisedDelegationUtil.handleDelegationRoleFromRequest(technicianProperties.getComponentDelegationDetails()), uniqueFailureSetForSingleTechnician, componentResponseKeyPair, resourceBundle, isParentReq);
        }
    }

    /**
     * Sync path for one user and one product. Product users are mapped to the application domain
     * and AD users to their mapping domain. The payload is checked, and the rest runs under the
     * user's lock: the account is created or updated, the product mapping and roles or delegations
     * are written, and the user is routed through group handling when groups apply.
     */
    public static void addOrUpdateCentralisedTechnician(int handlerType, String userName, String domain, JSONObject delegationDetails, JSONArray rolesID, Long productId, boolean isproductUser, String technicianStatus) throws Exception {

        try {

            boolean isNewuser = true;
            Object userId = null;

            if(isproductUser) {

                // When product technician addition sync is disabled, the addition is skipped.
                if(1 == handlerType && !CommonUtil.getProductParamBooleanValue(CommonUtil.getProductId(),"PRODUCT_TECHNICIAN_ADDITION_SYNC")) {
                    logger.log(Level.INFO, "Product technician addition not available so skipping technician addition for  {0} from {1} ",new Object[]{userName, CommonUtil.getProductDisplayName(productId)});
                    return;
                }
                // A product user always uses the application domain, whatever domain the caller
                // passed in.
                domain = CommonUtil.getApplicationDomainName();
            }

            else {
                domain = ADSAuthenticatorUtil.getAAAMappingDomainName(domain);
            }

            // A null domain, from a domain that has no mapping for an AD user, skips the user
            // without writing anything.
            if (domain == null) {
                logger.log(Level.INFO, "Domain not available so skipping technician addition for : {0} {1} ",new Object[]{userName,domain});
                return;
            }

            // Without roles, every delegation entry must be a non-empty array whose first element
            // is a JSON object. Otherwise the payload is logged and ignored, so nothing is
            // written.
            if(((rolesID==null) || rolesID.isEmpty()) && delegationDetails!=null) {
                Iterator it = delegationDetails.keys();
                while (it.hasNext()){
                    JSONArray ja = delegationDetails.getJSONArray((String) it.next());
                    if(ja.isEmpty() || !(ja.get(0) instanceof JSONObject)){
                        logger.log(Level.SEVERE,"Improper Sync Data -  Role/Delegation Data " + delegationDetails);
                        return;
                    }
                }
            }

            // The lock is taken before reading the user id, so two syncs for the same user cannot
            // both see a missing user and both create it.
            Object lock = getLockFor(userName, domain);
            synchronized (lock) {

                userId = CommonUtil.getUserId(userName, domain);
                if (userId != null && TechnicianUtil.isDefaultUser(Long.parseLong(userId.toString()))) {
                    logger.log(Level.INFO, "default users addition sync is restricted {0}", new Object[]{userName});
                    return;
                }

                if(TechnicianUtil.canSyncTechnician(userName, domain, delegationDetails, rolesID, productId)) {
                    DataObject technicianDO = TechnicianUtil.getCentralisedTechnicianDO(userName, domain);

                    if(!technicianDO.isEmpty()) {
                        isNewuser = false;
                    }

                    // Group membership is looked up in the directory for a new AD user and in the
                    // database for an existing one. Product users skip this lookup.
                    boolean isGrouptechnician = CentralizedTechnicianGroupUtil.isGroupTechnician((Long) userId);
                    ArrayList<Properties> groups = new ArrayList<>();
                    if(!isproductUser) {
                        groups = isNewuser ? CentralizedTechnicianGroupUtil.getUserAssociatedGroups(userName, domain) :
                                CentralizedTechnicianGroupUtil.getUserAssociatedGroupsFromDB(userName, domain);
                    }
                    // A user who is a group technician, or belongs to a group, is handled through
                    // the group-derived properties, and only if group technicians are enabled.
                    if (CommonUtil.getProductParamBooleanValue(CommonUtil.getProductId(), "IS_GROUP_TECHNICIAN_ENABLED")
                            && (isGrouptechnician || !groups.isEmpty())) {

                        if(groups.isEmpty()) {
                            groups = CentralizedTechnicianGroupUtil.getUserAssociatedGroupsIncludingDisabled(userName, domain);
                        }
                        TechnicianProperties technicianProperties = CentralizedTechnicianGroupUtil.getTechnicianProperties(userName, domain, groups, false,!isNewuser, !isNewuser);
                        technicianProperties.setParentReq(false);
                        // If the synced roles and delegations for this product differ from what
                        // the groups give, the user stops being a group technician and is marked
                        // OTHER_AUTHENTICATION.
                        boolean removeFromGroup = !CentralizedTechnicianGroupUtil.areDelegationsAndRolesEqual(productId, rolesID, delegationDetails, technicianProperties.getComponentDelegationDetails());
                        if (removeFromGroup) {
                            for (IndividualTechnicianProperties individualTechnicianProperties : technicianProperties.getTechnicianDetails()) {
                                individualTechnicianProperties.setGroupTechnician(false);
                            }
                            technicianProperties.setAuthType("OTHER_AUTHENTICATION");
                        }

                        JSONArray componentProducts = technicianProperties.getComponentDelegationDetails();
                        // The synced product is removed from the group-derived component list, so
                        // that the group write leaves it alone. It is written from the sync
                        // payload further below instead.
                        componentProducts = IntStream.range(0, componentProducts.length())
                                .mapToObj(componentProducts::optJSONObject)
                                .filter(Objects::nonNull)
                                .filter(o -> !productId.equals(Long.valueOf(String.valueOf(o.opt("PRODUCT_ID")))))
                                .collect(JSONArray::new, JSONArray::put, (a, b) -> {});
                        technicianProperties.setComponentDelegationDetails(componentProducts);
                        // An existing user who still matches the groups needs no write. One who no
                        // longer matches is rewritten with no failures and isParentReq false. A
                        // new user is fully added through addTechnician and reloaded, then treated
                        // as existing for the rest of this method.
                        if(!isNewuser) {
                            if (removeFromGroup) {
                                addCentralisedTechnicianToParentProduct(technicianProperties, new HashSet<>(), new JSONObject(), I18N.getInstance().getBundle(), false);
                            } else {
                                return;
                            }
                        } else {
                            getInstance().addTechnician(technicianProperties, I18N.getInstance().getBundle());
                            technicianDO = TechnicianUtil.getCentralisedTechnicianDO(userName, domain);
                            isNewuser = false;
                            userId = CommonUtil.getUserId(userName, domain);
                        }
                    }
                    DataObject technicianDataObject;

                    // A new user gets its user rows built in memory and, when group technicians
                    // are enabled, membership of the default group for its authentication type.
                    if(isNewuser) {				//This will add new user
                        technicianDataObject = new WritableDataObject();
                        userId = TechnicianHandler.adduserDetails(userName, domain, (WritableDataObject) technicianDataObject);
                        if(CommonUtil.getProductParamBooleanValue(CommonUtil.getProductId(), "IS_GROUP_TECHNICIAN_ENABLED")) {
                            Row groupRow = new Row("FwTechnicianGroupVsUser");
                            groupRow.set("GROUP_ID", CentralizedTechnicianGroupUtil.getDefaultGroupID(isproductUser ? "PRODUCT_AUTHENTICATION" : "AD_AUTHENTICATION"));
                            groupRow.set("USER_ID", userId);
                            technicianDataObject.addRow(groupRow);
                        }
                    }
                    else {
                        technicianDataObject = technicianDO;
                    }

                    Criteria productCriteria = new Criteria(Column.getColumn("ADSTechnicianVsProducts", "PRODUCT_ID"), productId, 0);
                    // An existing mapping for this product only has its status updated. Otherwise
                    // a new mapping row is added, and its TECHNICIAN_ID links the role and
                    // delegation rows written next.
                    Row productTechnicianRow = technicianDataObject.getRow("ADSTechnicianVsProducts", productCriteria);

                    Object technicianProductId;
                    if(productTechnicianRow != null) {				// Gives the ID for adding role/delegation
                        technicianProductId = productTechnicianRow.get("TECHNICIAN_ID");
                        productTechnicianRow.set("TECHNICIAN_STATUS", technicianStatus);
                    }
                    else {
                        userId =  userId==null ? (Long) technicianDataObject.getFirstRow("AaaLogin").get("USER_ID") : userId;
                        Row technicianVsProductRow =  new Row("ADSTechnicianVsProducts");
                        technicianVsProductRow.set("USER_ID",userId);
                        technicianVsProductRow.set("PRODUCT_ID",productId);
                        technicianVsProductRow.set("TECHNICIAN_STATUS", technicianStatus);
                        technicianDataObject.addRow(technicianVsProductRow);

                        technicianProductId = technicianVsProductRow.get("TECHNICIAN_ID");
                    }

                    // With roles, roles are written first and delegations only alongside them.
                    // Without roles, delegations carrying their own roles are written through the
                    // combined mapping call.
                    if(rolesID != null && rolesID.length() > 0) {
                        TechnicianHandler.addProductTechnicianToRoleMapping(technicianDataObject, rolesID, technicianProductId, productId);	//This will add roles for product technician

                        if(delegationDetails != null && delegationDetails.length() > 0) {	          //This will add delegation for product technician
                            TechnicianHandler.addProductTechnicianToDelegationMapping(technicianDataObject, delegationDetails, technicianProductId, productId);
                        }
                    }

                    else if(delegationDetails != null) {
                        TechnicianHandler.addProductTechnicianDelagationandRolesMapping(technicianDataObject, delegationDetails, productId, technicianProductId, isNewuser);
                    }

                    TechnicianProperties technicianProperties = new TechnicianProperties();
                    technicianProperties.setRoles(new HashSet<>());
                    technicianProperties.setDelegationDetails(new HashSet<>());

                    // A new account with no role of the active kind, ADS delegated roles or
                    // AaaAuthorizedRole, is switched to DISABLED. Only in that case is the object
                    // returned by createUserAccount written again.
                    if(isNewuser) {
                        technicianDataObject = AuthUtil.createUserAccount(technicianDataObject);
                        if (CommonUtil.getProductParamBooleanValue(CommonUtil.getProductId(), "IS_ADS_ROLES_ENABLED") ?
                                !technicianDataObject.getRows("ADSTechnicianDelegatedRoles").hasNext() :
                                !technicianDataObject.getRows("AaaAuthorizedRole").hasNext()) {
                            Row statusRow = technicianDataObject.getRow("AaaUserStatus");
                            statusRow.set("STATUS", "DISABLED");
                            technicianDataObject.updateRow(statusRow);
                            CommonUtil.getPersistence().update(technicianDataObject);
                        }
                    }
                    else {
                        CommonUtil.getPersistence().update(technicianDataObject);
                    }

                    Row aaaUserRow = technicianDataObject.getFirstRow("AaaUser");
                    // The post-process callback receives a properties object holding only this
                    // user and empty role and delegation sets.
                    technicianProperties.addIndividualTechnician((Long) aaaUserRow.get("USER_ID"),userName,domain);
                    CentralisedTechnicianInterface interfaceInstance = (CentralisedTechnicianInterface) ObjectFactory.getImplClassObj("CENTRALISED_TECHNICIAN_IMPL");
                    interfaceInstance.postProcess(technicianProperties.getTechnicianDetails().iterator().next(), technicianProperties, isNewuser, isNewuser ? "ADD_CENTRALISED_TECHNICIAN" : "UPDATE_CENTRALISED_TECHNICIAN");
                }
            }
        }
        catch (Exception e) {
            // Failures are logged with the user, domain and product, then rethrown wrapped. The
            // early returns above are not errors and throw nothing.
            logger.log(Level.SEVERE, "Exception while adding/updating technician: {0} of domain: {1} from product: {2}" ,new Object[]{userName, domain,CommonUtil.getProductDisplayName(productId)});
            throw new Exception(e);
        }
    }

    /**
     * Writes one technician from a UI or API request under its user lock. The account is created
     * or updated, then group memberships and per-product mappings are set for a group technician,
     * or default-group membership and delegations for a non-group one. The implementation
     * callbacks run before and after the save.
     */
    public static void addOrUpdateCentralisedTechnician(IndividualTechnicianProperties individualTechnicianProperties, TechnicianProperties technicianProperties, HashMap productDelegationDetails, HashSet failedComponentProducts, JSONObject responseJSON, ADSResourceBundle resourceBundle, boolean isParentReq) throws Exception {

        boolean isNewuser = false;

        Object userId = null;
        DataObject technicianDO;

        // The PRODUCT_AUTHENTICATION placeholder is replaced before the lock is taken, so the same
        // user always maps to the same lock key.
        if (individualTechnicianProperties.getDomainName().equals("PRODUCT_AUTHENTICATION")) {
            individualTechnicianProperties.setDomainName(CommonUtil.getApplicationDomainName());
        }
        Object lock = getLockFor(individualTechnicianProperties.getTechnicianName(), individualTechnicianProperties.getDomainName());
        synchronized (lock) {

            technicianDO = TechnicianUtil.getCentralisedTechnicianDO(individualTechnicianProperties.getTechnicianName(), individualTechnicianProperties.getDomainName());
            if (technicianDO.isEmpty()) {
                isNewuser = true;
                technicianDO = new WritableDataObject();
                userId = TechnicianHandler.adduserDetails(individualTechnicianProperties, technicianProperties, (WritableDataObject) technicianDO);
            } else {
                TechnicianHandler.updateTechnicianDO(individualTechnicianProperties, technicianProperties, technicianDO);
                userId = individualTechnicianProperties.getUserID();
            }

            if (individualTechnicianProperties.isGroupTechnician()) {
                List<Properties> technicianGroupIDS = technicianProperties.getGroupTechnicianId();
                // The groups are identified by the OBJECT_GUID of each group entry on the
                // properties, and that list selects the group rows.
                String[] technicianGroupGUIDList = technicianGroupIDS.stream().map(a -> a.getProperty("OBJECT_GUID")).toArray(String[]::new);
                Criteria groupGUIDCriteria = new Criteria(Column.getColumn("FwTechnicianGroupDetails", "GROUP_GUID"), technicianGroupGUIDList, 8);

                if (technicianProperties.getProductVsGroupId() != null) {
                    DataObject groupDetailsDO = CentralizedTechnicianGroupUtil.getTechnicianGroupDo(groupGUIDCriteria);
                    for (Map.Entry<Long, HashSet<Long>> entry : technicianProperties.getProductVsGroupId().entrySet()) {
                        Long componentProductId = entry.getKey();
                        // For the local product, membership rows are added for each listed group.
                        // For an existing user, the other group rows are removed at once through
                        // getPersistenceLite, before technicianDO itself is saved.
                        if (componentProductId.equals(CommonUtil.getProductId())) {
                            //Adding all the groups for this user to group users table
                            Criteria userIDCriteria = new Criteria(Column.getColumn("FwTechnicianGroupVsUser", "USER_ID"), userId, 0);
                            for (Long groupID : entry.getValue()) {

                                Criteria groupIDCriteria = new Criteria(Column.getColumn("FwTechnicianGroupVsUser", "GROUP_ID"), groupID, 0);
                                Row row = groupDetailsDO.getRow("FwTechnicianGroupVsUser", DBUtil.andCriteria(userIDCriteria, groupIDCriteria));
                                if (row == null) {
                                    row = new Row("FwTechnicianGroupVsUser");
                                    row.set("GROUP_ID", groupID);
                                    row.set("USER_ID", userId);
                                    technicianDO.addRow(row);
                                }
                            }
                            //when modifying delete the other user entries
                            if (!isNewuser) {
                                DeleteQuery deleteQuery = new DeleteQueryImpl("FwTechnicianGroupVsUser");
                                deleteQuery.setCriteria(DBUtil.andCriteria(userIDCriteria, new Criteria(Column.getColumn("FwTechnicianGroupVsUser", "GROUP_ID"), entry.getValue().toArray(), 9)));
                                CommonUtil.getPersistenceLite().delete(deleteQuery);
                            }
                        } else {
                            // Failed products are skipped. In a parent request, a product is also
                            // skipped unless a component delegation entry's PRODUCT_ID equals the
                            // product id as a string; an entry holding a number does not match.
                            if (!failedComponentProducts.contains(componentProductId)) {
                                boolean isNewProduct = false;
                                if (isParentReq && IntStream.range(0, technicianProperties.getComponentDelegationDetails().length())
                                        .mapToObj(technicianProperties.getComponentDelegationDetails()::getJSONObject)
                                        .noneMatch(o -> componentProductId.toString().equals(o.opt("PRODUCT_ID")))) { //Skip component products that are not in the component delegation request
                                    continue;
                                }

                                Criteria componentProductIdCriteria = new Criteria(Column.getColumn("ADSTechnicianVsProducts", "PRODUCT_ID"), componentProductId, 0);
                                Criteria userIdCriteria = new Criteria(Column.getColumn("ADSTechnicianVsProducts", "USER_ID"), userId, 0);
                                Row componentProductRow = groupDetailsDO.getRow("ADSTechnicianVsProducts", componentProductIdCriteria.and(userIdCriteria));
                                // Fall back to a direct lookup of the technician's mapping for this product
                                if (componentProductRow == null && userId instanceof Long) {
                                    SelectQuery query  = new SelectQueryImpl(Table.getTable("ADSTechnicianVsProducts"));
                                    query.setCriteria(new Criteria(Column.getColumn("ADSTechnicianVsProducts","USER_ID"),userId,0)
                                            .and(new Criteria(Column.getColumn("ADSTechnicianVsProducts","PRODUCT_ID"),componentProductId,0)));
                                    query.addSelectColumn(Column.getColumn("ADSTechnicianVsProducts","*"));
                                    DataObject dataObject =   CommonUtil.getPersistence().get(query);
                                    if(!dataObject.isEmpty()){
                                       componentProductRow = dataObject.getFirstRow("ADSTechnicianVsProducts");
                                    }
                                }

                                // A missing mapping is added as ACTIVE. An inactive one is
                                // reactivated at once with an update query, while a new row is
                                // saved later with technicianDO.
                                if (componentProductRow == null) {
                                    isNewProduct = true;
                                    componentProductRow = new Row("ADSTechnicianVsProducts");
                                    componentProductRow.set("USER_ID", userId);
                                    componentProductRow.set("PRODUCT_ID", componentProductId);
                                    componentProductRow.set("TECHNICIAN_STATUS", "ACTIVE");
                                    technicianDO.addRow(componentProductRow);
                                } else if (!"ACTIVE".equals(componentProductRow.get("TECHNICIAN_STATUS"))) {
                                    UpdateQuery query = new UpdateQueryImpl("ADSTechnicianVsProducts");
                                    query.setCriteria(new Criteria(Column.getColumn("ADSTechnicianVsProducts", "USER_ID"), userId, 0)
                                            .and(new Criteria(Column.getColumn("ADSTechnicianVsProducts", "PRODUCT_ID"), componentProductId, 0)));
                                    query.setUpdateColumn("TECHNICIAN_STATUS","ACTIVE");
                                    CommonUtil.getPersistence().update(query);
                                }

                                // Links the technician's product mapping to each listed group,
                                // adding only the links that are missing.
                                for (Long groopId : entry.getValue()) {
                                    Criteria technicianGroupIDCriteria = new Criteria(Column.getColumn("FwTechnicianGroupVsTechnician", "TECHNICIANGROUP_ID"), groopId, 0);
                                    Criteria groupTechUserIDCriteria = new Criteria(Column.getColumn("FwTechnicianGroupVsTechnician", "TECHNICIAN_ID"), componentProductRow.get("TECHNICIAN_ID"), 0);
                                    Row row = groupDetailsDO.getRow("FwTechnicianGroupVsTechnician", groupTechUserIDCriteria.and(technicianGroupIDCriteria));
                                    if (row == null) {
                                        row = new Row("FwTechnicianGroupVsTechnician");
                                        row.set("TECHNICIAN_ID", componentProductRow.get("TECHNICIAN_ID"));
                                        row.set("TECHNICIANGROUP_ID", groopId);
                                        technicianDO.addRow(row);
                                    }
                                }
                                // For a mapping that already existed, stale group links are
                                // deleted at once, outside technicianDO's save.
                                if (!isNewProduct) {
                                    DeleteQuery deleteQuery = new DeleteQueryImpl("FwTechnicianGroupVsTechnician");
                                    deleteQuery.setCriteria(DBUtil.andCriteria(new Criteria(Column.getColumn("FwTechnicianGroupVsTechnician", "TECHNICIAN_ID"), componentProductRow.get("TECHNICIAN_ID"), 0),
                                            new Criteria(Column.getColumn("FwTechnicianGroupVsTechnician", "TECHNICIANGROUP_ID"), entry.getValue().toArray(), 9)));
                                    CommonUtil.getPersistenceLite().delete(deleteQuery);
                                }
                            }
                        }
                    }
                } else {
                    // Without per-product group ids, the groups are loaded by GUID together with
                    // their products, technician links and members, sorted by PRIORITY_ID. The
                    // first group returned per product below therefore follows that order.
                    SelectQuery technicianGroupsDO = new SelectQueryImpl(Table.getTable("FwTechnicianGroupDetails"));
                    technicianGroupsDO.addJoin(new Join("FwTechnicianGroupDetails", "FwTechnicianGroupVsProducts", new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, 1));
                    technicianGroupsDO.addJoin(new Join("FwTechnicianGroupVsProducts", "FwTechnicianGroupVsTechnician", new String[]{"TECHNICIANGROUP_ID"}, new String[]{"TECHNICIANGROUP_ID"}, 1));
                    technicianGroupsDO.addJoin(new Join("FwTechnicianGroupDetails", "FwTechnicianGroupVsUser", new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, 1));
                    technicianGroupsDO.addJoin(new Join("FwTechnicianGroupVsUser", "AaaUser", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1));
                    technicianGroupsDO.addJoin(new Join("AaaUser", "ADSTechnicianVsProducts", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1));
                    technicianGroupsDO.setCriteria(groupGUIDCriteria);
                    technicianGroupsDO.addSelectColumn(Column.getColumn(null, "*"));
                    technicianGroupsDO.addSortColumn(new SortColumn(Column.getColumn("FwTechnicianGroupDetails", "PRIORITY_ID"), true));
                    DataObject technicianGroupsRows = CommonUtil.getPersistence().get(technicianGroupsDO);
                    Iterator technicianIterator = technicianGroupsRows.getRows("FwTechnicianGroupDetails");
                    //Add all the groups for this user to group users table
                    while (technicianIterator.hasNext()) {
                        Row groupDetailsRow = (Row) technicianIterator.next();
                        Criteria criteria = new Criteria(Column.getColumn("FwTechnicianGroupVsUser", "GROUP_ID"), (Long)groupDetailsRow.get("GROUP_ID"), 0);
                        criteria = criteria.and(new Criteria(Column.getColumn("FwTechnicianGroupVsUser", "USER_ID"), userId, 0));
                        Row row = technicianGroupsRows.getRow("FwTechnicianGroupVsUser", criteria);
                        if (row == null) {
                            row = new Row("FwTechnicianGroupVsUser");
                            row.set("GROUP_ID", groupDetailsRow.get("GROUP_ID"));
                            row.set("USER_ID", userId);
                            technicianDO.addRow(row);
                        }
                    }
                    // Only products named in the request's component delegation details are mapped
                    // here, and failed products are skipped as above.
                    for (int i = 0; i < technicianProperties.getComponentDelegationDetails().length(); i++) {
                        JSONObject componentProductDetails = technicianProperties.getComponentDelegationDetails().getJSONObject(i);
                        Long componentProductId = componentProductDetails.getLong("PRODUCT_ID");
                        if (!failedComponentProducts.contains(componentProductId)) {
                            Criteria componentProductIdCriteria = new Criteria(Column.getColumn("ADSTechnicianVsProducts", "PRODUCT_ID"), componentProductId, 0);
                            Criteria userIdCriteria = new Criteria(Column.getColumn("ADSTechnicianVsProducts", "USER_ID"), userId, 0);
                            Row componentProductRow = technicianGroupsRows.getRow("ADSTechnicianVsProducts", componentProductIdCriteria.and(userIdCriteria));

                            // Fall back to a direct lookup of the technician's mapping for this product
                            if (componentProductRow == null && userId instanceof Long) {
                                SelectQuery query  = new SelectQueryImpl(Table.getTable("ADSTechnicianVsProducts"));
                                query.setCriteria(new Criteria(Column.getColumn("ADSTechnicianVsProducts","USER_ID"),userId,0)
                                        .and(new Criteria(Column.getColumn("ADSTechnicianVsProducts","PRODUCT_ID"),componentProductId,0)));
                                query.addSelectColumn(Column.getColumn("ADSTechnicianVsProducts","*"));
                                DataObject dataObject =   CommonUtil.getPersistence().get(query);
                                if(!dataObject.isEmpty()){
                                    componentProductRow = dataObject.getFirstRow("ADSTechnicianVsProducts");
                                }
                            }

                            if (componentProductRow == null) {
                                componentProductRow = new Row("ADSTechnicianVsProducts");
                                componentProductRow.set("USER_ID", userId);
                                componentProductRow.set("PRODUCT_ID", componentProductId);
                                componentProductRow.set("TECHNICIAN_STATUS", "ACTIVE");
                                technicianDO.addRow(componentProductRow);
                            } else if (!"ACTIVE".equals(componentProductRow.get("TECHNICIAN_STATUS"))) {
                                UpdateQuery query = new UpdateQueryImpl("ADSTechnicianVsProducts");
                                query.setCriteria(new Criteria(Column.getColumn("ADSTechnicianVsProducts", "USER_ID"), userId, 0)
                                        .and(new Criteria(Column.getColumn("ADSTechnicianVsProducts", "PRODUCT_ID"), componentProductId, 0)));
                                query.setUpdateColumn("TECHNICIAN_STATUS","ACTIVE");
                                CommonUtil.getPersistence().update(query);
                            }

                            //map the technician to the product's groups; only the first one unless multi role selection is allowed
                            Iterator productsIterator = technicianGroupsRows.getRows("FwTechnicianGroupVsProducts", new Criteria(Column.getColumn("FwTechnicianGroupVsProducts", "PRODUCT_ID"), componentProductDetails.getLong("PRODUCT_ID"), 0));
                            // The break below keeps the technician linked only to the first group
                            // for the product in PRIORITY_ID order, unless the product allows
                            // selecting several roles.
                            boolean needRoles = TechnicianUtil.getProductDelegationDetails(componentProductId).getBoolean("IS_MULTI_ROLE_SELECTION");
                            while (productsIterator.hasNext()) {
                                Row technicianGroupsVsProductRow = (Row) productsIterator.next();
                                Criteria technicianGroupIDCriteria = new Criteria(Column.getColumn("FwTechnicianGroupVsTechnician", "TECHNICIANGROUP_ID"), technicianGroupsVsProductRow.get("TECHNICIANGROUP_ID"), 0);
                                Criteria groupTechUserIDCriteria = new Criteria(Column.getColumn("FwTechnicianGroupVsTechnician", "TECHNICIAN_ID"), componentProductRow.get("TECHNICIAN_ID"), 0);
                                Row technicianGroupUserVsRoleRow = technicianGroupsRows.getRow("FwTechnicianGroupVsTechnician", groupTechUserIDCriteria.and(technicianGroupIDCriteria));
                                if (technicianGroupUserVsRoleRow == null) {
                                    technicianGroupUserVsRoleRow =  new Row("FwTechnicianGroupVsTechnician");
                                    technicianGroupUserVsRoleRow.set("TECHNICIAN_ID", componentProductRow.get("TECHNICIAN_ID"));
                                    technicianGroupUserVsRoleRow.set("TECHNICIANGROUP_ID", technicianGroupsVsProductRow.get("TECHNICIANGROUP_ID"));
                                    technicianDO.addRow(technicianGroupUserVsRoleRow);
                                }
                                if(!needRoles) {
                                    break;
                                }
                            }
                        }
                    }
                }
            } else {	//to add non-group user if previously it is added as a group user
                // A new non-group technician joins the default group for its authentication type
                // when group technicians are enabled.
                if (isNewuser) {

                    if(CommonUtil.getProductParamBooleanValue(CommonUtil.getProductId(), "IS_GROUP_TECHNICIAN_ENABLED")) {
                        Row groupRow = new Row("FwTechnicianGroupVsUser");
                        groupRow.set("GROUP_ID", CentralizedTechnicianGroupUtil.getDefaultGroupID(individualTechnicianProperties.getAuthType()));
                        groupRow.set("USER_ID", userId);
                        technicianDO.addRow(groupRow);
                    }
                } else {
                    // A stored group technician who is now written as non-group has its group
                    // entries removed and is put back in its default group.
                    if (CentralizedTechnicianGroupUtil.isGroupTechnician(individualTechnicianProperties.getUserID()) && !individualTechnicianProperties.isGroupTechnician()) {
                        CentralizedTechnicianGroupUtil.removeGroupTechnicianEntries(individualTechnicianProperties);
                        Row row = new Row("FwTechnicianGroupVsUser");
                        row.set("GROUP_ID", CentralizedTechnicianGroupUtil.getDefaultGroupID(individualTechnicianProperties.getAuthType()));
                        row.set("USER_ID", individualTechnicianProperties.getUserID());
                        technicianDO.addRow(row);
                    }
                }
            }

            // Group technicians get their delegations through their groups, so only non-group
            // technicians have delegation rows written here. An empty map is rebuilt from the
            // request.
            if(!individualTechnicianProperties.isGroupTechnician()) {
                CentralisedDelegationUtil.addOrUpdateDelegationDetails(technicianDO, productDelegationDetails.isEmpty() ? CentralisedDelegationUtil.handleDelegationRoleFromRequest(technicianProperties.getComponentDelegationDetails()) : productDelegationDetails, failedComponentProducts, false, isParentReq, individualTechnicianProperties);
            }
            CentralisedTechnicianInterface interfaceInstance = (CentralisedTechnicianInterface) ObjectFactory.getImplClassObj("CENTRALISED_TECHNICIAN_IMPL");
            // preProcess sees the data object before it is saved, so the implementation can still
            // change it.
            interfaceInstance.preProcess(technicianDO, technicianProperties, isNewuser, isNewuser ? "ADD_CENTRALISED_TECHNICIAN" : "UPDATE_CENTRALISED_TECHNICIAN");
            if (isNewuser) {
                AuthUtil.createUserAccount(technicianDO);

                //Apply the password policy's change password on login setting if no AD users exist
                if(!technicianProperties.hasADUsers() && PasswordPolicyHandler.doesChangePasswordonLoginExist(technicianDO.getFirstRow("AaaPasswordStatus"))) {
                    // The password-policy setting is written straight to the new account's
                    // AaaPasswordStatus row with an update query.
                    UpdateQuery updateQuery = new UpdateQueryImpl("AaaPasswordStatus");
                    Criteria pwdIDCriteria = new Criteria(Column.getColumn("AaaPasswordStatus", "PASSWORD_ID"), technicianDO.getFirstRow("AaaPassword").get("PASSWORD_ID"), 0);
                    updateQuery.setCriteria(pwdIDCriteria);
                    updateQuery.setUpdateColumn("CHANGE_PWD_ON_LOGIN", PasswordPolicyHandler.isPwdPolicyChangePwdEnabled());
                    CommonUtil.getPersistence().update(updateQuery);
                }
            } else {
                // An existing technician is saved, and its cached delegations are cleared so that
                // later reads see the new mappings.
                CommonUtil.getPersistence().update(technicianDO);
                TechnicianUtil.clearDelegationCache((Long) userId);
            }
            // Writes the stored user id back into the individual properties, so the failure
            // response and postProcess see it, and so does the caller.
            individualTechnicianProperties.setUserId((Long) technicianDO.getFirstRow("AaaUser").get("USER_ID"));

            if (isParentReq) {
                CentralizedTechnicianGroupUtil.updateGroupTechnicianFailureResponse(responseJSON,technicianProperties, new HashMap<>(), resourceBundle,null, individualTechnicianProperties.isGroupTechnician());
            }
            interfaceInstance.postProcess(individualTechnicianProperties, technicianProperties, isNewuser, isNewuser ? "ADD_CENTRALISED_TECHNICIAN" : "UPDATE_CENTRALISED_TECHNICIAN");
        }
    }


    /**
     * Chooses among three paths. A component PRODUCT_ID with no failure sets that product's
     * mapping status for all ids. The local PRODUCT_ID with a parent-allowed call changes the
     * technicians' status through TechnicianHandler. No PRODUCT_ID updates every mapping that did
     * not fail, and also the login status when the call is parent-allowed. Other combinations
     * change nothing.
     */
    public static void updateCentralisedTechnicianStatus(String action, Long componentProductId, Long[] technicianIdArray, boolean isParentProductIDRequest, boolean isFailure, JSONArray userDetailsList, ArrayList failedProductsList) throws DataAccessException {

        if(componentProductId != null && !componentProductId.equals(CommonUtil.getProductId()) && !isFailure) {
            UpdateQuery products = new UpdateQueryImpl("ADSTechnicianVsProducts");
            products.setUpdateColumn("TECHNICIAN_STATUS", action);
            Criteria c1 = new Criteria(Column.getColumn("ADSTechnicianVsProducts", "USER_ID"), technicianIdArray, 8);
            c1 = c1.and(new Criteria(Column.getColumn("ADSTechnicianVsProducts", "PRODUCT_ID"), componentProductId, 0));
            products.setCriteria(c1);
            CommonUtil.getPersistence().update(products);

        }
        else if(componentProductId != null && componentProductId.equals(CommonUtil.getProductId()) && isParentProductIDRequest) {
            TechnicianHandler.updateTechnicianStatus(action, technicianIdArray);

        } else {
            if (componentProductId == null) {
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AaaLogin"));
                selectQuery.addJoin(new Join("AaaLogin", "ADSTechnicianVsProducts", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1));
                selectQuery.addJoin(new Join("AaaLogin", "AaaUserStatus", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1));
                selectQuery.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, 1));
                selectQuery.setCriteria(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), technicianIdArray, 8));
                selectQuery.addSelectColumn(Column.getColumn("AaaUserStatus", "*"));
                selectQuery.addSelectColumn(Column.getColumn("ADSTechnicianVsProducts", "*"));
                selectQuery.addSelectColumn(Column.getColumn("AaaLogin", "*"));
                DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
                // Mappings are matched to the domain of each userDetailsList entry, and the
                // PRODUCT_AUTHENTICATION placeholder stands for the application domain.
                for (int l = 0; l < userDetailsList.length(); l++) {
                    String domainName = userDetailsList.getJSONObject(l).getString("domainName");
                    if(domainName.equals("PRODUCT_AUTHENTICATION"))  {
                        domainName = CommonUtil.getApplicationDomainName();
                    }
                    Criteria domainCriteria = new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, 0);

                    Iterator<Row> iterator1 = dataObject.getRows("ADSTechnicianVsProducts", domainCriteria);


                    while (iterator1.hasNext()) {
                        Row technicianVsProduct = iterator1.next();
                        Long componentId = (Long) technicianVsProduct.get("PRODUCT_ID");
                        Row currentUserRow = dataObject.getRow("AaaLogin", technicianVsProduct);
                        String userName = (String) currentUserRow.get("NAME");
                        JSONArray failedUserDetails = userDetailsList.optJSONObject(l, new JSONObject()).optJSONArray("failedUserDetails", new JSONArray());
                        JSONObject failedObject = JSONUtil.getJSONObject(failedUserDetails, "userName", userName);
                        HashSet failedProducts = failedObject == null ? null : (HashSet) failedObject.opt("failedProductList");
                        // A mapping keeps its status when its product failed for the whole request
                        // or for this user. updateRow still runs on every mapping that was read.
                        if(!failedProductsList.contains(componentId) && (failedProducts == null || !failedProducts.contains(componentId))) {
                            technicianVsProduct.set("TECHNICIAN_STATUS", action);
                        }
                        dataObject.updateRow(technicianVsProduct);
                    }
                }

                Iterator<Row> aaaUserStatusIterator = dataObject.getRows("AaaUserStatus");
                // Login status is changed only for technicians allowed in the local product.
                // Refused ids keep their current account status.
                if(isParentProductIDRequest) {
                    while (aaaUserStatusIterator.hasNext()) {
                        Row userStatusRow = (Row) aaaUserStatusIterator.next();
                        userStatusRow.set("STATUS", action);
                        dataObject.updateRow(userStatusRow);
                    }
                }
                // On disable with the API feature on, every loaded account's API tokens are
                // revoked before the changes are saved.
                if(action.equals("DISABLED") && FeatureUtil.isFeatureEnabled("API_EXPOSE")) {

                    aaaUserStatusIterator =  dataObject.getRows("AaaAccount");

                    while(aaaUserStatusIterator.hasNext()) {
                        Row userRow = aaaUserStatusIterator.next();
                        Long accountId = (Long) userRow.get("ACCOUNT_ID");
                        ADSAuthTokenHandler.revokeAccountTokens(accountId);
                    }
                }

                CommonUtil.getPersistence().update(dataObject);

                // Sessions are invalidated only on disable, and only after the status change has
                // been saved.
                if (action.equals("DISABLED")) {
                    TechnicianUtil.inValidateAllActiveSessions(technicianIdArray);
                }
            }
        }
    }

    /**
     * Splits the users into partial deletes, which remove only some product mappings, and full
     * deletes, which remove whole accounts. A user is a partial delete when it has a failed
     * product or when isParent is false. Groups created by deleted users are handed to the default
     * admin before the accounts are removed, and the implementation callbacks wrap the work.
     */
    public static void deleteCentralisedTechnician(JSONArray technicianUserDetails, HashMap<String, HashSet> userNameVsProduct, Object[] technicianIds, JSONArray componentProductArray, ArrayList apiFailedProductList, boolean isParent) throws DataAccessException, JSONException {

        Criteria userCriteria = null;
        Criteria productUserCriteria = null;
        // Ids given directly, from technicians with no product mapping, are deleted by id and need
        // no name lookup.
        if(technicianIds != null && technicianIds.length > 0) {
            productUserCriteria = new Criteria(Column.getColumn("AaaUser", "USER_ID"), technicianIds, 8);
        }
        boolean isdeleteAllMapping = true;
        DeleteQuery deleteQuery =  new DeleteQueryImpl("ADSTechnicianVsProducts");
        deleteQuery.addJoin(new Join("ADSTechnicianVsProducts","AaaUser",new String[]{"USER_ID"},new String[]{"USER_ID"},2));
        deleteQuery.addJoin(new Join("AaaUser","AaaLogin",new String[]{"USER_ID"},new String[]{"USER_ID"},2));
        Criteria historyCriteria = null;

        CentralisedTechnicianInterface interfaceInstance = (CentralisedTechnicianInterface) ObjectFactory.getImplClassObj("CENTRALISED_TECHNICIAN_IMPL");
        if (technicianIds != null) {
            interfaceInstance.preProcess(null, new TechnicianProperties(technicianIds), false, "DELETE_CENTRALISED_TECHNICIAN");
        }

        for(int i = 0 ; i < technicianUserDetails.length() ;i++) {
            JSONObject domainDetails = technicianUserDetails.optJSONObject(i);
            String domainName = domainDetails.optString("domainName");
            if(domainName.equals("PRODUCT_AUTHENTICATION"))  {
                domainName = CommonUtil.getApplicationDomainName();
            }

            JSONArray userDetails = domainDetails.optJSONArray("userList");
            JSONArray failedUserDetailsArray = domainDetails.optJSONArray("failedUserDetails");

            Criteria domainCriteria = new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, 0);
            Criteria historyDomainCriteria = domainCriteria;
            Criteria usernameCriteria = null;
            Criteria newCriteria;
            for (int j = 0; j < userDetails.length(); j++) {
                String userName = userDetails.getString(j);
                JSONArray userName1 = domainDetails.optJSONArray("failedUserDetails", new JSONArray());
                JSONObject failedDetails = JSONUtil.getJSONObject(userName1, "userName", userName);
                HashSet failedProductArray = failedDetails == null ? new HashSet() : (HashSet) failedDetails.opt("failedProductList");

                boolean isFailed = false;
                // isFailed is set when any product that failed for the whole request is one the
                // user is mapped to. With a null userNameVsProduct the check is skipped.
                for(int g = 0;g < apiFailedProductList.size() && userNameVsProduct != null; g++) {
                    if(userNameVsProduct.get(userName).contains(apiFailedProductList.get(g))) {
                        isFailed = true;
                        break;
                    }
                }
                // A partial delete removes only mapping rows for this user and domain that match
                // the failed-product and scope criteria, and keeps the account. Every other user
                // is added to the full-delete name list for the domain.
                if ((failedUserDetailsArray != null && failedProductArray.size() > 0) || (isFailed && apiFailedProductList.size() > 0) || !isParent) {
                    isdeleteAllMapping = false;
                    newCriteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), userName, 0);
                    newCriteria = DBUtil.andCriteria(newCriteria, new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, 0));
                    if (failedUserDetailsArray != null && failedProductArray.size() > 0) {
                        newCriteria = DBUtil.andCriteria(newCriteria, new Criteria(Column.getColumn("ADSTechnicianVsProducts", "PRODUCT_ID"), failedProductArray.toArray(), 9));
                    }
                    if (apiFailedProductList.size() > 0) {
                        newCriteria = DBUtil.andCriteria(newCriteria, new Criteria(Column.getColumn("ADSTechnicianVsProducts", "PRODUCT_ID"), apiFailedProductList.toArray(), 9));
                    }
                    if (componentProductArray != null) {
                        newCriteria = DBUtil.andCriteria(newCriteria, new Criteria(Column.getColumn("ADSTechnicianVsProducts", "PRODUCT_ID"), JSONUtil.toLongArray(componentProductArray), 8));
                    }
                    userCriteria = userCriteria == null ? newCriteria : DBUtil.orCriteria(userCriteria, newCriteria);
                } else {
                    if (usernameCriteria == null) {
                        usernameCriteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), userName, 0);
                    } else {
                        usernameCriteria = DBUtil.orCriteria(usernameCriteria, new Criteria(Column.getColumn("AaaLogin", "NAME"), userName, 0));
                    }
                }
                // The user's cached delegations are cleared whichever kind of delete applies.
                TechnicianUtil.clearDelegationCache(AuthUtil.getUserId(userName, domainName));
            }
            // The full-delete names of each domain are tied to that domain, and all domains are
            // combined into one criteria.
            if(usernameCriteria != null) {
                usernameCriteria = DBUtil.andCriteria(usernameCriteria, historyDomainCriteria);
                if(historyCriteria == null) {
                    historyCriteria = usernameCriteria;
                } else {
                    historyCriteria = DBUtil.orCriteria(historyCriteria, usernameCriteria);
                }
            }
        }

        // The mapping delete runs only if at least one user was a partial delete.
        if (!isdeleteAllMapping) {
            deleteQuery.setCriteria(userCriteria);
            CommonUtil.getPersistence().delete(deleteQuery);
        }
        SelectQuery technicianGroupDO = new SelectQueryImpl(Table.getTable("FwTechnicianGroupDetails"));
        technicianGroupDO.addJoin(new Join("FwTechnicianGroupDetails","AaaUser",new String[]{"CREATED_USER_ID"},new String[]{"USER_ID"},1));
        technicianGroupDO.addJoin(new Join("AaaUser","AaaLogin",new String[]{"USER_ID"},new String[]{"USER_ID"},1));
        technicianGroupDO.addSelectColumn(Column.getColumn(null,"*"));
        Criteria creationCriteria = null;

        // Groups to reassign are those created by full-delete users, and only when isParent is
        // true, together with those created by users deleted by id.
        if(historyCriteria != null && isParent && productUserCriteria!=null) {
            creationCriteria = DBUtil.orCriteria(historyCriteria, productUserCriteria);
        } else if(historyCriteria != null && isParent){
            creationCriteria = historyCriteria;
        } else if (productUserCriteria!=null){
            creationCriteria = productUserCriteria;
        }

        if(creationCriteria != null) {
            technicianGroupDO.setCriteria(creationCriteria);
            DataObject technicianGroupDataObject = CommonUtil.getPersistenceLite().get(technicianGroupDO);
            if(technicianGroupDataObject != null) {
                Iterator technicianIterator = technicianGroupDataObject.getRows("FwTechnicianGroupDetails");
                while(technicianIterator.hasNext()) {
                    Row technicianRow = (Row) technicianIterator.next();
                    // Every matched group is given the default admin as creator, so it outlives
                    // the account being deleted.
                    technicianRow.set("CREATED_USER_ID", TechnicianUtil.getDefaultAdminuserId());
                    technicianGroupDataObject.updateRow(technicianRow);
                }
                CommonUtil.getPersistenceLite().update(technicianGroupDataObject);
            }
        }

        // Two-factor enrollments are removed before the AaaUser rows, matched by id and by the
        // full-delete criteria. The deleted ids are then dropped from the admin user list.
        if (historyCriteria != null && isParent) {
            deleteQuery = new DeleteQueryImpl("AaaUser");
            deleteQuery.addJoin(new Join("AaaUser","AaaLogin",new String[]{"USER_ID"},new String[]{"USER_ID"},2));

            if (productUserCriteria != null) {
                historyCriteria = DBUtil.orCriteria(historyCriteria, productUserCriteria);
            }

            deleteQuery.setCriteria(historyCriteria);
            Criteria criteria2 = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), technicianIds, 8);
            criteria2 = DBUtil.orCriteria(criteria2, historyCriteria);
            ADSTwoFactorHandler.deleteUserEnrollment(criteria2);
            CommonUtil.getPersistence().delete(deleteQuery);
            TechnicianUtil.removeAdminUserIdFromList(technicianIds);
        } else if (productUserCriteria != null) {
            Criteria criteria1 = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), technicianIds, 8);
            ADSTwoFactorHandler.deleteUserEnrollment(criteria1);
            CommonUtil.getPersistence().delete(productUserCriteria);
            TechnicianUtil.removeAdminUserIdFromList(technicianIds);
        }
        // Runs after every path, with no user data passed.
        interfaceInstance.postProcess(null, null, false, "DELETE_CENTRALISED_TECHNICIAN");

    }

    /**
     * Removes a product's technician mappings, component roles and delegation links, plus its
     * group links when group technicians are enabled. Then delegations left without a product link
     * are removed, and component roles too unless MSSP. Errors are only logged, so earlier deletes
     * stay in effect.
     */
    public static void deleteCentralisedTechnicianDetails(Long productId){
        try {
            CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("ADSTechnicianVsProducts","PRODUCT_ID"),productId,0));
            CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("ADSComponentRolesVsProducts","PRODUCT_ID"),productId,0));
            CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("ADSTechnicianDelegationVsProducts","PRODUCT_ID"),productId,0));
            if(CommonUtil.getProductParamBooleanValue(CommonUtil.getProductId(), "IS_GROUP_TECHNICIAN_ENABLED")) {
                CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("FwTechnicianGroupVsProducts","PRODUCT_ID"),productId,0));
            }
            DeleteQuery query = new DeleteQueryImpl("ADSTechnicianDelegations");
            query.addJoin(new Join("ADSTechnicianDelegations","ADSTechnicianDelegationVsProducts",new String[]{"DELEGATION_ID"},new String[]{"DELEGATION_ID"},1));
            Criteria c1 = new Criteria(Column.getColumn("ADSTechnicianDelegationVsProducts","PRODUCT_ID"),null,0);
            query.setCriteria(c1);
            CommonUtil.getPersistence().delete(query);

            if(!CommonUtil.isMSSP()) {
                query = new DeleteQueryImpl("ADSComponentRoles");
                query.addJoin(new Join("ADSComponentRoles","ADSComponentRolesVsProducts",new String[]{"COMPONENT_ROLE_ID"},new String[]{"COMPONENT_ROLE_ID"},1));
                c1 = new Criteria(Column.getColumn("ADSComponentRolesVsProducts","PRODUCT_ID"),null,0);
                query.setCriteria(c1);
                CommonUtil.getPersistence().delete(query);
            }
            TechnicianUtil.clearDelegationCache();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occured while deleting centralised technician details from db" , e);
        }
        return;
    }

    /**
     * Returns one shared monitor per username and domain pair, compared case-insensitively, so
     * that concurrent add and update calls for the same technician run one at a time. For example,
     * "Alice" in "CORP" and "alice" in "corp" both map to the key "alice::corp". The map holds
     * weak keys, and the monitor is the stored key string itself, so an entry is kept while any
     * caller holds its monitor and can be dropped only once no caller holds it.
     */
    private static Object getLockFor(String username, String domain) {
        String key = username.toLowerCase() + "::" + domain.toLowerCase();
        // The whole lookup and insert runs while holding the map's own monitor.
        synchronized (TECH_LOCKS) {
            Object ref = TECH_LOCKS.get(key);
            // A missing entry and a cleared reference are treated alike: the freshly built key
            // string becomes both the stored key and the returned monitor.
            Object lock = ref == null ? null : ((WeakReference<?>) ref).get();
            if (lock == null) {
                lock = key;
                TECH_LOCKS.put(key, new WeakReference<>(key));
            }
            return lock;
        }
    }
}
