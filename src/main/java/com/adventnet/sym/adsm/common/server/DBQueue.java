/*
 * Keeps one ReportQueue per table name and also maps each generation id to the queue it registered
 * on, so later calls can reach a queue either by table or by id. registerForUpdation or
 * registerForRefreshQueueUpdation must run first: the add, checkForNextUpdate and isCompleted
 * calls look the queue up and call it directly, so an unregistered table or id throws
 * NullPointerException. deRegister removes the id mapping and tells the queue to drop it.
 */
package com.adventnet.sym.adsm.common.server;

import com.adventnet.sym.adsm.common.server.reports.ReportQueue;

import java.util.Hashtable;

/**
 * Singleton holding the report queues, mapped by table name and by generation id
 */
public class DBQueue{
	
	/**
	 * Table name to ReportQueue; entries are added but never removed.
	 */
	private Hashtable queues=null;
	/**
	 * Generation id to the queue it was registered on; removed only by deRegister.
	 */
	private Hashtable generationIdQueueMap = null;
	private static DBQueue instance=null;
	
	public static DBQueue getInstance() {
	    if ( instance == null ) {
	    	synchronized(DBQueue.class) {
	    		if ( instance == null ) {
	    			instance = new DBQueue();
	    		}
	    	}
	    }
	    return instance;
	}
	
	private DBQueue() {
		queues = new Hashtable();
		generationIdQueueMap = new Hashtable();
	}
	
	public void registerForUpdation(String tableName,Long generationId, Hashtable prop){
		System.out.println("Registering to the Queue with TableName : "+tableName+", Generation ID : "+generationId+", Properties : "+prop);
		ReportQueue queue=null;
		queue=(ReportQueue)queues.get(tableName);
		if(queue==null){
			// Re-checks under the lock so two threads registering the same new table share one
			// queue instead of each creating its own.
			synchronized(this)
			{
				if(queues.get(tableName)==null){
					queue=new ReportQueue();
					queues.put(tableName,queue);
				}else{
					queue=(ReportQueue)queues.get(tableName);
					System.out.println("Two threads with queue null,second thread waits for first's lock");
				}
			}
		}
		queue.setProps(generationId, prop);
		// Only the first registration of a generation id is mapped; registering it again on a
		// different table leaves it on the original queue.
		if(generationIdQueueMap.get(generationId)==null){
			generationIdQueueMap.put(generationId,queue);
		}
	}
	
	public void deRegister(Long generationId){
		ReportQueue queue=(ReportQueue)generationIdQueueMap.remove(generationId);
		if(queue!=null){
			queue.deRegisterQueue(generationId);
		}
	}
	
	/**
	 * Creates the table's queue without mapping any generation id, so only the table-keyed add and
	 * isCompleted calls can reach it.
	 */
	public void registerForRefreshQueueUpdation(String tableName){
		if(queues.get(tableName)==null){
			synchronized(this)
			{
				if(queues.get(tableName)==null){
					queues.put(tableName,new ReportQueue());
				}
				System.out.println("Registering the Refresh queue with  new reportqueue based on the table "+tableName );
			}
		}
	}
	
	public void add(String guid,Hashtable singleRowMap,String tableName){
			ReportQueue queue=(ReportQueue)queues.get(tableName);
			queue.addToQueue(guid,singleRowMap,tableName);
	}
	
	public void add(Long generationId,String guid, String tableName)
	{ 
			ReportQueue queue=(ReportQueue)queues.get(tableName);
			queue.addToQueue(generationId,guid,tableName);
	}
	
	public void add(Long generationId,String guid,Hashtable singleRowMap,String tableName)
	{ 
			ReportQueue queue=(ReportQueue)queues.get(tableName);
			queue.addToQueue(generationId,guid,singleRowMap,tableName);
	}
	
	public void add(Long generationId,String guid,Hashtable singleRowMap,Hashtable multiRowMap,String tableName){
		add(generationId,guid,singleRowMap,multiRowMap,tableName,null);
	}
	
	public void add(Long generationId,String guid,Hashtable singleRowMap,Hashtable multiRowMap,String tableName,Hashtable stringRowMap){
			// Unlike the other add overloads, this one finds the queue by generation id and does
			// not use the table name.
			ReportQueue queue=(ReportQueue)generationIdQueueMap.get(generationId);
			queue.addToQueue(generationId,guid,singleRowMap,multiRowMap,stringRowMap);
	}
	
	public void checkForNextUpdate(Long generationId){
		ReportQueue queue=(ReportQueue)generationIdQueueMap.get(generationId);
		queue.checkForNextUpdate();
	}
		
	/**
	 * Returns true unconditionally, without checking any queue.
	 */
	public boolean isCompleted(){
	    return true;
	}
	
	public boolean isCompleted(Long generationId){
			ReportQueue queue=(ReportQueue)generationIdQueueMap.get(generationId);
			return queue.isCompleted(generationId);
	}
	
	public boolean isCompleted(String baseTableName)
	{
		ReportQueue queue=(ReportQueue)queues.get(baseTableName);
		return queue.isCompleted();
	}
}
