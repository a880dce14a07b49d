package com.calvodex.ads.fw.common.db;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.Closeable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * This class holds the utility methods which are commonly used.
 */
public class DBUtil {

    /**
     * <p> Takes the given criterias and returns a consolidated criteria by "AND"ing.
     * 
     * @param lCriteria Criteria that needs to be "AND"ed.
     * @return consolidated criteria.
     */
    public static Criteria andCriteria(final Criteria... lCriteria) {

        return combineCriteria(" AND ", lCriteria);
    }

    /**
     * <p> Takes the given criterias and returns a consolidated criteria by "OR"ing.
     * 
     * @param lCriteria Criteria that needs to be "OR"ed.
     * @return consolidated criteria.
     */
    public static Criteria orCriteria(final Criteria... lCriteria) {

        return combineCriteria(" OR ", lCriteria);
    }

    /**
     * Returns the resultant criteria after combining all parameters.
     * 
     * @param condition definition for combining the criteria.
     * @param lCriteria varaiable no of parameters for Criteria which need to be combined.
     * @return Returns the resultant criteria after the combine operation has been performed.
     */
    public static Criteria combineCriteria(final String condition, final Criteria... lCriteria) {

        // Null entries are skipped; if every entry is null or none are given, the result is null.
        Criteria resultCriteria = null;
        for (final Criteria criteria : lCriteria) {
            if (criteria != null) {
                if (resultCriteria == null) {
                    resultCriteria = criteria;
                }
                else if (condition.equals(" AND ")) {
                    resultCriteria = resultCriteria.and(criteria);
                }
                else {
                    resultCriteria = resultCriteria.or(criteria);
                }
            }
        }
        return resultCriteria;
    }

    /**
     * <p> Fetches the value for the column in the given table with the given criteria.
     * 
     * <p> Criteria will be given from the columns of same table only.
     * 
     * @param tableName Name of the Table which needs to be fetched
     * @param columnName Column Name of whose value needs to be fetched
     * @param givenCriteria Criteria to fetch the particular row
     * @return value returns the value fetched from db.
     */
    public static Object getColumnValue(final String tableName, final String columnName, final Criteria givenCriteria) {

	// Any failure is printed and turned into null, so callers cannot tell an error from no match.
	try {
	    DataObject dataObject = null;
	    // Reads go through the cached persistence, so the value may not reflect a very recent
	    // write.
	    dataObject = CommonUtil.getCachedPersistence().get(tableName, givenCriteria);
	    if (dataObject.isEmpty()) {
		return null;
	    }
	    final Row matchedFirstRow = dataObject.getFirstRow(tableName);
	    return matchedFirstRow.get(columnName);
	}
	catch (final Exception e) {
	    e.printStackTrace();
	    return null;
	}
    }

    /**
     * Fetches the rows from the db.
     * 
     * @param tableName Name of the Table which needs to be fetched
     * @param givenCriteria Criteria to fetch the particular rows.
     */
    public static Iterator getRows(final String tableName, final Criteria givenCriteria) {

	try {
	    final DataObject dataObject = CommonUtil.getCachedPersistence().get(tableName, givenCriteria);
	    // Null is returned for no rows as well as on error, never an empty iterator.
	    if (dataObject.isEmpty()) {
		return null;
	    }
	    return dataObject.getRows(tableName);
	}
	catch (final Exception e) {
	    e.printStackTrace();
	    return null;
	}
    }

    /**
     * <p> Fetches the first row of matched value for the given criteria.
     * 
     * <p> The Row object retrieved from the DB will be returned.
     * 
     * @param tableName Name of the Table which needs to be fetched
     * @param givenCriteria Criteria to fetch the particular row
     * @return row returns the row fetched from db.
     */
    public static Row getFirstRow(final String tableName, final Criteria givenCriteria) {

	try {
	    final DataObject dataObject = CommonUtil.getCachedPersistence().get(tableName, givenCriteria);
	    // Only the first matching row is returned when the criteria match several.
	    if (dataObject.isEmpty()) {
		return null;
	    }
	    return dataObject.getFirstRow(tableName);
	}
	catch (final Exception e) {
	    e.printStackTrace();
	    return null;
	}
    }

