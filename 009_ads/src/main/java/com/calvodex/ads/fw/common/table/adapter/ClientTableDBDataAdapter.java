/*
 * Runs a paged database read around a SelectQuery that the caller supplies through setSelectQuery,
 * then shapes the rows for the client. Callers add columns, joins, sort columns, criteria and a
 * group-by to that query. getTotalCount must be called before page, because it caches the count
 * that page checks. page fetches the rows through DBDataSource and hands them to a
 * ClientDBDataFormatter looked up from ObjectFactory, passing the identifier's transformer key.
 * JSON-built criteria are gathered separately in jsonCriteriaObj and are only exposed through
 * their getters; they are not applied to the query here.
 */
package com.calvodex.ads.fw.common.table.adapter;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.calvodex.ads.fw.common.db.datasource.DBDataSource;
import com.calvodex.ads.fw.common.db.datasource.KeyBasedSearchResult;
import com.calvodex.ads.fw.common.db.util.DBUtilHandler;
import com.calvodex.ads.fw.common.table.TableUniqueIdentifier;
import com.calvodex.ads.fw.common.table.datasource.ClientDBDataFormatter;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientTableDBDataAdapter extends ClientTableDataAdapter
{
    private SelectQuery selectQuery = null;
    private String tableName = null;
    private Criteria criteria = null;
    private List<Column> dummyColumn = null;
    /**
     * Cached row count; 0 also means "not fetched", so a query with no rows is counted again on
     * every getTotalCount call.
     */
    private long directCount = 0;
    /**
     * Set by getTotalCount; page refuses to run until it is true.
     */
    private boolean countFetched = false;
    /**
     * These three count options are read only when getTotalCount queries, so they must be set
     * before the first count; after that the cached value wins.
     */
    private String tableAliasNameToGetCount =null;
    private String columnNameToGetCount = "*";
    private boolean isDistinctCount = false;
    /**
     * Holds at most two Criteria, under "whereClauseCriteria" and "groupByCriteria", the same keys
     * ClientTableDBCriteriaBuilder produces.
     */
    private JSONObject jsonCriteriaObj = new JSONObject();
    
    public ClientTableDBDataAdapter(TableUniqueIdentifier tableIdentifier, Locale locale, TimeZone timeZone, String dateFormat)
    {
        this(tableIdentifier, locale, timeZone, dateFormat, null, null);
        // The delegated constructor already calls init; init only copies the table name from the
        // identifier, so running it again gives the same value.
        init();
    }

    public ClientTableDBDataAdapter(TableUniqueIdentifier tableIdentifier, Locale locale, TimeZone timeZone, String dateFormat, Long startTime, Long endTime) 
    {
        super(tableIdentifier, locale, timeZone, dateFormat, startTime, endTime);
        init();
    }
    
    public void init()
    {
        try
        { 
            // A null identifier throws here; the exception is caught and logged, and tableName
            // stays null.
            tableName = tableIdentifier.getTableName();
        }
        catch (Exception e)
        {
            Logger.getLogger("ADSLogger").log(Level.INFO,"Error while initialising ResourceDBAdapter",e.getMessage());
        }
    }

    public void setSelectQuery(SelectQuery selectQuery) 
    {
        this.selectQuery = selectQuery;
    }

    public SelectQuery getSelectQuery() 
    {
        return selectQuery;
    }

    /**
     * This overload does not check selectQuery for null, unlike the sort, criteria, join and
     * group-by methods.
     */
    public void addSelectColumn(List<Column> columnList)
    {
        List<Column> columnAdded = selectQuery.getSelectColumns();
        // Stop duplicates while adding columns
        if (columnAdded != null)
        {
            // removeAll works on the caller's list, so columns already selected are also removed
            // from the list that was passed in.
            columnList.removeAll(columnAdded);
        }
        selectQuery.addSelectColumns(columnList);
    }

    public void addDummyColumns(List<Column> columnList)
    {
        this.dummyColumn = columnList;
    }

    public void addSelectColumn(Column column)
    {
        // contains compares by Column.equals, so an equal column added twice is selected once.
        if (!selectQuery.getSelectColumns().contains(column))
        {
            selectQuery.addSelectColumn(column);
        }
    }

    public void addSortColumn(SortColumn sortColumn)
    {
        if(selectQuery == null)
        {
            throw new IllegalAccessError("Data Adapter is not initialized properly");
        }

        selectQuery.addSortColumn(sortColumn);
    }

    public void addSortColumn(List<SortColumn> sortColumns)
    {
        if(selectQuery == null)
        {
            throw new IllegalAccessError("Data Adapter is not initialized properly");
        }

        selectQuery.addSortColumns(sortColumns);
    }

    public void addCriteria(Criteria criteria) throws IllegalAccessError
    {
        // A null criteria returns before the query check, so it never throws even on an adapter
        // with no query.
        if(criteria == null)
        {
            return;
        }
        if(selectQuery == null)
        {
            throw new IllegalAccessError("Data Adapter is not initialized properly");
        }

        // Criteria accumulate with AND: addCriteria(a) then addCriteria(b) leaves the query
        // filtered by a AND b.
        if(this.criteria == null)
        {
            this.criteria = criteria;
        }
        else
        {
            this.criteria = this.criteria.and(criteria);
        }

        selectQuery.setCriteria(this.criteria);
    }
    
    public void addCriteriaJSON(JSONObject critObj) throws JSONException{
        if(critObj == null)
        {
            return;
        }
        // For each key, the incoming value is stored when nothing is there yet; a null incoming
        // value then removes the key, as org.json's put does with null. Otherwise the stored
        // criteria is ANDed with the incoming one.
        jsonCriteriaObj.put("groupByCriteria", jsonCriteriaObj.opt("groupByCriteria")==null ? critObj.opt("groupByCriteria") : ((Criteria)jsonCriteriaObj.get("groupByCriteria")).and((Criteria)critObj.opt("groupByCriteria")));
        jsonCriteriaObj.put("whereClauseCriteria", jsonCriteriaObj.opt("whereClauseCriteria")==null ? critObj.opt("whereClauseCriteria") : ((Criteria)jsonCriteriaObj.get("whereClauseCriteria")).and((Criteria)critObj.opt("whereClauseCriteria")));
    }
    
    public Criteria getWhereClauseCriteria(){
        return (Criteria) jsonCriteriaObj.opt("whereClauseCriteria");
    }
    
    public Criteria getGroupByCriteria(){
        return (Criteria) jsonCriteriaObj.opt("groupByCriteria");
    }

    public void addJoin(Join join)
    {
        if(join == null)
        {
            return;
        }
        if(selectQuery == null)
        {
            throw new IllegalAccessError("Data Adapter is not initialized properly");
        }
        selectQuery.addJoin(join);
    }
    
    public void addGroupByClause(GroupByClause gbc){
        if(gbc == null)
        {
            return;
        }
        if(selectQuery == null)
        {
            throw new IllegalAccessError("Data Adapter is not initialized properly");
        }
        selectQuery.setGroupByClause(gbc);
    }
    
    /**
     * Unlike addCriteria this replaces the accumulated criteria instead of ANDing; passing null
     * clears the filter on the query.
     */
    public void resetToDefaultCriteria(Criteria defaultCriteria)
    {
        if(selectQuery == null)
        {
            throw new IllegalAccessError("Data Adapter is not initialized properly");
        }

        this.criteria = defaultCriteria;
        selectQuery.setCriteria(this.criteria);
    }
    
   
    /**
     * Returns null when the count is not positive or when fetching or formatting throws. Note that
     * getRows takes offset before limit, the reverse of this method's parameters.
     */
    public JSONArray page(int limit, int offset)
    {
        // The count is only set by getTotalCount, which has to be called before paging
        if(!countFetched){
            throw new IllegalStateException();
        }
        // The cached count is reused here, except that a count of 0 is fetched again.
        if(getTotalCount() <= 0)
        {
            return null;
        }

        LinkedList<HashMap<Column, Object>> mapLinkedListFromDb = new LinkedList<HashMap<Column, Object>>();
        try
        {
            // An offset beyond the total skips the database call, so the formatter receives an
            // empty list: with 50 rows, offset 60 fetches nothing.
            if(offset <= directCount)
            {
                mapLinkedListFromDb.addAll(DBDataSource.getRows(selectQuery, offset, limit));
            }
            mapLinkedListFromDb.size();
            return getTransformedResult(mapLinkedListFromDb, tableIdentifier.getTransformerKey());
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * The formatter is resolved on each call from the configured implementation key; setting dummy
     * columns switches the call to the variant that also receives those columns.
     */
    public JSONArray getTransformedResult(LinkedList<HashMap<Column,Object>> mapLinkedListFromDb, String transformerKey) throws Exception
    {
        JSONArray resultJsonArray = null;
        if(dummyColumn == null)
        {
            resultJsonArray = ((ClientDBDataFormatter)ObjectFactory.getInstance().getImpl("CLIENT_TABLE_DB_DATA_FORMATTER_IMPL_CLASS")).getTransformedData(mapLinkedListFromDb, locale,timeZone,dateFormat, transformerKey);
        }
        else
        {
            resultJsonArray = ((ClientDBDataFormatter) ObjectFactory.getInstance().getImpl("CLIENT_TABLE_DB_DATA_FORMATTER_IMPL_CLASS")).getTransformedDataWithDummyValue(mapLinkedListFromDb, dummyColumn, locale,timeZone,dateFormat, transformerKey);
        }
    
        return resultJsonArray;
    
    }
    
    /**
     * The search uses the locale passed in, while formatting uses the adapter's own locale. If
     * anything throws, the exception is printed and the result is returned as far as it got, which
     * is null if the search itself failed.
     */
    public KeyBasedSearchResult getkeyBasedSearchResult(Column column,String condnString, Column conditionColumn,Locale locale,int offset,int limit)
    {
        KeyBasedSearchResult mapLinkedListFromDb = null;
        try
        {
            mapLinkedListFromDb = DBDataSource.getKeyBasedSearchResult(column, condnString, selectQuery, conditionColumn, locale, offset, limit);
            mapLinkedListFromDb.setResultArrayForClient(getTransformedResult(mapLinkedListFromDb.getResultList(), tableIdentifier.getTransformerKey()));
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        return mapLinkedListFromDb;
    }
    

    @Override
    public long getTotalCount()
    {
        // Only the first call that returns a nonzero count queries the database; later calls
        // return the stored value.
        if(directCount == 0){
            directCount = DBUtilHandler.getTotalCount(selectQuery, tableAliasNameToGetCount, columnNameToGetCount, isDistinctCount);
            countFetched = true;
        }
        return directCount;
    }
    
    public TimeZone getTimeZone()
    {
        return timeZone;
    }
    public void setTimeZone(TimeZone timeZone)
    {
        // The new zone applies to rows formatted afterwards, since formatting reads this field on
        // each call.
        this.timeZone = timeZone;
    }
    public void setTableAliasNameToGetCount(String tableAliasNameToGetCount)
    {
        this.tableAliasNameToGetCount = tableAliasNameToGetCount;
    }
    public void setColumnNameToGetCount(String columnNameToGetCount)
    {
        this.columnNameToGetCount = columnNameToGetCount;
    }
    public void setDistinctCount(boolean distinctCount)
    {
        this.isDistinctCount = distinctCount;
    }
}
