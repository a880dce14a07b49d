/*
 * Collects one domain controller's results from a multi-DC AD sync into a dedicated table and
 * hands them to MultiDCSyncImpl. initialize(domainName, objectList, ...) resolves the domain ID,
 * sync type, object class and base table. createMultiDCTable or setMultiDCTableName then fixes the
 * table name. initialize(objectType, ...) builds MultiDCSyncImpl from that table and the
 * RESULT_REGISTER_ID supplied through setOtherProperties. addRow feeds rows, and waitForCompletion
 * runs handleChanges. Setup and completion failures are logged and rethrown as RuntimeException.
 */
package com.calvodex.ads.fw.onpremise.adsync;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.adsync.ADSyncInterface;
import com.calvodex.ads.fw.common.adsync.util.ADSyncUtil;
import com.calvodex.ads.fw.common.domain.ADSDomainHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.onpremise.adsync.dbhandler.ADSyncMultiDCResultProcessor;
import com.calvodex.ads.fw.onpremise.adsync.dbhandler.MultiDCSyncImpl;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class OnPremMultiDCListener  implements ADSyncInterface{
	
	protected static Logger logger = Logger.getLogger(OnPremMultiDCListener.class.getName());
	
	protected String domainName = null;
	protected Long domainId = null;
	protected String baseTableName = null;
	protected String syncType = null;
	protected String objectType = null;
	protected Hashtable otherPropertiesHash = null;
	protected ArrayList adAttributeList = null;
	protected boolean isFullSync = false;
	protected boolean isCompleted = false;
	protected MultiDCSyncImpl adsync = null;
	private String tableName = null;
	
	@Override
	public void addRow(Properties prop){
		JSONObject property = ADSyncUtil.getJSON(prop);
		adsync.addToTempTable(ADSyncUtil.getGuid(prop,"objectGUID").toString(),property, prop.containsKey("isDeleted"));
	}

	public String getTableName() {
		return tableName;
	}

	public void setOtherProperties(Hashtable otherPropertiesHash) {
		this.otherPropertiesHash = otherPropertiesHash;
	}

	/**
	 * Only the first call creates a table. Later calls return the cached name whatever dcName is
	 * passed. Needs domainId and objectType from initialize.
	 */
	public String createMultiDCTable(String dcName) {
		try{
			if(tableName == null){
				DataObject dataObject = CommonUtil.getPersistence().get(ADSDomainHandler.tableDCName, new Criteria(new Column(ADSDomainHandler.tableDCName, "DOMAIN_CONTROLLER_NAME"), dcName, 0));
				Row row = dataObject.getFirstRow(ADSDomainHandler.tableDCName);
				Long dcID = (Long) row.get("DOMAIN_CONTROLLER_ID");
				// For example, objectType user, domain 3 and controller 7 give a name like
				// MULTI_DC_user_3_7_5120934.
				tableName = "MULTI_DC_"+objectType+"_" + domainId +"_"+dcID+"_" +Math.abs(new Random().nextLong());
				Hashtable hash = getCreateTableColumns();
				if(MetaDataUtil.getTableDefinitionByName(tableName) != null){
					DataAccess.dropTable(tableName);
				}
				ADSyncMultiDCResultProcessor.createMDCTempTable(tableName, hash);
			}
			}catch(Exception e){
				logger.log(Level.SEVERE,"Exception has occured during initiation of listener class ",e);
				throw new RuntimeException(e);
		}
		return tableName;
	}

	/**
	 * Maps each attribute table name to the column names of attributes flagged SYNC_IN_MULTI_DC.
	 * The result is passed to createMDCTempTable.
	 */
	protected Hashtable getCreateTableColumns() {
		Hashtable hash = new Hashtable();
		ArrayList attributeList = new ArrayList();
		try {
			ArrayList attrList = ADSyncUtil.getAttributeListFromObjectType(syncType);
			ArrayList list = ADSyncUtil.getAttributesDetailsFromDB(objectType, attrList);
			ArrayList<String> columns = new ArrayList<>();
			for (Object o : list)
			{
				Properties prop = (Properties) o;
				String columnName = (String) prop.get("ATTRIB_COLUMN_NAME");
				Boolean isMultiSync = (Boolean) prop.get("SYNC_IN_MULTI_DC");
				// Columns are deduplicated across all tables. A column name found in two tables is
				// kept only for the first attribute that carries it, so the second table never
				// lists it.
				if(!columns.contains(columnName) && isMultiSync)
				{
					columns.add(columnName);
					attributeList.add(prop);
				}
			}
		}catch(Exception e){
			logger.log(Level.SEVERE,"Exception has occured during initiation of listener class ",e);
			throw new RuntimeException(e);
		}
		
		
		ArrayList tableNames = ADSyncUtil.getTableNamesFromAttrList(attributeList);
		

		for (Object name : tableNames) {
			String table = (String) name;
			ArrayList attributes = new ArrayList();
			ArrayList columns = new ArrayList();
			for (Object object : attributeList) {
				Properties p = (Properties) object;
				Boolean isMultiSyncAttr = (Boolean) p.get("SYNC_IN_MULTI_DC");
				String columnName = p.getProperty("ATTRIB_COLUMN_NAME");
				String tbName = p.getProperty("TABLE_NAME");
				if(isMultiSyncAttr && tbName.equalsIgnoreCase(table))
				{
					columns.add(columnName);
					attributes.add(p);
				}
			}
			
			// A list such as [OBJECT_GUID, NAME, UNIQUE_ID] for ADSADUserGeneralDetails becomes
			// [UNIQUE_ID, NAME]. Other tables end up with no UNIQUE_ID at all.
			columns.remove("UNIQUE_ID");
			columns.remove("OBJECT_GUID");
			if(table.equalsIgnoreCase("ADSADUserGeneralDetails") || table.equalsIgnoreCase("ADSADComputerGeneralDetails")) {
				columns.add(0,"UNIQUE_ID");
			}
			hash.put(table,columns);
		}
		return hash;
	}

	@Override
	public void setSyncType(String syncType) {
		
	}

	/**
	 * Sets no state and returns the search string unchanged.
	 */
	public String initialize(String type, boolean isFullSync, String searchString) throws Exception{
		return searchString;
		
	}
	
	@Override
	public String initialize(String objectType, boolean isFullSync, String searchString, ArrayList objectAttrib, String baseDN) {
		try{
			// tableName must already be set by createMultiDCTable or setMultiDCTableName.
			// RESULT_REGISTER_ID must be present in the hash from setOtherProperties, or the call
			// fails and is rethrown.
			adsync = new MultiDCSyncImpl(tableName, objectType, domainId, Long.parseLong(otherPropertiesHash.get("RESULT_REGISTER_ID").toString()));
			return searchString;
		}
		catch(Exception e){
			logger.log(Level.SEVERE,"Exception has occured during initiation of listener class ",e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public void initialize(String domainName, ArrayList objectList, boolean updateBaseTable) {
		
		this.domainName = domainName;
		getDomainId();
		// Only the first entry of objectList is used. An empty list throws here, outside the try
		// block, so the exception escapes without being wrapped.
		syncType = (String) objectList.get(0);
		try{
			getObjectClass();
		}
		catch(Exception e){
			logger.log(Level.SEVERE,"Exception has occured during initiation of listener class ",e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * When no ADSADSyncObjects row matches, objectType and baseTableName keep their previous
	 * values, which are null on a fresh listener.
	 */
	protected void getObjectClass() throws DataAccessException {
		Criteria criteria = new Criteria(Column.getColumn("ADSADSyncObjects", "OBJECT_TYPE"), syncType, 0);
		DataObject dataObject = CommonUtil.getPersistence().get("ADSADSyncObjects", criteria);
		if (!dataObject.isEmpty()) {
			Row row = dataObject.getFirstRow("ADSADSyncObjects");
			objectType = (String) row.get("OBJECT_CLASS");
			dataObject = CommonUtil.getPersistence().get("ADSADObjects", new Criteria(Column.getColumn("ADSADObjects", "OBJECT_CLASS"), objectType, 0));
			row = dataObject.getFirstRow("ADSADObjects");
			baseTableName = (String) row.get("BASE_TABLE_NAME");
		}
	}

	public void getDomainId() {
		try {
			DataObject dataObject = CommonUtil.getPersistence().get(ADSDomainHandler.tableName, new Criteria(new Column(ADSDomainHandler.tableName, "DOMAIN_NAME"), domainName, 0));
			Row row = dataObject.getFirstRow(ADSDomainHandler.tableName);
			domainId = (Long) row.get("DOMAIN_ID");
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception has occured during initiation of listener class ", e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public boolean waitForCompletion(String type) {
		// Returns true whenever handleChanges does not throw. A failure escapes as
		// RuntimeException instead of returning false.
		waitForCompletion();
		return true;
	}

	@Override
	public void waitForCompletion() {
		try {
			adsync.handleChanges();
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception has occured during initiation of listener class ", e);
			throw new RuntimeException(e);
		}
	}

	public void setAttributeList(ArrayList list) {
		this.adAttributeList = list;
	}

	public void setMultiDCTableName(String tableName) {
		this.tableName = tableName;
	}

	public boolean isCompleted() {
		return isCompleted;
	}

	public boolean isFullSync() {
		return false;
	}

	@Override
	public boolean handleError(Properties properties) {
		return true;
	}

	public boolean isSyncSuccess() {
		return true;
	}

	@Override
	public void postNativeUpdation(Hashtable updateDetails) {

	}

	@Override
	public void updateOtherObjects(Properties prop) throws Exception {

	}

	@Override
	public void handleDeletedObjects(String stage) throws Exception {
		
	}

}
