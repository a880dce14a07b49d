/*
 * Collects text lines that callers post per registration, writes them to a temporary file on a
 * background thread, and bulk-loads that file into a database result table. A caller gets an ID
 * from registerForUpdate, which opens an append-mode writer for that ID's file. The caller then
 * feeds lines through updateData, and later calls postNativeData and deRegister. The background
 * thread wakes about every 300 ms and moves queued lines from the shared queue map into each
 * writer. postNativeData runs the same flush, then closes the writer and loads the file, either
 * straight into the result table or through a per-registration RDH_ table.
 */
package com.adventnet.sym.adsm.common.server.resultdata;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGenerator;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGeneratorFactory;
import com.adventnet.sym.adsm.common.server.queue.QueueUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DynamicTableUtil;
import com.adventnet.sym.adsm.common.server.util.FileManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ResultDataProcessor extends Thread {

	private static Logger logger = Logger.getLogger((ResultDataProcessor.class).getName());
	/**
	 * Working directory for the per-registration data files, under the server.home system
	 * property; it is created by init and again by registerForUpdate if missing.
	 */
	private static String baseDir=System.getProperty("server.home")+File.separator+"temp"+File.separator+"result_data";
	// HashTable of Queue Data
	// Key - registrationID
	// Value - ArrayList of data strings

	private boolean shutDown = false;
	private SecureRandom randomGenerator = null; 
	/**
	 * The maps below are keyed by registration ID. The queue map is replaced wholesale by process,
	 * so it is only read or swapped while holding this object's lock.
	 */
	private Hashtable regIDVsQueueData = null;
	private Hashtable regIDVsWriter = null;
	private Hashtable regIDVsResultDataName = null;
	private Hashtable regIDVsCount = null;
	/**
	 * Per registration, a TreeMap whose keys are every line already accepted, so the same line is
	 * queued only once until deRegister drops the map.
	 */
	private Hashtable regIDVsProcessingData = null;

	/**
	 * The thread is started from the constructor, so the polling loop is running as soon as the
	 * object exists.
	 */
	public ResultDataProcessor() {
		randomGenerator = new SecureRandom(); 
		regIDVsResultDataName = new Hashtable();
		regIDVsQueueData = new Hashtable();
		regIDVsWriter = new Hashtable();
		regIDVsCount = new Hashtable();
		regIDVsProcessingData = new Hashtable(); // To avoid duplicate data

		super.setName("ResultDataProcessorThread");
		init();
		start();
	}

	private void init() {
		try {
			File dir = new File(baseDir);
			if(!dir.exists()) {
				dir.mkdir();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Registration order matters: the count must be seeded with 0 before any addToQueue, which
	 * unboxes and increments it, and the writer must exist or process discards the lines.
	 */
	public Long registerForUpdate(String resultDataName) {
		FileManager.createDirectoryIfNotPresent(baseDir);
		resultDataName = CommonUtil.escapedTableName(resultDataName);
		ResultDataUtil.checkForTableDataCount(resultDataName);
		Long registrationID = getRegistrationID();	
		regIDVsResultDataName.put(registrationID, resultDataName);
		regIDVsCount.put(registrationID, 0);
		initFile(registrationID, resultDataName);
		return registrationID;
	}

	public long getRegistrationID() {
		// IDs are drawn from 0 to 999,999,999; if an RDH_<id> table already exists the method
		// recurses and draws again.
		Long regID = (long)randomGenerator.nextInt(1000000000);
		if(DynamicTableUtil.isTableExists("RDH_"+regID)) {
			logger.log(Level.INFO, "RDH_"+regID + " table already exists. Going to create new one...");
			regID = getRegistrationID();
		}
		return regID;
	}

	public void deRegister(Long registrationID) {
		String resultDataName = (String)regIDVsResultDataName.remove(registrationID);
		PrintWriter printWriter = (PrintWriter)regIDVsWriter.remove(registrationID);
		if(printWriter != null) {
			printWriter.close();
		}
		// The file name needs the result data name, so it is read from the map before the entry is
		// gone.
		deleteFile(getFileName(registrationID,resultDataName));
		regIDVsProcessingData.remove(registrationID);
	}

	public void postNativeData(Long registrationID) {
		postNativeData(registrationID,false);
	}

	public void postNativeData(Long registrationID, boolean useTempTable) {
		postNativeData(registrationID,useTempTable,Boolean.FALSE);
	}

	public void postNativeData(Long registrationID, boolean useTempTable, Boolean useTempPK) {
		postNativeData(registrationID, useTempTable,useTempPK,false);
	}

	public void postNativeData(Long registrationID, boolean useTempTable, Boolean useTempPK, boolean isBulkModification) {
		// Pending queued lines are flushed into the file first, so the load that follows sees
		// everything posted so far. process is synchronized, so this does not interleave with the
		// background thread's flush.
		process();
		if(useTempTable || isBulkModification){
			dumpUsingTempTable(registrationID,useTempPK,isBulkModification);
		} else {
			dumpData(registrationID);
		}
	}

	/**
	 * Builds a table RDH_<id> with the result table's column names, descriptions, types and
	 * lengths, then loads the file into it. Example: result table columns A,B with key A and ID 42
	 * give key name <key>42 and column order "A,B". With useTempPK they give key TEMP_ID_42 on an
	 * extra BIGINT TEMP_ID column and order "A,B,TEMP_ID".
	 */
	private void dumpUsingTempTable(Long registrationID,Boolean useTempPK, boolean isBulkModification){
		try {
			String resultDataName = (String)regIDVsResultDataName.get(registrationID);
			//get the result table name of the give data object
			DataObject dataObj = CommonUtil.getCachedPersistence().get("ADMPResultDataHandler",new Criteria(Column.getColumn("ADMPResultDataHandler","RESULT_DATA_NAME"),resultDataName,0));
			Row row = dataObj.getFirstRow("ADMPResultDataHandler");
			String tableName = (String)row.get("RESULT_TABLE_NAME");
			Boolean useTableName = (Boolean)row.get("USE_TEMP_TABLE");
			//Get the table object using the table name
			String tempTableName = "RDH_"+registrationID;
			StringBuilder cols = new StringBuilder();
			TableDefinition tempTableDef = new TableDefinition();
			tempTableDef.setTableName(tempTableName);
			TableDefinition tableDef  = MetaDataUtil.getTableDefinitionByName(tableName);
			List columns = tableDef.getColumnList();
			PrimaryKeyDefinition primaryKeyDef = tableDef.getPrimaryKey();
			List<String> primaryColumns = primaryKeyDef.getColumnList();
			PrimaryKeyDefinition pkDef = new PrimaryKeyDefinition();
			if(useTempPK){
				pkDef.setName("TEMP_ID_"+registrationID.toString());
			}else{
				pkDef.setName(primaryKeyDef.getName()+registrationID.toString());
			}
			for(int i=0;i<columns.size();i++){
				ColumnDefinition colDef = (ColumnDefinition)columns.get(i);
	    	  	ColumnDefinition tempColDef = new ColumnDefinition();
				tempColDef.setColumnName(colDef.getColumnName());
				tempColDef.setDescription(colDef.getDescription());
				tempColDef.setDataType(colDef.getDataType());
				tempColDef.setMaxLength(colDef.getMaxLength());
				tempTableDef.addColumnDefinition(tempColDef);
				if(i!=0){
			       	cols.append(",");
			       }
				cols.append(colDef.getColumnName());
				String columnName = colDef.getColumnName();
				if(primaryColumns.contains(columnName) && !useTempPK){
					pkDef.addColumnName(columnName);
				}
			}
			if(useTempPK){
				ColumnDefinition tempColDef = new ColumnDefinition();
				tempColDef.setColumnName("TEMP_ID");
				tempColDef.setDataType("BIGINT");
				tempTableDef.addColumnDefinition(tempColDef);
				pkDef.addColumnName("TEMP_ID");
				cols.append(",TEMP_ID");
			}
			RelationalAPI rapi = RelationalAPI.getInstance();
			// When USE_TEMP_TABLE is set and this is not a bulk change, the loaded RDH table is
			// the end result and is kept. Otherwise its rows are copied into the result table, the
			// RDH table is dropped, and the accepted-line count is added to the stored count.
			if(useTableName && !isBulkModification){
				pkDef.setTableName(tempTableName);
				tempTableDef.setPrimaryKey(pkDef);
				tempTableDef.setModuleName("adsm");
				DynamicTableUtil.createDynamicTable(tempTableDef,"TYPE=MyISAM");
				String columnOrder = cols.toString();
				PrintWriter writer  = (PrintWriter)regIDVsWriter.get(registrationID);
				// Closing the writer pushes any buffered bytes to disk before the database reads
				// the file.
				writer.close();
				dumpToDatabase(tempTableName,getFileName(registrationID,resultDataName),columnOrder);
			}else{
				String createQuery = rapi.getCreateTableSQL(tempTableDef);
				DBUtil.executeQuery(createQuery);
				String columnOrder = cols.toString();
				PrintWriter writer  = (PrintWriter)regIDVsWriter.get(registrationID);
				writer.close();
				dumpToDatabase(tempTableName,getFileName(registrationID,resultDataName),columnOrder);
				QueryGenerator queryGen = QueryGeneratorFactory.getInstance().getQueryGenerator();
				String query = queryGen.getInsertQueryForResultTable(tableName,tempTableName,columnOrder,null);
				DBUtil.executeQuery(query);
				DBUtil.executeQuery("DROP TABLE " + tempTableName);
				ResultDataUtil.incrementCount(resultDataName, (Integer)regIDVsCount.remove(registrationID));
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public synchronized void updateData(Long registrationID, String data) {	
		try {
			// Null lines are ignored; any other string goes to addToQueue under this object's
			// lock.
			if(data == null) {
				return;
			}
			addToQueue(registrationID, data);
		} catch (Exception e) {
			e.printStackTrace(); 
		} 
	}

	public void shutDown() {
		shutDown = true;
	}


	public void addToQueue(Long registrationID, String data) {
		logger.log(Level.FINE,"Table data : "+data + " for Reg. Id : "+registrationID);
		synchronized(this) {
			ArrayList dataList = (ArrayList)regIDVsQueueData.get(registrationID);
			TreeMap processingMap = (TreeMap)regIDVsProcessingData.get(registrationID);
			if(dataList == null) {
				dataList = new ArrayList();
				regIDVsQueueData.put(registrationID, dataList);
			}
			if(processingMap == null) {
				processingMap = new TreeMap();
				regIDVsProcessingData.put(registrationID, processingMap);
			}
			// Deduplication: posting "a", "b", "a" queues two lines and raises the count from 0 to
			// 2.
			if(!processingMap.containsKey(data)) {
				dataList.add(data);
				processingMap.put(data, null);
				// Increment the count
				Integer count = (Integer)regIDVsCount.get(registrationID);
				count++;
				regIDVsCount.put(registrationID,count);
			}
		}
		if( regIDVsQueueData.size() >= 1000 ) {
			notifyAll();
		}
	}

	public void run() {
		try {
			// Each pass waits up to 300 ms, or less if notified, and then writes whatever has been
			// queued; the loop ends once shutDown has set the flag.
			while(!shutDown) { 
				checkAndProcess();
			}
		} catch(Exception e) {
			e.printStackTrace();
		} 
	}

	public void checkAndProcess() {
		waitForUpdate(300L);
		process();
	}

	/**
	 * Object.wait requires holding the monitor, which the synchronized modifier provides; a notify
	 * or the timeout ends the wait.
	 */
	private synchronized void waitForUpdate(long t) {
		try {
			super.wait(t);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The queue map is swapped for a fresh one under the lock so producers keep adding while the
	 * old batch is written; queued lines of a registration that has no writer here are dropped.
	 */
	private synchronized void process() {
		try {
			Hashtable toBeProcessingList = null;
			synchronized (this) {
				if( regIDVsQueueData.size() == 0 ) {
					return;
				}
				toBeProcessingList = regIDVsQueueData;
				regIDVsQueueData = new Hashtable();
			}
			for(Enumeration e = toBeProcessingList.keys(); e.hasMoreElements();) {
				Long registrationID = (Long) e.nextElement();
				ArrayList dataList = (ArrayList)toBeProcessingList.get(registrationID);
				PrintWriter writer = (PrintWriter)regIDVsWriter.get(registrationID);
				if(writer == null) {
					continue;
				}
				for(int i=0; i < dataList.size(); i++) {
					writer.println(dataList.get(i));
				}
				// Writers are created without auto-flush, so each batch is flushed explicitly to
				// reach the file before a later load.
				writer.flush();
			}
		
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	private void initFile(Long registrationID,String resultDataName) {
		try {
			String fileName = getFileName(registrationID,resultDataName);
			// The file is opened in append mode, with the encoding taken from QueueUtil. If
			// opening fails, no writer is stored, and lines for this ID are later skipped by
			// process.
			FileOutputStream fStream = new FileOutputStream(fileName,true);
			OutputStreamWriter oStreamWriter = new OutputStreamWriter(fStream, QueueUtil.getFileEncoding());
			PrintWriter writer = new PrintWriter(oStreamWriter, false);
			regIDVsWriter.put(registrationID, writer);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Direct path: the result table name is looked up by result data name in
	 * ADMPResultDataHandler, and the file is loaded into it with the table's own column order. The
	 * count accepted for this registration is then handed to ResultDataUtil and removed.
	 */
	private void dumpData(Long registrationID) {
		try {
			PrintWriter writer = (PrintWriter)regIDVsWriter.get(registrationID);
			writer.close();
			String resultDataName = (String)regIDVsResultDataName.get(registrationID);
			DataObject dataObj = CommonUtil.getCachedPersistence().get("ADMPResultDataHandler",new Criteria(Column.getColumn("ADMPResultDataHandler","RESULT_DATA_NAME"),resultDataName,0));
			Row row = dataObj.getFirstRow("ADMPResultDataHandler");
			String tableName = (String)row.get("RESULT_TABLE_NAME");
			dumpToDatabase(tableName, getFileName(registrationID,resultDataName),null);
			ResultDataUtil.incrementCount(resultDataName, (Integer)regIDVsCount.remove(registrationID));
		}catch(Exception e){
			e.printStackTrace();
		}
	}


	private void dumpToDatabase(String tableName, String fileName, String columnOrder) {
		if( fileName != null) {
			try {
				File file = new File(fileName);
				// With no explicit order, the columns are listed from the table's metadata, so
				// file fields must follow that order.
				if(columnOrder == null) {
					columnOrder = getColumnOrder(tableName);
				}
				String filePath = file.getCanonicalPath();
				// Backslashes become forward slashes so the path handed to the load query has one
				// separator style. Fields are given as tab-separated and lines as ending in
				// "\r\n".
				filePath = filePath.replace('\\', '/');
				QueryGenerator queryGen = QueryGeneratorFactory.getInstance().getQueryGenerator();
				queryGen.loadDataQuery(tableName, columnOrder ,filePath,"\t","\r\n",null,null);

			}catch( Exception exp ) {
				exp.printStackTrace();
			}
		}
	}

	/**
	 * Joins column names with commas in metadata order, for example "ID,NAME,VALUE". If the lookup
	 * fails, whatever was built so far is returned, which may be an empty string.
	 */
	private String getColumnOrder(String tableName) {
		StringBuilder sb = new StringBuilder();
		try {
			TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
			List columns = tableDef.getColumnList();
			for(int i=0;i<columns.size();i++) {
				ColumnDefinition colDef = (ColumnDefinition)columns.get(i);
				if(i!=0 && sb.length() != 0) {
					sb.append(",");
				}
				sb.append(colDef.getColumnName());
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return sb.toString();
	}

	private String getFileName(Long registrationID,String resultDataName) {
		// For example, result data "Orders" with ID 42 maps to result_data/Orders_42.txt under the
		// working directory.
		return baseDir+File.separator+resultDataName+"_"+registrationID+".txt";
	}

	public void deleteFile(String fileName) {
		try {
			if(fileName != null) {
				File file = new File(fileName);
				// The boolean result of delete is ignored, so a file that could not be removed is
				// left without any report.
				file.delete();
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

}
