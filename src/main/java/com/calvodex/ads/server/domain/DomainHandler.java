/*
 * Stores and reads domain configuration across three tables. Domain rows point to a credentials
 * row through CREDENTIAL_ID, and controller rows point back to their domain through DOMAIN_ID with
 * a PRIORITY_ID that starts at 1. Writers take a Properties bag of upper-case keys, as the sync
 * executor builds it, plus varargs flags passed through to CommonUtil.getPersistence. Adding
 * writes the domain row first so its DOMAIN_ID can tag the controller rows; updating deletes and
 * re-adds the controllers. Readers catch their exceptions and return whatever they had collected,
 * or null for the default-domain lookups.
 */
package com.calvodex.ads.server.domain;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DomainHandler
{
	private static Logger out = Logger.getLogger("ADSLogger");
	
	/**
	 * Table names used by every query below; these public statics are read at each call rather
	 * than fixed in the queries.
	 */
	public static String tableName = "ADSDomainConfiguration";
    public static String tableDCName = "ADSDCConfiguration";
    public static String credentialsTableName = "ADSCredentials";
	
	/**
	 * Inserts one domain row, an optional credentials link and its controller list; returns true
	 * unless something throws.
	 */
	public static boolean addDomainDetails(Properties prop, boolean... flags) throws Exception
	{
		boolean added = false;
        String domainName = prop.getProperty("DOMAIN_NAME");
        String domainFlatName = prop.getProperty("DOMAIN_FLAT_NAME");
        String authReq = prop.getProperty("IS_AUTHENTICATION_REQUIRED");
        String userDN = prop.getProperty("USER_DISTINGUISHED_NAME");
        String password = prop.getProperty("PASSWORD");
        String isDefaultDomain = prop.getProperty("IS_DEFAULT_DOMAIN");
        Long credentialId = null;

        DataObject dataObject = new WritableDataObject();

        Row row = new Row(tableName);

        row.set("DOMAIN_NAME", domainName);
        row.set("DOMAIN_FLAT_NAME", domainFlatName);
        row.set("IS_DEFAULT_DOMAIN", isDefaultDomain);
        row.set("DOMAIN_DNS_NAME", (String)prop.getProperty("DNS_NAME"));
        
        if(prop.containsKey("FUNCTIONAL_LEVEL"))
        	row.set("DOMAIN_FUNCTIONAL_LEVEL", (String)prop.getProperty("FUNCTIONAL_LEVEL"));
        
        row.set("DEFAULT_NAMING_CONTEXT", (String)prop.getProperty("DOMAIN_DN"));
        row.set("IS_AUTHENTICATION_REQUIRED", authReq);

        // Credentials are looked up or created only for a case-insensitive "true"; any other value
        // leaves CREDENTIAL_ID null.
        if(authReq != null && authReq.equalsIgnoreCase("true"))
            credentialId = getCredentialId(userDN, password, domainName);
        
        row.set("CREDENTIAL_ID", credentialId);
        
        dataObject.addRow(row);

        CommonUtil.getPersistence(flags).add(dataObject);

        // Read with get because the list is stored as an object rather than a string property.
        List<String> dcList = (List)prop.get("DOMAIN_CONTROLLER_LIST");
        
        // DOMAIN_ID is read back from the row after the add, so the controller rows use the key
        // the persistence layer assigned during that add.
        addDCList(dcList, (Long)row.get("DOMAIN_ID") );
        
        added = true;
		
        return added;
	}
	
	/**
	 * Removes every domain row with this name and returns true even when none matched.
	 */
	public static boolean deleteDomain(String domainName, boolean... flags) throws Exception
    {
        boolean deleted = false;
        
        Persistence persistence = CommonUtil.getPersistence(flags);
        
        Criteria criteria = new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);

        persistence.delete(criteria);

        deleted = true;

        return deleted;        
    }
	
	/**
	 * Looks the domain up by name; an unknown name changes nothing and returns false.
	 */
	public static boolean updateDomainDetails(Properties prop, boolean... flags) throws Exception
    {
 		boolean updated = false;
        try
        {
            String domainName = prop.getProperty("DOMAIN_NAME");
            String domainFlatName = prop.getProperty("DOMAIN_FLAT_NAME");
            String authReq = prop.getProperty("IS_AUTHENTICATION_REQUIRED");
            String userDN = prop.getProperty("USER_DISTINGUISHED_NAME");
            String password = prop.getProperty("PASSWORD");
          
            Persistence persistence = CommonUtil.getPersistence(flags);               
            Criteria criteria = new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);

            DataObject dataObject = persistence.get(tableName, criteria);

            if(!dataObject.isEmpty())
            {
            	Row row = dataObject.getFirstRow(tableName);
                Long domainId = (Long)row.get("DOMAIN_ID");
                Long credentialId = null;
                
                // authReq must be non-null here, and the executor calls this method only when
                // IsAuthRequired was present; a value other than "true" sets CREDENTIAL_ID to null
                // and unlinks the credentials.
                if(authReq.equalsIgnoreCase("true"))
                    credentialId = getCredentialId(userDN, password, domainName);

                row.set("CREDENTIAL_ID", credentialId);

                // A missing flat name keeps the stored one rather than clearing it.
                if(domainFlatName != null)
                    row.set("DOMAIN_FLAT_NAME",domainFlatName);

                dataObject.updateRow(row);
                
                CommonUtil.getPersistence(flags).update(dataObject);
                
                List<String> dcList = (List)prop.get("DOMAIN_CONTROLLER_LIST");
                
                // Controllers are replaced wholesale, so priorities are renumbered from 1 in the
                // order of the new list.
                deleteDCList(domainId);
                addDCList(dcList, domainId);

                updated = true;
            }
            
        }
        catch (Exception ex)
        {
            // Prints the stack trace and rethrows, so callers still see the failure.
            ex.printStackTrace();
            throw ex;
        }
        return updated;
    }
	
	/**
	 * Creates one controller row per name with increasing priority, e.g. [dc1, dc2] gives dc1→1
	 * and dc2→2, all written in one add.
	 */
	private static boolean addDCList(List<String> dcList, Long domainId, boolean... flags) throws Exception
    {
        boolean added = false;
        long priority = 1;
        DataObject dataObject = new WritableDataObject();
        
        for(String dcName : dcList)
        {
            Row row = new Row(tableDCName);

            row.set("DOMAIN_CONTROLLER_NAME", dcName);
            row.set("PRIORITY_ID", priority);
            row.set("DOMAIN_ID", domainId);

            dataObject.addRow(row);
            
            priority++;
            
        }
        // An empty list writes nothing but the method still returns true.
        if (!dataObject.isEmpty())
        	CommonUtil.getPersistence(flags).add(dataObject);

        added = true;
        return added;
    }
	
	
	/**
	 * Removes every controller row of the domain; failures are printed and reported as false
	 * instead of thrown.
	 */
	private static boolean deleteDCList(Long domainId)
    {
        boolean deleted = false;
        try
        {        
            Criteria criteria = new Criteria(Column.getColumn(tableDCName, "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
            
            CommonUtil.getPersistence().delete(criteria);

            deleted = true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return deleted;
    }
	
	/**
	 * Returns the id of the credentials row matching user name, password and domain, creating that
	 * row first when none matches, so identical credentials share one row.
	 */
	private static Long getCredentialId(String username, String password, String domainName)
	{
		Long result = -1L;

		try {
			Criteria criteria = new Criteria(Column.getColumn(credentialsTableName, "USER_NAME"), username, QueryConstants.EQUAL);
	        criteria = criteria.and(Column.getColumn(credentialsTableName, "PASSWORD"), password, QueryConstants.EQUAL);
	        criteria = criteria.and(Column.getColumn(credentialsTableName, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);

	        DataObject dataObject = CommonUtil.getPersistence().get(credentialsTableName, criteria);

	        if(dataObject.isEmpty())
	        {
	            dataObject = new WritableDataObject();
	            Row row = new Row(credentialsTableName);

	            row.set("USER_NAME", username);
	            row.set("PASSWORD", password);
	            row.set("DOMAIN_NAME", domainName);

	            dataObject.addRow(row);

	            CommonUtil.getPersistence().add(dataObject);
	            // As with domain rows, the id comes from the row after the add.
	            result = (Long)row.get("CREDENTIAL_ID");
	        }
	        else
	        {
	            Row row = dataObject.getFirstRow(credentialsTableName);
	            result = (Long)row.get("CREDENTIAL_ID");
	        }
        } catch (DataAccessException e) {
			e.printStackTrace();
			// The checked DataAccessException is wrapped as an unchecked IllegalStateException.
			throw new IllegalStateException(e);
        }
        
        return result;
	}
	
	/**
	 * Every domain row as JSON; a domain name other than the product's own authentication keeps
	 * only that domain. The username does not filter the result.
	 */
	public static JSONArray getAllowedDomainsList(String username, String domainName)
	{
		JSONArray domainList = new JSONArray();
		try
		{
			Criteria crit = null;
			if(domainName != null && !domainName.equals(com.calvodex.ads.server.authentication.ADSAuthenticator.ADS_AUTHENTICATION))
				crit = new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);

			DataObject dataObject = CommonUtil.getPersistence().get(tableName, crit);
			Iterator iterator = dataObject.getRows(tableName);
			while(iterator.hasNext())
			{
				JSONObject domainDetails = new JSONObject();
				Row domainRow = (Row)iterator.next();
				for(String col : domainRow.getColumns())
				{
					// With org.json, put with a null value removes the key, so columns that are
					// null are left out of the JSON object.
					domainDetails.put(col, domainRow.get(col));
				}
				domainList.put(domainDetails);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return domainList;
	}

	public static JSONArray getDomainDetails()
    {
        return getDomainDetails(false);
    }

    /**
     * false returns every domain; true keeps only rows whose IS_DEFAULT_DOMAIN matches true.
     */
    public static JSONArray getDomainDetails(boolean defaultDomain)
    {
    	JSONArray domainList = new JSONArray();
        try
        {
            Criteria crit = null;
            if(defaultDomain)
                crit = new Criteria(Column.getColumn(tableName, "IS_DEFAULT_DOMAIN"), defaultDomain, QueryConstants.EQUAL);

            DataObject dataObject = CommonUtil.getPersistence().get(tableName, crit);
            Iterator iterator = dataObject.getRows(tableName);

            while(iterator.hasNext())
            {
            	JSONObject domainDetails = new JSONObject();
            	Row domainRow = (Row)iterator.next();

                List<String> columns = domainRow.getColumns();

                for(String col : columns)
                {
                    // As above, null column values do not appear in the resulting object.
                    domainDetails.put(col, domainRow.get(col));
                }
                domainList.put(domainDetails);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return domainList;
    }

    public static JSONObject getDefaultDomainDetails()
    {
        JSONObject domainDetails = null;
        try
        {
            // getJSONObject(0) throws when no domain is marked default; that is caught and turned
            // into a null result.
            domainDetails = getDomainDetails(true).getJSONObject(0);
        }
        catch (Exception e)
        {
            out.log(Level.INFO,e.getMessage());
        }
        return domainDetails;
    }
	
    public static String getDefaultDomainName()
    {
        String domainName = null;
        try
        {
            // A null detail object throws here and is caught, so the name is null when there is no
            // default; the executor relies on this to make the first added domain the default.
            domainName = getDefaultDomainDetails().getString("DOMAIN_NAME");
        }
        catch (Exception e)
        {
            out.log(Level.INFO,e.getMessage());
        }
        return domainName;
    }
    
    /**
     * Returns the controller names of one domain, or an empty list when the name is unknown or the
     * query fails.
     */
    public static List<String> getDCList(String domainName)
    {
        List<String> dcList = new ArrayList<String>();
        
        try
        {
        	List<String> tables = new ArrayList<String>();
        	tables.add(tableName);
        	tables.add(tableDCName);
        	Criteria criteria = new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
        	
        	// The two-table query is filtered on the domain name; the controller rows it returns
        	// are read in returned order, not sorted by PRIORITY_ID.
        	DataObject dataObject = CommonUtil.getPersistence().get(tables, criteria);
        	
        	Iterator iterator = dataObject.getRows(tableDCName);
        	
        	while(iterator.hasNext())
        	{
        		Row row = (Row)iterator.next();
        		
        		dcList.add((String)row.get("DOMAIN_CONTROLLER_NAME"));
        	}
        }
        catch(Exception e)
		{
        	e.printStackTrace();
        	
		}
        
        return dcList;
    }
    
    /**
     * Marks the named domain default and then clears the flag on all others; an unknown name
     * changes nothing but still returns true, and any exception returns false instead of being
     * thrown.
     */
    public static boolean setDefaultDomain(String domainName, boolean... flags) throws Exception
    {
    	try
    	{
    		Criteria criteria = new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
	    	
	    	DataObject dataObj = CommonUtil.getPersistence(flags).get(tableName,criteria);
	    	
	    	if(!dataObj.isEmpty())
	        {
	    		// getRow takes the first matching row, so only one row is flagged if names repeat.
	    		Row r = dataObj.getRow(tableName);
	        	r.set("IS_DEFAULT_DOMAIN", "true");
	        	dataObj.updateRow(r);
	        	CommonUtil.getPersistence(flags).update(dataObj);
	        	// Runs after the new default is saved; because its own errors are swallowed, a
	        	// failure here can leave two domains marked default.
	        	updateOtherDomainDefaultStatus(domainName, flags); // updates the status of other domain to false
	        }
	    	
	    	return true;
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    		return false;
    	}
    	
    }
    
    private static void updateOtherDomainDefaultStatus(String domainName, boolean... flags)
    {
    	try
    	{
    		// Selects every other domain still marked "true", so domains already at "false" are
    		// not rewritten.
    		Criteria criteria = new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, QueryConstants.NOT_EQUAL);
    		criteria = criteria.and(Column.getColumn(tableName, "IS_DEFAULT_DOMAIN"), "true", QueryConstants.EQUAL);
    		
    		DataObject dataObject = CommonUtil.getPersistence(flags).get(tableName, criteria);
    		
    		Iterator rows = dataObject.getRows(tableName);
    		
    		while(rows.hasNext())
    		{
    			Row row = (Row)rows.next();
    			
    			row.set("IS_DEFAULT_DOMAIN", "false");
    			dataObject.updateRow(row);
    		}
    		
    		// All changed rows are written in a single update call.
    		CommonUtil.getPersistence(flags).update(dataObject);
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    		
    	}
    }
    
    /**
     * Errors are printed and reported as false, so a failed lookup looks like a missing domain.
     */
    public static boolean checkDomainExists(String domainName) throws Exception
    {
    	boolean domainExists = false;
    	try
    	{
    		Criteria criteria = new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
    		
    		DataObject dataObj = CommonUtil.getPersistence().get(tableName,criteria);
        	if(!dataObj.isEmpty())
        	{
        		domainExists = true;
        	}
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    	return domainExists;
    }

}
