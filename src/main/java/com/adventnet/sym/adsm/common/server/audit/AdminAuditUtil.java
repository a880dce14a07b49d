/*
 * Records admin audit entries and reads them back for display. saveAuditDetails writes one
 * ADSMAdminAuditDetails row plus child rows in ADSMAdminAuditSingleInput and
 * ADSMAdminAuditMultiInput, linking them through generated ids, and saves them all in a single
 * persistence add. getRows queries the details table for a list page and turns each row into
 * localized JSON through fillResultObj, getCategoryName, getActionName and isPropsAvailable.
 * fillDetails regroups the stored inputs of a loaded DataObject by settings and variable, using
 * getMultiValues, and hands them to a handler class chosen by category. The persistence-backed
 * methods catch exceptions, print them and fall back to an empty or null result.
 */
package com.adventnet.sym.adsm.common.server.audit;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member is static and the class holds no fields, so calls share nothing but the database.
 */
public class AdminAuditUtil 
{
	
	
	/**
	 * Returns SETTINGS_ID to SETTINGS_NAME for the settings mapped to one category, joined through
	 * ADSMAdminAuditCategoryVsSettingsMapping; an unknown category or a failed query gives an
	 * empty map.
	 */
	public static HashMap getSettingsProps(Long categoryId)
	{
		HashMap settingsMap = new HashMap();
		  
		try
			{
				SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSMAdminAuditSettings"));
				selectQuery.addSelectColumn(Column.getColumn("ADSMAdminAuditSettings", "*"));
				selectQuery.addJoin(new Join("ADSMAdminAuditSettings", "ADSMAdminAuditCategoryVsSettingsMapping",
						new String[]{"SETTINGS_ID"}, new String[]{"SETTINGS_ID"}, 2));
				selectQuery.setCriteria(new Criteria(Column.getColumn("ADSMAdminAuditCategoryVsSettingsMapping" ,"CATEGORY_ID"), categoryId, 0));
				
				selectQuery.addSortColumn(new SortColumn(Column.getColumn("ADSMAdminAuditCategoryVsSettingsMapping" ,"PRIORITY"), true));
				
				DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
				if(!dataObject.isEmpty()){
				Iterator it = dataObject.getRows("ADSMAdminAuditSettings");
				while(it.hasNext())
				{
					Row row = (Row)it.next();
					settingsMap.put(row.get("SETTINGS_ID"),row.get("SETTINGS_NAME"));
				}
			}
			}catch(Exception e)
			{
				e.printStackTrace();
			}
		return settingsMap;
	}
	
	
	/**
	 * Looks up one settings row by id and returns the empty string when none exists or the lookup
	 * fails.
	 */
	public static String getSettingsName(Long settingsId)
	{
		String settingsName="";
		try{
		
			Criteria crit  = new Criteria(Column.getColumn("ADSMAdminAuditSettings", "SETTINGS_ID"),settingsId,0);
			DataObject dataObj = CommonUtil.getPersistence().get("ADSMAdminAuditSettings",crit);
			if(!dataObj.isEmpty()){
			Row row = dataObj.getFirstRow("ADSMAdminAuditSettings");
			settingsName = (String)row.get("SETTINGS_NAME");
			}
		}catch(Exception e )
		{
			e.printStackTrace();
		}
		return settingsName;
	}
	  // details is the hashmap of key : settings id & value : Arraylist of HashMap # each HashMap has properties
	
	
	public static void saveAuditDetails(String technicianName, Long categoryId, String objectName, Integer actionName,
			Long technicianLoginId, Long objectId,HashMap auditDetails)
	{
		// Holds 0 only until the generated AUDIT_ID is read back from the parent row below.
		Long auditId =0l;
		try
		{
			Row row = new Row("ADSMAdminAuditDetails");
			row.set("AUDIT_TIME", System.currentTimeMillis());
			row.set("TECHNICIAN_NAME", technicianName);
			row.set("CATEGORY_ID", categoryId);
			row.set("OBJECT_NAME", objectName);
			row.set("ACTION_NAME", actionName);
			row.set("TECHNICIAN_LOGIN_ID", technicianLoginId);
			row.set("OBJECT_ID", objectId);
			
			DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
			dataObj.addRow(row);
			// Assigns AUDIT_ID to the parent row before anything is stored, so the child rows
			// built below can reference it while everything is still saved together by the single
			// add at the end.
			DataAccess.fillGeneratedValues(dataObj);
			
			auditId = (Long)row.get("AUDIT_ID");
			
			// Each entry maps a settings id to a list of input maps, and each input map yields one
			// single-input row from its keys variable, value, isMultiple (false when absent) and
			// old_new.
			if(auditDetails != null && !auditDetails.isEmpty())
			{
				Iterator it = auditDetails.entrySet().iterator();
				while(it.hasNext())
				{
					Map.Entry entry = (Map.Entry)it.next();
					Long settingsId = (Long)entry.getKey();
					ArrayList settingsList = (ArrayList)entry.getValue();
					for(int i=0;i<settingsList.size();i++)
					{
						HashMap settings = (HashMap)settingsList.get(i);
						Row singleInputrow = new Row("ADSMAdminAuditSingleInput");
						singleInputrow.set("AUDIT_ID", auditId);
						singleInputrow.set("SETTINGS_ID", settingsId);
						if(settings.containsKey("variable"))
							singleInputrow.set("VARIABLE_NAME", settings.get("variable"));
						singleInputrow.set("VALUE", settings.get("value"));
						boolean isMultiple = settings.containsKey("isMultiple") ? ((Boolean)settings.get("isMultiple")).booleanValue() : false;
						singleInputrow.set("IS_MULTIPLE_VALUE", isMultiple);
						singleInputrow.set("IS_OLD_NEW",settings.get("old_new"));
						dataObj.addRow(singleInputrow);
						
						// A multi-valued input needs its own AUDIT_SINGLE_INPUT_ID before saving,
						// so it is generated here; each multiInput entry becomes one multi-input
						// row with the key as CLIENT_VALUE and the value as SERVER_VALUE. For
						// example, multiInput {a=1, b=2} gives one single-input row and two
						// multi-input rows.
						if(isMultiple)
						{
							DataAccess.generateValues(singleInputrow); // generating the AUDIT_SINGLE_INPUT_ID for row value
							Long singleInputId = (Long)singleInputrow.get("AUDIT_SINGLE_INPUT_ID");
							HashMap multiInputs = (HashMap)settings.get("multiInput");
							Iterator multiIt=multiInputs.entrySet().iterator();
							while(multiIt.hasNext())
							{
								Map.Entry multiEntry = (Map.Entry)multiIt.next();
								Row multiInputRow = new Row("ADSMAdminAuditMultiInput");
								multiInputRow.set("AUDIT_SINGLE_INPUT_ID", singleInputId);
								multiInputRow.set("CLIENT_VALUE", multiEntry.getKey());
								multiInputRow.set("SERVER_VALUE", multiEntry.getValue());
								dataObj.addRow(multiInputRow);
							}
						}
					}	
				}
			}
			// Parent, single-input and multi-input rows are all written in this one call; an
			// exception earlier in the method skips it, so nothing is saved.
			CommonUtil.getPersistence().add(dataObj);
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		
	}
	
       //Returns the rows for AuditLog
	public static JSONArray getRows(ArrayList attributeList, int startIndex, int range, boolean ascending, String sortColumn, Criteria criteria,Long loginId,AdventNetResourceBundle rb)
	{
		// attributeList holds Properties with TABLE_NAME, ATTRIB_COLUMN_NAME and ATTRIB_ID, and
		// each entry adds one select column.
		JSONArray resultList = new JSONArray();
		try
		{
			SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMAdminAuditDetails"));
			sq.setCriteria(criteria);

			ArrayList selectColumnList = new ArrayList();
			for (int i = 0; i < attributeList.size(); i++) {
				Properties attributeProperties = (Properties) attributeList.get(i);
				String table = attributeProperties.getProperty("TABLE_NAME");
				String columnName = attributeProperties.getProperty("ATTRIB_COLUMN_NAME");
				Column column = Column.getColumn(table, columnName);
				// A sort is added only when sortColumn equals one of the attribute column names;
				// otherwise the query is unsorted.
				if (sortColumn != null && sortColumn.equals(columnName)) {
					sq.addSortColumn(new SortColumn(Column.getColumn(table, sortColumn), ascending));
				}
				selectColumnList.add(column);
			}
			sq.addSelectColumns(selectColumnList);
			// AUDIT_ID is always selected, so each result carries it even when no attribute names
			// it.
			sq.addSelectColumn(Column.getColumn("ADSMAdminAuditDetails", "AUDIT_ID"));	
         
			// A startIndex of -1 turns paging off; otherwise range rows are fetched starting at
			// startIndex.
			if (startIndex != -1) {
				sq.setRange(new Range(startIndex, range));
			}
			DataObject dataObj = CommonUtil.getPersistence().get(sq);
			ArrayList columnList  = null;
			// Category id to name cache, shared by all rows of this call so each category is
			// looked up only once.
			Hashtable categoryIdVsName = new Hashtable();
			if (!dataObj.isEmpty()) {
				Iterator ite = dataObj.getRows("ADSMAdminAuditDetails");
				while(ite.hasNext())
				{
					Row row = (Row)ite.next();
					JSONObject resultObj = new JSONObject();
					fillResultObj(row,resultObj,attributeList,categoryIdVsName,loginId,rb);
					resultObj.put("AUDIT_ID", row.get("AUDIT_ID"));
					// Needs fillResultObj to have stored an ACTION_NAME object and a categoryId,
					// so the attribute list must include both columns; if either is missing, the
					// exception ends the loop and the rows built so far are returned.
					JSONObject actionObj = resultObj.getJSONObject("ACTION_NAME");
					if(isPropsAvailable((Long)resultObj.get("categoryId"), (String)resultObj.getJSONObject("ACTION_NAME").get("VALUE"),rb)){
						// The added ACTION_NAME key inside the action object flags rows whose
						// action is judged by isPropsAvailable to have stored old and new values.
						actionObj.put("ACTION_NAME", "showAuditDetails");
					}
					resultList.put(resultObj);
				}
			}
			
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return resultList;
	}


	/**
	 * Here the audit report link would  be shown only for the actions which are having 
	 * NewValue OldValue saved in DB.
	 */
	public static boolean isPropsAvailable(Long categoryId, String actionName, AdventNetResourceBundle rb){
		// actionName is compared with labels from rb, so callers must pass the translated text, as
		// getRows does. The help desk roles and template categories always give false; a deleted
		// action gives true only in the automation category, and in the advanced schedule category
		// only a shared action gives true.
		if (categoryId.equals(AdminAuditConstants.HELP_DESK_ROLES_CATEGORY_ID)
				|| AdminAuditConstants.TEMPLATE_CATEGORY_IDS.contains(categoryId)
				|| actionName.equalsIgnoreCase(rb.getString("admp.deleg.hdt_deleg.hdd_reports.enabled"))
				|| actionName.equalsIgnoreCase(rb.getString("admp.deleg.hdt_deleg.hdd_reports.disabled"))
				|| actionName.equalsIgnoreCase(rb.getString("admp.deleg.hdt_deleg.hdd_reports.unlocked"))
				|| actionName.equalsIgnoreCase(rb.getString("admp.login.statmsg_user_disabled_in_admp_enable_it")) 
				|| actionName.equalsIgnoreCase(rb.getString("admp.deleg.hdt_deleg.hdd_reports.password_modified"))) {
			return false;
		} else if(actionName.equalsIgnoreCase(rb.getString("admp.deleg.hdt_deleg.hdd_reports.deleted")) && !categoryId.equals(AdminAuditConstants.AUTOMATION_CATEGORY_ID)) {
			return false;
		}
		else if (AdminAuditConstants.ADVANCED_SCHEDULE_CATEGORY_ID.equals(categoryId) && !actionName.equalsIgnoreCase(rb.getString("admp.deleg.hdt_deleg.hdd_reports.shared"))) {
			return false;
		}
		return true;
	}

	/**
	 * Adds one entry to resultObj per attribute whose column is non-null in row; each attribute
	 * has its own try, so a failing one is skipped without losing the rest.
	 */
	private static void fillResultObj(Row row, JSONObject resultObj,
			ArrayList attributeList, Hashtable categoryIdVsName,Long loginId,AdventNetResourceBundle rb) {
		for (int i = 0; attributeList != null && i < attributeList.size(); i++) {
			try {
				Properties attributeProperties = (Properties) attributeList
						.get(i);
				String columnName = attributeProperties
						.getProperty("ATTRIB_COLUMN_NAME");
				Integer attributeId = (Integer)attributeProperties.get("ATTRIB_ID");
				Object obj = null;
				if (row.get(columnName) != null) {
					obj = row.get(columnName);
					// For attribute 19002 the raw id is also kept as categoryId, and the shown
					// value becomes the category name, fetched once per id through
					// categoryIdVsName and then passed to rb.getString.
					if(attributeId.intValue()==19002) 
					{
						resultObj.put("categoryId",(Long)obj);

						if(categoryIdVsName.get((Long)obj) == null){
							categoryIdVsName.put((Long)obj, getCategoryName((Long) obj));
						}
						obj = categoryIdVsName.get((Long)obj);
					}			
					else if(attributeId.intValue()== 19004)
					{
						// For attribute 19004 the stored number is formatted by DateTimeUtil for
						// the given login before the resource lookup below.
						obj = DateTimeUtil.formatDate(Long.valueOf(obj.toString()),loginId);
					}
					else if(attributeId.intValue()== 19005)
					{
        					// For attribute 19005 the action id becomes a nested object whose
        					// VALUE is the localized label; continue skips the generic put so this
        					// object is not overwritten.
        					JSONObject value = new JSONObject();
						value.put("VALUE",rb.getString(getActionName(Integer.parseInt(obj.toString()))));
						resultObj.put(columnName, value);
						continue;
					}
					// Every other value, and the category and date results from above, is stored
					// as rb.getString of its string form.
					resultObj.put(columnName,rb.getString(obj.toString())); 
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	//Returns the category Name from categoryId
	public static String getCategoryName(Long categoryId){
		// Stays the empty string when the category does not exist or the lookup fails.
		String categoryName="";
		try{
		
			Criteria crit  = new Criteria(Column.getColumn("ADSMAdminAuditCategory", "CATEGORY_ID"),categoryId,0);
			DataObject dataObj = CommonUtil.getPersistence().get("ADSMAdminAuditCategory",crit);
			if(!dataObj.isEmpty()){
			Row row = dataObj.getFirstRow("ADSMAdminAuditCategory");
			categoryName = (String)row.get("CATEGORY_NAME");
			}
		}catch(Exception e )
		{
			e.printStackTrace();
		}
		return categoryName;
	}

	/*
     	method to get the audit catID corresponding to a template category
	 */ 
	public static Long getCategoryIdFromTemplateCatId(Long templateCategoryId)
	{
		return AdminAuditConstants.TEMPLATE_CATID_VS_AUDIT_CATID.get(templateCategoryId);
	}

	/**
	 * Maps an action id to its resource key; ACTION_CREATED and ACTION_COPIED share the created
	 * key, and any other id gives the empty string.
	 */
	public static String getActionName(Integer actionId){
		String actionName = "";
		if(actionId.equals(AdminAuditConstants.ACTION_CREATED) || actionId.equals(AdminAuditConstants.ACTION_COPIED)){
			actionName = "admp.deleg.hdt_deleg.hdd_reports.created";
		} else if(actionId.equals(AdminAuditConstants.ACTION_MODIFIED)){
			actionName = "admp.deleg.hdt_deleg.hdd_reports.modified";
		} else if(actionId.equals(AdminAuditConstants.ACTION_DELETED)){
			actionName = "admp.deleg.hdt_deleg.hdd_reports.deleted";
		} else if(actionId.equals(AdminAuditConstants.ACTION_ENABLED)){
			actionName = "admp.deleg.hdt_deleg.hdd_reports.enabled";
		} else if(actionId.equals(AdminAuditConstants.ACTION_DISABLED)){
			actionName = "admp.deleg.hdt_deleg.hdd_reports.disabled";
		} else if(actionId.equals(AdminAuditConstants.ACTION_UNLOCKED)){
			actionName = "admp.deleg.hdt_deleg.hdd_reports.unlocked";
		} else if(actionId.equals(AdminAuditConstants.ACTION_SHARED)){
			actionName = "admp.deleg.hdt_deleg.hdd_reports.shared";
		} else if(actionId.equals(AdminAuditConstants.ACTION_DEFAULT_SET)){
			actionName = "admp.deleg.hdt_deleg.hdd_reports.default_set" ;
		} else if(actionId.equals(AdminAuditConstants.ACTION_DEFAULT_REMOVED)){
			actionName = "admp.deleg.hdt_deleg.hdd_reports.default_removed" ;
		} else if(actionId.equals(AdminAuditConstants.ACTION_PASSWORD_MODIFIED)){
			actionName = "admp.deleg.hdt_deleg.hdd_reports.password_modified" ;
		}
		return actionName;
	}

	/*
	 * Maps a column name to its display resource key.
	 */
	private static String getDisplayName(String columnName) {
		// Only DOMAIN_NAME and VALUE have keys, so any other column name returns null.
		Hashtable columnNameVsDisplayName = new Hashtable();
		columnNameVsDisplayName.put("DOMAIN_NAME","admp.deleg.hdt_deleg.hdd_reports.domain_name");
		columnNameVsDisplayName.put("VALUE", "admp.deleg.hdt_deleg.hdd_reports.values");
		return (String)columnNameVsDisplayName.get(columnName);
	}

	/*
	 Collects the client value vs server value pairs stored in
	  "ADSMAdminAuditMultiInput" for the given single input
	 */
	public static HashMap getMultiValues(DataObject dataObject, Long singleInputId)
	{
		HashMap multiValueMap = new HashMap();
		try{	
			// Filters the rows already loaded in dataObject instead of querying the database; when
			// two rows share a CLIENT_VALUE the later one wins, and an error returns whatever was
			// collected so far.
			Iterator multiValueIt = dataObject.getRows("ADSMAdminAuditMultiInput",new Criteria(Column.getColumn("ADSMAdminAuditMultiInput", "AUDIT_SINGLE_INPUT_ID"), singleInputId, 0));
			while(multiValueIt.hasNext())
			{
				Row multiValueRow = (Row)multiValueIt.next();
				multiValueMap.put(multiValueRow.get("CLIENT_VALUE"), multiValueRow.get("SERVER_VALUE"));
			}
		}catch(Exception stripException){
			stripException.printStackTrace();
		}

		return multiValueMap;
	}

	//Groups the audit inputs from the data object and passes them to the respective
	//Admin audit handler
	public static JSONArray fillDetails(Long auditId, DataObject dataObject, Long categoryId,boolean fillAccountTypeDetails,boolean isTranslate,boolean isNoHtml,AdventNetResourceBundle rb)
	{
		// Result of handler.getSettingsData; it stays null if any step throws.
		JSONArray data = null;
		try
		{			
			// LinkedHashMap keeps settings ids in the order their first single-input row is read;
			// its shape is settingsId to (variableName to {oldVal or newVal, IS_MULTIPLE}).
			LinkedHashMap settingsInputData = new LinkedHashMap();
			Criteria criteria = null;
			// With a null auditId no filter criteria is built for the row lookup.
			if(auditId!=null)
			{
				criteria = new Criteria(Column.getColumn("ADSMAdminAuditDetails", "AUDIT_ID"),auditId,0);
			}
			Iterator singleTableIt = dataObject.getRows("ADSMAdminAuditSingleInput",criteria);
			while(singleTableIt.hasNext())
			{
				Row singleInputRow = (Row)singleTableIt.next();
				Boolean isMultiple = (Boolean)singleInputRow.get("IS_MULTIPLE_VALUE");
				Long settingsId = (Long)singleInputRow.get("SETTINGS_ID");
				String variableName = (String)singleInputRow.get("VARIABLE_NAME");
				Boolean isNew = (Boolean)singleInputRow.get("IS_OLD_NEW");
				String value = (String)singleInputRow.get("VALUE");
				Long singleInputId = (Long) singleInputRow.get("AUDIT_SINGLE_INPUT_ID");
				HashMap inputData;
				HashMap oldNewData;
				// Reusing the existing maps merges the old and new rows of one variable: an old
				// row with value a and a new row with value b give {oldVal=a, newVal=b,
				// IS_MULTIPLE=false}.
				if(settingsInputData.get(settingsId)!= null)
				{
					inputData = (HashMap)settingsInputData.get(settingsId);
					oldNewData = (inputData.get(variableName)!= null) ? (HashMap)inputData.get(variableName) : new HashMap();
				}
				else
				{
					inputData = new HashMap();
					oldNewData  = new HashMap();
				}
				String oldNewText = isNew ? "newVal" : "oldVal";
				if(!isMultiple)
				{
					oldNewData.put(oldNewText, value);;
				}
				else
				{
					// Multi-valued inputs store the client-to-server map from getMultiValues in
					// place of the VALUE column.
					HashMap multiValueMap = getMultiValues(dataObject,singleInputId);
					oldNewData.put(oldNewText,multiValueMap);
				}
				oldNewData.put("IS_MULTIPLE",isMultiple);
				inputData.put(variableName,oldNewData);
				settingsInputData.put(settingsId, inputData);
			}
			// The category picks the handler class; a category outside these branches leaves it
			// null, so Class.forName throws and the method returns null.
			String handlerClass = null;
			if(categoryId.equals(AdminAuditConstants.HELP_DESK_TECHNICIAN_CATEGORY_ID) || categoryId.equals(AdminAuditConstants.HELP_DESK_TECHNICIAN_GROUP_CATEGORY_ID)){
				handlerClass = "com.adventnet.sym.adsm.common.server.delegation.DelegationAdminAuditHandler";
			}else if(categoryId.equals(AdminAuditConstants.AUTOMATION_CATEGORY_ID)){
				handlerClass = "com.adventnet.sym.adsm.common.server.automation.AutomationAdminAuditHandler";	
			}
			else if(categoryId.equals(AdminAuditConstants.SCHEDULE_CATEGORY_ID) || categoryId.equals(AdminAuditConstants.ADVANCED_SCHEDULE_CATEGORY_ID)){
				handlerClass = "com.adventnet.sym.adsm.common.server.reports.SchedulerAdminAuditHandler";
			}
			else if(categoryId.equals(AdminAuditConstants.CUSTOM_REPORT_CATEGORY_ID)){
				handlerClass = "com.adventnet.sym.adsm.common.server.reports.customreport.CustomReportAdminAuditHandler";
			}
			else if(categoryId.equals(AdminAuditConstants.ORCHESTRATION_PROFILE_CATEGORY_ID) || categoryId.equals(AdminAuditConstants.ORCHESTRATION_TEMPLATE_CATEGORY_ID) || categoryId.equals(AdminAuditConstants.WEBHOOK_TEMPLATE_CATEGORY_ID) )
			{
				handlerClass = "com.adventnet.sym.adsm.common.server.automation.orchestration.OrchestrationAdminAuditHandler";
			}
			
			// The handler is loaded by name, must implement AdminAuditHandler, and a fresh
			// instance is made on each call.
			AdminAuditHandler handler = (AdminAuditHandler)Class.forName(handlerClass).newInstance();
			data = handler.getSettingsData(settingsInputData,rb,isNoHtml);
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return data;
	}	
}
