package com.adventnet.sym.adsm.common.server.layout;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FcLayoutViewHandler implements FcLayoutConstants ,FcLayoutRhsConstants{

	/**
	 * Builds one JSON entry per mandatory field of the template category, with keys fieldId,
	 * fieldName and subTabId. A database or JSON error is logged, and whatever entries were built
	 * up to that point are returned, so the result can be empty or partial.
	 */
	public static JSONArray getMandatoryFieldsJSONObject( Long templateCategoryId,AdventNetResourceBundle rb ) {
		JSONArray fieldArray = new JSONArray();
		try {
			Criteria criteria = new  Criteria(Column.getColumn("FcTemplateCategoryToFields", "TEMPLATE_CATEGORY_ID"), templateCategoryId, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("FcTemplateCategoryToFields", "IS_MANDATORY"),true,QueryConstants.EQUAL));
			DataObject dataObj = CommonUtil.getPersistence().get("FcTemplateCategoryToFields", criteria);
			Iterator it = dataObj.getRows("FcTemplateCategoryToFields");
			
			while(it.hasNext()) {
				Row r = (Row)it.next();
				Properties p = new Properties();
				JSONObject fieldObj = new JSONObject();
				fieldObj.put("fieldId",r.get("FIELD_ID"));
				// A missing FIELD_NAME becomes "" rather than being passed to the bundle.
				// Otherwise the stored name is used as a resource key, so the value must exist in
				// rb.
				fieldObj.put("fieldName",r.get("FIELD_NAME") == null ? "" : rb.getString((String)r.get("FIELD_NAME")));
				fieldObj.put("subTabId",r.get("LHS_SUB_TAB_ID"));
				fieldArray.put(fieldObj);
			}
			
			
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (DataAccessException e) {
			e.printStackTrace();
		}
		return fieldArray;
	}
	
	/**
	 * Returns the FIELD_IDs of the category's mandatory fields, applying the same filter as
	 * getMandatoryFieldsJSONObject. Any exception is logged and yields the list collected so far,
	 * possibly empty.
	 */
	public static ArrayList<Long> getMandatoryFieldsList(Long templateCategoryId){
		ArrayList<Long> fieldArray = new ArrayList<Long>();
		try{
			Criteria criteria = new  Criteria(Column.getColumn("FcTemplateCategoryToFields", "TEMPLATE_CATEGORY_ID"), templateCategoryId, QueryConstants.EQUAL );
			criteria = criteria.and(new Criteria(Column.getColumn("FcTemplateCategoryToFields", "IS_MANDATORY"),true,QueryConstants.EQUAL));
			DataObject dataObj = CommonUtil.getPersistence().get("FcTemplateCategoryToFields", criteria);
			Iterator it = dataObj.getRows("FcTemplateCategoryToFields");
			while(it.hasNext()) {
				Row r = (Row)it.next();
				Properties p = new Properties();
				fieldArray.add((Long)r.get("FIELD_ID"));
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return fieldArray;
	}
	
	// Returns "true" when the format is unused, otherwise a message listing where it is used ("" on error).
	public static String isFormatDeletable(Long formatId, ResourceBundle rb){
		StringBuffer returnValue = new StringBuffer(rb.getString("admp.admin.custom_settgs.naming_formt.using_in"));
		HashSet<String> categories = new HashSet<String>();
		boolean isUsed = false;
		ArrayList<String> namingFormatValueTables = new ArrayList<String>();
		Iterator it;
		HashMap<String, String> formatUsedIn = new HashMap<String, String>();
		try{
			// The shared component id list is cloned before toArray, so the static list itself is
			// never read while the query is built.
			ArrayList namingFormatComponentIdList = (ArrayList) FcLayoutUtil.namingFormatComponentIdList.clone();
			// Only components whose ids are in that list are checked, and each one contributes the
			// name of the table that holds its layout values.
			Criteria criteria = new Criteria(Column.getColumn("FcComponents", "COMPONENT_ID"),namingFormatComponentIdList.toArray(),QueryConstants.IN);
			DataObject componentDo = CommonUtil.getPersistence().get("FcComponents", criteria);
			if(!componentDo.isEmpty()) {
				it = componentDo.getRows("FcComponents");
				while(it.hasNext()) {
					Row row = (Row) it.next();
					namingFormatValueTables.add((String) row.get("LAYOUTDATA_TABLE_NAME"));
				}
			}
			Criteria crit = null;
			DataObject dataObj = null;
			// Runs one query per value table. If no component matched, the loop never runs and
			// only workflow usage can mark the format as used.
			for (String layoutValueTableName : namingFormatValueTables) {
				SelectQuery query = new SelectQueryImpl(Table.getTable("FcLayout"));
				query.addSelectColumn(Column.getColumn("FcLayout", "TEMPLATE_CATEGORY_ID"));
				query.addSelectColumn(Column.getColumn("FcLayout", "LAYOUT_NAME"));
				query.addSelectColumn(Column.getColumn("FcLayout", "LAYOUT_ID"));
				// The inner joins walk layout → tab → sub-tab group → sub-tab → field group →
				// field → value row. A layout is reported only when this whole chain exists down
				// to a value row carrying this FORMAT_ID.
				query.addJoin(new Join("FcLayout", "FcLayoutTab", new String[]{"LAYOUT_ID"}, new String[]{"LAYOUT_ID"}, Join.INNER_JOIN));
		        query.addJoin(new Join("FcLayoutTab", "FcLayoutSubTabGroup", new String[]{"TAB_ID"}, new String[]{"TAB_ID"}, Join.INNER_JOIN));
		        query.addJoin(new Join("FcLayoutSubTabGroup", "FcLayoutSubTab", new String[]{"SUB_TAB_GROUP_ID"}, new String[]{"SUB_TAB_GROUP_ID"}, Join.INNER_JOIN));
		        query.addJoin(new Join("FcLayoutSubTab", "FcLayoutFieldGroups", new String[]{"SUB_TAB_ID"}, new String[]{"SUB_TAB_ID"}, Join.INNER_JOIN));
		        query.addJoin(new Join("FcLayoutFieldGroups", "FcLayoutFields", new String[]{"FIELD_GROUP_ID"}, new String[]{"FIELD_GROUP_ID"}, Join.INNER_JOIN));
		        // Joined in so each matching layout row has its template category row in the same
		        // DataObject.
		        query.addJoin(new Join("FcLayout", "FcTemplateCategory", new String[]{"TEMPLATE_CATEGORY_ID"}, new String[]{"TEMPLATE_CATEGORY_ID"}, Join.INNER_JOIN));
		        query.addSelectColumn(Column.getColumn("FcTemplateCategory", "TEMPLATE_CATEGORY_NAME"));
		        query.addSelectColumn(Column.getColumn("FcTemplateCategory", "TEMPLATE_CATEGORY_ID"));
		        query.addJoin(new Join("FcLayoutFields", layoutValueTableName, new String[]{"LAYOUT_FIELD_ID"}, new String[]{"LAYOUT_FIELD_ID"}, Join.INNER_JOIN));
		        query.addSelectColumn(Column.getColumn(layoutValueTableName, "FORMAT_ID"));
		        crit = new Criteria(Column.getColumn(layoutValueTableName, "FORMAT_ID"), formatId, QueryConstants.EQUAL);
		        query.setCriteria(crit);
		        dataObj=CommonUtil.getPersistence().get(query);
		        if(!(dataObj.isEmpty())){
		        	isUsed = true;
		        	Iterator it1 = dataObj.getRows("FcLayout");
		        	while (it1.hasNext()) {
		        		Row r1 = (Row) it1.next();
		        		Long categoryId = (Long)r1.get("TEMPLATE_CATEGORY_ID");
		        		// Because of the inner join on TEMPLATE_CATEGORY_ID, a category row for
		        		// categoryId is present, and next() is called without a hasNext check.
		        		Iterator it2 = dataObj.getRows("FcTemplateCategory", new Criteria(Column.getColumn("FcTemplateCategory", "TEMPLATE_CATEGORY_ID"), categoryId, QueryConstants.EQUAL));
		        		Row r2 = (Row) it2.next();
		        		categories.add(rb.getString((String) r2.get("TEMPLATE_CATEGORY_NAME")));
		        		// The map is keyed by the localized category name, so each category keeps
		        		// one layout name: the last one put for it. For example, layouts A then B
		        		// under category C leave C → B.
		        		formatUsedIn.put(rb.getString((String) r2.get("TEMPLATE_CATEGORY_NAME")), rb.getString((String) r1.get("LAYOUT_NAME")));
		        		
		        	}
		        }
			}
			Set<Map.Entry<String, String>> usedEntrySet = formatUsedIn.entrySet();
			
	        // Produces one bracketed group per category, of the form "[<category> <templates
	        // text>: <layouts>]". HashSet iteration gives no fixed order among the groups.
	        for(String category : categories){
	        	returnValue.append("["); 
	       		returnValue.append(rb.getString(category));
	       		returnValue.append(" ");
	       		returnValue.append(rb.getString("admp.mgmt.fc_layout_common.text_templates"));
	       		returnValue.append(": ");
	       		
	        	// j marks that the first layout has been written, so ", " is added only between
	        	// names.
	        	int j=0;
	        	for(Map.Entry<String, String> usedIn : usedEntrySet ){
	        		if((usedIn.getKey()).equals(category)){
	        			if(j==0){
	        				// Layout names are HTML-escaped before they are appended; the category
	        				// text is not.
	        				returnValue.append(EscapeUtil.htmlEscape(rb.getString(usedIn.getValue())));
	        				j++;
	        			}
	        			else{
			        		returnValue.append(", ");	        		
	        				returnValue.append(EscapeUtil.htmlEscape(rb.getString(usedIn.getValue())));
	        			}
	        		}
	        	}	
	        	returnValue.append("]");	       		
	        }
	       	// Workflow usage counts even when no layout uses the format. The ids are listed as
	       	// "[<workflow> - <request id> :1,2,3]", with id 0 written first and every later one
	       	// preceded by a comma.
	       	ArrayList requestIds = CommonUtil.checkWorkflowNamingFormat(formatId);
	       	if(requestIds !=null && !requestIds.isEmpty()){
	       		isUsed=true; 
	       		returnValue.append("[");
	       		returnValue.append(rb.getString("admp.tab.workflow"));
	       		returnValue.append(" - ");
	       		returnValue.append(rb.getString("admp.workflow.attrib_disp_name.requestid"));
	       		returnValue.append(" :");
	       		returnValue.append(requestIds.get(0));
	       		for(int i=1; i<requestIds.size(); i++){
	       			returnValue.append(",");
	       			returnValue.append(requestIds.get(i));
	       		}
	       		returnValue.append("]"); 
	       	}	
        }catch(Exception e){
			e.printStackTrace();
			return "";
		}
		// When unused, the literal "true" is returned and the prefix already placed in returnValue
		// is dropped.
		if(!isUsed){
			return "true";
		}
		return returnValue.toString();
	}
	
	/**
	 * Gives the same usage information as isFormatDeletable, but as a JSON array of {name, value}
	 * objects, one per category, plus one for workflow and one for automation when those have
	 * entries. An empty array means no usage was found, or an exception was logged before any
	 * entry was added.
	 */
	public static JSONArray getFormatUsedInDetails(Long formatId, ResourceBundle rb){
		JSONArray statusList=new JSONArray();
		HashSet<String> categories = new HashSet<String>();
		boolean isUsed = false;
		ArrayList<String> namingFormatValueTables = new ArrayList<String>();
		Iterator it;
		HashMap<String, String> formatUsedIn = new HashMap<String, String>();
		try{
			ArrayList namingFormatComponentIdList = (ArrayList) FcLayoutUtil.namingFormatComponentIdList.clone();
			Criteria criteria = new Criteria(Column.getColumn("FcComponents", "COMPONENT_ID"),namingFormatComponentIdList.toArray(),QueryConstants.IN);
			DataObject componentDo = CommonUtil.getPersistence().get("FcComponents", criteria);
			if(!componentDo.isEmpty()) {
				it = componentDo.getRows("FcComponents");
				while(it.hasNext()) {
					Row row = (Row) it.next();
					namingFormatValueTables.add((String) row.get("LAYOUTDATA_TABLE_NAME"));
				}
			}
			Criteria crit = null;
			DataObject dataObj = null;
			for (String layoutValueTableName : namingFormatValueTables) {
				SelectQuery query = new SelectQueryImpl(Table.getTable("FcLayout"));
				query.addSelectColumn(Column.getColumn("FcLayout", "TEMPLATE_CATEGORY_ID"));
				query.addSelectColumn(Column.getColumn("FcLayout", "LAYOUT_NAME"));
				query.addSelectColumn(Column.getColumn("FcLayout", "LAYOUT_ID"));
		        query.addJoin(new Join("FcLayout", "FcLayoutTab", new String[]{"LAYOUT_ID"}, new String[]{"LAYOUT_ID"}, Join.INNER_JOIN));
		        query.addJoin(new Join("FcLayoutTab", "FcLayoutSubTabGroup", new String[]{"TAB_ID"}, new String[]{"TAB_ID"}, Join.INNER_JOIN));
		        query.addJoin(new Join("FcLayoutSubTabGroup", "FcLayoutSubTab", new String[]{"SUB_TAB_GROUP_ID"}, new String[]{"SUB_TAB_GROUP_ID"}, Join.INNER_JOIN));
		        query.addJoin(new Join("FcLayoutSubTab", "FcLayoutFieldGroups", new String[]{"SUB_TAB_ID"}, new String[]{"SUB_TAB_ID"}, Join.INNER_JOIN));
		        query.addJoin(new Join("FcLayoutFieldGroups", "FcLayoutFields", new String[]{"FIELD_GROUP_ID"}, new String[]{"FIELD_GROUP_ID"}, Join.INNER_JOIN));
		        query.addJoin(new Join("FcLayout", "FcTemplateCategory", new String[]{"TEMPLATE_CATEGORY_ID"}, new String[]{"TEMPLATE_CATEGORY_ID"}, Join.INNER_JOIN));
		        query.addSelectColumn(Column.getColumn("FcTemplateCategory", "TEMPLATE_CATEGORY_NAME"));
		        query.addSelectColumn(Column.getColumn("FcTemplateCategory", "TEMPLATE_CATEGORY_ID"));
		        // Each query joins the value table named by the component row and filters on its
		        // FORMAT_ID column, so every such table must have LAYOUT_FIELD_ID and FORMAT_ID
		        // columns.
		        query.addJoin(new Join("FcLayoutFields", layoutValueTableName, new String[]{"LAYOUT_FIELD_ID"}, new String[]{"LAYOUT_FIELD_ID"}, Join.INNER_JOIN));
		        query.addSelectColumn(Column.getColumn(layoutValueTableName, "FORMAT_ID"));
		        crit = new Criteria(Column.getColumn(layoutValueTableName, "FORMAT_ID"), formatId, QueryConstants.EQUAL);
		        query.setCriteria(crit);
		        dataObj=CommonUtil.getPersistence().get(query);
		        if(!(dataObj.isEmpty())){
		        	isUsed = true;
		        	Iterator it1 = dataObj.getRows("FcLayout");
		        	while (it1.hasNext()) {
		        		Row r1 = (Row) it1.next();
		        		Long categoryId = (Long)r1.get("TEMPLATE_CATEGORY_ID");
		        		Iterator it2 = dataObj.getRows("FcTemplateCategory", new Criteria(Column.getColumn("FcTemplateCategory", "TEMPLATE_CATEGORY_ID"), categoryId, QueryConstants.EQUAL));
		        		Row r2 = (Row) it2.next();
		        		categories.add(rb.getString((String) r2.get("TEMPLATE_CATEGORY_NAME")));
		        		// The same last-one-wins rule applies per category as in
		        		// isFormatDeletable.
		        		formatUsedIn.put(rb.getString((String) r2.get("TEMPLATE_CATEGORY_NAME")), rb.getString((String) r1.get("LAYOUT_NAME")));
		        		}
		        }
			}
			Set<Map.Entry<String, String>> usedEntrySet = formatUsedIn.entrySet();
	        for(String category : categories){
	       		JSONObject status=new JSONObject();
	       		StringBuffer moduleName=new StringBuffer();
	       		moduleName.append(rb.getString(category));
	       		moduleName.append(" ");
	       		moduleName.append(rb.getString("admp.mgmt.fc_layout_common.text_templates"));
	       		status.put("name", moduleName.toString());
	        	int j=0;
	        	// Layout names are HTML-escaped and joined by ", ", while the workflow and
	        	// automation lists below are joined by "," without escaping.
	        	StringBuffer returnValue=new StringBuffer();
	        	for(Map.Entry<String, String> usedIn : usedEntrySet ){
	        		if((usedIn.getKey()).equals(category)){
	        			if(j==0){
	        				returnValue.append(EscapeUtil.htmlEscape(rb.getString(usedIn.getValue())));
	        				j++;
	        			}
	        			else{
			        		returnValue.append(", ");	        		
	        				returnValue.append(EscapeUtil.htmlEscape(rb.getString(usedIn.getValue())));
	        			}
	        		}
	        	}
	        	status.put("value", returnValue.toString());
				statusList.put(status);
	        }
	        ArrayList requestIds = CommonUtil.checkWorkflowNamingFormat(formatId);
	       	if(requestIds !=null && !requestIds.isEmpty()){
	       		JSONObject status=new JSONObject();
	       		StringBuffer moduleName=new StringBuffer();
	       		moduleName.append(rb.getString("admp.tab.workflow"));
	       		moduleName.append(" - ");
	       		moduleName.append(rb.getString("admp.workflow.attrib_disp_name.requestid"));
	       		status.put("name", moduleName.toString());
	       		StringBuffer returnValue=new StringBuffer();
	       		returnValue.append(requestIds.get(0));
	       		for(int i=1; i<requestIds.size(); i++){
	       			returnValue.append(",");
	       			returnValue.append(requestIds.get(i));
	       		}
	       		status.put("value", returnValue.toString());
				statusList.put(status);
	       	}
	       	// Automation names that use the format are added as their own entry after the workflow
	       	// entry.
	       	ArrayList<String> autoNames = CommonUtil.checkAutomationNamingFormat(formatId);
	       	if(autoNames !=null && !autoNames.isEmpty()){
	       		JSONObject status=new JSONObject();
	       		StringBuffer moduleName=new StringBuffer();
	       		moduleName.append(rb.getString("admp.auto.automation.text.automation"));
	       		moduleName.append(" - ");
	       		moduleName.append(rb.getString("admp.auto.automation.text.automation_name"));
	       		status.put("name", moduleName.toString());
	       		StringBuffer returnValue=new StringBuffer();
	       		returnValue.append(autoNames.get(0));
	       		for(int i=1; i<autoNames.size(); i++){
	       			returnValue.append(",");
	       			returnValue.append(autoNames.get(i));
	       		}
	       		status.put("value", returnValue.toString());
				statusList.put(status);
	       	}
        }catch(Exception e){
			e.printStackTrace();
		} 
		return statusList;
	}
	
	/**
	 * Returns {fieldGroupId, fieldGroupName} for the first matching row, or an empty object when
	 * the id is not found or an error occurs.
	 */
	public static JSONObject getFieldGroupDetails(Long fieldGroupId){
		Criteria cri = null;
		JSONObject fieldGroupJsonObj=new JSONObject();	
		try {
			cri=new Criteria(Column.getColumn("FcFieldGroups", "FIELD_GROUP_ID"), fieldGroupId , QueryConstants.EQUAL);
			DataObject dataObj = CommonUtil.getPersistence().get("FcFieldGroups",cri);
			if(!dataObj.isEmpty()){
					Iterator it=dataObj.getRows("FcFieldGroups");
					Row r = (Row)it.next();
					fieldGroupJsonObj.put("fieldGroupId", (Long) r.get("FIELD_GROUP_ID"));
					fieldGroupJsonObj.put("fieldGroupName", (String) r.get("FIELD_GROUP_NAME"));
				}
		} catch (DataAccessException e1) {
			e1.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
		return fieldGroupJsonObj;
	}
	
	/**
	 * Reads through the cached persistence, unlike the other lookups here, and returns the JSON as
	 * a string, "{}" when the field is not found or an error occurs.
	 */
	public static String getFieldDetails(Long fieldId){
		Criteria cri = null;
		JSONObject fieldJsonObj=new JSONObject();
			try {
				cri=new Criteria(Column.getColumn("FcFields", "FIELD_ID"), fieldId , QueryConstants.EQUAL);
				DataObject dataObj = CommonUtil.getCachedPersistence().get("FcFields",cri);
				if(!dataObj.isEmpty()){
						Iterator it=dataObj.getRows("FcFields");
						Row r = (Row)it.next();
						fieldJsonObj.put("fieldId", (Long) r.get("FIELD_ID"));
						fieldJsonObj.put("fieldName", (String) r.get("FIELD_NAME"));
						fieldJsonObj.put("defaultComponentId", (Long) r.get("DEFAULT_COMPONENT_ID"));
						fieldJsonObj.put("attribDisplayText", (String) r.get("ATTRIB_DISPLAY_TEXT"));
						fieldJsonObj.put("isDomainSpecificField", (Boolean) r.get("IS_DOMAIN_SPECIFIC_FIELD"));
						fieldJsonObj.put("isCustomField", (Boolean) r.get("IS_CUSTOM_FIELD"));
						// A null data-provider class or null validation ids become "", so those
						// keys are always present whenever a row was found.
						fieldJsonObj.put("domainSpecificDataProviderClassName", (r.get("DOMAIN_SPECIFIC_DP_CLASS") == null ) ? "" : (String) r.get("DOMAIN_SPECIFIC_DP_CLASS"));
						fieldJsonObj.put("validationIds", (r.get("VALIDATION_IDS") == null ) ? "" : (String) r.get("VALIDATION_IDS")); 
						fieldJsonObj.put("fieldGroupId", (Long) r.get("FIELD_GROUP_ID"));
					}
			} catch (DataAccessException e1) {
				e1.printStackTrace();
			}catch (Exception e) {
				e.printStackTrace();
			}
	return fieldJsonObj.toString();}
	
	/**
	 * Returns null both when no sub-tab has this id and when the lookup fails.
	 */
	public static String getSubTabType(Long subTabId){
		String subTabType = null;
		try {
			Criteria cri = new Criteria(Column.getColumn("FcSubTab",
					"SUB_TAB_ID"), subTabId, QueryConstants.EQUAL);
			DataObject dataObj = CommonUtil.getPersistence().get("FcSubTab", cri);
			if(!dataObj.isEmpty()){
				Row r = dataObj.getRow("FcSubTab");
				subTabType = (String)r.get("SUB_TAB_TYPE");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return subTabType;
	}
	
	/**
	 * Only the first matching component row is read. Its keys use the column names as written, and
	 * the object is empty when nothing matches.
	 */
	public static JSONObject getComponentDetails(Long componentId){
		Criteria cri = null;
		JSONObject componentJsonObj = new JSONObject();	
		try {
			cri=new Criteria(Column.getColumn("FcComponents", "COMPONENT_ID"), componentId , QueryConstants.EQUAL);
			DataObject dataObj = CommonUtil.getPersistence().get("FcComponents",cri);
			if(!dataObj.isEmpty()){
				Row r = (Row) dataObj.getFirstRow("FcComponents");
				componentJsonObj.put("DATA_PROVIDER_CLASS", (String) r.get("DATA_PROVIDER_CLASS"));
				componentJsonObj.put("LAYOUTDATA_TABLE_NAME", (String) r.get("LAYOUTDATA_TABLE_NAME"));
			}
		} catch (DataAccessException e1) {
			e1.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
		return componentJsonObj;
	}
}
