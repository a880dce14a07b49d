/*
 * Passes per-application attribute operations to an AttributesInterface object that
 * IAMAppHandler.getClassInstance returns for the app and the key "GET_ATTRIB_API". It also reads
 * product attributes and their app mappings from ADSIAMProductAttributes and
 * ADSIAMAttributeMapping through the cached persistence. A mapping lookup goes in two steps: the
 * product attribute id is matched to an APP_ATTRIB_ID for the app, then the app's fetcher returns
 * that attribute's details. The delegating methods return null or do nothing when no instance
 * comes back. The table readers log errors and return null.
 */
package com.calvodex.ads.fw.iamapps.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.iamapps.IAMConstants;
import com.calvodex.ads.fw.iamapps.interfaces.AttributesInterface;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class IAMAttributes extends IAMConstants{
	
	/**
	 * Only the table-reading methods log; their errors are logged with an empty message and the
	 * exception attached.
	 */
	private static Logger logger = Logger.getLogger("ADSLogger");

	/**
	 * Each delegating method fetches the instance again on every call. A null instance yields
	 * null, which callers cannot tell apart from a null the fetcher itself returns.
	 */
	public static JSONObject getAttributeDetails(String attribName, String objectType, Long appId) {
		JSONObject response = null;
		// The cast throws ClassCastException when the returned object is not an
		// AttributesInterface; nothing in these methods catches it.
		AttributesInterface attribFetcherInstance = (AttributesInterface) IAMAppHandler.getClassInstance(appId, "GET_ATTRIB_API");
		if(attribFetcherInstance != null) {
			response = attribFetcherInstance.getAttributeDetails(attribName, objectType);
		}
		return response;
	}
	
	public static JSONObject getAttributeDetails(Long attribId, Long appId) {
		JSONObject response = null;
		AttributesInterface attribFetcherInstance = (AttributesInterface) IAMAppHandler.getClassInstance(appId, "GET_ATTRIB_API");
		if(attribFetcherInstance != null) {
			response = attribFetcherInstance.getAttributeDetails(attribId);
		}
		return response;
	}
	
	public static JSONObject getAttributeDetails(Long[] attribIds, Long appId) {
		JSONObject response = null;
		AttributesInterface attribFetcherInstance = (AttributesInterface) IAMAppHandler.getClassInstance(appId, "GET_ATTRIB_API");
		if(attribFetcherInstance != null) {
			response = attribFetcherInstance.getAttributeDetails(attribIds);
		}
		return response;
	}
	
	public static JSONArray getAttributes(Long appId) {
		JSONArray response = null;
		AttributesInterface attribFetcherInstance = (AttributesInterface) IAMAppHandler.getClassInstance(appId, "GET_ATTRIB_API");
		if(attribFetcherInstance != null) {
			response = attribFetcherInstance.getAttributes();
		}
		return response;
	}
	
	public static JSONArray getAttributes(String objectType, Long appId) {
		JSONArray response = null;
		AttributesInterface attribFetcherInstance = (AttributesInterface) IAMAppHandler.getClassInstance(appId, "GET_ATTRIB_API");
		if(attribFetcherInstance != null) {
			response = attribFetcherInstance.getAttributes(objectType);
		}
		return response;
	}
	
	public static JSONArray getCustomAttributes(Long appId) {
		JSONArray response = null;
		AttributesInterface attribFetcherInstance = (AttributesInterface) IAMAppHandler.getClassInstance(appId, "GET_ATTRIB_API");
		if(attribFetcherInstance != null) {
			response = attribFetcherInstance.getCustomAttributes();
		}
		return response;
	}
	
	public static JSONArray getCustomAttributes(String objectType, Long appId) {
		JSONArray response = null;
		AttributesInterface attribFetcherInstance = (AttributesInterface) IAMAppHandler.getClassInstance(appId, "GET_ATTRIB_API");
		if(attribFetcherInstance != null) {
			response = attribFetcherInstance.getCustomAttributes(objectType);
		}
		return response;
	}
	
	/**
	 * Unlike the getters, the three custom-attribute writers declare Exception, so the fetcher's
	 * errors reach the caller. With no instance, add returns null and update and delete silently
	 * do nothing.
	 */
	public static Long addCustomAttribute(JSONObject attributeProperties, Long appId) throws Exception {
		Long response = null;
		AttributesInterface attribFetcherInstance = (AttributesInterface) IAMAppHandler.getClassInstance(appId, "GET_ATTRIB_API");
		if(attribFetcherInstance != null) {
			response = attribFetcherInstance.addCustomAttribute(attributeProperties);
		}
		return response;
	}
	
	public static void deleteCustomAttribute(Long attribId, Long appId) throws Exception {
		AttributesInterface attribFetcherInstance = (AttributesInterface) IAMAppHandler.getClassInstance(appId, "GET_ATTRIB_API");
		if(attribFetcherInstance != null) {
			attribFetcherInstance.deleteCustomAttribute(attribId);
		}
	}
	
	public static void updateCustomAttribute(JSONObject attributeProperties, Long appId) throws Exception{
		AttributesInterface attribFetcherInstance = (AttributesInterface) IAMAppHandler.getClassInstance(appId, "GET_ATTRIB_API");
		if(attribFetcherInstance != null) {
			attribFetcherInstance.updateCustomAttribute(attributeProperties);
		}
	}

	
	/**
	 * Returns every product attribute row as a JSON array built by JSONUtil. An empty table gives
	 * null, not an empty array, and an error also gives null.
	 */
	public static JSONArray getProductAttributes(){
		try{
			DataObject productAttribObj = CommonUtil.getCachedPersistence().get("ADSIAMProductAttributes", (Criteria)null);
			if(productAttribObj.isEmpty()) {
				return null;
			}
			else
			{
				JSONArray tableRows  = JSONUtil.getTableDataAsJSON(productAttribObj, "ADSIAMProductAttributes");
				return tableRows;
			}			
		}catch(Exception e){
			logger.log(Level.INFO, "", e);
		}
		return null;
	}
	
	/**
	 * Same as the method above but limited to rows whose OBJECT_TYPE equals objectType; no
	 * matching rows gives null.
	 */
	public static JSONArray getProductAttributes(String objectType){
		try{
			Criteria objectTypeMatchCrit = new Criteria(Column.getColumn("ADSIAMProductAttributes", "OBJECT_TYPE"),objectType,QueryConstants.EQUAL);
			DataObject productAttribObj = CommonUtil.getCachedPersistence().get("ADSIAMProductAttributes", objectTypeMatchCrit);
			if(productAttribObj.isEmpty()) {
				return null;
			}
			else
			{
				JSONArray tableRows  = JSONUtil.getTableDataAsJSON(productAttribObj, "ADSIAMProductAttributes");
				return tableRows;
			}			
		}catch(Exception e){
			logger.log(Level.INFO, "", e);
		}
		return null;
	}
	
	/**
	 * The mapping row must match both the product attribute id and the app id. When several rows
	 * match, only the first one's APP_ATTRIB_ID is used.
	 */
	public static JSONObject getMappedAttributes(Long prodAttributeId, Long appId){
		try{
			
			Criteria prodAttribIdMatch = new Criteria(Column.getColumn("ADSIAMAttributeMapping", "PRODUCT_ATTRIB_ID"),prodAttributeId,QueryConstants.EQUAL);
			prodAttribIdMatch = prodAttribIdMatch.and(new Criteria(Column.getColumn("ADSIAMAttributeMapping", "APP_ID"), appId,QueryConstants.EQUAL));
			DataObject productMappingDO = CommonUtil.getCachedPersistence().get("ADSIAMAttributeMapping", prodAttribIdMatch);
			if(productMappingDO.isEmpty()) {
				return null;
			}
			else
			{
				Row matchedAttribRow = productMappingDO.getFirstRow("ADSIAMAttributeMapping"); 
				Long attribId = (Long) matchedAttribRow.get("APP_ATTRIB_ID");
				// Goes through the Long overload, so the result also depends on the app's
				// GET_ATTRIB_API instance and is null when that is missing.
				return getAttributeDetails(attribId, appId);
			}			
		}catch(Exception e){
			logger.log(Level.INFO, "", e);
		}
		return null;
	}
	
	/**
	 * Builds {product id as text: mapped details}. For ids [3, 8] where only 3 is mapped, the
	 * result holds just key "3", because org.json drops a key whose value is null. An empty array
	 * gives an empty object, and a null array fails inside the try, so the method returns null.
	 */
	public static JSONObject getMappedAttributes(Long[] prodAttributeIds, Long appId){
		JSONObject mappedAttribProp = new JSONObject();
		try{
			int len = prodAttributeIds.length;
			if(len < 0) return null;
			for(int i = 0 ; i < len ; i++){
				Long prodAttribId = prodAttributeIds[i];
				mappedAttribProp.put(String.valueOf(prodAttribId), getMappedAttributes(prodAttribId, appId));
			}
			return mappedAttribProp;
		}catch(Exception e){
			logger.log(Level.INFO, "", e);
		}
		return null;
	}
}
