/*
 * Turns table column definitions into column lists and turns query rows into JSON, with subclasses
 * supplying the column type and the lookups. A definition passes validation and the filters first.
 * If it has a TRANSFORM_ID, the transformer is registered and its dependent columns are added. The
 * column then goes into the original or the pseudo list. Row conversion looks up each cell's
 * converter through getTransformer. In ClientDBDataFormatter that lookup finds only what
 * registration stored, so the column lists must be built before rows are transformed.
 */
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
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ClientAbstractFormatter<T>
{
	private static final Logger LOGGER = Logger.getLogger(ClientAbstractFormatter.class.getName());

	/**
	 * Returns only the non-pseudo columns, including dependent columns that transformers added.
	 */
	public ArrayList<T> getColumnList(TableUniqueIdentifier tableIdentifier) throws BaseStatusCode
	{
		return getAllColumns(tableIdentifier).get("original_columns");
	}

	public Map<String, ArrayList<T>> getAllColumns(TableUniqueIdentifier tableIdentifier) throws BaseStatusCode
	{
		return getAllColumns(tableIdentifier, null);
	}

	public ArrayList<T> getColumnList(TableUniqueIdentifier tableIdentifier, ArrayList<T> allowedList) throws BaseStatusCode
	{
		return getAllColumns(tableIdentifier, allowedList).get("original_columns");
	}

	/**
	 * No skip list is passed here, so only allowedList filters; a null allowedList keeps every
	 * valid column.
	 */
	public Map<String, ArrayList<T>> getAllColumns(TableUniqueIdentifier tableIdentifier, ArrayList<T> allowedList) throws BaseStatusCode
	{
		return getColumnListMap(tableIdentifier, null, allowedList);
	}
	
	private Map<String, ArrayList<T>> getColumnListMap(TableUniqueIdentifier tableIdentifier, ArrayList<T> skipList, ArrayList<T> allowedList) throws BaseStatusCode
	{
		JSONArray structure = ClientTableStructureHandler.getColumnDefinition(tableIdentifier);
		return collectColumnBasedOnCriteria(structure, skipList, allowedList);
	}
	
	protected Map<String, ArrayList<T>> collectColumnBasedOnCriteria(JSONArray columnDefinition, ArrayList<T> skipList, ArrayList<T> allowdList) throws BaseStatusCode
	{
		Map<String,ArrayList<T>> columnDetailsMap = new HashMap<String,ArrayList<T>>();
		ArrayList<T> orgColumnList = new ArrayList<T>();
		ArrayList<T> psedoColumns = new ArrayList<T>();
		for (int index = 0; index < columnDefinition.length(); index++)
		{
			JSONObject singleObject;
			try
			{
				singleObject = columnDefinition.getJSONObject(index);
				// A missing or null IS_PSEUDO counts as not pseudo.
				boolean isPseudoColumn = (!singleObject.isNull("IS_PSEUDO") && singleObject.getBoolean("IS_PSEUDO")) ? true : false;
				if (isValidColumn(singleObject))
				{
					T column =getNewColumn(singleObject);
					if(verifySkipListAndAllowedList(column, skipList, allowdList))
					{
						Long transformID = singleObject.isNull("TRANSFORM_ID") ? null : singleObject.getLong("TRANSFORM_ID");
						// Dependent columns are added before the column itself, so a transformer's
						// input columns come before its output column in the original list.
						if ( transformID != null && checkAndAddtransformerCache(column, transformID) )
						{
							fillDependentColumns(transformID,orgColumnList);
						}
						if(isPseudoColumn)
						{
							psedoColumns.add(column);
						}
						else
						{
							handleInsert(orgColumnList,column);
						}
					}
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		columnDetailsMap.put("original_columns",orgColumnList);
		columnDetailsMap.put("pseudo_columns",psedoColumns);
		return columnDetailsMap;
	}

	/**
	 * Produces one JSON object per row, in the order of the list.
	 */
	public JSONArray getTransformedData(LinkedList<HashMap<T, Object>> table, Locale locale, TimeZone timeZone, String dateFormat) throws JSONException
	{
		JSONArray resultJsonArray = new JSONArray();
		for (HashMap<T, Object> singleRowHashMap : table)
		{
			JSONObject rowJsonObject = transform(locale,timeZone,singleRowHashMap,dateFormat);
			resultJsonArray.put(rowJsonObject);
		}
		return resultJsonArray;
	}

	public JSONArray getTransformedDataWithDummyValue(LinkedList<HashMap<T, Object>> table, List<T> dummy, Locale locale, TimeZone timeZone, String dateFormat) throws JSONException
	{
		JSONArray resultJsonArray = new JSONArray(); 
		HashMap<T, Object> dummymap = new HashMap<T, Object>();
		for(T column :dummy)
		{
			dummymap.put(column, null);
		}
		for (HashMap<T, Object> singleRowHashMap : table)
		{
			// putAll overwrites, so a dummy column already present in a row has its value replaced
			// with null; the caller's row maps are modified.
			singleRowHashMap.putAll(dummymap);
			JSONObject rowJsonObject = transform(locale,timeZone,singleRowHashMap,dateFormat);
			resultJsonArray.put(rowJsonObject);
		}
		return resultJsonArray;
	}
	
	
	/**
	 * One args map serves every cell of the row, so entries a converter adds stay visible to
	 * converters run later in the same row.
	 */
	private JSONObject transform(Locale locale, TimeZone timeZone,HashMap<T, Object> rowHashMap, String dateFormat) throws JSONException
	{
		JSONObject rowJsonObject = new JSONObject();
		Map<Object,Object> additionalArgs = new HashMap<Object,Object>();
		additionalArgs.put(ConversionConstants.CLIENT_TIMEZONE, timeZone);
		additionalArgs.put(ConversionConstants.CLIENT_LOCALE, locale);
		additionalArgs.put(ConversionConstants.DATE_FORMAT, dateFormat);
		for(T key:rowHashMap.keySet())
		{
			// Each cell is keyed by the subclass's result name, so two columns that map to the
			// same name overwrite each other.
			String jsonKey = getCustomResultKeyName(key);
			DataConverter<T, Object> convertr = getTransformer(key);
			if ( convertr != null )
			{
				try
				{
					rowJsonObject.put(jsonKey, convertr.transform(rowHashMap.get(key), rowHashMap,additionalArgs));
				}
				catch (Exception exp)
				{
					// If the converter throws, the raw value is written so the row is still
					// complete.
					rowJsonObject.put(jsonKey, rowHashMap.get(key));
					LOGGER.fine("Exception in data conversion : " + exp.getMessage());
				}
			}
			else
			{
				rowJsonObject.put(jsonKey, rowHashMap.get(key));
			}
		}
		return rowJsonObject;
	}
	
	/**
	 * Uses equals to skip duplicates, such as a column already added as another column's
	 * dependency.
	 */
	protected void handleInsert(ArrayList<T> orgColumnList, T column)
	{
		if(!orgColumnList.contains(column))
		{
			orgColumnList.add(column);
		}
	}
	
	
	/**
	 * Returns null when the column has no converter; the raw value is then written.
	 */
	protected abstract DataConverter<T, Object> getTransformer(T column);
	
	protected abstract String getCustomResultKeyName(T column);
	
	/**
	 * Returns false to exclude the column from both result lists.
	 */
	protected abstract boolean verifySkipListAndAllowedList(T column, ArrayList<T> skipList, ArrayList<T> allowedList);
	
	/**
	 * Returns true when dependent columns for this transform ID should be added to the original
	 * list.
	 */
	protected abstract boolean checkAndAddtransformerCache(T column,Long transformId);
	
	protected abstract T getNewColumn(JSONObject columnDefinition) throws JSONException;
	
	protected abstract boolean isValidColumn(JSONObject singleObject) throws JSONException;
	
	/**
	 * Adds the columns a transformer needs as input to the list, so the query also fetches them.
	 */
	protected abstract void fillDependentColumns(Long transformId,ArrayList<T> columnList) throws BaseStatusCode;
	

}
