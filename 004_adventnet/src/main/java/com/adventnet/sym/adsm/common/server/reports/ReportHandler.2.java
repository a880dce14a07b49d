package com.adventnet.sym.adsm.common.server.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.riskassessment.RiskAssessmentConstants;
import com.adventnet.sym.adsm.common.server.riskassessment.RiskReportUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Writes and reads generation details and per-generation result rows. The integers below are the
 * REPORT_GENERATION_TYPE values stored with each generation.
 */
public class ReportHandler
{    
	public static final  Integer MANUAL_GENERATION = 1;
	public static final  Integer DASHBOARD_GENERATION = 2;
	public static final  Integer DASHBOARD_DAILY_GENERATION = 3;
	public static final  Integer RISK_ASSESSMENT_GENERATION =40;

	/**
	 * Looks up the single generation row by id and records which temp table and login it belongs
	 * to. Errors are only printed, so callers cannot tell whether the update happened.
	 */
	public static void updateReportTempTableDetails(Long generationId, String tempTableName, Long loginId)
	{
		try
		{
			Column col = Column.getColumn("ADSMObjectGenerationDetails","REPORT_GENERATION_ID");
			Criteria criteria = new Criteria(col,generationId,QueryConstants.EQUAL);
			DataObject dataObj = CommonUtil.getPersistence().get("ADSMObjectGenerationDetails",criteria);
			// If no row matches, this is null and set throws, which the catch below prints.
			Row r = dataObj.getRow("ADSMObjectGenerationDetails");
			r.set("TABLENAME",tempTableName);
			r.set("LOGIN_ID",loginId);
			dataObj.updateRow(r);
			CommonUtil.getPersistence().update(dataObj);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Returns the newest generation id for this report and login, whatever its generation type.
	 * Returns null when there is none or the lookup throws.
	 */
	public static Long getRecentlyGeneratedReports(Integer reportId,Long loginId)
	{
		Long ret = null;
		try
		{
			SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMObjectGenerationDetails"));
			sq.addSelectColumn(Column.getColumn("ADSMObjectGenerationDetails","REPORT_GENERATION_ID"));
			Column col = Column.getColumn("ADSMObjectGenerationDetails","REPORT_ID");
			Criteria criteria = new Criteria(col,reportId,QueryConstants.EQUAL);
			Column col1 = Column.getColumn("ADSMObjectGenerationDetails","LOGIN_ID");
			criteria = criteria.and(new Criteria(col1,loginId,QueryConstants.EQUAL));
			Column column =Column.getColumn("ADSMObjectGenerationDetails","CREATION_TIME");
			// A descending sort puts the newest generation first, so getRow below returns the most
			// recent one.
			SortColumn sortCol = new SortColumn(column,false);
			sq.addSortColumn(sortCol);
			sq.setCriteria(criteria);
			DataObject dataObj = CommonUtil.getPersistence().get(sq);
			if(!dataObj.isEmpty())
			{
				Row r = dataObj.getRow("ADSMObjectGenerationDetails");
				ret = (Long)r.get("REPORT_GENERATION_ID");
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * Returns the newest generation id for this report and login. A row of the report's own
	 * generation type is preferred, and dashboard generations are the fallback. Returns null when
	 * neither exists or the lookup throws.
	 */
	public static Long getRecentlyGeneratedReportId(Integer reportId,Long loginId)
	{
		Long ret = null;
		try
		{
			Integer generationType =MANUAL_GENERATION;
			// Risk and security-risk reports are looked up under the risk-assessment generation
			// type, and every other report under the manual type.
			if(RiskReportUtil.isRiskReport(reportId) || Arrays.asList(RiskAssessmentConstants.SECURITY_RISK_REPORT_IDS).contains(reportId)){
				generationType = RISK_ASSESSMENT_GENERATION;
			}
			SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMObjectGenerationDetails"));
			sq.addSelectColumn(Column.getColumn("ADSMObjectGenerationDetails","REPORT_GENERATION_ID"));
			Column col = Column.getColumn("ADSMObjectGenerationDetails","REPORT_ID");
			Criteria criteria = new Criteria(col,reportId,QueryConstants.EQUAL);
			col = Column.getColumn("ADSMObjectGenerationDetails","LOGIN_ID");
			criteria = criteria.and(new Criteria(col,loginId,QueryConstants.EQUAL));
			col =Column.getColumn("ADSMObjectGenerationDetails","REPORT_GENERATION_TYPE");
			criteria = criteria.and(new Criteria(col,new Integer[]{generationType},QueryConstants.IN));
			Column column =Column.getColumn("ADSMObjectGenerationDetails","CREATION_TIME");
			SortColumn sortCol = new SortColumn(column,false);
			sq.addSortColumn(sortCol);
			sq.setCriteria(criteria);
			DataObject dataObj = CommonUtil.getPersistence().get(sq);
			if(!dataObj.isEmpty())
			{
				Row r = dataObj.getRow("ADSMObjectGenerationDetails");
				ret = (Long)r.get("REPORT_GENERATION_ID");
			}
			else{
				// No row of the preferred type was found, so the query is run again with the same
				// sort and select columns. Only the criteria change, to allow either dashboard
				// type.
				dataObj=null;
			//Fall back to the most recent dashboard generation
				col = Column.getColumn("ADSMObjectGenerationDetails","REPORT_ID");
				criteria = new Criteria(col,reportId,QueryConstants.EQUAL);
				col = Column.getColumn("ADSMObjectGenerationDetails","LOGIN_ID");
				criteria = criteria.and(new Criteria(col,loginId,QueryConstants.EQUAL));
				col =Column.getColumn("ADSMObjectGenerationDetails","REPORT_GENERATION_TYPE");
				// Both dashboard types are accepted together, so the newest CREATION_TIME among
				// them wins whichever type it has.
				criteria = criteria.and(new Criteria(col,new Integer[]{DASHBOARD_DAILY_GENERATION,DASHBOARD_GENERATION},QueryConstants.IN));
				sq.setCriteria(criteria);
				dataObj = CommonUtil.getPersistence().get(sq);
			}
			// Runs for whichever query ran last. If the first query found a row, this reads the
			// same newest row again, so the result is unchanged. If the fallback is also empty,
			// the method returns null.
			if(!dataObj.isEmpty())
			{
				Row r = dataObj.getRow("ADSMObjectGenerationDetails");
				ret = (Long)r.get("REPORT_GENERATION_ID");
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * Returns null both when the generation id is unknown and when the lookup fails.
	 */
	public static Long getLoginIdfromReportGenerationId(Long generationId)
	{
		try
		{
			Criteria crit = new Criteria(Column.getColumn("ADSMObjectGenerationDetails","REPORT_GENERATION_ID"),generationId,QueryConstants.EQUAL);
			DataObject obj = CommonUtil.getPersistence().get("ADSMObjectGenerationDetails",crit);
			if(obj.isEmpty())
			{
				return null;
			}

			Row r = obj.getRow("ADSMObjectGenerationDetails");
			return (Long)r.get("LOGIN_ID");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Each overload writes through its own RecordWriter. Rows are only guaranteed persisted once
	 * flush runs.
	 */
	public static void addSIDReportResult(Long generationId, String resultTableName, ArrayList guids,Long inputId,String domainController) {
		RecordWriter writer = new RecordWriter(resultTableName);
		writer.writeData(generationId, guids, domainController);
		writer.flush();
	}
	/**
	 * Same as the four-argument form with no input id.
	 */
	public static void addSIDReportResult(Long generationId, String resultTableName, ArrayList guids) {
		addSIDReportResult( generationId, resultTableName, guids, null);

	}

	public static void addSIDReportResult(Long generationId, String resultTableName, ArrayList guids,Long inputId) {
		RecordWriter writer = new RecordWriter(resultTableName);
		writer.writeData(generationId, guids,inputId);
		writer.flush();
	}


	public static void addSIDReportResult(Long generationId, String resultTableName,Hashtable guidVsUVH,ArrayList guids ) {
		RecordWriter writer = new RecordWriter(resultTableName);
		writer.writeData(generationId, guids,guidVsUVH);
		writer.flush();
	}


	/**
	 * Resolves the given object ids to their SHARE_ID values through tableName. Those share ids,
	 * not the guids, are what get written to the result table.
	 */
	public static void addNTFSReportResult(Long generationId, String resultTableName, ArrayList guids,Long inputId,String tableName,String tableKey) {


		try {

			RecordWriter writer = new RecordWriter(resultTableName);           
			// Every entry of guids must be a String, or the cast fails and the catch only prints
			// the error.
			String[] objectIds = new String[guids.size()];
			for(int i=0;i<guids.size();i++)
				objectIds[i] = (String) guids.get(i);
			Criteria crit = new Criteria(Column.getColumn(tableName, tableKey), objectIds, QueryConstants.IN);
			DataObject obj = CommonUtil.getPersistence().get(tableName, crit);
			Iterator it = obj.get(tableName, "SHARE_ID");
			ArrayList shareIds = new ArrayList();
			while( it.hasNext() ) {
				shareIds.add((Long) it.next());
			}
			writer.writeData(generationId, shareIds,inputId,tableName);
			writer.flush();
		}catch(Exception e) {
			e.printStackTrace();
			System.err.println(" Error while updating the SID Report Result : "+e.getMessage());
		}
	}


	public static void addReplReportResult(Long generationId, String resultTableName, ArrayList guids,Long inputId,String tableName,String tableKey)
	{


		try
		{

			RecordWriter writer = new RecordWriter(resultTableName);            
			String[] objectIds = new String[guids.size()];
			for(int i=0;i<guids.size();i++)
			{
				objectIds[i] = (String) guids.get(i);
			}
			Criteria crit = new Criteria(new Column(tableName, tableKey), objectIds, QueryConstants.IN);
			CommonUtil.getPersistence().get(tableName, crit);
			writer.writeData(generationId, guids,inputId);
			writer.flush();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			System.err.println(" Error while updating the SID Report Result : "+e.getMessage());
		}
	}
	/**
	 * Each element of list is written with SHARE_ID named as its key column.
	 */
	public static void addNTFSMultiReportResult(Long generationId, String resultTableName, ArrayList list,Long inputId,String tableName) {
		try {
			RecordWriter writer = new RecordWriter(resultTableName);		
			writer.writeData(generationId, list, inputId, tableName, "SHARE_ID");
			writer.flush();
		}catch(Exception e) {
			e.printStackTrace();
			System.err.println(" Error while updating the SID Report Result : "+e.getMessage());
		}
	}

	/**
	 * Resolves the objects to their ACLS_ID values and writes them as strings.
	 */
	public static void addUIDReportResult(Long generationId, String resultTableName, ArrayList guids,String tableName ,String tableKey,Long inputId){
		try{

			RecordWriter writer = new RecordWriter(resultTableName);
			String[] objectIds = new String[guids.size()];
			for(int i=0;i<guids.size();i++)
				objectIds[i] = (String) guids.get(i);
			Criteria crit = new Criteria(Column.getColumn(tableName, tableKey), objectIds, QueryConstants.IN);
			DataObject obj = CommonUtil.getPersistence().get(tableName, crit);
			Iterator it = obj.get(tableName, "ACLS_ID");
			ArrayList shareIds = new ArrayList();
			while(it.hasNext()){
				Long val = (Long) it.next();
				// ACLS_ID values are converted to String before writing.
				shareIds.add(val.toString());
			}
			writer.writeData(generationId, shareIds,inputId);
			writer.flush();

		}catch(Exception e){
			e.printStackTrace();
			System.err.println(" Error while updating the SID Report Result : "+e.getMessage());
		}
	}

	/**
	 * Same as the four-argument form with no input id, so rows are matched and written without
	 * INPUT_ID.
	 */
	public static void checkAndAddSIDReportResult(Long generationId, String resultTableName, ArrayList guids)
	{
		checkAndAddSIDReportResult(generationId, resultTableName, guids, null);
	}

	/**
	 * Adds a result row for each guid that has no row yet under this generation id, and under this
	 * input id when one is given. Existing rows are left unchanged, so repeated calls do not add
	 * duplicates for already stored guids.
	 */
	public static void checkAndAddSIDReportResult(Long generationId, String resultTableName, ArrayList guids,Long inputId)
	{
		DataObject dataObject = null;
		try
		{
			String[] objectIds = new String[guids.size()];
			for(int i=0;i<guids.size();i++)
			{
				objectIds[i] = (String) guids.get(i);
			}       

			// All existing rows are fetched in one IN query. Each guid is then matched in memory
			// instead of issuing one query per guid.
			Criteria crit = new Criteria(Column.getColumn(resultTableName, "OBJECT_GUID"), objectIds, QueryConstants.IN);
			Criteria c = new Criteria(Column.getColumn(resultTableName, "REPORT_GENERATION_ID"),generationId, QueryConstants.EQUAL);
			c = c.and(crit);
			if(inputId !=null)
			{
				c = c.and(new Criteria(Column.getColumn(resultTableName, "INPUT_ID"), inputId,QueryConstants.EQUAL));
			}
			dataObject = CommonUtil.getPersistence().get(resultTableName, c);
			for(int j=0 ; j<guids.size(); ++j)
			{
				String guid = (String) guids.get(j);
				Criteria c1 = new Criteria(Column.getColumn(resultTableName, "OBJECT_GUID"), guid, QueryConstants.EQUAL);
				// A guid listed twice in the input gets only one row, because the first addRow
				// makes it visible to this lookup.
				Row r = dataObject.getRow(resultTableName,c1);
				if(r == null)
				{
					Row row = new Row(resultTableName);
					row.set("REPORT_GENERATION_ID", generationId);
					row.set("OBJECT_GUID", guid);
					// INPUT_ID is written only when it was also part of the match above, so rows
					// written with and without an input id are kept separate.
					if(inputId !=null)
					{
						row.set("INPUT_ID", inputId);
					}
					dataObject.addRow(row);
				}
			}
			// One update call persists every added row together.
			CommonUtil.getPersistence().update(dataObject);	
		}
		catch(Exception e)
		{
			e.printStackTrace();
			System.err.println(" Error while updating the SID Report Result : "+e.getMessage());
		}
	}

	/**
	 * Only MESSAGE changes. Every row matching the generation id and key is updated.
	 */
	public static void updateSIDMessage(String resultTableName, Long generationId,String guid,String message)
	{
		try
		{
			UpdateQuery query = new UpdateQueryImpl(resultTableName);
			Criteria crit = new Criteria(Column.getColumn(resultTableName,"REPORT_GENERATION_ID"),generationId, QueryConstants.EQUAL);
			// Replication results are keyed by UNIQUE_ID. Every other result table is matched on
			// OBJECT_GUID.
			if("ADSMReplMgmtResult".equalsIgnoreCase(resultTableName))
			{
				crit =crit.and(new Criteria(Column.getColumn(resultTableName,"UNIQUE_ID"),guid, QueryConstants.EQUAL));
			}
			else
			{
				crit =crit.and(new Criteria(Column.getColumn(resultTableName,"OBJECT_GUID"),guid, QueryConstants.EQUAL));
			}
			query.setCriteria(crit);
			query.setUpdateColumn("MESSAGE", message);
			CommonUtil.getPersistence().update(query);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}       

	public static void getMultipleValues(ArrayList attributeList, Hashtable multipleValuesSids, String tableKey, Criteria crit,String viewOf)
	{
		getMultipleValues(attributeList,multipleValuesSids,tableKey,null,0,new ArrayList(),viewOf);
	}

	/**
	 * Uses OBJECT_GUID as the key column and applies no extra criteria.
	 */
	public static void getMultipleValues(ArrayList attributeList, Hashtable multipleValuesSids)
	{
		getMultipleValues(attributeList,multipleValuesSids,"OBJECT_GUID",null);
	}

	public static void getMultipleValues(ArrayList attributeList, Hashtable multipleValuesSids, String tableKey)
	{
		getMultipleValues(attributeList,multipleValuesSids,tableKey,null);
	}

	public static void getMultipleValues(ArrayList attributeList, Hashtable multipleValuesSids, String tableKey, Criteria criteria)
	{
		getMultipleValues(attributeList,multipleValuesSids,tableKey,criteria,0);
	}
	public static void getMultipleValues(ArrayList attributeList, Hashtable multipleValuesSids, String tableKey, Criteria criteria,Integer reportId)
	{
		getMultipleValues(attributeList,multipleValuesSids,tableKey,null,reportId,new ArrayList(),"Default");
	}
}
