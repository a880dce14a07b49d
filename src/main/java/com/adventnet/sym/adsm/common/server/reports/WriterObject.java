package com.adventnet.sym.adsm.common.server.reports;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Rows buffered for one generation id: the GUIDs of the base table and, per table, the rows
 * (property tables keyed by tableKey) of that table. Flushing writes them through a RecordWriter
 * per table and empties the buffers.
 */
public class WriterObject
{
    static private Logger LOGGER = Logger.getLogger("ReportLogger");

    /** Buffered rows from which FileDumpWriter is woken for an early flush. */
    private static final int FLUSH_LIMIT = 300;

    private Long generationId = null;
    private String baseTableName = null;
    private String tableKey = null;
    private Hashtable tableVsRows = new Hashtable();
    private ArrayList guidList = new ArrayList();

    public WriterObject(Long generationId, String baseTableName, String tableKey)
    {
	this.generationId = generationId;
	this.baseTableName = baseTableName;
	this.tableKey = tableKey;
    }

    /**
     * Appends the rows of each table in rowMap (table name to list of rows).
     */
    public synchronized void addRows(Hashtable rowMap)
    {
	if (rowMap == null)
	{
	    return;
	}
	Enumeration e = rowMap.keys();
	while (e.hasMoreElements())
	{
	    String tableName = (String) e.nextElement();
	    ArrayList rows = (ArrayList) tableVsRows.get(tableName);
	    if (rows == null)
	    {
		rows = new ArrayList();
		tableVsRows.put(tableName, rows);
	    }
	    rows.addAll((ArrayList) rowMap.get(tableName));
	}
    }

    /**
     * Adds the base table GUIDs not buffered yet.
     */
    public synchronized void setGuidList(ArrayList guids)
    {
	if (guids == null)
	{
	    return;
	}
	for (Object guid : guids)
	{
	    // Duplicates within one call and across calls are both kept out.
	    if (!guidList.contains(guid))
	    {
		guidList.add(guid);
	    }
	}
    }

    /**
     * True when enough rows are buffered to flush before the writer's next timed flush.
     */
    public synchronized boolean getState()
    {
	int count = guidList.size();
	Enumeration e = tableVsRows.elements();
	while (e.hasMoreElements())
	{
	    count += ((ArrayList) e.nextElement()).size();
	}
	return count >= FLUSH_LIMIT;
    }

    /**
     * Writes the buffered GUIDs to the base table.
     */
    public synchronized void flushBaseTable()
    {
	if (guidList.isEmpty() || baseTableName == null)
	{
	    return;
	}
	try
	{
	    RecordWriter writer = new RecordWriter(baseTableName);
	    writer.writeData(generationId, guidList, (Long) null);
	    writer.flush();
	}
	catch (Exception e)
	{
	    LOGGER.log(Level.INFO, "Exception while writing the base table " + baseTableName, e);
	}
	// The buffer is replaced even after a failed write, so those GUIDs are not written again.
	guidList = new ArrayList();
    }

    /**
     * Writes the base table GUIDs, then the buffered rows of every table.
     */
    public synchronized void flushAllTables()
    {
	// GUIDs of the base table are written before the rows of the other tables.
	flushBaseTable();
	Enumeration e = tableVsRows.keys();
	while (e.hasMoreElements())
	{
	    String tableName = (String) e.nextElement();
	    ArrayList rows = (ArrayList) tableVsRows.get(tableName);
	    // Empty lists are skipped, so no writer is made for them.
	    if (rows.isEmpty())
	    {
		continue;
	    }
	    try
	    {
		RecordWriter writer = new RecordWriter(tableName);
		writer.writeData(generationId, rows, null, tableName, tableKey);
		writer.flush();
	    }
	    catch (Exception ex)
	    {
		LOGGER.log(Level.INFO, "Exception while writing the table " + tableName, ex);
	    }
	}
	// All rows are dropped here, including those of a table whose write failed.
	tableVsRows = new Hashtable();
    }
}
