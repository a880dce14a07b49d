/*
 * Turns field configuration rows into JSON arrays: one query reads ADSUIColumnConfigurations rows
 * whose joined ADSUITableDetails entry has a given NAME, another reads ADSFields, and each row is
 * converted with JSONUtil.rowToJSON. Database failures propagate as DataAccessException, while a
 * JSON conversion failure is logged and the rows converted before it are returned.
 */
package com.calvodex.ads.fw.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FieldUtils {

	private static final Logger LOGGER = Logger.getLogger(FieldUtils.class.getName());
	
	public static JSONArray getAdsTableFields(String tableName, Criteria additionalCriteria) throws DataAccessException{
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSUIColumnConfigurations"));
    	selectQuery.addSelectColumn(Column.getColumn("ADSUIColumnConfigurations", "*"));
    	// The join links the two tables on TABLEID, which lets the name filter apply to
    	// ADSUITableDetails.
    	selectQuery.addJoin(new Join(Table.getTable("ADSUIColumnConfigurations"), Table.getTable("ADSUITableDetails"), new String[] {"TABLEID"}, new String[] {"TABLEID"}, 2));	
    	Criteria criteria = new Criteria(Column.getColumn("ADSUITableDetails", "NAME"), tableName, 0);
    	// Extra conditions are ANDed onto the name match and never replace it.
    	if(additionalCriteria!=null){
    		criteria = criteria.and(additionalCriteria);
    	}
    	selectQuery.setCriteria(criteria);        	
    	Iterator it = DBHandler.getPersistenceObject().get(selectQuery).getRows("ADSUIColumnConfigurations");
    	JSONArray resultArr  = new JSONArray();
    	JSONObject rowObj = null;
    	try {
			while(it.hasNext())	{
				Row row = (Row)it.next();
				rowObj = JSONUtil.rowToJSON(row);
				resultArr.put(rowObj);
			}
		} catch (JSONException e) {
			LOGGER.log(Level.INFO, "Exception while getting default fields ",e);
		}
		return resultArr;
	}
	
	
	public static JSONArray getADSFields(Criteria criteria) throws DataAccessException{
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSFields"));
		selectQuery.addSelectColumn(Column.getColumn("ADSFields", "*"));
		// Without criteria every ADSFields row is returned.
		if(criteria!=null){
			selectQuery.setCriteria(criteria);
		}
    	Iterator allFieldsIt = DBHandler.getPersistenceObject().get(selectQuery).getRows("ADSFields");
    	JSONArray resultArr  = new JSONArray();
    	JSONObject rowObj = null;
    	try {
			while(allFieldsIt.hasNext())	{
				Row row = (Row)allFieldsIt.next();
				rowObj = JSONUtil.rowToJSON(row);
				resultArr.put(rowObj);
			}
		} catch (JSONException e) {
			LOGGER.log(Level.INFO, "Exception while getting all fields from adsfields ",e);
		}
		return resultArr;
	}
	
}
