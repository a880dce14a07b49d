/*
 * Starts an O365Action from WAADUsersListener on its own thread, with this object passed in twice,
 * and builds a table-to-columns map from attribute properties. start() resets the run flags before
 * launching and flags the action as a multi-DC report when the IS_SELECTED value of the
 * CVCCheckBoxData row is true. stopReport() clears continueAction, then either stops the other
 * listener or waits for isCompleted.
 */
package com.adventnet.sym.adsm.common.server.reports;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

public class O365InactiveUsersListener extends WAADUsersListener{

	private ReportTask waadInactiveUsersListener = null;
	
	public O365InactiveUsersListener(Integer reportId, Long loginId, AdventNetResourceBundle rb) {
		super(reportId,loginId, rb);
	}
	
	public void start(DataObject cvcDO, StatusUpdater status)
    {
		try
		{
		// A start call made while a run is still in progress returns without doing anything.
		if(!isCompleted)
		{
			return;
		}
		this.statusController = status;
		this.continueAction = true;
		this.isCompleted= false;
		this.cvcDO = cvcDO;
		Row r =cvcDO.getRow("CVCCheckBoxData");
		// IS_SELECTED is cast to Boolean, so a null value throws and is caught below, which sets
		// isCompleted back to true.
		boolean isIncludeADIAUsers = (Boolean)r.get("IS_SELECTED");
		// Both branches build and start the same action; they differ only in setting
		// isMultiDCReport.
		if(isIncludeADIAUsers)
	 	{
			initialize();
	 	    statusController.setIsCompleted(false);
	 	    AdvReportsListener.Action o365Thread = new WAADUsersListener.O365Action(loginId, cvcDO, statusController, this, this);
	 		o365Thread.isMultiDCReport = true;
	 		o365Thread.start();
	 	}
	 	else
	 	{
	 		initialize();
	 	    statusController.setIsCompleted(false);
	 		AdvReportsListener.Action o365Thread = new WAADUsersListener.O365Action(loginId, cvcDO, statusController, this, this);
	 		o365Thread.start();
	 	}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			this.isCompleted = true;
		}
    } 
	
 	/**
 	 * Groups each ATTRIB_COLUMN_NAME under its TABLE_NAME for the attributes of the first object
 	 * id; three attributes, two in table A and one in B, give A mapped to two columns and B to
 	 * one.
 	 */
 	public Hashtable getTableColumnHash()
 	{
 		Hashtable hash = new Hashtable();
     	ArrayList attributeList = (ArrayList)attributeProps.get(objectIds.get(0));
     	for(int j=0;j<attributeList.size();j++)
      	{
     		Properties p = (Properties)(attributeList.get(j));
     		String tableName = p.getProperty("TABLE_NAME");
     		String columnName = p.getProperty("ATTRIB_COLUMN_NAME");
     		ArrayList columns = (ArrayList)(hash.get(tableName));
     		if(columns==null)
     		{
     			columns = new ArrayList();
         		hash.put(tableName,columns);
     		}
     		columns.add(columnName);
      	}
 		return hash;
 	}
 	
 	 public void stopReport()
     {
     	 continueAction=false;
         if(waadInactiveUsersListener!=null)
         {
             waadInactiveUsersListener.stop(null);
         }
         else
         {
             // Polls every 100 ms with no timeout, so the caller blocks until the running action
             // sets isCompleted.
             while(!isCompleted)
             try{ Thread.sleep(100);}catch(Exception e){e.printStackTrace();}
         }
     }
}
