/*
 * Builds a table's column lists from its JSON column definition and turns fetched rows into JSON
 * objects with per-column converters. Column collection splits columns into real and pseudo lists,
 * registers each column's transform id through the subclass, and pulls in the extra columns a
 * transform depends on. Row conversion walks every cell, picks the converter registered for its
 * column, and keys the output with a subclass-chosen name. Subclasses supply column creation,
 * filtering, transformer lookup and key naming.
 */
package com.calvodex.ads.fw.table.datasource;

import com.calvodex.ads.fw.response.BaseStatusCode;
import com.calvodex.ads.fw.table.TableUniqueIdentifier;
import com.calvodex.ads.fw.table.converter.ConversionConstants;
import com.calvodex.ads.fw.table.converter.DataConverter;
import com.calvodex.ads.fw.table.structure.ClientTableStructure;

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
  private static final Logger LOGGER              = Logger.getLogger(ClientAbstractFormatter.class.getName());

  public ArrayList<T> getColumnList(TableUniqueIdentifier tableIdentifier) throws BaseStatusCode
  {
    // Only the real columns are returned; pseudo columns are dropped.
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


  public Map<String, ArrayList<T>> getAllColumns(TableUniqueIdentifier tableIdentifier, ArrayList<T> allowedList) throws BaseStatusCode
  {
    return getColumnListMap(tableIdentifier, null, allowedList);
  }


  /**
   * Every public caller passes null here, so no column is skipped on this path.
   */
  private Map<String, ArrayList<T>> getColumnListMap(TableUniqueIdentifier tableIdentifier, ArrayList<T> skipList, ArrayList<T> allowedList) throws BaseStatusCode
  {
    JSONArray structure = ClientTableStructure.getColumnDefinition(tableIdentifier);
    return collectColumnBasedOnCriteria(structure, skipList, allowedList);
  }

  protected Map<String, ArrayList<T>> collectColumnBasedOnCriteria(JSONArray columnDefinition, ArrayList<T> skipList, ArrayList<T> allowdList) throws BaseStatusCode
  {
    Map<String, ArrayList<T>> columnDetailsMap = new HashMap<String, ArrayList<T>>();

    ArrayList<T> orgColumnList = new ArrayList<T>();
    ArrayList<T> psedoColumns = new ArrayList<T>();

    for (int index = 0; index < columnDefinition.length(); index++)
    {
      try
      {
        JSONObject singleObject = columnDefinition.getJSONObject(index);
        // A missing or null IS_PSEUDO flag counts as a real column.
        boolean isPseudoColumn = !singleObject.isNull("IS_PSEUDO") && singleObject.getBoolean("IS_PSEUDO");
        if (isValidColumn(singleObject))
        {
          T column = getNewColumn(singleObject);
          if (verifySkipListAndAllowedList(column, skipList, allowdList))
          {
            Long transformID = singleObject.isNull("TRANSFORM_ID") ? null : singleObject.getLong("TRANSFORM_ID");
            if (transformID != null)
            {
              // Dependent columns are appended to the real list before the column itself, even
              // when the column is pseudo, so the fetched row holds what the transform reads.
              if(checkAndAddtransformerCache(column, transformID))
              {
               fillDependentColumns(transformID, orgColumnList);
              }
            }
            if (isPseudoColumn)
            {
              psedoColumns.add(column);
            }
            else if (!orgColumnList.contains(column))
            {
              orgColumnList.add(column);
            }
          }
        }
      }
      catch (JSONException e)
      {
        // A bad entry is skipped and the loop goes on with the next one.
        e.printStackTrace();
      }
    }
    // Both keys are always present, possibly with empty lists.
    columnDetailsMap.put("original_columns", orgColumnList);
    columnDetailsMap.put("pseudo_columns", psedoColumns);

    return columnDetailsMap;
  }


  /**
   * This is used to get transformers data.
   * @exception JSONException
   */
  public JSONArray getTransformedData(LinkedList<HashMap<T, Object>> table, Locale locale, TimeZone clientTimeZone) throws JSONException
  {
    JSONArray resultJsonArray = new JSONArray();
    // Output order follows the list order, one JSON object per row.
    for (HashMap<T, Object> singleRowHashMap : table)
    {
      JSONObject rowJsonObject = transform(locale, clientTimeZone, singleRowHashMap);
      resultJsonArray.put(rowJsonObject);
    }

    return resultJsonArray;
  }


  public JSONArray getTransformedDataWithDummyValue(LinkedList<HashMap<T, Object>> table, List<T> dummy, Locale locale, TimeZone clientTimeZone) throws JSONException
  {
    JSONArray resultJsonArray = new JSONArray();
    // Every dummy column is set to null in each row, overwriting any value the row already has for
    // it; the caller's row maps are changed in place.
    HashMap<T, Object> dummymap = new HashMap<T, Object>();
    for (T column : dummy)
    {
      dummymap.put(column, null);
    }
    for (HashMap<T, Object> singleRowHashMap : table)
    {
      singleRowHashMap.putAll(dummymap);
      JSONObject rowJsonObject = transform(locale, clientTimeZone, singleRowHashMap);
      resultJsonArray.put(rowJsonObject);
    }
    return resultJsonArray;
  }


  private JSONObject transform(Locale locale, TimeZone clientTimeZone, HashMap<T, Object> rowHashMap) throws JSONException
  {
    JSONObject rowJsonObject = new JSONObject();
    // One argument map per row, shared by all its cells; converters may add or remove DEFAULT_ARGS
    // in it.
    Map<Object, Object> additionalArgs = new HashMap<Object, Object>();
    additionalArgs.put(ConversionConstants.CLIENT_TIMEZONE, clientTimeZone);
    additionalArgs.put(ConversionConstants.CLIENT_LOCALE, locale);

    for (T key : rowHashMap.keySet())
    {
      String jsonKey = getCustomResultKeyName(key);						//Key name will be set in JSON key name for front end interections.
      DataConverter<T, Object> convertr = getTransformer(key);
      if (convertr != null)
      {
        try
        {
          // The whole row is passed as previous data, so a converter can read its dependent
          // columns. With org.json, a null result removes the key, so null cells are absent from
          // the output.
          rowJsonObject.put(jsonKey, convertr.transform(rowHashMap.get(key), rowHashMap, additionalArgs));
        }
        catch (Exception exp)
        {
          // A failing converter falls back to the raw cell value.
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


  protected abstract boolean verifySkipListAndAllowedList(T column, ArrayList<T> skipList, ArrayList<T> allowdList);

  protected abstract void fillDependentColumns(Long transformID, ArrayList<T> columnList) throws BaseStatusCode;

  protected abstract boolean isValidColumn(JSONObject singleObject) throws JSONException;

  protected abstract T getNewColumn(JSONObject singleObject) throws JSONException;

  protected abstract boolean checkAndAddtransformerCache(T data, Long transformerID);

  protected abstract DataConverter<T, Object> getTransformer(T data);

  protected abstract String getCustomResultKeyName(T key);
}
