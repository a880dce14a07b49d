/*
 * Runs a background thread that gathers rows per generation id into WriterObject instances and
 * flushes them. Callers add rows with addRows. The thread, started by the constructor, wakes every
 * five seconds or when addRows notifies it, then flushes every pending writer. All map access and
 * waiting use this instance's monitor.
 */
package com.adventnet.sym.adsm.common.server.reports;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.logging.Logger;

public class FileDumpWriter extends Thread
{

  static private Logger LOGGER = Logger.getLogger("ReportLogger");
  
  private Hashtable genIdVsWriterMap = null;
  private String baseTableName       = null;
  private boolean shutDown = false;
  private String tableKey = null;
  


  public FileDumpWriter ()
  {
      genIdVsWriterMap = new Hashtable();
      super.setName ("FileDumpWriterThread");
      start();
  }
    
    /**
     * Only writers created after this call receive these names, because addRows passes them when
     * it builds a new WriterObject.
     */
    public void setBaseTableName (String baseTableName, String tableKey)
    {
	this.baseTableName = baseTableName;
    this.tableKey = tableKey;
    }


    public synchronized void addRows(Hashtable rowMap, Long generationId, ArrayList guidList)
    {
	WriterObject writerObj = (WriterObject)genIdVsWriterMap.get( generationId );
	if( writerObj == null )
	{
	    writerObj = new WriterObject(generationId, baseTableName, tableKey );
	}
	writerObj.addRows( rowMap );
	writerObj.setGuidList( guidList );
	genIdVsWriterMap.put(generationId, writerObj );

	// Wakes the thread early. Its wait released this monitor, so addRows can hold the lock and
	// notify while the thread waits.
	if(writerObj.getState())
	{
	    super.notifyAll();
	}
    }

    public synchronized void flushAllObjects (Long generationId)
    {
	// Once the writer is removed, a later addRows for this id starts a fresh WriterObject.
	WriterObject obj = (WriterObject)genIdVsWriterMap.remove(generationId);
	if(obj != null)
	{
	    obj.flushAllTables();
	}
    }
    
    public synchronized void fillBaseTable (Long generationId)
    {
	WriterObject obj = (WriterObject)genIdVsWriterMap.get(generationId);
	if(obj != null)
	{
	    obj.flushBaseTable();
	}
    }   
    
    public synchronized void process() 
    {
	Enumeration e = genIdVsWriterMap.keys(); 
	while( e.hasMoreElements())
	{
	    Long     generationId = (Long)e.nextElement(); 
	    WriterObject obj;

	    obj = (WriterObject)genIdVsWriterMap.get(generationId) ;
	    
	    obj.flushAllTables();
	}

    }

    public synchronized void waitForUpdate( long t )
    {
	try
	{
	    super.wait(t);
	}
	catch( Exception e )
	{
	    e.printStackTrace();
	}
    }

    public void checkAndProcess()
    {
	waitForUpdate(5000);
	process();
    }

    public void run()
    {
	try
	{
	    while(!shutDown)
	    {
		checkAndProcess();
	    }
	}
	catch( Exception e)
	{
	    e.printStackTrace();
	}
    }
}
