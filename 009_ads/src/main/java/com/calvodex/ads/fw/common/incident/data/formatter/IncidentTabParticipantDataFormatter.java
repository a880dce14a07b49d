/*
 * Builds a cached list of participant field metadata for each UI tab from the database. It then
 * uses that list to add grouped, de-duplicated participant values to an incident's JSON under
 * ACTORS. getParticipantTableData fills a static map keyed by tab name on first use, through
 * populateParticipantTableData, which joins the participants table with the field and tab tables.
 * formatParticipantData reads the metadata for one tab, collects values per localized title with
 * fillValuesArray, and writes TITLE/VALUE entries back. A metadata entry may carry an adapter
 * instance that fetches extra data and decorates each value; it is created once when the cache is
 * filled and reused by every later call.
 */
package com.calvodex.ads.fw.common.incident.data.formatter;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.incident.adapter.IncidentParticipantAdapter;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.StringUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IncidentTabParticipantDataFormatter {
	private static final IncidentTabParticipantDataFormatter INCIDENT_TAB_PARTICIPANT_DATA_FORMATTER = new IncidentTabParticipantDataFormatter();
	private static final Logger LOGGER = Logger.getLogger(IncidentTabParticipantDataFormatter.class.getName());

	/**
	 * Maps a tab name to an array of participant metadata objects holding FIELD_ID, NAME,
	 * PARTICIPANT_DISPLAY_NAME and an optional adapter under DATA_FORMATTER_CLASS; once filled,
	 * every caller shares it.
	 */
	private static HashMap<String, JSONArray> participantTableData;

	public static IncidentTabParticipantDataFormatter getInstance() {
		return INCIDENT_TAB_PARTICIPANT_DATA_FORMATTER;
	}

	private IncidentTabParticipantDataFormatter() {
		
	}

	public synchronized HashMap<String, JSONArray> getParticipantTableData() throws DataAccessException {
		// Check and fill run under the instance lock, so only one thread replaces and fills the
		// map at a time.
		if (participantTableData == null || participantTableData.size() == 0) {
			// A fresh map is assigned before filling because populateParticipantTableData writes
			// straight into this field; if the query yields no rows the map stays empty, so the
			// next call queries again.
			participantTableData = new HashMap<String, JSONArray>();
			populateParticipantTableData();
		}
		return participantTableData;
	}

	private static void populateParticipantTableData() throws DataAccessException {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSIncidentParticipantsDataHandler"));
		selectQuery.addJoin(new Join("ADSIncidentParticipantsDataHandler", "ADSFields", new String[] { "FIELD_ID" },
				new String[] { "FIELD_ID" }, 1));
		selectQuery.addJoin(new Join("ADSIncidentParticipantsDataHandler", "ADSIncidentUITabDetails",
				new String[] { "TAB_ID" }, new String[] { "TAB_ID" }, 1));
		selectQuery.addSelectColumn(Column.getColumn(null, "*"));
		DataObject dataObject = DBHandler.getPersistenceObject().get(selectQuery);

		if (dataObject.containsTable("ADSIncidentParticipantsDataHandler")) {
			Iterator<Row> participantsIterator = dataObject.getRows("ADSIncidentParticipantsDataHandler");

			while (participantsIterator.hasNext()) {
				Row participantsRow = participantsIterator.next();
				Long tabId = (Long) participantsRow.get("TAB_ID");
				// The tab row is looked up in the same result set, so the join above must have
				// brought it in; the tab name, not the id, becomes the map key.
				Row tabRow = dataObject.getRow("ADSIncidentUITabDetails",
						new Criteria(Column.getColumn("ADSIncidentUITabDetails", "TAB_ID"), tabId, 0));
				String tabName = (String) tabRow.get("TAB_NAME");

				JSONArray participantDetails = null;
				// Participant rows of one tab all append to the same array, in the order the rows
				// are iterated.
				if (participantTableData.containsKey(tabName)) {
					participantDetails = participantTableData.get(tabName);
				} else {
					participantDetails = new JSONArray();
					participantTableData.put(tabName, participantDetails);
				}
				JSONObject participantObject = new JSONObject();
				Long fieldId = (Long) participantsRow.get("FIELD_ID");
				participantObject.put("FIELD_ID", fieldId);
				Row adsFieldsRow = dataObject.getRow("ADSFields",
						new Criteria(Column.getColumn("ADSFields", "FIELD_ID"), fieldId, 0));
				String fieldName = (String) adsFieldsRow.get("NAME");
				participantObject.put("NAME", fieldName);
				participantObject.put("PARTICIPANT_DISPLAY_NAME", participantsRow.get("PARTICIPANT_DISPLAY_NAME"));

				String dataFormatterAdapter = (String) participantsRow.get("DATA_FORMATTER_CLASS");
				// A class name that cannot be loaded or instantiated is only logged; the entry is
				// still added without an adapter, so its values are shown without extra
				// formatting.
				if (!StringUtil.isNullOrEmpty(dataFormatterAdapter)) {
					try {
						participantObject.put("DATA_FORMATTER_CLASS",
								Class.forName(dataFormatterAdapter).newInstance());
					} catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
						LOGGER.log(Level.SEVERE, "Exception while creating formatter adapter class : ", e);
					}
				}
				participantDetails.put(participantObject);
			}
		}
	}

	/**
	 * Adds participant data for one tab to incidentData and does nothing when the tab has no
	 * metadata. Fields whose display names resolve to the same localized title merge into one
	 * TITLE/VALUE entry, and values under a title are de-duplicated after trimming. For example,
	 * fields A and B both titled T with values "x" and " x" give one entry T holding a single
	 * value "x".
	 */
	public void formatParticipantData(Long userId, Locale locale, String tabName, JSONObject incidentData)
			throws BaseStatusCode, DataAccessException {
		JSONArray participantMeta = getParticipantTableData().get(tabName);
		if (participantMeta != null && participantMeta.length() > 0) {
			// An existing ACTORS array is appended to rather than replaced.
			JSONArray participantsData = incidentData.optJSONArray("ACTORS");
			if (participantsData == null) { // SUPPRESS CHECKSTYLE
				participantsData = new JSONArray();
			}
			ADSResourceBundle adsResourceBundle = null;

			try {
				adsResourceBundle = I18N.getInstance().getBundle(locale);
			} catch (Exception ex) {
				// Failure to load the bundle reaches the caller as status code 1003 instead of
				// being logged.
				throw BaseStatusCode.getBaseStatusCode(1003);
			}

			HashMap<String, JSONArray> titleVsValueArrayMap = new HashMap<String, JSONArray>();
			HashMap<String, HashSet<String>> duplicateValueCheckSetMap = new HashMap<String, HashSet<String>>();

			JSONArray tabDataArray = null;

			try {
				// Throws JSONException when the tab key is absent; that and any later JSON error
				// are caught below, and ACTORS is then not written by this call.
				tabDataArray = incidentData.getJSONArray(tabName);

				for (int i = 0; i < participantMeta.length(); i++) {
					JSONObject participantMetaObject = participantMeta.getJSONObject(i);
					String fieldName = participantMetaObject.getString("NAME");
					IncidentParticipantAdapter incidentParticipantAdapter = (IncidentParticipantAdapter) participantMetaObject
							.opt("DATA_FORMATTER_CLASS");
					String title = adsResourceBundle
							.getString(participantMetaObject.getString("PARTICIPANT_DISPLAY_NAME"));

					// A title that already holds values reuses its array, so a later field with
					// the same title appends to it.
					JSONArray participantValues = new JSONArray();
					if (titleVsValueArrayMap.containsKey(title)) {
						participantValues = titleVsValueArrayMap.get(title);
					}

					// The duplicate set is registered for the title at once, even when no values
					// turn up, so later fields with that title still skip values seen before.
					HashSet<String> duplicateCheckSet = new HashSet<String>();
					if (duplicateValueCheckSetMap.containsKey(title)) {
						duplicateCheckSet = duplicateValueCheckSetMap.get(title);
					} else {
						duplicateValueCheckSetMap.put(title, duplicateCheckSet);
					}

					fillValuesArray(userId, locale, participantValues, duplicateCheckSet, fieldName, tabDataArray,
							incidentParticipantAdapter);

					// Only a non-empty array is registered, so a new title whose field yields no
					// values gets no entry.
					if (participantValues.length() > 0 && !titleVsValueArrayMap.containsKey(title)) {
						titleVsValueArrayMap.put(title, participantValues);
					}
				}

				// HashMap iteration order decides the order of the appended entries, so that order
				// is not fixed.
				for (Map.Entry<String, JSONArray> entry : titleVsValueArrayMap.entrySet()) {
					JSONObject participantJson = new JSONObject();
					participantJson.put("TITLE", entry.getKey());
					participantJson.put("VALUE", entry.getValue());
					participantsData.put(participantJson);
				}
				incidentData.put("ACTORS", participantsData);
			} catch (JSONException e) {
				LOGGER.log(Level.SEVERE, "Exception while formatting participant data : ", e);
			}
		}
	}

	/**
	 * Appends one JSON object for each distinct value of fieldName across all rows of
	 * tabDataArray. When an adapter is present, it fetches its data once for the whole tab before
	 * the loop, and that result is passed to every value it formats.
	 */
	private static void fillValuesArray(Long userId, Locale locale, JSONArray participantValues,
			HashSet<String> duplicateCheckList, String fieldName, JSONArray tabDataArray,
			IncidentParticipantAdapter incidentParticipantAdapter) throws JSONException, BaseStatusCode {
		Object valuesGeneratedFromDataStore = null;

		if (incidentParticipantAdapter != null) {
			valuesGeneratedFromDataStore = incidentParticipantAdapter.getValuesFromDataStore(userId, tabDataArray,
					fieldName);
		}

		for (int i = 0; i < tabDataArray.length(); i++) {
			JSONObject tabData = tabDataArray.getJSONObject(i);
			Object fieldValue = tabData.opt(fieldName);
			// Falls back to the upper-cased key when a row lacks the exact field name.
			if (fieldValue == null) {
				fieldValue = tabData.opt(fieldName.toUpperCase());
			}
			if (fieldValue != null) {
				// The set holds trimmed strings, while NAME keeps the raw value of the first
				// occurrence; add returns false for a repeat, which skips it.
				if (duplicateCheckList.add((fieldValue.toString().trim()))) {
					JSONObject participantDataObject = new JSONObject();
					participantDataObject.put("NAME", fieldValue);

					if (incidentParticipantAdapter != null) {
						// The adapter may add further keys to participantDataObject, using the row
						// and the prefetched data.
						incidentParticipantAdapter.formatParticipantData(userId, locale, fieldName, fieldValue,
								participantDataObject, tabData, valuesGeneratedFromDataStore);
					}
					participantValues.put(participantDataObject);
				}
			}
		}
	}
}
