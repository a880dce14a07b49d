/*
 * A background thread that batches search results by object class and writes them to the database.
 * Producers call addToQueue, which groups entries into one SearchDBObject per class and wakes the
 * worker once 500 entries are pending. The worker loop waits up to 500 ms, then process swaps out
 * the accumulated map under a lock and writes each class's rows through DBObjectUtil and its
 * results through ReportHandler. setTableProps must be called before a batch is processed, because
 * process reads the generation id from it. The thread starts in the constructor, and shutDown ends
 * the loop after the current pass.
 */
package com.adventnet.sym.adsm.common.server.admin;

import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.util.DBObjectUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SearchQueue extends Thread{

	private boolean isCompleted = false;
	private boolean shutDown = false;
	private Hashtable objects = null;
	/**
	 * Lock guarding objects and totalCount, which process swaps and resets together.
	 */
	private Object obj = new Object();
	private int totalCount = 0;
	private Hashtable tableProps = null;
	protected String tableKey = "OBJECT_GUID";
	public static Logger reportLogger = Logger.getLogger ( "ReportLogger" );

	public SearchQueue(){
		objects = new Hashtable();
		reportLogger.log ( Level.INFO, "Initialiazing Report Queue");
		// Started from the constructor, so the worker runs before the caller can call
		// setTableProps.
		start();
	}

	public boolean isCompleted(){
		// After shutdown this always reports completion; any leftover count is only logged.
		if(shutDown){
			if(totalCount > 0 ){
				reportLogger.log ( Level.INFO, "BUG : It Should not happen " + totalCount);
			}
			return true;
		}
		return isCompleted ;
	}

	public void shutDown(){
		shutDown = true ;
	}

	public void setTableProps(Hashtable props){
		tableProps = props;
	}

	public synchronized void waitForUpdate(long t){
		try{
			// Waits on this thread object's monitor, which the synchronized modifier holds; it
			// returns on notifyAll from addToQueue or after t milliseconds.
			super.wait( t );
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public synchronized void addToQueue(String objectClass, String guid, Hashtable map, Hashtable relationalMap, String uniqueId){
		// Marks work as pending, so checkForNextUpdate blocks until the worker drains it.
		isCompleted = false;
		synchronized(obj){
			totalCount++;
			SearchDBObject dbObject = (SearchDBObject)objects.get(objectClass);
			if(dbObject == null){
				dbObject = new SearchDBObject(objectClass);
				objects.put(objectClass, dbObject);
			}
			dbObject.add(guid, map, relationalMap, uniqueId);
			// Wake the worker thread once a full batch is queued
			if(totalCount >= 500){
				notifyAll();
			}
		}

	}

	public void checkForNextUpdate(){
		// Producer throttle: with 500 or more entries pending, it polls every 100 ms until the
		// worker sets isCompleted.
		if(totalCount >= 500){
			while(!isCompleted){
				try{
					Thread.sleep( 100 );
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
	}

	public void process(){
		try{
			int count = 0;
			Hashtable objs = null ;
			synchronized(obj){
				// With nothing queued it returns without touching any table.
				if(totalCount == 0){
					return ;
				}
				count = totalCount ;
				totalCount = 0 ;
				// The swap happens under the lock, so producers can keep adding to a new map while
				// this batch is written outside it.
				objs = objects ;
				objects = new Hashtable();
			}
			String domainName = (String)tableProps.get("domainName");
			Long generationId = (Long)tableProps.get("generationId");
			Enumeration e = objs.keys();
			while(e.hasMoreElements()){
				SearchDBObject dbObject = (SearchDBObject)objs.get(e.nextElement());
				ArrayList guidList = dbObject.getGuidList();
				Hashtable tableMap = dbObject.getTableMap();
				Hashtable multipleMap = dbObject.getMultipleMap();
				String baseTableName = dbObject.getBaseTable();
				String resultTableName = dbObject.getResultTable();
				// Row data is written before the result entries that refer to these GUIDs.
				DBObjectUtil.addOrUpdate( baseTableName, tableKey , guidList,tableMap, multipleMap);
                Hashtable guidVsUVH = dbObject.getGuidVsUVH();
				updateResult(generationId,resultTableName, guidList,guidVsUVH);
			}
			reportLogger.log ( Level.INFO, "Completing the Updation with the total count of " + count);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

   public void updateResult(Long generationId, String  resultTableName,ArrayList guids){
	    ReportHandler.addSIDReportResult(generationId, resultTableName, guids);	
   }
	
   public void updateResult(Long generationId, String  resultTableName,ArrayList guids,Hashtable guidVsUVH){
	    ReportHandler.addSIDReportResult(generationId, resultTableName, guidVsUVH, guids);	
   }

	public void checkAndProcess(){
		waitForUpdate(500);
		process();
		// Completion is set only when no entries arrived while the batch was being processed.
		if(totalCount == 0){
			isCompleted = true;
		}
	}

	public void run(){
		try{
			// Each pass waits up to 500 ms before processing, so shutDown takes effect within
			// roughly one pass.
			while(!shutDown){
				checkAndProcess();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
