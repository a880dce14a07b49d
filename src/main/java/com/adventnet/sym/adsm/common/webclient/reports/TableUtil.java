/*
 * Static helpers for report tables. One creates a share table definition through the persistence
 * metadata layer. Three getInputDNs overloads collect trustee names, taken from the report bean,
 * an API JSON body or a stored input table; the first two also add the groups each trustee belongs
 * to. getShareLocation maps a folder location through its share's local path back to a stored
 * location.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueValueGeneration;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DynamicTableUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class TableUtil {

	/**
	* Creates the server table if it does not exist yet
	*/	
	public static void createServerTable(String serverTable, String baseTableName)
	{
		try 
		{
			// Nothing is created when the metadata already has a definition, so repeated calls on
			// an existing table have no effect.
			TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(serverTable);
			if(tableDef == null) 
			{
				tableDef = new TableDefinition();
				tableDef.setTableName(serverTable);	
				ColumnDefinition coldef = new ColumnDefinition();
				coldef.setColumnName("SHARE_ID");
				coldef.setDescription("Indentifier for each share");
				coldef.setDataType("BIGINT");
				coldef.setNullable(false);
				coldef.setUnique(false);
				UniqueValueGeneration generator = new UniqueValueGeneration();
				// SHARE_ID values come from a generator named after the table, for example
				// MyTable.SHARE_ID.
				generator.setGeneratorName(serverTable+".SHARE_ID");
				coldef.setUniqueValueGeneration(generator);
				tableDef.addColumnDefinition(coldef);
				
				coldef = new ColumnDefinition();
				coldef.setColumnName("LOCATION");
				coldef.setDescription("loaction for each folder.");
				coldef.setDataType("CHAR");
				coldef.setMaxLength(500);
				coldef.setNullable(false);
				tableDef.addColumnDefinition(coldef);
			
				coldef = new ColumnDefinition();
				coldef.setColumnName("NAME");
				coldef.setDescription("Folder Name.");
				coldef.setDataType("CHAR");
				coldef.setMaxLength(256);
				coldef.setNullable(false);
				tableDef.addColumnDefinition(coldef);
			
				coldef = new ColumnDefinition();
				coldef.setColumnName("TYPE");
				coldef.setDescription("A unique name for each icon. ");
				coldef.setDataType("CHAR");
				coldef.setMaxLength(100);
				coldef.setNullable(true);
				coldef.setUnique(false);
				tableDef.addColumnDefinition(coldef);
			
				coldef = new ColumnDefinition();
				coldef.setColumnName("CREATION_TIME");
				coldef.setDescription("A unique name for each icon.");
				coldef.setDataType("BIGINT");
				coldef.setMaxLength(100);
				coldef.setNullable(true);
				tableDef.addColumnDefinition(coldef);
			
				coldef = new ColumnDefinition();
				coldef.setColumnName("LAST_ACCESS_TIME");
				coldef.setDescription("A unique name for each icon.");
				coldef.setDataType("BIGINT");
				coldef.setMaxLength(100);
				coldef.setNullable(true);
				tableDef.addColumnDefinition(coldef);
			
				coldef = new ColumnDefinition();
				coldef.setColumnName("LAST_WRITE_TIME");
				coldef.setDescription("A unique name for each icon.");
				coldef.setDataType("BIGINT");
				coldef.setMaxLength(100);
				coldef.setNullable(true);
				tableDef.addColumnDefinition(coldef);
			
				coldef = new ColumnDefinition();
				coldef.setColumnName("SIZE");
				coldef.setDescription("A unique name for each icon.");
				coldef.setDataType("BIGINT");
				coldef.setMaxLength(100);
				coldef.setNullable(true);
				tableDef.addColumnDefinition(coldef);
		
				PrimaryKeyDefinition pkDef = new PrimaryKeyDefinition();
				pkDef.setName(serverTable+"_PK");
				pkDef.addColumnName("SHARE_ID");
				pkDef.setTableName(serverTable);
				tableDef.setPrimaryKey(pkDef);
				// The table is created only after all columns and the primary key on SHARE_ID are
				// set.
				DynamicTableUtil.createDynamicTable(tableDef);	
			}
		}catch(Exception e)
		{	
				// Failures are printed and not rethrown, so callers cannot tell whether the table
				// exists.
				e.printStackTrace();
				String message = e.getMessage();
				System.out.println("Exception message :  "+message);
		}
	}
	
	/**
	 *returns the input DNs  
	 */
	public static ArrayList getInputDNs(ReportBean bean, Long loginId, String domainName)
	{
		
		// reportInputParams must be a HashMap, and each trustee entry a Hashtable holding
		// INPUT_OBJECT_ID and INPUT_NAME.
		Map inputParams = (HashMap) bean.get("reportInputParams");
		ArrayList inputsList = new ArrayList();
		if(inputParams.containsKey("trusteesList"))
		{
			inputsList.addAll((ArrayList)inputParams.get("trusteesList"));
		}
		ArrayList inputs = new ArrayList();
		ArrayList finalInputs = new ArrayList();
		try
		{
			for(int i=0 ; i<inputsList.size() ; i++)
			{
				Hashtable inputValues = (Hashtable) inputsList.get(i);
				inputs.add((String)inputValues.get("INPUT_OBJECT_ID"));
				finalInputs.add((String)inputValues.get("INPUT_NAME"));		
			}
			// The result lists all trustee names first, then each trustee's groups in input order,
			// without removing duplicates.
			if(!inputs.isEmpty())
			{
				Properties prop = com.adventnet.sym.adsm.common.server.ADHandler.getGroupsForUser(domainName, loginId, inputs);
				if(!prop.isEmpty())
				{
					ArrayList groupsList = null;
					for(int i=0 ; i<inputs.size() ; i++)
					{
						groupsList = (ArrayList) prop.get((String)inputs.get(i));
						// If prop has no entry for an id, groupsList is null and addAll throws.
						// The catch then returns the names and groups gathered so far.
						finalInputs.addAll(groupsList);					   
					}
				}
			}
		}
		
		catch(Exception e)
		{
        e.printStackTrace();
		}	
		return finalInputs;
		
	}
	
	//for API calls
	public static ArrayList getInputDNs(JSONObject json, Long loginId, String domainName)
	{
		ArrayList inputs = new ArrayList();
		ArrayList finalInputs = new ArrayList();
		try
		{
			// A missing rvcFilter object throws, and the catch returns an empty list.
			JSONObject inputParams = json.getJSONObject("rvcFilter");
			JSONArray inputsList = new JSONArray();
			if(inputParams.optJSONArray("trusteesList")!=null)
			{
				inputsList=inputParams.optJSONArray("trusteesList");
			}

			if(inputsList!=null && inputsList.length()>0)
			{
				for(int index=0; index<inputsList.length(); index++)
				{
					JSONObject inputObj = (JSONObject)inputsList.get(index);
					// Each key of a trustee object is an object id, and its value is the display
					// name.
					for(Iterator iterator = inputObj.keys();iterator.hasNext();)
					{
						String inputId = (String) iterator.next();
						inputs.add(inputId);
						finalInputs.add(inputObj.getString(inputId));
					}
				}
			}
			if(!inputs.isEmpty())
			{
				Properties prop = com.adventnet.sym.adsm.common.server.ADHandler.getGroupsForUser(domainName, loginId, inputs);
				if(!prop.isEmpty())
				{
					ArrayList groupsList = null;
					for(int i=0 ; i<inputs.size() ; i++)
					{
						groupsList = (ArrayList) prop.get((String)inputs.get(i));
						finalInputs.addAll(groupsList);					   
					}
				}
			}
		}
		
		catch(Exception e)
		{
        e.printStackTrace();
		}	
		return finalInputs;
		
	}
	
	/**
	 * Returns the trustees list stored in report tables
	 */
	
	public static ArrayList getInputDNs(String inputTable, ReportBean bean)
	{
		ArrayList totalInputs = (ArrayList)bean.get("totalInputs");
		Long inputsArray[] = new Long[totalInputs.size()];
		ArrayList inputs = new ArrayList();
		ArrayList finalInputs = new ArrayList();
		for(int i=0 ; i<totalInputs.size() ; i++)
		{
			// Each entry of totalInputs must be a numeric string. new Long is outside the try, so
			// a NumberFormatException reaches the caller.
			inputsArray[i] = new Long((String)totalInputs.get(i));
		}
		try
		{
			// 8 is the IN comparator
			Criteria crit = new Criteria(new Column(inputTable,"INPUT_ID"),inputsArray,8);
			// Loads every stored row whose INPUT_ID is among the given ids.
			DataObject dataObj = CommonUtil.getPersistence().get(inputTable,crit);
			Iterator it = dataObj.getRows(inputTable);
			while(it.hasNext())
			{
				Row r = (Row)it.next();
				String value = (String)r.get("INPUT_OBJECT_ID");
				if(value != null && !inputs.contains(value))
				{
					inputs.add(value);
				}
				String inputName = (String)r.get("INPUT_NAME");
				// Names are kept once each, in order of first appearance. Unlike the other
				// overloads, this one adds no groups.
				if(inputName != null && !finalInputs.contains(inputName))
				{
					finalInputs.add(inputName);
				}
			}
		}
		catch(Exception e)
		{
        e.printStackTrace();
		}
		return finalInputs;
	}
	
	public static String getShareLocation(String inputTable, String folderLocation)
	{
		String location = folderLocation;
		try
		{
			// For "\\srv\share\dir\sub", start is 0, end is 5 and then 11. That splits the string
			// into shareName "\\srv\share" and folderPath "\dir\sub". With fewer separators, end
			// is -1 and the location is returned unchanged.
			int  start = location.indexOf("\\");
			int  end = location.indexOf("\\",start+2);
			end = location.indexOf("\\",end+2);
			if(end!=-1)
        	{
        		String shareName = location.substring(0,end);
        		String folderPath = location.substring(end,location.length());
                
                // 0 is the EQUAL comparator
                Criteria crit = new Criteria(new Column(inputTable,"LOCATION"),shareName,0);
				DataObject dataObj = CommonUtil.getPersistence().get(inputTable, crit);
                Row r = dataObj.getFirstRow(inputTable);
                if(r != null)
                {
                    // The share's LOCAL_PATH plus folderPath is looked up again, so "D:\data"
                    // gives "D:\data\dir\sub". The matching row's LOCATION is returned, or the
                    // input location if there is no match or an error occurs.
                    String localPath = (String)r.get("LOCAL_PATH");
                    localPath = localPath +folderPath;
                    Criteria crit1 = new Criteria(new Column(inputTable,"LOCAL_PATH"),localPath,0);
                    DataObject dataObj1 = CommonUtil.getPersistence().get(inputTable, crit1);
                    if(!dataObj1.isEmpty())
                    {
                        Row r1 = dataObj1.getFirstRow(inputTable);
                        location   = (String)r1.get("LOCATION");
                    }
				}
        	}
		}
		catch(Exception e)
		{
        e.printStackTrace();
		}
		return location;
	}
}
