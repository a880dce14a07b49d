/*
 * Stores, reads and deletes naming format records through the shared persistence from CommonUtil.
 * Create and update both pass the incoming JSON through setRow, so the same required keys apply to
 * both. Create has the persistence layer fill the generated NAMING_FORMAT_ID before the add, then
 * returns it. Reads return maps keyed by format ID, built column by column from APFNamingFormats
 * rows or through the NamingFormats row constructor from APFNamingFormat rows.
 */
package com.calvodex.wsmfw.apf.applications.attributes;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.applications.attributes.model.NamingFormats;
import com.calvodex.wsmfw.apf.common.exception.APFException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 
 * DB operations related to naming formats
 *
 */
public class APFNamingFormats extends APFAttributesGenericProps {
	/**
	 * fillGeneratedValues runs before add, so the generated NAMING_FORMAT_ID is already on the row
	 * when it is read back and returned. A JSON missing any key that setRow reads with a get
	 * accessor throws before anything is written.
	 */
	@Override
	public Long createAttribute(JSONObject newAttribute) throws Exception {
		DataObject newAttributeDo = CommonUtil.getPersistence().constructDataObject();
		Row namingFormatRow = new Row("APFNamingFormats");
		setRow(namingFormatRow, newAttribute);
		newAttributeDo.addRow(namingFormatRow);
		DataAccess.fillGeneratedValues(newAttributeDo);
		CommonUtil.getPersistence().add(newAttributeDo);
		return (Long) namingFormatRow.get("NAMING_FORMAT_ID");
	}

	/**
	 * Loads the row matching NAMING_FORMAT_ID, overwrites every column from the JSON through
	 * setRow, then writes it back. CREATED_TIME is overwritten too, so the caller has to send the
	 * original value again. The returned string is a fixed message.
	 */
	@Override
	public String updateAttribute(JSONObject updatedAttribute) throws Exception {
		DataObject namingFormatDo = CommonUtil.getPersistence().get("APFNamingFormats",
				new Criteria(Column.getColumn("APFNamingFormats", "NAMING_FORMAT_ID"),
						updatedAttribute.getLong("NAMING_FORMAT_ID"), QueryConstants.EQUAL));
		Row namingFormatRow = namingFormatDo.getRow("APFNamingFormats");
		setRow(namingFormatRow, updatedAttribute);
		namingFormatDo.updateRow(namingFormatRow);
		CommonUtil.getPersistence().update(namingFormatDo);
		return "Updated Successfully";
	}

	/**
	 * Fetch naming formats by App ID
	 * 
	 * @param appId App ID
	 * @return Naming Formats associated to App as hash map
	 * @throws Exception
	 */
	public HashMap<Long, NamingFormats> fetchNamingFormats(long appId) throws Exception {
		// Passes no entity filter, so all formats of the app come back; the primitive is boxed for
		// the two-argument overload.
		return fetchNamingFormats(appId, null);
	}

	/**
	 * Fetch naming formats by App ID and App Entity ID
	 * 
	 * @param appId       App ID
	 * @param appEntityId App Entity ID
	 * @return Naming Formats associated to App Entity as hash map
	 * @throws Exception
	 */
	public HashMap<Long, NamingFormats> fetchNamingFormats(Long appId, Long appEntityId) throws Exception {
		Criteria namingFormatCriteria = null;
		namingFormatCriteria = appId != null
				? new Criteria(Column.getColumn("APFNamingFormats", "APP_ID"), appId, QueryConstants.EQUAL)
				: null;
		// Example: appId 5 and appEntityId 9 give APP_ID = 5 AND APP_ENTITY_ID = 9. appId null
		// with appEntityId 9 gives only the entity criterion. Both null leave the criteria null,
		// and that null is handed to the get below as is.
		if (appEntityId != null) {
			namingFormatCriteria = namingFormatCriteria != null
					? namingFormatCriteria
							.and(new Criteria(Column.getColumn("APFNamingFormats", "APP_ENTITY_ID"), appEntityId,
									QueryConstants.EQUAL))
					: new Criteria(Column.getColumn("APFNamingFormats", "APP_ENTITY_ID"), appEntityId,
							QueryConstants.EQUAL);
		}
		HashMap<Long, NamingFormats> namingFormats = new HashMap<>();
		DataObject namingFormatsDo = CommonUtil.getPersistence().get("APFNamingFormats", namingFormatCriteria);
		// A result without the APFNamingFormats table means no row matched. That case is raised as
		// an exception rather than returned as an empty map.
		if (!namingFormatsDo.containsTable("APFNamingFormats")) {
			throw new Exception("No naming formats for given app ID");
		}
		Iterator namingFormatRows = namingFormatsDo.getRows("APFNamingFormats");
		while (namingFormatRows.hasNext()) {
			Row namingFormatRow = (Row) namingFormatRows.next();
			Long namingFormatId = (Long) namingFormatRow.get("NAMING_FORMAT_ID");
			// The casts follow the column types: RESTRICTED_LENGTH is read as Integer and the
			// three flags as Boolean.
			NamingFormats namingFormat = new NamingFormats(namingFormatId,
					(String) namingFormatRow.get("FORMAT_DISPLAY_NAME"),
					(String) namingFormatRow.get("FORMAT_VALUE"),
					(Long) namingFormatRow.get("CREATED_TIME"),
					(Long) namingFormatRow.get("LAST_MODIFIED_TIME"),
					(Integer) namingFormatRow.get("RESTRICTED_LENGTH"),
					(Boolean) namingFormatRow.get("REMOVE_UMLAUTS"),
					(Boolean) namingFormatRow.get("REMOVE_CHARACTERS"),
					(Boolean) namingFormatRow.get("TRIM_SPACES"),
					(String) namingFormatRow.get("REMOVAL_CHARACTERS"),
					(String) namingFormatRow.get("EXAMPLE_VALUE"));
			namingFormats.put(namingFormatId, namingFormat);
		}
		return namingFormats;
	}

