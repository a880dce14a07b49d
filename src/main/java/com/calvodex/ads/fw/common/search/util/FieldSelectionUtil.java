/*
 * Builds per-log-type field lists for search results and the JSON that drives the field-selection
 * screen. formattedSelectedFields walks every log type from LogtypeFieldUtil's log-type
 * DataObject. For each one it takes the user's chosen fields from a supplied DataObject in
 * priority order, falls back to the view fields, then appends SearchDataFactory's default field
 * names. getSelectedFieldQuery builds, for one user, a query over the same mapping, field and user
 * tables that formattedSelectedFields reads. getFormattedLogTypeVsFields turns a log-type/field
 * DataObject into JSON listing the visible log types and their selectable fields.
 */
package com.calvodex.ads.fw.common.search.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.logtypefields.LogtypeFieldUtil;
import com.calvodex.ads.fw.common.search.SearchDataFactory;
import com.calvodex.ads.fw.common.search.adapters.SearchCustomizationAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.MissingResourceException;

import org.json.JSONArray;
import org.json.JSONObject;

public class FieldSelectionUtil {

	/**
	 * Returns a map from each log type's SERVER_VALUE to an ordered list of field names with no
	 * duplicates; fieldsDO must carry ADSLogTypeVsFieldVsUser and ADSFields rows, such as the
	 * result of running getSelectedFieldQuery's query.
	 */
	public static HashMap<String,ArrayList<String>> formattedSelectedFields(DataObject fieldsDO) throws Exception
	{
		HashMap<String,ArrayList<String>> currentFields = new HashMap<String,ArrayList<String>>();

		// The log-type DataObject is fetched once and serves both the outer loop over log types
		// and the view-field fallback further down.
		DataObject logtypeDO  = LogtypeFieldUtil.getLogtypesAndFieldsDO(true, true); 

		Iterator logTypesIterator = logtypeDO.getRows("ADSLogTypes");

		while(logTypesIterator.hasNext())
		{
			Row logTypeRow = (Row) logTypesIterator.next();

			String logType = (String)logTypeRow.get("SERVER_VALUE");

			long logTypeID = (long) logTypeRow.get("LOGTYPE_ID");

			ArrayList<String> fields = new ArrayList<String>();

			// fieldsDO is sorted in place by ascending PRIORITY before its rows are read, which is
			// what puts the user's chosen fields in their stored order.
			fieldsDO.sortRows("ADSLogTypeVsFieldVsUser", new SortColumn[] { new SortColumn(Column.getColumn("ADSLogTypeVsFieldVsUser", "PRIORITY"), true)}); 

			Iterator selectedFieldsIterator = fieldsDO.getRows(
					"ADSLogTypeVsFieldVsUser", new Criteria(Column.getColumn("ADSLogTypeVsFields", "LOGTYPE_ID"), logTypeID, 0));

			while(selectedFieldsIterator.hasNext())
			{
				Row selectedFieldsRow = (Row) selectedFieldsIterator.next();

				long mapID = (long) selectedFieldsRow.get("MAP_ID");

				Row userSelectedFields = fieldsDO.getRow("ADSLogTypeVsFieldVsUser", new Criteria(Column.getColumn("ADSLogTypeVsFieldVsUser", "MAP_ID"), mapID, 0));

				if(userSelectedFields != null)
				{
					Row fieldRow = fieldsDO.getRow("ADSFields",new Criteria(Column.getColumn("ADSLogTypeVsFields", "MAP_ID"), mapID, 0));

					String fieldName = (String) fieldRow.get("NAME");

					// The contains check keeps only the first occurrence, so a field that appears
					// twice stays at the position of its lowest PRIORITY value.
					if(!fields.contains(fieldName)) {
						fields.add(fieldName);
					}
				}

			}

			// View fields, the rows flagged IS_VIEW_FIELD, are used only when the user chose
			// nothing for this log type, so a single chosen field suppresses all of them.
			if(fields.isEmpty())
			{
				Iterator defaultFieldsIterator = logtypeDO.getRows(
						"ADSLogTypeVsFields", new Criteria(Column.getColumn("ADSLogTypeVsFields", "LOGTYPE_ID"), logTypeID, 0).and(new Criteria(Column.getColumn("ADSLogTypeVsFields", "IS_VIEW_FIELD"), true, 0))); 

				while(defaultFieldsIterator.hasNext())
				{
					Row defaultFieldRow = (Row) defaultFieldsIterator.next();

					long fieldID = (long) defaultFieldRow.get("FIELD_ID");

					Row fieldRow = logtypeDO.getRow("ADSFields", new Criteria(Column.getColumn("ADSFields", "FIELD_ID"), fieldID, 0));
					String fieldName = (String) fieldRow.get("NAME");

					if(!fields.contains(fieldName)) {
						fields.add(fieldName);
					}

				}
			}

			// Default fields are appended after the chosen or view fields and skipped when already
			// present; for example, chosen [a, b] with defaults [b, c] gives [a, b, c].
			ArrayList<String> defaultFields = SearchDataFactory.SEARCH_DEFAULT_FIELDS;
			for(String defaultField : defaultFields)
			{
				if(!fields.contains(defaultField)) {
					fields.add(defaultField);
				}

			}

			// Entries are keyed by SERVER_VALUE, so a later log type with the same SERVER_VALUE
			// replaces the earlier entry.
			currentFields.put(logType, fields);

		}

		return currentFields;


	}

