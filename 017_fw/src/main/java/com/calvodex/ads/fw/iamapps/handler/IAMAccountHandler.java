/*
 * Stores and reads, per application config id, two kinds of rows: priority-to-attribute mappings
 * in ADSIAMAccMapping and named parameters in ADSIAMAppConfigParams. mapAccDetails calls
 * isAlreadyMapped first and skips the insert when that config id and priority already have a row.
 * flushMapDetails clears every mapping for a config id. getMappedAttributes reads the mapping rows
 * and turns each stored attribute id into a name through IAMAttributeHandler.getAttributeDetails.
 * Failures are caught and printed, and callers get a default instead of an exception: nothing,
 * "false", null or a partly filled JSON object.
 */
package com.calvodex.ads.fw.iamapps.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.iamapps.IAMConstants;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class IAMAccountHandler extends IAMConstants {
	
	/**
	 * Shared by the methods that log an INFO message before printing the stack trace; the others
	 * only print the trace.
	 */
	private static Logger logger = Logger.getLogger("ADSLogger");

	/**
	 * Deletes every mapping row for the config id, whatever its priority, so the next
	 * mapAccDetails calls can fill priority slots again. Errors are swallowed, so the caller
	 * cannot tell whether the delete happened.
	 */
	public static void flushMapDetails(Long appConfigId) {
		Criteria c = null;
		try {
			c = new Criteria(Column.getColumn("ADSIAMAccMapping", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL);
			CommonUtil.getPersistence().delete(c);
		} catch (Exception e) {
			logger.log(Level.INFO, "Wrong application ID");
			e.printStackTrace();
		}
	}

	/**
	 * A slot counts as taken when any row matches both the config id and the priority, whatever
	 * its ATTRIB_ID.
	 */
	public static boolean isAlreadyMapped(Long app_config_id, Long priority) {
		try {
			Criteria c = new Criteria(Column.getColumn("ADSIAMAccMapping", "APP_CONFIG_ID"), app_config_id, QueryConstants.EQUAL);
			c = c.and(Column.getColumn("ADSIAMAccMapping", "PRIORITY"), priority, QueryConstants.EQUAL);
			DataObject dataobject =  CommonUtil.getPersistence().get("ADSIAMAccMapping", c);
			if(!dataobject.isEmpty()) {
				return true;
			}
			return false;
		} catch (Exception e) {
			logger.log(Level.INFO, "Error in checking mapping details");
			e.printStackTrace();
			// On failure report as mapped so no duplicate mapping gets added
			return true;
		}
	}

	/**
	 * An occupied priority slot is left untouched, so replacing an attribute at a priority takes
	 * flushMapDetails first. Insert errors are printed and not reported to the caller.
	 */
	public static void mapAccDetails(Long appConfigId, String attrId, Long priority) {
		try {
			if(isAlreadyMapped(appConfigId, priority))
				return;
			Row r = new Row("ADSIAMAccMapping");
			r.set("APP_CONFIG_ID", appConfigId);
			r.set("ATTRIB_ID", attrId);
            r.set("PRIORITY", priority);
            // The new data object holds only this one row, so the add writes just that mapping.
            DataObject dataobject = CommonUtil.getPersistence().constructDataObject();
            dataobject.addRow(r);
            CommonUtil.getPersistence().add(dataobject);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds {"ATTRIBUTES": {priority: attribute name}, "ATTRIBUTES_INFO": {attribute name:
	 * IS_CUSTOM}}. For example, rows (priority 1, attribute "mail") and (priority 2, attribute
	 * "dept") give ATTRIBUTES {"1":"mail","2":"dept"}. Both inner objects are put into the result
	 * only after the loop, so an exception during the loop returns an empty object.
	 */
	public static JSONObject getMappedAttributes(Long appConfigId) {
		JSONObject mappedAttributesDetails = new JSONObject();
		JSONObject mappedAttributes = new JSONObject();
		JSONObject mappedAttributesInfo = new JSONObject();
		ArrayList tablesList = new ArrayList();
        tablesList.add("ADSIAMADAttributes");
        tablesList.add("ADSIAMAccMapping");
        Long attrId = Long.valueOf(0L);
        boolean[] isLeftJoins = new boolean[tablesList.size()];
        Arrays.fill(isLeftJoins, true);
		try {
			Criteria c = new Criteria(Column.getColumn("ADSIAMAccMapping", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL);
			DataObject dataobject =  CommonUtil.getPersistence().get("ADSIAMAccMapping", c);
			if(!dataobject.isEmpty()) {
				Iterator it = dataobject.getRows("ADSIAMAccMapping");
				while(it.hasNext()) {
					Row r = (Row) it.next();
					attrId = (Long) r.get("ATTRIB_ID");
					// An unknown id gives back an empty object, and the getString on the next line
					// then throws into the catch below.
					JSONObject attDetails = IAMAttributeHandler.getAttributeDetails(attrId);
					String attrName = attDetails.getString("ATTRIB_NAME");
					// Keys are the priority as text. If two attributes share a name, they get
					// separate priority keys but write the same ATTRIBUTES_INFO key, and the later
					// one wins.
					mappedAttributes.put(String.valueOf(r.get("PRIORITY")),attrName);
					mappedAttributesInfo.put(attrName, attDetails.getBoolean("IS_CUSTOM"));
				}
			}
			mappedAttributesDetails.put("ATTRIBUTES", mappedAttributes);
			mappedAttributesDetails.put("ATTRIBUTES_INFO", mappedAttributesInfo);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mappedAttributesDetails;
	}

	/**
	 * Returns the stored PARAM_VALUE of the AUTO_LINK_USER parameter as it is, not checked against
	 * "true" or "false". It returns "false" when no such row exists or the lookup fails.
	 */
	public static String isAutoLinked(Long app_config_id ) {
		try {
			Criteria c = new Criteria(Column.getColumn("ADSIAMAppConfigParams", "APP_CONFIG_ID"), app_config_id, QueryConstants.EQUAL);
			c = c.and(Column.getColumn("ADSIAMAppConfigParams", "PARAM_NAME"), "AUTO_LINK_USER", QueryConstants.EQUAL);
			DataObject dataobject =  CommonUtil.getPersistence().get("ADSIAMAppConfigParams", c);
			if(dataobject.isEmpty())
				return "false" ;
			Row r = dataobject.getFirstRow("ADSIAMAppConfigParams");
			String autoLink = (String) r.get("PARAM_VALUE");
			return autoLink ;
		} catch (Exception e) {
			logger.log(Level.INFO, "Error in checking auto linking");
			e.printStackTrace();
		}
		return "false";
	}


	/**
	 * Only changes an AUTO_LINK_USER row that already exists for the config id; nothing here
	 * creates one, and any error is just printed.
	 */
	public static void setAutoLink(String autoLink, Long appConfigId) {
		try {
			Criteria c = new Criteria(Column.getColumn("ADSIAMAppConfigParams", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL);
			c = c.and(Column.getColumn("ADSIAMAppConfigParams", "PARAM_NAME"), "AUTO_LINK_USER", QueryConstants.EQUAL);
			DataObject dataobject =  CommonUtil.getPersistence().get("ADSIAMAppConfigParams", c);
			Row r = dataobject.getFirstRow("ADSIAMAppConfigParams");
			
			r.set("PARAM_VALUE", autoLink);
			dataobject.updateRow(r);
			CommonUtil.getPersistence().update(dataobject);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Returns the parameter value through toString, or null when the parameter is absent or the
	 * lookup fails. Callers cannot tell those two cases apart.
	 */
	public static String getParamForProvider(String paramName, Long configId) {
		try {
			Criteria c = new Criteria(Column.getColumn("ADSIAMAppConfigParams", "APP_CONFIG_ID"), configId, QueryConstants.EQUAL);
			c = c.and(Column.getColumn("ADSIAMAppConfigParams", "PARAM_NAME"), paramName, QueryConstants.EQUAL);
			DataObject dataobject =  CommonUtil.getPersistence().get("ADSIAMAppConfigParams", c);
			if(dataobject.isEmpty())
				return null;
			return dataobject.getFirstRow("ADSIAMAppConfigParams").get("PARAM_VALUE").toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

}
