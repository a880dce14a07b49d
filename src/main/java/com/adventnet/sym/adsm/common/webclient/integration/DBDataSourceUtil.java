/*
 * Stores and reads the settings for pulling records from an external database (mssql or another
 * type handled by OracleDataSourceUtil) through the persistence layer, and builds SQL WHERE
 * fragments for record filters. A configuration is a DBInputConfig row whose SERVER_ID points at a
 * ThirdPartyDBDetails server row. Column-to-attribute pairs sit in TPIntegrationAttrMapping, and
 * schedules link to configs through TPIntegrationScheduleMapping. Most methods branch on the db
 * type string: "mssql" goes to MSSQLDataSourceUtil and any other value to OracleDataSourceUtil.
 * Most catch their exceptions, log them and return an empty, partial, null or false result rather
 * than throw.
 */
package com.adventnet.sym.adsm.common.webclient.integration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.ScheduledMgmtUtil;
import com.adventnet.sym.adsm.common.webclient.util.CustomAttribUtil;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless static helpers. Every method opens its own persistence calls, so nothing is carried
 * between calls.
 */
public class DBDataSourceUtil {
	/**
	 * Shared logger that the catch blocks write failures to, usually at SEVERE with only the
	 * exception message.
	 */
	private static Logger sIMFLogger = Logger.getLogger("SIMFLogger");
	 private static Calendar calendar = Calendar.getInstance();
	public DBDataSourceUtil() {
	}
	
	/**
	 * Names the per-config local records table, with the schedule id added when one is given. For
	 * example, configId 3 and scheduleId 42 give "IntegrationDBRecords_3_42", and configId 3 with
	 * a null schedule gives "IntegrationDBRecords_3".
	 */
	public static String getLocalTableName(Integer configId, Long scheduleId){
		if(scheduleId != null){
			return "IntegrationDBRecords_" + configId +"_"+scheduleId;

		}else{
			return "IntegrationDBRecords_" + configId;
		}
		
	}
	