	/**
	 * Builds the query but does not run it: each log-type-to-field mapping is joined to its log
	 * type, its field and the user's mapping rows, and results are ordered by ascending PRIORITY.
	 */
	public static SelectQuery getSelectedFieldQuery(long userID) {
		SelectQuery fieldsSelectQuery =  new SelectQueryImpl(Table.getTable("ADSLogTypeVsFields"));
		fieldsSelectQuery.addSelectColumn(Column.getColumn("ADSLogTypeVsFields", "*"));
		fieldsSelectQuery.addJoin(new Join("ADSLogTypeVsFields", "ADSLogTypes",  new String[] {"LOGTYPE_ID"}, new String[] {"LOGTYPE_ID"}, 1));
		fieldsSelectQuery.addSelectColumn(Column.getColumn("ADSLogTypes", "*"));
		fieldsSelectQuery.addJoin(new Join("ADSLogTypeVsFields", "ADSFields",  new String[] {"FIELD_ID"}, new String[] {"FIELD_ID"}, 1));
		fieldsSelectQuery.addSelectColumn(Column.getColumn("ADSFields", "*"));

		fieldsSelectQuery.addJoin(new Join("ADSLogTypeVsFields", "ADSLogTypeVsFieldVsUser",  new String[] {"MAP_ID"}, new String[] {"MAP_ID"}, 1));
		fieldsSelectQuery.addSelectColumn(Column.getColumn("ADSLogTypeVsFieldVsUser", "*"));
		// The filter is on the user table's USER_ID, so a mapping that has no row for this user
		// does not match.
		fieldsSelectQuery.setCriteria(new Criteria(Column.getColumn("ADSLogTypeVsFieldVsUser", "USER_ID"), userID,0));
		fieldsSelectQuery.addSortColumn(new SortColumn(Column.getColumn("ADSLogTypeVsFieldVsUser","PRIORITY"), true));
		return fieldsSelectQuery;
	}

