package com.adventnet.sym.adsm.common.server.layout;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.TechnicianDataHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class FcLayoutViewHandler implements FcLayoutConstants,FcLayoutRhsConstants
{
	/**
	 * Builds the layouts one login may use for one template category. The result holds
	 * isAllSelected, defaultLayoutId and layoutList, and layoutName is filled only when
	 * isLayoutNameReqrd is true. isHDTEdit is unboxed, so a null value throws and an empty object
	 * is returned.
	 */
	public static JSONObject getAuthorizedLayouts(Long loginId,Long templateCategoryId,AdventNetResourceBundle rb,boolean isLayoutNameReqrd,String[] domainName,Boolean isHDTEdit){
			JSONObject layoutListObj = new JSONObject();
		try{
			JSONArray layoutList = new JSONArray();
			
			Criteria criteria = new Criteria(Column.getColumn("FcHDTtoAllLayoutMapping","LOGIN_ID"), loginId,0);
			criteria = criteria.and(new Criteria(Column.getColumn("FcHDTtoAllLayoutMapping","TEMPLATE_CATEGORY_ID"), templateCategoryId,0));
			if(isHDTEdit)
			{
				// In edit mode, the USER_DATA mapping rows are read. Otherwise, the RESULT_DATA
				// rows are read. The same choice is repeated for FcHDTtoLayoutMapping below.
				criteria = criteria.and(new Criteria(Column.getColumn("FcHDTtoAllLayoutMapping","TYPE_OF_DATA"), DelegationUtil.USER_DATA,0));
			}
			else
			{
				criteria = criteria.and(new Criteria(Column.getColumn("FcHDTtoAllLayoutMapping","TYPE_OF_DATA"), DelegationUtil.RESULT_DATA,0));
			}
			DataObject dataObj = CommonUtil.getPersistence().get("FcHDTtoAllLayoutMapping", criteria);
			
			boolean isAllSelected = false;
			if (!dataObj.isEmpty())
			{
				Row r = dataObj.getFirstRow("FcHDTtoAllLayoutMapping");
				// Only the first matching row is read. If several rows match this login, category
				// and data type, the rest are ignored.
				isAllSelected = ((Boolean)r.get("IS_ALL_SELECTED")).booleanValue();
			}
			layoutListObj.put("isAllSelected", isAllSelected);
			ArrayList defaultLayoutId = new ArrayList();
			if(!isAllSelected)
			{
				Criteria crit = new Criteria(Column.getColumn("FcHDTtoLayoutMapping", "LOGIN_ID"), loginId, 0);
				crit = crit.and(new Criteria(Column.getColumn("FcHDTtoLayoutMapping", "TEMPLATE_CATEGORY_ID"), templateCategoryId, 0));
				if(isHDTEdit)
				{
					crit = crit.and(new Criteria(Column.getColumn("FcHDTtoLayoutMapping", "TYPE_OF_DATA"), DelegationUtil.USER_DATA, 0));
				}
				else
				{
					crit = crit.and(new Criteria(Column.getColumn("FcHDTtoLayoutMapping", "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA, 0));
				}
				
				// A layout matches if it passes the domainName criterion or has no DOMAIN_NAME at
				// all. Layouts with a null DOMAIN_NAME are therefore offered for every domain.
				Criteria domainCrit = new Criteria(Column.getColumn("FcLayout","DOMAIN_NAME"), (Object)domainName, 8);
				domainCrit = domainCrit.or(new Criteria(Column.getColumn("FcLayout","DOMAIN_NAME"), null, 0));
				crit= crit.and(domainCrit);
				
				SelectQuery query = new SelectQueryImpl(Table.getTable("FcLayout"));
				query.addSelectColumn(Column.getColumn(null, "*"));
				// Only this branch sorts by LAYOUT_NAME. In the all-selected branch, the order of
				// layoutList comes from getLayoutsForHDT.
				query.addSortColumn(new SortColumn("FcLayout","LAYOUT_NAME",true));
				query.addJoin(new Join ("FcLayout","FcHDTtoLayoutMapping", new String[]{"LAYOUT_ID"},new String[]{"LAYOUT_ID"}, 2));
				query.setCriteria(crit);
				
				DataObject dataObject = CommonUtil.getPersistence().get(query);
				
				Iterator it = dataObject.getRows("FcHDTtoLayoutMapping");
				while(it.hasNext())
				{
					Row row = (Row)it.next();
					Long layoutId = (Long) row.get("LAYOUT_ID");
					boolean isDefaultLayout = ((Boolean) row.get("IS_DEFAULT_LAYOUT")).booleanValue();
					JSONObject layoutJSONObj = new JSONObject();
					layoutJSONObj.put("layoutId", layoutId);
					if(isLayoutNameReqrd) {
						Criteria crit1 = new Criteria(Column.getColumn("FcLayout", "LAYOUT_ID"), layoutId, 0);
					    // The layout row comes from the joined result already fetched, so no extra
					    // query runs per layout.
					    Row r1 = dataObject.getRow("FcLayout",crit1);
						// LAYOUT_NAME is used as a resource-bundle key, and the localized text is
						// what gets returned.
						layoutJSONObj.put("layoutName", rb.getString((String)r1.get("LAYOUT_NAME")));
						
					}
					if(isDefaultLayout) {
						defaultLayoutId.add(layoutId);
					}
					
					layoutList.put(layoutJSONObj);
				}
			}else {
				
				Criteria crit = new Criteria(Column.getColumn("FcHDTtoLayoutMapping", "LOGIN_ID"), loginId, 0);
				crit = crit.and(new Criteria(Column.getColumn("FcHDTtoLayoutMapping", "TEMPLATE_CATEGORY_ID"), templateCategoryId, 0));
				if(isHDTEdit)
				{
					crit = crit.and(new Criteria(Column.getColumn("FcHDTtoLayoutMapping", "TYPE_OF_DATA"), DelegationUtil.USER_DATA, 0));
				}
				else
				{
					crit = crit.and(new Criteria(Column.getColumn("FcHDTtoLayoutMapping", "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA, 0));
				}

				Criteria domainCrit = new Criteria(Column.getColumn("FcLayout","DOMAIN_NAME"), (Object)domainName, 8);
				domainCrit = domainCrit.or(new Criteria(Column.getColumn("FcLayout","DOMAIN_NAME"), null, 0));
				crit= crit.and(domainCrit);


				SelectQuery query = new SelectQueryImpl(Table.getTable("FcLayout"));
				query.addSelectColumn(Column.getColumn(null, "*"));
				query.addJoin(new Join ("FcLayout","FcHDTtoLayoutMapping", new String[]{"LAYOUT_ID"},new String[]{"LAYOUT_ID"}, 2));
				query.setCriteria(crit);
				
								
				DataObject dataObject = CommonUtil.getPersistence().get(query);
				
				Iterator it = dataObject.getRows("FcHDTtoLayoutMapping");
				
				while(it.hasNext())
				{
					Row row = (Row)it.next();
					
					// When all layouts are selected, every mapped layout ID is added to the
					// default list. IS_DEFAULT_LAYOUT is not checked in this branch.
					defaultLayoutId.add((Long) row.get("LAYOUT_ID"));
				}
				ArrayList<Properties> list = getLayoutsForHDT(templateCategoryId, loginId,domainName,"");
				for(Properties prop:list) {
					JSONObject layoutJSONObj = new JSONObject();
					layoutJSONObj.put("layoutName", rb.getString(prop.getProperty("LAYOUT_NAME")));
					layoutJSONObj.put("layoutId", prop.get("LAYOUT_ID"));
					layoutList.put(layoutJSONObj);
				}
			}
 			 
			// The default IDs are stored as ArrayList.toString(), not as a JSON array. For
			// example, IDs 3 and 7 become the string "[3, 7]".
			layoutListObj.put("defaultLayoutId", defaultLayoutId.toString());
			layoutListObj.put("layoutList", layoutList);
		}catch(Exception e){
			e.printStackTrace();
		}
		return layoutListObj;
	}



	/**
	 * Uses the non-edit (RESULT_DATA) mappings.
	 */
	public static String getAllAuthorizedLayouts(Long loginId,AdventNetResourceBundle rb,String[] domainName){
		return getAllAuthorizedLayouts(loginId,rb,domainName,false);
	}
	/*
	 * {
	 * 		"user": {
	 * 				"creation" : {
	 *						"isAllSelected":boolean,
	 * 						"defaultLayoutId" : "<Default layout id as string separated by comma>",
	 * 						"layoutList" : [ {
	 * 										"layoutName" :<layout name>,
	 * 										"layoutId" : <layoutId>
	 * 										} ]												
	 * 					}
	 * 		}
	 * }
	 */
	public static String getAllAuthorizedLayouts(Long loginId,AdventNetResourceBundle rb,String[] domainName,Boolean isHDTEdit){
		JSONObject layoutsJSONObj =new JSONObject();
		try{
			JSONObject userLayoutsObj =new JSONObject();
			JSONObject contactLayoutsObj =new JSONObject();
			JSONObject computerLayoutsObj =new JSONObject();
			JSONObject groupLayoutsObj =new JSONObject();
			JSONObject ouLayoutsObj =new JSONObject();
			
			// The same lookup runs once for each object type, for both creation and modification,
			// which makes ten queries per call. All of them request layout names.
			JSONObject userCreationTemplatesObj = getAuthorizedLayouts(loginId, FcExecuteActionConstants.userCreationTemplateCategoryId,rb, true,domainName,isHDTEdit);
			userLayoutsObj.put("creation", userCreationTemplatesObj);
			
			JSONObject userModificationTemplatesObj = getAuthorizedLayouts(loginId, FcExecuteActionConstants.userModificationTemplateCategoryId,rb, true,domainName,isHDTEdit);
			userLayoutsObj.put("modification", userModificationTemplatesObj);
			
			
			layoutsJSONObj.put("user", userLayoutsObj);
			
			JSONObject contactCreationTemplatesObj = getAuthorizedLayouts(loginId, FcExecuteActionConstants.contactCreationTemplateCategoryId,rb, true,domainName,isHDTEdit);
			contactLayoutsObj.put("creation", contactCreationTemplatesObj);
			
			JSONObject contactModificationTemplatesObj = getAuthorizedLayouts(loginId, FcExecuteActionConstants.contactModificationTemplateCategoryId,rb, true,domainName,isHDTEdit);
			contactLayoutsObj.put("modification", contactModificationTemplatesObj);
			
			layoutsJSONObj.put("contact", contactLayoutsObj);
			
			JSONObject computerCreationTemplatesObj = getAuthorizedLayouts(loginId, FcExecuteActionConstants.computerCreationTemplateCategoryId,rb, true,domainName,isHDTEdit);
			computerLayoutsObj.put("creation", computerCreationTemplatesObj);
			
			JSONObject computerModificationTemplatesObj = getAuthorizedLayouts(loginId, FcExecuteActionConstants.computerModificationTemplateCategoryId,rb, true,domainName,isHDTEdit);
			computerLayoutsObj.put("modification", computerModificationTemplatesObj);
		
			
			layoutsJSONObj.put("computer", computerLayoutsObj);
			
			JSONObject ouCreationTemplatesObj = getAuthorizedLayouts(loginId, FcExecuteActionConstants.ouCreationTemplateCategoryId,rb, true,domainName,isHDTEdit);
			ouLayoutsObj.put("creation", ouCreationTemplatesObj);
			
			JSONObject ouModificationTemplatesObj = getAuthorizedLayouts(loginId, FcExecuteActionConstants.ouModificationTemplateCategoryId,rb, true,domainName,isHDTEdit);
			ouLayoutsObj.put("modification", ouModificationTemplatesObj);
			
			layoutsJSONObj.put("OU", ouLayoutsObj);
			
			JSONObject groupCreationTemplatesObj = getAuthorizedLayouts(loginId, FcExecuteActionConstants.groupCreationTemplateCategoryId,rb, true,domainName,isHDTEdit);
			groupLayoutsObj.put("creation", groupCreationTemplatesObj);
			
			JSONObject groupModificationTemplatesObj = getAuthorizedLayouts(loginId, FcExecuteActionConstants.groupModificationTemplateCategoryId,rb, true,domainName,isHDTEdit);
			groupLayoutsObj.put("modification", groupModificationTemplatesObj);
			
			layoutsJSONObj.put("group", groupLayoutsObj);
			
		}catch(Exception  e){
			// An exception stops the remaining categories. The JSON built up to that point is
			// still returned as a string.
			e.printStackTrace();
		}
		return layoutsJSONObj.toString();
	}

	public static Hashtable getAuthorizedLayouts(Long[] loginIds,AdventNetResourceBundle rb) {
		// The non-edit path never reads the direct-user list, so an empty list is enough here.
		return getAuthorizedLayouts(loginIds,rb,false,new ArrayList());
	}
	public static Hashtable getAuthorizedLayouts(Long[] loginIds,AdventNetResourceBundle rb,Boolean isHDTEdit) {
		return getAuthorizedLayouts(loginIds,rb,isHDTEdit,TechnicianDataHandler.getDirectUsers());
	}
	
	/**
	 * Returns a map from login ID to a Hashtable. That Hashtable is empty when all layouts are
	 * selected or no mapping rows exist; otherwise it holds what getAllLayoutList returns. On
	 * error, the entries added so far are returned.
	 */
	public static Hashtable getAuthorizedLayouts(Long[] loginIds,AdventNetResourceBundle rb,Boolean isHDTEdit,ArrayList directUsersList) {
		Hashtable loginIdVsAllSelected = new Hashtable();
		Hashtable loginIdVsTemplateCategory = new Hashtable();//For HDT
		Hashtable loginIdVsDomainRoles = new Hashtable();
		ArrayList<Long> selectedList = new ArrayList<Long>();
		try {
			Criteria crit = null;
			if(isHDTEdit)
			{
				ArrayList<Long> selectedDirectUserArrayList = new ArrayList<Long>();
				ArrayList<Long> selectedInDirectUserArrayList = new ArrayList<Long>();

				for(Long id:loginIds) {
					// Membership is checked with ArrayList.contains, so a Long in directUsersList
					// is matched by value, not by reference.
					if(directUsersList.contains(id)){
						selectedDirectUserArrayList.add(id);
					}else{
						selectedInDirectUserArrayList.add(id);
					}
				}

				Long[] selectedDirectUserArray = new Long[selectedDirectUserArrayList.size()];
				selectedDirectUserArray = selectedDirectUserArrayList.toArray(selectedDirectUserArray);

				Long[] selectedInDirectUserArray = new Long[selectedInDirectUserArrayList.size()];
				selectedInDirectUserArray = selectedInDirectUserArrayList.toArray(selectedInDirectUserArray);

				// A login ends up in exactly one of the two arrays, even if it is not a direct
				// user.
				Criteria criteria = new Criteria(Column.getColumn("FcHDTtoAllLayoutMapping", "LOGIN_ID"), selectedDirectUserArray, 8);
				criteria = criteria.and(new Criteria(Column.getColumn("FcHDTtoAllLayoutMapping","TYPE_OF_DATA"), DelegationUtil.USER_DATA,0));

				crit = new Criteria(Column.getColumn("FcHDTtoAllLayoutMapping", "LOGIN_ID"), selectedInDirectUserArray, 8);
				crit = crit.and(new Criteria(Column.getColumn("FcHDTtoAllLayoutMapping","TYPE_OF_DATA"), DelegationUtil.RESULT_DATA,0));


				// In edit mode, direct users are matched on USER_DATA rows and all other logins on
				// RESULT_DATA rows. The two groups are joined by OR, so each login is looked up by
				// only one data type.
				crit = crit.or(criteria);
			}else {
				crit = new Criteria(Column.getColumn("FcHDTtoAllLayoutMapping", "LOGIN_ID"), loginIds, 8);
				
				crit = crit.and(new Criteria(Column.getColumn("FcHDTtoAllLayoutMapping","TYPE_OF_DATA"), DelegationUtil.RESULT_DATA,0));

			}
			DataObject dataObj = CommonUtil.getPersistence().get("FcHDTtoAllLayoutMapping", crit);

			if (!dataObj.isEmpty())
			{
				Iterator ite = dataObj.getRows("FcHDTtoAllLayoutMapping");
				while(ite.hasNext()){
					Row row = (Row)ite.next();
					Long loginId = (Long) row.get("LOGIN_ID");
					Long templateCategoryId = (Long) row.get("TEMPLATE_CATEGORY_ID");
					boolean isAllSelected = ((Boolean) row.get("IS_ALL_SELECTED")).booleanValue();
					
					if(loginIdVsAllSelected.get(loginId) == null){
						loginIdVsAllSelected.put(loginId, isAllSelected);
					}
					// Once any template category for a login has IS_ALL_SELECTED false, the
					// login's overall flag stays false. For example, rows true, false, true give
					// false, and later true rows never set it back.
					if (((Boolean) loginIdVsAllSelected.get(loginId)).booleanValue() && !isAllSelected) {
						loginIdVsAllSelected.put(loginId, isAllSelected);
					}
					
					if(loginIdVsTemplateCategory.get(loginId) == null) {
						loginIdVsTemplateCategory.put(loginId,new Hashtable<Long, Boolean>());
					}
					Hashtable templateCategoryVsIsAllSelected = (Hashtable) loginIdVsTemplateCategory.get(loginId);
					// Records the flag for each template category. It is later passed on so
					// getAllLayoutList can handle mixed logins category by category.
					templateCategoryVsIsAllSelected.put(templateCategoryId, isAllSelected);
				}
			}
			for(Long loginId : loginIds){
				// A login with no FcHDTtoAllLayoutMapping row is treated like an all-selected
				// login. Both get an empty Hashtable, so callers cannot tell "no rows" from "all
				// selected" here.
				if(loginIdVsAllSelected.get(loginId) == null || ((Boolean) loginIdVsAllSelected.get(loginId)).booleanValue() ) {
					loginIdVsDomainRoles.put(loginId,new Hashtable<Long, Boolean>());
				}else {
					selectedList.add(loginId);
				}
			}
			if (selectedList.size() > 0) {
				Long[] selectedLoginIds = new Long[selectedList.size()];
				selectedLoginIds = selectedList.toArray(selectedLoginIds);
				// Only logins whose combined flag is false reach getAllLayoutList. The two key
				// sets do not overlap, so putAll adds entries beside the empty placeholders rather
				// than replacing them.
				loginIdVsDomainRoles.putAll(getAllLayoutList(selectedLoginIds, rb,loginIdVsTemplateCategory));
			}
			

		} catch (Exception e) {
			e.printStackTrace();
		}

		return loginIdVsDomainRoles;

	}
	
	/**
	 * Does the same as the login version, using group mapping rows. There is no data-type filter
	 * here.
	 */
	public static Hashtable getAuthorizedLayoutsForGroup(Long[] groupIds,AdventNetResourceBundle rb) {
		Hashtable groupIdVsAllSelected = new Hashtable();
		Hashtable groupIdVsTemplateCategory = new Hashtable();//For HDT
		Hashtable groupIdVsDomainRoles = new Hashtable();
		ArrayList<Long> selectedList = new ArrayList<Long>();
		try {
			Criteria crit = new Criteria(Column.getColumn("FcHDTGroupToAllLayoutMapping", "GROUP_ID"), groupIds, 8);
			DataObject dataObj = CommonUtil.getPersistence().get("FcHDTGroupToAllLayoutMapping", crit);

			if (!dataObj.isEmpty())
			{
				Iterator ite = dataObj.getRows("FcHDTGroupToAllLayoutMapping");
				while(ite.hasNext()){
					Row row = (Row)ite.next();
					Long groupID = (Long) row.get("GROUP_ID");
					Long templateCategoryId = (Long) row.get("TEMPLATE_CATEGORY_ID");
					boolean isAllSelected = ((Boolean) row.get("IS_ALL_SELECTED")).booleanValue();
					
					if(groupIdVsAllSelected.get(groupID) == null){
						groupIdVsAllSelected.put(groupID, isAllSelected);
					}
					// Uses the same rule as for logins: one category with a false flag makes the
					// group's combined flag false.
					if (((Boolean) groupIdVsAllSelected.get(groupID)).booleanValue() && !isAllSelected) {
						groupIdVsAllSelected.put(groupID, isAllSelected);
					}
					
					if(groupIdVsTemplateCategory.get(groupID) == null) {
						groupIdVsTemplateCategory.put(groupID,new Hashtable<Long, Boolean>());
					}
					Hashtable templateCategoryVsIsAllSelected = (Hashtable) groupIdVsTemplateCategory.get(groupID);
					templateCategoryVsIsAllSelected.put(templateCategoryId, isAllSelected);
				}
			}
			for(Long groupID : groupIds){
				if(groupIdVsAllSelected.get(groupID) == null || ((Boolean) groupIdVsAllSelected.get(groupID)).booleanValue() ) {
					groupIdVsDomainRoles.put(groupID,new Hashtable<Long, Boolean>());
				}else {
					selectedList.add(groupID);
				}
			}
			if (selectedList.size() > 0) {
				Long[] selectedGroupIds = new Long[selectedList.size()];
				selectedGroupIds = selectedList.toArray(selectedGroupIds);
				groupIdVsDomainRoles.putAll(getAllLayoutListForADMPGroup(selectedGroupIds, rb,groupIdVsTemplateCategory));
			}
			

		} catch (Exception e) {
			e.printStackTrace();
		}

		return groupIdVsDomainRoles;

	}
	
	
	/**
	 * Fixes isHDTEdit to false and the type to "Group".
	 */
	public static Hashtable getAllLayoutListForADMPGroup(Long[] groupIds,AdventNetResourceBundle rb,Hashtable templateCategoryVsIsAllSelected) {
		return getAllLayoutList(groupIds,rb,templateCategoryVsIsAllSelected,false,"Group");
	}

	/**
	 * Defaults isHDTEdit to false.
	 */
	public static Hashtable getAllLayoutList(Long[] loginIds,AdventNetResourceBundle rb,Hashtable templateCategoryVsIsAllSelected) {
		return getAllLayoutList(loginIds,rb,templateCategoryVsIsAllSelected,false);
	}
	public static Hashtable getAllLayoutList(Long[] loginIds,AdventNetResourceBundle rb,Hashtable templateCategoryVsIsAllSelected, Boolean isHDTEdit) {
		// Fixes the type to "User".
		return getAllLayoutList(loginIds, rb, templateCategoryVsIsAllSelected, isHDTEdit, "User");
	}

	
	
}
