/*
 * Buffers text lines per registration and writes them to one file per registration under the
 * server's temp/result_data folder, then can bulk-load that file into a per-registration database
 * table. A caller registers to get an ID, which opens an appending writer for that ID. updateData
 * queues each line not yet seen for that ID. The thread started by the constructor wakes at least
 * once a second, swaps out the queue, and writes and flushes it. postNativeData flushes the queue,
 * builds a temporary table holding only UNIQUE_ID and loads the file into it, while deRegister
 * closes the writer, deletes the file and drops the ID's map entries.
 */
package com.adventnet.sym.adsm.common.server.resultdata;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.sym.adsm.common.server.multidc.ADSyncMultiDCResultProcessor;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGenerator;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGeneratorFactory;
import com.adventnet.sym.adsm.common.server.queue.QueueUtil;
import com.adventnet.sym.adsm.common.server.util.DynamicTableUtil;
import com.adventnet.sym.adsm.common.server.util.FileManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Random;
import java.util.logging.Logger;

public class MultiDCSyncResultDataProcessor extends Thread {

	
	 private static Logger logger = Logger.getLogger(MultiDCSyncResultDataProcessor.class.getName()); // NO I18N
	 /**
	  * Fixed at class load from the server.home system property; every registration's file sits
	  * directly in this folder.
	  */
	 private static String baseDir = System.getProperty("server.home") + File.separator + "temp" + File.separator + "result_data"; // NO I18N
	
	 /**
	  * Checked by run between passes, so once set the loop ends after the current wait and flush.
	  */
	 private boolean shutDown = false;
	 
	 /**
	  * Shared placeholder value for the dedup maps; only their keys matter.
	  */
	 private Boolean obj = Boolean.FALSE;
	 private Hashtable<Long, ADSyncMultiDCResultProcessor> regIDVsResultProcessor =null;
	 
	 private Random randomGenerator = null;
	 
	 /**
	  * Registration ID to an ArrayList of lines not yet written; process replaces the whole map,
	  * so touch it only while holding this object's lock.
	  */
	 private Hashtable regIDVsQueueData = null;
	 
	 /**
	  * Registration ID to the PrintWriter opened by initFile; queued lines for an ID with no entry
	  * here are discarded by process.
	  */
	 private Hashtable regIDVsWriter = null;
	 
	 private Hashtable regIDVsResultDataName = null;
	 
	 /**
	  * Per registration, every line ever queued, so a repeated line is written at most once until
	  * deRegister removes the map.
	  */
	 private Hashtable<Long,HashMap<String,Boolean>>regIDVsHashData = null;
	
	 
	 public MultiDCSyncResultDataProcessor(){
		 
		 randomGenerator = new Random();
		 
		 regIDVsResultDataName = new Hashtable<Long,String>();
		 
		 regIDVsQueueData = new Hashtable();
		 
		 regIDVsHashData = new Hashtable<Long,HashMap<String,Boolean>>();
		
		 regIDVsWriter = new Hashtable();
		 
		 regIDVsResultProcessor = new Hashtable<Long,ADSyncMultiDCResultProcessor>();
		 
		 this.setName("MultiDCSyncResultDataProcessorThread");
		 
		 init();
		 
		 // The maps are built and the folder made before start, so run never sees them unset.
		 start();
		 
		 
	 }
	 
	 public void addResultProcessor(Long registrationID,ADSyncMultiDCResultProcessor resultProcessor){
		 
		 regIDVsResultProcessor.put(registrationID,resultProcessor);
		 
	 }
	 
	 public ADSyncMultiDCResultProcessor getResultProcessor(Long registrationID){
		  return regIDVsResultProcessor.get(registrationID);
		 
	 }
	 
