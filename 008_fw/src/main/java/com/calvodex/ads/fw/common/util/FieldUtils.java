/*
 * Reads field and column metadata through DBHandler and turns it into org.json structures for
 * callers. Each method builds a SelectQuery, fetches one DataObject, then walks its rows per
 * table. The simple readers copy whole rows with JSONUtil.rowToJSON, while the comparator and
 * field-detail readers pick single columns and replace text keys with strings from the locale's
 * ADSResourceBundle. getADSFieldDetails joins four tables in one query and then links the row sets
 * in memory, so its steps must run in order: comparators first, then run-time types, then fields,
 * then the per-type comparator lists.
 */
package com.calvodex.ads.fw.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;

import java.util.Iterator;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FieldUtils {
	
	private static final Logger LOGGER = Logger.getLogger(FieldUtils.class.getName());
	
	/**
	 * This method will return JSON array of Columns details
	 * 
	 * @param tableName
	 * @param additionalCriteria
	 * @return
	 * @throws DataAccessException
	 */

	public static JSONArray getAdsTableFields(String tableName, Criteria additionalCriteria) throws DataAccessException {
		// Every column of ADSUIColumnConfigurations is selected, and the inner join on TABLEID
		// keeps only configurations whose table row exists, so the NAME filter on
		// ADSUITableDetails can narrow them to one table.
		SelectQuery query = new SelectQueryImpl(Table.getTable("ADSUIColumnConfigurations"));
		query.addSelectColumn(Column.getColumn("ADSUIColumnConfigurations", "*"));
		query.addJoin(new Join(Table.getTable("ADSUIColumnConfigurations"), Table.getTable("ADSUITableDetails"),
				new String[] { "TABLEID" }, new String[] { "TABLEID" }, Join.INNER_JOIN));

		Criteria criteria = new Criteria(Column.getColumn("ADSUITableDetails", "NAME"), tableName, QueryConstants.EQUAL);
		// Extra criteria are ANDed with the table-name filter and never replace it; with null,
		// only the name decides.
		if (additionalCriteria != null) {
			criteria = criteria.and(additionalCriteria);
		}
		query.setCriteria(criteria);
		
		DataObject dataObject = DBHandler.getPersistenceObject().get(query);
		Iterator it = dataObject.getRows("ADSUIColumnConfigurations");
		JSONArray resultArr = new JSONArray();
		// A JSONException ends the loop early and the rows converted so far are returned; with no
		// matching rows the array is empty.
		try {
			while(it.hasNext()) {
				Row row = (Row) it.next();
				JSONObject rowObj = JSONUtil.rowToJSON(row);
				resultArr.put(rowObj);
			}
		}catch(JSONException e) {
			LOGGER.log(Level.INFO, "Exception while getting default fields ",e);
		}
		return resultArr;
	}
	
	public static JSONArray getADSFields(Criteria criteria) throws DataAccessException {
		SelectQuery query = new SelectQueryImpl(Table.getTable("ADSFields"));
		query.addSelectColumn(Column.getColumn("ADSFields", "*"));
		// A null criteria leaves the query unfiltered, so every ADSFields row is returned.
		if(criteria != null) {
			query.setCriteria(criteria);
		}
		
		DataObject dataObject = DBHandler.getPersistenceObject().get(query);
		Iterator allFieldsIt = dataObject.getRows("ADSFields");
		JSONArray resultArr = new JSONArray();
		// As above, a conversion error stops the walk and a partial array is returned.
		try {
			while(allFieldsIt.hasNext()) {
				Row row = (Row) allFieldsIt.next();
				JSONObject rowObj = JSONUtil.rowToJSON(row);
				resultArr.put(rowObj);
			}
		}catch(JSONException e) {
			LOGGER.log(Level.INFO, "Exception while getting all fields from adsfields ",e);
		}
		return resultArr;
	}

	/** 
	 * This would return object of all Comparators available in DB.
	 *  Key : Comparator Client ID
	 *  Value : Localized text of the Comparator
	 * */
	
	public static JSONObject getADSComparators(Locale locale) throws Exception {
		
		JSONObject comparator = new JSONObject();
		
		ADSResourceBundle adsResourceBundle = null;
		try {
			adsResourceBundle = I18N.getInstance().getBundle(locale);
		} catch (Exception e) {
			LOGGER.log(Level.INFO,"Exception in getting resource bundle : ",e);
		}
		
		SelectQueryImpl fieldsQuery = new SelectQueryImpl(new Table("ADSFieldComparators"));
		// A null table name with "*" selects all columns of the query's table.
		fieldsQuery.addSelectColumn(Column.getColumn(null, "*"));
		DataObject dobj = DBHandler.getPersistenceObject().get(fieldsQuery);
		
		Iterator iterator = dobj.getRows("ADSFieldComparators");
		while (iterator.hasNext()) {
			Row row = (Row) iterator.next();
			// Keys are client ids as strings. For example, a row with COMPARATOR_CLIENT_ID 5 and
			// text key k becomes "5" mapped to the bundle's text for k; a repeated client id keeps
			// the last row's text.
			comparator.put(String.valueOf(row.get("COMPARATOR_CLIENT_ID")), adsResourceBundle.getString((String)row.get("COMPARATOR_TEXT")));
		}
		
		return comparator;
	}
	
	
	/**
	 * This method will give the details
	 * 
	 * adsFieldRunTimeTypes : run time type name vs {"id", "parseType"}
	 * 
	 * adsFieldsVsType : upper-cased field name vs {"id", "parseType"}
	 * 
	 * adsFieldRunTimeTypesVsComparator : run time type id vs {"options" : [{"value", "title"}, ...]}
	 *          
	 * @throws DataAccessException
	 * @throws JSONException
	 */
	public static JSONObject getADSFieldDetails(Locale locale) throws DataAccessException, JSONException {
	
		JSONObject adsFieldDetails = new JSONObject();
		
		ADSResourceBundle adsResourceBundle = null;
		try {
			adsResourceBundle = I18N.getInstance().getBundle(locale);
		} catch (Exception e) {
			LOGGER.log(Level.INFO,"Exception in getting resource bundle : ",e);
		}

		SelectQueryImpl fieldsQuery = new SelectQueryImpl(new Table("ADSFields"));

		// Left joins keep every field even without a run-time type. The DataObject holds each
		// table's distinct rows separately, so each later loop reads one table rather than flat
		// join rows.
		fieldsQuery.addJoin(new Join("ADSFields", "ADSFieldRunTimeTypes", new String[] { "RUN_TIME_TYPE_ID" }, new String[] { "RUN_TIME_TYPE_ID" }, Join.LEFT_JOIN));
		fieldsQuery.addJoin(new Join("ADSFieldRunTimeTypes", "ADSFieldRunTimeTypeVsComparator", new String[] { "RUN_TIME_TYPE_ID" }, new String[] { "RUN_TIME_TYPE_ID" }, Join.LEFT_JOIN));
		fieldsQuery.addJoin(new Join("ADSFieldRunTimeTypeVsComparator", "ADSFieldComparators", new String[] { "COMPARATOR_ID" }, new String[] { "COMPARATOR_ID" }, Join.LEFT_JOIN));

		fieldsQuery.addSelectColumn(Column.getColumn(null, "*"));

		DataObject adsFieldTablesDobj = DBHandler.getPersistenceObject().get(fieldsQuery);
		
		JSONObject comparatorDetails = new JSONObject();
		Iterator iterator = adsFieldTablesDobj.getRows("ADSFieldComparators");
		while (iterator.hasNext()) {
			Row row = (Row) iterator.next();
			// Lookup table for the options built below: comparator id as a string mapped to
			// {value: client id, title: localized text}.
			comparatorDetails.put(String.valueOf(row.get("COMPARATOR_ID")), new JSONObject().put("value", row.get("COMPARATOR_CLIENT_ID")).put("title", adsResourceBundle.getString((String)row.get("COMPARATOR_TEXT"))));
		}

		JSONObject adsFieldRunTimeTypes = new JSONObject();
		iterator = adsFieldTablesDobj.getRows("ADSFieldRunTimeTypes");
		while (iterator.hasNext()) {
			Row row = (Row) iterator.next();
			JSONObject adsFieldRunTimeTypesValues = new JSONObject();
			adsFieldRunTimeTypesValues.put("id", row.get("RUN_TIME_TYPE_ID"));
			adsFieldRunTimeTypesValues.put("parseType", row.get("RUN_TIME_TYPE_CLIENT_ID"));
			// Keyed by the run-time type name, while the comparator map built later is keyed by
			// the type id.
			adsFieldRunTimeTypes.put(String.valueOf(row.get("RUN_TIME_TYPE")), adsFieldRunTimeTypesValues);

		}

		JSONObject adsFieldVsType = new JSONObject();
		iterator = adsFieldTablesDobj.getRows("ADSFields");
		while (iterator.hasNext()) {
			Row row = (Row) iterator.next();
			// A field with a null RUN_TIME_TYPE_ID finds no run-time type row, so getRow returns
			// null and the parse type is left out.
			Long runTimeTypeId = (Long)row.get("RUN_TIME_TYPE_ID");
			Row runTimeType = adsFieldTablesDobj.getRow("ADSFieldRunTimeTypes", new Criteria(Column.getColumn("ADSFieldRunTimeTypes", "RUN_TIME_TYPE_ID"), runTimeTypeId, QueryConstants.EQUAL));
			JSONObject adsFieldVsTypeValues = new JSONObject();
			adsFieldVsTypeValues.put("id", runTimeTypeId);
			adsFieldVsTypeValues.put("parseType", runTimeType != null ? runTimeType.get("RUN_TIME_TYPE_CLIENT_ID") : null);
			// Field names are upper-cased, so names that differ only in case collide and the last
			// one read wins.
			adsFieldVsType.put(String.valueOf(row.get("NAME")).toUpperCase(), adsFieldVsTypeValues);
		}

		JSONObject adsFieldRunTimeTypesVsComparator = new JSONObject();
		adsFieldTablesDobj.sortRows("ADSFieldComparators", new SortColumn[] { new SortColumn(Column.getColumn("ADSFieldComparators", "ORDER"), true) });
		Iterator iterator2 = adsFieldRunTimeTypes.keys();
		while (iterator2.hasNext()) {
			// The name keys are walked only to reach each type's numeric id.
			Long adsFieldRunTimeTypeId = adsFieldRunTimeTypes.getJSONObject(String.valueOf(iterator2.next())).getLong("id");
			Iterator adsFieldTypeVsComparatorsIterator = adsFieldTablesDobj.getRows("ADSFieldRunTimeTypeVsComparator", new Criteria(Column.getColumn("ADSFieldRunTimeTypeVsComparator", "RUN_TIME_TYPE_ID"), adsFieldRunTimeTypeId, QueryConstants.EQUAL));
			JSONArray options = new JSONArray();
			while (adsFieldTypeVsComparatorsIterator.hasNext()) {
				Row adsFieldTypeVsComparatorsRow = (Row) adsFieldTypeVsComparatorsIterator.next();
				String comparatorUniqueID = String.valueOf(adsFieldTypeVsComparatorsRow.get("COMPARATOR_ID"));
				// comparatorDetails.get throws JSONException if a mapping row names a comparator
				// id with no loaded comparator row.
				options.put(comparatorDetails.get(comparatorUniqueID));
			}
			JSONObject optionsObject = new JSONObject();
			optionsObject.put("options", options);
			// Example: type id 3 linked to comparators 10 and 12 yields "3" mapped to {"options":
			// [details of 10, details of 12]}, in the order the mapping rows come back. A type
			// with no links gets an empty options array.
			adsFieldRunTimeTypesVsComparator.put(String.valueOf(adsFieldRunTimeTypeId), optionsObject);

		}
		adsFieldDetails.put("adsFieldRunTimeTypes", adsFieldRunTimeTypes);
		adsFieldDetails.put("adsFieldRunTimeTypesVsComparator", adsFieldRunTimeTypesVsComparator);
		adsFieldDetails.put("adsFieldsVsType", adsFieldVsType);
		return adsFieldDetails;
	}
}
