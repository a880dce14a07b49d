/*
 * Manages technicians and technician groups across a set of component products, keeping the local
 * account and mapping tables in step with what each product accepted. For single technicians, each
 * add, update, delete or enable/disable request submits one API call per product to a per-request
 * thread pool and waits for all of them. It then folds the per-product and per-user failures into
 * the response. Only after that does it write the local rows, and only for the products that
 * succeeded. Failure bookkeeping travels inside the request's userDetails JSON, as
 * failedUserDetails entries that hold a raw HashSet of product IDs, and in a
 * productDelegationDetails map keyed by product ID. Group operations and the two detail-fetch
 * methods work on the local tables only.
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
import com.calvodex.ads.fw.util.JSONUtil;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The only fields are the logger, the pool size and the singleton reference. Each public handler
 * builds its own thread pool, response objects and lookup maps per call. The instance is therefore
 * a shared handle, and its one synchronized method, handleApiResponse, locks on that single
 * object.
 */
public class CentralisedTechnicianHandler {

	private static final Logger logger = Logger.getLogger("ADSLogger");
	/**
	 * Sized from availableProcessors once, when the class loads. On an 8-core host each request's
	 * pool gets 8 threads, so at most 8 tasks submitted to one pool run at the same time and the
	 * rest queue.
	 */
	private static final int MAX_EXECUTORS = Runtime.getRuntime().availableProcessors();
	
	/**
	 * Declared volatile so the double-checked locking in getInstance publishes a fully constructed
	 * object. Without it, another thread could see a non-null reference before the constructor's
	 * writes are visible.
	 */
	private static volatile CentralisedTechnicianHandler instance = null;
	
    /**
     * Checks once without the lock for the common case. It checks again inside the class lock, so
     * two threads that both saw null still create only one instance.
     */
    public static CentralisedTechnicianHandler getInstance() {
    	if( instance == null ) {
    		synchronized (CentralisedTechnicianHandler.class) {
    			if (instance == null){
    				instance = new CentralisedTechnicianHandler();
    			}
			}
    	}
        return instance;
    }
    
