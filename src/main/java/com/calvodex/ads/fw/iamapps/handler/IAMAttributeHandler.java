/*
 * Reads ADSIAMADAttributes rows by attribute name, by id, or all at once, and returns them as an
 * id or as JSON. IAMAccountHandler.getMappedAttributes calls getAttributeDetails once for each
 * mapped attribute. Errors are printed and swallowed, so callers get 0 or an empty JSON object
 * instead of an exception.
 */
package com.calvodex.ads.fw.iamapps.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.iamapps.IAMConstants;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.Iterator;

import org.json.JSONObject;

public class IAMAttributeHandler extends IAMConstants {

	/**
	 * Returns the ATTRIB_ID of the first row whose ATTRIB_NAME equals attrName. It returns 0 when
	 * nothing matches or the lookup fails, so 0 means "not found".
	 */
	public static long getAttributeId(String attrName) {
		Criteria c ;
		long attribId = 0;
		try {
			c = new Criteria(Column.getColumn("ADSIAMADAttributes", "ATTRIB_NAME"), attrName, QueryConstants.EQUAL);
			DataObject dataobject =  CommonUtil.getPersistence().get("ADSIAMADAttributes", c);
			if(!dataobject.isEmpty()) {
				Row r = dataobject.getFirstRow("ADSIAMADAttributes");
				attribId = (Long) r.get("ATTRIB_ID");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return attribId;
	}
	
	/**
	 * Copies six columns of the matching row into the object. In org.json, putting a null value
	 * removes the key, so a null column is left out. An unknown id gives an empty object.
	 */
	public static JSONObject getAttributeDetails(Long attrId) {
		Criteria c ;
		JSONObject attributeDetails = new JSONObject();
        try {
			c = new Criteria(Column.getColumn("ADSIAMADAttributes", "ATTRIB_ID"), attrId, QueryConstants.EQUAL);
			DataObject dataobject =  CommonUtil.getPersistence().get("ADSIAMADAttributes", c);
			if(!dataobject.isEmpty()) {
				Row r = dataobject.getFirstRow("ADSIAMADAttributes");
				attributeDetails.put("ATTRIB_NAME",r.get("ATTRIB_NAME"));
				attributeDetails.put("DISPLAY_NAME",r.get("DISPLAY_NAME"));
				attributeDetails.put("OBJECT_TYPE", r.get("OBJECT_TYPE"));
				attributeDetails.put("DATA_TYPE", r.get("DATA_TYPE"));
				attributeDetails.put("IS_CUSTOM", r.get("IS_CUSTOM"));
				attributeDetails.put("IS_MANDATORY", r.get("IS_MANDATORY"));

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return attributeDetails;
	}

	/**
	 * Null criteria reads every row. Both maps are keyed by the id as text; for example, id 5 with
	 * DISPLAY_NAME "E-mail" and ATTRIB_NAME "mail" gives
	 * {"DISPLAY":{"5":"E-mail"},"LDAP":{"5":"mail"}}.
	 */
	public static JSONObject getProductAttributes() {
		JSONObject ADAttributes = new JSONObject();
		JSONObject ADAttributesDN = new JSONObject();
		JSONObject ADAttributesLDAPN = new JSONObject();		
		try {
			DataObject dataobject =  CommonUtil.getPersistence().get("ADSIAMADAttributes", (Criteria) null);
			if(!dataobject.isEmpty()) {
				Iterator attr = dataobject.getRows("ADSIAMADAttributes");
				while(attr.hasNext()) {
					Row r = (Row) attr.next();
					ADAttributesDN.put(String.valueOf(r.get("ATTRIB_ID")), (String) r.get("DISPLAY_NAME"));
					ADAttributesLDAPN.put(String.valueOf(r.get("ATTRIB_ID")), (String) r.get("ATTRIB_NAME"));
				}
			}
			ADAttributes.put("DISPLAY",ADAttributesDN);
			ADAttributes.put("LDAP",ADAttributesLDAPN);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ADAttributes;
		
	}
}
