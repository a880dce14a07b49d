/*
 * Represents one action of a workflow request and carries it from stored rows to display,
 * execution and result views. It is filled either by initAdmpTask(Row, DataObject, rb), which
 * reads a request-monitor task and its inputs from a preloaded DataObject, or by
 * initAdmpTask(Long), which queries the request directly and clears isReqMonitorFlow. The loaded
 * requestActionId drives nearly every later branch, so one of these initialisers must run before
 * other methods; with requestActionId still null, calls such as equals or compareTo throw. The
 * inputs gathered in inputList feed serializeToJsonObject, setActionInputValue and executeWfTask.
 * Result rows and counts are then routed by the isACCTaskResultFlow, isCVCRequest and
 * isReqMonitorFlow flags to WorkFlow or WorkFlowUtil queries, and counts are cached in fields once
 * computed.
 */
package com.adventnet.sym.adsm.common.server.workflow;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.acc.ACCConstants;
import com.adventnet.sym.adsm.common.server.automation.AutomationSingleNotify;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.automation.hcm.ADMPExternalDSCache;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUpdateHandler;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.PasswordUtil;
import com.adventnet.sym.adsm.common.server.util.ReportAttributesUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroHandler;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigningrules.WFRuleConstants;
import com.adventnet.sym.adsm.common.server.workflow.businessworkflow.BusinessWorkflowRule;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import com.calvodex.ads.fw.incident.imworkflow.IMDataTemplate;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * WFTask.java
 *
 *  Represent the tasks created from workflow. Workflow requests are splitted to multiple tasks based on the number of actions available.
 */
public class WFTask {

	/**
	 * Action id of the task, null until an initialiser runs. Most methods compare it against
	 * WorkFlowUtil constants, so they throw NullPointerException on an uninitialised task.
	 */
	Long requestActionId = null;
	/**
	 * Task id used as the key for input, CVC and result lookups. The request-id initialiser
	 * overwrites it with the RADetails_ID column, so in that flow it holds an action-detail id
	 * rather than a monitor task id.
	 */
	Long reqMonitorTaskId = new Long(1);
	Long reqMonitorTaskSetId = new Long(1);
	/**
	 * Passed to the listener as SCHEDULE_ID by getTaskInputDetailsMap; setAndCheckIsScheduleTask
	 * does not store into it, so it changes only through setScheduleId.
	 */
	Long scheduleId = new Long(0);
	
	String reqActionName = "";
	/**
	 * HTML fragment built by setActionInputValue, where most user-supplied values pass through
	 * EscapeUtil.htmlEscape; the display value below gets the same data in plainer form, often
	 * unescaped and joined with <br/> markers.
	 */
	String reqActionInputValue = "";
	String reqActionInputDisplayValue = "";
	/**
	 * Cache for the object count: null means not yet computed, and serializeToJsonObject then
	 * calls getReqActionResultCount, which stores its result here as a side effect.
	 */
	Long reqActionResultCount = null;
	String subCategoryName = "";
	String listenerClassName = "";
	Long actionId = null;
	/**
	 * Set only by the row-based initialiser, when a WFCVCDataSummary row exists for the task; it
	 * then routes counts and result rows to the CVC queries.
	 */
	Boolean isCVCRequest = false;
	/**
	 * Tri-state cache: null until hasFailedTasks() runs, after which it holds that method's answer
	 * so serializeToJsonObject does not query again.
	 */
	Boolean hasFailedTasks;
	Long reqCVCDataId = null;
	/**
	 * Filled only in the CVC branch of the row-based initialiser; the rendering methods fetch
	 * fresh lists into local variables of the same name instead of reading this field.
	 */
	ArrayList<Properties> additionalExeActions = null;
	/**
	 * Copied out of the listener's input map after executeWfTask, when the listener left a
	 * groupUserMap entry there.
	 */
	HashMap<String,ArrayList<String>> groupUserMap = null;
	
	/**
	 * Resource bundle kept from the row-based initialiser; the request-id initialiser does not set
	 * it, so methods that read this field (CVC lookups, JSON input rendering) see whatever was
	 * stored earlier.
	 */
	AdventNetResourceBundle rb = null;
	
	Integer reportSubcategory = null;
	Integer reportCategory = null;
	
	String timeSummary;
	String startTime="";
	String finishTime="";
	
	/**
	 * True for tasks loaded from request-monitor rows; initAdmpTask(Long) clears it, which
	 * switches counts, result rows, columns and creation details to the per-request queries.
	 */
	private boolean isReqMonitorFlow = true;
	/**
	 * Set from ACCConstants.ACC_RESULT_FLOW_ACTION_IDS; when true, result rows and exports go
	 * through the ACC-specific WorkFlow queries ahead of the CVC and monitor paths.
	 */
	private boolean isACCTaskResultFlow = false;
	
	private boolean allowToModReqData = false;
	
	/**
	 * Becomes true when the stored RESULT_STATUS is non-empty or after executeWfTask returns from
	 * a completed listener; it gates failure checks, removal, successive runs and report-id
	 * remapping.
	 */
	protected boolean isExecuted = false;
	
	/**
	 * Defaults to 1 until an initialiser, setRequestId or a CVC summary row supplies the real
	 * request id.
	 */
	private Long requestId = new Long(1);
	/**
	 * Starts as the enable/disable user report id and is replaced by setReportId once the action
	 * id is known.
	 */
	private Integer reportId = ReportsUtil.ENABLE_DISABLE_USER_MGMT_REPORT_ID;
	
	/**
	 * Upper bound on result columns picked by getUserDetailsResultAttribList; both of its
	 * pick-and-fill loops stop once the list holds this many names.
	 */
	public static final Integer VIEW_COLUMNS_COUNT = 4;
	
	ArrayList<AdmpInput> inputList = new ArrayList<AdmpInput>();
	/**
	 * With the value 1, three selected licences render in the HTML as the first licence plus "
	 * ...", while the display text lists all three.
	 */
	int LICENSELIST_TRIM_SIZE = 1;	//To show how many licenses should be shown in confirmation page before it get trimmed
	Properties additionalExecutionActions = new Properties();
	/**
	 * Number of group names shown in the HTML summary before " ..." is appended; with 4, six
	 * groups show the first four (as StrUtil.getStringFromList renders them) and then " ...".
	 */
	int OBJECTLIST_TRIM_SIZE = 4;
	
	/**
	 * Set by executeWfTask when the listener's input map contains hasDelayedTask; delayTaskProps
	 * then carries the listener's delayTaskProps entry.
	 */
	private Boolean isDelayedTask = false;
	private Boolean isScheduleTask = false;
	private Properties delayTaskProps = null;
	
	/**
	 * Compared with AutomationConstants.REQUEST_ACCESS_CERTIFICATION_MODE and with 1L; it must be
	 * set before initAdmpTask(Long) for the ACC flag there to be evaluated.
	 */
	private Long requestMode = 0L;
	
	/**
	 * Evaluated once when the object is built: passwords are masked when the hide setting is on or
	 * when saving passwords is off, and the flag is also serialised so clients can mask on their
	 * side.
	 */
	private boolean hidePassword = PasswordUtil.getHidePasswordValue() || !PasswordUtil.getSavePasswordValue();
	
	/**
	 * Per-status object counts for certification requests, passed through unchanged into the JSON
	 * as reqAccObjectStatusDetail.
	 */
	private HashMap<String,Integer> certificationObjCount = new HashMap<String, Integer>();
	
	public void setCertificationObjCount(HashMap<String, Integer> certificationObjCount) {
		this.certificationObjCount = certificationObjCount;
	}

	public void setRequestMode(Long requestMode) {
		this.requestMode = requestMode;
	}

	public void setScheduleId(Long scheduleId) {
		this.scheduleId = scheduleId;
	}

	public int getOBJECTLIST_TRIM_SIZE() {		//No I18N
		return OBJECTLIST_TRIM_SIZE;
	}
	
	public int getLICENSELIST_TRIM_SIZE() {	//No I18N
		return LICENSELIST_TRIM_SIZE;
	}
	
