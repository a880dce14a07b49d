/*
 * Stores and reads per-template permission settings. Each template has one detail row of string
 * and boolean properties, plus ACL entry rows that are each tied to the template by a mapping row.
 * Save and update write both parts, and getTemplatePermissions rebuilds the same Hashtable shape
 * from them. getPermissions uses built-in defaults when a user has template id 0. The constructor
 * loads two lookup tables, access masks and inherit flags, into maps keyed by object type, which
 * the by-type getters then serve. getDefaultACEList builds default entries for a trustee and for
 * the domain account whose SID matches "*-500".
 */
package com.adventnet.sym.adsm.common.server.usermanagement;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

public class UserPermissionsHandler {

	
	/**
	 * Shared instance, created by the first getInstance call.
	 */
	private static UserPermissionsHandler handler = null;
	
	/**
	 * Returns the shared handler. Creating it runs the constructor, which queries both lookup
	 * tables.
	 */
	public static UserPermissionsHandler getInstance() {
		if (handler == null ) {
			synchronized (UserPermissionsHandler.class) {
				handler = new UserPermissionsHandler();
			}
		}
		
		return handler;
	}
	
	
	/**
	 * Fills both lookup caches at construction, so the by-type getters normally find them
	 * non-null.
	 */
	protected UserPermissionsHandler() {
		accessMaskMap = getAccessMaskMap();
		inheritFlagMap = getInheritFlagMap();
	}
	
	
	/**
	 * Maps an object type ("folder", "share" or "mailBox") to a Hashtable of ACCESS_MASK value to
	 * ACCESS_MASK_STRING. inheritFlagMap has the same shape but only holds "folder" and "mailBox".
	 */
	protected Hashtable accessMaskMap = null;
	protected Hashtable inheritFlagMap = null;
	
