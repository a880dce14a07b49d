/*
 * Read-only lookups of workflow configuration tables through the cached persistence layer: boards,
 * match criteria, request statuses, priorities and workflow statuses. Each method reads a whole
 * table with a null criteria and converts its rows into a map, a list of Properties or a JSON
 * array. Failures are printed, and the method returns the empty container it started with.
 */
package com.adventnet.sym.adsm.common.server.workflow;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import org.json.JSONArray;

public class WorkflowConfigDataCacheUtil {

	/**
	 * Builds a new BOARD_ID to BOARD_NAME map on each call. Hashtable rejects nulls, so a row with
	 * a null id or name throws, and only DataAccessException is caught.
	 */
	public static Hashtable<Long, String> getADSMBoards(){
        Hashtable<Long, String> availableBoardsMap = new Hashtable<Long, String>();
        try {
            DataObject dataObject = CommonUtil.getCachedPersistence().get("ADSMBoards", (Criteria)null);
            if (!dataObject.isEmpty()) {
            	Iterator itr = dataObject.getRows("ADSMBoards");
                while (itr.hasNext()) {
                    Row r = (Row)itr.next();
                    availableBoardsMap.put((Long) r.get("BOARD_ID"), (String) r.get("BOARD_NAME"));
                }
            }
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
        return availableBoardsMap;
	}
	
	 /**
	  * Rebuilds the whole board map for each lookup. An unknown id gives null.
	  */
	 public static String getBoardName(Long boardId) {
		Hashtable<Long, String> availableBoardsMap = getADSMBoards();
        return availableBoardsMap.get(boardId);
    }
	 
	public static ArrayList<Properties> getQueryConstantList() {
			ArrayList<Properties> list = new ArrayList<Properties>();
			try {
				DataObject obj = CommonUtil.getCachedPersistence().get("WFMatchCriteria", (Criteria)null);
				list = CommonUtil.getList(obj, "WFMatchCriteria");
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return list;
		}

	/**
	 * Reads the same rows as getQueryConstantList, returned in JSON form.
	 */
	public static JSONArray getQueryConstantJSONList() {
			JSONArray list = new JSONArray();
			try {
				DataObject obj = CommonUtil.getCachedPersistence().get("WFMatchCriteria", (Criteria)null);
				list = CommonUtil.getJSONList(obj, "WFMatchCriteria");
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return list;
		}
	
	public static ArrayList<Properties> getWFReqStatusList() {
		ArrayList<Properties> list = new ArrayList<Properties>();
		try {
			DataObject obj = CommonUtil.getCachedPersistence().get("ADSMRequestStatus", (Criteria)null);
			list = CommonUtil.getList(obj, "ADSMRequestStatus");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return list;
	}

	public static ArrayList<Properties> getRequestPriorityList() {
		ArrayList<Properties> list = new ArrayList<Properties>();
		try {
			DataObject obj = CommonUtil.getCachedPersistence().get("ADSMRequestPriority", (Criteria)null);
			list = CommonUtil.getList(obj, "ADSMRequestPriority");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return list;
	}
	
	public static ArrayList<Properties> getWFStatusList() {
			ArrayList<Properties> list = new ArrayList<Properties>();
			try {
				DataObject obj = CommonUtil.getCachedPersistence().get("ADSMWorkFlowStatus", (Criteria)null);
				list = CommonUtil.getList(obj, "ADSMWorkFlowStatus");
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return list;
		}

	/**
	 * Builds a map keyed by column name, "STATUS" or "WORKFLOW_STATUS". Each value is a Properties
	 * of code to name, plus KEY_COLUMN_NAME, VALUE_COLUMN_NAME and TABLE_NAME entries that
	 * describe its source. An empty table leaves its key out. If the second read fails, the first
	 * entry is still returned.
	 */
	public static HashMap getConfigTableHash(){
		   HashMap configTableHash = new HashMap();
		   try{
				  
			  DataObject dataObj1 = CommonUtil.getCachedPersistence().get("ADSMRequestStatus",(Criteria)null);
				  
				  if(!dataObj1.isEmpty())
				  {
				  Properties reqStatusProps = new Properties();
				  Iterator it = dataObj1.getRows("ADSMRequestStatus");
				  while(it.hasNext())
				  {
				  Row r = (Row)it.next();
				  reqStatusProps.put(r.get("STATUS"),r.get("STATUS_NAME"));
				  }
				  reqStatusProps.put("KEY_COLUMN_NAME","STATUS");
				  reqStatusProps.put("VALUE_COLUMN_NAME","STATUS_NAME");
				  reqStatusProps.put("TABLE_NAME","ADSMRequestStatus");
				  configTableHash.put("STATUS",reqStatusProps);
				  }
				  
				  DataObject dataObj2 = CommonUtil.getCachedPersistence().get("ADSMWorkFlowStatus",(Criteria)null);
				  
				  if(!dataObj2.isEmpty())
				  {
				  Properties wfStatusProps = new Properties();
				  Iterator it = dataObj2.getRows("ADSMWorkFlowStatus");
				  while(it.hasNext())
				  {
				  Row r = (Row)it.next();
				  wfStatusProps.put(r.get("WORKFLOW_STATUS"),r.get("WORKFLOW_STATUS_NAME"));
				  }
				  wfStatusProps.put("KEY_COLUMN_NAME","WORKFLOW_STATUS");
				  wfStatusProps.put("VALUE_COLUMN_NAME","WORKFLOW_STATUS_NAME");
				  wfStatusProps.put("TABLE_NAME","ADSMWorkFlowStatus");
				  configTableHash.put("WORKFLOW_STATUS",wfStatusProps);
				  }
				  
			  }catch(Exception e)
			  {
				  e.printStackTrace();
			  }
		   return configTableHash;
		   }
}
