/*
 * Loads one transform configuration row by id and holds its class name, method name and default
 * arguments for a converter subclass. The constructor does the lookup and calls the setters, so a
 * subclass override of setTransFormerDefaultArguments changes how arguments are stored.
 */
package com.calvodex.ads.fw.table.converter;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.CommonUtil;

public class TransformerDataCollector
{
  private String className = null;
  private String methodName = null;
  
  protected Object[] transFormerDefaultArguments = null;

  protected TransformerDataCollector(Long transformId) throws BaseStatusCode
  {
    try
    {
      Criteria criteria = new Criteria(Column.getColumn("ADSUIColumnTransformConfigurations", "TRANSFORM_ID"), transformId, 0);
      DataObject dataObject = CommonUtil.getPersistenceLite().get("ADSUIColumnTransformConfigurations", criteria);
      // With no matching row, class and method stay null and the converter passes values through
      // unchanged.
      if (!dataObject.isEmpty())
      {
        // Only the first matching row is used.
        Row row = dataObject.getFirstRow("ADSUIColumnTransformConfigurations");
        this.setClassName(row.get("CLASS").toString());
        this.setMethodName(row.get("METHOD").toString());
        if(row.get("DEFAULT_ARGS") != null){
          // The comma-separated list is split without trimming the entries.
          this.setTransFormerDefaultArguments(row.get("DEFAULT_ARGS").toString().split(","));
        }
      }
    }
    catch (DataAccessException e)
    {
      throw BaseStatusCode.getBaseStatusCode(7430);
    }
  }


  public String getClassName()
  {
    return className;
  }


  protected void setClassName(String className)
  {
    this.className = className;
  }


  public String getMethodName()
  {
    return methodName;
  }


  protected void setMethodName(String methodName)
  {
    this.methodName = methodName;
  }
  
  public Object[] getTransFormerDefaultArguments(){
    return transFormerDefaultArguments;
  }


  protected void setTransFormerDefaultArguments(String[] transFormerDefaultArguments)
  {
    this.transFormerDefaultArguments = transFormerDefaultArguments;
  }


  /**
   * Null and empty arrays both yield null, so callers need only one null check.
   */
  public Object[] getArguments()
  {
    if(transFormerDefaultArguments != null && transFormerDefaultArguments.length > 0)
    {
      return transFormerDefaultArguments;
    }
    return null;
  }
}
