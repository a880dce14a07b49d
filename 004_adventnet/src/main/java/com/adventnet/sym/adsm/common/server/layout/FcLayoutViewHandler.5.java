package com.adventnet.sym.adsm.common.server.layout;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.delegation.TechnicianHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUserHandler;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

// Looks up template and layout names for workflow, HDT and requester users,
// with their filters and default layout handling.
public class FcLayoutViewHandler implements FcLayoutConstants, FcLayoutRhsConstants {

	/**
	 * This gets the template names available for the workflow user based on the given template category id.
	 * @param loginId
	 * @param templateCategoryId
	 * @param domainName
	 * @return
	 */
	public static ArrayList<Properties> getTemplateNamesForWorkflow(Long loginId, Long templateCategoryId, String domainName) {
		// -1 means no workflow status. With a null task id, the HDT-only branch is never taken.
		return getTemplateNamesForWorkflow(loginId, templateCategoryId, domainName, Boolean.FALSE, Integer.valueOf(-1), null);
	}

	/**
	 * This gets the template names available for the workflow user based on the given template category id.
	 * @param loginId
	 * @param templateCategoryId
	 * @param domainName
	 * @param isSelfRequest
	 * @return
	 */
	public static ArrayList<Properties> getTemplateNamesForWorkflow(Long loginId, Long templateCategoryId, String domainName, boolean isSelfRequest) {
		return getTemplateNamesForWorkflow(loginId, templateCategoryId, domainName, isSelfRequest, Integer.valueOf(-1), null);
	}

	/**
	 * This gets the template names available for the workflow user based on the given template category id.
	 * @param loginId
	 * @param templateCategoryId
	 * @param domainName
	 * @param isSelfRequest
	 * @param workflowStatus
	 * @param reqMonitorTaskId
	 * @return
	 */
	public static ArrayList<Properties> getTemplateNamesForWorkflow(Long loginId, Long templateCategoryId, String domainName, boolean isSelfRequest, Integer workflowStatus, Long reqMonitorTaskId) {
		// A startIndex of -1 means unpaged, and the empty searchText means no name filter.
		return getTemplateNamesForWorkflow(loginId, templateCategoryId, domainName, isSelfRequest, -1, "", workflowStatus, reqMonitorTaskId);
	}
	
	/**
	 * This gets the template names available for the workflow user based on the given template category id.
	 * @param loginId
	 * @param templateCategoryId
	 * @param domainName
	 * @param isSelfRequest
	 * @param startIndex
	 * @param searchText
	 * @param workflowStatus
	 * @param reqMonitorTaskId
	 * @return
	 */
	public static ArrayList<Properties> getTemplateNamesForWorkflow(Long loginId, Long templateCategoryId, String domainName, boolean isSelfRequest, int startIndex, String searchText, Integer workflowStatus, Long reqMonitorTaskId) {
		return getTemplateNamesForWorkflow(loginId, templateCategoryId, domainName, isSelfRequest, startIndex, searchText, workflowStatus, reqMonitorTaskId, null);
	}


