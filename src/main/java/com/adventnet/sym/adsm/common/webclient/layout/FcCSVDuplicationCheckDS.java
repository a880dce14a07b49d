/*
 * Checks for a duplicate in a table kept in the product's own persistence. It selects the rows
 * whose given column equals the value, and returns a list holding the value once if any row
 * matches. checkObjectExists treats any non-empty list as a duplicate.
 */
package com.adventnet.sym.adsm.common.webclient.layout;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Properties;

public class FcCSVDuplicationCheckDS extends FcDuplicateCheckDS{

	@Override
	public ArrayList getObjectsList(String duplicationLevel,String attributeName, String attributeValue, String searchScope,Properties value,String objectClass,boolean useWildCard) {

		ArrayList objectsList = new ArrayList();
		try{

			// The table and column to search come from the inputTableName and dbColumnName
			// properties.
			String tableName = value.getProperty("inputTableName");
			String columnName = value.getProperty("dbColumnName");
			SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
			query.addSelectColumn(Column.getColumn(tableName, "UNIQUE_ID"));
			query.addSelectColumn(Column.getColumn(tableName, columnName));

			Criteria criteria = new Criteria(Column.getColumn(tableName, columnName),attributeValue,0);
			query.setCriteria(criteria);	
			DataObject dataObj= CommonUtil.getPersistence().get(query);
			dataObj.getRows(tableName);
			if(dataObj.isEmpty()!=true){
				
				// The value is added only once however many rows match, so the list holds zero or
				// one entry.
				objectsList.add(attributeValue);
			}


		}catch(Exception e){
			// Any query error leaves the list empty, which checkObjectExists reports as no
			// duplicate.
			e.printStackTrace();
		}
		return objectsList;
	}

	@Override
	public boolean checkObjectExists(ArrayList objectsList, String attributeName,String attributeValue, String tableName,boolean isPrefixEnabled) {

		if(objectsList.size()>0){
			return true;
		}else{
			return false;
		}
	}

	@Override
	public ArrayList getObjectsList(String duplicationLevel, String attributeName,ArrayList attributeValue, String searchScope,Properties value) {
		// The multi-value variant is not supported here and returns null.
		return null;
	}

}
