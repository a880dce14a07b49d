/*
 * Static helpers that read and write the workflow notification settings through the persistence
 * layer: triggers, the rules tied to them, recipient technicians, extra email addresses, message
 * templates and the macros used in them. Readers build SelectQuery or Criteria lookups and flatten
 * the rows into ArrayLists of Properties or small positional lists for the caller. Several lookups
 * start from a trigger id and go through ADSMNotificationRules to reach a rule id or message id,
 * which then keys the recipient and message tables. Message text is stored with macro names and
 * converted to and from resource-bundle text by replaceMacroWithKeys, using maps built in opposite
 * directions. No state is kept between calls; most failures are printed and turned into an empty
 * result, zero or false.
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
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;

import org.json.JSONObject;

public class WFNotificationUtil {
	/**
	 * Returns one four-entry list per mapped trigger row: [Boolean in workflow order, Long trigger
	 * id, String trigger name, String status]. The inner join keeps only map rows that have a
	 * matching trigger, and the criteria on WORKFLOW_STATUS limits which map rows are read. Any
	 * exception is printed and the rows gathered so far are returned, so a partly filled list is
	 * possible.
	 */
	public static ArrayList getNotificationTABS()
	{		
		Connection con = null;
		DataSet ds = null;
		ArrayList notificationTabs = new ArrayList();
		try{
			Table notificationTriggerTable = Table.getTable("ADSMNotificationTriggerMap");
			Table notificationTempTable = Table.getTable("ADSMNotificationTrigger");
			Criteria cri = new Criteria(Column.getColumn("ADSMNotificationTriggerMap", "WORKFLOW_STATUS"), null, 1);
			SelectQuery BoardsQuery = new SelectQueryImpl(notificationTriggerTable);
			Join trjoins = new Join(notificationTriggerTable, notificationTempTable, new String[] { "NOTIFICATION_TRIGGER_ID" }, new String[] { "NOTIFICATION_TRIGGER_ID" }, 2);
			BoardsQuery.addJoin(trjoins);
			BoardsQuery.addSelectColumn(Column.getColumn("ADSMNotificationTriggerMap", "WORKFLOW_STATUS"));
			BoardsQuery.addSelectColumn(Column.getColumn("ADSMNotificationTrigger", "NOTIFICATION_TRIGGER_ID"));
			BoardsQuery.addSelectColumn(Column.getColumn("ADSMNotificationTrigger", "TRIGGER_NAME"));
			BoardsQuery.addSelectColumn(Column.getColumn("ADSMNotificationTrigger", "STATUS"));
			BoardsQuery.setCriteria(cri);
			RelationalAPI relapi = RelationalAPI.getInstance();
			con = relapi.getConnection();
			ds = relapi.executeQuery(BoardsQuery, con);
			Criteria orderProcessCri = new Criteria(Column.getColumn("ADSMWorkFlowOrderDetails", "WORKFLOW_ID"), 1, 0);
			DataObject processOrder = CommonUtil.getPersistence().get("ADSMWorkFlowOrderDetails", orderProcessCri);
			ArrayList processOrderList = CommonUtil.getList(processOrder, "ADSMWorkFlowOrderDetails");
			// Only the keys of this map are read below; PROCESS_ORDER is stored but never looked
			// up.
			Hashtable orderhash = new Hashtable();
			for (int i = 0; i < processOrderList.size(); i++) {
				Properties prop = (Properties) processOrderList.get(i);
				orderhash.put((Integer) prop.get("WF_ELEMENT_ID"), (Integer) prop.get("PROCESS_ORDER"));
			}
			while (ds.next()) {
				ArrayList triggerList = new ArrayList(); 
				Integer triggerStatus = (Integer) ds.getValue("WORKFLOW_STATUS");
				// first entry tells whether the status is part of the workflow order
				if(orderhash.containsKey(triggerStatus))
				{
					triggerList.add(true);
				}else{
					triggerList.add(false);
				}
				triggerList.add((Long) ds.getValue("NOTIFICATION_TRIGGER_ID"));
				triggerList.add((String) ds.getValue("TRIGGER_NAME"));
				triggerList.add((String) ds.getValue("STATUS"));
				notificationTabs.add(triggerList);
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}finally{
			DBUtil.closeDataSetAndConnection(ds, con);
		}
		return notificationTabs;
	}
	

	/**
	 * True only when the first ADSMNotificationTrigger row for this id has STATUS exactly "true"
	 * (case-sensitive). A DataAccessException gives false. No matching row gives an
	 * IndexOutOfBoundsException from get(0), and a null STATUS gives a NullPointerException;
	 * neither is caught here.
	 */
	public static boolean isTriggerEnabled(Long tabId) {

		ArrayList returnValue = new ArrayList();
		Criteria cri1;
		try {
			cri1 = new Criteria(Column.getColumn("ADSMNotificationTrigger", "NOTIFICATION_TRIGGER_ID"), tabId, 0);
			DataObject reqDO1 = CommonUtil.getPersistence().get("ADSMNotificationTrigger", cri1);
			returnValue = CommonUtil.getList(reqDO1, "ADSMNotificationTrigger");
			Properties prop = (Properties) returnValue.get(0);
			String returnStatus = (String) prop.get("STATUS");
			if(!returnStatus.equals("true"))
			{
				
			return false;
		}
		}catch(DataAccessException e){
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/*
	 * for getting the additional email ids of a notification rule from DB
	 */

	public static ArrayList getEmailIdList(int ruleID) {
		// Returns the Properties rows of ADSMNotificationToEmailList for the rule, or an empty
		// list if the read fails.
		ArrayList returnValue = new ArrayList();
		try {
			Criteria cri1 = new Criteria(Column.getColumn("ADSMNotificationToEmailList", "NOTIFICATION_RULE_ID"), ruleID, 0);
			DataObject reqDO1 = CommonUtil.getPersistence().get("ADSMNotificationToEmailList", cri1);
			returnValue = CommonUtil.getList(reqDO1, "ADSMNotificationToEmailList");
		} catch (DataAccessException e) {
			e.printStackTrace();
		}
		return returnValue;
	}

	/*
	 * for getting macros List from DB
	 */

	public static ArrayList getMacrosList() {
		// A null module name means the module criteria is not applied.
		return getMacrosList(null);
	}
	
	/**
	 * Inner join on MACRO_ID, so only macros linked to at least one module are returned. With a
	 * module name, only macros linked to that module are kept. The rows are taken from
	 * ADSMNotificationMacros, and each carries the macro name under "MACROS" as read by the
	 * replace helpers below.
	 */
	public static ArrayList getMacrosList(String moduleName) {
		ArrayList returnValue = new ArrayList();
		try {
			Table seqTable = Table.getTable("ADSMNotificationMacros");
			Table CMDFTable = Table.getTable("ModuleVsNotificationMacro");
			SelectQuery query = new SelectQueryImpl(seqTable);
			Join joins = new Join(seqTable, CMDFTable, new String[] { "MACRO_ID" }, new String[] { "MACRO_ID" }, 2);
			query.addJoin(joins);
			query.addSelectColumn(Column.getColumn(null, "*"));
			if(moduleName != null) {
			query.setCriteria(new Criteria(Column.getColumn("ModuleVsNotificationMacro", "MODULE_NAME"), moduleName, 0));
			} else {
				query.setCriteria(null);
			}
			DataObject dobj = CommonUtil.getPersistence().get(query);
			returnValue = CommonUtil.getList(dobj, "ADSMNotificationMacros");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return returnValue;
	}

	/*
	 * for getting technicians who need to be notified
	 */

	public static ArrayList getTechToNotify(int ruleID) throws Exception {
		// Flat list with two entries per technician, login id then display name, e.g. [5L,
		// "CORP\\admin", 7L, "admin2"]. Callers must step through it in pairs.
		ArrayList toValue = new ArrayList();
		Connection con = null;
		DataSet ds = null;
		try {
			Table seqTable = Table.getTable("ADSMNotificationToHDT");
			Table processTemplate = Table.getTable("AaaLogin");
			Criteria cri1 = new Criteria(Column.getColumn("ADSMNotificationToHDT", "NOTIFICATION_RULE_ID"), ruleID, 0);
			SelectQuery sql = new SelectQueryImpl(seqTable);
			Join rtJoin = new Join(seqTable, processTemplate, new String[] { "LOGIN_ID" }, new String[] { "LOGIN_ID" }, 2);
			sql.addJoin(rtJoin);
			sql.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
			sql.addSelectColumn(Column.getColumn("AaaLogin", "DOMAINNAME"));
			sql.addSelectColumn(Column.getColumn("AaaLogin", "NAME"));
			sql.setCriteria(cri1);
			RelationalAPI relapi = RelationalAPI.getInstance();
			con = relapi.getConnection();
			ds = relapi.executeQuery(sql, con);
			while (ds.next()) {
				Hashtable hash = new Hashtable();
				Long loginId = (Long) ds.getValue("LOGIN_ID");
				String domainName = (String) ds.getValue("DOMAINNAME");
				String userName = (String) ds.getValue("NAME");

				String userDetails;
				// For the one domain named here (compared without case), only the user name is
				// shown. Any other domain gives domain, backslash, name, e.g. domain "CORP" and
				// name "admin" give "CORP\admin".
				if(domainName.equalsIgnoreCase("ADManager Plus Authentication")) {
					userDetails = userName;
				} else {
				userDetails = domainName + "\\" + userName;

				}
				toValue.add(loginId);
				toValue.add(userDetails);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DBUtil.closeDataSetAndConnection(ds, con);
		}
		return toValue;
	}

	public static ArrayList nextWFprocessName(int tabid) throws Exception {
		ArrayList nextProcessList = new ArrayList();
		ArrayList returnValue = new ArrayList();
		return returnValue;
	}

	/**
	 * Result starts with the ADSMNotificationRules Properties rows for the trigger, and then three
	 * lists are appended: email rows, the technician pairs and the list from nextWFprocessName.
	 * All three are looked up with the first rule's id. With no rule row, get(0) throws
	 * IndexOutOfBoundsException, which reaches the caller.
	 */
	public static ArrayList getWFNotifyTabValue(int tabid) throws Exception {
		
			ArrayList returnValue = new ArrayList();
			 try{
			Criteria cri1 = new Criteria(Column.getColumn("ADSMNotificationRules", "NOTIFICATION_TRIGGER_ID"), tabid, 0);
			DataObject reqDO1 = CommonUtil.getPersistence().get("ADSMNotificationRules", cri1);
			returnValue = CommonUtil.getList(reqDO1, "ADSMNotificationRules");
			Properties notifyrules = (Properties) returnValue.get(0);
			int ruleId = (Integer) notifyrules.get("NOTIFICATION_RULE_ID");
			returnValue.add(getEmailIdList(ruleId));
			returnValue.add(getTechToNotify(ruleId));
			returnValue.add(nextWFprocessName(ruleId));
		  }catch(DataAccessException e){
		   e.printStackTrace();
		  }
		  return returnValue;
		  
		

	}
	
	/**
	 * Gives the first rule's NOTIFICATION_RULE_ID for the trigger, or 0 if the read throws
	 * DataAccessException. With no matching rule, get(0) throws to the caller instead.
	 */
	public static int getRuleIDfromTabId(int tabid)throws Exception{
		ArrayList returnValue = new ArrayList();
		try{
		Criteria cri1 = new Criteria(Column.getColumn("ADSMNotificationRules", "NOTIFICATION_TRIGGER_ID"), tabid, 0);
		DataObject reqDO1 = CommonUtil.getPersistence().get("ADSMNotificationRules", cri1);
		returnValue = CommonUtil.getList(reqDO1, "ADSMNotificationRules");
		Properties prop= (Properties)returnValue.get(0);
		int ruleId=(Integer) prop.get("NOTIFICATION_RULE_ID");
		return ruleId;
		}catch(DataAccessException e){
			e.printStackTrace();
		}
		return 0;
	}
	
	/**
	 * Same lookup as getRuleIDfromTabId, but it returns NOTIFICATION_RULE_MESSAGE_ID, the key into
	 * ADSMNotificationMessage.
	 */
	public static int getMessageIDfromTabId(int tabid)throws Exception{
		ArrayList returnValue = new ArrayList();
		try{
		Criteria cri1 = new Criteria(Column.getColumn("ADSMNotificationRules", "NOTIFICATION_TRIGGER_ID"), tabid, 0);
		DataObject reqDO1 = CommonUtil.getPersistence().get("ADSMNotificationRules", cri1);
		returnValue = CommonUtil.getList(reqDO1, "ADSMNotificationRules");
		Properties prop= (Properties)returnValue.get(0);
		int ruleId=(Integer) prop.get("NOTIFICATION_RULE_MESSAGE_ID");
		return ruleId;
		}catch(DataAccessException e){
			e.printStackTrace();
		}
		return 0;
	}
	
	/**
	 * The argument is matched against WORKFLOW_STATUS, not against a trigger id. The first map
	 * row's NOTIFICATION_TRIGGER_ID is returned, or 0L if the read throws DataAccessException.
	 */
	public static Long getTriggerId(Long tabid)throws Exception{
		ArrayList returnValue = new ArrayList();
		try{
		Criteria cri1 = new Criteria(Column.getColumn("ADSMNotificationTriggerMap", "WORKFLOW_STATUS"), tabid, 0);
		DataObject reqDO1 = CommonUtil.getPersistence().get("ADSMNotificationTriggerMap", cri1);
		returnValue = CommonUtil.getList(reqDO1, "ADSMNotificationTriggerMap");
		Properties prop= (Properties)returnValue.get(0);
		Long ruleId=(Long) prop.get("NOTIFICATION_TRIGGER_ID");
		return ruleId;
		}catch(DataAccessException e){
			e.printStackTrace();
		}
		return 0L;
	}
	
	/**
	 * Returns the message rows for the trigger's message id, followed by one nested list holding
	 * the "Workflow" macro rows.
	 */
	public static ArrayList getWFCustomizeMsgTab(int tabid) throws Exception {
		ArrayList returnValue = new ArrayList();
		try {
			int messageId = getMessageIDfromTabId(tabid);
			Criteria cri1 = new Criteria(Column.getColumn("ADSMNotificationMessage", "NOTIFICATION_RULE_MESSAGE_ID"), messageId, 0);
			DataObject reqDO1 = CommonUtil.getPersistence().get("ADSMNotificationMessage", cri1);
			returnValue = CommonUtil.getList(reqDO1, "ADSMNotificationMessage");
			returnValue.add(getMacrosList("Workflow"));
		} catch (DataAccessException e) {
			e.printStackTrace();
		}
		return returnValue;
	}

	/*
	 * for updating Tab True /False boolean value
	 */

	public static boolean updateWFNotificationStatus(String ntblName, String nStatus, String colName, int ID, String value) {
		try {
			Criteria cri = new Criteria(Column.getColumn(ntblName, colName), ID, 0);
			DataObject reqDO = CommonUtil.getPersistence().get(ntblName, cri);
			Row r = reqDO.getRow(ntblName);
			r.set(nStatus, value);
			reqDO.updateRow(r);
			CommonUtil.getPersistence().update(reqDO);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/*
	 * for setting technicians who need to be notified
	 */

	public static Boolean setTechToNotify(JSONObject jsonObject, int tabId) throws Exception { 
		try {
			Criteria delCriteria = new Criteria(Column.getColumn("ADSMNotificationToHDT", "NOTIFICATION_RULE_ID"), tabId, 0);
			// Existing recipients are removed first so that the JSON fully replaces the set. An
			// empty JSON object therefore leaves the rule with no technicians.
			CommonUtil.getPersistence().delete(delCriteria);
			DataObject newDO = CommonUtil.getPersistence().constructDataObject();
			ArrayList AddingVal = new ArrayList();
			Iterator itr = jsonObject.keys();
			while (itr.hasNext()) {
				Row r1 = new Row("ADSMNotificationToHDT");
				r1.set("NOTIFICATION_RULE_ID", tabId);
				r1.set("LOGIN_ID", Long.valueOf(jsonObject.getLong(itr.next().toString())));
				newDO.addRow(r1);

			}
			CommonUtil.getPersistence().add(newDO);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Replaces the rule's extra addresses with the string values of the JSON object; the keys are
	 * not stored.
	 */
	public static Boolean setAdditionalEmailList(JSONObject jsonObject, int tabId) throws Exception {
		try {
			// All rows are built before the delete, so an exception while reading the JSON returns
			// false with the stored list unchanged.
			DataObject newDO = CommonUtil.getPersistence().constructDataObject();
			ArrayList AddingVal = new ArrayList();
			Iterator itr = jsonObject.keys();
			while (itr.hasNext()) {
				Row r1 = new Row("ADSMNotificationToEmailList");
				r1.set("NOTIFICATION_RULE_ID", tabId);
				r1.set("EMAIL_ID", jsonObject.getString((String) itr.next()));
				newDO.addRow(r1);
			}
			Criteria delCriteria = new Criteria(Column.getColumn("ADSMNotificationToEmailList", "NOTIFICATION_RULE_ID"), tabId, 0);
			CommonUtil.getPersistence().delete(delCriteria);
			CommonUtil.getPersistence().add(newDO);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Maps each macro name to its bundle text, so stored macros such as "X" inside "%X%" come back
	 * as localized text between the same percent signs.
	 */
	public static String replaceRBKeysWithMacros(String value, ArrayList macroList, AdventNetResourceBundle rb) {
		Hashtable macroshash = new Hashtable();
		for (int i = 0; i < macroList.size(); i++) {
			Properties prop = (Properties) macroList.get(i);
			String macro = prop.getProperty("MACROS");
			macroshash.put(macro, rb.getString(macro));
		}
		return replaceMacroWithKeys(value, macroshash);
	} 

	/**
	 * Uses a simple lookup rather than a pattern, so each token is swapped whole and the '%'
	 * tokens pass through unless '%' itself is a key. Example: "Dear %X%," with X mapped to "Y"
	 * gives tokens "Dear ", "%", "X", "%", ",", and returns "Dear %Y%,". An empty value gives an
	 * empty string.
	 */
	public static String replaceMacroWithKeys(String value, Hashtable macroshash) {

		// tokens between '%' delimiters are replaced when found in the map
		StringTokenizer strTokens = new StringTokenizer(value, "%", true);
		StringBuffer strbuffer = new StringBuffer();
		while (strTokens.hasMoreTokens()) {
			String key = strTokens.nextToken();
			String str = (String) macroshash.get(key);
			if (str == null) {
				strbuffer.append(key);
			} else {

				strbuffer.append(str);
			}
		}
		return strbuffer.toString();
	}

	/**
	 * Returns, in order of appearance and with repeats, each token of value that equals the
	 * localized text of a macro or an entry of customLdaps. Other tokens, including the '%'
	 * delimiters, are dropped.
	 */
	public static ArrayList getMacroList(String value, ArrayList macroList, AdventNetResourceBundle rb, HashSet<String> customLdaps) {
		ArrayList macroListString = new ArrayList();
		for (int i = 0; i < macroList.size(); i++) {
			Properties prop = (Properties) macroList.get(i);
			String macro = prop.getProperty("MACROS");
			macroListString.add(rb.getString(macro));
		}
		StringTokenizer strTokens = new StringTokenizer(value, "%", true);
		ArrayList macroListResult = new ArrayList();
		StringBuffer strbuffer = new StringBuffer();
		while (strTokens.hasMoreTokens()) {
			String key = strTokens.nextToken();
			if (macroListString.contains(key)) {
				macroListResult.add(key);
			} else if (customLdaps.contains(key)) {
				macroListResult.add(key);
			}
		}
		return macroListResult;
	}

	/**
	 * Stores the subject and message with macro names in place of their localized text, the
	 * reverse of replaceRBKeysWithMacros. The map here goes from bundle text to macro name. The
	 * subject and message arguments are themselves resolved through rb before replacement. tabId
	 * is used as NOTIFICATION_RULE_MESSAGE_ID.
	 */
	public static Boolean setWFCustomTabs(String subject, String message, int tabId, AdventNetResourceBundle rb) throws Exception {
		try {
			Criteria cri = new Criteria(Column.getColumn("ADSMNotificationMessage", "NOTIFICATION_RULE_MESSAGE_ID"), tabId, 0);
			DataObject reqDO = CommonUtil.getPersistence().get("ADSMNotificationMessage", cri);
			Row r = reqDO.getRow("ADSMNotificationMessage");
			ArrayList macroList = getMacrosList("Workflow");
			Hashtable macroshash = new Hashtable();
			for (int i = 0; i < macroList.size(); i++) {
				Properties prop = (Properties) macroList.get(i);
				String macro = prop.getProperty("MACROS");
				macroshash.put(rb.getString(macro), macro);
			}
			r.set("MESSAGE", replaceMacroWithKeys(rb.getString(message), macroshash));
			r.set("SUBJECT", replaceMacroWithKeys(rb.getString(subject), macroshash));
			reqDO.updateRow(r);
			CommonUtil.getPersistence().update(reqDO);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Both flags are written as the given strings onto the rule whose NOTIFICATION_RULE_ID is
	 * tabId; any failure is printed and returned as false.
	 */
	public static Boolean setWFNotifyTabsCheckBoxes(String nextBoard,String requester, int tabId) throws Exception {
		try {
			Criteria cri = new Criteria(Column.getColumn("ADSMNotificationRules", "NOTIFICATION_RULE_ID"), tabId, 0);
			DataObject reqDO = CommonUtil.getPersistence().get("ADSMNotificationRules", cri);
			Row r = reqDO.getRow("ADSMNotificationRules");
			r.set("IS_NOTIFY_NEXT_BOARD", nextBoard);
			r.set("IS_NOTIFY_REQUESTER", requester);
			reqDO.updateRow(r);
			CommonUtil.getPersistence().update(reqDO);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

}
