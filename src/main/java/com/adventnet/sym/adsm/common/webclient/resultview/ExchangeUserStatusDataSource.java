/*
 * Loads rows for a result view of per-user status messages in one of two modes, chosen by the
 * isCsvMgmt custom parameter. In the default mode it joins ADSMMailBoxObjects to
 * ADSMModifyUserResult on OBJECT_GUID for the selected GUIDs and one generation id, and builds one
 * row map per result keyed by column id. It then counts all matching rows and calls
 * getMultipleValues, which fills and rewrites the per-object tables in multipleValueSids. In the
 * CSV mode it reads ADSMAUNamingAttributes rows for one creation id, keyed by column name, and
 * stores them in details. Callers read the results through the getters after initDataSource, and
 * an exception only prints, keeping whatever was gathered before it.
 */
package com.adventnet.sym.adsm.common.webclient.resultview;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.resultview.DataSource;
import com.adventnet.sym.adsm.common.server.resultview.RVHandler;
import com.adventnet.sym.adsm.common.server.resultview.RVReqParams;
import com.adventnet.sym.adsm.common.server.resultview.TableDataSource;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.ReportAttributesUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.webclient.transformers.Transformers;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExchangeUserStatusDataSource implements DataSource, TableDataSource {

	/**
	 * Rows of the default mode only; the CSV mode keeps its rows in details under "tableData", so
	 * this list stays empty there.
	 */
	private List tableData = new ArrayList();
	private ArrayList totalColumnList = new ArrayList();
	private Long totalResultCount = 0L;
	/**
	 * Maps each OBJECT_GUID to a Hashtable from column id to a list of raw values, and
	 * getMultipleValues later replaces each list with its rendered string; it is filled only when
	 * some header column has RELATIONAL_TYPE 1.
	 */
	private Hashtable multipleValueSids = new Hashtable();
	/**
	 * View settings for the renderer; setDetails fills it in the default mode, and the CSV method
	 * fills it with a different set of keys.
	 */
	private Hashtable details = new Hashtable();
	private HashMap uniqueColumnIdentityMap = new HashMap();
	private int uniqueId;

	@Override
	public List getTableData() {
		return tableData;
	}

	@Override
	public Long getTotalResultCount() {
		return totalResultCount;
	}

	@Override
	public Hashtable getMulitpleValuesSids() {
		return multipleValueSids;
	}

	@Override
	public ArrayList getColumnList() {
		return totalColumnList;
	}

	public int getUniqueId() {
		return uniqueId;
	}

	/**
	 * Puts the same two fixed entries on every call, so repeated calls overwrite those keys and
	 * return the same map.
	 */
	public HashMap getUniqueColIdentityMap() {
		uniqueColumnIdentityMap.put("COLUMN_ID", "COLUMN_ID");
		uniqueColumnIdentityMap.put("COLUMN_NAME", "DISPLAY_NAME");
		return uniqueColumnIdentityMap;
	}

	public Hashtable getDetails() {
		return details;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void initDataSource(AdventNetResourceBundle rb, RVReqParams reqParams, DataObject dataObject,
			boolean isForExport, boolean isForScheduler) {
		SelectQuery query = null;
		DataSet dataSet = null;
		Connection connection = null;
		try {
			final JSONObject customParams = new JSONObject(reqParams.getCustomParams());

			// getBoolean throws if the key is absent, so nothing loads in either mode and the
			// catch below only prints.
			boolean isCsvMgmt = customParams.getBoolean("isCsvMgmt");
			if (isCsvMgmt) {
				initDataSourceForCSVView(rb, reqParams, dataObject);
				return;
			}
			JSONArray selectedUsersJson = customParams.getJSONArray("selectedUsersList");
			long generationId = reqParams.getGenerationId();
			String[] selectedUsersArr = new String[selectedUsersJson.length()];
			for (int ind1 = 0; ind1 < selectedUsersJson.length(); ind1++) {
				selectedUsersArr[ind1] = selectedUsersJson.getString(ind1);
			}
			this.setUniqueId(reqParams.getFilterId());
			final RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			ArrayList headerColumnList = new ArrayList();
			String moduleName = RVHandler.getCustomViewModuleName(reqParams.getFilterId());
			// The view configuration is looked up under the admin login id, so the header columns
			// do not depend on the requesting login.
			Long cvId = ColumnConfiguration.getCVId(moduleName, DelegationUtil.ADMIN_LOGIN_ID);
			setDetails(dataObject, reqParams);
			headerColumnList = ColumnConfiguration.getHeaderColumnList(cvId);
			setTotalColumnList(headerColumnList);
			String baseTableName = "ADSMMailBoxObjects";
			String joinTableName = "ADSMModifyUserResult";
			boolean relationalTypePresent = false;
			// Any column with RELATIONAL_TYPE 1 makes each fetched row register itself in
			// multipleValueSids; a column without RELATIONAL_TYPE throws here and ends the load.
			for (final Iterator iterator = totalColumnList.iterator(); iterator.hasNext();) {
				HashMap columnDetailMap = (HashMap) iterator.next();
				Integer relationalType = (Integer) columnDetailMap.get("RELATIONAL_TYPE");
				if (relationalType.equals(1)) {
					relationalTypePresent = true;
					break;
				}
			}
			// Only these four columns are selected, and the header loop below reads each value
			// from the result by its COLUMN_NAME.
			query = new SelectQueryImpl(Table.getTable(baseTableName));
			Join join = new Join(baseTableName, joinTableName, new String[] { "OBJECT_GUID" },
					new String[] { "OBJECT_GUID" }, 2);
			query.addJoin(join);
			query.addSelectColumn(Column.getColumn("ADSMMailBoxObjects", "OBJECT_GUID"));
			query.addSelectColumn(Column.getColumn("ADSMMailBoxObjects", "NAME"));
			query.addSelectColumn(Column.getColumn("ADSMMailBoxObjects", "EMAIL_ADDRESS"));
			query.addSelectColumn(Column.getColumn("ADSMModifyUserResult", "MESSAGE"));

			Integer sortColumnId = reqParams.getSortAttribId();
			String sortColumnName = "NAME";
			String sortTableName = "ADSMMailBoxObjects";
			// Sorting defaults to NAME of ADSMMailBoxObjects; if several header columns carry the
			// requested COLUMN_ID, the last one wins, and a null sortAttribId matches none. For
			// example, sortAttribId 5 matching {COLUMN_ID 5, COLUMN_NAME MESSAGE, TABLE_NAME
			// ADSMModifyUserResult} sorts on the message.
			for (final Iterator iterator = totalColumnList.iterator(); iterator.hasNext();) {
				HashMap columnDetailMap = (HashMap) iterator.next();
				final String columnName = (String) columnDetailMap.get("COLUMN_NAME");
				if (((Integer) columnDetailMap.get("COLUMN_ID")).equals(sortColumnId)) {
					sortColumnName = columnName;
					sortTableName = (String) columnDetailMap.get("TABLE_NAME");
				}
			}
			query.addSortColumn(new SortColumn(sortTableName, sortColumnName, reqParams.isSortOrder()));
			// The same criteria object is reused by the count query below, so the total covers
			// exactly the rows that are paged here.
			Criteria criteria = new Criteria(Column.getColumn(baseTableName, "OBJECT_GUID"), selectedUsersArr, 8);
			criteria = criteria.and(
					new Criteria(Column.getColumn(joinTableName, "REPORT_GENERATION_ID"), generationId, 0));
			query.setCriteria(criteria);
			// Range takes a start and a count, as in the CSV view, so the count is toIndex -
			// fromIndex + 1.
			final Range range = new Range(reqParams.getFromIndex(),
					reqParams.getToIndex() - reqParams.getFromIndex() + 1);
			// For example, fromIndex 26 and toIndex 50 give Range(26, 25).
			query.setRange(range);
			dataSet = relationalAPI.executeQuery(query, connection);
			HashMap rowData = null;
			long countVal = 0;
			while (dataSet.next()) {
				rowData = new HashMap();
				HashMap inputValues = null;
				// A row without a GUID is still added, but it gets no OBJECT_ID and no entry for
				// multi-valued columns.
				if (dataSet.getValue("OBJECT_GUID") != null) {
					rowData.put("OBJECT_ID", dataSet.getValue("OBJECT_GUID"));
					if (relationalTypePresent) {
						multipleValueSids.put(dataSet.getValue("OBJECT_GUID"), new Hashtable());
					}
				}
				for (int index = 0; index < headerColumnList.size(); index++) {
					inputValues = new HashMap();
					final HashMap details = (HashMap) headerColumnList.get(index);
					Integer relationalType = (Integer) details.get("RELATIONAL_TYPE");
					// Relational columns are left out of the row map; their values come from
					// multipleValueSids once getMultipleValues has run.
					if (relationalType.equals(1)) {
						continue;
					}
					final Integer columnId = (Integer) details.get("COLUMN_ID");
					final String columnName = (String) details.get("COLUMN_NAME");
					final String transformerClassName = (String) details.get("TRANSFORMER_CLASS");
					if (transformerClassName != null && transformerClassName.length() > 0) {
						// A new transformer is created by reflection for every cell; if loading or
						// creating it fails, the load ends with the rows gathered so far.
						final Transformers uiTransformer = (Transformers) Class.forName(transformerClassName.trim())
								.newInstance();
						HashMap colDetails = new HashMap();
						colDetails.put("TRIM_SIZE", 2);
						final Object columnValue = uiTransformer.renderCell(rb, columnName,
								dataSet.getValue(columnName), colDetails, inputValues, false);
						rowData.put(columnId, columnValue);
					} else {
						// The raw column value is used as a resource-bundle key, so a non-String
						// value throws and ends the load. A null value is stored as null.
						final Object rawValue = dataSet.getValue(columnName);
						// Non-transformed cells are looked up in the resource bundle, so the
						// stored value is the localized text for the raw value.
						rowData.put(columnId, rawValue == null ? null : rb.getString((String) rawValue));
					}
				}
				tableData.add(rowData);
				++countVal;
			}
			// The count query has the same join and criteria but no range, so the total counts
			// every page.
			query = new SelectQueryImpl(Table.getTable(baseTableName));
			query.addSelectColumn(Column.getColumn(null, "*").count());
			join = new Join(baseTableName, joinTableName, new String[] { "OBJECT_GUID" },
					new String[] { "OBJECT_GUID" }, 2);
			query.addJoin(join);
			query.setCriteria(criteria);
			setTotalResultCount((long) DBUtil.getCount(query).intValue());
			// Passing OBJECT_ID as the key makes getMultipleValues match each relational table's
			// OBJECT_ID column against the collected GUIDs.
			getMultipleValues(rb, totalColumnList, "OBJECT_ID", isForExport, isForScheduler);
		} catch (final Exception ex) {
			ex.printStackTrace();
		} finally {
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
	}

	/**
	 * Works in two passes over multipleValueSids. The first pass runs one query for each distinct
	 * TABLE_NAME of columns whose RELATIONAL_TYPE is not 0, and appends each fetched row's value
	 * to that object's list under the COLUMN_ID. The second pass renders the list of each
	 * RELATIONAL_TYPE 1 column through its transformer and stores the string in its place. For
	 * example, object G with rows a and b for column 7 becomes {7: [a, b]} and then {7:
	 * "rendered"}.
	 */
	@SuppressWarnings("unchecked")
	private void getMultipleValues(final AdventNetResourceBundle rb, final ArrayList totalColumnList,
			final String tableKey, final boolean isExport, final boolean isForScheduler) {
		try {
			final ArrayList checkList = new ArrayList();
			for (int i = 0; i < totalColumnList.size(); i++) {
				final HashMap columnDetailMap = (HashMap) totalColumnList.get(i);
				final Integer relationalType = (Integer) columnDetailMap.get("RELATIONAL_TYPE");
				if (!relationalType.equals(0)) {
					final String tableName = (String) columnDetailMap.get("TABLE_NAME");
					// checkList makes sure a table shared by several columns is queried once.
					if (!checkList.contains(tableName)) {
						final SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
						final Object[] guids = new Object[multipleValueSids.size()];
						int j = 0;
						for (final Enumeration e = multipleValueSids.keys(); e.hasMoreElements();) {
							guids[j] = e.nextElement();
							j++;
						}
						Criteria crit = null;
						crit = new Criteria(Column.getColumn(tableName, tableKey), guids, 8);
						sq.setCriteria(crit);
						sq.addSelectColumn(new Column(tableName, "*"));
						final DataObject dataObj = CommonUtil.getPersistence().get(sq);
						if (!dataObj.isEmpty()) {
							final Iterator it = dataObj.getRows(tableName);
							while (it.hasNext()) {
								final Row r = (Row) it.next();
								final Object s = r.get(tableKey);
								// Gives one Properties entry per configured column of this table,
								// and each one adds a value from the current row.
								final ArrayList tableValues = ColumnConfiguration.getColumnListProperties(totalColumnList,
										tableName);
								final Hashtable attributeIds = (Hashtable) multipleValueSids.get(s);
								for (int k = 0; k < tableValues.size(); k++) {
									final Properties props = (Properties) tableValues.get(k);
									ArrayList values = (ArrayList) attributeIds.get((Integer) props.get("COLUMN_ID"));
									// Lists are created on first use, and values are appended in
									// the order the rows come back.
									if (values == null) {
										values = new ArrayList();
										attributeIds.put((Integer) props.get("COLUMN_ID"), values);
									}
									values.add(r.get((String) props.get("COLUMN_NAME")));
								}
							}
						}
						checkList.add(tableName);
					}
				}
			}
			HashMap inputValues = null;
			// The transformer receives true when the output is for an export or a scheduled run.
			boolean flag = isExport || isForScheduler;
			for (final Enumeration e = multipleValueSids.keys(); e.hasMoreElements();) {
				inputValues = new HashMap();
				final Object objectId = e.nextElement();
				inputValues.put("OBJECT_ID", objectId);
				final Hashtable attributeIds = (Hashtable) multipleValueSids.get(objectId);
				if (attributeIds != null) {
					for (int index = 0; index < totalColumnList.size(); index++) {
						final HashMap attributeProperties = (HashMap) totalColumnList.get(index);
						final String columnName = (String) attributeProperties.get("COLUMN_NAME");
						final Integer attributeId = (Integer) attributeProperties.get("COLUMN_ID");
						final Integer relationalType = (Integer) attributeProperties.get("RELATIONAL_TYPE");
						final String transformerClassName = (String) attributeProperties.get("TRANSFORMER_CLASS");
						if (relationalType.equals(1)) {
							// The list is null when the object had no rows in that table, and the
							// transformer then gets null.
							final ArrayList mulitpleValueList = (ArrayList) attributeIds.get(attributeId);
							final Transformers uiTransformer = (Transformers) Class
									.forName(transformerClassName.trim()).newInstance();
							final Object columnValue = uiTransformer.renderCell(rb, columnName, mulitpleValueList,
									attributeProperties, inputValues, flag);
							// A null rendering throws here and ends the pass, leaving the entries
							// not yet processed as raw lists.
							attributeIds.put(attributeId, columnValue.toString());
						}
					}
				}
			}
		} catch (final Exception ex) {
			ex.printStackTrace();
		}
	}

	public void initDataSourceForCSVView(AdventNetResourceBundle rb, RVReqParams reqParams, DataObject dataObject) {
		SelectQuery query = null;
		DataSet dataSet = null;
		Connection connection = null;
		try {

			this.setUniqueId(reqParams.getFilterId());

			final RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			// This local list shadows the field, so the CSV rows end up only in details.
			ArrayList tableData;
			final JSONObject customParams = new JSONObject(reqParams.getCustomParams());

			// getLong and getJSONArray throw when a key is missing, and the method then stops
			// before any query runs.
			Long userCreationID = customParams.getLong("userCreationID");
			JSONArray headerJsonArray = customParams.getJSONArray("headerJsonArray");

			this.details.put("headerJsonArray", headerJsonArray);

			JSONArray selectedUsersList = customParams.getJSONArray("userIndexes");
			final String[] userIndexes = StrUtil.getStringArray(selectedUsersList);
			Criteria userIndexesCrit = new Criteria(Column.getColumn("ADSMAUNamingAttributes", "USER_INDEX"),
					userIndexes, 8);

			ArrayList<Column> selectColumnList = new ArrayList<Column>();
			ArrayList columns = new ArrayList();
			columns.add("USER_INDEX");

			selectColumnList.add(Column.getColumn("ADSMAUNamingAttributes", "USER_INDEX"));

			// Two headers, matched without regard to case, are resolved from fixed attribute ids;
			// every other header is resolved by its LDAP name. get(0) throws if the lookup returns
			// nothing.
			for (int i = 0; i < headerJsonArray.length(); i++) {
				String currentHeader = headerJsonArray.getString(i);

				final Hashtable attributesdetails;
				if (currentHeader.equalsIgnoreCase("userprincipalname")) {
					ArrayList<Hashtable> l = ReportAttributesUtil
							.getAttributeProps(new String[] { "1005" }, "ATTRIB_ID", null);
					attributesdetails = l.get(0);
				} else if (currentHeader.equalsIgnoreCase("ObjectId")) {
					ArrayList<Hashtable> l = ReportAttributesUtil
							.getAttributeProps(new String[] { "4011" }, "ATTRIB_ID", null);
					attributesdetails = l.get(0);
				} else {
					attributesdetails = AddUserHandler.getInstance().getAttributeDetails("ATTRIB_LDAP_NAME",
							currentHeader);
				}

				// columns and selectColumnList must stay in step, because columns also names the
				// values read from each row. For example, headers [givenName, mail] give
				// USER_INDEX, the column for givenName, the column for mail, then
				// CREATION_MESSAGE.
				columns.add(attributesdetails.get("ATTRIB_COLUMN_NAME"));

				selectColumnList.add(Column.getColumn("ADSMAUNamingAttributes",
						(String) attributesdetails.get("ATTRIB_COLUMN_NAME")));
			}

			columns.add("CREATION_MESSAGE");

			selectColumnList.add(Column.getColumn("ADSMAUNamingAttributes", "CREATION_MESSAGE"));

			this.details.put("columnList", columns);

			query = new SelectQueryImpl(Table.getTable("ADSMAUNamingAttributes"));

			query.addSelectColumns(selectColumnList);

			Criteria userCreationCrit = new Criteria(Column.getColumn("ADSMAUNamingAttributes", "USER_CREATION_ID"),
					userCreationID, 0);
			Criteria msgCrit = new Criteria(Column.getColumn("ADSMAUNamingAttributes", "CREATION_MESSAGE"), null,
					1);

			// The empty-string check is combined into msgCrit, so rows with an empty message are
			// excluded as well.
			msgCrit = msgCrit.and(new Criteria(Column.getColumn("ADSMAUNamingAttributes", "CREATION_MESSAGE"), "",
					1));

			// The combined criteria is reused by the count query below, so the total matches the
			// paged query.
			Criteria crit = userCreationCrit.and(userIndexesCrit);
			crit = crit.and(msgCrit);

			query.setCriteria(crit);

			final Range range = new Range(reqParams.getFromIndex(),
					reqParams.getToIndex() - reqParams.getFromIndex() + 1);

			query.setRange(range);
			// The sort is fixed on USER_INDEX and ignores the sort settings in the request.
			query.addSortColumn(new SortColumn("ADSMAUNamingAttributes", "USER_INDEX", true));

			tableData = new ArrayList();

			dataSet = relationalAPI.executeQuery(query, connection);
			HashMap rowData = null;
			while (dataSet.next()) {
				rowData = new HashMap();
				for (int index = 0; index < columns.size(); index++) {
					final String columnName = (String) columns.get(index);
					// Row maps here are keyed by column name, unlike the column-id keys of the
					// default mode.
					rowData.put(columnName, dataSet.getValue(columnName));
				}

				tableData.add(rowData);
			}

			query = new SelectQueryImpl(Table.getTable("ADSMAUNamingAttributes"));
			query.addSelectColumn(Column.getColumn(null, "*").count());
			query.setCriteria(crit);

			this.setTotalResultCount((long) DBUtil.getCount(query).intValue());

			// These flags are set only after the rows and count succeed, so a failure earlier
			// leaves them unset.
			this.details.put("isResultPage", true);
			this.details.put("uniqueId", reqParams.getFilterId());
			this.details.put("tableData", tableData);
			this.details.put("SHOW_IMAGE", false);
			this.details.put("SHOW_SEARCH", false);
			this.details.put("SELECTED_OBJECTS_VIEW", 2);

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
	}

	public void setTotalResultCount(final Long totalResultCount) {
		this.totalResultCount = totalResultCount;
	}

	public void setTotalColumnList(final ArrayList columnList) {
		this.totalColumnList = columnList;
	}

	public void setUniqueId(final int uniqueId) {
		this.uniqueId = uniqueId;
	}

	/**
	 * Holds fixed display settings for the default mode; JOIN_TABLE_KEY and UNIQUE_COLUMN_NAME
	 * name OBJECT_ID, the key each row map gets in initDataSource.
	 */
	private void setDetails(final DataObject dataObject, final RVReqParams reqParams) throws Exception {
		details.put("uniqueId", reqParams.getFilterId());
		details.put("JOIN_TABLE_KEY", "OBJECT_ID");
		details.put("SHOW_IMAGE", false);
		details.put("SHOW_SEARCH", false);
		details.put("SELECTABLE", 0);
		details.put("IS_ACTION_COLUMN", false);
		details.put("COLUMN_CUSTOM_ENABLE", false);
		details.put("RELATIONALTYPE", false);
		details.put("UNIQUE_COLUMN_NAME", "OBJECT_ID");

	}

}
