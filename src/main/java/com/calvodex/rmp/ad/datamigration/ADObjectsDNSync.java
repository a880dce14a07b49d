/*
 * Keeps the distinguished names stored in a domain's RMPObjCurrentInfo_<domainId> table in step
 * with the directory. The constructor loads each stored row's id, GUID and DN into allobjects.
 * getLatestDN then runs a directory query for each of five object types and passes this object as
 * the listener, so results come back through addRow. addRow buffers GUID-to-DN pairs in
 * newObjectList and flushes them to updateLatestDN every 5000 entries. updateLatestDN writes only
 * changed DNs to a file-backed importer, and dumpDataFromFileToDB moves them through a temp table
 * into the current-info table.
 */
package com.calvodex.rmp.ad.datamigration;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.adsync.ADSyncHandler;
import com.calvodex.ads.fw.adsync.ADSyncNativeHandler;
import com.calvodex.ads.fw.ldap.ad.ADSADListener;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.rmp.ad.adsync.SyncFilter;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.querygenerator.FiletoDBImporter;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RMPDomainHandler;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;

/**
 * This class is used to update the latest dn to the appropriate objects
 *
 */

public class ADObjectsDNSync implements ADSADListener {


	//max objects to update
	public static final  int MAX_BATCH_COMMIT_COUNT =  5000;

	/**
	 * Loaded by id in the constructor; read for DOMAIN_NAME and DEFAULT_NAMING_CONTEXT and handed
	 * to every directory query.
	 */
	Properties domainDetails;
	/**
	 * Set to null in the constructor and never reassigned here, so every query starts without a
	 * sync cookie.
	 */
	int[] cookie;
	/**
	 * Filled by getAdSyncDetails from the stored sync results; if no cookie DC name is found, it
	 * keeps the value from the previous object type, or null before the first one.
	 */
	String dcName;
	Long domainId;
	/**
	 * Running total across all flushed batches, logged once at the end of getLatestDN.
	 */
	Long updatedObjectCount;
	/**
	 * Records the object type most recently passed to getAdSyncDetails.
	 */
	String objectType;
	String currentInfoTable;

	//Load allobjects from currentinfotable
	HashMap<String, JSONObject> allobjects;
	//GUID,DN
	Hashtable<String, String> newObjectList;

	/**
	 * Builds the table name from the id, for example domainId 7 gives RMPObjCurrentInfo_7, and
	 * loads that table eagerly, so construction costs one full table read.
	 */
	public ADObjectsDNSync(Long domainId) {
		this.domainDetails = RMPDomainHandler.getDomainDetailsById(domainId);
		this.domainId = domainId;
		updatedObjectCount = 0L;
		currentInfoTable = "RMPObjCurrentInfo_" + domainId;
		cookie = null;
		allobjects = new HashMap<>();
		newObjectList = new Hashtable<>();
		loadCurrentInfoData();
	}

	/**
	 * For each object type, reads the search string and base DN from the first ADSADSyncObjects
	 * row for this domain and skips types that have no row. Any exception ends the whole run after
	 * logging, including for the remaining types.
	 */
	public void getLatestDN() {
		try{
			LogWriter.backup.info("getLatestDN()");

			ArrayList attrList = new ArrayList();
			attrList.add("objectGUID");
			attrList.add("distinguishedName");
			attrList.add("objectClass");
			attrList.add("isDeleted");

			String[] syncObj = getSyncObjects();
			for(int i=0; i < syncObj.length; i++) {
				DataObject ldapQuery = DataAccess.get("ADSADSyncObjects", new Criteria(Column.getColumn("ADSADSyncObjects", "OBJECT_TYPE"), syncObj[i], 0).and(new Criteria(Column.getColumn("ADSADSyncObjects", "DOMAIN_ID"), domainId, 0)));
				Iterator itr = ldapQuery.getRows("ADSADSyncObjects");
				if(itr.hasNext()){
					Row row = (Row)itr.next();
					String searchString = (String)row.get("SEARCH_STRING");
					String container =  (String)row.get("BASE_DN");
					LogWriter.backup.info("Getting DN for Object Type : " +syncObj[i] );
					// Must run before the query because it sets the dcName the query uses.
					getAdSyncDetails(syncObj[i]);
					Properties prop = ADSyncNativeHandler.getModifiedObjects(domainDetails, searchString, attrList, cookie, dcName, container, 0L, this, false);
					LogWriter.backup.info(prop.toString());
				}
			}
			// Flushes the remainder below the batch size; with 12,300 distinct GUIDs, addRow
			// flushes at 5000 and 10000 and the last 2,300 are handled here. Clearing allobjects
			// afterwards means a later call on the same instance finds no stored rows to match.
			if(newObjectList.size()> 0){
				updateLatestDN();
				LogWriter.backup.info("Final updated DN Object count : " +updatedObjectCount );
				LogWriter.backup.info("Clearing both Hashmap");
				newObjectList.clear();
				allobjects.clear();
			}
		}
		catch(Exception e){
			LogWriter.backup.severe("Exception in ADObjectsDNSync.getLatestDN() Ex : " +e.getMessage());
			e.printStackTrace();
		}

	}

