/*
 * Commits workflow requests and reads back per-object results and user-creation context for them.
 * commit loads each configured listener class by reflection, waits for it to finish and folds its
 * status into one string. commitRequest then maps that string to a request status (open when it
 * contains "error", else closed) and to a message resource key. updateCommitResult appends to the
 * stored per-object message, and the GUID readers join a result table to a details table, keying
 * each row's values by attribute id. The creation-detail readers resolve domain, container and
 * template through getObjectCreationIdDetails.
 */
package com.adventnet.sym.adsm.common.server.workflow;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcLayout;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutConstants;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigningrules.WFRuleConstants;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WorkFlowCommit 
{

	/**
	 * Shared "WFLogger" logger, set once in the static block, used for the info traces below.
	 */
	private static Logger out;

	static
	{
		out = Logger.getLogger("WFLogger");
	}

	public static String commitRequest(Long requestId, Long loginId, String comment, String detailStatus)
	{
		// Takes the full modifyRequestWorkflow path, since isEnoughToUpdateWFStatus is false.
		return commitRequest(requestId, loginId, comment, detailStatus, false, new Hashtable());
	}
	/**
	 * Returns a resource key rather than display text: success, success with object errors, or
	 * exception.
	 */
	public static String commitRequest(Long requestId, Long loginId, String comment, String detailStatus, boolean isEnoughToUpdateWFStatus, Hashtable taskDetails)
	{
		String message = "admp.workflow.viewrequest.statmsg.executed_success";
		Integer statusId = WFRuleConstants.WORKFLOW_REQUEST_STAUS_CLOSED;
		Boolean isError = Boolean.FALSE;
		try 
		{
			Integer wFStatusId = WFRuleConstants.WORKFLOW_STATUS_COMMITED;
			// The test is a case-insensitive substring match, so "Completed with Errors" keeps the
			// request OPEN. A null detailStatus throws here, and the catch turns that into the
			// exception key.
			if(detailStatus.toLowerCase().contains("error"))
			{
				statusId= WFRuleConstants.WORKFLOW_REQUEST_STAUS_OPEN;
				isError = true;
			}
			boolean isSucess = true;
			// The status-only path passes just statusId; the other path also records the login,
			// the comment and the COMMITED workflow status.
			if(isEnoughToUpdateWFStatus)
			{
				isSucess = WorkFlow.updateWFStatus(requestId,statusId);
			}
			else
			{
				isSucess = WorkFlow.modifyRequestWorkflow(requestId, loginId, comment, wFStatusId,statusId);
			}
			
			// A failed update returns the exception key; a successful update with an error detail
			// returns the success-with-errors key.
			if(!isSucess)
			{
				message = "admp.workflow.viewrequest.statmsg.exception_occurred";
			}
			if(isSucess && isError )
			{
				message = "admp.workflow.viewrequest.statmsg.execute_success_but_some_object_error";
			}

			// The logged workflow status id is COMMITED on both paths, although updateWFStatus is
			// never given it.
			out.log(Level.INFO," Request Id :"+requestId + " changed to workflowstatus id to "+wFStatusId+" status id "+statusId);
			

		}
		catch(Exception e)
		{
			// Any exception, including one from the workflow update calls, yields the exception
			// key instead of propagating.
			e.printStackTrace();
			message = "admp.workflow.viewrequest.statmsg.exception_occurred";
		}
		return message; 
	}

	/**
	 * Runs every configured commit listener for the request in order, then commits the request
	 * with the first error status reported, else the last listener's status; returns "" if
	 * anything throws.
	 */
	public static String commit(Long loginId, Long requestId, String comment,AdventNetResourceBundle rb)
	{
		String message="";
		try
		{
			String requestCommitStatus = "success";

			// One map per configured action, each naming a CommitListener implementation in
			// CLASS_NAME. Listeners run one after another in list order, and each class needs a
			// public no-argument constructor for newInstance.
			ArrayList<HashMap> requestActionDetailsList = TaskInputsUtil.getRequestActionDetails(requestId);
			CommitListener commitListener = null;
			for(HashMap requestActionDetails : requestActionDetailsList)
			{

				String listenerClassName = (String)requestActionDetails.get("CLASS_NAME");
				Class listnerClass = Class.forName(listenerClassName);
				commitListener= (CommitListener) listnerClass.newInstance();
				commitListener.commitRequest(requestId, loginId, requestActionDetails, rb);
				// Blocks this thread, polling every 100 ms, until the listener reports completion.
				while(!commitListener.isCompleted()){
					Thread.sleep(100);
				}
				// Once a listener reports an error that status is kept; otherwise the latest
				// listener's result reaches commitRequest; with no actions it stays "success".
				String listenerStatus = rb.getString(commitListener.getCommitStatus());
				if(requestCommitStatus == null || !requestCommitStatus.toLowerCase().contains("error"))
				{
					requestCommitStatus = listenerStatus;
				}
			} 
			// Reached only if every listener ran without throwing. Otherwise message stays "" and
			// the request is not committed.
			message = commitRequest(requestId,loginId, comment,requestCommitStatus); 
		}

		catch(Exception e)
		{
			e.printStackTrace();
		}
		return message;
	}

	// Update errorstatus and message to the workflow result table for the guid
	public static void updateCommitResult(Long requestId, String guid, String message, Boolean errorOccured)
	{
		try 
		{
			Column col = Column.getColumn("ADSMWorkFlowResult","REQUEST_ID");
			// Matches the single result row by both request id and object GUID.
			Criteria crit = new Criteria(col, requestId, 0);
			crit = crit.and(new Criteria(Column.getColumn("ADSMWorkFlowResult","OBJECT_GUID"),guid,0));
			DataObject dataObj = CommonUtil.getPersistence().get("ADSMWorkFlowResult", crit);
			// With no matching row nothing is written and nothing is logged.
			if(!dataObj.isEmpty())
			{
				Row r = dataObj.getFirstRow("ADSMWorkFlowResult");
				String msg = (String) r.get("MESSAGE");
				// A stored null or the literal text "null" counts as no message. Otherwise the new
				// text is appended with no separator: "A" then "B" gives "AB".
				if(msg!=null && !"null".equalsIgnoreCase(msg) )
				{
					msg= msg + message;
				}
				else 
				{
					msg = message;
				}
				r.set("MESSAGE",msg);

				// Only true sets RESULT_STATUS to 0; false leaves the stored status as it was. A
				// null Boolean throws on unboxing, which the DataAccessException handler does not
				// catch.
				if(errorOccured)
				{
					r.set("RESULT_STATUS",0);

				}
				dataObj.updateRow(r);
				CommonUtil.getPersistence().update(dataObj);
				out.log(Level.INFO,"Updated the workflow result table for guid "+guid+" and message is "+msg);

			}
		}
		catch (DataAccessException e)
		{
			e.printStackTrace();
		}
	}
/**
 * 
 * @param columnList (ColumnId and corresponding column name) (Ex:Domain, UPN, password)
 * @param detailsTableName (From which table need to the details)
 * @return List of HashMap for the list of objects
 */
public static ArrayList getReqMonitorTaskGUIDResult(Long reqMonitorTaskID, Long requestId,ArrayList<HashMap> columnList, String detailsTableName )
{
	
	ArrayList result = new ArrayList(); 	
	Connection connection  = null;
	DataSet dataSet = null;
	try
	{
		// Picks the details-table column that holds the object identity: OBJECT_ID for O365Users,
		// GROUP_ID for O365Groups, OBJECT_GUID otherwise. The join below matches
		// ReqMonitorTaskResultDetails.OBJECT_GUID to this column.
		String key = null;
		if(detailsTableName.equalsIgnoreCase("O365Users")) {
			key = "OBJECT_ID";
		}else if(detailsTableName.equalsIgnoreCase("O365Groups")) {
			key = "GROUP_ID";
		}else {
			key = "OBJECT_GUID";
		}
		//for getting the ObjectGUID from the ReqMonitorTaskResultDetails also, this key is used.
		SelectQuery query = new SelectQueryImpl(Table.getTable("ReqMonitorTaskResultDetails"));
		query.addSelectColumn(Column.getColumn("ReqMonitorTaskResultDetails","*"));// For getting the objectGUID/id/Group id column
		query.addSelectColumn(Column.getColumn(detailsTableName,key));
		for(HashMap column :columnList)
		{
			String columnName = (String) column.get("ATTRIB_COLUMN_NAME");
			// MESSAGE is skipped, so a later read of "MESSAGE" finds the result table's column,
			// which the "*" selection brings in.
			if(!columnName.equalsIgnoreCase("MESSAGE")) //instead of message column, we add special column MESSAGE
			query.addSelectColumn(Column.getColumn(detailsTableName,columnName));
		}


		query.addJoin(new Join("ReqMonitorTaskResultDetails", detailsTableName, new String[] {"OBJECT_GUID"}, new String[] {key}, 2));
		Criteria criteria =new Criteria(Column.getColumn("ReqMonitorTaskResultDetails","REQ_MONITOR_TASK_ID"), reqMonitorTaskID, 0);
		query.setCriteria(criteria);

		RelationalAPI relAPI = RelationalAPI.getInstance();
		connection = relAPI.getConnection();
		dataSet = relAPI.executeQuery(query,connection);

		// Each row becomes a map from the Integer ATTRIB_ID to the value's string form. Null
		// values are left out of the map.
		while(dataSet.next())
		{
			HashMap resultMap = new HashMap();
			for(int i=0; columnList !=null && i< columnList.size() ; i++)
			{
				HashMap attibuteMap = columnList.get(i);
				String columnName = (String) attibuteMap.get("ATTRIB_COLUMN_NAME");
				Integer attributeIdd = (Integer) attibuteMap.get("ATTRIB_ID");
				
				// Whichever identity column is listed, its value is stored under "OBJECT_GUID", so
				// callers find the id under one name for every table.
				if(columnName.equals("OBJECT_GUID") || columnName.equals("OBJECT_ID") || columnName.equals("GROUP_ID")){
					resultMap.put("OBJECT_GUID", (String) dataSet.getValue(columnName));
				}
			
				if(dataSet.getValue(columnName)!=null)
				{
					Object obj = dataSet.getValue(columnName);
					resultMap.put(attributeIdd, obj.toString()) ;
				}


			}

			result.add(resultMap);
		}
	}
	catch(Exception e)
	{
		e.printStackTrace();
	}
	finally
	{
		// Runs on success and failure alike. After a failure, the rows collected so far are still
		// returned.
		DBUtil.closeDataSetAndConnection(dataSet, connection);
	}

	return result;
}

/**
 * Reads the first CSV-import result row for the task. It passes the task id on, so a template
 * deleted since then can be found again from the task inputs. Returns an empty map when no row
 * exists.
 */
public static HashMap getReqTaskUserCreationDetails(Long reqMonitorTaskId){
	HashMap resultMap = new HashMap();
	String resultTableName="ReqMonitorTaskCSVImportResult";
	Long objectCreationId;
	try{
		Criteria criteria = new Criteria(Column.getColumn(resultTableName,"REQ_MONITOR_TASK_ID"),reqMonitorTaskId, 0);
		
		DataObject dataObj=  CommonUtil.getPersistence().get(resultTableName,criteria) ;
		if(!dataObj.isEmpty()){
			Row r =dataObj.getFirstRow(resultTableName);
			objectCreationId = (Long) r.get("USER_CREATION_ID");
			resultMap = getObjectCreationIdDetails(objectCreationId,reqMonitorTaskId);
		}
	
	}catch(Exception e){
		e.printStackTrace();
	}
	return resultMap;
	}
/**
 * Returns only the raw USER_CREATION_ID, without resolving domain, container or template.
 */
public static HashMap getUserCreationDetails(Long reqMonitorTaskId)
{
	HashMap resultMap = new HashMap();
	String resultTableName="ReqMonitorTaskCSVImportResult";
	try{
		Criteria criteria = new Criteria(Column.getColumn(resultTableName,"REQ_MONITOR_TASK_ID"),reqMonitorTaskId, 0);
		DataObject dataObject=  CommonUtil.getPersistence().get(resultTableName,criteria) ;
		if(!dataObject.isEmpty()){
			Row row = dataObject.getFirstRow(resultTableName);
			resultMap.put("USER_CREATION_ID",row.get("USER_CREATION_ID"));
		}
	}catch(Exception e){
		e.printStackTrace();
	}
	return resultMap;
}


public static HashMap getObjectCreationIdDetails(Long objectCreationId,Long reqMonitorTaskId){
	HashMap resultMap= new HashMap();
	try{
		Properties properties = FcLayoutViewHandler.getObjectCreationIdDetails(objectCreationId); 
		Long layoutId = (Long) properties.get("LAYOUT_ID");
		
		String templateName = "";
		//LayoutId =-1 means template is deleted.
		if( ((Long) properties.get("LAYOUT_ID")) ==-1 && reqMonitorTaskId !=null)
		{
			layoutId= getLayoutId(reqMonitorTaskId);
			
		}else{
			templateName= FcLayoutViewHandler.getLayoutName(layoutId,null);
		}
		
		String domainName = properties.get("DOMAIN_NAME")==null? "" : (String) properties.get("DOMAIN_NAME") ;
		String containerName = properties.get("CONTAINER_NAME")==null? "" :(String)properties.get("CONTAINER_NAME");
		// When the layout row is missing (the template was deleted, or getLayoutId found none),
		// the early return keeps the stored container, even an empty one.
		Criteria criteria = new Criteria(Column.getColumn("FcLayout","LAYOUT_ID"), layoutId, 0);
		DataObject dataObj = CommonUtil.getPersistence().get("FcLayout",criteria);

		if(dataObj.isEmpty()){
			out.log(Level.INFO,"Template with Layout Id :: "+layoutId+" is Deleted");
			resultMap.put("USER_CREATION_ID",objectCreationId);
			resultMap.put("DOMAIN_NAME", domainName);
			resultMap.put("CONTAINER_NAME", containerName);
			resultMap.put("TEMPLATE_NAME",  "");
			resultMap.put("LAYOUT_ID", layoutId);
			return resultMap;
		}

		Boolean isADSelected = false;
		FcLayout fcLayout = new FcLayout(layoutId,ResourceBundleMgr.getInstance().getBundle());
		// The AD flag is used only to pick the fallback container below.
		for(int i=0; i < fcLayout.getSelectedIamAppsJsonArray().length() ; i++)
		{
			if(fcLayout.getSelectedIamAppsJsonArray().getInt(i) == FcLayoutConstants.ACTIVE_DIRECTORY_APPID )
			{
				isADSelected =true;
				break;
			}
		}

		// A missing container, stored as "", is looked up from the template or the AD default.
		if(containerName.equals("") && layoutId.longValue() !=-1)//object creation id does not have container in it.
		{
			//get th default container from template
			 containerName = FcLayoutUtil.getContainerFieldValue(layoutId, domainName,ResourceBundleMgr.getInstance().getBundle());

			// If neither the object creation record nor the template gives a container and AD is
			// selected, the container becomes "CN=Users," followed by the domain's default naming
			// context. If AD is not selected, a null container becomes "".
			if((containerName ==null || containerName.equals("")) && isADSelected)
			{
				//if ad is selected  and container is null then put 'CN=User' container
				containerName ="CN=Users,"+DomainUtil.getDefaultNamingContext(domainName);
			}else if(containerName ==null){
				containerName="";
			}
		}

		
		// TEMPLATE_NAME is "" whenever the layout was recovered from the task inputs.
		resultMap.put("USER_CREATION_ID",objectCreationId);
		resultMap.put("DOMAIN_NAME", domainName);
		resultMap.put("CONTAINER_NAME", containerName);
		resultMap.put("TEMPLATE_NAME", templateName);
		resultMap.put("LAYOUT_ID", layoutId);

	}catch(Exception e){
		e.printStackTrace();
	}
	return resultMap;
}

	/**
	 *
	 * @param columnList (ColumnId and corresponding column name) (Ex:Domain, UPN, password)
	 * @param detailsTableName (From which table need to the details)
	 * @return List of HashMap for the list of objects
	 */
	public static ArrayList getRequestGUIDResult(Long requestId,ArrayList<HashMap> columnList, String detailsTableName )
	{

		// Same row mapping as the task variant, but it reads ADSMWorkFlowResult by REQUEST_ID and
		// always joins on OBJECT_GUID.
		ArrayList result = new ArrayList();
		String resultTableName = "ADSMWorkFlowResult";
		Connection connection  = null;
		DataSet dataSet = null;
		try
		{

			SelectQuery query = new SelectQueryImpl(Table.getTable(resultTableName));
			query.addSelectColumn(Column.getColumn(resultTableName,"*"));// For getting the objectGUID column
			query.addSelectColumn(Column.getColumn(detailsTableName,"OBJECT_GUID"));
			for(HashMap column :columnList)
			{
				String columnName = (String) column.get("ATTRIB_COLUMN_NAME");
				if(!columnName.equalsIgnoreCase("MESSAGE")) //instead of message column, we add special column MESSAGE
				query.addSelectColumn(Column.getColumn(detailsTableName,columnName));
			}


			query.addJoin(new Join(resultTableName, detailsTableName, new String[] {"OBJECT_GUID"}, new String[] {"OBJECT_GUID"}, 2));
			Criteria criteria =new Criteria(Column.getColumn(resultTableName,"REQUEST_ID"), requestId, 0);
			query.setCriteria(criteria);

			RelationalAPI relAPI = RelationalAPI.getInstance();
			connection = relAPI.getConnection();
			dataSet = relAPI.executeQuery(query,connection);
			while(dataSet.next())
			{
				HashMap resultMap = new HashMap();
				for(int i=0; columnList !=null && i< columnList.size() ; i++)
				{
					HashMap attibuteMap = columnList.get(i);
					String columnName = (String) attibuteMap.get("ATTRIB_COLUMN_NAME");
					Integer attributeIdd = (Integer) attibuteMap.get("ATTRIB_ID");
					// Only a column literally named OBJECT_GUID is copied under its own name here,
					// along with its attribute id.
					if(columnName.equals("OBJECT_GUID")){
						resultMap.put(columnName, (String) dataSet.getValue(columnName));
				    }
					if(dataSet.getValue(columnName)!=null)
					{
						Object obj = dataSet.getValue(columnName);
						resultMap.put(attributeIdd, obj.toString()) ;
					}


				}

				result.add(resultMap);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}

		return result;
	}

	//get the user creation id and domain,container detail from the workflow user creation table for a request
	public static HashMap getRequestUserCreationDetails(Long requestId){
		HashMap resultMap = new HashMap();
		String resultTableName="ADSMWorkFlowUserCreation";
		Long objectCreationId;
		try{
			Criteria criteria = new Criteria(Column.getColumn(resultTableName,"REQUEST_ID"),requestId, 0);
			DataObject dataObj=  CommonUtil.getPersistence().get(resultTableName,criteria) ;
			if(!dataObj.isEmpty()){
				Row r =dataObj.getFirstRow(resultTableName);
				objectCreationId = (Long) r.get("USER_CREATION_ID");
				// Passing null means a deleted template (layout -1) is not recovered. The -1 goes
				// straight to getLayoutName and the FcLayout lookup.
				resultMap = getObjectCreationIdDetails(objectCreationId,null);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return resultMap;
	}

	/**
	 * Scans the task's input variables for "template" and parses its VALUE as the layout id; the
	 * last match wins. Returns -1 when none is found. A failure, such as a non-numeric value,
	 * returns whatever was set before it.
	 */
	public static Long getLayoutId(Long reqMonitorTaskId){
		String resultTableName="ReqMonitorTaskInputDetails";
		Long templateId = -1L;
		try{
			SelectQuery sq= new SelectQueryImpl(Table.getTable(resultTableName));
			Criteria criteria = new Criteria(Column.getColumn(resultTableName,"REQ_MONITOR_TASK_ID"),reqMonitorTaskId, 0);
			sq.setCriteria(criteria);
			sq.addSelectColumn(Column.getColumn(resultTableName,"*"));
			DataObject dataObject = CommonUtil.getPersistence().get(sq);
			Iterator i= dataObject.getRows(resultTableName);

			while(i.hasNext()){
				Row row = (Row)i.next();
				String variable = (String) row.get("VARIABLE_NAME");
				if(variable.equals("template"))
					templateId = Long.parseLong((String) row.get("VALUE"));
			}

		}catch (Exception e){
			e.printStackTrace();
		}
		return templateId;
	}

	/**
	 * Unlike the readers above, this has no catch, so errors propagate. The raw LAYOUT_ID is
	 * returned, which may be -1.
	 */
	public static Long getLayoutIdForUserCreationId(Long userCreationId) {
		Properties properties = FcLayoutViewHandler.getObjectCreationIdDetails(userCreationId);
		Long layoutId = (Long) properties.get("LAYOUT_ID");
		return layoutId;

	}
}
