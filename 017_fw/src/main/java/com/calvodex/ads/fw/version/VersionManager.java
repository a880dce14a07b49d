/*
 * Checks whether an integrated product's running build is one this framework accepts. getAPIURL
 * builds the product's base URL from its ADSProductDetails row. getProductVersion appends the
 * GET_PRODUCT_VERSION API path to that same builder and calls it over REST. isVersionCompatible
 * then compares the returned product name and build number with the ADSProductVersions row.
 * Failures travel as exceptions whose message is a JSON error object from
 * VersionManagerErrorHandler.
 */
package com.calvodex.ads.fw.version;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.api.RestAPIErrorHandlerImpl;
import com.calvodex.ads.fw.api.RestAPIUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class VersionManager {

	private static Logger out = Logger.getLogger("ADSLogger");

	/**
	 * Builds a fresh base URL for the two-argument overload to append the API path to, then
	 * returns true or rethrows that overload's exception.
	 */
	public static boolean isVersionCompatible(Long productId) throws Exception
	{
		boolean isVersionCompatible = false;
		try
		{
			StringBuilder url = getAPIURL(productId);
			isVersionCompatible = isVersionCompatible(productId, url);
			return isVersionCompatible;
		}
		catch(Exception e)
		{
			throw e;
		}

	}

	/**
	 * Never returns false: the result is true or an exception. With MIN_BUILD_NUMBER 100 and
	 * MAX_BUILD_NUMBER 200, build 50 throws LOWER_VERSION, build 150 passes, and build 250 is only
	 * logged and still passes.
	 */
	public static boolean isVersionCompatible(Long productId, StringBuilder url) throws Exception{
		JSONObject versionDetails = new JSONObject();
		try
		{
			versionDetails = getProductVersion(productId, url);
			out.log(Level.INFO, "Inside the isVersionCompatible(Long productId,StringBuilder url) method. Version Details are "+versionDetails);

			if(versionDetails == null){
				throw new Exception(VersionManagerErrorHandler.getErrorObject(VersionManagerErrorHandler.UNSUPPORTED_VERSION).toString());
			}

			String productName = versionDetails.getString("PRODUCT_NAME");
			Long buildNo = versionDetails.getLong("BUILD_NUMBER");

			Criteria criteria = new Criteria(Column.getColumn("ADSProductVersions","PRODUCT_ID"),productId,0);

			DataObject dataObject = CommonUtil.getPersistence().get("ADSProductVersions", criteria);
			Row apiRow = dataObject.getRow("ADSProductVersions");

			Long minBuild = (Long)apiRow.get("MIN_BUILD_NUMBER");
			Long maxBuild = (Long)apiRow.get("MAX_BUILD_NUMBER");

			String integratedProduct = CommonUtil.getProductName(String.valueOf(productId));

			// The name the product reports must match the name stored for this product id,
			// ignoring case, or the check fails with WRONG_COMPONENT.
			if(!integratedProduct.equalsIgnoreCase(productName))
			{
				throw new Exception(VersionManagerErrorHandler.getErrorObject(VersionManagerErrorHandler.WRONG_COMPONENT).toString());
			}

			if(buildNo < minBuild){
				throw new Exception(VersionManagerErrorHandler.getErrorObject(VersionManagerErrorHandler.LOWER_VERSION).toString());
			}
			else if(buildNo > maxBuild){
				out.log(Level.INFO, "BuildNo exceeds the max build number buildNo : "+buildNo+" MaxbuildNo : "+maxBuild);
			}
		}
		catch(Exception e)
		{
			throw e;
		}
		return true;
	}

	/**
	 * Any failure, including the specific errors raised by the two-argument overload, is replaced
	 * here with UNSUPPORTED_VERSION.
	 */
	public static JSONObject getProductVersion(Long productId) throws Exception
	{
		JSONObject versionDetails = new JSONObject();
		try
		{
			StringBuilder url = getAPIURL(productId);
			versionDetails = getProductVersion(productId, url);
			return versionDetails;
		}
		catch(Exception e)
		{
			throw new Exception(VersionManagerErrorHandler.getErrorObject(VersionManagerErrorHandler.UNSUPPORTED_VERSION).toString());
		}
	}

	/**
	 * Appends the API path to the builder it is given, so that builder must hold only the base
	 * URL; passing the same builder twice would append the path twice.
	 */
	public static JSONObject getProductVersion(Long productId, StringBuilder url) throws Exception
	{
		JSONObject versionDetails = new JSONObject();
		try
		{
			Long apiId = RestAPIUtil.getAPIId(productId, "GET_PRODUCT_VERSION");

			Criteria criteria = new Criteria(Column.getColumn("ADSProductAPIs","API_ID"),apiId,0);

			DataObject dataObject = CommonUtil.getPersistence().get("ADSProductAPIs", criteria);
			Row row = dataObject.getRow("ADSProductAPIs");

			url.append(row.get("API_URL"));

			RestAPI restApi = new RestAPI();
			restApi.execute(apiId,url,new Properties());

			versionDetails = restApi.getResponseJSON();
			return versionDetails;
		}
		catch(Exception e)
		{
			// A message equal to code 00000011 is rethrown with RestAPIErrorHandlerImpl's
			// properties for that code. A message mentioning servlet/GetProductVersion becomes
			// WRONG_COMPONENT. Anything else, including a null message, becomes
			// UNSUPPORTED_VERSION.
			if("00000011".equals(e.getMessage()))
			{
				throw new Exception(new RestAPIErrorHandlerImpl().getErrorProperties("00000011").toString());
			}
			else if(e.getMessage() != null && e.getMessage().contains("servlet/GetProductVersion"))
			{
				throw new Exception(VersionManagerErrorHandler.getErrorObject(VersionManagerErrorHandler.WRONG_COMPONENT).toString());
			}
			throw new Exception(VersionManagerErrorHandler.getErrorObject(VersionManagerErrorHandler.UNSUPPORTED_VERSION).toString());

		}
	}

	private static StringBuilder getAPIURL(Long productId){
		StringBuilder url = new StringBuilder();;
		try
		{
			Criteria criteria = new Criteria(Column.getColumn("ADSProductDetails","PRODUCT_ID"),productId,0);

			DataObject dataObject = CommonUtil.getPersistence().get("ADSProductDetails", criteria);
			if(!dataObject.isEmpty())
			{
				Row row = dataObject.getRow("ADSProductDetails");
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
		}
		catch(Exception e)
		{
			out.log(Level.INFO," ", e);
		}
		return url;
	}

}