	 private void init(){
		 
		 try {
			
			 File dir = new File(baseDir);
			 
			 if(dir.exists() == false){
				 
				 dir.mkdir();
			 }
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		 
		 
	 }
	 /**
	  * IDs are random in 0..999,999,999 and not checked against existing ones; a repeated ID
	  * replaces the earlier registration's name, dedup map and writer.
	  */
	 public Long registerForUpdate(String resultDataName){
		 
		 Long registrationID = (long)randomGenerator.nextInt(1000000000);
		 
		 regIDVsResultDataName.put(registrationID, resultDataName);
		 
		 regIDVsHashData.put(registrationID,new HashMap<String,Boolean>());
		 
		 FileManager.createDirectoryIfNotPresent(baseDir);
		 
		 try {
			
			// If the file cannot be opened, the ID is still returned with no writer, and process()
			// will then drop queued lines for it.
			initFile(registrationID,resultDataName);
		} catch (IOException e) {
			
			e.printStackTrace();
		}
		 
		 return registrationID;
		 
	 }
	 
	 /**
	  * The writer is closed before the file is deleted, since an open file may not be deletable on
	  * some platforms; the removed name is needed to rebuild the file path.
	  */
	 public void deRegister(Long registrationID){
		 
		 regIDVsHashData.remove(registrationID);
		 
		 String resultDataName = (String)regIDVsResultDataName.remove(registrationID);
		 
		 PrintWriter printWriter = (PrintWriter)regIDVsWriter.remove(registrationID);
		 
		 if(printWriter != null){
			 
			 printWriter.close();
		 }
		 
		 deleteFile(getFileName(registrationID,resultDataName));
		 
		 regIDVsResultProcessor.remove(registrationID);
		 
		 
	 }
	 
	 /**
	  * Runs process first so lines still queued reach the file before it is loaded; the writer is
	  * closed by the load step.
	  */
	 public void postNativeData(Long registrationID){
		 
		 process();
		 
		 dumpUsingTempTable(registrationID);
		
	 }
	 
	 private void dumpUsingTempTable(Long registrationID){
		 
		 try {
			
			 String resultDataName = (String)regIDVsResultDataName.get(registrationID);
			 
			 String tableName = "ADSMUserReportResult";
			 
			 // Example: registration 42 gives table MultiDCSyncTemp_42 and a primary key named
			 // after the source key with 42 appended, so registrations do not clash.
			 String tempTableName = "MultiDCSyncTemp_"+registrationID;
			 
			  TableDefinition tempTableDef = new TableDefinition();

		      tempTableDef.setTableName(tempTableName);
		      
		      TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableName);

		      java.util.List<ColumnDefinition> columns = tableDef.getColumnList();
		      
		      PrimaryKeyDefinition primaryKeyDef = tableDef.getPrimaryKey();
		      
		      PrimaryKeyDefinition pkDef = new PrimaryKeyDefinition();
		      
		      pkDef.setName(primaryKeyDef.getName()+registrationID.toString());
		      	      
		      // the temp table only carries the UNIQUE_ID column, which is also its primary key
		      for(ColumnDefinition colDef : columns){
		    	  
		    	  if(colDef.getColumnName().equalsIgnoreCase("UNIQUE_ID")){
		    		  
		    		  ColumnDefinition tempColDef = new ColumnDefinition();
		    		  tempColDef.setColumnName(colDef.getColumnName());
		    		  tempColDef.setDescription(colDef.getDescription());
		    		  tempColDef.setDataType(colDef.getDataType());
		    		  tempColDef.setMaxLength(colDef.getMaxLength());
		    		  
		    		  String columnName = colDef.getColumnName();
		    		  
		    		  tempTableDef.addColumnDefinition(tempColDef);
		    		  
		    		  pkDef.addColumnName(columnName);
		    		  
		    	  }
		      }
		      
		      RelationalAPI.getInstance();
		      
		      pkDef.setTableName(tempTableName);
		      
		      tempTableDef.setPrimaryKey(pkDef);

		      tempTableDef.setModuleName("adsm");
		      
		      // The option string is passed through to table creation; with UNIQUE_ID as the only
		      // column, each file line loads as one row.
		      DynamicTableUtil.createDynamicTable(tempTableDef, "TYPE=MyISAM");
		      
		      PrintWriter writer = (PrintWriter)regIDVsWriter.get(registrationID);
		      
		      // Closing flushes and releases the file before the bulk load reads it; a missing
		      // writer throws here and the catch below skips the load.
		      writer.close();
		      
		      // Passing null makes dumpToDatabase take the column order from the new temp table,
		      // which is just UNIQUE_ID.
		      dumpToDatabase(tempTableName,getFileName(registrationID,resultDataName),null);
		      
		      
			
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		 
	 }
	
	 /**
	  * Null lines are ignored; holding this object's lock here is what allows addToQueue to call
	  * notifyAll.
	  */
	 public synchronized void updateData(Long registrationID, String data){
		
		 try {
			  
			 if(data == null){
				 
				 return ;
			 }

			 addToQueue(registrationID,data);
			}
		 catch (Exception e) {
			
			e.printStackTrace();
		}
	 }
	 
	 public void shutDown(){
		 
		 shutDown = true;
		 
	 }
	 
	 /**
	  * Lines for an ID with no dedup map, such as one never registered or already deregistered,
	  * are dropped. Callers must hold this object's monitor, as updateData does, because notifyAll
	  * requires it.
	  */
	 public void addToQueue( Long registrationID,String data){
		 
		 
		  HashMap<String,Boolean> hash = regIDVsHashData.get(registrationID); 
		 
		 if((hash != null) && hash.containsKey(data) == false ){
			 
			 ArrayList dataList = (ArrayList)regIDVsQueueData.get(registrationID);
			 
			 if(dataList == null){
				 
				 dataList = new ArrayList();
				 
				 regIDVsQueueData.put(registrationID,dataList);
			 } 
			 dataList.add(data.toString());
			 
			 hash.put(data, obj);
		 }
		 // wake the processing thread before its regular timeout
		 if(regIDVsQueueData.size() >= 10000){ //NO I18N 
			 
			 notifyAll();
		 }
		
	 }
	 
	 public void run(){
		 
		 try{
					
			 // Both steps catch their own exceptions, so the loop keeps going until shutDown is
			 // set.
			 while(!shutDown){
				 
				 checkAndProcess();
				 
			 }
		}catch(Exception e){
			
			e.printStackTrace();
		}
		 
	 }
	 
	 public void checkAndProcess(){
		 
		 waitForUpdate(1000);
		 process();
		 
	 }
	 
	 private synchronized void waitForUpdate(long t){
		 
		try {
			
			// The wait releases this object's monitor, letting updateData queue lines meanwhile;
			// notifyAll in addToQueue ends it early.
			super.wait(t);
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		 
	 }
	 
	 private synchronized void process(){
		 
		 try {
			 Hashtable toBeProcessingList = null;
			 
			 synchronized (this) {
				 
				 if(regIDVsQueueData.size() == 0)
					 return;
				 
				 // Swapping in a new map lets the writes below work on a fixed snapshot while
				 // later additions go to the fresh map.
				 toBeProcessingList = regIDVsQueueData;
				 
				 regIDVsQueueData = new Hashtable();
				
			}
			 
			 Enumeration e = toBeProcessingList.keys();
			 while(e.hasMoreElements()){
				 
				 Long registrationID = (Long)e.nextElement();
				 
				 ArrayList dataList = (ArrayList)toBeProcessingList.get(registrationID);
				 
				 PrintWriter writer = (PrintWriter)regIDVsWriter.get(registrationID);
				 
				 // Lines for an ID without a writer are dropped here, yet stay in its dedup map,
				 // so they are never queued again.
				 if(writer == null){
					 continue;
				 }
				 
				 for(int i = 0;i < dataList.size();i++){
					 
					 writer.println(dataList.get(i));
					 
				 }
				 
				 // The writer has no auto-flush, so this flush is what puts the batch into the
				 // file.
				 writer.flush();
			 } 
			 
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		 
	 }
	 
	 
	 private void initFile(Long registrationID,String resultDataName)throws IOException{
			
			FileOutputStream fStream = null;
			OutputStreamWriter oStreamWriter = null;
			PrintWriter writer = null;
			try{
				String fileName = getFileName(registrationID,resultDataName);
				
				// Append mode keeps any content already in a file with the same name and ID.
				fStream = new FileOutputStream(fileName,true);
				
				oStreamWriter = new OutputStreamWriter(fStream,QueueUtil.getFileEncoding());
				
				writer = new PrintWriter(oStreamWriter,false);
				
				regIDVsWriter.put(registrationID,writer);
			}
			catch (Exception e) {
				
				e.printStackTrace();
				
			}finally{
				
				// release whatever was opened when the writer could not be registered
				if(writer == null){
					
					// Closing the OutputStreamWriter also closes fStream, so only one of the two
					// needs closing.
					if(oStreamWriter != null){
						oStreamWriter.close();
					}else if(fStream != null){
						fStream.close();
					}
				}
			
			}
			
		}
	 
	 
	 private void dumpToDatabase(String tableName, String fileName, String columnOrder) {

			if (fileName != null) {
				try {
					File file = new File(fileName);
					if (columnOrder == null) {
						columnOrder = getColumnOrder(tableName);
					}

					String filePath = file.getCanonicalPath();
					filePath = filePath.replace('\\', '/'); // NO I18N

					QueryGenerator queryGen = QueryGeneratorFactory.getInstance().getQueryGenerator();
					// Loads the file with a tab between fields and \r\n between rows, using the
					// canonical path with forward slashes.
					queryGen.loadDataQuery(tableName, columnOrder, filePath, "\t", "\r\n", null, null);
				} catch (Exception exp) {
					exp.printStackTrace();
				}
			}
		}
	 
	 /**
	  * Joins the table's column names with commas, e.g. UNIQUE_ID for the temp table or A,B,C for
	  * three columns; on a metadata failure it returns the names gathered so far, possibly none.
	  */
	 private String getColumnOrder(String tableName) {

			StringBuilder sb = new StringBuilder();

			try {
				TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableName);

				java.util.List columns = tableDef.getColumnList();

				for (int i = 0; i < columns.size(); i++) {
					ColumnDefinition colDef = (ColumnDefinition) columns.get(i);
					if (i != 0) {
						sb.append(",");// NO I18N
					}
					sb.append(colDef.getColumnName());

				}

			} catch (Exception e) {
				e.printStackTrace();

			}

			return sb.toString();
		}
	 
	 	/**
	 	 * Example: name users and ID 42 give baseDir/users_42.txt.
	 	 */
	 	private String getFileName(Long registrationID,String resultDataName){
			
			return baseDir + File.separator + resultDataName + "_"+ registrationID+".txt"; // NO I18N
		}
	 
	 /**
	  * A null name is skipped, and the result of delete is ignored, so a file that cannot be
	  * removed stays on disk.
	  */
	 private void deleteFile(String fileName){
			
			try {
				
				if(fileName != null){
				File file = new File(fileName);
				file.delete();
				}
				
			} catch (Exception ex) {
				
				ex.printStackTrace();

			}
		}
	
}
