package com.calvodex.ads.fw.agent.installation;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

/**
 * Static helpers for reading agent configuration and writing or reading per-workstation audit rows
 * through the persistence layer.
 */
public class InstallationUtil
{
	private InstallationUtil ()
	{
	}
	
	
//	Static variable to hold persistence values
	private static Persistence persistence = null;

	
	/**
	 * Returns Instance of Persistence. Persistence object helps to read or write objects in database
	 * 
	 * @return
	 * 	null for exception
	 * 	object for valid response
	 */
	public static Persistence getPersistence()
	{
		// The lookup result is cached in a static without locking; concurrent first calls may each
		// look it up, and each returns a usable instance.
		if (persistence != null)
		{
			return persistence;
		}
		
		try
		{
			persistence = (Persistence)BeanUtil.lookup("Persistence");
			
			return persistence;
		}
		catch(Exception me)
		{
			me.printStackTrace();
		}
		
		// After a failed lookup, the next call tries again because the cache stays null.
		return null;
	}
	
	
	/**
	 * Returns the agent properties from agent name.
	 * 
	 * @param agentName
	 */
	public static Properties getAgentDetails (String agentName)
	{
		// On error or when no row matches the name, an empty Properties is returned, not null, so
		// callers get null from getProperty.
		Properties resultantProp = null;
		
		try
		{
			resultantProp = new Properties();
			
			Persistence pers = getPersistence();
			DataObject resultantDO = pers.get("ADSAgentConfiguration", 
					new Criteria(new Column("ADSAgentConfiguration", "AGENT_NAME"), 
							agentName, 0));
			
			Iterator iter = resultantDO.getRows("ADSAgentConfiguration");
			// Only the first matching row is used if the name is not unique.
			if (iter.hasNext())
			{
				Row r = (Row) iter.next();
				
				//Get values from row
				Integer agentID = ((Long)r.get("AGENT_ID")).intValue();
				String agentGUID = (String) r.get("AGENT_GUID");
				String agentDisplayName = (String) r.get("AGENT_DISPLAY_NAME");
				String fileLocation = (String) r.get("AGENT_LOCATION");
				String version = (String) r.get("AGENT_VERSION");
				Integer remcomWaitTime = (Integer) r.get("REMCOM_WAIT_TIME");
				Integer restartWaitTime = (Integer) r.get("RESTART_WAIT_TIME");
				
				//value to hash table
				resultantProp.setProperty("AGENT_ID", String.valueOf(agentID));
				resultantProp.setProperty("AGENT_GUID", agentGUID);
				resultantProp.setProperty("AGENT_NAME", agentName);
				resultantProp.setProperty("AGENT_DISPLAY_NAME", agentDisplayName);
				resultantProp.setProperty("INSTALLATION_FILE_LOCATION", fileLocation);
				resultantProp.setProperty("AGENT_VERSION", version);
				// A null wait time is stored as the string "null", not left absent.
				resultantProp.setProperty("REMCOM_WAIT_TIME", String.valueOf(remcomWaitTime));
				resultantProp.setProperty("RESTART_WAIT_TIME", String.valueOf(restartWaitTime));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		//Return the resultant property with data
		return resultantProp;
	}
	
	
	/**
	 * Add workstation details to database according to their status.
	 * If no row exists for the workstation, agent and status, a new row is added;
	 * otherwise the existing row is updated
	 * 
	 * @param workstationProp
	 * @param agentID
	 * @param isSuccessOperation	true for operation success OR false for failure of operation
	 * 
	 * @return 
	 * 	always 0
	 */
	public static int addAgentExecutionStatus(Properties workstationProp, String agentID, String operation, 
			boolean isSuccessOperation, String statusMessage)
	{
		// Errors are printed and swallowed; the caller cannot tell whether the row was written.
		try
		{
			String workstationGUID = workstationProp.getProperty("OBJECT_GUID");
			Persistence pers = getPersistence();
			
			//Criteria for gather information
			Criteria crit1 = new Criteria(Column.getColumn("ADSAgentWorkstationAudit", "OBJECT_GUID"),workstationGUID, 0);
			Criteria crit2 = new Criteria(Column.getColumn("ADSAgentWorkstationAudit", "AGENT_ID"),agentID, 0);
			Criteria crit3 = new Criteria(Column.getColumn("ADSAgentWorkstationAudit", "IS_SUCCESS"),isSuccessOperation, 0);
			// Rows are keyed by workstation, agent and success flag, so one workstation can have
			// both a success row and a failure row for an agent.
			Criteria crit4 = crit1.and(crit2).and(crit3);
			
			DataObject resultDO = pers.get("ADSAgentWorkstationAudit", crit4);
			Row resultRow = resultDO.getRow("ADSAgentWorkstationAudit");
			// The lookup and the insert are not atomic, so concurrent calls for the same key can
			// both insert.
			if (resultRow == null) //Row not exist in database 
			{
				//Storing details to database
				DataObject workstationsDO = new WritableDataObject();
				Row row = new Row("ADSAgentWorkstationAudit");
				
				row.set("OBJECT_GUID",workstationGUID);
				row.set("MACHINE_NAME",workstationProp.getProperty("WORKSTATION_NAME"));
				row.set("MACHINE_IP",workstationProp.getProperty("WORKSTATION_IP"));
				row.set("MACHINE_OS",workstationProp.getProperty("WORKSTATION_OS"));
				row.set("DNS_NAME",workstationProp.getProperty("DNS_NAME"));
				row.set("DOMAIN_NAME",workstationProp.getProperty("DOMAIN_NAME"));
				row.set("DISTINGUISHED_NAME",workstationProp.getProperty("DISTINGUISHED_NAME"));
				
				//Additional details
				row.set("AGENT_ID", agentID);
				row.set("OPERATION", operation);
				row.set("IS_SUCCESS", isSuccessOperation);
				row.set("COMPLETED_TIME", new Timestamp(System.currentTimeMillis()));
				row.set("STATUS_MESSAGE", statusMessage);
				
				workstationsDO.addRow(row);
				
				//Save the row to database
				pers.add(workstationsDO);
			}
			else
			{
				//Update the existing row
				resultRow.set("OPERATION", operation);
				resultRow.set("COMPLETED_TIME", new Timestamp(System.currentTimeMillis()));
				resultRow.set("STATUS_MESSAGE", statusMessage);
				
				resultDO.updateRow(resultRow);
				
				pers.update(resultDO);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return 0;
	}
	
	/**
	 * Method will return the current installed agent GUID of given workstation.
	 * 
	 * @param objectGUID
	 * @return null on failure. Corresponding agentGUID on success.
	 */
	public static String getAgentGUIDOfAgentInstalled (String objectGUID, String agentID)
	{
		// A null objectGUID returns null without querying; a null agentID is passed into the
		// criteria as given.
		if (objectGUID == null)
		{
			return null;
		}
		
		String resultantValue = null;
		Connection connection = null;
		
		try
		{
			SelectQuery sq = new SelectQueryImpl(new Table("ADSAgentWorkstationAudit"));
			
			//Add Columns to select
			ArrayList selectColumnList = new ArrayList();
			Column column = new Column("ADSAgentConfiguration", "AGENT_GUID");
			selectColumnList.add(column);
			sq.addSelectColumns(selectColumnList);
			
			//Add join to join the tables
			Join join = new Join("ADSAgentWorkstationAudit", "ADSAgentConfiguration", 
					new String[] { "AGENT_ID" }, new String[] { "AGENT_ID" }, 2);
			sq.addJoin(join);
			
			Criteria crit1 = new Criteria(Column.getColumn("ADSAgentWorkstationAudit", "OBJECT_GUID"),objectGUID, 0);
			Criteria crit2 = new Criteria(Column.getColumn("ADSAgentWorkstationAudit", "AGENT_ID"),agentID, 0);
			
			Criteria crit3 = crit1.and(crit2);
			sq.setCriteria(crit3);
			
			RelationalAPI relAPI = RelationalAPI.getInstance();
			connection = relAPI.getConnection();
			
			DataSet resultDS = relAPI.executeQuery(sq, connection);
			
			// Only the first row is read; a null column value becomes the string "null".
			if (resultDS.next())
			{
				resultantValue = String.valueOf(resultDS.getValue(1));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// The connection is always closed, even when the query throws.
			try
			{
				if (connection != null)
				{
					connection.close();
				}
			}
			catch (SQLException sqlEx)
			{
				sqlEx.printStackTrace();
			}
		}
		
		
		return resultantValue;
	}
	
	
	/**
	 * Function to check os is mac or not
	 * 
	 * @param os
	 * @return
	 * 	true when os is mac
	 * 	false when os is not mac
	 */
	public static boolean isMac(String os)
	{
		// os must not be null, or this throws NullPointerException; the match ignores case.
		if (os.equalsIgnoreCase("mac"))
		{
			return true;
		}
		
		return false;
	}
}
