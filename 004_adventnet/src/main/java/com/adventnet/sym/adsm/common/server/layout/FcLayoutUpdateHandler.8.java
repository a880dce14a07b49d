package com.adventnet.sym.adsm.common.server.layout;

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
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import org.json.JSONObject;

public class FcLayoutUpdateHandler implements FcLayoutConstants,
		FcLayoutRhsConstants {

	/**
	 * Returns a comma-separated list of full names of technicians, other than the admin, who reach
	 * this layout through a requester-to-layout mapping. Any exception is printed and whatever was
	 * built so far is returned, so a failed lookup yields an empty or partial string rather than
	 * an error.
	 */
	public static String getDelegatedWFTechniciansForLayout(String layoutId,
			Long technicianId, AdventNetResourceBundle rb) {
		
		StringBuilder	delegatedWFTechnicians = new StringBuilder();
		HashSet<Long>	delegatedIds = new HashSet<Long>();
		DataObject		dataObj = null;
		DataObject		hdtToLayoutDO = null;
		Row				row = null;
		
		try {
			Long		templateId = Long.parseLong(layoutId);
			Long		templateCategoryId = FcLayoutViewHandler.getTemplateCategoryId(templateId);
			Long		createdBy = FcLayoutViewHandler.getCreator(templateId);
			
			Criteria	crit = null;
			
			ArrayList	excludedLoginIds = new ArrayList(2);
			
			excludedLoginIds.add(CommonUtil.ADMIN_LOGIN_ID);
			
			// The caller's own login is excluded only when the caller created the layout, so a
			// creator does not see themselves listed, while other viewers still see the creator.
			if(technicianId.equals(createdBy))
			{
				excludedLoginIds.add(createdBy);
			}
			
			crit = new Criteria(Column.getColumn("FcRequestertoLayoutMapping","LAYOUT_ID"),templateId,0);
			
			// Operator 9 is applied with the excluded id list, so admin and, in the creator case,
			// the creator are left out of every later step.
			crit = crit.and(new Criteria(Column.getColumn("FcRequestertoLayoutMapping","LOGIN_ID"),excludedLoginIds.toArray(),9));
			
			hdtToLayoutDO = CommonUtil.getPersistence().get("FcRequestertoLayoutMapping",crit);
			
			ArrayList<Long> loginIds = new ArrayList<Long>();
			
			// When no requester is mapped to this layout, the category-wide lookup below is
			// skipped as well and the result stays empty.
			if(!hdtToLayoutDO.isEmpty())
			{
				// Only rows marked as the default layout count as delegated here; non-default rows
				// are used only to narrow the category query that follows.
				Iterator	iterator = hdtToLayoutDO.getRows("FcRequestertoLayoutMapping",new Criteria(Column.getColumn("FcRequestertoLayoutMapping","IS_DEFAULT_LAYOUT"),true,0));
				
				while(iterator.hasNext())
				{
					row = (Row)iterator.next();
					
					Long	loginId = (Long)row.get("LOGIN_ID");
					
					if(!delegatedIds.contains(loginId))
					{
						delegatedIds.add(loginId);
					}
				}
				
				// Every mapped login, default or not, is collected so the category-wide query is
				// limited to these same logins.
				iterator = hdtToLayoutDO.getRows("FcRequestertoLayoutMapping");
				
				while(iterator.hasNext())
				{
					row = (Row)iterator.next();
					
					Long	loginId = (Long)row.get("LOGIN_ID");
					
					if(!loginIds.contains(loginId))
					{
						loginIds.add(loginId);
					}
				}
				
				// A login whose category mapping has IS_ALL_SELECTED false is also counted; logins
				// with IS_ALL_SELECTED true are not added by this query.
				Criteria	allLayoutCrit = new Criteria(Column.getColumn("FcRequesterAllLayoutMapping","TEMPLATE_CATEGORY_ID"),templateCategoryId,0);
				
				allLayoutCrit = allLayoutCrit.and(new Criteria(Column.getColumn("FcRequesterAllLayoutMapping","IS_ALL_SELECTED"),false,0));
				
				allLayoutCrit = allLayoutCrit.and(new Criteria(Column.getColumn("FcRequesterAllLayoutMapping","LOGIN_ID"),loginIds.toArray(),8));
				
				dataObj = CommonUtil.getPersistence().get("FcRequesterAllLayoutMapping",allLayoutCrit);
				
				if(!dataObj.isEmpty())
				{
					iterator = dataObj.getRows("FcRequesterAllLayoutMapping");
					
					while(iterator.hasNext())
					{
						row = (Row)iterator.next();
						
						Long	loginId = (Long)row.get("LOGIN_ID");
						
						if(!delegatedIds.contains(loginId))
						{
							delegatedIds.add(loginId);
						}
					}
				}
				
				// Names come from the map returned by getLoginIdvsName; a login missing from that
				// map would make nameMap null and the resulting exception ends the loop, leaving a
				// partial list.
				if(!delegatedIds.isEmpty())
				{
					Hashtable<Long,Hashtable>	loginIdVsName =  HelpdeskUtil.getLoginIdvsName(rb);
					
					// HashSet order is not stable, so the name order in the output can vary
					// between calls. The separator is added only while more ids remain, so there
					// is no trailing comma.
					Iterator<Long>	itr = delegatedIds.iterator();
					
					while(itr.hasNext())
					{
						Long		loginId = (Long)itr.next();
						
						Hashtable	nameMap = (Hashtable)loginIdVsName.get(loginId);
						
						delegatedWFTechnicians.append(nameMap.get("fullName"));
						
						if(itr.hasNext())
						{
							delegatedWFTechnicians.append(", ");
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return delegatedWFTechnicians.toString();
	}
	
	/**
	 * Same lookup as the workflow variant but over the help desk technician tables, followed by a
	 * second pass that appends group names for groups mapped to this layout.
	 */
	public static String getDelegatedTechniciansForLayout(String layoutId,Long technicianId, AdventNetResourceBundle rb) {
		
		StringBuilder	delegatedTechnicians = new StringBuilder();
		HashSet<Long>	delegatedIds = new HashSet<Long>();
		DataObject		dataObj = null;
		DataObject		hdtToLayoutDO = null;
		Row				row = null;
		
		try {
			Long		templateId = Long.parseLong(layoutId);
			Long		templateCategoryId = FcLayoutViewHandler.getTemplateCategoryId(templateId);
			Long		createdBy = FcLayoutViewHandler.getCreator(templateId);
			
			Criteria	crit = null;
			
			ArrayList	excludedLoginIds = new ArrayList(2);
			
			excludedLoginIds.add(CommonUtil.ADMIN_LOGIN_ID);
			
			if(technicianId.equals(createdBy))
			{
				excludedLoginIds.add(createdBy);
			}
			
			crit = new Criteria(Column.getColumn("FcHDTtoLayoutMapping","LAYOUT_ID"),templateId,0);
			
			crit = crit.and(new Criteria(Column.getColumn("FcHDTtoLayoutMapping","LOGIN_ID"),excludedLoginIds.toArray(),9));
			
			hdtToLayoutDO = CommonUtil.getPersistence().get("FcHDTtoLayoutMapping",crit);
			
			ArrayList<Long> loginIds = new ArrayList<Long>();
			
			if(!hdtToLayoutDO.isEmpty())
			{
				Iterator	iterator = hdtToLayoutDO.getRows("FcHDTtoLayoutMapping",new Criteria(Column.getColumn("FcHDTtoLayoutMapping","IS_DEFAULT_LAYOUT"),true,0));
				
				while(iterator.hasNext())
				{
					row = (Row)iterator.next();
					
					Long	loginId = (Long)row.get("LOGIN_ID");
					
					if(!delegatedIds.contains(loginId))
					{
						delegatedIds.add(loginId);
					}
				}
				
				iterator = hdtToLayoutDO.getRows("FcHDTtoLayoutMapping");
				
				while(iterator.hasNext())
				{
					row = (Row)iterator.next();
					
					Long	loginId = (Long)row.get("LOGIN_ID");
					
					if(!loginIds.contains(loginId))
					{
						loginIds.add(loginId);
					}
				}
				
				Criteria	allLayoutCrit = new Criteria(Column.getColumn("FcHDTtoAllLayoutMapping","TEMPLATE_CATEGORY_ID"),templateCategoryId,0);
				
				allLayoutCrit = allLayoutCrit.and(new Criteria(Column.getColumn("FcHDTtoAllLayoutMapping","IS_ALL_SELECTED"),false,0));
				
				allLayoutCrit = allLayoutCrit.and(new Criteria(Column.getColumn("FcHDTtoAllLayoutMapping","LOGIN_ID"),loginIds.toArray(),8));
				
				dataObj = CommonUtil.getPersistence().get("FcHDTtoAllLayoutMapping",allLayoutCrit);
				
				if(!dataObj.isEmpty())
				{
					iterator = dataObj.getRows("FcHDTtoAllLayoutMapping");
					
					while(iterator.hasNext())
					{
						row = (Row)iterator.next();
						
						Long	loginId = (Long)row.get("LOGIN_ID");
						
						if(!delegatedIds.contains(loginId))
						{
							delegatedIds.add(loginId);
						}
					}
				}
				
				if(!delegatedIds.isEmpty())
				{
					Hashtable<Long,Hashtable>	loginIdVsName =  HelpdeskUtil.getLoginIdvsName(rb);
					
					Iterator<Long>	itr = delegatedIds.iterator();
					
					while(itr.hasNext())
					{
						Long		loginId = (Long)itr.next();
						
						Hashtable	nameMap = (Hashtable)loginIdVsName.get(loginId);
						
						delegatedTechnicians.append(nameMap.get("fullName"));
						
						if(itr.hasNext())
						{
							delegatedTechnicians.append(", ");
						}
					}
				}
			}
			
			// The set is reused for group ids; clearing it keeps technician login ids from being
			// taken as group ids.
			delegatedIds.clear();
			
			// This query matches LAYOUT_ID against the raw layoutId string, while the technician
			// query above uses the parsed templateId.
			crit = new Criteria(Column.getColumn("FcHDTGroupToLayoutMapping","LAYOUT_ID"),layoutId,0);
			
			dataObj = CommonUtil.getPersistence().get("FcHDTGroupToLayoutMapping",crit);
			
			if(!dataObj.isEmpty())
			{
				Iterator	iterator = dataObj.getRows("FcHDTGroupToLayoutMapping");
				
				ArrayList<Long> groupIds = new ArrayList<Long>();
				
				while(iterator.hasNext())
				{
					row = (Row)iterator.next();
					
					Long	groupId = (Long)row.get("GROUP_ID");
					
					if(!groupIds.contains(groupId))
					{
						groupIds.add(groupId);
					}
				}
				
				Criteria	allLayoutCrit = new Criteria(Column.getColumn("FcHDTGroupToAllLayoutMapping","TEMPLATE_CATEGORY_ID"),templateCategoryId,0);
				
				allLayoutCrit = allLayoutCrit.and(new Criteria(Column.getColumn("FcHDTGroupToAllLayoutMapping","IS_ALL_SELECTED"),false,0));
				
				allLayoutCrit = allLayoutCrit.and(new Criteria(Column.getColumn("FcHDTGroupToAllLayoutMapping","GROUP_ID"),groupIds.toArray(),8));
				
				dataObj = CommonUtil.getPersistence().get("FcHDTGroupToAllLayoutMapping",allLayoutCrit);
				
				if(!dataObj.isEmpty())
				{
					HashMap<Long,String> groupIdVsName = HelpdeskUtil.getGroupIdVsNameMap();
					
					// A separator is added only when technician names were already written, so
					// that names and groups join with a single ", ".
					if(delegatedTechnicians.length() > 0)
					{
						delegatedTechnicians.append(", ");
					}
					
					iterator = dataObj.getRows("FcHDTGroupToAllLayoutMapping");
					
					while(iterator.hasNext())
					{
						row = (Row)iterator.next();
						
						Long	groupId = (Long)row.get("GROUP_ID");
						
						if(!delegatedIds.contains(groupId))
						{
							delegatedIds.add(groupId);
						}
					}
					
					Iterator<Long>	itr = delegatedIds.iterator();
					
					while(itr.hasNext())
					{
						Long		groupId = (Long)itr.next();
						
						// A group id missing from the name map appends the text "null" here, since
						// append on a null String writes that text.
						delegatedTechnicians.append(groupIdVsName.get(groupId));
						
						if(itr.hasNext())
						{
							delegatedTechnicians.append(", ");
						}
					}
				}
				
				delegatedTechnicians = new StringBuilder(delegatedTechnicians);
			}			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return delegatedTechnicians.toString();
	}
	
	/**
	 * Returns the orchestration profile names whose rule input value begins with this layout id,
	 * joined with ", ", or "" when none match.
	 */
	public static String getOrchestrationPolicyList(String layoutId) {
		String orchestrationProfileName = "";
		ArrayList<String> orchestrationProfile = new ArrayList<String>();
		DataObject obj = null;
		SelectQuery query = new SelectQueryImpl(
				Table.getTable("FcFieldsInRuleMultipleInputs"));
		// Operator 2 is used with a value that starts with {"0":" followed by the layout id and a
		// trailing *, so a match is sought on the stored server value starting with this layout id
		// in key "0".
		Criteria crit = new Criteria(Column.getColumn(
				"FcFieldsInRuleMultipleInputs", "SERVER_VALUE"), "{\"0\":\""
				+ layoutId + "*", 2);

		query.addJoin(new Join("FcFieldsInRuleMultipleInputs",
				"FcFieldsInRuleInputDetails", new String[] { "RULE_FIELD_SINGLE_INPUT_ID" },
				new String[] { "RULE_FIELD_SINGLE_INPUT_ID" }, 2));
		query.addJoin(new Join("FcFieldsInRuleInputDetails",
				"FcFieldsInRuleDetails",
				new String[] { "RULE_FIELD_SINGLE_INPUT_ID" },
				new String[] { "RULE_FIELD_ID" }, 2));
		query.addJoin(new Join("FcFieldsInRuleDetails",
				"ADMPMgmtRules",
				new String[] { "RULE_ID" },
				new String[] { "RULE_ID" }, 2));
		query.addJoin(new Join("ADMPMgmtRules",
				"OrchestrationProfileVsCriteria",
				new String[] { "RULE_ID" },
				new String[] { "RULE_ID" }, 2));
		query.addJoin(new Join("OrchestrationProfileVsCriteria",
				"OrchestrationProfile",
				new String[] { "ORCHESTRATION_PROFILE_ID" },
				new String[] { "ORCHESTRATION_PROFILE_ID" }, 2));
		query.addSelectColumn(Column.getColumn("FcFieldsInRuleMultipleInputs",
				"RULE_FIELD_MULTIPLE_INPUT_ID"));
		query.addSelectColumn(Column.getColumn("FcFieldsInRuleMultipleInputs",
				"SERVER_VALUE"));
		query.addSelectColumn(Column.getColumn("OrchestrationProfile",
				"ORCHESTRATION_PROFILE_ID"));
		query.addSelectColumn(Column.getColumn("OrchestrationProfile",
				"ORCHESTRATION_PROFILE_NAME"));
		
		query.setCriteria(crit);	

		try {
			// This first fetch only decides whether anything matches; an empty result returns ""
			// at once and a data access failure is rethrown unchecked. The names themselves are
			// read by the second run of the same query below.
			obj = CommonUtil.getPersistence().get(query);
			if (obj.isEmpty()) {
				return "";
			}

		} catch (DataAccessException e) {
			throw new RuntimeException(e);
		}
		Connection connection = null;
		DataSet dataSet = null;
		try {
			RelationalAPI relAPI = RelationalAPI.getInstance();
			connection = relAPI.getConnection();
			// The query is run again through RelationalAPI so the joined profile name column can
			// be read row by row from the DataSet.
			dataSet = relAPI.executeQuery(query, connection);

			if (dataSet != null) {
				while (dataSet.next()) {
					orchestrationProfile.add((String) dataSet
							.getValue("ORCHESTRATION_PROFILE_NAME"));

				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The data set and connection are closed here even when reading fails, so a read error
			// leaves a partial list but does not hold the connection.
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}

		// Example: for names A, B and C, the loop adds "A, " and "B, " and the last name is
		// appended bare, giving "A, B, C".
		if (!orchestrationProfile.isEmpty()) {
			if (orchestrationProfile.size() > 1) {
				for (int i = 0; i < orchestrationProfile.size() - 1; i++) {
					orchestrationProfileName += orchestrationProfile.get(i)
							+ ", ";
				}
				orchestrationProfileName += orchestrationProfile
						.get(orchestrationProfile.size() - 1);
			} else {
				orchestrationProfileName = orchestrationProfile.get(0);
			}
		}

		return orchestrationProfileName;
	}

	
	/**
	 * Returns the names of data templates that have a block input whose modification_template_name
	 * attribute equals this layout id, joined with ", ". Errors are printed and give "".
	 */
	public static String getOrchestrationTemplateList(String layoutId)  {
		String orchestrationTemplateListString = "";
		try {
			StringBuilder stringBuilder = new StringBuilder();

			String attributeName = "modification_template_name";
			SelectQuery query = new SelectQueryImpl(
					Table.getTable("ADSIMBlockTypeInput"));
			Criteria criteria = new Criteria(Column.getColumn(
					"ADSIMBlockTypeInput", "ATTRIBUTE_NAME"), attributeName,
					0);
			criteria = criteria.and(new Criteria(Column.getColumn(
					"ADSIMDBlockInput", "VALUE"), layoutId, 0));
			query.addJoin(new Join(Table.getTable("ADSIMBlockTypeInput"), Table
					.getTable("ADSIMDBlockInput"),
					new String[] { "BLOCK_TYPE_INPUT_ID" },
					new String[] { "BLOCK_TYPE_INPUT_ID" }, 2));
			query.addJoin(new Join(Table.getTable("ADSIMDBlockInput"), Table
					.getTable("ADSIMDataBlock"),
					new String[] { "DATA_BLOCK_ID" },
					new String[] { "DATA_BLOCK_ID" }, 2));
			query.addJoin(new Join(Table.getTable("ADSIMDataBlock"), Table
					.getTable("ADSIMDataTemplate"),
					new String[] { "TEMPLATE_ID" },
					new String[] { "TEMPLATE_ID" }, 2));
			query.addSelectColumn(Column.getColumn("ADSIMDataTemplate",
					"TEMPLATE_ID"));
			query.addSelectColumn(Column.getColumn("ADSIMDataTemplate",
					"TEMPLATE_NAME"));

			query.setCriteria(criteria);

			DataObject dataObj = com.calvodex.ads.fw.util.CommonUtil
					.getPersistence().get(query);

			Iterator iterator = dataObj.getRows("ADSIMDataTemplate");

			while (iterator.hasNext()) {
				Row row = (Row) iterator.next();
				stringBuilder.append((String) row.get("TEMPLATE_NAME"));
				if (iterator.hasNext()) {
					stringBuilder.append(", ");
				}
			}
			orchestrationTemplateListString = stringBuilder.toString();
		}catch(Exception e) {
			e.printStackTrace();
		}
		return orchestrationTemplateListString;
	}

	/**
	 * Collects, under localized labels, each kind of item that still depends on this layout. A
	 * kind with an empty list gets no key, so an empty JSON object means no dependents were found
	 * or the lookups failed.
	 */
	public static JSONObject getTemplateDependentDetails(String layoutId, Long loginId, AdventNetResourceBundle rb) {
		JSONObject	jsonObj = new JSONObject();
		try {
			String automationPolicyList = "";
			String wfList = getWFList(layoutId);
			automationPolicyList = getAutomationPolicyList(layoutId);
			String automationList = getAutomationList(layoutId);
			String delegatedTechnicians = getDelegatedTechniciansForLayout(layoutId, loginId,rb);
			String orchestrationPolicyList = getOrchestrationPolicyList(layoutId);
			String orchestrationTemplateList = getOrchestrationTemplateList(layoutId);
			String delegatedWorkflowTechnicians = getDelegatedWFTechniciansForLayout(layoutId,loginId,rb);
			
			if(!automationList.equals(""))
				jsonObj.put(rb.getString("admp.common.text.automation"), automationList);
			
			if(!automationPolicyList.equals(""))
				jsonObj.put(rb.getString("admp.auto.auto_policy.heading.automation_policy"), automationPolicyList);
			
			if(!delegatedTechnicians.isEmpty())
			{
				jsonObj.put(rb.getString("admp.ad_deleg.image_text.delegation"),delegatedTechnicians);
			}
			
			if(!wfList.equals(""))
				jsonObj.put(rb.getString("admp.common.text.workflow"), wfList);
			
			if(!orchestrationPolicyList.equals(""))
				jsonObj.put(rb.getString("admp.auto.mgmt_profile.orchestration_profile"), orchestrationPolicyList);
			
			if(!orchestrationTemplateList.equals(""))
				jsonObj.put(rb.getString("admp.auto.mgmt_profile.orchestration_template"), orchestrationTemplateList);
			
			if(!delegatedWorkflowTechnicians.isEmpty())
			{
				jsonObj.put(rb.getString("admp.home.feature.heading.workflow.list_workflow_technicians"),delegatedWorkflowTechnicians);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return jsonObj;
	}

	/**
	 * Looks up the delete or modify action id for this layout's template category. isDelete takes
	 * precedence when both flags are set; with neither flag set, or on any error, null is
	 * returned.
	 */
	public static Long getTemplateActionIdForLayoutId(String layoutId,boolean isDelete,boolean isModify) {
		Long actionId = null;
		
		try {
			Long templateId = Long.parseLong(layoutId);
			Long templateCategoryId = FcLayoutViewHandler.getTemplateCategoryId(templateId);
			
			SelectQuery query = new SelectQueryImpl(Table.getTable("FcTemplateCRUDActionDetails"));
			
			query.setCriteria(new Criteria(Column.getColumn("FcTemplateCRUDActionDetails", "TEMPLATE_CATEGORY_ID"),templateCategoryId,0));
			
			query.addSelectColumn(Column.getColumn("FcTemplateCRUDActionDetails", "UNIQUE_ID"));
			
			if(isDelete)
		    query.addSelectColumn(Column.getColumn("FcTemplateCRUDActionDetails", "DELETE_TEMPLATE_ACTION_ID"));
			
			else if(isModify)
			query.addSelectColumn(Column.getColumn("FcTemplateCRUDActionDetails", "MODIFY_TEMPLATE_ACTION_ID"));
			
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			
			Iterator iterator = dataObj.getRows("FcTemplateCRUDActionDetails");
			
			// Only the first matching row is read; if more rows share the category, the others are
			// ignored.
			if(iterator.hasNext())
			{ 
				
				Row row = (Row)iterator.next();
				
				if(isDelete)
					    actionId = (Long)row.get("DELETE_TEMPLATE_ACTION_ID");
				
				else if (isModify)
					   actionId =  (Long)row.get("MODIFY_TEMPLATE_ACTION_ID");
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return actionId;
	}
}