	/**
	 * This gets the template names available for the workflow user based on the given template category id.
	 * @param loginId
	 * @param templateCategoryId
	 * @param domainName
	 * @param isSelfRequest
	 * @param startIndex
	 * @param searchText
	 * @param workflowStatus
	 * @param reqMonitorTaskId
	 * @param templateGroupCategoryId
	 * @return
	 */
	public static ArrayList<Properties> getTemplateNamesForWorkflow(Long loginId, Long templateCategoryId, String domainName, boolean isSelfRequest, int startIndex, String searchText, Integer workflowStatus, Long reqMonitorTaskId, Long templateGroupCategoryId ) {
		ArrayList<Properties> list = new ArrayList<Properties>();
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		// Layouts with no domain are always visible. The requested domain is OR-ed in only when it
		// is non-empty. The later criteria are ANDed onto this OR.
		Criteria criteria  = new Criteria(Column.getColumn("FcLayout","DOMAIN_NAME"), null, QueryConstants.EQUAL);
		if(domainName != null && !domainName.equals("")) {
			criteria = criteria.or(new Criteria(Column.getColumn("FcLayout","DOMAIN_NAME"), domainName, QueryConstants.EQUAL));
		}
		criteria = criteria.and(new Criteria(Column.getColumn("FcLayout", "TEMPLATE_CATEGORY_ID"), templateCategoryId, QueryConstants.EQUAL));
		criteria = criteria.and(new Criteria(Column.getColumn("FcLayout", "DEFAULT_VALUE"), TEMPLATEBEHAVIOUR_HIDDEN, QueryConstants.NOT_EQUAL));
		// A null or zero group id means any group.
		if(templateGroupCategoryId != null && templateGroupCategoryId != 0) {
			criteria = criteria.and(new Criteria(Column.getColumn("FcLayout", "TEMPLATE_GROUP_CATEGORY_ID"), templateGroupCategoryId, QueryConstants.EQUAL));
		}
		
			try {
				String defaultTemplateId = "";
				if (isSelfRequest) {
					Criteria resultCriteria = null;
					// Self requests use the requester policy mappings under the fixed id -2
					// instead of loginId. loginId is still used to look up the default layout.
					JSONObject authorizedLayouts = FcTemplateAuthorization.getAuthorizedLayouts(Long.valueOf(-2L), templateCategoryId, rb, Boolean.FALSE,"FcRequesterPolicyAllLayoutMap", "FcRequesterPolicytoLayoutMap", "POLICY_ID", domainName);
					Long defaultLayoutId = FcDefaultLayoutHandler.getDefaultLayoutIdForWft(loginId, templateCategoryId, isSelfRequest, domainName);
					// When every layout is allowed, no LAYOUT_ID restriction is added. Otherwise
					// the authorized ids are used. DEFAULT_VALUE rows are added only when no
					// explicit default exists. If nothing is authorized, only the
					// default-behaviour rows remain.
					if (!(authorizedLayouts.getBoolean("isAllSelected"))) {
						Set authorizedLayoutIds = FcTemplateAuthorization.getAuthorizedLayoutIds(authorizedLayouts);
						Criteria defaultTemplateCrit = new Criteria(Column.getColumn("FcLayout", "DEFAULT_VALUE"), TEMPLATEBEHAVIOUR_DEFAULT, QueryConstants.EQUAL);
						if (!authorizedLayoutIds.isEmpty()) {
							resultCriteria = new Criteria(Column.getColumn("FcLayout", "LAYOUT_ID"), authorizedLayoutIds.toArray(), QueryConstants.IN);
							if(defaultLayoutId == null){
								resultCriteria = resultCriteria.or(defaultTemplateCrit);
							}
						} else {
							resultCriteria = defaultTemplateCrit;
						}
					}
					
					if(defaultLayoutId != null){
						defaultTemplateId = defaultLayoutId.toString();
					}
					if (resultCriteria != null) {
						criteria = criteria.and(resultCriteria);
					}
				} else if (!(workflowStatus.equals(-1)) && !(workflowStatus.equals(WorkFlowUtil.WORKFLOW_STATUS_CREATED) && WorkFlowUserHandler.isRequester(loginId))) {
					Criteria resultCriteria = null;
					JSONObject hdt_layoutDetailsJsonObj = FcTemplateAuthorization.getAuthorizedLayouts(loginId, templateCategoryId, rb, false, "FcHDTtoAllLayoutMapping", "FcHDTtoLayoutMapping", "LOGIN_ID", domainName);
					Long defaultLayoutId_htd = FcDefaultLayoutHandler.getDefaultLayoutIdForHdt(loginId, templateCategoryId, domainName);
					Set authorizedLayoutIds = FcTemplateAuthorization.getAuthorizedLayoutIds(hdt_layoutDetailsJsonObj);
					if(!hdt_layoutDetailsJsonObj.getBoolean("isAllSelected")){
						// Layouts applied on earlier boards of this task stay selectable even if
						// they are no longer authorized.
						authorizedLayoutIds.addAll(FcTemplateAuthorization.getPreviousBoardAppliedLayoutIds(reqMonitorTaskId, workflowStatus));
					}
					// Unlike the other branches, an empty id set adds no restriction here, so all
					// non-hidden layouts in the category match. defaultTemplateId stays empty on
					// this path.
					if (!authorizedLayoutIds.isEmpty()) {
						resultCriteria = new Criteria(Column.getColumn("FcLayout", "LAYOUT_ID"), authorizedLayoutIds.toArray(), QueryConstants.IN);
						if(defaultLayoutId_htd == null){
							resultCriteria = resultCriteria.or(new Criteria(Column.getColumn("FcLayout", "DEFAULT_VALUE"), TEMPLATEBEHAVIOUR_DEFAULT, QueryConstants.EQUAL));
						}
					}
					if (resultCriteria != null) {
						criteria = criteria.and(resultCriteria);
					}
				} else {
					// This unions the HDT and requester authorizations. If either grants all
					// layouts, no LAYOUT_ID restriction is applied.
					Set authorizedLayoutIds = new HashSet();
					Criteria resultCriteria = null;
					boolean hdt_isAllSelected = false;
					if (TechnicianHandler.isEnabledHDT(loginId.toString())) {
						JSONObject hdt_layoutDetailsJsonObj = FcTemplateAuthorization.getAuthorizedLayouts(loginId, templateCategoryId, rb, false, "FcHDTtoAllLayoutMapping", "FcHDTtoLayoutMapping", "LOGIN_ID", domainName);
						authorizedLayoutIds.addAll(FcTemplateAuthorization.getAuthorizedLayoutIds(hdt_layoutDetailsJsonObj));
						hdt_isAllSelected = hdt_layoutDetailsJsonObj.getBoolean("isAllSelected");
					}
					JSONObject wf_layoutDetailsJsonObj = FcTemplateAuthorization.getAuthorizedLayouts(loginId, templateCategoryId, rb, false, "FcRequesterAllLayoutMapping", "FcRequestertoLayoutMapping", "LOGIN_ID", domainName);
					authorizedLayoutIds.addAll(FcTemplateAuthorization.getAuthorizedLayoutIds(wf_layoutDetailsJsonObj));
					if(!workflowStatus.equals(-1)){
						authorizedLayoutIds.addAll(FcTemplateAuthorization.getPreviousBoardAppliedLayoutIds(reqMonitorTaskId, workflowStatus));
					}
					boolean wf_isAllSelected = wf_layoutDetailsJsonObj.getBoolean("isAllSelected");
					Long defaultLayoutId_wf = FcDefaultLayoutHandler.getDefaultLayoutIdForWft(loginId, templateCategoryId, isSelfRequest, domainName);
					if (!hdt_isAllSelected && !wf_isAllSelected) {
						Criteria defaultTemplateCrit = new Criteria(Column.getColumn("FcLayout", "DEFAULT_VALUE"), TEMPLATEBEHAVIOUR_DEFAULT, QueryConstants.EQUAL);
						if (!authorizedLayoutIds.isEmpty()) {
							resultCriteria = new Criteria(Column.getColumn("FcLayout", "LAYOUT_ID"), authorizedLayoutIds.toArray(), QueryConstants.IN);
							if(defaultLayoutId_wf == null){
								resultCriteria  = resultCriteria.or(defaultTemplateCrit);
							}
						} else {
							resultCriteria = defaultTemplateCrit;
						}
					}
					
					if(defaultLayoutId_wf != null) {
						defaultTemplateId = defaultLayoutId_wf.toString();
					}
					if (resultCriteria != null) {
						criteria = criteria.and(resultCriteria);
					}
				}
				// Any exception above is swallowed and the empty list is returned.
				list = FcTemplateAuthorization.getTemplatePropList(startIndex, searchText, domainName, criteria, defaultTemplateId, rb);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		
		return list;
	}

	/**
	 * This retrives the template names and  ids
	 * @param loginId
	 * @param templateCategoryId
	 * @param domainName
	 * @param startIndex
	 * @param searchText
	 * @return
	 */
	public static ArrayList<Properties> getTemplateNames(Long loginId, Long templateCategoryId, String domainName, int startIndex,String searchText) {
		return getTemplateNames(loginId, templateCategoryId, domainName, startIndex, searchText, null);
	}

	/**
	 * This retrieves the template properties based on the parameters
	 * @param loginId
	 * @param templateCategoryId
	 * @param domainName
	 * @param startIndex
	 * @param searchText
	 * @param templateGroupCategoryId
	 * @return
	 */
	public static ArrayList<Properties> getTemplateNames(Long loginId, Long templateCategoryId, String domainName, int startIndex, String searchText, Long templateGroupCategoryId) {
		ArrayList<Properties> list = new ArrayList<Properties>();
		String columnName = "LAYOUT_NAME";
		Long defaultLayoutId = null;
		// The bundle is user-specific here, while the workflow lookup uses the default bundle.
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(loginId);
		try {
			Criteria crit = null;
			if (domainName != null && !domainName.equals("")) {
				crit = new Criteria(Column.getColumn("FcLayout", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
			}
			if (crit != null) {
				crit = crit.or(new Criteria(Column.getColumn("FcLayout","DOMAIN_NAME"), null, QueryConstants.EQUAL));
			} else {
				crit = new Criteria(Column.getColumn("FcLayout", "DOMAIN_NAME"), null,QueryConstants.EQUAL);
			}
			Long[] authorizedLayoutIds = null;
			JSONObject layoutDetailsJsonObj = FcTemplateAuthorization.getAuthorizedLayouts(loginId, templateCategoryId, rb,false,domainName);
			boolean isAllSelected = layoutDetailsJsonObj.getBoolean("isAllSelected");
			if (!isAllSelected) {
				JSONArray layoutList = layoutDetailsJsonObj.getJSONArray("layoutList");
				authorizedLayoutIds = new Long[layoutList.length()];
				for(int i = 0; i < layoutList.length(); i++){
					JSONObject layoutObj = layoutList.getJSONObject(i);
					Long layoutId = layoutObj.getLong("layoutId");
					authorizedLayoutIds[i] = layoutId;
				}
			}
			defaultLayoutId = FcDefaultLayoutHandler.getDefaultLayoutIdForHdt(loginId, templateCategoryId, domainName);
			Long systemTempId = FcDefaultLayoutHandler.getDefaultLayoutId(templateCategoryId, true);
			if (authorizedLayoutIds != null) {
				crit = crit.and(new Criteria(Column.getColumn("FcLayout","LAYOUT_ID"), authorizedLayoutIds, QueryConstants.IN));
				// The DEFAULT_VALUE rows are OR-ed in only when the user has no own default, or
				// the own default is among the authorized ids. The OR binds to everything built so
				// far, including the domain filter, so those default rows match across domains
				// until the later ANDs narrow them.
				if(defaultLayoutId == null || FcLayoutUtil.containsValue(authorizedLayoutIds, defaultLayoutId)) {
					crit  = crit.or(new Criteria(Column.getColumn("FcLayout", "DEFAULT_VALUE"), TEMPLATEBEHAVIOUR_DEFAULT, QueryConstants.EQUAL));
				}
			}
			SelectQuery query = new SelectQueryImpl(Table.getTable("FcLayout"));
			if (searchText != null && !searchText.equals("")) {
				// Backslashes are doubled before wildcard escaping, so a literal backslash in the
				// search text is not read as an escape. The '*' wrappers turn it into a contains
				// match, and the false argument makes it case-insensitive.
				searchText = searchText.replaceAll("\\\\", "\\\\\\\\"); // replaces \ with \\
				searchText = DBUtil.escapeDBWildChars(searchText); 
				searchText = "*" + searchText + "*";
				crit = crit.and(new Criteria(Column.getColumn("FcLayout", "LAYOUT_NAME"), searchText,QueryConstants.LIKE, false));
			}
			// Unlike the workflow variant, zero is not treated as "any group" here.
			if(templateGroupCategoryId != null){
				crit = crit.and(new Criteria(Column.getColumn("FcLayout", "TEMPLATE_GROUP_CATEGORY_ID"), templateGroupCategoryId, QueryConstants.EQUAL));
			}
			crit = crit.and(new Criteria(Column.getColumn("FcLayout", "TEMPLATE_CATEGORY_ID"), templateCategoryId, QueryConstants.EQUAL));
			crit = crit.and(new Criteria(Column.getColumn("FcLayout", "DEFAULT_VALUE"), TEMPLATEBEHAVIOUR_HIDDEN, QueryConstants.NOT_EQUAL));
			// The group id sort is added before the name sort, so rows are ordered by group and
			// then by LAYOUT_NAME.
			query.addSortColumn(new SortColumn("FcLayout", "TEMPLATE_GROUP_CATEGORY_ID", true));
			if (crit != null){
				query.setCriteria(crit);
			}
			query.addSortColumn(new SortColumn("FcLayout", columnName, true));
			query.addSelectColumn(Column.getColumn("FcLayout", "LAYOUT_ID"));
			query.addSelectColumn(Column.getColumn("FcLayout", "LAYOUT_NAME"));
			query.addSelectColumn(Column.getColumn("FcLayout", "DEFAULT_VALUE"));
			query.addSelectColumn(Column.getColumn("FcLayout", "TEMPLATE_GROUP_CATEGORY_ID"));
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			Iterator it = dataObj.getRows("FcLayout");
			while (it.hasNext()) {
				Row r = (Row) it.next();
				Long layoutid = (Long) r.get("LAYOUT_ID");
				java.util.Properties p = new java.util.Properties();
				p.put("LAYOUT_NAME", r.get("LAYOUT_NAME"));
				p.put("LAYOUT_ID", layoutid);
				p.put("DEFAULT_VALUE", r.get("DEFAULT_VALUE"));
				if(r.get("TEMPLATE_GROUP_CATEGORY_ID") != null) {
					p.put("TEMPLATE_GROUP", r.get("TEMPLATE_GROUP_CATEGORY_ID"));
					String groupCategoryName = FcLayoutUtil.getGroupCategoryName((Long)r.get("TEMPLATE_GROUP_CATEGORY_ID"));
					p.put("TEMPLATE_GROUP_NAME", groupCategoryName);
				}
				// A row is flagged default if it is either the user's default or the system
				// default for the category. Both can be flagged until the system default is
				// removed below.
				if ((defaultLayoutId != null && defaultLayoutId.equals(layoutid)) ||(systemTempId != null && systemTempId.equals(layoutid))) {
					p.put("IS_DEFAULT_LAYOUT", true);
				} else {
					p.put("IS_DEFAULT_LAYOUT", false);
				}
				list.add(p);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
		// The system default row is dropped from the list only when the user's own default layout
		// has no domain or belongs to the requested domain. This runs after the catch, so it also
		// runs when the query failed and the list is empty.
		if (defaultLayoutId != null) {
			Hashtable defaultLayoutDetails = getFcLayoutDetails(defaultLayoutId, rb);
			String defaultLayoutDomainName = (String) defaultLayoutDetails.get("domainName");
			if (defaultLayoutDomainName == null || defaultLayoutDomainName.trim().length() == 0 || defaultLayoutDomainName.equalsIgnoreCase(domainName)) {
				FcDefaultLayoutHandler.removeSystemDefaultLayout(list);
			}
		} 
		// This re-sorts by group name only. List.sort is stable, so rows in the same group keep
		// the LAYOUT_NAME order from the query. Layouts with no group sort first under the empty
		// string.
		list.sort((list1, list2) -> {
			// layouts without a template group have no group name
			String templateName1 = list1.getProperty("TEMPLATE_GROUP_NAME", "");
			String templateName2 = list2.getProperty("TEMPLATE_GROUP_NAME", "");
			return templateName1.compareToIgnoreCase(templateName2);
		});
		ArrayList<Properties> returnList = new ArrayList<Properties>();
		if (startIndex != -1) {
			int listSize = list.size();
			int beginIndex;
			int endIndex;
			// Page size is fixed at 10 and startIndex is 1-based. If startIndex runs past the end,
			// paging falls back to the start of the last full block of ten. For example, with 23
			// rows and startIndex 31, beginIndex is floor(23/10)*10 = 20, endIndex is 22, and
			// three rows come back. With 20 rows it gives beginIndex 20 and endIndex 19, so the
			// page is empty. A startIndex of 0 or below other than -1 gives a negative beginIndex
			// and list.get throws.
			beginIndex=(startIndex-1 >= listSize) ? ((int)(Math.floor(listSize / 10f) * 10)) : startIndex-1;
			// endIndex is inclusive and clamped to the last row. For example, beginIndex 10 with
			// 14 rows gives endIndex 13.
			endIndex=((beginIndex + 9) >= (listSize) ? (listSize-1) : (beginIndex + 9));
			for (int index = beginIndex; index <= endIndex; index++)		{
				returnList.add(list.get(index));
			}
		} else {
			returnList = list;
		}
		return returnList;
	}

	/**
	 * This checks whether the given template name is available or not.
	 * @param templateName
	 * @param templatecategoryId
	 * @return
	 */
	public static boolean isTemplateAvailable(String templateName,Long templatecategoryId) {
		boolean isAvailable = true;
		try {
			Criteria crit = new Criteria(Column.getColumn("FcLayout","TEMPLATE_CATEGORY_ID"), templatecategoryId, QueryConstants.EQUAL);
			// The trailing true makes the name match case-sensitive. This method returns true when
			// a layout with the name already exists, which is the opposite of what the name
			// "available" suggests. A query error also returns false.
			crit = crit.and(new Criteria(Column.getColumn("FcLayout","LAYOUT_NAME"), templateName, QueryConstants.EQUAL ,true));
			DataObject dataObj = CommonUtil.getPersistence().get("FcLayout", crit);
			boolean status = dataObj.isEmpty();
			isAvailable = !status;
		} catch (Exception e) {
			isAvailable = false;
			e.printStackTrace();
		}
		return isAvailable;
	}


	/**
	 * This checks whether the given template group category name is already available for the given template category
	 * @param tempGroupName
	 * @param templateCategoryId
	 * @return
	 */
	public static boolean isTemplateGroupForCategoryAvailable(String tempGroupName,Long templateCategoryId) {
		boolean isAvailable = true;
		try {
			Criteria crit = new Criteria(Column.getColumn("FcTemplateGroupCategory","TEMPLATE_CATEGORY_ID"), templateCategoryId, QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("FcTemplateGroupCategory","TEMPLATE_GROUP_CATEGORY_NAME"), tempGroupName, QueryConstants.EQUAL ,true));
			DataObject dataObj = CommonUtil.getPersistence().get("FcTemplateGroupCategory", crit);
			// True means the group name already exists for the category. Errors return false.
			isAvailable = !dataObj.isEmpty();
		} catch (Exception e) {
			isAvailable = false;
			e.printStackTrace();
		}
		return isAvailable;
	}

	/**
	 * This retrieves the layout id for the given template name.
	 * @param templateName
	 * @param templatecategoryId
	 * @return
	 */
	public static Long getLayoutId(String templateName,Long templatecategoryId) {
		try {
			Criteria crit = new Criteria(Column.getColumn("FcLayout","TEMPLATE_CATEGORY_ID"), templatecategoryId, QueryConstants.EQUAL);
			// This is an exact stored-name match. If several rows match, the first row returned is
			// used.
			crit = crit.and(new Criteria(Column.getColumn("FcLayout","LAYOUT_NAME"), templateName, QueryConstants.EQUAL));
			DataObject dataObj = CommonUtil.getPersistence().get("FcLayout", crit);
			if (dataObj.isEmpty()) {
				return null;
			}
			Row r = dataObj.getFirstRow("FcLayout");
		return(Long)r.get("LAYOUT_ID");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * This retrieves the layout id whose localized layout name matches the given template name.
	 * @param templateName
	 * @param templatecategoryId
	 * @param rb
	 * @return
	 */
	public static Long getLayoutId(String templateName,Long templatecategoryId,AdventNetResourceBundle rb) {
		try {
			Criteria crit = new Criteria(Column.getColumn("FcLayout","TEMPLATE_CATEGORY_ID"), templatecategoryId, QueryConstants.EQUAL);
			DataObject dataObj = CommonUtil.getPersistence().get("FcLayout", crit);
			if (!dataObj.isEmpty()) {
				Iterator itr = dataObj.getRows("FcLayout");
				while (itr.hasNext()) {
					Row r = (Row) itr.next();
					// The stored LAYOUT_NAME is treated as a resource key, and it is compared
					// after localization. The first match in row order wins. A null rb throws,
					// which is absorbed by the catch, and null is returned.
					if(rb.getString((String) r.get("LAYOUT_NAME")).equals(templateName)) {
						return (Long)r.get("LAYOUT_ID");
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

}
