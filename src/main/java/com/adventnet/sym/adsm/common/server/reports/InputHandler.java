/*
 * Fetches one stored column value for a directory object identified by distinguished name and
 * domain, restricted on the IS_DELETED column, for use as report input. Only the value from the
 * first matching row is returned.
 */
package com.adventnet.sym.adsm.common.server.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

/**
 * Looks up stored values of directory objects for report inputs.
 */
public class InputHandler {

	// Returns the given column of the deleted object with this distinguished name in the domain, or null
	public static String getCommonName(String tableName, String columnName, String domainName,String distinguishedName){

		String columnValue = null;
		try{

			// UNIQUE_ID and SID_STRING are selected alongside the requested column, although only
			// columnName is read back.
			SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
			query.addSelectColumn(Column.getColumn(tableName,"UNIQUE_ID"));
			query.addSelectColumn(Column.getColumn(tableName,"SID_STRING"));
			query.addSelectColumn(Column.getColumn(tableName,columnName));
			Criteria crit=new Criteria(Column.getColumn(tableName,"DISTINGUISHED_NAME"),distinguishedName,0);
			// All three conditions are ANDed, so a row must match the name, the IS_DELETED value
			// and the domain.
			crit = crit.and((new Criteria(Column.getColumn(tableName,"IS_DELETED"),1,0)));
			crit = crit.and((new Criteria(Column.getColumn(tableName,"DOMAIN_NAME"),domainName,0)));
			query.setCriteria(crit);

			DataObject dataObject = CommonUtil.getPersistence().get(query);
			if(!dataObject.isEmpty()){
				Row row = dataObject.getFirstRow(tableName);
				// The value is cast to String, so columnName must hold text; any failure is caught
				// and null is returned.
				columnValue = (String) row.get(columnName);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return columnValue;
	}
}
