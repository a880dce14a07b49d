/*
 * Static helpers for compliance policies. They work out which products a policy's report groups
 * and rule criteria need and whether each product is supported, find the components and products a
 * policy cannot use, and read or reset some policy flags in the database. Two static caches, the
 * primary product ID and the per-policy predefined flags, are filled lazily on first lookup.
 * getRequiredProducts builds on getRunningProductIdsWithCriteriaName, which groups criteria names
 * by product through addCriteria. getUnSupportedACComponentList and getNotIntegratedProductList
 * both decide support through isProductSupported.
 */
package com.calvodex.ads.fw.common.compliance.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.compliance.analyzer.db.ComplianceDBUtil;
import com.calvodex.ads.fw.common.compliance.reporter.handler.ComplianceHandler;
import com.calvodex.ads.fw.common.compliance.reporter.util.ComplianceUtils;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class ComplianceUtil {
	
	private static final Logger LOGGER = Logger.getLogger(ComplianceUtil.class.getName());
	
	/**
	 * Cached after the first non-null lookup; while it is still null, each getPrimaryProduct call
	 * queries the database again, as long as promotion is supported.
	 */
	private static Long primaryProduct = null;
	/**
	 * Memoizes the database answer per policy ID, so each policy is looked up at most once while
	 * an entry exists.
	 */
	private static HashMap<Long, Boolean> predefinedPolicyMap = new HashMap<Long, Boolean>();
	
	/**
	 * Returns only the keys of the product-to-criteria map, in HashMap order, so each product
	 * appears once whatever the number of criteria.
	 */
	public static ArrayList<Long> getRequiredProducts(DataObject reportGroupDataObject, DataObject rulesDataObject) throws BaseStatusCode {
		
		return new ArrayList<Long>(getRunningProductIdsWithCriteriaName(reportGroupDataObject, rulesDataObject).keySet());
	}

	public static Long getPrimaryProduct()
	{
		// When primary-product promotion is not supported, no query runs and the cached value,
		// initially null, is returned.
		if(primaryProduct == null && ComplianceHandler.isPrimaryProductPromotionSupported())
		{
			primaryProduct = (Long) DBUtil.getColumnValue("ADSProducts", "PRODUCT_ID", new Criteria(Column.getColumn("ADSProducts", "IS_PRIMARY_PRODUCT"), Boolean.valueOf(true), QueryConstants.EQUAL));
		}
		return primaryProduct;
	}
	
	public static boolean isProductSupported(Long productId, boolean primaryProductIncluded) {
		
		// Two modes. If only same-product reports are allowed, the result depends on
		// CommonUtil.isSameProduct alone. Otherwise the product must be integrated and activated,
		// or it must equal the primary product when primaryProductIncluded is true. With the flag
		// false, the primary product gets no special treatment.
		return 
				((ComplianceHandler.isOnlySameProductReportsAllowed() && CommonUtil.isSameProduct(productId)) 
				|| (!ComplianceHandler.isOnlySameProductReportsAllowed() && ((ComplianceUtils.isProductIntegrated(productId) && ComplianceHandler.isProductActivated(productId)) 
						|| (primaryProductIncluded && productId.equals(getPrimaryProduct())))));
	}
	
	public static boolean isDefaultSourceConfiguration(Row complianceCategoryRow) {
		
		// The column must hold a JSON object string. For example, {"SELECT_ALL_ELEMENTS":true}
		// gives true, while adding a PRODUCT_ID key or setting the flag to false gives false.
		JSONObject reportCriteria = new JSONObject((String) complianceCategoryRow.get("REPORT_CRITERIA"));
		
		return (!reportCriteria.has("PRODUCT_ID") && reportCriteria.has("SELECT_ALL_ELEMENTS") && reportCriteria.getBoolean("SELECT_ALL_ELEMENTS"));
	}
	
	/**
	 * For each tab-to-product link, the tab's product is taken from its criteria's PRODUCT_ID when
	 * that product is supported without the primary-product allowance, and otherwise is the
	 * current product. Each report group in the tab whose product differs has its component ID
	 * collected. For example, with tab product 5, a group with PRODUCT_ID 7 is collected, and a
	 * group with no PRODUCT_ID counts as the current product.
	 */
	public static List<Long> getUnSupportedACComponentList(DataObject policyDetailsDO) throws DataAccessException {
		
		List<Long> componentIds = new ArrayList<Long>();
		
		
		Iterator<?> complianceTabVsProductIterator = policyDetailsDO.getRows("ComplianceTabVsProducts");
		while(complianceTabVsProductIterator.hasNext())
		{
			Row complianceTabVsProductRow = (Row) complianceTabVsProductIterator.next();
			
			Row complianceTabRow = policyDetailsDO.getRow("ComplianceTabs", complianceTabVsProductRow);
			
			// The layout tab row is read from a sub data object scoped to the compliance tab row,
			// across all tables in policyDetailsDO.
			Row adsLayoutTabRow = policyDetailsDO.getDataObject(policyDetailsDO.getTableNames(), complianceTabRow).getRow("ADSLayoutTabs");
			
			Row complianceCategoryCriteriaRow = policyDetailsDO.getRow("ComplianceCategoryCriteria", adsLayoutTabRow);
			
			Long productId = null;
			if(complianceCategoryCriteriaRow != null)
			{
				JSONObject reportCriteria = new JSONObject((String) complianceCategoryCriteriaRow.get("REPORT_CRITERIA"));
				if(reportCriteria.has("PRODUCT_ID") && isProductSupported(reportCriteria.getLong("PRODUCT_ID"), false))
				{
					productId = ((Integer)reportCriteria.get("PRODUCT_ID")).longValue();
				}
			}
			
			// This covers tabs with no criteria row, criteria without PRODUCT_ID and unsupported
			// products.
			if(productId == null)
			{
				productId = CommonUtil.getProductId();
			}
			
			Iterator<?> complianceReportGroupVsTabIterator = policyDetailsDO.getRows("ComplianceReportGroupVsTab", complianceTabRow);
			
			while(complianceReportGroupVsTabIterator.hasNext())
			{
				Row complianceReportGroupVsTabIRow = (Row) complianceReportGroupVsTabIterator.next();
				Row complianceReportGroupRow = policyDetailsDO.getRow("ComplianceReportGroup", complianceReportGroupVsTabIRow);
				
				// Both sides are compared with equals, so a null group PRODUCT_ID falls back to
				// the current product before comparing.
				if(!productId.equals((complianceReportGroupRow.get("PRODUCT_ID") != null) ? complianceReportGroupRow.get("PRODUCT_ID") : CommonUtil.getProductId())) {
					componentIds.add((Long) complianceReportGroupRow.get("COMPONENT_ID"));
				}
			}
		}
				
		return componentIds;
	}
	
	/**
	 * Because the primary product is allowed here, a primary product that is not integrated or
	 * activated is still not reported.
	 */
	public static List<Long> getNotIntegratedProductList(DataObject policyDetailsDO) throws DataAccessException {
		
		List<Long> notIntegratedProductList = new ArrayList<Long>();
		
		Iterator<?> iterator = policyDetailsDO.getRows("ADSProducts");
		while(iterator.hasNext())
		{
			Long productId = (Long) ((Row) iterator.next()).get("PRODUCT_ID");
			
			if(!isProductSupported(productId, true))
			{
				notIntegratedProductList.add(productId);
			}
		}
		
		return notIntegratedProductList;
	}
	
	/**
	 * Merges the criteria names from report groups and from the policy's rule criteria, with a
	 * null PRODUCT_ID counting as the current product. For example, with current product 1, group
	 * rows (null, "A") and (3, "B") plus rule criteria (3, "B") give {1: {A}, 3: {B}}. Either data
	 * object may be null and is then skipped.
	 */
	public static HashMap<Long, HashSet<String>> getRunningProductIdsWithCriteriaName(DataObject reportGroupDataObject, DataObject rulesDataObject) throws BaseStatusCode {
		
		HashMap<Long, HashSet<String>> productMap = new HashMap<Long, HashSet<String>>();
		
		try
		{
			if(reportGroupDataObject != null)
			{
				Iterator<Row> rowIterator = reportGroupDataObject.getRows("ComplianceReportGroup");
				while(rowIterator.hasNext())
				{
					Row productRow = rowIterator.next();
					Long productId = (productRow.get("PRODUCT_ID") != null) ? (Long)productRow.get("PRODUCT_ID") : CommonUtil.getProductId();
					String criteriaName = (String) productRow.get("CRITERIA_NAME");
					
					addCriteria(productMap, productId, criteriaName);
				}
			}
			
			if(rulesDataObject != null)
			{
				// Only criteria rows linked to the data object's CompliancePolicy row are read.
				Iterator<Row> rowIterator = rulesDataObject.getRows("FwCompliancePolicyVsCriteria", rulesDataObject.getRow("CompliancePolicy"));
				while(rowIterator.hasNext())
				{
					Row policyVsCriteriaRow = rowIterator.next();
					Row criteriaRow = rulesDataObject.getRow("FwSourceCriteria", policyVsCriteriaRow);
					
					Long productId = (criteriaRow.get("PRODUCT_ID") != null) ? (Long)criteriaRow.get("PRODUCT_ID") : CommonUtil.getProductId();
					String criteriaName = (String) criteriaRow.get("CRITERIA_NAME");
					
					addCriteria(productMap, productId, criteriaName);
				}	
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Failed to get product id - criteriaName map", e);
			// Any failure in either pass is logged and rethrown as a BaseStatusCode, so callers
			// never get a partial map.
			throw BaseStatusCode.getBaseStatusCode(7429);
		}
		
		return productMap;
	}
	
/**
 * Sets keep the criteria names of each product unique, so repeated names from both sources
 * collapse into one.
 */
private static void addCriteria(HashMap<Long, HashSet<String>> productMap, Long productId, String criteriaName) {
	
	if(productMap.containsKey(productId))
	{
		productMap.get(productId).add(criteriaName);
	}
	else
	{
		HashSet<String> criteriaNamesSet = new HashSet<String>();
		criteriaNamesSet.add(criteriaName);
		
		productMap.put(productId, criteriaNamesSet);
	}
}
	
	public static String getSearchString(String objectType, String searchString, String baseDN) {
		// Only the "domain" object type builds a filter, by appending baseDN and a closing
		// parenthesis to searchString; any other type yields null, and objectType must not be
		// null.
		if(objectType.equals("domain")) {
			return searchString+baseDN+")";
		}
		
		return null;
	}
	
	/**
	 * This method is used to check whether a compliance is predefined compliance or not.
	 */
	public static boolean isPredefinedCompliance(Long policyId) throws DataAccessException
	{
		// The database is consulted only on the first request for a given policy ID.
		if(!predefinedPolicyMap.containsKey(policyId))  {
			predefinedPolicyMap.put(policyId, ComplianceDBUtil.isPredefinedCompliance(policyId));
		}
		return predefinedPolicyMap.get(policyId).booleanValue();
	}
	
	public static void changeRunAnalysisStatusOnStartUp() {
		    try {
				// The update has no criteria, so it sets STATUS to COMPLETED on every row of the
				// schedule history table. A failure is only logged.
				UpdateQuery updateQuery = new UpdateQueryImpl("FwComplianceRuleScheduleHistory");
				updateQuery.setUpdateColumn("STATUS", "COMPLETED");
				CommonUtil.getPersistence().update(updateQuery);
			} catch (DataAccessException e) {
				LOGGER.log(Level.SEVERE, "Exception while changing the status compliance schedule history", e);
		    }
	}

	public static boolean isSecurityPosture(Long policyId) {
		
		// The stored value is read through toString and parseBoolean, so anything other than the
		// text true, in any case, gives false.
		return Boolean.parseBoolean(DBUtil.getColumnValue("CompliancePolicy", "IS_SECURITY_POSTURE", new Criteria(Column.getColumn("CompliancePolicy", "POLICY_ID"), policyId, QueryConstants.EQUAL)).toString());
	}

	public static boolean isAnalysisSupported(Row compliancePolicyRow, JSONObject policyJson, Long userId, HttpServletRequest request) {
		
		// The flag comes from the row first, then from the JSON, where a missing key means false,
		// and stays true when both are null.
		boolean isAnalysisSupported =  true;
		if(compliancePolicyRow != null)
		{
			isAnalysisSupported = (boolean) compliancePolicyRow.get("IS_ANALYSIS_SUPPORTED");
		}
		else if(policyJson != null)
		{
			isAnalysisSupported = policyJson.optBoolean("IS_ANALYSIS_SUPPORTED");
		}
		
		// The checks short-circuit, so the authorization check runs only when the flag and both
		// feature checks pass.
		return isAnalysisSupported 
					&& ComplianceHandler.isAnalyzerFeatureEnabled() 
					&& ComplianceHandler.isGapAnalysisAddOnEnabled() 
					&& ComplianceHandler.isOperationAuthorized(request,"VIEW_GAP_ANALYSIS", null,userId);
	
	}
	
}
