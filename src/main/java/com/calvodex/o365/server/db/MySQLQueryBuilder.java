/*
 * Supplies the MySQL form of the query builder on top of DBBaseQueryBuilder, with every override
 * shown here returning a fixed value regardless of its arguments. The copy, backup and key-rename
 * operations report false, the SQL-building methods return null, and getSelectQueryWithoutRange
 * returns an empty string.
 */
package com.calvodex.o365.server.db;

import com.adventnet.ds.query.QueryConstructionException;

import java.util.List;

public class MySQLQueryBuilder extends DBBaseQueryBuilder implements DBQueryBuilder{

    @Override
    public boolean copySelectToFile(String selectQuery, String filePath,String fieldTerminator, String lineTerminator, String encloseString) {
        return false;
    }

    @Override
    public boolean copyTableToFile(String tableName, List<String> columns, String filePath, String fieldTerminator, String lineTerminator, String encloseString) {
        return false;
    }

    @Override
    public boolean copyFileToTable(String tableName, List<String> columns, String filePath, String fieldTerminator, String lineTerminator, String encloseString,List<String> excludeColumns,boolean isNeedPreProcess) {
        return false;
    }

    @Override
    public boolean backupTable() {
        return false;
    }
    
    @Override
    public boolean renameForeignkey(String tableName, String oldName, String newName) {
        return false;
    }
    
    @Override
    public boolean renameUniqueKey(String tableName, String oldName, String newName) {
        return false;
    }
    
    @Override
    public boolean renameIndexKey(String tableName, String oldName, String newName) {
        return false;
    }

    /* (non-Javadoc)
     * @see com.calvodex.o365.server.db.DBQueryBuilder#getSelectSQL(java.lang.String, java.util.List, java.lang.String)
     */
    @Override
    public String getSelectSQL(String table, List<String> columns, String whereClause) {
        return null;
    }

    /* (non-Javadoc)
     * @see com.calvodex.o365.server.db.DBQueryBuilder#getUnionQuery(java.lang.String, java.lang.String, boolean)
     */
    @Override
    public String getUnionQuery(String firstQuery, String secondQuery, boolean unionAll) {
        return null;
    }

    /* (non-Javadoc)
     * @see com.calvodex.o365.server.db.DBQueryBuilder#setUnionRange(java.lang.String, int, int)
     */
    @Override
    public String setUnionRange(String query, int startPage, int numOfRows) {
        return null;
    }

	/* (non-Javadoc)
	 * @see com.calvodex.o365.server.db.DBQueryBuilder#getSelectQuery(com.calvodex.o365.server.db.DBQuery)
	 */
	@Override
	public String getSelectQuery(DBQuery dbQuery) throws QueryConstructionException, Exception {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.calvodex.o365.server.db.DBQueryBuilder#getSelectQueryWithoutRange(com.calvodex.o365.server.db.DBQuery)
	 */
	@Override
	public String getSelectQueryWithoutRange(DBQuery dbQuery) throws Exception {
		// Unlike getSelectQuery, which returns null, this returns an empty string, so a caller's
		// null check will not detect it.
		return "";
	}

}
