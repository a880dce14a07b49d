/*
 * Reads and edits rows of one attribute table as JSON. The table is named by tableName, which
 * starts null, so a subclass must set it before any call. Every lookup filters that table through
 * the cached persistence layer and converts the matching rows with JSONUtil. The add, delete and
 * update operations only touch rows flagged IS_CUSTOM. Read methods and addCustomAttribute catch
 * any exception, log it at INFO and return null, while delete and update let exceptions reach the
 * caller.
 */
package com.calvodex.ads.fw.iamapps.interfaces;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.iamapps.IAMConstants;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class Attributes implements AttributesInterface {
	/**
	 * Column references in every Criteria and every query below use this name; ADAttributes sets
	 * it in its constructor.
	 */
	protected String tableName = null;
	protected Logger logger = Logger.getLogger("ADSLogger");
	
	/**
	 * Both ATTRIB_NAME and OBJECT_TYPE must match, and only the first matching row is converted,
	 * so a second row with the same pair is ignored.
	 */
	public JSONObject getAttributeDetails(String attribName,String objectType){
		try{
		Criteria attribMatchCrit=new Criteria(Column.getColumn(tableName, "ATTRIB_NAME"),attribName,QueryConstants.EQUAL);
		attribMatchCrit=attribMatchCrit.and(new Criteria(Column.getColumn(tableName, "OBJECT_TYPE"),objectType,QueryConstants.EQUAL));
		DataObject dataObj=CommonUtil.getCachedPersistence().get(tableName, attribMatchCrit);
		return JSONUtil.getTableFirstRowAsJSON(dataObj, tableName);
		}catch(Exception e){
			logger.log(Level.INFO,"",e);
		}
		return null;
	}
	public JSONObject getAttributeDetails(Long attribId){
		try{
		Criteria attribIDMatchCrit=new Criteria(Column.getColumn(tableName, "ATTRIB_ID"),attribId,QueryConstants.EQUAL);
		DataObject dataObj=CommonUtil.getCachedPersistence().get(tableName, attribIDMatchCrit);
		return JSONUtil.getTableFirstRowAsJSON(dataObj, tableName);
		}catch(Exception e){
			logger.log(Level.INFO,"",e);
		}
		return null;
	}
	/**
	 * Uses an IN criteria over the whole id array in one query and passes ATTRIB_ID to
	 * getTableDataAsJSON, returning a JSONObject instead of the JSONArray the other multi-row
	 * lookups return.
	 */
	public JSONObject getAttributeDetails(Long attribIds[]){
		try{
			Criteria attribMatchCrit=new Criteria(Column.getColumn(tableName, "ATTRIB_ID"),attribIds,QueryConstants.IN);
			DataObject dataObj=CommonUtil.getCachedPersistence().get(tableName, attribMatchCrit);
			JSONObject tableRows=JSONUtil.getTableDataAsJSON(dataObj, tableName,"ATTRIB_ID");
			return tableRows;
			}catch(Exception e){
				logger.log(Level.INFO,"",e);
			}
			return null;
	}
	public JSONArray getAttributes(){
		try{
		// A null Criteria applies no filter, so every row of the table is returned.
		DataObject dataObj=CommonUtil.getCachedPersistence().get(tableName, (Criteria)null);
		JSONArray tableRows=JSONUtil.getTableDataAsJSON(dataObj, tableName);
		return tableRows;
		}catch(Exception e){
			logger.log(Level.INFO,"",e);
		}
		return null;
	}
	public JSONArray getAttributes(String objectType){
		try{
			Criteria attribMatchCrit=new Criteria(Column.getColumn(tableName, "OBJECT_TYPE"),objectType,QueryConstants.EQUAL);
		DataObject dataObj=CommonUtil.getCachedPersistence().get(tableName, attribMatchCrit);
		JSONArray tableRows=JSONUtil.getTableDataAsJSON(dataObj, tableName);
		return tableRows;
		}catch(Exception e){
			logger.log(Level.INFO,"",e);
		}
		return null;
	}
	public JSONArray getCustomAttributes(){
		try{
		// Filters on IS_CUSTOM = true only, across all object types.
		Criteria customAttMatchCrit=new Criteria(Column.getColumn(tableName, "IS_CUSTOM"),true,QueryConstants.EQUAL);
		DataObject dataObj=CommonUtil.getCachedPersistence().get(tableName, customAttMatchCrit);
		JSONArray tableRows=JSONUtil.getTableDataAsJSON(dataObj, tableName);
		return tableRows;
		}catch(Exception e){
			logger.log(Level.INFO,"",e);
		}
		return null;
	}
	public JSONArray getCustomAttributes(String objectType){
		try{
		Criteria customAttMatchCrit=new Criteria(Column.getColumn(tableName, "OBJECT_TYPE"),objectType,QueryConstants.EQUAL);
		customAttMatchCrit=customAttMatchCrit.and(new Criteria(Column.getColumn(tableName, "IS_CUSTOM"),true,QueryConstants.EQUAL));
		DataObject dataObj=CommonUtil.getCachedPersistence().get(tableName, customAttMatchCrit);
		JSONArray tableRows=JSONUtil.getTableDataAsJSON(dataObj, tableName);
		return tableRows;
		}catch(Exception e){
			logger.log(Level.INFO,"",e);
		}
		return null;	
	}
	public Long addCustomAttribute(JSONObject attribProp){
		try{
			if(attribProp==null){
				return null;
			}
			// The caller's JSON is changed in place: IS_CUSTOM is forced to true so the new row
			// can later be deleted or updated by the methods below.
			attribProp.put("IS_CUSTOM", true);
			// A row already matching the columns listed in ATTRIB_PRIMARY_COLUMNS makes this
			// return null instead of inserting a duplicate.
			if(CommonUtil.isRowExist(tableName, IAMConstants.ATTRIB_PRIMARY_COLUMNS, attribProp)==true){
				return null;
			}
			// Returns the ATTRIB_ID value produced by the insert, cast to Long.
			return  (Long)CommonUtil.addJSONToTable(tableName, "ATTRIB_ID", attribProp);
			}catch(Exception e){
				logger.log(Level.INFO,"",e);
			}
			return null;	
	}
	public void deleteCustomAttribute(Long attribId)throws Exception{
		// A null id deletes nothing and raises no error.
		if(attribId!=null){
			Criteria deleteAttrIdCrit=new Criteria(Column.getColumn(tableName, "ATTRIB_ID"),attribId,QueryConstants.EQUAL);
			// The IS_CUSTOM condition means an id that belongs to a non-custom row matches nothing
			// and is left in place.
			deleteAttrIdCrit=deleteAttrIdCrit.and(new Criteria(Column.getColumn(tableName, "IS_CUSTOM"),true,QueryConstants.EQUAL));
			CommonUtil.getPersistence().delete(deleteAttrIdCrit);
		}
	}
	public void updateCustomAttribute(JSONObject attribDetJSON)throws Exception{
		if(attribDetJSON!=null){
			// Dropping IS_CUSTOM stops an update from changing the flag, so a custom row stays
			// custom and a built-in row cannot be turned into one.
			if(attribDetJSON.has("IS_CUSTOM")){
				attribDetJSON.remove("IS_CUSTOM");
			}
			// ATTRIB_ID must be present and hold a Long; otherwise get or the cast throws, and the
			// exception reaches the caller.
			Criteria updateAttrIdCrit=new Criteria(Column.getColumn(tableName, "ATTRIB_ID"),(Long)attribDetJSON.get("ATTRIB_ID"),QueryConstants.EQUAL);
			updateAttrIdCrit=updateAttrIdCrit.and(new Criteria(Column.getColumn(tableName, "IS_CUSTOM"),true,QueryConstants.EQUAL));
			CommonUtil.updateRow(tableName, updateAttrIdCrit, attribDetJSON);
		}
	}
}
