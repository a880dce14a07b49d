/*
 * Looks up configuration for report views, view models and reports in persistence tables, and
 * builds onclick scripts and custom-view ids. Some lookups query through CommonUtil's persistence
 * or its cached variant; others search a DataObject the caller already loaded, without querying.
 * Each lookup filters one table on one id column and reads one column of the matching row.
 * Failures are printed and turn into a default: "" for strings, null for Integer ids, false for
 * the union flag, and an empty list or array. getCustomViewId and getCustomViewModuleName map
 * fixed view ids to ids and module names, and getCustomViewId feeds the module name to
 * ColumnConfiguration for ids 207 and 208.
 */
package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;

public class RVUtil{

    /**
     * Searches only the rows already in rvDataObject; an id with no matching row ends in the catch
     * block and leaves "".
     */
    public static String getClassNameForRVId(DataObject rvDataObject , Integer rvId){
	String className = "";
	try{
        
	    Row row = rvDataObject.getRow("ADSMRVConfiguration" , new Criteria(Column.getColumn("ADSMRVConfiguration", "RV_ID") , rvId , QueryConstants.EQUAL));
            className = (String)row.get("CLASS_NAME");
	}catch(Exception ex){
	    ex.printStackTrace();
	}
	return className;
    }

    /**
     * Queries ADSMObjectViewModel for this id and reads CLASS_NAME from the fetched row; "" when
     * the query fails or finds nothing.
     */
    public static String getClassNameForViewModelId(Integer viewModelId){
	String className = "";
	try{
	    DataObject dataObj = CommonUtil.getPersistence().get("ADSMObjectViewModel", new Criteria(Column.getColumn("ADSMObjectViewModel", "VIEW_MODEL_ID"), viewModelId, QueryConstants.EQUAL));
	    Row row = dataObj.getRow("ADSMObjectViewModel");
	    className = (String)row.get("CLASS_NAME");
	}catch(Exception ex){
	    ex.printStackTrace();
	}
	return className;
    }

    /**
     * Overload that searches the preloaded rvDataObject instead of querying.
     */
    public static String getClassNameForViewModelId(DataObject rvDataObject , Integer viewModelId){
	String className = "";
	try{
	    Row row = rvDataObject.getRow("ADSMObjectViewModel" , new Criteria(Column.getColumn("ADSMObjectViewModel", "VIEW_MODEL_ID") , viewModelId , QueryConstants.EQUAL));
	    className = (String)row.get("CLASS_NAME");
	}catch(Exception ex){
	    ex.printStackTrace();
	}
	return className;
    }


    /**
     * Reads RESULT_TABLE_NAME for the report from rows already in rvDataObject.
     */
    public static String getResultTableForReportId(DataObject rvDataObject , Integer reportId){
	String tableName = "";
	try{
            Row row = rvDataObject.getRow("ADSMReports" , new Criteria(Column.getColumn("ADSMReports", "REPORT_ID") , reportId , QueryConstants.EQUAL));
	    tableName = (String)row.get("RESULT_TABLE_NAME");
	}catch(Exception ex){
	    ex.printStackTrace();
	}
	return tableName;
    }
    /**
     * General form of the report lookup: columnName selects any ADSMReports column, read through
     * the cached persistence; a non-String column value fails the cast, and the catch returns "".
     */
    public static String getReportColumnValue(Integer reportId,String columnName){
	String tableName = "";
	try{
            DataObject dataObj = CommonUtil.getCachedPersistence().get("ADSMReports", new Criteria(Column.getColumn("ADSMReports", "REPORT_ID"), reportId, QueryConstants.EQUAL));
            Row row = dataObj.getFirstRow("ADSMReports");
	    tableName = (String)row.get(columnName);
	}catch(Exception ex){
	    ex.printStackTrace();
	}
	return tableName;
    }


    /**
     * Same mapping as getRVCId, but read through the uncached persistence; null when no mapping
     * row exists or the query fails.
     */
    public static Integer getRvIdForReportId(Integer reportId){
	Integer rvId = null;
        try{
            DataObject dataObj = CommonUtil.getPersistence().get("ADSMReportToRVCDataMapping", new Criteria(Column.getColumn("ADSMReportToRVCDataMapping","REPORT_ID"),reportId,QueryConstants.EQUAL));
            Row row = dataObj.getRow("ADSMReportToRVCDataMapping");
            rvId = (Integer)row.get("RVC_ID");
	}catch(Exception e){
	    e.printStackTrace();
	}
	return rvId;
    }

