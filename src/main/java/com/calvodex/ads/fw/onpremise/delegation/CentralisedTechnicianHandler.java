/*
 * Manages centralised technicians: accounts held in this parent product and delegated, with roles
 * and delegations, to connected component products. Add, update, delete and enable/disable
 * requests follow the same sequence. First one API call per component product is placed on a fixed
 * pool created for that call. Once the pool drains, every product's reply goes through
 * handleAPIResponseArray and handleApiResponse into a failed-product list, per-user failure
 * details and a ROWS error map. Only then are the parent tables written (AaaUser/AaaLogin,
 * ADSTechnicianVsProducts and the role, delegation and group mapping tables), with failed products
 * left out. Requests arrive either as raw JSONObject params or as TechnicianProperties, and the
 * latter path serialises each user's parent write through getLockFor. The getTechnicianDetails and
 * fetchTechnicianGroupDetails methods read back roles, domains and per-product delegations for the
 * client.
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
import com.calvodex.ads.fw.onpremise.delegation.constants.TechnicianConstants;
import com.calvodex.ads.fw.onpremise.delegation.util.CentralisedTechnicianUtil;
import com.calvodex.ads.fw.onpremise.delegation.util.TechnicianUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.FeatureUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.time.ZoneId;
import java.time.ZonedDateTime;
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

import com.adventnet.ds.query.SortColumn;
import com.calvodex.ads.fw.onpremise.delegation.TechnicianProperties.IndividualTechnicianProperties;
import com.calvodex.ads.fw.onpremise.delegation.util.CentralizedTechnicianGroupUtil;
import com.calvodex.ads.fw.onpremise.passwordpolicy.PasswordPolicyHandler;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Obtained through getInstance. The instance methods keep no per-request fields; each call builds
 * its own pool and response objects, and the static methods work without an instance.
 */
public class CentralisedTechnicianHandler {

    private static Logger logger = Logger.getLogger("ADSLogger");

    /**
     * Size of every per-request pool: one thread per available processor, read once when the class
     * loads. For example, an eight-core host gives each request a fixed pool of 8 threads, however
     * many products it targets.
     */
    private static final int MAX_EXECUTORS = Runtime.getRuntime().availableProcessors();
    /**
     * Per-technician monitors for getLockFor. WeakHashMap holds its keys weakly and each value is
     * a WeakReference to that same key string, so a value never keeps its own key alive.
     * synchronizedMap makes single calls thread-safe, while getLockFor also locks the map for its
     * check-then-insert.
     */
    private static final Map<String, Object> TECH_LOCKS = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * volatile so that a thread seeing a non-null instance in getInstance's unlocked check also
     * sees it fully constructed.
     */
    private static volatile CentralisedTechnicianHandler instance = null;

    /**
     * Double-checked locking. The outer check avoids taking the class lock once the instance
     * exists. The inner check, made under the lock, stops two threads that both saw null from each
     * building an instance.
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
     * Creates new technicians from raw request JSON. Each productDelegations entry yields one
     * ADD_CENTRALISED_TECHNICIAN call, and setApiProperties records that product's role and
     * delegation IDs in productDelegationDetails. Parent rows are written only after the pool has
     * drained and failed products have been dropped from that map. Any exception is logged and
     * reported as STATUS_CODE 9002.
     */
    public JSONObject addTechnician(final JSONObject params, ADSResourceBundle resourceBundle) throws Exception {
        // A new pool for this call only; the finally block shuts it down on every exit path,
        // including the early returns. Calling shutdown again after the explicit shutdown below
        // has no further effect.
        final ExecutorService executorService = Executors.newFixedThreadPool(MAX_EXECUTORS);
        final JSONObject handlerResponse = new JSONObject();
        JSONObject responseJSON = new JSONObject();
        try {
            // userDetails is an array of {domainName, userList:[login names]} objects.
            // handleApiResponse later adds failedUserDetails entries to it, and the parent write
            // reads them back.
            JSONArray userDetails = params.getJSONArray("userDetails");
            // Returns 2002 when isTechnicianExists reports an existing user, before any product is
            // contacted or anything is written.
            if (TechnicianUtil.isTechnicianExists(userDetails)) {
                handlerResponse.put("STATUS_CODE", 2002);
                return handlerResponse;
            }
            ArrayList failedProductsList = new ArrayList();
            JSONObject productResponseDetails = new JSONObject();
            // AD users are the default. Only AUTH_TYPE PRODUCT_AUTHENTICATION makes the
            // technicians product users, whose password and email are sent to the components.
            boolean isADUser = true;
            String password = null, emailId = null, description = null;
            Long roleId = null;
            if (params.has("AUTH_TYPE") && params.optString("AUTH_TYPE").equals("PRODUCT_AUTHENTICATION")) {
                isADUser = false;
                // A product-authenticated request without PASSWORD skips the policy check and
                // leaves password null.
                if (params.has("PASSWORD")) {
                    password = params.optString("PASSWORD");
                    // Only the first user name of the first domain entry is checked against the
                    // password policy; failure returns 9005 before any product call.
                    if (!TechnicianUtil.isValidTechnicianPassword(userDetails.optJSONObject(0).optJSONArray("userList").optString(0), password)) {
                        handlerResponse.put("STATUS_CODE", 9005);
                        return handlerResponse;
                    }
                }
                if (params.has("EMAIL_ID")) {
                    emailId = params.optString("EMAIL_ID");
                }
            }
            // SELECTED_ROLES, the parent-product role ID, is required on add. getLong throws
            // JSONException when it is missing, which the catch turns into 9002.
            roleId = params.getLong("SELECTED_ROLES");
            if (params.has("DESCRIPTION")) {
                description = params.optString("DESCRIPTION");
            }
            // Maps productId to {roles, delegations, roleVsdelegationmap}. It is filled by
            // setApiProperties, pruned by handleApiResponse when a product fails as a whole, and
            // then applied to every user in the request.
            HashMap productDelegationDetails = new HashMap();
            JSONArray productTechnicianDetails = params.getJSONArray("productDelegations");
            for (int i = 0; i < productTechnicianDetails.length(); i++) {
                JSONObject details = productTechnicianDetails.getJSONObject(i);
                Long productId = details.getLong("PRODUCT_ID");
                String productName = details.getString("PRODUCT_NAME");
                // getJSONObject makes roles and delegations mandatory on add, unlike
                // updateTechnician, which reads them with optJSONObject.
                JSONObject roleDetails = details.getJSONObject("roles");
                JSONObject delegationDetails = details.getJSONObject("delegations");
                boolean isAllDelegationSelected = details.optBoolean("IS_ALL_DELEGATION_SELECTED");
                Properties apiProperties = new Properties();
                // Besides filling apiProperties, this stores the product's role and delegation IDs
                // in productDelegationDetails, which the parent write uses later.
                setApiProperties(apiProperties, userDetails, productId, roleDetails, delegationDetails, productDelegationDetails, isAllDelegationSelected, isADUser, password, emailId, resourceBundle.getLocale());
                // Hands the call to CentralisedTechnicianUtil together with this request's pool
                // and the shared productResponseDetails, which handleAPIResponseArray reads once
                // the pool is drained.
                CentralisedTechnicianUtil.handleTechnicianApi(executorService, productId, productName, apiProperties, "ADD_CENTRALISED_TECHNICIAN", productResponseDetails);
            }
            // shutdown accepts no new calls. Waiting Long.MAX_VALUE milliseconds has no practical
            // limit, so every submitted product call has finished before the replies are
            // inspected. The update, delete and enable paths cap this wait at 300000 ms.
            executorService.shutdown();
            executorService.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
            // Turns the replies into failedProductsList, per-user failedUserDetails inside
            // userDetails and ROWS entries in responseJSON. It also removes failed products from
            // productDelegationDetails, so it must run before the parent write.
            handleAPIResponseArray(productResponseDetails, userDetails, productDelegationDetails, responseJSON, failedProductsList, resourceBundle);
            // Status 0 is set before the parent write because
            // addCentralisedTechniciantoParentProduct may change it to 65535 for users with
            // individual failures. The ROWS check below can still replace it with 7425.
            handlerResponse.put("STATUS_CODE", 0);
            addCentralisedTechniciantoParentProduct(userDetails, productDelegationDetails, roleId, password, emailId, description, handlerResponse);
            // Lists only products that failed as a whole; per-user failures appear in RESPONSE and
            // in the request's userDetails.
            handlerResponse.put("failedProductList", failedProductsList);
            handlerResponse.put("COMPONENT_RESPONSE", productResponseDetails);
            handlerResponse.put("RESPONSE", responseJSON);
            // Any error row recorded during reply handling gives the final status 7425, whatever
            // was set before.
            if (responseJSON.has("ROWS")) {
                handlerResponse.put("STATUS_CODE", 7425);
            }
            return handlerResponse;
        } catch (JSONException e) {
            logger.log(Level.SEVERE, "JSON Exception in create technician", e);
            handlerResponse.put("STATUS_CODE", 9002);
            return handlerResponse;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in create technician", e);
            handlerResponse.put("STATUS_CODE", 9002);
            return handlerResponse;
        } finally {
            executorService.shutdown();
        }
    }