	/**
	 * Looks up DB_TYPE from the first DBInputConfig row for the config. Any exception in the
	 * lookup is printed and turns into a null result, so callers must handle null before comparing
	 * the type.
	 */
	public static String getDBType(int configId){
		try {
			String tableName = "DBInputConfig"; 
			Table table = Table.getTable(tableName);
			SelectQuery query = new SelectQueryImpl(table);
			Criteria criteria = new Criteria(Column.getColumn(tableName, "CONFIG_ID"), Integer.valueOf(configId), 0);

			query.setCriteria(criteria);

			query.addSelectColumn(Column.getColumn(null, "*"));

			DataObject dataObject = CommonUtil.getPersistence().get(query);

			if (dataObject.isEmpty()) {
				
			}	

			// Reads the type from the first matching row only; CONFIG_ID lookups are expected to
			// hit one row.
			Row r = dataObject.getFirstRow(tableName);
			
			String dbType = (String) r.get("DB_TYPE");
			
			return dbType;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Builds one flat table of everything needed to connect for a config: the DBInputConfig row,
	 * then the ThirdPartyDBDetails row that matches both its DB_TYPE and SERVER_ID, then the
	 * type-specific fields. An empty table comes back when either lookup finds nothing, when the
	 * type-specific helper returns nothing, or on any exception.
	 */
	public static Hashtable getDBConfigDetails(int configId){
		Hashtable configData = new Hashtable();

		try {
			String tableName = "DBInputConfig"; 
			Table table = Table.getTable(tableName);
			SelectQuery query = new SelectQueryImpl(table);
			Criteria criteria = new Criteria(Column.getColumn(tableName, "CONFIG_ID"), Integer.valueOf(configId), 0);

			query.setCriteria(criteria);

			query.addSelectColumn(Column.getColumn(null, "*"));

			DataObject dataObject = CommonUtil.getPersistence().get(query);

			if (dataObject.isEmpty()) {
				return configData;
			}	

			Row r = dataObject.getFirstRow(tableName);
			
			Integer serverID = (Integer) r.get("SERVER_ID");
			String dbType = (String) r.get("DB_TYPE");
			String configName = (String) r.get("CONFIG_NAME");
			String configDesc = (String) r.get("CONFIG_DESCRIPTION");
			Integer automationCategory = (Integer) r.get("AUTOMATION_CATEGORY");
			
			table = Table.getTable("ThirdPartyDBDetails");
			query = new SelectQueryImpl(table);
			// The server row must match both the type and the server id, so a server id that is
			// registered under another type is not used here.
			criteria = new Criteria(Column.getColumn("ThirdPartyDBDetails", "DB_TYPE"), dbType, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("ThirdPartyDBDetails", "SERVER_ID"), serverID, 0));

			query.setCriteria(criteria);

			query.addSelectColumn(Column.getColumn(null, "*"));

			dataObject = CommonUtil.getPersistence().get(query);

			if (dataObject.isEmpty()) {
				return configData;
			}	

			r = dataObject.getFirstRow("ThirdPartyDBDetails");

			serverID = (Integer) r.get("SERVER_ID");
			String username = (String) r.get("USER_NAME");
			String password = (String) r.get("PASSWORD");
			String serverName = (String) r.get("SERVER_NAME");
			String portNumber = (String) r.get("PORT_NUMBER");
			String domainName = (String) r.get("DOMAIN_NAME");
			String authenticationType = (String) r.get("AUTHENTICATION_TYPE");
			String instanceName = (String) r.get("INSTANCE_NAME");
			Integer instanceNameType = (Integer) r.get("INSTANCE_NAME_TYPE");
			
			// A null DB_TYPE throws here and ends in the catch, which returns an empty table. Any
			// type other than "mssql" goes to the Oracle helper.
			if(dbType.equals("mssql"))
				configData = MSSQLDataSourceUtil.getDBSpecificDetails(configId);
			else
				configData = OracleDataSourceUtil.getDBSpecificDetails(configId);

			// Shared fields are merged only on top of a non-empty type-specific result. Hashtable
			// rejects null values, so CONFIG_NAME, CONFIG_DESCRIPTION, SERVER_NAME and
			// AUTOMATION_CATEGORY must be non-null; otherwise the put throws and the catch returns
			// the table filled up to that key.
			if(!configData.isEmpty()){

				configData.put("DB_TYPE", dbType);
				configData.put("CONFIG_NAME", configName);
				configData.put("CONFIG_DESCRIPTION", configDesc);
				configData.put("SERVER_ID", serverID);
				configData.put("AUTOMATION_CATEGORY", automationCategory);
				configData.put("USER_NAME", username == null ? "" : username);
				configData.put("PASSWORD", password == null ? "" : password);
				configData.put("SERVER_NAME", serverName);
				configData.put("PORT_NUMBER", portNumber == null ? "" : portNumber);
				configData.put("DOMAIN_NAME", domainName == null ? "" : domainName);
				configData.put("AUTHENTICATION_TYPE", authenticationType == null ? "" : authenticationType);
				configData.put("INSTANCE_NAME", instanceName == null ? "" : instanceName);
				// INSTANCE_NAME_TYPE defaults to the Integer 1 here, while getConfigDetails stores
				// it as the String "1".
				configData.put("INSTANCE_NAME_TYPE", instanceNameType == null ? 1 : instanceNameType);

				return configData;
			}
			else{
				return configData;
			}
		} catch (Exception e) {
			sIMFLogger.log(Level.SEVERE, "Exception occured while getting DB Config Details. Error message: " + e.getMessage());
			e.printStackTrace();
		}
		
		return configData;
	}
	
	/**
	 * Does the same job as getDBConfigDetails but with a different output shape. It matches the
	 * server row by SERVER_ID alone, adds CONFIG_ID as a String, leaves out AUTOMATION_CATEGORY,
	 * and stores INSTANCE_NAME_TYPE as a String. A missing config only logs at INFO and returns an
	 * empty table.
	 */
	public static Hashtable getConfigDetails(int configId){
		Hashtable configData = new Hashtable();

		try {
			String tableName = "DBInputConfig"; 
			Table table = Table.getTable(tableName);
			SelectQuery query = new SelectQueryImpl(table);
			Criteria criteria = new Criteria(Column.getColumn(tableName, "CONFIG_ID"), Integer.valueOf(configId), 0);

			query.setCriteria(criteria);

			query.addSelectColumn(Column.getColumn(null, "*"));

			DataObject dataObject = CommonUtil.getPersistence().get(query);

			if (dataObject.isEmpty()) {
				sIMFLogger.log(Level.INFO, "Configuration set for this automation seems to be not in exist. user might be deleted the config");
			}
			else{
				Row r = dataObject.getFirstRow(tableName);
				
				Integer serverID = (Integer) r.get("SERVER_ID");
				String dbType = (String) r.get("DB_TYPE");
				String configName = (String) r.get("CONFIG_NAME");
				String configDesc = (String) r.get("CONFIG_DESCRIPTION");
				
				table = Table.getTable("ThirdPartyDBDetails");
				query = new SelectQueryImpl(table);
				// Unlike getDBConfigDetails, DB_TYPE is not part of this filter, so the first
				// server row with this id is used whatever its type.
				criteria = new Criteria(Column.getColumn("ThirdPartyDBDetails", "SERVER_ID"), serverID, 0);

				query.setCriteria(criteria);

				query.addSelectColumn(Column.getColumn(null, "*"));

				dataObject = CommonUtil.getPersistence().get(query);

				if (dataObject.isEmpty()) {
					return configData;
				}	

				r = dataObject.getFirstRow("ThirdPartyDBDetails");

				String username = (String) r.get("USER_NAME");
				String password = (String) r.get("PASSWORD");
				String serverName = (String) r.get("SERVER_NAME");
				String portNumber = (String) r.get("PORT_NUMBER");
				String domainName = (String) r.get("DOMAIN_NAME");
				String authenticationType = (String) r.get("AUTHENTICATION_TYPE");
				String instanceName = (String) r.get("INSTANCE_NAME");
				// Converts the stored Integer to a String up front so that it can fall back to "1"
				// below.
				String instanceNameType = r.get("INSTANCE_NAME_TYPE") == null ? null : ((Integer)r.get("INSTANCE_NAME_TYPE")).toString();
				
				if(dbType.equals("mssql"))
					configData = MSSQLDataSourceUtil.getDBSpecificDetails(configId);
				else
					configData = OracleDataSourceUtil.getDBSpecificDetails(configId);

				// Without type-specific details, none of the shared keys are added, and callers
				// such as getColumnNameVsTypeMapping will see no DB_TYPE.
				if(configData.isEmpty()){
					return configData;	
				}
				
				configData.put("SERVER_ID", serverID);		
				configData.put("DB_TYPE", dbType);
				configData.put("CONFIG_NAME", configName);
				configData.put("CONFIG_DESCRIPTION", configDesc);
				configData.put("CONFIG_ID", String.valueOf(configId));
				configData.put("USER_NAME", username == null ? "" : username);
				configData.put("PASSWORD", password == null ? "" : password);
				configData.put("SERVER_NAME", serverName);
				configData.put("PORT_NUMBER", portNumber == null ? "" : portNumber);
				configData.put("DOMAIN_NAME", domainName == null ? "" : domainName);
				configData.put("AUTHENTICATION_TYPE", authenticationType == null ? "" : authenticationType);
				configData.put("INSTANCE_NAME", instanceName == null ? "" : instanceName);	
				configData.put("INSTANCE_NAME_TYPE", instanceNameType == null ? "1" : instanceNameType);	
			}
		} catch (Exception e) {
			sIMFLogger.log(Level.SEVERE, "Exception occured while getting config Details. Error message: " + e.getMessage());
			e.printStackTrace();
		}
		
		return configData;
	}

	/**
	 * Returns the DB_COLUMN mapped to one generic attribute for the config. It returns "" when
	 * there is no mapping or the query fails. If several rows match, only the first is used.
	 */
	public static String getDBColumnName(int configId, String attributeName){
		String dbColumnName = "";
		try {
			String tableName = "TPIntegrationAttrMapping"; 
			Table table = Table.getTable(tableName);
			SelectQuery query = new SelectQueryImpl(table);
			Criteria criteria = new Criteria(Column.getColumn(tableName, "CONFIG_ID"), Integer.valueOf(configId), 0);
			criteria = criteria.and(new Criteria(Column.getColumn(tableName, "GENERIC_COLUMN"), attributeName, 0));

			query.setCriteria(criteria);

			query.addSelectColumn(Column.getColumn(null, "*"));

			DataObject dataObject = CommonUtil.getPersistence().get(query);

			if (!dataObject.isEmpty()) {		
				Row r = dataObject.getFirstRow(tableName);
				dbColumnName = (String) r.get("DB_COLUMN");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return dbColumnName;
	}

	/**
	 * Turns every mapping row of the config into a JSON object with renamed keys: DB_COLUMN
	 * becomes dbColumnName, GENERIC_COLUMN becomes ldapName and IS_PRIMARY becomes isPrimary. This
	 * is the same shape that updateDBAttrMapping accepts and getDbColumntoLdapMapping reads.
	 */
	public static JSONArray getDBAttrMapping(int configId){
		JSONArray mappingData = new JSONArray();
		try {
			String tableName = "TPIntegrationAttrMapping"; 
			Table table = Table.getTable(tableName);
			SelectQuery query = new SelectQueryImpl(table);
			Criteria criteria = new Criteria(Column.getColumn(tableName, "CONFIG_ID"), Integer.valueOf(configId), 0);

			query.setCriteria(criteria);

			query.addSelectColumn(Column.getColumn(null, "*"));

			DataObject dataObject = CommonUtil.getPersistence().get(query);
			
			Iterator it = dataObject.getRows(tableName , (Criteria) null);

			while(it.hasNext()){
				Row r = (Row) it.next();

				JSONObject jsonObj = new JSONObject();
				// org.json drops a key whose value is put as null, so a row with a null column
				// yields an object without that key.
				jsonObj.put("dbColumnName", r.get("DB_COLUMN"));
				jsonObj.put("ldapName", r.get("GENERIC_COLUMN"));
				jsonObj.put("isPrimary", r.get("IS_PRIMARY"));

				mappingData.put(jsonObj);
			}
		} catch (Exception e) {
			sIMFLogger.log(Level.SEVERE, "Exception occured while getting DB Attribute Mapping. Error message: " + e.getMessage());
			e.printStackTrace();
		}		
		return mappingData;
	}
	
	/**
	 * Lists each distinct mapped DB column once, in row order, as a column description. A column
	 * mapped to two attributes appears once and takes IS_PRIMARY from the first row seen. LENGTH
	 * is fixed at 250, and DISPLAY_FORMAT repeats the column name.
	 */
	public static JSONArray getMappedAttrWithDBColumn(int configId) {
		JSONArray columnArray = new JSONArray();
		try {
			ArrayList uniqueColumns = new ArrayList();
			String tableName = "TPIntegrationAttrMapping"; 
			SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
			Criteria criteria = new Criteria(Column.getColumn(tableName, "CONFIG_ID"), Integer.valueOf(configId), 0);
			query.setCriteria(criteria);
			query.addSelectColumn(Column.getColumn(null, "*"));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			Iterator it = dataObject.getRows(tableName , (Criteria) null);
			while (it.hasNext()) {
				Row r = (Row) it.next();
				String dbColumnName = (String) r.get("DB_COLUMN");
				// Removes duplicates by a linear search of the list, so the work grows with the
				// square of the number of mapped columns.
				if(uniqueColumns.contains(dbColumnName)){
					continue;
				}
				uniqueColumns.add(dbColumnName);
				JSONObject columnDetails = new JSONObject();
				columnDetails.put("DB_COLUMN", dbColumnName);
				columnDetails.put("DISPLAY_FORMAT", dbColumnName);
				columnDetails.put("IS_PRIMARY", r.get("IS_PRIMARY"));
				columnDetails.put("LENGTH", 250);
				columnArray.put(columnDetails);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return columnArray;
	}
	
	/**
	 * Inverts the attribute mapping into a DB column to attribute-name map. When two attributes
	 * share one column, the later row overwrites the earlier one. For example, rows (col_a, mail)
	 * then (col_a, email) leave col_a mapped to email.
	 */
	public static HashMap<String,String> getDbColumntoLdapMapping(int configId){

		HashMap<String, String> dbColumntoLdapMapping = new HashMap<String, String>();
		try{
			JSONArray dbAttrMapping = getDBAttrMapping(configId);			
			for (int i = 0; i < dbAttrMapping.length(); i++) {
				JSONObject jsonObj = (JSONObject)dbAttrMapping.get(i);
				// A row missing either key throws here. The catch then returns the entries
				// gathered so far.
				String dbColumn = jsonObj.get("dbColumnName").toString();
				String ldap = jsonObj.get("ldapName").toString();
				dbColumntoLdapMapping.put(dbColumn, ldap);
			}
		} catch (Exception e) {
			sIMFLogger.log(Level.SEVERE, "Exception occured while getting DB Column to LDAP Mapping. Error message: " + e.getMessage());
			e.printStackTrace();
		}
		return dbColumntoLdapMapping;
	}
	
	/**
	 * Replaces all mappings of a config with the given array. Each element must carry ldapName,
	 * dbColumnName and isPrimary. An empty array just removes the existing mappings.
	 */
	public static void updateDBAttrMapping(int configId, JSONArray jsonArr){
		try {
			String tableName = "TPIntegrationAttrMapping"; 
			Table table = Table.getTable(tableName);
			SelectQuery query = new SelectQueryImpl(table);
			Criteria criteria = new Criteria(Column.getColumn(tableName, "CONFIG_ID"), Integer.valueOf(configId), 0);
			query.setCriteria(criteria);
			query.addSelectColumn(Column.getColumn(null, "*"));
			
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			
			// The delete is sent as its own update before the new rows are added. An exception
			// while building or adding the new rows therefore leaves the config with no mappings,
			// and the error is only logged.
			if (!dataObject.isEmpty()) {		
				// remove the existing mappings of this config before adding the new ones
				dataObject.deleteRows(tableName , (Criteria) null);
				CommonUtil.getPersistence().update(dataObject);
			}
			
			// A fresh DataObject is used so the new rows are sent as inserts and not mixed with
			// the rows just deleted.
			dataObject = CommonUtil.getPersistence().constructDataObject();
			for(int ii=0; ii<jsonArr.length(); ii++){
				JSONObject jsonObj = (JSONObject) jsonArr.get(ii);
				Row r = new Row("TPIntegrationAttrMapping");
				r.set("CONFIG_ID", configId);
				r.set("GENERIC_COLUMN", jsonObj.get("ldapName"));
				r.set("DB_COLUMN", jsonObj.get("dbColumnName"));
				r.set("IS_PRIMARY", jsonObj.get("isPrimary"));
				
				dataObject.addRow(r);
			}
			
			CommonUtil.getPersistence().add(dataObject);
		} catch (Exception e) {
			sIMFLogger.log(Level.SEVERE, "Exception occured while updating DB Attribute mapping. Error message: " + e.getMessage());
			e.printStackTrace();
		}
	}
		
	/**
	 * Inserts the DBInputConfig row, then passes the new CONFIG_ID to the type-specific helper so
	 * it can store the props under the same id. It returns that id, or null on any exception. The
	 * base row stays inserted if the second step fails.
	 */
	public static Integer addDBConfigData(Hashtable<String, String> props, Integer serverID, String dbType, String configName, String configDesc, Integer automationCategory){
		try {
			DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
			Row row = new Row("DBInputConfig");
			row.set("SERVER_ID", serverID);
			row.set("DB_TYPE", dbType);
			row.set("CONFIG_NAME", configName);
			row.set("CONFIG_DESCRIPTION", configDesc);
			row.set("AUTOMATION_CATEGORY", automationCategory);
			dataObject.addRow(row);

			CommonUtil.getPersistence().add(dataObject);
			
			// CONFIG_ID is read back from the row after add, so the persistence layer is relied on
			// to fill in the generated key.
			Integer configId = (Integer) row.get("CONFIG_ID");
			
			if(dbType.equals("mssql"))
				MSSQLDataSourceUtil.addDBConfigData(props, configId);
			else 
				OracleDataSourceUtil.addDBConfigData(props, configId);
			
			return configId;
		} catch (Exception e) {
			sIMFLogger.log(Level.SEVERE, "Exception occured while adding DB Config Data. Error message: " + e.getMessage());
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Updates the shared fields of an existing DBInputConfig row, then always calls the
	 * type-specific update and returns its result. If no row exists for the id, only the
	 * type-specific update runs. On an exception it returns false.
	 */
	public static boolean updateDBConfigData(Integer configId, String dbType, Hashtable<String, String> props, String configName, String configDesc, Integer automationCategory){		
		try {

			String tableName = "DBInputConfig"; 
			Table table = Table.getTable(tableName);
			SelectQuery query = new SelectQueryImpl(table);
			Criteria criteria = new Criteria(Column.getColumn(tableName, "CONFIG_ID"), configId, 0);

			query.setCriteria(criteria);

			query.addSelectColumn(Column.getColumn(null, "*"));

			DataObject dataObject = CommonUtil.getPersistence().get(query);

			if (!dataObject.isEmpty()) {

				Row r = dataObject.getFirstRow(tableName);
				
				r.set("CONFIG_NAME", configName);
				r.set("CONFIG_DESCRIPTION", configDesc);
				r.set("AUTOMATION_CATEGORY", automationCategory);
				// The server id comes from the props entry "serverID", not from a separate
				// argument, so callers must put it in props.
				r.set("SERVER_ID", props.get("serverID"));
				
				dataObject.updateRow(r);
	
				CommonUtil.getPersistence().update(dataObject);
			}
			
			if(dbType.equals("mssql"))
				return MSSQLDataSourceUtil.updateDBConfigData(configId, props);
			else 
				return OracleDataSourceUtil.updateDBConfigData(configId, props);
		} catch (Exception e) {
			sIMFLogger.log(Level.SEVERE, "Exception occured while updating DB Config Data. Error message: " + e.getMessage());
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Finds the config linked to a schedule through the first TPIntegrationScheduleMapping row. It
	 * returns null when the schedule has no mapping or the lookup fails.
	 */
	public static Integer getConfigId(Long scheduleId){
		try {
			String tableName = "TPIntegrationScheduleMapping"; 
			Table table = Table.getTable(tableName);
			SelectQuery query = new SelectQueryImpl(table);
			Criteria criteria = new Criteria(Column.getColumn(tableName, "SCHEDULE_ID"), scheduleId, 0);

			query.setCriteria(criteria);

			query.addSelectColumn(Column.getColumn(null, "*"));

			DataObject dataObject = CommonUtil.getPersistence().get(query);

			if (dataObject.isEmpty()) {
				return null;
			}

			Row r = dataObject.getFirstRow(tableName);
			Integer configId = (Integer) r.get("CONFIG_ID");
			return configId;
		} catch (Exception e) {
			sIMFLogger.log(Level.SEVERE, "Exception occured while getting the configId for scheduleId: " + scheduleId + ". Error message: " + e.getMessage());
			e.printStackTrace();
		}
		return null;

	}
	
	/**
	 * Sends the props to the helper for the given type. A null dbType throws a
	 * NullPointerException because nothing here catches it.
	 */
	public static String validateConnection(Hashtable<String, String> props, String dbType){
		if(dbType.equals("mssql"))
			return MSSQLDataSourceUtil.validateConnection(props);
		else
			return OracleDataSourceUtil.validateConnection(props);
	}
	
	/**
	 * Dispatches by type in the same way as validateConnection and returns the helper's message
	 * unchanged.
	 */
	public static String validateCustomerChosenPrimaryKeys(Hashtable<String, String> props, String dbType){
		if(dbType.equals("mssql"))
			return MSSQLDataSourceUtil.validateCustomerChosenPrimaryKeys(props);
		else
			return OracleDataSourceUtil.validateCustomerChosenPrimaryKeys(props);
	}
	
	/**
	 * Dispatches by type. For the Oracle helper the databaseName argument is whatever the caller
	 * passes, for example the SID from getColumnNameVsTypeMapping.
	 */
	public static ArrayList getColumnList(Integer serverID, String dbType, String databaseName, String tableName) {
		if(dbType.equals("mssql"))
			return MSSQLDataSourceUtil.getColumnList(serverID, databaseName, tableName);
		else
			return OracleDataSourceUtil.getColumnList(serverID, databaseName, tableName);
	}
	
	/**
	 * Reads one server's connection fields under camelCase keys, unlike the upper-case keys of
	 * getDBConfigDetails. Missing optional fields become "", and instanceNameType becomes the
	 * String "1". It returns an empty table when no server matches this type and id.
	 */
	public static Hashtable getDBServerDetails(Integer serverID, String dbType){
		
		Hashtable values = new Hashtable();
		
		try {
			Table table = Table.getTable("ThirdPartyDBDetails");
			SelectQuery query = new SelectQueryImpl(table);
			
			Criteria criteria = new Criteria(Column.getColumn("ThirdPartyDBDetails", "DB_TYPE"), dbType, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("ThirdPartyDBDetails", "SERVER_ID"), serverID, 0));

			query.setCriteria(criteria);
			query.addSelectColumn(Column.getColumn(null, "*"));
			
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			
			if (!dataObject.isEmpty()) {
				Row r = dataObject.getFirstRow("ThirdPartyDBDetails");
				
				values.put("username", r.get("USER_NAME") == null ? "" : r.get("USER_NAME"));
				values.put("password", r.get("PASSWORD") == null ? "" : r.get("PASSWORD"));
				// serverName gets no default, so a null SERVER_NAME makes Hashtable.put throw and
				// the catch returns the fields gathered so far.
				values.put("serverName", r.get("SERVER_NAME"));
				values.put("portNumber", r.get("PORT_NUMBER") == null ? "" : r.get("PORT_NUMBER"));
				values.put("domainName", r.get("DOMAIN_NAME") == null ? "" : r.get("DOMAIN_NAME"));
				values.put("authenticationType", r.get("AUTHENTICATION_TYPE") == null ? "" : r.get("AUTHENTICATION_TYPE"));
				values.put("instanceName", r.get("INSTANCE_NAME") == null ? "" : r.get("INSTANCE_NAME"));
				values.put("instanceNameType", r.get("INSTANCE_NAME_TYPE") == null ? "1" : r.get("INSTANCE_NAME_TYPE"));
			}
		} catch (Exception e) {
			sIMFLogger.log(Level.SEVERE, "Exception occured while getting DB Server Details. Error message: " + e.getMessage());
			e.printStackTrace();
		}
		
		return values;
	}
	/**
	 * Collects the layout names whose menu items list this config in EXTERNAL_DATASOURCE_LIST. It
	 * keeps the order in which the layouts are returned and drops repeats. On any failure it
	 * returns the names found so far.
	 */
	public static ArrayList getTemplatesUsingConfigId(Integer configId, String dbType) {
		ArrayList templatesUsingConfigIdList = new ArrayList();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("FcAvoidDuplicationMenuItem"));
			query.addSelectColumn(Column.getColumn("FcAvoidDuplicationMenuItem", "EXTERNAL_DATASOURCE_LIST"));
	        query.addSelectColumn(Column.getColumn("FcAvoidDuplicationMenuItem", "UNIQUE_ID"));
	        query.addSelectColumn(Column.getColumn("FcAvoidDuplicationMenuItem", "LAYOUT_FIELD_ID"));
	        Criteria crit = new Criteria(Column.getColumn("FcAvoidDuplicationMenuItem", "EXTERNAL_DATASOURCE_LIST"),null,1);        	           
			query.setCriteria(crit);
	        DataObject dataObject = CommonUtil.getPersistenceNT().get(query);
	        Iterator it = dataObject.getRows("FcAvoidDuplicationMenuItem");
	        ArrayList dataSource = new ArrayList();
	        ArrayList layoutFieldIdList = new ArrayList();
	        while(it.hasNext()){
	        	Row r = (Row)it.next();
	        	// Each stored value is a JSON object keyed by db type whose entry is a JSON array
	        	// of config ids, for example {"mssql":["4","7"]}. An id is found only when it is
	        	// stored as a string equal to configId.toString(), and the type key must match
	        	// dbType exactly, case included.
	        	JSONObject externalDataSource = new JSONObject((String) r.get("EXTERNAL_DATASOURCE_LIST"));
	        	if(!(externalDataSource.isEmpty())){
	        		// optString returns "" for a missing key, which is turned into an empty array
	        		// so that parsing never sees an empty string.
	        		dataSource = (ArrayList) (externalDataSource.optString(dbType).isEmpty() ? new JSONArray() : new JSONArray(externalDataSource.optString(dbType))).toList();
	        		if (dataSource.contains(configId.toString())) {
	        			Long layout_field_id = (Long) r.get("LAYOUT_FIELD_ID");
	        			layoutFieldIdList.add(layout_field_id);
					}
	        	}		        	
	        }
	        // Layout names are resolved in one call for all matching field ids, so it runs even
	        // when the list is empty.
	        Iterator iterator = FcLayoutUtil.getLayoutNameFromLayoutFieldId(layoutFieldIdList);
	        while(iterator.hasNext()){
	        	Row r = (Row) iterator.next();
	        	String layoutName = (String) r.get("LAYOUT_NAME");
				if(!templatesUsingConfigIdList.contains(layoutName))
				{
					templatesUsingConfigIdList.add(layoutName);
				}
	        }
		} catch (Exception e) {
			e.printStackTrace();
		}
		return templatesUsingConfigIdList;
	}
	
	/**
	 * Returns the schedule-mapping rows that use any of the given configs for this source type.
	 * For "DB", rows whose CONFIG_TYPE is null also count. It returns null on failure, so callers
	 * must check before iterating.
	 */
	public static Iterator getConfigIDsUsedInAutomation(String sourceType, ArrayList<Integer> configIdList) {
		try {
			Criteria checkConfigInUse = new Criteria(Column.getColumn("TPIntegrationScheduleMapping", "CONFIG_TYPE"), sourceType, 0);
			if(sourceType.equalsIgnoreCase("DB")){
				checkConfigInUse = checkConfigInUse.or(new Criteria(Column.getColumn("TPIntegrationScheduleMapping", "CONFIG_TYPE"), null, 0));
			}
			// The type conditions are built first and the CONFIG_ID condition is added last, so
			// the id condition applies to the combined type conditions.
			checkConfigInUse = checkConfigInUse.and(new Criteria(Column.getColumn("TPIntegrationScheduleMapping", "CONFIG_ID"), configIdList.toArray(), 8));	
			DataObject obj = CommonUtil.getPersistence().get("TPIntegrationScheduleMapping",checkConfigInUse);
			return obj.getRows("TPIntegrationScheduleMapping");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
		
	}
	
	/**
	 * Deletes a config only when no automation uses it and, if asked, no template uses it. The
	 * result carries "message" ("success" or "failed"), plus "configUsedInArray" with HTML-escaped
	 * automation names or "templatesUsingConfigId" when these block the delete. On an exception it
	 * returns whatever was put so far.
	 */
	public static JSONObject deleteConfig(Integer configId, String sourceType, boolean toCheckConfigIdUsedInTemplates){
		JSONObject resultObj = new JSONObject();
		ArrayList templatesUsingConfigId = new ArrayList();
		try {
			if (toCheckConfigIdUsedInTemplates) {
				// The template check runs with the source type as passed in, before it is
				// normalized below, because the template JSON is keyed by the db type.
				templatesUsingConfigId = DBDataSourceUtil.getTemplatesUsingConfigId(configId, sourceType);
				if (templatesUsingConfigId.size() > 0) {
					resultObj.put("templatesUsingConfigId", templatesUsingConfigId);
				}	
			}
			// Both database types share the "DB" prefix. For example, "mssql" gives the table
			// "DBInputConfig", while any other type such as "X" gives "XInputConfig".
			if(sourceType.equalsIgnoreCase("MSSQL") || sourceType.equalsIgnoreCase("ORACLE")) {
				sourceType = "DB";
			}
			String tableName = sourceType + "InputConfig";
			/*  Check if the config set is set in any other Automations , delete all mappings and config only if the config set not used in any other automation */ 
			ArrayList<Integer> configIdList = new ArrayList<Integer>();
			configIdList.add(configId);
			// A null result from the lookup makes hasNext throw, and that ends in the catch with
			// an empty result.
			Iterator it = getConfigIDsUsedInAutomation(sourceType, configIdList);
			if(it.hasNext()){
				JSONArray configUsedInArray = new JSONArray();
				while(it.hasNext()){
					Row r = (Row) it.next();
					configUsedInArray.put(EscapeUtil.htmlEscape(ScheduledMgmtUtil.getAutomationName((Long) r.get("SCHEDULE_ID"))));
				}
				resultObj.put("message","failed");
				resultObj.put("configUsedInArray", configUsedInArray);
			}
			else{
				// When the template check was skipped, the list stays empty and the delete goes
				// ahead.
				if(templatesUsingConfigId.size() == 0){	
					Criteria crit = new Criteria(Column.getColumn(tableName, "CONFIG_ID"), (Object)configId, 0);			
					CommonUtil.getPersistence().delete(crit);			
					resultObj.put("message","success");
				}else {
					resultObj.put("message","failed");					
				}	
			}
		} catch (Exception e) {
			sIMFLogger.log(Level.SEVERE, "Exception occured while deleting config. Error message: " + e.getMessage());
			e.printStackTrace();
		}

		return resultObj;
	}
	
	/**
	 * Returns true when a config with the same name and db type already exists. On edit it also
	 * filters on CONFIG_ID with operator 1 against the given id. A query failure returns false,
	 * which reads as "no duplicate".
	 */
	public static boolean duplicateConfigName(String configName, String dbType, Integer configId, String action){
		try {
			String tableName = "DBInputConfig"; 
			Table table = Table.getTable(tableName);
			SelectQuery query = new SelectQueryImpl(table);
			Criteria criteria = new Criteria(Column.getColumn(tableName, "CONFIG_NAME"), configName, 0);
			if(action.equalsIgnoreCase("edit")){
				criteria = criteria.and(new Criteria(Column.getColumn(tableName, "CONFIG_ID"), configId, 1));
			}
			criteria = criteria.and(new Criteria(Column.getColumn(tableName, "DB_TYPE"), dbType, 0));
			query.setCriteria(criteria);
			query.addSelectColumn(Column.getColumn(null, "*"));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			
			if (dataObject.isEmpty()) {
				return false;
			} else
				return true;
		} catch (Exception e) {
			sIMFLogger.log(Level.SEVERE, "Exception occured while checking duplicate config name. Error message: " + e.getMessage());
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Lists the servers of one db type as value/label pairs made of SERVER_ID and
	 * SERVER_IDENTIFIER. Only DataAccessException is caught, so other runtime errors reach the
	 * caller.
	 */
	public static JSONArray getDBServerList(String dbType){
		
		JSONArray serverList = new JSONArray();

		try {
			DataObject dataObject = CommonUtil.getPersistence().get("ThirdPartyDBDetails",
					new Criteria(new Column("ThirdPartyDBDetails", "DB_TYPE"), (Object) dbType, 0));
			if (!dataObject.isEmpty()) {
				String serverIdentifier = "";
				Integer serverID = 0;

				Iterator<Object> iterator = dataObject.getRows("ThirdPartyDBDetails");
				while (iterator.hasNext()) {

					Row r = (Row) iterator.next();

					JSONObject server = new JSONObject();
					serverIdentifier = (String) r.get("SERVER_IDENTIFIER");
		
					serverID = (Integer) (r.get("SERVER_ID"));
					server.put("value", serverID);
					server.put("label", serverIdentifier);

					serverList.put(server);
				}
			}
		} catch (DataAccessException e) {
			e.printStackTrace();
		}
		return serverList;
	}
	
	/**
	 * Returns a JSON object with two arrays of attribute names, under "11" and "12". Stored
	 * attributes with OBJECT_ID 0 are sorted by LDAP_NAME, and custom attributes are added after
	 * them.
	 */
	public static JSONObject getLdapAttrList(){
		JSONObject ldapAttributesList = new JSONObject();
		JSONArray userLDAPlist = new JSONArray();
		JSONArray groupLDAPlist = new JSONArray();
		
		SelectQuery sQuery = new SelectQueryImpl(Table.getTable("ADSMIntegrationLDAPAttribs"));	
		Criteria criteria = new Criteria(Column.getColumn("ADSMIntegrationLDAPAttribs", "LDAP_NAME"), null, 1);
		criteria = criteria.and(new Criteria(Column.getColumn("ADSMIntegrationLDAPAttribs", "OBJECT_ID"), 0, 0));	
		sQuery.setCriteria(criteria);
		sQuery.addSelectColumn(Column.getColumn(null, "*"));
		SortColumn sort = new SortColumn(Column.getColumn("ADSMIntegrationLDAPAttribs", "LDAP_NAME"), true); 
		sQuery.addSortColumn(sort);
		DataObject dataObject = null;		
		
		try {
			dataObject = DataAccess.get(sQuery);
			
			if(!dataObject.isEmpty()){
		
				Iterator<Object> lDAPRowsIterator = dataObject.getRows("ADSMIntegrationLDAPAttribs");
				while(lDAPRowsIterator.hasNext()) {
					Row row = (Row) lDAPRowsIterator.next();
					String ldapName = (String)row.get("LDAP_NAME");
					Integer catergory = (Integer)row.get("AUTOMATION_CATEGORY");
					// Rows with any other category are skipped. A null AUTOMATION_CATEGORY throws
					// while unboxing, and that exception is not caught by the DataAccessException
					// handler.
					if(catergory ==11){
						userLDAPlist.put(ldapName);
					}
					else if(catergory ==12){
						groupLDAPlist.put(ldapName);
					}
				}	
			}
			
		} catch (DataAccessException e) {
			sIMFLogger.log(Level.SEVERE, "Exception occured while getting LDAP Attributes list. Error message: " + e.getMessage());
			e.printStackTrace();
		}
		
		// Custom attributes are added after the sorted rows and in the list's own order, so the
		// arrays are not fully sorted.
		ArrayList<Properties> customAttributes = CustomAttribUtil.getFieldList();
		for (Properties prop : customAttributes) {
		
			// A single-valued custom attribute whose MGMT_ACTIONS text contains both kinds of
			// action lands in both arrays. The match is by substring, and a missing DATA_TYPE,
			// MGMT_ACTIONS or LDAP_NAME throws.
			if(!((prop.get("DATA_TYPE").toString()).equalsIgnoreCase("MULTIVALUE")) && 
					((prop.get("MGMT_ACTIONS").toString().contains("userCreation") || ((prop.get("MGMT_ACTIONS").toString().contains("userModification"))))))
			{
				userLDAPlist.put(prop.get("LDAP_NAME").toString());
			}
			if(!((prop.get("DATA_TYPE").toString()).equalsIgnoreCase("MULTIVALUE")) && 
					((prop.get("MGMT_ACTIONS").toString().contains("groupCreation")|| ((prop.get("MGMT_ACTIONS").toString().contains("groupModification")))))){
				groupLDAPlist.put(prop.get("LDAP_NAME").toString());
			}
		}
		
		ldapAttributesList.put("11", userLDAPlist);
		ldapAttributesList.put("12", groupLDAPlist);
		
		return ldapAttributesList;
	}
	
	/**
	 * Builds one SQL condition as a string from a filter code, a column and a value, with syntax
	 * chosen per db type. Relative dates use the server clock at call time. Codes with no case
	 * here, for example 14 or 22, return "". Only case 19 catches a bad number; in cases 26 (for
	 * non-date values), 27, 35 and 48 a non-integer value throws NumberFormatException to the
	 * caller.
	 */
	public static String getProcessedWhereCriteria(String columnName, String columnValue, int matchCriteria, String dbType){
		String whereCriteria = "";
		columnName = columnName.toLowerCase();
		// After this step, case 1 with column "Name" and value " D'Arcy " yields "name =
		// 'D''Arcy'". The column name itself is inserted as given, lower-cased.
		columnValue = columnValue.trim().replaceAll("'", "''"); // escape characters. Example user's surname D'Arcy 
		
		Calendar calendar = Calendar.getInstance();
		// Calendar.MONTH counts from 0, so March gives 2 and the +1 makes "3" to match the 1-based
		// month of the SQL MONTH() function.
		String currentMonth = String.valueOf(calendar.get(Calendar.MONTH)+1);
		// The "MMM" abbreviation uses the JVM default locale, and the Oracle-style branch of case
		// 15 compares it to to_char output with 'Mon'.
		String currentMonthName = new SimpleDateFormat("MMM").format(calendar.getTime());
		String currentDayOfMonth = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
		String currentYear = String.valueOf(calendar.get(Calendar.YEAR));
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		DateFormat dft = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		switch(matchCriteria){
		
		case 1:		// equals
			whereCriteria = columnName + " = " + "'" + columnValue + "'";
			break;
		
		case 2:		// contains, ignoring case
			whereCriteria = "lower(" + columnName + ") LIKE " + "'%" + columnValue.toLowerCase() + "%'";
			break;
			
		case 3:		// not equals
			whereCriteria = columnName + " != " + "'" + columnValue + "'";
			break;
		// For mssql an empty string counts as null as well, so both forms are matched.
		case 4:{		// is null
			if(dbType.equals("mssql")){
				whereCriteria = columnName + " is NULL OR " +columnName +" = ''" ;
			}else{
				whereCriteria = columnName + " is NULL";
			}
			break;
		}
		case 5:{		// is not null
			if(dbType.equals("mssql")){
				whereCriteria = columnName + " is NOT NULL AND " +columnName +" != ''" ;
			}else{
				whereCriteria = columnName + " is NOT NULL";
			}
			break;
		}
		case 6:		// starts with
			whereCriteria = "lower(" + columnName + ") LIKE " + "'" + columnValue.toLowerCase() + "%'";
			break;
		
		case 7:		// ends with
			whereCriteria = "lower(" + columnName + ") LIKE " + "'%" + columnValue.toLowerCase() + "'";
			break;
		
		case 8:		// contains
			whereCriteria = "lower(" + columnName + ") LIKE " + "'%" + columnValue.toLowerCase() + "%'";
			break;
		
		case 9:		// does not contain
			whereCriteria = "lower(" + columnName + ") NOT LIKE " + "'%" + columnValue.toLowerCase() + "%'";
			break;

		case 10:{		// before
			// Only slash-separated values pass isValidDateFormat. Other values are compared as
			// quoted literals, for example "col < 'abc'".
			if(isValidDateFormat(columnValue)){
				if(dbType.equals("mssql")){
					whereCriteria = columnName + " < convert(datetime, '" + columnValue + "', 111)";
				}else{
					whereCriteria = columnName + " < to_date('"+columnValue+"','YYYY-MM-DD')";
				}
			}else{
				whereCriteria = columnName + " < " + "'" + columnValue + "'";
			}
			break;
		}

		case 11:		// on or before
			if(isValidDateFormat(columnValue)){
				if(dbType.equals("mssql")){
					whereCriteria = columnName + " <= convert(datetime, '" + columnValue + "', 111)";
				}else{
					whereCriteria = columnName + " <= to_date('"+columnValue+"','YYYY-MM-DD')";
				}
			}else{
				whereCriteria = columnName + " <= " + "'" + columnValue + "'";
			}
			break;

		case 12:		// after
			if(isValidDateFormat(columnValue)){
				if(dbType.equals("mssql")){
					whereCriteria = columnName + " > convert(datetime, '" + columnValue + "', 111)";
				}else{
					whereCriteria = columnName + " > to_date('"+columnValue+"','YYYY-MM-DD')";
				}
			}else{
				whereCriteria = columnName + " > " + "'" + columnValue + "'";
			}
			break;

		case 13:		// on or after
			if(isValidDateFormat(columnValue)){
				if(dbType.equals("mssql")){
					whereCriteria = columnName + " >= convert(datetime, '" + columnValue + "', 111)";
				}else{
					whereCriteria = columnName + " >= to_date('"+columnValue+"','YYYY-MM-DD')";
				}
			}else{
				whereCriteria = columnName + " >= " + "'" + columnValue + "'";
			}
			break;
			
		case 15:		// this month
			if(dbType.equals("mssql")){
				whereCriteria = "MONTH(" + columnName + ") = " + "'" + currentMonth + "' AND YEAR(" + columnName + ") = " + "'" + currentYear + "'";
			}else{
				whereCriteria = "to_char(" + columnName + ",'Mon-YYYY')" + " = " + "'" + currentMonthName + "-" + currentYear + "'";
			}
			break;
			
		case 16:		// this week
			Calendar current = (Calendar) calendar.clone();
			// Steps back to the first day of the week in the default locale. For example, with
			// Sunday (1) as the first day and a Wednesday (4), (4 - 1 + 7) % 7 = 3 days back
			// reaches Sunday, and adding 6 below reaches Saturday. The +7 keeps the value
			// non-negative when the first day is later in the week than today.
			current.add(Calendar.DATE, -((current.get(Calendar.DAY_OF_WEEK) - current.getFirstDayOfWeek() + 7) % 7));
			String startDate = df.format(current.getTime());
			current.add(Calendar.DATE, 6);
			String endDate = df.format(current.getTime());
			if(dbType.equals("mssql")){
				whereCriteria = columnName + " BETWEEN convert(datetime, '" + startDate + "', 111) AND convert(datetime, '" + endDate + "', 111)";
			}else{
				whereCriteria = columnName + " BETWEEN to_date('"+startDate+"','YYYY-MM-DD') and to_date('"+endDate+"','YYYY-MM-DD')";
			}
			break;
		case 17:		// last week
			if(dbType.equals("mssql")){
				// The mssql range runs from seven days ago up to one day ahead of the current
				// time. The other branch keeps only values after current_date minus 7.
				whereCriteria = columnName + " BETWEEN DATEADD(DAY, -7, GETDATE()) AND DATEADD(DAY, 1, GETDATE())";
			}else{
				whereCriteria = columnName + " > current_date - 7";
			}
			break;
		
		case 18:		// last month
			if(dbType.equals("mssql")){
				whereCriteria = columnName + " BETWEEN DATEADD(DAY, -30, GETDATE()) AND DATEADD(DAY, 1, GETDATE())";
			}else{
				whereCriteria = columnName + " > current_date - 30";
			}
			break;
		case 19:		// last N days
			{
				// An unparsable N is logged and leaves whereCriteria as "", so no condition is
				// produced.
				int n=0;
				try{
					n = Integer.parseInt(columnValue);
					if(dbType.equals("mssql")){
						whereCriteria = columnName + " BETWEEN DATEADD(DAY, -" + n + ", GETDATE()) AND DATEADD(DAY, 1, GETDATE())";
					}else{
						whereCriteria = columnName + " > current_date - " + n;
					}
				}
				catch (Exception e) {
					System.out.println("Error while Processing Last_N_Days Filter : " + e.getMessage());
					sIMFLogger.log(Level.SEVERE, "Error while Processing Last_N_Days Filter : " + e.getMessage());
				}
			}
			break;
		case 20:		// today
			Calendar current_11 = (Calendar) calendar.clone();
			String today = df.format(current_11.getTime());
			current_11.add(Calendar.DATE, 1);
			String nextDay = df.format(current_11.getTime());
			if(dbType.equals("mssql")){
				// For mssql, today is matched as the half-open range from today's date up to but
				// excluding tomorrow's date. The other branch compares for equality with today's
				// date at midnight.
				whereCriteria = columnName + " >= convert(datetime, '" + today + "', 120) AND " + columnName + " < convert(datetime, '" + nextDay + "', 111)";
			}else{
				whereCriteria = columnName + " =  to_date('"+today+"','YYYY-MM-DD')";
			}
			break;
		case 21:		// yesterday
			Calendar current_12 = (Calendar) calendar.clone();
			current_12.add(Calendar.DATE, -1);
			String yesterday = df.format(current_12.getTime());
			if(dbType.equals("mssql")){
				whereCriteria = columnName + " = convert(datetime, '" + yesterday + "', 111)";
			}else{
				whereCriteria = columnName + " =  to_date('"+yesterday+"','YYYY-MM-DD')";
			}
			break;
		case 26:		// on a date; a value that is no date falls through to the next case
			if(isValidDateFormat(columnValue)){
				if(dbType.equals("mssql")){
					whereCriteria = columnName + " = convert(datetime, '" + columnValue + "', 111)";
				}else{
					whereCriteria = columnName +" =  to_date('"+columnValue+"','YYYY-MM-DD')";
				}
				break;
			}
		case 27:		// No. of days before
			Calendar current_14 = (Calendar) calendar.clone();
			// The value must be a whole number of days. For example, "10" gives the date ten days
			// before today, and the clause keeps values earlier than that date.
			int numberOfDays = Integer.parseInt(columnValue);
			current_14.add(Calendar.DATE, -numberOfDays);
			String targetDate = df.format(current_14.getTime());
			if(dbType.equals("mssql")){
				whereCriteria = columnName + "< convert(datetime, '" + targetDate + "', 111)";
			}else{
				whereCriteria = columnName + "< to_date('"+targetDate+"','YYYY-MM-DD')";
			}
			break;
		case 28:		// before a specific date
			// Cases 28 and 29 send the value straight into the date conversion without the
			// isValidDateFormat check used by cases 10 to 13.
			if(dbType.equals("mssql")){
				whereCriteria = columnName + "< convert(datetime, '" + columnValue + "', 111)";
			}else{
				whereCriteria = columnName + "< to_date('"+columnValue+"','YYYY-MM-DD')";
			}
			break;
		case 29:		// after a specific date
			if(dbType.equals("mssql")){
				whereCriteria = columnName + "> convert(datetime, '" + columnValue + "', 111)";
			}else{
				whereCriteria = columnName + "> to_date('"+columnValue+"','YYYY-MM-DD')";
			}
			break;
		case 34:		// next month
		{
			Calendar current_2 = (Calendar) calendar.clone();
			// Calendar.add rolls the year over, so in December the target is January of the next
			// year for both branches.
			current_2.add(Calendar.MONTH, 1);
			String targetMonth = String.valueOf(current_2.get(Calendar.MONTH)+1);
			String targetMonthName = new SimpleDateFormat("MMM").format(current_2.getTime());
			String targetYear = String.valueOf(current_2.get(Calendar.YEAR));
			if(dbType.equals("mssql")){
				whereCriteria = "MONTH(" + columnName + ") = " + "'" + targetMonth + "' AND YEAR(" + columnName + ") = " + "'" + targetYear + "'";
			}else{
				whereCriteria = "to_char(" + columnName + ",'Mon-YYYY')" + " = " + "'" + targetMonthName + "-" + targetYear + "'";
			}
			break;
		}
		case 35:		// next N days
			Calendar current_15 = (Calendar) calendar.clone();
			String startDate_15 = dft.format(current_15.getTime());
			// One extra day is added to N, so "5" sets the end date six days ahead. The range
			// starts at the current date and time and ends at midnight of that end date.
			int numberOfDays_15 = Integer.parseInt(columnValue) + 1;
			current_15.add(Calendar.DATE, numberOfDays_15);
			String endDate_15 = df.format(current_15.getTime());
			if(dbType.equals("mssql")){
				whereCriteria = columnName + " BETWEEN convert(datetime, '" + startDate_15 + "', 120) AND convert(datetime, '" + endDate_15 + "', 111)";
			}else{
				whereCriteria = columnName + " BETWEEN to_date('"+startDate_15+"','YYYY-MM-DD HH24:MI:SS') and to_date('"+endDate_15+"','YYYY-MM-DD')";
			}
			break;
		case 48:		// exactly N days from today
			Calendar current_18 = (Calendar) calendar.clone();
			// A negative N moves the target date into the past. For example, "-2" matches the date
			// two days ago.
			int numberOfDays_18 = Integer.parseInt(columnValue);
			current_18.add(Calendar.DATE, numberOfDays_18);
			String targetDate_18 = df.format(current_18.getTime());
			if(dbType.equals("mssql")){
				whereCriteria = columnName + "= convert(datetime, '" + targetDate_18 + "', 111)";
			}else{
				whereCriteria = columnName + "= to_date('"+targetDate_18+"','YYYY-MM-DD')";
			}
			break;
		}
		// Every call writes the clause to standard output and to the log at INFO, including the
		// empty result for unknown codes.
		System.out.println("Generated where criteria for one of the advanced filters:  " + whereCriteria);
		sIMFLogger.log(Level.INFO, "Generated where criteria for one of the advanced filters: " + whereCriteria);
		return whereCriteria;
	}
	
	/**
	 * Matches four digits, a slash, one or two digits, a slash and one or two digits, with nothing
	 * before or after. Hyphenated values do not pass, and a null value throws.
	 */
	private static boolean isValidDateFormat(String value){

		 String requiredDateFormat = "^\\d{4}/\\d{1,2}/\\d{1,2}$";
		 return (value.matches(requiredDateFormat));
	}
	
	/**
	 * Accepts an optional sign, digits and an optional fractional part. "-12.5" and "+3" pass,
	 * while "1e3", ".5" and "" fail. A null input throws.
	 */
	public static boolean isNumeric(String inputData) {
		
	    return inputData.matches("[-+]?\\d+(\\.\\d+)?");
	}
	
	/**
	 * Finds the config's server, database and table, then asks the type-specific helper for each
	 * column's type. A config with no details, and so no DB_TYPE, returns an empty JSON object.
	 */
	public static JSONObject getColumnNameVsTypeMapping(int configId){
		Hashtable configDetails = getConfigDetails(configId);
		JSONObject nameVsTypeMap = new JSONObject();
		
		String dbType = (String) configDetails.get("DB_TYPE");
		String databaseName = "";
		String tableName = "";
		Integer serverID = -1;
		
		if(dbType != null){
			if(dbType.equals("mssql")){
				// The database name comes from DATABASE_NAME for mssql, while the Oracle branch
				// uses SID. Both keys come from the type-specific details merged by
				// getConfigDetails.
				serverID = (Integer) configDetails.get("SERVER_ID");
				databaseName = (String) configDetails.get("DATABASE_NAME");
				tableName = (String) configDetails.get("INPUT_TABLE_NAME");		
				nameVsTypeMap = MSSQLDataSourceUtil.getColumnNameVsTypeMapping(serverID, databaseName, tableName);
			}else{
				serverID = (Integer) configDetails.get("SERVER_ID");
				databaseName = (String) configDetails.get("SID");
				tableName = (String) configDetails.get("INPUT_TABLE_NAME");		
				nameVsTypeMap = OracleDataSourceUtil.getColumnNameVsTypeMapping(serverID, databaseName, tableName);
			}
		}
		
		return nameVsTypeMap;
	}
	
	/**
	 * Removes every mapping row whose GENERIC_COLUMN equals the given attribute name, in each of
	 * the listed mapping tables in turn. The loop runs inside one try, so a failure on one table
	 * skips the tables after it.
	 */
	public static void deleteCustomAttribMappings(String ldapName){
		try {
			List tableList = Arrays.asList("TPIntegrationAttrMapping","WorkdayIntegAttrMapping","ZohoIntegAttrMapping",
					"UltiproIntegAttrMapping","BambooHRIntegAttrMapping");
			for (int index = 0; index < tableList.size() ; index++) {
				String tableName = (String) tableList.get(index);
				Criteria c = new Criteria(Column.getColumn(tableName,"GENERIC_COLUMN"),ldapName, 0);
				DataAccess.delete(c);
			}
		} catch (Exception e) {
			sIMFLogger.log(Level.SEVERE, "Exception occured while deleting Custom Attributes Mappings. Error message: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Removes a database server and its configs only when none of those configs is tied to an
	 * automation. Otherwise it reports each config with its automation names under
	 * "confilctConfigs" as a JSON string. The response always carries "status" and a localized
	 * "statusMessage".
	 */
	public static JSONObject deleteSQLDetails(Integer serverID, String dbType,AdventNetResourceBundle rb){

		JSONObject responseObj = new JSONObject();
		String status = "error";
		String message = "admp.workflow.requestor.configurations_error_occurred";
		try{
			JSONObject confilctConfigs = new JSONObject();
			String sourceType = "DB";
			String tableName  = sourceType+"InputConfig";
			String join_key   = "CONFIG_ID";
			String scheMappingTable = "TPIntegrationScheduleMapping";
			
			SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
			Join join = new Join(new Table(tableName), new  Table(scheMappingTable), new String[] { join_key }, new String[] { join_key }, 2);
			query.addJoin(join);
			join = new Join(new Table(scheMappingTable), new  Table("ADSMAUTOMATION"), new String[] { "SCHEDULE_ID" }, new String[] { "SCHEDULE_ID" }, 2);
			query.addJoin(join);
			query.addSelectColumn(Column.getColumn(null, "*"));
			Criteria crit = new Criteria(new Column(tableName, "SERVER_ID"), serverID, 0);
			crit = crit.and(new Criteria(new Column(tableName, "DB_TYPE"), (Object)dbType, 0));
			query.setCriteria(crit);
			
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			
			// Each DBInputConfig row returned by the joined query becomes one key, and its
			// automation names are gathered through the schedule-mapping rows linked to it. Two
			// configs with the same name share one key, and the later one overwrites the earlier.
			Iterator<?> inputConfigItr = dataObject.getRows("DBInputConfig");
			while(inputConfigItr.hasNext()){
				Row dBInputConfigRow = (Row) inputConfigItr.next();

				Iterator<?> tpIntegrationScheduleMappingItr = dataObject.getRows("TPIntegrationScheduleMapping", dBInputConfigRow);
				String configName = (String) dBInputConfigRow.get("CONFIG_NAME");
				JSONArray automationList = new JSONArray() ;
				while(tpIntegrationScheduleMappingItr.hasNext()){
					Row tpIntegrationScheduleMappingRow = (Row) tpIntegrationScheduleMappingItr.next();

					Row aDSMAutomationRow = (Row) dataObject.getRow("ADSMAUTOMATION", tpIntegrationScheduleMappingRow);
					automationList.put(aDSMAutomationRow.get("AUTOMATION_NAME"));
				}
				confilctConfigs.put(configName,automationList);
			}

			// Configs are deleted before the server row. Both deletes filter on SERVER_ID and
			// DB_TYPE.
			if(confilctConfigs.isEmpty()){
				crit = new Criteria(Column.getColumn("DBInputConfig", "SERVER_ID"), serverID, 0);
				crit = crit.and(new Criteria(new Column("DBInputConfig", "DB_TYPE"), (Object)dbType, 0));
				CommonUtil.getPersistence().delete(crit);

				crit = new Criteria(Column.getColumn("ThirdPartyDBDetails", "SERVER_ID"), serverID, 0);
				crit = crit.and(new Criteria(new Column("ThirdPartyDBDetails", "DB_TYPE"), (Object)dbType, 0));
				CommonUtil.getPersistence().delete(crit);
				status = "success";
				message = rb.getString("admp.admin.ms_sql_server.delete_server_success");
			} else{
				// Joins the blocking config names with ", ", so configs A and B give "A, B" in the
				// formatted message.
				Iterator<String> configItr = confilctConfigs.keys();
				String configs = configItr.next();
				while(configItr.hasNext()){
					configs = configs + ", " + configItr.next();
				}
				message = MessageFormat.format(rb.getString("admp.admin.ms_sql_server.delete_server_cofig_in_automation"),configs);
				responseObj.put("confilctConfigs", confilctConfigs.toString());
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		responseObj.put("status",status);
		responseObj.put("statusMessage",rb.getString(message));
		return responseObj;
	}

	/**
	 * Sets SERVER_IDENTIFIER on the first server row with this id and type. The status is
	 * "success" whenever no exception occurs, including when no row matched and nothing changed.
	 */
	public static JSONObject updateServerIdentifier(Integer serverID, String dbType,String serverIdentifier,AdventNetResourceBundle rb){
		JSONObject responseObj = new JSONObject();
		String status = "error";
		String message = "admp.workflow.requestor.configurations_error_occurred";
		try{
			String tableName = "ThirdPartyDBDetails";
			SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
			query.addSelectColumn(Column.getColumn(null, "*"));
			Criteria crit = new Criteria(new Column(tableName, "SERVER_ID"), serverID, 0);
			crit = crit.and(new Criteria(new Column(tableName, "DB_TYPE"), (Object)dbType, 0));
			query.setCriteria(crit);
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			
			if (!dataObject.isEmpty()) {
				Row r = dataObject.getFirstRow(tableName);
				r.set("SERVER_IDENTIFIER", serverIdentifier);
				dataObject.updateRow(r);
				
			}
			CommonUtil.getPersistence().update(dataObject);
			
			status = "success";
			message = "admp.admin.ms_sql_server.update_sql_server_identifier_success";
		}catch (Exception e) {
			e.printStackTrace();
		}
		responseObj.put("status",status);
		responseObj.put("statusMessage",rb.getString(message));
		return responseObj;
	}
}
