package com.calvodex.ads.fw.version;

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

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * 
 *Version manager is responsible for storing product version details.
 *Product version details are cached for each integrated product and version compatibility are checked.
 * 
 */
public class VersionManager 
{
	private static Logger out = Logger.getLogger("ADSLogger");
	/**
	 * Keyed by product id and shared by all callers. Entries are added only by
	 * getCachedProductVersion and stay until resetCachedProductVersion removes them.
	 */
	private static HashMap<Long,JSONObject> productVersionDetails = new HashMap<>();
	
	/**
	 * Checks whether the given product is an compatible version product or not.
	 * 	If product is not support in build number the version manager will throw an exception.
	 * @param productId Id of the product whose version to be compared
	 * @return boolean true if current version is included in compatible version.
	 * @throws Exception
	 */
	public static boolean isVersionCompatible(Long productId) throws Exception
	{
		boolean isVersionCompatible = false;
		try {
			StringBuilder url = getAPIURL(productId);
			isVersionCompatible = isVersionCompatible(productId, url);
		} catch (Exception e) 
		{
			throw e;
		}
		return isVersionCompatible;
	}
	
	/**
	 * Returns true or throws. The properties may carry USERNAME and PASSWORD, which are passed to
	 * the product only when both are non-empty.
	 */
	public static boolean isVersionCompatible(Long productId, StringBuilder url, Properties properties) throws Exception
	{
		JSONObject versionDetails = new JSONObject();
			try {
				versionDetails = getProductVersion(productId,url,properties);
				out.log(Level.INFO, 
						"Inside the isVersionCompatible(Long productId,StringBuilder url) method. Version Details are " + versionDetails);
				if(versionDetails == null)
				{
					throw new Exception(VersionManagerErrorHandler.getErrorObject("00000300").toString());
				}
				
				isVersionCompatible(productId,versionDetails);
			} catch (Exception e) 
			{
				throw e;
			}
		return true;
	}
	
	/**
	 * Checks whether the given product is an compatible version product or not.
	 * 	If product is not support in build number the version manager will throw an exception.
	 * @param productId Id of the product whose version to be compared
	 * @param versionDetails Product version details obtained from the product
	 * @return boolean true if current version is included in compatible version.
	 * @throws Exception
	 */
	public static boolean isVersionCompatible(Long productId,JSONObject versionDetails)
			throws Exception
	{
			// getLong throws if BUILD_NUMBER is missing, so a response without it fails here.
			String productName = versionDetails.optString("PRODUCT_NAME", null);
			Long buildNo = versionDetails.getLong("BUILD_NUMBER");
			if(CommonUtil.isMSSP())
			{
				// In MSSP mode the id is mapped before both the version-range lookup and the
				// product-name lookup below.
				productId = OnPremMSSPUtil.getProductId(productId);
			}
			Criteria c = new Criteria(Column.getColumn("ADSProductVersions", "PRODUCT_ID"), productId, QueryConstants.EQUAL);
			DataObject dO = CommonUtil.getCachedPersistence().get("ADSProductVersions", c);
			Row apiRow = dO.getRow("ADSProductVersions");
			Long minBuild = (Long)apiRow.get("MIN_BUILD_NUMBER");
			Long maxBuild = (Long)apiRow.get("MAX_BUILD_NUMBER");
			String integratedProduct = CommonUtil.getProductName(String.valueOf(productId));
			// Names are compared ignoring case. A mismatch means the URL reached a different
			// product.
			if(!integratedProduct.equalsIgnoreCase(productName))
			{
				throw new Exception(VersionManagerErrorHandler.getErrorObject("00000400").toString());
			}
			if(buildNo < minBuild)
			{
				throw new Exception(VersionManagerErrorHandler.getErrorObject("00000100").toString());
			}
			// A maximum of -1 means no upper bound. A build above the maximum is only logged and
			// still counts as compatible.
			if(maxBuild != -1 && buildNo > maxBuild)
			{
				out.log(Level.INFO, "BuildNo exceeds the max build number buildNo : "+buildNo+" MaxbuildNo : "+maxBuild);
			}
		return true;
	}	
	
	public static boolean isVersionCompatible(Long productId,StringBuilder url) throws Exception
	{
		return isVersionCompatible(productId,url,null);
	}
	
