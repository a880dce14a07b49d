/*
 * Fetches table rows for the UI as lists of column-to-value maps, either through the custom view
 * manager or by running generated SQL directly. Key-based search runs in two passes: a reduced
 * copy of the query reads each key and a localize flag, matches the key or its localized text in
 * Java and applies the offset, then the main query is narrowed to the matched keys and run for
 * full rows. Page sizes above MAX_LIMIT are capped, and the passed query is changed in place with
 * its range, sort and criteria.
 */
package com.calvodex.ads.fw.table.datasource;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.model.table.CVTableModel;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.response.BaseStatusCode;
import com.calvodex.ads.fw.table.constants.SearchCondition;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DefaultDataSource {

  private static final Logger LOGGER = Logger.getLogger(DefaultDataSource.class.getName());
  /**
   * Looked up by name through BeanUtil on first use and reused afterwards.
   */
  private static CustomViewManager customViewManager;
  public static LinkedList<HashMap<Column, Object>> getRows(SelectQuery selectQuery, int offset, int limit) throws Exception{
    LinkedList<HashMap<Column, Object>> table = new LinkedList<HashMap<Column, Object>>();
    // A zero limit returns an empty list before the null-query check, so a null query with limit 0
    // does not throw.
    if(limit == 0)
    {
      return table;
    }

    if(selectQuery == null)
    {
      throw BaseStatusCode.getBaseStatusCode(7427);
    }
    
    // For example, a limit of 10000 becomes 8000.
    if(limit > MAX_LIMIT)
    {
      limit = MAX_LIMIT;
    }

    // This sets the range on the caller's query object.
    selectQuery.setRange(new Range(offset, limit));

    LOGGER.log(Level.FINE, "Table view query : " + RelationalAPI.getInstance().getSelectSQL(selectQuery));

    loadRequestResult(selectQuery, table);

    return table;
  }

  public static KeyBasedSearchResult getKeyBasedSearchResult(Column searchColumn, String condnString, SelectQuery selectQuery, Column conditionColumn, Locale locale, int offset, int limit) throws Exception{
    // Defaults to a case-insensitive contains match.
    return getKeyBasedSearchResult(searchColumn, condnString, selectQuery, conditionColumn, locale, offset, limit, SearchCondition.CONTAINS_IGNORE_CASE);
  }

  public static KeyBasedSearchResult getKeyBasedSearchResult(Column searchColumn, String condnString, SelectQuery selectQuery, Column conditionColumn, Locale locale, int offset, int limit, SearchCondition searchType) throws Exception{

    if(limit == 0){
      return KeyBasedSearchResult.getEmptyResultSet();
    }

    if(selectQuery == null)
    {
      throw BaseStatusCode.getBaseStatusCode(7427);
    }
    
    if(limit > MAX_LIMIT)
    {
      limit = MAX_LIMIT;
    }

    // A default ascending sort on the search column is added before cloning, so both passes share
    // the same order.
    if(selectQuery.getSortColumns().isEmpty()){
      selectQuery.addSortColumn(new SortColumn(searchColumn, true));
    }

    // The search pass rewrites select columns and criteria, so it works on a clone and leaves this
    // query for the full-row pass.
    SelectQuery modifiedQuery = (SelectQuery)selectQuery.clone();
    KeyBasedSearchResult initialSearchResult = getKeyBasedSearchList(modifiedQuery, searchColumn, condnString, conditionColumn, locale, offset, limit, searchType);

    if(initialSearchResult.isEmpty())
    {
      return KeyBasedSearchResult.getEmptyResultSet();	//For no result cases
    }

    // The matched keys become a criteria on the search column that is ANDed into the main query.
    Criteria derivedCriteria = new Criteria(searchColumn, initialSearchResult.getSearchedList().toArray(), 8);

    selectQuery.setRange(new Range(0, limit));	//Range starts at 0, as the searched list already applies the offset.
    setCombinedCriteria(selectQuery, derivedCriteria);

    LOGGER.log(Level.FINE, "Table view query : " + RelationalAPI.getInstance().getSelectSQL(selectQuery));

    LinkedList<HashMap<Column,Object>> table = new LinkedList<HashMap<Column,Object>> ();
    loadRequestResult(selectQuery, table);
    // The result carries the matched keys, the total match count and the full rows.
    initialSearchResult.setResultList(table);
    return initialSearchResult;
  }

  @Deprecated
  private static KeyBasedSearchResult getKeyBasedSearchList(SelectQuery modifiedQuery, Column searchColumn, String condnString, Column conditionColumn, Locale locale, int offset, int limit, SearchCondition searchType)
  {
    // Select columns are replaced by exactly the search column and condition column, which the
    // loop reads by position 1 and 2.
    ArrayList<Column> selectColumns = (ArrayList<Column>) modifiedQuery.getSelectColumns();
    for(Column column : selectColumns){
      modifiedQuery.removeSelectColumn(column);
    }

    modifiedQuery.addSelectColumn(searchColumn);
    modifiedQuery.addSelectColumn(conditionColumn);

    Criteria notnullCriteria = new Criteria(searchColumn, null, 1);
    setCombinedCriteria(modifiedQuery,notnullCriteria);

    List<String> resultString = new ArrayList<String>();
    Connection connection = null;
    DataSet dataset = null;
    long totalCount = 0;
    try
    {
      // The search text is lowercased once; the value it is matched against is not changed here.
      String derivedString = condnString.toLowerCase();

      RelationalAPI relInstence = RelationalAPI.getInstance();
      ADSResourceBundle resourceBundle = I18N.getInstance().getBundle(locale);

      connection = relInstence.getConnection();
      dataset = relInstence.executeQuery(modifiedQuery, connection);

      int counter = 1;
      while (dataset.next())
      {
        String key = dataset.getValue(1).toString();
        Boolean condition = dataset.getAsBoolean(2);
        // When the flag is true the key is looked up as a resource bundle key and the localized
        // text is matched, yet the raw key is what gets stored.
        String value = condition ? resourceBundle.getString(key) : key;
        if(searchType.applyCondition(value, derivedString))
        {
          // Counter starts at 1, so offset-1 matches are skipped: with offset 3 the first two
          // matches raise counter to 3 and the third is kept; offsets 0 and 1 skip nothing.
          if (offset > counter)
          {
            counter++;
          }
          else if (resultString.size() <= limit)
          {
            resultString.add(key);
          }
          // Every match is counted, including skipped ones, so totalCount is the full match total
          // for paging.
          totalCount++;
        }
      }
    }
    catch (Exception exp)
    {
      // Any failure is rethrown unchecked; the finally block still closes the data set and
      // connection.
      throw new RuntimeException(exp);
    }
    finally
    {
      closeResultSetOrDataSet(null, dataset);
      closeStmtAndConnection(null, connection);
    }

    return new KeyBasedSearchResult(resultString, totalCount);
  }

  private static void setCombinedCriteria(SelectQuery selectQuery, Criteria derivedCriteria)
  {
    Criteria existingCriteria = selectQuery.getCriteria();
    if(existingCriteria == null){
      selectQuery.setCriteria(derivedCriteria);
    }
    else{
      selectQuery.setCriteria(existingCriteria.and(derivedCriteria));
    }
  }




  /**
   * Runs SQL generated from the query straight through RelationalAPI instead of the view manager.
   * Each value is read by column alias and keyed under a column rebuilt with originalTable, so
   * rows look as if they came from that table. Rows are appended to table and their count
   * returned.
   */
  public static int loadArchiveRequestResult(String originalTable, SelectQuery selectQuery, LinkedList<HashMap<Column,Object>> table) throws Exception {

    DataSet dataSet = null;
    Connection connection = null;
    int totalRows = 0;
    try 
    {
      RelationalAPI relapi = RelationalAPI.getInstance();

      connection = relapi.getConnection();
      String query = relapi.getDBAdapter().getSQLGenerator().getSQLForSelect(selectQuery);

      dataSet = relapi.executeQuery(query, connection);
      while(dataSet.next()){
        HashMap<Column, Object> singleRow = new HashMap<Column, Object>();
        List<Column> columnList = selectQuery.getSelectColumns();

        for(int columnIndex = 0; columnIndex < columnList.size(); columnIndex++){
          Column column = columnList.get(columnIndex);
          Column modified = Column.getColumn(originalTable, column.getColumnName(),column.getColumnAlias());
          singleRow.put(modified, dataSet.getValue(column.getColumnAlias()));
        }
        totalRows++;
        table.add(singleRow);
      }
    }
    finally
    {
      closeResultSetOrDataSet(null, dataSet);
      closeStmtAndConnection(null, connection);
    }

    return totalRows;
  }

  /**
   * Fetches through the TableViewManager custom view bean and appends one map per model row, keyed
   * by the model's columns; returns the model's row count.
   */
  public static int loadRequestResult(SelectQuery selectQuery, LinkedList<HashMap<Column,Object>> table) throws Exception
  {
    CustomViewRequest customViewRequest = new CustomViewRequest(selectQuery);
    if (customViewManager == null)
    {
      customViewManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
    }
    ViewData viewData = customViewManager.getData(customViewRequest);
    CVTableModel model = (CVTableModel)viewData.getModel();

    int rowcount = model.getRowCount();
    for(int rowIndex = 0; rowIndex < rowcount; rowIndex++)
    {
      HashMap<Column,Object> singleRow = new HashMap<Column, Object>();
      Column[] columnList = model.getColumns();

      for(int columnIndex = 0; columnIndex < columnList.length; columnIndex++)
      {
        singleRow.put(columnList[columnIndex], model.getValueAt(rowIndex, columnIndex));
      }
      table.add(singleRow);
    }
    return rowcount;
  }

  /**
   * Each resource is closed in its own try, so a failure closing one still lets the other close;
   * failures are logged, not thrown, and nulls are ignored.
   */
  public static void closeStmtAndConnection(Statement stmt, Connection con) {
    try {
      if (stmt != null)
      {
        stmt.close();
      }
    }
    catch (Exception exp)
    {
      LOGGER.info("Exception while closing the statement");
    }
    try {
      if (con != null)
      {
        con.close();
      }
    }
    catch (Exception exp)
    {
      LOGGER.info("Exception while closing the connection");
    }
  }
  /**
   * Same pattern as closeStmtAndConnection, for result sets and data sets.
   */
  public static void closeResultSetOrDataSet(ResultSet rs, DataSet ds)
  {
    try {
      if (rs != null)
      {
        rs.close();
      }
    }
    catch (Exception exp)
    {
      LOGGER.info("Exception while closing Resultset");
    }
    try {
      if (ds != null)
      {
        ds.close();
      }
    }
    catch (Exception exp)
    {
      LOGGER.info("Exception while closing DataSet");
    }
  }

  /**
   * Upper bound on rows per page for both fetch paths.
   */
  private static final int MAX_LIMIT = 8000;
}
