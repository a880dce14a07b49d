/*
 * Resolves the filter IDs configured in a cvcDO data object into related database data: filter IDs
 * split by the IS_LOGICAL_FILTER flag, the attribute IDs those logical filters use,
 * per-object-class lists of configured filters for one group type, and combined criteria flag bit
 * masks. getFilters is the shared step. It takes the filter IDs CVCDataUtil reports for one object
 * ID and keeps those whose ADSMFilterDetails row has the requested logical flag. getFilterColumns,
 * getLogicalFilters and getNativeFilters all build on it. Every method catches any exception,
 * prints its stack trace and returns whatever it had gathered so far, so callers get empty or
 * partial results instead of errors.
 */
package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.cvc.CVCDataUtil;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

public class FiltersUtil{
	public static ArrayList getFilterColumns(DataObject cvcDO,Integer objectId){
		ArrayList attributeList = new ArrayList();
		try {
			ArrayList logicalFilters = getFilters(cvcDO,true,objectId);		
			// Uses only the logical filters (true) of the object. One entry is added per matching
			// row, so an attribute linked to two of the filters is listed twice.
			Criteria crit = new Criteria(Column.getColumn("ADSMFilterAttributes", "FILTER_ID"), logicalFilters.toArray(), QueryConstants.IN);
			DataObject dataObj = CommonUtil.getPersistence().get("ADSMFilterAttributes",crit);
			Iterator it = dataObj.getRows("ADSMFilterAttributes");
			Row r;
			while(it.hasNext()){
				r = (Row)it.next();
				attributeList.add(r.get("ATTRIB_ID"));
			}
		} catch(Exception e){
			e.printStackTrace();
		}
		return attributeList;
	}
	
	public static ArrayList getFilters(DataObject cvcDO,Boolean isLogicalFilter, Integer objectId){
		ArrayList filtersList = new ArrayList();
		try{
			ArrayList filterIds = CVCDataUtil.getFilterIds(cvcDO,objectId);
			Criteria crit = new Criteria(Column.getColumn("ADSMFilterDetails", "FILTER_ID"), filterIds.toArray(), QueryConstants.IN);
			// Both conditions must hold: the filter is among the object's configured IDs, and its
			// IS_LOGICAL_FILTER equals the requested flag.
			crit = crit.and(new Criteria(Column.getColumn("ADSMFilterDetails", "IS_LOGICAL_FILTER"),isLogicalFilter,QueryConstants.EQUAL));
			DataObject dataObj = CommonUtil.getPersistence().get("ADSMFilterDetails",crit);
			Iterator it = dataObj.getRows("ADSMFilterDetails");
			Row r ;
			while(it.hasNext()){
				r = (Row)it.next();
				filtersList.add(r.get("FILTER_ID"));
			}
		} catch(Exception e){
			e.printStackTrace();
		}
		return filtersList;
	}
	