    /**
     * Expects a value under every string and boolean property name, and an ArrayList of Hashtables
     * under each list property name. If a list key is missing, iterating it throws; the exception
     * is printed and nothing is stored, because the single add call comes last. The caller gets no
     * signal of failure.
     */
    public void saveTemplatePermissions(Hashtable userTemplatePerms , Long templateID) {
    	try {
    		DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
    		Row row1 = new Row(UserPermissionsUtil.PERM_DETAILS_TABLE);
    		row1.set("TEMPLATE_ID",templateID);
    		for(String value : UserPermissionsUtil.permsStringProps ){
    			row1.set(value,userTemplatePerms.get(value));
    		}
    		for(String value : UserPermissionsUtil.permsBooleanProps ){
    			row1.set(value,userTemplatePerms.get(value));
    		}
    		dataObject.addRow(row1);
    		// permsListProps, permListStrings and permsListPropsArray are read by the same index
    		// i: the input key, the OBJECT_TYPE written on each row, and the columns copied from
    		// each entry.
    		for(int i = 0 ; i < UserPermissionsUtil.permsListProps.length ; i++){
    			String propString = UserPermissionsUtil.permsListProps [i];
    			String setName=UserPermissionsUtil.permListStrings [i];
    			ArrayList list = (ArrayList)userTemplatePerms.get(propString);
    			for(Object set:list){
    				Hashtable table = (Hashtable)set;
    				Row row =new Row(UserPermissionsUtil.USER_MGMT_ACL_TABLE);
    				for(String value : UserPermissionsUtil.permsListPropsArray [i]){
    					row.set(value,table.get(value));
    				}
    				row.set(UserPermissionsUtil.OBJECT_TYPE,setName);
    				// Home folder share entries are always stored with inherit flag 0 and an empty
    				// applies-to string, whatever the input held.
    				if(setName.equalsIgnoreCase("homeFolderShare") || setName.equalsIgnoreCase("tsHomeFolderShare")){
                		row.set(UserPermissionsUtil.INHERIT_TYPE_FLAG, Long.valueOf(0));
                		row.set(UserPermissionsUtil.APPLIES_TO_STRING,"");
                	}
    				dataObject.addRow(row);
    				// The ACE row and its mapping row go into the same DataObject. The mapping row
    				// copies the ACE row's ACE_ID, and both are written by one add call.
    				Row mappingRow= new Row(UserPermissionsUtil.USER_TEMPLATE_ACL_MAPPING_TABLE);
    				mappingRow.set("TEMPLATE_ID",templateID);
    				mappingRow.set("ACE_ID",row.get("ACE_ID"));
    				dataObject.addRow(mappingRow);
    			}
    		}
    		CommonUtil.getPersistence().add(dataObject);
    		
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
	        
    /**
     * Returns the same shape that saveTemplatePermissions takes, except that list entries are
     * Properties. Properties extends Hashtable, so the casts in save and update still accept them.
     * On an exception the table is returned as filled so far.
     */
    public Hashtable getTemplatePermissions(Long templateID)
    {
        Hashtable userPermsTable=new Hashtable(); 
        try
        {
            ArrayList list=new ArrayList();
        	list.add(UserPermissionsUtil.USER_TEMPLATE_ACL_MAPPING_TABLE);
        	list.add(UserPermissionsUtil.USER_MGMT_ACL_TABLE);
        	Criteria criteria=new Criteria(Column.getColumn(UserPermissionsUtil.USER_TEMPLATE_ACL_MAPPING_TABLE,"TEMPLATE_ID"),templateID,QueryConstants.EQUAL);
        	// One fetch loads the mapping and ACL rows for the template. The rows are then grouped
        	// in memory by OBJECT_TYPE, one group per list property.
        	DataObject dataObject = CommonUtil.getPersistence().get(list,criteria);
        	for(int i = 0; i < UserPermissionsUtil.permsListProps.length; i++){
        		String propString = UserPermissionsUtil.permsListProps[i];
        		String setName =UserPermissionsUtil.permListStrings[i];
        		Criteria criteria1 =new Criteria(Column.getColumn(UserPermissionsUtil.USER_MGMT_ACL_TABLE,UserPermissionsUtil.OBJECT_TYPE),setName,QueryConstants.EQUAL);
        		// Every list key gets a list, even an empty one, so a later save or update does
        		// not hit a missing key.
        		ArrayList arrayList =new ArrayList();
        		java.util.Iterator itemIter = dataObject.getRows(UserPermissionsUtil.USER_MGMT_ACL_TABLE,criteria1);
        		while (itemIter.hasNext()) {
                     Row item = (Row) itemIter.next();
                     // Properties rejects null values, so a null column value here throws. The
                     // exception is caught and the partly built table is returned.
                     java.util.Properties itemProps = new java.util.Properties();
                     for(String value : UserPermissionsUtil.permsListPropsArray[i]){
                    	 itemProps.put(value,item.get(value));
                     }
                     arrayList.add(itemProps);
                 }
        		 userPermsTable.put(propString,arrayList);
        	}
        	dataObject = CommonUtil.getPersistence().get(UserPermissionsUtil.PERM_DETAILS_TABLE, new Criteria(Column.getColumn(UserPermissionsUtil.PERM_DETAILS_TABLE, "TEMPLATE_ID"),templateID ,QueryConstants.EQUAL));
        	// With no detail row, each boolean takes the default at the same index in
        	// permsBooleanPropsDefaultValues, and each string property becomes "".
        	if(dataObject.isEmpty()){
        		for(int i=0;i<UserPermissionsUtil.permsBooleanProps.length;i++){
        			userPermsTable.put(UserPermissionsUtil.permsBooleanProps[i],UserPermissionsUtil.permsBooleanPropsDefaultValues[i]);
        		}
        		for(String value : UserPermissionsUtil.permsStringProps){
        			userPermsTable.put(value,"");
        		}
        	}else{
        		// getRow returns the first detail row for the template.
        		Row row =dataObject.getRow(UserPermissionsUtil.PERM_DETAILS_TABLE);
        		for(String value : UserPermissionsUtil.permsStringProps){
        			userPermsTable.put(value,row.get(value));
        		}
        		for(String value : UserPermissionsUtil.permsBooleanProps){
        			userPermsTable.put(value,row.get(value));
        		}
        	}
        }catch(Exception e){
        	e.printStackTrace();
        }
        return userPermsTable;
    }   
        
    /**
     * Unlike saveTemplatePermissions, failures here are rethrown as a RuntimeException after
     * printing.
     */
    public void updateTemplatePermissions(Hashtable userTemplatePerms , Long templateID) {
    	try {
    		DataObject dataObject = CommonUtil.getPersistence().get(UserPermissionsUtil.PERM_DETAILS_TABLE, new Criteria(Column.getColumn(UserPermissionsUtil.PERM_DETAILS_TABLE, "TEMPLATE_ID"),templateID ,QueryConstants.EQUAL));
    		// An existing detail row is updated in place. Otherwise a new one is built and
    		// inserted with its own add call.
    		if(dataObject.size(UserPermissionsUtil.PERM_DETAILS_TABLE) > 0) {
    			Row row = dataObject.getRow(UserPermissionsUtil.PERM_DETAILS_TABLE);
    			for(String prop:UserPermissionsUtil.permsStringProps){
    				row.set(prop, userTemplatePerms.get(prop));
    			}
    			for(String prop:UserPermissionsUtil.permsBooleanProps){
    				row.set(prop, userTemplatePerms.get(prop));
    			}
    			dataObject.updateRow(row);
    		} else {
    			Row row = new Row(UserPermissionsUtil.PERM_DETAILS_TABLE);
    			// template id row is not present so add a new Row
    			row.set("TEMPLATE_ID", templateID);
    			for(String prop:UserPermissionsUtil.permsStringProps){
    				row.set(prop, userTemplatePerms.get(prop));
    			}
    			for(String prop:UserPermissionsUtil.permsBooleanProps){
    				row.set(prop, userTemplatePerms.get(prop));
    			}
    			DataObject newDataObject = CommonUtil.getPersistence().constructDataObject();
    			newDataObject.addRow(row);
    			CommonUtil.getPersistence().add(newDataObject);
    		}
    		CommonUtil.getPersistence().update(dataObject);
    		
    		// Starts a fresh DataObject so the ACL rows are written separately from the detail-row
    		// update.
    		dataObject = CommonUtil.getPersistence().constructDataObject();
    		
    		for(int i = 0 ; i < UserPermissionsUtil.permsListProps.length ; i++){
    			String propString = UserPermissionsUtil.permsListProps [i];
    			String setName=UserPermissionsUtil.permListStrings [i];
    			ArrayList list = (ArrayList)userTemplatePerms.get(propString);
    			for(Object set:list){
    				Hashtable table = (Hashtable)set;
    				Row row =new Row(UserPermissionsUtil.USER_MGMT_ACL_TABLE);
    				for(String value : UserPermissionsUtil.permsListPropsArray [i]){
    					row.set(value,table.get(value));
    				}
    				row.set(UserPermissionsUtil.OBJECT_TYPE,setName);
    				if(setName.equalsIgnoreCase("homeFolderShare") || setName.equalsIgnoreCase("tsHomeFolderShare")){
                		row.set(UserPermissionsUtil.INHERIT_TYPE_FLAG, Long.valueOf(0));
                		row.set(UserPermissionsUtil.APPLIES_TO_STRING,"");
                	}
    				dataObject.addRow(row);
    				Row mappingRow= new Row(UserPermissionsUtil.USER_TEMPLATE_ACL_MAPPING_TABLE);
    				mappingRow.set("TEMPLATE_ID",templateID);
    				mappingRow.set("ACE_ID",row.get("ACE_ID"));
    				dataObject.addRow(mappingRow);
    			}
    		}
    		// Deletes this template's mapping rows before adding the new set. Afterwards the
    		// template maps only to the ACEs built in the loop above.
    		CommonUtil.getPersistence().delete( new Criteria(Column.getColumn(UserPermissionsUtil.USER_TEMPLATE_ACL_MAPPING_TABLE, "TEMPLATE_ID"),templateID,QueryConstants.EQUAL));
    		CommonUtil.getPersistence().add(dataObject);
    		
    	}catch(Exception e){
    		e.printStackTrace();
    		throw new RuntimeException(e);
    	}
    }

    /**
     * Template id 0 means the user has no template. In that case the domain defaults from
     * UserPermissionsUtil are used, and the scalar properties are set to the same defaults
     * getTemplatePermissions uses when no detail row exists. On an exception the table as it
     * stands at that point is returned.
     */
    public Hashtable getPermissions(Long userCreationId, String domainName, AdventNetResourceBundle rb) {
    	Hashtable permissionTable = new Hashtable();
    	try{
    		Long templateId = ApplyTemplateHandler.getTemplateId(userCreationId);
    		if (templateId.equals(0L)) {
        		permissionTable = UserPermissionsUtil.getDefaultPermissions(domainName, rb);
        		for(String value : UserPermissionsUtil.permsStringProps){
        			permissionTable.put(value,"");
        		}
    			for (int i=0;i<UserPermissionsUtil.permsBooleanProps.length;i++){
    				permissionTable.put(UserPermissionsUtil.permsBooleanProps[i],UserPermissionsUtil.permsBooleanPropsDefaultValues[i]);
    			}
    		} else {
    			permissionTable = getTemplatePermissions(templateId);
    		}
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	return permissionTable;
    }
    
    /**
     * Returns the cached inner map itself, so changes made by the caller change the cache. An
     * unknown type returns null, not the empty map created first.
     */
    public Hashtable<Long,String> getAccessMaskMap(String objectType) {
    	Hashtable<Long,String> maskMap = new Hashtable<Long,String>();
    	try{
    		if (accessMaskMap == null) {
        		// The no-arg call reassigns the field itself, so its return value is not needed
        		// here.
        		getAccessMaskMap();
        	} 
        	maskMap = (Hashtable) accessMaskMap.get(objectType);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	return maskMap;    	
    }
    
    /**
     * Only "folder" and "mailBox" are loaded, so "share" or any other type returns null.
     */
    public Hashtable<Long,String> getInheritFlagMap(String objectType) {
    	Hashtable<Long,String> flagMap = new Hashtable<Long,String>();
    	try{
    		if (inheritFlagMap == null) {
        		getInheritFlagMap();
        	} 
        	flagMap = (Hashtable) inheritFlagMap.get(objectType);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	return flagMap;
    }
    
    /**
     * Reads the whole access-mask table once, then splits its rows in memory by OBJECT_TYPE. The
     * field is replaced first, so a failure part way leaves only the types loaded before it.
     */
    public Hashtable getAccessMaskMap(){
    	accessMaskMap = new Hashtable();
    	try{
    		DataObject accessMaskDO = CommonUtil.getPersistence().get(UserPermissionsUtil.ACCESS_MASK_TABLE, (Row) null);
    		Criteria criteria = new Criteria(Column.getColumn(UserPermissionsUtil.ACCESS_MASK_TABLE, UserPermissionsUtil.OBJECT_TYPE), "folder", QueryConstants.EQUAL);
    		Hashtable<Long,String> folderAccessMaskMap = new Hashtable<Long,String>();
    		Row row;
    		// The update clause runs after the body assigns row, so each row is put once. When a
    		// mask value repeats within a type, the last row read wins.
    		for(Iterator iterator = accessMaskDO.getRows(UserPermissionsUtil.ACCESS_MASK_TABLE, criteria); iterator.hasNext(); folderAccessMaskMap.put((Long)row.get(UserPermissionsUtil.ACCESS_MASK), (String)row.get(UserPermissionsUtil.ACCESS_MASK_STRING))){
    			row = (Row) iterator.next();
    		}
    		accessMaskMap.put("folder",folderAccessMaskMap);
    		criteria = new Criteria(Column.getColumn(UserPermissionsUtil.ACCESS_MASK_TABLE, UserPermissionsUtil.OBJECT_TYPE), "share", QueryConstants.EQUAL);
    		Hashtable<Long,String> shareAccessMaskMap = new Hashtable<Long,String>();
    		// Same pattern for "share" rows.
    		for(Iterator iterator = accessMaskDO.getRows(UserPermissionsUtil.ACCESS_MASK_TABLE, criteria); iterator.hasNext(); shareAccessMaskMap.put((Long)row.get(UserPermissionsUtil.ACCESS_MASK), (String)row.get(UserPermissionsUtil.ACCESS_MASK_STRING))){
    			row = (Row) iterator.next();
    		}
    		accessMaskMap.put("share",shareAccessMaskMap);
    		criteria = new Criteria(Column.getColumn(UserPermissionsUtil.ACCESS_MASK_TABLE, UserPermissionsUtil.OBJECT_TYPE), "mailBox", QueryConstants.EQUAL);
    		Hashtable<Long,String> mbrAccessMaskMap = new Hashtable<Long,String>();
    		// Same pattern for "mailBox" rows.
    		for(Iterator iterator = accessMaskDO.getRows(UserPermissionsUtil.ACCESS_MASK_TABLE, criteria); iterator.hasNext(); mbrAccessMaskMap.put((Long)row.get(UserPermissionsUtil.ACCESS_MASK), (String)row.get(UserPermissionsUtil.ACCESS_MASK_STRING))){
    			row = (Row) iterator.next();
    		}
    		accessMaskMap.put("mailBox",mbrAccessMaskMap);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
		return accessMaskMap;
    }
    
    /**
     * Same in-memory split as getAccessMaskMap, over the inherit-flag table and two object types.
     */
    public Hashtable getInheritFlagMap(){
    	inheritFlagMap = new Hashtable();
    	try{
    		DataObject accessMaskDO = CommonUtil.getPersistence().get(UserPermissionsUtil.INHERIT_FLAG_TABLE, (Row) null);
    		Criteria criteria = new Criteria(Column.getColumn(UserPermissionsUtil.INHERIT_FLAG_TABLE, UserPermissionsUtil.OBJECT_TYPE), "folder", QueryConstants.EQUAL);
    		Hashtable<Long,String> folderInheritFlagMap = new Hashtable<Long,String>();
    		Row row;
    		// Maps INHERIT_TYPE_FLAG to APPLIES_TO_STRING. These are the two columns that save and
    		// update force to 0 and "" for home folder shares.
    		for(Iterator iterator = accessMaskDO.getRows(UserPermissionsUtil.INHERIT_FLAG_TABLE, criteria); iterator.hasNext(); folderInheritFlagMap.put((Long)row.get(UserPermissionsUtil.INHERIT_TYPE_FLAG), (String)row.get(UserPermissionsUtil.APPLIES_TO_STRING))){
    			row = (Row) iterator.next();
    		}
    		inheritFlagMap.put("folder",folderInheritFlagMap);
    		criteria = new Criteria(Column.getColumn(UserPermissionsUtil.INHERIT_FLAG_TABLE, UserPermissionsUtil.OBJECT_TYPE), "mailBox", QueryConstants.EQUAL);
    		Hashtable<Long,String> mbrInheritFlagMap = new Hashtable<Long,String>();
    		for(Iterator iterator = accessMaskDO.getRows(UserPermissionsUtil.INHERIT_FLAG_TABLE, criteria); iterator.hasNext(); mbrInheritFlagMap.put((Long)row.get(UserPermissionsUtil.INHERIT_TYPE_FLAG), (String)row.get(UserPermissionsUtil.APPLIES_TO_STRING))){
    			row = (Row) iterator.next();
    		}
    		inheritFlagMap.put("mailBox",mbrInheritFlagMap);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
		return inheritFlagMap;
    }
	
    /**
     * Returns one or two Properties entries with the same mask, type and inherit flag. The trustee
     * entry is always added, even with no SID or DN key when both arguments are null. Exceptions
     * from the SID search propagate to the caller.
     */
    public ArrayList getDefaultACEList(String trusteeSid, String trusteeDn, String domainName) throws Exception{
    	ArrayList aceList = new ArrayList();
    	// full-access allow entry for the trustee, inherited by child objects
    	Properties prop = new Properties();
		prop.put("ACCESS_MASK", 2032127L);
		prop.put("ACE_TYPE", 0L);
		prop.put("INHERIT_TYPE_FLAG", 3L);
		// SID takes precedence over DN when both are given.
		if(trusteeSid!=null){
			prop.put("SID",trusteeSid);
		}
		else if(trusteeDn!=null){
			prop.put("DN",trusteeDn);
		}
		
		aceList.add(prop);
		
		// same entry for the domain's built-in administrator account (RID 500)
		prop = new Properties();
		prop.put("ACCESS_MASK", 2032127L);
		prop.put("ACE_TYPE", 0L);
		prop.put("INHERIT_TYPE_FLAG", 3L);
		
		// Only the first match is used. When the search finds nothing, the list holds the trustee
		// entry alone.
		ArrayList list = UserPermissionsUtil.searchSIDs("SID_STRING", "*-500", domainName);
		if(!list.isEmpty()){
			Properties properties = (Properties) list.get(0);
			// Prefers SID_STRING and falls back to DN_STRING. If neither is present, the entry is
			// still added without a trustee key.
			if(properties.getProperty("SID_STRING")!=null) {
				prop.put("SID",properties.getProperty("SID_STRING"));
			}
			else if(properties.getProperty("DN_STRING")!=null){
				prop.put("DN",properties.getProperty("DN_STRING"));
			}
			aceList.add(prop);
		}
    return aceList;
    }
}
