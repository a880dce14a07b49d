package com.calvodex.rmp.db.dbhelper;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.iamapps.onpremise.ad.ADAttributes;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Attribute and GPO setting data handed to the client: backed-up attributes keyed by their mask
 * index, the multi-valued ones among them, and the GPO setting tables.
 */
public class GetAttributeData {

	static String rmpAttributes = "RMPAttributeDetails";
	static String adAttributes = "ADSIAMADAttributes";
	private static Logger out = Logger.getLogger("General");

	/** Each RMPAttributeDetails row joined with its ADSIAMADAttributes row, keyed by ATTRIB_MASK_INDEX. */
	public static JSONObject getAttributeDetails() {
		JSONObject attributes = new JSONObject();
		try {
			DataObject attrDO = RmpAttributeUtil.getAttributeUniqueIdFromAttributeNameDO();
			// No attribute rows gives an empty object, not an error.
			if (attrDO == null || attrDO.isEmpty()) {
				return attributes;
			}
			ADAttributes adUtil = new ADAttributes();
			Iterator rows = attrDO.getRows(rmpAttributes);
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				JSONObject attribute = new JSONObject();
				for (String column : row.getColumns()) {
					attribute.put(column, row.get(column));
				}
				// The AD columns are copied after the RMP ones, so a column present in both ends
				// up with the ADSIAMADAttributes value.
				JSONObject adAttribute = adUtil.getAttributeDetails(Long.valueOf(row.get("ATTR_ID").toString()));
				if (adAttribute != null && adAttribute.length() > 0) {
					for (String column : JSONObject.getNames(adAttribute)) {
						attribute.put(column, adAttribute.get(column));
					}
				}
				// Rows that share a mask index overwrite each other; the last one read wins.
				attributes.put(String.valueOf(row.get("ATTRIB_MASK_INDEX")), attribute);
			}
		} catch (Exception e) {
			// Any failure returns the attributes gathered up to that point.
			out.log(Level.SEVERE, " ", e);
		}
		return attributes;
	}

	/** The mask indexes of the attributes whose ADSIAMADAttributes row marks them multi-valued. */
	public static JSONArray getMultiValueDetails() {
		JSONArray multiValued = new JSONArray();
		try {
			JSONObject attributes = getAttributeDetails();
			Iterator<String> masks = attributes.keys();
			while (masks.hasNext()) {
				String mask = masks.next();
				// A missing IS_MULTI_VALUED counts as single-valued. A key that is not integer
				// text throws, and the list gathered so far is returned.
				if (attributes.getJSONObject(mask).optBoolean("IS_MULTI_VALUED", false)) {
					multiValued.put(Integer.parseInt(mask));
				}
			}
		} catch (Exception e) {
			out.log(Level.SEVERE, " ", e);
		}
		return multiValued;
	}

	/** The rows of RMPGPOSettingDetails. */
	public static JSONArray getGpoData() {
		return JSONUtil.getTableDataAsJSON("RMPGPOSettingDetails", null);
	}

	/** The rows of RMPGPOSettingsData. */
	public static JSONArray getCustomGpo() {
		return JSONUtil.getTableDataAsJSON("RMPGPOSettingsData", null);
	}

	/** All AD attributes of ADSIAMADAttributes, for mapping AD attributes to Azure ones. */
	public static JSONArray getADAzureAttributeDetails() {
		return new ADAttributes().getAttributes();
	}
}
