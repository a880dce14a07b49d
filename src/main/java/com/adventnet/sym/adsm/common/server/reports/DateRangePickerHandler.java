/*
 * Builds report match-criteria lists and date ranges for report screens. Each report's criteria
 * id-to-name map is read from the database once, cached in a static map, and returned either as
 * locale-resolved single-key JSON objects or as ID/LABEL pairs. getStartEndDate turns a criteria
 * id, looked up by label when none is given, into a start/end pair computed from the current time.
 * The cache is created together with the singleton, so instance methods must be reached through
 * getInstance.
 */
package com.adventnet.sym.adsm.common.server.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class DateRangePickerHandler {
	
	/**
	 * Volatile so the double-checked lock in getInstance hands other threads a fully built
	 * instance.
	 */
	private static volatile DateRangePickerHandler daterangepickerhandler;
	/**
	 * Maps a report id to its ordered criteria map. Entries are added on first request and never
	 * removed, so later database changes for a cached report are not read.
	 */
	private static LinkedHashMap storedCriteriaMap;
	
	private DateRangePickerHandler() {
		System.out.println("DateRangePickerHandler initialized..");
	}

	public static DateRangePickerHandler getInstance() {
		if(daterangepickerhandler == null) {
			synchronized(DateRangePickerHandler.class) {
				if(daterangepickerhandler == null) {	
					// Created inside the lock just before the instance, so the cache exists before
					// any caller can obtain the handler.
					storedCriteriaMap = new LinkedHashMap();
					daterangepickerhandler = new DateRangePickerHandler();
				}
			}
		}
		return daterangepickerhandler;
	}
	
	/**
	 * Synchronized so two callers that miss the cache for the same report do not both query and
	 * overwrite it. The cache holds raw names, and localization runs on every call, so each caller
	 * gets text from its own bundle.
	 */
	public synchronized JSONObject getReportCriteriaMap(Integer reportId, AdventNetResourceBundle rb) {
		JSONObject jsonObjArray = null;
		if(storedCriteriaMap.get(reportId) != null) {	//obtaining criteriamap from storedCriteriaMap for reportId when it is already cached
			jsonObjArray = getLocalizedCriteriaValue((LinkedHashMap) storedCriteriaMap.get(reportId), rb);			
		}
		else {
			LinkedHashMap linkedCriteriaMap = getReportCriteriaMapJson(reportId);				//obtaining criteriamap for reportId from DB as it is not already cached and putting the criteriamap in the storedCriteriaMap so as to use later for getting criteriamap from cache.
			// Even an empty map from a failed or empty query is stored here and reused on later
			// calls.
			storedCriteriaMap.put(reportId, linkedCriteriaMap);
			jsonObjArray = getLocalizedCriteriaValue(linkedCriteriaMap, rb);
		}		
		return jsonObjArray;
	}

	/**
	 * Uses each map value as a resource key and returns {"data": [...]} with one object per entry,
	 * keyed by the criteria id as text, in map order. An exception in the loop skips the final
	 * put, so the returned object is empty.
	 */
	public JSONObject getLocalizedCriteriaValue(LinkedHashMap criteriaMap, AdventNetResourceBundle rb) {	//for handling criteria values to be displayed based on locale
		JSONObject jsonObjArray =  new JSONObject();
		JSONArray jsonArray = new JSONArray();
		try {
			for(Object key: criteriaMap.keySet()) {
				JSONObject jsonObj = new JSONObject();
				Object value = rb.getString((String) criteriaMap.get(key));
				jsonObj.put(String.valueOf(key), value);
				jsonArray.put(jsonObj);
			}
			
			jsonObjArray.put("data", jsonArray);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return jsonObjArray;
	}

	/**
	 * Joins to AdsmReportsMatchCriteria and maps MATCH_CRITERIA_ID to MATCH_CRITERIA_NAME for the
	 * report. Failures are printed, not thrown, and leave an empty or partly filled map.
	 */
	public LinkedHashMap getReportCriteriaMapJson(Integer reportId) {
		LinkedHashMap criteriaMap = new LinkedHashMap();
		DataObject dataObj = null;
		try {
			/*
			 * Obtaining the list of match criteria Ids and names related to the passed Report Id,
			 * ordered by priority
			 */
			Table baseTable = Table.getTable("ADMPMgmtRulesMatchCriterias");
			Table joinTable = Table.getTable("AdsmReportsMatchCriteria");
			SelectQuery sq = new SelectQueryImpl(baseTable);
			sq.addJoin(new Join(baseTable, joinTable, new String[] {"MATCH_CRITERIA_ID"},new String[] {"MATCH_CRITERIA_ID"}, Join.INNER_JOIN)); 
			Criteria criteria = new Criteria(Column.getColumn("AdsmReportsMatchCriteria", "REPORT_ID"), reportId ,QueryConstants.EQUAL); 
			sq.setCriteria(criteria);
			sq.addSelectColumn(Column.getColumn("ADMPMgmtRulesMatchCriterias", "MATCH_CRITERIA_ID"));
			sq.addSelectColumn(Column.getColumn("ADMPMgmtRulesMatchCriterias", "MATCH_CRITERIA_NAME"));
			sq.addSelectColumn(Column.getColumn("AdsmReportsMatchCriteria", "MATCH_CRITERIA_ID"));
			sq.addSelectColumn(Column.getColumn("AdsmReportsMatchCriteria", "PRIORITY_ID"));
			sq.addSortColumn ( new SortColumn ( "AdsmReportsMatchCriteria", "PRIORITY_ID" , true ) );
			dataObj = CommonUtil.getPersistence().get(sq);
			Iterator iter = dataObj.getRows("ADMPMgmtRulesMatchCriterias");
			while (iter.hasNext()) {
				Row r = (Row)iter.next();

				// LinkedHashMap keeps insertion order, so the map follows the order of the
				// returned rows.
				criteriaMap.put((Integer)r.get("MATCH_CRITERIA_ID"), (String)r.get("MATCH_CRITERIA_NAME"));							
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return criteriaMap;
	}
	
	/**
	 * Shares the cache with getReportCriteriaMap but returns unlocalized names as objects such as
	 * {"ID": 5, "LABEL": name}.
	 */
	public synchronized JSONArray getReportCriteriaMapAsJSONArray(Integer reportId) {		
		if(storedCriteriaMap.get(reportId) == null) {				
			LinkedHashMap linkedCriteriaMap = getReportCriteriaMapJson(reportId);				//obtaining criteriamap for reportId from DB as it is not already cached and putting the criteriamap in the storedCriteriaMap so as to use later for getting criteriamap from cache.
			storedCriteriaMap.put(reportId, linkedCriteriaMap);
		}
		LinkedHashMap criteriaMap = (LinkedHashMap) storedCriteriaMap.get(reportId);
		JSONArray jsonArray = new JSONArray();
		try {
			for(Object key: criteriaMap.keySet()) {
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("ID", key);
				jsonObj.put("LABEL", (String)criteriaMap.get(key));
				jsonArray.put(jsonObj);		
			}			
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return jsonArray;
	}

	
	/**
	 * Returns {start, end}. Day-based branches format as dd-MMM-yyyy with English month names. The
	 * hour-based branch returns epoch milliseconds as text. Ids 40, 36, 28 and 29 pass startDate
	 * and endDate through unchanged. An id that matches no branch, including 0 from a failed label
	 * lookup, yields two nulls.
	 */
	public String[] getStartEndDate(String startDate, String endDate,String dateLabelText,Integer dateCriteriaId,Integer nDaysVal)
	{	
		String[] dates = new String[2];
		DateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
		Calendar cal = Calendar.getInstance();
		Date fromDate = new Date();
		Date toDate = new Date();
		// The label is consulted only when the id is null or 0 and the label is non-empty.
		if((dateCriteriaId == null || dateCriteriaId.intValue() == 0) && (dateLabelText !=null && !dateLabelText.equalsIgnoreCase("")))	
		{
			dateCriteriaId = getDateCriteriaIDFromDateLabel(dateLabelText);
		}
		// Ranges that end today. Ids 17, 18, 37 and 41 go back a fixed 7, 30, 60 or 90 days, while
		// 19 and 27 go back nDaysVal days. For example, nDaysVal 10 gives a start ten days before
		// today.
		if(dateCriteriaId.intValue() == 19 || dateCriteriaId.intValue() == 27 || dateCriteriaId.intValue() == 17 || dateCriteriaId.intValue() == 18 || dateCriteriaId.intValue() == 41 || dateCriteriaId.intValue() == 37)
		{
			if(dateCriteriaId.intValue() == 17)
			{
				cal.add(Calendar.DATE,-7);
			}
			else if(dateCriteriaId.intValue() == 18)
			{
				cal.add(Calendar.DATE,-30);
			}
			else if(dateCriteriaId.intValue() == 37)
			{
				cal.add(Calendar.DATE,-60);
			}
			else if(dateCriteriaId.intValue() == 41)
			{
				cal.add(Calendar.DATE,-90);
			}
			else
			{
				cal.add(Calendar.DATE,-nDaysVal);
			}
			
			fromDate = cal.getTime();			
			dates[0] = dateFormat.format(fromDate);
			dates[1] = dateFormat.format(toDate);					
			
		} else if(dateCriteriaId.intValue() == 32 || dateCriteriaId.intValue() == 33 || dateCriteriaId.intValue() == 35) {
			if(dateCriteriaId.intValue() == 32){
				cal.add(Calendar.DATE, 7);
			}else if(dateCriteriaId.intValue() == 33){
				cal.add(Calendar.DATE, 30);
			}else if(dateCriteriaId.intValue() == 35){
				cal.add(Calendar.DATE, nDaysVal);
			}
			toDate = cal.getTime();
			dates[0] = dateFormat.format(fromDate);
			dates[1] = dateFormat.format(toDate);
		}
		else if(dateCriteriaId.intValue() == 22 || dateCriteriaId.intValue() == 39 || dateCriteriaId.intValue() == 38)
		{
			// The end is captured before the calendar moves, so it holds the current instant. The
			// start is then 1, 2 or nDaysVal hours earlier; nDaysVal 3 gives a span of 10,800,000
			// ms.
			dates[1]= String.valueOf(cal.getTimeInMillis());
			if(dateCriteriaId.intValue() == 22)
			{
				cal.add(Calendar.HOUR,-1);
			}else if(dateCriteriaId.intValue() == 39)
			{
				cal.add(Calendar.HOUR,-2);
			}
			else if(dateCriteriaId.intValue() == 38)
			{
				cal.add(Calendar.HOUR,-nDaysVal);
			}
			dates[0] = String.valueOf(cal.getTimeInMillis());
		}
		else if(dateCriteriaId.intValue() == 40 || dateCriteriaId.intValue() == 36 || dateCriteriaId.intValue() == 28 || dateCriteriaId.intValue() == 29)
		{
			dates[0] = startDate;
			dates[1] = endDate;
		}
		else if(dateCriteriaId.intValue() == 20)
		{
			dates[0] = dateFormat.format(fromDate);
			dates[1] = dateFormat.format(toDate);
		}
		else if(dateCriteriaId.intValue() == 21 || dateCriteriaId.intValue() == 31)
		{
			if(dateCriteriaId.intValue() == 21)
			{
				cal.add(Calendar.DATE, -1);
			}else if(dateCriteriaId.intValue() == 31)
			{
				cal.add(Calendar.DATE, 1);
			}
			// Start and end are the same day: yesterday for 21, tomorrow for 31.
			fromDate = cal.getTime();			
			dates[0] = dateFormat.format(fromDate);
			dates[1] = dateFormat.format(fromDate);		
		}
		else if(dateCriteriaId.intValue() == 15 || dateCriteriaId.intValue() == 30 || dateCriteriaId.intValue() == 34)
		{
			cal.setTime(fromDate);					
			if(dateCriteriaId.intValue() == 30)
			{
				cal.add(Calendar.MONTH,-1);
			}else if(dateCriteriaId.intValue() == 34)
			{
				cal.add(Calendar.MONTH,1);
			}		
			// Setting the first and then the last day gives whole-month bounds. On the 15th of a
			// 30-day month, id 15 yields the 1st to the 30th; 30 applies this to the previous
			// month and 34 to the next.
			cal.set(Calendar.DAY_OF_MONTH,cal.getActualMinimum(Calendar.DATE));
			fromDate=cal.getTime();			
			dates[0] = dateFormat.format(fromDate);
			cal.set(Calendar.DAY_OF_MONTH,cal.getActualMaximum(Calendar.DATE));					
			toDate=cal.getTime();
			dates[1] = dateFormat.format(toDate);
		}
		else if(dateCriteriaId.intValue() == 16)
		{
			// With Sunday as the first day of the week, this moves to the current week's Sunday,
			// and adding 6 days reaches the Saturday that ends it.
			cal.setFirstDayOfWeek(Calendar.SUNDAY);
			cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
			fromDate = cal.getTime();			
			dates[0] = dateFormat.format(fromDate);			
			cal.add(Calendar.DATE, 6);
			toDate = cal.getTime();
			dates[1] = dateFormat.format(toDate);
		}
		
		return dates;
		
	}
	/**
	 * Returns 0 for 20 and a fixed 30, 60 or 90 for 18, 37 and 41; any other id returns nDaysVal.
	 */
	public long getNDates(Integer dateCriteriaId, Integer nDaysVal)
	{
		if(dateCriteriaId.intValue() == 20)
		{
			return 0;
		}else if(dateCriteriaId.intValue()==18)
		{
			return 30;
		}
		else if(dateCriteriaId.intValue()==37)
		{
			return 60;
		}
		else if(dateCriteriaId.intValue()==41)
		{
			return 90;
		}
		else
		{
			return nDaysVal;
		}
		
	}
	
	//Obtaining Criteria id value from the passed criteria label
	public static Integer getDateCriteriaIDFromDateLabel(String dataLabelText) {
		// Stays 0 when no criteria has exactly this name or the lookup throws; only the first
		// matching row is used.
		Integer dateCriteriaId = 0;
		try {
			Criteria criteria = new Criteria(Column.getColumn("ADMPMgmtRulesMatchCriterias", "MATCH_CRITERIA_NAME"), dataLabelText, QueryConstants.EQUAL);		
			DataObject dataObject = CommonUtil.getPersistence().get("ADMPMgmtRulesMatchCriterias", criteria);
			if(!dataObject.isEmpty()) {
				Row row = dataObject.getFirstRow("ADMPMgmtRulesMatchCriterias");
				dateCriteriaId = (Integer) row.get("MATCH_CRITERIA_ID");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return dateCriteriaId;
	}

}
