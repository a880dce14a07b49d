package com.adventnet.sym.adsm.common.server.reports;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGenerator;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGeneratorFactory;
import com.adventnet.sym.adsm.common.server.queue.QueueUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Buffers rows for one table in a temp text file, then bulk-loads them through a temporary table.
 * Each field is separated by COPY_FILE_TO_DB_DELIMITER, and the fields must follow the table's
 * column order, because the load gives no column list.
 */
public class RecordWriter
{
	private static Logger LOGGER =Logger.getLogger("ReportLogger");
	private PrintWriter writer = null;
	private String fileName =null;
	private String tableName =null;
	private Long generationId=null;

	/**
	* Constructor
	* Creates the Tablename specific file and writer instance
	*
	*/
	public RecordWriter(String tableName)
	{
		// The temp file is opened at construction, so every instance owns one file.
		LOGGER.log(Level.FINE, "RecordWriter Constructor Called for  {0}", tableName);
		this.tableName= tableName;
		initTempFile();
	}

	/**
	* Writes the passed array list contents(i.e Guids) to the temp file
	* Params: arrayList of GUIDS, Generation Id of the Calling Runnable object, optional input id
	* 
	*/
	public void writeData(Long generationId, ArrayList guids,Long inputId)
	{
		// With a null generationId only the raw guid is written, so the target table must then
		// have a single column.
		int size=guids.size();		
		this.generationId=generationId;
		for(int i=0;i<size;i++)
		{
			String guid=(String)guids.get(i);
			if(generationId==null)
			{
				writer.println(guid);
			}		
			else if(inputId==null)
			{
				// Backslashes are doubled so the bulk loader reads them literally; for example,
				// a\b is written as a\\b.
				writer.println(generationId+QueueUtil.COPY_FILE_TO_DB_DELIMITER+guid.replaceAll("\\\\", "\\\\\\\\"));
			}else
			{
				writer.println(generationId+QueueUtil.COPY_FILE_TO_DB_DELIMITER+guid.replaceAll("\\\\", "\\\\\\\\")+QueueUtil.COPY_FILE_TO_DB_DELIMITER+inputId);
			}
		}
	}

	/**
	* Writes the passed array list contents(i.e Guids) to the temp file
	* Params: arrayList of GUIDS, Generation Id of the Calling Runnable object, map of guid to unique id
	* 
	*/
	public void writeData(Long generationId, ArrayList guids, Hashtable guidVsUVH)
	{
		int size=guids.size();		
		this.generationId=generationId;
		String uniqueId = null;
		for(int i=0;i<size;i++)
		{
			String guid=(String)guids.get(i);
			uniqueId = (String)guidVsUVH.get(guid);
			if(generationId==null)
			{
				writer.println(guid);
			}
			else if(uniqueId==null )
			{
				writer.println(generationId+QueueUtil.COPY_FILE_TO_DB_DELIMITER+guid.replaceAll("\\\\", "\\\\\\\\"));
			}
			else
			{
				writer.println(uniqueId+QueueUtil.COPY_FILE_TO_DB_DELIMITER+generationId+QueueUtil.COPY_FILE_TO_DB_DELIMITER+guid.replaceAll("\\\\", "\\\\\\\\"));
			}
		}
	}
	/**
	* Writes the passed array list contents(i.e Long ids) to the temp file
	* Params: arrayList of ids, Generation Id of the Calling Runnable object
	* Note: the optional inputId and the tableName are written as extra columns
	*/
	public void writeData(Long generationId, ArrayList guids,Long inputId,String tableName)
	{
		this.generationId=generationId;
		Long guid=null;
		int size=guids.size();	
		for(int i=0;i<size;i++)
		{
			guid=(Long)guids.get(i);
			if(inputId==null)
			{
				writer.println(generationId+QueueUtil.COPY_FILE_TO_DB_DELIMITER+guid+QueueUtil.COPY_FILE_TO_DB_DELIMITER+tableName);
			}
			else
			{
				writer.println(generationId+QueueUtil.COPY_FILE_TO_DB_DELIMITER+guid+QueueUtil.COPY_FILE_TO_DB_DELIMITER+inputId+QueueUtil.COPY_FILE_TO_DB_DELIMITER+tableName);
			}
		}
	}

