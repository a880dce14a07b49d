package com.calvodex.ads.fw.version;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.api.RestAPIErrorHandlerImpl;
import com.calvodex.ads.fw.api.RestAPIUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.common.util.StringUtil;
import com.calvodex.ads.fw.onpremise.mssp.util.OnPremMSSPUtil;
import com.calvodex.ads.fw.util.ADSErrorHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.StrUtil;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Utility to check the version compatibility with external products.
 * Different API can be called from this class
 * * <ul>
 * <li>{@link #isVersionCompatible(Long)}</li>
 * <li>{@link #isVersionCompatible(Long, StringBuilder)}</li>
 * <li>{@link #isVersionCompatible(Long, StringBuilder, Properties)}</li>
 * <li>{@link #isVersionCompatible(Long, JSONObject)}</li>
 * <li>{@link #isVersionCompatible(Long, StringBuilder, Properties, boolean)}</li>
 * <li>{@link #getProductVersion(Long)}</li>
 * <li>{@link #getProductVersion(Long, StringBuilder)}</li>
 * <li>{@link #getProductVersion(Long, StringBuilder, Properties)}</li>
 * <li>{@link #getProductVersion(Long, StringBuilder, Properties, boolean)}</li>
 * <li>{@link #getCachedProductVersion(Long)}</li>
 * <li>{@link #resetCachedProductVersion(Long)}</li>
 * <li>{@link #isVersionCompatibleForFeature(Long, String)}</li>
 * </ul>
 */
public class VersionManager {

	private static Logger out = Logger.getLogger("ADSLogger");
    /**
     * Plain HashMap with no locking, shared by every caller of the cache methods.
     */
    private static HashMap<Long,JSONObject> productVersionDetails = new HashMap<Long,JSONObject>();
	/**
	 * To check the compatible version of given productId.
	 * @param productId - Base product Id.
	 * @return true if the product is compatible
	 * @throws Exception If url is empty, parsing issue while getting the version infor,
	 * product version not added to ADS version support.
	 */
	public static boolean isVersionCompatible(Long productId) throws Exception {
		boolean isVersionCompatible = false;
		try {
			StringBuilder url = getAPIURL(productId);
			// The URL comes from the stored protocol, host, port and context; an unknown product
			// gives an empty URL, which then fails later.
			isVersionCompatible = isVersionCompatible(productId,url);
		} catch (Exception e) {
			throw e;
		}
		return isVersionCompatible;
	}

	public static boolean isVersionCompatibleForFeature(Long productId, String feature){
		boolean isVersionCompatible = false;
		try{
			// Unlike the other overloads this never throws; any failure, including a missing
			// feature version, gives false.
			JSONObject versionDetails = getProductVersion(productId);
			isVersionCompatible = isVersionCompatible(productId, versionDetails);
			Long fVersion = CommonUtil.getSupportedVersion(productId, feature);
			// The product must pass the general check and also have a build number at least as
			// high as the one the feature needs.
			isVersionCompatible = isVersionCompatible && (fVersion <= versionDetails.getLong("BUILD_NUMBER"));
		}catch(Exception e){
			out.log(Level.INFO, "Exception while checking version compatibility", e);}
		return isVersionCompatible;
	}

	public static boolean isVersionCompatible(Long productId, StringBuilder url, Properties properties) throws Exception {
		return isVersionCompatible(productId, url, properties, false);
	}

	/**
	 * To check the compatible version of base product based on given build number. To get more details
	 * refer {@link #getProductVersion(Long, StringBuilder, Properties)}.
	 * @param productId - Base product Id.
	 * @param url - base product url. Refer getProductVersion API
	 * @param properties - for credentials. Refer getProductVersion API
	 * @param formatDomainUserName - to format the user name given. Refer getProductVersion API
	 * @return true if the product is compatible
	 * @throws Exception
	 */
	public static boolean isVersionCompatible(Long productId ,StringBuilder url, Properties properties, boolean formatDomainUserName) throws Exception {
		JSONObject versionDetails = new JSONObject();
		try {
			versionDetails = VersionManager.getProductVersion(productId,url, properties,formatDomainUserName);
			out.log(Level.INFO, "Inside the isVersionCompatible(Long productId,StringBuilder url) method. Version Details are " + versionDetails);
			if(versionDetails == null) {
				throw (new Exception(VersionManagerErrorHandler.getErrorObject("00000300").toString()));
			}
			// The boolean result is ignored; an incompatible version shows up only as a thrown
			// exception, so this method returns true or throws.
			isVersionCompatible(productId,versionDetails);
		} catch (Exception e) {
			throw e;
		}
		return true;
	}

	/**
	 * To check the given version is supported or not.
	 * @param productId base product id
	 * @param versionDetails product details like product name, build number
	 * @return true if the product is compatible
	 * @throws Exception
	 */
	public static boolean isVersionCompatible(Long productId ,JSONObject versionDetails) throws Exception {
		String productName = versionDetails.optString("PRODUCT_NAME",null);
		Long buildNo = versionDetails.getLong("BUILD_NUMBER");
		// MSSP passes an org-domain ID, so it is mapped to the base product ID before the lookup.
		if(CommonUtil.isMSSP()){ // In MSSP we get only the org domain product ID. For comparison values base product id is used. So get the base product id.
			productId = OnPremMSSPUtil.getProductId(productId);
		}
		Criteria c = new Criteria(Column.getColumn("ADSProductVersions", "PRODUCT_ID"), productId, QueryConstants.EQUAL);
		DataObject dO = CommonUtil.getCachedPersistence().get("ADSProductVersions",c);//Cachable.
		Row apiRow = dO.getRow("ADSProductVersions");
		Long minBuild = (Long)apiRow.get("MIN_BUILD_NUMBER");
		Long maxBuild = (Long)apiRow.get("MAX_BUILD_NUMBER");
		String integratedProduct =  CommonUtil.getProductName(String.valueOf(productId));
		// A product-name mismatch is checked before the build range; a missing PRODUCT_NAME gives
		// null and always fails here.
		if(!integratedProduct.equalsIgnoreCase(productName)){
			throw(new Exception(VersionManagerErrorHandler.getErrorObject("00000400").toString()));
		}
		else if(buildNo<minBuild){
			throw(new Exception(VersionManagerErrorHandler.getErrorObject("00000100").toString()));
		}
		// We are not throwing any exception here.
		else if(maxBuild!=-1 && buildNo>maxBuild){
			// Don't throw, just log it here.
			out.log(Level.INFO,"BuildNo exceeds the max build number buildNo : "+buildNo+" MaxbuildNo : "+maxBuild);
		}
		return true;
	}
	
	/**
	 * To check the compatible version of given base product.
	 * @param productId - Base product Id.
	 * @param url - Base product url.
	 * @return true if the product is compatible
	 * @throws Exception If url is empty, parsing issue while getting the version infor,
	 * product version not added to ADS version support.
	 */
	
	public static boolean isVersionCompatible(Long productId ,StringBuilder url) throws Exception {
		return isVersionCompatible(productId, url, null);
	}

	public static void resetCachedProductVersion(Long productId) {
		if(productId != null){
			productVersionDetails.remove(productId);
		} else {
			productVersionDetails.clear();
		}
	}

	/**
	 * A null ID is cached under the null key like any other ID.
	 */
	public static JSONObject getCachedProductVersion(Long productId){

		JSONObject versionDetails = new JSONObject();
		try{
			if(productVersionDetails.containsKey(productId)){
				return productVersionDetails.get(productId);
			}
			// On failure an empty JSONObject is returned and nothing is cached, so the next call
			// tries the fetch again.
			versionDetails = VersionManager.getProductVersion(productId);
			productVersionDetails.put(productId, versionDetails);
		}catch(Exception e){
			out.log(Level.SEVERE, "Exception in getProductVersion", e);
		}
		return versionDetails;
	}
	
	/**
	 * To get the version details of base product. Inside this base product's productId and 
	 * other details from DB and it will call its respective API to get the version details.
	 * To know more details refer getProductVersion API. 
	 * @param productId base product id
	 * @return JSONObject with version details
	 * @throws Exception
	 */
	public static JSONObject getProductVersion(Long productId) throws Exception {
		JSONObject versionDetails = new JSONObject();
		try {
			StringBuilder url = getAPIURL(productId);
			versionDetails = VersionManager.getProductVersion(productId,url);
		} catch (Exception e) {
			out.log(Level.SEVERE, "Exception in getProductVersion", e);
			throw new Exception(VersionManagerErrorHandler.getErrorObject("00000300").toString(),e);
		}
		return versionDetails;
	}

	public static JSONObject getProductVersion(Long productId, StringBuilder url, Properties properties) throws Exception {
		return getProductVersion(productId, url, properties, false);
	}

	/**
	 * To get the version details based on url and credentials. For server which is configured with
	 * LDAP/RADIUS, authentication message will be different. Since our product's products will get normal
	 * authentication exception. So local and LDAP user formatting is required. To know more please refer
	 * {@link AuthUtil#getUserCredential()}. For formatting {@link com.calvodex.ads.fw.util.StrUtil} class is used.
	 * @param productId base product id.
	 * @param url base product's url
	 * @param properties for user credentials.
	 * @param formatDomainUserName to check the user format is based on our product user. ADS based on domain.
	 * @return JSONObject with version details like product name, build number and other supported details.
	 * @throws Exception on product version issue, authentication issue, authorization issue and other related issue.
	 */
	public static JSONObject getProductVersion(Long productId, StringBuilder url, Properties properties, boolean formatDomainUserName) throws Exception {
		JSONObject versionDetails = null;
		try {
			Properties requestParams = new Properties();
			String apiName = null;
			boolean hasCredential = false;
			hasCredential = properties != null && !StringUtil.isNullOrEmpty(properties.getProperty("USERNAME")) && !StringUtil.isNullOrEmpty(properties.getProperty("PASSWORD"));
			// The API route is used only for an integrated product with no credentials on another
			// host; any other case uses the servlet route.
			if(CommonUtil.isProductIntegrated(productId) && !hasCredential && !CommonUtil.isSameHost(new URL(url.toString()).getHost())) {
				apiName = "GET_PRODUCT_VERSION_API";
			}
			else {
				apiName = "GET_PRODUCT_VERSION";
				if(hasCredential) {
					String userName = properties.getProperty("USERNAME");
					if(formatDomainUserName) {
						String domainName = AuthUtil.getUserCredential() != null ? AuthUtil.getUserCredential().getDomainName() : null;
						String appDN = CommonUtil.getApplicationDomainName();
						JSONObject credentials = StrUtil.parseUserCredential(domainName, userName);
						// A domain other than the application's own is sent as a domain user; the
						// application domain means a product user.
						if (!credentials.optString("domainName").equalsIgnoreCase(appDN)) {
							requestParams.put("domainName", credentials.get("domainName"));
							requestParams.put("isProductUser", false); // No I18N
							requestParams.put("USERNAME", credentials.get("loginName"));
						} else {
							requestParams.put("USERNAME", credentials.get("loginName"));
							requestParams.put("isProductUser", true); // No I18N
						}
						requestParams.put("method", "POST");
					}
					else {
						requestParams.put("USERNAME", userName);
					}
					requestParams.put("PASSWORD", properties.getProperty("PASSWORD"));
				}
			}
			try {
				// The URL is copied because getVersionDetails appends the API path to the builder
				// it gets; the fallback call below then receives the original.
				versionDetails = getVersionDetails(productId, new StringBuilder(url),apiName, requestParams, formatDomainUserName);
			}
			catch(Exception e) {
				out.log(Level.INFO, "Exception in getVersionDetails using"+apiName);
			}
			// Invalid credentials count as a definite answer, so no fallback is tried for them.
			boolean isInvalidCredentials = versionDetails != null ? versionDetails.optString("ERROR_CODE").equals("00003000") : false;
			if(JSONUtil.isNullOrEmpty(versionDetails) || (!versionDetails.has("BUILD_NUMBER") && !isInvalidCredentials)){ // No I18N
				out.log(Level.INFO, "Trying with old get product version servlet"+apiName);
				// Fall back to the old version servlet.
				JSONObject oldServletVersionDetails = getVersionDetails(productId,url, "GET_PRODUCT_VERSION", new Properties());
				if(oldServletVersionDetails.has("BUILD_NUMBER")) {
					versionDetails = oldServletVersionDetails;
				}
			}
			if (versionDetails == null) {
				// The message is a bare code, so the catch below maps it to a full error object.
				throw new Exception("00000300");
			}
			if(versionDetails.has("ERROR_CODE")) {
                throw new Exception(versionDetails.optString("ERROR_CODE"));
			}
		} catch (Exception e) {
			// Every error, including the ones thrown inside the try, is turned into an
			// error-object message here; a null message would throw a NullPointerException
			// instead.
			if (e.getMessage().equals("00000011")) {
				throw new Exception(new RestAPIErrorHandlerImpl().getErrorProperties("00000011").toString());
			}
			if(e.getMessage().equals("00000003")){
				throw new Exception(new RestAPIErrorHandlerImpl().getErrorProperties("00000003").toString());
			}
            if(e.getMessage().contains("servlet/GetProductVersion")) {
                throw(new Exception(VersionManagerErrorHandler.getErrorObject("00000400").toString()));
            }
			else if(e.getMessage().equals("00003000")){
				throw new Exception(ADSErrorHandler.getErrorObject("00003000").toString());
			}else if(e.getMessage().equals("00007")){
				throw new Exception(ADSErrorHandler.getErrorObject("00007").toString());
			}else if(e.getMessage().equals("00006000")){
				throw new Exception(ADSErrorHandler.getErrorObject("00006000").toString());
			}else if(e.getMessage().equals("00001000")){
				throw new Exception(ADSErrorHandler.getErrorObject("00001000").toString());
			}else if(e.getMessage().equals("00004000")){
				throw new Exception(ADSErrorHandler.getErrorObject("00004000").toString());
			}else if(e.getMessage().equals("00002000")){
				throw new Exception(ADSErrorHandler.getErrorObject("00002000").toString());
			}else if (e.getCause() instanceof SocketException || e.getCause() instanceof SocketTimeoutException) {
				throw new Exception(new RestAPIErrorHandlerImpl().getErrorProperties("00000020").toString(), e.getCause());
			}
			// Only the cause is kept, not the mapped exception itself.
			throw new Exception(VersionManagerErrorHandler.getErrorObject("00000300").toString(),e.getCause());
		}
		return versionDetails;
	}

	/**
	 * To get the version details and rederect to the servlet of the respective product.
	 * @param productId base product id
	 * @param url base product url
	 * @param apiName api name based on supported version or old servlet
	 * @param requestParams
	 * @return product version details with error code, description.
	 * @throws Exception
	 */
	private static JSONObject getVersionDetails(Long productId, StringBuilder url,String apiName, Properties requestParams) throws Exception {
		return getVersionDetails(productId, url, apiName, requestParams, false);
	}

	/**
	 * To get the version details of and auth details. 
	 * @param productId - Base product Id.
	 * @param url - url of base product.
	 * @param apiName - "GET_PRODUCT_VERSION_API" to check rest api is supported based on version. 
	 * 					"GET_PRODUCT_VERSION" to check its servlet is supported.
	 * @param requestParams - Request credentials parameter to get the details
	 * @param isServletAPI - To differentiate is  APIName is for servlet or rest api.
	 * @return JsonObject with api response values like build number if success and error code if error
	 * @throws Exception
	 */
	private static JSONObject getVersionDetails(Long productId, StringBuilder url,String apiName, Properties requestParams, boolean isServletAPI) throws Exception {
		
		Long apiId = RestAPIUtil.getAPIId(productId, apiName);
		Criteria c = new Criteria(Column.getColumn("ADSProductAPIs", "API_ID"), apiId, QueryConstants.EQUAL);
		DataObject dO = CommonUtil.getPersistence().get("ADSProductAPIs",c);
		Row row = dO.getRow("ADSProductAPIs");
		// The stored API path is appended to the caller's builder, which changes that builder in
		// place.
		url.append(row.get("API_URL"));
		RestAPI restApi = new RestAPI(productId);
		if(isServletAPI) {
			restApi.execute(url,requestParams); // For old servlet
		}
		else {
			restApi.execute(apiId,url, requestParams); //For supported version rest api
		}
		String responseText = null;
		try{
			responseText = restApi.getResponseText();
		}
		catch(Exception e) {
			// A failed response read leaves the exception message to be treated as the response
			// and stored as ERROR_CODE.
			responseText = e.getMessage();
		}
		boolean isJSON = JSONUtil.isJSONValid(responseText);
		JSONObject versionDetails;
		if(isJSON) {
			versionDetails = new JSONObject(responseText);
		}
		// A non-JSON response is kept as the error code.
		else {
			versionDetails = new JSONObject();
			versionDetails.put("ERROR_CODE", responseText);
		}
		return versionDetails;
	}
	
	/**
	 * To get the version details of base product given product id and url.
	 * @param productId - Base product Id.
	 * @param url - Base product url.
	 * @return jsonobject with version details.
	 * @throws Exception
	 */
	public static JSONObject getProductVersion(Long productId ,StringBuilder url) throws Exception {
		return getProductVersion(productId, url, null);
	}
	
	private static StringBuilder getAPIURL(Long productId){
		StringBuilder url = new StringBuilder();
		try{
			Criteria c = new Criteria(Column.getColumn("ADSProductDetails", "PRODUCT_ID"), productId, QueryConstants.EQUAL);
			DataObject dO = CommonUtil.getPersistence().get("ADSProductDetails",c);
			// A product that is not found, or any failure, gives an empty builder; failures are
			// only logged.
			if(!dO.isEmpty()){
				Row row = dO.getRow("ADSProductDetails");
				url.append((String)row.get("PROTOCOL"));
				url.append("://"); //No I18N
				url.append((String)row.get("HOST"));
				url.append(":"); //No I18N
				url.append((Integer)row.get("PORT"));
				if(row.get("CONTEXT")!=null){
					url.append("/");
					url.append((String)row.get("CONTEXT"));
				}
			}
		}catch(Exception e){ out.log(Level.INFO," ",e); }
		return url;
	}
	
	/**
	 * Never throws; any failure gives false.
	 */
	public static boolean isCompatibleVersion(Long productId){
		boolean isCompatible = false;
		try{
			isCompatible = isVersionCompatible(productId);
		}catch(Exception e){
			out.log(Level.INFO, "Exception while checking version compatibility", e);
		}
		return isCompatible;
	}
	
}
