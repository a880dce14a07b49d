/*
 * Contract for attribute stores: fetch definitions by entity, config and custom flag or by a
 * criteria map, and create, update and delete them. Creation returns the new id; update and delete
 * report their outcome as text.
 */
package com.calvodex.wsmfw.apf.applications.attributes;

import com.calvodex.wsmfw.apf.applications.attributes.model.APFAttribute;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public interface APFAttributeInterface {
	
	HashMap<Long, APFAttribute> fetchAttributes(Long appEntityId, Long appConfigId, Boolean customAttrFlag) throws Exception;

	APFAttributeList getAttributes(Long appEntityId, Long appConfigId, Boolean customAttrFlag) throws Exception;

	/**
	 * Each map key paired with a list of accepted values, used as lookup criteria for the
	 * attributes to fetch.
	 */
	HashMap<Long, APFAttribute> fetchAttributes(Map<String, List<Object>> criteriaMap) throws Exception;

	String updateAttribute(JSONObject modifiedAttribute) throws Exception;

	String deleteAttributes(List<Long> attributeIds);

	Long createAttribute(JSONObject newAttribute) throws Exception;

}
