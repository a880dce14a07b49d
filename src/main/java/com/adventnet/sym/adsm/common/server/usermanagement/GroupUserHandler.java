/*
 * Provides group attribute metadata and custom-attribute checks through a cached singleton.
 * Construction loads attribute rows in ascending ATTRIB_ID order into the inherited
 * attributeDetailsMap, and updateHandler rebuilds that cache. isCustomAttribute classifies an ID
 * against the ranges of the "group" object class. isCustomMultiValueAttribute calls
 * isCustomAttribute first and only then reads the field's definition from ADSMCustomFields.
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

public class GroupUserHandler extends AddUserHandler{

	private static GroupUserHandler handler = null;
	
	public static GroupUserHandler getInstance(){
		if(handler == null){
			synchronized(GroupUserHandler.class){
				handler = new GroupUserHandler();
			}
		}
		return handler;
	}
	
	private GroupUserHandler(){
	    attributeDetailsMap = (ArrayList)getAttributeDetailsFromDB();
	}

	/**
	   * Method which returns the attribute details
	   * @return List which contains the attribute details
	**/
	public ArrayList<Hashtable> getAttributeDetailsFromDB(){

		Row row = null;
		Hashtable attributesdetailsTable = null;
		ArrayList<Hashtable> arrayList = new ArrayList<Hashtable>();
		try{
			// Criteria to get the Attribute Details from the attribute table.
			Criteria attribIdCri = new Criteria(Column.getColumn(ATTRIB_TABLE, "ATTRIB_ID"),2000,4);
			Criteria gtCri = new Criteria(Column.getColumn(ATTRIB_TABLE, "ATTRIB_ID"),3000,7);
			Criteria nullCri = new Criteria(Column.getColumn(ATTRIB_TABLE, "AU_TABLE_NAME"),null,1);
			// The three conditions are ANDed, so a row must meet the ATTRIB_ID criteria built from
			// 2000 and 3000 as well as the AU_TABLE_NAME criterion.
			attribIdCri = attribIdCri.and(gtCri);
			attribIdCri = attribIdCri.and(nullCri);
			// Executing the query
	        SelectQuery query = new SelectQueryImpl(Table.getTable(ATTRIB_TABLE));
	        query.addSelectColumn(Column.getColumn(null, "*"));
	        query.setCriteria(attribIdCri);
	        // Sorting ascending makes the cached list follow ATTRIB_ID order.
	        SortColumn sortCol = new SortColumn(Column.getColumn(ATTRIB_TABLE, "ATTRIB_ID"), true);
	        query.addSortColumn(sortCol);
			DataObject dataObject = CommonUtil.getPersistence().get(query);

			Iterator iterator  = dataObject.getRows(ATTRIB_TABLE);

			while(iterator.hasNext()){
				attributesdetailsTable = new Hashtable();
				row = (Row)iterator.next();
				String[] attributeProp = UserMgmtUtil.attributeProp;

				// Prepare the Map Object with Attribute 
				for(String attributeName: attributeProp){
					Object attributeValue = row.get(attributeName);
					if(attributeValue != null){
						attributesdetailsTable.put(attributeName,attributeValue);					
					}
				}
				arrayList.add(attributesdetailsTable);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return arrayList;
	}

	/**
	 * Returns false only for IDs in the half-open range from the group start range up to the
	 * custom start range; IDs below or beyond it count as custom.
	 */
	public boolean isCustomAttribute(Integer attribId){
		ObjectClass objClass = DirectoryObjectAPI.getInstance().getObjectClass("group");
		if(attribId >= objClass.getStartRange() && attribId < objClass.getCustomAttribStartRange()){
			return false;
		}
		return true;
	}
	
	/**
	 * Returns true only for a custom attribute with an ADSMCustomFields row for ldapName whose
	 * DATA_TYPE is MULTIVALUE and whose MGMT_ACTIONS contain groupCreation or groupModification
	 * for the matching operation. Lookup errors give false.
	 */
	public boolean isCustomMultiValueAttribute(Integer attribId , String ldapName , String operation){
		if(isCustomAttribute(attribId)){
			try{
				Criteria fieldCrit = new Criteria(Column.getColumn("ADSMCustomFields", "LDAP_NAME"), ldapName , 0);
				DataObject customObj = CommonUtil.getPersistence().get("ADSMCustomFields", fieldCrit);
				if(customObj.isEmpty()){
					return false;
				}
				// Only the first row for this LDAP name is considered.
				Row rowTemp = customObj.getFirstRow("ADSMCustomFields");
				String data_type = (String)rowTemp.get("DATA_TYPE");
				String mgmt_actions = (String)rowTemp.get("MGMT_ACTIONS");
				if(!data_type.equalsIgnoreCase("MULTIVALUE")){
					return false;
				}
				if(operation.equalsIgnoreCase("creation") && mgmt_actions.contains("groupCreation")){
					return true;
				}
				else if(operation.equalsIgnoreCase("modification") && mgmt_actions.contains("groupModification")){
					return true;
				}
				else{
					return false;
				}
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
		return false;
	}
	
	/**
	* Flush the cache and reinitialize the handler
	*/
	public void updateHandler(){
		// A new instance rereads the attribute list; references obtained earlier keep the old
		// cache.
		synchronized(GroupUserHandler.class){
			handler = new GroupUserHandler();
		}
	}
}
