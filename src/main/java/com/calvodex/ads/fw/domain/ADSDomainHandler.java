/*
 * Domain helpers extending the common ADSDomainHandler. They read LYNC policy types and matching
 * LYNC server DNS names from persistence, and pick and load a native LYNC library based on .NET
 * registry keys. They also rename a domain across the configuration and sync tables and look up a
 * domain id. The read and load methods log failures and return an empty list, false or null.
 * updateDomainName lets DataAccessException propagate and is synchronized so that two renames
 * cannot interleave.
 */
package com.calvodex.ads.fw.domain;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.adsync.ADSyncUtil;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ADSDomainHandler extends com.calvodex.ads.fw.common.domain.ADSDomainHandler {

	/**
	 * updateDomainName uses this table. getLyncDNSNames declares a local variable with the same
	 * name that hides it.
	 */
	public static String tableName = "ADSDomainConfiguration";
	private static final Logger LOGGER = Logger.getLogger(ADSDomainHandler.class.getName());
	/**
	 * gets the list of LYNC policy fields, one Properties object per policy type row
	 */

	public static ArrayList getLyncPolicyInfoList()
	{
		ArrayList list = new ArrayList(); 
		try
		{
			DataObject obj = DBHandler.getPersistenceObject().get("ADSLyncPolicyTypes", (Row)null); 
			if(!obj.isEmpty())
			{   
				Iterator it = obj.getRows("ADSLyncPolicyTypes");
				while(it.hasNext())
				{
					Row r = (Row) it.next();
					// Each row becomes one Properties holding only that row's non-null columns.
					// Properties, being a Hashtable, rejects null values, hence the check below.
					Properties p = new Properties();
					List columnNames = r.getColumns();
					for(int i=0; i<columnNames.size(); i++)
					{
						String columnName = (String)columnNames.get(i);
						if(r.get(columnName)!=null)
							p.put(columnName, r.get(columnName));
					}
					list.add(p);
				}
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception while getting LYNC policy list", e);
		}
		return list;
	}

	/**
	 * gets the list of LYNC DNS Names to be used in comboboxes
	 * @return DNS host names of the matching LYNC servers, sorted by server name
	 */
	public static ArrayList getLyncDNSNames(Long forestId)
	{
		ArrayList list = new ArrayList();
		try
		{
			String tableName	= "ADSLCSServers" ;
			Criteria crit		= new Criteria(Column.getColumn(tableName, "FOREST_ID"), forestId,QueryConstants.EQUAL);
			Criteria crit1  	= new Criteria(Column.getColumn(tableName, "POOL_VERSION"), "327680", QueryConstants.EQUAL);
			crit1				= crit1.or(new Criteria(Column.getColumn(tableName, "POOL_VERSION"), "393216", QueryConstants.EQUAL));
			// The final criteria is (POOL_VERSION = "327680" OR POOL_VERSION = "393216") AND
			// FOREST_ID = forestId.
			crit				= crit1.and(crit);
			Table table			= Table.getTable(tableName);
			SelectQuery selectQuery = new SelectQueryImpl(table);
			selectQuery.addSelectColumn(Column.getColumn(tableName, "*"));
			// Rows are sorted ascending by SERVER_NAME, but the list holds DNS_HOST_NAME values,
			// so the names come back in server-name order.
			selectQuery.addSortColumn(new SortColumn(Column.getColumn(tableName, "SERVER_NAME"), true));
			selectQuery.setCriteria(crit);
			DataObject dataObj	=  DBHandler.getPersistenceObject().get(selectQuery);   				
			Iterator it = dataObj.getRows(tableName);
			while(it.hasNext())
			{
				Row r = (Row) it.next();
				String serverName = (String)r.get("DNS_HOST_NAME");
				list.add(serverName);
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception while getting LYNC DNS Names", e);
		}
		return list;
	}

	/**
	 * 
	 * @param dotNetRegValue
	 * @return true if managed lync dlls are loaded
	 */
	public static boolean loadLyncDll(Properties dotNetRegValue){
		boolean dllLoaded = false;
		try{
			Boolean hasDotNet4 = false;
			Boolean hasDotNet3 = false;
			Set keys = dotNetRegValue.keySet();
			// Any key containing "DotNet_4" selects the Win8 library regardless of key order. For
			// example, keys DotNet_2 and DotNet_4_Full give hasDotNet4 true.
			for(String key :(Set<String>) keys){
				if(key.contains("DotNet_4")){
					hasDotNet4 = true;
				}
				else if(key.contains("DotNet_3") || key.contains("DotNet_2")){
					hasDotNet3 = true;
				}
			}
			// hasDotNet3 is never read, so any map without a DotNet_4 key, including an empty one,
			// loads CalvoDexADSFrameworkLync.
			if (hasDotNet4){
				System.loadLibrary("ManageEngineADSFrameworkLyncWin8");
				dllLoaded = true;
				LOGGER.log(Level.FINE, "ManagedWin8");
			}
			else{
				System.loadLibrary("CalvoDexADSFrameworkLync");
				dllLoaded = true;
				LOGGER.log(Level.FINE, "Managed");
			}
		}
		catch(UnsatisfiedLinkError e)
		{
			// UnsatisfiedLinkError is an Error, not an Exception, so it needs its own catch.
			// dllLoaded stays false in that case.
			LOGGER.log(Level.SEVERE, "Got UnsatisfiedLinkError", e);
		}catch(Exception e){
			LOGGER.log(Level.SEVERE, "Exception while loading LYNC Dll", e);
		}
		return dllLoaded;
	}

	/**
	 * Updates the domain name in database
	 * @param domainId
	 * @param oldName
	 * @param newDomainName
	 * @param newDefaultNamingContext
	 * @throws DataAccessException
	 */
	public static synchronized void updateDomainName(String domainId, String oldName, String newDomainName, String newDefaultNamingContext) throws DataAccessException{
		// The old naming context is read by the old name before any table is changed. It is later
		// passed to updateBaseDN to replace base DNs.
		final String oldNamingContext = ADSDomainHandler.getDomainDetails(oldName).getString("DEFAULT_NAMING_CONTEXT");
		Criteria criteria = new Criteria(Column.getColumn(tableName, "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
		DataObject dataObject = CommonUtil.getPersistence().get(tableName, criteria);
		// If no row has this DOMAIN_ID, the configuration table is left unchanged, but the sync
		// table updates below still run.
		if(!dataObject.isEmpty()){
			Row row = dataObject.getFirstRow(tableName);
			row.set("DOMAIN_NAME", newDomainName);
			dataObject.updateRow(row);
			CommonUtil.getPersistence().update(dataObject);
		}
		ADSyncUtil.updateDomainNameInADSyncTables(domainId, oldName, newDomainName);
		ADSyncUtil.updateBaseDN(domainId, oldNamingContext, newDefaultNamingContext);
		// The domain id cache is cleared only after both sync updates.
		ADSyncUtil.clearDomainIdCache();
	}
	public static Long getDomainId(String domainName){
		try{
			// A missing DOMAIN_ID gives optLong's default rather than null. null is returned only
			// when the lookup throws.
			return getDomainDetails(domainName).optLong("DOMAIN_ID");
		}catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while getting Domain ID", e);
			return null;
		}
	}

}