    /**
     * <p> Fetches the first row of matched value for the given criteria and updates that row
     * with the value given.
     * 
     * @param tableName Name of the Table where the column's value needs to be updated.
     * @param givenCriteria Criteria to fetch the particular row.
     * @param rowDataAsJSON Json which holds data for each column.
     * @return boolean Returns true if updated, false if not updated.
     */
    public static boolean updateRow(final String tableName, final Criteria givenCriteria, final JSONObject rowDataAsJSON) {

	// Only the first matching row is updated, even if the criteria match more than one.
	try {
	    DataObject dataObject = null;
	    // Uses the non-cached persistence, unlike the read helpers above.
	    dataObject = CommonUtil.getPersistence().get(tableName, givenCriteria);
	    if (dataObject.isEmpty()) {
		return false;
	    }
	    final Row matchedFirstRow = dataObject.getFirstRow(tableName);
	    // Every key in the JSON is taken as a column name of the table; an unknown key throws and
	    // the method returns false.
	    for (final Iterator eachColumnIterator = rowDataAsJSON.keys(); eachColumnIterator.hasNext();) {
		final String columnName = (String)eachColumnIterator.next();
		matchedFirstRow.set(columnName, rowDataAsJSON.get(columnName));
	    }
	    dataObject.updateRow(matchedFirstRow);
	    // The update is written through a fresh getPersistence call after the row is marked
	    // updated in the DataObject.
	    CommonUtil.getPersistence().update(dataObject);
	    return true;
	}
	catch (final Exception e) {
	    e.printStackTrace();
	    return false;
	}
    }

    /**
     * <p> Fetches the first row of matched value for the given criteria and updates that
     * column with the value given.
     * 
     * @param tableName Name of the Table where the column's value needs to be updated.
     * @param givenCriteria Criteria to fetch the particular row.
     * @param columnName Name of the column which needs to be updated.
     * @param columnValue Value of the column which needs to be updated in db.
     * @return boolean Returns true if updated, false if not updated.
     */
    public static boolean updateColumn(final String tableName, final Criteria givenCriteria, final String columnName, final String columnValue) {

	try {
	    DataObject dataObject = null;
	    dataObject = CommonUtil.getPersistence().get(tableName, givenCriteria);
	    if (dataObject.isEmpty()) {
		return false;
	    }
	    final Row matchedFirstRow = dataObject.getFirstRow(tableName);
	    matchedFirstRow.set(columnName, columnValue);
	    dataObject.updateRow(matchedFirstRow);
	    CommonUtil.getPersistence().update(dataObject);
	    return true;
	}
	catch (final Exception e) {
	    e.printStackTrace();
	    return false;
	}
    }

    /**
     * Checks whether the db is mssql or not.
     * 
     * @return true if mssql.
     */
    public static boolean isMSSQL() {

	boolean isPresent = false;
	try {
	    final RelationalAPI relapi = DBHandler.getRelationalAPI();
	    final String dbType = relapi.getDBAdapter().getDBType();
	    if ("mssql".equalsIgnoreCase(dbType)) {
		isPresent = true;
	    }

	}
	catch (final Exception ex) {
	    // Any failure to read the DB type is logged and reported as false.
	    Logger.getLogger("ADSLogger").log(Level.INFO, "Error in ExternalDBHandler.isMSSQL", ex.getMessage());
	}

	return isPresent;
    }

    /**
     * Checks whether the db is mysql or not.
     * 
     * @return true if mysql.
     */
    public static boolean isMySQL() {

	boolean isPresent = false;
	try {
	    final RelationalAPI relapi = DBHandler.getRelationalAPI();
	    final String dbType = relapi.getDBAdapter().getDBType();
	    if ("mysql".equalsIgnoreCase(dbType)) {
		isPresent = true;
	    }

	}
	catch (final Exception ex) {
	    Logger.getLogger("ADSLogger").log(Level.INFO, "Error in ExternalDBHandler.isMySQL", ex.getMessage());
	}

	return isPresent;
    }