	/**
	 * Loads the task from a monitor task row plus a DataObject that must already hold the related
	 * ADSMWorkFlowActions, ADSMRequestSubCategory, WFCVCDataSummary, ADSMRequestsToReqMonitorMap
	 * and input rows. It reads action metadata, then CVC details, then one AdmpInput per
	 * ReqMonitorTaskInputDetails row, and finally the ACC flag. Any exception is printed and stops
	 * the remaining steps, leaving the fields set so far; for example, a missing sub-category row
	 * makes the get call throw, so the CVC data, inputs and ACC flag are never loaded.
	 */
	@SuppressWarnings("unchecked")
	public void initAdmpTask(Row r,DataObject dataObject,AdventNetResourceBundle rb) {
		this.rb = rb;
		reqMonitorTaskSetId = (Long)r.get("REQ_MONITOR_TASKSET_ID");
		requestActionId = (Long)r.get("REQUEST_ACTION");
		reqMonitorTaskId = (Long)r.get("REQ_MONITOR_TASK_ID");
		// A null finish time is ignored by setFinishTime, so finishTime stays empty for tasks that
		// have not finished.
		setFinishTime((Long)r.get("EXECUTION_FINISH_TIME"));
		
		String taskExecutionStatusMessage = (String)r.get("RESULT_STATUS");
		
		// A non-empty RESULT_STATUS is treated as proof the task was committed: the summary text
		// is set and isExecuted turns true without running anything.
		if (taskExecutionStatusMessage != null && !(taskExecutionStatusMessage.equals("")))
		{
			/**
			 * Displays the execution status message for the request
			 */
			setTimeSummary(rb.getString("admp.workflow.view_request.workflow_status.committed"));
			isExecuted = true;
		}
		
		Row actionRow;
		try
		{
			/*from ADSMWorkFlowActions table to get values related to 'requestActionId'*/
			actionRow = dataObject.getRow("ADSMWorkFlowActions",new Criteria(Column.getColumn("ADSMWorkFlowActions", "WF_ACTION_ID"),requestActionId,QueryConstants.EQUAL));		/* No I18N */
			// Without a matching action row the name, category, listener class and report id keep
			// their defaults.
			if(actionRow != null)
			{
				reqActionName = (String)actionRow.get("WF_ACTION_NAME");
				Integer subCategory = (Integer)actionRow.get("SUB_CATEGORY"); 
				Row subCategoryRow = dataObject.getRow("ADSMRequestSubCategory",new Criteria(Column.getColumn("ADSMRequestSubCategory", "SUB_CATEGORY"),subCategory,QueryConstants.EQUAL));
				subCategoryName = (String)subCategoryRow.get("SUB_CATEGORY_NAME");
				reportSubcategory = (Integer)actionRow.get("SUB_CATEGORY");
				reportCategory = (Integer)actionRow.get("CATEGORY");
				listenerClassName = (String)actionRow.get("CLASS_NAME");
				actionId = (Long)actionRow.get("MGMT_ACTION_ID");
				setReportId();
				
			}
			
			/*From WFCVCDataSummary table to get values related to 'reqMonitorTaskId'*/ 
			Row cvcDataRow = dataObject.getRow("WFCVCDataSummary",new Criteria(Column.getColumn("WFCVCDataSummary", "REQ_MONITOR_TASK_ID"),reqMonitorTaskId,QueryConstants.EQUAL));		/* No I18N */
			if(cvcDataRow != null)
			{
				// The request id comes from the first ADSMRequestsToReqMonitorMap row in the
				// DataObject, so the caller's DataObject must hold the mapping for this task's
				// request.
				requestId = (Long)dataObject.getFirstValue("ADSMRequestsToReqMonitorMap","REQUEST_ID");
				reqCVCDataId = (Long)cvcDataRow.get("CVC_DATA_ID");
				setReportId();
				// Evaluated after setReportId so that the CVC check sees the report id derived
				// from this task's action.
				isCVCRequest = WorkFlowUtil.isCVCRequest(reportSubcategory,reportId);
				// Fetched with the request id read just above, which is why this step follows the
				// mapping lookup.
				additionalExeActions = WorkFlowUtil.getAdditionalExecutionActionDetails(requestId,true,rb);
			}
			
			/*From ReqMonitorTaskInputDetails and ReqMonitorTaskMultiInput table to get values related to reqMonitorTaskId*/
			Criteria c = new Criteria(Column.getColumn("ReqMonitorTaskInputDetails", "REQ_MONITOR_TASK_ID"),reqMonitorTaskId,QueryConstants.EQUAL);	/* No I18N */
			// Each input row becomes an AdmpInput whose multi-valued options are read from
			// ReqMonitorTaskMultiInput rows sharing its TASK_SINGLE_INPUT_ID.
			Iterator it = dataObject.getRows("ReqMonitorTaskInputDetails",c);
			while(it.hasNext()){
				Row row = (Row)it.next();
				AdmpInput input = new AdmpInput();
				input.init(row, dataObject, "ReqMonitorTaskMultiInput", "TASK_SINGLE_INPUT_ID",rb);
				inputList.add(input);
			}
			
			isACCTaskResultFlow = ACCConstants.ACC_RESULT_FLOW_ACTION_IDS.contains(requestActionId);
			
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	public boolean isExecuted()	{
		return isExecuted;
	}
	
	/**
	 * Stores the time as text formatted through DateTimeUtil for the admin login id; a null
	 * argument leaves the previous string, initially empty, in place.
	 */
	public void setStartTime(Long startTime)
	{
		if(startTime!=null){
			
			this.startTime =DateTimeUtil.formatDate(startTime,CommonUtil.ADMIN_LOGIN_ID);
		}
	}
	
	public void setFinishTime(Long finishTime)
	{
		if(finishTime!=null){
			this.finishTime = DateTimeUtil.formatDate(finishTime,CommonUtil.ADMIN_LOGIN_ID);
		}
	}
	
	public String getTimeSummary() {
		return timeSummary;
	}

	public void setTimeSummary(String timeSummary) {
		this.timeSummary = timeSummary;
	}
	
	/**
	 * Marks the task as scheduled when the id is non-zero; the id itself is not stored, and a null
	 * argument throws NullPointerException. getAdmpInputJSONArray reads the flag to omit
	 * additional actions for scheduled enable-user tasks.
	 */
	public void setAndCheckIsScheduleTask(Long scheduleId)
	{
		if(!scheduleId.equals(0L)) {
			this.isScheduleTask = true;
		}
	}
	
	public void setAllowToModReqData(boolean allowToModReqData) {
		this.allowToModReqData = allowToModReqData;
	}

	/*used to init workflow from a scheduled rule*/	
	@SuppressWarnings("unchecked")
	public void initAdmpTask(Long requestId) {
		
		Connection connection= null;
		RelationalAPI relAPI = null;
		DataSet dataSet = null;
		
		// Cleared first so that every count, column and result method on this object uses the
		// request-based queries.
		isReqMonitorFlow = false;
		this.requestId = requestId;
		
		try{
			relAPI = RelationalAPI.getInstance();
			connection  = relAPI.getConnection(); 
			/*Used to get values from ADSMRequestDetails,ADSMRequestActionDetails,ADSMWorkflowActions,ADSMRequestSubCategory tables
			 * Join ADSMRequestDetails with ADSMRequestActionDetails on REQUEST_ID
			 * Join ADSMRequestActionDetails with ADSMWorkFlowActions on REQUEST_ACTION,WF_ACTION_ID
			 * Join ADSMWorkFlowActions with ADSMRequestSubCategory on SUB_CATEGORY 
			 * Get all rows from *
			 * */
			SelectQuery query = new SelectQueryImpl(Table.getTable(WFRuleConstants.ADSMRequestDetails));
			query.addSelectColumn(Column.getColumn(null,"*")); 														/* No I18N */
			query.addJoin(new Join(WFRuleConstants.ADSMRequestDetails,WorkFlow.ADSMRequestActionDetails,new String[]{"REQUEST_ID"},new String[]{"REQUEST_ID"},Join.INNER_JOIN));//No I18N
			query.addJoin(new Join(WorkFlow.ADSMRequestActionDetails,AutomationConstants.ADSMWorkFlowActions,new String[]{"REQUEST_ACTION"},new String[]{"WF_ACTION_ID"},Join.INNER_JOIN));//No I18N
			// A left join keeps the request row even when the action has no sub-category;
			// SUB_CATEGORY_NAME is then null.
			query.addJoin(new Join(AutomationConstants.ADSMWorkFlowActions,"ADSMRequestSubCategory",new String[]{"SUB_CATEGORY"},new String[]{"SUB_CATEGORY"},Join.LEFT_JOIN));//No I18N
			Criteria criteria = new Criteria(
					Column.getColumn(WFRuleConstants.ADSMRequestDetails, "REQUEST_ID"),		/* No I18N */
					requestId, QueryConstants.EQUAL);
			query.setCriteria(criteria);
			
			dataSet = relAPI.executeQuery(query, connection);
			
			while(dataSet.next())
			{
				requestActionId = (Long)dataSet.getValue("REQUEST_ACTION");
				reqMonitorTaskId = (Long)dataSet.getValue("RADetails_ID");
				reqActionName = (String)dataSet.getValue("WF_ACTION_NAME");
				subCategoryName = (String)dataSet.getValue("SUB_CATEGORY_NAME");
				reportSubcategory = (Integer)dataSet.getValue("SUB_CATEGORY");
				reportCategory = (Integer)dataSet.getValue("CATEGORY");
				listenerClassName = (String)dataSet.getValue("CLASS_NAME");
				actionId = (Long)dataSet.getValue("MGMT_ACTION_ID");
			}
			
			// The ACC flag is computed only for certification mode, so setRequestMode must be
			// called before this initialiser for it to take effect.
			if(requestMode.equals(AutomationConstants.REQUEST_ACCESS_CERTIFICATION_MODE)) {
				isACCTaskResultFlow = ACCConstants.ACC_RESULT_FLOW_ACTION_IDS.contains(requestActionId);
			}
			
			initAdmpInputDetails();
		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally{
			DBUtil.closeDataSetAndConnection(dataSet,connection);
		}
	}
	
	/**
	 * Appends one single-valued AdmpInput per ADSMRequestActionInputs row for the current
	 * reqMonitorTaskId, using VARIABLE as the name and VALUE as the value; no matching rows leaves
	 * inputList unchanged, and errors are printed.
	 */
	private void initAdmpInputDetails() {
    	try
        {
    		/*select ADSMRequestActionInputs where RADetails_ID->reqMonitorTaskId*/ 
    		Criteria criteria = new Criteria(
                    Column.getColumn(WorkFlow.ADSMRequestActionInputs, "RADetails_ID"), 	/* No I18N */
                    reqMonitorTaskId, QueryConstants.EQUAL);
            DataObject dObj = CommonUtil.getPersistence().get(WorkFlow.ADSMRequestActionInputs, criteria);
            if (!dObj.isEmpty())
            {
                Iterator<Row> it = dObj.getRows(WorkFlow.ADSMRequestActionInputs);
                while (it.hasNext())
                {
                    Row r = it.next();                
                    String inputName = (String) r.get("VARIABLE");
                    String inputValue = (String) r.get("VALUE");
                    AdmpInput admpInput = new AdmpInput(inputName,inputValue,false);
                    inputList.add(admpInput);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
	
	/**
	 * Builds the client JSON for the task. isAllowToRunSuccessiveTask triggers a workflow lookup,
	 * the result count is taken from the cache or computed (filling the cache), and the failure
	 * flag is queried only for executed tasks. Inputs are rendered by getAdmpInputJSONArray, whose
	 * exceptions propagate to the caller.
	 */
	@SuppressWarnings("unchecked")
	public JSONObject serializeToJsonObject() throws Exception {
		
		JSONObject jsonObject = new JSONObject();
		
		jsonObject.put("requestActionId", requestActionId);		/* No I18N */
		jsonObject.put("reqMonitorTaskId", reqMonitorTaskId);		/* No I18N */
		jsonObject.put("reqMonitorTaskSetId", reqMonitorTaskSetId);	/* No I18N */
		jsonObject.put("reqActionName", reqActionName);				/* No I18N */
		jsonObject.put("reqActionInputValue", reqActionInputValue);	/* No I18N */
		jsonObject.put("subCategoryName", subCategoryName);			/* No I18N */
		jsonObject.put("listenerClassName", listenerClassName);		/* No I18N */
		jsonObject.put("actionId", actionId);						/* No I18N */
		jsonObject.put("reportSubcategory", reportSubcategory);		/* No I18N */
		jsonObject.put("reportCategory", reportCategory);	/* No I18N */
		jsonObject.put("isExecuted", isExecuted);	/* No I18N */
		jsonObject.put("isAllowToModReqData", allowToModReqData);	/* No I18N */
		jsonObject.put("isAllowToRunSuccessiveTask", isAllowToRunSuccessiveTask());	/* No I18N */
		jsonObject.put("hidePassword",hidePassword);
		
		Long reqActionResultCountNew = 0L;
		/*Check if reqActionResultCount is set and based on that variable get reqActionResultCount*/ 
		if(reqActionResultCount == null)
		{
			// getReqActionResultCount also stores its value in reqActionResultCount, so later
			// serialisations reuse it without another query.
			reqActionResultCountNew = getReqActionResultCount();
		}
		else
		{
			reqActionResultCountNew = reqActionResultCount;
		}
		jsonObject.put("reqActionResultCount", reqActionResultCountNew);				/* No I18N */
		jsonObject.put("reqAccObjectStatusDetail", certificationObjCount);//Count failed,succeed no.of object against certification
		
		boolean hasFailedTasksNew;
		/*If isExecuted check hasFailedTasksNew is set and based on that variable get hasFailedTasks*/
		if(isExecuted){
			if(hasFailedTasks == null)
			{
				hasFailedTasksNew = hasFailedTasks();
			}
			else
			{
				hasFailedTasksNew = hasFailedTasks;
			}
		}
		else
		{
			hasFailedTasksNew = false;
		}
		
		jsonObject.put("hasFailedTasks", hasFailedTasksNew);		/* No I18N */
		
		JSONArray inputArray = getAdmpInputJSONArray();
		jsonObject.put("inputList", inputArray);				/* No I18N */
		jsonObject.put("executedTime", finishTime);			/* No I18N */
		return jsonObject;
	}
	
	/**
	 * Renders inputList into a JSONArray whose shape depends on the action. The branches are
	 * tested in order and the first match wins; for example, the password branch applies only when
	 * hidePassword is set, so an unmasked password task falls through to the last else and its
	 * inputs are serialised as they are. Several branches fetch extra data (additional actions,
	 * CVC rows, creation details) and a parse or resource error propagates to the caller.
	 */
	@SuppressWarnings("unchecked")
	public JSONArray getAdmpInputJSONArray() throws Exception{
		JSONArray inputArray = new JSONArray();
		JSONObject admpInputObj;
		
		/*If requestAction is ADD_FOLDER_PERMISSION_ACTION_ID*/
		if(requestActionId.equals(WorkFlowUtil.ADD_FOLDER_PERMISSION_ACTION_ID)){
			// Additional actions are read again from the request rather than from the
			// additionalExeActions field.
			ArrayList<Properties> additionalExeActions=WorkFlowUtil.getAdditionalExecutionActionDetails(requestId,true,rb);
			ArrayList<Properties> resultList = WorkFlowUtil.getCVCPropList(reqCVCDataId,reqMonitorTaskId,reportSubcategory,rb);
			
			/*initialize list to get input values for required attributes*/
			ArrayList<String> folderStr = new ArrayList<String>();
			ArrayList<String> usersStr = new ArrayList<String>();
			ArrayList<String> permStr = new ArrayList<String>();
			
			/*add attributes to the list*/
			for(Properties prop : resultList)
			{
				String folderPath = (String) prop.get("FOLDER_PATH");//No I18N;
				String accountName = (String) prop.get("ACCOUNT_NAME");//No I18N;
				String accesssMask = (String) prop.get("ACCESS_MASK");//No I18N;
				
				if(!folderStr.contains(folderPath))
				{
					folderStr.add(folderPath);
				}
				if(!usersStr.contains(accountName))
				{
					usersStr.add(accountName);
				}
				if(!permStr.contains(accesssMask))
				{
					permStr.add(accesssMask);
				}			
			}
			
			 admpInputObj = new JSONObject();
			
			/*set attribute values from list to object admpInputObj*/
			admpInputObj.put("additionalExeActions", FcJSONUtility.listToJSONArray(additionalExeActions));	/* No I18N */
			admpInputObj.put("folderStr",FcJSONUtility.listToJSONArray(folderStr)); /* No I18N */
			admpInputObj.put("usersStr",FcJSONUtility.listToJSONArray(usersStr));	/* No I18N */
			admpInputObj.put("permStr",FcJSONUtility.listToJSONArray(permStr));			/* No I18N */
			
			/*Add admpInput values to array*/
			inputArray.put(admpInputObj);
		}
		/*If RequestActionId is contained either in ADD users or remove user*/
		else if(WorkFlowUtil.getAddToGroupActionIdsList().contains(requestActionId))
		{
			/*Add input list values to array*/
			for (AdmpInput admpInput : inputList)
			{
				inputArray.put(admpInput.serializeToJsonObject());
			}
			 ArrayList<Properties> additionalExeActions=WorkFlowUtil.getAdditionalExecutionActionDetails(requestId,true,rb);
			 JSONObject admpInputJson = new JSONObject();
			 admpInputJson.put("additionalExeActions", FcJSONUtility.listToJSONArray(additionalExeActions));	/* No I18N */
			 inputArray.put(admpInputJson);
		}
		/*If RequestActionId is ENABLE_USER_ACTION_ID*/
		else if (requestActionId.compareTo(WorkFlowUtil.ENABLE_USER_ACTION_ID) == 0)
		{
			/*Add input list values to array*/
			for (AdmpInput admpInput : inputList)
			{
				inputArray.put(admpInput.serializeToJsonObject());
			}
			
			/*Get addition execution details if not scheduled*/
			if(!isScheduleTask) {
				ArrayList<Properties> additionalExeActions=WorkFlowUtil.getAdditionalExecutionActionDetails(requestId,true,rb);
				 JSONObject admpInputJson = new JSONObject();
				 admpInputJson.put("additionalExeActions", FcJSONUtility.listToJSONArray(additionalExeActions));	/* No I18N */
				 inputArray.put(admpInputJson);
			}
		}
		/*If RequestActionId is for user,group,contact objects*/
		else if (requestActionId.compareTo(WorkFlowUtil.CREATE_USER_ACTION_ID) == 0 || requestActionId.compareTo(WorkFlowUtil.CREATE_BULK_USER_ACTION_ID) == 0
				|| requestActionId.compareTo(WorkFlowUtil.CREATE_GROUP_ACTION_ID) == 0 || requestActionId.compareTo(WorkFlowUtil.CREATE_CONTACT_ACTION_ID) == 0
				|| requestActionId.compareTo(WorkFlowUtil.MODIFY_USER_ACTION_ID) == 0 || requestActionId.compareTo(WorkFlowUtil.CREATE_COMPUTERS_ACTION_ID) == 0
				|| requestActionId.compareTo(WorkFlowUtil.MODIFY_GROUP_ACTION_ID) == 0 || requestActionId.compareTo(WorkFlowUtil.MODIFY_USERS_BY_CSV_WITH_TEMPLATE) == 0)
		{
			
			// Creation and template-based modify actions emit a single object combining the
			// creation record (resultMap) with the serialised inputs.
			HashMap resultMap = getRequestUserCreationDetails();
			JSONObject resultInput = new JSONObject();
			resultInput.put("resultMap", FcJSONUtility.mapToJSONObject(resultMap));
			
			/*Add value for input details to array*/
			JSONArray resultInputArray = new JSONArray();
			for (AdmpInput admpInput : inputList)
			{
				resultInputArray.put(admpInput.serializeToJsonObject());
			}
			resultInput.put("resultInputArray", resultInputArray);
			
			/*Set input values and add input values to array*/
			admpInputObj = resultInput ;
			
			inputArray.put(admpInputObj);
		}
		/*If RequestActionId is MODIFY_USERATTIBUTES_ACTION_ID*/
		else if (requestActionId.compareTo(WorkFlowUtil.MODIFY_USERATTIBUTES_ACTION_ID) == 0)
		{
			/*initialize list to get input values for user id,list name,custom attribute list, search query attribute*/ 
			String attribString = "";
			String customAttribString = "";
			String searchQueryAttrbString = "";
			JSONObject inputs = new JSONObject();
			
			/*Get input values from admpInput and add the values to the list for which it exists*/ 
			for (AdmpInput admpInput : inputList)
			{
				ArrayList<FcOption> multiInputDetailsMap = admpInput.getMultipleInput();
				
				for(FcOption fcoption : multiInputDetailsMap)
				{
					/*add validSelected attributes to the list*/
					if(fcoption.getLabel().equalsIgnoreCase("validSelected"))//No I18N
					{
						attribString = fcoption.getValue();			
					}
					/*add customAttributes attributes to the list*/
					if(fcoption.getLabel().equalsIgnoreCase("customAttributes"))//No I18N
					{
						customAttribString = fcoption.getValue();
					}
					/*add validSelectedValues attributes to the list*/
					if(fcoption.getLabel().equalsIgnoreCase("validSelectedValues"))//No I18N
					{
						searchQueryAttrbString = fcoption.getValue();
					}	
				}
				
				/*get attribute name by ldap name*/
				String[] attribArray = attribString.split(";");
				ArrayList<String> validSelectedAttribList = ReportAttributesUtil.getAttributeNameList(attribArray,"ATTRIB_LDAP_NAME");//No I18N;
				
				/*add attribute name for customAttribArray to validSelectedAttribList*/
				if(!customAttribString.equals(""))
				{
					String[] customAttribArray = customAttribString.split(";");
					for(String customAttribName : customAttribArray)
					{
						validSelectedAttribList.add(customAttribName);
					}
				}
				
				JSONArray toUpdateAttribString = FcJSONUtility.listToJSONArray(validSelectedAttribList);
				
				inputs.put("toUpdateAttrib",toUpdateAttribString);

				
				attribArray = searchQueryAttrbString.split(";");
				/*add attribute name for ldap name to validSelectedAttribList*/
				validSelectedAttribList = ReportAttributesUtil.getAttributeNameList(attribArray,"ATTRIB_LDAP_NAME");//No I18N;
				
				/*Create filter criteria*/
				StringBuilder searchString = new StringBuilder("(objectType=user) and (objectCategory=user)");//No I18N
				// For mapped names A and B the loop appends " and ( (A=%A%) and (B=%B%)" to the
				// fixed user filter; the %name% parts are written literally into the string.
				int index = 0;
				for(String attribName : validSelectedAttribList)
				{
					if(index == 0)
					{
						searchString.append(" and ( ");//No I18N
					}
					else
					{
						searchString.append(" and ");//No I18N
					}
					searchString.append("(").append(attribName).append("=%").append(attribName).append("%)");//No I18N
					index++;
				}
				/*Add to object*/
				inputs.put("searchCriteria",searchString);//No I18N
			}
			inputs.put("isMultiple", true);//No I18N
			inputArray.put(inputs);
		}
		/*If RequestActionId is PASSWORD_ACTION_ID*/
		else if(requestActionId.equals(WorkFlowUtil.PASSWORD_ACTION_ID) && hidePassword)
		{
			
			/*Get input values from admpInput and check label with password to mask password before adding to array*/ 
			for (AdmpInput admpInput : inputList)
			{
				admpInputObj = admpInput.serializeToJsonObject();
				JSONArray multipleInput = new JSONArray();
				for(FcOption fcOption : admpInput.getMultipleInput()) {
					if(fcOption.getLabel().equalsIgnoreCase("password")) {//No I18N
						fcOption.setValue(CommonUtil.getMaskValue());
					}
					multipleInput.put(fcOption.serializeToJSONObject());
				}
				admpInputObj.put("multipleInput", multipleInput);//No I18N
				inputArray.put(admpInputObj);
			}
		}
		/*If RequestActionId is either NTFS_PERMISSION_USER_ACTION_ID or NTFS_PERMISSION_GROUP_ACTION_ID*/
		else if (requestActionId.compareTo(WorkFlowUtil.NTFS_PERMISSION_USER_ACTION_ID)==0 ||
				requestActionId.compareTo(WorkFlowUtil.NTFS_PERMISSION_GROUP_ACTION_ID)==0)
		{
			JSONArray inputArr = new JSONArray();
			for (AdmpInput admpInput : inputList)
			{
				JSONObject folderInput = new JSONObject();
				/*Get input values for the 'permissionDetails' label from admpInput*/ 
				for(FcOption fcOption : admpInput.getMultipleInput()) {
					if(fcOption.getLabel().equalsIgnoreCase("permissionDetails")) {//No I18N
						JSONObject permissionDetails = new JSONObject(fcOption.getValue());	
						
						JSONObject permissionInput = new JSONObject();
						permissionInput.put("label",rb.getString("admp.common.attrib_disp_name.permissions"));//No I18N
						permissionInput.put("value",permissionDetails.getString("permissionString").split(","));//No I18N
						inputArr.put(permissionInput);
					} else {
						/*Get input values for folder label*/
						JSONArray folderArr = Optional.ofNullable(folderInput.optJSONArray("value")).orElseGet(JSONArray::new);//No I18N
						folderArr.put(fcOption.getLabel());
						folderInput.put("label",rb.getString("admp.workflow.view_request.input_details.folders"));//No I18N
						folderInput.put("value",folderArr);//No I18N
					}
				}
				
				inputArr.put(folderInput);
			}
			
			inputArray.put(inputArr);
		}
		/*If RequestActionId is either of the m365 user or group*/
		else if (requestActionId.compareTo(WorkFlowUtil.M365_ROLES_USER_ACTION_ID)==0 ||
				requestActionId.compareTo(WorkFlowUtil.M365_ROLES_GROUP_ACTION_ID)==0)
		{
			JSONArray inputArr = new JSONArray();
			for (AdmpInput admpInput : inputList)
			{
				JSONObject roleInput = new JSONObject();
				/*Get input values from admpInput for the roleAssignmentTypeObj label then get the roleAssignmentType value*/ 
				for (FcOption fcOption : admpInput.getMultipleInput()) {
					if(fcOption.getLabel().equalsIgnoreCase("roleAssignmentTypeObj")) {//No I18N
						JSONObject assignmentDetails = new JSONObject(fcOption.getValue());	
						
						JSONObject assignmentInput = new JSONObject();
						assignmentInput.put("label",rb.getString("admp.auto.acc.m365_role_assignment_type"));//No I18N
						
						
						String type = assignmentDetails.getString("roleAssignmentType");//No I18N
						Map<String,String> assignmentType = new HashMap<String, String>();
															
						assignmentType.put("all", rb.getString("admp.auto.acc.m365_role.all_active_and_eligible"));//No I18N
						assignmentType.put("eligible", rb.getString("admp.auto.acc.m365_role.eligible_only"));//No I18N
						assignmentType.put("active", rb.getString("admp.auto.acc.m365_role.active_only"));//No I18N
						
						assignmentInput.put("value",assignmentType.get(type).split(","));//No I18N
						
						inputArr.put(assignmentInput);
						
					} else {
						/*Get input values from admpInput for other than role assignment type label*/ 
						JSONArray roleArr = Optional.ofNullable(roleInput.optJSONArray("value")).orElseGet(JSONArray::new);//No I18N
						roleArr.put(fcOption.getLabel());
						roleInput.put("label",rb.getString("admp.auto.acc.acc_history.o365_roles"));//No I18N
						roleInput.put("value",roleArr);//No I18N
					}
				}
				
				inputArr.put(roleInput);
			}
			
			inputArray.put(inputArr);
		}
		/*If RequestActionId is either of the m365 user or group application*/
		else if (requestActionId.compareTo(WorkFlowUtil.M365_APPLICATIONS_USER_ACTION_ID)==0 ||
				requestActionId.compareTo(WorkFlowUtil.M365_APPLICATIONS_GROUP_ACTION_ID)==0)
		{
			// Application tasks serialise each input as it is but replace its label with the
			// applications resource text.
			for (AdmpInput admpInput : inputList)
			{
				/*Get input values from admpInput and add each label to the array*/ 
				JSONObject inputObj = admpInput.serializeToJsonObject();
				inputObj.put("label",rb.getString("admp.auto.acc.acc_history.o365_apps"));//No I18N
				inputArray.put(inputObj);
			}
		}
		/*If RequestActionId is the orchestration action*/
		else if (requestActionId.compareTo(6001L) == 0)
		{
			for (AdmpInput admpInput : inputList)
			{
				/*Get input values from admpInput for orchestration attribute then based on that vaule set label and value of the orchestration input*/
				if(admpInput.getName().equalsIgnoreCase("orchestration"))
				{
					ArrayList<FcOption> fcOption = admpInput.getMultipleInput();
					IMDataTemplate orchestrationTemplate = new IMDataTemplate(Long.valueOf(admpInput.getMultipleInput().get(0).getValue().toString()));
					if(orchestrationTemplate != null)
					{
						fcOption.get(0).setLabel(rb.getString(orchestrationTemplate.getTemplateName()));
						admpInput.setMultipleInput(fcOption);
					}
					else
					{
						fcOption.get(0).setLabel("admp.auto.mgmt_profile.orchestration_template_deleted");//No I18N
						admpInput.setMultipleInput(fcOption);
					}
				}
				inputArray.put(admpInput.serializeToJsonObject());
			}
		}
		else
		{
			/*Add other input details to the array*/
			for (AdmpInput admpInput : inputList)
			{
				inputArray.put(admpInput.serializeToJsonObject());
			}
		}
		
		return inputArray;
	}
	
	/*Method call executeWfTask method by passing required parameters to it*/ 
	public String executeWfTask(Long loginId, DataObject updateTaskDetailsDO,AdventNetResourceBundle rb) throws Exception
	{
		return executeWfTask(loginId,updateTaskDetailsDO,rb,null,null);
	}
	
	/*Get task details and use them to create object of a class by name of listnerClassObject. 
	 * Try wait for that object to complete its task*/
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public String executeWfTask(Long loginId, DataObject updateTaskDetailsDO,AdventNetResourceBundle rb, String moduleName, String authTokenUsed) throws Exception
	{
		String statusMessage = "";
		try
		{
			/*Get task details*/ 
			String listenerClassName = this.getListenerClassName();
			Long reqMonitorTaskId = this.getReqMonitorTaskId();
			HashMap inputDetails = this.getTaskInputDetailsMap();
			
			/*Get updateTaskRow for taskId get execution time and persist*/
			Row updateTaskRow = updateTaskDetailsDO.getRow("ADSMReqMonitorTask",new Criteria(Column.getColumn("ADSMReqMonitorTask", "REQ_MONITOR_TASK_ID"),reqMonitorTaskId,QueryConstants.EQUAL)); /* No I18N */
			Long executionTime = System.currentTimeMillis();
			updateTaskRow.set("EXECUTION_START_TIME", executionTime); 							/* No I18N */
			updateTaskDetailsDO.updateRow(updateTaskRow);
			// The start time is persisted before the listener runs, so it is stored even if
			// execution later fails.
			CommonUtil.getPersistence().update(updateTaskDetailsDO);
			
			System.out.println("Going to execute the task for the requestId "+requestId+". Task input details : "+inputDetails+" and reqMonitoid "+reqMonitorTaskId);//No I18N
			
			/*Get object by name listenerClassName, set object to commitListener and use its properties to decide if the object is ready*/ 
			Class listnerClass = Class.forName(listenerClassName);
			CommitListener commitListener = ((CommitListener)listnerClass.newInstance());
			commitListener.commitReqMonitorFollowRequestTask(requestId, reqMonitorTaskId, loginId, inputDetails,rb,moduleName,authTokenUsed);  
			
			/*Put the thread sleep for the object if it is not completed*/ 
			while(!commitListener.isCompleted())
			{
				Thread.sleep(10);
			}
			this.isExecuted = true;
			
			AutomationSingleNotify.updateExecutionTime(reqMonitorTaskId,executionTime);
			
			// getCommitStatus supplies a resource key, and the translated text becomes both the
			// return value and RESULT_STATUS.
			statusMessage = rb.getString(commitListener.getCommitStatus());
			
			/*Set execution finish time on the task row*/
    		updateTaskRow.set("RESULT_STATUS",statusMessage);																															/* No I18N */
    		updateTaskRow.set("EXECUTION_FINISH_TIME",new Long(System.currentTimeMillis()));																															/* No I18N */
            updateTaskDetailsDO.updateRow(updateTaskRow);
            
            // getTaskInputDetailsMap never adds groupUserMap or hasDelayedTask, so these entries
            // are present only if the listener put them into the map it received; this is how its
            // extra results come back.
            if(inputDetails.get("groupUserMap")!=null) {//No I18N
            	this.groupUserMap =  (HashMap<String,ArrayList<String>>) inputDetails.get("groupUserMap");//No I18N
            }
            
            if(inputDetails.containsKey("hasDelayedTask")) {//No I18N
            	this.isDelayedTask = true;
            	this.delayTaskProps = (Properties) inputDetails.get("delayTaskProps");//No I18N
            }

		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			System.out.println("Exeption occurred while executing the task. TaskDetails JSON : "+this.serializeToJsonObject().toString());//No I18N
		}
		return statusMessage;
	}
	
	public void setRequestId(Long requestId) {
		this.requestId = requestId;
	}

	public HashMap getGroupUserMap() {
		return this.groupUserMap;
	}

	public boolean hasDelayedTask(){
		return this.isDelayedTask;
	}

	public Properties getDelayedTaskProps() {
		return this.delayTaskProps;
	}
	
	/**
	 * Builds two summaries of the task inputs: reqActionInputValue (HTML, with most values
	 * escaped) and reqActionInputDisplayValue (plain text with <br/> separators), and returns a
	 * map holding the collected group names under groupList and the raw licence JSON under
	 * licenseList. Move-object actions are handled first by their Container input; when one is
	 * found, flag skips the general pass. Otherwise each input is rendered by an action-specific
	 * branch. Parse errors outside the local try blocks propagate to the caller.
	 */
	public HashMap setActionInputValue(AdventNetResourceBundle rb) {
		StringBuilder actionInputValue = new StringBuilder();
		StringBuilder actionInputDisplayValue = new StringBuilder();
		boolean flag = false;
		
		HashMap inputValuesMap = new HashMap();
		ArrayList<String> modifyGroupNameList = new ArrayList<String>();
		boolean isRemoveFromGroup = false;
		boolean isRemoveAllLicences = false;
		String o365Licenses = null;
					
		// The !flag test stops a later matching id from scanning the inputs again once a container
		// has been appended.
		for(int index = 0; index < WorkFlowUtil.MOVE_OBJECT_ACTION_IDS.length; index++)
		{
			if (this.requestActionId.equals(WorkFlowUtil.MOVE_OBJECT_ACTION_IDS[index]) && (!flag))
			{
				for (AdmpInput admpInput : inputList)
				{
					// Multi-valued inputs carry the container as an option labelled Container, and
					// single-valued ones as an input named Container; the two forms get slightly
					// different markup.
					if(admpInput.getIsMultiple()) {
						for(FcOption fcOPtion : admpInput.getMultipleInput()) {
							if(fcOPtion.getLabel().equals("Container")) {//No I18N
								actionInputValue.append("<span class=\"flLeft blacktxtbold\">");						/* No I18N */
								actionInputValue.append(rb.getString("admp.workflow.requests.text.container")+" : </span>");/* No I18N */
				        		
				        		actionInputValue.append("<span class=\"flLeft blacktxt\" id=\"ouSelection\">");			/* No I18N */
				        		actionInputValue.append(EscapeUtil.htmlEscape(fcOPtion.getValue()));							/* No I18N */
				        		
				        		actionInputValue.append("</span>");															/* No I18N */
			        			actionInputDisplayValue.append(fcOPtion.getValue());															/* No I18N */
								flag = true;
							}
						}
					}
					else
					{
						if(admpInput.getName().equals("Container")) {//No I18N
		        			actionInputValue.append("<span class=\"blacktxtbold\">");						/* No I18N */
			        		actionInputValue.append(rb.getString("admp.workflow.requests.text.container")+" : </span>");/* No I18N */
			        		actionInputValue.append(EscapeUtil.htmlEscape(admpInput.getValue()));													/* No I18N */
		        			actionInputDisplayValue.append(admpInput.getValue());		/* No I18N */
		        			flag = true;
						}
					}
				}
			} 
		}
		
		if(!flag)
		{
			// Folder-permission tasks get a display line of de-duplicated folders, users and
			// permissions plus the revert duration; the input loop below still runs for them
			// afterwards.
			if(requestActionId.equals(WorkFlowUtil.ADD_FOLDER_PERMISSION_ACTION_ID))
			{
				ArrayList<Properties> additionalExeActions=WorkFlowUtil.getAdditionalExecutionActionDetails(requestId,true,rb);
				ArrayList<Properties> resultList = WorkFlowUtil.getCVCPropList(reqCVCDataId,reqMonitorTaskId,reportSubcategory,rb);
				
				ArrayList<String> folderStr = new ArrayList<String>();
				ArrayList<String> usersStr = new ArrayList<String>();
				ArrayList<String> permStr = new ArrayList<String>();
				
				for(Properties prop : resultList)
				{
					String folderPath = (String) prop.get("FOLDER_PATH");//No I18N;
					String accountName = (String) prop.get("ACCOUNT_NAME");//No I18N;
					String accesssMask = (String) prop.get("ACCESS_MASK");//No I18N;
					
					if(!folderStr.contains(folderPath))
					{
						folderStr.add(folderPath);
					}
					if(!usersStr.contains(accountName))
					{
						usersStr.add(accountName);
					}
					if(!permStr.contains(accesssMask))
					{
						permStr.add(accesssMask);
					}			
				}
				String revertDuration = getRevertDuration(additionalExeActions,rb);
				actionInputDisplayValue.append(rb.getString("admp.workflow.view_request.input_details.folders")+ " : ");
	        	actionInputDisplayValue.append(folderStr.toString());
	        	actionInputDisplayValue.append(" ,");//No I18N
				actionInputDisplayValue.append(rb.getString("admp.common.attrib_disp_name.users")+ " : ");
	        	actionInputDisplayValue.append(usersStr.toString());
	        	actionInputDisplayValue.append(" ,");//No I18N
				actionInputDisplayValue.append(rb.getString("admp.common.attrib_disp_name.permissions")+ " : ");
	        	actionInputDisplayValue.append(permStr.toString());
	        	actionInputDisplayValue.append(" ,");//No I18N
				actionInputDisplayValue.append(rb.getString("admp.workflow.view_request.input_details.revert_changes") + " : ");	
				actionInputDisplayValue.append(revertDuration);
			}
			for (AdmpInput admpInput : inputList)
			{
				// Creation actions take the template and container from the stored creation record
				// instead of the inputs, so the break after this branch stops the loop once the
				// first input has been seen.
				if (requestActionId.compareTo(WorkFlowUtil.CREATE_USER_ACTION_ID) == 0 || requestActionId.compareTo(WorkFlowUtil.CREATE_BULK_USER_ACTION_ID) == 0
						|| requestActionId.compareTo(WorkFlowUtil.CREATE_GROUP_ACTION_ID) == 0|| requestActionId.compareTo(WorkFlowUtil.CREATE_CONTACT_ACTION_ID) == 0
						|| requestActionId.compareTo(WorkFlowUtil.MODIFY_USER_ACTION_ID) == 0 ||requestActionId.compareTo(WorkFlowUtil.CREATE_COMPUTERS_ACTION_ID) == 0
						|| requestActionId.compareTo(WorkFlowUtil.MODIFY_GROUP_ACTION_ID) == 0) {
					HashMap resultMap = this.getRequestUserCreationDetails();
				
	    			actionInputValue.append("<span class=\"blacktxtbold\">");	/* No I18N */
	        		actionInputValue.append(rb.getString("admp.workflow.requests.text.template")+" : </span>");/* No I18N */
	        		String templateName = (String)resultMap.get("TEMPLATE_NAME");
	        		// A missing template name is shown as the no-template text; otherwise the
	        		// stored name is used as a resource key.
	        		if(templateName == null)
	        		{
	        			templateName = rb.getString("admp.workflow.viewrequest.user_request_no_template_selected");//No I18N
	        		}
	        		else
	        		{
	        			templateName = rb.getString(templateName);
	        		}
	        		actionInputValue.append(EscapeUtil.htmlEscape(templateName));
	        		actionInputDisplayValue.append(rb.getString("admp.workflow.requests.text.template")+" : ");
	        		actionInputDisplayValue.append(templateName);
	        		actionInputValue.append(".<br/>");	/* No I18N */

	    			actionInputValue.append(rb.getString("admp.workflow.requests.text.container")+" : </span>");	/* No I18N */
	        		String containerName = (String)resultMap.get("CONTAINER_NAME");
	        		// A missing container is rendered as "-" in both strings.
	        		if(containerName == null)
	        		{
	        			containerName = "-";
	        		}
	        		
	        		actionInputValue.append(EscapeUtil.htmlEscape(containerName));
	        		actionInputDisplayValue.append("\n"+rb.getString("admp.workflow.requests.text.container")+" : ");
	        		actionInputDisplayValue.append(containerName);
	        		
					break;
				}
				else if (admpInput.getIsMultiple())
				{
					ArrayList<FcOption> fcOptionList = admpInput.getMultipleInput();
					// Password tasks render matched options by label, ignoring case: a non-empty
					// password (masked when hidePassword is set), the random-password note, and
					// the three account flags; Boolean.parseBoolean treats any value other than
					// true as false.
					if(requestActionId.compareTo(WorkFlowUtil.PASSWORD_ACTION_ID) == 0)
					{
						for (FcOption fcOption : fcOptionList) {
							if(fcOption.getLabel().equalsIgnoreCase("Password") && !fcOption.getValue().equals(""))
							{
								String pwd = fcOption.getValue();
								if(hidePassword) {								
									pwd = CommonUtil.getMaskValue();
								}
								
								pwd = EscapeUtil.htmlEscape(pwd);
								actionInputValue.append("<div class=\"flLeft PaddingRight10 \">"+rb.getString("admp.common.attrib_disp_name.password")+" : "+pwd+"</div>");	/* No I18N */
								actionInputDisplayValue.append(fcOption.getLabel()+" : "+pwd); 
								actionInputDisplayValue.append("<br/>");
							}
							else if(fcOption.getLabel().equalsIgnoreCase("PasswordType")) {
								// Only the generatePassword value adds text; other password types
								// contribute nothing here.
								if(fcOption.getValue().equals("generatePassword"))//No I18N
								{
									actionInputValue.append("<div class=\"flLeft\">"+rb.getString("admp.mgmt.user_mgmt.reset_pwd.input.random_password_selected")+"</div>");/* No I18N */
									actionInputDisplayValue.append(rb.getString("admp.mgmt.user_mgmt.reset_pwd.input.random_password_selected"));		/* No I18N */
								}
							}
							else if(fcOption.getLabel().equalsIgnoreCase("UserMustChangePwd")) {
								if(Boolean.parseBoolean(fcOption.getValue()))
								{
									actionInputValue.append("<div class=\"flLeft\">"+rb.getString("admp.workflow.view_request.text.pwd_change_at_next_logon")+"</div>");/* No I18N */
									actionInputDisplayValue.append(rb.getString("admp.workflow.view_request.text.pwd_change_at_next_logon"));	/* No I18N */
								}
								else
								{
									actionInputValue.append("<div class=\"flLeft\">"+rb.getString("admp.workflow.view_request.text.need_not_change_pwd_at_next_logon")+"</div>");/* No I18N */
									actionInputDisplayValue.append(rb.getString("admp.workflow.view_request.text.need_not_change_pwd_at_next_logon"));	/* No I18N */
								}
								actionInputDisplayValue.append("<br/>");	/* No I18N */
							}
							else if (fcOption.getLabel().equalsIgnoreCase("CantChangePwd")) { 	/* No I18N */
								if(Boolean.parseBoolean(fcOption.getValue()))
								{
									actionInputValue.append("<div class=\"flLeft\">"+rb.getString("admp.workflow.view_request.text.user_cant_change_password")+"</div>");/* No I18N */
									actionInputDisplayValue.append(rb.getString("admp.workflow.view_request.text.user_cant_change_password"));	/* No I18N */
								}
								else
								{
									actionInputValue.append("<div class=\"flLeft\">"+rb.getString("admp.workflow.view_request.text.user_can_change_password")+"</div>");/* No I18N */
									actionInputDisplayValue.append(rb.getString("admp.workflow.view_request.text.user_can_change_password"));		/* No I18N */
								}
								actionInputDisplayValue.append("<br/>");	/* No I18N */
							}
							else if(fcOption.getLabel().equalsIgnoreCase("PwdNeverExpires")) {
								if(Boolean.parseBoolean(fcOption.getValue()))
								{
									actionInputValue.append("<div class=\"flLeft\">"+rb.getString("admp.workflow.view_request.text.password_never_expires")+"</div>");/* No I18N */
									actionInputDisplayValue.append(rb.getString("admp.workflow.view_request.text.password_never_expires"));		/* No I18N */
								}
								else
								{
									actionInputValue.append("<div class=\"flLeft\">"+rb.getString("admp.workflow.view_request.text.password_will_expires")+"</div>");/* No I18N */
									actionInputDisplayValue.append(rb.getString("admp.workflow.view_request.text.password_will_expires"));		/* No I18N */
								}
							}
						}
						actionInputValue.append("<div class=\"clearboth\"></div>");	/* No I18N */
					}
					else if (requestActionId.compareTo(WorkFlowUtil.DELETE_USER_ACTION_ID) == 0 || requestActionId.compareTo(WorkFlowUtil.DISABLE_USER_ACTION_ID) == 0
							|| requestActionId.compareTo(WorkFlowUtil.ENABLE_USER_ACTION_ID) == 0) {
						
						String value = "";
						String dataSourceType = "";
						int configId = 0; 
						String reports = "";
						for (FcOption fcOption : fcOptionList) {
							if (fcOption.getLabel().equalsIgnoreCase("dbConfigId") && !fcOption.getValue().isEmpty()) {
								// A non-numeric dbConfigId throws NumberFormatException, which is
								// not caught in this method.
								configId = Integer.parseInt(fcOption.getValue());
							} 			
							else if (fcOption.getLabel().equalsIgnoreCase("dataSourceType") && !fcOption.getValue().isEmpty()) {
								dataSourceType = fcOption.getValue().toString();
							} else if (fcOption.getLabel().equalsIgnoreCase("addReportObjs")) {
								reports = fcOption.getValue();
							}
						}	
						if(configId != 0) {
						try {
							// The generic database source class is the default; each of the five
							// named data source types switches the class and suffix text unless
							// ADMPExternalDSCache reports it as a custom application.
							Class className = Class.forName("com.adventnet.sym.adsm.common.webclient.integration.DBDataSourceUtil");
							String appendString = rb.getString("admp.admin.db_integration.external_db");
							if(dataSourceType.equalsIgnoreCase("workday") && !ADMPExternalDSCache.isCustomApplication(dataSourceType)) {//No I18N
								className = Class.forName("com.adventnet.sym.adsm.common.webclient.integration.WorkdayInputDataSource");//No I18N
								appendString = rb.getString("admp.admin.db_integration.workday_config");
							} else if(dataSourceType.equalsIgnoreCase("zPeople") && !ADMPExternalDSCache.isCustomApplication(dataSourceType)) {//No I18N
								className = Class.forName("com.adventnet.sym.adsm.common.webclient.integration.ZPeopleInputDataSource");//No I18N
								appendString = rb.getString("admp.admin.db_integration.zpeople_config");
							} else if(dataSourceType.equalsIgnoreCase("ultipro") && !ADMPExternalDSCache.isCustomApplication(dataSourceType)) {//No I18N
								className = Class.forName("com.adventnet.sym.adsm.common.webclient.integration.UltiproInputDataSource");//No I18N
								appendString = rb.getString("admp.admin.db_integration.ultipro_config");
							} else if(dataSourceType.equalsIgnoreCase("bambooHR") && !ADMPExternalDSCache.isCustomApplication(dataSourceType)) {//No I18N
								className = Class.forName("com.adventnet.sym.adsm.common.webclient.integration.BambooHRInputDataSource");//No I18N
								appendString = rb.getString("admp.admin.db_integration.ultipro_config");
							} else if(dataSourceType.equalsIgnoreCase("integratedCSV") && !ADMPExternalDSCache.isCustomApplication(dataSourceType)) {//No I18N
								className = Class.forName("com.adventnet.sym.adsm.common.webclient.integration.CSVInputDataSource");//No I18N
								appendString = rb.getString("admp.admin.db_integration.integrated_csv_config");
							}
							Method getConfigDetailsMethod = className.getMethod("getConfigDetails",  int.class);  					
							// getConfigDetails is static, hence the null target; CONFIG_NAME is
							// read from the returned Hashtable, and any reflection error is
							// printed, leaving value unchanged.
							value = value + "\"" + (String)((Hashtable) getConfigDetailsMethod.invoke(null, configId)).get("CONFIG_NAME") + "\" " + appendString;
						} catch (Exception e) {
							e.printStackTrace();
						}
						}

					
						if (!reports.isEmpty()) {
							if(!value.isEmpty()) {
								value = value + ", ";
							}
							value = value + "\"" + reports + "\" " + rb.getString("reports.main.title");
						}
						
						if(value.trim().isEmpty()) {
							value = rb.getString("reports.report_tree_component.reports");
						}
						
						// The data-source line is added only when requestMode is 1; the revert
						// duration below is appended in every mode when one is configured.
						if(requestMode == 1L) {
							actionInputValue.append("<div class=\"flLeft PaddingRight10 \">"+rb.getString("admp.auto.user.delete.request.details.data_source")+" : "+EscapeUtil.htmlEscape(value)+"</div>");
							actionInputDisplayValue.append(rb.getString("admp.auto.user.delete.request.details.data_source")+ " : "+value); 
							actionInputDisplayValue.append("<br/>");
					    } 
						
						ArrayList<Properties> additionalExeActions=WorkFlowUtil.getAdditionalExecutionActionDetails(requestId,true,rb);
						String revertDuration = getRevertDuration(additionalExeActions,rb);
						if(!revertDuration.equals("")) {
							actionInputDisplayValue.append(rb.getString("admp.workflow.view_request.input_details.revert_changes") + " : ");	
							actionInputDisplayValue.append(revertDuration);
						}
					}
					else if (requestActionId.compareTo(WorkFlowUtil.MODIFY_USERATTIBUTES_ACTION_ID) == 0) {
						actionInputValue.append("<span class=\"blacktxtbold\">");	/* No I18N */
						actionInputValue.append(rb.getString("admp.auto.create_auto.text.attrib_tobe_updated")+" : </span>");	/* No I18N */
						String attribString = "";
						String customAttribString = "";
						for(FcOption fcoption : fcOptionList)
						{
							if(fcoption.getLabel().equalsIgnoreCase("validSelected"))//No I18N
							{
								attribString = fcoption.getValue();
							}
							if(fcoption.getLabel().equalsIgnoreCase("customAttributes"))//No I18N
							{
								customAttribString = fcoption.getValue();
							}
						}
						String[] attribArray = attribString.split(";");
						ArrayList<String> validSelectedAttribList = new ArrayList<String>();
						if(!attribArray[0].isEmpty())
						{
							validSelectedAttribList = ReportAttributesUtil.getAttributeNameList(attribArray,"ATTRIB_LDAP_NAME");//No I18N
						}
						if(!customAttribString.equals(""))
						{
							String[] customAttribArray = customAttribString.split(";");
							for(String customAttribName : customAttribArray)
							{
								validSelectedAttribList.add(customAttribName);
							}
						}
						String toUpdateAttribString = StrUtil.getStringWithSpace(validSelectedAttribList);
						actionInputValue.append(toUpdateAttribString);
					}
					else if (requestActionId.compareTo(WorkFlowUtil.DISABLE_DELETE_MAILBOX_ACTION_ID) == 0) {
						for (FcOption fcOption : fcOptionList) {
							if(!fcOption.getValue().equals(""))
							{
								String text = rb.getString("admp.workflow.view_request.text.disable_mailbox");
								if(fcOption.getValue().equalsIgnoreCase("disconnect")) {//No I18N
									text = rb.getString("admp.workflow.view_request.text.disconnect_mailbox");
								} else if(fcOption.getValue().equalsIgnoreCase("delete")) {//No I18N
									text = rb.getString("admp.workflow.view_request.text.disable_mailbox");
								}
								actionInputValue.append("<div class=\"flLeft PaddingRight10 \">"+text+"</div>");	/* No I18N */
								actionInputDisplayValue.append(text);
							}
						}
					}
					else if (requestActionId.compareTo(WorkFlowUtil.MOVE_FOLDER_ACTION_ID) == 0) {
						String val = "";
						for (FcOption fcOption : fcOptionList) {
							if(!fcOption.getValue().equals(""))
							{
								String text = fcOption.getLabel();
								if(text.equalsIgnoreCase("retain")) {//No I18N
									if(fcOption.getValue().equalsIgnoreCase("true")) {//No I18N
										val = val + " " + rb.getString("admp.mgmt.user_mgmt.move_homefolders.input.retain_copy");
									}
								} else {
									val = val + EscapeUtil.htmlEscape(fcOption.getValue());
								}
							}
						}
						actionInputValue.append("<div class=\"flLeft PaddingRight10 \">"+val+"</div>");	/* No I18N */
						actionInputDisplayValue.append(val);
					}
					else if (requestActionId.compareTo(WorkFlowUtil.CREATE_MAILBOX_ACTION_ID) == 0) {
						String[] concateMsg={"admp.deleg.hdt_deleg.cre_role.action_name.mail_alias_name",/*input label*/
								"admp.mgmt.user_mgmt.cre_single_user.heading_exchange_server",	/* label exchange server	*/
								"admp.mgmt.user_mgmt.cre_single_user.input_mailbox_store"	/* label MaiBox store	*/ };
						String val="";		
						for (FcOption fcOption : fcOptionList) {
							String label=fcOption.getLabel();
							if(label.equalsIgnoreCase("mailFormat")){
								val=EscapeUtil.htmlEscape(fcOption.getValue());
								actionInputValue.append("<div class=\"flLeft PaddingRight10 \"><b>"+rb.getString(concateMsg[0])+"</b> : "+val+"</div>");	/* No I18N */
								
								actionInputDisplayValue.append(rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.mail_alias_name")+"   : "+val); 
								actionInputDisplayValue.append("<br/>");
					        }else if(label.equalsIgnoreCase("serverName")){
								val=EscapeUtil.htmlEscape(fcOption.getValue());
								actionInputValue.append("<div class=\"flLeft PaddingRight10 \"><b>"+rb.getString(concateMsg[1])+"</b> : "+val+"</div>");	/* No I18N */
			        			actionInputDisplayValue.append(rb.getString("admp.mgmt.user_mgmt.cre_bulk_user.heading_exchange_server")+" :"+val); 
								actionInputDisplayValue.append("<br/>"); 
					        }else if( label.equalsIgnoreCase("mailBoxStore")) {
								val=EscapeUtil.htmlEscape(fcOption.getValue());
								actionInputValue.append("<div class=\"flLeft PaddingRight10 \"><b>"+rb.getString(concateMsg[2])+"</b> : "+val+"</div>");	/* No I18N */
								actionInputDisplayValue.append(rb.getString("admp.mgmt.user_mgmt.cre_template.input_mailbox_store")+"      : "+val); 
								actionInputDisplayValue.append("<br/>"); 
					        } 
						}
					}
					else if (requestActionId.compareTo(WorkFlowUtil.ENABLE_AUTO_REPLY_ID) == 0 || requestActionId.compareTo(WorkFlowUtil.O365_AUTO_REPLY_ID) == 0) {
						String[] concateMsg={"jsp.UserManagement.UserAdmin.auto_reply",
								"admp.mgmt.user_automation.auto_reply.outside_msg_enabled",
								"admp.mgmt.user_automation.auto_reply.inputs.scheduled_reply"};
						String val="";
						for (FcOption fcOption : fcOptionList) {
							String label=fcOption.getLabel();
							if(label.equalsIgnoreCase("IsSendAutoReply")){
								val=EscapeUtil.htmlEscape(fcOption.getValue());
								String valStr = "";
								if(val.equalsIgnoreCase("send")) {//No I18N
									valStr = rb.getString("admp.common.button.send");
								} else if(val.equalsIgnoreCase("dontSend")) {//No I18N
									valStr = rb.getString("admp.common.button.dont_send");
								}
								actionInputValue.append("<div class=\"flLeft PaddingRight10 \">"+rb.getString(concateMsg[0])+" : "+valStr+"</div>");	/* No I18N */
								actionInputDisplayValue.append(rb.getString(concateMsg[0])+"   : "+val);
								actionInputDisplayValue.append(",<br/>");
							}else if(label.equalsIgnoreCase("IsSendOutsideMsg")){
								val=EscapeUtil.htmlEscape(fcOption.getValue());
								actionInputValue.append("<div class=\"flLeft PaddingRight10 \">"+rb.getString(concateMsg[1])+" : "+val+"</div>");	/* No I18N */
								actionInputDisplayValue.append(rb.getString(concateMsg[1])+" :"+val);
								actionInputDisplayValue.append(",<br/>");
							}else if(label.equalsIgnoreCase("IsAutoReplyTimeBased")){
								val=EscapeUtil.htmlEscape(fcOption.getValue());
								actionInputValue.append("<div class=\"flLeft PaddingRight10 \">"+rb.getString(concateMsg[2])+" : "+val+"</div>");	/* No I18N */
								actionInputDisplayValue.append(rb.getString(concateMsg[2])+"      : "+val);
								actionInputDisplayValue.append("<br/>");
							}else if(label.equalsIgnoreCase("IsSendExcludeSenders")){
								val=EscapeUtil.htmlEscape(fcOption.getValue());
								actionInputDisplayValue.append(rb.getString("admp.workflow.create_request.auto_reply.send_exclude_contacts")+" : ");
								if(val.equalsIgnoreCase("true")) {//No I18N
									actionInputDisplayValue.append(rb.getString("admp.mgmt.user_mgmt.common.input.yes"));
								} else {
									actionInputDisplayValue.append(rb.getString("admp.mgmt.user_mgmt.common.input.no"));
								}
								actionInputDisplayValue.append("<br/>");
							}
						}
					}
					else if (requestActionId.compareTo(WorkFlowUtil.MODIFY_PHOTO_ACTION_ID) == 0) {
						String[] concateMsg={"admp.workflow.createrequest.manage_photos_select_format",
								"admp.workflow.createrequest.manage_photos_select_attribute"};
						String val="";
						for (FcOption fcOption : fcOptionList) {
							String label=fcOption.getLabel();
							if(label.equalsIgnoreCase("format")){
								val=EscapeUtil.htmlEscape(fcOption.getValue());
								actionInputValue.append("<div class=\"flLeft PaddingRight10 \"><b>"+rb.getString(concateMsg[0])+"</b> "+val+"</div>");	/* No I18N */
							}else if(label.equalsIgnoreCase("attributeName")){
								val=EscapeUtil.htmlEscape(fcOption.getValue());
								actionInputValue.append("<div class=\"flLeft PaddingRight10 \"><b>"+rb.getString(concateMsg[1])+"</b> "+val+"</div>");	/* No I18N */
							}
						}
						// The display text receives only the last value assigned to val, which is
						// the later of the format and attribute options in option order.
						actionInputDisplayValue.append(val);
					}
					/*Orchestration action*/
					else if (requestActionId.compareTo(6001L) == 0) {
						FcOption fcOption = fcOptionList.get(0);
						IMDataTemplate orchestrationTemplate = new IMDataTemplate(Long.valueOf(fcOption.getValue().toString()));
						String label = EscapeUtil.htmlEscape(rb.getString(orchestrationTemplate.getTemplateName()));
						actionInputValue.append("<div class=\"flLeft PaddingRight10 \"><b>"+rb.getString("admp.auto.mgmt_profile.orchestration_template")+"</b> "+label+"</div>");	/* No I18N */
						actionInputDisplayValue.append(rb.getString("admp.auto.mgmt_profile.orchestration_template")+" : "+label);
					}
					/*To print selected o365 license details*/
                    else if (requestActionId.equals(WorkFlowUtil.REMOVE_O365_LICENSES_ID) || requestActionId.equals(WorkFlowUtil.ASSIGN_O365_LICENSES_ID)) {
                        for (FcOption fcoption : fcOptionList) {
                            if (fcoption.getLabel().equalsIgnoreCase("selectedO365Licenses")) {//No I18N
                                o365Licenses = fcoption.getValue();
                            } else if (fcoption.getLabel().equalsIgnoreCase("isRemoveAllO365License")) {//No I18N
                                isRemoveAllLicences = Boolean.valueOf(fcoption.getValue());
                            }
                        }
                        if(isRemoveAllLicences){
                            actionInputValue.append(rb.getString("admp.auto.create_auto.text.clear_all_licenses"));//No I18N
                            actionInputDisplayValue.append(rb.getString("admp.auto.create_auto.text.clear_all_licenses"));//No I18N
                        }
                        else
                        {
                            try{
                                ArrayList<String> licenseList = new ArrayList<String>();
                                JSONObject inputJsonObj = new JSONObject(o365Licenses);
                                JSONArray licArray = inputJsonObj.getJSONArray("accountSKUDetailsList");//No I18N
                                for(int i = 0 ; i < licArray.length() ; i++)
                                {
                                    JSONObject licJson = licArray.getJSONObject(i);
                                    if(licJson.getBoolean("IS_SELECTED"))//No I18N
                                    {
                                        licenseList.add(licJson.getString("ACCOUNT_SKU_DISP_VAL"));//No I18N
                                    }
                                }
                                actionInputValue.append(StrUtil.getStringFromList(licenseList,LICENSELIST_TRIM_SIZE));
                                actionInputDisplayValue.append(StrUtil.getSemicolonSepString(licenseList));
                                if(licenseList.size() > LICENSELIST_TRIM_SIZE)
                                {
                                    actionInputValue.append(" ...");// No I18N
                                }
                            }catch(Exception e){
                                e.printStackTrace();
                            }
                        }
					}
                    else if (requestActionId.equals(WorkFlowUtil.SSP_WF_APPROVAL_PASSWORD_ACTION_ID) || requestActionId.equals(WorkFlowUtil.SSP_WF_APPROVAL_UNLOCK_USER_ACTION_ID)) {	/* No I18N */
                    	ArrayList<String> attribssp = new ArrayList<String>();
                    	for (FcOption fcOption : fcOptionList) {
							String label = fcOption.getLabel();
							attribssp.add(label);
						}
                    	actionInputValue.append(StrUtil.getSemicommaSepString(attribssp)); 
						actionInputDisplayValue.append(StrUtil.getSemicommaSepString(attribssp)); 
					}
					else if(requestActionId.equals(WorkFlowUtil.ACCOUNT_EXPIRES_ACTION_ID))
					{
						String type = "";
						for (FcOption fcOption : fcOptionList) {
							if(fcOption.getLabel().equalsIgnoreCase("type"))
							{
								type = fcOption.getValue();
							}
							else if(fcOption.getLabel().equalsIgnoreCase("value"))
							{
								String value = fcOption.getValue();
								if(type.equalsIgnoreCase("NDays"))
								{
									HashMap<String,String> map = new HashMap<String,String>();
									map.put("-1", "admp.mgmt.user_mgmt.enab_dis_users.input.never");
									map.put("0", "admp.common.matching_criteria.today");
									map.put("1", "admp.common.matching_criteria.tomorrow");
									map.put("7", "admp.common.matching_criteria.next_7_days");
									map.put("30", "admp.common.matching_criteria.next_30_days");
									
									if(map.containsKey(value))
									{
										actionInputDisplayValue.append(rb.getString("admp.common.attrib_disp_name.account_expiry_time")+ " : " +
												rb.getString(map.get(value)));
									}
									else
									{
										actionInputDisplayValue.append(rb.getString("admp.common.matching_criteria.next_no_of_days")+ ": "+
												value + " " + rb.getString("admp.mgmt.user_mgmt.cre_single_user.text_account_expires_days"));
									}
								}
								else
								{
									actionInputDisplayValue.append(rb.getString("admp.common.matching_criteria.custom_date_with_time")+ " : "+value);
								}
							}
						}
					}
                    else if (requestActionId.equals(WorkFlowUtil.ENABLE_LITIGATION_HOLD_ID)) {
                        String val = "";
                        for (FcOption fcOption : fcOptionList) {
                            String label = fcOption.getLabel();
                            if (label.equalsIgnoreCase("litigationHoldOwnerName")) {
                                val = EscapeUtil.htmlEscape(fcOption.getValue());
								
								actionInputDisplayValue.append(rb.getString("admp.report.o365.lit_hold_owner")+" : "+val); 
								actionInputDisplayValue.append(",<br/>");
					        }else if(label.equalsIgnoreCase("litigationHoldDuration")) {
					        	val = EscapeUtil.htmlEscape(fcOption.getValue());
					        	
			        			actionInputDisplayValue.append(rb.getString("admp.report.o365.lit_hold_duration")+" : "+val); 
								actionInputDisplayValue.append(",<br/>"); 
					        } 
                        }
                    }
                    else if (requestActionId.equals(WorkFlowUtil.ENABLE_LYNC_ACTION_ID)) {
                        String val = "";
                        for (FcOption fcOption : fcOptionList) {
                            String label = fcOption.getLabel();
                            if (label.equalsIgnoreCase("lyncServerName")) {
                                val = EscapeUtil.htmlEscape(fcOption.getValue());
								
								actionInputDisplayValue.append(rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.lync_server")+" : "+val); 
								actionInputDisplayValue.append(",<br/>");
					        }else if(label.equalsIgnoreCase("sipFormat")) {
					        	val = EscapeUtil.htmlEscape(fcOption.getValue());
					        	
			        			actionInputDisplayValue.append(rb.getString("admp.admin.custom_settgs.naming_formt.text.sip_format")+" : "+val); 
								actionInputDisplayValue.append(",<br/>"); 
					        } 
                        }
                    }
                    else if (requestActionId.equals(WorkFlowUtil.DISABLE_DELETE_REMOTE_MAILBOX_ACTION_ID)) {
                        String val = "";
                        for (FcOption fcOption : fcOptionList) {
                            String label = fcOption.getLabel();
                            if (label.equalsIgnoreCase("disableRemoteMailbox")) {
                                val = EscapeUtil.htmlEscape(fcOption.getValue());
                                if (Boolean.valueOf(val)) {
                                    actionInputDisplayValue.append(rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.office_365_disable_common") + " : " + true);
                                } else {
                                    actionInputDisplayValue.append(rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.office_365_delete_common") + " : " + true);
                                }
								actionInputDisplayValue.append(",<br/>"); 
					        }else if(label.equalsIgnoreCase("archiveMailbox")) {
								val = EscapeUtil.htmlEscape(fcOption.getValue());
								actionInputDisplayValue.append(rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.office_365_archive_disable")+" : "+val); 
								actionInputDisplayValue.append(",<br/>"); 
					        } 
                        }
                    } 
                    else if (requestActionId.equals(WorkFlowUtil.M365_MAIL_FORWARDING_ACTION_ID)) {
                    	String val = "";
                    	for (FcOption fcOption : fcOptionList) {
                            String label = fcOption.getLabel();
                            if (label.equalsIgnoreCase("forwardToOption")) {//No I18N
                                val = EscapeUtil.htmlEscape(fcOption.getValue());
								
								actionInputDisplayValue.append(rb.getString("admp.workflow.create_request.m365_mail_forward.audit.forward_to_option")+" : "+val); 
								actionInputDisplayValue.append(",<br/>");
					        }else if(label.equalsIgnoreCase("forwardAddressName")) {//No I18N
					        	val = EscapeUtil.htmlEscape(fcOption.getValue());
					        	
			        			actionInputDisplayValue.append(rb.getString("admp.workflow.create_request.m365_mail_forward.audit.forward_address")+" : "+val); 
								actionInputDisplayValue.append(",<br/>"); 
					        } else if(label.equalsIgnoreCase("deliverToMailboxAndForward")) {//No I18N
					        	val = EscapeUtil.htmlEscape(fcOption.getValue());
					        	
			        			actionInputDisplayValue.append(rb.getString("admp.workflow.create_request.m365_mail_forward.audit.deliver_to_mailbox_and_forward")+" : "+val); 
								actionInputDisplayValue.append(",<br/>"); 
					        }
                    	}
                    }
                    else if(Arrays.asList(WorkFlowUtil.SET_FOLDER_PERMISSIONS_IDS).contains(requestActionId) || Arrays.asList(WorkFlowUtil.REMOVE_FOLDER_PERMISSIONS_IDS).contains(requestActionId)){
                    	for (FcOption fcOption : fcOptionList) {
                    		String label = fcOption.getLabel();
                    		if(label.contains("permission_")) {//NOI18N
                    			JSONObject trustee = new JSONObject(fcOption.getValue());
                    			String aceType = trustee.getString("aceTypeId");
								if(aceType.equalsIgnoreCase("0")) {//No I18N
									aceType = rb.getString("admp.mgmt.fileserver.perm_mgmt.permission_type.allow");
								} else {
									aceType = rb.getString("admp.mgmt.fileserver.perm_mgmt.permission_type.deny");
								}
								String folderStr = trustee.get("selectedFolders").toString();
								JSONObject folderJson = new JSONObject(folderStr);
								
								actionInputDisplayValue.append(rb.getString("admp.mgmt.fileserver.perm_mgmt.folders") + " : ");
								actionInputDisplayValue.append(folderJson.keySet());
								actionInputDisplayValue.append(" ,");
								actionInputDisplayValue.append(rb.getString("admp.mgmt.fileserver.perm_mgmt.permission_applies_to") + " : ");
								actionInputDisplayValue.append(trustee.get("appliesToString").toString());
								actionInputDisplayValue.append(" ,");
								actionInputDisplayValue.append(rb.getString("admp.mgmt.fileserver.perm_mgmt.permission") + " : ");
								actionInputDisplayValue.append(trustee.get("permissionString").toString());
								actionInputDisplayValue.append(" ,");
								actionInputDisplayValue.append(rb.getString("admp.mgmt.fileserver.perm_mgmt.permission_type") + " : ");
								actionInputDisplayValue.append(aceType);
								actionInputDisplayValue.append(".<br/>");
								
                    		}
                    	}
                    }
                    else if (requestActionId.compareTo(WorkFlowUtil.HIDE_EXCHANGE_ADDR_LIST_ACTION_ID) == 0) {
					
						if(admpInput.getValue().equalsIgnoreCase("1")) {
							actionInputValue.append("<div class=\"flLeft\">"+rb.getString("admp.workflow.view_request.text.enable_hide_from_address_list")+"</div>");	/* No I18N */
							actionInputDisplayValue.append(rb.getString("admp.workflow.view_request.text.enable_hide_from_address_list"));	/* No I18N */
									
						}
						else if(admpInput.getMultipleInput().size() > 0 && admpInput.getMultipleInput().get(0).getValue().equalsIgnoreCase("1")) {
							actionInputValue.append("<div class=\"flLeft\">"+rb.getString("admp.workflow.view_request.text.enable_hide_from_address_list")+"</div>");	/* No I18N */
							actionInputDisplayValue.append(rb.getString("admp.workflow.view_request.text.enable_hide_from_address_list"));	/* No I18N */		
						}
						else
						{
							actionInputValue.append("<div class=\"flLeft\">"+rb.getString("admp.workflow.view_request.text.disable_hide_from_address_list")+"</div>");/* No I18N */
							actionInputDisplayValue.append(rb.getString("admp.workflow.view_request.text.disable_hide_from_address_list"));		/* No I18N */
						}
					}
					else if(requestActionId.compareTo(WorkFlowUtil.O365_MAILBOX_PROTOCOLS) == 0) {
						ArrayList<String> enabledProtocols = new ArrayList<String>();
						ArrayList<String> disabledProtocols = new ArrayList<String>();
						for (FcOption protocols : fcOptionList) {
							if(protocols.getIsSelected() && (!protocols.getLabel().equalsIgnoreCase("addReportObjs")) && (!protocols.getLabel().equalsIgnoreCase("dataSourceType"))) {	/*No I18N*/
								if(protocols.getValue().equalsIgnoreCase("1")) {//No I18N
									enabledProtocols.add(protocols.getLabel());
								} else if (protocols.getValue().equalsIgnoreCase("0")) {/*No I18N*/
									disabledProtocols.add(protocols.getLabel());
								}
							}
						}
						if(!enabledProtocols.isEmpty()) {
							actionInputDisplayValue.append(rb.getString("admp.auto.automation.text.enabled_protocols") + enabledProtocols.toString().replace("[", "").replace("]", ""));
							actionInputDisplayValue.append(".<br/>");
						}
						if(!disabledProtocols.isEmpty()) {
							actionInputDisplayValue.append(rb.getString("admp.auto.automation.text.disabled_protocols") + disabledProtocols.toString().replace("[", "").replace("]", ""));
							actionInputDisplayValue.append(".<br/>");
						}
					}
					else if(requestActionId.compareTo(WorkFlowUtil.O365_MAILBOX_DELEGATION) == 0) {
						for (FcOption fcOption : fcOptionList) {
							String label = fcOption.getLabel();
							if(!label.contains("addReportObjs") && !label.contains("dataSourceType") && !label.contains("isAddCurrentRecords") && !label.contains("integAdvncCriteriaId") && !label.contains("dbConfigId")) {
								JSONArray inputList = new JSONArray(fcOption.getValue());
								JSONObject grpObj = inputList.getJSONObject(0);
								JSONObject userObj = inputList.getJSONObject(1);
								actionInputDisplayValue.append(label + " - ");
								if(!grpObj.getJSONObject("label").isEmpty()) {
									Set<String> grpKeys = grpObj.getJSONObject("label").keySet();
									ArrayList<String> groups = new ArrayList<String>();
									for(String key: grpKeys) {
										groups.add(grpObj.getJSONObject("label").getString(key));
									}
									actionInputDisplayValue.append(rb.getString("admp.auto.automation.text.selected_groups") + groups.toString().replace("[", "").replace("]", ""));
									actionInputDisplayValue.append(".<br/>");
								}
								if(!userObj.getJSONObject("label").isEmpty()) {
									Set<String> userKeys = userObj.getJSONObject("label").keySet();
									ArrayList<String> users = new ArrayList<String>();
									for(String key: userKeys) {
										users.add(userObj.getJSONObject("label").getString(key));
									}
									actionInputDisplayValue.append(rb.getString("admp.auto.automation.text.selected_users") + users.toString().replace("[", "").replace("]", ""));
									actionInputDisplayValue.append(".<br/>");
								}
							}	
						}
					}
					else if(requestActionId.compareTo(WorkFlowUtil.O365_MAILBOX_PERMISSION_CHANGE) == 0) {
						Boolean autoMappingSelected = false, autoMappingValue = false;
						for (FcOption fcOption : fcOptionList) {
							String label = fcOption.getLabel();
							if(label.equalsIgnoreCase("autoMappingDisable")) {//No I18N
								autoMappingSelected = fcOption.getIsSelected();
								autoMappingValue = Boolean.valueOf(fcOption.getValue());
							} else if (label.contains("mailboxPermission_")) {//NOI18N
								JSONObject trustee = new JSONObject(fcOption.getValue());
								String aceType = trustee.getString("type");
								if(aceType.equalsIgnoreCase("0")) {//No I18N
									aceType = rb.getString("admp.mgmt.fileserver.perm_mgmt.permission_type.allow");
								} else {
									aceType = rb.getString("admp.mgmt.fileserver.perm_mgmt.permission_type.deny");
								}
								JSONObject permissions = trustee.getJSONObject("permissions");
								JSONArray selectedPermissionIds = trustee.getJSONArray("permId");
								String permissionStr = "";
								for(int i = 0; i < selectedPermissionIds.length(); i++) {
									if(i != selectedPermissionIds.length()-1) {
										permissionStr += permissions.getString(selectedPermissionIds.getString(i))+", ";
									} else {
										permissionStr += permissions.getString(selectedPermissionIds.getString(i));
									}
								}
								
								JSONObject users = trustee.getJSONObject("users");
								String userStr = "";
								String[] usersKeys = users.keySet().toArray(new String[0]);
								for(int i = 0; i < usersKeys.length; i++ ) {
									if(i != usersKeys.length-1) {
										userStr += users.getString(usersKeys[i])+", ";
									} else {
										userStr += users.getString(usersKeys[i]);
									}
								}
								
								actionInputDisplayValue.append(rb.getString("admp.popup.common.tabname_users") + " : ");
								actionInputDisplayValue.append(userStr);
								actionInputDisplayValue.append(", ");
								actionInputDisplayValue.append(rb.getString("reports.attributes.permissions") + " : ");
								actionInputDisplayValue.append(permissionStr);
								actionInputDisplayValue.append(", ");
								actionInputDisplayValue.append(rb.getString("admp.mgmt.fileserver.perm_mgmt.permission_type") + " : ");
								actionInputDisplayValue.append(aceType);
								actionInputDisplayValue.append(".<br/>");
							}
						}
						if(autoMappingSelected && autoMappingValue) {
							actionInputDisplayValue.append(rb.getString("admp.auto.automation.text.auto-mapping-disabled"));
						}
					} else if (requestActionId.compareTo(WorkFlowUtil.CREATE_M36_ACCOUNT_FOR_EXISTING_AD_USER) == 0) {
						for (FcOption fcOption : fcOptionList) {
							String label = fcOption.getLabel();
							String val = fcOption.getValue();
							if (label.equalsIgnoreCase("isDirSyncEnabled")) {//No i18n
								actionInputValue.append("<div class=\"flLeft PaddingRight10 \"><b>"+rb.getString("admp.workflow.export.is_Dir_Sync_Enabled")+"</b> : "+EscapeUtil.htmlEscape(val)+"</div>");	/* No I18N */
								actionInputDisplayValue.append(rb.getString("isDirSyncEnabled")+" :"+val); // No i18n
								
							} else if (label.equalsIgnoreCase("o365Domain")) {//No i18n
								actionInputValue.append("<div class=\"flLeft PaddingRight10 \"><b>"+rb.getString("admp.workflow.export.o365_Domain")+"</b> : "+EscapeUtil.htmlEscape(val)+"</div>");	/* No I18N */
								actionInputDisplayValue.append(" ,");//No I18N
								actionInputDisplayValue.append(rb.getString("O365Domain")+" :"+val); // No i18n
							}
						}
					}else if (requestActionId.compareTo(WorkFlowUtil.MODIFY_MANAGED_BY_OF_COMPUTERS) == 0) {
						for (FcOption fcOption : fcOptionList) {
							actionInputValue.append(EscapeUtil.htmlEscape(fcOption.getValue()));
							actionInputDisplayValue.append(fcOption.getLabel());
						}
					}
					else if (requestActionId.equals(WorkFlowUtil.SEND_NOTIFICATION_ACTION_ID)) {
						ArrayList<String> templateList = new ArrayList<String>(); //No I18N
						for (FcOption fcOption : fcOptionList) {
							if(admpInput.getName().equalsIgnoreCase("selectedTemplateNames")) {//No I18N
								if(!fcOption.getLabel().equalsIgnoreCase("dataSourceType") && !fcOption.getLabel().equalsIgnoreCase("isAddCurrentRecords") && !fcOption.getLabel().equalsIgnoreCase("dbConfigId") && !fcOption.getLabel().equalsIgnoreCase("integAdvncCriteriaId") && !fcOption.getLabel().equalsIgnoreCase("addReportObjs")) {	//No I18N
									String serverValue = fcOption.getValue(); 
									templateList.add(serverValue);	
								}
								
							}
						}
						if(!templateList.isEmpty()) {
							actionInputDisplayValue.append(rb.getString("admp.workflow.requests.text.template")); //No I18N
							actionInputDisplayValue.append(": ");		/*No I18N*/ 
							actionInputDisplayValue.append(StrUtil.getSemicommaSepString(templateList)); //No I18N
						}
					}
					else if(requestActionId.compareTo(WorkFlowUtil.NTFS_PERMISSION_GROUP_ACTION_ID) == 0 || requestActionId.compareTo(WorkFlowUtil.NTFS_PERMISSION_USER_ACTION_ID) == 0) {
						ArrayList<String> folderList = new ArrayList<String>();
						String permissionString = "";
						for (FcOption fcOption : fcOptionList) {
							if(fcOption.getLabel().equalsIgnoreCase("permissionDetails")) {//No I18N
								JSONObject permissionDetails = new JSONObject(fcOption.getValue());
								permissionString = permissionDetails.getString("permissionString");
							} else {
								folderList.add(fcOption.getLabel());
							}
						}
						
						actionInputDisplayValue.append(rb.getString("admp.mgmt.fileserver.perm_mgmt.folders") + " : ");
						actionInputDisplayValue.append(folderList.toString().replace("[", "").replace("]", ""));
						actionInputDisplayValue.append(".<br/>");
						
						actionInputDisplayValue.append(rb.getString("admp.mgmt.fileserver.perm_mgmt.permission") + " : ");
						actionInputDisplayValue.append(permissionString);
						actionInputDisplayValue.append(".<br/>");
					}
					else if(requestActionId.compareTo(WorkFlowUtil.M365_ROLES_USER_ACTION_ID) == 0 || requestActionId.compareTo(WorkFlowUtil.M365_ROLES_GROUP_ACTION_ID) == 0) {
						ArrayList<String> rolesList = new ArrayList<String>();
						String roleAssignmentTypeObj = "";
						for (FcOption fcOption : fcOptionList) {
							if(fcOption.getLabel().equalsIgnoreCase("roleAssignmentTypeObj")) {//No I18N
								Map<String,String> assignmentType = new HashMap<String, String>();
								
								assignmentType.put("all", rb.getString("admp.auto.acc.m365_role.all_active_and_eligible"));//No I18N
								assignmentType.put("eligible", rb.getString("admp.auto.acc.m365_role.eligible_only"));//No I18N
								assignmentType.put("active", rb.getString("admp.auto.acc.m365_role.active_only"));//No I18N
								
								JSONObject assignmentDetails = new JSONObject(fcOption.getValue());
								roleAssignmentTypeObj = assignmentType.get(assignmentDetails.getString("roleAssignmentType"));
							} else {
								rolesList.add(fcOption.getLabel());
							}
						}
						
						actionInputDisplayValue.append(rb.getString("jspf.view_admp_roles.roles") + " : ");
						actionInputDisplayValue.append(rolesList.toString().replace("[", "").replace("]", ""));
						actionInputDisplayValue.append(".<br/>");
						
						actionInputDisplayValue.append(rb.getString("admp.auto.acc.m365_role_assignment_type") + " : ");
						actionInputDisplayValue.append(roleAssignmentTypeObj);
						actionInputDisplayValue.append(".<br/>");
					}
					else if(requestActionId.compareTo(WorkFlowUtil.M365_APPLICATIONS_USER_ACTION_ID) == 0 || requestActionId.compareTo(WorkFlowUtil.M365_APPLICATIONS_GROUP_ACTION_ID) == 0) {
						ArrayList<String> m365AppNameList = new ArrayList<String>(); //No I18N
						for (FcOption fcOption : fcOptionList) {
							m365AppNameList.add(fcOption.getLabel());
						}
						if(!m365AppNameList.isEmpty()) {
							actionInputValue.append(EscapeUtil.htmlEscape(m365AppNameList.toString()));
							actionInputDisplayValue.append(rb.getString("admp.workflow.createrequest.selected_apps")+" : ");
							actionInputDisplayValue.append(StrUtil.getSemicolonSepString(m365AppNameList));
						}
					}
					else {
						ArrayList<Properties> additionalExeActions=WorkFlowUtil.getAdditionalExecutionActionDetails(requestId,true,rb);
						String revertDuration = getRevertDuration(additionalExeActions,rb);
						for (FcOption fcOption : fcOptionList) {
							if(!fcOption.getLabel().equals("addReportObjs") && !fcOption.getLabel().equals("dataSourceType") && !fcOption.getLabel().equals("dbConfigId") && !fcOption.getLabel().equals("integAdvncCriteriaId") && !fcOption.getLabel().equals("isAddCurrentRecords")) {	//No I18N
								//If remove all group membership is enabled then store group names to string so while printing that static message is enough
								if(fcOption.getLabel().equalsIgnoreCase("isRemoveAllGroup"))
								{
									isRemoveFromGroup = Boolean.parseBoolean(fcOption.getValue());
								}
								else
								{
									if(fcOption.getValue().startsWith("S-") && !fcOption.getLabel().equals("dbConfigId") && !fcOption.getLabel().equals("integAdvncCriteriaId") && !fcOption.getLabel().equals("isAddCurrentRecords") && !fcOption.getLabel().equals("dataSourceType"))//NO I18N
									{
										//to store group display name
										modifyGroupNameList.add(fcOption.getLabel());
									}
									
									if(requestActionId.equals(WorkFlowUtil.ADD_USER_TO_O365_GROUP) || requestActionId.equals(WorkFlowUtil.REMOVE_USER_FROM_O365_GROUP) 
											|| requestActionId.equals(WorkFlowUtil.REMOVE_GROUP_FROM_O365_GROUP) || requestActionId.equals(WorkFlowUtil.M365_GROUP_MEMBERSHIP_USER_ACTION_ID)
											|| requestActionId.equals(WorkFlowUtil.M365_GROUP_MEMBERSHIP_GROUP_ACTION_ID) || requestActionId.equals(WorkFlowUtil.ADD_GROUP_TO_O365_GROUP))
									{
										modifyGroupNameList.add(fcOption.getLabel());
									}
								}
							}
						}
						
						//If isRemoveFromGroup is enabled then only the static message is shown
						if(isRemoveFromGroup)
						{
							actionInputValue.append(rb.getString("admp.auto.create_auto.text.clear_existing_membership"));//No I18N
							actionInputDisplayValue.append(rb.getString("admp.auto.create_auto.text.clear_existing_membership"));//No I18N
						}
						else {
							//To remove "REVERT_GROUP_MEMBERSHIP_DURATION" key from group list
							modifyGroupNameList.remove("REVERT_GROUP_MEMBERSHIP_DURATION");//No I18N
							//If group names are fetched from admpInputs then append them to the displayInputValue
							if(!modifyGroupNameList.isEmpty())
							{
								actionInputValue.append(StrUtil.getStringFromList(modifyGroupNameList,OBJECTLIST_TRIM_SIZE));//No I18N
	                            actionInputDisplayValue.append(rb.getString("admp.workflow.createrequest.selected_groups")+" : ");
	                            actionInputDisplayValue.append(StrUtil.getSemicolonSepString(modifyGroupNameList));//No I18N
	                            if(modifyGroupNameList.size() > OBJECTLIST_TRIM_SIZE)
								{
									actionInputValue.append(" ...");// No I18N
								}
								
							}
							
							if(!revertDuration.equals("")) {
								actionInputDisplayValue.append(" ,");
								actionInputDisplayValue.append(rb.getString("admp.workflow.view_request.input_details.revert_changes") + " : ");	
								actionInputDisplayValue.append(revertDuration);
							}
						}
					}
				}
				else {
					// Single-valued inputs: passwords are masked when hidePassword is set and
					// escaped, the hide flag becomes enable or disable text, CSV permission
					// changes show name-value pairs, and other values are appended, escaped in the
					// HTML and raw in the display text.
					if(requestActionId.compareTo(WorkFlowUtil.PASSWORD_ACTION_ID) == 0)
					{
						String password = admpInput.getValue();
						if(hidePassword) {
							password = CommonUtil.getMaskValue();
						}
						password = EscapeUtil.htmlEscape(password);
						actionInputValue.append(password);
						actionInputDisplayValue.append(password);
					}
                    else if (requestActionId.compareTo(WorkFlowUtil.HIDE_EXCHANGE_ADDR_LIST_ACTION_ID) == 0) {
						if(admpInput.getValue().equalsIgnoreCase("1")) {
							actionInputValue.append("<div class=\"flLeft\">"+rb.getString("admp.workflow.view_request.text.enable_hide_from_address_list")+"</div>");	/* No I18N */
							actionInputDisplayValue.append(rb.getString("admp.workflow.view_request.text.enable_hide_from_address_list"));	/* No I18N */
						}
						else
						{
							actionInputValue.append("<div class=\"flLeft\">"+rb.getString("admp.workflow.view_request.text.disable_hide_from_address_list")+"</div>");/* No I18N */
							actionInputDisplayValue.append(rb.getString("admp.workflow.view_request.text.disable_hide_from_address_list"));		/* No I18N */
						}
					}
					else if (requestActionId.compareTo(WorkFlowUtil.CSV_MODIFY_NTFS_PERMISSIONS_ACTION_ID) == 0) {
						actionInputDisplayValue.append(admpInput.getName());
						actionInputDisplayValue.append("-");
						actionInputDisplayValue.append(admpInput.getValue());
						actionInputDisplayValue.append("<br/>");
					}
					else {// Single Input
						actionInputValue.append(EscapeUtil.htmlEscape(admpInput.getValue()));
						actionInputDisplayValue.append(admpInput.getValue());
					}
				}
			}
		}
		// Both summaries are stored in fields, so the getters return the result of the latest call
		// to this method.
		reqActionInputValue = actionInputValue.toString();
		reqActionInputDisplayValue = actionInputDisplayValue.toString();
		inputValuesMap.put("groupList",modifyGroupNameList);
		inputValuesMap.put("licenseList",o365Licenses);
		return inputValuesMap;
	}

	/**
	 * Picks the source of creation details: in the monitor flow, creation and template-based
	 * actions read per-task details and other actions read general user-creation details by task
	 * id; in the request flow everything is read by request id.
	 */
	public HashMap getRequestUserCreationDetails() {
		HashMap resultMap;
		if(isReqMonitorFlow) {
			if(requestActionId.equals(WorkFlowUtil.CREATE_USER_ACTION_ID)|| requestActionId.equals(WorkFlowUtil.CREATE_BULK_USER_ACTION_ID)
					|| requestActionId.equals(WorkFlowUtil.CREATE_GROUP_ACTION_ID) || requestActionId.equals(WorkFlowUtil.CREATE_CONTACT_ACTION_ID)
					|| requestActionId.equals(WorkFlowUtil.MODIFY_USER_ACTION_ID) || requestActionId.equals(WorkFlowUtil.CREATE_COMPUTERS_ACTION_ID)
					|| requestActionId.equals(WorkFlowUtil.MODIFY_GROUP_ACTION_ID) || requestActionId.equals(WorkFlowUtil.MODIFY_USERS_BY_CSV_WITH_TEMPLATE))
			{
				resultMap = WorkFlowCommit.getReqTaskUserCreationDetails(reqMonitorTaskId);
			}
			else
			{
				resultMap = WorkFlowCommit.getUserCreationDetails(reqMonitorTaskId);
			}
		}else {
			resultMap = WorkFlowCommit.getRequestUserCreationDetails(requestId);
		}
		
		return resultMap;
	}

	/**
	 * Deletes through a criteria on ADSMReqMonitorTask.REQ_MONITOR_TASK_ID, so the task row whose
	 * id matches this task's is removed.
	 */
	public void deleteTask() throws Exception{
		System.out.println("Going to delete the task : "+requestActionId);//No I18N
		Criteria criteria = new Criteria(Column.getColumn("ADSMReqMonitorTask", "REQ_MONITOR_TASK_ID"),reqMonitorTaskId,QueryConstants.EQUAL);		/* No I18N */
		CommonUtil.getPersistence().delete(criteria);
	}

	/**
	 * Builds the map handed to the listener in executeWfTask. MultipleInputs holds this task's own
	 * inputList object rather than a copy, and the listener may add entries that executeWfTask
	 * reads back.
	 */
	public HashMap getTaskInputDetailsMap() {
		HashMap inputDetails = new HashMap();
		inputDetails.put("REQUEST_ACTION", requestActionId);													/* No I18N */
		inputDetails.put("WF_ACTION_NAME", reqActionName);														/* No I18N */
		inputDetails.put("SUB_CATEGORY_NAME", subCategoryName);													/* No I18N */
		inputDetails.put("SUB_CATEGORY", reportSubcategory);													/* No I18N */
		inputDetails.put("MultipleInputs", getInputList());											/* No I18N */
		inputDetails.put("REPORT_ID", getReportId());															/* No I18N */
		inputDetails.put("SCHEDULE_ID", scheduleId);			// To process scheduling automations 
		
		return inputDetails;
	}

	public String getReqActionInputValue() {
		return reqActionInputValue;
	}

	public void setReqActionResultCount(Long reqActionResultCount){
		this.reqActionResultCount = reqActionResultCount;
	}

	/**
	 * Counts the objects a task affects and caches the result in reqActionResultCount: creation
	 * and attribute-update actions use getCreateUserTaskObjectCount, CVC tasks the size of the CVC
	 * property list, and other tasks the monitor-task count or the request result count, depending
	 * on the flow.
	 */
	public Long getReqActionResultCount() {
		
		if(requestActionId.compareTo(WorkFlowUtil.MODIFY_USER_ACTION_ID) == 0 || requestActionId.compareTo(WorkFlowUtil.CREATE_CONTACT_ACTION_ID) == 0 
				|| requestActionId.compareTo(WorkFlowUtil.CREATE_GROUP_ACTION_ID) == 0 || requestActionId.compareTo(WorkFlowUtil.CREATE_USER_ACTION_ID) == 0
				|| requestActionId.compareTo(WorkFlowUtil.CREATE_BULK_USER_ACTION_ID) == 0 || requestActionId.compareTo(WorkFlowUtil.MODIFY_USERATTIBUTES_ACTION_ID) == 0 
				|| requestActionId.compareTo(WorkFlowUtil.CREATE_COMPUTERS_ACTION_ID) == 0 || requestActionId.compareTo(WorkFlowUtil.MODIFY_GROUP_ACTION_ID) == 0
				|| requestActionId.compareTo(WorkFlowUtil.MODIFY_USERS_BY_CSV_WITH_TEMPLATE) == 0)
	    {
			reqActionResultCount = this.getCreateUserTaskObjectCount();
		}
		else if(isCVCRequest){
			ArrayList resultList = WorkFlowUtil.getCVCPropList(reqCVCDataId,reqMonitorTaskId,reportSubcategory,rb);
			reqActionResultCount = (long) resultList.size();
		}
		else{
			if(isReqMonitorFlow) {
				reqActionResultCount = (long) WorkFlow.getViewReqMonitorTaskCount(reqMonitorTaskId);
			}
			else{
				reqActionResultCount = (long) WorkFlow.getViewReqResultCount(requestId);
			}
		}
		return reqActionResultCount;
	}

	/**
	 * Decides and caches whether the executed task had failures. For non-creation actions, non-CVC
	 * monitor tasks use the failure count, CVC add/remove folder-permission tasks use the CVC
	 * failure count, and other cases keep a count of 0. Creation actions use the creation
	 * failed-object count. A count of 0 gives false, anything else true.
	 */
	public boolean hasFailedTasks() {
		long count = 0;
		if(requestActionId.compareTo(WorkFlowUtil.MODIFY_USER_ACTION_ID) != 0 && requestActionId.compareTo(WorkFlowUtil.CREATE_CONTACT_ACTION_ID) != 0 
				&& requestActionId.compareTo(WorkFlowUtil.CREATE_GROUP_ACTION_ID) != 0 && requestActionId.compareTo(WorkFlowUtil.CREATE_USER_ACTION_ID) != 0
				&& requestActionId.compareTo(WorkFlowUtil.CREATE_BULK_USER_ACTION_ID) != 0 && requestActionId.compareTo(WorkFlowUtil.MODIFY_USERATTIBUTES_ACTION_ID) != 0 
				&& requestActionId.compareTo(WorkFlowUtil.CREATE_COMPUTERS_ACTION_ID) != 0)
		{
			if(!isCVCRequest){
				if(isReqMonitorFlow){
					count = (long) WorkFlow.getViewReqMonitorTaskFailureCount(reqMonitorTaskId);
				}
			}
			else{
				if(requestActionId.compareTo(WorkFlowUtil.ADD_FOLDER_PERMISSION_ACTION_ID) == 0 || requestActionId.compareTo(WorkFlowUtil.REMOVE_FOLDER_PERMISSION_ACTION_ID) == 0){
					count = WorkFlowUtil.getFailedCVCFolderPermissionTaskCount(reqCVCDataId);
				}
			}
		}
		else
		{
			count = WorkFlowUtil.getCreateUserTaskFailedObjectCount(isReqMonitorFlow,reqMonitorTaskId,requestId,requestActionId);
		}
		
		if(count == 0){
			hasFailedTasks = false;
		}
		else{
			hasFailedTasks = true;
		}
		
		return hasFailedTasks;
	}

	public Long getReqActionResultCount(Long loginId){
		return getReqActionResultCount(loginId, false);
	}
	
	/**
	 * The admin login takes the unfiltered count. For other logins, creation actions are counted
	 * per technician, monitor-flow tasks are counted with preventSelfCert applied, and CVC or
	 * request-flow tasks fall back to the unfiltered method, which stores its result in the field
	 * returned here.
	 */
	public Long getReqActionResultCount(Long loginId, boolean preventSelfCert){
		if(loginId.equals(CommonUtil.ADMIN_LOGIN_ID)) {	//THis is because getCreateUserTaskObjectCount() returns objects regardless of who created the request
			return getReqActionResultCount();
		}
		if(requestActionId.compareTo(WorkFlowUtil.MODIFY_USER_ACTION_ID) == 0 || requestActionId.compareTo(WorkFlowUtil.CREATE_CONTACT_ACTION_ID) == 0 
				|| requestActionId.compareTo(WorkFlowUtil.CREATE_GROUP_ACTION_ID) == 0 || requestActionId.compareTo(WorkFlowUtil.CREATE_USER_ACTION_ID) == 0
				|| requestActionId.compareTo(WorkFlowUtil.CREATE_BULK_USER_ACTION_ID) == 0 || requestActionId.compareTo(WorkFlowUtil.MODIFY_USERATTIBUTES_ACTION_ID) == 0 
				|| requestActionId.compareTo(WorkFlowUtil.CREATE_COMPUTERS_ACTION_ID) == 0 || requestActionId.compareTo(WorkFlowUtil.MODIFY_GROUP_ACTION_ID) == 0
				|| requestActionId.compareTo(WorkFlowUtil.MODIFY_USERS_BY_CSV_WITH_TEMPLATE) == 0)
	    {
			reqActionResultCount = this.getCreateUserTaskObjectCount(loginId);
		}
		else if(isCVCRequest){
			getReqActionResultCount();
		}
		else{
			if(isReqMonitorFlow) {
				reqActionResultCount = (long) WorkFlow.getViewReqMonitorTaskCount(requestId,reqMonitorTaskId,loginId, preventSelfCert);
			}
			else{
				getReqActionResultCount();
			}
		}
		return reqActionResultCount;
	}

	public Long getUserCreationId() {
		HashMap resultMap = getRequestUserCreationDetails();
		Long userCreationID = (Long)resultMap.get("USER_CREATION_ID");
		return userCreationID;
	}

	/**
	 * Returns attribute definitions for the creation view. Creation actions take
	 * attributeListString from a same-named input, template-based modifies take a JSON array of
	 * LDAP names from allLdapNames, and other actions take the totalAttributes option, where the
	 * last match wins. Semicolon lists are parsed as numeric ids, so "3;7" becomes [3, 7]; an
	 * empty or non-numeric part throws NumberFormatException to the caller. A null lookup result
	 * is replaced by an empty list.
	 */
	@SuppressWarnings("unchecked")
	public ArrayList getUserDetailsAttribList() {
		ArrayList<Hashtable> attributeList = null;
		String attributeListString = "";
		
		/*Get attributeListString based on request action*/
		if(requestActionId.compareTo(WorkFlowUtil.CREATE_USER_ACTION_ID) == 0 || requestActionId.compareTo(WorkFlowUtil.CREATE_BULK_USER_ACTION_ID) == 0
				)
		{
			for (AdmpInput admpInput : this.getInputList())
			{
				if(admpInput.getName().equalsIgnoreCase("attributeListString"))//No I18N
				{
					attributeListString = admpInput.getValue();
				}
			}
		}
		else if(requestActionId.compareTo(WorkFlowUtil.MODIFY_USERS_BY_CSV_WITH_TEMPLATE) == 0)
		{
			for (AdmpInput admpInput : this.getInputList())
			{
				if(admpInput.getName().equalsIgnoreCase("allLdapNames"))//No I18N
				{
					attributeListString = admpInput.getValue();
				}
			}
		}
		else
		{
			for (AdmpInput admpInput : inputList)
			{
				for(FcOption fcoption : admpInput.getMultipleInput())
				{
					if(fcoption.getLabel().equalsIgnoreCase("totalAttributes"))//No I18N
					{
						attributeListString = fcoption.getValue();			
					}	
				}
			}
		}
		/*using built attributeList to which is done to each request*/ 
		if(requestActionId.compareTo(WorkFlowUtil.MODIFY_USERS_BY_CSV_WITH_TEMPLATE) == 0)
		{
			JSONArray jsonArray = new JSONArray();
			if(attributeListString != null && attributeListString.length() > 0){
				jsonArray = new JSONArray(attributeListString);
			}
			String[] attribNamesList = new String[jsonArray.length()];
			for(int i=0;i<jsonArray.length();i++){
				String attribName = jsonArray.getString(i);
				attribNamesList[i] = attribName;	
			}
			attributeList = AddUserHandler.getInstance().getAttributeTableMap(attribNamesList,true);
		}
		else
		{
			String[] attribList = attributeListString.split(";");//No I18N
			int[] attribIdList = new int[attribList.length];
			for(int i=0;i<attribList.length;i++){
				Integer attribId = Integer.parseInt(attribList[i]);
				attribIdList[i] = attribId;	
			}
			attributeList = AddUserHandler.getInstance().getAttributeTableMap(attribIdList);
		}
		if(attributeList == null){
			attributeList = new ArrayList<Hashtable>();
		}
			
		return attributeList;
	}

	/**
	 * Returns display inputs for creation-style tasks: the container shown as "name(domain)" plus
	 * the template name or the no-template text. Other actions are rendered by TaskInputsUtil from
	 * the first input's options. Exceptions are swallowed, so an empty inputList or a failed
	 * lookup yields the list built so far, often empty.
	 */
	@SuppressWarnings("unchecked")
	public ArrayList<AdmpInput> getUserDetailsInputs(AdventNetResourceBundle rb){
		ArrayList<AdmpInput> taskInputDetails = new ArrayList<AdmpInput>();
		try{
			HashMap resultMap = this.getRequestUserCreationDetails();
			
			if(requestActionId.compareTo(WorkFlowUtil.CREATE_USER_ACTION_ID) == 0 || requestActionId.compareTo(WorkFlowUtil.CREATE_BULK_USER_ACTION_ID) == 0
					|| requestActionId.compareTo(WorkFlowUtil.CREATE_GROUP_ACTION_ID) == 0 || requestActionId.compareTo(WorkFlowUtil.CREATE_CONTACT_ACTION_ID) == 0
					|| requestActionId.compareTo(WorkFlowUtil.MODIFY_USER_ACTION_ID) == 0 ||requestActionId.compareTo(WorkFlowUtil.CREATE_COMPUTERS_ACTION_ID) == 0
					|| requestActionId.compareTo(WorkFlowUtil.MODIFY_GROUP_ACTION_ID) == 0 || requestActionId.compareTo(WorkFlowUtil.MODIFY_USERS_BY_CSV_WITH_TEMPLATE) == 0)
			{
				String domainName = (String)resultMap.get("DOMAIN_NAME");
	    		Long userCreationID = (Long)resultMap.get("USER_CREATION_ID");
	    		String containerName = (String)resultMap.get("CONTAINER_NAME");
	    		String templateName = (String)resultMap.get("TEMPLATE_NAME");
	    		if(templateName == null)
	    		{
	    			templateName = rb.getString("admp.workflow.viewrequest.user_request_no_template_selected");//No I18N
	    		}
	    		else
	    		{
	    			templateName = rb.getString(templateName);
	    		}
	    		AdmpInput admpInputs = new AdmpInput(rb.getString("admp.workflow.requests.text.container"), containerName+"("+domainName+")", false);//No I18N
	    		taskInputDetails.add(admpInputs);
	    		admpInputs = new AdmpInput(rb.getString("admp.workflow.requests.text.template"), templateName, false);//No I18N
	    		taskInputDetails.add(admpInputs);
			}
			else
			{
				String attribString = "";
				String customAttribString = "";
				String searchQueryAttrbString = "";
				
				
				taskInputDetails = TaskInputsUtil.getModifyUserAttribInput(inputList.get(0).getMultipleInput(), rb);
			}

		}
		catch(Exception e) {}
		return taskInputDetails;
	}

	/**
	 * Chooses the result columns. Creation and modify actions use fixed status property arrays.
	 * Template-based modifies read allLdapNames, first keep up to VIEW_COLUMNS_COUNT names that
	 * appear in AutomationConstants.keyLdapNames (dropping distinguishedName) in input order, then
	 * fill from the remaining input names. If keyLdapNames held sn and title, the input [sn, mail,
	 * distinguishedName, title, dept] would give [sn, title, mail, distinguishedName]. On error
	 * the result stays null.
	 */
	public String[] getUserDetailsResultAttribList() {
		String[] resultAttribList = null;
		if(requestActionId.compareTo(WorkFlowUtil.CREATE_USER_ACTION_ID) == 0 || requestActionId.compareTo(WorkFlowUtil.CREATE_BULK_USER_ACTION_ID) == 0)
		{
			resultAttribList = UserMgmtUtil.statusProp;
		}
		else if(requestActionId.compareTo(WorkFlowUtil.CREATE_GROUP_ACTION_ID) == 0 || requestActionId.compareTo(WorkFlowUtil.MODIFY_GROUP_ACTION_ID) == 0)
		{
			resultAttribList = UserMgmtUtil.groupStatusProp;
		}
		else if(requestActionId.compareTo(WorkFlowUtil.CREATE_CONTACT_ACTION_ID) == 0)
		{
			resultAttribList = UserMgmtUtil.contactStatusProp;
		}
		else if(requestActionId.compareTo(WorkFlowUtil.CREATE_COMPUTERS_ACTION_ID) == 0)
		{
			resultAttribList = UserMgmtUtil.computerStatusProp;
		}
		else if(requestActionId.compareTo(WorkFlowUtil.MODIFY_USER_ACTION_ID) == 0)
		{
			resultAttribList = UserMgmtUtil.statusProp;
		}
		else if(requestActionId.compareTo(WorkFlowUtil.MODIFY_USERS_BY_CSV_WITH_TEMPLATE) == 0)
		{
			try
			{
				ArrayList<String> attribArrayList = new ArrayList<String>();
				for (AdmpInput admpInput : this.getInputList())
				{
					if(admpInput.getName().equalsIgnoreCase("allLdapNames"))//No I18N
					{
						JSONArray attribArray = new JSONArray(admpInput.getValue());
						for(int i=0;i<attribArray.length();i++)
						{
							attribArrayList.add(attribArray.getString(i));							
						}
						break;
					}
				}
				ArrayList<String> resultLdapNameList = new ArrayList<String>();
				for(String attribName : attribArrayList)
				{
					for(int i = 0; i < AutomationConstants.keyLdapNames.length; i++ )
					{
						if(attribName.equalsIgnoreCase(AutomationConstants.keyLdapNames[i]))
						{
							if(!attribName.equalsIgnoreCase("distinguishedName"))
							{
								resultLdapNameList.add(attribName);
							}							
							
							// Break the loop when 4 columns have been added
							if(resultLdapNameList.size() == VIEW_COLUMNS_COUNT)
							{
								break;
							}
						}
					}	
					// Break the outer loop
					if(resultLdapNameList.size() == VIEW_COLUMNS_COUNT)
					{
						break;
					}
				}
				if(resultLdapNameList.size() < VIEW_COLUMNS_COUNT)
				{
					for(String attribName : attribArrayList)
					{
						if(!resultLdapNameList.contains(attribName))
						{
							resultLdapNameList.add(attribName);
							
							if(resultLdapNameList.size() == VIEW_COLUMNS_COUNT)
							{
								break;
							}
						}
					}
				}
				resultAttribList = resultLdapNameList.toArray(new String[resultLdapNameList.size()]);
			}
			catch(Exception e)
			{
				System.out.println(e.getMessage());
				e.printStackTrace();
			}
		}
		else 
		{
			// Other actions read totalAttributes, falling back to validSelected, map the ids to
			// column names, and apply the same pick-then-fill rule against
			// AutomationConstants.keyColumnNames; once a value is found in one input, later inputs
			// without totalAttributes keep it.
			String totalAttributeList = "";
			for (AdmpInput admpInput : inputList)
			{
				for(FcOption fcoption : admpInput.getMultipleInput())
				{
					if(fcoption.getLabel().equalsIgnoreCase("totalAttributes"))//No I18N
					{
						totalAttributeList = fcoption.getValue();			
					}	
				}
				if(totalAttributeList.equals(""))
				{
					for(FcOption fcoption : admpInput.getMultipleInput())
					{
						if(fcoption.getLabel().equalsIgnoreCase("validSelected"))//No I18N
						{
							totalAttributeList = fcoption.getValue();			
						}	
					}
				}
			}
			String[] attributeIdsArray = totalAttributeList.split(";");//No I18N
			ArrayList<String> attributeList = ReportAttributesUtil.getAttributeNameList(attributeIdsArray,"ATTRIB_COLUMN_NAME");//No I18N;
			
			ArrayList<String> resultLdapNameList = new ArrayList<String>();
					for(String attribName : attributeList)
					{
						for(int i = 0; i < AutomationConstants.keyColumnNames.length; i++ )
						{
							if(attribName.equalsIgnoreCase(AutomationConstants.keyColumnNames[i]))
							{
								resultLdapNameList.add(attribName);
								// Break the loop when 4 columns have been added
								if(resultLdapNameList.size() == VIEW_COLUMNS_COUNT)
								{
									break;
								}
							}
						}	
						if(resultLdapNameList.size() == VIEW_COLUMNS_COUNT)
						{
							break;
						}
					}
			if(resultLdapNameList.size() < VIEW_COLUMNS_COUNT)
			{
				for(String attribName : attributeList)
				{
					if(!resultLdapNameList.contains(attribName))
					{
						resultLdapNameList.add(attribName);
						if(resultLdapNameList.size() == VIEW_COLUMNS_COUNT)
						{
							break;
						}
					}
				}
			}
			resultAttribList = resultLdapNameList.toArray(new String[resultLdapNameList.size()]);
		}
		return resultAttribList;
	}

	/**
	 * Removal is allowed only while the request has a workflow status and the task is neither
	 * executed nor rejected; an unknown status blocks removal.
	 */
	public boolean isAllowToRemoveObject(Long loginId)
	{
		boolean isAllow = true;
		Integer WFstatusId = WorkFlowUtil.getReqMonitorFollowedWFStatus(requestId);
		if(WFstatusId != null)
		{
			/*If requested is successfully executed or rejected or deleted the don't allow the allow to remove*/
			if((isExecuted || WFstatusId.compareTo(WorkFlowUtil.WORKFLOW_STATUS_REJECTED) == 0) ) {
				isAllow = false;
			}
		}
		else
		{
			isAllow = false;
		}
		
		return isAllow;
	}
	
	/**
	 * Allows running the next task when the business workflow rule for the request returns 0 as
	 * the next element for the current status and count, and this task has not run; a null status
	 * leaves it disallowed.
	 */
	public boolean isAllowToRunSuccessiveTask()
	{
		boolean isAllow = false;
		HashMap requestDetails = WorkFlow.getRequestWorkflowDetails(requestId);
		Long ruleId = (Long)requestDetails.get("ruleId");
		Integer wFstatusId = (Integer)requestDetails.get("WFStatus");
		Long wFCount = (Long)requestDetails.get("WFCount");
		Integer currentWorkFlow = 0;
		if(wFstatusId != null)
		{
			currentWorkFlow = BusinessWorkflowRule.getBusinessWorkflowRule(ruleId).getNextElement(wFstatusId, wFCount); 
			if(currentWorkFlow == 0 && !isExecuted) {
				isAllow = true;
			}
		}
		
		return isAllow;
	}
	
	/**
	 * Finds the creation record id for the task, from ReqMonitorTaskCSVImportResult by task id in
	 * the monitor flow or from ADSMWorkFlowUserCreation by request id otherwise, and counts
	 * objects under it. Attribute-update tasks count distinct USER_INDEX values in
	 * ADSMAUNamingAttributes; creation actions use the bulk object total. Without a record, or for
	 * other actions, the count is 0.
	 */
	public Long getCreateUserTaskObjectCount() {
		//check if user.creation id is there for this task id..
		Long count = 0L;
		Long userCreationId = null;
		if(isReqMonitorFlow){
			try
		    {
                Criteria crit = new Criteria(Column.getColumn("ReqMonitorTaskCSVImportResult","REQ_MONITOR_TASK_ID"), reqMonitorTaskId, QueryConstants.EQUAL); //No I18N
                DataObject dataObj = CommonUtil.getPersistence().get("ReqMonitorTaskCSVImportResult", crit); //No I18N
        
                if(!dataObj.isEmpty())
                {
                    Row r = dataObj.getRow("ReqMonitorTaskCSVImportResult"); //No I18N
                    userCreationId = (Long) r.get("USER_CREATION_ID"); //No I18N
                }
            }
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
		else
		{
			try
			{
                Criteria crit = new Criteria(Column.getColumn("ADSMWorkFlowUserCreation", "REQUEST_ID"),requestId,QueryConstants.EQUAL);		/* No I18N */
		 		DataObject dataObj = CommonUtil.getPersistence().get("ADSMWorkFlowUserCreation", crit);			/* No I18N */
                 
                if(!dataObj.isEmpty())
                {
		     		Row r = dataObj.getRow("ADSMWorkFlowUserCreation");									/* No I18N */
		     		userCreationId = (Long) r.get("USER_CREATION_ID");									/* No I18N */
                }
		 	}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
		
		if(userCreationId != null){
			if(requestActionId.compareTo(WorkFlowUtil.MODIFY_USERATTIBUTES_ACTION_ID) == 0) {
				try {
					SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMAUNamingAttributes"));	/* No I18N */
			        Column col = Column.getColumn("ADSMAUNamingAttributes", "USER_INDEX");	/* No I18N */
			        Criteria crit = new Criteria(Column.getColumn("ADSMAUNamingAttributes", "USER_CREATION_ID"), userCreationId, QueryConstants.EQUAL);	/* No I18N */
			        Column countColumn = col.distinct();
			        query.addSelectColumn(countColumn.count());
			        query.setCriteria(crit);
			        count = (long) DBUtil.getCount(query);
				}
				catch(Exception ex) {
					ex.printStackTrace();
				}
			}
			else if(requestActionId.compareTo(WorkFlowUtil.CREATE_USER_ACTION_ID) == 0 || requestActionId.compareTo(WorkFlowUtil.CREATE_BULK_USER_ACTION_ID) == 0
					|| requestActionId.compareTo(WorkFlowUtil.CREATE_GROUP_ACTION_ID) == 0 || requestActionId.compareTo(WorkFlowUtil.CREATE_CONTACT_ACTION_ID) == 0
					|| requestActionId.compareTo(WorkFlowUtil.MODIFY_USER_ACTION_ID) == 0 || requestActionId.compareTo(WorkFlowUtil.CREATE_COMPUTERS_ACTION_ID) == 0
					|| requestActionId.compareTo(WorkFlowUtil.MODIFY_GROUP_ACTION_ID) == 0 || requestActionId.compareTo(WorkFlowUtil.MODIFY_USERS_BY_CSV_WITH_TEMPLATE) == 0)
			{
				count = (long) FcLayoutViewHandler.getBulkObjectDetailsTotalCount(userCreationId);
			}
		}
		
		return count;
		
	}	
	
	/**
	 * Same lookup as the no-argument version, except that creation actions assigned through an
	 * assignee macro count only the objects the macro gives this technician, returning 0 when that
	 * lookup returns null. The IS_ASSIGNED_BY_MACRO entry is unboxed directly, so the macro hash
	 * must contain it.
	 */
	public Long getCreateUserTaskObjectCount(Long loginId) {
		//check if user.creation id is there for this task id..
		Long count = 0L;
		Long userCreationId = null;
		if(isReqMonitorFlow){
			try
		    {
                Criteria crit = new Criteria(Column.getColumn("ReqMonitorTaskCSVImportResult","REQ_MONITOR_TASK_ID"), reqMonitorTaskId, QueryConstants.EQUAL); //No I18N
                DataObject dataObj = CommonUtil.getPersistence().get("ReqMonitorTaskCSVImportResult", crit); //No I18N
        
                if(!dataObj.isEmpty())
                {
                    Row r = dataObj.getRow("ReqMonitorTaskCSVImportResult"); //No I18N
                    userCreationId = (Long) r.get("USER_CREATION_ID"); //No I18N
                }
            }
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
		else
		{
			try
			{
                Criteria crit = new Criteria(Column.getColumn("ADSMWorkFlowUserCreation", "REQUEST_ID"),requestId,QueryConstants.EQUAL);		/* No I18N */
		 		DataObject dataObj = CommonUtil.getPersistence().get("ADSMWorkFlowUserCreation", crit);			/* No I18N */
                 
                if(!dataObj.isEmpty())
                {
		     		Row r = dataObj.getRow("ADSMWorkFlowUserCreation");									/* No I18N */
		     		userCreationId = (Long) r.get("USER_CREATION_ID");									/* No I18N */
                }
		 	}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
		
		if(userCreationId != null){
			if(requestActionId.compareTo(WorkFlowUtil.MODIFY_USERATTIBUTES_ACTION_ID) == 0) {
				try {
					SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMAUNamingAttributes"));	/* No I18N */
			        Column col = Column.getColumn("ADSMAUNamingAttributes", "USER_INDEX");	/* No I18N */
			        Criteria crit = new Criteria(Column.getColumn("ADSMAUNamingAttributes", "USER_CREATION_ID"), userCreationId, QueryConstants.EQUAL);	/* No I18N */
			        Column countColumn = col.distinct();
			        query.addSelectColumn(countColumn.count());
			        query.setCriteria(crit);
			        count = (long) DBUtil.getCount(query);
				}
				catch(Exception ex) {
					ex.printStackTrace();
				}
			}
			else if(requestActionId.compareTo(WorkFlowUtil.CREATE_USER_ACTION_ID) == 0 || requestActionId.compareTo(WorkFlowUtil.CREATE_BULK_USER_ACTION_ID) == 0
					|| requestActionId.compareTo(WorkFlowUtil.CREATE_GROUP_ACTION_ID) == 0 || requestActionId.compareTo(WorkFlowUtil.CREATE_CONTACT_ACTION_ID) == 0
					|| requestActionId.compareTo(WorkFlowUtil.MODIFY_USER_ACTION_ID) == 0 || requestActionId.compareTo(WorkFlowUtil.CREATE_COMPUTERS_ACTION_ID) == 0
					|| requestActionId.compareTo(WorkFlowUtil.MODIFY_GROUP_ACTION_ID) == 0 || requestActionId.compareTo(WorkFlowUtil.MODIFY_USERS_BY_CSV_WITH_TEMPLATE) == 0)
			{
				Hashtable macroHash =  WFAssigneeMacroUtil.getMacroBasedTechnicianHash(requestId,loginId);
				Boolean isMacroBasedTechnician = (Boolean) macroHash.get("IS_ASSIGNED_BY_MACRO");
				if(isMacroBasedTechnician){
					String macro = (String) macroHash.get("MACRO");
					Hashtable hash = WFAssigneeMacroHandler.getObjectsForTechnician(macro, requestId, loginId);
					if(hash != null){
						return (long)hash.size();
					}
					else{
						return 0L;
					}
				}
				else{
					count = (long) FcLayoutViewHandler.getBulkObjectDetailsTotalCount(userCreationId);
				}
				
			}
		}
		
		return count;
		
	}	
	
	/**
	 * Derives the report id from the current action id; callers run it after requestActionId is
	 * loaded.
	 */
	public void setReportId()
	{
		reportId = ReportsUtil.getRequestReportId(requestActionId);
	}

	public Integer getReportId() {
		return reportId;
	}

	/**
	 * Returns export columns. In the monitor flow, unexecuted tasks remap report ids 46, 47, 65,
	 * 8058 and 8062 to 72 through 76, and certification mode asks for the action column; the
	 * request flow uses the per-request column list. getColumnList repeats the same remapping, so
	 * changing one table without the other makes export and view columns differ.
	 */
	public ArrayList<Properties> getAttributeListForExport() {

		ArrayList<Properties> columnList = new ArrayList<Properties>();
		if(isReqMonitorFlow){
			int report_id = reportId;
			/*Not yet executed tasks use the corresponding view report*/
			if(!isExecuted) {
				switch (reportId)
				{
					case 46 :
						report_id = 72;
						break;
					case 47 :
						report_id = 73;
						break;
					case 65 :
						report_id = 74;
						break;
					case 8058 :
						report_id = 75;
						break;
					case 8062 :
						report_id = 76;
						break;
					default :
						break;
				}
			}
			boolean isActionNeeded = false;
			if(requestMode.equals(AutomationConstants.REQUEST_ACCESS_CERTIFICATION_MODE)) {
				isActionNeeded = true;
			}
			columnList = WFAttributeHandler.getInstance().getAttributeListForExport(report_id,requestId,isActionNeeded);
		}
		else{
			columnList = WFAttributeHandler.getInstance().getAttributeListForExport(requestId);
		}
		return columnList;
	}

	public ArrayList<HashMap> getColumnList() {
		ArrayList<HashMap> columnList;
		if(isReqMonitorFlow){
			int report_id = reportId;
			/*Not yet executed tasks use the corresponding view report*/
			if(!isExecuted) {
				switch (reportId)
				{
					case 46 :
						report_id = 72;
						break;
					case 47 :
						report_id = 73;
						break;
					case 65 :
						report_id = 74;
						break;
					case 8058 :
						report_id = 75;
						break;
					case 8062 :
						report_id = 76;
						break;
					default :
						break;
				}
			}
			// The message column is dropped for report id 8011 after remapping, and for
			// certification requests whose workflow status is not committed.
			boolean includeMessageColumn = (report_id != 8011);
			
			boolean isActionNeeded = false;
			if(requestMode.equals(AutomationConstants.REQUEST_ACCESS_CERTIFICATION_MODE)) {
				isActionNeeded = true;
				
				Integer wfStatusId = WorkFlowUtil.getWorkflowStatus(requestId);
				if(wfStatusId.compareTo(WorkFlowUtil.WORKFLOW_STATUS_COMMITED) != 0) {
					includeMessageColumn = false;
				}
				
			}
			columnList = WFAttributeHandler.getInstance().getModifiedColumns(report_id,includeMessageColumn,isActionNeeded);
		}
		else{
			columnList = WFAttributeHandler.getInstance().getDefaultViewRequestColumnList(requestId);
		}
		
		return columnList;
	}

	/**
	 * Sort column comes from the report id in the monitor flow and from the request's defaults
	 * otherwise.
	 */
	public Integer getSortColumnId() {
		Integer attribId = 0;
		if(isReqMonitorFlow){
			attribId = WorkFlowUtil.getModifiedSortColumnId(reportId);
		}
		else{
			attribId = WorkFlowUtil.getDefaultSortColumnId(requestId);
		}
		return attribId;
		
	}

	public ArrayList getRequestResultRows(Hashtable requestProperties,ArrayList<HashMap> columnList,Hashtable multipleValuesSids){
		return getRequestResultRows(requestProperties, columnList, multipleValuesSids, CommonUtil.ADMIN_LOGIN_ID);			
	}
	
	/**
	 * Fetches one page of result rows. RANGE (Integer) and FROM_INDEX (Long) must be present,
	 * since they are unboxed; preventSelfCertification defaults to false and domainName to an
	 * empty string. The details table is the request's own table unless the action is a cloud
	 * management or revoke action, which uses O365Users or, for group actions, O365Groups. Routing
	 * order is ACC, then CVC, then monitor flow, then request flow.
	 */
	public ArrayList getRequestResultRows(Hashtable requestProperties,ArrayList<HashMap> columnList,Hashtable multipleValuesSids,Long loginId){
		ArrayList resultList = null;
		Integer range =  (Integer) requestProperties.get("RANGE");		/* No I18N */
		Long startIndex = (Long) requestProperties.get("FROM_INDEX");   /* No I18N */
		String ascending = (String) requestProperties.get("ascending");  /* No I18N */
		Integer sortAttributeId = (Integer) requestProperties.get("attributeId");/* No I18N */
		boolean preventSelfCertification = requestProperties.containsKey("preventSelfCertification") ? (Boolean) requestProperties.get("preventSelfCertification") : false; /*No i18N*/
		String searchText = null;
		if(requestProperties.containsKey("searchText")) {	/* No I18N */
			searchText = (String) requestProperties.get("searchText");	/* No I18N */
		}
		String statusFilter = null;
		if(requestProperties.containsKey("statusFilter")) {	/* No I18N */
			statusFilter = (String) requestProperties.get("statusFilter");	/* No I18N */
		}

		String domainName = (String) requestProperties.getOrDefault("domainName", ""); 
		
		String detailsTableName = null;
		if(!Arrays.asList(WorkFlowUtil.O365_MGMT_ACTION_IDS).contains(requestActionId) && !ACCConstants.O365_ACC_REVOKE_WF_ACTION_IDS.contains(requestActionId)) {	/* No I18N */
			detailsTableName = WorkFlowUtil.getDetailsTableName(requestId);
		} else if(!Arrays.asList(WorkFlowUtil.O365_GROUP_MGMT_ACTION_IDS).contains(requestActionId) && !ACCConstants.O365_ACC_GROUP_REVOKE_WF_ACTION_IDS.contains(requestActionId)) {	/* No I18N */
			detailsTableName = "O365Users"; /* No I18N */
		} else {
			detailsTableName = "O365Groups";	/* No I18N */
		}
		if(isACCTaskResultFlow)	{
			resultList = WorkFlow.getACCReqMonitorTaskIdResult(reqMonitorTaskId,requestId,startIndex.intValue(),range,sortAttributeId,columnList,ascending,detailsTableName,multipleValuesSids,loginId,searchText,preventSelfCertification,statusFilter,domainName);
		} else if(isCVCRequest){
			resultList = WorkFlow.getCVCReqMonitorTaskIdResult(reqMonitorTaskId,reqCVCDataId,reportSubcategory,startIndex.intValue(),range.intValue(),columnList,multipleValuesSids,rb);
		}
		else if(isReqMonitorFlow)
		{
			resultList = WorkFlow.getReqMonitorTaskIdResult(reqMonitorTaskId,requestId,startIndex.intValue(), range.intValue(), sortAttributeId,columnList, ascending,detailsTableName,multipleValuesSids,loginId,searchText,preventSelfCertification,statusFilter);	
		}
		else
		{
			resultList = WorkFlow.getRequestResult(requestId, startIndex.intValue(), range, null,columnList,sortAttributeId, ascending,detailsTableName,multipleValuesSids);
		}
		return resultList;
	}
	
	//get count of rows in view result including searchtext
		public Long getRequestResultRowsCount(Hashtable requestProperties,ArrayList<HashMap> columnList,Hashtable multipleValuesSids,Long loginId){
			Long count = null;
			String ascending = (String) requestProperties.get("ascending");  /* No I18N */
			Integer sortAttributeId = (Integer) requestProperties.get("attributeId");/* No I18N */
			boolean preventSelfCertification = (Boolean) requestProperties.get("preventSelfCertification");
			String searchText = null;
			if(requestProperties.containsKey("searchText")) {	/* No I18N */
				searchText = (String) requestProperties.get("searchText");	/* No I18N */
			}
			String detailsTableName = null;
			if(!Arrays.asList(WorkFlowUtil.O365_MGMT_ACTION_IDS).contains(requestActionId) && !ACCConstants.O365_ACC_REVOKE_WF_ACTION_IDS.contains(requestActionId)) {	/* No I18N */
				detailsTableName = WorkFlowUtil.getDetailsTableName(requestId);
			} else if(!Arrays.asList(WorkFlowUtil.O365_GROUP_MGMT_ACTION_IDS).contains(requestActionId) && !ACCConstants.O365_ACC_GROUP_REVOKE_WF_ACTION_IDS.contains(requestActionId)) {	/* No I18N */
				detailsTableName = "O365Users"; /* No I18N */
			} else {
				detailsTableName = "O365Groups";	/* No I18N */
			}
			if(isCVCRequest   || (!isReqMonitorFlow)){
				count = getReqActionResultCount(loginId);
			}
			else
			{
				count= WorkFlow.getReqMonitorTaskIdResultCount(reqMonitorTaskId,requestId,sortAttributeId,columnList, ascending,detailsTableName,multipleValuesSids,loginId,searchText,preventSelfCertification);	
			}
			return count;
		}
	
	/**
	 * A null properties table leaves range and start index at -1, and those values are passed
	 * through to the monitor-task query as they are.
	 */
	public ArrayList getRequestModifyPermissionResultRows(Hashtable requestProperties,ArrayList<HashMap> columnList,Long loginId){
		ArrayList resultList = null;
		Integer range = -1;		/* No I18N */
		Long startIndex = (long) -1;   /* No I18N */
		if (requestProperties!=null){ 
			range =  (Integer) requestProperties.get("RANGE");		/* No I18N */
			startIndex = (Long) requestProperties.get("FROM_INDEX");   /* No I18N */
		}
		resultList = WorkFlow.getReqMonitorTaskIdResult(reqMonitorTaskId,requestId,startIndex.intValue(),range.intValue(),columnList,loginId);	
		return resultList;
	}

	/**
	 * Export counterpart of getRequestResultRows: the same details-table choice and routing order,
	 * but without paging, and with the status filter passed as an Integer.
	 */
	public ArrayList getRequestResult(ArrayList<Properties> columnList,Hashtable multipleValuesSids,Integer attributeId,String ascending,Long loginId,String searchText,Integer statusFilter){	

		ArrayList resultList = null;
		String detailsTableName = null;	
		if(!Arrays.asList(WorkFlowUtil.O365_MGMT_ACTION_IDS).contains(requestActionId) && !ACCConstants.O365_ACC_REVOKE_WF_ACTION_IDS.contains(requestActionId)) {	/* No I18N */
			detailsTableName = WorkFlowUtil.getDetailsTableName(requestId);
		} else if(!Arrays.asList(WorkFlowUtil.O365_GROUP_MGMT_ACTION_IDS).contains(requestActionId) && !ACCConstants.O365_ACC_GROUP_REVOKE_WF_ACTION_IDS.contains(requestActionId)) {	/* No I18N */
			detailsTableName = "O365Users"; /* No I18N */
		} else {
			detailsTableName = "O365Groups";	/* No I18N */
		}
		if(isACCTaskResultFlow) {
			resultList = WorkFlow.getACCReqMonitorTaskIdExportResult(reqMonitorTaskId, requestId,columnList,detailsTableName,multipleValuesSids,attributeId, ascending,loginId,searchText, statusFilter);
		}
		else if(isCVCRequest){
			resultList = WorkFlow.getCVCReqMonitorTaskIdResult(reqMonitorTaskId,reqCVCDataId,reportSubcategory,columnList,multipleValuesSids,rb);
		}
		else if(isReqMonitorFlow){
			resultList = WorkFlow.getReqMonitorTaskIdResult(reqMonitorTaskId,requestId,columnList,detailsTableName,multipleValuesSids,attributeId, ascending,loginId,searchText,statusFilter);
		}
		else{
			resultList = WorkFlow.getRequestResultToExport(requestId,columnList,multipleValuesSids,attributeId, ascending);
		}
		return resultList;
	}

	public Long getRequestActionId() {
		return requestActionId;
	}

	public Long getReqMonitorTaskId() {
		return reqMonitorTaskId;
	}
	
	public void setReqMonitorTaskId(Long reqMonitorTaskId) {
		this.reqMonitorTaskId =  reqMonitorTaskId;
	}

	public Long getReqMonitorTaskSetId(){
		return reqMonitorTaskSetId;
	}

	public String getReqActionName() {
		return reqActionName;
	}

	public String getSubCategoryName() {
		return subCategoryName;
	}

	public String getListenerClassName() {
		return listenerClassName;
	}

	public Long getActionId() {
		return actionId;
	}

	public Integer getReportSubcategory() {
		return reportSubcategory;
	}

	public Integer getReportCategory() {
		return reportCategory;
	}

	public boolean isReqMonitorFlow(){
		return isReqMonitorFlow;
	}

	public boolean isCVCRequest() {
		return isCVCRequest;
	}
	
	public Long getRequestId() {
		return requestId;
	}
	
	public boolean isACCTaskResultFlow() {
		return isACCTaskResultFlow;
	}
	
	public ArrayList<AdmpInput> getInputList() {

		return inputList;
	}

	/**
	 * An empty summary is replaced by "-" and stored, so later calls also return "-".
	 */
	public String getReqActionInputDisplayValue() {
		if(reqActionInputDisplayValue.equals(""))			/* No I18N */
		{
			reqActionInputDisplayValue = "-";				/* No I18N */
		}
		return reqActionInputDisplayValue;
	}

	public void setReqActionInputDisplayValue(String reqActionInputDisplayValue) {
		this.reqActionInputDisplayValue = reqActionInputDisplayValue;
	}

	public Long getReqCVCDataId() {
		return reqCVCDataId;
	}

	/**
	 * Builds a JSON description of the task. When a creation record exists, every object's
	 * attribute values, including the added status column, and the first value of each custom
	 * attribute are placed in a single inner array wrapped in RESULT_DETAIL_LIST, and
	 * INPUT_DETAILS lists the submitted values. Otherwise rows are fetched with fixed paging and
	 * sort properties and converted per column, object details are added, and the inputs are
	 * flattened to label-value pairs. Exceptions are printed and the partly built object is
	 * returned.
	 */
	@SuppressWarnings("unchecked")
	public JSONObject getTaskDetails(AdventNetResourceBundle rb) 
	{
		JSONObject taskObj = new JSONObject();
		try 
		{
			Hashtable multipleValuesSids = new Hashtable();
			taskObj.put("TASK_ID", this.getReqMonitorTaskId());	/* No I18N */
			taskObj.put("REQUEST_ACTION_ID", this.getRequestActionId());	/* No I18N */
			taskObj.put("REQUEST_ACTION", rb.getString(this.getReqActionName()));	/* No I18N */
			taskObj.put("RESULT_COUNT", this.getReqActionResultCount());	/* No I18N */
			
			// Each getUserCreationId call repeats the creation-details lookup; this path calls it
			// three more times.
			if(this.getUserCreationId() != null)
			{
				ArrayList<Hashtable> attribList = this.getUserDetailsAttribList();
				List<Hashtable> userInputDetails = AddUserHandler.getInstance().getUserDetailsList(this.getUserCreationId(),attribList);
				
				Hashtable hash1 = new Hashtable();
				hash1.put("RELATIONAL_TYPE", 0); /* No I18N */
				hash1.put("ATTRIB_COLUMN_NAME", "CREATION_MESSAGE"); /* No I18N */
				hash1.put("ATTRIB_LDAP_NAME", "Status"); /* No I18N */
				hash1.put("ATTRIB_DISP_NAME", "admp.mgmt.common.text.status"); /* No I18N */ 
				// The status column is appended before getCreationStatus so that the creation
				// message appears among each object's values.
				attribList.add(hash1);
				
				ArrayList<Hashtable> resultList = AddUserHandler.getInstance().getCreationStatus(this.getUserCreationId(),attribList);
				
				
				JSONArray resultDetailsList = new JSONArray(); 
				JSONArray resultDetail = new JSONArray();
				
				for(Hashtable resultItem : resultList){
					ArrayList<Hashtable> resultEntryList = (ArrayList<Hashtable>) resultItem.get("USER_VALUES");
					
					for(Hashtable resultEntry : resultEntryList)
					{
						JSONObject resultData = new JSONObject();
						resultData.put("LDAP_NAME",resultEntry.get("ATTRIB_LDAP_NAME"));	/* No I18N */
						resultData.put("DISPLAY_NAME", rb.getString((String)resultEntry.get("ATTRIB_DISP_NAME")));	/* No I18N */
						if(resultEntry.containsKey("ATTRIB_VALUE")) {
							resultData.put("VALUE", resultEntry.get("ATTRIB_VALUE"));	/* No I18N */
						}
						else {
							resultData.put("VALUE", "-");	/* No I18N */
						}
						resultDetail.put(resultData);
					}
				}
				
				Hashtable customAttributeList = AddUserHandler.getInstance().getCustomAttributesList(this.getUserCreationId());
				for(Object userIndex : customAttributeList.keySet()){
					Hashtable cutomAttributes = (Hashtable) customAttributeList.get(userIndex);
					for(Object attribute : cutomAttributes.keySet() ){
						JSONObject customAttribDetail = new JSONObject();
						customAttribDetail.put("LDAP_NAME", attribute); /* No I18N */
						customAttribDetail.put("DISPLAY_NAME", attribute); /* No I18N */
						// Custom attributes can hold several values; only the first is reported.
						customAttribDetail.put("VALUE", ((List) cutomAttributes.get(attribute)).get(0)); /* No I18N */
						resultDetail.put(customAttribDetail);
					}
				}
				
				resultDetailsList.put(resultDetail);
				
				taskObj.put("RESULT_DETAIL_LIST", resultDetailsList);	/* No I18N */
				
				JSONArray multipleInputs = new JSONArray();
				for(Hashtable userInputDetail : userInputDetails)
				{
					List<Hashtable> userValues = (List<Hashtable>) userInputDetail.get("USER_VALUES");
					for(Hashtable userValue : userValues)
					{
						JSONObject userInput = new JSONObject();
						userInput.put("label", userValue.get("ATTRIB_LDAP_NAME")); /* No I18N */
						userInput.put("value", userValue.get("ATTRIB_VALUE")); /* No I18N */
						multipleInputs.put(userInput);
					}
				}
				
				for(Object userIndex : customAttributeList.keySet()){
					Hashtable cutomAttributes = (Hashtable) customAttributeList.get(userIndex);
					for(Object attribute : cutomAttributes.keySet() ){
						JSONObject userInput = new JSONObject();
						userInput.put("label", attribute); /* No I18N */
						userInput.put("value", ((List) cutomAttributes.get(attribute)).get(0)); /* No I18N */
						multipleInputs.put(userInput);
					}
				}
				
					
				taskObj.put("INPUT_DETAILS", multipleInputs);	/* No I18N */
			}
			else
			{
				Hashtable requestProperties = new Hashtable();
				requestProperties.put("RANGE", 0); /* No I18N */
				requestProperties.put("FROM_INDEX", 1L); /* No I18N */
				requestProperties.put("attributeId", 11001); /* No I18N */
				requestProperties.put("ascending", "true"); /* No I18N */
				
				// getColumnList is evaluated twice here, once for fetching rows and once for
				// converting them, so both calls must return the same columns.
				taskObj.put("RESULT_DETAIL_LIST", convertResultDetails(this.getRequestResultRows(requestProperties,this.getColumnList(),multipleValuesSids),this.getColumnList(), multipleValuesSids,rb));
				
				taskObj.put("OBJECT_DETAILS", getObjectDetails());
				
				ArrayList<AdmpInput> inputList = this.getInputList();
				JSONArray multiInput = new JSONArray();
				for(AdmpInput input : inputList)
				{
					if(!input.getIsMultiple())
					{
						JSONObject inputObject = new JSONObject();
						inputObject.put("label", input.getName());
						inputObject.put("value", input.getValue());
						multiInput.put(inputObject);
					}
					else 
					{
						ArrayList<FcOption> options = input.getMultipleInput(); 
						for(FcOption option : options)
						{
							JSONObject inputObject = new JSONObject();
							inputObject.put("label", option.getLabel());
							inputObject.put("value", option.getValue());
							multiInput.put(inputObject);
						}
					}
				}
				taskObj.put("INPUT_DETAILS", multiInput);	/* No I18N */
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return taskObj;
	}

	@SuppressWarnings("unchecked")
	private JSONArray getObjectDetails() {
		JSONArray objectDetailsList = new JSONArray();
		try
		{
			ArrayList<HashMap> attribList = new ArrayList<HashMap>();
			
			HashMap hash1 = new HashMap();
			hash1.put("RELATIONAL_TYPE", 0); /* No I18N */
			hash1.put("ATTRIB_ID",1); /* No I18N */
			hash1.put("ATTRIB_COLUMN_NAME", "SAM_ACCOUNT_NAME"); /* No I18N */
			hash1.put("ATTRIB_LDAP_NAME", "sAMAccountName"); /* No I18N */
			hash1.put("TABLE_NAME", "ADSMUserGeneralDetails"); /* No I18N */
			hash1.put("ATTRIB_DISP_NAME", "admp.common.attrib_disp_name.sam_name"); /* No I18N */
			attribList.add(hash1);
			
			HashMap hash2 = new HashMap();
			hash2.put("RELATIONAL_TYPE", 0); /* No I18N */
			hash2.put("ATTRIB_ID",2); /* No I18N */
			hash2.put("ATTRIB_COLUMN_NAME", "DOMAIN_NAME"); /* No I18N */
			hash2.put("ATTRIB_LDAP_NAME", "domainName"); /* No I18N */
			hash2.put("TABLE_NAME", "ADSMUserGeneralDetails"); /* No I18N */
			hash2.put("ATTRIB_DISP_NAME", "admp.common.attrib_disp_name.domain_name"); /* No I18N */
			attribList.add(hash2);
			
			Hashtable requestProperties = new Hashtable();
			requestProperties.put("RANGE", 0); /* No I18N */
			requestProperties.put("FROM_INDEX", 1L); /* No I18N */
			requestProperties.put("attributeId", 11001); /* No I18N */
			requestProperties.put("ascending", "true"); /* No I18N */
			
			ArrayList<HashMap> resultList = this.getRequestResultRows(requestProperties,attribList,new Hashtable(),CommonUtil.ADMIN_LOGIN_ID);
			
			for(HashMap result : resultList) {
				JSONObject resultData = new JSONObject();
				for(HashMap column : attribList) {
					resultData.put(column.get("ATTRIB_LDAP_NAME").toString(), result.get(column.get("ATTRIB_ID")));
				}
				objectDetailsList.put(resultData);
			}
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return objectDetailsList;
	}

	@SuppressWarnings("unchecked")
	private static JSONArray convertResultDetails(ArrayList<HashMap> resultList,ArrayList<HashMap> columnList,Hashtable multipleValuesSids,AdventNetResourceBundle rb) 
	{
		JSONArray resultDetailList = new JSONArray();
		WFAttributeHandler.getInstance().getMultipleValues(columnList,multipleValuesSids,ReportsUtil.TABLE_KEY,null);
		try
		{
			for(HashMap result : resultList)
			{
				String objectGUID = (String) result.get("OBJECT_GUID");
				Hashtable multipleValueProps = (Hashtable) multipleValuesSids.get(objectGUID);
				
				JSONArray resultDetail = new JSONArray();
				for(HashMap column : columnList)
				{
					JSONObject resultData = new JSONObject();
					resultData.put("LDAP_NAME",column.get("ATTRIB_LDAP_NAME"));	/* No I18N */
					resultData.put("DISPLAY_NAME", rb.getString((String)column.get("ATTRIB_DISP_NAME")));	/* No I18N */
					if(result.containsKey(column.get("ATTRIB_ID")))
					{
						resultData.put("VALUE", result.get(column.get("ATTRIB_ID")));	/* No I18N */
					}
					else
					if(multipleValueProps != null)
					{
						ArrayList multipleValuesList = (ArrayList) multipleValueProps.get(column.get("ATTRIB_ID"));	/* No I18N */
						if(multipleValuesList != null)
						{
							JSONArray multipleValueArray = new JSONArray();
							for(Object value : multipleValuesList)
							{
								multipleValueArray.put(value);
							}
							resultData.put("VALUE", multipleValueArray);	/* No I18N */
						}
						else
						{
							resultData.put("VALUE", "-");	/* No I18N */
						}
					}
					else
					{
						resultData.put("VALUE", "-");	/* No I18N */
					}
					resultDetail.put(resultData);
				}
				
				resultDetailList.put(resultDetail);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return resultDetailList;
	}

	/**
	 * Acts only when paramName is Container. Creation actions update the container on the creation
	 * record and the OU_NAME field of objects already listed under it; other actions rewrite
	 * SERVER_VALUE on the multi-input row whose CLIENT_VALUE is Container for this task's first
	 * input. The in-memory inputList is not refreshed, and errors, such as no matching row, are
	 * printed.
	 */
	public void updateInputValues(String paramName, String paramValue) {
		try
		{
			if(paramName.equals("Container"))	/* No I18N */
			{
				if(requestActionId.compareTo(WorkFlowUtil.CREATE_USER_ACTION_ID) == 0 || requestActionId.compareTo(WorkFlowUtil.CREATE_BULK_USER_ACTION_ID) == 0
						|| requestActionId.compareTo(WorkFlowUtil.CREATE_GROUP_ACTION_ID) == 0 || requestActionId.compareTo(WorkFlowUtil.CREATE_CONTACT_ACTION_ID) == 0
						|| requestActionId.compareTo(WorkFlowUtil.MODIFY_USER_ACTION_ID) == 0 ||requestActionId.compareTo(WorkFlowUtil.CREATE_COMPUTERS_ACTION_ID) == 0
						|| requestActionId.compareTo(WorkFlowUtil.MODIFY_GROUP_ACTION_ID) == 0  || requestActionId.compareTo(WorkFlowUtil.MODIFY_USERS_BY_CSV_WITH_TEMPLATE) == 0)
				{
					HashMap resultMap = getRequestUserCreationDetails();
					String domainName = (String)resultMap.get("DOMAIN_NAME");
		    		Long userCreationID = (Long)resultMap.get("USER_CREATION_ID");
		    		Long layoutId = (Long)resultMap.get("LAYOUT_ID");
		    		FcLayoutUpdateHandler.updateObjectCreationIdDetails(userCreationID,domainName,paramValue,layoutId);
		    		//Added changes for already created objects
		    		Long templateCategoryId = FcLayoutViewHandler.getTemplateCategoryId(layoutId);
		    		ArrayList<Long> objectIndexIds = FcLayoutUtil.getObjectIndexIds(userCreationID);
		    		FcLayoutUpdateHandler.updateBulkMgmtFieldEntries(objectIndexIds,templateCategoryId,"OU_NAME",paramValue);	//No I18N
				}
				else
				{
					Long singleInputId = getSingleInputId();
		        	Criteria criteria = new Criteria(
		                    Column.getColumn("ReqMonitorTaskMultiInput", "TASK_SINGLE_INPUT_ID"),	/* No I18N */
		                    singleInputId, QueryConstants.EQUAL);
		        	criteria= criteria.and(new Criteria(Column.getColumn("ReqMonitorTaskMultiInput", "CLIENT_VALUE"), paramName, QueryConstants.EQUAL));	/* No I18N */
		        	DataObject dataObject = CommonUtil.getPersistence().get("ReqMonitorTaskMultiInput", criteria);										/* No I18N */
		        	Row row = dataObject.getFirstRow("ReqMonitorTaskMultiInput");	/* No I18N */
		        	row.set("SERVER_VALUE",paramValue);														/* No I18N */
					dataObject.updateRow(row);
					CommonUtil.getPersistence().update(dataObject);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the TASK_SINGLE_INPUT_ID of the first input row of this task, or 0 when there is
	 * none or the lookup fails.
	 */
	private Long getSingleInputId() {
		Long inputId = 0L;
		try
		{
			Criteria criteria = new Criteria(
                    Column.getColumn("ReqMonitorTaskInputDetails", "REQ_MONITOR_TASK_ID"),	/* No I18N */
                    reqMonitorTaskId, QueryConstants.EQUAL);
        	DataObject dataObject = CommonUtil.getPersistence().get("ReqMonitorTaskInputDetails", criteria);										/* No I18N */
        	Row row = dataObject.getFirstRow("ReqMonitorTaskInputDetails");	/* No I18N */
        	inputId = (Long)row.get("TASK_SINGLE_INPUT_ID");
		}
        catch(Exception e)
        {
        	e.printStackTrace();
        }
        return inputId;
	}
	
	/**
	 * Scans the additional actions for the three revert-duration names and describes the value of
	 * the last match; with no match it returns an empty string, which callers test to skip the
	 * revert line. An action without actionName throws NullPointerException.
	 */
	public static String getRevertDuration(ArrayList<Properties> additionalExeActions,AdventNetResourceBundle rb) {
		String revertDuration = "";
		
		for (Properties prop : additionalExeActions) {
			String actionName = prop.getProperty("actionName"); //No I18N
			if(actionName.equals("REVERT_GROUP_MEMBERSHIP_DURATION") || actionName.equals("REVERT_PERMISSION_DURATION") || actionName.equals("REVERT_ENABLE_USER_DURATION")) {
				revertDuration = WorkFlowUtil.getDurationDescription(prop.getProperty("value"),rb);
			}			
		}

		return revertDuration;
	}
}