	/**
	 * Resets the cached product version for the given product . 
	 * @param productId Id of the product.
	 */
	public static void resetCachedProductVersion(Long productId)
	{
		// A null id clears the whole cache.
		if(productId != null)
		{
			productVersionDetails.remove(productId);
		}
		else
		{
			productVersionDetails.clear();
		}
	}
	
	/**
	 * Returns the cached product version of the given product id.
	 * @param productId Id of the product.
	 * @return Product version details
	 */
	public static JSONObject getCachedProductVersion(Long productId)
	{
		JSONObject versionDetails = new JSONObject();
		try {
			if(productVersionDetails.containsKey(productId))
			{
				return productVersionDetails.get(productId);
			}
			// If this throws, nothing is cached and an empty object is returned, so the next call
			// retries the fetch.
			versionDetails = getProductVersion(productId);
			productVersionDetails.put(productId,versionDetails);
		} catch (Exception e) 
		{
			out.log(Level.SEVERE,"Exception in getProductVersion",e);
		}
		return versionDetails;
		
	}
	
	/**
	 * Returns the version details of the given product.
	 * @param productId Id of the product whose version details to be obtained.
	 * @return
	 * @throws Exception
	 */
	public static JSONObject getProductVersion(Long productId) throws Exception
	{
		JSONObject versionDetails = new JSONObject();
		try {
			StringBuilder url = getAPIURL(productId);
			versionDetails = getProductVersion(productId, url);
		} catch (Exception e) 
		{
			out.log(Level.SEVERE,"Exception in getProductVersion",e);
			throw new Exception(VersionManagerErrorHandler.getErrorObject("00000300").toString(),e);
		}
		return versionDetails;
	}
	
	public static JSONObject getProductVersion(Long productId,StringBuilder url,Properties properties) throws Exception
	{
		JSONObject versionDetails = null;
		try {
			Properties requestParams = new Properties();
			String apiName = null;
			// Credentials count only when both USERNAME and PASSWORD are non-empty.
			boolean hasCredential = (properties != null) && (!StringUtil.isNullOrEmpty(properties.getProperty("USERNAME")) && !StringUtil.isNullOrEmpty(properties.getProperty("PASSWORD")));
			// The API variant is used only for an integrated product on another host with no
			// credentials given. Otherwise the servlet is used and credentials go with it. An
			// empty URL makes the URL constructor throw, and this ends as error 00000300.
			if(CommonUtil.isProductIntegrated(productId) && !hasCredential && !CommonUtil.isSameHost(new URL(url.toString()).getHost()))
			{
				apiName = "GET_PRODUCT_VERSION_API";
			}
			else
			{
				apiName = "GET_PRODUCT_VERSION";
				if(hasCredential)
				{
					requestParams.put("USERNAME", properties.getProperty("USERNAME"));
					requestParams.put("PASSWORD", properties.getProperty("PASSWORD"));
				}
			}
			try {
				// A copy is passed because getVersionDetails appends the API path in place, and
				// the fallback below needs the base URL unchanged.
				versionDetails = getVersionDetails(productId, new StringBuilder(url), apiName, requestParams);	
			}//If API is not available then it'll throw exception. So handled the exception to check the old servlet
			catch(Exception e)
			{
				// Failure is swallowed so that the old servlet can be tried next.
				out.log(Level.INFO, "Exception in getVersionDetails using"+apiName);
			}
			// An invalid-credentials reply is kept rather than retried, so that code reaches the
			// caller instead of being hidden by a credential-free retry.
			boolean isInvalidCredentials = (versionDetails != null) && versionDetails.optString("ERROR_CODE").equals("00003000");
			if(!JSONUtil.isNullOrEmpty(versionDetails) && versionDetails.has("BUILD_NUMBER") || isInvalidCredentials)
			{
			//Do nothing
			}
			else
			{
				out.log(Level.INFO, "Trying with old get product version servlet"+apiName);
				// The fallback sends no credentials and appends to the caller's builder itself.
				versionDetails = getVersionDetails(productId,url, "GET_PRODUCT_VERSION", new Properties());
			}
			if(versionDetails == null)
			{
				// Bare codes are thrown as messages so that the catch below can translate them.
				throw new Exception("00000300");
			}
			if(versionDetails.has("ERROR_CODE"))
			{
				throw new Exception(versionDetails.optString("ERROR_CODE"));
			}
			
		} catch (Exception e) 
		{
			// Message checks run before the socket-cause check. A code match wins even when the
			// cause is a socket error. Anything unmatched becomes 00000300.
			if(e.getMessage().equals("00000011"))
			{
				throw new Exception(new RestAPIErrorHandlerImpl().getErrorProperties("00000011").toString());
			}
			else if(e.getMessage().equals("00000003"))
			{
				throw new Exception(new RestAPIErrorHandlerImpl().getErrorProperties("00000003").toString());
			}
			else if(e.getMessage().contains("servlet/GetProductVersion"))
			{
				throw new Exception(VersionManagerErrorHandler.getErrorObject("00000400").toString());
			}
			else if(e.getMessage().equals("00003000"))
			{
				throw new Exception(ADSErrorHandler.getErrorObject("00003000").toString());
			}
			else if(e.getMessage().equals("00007"))
			{
				throw new Exception(ADSErrorHandler.getErrorObject("00007").toString());
			}
			else if(e.getCause() instanceof SocketException || e.getCause() instanceof SocketTimeoutException)
			{
				throw new Exception(new RestAPIErrorHandlerImpl().getErrorProperties("00000020").toString(), e.getCause());
			}
			else
			{
				throw new Exception(VersionManagerErrorHandler.getErrorObject("00000300").toString(),e.getCause());
			}
		}
		return versionDetails;
	}

