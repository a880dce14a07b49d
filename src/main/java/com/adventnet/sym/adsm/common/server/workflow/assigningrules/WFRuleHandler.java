/*
 * Reads, saves and re-applies workflow assigning rules and the business workflow rules they map
 * to, all through the persistence layer. The listing methods build JSON for grids by joining rule
 * rows with their condition fields, trigger results and assignee names. The save and update paths
 * put the rule row, its business-rule mapping, its condition rows and its result rows into one
 * DataObject, then persist it with a single update call. After a rule, a business rule or an
 * assignee set changes, an Action thread re-evaluates the open requests that use the affected
 * rules and reassigns their technicians. Many read methods print any exception and return an empty
 * or partly built result instead of throwing.
 */
package com.adventnet.sym.adsm.common.server.workflow.assigningrules;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.layout.rule.MgmtRuleField;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUserHandler;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroHandler;
import com.adventnet.sym.adsm.common.server.workflow.businessworkflow.BusinessWorkflowRule;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WFRuleHandler
{
	/**
	 * Shared class logger. In this class it is used only to log the reassignment DataObject in
	 * changeAssignedTechToSuperAdmin.
	 */
	static Logger	logger	= Logger.getLogger(WFRuleHandler.class.getName());

	/**
	 * This method returns the Rule details as Properties.
	 * 
	 * @param ruleID
	 * @return ruleProperty
	 */
	public static Properties getRuleDetails(Long ruleID)
	{
		// Starts as an empty Properties, so a rule id with no row, or a failed read, returns an
		// empty object rather than null.
		Properties prop = new Properties();
		try
		{
			Criteria criteria = new Criteria(Column.getColumn("ADSMWorkflowRule", "RULE_ID"), ruleID, QueryConstants.EQUAL);
			DataObject obj = CommonUtil.getPersistence().get("ADSMWorkflowRule", criteria);
			// Columns are copied only when the rule row exists. Otherwise the empty Properties
			// created above is returned unchanged.
			if (!obj.isEmpty())
			{
				prop = CommonUtil.getProperties(obj, "ADSMWorkflowRule");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return prop;
	}

	/**
	 * This method returns the Trigger Details in the Rule during assign rule list.
	 * 
	 * @param ruleId
	 * @param rb
	 * @return jsonArray
	 */

	public static JSONArray getTriggerDetailsInRule(Long ruleId, AdventNetResourceBundle rb)
	{
		// Builds one JSON object per WFRuleResultDetails row of the rule. Each object holds the
		// priority to set, the trigger id and the list of assignee login ids. The array stays
		// empty when the rule has no result rows or the read fails.
		JSONArray jsonArray = new JSONArray();
		try
		{
			JSONObject ruleDetailsObj = new JSONObject();
			Criteria crit = new Criteria(Column.getColumn("WFRuleResultDetails", "RULE_ID"), ruleId, QueryConstants.EQUAL);
			DataObject dataObj = CommonUtil.getPersistence().get("WFRuleResultDetails", crit);
			Iterator it = dataObj.getRows("WFRuleResultDetails");
			while (it.hasNext())
			{
				Row r = (Row) it.next();
				ruleDetailsObj = new JSONObject();
				Integer setPriorityAs = (Integer) r.get("SET_PRIORITY_AS");
				Long ruleTriggerId = (Long) r.get("RULE_TRIGGER_ID");
				ruleDetailsObj.put("setPriorityAs", setPriorityAs);
				ruleDetailsObj.put("ruleTriggerId", ruleTriggerId);
				// Runs one extra query for each result row to collect that trigger's LOGIN_ID
				// values, so a rule with N triggers costs N further reads.
				ruleDetailsObj.put("assignedTo", getTriggerAssignedValues((Long) r.get("RULE_TRIGGER_DETAIL_ID"), "WFRuleAssignToData"));
				jsonArray.put(ruleDetailsObj);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return jsonArray;
	}

	/**
	 * This method returns the Assign To Details in the Rule during assign rule list.
	 * 
	 * @param rb
	 * @return resultJSONObject
	 */
	public static JSONObject getAssignToDetails(AdventNetResourceBundle rb)
	{
		// The result maps a rule id string to an inner object that maps a trigger id string to
		// {techniciansArray, setPriority}. For example, rule 5 with one reviewer trigger gives
		// {"5":{"<trigger>":{"techniciansArray":"A, B","setPriority":2}}}.
		JSONObject resultJSONObject = new JSONObject();
		try
		{
			JSONObject wfAssignToJSON = new JSONObject();
			JSONObject wfAssignToDetailsJSON = new JSONObject();
			Table baseTable = Table.getTable("ADSMWorkflowRule");
			Table joinTable1 = Table.getTable("WFRuleResultDetails");

			SelectQuery query = new SelectQueryImpl(baseTable);
			query.addSelectColumn(Column.getColumn(null, "*"));
			// A left join keeps rules that have no result rows, so each such rule still gets an
			// entry, holding an empty inner object.
			Join join1 = new Join(baseTable, joinTable1, new String[] { "RULE_ID" }, new String[] { "RULE_ID" }, Join.LEFT_JOIN);
			query.addJoin(join1);
			DataObject dataObject = CommonUtil.getPersistence().get(query);

			baseTable = Table.getTable("WFRuleAssignToData");
			joinTable1 = Table.getTable("AaaLogin");
			Table joinTable2 = Table.getTable("AaaUser");

			query = new SelectQueryImpl(baseTable);
			query.addSelectColumn(Column.getColumn(null, "*"));
			// Inner joins keep only assignee rows that have both an AaaLogin row and an AaaUser
			// row. Each assignee row handled below therefore came with the login and user rows
			// that resolve its full name.
			join1 = new Join(baseTable, joinTable1, new String[] { "LOGIN_ID" }, new String[] { "LOGIN_ID" }, Join.INNER_JOIN);
			Join join2 = new Join(joinTable1, joinTable2, new String[] { "USER_ID" }, new String[] { "USER_ID" }, Join.INNER_JOIN);
			query.addJoin(join1);
			query.addJoin(join2);

			DataObject assignToDataObject = CommonUtil.getPersistence().get(query);
			// Merging both result sets into one DataObject lets the loops below look up rows of
			// all five tables in memory by criteria, with no further database calls.
			dataObject.merge(assignToDataObject);

			Iterator wfRulesIterator = dataObject.getRows("ADSMWorkflowRule", (Criteria) null);
			while (wfRulesIterator.hasNext())
			{
				Row wfRuleRow = (Row) wfRulesIterator.next();
				Long wfRuleID = (Long) wfRuleRow.get("RULE_ID");
				wfAssignToJSON = new JSONObject();
				// Filters the merged result rows in memory down to those of the current rule.
				Iterator wfRuleResultDetailsIterator = dataObject.getRows("WFRuleResultDetails", new Criteria(Column.getColumn("WFRuleResultDetails", "RULE_ID"), wfRuleID, QueryConstants.EQUAL));
				while (wfRuleResultDetailsIterator.hasNext())
				{
					wfAssignToDetailsJSON = new JSONObject();
					Row wfRuleResultDetailsRow = (Row) wfRuleResultDetailsIterator.next();
					Long ruleTriggerDetailsId = (Long) wfRuleResultDetailsRow.get("RULE_TRIGGER_DETAIL_ID");
					Long rule_trigger_id = (Long) wfRuleResultDetailsRow.get("RULE_TRIGGER_ID");
					Integer setPriority = (Integer) wfRuleResultDetailsRow.get("SET_PRIORITY_AS");
					String macro = (String) wfRuleResultDetailsRow.get("ASSIGNED_TO_MACRO");

					StringBuilder technicians = new StringBuilder();
					// Counts the assignees appended so far. A separator goes before every name
					// except the first, and a zero count later means the trigger had no direct
					// assignees.
					int index = 0;
					Iterator assignToTableIterator = dataObject.getRows("WFRuleAssignToData", new Criteria(Column.getColumn("WFRuleAssignToData", "RULE_TRIGGER_DETAIL_ID"), ruleTriggerDetailsId, QueryConstants.EQUAL));
					while (assignToTableIterator.hasNext())
					{
						Row assignToTableRow = (Row) assignToTableIterator.next();

						Long loginId = (Long) assignToTableRow.get("LOGIN_ID");
						Row aaaLoginRow = dataObject.getRow("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
						Long userId = (Long) aaaLoginRow.get("USER_ID");
						Row aaaUserRow = dataObject.getRow("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL));
						if (index != 0)
						{
							technicians.append(", ");
						}
						// The full name is passed through the resource bundle, the same way the
						// other stored display strings in this class are.
						technicians.append(rb.getString((String) aaaUserRow.get("FULL_NAME")));
						index++;
					}
					// Worked cases. With no assignees and no macro, the text is the localized
					// no-assignee message. With assignees A and B and a macro {"manager":"X"}, the
					// text is "A, B, X". With a macro and no assignees, the text is just "X".
					if (index == 0 && macro == null)
					{
						technicians.append(rb.getString("admp.workflow.assigingrule.techlist.noassignlist"));
					}
					else if (macro != null)
					{
						// The macro column holds the JSON string written by
						// getAssignedToMacroJSONString. Its values are appended in key-set order
						// directly after one another, with no separator between them.
						JSONObject macroJson = new JSONObject(macro);
						if (technicians.length() > 0)
						{
							technicians.append(", ");
						}
						for (String macroVal : macroJson.keySet())
						{
							technicians.append(macroJson.get(macroVal));
						}
					}

					wfAssignToDetailsJSON.put("techniciansArray", technicians.toString());
					wfAssignToDetailsJSON.put("setPriority", setPriority);
					// Entries are keyed by trigger id so that getWFAssingingRulesList can pick the
					// reviewer, approver and executor entries by their trigger constants.
					wfAssignToJSON.put(rule_trigger_id.toString(), wfAssignToDetailsJSON);
				}

				// Every rule row gets an entry here, including rules without triggers.
				// getWFAssingingRulesList depends on this when it calls getJSONObject for each
				// listed rule without first checking has.
				resultJSONObject.put(wfRuleID.toString(), wfAssignToJSON);

			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return resultJSONObject;
	}

	/**
	 * This method returns the trigger assigned to values in the Rule during assign rule list.
	 * 
	 * @param ruleTriggerDetailId
	 * @param table
	 * @return jsonArray
	 */
	public static JSONArray getTriggerAssignedValues(Long ruleTriggerDetailId, String table)
	{
		// The table argument names the assignee table to read. That table must have
		// RULE_TRIGGER_DETAIL_ID and LOGIN_ID columns. The method returns the login ids in row
		// order, or an empty array when there are no rows or the read fails.
		JSONArray assignedToDetails = new JSONArray();
		try
		{
			Criteria crit = new Criteria(Column.getColumn(table, "RULE_TRIGGER_DETAIL_ID"), ruleTriggerDetailId, QueryConstants.EQUAL);
			DataObject dataObj = CommonUtil.getPersistence().get(table, crit);
			Iterator it = dataObj.getRows(table);
			while (it.hasNext())
			{
				Row r = (Row) it.next();
				assignedToDetails.put((Long) r.get("LOGIN_ID"));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return assignedToDetails;
	}

	/**
	 * This method returns the Fields Details in the Rule during assign rule list.
	 * 
	 * @param ruleId
	 * @param rb
	 * @return jsonObject
	 */

	public static JSONObject getFieldsDetailsInRule(Long ruleId, AdventNetResourceBundle rb)
	{
		// The returned object holds a "fieldsDetails" array only when the whole loop succeeds. If
		// any exception occurs, an empty object is returned, and constructCriteriaString then
		// fails on the missing key and returns its empty text.
		JSONObject ruleDetailsObj = new JSONObject();
		JSONArray fieldsInRuleDetailsArray = new JSONArray();
		try
		{
			Table baseTable = Table.getTable("WFRuleConditionDetails");
			Table joinTable = Table.getTable("WfFields");

			Criteria crit = new Criteria(Column.getColumn("WFRuleConditionDetails", "RULE_ID"), ruleId, QueryConstants.EQUAL);
			SelectQuery query = new SelectQueryImpl(baseTable);
			query.addSelectColumn(Column.getColumn(null, "*"));
			query.setCriteria(crit);
			// The inner join drops condition rows whose field has no WfFields row. This also
			// guarantees that the getRow lookup for the field's default component below finds a
			// row.
			Join join = new Join(baseTable, joinTable, new String[] { "FIELD_ID" }, new String[] { "FIELD_ID" }, Join.INNER_JOIN);
			query.addJoin(join);
			// Requests ascending PROCESSING_ORDER, so the conditions come back in the order that
			// the criteria-string builders join with AND and OR.
			query.addSortColumn(new SortColumn(Column.getColumn("WFRuleConditionDetails", "PROCESSING_ORDER"), true));

			DataObject dataObj = CommonUtil.getPersistence().get(query);
			Iterator it = dataObj.getRows("WFRuleConditionDetails");
			while (it.hasNext())
			{
				Row r = (Row) it.next();
				Long ruleFieldId = (Long) r.get("RULE_FIELD_ID");
				Long fieldId = (Long) r.get("FIELD_ID");
				// The initial value 1 is always replaced by the field's DEFAULT_COMPONENT_ID a few
				// lines below.
				Long defaultComponentId = 1L;
				Row wfFieldRow = dataObj.getRow("WfFields", new Criteria(Column.getColumn("WfFields", "FIELD_ID"), fieldId, QueryConstants.EQUAL));
				defaultComponentId = (Long) wfFieldRow.get("DEFAULT_COMPONENT_ID");
				// A null MATCH_CRITERIA_ID falls back to 1. PROCESSING_ORDER has no fallback, so a
				// null there fails when unboxed. The catch below then leaves "fieldsDetails"
				// unset.
				int matchCriteriaId = r.get("MATCH_CRITERIA_ID") == null ? 1 : (Integer) r.get("MATCH_CRITERIA_ID");
				Boolean isRulingField = (Boolean) r.get("IS_RULING_FIELD");
				int processingOrder = (Integer) r.get("PROCESSING_ORDER");
				String processMatchCriteria = (String) r.get("PROCESS_MATCH_CRITERIA");

				// Loads the input values of each condition row with its own query, one query per
				// condition.
				ArrayList<AdmpInput> admpInputList = getRuleFieldValuesList(ruleFieldId, rb);
				MgmtRuleField mgmtRuleField = new MgmtRuleField(fieldId, ruleFieldId, matchCriteriaId, isRulingField, processingOrder, processMatchCriteria, admpInputList);
				mgmtRuleField.setDefaultComponentId(defaultComponentId);
				fieldsInRuleDetailsArray.put(mgmtRuleField.serializeToJsonObject());
			}
			ruleDetailsObj.put("fieldsDetails", fieldsInRuleDetailsArray);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return ruleDetailsObj;
	}

	/**
	 * This method returns the Rule Field Value as List.
	 * 
	 * @param ruleFieldId
	 * @param rb
	 * @return admpInputList
	 */
	public static ArrayList<AdmpInput> getRuleFieldValuesList(Long ruleFieldId, AdventNetResourceBundle rb)
	{
		// Returns one AdmpInput per stored input row of the condition field. The list is empty
		// when the field has no inputs or the read fails.
		ArrayList<AdmpInput> admpInputList = new ArrayList<AdmpInput>();
		try
		{
			Criteria crit = new Criteria(Column.getColumn("WFRuleConditionInputDetails", "RULE_FIELD_ID"), ruleFieldId, QueryConstants.EQUAL);
			DataObject dataObj = CommonUtil.getPersistence().get("WFRuleConditionInputDetails", crit);
			if (!dataObj.isEmpty())
			{
				Iterator it = dataObj.getRows("WFRuleConditionInputDetails");
				while (it.hasNext())
				{
					Row row = (Row) it.next();
					AdmpInput admpInput = new AdmpInput();
					// Passes the multiple-input table and its key column, the same names
					// updateWFRuleConditionDetails uses to store multi-value options.
					admpInput.init(row, dataObj, "WFRuleConditionMultipleInputs", "RULE_FIELD_SINGLE_INPUT_ID", rb);
					admpInputList.add(admpInput);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return admpInputList;
	}

	/**
	 * This method returns the Rule Condition Field details as an list.
	 * 
	 * @param ruleDetailsObj
	 * @return fieldDetailsList
	 */

	public static ArrayList<JSONObject> getConditionFieldsDetails(JSONObject ruleDetailsObj)
	{
		// Changes the passed field objects in place by adding attribDisplayText and
		// defaultComponentId taken from the field definition, then collects them into a list. If a
		// lookup fails partway, the list holds only the fields handled before the failure.
		ArrayList<JSONObject> fieldDetailsList = new ArrayList<JSONObject>();
		try
		{
			if (ruleDetailsObj.has("fieldsDetails"))
			{
				JSONArray allFieldDetails = ruleDetailsObj.getJSONArray("fieldsDetails");
				for (int i = 0; i < allFieldDetails.length(); i++)
				{
					JSONObject ruleFieldObj = allFieldDetails.getJSONObject(i);
					Long fieldId = ruleFieldObj.getLong("fieldId");
					JSONObject fieldObj = WFAssigningRuleUtil.getFieldDetails(fieldId);
					ruleFieldObj.put("attribDisplayText", fieldObj.getString("attribDisplayText"));
					ruleFieldObj.put("defaultComponentId", fieldObj.getLong("defaultComponentId"));
					fieldDetailsList.add(ruleFieldObj);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return fieldDetailsList;
	}

	/**
	 * This method constructs the Update Rule DataObject.
	 * 
	 * @param ruleID
	 * @return dataObject
	 * @throws Exception
	 */
	private static DataObject constructUpdateRuleDataObject(Long ruleID) throws Exception
	{
		// select table
		Table ruleTable = Table.getTable("ADSMWorkflowRule");
		// Loads the rule together with its mapping, order, condition and result rows. deleteRows
		// on this DataObject can then mark the existing child rows for deletion, and the caller's
		// single update applies those deletions.
		SelectQuery query = new SelectQueryImpl(ruleTable);
		query.addSelectColumn(Column.getColumn(null, "*"));
		query.setCriteria(new Criteria(Column.getColumn("ADSMWorkflowRule", "RULE_ID"), ruleID, QueryConstants.EQUAL));
		// left joins to the mapping, order, condition and result tables
		query.addJoin(new Join(ruleTable, Table.getTable("WfAssigningRuleToBusinessRuleMapping"), new String[] { "RULE_ID" }, new String[] { "RULE_ID" }, Join.LEFT_JOIN));
		// Order details are reached through the business-rule mapping, so a rule with no mapping
		// brings no order rows.
		query.addJoin(new Join(Table.getTable("WfAssigningRuleToBusinessRuleMapping"), Table.getTable("WFRuleOrderDetails"), new String[] { "BUSINESS_RULE_ID" }, new String[] { "BUSINESS_RULE_ID" }, Join.LEFT_JOIN));
		query.addJoin(new Join(ruleTable, Table.getTable("WFRuleConditionDetails"), new String[] { "RULE_ID" }, new String[] { "RULE_ID" }, Join.LEFT_JOIN));
		query.addJoin(new Join(ruleTable, Table.getTable("WFRuleResultDetails"), new String[] { "RULE_ID" }, new String[] { "RULE_ID" }, Join.LEFT_JOIN));

		DataObject dataObject = DataAccess.get(query);
		return dataObject;
	}

	/**
	 * This method updates the Assigning Rule after getting the wfAssignToRule Object.
	 * 
	 * @param wfAssignToRule
	 * @param rb
	 * @return boolean
	 */
	public static Boolean updateAssigninRule(WFAssignToRule wfAssignToRule, AdventNetResourceBundle rb)
	{
		try
		{
			// True makes the condition and result helpers delete the rule's existing rows before
			// adding the new ones, so an edit replaces the old rows instead of adding to them.
			boolean isUpdate = true;
			Long ruleId = wfAssignToRule.getRuleID();
			DataObject ruleDataObj = constructUpdateRuleDataObject(ruleId);
			// Assumes the rule exists. If no row is found, the set call that follows fails and the
			// method returns false without saving anything.
			Row ruleRow = ruleDataObj.getRow("ADSMWorkflowRule");
			ruleRow.set("RULE_NAME", wfAssignToRule.getRuleName());
			ruleRow.set("RULE_DESC", wfAssignToRule.getRuleDescription());
			ruleDataObj.updateRow(ruleRow);
			/** Saving Business Rule and Assigning Rule Mapping **/
			updateAssigningVsBusinessRuleMapping(ruleDataObj, ruleId, wfAssignToRule);
			/** Updating Ruling field and Condition field details */
			updateWFRuleConditionDetails(ruleDataObj, ruleId, wfAssignToRule, isUpdate);
			/** Updating Rule Result Details and Rule Assignees **/
			updateRuleResultDetails(ruleDataObj, ruleId, wfAssignToRule, isUpdate);
			// The rule edit, the mapping and child deletions, and all new rows are persisted in
			// this one call. The request refresh starts only after this call, so it reads the
			// saved rule.
			CommonUtil.getPersistence().update(ruleDataObj);
			// Update rules to requests which are open and not processing based on the ruleId
			new WFRuleHandler().updateRequestsByAssigningRule(ruleId);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			// Covers failures in loading, building and persisting. The Action thread started above
			// runs on its own, so failures inside its run method do not change this return value.
			return false;
		}
		return true;
	}

	/**
	 * This method saves the Assigning Rule after getting the wfAssignToRule Object.
	 * 
	 * @param wfAssignToRule
	 * @param rb
	 * @return boolean
	 */
	public static Boolean saveAssigningRule(WFAssignToRule wfAssignToRule, AdventNetResourceBundle rb)
	{
		try
		{
			DataObject ruleDataObj = CommonUtil.getPersistence().constructDataObject();
			boolean isUpdate = false;
			/** Saving rule detials in ADSMWorkflowRule Table **/
			Row ruleRow = new Row("ADSMWorkflowRule");// No I18N
			ruleRow.set("RULE_NAME", wfAssignToRule.getRuleName());
			ruleRow.set("RULE_TYPE_ID", wfAssignToRule.getRuleTypeId());
			ruleRow.set("RULE_DESC", wfAssignToRule.getRuleDescription());
			// ACC rules get no priority. All other rules start at priority 1. For a WF rule, the
			// existing WF rules are shifted down below, so the new rule ends up first. For
			// example, existing priorities 1 and 2 become 2 and 3.
			ruleRow.set("PRIORITY", wfAssignToRule.getRuleTypeId().equals(WFRuleConstants.ACC_RULE) ? null : 1);
			ruleDataObj.addRow(ruleRow);
			// The RULE_ID value held by the newly added row is used as the foreign key for every
			// child row built below. The child rows are linked in memory before anything is
			// persisted.
			Object uvhRuleId = ruleRow.get("RULE_ID");
			/** Saving Business Rule and Assigning Rule Mapping **/
			updateAssigningVsBusinessRuleMapping(ruleDataObj, uvhRuleId, wfAssignToRule);
			/** Updating Ruling field and Condition field details */
			updateWFRuleConditionDetails(ruleDataObj, uvhRuleId, wfAssignToRule, isUpdate);
			/** Updating Rule Result Details and Rule Assignees **/
			updateRuleResultDetails(ruleDataObj, uvhRuleId, wfAssignToRule, isUpdate);
			// Increment Priority of WF Rules, Only for Workflow Rules
			if (wfAssignToRule.getRuleTypeId().equals(WFRuleConstants.WF_RULE))
			{
				// Merging puts the shifted priorities into the same DataObject, so the new rule
				// and the re-prioritized rules are saved together by the single update that
				// follows. The priority query reads only saved rules, so the new rule keeps
				// priority 1.
				ruleDataObj.merge(getUpdatedPrioritizeAssignRule());
			}
			CommonUtil.getPersistence().update(ruleDataObj);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			return false;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Loads the id and priority of every WF_RULE rule and raises each priority by one in the
	 * returned DataObject, without saving it; the caller must persist it. A null PRIORITY fails
	 * when unboxed, and the partly updated DataObject is returned. The method returns null only
	 * when the query itself fails.
	 */
	public static DataObject getUpdatedPrioritizeAssignRule()
	{
		DataObject dataObject = null;
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMWorkflowRule"));
			query.addSelectColumn(Column.getColumn("ADSMWorkflowRule", "RULE_ID"));
			query.addSelectColumn(Column.getColumn("ADSMWorkflowRule", "PRIORITY"));
			query.setCriteria(new Criteria(Column.getColumn("ADSMWorkflowRule", "RULE_TYPE_ID"), WFRuleConstants.WF_RULE, QueryConstants.EQUAL));
			dataObject = CommonUtil.getPersistence().get(query);
			if (!dataObject.isEmpty())
			{
				Iterator<Row> itr = dataObject.getRows("ADSMWorkflowRule");
				while (itr.hasNext())
				{
					Row r = itr.next();
					Long ruleId = (Long) r.get("RULE_ID");
					Integer priority = (Integer) r.get("PRIORITY");
					// Pre-increment unboxes, adds one and stores the new value. For example, 3
					// becomes 4.
					r.set("PRIORITY", ++priority);
					dataObject.updateRow(r);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return dataObject;
	}

	/**
	 * This method updates the mapping between the assigning and the business rule.
	 * 
	 * @param ruleDataObj
	 * @param uvhRuleId
	 * @param wfAssignToRule
	 * @throws Exception
	 */
	public static void updateAssigningVsBusinessRuleMapping(DataObject ruleDataObj, Object uvhRuleId, WFAssignToRule wfAssignToRule) throws Exception
	{
		// Delete rows and insert again
		ruleDataObj.deleteRows("WfAssigningRuleToBusinessRuleMapping", new Criteria(Column.getColumn("WfAssigningRuleToBusinessRuleMapping", "RULE_ID"), uvhRuleId, QueryConstants.EQUAL));
		// Any mapping rows for the rule already in the DataObject are removed first, so after this
		// call the DataObject holds one mapping row for the rule, pointing at the current business
		// rule id. On a new save the deletion finds nothing.
		Row newRow = new Row("WfAssigningRuleToBusinessRuleMapping");// No I18N
		newRow.set("RULE_ID", uvhRuleId);
		newRow.set("BUSINESS_RULE_ID", wfAssignToRule.getBusinessRuleId());
		ruleDataObj.addRow(newRow);
	}

	/**
	 * This method save the Ruling and condition field details.
	 * 
	 * @param ruleDataObj
	 * @param uvhRuleId
	 * @param wfAssignToRule
	 * @param isUpdate
	 * @throws Exception
	 */
	public static void updateWFRuleConditionDetails(DataObject ruleDataObj, Object uvhRuleId, WFAssignToRule wfAssignToRule, boolean isUpdate) throws Exception
	{
		// Delete rows and update/insert again
		if (isUpdate)
		{
			// Only the update path loaded existing condition rows. On save the DataObject has
			// none, so the deletion is skipped.
			ruleDataObj.deleteRows("WFRuleConditionDetails", new Criteria(Column.getColumn("WFRuleConditionDetails", "RULE_ID"), uvhRuleId, QueryConstants.EQUAL));
		}
		// The "fieldsDetails" array is required. Each element must have fieldId, matchCriteriaId,
		// isRulingField, processingOrder, processMatchCriteria and fieldValues, while
		// processingLevel defaults to 1. A missing required key throws JSONException out of the
		// method.
		JSONObject ruleCriteriaDetailsObject = wfAssignToRule.getCriteriaDetails();
		JSONArray ruleCriteriaDetailsArray = ruleCriteriaDetailsObject.getJSONArray("fieldsDetails");
		for (int index = 0; index < ruleCriteriaDetailsArray.length(); index++)
		{
			JSONObject ruleCriteriaDetails_singleObject = ruleCriteriaDetailsArray.getJSONObject(index);
			Row ruleFieldRow = new Row("WFRuleConditionDetails");
			ruleFieldRow.set("RULE_ID", uvhRuleId);
			ruleFieldRow.set("FIELD_ID", ruleCriteriaDetails_singleObject.getLong("fieldId"));
			ruleFieldRow.set("MATCH_CRITERIA_ID", ruleCriteriaDetails_singleObject.getInt("matchCriteriaId"));// ie,equals,contains
			ruleFieldRow.set("IS_RULING_FIELD", ruleCriteriaDetails_singleObject.getBoolean("isRulingField"));
			ruleFieldRow.set("PROCESSING_ORDER", ruleCriteriaDetails_singleObject.getInt("processingOrder"));
			ruleFieldRow.set("PROCESSING_LEVEL", ruleCriteriaDetails_singleObject.optInt("processingLevel", 1));
			ruleFieldRow.set("PROCESS_MATCH_CRITERIA", ruleCriteriaDetails_singleObject.getString("processMatchCriteria"));// ie,or,and,combinations also
			ruleDataObj.addRow(ruleFieldRow);
			// Add Each field value
			JSONArray fieldValuesJsonArray = ruleCriteriaDetails_singleObject.getJSONArray("fieldValues");
			for (int k = 0; k < fieldValuesJsonArray.length(); k++)
			{
				AdmpInput admpInput = new AdmpInput(fieldValuesJsonArray.getJSONObject(k));
				Row singleInputValueRow = new Row("WFRuleConditionInputDetails");
				// Each input row points at its parent condition row through the RULE_FIELD_ID
				// value held by the parent row object. The parent row must therefore be added
				// before its input rows are built.
				singleInputValueRow.set("RULE_FIELD_ID", ruleFieldRow.get("RULE_FIELD_ID"));
				singleInputValueRow.set("VARIABLE_NAME", admpInput.getName());
				singleInputValueRow.set("VALUE", admpInput.getValue());
				boolean isMultipleValue = admpInput.getIsMultiple();
				singleInputValueRow.set("IS_MULTIPLE_VALUE", isMultipleValue);
				ruleDataObj.addRow(singleInputValueRow);
				// Only multi-value inputs get option rows. Each option's label is stored as
				// CLIENT_VALUE and its value as SERVER_VALUE, linked to the input row's id.
				if (isMultipleValue)
				{
					ArrayList<FcOption> fcOptions = admpInput.getMultipleInput();
					for (FcOption fcOption : fcOptions)
					{
						Row multipleInputValueRow = new Row("WFRuleConditionMultipleInputs");
						multipleInputValueRow.set("RULE_FIELD_SINGLE_INPUT_ID", singleInputValueRow.get("RULE_FIELD_SINGLE_INPUT_ID"));
						multipleInputValueRow.set("CLIENT_VALUE", fcOption.getLabel());
						multipleInputValueRow.set("SERVER_VALUE", fcOption.getValue());
						ruleDataObj.addRow(multipleInputValueRow);
					}
				}
			}
		}
	}

	/**
	 * This method saves the Result field details ie,trigger details and assignee details.
	 * 
	 * @param ruleDataObj
	 * @param uvhRuleId
	 * @param wfAssignToRule
	 * @param isUpdate
	 * @throws Exception
	 */
	public static void updateRuleResultDetails(DataObject ruleDataObj, Object uvhRuleId, WFAssignToRule wfAssignToRule, boolean isUpdate) throws Exception
	{
		// Delete rows and update/insert again
		if (isUpdate)
		{
			ruleDataObj.deleteRows("WFRuleResultDetails", new Criteria(Column.getColumn("WFRuleResultDetails", "RULE_ID"), uvhRuleId, QueryConstants.EQUAL));
		}
		// The map key is used only for the lookup. Each new result row carries its own
		// RULE_TRIGGER_DETAIL_ID, and the Hashtable enumeration order decides the order in which
		// rows are added.
		Hashtable<Long, WFRuleResultDetails> wfRuleResultDetailsMap = wfAssignToRule.getResultDetails();
		Enumeration keys = wfRuleResultDetailsMap.keys();
		while (keys.hasMoreElements())
		{
			Long ruleTriggerDetailsId = (Long) keys.nextElement();
			WFRuleResultDetails wfRuleResultDetails = wfRuleResultDetailsMap.get(ruleTriggerDetailsId);
			// Null when neither macro is set, which getAssignToDetails reads as "no macro".
			String assignedToMacroJSONString = getAssignedToMacroJSONString(wfRuleResultDetails);
			Row triggerRow = new Row("WFRuleResultDetails");
			triggerRow.set("RULE_ID", uvhRuleId);
			triggerRow.set("RULE_TRIGGER_ID", wfRuleResultDetails.getRuleTriggerId());
			triggerRow.set("ASSIGNED_TO_MACRO", assignedToMacroJSONString);
			triggerRow.set("SET_PRIORITY_AS", wfRuleResultDetails.getModifyPriorityAs());
			triggerRow.set("EXCLUDE_REQUESTER", wfRuleResultDetails.isExcludeRequester());

			ruleDataObj.addRow(triggerRow);
			// Each entry must carry CLASSTYPE. USER entries become assignee rows and GROUP entries
			// become group rows. Entries with any other value are skipped.
			ArrayList<Properties> assignToList = wfRuleResultDetails.getAssignToList();// login or wf_group
			ArrayList<Long> wfGroupIds = new ArrayList<Long>();
			ArrayList<Long> loginIds = new ArrayList<Long>();

			for (Properties prop : assignToList)
			{
				String classType = prop.getProperty("CLASSTYPE");
				if (classType.equalsIgnoreCase("USER"))
				{
					Row assignRuleRow = new Row("WFRuleAssignToData");
					assignRuleRow.set("RULE_TRIGGER_DETAIL_ID", triggerRow.get("RULE_TRIGGER_DETAIL_ID"));
					// The login id is stored as read from the Properties, a string, while the same
					// value is also parsed to a Long on the next lines.
					assignRuleRow.set("LOGIN_ID", prop.getProperty("LOGIN_ID"));
					/** Saving Direct User variable to check if the wfGroup is present in the assigning rules **/
					String directUser = prop.getProperty("DIRECT_USER");
					// DIRECT_USER must be present. Only the value "false" writes the column
					// explicitly. updateWFRuleAssignGroupTechnicians later searches on DIRECT_USER
					// = false to find a login's rows.
					if (directUser.equalsIgnoreCase("false"))
					{
						assignRuleRow.set("DIRECT_USER", false);
					}
					loginIds.add(Long.parseLong(prop.getProperty("LOGIN_ID")));
					ruleDataObj.addRow(assignRuleRow);
				}
				else if (classType.equalsIgnoreCase("GROUP"))
				{
					Long wfGroupId = Long.parseLong(prop.getProperty("WF_GROUP_ID"));
					// Groups are stored with their id in POLICY_ID.
					// updateWFRuleAssignGroupTechnicians later matches that column to find the
					// triggers to which a newly added group member must be added.
					Row assignRuleRow = new Row("WFRuleAssignToGroup");
					assignRuleRow.set("RULE_TRIGGER_DETAIL_ID", triggerRow.get("RULE_TRIGGER_DETAIL_ID"));
					assignRuleRow.set("POLICY_ID", prop.getProperty("WF_GROUP_ID"));
					ruleDataObj.addRow(assignRuleRow);
					wfGroupIds.add(wfGroupId);
				}
			}
			// Writes one notification row per template id, linked to this trigger's result row.
			if (wfRuleResultDetails.isNotificationEnabled())
			{
				JSONArray notificationTemplateIds = wfRuleResultDetails.getNotificationTemplateIds();
				for (int index = 0; index < notificationTemplateIds.length(); index++)
				{
					Row notificationRow = new Row("WFRuleAssignToNotificationData");
					notificationRow.set("RULE_TRIGGER_DETAIL_ID", triggerRow.get("RULE_TRIGGER_DETAIL_ID"));
					notificationRow.set("NOTIFICATION_TEMPLATE_ID", notificationTemplateIds.get(index));
					ruleDataObj.addRow(notificationRow);
				}
			}
			
			// Rejection templates go into the same notification table. They are told apart by
			// IS_REJECTED_NOTIFICATION, which is always true inside this branch, while the regular
			// rows above leave that flag unset.
			if (wfRuleResultDetails.isRejectedNotificationEnabled())
			{
				JSONArray notificationTemplateIds = wfRuleResultDetails.getRejectedNotificationTemplateIds();
				for (int index = 0; index < notificationTemplateIds.length(); index++)
				{
					Row notificationRow = new Row("WFRuleAssignToNotificationData");
					notificationRow.set("RULE_TRIGGER_DETAIL_ID", triggerRow.get("RULE_TRIGGER_DETAIL_ID"));
					notificationRow.set("NOTIFICATION_TEMPLATE_ID", notificationTemplateIds.get(index));
					notificationRow.set("IS_REJECTED_NOTIFICATION", wfRuleResultDetails.isRejectedNotificationEnabled());
					ruleDataObj.addRow(notificationRow);
				}
			}
		}
	}

	/**
	 * This method returns the assigned to macros of the result details as a JSON string, or null if there are none.
	 * 
	 * @param wfRuleResultDetails
	 * @return String jsonObject
	 */
	private static String getAssignedToMacroJSONString(WFRuleResultDetails wfRuleResultDetails)
	{
		// Builds, for example, {"manager":m} when only the assigned-to macro is set, or
		// {"manager":m,"requesterManager":r} when both are set. Returns null rather than "{}" when
		// neither macro is set.
		JSONObject jsonObject = new JSONObject();
		try
		{
			if (wfRuleResultDetails.getAssignedToMacro() != null)
			{
				jsonObject.put("manager", wfRuleResultDetails.getAssignedToMacro());
			}
			if (wfRuleResultDetails.getAssignedToMgrMacro() != null)
			{
				jsonObject.put("requesterManager", wfRuleResultDetails.getAssignedToMgrMacro());
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return jsonObject.length() == 0 ? null : jsonObject.toString();
	}

	/**
	 * This method returns the search criteria.
	 * 
	 * @param searchPattern
	 * @param searchColumns
	 * @return Criteria searchCrit
	 */
	public static Criteria getSearchCriteria(String searchPattern, String[] searchColumns)
	{
		// For pattern "abc" and columns RULE_NAME and RULE_DESC, this yields RULE_NAME LIKE *abc*
		// OR RULE_DESC LIKE *abc*. A null or empty pattern, or an empty column array, returns
		// null, which callers treat as "no search filter".
		Criteria searchCrit = null;
		if (searchPattern != null && !searchPattern.equals(""))
		{
			for (int i = 0; i < searchColumns.length; i++)
			{
				if (i == 0)
				{
					// Unlike getBusinessRuleSearchCriteria, each LIKE here passes an extra false
					// argument to the Criteria constructor.
					searchCrit = new Criteria(Column.getColumn("ADSMWorkflowRule", searchColumns[i]), "*" + searchPattern + "*", QueryConstants.LIKE, false);
				}
				else
				{
					searchCrit = searchCrit.or(new Criteria(Column.getColumn("ADSMWorkflowRule", searchColumns[i]), "*" + searchPattern + "*", QueryConstants.LIKE, false));
				}
			}
		}
		return searchCrit;
	}

	/**
	 * This method returns the total WFRules count.
	 * 
	 * @param searchPattern
	 * @param searchColumns
	 * @param ruleTypeId
	 * @return wfRuleCount
	 */
	public static Integer getWFRulesCount(String searchPattern, String[] searchColumns, int ruleTypeId)
	{
		Connection connection = null;
		DataSet dataSet = null;
		Integer count = 0;
		try
		{
			Table baseTable = Table.getTable("ADSMWorkflowRule");
			SelectQuery query = new SelectQueryImpl(baseTable);
			Criteria criteria = getSearchCriteria(searchPattern, searchColumns);
			// filter by rule type only when ruleTypeId is not 0
			if(ruleTypeId!=0)
			{
				Criteria ruleTypeCriteria = new Criteria(Column.getColumn("ADSMWorkflowRule", "RULE_TYPE_ID"), ruleTypeId,QueryConstants.EQUAL);
				criteria=criteria==null?ruleTypeCriteria:criteria.and(ruleTypeCriteria);
			}
			query.setCriteria(criteria);
			Column countColumn = Column.getColumn(null, "*");
			// Selects a single COUNT(*) column. The loop below keeps the last value read, and any
			// failure leaves the count at 0.
			query.addSelectColumn(countColumn.count());
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(query, connection);
			while (dataSet.next())
			{
				count = (Integer) dataSet.getValue(1);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Runs on both success and failure, so the connection taken above is always handed
			// back.
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return count;
	}

	/**
	 * This method returns the JsonArray of AssignRule values.
	 * 
	 * @param columnList
	 * @param rb
	 * @param conditionfieldsArray
	 * @param matchCriteria
	 * @param searchColumns
	 * @param reqParamsJSON
	 * @return hash
	 */
	public static JSONArray getWFAssingingRulesList(ArrayList columnList, AdventNetResourceBundle rb, JSONArray conditionfieldsArray, ArrayList matchCriteria, String[] searchColumns,JSONObject reqParamsJSON)
	{
		Connection connection = null;
		DataSet dataSet = null;
		JSONArray hash = new JSONArray();
		try
		{
			/** 1. Get All the required data from the Other Table **/
			JSONObject assignToDetails = getAssignToDetails(rb);
			/** 2. Construct the required variables needs to be used. **/
			Table baseTable = Table.getTable("ADSMWorkflowRule");
			SelectQuery query = new SelectQueryImpl(baseTable);
			query.addSelectColumn(Column.getColumn("ADSMWorkflowRule", "*"));
			
			// All of these request keys are required. A missing key throws before the query runs,
			// and the method then returns an empty array.
			boolean sortOrder = reqParamsJSON.getBoolean("sortOrder");
			String  sortAttribId = reqParamsJSON.get("sortAttributeId").toString();
			String searchText = reqParamsJSON.getString("searchText");
			JSONObject pageNavigation = reqParamsJSON.getJSONObject("pageNavigation");
			int fromIndex = Integer.valueOf(pageNavigation.getInt("startIndex"));
			int range = Integer.valueOf(pageNavigation.getInt("range"));
			int ruleTypeId = reqParamsJSON.getInt("ruleTypeId");
			// A startIndex of -1 turns off paging, so every matching rule is returned.
			if (fromIndex != -1)
			{
				query.setRange(new Range(fromIndex, range));
			}
			Criteria searchCriteria = getSearchCriteria(searchText, searchColumns);
			
			if (sortAttribId != null && !sortAttribId.equals(""))
			{
	            // The sort attribute is used directly as a column name of ADSMWorkflowRule.
	            query.addSortColumn(new SortColumn(Column.getColumn("ADSMWorkflowRule",sortAttribId), sortOrder));
			}
			// Unlike getWFRulesCount, this always filters on ruleTypeId, including when the value
			// is 0.
			Criteria criteria = new Criteria(Column.getColumn("ADSMWorkflowRule", "RULE_TYPE_ID"), ruleTypeId,QueryConstants.EQUAL);
			if(searchCriteria!=null)
			{
				criteria=criteria.and(searchCriteria);
			}
			query.setCriteria(criteria);
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(query, connection);
			while (dataSet.next())
			{
				Long ruleId = (Long) dataSet.getValue("RULE_ID");
				JSONObject prop = new JSONObject();
				prop.put("RULE_ID", ruleId.toString());
				// Stored names and descriptions are passed through the bundle. A null value throws
				// here, and the list then holds only the rules read before the failure.
				prop.put("RULE_NAME", rb.getString(dataSet.getValue("RULE_NAME").toString()));
				prop.put("RULE_DESC", rb.getString(dataSet.getValue("RULE_DESC").toString()));
				prop.put("RULE_STATUS", dataSet.getValue("RULE_STATUS").toString());
				// Only WF rules show a priority, because saveAssigningRule stores a null PRIORITY
				// for ACC rules.
				if(ruleTypeId==WFRuleConstants.WF_RULE){
					prop.put("PRIORITY", dataSet.getValue("PRIORITY").toString());
				}
				if(dataSet.getValue("RULE_STATUS").toString().equalsIgnoreCase("ENABLED")){
					prop.put("IS_ENABLED", true);
				}else{
					prop.put("IS_ENABLED", false);
				}
				// Each listed rule costs further queries for its condition fields, its business
				// rule name and its trigger details.
				JSONObject json = getFieldsDetailsInRule(ruleId, rb);
				String criteriaString = constructCriteriaString(json, conditionfieldsArray, matchCriteria, rb);
				if (criteriaString.equals("") )
				{
					criteriaString=rb.getString("admp.workflow.requests.no_criteria_requests");
				}
				String orderDetailsString=getBusinessRuleName(ruleId, rb);
				JSONArray assignToArray = getTriggerDetailsInRule(ruleId, rb);
				prop.put("RULE_CRITERIA", criteriaString);
				prop.put("ORDER_DETAILS", orderDetailsString);
				prop.put("ASSIGN_TO", assignToArray);
				JSONObject wfAssignToDetailsJSON = assignToDetails.getJSONObject(ruleId.toString());
				// Each of the three columns defaults to "-" and is replaced only when the rule has
				// a result row for that trigger constant.
				prop.put("REVIEWER","-");
				if(wfAssignToDetailsJSON.has(WFRuleConstants.RULE_TRIGGER_REVIEWER.toString())){
					JSONObject wfAssignToJSON = wfAssignToDetailsJSON.getJSONObject(WFRuleConstants.RULE_TRIGGER_REVIEWER.toString());
					prop.put("REVIEWER",wfAssignToJSON.get("techniciansArray"));
				}
				prop.put("APPROVER","-");
				if(wfAssignToDetailsJSON.has(WFRuleConstants.RULE_TRIGGER_APPROVER.toString())){
					JSONObject wfAssignToJSON=wfAssignToDetailsJSON.getJSONObject(WFRuleConstants.RULE_TRIGGER_APPROVER.toString());
					prop.put("APPROVER",wfAssignToJSON.get("techniciansArray"));
				}
				prop.put("EXECUTOR","-");
				if(wfAssignToDetailsJSON.has(WFRuleConstants.RULE_TRIGGER_EXECUTOR.toString())){
					JSONObject wfAssignToJSON=wfAssignToDetailsJSON.getJSONObject(WFRuleConstants.RULE_TRIGGER_EXECUTOR.toString());
					prop.put("EXECUTOR",wfAssignToJSON.get("techniciansArray"));
				}
				
				hash.put(prop);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return hash;
	}

	/**
	 * This method return the list of WF Rules.
	 * 
	 * @return ruleList
	 */
	public static ArrayList<Properties> getAssignRuleListNameIdAlone()
	{
		// Returns every rule regardless of type, sorted by ascending PRIORITY. Only
		// DataAccessException is caught, and it leaves the list empty.
		ArrayList<Properties> ruleList = new ArrayList<Properties>();
		SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMWorkflowRule"));
		query.addSelectColumn(Column.getColumn("ADSMWorkflowRule", "*"));
		query.addSortColumn(new SortColumn(Column.getColumn("ADSMWorkflowRule", "PRIORITY"), true));
		try
		{
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			if (!dataObject.isEmpty())
			{
				ruleList = CommonUtil.getList(dataObject, "ADSMWorkflowRule");
			}
		}
		catch (DataAccessException e)
		{
			e.printStackTrace();
		}
		return ruleList;
	}

	/**
	 * This method returns the list of AssignRules as a JSONArray along with its priority.
	 * 
	 * @param rb
	 * @param ruleTypeId 
	 * @return ruleList
	 */
	public static JSONArray getAssignRulePriorityList(AdventNetResourceBundle rb, int ruleTypeId)
	{
		// Rules of the given type only, in ascending priority. Each entry holds the localized name
		// as LABEL and the rule id as VALUE.
		JSONArray ruleList = new JSONArray();
		SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMWorkflowRule"));
		query.addSelectColumn(Column.getColumn("ADSMWorkflowRule", "*"));
		query.addSortColumn(new SortColumn(Column.getColumn("ADSMWorkflowRule", "PRIORITY"), true));
		query.setCriteria(new Criteria(Column.getColumn("ADSMWorkflowRule", "RULE_TYPE_ID"), ruleTypeId,QueryConstants.EQUAL));
		try
		{
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			if (!dataObject.isEmpty())
			{
				Iterator it = dataObject.getRows("ADSMWorkflowRule");
				while (it.hasNext())
				{
					Row r = (Row) it.next();
					JSONObject p = new JSONObject();
					p.put("LABEL", rb.getString((String) r.get("RULE_NAME")));
					p.put("VALUE", r.get("RULE_ID"));
					ruleList.put(p);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return ruleList;
	}

	/**
	 * This method returns business rule name for the respective assigning rules.
	 * 
	 * @param ruleId
	 * @param rb
	 * @return str
	 */
	public static String getBusinessRuleName(Long ruleId, AdventNetResourceBundle rb)
	{
		// The inner join returns a name only when the rule has a mapping to an existing business
		// rule. Otherwise the row is null, the failure is caught, and the empty default is passed
		// to the bundle.
		String str = "";
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMBusinessWorkflowRule"));
			query.addSelectColumn(Column.getColumn("ADSMBusinessWorkflowRule", "BUSINESS_RULE_ID"));
			query.addSelectColumn(Column.getColumn("ADSMBusinessWorkflowRule", "BUSINESS_RULE_NAME"));
			query.addSelectColumn(Column.getColumn("WfAssigningRuleToBusinessRuleMapping", "BUSINESS_RULE_ID"));
			query.addSelectColumn(Column.getColumn("WfAssigningRuleToBusinessRuleMapping", "RULE_ID"));
			query.addJoin(new Join(Table.getTable("ADSMBusinessWorkflowRule"), Table.getTable("WfAssigningRuleToBusinessRuleMapping"), new String[] {"BUSINESS_RULE_ID"}, new String[] {"BUSINESS_RULE_ID"}, Join.INNER_JOIN));
			query.setCriteria(new Criteria(Column.getColumn("WfAssigningRuleToBusinessRuleMapping", "RULE_ID"),ruleId,QueryConstants.EQUAL));
			DataObject wfOrderDetailObj = CommonUtil.getPersistence().get(query);
			Row row = wfOrderDetailObj.getRow("ADSMBusinessWorkflowRule");
			str = (String) row.get("BUSINESS_RULE_NAME");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// The bundle lookup is outside the try block, so a failure in it reaches the caller.
		return rb.getString(str);
	}

	/**
	 * This method returns the business rule ID.
	 * 
	 * @param ruleId
	 * @return businessRuleId
	 */
	public static Long getBusinessRuleId(Long ruleId)
	{
		// Stays null when the rule has no mapping row or the read fails. Action uses this value to
		// build its business workflow.
		Long businessRuleId = null;
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("WfAssigningRuleToBusinessRuleMapping"));
			query.addSelectColumn(Column.getColumn("WfAssigningRuleToBusinessRuleMapping", "BUSINESS_RULE_ID"));
			query.addSelectColumn(Column.getColumn("WfAssigningRuleToBusinessRuleMapping", "RULE_ID"));
			query.setCriteria(new Criteria(Column.getColumn("WfAssigningRuleToBusinessRuleMapping", "RULE_ID"),ruleId,QueryConstants.EQUAL));
			DataObject wfOrderDetailObj = CommonUtil.getPersistence().get(query);
			Row row = wfOrderDetailObj.getRow("WfAssigningRuleToBusinessRuleMapping");
			if (row != null)
			{
				businessRuleId = (Long) row.get("BUSINESS_RULE_ID");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return businessRuleId;
	}

	/**
	 * This method constructs criteria string based on esql conditions.
	 * 
	 * @param json
	 * @param conditionfieldsArray
	 * @param matchCriteria
	 * @param rb
	 * @return criteriaString
	 */
	public static String constructCriteriaString(JSONObject json, JSONArray conditionfieldsArray, ArrayList<Properties> matchCriteria, AdventNetResourceBundle rb)
	{
		// Example: conditions Department equals HR, then OR Title in [A, B] give "Department
		// equals HR (OR) Title in [A, B]". Field and match names are localized, and conditions
		// after the first get the joiner of their own processMatchCriteria. Any failure returns
		// the text built so far.
		String criteriaString = "";
		try
		{
			JSONArray jsonArray = (JSONArray) json.get("fieldsDetails");
			if (jsonArray.length() == 0)
			{
				return "";
			}
			for (int outerIndex = 0; outerIndex < jsonArray.length(); outerIndex++)
			{// Multiple
				JSONObject jsonRow1 = (JSONObject) jsonArray.get(outerIndex);
				if (outerIndex != 0)
				{
					String orMatchCriteriaString = rb.getString("admp.mgmt.fc_layout.component_text.or").toUpperCase();
					String andMatchCriteriaString = rb.getString("admp.mgmt.fc_layout.component_text.and").toUpperCase();
					// Any value other than "or", compared without regard to case, is shown as AND.
					String selectedText = ((String) jsonRow1.get("processMatchCriteria")).equalsIgnoreCase("or") ? orMatchCriteriaString : andMatchCriteriaString;
					criteriaString = criteriaString + " (" + selectedText + ") ";
				}
				int fieldId = jsonRow1.getInt("fieldId");
				Integer matchCriteriaId = jsonRow1.getInt("matchCriteriaId");
				JSONArray fieldValuesArray = (JSONArray) jsonRow1.get("fieldValues");
				// Only the first value object of each condition is shown. An empty fieldValues
				// array throws, and the text built so far is returned.
				JSONObject fieldValues = (JSONObject) fieldValuesArray.get(0);
				for (int index = 0; index < conditionfieldsArray.length(); index++)
				{
					JSONObject prop1 = (JSONObject) conditionfieldsArray.get(index);
					// A field id with no matching entry in conditionfieldsArray adds no field
					// name, and the text continues with the match name.
					if (prop1.getInt("fieldId") == fieldId)
					{
						criteriaString = criteriaString + rb.getString(prop1.getString("fieldName")) + " ";
						break;
					}
				}

				for (Properties prop2 : matchCriteria)
				{
					Integer crietriaId = (Integer) prop2.get("MATCH_CRITERIA_ID");
					if (crietriaId.equals(matchCriteriaId))
					{
						criteriaString = criteriaString + rb.getString(prop2.getProperty("MATCH_CRITERIA_NAME")) + " ";
						break;
					}
				}
				Boolean isMultiple = fieldValues.getBoolean("isMultiple");
				if (isMultiple)
				{
					ArrayList selectionList = new ArrayList();
					JSONArray multipleValueJsonArray = (JSONArray) fieldValues.get("multipleInput");
					for (int i = 0; i < multipleValueJsonArray.length(); i++)
					{
						JSONObject multijson = (JSONObject) multipleValueJsonArray.get(i);
						// These two option values are never listed in the text.
						if (!multijson.getString("value").equalsIgnoreCase("selectedDomainName") && !multijson.getString("value").equalsIgnoreCase("excludeChildOU"))
						{
							// The folder-permission, DFS and NTFS options all collapse into one
							// folder-permission label, added only once however many of them are
							// selected.
							if (multijson.getString("value").equalsIgnoreCase("admp.workflow.actions.perm_mgmt.set_folder_permission") || multijson.getString("value").equalsIgnoreCase("admp.common.text.dfs") || multijson.getString("value").equalsIgnoreCase("admp.common.text.ntfs"))
							{
								if (!selectionList.contains(rb.getString("admp.workflow.actions.perm_mgmt.set_folder_permission")))
								{
									selectionList.add(rb.getString("admp.workflow.actions.perm_mgmt.set_folder_permission"));
								}
							}
							else
							{
								selectionList.add(multijson.getString("label"));
							}
						}
					}
					// ArrayList.toString renders the labels as "[a, b]".
					criteriaString = criteriaString + selectionList.toString();
				}
				else
				{
					criteriaString = criteriaString + fieldValues.getString("value");
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return criteriaString;
	}

	/**
	 * This method constructs criteria display text based on esql conditions.
	 * 
	 * @param json
	 * @param conditionfieldsArray
	 * @param matchCriteria
	 * @param rb
	 * @return criteriaString.toString()
	 */
	public static String constructCriteriaDisplayText(JSONObject json, JSONArray conditionfieldsArray, ArrayList<Properties> matchCriteria, AdventNetResourceBundle rb)
	{
		// Builds one <li> item per condition. It uses the raw processMatchCriteria text, not the
		// localized one. Every multi-value label is followed by " , ", including the last, for
		// example "<li>or Title in A , B , </li>".
		StringBuilder criteriaString = new StringBuilder("");
		try
		{
			JSONArray jsonArray = (JSONArray) json.get("fieldsDetails");
			if (jsonArray.length() == 0)
			{
				return "";
			}
			for (int outerIndex = 0; outerIndex < jsonArray.length(); outerIndex++)
			{// Multiple
				JSONObject jsonRow1 = (JSONObject) jsonArray.get(outerIndex);
				int fieldId = jsonRow1.getInt("fieldId");
				Integer matchCriteriaId = jsonRow1.getInt("matchCriteriaId");
				JSONArray fieldValuesArray = (JSONArray) jsonRow1.get("fieldValues");
				JSONObject fieldValues = (JSONObject) fieldValuesArray.get(0);
				String processMatchingCriteria = jsonRow1.getString("processMatchCriteria");
				criteriaString.append("<li>");
				if (outerIndex != 0)
				{
					criteriaString.append(processMatchingCriteria + " ");
				}
				for (int index = 0; index < conditionfieldsArray.length(); index++)
				{
					JSONObject prop1 = (JSONObject) conditionfieldsArray.get(index);
					if (prop1.getInt("fieldId") == fieldId)
					{
						criteriaString.append(rb.getString(prop1.getString("fieldName")) + " ");
						break;
					}
				}

				for (Properties prop2 : matchCriteria)
				{
					Integer crietriaId = (Integer) prop2.get("MATCH_CRITERIA_ID");
					if (crietriaId.equals(matchCriteriaId))
					{
						criteriaString.append(rb.getString(prop2.getProperty("MATCH_CRITERIA_NAME")) + " ");
						break;
					}
				}
				Boolean isMultiple = fieldValues.getBoolean("isMultiple");
				if (isMultiple)
				{
					JSONArray multipleValueJsonArray = (JSONArray) fieldValues.get("multipleInput");
					for (int i = 0; i < multipleValueJsonArray.length(); i++)
					{
						JSONObject multijson = (JSONObject) multipleValueJsonArray.get(i);
						if (!multijson.getString("value").equalsIgnoreCase("selectedDomainName") && !multijson.getString("value").equalsIgnoreCase("excludeChildOU"))
						{
							criteriaString.append(multijson.getString("label"));
							criteriaString.append(" , ");
						}
					}
				}
				else
				{
					criteriaString.append(fieldValues.getString("value"));
				}
				criteriaString.append("</li>");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return criteriaString.toString();
	}

	/**
	 * This method returns WFBusinessRulesCount for searchPattern and searchColumns.
	 * 
	 * @param searchPattern
	 * @param searchColumns
	 * @return count
	 */
	public static Integer getWFBusinessRulesCount(String searchPattern, String[] searchColumns)
	{
		// Counts business rules that match the search only. No rule-type filter applies here, and
		// any failure returns 0.
		Connection connection = null;
		DataSet dataSet = null;
		Integer count = 0;
		try
		{
			Table baseTable = Table.getTable("ADSMBusinessWorkflowRule");
			SelectQuery query = new SelectQueryImpl(baseTable);
			Criteria searchCrit = getBusinessRuleSearchCriteria(searchPattern, searchColumns);
			if (searchCrit != null)
			{
				query.setCriteria(searchCrit);
			}
			Column countColumn = Column.getColumn(null, "*");
			query.addSelectColumn(countColumn.count());
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(query, connection);
			while (dataSet.next())
			{
				count = (Integer) dataSet.getValue(1);
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally
		{
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return count;
	}

	/**
	 * This method returns the businessRuleSearchCriteria.
	 * 
	 * @param searchPattern
	 * @param searchColumns
	 * @return searchCrit
	 */
	public static Criteria getBusinessRuleSearchCriteria(String searchPattern, String[] searchColumns)
	{
		Criteria searchCrit = null;
		if (searchPattern != null && !searchPattern.equals(""))
		{
			for (int i = 0; i < searchColumns.length; i++)
			{
				if (i == 0)
				{
					// Builds the same OR of LIKE terms as getSearchCriteria, but on
					// ADSMBusinessWorkflowRule and without the extra false argument.
					searchCrit = new Criteria(Column.getColumn("ADSMBusinessWorkflowRule", searchColumns[i]), "*" + searchPattern + "*", QueryConstants.LIKE);
				}
				else
				{
					searchCrit = searchCrit.or(new Criteria(Column.getColumn("ADSMBusinessWorkflowRule", searchColumns[i]), "*" + searchPattern + "*", QueryConstants.LIKE));
				}
			}
		}
		return searchCrit;
	}

	/**
	 * This method returns the WFBusinessRulesColumns list to display.
	 * 
	 * @param columnList
	 * @param rb
	 * @return columns
	 */
	public static JSONArray getWFBusinessRulesColumns(ArrayList columnList, AdventNetResourceBundle rb)
	{
		// A fixed, unsortable "actions" column always comes first. The configured columns follow,
		// except those whose VISIBLE value is 4. VISIBLE must be a non-null Integer.
		JSONArray columns = new JSONArray();
		try
		{
			JSONObject column = new JSONObject();
			column.put("columnDispName", rb.getString("admp.deleg.hdt_deleg.cre_hdt.text_action"));
			column.put("columnName", "actions");
			column.put("IS_SORT", false);
			columns.put(column);
			for(int i=0; i<columnList.size(); i++)
			{
				HashMap hash = (HashMap) columnList.get(i);
				if((Integer)hash.get("VISIBLE") != 4)
				{
					column = new JSONObject();
					String columnName = (String)hash.get("COLUMN_NAME");
					column.put("columnDispName", rb.getString((String)hash.get("DISPLAY_NAME")));
					column.put("columnName", columnName);
					column.put("IS_SORT", hash.get("IS_SORT"));
					if(columnName.equalsIgnoreCase("ORDER_DETAILS"))
					{
						// ORDER_DETAILS carries the icon markup built by
						// getWFBusinessRulesOrderForEmber, so it is marked to skip escaping.
						column.put("EXCLUDE_ESCAPE_HANDLE", true);
					}
					columns.put(column);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return columns;
	}
	
	/**
	 * This method retrieves the required business rule element.
	 * 
	 * @param reqParamsJSON
	 * @param columnList
	 * @param searchColumns
	 * @param rb
	 * @return list
	 */
	public static JSONArray getWFBusinessRulesRows(JSONObject reqParamsJSON, ArrayList columnList, String[] searchColumns, AdventNetResourceBundle rb)
	{
		// Order Details will be added as one of the column.
		JSONArray list = new JSONArray();
		try
		{
			// Order texts are built with the same search text so that every business rule on this
			// page has an entry.
			Hashtable orderHash = getWFBusinessRulesOrderForEmber(reqParamsJSON, columnList, searchColumns, rb);
			getAssignToDetails(rb);
			Table baseTable = Table.getTable("ADSMBusinessWorkflowRule");
			SelectQuery query = new SelectQueryImpl(baseTable);
			query.addSelectColumn(Column.getColumn("ADSMBusinessWorkflowRule", "*"));
			
			boolean sortOrder = reqParamsJSON.getBoolean("sortOrder");
			String  sortAttribId = reqParamsJSON.get("sortAttributeId").toString();
			String searchText = reqParamsJSON.getString("searchText");
			JSONObject pageNavigation = reqParamsJSON.getJSONObject("pageNavigation");
			int fromIndex = Integer.valueOf(pageNavigation.getInt("startIndex"));
			int range = Integer.valueOf(pageNavigation.getInt("range"));
			
			// A startIndex of -1 turns off paging, the same as in the assigning-rule list.
			if (fromIndex != -1)
			{
				query.setRange(new Range(fromIndex, range));
			}
			if (searchText != null && !searchText.equals(""))
			{
				Criteria searchCrit = getBusinessRuleSearchCriteria(searchText, searchColumns);
				if (searchCrit != null)
				{
					query.setCriteria(searchCrit);
				}
			}
			
			if (sortAttribId != null && !sortAttribId.equals(""))
			{
	            query.addSortColumn(new SortColumn(Column.getColumn("ADSMBusinessWorkflowRule",sortAttribId), sortOrder));
			}
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			Iterator it = dataObj.getRows("ADSMBusinessWorkflowRule");
			while (it.hasNext())
			{
				Row row = (Row) it.next();
				Long ruleId = (Long) row.get("BUSINESS_RULE_ID");
				JSONObject prop = new JSONObject();
				for(int index=0; index<columnList.size(); index++){
					HashMap mapDetails = (HashMap)columnList.get(index);
					String columnName = (String)mapDetails.get("COLUMN_NAME");
					if(columnName.equals("ORDER_DETAILS"))
					{
						// Taken from the order map by business rule id. With org.json, putting a
						// null value removes the key, so a rule with no entry gets no
						// ORDER_DETAILS field.
						prop.put(columnName, orderHash.get(ruleId));
					}
					else
					{
						// Every other column is read from the row by its configured name and
						// localized. A null value throws, and the list then holds only the rows
						// finished before the failure.
						prop.put(columnName, rb.getString(row.get(columnName).toString()));
					}
				}
				list.put(prop);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return list;
	}
	
	/**
	 * This method gets the Order details for the Business Audit Record.
	 * @param reqParamsJSON
	 * @param columnList
	 * @param searchColumns
	 * @param rb
	 * @return orderHash
	 */
	public static Hashtable<Long, String> getWFBusinessRulesOrderForEmber(JSONObject reqParamsJSON, ArrayList columnList, String[] searchColumns, AdventNetResourceBundle rb)
	{
		// Example: order counts 1, 2, 0 and 1 for elements 1 to 4 give "Requester ➝ Reviewers: 2 ➝
		// Executor", with localized labels and an icon between the parts. Elements with a count of
		// 0 are left out, and only elements 2 and 3 show their count.
		Hashtable<Long, String> orderHash = new Hashtable<Long, String>();
		try
		{
			/** 2. Construct the required variables needs to be used. **/
			Table baseTable = Table.getTable("ADSMBusinessWorkflowRule");
			// Labels are keyed by the WF_ELEMENT_ID values 1 to 4 that saveOrUpdateBusinessRule
			// writes.
			Hashtable orderDetails = new Hashtable();
			orderDetails.put(1, rb.getString("admp.workflow.business_workflow.wf_elements_requestor"));
			orderDetails.put(2, rb.getString("admp.workflow.technicians.reviewers"));
			orderDetails.put(3, rb.getString("admp.workflow.business_workflow.wf_elements_approver"));
			orderDetails.put(4, rb.getString("admp.workflow.business_workflow.wf_elements_executor"));
			SelectQuery query = new SelectQueryImpl(baseTable);
			query.addSelectColumn(Column.getColumn("ADSMBusinessWorkflowRule", "*"));
			query.addSelectColumn(Column.getColumn("WFRuleOrderDetails", "*"));
			query.addJoin(new Join(baseTable, Table.getTable("WFRuleOrderDetails"), new String[] {"BUSINESS_RULE_ID"}, new String[] {"BUSINESS_RULE_ID"}, Join.LEFT_JOIN));
			String searchText = reqParamsJSON.getString("searchText");
			if (searchText != null && !searchText.equals(""))
			{
				Criteria searchCrit = getBusinessRuleSearchCriteria(searchText, searchColumns);
				if (searchCrit != null)
				{
					query.setCriteria(searchCrit);
				}
			}
			// Sorting by element id asks for the texts in element order 1 to 4.
			query.addSortColumn(new SortColumn(Column.getColumn("WFRuleOrderDetails", "WF_ELEMENT_ID"), true));
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			Iterator it = dataObj.getRows("ADSMBusinessWorkflowRule");
			while (it.hasNext())
			{
				Row row = (Row) it.next();
				Long ruleId = (Long) row.get("BUSINESS_RULE_ID");
				Iterator orderIt = dataObj.getRows("WFRuleOrderDetails",new Criteria(Column.getColumn("WFRuleOrderDetails", "BUSINESS_RULE_ID"), ruleId, QueryConstants.EQUAL));
				String order = "";
				while(orderIt.hasNext()){
					Row orderRow = (Row) orderIt.next();
					Integer wfElementId = (Integer)orderRow.get("WF_ELEMENT_ID");
					Long processCount = (Long)orderRow.get("PROCESS_COUNT");
					// PROCESS_COUNT must be non-null. A null value throws, and every later
					// business rule is left out of the map.
					if((!processCount.equals(0l))&&(wfElementId.equals(2)||wfElementId.equals(3))){
						if(!order.equals("")){
							order=order+" <i class=\"admp-icon icn-wf-right admp-make-inline-block float-none\"></i> ";
						}
						order=order+orderDetails.get(wfElementId)+": "+processCount;
					}else if(!processCount.equals(0l)){
						if(!order.equals("")){
							order=order+" <i class=\"admp-icon icn-wf-right admp-make-inline-block float-none\"></i> ";
						}
						order=order+orderDetails.get(wfElementId);
					}
				}
				orderHash.put(ruleId, order);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return orderHash;
	}

	/***
	 * This method updates the business rule and its associated mapping.
	 * 
	 * @param businessRuleId
	 * @param businessRuleName
	 * @param description
	 * @param reviewerCount
	 * @param approverCount
	 * @param executerCount
	 * @return Long businessRuleId
	 * @throws Exception
	 */
	public static Long saveOrUpdateBusinessRule(Long businessRuleId, String businessRuleName, String description, Long reviewerCount, Long approverCount, Long executerCount) throws Exception
	{
		DataObject dataObj;
		Row row;
		// An id of 0 means "create". Any other id loads the existing rule with its order rows,
		// updates them and replaces them. A null id throws to the caller.
		if (businessRuleId.equals(0L))
		{
			// Create a new row
			dataObj = CommonUtil.getPersistence().constructDataObject();
			row = new Row("ADSMBusinessWorkflowRule");// No I18N
			row.set("BUSINESS_RULE_NAME", businessRuleName);// No I18N
			row.set("BUSINESS_RULE_DESC", description);
			dataObj.addRow(row);
		}
		else
		{
			Table baseTable = Table.getTable("ADSMBusinessWorkflowRule");
			SelectQuery query = new SelectQueryImpl(baseTable);
			query.addSelectColumn(Column.getColumn("ADSMBusinessWorkflowRule", "*"));
			query.addSelectColumn(Column.getColumn("WFRuleOrderDetails", "*"));
			query.addJoin(new Join(baseTable, Table.getTable("WFRuleOrderDetails"), new String[] {"BUSINESS_RULE_ID"}, new String[] {"BUSINESS_RULE_ID"}, Join.LEFT_JOIN));
			Criteria criteria = new Criteria(Column.getColumn("ADSMBusinessWorkflowRule", "BUSINESS_RULE_ID"), businessRuleId, QueryConstants.EQUAL);
			query.setCriteria(criteria);
			dataObj = CommonUtil.getPersistence().get(query);
			row = dataObj.getRow("ADSMBusinessWorkflowRule");
			row.set("BUSINESS_RULE_NAME", businessRuleName);// No I18N
			row.set("BUSINESS_RULE_DESC", description);
			dataObj.updateRow(row);
			// Delete old rows
			Criteria crit = null;
			// A null criteria deletes every WFRuleOrderDetails row in this DataObject. The query
			// above loaded only this business rule's rows, so only those rows are removed.
			dataObj.deleteRows("WFRuleOrderDetails", crit);
		}
		// Four order rows are always written, with PROCESS_ORDER 1 to 4. The requester element has
		// a fixed count of 1, and the reviewer, approver and executor elements take the given
		// counts.
		int processingOrder = 1;
		Row orderRow = new Row("WFRuleOrderDetails");// No I18N
		// For a new rule, this is the BUSINESS_RULE_ID value that the just-added row holds,
		// linking the order rows to it in memory before the update.
		orderRow.set("BUSINESS_RULE_ID", row.get("BUSINESS_RULE_ID"));
		orderRow.set("WF_ELEMENT_ID", 1);
		orderRow.set("PROCESS_ORDER", processingOrder);
		orderRow.set("PROCESS_COUNT", 1l);
		dataObj.addRow(orderRow);
		processingOrder++;
		
		orderRow = new Row("WFRuleOrderDetails");// No I18N
		orderRow.set("BUSINESS_RULE_ID", row.get("BUSINESS_RULE_ID"));
		orderRow.set("WF_ELEMENT_ID", 2);
		orderRow.set("PROCESS_ORDER", processingOrder);
		orderRow.set("PROCESS_COUNT", reviewerCount);
		dataObj.addRow(orderRow);
		processingOrder++;
		
		orderRow = new Row("WFRuleOrderDetails");// No I18N
		orderRow.set("BUSINESS_RULE_ID", row.get("BUSINESS_RULE_ID"));
		orderRow.set("WF_ELEMENT_ID", 3);
		orderRow.set("PROCESS_ORDER", processingOrder);
		orderRow.set("PROCESS_COUNT", approverCount);
		dataObj.addRow(orderRow);
		processingOrder++;
		
		orderRow = new Row("WFRuleOrderDetails");// No I18N
		orderRow.set("BUSINESS_RULE_ID", row.get("BUSINESS_RULE_ID"));
		orderRow.set("WF_ELEMENT_ID", 4);
		orderRow.set("PROCESS_ORDER", processingOrder);
		orderRow.set("PROCESS_COUNT", executerCount);
		dataObj.addRow(orderRow);
		processingOrder++;
		
		// Saves the rule row and its order rows in one call. Only existing rules then start a
		// refresh of their requests, since a new rule has no assigning rules mapped to it.
		CommonUtil.getPersistence().update(dataObj);
		// Updating the rules dependent on this Business id
		if (!businessRuleId.equals(0L))
		{
			new WFRuleHandler().updateRequestsByBusinessRule(businessRuleId);
		}
		return (Long) row.get("BUSINESS_RULE_ID");
	}

	/**
	 * This method deletes the business rule. Also cascade delete the details in other table ie,the associated mapping.
	 * 
	 * @param businessRuleId
	 * @throws Exception
	 */
	public static void deleteBusinessRule(Long businessRuleId) throws Exception
	{
		Criteria criteria = new Criteria(Column.getColumn("ADSMBusinessWorkflowRule", "BUSINESS_RULE_ID"), businessRuleId, QueryConstants.EQUAL);
		// Deletes the business rule rows that match the id through the persistence layer.
		CommonUtil.getPersistence().delete(criteria);
	}

	/**
	 * This method associates assigning Rule with all open requests that have no rule.
	 */
	public static void associateAssigningRule()
	{
		try
		{
			// Finds every open request with no RULE_ID and runs rule association on each in turn.
			// The call waits for each request before moving on to the next.
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMRequests"));
			query.addSelectColumn(Column.getColumn("ADSMRequests", "REQUEST_ID"));
			query.addSelectColumn(Column.getColumn("ADSMRequests", "STATUS"));
			query.addSelectColumn(Column.getColumn("ADSMRequests", "RULE_ID"));
			Criteria criteria = new Criteria(Column.getColumn("ADSMRequests", "STATUS"), WFRuleConstants.WORKFLOW_REQUEST_STAUS_OPEN, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("ADSMRequests", "RULE_ID"), null, QueryConstants.EQUAL));
			query.setCriteria(criteria);
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			Iterator it = dataObj.getRows("ADSMRequests");
			while (it.hasNext())
			{
				Row row = (Row) it.next();
				Long requestId = (Long) row.get("REQUEST_ID");
				// Associate assigning rule with request id
				associateAssigningRule(requestId);
			}
			// The completion flag is set only when every request was handled without an exception
			// reaching this block.
			ADSMPersUtil.updateSyMParameter("IsAssociateAssigningRuleCompleted", "true");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * This method associates assigning Rule with the given request if it is open and has no rule.
	 */
	public static void checkAndAssociateAssigningRule(Long requestId)
	{
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMRequests"));
			query.addSelectColumn(Column.getColumn("ADSMRequests", "REQUEST_ID"));
			query.addSelectColumn(Column.getColumn("ADSMRequests", "STATUS"));
			query.addSelectColumn(Column.getColumn("ADSMRequests", "RULE_ID"));
			Criteria criteria = new Criteria(Column.getColumn("ADSMRequests", "STATUS"), WFRuleConstants.WORKFLOW_REQUEST_STAUS_OPEN, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("ADSMRequests", "RULE_ID"), null, QueryConstants.EQUAL));
			criteria = criteria.and(new Criteria(Column.getColumn("ADSMRequests", "REQUEST_ID"), requestId, QueryConstants.EQUAL));
			query.setCriteria(criteria);
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			Iterator it = dataObj.getRows("ADSMRequests");
			// Association runs only when the given request is still open and still has no rule.
			if (it.hasNext())
			{
				// Associate assigning rule with request id
				associateAssigningRule(requestId);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * This method associates the assigning rule with the given requestId.
	 * 
	 * @param requestId
	 */
	public static void associateAssigningRule(Long requestId)
	{
		try
		{
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			// The rule executor runs as a separate thread, with the admin login as the acting
			// user.
			WFRuleExecutor executeRule = new WFRuleExecutor(1, requestId, rb, CommonUtil.ADMIN_LOGIN_ID, false);
			executeRule.start();
			// wait till rule processing is completed
			while (executeRule.isAlive())
			{
				// Polls every 500 ms until the executor thread ends, so the caller sees a
				// synchronous call. An interrupt ends the wait and is printed.
				Thread.sleep(500);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * This method update Rules By Assigning Rule to every requests using this rule id by calling Action Thread.
	 * 
	 * @param ruleId
	 */
	public void updateRequestsByAssigningRule(Long ruleId)
	{
		// The Action constructor loads rule data on the calling thread. The request updates then
		// run on a background thread, and this method returns without waiting for them.
		Action action = new Action(ruleId, false);
		action.start();
	}

	/**
	 * This method update Rules By Business Rule to every requests using this business id by calling Action Thread.
	 * 
	 * @param ruleId
	 */
	public void updateRequestsByBusinessRule(Long ruleId)
	{
		Action action = new Action(ruleId, true);
		action.start();
	}

	/**
	 * This is the thread class for updating rules.
	 */
	protected class Action extends Thread
	{

		/**
		 * The assigning rules whose open requests are re-evaluated. The constructor fills this
		 * with one rule id, or with every rule mapped to a business rule.
		 */
		ArrayList<Long>								assigingRuleIDs						= new ArrayList<Long>();
		Long										businessRuleId						= 0L;
		/**
		 * Rule details loaded once per rule id in init, so run can look them up by each request's
		 * RULE_ID without reloading them.
		 */
		Hashtable<Long, WFAssignToRule>	assigingRuleIdVsWFAssignToRule	= new Hashtable<Long, WFAssignToRule>();
		BusinessWorkflowRule						businesWorkflowRule;
		/**
		 * The bundle is fetched when the Action is created and used to load the rule details.
		 */
		AdventNetResourceBundle					rb									= ResourceBundleMgr.getInstance().getBundle();

		/**
		 * When the id is a business rule id, the affected rules are read from the mapping table.
		 * When it is an assigning rule id, that rule's business rule id is looked up instead.
		 */
		public Action(Long ruelId, Boolean isBusinessRuleId)
		{
			if (isBusinessRuleId)
			{
				this.businessRuleId = ruelId;
				assigingRuleIDs = getAssignRuleIdsForBusinessWorkflow(ruelId);
			}
			else
			{
				this.assigingRuleIDs.add(ruelId);
				this.businessRuleId = getBusinessRuleId(ruelId);
			}
			// Runs in the constructor on the caller's thread, so the rule and business workflow
			// data are loaded before start() is called.
			init();
		}

		public void init()
		{
			this.businesWorkflowRule = new BusinessWorkflowRule(businessRuleId);
			for (Long id : assigingRuleIDs)
			{
				WFAssignToRule ruledetails = new WFAssignToRule(id, rb);
				ruledetails.initRuleResultData(0L, true, false);
				assigingRuleIdVsWFAssignToRule.put(id, ruledetails);
			}
		}

		@Override
		public void run()
		{
			try
			{
				// With no rule ids, for example a business rule with no mapped rules, nothing
				// runs.
				if (assigingRuleIDs.size() > 0)
				{
					// Get the requests that needs to be updated
					Long assigingRuleIdArray[] = new Long[assigingRuleIDs.size()];
					assigingRuleIdArray = assigingRuleIDs.toArray(assigingRuleIdArray);
					SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMRequests"));
					query.addSelectColumn(Column.getColumn("ADSMRequests", "REQUEST_ID"));
					query.addSelectColumn(Column.getColumn("ADSMRequests", "RULE_ID"));
					query.addSelectColumn(Column.getColumn("ADSMRequests", "WORKFLOW_STATUS"));
					query.addSelectColumn(Column.getColumn("ADSMRequests", "STATUS"));
					query.addSelectColumn(Column.getColumn("ADSMRequests", "WORKFLOW_PROCESS_COUNT"));
					query.addSelectColumn(Column.getColumn("ADSMRequests", "NEXT_WORKFLOW_STATUS"));
					// Only open requests in the reviewed, approved or created workflow states, and
					// only those on one of the affected rules, are re-evaluated.
					Criteria crit = new Criteria(Column.getColumn("ADSMRequests", "WORKFLOW_STATUS"), new Integer[] { WFRuleConstants.WORKFLOW_STATUS_REVIEWED, WFRuleConstants.WORKFLOW_STATUS_APPROVED,WFRuleConstants.WORKFLOW_STATUS_CREATED }, QueryConstants.IN);
					crit = crit.and(new Criteria(Column.getColumn("ADSMRequests", "STATUS"), WFRuleConstants.WORKFLOW_REQUEST_STAUS_OPEN, QueryConstants.EQUAL));
					crit = crit.and(new Criteria(Column.getColumn("ADSMRequests", "RULE_ID"), assigingRuleIdArray, QueryConstants.IN));
					query.setCriteria(crit);
					DataObject dataObject = CommonUtil.getPersistence().get(query);
					Iterator it = dataObject.getRows("ADSMRequests");
					while (it.hasNext())
					{
						Row row = (Row) it.next();
						Integer currentWFElementId = (Integer) row.get("WORKFLOW_STATUS");// current element id
						Long processCount = (Long) row.get("WORKFLOW_PROCESS_COUNT");// current process count id
						Long ruleId = (Long) row.get("RULE_ID");
						Long requestId = (Long) row.get("REQUEST_ID");
						// The next element comes from the business workflow, based on the
						// request's current element and process count.
						Integer nextId = businesWorkflowRule.getNextElement(currentWFElementId, processCount);// next element of the given element
						// A next element of 0 means the request goes no further. A positive
						// NEXT_WORKFLOW_STATUS is negated to mark this, for example 3 becomes -3.
						// Zero and negative values are left as they are, and a null value fails
						// when unboxed.
						if (nextId.equals(0))
						{// exclude from processing
							if(((Integer) row.get("NEXT_WORKFLOW_STATUS")).intValue()>0){
								row.set("NEXT_WORKFLOW_STATUS", -1 * ((Integer) row.get("NEXT_WORKFLOW_STATUS")).intValue());
							}
						}
						else
						{
							row.set("NEXT_WORKFLOW_STATUS", nextId);
						}

						dataObject.updateRow(row);
						WFAssignToRule ruledetails = assigingRuleIdVsWFAssignToRule.get(ruleId);// ruledetails
						// Assignees and priority are changed only when a next element exists.
						if (nextId.compareTo(0) != 0)
						{
							ArrayList<Properties> assignToDefaultList = ruledetails.getAssignToList((long) nextId);
							Hashtable requestdetails = WFAssigningRuleUtil.getRequestDetails(requestId);
							String reqMgrMacro = ruledetails.getAssignedToMgrMacro((long) nextId);
							boolean isReqMacro = (reqMgrMacro != null && reqMgrMacro.contains("%requesterManager%"));
							// Macro-derived assignees come first, and the rule's fixed assignee
							// list for the next element is appended after them.
							ArrayList<Properties> assignToList = WFAssigneeMacroHandler.populateAssignedToMacros(reqMgrMacro, requestdetails, (long) nextId);
							if (assignToDefaultList != null)
							{
								assignToList.addAll(assignToDefaultList);
							}
							Boolean isExcludeRequester = ruledetails.isExcludeRequester((long) nextId);
							Integer newPriority = ruledetails.getModifyPriorityAs((long) nextId);
							WFAssigningRuleUtil.updateRequestPriority(newPriority, requestId);
							Integer statusId = currentWFElementId;
							// When the next element equals the current one, the element repeats
							// because its process count is above 1. The status passed on is then
							// the previous element's id.
							if (nextId.equals(currentWFElementId))
							{// process count is greater that 1
								statusId = businesWorkflowRule.getPrevWFElementId(currentWFElementId);
							}
							// Check changed by sla, if it is, donot modify the technicians
							SelectQuery assignQuery = new SelectQueryImpl(Table.getTable("WFRequestAssigneeAudit")); 
							assignQuery.addSelectColumn(Column.getColumn("WFRequestAssigneeAudit", "UNIQUE_ID"));
							assignQuery.addSelectColumn(Column.getColumn("WFRequestAssigneeAudit", "REQUEST_ID"));
							assignQuery.addSelectColumn(Column.getColumn("WFRequestAssigneeAudit", "IS_CHANGED_BY_SLA"));  
							assignQuery.addSelectColumn(Column.getColumn("WFRequestAssigneeAudit", "ASSIGNED_TIME"));
							// Sorted newest first, so the first value read below is from the
							// latest assignment audit row of the request.
							assignQuery.addSortColumn(new SortColumn(Column.getColumn("WFRequestAssigneeAudit", "ASSIGNED_TIME"), false));
							assignQuery.setCriteria(new Criteria(Column.getColumn("WFRequestAssigneeAudit", "REQUEST_ID"), requestId,0));					
							DataObject dataObj = CommonUtil.getPersistence().get(assignQuery);
							// Reassigns when the request has no audit rows, or when its latest
							// assignment was not changed by SLA. Otherwise the SLA-set technicians
							// are kept.
							if (dataObj.isEmpty() || !(Boolean)dataObj.getFirstValue("WFRequestAssigneeAudit", "IS_CHANGED_BY_SLA"))
							{
								WFAssigningRuleUtil.assignRequestToTechnician(assignToList, null, isExcludeRequester, requestId, ruleId, Long.valueOf(statusId), isReqMacro);
							}
							boolean isTaskBasedMgmt = WorkFlowUtil.isTaskAssignedByMacro(requestId);
							// The macro configuration is refreshed for every request that has a
							// next element, even when the technicians were kept because of SLA.
							WFAssigneeMacroHandler.reConfigureMacroConf(ruledetails.getAssignedToMacro((long) nextId), requestId, isExcludeRequester, isTaskBasedMgmt);
						}
					}
					// Saving the results
					CommonUtil.getPersistence().update(dataObject);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		/**
		 * This method returns the assign rule ids for the business rule id.
		 * 
		 * @param businessRuleId
		 * @return ruleList
		 */
		public ArrayList<Long> getAssignRuleIdsForBusinessWorkflow(Long businessRuleId)
		{
			// Returns the ids of every assigning rule mapped to the business rule. The list is
			// empty when there are none or the read fails.
			ArrayList<Long> ruleList = new ArrayList<Long>();
			try
			{
				Criteria criteria = new Criteria(Column.getColumn("WfAssigningRuleToBusinessRuleMapping", "BUSINESS_RULE_ID"), businessRuleId, QueryConstants.EQUAL);
				DataObject dataObject = CommonUtil.getPersistence().get("WfAssigningRuleToBusinessRuleMapping", criteria);
				Iterator it = dataObject.getRows("WfAssigningRuleToBusinessRuleMapping");
				while (it.hasNext())
				{
					Row row = (Row) it.next();
					Long assigingRuleId = (Long) row.get("RULE_ID");
					ruleList.add(assigingRuleId);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return ruleList;
		}
	}
	
	/**
	 * This method changes the technician of all the rule trigger details of the given logins to the Admin login
	 * and removes their request to technician mappings.
	 * 
	 * @param loginIds
	 * 
	 * @throws exception
	 */
	public static void changeAssignedTechToSuperAdmin(Long[] loginIds) throws Exception
	{
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("WFRuleAssignToData"));
		// A left join keeps assignee rows even without a result row. Such rows are still moved to
		// the admin login but start no rule refresh, hence the null check below.
		selectQuery.addJoin(new Join("WFRuleAssignToData","WFRuleResultDetails",new String[]{"RULE_TRIGGER_DETAIL_ID"},new String[]{"RULE_TRIGGER_DETAIL_ID"},Join.LEFT_JOIN));
		selectQuery.addSelectColumn(Column.getColumn("WFRuleAssignToData", "UNIQUE_ID"));
		selectQuery.addSelectColumn(Column.getColumn("WFRuleAssignToData", "LOGIN_ID"));
		selectQuery.addSelectColumn(Column.getColumn("WFRuleAssignToData", "RULE_TRIGGER_DETAIL_ID"));
		selectQuery.addSelectColumn(Column.getColumn("WFRuleResultDetails", "RULE_TRIGGER_DETAIL_ID"));
		selectQuery.addSelectColumn(Column.getColumn("WFRuleResultDetails", "RULE_ID"));
		Criteria criteria = new Criteria (Column.getColumn("WFRuleAssignToData", "LOGIN_ID"), loginIds, QueryConstants.IN);
		selectQuery.setCriteria(criteria);
		ArrayList<Long> ruleIdList = new ArrayList<>();
		DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);		
		Iterator iterator = dataObject.getRows("WFRuleAssignToData");
		while(iterator.hasNext())
		{
			Row row = (Row)iterator.next();
			// Every assignee row of the given logins is moved to the admin login, and all of these
			// changes are saved by the single update after the loop.
			row.set("LOGIN_ID", CommonUtil.ADMIN_LOGIN_ID);
			dataObject.updateRow(row);
			Long triggerDetailsId = (Long)row.get("RULE_TRIGGER_DETAIL_ID");
			Row resultTableRow = dataObject.getRow("WFRuleResultDetails", new Criteria(Column.getColumn("WFRuleResultDetails", "RULE_TRIGGER_DETAIL_ID"), triggerDetailsId, QueryConstants.EQUAL));
			if(resultTableRow != null)
			{
				Long ruleId = (Long)resultTableRow.get("RULE_ID");
				// Duplicates are skipped, so each affected rule starts only one refresh thread.
				if(!ruleIdList.contains(ruleId))
				{
					ruleIdList.add(ruleId);
				}
			}
		}
		CommonUtil.getPersistence().update(dataObject);
		Criteria mappingCriteria = new Criteria(Column.getColumn("WFRequestVsTechnicianMapping", "LOGIN_ID"), loginIds, QueryConstants.IN);
		// Removes the request-to-technician mapping rows of these logins after the rule assignees
		// are saved.
		CommonUtil.getPersistence().delete(mappingCriteria);
		// update Rules
		for(long ruleId:ruleIdList)
		{
			new WFRuleHandler().updateRequestsByAssigningRule(ruleId);
		}
		logger.log(Level.INFO, "Rule triggerIds are assigned to Super Admin::DO"+dataObject);
	}
	
	/**
	 * This method adds the new technician to all the wfRule which has a group in its associated technician. 
	 * 
	 * @param wfPolicyIds
	 * @param loginId
	 */
	public static void updateWFRuleAssignGroupTechnicians(ArrayList<Long> wfPolicyIds, Long loginId) 
	{
		// Adds the login to each trigger assigned to any of the given groups, unless it already
		// has a non-direct row there. Then every rule linked to those groups is refreshed.
		DataSet dataset = null;
		Connection connection = null;
		try 
		{
			ArrayList<Long> ruleIds = new ArrayList<>();
			ArrayList<Long> ruleTriggerDetailIds = new ArrayList<>();
			SelectQuery query = new SelectQueryImpl(Table.getTable("WFRuleAssignToGroup"));
			query.addJoin(new Join(Table.getTable("WFRuleAssignToGroup"), Table.getTable("WFRuleResultDetails"), new String[]{"RULE_TRIGGER_DETAIL_ID"},new String[]{"RULE_TRIGGER_DETAIL_ID"}, Join.INNER_JOIN));
			query.addSelectColumn(Column.getColumn("WFRuleAssignToGroup","UNIQUE_ID"));
			query.addSelectColumn(Column.getColumn("WFRuleAssignToGroup","RULE_TRIGGER_DETAIL_ID"));
			query.addSelectColumn(Column.getColumn("WFRuleResultDetails","RULE_ID"));
			// Collects the distinct trigger ids and rule ids of every group assignment that
			// matches the policies.
			Criteria criteria = new Criteria(Column.getColumn("WFRuleAssignToGroup","POLICY_ID"),wfPolicyIds.toArray(), QueryConstants.IN);
			query.setCriteria(criteria);
			connection = RelationalAPI.getInstance().getConnection();
			dataset = RelationalAPI.getInstance().executeQuery(query, connection);
			DataObject addDo = CommonUtil.getPersistence().constructDataObject();
			while (dataset.next()) 
			{
				Long ruleTriggerDetailId = dataset.getAsLong("RULE_TRIGGER_DETAIL_ID");
				Long ruleId =  dataset.getAsLong("RULE_ID");
				if(!ruleIds.contains(ruleId))
				{
					ruleIds.add(ruleId);
				}				
				if(!ruleTriggerDetailIds.contains(ruleTriggerDetailId))
				{
					ruleTriggerDetailIds.add(ruleTriggerDetailId);
				}
			}
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("WFRuleAssignToData"));
			Criteria selectCriteria = new Criteria (Column.getColumn("WFRuleAssignToData", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
			// Only the login's non-direct rows, the ones written for group membership, are used to
			// skip triggers. A direct assignment on the same trigger does not prevent a group row
			// from being added.
			selectCriteria =  selectCriteria.and(new Criteria (Column.getColumn("WFRuleAssignToData", "DIRECT_USER"), false, QueryConstants.EQUAL));			
			selectQuery.addSelectColumn(Column.getColumn("WFRuleAssignToData","RULE_TRIGGER_DETAIL_ID"));
			selectQuery.addSelectColumn(Column.getColumn("WFRuleAssignToData","UNIQUE_ID"));
			selectQuery.setCriteria(selectCriteria);
			DataObject dataObj = CommonUtil.getPersistence().get(selectQuery);
			if (!dataObj.isEmpty()) 
			{
				Iterator it = dataObj.getRows("WFRuleAssignToData");
				while (it.hasNext()) 
				{
					Row row = (Row) it.next();					
					// Kept boxed as Long so that the following remove resolves to
					// ArrayList.remove(Object) and drops that trigger id by value, not by index.
					Long ruleTriggerDetailId = (Long) row.get("RULE_TRIGGER_DETAIL_ID");
					// Group triggers where the login already exists are skipped.
					ruleTriggerDetailIds.remove(ruleTriggerDetailId);
				}
			}
			// The login is added to every remaining trigger assigned to the groups.
			for(Long ruleTriggerDetailId : ruleTriggerDetailIds)
			{
				Row wfuserRow = new Row("WFRuleAssignToData");
				wfuserRow.set("LOGIN_ID", loginId);
				wfuserRow.set("RULE_TRIGGER_DETAIL_ID", ruleTriggerDetailId);
				wfuserRow.set("DIRECT_USER", false);
				addDo.addRow(wfuserRow);
			}
			// The rules are refreshed even when no new rows were added.
			CommonUtil.getPersistence().add(addDo);
			for (Long ruleId : ruleIds) 
			{
				new WFRuleHandler().updateRequestsByAssigningRule(ruleId);
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		finally
		{
			// The raw dataset and its connection are closed whether or not the update succeeded.
			DBUtil.closeDataSetAndConnection(dataset, connection);
		}
	}
	/**
	 * This method moves the user's rule trigger assignments that are outside the user's boards to the Super Admin.
	 * 
	 * @param loginId
	 */
	public static void updateAssignedRequest(Long loginId) 
	{
		try 
		{	
			// Trigger ids of the login's assignments are compared against these board ids.
			// Assignments whose trigger is not in the list are moved to the admin login.
			ArrayList<Long> wfBoardIds = WorkFlowUserHandler.getBoardsForUser(loginId);
				
				SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("WFRuleAssignToData"));
				// The inner join drops assignee rows that have no result row, so each selected row
				// carries its RULE_ID.
				selectQuery.addJoin(new Join("WFRuleAssignToData","WFRuleResultDetails",new String[]{"RULE_TRIGGER_DETAIL_ID"},new String[]{"RULE_TRIGGER_DETAIL_ID"},Join.INNER_JOIN));
				selectQuery.addSelectColumn(Column.getColumn("WFRuleAssignToData", "UNIQUE_ID"));
				selectQuery.addSelectColumn(Column.getColumn("WFRuleAssignToData", "LOGIN_ID"));
				selectQuery.addSelectColumn(Column.getColumn("WFRuleAssignToData", "RULE_TRIGGER_DETAIL_ID"));
				selectQuery.addSelectColumn(Column.getColumn("WFRuleResultDetails", "RULE_TRIGGER_DETAIL_ID"));
				selectQuery.addSelectColumn(Column.getColumn("WFRuleResultDetails", "RULE_ID"));
				Criteria criteria = new Criteria (Column.getColumn("WFRuleAssignToData", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
				criteria = criteria.and(new Criteria (Column.getColumn("WFRuleResultDetails", "RULE_TRIGGER_ID"), wfBoardIds.toArray(), QueryConstants.NOT_IN));
				selectQuery.setCriteria(criteria);
				ArrayList<Long> ruleIdList = new ArrayList<>();
				DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);		
				Iterator iterator = dataObject.getRows("WFRuleAssignToData");
				while(iterator.hasNext())
				{
					Row row = (Row)iterator.next();
					row.set("LOGIN_ID", CommonUtil.ADMIN_LOGIN_ID);
					dataObject.updateRow(row);
					Long triggerDetailsId = (Long)row.get("RULE_TRIGGER_DETAIL_ID");
					Row resultTableRow = dataObject.getRow("WFRuleResultDetails", new Criteria(Column.getColumn("WFRuleResultDetails", "RULE_TRIGGER_DETAIL_ID"), triggerDetailsId, QueryConstants.EQUAL));
					if(resultTableRow != null)
					{
						Long ruleId = (Long)resultTableRow.get("RULE_ID");
						if(!ruleIdList.contains(ruleId))
						{
							ruleIdList.add(ruleId);
						}
					}
				}
				// All reassignments are saved together, before any rule refresh threads start.
				CommonUtil.getPersistence().update(dataObject);
			// Each affected rule is refreshed once, so its open requests are re-evaluated against
			// the new assignees.
			for(long ruleId:ruleIdList)
			{
				new WFRuleHandler().updateRequestsByAssigningRule(ruleId);
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
}
