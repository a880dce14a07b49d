/*
 * Reads the database-sync configuration tables and serves them to the rest of the sync code: which
 * module maps to which table and columns, which classes act as publisher, subscriber, distributor
 * and executor, each product's last event id, and batch sizes. A static initializer loads the
 * module-to-table map and the batch parameters once, when the class loads. Several lookups keep
 * their answers in static maps keyed by module or table plus column, and nothing in this class
 * removes those entries. Existing data is republished by paging each module table through the
 * Publisher and passing finished events to DBSyncLogHandler. Incoming events are applied row by
 * row through the Executor. Most methods catch their own exceptions, log them at INFO and return a
 * default such as null, false or an empty collection.
 */
package com.calvodex.ads.fw.dbsync;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.common.executors.processor.extended.CommonFixedThreadExecutor;
import com.calvodex.ads.fw.common.executors.processor.queue.priority.Priority;
import com.calvodex.ads.fw.common.executors.processor.queue.priority.PriorityQueueFieldRunnable;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.FeatureUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DBSyncModulesContainer{
	
	private static Logger out=Logger.getLogger("ADSDBSyncLogger");
	
	/**
	 * Module name to table name, filled once by the static block from getModuleTableMap and never
	 * refreshed; isDBSyncModuleConfigured reads it.
	 */
	private static Map<String,String> moduleTableMap;
		
	/**
	 * Cache for getColumnSyncDetails, keyed by table name and column name joined with no
	 * separator, so table "User" and column "Name" give the key "UserName". A null result is
	 * stored too, and later calls return it without querying again.
	 */
	private static Map<String,JSONObject> tableColumnMap = new HashMap<>();
	
	/**
	 * Cache for getColumnSyncDetailsForModule, keyed the same way from module name plus module
	 * column name.
	 */
	private static Map<String,JSONObject> moduleColumnMap = new HashMap<>();
	
	private static Map<String,String> referenceMap = new HashMap<>();
	
	/**
	 * Cache for getUniqueTableColumnsForModule: module name to the table-side names of its unique
	 * columns.
	 */
	private static Map<String,List<String>> tableUniqueColumnsMap = new HashMap<>();
	
	/**
	 * Cache for getUniqueModuleColumnsForModule: module name to the module-side names of its
	 * unique columns.
	 */
	private static Map<String,List<String>> moduleUniqueColumnsMap = new HashMap<>();
	
	/**
	 * Built lazily from the first ADSDBSynchronization row. It stays null if that load fails, so
	 * the next getSynchronizationObject call tries again.
	 */
	private static JSONObject synchronizationDetails = null;
	
	/**
	 * Static initializers run in textual order, so this query runs before the static block below.
	 * It holds every module whose REPUBLISH flag is true at class load.
	 */
	private static List<String> republishableModules = getRepublishableModules();

	private static String moduleDetails=null;
	/**
	 * Number of events per batch. -1 means not configured, and getExistingEvents then reads each
	 * table in a single page.
	 */
	protected static int batchSyncEventCount =-1;
	/**
	 * Number of rows per event in batch mode. -1 turns off the row-count check in
	 * getExistingEvents.
	 */
	protected static int batchSyncRowCount =-1;
	/**
	 * Module names from the BATCH_SYNC_MODULES parameter, split on commas, so "A,B" gives
	 * {"A","B"}.
	 */
	protected static String[] modules=null;
	
	static {
		// Runs once, when the class is first used. Each parameter is read for the current product
		// id.
		try {
			moduleTableMap = getModuleTableMap();
			if(batchSyncEventCount == -1)
			{
				String eventCount=getADSDBSyncParamValue(CommonUtil.getProductId(),"BATCH_SYNC_EVENT_COUNT");
				// A value that is not an integer makes parseInt throw, and control jumps to the
				// catch, so the parameters after it are left at their defaults.
				batchSyncEventCount = eventCount!=null ? Integer.parseInt(eventCount) : -1;
			}
			if(batchSyncRowCount == -1)
			{
				String rowCount=getADSDBSyncParamValue(CommonUtil.getProductId(),"BATCH_SYNC_ROW_COUNT");
				batchSyncRowCount = rowCount!=null ? Integer.parseInt(rowCount) : -1;
			}
			
			if(modules == null)
			{
				moduleDetails=getADSDBSyncParamValue(CommonUtil.getProductId(),"BATCH_SYNC_MODULES");

				// When BATCH_SYNC_MODULES has no row, moduleDetails is null and split throws. The
				// catch only logs, so modules stays null.
				modules=moduleDetails.split(",");
				
			}
		}catch (Exception e) {
			out.log(Level.INFO,"Batch sync parameters not available ");
			
		}
		
	}
	
	
	/**
	 * Returns the TABLE_NAME of ADSDBSTableFilter rows for the given module names. With no names
	 * the criteria stays null and every row is read. On an exception it returns whatever names
	 * were gathered before it.
	 */
	public static List getPublicationTables(String ...modules) {
		
		List publicationTables = new ArrayList();
		
		try {
			Persistence p=CommonUtil.getPersistence();
			List<String> tables= new ArrayList<>();
			tables.add("ADSDBSTableFilter");
			tables.add("ADSDBSyncModules");
			Criteria criteria=null;
			if(modules.length > 0)
			criteria = new Criteria(Column.getColumn("ADSDBSyncModules", "MODULE_NAME"), modules, 8);
			DataObject dataObject=p.get("ADSDBSTableFilter",criteria);
			Iterator iterator=dataObject.getRows("ADSDBSTableFilter");
			while(iterator.hasNext()) {
				Row row=(Row)iterator.next();
				publicationTables.add((String)row.get("TABLE_NAME"));
			}
		}catch (Exception ex) {
			out.log(Level.INFO," ",ex);
		}
		return publicationTables;
	}
	
	/**
	 * Each call loads the class named in PUBLISHER_CLASS and builds a new instance, so callers do
	 * not share publisher state unless they keep the returned object. The call yields null when
	 * the name is absent or the class cannot be created.
	 */
	public static Publisher getPublisher() {
		return (Publisher)getSynchronizationObject("PUBLISHER_CLASS");
	}
	
	
	public static Subscriber getSubscriber() {
		return (Subscriber)getSynchronizationObject("SUBSCRIBER_CLASS");
	}
	
	public static Distributor getDistributor() {
		return (Distributor)getSynchronizationObject("DISTRIBUTOR_CLASS");
	}
	
	public static Executor getExecutor() {
		return (Executor)getSynchronizationObject("EXECUTOR_CLASS");
	}
	
	/**
	 * REPUBLISH is stored as text and read back through getBoolean, so only values such as "true"
	 * or "false" parse.
	 */
	public static Boolean canRepublish() {
		return Boolean.parseBoolean(getSynchronizationObject("REPUBLISH").toString());
	}
	
	/**
	 * The LOG_FILE values are returned as raw strings, not instantiated. org.json's put drops a
	 * key whose value is null, so an unset setting is simply absent from the result.
	 */
	public static JSONObject getLogFileConfiguration() throws Exception {
		JSONObject result=new JSONObject();
		result.put("LOG_FILE_PATH", getSynchronizationObject("LOG_FILE_PATH"));
		result.put("LOG_FILE_NAME", getSynchronizationObject("LOG_FILE_NAME"));
		result.put("LOG_FILE_SIZE", getSynchronizationObject("LOG_FILE_SIZE"));
		return result;
	}
	
	/**
	 * Dispatches on the request name. Names containing LOG_FILE return the raw string, REPUBLISH
	 * returns a Boolean, and any other name is treated as a class name and instantiated; for
	 * example "EXECUTOR_CLASS" leads to createInstance. A null class name makes Class.forName
	 * throw, which is caught, so the result is null.
	 */
	private static Object getSynchronizationObject(String requestType) {
		Object result=null;
		try {
			if(synchronizationDetails == null) {
				initializeSyncDetails();
			}
			if(requestType.indexOf("LOG_FILE") == -1 && !(requestType.equals("REPUBLISH"))) {
				String data=synchronizationDetails.optString(requestType,null);
				result=createInstance(data);
			}else if(requestType.equals("REPUBLISH")) {
				Boolean data = synchronizationDetails.getBoolean(requestType);
				result=data;
			}else {
				result=synchronizationDetails.optString(requestType,null);
			}
		}catch (Exception e) {
			out.log(Level.INFO," ",e);
		}
		return result;
	}
	
	private static void initializeSyncDetails() {
		try {
			Persistence p=CommonUtil.getPersistence();
			DataObject dataObject=p.get("ADSDBSynchronization",(Criteria)null);
			// Only the first row of ADSDBSynchronization is used. Every non-null column value is
			// stored as a string, so REPUBLISH is parsed back by getBoolean.
			Row row=dataObject.getFirstRow("ADSDBSynchronization");
			// Every column of the row becomes a key. A null value passed to put removes the key,
			// so unset columns later read as null through optString.
			List columns= row.getColumns();
			synchronizationDetails=new JSONObject();
			for(Object column:columns) {
				String columnName=column.toString();
				Object value=row.get(columnName);
				synchronizationDetails.put(columnName, value==null?null:value.toString());
			}
		}catch (Exception ex) {
			out.log(Level.INFO," ",ex);
		}
	}
	
	/**
	 * Needs an accessible no-argument constructor on the named class; reflective failures
	 * propagate to getSynchronizationObject, which logs them and returns null.
	 */
	private static Object createInstance(String className) throws Exception {
		return Class.forName(className).newInstance();
	}
	
	/**
	 * Builds, for each module, an object holding TABLE_NAME, ALLOWED_OPERATION and the COLUMNS
	 * allowed by its column filters, keyed by table name. All four tables are fetched once without
	 * criteria and then filtered in memory per module. If two modules use the same table, the
	 * later module's entry replaces the earlier one. An exception on any module ends the loop, and
	 * the entries built so far are returned.
	 */
	public static Map getPublicationCriteriaMap() {
		Map result=new HashMap();
		try {
			List<String> tables= new ArrayList<>();
			tables.add("ADSDBSyncModules");
			tables.add("ADSDBSyncModuleColumns");
			tables.add("ADSDBSTableFilter");
			tables.add("ADSDBSColumnFilter");
			DataObject dataObject=CommonUtil.getPersistence().get(tables,(Criteria)null);
			Iterator moduleRows=dataObject.getRows("ADSDBSyncModules");
			JSONObject publicationCriteria=null;
			while(moduleRows.hasNext()) {
				publicationCriteria=new JSONObject();
				Row moduleRow=(Row)moduleRows.next();
				Long moduleId=(Long)moduleRow.get("DBS_MODULE_ID");
				Row tableFilterRow=dataObject.getRow("ADSDBSTableFilter",new Criteria(Column.getColumn("ADSDBSTableFilter", "DBS_MODULE_ID"),moduleId,0));
				publicationCriteria.put("TABLE_NAME", (String)tableFilterRow.get("TABLE_NAME"));
				publicationCriteria.put("ALLOWED_OPERATION", tableFilterRow.get("ALLOWED_OPERATIONS").toString());
				Iterator moduleColumns=dataObject.getRows("ADSDBSyncModuleColumns",new Criteria(Column.getColumn("ADSDBSyncModuleColumns", "DBS_MODULE_ID"),moduleId,0));
				JSONArray columnNames=new JSONArray();
				while(moduleColumns.hasNext()) {
					Row moduleColumn=(Row)moduleColumns.next();
					Long moduleColumnId=(Long)moduleColumn.get("DBS_MODULE_COLUMN_ID");
					Iterator columnFilterRows=dataObject.getRows("ADSDBSColumnFilter",new Criteria(Column.getColumn("ADSDBSColumnFilter", "DBS_MODULE_COLUMN_ID"),moduleColumnId,0));
					while(columnFilterRows.hasNext()) {
						Row columnFilterRow=(Row)columnFilterRows.next();
						columnNames.put((String)columnFilterRow.get("COLUMN_NAME"));
					}
				}
				publicationCriteria.put("COLUMNS",columnNames);
				result.put(publicationCriteria.optString("TABLE_NAME",null), publicationCriteria);
			}
		}catch(Exception e) {
			out.log(Level.INFO," ",e);
		}
		return result;
	}
	
	/**
	 * Returns the LAST_EVENT_ID of every distribution row, in the order the DataObject yields
	 * them.
	 */
	public static List<String> getDistributedEventIdList() {
		List<String> distributedEventIndexList = new ArrayList<>();
		try {
			String tableName = "ADSDBSyncDistribution";
			Persistence p=CommonUtil.getPersistence();
			DataObject dataObject = p.get(tableName,(Criteria)null);	
			Iterator iterator=dataObject.getRows(tableName);
			while(iterator.hasNext())
			{
				Row row=(Row)iterator.next();
				distributedEventIndexList.add((String)row.get("LAST_EVENT_ID"));
			}
		}catch (Exception ex) {
			out.log(Level.INFO," ",ex);
		}
		return distributedEventIndexList;
	}
	
	/**
	 * Writes the product's last distributed event id only when a distribution row exists and the
	 * product is integrated. It still returns true when a row exists but the product is not
	 * integrated and nothing was written. It returns false when there is no row or when an error
	 * occurs.
	 */
	public static boolean storeDistributionDetails(Long productId,String lastReadEvent) {
		boolean result=false;
		try {
			String tableName = "ADSDBSyncDistribution";
			Criteria criteria = new Criteria(Column.getColumn(tableName,"PRODUCT_ID"),productId,0);
			Persistence p=CommonUtil.getPersistence();
			DataObject dataObject = p.get(tableName,criteria);
			Row row = null;
			if(dataObject.containsTable(tableName)) {
				if((CommonUtil.isProductIntegrated(productId))) {
					row=dataObject.getFirstRow(tableName);
					// The id arrives as text and is converted to the column's declared type before
					// it is stored.
					row.set("LAST_EVENT_ID",MetaDataUtil.convert(lastReadEvent,row.getColumnType("LAST_EVENT_ID")));
					dataObject.updateRow(row);
					p.update(dataObject);
				}
				result=true;
			}
		}catch (Exception ex) {
			out.log(Level.INFO," ",ex);
		}
		return result;
	}
	
	/**
	 * Maps each subscribed product id, as a string, to its LAST_EVENT_ID string. The two product
	 * tables are fetched alongside, but only subscription rows are read. If an id appears twice,
	 * the later row wins.
	 */
	public static Map<String,String> getLastSubscriptionDetails() {
		Map<String,String> result = new HashMap<>();
		
		try {
			Persistence p = CommonUtil.getPersistence();
			List tablesList = new ArrayList();
			tablesList.add("ADSDBSyncSubscription");
			tablesList.add("ADSProducts");
			tablesList.add("ADSProductDetails");
			DataObject dataObject = p.get(tablesList, (Criteria)null);
			Iterator iterator=dataObject.getRows("ADSDBSyncSubscription");
			
			while(iterator.hasNext()) {
				Row row=(Row)iterator.next();
				String serverName = row.get("PRODUCT_ID").toString();
				String transactionIndex = row.get("LAST_EVENT_ID").toString();
				result.put(serverName,transactionIndex);
			}
		}catch (Exception ex) {
			out.log(Level.INFO," ",ex);
		}
		
		return result;
	}
	
	/**
	 * Applies the single-product overload to each entry. That overload catches its own errors, so
	 * this returns true once the loop ends, whatever each write did.
	 */
	public static boolean storeSubscriptionDetails(Map<String,String> serverEventIdMap) {
		boolean result = false;
		try {
			Set<String> keySet = serverEventIdMap.keySet();
			for(String serverName:keySet) {
				String eventId = serverEventIdMap.get(serverName);
				storeSubscriptionDetails(serverName, eventId);
			}
			result = true;
		}catch (Exception ex) {
			out.log(Level.INFO," ",ex);
		}
		return result;
	}
	
	/**
	 * productId must parse as a long; otherwise parseLong throws, the error is caught and false is
	 * returned. Products that are not integrated are skipped and true is still returned.
	 */
	public static boolean storeSubscriptionDetails(String productId, String lastReadEventId) {
		boolean result=false;
		try {
			if(CommonUtil.isProductIntegrated(Long.valueOf(Long.parseLong(productId)))) {
				Criteria criteria = new Criteria(Column.getColumn("ADSDBSyncSubscription","PRODUCT_ID"),productId,0);
				Persistence p=CommonUtil.getPersistence();
				DataObject dataObject = p.get("ADSDBSyncSubscription",criteria);
				Row row = dataObject.getFirstRow("ADSDBSyncSubscription");
				row.set("LAST_EVENT_ID",MetaDataUtil.convert(lastReadEventId,row.getColumnType("LAST_EVENT_ID")));
				dataObject.updateRow(row);
				p.update(dataObject);
			}
			result=true;
		}catch (Exception ex) {
			out.log(Level.INFO," ",ex);
		}
		return result;
	}
	
	
	/**
	 * Inverse of getModuleTableMap: table name to module name. If two modules share a table, the
	 * module read last wins.
	 */
	public static Map<String,String> getTableModuleMap(){
		Map<String,String> tableModuleMap=new HashMap<>();
		try {
			List<String> tables=new ArrayList<String>();
			tables.add("ADSDBSyncModules");
			tables.add("ADSDBSTableFilter");
			DataObject dataObject=CommonUtil.getPersistence().get(tables,(Criteria)null);
			Iterator moduleRows=dataObject.getRows("ADSDBSyncModules");
			while(moduleRows.hasNext()) {
				Row moduleRow=(Row)moduleRows.next();
				Long moduleId=(Long)moduleRow.get("DBS_MODULE_ID");
				String moduleName=(String)moduleRow.get("MODULE_NAME");
				String tableName=(String)dataObject.getValue("ADSDBSTableFilter", "TABLE_NAME", new Criteria(Column.getColumn("ADSDBSTableFilter", "DBS_MODULE_ID"),moduleId,0));
				tableModuleMap.put(tableName,moduleName);
			}
		}catch(Exception e) {
			out.log(Level.INFO," ",e);
		}
		return tableModuleMap;
	}
	
	
	/**
	 * Returns the ADSDBSColumnFilter names of the module's columns flagged IS_UNIQUE. The list is
	 * cached only when the query succeeds. After a failure an empty list is returned and the next
	 * call queries again.
	 */
	public static List<String> getUniqueTableColumnsForModule(String moduleName){
		if(tableUniqueColumnsMap.containsKey(moduleName))
			return tableUniqueColumnsMap.get(moduleName);
		List<String> uniqueColumns = new ArrayList<>();
		try {
			List<String> tableNames = new ArrayList<>();
			tableNames.add("ADSDBSyncModules");
			tableNames.add("ADSDBSyncModuleColumns");
			tableNames.add("ADSDBSColumnFilter");
			Persistence p=CommonUtil.getPersistence();
			Criteria criteria = new Criteria(Column.getColumn("ADSDBSyncModules", "MODULE_NAME"),moduleName,0);
			criteria = criteria.and(Column.getColumn("ADSDBSyncModuleColumns", "IS_UNIQUE"),true,0);
			DataObject dataObject=p.get(tableNames,criteria);
			Iterator iterator=dataObject.getRows("ADSDBSColumnFilter");
			while(iterator.hasNext()) {
				Row row=(Row)iterator.next();
				uniqueColumns.add((String)row.get("COLUMN_NAME"));
			}
			tableUniqueColumnsMap.put(moduleName, uniqueColumns);
		}catch(Exception ex) {
			out.log(Level.INFO," ",ex);
		}
		return uniqueColumns;
	}
	
	/**
	 * Describes one table column: its table-side name, its module column name, IS_UNIQUE, and the
	 * REFERENCE_TABLES and REFERENCE_COLUMNS used to turn foreign-key values into portable ones.
	 * The two reference tables are fetched as optional tables, so a column without references
	 * still yields empty arrays. The result is cached per table and column, including a null
	 * result when no module column matches.
	 */
	public static JSONObject getColumnSyncDetails(String tableName,String columnName) {
		JSONObject result=null;
		if(tableColumnMap.containsKey(tableName+columnName)) {
			return tableColumnMap.get(tableName+columnName);
		}
		try {
			List<String> tableNames = new ArrayList<>();
			Map<String,String> referenceTableMap = null;
			tableNames.add("ADSDBSyncModules");
			tableNames.add("ADSDBSyncModuleColumns");
			tableNames.add("ADSDBSReferenceTables");
			tableNames.add("ADSDBSReferenceColumns");
			tableNames.add("ADSDBSTableFilter");
			tableNames.add("ADSDBSColumnFilter");
			List<String> optionalTableNames = new ArrayList<>();
			optionalTableNames.add("ADSDBSReferenceTables");
			optionalTableNames.add("ADSDBSReferenceColumns");
			Persistence p = (Persistence) BeanUtil.lookup("Persistence");
			Criteria criteria = new Criteria(Column.getColumn("ADSDBSTableFilter", "TABLE_NAME"),tableName,0);
			criteria = criteria.and(Column.getColumn("ADSDBSColumnFilter", "COLUMN_NAME"),columnName,0);
			DataObject dataObject = p.get(tableNames,optionalTableNames,criteria);
			Iterator iterator = null;
			if(dataObject.containsTable("ADSDBSyncModuleColumns")) {
				result = new JSONObject();
			// The arrays are created first so that accumulate appends each name to them, rather
			// than leaving a single string.
			result.put("REFERENCE_TABLES",new JSONArray());
			result.put("REFERENCE_COLUMNS", new JSONArray());
			Row columnDetailsRow=dataObject.getFirstRow("ADSDBSyncModuleColumns");
			result.put("COLUMN_NAME", columnName);
			result.put("MODULE_COLUMN_NAME", (String)columnDetailsRow.get("COLUMN_NAME"));
			result.put("IS_UNIQUE", (Boolean)columnDetailsRow.get("IS_UNIQUE"));
			}
			if(dataObject.containsTable("ADSDBSReferenceTables")) {
				iterator = dataObject.getRows("ADSDBSReferenceTables");
				referenceTableMap = new HashMap<>();
				
				while(iterator.hasNext()) {
					Row row = (Row)iterator.next();
					referenceTableMap.put(row.get("REFERENCE_TABLE_ID").toString(), row.get("TABLE_NAME").toString());
					result.accumulate("REFERENCE_TABLES", (String)row.get("TABLE_NAME"));
				}
				
			}
			if(dataObject.containsTable("ADSDBSReferenceColumns")) {
				iterator = dataObject.getRows("ADSDBSReferenceColumns");
				while(iterator.hasNext()) {
					Row row = (Row)iterator.next();
					String referenceTableName = referenceTableMap.get(row.get("REFERENCE_TABLE_ID").toString());
					// Entries are "table.column" strings; getColumnValue and
					// getColumnValueForExecutor split them on the dot.
					result.accumulate("REFERENCE_COLUMNS", (String)row.get("COLUMN_NAME"));
				}
			}
			tableColumnMap.put(tableName+columnName, result);
		}catch (Exception ex) {
			out.log(Level.INFO," ",ex);
		}
		return result;
	}
	
	/**
	 * Turns a local foreign-key value into a portable one. With no reference tables the value
	 * passes through unchanged, and a null value gives null. Otherwise it finds the parent column
	 * the key points to, fetches the reference tables where that column equals the value, and
	 * joins the reference columns' values with "~". For example, REFERENCE_COLUMNS
	 * ["Users.NAME","Users.DOMAIN"] with NAME=alpha and DOMAIN=d1 gives "alpha~d1".
	 */
	public static String getColumnValue(String tableName,String columnName,String columnValue,JSONObject columnSyncDetails) {
		String result = null;
		try {
			JSONArray referenceTables = columnSyncDetails.getJSONArray("REFERENCE_TABLES");
			JSONArray referenceColumns = columnSyncDetails.getJSONArray("REFERENCE_COLUMNS");
			if(  (referenceTables==null || referenceTables.length()==0))
				result=columnValue;
			else	
			{
				if(columnValue!=null) {
					List<String> referenceTablesList = new ArrayList<>();
				String refTable,refColumn;
				for(int i=0;i<referenceTables.length();i++) {
					referenceTablesList.add(referenceTables.optString(i,null));
				}
				Persistence p = (Persistence) BeanUtil.lookup("Persistence");
				String tableColumnName = getReferencedTableColumnName(tableName,columnName);
				// tableColumnName has the form "Parent.COLUMN". If no foreign key covers the
				// column it is null, split throws, and the caught error leaves the result null.
				Criteria criteria = new Criteria(Column.getColumn(tableColumnName.split("\\.")[0],tableColumnName.split("\\.")[1]),columnValue,0);
				DataObject dataObject = p.get(referenceTablesList,criteria);
				String referenceColumn = null;
				String referencevalue=null;
				String[] data = null;
				Row row = null;
				// Join the referenced values with "~"
				for(int i=0;i<referenceColumns.length();i++) {
					referenceColumn = referenceColumns.optString(i,null);
					data = referenceColumn.split("\\.");
					refTable = data[0];
					refColumn = data[1];
					
					// Only the first fetched row of each reference table is read, so the parent
					// value is expected to match a single row.
					row = dataObject.getFirstRow(refTable);
					referencevalue = row.get(refColumn).toString();
				
					if(result != null)
						result += ("~" + referencevalue);
					else
						result = referencevalue;
				}
			}
			
			}
			
		}catch (Exception ex) {
			out.log(Level.INFO," ",ex);
		}
		return result;
	}
	
	
	/**
	 * Module name to table name. Each module's table is looked up in memory from the one fetch of
	 * both tables. The static initializer calls this once to fill moduleTableMap.
	 */
	public static Map<String,String> getModuleTableMap(){
		Map<String,String> moduleTableMap=new HashMap<>();
		try {
			List<String> tables=new ArrayList<String>();
			tables.add("ADSDBSyncModules");
			tables.add("ADSDBSTableFilter");
			DataObject dataObject=CommonUtil.getPersistence().get(tables,(Criteria)null);
			Iterator moduleRows=dataObject.getRows("ADSDBSyncModules");
			while(moduleRows.hasNext()) {
				Row moduleRow=(Row)moduleRows.next();
				Long moduleId=(Long)moduleRow.get("DBS_MODULE_ID");
				String moduleName=(String)moduleRow.get("MODULE_NAME");
				String tableName=(String)dataObject.getValue("ADSDBSTableFilter", "TABLE_NAME", new Criteria(Column.getColumn("ADSDBSTableFilter", "DBS_MODULE_ID"),moduleId,0));
				moduleTableMap.put(moduleName,tableName);
			}
		}catch(Exception e) {
			out.log(Level.INFO," ",e);
		}
		return moduleTableMap;
	}
	
	/**
	 * Same shape as getColumnSyncDetails but looked up by module name and module-side column name.
	 * COLUMN_NAME here holds the table-side name taken from ADSDBSColumnFilter. Results are cached
	 * under module name plus column name.
	 */
	public static JSONObject getColumnSyncDetailsForModule(String moduleName,String columnName) {
		JSONObject result = null;
		if(moduleColumnMap.containsKey(moduleName+columnName)) {
			return moduleColumnMap.get(moduleName+columnName);
		}
		try {
			List<String> tableNames = new ArrayList<>();
			tableNames.add("ADSDBSyncModules");
			tableNames.add("ADSDBSyncModuleColumns");
			tableNames.add("ADSDBSReferenceTables");
			tableNames.add("ADSDBSReferenceColumns");
			tableNames.add("ADSDBSTableFilter");
			tableNames.add("ADSDBSColumnFilter");
			List<String> optionalTableNames = new ArrayList<>();
			optionalTableNames.add("ADSDBSReferenceTables");
			optionalTableNames.add("ADSDBSReferenceColumns");
			Persistence p = (Persistence) BeanUtil.lookup("Persistence");
			Criteria criteria = new Criteria(Column.getColumn("ADSDBSyncModules", "MODULE_NAME"),moduleName,0);
			criteria = criteria.and(Column.getColumn("ADSDBSyncModuleColumns", "COLUMN_NAME"),columnName,0);
			DataObject dataObject = p.get(tableNames,optionalTableNames,criteria);
			Iterator iterator = null;
			if(dataObject.containsTable("ADSDBSColumnFilter")) {
				result = new JSONObject();
			Row columnDetailsRow=dataObject.getFirstRow("ADSDBSColumnFilter");
			result.put("COLUMN_NAME", (String)columnDetailsRow.get("COLUMN_NAME"));
			result.put("MODULE_COLUMN_NAME", columnName);
			result.put("REFERENCE_TABLES",new JSONArray());
			result.put("REFERENCE_COLUMNS", new JSONArray());
			}
			
			if(dataObject.containsTable("ADSDBSyncModuleColumns")) {
				Row columnDetailsRow=dataObject.getFirstRow("ADSDBSyncModuleColumns");
				result.put("IS_UNIQUE", (Boolean)columnDetailsRow.get("IS_UNIQUE"));
			}
			
			if(dataObject.containsTable("ADSDBSReferenceTables")) {
				iterator = dataObject.getRows("ADSDBSReferenceTables");
				while(iterator.hasNext()) {
					Row row = (Row)iterator.next();
					result.accumulate("REFERENCE_TABLES", (String)row.get("TABLE_NAME"));
				}
			}
			
			if(dataObject.containsTable("ADSDBSReferenceColumns")) {
				iterator = dataObject.getRows("ADSDBSReferenceColumns");
				while(iterator.hasNext()) {
					Row row = (Row)iterator.next();
					result.accumulate("REFERENCE_COLUMNS", (String)row.get("COLUMN_NAME"));
				}
			}
			moduleColumnMap.put(moduleName+columnName, result);
		}catch (Exception ex) {
			out.log(Level.INFO," ",ex);
		}
		return result;
	}
	
	/**
	 * Reverses getColumnValue. The "~"-joined value is split, and the i-th part is matched against
	 * the i-th REFERENCE_COLUMNS entry; all conditions are ANDed. The parent column is then read
	 * from the first matching row. For example, "alpha~d1" with ["Users.NAME","Users.DOMAIN"]
	 * queries NAME=alpha AND DOMAIN=d1 and returns that row's referenced column value. A null
	 * value, or the literal text "null", returns null.
	 */
	public static String getColumnValueForExecutor(String tableName,String columnName,String columnValue,JSONObject columnSyncDetails)throws Exception {
		String result = null;
		// These reads sit outside the try, so a column-details object without these keys throws to
		// the caller, as the throws clause allows.
		JSONArray referenceTables = columnSyncDetails.getJSONArray("REFERENCE_TABLES");
		JSONArray referenceColumns = columnSyncDetails.getJSONArray("REFERENCE_COLUMNS");
		try {
			if(columnValue!=null && !columnValue.equals("null")) {
			if(referenceTables==null || referenceTables.length()<=0) 
				result=columnValue;
			else {
				List<String> referenceTableList = new ArrayList<>();
				String[] columnValues = columnValue.split("~");
				int index=0;
				String refTableName,refColumnName;
				Persistence p = (Persistence) BeanUtil.lookup("Persistence");
				Criteria criteria = null;
				String referencedTableColumn = getReferencedTableColumnName(tableName,columnName);
				for(int i=0;i<referenceTables.length();i++)
					referenceTableList.add(referenceTables.optString(i,null));
				
				
				// Match each "~"-separated value against its reference column
				for(int i=0;i< referenceColumns.length();i++) 
				{
					String referenceColumn = referenceColumns.optString(i,null);
					String[] refColumnArray = referenceColumn.split("\\.");
					refTableName = refColumnArray[0];
					refColumnName = refColumnArray[1];
					
					// index always equals i. If the value has fewer "~" parts than there are
					// reference columns, the array access throws, the error is caught, and null is
					// returned.
					if(index==0)
						criteria = new Criteria(Column.getColumn(refTableName, refColumnName),columnValues[index],0);
					else
						criteria = criteria.and(Column.getColumn(refTableName, refColumnName),columnValues[index],0);
					
					index++;
				}
				DataObject dataObject = p.get(referenceTableList,criteria);
				Row row = dataObject.getFirstRow(referencedTableColumn.split("\\.")[0]);
				result = row.get(referencedTableColumn.split("\\.")[1]).toString();
			}
			}
		}catch (Exception ex) {
			out.log(Level.INFO," ",ex);
		}
		return result;
	}
	
	/**
	 * Returns "parentTable.parentColumn" for the first foreign key of the table whose child
	 * columns include columnName, or null when none does. For a foreign key over several columns,
	 * only the first parent column is used.
	 */
	private static String getReferencedTableColumnName(String tableName,String columnName) {
		String result = null;
		try {
			TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(tableName);
			Collection<ForeignKeyDefinition> fkDefList = tableDefinition.getForeignKeyList();
			for(ForeignKeyDefinition fkDefn:fkDefList) {
				List<String> childColumns =  fkDefn.childColumnNames();
				if(childColumns.contains(columnName)) {
					result = fkDefn.parentTableName()+"."+fkDefn.parentColumnNames().get(0);
					break ;
				}
			}
		}catch (Exception e) {
			out.log(Level.INFO," ",e);
		}
		return result;
	}
	
	/**
	 * Returns the module-side names of the module's columns whose IS_UNIQUE reads as true. The
	 * flag is parsed from its string form. The list is cached only when the query succeeds.
	 */
	public static List<String> getUniqueModuleColumnsForModule(String moduleName){
		if(moduleUniqueColumnsMap.containsKey(moduleName))
			return moduleUniqueColumnsMap.get(moduleName);
		List<String> uniqueColumns = new ArrayList<>();
		try {
			List<String> tableNames = new ArrayList<>();
			tableNames.add("ADSDBSyncModules");
			tableNames.add("ADSDBSyncModuleColumns");
			Persistence p = (Persistence) BeanUtil.lookup("Persistence");
			Criteria criteria = new Criteria(Column.getColumn("ADSDBSyncModules", "MODULE_NAME"),moduleName,0);
			DataObject dataObject = p.get(tableNames,criteria);
			Row row = null;
			Iterator iterator = dataObject.getRows("ADSDBSyncModuleColumns");
			while(iterator.hasNext()) {
				row = (Row)iterator.next();
				if(Boolean.parseBoolean(row.get("IS_UNIQUE").toString()))
					uniqueColumns.add(row.get("COLUMN_NAME").toString());
			}
			moduleUniqueColumnsMap.put(moduleName, uniqueColumns);
		}catch(Exception ex) {
			out.log(Level.INFO," ",ex);
		}
		return uniqueColumns;
	}
	
	/**
	 * Product ids, as strings, of every subscription row.
	 */
	public static JSONArray getSubscriberList() {
		JSONArray result = new JSONArray();
		try {
			Persistence p = CommonUtil.getPersistence();
			DataObject dataObject = p.get("ADSDBSyncSubscription", (Criteria)null);
			Iterator iterator = dataObject.getRows("ADSDBSyncSubscription");
			while(iterator.hasNext()) {
				Row row = (Row)iterator.next();
				String productId = row.get("PRODUCT_ID").toString();
				result.put(productId);
			}
		}catch (Exception ex) {
			out.log(Level.INFO," ",ex);
		}
		return result;
	}
	
	/**
	 * The product tables are fetched with the subscriptions, but the list is built only from
	 * subscription rows.
	 */
	public static JSONArray getActiveSubscriberList() {
		JSONArray result = new JSONArray();
		try {
			Persistence p = CommonUtil.getPersistence();
			List<String> tablesList = new ArrayList<>();
			tablesList.add("ADSProducts");
			tablesList.add("ADSProductDetails");
			tablesList.add("ADSDBSyncSubscription");
			DataObject dataObject = p.get(tablesList, (Criteria)null);
			Iterator<?> iterator = dataObject.getRows("ADSDBSyncSubscription");
			while(iterator.hasNext()) {
				Row row = (Row)iterator.next();
				String productId = row.get("PRODUCT_ID").toString();
				result.put(productId);
			}
		}catch (Exception ex) {
			out.log(Level.INFO," ",ex);
		}
		return result;
	}
	
	public static void publishExistingData(String ...modules)
	{
		publishExistingData(null,modules);
	}
	
	public static void publishExistingData(Long productId,String ...modules) {
		publishExistingData(productId,false,modules);
	}
	
	/**
	 * When productId is given and BATCH_UPDATE is on, getExistingEvents has already sent the full
	 * batches. Only the remainder it returns is sent here.
	 */
	public static void publishExistingData(Long productId,boolean publishForAllProducts,String ...modules)
	{
		try
		{
			JSONArray events=getExistingEvents(productId,modules);
			addExistingEvent(events,publishForAllProducts,productId);
		}
		catch (Exception e)
		{
			out.log(Level.INFO, " ", e);
		}
	}
	
	/**
	 * Events are changed in place. PUBLISHED_FOR is set only for a single-product publish, and
	 * each event is then queued through DBSyncLogHandler.
	 */
	private static void addExistingEvent(JSONArray eventToAdd,boolean publishForAllProducts,Long productId)
	{
		String productName = productId != null ? CommonUtil.getProductName(productId.toString()) : null;
		JSONObject event = null;
		for(int i=0;i<eventToAdd.length();i++) {
			event = eventToAdd.getJSONObject(i);
			if(productId != null && !publishForAllProducts)
			{
				event.put("PUBLISHED_FOR", productName);
			}
			DBSyncLogHandler.addEvent(event);
		}

	}
	
	/**
	 * This methods publishes all the data of the modules that are marked as forcePublish
	 */
	public static void forcePublishModules() {
		// Null means no restriction on module names.
		forcePublishModules(null);
	}
	
	/**
	 * This method publishes all the data of the modules that are marked as forcePublish
	 * @param requiredModules List of modules that needs to be force published
	 */
	public static void forcePublishModules(List<String> requiredModules) {
		try
		{
			List<String> modules = new ArrayList<>();
			Criteria criteria = new Criteria(Column.getColumn("ADSDBSyncModules", "FORCE_PUBLISH"), true, 0);
			if(requiredModules != null)
			criteria = criteria.and(new Criteria(Column.getColumn("ADSDBSyncModules", "MODULE_NAME"), requiredModules.toArray(), 8, true));
			DataObject dO = CommonUtil.getPersistence().get("ADSDBSyncModules", criteria);
			Iterator rows = dO.getRows("ADSDBSyncModules");
			while(rows.hasNext())
			{
				Row row = (Row)rows.next();
				modules.add((String)row.get("MODULE_NAME"));
			}
			// An empty array would make getPublicationTables return every table, so nothing is
			// published when no module qualifies.
			if(modules.size() > 0)
			publishExistingData(modules.toArray(new String[]{}));
		}
		catch (Exception e)
		{
			out.log(Level.INFO, " ", e);
		}
		
	}
	
	public static JSONArray getExistingEvents(String... modules) {
		return getExistingEvents(null,modules);
	}
	
	/**
	 * For each table of the given modules, counts the rows and reads them in pages. Each row is
	 * marked and handed to the publisher, which gathers rows into a pending event. Under
	 * BATCH_UPDATE for a product, events are cut at batchSyncRowCount rows and sent in groups of
	 * batchSyncEventCount. The remaining pending rows of each table become one more event. The
	 * returned array holds only the events not already sent.
	 */
	public static JSONArray getExistingEvents(Long productId,String ...modules) {
		
		JSONArray events = new JSONArray();
		int batchSyncEventCount= DBSyncModulesContainer.batchSyncEventCount;
		try {
			Publisher publisher=getPublisher();
			List<String> publicationTables=getPublicationTables(modules);
			JSONObject eventToPublish=null;
			int batchSyncRowCount=DBSyncModulesContainer.batchSyncRowCount;
			for(String tableName:publicationTables) {
				
				Long totalRowCount=DBUtil.getCount(tableName, null);
				// For example, 5 events of 100 rows give pages of 500 rows. With the event count
				// at -1 the whole table is one page. An empty table skips the loop.
				int limit =  (batchSyncEventCount == -1)   ?   totalRowCount.intValue() :batchSyncEventCount *  batchSyncRowCount;
                for(int i=0;i<totalRowCount;i+=limit) {


                        // Read the table page by page: the range starts at offset i (0 is the first row) and fetches at most limit rows


                        SelectQuery selectQueryImpl = new SelectQueryImpl(Table.getTable(tableName));
                        selectQueryImpl.addSelectColumn(Column.getColumn(null, "*"));
                        selectQueryImpl.setRange(new Range(i, limit));
                        TableDefinition adsModules= MetaDataUtil.getTableDefinitionByName(tableName);
                        List<String> adsModuleColumns=adsModules.getColumnNames();
                        // Sorting by the table's first column gives every page the same row order,
                        // so successive ranges neither repeat nor skip rows.
                        SortColumn sortColumn=new SortColumn(tableName,adsModuleColumns.get(0),true);
                        selectQueryImpl.addSortColumn(sortColumn);

                        DataObject dataObject=CommonUtil.getPersistenceLite().get(selectQueryImpl);


                        Iterator it=dataObject.getRows(tableName);;
                        while(it.hasNext()){

                                        Row row = (Row)it.next();
                                        // Set the row's internal operation index via reflection before publishing
                                        Field field = row.getClass().getDeclaredField("operationIndex");
                                        field.setAccessible(true);
                                        field.set(row, 1); 
					try {
							// A row that fails to publish is logged and skipped; the remaining
							// rows still go through.
							publisher.addRow(row);
							}
					catch(Exception e) {
						out.log(Level.INFO," ",e);
						out.log(Level.INFO," Unable to Publish Row ... ")  ;
					}
					if (productId != null && FeatureUtil.isFeatureEnabled(productId, "BATCH_UPDATE"))
					{
						// Row Count Check
						if(batchSyncRowCount != -1 && publisher.getEventRowCount() >= batchSyncRowCount)
						{
							// The pending event is taken out as soon as the publisher holds
							// batchSyncRowCount rows.
							eventToPublish=publisher.getEventToPublish();
							if(eventToPublish != null)
							events.put(eventToPublish);
						}
						// Event Count Check 
						if(events.length() >= batchSyncEventCount && productId !=null) {
							// Sends the collected events now and starts a new array. With
							// batchSyncEventCount at -1 the length test is always true, so every
							// check sends whatever is collected.
							addExistingEvent(events,false,productId);
							events = new JSONArray();
						}
					}
				}
}
				// Rows of this table that are still pending are collected here
				eventToPublish=publisher.getEventToPublish();
				if(eventToPublish !=null)
				events.put(eventToPublish);
			}
		}catch (Exception e) {
			out.log(Level.INFO," ",e);
		}
		return events;
	}
	
	/**
	 * Passes every row of every event's ROWS array, in order, to one Executor obtained at the
	 * start. An exception stops the remaining rows and events. A null array does nothing.
	 */
	public static void executeEvents(JSONArray events)
	{
		if(events != null)
		{
			try
			{
				Executor executor=getExecutor();
				JSONArray rows=null;
				for(int i=0;i<events.length();i++)
				{
					JSONObject event=events.getJSONObject(i);
					rows=event.getJSONArray("ROWS");
					for(int index=0;index<rows.length();index++)
					{
						executor.execute(rows.getJSONObject(index));
					}
				}
			}
			catch (Exception e)
			{
				out.log(Level.INFO, " ", e);
			}
		}
		
	}
	
	/**
	 * Asks the product's server for events after LAST_EVENT_ID "0". No body, the text "null", or a
	 * body that is not a JSON array gives null.
	 */
	public static JSONArray getAllEventsFromServer(Long productId) {
		JSONArray result = null;
		try {
			RestAPI restApi = new RestAPI();
			Properties properties = new Properties();
			properties.put("LAST_EVENT_ID","0");
			restApi.execute(productId,"FETCH_EVENTS",properties);
			String responseText = restApi.getResponseText();
			if(responseText != null && !responseText.equals("null"))
				result = new JSONArray(responseText);
		}catch (Exception e) {
			out.log(Level.INFO," ",e);
		}
		return result;
	}
	
	
	/**
	 * Goes through the single-product overload, so products that are not integrated keep their
	 * position.
	 */
	public static void resetSubscription(ArrayList<Long> productIds) {
		for(int i=0;i<productIds.size();i++) {
			storeSubscriptionDetails(productIds.get(i).toString(),"0");
		}
	}
	
	/**
	 * Goes through storeDistributionDetails, which writes only when a distribution row exists and
	 * the product is integrated.
	 */
	public static void resetDistribution(ArrayList<Long> productIds) {
		for(int i=0;i<productIds.size();i++) {
			storeDistributionDetails(productIds.get(i),"0");
		}
	}
	
	/**
	 * Sets every subscription row back to "0" regardless of integration. The update is skipped
	 * when there are no rows.
	 */
	public static void resetSubscription() {
		try {
			Persistence p = CommonUtil.getPersistence();
			DataObject dataObject = p.get("ADSDBSyncSubscription",(Criteria)null);
			Iterator iterator = dataObject.getRows("ADSDBSyncSubscription");
			while(iterator.hasNext()) {
				Row row = (Row)iterator.next();
				row.set("LAST_EVENT_ID","0");
				dataObject.updateRow(row);
			}
			if(dataObject.isEmpty()==false)
				p.update(dataObject);
		}catch (Exception ex) {
			out.log(Level.INFO," ",ex);
		}
	}
	
	
	/**
	 * Also used during static initialization to fill republishableModules; calling it again gives
	 * a fresh list without changing that field.
	 */
	public static List<String> getRepublishableModules(){
		List<String> modules = new ArrayList<>();
		try
		{
			Criteria criteria = new Criteria(Column.getColumn("ADSDBSyncModules", "REPUBLISH"), true, 0);
			DataObject dO = CommonUtil.getPersistence().get("ADSDBSyncModules",criteria);
			Iterator rows= dO.getRows("ADSDBSyncModules");
			while(rows.hasNext())
			{
				Row row = (Row) rows.next();
				modules.add((String)row.get("MODULE_NAME"));
			}
		}
		catch (Exception e)
		{
			out.log(Level.INFO," ",e);
		}
		return modules;
	}
	
	/**
	 * Keeps only the rows whose MODULE_NAME is in republishableModules and writes them back into
	 * the same event. For rows of modules A, B and A, where only A is republishable, two rows
	 * remain. It returns null when no row is kept, including for a null or empty event.
	 */
	public static JSONObject getRepublishableEvent(JSONObject event) {
		JSONArray republishableRows = new JSONArray();
		JSONObject row = null;
		JSONArray rows = null;
		try
		{
			if(event != null && event.length() > 0)
			{
				rows = event.getJSONArray("ROWS");
				if(rows != null)
				{
					for(int j =0;j<rows.length();j++)
					{
						row = rows.getJSONObject(j);
						if(row != null && row.has("MODULE_NAME") && republishableModules.contains(row.optString("MODULE_NAME",null))) {
							republishableRows.put(row);
						}
					}
				}
				
			}
			if(republishableRows.length() == 0)
				return null;
		    event.put("ROWS",republishableRows);
		}
		catch (Exception e)
		{
			out.log(Level.INFO, " ", e);
		}
		return event;
		
	}
	
	/**
	 * First gathers the products whose IS_ACTIVATED is explicitly false, then returns every
	 * distribution product id not among them. A null IS_ACTIVATED therefore counts as active.
	 */
	public static JSONArray getDistributionProductIds()
	{
		JSONArray result = new JSONArray();
		try
		{
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSProductDetails"));
			selectQuery.addJoin(new Join("ADSProductDetails", "ADSDBSyncDistribution", new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, 2));
			selectQuery.addJoin(new Join("ADSDBSyncDistribution", "ADSProductInfos", new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, 1));
			selectQuery.addSelectColumn(new Column("ADSProductInfos","PRODUCT_ID"));
			selectQuery.addSelectColumn(new Column("ADSProductInfos","IS_ACTIVATED"));
			selectQuery.addSelectColumn(new Column("ADSDBSyncDistribution","PRODUCT_ID"));
			selectQuery.addSelectColumn(new Column("ADSDBSyncDistribution","DISTRIBUTION_ID"));
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			ArrayList nonDistributionProductIDList = new ArrayList();
			Iterator iterator = dataObject.getRows("ADSProductInfos");
			Row row = null;
			while(iterator.hasNext())
			{
				row = (Row)iterator.next();
				Boolean isActivated = (Boolean)row.get("IS_ACTIVATED");
				if(isActivated != null && !isActivated)
				{
					nonDistributionProductIDList.add(row.get("PRODUCT_ID"));
				}
			}
			iterator = dataObject.getRows("ADSDBSyncDistribution");
			while(iterator.hasNext())
			{
				row= (Row)iterator.next();
				Long productId = (Long)row.get("PRODUCT_ID");
				if(!nonDistributionProductIDList.contains(productId))
				{
					result.put(productId.toString());
				}
			}
		}
		catch (Exception ex)
		{
			out.log(Level.INFO," ",ex);
		}
		return result;
	}
	
	/**
	 * Returns PARAM_VALUE of the first row matching both the product and the parameter name. It
	 * returns null when no row matches or on error, and only the exception message is logged.
	 */
	public static String getADSDBSyncParamValue(Long productId,String paramName)
	{
		try
		{
			String tableName="ADSDBSyncParams";
			Criteria c=new Criteria(Column.getColumn(tableName, "PRODUCT_ID"),productId,0);
			c=c.and(new Criteria(Column.getColumn(tableName, "PARAM_NAME"),paramName,0));
			Iterator it=DBUtil.getRows(tableName, c);
			if(it!=null && it.hasNext())
			{
				Row r=(Row)it.next();
				String paramValue=(String)r.get("PARAM_VALUE");
				return paramValue;
			}
			return null;
		}
		catch (Exception e)
		{
			out.log(Level.INFO,"Exception in getADSDBSyncParamValue:" + e.getMessage());
			return null; 
		}
	}
	
	/**
	 * Inserts a subscription row at LAST_EVENT_ID "0", the same value the reset methods write.
	 * Errors are logged at SEVERE and not rethrown.
	 */
	public static void addNewSubscriber(Long productId)
	{
		try
		{
			DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
			Row subscriber = new Row("ADSDBSyncSubscription");
			subscriber.set("PRODUCT_ID", productId);
			subscriber.set("LAST_EVENT_ID","0");
			dataObject.addRow(subscriber);
			CommonUtil.getPersistence().update(dataObject);
		}
		catch (Exception ex)
		{
			out.log(Level.SEVERE,"Exception while adding new subscriber-"+ex);
		}
	}
	
	/**
	 * Same as addNewSubscriber, but for the distribution table.
	 */
	public static void addNewDistributor(Long productId)
	{
		try
		{
			DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
			Row subscriber = new Row("ADSDBSyncDistribution");
			subscriber.set("PRODUCT_ID", productId);
			subscriber.set("LAST_EVENT_ID","0");
			dataObject.addRow(subscriber);
			CommonUtil.getPersistence().update(dataObject);
		}
		catch (Exception ex)
		{
			out.log(Level.SEVERE,"Exception while adding new distributor-"+ex);
		}
	}
	
	/**
	 * Returns at once. The sync with subscribers runs later on the shared fixed thread pool at
	 * MEDIUM priority.
	 */
	public static void synchronizeNow()
	{
		CommonFixedThreadExecutor.getInstance().execute(new PriorityQueueFieldRunnable(Priority.MEDIUM) {

			@Override
			public void run() {
				DBSynchronizer.syncWithSubscribers();
			}
		});
	}
	
	/**
	 * Checks the module against the map loaded at class load, so modules configured afterwards are
	 * not seen.
	 */
	public static boolean isDBSyncModuleConfigured(String moduleName)
	{
		return moduleTableMap.containsKey(moduleName);
	}


	/**
	 * The value loaded at class load, or -1 when the parameter was unset or unreadable.
	 */
	public static int getBatchSyncEventCount() {
		return batchSyncEventCount;
	}

}