    /**
     * Queries the view model row and returns its TILE_NAME, or "" on failure.
     */
    public static String getViewModelTileName(Integer viewModelId){
	String tileName = "";
	try{
            DataObject dataObj = CommonUtil.getPersistence().get("ADSMObjectViewModel", new Criteria(Column.getColumn("ADSMObjectViewModel", "VIEW_MODEL_ID"), viewModelId, QueryConstants.EQUAL));
            Row row = dataObj.getRow("ADSMObjectViewModel");
	    tileName = (String)row.get("TILE_NAME");
	}catch(Exception ex){
	    ex.printStackTrace();
	}
	return tileName;
    }

    /**
     * Overload that reads TILE_NAME from the preloaded DataObject.
     */
    public static String getViewModelTileName(DataObject rvDataObject , Integer viewModelId){
	String tileName = "";
	try{
	    Row row = rvDataObject.getRow("ADSMObjectViewModel" , new Criteria(Column.getColumn("ADSMObjectViewModel", "VIEW_MODEL_ID") , viewModelId , QueryConstants.EQUAL));
	    tileName = (String)row.get("TILE_NAME");
	}catch(Exception ex){
	    ex.printStackTrace();
	}
	return tileName;
    }

    /**
     * Plain map lookup; null both when columnName is absent and when it maps to null.
     */
    public static Object getColumnValue(HashMap columnMap,Object columnName){
		Object columnValue = columnMap.get(columnName);
		return columnValue;
    }

    /**
     * Collects OBJECT_ID from every mapping row for filterId, keeping duplicates; an empty list
     * means either no rows or a failed query.
     */
    public static ArrayList getObjectIdsList(Integer filterId){
        ArrayList objectIdList = new ArrayList();
        try{
            DataObject dataObject = CommonUtil.getPersistence().get("ADSMRVToObjectTypeMapping",new Criteria(Column.getColumn("ADSMRVToObjectTypeMapping", "FILTER_ID"), filterId, QueryConstants.EQUAL));
            Iterator iterator = dataObject.getRows("ADSMRVToObjectTypeMapping");
            while(iterator.hasNext()) {
                Row viewToObjectTypeMapping = (Row)iterator.next();
                objectIdList.add((Integer)viewToObjectTypeMapping.get("OBJECT_ID"));
            }
        }
        catch(Exception exception) {
            exception.printStackTrace();
        }
        return objectIdList;
    }
	/**
	 * JSON variant that filters the preloaded rvcDataObject by filterId instead of querying.
	 */
	public static JSONArray getObjectIdsList(DataObject rvcDataObject , Integer filterId){
		JSONArray objectIdArry = new JSONArray();
        try{
            Iterator iterator = rvcDataObject.getRows("ADSMRVToObjectTypeMapping",new Criteria(Column.getColumn("ADSMRVToObjectTypeMapping", "FILTER_ID"), filterId, QueryConstants.EQUAL));
            while(iterator.hasNext()) {
                Row viewToObjectTypeMapping = (Row)iterator.next();
                objectIdArry.put((Integer)viewToObjectTypeMapping.get("OBJECT_ID"));
            }
         }
        catch(Exception exception) {
            exception.printStackTrace();
        }
        return objectIdArry;
    }

