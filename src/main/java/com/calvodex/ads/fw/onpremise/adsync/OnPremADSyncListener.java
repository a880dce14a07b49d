/*
 * Receives AD sync callbacks for one object type and passes each row to a handler class chosen in
 * the ADSADSyncObjects table. initialize(domainName, ...) resolves the domain ID.
 * initialize(objectType, ...) records the full-sync flag, builds the handler by reflection and may
 * create a temporary table. addRow then streams objects to the handler. waitForCompletion(String)
 * applies the changes and drops any temp table this listener created. The handler, table name,
 * domain ID and sync method are shared instance state, so setSyncType and both initialize calls
 * must run before any row arrives.
 */
package com.calvodex.ads.fw.onpremise.adsync;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.adsync.ADSyncInterface;
import com.calvodex.ads.fw.common.adsync.dbhandler.AttributeChangesHandler;
import com.calvodex.ads.fw.common.adsync.util.ADSyncUtil;
import com.calvodex.ads.fw.common.domain.ADSDomainHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class OnPremADSyncListener implements ADSyncInterface {

    private static final Logger LOGGER = Logger.getLogger(OnPremADSyncListener.class.getName());
	
    private AttributeChangesHandler dbhandler = null;
	private Hashtable otherDetails = new Hashtable();
	protected Long domainID = null;
	protected String tempTable = null;
	protected Boolean isFullSync;
	protected String syncMethod = null;
	private boolean ownTempTable = false;
    
	public String getTableName() {
		return null;
	}

	public void setMultiDCTableName(String tableName) {
		
	}

	/**
	 * Needs dbhandler to be built already. For every table in the handler's column list, the named
	 * columns are copied with their type, length and nullability. A BIGINT UNIQUE_ID primary key
	 * and fixed DOMAIN_ID and OBJECT_GUID columns are then added.
	 */
	public void createtempTable(String tempTableName) throws MetaDataException, SQLException, DataAccessException
    {
        TableDefinition tempTableDef = new TableDefinition();
        tempTableDef.setTableName(tempTableName);
        Hashtable colList = dbhandler.getColList();
        for (Object object : colList.keySet()) {
            String tb = (String) object;
            TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tb);
            ArrayList columns = (ArrayList) colList.get(tb);
            for (Object column : columns) {
            	ColumnDefinition colDef = tableDef.getColumnDefinitionByName((String) column);
            	String columnName = colDef.getColumnName();
            	// DOMAIN_ID and OBJECT_GUID are skipped here so each appears once, with the types
            	// set below, even when several source tables carry them.
            	if(!columnName.equalsIgnoreCase("DOMAIN_ID") && !columnName.equalsIgnoreCase("OBJECT_GUID"))
            	{
            		ColumnDefinition tempColDef = new ColumnDefinition();
            		tempColDef.setColumnName(colDef.getColumnName());
            		tempColDef.setDescription(colDef.getDescription());
            		tempColDef.setDataType(colDef.getDataType());
            		tempColDef.setMaxLength(colDef.getMaxLength());
            		tempColDef.setNullable(colDef.isNullable());
            		tempTableDef.addColumnDefinition(tempColDef);
            	}
            }
        }
        ColumnDefinition tempColDef1 = new ColumnDefinition();
        tempColDef1.setColumnName("UNIQUE_ID");
        tempColDef1.setDataType("BIGINT");
        tempTableDef.addColumnDefinition(tempColDef1);
        ColumnDefinition tempColDef2 = new ColumnDefinition();
        tempColDef2.setColumnName("DOMAIN_ID");
        tempColDef2.setDataType("BIGINT");
        ColumnDefinition tempColDef3 = new ColumnDefinition();
        tempColDef3.setColumnName("OBJECT_GUID");
        tempColDef3.setDataType("CHAR");
        tempColDef3.setMaxLength(50);
        tempTableDef.addColumnDefinition(tempColDef3);
        
        tempTableDef.addColumnDefinition(tempColDef2);
        PrimaryKeyDefinition pkDef =new PrimaryKeyDefinition();
        pkDef.setName(tempTableName+"_pk");
        pkDef.addColumnName("UNIQUE_ID");
        pkDef.setTableName(tempTableName);
        tempTableDef.setPrimaryKey(pkDef);
        tempTableDef.setModuleName("adsf");
        DataAccess.createTable("adsf", tempTableDef, "TYPE=MyISAM");
    }
    
	/**
	 * Appends a non-negative random int to the sync type, so a sync type of "User" gives a name
	 * like "User_48213".
	 */
	public String getTempTableName(String syncType)
	{
		Random rn = new Random();
		return syncType+"_"+Math.abs(rn.nextInt());
	}

	public void setAttributeList(ArrayList attrList) {
		
	}

	@Override
	public void setSyncType(String syncType) {
		syncMethod = syncType;
	}

	public String createMultiDCTable(String dcName) {
		
		return null;
	}

	public void setOtherProperties(Hashtable otherPropertiesHash) {
		otherDetails = otherPropertiesHash;
	}

	
	@Override
	public void addRow(Properties prop) {
		JSONObject property;
		// The domain ID set by initialize is stamped on every row. The GUID string keys the row.
		// Only the presence of isDeleted, not its value, marks the object as deleted.
		property = ADSyncUtil.getJSON(prop);
		property.put("DOMAIN_ID", domainID);
		dbhandler.addToTempTable(ADSyncUtil.getGuid(prop,"objectGUID").toString(),property, prop.containsKey("isDeleted"));
	}

	
	public boolean isCompleted() {
		return false;
	}

	
	@Override
	public void initialize(String domainName, ArrayList objects, boolean isNewlyAddedDomain) {
		// Resolves the numeric domain ID once per listener. addRow and the handler constructor
		// both rely on it.
		domainID =  ADSDomainHandler.getDomainDetails(String.valueOf(domainName)).getLong("DOMAIN_ID");
	}

	/**
	 * Takes the first ADSADSyncObjects row for the sync type. Its HANDLER must name a class with a
	 * (String, String, Long, HashMap) constructor, which receives the temp table, type, domain ID
	 * and options. setSyncType must have run first, because a null syncMethod throws
	 * NullPointerException at the isUsnSync step.
	 */
	private void getSyncDetails(String syncType, ArrayList attrList) throws DataAccessException, ClassNotFoundException, NoSuchMethodException, InvocationTargetException, InstantiationException, IllegalAccessException
	{
		SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("ADSADSyncObjects"));
		selectQuery.addSelectColumn(Column.getColumn("ADSADSyncObjects", "*"));
		Criteria criteria = new Criteria(Column.getColumn("ADSADSyncObjects", "OBJECT_TYPE"), syncType, 0);
		selectQuery.setCriteria(criteria);
		DataObject dob = CommonUtil.getPersistence().get(selectQuery);
		Row row = dob.getFirstRow("ADSADSyncObjects");
		String handler = (String) row.get("HANDLER");
		Class syncClass = Class.forName(handler);
		// A configured TABLE_NAME is shared, so ownTempTable stays false and it is neither created
		// nor dropped here. Without one, a random name is generated and owned by this listener.
		tempTable = (row.get("TABLE_NAME") != null) ? (String) row.get("TABLE_NAME") : getTempTableName(syncType);
		ownTempTable = row.get("TABLE_NAME") == null;
		HashMap<String, Object> otherdet = new HashMap<>();
		otherdet.put("isUsnSync", syncMethod.equalsIgnoreCase("usn"));
		otherdet.put("isFullSync",isFullSync);
        otherdet.put("attrList",attrList);
		Constructor constructor = syncClass.getConstructor(String.class, String.class,Long.class, HashMap.class);
		dbhandler = (AttributeChangesHandler) constructor.newInstance(tempTable, syncType, domainID,otherdet);
		// A failed table creation is only logged. The handler stays set, so later writes go to a
		// table that may not exist.
		if (dbhandler.needTempTable() && row.get("TABLE_NAME") == null) {
            try {
                createtempTable( tempTable);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception occured with e : ", e);
            }
        }
	}
	@Override
	public String initialize(String objectType, boolean isFullSync, String searchString, ArrayList objectAttrib, String baseDN) {
		this.isFullSync = isFullSync;
		String syncType = objectType;
		try {
			getSyncDetails(syncType,objectAttrib);
		}catch(Exception e){
			LOGGER.log(Level.SEVERE, "Exception occured with e:", e);
		}
		return searchString;
	}

	@Override
	public void waitForCompletion() {

	}

	@Override
	public boolean waitForCompletion(String type) {
		try{
			// The temp table is dropped only after handleChanges succeeds. A failure returns false
			// and leaves the table in place. A configured TABLE_NAME is kept.
			dbhandler.handleChanges();
			if(dbhandler.needTempTable() && ownTempTable){
				DataAccess.dropTable(tempTable);
			}
			return true;
		}catch(Exception e){
			LOGGER.log(Level.SEVERE, "Exception occured with e:", e);
		}
		return false;
	}

	@Override
	public void postNativeUpdation(Hashtable prop) {

	}

	@Override
	public void handleDeletedObjects(String stage) throws Exception {

	}

	@Override
	public void updateOtherObjects(Properties domainDetails) throws Exception {

	}

	@Override
	public boolean handleError(Properties properties) {
		return false;
	}

	public boolean isSyncSuccess() {
		return false;
	}
}
