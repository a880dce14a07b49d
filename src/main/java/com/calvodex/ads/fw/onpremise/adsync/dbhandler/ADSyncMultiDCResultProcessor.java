/*
 * Merges the results of syncing user or computer objects from several domain controllers into one
 * value per object, then writes those values back to the object's tables. The constructor picks
 * the attributes flagged for multi-DC sync and an output file path. processDCData then passes rows
 * from each successful DC table, and from the base table, to addRow. addRow keeps a map keyed by
 * unique id, where counters are summed and some timestamps keep their largest value. processData
 * writes that map to a delimited file and loads it into a new temp table, and
 * upsertMultiDCProcessedData builds batched update and insert statements from that temp table.
 * colList, columnOrder and the merged map are all changed during a run, so a second run on the
 * same instance starts from altered state.
 */
package com.calvodex.ads.fw.onpremise.adsync.dbhandler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.adsync.ADMultiDCSyncHandler;
import com.calvodex.ads.fw.common.adsync.dbhandler.ADSyncDBDump;
import com.calvodex.ads.fw.common.adsync.querygenerator.QueryGenerator;
import com.calvodex.ads.fw.common.adsync.querygenerator.QueryOptimizer;
import com.calvodex.ads.fw.common.adsync.util.ADSyncUtil;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

// to process result for sync in multiple dc
public class ADSyncMultiDCResultProcessor {

	private static final Logger LOGGER = Logger.getLogger(ADSyncMultiDCResultProcessor.class.getName());

	/**
	 * Given a new name by processData on each run; once set, processDCData drops both this table
	 * and the result table.
	 */
	String tempTableName = null;

	/**
	 * Initial string values: "0" for counters and for missing incoming values, and "-1" as the
	 * starting maximum for timestamps, so any real value of zero or more replaces it.
	 */
	String intialZero = "0";
	String intialMinusOne = "-1";

	String objType;

	/**
	 * Written for DAYS_SINCE_LAST_LOGON when no lastLogon value was merged.
	 */
	Long zeroValue = 0L;

	/**
	 * Properties of each attribute kept for multi-DC sync (TABLE_NAME, ATTRIB_COLUMN_NAME,
	 * ATTRIB_LDAP_NAME, SYNC_IN_MULTI_DC); filled by the constructor and read by every later step.
	 */
	private ArrayList attributeList = new ArrayList();

	/**
	 * Domains, each listing its DCs under DOMAIN_CONTROLLER_LIST; the upsert step uses only the
	 * first entry's DOMAIN_ID for its batch key.
	 */
	private ArrayList<Properties> domainListProp;

	/**
	 * Merged state: unique id string mapped to a Hashtable of LDAP name to merged String value;
	 * filled by addRow, read by writeToFile and then replaced with an empty table.
	 */
	private Hashtable uvhIDvsObjMultiDCprop;

	/**
	 * Set by getFileInfo to a file with a millisecond-stamped name, inside a folder named for the
	 * current date.
	 */
	private String fileName = null;

	/**
	 * Table name mapped to its synced column names; upsertMultiDCProcessedData removes the base
	 * table entry and appends UNIQUE_ID to the remaining lists.
	 */
	private Hashtable<String, ArrayList<String>> colList = new Hashtable<String, ArrayList<String>>();

	/**
	 * Column names in the order getRowString writes fields; dumpToTable reads it so that the load
	 * statement maps each field to the right column.
	 */
	private ArrayList columnOrder = new ArrayList();

	/**
	 * Decides objType and is the main table of the final query and of the first update pass.
	 */
	private String baseTable;

	private QueryGenerator queryGenerator = ADSyncUtil.getQueryGeneratorClass();

	/**
	 * objType must be set before getAttributesListFromObjectType, which uses it to fetch attribute
	 * details; getFileInfo throws a RuntimeException if the output folder cannot be created.
	 */
	public ADSyncMultiDCResultProcessor(ArrayList<Properties> domainListProp, String syncProfile, String baseTable) {
		this.domainListProp = domainListProp;

		uvhIDvsObjMultiDCprop = new Hashtable();

		this.baseTable = baseTable;
		// Any table name other than the computer details table is treated as a user table.
		if (baseTable.equals("ADSADComputerGeneralDetails")) {
			this.objType = "computer";
		} else {
			this.objType = "user";
		}

		getAttributesListFromObjectType(syncProfile);
		getFileInfo();
	}

