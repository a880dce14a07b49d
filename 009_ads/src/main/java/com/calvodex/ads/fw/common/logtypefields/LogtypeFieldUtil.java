/*
 * Builds SelectQuery objects over the log type table, the field table and the log-type-to-field
 * mapping table. Each query is run through getDataObject, which hands it to the
 * LogTypeCacheAdapter that ObjectFactory returns under LOGTYPE_CACHE_IMPL. Optional arguments
 * narrow a query: a non-null name adds an equality criterion, prioritize adds a PRIORITY sort, and
 * the join query can drop hidden fields. formatLogtypeDetails turns one log type row into a JSON
 * object keyed by the same column names.
 */
package com.calvodex.ads.fw.common.logtypefields;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.search.adapters.LogTypeCacheAdapter;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class LogtypeFieldUtil {

	/**
	 * Copies five columns by their literal names. With org.json, putting a null value removes the
	 * key, so a null column is absent from the result rather than present as null.
	 */
	public static JSONObject formatLogtypeDetails(Row logtypeRow) throws JSONException {
		JSONObject logTypeJSON = new JSONObject();

		logTypeJSON.put("LOGTYPE_ID", logtypeRow.get("LOGTYPE_ID"));
		logTypeJSON.put("NAME", logtypeRow.get("NAME"));
		logTypeJSON.put("SERVER_VALUE", logtypeRow.get("SERVER_VALUE"));
		logTypeJSON.put("IS_PREDEFINED", logtypeRow.get("IS_PREDEFINED"));
		logTypeJSON.put("PRIORITY", logtypeRow.get("PRIORITY"));

		return logTypeJSON;
	}
	
	public static DataObject getDataObject(SelectQuery query) throws Exception
	{
		// The adapter is fetched from ObjectFactory on every call, so whatever implementation is
		// registered at that moment answers the query.
		LogTypeCacheAdapter adapter = (LogTypeCacheAdapter) ObjectFactory.getInstance().getImpl("LOGTYPE_CACHE_IMPL");
		return adapter.getDataObject(query);
	}

	public static DataObject getLogtypesDO(boolean prioritize, String logTypeName) throws Exception
	{
		SelectQueryImpl searchLogTypes = new SelectQueryImpl(new Table(TableNameConstants.ADSLOGTYPES.TABLE));
		searchLogTypes.addSelectColumn(Column.getColumn(TableNameConstants.ADSLOGTYPES.TABLE, "*"));		

		// The sort flag is ascending, so rows come back lowest PRIORITY first; for example,
		// priorities 3, 1, 2 return as 1, 2, 3.
		if(prioritize)
		{
			searchLogTypes.addSortColumn(new SortColumn(TableNameConstants.ADSLOGTYPES.TABLE, TableNameConstants.ADSLOGTYPES.PRIORITY, true));
		}
		
		// A null name returns every log type, while a non-null name must match NAME exactly.
		if(logTypeName != null)
		{
			Criteria criteria = new Criteria(Column.getColumn(TableNameConstants.ADSLOGTYPES.TABLE, TableNameConstants.ADSLOGTYPES.NAME), logTypeName, QueryConstants.EQUAL);
			searchLogTypes.setCriteria(criteria);
		}
		
		return getDataObject(searchLogTypes);
	}
	
	public static DataObject getFieldsDO(String fieldName) throws Exception
	{
		SelectQueryImpl fieldSearchQuery = new SelectQueryImpl(new Table(TableNameConstants.ADSFIELDS.TABLE));
		fieldSearchQuery.addSelectColumn(Column.getColumn(TableNameConstants.ADSFIELDS.TABLE, "*"));
		
		if(fieldName != null)
		{
			Criteria c = new Criteria(Column.getColumn(TableNameConstants.ADSFIELDS.TABLE, TableNameConstants.ADSFIELDS.NAME), fieldName, QueryConstants.EQUAL);
			fieldSearchQuery.setCriteria(c);
		}
		
		return LogtypeFieldUtil.getDataObject(fieldSearchQuery);
	}
	
	public static DataObject getLogtypesAndFieldsDO(boolean showHiddenFields, boolean prioritize) throws Exception
	{
		SelectQueryImpl searchLogTypes = new SelectQueryImpl(new Table(TableNameConstants.ADSLOGTYPEVSFIELDS.TABLE));
		// A null table with * selects the columns of every table in the query, so the result holds
		// mapping, field and log type columns together.
		searchLogTypes.addSelectColumn(Column.getColumn(null, "*"));

		Criteria fieldsJoinCriteria = new Criteria(Column.getColumn(TableNameConstants.ADSLOGTYPEVSFIELDS.TABLE, "FIELD_ID"), Column.getColumn(TableNameConstants.ADSFIELDS.TABLE, "FIELD_ID"), QueryConstants.EQUAL); 
		// The view-field test is part of the inner join condition, so mapping rows whose
		// IS_VIEW_FIELD is not true find no field and are dropped from the result.
		if(!showHiddenFields)
		{
			Criteria viewFieldsCriteria = new Criteria(Column.getColumn(TableNameConstants.ADSLOGTYPEVSFIELDS.TABLE, "IS_VIEW_FIELD"), true, QueryConstants.EQUAL);
			fieldsJoinCriteria = fieldsJoinCriteria.and(viewFieldsCriteria);
		}
		
		Join fieldsJoin = new Join(TableNameConstants.ADSLOGTYPEVSFIELDS.TABLE, TableNameConstants.ADSFIELDS.TABLE, fieldsJoinCriteria, Join.INNER_JOIN);
		searchLogTypes.addJoin(fieldsJoin);

		Criteria logtypeJoinCriteria = new Criteria(Column.getColumn(TableNameConstants.ADSLOGTYPEVSFIELDS.TABLE, "LOGTYPE_ID"), Column.getColumn(TableNameConstants.ADSLOGTYPES.TABLE, "LOGTYPE_ID"), QueryConstants.EQUAL);
		Join logtypeJoin = new Join(TableNameConstants.ADSLOGTYPEVSFIELDS.TABLE, TableNameConstants.ADSLOGTYPES.TABLE, logtypeJoinCriteria, Join.INNER_JOIN);
		searchLogTypes.addJoin(logtypeJoin); 
		
		if(prioritize)
		{
			searchLogTypes.addSortColumn(new SortColumn(TableNameConstants.ADSLOGTYPES.TABLE, TableNameConstants.ADSLOGTYPES.PRIORITY, true));
		}
		
		return LogtypeFieldUtil.getDataObject(searchLogTypes);
	}
}