	/**
	 * Returns the version details of the given product.
	 * @param productId Id of the product
	 * @param url The URL to get the version details. The URL will be constructed from product connection details
	 * @param apiName The api to be invoked to get version details
	 * @return Version details as JSONObject 
	 * @throws Exception 
	 */
	private static JSONObject getVersionDetails(Long productId, StringBuilder url,String apiName, Properties requestParams) throws Exception
	{
		Long apiId = RestAPIUtil.getAPIId(productId, apiName);
		Criteria c = new Criteria(Column.getColumn("ADSProductAPIs", "API_ID"), apiId, QueryConstants.EQUAL);
		DataObject dO = CommonUtil.getPersistence().get("ADSProductAPIs", c);
		Row row = dO.getRow("ADSProductAPIs");
		// Appends to the given builder, changing the caller's URL.
		url.append(row.get("API_URL"));
		RestAPI restApi = new RestAPI(productId);
		restApi.execute(apiId, url,requestParams);
		JSONObject versionDetails = restApi.getResponseJSON();
		return versionDetails;
	}
	
	
	public static JSONObject getProductVersion(Long productId, StringBuilder url) throws Exception
	{
		return getProductVersion(productId, url, null);
	}
	
	/**
	 * Returns an empty builder when no details row exists or the lookup fails.
	 */
	private static StringBuilder getAPIURL(Long productId)
	{
		StringBuilder url = new StringBuilder();

		try {
			Criteria c = new Criteria(Column.getColumn("ADSProductDetails", "PRODUCT_ID"), productId, QueryConstants.EQUAL);
			DataObject dO = CommonUtil.getPersistence().get("ADSProductDetails", c);
			if(!dO.isEmpty())
			{
				Row row = dO.getRow("ADSProductDetails");
				url.append((String)row.get("PROTOCOL"));
				url.append("://");
				url.append((String)row.get("HOST"));
				url.append(":");
				url.append((Integer)row.get("PORT"));
				if(row.get("CONTEXT") != null)
				{
					url.append("/");
					url.append((String)row.get("CONTEXT"));
				}
			}
		} catch (Exception e) {
			out.log(Level.INFO," ",e);
		}

		return url;
	}
	
	/**
	 * Returns the compatible version state of the given product .
	 * @param productId Id of the product .
	 * @return Compatible version status as false/true.
	 */
	public static boolean isCompatibleVersion(Long productId)
	{
		// Never throws. Any failure, including a network error, reports incompatible.
		boolean isCompatible = false;
		try {
			
			isCompatible = isVersionCompatible(productId);
		} catch (Exception e) 
		{
			out.log(Level.INFO,"Exception while checking version compatibility",e);
		}
		return isCompatible;
	}
}