	/**
	 * Returns five types in a fixed order, organizational units first, and getLatestDN queries
	 * them in that order.
	 */
	private String[] getSyncObjects()
	{
		return new String[] { SyncFilter.organizationalunit.name(), SyncFilter.user.name(),
                SyncFilter.computer.name(),  SyncFilter.contact.name(), SyncFilter.group.name()
        };
	}

	/**
	 * Chooses DATA_SYNC_ID 1 when integrated with ADMP, 2 when integrated with ADAP (ADMP is
	 * checked first), and 0 otherwise. It then reads the first ADSADSynchronization row for the
	 * domain name and that id and takes COOKIE_DC_NAME from the stored sync results. A missing row
	 * or an exception leaves dcName unchanged.
	 */
	public void getAdSyncDetails(String objectType){
		try{
			this.objectType = objectType;
			int dataSyncId = 0;
			if(GeneralUtil.isRMPIntegratedToADMP())
			{
				dataSyncId = 1;
			}
			else if (GeneralUtil.isRMPIntegratedToADAP())
			{
				dataSyncId = 2;
			}
			
			Criteria criteria = new Criteria(Column.getColumn("ADSADSynchronization", "DOMAIN_NAME"), domainDetails.get("DOMAIN_NAME").toString(), 0);
            criteria = criteria.and(new Criteria(Column.getColumn("ADSADSynchronization", "DATA_SYNC_ID"), dataSyncId, 0));
			DataObject dataObj = CommonUtil.getPersistence().get("ADSADSynchronization", criteria);
			if(!dataObj.isEmpty()){
				Row row = dataObj.getFirstRow("ADSADSynchronization");
				Long adSyncId = (Long)row.get("AD_SYNC_ID");
				LogWriter.backup.info("getADSyncResults for adSyncId: " + adSyncId + ", objectType: " + objectType + ", DEFAULT_NAMING_CONTEXT : "+domainDetails.get("DEFAULT_NAMING_CONTEXT").toString());
				Hashtable dirSyncDetails = ADSyncHandler.getADSyncResults(adSyncId, objectType, domainDetails.get("DEFAULT_NAMING_CONTEXT").toString());
				LogWriter.backup.info("dirSyncDetails  : "+dirSyncDetails);
				if(dirSyncDetails.get("COOKIE_DC_NAME") != null)
				{
					this.dcName = (String)dirSyncDetails.get("COOKIE_DC_NAME");

					//substitute a fixed domain controller name
					if(dcName.equals("legacy-dc.example"))
					{
						this.dcName ="replacement-dc.example";
					}
				}

			}
		}
		catch(Exception e){
			LogWriter.backup.severe("Exception in ADObjectsDNSync.getAdSyncDetails() Ex : " +e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Drops the first and last character of each value's string form, so "[abc]" becomes "abc".
	 * The GUID is lowercased because it becomes the key that updateLatestDN looks up in
	 * allobjects. A repeated GUID overwrites its entry without growing the buffer.
	 */
	@Override
	public void addRow(Properties props) {

		String distinguishedName = props.get("distinguishedName").toString();
		distinguishedName = distinguishedName.substring(1, distinguishedName.length() - 1);
		String objectGuid = props.get("objectGUID").toString();
		objectGuid = objectGuid.substring(1, objectGuid.length() - 1).toLowerCase();

		newObjectList.put(objectGuid,distinguishedName);

		// The exact-size check works because the buffer is cleared after each flush and so never
		// passes 5000. allobjects is kept so that later batches can still be compared.
		if(newObjectList.size() == MAX_BATCH_COMMIT_COUNT){
			LogWriter.backup.info("AddRow newObjectList size met MAX_BATCH_COMMIT_COUNT");
			 updateLatestDN();
			 LogWriter.backup.info("Clearing newObjectList");
			 newObjectList.clear();
		}
	}

	@Override
	public boolean isCompleted() {
		return false;
	}

	@Override
	public ArrayList<String> getOUToTriggerFullSync() {
		return null;
	}


	/**
	 * If the table does not exist, allobjects stays empty and no DN is ever updated. Turning
	 * autocommit off and setting a fetch size of 1000 lets drivers that honor it stream the rows
	 * in chunks instead of holding the whole result.
	 */
	private void loadCurrentInfoData(){
		LogWriter.backup.info("Started loading CurrentInfo into Hashmap..");
		if (DBUtil.isTableExists(currentInfoTable)){
			Connection connection  = null ;
			Statement statement = null;
			ResultSet resultSet = null;

			try{
				RelationalAPI relationalAPI = RelationalAPI.getInstance();
				LogWriter.backup.info("before executing CurrentInfo query");
				connection = relationalAPI.getConnection();
				connection.setAutoCommit(false);
				statement = connection.createStatement();
				statement.setFetchSize(1000);

				SelectQuery query = getCurrentInfoQuery(currentInfoTable);
				resultSet = statement.executeQuery(relationalAPI.getSelectSQL(query));
				LogWriter.backup.info("after executing CurrentInfo query");
				// Moves to the first row here, which is why updateAllObjectInfo uses a do-while;
				// an empty result leaves the map empty.
				if(resultSet.next()){
					updateAllObjectInfo(resultSet,allobjects);
				}
			}
			catch(Exception e){
				LogWriter.backup.severe("Exception in ADObjectsDNSync.loadCurrentInfoData() Ex : " +e.getMessage());
				e.printStackTrace();
			}
			finally{
				// Closes the result set, the statement and the connection, in the reverse of the
				// order they were opened.
				try{
					if (resultSet != null){
						resultSet.close();
					}
					if(statement != null){
						statement.close();
					}
					if(connection  != null){
						connection.close();
					}
				}
				catch(Exception e){
					LogWriter.backup.severe("Exception in ADObjectsDNSync.loadCurrentInfoData() while closing DB connection  Ex : "+e.getMessage());
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Reads columns by position, matching the select order in getCurrentInfoQuery: 1 is the id, 2
	 * the GUID and 3 the DN. A later row with the same GUID replaces an earlier one. Progress is
	 * logged every 2500 rows, and an exception keeps the rows loaded so far.
	 */
	private void updateAllObjectInfo(ResultSet resultSet ,HashMap<String, JSONObject> allobjects){
		try{
			long rowCount = 0L ;
			do{

				JSONObject objectDetails = new JSONObject();

				objectDetails.put("CURRENTINFO_ID" , resultSet.getLong(1));
				objectDetails.put("OBJECT_GUID" , resultSet.getString(2));
				objectDetails.put("OBJECT_DN", resultSet.getString(3));
				allobjects.put(resultSet.getString(2),objectDetails);
				rowCount ++;

				if(rowCount % 2500 == 0 && rowCount != 0){
					LogWriter.backup.info("current info load count " +rowCount);
				}

			}while(resultSet.next());
			LogWriter.backup.info("current info rows final load count : "+rowCount);
		}
		catch(Exception e){
			LogWriter.backup.severe("Exception in ADObjectsDNSync.updateAllObjectInfo() Ex : " +e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Returns null if building the query fails; loadCurrentInfoData then fails at its query step
	 * and logs the error.
	 */
	private SelectQuery getCurrentInfoQuery(String rmpCurrentInfoTable){

		try{
			SelectQuery query = new SelectQueryImpl(Table.getTable(rmpCurrentInfoTable));
			query.addSelectColumn(Column.getColumn(rmpCurrentInfoTable, "CURRENTINFO_ID"));
			query.addSelectColumn(Column.getColumn(rmpCurrentInfoTable, "OBJECT_GUID"));
			query.addSelectColumn(Column.getColumn(rmpCurrentInfoTable, "OBJECT_DN"));
			return query;
		}
		catch(Exception e){
			LogWriter.backup.severe("Exception in ADObjectsDNSync.getCurrentInfoQuery() Ex : " +e.getMessage());
			e.printStackTrace();
			return null;
		}
	}
	/**
	 * Buffered GUIDs with no row in allobjects are ignored, and unchanged DNs are skipped. Only
	 * changed ones are written with their CURRENTINFO_ID. allobjects itself is not updated with
	 * the new DN.
	 */
	private void updateLatestDN() {
		try{
			long objectCount = 0L;
			List<String> currCols  = new ArrayList<String>();
			currCols.add("CURRENTINFO_ID");
			currCols.add("OBJECT_DN");
			FiletoDBImporter dbImporter = new FiletoDBImporter();
			// Opens the file writer under the temp-table name that dumpDataFromFileToDB later
			// creates and fills.
			dbImporter.tempTableWriterCurrentInfoDN(DBUtil.getTempTableName(currentInfoTable));

			for (Map.Entry<String,String> set : newObjectList.entrySet()) {
				String objGuid = set.getKey();
				String newDN = set.getValue();
				if(allobjects.containsKey(objGuid)){
					JSONObject currObject = allobjects.get(objGuid);
					Long currentInfoId = currObject.getLong("CURRENTINFO_ID");
					String oldDN = currObject.getString("OBJECT_DN");
					if(oldDN.equals(newDN)){
						//No need to update DN because DN is not changed
						continue;
					}
					LogWriter.backup.info(String.format("This object DN changed. DN: %s , Guid: %s ", newDN, objGuid));
					dbImporter.updateCurrentInfoDn(currentInfoId, newDN);
					objectCount ++;
				}
			}
			// A batch in which no DN changed causes no database work.
			if (objectCount > 0L){
				LogWriter.backup.info("Updated Object count : " +objectCount + ", Dumping data from a file into a database.");
				dumpDataFromFileToDB(dbImporter, currCols);
			}
			updatedObjectCount = updatedObjectCount + objectCount;
			LogWriter.backup.info("This batch Current info rows update count : "+objectCount);
		}
		catch(Exception e){
			LogWriter.backup.severe("Exception in ADObjectsDNSync.updateLatestDN() Ex : " +e.getMessage());
			e.printStackTrace();
		}

	}
	
	/**
	 * The order is required: the temp table with CURRENTINFO_ID and OBJECT_DN must exist before
	 * the file is imported into it. OBJECT_DN is then copied into the current-info table, and the
	 * temp table is dropped only after that copy. A failure at any step is logged, and the
	 * remaining steps are skipped.
	 */
	private void dumpDataFromFileToDB(FiletoDBImporter dbImporter,List<String> currCols){
		try {
			DBUtil.createTable(currentInfoTable, "_temp",currCols, false, false);
			dbImporter.importTempCurrentInfoTableDataToDB();
			List<String> columns = new ArrayList<String>();
			columns.add("OBJECT_DN");
			LogWriter.backup.info("Transferring data from a temporary table to the currInfo table");
			DBUtil.updateDB(currentInfoTable, DBUtil.getTempTableName(currentInfoTable), columns);
			LogWriter.backup.info("This database batch update has been completed");
			LogWriter.backup.info("Dropping the Temp Table");
			DBUtil.dropTempTable(DBUtil.getTempTableName(currentInfoTable));
		} catch (Exception e) {
			LogWriter.backup.severe("Exception in ADObjectsDNSync.dumpDataFromFileToDB() Ex : " + e.getMessage());
			e.printStackTrace();
		}
	}

}
