/*
 * Collects the search results for one object class into a batch before it is written. Each add
 * records a GUID with its unique value and merges per-table row lists into two maps, one for plain
 * table rows and one for relational rows. The result table name is looked up once in the
 * constructor, while the base table is looked up again on every call. SearchQueue reads the GUID
 * list and both maps when it writes the batch.
 */
package com.adventnet.sym.adsm.common.server.admin;

import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Set;

public class SearchDBObject {
	
	private ArrayList guidList  		  		= null;
	/**
	 * Used as a set of GUIDs; every value is null.
	 */
	private HashMap guidMap		  				= null;
	private Hashtable tableRowMap		  		= null;
	private Hashtable relationalTableRowMap   	= null;
	private String objectClass			  		= null;
	private String resultTableName				= null;
	private Hashtable guidVsUVH			  		= null;
	
	public SearchDBObject(String objClass) {
		objectClass = objClass;
		guidList = new ArrayList();
		guidMap = new HashMap();
		tableRowMap = new Hashtable();
		relationalTableRowMap = new Hashtable();
		// Uses profile id 1 and takes the first row, so an empty lookup result makes the
		// constructor throw.
		ArrayList objectClasses = SearchProfileHandler.getInstance().getObjectClassValues ( Long
			    .valueOf ( 1L ), objClass );
		Row r = (Row)objectClasses.get( 0 );
		resultTableName = ( String ) r.get ( "RESULT_MODULE" );
		guidVsUVH = new Hashtable();
	}
	
	public void add(String guid, Hashtable map, Hashtable relationalMap, String uniqueId){
		if(!guidMap.containsKey(guid)){
			guidMap.put(guid, null);
		}
		// For a repeated GUID the first unique value is kept.
		if(!guidVsUVH.containsKey(guid)){
			guidVsUVH.put(guid,uniqueId);
		}
		// Rows are merged even when the GUID was already present.
		add(map, tableRowMap);
		add(relationalMap, relationalTableRowMap);
	}
	
	// Appends the row lists of each table in map to the matching list in tableRowMap.
	private void add(Hashtable map,Hashtable tableRowMap){
		Enumeration enumeration = map.keys();
		while(enumeration.hasMoreElements()){
			String tableName = (String)enumeration.nextElement();
			ArrayList source = (ArrayList)map.get(tableName);
			ArrayList destination = (ArrayList)tableRowMap.get(tableName);
			if(destination == null){
				destination = new ArrayList();
				tableRowMap.put(tableName, destination);
			}
			// Row lists are concatenated without removing duplicates.
			destination.addAll(source);
		}
	}
	
	public String getBaseTable(){
		ObjectClass obj = SearchProfileHandler.getInstance().getObjectClass(objectClass);
		return obj.getBaseTable();
	}
	
	public String getResultTable(){
		return resultTableName;
	}
	
	public ArrayList getGuidList(){
		Set<String> keySet = guidMap.keySet();
		// Builds a new list on each call, in HashMap iteration order rather than insertion order.
		ArrayList<String> guidList = new ArrayList(keySet);
		return guidList;
	}

	public Hashtable getGuidVsUVH(){
		return guidVsUVH;
	}
	
	public Hashtable getTableMap(){
		return tableRowMap;
	}
	
	public Hashtable getMultipleMap(){
		return relationalTableRowMap;
	}
}
