package com.calvodex.ads.fw.common.table.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.ads.fw.common.table.handler.ClientTableDBHandler;

import java.sql.Types;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientTableDBUtil {

  /**
   * Returns the Criteria object based on the typeof Date search.
   *
   * @param tableName String representing the tableName
   * @param columnName String representing the columnName
   * @param dateRange JSON Array representing the DateRange
   * @param type the type representing the type of date search
   * @return the Criteria Object with respect to the Date search
   * @throws JSONException on error while parsing the DateRange or while accessing the criteria for the given
   *                       type of search.
   */
  public static Criteria getCriteriaForDate(String tableName, String columnName, JSONArray dateRange, int type)
      throws JSONException {
    // Builds the Column from the table and column names and hands off to the Column overload, so
    // both overloads yield the same Criteria.
    final Column tableCol = Column.getColumn(tableName, columnName);
    return getCriteriaForDate(tableCol, dateRange, type);
  }

  /**
   * Returns the Criteria object based on the typeof Date search.
   *
   * @param tableCol the {@link com.adventnet.ds.query.Column} object representing the column for which criteria is
   *                 required.
   * @param dateRange JSON Array representing the DateRange
   * @param type the type representing the type of date search
   * @return the Criteria Object with respect to the Date search
   * @throws JSONException on error while parsing the DateRange or while accessing the criteria for the given
   *                       type of search.
   */
  public static Criteria getCriteriaForDate(Column tableCol, JSONArray dateRange, int type) throws JSONException {

    // Stays null unless one of the type branches below matches.
    Criteria subCrit = null;

    // converting JSONArray to ARRAY to construct Criteria using BETWEEN/NOT BETWEEN
    Object[] dateRangeArr = new Object[dateRange.length()];
    // Copies elements as stored, so the BETWEEN bounds keep the JSON value types (String or
    // Number).
    for (int i = 0; i < dateRange.length(); i++) {
      dateRangeArr[i] = dateRange.get(i);
    }

    // 14 is the BETWEEN comparator, 15 is NOT BETWEEN
    if (type == 0 || type == 14) {
      // Type 0 and the comparator 14 itself both give BETWEEN over every element of dateRange, so
      // the array should hold exactly the two bounds, start first.
      subCrit = new Criteria(tableCol, dateRangeArr, 14);
    }
    else if (type == 1 || type == 15) {
      // Type 1 and comparator 15 both give NOT BETWEEN over the same bound array.
      subCrit = new Criteria(tableCol, dateRangeArr, 15);
    }
    else if (type == 5) {
      // Only the second element is used and it must be a String, or the cast throws
      // ClassCastException; a non-numeric value throws NumberFormatException, which is not a
      // JSONException.
      Long endDate = Long.parseLong((String) dateRange.get(1));
      // Type 5 is passed through unchanged as the comparator, compared against the end bound
      // alone.
      subCrit = new Criteria(tableCol, endDate, type);
    }
    else if (type == 7) {
      // Only the first element is used, with the same String cast and parse rules as the end
      // bound.
      Long startDate = Long.parseLong((String) dateRange.get(0));
      subCrit = new Criteria(tableCol, startDate, 7);
    }

    // Null for any type other than 0, 1, 5, 7, 14 or 15, so callers must handle a missing
    // criterion.
    return subCrit;
  }

  /**
   * Returns the Column with the respective column function applied
   *
   * @param columnName the {@link com.adventnet.ds.query.Column} to apply the function on
   * @param columnFunctionConfig the {@link JSONObject} configuration for column function.
   * @return the Column object with the respective function applied
   * @throws Exception the exception while creating the column object with function applied.
   */
  public static Column getColumnFunction(Column columnName, JSONObject columnFunctionConfig) throws Exception{
	  Object[] args = new Object[1];
    final String columnFunction = columnFunctionConfig.optString("COLUMN_FUNCTION", null);
    // No COLUMN_FUNCTION key leaves the column unchanged.
    if(columnFunction == null){
      return columnName;
    }

	  // Function names are matched case-insensitively; each aggregate sets the result SQL type
	  // explicitly.
	  if  (columnFunction.equalsIgnoreCase("count")){
		  columnName = columnName.count();
		  columnName.setType(Types.INTEGER);
	  }
	  else if (columnFunction.equalsIgnoreCase("distinct_count")){
		  // Distinct is applied before count, giving COUNT(DISTINCT col).
		  columnName = columnName.distinct();
	    columnName = columnName.count();
		  columnName.setType(Types.INTEGER);
	  }
	  else if (columnFunction.equalsIgnoreCase("average")){
		  columnName = columnName.average();
		  columnName.setType(Types.FLOAT);
	  }
	  else if (columnFunction.equalsIgnoreCase("minimum")){
		  columnName = columnName.minimum();
		  // Minimum, maximum and summation are all typed BIGINT whatever the source column type.
		  columnName.setType(Types.BIGINT);
	  }
	  else if (columnFunction.equalsIgnoreCase("maximum")){
		  columnName = columnName.maximum();
		  columnName.setType(Types.BIGINT);
	  }
	  else if (columnFunction.equalsIgnoreCase("summation")){
    	columnName = columnName.summation();
    	columnName.setType(Types.BIGINT);
	  }
	  else{
      // Unknown names go first to the handler; only when it returns null is the name used as a
      // generic function over this column.
      Column functionColumn = ClientTableDBHandler.getColumnFunction(columnFunctionConfig);
      if(functionColumn != null){
        return functionColumn;
      }

      args[0] = columnName;
      columnName = Column.createFunction(columnFunction, args);
	  }

    return columnName;
  }

}
