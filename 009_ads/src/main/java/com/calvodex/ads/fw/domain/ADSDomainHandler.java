/*
 * Reads server and policy rows through the shared persistence handler, and chooses one of two
 * native libraries to load from a set of registry-derived keys. Each reader builds a new list,
 * logs any exception at INFO and returns what it had collected, so a failure gives an empty or
 * partial list instead of a thrown exception.
 */
package com.calvodex.ads.fw.domain;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;

public class ADSDomainHandler extends com.calvodex.ads.fw.common.domain.ADSDomainHandler {

	/**
	 * Public and non-final; getLyncDNSNames declares a local variable with the same name, so that
	 * method reads its own table name and not this field.
	 */
	public static String tableName = "ADSDomainConfiguration";
	
	public static ArrayList getLyncPolicyInfoList()
	{
		ArrayList list = new ArrayList();
		try
		{
		DataObject obj = DBHandler.getPersistenceObject().get("ADSLyncPolicyTypes", (Row) null);
		if(!obj.isEmpty())
		{
			Iterator it = obj.getRows("ADSLyncPolicyTypes");
    		while(it.hasNext())
    		{
    			Row r = (Row) it.next();
    			Properties p = new Properties();
    			
    			List columnNames = r.getColumns();
    			for(int i =0; i<columnNames.size();i++)
    			{
    				String columnName = (String) columnNames.get(i);
    				// Null values are skipped because Properties, being a Hashtable, throws
    				// NullPointerException on a null value, and that would end the whole read in
    				// the catch below.
    				if(r.get(columnName) != null)
    					p.put(columnName, r.get(columnName));
    			}
    			
    			list.add(p);
    		}
		}
		}
		catch(Exception e) {
			out.log(Level.INFO,e.getMessage());
		}
		return list;
	}
	
    
    public static ArrayList getLyncDNSNames(Long forestId) {

        ArrayList list = new ArrayList();
        try {
            String tableName = "ADSLCSServers";
            Criteria crit = new Criteria(Column.getColumn(tableName, "FOREST_ID"), forestId, QueryConstants.EQUAL);
            Criteria crit1 = new Criteria(Column.getColumn(tableName, "POOL_VERSION"), "327680", QueryConstants.EQUAL);
            crit1 = crit1.or(new Criteria(Column.getColumn(tableName, "POOL_VERSION"), "393216", QueryConstants.EQUAL));
            // The OR pair is built first so that the AND covers both POOL_VERSION values: rows
            // must match forestId and either listed version.
            crit = crit1.and(crit);
            Table table = Table.getTable(tableName);
            SelectQuery selectQuery = new SelectQueryImpl(table);
            selectQuery.addSelectColumn(Column.getColumn(tableName, "*"));
            // The sort is on SERVER_NAME but the loop collects DNS_HOST_NAME, so host names come
            // back in server-name order; a null host name is added as null.
            SortColumn sortColumn = new SortColumn(Column.getColumn(tableName, "SERVER_NAME"), true);
            selectQuery.addSortColumn(sortColumn);
            selectQuery.setCriteria(crit);
            DataObject dataObj = DBHandler.getPersistenceObject().get(selectQuery);

            Iterator it = dataObj.getRows(tableName);
            while (it.hasNext()) {
                Row r = (Row) it.next();
                String serverName = (String) r.get("DNS_HOST_NAME");
                list.add(serverName);
            }
        } catch (Exception e) {
            out.log(Level.INFO, e.getMessage());
        }
        return list;
    }
    
	public static boolean loadLyncDll(Properties dotNetRegValue) {
		boolean dllLoaded = false;

		try {
			Boolean hasDotNet4 = false;
			Boolean hasDotNet3 = false;

			Set keys = dotNetRegValue.keySet();
			for(String key : (Set<String>) keys) {
				// Any key containing DotNet_4 selects the first library. Every other case,
				// including an empty Properties, falls through to the second library.
				if(key.contains("DotNet_4")) {
					hasDotNet4 = true;
				} else if(key.contains("DotNet_3") || key.contains("DotNet_2")) {
					hasDotNet3 = true;
				}
			}
			if(hasDotNet4) {			
				System.loadLibrary("ManageEngineADSFrameworkLyncWin8");
				
				dllLoaded = true;
				out.log(Level.FINE,"ManagedWin8");
				
			} else {		
				
				System.loadLibrary("CalvoDexADSFrameworkLync");
				dllLoaded = true;
				out.log(Level.FINE,"Managed");
				
			}

		} catch (UnsatisfiedLinkError link) {
			out.log(Level.SEVERE,"UnsatisfiedLinkError");
		}
		catch(Exception e) {
			out.log(Level.INFO,e.getMessage());
		}
		return dllLoaded;
	}
	
}