    /**
     * Defaults to false when the query fails; a row whose IS_UNION is null yields null.
     */
    public static Boolean getUnionType(Integer filterId){
        Boolean isUnion = false;
        try{
            DataObject dataObject = CommonUtil.getPersistence().get("ADSMRVToQueryMapping",new Criteria(Column.getColumn("ADSMRVToQueryMapping", "FILTER_ID"), filterId, QueryConstants.EQUAL));
            Row row = dataObject.getRow("ADSMRVToQueryMapping");
            isUnion = (Boolean)row.get("IS_UNION");
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        return isUnion;
    }

    /**
     * Writes the built script under ONCLICK_SCRIPT into the same map it reads placeholder values
     * from; e.g. "open('{ID}')" with ID mapped to "7" gives "open('" + escaped "7" + "')". A
     * non-String value fails the cast.
     */
    public static void fillOnClickText(String onClickText,HashMap result){
		if(onClickText==null || onClickText.equalsIgnoreCase(""))
			return;
		String s = "";
		int from = 0;
		int index = -1;
		// Each {id} placeholder is replaced by the script-escaped value mapped to id in result, or
		// dropped when there is none, and the pieces outside braces are kept, e.g. "a{X}b" becomes
		// "ab" when X has no value. An opening brace with no closing one makes indexOf return -1,
		// and substring then throws, which is not caught here.
		while((index = onClickText.indexOf("{",from))!=-1){
			// Keeps the literal text between the previous closing brace and this opening brace.
			s += onClickText.substring(from, index);
			from = onClickText.indexOf("}",index );
			// The key is the text between the braces, so "{}" looks up the empty string.
			String id = onClickText.substring(index+1,from);
			String tmp = (String) result.get(id);
			if(tmp != null)
				s += EscapeUtil.scriptEscape(tmp);
			// skip past the closing brace
			from++;
		}
		// Appends the text after the last closing brace, or the whole text when it has no braces.
		s += onClickText.substring(from);
		result.put("ONCLICK_SCRIPT", s);
    }

    /**
     * Fixed mapping from view id to custom view id; e.g. rvId 13 gives 22, and an id with no
     * branch, such as 245, gives 1.
     */
    public static Long getCustomViewId(int rvId) throws Exception {
        Long cvId = 1l;
        if(rvId == 12) {
        	cvId = 21l;
        }
        else if(rvId == 13) {
                cvId = 22l;
        }
        else if(rvId == 22) {
                 cvId = 31l;
        }
        else if(rvId == 23) {
                 cvId = 32l;
        }
		else if(rvId == 102) {
			cvId = 36l;
		}
		else if(rvId == 101) {
			cvId = 35l;
		}
		else if(rvId == 201) {
		cvId = 501l;
		}
		else if(rvId == 202) {
		cvId = 502l;
		}
		else if(rvId == 203) {
		cvId = 503l;
		}
		else if(rvId == 204) {
		cvId = 504l;
		}
		else if(rvId == 205) {
		cvId = 511l;
		}
		else if(rvId == 206) {
		cvId = 521l;
		}
		else if(rvId == 207) {
		// Only 207 and 208 consult ColumnConfiguration, passing "BUM_LAYOUT" or "BSMC_LAYOUT" with
		// the admin login id; anything getCVId throws is not caught here.
		cvId = ColumnConfiguration.getCVId(getCustomViewModuleName(rvId), CommonUtil.ADMIN_LOGIN_ID);
		}
		else if(rvId == 208) {
		cvId = ColumnConfiguration.getCVId(getCustomViewModuleName(rvId), CommonUtil.ADMIN_LOGIN_ID);
		}
     return cvId;
    }
	/**
	 * Returns "" for ids with no branch; 245 to 247 have module names here but no branch in
	 * getCustomViewId.
	 */
	public static String getCustomViewModuleName(int rvId) {
		String moduleName = "";
    	if (rvId == 12) {
			moduleName = "VIEWSCHEDULER";
		} else if (rvId == 13) {
			moduleName = "SCHEDULERHISTORY";
		} else if (rvId == 22) {
			moduleName = "VIEWADVSCHEDULER";
		} else if (rvId == 23) {
			moduleName = "ADVSCHEDULERHISTORY";
        } else if (rvId == 102) {
			moduleName = "AUTOMATIONPOLICY";
		}else if (rvId == 101) {
			moduleName = "MGMTAUTOMATION";
		} 
        else if (rvId == 245) {
            moduleName = "AllDelayedTasks";
        } else if (rvId == 246) {
            moduleName = "FailedDelayedTasks";
        } else if (rvId == 247) {
            moduleName = "DelayedTasks";
        } else if (rvId == 207){
		moduleName = "BUM_LAYOUT";
        } else if (rvId == 208){
		moduleName = "BSMC_LAYOUT";
        }
    	return moduleName;
	}
	/**
	 * Reads through the cached persistence and takes the first mapping row; null when no row
	 * exists or the lookup fails.
	 */
	public static Integer getRVCId(Integer reportId) {
		Integer rvcId = null;
		try {
			DataObject dataObj = CommonUtil.getCachedPersistence().get("ADSMReportToRVCDataMapping", new Criteria(Column.getColumn("ADSMReportToRVCDataMapping", "REPORT_ID"), reportId, QueryConstants.EQUAL));
			Row r = dataObj.getFirstRow("ADSMReportToRVCDataMapping");
			rvcId = (Integer) r.get("RVC_ID");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return rvcId;
	}
}
