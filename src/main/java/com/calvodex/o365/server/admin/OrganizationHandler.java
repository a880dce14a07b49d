/*
 * Manages the lists of allowed values for organization attributes. ADSTemplateOrgAttributes holds
 * one row per attribute name with its ATTRIBUTE_ID and IS_RESTRICTED flag, and
 * ADSTemplateOrgAttributeValues holds that attribute's values, each with a UNIQUE_ID.
 * updateOrgSetting adds values, deletes values by id, or sets the restriction flag. Deleting calls
 * removeRestrictionIfEmpty, which clears the flag once no values remain, and turning the flag on
 * is refused while the list is empty; both checks go through isAttributeValuesEmpty.
 * getOrgSettings fills a request object with a paged, optionally searched value list for each
 * attribute through getObject.
 */
package com.calvodex.o365.server.admin;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.o365.server.common.CommonConstants;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrganizationHandler {
	
	private static Logger logger = Logger.getLogger("O365Logger");

	/**
	 * OPERATION must be present, since a null string fails on equalsIgnoreCase; an operation
	 * matching no branch changes nothing.
	 */
	public static void updateOrgSetting(JSONObject requestDetails) throws Exception {
		String attrName = requestDetails.optString("ATTRIBUTE_NAME",null);
		String operation = requestDetails.optString("OPERATION",null);

		List table = new ArrayList();
		table.add("ADSTemplateOrgAttributes");
		table.add("ADSTemplateOrgAttributeValues");
		if(operation.equalsIgnoreCase("ADD")){

			DataObject attrDO = CommonUtil.getPersistence().get("ADSTemplateOrgAttributes",new Criteria(Column.getColumn("ADSTemplateOrgAttributes","ATTRIBUTE_NAME"),attrName , 0));
			Long attrId = (Long)attrDO.getFirstRow("ADSTemplateOrgAttributes").get("ATTRIBUTE_ID");
			// All value rows are loaded so that each new value can be checked for a duplicate
			// against them in memory.
			DataObject dObj = CommonUtil.getPersistenceLite().get("ADSTemplateOrgAttributeValues",(Criteria)null);
			// VALUE is a semicolon-separated list, e.g. "HQ; Annex" becomes "HQ" and "Annex" after
			// trimming.
			String[] vals = requestDetails.optString("VALUE", null).split(";");
			for(String val : vals) {
				val = val.trim();
				Criteria duplicateCrit = (new Criteria(Column.getColumn("ADSTemplateOrgAttributeValues", "ATTRIBUTE_VALUE"), (Object) val, 0, false))
						.and(Column.getColumn("ADSTemplateOrgAttributeValues", "ATTRIBUTE_ID"), (Object) attrId, 0);
				Row rowVerify = dObj.getRow("ADSTemplateOrgAttributeValues", duplicateCrit);
				if(rowVerify != null) {
					// The exception is thrown before update is called, so one duplicate stops the
					// whole batch from being saved.
					throw new Exception("Duplicate Attribute");
				}
				Row row = new Row("ADSTemplateOrgAttributeValues");
				row.set("ATTRIBUTE_ID", attrId);
				row.set("ATTRIBUTE_VALUE", val);
				dObj.addRow(row);
			}
			CommonUtil.getPersistenceLite().update(dObj);
		}
		else if(operation.equalsIgnoreCase("DELETE")){
			// VALUES holds the UNIQUE_IDs of the rows to remove, as sent back from the
			// SERVER_VALUE field of getObject.
			Criteria criteria = new Criteria(Column.getColumn("ADSTemplateOrgAttributeValues","UNIQUE_ID"),JSONUtil.getStringArray(requestDetails.getJSONArray("VALUES")),8,false);
			CommonUtil.getPersistenceLite().delete(criteria);
			removeRestrictionIfEmpty(attrName);
		}
		else if(operation.equalsIgnoreCase("IS_RESTRICTED")) {
			// Only enabling is checked; disabling is always allowed. When no attribute row matches
			// the name, nothing is updated.
			if(requestDetails.optBoolean("IS_RESTRICTED") && isAttributeValuesEmpty(attrName)) {
				throw new Exception("Empty Value");
			}
			DataObject dObj = CommonUtil.getPersistenceLite().get("ADSTemplateOrgAttributes",new Criteria(Column.getColumn("ADSTemplateOrgAttributes","ATTRIBUTE_NAME"),attrName , 0));
			if(!dObj.isEmpty()) {
				Row row = dObj.getFirstRow("ADSTemplateOrgAttributes");
				row.set("IS_RESTRICTED", requestDetails.optBoolean("IS_RESTRICTED"));
				dObj.updateRow(row);
			    CommonUtil.getPersistenceLite().update(dObj);
			}
		}
	}

	/**
	 * Errors are logged and swallowed, so a delete that has already run is not undone when
	 * clearing the flag fails.
	 */
	public static void removeRestrictionIfEmpty(String attributeName) {
		try {
			if(isAttributeValuesEmpty(attributeName)) {
				DataObject dataObject = CommonUtil.getPersistenceLite().get("ADSTemplateOrgAttributes", new Criteria(Column.getColumn("ADSTemplateOrgAttributes","ATTRIBUTE_NAME"),attributeName , 0));
				Row row = dataObject.getFirstRow("ADSTemplateOrgAttributes");
				row.set("IS_RESTRICTED", false);
				dataObject.updateRow(row);
			    CommonUtil.getPersistenceLite().update(dataObject);
			}
		} catch(Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
	}

	/**
	 * Any exception, such as a failed lookup of the attribute row, makes this return false.
	 */
	public static boolean isAttributeValuesEmpty(String attributeName) {
		boolean isEmpty = false;
		try {
			DataObject dataObject1 = CommonUtil.getPersistenceLite().get("ADSTemplateOrgAttributes", new Criteria(Column.getColumn("ADSTemplateOrgAttributes","ATTRIBUTE_NAME"),attributeName , 0));
			Row row = dataObject1.getFirstRow("ADSTemplateOrgAttributes");
			Long attrId = (Long) row.get("ATTRIBUTE_ID");
			DataObject dataObject2 = CommonUtil.getPersistenceLite().get("ADSTemplateOrgAttributeValues", new Criteria(Column.getColumn("ADSTemplateOrgAttributeValues", "ATTRIBUTE_ID"), attrId, 0));
			isEmpty = dataObject2.isEmpty();
		} catch(Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return isEmpty;
	}
	
	/**
	 * With MODIFIED_ATTRIBUTE only that attribute's entry is rebuilt; otherwise Office,
	 * Department, Title and Company each are. The same object is returned, changed in place.
	 */
	public static JSONObject getOrgSettings(JSONObject orgSettings) {
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
		try {
			if(orgSettings.has("MODIFIED_ATTRIBUTE")) {
				getObject(orgSettings,orgSettings.optString("MODIFIED_ATTRIBUTE",null),rb);
			} else {
				getObject(orgSettings,"Office",rb);
				getObject(orgSettings,"Department",rb);
				getObject(orgSettings,"Title",rb);
				getObject(orgSettings,"Company",rb);
			}
		} catch(Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return orgSettings;
	}

	private static JSONObject getObject(JSONObject orgSettings, String attrName, ADSResourceBundle rb) throws Exception {
		Connection connection = null;
		DataSet dataSet = null;
		try {
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			JSONObject object;
			// Reusing the caller's sub-object lets its SEARCH_VALUE, RECORDS_PER_PAGE and
			// PAGE_NAVIGATION keys drive this page.
			if(orgSettings.has(attrName)) {
				object = orgSettings.getJSONObject(attrName);
			} else {
				object = new JSONObject();
			}
			Long attrId = null;
			DataObject dObj = CommonUtil.getPersistenceLite().get("ADSTemplateOrgAttributes",new Criteria(Column.getColumn("ADSTemplateOrgAttributes", "ATTRIBUTE_NAME"), attrName, 0));
			if(!dObj.isEmpty()) {
				Row row = dObj.getFirstRow("ADSTemplateOrgAttributes");
				attrId = (Long) row.get("ATTRIBUTE_ID");
				object.put("ATTRIBUTE_ID", attrId);
				object.put("IS_RESTRICTED", row.get("IS_RESTRICTED"));
			}
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSTemplateOrgAttributeValues"));
			Criteria criteria = new Criteria(Column.getColumn("ADSTemplateOrgAttributeValues", "ATTRIBUTE_ID"), attrId, 0);
			if(object.has("SEARCH_VALUE")) {
				// The search criteria is added before the count is taken, so TOTAL_COUNT and the
				// last-page math cover only matching values.
				criteria = criteria.and(new Criteria(Column.getColumn("ADSTemplateOrgAttributeValues","ATTRIBUTE_VALUE"), (object.optString("SEARCH_VALUE",null)), 12, false));
			}
			selectQuery.setCriteria(criteria);
			selectQuery.addSelectColumn(Column.getColumn("ADSTemplateOrgAttributeValues",  "*"));
			selectQuery.addSortColumn(new SortColumn("ADSTemplateOrgAttributeValues", "UNIQUE_ID", true));
			int startCount = 0;
			int endCount = 0;
			// The defaults are 25 records on page 1; a value that is not a number makes parseInt
			// throw, which the catch below handles.
			int recPerPage = object.has("RECORDS_PER_PAGE") ? Integer.parseInt(object.optString("RECORDS_PER_PAGE",null)) : 25;
			int pageNav = object.has("PAGE_NAVIGATION") ? Integer.parseInt(object.optString("PAGE_NAVIGATION",null)) : 1;
			int totalCount = DBUtil.getQueryResultCount(selectQuery);
			int maxPageNav = (totalCount / recPerPage);
			// a page of -1 requests the last page
			if(pageNav== -1) {
				// With -1 the last page is computed: 60 values at 25 per page gives maxPageNav 2
				// with a remainder of 10, so page 3, while 50 values gives page 2.
				if(totalCount % recPerPage == 0) {
					pageNav = maxPageNav;
				} else {
					pageNav = maxPageNav + 1;
				}
			}
			// The start is 1-based: page 3 at 25 per page starts at 51, and the range fetches up
			// to 25 rows from there.
			startCount = 1 + (recPerPage * pageNav) - recPerPage;
			selectQuery.setRange(new Range(startCount, recPerPage));
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(selectQuery, connection);
			JSONArray attributes = new JSONArray();
			while (dataSet.next()) {
				JSONObject attribute = new JSONObject();
				attribute.put("SERVER_VALUE", dataSet.getValue("UNIQUE_ID"));
				attribute.put("CLIENT_VALUE", dataSet.getValue("ATTRIBUTE_VALUE"));
				attributes.put(attribute);
			}
			JSONObject navigation = new JSONObject();
			navigation.put("START_COUNT", (totalCount < 1) ? 0 : startCount);
			// END_COUNT adds the rows actually returned to the page offset: page 3 holding 10 rows
			// gives 50 + 10 = 60.
			navigation.put("END_COUNT", (totalCount < 1) ? 0 : (recPerPage * pageNav) - recPerPage + attributes.length());
			navigation.put("TOTAL_COUNT", totalCount);
			navigation.put("RECORDS_PER_PAGE", recPerPage);
			navigation.put("PAGE_NAVIGATION", pageNav);
			object.put("NAVIGATION", navigation);
			object.put("OBJECTS", attributes);
			object.put("RECORDS_PER_PAGE", recPerPage);
			object.put("PAGE_NAVIGATION", pageNav);
			orgSettings.put(attrName, object);
		} catch (Exception e) {
			CommonConstants.logger.log(Level.INFO, e.getMessage(), e);
			return orgSettings;
		} finally {
			// Closing here runs whether or not the query succeeded; after an error, the final put
			// of this attribute's entry into orgSettings is skipped.
			DBUtil.safeClose(connection, dataSet);
		}
		return orgSettings;
	}
	
	
}
