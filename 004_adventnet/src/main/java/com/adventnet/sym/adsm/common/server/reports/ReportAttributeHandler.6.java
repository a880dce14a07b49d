package com.adventnet.sym.adsm.common.server.reports;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportAttributeHandler {

	/**
	 * Builds a flat property set for one attribute id. If nothing matches, or on any error, it
	 * returns an empty or partly filled Properties. Properties is a Hashtable, so a null column
	 * value throws at put, and only the keys put before it remain.
	 */
	public Properties getAttributeProps(Integer attribId) {

		Properties attributeProps = new Properties();

		try {

			Criteria crit = new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), attribId, 0);
			DataObject dataObj = CommonUtil.getPersistence().get("ADSMAttributeDetails", crit);

			if (!dataObj.isEmpty()) {

				Iterator iterator = dataObj.getRows("ADSMAttributeDetails");
				// ATTRIB_ID is the lookup key, so at most one row is expected here. If there were
				// several, the last row would overwrite the earlier values.
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					attributeProps.put("ATTRIB_ID", (Integer) row.get("ATTRIB_ID"));
					attributeProps.put("ATTRIB_COLUMN_NAME", (String) row.get("ATTRIB_COLUMN_NAME"));
					attributeProps.put("ATTRIB_DISP_NAME", (String) row.get("ATTRIB_DISP_NAME"));
					attributeProps.put("TABLE_NAME", (String) row.get("TABLE_NAME"));
					attributeProps.put("ATTRIB_LDAP_NAME", (String) row.get("ATTRIB_LDAP_NAME"));
					attributeProps.put("RELATIONAL_TYPE", (Integer) row.get("RELATIONAL_TYPE"));
					attributeProps.put("SHOW_SEARCH", (String) row.get("SHOW_SEARCH"));
					attributeProps.put("DATA_HANDLER_TYPE", (row.get("DATA_HANDLER_TYPE")));
					attributeProps.put("TRANSFORMER_CLASS", (String) row.get("TRANSFORMER_CLASS"));
					attributeProps.put("IS_SORT", (row.get("IS_SORT")));

				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return attributeProps;
	}

	/**
	 * This is the static form of getAttributeProps. It fills the same keys, except that
	 * DATA_HANDLER_TYPE is first cast to Long and then stored a second time, and the later put
	 * wins.
	 */
	public static Properties getAttributeProp(Integer attribId) {

		Properties attributeProps = new Properties();

		try {

			Criteria crit = new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), attribId, 0);
			DataObject dataObj = CommonUtil.getPersistence().get("ADSMAttributeDetails", crit);

			if (!dataObj.isEmpty()) {

				Iterator iterator = dataObj.getRows("ADSMAttributeDetails");
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					attributeProps.put("ATTRIB_ID", (Integer) row.get("ATTRIB_ID"));
					attributeProps.put("ATTRIB_COLUMN_NAME", (String) row.get("ATTRIB_COLUMN_NAME"));
					attributeProps.put("ATTRIB_DISP_NAME", (String) row.get("ATTRIB_DISP_NAME"));
					attributeProps.put("TABLE_NAME", (String) row.get("TABLE_NAME"));
					attributeProps.put("ATTRIB_LDAP_NAME", (String) row.get("ATTRIB_LDAP_NAME"));
					attributeProps.put("RELATIONAL_TYPE", (Integer) row.get("RELATIONAL_TYPE"));
					attributeProps.put("DATA_HANDLER_TYPE", (Long) (row.get("DATA_HANDLER_TYPE")));
					attributeProps.put("SHOW_SEARCH", (String) row.get("SHOW_SEARCH"));
					attributeProps.put("TRANSFORMER_CLASS", (String) row.get("TRANSFORMER_CLASS"));
					attributeProps.put("IS_SORT", (row.get("IS_SORT")));
					attributeProps.put("DATA_HANDLER_TYPE", (row.get("DATA_HANDLER_TYPE")));

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return attributeProps;
	}

	/**
	 * Returns the input table used for multi-input mappings of the report. It returns null if
	 * there is no such mapping or on error. When several rows match, the last one read wins.
	 */
	public String getInputTableName(Integer reportId) {
		String inputTableName = null;
		try {

			Table table = Table.getTable("ADSMInputMappingDetails");
			SelectQuery selectQuery = new SelectQueryImpl(table);

			Column reportIDCol = Column.getColumn("ADSMInputMappingDetails", "REPORT_ID");
			Column tableNameCol = Column.getColumn("ADSMInputMappingDetails", "INPUT_TABLE_NAME");

			selectQuery.addSelectColumn(reportIDCol);
			selectQuery.addSelectColumn(tableNameCol);
			selectQuery.addSelectColumn(Column.getColumn("ADSMInputMappingDetails", "KEY_VALUE"));

			Criteria criteria = new Criteria(reportIDCol, reportId, 0);
			criteria = criteria
					.and(new Criteria(Column.getColumn("ADSMInputMappingDetails", "IS_MULTI_INPUT"), 1, 0));
			selectQuery.setCriteria(criteria);

			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);

			Iterator iterator = dataObject.getRows("ADSMInputMappingDetails");

			while (iterator.hasNext()) {
				Row element = (Row) iterator.next();

				inputTableName = (String) element.get("INPUT_TABLE_NAME");

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return inputTableName;
	}

	/**
	 * Adds non-relational attributes of the report to totalList and returns that same list.
	 * PERMISSION and member columns are left out. A null list is replaced by a new one.
	 */
	public ArrayList getExportColumns(ArrayList totalList, Integer reportId) {

		Connection connection = null;
		DataSet dataSet = null;
		if (totalList == null) {
			totalList = new ArrayList();
		}

		try {

			Table baseTable = Table.getTable("ADSMAttributeDetails");
			Table joinTable = Table.getTable("ADSMTotalReports");
			SelectQueryImpl selectQuery = new SelectQueryImpl(baseTable);

			selectQuery.addJoin(new Join(baseTable, joinTable, new String[] { "ATTRIB_ID" }, new String[] { "ATTRIB_ID" },
					2));

			Criteria criteria = new Criteria(Column.getColumn("ADSMTotalReports", "REPORT_ID"), reportId, 0);
			criteria = criteria
					.and(new Criteria(new Column("ADSMAttributeDetails", "RELATIONAL_TYPE"), 1, 0));
			criteria = criteria.and(
					new Criteria(new Column("ADSMAttributeDetails", "ATTRIB_COLUMN_NAME"), "PERMISSION", 1));
			criteria = criteria
					.and(new Criteria(new Column("ADSMAttributeDetails", "ATTRIB_LDAP_NAME"), "member", 1));
			selectQuery.setCriteria(criteria);

			Column column = new Column("ADSMAttributeDetails", "ATTRIB_ID");
			boolean isAscending = true;
			SortColumn sortColumn = new SortColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_DISP_NAME"),
					isAscending);

			selectQuery.addSelectColumn(column);

			column = new Column("ADSMAttributeDetails", "ATTRIB_DISP_NAME");

			selectQuery.addSelectColumn(column);

			selectQuery.addSelectColumn(new Column("ADSMAttributeDetails", "ATTRIB_LDAP_NAME"));
			selectQuery.addSelectColumn(new Column("ADSMAttributeDetails", "TABLE_NAME"));
			selectQuery.addSelectColumn(new Column("ADSMAttributeDetails", "ATTRIB_COLUMN_NAME"));
			selectQuery.addSelectColumn(new Column("ADSMAttributeDetails", "SHOW_SEARCH"));

			selectQuery.addSortColumn(sortColumn);

			RelationalAPI relAPI = RelationalAPI.getInstance();
			connection = relAPI.getConnection();
			dataSet = relAPI.executeQuery(selectQuery, connection);
			while (dataSet.next()) {
				Properties reportprop = new Properties();
				reportprop.put("ATTRIB_ID", dataSet.getValue(1));
				reportprop.put("ATTRIB_DISP_NAME", dataSet.getValue(2));
				reportprop.put("ATTRIB_LDAP_NAME", dataSet.getValue(3));
				// RELATIONAL_TYPE is fixed at 0 here rather than read from the query. This keeps
				// entries comparable with other entries in totalList.
				reportprop.put("RELATIONAL_TYPE", 0);
				reportprop.put("TABLE_NAME", dataSet.getValue(4));
				reportprop.put("ATTRIB_COLUMN_NAME", dataSet.getValue(5));
				reportprop.put("SHOW_SEARCH", dataSet.getValue(6));

				// Properties compares by content, so an attribute already in the list with
				// identical values is not added twice.
				if (!totalList.contains(reportprop)) {
					totalList.add(reportprop);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The data set and connection are always released, including when the query fails.
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}

		return totalList;
	}

	/**
	 * The method is synchronized so that reading the last id and inserting the next one happen
	 * together within this handler instance. Two threads using one instance cannot pick the same
	 * id.
	 */
	public synchronized Integer updateAttributeDetails(Map hashMap, String tableName, String dataType, Boolean isNewAttrib)
			throws Exception {
		Integer attribId = (Integer) hashMap.get("ATTRIB_ID");

		// dataHandler and dataValue are parallel arrays, matched by position. A dataType that is
		// not listed leaves DATA_HANDLER_TYPE at 0. The lookup is case-sensitive.
		String[] dataHandler = { "CHAR", "INTEGER", "BIGINT", "BOOLEAN", "DATETIME", "MULTIVALUE", "UTCTIME" };

		Long[] dataValue = { 3L, 7L, 10L, 6L, 10L, 3L, 9L };

		Long dataHandlerType = 0L;

		for (int i = 0; i < dataHandler.length; i++) {

			if (dataType.equals(dataHandler[i])) {
				dataHandlerType = dataValue[i];
			}
		}

		// This writes into the caller's map, so the caller sees the computed type after the call
		// returns.
		hashMap.put("DATA_HANDLER_TYPE", dataHandlerType);

		if (isNewAttrib) {

			Integer lastAllocAttribId = getLastAllocatedAttribId("ADSMAttributeDetails", tableName);

			// Increment with last allocated attribute id
			// newAttribute will be added to hashMap
			attribId = lastAllocAttribId + 1;
			// The allocated id also goes back into the caller's map, and setAll below copies it
			// into the new row.
			hashMap.put("ATTRIB_ID", attribId);
			// Inserting attribute in ADSMAttributeDetails table
			DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
			Row row = new Row("ADSMAttributeDetails");
			// setAll copies every map entry to the row, so every key in the map must be a column
			// of ADSMAttributeDetails.
			row.setAll(hashMap);
			dataObj.addRow(row);
			CommonUtil.getPersistence().add(dataObj);
		}

		else {
			// getting row for already available attribute id
			Criteria criteria = new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), attribId, 0);
			DataObject dObj = CommonUtil.getPersistence().get("ADSMAttributeDetails", criteria);
			// For an update, the existing row is looked up by ATTRIB_ID. If no row matches,
			// getFirstRow yields nothing to update.
			Row r = dObj.getFirstRow("ADSMAttributeDetails");

			// Updating the Attribute details
			r.setAll(hashMap);
			dObj.updateRow(r);
			CommonUtil.getPersistence().update(dObj);
		}
		return attribId;
	}

	private Integer getLastAllocatedAttribId(String attributeTable, String tableName) {
		
		String[]  tables  = { "ADSMUserCustomDetails", "ADSMGroupCustomDetails", "ADSMComputerGeneralDetails",
				"ADSMComputerCustomDetails", "ADSMPasswordCustomDetails", "ADSMExchangeCustomDetails",
				"ADSMPolicyCustomDetails", "ADSMUserGeneralDetails", "ADSMContactGeneralDetails",
				"ADSMGroupGeneralDetails", "ADSMContactCustomDetails", "ADSMOUCustomDetails", "ADSMOUDetails" };
		
		int attribId = 0;
		int gThan = 0, lThan = 0;
		Connection connection = null;
		DataSet dataSet = null;
		Criteria crit = null;
		for (int i = 0; i < tables.length; i++) {
			if (tableName.equals(tables[i])) {
				// Each listed table gets a 500-wide id window at its position in the array. For
				// example, index 2 gives ids 3500 to 4000, and index 4 gives 5500 to 6000.
				gThan = 1500 + (i * 1000);
				lThan = 2000 + (i * 1000);

				// Object classes with their own attribute id range
				String objectClass = null;

				if (tableName.equals("ADSMUserGeneralDetails") || tableName.equals("ADSMUserCustomDetails")) {
					objectClass = "user";
				} else if (tableName.equals("ADSMGroupGeneralDetails") || tableName.equals("ADSMGroupCustomDetails")) {
					objectClass = "group";
				} else if (tableName.equals("ADSMComputerGeneralDetails") || tableName.equals("ADSMComputerCustomDetails")) {
					objectClass = "computer";
				} else if (tableName.equals("ADSMOUDetails") || tableName.equals("ADSMOUCustomDetails")) {
					objectClass = "organizationalUnit";
				} else if (tableName.equals("ADSMContactGeneralDetails") || tableName.equals("ADSMContactCustomDetails")) {
					objectClass = "contact";
				} else if (tableName.equals("ADSMExchangeCustomDetails")) {
					objectClass = "MailRecipients";
				}

				// When the table maps to an object class, that class's custom-attribute range
				// replaces the positional window. Only the tables with no object class here keep
				// the positional window.
				if (objectClass != null) {
					ObjectClass objClass = DirectoryObjectAPI.getInstance().getObjectClass(objectClass);

					gThan = objClass.getCustomAttribStartRange();
					lThan = objClass.getEndRange();
				}

				// The loop stops at the first match, so each table name yields exactly one
				// criteria.
				crit = getCriteria(gThan, lThan, attributeTable);
				break;
			}
		}

		/* MailBox management */
		String[] mailboxManagementTables = { "ADSMSharedMailbox", "ADSMRoomMailbox", "ADSMEquipmentMailbox",
				"ADSMLinkedMailbox" };
		// The four mailbox tables are not in the list above, so this is the only place that sets
		// their range. Every one of them shares the sharedMailbox range, so their new ids come
		// from one sequence.
		if (Arrays.asList(mailboxManagementTables).contains(tableName)) {
			ObjectClass objClass = DirectoryObjectAPI.getInstance().getObjectClass("sharedMailbox");

			gThan = objClass.getCustomAttribStartRange();
			lThan = objClass.getEndRange();

			crit = getCriteria(gThan, lThan, attributeTable);
		}

		// If the table name matched neither list, crit is still null and gThan is 0. The query
		// then takes the maximum ATTRIB_ID over the whole attribute table.
		try {

			Table table = Table.getTable(attributeTable);
			SelectQueryImpl sq = new SelectQueryImpl(table);
			// This selects a single aggregate column, so the data set holds one row at most. MAX
			// returns null when no row falls in the range.
			Column col = Column.getColumn(attributeTable, "ATTRIB_ID").maximum();
			sq.addSelectColumn(col);
			sq.setCriteria(crit);

			RelationalAPI relAPI = RelationalAPI.getInstance();
			connection = relAPI.getConnection();
			dataSet = relAPI.executeQuery(sq, connection);
			while (dataSet.next()) {
				if (dataSet.getValue(1) != null) {
					attribId = (Integer) dataSet.getValue(1);
				} else {
					// An empty range reports gThan as the last id, so the first attribute created
					// in a range gets gThan + 1.
					attribId = gThan;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		// Any query failure is only printed, and the method then returns 0. The caller would then
		// allocate id 1.
		return attribId;
	}

	private Criteria getCriteria(int gThan, int lThan, String attributeTable) {
		Criteria crit = new Criteria(Column.getColumn(attributeTable, "ATTRIB_ID"), gThan, 4);
		Criteria criter = crit
				.and(new Criteria(Column.getColumn(attributeTable, "ATTRIB_ID"), lThan, 6));
		return criter;
	}

	/**
	 * Looks up an attribute by its column name and table. It returns only the first match, and
	 * returns an empty table when nothing matches or on error.
	 */
	public Hashtable getAttributeID(String colName, String tableName) {

		Hashtable attributeProps = new Properties();
		try {

			Column col = Column.getColumn("ADSMAttributeDetails", "ATTRIB_COLUMN_NAME");
			Criteria crit = new Criteria(col, colName, 0);
			crit = crit.and(new Criteria(Column.getColumn("ADSMAttributeDetails", "TABLE_NAME"), tableName, 0));

			DataObject dataObj = CommonUtil.getPersistence().get("ADSMAttributeDetails", crit);

			if (!dataObj.isEmpty()) {
				Row row = dataObj.getFirstRow("ADSMAttributeDetails");
				attributeProps.put("ATTRIB_ID", (Integer) row.get("ATTRIB_ID"));
				attributeProps.put("ATTRIB_COLUMN_NAME", (String) row.get("ATTRIB_COLUMN_NAME"));
				attributeProps.put("ATTRIB_DISP_NAME", (String) row.get("ATTRIB_DISP_NAME"));
				attributeProps.put("TABLE_NAME", (String) row.get("TABLE_NAME"));
				attributeProps.put("ATTRIB_LDAP_NAME", (String) row.get("ATTRIB_LDAP_NAME"));
				attributeProps.put("RELATIONAL_TYPE", (Integer) row.get("RELATIONAL_TYPE"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return attributeProps;
	}

	public JSONArray getTotalColumnJSON(Integer reportId) {
		return this.getTotalColumnJSON(reportId, Boolean.FALSE);
	}

	/**
	 * listAll includes columns whose IS_VIEWABLE is not "true". Results are sorted by LDAP name.
	 */
	public JSONArray getTotalColumnJSON(Integer reportId, boolean listAll) {

		JSONArray totalList = new JSONArray();

		Connection connection = null;
		DataSet dataSet = null;

		try {

			Table baseTable = Table.getTable("ADSMAttributeDetails");
			Table joinTable = Table.getTable("ADSMTotalReports");
			SelectQueryImpl selectQuery = new SelectQueryImpl(baseTable);

			selectQuery.addJoin(
					new Join(baseTable, joinTable, new String[] { "ATTRIB_ID" }, new String[] { "ATTRIB_ID" }, 2));

			Criteria criteria = new Criteria(Column.getColumn("ADSMTotalReports", "REPORT_ID"), reportId, 0);
			if (!listAll) {
				criteria = criteria
						.and(new Criteria(Column.getColumn("ADSMTotalReports", "IS_VIEWABLE"), "true", 0));
			}
			selectQuery.setCriteria(criteria);

			Column column = Column.getColumn("ADSMAttributeDetails", "ATTRIB_LDAP_NAME");
			boolean isAscending = true;
			SortColumn sortColumn = new SortColumn(column, isAscending);

			selectQuery.addSortColumn(sortColumn);

			selectQuery.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_DISP_NAME"));
			selectQuery.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_LDAP_NAME"));
			selectQuery.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "RELATIONAL_TYPE"));
			selectQuery.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "DATA_HANDLER_TYPE"));
			selectQuery.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "TABLE_NAME"));
			selectQuery.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_COLUMN_NAME"));

			RelationalAPI relAPI = RelationalAPI.getInstance();
			connection = relAPI.getConnection();
			dataSet = relAPI.executeQuery(selectQuery, connection);
			while (dataSet.next()) {
				JSONObject attrib = new JSONObject();
				attrib.put("ATTRIB_ID", dataSet.getValue(1));
				attrib.put("ATTRIB_DISP_NAME", dataSet.getValue(2));
				attrib.put("ATTRIB_LDAP_NAME", dataSet.getValue(3));
				attrib.put("RELATIONAL_TYPE", dataSet.getValue(4));
				attrib.put("DATA_HANDLER_TYPE", dataSet.getValue(5));
				attrib.put("TABLE_NAME", dataSet.getValue(6));
				attrib.put("ATTRIB_COLUMN_NAME", dataSet.getValue(7));
				totalList.put(attrib);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Each resource is closed in its own try, so a failure closing the data set still lets
			// the connection close.
			try {
				if (dataSet != null) {
					dataSet.close();
				}
			} catch (SQLException e) {

			}
			try {
				if (connection != null) {
					connection.close();
				}

			} catch (SQLException e) {

			}
		}

		return totalList;
	}

	public JSONArray getViewColumn(Integer reportId, Long loginId, AdventNetResourceBundle rb) {
		// A null objectClass and an empty attribute id array are passed when the caller supplies
		// none.
		return this.getViewColumn(reportId, null, loginId, rb, new JSONArray());
	}

	public JSONArray getViewColumn(Integer reportId, Long loginId, AdventNetResourceBundle rb, JSONArray attributeIds) {
		return this.getViewColumn(reportId, null, loginId, rb, attributeIds);
	}

	public JSONArray getViewColumn(Integer reportId, String objectClass, Long loginId, AdventNetResourceBundle rb) {
		return this.getViewColumn(reportId, objectClass, loginId, rb, new JSONArray());
	}

	public JSONArray getViewColumn(Integer reportId, String objectClass, Long loginId, AdventNetResourceBundle rb, JSONArray attributeIds) {

		// The shorter overloads all end here and pass the "default" view type.
		return this.getViewColumn(reportId, objectClass, loginId, rb, attributeIds, "default");
	}

}
