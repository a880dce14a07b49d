/*
 * Supplies the organizational-unit form of AddUserHandler. Construction loads attribute metadata
 * rows from ATTRIB_TABLE into the inherited attributeDetailsMap. isCustomMultiValueAttribute first
 * asks isCustomAttribute, which tests the id against the organizationalUnit object class ranges.
 * It then reads the ADSMCustomFields row for the LDAP name to decide whether that attribute is
 * multivalued for OU creation or modification. updateHandler swaps in a fresh instance, which
 * reloads the attribute list from the database.
 */
package com.adventnet.sym.adsm.common.server.usermanagement;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

public class OUUserHandler extends AddUserHandler {

	private static OUUserHandler handler = null;

	public static OUUserHandler getInstance() {
		if (handler == null) {
			synchronized (OUUserHandler.class) {
				handler = new OUUserHandler();
			}
		}
		return handler;
	}

	private OUUserHandler() {
		// Runs the overridden loader while the object is being built, so the map is filled before
		// getInstance returns it.
		attributeDetailsMap = getAttributeDetailsFromDB();
	}

	@Override
	public ArrayList<Hashtable> getAttributeDetailsFromDB() {
		ArrayList<Hashtable> arrayList = new ArrayList<Hashtable>();

		try{
			// ATTRIB_ID in [8000, 8500) with a null AU_TABLE_NAME excluded
			Criteria attribCriteria = new Criteria(Column.getColumn(ATTRIB_TABLE, "ATTRIB_ID"), 8000, 4);
			attribCriteria = attribCriteria.and(new Criteria(Column.getColumn(ATTRIB_TABLE, "ATTRIB_ID"), 8500, 7));
			attribCriteria = attribCriteria.and(new Criteria(Column.getColumn(ATTRIB_TABLE, "AU_TABLE_NAME"), null, 1));

			DataObject dataobject = CommonUtil.getPersistence().get(ATTRIB_TABLE, attribCriteria);

			Iterator iterator = dataobject.getRows(ATTRIB_TABLE);

			while (iterator.hasNext()) {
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
	   * Check if the custom attribute is defined as MultiValued or a SingleValued
	   * @param attribId
	*/
	
	@Override
	public boolean isCustomMultiValueAttribute(Integer attribId, String ldapName, String operation) {
	
		if (isCustomAttribute(attribId)) 
		{
		
			try 
			{				
				Criteria fieldCrit = new Criteria(Column.getColumn("ADSMCustomFields", "LDAP_NAME"), ldapName, 0);
				DataObject customObj= CommonUtil.getPersistence().get("ADSMCustomFields", fieldCrit);
				
				// An LDAP name with no ADSMCustomFields row is treated as not multivalued; only
				// the first matching row is read.
				if (customObj.isEmpty()) {
					return false;
				}
				
				Row rowTemp = customObj.getFirstRow("ADSMCustomFields");
				
				String data_type = (String)rowTemp.get("DATA_TYPE");
				String mgmt_actions = (String)rowTemp.get("MGMT_ACTIONS");
				// A null DATA_TYPE or MGMT_ACTIONS throws NullPointerException, which the catch
				// below turns into false.
				if (!data_type.equalsIgnoreCase("MULTIVALUE")) {
					return false;
				}
				// The operation is matched case-insensitively: creation needs ouCreation in
				// MGMT_ACTIONS, modification needs ouModification, and any other operation gives
				// false.
				if (operation.equalsIgnoreCase("creation")) {
					if (!mgmt_actions.contains("ouCreation")) {
						return false;
					}
				}
				else if (operation.equalsIgnoreCase("modification")) {
					if (!mgmt_actions.contains("ouModification")) {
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
	
	/**
	  * Checks if the attribute is a custom attribute
	  * @return boolean
	  */
	 @Override
	 public boolean isCustomAttribute(Integer attribId) {
		
		 ObjectClass objClass = DirectoryObjectAPI.getInstance().getObjectClass("organizationalUnit");
		 
		 // Ids from the start range up to, but not including, the custom start range are built-in;
		 // every other id counts as custom, including ids below the start range. With a start of
		 // 100 and a custom start of 200, id 150 is built-in, while 250 and 50 are custom.
		 if(attribId >= objClass.getStartRange() && attribId < objClass.getCustomAttribStartRange()) {
			 return false;
		 }
		 else {
			 return true;
		 }
	 }

	@Override
	public void updateHandler() {
		// Replaces the shared instance instead of refreshing this one, so callers that already
		// hold a reference keep the old attribute list.
		synchronized (OUUserHandler.class) {
			handler = new OUUserHandler();
		}
	}
}