    /** Method to add technician
	 * @param params
	 * @param resourceBundle
	 * @return
	 * @throws Exception 
	 */
	public JSONObject addTechnician(JSONObject params, ADSResourceBundle resourceBundle) throws Exception
	{
			// A new pool is created for every request and shut down in finally, so early returns
			// and exceptions still release its threads. The product API calls for this request are
			// submitted to it in the loop below.
			ExecutorService executorService = Executors.newFixedThreadPool(MAX_EXECUTORS);
			JSONObject handlerResponse = new JSONObject();
			JSONObject responseJSON = new JSONObject();
			 
			try
			{
				JSONArray userDetails = params.getJSONArray("userDetails");
				// AUTH_TYPE must equal PRODUCT_AUTHENTICATION exactly. Any other value, or a
				// missing key, is handled as an AD user, so no password or email is read or sent
				// to the products.
				boolean isProductAuth = params.has("AUTH_TYPE") && params.optString("AUTH_TYPE").equals("PRODUCT_AUTHENTICATION");
				
				// Because && binds tighter than ||, isTechnicianExists is consulted only for
				// product authentication, while isStandAloneTechnicianExists runs for every
				// request. Either match returns STATUS_CODE 2002 before any product is contacted.
				if(isProductAuth && TechnicianUtil.isTechnicianExists(userDetails) || TechnicianUtil.isStandAloneTechnicianExists(userDetails)) {
					handlerResponse.put("STATUS_CODE", 2002);
					return handlerResponse;
				}

				ArrayList failedProductsList = new ArrayList();
				JSONObject productResponseDetails = new JSONObject();
				boolean isADUser = true;
				String password = null, emailId = null, description = null;
				Long roleId = null;
				
				if(isProductAuth) {

					isADUser = false;
					if(params.has("PASSWORD")) {
						password = params.optString("PASSWORD");
						// The password is checked only against the first user name of the first
						// userDetails entry. A rejected password returns 9005 before any product
						// call is made.
						if(!TechnicianUtil.isValidTechnicianPassword(userDetails.optJSONObject(0).optJSONArray("userList").optString(0), password)) {
							handlerResponse.put("STATUS_CODE", 9005);
							return handlerResponse;
						}
					}
					if(params.has("EMAIL_ID")) {
						emailId = params.optString("EMAIL_ID");
					}
				}
				
				// SELECTED_ROLES is read with getLong, so a missing or non-numeric value throws
				// JSONException and the request ends with 9002. This role is passed on to the
				// local account through addCentralisedTechniciantoParentProduct and is separate
				// from the per-product component roles.
				roleId = params.getLong("SELECTED_ROLES");
				if(params.has("DESCRIPTION")) {
					description = params.optString("DESCRIPTION");
				}

				// setApiProperties fills this map with one entry per product ID, holding that
				// product's roles, delegations and delegation-to-role map. handleApiResponse
				// removes the entries of products whose call failed, so only the surviving
				// products are written locally afterwards.
				HashMap productDelegationDetails = new HashMap();
				JSONArray productTechnicianDetails = params.getJSONArray("productDelegations");
				
				// Each productDelegations element needs PRODUCT_ID, PRODUCT_NAME, roles and
				// delegations, because the getters throw when a key is absent.
				// IS_ALL_DELEGATION_SELECTED defaults to false when missing. An empty array means
				// no product is called and only the local account is created.
				for(int i = 0; i < productTechnicianDetails.length(); i++) {

					JSONObject details = productTechnicianDetails.getJSONObject(i);
					
					Long productId = details.getLong("PRODUCT_ID");
					String productName = details.getString("PRODUCT_NAME");
					JSONObject roleDetails = details.getJSONObject("roles");
					JSONObject delegationDetails = details.getJSONObject("delegations");
					boolean isAllDelegationSelected = details.optBoolean("IS_ALL_DELEGATION_SELECTED");
					
					Properties apiProperties = new Properties();
					setApiProperties(apiProperties, userDetails, productId, roleDetails, delegationDetails, productDelegationDetails, isAllDelegationSelected, isADUser, password, 
							emailId, resourceBundle.getLocale());
					// The action name selects the remote operation. productResponseDetails is
					// handed to the call to collect each product's reply, and it is read only
					// after the pool has terminated.
					CentralisedTechnicianUtil.handleTechnicianApi(executorService, productId, productName, apiProperties, "ADD_CENTRALISED_TECHNICIAN", productResponseDetails);
				}

				// shutdown stops new submissions, and awaitTermination blocks until the queued
				// calls finish. With Long.MAX_VALUE milliseconds there is no practical timeout
				// here, unlike the 300000 ms (five minute) wait used by update, delete and
				// enable/disable.
				executorService.shutdown();
				executorService.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
				// Must run before the local writes. It drops failed products from
				// productDelegationDetails and attaches failedUserDetails to userDetails, and
				// addCentralisedTechniciantoParentProduct reads both to skip those products.
				handleAPIResponseArray(productResponseDetails, userDetails, productDelegationDetails, responseJSON, failedProductsList, resourceBundle);
				
				// The status is set in layers. It is 0 here, becomes 65535 inside
				// addCentralisedTechniciantoParentProduct if any user has per-product failures,
				// and becomes 7425 below if any error row was recorded, so the last code that
				// applies wins.
				handlerResponse.put("STATUS_CODE", 0);
				
				//add centralized technician in product
				addCentralisedTechniciantoParentProduct(userDetails, productDelegationDetails, roleId, password, emailId, description, handlerResponse);

				handlerResponse.put("failedProductList",failedProductsList);
				handlerResponse.put("COMPONENT_RESPONSE",productResponseDetails);
				handlerResponse.put("RESPONSE",responseJSON);
				
				// ROWS exists only when setErrorResponse recorded at least one product or user
				// error, so its presence marks a partial or full failure for the caller.
				if(responseJSON.has("ROWS"))
				{
					handlerResponse.put("STATUS_CODE", 7425);
				}

			}
			catch (JSONException e) {
				// Both catch blocks return 9002. Users handled before the exception may already
				// have been saved locally, because addCentralisedTechniciantoParentProduct commits
				// each user separately.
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
			
			return handlerResponse;
	}

	/**
	 * add technician group
	 * @param params
     * @param resourceBundle
	 * @return
	 */
	public JSONObject addTechnicianGroup(JSONObject params, ADSResourceBundle resourceBundle) throws Exception {
		// Group creation touches only local tables, and no product API is called. When domainName
		// does not resolve to a domain ID, an empty object with no STATUS_CODE is returned.
		ExecutorService executorService = Executors.newFixedThreadPool(MAX_EXECUTORS);
		JSONObject handlerResponse = new JSONObject();
		try {
			JSONObject groupDetails = params.optJSONObject("groupDetails", new JSONObject());
			long roleId = params.optLong("SELECTED_ROLES");
			String description = params.optString("DESCRIPTION");
			String authType = params.optString("AUTH_TYPE");
			String domainName = groupDetails.optString("domainName");
			Long domainID = ADSDomainHandler.getDomainId(domainName);
			if (domainID == null) {
				logger.log(Level.SEVERE,"Invalid Domain Name in request ");
				return new JSONObject();
			}
			// Only AD_AUTHENTICATION groups, matched in any letter case, with a non-empty
			// groupDetails, a non-zero role and a domain name go further. Otherwise
			// handlerResponse is returned with no STATUS_CODE. If groupList is absent,
			// optJSONArray gives null, the length call throws, and the result is 9002.
			if ("AD_AUTHENTICATION".equalsIgnoreCase(authType) && !groupDetails.isEmpty() && roleId != 0L && !domainName.isEmpty()) {
				JSONArray groupDetailsArray = groupDetails.optJSONArray("groupList");
				JSONArray validGroups = new JSONArray();
				// Groups already registered for this domain by GUID are skipped without error. For
				// example, three groups of which one already exists gives two new groups and
				// status 0. If every group is a duplicate, validGroups stays empty and the status
				// is -1.
				for (int i = 0; i < groupDetailsArray.length(); i++) {
					JSONObject groupObj = groupDetailsArray.getJSONObject(i);
					String groupGuid = groupObj.optString("guid");
					if (!TechnicianUtil.isTechnicianGroupExist(groupGuid,domainID)) {
						validGroups.put(groupObj);
					}
				}
				if (!validGroups.isEmpty()) {
					// The product IDs are kept only as a comma-separated string on each group row.
					// No per-product mapping rows are created for groups here.
					List<Long> productIdList = new ArrayList<>();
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
			// Group IDs from the client carry TechnicianConstants.GROUP_ID_OFFSET, and subtracting
			// it gives the stored GROUP_ID, so an incoming OFFSET+12 becomes 12. Zero means the
			// key was absent and is left unchanged.
			long groupId = params.optLong("GROUP_ID");
			if (groupId != 0) {
				groupId = groupId - TechnicianConstants.GROUP_ID_OFFSET;
			}
			long roleId = params.optLong("SELECTED_ROLES");
			String description = params.optString("DESCRIPTION");
			String authType = params.optString("AUTH_TYPE");
			// When productDelegations is missing, optJSONArray returns null and the loop throws,
			// which the catch reports as 9002. An empty array yields an empty ID string, which
			// updateCentralisedGroupTechnician stores as the group's product list.
			JSONArray delegatedProducts = params.optJSONArray("productDelegations");
			List<Long> delegatedProductIDs = new ArrayList<>();
			for (int i = 0; i < delegatedProducts.length(); i++) {
				JSONObject delegatedProduct = delegatedProducts.getJSONObject(i);
				delegatedProductIDs.add(delegatedProduct.getLong("PRODUCT_ID"));
			}
			String delegatedProductIDsStr = TechnicianUtil.getCommaSeparatedStringFromList(delegatedProductIDs);
			// Groups that are not AD-authenticated, or a roleId of 0, leave the response without a
			// STATUS_CODE, and nothing is written.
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
	 * Method to update technician
	 * 
	 * @param params
	 * @param resourceBundle
	 * @return
	 * @throws Exception 
	 */
	public JSONObject updateTechnician(JSONObject params, ADSResourceBundle resourceBundle) throws Exception
	{		
		JSONObject handlerResponse = new JSONObject();
		JSONObject responseJSON = new JSONObject();
		ExecutorService executorService = Executors.newFixedThreadPool(MAX_EXECUTORS);
		try
		{
			// Requests naming the default admin or the caller's own account are refused with 9001
			// before any other key is read.
			if(TechnicianUtil.hasDefaultAdminOrCurrentUserDetails(params))
			{
				logger.log(Level.SEVERE, "Hacking Attempt , Default admin user/Currently logged in cannot be modified");
				handlerResponse.put("STATUS_CODE", 9001);
				return handlerResponse;
			}

			JSONArray userDetails = params.getJSONArray("userDetails");

			// Unlike add, update requires the technician to exist locally already and returns 9002
			// otherwise.
			if (!TechnicianUtil.isTechnicianExists(userDetails)) {
				logger.log(Level.SEVERE, "Technician to be modified doesn't exists");
				handlerResponse.put("STATUS_CODE", 9002);
				return handlerResponse;
			}

			String password = null, emailId = null, description = null;
			boolean isADUser = true;
			Long roleId = null;
			
			// Here the presence of a PASSWORD key alone marks the user as product-authenticated,
			// whatever AUTH_TYPE says. Without it the user is treated as AD, and no password or
			// email is sent to the products.
			if (params.has("PASSWORD")) {
				isADUser = false;
				password = params.optString("PASSWORD");
				if(!TechnicianUtil.isValidTechnicianPassword(userDetails.optJSONObject(0).optJSONArray("userList").optString(0), password)) {
					handlerResponse.put("STATUS_CODE", 9005);
					return handlerResponse;
				}
			}
			
			if(params.has("EMAIL_ID"))
			{
				emailId = params.optString("EMAIL_ID");
			}
			if(params.has("DESCRIPTION")) {
				description = params.optString("DESCRIPTION");
			}
			// roleId stays null when SELECTED_ROLES is absent, and that null is passed through to
			// the local update of an existing user.
			if(params.has("SELECTED_ROLES")) {
				roleId = params.getLong("SELECTED_ROLES");
			}
			
			HashMap productDelegationDetails = new HashMap();
			JSONArray productsArray = new JSONArray();
			ArrayList failedProductsList = new ArrayList();
			JSONArray productTechnicianDetails = params.getJSONArray("productDelegations");
			JSONObject productResponseDetails = new JSONObject();
			
			for(int i=0;i<productTechnicianDetails.length();i++)
			{
				JSONObject details = productTechnicianDetails.getJSONObject(i);
				
				Long productId = details.getLong("PRODUCT_ID");
				String productName = details.getString("PRODUCT_NAME");
				JSONObject roleDetails = details.optJSONObject("roles");
				JSONObject delegationDetails = details.optJSONObject("delegations");
				boolean isAllDelegationSelected = details.optBoolean("IS_ALL_DELEGATION_SELECTED");
				// OPERATION defaults to UPDATE. A value other than ADD, DELETE or UPDATE matches
				// no case, so that product is neither called nor recorded.
				String operation = details.optString("OPERATION", "UPDATE");

				switch (operation) {
				case "ADD":
					Properties apiProperties = new Properties();
					setApiProperties(apiProperties, userDetails, productId, roleDetails, delegationDetails, productDelegationDetails, isAllDelegationSelected, isADUser, password, 
							emailId, resourceBundle.getLocale());
					CentralisedTechnicianUtil.handleTechnicianApi(executorService, productId, productName, apiProperties, "ADD_CENTRALISED_TECHNICIAN", productResponseDetails);
					break;
				
				// DELETE sends only the user details and records the product in productsArray. It
				// adds no productDelegationDetails entry, so postAPIHandling does not re-add
				// mappings for this product and instead removes them through
				// deleteCentralisedTechnician.
				case "DELETE":
					apiProperties = new Properties();
					apiProperties.put("userDetails", URLEncoder.encode(userDetails.toString()));
					productsArray.put(productId);
					CentralisedTechnicianUtil.handleTechnicianApi(executorService, productId, productName, apiProperties, "DELETE_CENTRALISED_TECHNICIAN", productResponseDetails);
					break;
				
				case "UPDATE":
					apiProperties = new Properties();
					setApiProperties(apiProperties, userDetails, productId, roleDetails, delegationDetails, productDelegationDetails, isAllDelegationSelected, isADUser, password, 
							emailId, resourceBundle.getLocale());
					CentralisedTechnicianUtil.handleTechnicianApi(executorService, productId, productName, apiProperties, "UPDATE_CENTRALISED_TECHNICIAN", productResponseDetails);
					break;
				}
			}
			executorService.shutdown();
			// Waits at most 300000 ms (five minutes) for the product calls before
			// productResponseDetails is read.
			executorService.awaitTermination(300000, TimeUnit.MILLISECONDS);
			handleAPIResponseArray(productResponseDetails, userDetails, productDelegationDetails, responseJSON, failedProductsList, resourceBundle);
			// Local mappings are written only once the failures are known, so a failed product
			// keeps its previous local state for the affected users.
			postAPIHandling(userDetails, productDelegationDetails, productsArray, failedProductsList, roleId, password, emailId, description);
			handlerResponse.put("STATUS_CODE", 0);
			handlerResponse.put("COMPONENT_RESPONSE",productResponseDetails);
			handlerResponse.put("RESPONSE",responseJSON);
			
			if(responseJSON.has("ROWS")) {
				handlerResponse.put("STATUS_CODE", 7425);
			}
		}
		catch (JSONException e)
		{
			// Only these four exception types are caught and turned into 9002. Any other runtime
			// exception leaves the method once finally has shut the pool.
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
	
	/** Method to delete technicians from products
	 * 
	 * @param params
	 * @param resourceBundle
	 * @return
	 * @throws Exception 
	 */
	public JSONObject deleteTechnicians(JSONObject params, ADSResourceBundle resourceBundle) throws Exception
	{
		JSONObject handlerResponse = new JSONObject();
		JSONObject responseJSON = new JSONObject();
		ExecutorService executorService = Executors.newFixedThreadPool(MAX_EXECUTORS);
		try
		{
			ArrayList failedProductsList = new ArrayList();
			// TECHNICIAN_IDS holds local USER_ID values. isActionAllowed may fill handlerResponse
			// with its own status, and the request then stops before any query runs.
			Long[] technicianIDs = JSONUtil.toLongArray(params.getJSONArray("TECHNICIAN_IDS"));
			
			if(!TechnicianUtil.isActionAllowed(technicianIDs, handlerResponse)) {
				return handlerResponse;
			}

			Long selectedProductId = null;
			boolean deleteParentUser = true;
			JSONArray productArray = null;
			// A PRODUCT_ID other than the current product removes only that product's mapping. The
			// local account is kept because deleteParentUser is false, and productArray limits the
			// mapping delete to that product. A PRODUCT_ID equal to the current product keeps
			// deleteParentUser true.
			if (params.has("PRODUCT_ID")) {
				selectedProductId = params.optLong("PRODUCT_ID");
				
				if (!selectedProductId.equals(CommonUtil.getProductId())) {
					deleteParentUser = false;
					productArray = new JSONArray();
					productArray.put(selectedProductId);
				}
			}

			// Starts with every requested ID. Each ID seen under a processed product row is
			// removed, so the IDs that remain have no such row, and they are later deleted
			// directly by USER_ID.
			HashSet<Long> technicianIDSet = new HashSet<>(Arrays.asList(technicianIDs));
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AaaLogin"));
			selectQuery.addJoin(new Join("AaaLogin", "ADSTechnicianVsProducts", new String[] {"USER_ID"}, new String[] {"USER_ID"}, 1));
			selectQuery.addJoin(new Join("ADSTechnicianVsProducts", "ADSProducts", new String[] {"PRODUCT_ID"}, new String[] {"PRODUCT_ID"}, 1));
			// Comparator 8 with an array value matches any of the requested USER_IDs, and the two
			// joins bring in each user's product mappings and product names.
			selectQuery.setCriteria(new Criteria(Column.getColumn("AaaLogin","USER_ID"),technicianIDs, 8));
			selectQuery.addSelectColumn(Column.getColumn(null, "*"));
			
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			Iterator iterator = dataObject.getRows("ADSProducts");
			JSONArray userDetails = new JSONArray();
			// Maps each login name to the product IDs it is mapped to. deleteCentralisedTechnician
			// uses it to keep the account of a user whose product call failed. The keys are login
			// names only, so the same name in two domains shares one set.
			HashMap<String, HashSet> userNameVsProductSet = new HashMap<>();
			JSONObject productResponseDetails = new JSONObject();
			while (iterator.hasNext()) {
				Row row = ((Row) iterator.next());
				Long productId = (Long) row.get("PRODUCT_ID");
				String productName = (String) row.get("PRODUCT_NAME");
				if (selectedProductId != null && !selectedProductId.equals(productId)) {
					continue;
				}
				
				JSONArray productUserDetails = new JSONArray();
				// getDataObject with this product row narrows the result to the rows related to
				// it, so the inner loop sees only the technicians mapped to this product.
				Iterator technicianIterator = dataObject.getDataObject(dataObject.getTableNames(), row).getRows("AaaLogin");
				while(technicianIterator.hasNext())
				{
					Row technicianRow = (Row)technicianIterator.next();
					String loginName = (String)technicianRow.get("NAME");
					String domainName = (String)technicianRow.get("DOMAINNAME");
					Long userId = (Long)technicianRow.get("USER_ID");
					technicianIDSet.remove(userId);
					if (userNameVsProductSet.containsKey(loginName)) {
						userNameVsProductSet.get(loginName).add(productId);
					} else {
						HashSet productSet = new HashSet();
						productSet.add(productId);
						userNameVsProductSet.put(loginName,productSet);
					}
					// Receives both the request-wide userDetails and this product's
					// productUserDetails. The product-specific array is what is encoded and sent
					// to this product's call below.
					TechnicianUtil.updateUserDetailsObjects(loginName, domainName, userDetails, productUserDetails);
				}	
				
				Properties apiProperties = new Properties();
				apiProperties.put("userDetails", URLEncoder.encode(productUserDetails.toString()));
				CentralisedTechnicianUtil.handleTechnicianApi(executorService, productId, productName, apiProperties, "DELETE_CENTRALISED_TECHNICIAN", productResponseDetails);
			}
			
			executorService.shutdown();
			executorService.awaitTermination(300000, TimeUnit.MILLISECONDS);
			handleAPIResponseArray(productResponseDetails, userDetails, null, responseJSON, failedProductsList, resourceBundle);
			// Direct deletion of the leftover IDs applies only when no other product was selected.
			// For a single other product the list is set to null, so no local account is removed
			// by ID.
			Object[] userIDList = technicianIDSet.toArray();
			if(selectedProductId != null && !selectedProductId.equals(CommonUtil.getProductId())) {
				userIDList = null;
			}
			deleteCentralisedTechnician(userDetails, userNameVsProductSet, userIDList, productArray, failedProductsList, deleteParentUser);
			handlerResponse.put("STATUS_CODE",0);
			handlerResponse.put("COMPONENT_RESPONSE",productResponseDetails);
			handlerResponse.put("RESPONSE",responseJSON);
			
			if(responseJSON.has("ROWS"))
			{
				handlerResponse.put("STATUS_CODE", 7425);
			}
		}
		catch (JSONException e)
		{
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
			JSONArray groupIDs = params.getJSONArray("GROUP_IDS");
			List<Long> groupIdList = new ArrayList<>();
			for (int i = 0; i < groupIDs.length(); i++) {
				// The offset is removed, and the logged-in technician's own group is filtered out.
				// For example, GROUP_IDS [OFFSET+3, OFFSET+7] with logged-in group 3 leaves only
				// 7. If nothing remains, 7426 is returned and nothing is deleted.
				if (groupIDs.getLong(i) - TechnicianConstants.GROUP_ID_OFFSET != loggedInTechnicianGroupID) {
					groupIdList.add(groupIDs.getLong(i) - TechnicianConstants.GROUP_ID_OFFSET);
				}
			}
			if (groupIdList.isEmpty()) {
				logger.log(Level.SEVERE, "Logged in technician group cannot be deleted");
				handlerResponse.put("STATUS_CODE", 7426);
			}
			else {
				Criteria groupVsUserCriteria = new Criteria(Column.getColumn("FWTechnicianGroupVsUser", "GROUP_ID"), groupIdList.toArray(new Long[0]), 8);
				// Member user IDs are collected before the group rows are deleted below, so the
				// list covers every member of the groups being removed.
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
				// Deletes the group detail rows by the filtered IDs. The member query that follows
				// runs after this delete, so the FwTechnicianGroupVsUser rows it returns are the
				// ones still present at that point.
				CommonUtil.getPersistence().delete(criteria);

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
						// A login and its user are deleted only if the account has no
						// AaaAuthorizedRole row and the user no longer appears in
						// FwTechnicianGroupVsUser. Members with their own role, or with a
						// remaining group membership, are kept. The deletions are only marked in
						// the DataObject and are written by the single update after the loop.
						if (!(aaaAccountSet.contains(accountId) || groupUserSet.contains(userId))) {
							dataObject.deleteRow(loginRow);
							
							Criteria aaaUserCriteria = new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, 0);
							Row aaaUserRow = dataObject.getRow("AaaUser", aaaUserCriteria);
							dataObject.deleteRow(aaaUserRow);
						}
					}
					CommonUtil.getPersistence().update(dataObject);
					// Cleared after the write so cached delegation data does not outlive the
					// removed groups and users.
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

	/** Method to enable or disable technicians in products
	 * 
	 * @param params
	 * @param resourceBundle
	 * @return
	 * @throws Exception 
	 */
	public JSONObject enableDisableTechnicians(JSONObject params, ADSResourceBundle resourceBundle) throws Exception
	{
		JSONObject handlerResponse = new JSONObject();
		JSONObject responseJSON = new JSONObject();
		ExecutorService executorService = Executors.newFixedThreadPool(MAX_EXECUTORS);
		try
		{
			ArrayList failedProductsList = new ArrayList();
			JSONArray technicianIDs = params.getJSONArray("TECHNICIAN_IDS");
			Long[] technicianIdArray = JSONUtil.toLongArray(technicianIDs);
 			
			if(!TechnicianUtil.isActionAllowed(technicianIdArray, handlerResponse)) {
				return handlerResponse;
			}
			
			Long selectedProductId = null;
			if(params.has("PRODUCT_ID"))
			{
				selectedProductId = params.optLong("PRODUCT_ID");
			}
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSProducts"));
			selectQuery.addJoin(new Join("ADSProducts", "ADSTechnicianVsProducts", new String[] {"PRODUCT_ID"}, new String[] {"PRODUCT_ID"}, 1));
			selectQuery.addJoin(new Join("ADSTechnicianVsProducts", "ADSTechnicianVsDelegations", new String[] {"TECHNICIAN_ID"}, new String[] {"TECHNICIAN_ID"}, 1));
			selectQuery.addJoin(new Join("ADSTechnicianVsProducts", "AaaLogin", new String[] {"USER_ID"}, new String[] {"USER_ID"}, 1));
			selectQuery.setCriteria(new Criteria(Column.getColumn("ADSTechnicianVsProducts","USER_ID"),JSONUtil.toLongArray(technicianIDs), 8));
			selectQuery.addSelectColumn(Column.getColumn(null, "*"));
			
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			Iterator iterator = dataObject.getRows("ADSProducts");
			JSONArray userDetails = new JSONArray();
			JSONObject productResponseDetails = new JSONObject();
			
			// When no product mapping rows exist and the request carries userDetails, that array
			// is used as it stands and no product is called, so the local status update still
			// knows the users' domains. If the key is missing, getJSONArray throws and the request
			// ends with 9002.
			if(!iterator.hasNext() && !params.getJSONArray("userDetails").isEmpty())
			{
				userDetails = params.getJSONArray("userDetails");
			}
			else
			{
				while (iterator.hasNext())
				{
					Row row = ((Row) iterator.next());
					Long productId = (Long) row.get("PRODUCT_ID");
					String productName = (String) row.get("PRODUCT_NAME");
					
					if(selectedProductId != null && !selectedProductId.equals(productId)) {
						continue;
					}
					
					JSONArray productUserDetails = new JSONArray();
					Iterator technicianIterator = dataObject.getDataObject(dataObject.getTableNames(), row).getRows("AaaLogin");
					while(technicianIterator.hasNext())
					{
						Row technicianRow = (Row)technicianIterator.next();
						String loginName = (String)technicianRow.get("NAME");
						String domainName = (String)technicianRow.get("DOMAINNAME");
						
						TechnicianUtil.updateUserDetailsObjects(loginName, domainName, userDetails, productUserDetails);
					}	
					
					Properties apiProperties = new Properties();
					apiProperties.put("userDetails", URLEncoder.encode(productUserDetails.toString()));
					if(params.has("IS_ENABLED"))
					{
						// IS_ENABLED true sends "enable" and false sends "disable" to each
						// product.
						apiProperties.put("action", params.getBoolean("IS_ENABLED") ? "enable" : "disable");
					}
					
					CentralisedTechnicianUtil.handleTechnicianApi(executorService, productId, productName, apiProperties, "ENABLE_DISABLE_CENTRALISED_TECHNICIAN", productResponseDetails);
				}
			}

			executorService.shutdown();
			executorService.awaitTermination(300000, TimeUnit.MILLISECONDS);
			handleAPIResponseArray(productResponseDetails, userDetails, null, responseJSON, failedProductsList, resourceBundle);
			
			// The flag becomes the local status value: true gives ACTIVE and false gives DISABLED.
			// responseJSON.has("ROWS") tells updateCentralisedTechnicianStatus whether any product
			// reported an error.
			String action = params.getBoolean("IS_ENABLED") ? "ACTIVE" : "DISABLED";
			updateCentralisedTechnicianStatus(action, selectedProductId, technicianIdArray, responseJSON.has("ROWS"), userDetails, failedProductsList);
			
			handlerResponse.put("STATUS_CODE",0);
			handlerResponse.put("COMPONENT_RESPONSE",productResponseDetails);
			handlerResponse.put("RESPONSE",responseJSON);
			
			if(responseJSON.has("ROWS"))
			{
				handlerResponse.put("STATUS_CODE", 7425);
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "Exception occured while enable/disable technician", e);
			handlerResponse.put("STATUS_CODE", 9002);
			return handlerResponse;
		} finally {
			executorService.shutdown();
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
				if (groupIDs.getLong(i) - TechnicianConstants.GROUP_ID_OFFSET != loggedInTechnicianGroupID) {
					groupIdList.add(groupIDs.getLong(i) - TechnicianConstants.GROUP_ID_OFFSET);
				}
			}
			if (groupIdList.isEmpty()) {
				logger.log(Level.SEVERE, "Logged in technician group cannot be enabled/disabled");
				handlerResponse.put("STATUS_CODE", 7426);
			} else {
				// GROUP_STATUS is set to the boolean for every remaining group in one update
				// query. No product is contacted here.
				boolean isEnabled = params.getBoolean("IS_ENABLED");
				UpdateQuery updateQuery = new UpdateQueryImpl("FwTechnicianGroupDetails");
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

	/** Method to get technician details
	 * 
	 * @param params 
	 * @return 
	 * @throws Exception
	 */
	public JSONObject getTechnicianDetails(JSONObject params, ADSResourceBundle resourceBundle) throws Exception
	{
		JSONObject handlerResponse = new JSONObject();
		JSONObject responseKeyPair = new JSONObject();
		JSONArray productDelegations = new JSONArray();
		
		try
		{
			boolean isEditRequest = false;
			handlerResponse.put("STATUS_CODE", 0);
			
			// Lists every local role with a display label. The bundle is asked for
			// ads.delegation.parent.<name>, and a result that still contains "ads.delegation."
			// counts as having no translation, so the raw role name is shown.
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
			
			// Comparator 1 pairs with the current product's ID to exclude it, and the feature
			// criteria keeps products with a CENTRALISED_TECHNICIAN_MANAGEMENT feature row. The
			// listing therefore covers the other products that carry that feature.
			Criteria productcriteria = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_ID"), CommonUtil.getProductId(), 1);
			Criteria featurecriteria =  new Criteria(Column.getColumn("ADSFeatureVersions", "FEATURE_NAME"), "CENTRALISED_TECHNICIAN_MANAGEMENT", 0);
			
			selectQuery.setCriteria(DBUtil.andCriteria(productcriteria, featurecriteria));
			selectQuery.addSelectColumn(Column.getColumn(null, "*"));
			dataObject = CommonUtil.getPersistence().get(selectQuery);
			
			DataObject technicianDataObject = null;
			
			//If its an edit request
			if(!params.isEmpty())
			{
				// Any non-empty params marks an edit. TECHNICIAN_ID loads that technician, and its
				// stored status, roles and delegations are merged into each product entry further
				// down.
				isEditRequest = true;
				technicianDataObject = TechnicianUtil.getTechnicianDataObject(params.optLong("TECHNICIAN_ID"));
				Row aaauserRow = technicianDataObject.getFirstRow("AaaUser");
				Row aaaLoginRow = technicianDataObject.getFirstRow("AaaLogin");
				
				if(technicianDataObject.containsTable("AaaContactInfo"))
				{
					Row aaaAcontactinfoRow = technicianDataObject.getFirstRow("AaaContactInfo");
					responseKeyPair.put("EMAIL_ID",aaaAcontactinfoRow.get("EMAILID"));
				}
				
				Row aaaAccountAuthorisedRow = (Row)technicianDataObject.getFirstRow("AaaAuthorizedRole");
				responseKeyPair.put("DESCRIPTION",aaauserRow.get("DESCRIPTION"));
				responseKeyPair.put("SELECTED_ROLES", aaaAccountAuthorisedRow.get("ROLE_ID").toString());
				// AUTH_TYPE is derived, not stored. A login in the application domain is reported
				// as product-authenticated, and a login in any other domain is reported as AD and
				// also gets DOMAIN_NAME.
				responseKeyPair.put("AUTH_TYPE", aaaLoginRow.get("DOMAINNAME").equals(CommonUtil.getApplicationDomainName()) ? "PRODUCT_AUTHENTICATION" : "AD_AUTHENTICATION");
				responseKeyPair.put("USERNAME",aaaLoginRow.get("NAME"));
				
				if(!aaaLoginRow.get("DOMAINNAME").equals(CommonUtil.getApplicationDomainName()))
				{
					responseKeyPair.put("DOMAIN_NAME",aaaLoginRow.get("DOMAINNAME"));
				}
				
				// IS_AUTH_TOKEN_ENABLED is added only when API_EXPOSE is on and the account has an
				// active token. Otherwise the key is absent rather than false.
				if (FeatureUtil.isFeatureEnabled("API_EXPOSE")){
					Long accountId = (Long)((Row)technicianDataObject.getFirstRow("AaaAccount")).get("ACCOUNT_ID");
					if(ADSAuthTokenHandler.isActiveAuthTokenAvailable(accountId)){
						responseKeyPair.put("IS_AUTH_TOKEN_ENABLED", true);
					}
				}
			}
			
			iterator = dataObject.getRows("ADSProducts");
			
			while(iterator.hasNext())
			{
				Row productRow = (Row)iterator.next();
				Long productId = (Long)productRow.get("PRODUCT_ID");
				String productName = (String)productRow.get("DISPLAY_NAME");
				
				//Check if product is supported
				Criteria productIdcriteria =  new Criteria(Column.getColumn("ADSProductDetails", "PRODUCT_ID"), productId, 0);
				// A product needs both an ADSProductDetails row in this result and a true result
				// from TechnicianUtil.isProductSupported. isProductSupported is not called when
				// the row is missing.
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
				// getCTMFeatureType returns null when neither feature is enabled, and the product
				// is then left out.
				String ctmFeature = getCTMFeatureType(productId);
				List<String> limitedRoleNames = new ArrayList<>();
				List<String> roleIdList = new ArrayList<>();
				if (ctmFeature == null) {
					continue;
				}
				// In limited mode only component roles whose names appear in
				// ADSProductVsLimitedRoleMappings for this product are offered. For example, roles
				// A, B and C with the mapping {B} offer only B.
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
					// The role named by ADMIN_ROLE_FOR_ALL_DELEGATION is flagged ALL_DELEG, and
					// its ID is kept so the edit branch can tell whether the technician holds it.
					if(productDetails.optString("ADMIN_ROLE_FOR_ALL_DELEGATION", "").equals(rolename))
					{
						roleJSON.put("ALL_DELEG", true);
						allDelegationRoleId = roleId;
					}
					rolesArray.put(roleJSON);
				}
				
				// Products that offer no role are skipped before being listed. productDetails is
				// added to productDelegations before its delegations and selections are set, and
				// those later puts still show because the array holds the same object.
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
					// A product with a single delegation type that has no values gets a
					// DELEGATION_INFO message naming that type's key.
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
				
				// With several delegation types that are all empty, the message uses the word
				// "Delegations" instead of a single key.
				if(delegationArray.length() > 1 && isDelegationEmpty)
				{
					productDetails.put("DELEGATION_INFO", MessageFormat.format(resourceBundle.getString("ads.centralised_technician.delegation_not_configured"), "Delegations"));
				}
				
				// For ROLE_TO_MULTI_TYPE_DELEGATION the types are merged into one entry with an
				// empty key. For example, type A with [{id:1}] and type B with [{id:2}] become one
				// entry whose values are [{id:1,key:A},{id:2,key:B}].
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
					Row technicianVsProductRow = technicianDataObject.getRow("ADSTechnicianVsProducts", productCriteria);
					
					if (technicianVsProductRow != null) {
						// Any stored status other than ACTIVE is reported as disabled. A product
						// with no mapping for this technician gets no IS_DISABLED key.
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
						
						// Stored delegations that the product no longer lists are skipped, and
						// skipDelegationAndRole is set, so those IDs never reach
						// SELECTED_DELEGATIONS.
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

					// If any stored role is no longer offered, for example because limited mode
					// filtered it out, every role selection is dropped and ROLES_NOT_AVAILABLE is
					// set instead of showing a partial set.
					for(int index = 0; index < selectedroleArray.length(); index++) {
						if (!roleIdList.contains(selectedroleArray.getString(index))) {
							selectedroleArray = new JSONArray();
							productDetails.put("ROLES_NOT_AVAILABLE", true);
							break;
						}
					}
					// For ROLE_TO_DELEGATION products with selected roles but no stored
					// per-delegation roles, every offered delegation is mapped to the full
					// selected role list. For example, roles [5,6] and delegations [10,11] give
					// 10→[5,6] and 11→[5,6].
					if (selectedroleArray.length() > 0 && selecteddelegationtoRoleMapping.length() == 0 && (productDetails.getString("DELEGATION_TYPE").equals("ROLE_TO_DELEGATION"))) {
						for (Object delegationId : delegationIdArray) {
							JSONObject delegationmapping = new JSONObject();
							delegationmapping.put("id", delegationId.toString());
							delegationmapping.put("roles", selectedroleArray);
							selecteddelegationtoRoleMapping.put(delegationmapping);
						}
					}
					// Selected roles first set SELECTED_DELEGATIONS to every offered delegation.
					// This is skipped only when stale delegations were found and none of the
					// stored ones is still valid.
					if(selectedroleArray.length() > 0 && (!skipDelegationAndRole || selecteddelegationArray.length() != 0))
					{
						productDetails.put("SELECTED_ROLES", selectedroleArray);
						productDetails.put("SELECTED_DELEGATIONS", delegationIdArray);
					}
					
					// Stored delegations then replace that default, unless the technician holds
					// the all-delegation role, in which case every delegation stays selected.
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

			// True only when the result holds product detail rows but no product produced an
			// entry. This separates "nothing supported" from a result with no product details at
			// all.
			responseKeyPair.put("IS_NO_PRODUCT_SUPPORTED", productDelegations.length() == 0 && dataObject.containsTable("ADSProductDetails"));
			responseKeyPair.put("CENTRALISED_TECHNICIAN_GROUP_DELEGATION", CommonUtil.getProductParamBooleanValue("CENTRALISED_TECHNICIAN_GROUP_DELEGATION"));
			handlerResponse.put("RESPONSE_KEY_PAIR", responseKeyPair);
		}
		catch(Exception e)
		{
			// Errors are only logged, so the caller receives STATUS_CODE 0 with no
			// RESPONSE_KEY_PAIR.
			logger.log(Level.SEVERE, "Exception in getting technician details", e);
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
		// Builds the same role, domain and product listing as getTechnicianDetails. Only the edit
		// branch differs: it reads a technician group instead of a single technician, and no
		// group-delegation flag is added at the end.
		JSONObject handlerResponse = new JSONObject();
		JSONObject responseKeyPair = new JSONObject();
		JSONArray productDelegations = new JSONArray();
		
		try
		{
			boolean isEditRequest = false;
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
					groupID = groupID - TechnicianConstants.GROUP_ID_OFFSET;
				}
				// The group's DataObject supplies the description, the product string, its role
				// and its domain, and AUTH_TYPE is always AD_AUTHENTICATION for groups. The
				// per-product merging below reads the technician mapping tables from this same
				// group DataObject.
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
	 * Checks the full feature first, so a product with both features enabled reports
	 * CENTRALISED_TECHNICIAN_MANAGEMENT. It returns null when neither feature has IS_ENABLED set
	 * to true.
	 */
	private String getCTMFeatureType(Long productId) {
		if(FeatureUtil.getFeatureDetails(productId, "CENTRALISED_TECHNICIAN_MANAGEMENT").optBoolean("IS_ENABLED")) {
			return "CENTRALISED_TECHNICIAN_MANAGEMENT";
		} else if (FeatureUtil.getFeatureDetails(productId, "CENTRALISED_TECHNICIAN_MANAGEMENT_LIMITED").optBoolean("IS_ENABLED")) {
			return "CENTRALISED_TECHNICIAN_MANAGEMENT_LIMITED";
		} else {
			return null;
		}
	}
	
	/**
	 * Builds the request properties for one product and stores, under productId in
	 * productDelegationDetails, what should later be written locally for it. roleDetails maps role
	 * ID strings to role names. delegationDetails maps each delegation type to an array of {id,
	 * delegatedRoles?}.
	 */
	private void setApiProperties(Properties apiProperties, JSONArray userDetails, Long productId, JSONObject roleDetails, JSONObject delegationDetails, HashMap productDelegationDetails, boolean isAllDelegationSelected, boolean isADUser, String password, String emailId, Locale locale) throws JSONException, DataAccessException {
		Iterator roleIterator = roleDetails.keys();
		HashSet<Long> roleIds = new HashSet<Long>();
		JSONArray roleNames = new JSONArray();
		// Every delegation is implied when the product allows select-all and the request asks for
		// it, or when any chosen role is the product's all-delegation role. In that case
		// delegationIds stays empty, so no explicit delegation rows are kept locally.
		boolean isSelectAllDelegation = TechnicianUtil.isSelectAllDelegationTypeProduct(productId) && isAllDelegationSelected;
		String allDelegationRoleName = TechnicianUtil.getAllDelegationRoleName(productId);
		while(roleIterator.hasNext()) {
			String id = (String)roleIterator.next();
			roleIds.add(Long.valueOf(id));
			String roleName = (String)roleDetails.get(id);
			
			if(roleName.equals(allDelegationRoleName)) {
				isSelectAllDelegation = true;
			}
			
			roleNames.put(roleName);
		}
		
		HashSet<Long> delegationIds = new HashSet<Long>();
		HashMap delegationroleMapping = new HashMap();
		JSONArray delegationEntry = new JSONArray();
		
		Iterator delegationIterator = delegationDetails.keys();
		while(delegationIterator.hasNext()) {
			
			String delegationType = (String) delegationIterator.next();
			delegationEntry = delegationDetails.getJSONArray(delegationType);
			for (int i = 0; i < delegationEntry.length(); i++) {
				JSONObject delegationJSON = delegationEntry.getJSONObject(i);
				Long delegationId = delegationJSON.getLong("id");
				
				// For example, if the all-delegation role is chosen, delegations 10 and 11 are not
				// collected, but any delegatedRoles they carry still go into
				// delegationroleMapping.
				if(!isSelectAllDelegation) {
					delegationIds.add(delegationId);
				}
				if(delegationJSON.has("delegatedRoles")) {
					JSONArray delegatedRoles = delegationJSON.getJSONArray("delegatedRoles");
					JSONArray delegatedroleNames = new JSONArray();
					HashSet<Long> delegatedroleIds = new HashSet<Long>();
					for (int k = 0; k < delegatedRoles.length(); k++) {
						Long roleId = Long.parseLong(delegatedRoles.getString(k));
						// delegatedRoles holds role ID strings, and each is translated to its name
						// through roleDetails. The names are written back into delegationJSON,
						// which modifies delegationDetails in place.
						delegatedroleNames.put(roleDetails.get(delegatedRoles.getString(k)));
						delegatedroleIds.add(roleId);
					}
					delegationJSON.put("delegatedRoleNames", delegatedroleNames);
					delegationroleMapping.put(delegationId, delegatedroleIds);
				}
			}
		}

		// Encoded only after the loop, so the delegations sent to the product include the
		// delegatedRoleNames added above.
		apiProperties.put("delegations", URLEncoder.encode(delegationDetails.toString()));
		apiProperties.put("roles", URLEncoder.encode(roleNames.toString()));
		apiProperties.put("userDetails", URLEncoder.encode(userDetails.toString()));
		// locale is stored as a Locale object, not a string, unlike the encoded values around it.
		apiProperties.put("locale", locale);
		// Password and email are sent only for product-authenticated users. The email is added
		// only when one was supplied.
		if(!isADUser) {
			apiProperties.put("PASSWORD", URLEncoder.encode(password));
			
			if(emailId != null) {
				apiProperties.put("emailId", URLEncoder.encode(emailId));
			}
		}
		
		// The entry stores roles, delegations and roleVsdelegationmap under productId. For
		// example, roles {7}, delegations {10} and map {10→{7}} become
		// productDelegationDetails[productId].
		HashMap delegationroleDetails = new HashMap();
		delegationroleDetails.put("roles",roleIds);
		delegationroleDetails.put("delegations",delegationIds);
		delegationroleDetails.put("roleVsdelegationmap",delegationroleMapping);
		productDelegationDetails.put(productId,delegationroleDetails);
	}
	
	/**
	 * Writes the local result of an update once the product replies are known. Each user gets
	 * addOrUpdateCentralisedTechnician with their own failed product set, and then the mappings of
	 * products marked DELETE are removed.
	 */
	public void postAPIHandling(JSONArray userDetails, HashMap productDelegationDetails, JSONArray productsArray, ArrayList failedProductsList, 
			Long authorisedRoleId, String password, String emailId, String description) throws JSONException, PasswordException, DataAccessException {
		
		for(int i=0;i<userDetails.length();i++)
		{
			JSONObject userObject = userDetails.optJSONObject(i);
			String domainName = userObject.optString("domainName");
			JSONArray userList = userObject.optJSONArray("userList");
			ArrayList failedProductList = (ArrayList)userObject.opt("failedProductList");
			
			for(int j=0;j<userList.length();j++)
			{
				String userName = userList.getString(j);
				JSONArray failedProductsArray = userObject.optJSONArray("failedUserDetails");
				JSONObject failedDetails = JSONUtil.getJSONObject(failedProductsArray, "userName", userName);
				HashSet failedProductsSet = failedDetails == null ? null : (HashSet)failedDetails.opt("failedProductList");
				addOrUpdateCentralisedTechnician(userName, domainName, productDelegationDetails, failedProductsSet, authorisedRoleId, password, emailId, description);
			}
		}
		
		if(productsArray.length() > 0) {
			// Called with no name map, no user IDs and deleteParentUser false, so
			// deleteCentralisedTechnician removes only these users' ADSTechnicianVsProducts rows
			// for productsArray, minus any failed products.
			deleteCentralisedTechnician(userDetails, null, null, productsArray, failedProductsList, Boolean.FALSE);
		}
	}
	
	/**
	 * Treats each key of productResponseDetails as a product name, maps it back to an ID with
	 * CommonUtil.getProductId, and passes that entry's RESPONSE object to handleApiResponse. An
	 * entry without RESPONSE makes getJSONObject throw out of this method.
	 */
	public void handleAPIResponseArray(JSONObject productResponseDetails, JSONArray userDetails, HashMap productDelegationDetails, JSONObject responseJSON, ArrayList failedProductsList, ADSResourceBundle resourceBundle)
	{
		Iterator<String> productIterator = productResponseDetails.keys();
		
		while(productIterator.hasNext())
		{
			String productName = productIterator.next();
			Long productId = CommonUtil.getProductId(productName);
			JSONObject productResponse = productResponseDetails.getJSONObject(productName);
			
			handleApiResponse(productId, productResponse.getJSONObject("RESPONSE"), userDetails, productDelegationDetails, responseJSON, failedProductsList, resourceBundle);
		}
	}

	/**
	 * Synchronized on the shared instance, so only one call runs at a time. It changes userList,
	 * productDelegationDetails, responseJSON and the failed list in place.
	 */
	public synchronized void handleApiResponse(Long productId, JSONObject apiResponse, JSONArray userList, HashMap productDelegationDetails, JSONObject responseJSON, ArrayList failedProductsArray, ADSResourceBundle resourceBundle)
	{
		try
		{
			// The whole product fails on an empty reply, or when STATUS is not SUCCESS and the
			// reply has ERROR_CODE or lacks MESSAGE. For example, {} fails, {STATUS:FAILED} fails,
			// and {STATUS:SUCCESS} passes with no effect.
			if(apiResponse.isEmpty() || ((apiResponse.has("ERROR_CODE") || !apiResponse.has("MESSAGE")) && !apiResponse.optString("STATUS").equals("SUCCESS")))
			{
				failedProductsArray.add(productId);
				// Dropping the product here keeps the later local write from recording mappings
				// for a failed product. Delete and enable/disable pass null, because they build no
				// such map.
				if(productDelegationDetails != null) {
					productDelegationDetails.remove(productId);
				}
				String errorMessage = resourceBundle.getString("ads.centralised_technician.connection_error");
				if(!apiResponse.isEmpty()) {
					// When the reply has no ERROR_CODE, "HDT003" is passed as the code, and
					// TechnicianUtil.getErrorMessage turns the code and the reply's MESSAGE into
					// the text shown.
					String errorCode = apiResponse.optString("ERROR_CODE","HDT003");
					errorMessage = apiResponse.optString("MESSAGE", null);
					errorMessage = TechnicianUtil.getErrorMessage(errorCode,errorMessage,resourceBundle);
				}
				String userName = resourceBundle.getString("ads.centralised_technician.error.all_technician_message");
				// The error row names the user only for a request with exactly one domain entry
				// holding one user. Otherwise the bundle's all-technicians label is used.
				if(userList.length() == 1 && userList.getJSONObject(0).getJSONArray("userList").length() == 1) {
					userName = userList.getJSONObject(0).getJSONArray("userList").getString(0);
				}
				setErrorResponse(responseJSON, CommonUtil.getProductDisplayName(productId), userName, errorMessage);
			}
			else if(apiResponse.has("MESSAGE") && !apiResponse.optString("STATUS").equals("SUCCESS"))
			{
				if(apiResponse.has("MESSAGE"))
				{
					JSONArray ErrorMessageArray = apiResponse.optJSONArray("MESSAGE");
					
					for(int k=0;k<ErrorMessageArray.length();k++)
					{
						JSONObject errorJSON = ErrorMessageArray.getJSONObject(k);
						String domainName = errorJSON.optString("domainName");
						JSONArray userErrorMessageArray = errorJSON.optJSONArray("MESSAGE");
						// The domain entry is looked up by domainName in the request's
						// userDetails. Its failedUserDetails array is created on first use and
						// reused for later products, so a user failing on two products gets one
						// entry whose set holds both IDs.
						JSONObject userDetails = JSONUtil.getJSONObject(userList, "domainName", domainName);
						JSONArray failedUserDetailsArray = userDetails.optJSONArray("failedUserDetails");
						JSONArray failedproductDetailsArray = new JSONArray();
						
						if(failedUserDetailsArray == null) {
							failedUserDetailsArray = new JSONArray();
							userDetails.put("failedUserDetails", failedUserDetailsArray);
						}
						
						for(int i=0;i<userErrorMessageArray.length();i++)
						{
							JSONObject userJSON = userErrorMessageArray.getJSONObject(i);
							JSONObject failureStatus = new JSONObject();
							String userName = userJSON.optString("userName");
							JSONObject failedUserObject = JSONUtil.getJSONObject(failedUserDetailsArray, "userName", userName);
							
							HashSet failedProductsList;
							
							if(failedUserObject == null) {
								failedUserObject = new JSONObject();
								failedUserObject.put("userName", userName);
								failedUserObject.put("details", failedproductDetailsArray);
								failedProductsList = new HashSet();
								// stored as the raw set so it can be read back as a HashSet
								failedUserObject.put("failedProductList", (Object) failedProductsList);
								failedUserDetailsArray.put(failedUserObject);
							} else {
								failedproductDetailsArray = failedUserObject.optJSONArray("details");
								failedProductsList = (HashSet)failedUserObject.opt("failedProductList");
							}
							failureStatus.put("PRODUCT_ID", productId);
							failureStatus.put("MESSAGE", userJSON.optString("MESSAGE"));
							failedProductsList.add(productId);
							
							String errorCode = userJSON.optString("ERROR_CODE","HDT003");
							String errorMessage = userJSON.optString("MESSAGE", null);
							errorMessage = TechnicianUtil.getErrorMessage(errorCode,errorMessage,resourceBundle);

							setErrorResponse(responseJSON, CommonUtil.getProductDisplayName(productId), userName, errorMessage);
							
							failedproductDetailsArray.put(failureStatus);
						}
					}
				}
			}
		}
		catch(Exception e) {
			// Any exception while reading the reply counts as a failure of the whole product. It
			// is reported with the generic connection error for all technicians.
			failedProductsArray.add(productId);
			if(productDelegationDetails != null) {
				productDelegationDetails.remove(productId);
			}
			setErrorResponse(responseJSON, CommonUtil.getProductDisplayName(productId), resourceBundle.getString("ads.centralised_technician.error.all_technician_message"), resourceBundle.getString("ads.centralised_technician.connection_error"));
		}
	}
	
	/**
	 * ROWS becomes user name → (product display name → message). A second error for the same user
	 * and product overwrites the first, and any exception here is logged at INFO and otherwise
	 * ignored.
	 */
	private static void setErrorResponse(JSONObject response, String productName, String userName, String errorMessage) {
		try {
			
			HashMap<String,HashMap<String, String>> errorStatusMap;
			
			if(response.has("ROWS")) {
				errorStatusMap = (HashMap)response.get("ROWS");
			} else {
				errorStatusMap = new HashMap();
				// stored as the raw map so it can be read back as a HashMap
				response.put("ROWS", (Object) errorStatusMap);
			}
			
			if(errorStatusMap.containsKey(userName)) {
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
	 * Runs the local add for each requested user across every product left in
	 * productDelegationDetails. A user with failedUserDetails skips those products, and the
	 * response STATUS_CODE becomes 65535.
	 */
	public static void addCentralisedTechniciantoParentProduct(JSONArray userDetails, HashMap productDelegationDetails, Long roleId, String password, String emailId, String description, JSONObject response) throws PasswordException, DataAccessException {
		for(int i=0;i<userDetails.length();i++)
		{
			JSONObject userObject = userDetails.optJSONObject(i);
			String domainName = userObject.optString("domainName");

			JSONArray userList = userObject.optJSONArray("userList");
			for(int j=0;j<userList.length();j++)
			{
				String userName = userList.getString(j);
				JSONArray failedProductsArray = userObject.optJSONArray("failedUserDetails");
				JSONObject failedDetails = JSONUtil.getJSONObject(failedProductsArray, "userName", userName);
				HashSet failedProductsSet = null;
				if(failedDetails != null) {
					failedProductsSet = (HashSet)failedDetails.opt("failedProductList");
					response.put("STATUS_CODE", 65535);
				}
				logger.log(Level.SEVERE, " Techncian addition request  - "+ userName +" "+domainName+" productdelegations "+productDelegationDetails.toString()+" failed products "+(failedProductsSet != null ? failedProductsSet.toString() : ""));
				addOrUpdateCentralisedTechnician(userName, domainName, productDelegationDetails, failedProductsSet, roleId, password, emailId, description);
			}
		}
	}

	/** Method to add or update a technician for the given product
	 * @param operation
	 * @param userName
	 * @param domainName
	 * @param delegationDetails
	 * @param roleDetails
	 * @param productId
	 * @param isproductUser
	 * @param userStatus
	 * @throws Exception 
	 */
	public static void addOrUpdateCentralisedTechnician(int operation, String userName, String domainName, JSONObject delegationDetails, JSONArray roleDetails, Long productId, boolean isproductUser, String userStatus) throws Exception 
	{			
		// Syncs one technician's mapping for a single product into the local tables, gated by
		// TechnicianUtil.canSyncTechnician, and saves the user's DataObject once at the end.
		boolean isUserExists  = true;
		Object userId = null;
		// Product users are placed in the application domain unless operation is 1. Everyone else
		// goes through the AAA mapping of the given domain, and a domain that maps to null ends
		// the sync with nothing written.
		if(isproductUser && operation!=1)
		{
			domainName = CommonUtil.getApplicationDomainName();
		}
		else 
		{
			domainName = ADSAuthenticatorUtil.getAAAMappingDomainName(domainName);
		}
		if (domainName == null) {
			logger.log(Level.INFO, "Domain not available so skipping technician addition for : {0} {1} ", new Object[]{userName, domainName});
			return;
		}

		if (TechnicianUtil.canSyncTechnician(userName, domainName, delegationDetails, roleDetails, productId))
		{
			DataObject dataObject = TechnicianUtil.getCentralisedTechnicianDO(userName, domainName);

			// A product user without a local account is not created. Other users get a new account
			// built into a fresh WritableDataObject, and isUserExists false later routes the save
			// to AuthUtil.createUserAccount.
			if(dataObject.isEmpty())
			{
				if(isproductUser)
				{
					logger.log(Level.INFO, " Product user addition sync restricted : {0} {1} ", new Object[]{userName, domainName});
					return;
				}
				isUserExists = false;
				dataObject = new WritableDataObject();
				userId = TechnicianHandler.adduserDetails(userName, domainName, (WritableDataObject)dataObject);
			}
			
			Criteria criteria = new Criteria(Column.getColumn("ADSTechnicianVsProducts", "PRODUCT_ID"), productId, 0);
			Row productTechnicianRow = dataObject.getRow("ADSTechnicianVsProducts", criteria);
			Object productUserId;
			
			// An existing mapping keeps its TECHNICIAN_ID and only gets the new status. Otherwise
			// a mapping row is added, with the user's ID taken from the new account or from the
			// loaded AaaLogin row.
			if(productTechnicianRow != null)
			{
				productUserId =  productTechnicianRow.get("TECHNICIAN_ID");
				productTechnicianRow.set("TECHNICIAN_STATUS",userStatus);
			}
			else
			{
				userId = userId == null ? (Long)dataObject.getFirstRow("AaaLogin").get("USER_ID") : userId;
				Row technicianVsProductRow = new Row("ADSTechnicianVsProducts");
				technicianVsProductRow.set("USER_ID", userId);
				technicianVsProductRow.set("PRODUCT_ID", productId);
				technicianVsProductRow.set("TECHNICIAN_STATUS", userStatus);
				dataObject.addRow(technicianVsProductRow);
				// TECHNICIAN_ID is read back from the row just added and used as the key for the
				// role and delegation rows added to the same DataObject.
				productUserId =  technicianVsProductRow.get("TECHNICIAN_ID");
			}
			
			// When roles are given, they are mapped, and delegations are added only if the object
			// is non-empty. When there are no roles, a non-null delegation object goes through the
			// combined delegation-and-role mapping, which is told whether the user is new.
			if(roleDetails != null && roleDetails.length() > 0)
			{	
			TechnicianHandler.addProductTechnicianToRoleMapping(dataObject,roleDetails, productUserId, productId);
				if(delegationDetails!=null && delegationDetails.length()>0){
					TechnicianHandler.addProductTechnicianToDelegationMapping(dataObject,delegationDetails, productUserId, productId);
				}
			}else if(delegationDetails!=null){
				TechnicianHandler.addProductTechnicianDelagationandRolesMapping(dataObject, delegationDetails, productId, productUserId,!isUserExists);
			}
			if (!isUserExists) {
				AuthUtil.createUserAccount(dataObject);
			}
			else {
				CommonUtil.getPersistence().update(dataObject);
			}
		}
	}

	/**
	 * Brings one user's local mappings in line with productDelegationDetails. For each product not
	 * in failedProductList, it deletes the stored roles, delegations and delegation roles that are
	 * no longer wanted and adds the missing ones, then saves once.
	 */
	public static void addOrUpdateCentralisedTechnician(String userName, String domainName, HashMap delegationDetails, HashSet failedProductList, Long autherisedRoleId, String password, String emailId, String description) throws DataAccessException, PasswordException, JSONException
	{		
		Long productId = null;
		boolean isNewuser = false;
		Object userId = null;
		
		// PRODUCT_AUTHENTICATION appears as the domainName of product-authenticated users in
		// userDetails and is mapped to the application domain here.
		if(domainName.equals("PRODUCT_AUTHENTICATION"))
		{
			domainName = CommonUtil.getApplicationDomainName();
		}
		
		DataObject dataObject = TechnicianUtil.getCentralisedTechnicianDO(userName, domainName);

		if(dataObject.isEmpty())
		{
			isNewuser = true;
			dataObject = new WritableDataObject();
			userId = TechnicianHandler.adduserDetails(userName, domainName, (WritableDataObject)dataObject, autherisedRoleId, password, emailId, description);
		} else if (TechnicianUtil.isGroupTechnician(userName, domainName)) {
			userId = TechnicianHandler.adduserDetails(userName, domainName, (WritableDataObject)dataObject, autherisedRoleId, password, emailId, description);
		} else {
			TechnicianHandler.updateTechnicianDO(userName, domainName, autherisedRoleId, password, emailId, description, dataObject);
		}


		Iterator productIterator = delegationDetails.keySet().iterator();
		
		while(productIterator.hasNext())
		{
			productId = (Long)productIterator.next();
			if(failedProductList != null && failedProductList.contains(productId)){
				continue;
			}
			
			HashMap details = (HashMap)delegationDetails.get(productId);
			// The sets and the inner role sets are copied because the loops below remove entries
			// from them, and the same productDelegationDetails map is reused for every user in the
			// caller's loop.
			HashSet<Long> roleIds = new HashSet<Long>( (HashSet)details.get("roles") );
			HashSet<Long> delegationIds = new HashSet<Long>( (HashSet)details.get("delegations") );
			HashMap sharedDelegationRoleMap = (HashMap)details.get("roleVsdelegationmap");
			HashMap delegationRoleMap = new HashMap();
			for (Object mapKey : sharedDelegationRoleMap.keySet()) {
				delegationRoleMap.put(mapKey, new HashSet((HashSet)sharedDelegationRoleMap.get(mapKey)));
			}
			Criteria criteria = new Criteria(Column.getColumn("ADSTechnicianVsProducts", "PRODUCT_ID"), productId, 0);
			Row productTechnicianRow = dataObject.getRow("ADSTechnicianVsProducts", criteria);
			Object productUserId;
			
			if(productTechnicianRow != null)
			{
				productUserId =  productTechnicianRow.get("TECHNICIAN_ID");
			}
			else
			{
				userId = userId == null ? (Long)dataObject.getFirstRow("AaaLogin").get("USER_ID") : userId;
				Row technicianVsProductRow = new Row("ADSTechnicianVsProducts");
				technicianVsProductRow.set("USER_ID", userId);
				technicianVsProductRow.set("PRODUCT_ID", productId);
				technicianVsProductRow.set("TECHNICIAN_STATUS", "ACTIVE");
				dataObject.addRow(technicianVsProductRow);
				productUserId =  technicianVsProductRow.get("TECHNICIAN_ID");
			}
			
			Criteria rolescriteria =  new Criteria(Column.getColumn("ADSTechnicianVsComponentRoles", "TECHNICIAN_ID"),productUserId, 0);
			Criteria delegationcriteria =  new Criteria(Column.getColumn("ADSTechnicianVsDelegations", "TECHNICIAN_ID"),productUserId, 0);
			
			Iterator roleIterator = dataObject.getRows("ADSTechnicianVsComponentRoles",rolescriteria);
			
			// Stored roles that are no longer wanted are deleted, and kept roles are removed from
			// roleIds, so only new ones remain to be added. For example, stored {1,2} with wanted
			// {2,3} deletes 1 and adds 3.
			while(roleIterator.hasNext())
			{
				Row row = (Row)roleIterator.next();
				Long roleId = (Long)row.get("COMPONENT_ROLE_ID");
				
				if(!roleIds.contains(row.get("COMPONENT_ROLE_ID")))
				{
					dataObject.deleteRow(row);
				}
				else
				{
					roleIds.remove(roleId);
				}
			}
			
			Iterator delegationIterator = dataObject.getRows("ADSTechnicianVsDelegations", delegationcriteria);
			
			while(delegationIterator.hasNext())
			{
				Row row = (Row)delegationIterator.next();
				Long delegationId = (Long)row.get("DELEGATION_ID");
				if(!delegationIds.contains(delegationId))
				{
					// A delegation that is no longer wanted is deleted. A wanted one with a role
					// map has its role rows compared the same way, and stays in delegationIds so
					// the loop below can add the missing role rows.
					dataObject.deleteRow(row);
				}
				else
				{
					if(delegationRoleMap.containsKey(delegationId)) {
						HashSet roleIdSet = (HashSet)delegationRoleMap.get(delegationId);
						Criteria delegationvsRoleCriteria =  new Criteria(Column.getColumn("ADSTechnicianDelegationsVsComponentRoles", "TECHNICIAN_VS_DELEGATION_ID"),row.get("TECHNICIAN_VS_DELEGATION_ID"), 0);
						
						Iterator delegationvsRoleIterator = dataObject.getRows("ADSTechnicianDelegationsVsComponentRoles", delegationvsRoleCriteria);
						while(delegationvsRoleIterator.hasNext()) {
							Row delegationVsRoleRow = (Row)delegationvsRoleIterator.next();
							Long roleId = (Long)delegationVsRoleRow.get("COMPONENT_ROLE_ID");
							if(!roleIdSet.contains(roleId)) {
								dataObject.deleteRow(delegationVsRoleRow);
							}
							else {
								roleIdSet.remove(roleId);
							}
						}
					} else {
						// A wanted delegation without a role map is already stored, so it is
						// removed from delegationIds and nothing more is done for it.
						delegationIds.remove(delegationId);
					}
				}
			}
			
			Iterator rolesIterator = roleIds.iterator();
			
			while(rolesIterator.hasNext())
			{
				Row technicianVsRolestRow = new Row("ADSTechnicianVsComponentRoles");
				technicianVsRolestRow.set("TECHNICIAN_ID", productUserId);
				technicianVsRolestRow.set("COMPONENT_ROLE_ID", (Long)rolesIterator.next());
				dataObject.addRow(technicianVsRolestRow);
			}
			
			Iterator delegationsIterator = delegationIds.iterator();
			
			while(delegationsIterator.hasNext()) {
				Row technicianVsRolestRow = new Row("ADSTechnicianVsDelegations");
				technicianVsRolestRow.set("TECHNICIAN_ID", productUserId);
				Long delegationId = (Long)delegationsIterator.next();
				technicianVsRolestRow.set("DELEGATION_ID", delegationId);
				
				criteria = new Criteria(Column.getColumn("ADSTechnicianVsDelegations", "TECHNICIAN_ID"), productUserId, 0);
				criteria = criteria.and(new Criteria(Column.getColumn("ADSTechnicianVsDelegations", "DELEGATION_ID"), delegationId, 0));
				// An existing delegation row is reused instead of being added again. For example,
				// delegation 10 stored with role {1} and wanted with {1,4} keeps its row and gains
				// only role 4, because roleIdSet was trimmed to {4} above.
				Row existingRow = dataObject.getRow("ADSTechnicianVsDelegations",criteria);
				if(existingRow == null) {
					dataObject.addRow(technicianVsRolestRow);
				}
				else {
					technicianVsRolestRow = existingRow;
				}
				if(delegationRoleMap.size() > 0) {
					for(Long roleId : (HashSet<Long>)delegationRoleMap.get(delegationId)) {
						Row technicianDelegationVsRolestRow = new Row("ADSTechnicianDelegationsVsComponentRoles");
						technicianDelegationVsRolestRow.set("TECHNICIAN_VS_DELEGATION_ID", technicianVsRolestRow.get("TECHNICIAN_VS_DELEGATION_ID"));
						technicianDelegationVsRolestRow.set("COMPONENT_ROLE_ID", roleId);
						dataObject.addRow(technicianDelegationVsRolestRow);
					}
				}
			}
		}
		// A new user is persisted through AuthUtil.createUserAccount. An existing one is updated,
		// and only the existing user's delegation cache is cleared.
		if(isNewuser)
		{
			AuthUtil.createUserAccount(dataObject);
		}
		else 
		{
			CommonUtil.getPersistence().update(dataObject);
			TechnicianUtil.clearDelegationCache((Long) userId);
		}
	}

	/**
	 * Inserts the groups in two passes and returns false on any caught exception. The first add
	 * stores the group rows, and the stored rows' GROUP_ID values then key the
	 * FwTechnicianGroupVsRoles rows in the second add.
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
				// CREATED_TIME is stored as epoch seconds taken from the system default zone.
				groupDetailsRow.set("CREATED_TIME",ZonedDateTime.now(ZoneId.systemDefault()).toEpochSecond());
				groupDetailsRow.set("DOMAIN_ID",domainId);
				groupDetailsRow.set("CREATED_USER_ID",1);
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
			// Returns true even when the first add returned no group rows. False comes only from a
			// caught exception.
			return true;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in adding group technician ", e);
			return false;
		}
	}

	/**
	 * Updates a group's description, product list and role, and returns false on any caught
	 * exception.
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
			// When the description and the product string are both empty, only
			// PRODUCTS_DELEGATED_TO_GROUP is set (to the empty string) and the description is
			// kept. Otherwise both columns are overwritten, even when only one of them is empty.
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
			// The role row is matched by the GROUP_ID found in the lookup above, which stays null
			// if no group row was found.
			UpdateQuery groupVsRoleQuery = new UpdateQueryImpl("FwTechnicianGroupVsRoles");
			groupVsRoleQuery.setCriteria(new Criteria(Column.getColumn("FwTechnicianGroupVsRoles", "GROUP_ID"),technicianGroupID, 0));
			groupVsRoleQuery.setUpdateColumn("ROLE_ID", roleId);
			CommonUtil.getPersistence().update(groupVsRoleQuery);
			TechnicianUtil.clearDelegationCache();
			return true;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in adding group technician ", e);
			return false;
		}
	}
	
	/**
	 * Applies ACTIVE or DISABLED locally in one of three ways, depending on which product was
	 * selected. A selected product other than the current one with any product failure leaves
	 * every row unchanged.
	 */
	public static void updateCentralisedTechnicianStatus(String action, Long selectedProductId, Long[] technicianIdArray, boolean iscomponentProductFailed, JSONArray userDetails, ArrayList failedProductsList) throws DataAccessException
	{
			// A single other product with no failures changes only that product's
			// TECHNICIAN_STATUS for the given users.
			if(selectedProductId != null && !selectedProductId.equals(CommonUtil.getProductId()) && !iscomponentProductFailed) {
				UpdateQuery updateQuery = new UpdateQueryImpl("ADSTechnicianVsProducts");
				updateQuery.setUpdateColumn("TECHNICIAN_STATUS", action);
				Criteria criteria = new Criteria(Column.getColumn("ADSTechnicianVsProducts", "USER_ID"),technicianIdArray, 8);
				criteria = criteria.and(new Criteria(Column.getColumn("ADSTechnicianVsProducts", "PRODUCT_ID"),selectedProductId, 0));
				updateQuery.setCriteria(criteria);
				CommonUtil.getPersistence().update(updateQuery);
			} else if(selectedProductId != null && selectedProductId.equals(CommonUtil.getProductId())) {
				TechnicianHandler.updateTechnicianStatus(action, technicianIdArray);
			} else if(selectedProductId == null) {
				
				SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AaaLogin"));
				selectQuery.addJoin(new Join("AaaLogin", "ADSTechnicianVsProducts", new String[] {"USER_ID"}, new String[] {"USER_ID"}, 1));
				selectQuery.addJoin(new Join("AaaLogin", "AaaUserStatus", new String[] {"USER_ID"}, new String[] {"USER_ID"}, 1));
				selectQuery.addJoin(new Join("AaaLogin", "AaaAccount", new String[] {"LOGIN_ID"}, new String[] {"LOGIN_ID"}, 1));
				selectQuery.setCriteria(new Criteria(Column.getColumn("AaaLogin","USER_ID"),technicianIdArray, 8));
				selectQuery.addSelectColumn(Column.getColumn("AaaUserStatus", "*"));
				selectQuery.addSelectColumn(Column.getColumn("ADSTechnicianVsProducts", "*"));
				selectQuery.addSelectColumn(Column.getColumn("AaaLogin", "*"));
				DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
				
				// With no product selected, every mapping of the users in each domain is updated,
				// unless that product failed overall or for that user by name. The account status
				// rows are updated as well.
				for(int i=0;i<userDetails.length();i++) {
					String domainName = userDetails.getJSONObject(i).getString("domainName");
					if(domainName.equals("PRODUCT_AUTHENTICATION")) {
						domainName = CommonUtil.getApplicationDomainName();
					}
					
					Iterator iterator = dataObject.getRows("ADSTechnicianVsProducts", new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"),domainName,0) );
					
					while(iterator.hasNext()) {
						Row adsTechnicianVsProductRow = (Row)iterator.next();
						Long productId = (Long)adsTechnicianVsProductRow.get("PRODUCT_ID");
						Row aaaLoginRow = dataObject.getRow("AaaLogin",adsTechnicianVsProductRow);
						String userName = (String)aaaLoginRow.get("NAME");
						
						JSONArray faileduserDetails = userDetails.optJSONObject(i).optJSONArray("failedUserDetails");
						JSONObject failedProductDetails = JSONUtil.getJSONObject(faileduserDetails, "userName", userName);
						HashSet failedProductsSet = failedProductDetails == null ? null : (HashSet)failedProductDetails.opt("failedProductList");
						if (!failedProductsList.contains(productId) && (failedProductsSet == null || !failedProductsSet.contains(productId))) {
							adsTechnicianVsProductRow.set("TECHNICIAN_STATUS", action);
						}
						dataObject.updateRow(adsTechnicianVsProductRow);
					}
					
					iterator = dataObject.getRows("AaaUserStatus");
					while(iterator.hasNext()) {
						Row aaauserstatusRow = (Row)iterator.next();
						aaauserstatusRow.set("STATUS", action);
						dataObject.updateRow(aaauserstatusRow);
					}

					// Disabling also revokes the account tokens when API_EXPOSE is on. Enabling
					// leaves the tokens as they are.
					if (action.equals("DISABLED") && FeatureUtil.isFeatureEnabled("API_EXPOSE")) {
						iterator = dataObject.getRows("AaaAccount");
						while (iterator.hasNext()){
							Row aaaAccountRow = (Row) iterator.next();
							Long accountId = (Long) aaaAccountRow.get("ACCOUNT_ID");
							ADSAuthTokenHandler.revokeAccountTokens(accountId);
						}
					}
				}
				
				CommonUtil.getPersistence().update(dataObject);

				// Sessions are invalidated only after the new status has been written, and only
				// for DISABLED.
				if (action.equals("DISABLED")) {
					TechnicianUtil.inValidateAllActiveSessions(technicianIdArray);
				}
			}
	}
	
	/**
	 * Removes technicians locally after a product delete. Users with no failure are removed whole
	 * when deleteParentUser is true. All others keep their account and lose only the mappings of
	 * products that did not fail, limited to productArray when it is given.
	 */
	public static void deleteCentralisedTechnician(JSONArray userArray, HashMap<String, HashSet> userNameVsProductSet, Object[] userIDList, JSONArray productArray, ArrayList apifailedProductList, boolean deleteParentUser) throws DataAccessException, JSONException
	{
		Criteria parentProductUserCriteria = null;
		// IDs with no product mapping, collected by the caller, are deleted directly by USER_ID
		// whenever a list is given.
		if(userIDList != null && userIDList.length > 0) {
			parentProductUserCriteria = new Criteria(Column.getColumn("AaaUser","USER_ID"),userIDList, 8);	
		}
		
		boolean isdeleteAllMapping = true;
		DeleteQuery deleteQuery = new DeleteQueryImpl("ADSTechnicianVsProducts");
		deleteQuery.addJoin(new Join("ADSTechnicianVsProducts", "AaaUser", new String[] {"USER_ID"}, new String[] {"USER_ID"}, 2));
		deleteQuery.addJoin(new Join("AaaUser", "AaaLogin", new String[] {"USER_ID"}, new String[] {"USER_ID"}, 2));
		
		Criteria criteria = null;
		Criteria aaauserCriteria = null;
		for(int i=0;i<userArray.length();i++) {
			JSONObject userObject = userArray.optJSONObject(i);
			String domainName = userObject.optString("domainName");
			if(domainName.equals("PRODUCT_AUTHENTICATION")) {
				domainName = CommonUtil.getApplicationDomainName();
			}
			
			JSONArray userList = userObject.optJSONArray("userList");
			JSONArray failedUserDetails = userObject.optJSONArray("failedUserDetails");
			Criteria domainCriteria = new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, 0);
			Criteria userListCriteria = null;
			
			for(int j=0;j<userList.length();j++)
			{
				String userName = userList.getString(j);
				JSONArray failedProductsArray = userObject.optJSONArray("failedUserDetails");
				JSONObject failedDetails = JSONUtil.getJSONObject(failedProductsArray, "userName", userName);
				HashSet failedProductArray = failedDetails == null ? new HashSet() : (HashSet)failedDetails.opt("failedProductList");
				boolean isFailed = false ;
				// A user counts as failed when any product in apifailedProductList is among that
				// user's mapped products in userNameVsProductSet. The check runs only when the map
				// is supplied.
				for (int k=0;k<apifailedProductList.size() && userNameVsProductSet!=null;k++) {
					if ((userNameVsProductSet.get(userName)).contains(apifailedProductList.get(k))) {
						isFailed = true ;
						break;
					 }
				}
				// For example, user u in domain d with a failed product set {5} keeps the account,
				// and only u's mappings with PRODUCT_ID not in {5} are deleted.
				if ((!(failedUserDetails != null && failedProductArray.size() > 0) && !(isFailed && apifailedProductList.size() > 0)) && deleteParentUser) {
					if(userListCriteria == null) {
						userListCriteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), userName, 0);
					} else {
						userListCriteria = DBUtil.orCriteria(userListCriteria, new Criteria(Column.getColumn("AaaLogin", "NAME"), userName, 0));
					}
				} else {
					isdeleteAllMapping = false;
					Criteria newcriteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), userName, 0);
					newcriteria = DBUtil.andCriteria(newcriteria, new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, 0));
					if (failedUserDetails != null && failedProductArray.size() > 0) {
						// Comparator 9 excludes the user's failed products, and the next criteria
						// excludes the products that failed for everyone, so mappings on products
						// that rejected the delete stay in place.
						newcriteria = DBUtil.andCriteria(newcriteria,new Criteria(Column.getColumn("ADSTechnicianVsProducts", "PRODUCT_ID"), failedProductArray.toArray(), 9));
					}
					if (apifailedProductList.size() > 0) {
						newcriteria =  DBUtil.andCriteria(newcriteria,new Criteria(Column.getColumn("ADSTechnicianVsProducts", "PRODUCT_ID"), apifailedProductList.toArray(), 9));
					}
					
					if(productArray != null) {
						newcriteria = DBUtil.andCriteria(newcriteria,new Criteria(Column.getColumn("ADSTechnicianVsProducts", "PRODUCT_ID"), JSONUtil.toLongArray(productArray), 8));
					}
					
					criteria = criteria == null ? newcriteria : DBUtil.orCriteria(criteria, newcriteria);
				}
				
				// The user's delegation cache is cleared whichever branch was taken.
				TechnicianUtil.clearDelegationCache(AuthUtil.getUserId(userName, domainName));
			}
			
			if(userListCriteria != null) {
				userListCriteria = DBUtil.andCriteria(userListCriteria,domainCriteria);
				if(aaauserCriteria == null) {
					aaauserCriteria = userListCriteria;
				} else {
					aaauserCriteria = DBUtil.orCriteria(aaauserCriteria, userListCriteria);
				}
			}
		}

		// The mapping delete runs only if at least one user went through the mapping-only branch.
		if(!isdeleteAllMapping) {
			deleteQuery.setCriteria(criteria);
			CommonUtil.getPersistence().delete(deleteQuery);
		}
		// Full deletion joins AaaLogin and matches name and domain, together with any direct user
		// IDs. Two-factor enrollments are removed before the user rows, and the IDs are then
		// dropped from the admin list.
		if(aaauserCriteria != null && deleteParentUser) {
			deleteQuery = new DeleteQueryImpl("AaaUser");
			deleteQuery.addJoin(new Join("AaaUser", "AaaLogin", new String[] {"USER_ID"}, new String[] {"USER_ID"}, 2));
			if(parentProductUserCriteria != null) {
				aaauserCriteria = DBUtil.orCriteria(aaauserCriteria, parentProductUserCriteria);
			}
			deleteQuery.setCriteria(aaauserCriteria);
			criteria = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userIDList, 8);
			criteria = DBUtil.orCriteria(criteria, aaauserCriteria);
			ADSTwoFactorHandler.deleteUserEnrollment(criteria);
			CommonUtil.getPersistence().delete(deleteQuery);
			TechnicianUtil.removeAdminUserIdFromList(userIDList);
		} else if(parentProductUserCriteria != null) {
			criteria = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userIDList, 8);
			ADSTwoFactorHandler.deleteUserEnrollment(criteria);
			CommonUtil.getPersistence().delete(parentProductUserCriteria);
			TechnicianUtil.removeAdminUserIdFromList(userIDList);
		}
	}

	/**
	 * Clears everything tied to one product. The technician, role and delegation mappings are
	 * deleted first, so the joins below find delegations and component roles with no product row
	 * left (a null PRODUCT_ID) and delete them. Errors are logged, not rethrown.
	 */
	public static void deleteCentralisedTechnicianDetails(Long productId)
	{
		try
		{
			CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("ADSTechnicianVsProducts", "PRODUCT_ID"), productId, 0));
			CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("ADSComponentRolesVsProducts", "PRODUCT_ID"), productId, 0));
			CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("ADSTechnicianDelegationVsProducts", "PRODUCT_ID"), productId, 0));
			
			DeleteQuery deleteQuery = new DeleteQueryImpl("ADSTechnicianDelegations");
			deleteQuery.addJoin(new Join("ADSTechnicianDelegations", "ADSTechnicianDelegationVsProducts", new String[] {"DELEGATION_ID"}, new String[] {"DELEGATION_ID"}, 1));
			Criteria productCriteria = new Criteria(Column.getColumn("ADSTechnicianDelegationVsProducts", "PRODUCT_ID"), null, 0);
			deleteQuery.setCriteria(productCriteria);
			CommonUtil.getPersistence().delete(deleteQuery);
			
			deleteQuery = new DeleteQueryImpl("ADSComponentRoles");
			deleteQuery.addJoin(new Join("ADSComponentRoles", "ADSComponentRolesVsProducts", new String[] {"COMPONENT_ROLE_ID"}, new String[] {"COMPONENT_ROLE_ID"}, 1));
			productCriteria = new Criteria(Column.getColumn("ADSComponentRolesVsProducts", "PRODUCT_ID"), null, 0);
			deleteQuery.setCriteria(productCriteria);
			CommonUtil.getPersistence().delete(deleteQuery);
			TechnicianUtil.clearDelegationCache();
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception occured while deleting centralised technician details from db", e);
		}
	}
}