	/**
	* Writes the passed array list contents(i.e Guids) to the temp file
	* Params: arrayList of GUIDS, Generation Id of the Calling Runnable object
	* The domain controller is written as an extra column after the guid
	*/
	public void writeData(Long generationId, ArrayList guids,String domainController)
	{
		int size=guids.size();		
		this.generationId=generationId;
		for(int i=0;i<size;i++)
		{
			String guid=(String)guids.get(i);
			writer.println(generationId+QueueUtil.COPY_FILE_TO_DB_DELIMITER+guid.replaceAll("\\\\", "\\\\\\\\")+QueueUtil.COPY_FILE_TO_DB_DELIMITER+domainController);
		}
	}

	/**
	* Writes the passed array list contents(i.e property tables keyed by unique id) to the temp file
	* Params: arrayList of property tables, key of the unique id in each table
	* 
	*/	
	public void writeData(Long generationId, ArrayList uniqueIDPropList,Long inputId,String tableName,String tableKey)
	{
		this.generationId=generationId;
		int size=uniqueIDPropList.size();

		String key=null;
		Hashtable prop=null;
		Object valueObj=null;
		for(int i=0;i<size;i++)
		{
			prop=(Hashtable)uniqueIDPropList.get(i);
			StringBuilder sb = new StringBuilder();
			sb.append(generationId+QueueUtil.COPY_FILE_TO_DB_DELIMITER+(Long)prop.get(tableKey));
			if(inputId!=null)
			{
				sb.append(QueueUtil.COPY_FILE_TO_DB_DELIMITER+inputId);
			}

			sb.append(QueueUtil.COPY_FILE_TO_DB_DELIMITER+tableName);
			Enumeration e=prop.keys();
			while(e.hasMoreElements())
			{
				key=(String)e.nextElement();
				// Skips the key column because it was already written second.
				if(key.equalsIgnoreCase(tableKey))
					continue;
				valueObj=prop.get(key);

				sb.append(QueueUtil.COPY_FILE_TO_DB_DELIMITER+valueObj);
			}
			writer.println(sb.toString());
		}

	}

	/**
	* Flushes the content to the file and Dump it into Database
	* Once loaded it deletes the file
	*/	
	public synchronized void flush()
	{
		writeToFile();
		dumpToDatabase();
	}
	/**
	* Creates New File to store Data Content before writing it to the Database
	*/
	private void initTempFile()
	{
		try
		{
			String dirName=System.getProperty("server.home")+File.separator+"temp";
			File dir=new File(dirName);
			if(!dir.exists())
			{
	        	dir.mkdir();
			}
			// The time and a random number keep file names distinct when several writers serve the
			// same table.
			Long randomNumber = ReportAttributeHandler.getInstance().getRandomNumber();
			this.fileName=dirName+File.separator+tableName+"_"+System.currentTimeMillis()+"_"+randomNumber+".txt";
			//Uses the configured file encoding instead of the system default
			FileOutputStream fStream = new FileOutputStream(this.fileName,false);
			// Uses the configured file encoding so the loader reads the same bytes the file holds.
			OutputStreamWriter oStreamWriter = new OutputStreamWriter(fStream,QueueUtil.getFileEncoding());
			writer=new PrintWriter(new BufferedWriter(oStreamWriter),false);
			
			LOGGER.log(Level.FINE, "[RecordWriter.initTempFile()] Created new temp file as {0}{1}{2}",new Object []{dirName,File.separator,this.fileName});
		}
		catch(IOException ioe)
		{
			LOGGER.log(Level.WARNING, " Exception while opening file for table: {0}",tableName);
			LOGGER.log(Level.WARNING, " Exception while opening file to log flows: {0}",ioe);
		}
	}

	/**
	* Writes the content to the File using Print Writer
	* Close the Stream
	*/
	private void writeToFile()
	{
		writer.flush();
		closeWriters();
	}

