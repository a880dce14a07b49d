package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

public class OSUtil
{
	
	/** 
	 * Returns a HashTable object containing information about the OS 
	 * The HashTable contains two lists. 
	 * One for OS NAME and the other for OS DISPLAY NAME 
	 * i.e OS NAME      : "Windows Server 2003 R2:Service Pack 2"
	 *     OS DISPLAY NAME : "Windows Server 2003 R2 - Service Pack 2"
	 */
	public static Hashtable getOSList()
	{
		Hashtable osTable=new Hashtable();
		try
		{
			String osConfTable="ADSMOSConfiguration";
			DataObject dob = (DataObject)CommonUtil.getPersistence().get(osConfTable,(Criteria)null);
			if(!dob.isEmpty())
			{
				ArrayList osList=new ArrayList();
				ArrayList osValuesList=new ArrayList();
				
				for(Iterator iterator = dob.getRows(osConfTable); iterator.hasNext(); )
				{
					Row row = (Row)iterator.next();
					String osName=(String)row.get("OS_NAME");
					
					osList.add(osName);
					//If osName contains : then it will include Service Pack
					
					String displayName=osName;
					// For example "Windows Server 2003 R2:Service Pack 2" becomes "Windows Server
					// 2003 R2 - Service Pack 2".
					if(osName.contains(":"))
					{
						//Windows Server 2003 R2:Service Pack 1
						displayName=osName.substring(0,osName.indexOf(":"))+" - "+osName.substring(osName.indexOf(":")+1);
					}
					// Only the first "*" is removed; these come from trademark symbols that are
					// stored as "*".
					if(osName.contains("*"))
					{
						displayName=displayName.substring(0,displayName.indexOf("*"))+displayName.substring(displayName.indexOf("*")+1);
					}
					osValuesList.add(displayName);
				}
				osTable.put("OS_NAME",osList);
				osTable.put("OS_DISPLAY_NAME",osValuesList);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		// Empty table or failure yields an empty Hashtable with no OS_NAME key.
		return osTable;
	}
	
	/**
	 * Reloads the OS details of the given domain.
	 */
	public static void updateOSTable(String domainName)
	{
		try
		{
			System.out.println("Adding OS Details for the domain "+domainName);
			Hashtable osTable=getOSFromDetailsTable(domainName);
			
			// If the details query failed these lists are null, and the null pointer is caught
			// below.
			ArrayList osList=(ArrayList)osTable.get("OS_LIST");
			ArrayList spList=(ArrayList)osTable.get("SP_LIST");
			
			//Remove duplicate OS from osList
			removeDuplicateOS(osList,spList);
			
			addOSDetails(osList,spList);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Entry is created in the ADSMOSConfiguration for each OS.
	 */	
	private static void addOSDetails(ArrayList osList, ArrayList spList)
	{
		try
		{
			if(osList.size()>0)
			{
				DataObject dob= (DataObject)CommonUtil.getPersistence().constructDataObject();
				String tableName="ADSMOSConfiguration";
				
				for(int i=0;i<osList.size();i++)
				{
					Row row=new Row(tableName);
					
					String osName=(String)osList.get(i);
					// spList runs parallel to osList and holds "" when there is no service pack.
					String spName=(String)spList.get(i);

					//If the OS name contains server word
					//mark the OS as server type
					if(osName!=null && osName.toLowerCase().contains("server"))
					{
						row.set("OS_TYPE","server");
					}
					
					//If OS comes with Service pack
					//then osName will be in the following pattern
					//osName:spName
					if(!spName.equals(""))
					{
						// Same osName:spName form that removeDuplicateOS builds when comparing
						// with stored names.
						osName=osName+":"+spName;
					}
					//trademark and registered symbols are stored as *
					osName=osName.replace('\u2122','*').replace('\u00ae','*');
					row.set("OS_NAME",osName);
					dob.addRow(row);
				}
				CommonUtil.getPersistence().add(dob);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 *To query the OS from ADSMComputerGeneralDetails table.
	 *Performing select, group by and order by to retrieve the OS of the domain
	 *Select OPERATING_SYSTEM, SERVICE_PACK from ADSMComputerGeneralDetails
	 *group by OPERATING_SYSTEM, SERVICE_PACK
	 */
	private static Hashtable getOSFromDetailsTable(String domainName)
	{
		Hashtable osTable=new Hashtable();
		DataSet dataSet=null;
		Connection con=null;
		String query=null;
		SelectQuery sq=null;
		try
		{
			String tableName="ADSMComputerGeneralDetails";
			Column osColumn=Column.getColumn(tableName,"OPERATING_SYSTEM");
			Column spColumn=Column.getColumn(tableName, "SERVICE_PACK");//To query SERVICE_PACK column. 
			
			Criteria crit=new Criteria(Column.getColumn(tableName,"DOMAIN_NAME"),domainName,0);
			
			sq = new SelectQueryImpl(Table.getTable(tableName));
   		    sq.addSelectColumn(osColumn);
   		    sq.addSelectColumn(spColumn);
   		    
   		    
   		    sq.setCriteria(crit);

   		    ArrayList groupByCols=new ArrayList();
   		    groupByCols.add(Column.getColumn(tableName,"OPERATING_SYSTEM"));
   		    groupByCols.add(Column.getColumn(tableName, "SERVICE_PACK"));//Adding the servicepack column to group by columns
   		    GroupByClause group=new GroupByClause(groupByCols);
   		    sq.setGroupByClause(group);
   		    
   		    // Sorting by OS name sets the insertion order of the new configuration rows.
   		    sq.addSortColumn(new SortColumn(tableName,"OPERATING_SYSTEM",true));
   		    RelationalAPI rapi= RelationalAPI.getInstance();
   		    con= rapi.getConnection();
   		    dataSet = rapi.executeQuery(sq, con);
   		    ArrayList osList=new ArrayList();
   		    ArrayList spList=new ArrayList();

   		   while(dataSet.next())
   		   {
   		       String osName=(String)dataSet.getValue(1);
   		       String spName=(String)dataSet.getValue(2); 
   		       // Rows with a null or "-" OS are skipped, and their service pack too, keeping both
   		       // lists the same length.
   		       if(osName!=null && !osName.equals("-"))
  		       {
   			      osList.add(osName);
   			      if(spName!=null && !spName.equals("-"))
   			      {
   				       spList.add(spName);        
   			      }
   			      else
   			      {
   				       spList.add("");
   			      }
  		       }
  		    }
   		   osTable.put("OS_LIST",osList);
   		   osTable.put("SP_LIST",spList);
		}
		catch(Exception e)
		{
		    e.printStackTrace();
		}
		finally
		{
			// Closed in finally so the connection is returned even when the query fails.
			DBUtil.closeDataSetAndConnection(dataSet,con);
		}
		return osTable;
	}

	/**
	 * Removes the OS which are already in DB.
	 */
	private static void removeDuplicateOS(ArrayList osList, ArrayList spList)
	{
		try
		{
			Hashtable osTable=OSUtil.getOSList();
			// Null when the configuration table is empty, so contains throws and nothing is
			// removed; all rows are then added.
			ArrayList osListFromDB=(ArrayList)osTable.get("OS_NAME");
			
			//Removing the os which are already in DB from the osList
			for(int i=0;i<osList.size();i++)
			{
				String osName=(String)osList.get(i);
				String spName=(String)spList.get(i);
				if(!spName.equals(""))
				{
					osName=osName+":"+spName;
				}
				// Both trademark and registered signs are replaced by "*" to match the stored
				// form.
				if(osName.contains("\u2122"))//trademark symbol is stored as *
				{
					osName=osName.replaceAll ("\\u2122","*");
				}
				if(osName.contains("\u00ae"))
				{
					osName = osName.replaceAll("\\u00AE","*");
				}
				if(osListFromDB.contains(osName))
				{
					osList.remove(i);
					spList.remove(i);
					// Steps back after removing so the element shifted into index i is checked
					// too.
					i--;
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
