package com.adventnet.sym.adsm.common.server.automation;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Static lookups for automation and workflow task sets. Each method catches every exception,
 * prints it and returns its default: null, false, an empty or partly filled list, or "Error".
 * Callers cannot tell a failed query from an empty result.
 */
public class AutomationUtil 
{
	public static DataObject getUpdateDOForTaskDetails(Long autoMonitorTaskSetId ,  String tablename )
	{
		DataObject updateTaskDetailsDO = null ;
		try 
		{
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSMReqMonitorTaskSet"));
			selectQuery.addJoin(new Join("ADSMReqMonitorTaskSet", "ADSMReqMonitorTask",new String[] {"REQ_MONITOR_TASKSET_ID"}, new String[] {"REQ_MONITOR_TASKSET_ID"}, 2));
			// Despite its name, tablename is used as a column of ADSMReqMonitorTaskSet. The
			// task-set id is matched against whichever column the caller names.
			selectQuery.setCriteria(new Criteria(Column.getColumn("ADSMReqMonitorTaskSet", tablename), 
					autoMonitorTaskSetId, 0));
			selectQuery.addSelectColumn(Column.getColumn(null, "*"));
             updateTaskDetailsDO = CommonUtil.getPersistence().get(selectQuery);
			
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return updateTaskDetailsDO;
	}
	
	public static DataObject getWFRequestDO( Long requestId , Criteria monitorCriteria)
	{
		DataObject wfRequestDO = null ;
		try 
		{
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSMReqMonitorTaskSet"));
			selectQuery.addSelectColumn(Column.getColumn(null, "*"));
			
			selectQuery.addJoin(new Join("ADSMReqMonitorTaskSet", "ADSMReqMonitorTask",new String[] {"REQ_MONITOR_TASKSET_ID"}, new String[] {"REQ_MONITOR_TASKSET_ID"}, 2));
			selectQuery.addJoin(new Join("ADSMReqMonitorTaskSet", "ADSMRequestsToReqMonitorMap",new String[] {"REQ_MONITOR_ID"}, new String[] {"REQ_MONITOR_ID"}, 2));
			// The task set to task and task set to request-map joins use a different join type
			// from these later joins. Tasks without actions, inputs or CVC data still appear.
			selectQuery.addJoin(new Join("ADSMReqMonitorTask", "ADSMWorkFlowActions",new String[] {"REQUEST_ACTION"}, new String[] {"WF_ACTION_ID"}, 1));
			selectQuery.addJoin(new Join("ADSMWorkFlowActions", "ADSMRequestSubCategory",new String[] {"SUB_CATEGORY"}, new String[] {"SUB_CATEGORY"}, 1));
			selectQuery.addJoin(new Join("ADSMReqMonitorTask", "ReqMonitorTaskInputDetails",new String[] {"REQ_MONITOR_TASK_ID"}, new String[] {"REQ_MONITOR_TASK_ID"}, 1));
			selectQuery.addJoin(new Join("ReqMonitorTaskInputDetails", "ReqMonitorTaskMultiInput",new String[] {"TASK_SINGLE_INPUT_ID"}, new String[] {"TASK_SINGLE_INPUT_ID"}, 1));
			selectQuery.addJoin(new Join("ADSMReqMonitorTask", "WFCVCDataSummary",new String[] {"REQ_MONITOR_TASK_ID"}, new String[] {"REQ_MONITOR_TASK_ID"}, 1));
			selectQuery.addJoin(new Join("ADSMReqMonitorTask", "RequestCVCResultGenerationMap",new String[] {"REQ_MONITOR_TASK_ID"}, new String[] {"REQ_MONITOR_TASK_ID"}, 1));
			// The caller's criteria replace any filter. A null criteria leaves the query
			// unfiltered across all joined task sets.
			selectQuery.setCriteria(monitorCriteria );
			/******************* SORTING TASKS BASED ON REQ_MONITOR_TASKSET_ID ****************************/
			selectQuery.addSortColumn(new SortColumn(Column.getColumn("ADSMReqMonitorTaskSet", "REQ_MONITOR_TASKSET_ID"), true));
			RelationalAPI.getInstance().getSelectSQL(selectQuery);
            wfRequestDO = CommonUtil.getPersistence().get(selectQuery);
			
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return wfRequestDO ;
	}

	public static boolean isAdditionalTask(DataObject dataObject)
	{
		try{
			Iterator multiIterator = dataObject.getRows("ReqMonitorTaskMultiInput");
			Row multi = null;
			while(multiIterator.hasNext()){
				multi = (Row) multiIterator.next();
				// A row with a null CLIENT_VALUE throws here, so the method returns false even if
				// a later row would match.
				if(multi.get("CLIENT_VALUE").equals("REVERT_GROUP_MEMBERSHIP_DURATION"))
					return true;
			}
		return false;
		}catch(Exception e ){
				e.printStackTrace();
			}
		return false;
	}

	public static DataObject getTimeBasedTaskSetDOForCVC(Long scheduleId)
	{
		DataObject dataObject = null ;

		try
		{
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSMReqMonitorTaskSet"));
			selectQuery.addJoin(new Join("ADSMReqMonitorTaskSet", "ADSMTimeBasedAutomation",
					new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, 2));
			// Only task sets tied to this schedule that also have a time-based automation row are
			// returned, because of the join above.
			selectQuery.setCriteria(new Criteria(Column.getColumn("ADSMReqMonitorTaskSet", "SCHEDULE_ID"), scheduleId, 0));
			selectQuery.addSelectColumn(Column.getColumn(null, "*"));
			dataObject = CommonUtil.getPersistence().get(selectQuery);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return dataObject ;
	}

	public static DataObject getAutoReqDetailsDO(Long autoRaisedId)
	{
		DataObject dataObject = null ;

		try
		{
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AutoRaisedToRequestMap"));
			selectQuery.addJoin(new Join("AutoRaisedToRequestMap", "ADSMAutoRequests",
					new String[]{"AUTO_RAISED_ID"}, new String[]{"AUTO_RAISED_ID"}, 2));
			selectQuery.addJoin(new Join("ADSMAutoRequests", "ADSMAutomation",
					new String[]{"AUTOMATION_ID"}, new String[]{"AUTOMATION_ID"}, 1));
			// Automation rows are joined with a different join type, so a request whose automation
			// row is absent still comes back.
			selectQuery.setCriteria(new Criteria(Column.getColumn("AutoRaisedToRequestMap", "AUTO_RAISED_ID"), autoRaisedId, 0));
			selectQuery.addSelectColumn(Column.getColumn(null, "*"));
			dataObject = CommonUtil.getPersistence().get(selectQuery);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return dataObject ;
	}

	public static void updateAutoRequestEntries(Long autoRaisedId, String status)
	{
		try
		{
			DataObject updateDO = CommonUtil.getPersistence().get("ADSMAutoRequests", new Criteria(Column.getColumn("ADSMAutoRequests", "AUTO_RAISED_ID"), autoRaisedId, 0));

			// An unknown id leaves the table untouched.
			if(updateDO.isEmpty())
				return;
			Row autoRequestRow = updateDO.getFirstRow("ADSMAutoRequests");
			// END_TIME is stored as milliseconds since the epoch, taken when this update runs.
			autoRequestRow.set("END_TIME", System.currentTimeMillis());
			autoRequestRow.set("STATUS_MESSAGE", status);
			updateDO.updateRow(autoRequestRow);
			// The row change above only marks the DataObject. Nothing is written until this update
			// call.
			CommonUtil.getPersistence().update(updateDO);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	/*
	 * helper method to get automation Details
	 */
	public static ArrayList getAutomationDetails(Long  schedule_id)
	{
		ArrayList ScedulerDetails = new ArrayList();
		try
		{
			Hashtable Schedulers= new Hashtable();

			// A null schedule id skips the query and returns an empty list.
			if(schedule_id !=null){
                Column col = Column.getColumn("ADSMAutomation","SCHEDULE_ID");
                Criteria crit = new Criteria(col,schedule_id,0);

		        DataObject dataObj = CommonUtil.getPersistence().get("ADSMAutomation", crit);

				 if(!dataObj.isEmpty())
			        {
			        	Iterator it = dataObj.getRows("ADSMAutomation");
				        while(it.hasNext())
				        {
				            Row r = (Row) it.next();
							// A null SCHEDULE_ID throws here. The catch then returns whatever the
							// list held before that row.
							Schedulers.put("SCHEDULE_ID", r.get("SCHEDULE_ID").toString());
							Schedulers.put("DOMAIN_NAME", r.get("DOMAIN_NAME"));
							Schedulers.put("DESCRIPTION", r.get("DESCRIPTION"));
							Schedulers.put("SCHEDULER_NAME", r.get("AUTOMATION_NAME"));
							Schedulers.put("TIME_SUMMARY", r.get("TIME_SUMMARY"));
							Schedulers.put("CUSTOM_SCHEDULER", r.get("CUSTOM_SCHEDULER"));
							// The same Hashtable is added on every pass and overwritten in place.
							// With two or more rows, every list element refers to one map holding
							// the last row's values.
							ScedulerDetails.add(Schedulers);
				        }
			        }

			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return ScedulerDetails;

	}
	/*
	 * helper method to get time summary for time based automation tasks
	 */
	public static String getTimeSummaryForTimeBasedTask(Long  scheduleId)
	{
		String timeSummary = null ;
		try
		{
			 // Only SCHEDULE_ID and TIME_SUMMARY are selected; other columns of the row are not
			 // loaded.
			 Criteria crit = new Criteria(Column.getColumn("ADSMTimeBasedAutomation","SCHEDULE_ID"),scheduleId,0);
			
			 SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMTimeBasedAutomation"));
			 query.setCriteria(crit);
			 query.addSelectColumn(Column.getColumn("ADSMTimeBasedAutomation","SCHEDULE_ID"));
			 query.addSelectColumn(Column.getColumn("ADSMTimeBasedAutomation","TIME_SUMMARY"));
			 DataObject dataObject = CommonUtil.getPersistence().get(query);
			 if(!dataObject.isEmpty())
			 {
				// Several rows for one schedule are possible only in data; the first row's summary
				// wins.
				Row row = dataObject.getFirstRow("ADSMTimeBasedAutomation");
				timeSummary = (String) row.get("TIME_SUMMARY");
			 }

		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return timeSummary;
	}

	public static String getTimeSummaryForTimeBasedTaskForCVC(Long  scheduleId)
	{
		String timeSummary = null ;
		try
		{
			DataObject dataObject = getTimeBasedTaskSetDOForCVC(scheduleId);
			// If the query failed, dataObject is null and this check throws. The catch then
			// returns null.
			if(!dataObject.isEmpty())
			{
				Criteria crit = new Criteria(Column.getColumn("ADSMTimeBasedAutomation","SCHEDULE_ID"),scheduleId,0);
				// The DataObject also holds ADSMReqMonitorTaskSet rows, so the time-based row is
				// picked by SCHEDULE_ID rather than taken as first.
				Row row = dataObject.getRow("ADSMTimeBasedAutomation",crit);
				if(row != null)
				{
					timeSummary = (String) row.get("TIME_SUMMARY");	
				}
			}			
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return timeSummary ;
	}

	public static Long getUserCreationId(Long reqMonitorTaskId)
	{
		Long userCreationId = null ;
		try
		{
			Criteria crit = new Criteria(Column.getColumn("ReqMonitorTaskCSVImportResult","REQ_MONITOR_TASK_ID"),reqMonitorTaskId,0);
			DataObject dataObject = CommonUtil.getPersistence().get("ReqMonitorTaskCSVImportResult", crit);
			if(!dataObject.isEmpty())
			{
				// Only one row is read. With several import results for the task, the others are
				// ignored.
				Row row = dataObject.getRow("ReqMonitorTaskCSVImportResult");							
				userCreationId = (Long) row.get("USER_CREATION_ID");
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

		return userCreationId ;
	}

	/*
	 * Method to get the ReqMonitorTaskId's which are related to a time based AutoRaised request
	 */
	public static ArrayList<Long> getTimeBasedReqMonitorTaskIdList(Long autoRaisedId)
	{
		ArrayList<Long> reqMonitorTaskIdList = new ArrayList<Long>();
		try
		{
			 Criteria criteria = new Criteria(Column.getColumn("ADSMAutoRequests","AUTO_RAISED_ID"), autoRaisedId, 0);
             // Only task sets whose EXECUTION_STATUS compares against TASKSET_SCHEDULER_COMMITED
             // with this operator are kept. The auto-raised id alone is not enough.
             criteria = criteria.and(new Criteria(Column.getColumn("ADSMReqMonitorTaskSet","EXECUTION_STATUS"), WorkFlowUtil.TASKSET_SCHEDULER_COMMITED,1));

	          SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMAutoRequests"));
	          query.addJoin(new Join("ADSMAutoRequests", "AutoRaisedToReqMonitorMap", new String[]{"AUTO_RAISED_ID"}, new String[]{"AUTO_RAISED_ID"}, 2));
	          query.addJoin(new Join("AutoRaisedToReqMonitorMap", "ADSMReqMonitorTaskSet", new String[]{"REQ_MONITOR_ID"}, new String[]{"REQ_MONITOR_ID"}, 2));
	          query.addJoin(new Join("ADSMReqMonitorTaskSet", "ADSMReqMonitorTask", new String[]{"REQ_MONITOR_TASKSET_ID"}, new String[]{"REQ_MONITOR_TASKSET_ID"}, 2));
	          query.addSelectColumn(Column.getColumn(null, "*"));
	          query.setCriteria(criteria);
			  DataObject dataObj = CommonUtil.getPersistence().get(query);
			  if(!dataObj.isEmpty())
			  {
                // Ids come from the joined ADSMReqMonitorTask rows. Task sets with no tasks are
                // dropped by the joins and add nothing.
                Iterator iter = dataObj.getRows("ADSMReqMonitorTask");
                while(iter.hasNext())
                {
                  Row row = (Row) iter.next();
                  reqMonitorTaskIdList.add((Long) row.get("REQ_MONITOR_TASK_ID"));
                }
			  }
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return reqMonitorTaskIdList;
	}
	/**
	 * Get layout IDs used by the tasks of WF Requests that are neither closed nor cancelled
	 */
	public static ArrayList getWFReqLayoutIds()
	{
		ArrayList list = new ArrayList();
		try
		{
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSMRequests"));
			selectQuery.addSelectColumn(Column.getColumn(null, "*"));
			selectQuery.addJoin(new Join("ADSMRequests", "ADSMRequestsToReqMonitorMap",new String[] {"REQUEST_ID"}, new String[] {"REQUEST_ID"}, 2));
			selectQuery.addJoin(new Join("ADSMRequestsToReqMonitorMap", "ADSMReqMonitorTaskSet",new String[] {"REQ_MONITOR_ID"}, new String[] {"REQ_MONITOR_ID"}, 2));
			selectQuery.addJoin(new Join("ADSMReqMonitorTaskSet", "ADSMReqMonitorTask",new String[] {"REQ_MONITOR_TASKSET_ID"}, new String[] {"REQ_MONITOR_TASKSET_ID"}, 2));
			selectQuery.addJoin(new Join("ADSMReqMonitorTask", "ReqMonitorTaskInputToADSMBoard",new String[] {"REQ_MONITOR_TASK_ID"}, new String[] {"REQ_MONITOR_TASK_ID"}, 1));
			// Only requests whose STATUS is tested against the closed and cancelled constants are
			// kept. Their board inputs supply the layout ids.
			Criteria c = new Criteria(Column.getColumn("ADSMRequests", "STATUS"),new int[]{WorkFlowUtil.WORKFLOW_REQUEST_STAUS_CLOSED,WorkFlowUtil.WORKFLOW_REQUEST_STAUS_CANCELLED}, 9);
			selectQuery.setCriteria(c);
			DataObject dataObj = CommonUtil.getPersistence().get(selectQuery);
			if(!dataObj.isEmpty())
			{
				// The board table is joined with a different join type than the others, so
				// requests without board input still match. They contribute no rows here.
				Iterator it = dataObj.getRows("ReqMonitorTaskInputToADSMBoard");
				while(it.hasNext())
				{
					Row r = (Row) it.next();
					// VALUE must be a numeric string. A null or non-numeric value stops the loop,
					// and the list is returned with only the ids parsed before it.
					list.add(Long.parseLong((String)r.get("VALUE")));			
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return list;
	}
	/**
	 * Get Automation Layout IDs stored as template inputs of automation request actions
	 */
	public static ArrayList getAutomationLayoutIds()
	{
		ArrayList list = new ArrayList();
		try
		{
			String variableName = "template";
			Criteria c = new Criteria(Column.getColumn("AutoReqActionInputDetails", "VARIABLE_NAME"), variableName, 0);		
			DataObject dataObj = CommonUtil.getPersistence().get("AutoReqActionInputDetails", c);
			if(!dataObj.isEmpty())
			{			
				Iterator it = dataObj.getRows("AutoReqActionInputDetails");
				while(it.hasNext())
				{
					Row r = (Row) it.next();
					// VALUE must be a numeric string here as well. Parsing stops at the first bad
					// value and keeps the ids already added.
					list.add(Long.parseLong((String)r.get("VALUE")));
				}
			} 		
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return list;
	}
	/**
	 * Get Automation Policy Layout IDs stored as template task inputs, skipping empty values
	 */
	public static ArrayList getAutomationPolicyLayoutIds()
	{
		ArrayList list = new ArrayList();
		try
		{
			String variableName = "template";
			Criteria c = new Criteria(Column.getColumn("ADSMTaskInputDetails", "VARIABLE_NAME"), variableName, 0);		
			DataObject dataObj = CommonUtil.getPersistence().get("ADSMTaskInputDetails", c);
			if(!dataObj.isEmpty())
			{			
				Iterator it = dataObj.getRows("ADSMTaskInputDetails");
				while(it.hasNext())
				{
					Row r = (Row) it.next();
					// A null VALUE is turned into "" so the empty check below skips it rather than
					// failing the parse. A non-numeric value still ends the loop early.
					String value = (String)(r.get("VALUE")!=null?r.get("VALUE"):"");
					if(value!=null && !value.isEmpty())
					{
						list.add(Long.parseLong(value));
					}
				}
			} 		
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return list;
	}
	
	/**
	 * Get error message for a particular error code of a simple action.
	 * Stored messages are resource keys, several of them separated by ';'.
	 */
	private static String getErrorMessageForSimpleErrorCode(int errorCode, AdventNetResourceBundle rb)
	{
		StringBuffer errorMessage = new StringBuffer();
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("AutomationErrorCodes"));
			query.addSelectColumn(Column.getColumn(null, "*"));
			Criteria criteria = new Criteria(Column.getColumn("AutomationErrorCodes", "ERROR_CODE"), errorCode, 0);
			query.setCriteria(criteria);
			DataObject dataObject = DataAccess.get(query);										
			// No row for this code and an empty stored message both yield the plain text "Error".
			if(dataObject.isEmpty())
			{
				errorMessage.append("Error");		
			}
			else
			{
				Row r = dataObject.getFirstRow("AutomationErrorCodes");
				String message = (String) r.get("ERROR_MESSAGE");
				if(message == null || message.isEmpty())
				{
					   errorMessage.append("Error");
				}
				else
				{
					if(message.contains(";"))
					{
						// split drops trailing empty pieces, so "a;b;" looks up only "a" and "b".
						// Looked-up texts are appended with no separator between them.
						String[] subMessages = message.split(";");
						for (String subMessage : subMessages) 
						{
							errorMessage.append(rb.getString(subMessage));
						}
					}
					else
					{
						errorMessage.append(rb.getString(message));
					}
				}
			}				
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// Any failure, including a missing resource key, returns "Error" and discards text
			// built so far.
			return "Error";
		}
		return errorMessage.toString();		
	}
}
