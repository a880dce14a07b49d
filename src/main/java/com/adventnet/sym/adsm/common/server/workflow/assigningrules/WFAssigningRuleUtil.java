/*
 * Static helpers for workflow assigning rules. They read rule, trigger, technician, field and
 * request data through join queries, keep rule priorities and statuses up to date, record which
 * technicians a request is assigned to, and shape results into Properties, Hashtables or JSON for
 * the layout and notification screens. The class holds no state: each method opens its own
 * connection or persistence call, and the ones that read through RelationalAPI close the DataSet
 * and connection in finally. Most methods catch every exception, print it and return a fallback
 * (an empty collection, false, null, or true in a few checks), so callers cannot tell a failure
 * from an empty result. getAssigningTechnicianList builds Properties with CLASSTYPE and LOGIN_ID
 * keys, and assignRequestToTechnician reads those same keys.
 */
package com.adventnet.sym.adsm.common.server.workflow.assigningrules;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.acc.ACCConstants;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTemplateHandler;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.layout.component.IComponent;
import com.adventnet.sym.adsm.common.server.security.ADMPEncoder;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DirectoryObjectUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlow;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUserHandler;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.ObjectUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless holder of static methods. Every method queries or updates the persistence layer
 * directly, so no call order between them is required.
 */
public class WFAssigningRuleUtil{

