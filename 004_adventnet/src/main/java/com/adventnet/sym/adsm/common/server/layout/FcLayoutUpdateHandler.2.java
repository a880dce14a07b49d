package com.adventnet.sym.adsm.common.server.layout;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.automation.orchestration.OrchestrationUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.rule.MgmtRuleHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class FcLayoutUpdateHandler implements FcLayoutConstants, FcLayoutRhsConstants {

    private static Logger logg = Logger.getLogger("FcLogger");
    /**
     * Checks whether a customized template is in use or not 
     * @param layoutId id of the template
     * @param technicianId not required for creator
     * @return boolean isUsed
     */
    public static boolean isTemplateUsed(Long layoutId, Long technicianId){
		DataObject dataObj = null;
		try{
			ArrayList usingLayoutIds = new ArrayList();
			usingLayoutIds.addAll(AutomationUtil.getWFReqLayoutIds());
			usingLayoutIds.addAll(AutomationUtil.getAutomationLayoutIds());
			usingLayoutIds.addAll(AutomationUtil.getAutomationPolicyLayoutIds());
			usingLayoutIds.addAll(OrchestrationUtil.getOrchestrationTemplateLayoutIds());
			// A layout referenced by a workflow request, automation, automation policy or
			// orchestration template counts as used before any delegation table is read.
			if(usingLayoutIds.contains(layoutId) || OrchestrationUtil.isMgmtTempInUse(layoutId)){
				return true;
			}
			//To check whether this template is delegated to technicians other than the creator and the admin
			ArrayList loginIdsList = new ArrayList(2);
			Long createdBy = FcLayoutViewHandler.getCreator(layoutId);
			// The creator is excluded from the delegation check only when the caller is the
			// creator; for any other caller the creator's own mapping still counts as a
			// delegation.
			if(technicianId.equals(createdBy)){
				loginIdsList.add(createdBy);
			}
			// The admin login is always excluded, so a mapping held only by the admin (and
			// possibly the creator) never makes the template count as used.
			loginIdsList.add(CommonUtil.ADMIN_LOGIN_ID);
			Criteria crit = new Criteria(Column.getColumn("FcHDTtoLayoutMapping", "LAYOUT_ID"),layoutId,QueryConstants.EQUAL);
			crit= crit.and(new Criteria(Column.getColumn("FcHDTtoLayoutMapping", "LOGIN_ID"),loginIdsList.toArray(),QueryConstants.NOT_IN));
			dataObj= CommonUtil.getPersistence().get("FcHDTtoLayoutMapping", crit);
			ArrayList delegatedIds = new ArrayList();
			if(!dataObj.isEmpty()){
				// A mapping where this layout is another technician's default is enough to treat
				// the template as used, without the category check below.
				Iterator iterator = dataObj.getRows("FcHDTtoLayoutMapping",new Criteria(Column.getColumn("FcHDTtoLayoutMapping", "IS_DEFAULT_LAYOUT"),true,QueryConstants.EQUAL));
				if(iterator.hasNext()){
					return true;
				}else{
					iterator = dataObj.getRows("FcHDTtoLayoutMapping");
					while(iterator.hasNext()){
						Row row = (Row)iterator.next();
						Long loginId = (Long)row.get("LOGIN_ID");
						if(!delegatedIds.contains(loginId)){
							delegatedIds.add(loginId);
						}
					}
					// Non-default mappings count only if the same technicians also have a
					// category-level row with IS_ALL_SELECTED false for this layout's template
					// category.
					Long templateCategoryId = FcLayoutViewHandler.getTemplateCategoryId(layoutId);
					Criteria allLayoutCrit = new Criteria(Column.getColumn("FcHDTtoAllLayoutMapping", "TEMPLATE_CATEGORY_ID"),templateCategoryId,QueryConstants.EQUAL);
					allLayoutCrit= allLayoutCrit.and(new Criteria(Column.getColumn("FcHDTtoAllLayoutMapping", "IS_ALL_SELECTED"),false,QueryConstants.EQUAL));
					// delegatedIds holds each login once; the duplicate check above only keeps the
					// IN list short, since IN already ignores repeats.
					allLayoutCrit= allLayoutCrit.and(new Criteria(Column.getColumn("FcHDTtoAllLayoutMapping", "LOGIN_ID"),delegatedIds.toArray(),QueryConstants.IN));
					dataObj = CommonUtil.getPersistence().get("FcHDTtoAllLayoutMapping", allLayoutCrit);
					if(!dataObj.isEmpty()){
						return true;
					}
				}
			}
			//To check whether this template is delegated to technician groups
			delegatedIds = new ArrayList();
			crit = new Criteria(Column.getColumn("FcHDTGroupToLayoutMapping", "LAYOUT_ID"),layoutId,QueryConstants.EQUAL);
			dataObj= CommonUtil.getPersistence().get("FcHDTGroupToLayoutMapping", crit);
			if(!dataObj.isEmpty()){
				Iterator iterator = dataObj.getRows("FcHDTGroupToLayoutMapping");
				while(iterator.hasNext()){
					Row row = (Row)iterator.next();
					Long groupId = (Long)row.get("GROUP_ID");
					if(!delegatedIds.contains(groupId)){
						delegatedIds.add(groupId);
					}
				}
				Long templateCategoryId = FcLayoutViewHandler.getTemplateCategoryId(layoutId);
				Criteria allLayoutCrit = new Criteria(Column.getColumn("FcHDTGroupToAllLayoutMapping", "TEMPLATE_CATEGORY_ID"),templateCategoryId,QueryConstants.EQUAL);
				allLayoutCrit= allLayoutCrit.and(new Criteria(Column.getColumn("FcHDTGroupToAllLayoutMapping", "IS_ALL_SELECTED"),false,QueryConstants.EQUAL));
				allLayoutCrit= allLayoutCrit.and(new Criteria(Column.getColumn("FcHDTGroupToAllLayoutMapping", "GROUP_ID"),delegatedIds.toArray(),QueryConstants.IN));
				dataObj = CommonUtil.getPersistence().get("FcHDTGroupToAllLayoutMapping", allLayoutCrit);
				if(!dataObj.isEmpty()){
					return true;
				}
			}
			//Checking the same for Requester Layouts
			delegatedIds = new ArrayList();
			crit = new Criteria(Column.getColumn("FcRequestertoLayoutMapping", "LAYOUT_ID"),layoutId,QueryConstants.EQUAL);
			crit= crit.and(new Criteria(Column.getColumn("FcRequestertoLayoutMapping", "LOGIN_ID"),loginIdsList.toArray(),QueryConstants.NOT_IN));
			dataObj= CommonUtil.getPersistence().get("FcRequestertoLayoutMapping", crit);
			// Reaching here with no requester mapping means none of the earlier checks found a
			// use, so the template is free.
			if(dataObj.isEmpty()){
				return false;
			}else{
				Iterator iterator = dataObj.getRows("FcRequestertoLayoutMapping",new Criteria(Column.getColumn("FcRequestertoLayoutMapping", "IS_DEFAULT_LAYOUT"),true,QueryConstants.EQUAL));
				if(iterator.hasNext()){
					return true;
				}else{
					iterator = dataObj.getRows("FcRequestertoLayoutMapping");
					while(iterator.hasNext()){
						Row row = (Row)iterator.next();
						Long loginId = (Long)row.get("LOGIN_ID");
						if(!delegatedIds.contains(loginId)){
							delegatedIds.add(loginId);
						}
					}
					Long templateCategoryId = FcLayoutViewHandler.getTemplateCategoryId(layoutId);
					Criteria allLayoutCrit = new Criteria(Column.getColumn("FcRequesterAllLayoutMapping", "TEMPLATE_CATEGORY_ID"),templateCategoryId,QueryConstants.EQUAL);
					allLayoutCrit= allLayoutCrit.and(new Criteria(Column.getColumn("FcRequesterAllLayoutMapping", "IS_ALL_SELECTED"),false,QueryConstants.EQUAL));
					allLayoutCrit= allLayoutCrit.and(new Criteria(Column.getColumn("FcRequesterAllLayoutMapping", "LOGIN_ID"),delegatedIds.toArray(),QueryConstants.IN));
					dataObj = CommonUtil.getPersistence().get("FcRequesterAllLayoutMapping", allLayoutCrit);
					if(dataObj.isEmpty()){
						return false;
					}else{
						return true;
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			// Any failure while checking is reported as "in use", so a caller that blocks deletion
			// on a true result stays blocked when a lookup throws.
			return true;
		}
	}


    /**
     * Delete the layout
     * @param layoutId
     * @return boolean
     */
    public static boolean deleteLayout(Long layoutId){
		
		boolean isDeleted = true;
		try{
		    Criteria crit = new Criteria(Column.getColumn("FcLayout", "LAYOUT_ID"), layoutId, QueryConstants.EQUAL);
		    // Only layouts whose DEFAULT_VALUE is TEMPLATEBEHAVIOUR_NORMAL can be deleted; for any
		    // other layout the query matches nothing and the method still returns true.
		    crit = crit.and(new Criteria(Column.getColumn("FcLayout", "DEFAULT_VALUE"), TEMPLATEBEHAVIOUR_NORMAL, QueryConstants.EQUAL));
		    DataObject dataObj = CommonUtil.getPersistence().get("FcLayout", crit);
		    if(!dataObj.isEmpty()){
				// Rule ids are read before the layout row is deleted, since they are looked up
				// through FcRulesToLayoutsMapping by this layout id.
				ArrayList<Long> ruleIds = getLayoutMappingRules(layoutId);
				logg.log(Level.INFO,"RuleIDs Mapped to this layout is : "+ruleIds);
				CommonUtil.getPersistence().delete(crit);
				logg.log(Level.INFO," Successfully deleted the layout");

				// Rules are deleted only after the layout delete succeeds; if rule deletion
				// throws, the layout is already gone and the method returns false.
				if(!ruleIds.isEmpty()){
					MgmtRuleHandler.deleteMgmtRules(ruleIds.toArray(new Long[ruleIds.size()]));
					logg.log(Level.INFO," Successfully deleted the layout rules");
				}
			}
		} catch (Exception e) {
		    isDeleted = false;
		    e.printStackTrace();
		}
		return isDeleted;
    }


    /**
     * Change the template category
     * @param layoutId
     * @param templateGroupCategoryId (new)
     * @return boolean
     */
    public static boolean changeCategory(Long layoutId, Integer templateGroupCategoryId){
	
	    boolean isChanged = true;
	    try{
			UpdateQuery updateQuery = new UpdateQueryImpl("FcLayout");
			Criteria criteria = new Criteria(Column.getColumn("FcLayout","LAYOUT_ID"),layoutId,QueryConstants.EQUAL);
			updateQuery.setCriteria(criteria);
			// No check is made that the layout or the target category exists; an update that
			// matches no row still returns true.
			updateQuery.setUpdateColumn("TEMPLATE_GROUP_CATEGORY_ID",templateGroupCategoryId);
			CommonUtil.getPersistence().update(updateQuery);
			logg.log(Level.INFO," Successfully Changed the layout");
	    }catch(Exception e){
			isChanged = false;
			e.printStackTrace();
	    }
		return isChanged;
    }

    /** 
     * Add New Category.
     * @param templateGroupCategoryName
     */
    public static JSONObject addNewCategory(String templateGroupCategoryName,AdventNetResourceBundle rb,Long templateCategoryId){
    	JSONObject resultParams=new JSONObject();
    	try{
    		Long templateGroupCategoryId=getTemplateGroupCategoryID(templateCategoryId,templateGroupCategoryName);
    		// A name matching "Default" in any case is refused so that it cannot clash with the
    		// built-in category. The null and empty checks come after equalsIgnoreCase, so a null
    		// name throws there and the result is an empty JSONObject.
    		if(templateGroupCategoryId==null && !templateGroupCategoryName.equalsIgnoreCase("Default") && templateGroupCategoryName!=null && !templateGroupCategoryName.isEmpty()){
	    		DataObject dataObj=CommonUtil.getPersistence().constructDataObject();
	    		Row row=new Row("FcTemplateGroupCategory");
	    		row.set("TEMPLATE_GROUP_CATEGORY_NAME",templateGroupCategoryName);
	    		row.set("TEMPLATE_CATEGORY_ID",templateCategoryId);
	        	dataObj.addRow(row);
	        	// Generated values are filled in before add so that the new
	        	// TEMPLATE_GROUP_CATEGORY_ID can be read from the row and returned to the caller.
	        	DataAccess.fillGeneratedValues(dataObj);
	         	templateGroupCategoryId=(Long)row.get("TEMPLATE_GROUP_CATEGORY_ID");
	         	CommonUtil.getPersistence().add(dataObj);
	         	resultParams.put("templateGroupCategoryId",templateGroupCategoryId);
	         	resultParams.put("message",rb.getString("admp.mgmt.user_mgmt.cre_template.statmsg.success_created_subcategory"));
	         	resultParams.put("status","success");
	    	}else{
	    		resultParams.put("message",rb.getString("admp.reports.custom_reports.custom_report_mgmt_status.subcategory_already_exists"));
	    		resultParams.put("status", "warning");
	    	}
    	}catch(Exception e){
    		e.printStackTrace();
    	}
        return resultParams;
    }
   
    /**
     * Update Selected Category Name.
     * @param templateCategoryId
     * @param templateGroupCategoryId
     * @param templateGroupCategoryName
     * @param rb
     * @return
     */
    public static JSONObject updateCategoryName(Long templateCategoryId,Long templateGroupCategoryId,String templateGroupCategoryName, AdventNetResourceBundle rb){
    	JSONObject result=new JSONObject();
    	String message=rb.getString("admp.reports.custom_reports.custom_report_mgmt_status.error_occured_updating_subcategory");
    	String status="error";
    	try{
    		Long isTemplateGroupCategoryIdAvailable=getTemplateGroupCategoryID(templateCategoryId,templateGroupCategoryName);
    		// Renaming to a name that already exists in this template category, including the
    		// category's own current name, gives a warning rather than an update.
    		if(isTemplateGroupCategoryIdAvailable==null && !templateGroupCategoryName.equalsIgnoreCase("Default")){
    			UpdateQuery updateQuery = new UpdateQueryImpl("FcTemplateGroupCategory");
    			Criteria criteria = new Criteria(Column.getColumn("FcTemplateGroupCategory","TEMPLATE_GROUP_CATEGORY_ID"),templateGroupCategoryId,QueryConstants.EQUAL);
    			updateQuery.setCriteria(criteria);
    			updateQuery.setUpdateColumn("TEMPLATE_GROUP_CATEGORY_NAME",templateGroupCategoryName);
    			CommonUtil.getPersistence().update(updateQuery);
    			// The in-memory name held by FcLayoutUtil is kept in step with the database row
    			// after the update.
    			FcLayoutUtil.updateGroupCategoryName(templateGroupCategoryId, templateGroupCategoryName);
    			message=rb.getString("admp.mgmt.fc_layout_common.layout_mgmt_status.success_updated_GroupCategory");
	        	status="success";
    		}else{
    			message=rb.getString("admp.reports.custom_reports.custom_report_mgmt_status.subcategory_already_exists");
    			status="warning";
    		}
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	result.put("message",message);
    	result.put("status",status);
    	return result;
    }

	/**
	 * Remove Selected Category.
	 * @param templateCategoryId
	 * @param templateGroupCategoryId
	 * @param rb
	 * @return
	 */
	public static JSONObject removeCategory(Long templateCategoryId,Long templateGroupCategoryId, AdventNetResourceBundle rb){
    	JSONObject result=new JSONObject();
    	String message=rb.getString("admp.reports.custom_reports.custom_report_mgmt_status.error_occured_deleting_subcategory");
    	String status="error";
    	try{
    		// The default group category is stored under this resource key as its name, not under
    		// the literal "Default".
    		Long defaultCategoryID=getTemplateGroupCategoryID(templateCategoryId,"admp.deleg.hdt_deleg.hdd_reports.default");
    		if(templateGroupCategoryId.equals(defaultCategoryID)){
    			result.put("message",rb.getString("admp.mgmt.fc_layout_common.layout_mgmt_status.cannot_delete_default_group_category"));
    			result.put("status", "error");
    			return result;
    		}
    		// Layouts are moved to the default category first, so the count below should be zero
    		// unless a layout was assigned in the meantime.
    		UpdateQuery updateQuery = new UpdateQueryImpl("FcLayout");
    		Criteria criteria = new Criteria(Column.getColumn("FcLayout","TEMPLATE_GROUP_CATEGORY_ID"),templateGroupCategoryId,QueryConstants.EQUAL);
    		updateQuery.setCriteria(criteria);
    		updateQuery.setUpdateColumn("TEMPLATE_GROUP_CATEGORY_ID",defaultCategoryID);
    		CommonUtil.getPersistence().update(updateQuery);
    		
    		/*Get count of layouts which has the group category as the deleting one*/
    		SelectQuery sq = new SelectQueryImpl(Table.getTable("FcLayout"));
			sq.addSelectColumn(Column.getColumn("FcLayout", "TEMPLATE_GROUP_CATEGORY_ID").count());
			Criteria countCrit = new Criteria(Column.getColumn("FcLayout", "TEMPLATE_GROUP_CATEGORY_ID"),templateGroupCategoryId,QueryConstants.EQUAL);
			sq.setCriteria(countCrit);
    		// The category row is removed only when no layout still refers to it, so layouts never
    		// point at a deleted category.
    		if(DBUtil.getCount(sq).intValue()>0){
    			result.put("message",rb.getString("admp.mgmt.fc_layout_common.layout_mgmt_status.templates_have_same_group_category_cannot_delete"));
    			result.put("status","error");
    			return result;
    		}
    		/*If the group category has no templates then only allow the group category deletion*/
    		Criteria crit = new Criteria(Column.getColumn("FcTemplateGroupCategory","TEMPLATE_GROUP_CATEGORY_ID"),templateGroupCategoryId,QueryConstants.EQUAL);
    		CommonUtil.getPersistence().delete(crit);
    		// The cached name is dropped only after the row is deleted, so a failed delete leaves
    		// the cache unchanged.
    		FcLayoutUtil.removeGroupCategoryName(templateGroupCategoryId);
    		logg.log(Level.INFO," Successfully deleted the Category");
    		message=rb.getString("admp.mgmt.fc_layout_common.layout_mgmt_status.success_deleted_GroupCategory");
    		status="success";
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	result.put("message",message);
    	result.put("status",status);
    	return result;
    }

    public static Long getTemplateGroupCategoryID(Long templateCategoryID,String templateGroupCategoryName){
    	Long templateGroupCategoryId=null;
    	try{
    		// The name match is case-insensitive because of the trailing true argument, and the
    		// lookup is scoped to one template category.
    		Criteria cri = new Criteria(Column.getColumn("FcTemplateGroupCategory","TEMPLATE_GROUP_CATEGORY_NAME"), templateGroupCategoryName, QueryConstants.EQUAL,true);
    		cri=cri.and(new Criteria(Column.getColumn("FcTemplateGroupCategory","TEMPLATE_CATEGORY_ID"), templateCategoryID, QueryConstants.EQUAL));
    		// The read goes through cached persistence, so a category just added or renamed may
    		// depend on that cache being refreshed.
    		DataObject dataObject=CommonUtil.getCachedPersistence().get("FcTemplateGroupCategory", cri);
    		if(!dataObject.isEmpty()){
    			// If more than one row matches, only the first row's id is returned.
    			Row r=dataObject.getRow("FcTemplateGroupCategory");
        		templateGroupCategoryId = (Long)r.get("TEMPLATE_GROUP_CATEGORY_ID");
    		}
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	return templateGroupCategoryId;
    }

    /**
     * Get the rule IDs which are mapped to specified Layout ID
     * @param layoutId
     * @return ruleID's in List
     */
    public static ArrayList getLayoutMappingRules(Long layoutId) {
        ArrayList<Long> ruleIds = new ArrayList<Long>();
        try {
		    Criteria cri = new Criteria(Column.getColumn("FcRulesToLayoutsMapping", "LAYOUT_ID"), layoutId, QueryConstants.EQUAL);
		    SelectQuery query = new SelectQueryImpl(Table.getTable("FcRulesToLayoutsMapping"));
		    query.setCriteria(cri);
		    // UNIQUE_ID is selected together with RULE_ID so each mapping row stays distinct; a
		    // rule mapped twice shows up twice in the list.
		    query.addSelectColumn(Column.getColumn("FcRulesToLayoutsMapping", "UNIQUE_ID"));
		    query.addSelectColumn(Column.getColumn("FcRulesToLayoutsMapping", "RULE_ID"));
		    DataObject dObj = CommonUtil.getPersistence().get(query);
		    if (!dObj.isEmpty()) {
				Iterator iterator=dObj.getRows("FcRulesToLayoutsMapping");
				Row ruleMappingRow=null;
				while(iterator.hasNext()){
				    ruleMappingRow=(Row)iterator.next();
				    Long rule_id=(Long)ruleMappingRow.get("RULE_ID");
				    ruleIds.add(rule_id);
				}
		    }
		}catch (Exception ex) {
		  ex.printStackTrace();
		}
		return ruleIds;
    }


    
    /**
     * Saves the layout without cross copy template properties
     *
	 * @param  fcRhsLayout layout to save
     * @param  action save action
     * @param  loginId login id of the user
     * @return Long associated template id
     * @throws Exception
     */
	public static Long saveLayout(FcLayout fcRhsLayout,String action,Long loginId) throws Exception{
		// Passing null as the last argument selects the save path without cross copying template
		// properties.
		return saveLayout(fcRhsLayout, action,loginId, null);
	}

}