	/**
	 * Reads the APFNamingFormat table by FORMAT_ID and builds each entry through the NamingFormats
	 * row constructor. A null list throws APFException. An empty list does not mean "nothing": it
	 * passes a null criteria, so every row of the table is returned.
	 */
	public Map<Long, NamingFormats> fetchNamingFormats(List<Long> namingFormatIds) throws Exception {
		Map<Long, NamingFormats> namingFormatsMap = new HashMap<>();
		DataObject namingFormatsDob = null;
		if(namingFormatIds != null){
			if(!namingFormatIds.isEmpty()){
				namingFormatsDob = CommonUtil.getPersistence().get("APFNamingFormat", new Criteria(Column.getColumn("APFNamingFormat", "FORMAT_ID"), namingFormatIds.toArray(), QueryConstants.IN));
			}else{
				namingFormatsDob = CommonUtil.getPersistence().get("APFNamingFormat", (Criteria) null);
			}
		}else{
			throw new APFException("Naming Format IDs cannot be null");
		}
		Iterator namingFormatRows = namingFormatsDob.getRows("APFNamingFormat");
		while (namingFormatRows.hasNext()) {
			Row namingFormatRow = (Row) namingFormatRows.next();
			namingFormatsMap.put((Long) namingFormatRow.get("FORMAT_ID"), new NamingFormats(namingFormatRow));
		}
		return namingFormatsMap;
	}

	/**
	 * Deletes all rows whose NAMING_FORMAT_ID is in the list with one criteria. Failures are not
	 * thrown; the exception message is returned in place of the success string, so callers must
	 * compare the result to tell the two apart.
	 */
	public String deleteNamingFormats(List<Long> namingFormatIds) {
		Criteria deletionCrit = new Criteria(
				Column.getColumn("APFNamingFormats", "NAMING_FORMAT_ID"), namingFormatIds.toArray(),
				QueryConstants.IN);
		try {
			CommonUtil.getPersistence().delete(deletionCrit);
			return "Deleted Successfully";
		} catch (Exception e) {
			return e.getMessage();
		}
	}

	/**
	 * org.json getLong, getString and getBoolean throw JSONException for a missing or mistyped
	 * key, so every key except FORMAT_VALUE is required. getLong also accepts numeric strings, and
	 * getBoolean accepts "true" or "false" in any case.
	 */
	private void setRow(Row namingFormatRow, JSONObject namingFormat) {
		namingFormatRow.set("APP_ID", namingFormat.getLong("APP_ID"));
		namingFormatRow.set("APP_ENTITY_ID", namingFormat.getLong("APP_ENTITY_ID"));
		namingFormatRow.set("FORMAT_DISPLAY_NAME", namingFormat.getString("FORMAT_DISPLAY_NAME"));
		// Falls back to the display name when no format value is given
		namingFormatRow.set("FORMAT_VALUE", namingFormat.optString("FORMAT_VALUE", namingFormat.getString("FORMAT_DISPLAY_NAME")));
		namingFormatRow.set("CREATED_TIME", namingFormat.getLong("CREATED_TIME"));
		namingFormatRow.set("LAST_MODIFIED_TIME", namingFormat.getLong("LAST_MODIFIED_TIME"));
		namingFormatRow.set("RESTRICTED_LENGTH", namingFormat.getLong("RESTRICTED_LENGTH"));
		namingFormatRow.set("REMOVE_UMLAUTS", namingFormat.getBoolean("REMOVE_UMLAUTS"));
		namingFormatRow.set("REMOVE_CHARACTERS", namingFormat.getBoolean("REMOVE_CHARACTERS"));
		namingFormatRow.set("TRIM_SPACES", namingFormat.getBoolean("TRIM_SPACES"));
		namingFormatRow.set("REMOVAL_CHARACTERS", namingFormat.getString("REMOVAL_CHARACTERS"));
		namingFormatRow.set("EXAMPLE_VALUE", namingFormat.getString("EXAMPLE_VALUE"));
	}
}