    /**
     * Modifies existing technicians from raw JSON. Each productDelegations entry carries OPERATION
     * ADD, DELETE or UPDATE, with UPDATE the default. ADD and UPDATE send delegations and record
     * IDs for the parent write; DELETE sends only the users and queues the product for mapping
     * removal in postAPIHandling. Any other OPERATION value leaves that product untouched.
     * Exceptions other than the four caught types propagate, with the pool still shut down in
     * finally.
     */
    public JSONObject updateTechnician(JSONObject params, ADSResourceBundle resourceBundle) throws Exception {
        JSONObject handlerResponse = new JSONObject();
        JSONObject responseJSON = new JSONObject();
        final ExecutorService executorService = Executors.newFixedThreadPool(MAX_EXECUTORS);
        try {
            // Requests that include the default admin or the current user are refused with 9001
            // before anything else is read.
            if (TechnicianUtil.hasDefaultAdminOrCurrentUserDetails(params)) {
                logger.log(Level.SEVERE, "Hacking Attempt , Default admin user/Currently logged in cannot be modified");
                handlerResponse.put("STATUS_CODE", 9001);
                return handlerResponse;
            }
            JSONArray userDetails = params.getJSONArray("userDetails");
            // The reverse of addTechnician's check: a request whose users isTechnicianExists does
            // not confirm is refused with 9002.
            if (!TechnicianUtil.isTechnicianExists(userDetails)) {
                logger.log(Level.SEVERE, "Technician to be modified doesn't exists");
                handlerResponse.put("STATUS_CODE", 9002);
                return handlerResponse;
            }
            String password = null, emailId = null, description = null;
            boolean isADUser = true;
            Long roleId = null;
            // Product authentication is inferred from PASSWORD alone. Without it the users are
            // treated as AD users, and setApiProperties sends neither password nor EMAIL_ID to the
            // components, although EMAIL_ID still reaches the parent write.
            if (params.has("PASSWORD")) {
                isADUser = false;
                password = params.optString("PASSWORD");
                if (!TechnicianUtil.isValidTechnicianPassword(userDetails.optJSONObject(0).optJSONArray("userList").optString(0), password)) {
                    handlerResponse.put("STATUS_CODE", 9005);
                    return handlerResponse;
                }
            }
            if (params.has("EMAIL_ID")) {
                emailId = params.optString("EMAIL_ID");
            }
            if (params.has("DESCRIPTION")) {
                description = params.optString("DESCRIPTION");
            }
            // SELECTED_ROLES is optional on update. roleId then stays null and is passed as null
            // to the parent write.
            if (params.has("SELECTED_ROLES")) {
                roleId = params.getLong("SELECTED_ROLES");
            }
            HashMap productDelegationDetails = new HashMap();
            // Collects IDs of products with OPERATION DELETE, so that postAPIHandling can remove
            // their parent mappings after the calls.
            JSONArray productsArray = new JSONArray();
            ArrayList failedProductsList = new ArrayList();
            JSONArray productTechnicianDetails = params.getJSONArray("productDelegations");
            JSONObject productResponseDetails = new JSONObject();
            for (int i = 0; i < productTechnicianDetails.length(); i++) {
                JSONObject details = productTechnicianDetails.getJSONObject(i);
                Long productId = details.getLong("PRODUCT_ID");
                String productName = details.getString("PRODUCT_NAME");
                // roles and delegations may be absent here. A DELETE entry never reads them, while
                // ADD and UPDATE hand them to setApiProperties.
                JSONObject roleDetails = details.optJSONObject("roles");
                JSONObject delegationDetails = details.optJSONObject("delegations");
                boolean isAllDelegationSelected = details.optBoolean("IS_ALL_DELEGATION_SELECTED");
                String operation = details.optString("OPERATION", "UPDATE");
                Properties apiProperties;
                switch (operation) {
                    case "ADD":
                        apiProperties = new Properties();
                        setApiProperties(apiProperties, userDetails, productId, roleDetails, delegationDetails, productDelegationDetails, isAllDelegationSelected, isADUser, password, emailId, resourceBundle.getLocale());
                        CentralisedTechnicianUtil.handleTechnicianApi(executorService, productId, productName, apiProperties, "ADD_CENTRALISED_TECHNICIAN", productResponseDetails);
                        break;
                    case "DELETE":
                        apiProperties = new Properties();
                        // A delete call sends the whole request user list, URL-encoded, with no
                        // roles or delegations. No productDelegationDetails entry is made, so the
                        // parent write does not reconcile this product; its mappings are removed
                        // in postAPIHandling instead.
                        apiProperties.put("userDetails", URLEncoder.encode(userDetails.toString()));
                        productsArray.put(productId);
                        CentralisedTechnicianUtil.handleTechnicianApi(executorService, productId, productName, apiProperties, "DELETE_CENTRALISED_TECHNICIAN", productResponseDetails);
                        break;
                    case "UPDATE":
                        apiProperties = new Properties();
                        setApiProperties(apiProperties, userDetails, productId, roleDetails, delegationDetails, productDelegationDetails, isAllDelegationSelected, isADUser, password, emailId, resourceBundle.getLocale());
                        CentralisedTechnicianUtil.handleTechnicianApi(executorService, productId, productName, apiProperties, "UPDATE_CENTRALISED_TECHNICIAN", productResponseDetails);
                        break;
                }
            }
            executorService.shutdown();
            // Waits at most 300000 ms (five minutes) for the product calls. The boolean result of
            // awaitTermination is not checked, so processing continues after a timeout.
            executorService.awaitTermination(300000, TimeUnit.MILLISECONDS);
            handleAPIResponseArray(productResponseDetails, userDetails, productDelegationDetails, responseJSON, failedProductsList, resourceBundle);
            // Runs after reply handling, so failed products are already out of
            // productDelegationDetails and per-user failure sets are already inside userDetails.
            postAPIHandling(userDetails, productDelegationDetails, productsArray, failedProductsList, roleId, password, emailId, description);
            handlerResponse.put("STATUS_CODE", 0);
            handlerResponse.put("COMPONENT_RESPONSE", productResponseDetails);
            handlerResponse.put("RESPONSE", responseJSON);
            if (responseJSON.has("ROWS")) {
                handlerResponse.put("STATUS_CODE", 7425);
            }
        } catch (JSONException e) {
            logger.log(Level.SEVERE, "JSON Exception in modify technician", e);
            handlerResponse.put("STATUS_CODE", 9002);
            return handlerResponse;
        } catch (PasswordException e) {
            logger.log(Level.SEVERE, "Password Exception in modify technician", e);
            handlerResponse.put("STATUS_CODE", 9002);
            return handlerResponse;
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, "Data access Exception in modify technician", e);
            handlerResponse.put("STATUS_CODE", 9002);
            return handlerResponse;
        } catch (InterruptedException e) {
            logger.log(Level.SEVERE, "Exception in modify technician", e);
            handlerResponse.put("STATUS_CODE", 9002);
            return handlerResponse;
        } finally {
            executorService.shutdown();
        }
        return handlerResponse;
    }

    /**
     * Deletes technicians by user ID. With no PRODUCT_ID, or with PRODUCT_ID equal to this
     * product's own ID, the technicians are removed everywhere; any other PRODUCT_ID removes them
     * from that component product only. Each affected component product receives one
     * DELETE_CENTRALISED_TECHNICIAN call naming just its own technicians.
     * deleteCentralisedTechnician then removes parent mappings and, for full deletes, the parent
     * accounts, taking the failed products into account.
     */
    public JSONObject deleteTechnicians(JSONObject params, ADSResourceBundle resourceBundle) throws Exception {
        JSONObject handlerResponse = new JSONObject();
        JSONObject responseJSON = new JSONObject();
        ExecutorService executorService = Executors.newFixedThreadPool(MAX_EXECUTORS);
        try {
            ArrayList failedProductsList = new ArrayList();
            Long[] technicianIDs = JSONUtil.toLongArray(params.getJSONArray("TECHNICIAN_IDS"));
            // isActionAllowed decides whether these IDs may be acted on. When it refuses, the
            // method returns with only what that call wrote into handlerResponse.
            if (TechnicianUtil.isActionAllowed(technicianIDs, handlerResponse)) {
                Long selectedProductId = null;
                boolean deleteParentUser = true;
                JSONArray productArray = null;
                // A component PRODUCT_ID narrows the work to that product: deleteParentUser
                // becomes false and productArray limits the mapping delete to it. A PRODUCT_ID
                // equal to this product's own ID behaves like a full delete.
                if (params.has("PRODUCT_ID")) {
                    selectedProductId = params.optLong("PRODUCT_ID");
                    if (!selectedProductId.equals(CommonUtil.getProductId())) {
                        deleteParentUser = false;
                        productArray = new JSONArray();
                        productArray.put(selectedProductId);
                    }
                }
                // Starts with every requested ID. IDs found under a product that passes the
                // PRODUCT_ID filter below are removed, so the IDs left over are technicians
                // without such a mapping; their parent accounts are deleted by ID.
                HashSet<Long> technicianIDSet = new HashSet(Arrays.asList(technicianIDs));
                // AaaLogin joined to the technicians' product mappings and products, filtered on
                // the requested user IDs. All columns are selected, so rows of all three tables
                // end up in one DataObject.
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AaaLogin"));
                selectQuery.addJoin(new Join("AaaLogin", "ADSTechnicianVsProducts", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1));
                selectQuery.addJoin(new Join("ADSTechnicianVsProducts", "ADSProducts", new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, 1));
                selectQuery.setCriteria(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), technicianIDs, 8));
                selectQuery.addSelectColumn(Column.getColumn((String) null, "*"));
                DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
                Iterator iterator = dataObject.getRows("ADSProducts");
                JSONArray userDetails = new JSONArray();
                HashMap<String, HashSet> userNameVsProductSet = new HashMap();
                JSONObject productResponseDetails = new JSONObject();
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    Long productId = (Long) row.get("PRODUCT_ID");
                    String productName = (String) row.get("PRODUCT_NAME");
                    // With no PRODUCT_ID every mapped product is called; otherwise only the
                    // selected one.
                    if (selectedProductId == null || selectedProductId.equals(productId)) {
                        JSONArray productUserDetails = new JSONArray();
                        // getDataObject with this product row returns the rows related to it,
                        // which yields the AaaLogin rows of technicians mapped to this product.
                        Iterator technicianIterator = dataObject.getDataObject(dataObject.getTableNames(), row).getRows("AaaLogin");
                        while (technicianIterator.hasNext()) {
                            Row technicianRow = (Row) technicianIterator.next();
                            String loginName = (String) technicianRow.get("NAME");
                            String domainName = (String) technicianRow.get("DOMAINNAME");
                            Long userId = (Long) technicianRow.get("USER_ID");
                            technicianIDSet.remove(userId);
                            // Records, per login name, the products called for that user, so that
                            // deleteCentralisedTechnician can tell whether the user was on a
                            // failed product. It is keyed by login name alone, so equal names in
                            // different domains share one set.
                            if (userNameVsProductSet.containsKey(loginName)) {
                                HashSet productSet = userNameVsProductSet.get(loginName);
                                productSet.add(productId);
                            } else {
                                HashSet productSet = new HashSet();
                                productSet.add(productId);
                                userNameVsProductSet.put(loginName, productSet);
                            }
                            // Adds the user, grouped by domain, both to the request-wide
                            // userDetails and to this product's own list.
                            TechnicianUtil.updateUserDetailsObjects(loginName, domainName, userDetails, productUserDetails);
                        }
                        Properties apiProperties = new Properties();
                        // Each product's call carries only the technicians mapped to that product.
                        apiProperties.put("userDetails", URLEncoder.encode(productUserDetails.toString()));
                        CentralisedTechnicianUtil.handleTechnicianApi(executorService, productId, productName, apiProperties, "DELETE_CENTRALISED_TECHNICIAN", productResponseDetails);
                    }
                }
                executorService.shutdown();
                executorService.awaitTermination(300000, TimeUnit.MILLISECONDS);
                handleAPIResponseArray(productResponseDetails, userDetails, null, responseJSON, failedProductsList, resourceBundle);
                Object[] userIDList = technicianIDSet.toArray();
                // For a component-product delete no parent account is removed, so the leftover ID
                // list is dropped.
                if (selectedProductId != null && !selectedProductId.equals(CommonUtil.getProductId())) {
                    userIDList = null;
                }
                // userDetails at this point carries the failedUserDetails added during reply
                // handling, and the per-user product sets decide which users keep their mappings.
                deleteCentralisedTechnician(userDetails, userNameVsProductSet, userIDList, productArray, failedProductsList, deleteParentUser);
                handlerResponse.put("STATUS_CODE", 0);
                handlerResponse.put("COMPONENT_RESPONSE", productResponseDetails);
                handlerResponse.put("RESPONSE", responseJSON);
                if (responseJSON.has("ROWS")) {
                    handlerResponse.put("STATUS_CODE", 7425);
                }
            }
        } catch (JSONException e) {
            logger.log(Level.SEVERE, "JSON Exception in delete technician", e);
            handlerResponse.put("STATUS_CODE", 9002);
            return handlerResponse;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in delete technician", e);
            handlerResponse.put("STATUS_CODE", 9002);
            return handlerResponse;
        } finally {
            executorService.shutdown();
        }
        return handlerResponse;
    }

    /**
     * Enables or disables technicians, according to IS_ENABLED, in all products or in one
     * PRODUCT_ID. Component products receive ENABLE_DISABLE_CENTRALISED_TECHNICIAN calls naming
     * their own technicians. updateCentralisedTechnicianStatus then writes the parent status and
     * is told, through responseJSON.has("ROWS"), whether any product reported an error. Every
     * exception is logged at INFO level and reported as 9002.
     */
    public JSONObject enableDisableTechnicians(JSONObject params, ADSResourceBundle resourceBundle) throws Exception {
        JSONObject handlerResponse = new JSONObject();
        JSONObject responseJSON = new JSONObject();
        final ExecutorService executorService = Executors.newFixedThreadPool(MAX_EXECUTORS);
        try {
            ArrayList failedProductsList = new ArrayList();
            JSONArray technicianIDs = params.getJSONArray("TECHNICIAN_IDS");
            Long[] technicianIdArray = JSONUtil.toLongArray(technicianIDs);
            if (TechnicianUtil.isActionAllowed(technicianIdArray, handlerResponse)) {
                Long selectedProductId = null;
                if (params.has("PRODUCT_ID")) {
                    selectedProductId = params.optLong("PRODUCT_ID");
                }
                // Starts from ADSProducts and also joins the delegation table, filtered on the
                // technicians' USER_ID in ADSTechnicianVsProducts.
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSProducts"));
                selectQuery.addJoin(new Join("ADSProducts", "ADSTechnicianVsProducts", new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, 1));
                selectQuery.addJoin(new Join("ADSTechnicianVsProducts", "ADSTechnicianVsDelegations", new String[]{"TECHNICIAN_ID"}, new String[]{"TECHNICIAN_ID"}, 1));
                selectQuery.addJoin(new Join("ADSTechnicianVsProducts", "AaaLogin", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1));
                selectQuery.setCriteria(new Criteria(Column.getColumn("ADSTechnicianVsProducts", "USER_ID"), JSONUtil.toLongArray(technicianIDs), 8));
                selectQuery.addSelectColumn(Column.getColumn((String) null, "*"));
                DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
                Iterator iterator = dataObject.getRows("ADSProducts");
                JSONArray userDetails = new JSONArray();
                JSONObject productResponseDetails = new JSONObject();
                // When no product mapping exists but the request's userDetails is non-empty, no
                // product is called and that list is used as-is for the parent status update. With
                // no product rows and an empty request list, the loop below simply finds nothing.
                if (!iterator.hasNext() && !params.getJSONArray("userDetails").isEmpty()) {
                    userDetails = params.getJSONArray("userDetails");
                } else {
                    while (iterator.hasNext()) {
                        Row row = (Row) iterator.next();
                        Long productId = (Long) row.get("PRODUCT_ID");
                        String productName = (String) row.get("PRODUCT_NAME");
                        if (selectedProductId == null || selectedProductId.equals(productId)) {
                            JSONArray productUserDetails = new JSONArray();
                            Iterator technicianIterator = dataObject.getDataObject(dataObject.getTableNames(), row).getRows("AaaLogin");
                            while (technicianIterator.hasNext()) {
                                Row technicianRow = (Row) technicianIterator.next();
                                String loginName = (String) technicianRow.get("NAME");
                                String domainName = (String) technicianRow.get("DOMAINNAME");
                                TechnicianUtil.updateUserDetailsObjects(loginName, domainName, userDetails, productUserDetails);
                            }
                            Properties apiProperties = new Properties();
                            apiProperties.put("userDetails", URLEncoder.encode(productUserDetails.toString()));
                            // Without IS_ENABLED the product call carries no action. The status
                            // step below reads IS_ENABLED with getBoolean, which throws when it is
                            // absent, so such a request ends in 9002 after the calls have run.
                            if (params.has("IS_ENABLED")) {
                                apiProperties.put("action", params.getBoolean("IS_ENABLED") ? "enable" : "disable");
                            }
                            CentralisedTechnicianUtil.handleTechnicianApi(executorService, productId, productName, apiProperties, "ENABLE_DISABLE_CENTRALISED_TECHNICIAN", productResponseDetails);
                        }
                    }
                }
                executorService.shutdown();
                executorService.awaitTermination(300000, TimeUnit.MILLISECONDS);
                handleAPIResponseArray(productResponseDetails, userDetails, null, responseJSON, failedProductsList, resourceBundle);
                // true maps to ACTIVE and false to DISABLED, the values written to
                // TECHNICIAN_STATUS and to AaaUserStatus.
                String action = params.getBoolean("IS_ENABLED") ? "ACTIVE" : "DISABLED";
                updateCentralisedTechnicianStatus(action, selectedProductId, technicianIdArray, responseJSON.has("ROWS"), userDetails, failedProductsList);
                handlerResponse.put("STATUS_CODE", 0);
                handlerResponse.put("COMPONENT_RESPONSE", productResponseDetails);
                handlerResponse.put("RESPONSE", responseJSON);
                if (responseJSON.has("ROWS")) {
                    handlerResponse.put("STATUS_CODE", 7425);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception occured while enable/disable technician", e);
            handlerResponse.put("STATUS_CODE", 9002);
            return handlerResponse;
        } finally {
            executorService.shutdown();
        }
        return handlerResponse;
    }

    /**
     * Builds the add and edit data. It returns the parent roles, domains, AD selection limit,
     * password policy and, for each supported component product, its roles and delegations. A
     * non-empty params means an edit of TECHNICIAN_ID, and then the technician's stored email,
     * description, role, auth type and per-product selections are added. Any exception sets 9002
     * and leaves out RESPONSE_KEY_PAIR.
     */
    public JSONObject getTechnicianDetails(JSONObject params, ADSResourceBundle resourceBundle) throws Exception {
        JSONObject handlerResponse = new JSONObject();
        JSONObject responseKeyPair = new JSONObject();
        JSONArray productDelegations = new JSONArray();
        try {
            boolean isEditRequest = false;
            // Status 0 is set first; the catch replaces it with 9002.
            handlerResponse.put("STATUS_CODE", 0);
            DataObject dataObject = CommonUtil.getPersistence().get("AaaRole", (Criteria) null);
            Iterator iterator = dataObject.getRows("AaaRole");
            JSONArray rolesList = new JSONArray();
            responseKeyPair.put("roles", rolesList);
            while (iterator.hasNext()) {
                JSONObject roleJSON = new JSONObject();
                Row row = (Row) iterator.next();
                rolesList.put(roleJSON);
                roleJSON.put("key", row.get("ROLE_ID").toString());
                String role = (String) row.get("NAME");
                // Parent role labels come from ads.delegation.<NAME>, falling back to the raw name
                // only when getString returns null. Component roles below instead test whether the
                // returned text still contains the key prefix.
                String i18role = resourceBundle.getString("ads.delegation." + role);
                roleJSON.put("value", i18role != null ? i18role : role);
            }
            // Every configured domain is sent as an ID and VALUE pair.
            dataObject = CommonUtil.getPersistence().get(ADSDomainHandler.tableName, (Criteria) null);
            iterator = dataObject.getRows(ADSDomainHandler.tableName);
            JSONArray domainList = new JSONArray();
            responseKeyPair.put("domainList", domainList);
            while (iterator.hasNext()) {
                JSONObject domainJSON = new JSONObject();
                domainList.put(domainJSON);
                Row row = (Row) iterator.next();
                domainJSON.put("ID", row.get("DOMAIN_ID").toString());
                domainJSON.put("VALUE", row.get("DOMAIN_NAME"));
            }
            // Attached now and filled in place by the product loop below, so products appear in
            // the order the query returns them.
            responseKeyPair.put("productDelegations", productDelegations);
            responseKeyPair.put("AD_USER_SELECTION_LIMIT", TechnicianUtil.getTechnicianAddLimit());
            responseKeyPair.put("PASSWORD_POLICY", TechnicianUtil.getPasswordPolicy(resourceBundle));
            // One query loads the products (PRODUCT_ID compared against this product's own ID)
            // that have a CENTRALISED_TECHNICIAN_MANAGEMENT feature row. It brings their details,
            // roles, delegations, limited-role mappings and delegation types. The loop then picks
            // each product's rows from this DataObject with criteria instead of querying again.
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSProducts"));
            selectQuery.addJoin(new Join("ADSProducts", "ADSProductDetails", new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, 1));
            selectQuery.addJoin(new Join("ADSProducts", "ADSComponentRolesVsProducts", new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, 1));
            selectQuery.addJoin(new Join("ADSProducts", "ADSFeatureVersions", new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, 1));
            selectQuery.addJoin(new Join("ADSComponentRolesVsProducts", "ADSComponentRoles", new String[]{"COMPONENT_ROLE_ID"}, new String[]{"COMPONENT_ROLE_ID"}, 1));
            selectQuery.addJoin(new Join("ADSProducts", "ADSTechnicianDelegationVsProducts", new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, 1));
            selectQuery.addJoin(new Join("ADSProducts", "ADSProductVsLimitedRoleMappings", new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, 1));
            selectQuery.addJoin(new Join("ADSTechnicianDelegationVsProducts", "ADSTechnicianDelegations", new String[]{"DELEGATION_ID"}, new String[]{"DELEGATION_ID"}, 1));
            selectQuery.addJoin(new Join("ADSProducts", "ADSDelegationTypeVsProducts", new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, 1));
            selectQuery.addJoin(new Join("ADSDelegationTypeVsProducts", "ADSDelegationTypes", new String[]{"DELEGATION_TYPE_ID"}, new String[]{"DELEGATION_TYPE_ID"}, 1));
            Criteria productcriteria = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_ID"), CommonUtil.getProductId(), 1);
            Criteria featurecriteria = new Criteria(Column.getColumn("ADSFeatureVersions", "FEATURE_NAME"), "CENTRALISED_TECHNICIAN_MANAGEMENT", 0);
            selectQuery.setCriteria(DBUtil.andCriteria(productcriteria, featurecriteria));
            selectQuery.addSelectColumn(Column.getColumn((String) null, "*"));
            dataObject = CommonUtil.getPersistence().get(selectQuery);
            DataObject technicianDataObject = null;
            // Any non-empty params counts as an edit. TECHNICIAN_ID is read with optLong, so a
            // missing ID gives 0.
            if (params.isEmpty() == false) {
                isEditRequest = true;
                technicianDataObject = TechnicianUtil.getTechnicianDataObject(params.optLong("TECHNICIAN_ID"));
                Row aaauserRow = technicianDataObject.getFirstRow("AaaUser");
                Row aaaLoginRow = technicianDataObject.getFirstRow("AaaLogin");
                // EMAIL_ID is returned only when the technician has an AaaContactInfo row.
                if (technicianDataObject.containsTable("AaaContactInfo")) {
                    Row aaaAcontactinfoRow = technicianDataObject.getFirstRow("AaaContactInfo");
                    responseKeyPair.put("EMAIL_ID", aaaAcontactinfoRow.get("EMAILID"));
                }
                Row aaaAccountAuthorisedRow = technicianDataObject.getFirstRow("AaaAuthorizedRole");
                responseKeyPair.put("DESCRIPTION", aaauserRow.get("DESCRIPTION"));
                responseKeyPair.put("SELECTED_ROLES", aaaAccountAuthorisedRow.get("ROLE_ID").toString());
                // A login in the application's own domain is reported as PRODUCT_AUTHENTICATION.
                // Any other domain is AD_AUTHENTICATION, and its name is returned as DOMAIN_NAME.
                responseKeyPair.put("AUTH_TYPE", aaaLoginRow.get("DOMAINNAME").equals(CommonUtil.getApplicationDomainName()) ? "PRODUCT_AUTHENTICATION" : "AD_AUTHENTICATION");
                responseKeyPair.put("USERNAME", aaaLoginRow.get("NAME"));
                if (!aaaLoginRow.get("DOMAINNAME").equals(CommonUtil.getApplicationDomainName())) {
                    responseKeyPair.put("DOMAIN_NAME", aaaLoginRow.get("DOMAINNAME"));
                }
                // Token state is looked up only when API_EXPOSE is enabled, and
                // IS_AUTH_TOKEN_ENABLED is present only when it is true.
                if (FeatureUtil.isFeatureEnabled("API_EXPOSE")) {
                    Long accountId = (Long) technicianDataObject.getFirstRow("AaaAccount").get("ACCOUNT_ID");
                    if (ADSAuthTokenHandler.isActiveAuthTokenAvailable(accountId)) {
                        responseKeyPair.put("IS_AUTH_TOKEN_ENABLED", true);
                    }
                }
            }
            iterator = dataObject.getRows("ADSProducts");
            while (iterator.hasNext()) {
                Row productRow = (Row) iterator.next();
                Long productId = (Long) productRow.get("PRODUCT_ID");
                String productName = (String) productRow.get("DISPLAY_NAME");
                Criteria productIdcriteria = new Criteria(Column.getColumn("ADSProductDetails", "PRODUCT_ID"), productId, 0);
                // A product is listed only if it has ADSProductDetails rows, isProductSupported
                // accepts it, one of the two CTM features is enabled for it, and at least one role
                // survives the filtering below.
                if (dataObject.getRows("ADSProductDetails", productIdcriteria).hasNext()) {
                    if (TechnicianUtil.isProductSupported(productId)) {
                        JSONArray rolesArray = new JSONArray();
                        JSONArray selecteddelegationArray = new JSONArray();
                        JSONObject productDetails = TechnicianUtil.getProductDelegationDetails(productId);
                        Long allDelegationRoleId = null;
                        productDetails.put("PRODUCT_NAME", productName);
                        // null means neither CTM feature is enabled for this product, so it is
                        // skipped.
                        String ctmFeature = getCTMFeatureType(productId);
                        List<String> limitedRoleNames = new ArrayList<>();
                        List<String> roleIdList = new ArrayList<>();
                        if (ctmFeature == null) {
                            continue;
                        }
                        // With the LIMITED feature, only role names listed in
                        // ADSProductVsLimitedRoleMappings for this product are offered.
                        if (ctmFeature.equals("CENTRALISED_TECHNICIAN_MANAGEMENT_LIMITED")) {
                            Criteria limitedMappingCriteria = new Criteria(Column.getColumn("ADSProductVsLimitedRoleMappings", "PRODUCT_ID"), productId, 0);
                            Iterator limitedRoleMappingIterator = dataObject.getRows("ADSProductVsLimitedRoleMappings", limitedMappingCriteria);
                            while (limitedRoleMappingIterator.hasNext()) {
                                Row row = (Row) limitedRoleMappingIterator.next();
                                limitedRoleNames.add(row.get("LIMITED_ROLE_NAME").toString());
                            }
                        }
                        Criteria criteria = new Criteria(Column.getColumn("ADSComponentRolesVsProducts", "PRODUCT_ID"), productId, 0);
                        Iterator iterator1 = dataObject.getRows("ADSComponentRoles", criteria);
                        productDetails.put("roles", rolesArray);
                        // This license flag is true exactly when getCTMFeatureType returned the
                        // LIMITED feature.
                        productDetails.put("IS_LOG360_LICENSE", ctmFeature.equals("CENTRALISED_TECHNICIAN_MANAGEMENT_LIMITED"));
                        while (iterator1.hasNext()) {
                            Row rolesrow = (Row) iterator1.next();
                            JSONObject roleJSON = new JSONObject();
                            String rolename = (String) rolesrow.get("COMPONENT_ROLE_NAME");
                            if (ctmFeature.equals("CENTRALISED_TECHNICIAN_MANAGEMENT_LIMITED")) {
                                if (!limitedRoleNames.contains(rolename)) {
                                    continue;
                                }
                            }
                            String clientValue = resourceBundle.getString("ads.delegation." + rolename);
                            Long roleId = (Long) rolesrow.get("COMPONENT_ROLE_ID");
                            roleJSON.put("ID", roleId.toString());
                            roleIdList.add(roleId.toString());
                            roleJSON.put("SERVER_VALUE", rolename);
                            // If the returned label still contains ads.delegation., the raw role
                            // name is shown instead.
                            roleJSON.put("CLIENT_VALUE", clientValue.contains("ads.delegation.") ? rolename : clientValue);
                            // The role matching the product's ADMIN_ROLE_FOR_ALL_DELEGATION is
                            // flagged ALL_DELEG. Its ID is kept so the edit path can tell whether
                            // the technician holds it.
                            if (productDetails.optString("ADMIN_ROLE_FOR_ALL_DELEGATION", "").equals(rolename)) {
                                roleJSON.put("ALL_DELEG", true);
                                allDelegationRoleId = roleId;
                            }
                            rolesArray.put(roleJSON);
                        }
                        if (rolesArray.isEmpty()) {
                            // skipping product because no role is available for it
                        } else {
                            productDelegations.put(productDetails);
                            boolean isDelegationEmpty = true;
                            JSONArray delegationIdArray = new JSONArray();
                            // Each entry has the form {key: delegation type, value: [delegation
                            // objects with an id]}.
                            JSONArray delegationArray = TechnicianUtil.getProductDelegationParameters(productId);
                            JSONArray roleToMultiDelegArray = new JSONArray();
                            for (Object obj : delegationArray) {
                                JSONObject delegationDetail = (JSONObject) obj;
                                // A product with exactly one delegation type that has no values
                                // gets a not-configured message naming that type.
                                if (delegationDetail.getJSONArray("value").isEmpty() && delegationArray.length() == 1) {
                                    productDetails.put("DELEGATION_INFO", MessageFormat.format(resourceBundle.getString("ads.centralised_technician.delegation_not_configured"), delegationDetail.getString("key")));
                                }
                                // Every delegation of every type is copied, tagged with its type
                                // key, into roleToMultiDelegArray, and its id is collected in
                                // delegationIdArray.
                                for (Object obj2 : delegationDetail.getJSONArray("value")) {
                                    JSONObject valueJSON = new JSONObject(obj2.toString());
                                    valueJSON.put("key", delegationDetail.getString("key"));
                                    roleToMultiDelegArray.put(valueJSON);
                                    delegationIdArray.put(valueJSON.getString("id"));
                                    isDelegationEmpty = false;
                                }
                            }
                            productDetails.put("delegations", delegationArray);
                            // With several types and none holding values, the message names
                            // "Delegations" instead of a single type.
                            if (delegationArray.length() > 1 && isDelegationEmpty) {
                                productDetails.put("DELEGATION_INFO", MessageFormat.format(resourceBundle.getString("ads.centralised_technician.delegation_not_configured"), "Delegations"));
                            }
                            // For ROLE_TO_MULTI_TYPE_DELEGATION products with several types, the
                            // per-type lists are replaced by one entry with an empty key that
                            // holds all delegations, each keeping its type in key. For example,
                            // types A[1,2] and B[3] become one list [1(A), 2(A), 3(B)].
                            if (delegationArray.length() > 1 && !isDelegationEmpty && productDetails.optString("DELEGATION_TYPE").equals("ROLE_TO_MULTI_TYPE_DELEGATION")) {
                                delegationArray = new JSONArray();
                                JSONObject delegationTypeJSON = new JSONObject();
                                delegationArray.put(delegationTypeJSON);
                                delegationTypeJSON.put("key", "");
                                delegationTypeJSON.put("value", roleToMultiDelegArray);
                                productDetails.put("delegations", delegationArray);
                            }
                            if (isEditRequest) {
                                Criteria productCriteria = new Criteria(Column.getColumn("ADSTechnicianVsProducts", "PRODUCT_ID"), productId, 0);
                                Row technicianVsProductRow = technicianDataObject.getRow("ADSTechnicianVsProducts", productCriteria);
                                if (technicianVsProductRow != null) {
                                    // IS_DISABLED is true for any TECHNICIAN_STATUS other than
                                    // ACTIVE, and absent when the technician has no mapping to
                                    // this product.
                                    productDetails.put("IS_DISABLED", !technicianVsProductRow.get("TECHNICIAN_STATUS").equals("ACTIVE"));
                                }
                                Iterator rolesIterator = technicianDataObject.getRows("ADSTechnicianVsComponentRoles", productCriteria);
                                JSONArray selectedroleArray = new JSONArray();
                                boolean isallDelegationRoleSelected = false;
                                while (rolesIterator.hasNext()) {
                                    Row row = (Row) rolesIterator.next();
                                    Long roleId = (Long) row.get("COMPONENT_ROLE_ID");
                                    selectedroleArray.put(roleId.toString());
                                    // allDelegationRoleId is null when no listed role is the
                                    // all-delegation role, so this test cannot match then.
                                    if (roleId.equals(allDelegationRoleId)) {
                                        isallDelegationRoleSelected = true;
                                    }
                                }
                                Iterator delegationIterator = technicianDataObject.getRows("ADSTechnicianVsDelegations", productCriteria);
                                JSONArray selecteddelegationtoRoleMapping = new JSONArray();
                                boolean skipDelegationAndRole = false;
                                while (delegationIterator.hasNext()) {
                                    Row row = (Row) delegationIterator.next();
                                    Long delegationId = (Long) row.get("DELEGATION_ID");
                                    Row delegationRow = technicianDataObject.getRow("ADSTechnicianDelegationVsProducts", new Criteria(Column.getColumn("ADSTechnicianDelegationVsProducts", "DELEGATION_ID"), delegationId, 0));
                                    // A stored delegation without a matching
                                    // ADSTechnicianDelegationVsProducts row is left out and sets
                                    // skipDelegationAndRole.
                                    if (delegationRow == null) {
                                        skipDelegationAndRole = true;
                                        continue;
                                    }
                                    selecteddelegationArray.put(delegationId.toString());
                                    // Reads the role rows tied to this technician-delegation row.
                                    Iterator delegationsVsRolesIterator = technicianDataObject.getRows("ADSTechnicianDelegationsVsComponentRoles", row);
                                    JSONArray rolesarray = new JSONArray();
                                    while (delegationsVsRolesIterator.hasNext()) {
                                        Row mappingrow = (Row) delegationsVsRolesIterator.next();
                                        rolesarray.put(mappingrow.get("COMPONENT_ROLE_ID").toString());
                                    }
                                    JSONObject delegationmapping = new JSONObject();
                                    delegationmapping.put("id", delegationId.toString());
                                    delegationmapping.put("roles", rolesarray);
                                    selecteddelegationtoRoleMapping.put(delegationmapping);
                                }
                                // If any stored role is no longer offered for this product, every
                                // role selection is discarded and ROLES_NOT_AVAILABLE is set.
                                for (int index = 0; index < selectedroleArray.length(); index++) {
                                    if (!roleIdList.contains(selectedroleArray.getString(index))) {
                                        selectedroleArray = new JSONArray();
                                        productDetails.put("ROLES_NOT_AVAILABLE", true);
                                        break;
                                    }
                                }
                                // ROLE_TO_DELEGATION technicians that have roles but no stored
                                // per-delegation mapping get every available delegation mapped to
                                // all their roles. For example, roles [5] and delegations [10, 11]
                                // give [{id:10, roles:[5]}, {id:11, roles:[5]}].
                                if (selectedroleArray.length() > 0 && selecteddelegationtoRoleMapping.length() == 0 && productDetails.getString("DELEGATION_TYPE").equals("ROLE_TO_DELEGATION")) {
                                    for (Object i : delegationIdArray) {
                                        JSONObject delegationmapping = new JSONObject();
                                        delegationmapping.put("id", i.toString());
                                        delegationmapping.put("roles", selectedroleArray);
                                        selecteddelegationtoRoleMapping.put(delegationmapping);
                                    }
                                }
                                // Roles are returned unless every stored delegation was skipped.
                                // SELECTED_DELEGATIONS starts as all available delegation IDs and
                                // may be narrowed next.
                                if (selectedroleArray.length() > 0 && (!skipDelegationAndRole || selecteddelegationArray.length() != 0)) {
                                    productDetails.put("SELECTED_ROLES", selectedroleArray);
                                    productDetails.put("SELECTED_DELEGATIONS", delegationIdArray);
                                }
                                // Stored delegations replace that full list unless the technician
                                // holds the all-delegation role. For example, with available [10,
                                // 11] and stored [10], the result is [10] without that role and
                                // [10, 11] with it.
                                if (selecteddelegationArray.length() > 0 && !isallDelegationRoleSelected) {
                                    productDetails.put("SELECTED_DELEGATIONS", selecteddelegationArray);
                                }
                                if (selecteddelegationtoRoleMapping.length() > 0) {
                                    productDetails.put("SELECTED_DELEGATION_VS_ROLES", selecteddelegationtoRoleMapping);
                                }
                            }
                        }
                    }
                }
            }
            // true only when no product made it into the list even though the query did return
            // ADSProductDetails rows.
            responseKeyPair.put("IS_NO_PRODUCT_SUPPORTED", productDelegations.length() == 0 && dataObject.containsTable("ADSProductDetails"));
            handlerResponse.put("RESPONSE_KEY_PAIR", responseKeyPair);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getting technician details", e);
            handlerResponse.put("STATUS_CODE", 9002);
        }
        return handlerResponse;
    }

    /**
     * The full CENTRALISED_TECHNICIAN_MANAGEMENT feature is checked first, so a product with both
     * features enabled is treated as full.
     */
    private String getCTMFeatureType(Long productId) {
        if (FeatureUtil.getFeatureDetails(productId, "CENTRALISED_TECHNICIAN_MANAGEMENT").optBoolean("IS_ENABLED")) {
            return "CENTRALISED_TECHNICIAN_MANAGEMENT";
        } else if (FeatureUtil.getFeatureDetails(productId, "CENTRALISED_TECHNICIAN_MANAGEMENT_LIMITED").optBoolean("IS_ENABLED")) {
            return "CENTRALISED_TECHNICIAN_MANAGEMENT_LIMITED";
        }
        return null;
    }

    /**
     * Turns one product's role and delegation choices into URL-encoded API parameters and records
     * the chosen IDs in productDelegationDetails under productId. roleDetails maps role ID strings
     * to role names. delegationDetails maps a delegation type to an array of {id, delegatedRoles?}
     * and gains delegatedRoleNames before it is encoded.
     */
    private void setApiProperties(Properties apiProperties, JSONArray userDetails, Long productId, JSONObject roleDetails, JSONObject delegationDetails, HashMap productDelegationDetails, boolean isAllDelegationSelected, boolean isADUser, String password, String emailId, Locale locale) throws JSONException, DataAccessException {
        Iterator roleIterator = roleDetails.keys();
        HashSet<Long> roleIds = new HashSet();
        JSONArray roleNames = new JSONArray();
        // Select-all applies when the product supports that delegation type and the request set
        // the flag, or when any chosen role is the product's all-delegation role. In that case no
        // individual delegation IDs are recorded for the parent, although per-delegation role maps
        // still are.
        boolean isSelectAllDelegation = TechnicianUtil.isSelectAllDelegationTypeProduct(productId) && isAllDelegationSelected;
        String allDelegationRoleName = TechnicianUtil.getAllDelegationRoleName(productId);
        while (roleIterator.hasNext()) {
            String id = (String) roleIterator.next();
            // Role IDs arrive as JSON keys, so they are strings parsed to Long; a non-numeric key
            // throws NumberFormatException.
            roleIds.add(Long.valueOf(id));
            String roleName = (String) roleDetails.get(id);
            if (roleName.equals(allDelegationRoleName)) {
                isSelectAllDelegation = true;
            }
            roleNames.put(roleName);
        }
        HashSet<Long> delegationIds = new HashSet();
        HashMap delegationroleMapping = new HashMap();
        JSONArray delegationEntry = new JSONArray();
        Iterator delegationIterator = delegationDetails.keys();
        while (delegationIterator.hasNext()) {
            String delegationType = (String) delegationIterator.next();
            delegationEntry = delegationDetails.getJSONArray(delegationType);
            for (int i = 0; i < delegationEntry.length(); i++) {
                JSONObject delegationJSON = delegationEntry.getJSONObject(i);
                Long delegationId = delegationJSON.getLong("id");
                if (!isSelectAllDelegation) {
                    delegationIds.add(delegationId);
                }
                if (delegationJSON.has("delegatedRoles")) {
                    JSONArray delegatedRoles = delegationJSON.getJSONArray("delegatedRoles");
                    JSONArray delegatedroleNames = new JSONArray();
                    HashSet<Long> delegatedroleIds = new HashSet();
                    for (int k = 0; k < delegatedRoles.length(); k++) {
                        // delegatedRoles holds role ID strings whose names are looked up in
                        // roleDetails. An ID missing from roleDetails makes JSONObject.get throw
                        // JSONException.
                        Long roleId = Long.parseLong(delegatedRoles.getString(k));
                        delegatedroleNames.put(roleDetails.get(delegatedRoles.getString(k)));
                        delegatedroleIds.add(roleId);
                    }
                    // Written into the request's own delegation JSON, so the encoded delegations
                    // below carry both role IDs and role names.
                    delegationJSON.put("delegatedRoleNames", delegatedroleNames);
                    delegationroleMapping.put(delegationId, delegatedroleIds);
                }
            }
        }
        // Encoded only after the loop so that the added delegatedRoleNames are included.
        apiProperties.put("delegations", URLEncoder.encode(delegationDetails.toString()));
        apiProperties.put("roles", URLEncoder.encode(roleNames.toString()));
        apiProperties.put("userDetails", URLEncoder.encode(userDetails.toString()));
        // The Locale object itself is stored, not its string form.
        apiProperties.put("locale", locale);
        // Password and email are sent only for product-authenticated users, and email only when it
        // was given.
        if (!isADUser) {
            apiProperties.put("PASSWORD", URLEncoder.encode(password));
            if (emailId != null) {
                apiProperties.put("emailId", URLEncoder.encode(emailId));
            }
        }
        // The shape read by addOrUpdateCentralisedTechnician: roles and delegations are
        // HashSet<Long>, and roleVsdelegationmap maps a delegation ID to its HashSet<Long> of role
        // IDs. A later call for the same productId replaces the earlier entry.
        HashMap delegationroleDetails = new HashMap();
        delegationroleDetails.put("roles", roleIds);
        delegationroleDetails.put("delegations", delegationIds);
        delegationroleDetails.put("roleVsdelegationmap", delegationroleMapping);
        productDelegationDetails.put(productId, delegationroleDetails);
    }

    /**
     * Parent write after a JSON update. Each user gets productDelegationDetails applied minus that
     * user's own failed products. Products queued with OPERATION DELETE then lose their mappings
     * without any parent account being deleted.
     */
    public void postAPIHandling(JSONArray userDetails, HashMap productDelegationDetails, JSONArray productsArray, ArrayList failedProductsList, Long authorisedRoleId, String password, String emailId, String description) throws JSONException, PasswordException, DataAccessException {
        for (int i = 0; i < userDetails.length(); i++) {
            JSONObject userObject = userDetails.optJSONObject(i);
            String domainName = userObject.optString("domainName");
            JSONArray userList = userObject.optJSONArray("userList");
            ArrayList failedProductList = (ArrayList) userObject.opt("failedProductList");
            for (int j = 0; j < userList.length(); j++) {
                String userName = userList.getString(j);
                JSONArray failedProductsArray = userObject.optJSONArray("failedUserDetails");
                // failedUserDetails exists only where handleApiResponse recorded individual
                // rejections, so a null result means this user failed nowhere individually.
                JSONObject failedDetails = JSONUtil.getJSONObject(failedProductsArray, "userName", userName);
                HashSet failedProductsSet = failedDetails == null ? null : (HashSet) failedDetails.opt("failedProductList");
                addOrUpdateCentralisedTechnician(userName, domainName, productDelegationDetails, failedProductsSet, authorisedRoleId, password, emailId, description);
            }
        }
        if (productsArray.length() > 0) {
            // With no product-set map and no user IDs, and with deleteParentUser false, only
            // ADSTechnicianVsProducts rows are deleted, selected by these users, the deleted
            // products and the failed product list.
            deleteCentralisedTechnician(userDetails, null, null, productsArray, failedProductsList, Boolean.FALSE);
        }
    }

    /**
     * Runs handleApiResponse once per reply, resolving each key to a product ID through
     * CommonUtil.getProductId. A reply without a RESPONSE object makes getJSONObject throw out of
     * this method.
     */
    public void handleAPIResponseArray(JSONObject productResponseDetails, JSONArray userDetails, HashMap productDelegationDetails, JSONObject responseJSON, ArrayList failedProductsList, ADSResourceBundle resourceBundle) {
        Iterator<String> productIterator = productResponseDetails.keys();
        while (productIterator.hasNext()) {
            String productName = productIterator.next();
            Long productId = CommonUtil.getProductId(productName);
            JSONObject productResponse = productResponseDetails.getJSONObject(productName);
            handleApiResponse(productId, productResponse.getJSONObject("RESPONSE"), userDetails, productDelegationDetails, responseJSON, failedProductsList, resourceBundle);
        }
    }

    /**
     * Classifies one product's reply and records failures in the shared collections; it is
     * synchronized on the handler, so concurrent callers on one instance do not interleave these
     * updates. A whole-product failure adds productId to failedProductsArray and drops it from
     * productDelegationDetails, so the parent write skips it. Per-user failures go instead into
     * failedUserDetails on the matching domain entry of userList. Both kinds add a ROWS entry.
     */
    public synchronized void handleApiResponse(Long productId, JSONObject apiResponse, JSONArray userList, HashMap productDelegationDetails, JSONObject responseJSON, ArrayList failedProductsArray, ADSResourceBundle resourceBundle) {
        try {
            // A whole-product failure is an empty reply, or one that carries ERROR_CODE or lacks
            // MESSAGE while STATUS is not SUCCESS. For example, {STATUS:SUCCESS} passes,
            // {ERROR_CODE:E1} fails, and {} fails with the connection-error text.
            if (apiResponse.isEmpty() || (apiResponse.has("ERROR_CODE") || !apiResponse.has("MESSAGE")) && !apiResponse.optString("STATUS").equals("SUCCESS")) {
                failedProductsArray.add(productId);
                if (productDelegationDetails != null) {
                    productDelegationDetails.remove(productId);
                }
                // The connection-error text is used only for an empty reply. Otherwise ERROR_CODE
                // (defaulting to "HDT003") and MESSAGE are turned into text by
                // TechnicianUtil.getErrorMessage.
                String errorMessage = resourceBundle.getString("ads.centralised_technician.connection_error");
                if (!apiResponse.isEmpty()) {
                    String errorCode = apiResponse.optString("ERROR_CODE", "HDT003");
                    errorMessage = apiResponse.optString("MESSAGE", null);
                    errorMessage = TechnicianUtil.getErrorMessage(errorCode, errorMessage, resourceBundle);
                }
                String userName = resourceBundle.getString("ads.centralised_technician.error.all_technician_message");
                // The error row names the user only when the request had exactly one domain with
                // exactly one user; otherwise it uses the all-technicians label.
                if (userList.length() == 1 && userList.getJSONObject(0).getJSONArray("userList").length() == 1) {
                    userName = userList.getJSONObject(0).getJSONArray("userList").getString(0);
                }
                setErrorResponse(responseJSON, CommonUtil.getProductDisplayName(productId), userName, errorMessage);
            } else if (apiResponse.has("MESSAGE") && !apiResponse.optString("STATUS").equals("SUCCESS") && apiResponse.has("MESSAGE")) {
                JSONArray ErrorMessageArray = apiResponse.optJSONArray("MESSAGE");
                for (int k = 0; k < ErrorMessageArray.length(); k++) {
                    JSONObject errorJSON = ErrorMessageArray.getJSONObject(k);
                    String domainName = errorJSON.optString("domainName");
                    JSONArray userErrorMessageArray = errorJSON.optJSONArray("MESSAGE");
                    // The request entry with the same domainName receives the failures. A domain
                    // not found in the request leaves userDetails null, and the resulting
                    // exception sends the product to the whole-product failure handling in the
                    // catch.
                    JSONObject userDetails = JSONUtil.getJSONObject(userList, "domainName", domainName);
                    JSONArray failedUserDetailsArray = userDetails.optJSONArray("failedUserDetails");
                    JSONArray failedproductDetailsArray = new JSONArray();
                    if (failedUserDetailsArray == null) {
                        failedUserDetailsArray = new JSONArray();
                        userDetails.put("failedUserDetails", failedUserDetailsArray);
                    }
                    for (int i = 0; i < userErrorMessageArray.length(); i++) {
                        JSONObject userJSON = userErrorMessageArray.getJSONObject(i);
                        JSONObject failureStatus = new JSONObject();
                        String userName = userJSON.optString("userName");
                        // One failedUserDetails object per user name within a domain. A user who
                        // fails on several products accumulates them in failedProductList, a
                        // HashSet of product IDs stored as a plain Java object inside the JSON.
                        JSONObject failedUserObject = JSONUtil.getJSONObject(failedUserDetailsArray, "userName", userName);
                        HashSet failedProductsList;
                        if (failedUserObject == null) {
                            failedUserObject = new JSONObject();
                            failedUserObject.put("userName", userName);
                            failedUserObject.put("details", failedproductDetailsArray);
                            failedProductsList = new HashSet();
                            failedUserObject.put("failedProductList", (Object) failedProductsList);
                            failedUserDetailsArray.put(failedUserObject);
                        } else {
                            failedproductDetailsArray = failedUserObject.optJSONArray("details");
                            failedProductsList = (HashSet) failedUserObject.opt("failedProductList");
                        }
                        failureStatus.put("PRODUCT_ID", productId);
                        failureStatus.put("MESSAGE", userJSON.optString("MESSAGE"));
                        failedProductsList.add(productId);
                        String errorCode = userJSON.optString("ERROR_CODE", "HDT003");
                        String errorMessage = userJSON.optString("MESSAGE", null);
                        errorMessage = TechnicianUtil.getErrorMessage(errorCode, errorMessage, resourceBundle);
                        setErrorResponse(responseJSON, CommonUtil.getProductDisplayName(productId), userName, errorMessage);
                        failedproductDetailsArray.put(failureStatus);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, including one caused by a malformed reply, marks the whole product
            // failed with the connection-error text for all technicians.
            failedProductsArray.add(productId);
            if (productDelegationDetails != null) {
                productDelegationDetails.remove(productId);
            }
            setErrorResponse(responseJSON, CommonUtil.getProductDisplayName(productId), resourceBundle.getString("ads.centralised_technician.error.all_technician_message"), resourceBundle.getString("ads.centralised_technician.connection_error"));
        }
    }

    /**
     * ROWS holds a HashMap of userName to (product display name to message), stored as a plain
     * object in the JSON; callers only test whether the key exists. For example, failures for
     * alice on products P and Q give {alice: {P: m1, Q: m2}}, and a second message for the same
     * user and product overwrites the first.
     */
    private static void setErrorResponse(JSONObject response, String productName, String userName, String errorMessage) {
        try {
            HashMap<String, HashMap<String, String>> errorStatusMap;
            if (response.has("ROWS")) {
                errorStatusMap = (HashMap) response.get("ROWS");
            } else {
                errorStatusMap = new HashMap();
                response.put("ROWS", (Object) errorStatusMap);
            }
            if (errorStatusMap.containsKey(userName)) {
                errorStatusMap.get(userName).put(productName, errorMessage);
            } else {
                HashMap map = new HashMap();
                map.put(productName, errorMessage);
                errorStatusMap.put(userName, map);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception occured while setting error message", e);
        }
    }

    /**
     * Parent write for the JSON add. For each requested user, productDelegationDetails is applied
     * minus that user's individually failed products. Any user with failure details sets
     * STATUS_CODE to 65535, which the caller may still replace.
     */
    public static void addCentralisedTechniciantoParentProduct(JSONArray userDetails, HashMap productDelegationDetails, Long roleId, String password, String emailId, String description, JSONObject response) throws PasswordException, DataAccessException {
        for (int i = 0; i < userDetails.length(); i++) {
            JSONObject userObject = userDetails.optJSONObject(i);
            String domainName = userObject.optString("domainName");
            JSONArray userList = userObject.optJSONArray("userList");
            for (int j = 0; j < userList.length(); j++) {
                String userName = userList.getString(j);
                JSONArray failedProductsArray = userObject.optJSONArray("failedUserDetails");
                JSONObject failedDetails = JSONUtil.getJSONObject(failedProductsArray, "userName", userName);
                HashSet failedProductsSet = null;
                if (failedDetails != null) {
                    failedProductsSet = (HashSet) failedDetails.opt("failedProductList");
                    response.put("STATUS_CODE", 65535);
                }
                // Logged at SEVERE for every user, not only for failures.
                logger.log(Level.SEVERE, " Techncian addition request  - " + userName + " " + domainName + " productdelegations " + productDelegationDetails.toString() + " failed products " + (failedProductsSet != null ? failedProductsSet.toString() : ""));
                addOrUpdateCentralisedTechnician(userName, domainName, productDelegationDetails, failedProductsSet, roleId, password, emailId, description);
            }
        }
    }

    /**
     * Applies one technician's state, as reported for a single productId, to the parent and
     * creates the parent account if needed. Nothing happens unless
     * TechnicianUtil.canSyncTechnician allows it, and a product user missing from the parent is
     * never created here. Roles and delegations are written through TechnicianHandler helpers, and
     * the DataObject is then created as an account or updated.
     */
    public static void addOrUpdateCentralisedTechnician(int operation, String userName, String domainName, JSONObject delegationDetails, JSONArray roleDetails, Long productId, boolean isproductUser, String userStatus) throws Exception {
        boolean isUserExists = true;
        Object userId = null;
        // AD users, and any call with operation 1, resolve their domain through
        // getAAAMappingDomainName; other product users take the application domain. A null result
        // ends the sync.
        if (!isproductUser || operation == 1) {
            domainName = ADSAuthenticatorUtil.getAAAMappingDomainName(domainName);
        } else {
            domainName = CommonUtil.getApplicationDomainName();
        }
        if (domainName == null) {
            logger.log(Level.INFO, "Domain not available so skipping technician addition for : {0} {1} ", new Object[]{userName, domainName});
            return;
        }
        if (TechnicianUtil.canSyncTechnician(userName, domainName, delegationDetails, roleDetails, productId)) {
            DataObject dataObject = TechnicianUtil.getCentralisedTechnicianDO(userName, domainName);
            if (dataObject.isEmpty()) {
                if (isproductUser) {
                    logger.log(Level.INFO, " Product user addition sync restricted : {0} {1} ", new Object[]{userName, domainName});
                    return;
                }
                isUserExists = false;
                dataObject = new WritableDataObject();
                // Fills the new WritableDataObject with the user's rows and returns the user ID
                // used for the product mapping.
                userId = TechnicianHandler.adduserDetails(userName, domainName, (WritableDataObject) dataObject);
            }
            Criteria criteria = new Criteria(Column.getColumn("ADSTechnicianVsProducts", "PRODUCT_ID"), productId, 0);
            Row productTechnicianRow = dataObject.getRow("ADSTechnicianVsProducts", criteria);
            Object productUserId;
            // An existing mapping for this product takes the reported status; otherwise a new
            // mapping row is added with it.
            if (productTechnicianRow != null) {
                productUserId = productTechnicianRow.get("TECHNICIAN_ID");
                productTechnicianRow.set("TECHNICIAN_STATUS", userStatus);
            } else {
                // For existing users the ID comes from the first AaaLogin row. TECHNICIAN_ID is
                // read from the row after addRow, and the role and delegation rows link to that
                // value.
                userId = userId == null ? (Long) dataObject.getFirstRow("AaaLogin").get("USER_ID") : userId;
                Row technicianVsProductRow = new Row("ADSTechnicianVsProducts");
                technicianVsProductRow.set("USER_ID", userId);
                technicianVsProductRow.set("PRODUCT_ID", productId);
                technicianVsProductRow.set("TECHNICIAN_STATUS", userStatus);
                dataObject.addRow(technicianVsProductRow);
                productUserId = technicianVsProductRow.get("TECHNICIAN_ID");
            }
            // With roles, the role mappings are written, then the delegations if any are given.
            // With no roles but a delegation object, the combined delegation-and-role mapping is
            // used, which is told whether the user is new.
            if (roleDetails != null && roleDetails.length() > 0) {
                TechnicianHandler.addProductTechnicianToRoleMapping(dataObject, roleDetails, productUserId, productId);
                if (delegationDetails != null && delegationDetails.length() > 0) {
                    TechnicianHandler.addProductTechnicianToDelegationMapping(dataObject, delegationDetails, productUserId, productId);
                }
            } else if (delegationDetails != null) {
                TechnicianHandler.addProductTechnicianDelagationandRolesMapping(dataObject, delegationDetails, productId, productUserId, !isUserExists);
            }
            // New accounts are created from the DataObject with AuthUtil.createUserAccount;
            // existing ones are saved with a single persistence update.
            if (!isUserExists) {
                AuthUtil.createUserAccount(dataObject);
            } else {
                CommonUtil.getPersistence().update(dataObject);
            }
        }
    }

    /**
     * Brings one user's parent records in line with productDelegationDetails. The user is created
     * or updated first. Then, for each product not in failedProductList, the product mapping is
     * added if missing, and role, delegation and delegation-role rows are reconciled with the
     * requested sets by deleting extras and adding what is missing. Everything is saved in one
     * step at the end.
     */
    public static void addOrUpdateCentralisedTechnician(String userName, String domainName, HashMap delegationDetails, HashSet failedProductList, Long autherisedRoleId, String password, String emailId, String description) throws DataAccessException, PasswordException, JSONException {
        Long productId = null;
        boolean isNewuser = false;
        Object userId = null;
        // The request's PRODUCT_AUTHENTICATION marker stands for the application's own domain.
        if (domainName.equals("PRODUCT_AUTHENTICATION")) {
            domainName = CommonUtil.getApplicationDomainName();
        }
        DataObject dataObject = TechnicianUtil.getCentralisedTechnicianDO(userName, domainName);
        if (dataObject.isEmpty()) {
            isNewuser = true;
            dataObject = new WritableDataObject();
            // A new user's details go into a fresh WritableDataObject. For an existing user,
            // updateTechnicianDO applies role, password, email and description to the loaded one.
            userId = TechnicianHandler.adduserDetails(userName, domainName, (WritableDataObject) dataObject, autherisedRoleId, password, emailId, description);
        } else {
            TechnicianHandler.updateTechnicianDO(userName, domainName, autherisedRoleId, password, emailId, description, dataObject);
        }
        Iterator productIterator = delegationDetails.keySet().iterator();
        while (productIterator.hasNext()) {
            productId = (Long) productIterator.next();
            if (failedProductList == null || !failedProductList.contains(productId)) {
                HashMap details = (HashMap) delegationDetails.get(productId);
                // The sets are copied because the same productDelegationDetails map is reused for
                // every user in the request, and the reconciliation below removes entries from
                // them. The per-delegation role sets are copied one level deeper for the same
                // reason.
                HashSet<Long> roleIds = new HashSet((HashSet) details.get("roles"));
                HashSet<Long> delegationIds = new HashSet((HashSet) details.get("delegations"));
                HashMap sharedDelegationRoleMap = (HashMap) details.get("roleVsdelegationmap");
                HashMap delegationRoleMap = new HashMap();
                for (Object mapKey : sharedDelegationRoleMap.keySet()) {
                    delegationRoleMap.put(mapKey, new HashSet((HashSet) sharedDelegationRoleMap.get(mapKey)));
                }
                Criteria criteria = new Criteria(Column.getColumn("ADSTechnicianVsProducts", "PRODUCT_ID"), productId, 0);
                Row productTechnicianRow = dataObject.getRow("ADSTechnicianVsProducts", criteria);
                Object productUserId;
                if (productTechnicianRow != null) {
                    productUserId = productTechnicianRow.get("TECHNICIAN_ID");
                } else {
                    userId = userId == null ? (Long) dataObject.getFirstRow("AaaLogin").get("USER_ID") : userId;
                    Row technicianVsProductRow = new Row("ADSTechnicianVsProducts");
                    technicianVsProductRow.set("USER_ID", userId);
                    technicianVsProductRow.set("PRODUCT_ID", productId);
                    technicianVsProductRow.set("TECHNICIAN_STATUS", "ACTIVE");
                    dataObject.addRow(technicianVsProductRow);
                    productUserId = technicianVsProductRow.get("TECHNICIAN_ID");
                }
                Criteria rolescriteria = new Criteria(Column.getColumn("ADSTechnicianVsComponentRoles", "TECHNICIAN_ID"), productUserId, 0);
                Criteria delegationcriteria = new Criteria(Column.getColumn("ADSTechnicianVsDelegations", "TECHNICIAN_ID"), productUserId, 0);
                // Stored roles that are still requested are removed from roleIds, and stored roles
                // not requested are deleted; what remains in roleIds is added below. For example,
                // stored {1, 2} and requested {2, 3} delete row 1 and add row 3.
                Iterator roleIterator = dataObject.getRows("ADSTechnicianVsComponentRoles", rolescriteria);
                while (roleIterator.hasNext()) {
                    Row row = (Row) roleIterator.next();
                    Long roleId = (Long) row.get("COMPONENT_ROLE_ID");
                    if (!roleIds.contains(row.get("COMPONENT_ROLE_ID"))) {
                        dataObject.deleteRow(row);
                    } else {
                        roleIds.remove(roleId);
                    }
                }
                // A stored delegation that is not requested is deleted. One with a role map keeps
                // its ID in delegationIds, has its role rows reconciled the same way, and is
                // revisited below to add the missing roles. One without a role map is dropped from
                // delegationIds because it needs nothing more.
                Iterator delegationIterator = dataObject.getRows("ADSTechnicianVsDelegations", delegationcriteria);
                while (delegationIterator.hasNext()) {
                    Row row = (Row) delegationIterator.next();
                    Long delegationId = (Long) row.get("DELEGATION_ID");
                    if (!delegationIds.contains(delegationId)) {
                        dataObject.deleteRow(row);
                    } else if (delegationRoleMap.containsKey(delegationId)) {
                        HashSet roleIdSet = (HashSet) delegationRoleMap.get(delegationId);
                        Criteria delegationvsRoleCriteria = new Criteria(Column.getColumn("ADSTechnicianDelegationsVsComponentRoles", "TECHNICIAN_VS_DELEGATION_ID"), row.get("TECHNICIAN_VS_DELEGATION_ID"), 0);
                        Iterator delegationvsRoleIterator = dataObject.getRows("ADSTechnicianDelegationsVsComponentRoles", delegationvsRoleCriteria);
                        while (delegationvsRoleIterator.hasNext()) {
                            Row delegationVsRoleRow = (Row) delegationvsRoleIterator.next();
                            Long roleId = (Long) delegationVsRoleRow.get("COMPONENT_ROLE_ID");
                            if (!roleIdSet.contains(roleId)) {
                                dataObject.deleteRow(delegationVsRoleRow);
                            } else {
                                roleIdSet.remove(roleId);
                            }
                        }
                    } else {
                        delegationIds.remove(delegationId);
                    }
                }
                // Both iterators are taken after reconciliation, so they cover only additions.
                Iterator ndelegationIterator = delegationIds.iterator();
                Iterator nroleIterator = roleIds.iterator();
                while (nroleIterator.hasNext()) {
                    Long roleID = (Long) nroleIterator.next();
                    Row technicianVsRolestRow = new Row("ADSTechnicianVsComponentRoles");
                    technicianVsRolestRow.set("TECHNICIAN_ID", productUserId);
                    technicianVsRolestRow.set("COMPONENT_ROLE_ID", roleID);
                    dataObject.addRow(technicianVsRolestRow);
                }
                while (ndelegationIterator.hasNext()) {
                    Long delegationId = (Long) ndelegationIterator.next();
                    Row technicianVsRolestRow = new Row("ADSTechnicianVsDelegations");
                    technicianVsRolestRow.set("TECHNICIAN_ID", productUserId);
                    technicianVsRolestRow.set("DELEGATION_ID", delegationId);
                    // The lookup lets a retained delegation reuse its stored row instead of adding
                    // a duplicate. Delegation-role rows are then added for the roles left in its
                    // set, which the reconciliation above reduced to the missing ones; a new
                    // delegation gets its full set.
                    criteria = new Criteria(Column.getColumn("ADSTechnicianVsDelegations", "TECHNICIAN_ID"), productUserId, 0);
                    criteria = criteria.and(new Criteria(Column.getColumn("ADSTechnicianVsDelegations", "DELEGATION_ID"), delegationId, 0));
                    Row existingRow = dataObject.getRow("ADSTechnicianVsDelegations", criteria);
                    if (existingRow == null) {
                        dataObject.addRow(technicianVsRolestRow);
                    } else {
                        technicianVsRolestRow = existingRow;
                    }
                    if (delegationRoleMap.containsKey(delegationId)) {
                        for (Long roleId : (HashSet<Long>) delegationRoleMap.get(delegationId)) {
                            Row technicianDelegationVsRolestRow = new Row("ADSTechnicianDelegationsVsComponentRoles");
                            // Links to TECHNICIAN_VS_DELEGATION_ID read from either the new row or
                            // the existing one.
                            technicianDelegationVsRolestRow.set("TECHNICIAN_VS_DELEGATION_ID", technicianVsRolestRow.get("TECHNICIAN_VS_DELEGATION_ID"));
                            technicianDelegationVsRolestRow.set("COMPONENT_ROLE_ID", roleId);
                            dataObject.addRow(technicianDelegationVsRolestRow);
                        }
                    }
                }
            }
        }
        // One create or one update covers all products of this user.
        if (isNewuser) {
            AuthUtil.createUserAccount(dataObject);
        } else {
            CommonUtil.getPersistence().update(dataObject);
            TechnicianUtil.clearDelegationCache((Long) userId);
        }
    }

    /**
     * Writes ACTIVE or DISABLED to the parent after an enable or disable. A component product with
     * no reported errors gets a bulk update of its mappings. This product's own ID goes to
     * TechnicianHandler.updateTechnicianStatus. A null product updates every mapping except failed
     * ones, sets AaaUserStatus, and on disable revokes API tokens and ends sessions. A component
     * product with errors matches none of the branches, so nothing is written.
     */
    public static void updateCentralisedTechnicianStatus(String action, Long selectedProductId, Long[] technicianIdArray, boolean iscomponentProductFailed, JSONArray userDetails, ArrayList failedProductsList) throws DataAccessException {
        if (selectedProductId != null && !selectedProductId.equals(CommonUtil.getProductId()) && !iscomponentProductFailed) {
            UpdateQuery updateQuery = new UpdateQueryImpl("ADSTechnicianVsProducts");
            updateQuery.setUpdateColumn("TECHNICIAN_STATUS", action);
            Criteria criteria = new Criteria(Column.getColumn("ADSTechnicianVsProducts", "USER_ID"), technicianIdArray, 8);
            criteria = criteria.and(new Criteria(Column.getColumn("ADSTechnicianVsProducts", "PRODUCT_ID"), selectedProductId, 0));
            updateQuery.setCriteria(criteria);
            CommonUtil.getPersistence().update(updateQuery);
        } else if (selectedProductId != null && selectedProductId.equals(CommonUtil.getProductId())) {
            TechnicianHandler.updateTechnicianStatus(action, technicianIdArray);
        } else if (selectedProductId == null) {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AaaLogin"));
            selectQuery.addJoin(new Join("AaaLogin", "ADSTechnicianVsProducts", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1));
            // AaaUserStatus is joined so the same DataObject carries the status rows updated
            // below.
            selectQuery.addJoin(new Join("AaaLogin", "AaaUserStatus", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1));
            selectQuery.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, 1));
            selectQuery.setCriteria(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), technicianIdArray, 8));
            selectQuery.addSelectColumn(Column.getColumn("AaaUserStatus", "*"));
            selectQuery.addSelectColumn(Column.getColumn("ADSTechnicianVsProducts", "*"));
            selectQuery.addSelectColumn(Column.getColumn("AaaLogin", "*"));
            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            for (int i = 0; i < userDetails.length(); i++) {
                String domainName = userDetails.getJSONObject(i).getString("domainName");
                if (domainName.equals("PRODUCT_AUTHENTICATION")) {
                    domainName = CommonUtil.getApplicationDomainName();
                }
                // Mapping rows are picked by their login's DOMAINNAME, so each request domain
                // entry handles only its own users.
                Iterator iterator = dataObject.getRows("ADSTechnicianVsProducts", new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, 0));
                while (iterator.hasNext()) {
                    Row adsTechnicianVsProductRow = (Row) iterator.next();
                    Long productId = (Long) adsTechnicianVsProductRow.get("PRODUCT_ID");
                    Row aaaLoginRow = dataObject.getRow("AaaLogin", adsTechnicianVsProductRow);
                    String userName = (String) aaaLoginRow.get("NAME");
                    JSONArray faileduserDetails = userDetails.optJSONObject(i).optJSONArray("failedUserDetails");
                    JSONObject failedProductDetails = JSONUtil.getJSONObject(faileduserDetails, "userName", userName);
                    HashSet failedProductsSet = failedProductDetails == null ? null : (HashSet) failedProductDetails.opt("failedProductList");
                    // A mapping keeps its old status when its product failed as a whole or for
                    // this user. For example, enabling alice when product 7 is in her
                    // failedProductList leaves product 7 as it was while her other products become
                    // ACTIVE.
                    if (!failedProductsList.contains(productId) && (failedProductsSet == null || !failedProductsSet.contains(productId))) {
                        adsTechnicianVsProductRow.set("TECHNICIAN_STATUS", action);
                    }
                    dataObject.updateRow(adsTechnicianVsProductRow);
                }
                // Every AaaUserStatus row in the DataObject is set, regardless of product
                // failures.
                iterator = dataObject.getRows("AaaUserStatus");
                while (iterator.hasNext()) {
                    Row aaauserstatusRow = (Row) iterator.next();
                    aaauserstatusRow.set("STATUS", action);
                    dataObject.updateRow(aaauserstatusRow);
                }
                if (action.equals("DISABLED") && FeatureUtil.isFeatureEnabled("API_EXPOSE")) {
                    iterator = dataObject.getRows("AaaAccount");
                    while (iterator.hasNext()) {
                        Row aaaAccountRow = (Row) iterator.next();
                        Long accountId = (Long) aaaAccountRow.get("ACCOUNT_ID");
                        ADSAuthTokenHandler.revokeAccountTokens(accountId);
                    }
                }
            }
            CommonUtil.getPersistence().update(dataObject);
            // Sessions of all the given technicians are invalidated only on disable.
            if (action.equals("DISABLED")) {
                TechnicianUtil.inValidateAllActiveSessions(technicianIdArray);
            }
        }
    }

    /**
     * Removes technicians from the parent. Some requested users keep their accounts and lose only
     * ADSTechnicianVsProducts rows, chosen by a PRODUCT_ID condition built from the failure lists
     * and productArray. These are users with individual failures, users who were on a globally
     * failed product (known only through userNameVsProductSet), and every user when
     * deleteParentUser is false. All other users are collected for deleting their AaaUser rows,
     * and userIDList adds parent-only users by ID. Delegation caches are cleared for every
     * requested user.
     */
    public static void deleteCentralisedTechnician(JSONArray userArray, HashMap<String, HashSet> userNameVsProductSet, Object[] userIDList, JSONArray productArray, ArrayList apifailedProductList, boolean deleteParentUser) throws DataAccessException, JSONException {
        Criteria parentProductUserCriteria = null;
        // A null or empty userIDList deletes no users by ID.
        if (userIDList != null && userIDList.length > 0) {
            parentProductUserCriteria = new Criteria(Column.getColumn("AaaUser", "USER_ID"), userIDList, 8);
        }
        boolean isdeleteAllMapping = true;
        DeleteQuery deleteQuery = new DeleteQueryImpl("ADSTechnicianVsProducts");
        // Mapping rows are deleted through joins to AaaUser and AaaLogin, so the criteria can test
        // login NAME and DOMAINNAME.
        deleteQuery.addJoin(new Join("ADSTechnicianVsProducts", "AaaUser", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 2)); //No I18N
        deleteQuery.addJoin(new Join("AaaUser", "AaaLogin", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 2)); //No I18N
        Criteria criteria = null, aaauserCriteria = null;
        for (int i = 0; i < userArray.length(); i++) {
            JSONObject userObject = userArray.optJSONObject(i);
            String domainName = userObject.optString("domainName");
            if (domainName.equals("PRODUCT_AUTHENTICATION")) {
                domainName = CommonUtil.getApplicationDomainName();
            }
            JSONArray userList = userObject.optJSONArray("userList");
            JSONArray failedUserDetails = userObject.optJSONArray("failedUserDetails");
            Criteria domainCriteria = new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, 0);
            Criteria userListCriteria = null;
            for (int j = 0; j < userList.length(); j++) {
                String userName = userList.getString(j);
                JSONArray failedProductsArray = userObject.optJSONArray("failedUserDetails");
                JSONObject failedDetails = JSONUtil.getJSONObject(failedProductsArray, "userName", userName);
                // A user without failure details gets an empty set, so the individual-failure test
                // below is false for them.
                HashSet failedProductArray = failedDetails == null ? new HashSet() : (HashSet) failedDetails.opt("failedProductList");
                boolean isFailed = false;
                // Checks whether any globally failed product was one of this user's products. The
                // check is skipped entirely when userNameVsProductSet is null.
                for (int k = 0; k < apifailedProductList.size() && userNameVsProductSet != null; k++) {
                    if (userNameVsProductSet.get(userName).contains(apifailedProductList.get(k))) {
                        isFailed = true;
                        break;
                    }
                }
                // This user's mapping criteria is ORed into the shared criteria, and
                // isdeleteAllMapping becomes false so that the mapping delete runs.
                if ((failedUserDetails != null && failedProductArray.size() > 0) || (isFailed && apifailedProductList.size() > 0) || !deleteParentUser) {
                    isdeleteAllMapping = false;
                    Criteria newcriteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), userName, 0);
                    newcriteria = DBUtil.andCriteria(newcriteria, new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, 0));
                    if (failedUserDetails != null && failedProductArray.size() > 0) {
                        newcriteria = DBUtil.andCriteria(newcriteria, new Criteria(Column.getColumn("ADSTechnicianVsProducts", "PRODUCT_ID"), failedProductArray.toArray(), 9));
                    }
                    if (apifailedProductList.size() > 0) {
                        newcriteria = DBUtil.andCriteria(newcriteria, new Criteria(Column.getColumn("ADSTechnicianVsProducts", "PRODUCT_ID"), apifailedProductList.toArray(), 9));
                    }
                    if (productArray != null) {
                        newcriteria = DBUtil.andCriteria(newcriteria, new Criteria(Column.getColumn("ADSTechnicianVsProducts", "PRODUCT_ID"), JSONUtil.toLongArray(productArray), 8));
                    }
                    criteria = (criteria == null ? newcriteria : DBUtil.orCriteria(criteria, newcriteria));
                } else {
                    // Users without failures are ORed together per domain and then ANDed with that
                    // domain, giving for example (NAME=a OR NAME=b) AND DOMAINNAME=d.
                    if (userListCriteria == null) {
                        userListCriteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), userName, 0);
                    } else {
                        userListCriteria = DBUtil.orCriteria(userListCriteria, new Criteria(Column.getColumn("AaaLogin", "NAME"), userName, 0));
                    }
                }
                // The cache is cleared for every requested user, whether or not anything is
                // deleted for them.
                TechnicianUtil.clearDelegationCache(AuthUtil.getUserId(userName, domainName));
            }
            if (userListCriteria != null) {
                userListCriteria = DBUtil.andCriteria(userListCriteria, domainCriteria);
                if (aaauserCriteria == null) {
                    aaauserCriteria = userListCriteria;
                } else {
                    aaauserCriteria = DBUtil.orCriteria(aaauserCriteria, userListCriteria);
                }
            }
        }
        // The mapping delete runs only when at least one user went through the restricted branch.
        if (!isdeleteAllMapping) {
            deleteQuery.setCriteria(criteria);
            CommonUtil.getPersistence().delete(deleteQuery);
        }
        // For a full delete, the AaaUser rows of the users without failures, plus userIDList, are
        // deleted after their two-factor enrollments. Without such users, only userIDList is
        // deleted, through the branch below.
        if (aaauserCriteria != null && deleteParentUser) {
            deleteQuery = new DeleteQueryImpl("AaaUser");
            deleteQuery.addJoin(new Join("AaaUser", "AaaLogin", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 2)); //No I18N
            if (parentProductUserCriteria != null) {
                aaauserCriteria = DBUtil.orCriteria(aaauserCriteria, parentProductUserCriteria);
            }
            deleteQuery.setCriteria(aaauserCriteria);
            criteria = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userIDList, 8);
            criteria = DBUtil.orCriteria(criteria, aaauserCriteria);
            ADSTwoFactorHandler.deleteUserEnrollment(criteria);
            CommonUtil.getPersistence().delete(deleteQuery);
            TechnicianUtil.removeAdminUserIdFromList(userIDList);
        } else if (parentProductUserCriteria != null) {
            criteria = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userIDList, 8);
            ADSTwoFactorHandler.deleteUserEnrollment(criteria);
            // Deletes directly by the AaaUser USER_ID criteria, without a join.
            CommonUtil.getPersistence().delete(parentProductUserCriteria);
            TechnicianUtil.removeAdminUserIdFromList(userIDList);
        }
    }

    /**
     * Removes one component product's data: technician mappings, role links and delegation links.
     * It then removes ADSTechnicianDelegations and ADSComponentRoles rows whose joined PRODUCT_ID
     * is null, which works because the link rows are deleted before that. Failures are only
     * logged.
     */
    public static void deleteCentralisedTechnicianDetails(Long productId) {
        try {
            CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("ADSTechnicianVsProducts", "PRODUCT_ID"), productId, 0));
            CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("ADSComponentRolesVsProducts", "PRODUCT_ID"), productId, 0));
            CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("ADSTechnicianDelegationVsProducts", "PRODUCT_ID"), productId, 0));
            DeleteQuery deleteQuery = new DeleteQueryImpl("ADSTechnicianDelegations");
            deleteQuery.addJoin(new Join("ADSTechnicianDelegations", "ADSTechnicianDelegationVsProducts", new String[]{"DELEGATION_ID"}, new String[]{"DELEGATION_ID"}, 1));
            Criteria productCriteria = new Criteria(Column.getColumn("ADSTechnicianDelegationVsProducts", "PRODUCT_ID"), null, 0);
            deleteQuery.setCriteria(productCriteria);
            CommonUtil.getPersistence().delete(deleteQuery);
            deleteQuery = new DeleteQueryImpl("ADSComponentRoles");
            deleteQuery.addJoin(new Join("ADSComponentRoles", "ADSComponentRolesVsProducts", new String[]{"COMPONENT_ROLE_ID"}, new String[]{"COMPONENT_ROLE_ID"}, 1));
            productCriteria = new Criteria(Column.getColumn("ADSComponentRolesVsProducts", "PRODUCT_ID"), null, 0);
            deleteQuery.setCriteria(productCriteria);
            CommonUtil.getPersistence().delete(deleteQuery);
            // Clears the whole delegation cache, not one user's entry.
            TechnicianUtil.clearDelegationCache();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occured while deleting centralised technician details from db", e);
        }
    }

    /**
     * Adds technicians described by TechnicianProperties. CentralizedTechnicianComponentsHandler
     * makes the component product calls on this call's pool and collects failed products, replies
     * and error rows. The parent write then receives the failed products so it can skip them.
     * Existing technicians give 2002, and a password rejected by isValidTechnicianPassword gives
     * 9005, both before any product is contacted.
     */
    public JSONObject addTechnician(TechnicianProperties technicianProperties, ADSResourceBundle resourceBundle) {

        ExecutorService executorService = Executors.newFixedThreadPool(MAX_EXECUTORS);
        JSONObject componentResponseJSON;
        JSONObject responseJSON = new JSONObject();
        JSONObject response = new JSONObject();

        try {

            if (technicianProperties.isTechnicianExist()) {
                response.put("STATUS_CODE", 2002);
                return response;
            }

            ArrayList failedProductList = new ArrayList();
            JSONObject userDetails = new JSONObject();

            Boolean isValidPassword = technicianProperties.isValidTechnicianPassword();

            if (isValidPassword) {

                // The request's component delegations are converted once here for the component
                // handler; the parent write converts them again itself.
                CentralizedTechnicianComponentsHandler centralizedTechnicianComponentsHandler = new CentralizedTechnicianComponentsHandler(executorService, resourceBundle, technicianProperties, CentralisedDelegationUtil.handleDelegationRoleFromRequest(technicianProperties.getComponentDelegationDetails()));
                centralizedTechnicianComponentsHandler.updateTechnicianDetails();
                responseJSON = centralizedTechnicianComponentsHandler.getErrorResponse();
                response.put("STATUS_CODE", 0);
                componentResponseJSON = centralizedTechnicianComponentsHandler.getProductResponseDetails();

                // this will add parent product delegation details to db
                addCentralisedTechnicianToParentProduct(technicianProperties, new HashSet(centralizedTechnicianComponentsHandler.getFailedProductsList()), componentResponseJSON, resourceBundle, technicianProperties.isParentReq());
                // The same failed list is reported, while the parent write above received a
                // HashSet copy of it.
                response.put("failedProductList", centralizedTechnicianComponentsHandler.getFailedProductsList());
                response.put("COMPONENT_RESPONSE", componentResponseJSON);
                response.put("RESPONSE", responseJSON);
                // Any error row replaces status 0 with 7425.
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

    /**
     * Updates technicians from TechnicianProperties. An empty technician list returns 0 at once.
     * The component handler makes the product calls, and postAPIHandling then writes the parent
     * records and removes mappings for products the handler reports as deleted. Exceptions other
     * than the four caught types propagate to the caller.
     */
    public JSONObject  updateTechnician(TechnicianProperties technicianProperties, ADSResourceBundle resourceBundle) throws Exception {

        JSONObject response = new JSONObject();
        JSONObject responseJSON = new JSONObject();

        ExecutorService executorService = Executors.newFixedThreadPool(MAX_EXECUTORS);

        try {

            if(technicianProperties.getTechnicianDetails().isEmpty()) {
                response.put("STATUS_CODE",0);
                return response;
            }

            // The default-admin and current-user guard applies only when the request changes
            // delegations or roles; other changes to those users go through.
            if (technicianProperties.hasDefaultAdminOrCurrentUserDetails() && (technicianProperties.getDelegationDetails().size() > 0 || technicianProperties.getRoles().size() > 0)) {
                logger.log(Level.SEVERE,"Hacking Attempt , Default admin user/Currently logged in cannot be modified");
                response.put("STATUS_CODE",9001);
                response.put("STATUS_MESSAGE",resourceBundle.getString("ads.centralised_technician.cannot_modify_admin"));
                return response;
            }

            JSONArray currentTechnicianDetails = technicianProperties.getTechnicianDetailsInJSON();

            // The password is checked only for existing technicians and only when a new one is
            // given, against the first user of the first domain entry.
            if(technicianProperties.isTechnicianExist()) {
                if(technicianProperties.getPassword() != null) {
                    String userPassword = technicianProperties.getPassword();
                    if (!TechnicianUtil.isValidTechnicianPassword(currentTechnicianDetails.optJSONObject(0).optJSONArray("userList").optString(0), userPassword)) {
                        response.put("STATUS_CODE", 9005);
                        return response;
                    }
                }
            }
            else {
                logger.log(Level.SEVERE,"Technician to be modified doesn't exists");
                response.put("STATUS_CODE",9002);
                return response;
            }

            // Passed in empty; the per-user write sees the empty map and derives the delegations
            // from the request itself.
            HashMap productDelegationDetails = new HashMap();

            CentralizedTechnicianComponentsHandler centralizedTechnicianComponentsHandler = new CentralizedTechnicianComponentsHandler(executorService, resourceBundle, technicianProperties, CentralisedDelegationUtil.handleDelegationRoleFromRequest(technicianProperties.getComponentDelegationDetails()));
            centralizedTechnicianComponentsHandler.updateTechnicianDetails();
            // Products the component handler deleted, converted to a JSON array for the mapping
            // delete.
            JSONArray componentDeletedDetails = JSONUtil.setTOJSONArray(centralizedTechnicianComponentsHandler.getDeletedProducts());
            responseJSON = centralizedTechnicianComponentsHandler.getErrorResponse();

            postAPIHandling(technicianProperties, productDelegationDetails, componentDeletedDetails, (ArrayList) centralizedTechnicianComponentsHandler.getFailedProductsList(), centralizedTechnicianComponentsHandler.getProductResponseDetails(), resourceBundle);
            response.put("STATUS_CODE", 0);
            response.put("COMPONENT_RESPONSE", centralizedTechnicianComponentsHandler.getProductResponseDetails());
            response.put("RESPONSE", responseJSON);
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

        return response;
    }


    /**
     * Per-technician parent write after an update. For flagged technicians, group-derived roles,
     * delegations and component delegations fill only what the request left empty, and the
     * technician then stops counting as a group technician. Each technician gets its own failure
     * set before addOrUpdateCentralisedTechnician runs. Mappings of deleted products are removed
     * last, without deleting parent users.
     */
    public void postAPIHandling(TechnicianProperties technicianProperties, HashMap productDelegationDetails, JSONArray deletedProductDetails, ArrayList failedComponentProducts, JSONObject componentResponseKeyPair, ADSResourceBundle resourceBundle) throws Exception {

        // Read once before the loop. Later technicians are compared against these original request
        // values, while the setters below change technicianProperties for every technician that
        // follows.
        Set<Long> roles = technicianProperties.getRoles();
        Set<Long> delegationDetails = technicianProperties.getDelegationDetails();
        JSONArray componentDelegationDetails = technicianProperties.getComponentDelegationDetails();
        for(IndividualTechnicianProperties individualTechnicianProperties : technicianProperties.getTechnicianDetails()) {
            if (individualTechnicianProperties.getUpdateWithGroupDelegations()) { //Whenever this flag is true, delegations and roles are fetched from the associated groups
                // Only the technician's active group mappings are read, and
                // getUserAssociatedGroups picks this user's groups from them.
                DataObject technicianGroupDetails = CentralizedTechnicianGroupUtil.getActiveTechnicianGroupMappingForUsers(new Long[]{individualTechnicianProperties.getUserID()});
                ArrayList<Properties> groupIds = CentralizedTechnicianGroupUtil.getUserAssociatedGroups(individualTechnicianProperties.getTechnicianName(), individualTechnicianProperties.getDomainName(), technicianGroupDetails);
                // With no group found nothing is merged, but the technician still stops being a
                // group technician below.
                if (groupIds.size() > 0) {
                    TechnicianProperties updatedTechnician = CentralisedTechnicianGroupHandler.getTechnicianProperties(individualTechnicianProperties.getTechnicianName(), individualTechnicianProperties.getDomainName(), groupIds, technicianGroupDetails);
                    // Only an empty, non-null request set is filled from the groups; a null set
                    // stays null.
                    if (roles != null && roles.isEmpty()) {
                        technicianProperties.setRoles(updatedTechnician.getRoles());
                    }
                    if (delegationDetails != null && delegationDetails.isEmpty()) {
                        technicianProperties.setDelegationDetails(updatedTechnician.getDelegationDetails());
                    }
                    if (componentDelegationDetails.isEmpty()) {
                        technicianProperties.setComponentDelegationDetails(updatedTechnician.getComponentDelegationDetails());
                    } else {
                        // When both sides are non-empty, the request's component delegations are
                        // kept, and group entries are appended only for products the request does
                        // not mention. For example, request [P1] with groups [P1, P2] gives [P1
                        // from the request, P2 from the group]. The copy through toString leaves
                        // the request's own array unchanged.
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
                // After the merge the technician is written as a direct technician, with
                // delegations handled by the non-group path.
                individualTechnicianProperties.setGroupTechnician(false);
            }
            HashSet<Long> cumulativeFailureErrorSet = new HashSet<>(failedComponentProducts);
            // Union of this technician's own failed products and the products that failed for
            // everyone.
            HashSet<Long> uniqueFailureSetForSingleTechnician = (HashSet) Stream.of(individualTechnicianProperties.getFailedProducts() == null ? Stream.empty() : individualTechnicianProperties.getFailedProducts().stream(),
                    cumulativeFailureErrorSet.stream()).flatMap(s -> s).collect(Collectors.toSet());
            addOrUpdateCentralisedTechnician(individualTechnicianProperties, technicianProperties, productDelegationDetails, uniqueFailureSetForSingleTechnician, componentResponseKeyPair, resourceBundle, technicianProperties.isParentReq());
        }
        // Mappings of removed products are deleted only after every technician has been written.
        if (deletedProductDetails.length() > 0) {
            deleteCentralisedTechnician(technicianProperties.getTechnicianDetailsInJSON(), null, null, deletedProductDetails, failedComponentProducts, Boolean.FALSE);
        }

    }

    /**
     * Feeds each product's "RESPONSE" into handleApiResponse. The keys of responseDetails are
     * product names, not IDs.

    /**
     * Writes the parent records for every technician in the request. Products that failed
     * globally, or for that user, are left out.
     */
    public static void addCentralisedTechnicianToParentProduct(TechnicianProperties technicianProperties, Set<Long> failedComponentProducts, JSONObject componentResponseKeyPair, ADSResourceBundle resourceBundle, boolean isParentReq) throws Exception {
        // Each technician gets a fresh copy of the shared failure set merged with its own
        // failures. For example, shared {4} and own {7} give {4, 7}.
        Iterator<IndividualTechnicianProperties> iterator = technicianProperties.getTechnicianDetails().iterator();

        while (iterator.hasNext()) {
            IndividualTechnicianProperties individualTechnicianProperties = iterator.next();
            HashSet<Long> cumulativeFailureErrorSet = new HashSet<>(failedComponentProducts);

            //Handling Group Technicians Failure Cases
            HashSet<Long> uniqueFailureSetForSingleTechnician = (HashSet) Stream.of(individualTechnicianProperties.getFailedProducts() == null ? Stream.empty() : individualTechnicianProperties.getFailedProducts().stream(),
                    cumulativeFailureErrorSet.stream()).flatMap(s -> s).collect(Collectors.toSet());
            // The delegations are converted from the request again for each technician rather than
            // reused.
            addOrUpdateCentralisedTechnician(individualTechnicianProperties, technicianProperties, CentralisedDelegationUtil.handleDelegationRoleFromRequest(technicianProperties.getComponentDelegationDetails()), uniqueFailureSetForSingleTechnician, componentResponseKeyPair, resourceBundle, isParentReq);
        }
    }


    /**
     * Creates or updates one technician's parent records while holding that user's lock from
     * getLockFor, so concurrent requests for the same user cannot both create the account. Group
     * technicians get FwTechnicianGroupVsUser rows and, per component product, a product mapping
     * and FwTechnicianGroupVsTechnician rows, taken from productVsGroupId when set and otherwise
     * looked up by group GUID. Direct technicians get default-group handling and their
     * delegations. The resulting USER_ID is stored back on the properties.
     */
    public static void addOrUpdateCentralisedTechnician(IndividualTechnicianProperties individualTechnicianProperties, TechnicianProperties technicianProperties, HashMap productDelegationDetails, HashSet failedComponentProducts, JSONObject responseJSON, ADSResourceBundle resourceBundle, boolean isParentReq) throws Exception {

        boolean isNewuser = false;

        Object userId = null;
        DataObject technicianDO;

        // The marker is replaced on the properties object itself, before the lock key is built, so
        // both spellings of the domain lock the same key.
        if (individualTechnicianProperties.getDomainName().equals("PRODUCT_AUTHENTICATION")) {
            individualTechnicianProperties.setDomainName(CommonUtil.getApplicationDomainName());
        }
        Object lock = getLockFor(individualTechnicianProperties.getTechnicianName(), individualTechnicianProperties.getDomainName());
        synchronized (lock) {

            technicianDO = TechnicianUtil.getCentralisedTechnicianDO(individualTechnicianProperties.getTechnicianName(), individualTechnicianProperties.getDomainName());
            if (technicianDO.isEmpty()) {
                isNewuser = true;
                technicianDO = new WritableDataObject();
                // For a new user, the returned ID is used for the rows below. For an existing
                // user, the ID is taken from the properties, which must already hold it.
                userId = TechnicianHandler.adduserDetails(individualTechnicianProperties, technicianProperties, (WritableDataObject) technicianDO);
            } else {
                TechnicianHandler.updateTechnicianDO(individualTechnicianProperties, technicianProperties, technicianDO);
                userId = individualTechnicianProperties.getUserID();
            }

            if (individualTechnicianProperties.isGroupTechnician()) {
                List<Properties> technicianGroupIDS = technicianProperties.getGroupTechnicianId();
                // GUIDs of all groups attached to the request; the criteria selects their group
                // rows.
                String[] technicianGroupGUIDList = technicianGroupIDS.stream().map(a -> a.getProperty("OBJECT_GUID")).toArray(String[]::new);
                Criteria groupGUIDCriteria = new Criteria(Column.getColumn("FwTechnicianGroupDetails", "GROUP_GUID"), technicianGroupGUIDList, 8);

                // productVsGroupId maps a product ID to the group IDs that grant it. The entry for
                // this product's own ID lists the user's groups, and the other entries are
                // component products.
                if (technicianProperties.getProductVsGroupId() != null) {
                    DataObject groupDetailsDO = CentralizedTechnicianGroupUtil.getTechnicianGroupDo(groupGUIDCriteria);
                    for (Map.Entry<Long, HashSet<Long>> entry : technicianProperties.getProductVsGroupId().entrySet()) {
                        Long componentProductId = entry.getKey();
                        if (componentProductId.equals(CommonUtil.getProductId())) {
                            //Adding all the groups for this user to group users table
                            Criteria userIDCriteria = new Criteria(Column.getColumn("FwTechnicianGroupVsUser", "USER_ID"), userId, 0);
                            // Memberships already present in groupDetailsDO are not added again.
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
                                // This delete runs at once through getPersistenceLite, before
                                // technicianDO with its new rows is saved.
                                DeleteQuery deleteQuery = new DeleteQueryImpl("FwTechnicianGroupVsUser");
                                deleteQuery.setCriteria(DBUtil.andCriteria(userIDCriteria, new Criteria(Column.getColumn("FwTechnicianGroupVsUser", "GROUP_ID"), entry.getValue().toArray(), 9)));
                                CommonUtil.getPersistenceLite().delete(deleteQuery);
                            }
                        } else {
                            // Products whose call failed, globally or for this user, get no
                            // mapping changes.
                            if (!failedComponentProducts.contains(componentProductId)) {
                                boolean isNewProduct = false;
                                if (isParentReq && IntStream.range(0, technicianProperties.getComponentDelegationDetails().length())
                                        .mapToObj(technicianProperties.getComponentDelegationDetails()::getJSONObject)
                                        .noneMatch(o -> componentProductId.toString().equals(o.opt("PRODUCT_ID")))) { //Skip component products that are not in the component delegation request
                                    continue;
                                }

                                Criteria componentProductIdCriteria = new Criteria(Column.getColumn("ADSTechnicianVsProducts", "PRODUCT_ID"), componentProductId, 0);
                                Criteria userIdCriteria = new Criteria(Column.getColumn("ADSTechnicianVsProducts", "USER_ID"), userId, 0);
                                // Looked up first in the group DataObject, and only then, as the
                                // next comment says, in the database.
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

                                // A missing mapping is created ACTIVE. An existing non-ACTIVE
                                // mapping is reactivated at once with its own UpdateQuery rather
                                // than through technicianDO.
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

                                // Adds a technician-to-group row for each granting group, taking
                                // TECHNICIAN_ID from the product mapping row.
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
                                // For an existing mapping, the technician's group rows are trimmed
                                // in the database against this product's group IDs; a new mapping
                                // has none to trim.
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
                    // Without productVsGroupId, the groups are loaded with their products, group
                    // technicians, users and the users' product mappings, sorted on PRIORITY_ID.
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
                    // In this branch the products come from the request's component delegation
                    // details rather than from the groups.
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
                            // getBoolean makes IS_MULTI_ROLE_SELECTION mandatory in the product
                            // details; a missing flag throws out of this method.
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
                // A new direct user joins the default group for its auth type, but only when this
                // product has IS_GROUP_TECHNICIAN_ENABLED.
                if (isNewuser) {

                    if(CommonUtil.getProductParamBooleanValue(CommonUtil.getProductId(), "IS_GROUP_TECHNICIAN_ENABLED")) {
                        Row groupRow = new Row("FwTechnicianGroupVsUser");
                        groupRow.set("GROUP_ID", CentralizedTechnicianGroupUtil.getDefaultGroupID(individualTechnicianProperties.getAuthType()));
                        groupRow.set("USER_ID", userId);
                        technicianDO.addRow(groupRow);
                    }
                } else {
                    // An existing user who was a group technician and is now direct loses its
                    // group entries and joins the default group for its auth type.
                    if (CentralizedTechnicianGroupUtil.isGroupTechnician(individualTechnicianProperties.getUserID()) && !individualTechnicianProperties.isGroupTechnician()) {
                        CentralizedTechnicianGroupUtil.removeGroupTechnicianEntries(individualTechnicianProperties);
                        Row row = new Row("FwTechnicianGroupVsUser");
                        row.set("GROUP_ID", CentralizedTechnicianGroupUtil.getDefaultGroupID(individualTechnicianProperties.getAuthType()));
                        row.set("USER_ID", individualTechnicianProperties.getUserID());
                        technicianDO.addRow(row);
                    }
                }
            }

            // Only direct technicians get delegations written here. An empty
            // productDelegationDetails makes them come from the request's component delegation
            // details.
            if(!individualTechnicianProperties.isGroupTechnician()) {
                CentralisedDelegationUtil.addOrUpdateDelegationDetails(technicianDO, productDelegationDetails.isEmpty() ? CentralisedDelegationUtil.handleDelegationRoleFromRequest(technicianProperties.getComponentDelegationDetails()) : productDelegationDetails, failedComponentProducts, false, isParentReq);
            }
            if (isNewuser) {
                AuthUtil.createUserAccount(technicianDO);

                //Apply the password policy's change password on login setting if no AD users exist
                if(!technicianProperties.hasADUsers() && PasswordPolicyHandler.doesChangePasswordonLoginExist(technicianDO.getFirstRow("AaaPasswordStatus"))) {
                    // The policy flag is copied into the new account's AaaPasswordStatus row,
                    // matched by PASSWORD_ID, after the account has been created.
                    UpdateQuery updateQuery = new UpdateQueryImpl("AaaPasswordStatus");
                    Criteria pwdIDCriteria = new Criteria(Column.getColumn("AaaPasswordStatus", "PASSWORD_ID"), technicianDO.getFirstRow("AaaPassword").get("PASSWORD_ID"), 0);
                    updateQuery.setCriteria(pwdIDCriteria);
                    updateQuery.setUpdateColumn("CHANGE_PWD_ON_LOGIN", PasswordPolicyHandler.isPwdPolicyChangePwdEnabled());
                    CommonUtil.getPersistence().update(updateQuery);
                }
            } else {
                CommonUtil.getPersistence().update(technicianDO);
                // For existing users, the cache is cleared with the user ID taken from the
                // properties.
                TechnicianUtil.clearDelegationCache((Long) userId);
            }
            // The ID is read back from the saved DataObject, so callers holding the properties see
            // the created user's ID.
            individualTechnicianProperties.setUserId((Long) technicianDO.getFirstRow("AaaUser").get("USER_ID"));

            if (isParentReq) {
                // Requests that originate in the parent also get group failure rows added to
                // responseJSON.
                CentralizedTechnicianGroupUtil.updateGroupTechnicianFailureResponse(responseJSON,technicianProperties, new HashMap<>(), resourceBundle,null, individualTechnicianProperties.isGroupTechnician());
            }
        }
    }


    /**

    /**
     * Returns one shared monitor per username and domain pair, compared case-insensitively, so
     * that concurrent add and update calls for the same technician run one at a time. For example,
     * "Alice" in "CORP" and "alice" in "corp" both map to the key "alice::corp". The map holds
     * weak keys, and the monitor is the stored key string itself, so an entry is kept while any
     * caller holds its monitor and can be dropped only once no caller holds it.
     */
    private static Object getLockFor(String username, String domain) {
        // Both parts are lowercased and joined with "::", so the key ignores case.
        String key = username.toLowerCase() + "::" + domain.toLowerCase();
        // The whole lookup and insert runs while holding the map's own monitor.
        synchronized (TECH_LOCKS) {
            Object ref = TECH_LOCKS.get(key);
            // A missing or cleared reference means no caller holds a monitor for this key, so this
            // caller's own string is stored and returned.
            Object lock = ref == null ? null : ((WeakReference<?>) ref).get();
            if (lock == null) {
                lock = key;
                TECH_LOCKS.put(key, new WeakReference<>(key));
            }
            return lock;
        }
    }

    /**
     * add technician group
     * @param params
     * @param resourceBundle
     * @return
     */
    public JSONObject addTechnicianGroup(JSONObject params, ADSResourceBundle resourceBundle) throws Exception {
        ExecutorService executorService = Executors.newFixedThreadPool(MAX_EXECUTORS);
        JSONObject handlerResponse = new JSONObject();
        try {
            // groupDetails holds domainName and groupList entries of the form {groupName, guid}; a
            // missing groupDetails becomes an empty object.
            JSONObject groupDetails = params.optJSONObject("groupDetails", new JSONObject());
            long roleId = params.optLong("SELECTED_ROLES");
            String description = params.optString("DESCRIPTION");
            String authType = params.optString("AUTH_TYPE");
            String domainName = groupDetails.optString("domainName");
            // An unknown domain returns a new empty JSON object without STATUS_CODE.
            Long domainID = ADSDomainHandler.getDomainId(domainName);
            if (domainID == null) {
                logger.log(Level.SEVERE,"Invalid Domain Name in request ");
                return new JSONObject();
            }
            // Only AD_AUTHENTICATION requests with groups, a non-zero SELECTED_ROLES and a domain
            // do anything; any other request returns a response without STATUS_CODE.
            if ("AD_AUTHENTICATION".equalsIgnoreCase(authType) && !groupDetails.isEmpty() && roleId != 0L && !domainName.isEmpty()) {
                JSONArray groupDetailsArray = groupDetails.optJSONArray("groupList");
                JSONArray validGroups = new JSONArray();
                for (int i = 0; i < groupDetailsArray.length(); i++) {
                    JSONObject groupObj = groupDetailsArray.getJSONObject(i);
                    String groupGuid = groupObj.optString("guid");
                    // Groups whose GUID already exists in this domain are dropped. If none remain,
                    // the status is -1.
                    if (!TechnicianUtil.isTechnicianGroupExist(groupGuid,domainID)) {
                        validGroups.put(groupObj);
                    }
                }
                if (!validGroups.isEmpty()) {
                    List<Long> productIdList = new ArrayList<>();
                    // Only each entry's PRODUCT_ID is kept, and the list is stored on the group as
                    // a comma-separated string.
                    JSONArray productTechnicianDetails = params.optJSONArray("productDelegations");
                    if (productTechnicianDetails != null) {
                        for(int i=0;i<productTechnicianDetails.length();i++){
                            JSONObject details = productTechnicianDetails.getJSONObject(i);
                            productIdList.add(details.getLong("PRODUCT_ID"));
                        }
                    }
                    if (CentralisedTechnicianHandler.addOrUpdateCentralisedGroupTechnician(validGroups, description, domainID, roleId, productIdList)) {
                        handlerResponse.put("STATUS_CODE", 0);
                    }
                    else {
                        handlerResponse.put("STATUS_CODE", -1);
                    }
                } else {
                    handlerResponse.put("STATUS_CODE", -1);
                }
            }
        } catch (JSONException e) {
            logger.log(Level.SEVERE, "JSON Exception in create technician Group", e);
            handlerResponse.put("STATUS_CODE", 9002);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in create technician Group", e);
            handlerResponse.put("STATUS_CODE", 9002);
        } finally {
            executorService.shutdown();
        }
        return handlerResponse;
    }

    /**
     * Update technician group
     * @param params
     * @param resourceBundle
     * @return
     * @throws Exception
     */
    public JSONObject updateTechnicianGroup(JSONObject params, ADSResourceBundle resourceBundle) throws Exception {
        ExecutorService executorService = Executors.newFixedThreadPool(MAX_EXECUTORS);
        JSONObject handlerResponse = new JSONObject();
        try {
            // A non-zero GROUP_ID is reduced by GROUP_ID_OFFSET to get the stored ID; 0 is left as
            // it is.
            long groupId = params.optLong("GROUP_ID");
            if (groupId != 0) {
                groupId = groupId - TechnicianConstants.GROUP_ID_OFFSET;
            }
            long roleId = params.optLong("SELECTED_ROLES");
            String description = params.optString("DESCRIPTION");
            String authType = params.optString("AUTH_TYPE");
            // Read with optJSONArray, but its length is taken in any case, so a request without
            // productDelegations ends in the generic catch with 9002.
            JSONArray delegatedProducts = params.optJSONArray("productDelegations");
            List<Long> delegatedProductIDs = new ArrayList<>();
            for (int i = 0; i < delegatedProducts.length(); i++) {
                JSONObject delegatedProduct = delegatedProducts.getJSONObject(i);
                delegatedProductIDs.add(delegatedProduct.getLong("PRODUCT_ID"));
            }
            String delegatedProductIDsStr = TechnicianUtil.getCommaSeparatedStringFromList(delegatedProductIDs);
            // Only AD_AUTHENTICATION with a non-zero role is applied, otherwise the response has
            // no STATUS_CODE. A false result from the update gives -1.
            if ("AD_AUTHENTICATION".equalsIgnoreCase(authType) && roleId != 0L) {
                if (CentralisedTechnicianHandler.updateCentralisedGroupTechnician(groupId, description, roleId, delegatedProductIDsStr)) {
                    handlerResponse.put("STATUS_CODE", 0);
                } else {
                    handlerResponse.put("STATUS_CODE", -1);
                }
            }
        } catch (JSONException e) {
            logger.log(Level.SEVERE, "JSON Exception in create technician Group", e);
            handlerResponse.put("STATUS_CODE", 9002);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in create technician Group", e);
            handlerResponse.put("STATUS_CODE", 9002);
        } finally {
            executorService.shutdown();
        }
        return handlerResponse;
    }

    /**
     * delete technician groups
     * @param params
     * @param resourceBundle
     * @param loggedInTechnicianGroupID
     * @return
     * @throws Exception
     */
    public JSONObject deleteTechnicianGroups(JSONObject params, ADSResourceBundle resourceBundle, long loggedInTechnicianGroupID)
            throws Exception {
        JSONObject handlerResponse = new JSONObject();
        try {
            // Each ID is reduced by GROUP_ID_OFFSET, and the caller's own group is skipped without
            // notice. 7426 is returned only when no other group remains.
            JSONArray groupIDs = params.getJSONArray("GROUP_IDS");
            List<Long> groupIdList = new ArrayList<>();
            for (int i = 0; i < groupIDs.length(); i++) {
                if (groupIDs.getLong(i) - TechnicianConstants.GROUP_ID_OFFSET != loggedInTechnicianGroupID) {
                    groupIdList.add(groupIDs.getLong(i) - TechnicianConstants.GROUP_ID_OFFSET);
                }
            }
            if (groupIdList.isEmpty()) {
                logger.log(Level.SEVERE, "Logged in technician group cannot be deleted");
                handlerResponse.put("STATUS_CODE", 7426);
            }
            else {
                // Member user IDs are read before the group rows are deleted below.
                Criteria groupVsUserCriteria = new Criteria(Column.getColumn("FWTechnicianGroupVsUser", "GROUP_ID"), groupIdList.toArray(new Long[0]), 8);
                DataObject groupVsUserDO = CommonUtil.getPersistence().get("FWTechnicianGroupVsUser", groupVsUserCriteria);
                HashSet<Long> userIds = new HashSet<>();
                if (!groupVsUserDO.isEmpty()) {
                    Iterator groupVsUserRows = groupVsUserDO.getRows("FWTechnicianGroupVsUser");
                    while(groupVsUserRows.hasNext()) {
                        Row row = (Row) groupVsUserRows.next();
                        userIds.add((Long) row.get("USER_ID"));
                    }
                }
                List<Long> userList = new ArrayList<Long>(userIds);

                Criteria criteria = new Criteria(Column.getColumn("FwTechnicianGroupDetails", "GROUP_ID"), groupIdList.toArray(new Long[0]), 8);
                CommonUtil.getPersistence().delete(criteria);

                // The former members are reloaded with their logins, accounts, authorized roles
                // and any group memberships that still exist after the delete above.
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AaaUser"));
                selectQuery.addJoin(new Join(Table.getTable("AaaUser"), Table.getTable("AaaLogin"), new String[] {"USER_ID"}, new String[] {"USER_ID"}, 2));
                selectQuery.addJoin(new Join(Table.getTable("AaaUser"), Table.getTable("FwTechnicianGroupVsUser"), new String[] {"USER_ID"}, new String[] {"USER_ID"}, 1));
                selectQuery.addJoin(new Join(Table.getTable("AaaLogin"), Table.getTable("AaaAccount"), new String[] {"LOGIN_ID"}, new String[] {"LOGIN_ID"}, 1));
                selectQuery.addJoin(new Join(Table.getTable("AaaAccount"), Table.getTable("AaaAuthorizedRole"), new String[] {"ACCOUNT_ID"}, new String[] {"ACCOUNT_ID"}, 1));
                selectQuery.addSelectColumn(Column.getColumn("AaaUser", "*"));
                selectQuery.addSelectColumn(Column.getColumn("FwTechnicianGroupVsUser", "*"));
                selectQuery.addSelectColumn(Column.getColumn("AaaLogin", "*"));
                selectQuery.addSelectColumn(Column.getColumn("AaaAccount", "*"));
                selectQuery.addSelectColumn(Column.getColumn("AaaAuthorizedRole", "*"));
                Criteria userIdCriteria =  new Criteria(Column.getColumn("AaaUser", "USER_ID"), userList.toArray(), 8);
                selectQuery.setCriteria(userIdCriteria);
                DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
                        
                if (!dataObject.isEmpty()) {
                    HashSet<Long> aaaAccountSet = new HashSet<>();
                    Iterator accountItr = dataObject.getRows("AaaAuthorizedRole");
                    while (accountItr.hasNext()) {
                        Row row = (Row)accountItr.next();
                        aaaAccountSet.add((Long) row.get("ACCOUNT_ID"));
                    }

                    HashSet<Long> groupUserSet = new HashSet<>();
                    Iterator groupUserItr = dataObject.getRows("FwTechnicianGroupVsUser");
                    while (groupUserItr.hasNext()) {
                        Row row = (Row)groupUserItr.next();
                        groupUserSet.add((Long) row.get("USER_ID"));
                    }

                    Iterator loginItr = dataObject.getRows("AaaAccount");
                    while (loginItr.hasNext()) {
                        Row row = (Row)loginItr.next();
                        Long loginId = (Long) row.get("LOGIN_ID");
                        Long accountId = (Long) row.get("ACCOUNT_ID");
                        Criteria loginIdCrit = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, 0);
                        Row loginRow = dataObject.getRow("AaaLogin", loginIdCrit);
                        Long userId = (Long) loginRow.get("USER_ID");
                        // A member is kept if its account has an AaaAuthorizedRole row or it still
                        // has a FwTechnicianGroupVsUser row. Otherwise its AaaLogin and AaaUser
                        // rows are deleted.
                        if (!(aaaAccountSet.contains(accountId) || groupUserSet.contains(userId))) {
                            dataObject.deleteRow(loginRow);
                            
                            Criteria aaaUserCriteria = new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, 0);
                            Row aaaUserRow = dataObject.getRow("AaaUser", aaaUserCriteria);
                            dataObject.deleteRow(aaaUserRow);
                        }
                    }
                    // One update persists all the row deletions made in the DataObject.
                    CommonUtil.getPersistence().update(dataObject);
                    TechnicianUtil.clearDelegationCache();
                }
                
                handlerResponse.put("STATUS_CODE", 0);
                handlerResponse.put("COMPONENT_RESPONSE", new JSONObject());
                handlerResponse.put("RESPONSE", new JSONObject());
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in delete technician group", e);
            handlerResponse.put("STATUS_CODE", 9002);
        }
        return handlerResponse;
    }

    /**
     * enable/disable technician groups
     * @param params
     * @param resourceBundle
     * @param loggedInTechnicianGroupID
     * @return
     * @throws Exception
     */
    public JSONObject enableDisableTechnicianGroups(JSONObject params, ADSResourceBundle resourceBundle, long loggedInTechnicianGroupID)
            throws Exception {
        JSONObject handlerResponse = new JSONObject();
        try {
            JSONArray groupIDs = params.getJSONArray("GROUP_IDS");
            List<Long> groupIdList = new ArrayList<>();
            for (int i = 0; i < groupIDs.length(); i++) {
                // IDs are shifted and the caller's own group is skipped, as in
                // deleteTechnicianGroups.
                if (groupIDs.getLong(i) - TechnicianConstants.GROUP_ID_OFFSET != loggedInTechnicianGroupID) {
                    groupIdList.add(groupIDs.getLong(i) - TechnicianConstants.GROUP_ID_OFFSET);
                }
            }
            if (groupIdList.isEmpty()) {
                logger.log(Level.SEVERE, "Logged in technician group cannot be enabled/disabled");
                handlerResponse.put("STATUS_CODE", 7426);
            } else {
                boolean isEnabled = params.getBoolean("IS_ENABLED");
                UpdateQuery updateQuery = new UpdateQueryImpl("FwTechnicianGroupDetails");
                // GROUP_STATUS takes the IS_ENABLED boolean directly; technician and mapping rows
                // are not changed here.
                updateQuery.setUpdateColumn("GROUP_STATUS", isEnabled);
                Criteria criteria = new Criteria(Column.getColumn("FwTechnicianGroupDetails", "GROUP_ID"), groupIdList.toArray(new Long[0]), 8);
                updateQuery.setCriteria(criteria);
                CommonUtil.getPersistence().update(updateQuery);
                handlerResponse.put("STATUS_CODE",0);
                handlerResponse.put("COMPONENT_RESPONSE", new JSONObject());
                handlerResponse.put("RESPONSE", new JSONObject());
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while enable/disable technician group", e);
            handlerResponse.put("STATUS_CODE", 9002);
        }
        return handlerResponse;
    }

    /**
     * fetch technician group details
     * @param params
     * @param resourceBundle
     * @return
     * @throws Exception
     */
    public JSONObject fetchTechnicianGroupDetails(JSONObject params, ADSResourceBundle resourceBundle) throws Exception
    {
        JSONObject handlerResponse = new JSONObject();
        JSONObject responseKeyPair = new JSONObject();
        JSONArray productDelegations = new JSONArray();
        
        try
        {
            boolean isEditRequest = false;
            // Status 0 is set first and the catch only logs, so a failure returns 0 without
            // RESPONSE_KEY_PAIR.
            handlerResponse.put("STATUS_CODE", 0);
            
            DataObject dataObject = CommonUtil.getPersistence().get("AaaRole", (Criteria)null);
            Iterator iterator = dataObject.getRows("AaaRole");
            JSONArray rolesList = new JSONArray();
            responseKeyPair.put("roles", rolesList);
            while(iterator.hasNext())
            {
                JSONObject roleJSON = new JSONObject();
                Row row = (Row)iterator.next();
                rolesList.put(roleJSON);
                roleJSON.put("key", row.get("ROLE_ID").toString());
                String role = (String)row.get("NAME");
                // Parent role labels use ads.delegation.parent. keys here. Text that still
                // contains ads.delegation. falls back to the raw role name.
                String i18role = (resourceBundle.getString("ads.delegation.parent."+role));
                roleJSON.put("value", i18role.contains("ads.delegation.") ? role : i18role);
            }
            
            dataObject = CommonUtil.getPersistence().get(ADSDomainHandler.tableName, (Criteria)null);
            iterator = dataObject.getRows(ADSDomainHandler.tableName);
            JSONArray domainList = new JSONArray();
            responseKeyPair.put("domainList", domainList);
            
            while(iterator.hasNext()) {
                JSONObject domainJSON = new JSONObject();
                domainList.put(domainJSON);
                Row row = (Row)iterator.next();
                domainJSON.put("ID",row.get("DOMAIN_ID").toString());
                domainJSON.put("VALUE", row.get("DOMAIN_NAME"));
            }
            
            responseKeyPair.put("productDelegations", productDelegations);
            
            responseKeyPair.put("AD_USER_SELECTION_LIMIT", TechnicianUtil.getTechnicianAddLimit());
            responseKeyPair.put("PASSWORD_POLICY", TechnicianUtil.getPasswordPolicy(resourceBundle));
            
            // The same product query as getTechnicianDetails: products compared against this
            // product's own ID that carry the CENTRALISED_TECHNICIAN_MANAGEMENT feature row.
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSProducts"));
            selectQuery.addJoin(new Join("ADSProducts", "ADSProductDetails", new String[] {"PRODUCT_ID"}, new String[] {"PRODUCT_ID"}, 1));
            selectQuery.addJoin(new Join("ADSProducts", "ADSComponentRolesVsProducts", new String[] {"PRODUCT_ID"}, new String[] {"PRODUCT_ID"}, 1));
            selectQuery.addJoin(new Join("ADSProducts", "ADSFeatureVersions", new String[] {"PRODUCT_ID"}, new String[] {"PRODUCT_ID"}, 1));
            selectQuery.addJoin(new Join("ADSComponentRolesVsProducts", "ADSComponentRoles", new String[] {"COMPONENT_ROLE_ID"}, new String[] {"COMPONENT_ROLE_ID"}, 1));
            selectQuery.addJoin(new Join("ADSProducts", "ADSTechnicianDelegationVsProducts", new String[] {"PRODUCT_ID"}, new String[] {"PRODUCT_ID"}, 1));
            selectQuery.addJoin(new Join("ADSProducts", "ADSProductVsLimitedRoleMappings", new String[] {"PRODUCT_ID"}, new String[] {"PRODUCT_ID"}, 1));
            selectQuery.addJoin(new Join("ADSTechnicianDelegationVsProducts", "ADSTechnicianDelegations", new String[] {"DELEGATION_ID"}, new String[] {"DELEGATION_ID"}, 1));
            selectQuery.addJoin(new Join("ADSProducts", "ADSDelegationTypeVsProducts", new String[] {"PRODUCT_ID"}, new String[] {"PRODUCT_ID"}, 1));
            selectQuery.addJoin(new Join("ADSDelegationTypeVsProducts", "ADSDelegationTypes", new String[] {"DELEGATION_TYPE_ID"}, new String[] {"DELEGATION_TYPE_ID"}, 1));
            
            Criteria productcriteria = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_ID"), CommonUtil.getProductId(), 1);
            Criteria featurecriteria =  new Criteria(Column.getColumn("ADSFeatureVersions", "FEATURE_NAME"), "CENTRALISED_TECHNICIAN_MANAGEMENT", 0);
            
            selectQuery.setCriteria(DBUtil.andCriteria(productcriteria, featurecriteria));
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            dataObject = CommonUtil.getPersistence().get(selectQuery);
            
            DataObject technicianDataObject = null;
            
            //If its an edit request
            if(!params.isEmpty()) {
                isEditRequest = true;
                long groupID = params.optLong("GROUP_ID");
                if (groupID != 0) {
                    // A non-zero GROUP_ID is reduced by GROUP_ID_OFFSET before the group is
                    // loaded.
                    groupID = groupID - TechnicianConstants.GROUP_ID_OFFSET;
                }
                // Description, delegated product list, role and domain come from the first row of
                // each group table.
                technicianDataObject = TechnicianUtil.getTechnicianGroupDataObject(groupID);
                Row groupRow = technicianDataObject.getFirstRow("FWTechnicianGroupDetails");
                Row roleRow = technicianDataObject.getFirstRow("FWTechnicianGroupVsRoles");
                Row domainRow = technicianDataObject.getFirstRow("ADSDomainConfiguration");
                responseKeyPair.put("DESCRIPTION",(String)groupRow.get("GROUP_DESCRIPTION"));
                responseKeyPair.put("PRODUCTS_DELEGATED_TO_GROUP",(String)groupRow.get("PRODUCTS_DELEGATED_TO_GROUP"));
                responseKeyPair.put("SELECTED_ROLES", roleRow.get("ROLE_ID").toString());
                responseKeyPair.put("AUTH_TYPE", "AD_AUTHENTICATION");
                responseKeyPair.put("GROUP_NAME", (String)groupRow.get("GROUP_NAME"));
                responseKeyPair.put("DOMAIN_NAME", (String)domainRow.get("DOMAIN_NAME"));
            }
            
            iterator = dataObject.getRows("ADSProducts");
            
            while(iterator.hasNext()) {
                Row productRow = (Row)iterator.next();
                Long productId = (Long)productRow.get("PRODUCT_ID");
                String productName = (String)productRow.get("DISPLAY_NAME");
                
                //Check if product is supported
                Criteria productIdcriteria =  new Criteria(Column.getColumn("ADSProductDetails", "PRODUCT_ID"), productId, 0);
                // A product counts as supported only when it has ADSProductDetails rows and
                // isProductSupported accepts it.
                boolean isProductSupported = dataObject.getRows("ADSProductDetails", productIdcriteria).hasNext() ? TechnicianUtil.isProductSupported(productId) : false;
                
                if(!isProductSupported)
                {
                    continue;
                }
                
                JSONArray rolesArray = new JSONArray();
                JSONArray selecteddelegationArray = new JSONArray();
                JSONObject productDetails = TechnicianUtil.getProductDelegationDetails(productId);
                Long allDelegationRoleId = null;
                productDetails.put("PRODUCT_NAME", productName);
                String ctmFeature = getCTMFeatureType(productId);
                List<String> limitedRoleNames = new ArrayList<>();
                List<String> roleIdList = new ArrayList<>();
                // Products with neither CTM feature enabled are skipped, and LIMITED products
                // offer only their mapped role names.
                if (ctmFeature == null) {
                    continue;
                }
                if (ctmFeature.equals("CENTRALISED_TECHNICIAN_MANAGEMENT_LIMITED")) {
                    Criteria limitedMappingCriteria = new Criteria(Column.getColumn("ADSProductVsLimitedRoleMappings", "PRODUCT_ID"), productId, 0);
                    Iterator limitedRoleMappingIterator = dataObject.getRows("ADSProductVsLimitedRoleMappings", limitedMappingCriteria);
                    while (limitedRoleMappingIterator.hasNext()) {
                        Row row = (Row)limitedRoleMappingIterator.next();
                        limitedRoleNames.add(row.get("LIMITED_ROLE_NAME").toString());
                    }
                }
                Criteria criteria = new Criteria(Column.getColumn("ADSComponentRolesVsProducts", "PRODUCT_ID"), productId, 0);
                
                Iterator iterator1 = dataObject.getRows("ADSComponentRoles", criteria);
                productDetails.put("roles", rolesArray);
                productDetails.put("IS_LOG360_LICENSE", ctmFeature.equals("CENTRALISED_TECHNICIAN_MANAGEMENT_LIMITED"));
                while(iterator1.hasNext())
                {
                    Row rolesrow = (Row)iterator1.next();
                    JSONObject roleJSON = new JSONObject();
                    String rolename = (String)rolesrow.get("COMPONENT_ROLE_NAME");
                    if (ctmFeature.equals("CENTRALISED_TECHNICIAN_MANAGEMENT_LIMITED") && !limitedRoleNames.contains(rolename)) {
                        continue;
                    }
                    String clientValue = resourceBundle.getString("ads.delegation."+rolename);
                    Long roleId = (Long)rolesrow.get("COMPONENT_ROLE_ID");
                    roleJSON.put("ID", roleId.toString());
                    roleIdList.add(roleId.toString());
                    roleJSON.put("SERVER_VALUE", rolename);
                    roleJSON.put("CLIENT_VALUE", clientValue.contains("ads.delegation.") ? rolename : clientValue);
                    if(productDetails.optString("ADMIN_ROLE_FOR_ALL_DELEGATION", "").equals(rolename))
                    {
                        roleJSON.put("ALL_DELEG", true);
                        allDelegationRoleId = roleId;
                    }
                    rolesArray.put(roleJSON);
                }
                
                // A product with no role left after filtering is left out of productDelegations.
                if(rolesArray.isEmpty())
                {
                    continue;
                }
                
                productDelegations.put(productDetails);

                boolean isDelegationEmpty = true;
                JSONArray delegationIdArray = new JSONArray();
                JSONArray delegationArray = TechnicianUtil.getProductDelegationParameters(productId);
                JSONArray roleToMultiDelegArray = new JSONArray();
                
                for(Object obj : delegationArray) {
                    
                    JSONObject delegationDetail = (JSONObject)obj;
                    if(delegationDetail.getJSONArray("value").isEmpty() && delegationArray.length() == 1)
                    {
                        productDetails.put("DELEGATION_INFO", MessageFormat.format(resourceBundle.getString("ads.centralised_technician.delegation_not_configured"), delegationDetail.getString("key")));
                    }

                    for(Object obj2 : delegationDetail.getJSONArray("value")) {
                        
                        JSONObject valueJSON = new JSONObject(obj2.toString());
                        valueJSON.put("key", delegationDetail.getString("key"));
                        roleToMultiDelegArray.put(valueJSON);
                        delegationIdArray.put(valueJSON.getString("id"));
                        isDelegationEmpty = false;
                    }
                }
                
                productDetails.put("delegations", delegationArray);
                
                if(delegationArray.length() > 1 && isDelegationEmpty)
                {
                    productDetails.put("DELEGATION_INFO", MessageFormat.format(resourceBundle.getString("ads.centralised_technician.delegation_not_configured"), "Delegations"));
                }
                
                // ROLE_TO_MULTI_TYPE_DELEGATION products with several non-empty types get one
                // flattened entry with an empty key, as in getTechnicianDetails.
                if(delegationArray.length() > 1 && !isDelegationEmpty && productDetails.optString("DELEGATION_TYPE").equals("ROLE_TO_MULTI_TYPE_DELEGATION"))
                {
                    delegationArray = new JSONArray();
                    
                    JSONObject delegationTypeJSON = new JSONObject();
                    delegationArray.put(delegationTypeJSON);
                    delegationTypeJSON.put("key", "");
                    delegationTypeJSON.put("value", roleToMultiDelegArray);
                    productDetails.put("delegations", delegationArray);
                }
                
                if(isEditRequest)
                {
                    //Check if technician is disabled
                    Criteria productCriteria = new Criteria(Column.getColumn("ADSTechnicianVsProducts", "PRODUCT_ID"), productId, 0);
                    // Edit selections are derived from technicianDataObject using the same rules
                    // as getTechnicianDetails: disabled flag, stored roles, stored delegations and
                    // their role mappings.
                    Row technicianVsProductRow = technicianDataObject.getRow("ADSTechnicianVsProducts", productCriteria);
                    
                    if (technicianVsProductRow != null) {
                        productDetails.put("IS_DISABLED", !technicianVsProductRow.get("TECHNICIAN_STATUS").equals("ACTIVE"));
                    }
                    
                    Iterator rolesIterator = technicianDataObject.getRows("ADSTechnicianVsComponentRoles", productCriteria);
                    JSONArray selectedroleArray = new JSONArray();
                    boolean isallDelegationRoleSelected = false;
                    while(rolesIterator.hasNext())
                    {
                        Row row = (Row)rolesIterator.next();
                        Long roleId = (Long)row.get("COMPONENT_ROLE_ID");
                        selectedroleArray.put(roleId.toString());
                        if(roleId.equals(allDelegationRoleId)) {
                            isallDelegationRoleSelected = true;
                        }
                    }
                    
                    Iterator delegationIterator = technicianDataObject.getRows("ADSTechnicianVsDelegations", productCriteria);
                    JSONArray selecteddelegationtoRoleMapping = new JSONArray();
                    boolean skipDelegationAndRole = false;
                    while(delegationIterator.hasNext())
                    {
                        Row row = (Row)delegationIterator.next();
                        Long delegationId = (Long)row.get("DELEGATION_ID");
                        
                        if(technicianDataObject.getRow("ADSTechnicianDelegationVsProducts", new Criteria(Column.getColumn("ADSTechnicianDelegationVsProducts", "DELEGATION_ID"), delegationId, 0)) == null)
                        {
                            skipDelegationAndRole = true;
                            continue;
                        }
                        selecteddelegationArray.put(delegationId.toString());
                        Iterator delegationsVsRolesIterator = technicianDataObject.getRows("ADSTechnicianDelegationsVsComponentRoles", row);
                        JSONArray rolesarray = new JSONArray();
                        while(delegationsVsRolesIterator.hasNext())
                        {
                            Row mappingrow = (Row)delegationsVsRolesIterator.next();
                            rolesarray.put(mappingrow.get("COMPONENT_ROLE_ID").toString());
                        }
                        
                        JSONObject delegationmapping = new JSONObject();
                        delegationmapping.put("id", delegationId.toString());
                        delegationmapping.put("roles", rolesarray);
                        selecteddelegationtoRoleMapping.put(delegationmapping);
                    }

                    // A stored role no longer offered clears all role selections and sets
                    // ROLES_NOT_AVAILABLE.
                    for(int index = 0; index < selectedroleArray.length(); index++) {
                        if (!roleIdList.contains(selectedroleArray.getString(index))) {
                            selectedroleArray = new JSONArray();
                            productDetails.put("ROLES_NOT_AVAILABLE", true);
                            break;
                        }
                    }
                    if (selectedroleArray.length() > 0 && selecteddelegationtoRoleMapping.length() == 0 && (productDetails.getString("DELEGATION_TYPE").equals("ROLE_TO_DELEGATION"))) {
                        for (Object delegationId : delegationIdArray) {
                            JSONObject delegationmapping = new JSONObject();
                            delegationmapping.put("id",delegationId.toString());
                            delegationmapping.put("roles",selectedroleArray);
                            selecteddelegationtoRoleMapping.put(delegationmapping);
                        }
                    }
                    if(selectedroleArray.length() > 0 && (!skipDelegationAndRole || selecteddelegationArray.length() != 0))
                    {
                        productDetails.put("SELECTED_ROLES", selectedroleArray);
                        productDetails.put("SELECTED_DELEGATIONS", delegationIdArray);
                    }
                    
                    // Stored delegations replace the full list unless the all-delegation role is
                    // held.
                    if(selecteddelegationArray.length() > 0 && !isallDelegationRoleSelected)
                    {
                        productDetails.put("SELECTED_DELEGATIONS", selecteddelegationArray);
                    }
                    if(selecteddelegationtoRoleMapping.length() > 0)
                    {
                        productDetails.put("SELECTED_DELEGATION_VS_ROLES", selecteddelegationtoRoleMapping);
                    }
                }
            }

            responseKeyPair.put("IS_NO_PRODUCT_SUPPORTED", productDelegations.length() == 0 && dataObject.containsTable("ADSProductDetails"));
            handlerResponse.put("RESPONSE_KEY_PAIR", responseKeyPair);
        }
        catch(Exception e) {
            logger.log(Level.SEVERE, "Exception in getting technician details", e);
        }
        return handlerResponse;
    }

    /**
     * Inserts the groups in two adds. The first adds the FwTechnicianGroupDetails rows; the second
     * adds one FwTechnicianGroupVsRoles row per group, using the GROUP_ID read from the DataObject
     * the first add returned. All groups share the description, domain, role and product list. Any
     * exception is logged and reported as false.
     */
    public static boolean addOrUpdateCentralisedGroupTechnician(JSONArray validGroups, String description, Long domainId, long roleId, List<Long> productIDList) throws DataAccessException, JSONException {
        try {
            WritableDataObject writableDataObject = new WritableDataObject();
            for (int i = 0; i < validGroups.length(); i++) {
                JSONObject groupObject = validGroups.getJSONObject(i);
                String groupName = groupObject.getString("groupName");
                String groupGuid = groupObject.getString("guid");
                Row groupDetailsRow = new Row("FwTechnicianGroupDetails");
                groupDetailsRow.set("GROUP_NAME",groupName);
                groupDetailsRow.set("GROUP_GUID",groupGuid);
                groupDetailsRow.set("GROUP_DESCRIPTION",description);
                // Epoch seconds; the zone passed in does not change the instant's epoch value.
                groupDetailsRow.set("CREATED_TIME",ZonedDateTime.now(ZoneId.systemDefault()).toEpochSecond());
                groupDetailsRow.set("DOMAIN_ID",domainId);
                groupDetailsRow.set("CREATED_USER_ID",1);
                // The product IDs are stored as one comma-separated string rather than as mapping
                // rows.
                groupDetailsRow.set("PRODUCTS_DELEGATED_TO_GROUP",TechnicianUtil.getCommaSeparatedStringFromList(productIDList));
                writableDataObject.addRow(groupDetailsRow);
            }
            DataObject dataObject = CommonUtil.getPersistence().add(writableDataObject);
            if (dataObject != null && dataObject.containsTable("FwTechnicianGroupDetails")) {
                Iterator<Row> groupDetailsIterator = dataObject.getRows("FwTechnicianGroupDetails");
                writableDataObject = new WritableDataObject();
                while (groupDetailsIterator.hasNext()) {
                    Row groupRow = groupDetailsIterator.next();
                    Row groupvsRoleRow = new Row("FwTechnicianGroupVsRoles");
                    groupvsRoleRow.set("GROUP_ID",(Long) groupRow.get("GROUP_ID"));
                    groupvsRoleRow.set("ROLE_ID",roleId);
                    writableDataObject.addRow(groupvsRoleRow);
                    logger.log(Level.INFO, "Group Technician added successfully: {0} ", new Object[]{groupRow.get("GROUP_NAME")});
                }
                CommonUtil.getPersistence().add(writableDataObject);
                TechnicianUtil.clearDelegationCache();
            }
            return true;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in adding group technician ", e);
            return false;
        }
    }

    /**
     * Updates a group's description, delegated product list and role. When both description and
     * product list are empty, only PRODUCTS_DELEGATED_TO_GROUP is written (as the empty string)
     * and the old description stays. Otherwise both columns are written. The role update targets
     * the GROUP_ID read from the group row, which stays null when no group matched groupId.
     */
    public static boolean updateCentralisedGroupTechnician(Long groupId, String description, long roleId, String productIDList) throws DataAccessException, JSONException {
        try {
            Criteria criteria = new Criteria(Column.getColumn("FwTechnicianGroupDetails", "GROUP_ID"), groupId, 0);
            DataObject dataobject = CommonUtil.getPersistence().get("FwTechnicianGroupDetails",criteria);
            Long technicianGroupID = null;
            if(!dataobject.isEmpty()) {
                Row row = dataobject.getRow("FwTechnicianGroupDetails");
                technicianGroupID = (Long) row.get("GROUP_ID");
            }
            if (description.isEmpty() && productIDList.isEmpty()) {
                if (productIDList.isEmpty()) {
                    UpdateQuery updateQuery = new UpdateQueryImpl("FwTechnicianGroupDetails");
                    updateQuery.setCriteria(criteria);
                    updateQuery.setUpdateColumn("PRODUCTS_DELEGATED_TO_GROUP", productIDList);
                    CommonUtil.getPersistence().update(updateQuery);
                }
            } else {
                UpdateQuery updateQuery = new UpdateQueryImpl("FwTechnicianGroupDetails");
                updateQuery.setCriteria(criteria);
                updateQuery.setUpdateColumn("GROUP_DESCRIPTION", description);
                updateQuery.setUpdateColumn("PRODUCTS_DELEGATED_TO_GROUP", productIDList);
                CommonUtil.getPersistence().update(updateQuery);
            }
            UpdateQuery groupVsRoleQuery = new UpdateQueryImpl("FwTechnicianGroupVsRoles");
            groupVsRoleQuery.setCriteria(new Criteria(Column.getColumn("FwTechnicianGroupVsRoles", "GROUP_ID"),technicianGroupID, 0));
            groupVsRoleQuery.setUpdateColumn("ROLE_ID", roleId);
            CommonUtil.getPersistence().update(groupVsRoleQuery);
            // Clears the whole delegation cache after the group and role updates.
            TechnicianUtil.clearDelegationCache();
            return true;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in adding group technician ", e);
            return false;
        }
    }
}
