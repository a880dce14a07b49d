/*
 * Merges rows grouped by table name into a DataObject and saves it, with special handling for one
 * configured table and Long column. add inserts rows that have no match and otherwise updates the
 * old row; for the configured table it keeps the larger value (isGreaterCheck) or the smaller one,
 * and puts back old values of the protected columns. updateResult hands results to ReportHandler.
 */
package com.adventnet.sym.adsm.common.server.reports;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBObjectUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class ReportUpdateColQueue extends ReportQueue 
{
	private String tableName = null;
	private String columnName = null;
	private boolean isGreaterCheck = false;
	/**
	 * Keys name protected columns; add overwrites the values with each matched row's old values,
	 * so this caller-supplied map changes on every call.
	 */
	private Hashtable notToBeUpdatedList = null;
	   
	public ReportUpdateColQueue(String tableName, String columnName,boolean isGreaterCheck)
	{
		this.tableName = tableName;
		this.columnName = columnName;
		this.isGreaterCheck = isGreaterCheck;
	}
	
	public ReportUpdateColQueue(String tableName, String columnName, Hashtable notToBeUpdatedList,boolean isGreaterCheck)
	{
		this.tableName = tableName;
		this.columnName = columnName;
		this.isGreaterCheck = isGreaterCheck;
		this.notToBeUpdatedList = notToBeUpdatedList;
	}

	public ReportUpdateColQueue(String tableName, String columnName,boolean isGreaterCheck,boolean separateThread)
	{
		this.tableName = tableName;
		this.columnName = columnName;
		this.isGreaterCheck = isGreaterCheck;
	}
	
	public ReportUpdateColQueue(String tableName, String columnName, Hashtable notToBeUpdatedList,boolean isGreaterCheck,boolean separateThread)
	{
		this.tableName = tableName;
		this.columnName = columnName;
		this.isGreaterCheck = isGreaterCheck;
		this.notToBeUpdatedList = notToBeUpdatedList;
	}

	public void updateResult(Long generationId , String resultTableName, ArrayList ids)
  {
  	ReportHandler.checkAndAddSIDReportResult(generationId, resultTableName, ids);
  }

	public void add(DataObject dataObject,String table, Hashtable rowsByTable)
	{
		try
		{
			// A table absent from rowsByTable gives a null list, and the resulting exception is
			// only printed, so nothing is saved.
			ArrayList list = (ArrayList)rowsByTable.get(table);
			for(int i=0;i<list.size();i++)
			{
				Row r = (Row)list.get(i);
				Row oldRow = dataObject.getRow(table,r);
				if(oldRow == null)
				{
					dataObject.addRow(r);
				}
				else
				{			
					long  oldVal = 0;
					long newVal = 0;
					if(table.equalsIgnoreCase(tableName))
					{
						// Both rows must hold a non-null Long here; otherwise the exception ends
						// the loop before the save.
						oldVal = ((Long)oldRow.get(columnName)).longValue();
						newVal = ((Long)r.get(columnName)).longValue();
						// Remember the existing values of the columns that must not be overwritten
						if(notToBeUpdatedList != null)
						{
							Enumeration e = notToBeUpdatedList.keys(); 
							String key = null;
							while(e.hasMoreElements())
							{
								key = (String)e.nextElement();
								if(oldRow.get(key) != null)
								{
									// The shared map is filled with this row's values; keys this
									// row has no value for are reset to empty below.
									notToBeUpdatedList.put(key,(String)oldRow.get(key));
								}
								else
								{
									// The empty string marks a missing old value, so the restore
									// loop leaves that column as updateRowValues set it.
									notToBeUpdatedList.put(key,""); //No I18N
								}
							}
						}
					}
					DBObjectUtil.updateRowValues(oldRow,r,table);
					if(table.equalsIgnoreCase(tableName))
					{
						// Runs after updateRowValues so the chosen value is the one kept. Example:
						// old 5, new 3 keeps 5 with isGreaterCheck and 3 without it.
						if(isGreaterCheck)
						{
							if(newVal > oldVal)
							{
								oldRow.set(columnName,new Long(newVal));
							}
							else
							{
								oldRow.set(columnName,new Long(oldVal));
							}
						}
						else
						{
							if(newVal < oldVal)
							{
								oldRow.set(columnName,new Long(newVal));
							}
							else
							{
								oldRow.set(columnName,new Long(oldVal));
							}	
						}
						if(notToBeUpdatedList != null)
						{
							Enumeration e = notToBeUpdatedList.keys(); 
							String key = null;
							while(e.hasMoreElements())
							{
								key = (String)e.nextElement();
								if(!notToBeUpdatedList.get(key).equals("")) //No I18N
								{
									oldRow.set(key,notToBeUpdatedList.get(key));
								}
							}
						}
					}			
					dataObject.updateRow(oldRow);
				}
			}
			// One save for the whole DataObject, skipped when any row threw.
			CommonUtil.getPersistence().update(dataObject);  
		}
		catch(Exception e)
		{
		 e.printStackTrace();
	  }
	}

}
