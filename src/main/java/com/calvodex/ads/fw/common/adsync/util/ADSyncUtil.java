/*
 * Reads AD sync metadata through the persistence layer and shapes it for callers. Attribute names
 * configured per object type come from ADSADSyncObjects joined to ADSADSyncObjAttributes. Their
 * storage details come from ADSADAttributeDetails, limited by the ATTRIB_ID bounds that
 * ADSADObjects records for the object class. Property maps whose values are lists are turned into
 * JSON or searched for a GUID, and the query generator is picked from the database server name.
 */
package com.calvodex.ads.fw.common.adsync.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.adsync.querygenerator.MSSQLQueryGenerator;
import com.calvodex.ads.fw.common.adsync.querygenerator.MySQLQueryGenerator;
import com.calvodex.ads.fw.common.adsync.querygenerator.PostGreSQLQueryGenerator;
import com.calvodex.ads.fw.common.adsync.querygenerator.QueryGenerator;
import com.calvodex.ads.fw.common.db.util.DBUtilHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ADSSync util class
 * 
 */

public class ADSyncUtil {

	private static final Logger LOGGER = Logger.getLogger(ADSyncUtil.class.getName());

	/**
	 * Get list of attributes for object from database
	 */
	public static ArrayList<String> getAttributeListFromObjectType(String objType) throws DataAccessException {
		ArrayList<String> attrList = new ArrayList<String>();
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSADSyncObjects"));

		// The object row is joined to its attribute rows on OBJECT_ID and filtered by OBJECT_TYPE;
		// names are collected from the attribute table's rows in DataObject iteration order, with
		// duplicates kept.
		Criteria criteria = new Criteria(Column.getColumn("ADSADSyncObjects", "OBJECT_TYPE"), objType,
				0);
		Join join = new Join(new Table("ADSADSyncObjects"), new Table("ADSADSyncObjAttributes"),
				new String[] { "OBJECT_ID" }, new String[] { "OBJECT_ID" }, 2);

		selectQuery.addJoin(join);
		selectQuery.setCriteria(criteria);

		selectQuery.addSelectColumn(new Column("ADSADSyncObjects", "OBJECT_ID"));
		selectQuery.addSelectColumn(new Column("ADSADSyncObjAttributes", "OBJECT_ID"));

		selectQuery.addSelectColumn(new Column("ADSADSyncObjAttributes", "ATTRIB_LDAP_NAME"));

		DataObject dobj = CommonUtil.getPersistence().get(selectQuery);

		Iterator it = dobj.getRows("ADSADSyncObjAttributes");

		while (it.hasNext()) {
			Row row = (Row) it.next();

			String attrName = (String) row.get("ATTRIB_LDAP_NAME");
			attrList.add(attrName);
		}
		return attrList;
	}

	/**
	 * Builds a criteria on ADSADAttributeDetails.ATTRIB_ID from START_ATTRIB_ID and END_ATTRIB_ID
	 * of the first ADSADObjects row whose OBJECT_CLASS matches. For example, a row holding 1000
	 * and 1999 gives two ANDed tests on ATTRIB_ID, against 1000 with comparator 4 and against 1999
	 * with comparator 6.
	 */
	public static Criteria getObjectClassCriteria(String objType) throws DataAccessException {

		DataObject dataObject = CommonUtil.getPersistence().get("ADSADObjects",
				new Criteria(Column.getColumn("ADSADObjects", "OBJECT_CLASS"), objType, 0));
		Row r = dataObject.getFirstRow("ADSADObjects");
		Integer startRange = (Integer) r.get("START_ATTRIB_ID");
		Integer endRange = (Integer) r.get("END_ATTRIB_ID");

		Criteria crit = new Criteria(Column.getColumn("ADSADAttributeDetails", "ATTRIB_ID"), startRange,
				4);
		crit = crit
				.and(new Criteria(Column.getColumn("ADSADAttributeDetails", "ATTRIB_ID"), endRange, 6));

		return crit;
	}

	/**
	 * Returns the distinct TABLE_NAME values of a list of Properties in first-seen order; e.g.
	 * [T1, T2, T1] gives [T1, T2]. An entry without TABLE_NAME adds a single null, and an element
	 * that is not a Properties throws ClassCastException.
	 */
	public static ArrayList getTableNamesFromAttrList(ArrayList list) {
		ArrayList tableNames = new ArrayList();
		for (Object o : list) {
			Properties attribProp = (Properties) o;
			String tableName = (String) attribProp.get("TABLE_NAME");
			if (!tableNames.contains(tableName)) {
				tableNames.add(tableName);
			}
		}
		return tableNames;
	}

