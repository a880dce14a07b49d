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
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class FcLayoutViewHandler implements FcLayoutConstants, FcLayoutRhsConstants {

	/**
	 * Get the list of templates of a particular templateCategoryId on the basis
	 * of the parameters sent
	 * 
	 * @param loginId
	 * @param columnName
	 * @param isAscending
	 * @param templateCategoryId
	 * @param domainName
	 *            domain name
	 * @param searchText
	 *            has search text
	 * @return
	 */

	public static ArrayList getTemplates(Long loginId, String columnName, Boolean isAscending, Long templateCategoryId, String domainName, ArrayList domainNameList, String searchText, ArrayList<String> selectedDomainList) {
		ArrayList list = new ArrayList();
		try {
			Criteria crit = null;
			boolean isZMONITEnabled =Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("ZMONIT_ENABLED"));
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();

			if(selectedDomainList != null && !selectedDomainList.isEmpty()){
				for(int i=0;i<selectedDomainList.size();i++){
					if(crit == null){
						crit = new Criteria(Column.getColumn("FcLayout", "DOMAIN_NAME"), selectedDomainList.get(i),
								0);
					}
					else{
						crit = crit.or(new Criteria(Column.getColumn("FcLayout", "DOMAIN_NAME"), selectedDomainList.get(i),
								0));
					}
				}
				crit = crit.or(new Criteria(Column.getColumn("FcLayout", "DOMAIN_NAME"), null, 0));
			}else if (domainName != null) {
				crit = new Criteria(Column.getColumn("FcLayout", "DOMAIN_NAME"), domainName, 0);
				crit = crit.or(new Criteria(Column.getColumn("FcLayout", "DOMAIN_NAME"), null, 0));
			} else {
				if (domainNameList == null || domainNameList.size() == 0) {
					domainNameList = HDTDomainHandler.getDomainNamesList(loginId);
				}
				String[] domainList = StrUtil.getStringArray(domainNameList);
				if (domainList != null) {
					if (crit != null) {
						crit = crit.and(new Criteria(Column.getColumn("FcLayout", "DOMAIN_NAME"), domainList, 8));						
					} else {
						crit = new Criteria(Column.getColumn("FcLayout", "DOMAIN_NAME"), domainList, 8);
					}
					// also include layouts that have no domain
					crit = crit.or(new Criteria(Column.getColumn("FcLayout", "DOMAIN_NAME"), null, 0));
				}
			}
		

		Long[] layoutIds = FcTemplateAuthorization.getAuthorizedLayoutIds(templateCategoryId, loginId, "FcHDTtoAllLayoutMapping", "FcHDTtoLayoutMapping", "LOGIN_ID");
		if (layoutIds != null) {
			crit = crit.and(new Criteria(Column.getColumn("FcLayout", "LAYOUT_ID"), layoutIds, 8));
		}
		SelectQuery query = new SelectQueryImpl(Table.getTable("FcLayout"));
		if (crit != null) {
			query.setCriteria(crit);
		}
		if (columnName != null && isAscending != null) {
			query.addSortColumn(new SortColumn("FcLayout", columnName, isAscending.booleanValue()));
		}
		query.addSelectColumn(Column.getColumn("FcLayout", "*"));
		DataObject dataObj = CommonUtil.getPersistence().get(query);

		Criteria criteria = new Criteria(Column.getColumn("FcLayout", "TEMPLATE_CATEGORY_ID"), templateCategoryId, 0);

		criteria = criteria.and(new Criteria(Column.getColumn("FcLayout", "DEFAULT_VALUE"), TEMPLATEBEHAVIOUR_DEFAULT, 1));
		criteria = criteria.and(new Criteria(Column.getColumn("FcLayout", "DEFAULT_VALUE"), TEMPLATEBEHAVIOUR_UPDATEONLY, 1));
		criteria = criteria.and(new Criteria(Column.getColumn("FcLayout", "DEFAULT_VALUE"), TEMPLATEBEHAVIOUR_HIDDEN, 1));
		
		if(searchText!=null && !searchText.equals("")){
			Criteria crit1=new Criteria(Column.getColumn("FcLayout", "LAYOUT_NAME"),searchText,12);
			crit1=crit1.or(new Criteria(Column.getColumn("FcLayout", "LAYOUT_DESCRIPTION"),searchText,12));	
			criteria = criteria.and(crit1);
		}
		
		HashMap<Long, String> loginIdVsNameMap = HelpdeskUtil.getLoginIdVsSamMap();
		Iterator it = dataObj.getRows("FcLayout", criteria);
		while (it.hasNext()) {
			Row r = (Row) it.next();
			Properties p = new Properties();
			p.put("LAYOUT_NAME", r.get("LAYOUT_NAME"));

			Long layoutId = (Long)r.get("LAYOUT_ID");
			p.put("LAYOUT_ID", layoutId);

			p.put("LAYOUT_DESCRIPTION", (r.get("LAYOUT_DESCRIPTION") == null ? "" : (String) (String) r.get("LAYOUT_DESCRIPTION")));
			Long modifiedOn = (Long) r.get("MODIFIED_TIME");
			p.put("MODIFIED_TIME",DateTimeUtil.formatDate(modifiedOn, loginId));

			Long creationTime = (Long) r.get("CREATED_TIME");
			p.put("CREATED_TIME", DateTimeUtil.formatDate(creationTime, loginId));

			String layoutDomainName = (r.get("DOMAIN_NAME") == null ? "" : (String) (String) r.get("DOMAIN_NAME"));
			p.put("DOMAIN_NAME", layoutDomainName);

			Long createdBy = (Long) r.get("CREATED_BY");
			if (!createdBy.equals(0l)) {
				p.put("CREATED_BY", loginIdVsNameMap.get(createdBy));
			} else {
				p.put("CREATED_BY", "-");
			}
			// layouts created by login 1 show the zmonit display name when zmonit is enabled
			if(createdBy.equals(1l) && isZMONITEnabled)
			{
				p.put("CREATED_BY", rb.getString("admp.common.zmonit_admp_disp_name"));
			}
			list.add(p);
		}

		}catch (Exception e) { 
			e.printStackTrace();
		}
		return list;
	}

	public static ArrayList getSearchedTemplateGroupCategoryIds(String searchText) {
		ArrayList templateGroupCategoryIds = new ArrayList();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("FcTemplateGroupCategory"));
			query.addSelectColumn(Column.getColumn("FcTemplateGroupCategory", "*"));
			Criteria crit = new Criteria(Column.getColumn("FcTemplateGroupCategory", "TEMPLATE_GROUP_CATEGORY_NAME"), "*" + searchText + "*",
					2);
			query.setCriteria(crit);
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			Iterator it = dataObj.getRows("FcTemplateGroupCategory");
			Long templateGroupId = null;
			Row r = null;
			while (it.hasNext()) {
				r = (Row) it.next();
				templateGroupId = (Long) r.get("TEMPLATE_GROUP_CATEGORY_ID");
				templateGroupCategoryIds.add(templateGroupId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return templateGroupCategoryIds;
	}

	public static ArrayList getTableTemplates(AdventNetResourceBundle rb, Long loginId, String columnName, Boolean isAscending, Long templateCategoryId,
			Criteria search_crit, String viewType, Integer filterIndexValue, ArrayList groupCategoryList, ADMPAuthObject authObject) {
					
		ArrayList templateList = new ArrayList();
		try {
				ArrayList usingLayoutIds = new ArrayList();
				usingLayoutIds.addAll(AutomationUtil.getWFReqLayoutIds());
				usingLayoutIds.addAll(AutomationUtil.getAutomationLayoutIds());
				usingLayoutIds.addAll(AutomationUtil.getAutomationPolicyLayoutIds());
				boolean areAllLayoutsSelectedForTemplateCategory = false;
				Long groupCategoryID = null;
				String groupName = "";
				int groupCategorylength = groupCategoryList.size();
				int startIndex = 0;
				Properties prop;

				if (filterIndexValue != null && filterIndexValue != 0)  {
					startIndex = filterIndexValue - 1;
					prop = (Properties) groupCategoryList.get(startIndex);
					groupCategoryID = (Long) prop.get("subCategoryId");
					groupCategorylength = startIndex + 1;
				}
				Long[] layoutIds = null;
				JSONObject layoutList = new JSONObject();
				if(loginId != 1l) {
					layoutList = getAuthorizedLayoutIdsJSON(templateCategoryId, loginId, false);
					areAllLayoutsSelectedForTemplateCategory = layoutList.getBoolean("isAllSelected");
					if(!areAllLayoutsSelectedForTemplateCategory && layoutList.has("layoutIds")){
						layoutIds = (Long[])layoutList.get("layoutIds");
					}
				}
				for (int i = startIndex; i < groupCategorylength; i++) {
				
				ArrayList list = new ArrayList();

				if (viewType.equalsIgnoreCase("groupView")) {
						prop = (Properties) groupCategoryList.get(i);
						groupCategoryID = (Long) prop.get("subCategoryId");
				} 
				else {
					groupCategorylength = 0;
					
				}

			Join join =  new Join("FcLayout", "FcTemplateGroupCategory",new String[]{"TEMPLATE_GROUP_CATEGORY_ID"},new String[]{"TEMPLATE_GROUP_CATEGORY_ID"},2);
			SelectQuery query = new SelectQueryImpl(Table.getTable("FcLayout"));
				query.addJoin(join);
			
			if (columnName != null && isAscending != null && !columnName.equals("TEMPLATE_GROUP_CATEGORY_ID")) {
					query.addSortColumn(new SortColumn("FcLayout", columnName, isAscending.booleanValue()));
			}
				else if (columnName != null && isAscending != null && columnName.equals("TEMPLATE_GROUP_CATEGORY_ID")) {
					query.addSortColumn(new SortColumn("FcTemplateGroupCategory", "TEMPLATE_GROUP_CATEGORY_NAME", isAscending.booleanValue()));
				}
				query.addSelectColumn(Column.getColumn("FcLayout", "*"));
				
				Criteria criteria = new Criteria(Column.getColumn("FcLayout", "TEMPLATE_CATEGORY_ID"), templateCategoryId, 0);
				criteria = criteria.and(new Criteria(Column.getColumn("FcLayout", "DEFAULT_VALUE"), TEMPLATEBEHAVIOUR_DEFAULT, 1));
				criteria = criteria.and(new Criteria(Column.getColumn("FcLayout", "DEFAULT_VALUE"), TEMPLATEBEHAVIOUR_UPDATEONLY, 1));
				criteria = criteria.and(new Criteria(Column.getColumn("FcLayout", "DEFAULT_VALUE"), TEMPLATEBEHAVIOUR_HIDDEN, 1));
				if(loginId != 1l && layoutIds != null){
				criteria = criteria.and(new Criteria(Column.getColumn("FcLayout", "LAYOUT_ID"), layoutIds, 8));
			} else if(loginId != 1l && !areAllLayoutsSelectedForTemplateCategory){ // no layouts are mapped to this technician
				if(LicenseMgr.getInstance().isFreeEdition() || LicenseMgr.getInstance().isStandardLicense()){ // free or standard edition: no restriction
				} else { // other editions: no layout has been mapped, so nothing is shown
					return templateList;
				}
			}
				if (groupCategoryID != null) {
			criteria = criteria.and(new Criteria(Column.getColumn("FcLayout", "TEMPLATE_GROUP_CATEGORY_ID"), groupCategoryID, 0));
					
				}
				if (search_crit != null) {
					criteria = criteria.and(search_crit);
				}

		 		// domain asymmetry
				Properties templateActionDetails = getTemplateActionDetails(templateCategoryId);
				Long actionId = (Long) templateActionDetails.get("VIEW_TEMPLATE_ACTION_ID");
				ArrayList domainNameList = HDTDomainHandler.getSelectedDomainList(actionId, authObject);
				String[] domainList = StrUtil.getStringArray(domainNameList);
				if (domainList != null) {
					Criteria crit = new Criteria(Column.getColumn("FcLayout", "DOMAIN_NAME"), domainList, 8);
					crit = crit.or(new Criteria(Column.getColumn("FcLayout", "DOMAIN_NAME"), null, 0));
			
					criteria = criteria.and(crit);
				}

			query.setCriteria(criteria);
				DataObject dataObj = CommonUtil.getPersistence().get(query);
	
			HashMap<Long, String> loginIdVsNameMap = HelpdeskUtil.getLoginIdVsSamMap();
			Iterator it = dataObj.getRows("FcLayout");

			HashMap<String, Boolean> domainDelegationMap = new HashMap<String, Boolean>();
				
			while (it.hasNext()) {
					Row r = (Row) it.next();
					Properties props = new Properties();
		 			props.put("LAYOUT_NAME", rb.getString((String) r.get("LAYOUT_NAME")));

					Long layoutId = (Long)r.get("LAYOUT_ID");
					props.put("LAYOUT_ID", layoutId);
 			props.put("LAYOUT_DESCRIPTION", rb.getString((r.get("LAYOUT_DESCRIPTION") == null ? ""
							: (String) (String) r.get("LAYOUT_DESCRIPTION"))));

					Long modifiedOn = (Long) r.get("MODIFIED_TIME");
					props.put("MODIFIED_TIME", DateTimeUtil.formatDate(modifiedOn, loginId));

					Long creationTime = (Long) r.get("CREATED_TIME");
					props.put("CREATED_TIME", DateTimeUtil.formatDate(creationTime, loginId));

					String layoutDomainName = (String) r.get("DOMAIN_NAME");

					groupCategoryID = (Long) r.get("TEMPLATE_GROUP_CATEGORY_ID");

					props.put("subCategoryId", groupCategoryID);

					groupName = FcLayoutUtil.getGroupCategoryName(groupCategoryID);

					props.put("TEMPLATE_GROUP_CATEGORY_ID", groupName);

					if(layoutDomainName == null) {
						layoutDomainName=rb.getString("admp.mgmt.fc_layout_common.all_domains");
					}
					props.put("isModifyAuthorized", true);

					if(!layoutDomainName.equals(rb.getString("admp.mgmt.fc_layout_common.all_domains"))) {
						if(domainDelegationMap.containsKey(layoutDomainName)) {
							props.put("isModifyAuthorized", domainDelegationMap.get(layoutDomainName));
				} else {
							Long modifyActionId = FcLayoutUpdateHandler.getTemplateActionIdForLayoutId(layoutId.toString(), false, true);
							if(modifyActionId != null) {
								Boolean isAuthorized = HelpdeskUtil.isAuthorized(authObject, layoutDomainName, modifyActionId);
								props.put("isModifyAuthorized", isAuthorized);
								domainDelegationMap.put(layoutDomainName, isAuthorized);
							}
						}
					}

		 			props.put("DOMAIN_NAME", layoutDomainName);

					Long createdBy = (Long) r.get("CREATED_BY");
					if (!createdBy.equals(0l)) {
						props.put("CREATED_BY", loginIdVsNameMap.get(createdBy));
					} else {
						props.put("CREATED_BY", "-");
					}
					if(usingLayoutIds.contains(layoutId)) {
						props.put("IS_DELETION_ALLOWED", "false");
					} else {
				props.put("IS_DELETION_ALLOWED", "true");
					}

					props.put("uniqueId", layoutId);
					props.put("chkBoxId", layoutId);

					list.add(props);
				}
				
				if (viewType.equalsIgnoreCase("groupView")) {
					if (list.size() != 0) {
						Hashtable directUsersHash = new Hashtable();
						directUsersHash.put("GROUP_NAME", groupName);
						directUsersHash.put("uniqueId", groupCategoryID);
						directUsersHash.put("ClassType", "Group");						
						directUsersHash.put("GROUP_ID", groupCategoryID);
						directUsersHash.put("IMG_CLASS", "icn-greyUser");
						directUsersHash.put("CHILD_LIST", list);
						templateList.add(directUsersHash);
					
					}
					
				} 
				else {
					templateList = list;
					
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return templateList;
	}

	public static ArrayList getGroupCategoryList(Long templateCategoryId, AdventNetResourceBundle rb, Boolean isCategorySort, Boolean isAscending) {
		ArrayList templateGroups = new ArrayList();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("FcTemplateGroupCategory"));
			Criteria cri = new Criteria(Column.getColumn("FcTemplateGroupCategory", "TEMPLATE_CATEGORY_ID"), templateCategoryId, 0);
			query.setCriteria(cri);
			query.addSelectColumn(Column.getColumn("FcTemplateGroupCategory", "*"));

			if (isCategorySort.equals(Boolean.TRUE) && isAscending != null) {
				query.addSortColumn(new SortColumn("FcTemplateGroupCategory", "TEMPLATE_GROUP_CATEGORY_NAME", isAscending.booleanValue()));
			}

			DataObject dataObject = CommonUtil.getPersistence().get(query);
			Iterator iter = dataObject.getRows("FcTemplateGroupCategory");
			Row row;
			while (iter.hasNext()) {
				row = (Row) iter.next();
				Properties props = new Properties();

				String subTemplateName = (String) row.get("TEMPLATE_GROUP_CATEGORY_NAME");

			props.put("subCategoryName", subTemplateName);

				long subTemplateId = (Long) row.get("TEMPLATE_GROUP_CATEGORY_ID");
				props.put("subCategoryId", subTemplateId);
					templateGroups.add(props);
				}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return templateGroups;
		}

	public static JSONArray getFilterList(ArrayList subTemplates) {
		JSONArray filtersList = new JSONArray();
		try {
			JSONObject filtersDetails = new JSONObject();
			JSONArray childList = new JSONArray();
			Properties props;
			JSONObject details = new JSONObject();
			details.put("value", 0);
			details.put("label", "All");
			childList.put(details);
			for (int i = 0; i < subTemplates.size(); i++) {
				props = (Properties) subTemplates.get(i);
				details = new JSONObject();
				details.put("value", i + 1);
				details.put("label", props.get("subCategoryName"));
				childList.put(details);
			}
			filtersDetails.put("optionList", childList);
			filtersList.put(filtersDetails);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return filtersList;

	}

	/**
	 * This method returns layoutName for given layoutId
	 * @param layoutId
	 * @param rb if rb is not null, then this method returns i18n for layout name
	 * @return
	 */
	
	public static String getLayoutName(Long layoutId, AdventNetResourceBundle rb) {
		String layoutName = "";
		try {
			Criteria criteria = new Criteria(Column.getColumn("FcLayout", "LAYOUT_ID"), layoutId, 0);
			DataObject dataObj = CommonUtil.getPersistence().get("FcLayout", criteria);
			if (!dataObj.isEmpty()) {
				Row row = dataObj.getFirstRow("FcLayout");
				if(row.get("LAYOUT_NAME") != null && rb != null) {
					layoutName = rb.getString( (String) row.get("LAYOUT_NAME") );
				} else if (row.get("LAYOUT_NAME") != null) {
					layoutName = (String) row.get("LAYOUT_NAME");
				}
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return layoutName;
	}
		}
