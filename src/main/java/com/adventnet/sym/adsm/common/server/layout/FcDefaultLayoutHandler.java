/*
 * Resolves which layout id a form opens with for a template category. System-wide defaults come
 * from FcSystemDefaultLayouts through cached persistence. Per-user and per-group choices come from
 * mapping tables read through CommonUtil.getPersistence(). The per-user path first reads the
 * user's own saved default from FcHDTtoDefaultLayoutMapping, checks it against the HDT, requester
 * or requester-policy mapping table, and otherwise falls back to that table's IS_DEFAULT_LAYOUT
 * row. Saved defaults that fail the check are deleted as a side effect. Domain lookups accept rows
 * for the given domain or with a null domain, and the list variants key results by domain, with
 * "all domain" standing for null.
 */
package com.adventnet.sym.adsm.common.server.layout;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FcDefaultLayoutHandler implements FcLayoutConstants,
		FcLayoutRhsConstants {

	/**
	 * Only getAuthorizedDefaultLayoutIdList logs through this logger; the other methods report
	 * failures with printStackTrace.
	 */
	private static Logger logg = Logger.getLogger("FcLogger");

	public static Long getDefaultLayoutId(Long templateCategoryId,
			boolean executeType) {
		// Maps true to execution type 1 and false to 0 before delegating to the Integer overload.
		return getDefaultLayoutId(templateCategoryId, executeType ? 1 : 0);
	}

	public static Long getDefaultLayoutId(Long templateCategoryId,
			Integer executeType) {

		// Starts from the fallback in FcExecuteActionConstants, which is returned when nothing
		// matches or the read fails.
		Long defaultLayoutIdd = FcExecuteActionConstants.defaultLayoutId;
		Criteria cri = new Criteria(Column.getColumn(
				"FcSystemDefaultLayouts", "TEMPLATE_CATEGORY_ID"),
				templateCategoryId, QueryConstants.EQUAL);
		cri = cri.and(new Criteria(Column.getColumn("FcSystemDefaultLayouts",
				"EXECUTION_TYPE"), executeType, QueryConstants.EQUAL));
		try {
			// Loads the whole FcSystemDefaultLayouts table from cached persistence with a null
			// criteria. The category and execution-type match is then applied in memory by getRow.
			DataObject dataObject = CommonUtil.getCachedPersistence().get(
					"FcSystemDefaultLayouts", (Criteria) null);
			Row r = null;
			if (!dataObject.isEmpty()) {
				r = dataObject.getRow("FcSystemDefaultLayouts", cri);
				if (r != null) {
					defaultLayoutIdd = (Long) r.get("LAYOUT_ID");
				}

			}

		} catch (DataAccessException e) {
			e.printStackTrace();
		}
		return defaultLayoutIdd;
	}

	/**
	 * Returns the default layout mapped to the given group for the template
	 * category and domain.
	 */
	public static Long getAuthorizedDefaultLayoutIdForADMPGroup(Long groupID,
			Long templateCategoryId, String domainName) {

		Long defaultLayoutId = null;
		Criteria cri = new Criteria(Column.getColumn(
				"FcHDTGroupToLayoutMapping", "GROUP_ID"), groupID,
				QueryConstants.EQUAL);
		// A row matches only when group, category and IS_DEFAULT_LAYOUT = true all hold, plus the
		// domain condition built below.
		cri = cri
				.and(new Criteria(Column.getColumn("FcHDTGroupToLayoutMapping",
						"TEMPLATE_CATEGORY_ID"), templateCategoryId,
						QueryConstants.EQUAL));
		cri = cri.and(new Criteria(Column.getColumn("FcHDTGroupToLayoutMapping",
				"IS_DEFAULT_LAYOUT"), true, QueryConstants.EQUAL));

		// consider layout where domain is set for domainName and empty
		Criteria domainCrit = new Criteria(Column.getColumn(
				"FcHDTGroupToLayoutMapping", "DOMAIN_NAME"), domainName,
				QueryConstants.EQUAL);
		domainCrit = domainCrit
				.or(new Criteria(Column.getColumn("FcHDTGroupToLayoutMapping",
						"DOMAIN_NAME"), null, QueryConstants.EQUAL));
		cri = cri.and(domainCrit);

		try {
			DataObject dataObject = CommonUtil.getPersistence().get(
					"FcHDTGroupToLayoutMapping", cri);
			if (!dataObject.isEmpty()) {
				// The query sets no order. When a row for the domain and a row with a null domain
				// both match, which one comes first is not decided here.
				Row row = dataObject.getFirstRow("FcHDTGroupToLayoutMapping");
				defaultLayoutId = (Long) row.get("LAYOUT_ID");
			}

		} catch (DataAccessException e) {
			e.printStackTrace();
		}
		return defaultLayoutId;
	}

	/**
	 * Returns the distinct default layouts mapped to the given group for the
	 * template category.
	 */
	public static ArrayList getAuthorizedDefaultLayoutIdListForADMPGroup(Long groupID, 
			Long templateCategoryId) {

		// Unlike the single-result variant, this version applies no domain filter. The result is
		// empty, not null, when nothing matches or the read fails.
		ArrayList defaultLayoutIdList = new ArrayList();
		Criteria cri = new Criteria(Column.getColumn(
				"FcHDTGroupToLayoutMapping", "GROUP_ID"), groupID,
				QueryConstants.EQUAL);
		cri = cri
				.and(new Criteria(Column.getColumn("FcHDTGroupToLayoutMapping",
						"TEMPLATE_CATEGORY_ID"), templateCategoryId,
						QueryConstants.EQUAL));
		cri = cri.and(new Criteria(Column.getColumn("FcHDTGroupToLayoutMapping",
				"IS_DEFAULT_LAYOUT"), true, QueryConstants.EQUAL));

		try {
			DataObject dataObject = CommonUtil.getPersistence().get(
					"FcHDTGroupToLayoutMapping", cri);
			Iterator it = dataObject.getRows("FcHDTGroupToLayoutMapping");
			while (it.hasNext()) {
				Row row = (Row) it.next();
				Long defaultLayoutId = (Long) row.get("LAYOUT_ID");
				// The contains check drops repeated layout ids, so two rows for the same layout
				// (for example in different domains) yield one entry.
				if (!defaultLayoutIdList.contains(defaultLayoutId)) {
					defaultLayoutIdList.add(defaultLayoutId);
				}
			}

		} catch (DataAccessException e) {
			e.printStackTrace();
		}
		return defaultLayoutIdList;
	}

	public static void removeSystemDefaultLayout(
			ArrayList<Properties> layoutList) {
		// Removes, in place, every entry whose DEFAULT_VALUE equals TEMPLATEBEHAVIOUR_DEFAULT.
		// Each entry must carry an Integer under that key.
		for (int i = 0; i < layoutList.size(); i++) {
			Properties prop = layoutList.get(i);
			Integer defaultValue = (Integer) prop.get("DEFAULT_VALUE");
			if (TEMPLATEBEHAVIOUR_DEFAULT.compareTo(defaultValue) == 0) {
				layoutList.remove(i);
				// Stepping back rechecks the element that shifted into slot i. Example: if entries
				// 0 and 1 both match, removing 0 sets i to -1, and the loop increment then tests
				// the former entry 1 at index 0.
				i--;
			}
		}
	}
	public static boolean isSystemDefaultLayout(Long layoutId) {
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("FcSystemDefaultLayouts"));
			query.addSelectColumn(Column.getColumn("FcSystemDefaultLayouts","UNIQUE_ID"));
			query.addSelectColumn(Column.getColumn("FcSystemDefaultLayouts","LAYOUT_ID"));
			Criteria crit = new Criteria(Column.getColumn("FcSystemDefaultLayouts","LAYOUT_ID"), layoutId,QueryConstants.EQUAL);
			query.setCriteria(crit);
			DataObject dataObj = CommonUtil.getCachedPersistence().get(query);
			// True when at least one system default row uses this layout id. Any exception yields
			// false.
			boolean status = dataObj.isEmpty();
			return !status;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

	}
	
	
	public static Long getDefaultLayoutId(long loginId, long templateCategoryId,String domainName,
			boolean isWorkflowMode, boolean isSelfRequest) {
		// Workflow mode resolves against requester mappings; otherwise the HDT mapping table is
		// used.
		if (isWorkflowMode) {
			return getDefaultLayoutIdForWft(loginId, templateCategoryId,
					isSelfRequest,domainName);
		} else {
			return getDefaultLayoutIdForHdt(loginId, templateCategoryId,domainName);
		}
	}

	public static Long getDefaultLayoutIdForHdt(long loginId,
			long templateCategoryId,String domainName) {
		return getAuthorizedDefaultLayoutId(loginId, templateCategoryId,
				"FcHDTtoLayoutMapping", domainName);
	}

	public static Long getDefaultLayoutIdForWft(long loginId,
			long templateCategoryId, boolean isSelfRequest, String domainName) {
		if (isSelfRequest) {
			// For self requests, the fixed id -2 is passed in place of the login id. For
			// FcRequesterPolicytoLayoutMap, getDelegatedTemplateCrit matches that id against
			// POLICY_ID. The user-configured lookup in getAuthorizedDefaultLayoutId also receives
			// -2.
			return getAuthorizedDefaultLayoutId(-2, templateCategoryId,
					"FcRequesterPolicytoLayoutMap",domainName);
		}
		return getAuthorizedDefaultLayoutId(loginId, templateCategoryId,
				"FcRequestertoLayoutMapping",domainName);
	}

	private static Long getAuthorizedDefaultLayoutId(long loginId,
			long templateCategoryId, String layoutMappingTableName, String domainName) {
		return getAuthorizedDefaultLayoutId(loginId, templateCategoryId,
				layoutMappingTableName, domainName, Boolean.FALSE);
	}

	public static Long getAuthorizedDefaultLayoutId(Long loginId,
			Long templateCategoryId, String hdtToLayoutMappingTableName,
			String domainName, Boolean isHDTEdit) {
		try {

			Long userDefaultTemplateId = null;

			// the user's own default layout is not considered for FcRequestertoLayoutMapping
			if (!hdtToLayoutMappingTableName.equalsIgnoreCase("FcRequestertoLayoutMapping")) {
				
				userDefaultTemplateId = getUserConfiguredDefaultLayout(loginId, templateCategoryId, domainName);
			
			}
			return checkAuthOrGetDelegatedDefaultLayout(loginId,
					templateCategoryId, hdtToLayoutMappingTableName,
					domainName, userDefaultTemplateId, isHDTEdit);

		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, including from the authorization check or the delete, makes the whole
			// resolution return null.
			return null;
		}

	}
	
	
	/**
	 * Get Configured Default Layout for Particular <b>Login Id, Domain Name, Template Category Id</b>
	 */
	public static Long getUserConfiguredDefaultLayout(
			Long loginId, Long templateCategoryId, String domainName) throws Exception {

		Long userDefaultTemplateId = null;			
		SelectQuery selectQuery = new SelectQueryImpl(Table
				.getTable("FcHDTtoDefaultLayoutMapping"));
		selectQuery.addSelectColumn(Column.getColumn("FcHDTtoDefaultLayoutMapping", "UNIQUE_ID"));
		selectQuery.addSelectColumn(Column.getColumn("FcHDTtoDefaultLayoutMapping", "LAYOUT_ID"));
		
		Criteria userDefaultTemplateCrit = new Criteria(Column.getColumn(
				"FcHDTtoDefaultLayoutMapping", "LOGIN_ID"), loginId,
				QueryConstants.EQUAL);
		userDefaultTemplateCrit = userDefaultTemplateCrit
				.and(new Criteria(Column.getColumn(
						"FcHDTtoDefaultLayoutMapping", "TEMPLATE_CATEGORY_ID"),
						templateCategoryId, QueryConstants.EQUAL));
		
		//consider layout where domain is set for domainName and empty
		Criteria domainCrit = new Criteria(Column.getColumn("FcHDTtoDefaultLayoutMapping","DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
		domainCrit=domainCrit.or(new Criteria(Column.getColumn("FcHDTtoDefaultLayoutMapping","DOMAIN_NAME"), null, QueryConstants.EQUAL));
		userDefaultTemplateCrit = userDefaultTemplateCrit.and(domainCrit);
					
		selectQuery.setCriteria(userDefaultTemplateCrit);
		DataObject dataObj = CommonUtil.getPersistence().get(
				selectQuery);
		// Only the first matching row is used. A row for the given domain and one with a null
		// domain can both match, and the query sets no order between them.
		Iterator it = dataObj.getRows("FcHDTtoDefaultLayoutMapping");
		if (it.hasNext()) {
			Row row = (Row) it.next();
			userDefaultTemplateId = (Long) row.get("LAYOUT_ID");
		}		
		return userDefaultTemplateId;
	}

	public static Long checkAuthOrGetDelegatedDefaultLayout(Long loginId,
			Long templateCategoryId, String hdtToLayoutMappingTableName,
			String domainName, Long userDefaultTemplateId, Boolean isHDTEdit) throws Exception {

		SelectQuery selectQuery;
		Criteria delegatedDefaultTemplateCrit;
		DataObject dataObj;
                
                // The saved default is kept as the answer when the query below is skipped or
                // confirms it.
                Long defaultLayoutId = userDefaultTemplateId;   
		// check whether all layouts are authorized for the user
		Boolean isAllLayoutAuthorizedForHDT = FcTemplateAuthorization
				.isAllLayoutsAuthorized(loginId,
						templateCategoryId,
						"FcHDTtoAllLayoutMapping", isHDTEdit);
        
		
		// The condition reduces to: skip the query only when every layout is authorized and a
		// saved default exists. In that case the saved default is returned unchecked.
		if ((!isAllLayoutAuthorizedForHDT && userDefaultTemplateId != null) 
				|| userDefaultTemplateId == null) {
			
			selectQuery = new SelectQueryImpl(
					Table.getTable(hdtToLayoutMappingTableName));
			selectQuery.addSelectColumn(Column.getColumn(
					hdtToLayoutMappingTableName, "*"));
			Criteria domainCriteria = new Criteria(Column.getColumn(
					hdtToLayoutMappingTableName, "DOMAIN_NAME"), domainName,
					QueryConstants.EQUAL);
			domainCriteria = domainCriteria.or(new Criteria(Column.getColumn(
					hdtToLayoutMappingTableName, "DOMAIN_NAME"), null,
					QueryConstants.EQUAL));
			
			// Matches on login or policy id and category, plus TYPE_OF_DATA for the HDT table,
			// limited to rows for this domain or with a null domain.
			delegatedDefaultTemplateCrit = getDelegatedTemplateCrit(
					hdtToLayoutMappingTableName, loginId, templateCategoryId);
			delegatedDefaultTemplateCrit = delegatedDefaultTemplateCrit
					.and(domainCriteria);
						
			selectQuery.setCriteria(delegatedDefaultTemplateCrit);
			dataObj = CommonUtil.getPersistence().get(selectQuery);
			Row defaultTemplateRow;

			if (userDefaultTemplateId != null) {
				defaultTemplateRow = dataObj
						.getRow(
								hdtToLayoutMappingTableName,
								new Criteria(Column.getColumn(
										hdtToLayoutMappingTableName,
										"LAYOUT_ID"), userDefaultTemplateId,
										QueryConstants.EQUAL));
				if (defaultTemplateRow != null) {
					return defaultLayoutId;
				} else {
					// A saved default not found among the rows read from the mapping table is
					// removed before falling back. The delete matches on login and layout only, so
					// it clears that layout for this login in every category and domain.
					deleteUnAuthUserDefaultTemplate(loginId,
							userDefaultTemplateId);
				}
			}
			// The fallback takes the first IS_DEFAULT_LAYOUT row. If there is none, the method
			// returns null rather than the removed saved default.
			Iterator it = dataObj.getRows(hdtToLayoutMappingTableName,
					new Criteria(Column.getColumn(hdtToLayoutMappingTableName,
							"IS_DEFAULT_LAYOUT"),true,
							QueryConstants.EQUAL));
			if (it.hasNext()) {
				Row row = (Row) it.next();
				userDefaultTemplateId = (Long) row.get("LAYOUT_ID");
				return userDefaultTemplateId;
			}
			return null;
		}
		return defaultLayoutId;
	}

	
	public static ArrayList getAuthorizedDefaultLayoutIdList(Long loginId, Long templateCategoryId,
			boolean isWorkflowMode) {
		if (isWorkflowMode) {
			return getAuthorizedDefaultLayoutIdList(loginId, templateCategoryId,
					"FcRequestertoLayoutMapping");
		} else {
			return getAuthorizedDefaultLayoutIdList(loginId, templateCategoryId,
					"FcHDTtoLayoutMapping");
		}
	}

	public static ArrayList getAuthorizedDefaultLayoutIdList(Long loginId, Long templateCategoryId,
			boolean isWorkflowMode, boolean isHDTEdit) {
		// In workflow mode, isHDTEdit is not forwarded; the three-argument overload always passes
		// FALSE.
		if (isWorkflowMode) {
			return getAuthorizedDefaultLayoutIdList(loginId, templateCategoryId,
					"FcRequestertoLayoutMapping");
		} else {
			return getAuthorizedDefaultLayoutIdList(loginId, templateCategoryId,
					"FcHDTtoLayoutMapping", isHDTEdit);
		}
	}

	public static ArrayList getAuthorizedDefaultLayoutIdList(Long loginId, Long templateCategoryId,
			String hdtToLayoutMappingTableName) {
		return getAuthorizedDefaultLayoutIdList(loginId, templateCategoryId,
				hdtToLayoutMappingTableName, Boolean.FALSE);
	}
	
	
	
	public static ArrayList getAuthorizedDefaultLayoutIdList(Long loginId, Long templateCategoryId,
			String hdtToLayoutMappingTableName, Boolean isHDTEdit) {
		
		ArrayList defaultLayoutIdList = new ArrayList();
		try {
                    
                    
			Boolean isAllLayoutAuthorizedForHDT = FcTemplateAuthorization
					.isAllLayoutsAuthorized(loginId,
							templateCategoryId,
							"FcHDTtoAllLayoutMapping", isHDTEdit);
			
			// Holds one layout per domain key. Saved defaults are filled in first and delegated
			// defaults only fill the remaining keys. The returned list follows HashMap value
			// order, so its order is not fixed.
			HashMap<String,Long> domainVsDefaultLayout = new HashMap<String,Long>();
			
			// the user's own default layouts are not considered for FcRequestertoLayoutMapping
			if (!hdtToLayoutMappingTableName.equalsIgnoreCase("FcRequestertoLayoutMapping")) {

				getUserConfiguredDefaultLayoutList(loginId, templateCategoryId,isAllLayoutAuthorizedForHDT, domainVsDefaultLayout);
			}			
			getDelegatedDefaultLayoutList(loginId,templateCategoryId,hdtToLayoutMappingTableName,isHDTEdit,domainVsDefaultLayout);
						
			for(Long defaultLayoutId : domainVsDefaultLayout.values()){
				defaultLayoutIdList.add(defaultLayoutId);
			}
		} catch (Exception e) {
			e.printStackTrace();
			logg.log(Level.INFO,
					"Error While getting Authorized Default Layout Id List for HDT "
							+ loginId);
		}
		return defaultLayoutIdList;
	}

	public static void getUserConfiguredDefaultLayoutList(Long loginId, Long templateCategoryId, Boolean isAllLayoutAuthorizedForHDT, HashMap<String,Long> domainVsDefaultLayout){
		
		try{
			Criteria cri = new Criteria(Column.getColumn(
					"FcHDTtoDefaultLayoutMapping", "LOGIN_ID"), loginId,
					QueryConstants.EQUAL);
			cri = cri
					.and(new Criteria(Column.getColumn(
							"FcHDTtoDefaultLayoutMapping", "TEMPLATE_CATEGORY_ID"),
							templateCategoryId, QueryConstants.EQUAL));
		
			SelectQuery selectQuery = new SelectQueryImpl(Table
					.getTable("FcHDTtoDefaultLayoutMapping"));
			selectQuery.addSelectColumn(Column.getColumn("FcHDTtoDefaultLayoutMapping", "*"));
			
			// When not every layout is authorized, the saved default must also exist for the same
			// layout and login in FcHDTtoLayoutMapping with TYPE_OF_DATA 1 or 2.
			if (! isAllLayoutAuthorizedForHDT){
				selectQuery
						.addJoin(new Join("FcHDTtoDefaultLayoutMapping",
								"FcHDTtoLayoutMapping", new String[] { "LAYOUT_ID", "LOGIN_ID" },
								new String[] { "LAYOUT_ID", "LOGIN_ID" }, 1));
				cri = cri.and((new Criteria(Column.getColumn(
				"FcHDTtoLayoutMapping", "TYPE_OF_DATA"), new Long[]{1L, 2L}, QueryConstants.IN)));
			}
                        
            selectQuery.setCriteria(cri);
			// The select runs before the delete below, so the iterator still holds the rows that
			// passed the join.
			DataObject dataObject = CommonUtil.getPersistence().get(
					selectQuery);
			Iterator it = dataObject
					.getRows("FcHDTtoDefaultLayoutMapping");
			DataObject dataObj = null;
			if (! isAllLayoutAuthorizedForHDT){
				// delete all user owned default template
				Criteria deleteCriteria = new Criteria(Column.getColumn(
						"FcHDTtoDefaultLayoutMapping", "LOGIN_ID"), loginId,
						QueryConstants.EQUAL);
				deleteCriteria = deleteCriteria.and(new Criteria(Column.getColumn(
						"FcHDTtoDefaultLayoutMapping", "TEMPLATE_CATEGORY_ID"),
						templateCategoryId, QueryConstants.EQUAL));
				// All of this user's saved defaults for the category are deleted. The whole table
				// is then reloaded into dataObj, and the rows that survived the join are added
				// back and written by update. Rows that failed the join therefore stay deleted.
				DataAccess.delete(deleteCriteria);
				dataObj = CommonUtil.getPersistence().get(
						"FcHDTtoDefaultLayoutMapping", (Criteria) null);
			}
			
			while (it.hasNext()) {
				Row row = (Row) it.next();
				Long defaultLayoutId = (Long) row.get("LAYOUT_ID");
				String domainName = (String) row.get("DOMAIN_NAME");
				if(domainName == null){
					domainName = "all domain";
				}
				//no need to add those layout whose domain settings is already set
				if(!domainVsDefaultLayout.containsKey(domainName)){
					domainVsDefaultLayout.put(domainName, defaultLayoutId);
				}
				if (! isAllLayoutAuthorizedForHDT)
					dataObj.addRow(row);
			}
			if (!isAllLayoutAuthorizedForHDT) 
				CommonUtil.getPersistence().update(dataObj);
			} catch (Exception ex){
				// A failure here is only printed, so the caller continues with whatever the map
				// already holds.
				ex.printStackTrace();
			}			
	}
	
	public static void getDelegatedDefaultLayoutList(Long loginId, Long templateCategoryId,
			String hdtToLayoutMappingTableName, Boolean isHDTEdit,HashMap<String,Long> domainVsDefaultLayout){
		
		try{
			
			// A saved "all domain" default blocks every delegated default.
			if(!domainVsDefaultLayout.containsKey("all domain")){
			Criteria delegatedDefaultTemplateCrit = getDelegatedTemplateCrit(
					hdtToLayoutMappingTableName, loginId, templateCategoryId);
			DataObject dObject = CommonUtil.getPersistence().get(
					hdtToLayoutMappingTableName, delegatedDefaultTemplateCrit);
		
			if (!dObject.isEmpty()) {
				Iterator it1 = dObject
						.getRows(
								hdtToLayoutMappingTableName,
								new Criteria(
										Column.getColumn(
												hdtToLayoutMappingTableName,
												"IS_DEFAULT_LAYOUT"),
										true, QueryConstants.EQUAL));
				while (it1.hasNext()) {
					Row r = (Row) it1.next();
					Long defaultLayoutId = (Long) r.get("LAYOUT_ID");
					String domainName = (String) r.get("DOMAIN_NAME");
					if(domainName == null){
						domainName = "all domain";
					}
					// && binds before ||, so a row is skipped when it is a null-domain row and the
					// map is already non-empty, or when its domain is already set. Example: map
					// {corp→5} with rows (null→7), (corp→8), (other→9) adds only other→9.
					if(domainVsDefaultLayout.size()>0 && domainName.equalsIgnoreCase("all domain") || domainVsDefaultLayout.containsKey(domainName)){
						continue;
					}else{
						domainVsDefaultLayout.put(domainName, defaultLayoutId);
					}
				}
			
			}
		}
		} catch (Exception ex){
			ex.printStackTrace();
		}
	}	
	
	public static Criteria getDelegatedTemplateCrit(String tableName,
			Long loginId, Long templateCategoryId) {
		Criteria delegatedDefaultTemplateCrit;
		// Only the policy table is keyed by POLICY_ID; every other table is keyed by LOGIN_ID.
		if (tableName.equals("FcRequesterPolicytoLayoutMap")) {
			delegatedDefaultTemplateCrit = new Criteria(Column.getColumn(
					tableName, "POLICY_ID"), loginId, QueryConstants.EQUAL);
		} else {
			delegatedDefaultTemplateCrit = new Criteria(Column.getColumn(
					tableName, "LOGIN_ID"), loginId, QueryConstants.EQUAL);
		}

		delegatedDefaultTemplateCrit = delegatedDefaultTemplateCrit
				.and(new Criteria(Column.getColumn(tableName,
						"TEMPLATE_CATEGORY_ID"), templateCategoryId,
						QueryConstants.EQUAL));
                
		// The TYPE_OF_DATA = DelegationUtil.RESULT_DATA restriction applies only to
		// FcHDTtoLayoutMapping, matched without regard to case.
		if(tableName.equalsIgnoreCase("FcHDTtoLayoutMapping")) {
			delegatedDefaultTemplateCrit = delegatedDefaultTemplateCrit
					.and(new Criteria(Column.getColumn(tableName, "TYPE_OF_DATA"),
							DelegationUtil.RESULT_DATA , QueryConstants.EQUAL));
		}        
		return delegatedDefaultTemplateCrit;
	}

	public static void deleteUnAuthUserDefaultTemplate(Long loginId,
			Long userDefaultTemplateId) throws Exception {
		// delete unauthorized User's default Layout
		Criteria deleteCriteria = new Criteria(Column.getColumn(
				"FcHDTtoDefaultLayoutMapping", "LOGIN_ID"), loginId,
				QueryConstants.EQUAL);
		// No category or domain condition is added, so every saved row for this login and layout
		// is removed.
		deleteCriteria = deleteCriteria
				.and(new Criteria(Column.getColumn(
						"FcHDTtoDefaultLayoutMapping", "LAYOUT_ID"),
						userDefaultTemplateId, QueryConstants.EQUAL));
		DataAccess.delete(deleteCriteria);
	}

}
