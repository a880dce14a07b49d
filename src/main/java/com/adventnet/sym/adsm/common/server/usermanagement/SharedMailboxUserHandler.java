/*
 * Supplies the shared-mailbox form of AddUserHandler. Construction loads the matching ATTRIB_TABLE
 * rows, ordered by ATTRIB_ID, into the inherited attributeDetailsMap. isCustomAttribute tests an
 * id against the sharedMailbox object class ranges. isCustomMultiValueAttribute uses that test,
 * then reads the ADSMCustomFields row for the LDAP name to decide whether the attribute is
 * multivalued for shared-mailbox creation or modification. updateHandler swaps in a fresh
 * instance, which reloads the attribute list.
 */
package com.adventnet.sym.adsm.common.server.usermanagement;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

public class SharedMailboxUserHandler extends AddUserHandler 
{
	private static SharedMailboxUserHandler handler = null;
	
	public static SharedMailboxUserHandler getInstance()
	{
		if(handler == null)
		{
			synchronized (SharedMailboxUserHandler.class) 
			{
				handler = new SharedMailboxUserHandler();
			}
		}
		
		
		return handler;
	}
	
	private SharedMailboxUserHandler()
	{
		// Runs the overridden loader during construction, so the map is filled before getInstance
		// returns the instance.
		attributeDetailsMap = getAttributeDetailsFromDB();
	}
	
	@Override
	public ArrayList<Hashtable> getAttributeDetailsFromDB() 
	{
		ArrayList<Hashtable> arrayList = new ArrayList<Hashtable>();
		try
		{
			// ATTRIB_ID in [91000, 92000) with a null AU_TABLE_NAME excluded, sorted by ATTRIB_ID
			Criteria attribCriteria = new Criteria(Column.getColumn(ATTRIB_TABLE, "ATTRIB_ID"), 91000, 4);
			attribCriteria = attribCriteria.and(new Criteria(Column.getColumn(ATTRIB_TABLE, "ATTRIB_ID"), 92000, 7));
			attribCriteria = attribCriteria.and(new Criteria(Column.getColumn(ATTRIB_TABLE, "AU_TABLE_NAME"), null, 1));

			// A SelectQuery is used so a sort can be attached; the resulting list follows
			// ascending ATTRIB_ID.
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(ATTRIB_TABLE));
			// A null table with "*" selects every column, so each attributeProp column can be read
			// from the rows.
			selectQuery.addSelectColumn(Column.getColumn(null, "*"));
			selectQuery.setCriteria(attribCriteria);
			selectQuery.addSortColumn(new SortColumn(Column.getColumn(ATTRIB_TABLE, "ATTRIB_ID"), true));
			
			DataObject dataobject = CommonUtil.getPersistence().get(selectQuery);
			Iterator iterator = dataobject.getRows(ATTRIB_TABLE);

			while (iterator.hasNext()) 
			{
				// Each row gets its own Hashtable holding only the non-null attributeProp columns,
				// because Hashtable rejects null values.
				Hashtable attributesdetailsTable = new Hashtable();
				Row row = (Row) iterator.next();
				for (String string : UserMgmtUtil.attributeProp) {
					Object object = row.get(string);

					if (object != null) {
						attributesdetailsTable.put(string, object);
					}
				}
				arrayList.add(attributesdetailsTable);
			}
		}
		catch(Exception e)
		{
			// On failure the rows gathered so far are still returned, which may be an empty list.
			e.printStackTrace();
		}

		return arrayList;
	}
	
	/**
	  * Checks if the attribute is a custom attribute
	  * @return boolean
	 */
	 @Override
	 public boolean isCustomAttribute(Integer attribId) {
		
		 ObjectClass objClass = DirectoryObjectAPI.getInstance().getObjectClass("sharedMailbox");
		 
		 // Ids from the start range up to, but not including, the custom start range are built-in;
		 // every other id counts as custom, including ids below the start range.
		 if(attribId >= objClass.getStartRange() && attribId < objClass.getCustomAttribStartRange()) {
			 return false;
		 }
		 else {
			 return true;
		 }
	 }
	 
	
	 @Override
	 public boolean isCustomMultiValueAttribute(Integer attribId, String ldapName, String operation) {
			
			if (isCustomAttribute(attribId)) 
			{
				
				try 
				{				
					Criteria fieldCrit = new Criteria(Column.getColumn("ADSMCustomFields", "LDAP_NAME"), ldapName, 0);
					DataObject customObj= CommonUtil.getPersistence().get("ADSMCustomFields", fieldCrit);
					
					// An LDAP name with no ADSMCustomFields row is treated as not multivalued;
					// only the first matching row is read.
					if (customObj.isEmpty()) {
						return false;
					}
					
					Row rowTemp = customObj.getFirstRow("ADSMCustomFields");
					
					String data_type = (String)rowTemp.get("DATA_TYPE");
					String mgmt_actions = (String)rowTemp.get("MGMT_ACTIONS");
					// A null DATA_TYPE or MGMT_ACTIONS throws NullPointerException, which the
					// catch turns into false.
					if (!data_type.equalsIgnoreCase("MULTIVALUE")) {
						return false;
					}
					// The operation is matched case-insensitively: creation needs
					// sharedMailboxCreation in MGMT_ACTIONS, modification needs
					// sharedMailboxModification, and any other operation gives false.
					if (operation.equalsIgnoreCase("creation")) {
						if (!mgmt_actions.contains("sharedMailboxCreation")) {
							return false;
						}
					}
					else if (operation.equalsIgnoreCase("modification")) {
						if (!mgmt_actions.contains("sharedMailboxModification")) {
							return false;
						}
					}
					else {
						return false;
					}
					return true;
				}	
				catch (Exception ex) 
				{
					ex.printStackTrace();
					return false;
				}
			}
			else {
				return false;
			}
		}
	 

	@Override
	public void updateHandler() {
		// Replaces the shared instance instead of refreshing this one, so callers that already
		// hold a reference keep the old attribute list.
		synchronized (SharedMailboxUserHandler.class) {
			handler = new SharedMailboxUserHandler();
		}
	}
	
}
