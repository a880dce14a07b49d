/*
 * Applies the column formatting to database columns: a column comes from COLUMN_TABLENAME and
 * COLUMNNAME, output keys are alias plus column name, and each column's transform id is kept in a
 * static map shared by all tables. Dependent columns come from the converter's default arguments.
 */
package com.calvodex.ads.fw.table.datasource;

import com.adventnet.ds.query.Column;
import com.calvodex.ads.fw.response.BaseStatusCode;
import com.calvodex.ads.fw.table.converter.DataConverter;
import com.calvodex.ads.fw.table.converter.RowDataTransformer;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientDBDataFormatter extends ClientAbstractFormatter<Column>
{
  private static final Map<Column, Long> COLUMN_TRANSFORMER_CACHE = new ConcurrentHashMap<Column, Long>();
  private static ClientDBDataFormatter   instence                 = null;
  private static final Logger LOGGER = Logger.getLogger(ClientDBDataFormatter.class.getName());
  /**
   * Created on first call and reused afterwards.
   */
  public static ClientDBDataFormatter getInstence()
  {
    if (instence == null)
    {
      instence = new ClientDBDataFormatter();
    }
    return instence;
  }

  private ClientDBDataFormatter()
  {
    super();
  }

  @Override
  protected boolean checkAndAddtransformerCache(Column data, Long transformerID)
  {
    // The first transform id registered for a column is kept; later ids for the same column are
    // ignored. It always returns true, so dependents are always filled.
    if(!COLUMN_TRANSFORMER_CACHE.containsKey(data))
    {
      COLUMN_TRANSFORMER_CACHE.put(data, transformerID);
    }
    return true;
  }

  @Override
  protected Column getNewColumn(JSONObject singleObject) throws JSONException
  {
    return Column.getColumn(singleObject.getString("COLUMN_TABLENAME"),
        singleObject.getString("COLUMNNAME"));
  }

  @Override
  protected boolean isValidColumn(JSONObject singleObject) throws JSONException
  {
    if(!singleObject.isNull("COLUMN_TABLENAME") && !singleObject.getString("COLUMN_TABLENAME").isEmpty())
    {
      return true;
    }
    return false;
  }

  @Override
  protected void fillDependentColumns(Long transformID, ArrayList<Column> columnList)
      throws BaseStatusCode
  {
    // Building the converter may throw BaseStatusCode when its configuration cannot be read, which
    // aborts column collection.
    DataConverter<Column, Object> transformer = RowDataTransformer.getTransformer(transformID);
    Object[] columns = transformer.getArguments();
    if(columns != null)
    {
      for(Object col : columns)
      {
        // Only Column arguments are added; anything else is ignored.
        if(col != null && col instanceof Column)
        {
          Column depdntCol = (Column)col;
          if(!columnList.contains(depdntCol)){
            columnList.add(depdntCol);
          }
        }
      }
    }
  }

  @Override
  protected DataConverter<Column, Object> getTransformer(Column data)
  {
    // Columns with no registered id, or whose converter fails to load, get null, so their raw
    // value is output.
    Long transformer = COLUMN_TRANSFORMER_CACHE.get(data);
    if(transformer != null){
      try
      {
        return RowDataTransformer.getTransformer(transformer);
      }
      catch(BaseStatusCode e)
      {
        LOGGER.fine("Exception in convertion method collection : "+ e.getMessage());
        return null;
      }
    }
    return null;
  }

  @Override
  protected String getCustomResultKeyName(Column key)
  {
    // For example, alias U and column NAME give the key U_NAME.
    return key.getTableAlias() + "_" + key.getColumnName();
  }

  @Override
  protected boolean verifySkipListAndAllowedList(Column column, ArrayList<Column> skipList,ArrayList<Column> allowdList)
  {
    // The skip list wins over the allow list; a null allow list allows every column.
    if ((skipList == null || !skipList.contains(column)) && (allowdList == null || allowdList.contains(column)))
    {
      return true;
    }
    return false;
  }
}
