/*
 * Static helpers for compliance policies, covering several tasks. They collect product ids with
 * their criteria names from report-group and rule rows, and build an organizational unit search
 * string. They also cache whether a policy is predefined, reset schedule-history status at startup
 * and read a policy's security-posture flag.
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
import com.calvodex.ads.fw.common.compliance.reporter.util.ComplianceUtils;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ComplianceUtil {
    
    private static final Logger LOGGER = Logger.getLogger(ComplianceUtils.class.getName());
    /**
     * Per-process cache of predefined flags keyed by policy id, filled lazily by
     * isPredefinedCompliance; entries are never removed here, so later database changes to a
     * cached policy are not seen.
     */
    private static HashMap<Long, Boolean> predefinedPolicyMap = new HashMap<>();

    public static ArrayList<Long> getRequiredProducts(DataObject reportGroupDataObject, DataObject rulesDataObject) throws BaseStatusCode {
        // Only the map keys are kept, so each product id appears once and the order follows
        // HashMap iteration, not row order.
        return new ArrayList<Long>(getRunningProductIdsWithCriteriaName(reportGroupDataObject, rulesDataObject).keySet());

    }
    
    public static HashMap<Long,HashSet<String>> getRunningProductIdsWithCriteriaName(DataObject reportGroupDataObject, DataObject rulesDataObject) throws BaseStatusCode {
        HashMap<Long,HashSet<String>> productMap = new HashMap<>();
        try {
            Iterator<Row> productIterator = reportGroupDataObject.getRows("ComplianceReportGroup");
            Iterator<Row> productIterator2 = rulesDataObject.getRows("FwComplianceRules");
            // All ComplianceReportGroup rows are consumed first, then all FwComplianceRules rows;
            // e.g. group rows (1,a),(1,b) and rule row (2,a) give {1=[a,b], 2=[a]}.
            while(productIterator.hasNext()||productIterator2.hasNext()){
                Row productRow = productIterator.hasNext() ? productIterator.next() : productIterator2.next();
                Long productId = (Long) productRow.get("PRODUCT_ID");
                String criteriaName = (String) productRow.get("CRITERIA_NAME");
                if(productMap.containsKey(productId)){
                    productMap.get(productId).add(criteriaName);
                }
                else{
                    HashSet<String> criteriaNamesSet = new HashSet<>();
                    criteriaNamesSet.add(criteriaName);
                    productMap.put(productId, criteriaNamesSet);
                }
                
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, " ", e);
            // Any failure, including a wrong column type in the casts, is logged and raised as
            // status code 7429 instead of returning a partial map.
            throw BaseStatusCode.getBaseStatusCode(7429);
        }
        return productMap;
    }
    
        public static String getSearchString(String objectType, String searchString, String baseDN) {
        if(objectType.equals("organizationalUnit")) {
            // Only organizationalUnit gets a string: searchString, then baseDN, then three closing
            // parentheses; every other type yields null.
            return searchString + baseDN +")))";
        }
        return null;
    }
        
    public static boolean isPredefinedCompliance(Long policyId) throws DataAccessException{
        if(!predefinedPolicyMap.containsKey(policyId)){
            // A DataAccessException from the lookup propagates before put, so a failed lookup is
            // not cached and is retried on the next call.
            predefinedPolicyMap.put(policyId, ComplianceDBUtil.isPredefinedCompliance(policyId));
        }
        return predefinedPolicyMap.get(policyId);
    }
    
     public static void changeRunAnalysisStatusOnStartUp() {
        try {
            UpdateQuery updateQuery = new UpdateQueryImpl("FwComplianceRuleScheduleHistory");
            // No criteria is set, so every history row is marked COMPLETED; failures are logged
            // and startup continues.
            updateQuery.setUpdateColumn("STATUS", "COMPLETED");
            CommonUtil.getPersistence().update(updateQuery);
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Exception while changing the status compliance schedule history", e);
        }
    }
     
     public static boolean isSecurityPosture(Long policyId){
         // Boolean.parseBoolean returns true only for the text true in any letter case; any other
         // stored value reads as false.
         return  Boolean.parseBoolean(DBUtil.getColumnValue("CompliancePolicy", "IS_SECURITY_POSTURE", new Criteria(Column.getColumn("CompliancePolicy", "POLICY_ID"), policyId, QueryConstants.EQUAL)).toString());
     }
     
}
