/*
 * Turns a configured transform id into a cell converter that calls a named class method by
 * reflection. Converters are cached per id, so each id's configuration row is read once and the
 * same instance is reused for every cell. Default arguments written as "TABLE.COLUMN" strings
 * become Column objects, which the formatter adds to the query as extra columns the method can
 * read from the row.
 */
package com.calvodex.ads.fw.table.converter;

import com.adventnet.ds.query.Column;
import com.calvodex.ads.fw.response.BaseStatusCode;
import com.calvodex.ads.fw.util.ADSCache;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;
import java.util.logging.Logger;

public class RowDataTransformer extends TransformerDataCollector implements DataConverter<Column, Object>
{

  private static final Logger                             LOGGER = Logger.getLogger(RowDataTransformer.class.getName());
  /**
   * Process-wide cache from transform id to converter; nothing in this class removes entries.
   */
  private static final ADSCache<Long, DataConverter<Column, Object>> CACHE  = new ADSCache<Long, DataConverter<Column, Object>>();


  public static DataConverter<Column, Object> getTransformer(Long transformerID) throws BaseStatusCode
  {
    DataConverter<Column, Object> transformer = CACHE.get(transformerID);
    if (transformer == null)
    {
      // A miss builds a converter, which reads its configuration row and may throw BaseStatusCode;
      // only a successful build is cached.
      transformer = new RowDataTransformer(transformerID);
      CACHE.put(transformerID, transformer);
    }
    return transformer;
  }


  private RowDataTransformer(Long transformId) throws BaseStatusCode
  {
    super(transformId);
  }


  /**
   * Invokes the configured class method reflectively; the input value is returned unchanged if that fails.
   */
  @Override
  public Object transform(Object data, Map<Column, Object> previousData, Map<Object, Object> valueParams)
  {
    // This writes into the caller's map, which ClientAbstractFormatter shares across every column
    // of a row, so any earlier default arguments are cleared when this converter has none.
    if (transFormerDefaultArguments != null)
    {
      valueParams.put(ConversionConstants.DEFAULT_ARGS, transFormerDefaultArguments);
    }
    else
    {
      valueParams.remove(ConversionConstants.DEFAULT_ARGS);
    }
    if (super.getClassName() != null && super.getMethodName() != null)
    {
      try
      {
        Class<?> dynamicClass = Class.forName(super.getClassName());
        // The method must be declared on that class itself with parameters exactly (Object, Map,
        // Map); a new instance is made per call, so the class needs a no-argument constructor.
        Method dynamicMethod = dynamicClass.getDeclaredMethod(super.getMethodName(), new Class[]
        { Object.class , Map.class , Map.class });
        return dynamicMethod.invoke(dynamicClass.newInstance(), new Object[]
        { data, previousData, valueParams });
      }
      catch (Exception exp)
      {
        LOGGER.fine("Exception in transformer : " + exp.getMessage());
      }
    }
    return data;
  }
  
  @Override
  protected void setTransFormerDefaultArguments(String[] transFormerDefaultArguments){
    // Runs from the base constructor, before this class's constructor body, and stores Column
    // objects instead of strings.
    this.transFormerDefaultArguments = getColumns(transFormerDefaultArguments);
  }
  
  private static Column[] getColumns(String[] strings )
  {
    ArrayList<Column> columns = new ArrayList<>();
    for(String string : strings)
    {
      // The -1 limit keeps trailing empty parts, so only entries with exactly one dot survive:
      // "T.C" becomes a column, while "T.C." (three parts) and "TC" are skipped.
      String[] parts = string.split("\\.", -1);
      if (parts.length == 2)
      {
        Column column = Column.getColumn(parts[0], parts[1]);
        columns.add(column);
      }
    }
    return columns.toArray(new Column[0]);
  }
}
