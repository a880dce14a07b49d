/*
 * Sends centralized technician add, update and delete requests to each product component and then
 * turns each product's reply into failure lists and per-user error rows. updateTechnicianDetails
 * builds a Properties request per product through constructbulkTechnicianApi or
 * constructTechnicianApi, both of which call constructApi. It hands each request to
 * CentralisedTechnicianComponentsAPIAdapter with the supplied executor and the shared
 * productResponseDetails object. It then shuts the executor down, waits, and runs
 * handleComponentResponseDetails. That step fills failedProductsList and errorResponse and removes
 * failed products from productDelegationDetails. The getters therefore give complete results only
 * after updateTechnicianDetails has returned.
 */
package com.calvodex.ads.fw.onpremise.delegation;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.onpremise.delegation.util.CentralizedTechnicianGroupUtil;
import com.calvodex.ads.fw.onpremise.delegation.util.TechnicianUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CentralizedTechnicianComponentsHandler
{
	private static Logger logger = Logger.getLogger(CentralizedTechnicianComponentsHandler.class.getName());
    /**
     * Maps the operation keywords used in the request to the API names passed to the adapter; an
     * operation missing from this map yields a null API name.
     */
    private static HashMap<String,String> apiNames = new HashMap<>();
    private ExecutorService executorService=null;
    private ADSResourceBundle adsResourceBundle = null;
    /**
     * Handed to the adapter on every call; handleComponentResponseDetails later reads it as
     * product name mapped to an object holding a RESPONSE object.
     */
    private JSONObject productResponseDetails = new JSONObject();
    /**
     * Holds "ROWS", a raw HashMap of user name to (product display name to message), plus an
     * "HDT014" flag set to true when that error code is seen.
     */
    private JSONObject errorResponse = new JSONObject();
    /**
     * Products whose whole request failed or whose response handling threw; being a set, a product
     * is counted once however many times it fails.
     */
    private HashSet<Long> failedProductsList = new HashSet<Long>();
    
    TechnicianProperties technicianProperties=null;
    /**
     * Keyed by product id; failed products are removed from it, and every use checks it for null
     * first.
     */
    HashMap productDelegationDetails=null;
    /**
     * Products for which a DELETE request was queued, in either the single or the bulk path.
     */
    Set<Long> deletedProducts=new HashSet<>();


    static
    {
        apiNames.put("ENABLE_DISABLE_OPERATION", "ENABLE_DISABLE_CENTRALISED_TECHNICIAN");
        apiNames.put("ADD", "ADD_CENTRALISED_TECHNICIAN");
        apiNames.put("UPDATE", "UPDATE_CENTRALISED_TECHNICIAN");
        apiNames.put("DELETE", "DELETE_CENTRALISED_TECHNICIAN");
    }

    /**
     * Returns the live object, so callers see, and can alter, the same rows this handler writes.
     */
    public JSONObject getErrorResponse(){
        return this.errorResponse;
    }
    
    public JSONObject getProductResponseDetails(){
        return this.productResponseDetails;
    }
    /**
     * Returns a new list, so changes to it do not affect the handler; the order follows HashSet
     * iteration and is not fixed.
     */
    public List<Long> getFailedProductsList(){
        return new ArrayList<Long>(this.failedProductsList);
    }

    public CentralizedTechnicianComponentsHandler(ExecutorService executorService, ADSResourceBundle adsResourceBundle, TechnicianProperties technicianProperties,HashMap productDelegationDetails)
    {
        this.executorService  = executorService;
        this.adsResourceBundle = adsResourceBundle;
        this.technicianProperties = technicianProperties;
        this.productDelegationDetails=productDelegationDetails;

    }

    /**
     * Synchronized, so two calls on the same instance run one after the other. The bulk path
     * compares each technician's stored products with the request and issues ADD, UPDATE and
     * DELETE calls. The single path sends each entry's own OPERATION. The executor is shut down at
     * the end, and response handling runs only after that.
     */
    public synchronized void updateTechnicianDetails() throws Exception
    {
    	boolean isBulkEdit=technicianProperties.isBulkEdit();
    	Map<Long,Set<Long>> technicianVsProductList=new HashMap<>();
   		Set<Long> productIds=new HashSet<>();
    	if(isBulkEdit)
    	{
    		// Only bulk edit reads the existing technician-to-product assignments from the
    		// database.
    		technicianVsProductList=getTechnicianVsProductList();
    	}
        JSONArray productTechnicianDetails = this.technicianProperties.getComponentDelegationDetails();
        for (int i=0;i<productTechnicianDetails.length();i++){
        	JSONObject details = productTechnicianDetails.getJSONObject(i);
			Long productId = details.getLong("PRODUCT_ID");
			// Collects every product in the request; bulk mode later subtracts this set from each
			// technician's stored products to find the products to delete from.
			productIds.add(productId);
			String productName = details.getString("PRODUCT_NAME");
			// An entry without OPERATION is treated as UPDATE.
			String operation = details.optString("OPERATION", "UPDATE");
        	if(isBulkEdit)
        	{
        		// In bulk mode the entry's OPERATION is ignored. Each product gets an ADD for
        		// technicians not yet on it and an UPDATE for those already on it. Either call is
        		// skipped when its technician set is empty. Example: A already has product 5 and B
        		// does not, so for product 5 B is added and A is updated.
        		operation="ADD";
        		Properties apiProperties=constructbulkTechnicianApi(details, technicianVsProductList, operation);
        		if(apiProperties!=null)
				CentralisedTechnicianComponentsAPIAdapter.getInstance().handleTechnicianApi(executorService, productId, productName, apiProperties, apiNames.get(operation), productResponseDetails,technicianProperties);
        		operation="UPDATE";
        		apiProperties=constructbulkTechnicianApi(details, technicianVsProductList, operation);
        		if(apiProperties!=null)
				CentralisedTechnicianComponentsAPIAdapter.getInstance().handleTechnicianApi(executorService, productId, productName, apiProperties, apiNames.get(operation), productResponseDetails,technicianProperties);

        	}
        	else
        	{
				Properties apiProperties = new Properties();
				if(operation.equals("DELETE")){
                    // DELETE sends only the URL-encoded technician list, with no roles or
                    // delegations, and records the product as deleted.
                    apiProperties.put("userDetails", URLEncoder.encode(technicianProperties.getTechnicianDetailsInJSON().toString()));
                    deletedProducts.add(productId);
                }
				else{
                    apiProperties = constructTechnicianApi(details);
                }
				CentralisedTechnicianComponentsAPIAdapter.getInstance().handleTechnicianApi(executorService, productId, productName, apiProperties, apiNames.get(operation), productResponseDetails,technicianProperties);
        	}
        }
        // After every requested product is handled, bulk mode removes technicians from products
        // they hold that are not in this request.
        if(isBulkEdit)
        {
        	Map<Long,Set<TechnicianProperties.IndividualTechnicianProperties>> productVsTechnicianMap=new HashMap<>();
        	for(TechnicianProperties.IndividualTechnicianProperties technicianDetail : technicianProperties.getTechnicianDetails())
        	{
        		Set<Long> productList=technicianVsProductList.get(technicianDetail.getUserID());
        		// Removes products in place from the set stored in the local map. Example: A holds
        		// {1,2,3} and the request covers {1,2}, which leaves {3}, so A is deleted from
        		// product 3.
        		productList.removeAll(productIds);
        		for(Long product : productList)
        		{
        		    deletedProducts.add(product);
        			if(!productVsTechnicianMap.containsKey(product))
        			{
        				productVsTechnicianMap.put(product, new HashSet<>());
        			}
        			Set<TechnicianProperties.IndividualTechnicianProperties> technicianSet=productVsTechnicianMap.get(product);
        			technicianSet.add(technicianDetail);
        		}
        	}
        	// Sends one DELETE per product, listing every technician leaving it. The product name
        	// is looked up by id because such products have no request entry.
        	for(Map.Entry<Long, Set<TechnicianProperties.IndividualTechnicianProperties>> productVsTechnicianEntry : productVsTechnicianMap.entrySet())
        	{
        		Properties apiProperties=new Properties();
        		apiProperties.put("userDetails", URLEncoder.encode(getFormattedTechnicianDetails(productVsTechnicianEntry.getValue()).toString()));
        		CentralisedTechnicianComponentsAPIAdapter.getInstance().handleTechnicianApi(executorService, productVsTechnicianEntry.getKey(), CommonUtil.getProductName(productVsTechnicianEntry.getKey()), apiProperties, apiNames.get("DELETE"), productResponseDetails,technicianProperties);
        	}
        }
        // shutdown stops new submissions, then the wait lasts at most 300000 ms, five minutes. The
        // boolean from awaitTermination is not read, so processing goes on after the limit either
        // way.
        this.executorService.shutdown();
        this.executorService.awaitTermination(300000, TimeUnit.MILLISECONDS);
        
        // Runs after the wait so that productResponseDetails holds whatever replies arrived in
        // time.
        handleComponentResponseDetails();
    }

	/**
	 * Returns the live set, not a copy.
	 */
	public Set<Long> getDeletedProducts() {
		return deletedProducts;
	}

	/**
	 * Fills the fields shared by all requests, then picks the technicians whose stored products do
	 * or do not include this product. It expects every technician's user id to have an entry in
	 * the map; getTechnicianVsProductList puts one for each user id, empty if none. Returns null
	 * when no technician qualifies, which the caller uses to skip the call.
	 */
	private Properties constructbulkTechnicianApi(JSONObject componentDetails, Map<Long,Set<Long>> technicianVsProductList, String operation) throws Exception{
        Properties apiProperties = new Properties();
        constructApi(componentDetails, apiProperties);
        Long productId = componentDetails.getLong("PRODUCT_ID");
     	Set<TechnicianProperties.IndividualTechnicianProperties> technicianDetailsSet=new HashSet<>();
		switch(operation)
		{
			case "ADD" :
        		for(TechnicianProperties.IndividualTechnicianProperties technicianDetail : technicianProperties.getTechnicianDetails())
        		{
        			if(!technicianVsProductList.get(technicianDetail.getUserID()).contains(productId))
        			{
        				technicianDetailsSet.add(technicianDetail);
        			}
        		}
        		break;
			case "UPDATE" :
        		for(TechnicianProperties.IndividualTechnicianProperties technicianDetail : technicianProperties.getTechnicianDetails())
        		{
        			if(technicianVsProductList.get(technicianDetail.getUserID()).contains(productId))
        			{
        				technicianDetailsSet.add(technicianDetail);
        			}
        		}
        		break;
            default:
                break;
		}
		JSONArray technicianDetails=getFormattedTechnicianDetails(technicianDetailsSet);
		if(technicianDetails.length()==0)
		{
			return null;
		}
		apiProperties.put("userDetails", URLEncoder.encode(technicianDetails.toString()));
        return apiProperties;
    }
	
    /**
     * Sends the full technician list in JSON form along with the shared role and delegation
     * fields.
     */
    private Properties constructTechnicianApi(JSONObject componentDetails) throws Exception
    {
        Properties apiProperties = new Properties();
        JSONArray technicianDetails = technicianProperties.getTechnicianDetailsInJSON();
        constructApi(componentDetails, apiProperties);
        apiProperties.put("userDetails", URLEncoder.encode(technicianDetails.toString()));
        return apiProperties;
    }
    
    /**
     * Writes delegations, role names, locale, optional password and email, and the acting user's
     * identity into apiProperties. The JSON values are URL-encoded; locale is stored as returned
     * by the resource bundle.
     */
    private void constructApi(JSONObject componentDetails, Properties apiProperties) throws Exception{
        JSONObject roleDetails = componentDetails.getJSONObject("roles");
        Long productId = componentDetails.getLong("PRODUCT_ID");
        JSONObject delegationDetails = componentDetails.getJSONObject("delegations");
        Iterator roleIterator = roleDetails.keys();
        HashSet<String> userNames = new HashSet<String>();
        JSONArray roleNames = new JSONArray();
        boolean isSelectAllDelegation = TechnicianUtil.isSelectAllDelegationTypeProduct(productId) && componentDetails.optBoolean("IS_ALL_DELEGATION_SELECTED");
        String roleForAllDelegation = TechnicianUtil.getAllDelegationRoleName(productId);
        while (roleIterator.hasNext())
        {
            // Only the role names are kept; the ids used as keys are dropped.
            String id = (String) roleIterator.next();
            String roleName=(String) roleDetails.get(id);
            roleNames.put(roleName);
        }

        apiProperties.put("delegations", URLEncoder.encode(delegationDetails.toString()));
        apiProperties.put("roles", URLEncoder.encode(roleNames.toString()));
        apiProperties.put("locale", this.adsResourceBundle.getLocale());
        // A password is sent only when there are no AD users and a password is set.
        if(!technicianProperties.hasADUsers() && technicianProperties.getPassword()!=null){
            apiProperties.put("PASSWORD", URLEncoder.encode(technicianProperties.getPassword()));
        }
        
        if(technicianProperties.getEmailId()!=null){
            apiProperties.put("emailId", URLEncoder.encode(technicianProperties.getEmailId()));
        }
        
        // With no logged-in credential, the request is sent as the user who created the group
        // technician, found from the OBJECT_GUID of the first group entry. This requires that list
        // to be non-empty.
        Credential userCredential = AuthUtil.getUserCredential();
        if(userCredential == null)
        {
            Long createdBy = CentralizedTechnicianGroupUtil.getCreatedUserId(technicianProperties.getGroupTechnicianId().get(0).getProperty("OBJECT_GUID"));
            Properties userProperties = CommonUtil.getLoginProperties(createdBy, "USER_ID");
            String domainName = userProperties.getProperty("DOMAINNAME");
            String customDomainName = CommonUtil.getProductParamValue(productId, "CUSTOM_PRODUCT_AUTHENTICATION");
            // The application's own domain is replaced by the product's custom authentication
            // domain when the product has one configured.
            if(domainName.equals(CommonUtil.getApplicationDomainName()) && customDomainName != null)
            {
                domainName = customDomainName;
            }
            apiProperties.put("userName", URLEncoder.encode(userProperties.getProperty("NAME")));
            apiProperties.put("domainName", URLEncoder.encode(domainName));
            apiProperties.put("serviceName", URLEncoder.encode("System"));
            // Compares the stored DOMAINNAME, not the possibly replaced domainName, so a
            // substituted domain still counts as a product user.
            apiProperties.put("isProductUser", userProperties.getProperty("DOMAINNAME").equals(CommonUtil.getApplicationDomainName()) ? "true" : "false");
        }
        else
        {
            // With a logged-in credential, only domainName is added, and only when it was replaced
            // by the custom domain; no userName or serviceName is set here.
            String domainName = userCredential.getDomainName();
            String customDomainName = CommonUtil.getProductParamValue(productId, "CUSTOM_PRODUCT_AUTHENTICATION");
            if(domainName.equals(CommonUtil.getApplicationDomainName()) && customDomainName != null)
            {
                domainName = customDomainName;
                apiProperties.put("domainName", URLEncoder.encode(domainName));
            }
        }
    }

    /**
     * Sorts each product's RESPONSE into one of three cases: total failure, success, or per-user
     * failures. A product's failure or exception is recorded without stopping the loop over the
     * other products.
     */
    private void handleComponentResponseDetails(){
        Iterator<String> productIterator = this.productResponseDetails.keys();
        while (productIterator.hasNext()){
            String productName = productIterator.next();
            Long productId = CommonUtil.getProductId(productName);
            JSONObject productResponse = this.productResponseDetails.getJSONObject(productName).getJSONObject("RESPONSE");
            try {
                // && binds tighter than ||, so this reads: empty OR ((has ERROR_CODE OR no
                // MESSAGE) AND STATUS not SUCCESS). Example: {"ERROR_CODE":"X","MESSAGE":"m"}
                // counts as failure, while {"STATUS":"SUCCESS"} without MESSAGE does not.
                if (productResponse.isEmpty() || (productResponse.has("ERROR_CODE") || !productResponse.has("MESSAGE")) && !productResponse.optString("STATUS").equals("SUCCESS")) { /* connection failure , include all users error messages*/
                    this.failedProductsList.add(productId);
                    if(this.productDelegationDetails != null){
                        this.productDelegationDetails.remove(productId);
                    }
                    // An empty reply keeps the generic connection error; otherwise the reply's
                    // message is translated, with the code defaulting to HDT003.
                    String errorMessage = this.adsResourceBundle.getString("ads.centralised_technician.connection_error");
                    if(!productResponse.isEmpty()){
                        String errorCode = productResponse.optString("ERROR_CODE", "HDT003");
                        errorMessage = productResponse.optString("MESSAGE", null);
                        errorMessage = TechnicianUtil.getErrorMessage(errorCode, errorMessage, this.adsResourceBundle);
                    }
                    JSONArray userList = this.technicianProperties.getTechnicianDetailsInJSON();
                    String userName = this.adsResourceBundle.getString("ads.centralised_technician.error.all_technician_message");
                    // Names the technician only when there is exactly one domain with exactly one
                    // user; otherwise the row uses the generic all-technicians label.
                    if(userList.length() == 1 && userList.getJSONObject(0).getJSONArray("userList").length() == 1){
                            userName = userList.getJSONObject(0).getJSONArray("userList").getString(0);
                    }
                    setErrorResponse(CommonUtil.getProductDisplayName(productId), userName, errorMessage);
                }
                else if(productResponse.has("STATUS") && productResponse.optString("STATUS").equals("SUCCESS")) { /* SUCCESS*/

                }
                else if (productResponse.has("MESSAGE") && !productResponse.optString("STATUS").equals("SUCCESS") && productResponse.has("MESSAGE")){   /* add user error messages*/
                    // MESSAGE here is an array of per-domain objects, each with its own MESSAGE
                    // array of per-user failures.
                    JSONArray ErrorMessageArray = productResponse.optJSONArray("MESSAGE");
                    for (int k=0;k<ErrorMessageArray.length();k++){
                        JSONObject errorJSON = ErrorMessageArray.getJSONObject(k);
                        String domainName = errorJSON.optString("domainName");
                        JSONArray userErrorMessageArray = errorJSON.optJSONArray("MESSAGE");
                        // Failures are recorded on the technician JSON entry whose domainName
                        // matches this domain object.
                        JSONObject userDetails = JSONUtil.getJSONObject(this.technicianProperties.getTechnicianDetailsInJSON(), "domainName", domainName);
                        JSONArray failedUserDetailsArray = userDetails.optJSONArray("failedUserDetails");
                        JSONArray failedproductDetailsArray = new JSONArray();
                        HashSet failedProductsTempList;

                        // The failedUserDetails array is created once per domain entry and then
                        // reused by later products.
                        if(failedUserDetailsArray == null){
                            failedUserDetailsArray = new JSONArray();
                            userDetails.put("failedUserDetails", failedUserDetailsArray);
                        }

                        for (int i=0;i<userErrorMessageArray.length();i++){
                            JSONObject userJSON = userErrorMessageArray.getJSONObject(i);
                            JSONObject failedUserObject = new JSONObject();
                            String userName = userJSON.optString("userName");
                            // Looks up a record this user may have from an earlier product, so one
                            // record per user gathers every product the user failed on.
                            failedUserObject = JSONUtil.getJSONObject(failedUserDetailsArray,"userName", userName);
                            if(failedUserObject  == null){
                                failedUserObject = new JSONObject();
                                failedUserObject.put("userName", userName);
                                // The details array starts empty; failure statuses for
                                // this user are appended to it below. For an existing user, the
                                // array and product set already stored on the record are reused.
                                failedproductDetailsArray = new JSONArray();
                                failedUserObject.put("details",failedproductDetailsArray);
                                failedProductsTempList = new HashSet();
                                failedProductsTempList.add(productId);
                                failedUserObject.put("failedProductList", (Object) failedProductsTempList);
                                failedUserDetailsArray.put(failedUserObject);
                            }else{
                                failedproductDetailsArray = failedUserObject.optJSONArray("details");
                                // The product set is taken from the existing record, and the
                                // current productId is added to it here.
                                failedProductsTempList = (HashSet) failedUserObject.opt("failedProductList");
                                failedProductsTempList.add(productId);
                            }
                            // Hands the user's updated failed-product set to technicianProperties
                            // after each failure.
                            this.technicianProperties.setFailedProductList(userName, domainName, failedProductsTempList);
                            JSONObject failureStatus = new JSONObject();
                            failureStatus.put("PRODUCT_ID", productId);
                            failureStatus.put("MESSAGE", userJSON.optString("MESSAGE"));
                            String errorCode = userJSON.optString("ERROR_CODE","HDT003");
                            String errorMessage = userJSON.optString("MESSAGE", null);
                            // HDT014 also sets a top-level flag in errorResponse besides the
                            // normal error row.
                            if(errorCode.equals("HDT014")){
                                this.errorResponse.put("HDT014",true);
                            }

                            errorMessage = TechnicianUtil.getErrorMessage(errorCode, errorMessage, this.adsResourceBundle);
                            setErrorResponse(CommonUtil.getProductDisplayName(productId), userName, errorMessage);

                            failedproductDetailsArray.put(failureStatus);
                        }
                    }
                }
            }catch (Exception e){
                logger.log(Level.INFO, "Exception occured while handling component response details", e);
                this.failedProductsList.add(productId);
                if(this.productDelegationDetails != null){
                    this.productDelegationDetails.remove(productId);
                }
                setErrorResponse(CommonUtil.getProductDisplayName(productId),this.adsResourceBundle.getString("ads.centralised_technician.error.all_technician_message"),this.adsResourceBundle.getString("ads.centralised_technician.connection_error"));
            }
        }
    }

    /**
     * ROWS is stored in the JSONObject as a raw HashMap, so later calls cast it back and add to
     * it. A second message for the same user and product overwrites the first. Exceptions are
     * logged and swallowed.
     */
    private void setErrorResponse(String productName, String userName, String errorMessage){
        try{
            HashMap<String,HashMap<String, String>> errorStatusMap;
            if(this.errorResponse.has("ROWS")){
                errorStatusMap = (HashMap<String, HashMap<String, String>>) this.errorResponse.get("ROWS");
            }else{
                errorStatusMap = new HashMap<String, HashMap<String, String>>();
                this.errorResponse.put("ROWS", (Object) errorStatusMap);
            }

            if(errorStatusMap.containsKey(userName)){
                errorStatusMap.get(userName).put(productName, errorMessage);
            }else{
                HashMap map = new HashMap();
                map.put(productName, errorMessage);
                errorStatusMap.put(userName, map);
            }
        }catch(Exception e){
            logger.log(Level.INFO, "Exception occured while setting error message", e);
        }
    }

    /**
     * Runs one query over ADSTechnicianVsProducts with criteria on USER_ID built from all user
     * ids, then groups the rows by user in memory. Every user id gets an entry, an empty set when
     * it has no rows.
     */
    private Map<Long,Set<Long>> getTechnicianVsProductList() throws DataAccessException
    {
    	Map<Long,Set<Long>> technicianVsProductList = new HashMap<>();
    	ArrayList<Long> userIds=this.technicianProperties.getUserIds();
    	SelectQuery query=new SelectQueryImpl(Table.getTable("ADSTechnicianVsProducts"));
    	query.setCriteria(new Criteria(Column.getColumn("ADSTechnicianVsProducts", "USER_ID"), userIds.toArray(), 8));
    	query.addSelectColumn(Column.getColumn(null, "*"));
    	DataObject dataObject=CommonUtil.getPersistence().get(query);
    	for(Long userId : userIds)
    	{
    		Iterator iterator=dataObject.getRows("ADSTechnicianVsProducts", new Criteria(Column.getColumn("ADSTechnicianVsProducts", "USER_ID"), userId, 0));
    		Set<Long> userIdVsProduct = new HashSet<>();
    		while(iterator.hasNext())
    		{
    			Row row=(Row) iterator.next();
    			userIdVsProduct.add((Long) row.get("PRODUCT_ID"));
    		}
    		technicianVsProductList.put(userId,userIdVsProduct);
    	}
    	
    	return technicianVsProductList;
    }
    
    /**
     * Groups technician names by domain, renaming the application's own domain to
     * PRODUCT_AUTHENTICATION. Example: A and B in corp and C in the application domain give
     * [{domainName:corp,userList:[A,B]},{domainName:PRODUCT_AUTHENTICATION,userList:[C]}]. Order
     * follows set iteration. An empty set gives an empty array.
     */
    public static JSONArray getFormattedTechnicianDetails(Set<TechnicianProperties.IndividualTechnicianProperties> technicianDetails)
    {
    	JSONArray technicians=new JSONArray();
    	for(TechnicianProperties.IndividualTechnicianProperties individualTechnicianProperties : technicianDetails)
    	{
    		JSONObject techniciansJSONObject = new JSONObject();
    		String domainName=individualTechnicianProperties.getDomainName();
    		domainName=CommonUtil.getApplicationDomainName().equals(domainName) ? "PRODUCT_AUTHENTICATION" : domainName;
    		boolean isDomainAvailable=false;
    		// Scans the domains already added; on a match the name joins that domain's list,
    		// otherwise a new domain entry is added.
    		for(int i=0;i<technicians.length();i++)
    		{
    			JSONObject techniciansJSONObjectInternal=technicians.getJSONObject(i);
    			if(techniciansJSONObjectInternal.getString("domainName").equals(domainName))
    			{
    				isDomainAvailable=true;
    				JSONArray userList = techniciansJSONObjectInternal.getJSONArray("userList");
    				userList.put(individualTechnicianProperties.getTechnicianName());
    				break;
    			}
    		}
    		if(!isDomainAvailable)
    		{
    			techniciansJSONObject.put("domainName", domainName);
    			JSONArray userList = new JSONArray();
    			userList.put(individualTechnicianProperties.getTechnicianName());
    			techniciansJSONObject.put("userList", userList);
    			technicians.put(techniciansJSONObject);
    		}
    	}
    	return technicians;
    }
}
