/*
 * Removes aged or orphaned data across the database, dynamically created tables and folders on
 * disk, as a set of independent static clean-up jobs. Two cut-off sources are shared.
 * getDefaultDays turns a task's CleanUpPeriod input into a day window measured back from the
 * current time, and cleanUpRetentionDetails turns a module's retention timestamp into a
 * "yyyy-MM-dd HH:mm:ss" string. Several jobs chain into others: the schedule-history jobs call
 * cleanUpRunNowScheduleHistroy and cleanUpSchedulerHistoryFiles, and cleanPhotoMgmtData calls the
 * automation, layout and delayed-task photo cleaners. Most methods catch Exception themselves and
 * only print the stack trace, so a failed step is not reported to the caller.
 */
package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.MetaTableHandler;
import com.adventnet.sym.adsm.common.server.fileserver.FileServerMgmtHandler;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTApi;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGenerator;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGeneratorFactory;
import com.adventnet.sym.adsm.common.server.queue.QueueHandler;
import com.adventnet.sym.adsm.common.server.queue.QueueUtil;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserPhotoMgmtUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.security.server.SmbjUtil;
import com.adventnet.taskengine.TaskContext;

import java.io.File;
import java.io.FilenameFilter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class CleanUpUtil{
	private static Logger logger = Logger.getLogger(CleanUpUtil.class.getName());
	
	/*
	 * Returns the clean up period in days configured for the task (CleanUpPeriod), 7 if none is configured.
	 */
	public static int getDefaultDays(TaskContext taskContext) {
		int days_count = 7;
		Iterator it = taskContext.getDefaultTaskInputs();
		Long instance_id = taskContext.getID();

		// Every default input row is scanned, but only a row whose INSTANCE_ID is this task
		// instance and whose VARIABLE_NAME is CleanUpPeriod counts; if several match, the last one
		// read wins. A non-numeric VARIABLE_VALUE makes Integer.parseInt throw
		// NumberFormatException out of this method, which has no catch of its own, so each caller
		// here wraps the call in its own try block.
		while (it.hasNext()) {
			Row r = (Row) it.next();
			if (((Long) r.get("INSTANCE_ID")).equals(instance_id) && ((String) r.get("VARIABLE_NAME")).equals( "CleanUpPeriod")) {
				String val = (String) r.get("VARIABLE_VALUE");
				days_count = Integer.parseInt(val);
			}
		}
		 
		return days_count;
	}
	 /**
	  * Task entry point that trims report generation data to the configured day window. It then
	  * also runs the user-creation, session-table and closed-session clean-ups, which do not
	  * depend on the window.
	  */
	 public static void cleanUpObjectDetails(TaskContext taskContext) {
	
		int flag = 0;
    	long currentTime = System.currentTimeMillis();
    	
    	try{
    		String tableName = "ADSMObjectGenerationDetails";
			String idColumn = "REPORT_GENERATION_ID";
			int days_count = getDefaultDays(taskContext);        			
    		
    		// The window in milliseconds: with the default of 7 days this is 7 * 24 * 60 * 60 *
    		// 1000 = 604,800,000, and diffTime is that far before the current time.
    		long days = ( days_count * 24 * 60 * 60 * 1000L );	
    		long diffTime = currentTime - days;
    	    // Result-table rows are removed first because cleanUpReportResultTable finds them
    	    // through the ADSMObjectGenerationDetails rows older than diffTime. If those
    	    // generation rows were deleted earlier, the lookup would find nothing and the result
    	    // rows would be left behind.
    	    cleanUpReportResultTable(tableName, idColumn, diffTime);
    		ESUtil.cleanUpESIndices(diffTime);
    		
    		cleanUpUserCreation(diffTime);
			cleanUpSessionIdBasedTables();
			cleanUpMickeySessionTable();
    		
			QueryGenerator queryGen = QueryGeneratorFactory.getInstance().getQueryGenerator();
					
			System.out.println("Data clean up with last "+days_count+" days data left");
			
			// The generation detail rows themselves are removed last, through the
			// database-specific query generator, once every step that reads them has finished.
			queryGen.cleanUpObjectGenerationDetails(tableName, idColumn, diffTime,"CREATION_TIME");
	    }
    	catch(Exception e) {
    		System.out.println("Exception while deleting rows from the reportresult tables");
    		e.printStackTrace();
    	}
    }
    	
	/**
	 * Deletes O365ObjectReportResult rows whose generation ids belong to rows of tableName
	 * selected by GENERATION_TIME against diffTime. Unlike cleanUpReportResultTable, it filters on
	 * GENERATION_TIME rather than CREATION_TIME and always targets this one fixed result table.
	 */
	public static void cleanUpO365ReportResultTable(String tableName, String idColumn, Long diffTime) {
    	
    	DataObject dataObj=null;
    	
    	System.out.println("Cleaning up o365 table details started");
    	try {
        	
    		SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
    		sq.addSelectColumn(Column.getColumn(tableName, "*"));

    		Criteria crit = new Criteria(Column.getColumn(tableName,"GENERATION_TIME"), diffTime, 7);
    		sq.setCriteria(crit);
            
			dataObj = CommonUtil.getPersistence().get(sq);

			Iterator it = dataObj.getRows(tableName);
			
			ArrayList reportGenerationIds = new ArrayList ();
			
			while(it.hasNext()){
				Row r = (Row)it.next();
				Long reportGenerationId = (Long) r.get("REPORT_GENERATION_ID");
				reportGenerationIds.add(reportGenerationId);
			}
			// All collected ids go into one criterion and one delete call, with no chunking.
			Criteria deleteCrit = new Criteria(Column.getColumn("O365ObjectReportResult","REPORT_GENERATION_ID"),reportGenerationIds.toArray(),8);
			CommonUtil.getPersistenceNT().delete(deleteCrit);
			
        }
    	catch(Exception e) {
    		e.printStackTrace();
    	}
    	System.out.println("Cleaning up o365 table details completed");
    }
	 /**
	  * Removes result data for generation rows of tableName selected by CREATION_TIME against
	  * diffTime. Each report's result table comes from ADSMReports. Reports that
	  * ReportHandler.useTableName accepts keep their results in per-generation temporary tables,
	  * which are dropped instead. The generation rows themselves are left in place for the caller
	  * to delete.
	  */
	 public static void cleanUpReportResultTable(String tableName, String idColumn, Long diffTime) {
	    	
	    	DataObject dataObj=null;
	    	try {
	        	
	    		SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
	    		sq.addSelectColumn(Column.getColumn(tableName, "*"));

	    		Criteria crit = new Criteria(Column.getColumn(tableName,"CREATION_TIME"), diffTime, 7);
	    		sq.setCriteria(crit);
	            
				dataObj = CommonUtil.getPersistence().get(sq);

				Iterator it = dataObj.getRows(tableName);
				
				ArrayList reportIds = new ArrayList ();
				ArrayList reportGenerationIds = new ArrayList ();
				
				// Maps each report id to the temporary table names recorded on its generation
				// rows. Only the useTableName branch below reads this map.
				Hashtable<Integer, ArrayList<String>> reportIdVstableNameList = new Hashtable<Integer, ArrayList<String>>(); 
				
				while(it.hasNext()){
					Row r = (Row)it.next();
					Integer reportId = (Integer) r.get("REPORT_ID");
					reportIds.add(reportId);
					Long reportGenerationId = (Long) r.get("REPORT_GENERATION_ID");
					reportGenerationIds.add(reportGenerationId);
					
					// A row with no TABLENAME still contributes its report id and generation id,
					// but adds no temporary table to drop.
					if(r.get("TABLENAME") != null)
					{
						ArrayList<String> tableNameList = reportIdVstableNameList.get(reportId);
						if(tableNameList == null)
						{
							tableNameList = new ArrayList<String>();
							reportIdVstableNameList.put(reportId, tableNameList);
						}
						
						tableNameList.add((String)r.get("TABLENAME"));
					}
				}
			
				DataObject resultDataObj = null;
				
				SelectQuery resultQuery = new SelectQueryImpl(Table.getTable("ADSMReports"));
				
				// get the result table name from report id
				resultQuery.addSelectColumn(Column.getColumn("ADSMReports", "REPORT_ID"));
				resultQuery.addSelectColumn(Column.getColumn("ADSMReports", "RESULT_TABLE_NAME"));
				
				// One lookup for all collected report ids; a report id repeated across many
				// generation rows still yields a single ADSMReports row.
				Criteria resultCrit = new Criteria(Column.getColumn("ADSMReports", "REPORT_ID"), reportIds.toArray(), 8);
				resultQuery.setCriteria(resultCrit);
				
				resultDataObj = CommonUtil.getPersistence().get(resultQuery);
				
				Iterator resultItr = resultDataObj.getRows("ADSMReports");
				
				ArrayList tableList = new ArrayList();
				
				while(resultItr.hasNext()) {
					
					Row r = (Row)resultItr.next();
					String result_table_name = (String)r.get("RESULT_TABLE_NAME");
					
					// For these reports the results live in the listed temporary tables, so the
					// tables are dropped and the row-level delete below is skipped through the
					// continue.
					if(ReportHandler.useTableName(result_table_name))
					{
						ArrayList<String> tableNameList = reportIdVstableNameList.get((Integer) r.get("REPORT_ID"));
						
						if(tableNameList != null)
						{
							for(int i = 0 ; i < tableNameList.size() ; i++)
							{
								try 
								{
									// Each drop has its own try block, so one table that fails to
									// drop does not stop the remaining drops for the report.
									QueueUtil.dropTempTable(tableNameList.get(i));
								} 
								catch(Exception e) 
								{
									System.out.println("Exception occurs while dropping the temp table "+tableNameList.get(i));
								}
							}
						}
						continue;
					}
					
					// Several reports can share one result table; tableList makes sure each table
					// is purged only once per run.
					if(!tableList.contains(result_table_name)) {
						
						System.out.println("result_table_name :: "+result_table_name);
						
						tableList.add(result_table_name);
						
						// delete in chunks of generation ids
						int chunk = 1000;
						
						// The whole list of collected generation ids is applied to this result
						// table, not just the ids of the current report, since rows of other
						// reports simply won't match.
						Long[] reportGenIdsList = (Long[])reportGenerationIds.toArray(new Long[reportGenerationIds.size()]);
						
						Long[] chunkArray = null;
						
						// Deletes in slices of at most 1000 ids to keep each criterion bounded.
						// For example, 2,500 ids give the slices [0,1000), [1000,2000) and
						// [2000,2500), the last one cut short by Math.min.
						for (int i = 0; i < reportGenIdsList.length; i += chunk) {
							chunkArray = Arrays.copyOfRange(reportGenIdsList, i, Math.min(reportGenIdsList.length, i + chunk));
							Criteria deleteCrit = new Criteria(Column.getColumn(result_table_name,"REPORT_GENERATION_ID"),chunkArray,8);
							CommonUtil.getPersistenceNT().delete(deleteCrit);
		        		}
						// For the report whose REPORT_ID reads "40", the same slices are also
						// deleted from ADSMNestedMembersMapping.
						if(r.get("REPORT_ID").toString().equals("40")){
							for (int i = 0; i < reportGenIdsList.length; i+=chunk) {
								chunkArray = Arrays.copyOfRange(reportGenIdsList, i, Math.min(reportGenIdsList.length, i + chunk));
								Criteria deleteCrit = new Criteria(Column.getColumn("ADSMNestedMembersMapping","REPORT_GENERATION_ID"),chunkArray,8);
								CommonUtil.getPersistenceNT().delete(deleteCrit);
							}
						}
					}
						 
				}
			
	        }
	    	catch(Exception e) {
	    		System.out.println("Exception while delete the rows from result table");
	    		e.printStackTrace();
	    	}
	    }
	
	/*
	 * Clears up the user creation entries older than the given time, except those referred by CSV import results.
	 */
	 public static void cleanUpUserCreation(Long diffTime) {
	    	DataObject dataObj = null;	    	
	    	try {
	        	
	    		ArrayList userCreationIdList = new ArrayList ();
	    		Criteria selectCriteria = null;
	    		
	    		// Reads ReqMonitorTaskCSVImportResult with a null criteria to collect the
	    		// USER_CREATION_ID of each import result row returned.
	    		dataObj = CommonUtil.getPersistence().get("ReqMonitorTaskCSVImportResult", selectCriteria);
	    		
	    		if(!dataObj.isEmpty()){
		    		Iterator it = dataObj.getRows("ReqMonitorTaskCSVImportResult");
	
					while(it.hasNext()){
						Row r = (Row)it.next();
						Long USER_CREATION_ID = (Long) r.get("USER_CREATION_ID");
						userCreationIdList.add(USER_CREATION_ID);
					}
				}
	    		
	    		Criteria deleteCrit = new Criteria(Column.getColumn("ADSMAUUserCreation","CREATION_TIME"),diffTime,7);
				// The exclusion is added only when there are ids to exclude; with an empty list
				// the delete uses the time criterion alone, and no empty id array is ever passed.
				if(!userCreationIdList.isEmpty()){
					deleteCrit = deleteCrit.and(new Criteria(Column.getColumn("ADSMAUUserCreation","USER_CREATION_ID"),userCreationIdList.toArray(),9));
				}
	    		System.out.println("Delete the user creation table ADSMAUUserCreation");
	    		
	    		CommonUtil.getPersistenceNT().delete(deleteCrit);
	    		
	        }
	    	catch(Exception e) {
	    		System.out.println("Exception while delete the rows from ADSMAUUserCreation & ADSMAUNamingAttirbutes table ");
	    		e.printStackTrace();
	    	}
	    }
	 
		/*
		 * Drops the session based tables and deletes the session based rows of all sessions
		 * except the currently active ones.
		 */
		 
		 public static void cleanUpSessionIdBasedTables() {

				// This call runs before the try block, so an exception while reading the active
				// session ids reaches the caller.
				ArrayList<String> sessionIDList = HDTApi.getInstance().getAllSessionIDs();
				ArrayList<String> currSessionList = new ArrayList<String>();
				ArrayList<String> currSessionIdList = new ArrayList<String>();
				
				// For an active session id such as "abc", the names FolderResult_abc,
				// ShareResult_abc, FolderGen_abc, OUFilterCrit_abc and DFSTargetResult_abc are
				// protected from the drop below.
				for(int i=0;i < sessionIDList.size();i++) {
					String sessionID = sessionIDList.get(i);
					
					currSessionList.add("FolderResult_"+sessionID);
					currSessionList.add("ShareResult_"+sessionID);
					currSessionList.add("FolderGen_"+sessionID);
					currSessionList.add("OUFilterCrit_"+sessionID);
					currSessionList.add("DFSTargetResult_"+sessionID);
					currSessionIdList.add(sessionID);
				}
				
				DataObject dataObj = null;	    	
		    	try {

		    		SelectQuery sq = new SelectQueryImpl(Table.getTable("TableDetails"));
		    		sq.addSelectColumn(Column.getColumn("TableDetails", "*"));
				
		    		// Selects the TableDetails entries whose names carry one of the same five
		    		// session-table prefixes used above.
		    		Criteria crit = new Criteria(Column.getColumn("TableDetails", "TABLE_NAME"), "FolderResult_",10);
		    		crit = crit.or(new Criteria(Column.getColumn("TableDetails", "TABLE_NAME"), "ShareResult_",10));
		    		crit = crit.or(new Criteria(Column.getColumn("TableDetails", "TABLE_NAME"), "DFSTargetResult_",10));
		    		crit = crit.or(new Criteria(Column.getColumn("TableDetails", "TABLE_NAME"), "FolderGen_",10));
		    		crit = crit.or(new Criteria(Column.getColumn("TableDetails", "TABLE_NAME"), "OUFilterCrit_",10));
		    		sq.setCriteria(crit);
				
		    		dataObj = CommonUtil.getPersistence().get(sq);
				
		    		if(!dataObj.isEmpty()){
		    			Iterator it = dataObj.getRows("TableDetails");
					
		    			ArrayList dynamicTableList = new ArrayList ();
					
		    			while(it.hasNext()){
		    				Row r = (Row)it.next();
		    				String tableNameStr = (String) r.get("TABLE_NAME");
		    				dynamicTableList.add(tableNameStr);
		    			}
						
		    			// Removing the protected names leaves only tables of sessions that are no
		    			// longer active. Each leftover table is then dropped, in the order
		    			// TableDetails returned it.
		    			for(int i=0;i < currSessionList.size();i++) {
		    				dynamicTableList.remove(currSessionList.get(i));
		    			}
		    			for(int i=0;i < dynamicTableList.size();i++){
		    				CommonUtil.getPersistence().dropTable((String)dynamicTableList.get(i));
		    			}
		    		}
					
					// delete ADSMADExplorerACLs rows of inactive sessions
		    		Criteria deleteADExplorerCrit = null;
		    		// With no active sessions, the criterion changes to a comparison against null
		    		// instead of an empty session id array; the ADSMSearch delete below follows
		    		// the same rule.
		    		if(currSessionIdList.size() == 0){
		    			deleteADExplorerCrit = new Criteria(Column.getColumn("ADSMADExplorerACLs", "SESSION_ID"), null, 1);
		    		}
		    		else{
		    			deleteADExplorerCrit = new Criteria(Column.getColumn("ADSMADExplorerACLs", "SESSION_ID"), StrUtil.getStringArray(currSessionIdList) , 9);
		    		}
		    		CommonUtil.getPersistenceNT().delete(deleteADExplorerCrit);
					
					// delete ADSMSearch rows of inactive sessions
		    		Criteria deleteADSearchCrit = null;
					if(currSessionIdList.size() == 0){
						deleteADSearchCrit = new Criteria(Column.getColumn("ADSMSearch", "SESSION_ID"), null, 1);
					}
					else{
						deleteADSearchCrit = new Criteria(Column.getColumn("ADSMSearch", "SESSION_ID"), StrUtil.getStringArray(currSessionIdList) , 9);
					}
					CommonUtil.getPersistenceNT().delete(deleteADSearchCrit);

		        }
		    	catch(Exception e) {
		    		System.out.println("Exception while delete & drop the rows & tabls creates dynamically using session id ");
		    		e.printStackTrace();
		    	}
		 }
		 
		 /* Deletes the closed sessions from the AaaAccSession table. */
		 public static void cleanUpMickeySessionTable(){
			try{
				Criteria deleteCrit =  new Criteria(Column.getColumn("AaaAccSession", "STATUS"), "CLOSED", 0);
				CommonUtil.getPersistenceNT().delete(deleteCrit);

			}catch(Exception e){
				System.out.println("Exception while delete the entries from table AaaAccSession");
				e.printStackTrace();
			}
		 }
		 
		 /**
		  * Deletes ADSMSearchSIDs rows older than the configured day window through the query
		  * generator. The window is worked out exactly as in cleanUpObjectDetails.
		  */
		 public static void cleanSearchSIDTable(TaskContext taskContext) {
				int flag = 0;
		    	long currentTime = System.currentTimeMillis();
		    	
		    	try{
	    			int days_count = getDefaultDays(taskContext);        			
	        		
		    		long days = ( days_count * 24 * 60 * 60 * 1000L );	
		    		long diffTime = currentTime - days;
		    		
		    		String tableName = "ADSMSearchSIDs";
	    			String idColumn = "SEARCH_SID_ID";
		    		QueryGenerator queryGen = QueryGeneratorFactory.getInstance().getQueryGenerator();
		    		
					System.out.println("Data clean up with last "+days_count+" days data left");
					
					queryGen.cleanUpObjectGenerationDetails(tableName, idColumn, diffTime,"CREATION_TIME");

			    }
		    	catch(Exception e) {
		    		System.out.println("Exception while deleting rows from the reportresult tables");
		    		e.printStackTrace();
		    	}
		    }
		 
		 /**
		  * Removes ADMPExternalDataSourceHistory rows whose END_TIME falls before the
		  * AUTOMATION_HCM_REPORTS retention cut-off.
		  */
		 public static void cleapUpAutomationHCMReport(){

			 try{
				 	String tableName="ADMPExternalDataSourceHistory";
				 	String job_type = "AUTOMATION_HCM_REPORTS";
		        		
		        	// A null result means the module has no retention time, so nothing is deleted.
		        	String finishTime = cleanUpRetentionDetails(job_type);
		        	
		        	if(finishTime != null) {
		        		logger.log(Level.INFO,"Cleaning AutomationHCMReport before  :: "+finishTime);
		        		
		        		// The cut-off is passed as the formatted "yyyy-MM-dd HH:mm:ss" string, not
		        		// as milliseconds.
		        		Criteria crit = new Criteria(Column.getColumn(tableName, "END_TIME"), finishTime, 7);
		        		
		            	CommonUtil.getPersistence().delete(crit);
		            	logger.log(Level.INFO,"Successfully Cleaned AutomationHCMReport");
		        	}
			 }catch(Exception e){
				 e.printStackTrace(); 
			 }
		 }
		 
		
		 /**
		  * Purges scheduled-report history older than the SCHEDULER_REPORTS retention cut-off: the
		  * report files and folders first, then the run-now history, then the Schedule_Audit rows.
		  */
		 public static void cleanUpScheduleHistory(){
			 ArrayList<String> directory = new ArrayList<String>();
			 SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			 
			 try{
				 	String tableName="Schedule_Audit";
				 	String job_type = "SCHEDULER_REPORTS";
		        		
		        	String finishTime = cleanUpRetentionDetails(job_type);
		        	
		        	if(finishTime != null) {
		        		logger.log(Level.INFO,"Cleaning ScheduleHistory before  :: "+finishTime);
		        		//To delete the history files
		        		SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
		        		// The join to ADSMSchedulerAuditMapping supplies DIRECTORY_NAME for each
		        		// audit row; those are the paths whose files are deleted.
		        		Join join = new Join(tableName, "ADSMSchedulerAuditMapping",
								new String[]{"AUDIT_ID"},
								new String[]{"AUDIT_ID"},
								1);
		        		query.addJoin(join);
		        		query.addSelectColumn(Column.getColumn("ADSMSchedulerAuditMapping", "DIRECTORY_NAME"));
		        		query.addSelectColumn(Column.getColumn("ADSMSchedulerAuditMapping", "AUDIT_ID"));
		        		query.addSelectColumn(Column.getColumn(tableName,"SCHEDULE_ID"));
		        		query.addSelectColumn(Column.getColumn(tableName, "AUDIT_ID"));
		        		// The two task names are combined with or first and then and-ed with the
		        		// finish-time test. The result reads as (ScheduleReports or
		        		// ScheduleSelectedReports) and finished before the cut-off.
		        		Criteria crit = new Criteria( Column.getColumn(tableName, "TASK_NAME"), "ScheduleReports", 0);
		        		crit = crit.or(new Criteria( Column.getColumn(tableName, "TASK_NAME"), "ScheduleSelectedReports", 0));
		        		crit = crit.and(new Criteria( Column.getColumn(tableName, "SCHEDULE_FINISH_TIME"), finishTime, 7));
		        		query.setCriteria(crit);
		        		// The rows are read before anything is deleted, because the directory
		        		// names exist only in these joined rows.
		        		DataObject dataObject = CommonUtil.getPersistence().get(query);

		        		if(!dataObject.isEmpty()){
		    				Iterator it = dataObject.getRows("ADSMSchedulerAuditMapping");

							while(it.hasNext()){
								Row r = (Row)it.next();
								directory.add((String) r.get("DIRECTORY_NAME"));
							}
							cleanUpSchedulerHistoryFiles(directory, finishTime);
							
		        		}
		        		cleanUpRunNowScheduleHistroy(job_type, finishTime);
		            	// The same criterion then deletes the Schedule_Audit rows. This comes
		            	// after the file clean-up, so a failure there, which is handled inside
		            	// that method, still lets the rows go.
		            	CommonUtil.getPersistence().delete(crit);
		            	logger.log(Level.INFO,"Successfully Cleaned ScheduleHistory");
		        	}
			 }catch(Exception e){
				 e.printStackTrace(); 
			 }
		 }
		 
		 /**
		  * Same flow as cleanUpScheduleHistory, but for AdvancedScheduleReports audit rows and the
		  * ADVANCED_SCHEDULER_REPORTS retention cut-off.
		  */
		 public static void cleanUpAdvScheduleHistory(){
			 ArrayList<String> directory = new ArrayList<String>();
			 SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			 
			 try{
				 	String tableName="Schedule_Audit";
				 	String job_type = "ADVANCED_SCHEDULER_REPORTS";
		        		
		        	String finishTime = cleanUpRetentionDetails(job_type);
		        	
		        	if(finishTime != null) {
		        		logger.log(Level.INFO,"Cleaning AdvScheduleHistory before  :: "+finishTime);
		        		//To delete the history files
		        		SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
		        		Join join = new Join(tableName, "ADSMSchedulerAuditMapping",
								new String[]{"AUDIT_ID"},
								new String[]{"AUDIT_ID"},
								1);
		        		query.addJoin(join);
		        		query.addSelectColumn(Column.getColumn("ADSMSchedulerAuditMapping", "DIRECTORY_NAME"));
		        		query.addSelectColumn(Column.getColumn("ADSMSchedulerAuditMapping", "AUDIT_ID"));
		        		query.addSelectColumn(Column.getColumn(tableName,"SCHEDULE_ID"));
		        		query.addSelectColumn(Column.getColumn(tableName, "AUDIT_ID"));
		        		// Only one task name is matched here, so the criterion needs no or-group
		        		// before the finish-time test.
		        		Criteria crit = new Criteria( Column.getColumn(tableName, "TASK_NAME"), "AdvancedScheduleReports", 0);
		        		crit = crit.and(new Criteria( Column.getColumn(tableName, "SCHEDULE_FINISH_TIME"), finishTime, 7));
		        		query.setCriteria(crit);
		        		DataObject dataObject = CommonUtil.getPersistence().get(query);

		        		if(!dataObject.isEmpty()){
							Iterator it = dataObject.getRows("ADSMSchedulerAuditMapping");

							while(it.hasNext()){
								Row r = (Row)it.next();
								directory.add((String) r.get("DIRECTORY_NAME"));
							}
							cleanUpSchedulerHistoryFiles(directory, finishTime);
							
		        		}
		        		cleanUpRunNowScheduleHistroy(job_type, finishTime);
		            	CommonUtil.getPersistence().delete(crit);
		            	logger.log(Level.INFO,"Successfully Cleaned AdvScheduleHistory");
		        	}
			 }catch(Exception e){
				 e.printStackTrace(); 
			 }
		 }
		 
		 /**
		  * Deletes files in the archive log folder whose last-modified time falls before the
		  * ARCHIVE_LOGS retention cut-off. The folder is resolved relative to the process working
		  * directory.
		  */
		 public static void cleanUpArchiveLogsData(){
			 SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			 
			 try{
				 	String job_type = "ARCHIVE_LOGS";
		        		
		        	String finishTime = cleanUpRetentionDetails(job_type);
		        	
		        	if(finishTime != null) {
				 		logger.log(Level.INFO,"Cleaning ArchiveLogsData before  :: "+finishTime);
						
						File folder = new File("../logs/archive/");
						if(folder.exists()){
							File[] listOfFiles = folder.listFiles(); 
			
							for (File file : listOfFiles) {
								try{
									// Comparing formatted strings works because "yyyy-MM-dd
									// HH:mm:ss" uses fixed-width fields ordered from year down to
									// second. Lexical order therefore matches time order, and a
									// value below zero means modified before the cut-off.
									if(sdf.format(file.lastModified()).compareTo(finishTime) < 0) {
										// The result of delete is ignored; a file that cannot be
										// removed stays and is tried again on the next run.
										file.delete();
									}
								}catch(Exception e){
									e.printStackTrace();
								}
								
						   }
						}
						logger.log(Level.INFO,"Successfully Cleaned ArchiveLogsData");
		        	}
			 }catch(Exception e){
				 e.printStackTrace(); 
			 }
		 }
		 
		 public static void cleanUpMiscellaneousFilesData(){
			 try{
				 	String job_type = "TEMPORARY_FILES";
		        		
		        	String finishTime = cleanUpRetentionDetails(job_type);
		        	
		        	// Clears the patch folder, the Robo_Requesters import folder and the SmbJutil
		        	// folder through cleanUpTemporaryFiles, then the bin folder error logs, all
		        	// against the TEMPORARY_FILES retention cut-off.
		        	if(finishTime != null) {
				 		logger.log(Level.INFO,"Cleaning MiscellaneousFilesData before  :: "+finishTime);
						
						//To delete the files in patch folder
						cleanUpTemporaryFiles(new File(PATCH_PATH), finishTime); 
						
						//To delete the files in Robo_Requesters folder
						cleanUpTemporaryFiles(new File(AUTOMATION_IMPORTED_CSVS_PATH), finishTime);
						
						//To delete the files in SmbJutil folder
						cleanUpTemporaryFiles(new File(SMB_UTIL_PATH), finishTime); 
						
						//To delete the files in Bin folder
						cleanUpBinHssFiles(finishTime);
						logger.log(Level.INFO,"Successfully Cleaned MiscellaneousFilesData");
		        	}
			 }catch(Exception e){
				 e.printStackTrace(); 
			 }
		 }
		 
		 /**
		  * Clears the temp folder using a fixed cut-off of one calendar day before now, not a
		  * retention setting.
		  */
		 public static void cleanUpTemporaryFilesData(){
			 try{
				StringBuilder modificationTime = new StringBuilder();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Calendar cal = Calendar.getInstance();
				// Calendar.add with -1 days keeps the time of day. A run at 10:30 therefore
				// removes anything last modified before 10:30 of the previous day.
				cal.add(Calendar.DATE, -1);
				modificationTime.append(sdf.format(cal.getTimeInMillis()));
				
		 		logger.log(Level.INFO,"Cleaning TemporaryFilesData which is modified before  :: "+modificationTime);
				
				//To delete the files and folders in temp folder
				cleanUpTemporaryFiles(new File(TEMP_PATH), modificationTime.toString());
				logger.log(Level.INFO,"Successfully Cleaned TemporaryFilesData");
			 }catch(Exception ex){
				 ex.printStackTrace();
			 }
		 }
		 
		 /**
		  * Deletes files in the bin folder that are named like hs_err_*.log and were last modified
		  * before finishTime.
		  */
		 public static void cleanUpBinHssFiles(String finishTime){
			 SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			 try{
					//To delete the HSS files in bin
					File path = new File(BIN_HS_PATH); 
					
					FilenameFilter filter = new FilenameFilter() {
						
						@Override
						public boolean accept(File dir, String name) {
							return (name.startsWith("hs_err_") && name.endsWith(".log"));
						}
					};
					
					// File.listFiles returns null when the path is missing or not a directory. The
					// loop then throws, and the outer catch prints the trace.
					File[] hssFiles = path.listFiles( filter );
					for ( File file : hssFiles ) {
						try{
							if(sdf.format(file.lastModified()).compareTo(finishTime) < 0) {
								file.delete();
							}
						}catch(Exception e){
							e.printStackTrace();
						}
					}
			 }catch(Exception e){
				 e.printStackTrace();
			 }
		 }
		 
		 /**
		  * Deletes AdmpAuthTokensAudit rows whose DATE_TIME_OF_ACTION falls before the
		  * AUTHTOKEN_HISTORY retention cut-off.
		  */
		 public static void cleanAuthtokenHistoryData(){
			 try{					
				 	String job_type = "AUTHTOKEN_HISTORY";
		        		
		        	String finishTime = cleanUpRetentionDetails(job_type);
		        	 
		        	if(finishTime != null) {
		        		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		        		// The formatted cut-off is parsed back to milliseconds because this column
		        		// is compared with a Long. The round trip drops the milliseconds: a
		        		// cut-off at 12.750 seconds past a minute becomes 12.000.
		        		Long finishMilliSeconds = sdf.parse(finishTime).getTime();		            	
		            	Criteria cri = new Criteria(Column.getColumn("AdmpAuthTokensAudit", "DATE_TIME_OF_ACTION"), finishMilliSeconds, 7);
		            	CommonUtil.getPersistence().delete(cri);
		        	}
			 }catch(Exception e){
				 e.printStackTrace();
			 }
		 }
		 
		 /**
		  * Removes per-request folders under the automation result photo folder whose names no
		  * longer match a REQUEST_ID in ADSMRequests.
		  */
		 public static void cleanAutomationResultPhotos(){
			 try{
				 String serverHome = System.getProperty("server.home");
				 String automationResultFolder=serverHome+"\\webapps\\adsm\\temp\\userPhotos\\automationResultPhotos";
				 File file = new File(automationResultFolder);
				 if(file.exists())
				 {
				 File[] fileList=file.listFiles();
				 String name;
				 long fileNameLong;
				 ArrayList<Long> fileNamesLongArrayList = new ArrayList<Long>();
				 Hashtable<Long, File> fileNameVsFile = new Hashtable<Long, File>();
				 for(int i=0;i < fileList.length;i++){
					 File f=fileList[i];
				     name=f.getName();
				     // A folder literally named "null" (any case) is emptied and removed at once,
				     // without a database check.
				     if(name.equalsIgnoreCase("null")){
				    	 FileUtils.cleanDirectory(f);
				    	 f.delete();
				     }else {
				    	 // Every other folder name must be a decimal request id. Any other name
				    	 // makes Long.parseLong throw, which ends the run in the outer catch
				    	 // before any request-id folders are removed.
				    	 fileNameLong = Long.parseLong(name);
				    	 
				    	 fileNamesLongArrayList.add(fileNameLong);
				    	 fileNameVsFile.put(fileNameLong, f);
				     }
				 }
				 
				 SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMRequests"));
				 sq.addSelectColumn(Column.getColumn("ADSMRequests", "REQUEST_ID"));
				 // One query looks up all parsed ids; each id found in ADSMRequests is still in
				 // use.
				 Criteria crit = new Criteria(Column.getColumn("ADSMRequests","REQUEST_ID"),fileNamesLongArrayList.toArray(new Long[fileNamesLongArrayList.size()]) ,8);
				 sq.setCriteria(crit);
				 DataObject dataObj = CommonUtil.getPersistence().get(sq);
					
					if(!dataObj.isEmpty()){
						Iterator it = dataObj.getRows("ADSMRequests");
						while(it.hasNext()){
							Row r = (Row)it.next();
							// Found ids are removed from the map. The primitive long is boxed to a
							// Long, so it matches the map key.
							fileNameVsFile.remove(((Long) r.get("REQUEST_ID")).longValue());
						}
					}
					// Whatever is left in the map has no matching request, so its folder is
					// emptied and then deleted.
					Enumeration e = fileNameVsFile.keys();
					
					while(e.hasMoreElements()){
						
						long key = (Long)e.nextElement();
						File f= fileNameVsFile.get(key);
						FileUtils.cleanDirectory(f);
				    	f.delete();
					}
				 }
				 
			 }catch(Exception ex){
				 ex.printStackTrace();
			 }
		}
			
		/**
		 * Removes cached layout photos: template folder entries not referenced by
		 * FcPhotoFileUploadVals, and execution folder entries older than a day. It then hands over
		 * to cleanupDelayedTaskImages.
		 */
		public static void cleanLayoutCachedPhotos(){
			try{
				ArrayList<String> existingTemplateUniqueIds = new ArrayList<String>();
				// removing unused for template related photos
				String forTemplatePath = UserPhotoMgmtUtil.getPhotoFolderPath(0, "", true);
				
				SelectQuery sq = new SelectQueryImpl(Table.getTable("FcPhotoFileUploadVals"));
				sq.addSelectColumn(Column.getColumn("FcPhotoFileUploadVals", "UNIQUE_ID"));
				sq.addSelectColumn(Column.getColumn("FcPhotoFileUploadVals", "UNIQUE_OPERATION_ID"));
				DataObject dataObj = CommonUtil.getPersistence().get(sq);
				
				if(!dataObj.isEmpty())
				{
					Iterator it = dataObj.getRows("FcPhotoFileUploadVals");
					while(it.hasNext()){
						Row r = (Row)it.next();
						String uniqueOperationId = (String) r.get("UNIQUE_OPERATION_ID");
						// Only non-null UNIQUE_OPERATION_ID values are kept; entries in the
						// template folder are matched against them by file name.
						if(uniqueOperationId != null)
						{
							existingTemplateUniqueIds.add(uniqueOperationId);
						}
					}
				}
				File forTemplateFolder = new File(forTemplatePath);
				if(forTemplateFolder.exists())
				{
					File[] fileList = forTemplateFolder.listFiles();
					for(File file : fileList)
					{
						// Directories are emptied with FileUtils.cleanDirectory first because
						// File.delete removes only empty directories.
						if(!existingTemplateUniqueIds.contains(file.getName()))
						{
							if(file.isDirectory())
							{
								FileUtils.cleanDirectory(file);
							}
							file.delete();
						}
					}
				}
				
				// 86,400,000 ms is 24 * 60 * 60 * 1000, one day before now, measured against each
				// entry's last-modified time.
				long yesterdayTime = new Date().getTime() - 86400000;
				
				// Removing unused for execution related photos starts
				String forExecutionPath = UserPhotoMgmtUtil.getPhotoFolderPath(1, "", true);
				File forExecutionFolder = new File(forExecutionPath);
				if(forExecutionFolder.exists())
				{
					File[] fileList = forExecutionFolder.listFiles();
					for(File file : fileList)
					{
						if(file.lastModified() < yesterdayTime)
						{
							if(file.isDirectory())
							{
								FileUtils.cleanDirectory(file);
							}
							file.delete();
						}
					}
				}
				
				// Removing unused for execution related photos ends
				cleanupDelayedTaskImages();
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
		
		/**
		 * Deletes folders in the delayed-task photo folder unless a thumbnailPhoto input of a
		 * matching background task still points into them.
		 */
		public static void cleanupDelayedTaskImages() {
			try {
				logger.log(Level.INFO,"Cleaning delayed task images starts");
				ArrayList<String> foldersStillHasUsage = new ArrayList<String>();
				SelectQuery sQuery = new SelectQueryImpl(Table.getTable("BackgroundTaskInputDetails"));
				sQuery.addSelectColumn(Column.getColumn("BackgroundTaskInputDetails", "*"));
				sQuery.addJoin(new Join("BackgroundTaskInputDetails", "ADSMBackgroundTaskQueue",new String[] {"TASK_QUEUE_ID"}, new String[] {"TASK_QUEUE_ID"}, 2));
				// The three conditions are and-ed: TASK_ID equal to 7, a STATUS test against 0,
				// and ATTRIB_NAME equal to thumbnailPhoto.
				Criteria criteria = new Criteria(Column.getColumn("ADSMBackgroundTaskQueue","TASK_ID"), Integer.valueOf(7), 0);
				criteria = criteria.and(new Criteria(Column.getColumn("ADSMBackgroundTaskQueue","STATUS"), Integer.valueOf(0), 1));
				criteria = criteria.and(new Criteria(Column.getColumn("BackgroundTaskInputDetails", "ATTRIB_NAME"), "thumbnailPhoto", 0));
				sQuery.setCriteria(criteria);
				DataObject dObj = CommonUtil.getPersistence().get(sQuery);
				if(!dObj.isEmpty()) {
					Iterator<?> itr= dObj.getRows("BackgroundTaskInputDetails");
					while(itr.hasNext()) {
						Row row = (Row) itr.next();
						// Only the name of the folder that holds the photo is kept. For a VALUE of
						// "<root>/abc/photo.jpg", the parent is "<root>/abc" and the protected
						// name is "abc".
						String path=row.getString("VALUE");
						File file = new File(path);
						// A VALUE with no parent makes getParent return null, so new File(null)
						// throws and the outer catch ends the run.
						String parentPath = file.getParent();
						String folderName = new File(parentPath).getName();
						foldersStillHasUsage.add(folderName);
					}
				}
				
				String forDelayedTaskPath = UserPhotoMgmtUtil.getPhotoFolderPath(3, "", true); 
				
				File forDelayedTaskFolder = new File(forDelayedTaskPath);
				if(forDelayedTaskFolder.exists())
				{
					File[] fileList = forDelayedTaskFolder.listFiles();
					for(File file : fileList)
					{
						// Entries whose names are not protected are removed; a directory is
						// emptied before delete.
						if(!foldersStillHasUsage.contains(file.getName()))
						{
							if(file.isDirectory())
							{
								FileUtils.cleanDirectory(file);
							}
							file.delete();
						}
					}
				}
				logger.log(Level.INFO,"Cleaning delayed task images ends");
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Removes photo folders recorded in ADSMPhotoMgmtDetails more than a day old, deletes
		 * those rows, and then runs the automation-result and layout photo clean-ups.
		 */
		public static void cleanPhotoMgmtData(){
			try
			{
				long yesterdayTime = new Date().getTime() - 86400000;
				
				Criteria crit = new Criteria(Column.getColumn("ADSMPhotoMgmtDetails", "OPERATION_TIME"), yesterdayTime, 7);
				
				SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMPhotoMgmtDetails"));
				sq.addSelectColumn(Column.getColumn("ADSMPhotoMgmtDetails", "PHOTO_FOLDER"));
				sq.addSelectColumn(Column.getColumn("ADSMPhotoMgmtDetails", "UNIQUE_ID"));
				sq.setCriteria(crit);
				// The folder paths are read before the rows are deleted, because after the delete
				// the paths would be gone.
				DataObject dataObj = CommonUtil.getPersistence().get(sq);
				
				if(!dataObj.isEmpty())
				{
					Iterator it = dataObj.getRows("ADSMPhotoMgmtDetails");
					while(it.hasNext()){
						Row r = (Row)it.next();
						
						String photoFolder = (String) r.get("PHOTO_FOLDER");
						
						// Rows without a PHOTO_FOLDER, or whose folder no longer exists, are
						// skipped, but they are still removed by the delete below.
						if(photoFolder != null)
						{
							File photoFolderObj = new File(photoFolder);
							
							if(photoFolderObj.exists())
							{
								FileUtils.cleanDirectory(photoFolderObj);
								photoFolderObj.delete();
							}
						}
					}
				}
				// The same time criterion that selected the folders now deletes their rows.
				CommonUtil.getPersistence().delete(crit);
				
				// removing photos related to automation result begins
				cleanAutomationResultPhotos();
				// removing photos related to automation result ends
				
				// Removing layout cached photos begins
				cleanLayoutCachedPhotos();
				// Removing layout cached photos ends
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
		
		/**
		 * Clears WorkFlowUtil.cvcMgmtDataObjectCache, then deletes ADSMPremissionPreviewResult
		 * rows.
		 */
		public static void fsmDataCleanUp(){
			try{
				WorkFlowUtil.cvcMgmtDataObjectCache.clear(); //Clear the cvc cache
				// The delete runs while holding the object from
				// FileServerMgmtHandler.getFsmPreviewSyncObj, so it cannot interleave with other
				// code that synchronizes on the same object.
				synchronized(FileServerMgmtHandler.getFsmPreviewSyncObj())
				{
					Criteria c = new Criteria(Column.getColumn("ADSMPremissionPreviewResult", "UNIQUE_ID"),null,1);
					CommonUtil.getPersistenceNT().delete(c);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
        /**
         * Deletes entries more than a day old from the Notification folder under audit-data, then
         * removes the separate Notification folder directly under server.home.
         */
        public static void cleanNotificationFolderData(){
        	
        	try{
        		
        		 long yesterdayTime = new Date().getTime() - 86400000;
        		 String notificationFolder = System.getProperty( "server.home" ) + File.separator + "audit-data" +File.separator+ "Notification";
        		 File notificationDir = new File(notificationFolder);
        		 if(notificationDir.exists()){
        			 // The walk goes exactly three levels down,
        			 // Notification/<first>/<second>/<entry>, and age is tested only on the
        			 // third-level entries.
        			 File []notificationFolderArray = notificationDir.listFiles();
        			 
        			 for( File notificationFile : notificationFolderArray ){
        				 // listFiles returns null for a plain file at the first or second level.
        				 // The loop then throws, the outer catch takes over, and
        				 // removeNotificationFolder is skipped for that run.
        				 File []techFolderArray = notificationFile.listFiles();
        				 
        				 for( File techFolder : techFolderArray ){
        					 File[] userFolder = techFolder.listFiles();
        					 
        					 for( File file : userFolder ){
        						 if(file.lastModified() < yesterdayTime){
        							 System.out.println("Deleting file/folder : "+file.getPath());
        							 if( file.isDirectory() ){
        								 FileUtils.cleanDirectory(file);
        							 }
        							 file.delete();
        						 }
        					 }
        				 }
        			 }
        		 }
        		 
        		 // This targets a different path from the one above: server.home/Notification,
        		 // which is removed entirely regardless of age.
        		 removeNotificationFolder();
        	}catch (Exception e) {
				e.printStackTrace();
			}
        }

		public static void removeNotificationFolder() {
			
			try{
				String notificationFolder = System.getProperty( "server.home" ) + File.separator + "Notification";
				File notificationDir = new File(notificationFolder);
				if(notificationDir.exists()){
					System.out.println("Removing Notificaiton Folder");
					FileUtils.cleanDirectory(notificationDir);
					notificationDir.delete();
					System.out.println("Removed Notification Folder Successfully.....");
				}
			}catch ( Exception e ) {
				e.printStackTrace();
			}
		}
	
		/**
		 * Drops the per-generation permission tables of two reports whose generation rows are
		 * older than the day window. It reads ADSMObjectGenerationDetails, so it must run before
		 * those generation rows are deleted, or the tables will no longer be found.
		 */
		public static void cleanDynamicTables(TaskContext taskContext){
			Connection con = null;
			Statement stmt = null;
			DataSet dataSet = null;

	    	long currentTime = System.currentTimeMillis();
	    	// reportIds and tableNames are parallel arrays: index 0 pairs report 951 with
	    	// ADSMSharePermissionDetails_, and index 1 pairs 957 with
	    	// ADSMFolderPermissionDetails_.
	    	String[] reportIds = {"951", "957"};
	    	String[] tableNames = {"ADSMSharePermissionDetails_","ADSMFolderPermissionDetails_"};
	    	
			System.out.println("Going to drop the dynamically created tables.......");
			try{
				int days_count = getDefaultDays(taskContext);        			

	    		long days = ( days_count * 24 * 60 * 60 * 1000L );
	    		long diffTime = currentTime - days;
	    		
				for(int i = 0; i < reportIds.length; i++){
					SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMObjectGenerationDetails"));
					query.addSelectColumn(Column.getColumn("ADSMObjectGenerationDetails", "REPORT_GENERATION_ID"));
					Criteria crit = new Criteria(Column.getColumn("ADSMObjectGenerationDetails", "CREATION_TIME"), diffTime, 7); 
					crit = crit.and(new Criteria(Column.getColumn("ADSMObjectGenerationDetails", "REPORT_ID"), reportIds[i], 0));
					query.setCriteria(crit);
					try{
						RelationalAPI relAPI = RelationalAPI.getInstance();
						// Each report gets its own connection and DataSet, and the finally block
						// closes both before the next report starts.
						con = relAPI.getConnection();
						dataSet = relAPI.executeQuery(query, con);

						Long generationId;
						while(dataSet.next()){
							try{
								generationId = (Long)dataSet.getValue(1);
								// The table name is the prefix plus the generation id; generation
								// id 42 of report 951 gives ADSMSharePermissionDetails_42.
								String tableName = tableNames[i] + generationId;
								CommonUtil.getPersistence().dropTable(tableName);
								if(reportIds[i].equalsIgnoreCase("957")) {
									tableName = "ADSMNTSSharePermDetails_"+String.valueOf(generationId);
									CommonUtil.getPersistence().dropTable(tableName);
									
									tableName = "ADSMNTFSReportsExport_"+String.valueOf(generationId);
									// Only the export table is checked in the metadata before its
									// drop. A missing table of the other names throws, and the
									// inner catch moves on to the next generation id.
									TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
									if(tableDef != null) {
										CommonUtil.getPersistence().dropTable(tableName);
									}
								}
							}
							catch(Exception e){
								e.printStackTrace();
							}
						}
					}catch(Exception e){
						e.printStackTrace();
					}
					finally {
						DBUtil.closeDataSetAndConnection(dataSet, con);
					}
				}
				System.out.println("Dropped the dynamically created tables.......");
			}
			catch(Exception e){
				System.out.println("Exception while dropping dynamic tables");
				e.printStackTrace();
			}
		}
		
		/**
		 * Deletes generation data of report 528 older than the day window: first its GUID input
		 * rows, then its base-table rows, then its generation rows.
		 */
		public static void cleanUpOldDetails(TaskContext taskContext){
	    	long currentTime = System.currentTimeMillis();
	    	Integer reportId = 528;
			// The report lookup runs outside the try block, so an exception here reaches the
			// caller.
			Row reportRow = ReportHandler.getReportDetailsRow(reportId);
			String baseTableName = (String) reportRow.get("BASE_TABLE_NAME");
			String resultTableName = (String)reportRow.get("RESULT_TABLE_NAME");
	    	String inputTable = "ADSMReportGUIDInputDetails";
	    	String uniqcol = "ACLS_ID";

			System.out.println("Going to delete table Old details.......");
			try{
				long days=0;
				// With a null taskContext the window is zero, so diffTime is the current time and
				// every generation of the report is covered.
				if(taskContext!=null){
					int days_count = getDefaultDays(taskContext);        			

					 days = ( days_count * 24 * 60 * 60 * 1000L );
					}
		    		long diffTime = currentTime - days;
		    		Join join = new Join(inputTable, "ADSMObjectGenerationDetails", new String[] { "REPORT_GENERATION_ID" }, new String[] {"REPORT_GENERATION_ID" }, 2);
		    		Join join2 = new Join(resultTableName, "ADSMObjectGenerationDetails", new String[] { "REPORT_GENERATION_ID" }, new String[] {"REPORT_GENERATION_ID" }, 2);
		    		Join join3 = new Join(baseTableName,resultTableName,new String[]{uniqcol},new String[]{uniqcol},2);
		    		Criteria crit = new Criteria(Column.getColumn("ADSMObjectGenerationDetails", "CREATION_TIME"), diffTime, 7); 
		    		crit = crit.and(new Criteria(Column.getColumn("ADSMObjectGenerationDetails", "REPORT_ID"), reportId, 0));
					// Input rows are deleted through a join to ADSMObjectGenerationDetails. The
					// base-table rows are deleted through the result table and then the generation
					// rows. Both joins need the generation rows to still exist, so those rows are
					// deleted last.
					DeleteQuery dq = new DeleteQueryImpl(inputTable);
		    		dq.addJoin(join);
		    		dq.setCriteria(crit);
					CommonUtil.getPersistence().delete(dq);
					dq = new DeleteQueryImpl(baseTableName);
					dq.addJoin(join3);
					dq.addJoin(join2);
		    		dq.setCriteria(crit);
		    		CommonUtil.getPersistence().delete(dq);
		    		// This delete is given only the criterion, which names
		    		// ADSMObjectGenerationDetails columns, and removes those generation rows.
		    		CommonUtil.getPersistence().delete(crit);
		    		System.out.println("Deleted old details successfully.......");
				}
			catch(Exception e){
				System.out.println("Exception while deteling old data");
				e.printStackTrace();
			}
		}
		
		public static void checkAndMoveAuditData(){
			try {
				HDTAuditUtil.checkForBackUp();
				MetaTableHandler.unmountAuditReportArchive();
				System.out.println("Meta table cleaned.");
				
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		/**
		 * Reconciles TABLEDETAILS with the tables that actually exist, and drops report result
		 * tables. It skips any table whose name contains the id of an active queue registration.
		 * It does nothing when QueueHandler.instance is null.
		 */
		public static void cleanTableDetails(){
			Statement stmt = null;
			ResultSet rs = null;
			Connection connection = null;
	    	System.out.println("Cleaning up table details started");
			try {
	    		if(QueueHandler.instance != null){
	    			
					RelationalAPI relapi = RelationalAPI.getInstance();
					connection = relapi.getConnection();
					stmt = connection.createStatement();

		    		List runningTables = new ArrayList();
		    		
		    		List tobeRemoved = new ArrayList();
		    		ArrayList<String> dropTableList = new ArrayList<String>();
		    		
		    		RelationalAPI relAPI = RelationalAPI.getInstance();
		    		// The existing table names are lower-cased in place, so the check against
		    		// TABLEDETAILS below ignores case.
		    		List tables = relAPI.getDBAdapter().getTables(connection);
		    		for(int i=0;i<tables.size();i++){
		    			
		    			String tableName = (String)tables.get(i);
		                tables.set(i, tableName.toLowerCase());
		            }	    		
		    		String sqlString = "SELECT TABLE_NAME,CREATETABLE FROM TABLEDETAILS";
					
					rs = stmt.executeQuery(sqlString);
		            
					while(rs.next()){
		                
						String tableName = rs.getString(1);
						boolean createTable = rs.getBoolean(2);
						
						// A TABLEDETAILS entry marked CREATETABLE whose table is missing from the
						// database is queued for removal from TABLEDETAILS only.
						if(!tables.contains(tableName.toLowerCase()) && createTable){
							
							System.out.println("Table "+tableName+"added to cleanup with createTable value "+createTable);
							tobeRemoved.add(tableName);
							
						}
					}
					
					// Names registered in TABLEDETAILS that match the report result patterns are
					// queued for both metadata removal and dropping.
					String tableCriteriaCheck = "SELECT TABLE_NAME FROM TABLEDETAILS WHERE TABLE_NAME LIKE 'ADSM%ReportResult_%' "
		                          + "OR TABLE_NAME LIKE 'ADSMUser%Details_%' OR TABLE_NAME LIKE 'ADSMGroup%Details_%' "
		                          + "OR TABLE_NAME LIKE 'ADSMComputer%Details_%' OR TABLE_NAME LIKE 'ADSMContact%Details_%'"
		                          + "OR TABLE_NAME LIKE 'MDC_%' OR TABLE_NAME LIKE 'ADSMMultiUserReportResult_%'" ;
					rs = stmt.executeQuery(tableCriteriaCheck);
					while(rs.next()){
		                
						String tableName = rs.getString(1);
						if(!tobeRemoved.contains(tableName)) {
							tobeRemoved.add(tableName);
						}
						dropTableList.add(tableName.toLowerCase());
					}
					
					// The same patterns are also checked against INFORMATION_SCHEMA in both cases,
					// to catch tables that exist without a TABLEDETAILS entry. dropTableList
					// avoids queuing a lower-cased name twice.
					String tableCriteriaChecknew = "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME LIKE 'ADSM%ReportResult_%' "
		                          + "OR TABLE_NAME LIKE 'ADSMUser%Details_%' OR TABLE_NAME LIKE 'ADSMGroup%Details_%' "
		                          + "OR TABLE_NAME LIKE 'ADSMComputer%Details_%' OR TABLE_NAME LIKE 'ADSMContact%Details_%'"
		                          + "OR TABLE_NAME LIKE 'MDC_%' OR TABLE_NAME LIKE 'adsm%reportresult_%' "
		                          + "OR TABLE_NAME LIKE 'adsmuser%details_%' OR TABLE_NAME LIKE 'adsmgroup%details_%' "
		                          + "OR TABLE_NAME LIKE 'adsmcomputer%details_%' OR TABLE_NAME LIKE 'adsmcontact%details_%'"
		                          + "OR TABLE_NAME LIKE 'mdc_%'  OR TABLE_NAME LIKE 'ADSMMultiUserReportResult_%'";
					rs = stmt.executeQuery(tableCriteriaChecknew);
					while(rs.next()){
		                
						String tableName = rs.getString(1);
						if(!tobeRemoved.contains(tableName)) {
							tobeRemoved.add(tableName);
						}
						if(!dropTableList.contains(tableName.toLowerCase()))
							dropTableList.add(tableName.toLowerCase());
					}
					
					// tables of these registration ids are still in use and are skipped
					ArrayList activeRegId = QueueHandler.getInstance().getActiveRegID();
					
					String delString = "DELETE FROM TABLEDETAILS WHERE TABLE_NAME IN ";
					
					// Builds a single IN list. hasTempTable puts a comma before every name after
					// the first; for queued A and B, where B belongs to an active registration,
					// the list is "( 'A')".
					StringBuilder tabs = new StringBuilder("( ");
					
					Boolean hasTempTable =  Boolean.FALSE;
					
					for(int i= 0; i < tobeRemoved.size(); i++){
						String tableName = (String)tobeRemoved.get(i);
						
						Boolean isActiveReg = Boolean.FALSE;
						
						for(int j = 0 ; j < activeRegId.size(); j++ ){
							
							Long regId= (Long)activeRegId.get(j);
							
							// The match is a plain substring test on the registration id's decimal
							// text anywhere in the table name.
							if(tableName.contains(regId.toString())){
								isActiveReg = Boolean.TRUE;
							}
						}
						
						if( !isActiveReg ){
						
							if( hasTempTable ){
								tabs.append(",");
							}
							
							tabs.append("'"+tobeRemoved.get(i)+"'");
							hasTempTable = Boolean.TRUE;
						}
					}
					
					tabs.append(")");
					
					// The delete runs only when at least one name passed the active-registration
					// check; otherwise the IN list would be empty.
					if(tobeRemoved.size()>0 &&  hasTempTable){
						System.out.println("removing the table details entry for :" +tobeRemoved+" as these tables are not present in DB");
						stmt.executeUpdate(delString+tabs.toString());	 
					}
					
					if(dropTableList.size()>0)
					{
						Iterator it = dropTableList.iterator();
						while(it.hasNext())
						{
							String tableNameStr = (String) it.next();
							try{
								Boolean isActiveReg = Boolean.FALSE;
								
								for(int j = 0 ; j < activeRegId.size(); j++ ){
									
									Long regId= (Long)activeRegId.get(j);
									
									if(tableNameStr.contains(regId.toString())){
										isActiveReg = Boolean.TRUE;
									}
								}
			
								
								if( !isActiveReg ){
								
									// Each drop is issued on its own and caught on its own, so a
									// table that fails to drop does not stop the others.
									String dropStatement = "drop table "+tableNameStr;
									stmt.executeUpdate(dropStatement);
								}
							}catch(Exception excep)
							{
								System.out.println("error while dropping table "+ tableNameStr);
								excep.printStackTrace();
							}
						}
					}				
	    		}
	    		else {
	    			return;
	    		}
	    	}
			catch (Exception e) {
				e.printStackTrace();
			} finally {
				// The statement and connection are closed here, along with the last ResultSet that
				// rs points to.
				DBUtil.closeStmtAndConnection(stmt, connection);
				try{
					if(rs!=null)
					rs.close();
				}
				catch(Exception ex)
				{
				   ex.printStackTrace();	
				}
			}
			System.out.println("Cleaning up table details finished");
		}
		
		/**
		 * Deletes AdmpMobileAuthTokens rows whose ValidDate falls before a fixed cut-off of 30
		 * days ago.
		 */
		public static void cleanExpiredAuthtokens()
		{
			int noOfDays =30;
			 try
			 {
 				 // 30 * 86,400,000 = 2,592,000,000 ms. The L suffix makes the multiplication long,
 				 // which matters because this product exceeds the int range.
 				 Long thresholdDate=System.currentTimeMillis()-(noOfDays * 86400000L);
				 String tableName = "AdmpMobileAuthTokens";
				 DeleteQuery delquery = new DeleteQueryImpl(tableName);
				 Criteria crit = new Criteria(Column.getColumn(tableName, "ValidDate"), thresholdDate, 7);
				 delquery.setCriteria(crit);
				 CommonUtil.getPersistence().delete(delquery);
			 }
			 catch(Exception e)
			 {
				 e.printStackTrace(); 
			 }
		}
		
		public static void cleanOrphanedEntriesFromDB(){

    		try {
    			// The four arrays are parallel: entry i pairs parentTable[i] and its key column
    			// with childTable[i] and its key column; here there is one pair.
    			String[] parentTable = {"ADSMAuditObjs"};
				String[] parentTableUniqueID = {"OBJECT_ID"};
				String[] childTable = {"ADSMAuditObjProps"};
				String[] childTableUniqueID = {"OBJECT_ID"};
				logger.info("Going to execute cleanOrphanedEntriesFromDB starts");
				DBUtil.deleteOrphanedEntriesFromDB(parentTable, parentTableUniqueID, childTable, childTableUniqueID);
				logger.info("The cleanOrphanedEntriesFromDB Finished");
    		}
    		catch(Exception e) {
    			e.printStackTrace();
    		}
		}
		
		/**
		 * When saving passwords is turned off, clears stored PASSWORD values in three tables.
		 */
		public static void clearUpPwdResultData()
		{
			System.out.println("clearUpPwdResultData starts");
			boolean savePassword = PasswordUtil.getSavePasswordValue();
			
			logger.info("Save Password: "+savePassword);
			
			if(!savePassword)
			{
				// Each table is updated in its own try block, so a failure on one table still lets
				// the others be cleared.
				try
				{
					UpdateQuery query = new UpdateQueryImpl("ADSMUserGeneralDetails");
					Criteria updateCriteria =  new Criteria(Column.getColumn("ADSMUserGeneralDetails", "PASSWORD"), null, 1);
					query.setCriteria(updateCriteria);
					query.setUpdateColumn("PASSWORD", null);
					CommonUtil.getPersistence().update(query);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				
				try
				{
					UpdateQuery query = new UpdateQueryImpl("WAADCreateUserResult");
					Criteria updateCriteria =  new Criteria(Column.getColumn("WAADCreateUserResult", "PASSWORD"), null, 1);
					query.setCriteria(updateCriteria);
					query.setUpdateColumn("PASSWORD", null);
					CommonUtil.getPersistence().update(query);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				
				try
				{
					// This update has no criteria, so it sets PASSWORD to null on every
					// FcBulkUserSingleVals row.
					UpdateQuery query = new UpdateQueryImpl("FcBulkUserSingleVals");
					query.setUpdateColumn("PASSWORD", null);
					CommonUtil.getPersistence().update(query);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			
			System.out.println("clearUpPwdResultData finished");
		}
		
		/**
		 * Deletes run-now audit rows of the given module that finished before finishTime, after
		 * removing their report files. Both schedule-history jobs call it with their own job type
		 * and cut-off.
		 */
		public static void cleanUpRunNowScheduleHistroy(String moduleName,String finishTime) {
			ArrayList<String> directory = new ArrayList<String>();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			 
			 try{
				 	String tableName = "ADSMSchedulerRunNowAudit" ;
		        	SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
		        	query.addSelectColumn(Column.getColumn(tableName, "UNIQUE_ID"));
		        	query.addSelectColumn(Column.getColumn(tableName, "DIRECTORY_NAME"));
		        	query.addSelectColumn(Column.getColumn(tableName, "FINISH_TIME"));
		        	Criteria crit =  new Criteria(Column.getColumn(tableName, "MODULE_NAME"), moduleName, 0);
		        	crit = crit.and(new Criteria(Column.getColumn(tableName, "FINISH_TIME"), finishTime, 7));
		        	query.setCriteria(crit);
		        	DataObject dataObject = CommonUtil.getPersistence().get(query);
		        	if(!dataObject.isEmpty()){
	    				Iterator it = dataObject.getRows(tableName);

						while(it.hasNext()){
							Row r = (Row)it.next();
							directory.add((String) r.get("DIRECTORY_NAME"));
						}
						// Files are cleaned before the rows are deleted, because DIRECTORY_NAME is
						// read from these rows.
						cleanUpSchedulerHistoryFiles(directory, finishTime);
						
		    		}
		        	CommonUtil.getPersistence().delete(crit);
			 }catch(Exception e){
				 e.printStackTrace();
			 }
		
		}
		/*Function is used to delete the all the older temporary files and folders which is modified before the finish time*/ 
		public static void cleanUpTemporaryFiles(File path, String finishTime){
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try{
				
				// A directory older than the cut-off is removed entirely. A newer directory is
				// walked recursively, and afterwards it is removed only if it is empty and its
				// modification time also falls before the cut-off.
				if(path.exists()) {
					for(File file : path.listFiles()) {
						try{
							if(file.isDirectory()) {
								if(sdf.format(file.lastModified()).compareTo(finishTime) < 0) {
									FileUtils.deleteDirectory(file);
								}
								else{
									cleanUpTemporaryFiles(file, finishTime);
									if(file.list().length == 0 && sdf.format(file.lastModified()).compareTo(finishTime) < 0){
										FileUtils.deleteDirectory(file);
									}
								} 
							}
							else{
								if(sdf.format(file.lastModified()).compareTo(finishTime) < 0) {
									file.delete();
								}
							}
						} catch(Exception e){
							// Each entry has its own catch, so one unreadable file does not stop
							// the scan of its siblings.
							e.printStackTrace();
						}
					}
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		/* Returns the retention cut off time of the module formatted as yyyy-MM-dd HH:mm:ss,
		 * or null if the module has no retention time.*/
		public static String cleanUpRetentionDetails(String moduleName) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String finishTime = null;
			// The formatted string is what callers compare against, either as a column value or
			// with the string comparison used for file times.
			Long target_time = HistoryRetentionUtil.getRetentionTimestamp(moduleName);
			if(target_time != null){
				finishTime = sdf.format(target_time);
			}
			
			return finishTime;
		}

		/**
		 * Each entry is either a folder path, or a list of report file paths joined by
		 * SchedulerUtil.FILE_LIST_SEPARATOR; the extension of the text after the last dot tells
		 * them apart. UNC paths are deleted through SmbjUtil and local paths through java.io. Each
		 * entry is handled in its own try block.
		 */
		public static void cleanUpSchedulerHistoryFiles(ArrayList<String> directory,String finishTime) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			for(String file : directory){
				try{
					if(file != null){
						ArrayList<String> types = new ArrayList<String>(Arrays.asList("PDF", "HTML", "XLSX", "CSV", "CSVDE","ZIP"));
						// For "reports\\daily.pdf" the text after the last dot upper-cases to
						// "PDF", which is in the list, so the entry is treated as a file list. A
						// folder path with no known extension goes to the folder branch.
						boolean fileCheck = types.contains(file.substring(file.lastIndexOf(".")+1).toUpperCase()) ? true : false; 
						if(!fileCheck){
							if(SmbjUtil.isValidUNCPath(file, true)) {
							 if(SmbjUtil.isDirectory(file, null)){
								 SmbjUtil.deleteSMBDirectory(file, true);
			  					 // After deleting the folder, its parent is the text before the
			  					 // last backslash; if that is still a directory, it is deleted as
			  					 // well.
			  					 String	parent = file.substring(0, file.lastIndexOf("\\")); //parent folder
			  					 
			  					 if(SmbjUtil.isDirectory(parent, null)){
			  						SmbjUtil.deleteSMBDirectory(parent, true);
			  					 }
								}
							}else{
								File dir = new File(file);
								if(dir.exists()){
									FileUtils.deleteDirectory(dir);
									// On a local path, the parent folder is removed only if
									// deleting the child left it empty.
									File parentFolder = new File(dir.toURI()).getParentFile();
									if(parentFolder != null && parentFolder.list().length==0){
										FileUtils.deleteDirectory(parentFolder);
									}
								}
							}
						}else {
							 // The separator is prefixed with a backslash before being used as the
							 // regular expression for split.
							 String[] filelst = file.split("\\"+SchedulerUtil.FILE_LIST_SEPARATOR);
							 if(filelst.length > 0) {
								 String filePath = filelst[0];
								 String parentPath = null;
								 if(SmbjUtil.isValidUNCPath(filePath, true)) {
									 // Each listed file that is not a directory is opened with
									 // delete-on-close and then closed, which removes it.
									 // parentPath ends up as the folder of the last listed path.
									 for(int i=0;i<filelst.length;i++){
										 if(!SmbjUtil.isDirectory(filelst[i], null)){
											 com.hierynomus.smbj.share.File smbFile = SmbjUtil.getSmbJFile(filelst[i], "", false, false);
											 if(smbFile != null) {
												 smbFile.deleteOnClose(); 
											 	 smbFile.close();
									 	 	}
										 }
										 String path = filelst[i];
										 parentPath = path.substring(0, path.lastIndexOf("\\")); //parent folder
									 }
									 if(parentPath != null && !parentPath.isEmpty()){
									 	JSONArray fileDetails = SmbjUtil.getSmbFilesInFolder(parentPath, types);
									 	for (int i = 0; i < fileDetails.length(); i++) {
									 		JSONObject details = fileDetails.getJSONObject(i);
									 		String fileName = details.getString("Link");
								 			// Other files in that folder are removed too, if their
								 			// names start with admp-reports and their Modified
								 			// time formats before finishTime.
								 			if(fileName.startsWith("admp-reports") && sdf.format(details.get("Modified")).compareTo(finishTime) < 0){
									 				com.hierynomus.smbj.share.File smbFile = SmbjUtil.getSmbJFile(parentPath, fileName, false, false);
									 				if(smbFile != null) {
									 					smbFile.deleteOnClose();
									 	 				smbFile.close();
									 	 			}
								 			}
									 	}
									 }
								 }else{
										// delete the listed files
										File parentFilePath = null;
										for(int i=0;i<filelst.length;i++){
											File file1 = new File(filelst[i]);
											parentFilePath = new File(file1.getParent());
											if(file1.isFile()){
												 file1.delete();
											}
										}
										// delete the older report files left in the same folder
										if(parentFilePath!=null && parentFilePath.isDirectory()){
											File[] parentFolderFiles = parentFilePath.listFiles();
										
											for(int i=0;i<parentFolderFiles.length;i++){
												if(parentFolderFiles[i].isFile() && parentFolderFiles[i].getName().startsWith("admp-reports") && sdf.format(parentFolderFiles[i].lastModified()).compareTo(finishTime) < 0){
													parentFolderFiles[i].delete();
												}
											}
										}
								 }
							 }
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		/**
		 * Deletes ADSMWebhookAudit rows by START_TIME against the WEBHOOK_HISTORY retention
		 * timestamp.
		 */
		public static void cleanUpWebhookHistory() {
			try {
				Long timestamp = HistoryRetentionUtil.getRetentionTimestamp("WEBHOOK_HISTORY");
				if (timestamp != null) {
					logger.info("Going to delete webhook history which is older than: " + timestamp);
					// The raw millisecond timestamp is passed here, not the formatted string, and
					// with comparison code 6 instead of the 7 used by the string-based jobs.
					CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("ADSMWebhookAudit", "START_TIME"), timestamp, 6));
					logger.info("Successfully deleted older webhook history");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public static void clearUpMigrationGeneratedData()
		{
			logger.log(Level.INFO,"clearUpMigrationGeneratedData starts");
			try
			{
				 // Deletes ADONPremiseMigration rows selected by comparing MIGRATION_TYPE with
				 // null.
				 Criteria deleteCriteria =  new Criteria(Column.getColumn("ADONPremiseMigration", "MIGRATION_TYPE"), null, 0);
				 CommonUtil.getPersistenceNT().delete(deleteCriteria);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			logger.log(Level.INFO,"clearUpMigrationGeneratedData finished");
		}
		
		/**
		 * Drops risk-report temporary tables registered in TableDetails under four name prefixes,
		 * leaving out those named by current risk report inputs.
		 */
		public static void cleanUpRiskReportTempTables() {
			try {
				logger.log(Level.INFO,"CleanUp starts for RiskReportTempTables");
				SelectQuery query = new SelectQueryImpl(Table.getTable("TableDetails"));
				query.addSelectColumn(Column.getColumn("TableDetails", "TABLE_NAME"));
				query.addSelectColumn(Column.getColumn("TableDetails", "TABLE_ID"));
				
				Criteria criteria = new Criteria( Column.getColumn("TableDetails", "TABLE_NAME"), "ADSMHighPrivilegeMembers_", 10);
				criteria = criteria.or( new Criteria( Column.getColumn("TableDetails", "TABLE_NAME"), "ADSMRiskGroupMembersTempTable_", 10) );
				criteria = criteria.or( new Criteria( Column.getColumn("TableDetails", "TABLE_NAME"), "InheritanceEnabledObjectsTempTable_", 10) );
				criteria = criteria.or( new Criteria( Column.getColumn("TableDetails", "TABLE_NAME"), "ShadowAdminObjectsTempTable_", 10) );
				
				SelectQuery subQuery = new SelectQueryImpl(Table.getTable("AdsmRiskReportInputs"));
				subQuery.addSelectColumn(Column.getColumn("AdsmRiskReportInputs", "INPUT_VALUE"));
				// The sub-query returns the INPUT_VALUE of the four listed input properties, that
				// is, the temporary table names the risk report inputs refer to.
				subQuery.setCriteria( new Criteria(Column.getColumn("AdsmRiskReportInputs", "INPUT_PROPERTIES"), new String[] {"PRIVILEGE_MEMBER_TEMP_TABLE_NAME", "GROUP_MEMBERS_COUNT_TEMP_TABLE_NAME", "InheritanceEnabledObjectsTempTable","ShadowAdminObjectsTempTable"}, 8) );
				
				DerivedColumn derivedCol = new DerivedColumn("TABLE_NAME", subQuery);
				// TABLE_NAME is compared with the sub-query using code 9, the same code
				// cleanUpUserCreation uses to keep referenced rows.
				criteria = criteria.and( Column.getColumn("TableDetails", "TABLE_NAME"), derivedCol, 9 );
				
				query.setCriteria(criteria);
				
				DataObject dataObject = DataAccess.get(query);
				
				if( dataObject != null ) {
					
					Iterator<?> iterator = dataObject.getRows("TableDetails");
					
					while(iterator.hasNext()) {
						Row row = (Row) iterator.next();
						String tableName = (String)row.get("TABLE_NAME");
						
						// Each drop has its own try block, so one failing table does not stop the
						// remaining drops.
						try {
							DataAccess.dropTable(tableName);
						}
						catch( Exception e ) {
							e.printStackTrace();
						}
					}
				}
				
				logger.log(Level.INFO,"Successfully Cleaned RiskReportTempTables");
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		public static void cleanUpCopyGPOHistory(TaskContext taskContext) {

			long currentTime = System.currentTimeMillis();

			try {
				// The day window is worked out as in cleanUpObjectDetails, with CleanUpPeriod or
				// the default of 7 days.
				int days_count = getDefaultDays(taskContext);
				long days = (days_count * 24 * 60 * 60 * 1000L);

				long diffTime = currentTime - days;

				System.out.println(
						"Data clean up with last " + days_count + " days data from ADSMGPOCopyDetails table");

				Criteria deleteCrit = new Criteria(Column.getColumn("ADSMGPOCopyDetails", "UNIQUE_ID"), diffTime,
						7);
				CommonUtil.getPersistenceNT().delete(deleteCrit);

			} catch (Exception e) {
				System.out.println("Exception while delete the rows from ADSMGPOCopyDetails");
				e.printStackTrace();
			}

		}
		
		/**
		 * Deletes ADSMCustomScriptExecutionAudit rows whose EXECUTION_END_TIME falls before the
		 * CUSTOM_SCRIPT_AUDIT_HISTORY retention cut-off. The cut-off is passed as a formatted
		 * string, and nothing is deleted when it is null.
		 */
		public static void cleanUpCustomScriptAudit() {
			try {
				
				String timestamp = cleanUpRetentionDetails("CUSTOM_SCRIPT_AUDIT_HISTORY");

				if (timestamp != null) {

					Criteria crit = new Criteria(Column.getColumn("ADSMCustomScriptExecutionAudit", "EXECUTION_END_TIME"), timestamp, 7);
					CommonUtil.getPersistenceNT().delete(crit);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	    /**
	     * Relative folder paths used by the file clean-up jobs; they resolve against the process
	     * working directory, not server.home.
	     */
	    public static final String ARCHIVE_LOGS_PATH = "../logs/archive/";
		public static final String TEMP_PATH = "../temp/";
		public static final String BIN_HS_PATH = "../bin/";
		public static final String PATCH_PATH = "../patch/";
		public static final String AUTOMATION_IMPORTED_CSVS_PATH = "../audit-data/audit/Robo_Requesters/";
		public static final String SMB_UTIL_PATH = "../audit-data/SmbJutil/";
}
