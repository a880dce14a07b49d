/*
 * Stores and reads, through the persistence layer, two kinds of per-application settings: account
 * attribute mappings in ADSIAMAccMapping, keyed by application config id and priority, and named
 * parameters such as AUTO_LINK_USER in ADSIAMAppConfigParams. Every method is static and builds a
 * Criteria on the config id, then deletes, fetches, adds or updates rows. mapAccDetails calls
 * isAlreadyMapped first, so it never adds a row to a priority slot that already has one.
 * getMappedAttributes and isLDAPMapped read the rows back and resolve attribute details through
 * IAMAttributeHandler. Failures are caught inside each method and turned into a fallback return
 * value instead of an exception.
 */
package com.calvodex.ads.fw.iamapps.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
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

	private static Logger logger = Logger.getLogger("ADSLogger");

	/**
	 * Method for flushing out Account Mapping Details
	 * 
	 * @param appConfigId
	 *            configured application id
	 */

	public static void flushMapDetails(final Long appConfigId) {

		Criteria c = null;
		try {
			// Removes every mapping row of the application regardless of priority; errors are only
			// logged, so callers get no signal of failure.
			c = new Criteria(Column.getColumn("ADSIAMAccMapping", "APP_CONFIG_ID"), appConfigId, 0);

			CommonUtil.getPersistence().delete(c);
		} catch (Exception e) {
			logger.log(Level.INFO, "Wrong application ID");
			e.printStackTrace();
		}

	}

	/**
	 * Method for checking Account Mapping Details are mapped or not
	 * 
	 * @param app_config_id
	 *            configured application id
	 * @param priority
	 *            mapping priority
	 */

	public static boolean isAlreadyMapped(final Long app_config_id, final Long priority) {

		try {

			Criteria c = new Criteria(Column.getColumn("ADSIAMAccMapping", "APP_CONFIG_ID"), app_config_id, 0);

			// A slot counts as mapped when any row matches both the config id and the priority;
			// the attribute stored there is not compared.
			c = c.and(Column.getColumn("ADSIAMAccMapping", "PRIORITY"), priority, 0);

			DataObject dataobject = CommonUtil.getPersistence().get("ADSIAMAccMapping", c);
			if (!dataobject.isEmpty()) {
				return true;
			}

			return false;

		} catch (Exception e) {
			logger.log(Level.INFO, "Error in checking mapping details");
			e.printStackTrace();
			// Reports true on any lookup error, which makes mapAccDetails skip the insert when the
			// check cannot be completed.
			return true;
		}

	}

	/**
	 * Method for mapping Account Mapping Details
	 * 
	 * @param appConfigId
	 *            configured application id
	 * @param attrId
	 *            account attribute id
	 * @param priority
	 *            mapping priority
	 */

	public static void mapAccDetails(final Long appConfigId, final String attrId, final Long priority) {
		try {
			// An occupied priority is left untouched: the existing attribute is neither replaced
			// nor updated, and within this class only flushMapDetails removes rows.
			if (isAlreadyMapped(appConfigId, priority)) {
				return;
			} else {

				Row r = null;

				r = new Row("ADSIAMAccMapping");

				r.set("APP_CONFIG_ID", appConfigId);
				r.set("ATTRIB_ID", attrId);
				r.set("PRIORITY", priority);
				// The row is wrapped in a fresh DataObject and added in one persistence call;
				// exceptions are printed and swallowed, so the caller cannot tell whether it was
				// written.
				DataObject dataobject = CommonUtil.getPersistence().constructDataObject();
				dataobject.addRow(r);
				CommonUtil.getPersistence().add(dataobject);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Method for returning Mapped Account Attributes
	 * 
	 * @param appConfigId
	 *            configured application id
	 */
	public static JSONObject getMappedAttributes(final Long appConfigId) {

		// The result has two parts: ATTRIBUTES maps the priority, as a string, to the attribute
		// name, and ATTRIBUTES_INFO maps that name to its IS_CUSTOM flag. For example, rows with
		// priorities 1 and 2 pointing to attributes named mail and cn give ATTRIBUTES
		// {"1":"mail","2":"cn"}.
		JSONObject mappedAttributesDetails = new JSONObject();
		JSONObject mappedAttributes = new JSONObject();
		JSONObject mappedAttributesInfo = new JSONObject();

		ArrayList tablesList = new ArrayList();
		tablesList.add("ADSIAMADAttributes");
		tablesList.add("ADSIAMAccMapping");
		Long appId = 0L;
		boolean isLeftJoins[] = new boolean[tablesList.size()];
		Arrays.fill(isLeftJoins, true);

		try {

			Criteria c = new Criteria(Column.getColumn("ADSIAMAccMapping", "APP_CONFIG_ID"), appConfigId, 0);

			DataObject dataobject = CommonUtil.getPersistence().get("ADSIAMAccMapping", c);
			if (!dataobject.isEmpty()) {
				Iterator it = dataobject.getRows("ADSIAMAccMapping");

				while (it.hasNext()) {
					Row r = (Row) it.next();

					Long attrId = (Long) r.get("ATTRIB_ID");

					// Each row costs one more lookup through IAMAttributeHandler; if two
					// priorities use the same attribute, ATTRIBUTES_INFO keeps a single entry for
					// it.
					JSONObject attDetails = IAMAttributeHandler.getAttributeDetails(attrId);
					String attrName = attDetails.getString("ATTRIB_NAME");

					mappedAttributes.put(String.valueOf(r.get("PRIORITY")), attrName);

					mappedAttributesInfo.put(attrName, attDetails.getBoolean("IS_CUSTOM"));

				}

			}
			// Both keys are added even when no rows exist, giving empty objects; an exception
			// before this point returns an object without them.
			mappedAttributesDetails.put("ATTRIBUTES", mappedAttributes);

			mappedAttributesDetails.put("ATTRIBUTES_INFO", mappedAttributesInfo);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return mappedAttributesDetails;

	}

	/**
	 * Method for checking auto linking feature enabled or not
	 * 
	 * @param app_config_id
	 *            configured application id
	 */

	public static String isAutoLinked(final Long app_config_id) {

		try {

			Criteria c = new Criteria(Column.getColumn("ADSIAMAppConfigParams", "APP_CONFIG_ID"), app_config_id, 0);

			c = c.and(Column.getColumn("ADSIAMAppConfigParams", "PARAM_NAME"), "AUTO_LINK_USER", 0);
			DataObject dataobject = CommonUtil.getPersistence().get("ADSIAMAppConfigParams", c);
			// With no AUTO_LINK_USER row, or on error, the answer is the string "false"; otherwise
			// the stored PARAM_VALUE is returned as is, so callers compare strings rather than
			// booleans.
			if (dataobject.isEmpty()) {
				return "false";
			} else {

				Row r = dataobject.getFirstRow("ADSIAMAppConfigParams");
				String autoLink = (String) r.get("PARAM_VALUE");
				return autoLink;

			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Error in checking auto linking");
			e.printStackTrace();
			return "false";

		}
	}

	/**
	 * Method for enabling/disabling auto linking feature
	 * 
	 * @param autoLink
	 *            auto linking value
	 * @param appConfigId
	 *            configured application id
	 */

	public static void setAutoLink(final String autoLink, final Long appConfigId) {

		try {

			Criteria c = new Criteria(Column.getColumn("ADSIAMAppConfigParams", "APP_CONFIG_ID"), appConfigId, 0);

			c = c.and(Column.getColumn("ADSIAMAppConfigParams", "PARAM_NAME"), "AUTO_LINK_USER", 0);
			DataObject dataobject = CommonUtil.getPersistence().get("ADSIAMAppConfigParams", c);
			// Upsert: a missing AUTO_LINK_USER row is created with the given value, while for an
			// existing one only PARAM_VALUE of the first row is changed and written back with
			// update.
			if (dataobject.isEmpty()) {
				Row newRow = new Row("ADSIAMAppConfigParams");
				newRow.set("APP_CONFIG_ID", appConfigId);
				newRow.set("PARAM_NAME", "AUTO_LINK_USER");
				newRow.set("PARAM_VALUE", autoLink);
				DataObject newDataObject = CommonUtil.getPersistence().constructDataObject();
				newDataObject.addRow(newRow);
				CommonUtil.getPersistence().add(newDataObject);
				return;
			}
			Row r = dataobject.getFirstRow("ADSIAMAppConfigParams");
			r.set("PARAM_VALUE", autoLink);
			dataobject.updateRow(r);
			CommonUtil.getPersistence().update(dataobject);

		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	/**
	 * Returns the value of the auth param requested in the option paramName
	 * 
	 * @param paramName
	 *            parameter name
	 * @param configId
	 *            application configuration id
	 */

	public static String getParamForProvider(final String paramName, final Long configId) {

		try {

			Criteria c = new Criteria(Column.getColumn("ADSIAMAppConfigParams", "APP_CONFIG_ID"), configId, 0);

			c = c.and(Column.getColumn("ADSIAMAppConfigParams", "PARAM_NAME"), paramName, 0);

			DataObject dataobject = CommonUtil.getPersistence().get("ADSIAMAppConfigParams", c);
			if (dataobject.isEmpty()) {
				return null;
			}

			Row r = dataobject.getFirstRow("ADSIAMAppConfigParams");
			// Null comes back both when no row matches and when anything fails, including a null
			// PARAM_VALUE whose toString throws inside the try.
			return r.get("PARAM_VALUE").toString();

		}

		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static boolean isLDAPMapped(String LDAPName) {

		boolean isMapped = false;
		try {
			// Looks across all application configs, not one: true as soon as any mapping row
			// references the attribute id resolved from the given name; on any error the result
			// stays false.
			Long attrId = IAMAttributeHandler.getAttributeId(LDAPName);
			Criteria crit = new Criteria(Column.getColumn("ADSIAMAccMapping", "ATTRIB_ID"), attrId, 0);

			DataObject obj = CommonUtil.getPersistence().get("ADSIAMAccMapping", crit);

			if (!obj.isEmpty()) {
				isMapped = true;
			}

		}

		catch (Exception e) {
			e.printStackTrace();

		}

		return isMapped;
	}

}