	public static Properties getLogicalFilters(DataObject cvcDO,String type){
		Properties logicalFilters = new Properties();
		try{
			ArrayList objectIds = CVCDataUtil.getObjectIds(cvcDO);
			for(int i=0;i<objectIds.size();i++){
				ArrayList includeFiltersList = new ArrayList();
				Criteria crit = new Criteria(Column.getColumn("CVCFilterConfigData", "GROUP_TYPE"), type, QueryConstants.EQUAL);
				ArrayList cvcFilters = getFilters(cvcDO,true,(Integer)objectIds.get(i));
				crit = crit.and(new Criteria(Column.getColumn("CVCFilterConfigData", "FILTER_ID"),cvcFilters.toArray(), QueryConstants.IN));
				// Filters the rows already held in cvcDO, not the database. It keeps the
				// CVCFilterConfigData rows of the requested group type whose filter is a logical
				// filter of this object.
				Iterator it = cvcDO.getRows("CVCFilterConfigData",crit);
				ObjectClass object = DirectoryObjectAPI.getInstance().getObjectClass((Integer)objectIds.get(i));
				while(it.hasNext()){
					Row r = (Row)it.next();
					includeFiltersList.add(r.get("FILTER_ID"));
				}
				// Keyed by object class name, so if two object IDs map to the same class, the
				// later list replaces the earlier one. The stored value is an ArrayList, not a
				// string.
				logicalFilters.put(object.getObjectClass(),includeFiltersList);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return logicalFilters;			
	}
	
	/**
	 * Same steps as getLogicalFilters but for non-logical (false) filters. The Properties is
	 * returned as its Hashtable supertype.
	 */
	public static Hashtable getNativeFilters(DataObject cvcDO,String type){
		Properties nativeFilters = new Properties();
		try{
			ArrayList objectIds = CVCDataUtil.getObjectIds(cvcDO);
			for(int i=0;i<objectIds.size();i++){
				ArrayList includeFiltersList = new ArrayList();
				Criteria crit = new Criteria(Column.getColumn("CVCFilterConfigData", "GROUP_TYPE"), type, QueryConstants.EQUAL);
				ArrayList cvcFilters = getFilters(cvcDO,false,(Integer)objectIds.get(i));
				
				crit = crit.and(new Criteria(Column.getColumn("CVCFilterConfigData", "FILTER_ID"),cvcFilters.toArray(), QueryConstants.IN));
				Iterator it = cvcDO.getRows("CVCFilterConfigData",crit);
				ObjectClass object = DirectoryObjectAPI.getInstance().getObjectClass((Integer)objectIds.get(i));
				while(it.hasNext()){
					Row r = (Row)it.next();
					// Unlike getLogicalFilters, the IDs are stored as strings.
					includeFiltersList.add(r.get("FILTER_ID").toString());
				}
				
				nativeFilters.put(object.getObjectClass(),includeFiltersList);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return nativeFilters;			
	}
	
	public static Long getCriteriaFlag(ArrayList criterias) {
		Long flagValue = 0L;
		try {
			Long[] criteriaArr = new Long[criterias.size()];  
			for (int i = 0; i < criterias.size(); i++) {  
				// Each entry's toString must be a decimal long. A non-numeric entry throws before
				// any row is read, so the method returns 0.
				criteriaArr[i] = Long.parseLong(criterias.get(i).toString());
			}
			Criteria crit=new Criteria(Column.getColumn("ADSMFilterDetails", "CRITERIA_FLAG_ID"), criteriaArr, QueryConstants.IN);
			// Loads the whole ADSMFilterDetails table from the cached persistence, then applies
			// the IN criteria in memory on the next line.
			DataObject dataObj= CommonUtil.getCachedPersistence().get("ADSMFilterDetails", (Criteria)null);
			Iterator it= dataObj.getRows("ADSMFilterDetails", crit);
			Row r = null;
			while(it.hasNext()){
				r = (Row)it.next();
				// Bitwise OR of every matching row's flag. For example, rows with flags 1 and 4
				// give 5, and no matching row leaves 0.
				flagValue = flagValue | (Long)r.get("CRITERIA_FLAG");
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return flagValue;
	}

	/**
	 * Same OR of CRITERIA_FLAG values as getCriteriaFlag, but the rows are selected by FILTER_NAME
	 * instead of CRITERIA_FLAG_ID.
	 */
	public static Long getCriteriaFlagBasedOnFilterName(ArrayList criterias) {
		Long flagValue = 0L;
		try {
			Criteria crit=new Criteria(Column.getColumn("ADSMFilterDetails", "FILTER_NAME"), criterias.toArray(), QueryConstants.IN);
			DataObject dataObj= CommonUtil.getCachedPersistence().get("ADSMFilterDetails", (Criteria)null);
			Iterator it= dataObj.getRows("ADSMFilterDetails", crit);
			Row r = null;
			while(it.hasNext()){
				r = (Row)it.next();
				flagValue = flagValue | (Long)r.get("CRITERIA_FLAG");
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return flagValue;
	}
}