    /**
     * This method will create a List of Columns with alias "tableName_columnName".
     */
    public static List<Column> getSelectColumnListWithAlias(final String tableName, final String columnLists[]) {

	final List<Column> addSelectColumnList = new ArrayList<Column>();
	for (final String columnList : columnLists) {
	    addSelectColumnList.add(Column.getColumn(tableName, columnList, tableName + "_" + columnList));
	}

	return addSelectColumnList;
    }

    /**
     * This method will return the value of the column in the DO.
     * 
     * @param dao The DataObject from which retval is to be loaded.
     * @param tableName The table name.
     * @param columnName The column name whose values are needed.
     * @return An Object[] that contains the value of the column for the specified table
     * @throws DataAccessException .
     */
    public static Object[] getValuesFromDO(final DataObject dao, final String tableName, final String columnName) throws DataAccessException {

	Object retArr[] = null;
	// When size is -1 the result is null rather than an empty array.
	if (dao.size(tableName) != -1) {
	    retArr = new Object[dao.size(tableName)];
	    int i = 0;
	    // The array is sized from size(tableName), so the iterator is expected to yield exactly
	    // that many rows.
	    for (final Iterator<Row> iter = dao.getRows(tableName); iter.hasNext();) {
		final Row row = iter.next();
		retArr[i++] = row.get(columnName);
	    }
	}
	return retArr;
    }

    /**
     * This method will return the value of the column in the DO for which the criteria applies.
     * 
     * @param dao The DataObject from which retval is to be loaded.
     * @param tableName The table name.
     * @param columnName The column name whose values are needed.
     * @param cri The criteria for which the rows have to be chosen.
     * @return A List that contains the value of the column for the specified table
     * @throws DataAccessException .
     */
    public static List<Object> getValuesFromDO(final DataObject dao, final String tableName, final String columnName, final Criteria cri) throws DataAccessException {

	final List<Object> retList = new ArrayList<Object>();
	// An empty list is returned when no row matches the criteria.
	final Iterator<Row> iter = dao.getRows(tableName, cri);
	while (iter.hasNext()) {
	    retList.add(iter.next().get(columnName));
	}
	return retList;
    }

    /**
     * This method will return all the rows for which the criteria applies.
     * @param dao The DataObject from which retval is to be loaded.
     * @param tableName The table name.
     * @param cri The criteria for which the rows have to be chosen.
     * @return The list of Rows for the specified table.
     * @throws DataAccessException .
     */
    public static List<Row> getListOfRows(final DataObject dao, final String tableName, final Criteria cri) throws DataAccessException {

	final List<Row> retList = new ArrayList<Row>();
	// An empty DataObject yields an empty list without touching the iterator.
	if(!dao.isEmpty()) {
	    final Iterator<Row> iter = dao.getRows(tableName, cri);
	    while (iter.hasNext()) {
		retList.add(iter.next());
	    }
	}
	return retList;
    }

    /**
     * This method will close the given all the closeable objects - ResultSet, DataSet, Statement,
     * PreparedStatement and Connection
     */
    public static void safeClose(ResultSet rs, DataSet ds, Statement stmt, PreparedStatement pStmt, Connection con) {

        // Each resource is closed in its own try, so one failing close does not stop the rest.
        try {
            if (rs != null) {
                rs.close();
            }
        }
        catch (final Exception e) {
            e.printStackTrace();
            // Nulling the parameter only affects the local copy; the caller's reference is
            // unchanged.
            rs = null;
        }
        try {
            if (ds != null) {
                ds.close();
            }
        }
        catch (final Exception e) {
            e.printStackTrace();
            ds = null;
        }
        try {
            if (stmt != null) {
                stmt.close();
            }
        }
        catch (final Exception e) {
            stmt = null;
            e.printStackTrace();
        }
        try {
            if (pStmt != null) {
                pStmt.close();
            }
        }
        catch (final Exception e) {
            pStmt = null;
            e.printStackTrace();
        }
        try {
            if (con != null) {
                con.close();
            }
        }
        catch (final Exception e) {
            con = null;
            e.printStackTrace();
        }
    }