	/**
	 * Lists rule triggers for a settings tab, one Properties per joined WFRuleTriggerMap row. A
	 * trigger mapped to several matching element ids therefore appears once per mapping.
	 */
	public static ArrayList<Properties> getWFRuleTabList(int tabId) {
		Connection connection = null;
		DataSet dataSet = null;
		ArrayList<Properties> list = new ArrayList<Properties>();
		try {
			Table baseTable = Table.getTable("WFRuleTrigger");
			Table joinTable = Table.getTable("WFRuleTriggerMap");

			// tabId 2 allows element ids 1 to 5 and tabId 1 allows 1 to 4. For any other tabId the
			// criteria stays null and is passed to setCriteria unchanged.
			Criteria criteria =null;
			if(tabId == 2){
				criteria = new Criteria(Column.getColumn("WFRuleTriggerMap", "WF_ELEMENT_ID"),new String[] {"1","2","3","4","5"},QueryConstants.IN);
			}
			else if(tabId == 1){
				criteria = new Criteria(Column.getColumn("WFRuleTriggerMap", "WF_ELEMENT_ID"),new String[] {"1","2","3","4"},QueryConstants.IN);
			}
			SelectQuery query = new SelectQueryImpl(baseTable);
			Join join = new Join(baseTable, joinTable, new String[] {"RULE_TRIGGER_ID"}, new String[] {"RULE_TRIGGER_ID"}, Join.INNER_JOIN);
			query.addJoin(join);
			query.setCriteria(criteria);

			query.addSelectColumn(Column.getColumn("WFRuleTrigger", "RULE_TRIGGER_ID"));
			query.addSelectColumn(Column.getColumn("WFRuleTrigger", "TRIGGER_DISPLAY_NAME"));
			query.addSelectColumn(Column.getColumn("WFRuleTrigger", "TRIGGER_NAME"));
			query.addSelectColumn(Column.getColumn("WFRuleTriggerMap", "WF_ELEMENT_ID"));

			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(query, connection);

			// RULE_TRIGGER_ID is read as a Long for the comparison below, while the Properties
			// copy is stored as its string form.
			while(dataSet.next()){
				Properties prop = new Properties();
				prop.setProperty("RULE_TRIGGER_ID", dataSet.getValue("RULE_TRIGGER_ID").toString());
				prop.setProperty("TRIGGER_DISPLAY_NAME", (String)dataSet.getValue("TRIGGER_DISPLAY_NAME"));
				prop.setProperty("TRIGGER_NAME", (String)dataSet.getValue("TRIGGER_NAME"));
				// Only triggers other than id 1 get an RRLIST entry, built from
				// WorkFlowUserHandler.getBoardMembers. TRIGGER_REJECTED_DISPLAY_NAME gets the same
				// resource key in both branches.
				if(((Long)dataSet.getValue("RULE_TRIGGER_ID"))!=1) {
					// put is used instead of setProperty because the board member value is an
					// object, not a String.
					prop.put("RRLIST",WorkFlowUserHandler.getBoardMembers((Long)dataSet.getValue("RULE_TRIGGER_ID")));
					prop.setProperty("TRIGGER_REJECTED_DISPLAY_NAME", "admp.workflow.notification.triggernames.rejected_or_cancelled");
				}
				else {
					prop.setProperty("TRIGGER_REJECTED_DISPLAY_NAME", "admp.workflow.notification.triggernames.rejected_or_cancelled");
				}
				list.add(prop);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			return list;
		}
		finally {

			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return list;
	}

	/**
	 * Collects NOTIFICATION_TEMPLATE_ID values linked to one rule and trigger. tabId is matched
	 * against RULE_TRIGGER_ID. The flag selects either the rejected templates or the normal ones.
	 */
	public static JSONArray getNotificationTemplateIds(Long ruleId,Long tabId,boolean isRejectedNotificationTemplate){
		JSONArray notificationTemplateIds=new JSONArray();
		try{
			Table baseTable = Table.getTable("WFRuleResultDetails");
			Table joinTable = Table.getTable("WFRuleAssignToNotificationData");

			SelectQuery query = new SelectQueryImpl(baseTable);
			// Selecting "*" loads the columns of both joined tables, so the DataObject holds
			// WFRuleAssignToNotificationData rows that can be iterated below.
			query.addSelectColumn(Column.getColumn(null, "*"));
			Join join = new Join(baseTable, joinTable, new String[] {"RULE_TRIGGER_DETAIL_ID"}, new String[] {"RULE_TRIGGER_DETAIL_ID"}, Join.INNER_JOIN);
			query.addJoin(join);
			Criteria criteria = new Criteria(Column.getColumn("WFRuleResultDetails", "RULE_ID"), ruleId, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("WFRuleResultDetails", "RULE_TRIGGER_ID"), tabId, QueryConstants.EQUAL));
			criteria = criteria.and(new Criteria(Column.getColumn("WFRuleAssignToNotificationData", "IS_REJECTED_NOTIFICATION"), isRejectedNotificationTemplate, QueryConstants.EQUAL));
			query.setCriteria(criteria);
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			if(!dataObject.isEmpty()){
				Iterator itr = dataObject.getRows("WFRuleAssignToNotificationData");
				while(itr.hasNext()){
					Row row = (Row)itr.next(); 
					notificationTemplateIds.put((Long)row.get("NOTIFICATION_TEMPLATE_ID"));
				}
			}

		}catch(Exception ex){
			ex.printStackTrace();
		}

		return notificationTemplateIds;
	}

	/**
	 * Maps each RULE_TRIGGER_DETAIL_ID to the full names of its assigned users, across all rules.
	 * AaaLogin and AaaUser are inner joins, so assignments whose login or user row is missing are
	 * dropped.
	 */
	public static Hashtable<Long,ArrayList<String>> getAssignToDetails(){
		Connection connection = null;
		DataSet dataSet = null;
		Hashtable<Long,ArrayList<String>> hash = new Hashtable<Long,ArrayList<String>>();
		try {
			Table baseTable = Table.getTable("WFRuleAssignToData");
			Table joinTable1 = Table.getTable("AaaLogin");
			Table joinTable2 = Table.getTable("AaaUser");

			SelectQuery query = new SelectQueryImpl(baseTable);
			Join join = new Join(baseTable, joinTable1, new String[] {"LOGIN_ID"}, new String[] {"LOGIN_ID"}, Join.INNER_JOIN);
			Join join1 = new Join(joinTable1, joinTable2, new String[] {"USER_ID"}, new String[] {"USER_ID"}, Join.INNER_JOIN);
			query.addJoin(join);
			query.addJoin(join1);

			query.addSelectColumn(Column.getColumn("WFRuleAssignToData", "RULE_TRIGGER_DETAIL_ID"));
			query.addSelectColumn(Column.getColumn("AaaUser", "FULL_NAME"));

			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(query, connection);

			while(dataSet.next()){
				Long ruleId = (Long)dataSet.getValue("RULE_TRIGGER_DETAIL_ID");
				// Groups names by detail id. For example, rows (10,"A"), (10,"B"), (11,"C") give
				// {10:["A","B"], 11:["C"]}.
				if(hash.containsKey(ruleId)){
					ArrayList<String> list = hash.get(ruleId);
					list.add((String)dataSet.getValue("FULL_NAME"));
				}
				else{
					ArrayList<String> list = new ArrayList<String>();
					list.add((String)dataSet.getValue("FULL_NAME"));
					hash.put((Long)dataSet.getValue("RULE_TRIGGER_DETAIL_ID"), list);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			return hash;
		}
		finally {

			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return hash;
	}

	/**
	 * Writes the given status string to RULE_STATUS of one rule. Returns false on any exception,
	 * including when no rule with that id exists and the row cannot be read.
	 */
	public static Boolean setRuleStatus(Long ruleId, String status) {
		try {
			Criteria c = new Criteria(Column.getColumn("ADSMWorkflowRule", "RULE_ID"), ruleId, QueryConstants.EQUAL);
			DataObject obj = CommonUtil.getPersistence().get("ADSMWorkflowRule", c);
			Row r = obj.getRow("ADSMWorkflowRule");
			r.set("RULE_STATUS", status);
			obj.updateRow(r);
			CommonUtil.getPersistence().update(obj);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Deletes a rule and closes the gap it leaves in the priority sequence. All rules are loaded,
	 * so the priority shift covers every rule type.
	 */
	public static Boolean deleteAssigningRule(Long ruleID) {
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMWorkflowRule"));
			query.addSelectColumn(Column.getColumn("ADSMWorkflowRule", "RULE_ID"));
			query.addSelectColumn(Column.getColumn("ADSMWorkflowRule", "PRIORITY"));
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			Criteria deleteCriteria = new Criteria(Column.getColumn("ADSMWorkflowRule", "RULE_ID"), ruleID,QueryConstants.EQUAL);

			Row deleteRow = dataObj.getRow("ADSMWorkflowRule", deleteCriteria);
			Integer priority = (Integer) deleteRow.get("PRIORITY");
			// The deleted rule's priority is read before the row is removed, because it is the
			// threshold for the shift below.
			dataObj.deleteRow(deleteRow);

			// Each rule ranked after the deleted one moves up by one. With priorities 1, 2, 3, 4,
			// deleting priority 2 turns 3 into 2 and 4 into 3.
			Iterator it = dataObj.getRows("ADSMWorkflowRule", new Criteria(Column.getColumn("ADSMWorkflowRule", "PRIORITY"), priority,QueryConstants.GREATER_THAN));
			while (it.hasNext()) {
				Row row = (Row) it.next();
				row.set("PRIORITY", ((Integer) row.get("PRIORITY")).intValue() - 1);
				dataObj.updateRow(row);
			}
			// One update call writes both the deletion and the renumbering, so the priorities are
			// stored together with the removal.
			CommonUtil.getPersistence().update(dataObj);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Deletes the WFRuleAssignToData rows matching one UNIQUE_ID. The table to delete from comes
	 * from the criteria's column.
	 */
	public static Boolean removeTechnicianFromRule(Long uniqueId) {
		try {
			Criteria criteria = new Criteria(Column.getColumn("WFRuleAssignToData", "UNIQUE_ID"), uniqueId,
					QueryConstants.EQUAL);
			CommonUtil.getPersistence().delete(criteria);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Lists the group assignees of one rule trigger detail, limited to policies whose STATUS is
	 * ACTIVE. Each entry is shaped like a user entry so callers can handle both kinds in one list.
	 */
	public static ArrayList<Properties> getAssigningGroupTechnicianList(Long ruleTriggerDetailsId) {
		Connection connection = null;
		DataSet dataSet = null;
		ArrayList<Properties> list = new ArrayList<Properties>();
		try {
			Criteria criteria = new Criteria(Column.getColumn("WFRuleAssignToGroup", "RULE_TRIGGER_DETAIL_ID"),
					ruleTriggerDetailsId, QueryConstants.EQUAL);
			Table baseTable = Table.getTable("WFRuleAssignToGroup");
			Table joinTable1 = Table.getTable("PolicyBasedWFT");
			Table joinTable2 = Table.getTable("ADSMGroupGeneralDetails");
			SelectQuery query = new SelectQueryImpl(baseTable);
			Join join = new Join(baseTable, joinTable1, new String[] { "POLICY_ID" }, new String[] { "POLICY_ID" },
					Join.INNER_JOIN);
			Join join1 = new Join(joinTable1, joinTable2, new String[] { "OBJECT_GUID" }, new String[] { "OBJECT_GUID" },
					Join.INNER_JOIN);
			query.addJoin(join);
			query.addJoin(join1);
			criteria = criteria.and(new Criteria(Column.getColumn("PolicyBasedWFT", "STATUS"), "ACTIVE", QueryConstants.EQUAL));
			query.setCriteria(criteria);

			query.addSelectColumn(Column.getColumn("WFRuleAssignToGroup", "UNIQUE_ID"));
			query.addSelectColumn(Column.getColumn("WFRuleAssignToGroup", "POLICY_ID"));
			query.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "GROUP_NAME"));
			query.addSelectColumn(Column.getColumn("PolicyBasedWFT", "DOMAIN_NAME"));

			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(query, connection);

			while (dataSet.next()) {
				Properties prop = new Properties();
				Long uniqueId = (Long) dataSet.getValue("UNIQUE_ID");
				Long loginId = (Long) dataSet.getValue("POLICY_ID");
				prop.setProperty("UNIQUE_ID", uniqueId.toString());
				// The group's LOGIN_ID is "GROUP_" plus the policy id, for example "GROUP_7". It
				// is not numeric, so consumers must check CLASSTYPE before parsing it as a number.
				prop.setProperty("LOGIN_ID", "GROUP_" + loginId.toString());
				prop.setProperty("FULL_NAME", (String) dataSet.getValue("GROUP_NAME"));
				prop.setProperty("DOMAINNAME", (String) dataSet.getValue("DOMAIN_NAME"));
				prop.setProperty("NAME", (String) dataSet.getValue("GROUP_NAME"));
				prop.setProperty("CLASSTYPE", "GROUP");
				list.add(prop);
			}

		} catch (Exception e) {
			e.printStackTrace();
			return list;
		} finally {

			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return list;
	}

	/**
	 * Returns the user assignees of a rule trigger detail, followed by its group assignees.
	 * directUserOnly narrows users to rows flagged DIRECT_USER.
	 */
	public static ArrayList<Properties> getAssigningTechnicianList(Long ruleTriggerDetailsId, boolean directUserOnly) {
		Connection connection = null;
		DataSet dataSet = null;
		ArrayList<Properties> list = new ArrayList<Properties>();
		try {
			Criteria criteria = new Criteria(Column.getColumn("WFRuleAssignToData", "RULE_TRIGGER_DETAIL_ID"),
					ruleTriggerDetailsId, QueryConstants.EQUAL);
			if(directUserOnly) {
				criteria = criteria.and(new Criteria(Column.getColumn("WFRuleAssignToData", "DIRECT_USER"), true, QueryConstants.EQUAL));
			}
			Table baseTable = Table.getTable("WFRuleAssignToData");
			Table joinTable1 = Table.getTable("AaaLogin");
			Table joinTable2 = Table.getTable("AaaUser");
			Table boardTable = Table.getTable("ADSMBoardMembers");
			SelectQuery query = new SelectQueryImpl(baseTable);
			Join join = new Join(baseTable, joinTable1, new String[] { "LOGIN_ID" }, new String[] { "LOGIN_ID" },
					Join.INNER_JOIN);
			Join join1 = new Join(joinTable1, joinTable2, new String[] { "USER_ID" }, new String[] { "USER_ID" },
					Join.INNER_JOIN);
			// ADSMBoardMembers is left joined, but the STATUS criteria added below needs a
			// non-null ACTIVE value. Only users with an active board membership row are returned,
			// so BOARD_ID is non-null when it is read.
			Join join2 = new Join(baseTable, boardTable, new String[] { "LOGIN_ID" }, new String[] { "LOGIN_ID" },
					Join.LEFT_JOIN);
			query.addJoin(join);
			query.addJoin(join1);
			query.addJoin(join2);

			Criteria activeBoards = new Criteria(Column.getColumn("ADSMBoardMembers", "STATUS"), "ACTIVE", QueryConstants.EQUAL);
			criteria = criteria.and(activeBoards);
			query.setCriteria(criteria);

			query.addSelectColumn(Column.getColumn("WFRuleAssignToData", "UNIQUE_ID"));
			query.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
			query.addSelectColumn(Column.getColumn("AaaUser", "FULL_NAME"));
			query.addSelectColumn(Column.getColumn("AaaLogin", "NAME"));
			query.addSelectColumn(Column.getColumn("AaaLogin", "DOMAINNAME"));
			query.addSelectColumn(Column.getColumn("ADSMBoardMembers", "BOARD_ID"));

			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(query, connection);

			// A user with several active board rows produces one entry per board, each carrying
			// its own BOARD_ID.
			while (dataSet.next()) {
				Properties prop = new Properties();
				Long uniqueId = (Long) dataSet.getValue("UNIQUE_ID");
				Long loginId = (Long) dataSet.getValue("LOGIN_ID");
				Long boardId = (Long) dataSet.getValue("BOARD_ID");
				prop.setProperty("UNIQUE_ID", uniqueId.toString());
				prop.setProperty("LOGIN_ID", loginId.toString());
				prop.setProperty("FULL_NAME", (String) dataSet.getValue("FULL_NAME"));
				prop.setProperty("DOMAINNAME", (String) dataSet.getValue("DOMAINNAME"));
				prop.setProperty("NAME", (String) dataSet.getValue("NAME"));
				prop.setProperty("CLASSTYPE", "USER");
				prop.setProperty("BOARD_ID", boardId.toString());
				list.add(prop);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {

			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		// Groups are added after the connection is closed. getAssigningGroupTechnicianList opens
		// its own connection.
		list.addAll(getAssigningGroupTechnicianList(ruleTriggerDetailsId));
		return list;
	}

	/**
	 * Returns ASSIGNED_TO_MACRO of one rule trigger detail. The result is null when the lookup
	 * fails or the column is empty.
	 */
	public static String getAssignToMacro(Long ruleTriggerDetailsId) {
		String macro = null;
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("WFRuleResultDetails"));
			query.addSelectColumn(Column.getColumn("WFRuleResultDetails", "RULE_TRIGGER_DETAIL_ID"));
			query.addSelectColumn(Column.getColumn("WFRuleResultDetails", "RULE_TRIGGER_ID"));
			query.addSelectColumn(Column.getColumn("WFRuleResultDetails", "ASSIGNED_TO_MACRO"));
			query.setCriteria(new Criteria(Column.getColumn("WFRuleResultDetails", "RULE_TRIGGER_DETAIL_ID"),
					ruleTriggerDetailsId, QueryConstants.EQUAL));

			DataObject dataObj = CommonUtil.getPersistence().get(query);
			Row row = dataObj.getRow("WFRuleResultDetails");
			macro = (String) row.get("ASSIGNED_TO_MACRO");

		} catch (Exception e) {
			e.printStackTrace();
		}
		return macro;
	}

	/**
	 * Builds a readable pattern that nests the conditions left to right. For three conditions
	 * whose second uses and and whose third uses or, the loop gives "1", then "( 1 AND 2 )", then
	 * "( ( 1 AND 2 ) OR 3 )", with the words taken from the bundle.
	 */
	public static String getCriteriaPatternValue(JSONArray conditionFieldsDetails, AdventNetResourceBundle rb) {
		String criteriaPatternValue = "1";

		try {
			// The loop starts at index 1 because the connector stored on condition i joins it to
			// everything before it. The first condition's processMatchCriteria is never read.
			for (int fieldOrder = 1; fieldOrder < conditionFieldsDetails.length(); fieldOrder++) {
				JSONObject conditionfieldObj = conditionFieldsDetails.getJSONObject(fieldOrder);
				String processMatchCriteria = conditionfieldObj.getString("processMatchCriteria");

				// Any value other than "and", in any case, falls to the OR branch.
				if (processMatchCriteria.equalsIgnoreCase("and")) {
					criteriaPatternValue += " " + rb.getString("admp.mgmt.fc_layout.component_text.and");
				} else {
					criteriaPatternValue += " " + rb.getString("admp.mgmt.fc_layout.component_text.or");
				}

				criteriaPatternValue += " " + (fieldOrder + 1);
				// Wrapping after every step keeps the evaluation order explicit without operator
				// precedence. A single condition stays as the bare "1".
				criteriaPatternValue = "( " + criteriaPatternValue + " )";
			}
			// With no conditions the numeric "1" is replaced by the localized no-criteria text.
			if (conditionFieldsDetails.length() == 0) {
				criteriaPatternValue = rb.getString("admp.workflow.requests.no_criteria_requests");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return criteriaPatternValue;
	}

	/**
	 * Looks up the component named by defaultComponentId, instantiates its DATA_PROVIDER_CLASS by
	 * reflection and lets it fill itself from the rule details. domainName, loginId and rb are not
	 * read.
	 */
	public static JSONObject getComponentDetails(JSONObject ruleDetailsObj, String domainName, Long loginId,
			AdventNetResourceBundle rb) {
		IComponent iComponent = null;
		try {
			Long componentId = ruleDetailsObj.getLong("defaultComponentId");
			JSONObject componentJsonObj = getComponentDetails(componentId);
			String providerClassName = componentJsonObj.getString("DATA_PROVIDER_CLASS");
			// The class name comes from the FcComponents row. An unknown component leaves the JSON
			// empty, so getString throws and the catch produces the empty fallback.
			Class<?> componentProviderClass = Class.forName(providerClassName);
			iComponent = (IComponent) componentProviderClass.newInstance();
			iComponent.fillMgmtRuleValue(ruleDetailsObj);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// An empty JSONObject is returned if any step failed before iComponent was assigned. If
		// fillMgmtRuleValue failed, the already created component is still serialized.
		return iComponent != null ? iComponent.serializeToJSONObject() : new JSONObject();
	}

	/**
	 * Supplies the values for a single new condition row: field -1, first processing order,
	 * component 1 and rule field 1.
	 */
	public static JSONObject getDefaultComponentDetails(AdventNetResourceBundle rb) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("fieldId", -1L);
			jsonObject.put("matchCriteriaId", 1);
			jsonObject.put("processingOrder", 1);
			// The connector is the localized OR text in upper case. getCriteriaPatternValue treats
			// anything that is not "and" as OR, so this default reads as OR there.
			jsonObject.put("processMatchCriteria", rb.getString("admp.mgmt.fc_layout.component_text.or").toUpperCase());
			jsonObject.put("defaultComponentId", 1);
			jsonObject.put("ruleFieldId", 1L);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return jsonObject;
	}

	/**
	 * Reads the provider class and layout table of one FcComponents row. The result is an empty
	 * JSON object when the id matches nothing or the lookup fails.
	 */
	public static JSONObject getComponentDetails(Long componentId) {
		DataObject dataObj = null;
		Criteria cri = null;
		JSONObject componentJsonObj = new JSONObject();

		try {
			cri = new Criteria(Column.getColumn("FcComponents", "COMPONENT_ID"), componentId, QueryConstants.EQUAL);
			dataObj = CommonUtil.getPersistence().get("FcComponents", cri);
			if (!dataObj.isEmpty()) {
				// Only the first matching row is used. COMPONENT_ID is compared for equality, so
				// at most one component is expected.
				Row r = dataObj.getFirstRow("FcComponents");
				componentJsonObj.put("DATA_PROVIDER_CLASS", (String) r.get("DATA_PROVIDER_CLASS"));
				componentJsonObj.put("LAYOUTDATA_TABLE_NAME", (String) r.get("LAYOUTDATA_TABLE_NAME"));
			}
		} catch (DataAccessException e1) {
			e1.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return componentJsonObj;
	}

	/**
	 * Returns id, name, default component and display key of one WfFields row, or an empty object
	 * when it is not found.
	 */
	public static JSONObject getFieldDetails(Long fieldId) {
		DataObject dataObj = null;
		Criteria cri = null;
		JSONObject fieldJsonObj = new JSONObject();

		try {
			cri = new Criteria(Column.getColumn("WfFields", "FIELD_ID"), fieldId, QueryConstants.EQUAL);
			dataObj = CommonUtil.getPersistence().get("WfFields", cri);
			if (!dataObj.isEmpty()) {
				// isEmpty was checked first, so next() has a row to return.
				Iterator it = dataObj.getRows("WfFields");
				Row r = (Row) it.next();

				fieldJsonObj.put("fieldId", (Long) r.get("FIELD_ID"));
				fieldJsonObj.put("fieldName", (String) r.get("FIELD_NAME"));
				fieldJsonObj.put("defaultComponentId", (Long) r.get("DEFAULT_COMPONENT_ID"));
				fieldJsonObj.put("attribDisplayText", (String) r.get("ATTRIB_DISPLAY_TEXT"));
			}
		} catch (DataAccessException e1) {
			e1.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return fieldJsonObj;
	}

	/**
	 * Lists every workflow condition field in ascending FIELD_ID order, with its popup id and
	 * category.
	 */
	public static JSONArray getWFRuleConditionFields() {
		JSONArray fieldDetailsArray = new JSONArray();
		Connection connection = null;
		DataSet dataSet = null;
		try {
			Table baseTable = Table.getTable("WfFields");
			Table joinTable = Table.getTable("WfFieldsPopUpMapping");

			SelectQuery query = new SelectQueryImpl(baseTable);
			// A left join keeps fields that have no popup mapping. A field mapped to several
			// popups appears once per mapping.
			query.addJoin(new Join(baseTable, joinTable, new String[] { "FIELD_ID" }, new String[] { "FIELD_ID" }, Join.LEFT_JOIN));

			query.addSelectColumn(Column.getColumn("WfFields", "FIELD_ID"));
			query.addSelectColumn(Column.getColumn("WfFields", "FIELD_NAME"));
			query.addSelectColumn(Column.getColumn("WfFields", "DEFAULT_COMPONENT_ID"));
			query.addSelectColumn(Column.getColumn("WfFields", "ATTRIB_DISPLAY_TEXT"));
			query.addSelectColumn(Column.getColumn("WfFields", "CATEGORY"));
			query.addSelectColumn(Column.getColumn("WfFieldsPopUpMapping", "POPUP_ID"));

			query.addSortColumn(new SortColumn(Column.getColumn("WfFields", "FIELD_ID"), true));

			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(query, connection);

			while (dataSet.next()) {
				JSONObject fieldJsonObj = new JSONObject();
				fieldJsonObj.put("fieldId", (Long) dataSet.getValue("FIELD_ID"));
				fieldJsonObj.put("fieldName", (String) dataSet.getValue("FIELD_NAME"));
				fieldJsonObj.put("defaultComponentId", (Long) dataSet.getValue("DEFAULT_COMPONENT_ID"));
				fieldJsonObj.put("attribDisplayText", (String) dataSet.getValue("ATTRIB_DISPLAY_TEXT"));
				// popUpId is 0 when the left join found no mapping.
				fieldJsonObj.put("popUpId", ObjectUtils.defaultIfNull(dataSet.getValue("POPUP_ID"), 0L));
				fieldJsonObj.put("category", dataSet.getValue("CATEGORY"));
				fieldDetailsArray.put(fieldJsonObj);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return fieldDetailsArray;
		} finally {
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return fieldDetailsArray;
	}



	/**
	 * Groups the condition fields by category into two labelled sections, requests and requester,
	 * and resolves each display key through the bundle.
	 */
	public static JSONArray getWFRuleConditionFieldsWithOptValues(AdventNetResourceBundle rb) {
		JSONArray fieldDetailsArray = new JSONArray();
		JSONArray conditionFields = getWFRuleConditionFields();
		JSONObject categoryVsField = new JSONObject();
		for(int i=0;i<conditionFields.length();i++) {
			JSONObject field = conditionFields.getJSONObject(i);
			// attribDisplayText is stored as a resource key and is replaced in place by its
			// localized text.
			field.put("attribDisplayText", rb.getString(field.getString("attribDisplayText")));
			// remove both takes the category off the field and returns it as the grouping key.
			// append creates a JSON array under the key on first use.
			categoryVsField.append((String) field.remove("category"), field);
		}

		// Only these two categories are emitted, in this order. Fields under any other category
		// are dropped.
		for(String category:new String[] {"admp.tab.requests","admp.workflow.business_workflow.wf_elements_requestor"}) {
			fieldDetailsArray.put(new JSONObject()
					.put("LABEL", rb.getString(category))
					.put("VALUES",categoryVsField.get(category)));
		}
		return fieldDetailsArray;
	}

	/**
	 * Same as the two-argument form without request mode, which skips the mode-specific joins and
	 * the domain_name and request_type entries.
	 */
	public static Hashtable getRequestDetails(Long requestId) throws Exception {
		return getRequestDetails(requestId, null);
	}

	/**
	 * Builds a summary of one request: subject, description, priority, next status and, when the
	 * mode is known, domain and request type. It also adds the raising login and its directory
	 * attributes. Two queries run: the second reuses the first query object with more joins.
	 */
	public static Hashtable getRequestDetails(Long requestId, Long requestMode) throws Exception {
		Hashtable requestDetails = new Hashtable();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable(WFRuleConstants.ADSMRequests));
			query.addSelectColumn(Column.getColumn(null, "*"));
			query.addJoin(new Join(WFRuleConstants.ADSMRequests,WFRuleConstants.ADSMRequestDetails, new String[] { "REQUEST_ID" }, new String[] { "REQUEST_ID" }, Join.LEFT_JOIN));
			query.addJoin(new Join(WFRuleConstants.ADSMRequests, WFRuleConstants.ADSMRequestPriority, new String[] { "PRIORITY" }, new String[] { "PRIORITY" }, Join.LEFT_JOIN));
			// The mode decides where the domain comes from: a manual request reads it through
			// ManualRaisedToRequestMap, any other mode through AutoRaisedToRequestMap. The access
			// certification mode also joins its history table.
			if(requestMode != null) {
				if (WorkFlowUtil.isManualRequest(requestMode)) {
					query.addJoin(new Join(WFRuleConstants.ADSMRequests, "ManualRaisedToRequestMap", new String[] { "REQUEST_ID" }, new String[] { "REQUEST_ID" }, Join.LEFT_JOIN));
					query.addJoin(new Join("ManualRaisedToRequestMap", "ADSMManualRequests", new String[] { "MANUAL_REQ_ID" }, new String[] { "MANUAL_REQ_ID" }, Join.LEFT_JOIN));
				} else {
					query.addJoin(new Join(WFRuleConstants.ADSMRequests, "AutoRaisedToRequestMap", new String[] { "REQUEST_ID" }, new String[] { "REQUEST_ID" }, Join.LEFT_JOIN));
					query.addJoin(new Join("AutoRaisedToRequestMap", "ADSMAutoRequests", new String[] { "AUTO_RAISED_ID" }, new String[] { "AUTO_RAISED_ID" }, Join.LEFT_JOIN));
				}
				if (requestMode.compareTo(AutomationConstants.REQUEST_ACCESS_CERTIFICATION_MODE) == 0) {
					query.addJoin(new Join(WFRuleConstants.ADSMRequests, ACCConstants.ADSM_ACC_REQUESTS_HISTORY, new String[] { "REQUEST_ID" }, new String[] { "REQUEST_ID" }, Join.LEFT_JOIN));
				}
			}
			Criteria criteria = new Criteria(Column.getColumn(WFRuleConstants.ADSMRequests, "REQUEST_ID"), requestId, QueryConstants.EQUAL);
			query.setCriteria(criteria);
			// Selecting "*" over every join loads all joined tables, so later getFirstValue and
			// getRow calls can read them from this one DataObject.
			DataObject requestObject = DataAccess.get(query);
			if (!requestObject.isEmpty()) {
				requestDetails.put("subject", requestObject.getFirstValue(WFRuleConstants.ADSMRequestDetails, "SUBJECT"));
				requestDetails.put("Description", requestObject.getFirstValue(WFRuleConstants.ADSMRequestDetails, "DESCRIPTION"));
				requestDetails.put("priority", requestObject.getFirstValue(WFRuleConstants.ADSMRequestPriority, "PRIORITY_NAME"));
				Integer wfStatus = (Integer) requestObject.getFirstValue(WFRuleConstants.ADSMRequests, "NEXT_WORKFLOW_STATUS");
				// A NEXT_WORKFLOW_STATUS below 1, such as 0 or a negated value, shows as an empty
				// string. Only positive values are turned into text.
				requestDetails.put("nextWorkflowStatus", wfStatus < 1 ? "" : WorkFlow.getWFStatusText(wfStatus));
				// The stored REQUEST_MODE decides below how the login is found, independent of the
				// requestMode passed in.
				Long mode = (Long) requestObject.getFirstValue(WFRuleConstants.ADSMRequests, "REQUEST_MODE");
				if (requestMode != null) {
					if (WorkFlowUtil.isManualRequest(requestMode)) {
						Row adsmManualRequest = requestObject.getRow("ADSMManualRequests");
						if (adsmManualRequest != null) {
							String domainName = (String) requestObject.getFirstValue("ADSMManualRequests", "DOMAIN_NAME");
							if (domainName != null) {
								requestDetails.put("domain_name", domainName);
							}
						}
					} else if (requestMode.equals(AutomationConstants.REQUEST_ACCESS_CERTIFICATION_MODE)) {
						Row adsmAccRequest = requestObject.getFirstRow(ACCConstants.ADSM_ACC_REQUESTS_HISTORY);
						if (adsmAccRequest != null) {
							// CAMPAIGN_DETAILS holds JSON text. Its Domain value becomes
							// domain_name, or an empty string if absent.
							JSONObject historyDetails = new JSONObject(adsmAccRequest.getString("CAMPAIGN_DETAILS"));
							requestDetails.put("campaignId", adsmAccRequest.get("CAMPAIGN_ID"));
							requestDetails.put("domain_name", historyDetails.optString("Domain",""));
						}
					} else {
						Row adsmAutoRequest = requestObject.getRow("ADSMAutoRequests");
						if (adsmAutoRequest != null) {
							requestDetails.put("domain_name", requestObject.getFirstValue("ADSMAutoRequests", "DOMAIN_NAME"));
						}
					}
					String request_type;
					// Modes not listed below get the generic export title key. All values are
					// resource keys, not display text.
					if (requestMode.equals(AutomationConstants.REQUEST_ROBO_MODE)) {
						request_type = "admp.workflow.listrequest.request_mode.automation_requests";
					}
					else if (requestMode.equals(AutomationConstants.REQUEST_ACCESS_CERTIFICATION_MODE)) {
						request_type = "admp.auto.acc.certification_requests";
					}
					else if (requestMode.equals(AutomationConstants.SELF_REQUEST_MODE)) {
						request_type = "admp.workflow.listrequest.request_mode.self_requests";
					}
					else {
						request_type = "admp.workflow.export.title";
					}
					requestDetails.put("request_type", request_type);
				}

				// For robo-mode requests the login is the automation's creator, reached through
				// the request monitor map, automation and AaaLogin. Otherwise it is the request's
				// REQUESTER. In both cases the domain configuration is joined by the flat domain
				// name.
				if (mode != null && mode.equals(AutomationConstants.REQUEST_ROBO_MODE)) {
					query.addJoin(new Join(WFRuleConstants.ADSMRequests, "ADSMRequestsToReqMonitorMap", new String[] { "REQUEST_ID" }, new String[] { "REQUEST_ID" }, Join.LEFT_JOIN));
					query.addJoin(new Join("ADSMRequestsToReqMonitorMap", "AutoRaisedToReqMonitorMap", new String[] { "REQ_MONITOR_ID" }, new String[] { "REQ_MONITOR_ID" }, Join.LEFT_JOIN));
					// The join from the monitor map to ADSMAutoRequests is added only when the
					// caller's requestMode is null or differs from the robo mode.
					if (requestMode == null || requestMode.compareTo(AutomationConstants.REQUEST_ROBO_MODE) != 0) {
						query.addJoin(new Join("AutoRaisedToReqMonitorMap", "ADSMAutoRequests", new String[] { "AUTO_RAISED_ID" }, new String[] { "AUTO_RAISED_ID" }, Join.LEFT_JOIN));
					}
					query.addJoin(new Join("ADSMAutoRequests", "ADSMAutomation", new String[] { "AUTOMATION_ID" }, new String[] { "AUTOMATION_ID" }, Join.LEFT_JOIN));
					query.addJoin(new Join("ADSMAutomation", "AaaLogin", new String[] { "CREATED_BY" }, new String[] { "LOGIN_ID" }, Join.LEFT_JOIN));
					query.addJoin(new Join("AaaLogin", "ADSMDomainConfiguration", new String[] { "DOMAINNAME" }, new String[] { "DOMAIN_FLAT_NAME" }, Join.LEFT_JOIN));
				} else {
					query.addJoin(new Join(WFRuleConstants.ADSMRequests, "AaaLogin", new String[] { "REQUESTER" }, new String[] { "LOGIN_ID" }, Join.LEFT_JOIN));
					query.addJoin(new Join("AaaLogin", "ADSMDomainConfiguration", new String[] { "DOMAINNAME" }, new String[] { "DOMAIN_FLAT_NAME" }, Join.LEFT_JOIN));
				}
				// The query is run again now that the login joins are in place. Values read from
				// requestObject above come from the first run.
				DataObject requestObject1 = DataAccess.get(query);
				Long loginId = (Long) requestObject1.getFirstValue("AaaLogin", "LOGIN_ID");
				String samAccountName = (String) requestObject1.getFirstValue("AaaLogin", "NAME");
				String domainFlatName = (String) requestObject1.getFirstValue("AaaLogin", "DOMAINNAME");
				requestDetails.put("loginId", loginId);
				requestDetails.put("sAMAccountName", samAccountName);
				requestDetails.put("domainFlatName", domainFlatName);
				// Directory attributes are looked up only when the login's domain flat name
				// differs from this literal. Those logins get only loginId, sAMAccountName and
				// domainFlatName.
				if (domainFlatName.equals("ADManager Plus Authentication") == false) {
					String domainName = (String) requestObject1.getFirstValue("ADSMDomainConfiguration", "DOMAIN_NAME");
					ArrayList attributeList = new ArrayList();
					attributeList.add("sAMAccountName");
					attributeList.add("department");
					attributeList.add("manager");
					attributeList.add("distinguishedName");
					Properties prop = HelpdeskUtil.getTechnicianDetails(samAccountName, domainName, attributeList);
					String department = (String) prop.get("department");
					String manager = (String) prop.get("manager");
					String distinguishedName = (String) prop.get("distinguishedName");
					requestDetails.put("domainName", domainName);
					requestDetails.put("department", department != null ? department : "");
					requestDetails.put("manager", manager != null ? manager : "");
					// container is derived from the user's distinguished name by
					// DirectoryObjectUtil. Missing attributes become empty strings so every key is
					// present.
					requestDetails.put("container", distinguishedName != null ? DirectoryObjectUtil.getOUNameFromDN(distinguishedName) : "");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return requestDetails;
	}

	/**
	 * Counts all ADSMWorkflowRule rows of every type, returning 0 if the count fails.
	 */
	public static Integer getRuleCount() {
		Integer count = 0;
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMWorkflowRule"));
			Column countColumn = Column.getColumn(null, "*");
			query.addSelectColumn(countColumn.count());
			count = DBUtil.getCount(query);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return count;
	}

	/**
	 * Returns the ids of enabled workflow-type rules, highest priority first, meaning ascending
	 * PRIORITY value.
	 */
	public static ArrayList getRuleList() {
		Connection connection = null;
		DataSet dataSet = null;
		ArrayList list = new ArrayList();
		try {
			Criteria criteria = new Criteria(Column.getColumn("ADSMWorkflowRule", "RULE_STATUS"), "ENABLED", QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("ADSMWorkflowRule", "RULE_TYPE_ID"), WFRuleConstants.WF_RULE, QueryConstants.EQUAL));

			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMWorkflowRule"));
			query.addSelectColumn(Column.getColumn("ADSMWorkflowRule", "RULE_ID"));
			query.setCriteria(criteria);
			SortColumn sortcolumn = new SortColumn(Column.getColumn("ADSMWorkflowRule", "PRIORITY"), true);
			query.addSortColumn(sortcolumn);

			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(query, connection);
			while (dataSet.next()) {
				// Index 1 is the first selected column, RULE_ID.
				list.add((Long) dataSet.getValue(1));
			}
		} catch (Exception e) {
			e.printStackTrace();
			return list;
		} finally {

			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return list;
	}

	/**
	 * Maps each FIELD_ID to its PROPERTY_NAME and the provider class of its default component.
	 * FcComponents is left joined so fields without a matching component are still read.
	 */
	public static Hashtable getWfFieldsDetails() {
		Hashtable fieldDetailsHash = new Hashtable();
		Connection connection = null;
		DataSet dataSet = null;

		try {
			Table baseTable = Table.getTable("WfFields");
			Table joinTable = Table.getTable("FcComponents");

			SelectQuery query = new SelectQueryImpl(baseTable);
			Join join = new Join(baseTable, joinTable, new String[] { "DEFAULT_COMPONENT_ID" },
					new String[] { "COMPONENT_ID" }, Join.LEFT_JOIN);
			query.addSelectColumn(Column.getColumn("WfFields", "FIELD_ID"));
			query.addSelectColumn(Column.getColumn("WfFields", "PROPERTY_NAME"));
			query.addSelectColumn(Column.getColumn("FcComponents", "DATA_PROVIDER_CLASS"));
			query.addJoin(join);

			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(query, connection);

			while (dataSet.next()) {
				Properties prop = new Properties();
				Long fieldId = (Long) dataSet.getValue("FIELD_ID");
				prop.put("propertyName", (String) dataSet.getValue("PROPERTY_NAME"));
				prop.put("dataProviderClass", (String) dataSet.getValue("DATA_PROVIDER_CLASS"));
				fieldDetailsHash.put(fieldId, prop);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return fieldDetailsHash;
		} finally {

			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}

		return fieldDetailsHash;
	}

	/**
	 * Assigns without macro-derived technicians and without the request-macro flag.
	 */
	public static ArrayList<Long> assignRequestToTechnician(ArrayList<Properties> assignToList,
			Boolean isExcludeRequester, Long requestId, Long ruleId, Long ADSMWorkFlowStatusID) throws Exception {
		return assignRequestToTechnician(assignToList,null,isExcludeRequester,requestId,ruleId,ADSMWorkFlowStatusID,false);
	}

	/**
	 * Replaces a request's technician mapping with a new set of rows and returns the login ids
	 * written, or an empty list on failure. The old rows are deleted and the new ones added in one
	 * DataObject, so a single update applies both.
	 */
	public static ArrayList<Long> assignRequestToTechnician(ArrayList<Properties> assignToList,ArrayList macroAssignToList,
			Boolean isExcludeRequester, Long requestId, Long ruleId, Long ADSMWorkFlowStatusID, boolean isReqMacroAvailable) throws Exception {
		try {
			ArrayList<Long> assignedIds = new ArrayList<Long>();
			SelectQuery query = new SelectQueryImpl(Table.getTable("WFRequestVsTechnicianMapping"));
			query.addSelectColumn(Column.getColumn(null, "*"));
			Criteria deleteCrit = new Criteria(Column.getColumn("WFRequestVsTechnicianMapping", "REQUEST_ID"), requestId,
					QueryConstants.EQUAL);
			query.setCriteria(deleteCrit);
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			dataObject.deleteRows("WFRequestVsTechnicianMapping", deleteCrit);
			Long requester = null;
			// When requester exclusion is on, the request's REQUESTER is skipped from assignment.
			// The admin login is never excluded: its id is cleared back to null.
			if (isExcludeRequester) {
				Row requestRow = CommonUtil.getPersistence().get("ADSMRequests",
						new Criteria(Column.getColumn("ADSMRequests", "REQUEST_ID"), requestId, QueryConstants.EQUAL))
						.getRow("ADSMRequests");
				if (requestRow != null) {
					requester = (Long) requestRow.get("REQUESTER");
					if (requester.equals(CommonUtil.ADMIN_LOGIN_ID)) {
						requester = null;
					}
				}
			}
			// isAssignedToAWFTechnician records that a non-empty list was processed, even if every
			// entry was skipped. groupTechCount counts group entries, which are not written as
			// rows.
			boolean isAssignedToAWFTechnician=Boolean.FALSE;
			boolean isMacroTechExcluded=Boolean.FALSE;
			int groupTechCount=0;

			if(assignToList != null && assignToList.size()>0) {
				for(Properties props : assignToList) {
					String classType = props.getProperty("CLASSTYPE");
					// Group entries must be skipped before parsing, because their LOGIN_ID looks
					// like "GROUP_7" and Long.valueOf would throw.
					if (classType != null && (classType.equalsIgnoreCase("GROUP"))) {
						++groupTechCount;
						continue;
					}
					Long loginId = Long.valueOf(String.valueOf(props.get("LOGIN_ID")));
					// loginId.equals(null) is false, so nothing is skipped here when exclusion is
					// off or the requester was the admin.
					if(loginId.equals(requester)) {
						continue;
					}
					Row row = new Row("WFRequestVsTechnicianMapping");
					row.set("REQUEST_ID", requestId);
					row.set("RULE_ID", ruleId);
					row.set("WORKFLOW_STATUS", ADSMWorkFlowStatusID.intValue());
					row.set("LOGIN_ID", loginId);
					dataObject.addRow(row);
					assignedIds.add(loginId);
				}
				isAssignedToAWFTechnician=Boolean.TRUE;  
			}
			// Macro assignees are stored with IS_ASSIGNED_BY_MACRO and the macro text so they can
			// be told apart from rule assignees.
			if (macroAssignToList != null && macroAssignToList.size() > 0) {
				for (int i = 0; i < macroAssignToList.size(); i++) {
					Properties temp = (Properties) macroAssignToList.get(i);
					Long loginId = Long.parseLong(temp.getProperty("LOGIN_ID"));
					String ASSIGNED_TO_MACRO = temp.getProperty("MACRO");
					if (loginId.equals(requester)) {
						// Excluding a macro technician triggers the fallback row below, even if
						// other macro technicians were assigned.
						isMacroTechExcluded = Boolean.TRUE;
						continue;
					}
					Row row = new Row("WFRequestVsTechnicianMapping");
					row.set("REQUEST_ID", requestId);
					row.set("RULE_ID", ruleId);
					row.set("WORKFLOW_STATUS", ADSMWorkFlowStatusID.intValue());
					row.set("LOGIN_ID", loginId);
					row.set("IS_ASSIGNED_BY_MACRO", true);
					row.set("MACRO", ASSIGNED_TO_MACRO);
					dataObject.addRow(row);
					assignedIds.add(loginId);
				}
				isAssignedToAWFTechnician = Boolean.TRUE;
			}
			// A row for login id 1 is added in three cases: a macro technician was excluded; every
			// entry in assignToList was a group; or a request macro exists while assignToList is
			// empty. The last two apply only when no macro list was supplied. For example, two
			// group entries and no macros give groupTechCount 2, equal to the size 2, so login 1
			// is assigned.
			if (isMacroTechExcluded || 
					(
							((groupTechCount != 0 && groupTechCount == assignToList.size())||(isReqMacroAvailable && (assignToList == null || assignToList.size() == 0)))  
							&& (macroAssignToList == null || macroAssignToList.size() == 0)
					)
				) {
				Row row = new Row("WFRequestVsTechnicianMapping");
				row.set("REQUEST_ID", requestId);
				row.set("RULE_ID", ruleId);
				row.set("WORKFLOW_STATUS", ADSMWorkFlowStatusID.intValue());
				row.set("LOGIN_ID", 1L);
				dataObject.addRow(row);
				assignedIds.add(1L);
			} 
			// When nothing was assigned and a requester was excluded, the requester is still
			// recorded with EXCLUDED_NOT_ASSIGNED so the exclusion is kept with the request.
			if(!isAssignedToAWFTechnician && requester != null) {
				Row row = new Row("WFRequestVsTechnicianMapping");
				row.set("REQUEST_ID", requestId);
				row.set("RULE_ID", ruleId);
				row.set("WORKFLOW_STATUS", ADSMWorkFlowStatusID.intValue());
				row.set("LOGIN_ID", requester);
				row.set("EXCLUDE_TYPE", WFRuleConstants.EXCLUDED_NOT_ASSIGNED);
				dataObject.addRow(row);
				assignedIds.add(requester);
			}
			CommonUtil.getPersistence().update(dataObject);
			return assignedIds;
		} catch (Exception e) {
			e.printStackTrace();
			return new ArrayList<Long>();
		}
	}

	/**
	 * Sets a request's priority. null or -1 means no change and counts as success.
	 */
	public static Boolean updateRequestPriority(Integer priority, Long requestId) throws Exception {
		try {
			if (priority == null || priority.equals(-1)) {
				return true;
			}

			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMRequests"));
			query.addSelectColumn(Column.getColumn("ADSMRequests", "REQUEST_ID"));
			query.addSelectColumn(Column.getColumn("ADSMRequests", "PRIORITY"));
			Criteria crit = new Criteria(Column.getColumn("ADSMRequests", "REQUEST_ID"), requestId,
					QueryConstants.EQUAL);
			// The NOT_EQUAL filter makes the lookup return nothing when the priority already
			// matches, so no update is written in that case.
			crit = crit.and(new Criteria(Column.getColumn("ADSMRequests", "PRIORITY"), priority,
					QueryConstants.NOT_EQUAL));
			query.setCriteria(crit);

			DataObject dataObj = CommonUtil.getPersistence().get(query);
			Row row = dataObj.getRow("ADSMRequests");
			if (row != null) {
				row.set("PRIORITY", priority);
				dataObj.updateRow(row);
				CommonUtil.getPersistence().update(dataObj);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Attaches a rule to a request and moves its next workflow status. A ruleId of -1 leaves the
	 * request untouched and reports success.
	 */
	public static Boolean assignWorkflowToRequest(Long requestId, Long ruleId, Long nextStatusId) throws Exception {
		try {
			if (ruleId.longValue() == -1) {
				return true;
			}

			SelectQuery query = new SelectQueryImpl(Table.getTable(WFRuleConstants.ADSMRequests));
			query.addSelectColumn(Column.getColumn(WFRuleConstants.ADSMRequests, "REQUEST_ID"));
			query.addSelectColumn(Column.getColumn(WFRuleConstants.ADSMRequests, "RULE_ID"));
			Criteria criteria = new Criteria(Column.getColumn(WFRuleConstants.ADSMRequests, "REQUEST_ID"), requestId, QueryConstants.EQUAL);
			query.setCriteria(criteria);

			DataObject requestObject = DataAccess.get(query);
			if (!requestObject.isEmpty()) {
				Row r = requestObject.getFirstRow(WFRuleConstants.ADSMRequests);
				r.set("RULE_ID", ruleId);
				// nextStatusId 0 pauses the current status by negating it, for example 3 becomes
				// -3. Values that are already 0 or negative are left as they are. Any other
				// nextStatusId is stored directly.
				if (nextStatusId.equals(0L)) {
					if (((Integer) r.get("NEXT_WORKFLOW_STATUS")).intValue() > 0) {
						r.set("NEXT_WORKFLOW_STATUS", -1 * ((Integer) r.get("NEXT_WORKFLOW_STATUS")).intValue());
					}
				} else {
					r.set("NEXT_WORKFLOW_STATUS", nextStatusId.intValue());
				}
				requestObject.updateRow(r);
				CommonUtil.getPersistence().update(requestObject);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}


	/**
	 * Returns the names of a request's assigned technicians as one comma-joined string. Only
	 * mapping rows whose EXCLUDE_TYPE is NOT_EXCLUDED are included, so an excluded requester row
	 * is left out.
	 */
	public static String getAssignedTechnicians(long requestId,AdventNetResourceBundle rb) {
		List<Long> assignedTechnicians =new ArrayList<Long>();
		try {
			Criteria crit = (new Criteria(Column.getColumn("WFRequestVsTechnicianMapping", "REQUEST_ID"), requestId, 0)).and(
					new Criteria(Column.getColumn("WFRequestVsTechnicianMapping", "EXCLUDE_TYPE"), WFRuleConstants.NOT_EXCLUDED, QueryConstants.EQUAL));
			Iterator<?> itr = CommonUtil.getPersistence().get("WFRequestVsTechnicianMapping", crit).getRows("WFRequestVsTechnicianMapping");
			while(itr.hasNext()) {
				Row row = (Row) itr.next();
				assignedTechnicians.add((Long)row.get("LOGIN_ID"));
			}

		} catch (Exception e) {
			e.printStackTrace();
			// On failure the list is cleared, so names are resolved for no ids rather than for a
			// partial set.
			assignedTechnicians.clear();
		}
		return String.join(",", HelpdeskUtil.getLoginUserNames(assignedTechnicians,rb));
	}

	/**
	 * Deletes the mapping rows of one login on one request that carry RULE_ID 0. Errors propagate
	 * to the caller because this method has no catch.
	 */
	public static void removePreviousAssignee(Long requestId, Long loginId) throws Exception {
		Criteria crit = new Criteria(Column.getColumn("WFRequestVsTechnicianMapping", "REQUEST_ID"), requestId, QueryConstants.EQUAL);
		crit = crit.and(new Criteria(Column.getColumn("WFRequestVsTechnicianMapping", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
		crit = crit.and(new Criteria(Column.getColumn("WFRequestVsTechnicianMapping", "RULE_ID"), 0L, QueryConstants.EQUAL));
		CommonUtil.getPersistence().delete(crit);
	}

	/**
	 * Rewrites PRIORITY on every workflow-type rule from a table keyed by Long rule id. Returns
	 * false when no such rules exist or the update fails.
	 */
	public static boolean savePrioritizeAssignRule(Hashtable orderedAssignRuleList) {
		boolean success = false;
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMWorkflowRule"));
			query.addSelectColumn(Column.getColumn("ADSMWorkflowRule", "RULE_ID"));
			query.addSelectColumn(Column.getColumn("ADSMWorkflowRule", "PRIORITY"));
			query.setCriteria(new Criteria(Column.getColumn("ADSMWorkflowRule", "RULE_TYPE_ID"),
					WFRuleConstants.WF_RULE, QueryConstants.EQUAL));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			if (!dataObject.isEmpty()) {
				Iterator itr = dataObject.getRows("ADSMWorkflowRule");
				while (itr.hasNext()) {
					Row r = (Row) itr.next();
					Long ruleId = (Long) r.get("RULE_ID");
					// The value is looked up with the row's Long RULE_ID, so keys of any other
					// type do not match. Each rule's new priority comes only from this table.
					Integer priority = (Integer) orderedAssignRuleList.get(ruleId);
					r.set("PRIORITY", priority);
					dataObject.updateRow(r);
				}
				CommonUtil.getPersistence().update(dataObject);
				success = true;
			}
		} catch (Exception e) {
			success = false;
			e.printStackTrace();
		}
		return success;
	}

	/**
	 * Checks whether another rule already uses the name. A ruleID of 0 checks all rules, as for a
	 * new rule; otherwise the rule itself is left out so it can keep its own name.
	 */
	public static boolean checkRuleNameExists(Long ruleID, String ruleName) {
		// Starts as true, so a failed lookup reports the name as taken and blocks the save.
		boolean ruleExists = true;
		try {
			Criteria criteria = new Criteria(Column.getColumn("ADSMWorkflowRule", "RULE_NAME"), ruleName, QueryConstants.EQUAL);
			if (!ruleID.equals(0L)) {
				criteria = criteria.and(new Criteria(Column.getColumn("ADSMWorkflowRule", "RULE_ID"), ruleID, QueryConstants.NOT_EQUAL));
			}
			DataObject dataObj = CommonUtil.getPersistence().get("ADSMWorkflowRule", criteria);
			if (dataObj.isEmpty()) {
				ruleExists = false;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return ruleExists;
	}

	/**
	 * Decides whether a save may change a rule. Only the two default rule names are checked. For
	 * the default access certification rule, the change is allowed only if the name, business rule
	 * id 1 and the default description all stay the same.
	 */
	public static boolean isAllowedToModifyRule(Long ruleId,WFAssignToRule wfAssignToRule) {
		boolean canbeModified = true;
		try {
			// A rule that matches neither default name, or a lookup that fails, leaves
			// canbeModified true.
			Criteria criteria = new Criteria(Column.getColumn("ADSMWorkflowRule", "RULE_ID"), ruleId, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("ADSMWorkflowRule", "RULE_NAME"), 
					new String[] {"admp.workflow.assigningrule.default_assigning_rule_1","admp.workflow.assigningrule.default_assigning_rule_5"}, QueryConstants.IN));
			DataObject dataObj = CommonUtil.getPersistence().get("ADSMWorkflowRule", criteria);
			if (!dataObj.isEmpty()) {
				Row row = dataObj.getRow("ADSMWorkflowRule");
				if (ACCConstants.DEFAULT_ACC_RULE.equalsIgnoreCase((String) row.get("RULE_NAME"))) {
					if(!((wfAssignToRule.getRuleName().equalsIgnoreCase(ACCConstants.DEFAULT_ACC_RULE)) &&
							(wfAssignToRule.getBusinessRuleId().equals(1L)) &&
							(wfAssignToRule.getRuleDescription().equals("admp.workflow.assigningrule.default_assigning_rule5_desc")))) {
						canbeModified = false;			
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return canbeModified;
	}

	/**
	 * Maps the reviewer, approver and executor triggers to their default template keys. Any other
	 * trigger gets an empty string.
	 */
	public static String getDefaultNotifyTemplateForRuleTriggerId(Long ruleTriggerId) {
		String templateName = "";
		if (ruleTriggerId.compareTo(WFRuleConstants.RULE_TRIGGER_REVIEWER) == 0) {
			templateName = "admp.admin.notificationTemplate.for_review_notification";
		} else if (ruleTriggerId.compareTo(WFRuleConstants.RULE_TRIGGER_APPROVER) == 0) {
			templateName = "admp.admin.notificationTemplate.for_approve_notification";
		} else if (ruleTriggerId.compareTo(WFRuleConstants.RULE_TRIGGER_EXECUTOR) == 0) {
			templateName = "admp.admin.notificationTemplate.for_execute_notification";
		}
		return templateName;
	}

	/**
	 * Returns ids of requests that use the rule and whose STATUS is the workflow open value, or
	 * the ids found before a failure.
	 */
	public static ArrayList getOpenRequestsForRule(long ruleId) {
		ArrayList list = new ArrayList();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMRequests"));
			query.addSelectColumn(Column.getColumn(null, "*"));
			Criteria crit = new Criteria(Column.getColumn("ADSMRequests", "RULE_ID"), ruleId, QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("ADSMRequests", "STATUS"),
					WFRuleConstants.WORKFLOW_REQUEST_STAUS_OPEN, QueryConstants.EQUAL));
			query.setCriteria(crit);

			DataObject dataObj = CommonUtil.getPersistence().get(query);
			Iterator it = dataObj.getRows("ADSMRequests");
			while (it.hasNext()) {
				Row row = (Row) it.next();
				Long requestId = (Long) row.get("REQUEST_ID");
				list.add(requestId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Builds VALUE/LABEL pairs from any table for option lists. The label is HTML-encoded before
	 * it is sent to the page. The optional key column is selected but not placed in the output,
	 * and crit, when given, filters the rows.
	 */
	public static JSONArray getComponentOptions(String tableName, String valueColumn, String labelColumn, String key,Criteria crit) {
		JSONArray availableColumnList = new JSONArray();
		try {
			Table baseTable = Table.getTable(tableName);
			SelectQuery query = new SelectQueryImpl(baseTable);
			query.addSelectColumn(Column.getColumn(tableName, valueColumn));
			query.addSelectColumn(Column.getColumn(tableName, labelColumn));
			if(key != null) {
				query.addSelectColumn(Column.getColumn(tableName, key));
			}
			if (crit != null) {
				query.setCriteria(crit);
			}
			// DataAccess.get returns rows only for the queried table, and they are read by table
			// name below.
			DataObject dataObj = DataAccess.get(query);
			Iterator it = dataObj.getRows(tableName);

			while (it.hasNext()) {
				ArrayList<String> tempValues = new ArrayList<String>();
				Row r = (Row) it.next();
				JSONObject map = new JSONObject();
				map.put("VALUE", r.get(valueColumn));
				map.put("LABEL", ADMPEncoder.encodeHTML((String)r.get(labelColumn)));
				availableColumnList.put(map);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return availableColumnList;
	}

	/**
	 * Adds short display text for each rule result's normal and rejected notification templates.
	 * ruleDetails is changed in place and also returned.
	 */
	public static JSONObject getFormatedRuleDetails(HttpServletRequest request, JSONObject ruleDetails) {
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		try{
			// Each element must hold both wfNotification and rejectedNotification arrays. A
			// missing one throws, stops the loop and leaves earlier elements already updated.
			for(int i=0;i<ruleDetails.getJSONArray("wfRuleResultDetails").length();i++) {
				JSONObject wfRule = ruleDetails.getJSONArray("wfRuleResultDetails").getJSONObject(i);
				JSONArray rejectedTemplateIds = wfRule.getJSONArray("rejectedNotification");
				JSONArray wfNotification = wfRule.getJSONArray("wfNotification");
				String selectedTemplateIds = "";
				String selectedTemplateIdsTxt = "";
				if(wfNotification.length()!=0){
					int index=0;
					selectedTemplateIds = "";
					for(index=0;index<wfNotification.length();index++){
						selectedTemplateIds=selectedTemplateIds+wfNotification.get(index).toString();
						if(index!=wfNotification.length()-1){
							selectedTemplateIds = selectedTemplateIds+",";
						}
					}
					// Template names are resolved as a Hashtable keyed by id. The joined text
					// follows the table's key iteration, not the order of the selected ids.
					Hashtable templateHash = NotificationTemplateHandler.getTemplateName(FcJSONUtility.getLongArray(wfNotification),rb, "Workflow");
					for(Object key : templateHash.keySet()) {
						String templateName = templateHash.get(key).toString();
						if(selectedTemplateIdsTxt.equals("")){
							selectedTemplateIdsTxt = templateName;
							selectedTemplateIdsTxt = templateName;
						}
						else{
							selectedTemplateIdsTxt = selectedTemplateIdsTxt + " , " + templateName;
						}
					}
					// Text longer than 25 characters is cut to its first 22 and given "...", so a
					// 30-character list becomes 25 characters.
					if(selectedTemplateIdsTxt.length()>25)
						selectedTemplateIdsTxt = selectedTemplateIdsTxt.substring(0, 22) + "...";
					wfRule.put("wfNotificationTxt", selectedTemplateIdsTxt);
				}else{
					// With no templates selected, the localized no-templates text is shown
					// instead.
					wfRule.put("wfNotificationTxt",rb.getString("admp.mgmt.user_mgmt.cre_bulk_user.text_no_templates_selected"));
				}
				// Both buffers are reset so the rejected-template text does not inherit the
				// normal-template text.
				selectedTemplateIds = "";
				selectedTemplateIdsTxt = "";
				if(rejectedTemplateIds.length()!=0){
					int index=0;
					selectedTemplateIds = "";
					for(index=0;index<rejectedTemplateIds.length();index++){
						selectedTemplateIds=selectedTemplateIds+rejectedTemplateIds.get(index).toString();
						if(index!=rejectedTemplateIds.length()-1){
							selectedTemplateIds = selectedTemplateIds+",";
						}
					}
					Hashtable rejectedTemplateHash = NotificationTemplateHandler.getTemplateName(FcJSONUtility.getLongArray(rejectedTemplateIds),rb,"Workflow");
					for(Object key : rejectedTemplateHash.keySet()) {
						String templateName = rejectedTemplateHash.get(key).toString();
						if(selectedTemplateIdsTxt.equals("")){
							selectedTemplateIdsTxt = templateName;
						}
						else{
							selectedTemplateIdsTxt = selectedTemplateIdsTxt + " , " + templateName;
						}
					}
					if(selectedTemplateIdsTxt.length()>25)
						selectedTemplateIdsTxt = selectedTemplateIdsTxt.substring(0, 22) + "...";
					wfRule.put("rejectedNotificationTxt", selectedTemplateIdsTxt);
				}else{
					wfRule.put("rejectedNotificationTxt",rb.getString("admp.mgmt.user_mgmt.cre_bulk_user.text_no_templates_selected"));
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return ruleDetails;
	}

	/**
	 * Builds one section per workflow category title, each with its localized title and the
	 * actions under it. Actions 5010 and 5011 are nested as child actions under action 5001
	 * instead of listed on their own.
	 */
	public static JSONArray getRequestorRoles(AdventNetResourceBundle rb){

		JSONArray requestorRolesList = new JSONArray();
		Hashtable requestorRoles = new Hashtable();
		try{
			// Index 0 of the titles is skipped here and in the output loop. Buckets exist only for
			// indexes from 1 upwards, and rows are looked up by their CATEGORY value.
			for(int i=1;i<WorkFlowUtil.WORKFLOW_CATEGORY_TITLES.length;i++) {
				ArrayList<Hashtable> RequesterActionAndRoles = new ArrayList<Hashtable>();
				requestorRoles.put(WorkFlowUtil.WORKFLOW_CATEGORY_TITLES[i], RequesterActionAndRoles);			
			}

			Table aDSMWorkFlowActions = Table.getTable(WFRuleConstants.ADSMWorkFlowActions);
			SelectQuery query = new SelectQueryImpl(aDSMWorkFlowActions);

			query.addSelectColumn(Column.getColumn(WFRuleConstants.ADSMWorkFlowActions, "WF_ACTION_ID"));
			query.addSelectColumn(Column.getColumn(WFRuleConstants.ADSMWorkFlowActions, "WF_ACTION_NAME"));
			query.addSelectColumn(Column.getColumn(WFRuleConstants.ADSMWorkFlowActions, "SUB_CATEGORY"));
			query.addSelectColumn(Column.getColumn(WFRuleConstants.ADSMWorkFlowActions, "CATEGORY"));
			// Rows are requested by ascending category, descending sub-category and ascending
			// display priority.
			query.addSortColumn(new SortColumn(Column.getColumn(WFRuleConstants.ADSMWorkFlowActions, "CATEGORY"), true));
			query.addSortColumn(new SortColumn(Column.getColumn(WFRuleConstants.ADSMWorkFlowActions, "SUB_CATEGORY"), false));
			query.addSortColumn(new SortColumn(Column.getColumn(WFRuleConstants.ADSMWorkFlowActions, "DISPLAY_PRIORITY"), true));

			// Action 1001 and actions with display priority 0 are excluded from the query.
			Criteria criteria = new Criteria(Column.getColumn(WFRuleConstants.ADSMWorkFlowActions, "WF_ACTION_ID"),1001L,QueryConstants.NOT_EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn(WFRuleConstants.ADSMWorkFlowActions, "DISPLAY_PRIORITY"),0L,QueryConstants.NOT_EQUAL));
			query.setCriteria(criteria);
			DataObject dataObj = DataAccess.get(query); 
			// The child actions are filtered out of the top-level pass and read again only when
			// their parent 5001 is reached.
			Criteria skippingChildActionCriteria = new Criteria(Column.getColumn(WFRuleConstants.ADSMWorkFlowActions, "WF_ACTION_ID"),new Long[] {5010L,5011L},QueryConstants.NOT_IN);
			Iterator it = dataObj.getRows("ADSMWorkFlowActions",skippingChildActionCriteria);
			while(it.hasNext()) {
				Row r = (Row)it.next();
				Long wfActionId = (Long) r.get("WF_ACTION_ID");

				String title = WorkFlowUtil.WORKFLOW_CATEGORY_TITLES[(Integer)r.get("CATEGORY")];
				ArrayList<Hashtable> requesterActionAndRoles = (ArrayList<Hashtable>) requestorRoles.get(title);
				Hashtable actionmap = new Hashtable();

				actionmap.put("ACTION_NAME",rb.getString( (String) r.get("WF_ACTION_NAME")));				
				// ACTION_ID carries the action's name key, not its numeric WF_ACTION_ID.
				actionmap.put("ACTION_ID",r.get("WF_ACTION_NAME").toString());
				if(wfActionId.equals(5001L)) {
					Criteria ChildActionCriteria = new Criteria(Column.getColumn(WFRuleConstants.ADSMWorkFlowActions, "WF_ACTION_ID"),new Long[] {5010L,5011L},QueryConstants.IN);
					Iterator childItr = dataObj.getRows("ADSMWorkFlowActions",ChildActionCriteria);
					ArrayList<Hashtable> childActionMap = new ArrayList<Hashtable>();
					Hashtable childHash = null;
					while (childItr.hasNext()) {
						Row childRow = (Row) childItr.next();
						childHash = new Hashtable();
						childHash.put("ACTION_NAME", rb.getString((String) childRow.get("WF_ACTION_NAME")));
						childHash.put("ACTION_ID", childRow.get("WF_ACTION_NAME").toString());
						childActionMap.add(childHash);
					}
					actionmap.put("CHILD_ACTIONS",childActionMap);
				}
				requesterActionAndRoles.add(actionmap);
				requestorRoles.put(title, requesterActionAndRoles); 				
			}
			// Each category becomes an object with ACTIONS and a localized TITLE. Categories with
			// no actions still appear, with an empty ACTIONS array.
			for(Integer i=1;i<WorkFlowUtil.WORKFLOW_CATEGORY_TITLES.length;i++) {
				JSONObject RequesterActionAndRoles = new JSONObject();
				RequesterActionAndRoles.put("ACTIONS", FcJSONUtility.listToJSONArray((ArrayList<Hashtable>)requestorRoles.get(WorkFlowUtil.WORKFLOW_CATEGORY_TITLES[i])));
				RequesterActionAndRoles.put("TITLE",rb.getString(WorkFlowUtil.WORKFLOW_CATEGORY_TITLES[i]));
				requestorRolesList.put(RequesterActionAndRoles);		
			}
		}catch(Exception e){
			e.printStackTrace();
		}
        return requestorRolesList;
	}

		
	/**
	 * Tells whether the rule is of the access certification type. A failed lookup also returns
	 * true.
	 */
	public static boolean isACCAssigningRule(Long ruleId) {
		try {
			Criteria criteria = new Criteria(Column.getColumn("ADSMWorkflowRule", "RULE_ID"), ruleId, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("ADSMWorkflowRule", "RULE_TYPE_ID"), WFRuleConstants.ACC_RULE, QueryConstants.EQUAL));
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMWorkflowRule", criteria);
			if(!dataObject.isEmpty()) {
				return true;
			}
			return false;
		}catch (Exception e) {
			e.printStackTrace();
			return true;
		}
	}
	
	/**
	 * Finds a rule id by exact name. Returns 1 when no rule has that name or the lookup fails.
	 */
	public static Long getRuleId(String ruleName) {
		Long ruleId = 1L;
		try {
			Criteria criteria = new Criteria(Column.getColumn("ADSMWorkflowRule", "RULE_NAME"), ruleName, QueryConstants.EQUAL);
			Row row = CommonUtil.getPersistence().get("ADSMWorkflowRule", criteria).getRow("ADSMWorkflowRule");
			if(row != null) {
				ruleId = (Long) row.get("RULE_ID");
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return ruleId;
	}
	
	/**
	 * True only when the id belongs to the rule named DEFAULT_ACC_RULE. False when it does not or
	 * the lookup fails.
	 */
	public static boolean checkForDefaultRule(Long ruleId) {
		boolean defaultRule = false;
		try {
			Criteria criteria = new Criteria(Column.getColumn("ADSMWorkflowRule", "RULE_ID"), ruleId, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("ADSMWorkflowRule", "RULE_NAME"), ACCConstants.DEFAULT_ACC_RULE, QueryConstants.EQUAL));
			Row row = CommonUtil.getPersistence().get("ADSMWorkflowRule", criteria).getRow("ADSMWorkflowRule");
			if(row != null) {
				defaultRule = true;
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return defaultRule;
	}
	
}
