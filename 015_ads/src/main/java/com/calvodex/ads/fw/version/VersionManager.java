package com.calvodex.ads.fw.version;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.api.RestAPIUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.Properties;

import org.json.JSONObject;

/**
 * Checks a product's live build number, read from its own version API, against the build range
 * stored for it in ADSProductVersions.
 */
public class VersionManager {

	
	/**
	 * <p>This method used to check whether the required product is installed or product version in the specified range</p>
	 * @param productId, the ADSProductDetails PRODUCT_ID
	 * @return true if product version in specified range, else throw Exception
	 * */
	public static boolean isVersionCompatible(Long productId) throws Exception{
		boolean isVersionCompatible = false;
		try{
			// If no ADSProductDetails row exists, the URL is empty and the API call below fails
			// with UNSUPPORTED_VERSION.
			StringBuilder url = getAPIURL(productId);
			
			isVersionCompatible = isVersionCompatible(productId, url);
		}catch(Exception e){		
			
			throw e;
		}
		
		return isVersionCompatible;
	}
	
	/**
	 * <p>This method used to check whether the required product is installed or product version in the specified range</p>
	 * @param productId, the ADSProductDetails PRODUCT_ID
	 * @param url, the url used to build get product version API call<br>
	 * eg: protocol://host:port/context (Ex: https://127.0.0.1:7443/devicebook) OR protocol://host/context
	 * @return true if product version in specified range, else throw Exception
	 * */
	public static boolean isVersionCompatible(Long productId, StringBuilder url) throws Exception{
		JSONObject versionDetails = new JSONObject();
		try{
			versionDetails = getProductVersion(productId, url);
			// getLong throws when BUILD_NUMBER is absent, and the catch in getProductVersion does
			// not cover this, so the raw JSON exception reaches the caller.
			Long buildNo = versionDetails.getLong("BUILD_NUMBER");
			
			Criteria c = new Criteria(Column.getColumn("ADSProductVersions", "PRODUCT_ID"), productId, QueryConstants.EQUAL);
			DataObject dO = CommonUtil.getPersistence().get("ADSProductVersions", c);
			
			Row apiRow = dO.getRow("ADSProductVersions");
			Long minBuild = (Long) apiRow.get("MIN_BUILD_NUMBER"); 
			Long maxBuild = (Long) apiRow.get("MAX_BUILD_NUMBER");
			
			// Both bounds are inclusive: with a range of 100 to 200, builds 100 and 200 pass, 99
			// fails as lower and 201 fails as higher.
			if(buildNo < minBuild ){
				throw new Exception(VersionManagerErrorHandler.getErrorObject(VersionManagerErrorHandler.LOWER_VERSION).toString());
			}else if(buildNo > maxBuild){
				throw new Exception(VersionManagerErrorHandler.getErrorObject(VersionManagerErrorHandler.HIGHER_VERSION).toString());
			}else{
				// The method never returns false; every failure arrives as an exception whose
				// message is the JSON error object as text.
				return true;
			}
		}catch(Exception e){
			
			throw e;
		}
	}
	
	/**
	 * <p>This method used to get the product version</p>
	 * @param productId, the ADSProductDetails PRODUCT_ID
	 * @return Product Version
	 * */
	public static JSONObject getProductVersion(Long productId) throws Exception{
		JSONObject versionDetails = new JSONObject();
		try{
			StringBuilder url = getAPIURL(productId);
			
			versionDetails = getProductVersion(productId, url);
		}catch(Exception e){
			// Every failure, including a missing product row, collapses into the one
			// UNSUPPORTED_VERSION error, and the cause is dropped.
			throw new Exception(VersionManagerErrorHandler.getErrorObject(VersionManagerErrorHandler.UNSUPPORTED_VERSION).toString());
		}
		return versionDetails;
	}
	
	/**
	 * <p>This method used to get the product version</p>
	 * @param productId, the ADSProductDetails PRODUCT_ID
	 * @param url, the url used to build get product version API call<br>
	 * eg: protocol://host:port/context (Ex: https://127.0.0.1:7443/devicebook) OR protocol://host/context
	 * @return Product Version
	 * */
	private static JSONObject getProductVersion(Long productId, StringBuilder url) throws Exception{
		JSONObject versionDetails = new JSONObject();
		try{			
			Long apiId = RestAPIUtil.getAPIId(productId, "GET_PRODUCT_VERSION");
			Criteria c = new Criteria(Column.getColumn("ADSProductAPIs", "API_ID"), apiId, QueryConstants.EQUAL);
			DataObject dO = CommonUtil.getPersistence().get("ADSProductAPIs", c);
			
			Row row = dO.getRow("ADSProductAPIs");
			// This appends to the caller's builder, so the same builder must not be passed twice
			// or the API path is added twice.
			url.append(row.get("API_URL"));			
			
			RestAPI restApi = new RestAPI();
			restApi.execute(apiId, url, new Properties());
			
			versionDetails = restApi.getResponseJSON();
			
		}catch(Exception e){
			throw new Exception(VersionManagerErrorHandler.getErrorObject(VersionManagerErrorHandler.UNSUPPORTED_VERSION).toString());
		}
		
		return versionDetails;
	}
	
	/**
	 * <p>This method used to get the API URL needed to build is API calls</p>
	 * @param productId, the ADSProductDetails PRODUCT_ID
	 * @return StringBuilder URL<br>
	 * eg: protocol://host:port/context (Ex: https://127.0.0.1:7443/devicebook) OR protocol://host/context
	 * */
	private static StringBuilder getAPIURL(Long productId){
		StringBuilder url = new StringBuilder();
		try{			
			/**
			 * url would be like below
			 * 
			 * protocol://host:port/context
			 * Ex:https://127.0.0.1:7443/devicebook OR 
			 * protocol://host/context
			 * */
			
			Criteria c = new Criteria(Column.getColumn("ADSProductDetails", "PRODUCT_ID"), productId, QueryConstants.EQUAL);
			DataObject dO = CommonUtil.getPersistence().get("ADSProductDetails", c);
			if (!dO.isEmpty()) {
				Row row = dO.getRow("ADSProductDetails");
				url.append((String) row.get("PROTOCOL")).append("://");
				url.append((String) row.get("HOST"));
				// The port is written only when the row stores one.
				if(row.get("PORT") != null){
					url.append(":").append((Integer) row.get("PORT"));
				}
				if(row.get("CONTEXT") != null){
					url.append("/").append((String) row.get("CONTEXT"));
				}
			}
		}catch(Exception e){
			// Lookup errors are only printed and a partial or empty URL is returned, so the
			// failure shows up later as an API error.
			e.printStackTrace();
		}
		return url;
	}
}