	/**
	* Closes the Print Writers 
	*/
	 private void closeWriters() 
	 {
		try 
		{
			writer.close();
			writer = null;
		}catch(Exception ex){
			LOGGER.log(Level.INFO," Exception while closing file {0}",ex.getMessage());
		}
	}

	 /**
	 * Loads the file into a temp table and inserts its rows into the table
	 */
	private synchronized void dumpToDatabase()
	{
		RelationalAPI rapi = RelationalAPI.getInstance();
		if(fileName!=null)
		{
			try
			{
				File tmpFile=new File(fileName);
				// Forward slashes keep the path usable in the load SQL on Windows as well.
				String filePath=tmpFile.getCanonicalPath();
				filePath= filePath.replace('\\', '/');
				// The temp table name is tied to the last generationId passed to writeData, so
				// concurrent generations on one table use separate temp tables.
				String tempTableName = tableName+"_"+generationId;

				//************************************
				//creating new table definition
				//************************************
				TableDefinition tempTableDef = new TableDefinition();
				tempTableDef.setTableName(tempTableName);

				//copy all the columns to the new table
				TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
				List columns = tableDef.getColumnList();
				//we are creating string buffer for table columns and the column condition
				StringBuilder cols = new StringBuilder();
				StringBuilder colCon = new StringBuilder();
				for(int i=0; i<columns.size();i++)
				{
					ColumnDefinition colDef = (ColumnDefinition)columns.get(i);
					// Only name, description, type and length are copied, so the temp table has no
					// keys or indexes, which keeps the bulk load fast.
					ColumnDefinition tempColDef = new ColumnDefinition();
					tempColDef.setColumnName(colDef.getColumnName());
					tempColDef.setDescription(colDef.getDescription());
					tempColDef.setDataType(colDef.getDataType());
					tempColDef.setMaxLength(colDef.getMaxLength());
					tempTableDef.addColumnDefinition(tempColDef);

					if (i!=0){
						cols.append(",");
						colCon.append(" AND ");
					}
					cols.append(colDef.getColumnName());
					// Builds the join condition used to match temp-table rows against the target
					// table, for example T.A = T_7.A AND T.B = T_7.B.
					colCon.append(tableName+"."+colDef.getColumnName()+" = "+tempTableName+"."+colDef.getColumnName());
				}
				
				//************************************
				//creating new table with no indexes.
				//************************************
				String createQuery = rapi.getCreateTableSQL(tempTableDef);
				DBUtil.executeQuery(createQuery);

				//************************************
				//updating data to the temp table (which doesnt have any index)
				//************************************
				String columnOrder = cols.toString(); 
				QueryGenerator queryGen = QueryGeneratorFactory.getInstance().getQueryGenerator();
				// The loader splits fields on a tab and lines on CRLF.
				queryGen.loadDataQuery(tempTableName, null, filePath, "\t", "\r\n", null, null);
				// Once the rows are loaded into the temp table the file is no longer needed.
				deleteFile();
				
				//************************************
				//Insert into the table the temp table rows matched by the column condition
				//************************************
				String query=queryGen.getInsertQueryForResultTable(tableName, tempTableName, columnOrder, colCon.toString());

				LOGGER.log(Level.FINE, "result update query is "+query);
				
				DBUtil.executeQuery(query);
				
				// The temp table is dropped only on success; an exception before this line leaves
				// it in place.
				DBUtil.executeQuery("DROP TABLE "+tempTableName);
		}
				catch(Exception exp)
				{
					LOGGER.log(Level.INFO, "[RecordWriter.run()] Exception while loading data to table {0}",tableName);
					exp.printStackTrace();
				}
			}
			
		}

	/**
	 * Deletes the temp file
	 */
	private void deleteFile()
	{
		try
		{
			if(this.fileName==null)
			{
				return;
			}
			File tmpFile=new File(fileName);
			boolean del=tmpFile.delete();
			tmpFile=null;
			LOGGER.log(Level.FINE, " Deleted tmp file {0} when closing service{1}",new Object[]{fileName,del});
		}
		catch(Exception ex)
		{
				ex.printStackTrace();
		}
	}
}
