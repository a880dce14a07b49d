/*
 * Models one workflow assignment rule. It holds the rule's id, name, description, status,
 * execution order (exposed as priority) and linked business rule, a JSON criteria block, and a
 * JSON map from trigger or element id to a flag or count. It also keeps one WFRuleResultDetails
 * per rule trigger id. An instance can be built blank with defaults, from a client JSON object, or
 * from a stored rule id. The stored-id path loads details, criteria display text and order data
 * through WFRuleHandler and the database. initRuleResultData reloads the result table. The
 * per-trigger getters then delegate to the matching entry and fall back to null, false or an empty
 * array when the trigger has none.
 */
package com.adventnet.sym.adsm.common.server.workflow.assigningrules;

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
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkflowConfigDataCacheUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WFAssignToRule {
	
    	/**
    	 * Stays 0 until a rule id is read from JSON or set; initRuleResultData and
    	 * initWFRuleOrderDetails query with this value.
    	 */
    	private Long ruleID = 0L;
    	private Integer ruleTypeId = 0;
    	/**
    	 * Filled from JSON, or by initWFRuleOrderDetails from the mapping table; the blank
    	 * constructor leaves it at 0.
    	 */
    	private Long businessRuleId = 0L;
    	private String ruleName = "";
    	private String ruleDescription = "";
    	private String ruleStatus = "ENABLED";
    	/**
    	 * Exposed as "priority" by getPriority, setPriority and toJSONObject.
    	 */
    	private Integer ruleExecutionOrder = 0;
    	
    	/**
    	 * Keyed by rule trigger id, so there is at most one entry per trigger, and a later put
    	 * replaces the earlier one.
    	 */
    	private Hashtable<Long, WFRuleResultDetails> resultDetails = new Hashtable<Long, WFRuleResultDetails>();
    	private JSONObject criteriaDetails = new JSONObject(); 
    	/**
    	 * Values are 1L in the defaults and PROCESS_COUNT when loaded from order details, while
    	 * the JSON constructor reads them as Integer.
    	 */
    	private JSONObject ruleTriggerDetails= new JSONObject();
    	private AdventNetResourceBundle rb;
    	public WFAssignToRule(AdventNetResourceBundle rb){
    		// rb must be set first, because setDefaultRuleResultDetails passes it to the new
    		// WFRuleResultDetails.
    		setRb(rb);
    		ruleID = 0L;
    		ruleTypeId = 0;
    		ruleName = "";
    		ruleDescription = "";
    		ruleStatus = "ENABLED";
    		ruleExecutionOrder = 0;

    		resultDetails = new Hashtable<Long, WFRuleResultDetails>();
    		criteriaDetails = new JSONObject(); 
    		ruleTriggerDetails= new JSONObject();
	    	setDefaultRuleTriggerDetails();
	    	setDefaultRuleResultDetails();
    		
    	}
    	/**
    	 * ruleStatus and priority are not read here, so they keep "ENABLED" and 0. A missing key
    	 * or a wrong type stops construction at that point, prints the stack trace and keeps
    	 * whatever was already set.
    	 */
    	public WFAssignToRule(JSONObject json,AdventNetResourceBundle rb){
    		try {
    			setRb(rb);
    			this.ruleID = json.getLong("ruleId");
    			this.ruleTypeId = json.getInt("ruleTypeId");
    			this.businessRuleId = json.getLong("businessRuleId");
    			this.ruleName = json.getString("ruleName");
    			this.ruleDescription = json.getString("ruleDesc");
    			this.criteriaDetails = json.getJSONObject("criteriaDetails");
    			this.ruleTriggerDetails = json.getJSONObject("ruleTriggerDetails");
    			
    			JSONArray wfRuleResultDetailsArray = json.getJSONArray("wfRuleResultDetails");
    			for(int index = 0; index < wfRuleResultDetailsArray.length();index++){
    				WFRuleResultDetails wfRuleResultDetails = new WFRuleResultDetails((JSONObject)wfRuleResultDetailsArray.get(index),rb);
    				
    				// A result is kept only if its trigger has a nonzero value in
    				// ruleTriggerDetails; with {"1":1,"2":0}, trigger 1 is kept and trigger 2
    				// dropped. A trigger absent from the map makes get throw, which ends the loop.
    				if(  ((Integer)ruleTriggerDetails.get((wfRuleResultDetails.getRuleTriggerId())+"")) != 0 ){
    					resultDetails.put(wfRuleResultDetails.getRuleTriggerId(), wfRuleResultDetails);
    				}
    			}
    			
    		} catch (JSONException e) {
    			e.printStackTrace();
    		}catch(Exception ex){
    			ex.printStackTrace();
    			
    		}
    		
    	}
    	public WFAssignToRule(Long ruleID,AdventNetResourceBundle rb){
    		// Starts from the blank defaults, so the default executor result stays in place until
    		// initRuleResultData replaces the table.
    		this(rb);
    		initForRuleEditing(ruleID,rb);
    	}
    	
    	private void initForRuleEditing(Long ruleID,AdventNetResourceBundle rb){
    		try{
        		Properties prop = WFRuleHandler.getRuleDetails(ruleID);
	    		JSONObject criteriaDetails = new JSONObject();
	    		criteriaDetails = WFRuleHandler.getFieldsDetailsInRule(ruleID,rb);
	    		JSONArray conditionfieldsArray = WFAssigningRuleUtil.getWFRuleConditionFields(); 
	    		ArrayList matchCriteria = WorkflowConfigDataCacheUtil.getQueryConstantList();
	    		// Builds the display text from the rule's field details, the available condition
	    		// fields and the list of match constants. It is stored inside criteriaDetails so
	    		// the client receives it with the criteria.
	    		String criteriaDisplayText = WFRuleHandler.constructCriteriaDisplayText(criteriaDetails,conditionfieldsArray,matchCriteria,rb);
	    		criteriaDetails.put("criteriaDisplayText", criteriaDisplayText);
	    		
	    		this.setRuleID(ruleID);
	    		this.setRuleDescription((String)prop.get("RULE_DESC"));
	    		this.setPriority((Integer)prop.get("PRIORITY"));
	    		this.setRuleName(prop.getProperty("RULE_NAME"));
	    		this.setRuleStatus(prop.getProperty("RULE_STATUS"));
	    		this.setRuleCriteriaDetails(criteriaDetails);
	    		// Runs last because it queries with this.ruleID, which is only set a few steps
	    		// above. It also replaces the default trigger map.
	    		initWFRuleOrderDetails();
	    		
        	}catch(Exception e){
        		e.printStackTrace();
        	}
    	}
    	public void initRuleResultData(boolean initForExecution){
    		initRuleResultData(0L,initForExecution);
    	}
    	/**
    	 * A trigger id of 0 loads every trigger of the rule; directUserOnly defaults to true.
    	 */
    	public void initRuleResultData(Long ruleTriggerId,boolean initForExecution){
    		initRuleResultData(ruleTriggerId, initForExecution, true);
    	}
    	public void initRuleResultData(Long ruleTriggerId,boolean initForExecution, boolean directUserOnly){
    		try{
    			Criteria criteria = new Criteria(Column.getColumn("WFRuleResultDetails", "RULE_ID"), this.ruleID, QueryConstants.EQUAL);
    			if(ruleTriggerId!=0L){
    				criteria = criteria.and(new Criteria(Column.getColumn("WFRuleResultDetails", "RULE_TRIGGER_ID"), ruleTriggerId, QueryConstants.EQUAL));
    			}
    			// If this query throws, the old table is kept, because the replacement on the next
    			// line is never reached.
    			DataObject obj = CommonUtil.getPersistence().get("WFRuleResultDetails",criteria);
    			// The table is cleared before reading, so a rule with no stored rows ends with an
    			// empty table and loses its defaults.
    			resultDetails = new Hashtable<Long, WFRuleResultDetails>();
    			if(!obj.isEmpty()){
    				Iterator it = obj.getRows("WFRuleResultDetails");
    				while(it.hasNext()){
    					Row row = (Row)it.next();
    					// initForExecution and directUserOnly are passed unchanged to each
    					// WFRuleResultDetails.
    					WFRuleResultDetails wfRuleResult = new WFRuleResultDetails(ruleID,row,initForExecution,directUserOnly,rb);
    					resultDetails.put(wfRuleResult.getRuleTriggerId(), wfRuleResult);
    				}
    			}
    			
    		}catch(Exception e){
    			e.printStackTrace();
    		}
    		
    	}
    	public void initWFRuleOrderDetails() {
    		
    		JSONObject workflowOrderDetails = new JSONObject();
    		try{
    		   Table baseTable = Table.getTable("ADSMWorkflowRule");
    		   Table mappingTable  = Table.getTable("WfAssigningRuleToBusinessRuleMapping");
    		   Table orderTable  = Table.getTable("WFRuleOrderDetails");
    		   SelectQuery query = new SelectQueryImpl(baseTable);
    		   query.addSelectColumn(Column.getColumn(null, "*"));
   			   Join join = new Join(baseTable, mappingTable, new String[] { "RULE_ID" }, new String[] { "RULE_ID" }, 2);
   			   query.addJoin(join);
   			   join = new Join(mappingTable, orderTable, new String[] { "BUSINESS_RULE_ID" }, new String[] { "BUSINESS_RULE_ID" }, 2);
   			   query.addJoin(join);
   			   // Joins the rule to its business rule and to that business rule's order rows,
   			   // sorted by PROCESS_ORDER.
   			   query.addSortColumn(new SortColumn(Column.getColumn("WFRuleOrderDetails", "PROCESS_ORDER"),true));
   			   Criteria criteria = new Criteria(Column.getColumn("ADSMWorkflowRule", "RULE_ID"), this.ruleID, QueryConstants.EQUAL);
			   query.setCriteria(criteria);
			   DataObject dataObject = CommonUtil.getPersistence().get(query);
			   if (!dataObject.isEmpty()) {
				   Iterator iterator = dataObject.getRows("WFRuleOrderDetails");
				   while (iterator.hasNext()) {
					   Row row = (Row) iterator.next();
					   // Element id 3 with count 5 becomes the entry "3":5; a repeated element id
					   // keeps the last count read.
					   workflowOrderDetails.put(String.valueOf((Integer)row.get("WF_ELEMENT_ID")), (Long)row.get("PROCESS_COUNT"));
					}
				   // Only one mapping row is read, so a single BUSINESS_RULE_ID is taken.
				   Row row = dataObject.getRow("WfAssigningRuleToBusinessRuleMapping");
				   this.businessRuleId = (Long)row.get("BUSINESS_RULE_ID");
			   }
    		}catch(Exception ex){
    			ex.printStackTrace();
    		}
    		// This runs outside the try, so a failed query or no rows leaves an empty trigger map
    		// in place of the old one.
    		this.ruleTriggerDetails = workflowOrderDetails;
    	}
    	
    	public Long getBusinessRuleId() {
			return businessRuleId;
		}
		/**
		 * Key names differ from those the JSON constructor reads ("ruleDescription" against
		 * "ruleDesc", "wfTriggerDetails" against "ruleTriggerDetails"), and ruleTypeId is not
		 * written.
		 */
		public JSONObject toJSONObject(){
    		JSONObject jsonObj = new JSONObject();
    		try {
				jsonObj.put("ruleId", this.ruleID);
				jsonObj.put("ruleName", this.ruleName);
				jsonObj.put("ruleDescription", this.ruleDescription);
				jsonObj.put("ruleStatus", this.ruleStatus);
				jsonObj.put("priority", this.ruleExecutionOrder);
				jsonObj.put("businessRuleId", this.businessRuleId);
				
				// The criteria key is left out entirely when criteriaDetails is empty.
				if(criteriaDetails.length() > 0)
					jsonObj.put("assignToCriteriaDetails", this.criteriaDetails);
				
				jsonObj.put("wfTriggerDetails", this.ruleTriggerDetails);
				
				JSONArray wfRuleResultDetailsArray = new JSONArray();
				// The array follows the Hashtable's enumeration order, not trigger id order.
				Enumeration keys = resultDetails.keys();
				while(keys.hasMoreElements()){
					Long ruleTriggerDetailsId = (Long) keys.nextElement();
					WFRuleResultDetails wfRuleResultDetails = resultDetails.get(ruleTriggerDetailsId);
					wfRuleResultDetailsArray.put(wfRuleResultDetails.toJSONObject());
				}
				jsonObj.put("wfRuleResultDetails", wfRuleResultDetailsArray);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
    		return jsonObj;
    	}
		public void setDefaultRuleTriggerDetails() {
			try{
				  // All four triggers get a nonzero value, so each one passes the filter used in
				  // the JSON constructor.
				  ruleTriggerDetails.put("1", 1L);
				  ruleTriggerDetails.put("2", 1L);
				  ruleTriggerDetails.put("3", 1L);
				  ruleTriggerDetails.put("4", 1L);
				
			}catch(Exception ex){
				ex.printStackTrace();
			}
			  
		}
		public void setDefaultRuleResultDetails() {
			// The default is a single entry, for the executor trigger.
			resultDetails.put(WFRuleConstants.RULE_TRIGGER_EXECUTOR, new WFRuleResultDetails(WFRuleConstants.RULE_TRIGGER_EXECUTOR,rb));
		}
		
		public Long getRuleID() {
			return ruleID;
		}
		
		public Integer getRuleTypeId() {
			return ruleTypeId;
		}
		
		public String getRuleName() {
			return ruleName;
		}
		public String getRuleStatus() {
			return ruleStatus;
		}
		
		public Integer getPriority() {
			return ruleExecutionOrder;
		}
		
		public JSONObject getRuleCriteriaDetails() {
			return criteriaDetails;
		}
		public String getRuleDescription() {
			return ruleDescription;
		}
		
		public Hashtable<Long, WFRuleResultDetails> getResultDetails() {
			return resultDetails;
		}
		public JSONObject getCriteriaDetails() {
			return criteriaDetails;
		}
		
		public JSONObject getRuleTriggerDetails() {
			return ruleTriggerDetails;
		}
		
		
		
		public void setRuleID(Long ruleID) {
			this.ruleID = ruleID;
		}
		
		public void setRuleDescription(String ruleDescription) {
			this.ruleDescription = ruleDescription;
		}
		
		public void setRuleName(String ruleName) {
			this.ruleName = ruleName;
		}
		
		public void setPriority(Integer ruleExecutionOrder) {
			this.ruleExecutionOrder = ruleExecutionOrder;
		}
		
		public void setRuleStatus(String ruleStatus) {
			this.ruleStatus = ruleStatus;
		}
		
		public boolean isRuleTriggerAvailable(Long ruleTriggerId) {
			// True only when the table has an entry for this trigger, as filled by a constructor
			// or initRuleResultData.
			if(resultDetails.get(ruleTriggerId) != null)
				return true;
			
			return false;
		}
		
		public void setRuleCriteriaDetails(JSONObject criteriaDetails) {
			this.criteriaDetails = criteriaDetails;
		}
		
		/**
		 * Like the getters below, this returns null when the trigger has no entry rather than
		 * throwing.
		 */
		public Integer getModifyPriorityAs(Long ruleTriggerId) {
			if(resultDetails.get(ruleTriggerId) != null)
				return resultDetails.get(ruleTriggerId).getModifyPriorityAs();
			
			return null;
		}
		
		public ArrayList<Properties> getAssignToList(Long ruleTriggerId) {
			
			if(resultDetails.get(ruleTriggerId) != null)
				return resultDetails.get(ruleTriggerId).getAssignToList();
			return null;
		}
		
		public String getAssignedToMacro(Long ruleTriggerId) {
			if(resultDetails.get(ruleTriggerId) != null)
				return resultDetails.get(ruleTriggerId).getAssignedToMacro();
			return null;
		}
		
		public String getAssignedToMgrMacro(Long ruleTriggerId) {
			if(resultDetails.get(ruleTriggerId) != null)
				return resultDetails.get(ruleTriggerId).getAssignedToMgrMacro();
			return null;
		}
		public JSONArray getNotificationTemplateIds(Long ruleTriggerId) {
			if(resultDetails.get(ruleTriggerId) != null)
				return resultDetails.get(ruleTriggerId).getNotificationTemplateIds();
			// Returns an empty array rather than null, so the list method below can convert it
			// without a null check.
			return new JSONArray();
		}
		
		public Long[] getNotificationTemplateIdList(Long ruleTriggerId){
			return FcJSONUtility.getLongArray(getNotificationTemplateIds(ruleTriggerId));
		}
		public JSONArray getRejectedNotificationTemplateIds(Long ruleTriggerId) {
			if(resultDetails.get(ruleTriggerId) != null)
				return resultDetails.get(ruleTriggerId).getRejectedNotificationTemplateIds();
			return new JSONArray();
		}
		public Long[] getRejectedNotificationTemplateIdList(Long ruleTriggerId){
			return FcJSONUtility.getLongArray(getRejectedNotificationTemplateIds(ruleTriggerId));
		}
		public boolean isNotificationEnabled(Long ruleTriggerId) {
			if(resultDetails.get(ruleTriggerId) != null)
				return resultDetails.get(ruleTriggerId).isNotificationEnabled();
			return false;
		}
		
		public boolean isRejectedNotificationEnabled(Long ruleTriggerId) {
			if(resultDetails.get(ruleTriggerId) != null)
				return resultDetails.get(ruleTriggerId).isRejectedNotificationEnabled();
			return false;
		}
		
		public Boolean isExcludeRequester(Long ruleTriggerId) {
			if(resultDetails.get(ruleTriggerId) != null) {
				return resultDetails.get(ruleTriggerId).isExcludeRequester();
			}
			return false;	
		}
		public void setRb(AdventNetResourceBundle rb) {
			this.rb = rb;
		}

}
