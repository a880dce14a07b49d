/*
 * Turns JSON table configuration into query objects: a base select query with joins, plain or
 * function-wrapped columns with aliases, sort columns, group-by columns, and where-clause and
 * group-by criteria. Default criteria and advanced search entries are first rewritten as filter
 * rows with the keys fieldName, value, fieldType, queryCondition and logic. Those rows are then
 * handed to getTableFilterCriteria, which is the one place here that builds Criteria. Column
 * configs are found by a linear search on ALIAS_NAME or CONFIG_ID. All members are static, and the
 * only shared state is the meta adapter resolved once at class load.
 */
package com.calvodex.ads.fw.common.table.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.calvodex.ads.fw.common.table.ClientTableDBMetaInterface;
import com.calvodex.ads.fw.common.table.util.ClientTableDBUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClientTableDBHandler
{
    private static final Logger LOGGER = Logger.getLogger(ClientTableDBHandler.class.getName());
    /**
     * Set once by the static block below; it stays null if the factory throws, and
     * getColumnFunction then fails on every call.
     */
    private static final ClientTableDBMetaInterface DB_META_ADAPTER;
    
    static
    {
        ClientTableDBMetaInterface metaAdapter = null;
        try
        {
            metaAdapter = ObjectFactory.getInstance().getClientDBMetaAdapter();
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE,"Error while initialising  tableMetaAdapter :: ",e);
        }
        finally
        {
            // Assigning in finally gives the blank static final exactly one value on both the
            // success and the failure path.
            DB_META_ADAPTER = metaAdapter;
        }
    }
    
    /**
     * Returns the column function built by the configured DB meta adapter
     * @param params column Obj which holds column details
     */
    public static Column getColumnFunction(JSONObject params)
    {
        // Depends wholly on the adapter; unlike ClientTableDBUtil.getColumnFunction used elsewhere
        // in this class, it gets no base column.
        return DB_META_ADAPTER.getColumnFunction(params);
    }
    
    /**
     * Returns Select Query for  columnconfig base table 
     * @param joinArr Join query details
     */
    public static SelectQuery getBaseQuery(JSONArray joinArr) throws Exception
    {
        SelectQuery query = null;
        if(joinArr.length() < 0)
        {
            return null;
        }
        // The first pass only picks the starting table; each entry flagged IS_INITIAL_TABLE
        // creates a fresh query, so if several are flagged the last one wins.
        for(int i=0;i<joinArr.length();i++)
        {
			JSONObject joinObj = joinArr.getJSONObject(i);
			if(joinObj.optBoolean("IS_INITIAL_TABLE"))
			{
				query = new SelectQueryImpl(Table.getTable(joinObj.getString("BASE_TABLE_NAME")));
			}
		}
		// Without a flagged entry there is no table to join onto, so null is returned instead of a
		// query.
		if(query == null)
		{
			LOGGER.log(Level.INFO,"Base Table Config missing :: {0}", joinArr);
			return null;
		}
        // The second pass visits every entry, including the initial one. JOIN_TYPE 1 or 2 joins
        // base to join table, 3 or 4 swaps the tables and columns, and any other value adds
        // nothing, including 0 from optInt when the key is absent. For example,
        // {BASE_TABLE_NAME:A, JOIN_TABLE_NAME:B, JOIN_TYPE:3} yields Join(B, A, ...).
        for(int i=0;i<joinArr.length();i++)
        {
            JSONObject childObj = joinArr.getJSONObject(i);
            String baseTableName = childObj.getString("BASE_TABLE_NAME");
            String baseTableColumn = childObj.optString("BASE_TABLE_COLUMN");
            String joinTableName = childObj.optString("JOIN_TABLE_NAME");
            String joinTableColumn = childObj.optString("JOIN_TABLE_COLUMN");
            Integer joinType = childObj.optInt("JOIN_TYPE");
            if(joinType == 1 || joinType == 2)
            {
                query.addJoin(new Join(baseTableName,joinTableName,new String[] {baseTableColumn},new String[] {joinTableColumn}, joinType));
            }
            else if(joinType == 3 || joinType == 4)
            {
                query.addJoin(new Join(joinTableName,baseTableName,new String[] {joinTableColumn},new String[] {baseTableColumn},joinType));
            }
        }
        
        return query;
    }
    
    /**
     * Returns column obj of a table config
     * @param columnObject clientTable column config obj 
     */
    public static Column getColumnObj(JSONObject columnObject) throws Exception
    {
        // COLUMN_TABLENAME is required and must be a String; get throws when it is absent and the
        // cast fails for other types.
        String dbTableName = (String) columnObject.get("COLUMN_TABLENAME");
        // DB_COLUMNNAME overrides COLUMNNAME, but the getString fallback is evaluated first, so
        // COLUMNNAME must exist even when DB_COLUMNNAME is set.
        String queryColumnName = columnObject.optString("DB_COLUMNNAME", columnObject.getString("COLUMNNAME")); 
        String fieldName = (String)columnObject.opt("ALIAS_NAME");
        Column queryColumn = new Column(dbTableName,queryColumnName);
        // The wrapped column replaces the plain one, so its table alias is set again to the
        // configured table.
        if(columnObject.opt("COLUMN_FUNCTION") != null)
        {
            queryColumn  = ClientTableDBUtil.getColumnFunction(queryColumn, columnObject); 
            queryColumn.setTableAlias(dbTableName);
        }
        // opt returns null for a missing ALIAS_NAME, so the column then keeps no alias.
        if(fieldName != null)
        {
            queryColumn.setColumnAlias(fieldName); 
        }
        return queryColumn;
    }
    
    /**
     * Returns List of Sort Columns of a table object
     * @param sortArr sort columnConfig Json Array
     */
    public static List<SortColumn> getDefaultDBSortColumn(JSONArray sortArr) throws Exception
    {
        List<SortColumn> sortList = new ArrayList<SortColumn>();
        if(sortArr.length() < 0)
        {
            return null;
        }
        for(int i=0;i<sortArr.length();i++)
        {
            JSONObject sortObj = sortArr.getJSONObject(i);
            // Only entries with ISSORTABLE of 2 or more become sort columns, in array order. For
            // example, 2 sorts ascending, 3 descending, and 0, 1 or a missing value is skipped.
            if(sortObj.optInt("ISSORTABLE") >= 2)
            {
                Column queryColumn = getColumnObj(sortObj);
                // even ISSORTABLE values sort ascending, odd ones descending
                boolean isAscending = ((sortObj.getInt("ISSORTABLE")%2) == 0)?true:false;
                SortColumn sortColumn = new SortColumn(queryColumn, isAscending);
                sortList.add(sortColumn);
            }
        }
        return sortList;
    }
    
    /**
     * Returns default column filters,if any exists
     * @param columnInfoArr clientTable columns details
     * @param defaultCritArr  clientTable default search criteria conditions
     */
    
    public static JSONObject getTableDefaultCriteria(JSONArray columnInfoArr, JSONArray defaultCritArr)
    {
        JSONObject defaultCriteriaObject = new JSONObject();
        if(defaultCritArr.length() < 0)
        {
            return null;
        }
        try
        {
            JSONArray defaultCriteriaArr = new JSONArray();
            // Each default entry becomes one filter row; entries whose COLUMN_ID matches no
            // CONFIG_ID are logged and skipped.
            for(int i =0;i<defaultCritArr.length();i++)
            {
                JSONObject defaultCriteriaRowObject = new JSONObject();
                JSONObject defaultCritObj = defaultCritArr.getJSONObject(i);
                // This is the comparator for types not handled below; the type branches replace
                // it, and DEFAULT_CRITERIA_COMPARATOR replaces both.
                int queryCriteria = 12;
                Object queryValue = defaultCritObj.opt("DEFAULT_VALUE");
                JSONObject columnObj = null;
                // columnObj is reset after each mismatch, so it is non-null after the loop only
                // when a match was found.
                for(int j = 0;j<columnInfoArr.length();j++)
                {
                    columnObj = columnInfoArr.getJSONObject(j);
                    if(columnObj.getInt("CONFIG_ID") == defaultCritObj.getInt("COLUMN_ID"))
                    {
                        break;
                    }
                    columnObj = null;
                }
                if(columnObj == null)
                {
                    LOGGER.log(Level.INFO,"No corresponding adsuicolumnconfiguration found for :: {0}",defaultCritObj.get("COLUMN_ID"));
                    continue;
                }
                String columnName = columnObj.getString("ALIAS_NAME");
                // A missing FIELD_TYPE falls back to 102, which getTableFilterCriteria treats as a
                // string type.
                int fieldType = columnObj.optInt("FIELD_TYPE",102);
                if(fieldType == 110)  // DATE
                {
                    queryCriteria = 14;
                    // Date defaults are stored as JSON array text and parsed here, because the
                    // date branch of getTableFilterCriteria reads the value as a JSONArray.
                    queryValue = (queryValue != null) ? new JSONArray((String) queryValue) : null;
                }
                if(fieldType == 101) // BIG INTEGER
                {
                   queryCriteria = 0;
                   // Non-numeric text throws NumberFormatException, which the catch below rethrows
                   // as IllegalStateException.
                   queryValue = (queryValue != null) ? Long.parseLong((String) queryValue) : null;
                }
                if(fieldType == 120) // BOOLEAN
                {
                    queryCriteria = 0;
					// Boolean.valueOf gives false for any text other than "true" in any letter
					// case.
					queryValue = (queryValue != null) ? Boolean.valueOf((String) queryValue) : null;					
                }
                queryCriteria = defaultCritObj.optInt("DEFAULT_CRITERIA_COMPARATOR", queryCriteria);
				defaultCriteriaRowObject.put("fieldName", columnName);
				// JSONObject.NULL keeps the value key present; without it getTableFilterCriteria
				// would skip the row, so a missing default still yields a null comparison.
				defaultCriteriaRowObject.put("value", (queryValue != null) ? queryValue : JSONObject.NULL);
				defaultCriteriaRowObject.put("fieldType", fieldType);
				defaultCriteriaRowObject.put("queryCondition", queryCriteria);
				// Rows are joined with "and" unless the SEPERATOR key, read under that spelling,
				// says otherwise.
				defaultCriteriaRowObject.put("logic", defaultCritObj.optString("SEPERATOR","and"));
				defaultCriteriaArr.put(defaultCriteriaRowObject);

            }
            defaultCriteriaObject = getTableFilterCriteria(columnInfoArr, defaultCriteriaArr);
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "Error while generating table default criteria: ", e);
            // Failures here are rethrown, unlike in getAdvSearchCriteria, which only logs them.
            throw new IllegalStateException("error while generating table default criteria", e);
        }
        return defaultCriteriaObject;
    }
    
    /**
     * Get normal and groupby criteria based on fieldParams passed
     * @param columnInfoArr column Config arrray obj
     */
    public static Criteria getCriteriaObject(JSONArray columnInfoArr, JSONObject fieldParam) throws Exception
    {
		// A single row takes the i == 0 path in getTableFilterCriteria, so its logic key is never
		// read.
		JSONArray critArr = new JSONArray().put(fieldParam);
		JSONObject critObj = getTableFilterCriteria(columnInfoArr, critArr);
		// org.json put with a null value removes the key, so the where-clause criteria is returned
		// when present, the group-by criteria otherwise, and null if neither was built.
		return (Criteria) ((critObj.opt("whereClauseCriteria") != null) ? critObj.get("whereClauseCriteria") : critObj.opt("groupByCriteria"));
	}
	
	/**
	 * Builds filter rows from SEARCHBY (a column alias) and SEARCH_VALUE. The comparator comes
	 * only from the matched column's field type, and every row is joined with "and".
	 */
	public static JSONObject getAdvSearchCriteria(JSONArray columnInfoArr, JSONArray dbRequestSearchArr)
	{
		JSONObject searchCriteriaObj = new JSONObject();
		try{
			JSONArray parsedSearchArr = new JSONArray();

			for(int i =0;i < dbRequestSearchArr.length();i++)
			{
				JSONObject searchObject = dbRequestSearchArr.getJSONObject(i);
				JSONObject parsedSearchObject = new JSONObject();
				String columnName = searchObject.getString("SEARCHBY");
				int queryCriteria = 12;
				JSONObject columnObj  = null;
				for(int j=0;j<columnInfoArr.length();j++)
				{
					columnObj = columnInfoArr.getJSONObject(j);
					if(columnObj.optString("ALIAS_NAME").equals(columnName))
					{
						break;
					}
					columnObj = null;
				}
				int fieldType = columnObj.optInt("FIELD_TYPE",102);
				if(fieldType == 110)  // DATE
				{
					queryCriteria = 14;
				}
				if(fieldType == 101) // BIG INTEGER
				{
					queryCriteria = 0;
				}
				if(fieldType == 120) // BOOLEAN
				{
					queryCriteria = 0;
				}
				// SEARCH_VALUE is required; get throws when it is missing, and the catch then
				// returns the empty object created above.
				Object queryValue = (searchObject.get("SEARCH_VALUE"));
				parsedSearchObject.put("fieldName", columnName);
				parsedSearchObject.put("value",queryValue);
				parsedSearchObject.put("queryCondition", queryCriteria);
				parsedSearchObject.put("logic","and");
				parsedSearchArr.put(parsedSearchObject);
			}	

			searchCriteriaObj = getTableFilterCriteria(columnInfoArr, parsedSearchArr);
		} catch(Exception e)
		{
			// Errors are logged and swallowed, so callers cannot tell a failure from a search with
			// no criteria.
			LOGGER.log(Level.SEVERE, "Error while generating search criteria : ", e);
		}
		return searchCriteriaObj;
	}

	/**
	 * Builds one Criteria per filter row and routes it to the group-by result when its column has
	 * IS_GROUP_CRITERIA set, otherwise to the where-clause result.
	 */
	public static JSONObject getTableFilterCriteria(JSONArray columnInfoArr, JSONArray dbRequestFilterArr)
	{
		JSONObject criteriaObj = new JSONObject();
		try{
			Criteria filterCriteria = null;
			Criteria groupCriteria = null;
			for(int i=0;i<dbRequestFilterArr.length();i++)
			{
				Criteria columnCriteria = null;
				JSONObject filterObject = dbRequestFilterArr.getJSONObject(i);
				// Skipped rows still advance i, so if row 0 is skipped, row 1 goes through the
				// logic branch; there the null accumulator simply takes that row's criteria.
				if(!filterObject.has("value"))
				{
					continue;
				}
				JSONObject columnObj =  null;
				String  columnName = filterObject.getString("fieldName");
				for(int j=0;j<columnInfoArr.length();j++)
				{
					columnObj = columnInfoArr.getJSONObject(j);
					if(columnObj.optString("ALIAS_NAME").equals(columnName))
					{
						break;
					}
					columnObj = null;
				}
				String tableName = columnObj.getString("COLUMN_TABLENAME");
				boolean isGroupCriteria = columnObj.optBoolean("IS_GROUP_CRITERIA");	
				// A fieldType on the row overrides the column's FIELD_TYPE.
				int fieldType = (filterObject.has("fieldType")) ? filterObject.getInt("fieldType"):columnObj.optInt("FIELD_TYPE",102);
				int queryCriteria = filterObject.getInt("queryCondition");
				Object queryValue = (filterObject.get("value"));
				// Reads COLUMNNAME and falls back to the alias; DB_COLUMNNAME, used by
				// getColumnObj, is not consulted here.
				String filterColumnName = columnObj.optString("COLUMNNAME",columnName);
				Column filterColumn = new Column(tableName,filterColumnName);
				if(columnObj.has("COLUMN_FUNCTION"))
				{
					filterColumn = ClientTableDBUtil.getColumnFunction(filterColumn, columnObj);
					filterColumn.setTableAlias(tableName);
				}
				if(columnObj.has("ALIAS_NAME"))
				{
					filterColumn.setColumnAlias(columnName);
				}
				// NULL and NOTNULL ignore the value. For string columns the empty string is
				// matched as well: NULL becomes the null test OR the empty-string test, and
				// NOTNULL becomes the not-null test AND the not-empty test.
				if(queryCriteria == 21) // NULL
				{
					columnCriteria = new Criteria(filterColumn,null, 0); 
					if(fieldType == 102) // STRING
					{
						columnCriteria = columnCriteria.or(new Criteria(filterColumn,"",0,false));
					}
				}
				else if(queryCriteria == 22) // NOTNULL
				{
					columnCriteria = new Criteria(filterColumn,null, 1); 
					if(fieldType == 102) // STRING
					{
						columnCriteria = columnCriteria.and(new Criteria(filterColumn,"",1,false));
					}
				}
				else if(queryValue instanceof String)
				{
					// Only the value is reformatted for the comparator; columnCriteria stays null,
					// so the criteria itself is built by the fallback below.
					String filterValue = StringUtil.formatCriteriaValue((String) queryValue, queryCriteria);
					queryValue = filterValue;
				}
				else if( queryValue == null || queryValue == JSONObject.NULL)
				{
					columnCriteria = new Criteria(filterColumn, null, queryCriteria);
				}
				else if( fieldType == 110 ) // Date Type
				{
					JSONArray dateRange = filterObject.getJSONArray("value");
					columnCriteria = ClientTableDBUtil.getCriteriaForDate(filterColumn, dateRange, queryCriteria);
				}
			
				// Fallback for every remaining case, such as formatted strings, numbers and
				// booleans.
				if(columnCriteria == null)
				{
					columnCriteria = new Criteria(filterColumn,queryValue,queryCriteria,false);
				}
				// Later rows are folded left to right into the accumulator of their own kind, with
				// no precedence. For example, a and b or c becomes ((a and b) or c). A logic value
				// other than and or or drops that row's criteria.
				if(i > 0)
				{
					String logic = filterObject.getString("logic");
					if(logic.equalsIgnoreCase("and"))
					{
						if(isGroupCriteria)
						{
							groupCriteria = (groupCriteria == null) ? columnCriteria : groupCriteria.and(columnCriteria);
						}
						else
						{
							filterCriteria = (filterCriteria == null) ? columnCriteria : filterCriteria.and(columnCriteria);
						}
					}
					else if(logic.equalsIgnoreCase("or"))
					{
						if(isGroupCriteria)
						{
							groupCriteria = (groupCriteria == null) ? columnCriteria : groupCriteria.or(columnCriteria);
						}
						else
						{
							filterCriteria = (filterCriteria == null) ? columnCriteria : filterCriteria.or(columnCriteria);
						}
					}

				}
				// The first row only seeds its accumulator and never reads logic.
				if(i == 0 )
				{
					if(isGroupCriteria)
					{
						groupCriteria = columnCriteria;
					}
					else
					{
						filterCriteria = columnCriteria;
					}
				}

			}
			// A null criteria leaves the key absent, because put with null removes it.
			criteriaObj.put("whereClauseCriteria",filterCriteria);
			criteriaObj.put("groupByCriteria",groupCriteria);
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,"error while getting table criteria ",e);
			throw new IllegalStateException("error while getting table criteria", e);
		}
		return criteriaObj;
	}

	/**
	 * Each group-by entry becomes a column wrapped by ClientTableDBUtil.getColumnFunction; an
	 * alias is set only when GROUP_BY_COLUMN_ALIAS_NAME is present.
	 */
	public static List<Column> getQueryGroupByColumns(JSONArray groupByArr)
	{
		if(groupByArr.length() < 0)
		{
			return null;
		}
		List<Column> groupList = new ArrayList<Column>();
		try{
			for(int i=0;i<groupByArr.length();i++)
			{
				JSONObject groupByObj = groupByArr.getJSONObject(i);
				String  tableName = groupByObj.getString("GROUP_BY_TABLE");
				Column queryColumn = null;
				if(groupByObj.has("GROUP_BY_COLUMN_ALIAS_NAME"))
				{
					queryColumn = new Column(tableName,groupByObj.getString("GROUP_BY_COLUMN"));
					queryColumn = ClientTableDBUtil.getColumnFunction(queryColumn, groupByObj);
					queryColumn.setColumnAlias(groupByObj.getString("GROUP_BY_COLUMN_ALIAS_NAME"));
				}
				else
				{	
					queryColumn = Column.getColumn(tableName,groupByObj.getString("GROUP_BY_COLUMN"));
					queryColumn = ClientTableDBUtil.getColumnFunction(queryColumn, groupByObj);
				}
				groupList.add(queryColumn);
			}
		}
		catch(Exception e)
		{
			// Errors are logged only, so the list holds just the columns added before the failure.
			LOGGER.log(Level.SEVERE,"Error while getting table group by columns: ",e);
		}
		return groupList;
	}
}
