/*
 * Reads workflow request actions and their inputs from the persistence layer and reshapes them
 * into HashMap and AdmpInput lists. The monitor-task methods read a DataObject that already holds
 * ADSMReqMonitorTask, ADSMWorkFlowActions, ADSMRequestSubCategory and the input tables. They share
 * getMultipleInputs(Long, DataObject) to turn ReqMonitorTaskInputDetails rows into input maps, and
 * getRequestActionDetailsMap fetches such a DataObject itself. The request-id overload runs its
 * own join query and then calls a private query for each action's inputs. The last two methods
 * turn the FcOption list of an attribute-modify action into display inputs or a JSON description,
 * and most methods print any exception and return whatever they had built by then.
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
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.ReportAttributesUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigningrules.WFRuleConstants;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static helpers and one logger, with no other state, so the methods can be called in
 * any order.
 */
public class TaskInputsUtil {

	/**
	 * Taken by the name "WFLogger", so these messages go to the same logger as any other code that
	 * asks for that name; used for the container-input line and the request-id summary.
	 */
	private static Logger out = Logger.getLogger("WFLogger");

	/**
	 * Builds one map per ADSMReqMonitorTask row in the given DataObject whose task-set id matches,
	 * in the DataObject's row order. Action name, sub-category, class and management id are copied
	 * only when a matching ADSMWorkFlowActions row is present; the inputs, REQUEST_ACTION and
	 * taskDetailsId keys are added in every case. Nothing is queried here, so the caller must
	 * already have loaded all these tables into dataObject.
	 */
	public static ArrayList<HashMap> getRequestActionDetails(
			Long autoMonitorTaskSetId, DataObject dataObject) {

		ArrayList<HashMap> multipleActions = new ArrayList<HashMap>();

		try {

			Iterator it = dataObject.getRows("ADSMReqMonitorTask",
					new Criteria(Column.getColumn("ADSMReqMonitorTask",
							"REQ_MONITOR_TASKSET_ID"), autoMonitorTaskSetId,
							0));
			while (it.hasNext()) {
				Row reqMonitorTaskRow = (Row) it.next();
				HashMap singleAction = new HashMap();

				// REQUEST_ACTION holds the WF_ACTION_ID that links this task to its
				// ADSMWorkFlowActions row below.
				Long requestActionId = (Long) reqMonitorTaskRow.get("REQUEST_ACTION");
				Long reqMonitorTaskId = (Long) reqMonitorTaskRow.get("REQ_MONITOR_TASK_ID");

				Row actionRow = dataObject.getRow("ADSMWorkFlowActions",
						new Criteria(Column.getColumn("ADSMWorkFlowActions",
								"WF_ACTION_ID"), requestActionId,
								0));

				if (actionRow != null) {
					singleAction.put("WF_ACTION_NAME", actionRow.get("WF_ACTION_NAME"));

					Integer subCategory = (Integer) actionRow.get("SUB_CATEGORY");
					// The sub-category row must also be in the DataObject; if it is absent the get
					// below throws, the catch ends the loop, and the list holds only the actions
					// built before it.
					Row subCategoryRow = dataObject.getRow("ADSMRequestSubCategory",
							new Criteria(Column.getColumn(
									"ADSMRequestSubCategory", "SUB_CATEGORY"),
									subCategory, 0));
					String subCategoryName = (String) subCategoryRow
							.get("SUB_CATEGORY_NAME");
					singleAction.put("SUB_CATEGORY_NAME", subCategoryName);
					singleAction.put("SUB_CATEGORY",actionRow.get("SUB_CATEGORY"));
					singleAction.put("CLASS_NAME", actionRow.get("CLASS_NAME"));
					singleAction.put("MGMT_ACTION_ID", actionRow.get("MGMT_ACTION_ID"));
				}

				// Inputs are looked up by REQ_MONITOR_TASK_ID in the same DataObject, so a task
				// with no input rows gets an empty list rather than null.
				ArrayList<HashMap> multipleInputs = getMultipleInputs(reqMonitorTaskId, dataObject);
				singleAction.put("MultipleInputs", multipleInputs);
				singleAction.put("REQUEST_ACTION", requestActionId);
				singleAction.put("taskDetailsId", reqMonitorTaskId);

				multipleActions.add(singleAction);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return multipleActions;
	}

	/**
	 * Loads one monitor task, its inputs and its action with a single joined query. It returns a
	 * map with the same keys as the task-set overload, except that SUB_CATEGORY_NAME is not filled
	 * and the id is stored under reqMonitorTaskId instead of taskDetailsId. On a failure the map
	 * keeps whatever keys were put before the exception, possibly none.
	 */
	public static HashMap getRequestActionDetailsMap(Long reqMonitorTaskId){

		HashMap singleAction = new HashMap();
		try{
			Criteria criteria = new Criteria(Column.getColumn("ADSMReqMonitorTask",
							"REQ_MONITOR_TASK_ID"), reqMonitorTaskId,
							0);

			// The joins pull the input details, their multi-value rows and the action definition
			// into one DataObject, so getMultipleInputs can read them without further queries.
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMReqMonitorTask"));
			query.addJoin(new Join("ADSMReqMonitorTask", "ReqMonitorTaskInputDetails", new String[] {
						"REQ_MONITOR_TASK_ID" }, new String[] { "REQ_MONITOR_TASK_ID" }, 2));
			query.addJoin(new Join("ReqMonitorTaskInputDetails", "ReqMonitorTaskMultiInput", new String[]{
						"TASK_SINGLE_INPUT_ID" }, new String[]{"TASK_SINGLE_INPUT_ID"}, 1));
			query.addJoin(new Join("ADSMReqMonitorTask", AutomationConstants.ADSMWorkFlowActions, new String[]{
						"REQUEST_ACTION" }, new String[]{"WF_ACTION_ID"}, 2));
			query.addSelectColumn(Column.getColumn(null, "*"));
			query.setCriteria(criteria);
			ArrayList<HashMap> multipleInputs = new ArrayList<HashMap>();

			DataObject dataObject = CommonUtil.getPersistence().get(query);
			// Takes the first ADSMReqMonitorTask row; the criteria on REQ_MONITOR_TASK_ID limits
			// the result to the requested task.
			Row reqMonitorTaskRow = dataObject.getRow("ADSMReqMonitorTask");
			Long requestActionId = (Long)reqMonitorTaskRow.get("REQUEST_ACTION");

			Row actionRow = dataObject.getRow("ADSMWorkFlowActions",
					new Criteria(Column.getColumn("ADSMWorkFlowActions",
							"WF_ACTION_ID"), requestActionId,
							0));

			if (actionRow != null) {
				singleAction.put("WF_ACTION_NAME", actionRow.get("WF_ACTION_NAME"));

				Integer subCategory = (Integer) actionRow.get("SUB_CATEGORY");
				singleAction.put("SUB_CATEGORY",actionRow.get("SUB_CATEGORY"));
				singleAction.put("CLASS_NAME", actionRow.get("CLASS_NAME"));
				singleAction.put("MGMT_ACTION_ID", actionRow.get("MGMT_ACTION_ID"));
			}

			multipleInputs = getMultipleInputs(reqMonitorTaskId, dataObject);
			singleAction.put("MultipleInputs", multipleInputs);
			singleAction.put("REQUEST_ACTION", requestActionId);
			singleAction.put("reqMonitorTaskId", reqMonitorTaskId);
		}catch(Exception e){
			e.printStackTrace();
		}
		return singleAction;
	}

	/**
	 * Turns each ReqMonitorTaskInputDetails row of the task into a map with VARIABLE_NAME and
	 * ISMULTIPLE. A single-valued input also carries VALUE; a multi-valued one carries
	 * multipleInputs instead, a list of FcOption built from its ReqMonitorTaskMultiInput rows.
	 * Example: a row with IS_MULTIPLE_VALUE true and two multi-input rows gives {ISMULTIPLE=true,
	 * VARIABLE_NAME=..., multipleInputs=[two options]} and no VALUE key.
	 */
	public static ArrayList<HashMap> getMultipleInputs(Long reqMonitorTaskId,
			DataObject dataObject) {

		ArrayList<HashMap> multipleInputs = new ArrayList<HashMap>();

		try {

			HashMap singleInput = null;
			Iterator it = dataObject.getRows("ReqMonitorTaskInputDetails",
					new Criteria(Column.getColumn("ReqMonitorTaskInputDetails",
							"REQ_MONITOR_TASK_ID"), reqMonitorTaskId,
							0));

			while (it.hasNext()) {

				singleInput = new HashMap();
				Row inputDetailsRow = (Row) it.next();
				String inputName = (String)inputDetailsRow.get("VARIABLE_NAME");
				String inputValue = (String)inputDetailsRow.get("VALUE");
				Boolean isMultiple = (Boolean) inputDetailsRow.get("IS_MULTIPLE_VALUE");
				if(isMultiple){
					singleInput.put("ISMULTIPLE",true);
					singleInput.put("VARIABLE_NAME", inputName);
					// Multi-value rows are matched by TASK_SINGLE_INPUT_ID, the same key the join
					// in getRequestActionDetailsMap uses, so they must be present in the same
					// DataObject.
					Iterator multiInputIterator = dataObject.getRows("ReqMonitorTaskMultiInput",
						new Criteria(Column.getColumn("ReqMonitorTaskMultiInput",
								"TASK_SINGLE_INPUT_ID"), inputDetailsRow.get("TASK_SINGLE_INPUT_ID"),
								0));

					ArrayList<FcOption> inputsList = new ArrayList<>();
					while(multiInputIterator.hasNext()){
						Row multiInputRow = (Row)multiInputIterator.next();
						FcOption fcOption = new FcOption((String)multiInputRow.get("SERVER_VALUE"),(String)multiInputRow.get("CLIENT_VALUE"),true);
						inputsList.add(fcOption);

					}
					singleInput.put("multipleInputs",inputsList);
				}else{
					singleInput.put("VARIABLE_NAME", inputName);
					singleInput.put("VALUE", inputValue);
					singleInput.put("ISMULTIPLE",false);
				}
				multipleInputs.add(singleInput);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return multipleInputs;
	}

	/**
	 * Wraps one JSON-encoded input in the same list-of-one-action shape the other methods return,
	 * but keyed RequestAction rather than REQUEST_ACTION. requestAction must be a numeric string,
	 * since Long.valueOf runs outside the try and a non-number throws to the caller. A null
	 * inputValue, or one that fails to parse as JSON, leaves MultipleInputs empty.
	 */
	public static ArrayList<HashMap> getActionsWithInputs(String inputValue, String requestAction) {
		String inputName = null;
		ArrayList<HashMap> multipleActions = new ArrayList<HashMap>();
		HashMap singleAction = new HashMap();

		singleAction.put("RequestAction", Long.valueOf(requestAction));
		ArrayList<AdmpInput> multipleInputs = new ArrayList<AdmpInput>();

		if (inputValue != null) {
			try {
				JSONObject taskInputJson = new JSONObject(inputValue);
				AdmpInput admpinput = new AdmpInput(taskInputJson);

				// Only the action codes 4, 34 and 42 log the raw input value at INFO level.
				if (requestAction.equals("4") || requestAction.equals("34") || requestAction.equals("42") ) {
					inputName = "Container";
					out.log(Level.INFO, "inputName: " + inputName + "inputValue: " + inputValue);
				} else if (requestAction.equals("6")) {
					inputName = "Password";
				} else if (requestAction.equals("8")) {
					inputName = "Group";
				}
				multipleInputs.add(admpinput);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		singleAction.put("MultipleInputs", multipleInputs);
		multipleActions.add(singleAction);
		return multipleActions;
	}

	/**
	 * Reads the actions recorded for one request by joining ADSMRequestDetails,
	 * ADSMRequestActionDetails, ADSMWorkFlowActions and ADSMRequestSubCategory, giving one map per
	 * result row. Each action's inputs come from a separate query keyed by its RADetails_ID, so
	 * they are AdmpInput objects rather than the maps the monitor-task methods produce.
	 * MGMT_ACTION_ID is not included here.
	 */
	public static ArrayList<HashMap> getRequestActionDetails(Long requestId) {
		ArrayList<HashMap> multipleActions = new ArrayList<HashMap>();
		HashMap singleAction;

		Connection connection = null;
		RelationalAPI relAPI = null;
		DataSet dataSet = null;
		try {

			relAPI = RelationalAPI.getInstance();
			connection = relAPI.getConnection();

			SelectQuery query = new SelectQueryImpl(Table.getTable(WFRuleConstants.ADSMRequestDetails));
			query.addSelectColumn(Column.getColumn(null, "*"));
			query.addJoin(new Join(WFRuleConstants.ADSMRequestDetails, WorkFlow.ADSMRequestActionDetails,
								new String[]{"REQUEST_ID"}, new String[]{"REQUEST_ID"}, 2));
			query.addJoin(new Join(WorkFlow.ADSMRequestActionDetails, AutomationConstants.ADSMWorkFlowActions,
								new String[]{"REQUEST_ACTION"}, new String[]{"WF_ACTION_ID"}, 2));
			query.addJoin(new Join(AutomationConstants.ADSMWorkFlowActions, "ADSMRequestSubCategory",
								new String[]{"SUB_CATEGORY"}, new String[]{"SUB_CATEGORY"}, 1));

			Criteria criteria = new Criteria(Column.getColumn(WFRuleConstants.ADSMRequestDetails, "REQUEST_ID"),
										requestId, 0);
			query.setCriteria(criteria);
			// The DataSet and connection stay open for the whole loop, including the nested input
			// query for each row, and are released only in the finally block.
			dataSet = relAPI.executeQuery(query, connection);

			ArrayList<AdmpInput> multipleInputs = new ArrayList<AdmpInput>();
			while (dataSet.next()) {
				singleAction = new HashMap();
				Long requestActionId = (Long) dataSet.getValue("REQUEST_ACTION");
				singleAction.put("REQUEST_ACTION", requestActionId);
				singleAction.put("SUB_CATEGORY_NAME", dataSet.getValue("SUB_CATEGORY_NAME"));
				singleAction.put("SUB_CATEGORY", dataSet.getValue("SUB_CATEGORY"));
				singleAction.put("WF_ACTION_NAME", dataSet.getValue("WF_ACTION_NAME"));
				singleAction.put("CLASS_NAME",dataSet.getValue("CLASS_NAME"));

				Long RADetailsId =(Long) dataSet.getValue("RADetails_ID");
				// This resolves to the private single-argument overload, which runs its own query
				// through DataAccess instead of reading from this DataSet.
				multipleInputs = getMultipleInputs(RADetailsId);

				singleAction.put("MultipleInputs", multipleInputs);
				singleAction.put("taskDetailsId", RADetailsId);
				multipleActions.add(singleAction);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		// Logged after the finally block, so it also reports the partial list when the query
		// failed.
		out.log(Level.INFO, " Request Id :" + requestId + " Input details :" + multipleActions);
		return multipleActions;
	}

	/**
	 * Reads every ADSMRequestActionInputs row for one action and turns VARIABLE and VALUE into
	 * AdmpInput objects flagged false. An empty result or a failed query gives an empty list.
	 */
	private static ArrayList<AdmpInput> getMultipleInputs(Long RADetailsId) {
		ArrayList<AdmpInput> multipleInputs = new ArrayList<AdmpInput>();
		try{
			SelectQuery q = new SelectQueryImpl(Table.getTable(WorkFlow.ADSMRequestActionInputs));
			q.addSelectColumn(Column.getColumn(null, "*"));
			Criteria c = new Criteria(Column.getColumn(WorkFlow.ADSMRequestActionInputs,"RADetails_ID"), RADetailsId, 0);
			q.setCriteria(c);
	
			DataObject dObj = DataAccess.get(q);
			if (!dObj.isEmpty()) {
				Iterator it = dObj.getRows(WorkFlow.ADSMRequestActionInputs);
				while (it.hasNext()) {
					Row r = (Row)it.next();
					String inputName = (String)r.get("VARIABLE");
					String inputValue = (String) r.get("VALUE");
					AdmpInput admpInput = new AdmpInput(inputName,inputValue,false);
					multipleInputs.add(admpInput);
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return multipleInputs;
	}

	/**
	 * Does the same row walk as the two-argument task-set overload, but appends to the caller's
	 * list instead of returning a new one, so calls for several task sets can fill one list.
	 * TIME_SUMMARY is added to each map only when timeSummary is not null. An exception stops the
	 * walk and leaves the maps added so far in the caller's list.
	 */
	public static void getRequestActionDetails(Long autoMonitorTaskSetId, DataObject dataObject, ArrayList<HashMap> requestInputActions, String timeSummary) {
		try {
			Iterator it = dataObject.getRows("ADSMReqMonitorTask",
					new Criteria(Column.getColumn("ADSMReqMonitorTask",
							"REQ_MONITOR_TASKSET_ID"), autoMonitorTaskSetId,
							0));
			while (it.hasNext()) {
				Row reqMonitorTaskRow = (Row) it.next();
				HashMap singleAction = new HashMap();

				Long requestActionId = (Long) reqMonitorTaskRow.get("REQUEST_ACTION");
				Long reqMonitorTaskId = (Long) reqMonitorTaskRow.get("REQ_MONITOR_TASK_ID");

				Row actionRow = dataObject.getRow("ADSMWorkFlowActions",
						new Criteria(Column.getColumn("ADSMWorkFlowActions",
								"WF_ACTION_ID"), requestActionId,
								0));

				if (actionRow != null) {
					singleAction.put("WF_ACTION_NAME", actionRow.get("WF_ACTION_NAME"));

					Integer subCategory = (Integer) actionRow.get("SUB_CATEGORY");
					Row subCategoryRow = dataObject.getRow("ADSMRequestSubCategory",
							new Criteria(Column.getColumn(
									"ADSMRequestSubCategory", "SUB_CATEGORY"),
									subCategory, 0));
					String subCategoryName = (String) subCategoryRow.get("SUB_CATEGORY_NAME");
					singleAction.put("SUB_CATEGORY_NAME", subCategoryName);
					singleAction.put("SUB_CATEGORY",actionRow.get("SUB_CATEGORY"));
					singleAction.put("CLASS_NAME", actionRow.get("CLASS_NAME"));
					singleAction.put("MGMT_ACTION_ID", actionRow.get("MGMT_ACTION_ID"));
				}

				ArrayList<HashMap> multipleInputs = getMultipleInputs(reqMonitorTaskId, dataObject);
				singleAction.put("MultipleInputs", multipleInputs);
				singleAction.put("REQUEST_ACTION", requestActionId);
				singleAction.put("taskDetailsId", reqMonitorTaskId);
				if(timeSummary != null) {
					singleAction.put("TIME_SUMMARY", timeSummary);
				}
				requestInputActions.add(singleAction);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Turns the FcOption list of an attribute-modify action into two display inputs: the
	 * attributes to update and an LDAP-style search filter. Labels are matched case-insensitively,
	 * and when a label repeats, the last option wins. There is no try here, so a null list or
	 * label throws to the caller.
	 */
	public static ArrayList<AdmpInput> getModifyUserAttribInput(ArrayList<FcOption> multiInputs, AdventNetResourceBundle rb) {
		ArrayList<AdmpInput> taskInputDetails = new ArrayList<>();
		AdmpInput admpInputs;
		String attribString ="";
		String customAttribString = "";
		String searchQueryAttrbString = "";

		for(FcOption fcoption: multiInputs){
				
			if(fcoption.getLabel().equalsIgnoreCase("validSelected")){
				attribString = fcoption.getValue();
			}
			if(fcoption.getLabel().equalsIgnoreCase("customAttributes")){
				customAttribString = fcoption.getValue();
			}
			if(fcoption.getLabel().equalsIgnoreCase("validSelectedValues")){
				searchQueryAttrbString = fcoption.getValue();
			}
		}

		// The selected ids are resolved to names through the ATTRIB_LDAP_NAME column, then custom
		// names are appended as given, so the resolved names come first and the custom ones after
		// them.
		String[] attribArray = attribString.split(";");
		ArrayList<String> validSelectedAttribList = ReportAttributesUtil.getAttributeNameList(attribArray,"ATTRIB_LDAP_NAME");

		if(!customAttribString.equals("")){
			String[] customAttribArray = customAttribString.split(";");
			for(String customAttribName:customAttribArray){
				validSelectedAttribList.add(customAttribName);
			}
		}

		String toUpdateAttribString = StrUtil.getStringWithSpace(validSelectedAttribList);
		admpInputs = new AdmpInput(rb.getString("admp.auto.create_auto.text.attrib_tobe_updated"),toUpdateAttribString,false);
		taskInputDetails.add(admpInputs);

		attribArray = searchQueryAttrbString.split(";");
		validSelectedAttribList = ReportAttributesUtil.getAttributeNameList(attribArray,"ATTRIB_LDAP_NAME");
		// Example: if the search attributes resolve to mail and cn, the loop yields
		// "(objectType=user)  and ( (mail=%mail%) or (cn=%cn%))". The first name opens the group
		// and later names are joined with or; with no names the string stays "(objectType=user) ".
		StringBuilder searchString = new StringBuilder("(objectType=user) ");
		int index = 0;
		for(String attribName: validSelectedAttribList){
			if(index==0){
				searchString.append(" and ( ");
			}else{
				searchString.append(" or ");
			}
			searchString.append("(" + attribName + "=%" + attribName +"%" + ")");
			index++;
		}
		// close the " and ( " group only when it was opened
		if(index > 0){
			searchString.append(")");
		}

		admpInputs = new AdmpInput(rb.getString("admp.workflow.view_request.search_criteria"),searchString.toString(),false);
		taskInputDetails.add(admpInputs);
		return taskInputDetails;
		
	}

	/**
	 * Builds a JSON description of the same FcOption list. modAttrIds and totalAttrIds hold the
	 * raw ids split on semicolons, and modAttrNames holds the resolved names plus custom names.
	 * customAttrs and searchAttr hold the raw custom and search entries, alongside the two flags.
	 * Any exception is printed and the object is returned with the keys put so far.
	 */
	public static JSONObject getModifyUserAttribInputs(ArrayList<FcOption> multiInputs, AdventNetResourceBundle rb) {

		JSONObject attrObject = new JSONObject();
		try{
			String totalAttribString="";
			String attribString ="";
			String customAttribString = "";
			String searchQueryAttrbString = "";
			// Both flags stay false when their option is absent; Boolean.parseBoolean gives true
			// only for a case-insensitive "true", so any other text also yields false.
			Boolean isAppendMultiValue = false;
			Boolean isClearEmptyValue = false;
	
			for(FcOption fcoption: multiInputs){
				if(fcoption.getLabel().equalsIgnoreCase("totalAttributes")){
					totalAttribString = fcoption.getValue();
				}
					
				if(fcoption.getLabel().equalsIgnoreCase("validSelected")){
					attribString = fcoption.getValue();
				}
				if(fcoption.getLabel().equalsIgnoreCase("customAttributes")){
					customAttribString = fcoption.getValue();
				}
				if(fcoption.getLabel().equalsIgnoreCase("validSelectedValues")){
					searchQueryAttrbString = fcoption.getValue();
				}
				if(fcoption.getLabel().equalsIgnoreCase("isAppendMultiValue")){
					isAppendMultiValue = Boolean.parseBoolean(fcoption.getValue());
				}
				if(fcoption.getLabel().equalsIgnoreCase("isClearEmptyValue")){
					isClearEmptyValue = Boolean.parseBoolean(fcoption.getValue());
				}
			}
			attrObject.put("isAppendMultiValue", isAppendMultiValue);
			attrObject.put("isClearEmptyValue", isClearEmptyValue);
			String[] attribArray = attribString.split(";");
			// Arrays.asList keeps the split order, so modAttrIds follows the order in which the
			// ids appear in the option value.
			attrObject.put("modAttrIds",new JSONArray(Arrays.asList(attribArray)));
			
			String[] totalAttribArray = totalAttribString.split(";");
			attrObject.put("totalAttrIds",new JSONArray(Arrays.asList(totalAttribArray)));
		
			ArrayList<String> validSelectedAttribList = ReportAttributesUtil.getAttributeNameList(attribArray,"ATTRIB_LDAP_NAME");
			if(!customAttribString.equals("")){
				String[] customAttribArray = customAttribString.split(";");
				for(String customAttribName:customAttribArray){
					validSelectedAttribList.add(customAttribName);
				}
			}
			attrObject.put("modAttrNames",new JSONArray(validSelectedAttribList));

			// customAttrs is written even when customAttribString is empty, unlike the merge into
			// modAttrNames above, which skips an empty string.
			String[] customAttribArray = customAttribString.split(";");
			attrObject.put("customAttrs",new JSONArray(Arrays.asList(customAttribArray)));
			attribArray = searchQueryAttrbString.split(";");
			attrObject.put("searchAttr",new JSONArray(Arrays.asList(attribArray)));
			
		}catch(Exception e){
			e.printStackTrace();
		}
		return attrObject;
	}
}