    /**
     * This method will close the given closeable object quietly.
     *
     * @param closeable the closeable object to close
     */
    public static void safeClose(Closeable closeable) {
        // Close failures are swallowed without logging.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                closeable = null;
            }
        }
    }

    /**
     * This method will fetch the DataObject based on the given matching column name and value.
     * 
     * @param tableName The table name whose DataObject is required.
     * @param criteriaCol The column name whose value is to be used for Criteria.
     * @param critVal The criteria value.
     * @return DataObject The DataObject for the specified table and critVal.
     * @throws DataAccessException
     */
    public static DataObject getDataObject(final String tableName, final String criteriaCol, final Object critVal) throws DataAccessException {

	return getDataObject(tableName, criteriaCol, critVal, 0);
    }

    /**
     * This method will fetch the DataObject with the specified table and criteria.
     * 
     * @param tableName
     * @param criteriaCol The column name to be used as Criteria.
     * @param critVal The criteria value.
     * @param queryConstant .
     * @return DataObject The DataObject for the specified table, criteriaCol and critval.
     * @throws DataAccessException .
     */
    public static DataObject getDataObject(final String tableName, final String criteriaCol, final Object critVal, final int queryConstant) throws DataAccessException {
    	Criteria crit = null;
    	// A null column name means no criteria, so every row of the table is fetched.
    	if (criteriaCol != null) {
    		// The final false argument is passed to the Criteria constructor for every lookup
    		// built here.
    		crit = new Criteria(Column.getColumn(tableName, criteriaCol), critVal, queryConstant, false);
    	}
	return CommonUtil.getPersistence().get(tableName, crit);
    }

    /**
     * This method will fetch the DataObject with the specified table and criteria.
     * 
     * @param per
     * @param tableName
     * @param criteriaCol The column name to be used as Criteria.
     * @param critVal The criteria value.
     * @return DataObject The DataObject for the specified table, criteriaCol and critval.
     * @throws DataAccessException .
     */
    public static DataObject getDataObject(final Persistence per, final String tableName, final String criteriaCol, final Object critVal) throws DataAccessException {

    	Criteria crit = null;
    	if (criteriaCol != null) {
    		// Same lookup as above but on the given Persistence and always with query constant 0.
    		crit = new Criteria(Column.getColumn(tableName, criteriaCol), critVal, 0, false);
    	}
	return per.get(tableName, crit);
    }

    /**
     * This method will fetch the Row for the specified criteria and table.
     * 
     * @param tableName
     * @param criteria
     * @return Row The first Row matching the criteria in the DO of table.
     * @throws DataAccessException .
     */
    public static Row getRowFromTable(final String tableName, final Criteria criteria) throws DataAccessException {

	final DataObject dataObject = CommonUtil.getPersistence().get(tableName, criteria);
	return dataObject.isEmpty() ? null : dataObject.getFirstRow(tableName);
    }

    /**
     * This method will fetch the Row for the specified column value and table.
     * 
     * @param tableName The table name whose Row object is required.
     * @param criteriaCol The column name whose value is to be used as Criteria.
     * @param critVal The criteria value.
     * @return Object The first Row matching the specified table and criteria.
     * @throws DataAccessException .
     */
    public static Object getRowFromTable(final String tableName, final String criteriaCol, final Object critVal) throws DataAccessException {

	return getRowFromTable(tableName, criteriaCol, critVal, 0);
    }

    /**
     * This method will fetch the Row for the specified column value and table.
     * 
     * @param tableName .
     * @param criteriaCol The column name whose value is to be used as Criteria.
     * @param critVal The criteria value.
     * @param queryConstant .
     * @return Row The row matching the criteria in the DO of table.
     * @throws DataAccessException .
     */
    public static Object getRowFromTable(final String tableName, final String criteriaCol, final Object critVal, final int queryConstant) throws DataAccessException {

	final DataObject dataObj = getDataObject(tableName, criteriaCol, critVal, queryConstant);
	return dataObj.isEmpty() ? null : dataObj.getFirstRow(tableName);
    }

    /**
     * This method will fetch the Row for the specified column value and table.
     * 
     * @param per
     * @param tableName The table name whose Row object is required.
     * @param criteriaCol The column name whose value is to be used as Criteria.
     * @param critVal The criteria value.
     * @return Object The Row matching the criteria in the DO of table.
     * @throws DataAccessException .
     */
    public static Object getRowFromTable(final Persistence per, final String tableName, final String criteriaCol, final Object critVal) throws DataAccessException {

    	// Unlike the overloads above, this criteria uses the three-argument constructor without
    	// the false flag.
    	final Criteria crit = criteriaCol != null ? new Criteria(Column.getColumn(tableName, criteriaCol), critVal, 0) : null;

	final DataObject dobj = per.get(tableName, crit);
	return dobj.isEmpty() ? null : dobj.getFirstRow(tableName);
    }
    
    /**
     * For the given join tables and its columns it will generate the query and returns.
     *
     * @param tableName table name that needs to be querified.
     * @param joinTableName joinTableName that needs to be joined.
     * @param tableColName the column name of the table for which join is performed.
     * @param joinTableColName the column name of the join table which will be joined with table.
     * @param joinType type of join.
     * @param joinCriteria join criteria
     * @return query.
     */
    public static SelectQuery getJoinQuery(final String tableName, final String joinTableName, final String tableColName, final String joinTableColName, final int joinType, final Criteria joinCriteria) {

        final SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
        // The join matches one column on each side; the criteria passed in replaces any existing
        // WHERE criteria.
        query.addJoin(new Join(tableName, joinTableName, new String[] { tableColName }, new String[] { joinTableColName }, joinType));
        if (joinCriteria != null) {
            query.setCriteria(joinCriteria);
        }
        return query;
    }

    /**
     * Method to get Range from the given 1-based page number and page size
     */
    public static Range constructRange(final Integer page_number, final Integer page_size) {

        // Start index is 1-based: page 3 with size 20 gives start 41. A null argument throws on
        // unboxing.
        final Integer startIndex = (page_number - 1) * page_size + 1;
        return new Range(startIndex, page_size);
    }

    /**
     * This method will return the total row count of unmodified passed query. 
     * 
     * @return The total row count of unmodified passed query
     */
    public static int getUnmodifiedQueryCount(SelectQuery query) {

        int count = 0;

        DataSet dataSet = null;

        Connection connection = null;
        try {

            // Works on a clone so the caller's query keeps its sort columns.
            final SelectQuery select = (SelectQuery) query.clone();
            final List list = select.getSortColumns();

            final Iterator<SortColumn> iterator = list.iterator();

            // Sort columns are removed before wrapping the query as a derived table for the count.
            while (iterator.hasNext()) {
                SortColumn sortColumn = iterator.next();
                select.removeSortColumn(sortColumn);
            }

            final DerivedTable derivedTable = new DerivedTable("COUNT_TABLE", select);

            final RelationalAPI relationalAPI = DBHandler.getRelationalAPI();

            connection = relationalAPI.getConnection();

            final SelectQuery sq = new SelectQueryImpl(derivedTable);

            final Column countColumn = new Column(null, "*");
            countColumn.setColumnAlias("COUNT_COLUMN");

            sq.addSelectColumn(countColumn.count());

            final String sqlString = relationalAPI.getDBAdapter().getSQLGenerator().getSQLForSelect(sq);

            dataSet = relationalAPI.executeQuery(sq, connection, sqlString);

            if (dataSet.next()) {
                // The cast assumes the driver returns the count as an Integer; any other type is
                // logged and yields 0.
                count = (Integer) dataSet.getValue(1);
            }
        }
        catch (Exception e) {
            Logger.getLogger("ADSLogger").log(Level.SEVERE, e.getMessage(), e);
        }
        finally {
            // The connection opened above is always closed here, including after a failure.
            safeClose(null, dataSet, null, null, connection);
        }

        // Returns 0 both on failure and when the query has no rows.
        return count;
    }

}
