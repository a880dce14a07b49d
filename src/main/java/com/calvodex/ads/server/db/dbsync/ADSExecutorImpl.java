/*
 * Applies one synced row to the domain store. Rows whose MODULE_NAME is DomainConfiguration have
 * their COLUMNS name/value pairs collected into Properties, renamed to the upper-case keys
 * DomainHandler reads, and routed by OPERATION: 1 adds, 2 updates or changes the default, 3
 * deletes. Any other module goes to the parent executor. Exceptions are caught and their text
 * becomes the returned status, so a caller gets a string in every case, "success" when the domain
 * path finishes.
 */
package com.calvodex.ads.server.db.dbsync;

import com.calvodex.ads.fw.dbsync.ExecutorImpl;
import com.calvodex.ads.server.domain.DomainHandler;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ADSExecutorImpl extends ExecutorImpl
{
	private static Logger out = Logger.getLogger("ADSDBSyncLogger");
	
	/**
	 * Returns "success", the parent's status for other modules, or the exception message; it does
	 * not throw for bad rows.
	 */
	@Override
	public String execute(JSONObject row)
	{
		String status = "success";
		
		try
		{
			String moduleName = row.getString("MODULE_NAME");
			
			if(moduleName.equals("DomainConfiguration"))
			{
				// Missing COLUMNS, NAME or VALUE entries throw here and end up as the returned
				// status.
				Properties prop =  getDomainDetails(row);

				String domainName = prop.getProperty("DomainName");
				int operation = row.getInt("OPERATION");

				if(operation == 2 || operation == 1)
				{
					String authReq = prop.getProperty("IsAuthRequired");
					String domainFlatName = prop.getProperty("DomainFlatName");
					String defaultDomain = prop.getProperty("IsDefaultDomain");
					// A row without DCList makes getProperty return null and split throw, which
					// the catch below reports.
					String DCs[] = prop.getProperty("DCList").split(",");
					String userName = prop.getProperty("UserName");
					String password = prop.getProperty("Password");

					// "dc1,dc2" becomes [dc1, dc2]; that order becomes PRIORITY_ID 1 and 2 when
					// DomainHandler stores the controllers.
					List<String> dcList = Arrays.asList(DCs);
					Properties domainProp = new Properties();
					domainProp.put("DOMAIN_NAME", domainName);

					if(prop.containsKey("DomainDN"))
						domainProp.put("DOMAIN_DN", prop.getProperty("DomainDN"));

					if(prop.containsKey("DomainFunctionalLevel"))
						domainProp.put("FUNCTIONAL_LEVEL", prop.getProperty("DomainFunctionalLevel"));

					if(prop.containsKey("DomainDNSName"))
						domainProp.put("DNS_NAME", prop.getProperty("DomainDNSName"));

					if(domainFlatName != null)
						domainProp.put("DOMAIN_FLAT_NAME", domainFlatName);

					// The presence of IsAuthRequired, whatever its value, decides whether
					// credentials are passed on and, for OPERATION 2, whether the update path
					// runs.
					if(authReq != null)
					{
						if(userName != null)
							domainProp.put("USER_DISTINGUISHED_NAME", userName);
						if(password != null)
							domainProp.put("PASSWORD", password);
						domainProp.put("IS_AUTHENTICATION_REQUIRED", authReq);
					}

					// Anything but a case-insensitive "true", including a missing value, is stored
					// as "false".
					if(defaultDomain != null && defaultDomain.equalsIgnoreCase("true"))
						domainProp.put("IS_DEFAULT_DOMAIN", "true");
					else
						domainProp.put("IS_DEFAULT_DOMAIN", "false");

					// Put as a List object, so Properties.getProperty would return null for this
					// key; DomainHandler reads it with get.
					domainProp.put("DOMAIN_CONTROLLER_LIST", dcList);

					if(operation == 1)
					{
						DomainHandler.addDomainDetails(domainProp, true);
						
						// The new domain becomes default when no default exists yet or the row
						// asks for it; setDefaultDomain then clears the flag on every other
						// domain.
						if(DomainHandler.getDefaultDomainName() == null || domainProp.getProperty("IS_DEFAULT_DOMAIN").equalsIgnoreCase("true"))
							DomainHandler.setDefaultDomain(domainName, true);
					}
					else
					{	
						// Without auth data an update can only promote an existing domain to
						// default; with auth data it rewrites credentials, flat name and
						// controllers. Without auth data and without the default flag, nothing is
						// changed.
						if(authReq == null && domainProp.getProperty("IS_DEFAULT_DOMAIN").equalsIgnoreCase("true"))
						{
							if(DomainHandler.checkDomainExists(domainName))
								DomainHandler.setDefaultDomain(domainName, true);
						}
						else if(authReq != null)
							DomainHandler.updateDomainDetails(domainProp, true);
					}
					
				}
				else if (operation == 3)
				{
					DomainHandler.deleteDomain(domainName, true);
				}
			}
			else
			{
				status = super.execute(row);
			}
		}
		catch(Exception e)
		{
			// Exceptions such as a bare NullPointerException can have a null message, so toString
			// is used to keep the status non-null.
			status = (e.getMessage() == null)?e.toString():e.getMessage();
			// the row itself may carry credentials, so only the module is logged
			out.log(Level.INFO, "Unable to Execute Row : "+ (row != null ? row.optString("MODULE_NAME") : null) +"Reason : " + status);
		}
		
		return status;
	}
	/**
	 * Builds Properties from COLUMNS entries; if a NAME repeats, the later VALUE replaces the
	 * earlier one.
	 */
	private Properties getDomainDetails(JSONObject row) throws Exception
	{
		Properties properties = new Properties();
		JSONArray columns = row.getJSONArray("COLUMNS");

		for(int i=0; i< columns.length(); i++)
		{
			JSONObject column = columns.getJSONObject(i);
			properties.put(column.getString("NAME"), column.getString("VALUE"));
		}
		return properties;
	}
	
}
