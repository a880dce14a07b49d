/*
 * Buffers report rows on its own thread and writes them to the database in batches; the thread
 * starts when an instance is constructed. Producers register a generation with setProps, then call
 * an addToQueue overload, which records the guid in a shared de-duplicated list, merges row data
 * into shared maps and appends to a pending list stored in that generation's property table under
 * the base table name. The worker wakes every 300 ms or when a size threshold is crossed, swaps
 * the buffers under the lock, writes them outside it, then passes each generation's batch to
 * ReportHandler by its resultHandling mode.
 */
package com.adventnet.sym.adsm.common.server.reports;

import com.adventnet.sym.adsm.common.server.util.DBObjectUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ReportQueue extends Thread{

	/**
	 * Set by shutDown and checked by run before each cycle; once true, both isCompleted methods
	 * report true.
	 */
	private boolean shutDown = false;
	/**
	 * Guids waiting for the next batch, each held once; process and resultTableProcess replace it
	 * with a new list under the lock, so producers never append to a batch that is being written.
	 */
	private ArrayList guidList = null;
	/**
	 * Maps each table name to its accumulated row list for the base and related tables; filled by
	 * the private addToQueue merge and swapped out by process.
	 */
	private Hashtable tableRowMap = null;
	private Hashtable relationalTableRowMap = null;
	/**
	 * Maps each generation id to a per-table map of Rows and ColumnOrder built by addStringRows;
	 * the writer receives it after the database write.
	 */
	private Hashtable genIdRowMap = null;
	private Object obj = new Object();
	private int totalCount =0;
	/**
	 * Maps each generation id to its property table: resultTableName, resultHandling, inputId, the
	 * string flag isCompleted, and, under the key equal to baseTableName, the list of guids or row
	 * maps still pending for that generation.
	 */
	private Hashtable generationIdPropMap = null;
	public Hashtable folderPermissionVsGidMap = new Hashtable();
	public FileDumpWriter writer = null;
	protected String domainController = null;
	/**
	 * Queue-wide rather than per generation: each setProps call and the three-argument addToQueue
	 * overwrite it, and every generation's pending list is looked up under its current value.
	 */
	private String baseTableName = null;
	protected String tableKey = "OBJECT_GUID";
	/**
	 * Once any setProps call supplies this key it stays true, and process takes the result-table
	 * path for all generations.
	 */
	protected boolean isResultTableUpdation = false;
	public static Logger reportLogger=Logger.getLogger("ReportLogger");

	/**
	 * Creates empty buffers and a writer, then starts the thread, so run may already be executing
	 * before the constructor returns and before any generation is registered.
	 */
	public ReportQueue()
	{
		reportLogger.log(Level.INFO,"Initialiazing Report Queue");
		guidList = new ArrayList();
		tableRowMap = new Hashtable();
		relationalTableRowMap = new Hashtable();
		genIdRowMap = new Hashtable();
		generationIdPropMap = new Hashtable();
		writer = new FileDumpWriter();
		this.setName("ReportQueueThread");
		this.start();
	}

	/**
	 * Reports false while the generation still has pending entries or its flag is the string
	 * false; when the flag is true, it first flushes the writer's objects for that generation. The
	 * generation must be registered with setProps, because its property table is read without a
	 * null check.
	 */
	public boolean isCompleted(Long generationId)
	{
		if(shutDown)
		{
			if(guidList.size() > 0)
			{
				reportLogger.log(Level.INFO,"BUG : It Should not happen "+guidList);
			}
			return true;
		}
		Hashtable genProp = (Hashtable)generationIdPropMap.get(generationId);
		ArrayList guids = (ArrayList)genProp.get((Object)baseTableName);
		if(guids != null && guids.size() > 0)
		{
			return false;
		}
		if(genProp.get("isCompleted").equals("false")){
			return false;
		}else if(genProp.get("isCompleted").equals("true")){
			writer.flushAllObjects(generationId);

		}

		return true;
	}

	/**
	 * Checks only the shared guid list, so it reports completion for all generations together
	 * rather than for one.
	 */
	public boolean isCompleted(){

		reportLogger.log(Level.INFO,"guids "+guidList);
		if(shutDown)
		{
			if(guidList.size() > 0)
			{
				reportLogger.log(Level.INFO,"BUG : It Should not happen "+guidList);
			}
			return true;
		}
		if(guidList != null && guidList.size() > 0)
		{
			return false;
		}
		return true;
	}

	public void shutDown()
	{
		shutDown = true;
	}

	/**
	 * Registers or re-registers a generation. The flag starts as true, so a generation with
	 * nothing queued counts as complete. tableKey keeps its previous value, initially OBJECT_GUID,
	 * when props omits it. An existing property table is reused, so a pending list already stored
	 * in it is kept.
	 */
	public void setProps(Long generationId,Hashtable props)
	{
		baseTableName = (String)props.get("baseTableName");
		if(props.get("tableKey")!=null){
			tableKey = (String)props.get("tableKey");

		}
		Hashtable genProp = (Hashtable)generationIdPropMap.get(generationId);
		if(genProp == null)
		{
			genProp = new Hashtable();
		}
		genProp.put("resultTableName",props.get("resultTableName"));
		genProp.put("resultHandling",props.get("resultHandling"));
		genProp.put("isCompleted","true");
		if(props.get("inputId") != null)
		{
			genProp.put("inputId",(Long)props.get("inputId"));
		}
		generationIdPropMap.put(generationId,genProp);
		if(props.get("isResultTableUpdation")!=null)
		{
			isResultTableUpdation=true;
		}
		writer.setBaseTableName(baseTableName,tableKey);
	}

	/**
	 * After removal, batches already swapped out for this generation are dropped with a warning by
	 * updateResult or updateResultTable.
	 */
	public void deRegisterQueue(Long generationId)
	{
		generationIdPropMap.remove(generationId);

	}

	/**
	 * Blocks for up to t milliseconds or until a producer calls notifyAll; the monitor is released
	 * while waiting.
	 */
	synchronized public void waitForUpdate(long t){
		try
		{
			super.wait(t);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	public void setUpdateResult(Long generationId){

		Hashtable genProp = (Hashtable)generationIdPropMap.get(generationId);
		genProp.put("updateResult","true");
	}

	/**
	 * Queues a bare guid for the generation. The shared list stays de-duplicated, but the
	 * generation's pending list records every call. At 300 shared guids the worker is woken early
	 * instead of waiting out its 300 ms timeout.
	 */
	synchronized public void addToQueue(Long generationId ,String guid,String tableName)
	{
		if(!guidList.contains(guid))
		{
			this.guidList.add(guid);
		}
		Hashtable genProp = (Hashtable)generationIdPropMap.get(generationId);
		genProp.put("isCompleted", "false");
		ArrayList guids = (ArrayList)genProp.get((Object)baseTableName);
		if (guids == null ) {
			guids = new ArrayList();
		}
		guids.add(guid);
		genProp.put((Object)baseTableName, guids);
		if(guidList.size() >= 300)
		{
			this.notifyAll();
		}

	}

	/**
	 * Works like the guid overload but appends the row map itself to the pending list, which is
	 * the shape resultTableProcess reads when result-table updation is on.
	 */
	synchronized public void addToQueue(Long generationId ,String guid,Hashtable map,String tableName)
	{
		if(!guidList.contains(guid))
		{
			this.guidList.add(guid);
		}
		Hashtable genProp = (Hashtable)generationIdPropMap.get(generationId);
		genProp.put("isCompleted", "false");
		ArrayList rowMapList = (ArrayList)genProp.get((Object)baseTableName);
		if (rowMapList == null ) {
			rowMapList = new ArrayList();
		}
		rowMapList.add(map);
		genProp.put((Object)baseTableName, rowMapList);
		if(guidList.size() >= 300)
		{
			this.notifyAll();
		}

	}

	/**
	 * Merges rows without a generation and makes tableName the queue-wide base table, which
	 * changes where every generation's pending list is looked up.
	 */
	synchronized public void addToQueue(String guid,Hashtable map,String tableName)
	{
		if(!guidList.contains(guid))
		{
			this.guidList.add(guid);
		}
		addToQueue(map, tableRowMap);
		baseTableName = tableName;
		if(guidList.size() >= 300)
		{
			this.notifyAll();
		}

	}

	/**
	 * Main bulk entry point: merges base and relational rows, stores string rows for the
	 * generation and records the guid as pending. It wakes the worker at 500 queued guids. At 5000
	 * it blocks the caller until process swaps the list; wait(10) releases the monitor so the
	 * worker can take the lock.
	 */
	synchronized public void addToQueue(Long generationId ,String guid,Hashtable map,Hashtable relationalMap, Hashtable stringRowMap)
	{


		// Reads the domain controller from the text of this table's first row: the value starts
		// after the first quote following DOMAIN_CONTROLLER_NAME= and ends before the next quote
		// that is followed by a space. It is stored queue-wide and passed along with
		// addDomaincontrollervalues results.
		if(map.containsKey("ADSMGPOVersions")){

			ArrayList resultlist = (ArrayList)map.get("ADSMGPOVersions");
			String m = ""+resultlist.get(0);
			int n = m.indexOf("DOMAIN_CONTROLLER_NAME=");
			int o = m.indexOf("\"", n);
			int k = m.indexOf("\" ", o+1);
			this.domainController = m.substring(o+1, k);

		}

		if(!guidList.contains(guid))
		{
			this.guidList.add(guid);
		}

		addToQueue(map, tableRowMap);
		addToQueue(relationalMap, relationalTableRowMap);

		Hashtable genProp = (Hashtable)generationIdPropMap.get(generationId);
		if(stringRowMap != null && !stringRowMap.isEmpty())
		{
			addStringRows(stringRowMap,generationId);
		}

		ArrayList guids = (ArrayList)genProp.get((Object)baseTableName);
		genProp.put("isCompleted", "false");
		if (guids == null ) {

			guids = new ArrayList();

		}
		guids.add(guid);
		genProp.put((Object)baseTableName, guids);
		if(guidList.size() >= 500)
		{
			this.notifyAll();
		}
		while(guidList.size() >= 5000)
		{
			try{
				super.wait(10);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}



	/**
	 * Consumes the caller's map: each table entry, and its Rows and ColumnOrder keys, are removed
	 * as they are merged. Rows are appended to the generation's existing rows for that table, and
	 * the first ColumnOrder seen is kept.
	 */
	private void addStringRows(Hashtable stringRowMap, Long generationId)
	{

		Hashtable rowMap = (Hashtable)genIdRowMap.get(generationId);
		if(rowMap == null)
		{
			rowMap = new Hashtable();
		}

		Enumeration enumeration = stringRowMap.keys();
		String tableName = null;
		while(enumeration.hasMoreElements())
		{
			tableName = (String)enumeration.nextElement();
			Hashtable colVsRowsMap = (Hashtable)stringRowMap.remove(tableName);
			String columnOrder = (String)colVsRowsMap.remove("ColumnOrder");
			ArrayList source = (ArrayList)colVsRowsMap.remove("Rows");

			Hashtable columnsVsRowsMap = (Hashtable)rowMap.get(tableName);
			if(columnsVsRowsMap==null)
			{
				columnsVsRowsMap = new Hashtable();
			}
			ArrayList destination = (ArrayList)columnsVsRowsMap.get("Rows");
			if(destination==null)
			{
				destination = new ArrayList();
			}
			destination.addAll(source);
			columnsVsRowsMap.put("Rows",destination);
			if(columnsVsRowsMap.get("ColumnOrder")==null)
			{
				columnsVsRowsMap.put("ColumnOrder",columnOrder);
			}

			rowMap.put(tableName,columnsVsRowsMap);

		}
		genIdRowMap.put(generationId,rowMap);

	}

	/**
	 * The parameter shadows the field, so the same merge serves both the base and the relational
	 * maps; each table's row list is appended to, and created on first use.
	 */
	private void addToQueue(Hashtable map,Hashtable tableRowMap)
	{
		Enumeration enumeration = map.keys();
		String tableName = null;
		while(enumeration.hasMoreElements())
		{
			tableName = (String)enumeration.nextElement();
			ArrayList source = (ArrayList)map.get(tableName);
			ArrayList destination = (ArrayList)tableRowMap.get(tableName);
			if(destination==null)
			{
				destination = new ArrayList();

				tableRowMap.put(tableName, destination);
			}
			destination.addAll(source);

		}
	}

	public void checkForNextUpdate()
	{

	}

	/**
	 * Swaps every shared buffer and detaches each generation's pending list under the lock, then
	 * performs the database write and result handling outside it, so producers are not blocked
	 * during I/O. Exceptions are printed, and the detached batch is not requeued.
	 */
	public void process()
	{
		if(isResultTableUpdation)
		{
			resultTableProcess();
			return;
		}
		try
		{
			ArrayList l   =  null;
			Hashtable h   =  null;
			Hashtable relMap = null;
			Hashtable genIdStringMap = null;
			Hashtable genGuidMap = new Hashtable();
			synchronized (this){
				if(guidList.size() == 0)
				{
					return;
				}
				l  =  guidList;
				h  =  tableRowMap;
				genIdStringMap = genIdRowMap;
				relMap = relationalTableRowMap;
				guidList = new ArrayList();
				tableRowMap = new Hashtable();
				relationalTableRowMap = new Hashtable();
				genIdRowMap = new Hashtable();
				Enumeration e = generationIdPropMap.keys();
				while(e.hasMoreElements())
				{
					Long generationId = (Long)e.nextElement();
					Hashtable genProp     = (Hashtable)generationIdPropMap.get(generationId);
					ArrayList guidList = (ArrayList)genProp.remove((Object)baseTableName);
					if(guidList!=null)
					{
						genGuidMap.put(generationId,guidList);
					}
					// Called for every registered generation, including generations with nothing
					// pending in this batch.
					writer.fillBaseTable(generationId);
				}
			}
			// Running total across all batches, used for logging and never reset.
			totalCount    += l.size();
			DBObjectUtil.addOrUpdate(baseTableName,tableKey,l,h, relMap);
			processResult(genGuidMap,genIdStringMap);

			reportLogger.log(Level.INFO,"Completing the Updation with the total count of "+totalCount);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}


	/**
	 * Result-table path: only the shared guid list is swapped, and each generation's pending row
	 * maps are detached under the lock before they are written.
	 */
	private void resultTableProcess()
	{
		try
		{
			ArrayList l       =  null;
			Hashtable genGuidRowMap = new Hashtable();
			synchronized (this){
				if(guidList.size() == 0)
				{
					return;
				}
				l  =  guidList;
				guidList = new ArrayList();
				Enumeration e = generationIdPropMap.keys();
				while(e.hasMoreElements())
				{
					Long generationId = (Long)e.nextElement();
					Hashtable genProp     = (Hashtable)generationIdPropMap.get(generationId);
					ArrayList rowList = (ArrayList)genProp.remove((Object)baseTableName);
					if(rowList!=null)
					{
						genGuidRowMap.put(generationId,rowList) ;
					}
				}
			}


			processResultTable(genGuidRowMap);
		}
		catch(Exception e)
		{
			reportLogger.log(Level.WARNING,"Result table processing failed",e);
		}
	}

	private void processResultTable(Hashtable genGuidRowMap)
	{

		Enumeration e = genGuidRowMap.keys();
		while(e.hasMoreElements())
		{
			Long generationId = (Long)e.nextElement();
			ArrayList rowMapList = (ArrayList)genGuidRowMap.get(generationId);
			if(rowMapList!=null)
			{
				try
				{
					this.updateResultTable(generationId, rowMapList);
				}
				catch(Exception ex)
				{
					reportLogger.log(Level.WARNING,"Result table update failed for generation "+generationId+" with "+rowMapList.size()+" rows",ex);
				}
			}
		}

	}

	/**
	 * The finally block marks the generation complete even when the handler throws, but only if no
	 * new rows were queued for it since the swap. The lock keeps that check consistent with
	 * concurrent addToQueue calls.
	 */
	private void updateResultTable(Long generationId,ArrayList rowMapList)
	{
		Hashtable genProp     = (Hashtable)generationIdPropMap.get(generationId);
		if(genProp == null)
		{
			reportLogger.log(Level.WARNING,"Generation "+generationId+" deregistered, dropping "+rowMapList.size()+" rows");
			return;
		}
		try
		{
		String resultTableName = (String)genProp.get("resultTableName");
		String resultHandling  = (String)genProp.get("resultHandling");
		// Only updateNTFSMultiReportResult and add are handled here; any other mode writes nothing
		// but still goes through the completion check.
		if(resultHandling.equalsIgnoreCase("updateNTFSMultiReportResult"))
		{
			ReportHandler.addNTFSMultiReportResult(generationId,resultTableName,rowMapList,(Long)genProp.get("inputId"),baseTableName);
		}
		else if(resultHandling.equalsIgnoreCase("add"))
		{
			ReportHandler.addSIDReportResult(generationId,resultTableName,rowMapList,(Long)genProp.get("inputId"));
		}
		}
		finally
		{
		synchronized(this)
		{
			ArrayList list = (ArrayList)genProp.get((Object)baseTableName);
			if (list==null||list.size()==0)
			{
				genProp.put("isCompleted", "true");
			}

		}
		}
	}

	/**
	 * String rows are written before result handling, and only for generations that had pending
	 * guids in this batch.
	 */
	private void processResult(Hashtable genGuidMap,Hashtable genIdStringMap)
	{


		Enumeration e = genGuidMap.keys();
		while(e.hasMoreElements())
		{
			Long generationId = (Long)e.nextElement();
			ArrayList guidList = (ArrayList)genGuidMap.get(generationId);
			Hashtable rowMap = (Hashtable)genIdStringMap.remove(generationId);
			if(rowMap!=null)
			{
				writer.addRows(rowMap,generationId,guidList);
			}
			if(guidList!=null)
			{
				this.updateResult(generationId, guidList);
			}

		}




	}

	/**
	 * Dispatches on resultHandling, compared case-insensitively; an unmatched mode writes nothing.
	 * For example, updateMultiValues with the result table ADSMReplStatusResult goes to
	 * addReplReportResult, and with any other table to addNTFSReportResult.
	 */
	private void updateResult(Long generationId,ArrayList guids)
	{
		Hashtable genProp     = (Hashtable)generationIdPropMap.get(generationId);
		if(genProp == null)
		{
			reportLogger.log(Level.WARNING,"Generation "+generationId+" deregistered, dropping "+guids.size()+" rows");
			return;
		}
		String resultTableName = (String)genProp.get("resultTableName");
		String resultHandling  = (String)genProp.get("resultHandling");
		if(resultHandling.equalsIgnoreCase("add"))
		{
			ReportHandler.addSIDReportResult(generationId,resultTableName,guids,(Long)genProp.get("inputId"));
		}
		else if(resultHandling.equalsIgnoreCase("addOrUpdate"))
		{
			ReportHandler.checkAndAddSIDReportResult(generationId,resultTableName,guids,(Long)genProp.get("inputId"));
		}
		else if(resultHandling.equalsIgnoreCase("addUniqueValues"))
		{
			ReportHandler.addUIDReportResult(generationId,resultTableName,guids,baseTableName,tableKey,(Long)genProp.get("inputId"));
		}
		else if(resultHandling.equalsIgnoreCase("updateMultiValues"))
		{
			if(resultTableName.equalsIgnoreCase("ADSMReplStatusResult"))
			{
				ReportHandler.addReplReportResult(generationId,resultTableName,guids,(Long)genProp.get("inputId"),baseTableName,tableKey);
			}else{
				ReportHandler.addNTFSReportResult(generationId,resultTableName,guids,(Long)genProp.get("inputId"),baseTableName,tableKey);
			}
		}
		else if(resultHandling.equalsIgnoreCase("addDomaincontrollervalues"))
		{
			ReportHandler.addSIDReportResult(generationId,resultTableName,guids,(Long)genProp.get("inputId"), domainController);
		}
		// Marks the generation complete only when no guids arrived for it after process detached
		// this batch; otherwise the next cycle handles them and repeats this check.
		synchronized (this)
		{
			ArrayList guidList = (ArrayList)genProp.get((Object)baseTableName);
			if (guidList == null || guidList.size() == 0)
			{
				genProp.put("isCompleted", "true");
			}
		}
	}

	/**
	 * One worker cycle: wait up to 300 ms or until notified, then drain whatever is queued.
	 */
	public void checkAndProcess()
	{
		this.waitForUpdate(300l);
		process();
	}

	/**
	 * Loops until shutDown is set, checking the flag once per cycle, so stopping can lag by up to
	 * one wait and one batch.
	 */
	@Override
	public void run()
	{
		try
		{
			while(true && !shutDown)
			{
				checkAndProcess();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
