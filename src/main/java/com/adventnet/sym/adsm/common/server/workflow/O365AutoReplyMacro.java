/*
 * Replaces %name% macros in an auto-reply message with values for one Microsoft 365 user.
 * parseMacro collects the macro names, maps them to o365users column names through
 * ADSMAttributeDetails, and reads that user's row. When a manager macro appears, it also fetches
 * the manager through the REST executor. Missing values become "-", and lookup failures are
 * printed and swallowed, so the message is still rendered with whatever values were found.
 */
package com.adventnet.sym.adsm.common.server.workflow;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.o365.O365RestAPIExecutor;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class O365AutoReplyMacro 
{

	/**
	 * rb is passed on to the substitution step; tenantId is used only for the manager lookup.
	 */
	public static String parseMacro(String userMessage, AdventNetResourceBundle rb,Hashtable htForReplyMacros,String tenantId)
	{
		String parsedMessage = "";
		HashMap<String,String> userVsManager=null;
		
		// OBJECT_GUID takes precedence, and objectID is read only when OBJECT_GUID is absent.
		String objectId = (String) htForReplyMacros.get("OBJECT_GUID");
		if(objectId==null)
		{
			objectId = (String) htForReplyMacros.get("objectID");
		}
		
		HashMap attriValues = new HashMap();
		// This runs outside the try, so userMessage must be non-null.
		ArrayList ldapNames = getAllMacros(userMessage);
		
		HashMap<String,String> ldapNamesvscolumnNames = getColumnnameFromLdapname(ldapNames);
		
		try
		{
			attriValues = getAttributeValuesFromDB(ldapNamesvscolumnNames, objectId);
			// Manager values come from the REST lookup and are put after the DB values, replacing
			// any value stored under the same macro name.
			if(ldapNames.contains("ManagerName") || ldapNames.contains("ManagerEmail"))
			{
				userVsManager=getO365UserManagerDetails(objectId,tenantId);
				if(userVsManager!=null) 
				{
					attriValues.put("ManagerName",userVsManager.get("MANAGER_NAME"));
					attriValues.put("ManagerEmail",userVsManager.get("MANAGER_EMAIL"));
				}
				else 
				{
					// This is the same "-" placeholder the DB pass uses, here for a missing tenant
					// ID or no manager entry returned.
					attriValues.put("ManagerName","-");
					attriValues.put("ManagerEmail","-");
				}
			}
			
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		parsedMessage = StrUtil.replaceMacrosWithHTMLEscape(attriValues, userMessage,rb);
		
		return parsedMessage;
	}
	
	static HashMap getAttributeValuesFromDB(HashMap<String,String> ldapNamesvscolumnNames,String objedtId) throws Exception
	{
		HashMap attriValues = new HashMap();
		try
		{
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("o365users"));
			selectQuery.addSelectColumn(Column.getColumn("o365users", "*"));
			// Matches on OBJECT_ID, and only the first matching row is read.
			Criteria criteria=new Criteria(new Column("o365users", "OBJECT_ID"),objedtId,0);
			selectQuery.setCriteria(criteria);
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			// If no row matches, the failure is caught below and the returned map holds only the
			// macros filled so far, possibly none.
			Row row = dataObject.getFirstRow("o365users");
			for(Map.Entry<String, String> entry : ldapNamesvscolumnNames.entrySet()) 
			{
			    String macroName = entry.getKey();
			    Object macroValue = row.get(entry.getValue());
			    // A mapped macro gets "-" when its column is absent from the row or its value is
			    // null.
			    if( (row.findColumn(entry.getValue()) != -1) && macroValue != null)
				{
				    attriValues.put(macroName, macroValue.toString());
				}
			    else
				{
					attriValues.put(macroName, "-");
				}
			}
			
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return attriValues;
	}
	
	// Collects the distinct names enclosed between pairs of '%' characters
	static ArrayList<String> getAllMacros(String userMessage)
	{
		ArrayList<String> ldapNames=new ArrayList<String>();
		StringBuilder ldapName = null;
		// isMacro flips on each '%', so text between the first and second '%' is a name, text
		// between the second and third is not, and so on.
		boolean isMacro = false;
		for(int i=0; i < userMessage.length(); i++)
		{
			if(!isMacro)
			{
				if(userMessage.charAt(i) == '%') 
				{
					ldapName =  new StringBuilder();
					isMacro = true;
				}
			}
			else
			{
				if(userMessage.charAt(i) ==  '%')
				{
					// For example, "Dear %givenName%, %mail% and %givenName%" yields [givenName,
					// mail]; "%%" yields an empty name, and text after a final unmatched '%' adds
					// nothing.
					isMacro = false;
					if(!ldapNames.contains(ldapName.toString())) 
					{
						ldapNames.add(ldapName.toString());
					}
				}
				else
				{
					ldapName.append(userMessage.charAt(i));
				}
			}
		}
		return ldapNames;
	}
	
	static HashMap<String,String> getColumnnameFromLdapname(ArrayList<String> ldapNames)
	{
		
		HashMap<String,String> ldapNamesvscolumnNames=new HashMap<String,String>();
		
		try
		{
			
			SelectQuery sq =new SelectQueryImpl(Table.getTable("ADSMAttributeDetails"));
			sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails","ATTRIB_ID"));
			sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails","ATTRIB_DISP_NAME"));
			sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails","ATTRIB_LDAP_NAME"));
			sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails","ATTRIB_COLUMN_NAME"));
			
			// Limits rows to the requested LDAP names, an ATTRIB_ID window bounded by 17001 and
			// 18000, and the O365Users table.
			Criteria ldapNameCri=new Criteria(Column.getColumn("ADSMAttributeDetails","ATTRIB_LDAP_NAME"), 
						ldapNames.toArray(new String[ldapNames.size()]), 8);
			
			Criteria criteria = ldapNameCri.and(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), 18000, 6);
			criteria = criteria.and(new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), 17001, 4));
			criteria = criteria.and(new Criteria(Column.getColumn("ADSMAttributeDetails", "TABLE_NAME"), "O365Users", 0));
			sq.setCriteria(criteria);
			
			DataObject dataObject = CommonUtil.getPersistence().get(sq);
			Iterator iterator = dataObject.getRows("ADSMAttributeDetails");
			while(iterator.hasNext()) 
			{
				Row row = (Row)iterator.next();
				// Keeps only rows whose LDAP name was requested, keyed by that exact name; names
				// with no matching row get no entry and so are never read from the DB.
				if(ldapNames.contains((String)row.get("ATTRIB_LDAP_NAME")))
				{
					ldapNamesvscolumnNames.put((String)row.get("ATTRIB_LDAP_NAME"),(String)row.get("ATTRIB_COLUMN_NAME"));
				}	
			}
			
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		
		return ldapNamesvscolumnNames;
	}
	
	static HashMap<String, String> getO365UserManagerDetails(String objectID,String tenantId)
	{
		HashMap<String,HashMap<String,String>> userVsManager=new HashMap<String,HashMap<String,String>>();
		ArrayList<String> objectIdList=new ArrayList<String>();
		objectIdList.add(objectID);
		// Without a tenant ID no REST call is made, the map stays empty, and null is returned.
		if(tenantId!=null && !tenantId.equals(""))
		{
			// userVsManager is keyed by object ID; this user's entry supplies the MANAGER_NAME and
			// MANAGER_EMAIL values that parseMacro reads.
			O365RestAPIExecutor.getManagerDetailsOfM365User(tenantId, objectIdList, userVsManager);
		}
		if(userVsManager.containsKey(objectID))
		{
			return userVsManager.get(objectID);
		}
		return null;
	}
	
}