	// to get properties of attributes from db for given syncprofile
	public void getAttributesListFromObjectType(String objectType) {
		// The parameter is the sync profile given to the constructor, while attribute details are
		// fetched for objType. Any exception is logged and leaves attributeList and colList
		// holding only what was added before it.
		try {
			ArrayList list = new ArrayList();
			ArrayList<String> attrList = ADSyncUtil.getAttributeListFromObjectType(objectType);
			// Added to the request so it can become one of the attributes; addRow stores a DC name
			// under this key, and getRowString writes that value only if distinguishedName is in
			// attributeList.
			attrList.add("distinguishedName");
			list = ADSyncUtil.getAttributesDetailsFromDB(objType, attrList);
			ArrayList tableNames = ADSyncUtil.getTableNamesFromAttrList(list);
			// A new column list is made for each table, so a repeated column name is skipped
			// within one table but can appear under two tables.
			for (Object tableName : tableNames) {
				String tablename = (String) tableName;
				ArrayList columns = new ArrayList();
				for (Object o : list) {
					Properties prop = (Properties) o;
					String tb = (String) prop.get("TABLE_NAME");
					String columnName = (String) prop.get("ATTRIB_COLUMN_NAME");
					Boolean isMultiSync = (Boolean) prop.get("SYNC_IN_MULTI_DC");
					// An attribute is kept only if it is flagged SYNC_IN_MULTI_DC, is not
					// OBJECT_GUID and belongs to the current table.
					if (!columns.contains(columnName) && isMultiSync
							&& !columnName.equalsIgnoreCase("OBJECT_GUID")
							&& tb.equalsIgnoreCase(tablename)) {
						columns.add(columnName);
						this.attributeList.add(prop);
					}
				}
				// Tables with no kept column get no colList entry, so no statements are built for
				// them later.
				if (columns.size() > 0) {
					colList.put(tablename, columns);
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured with e : ", e);
		}
	}

	private void getFileInfo() {

		// The folder is the working directory with every "bin" substring removed, plus
		// domainContent and today's date; for example /opt/app/bin gives
		// /opt/app/domainContent/<date>/.
		SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd");
		String formattedDate = date.format(System.currentTimeMillis());

		String tempFilePath = System.getProperty("user.dir").replace("bin", "") + "domainContent" + File.separator
				+ formattedDate + File.separator;

		File dir = new File(tempFilePath);

		if (!dir.exists() && !dir.mkdirs()) {
			throw new RuntimeException("not able to create directory");
		}

		// The millisecond stamp keeps apart the files of runs made on the same day.
		fileName = tempFilePath + "MULTIDC_SYNC_RESULT_" + System.currentTimeMillis() + ".txt";
	}

	/**
	 * Reads each successful DC's copy of the objects and merges every row through addRow, tagged
	 * with that DC's name. Through the UNIQUE_ID join, only objects listed in MultiDC_<id> are
	 * read.
	 */
	public void processDCDataFromSyncResult(Long resultRegID) throws DataAccessException, SQLException {
		// Maps each DC name to Properties holding IS_SUCCESS; a DC with no entry is skipped, and a
		// DC that failed or has no DC table is not read.
		Hashtable multiDCStatus = ADMultiDCSyncHandler.getAuditDetails(resultRegID);
		String resultTableName = "MultiDC_" + resultRegID;
		for (Properties domainProp : domainListProp) {
			ArrayList<String> dcList = (ArrayList<String>) domainProp.get("DOMAIN_CONTROLLER_LIST");
			for (String dcName : dcList) {
				String baseTable = ADMultiDCSyncHandler.getDCTableName(dcName, objType);
				Properties dcprop = (Properties) multiDCStatus.get(dcName);
				if (dcprop == null) {
					continue;
				}
				Boolean isSuccess = (Boolean) dcprop.get("IS_SUCCESS");
				if (baseTable != null && isSuccess) {
					try {
						Table table = Table.getTable(baseTable);

						Table joinTable = Table.getTable(resultTableName);

						Join join = new Join(
								table, joinTable, new String[] { "UNIQUE_ID" },
								new String[] { "UNIQUE_ID" }, 2);

						SelectQuery query = new SelectQueryImpl(table);
						query.addJoin(join);
						query.addSelectColumn(Column.getColumn(baseTable, "UNIQUE_ID"));
						query.addSelectColumn(Column.getColumn(resultTableName, "UNIQUE_ID"));

						// Each attribute column is read from the DC table itself, whatever its
						// TABLE_NAME says; DOMAIN_CONTROLLER_NAME is left out because the DC is
						// already known in this loop.
						for (Object object : this.attributeList) {
							Properties prop = (Properties) object;
							String columnName = (String) prop.get("ATTRIB_COLUMN_NAME");
							if(!columnName.equalsIgnoreCase("DOMAIN_CONTROLLER_NAME")) {
								query.addSelectColumn(Column.getColumn(baseTable, columnName));
							}
						}

						ArrayList<Join> joinList = new ArrayList<Join>();
						joinList.add(join);
						// Pages through the DC table by UNIQUE_ID in chunks of READ_LIMIT; each
						// criterion is set on the same query before the fetch.
						QueryOptimizer queryOptimizer = new QueryOptimizer(baseTable, joinList, Arrays.asList("UNIQUE_ID"), null, DBHandler.getPersistence(), QueryOptimizer.READ_LIMIT, true);

						while (queryOptimizer.hasNext()) {
							Criteria criteria = queryOptimizer.next();
							query.setCriteria(criteria);
							DataObject dataObject = CommonUtil.getPersistence().get(query);

							Iterator iterator = dataObject.getRows(baseTable);
							while (iterator.hasNext()) {
								Row row = (Row) iterator.next();
								Properties properties = new Properties();
								Object obj = row.get("UNIQUE_ID");
								// Values are stored under their LDAP name as strings, the form
								// addRow parses; null columns are left out, and addRow then treats
								// them as "0".
								properties.put("unique_id", obj.toString());
								for (Object object : this.attributeList) {
									Properties prop = (Properties) object;
									String ldapName = (String) prop.get("ATTRIB_LDAP_NAME");
									String columnName = (String) prop.get("ATTRIB_COLUMN_NAME");
									if(!columnName.equalsIgnoreCase("DOMAIN_CONTROLLER_NAME")) {
										obj = row.get(columnName);
										if (obj != null) {
											properties.put(ldapName, obj.toString());
										}
									}
								}
								this.addRow(properties, dcName);
							}
						}

					} catch (Exception e) {
						// The error is logged and the next DC is processed; rows from this DC that
						// already reached addRow stay merged.
						LOGGER.log(Level.SEVERE, "Exception occured with e : ", e);
					}
				}
			}
		}
	}
	

	/**
	 * Runs the whole job in order: merge the DC rows, merge the base table's own values, write and
	 * load the temp table, build the upserts, then drop the tables. Each step reads the state that
	 * the previous step left.
	 */
	public void processDCData(Long resultRegID) throws DataAccessException, SQLException {
		
		processDCDataFromSyncResult(resultRegID);
		
		String resultTableName = "MultiDC_" + resultRegID;

		try {
			ArrayList tableNameList = new ArrayList();

			// Tracks which tables are already joined, so that each attribute table is joined only
			// once.
			tableNameList.add(this.baseTable);
			tableNameList.add(resultTableName);

			Table table = Table.getTable(this.baseTable);
			SelectQuery query = new SelectQueryImpl(table);

			Table joinTable = Table.getTable(resultTableName);

			Join join = new Join(
					table, joinTable, new String[] { "UNIQUE_ID" },
					new String[] { "UNIQUE_ID" }, 2);
			Column idColumn = Column.getColumn(this.baseTable, "UNIQUE_ID");

			query.addJoin(join);
			query.addSelectColumn(idColumn);
			query.addSelectColumn(Column.getColumn(resultTableName, "UNIQUE_ID"));

			ArrayList<String> syncColumns = new ArrayList<String>();
			ArrayList<Join> joinList = new ArrayList<Join>();
			joinList.add(join);

			QueryOptimizer queryOptimizer = new QueryOptimizer(this.baseTable, joinList, Arrays.asList("UNIQUE_ID"), null, DBHandler.getPersistence(), QueryOptimizer.READ_LIMIT, true);

			for (Object object : this.attributeList) {
				Properties prop = (Properties) object;
				String tableName = (String) prop.get("TABLE_NAME");
				String columnName = (String) prop.get("ATTRIB_COLUMN_NAME");

				// An attribute table other than the base and result tables is joined on UNIQUE_ID
				// the first time one of its columns appears; syncColumns records every selected
				// column.
				if (!tableNameList.contains(tableName)) {
					Table joinTable1 = Table.getTable(tableName);
					Join join1 = new Join(
							table, joinTable1, new String[] { "UNIQUE_ID" }, new String[] { "UNIQUE_ID" },
							2);

					query.addJoin(join1);
					query.addSelectColumn(Column.getColumn(tableName, "UNIQUE_ID"));
					tableNameList.add(tableName);
				}
				query.addSelectColumn(Column.getColumn(tableName, columnName));
				syncColumns.add(columnName);
			}

			while (queryOptimizer.hasNext()) {

				Criteria criteria = queryOptimizer.next();
				query.setCriteria(criteria);
				
				// Each chunk runs the query on its own JDBC connection and reads values by column
				// name; the DataSet and the connection are closed in the finally block.
				RelationalAPI relationalAPI = RelationalAPI.getInstance();
	      Connection connection = null;
	      DataSet dataSet = null;

	      try {
	          connection = relationalAPI.getConnection();
	          dataSet = relationalAPI.executeQuery(query, connection);

	          // dcName is declared outside the row loop, so a row with no DOMAIN_CONTROLLER_NAME
	          // reuses the previous row's value within the same chunk.
	          String dcName = null;

	          while (dataSet.next()) {
	              Properties properties = new Properties();
	              Object obj = dataSet.getValue("UNIQUE_ID");
	              properties.put("unique_id", obj.toString());
	              // Only lastLogon, lastLogonTimestamp and badPasswordTime come from the base
	              // table. addRow counts every other attribute as "0", so sums stay the same and a
	              // maximum changes only if it was still -1. For example, a merged lastLogon of
	              // 250 with a base value of 200 stays 250; a base value of 300 sets 300 and
	              // records this row's DC name.
	              if (syncColumns.contains("lastLogon")) {
	                  obj = dataSet.getValue("lastLogon");
	                  if (obj != null) {
	                      properties.put("lastLogon", obj.toString());
	                  }
	              }
	              if (syncColumns.contains("lastLogonTimestamp")) {
	                  obj = dataSet.getValue("lastLogonTimestamp");
	                  if (obj != null) {
	                      properties.put("lastLogonTimestamp", obj.toString());
	                  }
	              }

	              obj = dataSet.getValue("DOMAIN_CONTROLLER_NAME");
	              if(obj!=null){
	                  dcName = obj.toString();
	              }

	              if (syncColumns.contains("badPasswordTime")) {
	                  obj = dataSet.getValue("badPasswordTime");
	                  if (obj != null) {
	                      properties.put("badPasswordTime", obj.toString());
	                  }
	              }
	              this.addRow(properties, dcName);
	          }
	      } finally {
	          if (dataSet != null) {
	              dataSet.close();
	          }
	          if (connection != null) {
	              connection.close();
	          }
	      }
			}

		} catch (Exception e) {
			// The error is logged, and processData and the upsert still run on whatever was
			// merged.
			LOGGER.log(Level.SEVERE, "Exception occured with e : ", e);
		}

		// Must run before the upsert, because it creates the temp table the statements read.
		processData();

		upsertMultiDCProcessedData();

		// tempTableName is assigned at the start of processData, so by this point both the temp
		// table and the result table are dropped.
		if (this.tempTableName != null) {
			DataAccess.dropTable(this.tempTableName);
			DataAccess.dropTable(resultTableName);
		}
	}

	// upsert the results in respective tables
	public void upsertMultiDCProcessedData() {

		// The base table gets only update statements. Each other table in colList gets updates for
		// matching ids and then inserts for ids it lacks. Statements go to ADSyncDBDump under the
		// key "<first DOMAIN_ID>_<table>", for example 3_ADSADComputerGeneralDetails.
		try {
			ArrayList columns = this.colList.get(this.baseTable);
			Properties domainProperties = this.domainListProp.get(0);
			String domainId = domainProperties.get("DOMAIN_ID").toString();

			ArrayList<String> sql = new ArrayList<String>();

			Join join = new Join(
					this.baseTable, this.tempTableName, new String[] { "UNIQUE_ID" },
					new String[] { "UNIQUE_ID" }, 2);

			ArrayList<Join> joinList = new ArrayList<Join>();
			joinList.add(join);

			String key = domainId+"_"+baseTable;

			// Each criterion covers up to UPSERT_LIMIT ids, and one update statement is built per
			// criterion from the temp table, matched on UNIQUE_ID.
			QueryOptimizer queryOptimizer = new QueryOptimizer(this.baseTable, joinList, Arrays.asList("UNIQUE_ID"), null, DBHandler.getPersistence(), QueryOptimizer.UPSERT_LIMIT, true);

			while (queryOptimizer.hasNext()) {

				Criteria criteria = queryOptimizer.next();
				String updateSql = queryGenerator.getUpdateQuery(this.baseTable, this.tempTableName, columns, Arrays.asList("UNIQUE_ID"), null, criteria);
				sql.add(updateSql);

				// Flushes every QUERY_BATCH_LIMIT statements; the leftover is flushed before the
				// key changes, so a single dbDump call never mixes tables.
				if (sql.size() == QueryOptimizer.QUERY_BATCH_LIMIT) {

					ADSyncDBDump.dbDump(key, sql);
					sql = new ArrayList<String>();
				}
			}

			if (sql.size() > 0) {
				ADSyncDBDump.dbDump(key, sql);
				sql = new ArrayList<String>();
			}

			// Removing the base table keeps the loop below from updating it again or inserting
			// into it; this changes colList for the instance.
			this.colList.remove(this.baseTable);

			for (String tb : this.colList.keySet()) {

				key = domainId+"_"+tb;
				columns = this.colList.get(tb);

				join = new Join(
						tb, this.tempTableName, new String[] { "UNIQUE_ID" },
						new String[] { "UNIQUE_ID" }, 2);

				joinList = new ArrayList<Join>();
				joinList.add(join);

				queryOptimizer = new QueryOptimizer(tb, joinList, Arrays.asList("UNIQUE_ID"), null, DBHandler.getPersistence(), QueryOptimizer.UPSERT_LIMIT, true);

				while (queryOptimizer.hasNext()) {

					Criteria criteria = queryOptimizer.next();
					String updateSql = queryGenerator.getUpdateQuery(tb, this.tempTableName, columns, Arrays.asList("UNIQUE_ID"), null, criteria);
					sql.add(updateSql);

					if (sql.size() == QueryOptimizer.QUERY_BATCH_LIMIT) {

						ADSyncDBDump.dbDump(key, sql);
						sql = new ArrayList<String>();
					}

				}

				if (sql.size() > 0) {
					ADSyncDBDump.dbDump(key, sql);
					sql = new ArrayList<String>();
				}

				// UNIQUE_ID is added only after the update pass, so it is among the inserted
				// columns but not the updated ones; this changes the list stored in colList.
				if (!columns.contains("UNIQUE_ID")) {
					columns.add("UNIQUE_ID");
				}

				joinList = new ArrayList<Join>();

				// The insert pass starts from the temp table joined to tb, with a criterion on a
				// null tb.UNIQUE_ID, to pick temp rows that have no match in tb.
				join = new Join(
						this.tempTableName, tb, new String[] { "UNIQUE_ID" },
						new String[] { "UNIQUE_ID" }, 1);

				joinList.add(join);

				queryOptimizer = new QueryOptimizer(this.tempTableName, joinList, Arrays.asList("UNIQUE_ID"), new Criteria(
						Column.getColumn(tb, "UNIQUE_ID"), null, 0), DBHandler.getPersistence(), QueryOptimizer.UPSERT_LIMIT, true);


				while (queryOptimizer.hasNext()) {
					Criteria criteria = queryOptimizer.next();
					String insertSql = queryGenerator.getInsertQuery(tb, this.tempTableName, columns, "UNIQUE_ID", criteria);
					sql.add(insertSql);

					if (sql.size() == QueryOptimizer.QUERY_BATCH_LIMIT) {

						ADSyncDBDump.dbDump(key, sql);
						sql = new ArrayList<String>();
					}
				}

				if (sql.size() > 0) {
					ADSyncDBDump.dbDump(key, sql);
					sql = new ArrayList<String>();
				}
			}

		} catch (Exception e) {
			// The error is logged; batches already passed to dbDump are not undone here.
			LOGGER.log(Level.SEVERE, "Exception occured with e : ", e);
		}

	}

	// write the merged data to a file and load it into a temp table
	private void processData() {
		// writeToFile must come before dumpToTable because it fills columnOrder. The temp table's
		// columns come from getMultiDCTableColumns and are copied from the source tables'
		// definitions. Errors are logged, and tempTableName stays set.
		try {
			this.tempTableName = "MultiDCResultTemp_" + System.currentTimeMillis();
			LOGGER.log(Level.INFO, "Starting processData");

			writeToFile();
			// The merged data is discarded once written, so any later addRow call starts with an
			// empty map.
			this.uvhIDvsObjMultiDCprop = new Hashtable();

			createMDCTempTable(this.tempTableName, getMultiDCTableColumns(this.attributeList));

			dumpToTable(this.tempTableName);
			deleteFile();

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured with e : ", e);
		}
	}

	private void deleteFile() {
		// A failed delete is only logged at INFO, and the run continues.
		try {
			if (this.fileName != null) {
				File file = new File(this.fileName);
				boolean del = file.delete();
				if (!del) {
					LOGGER.log(Level.INFO, "unable to delete file:: " + this.fileName);
					// report atleast failure
				}
			}
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception occured with e : ", ex);
		}
	}

	private void dumpToTable(String tableName) throws SQLException {

		String sql = null;

		if (this.fileName != null) {
			try {
				File file = new File(fileName);
				// An empty file means no merged objects, so no load is attempted and the temp
				// table stays empty.
				if (file.length() != 0) {
					String columns = getColumnOrder(columnOrder);
					String filePath = file.getCanonicalPath();
					// Backslashes become forward slashes so a Windows path can be placed inside
					// the load statement.
					filePath = filePath.replace('\\', '/');
					// Fields are tab separated, lines end with a newline and values are enclosed
					// in double quotes; the column list gives the order of the fields.
					sql = queryGenerator.loadDataQuery(
							tableName, columns, filePath, "\t", "\n", "\"",
							null);
					queryGenerator.dumpDatainTable(sql, filePath);
				}
			} catch (Exception exp) {
				// Failures are logged at INFO with the statement and are not thrown, so the caller
				// goes on to build upserts from a possibly empty temp table.
				LOGGER.log(Level.INFO,
						"Exception while Dumping the file with sql : " + sql
								+ " with exception: " + exp);
			}
		}
	}

	public static String getColumnOrder(ArrayList columnOrder) {
		// Joins names with commas and no spaces; for example [UNIQUE_ID, logonCount, lastLogon]
		// gives "UNIQUE_ID,logonCount,lastLogon", and an empty list gives "".
		StringBuilder sb = new StringBuilder();
		try {
			for (int i = 0; i < columnOrder.size(); i++) {
				if (i != 0) {
					sb.append(",");
				}
				sb.append(columnOrder.get(i));
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured with e : ", e);
		}
		return sb.toString();
	}

	// create temp table to store processed results
	public static void createMDCTempTable(String tableName, Hashtable columns)
			throws Exception {

		// The table starts with UNIQUE_ID as a BIGINT primary key, followed by each listed column
		// copied from its source table's definition.
		TableDefinition tempTableDef = new TableDefinition();
		tempTableDef.setTableName(tableName);

		ColumnDefinition tempColDef = new ColumnDefinition();

		tempColDef.setColumnName("UNIQUE_ID");
		tempColDef.setDataType("BIGINT");
		tempColDef.setMaxLength(50);
		tempColDef.setNullable(true);
		tempTableDef.addColumnDefinition(tempColDef);

		// A column name repeated across tables is added once, from whichever table is enumerated
		// first; the UNIQUE_ID that starts each list is skipped because it already exists.
		for (Enumeration e = columns.keys(); e.hasMoreElements();) {
			String tn = (String) e.nextElement();
			ArrayList cols = (ArrayList) columns.get(tn);
			TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tn);
			for (int i = 0; cols != null && i < cols.size(); i++) {
				String colName = (String) cols.get(i);
				List existCol = tempTableDef.getColumnNames();
				if (existCol == null) {
					existCol = new ArrayList();
				}
				if (!existCol.contains(colName)) {
					// Only the name, description, data type, maximum length and nullability are
					// copied from the source column.
					ColumnDefinition colDef = tableDef.getColumnDefinitionByName(colName);
					tempColDef = new ColumnDefinition();
					tempColDef.setColumnName(colDef.getColumnName());
					tempColDef.setDescription(colDef.getDescription());
					tempColDef.setDataType(colDef.getDataType());
					tempColDef.setMaxLength(colDef.getMaxLength());
					tempColDef.setNullable(colDef.isNullable());
					tempTableDef.addColumnDefinition(tempColDef);

				}
			}

		}

		PrimaryKeyDefinition pkDef = new PrimaryKeyDefinition();
		pkDef.setName(tableName + "_pk");
		pkDef.addColumnName("UNIQUE_ID");
		pkDef.setTableName(tableName);
		tempTableDef.setPrimaryKey(pkDef);

		tempTableDef.setModuleName("adsf");

		// Created in module adsf, with "TYPE=MyISAM" passed as the table option string.
		DataAccess.createTable("adsf", tempTableDef, "TYPE=MyISAM");

	}

	// get list of columns for all tables with uniqueId
	public static Hashtable getMultiDCTableColumns(ArrayList attributeList) {

		// Maps each table to [UNIQUE_ID, its columns...]; for example, logonCount and lastLogon in
		// table T give T to [UNIQUE_ID, logonCount, lastLogon]. Columns are not deduplicated here.
		Hashtable hash = new Hashtable();

		for (Object object : attributeList) {
			Properties attributeProp = (Properties) object;
			String tableName = attributeProp.getProperty("TABLE_NAME");
			String columnName = attributeProp.getProperty("ATTRIB_COLUMN_NAME");
			ArrayList columns = (ArrayList) hash.get(tableName);
			if (columns == null) {
				columns = new ArrayList();
				columns.add("UNIQUE_ID");
				hash.put(tableName, columns);
			}
			columns.add(columnName);
		}

		return hash;
	}

	// write the processed data to file to dump to temp table
	private void writeToFile() throws IOException {
		// Writes one line per merged object, overwriting the file, in the encoding the query
		// generator gives. Write errors are logged rather than thrown, so only closing can raise
		// IOException.
		PrintWriter writer = null;
		OutputStreamWriter oStreamWriter = null;
		FileOutputStream fStream = null;
		try {
			fStream = new FileOutputStream(this.fileName, false);
			oStreamWriter = new OutputStreamWriter(fStream, queryGenerator.getFileEncoding());
			writer = new PrintWriter(oStreamWriter, false);
			// The grouping is built once, so every row enumerates tables and attributes in the
			// same order and columnOrder ends up the same for every row.
			Hashtable attributeProps = getMultiDCTableAttribProps(this.attributeList);
			Enumeration enumeration = this.uvhIDvsObjMultiDCprop.keys();

			while (enumeration.hasMoreElements()) {
				String uniqueId = (String) enumeration.nextElement();
				Hashtable values = (Hashtable) this.uvhIDvsObjMultiDCprop.get(uniqueId);
				String rowString = getRowString(uniqueId, values, attributeProps, queryGenerator.getFieldDelimiter());
				writer.println(rowString);
			}
			writer.flush();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured with e : ", e);
		} finally {
			// The streams are closed only if the writer was created.
			if (writer != null) {
				fStream.close();
				oStreamWriter.close();
				writer.close();
			}
		}
	}

	// prepare the row string to write to file
	private String getRowString(String guid, Hashtable attributeValues, Hashtable attributeProps, String fieldSeperator) {
		// Cleared and rebuilt on each call; after the last row it describes the field layout that
		// dumpToTable loads.
		this.columnOrder.clear();
		this.columnOrder.add("UNIQUE_ID");
		StringBuilder rowString = new StringBuilder(guid);
		QueryGenerator queryGenerator = ADSyncUtil.getQueryGeneratorClass();
		String nullValue = queryGenerator.getDBNullValue();
		for (Enumeration e = attributeProps.keys(); e.hasMoreElements();) {
			String tableName = (String) e.nextElement();
			ArrayList attribList = (ArrayList) attributeProps.get(tableName);
			for (Object object : attribList) {
				Properties p = (Properties) object;
				String ldapName = p.getProperty("ATTRIB_LDAP_NAME");
				String colName = p.getProperty("ATTRIB_COLUMN_NAME");
				// DAYS_SINCE_LAST_LOGON is written from the "lastLogon" key, with 0 when that key
				// is missing. addRow stores values as Strings, so the value is parsed back to a
				// Long.
				if (ldapName.equalsIgnoreCase("DAYS_SINCE_LAST_LOGON")) {
					Object lastLogon = attributeValues.get("lastLogon");
					Long value = lastLogon == null ? null : Long.valueOf(lastLogon.toString());
					try {
						if(value == null) {
							value = this.zeroValue;
						}
					} catch (Exception ex) {
						LOGGER.log(Level.SEVERE, "Exception occured with e : ", ex);
						value = this.zeroValue;
					}
					rowString.append(fieldSeperator).append(value);
					this.columnOrder.add(colName);
					continue;
				} else if (ldapName.equalsIgnoreCase("UNIQUE_ID")) {
					// The guid is already the first field, so a UNIQUE_ID attribute is not written
					// again.
					continue;
				}
				String values = (String) attributeValues.get(ldapName);
				// A missing or empty value becomes the database null token, for example a
				// distinguishedName still at ""; any other value is escaped for the load file.
				if (values == null || values.length() == 0) {
					values = nullValue;
				} else {
					values = queryGenerator.getEscapedString(values);
				}
				// A column name already written is skipped, just as createMDCTempTable creates
				// such a column only once.
				if (!this.columnOrder.contains(p.getProperty("ATTRIB_COLUMN_NAME"))) {
					rowString.append(fieldSeperator).append(values);
					this.columnOrder.add(colName);
				}
			}
		}
		return rowString.toString();
	}

	// group attribute properties by table name
	public static Hashtable getMultiDCTableAttribProps(ArrayList attributeList) {
		// Groups each attribute's Properties under its table, in attributeList order; writeToFile
		// uses this to lay out the rows.
		Hashtable hash = new Hashtable();
		for (Object object : attributeList) {
			Properties attributeProp = (Properties) object;
			String tableName = attributeProp.getProperty("TABLE_NAME");
			ArrayList columns = (ArrayList) hash.get(tableName);
			if (columns == null) {
				columns = new ArrayList();
				hash.put(tableName, columns);
			}
			columns.add(attributeProp);
		}
		return hash;
	}

	//add the sync result of all dc into single object
	public synchronized void addRow(Properties prop, String dcName) {
		// Merges one source's values for one object. logonCount and badPwdCount are summed.
		// lastLogon, lastLogonTimestamp, badPasswordTime and pwdLastSet keep the largest value.
		// Any other attribute keeps its stored value, which starts from getInitialValue. For
		// example, logonCount 5 then 3 gives 8, and lastLogon -1, then 100 from DC1, then 250 from
		// DC2 gives 250.
		try {
			String uniqueId = getUniqueId(prop);
			if (uniqueId == null) {
				return;
			}
			// For a new id the Hashtable is stored only at the end; for an existing id it is the
			// stored object itself, so changes made before an exception remain.
			Hashtable attributeValues = (Hashtable) this.uvhIDvsObjMultiDCprop.get(uniqueId);
			if (attributeValues == null) {
				attributeValues = new Hashtable();
				attributeValues.put("unique_id", uniqueId);
			}

			for (Object object : this.attributeList) {
				Properties properties = (Properties) object;
				String ldapName = properties.getProperty("ATTRIB_LDAP_NAME");
				String currentVal = (String) attributeValues.get(ldapName);
				if (currentVal == null) {
					currentVal = (String) getInitialValue(ldapName);
					attributeValues.put(ldapName, currentVal);
				}
				// A missing incoming value counts as "0", which adds nothing to a sum and does not
				// lower a maximum.
				String nativeValues = (String) prop.get(ldapName);

				if (nativeValues == null) {
					nativeValues = this.intialZero;
				}

				//Sum the attributes
				if (ldapName.equalsIgnoreCase("logonCount")
						|| ldapName.equalsIgnoreCase("badPwdCount")) {
					long curVal = Long.parseLong(currentVal);
					long nativeVal = Long.parseLong(nativeValues);
					curVal = curVal + nativeVal;
					currentVal = String.valueOf(curVal);

				//Get latest values of the given attributes
				} else if (ldapName.equalsIgnoreCase("lastLogon")
						|| ldapName.equalsIgnoreCase("lastLogonTimestamp")) {

					long curVal = Long.parseLong(currentVal);
					long nativeLLT = Long.parseLong(nativeValues);
					if (curVal < nativeLLT) {
						curVal = nativeLLT;
						// When either logon timestamp rises, the source DC name is stored under
						// distinguishedName, so that slot names the DC that last raised one; a
						// null or empty dcName leaves it unchanged.
						if(dcName!=null && !dcName.isEmpty()) {
							attributeValues.put("distinguishedName", dcName);
						}
					}
					currentVal = String.valueOf(curVal);

				//Get latest values of the given attributes
				} else if (ldapName.equalsIgnoreCase("badPasswordTime")
						|| ldapName.equalsIgnoreCase("pwdLastSet")) {

					long curVal = Long.parseLong(currentVal);
					long nativeBPT = Long.parseLong(nativeValues);
					if (curVal < nativeBPT) {
						curVal = nativeBPT;
					}
					currentVal = String.valueOf(curVal);
				}
				attributeValues.put(ldapName, currentVal);
			}

			this.uvhIDvsObjMultiDCprop.put(uniqueId, attributeValues);

		} catch (Exception e) {
			// A value that does not parse as a long ends this call's merge, and the error is
			// logged.
			LOGGER.log(Level.SEVERE, "Exception occured with e : ", e);
		}

	}

	//default values for shared attributes, if object is not present in all dcs
	private Object getInitialValue(String ldapName) {

		// "-1" lets the first real timestamp win the max comparison; pwdLastSet starts at "0" like
		// the counters; distinguishedName starts at "", which is written as the null token if no
		// DC name is stored.
		if (ldapName.equalsIgnoreCase("lastLogon")
				|| ldapName.equalsIgnoreCase("lastLogonTimestamp")
				|| ldapName.equalsIgnoreCase("badPasswordTime")) {
			return this.intialMinusOne;
		} else if (ldapName.equalsIgnoreCase("distinguishedName")) {
			return "";
		}

		return this.intialZero;
	}

	public static String getUniqueId(Properties prop) {
		// Returns null when the key is absent, and addRow then ignores the row.
		String uniqueId = (String) prop.get("unique_id");
		return uniqueId;
	}

}