	/**
	 * Selects detail rows that pass the object class's ATTRIB_ID criteria and whose
	 * ATTRIB_LDAP_NAME is tested against the attrList array. It then copies five of the selected
	 * columns into one Properties per row; UNIQUE_ID is selected but not copied. An empty result
	 * gives an empty list.
	 */
	public static ArrayList getAttributesDetailsFromDB(String objType, ArrayList<String> attrList) throws Exception {
		ArrayList list = new ArrayList();
		Table table = Table.getTable("ADSADAttributeDetails");
		SelectQuery selectQuery = new SelectQueryImpl(table);

		Criteria objCrit = getObjectClassCriteria(objType);
		objCrit = objCrit.and(new Criteria(Column.getColumn("ADSADAttributeDetails", "ATTRIB_LDAP_NAME"),
				attrList.toArray(), 8));
		selectQuery.addSelectColumn(Column.getColumn("ADSADAttributeDetails", "TABLE_NAME"));
		selectQuery.addSelectColumn(Column.getColumn("ADSADAttributeDetails", "UNIQUE_ID"));
		selectQuery.addSelectColumn(Column.getColumn("ADSADAttributeDetails", "ATTRIB_COLUMN_NAME"));
		selectQuery.addSelectColumn(Column.getColumn("ADSADAttributeDetails", "ATTRIB_LDAP_NAME"));
		selectQuery.addSelectColumn(Column.getColumn("ADSADAttributeDetails", "ATTRIB_ID"));
		selectQuery.addSelectColumn(Column.getColumn("ADSADAttributeDetails", "SYNC_IN_MULTI_DC"));
		selectQuery.setCriteria(objCrit);
		DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
		if (!dataObject.isEmpty()) {
			list = AttributeChangesUtil.getList(dataObject,
					new String[] { "TABLE_NAME", "ATTRIB_COLUMN_NAME", "ATTRIB_LDAP_NAME", "ATTRIB_ID",
							"SYNC_IN_MULTI_DC" },
					"ADSADAttributeDetails");
		}
		return list;
	}

	/**
	 * Each property value must be an ArrayList, which JSONUtil turns into a JSONArray stored under
	 * the key's string form; any other value type throws ClassCastException.
	 */
	public static JSONObject getJSON(Properties prop) throws JSONException {
		JSONObject json;
		json = new JSONObject();
		for (Object obj : prop.keySet()) {
			JSONArray array = JSONUtil.convertListToJSONArray((ArrayList) prop.get(obj));
			json.put(obj.toString(), array);

		}
		return json;
	}

	/**
	 * Returns the first value in the list stored under the guid key, with every curly brace
	 * removed; e.g. {AB12-CD} becomes AB12-CD. A missing key, an empty list, or a value that is
	 * empty after stripping each throws RuntimeException. The first value is cast to String.
	 */
	public static Object getGuid(Properties prop, String guid) {

		if (!prop.containsKey(guid)) {
			throw new RuntimeException("need guid to process further");
		}
		JSONArray array = JSONUtil.convertListToJSONArray((ArrayList) prop.get(guid));
		Object obj = array.length() > 0 ? array.get(0) : null;
		if (obj != null) {
			if (((String) obj).contains("{")) {
				obj = ((String) obj).replaceAll("[{}]", "");
			}
			if (((String) obj).equalsIgnoreCase("")) {
				throw new RuntimeException("guid is empty");
			} else {
				return obj;
			}
		}

		throw new RuntimeException("guid is empty");
	}

	/**
	 * Matches the server name case-insensitively against mysql, postgres and mssql; any other name
	 * returns null, which callers must check, and a null name throws NullPointerException here.
	 */
	public static QueryGenerator getQueryGeneratorClass() {

		String dbName = CommonUtil.getDBServerName();
		QueryGenerator queryGenerator = null;
		if (dbName.equalsIgnoreCase("mysql")) {
			queryGenerator = new MySQLQueryGenerator();
		} else if (dbName.equalsIgnoreCase("postgres")) {
			queryGenerator = new PostGreSQLQueryGenerator();
		} else if (dbName.equalsIgnoreCase("mssql")) {
			queryGenerator = new MSSQLQueryGenerator();
		}
		return queryGenerator;
	}

}