	/**
	 * Returns FIELD_SELECTION_LOG_TYPES, an array of {id, logtype_id, title} for each shown log
	 * type. It also returns AVAILABLE_FIELDS, which maps each shown LOGTYPE_ID, as a string, to an
	 * array of {id, NAME, title} field objects.
	 */
	public static JSONObject getFormattedLogTypeVsFields(DataObject logTypeFieldDO) throws Exception {

		JSONObject formattedFieldDetails = new JSONObject();

		JSONArray formattedLogTypes = new JSONArray();

		JSONObject formattedAvailableFields = new JSONObject();

		// When the adapter is null, showLogtype stays true and every log type is shown.
		SearchCustomizationAdapter searchCustomizationAdapter = SearchDataFactory.getSearchProductCustomizationImpl(true);

		Iterator<?> logtypeIterator = logTypeFieldDO.getRows("ADSLogTypes");

		HashMap<Long, JSONObject> fieldIdVsFieldObj = new HashMap<Long, JSONObject>();

		while (logtypeIterator.hasNext()) {
			JSONArray availableFieldsList = new JSONArray();

			Row logtype = (Row) logtypeIterator.next();

			String logtypeServerValue = (String) logtype.get("SERVER_VALUE");

			boolean showLogtype = true;				

			if (searchCustomizationAdapter != null) {				 
				// Log types that are not predefined are always shown; predefined ones are shown
				// only when the adapter's showLogtype accepts their SERVER_VALUE.
				showLogtype = !(boolean) logtype.get("IS_PREDEFINED") || searchCustomizationAdapter.showLogtype((String) logtype.get("SERVER_VALUE"));
			}

			if(showLogtype) {

				Long logTypeId = (Long) logtype.get("LOGTYPE_ID");

				String logtypeName = (String) logtype.get("NAME");

				try {
					// NAME is used as a resource-bundle key; when the bundle lacks it, the raw
					// name becomes the title.
					logtypeName = I18N.getInstance().getBundle().getString(logtypeName);
				} catch (MissingResourceException e) {
					// no translation available, keep the raw name
				}

				JSONObject logtypeObject = new JSONObject();

				logtypeObject.put("id", logtypeServerValue);

				logtypeObject.put("logtype_id", logTypeId);

				logtypeObject.put("title", logtypeName);

				formattedLogTypes.put(logtypeObject);

				Iterator<?> logTypeFieldsIterator = logTypeFieldDO.getRows("ADSLogTypeVsFields", new Criteria(Column.getColumn("ADSLogTypeVsFields", "LOGTYPE_ID"), logTypeId, 0));

				while(logTypeFieldsIterator.hasNext()) {
					Row logTypeFieldRow = (Row) logTypeFieldsIterator.next();

					Long fieldId = (Long) logTypeFieldRow.get("FIELD_ID");

					JSONObject fieldObject = new JSONObject();

					// fieldIdVsFieldObj caches each field's JSON across log types, so a field
					// shared by several log types is built once and the same object goes into each
					// list.
					if(fieldIdVsFieldObj.containsKey(fieldId)) {

						fieldObject = fieldIdVsFieldObj.get(fieldId);

					} else {

						String fieldName = (String) logTypeFieldDO.getRow("ADSFields", new Criteria(Column.getColumn("ADSFields", "FIELD_ID"), fieldId, 0)).get("NAME");

						String fieldDisplayName = (String) logTypeFieldDO.getRow("ADSFields", new Criteria(Column.getColumn("ADSFields", "FIELD_ID"), fieldId, 0)).get("DISPLAY_NAME");

						// An excluded field is still cached, as an empty object, so later log
						// types skip it without looking it up again.
						if(!SearchDataFactory.FIELD_SELECTION_EXCLUDED_FIELDS.contains(fieldName))
						{
							fieldObject.put("id", fieldId);

							fieldObject.put("NAME", fieldName);

							fieldObject.put("title", fieldDisplayName);
						}
						fieldIdVsFieldObj.put(fieldId, fieldObject);

					}
					// Empty objects mark excluded fields and are left out of the list.
					if(fieldObject.length() != 0) {
						availableFieldsList.put(fieldObject);
					}

				}

				// A shown log type whose fields are all excluded, or that has none, still gets an
				// empty array.
				formattedAvailableFields.put(String.valueOf(logTypeId), availableFieldsList);
			}
		}

		formattedFieldDetails.put("FIELD_SELECTION_LOG_TYPES", formattedLogTypes);

		formattedFieldDetails.put("AVAILABLE_FIELDS", formattedAvailableFields);

		return formattedFieldDetails;
	}
}
