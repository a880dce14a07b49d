package com.calvodex.ads.fw.common.table.datasource;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.TableUniqueIdentifier;
import com.calvodex.ads.fw.common.table.converter.ConversionConstants;
import com.calvodex.ads.fw.common.table.converter.DataConverter;
import com.calvodex.ads.fw.common.table.structure.ClientTableStructureHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ClientAbstractFormatter<T> {

	private static final Logger LOGGER = Logger.getLogger(ClientAbstractFormatter.class.getName());

	/**
	 *
	 * @param tableIdentifier
	 * @throws BaseStatusCode
	 * @return
	 */
	public ArrayList<T> getColumnList(TableUniqueIdentifier tableIdentifier) throws BaseStatusCode
	{
		// Only the non-pseudo columns are returned; pseudo columns stay in the map under
		// "pseudo_columns".
		return getAllColumns(tableIdentifier).get("original_columns");
	}

	/**
	 * if the method for getting all columns companying both original columns and pseudo columns
	 * @return all columns map with original columns list and pseudo columns list
	 * @throws BaseStatusCode
	 * @param tableIdentifier
	 */
	public Map<String, ArrayList<T>> getAllColumns(TableUniqueIdentifier tableIdentifier) throws BaseStatusCode
	{
		return getAllColumns(tableIdentifier, null);
	}

	/**
	 *
	 * @param tableIdentifier
	 * @param allowedList
	 * @return
	 * @throws BaseStatusCode
	 */
	public ArrayList<T> getColumnList(TableUniqueIdentifier tableIdentifier, ArrayList<T> allowedList) throws BaseStatusCode
	{
		return getAllColumns(tableIdentifier, allowedList).get("original_columns");

	}

	/**
	 * The Map contains the key for original columns to be displayed finally as table to client.
	 * The list for skipping and fixing the allowed list columns are passed from here
	 * @param tableIdentifier assures either the table entry available in the cache or not
	 * @param allowedList allowed list columns, which is used to fill columns specified in the list
	 *                    from N number of table columns
	 * @return the Map contains the key for original columns and pseudo columns
	 * @throws BaseStatusCode if error is occurred while fetching the details
	 */
	public Map<String, ArrayList<T>> getAllColumns(TableUniqueIdentifier tableIdentifier, ArrayList<T> allowedList) throws BaseStatusCode {
		// No skip list is passed from any public entry point here, so only the allowed list
		// filters columns.
		return getColumnListMap(tableIdentifier, null, allowedList);
	}

	/**
	 * The Map contains the key for original columns and pseudo columns to be displayed finally as table to client.
	 * The list for skipping and fixing the allowed list columns are passed from here
	 * @param tableIdentifier assures either the table entry available in the cache or not
	 * @param skipList skip list columns, which is used to skip columns from n number of table columns
	 * @param allowedList allowed list columns, which is used to fill columns specified in the list
	 *                    from N number of table columns
	 * @return the Map contains the key for original columns and pseudo columns
	 * @throws BaseStatusCode if error is occurred while fetching the details
	 */
	private Map<String, ArrayList<T>> getColumnListMap(TableUniqueIdentifier tableIdentifier, ArrayList<T> skipList, ArrayList<T> allowedList) throws BaseStatusCode
	{
		JSONArray structure = ClientTableStructureHandler.getColumnDefinition(tableIdentifier);
		return this.collectColumnBasedOnCriteria(tableIdentifier.getTransformerKey(), structure, skipList, allowedList);
	}

	/**
	 * @param transformerKey
	 * @param columnDefinition
	 * @param skipList
	 * @param allowdList
	 * @return
	 * @throws BaseStatusCode
	 */
	protected Map<String, ArrayList<T>> collectColumnBasedOnCriteria(final String transformerKey, final JSONArray columnDefinition, final ArrayList<T> skipList, final ArrayList<T> allowdList) throws BaseStatusCode
	{
		// Each call builds fresh lists, so results are never shared between callers.
		final Map<String, ArrayList<T>> columnDetailsMap = new HashMap<>();
		final ArrayList<T> orgColumnList = new ArrayList<>();
		final ArrayList<T> psedoColumns = new ArrayList<>();
		for (int index = 0; index < columnDefinition.length(); index++)
		{
			try
			{
				JSONObject singleObject = columnDefinition.getJSONObject(index);
				// A missing or null IS_PSEUDO counts as false.
				boolean isPseudoColumn = !singleObject.isNull("IS_PSEUDO") && singleObject.getBoolean("IS_PSEUDO");

				if (isValidColumn(singleObject))
				{
					T column = getNewColumn(singleObject);
					if (verifySkipListAndAllowedList(column, skipList, allowdList))
					{
						// A column with no TRANSFORM_ID gets no transformer and is output
						// unconverted.
						Long transformID = singleObject.isNull("TRANSFORM_ID") ? null : (Long) singleObject.getLong("TRANSFORM_ID");
						if (transformID != null)
						{
							// Registers the transformer for this column first, then adds the
							// columns it depends on so their data is fetched too.
							if (checkAndAddtransformerCache(transformerKey, column, transformID))
							{
								// Dependent columns go in ahead of the column itself, so the
								// original list holds them before it.
								fillDependentColumns(transformID, orgColumnList);
							}
						}
						// A pseudo column still registers its transformer above but is not itself
						// added to the original column list.
						if (isPseudoColumn)
						{
							psedoColumns.add(column);
							continue;
						}
						// Duplicates are skipped, since a dependent column may already be present.
						handleInsert(orgColumnList, column);
					}
				}
			}
			catch (JSONException exp)
			{
				// A malformed entry is logged and skipped; the remaining columns are still
				// collected.
				LOGGER.log(Level.SEVERE, "Exception occurred while collecting column based on Criteria", exp);
			}
		}
		columnDetailsMap.put("original_columns", orgColumnList);
		columnDetailsMap.put("pseudo_columns", psedoColumns);
		return columnDetailsMap;
	}

	/**
	 * @param table
	 * @param locale
	 * @param timeZone
	 * @param dateFormat
	 * @return JSONArray , which contains the transformed data for client.
	 * @throws JSONException
	 */
	public JSONArray getTransformedData(final LinkedList<HashMap<T, Object>> table, final Locale locale, final TimeZone timeZone, final String dateFormat, final String transformerKey, final JSONObject request) throws JSONException {
		final JSONArray resultJsonArray = new JSONArray(); // No I18N

		for (final HashMap<T, Object> singleRowHashMap : table) {
			JSONObject rowJsonObject = transform(locale, timeZone, singleRowHashMap, dateFormat, transformerKey, request);
			resultJsonArray.put(rowJsonObject);
		}
		return resultJsonArray;
	}

	/**
	 * Some times client proactively may ask for Some tables with columns which are not
	 * really supported by the server, so we fill null values to avoid data corruption with
	 * client decoding librabries.
	 * @param table
	 * @param locale
	 * @param timeZone
	 * @param dateFormat
	 * @param transformerKey
	 * @return
	 * @throws JSONException
	 */
	public JSONArray getTransformedDataWithDummyValue(final LinkedList<HashMap<T, Object>> table, final List<T> dummy, final Locale locale, final TimeZone timeZone, final String dateFormat, final String transformerKey, final JSONObject request) throws JSONException {
		final JSONArray resultJsonArray = new JSONArray(); // No I18N
		final HashMap<T, Object> dummymap = new HashMap<>();
		for (final T column : dummy)
		{
			dummymap.put(column, null);
		}
		for (final HashMap<T, Object> singleRowHashMap : table) {
			// Mutates the caller's row maps; any column in the dummy list is overwritten with null
			// even if the row held a value.
			singleRowHashMap.putAll(dummymap);
			JSONObject rowJsonObject = transform(locale, timeZone, singleRowHashMap, dateFormat, transformerKey, request);
			resultJsonArray.put(rowJsonObject);
		}
		return resultJsonArray;
	}

	/**
	 * @param locale
	 * @param timeZone
	 * @param rowHashMap
	 * @param dateFormat
	 * @param transformerKey
	 * @return
	 * @throws JSONException
	 */
	private JSONObject transform(final Locale locale, final TimeZone timeZone, final HashMap<T, Object> rowHashMap, final String dateFormat, final String transformerKey, final JSONObject request) throws JSONException {
		final JSONObject rowJsonObject = new JSONObject(); // No I18N
		// One argument map per row, shared across all its columns, so a transformer sees entries
		// put by earlier columns.
		Map<Object, Object> additionalArgs = new HashMap<>();
		additionalArgs.put(ConversionConstants.CLIENT_TIMEZONE, timeZone);
		additionalArgs.put(ConversionConstants.CLIENT_LOCALE, locale);
		additionalArgs.put(ConversionConstants.DATE_FORMAT, dateFormat);
		additionalArgs.put(ConversionConstants.CLIENT_REQUEST, request);
		for (final T key : rowHashMap.keySet()) {
			String jsonKey = getCustomResultKeyName(key);
			// Updated before each conversion so the transformer knows which output key it is
			// producing.
			additionalArgs.put(ConversionConstants.KEY, jsonKey);
			DataConverter<T, Object> convertr = getTransformer(key, transformerKey);
			if (convertr != null) {
				try {
					rowJsonObject.put(jsonKey, convertr.transform(rowHashMap.get(key), rowHashMap, additionalArgs));
				} catch (Exception exp) {
					// On conversion failure the raw value is written, so one bad column never
					// drops the row.
					rowJsonObject.put(jsonKey, rowHashMap.get(key));
					LOGGER.log(Level.SEVERE, "Exception in data conversion : ", exp);
				}
			} else {
				rowJsonObject.put(jsonKey, rowHashMap.get(key));
			}
		}
		return rowJsonObject;
	}

	/**
	 * @param orgColumnList
	 * @param column
	 */
	protected void handleInsert(final ArrayList<T> orgColumnList, final T column) {
		if (!orgColumnList.contains(column)) {
			orgColumnList.add(column);
		}
	}

	/**
	 * @param singleObject
	 * @return
	 * @throws JSONException
	 */
	protected abstract T getNewColumn(JSONObject singleObject) throws JSONException;

	/**
	 * @param transformerKey
	 * @param data
	 * @param transformerID
	 * @return
	 */
	protected abstract boolean checkAndAddtransformerCache(final String transformerKey, T data, final Long transformerID);

	/**
	 * @param singleObject
	 * @return
	 * @throws JSONException
	 */
	protected abstract boolean isValidColumn(JSONObject singleObject) throws JSONException;

	/**
	 * @param column
	 * @param skipList
	 * @param allowdList
	 * @return
	 */
	protected abstract boolean verifySkipListAndAllowedList(T column, final ArrayList<T> skipList, final ArrayList<T> allowdList);

	/**
	 * @param transformID
	 * @param orgColumnList
	 */
	protected abstract void fillDependentColumns(final Long transformID, final ArrayList<T> orgColumnList) throws BaseStatusCode;

	protected abstract DataConverter<T, Object> getTransformer(T data, final String transformerKey);
	protected abstract String getCustomResultKeyName(T data);
}
