/*
 * Builds one compliance rule's configuration from persistence rows: the rule's id, name and
 * analyzer instance, its parameters, its output column list and the source criteria it checks. The
 * two-argument constructor reads the rule row and, when given a data object holding a
 * CompliancePolicy row, uses that policy to find the rule's response type and columns and one
 * SourceCriteria per distinct criteria name. setRuleParams(DataObject) then loads the rule's
 * parameters for the same policy. setSelectedSourceData fills in selected sources from a
 * ComplianceData. getAnalyzer switches to a multi-source analyzer whenever any source criteria
 * were loaded.
 */
package com.calvodex.ads.fw.common.compliance.analyzer.data;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.compliance.analyzer.ruleAnalyzer.AbstractComplianceRuleAnalyzer;
import com.calvodex.ads.fw.common.compliance.analyzer.ruleAnalyzer.ComplianceRuleAnalyzerInterface;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.common.util.WhitelistedReflectionHandler;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class ComplianceRuleData {

    Long ruleId;
    Long productId;
    ArrayList<ComplianceRuleParamData> paramsList;
    JSONArray columnList;
    AbstractComplianceRuleAnalyzer analyzer;
    JSONArray selectedSource;
    String analyzerClassName;
    ArrayList<SourceCriteria> sourceCriteriaList = new ArrayList<>();
    JSONObject resultParams;
    String ruleName;
    String responseType;

    /**
     * Loads the analyzer directly through Class.forName and its no-argument constructor. The
     * one-argument constructor instead loads it through WhitelistedReflectionHandler, passing the
     * analyzer base class and interface names.
     */
    void init (Row adscompliancerulesRow, DataObject dataObject) throws ClassNotFoundException, InstantiationException, IllegalAccessException, DataAccessException {
        this.ruleId = (Long) adscompliancerulesRow.get("RULE_ID");
        this.analyzerClassName = (String) adscompliancerulesRow.get("RULE_ANALYZER_CLASS");
        this.analyzer = (AbstractComplianceRuleAnalyzer) Class.forName(analyzerClassName).newInstance();
        this.paramsList = new ArrayList<>();
        this.ruleName = (String) adscompliancerulesRow.get("RULE_NAME");
        // Resetting the list here keeps a repeated init from adding criteria on top of earlier
        // ones.
        sourceCriteriaList = new ArrayList<>();
        // With no data object, responseType and columnList stay null and the criteria list stays
        // empty, so getAnalyzer returns the stored analyzer.
        if (dataObject != null) {
            // Only the first CompliancePolicy row is read, so the data object is expected to
            // describe a single policy.
            Row policyFirstRow = dataObject.getFirstRow("CompliancePolicy");
            long policyId = ((Long) policyFirstRow.get("POLICY_ID"));

            Iterator criteriaIterator = dataObject.getRows("FwCompliancePolicyVsCriteria", new Criteria(Column.getColumn("FwCompliancePolicyVsCriteria", "POLICY_ID"), policyId, 0));
            // The rule-vs-policy row's MAP_ID selects the column mapping, and its RESPONSE_TYPE
            // becomes the first column.
            Row policyVsRuleRow = dataObject.getRow("FwComplianceRuleVsPolicy",
                    new Criteria(Column.getColumn("FwComplianceRuleVsPolicy", "RULE_ID"), ruleId, 0)
                            .and(new Criteria(Column.getColumn("FwComplianceRuleVsPolicy", "POLICY_ID"), policyId, 0)));
            long ruleVsPolicyMapping = (long) policyVsRuleRow.get("MAP_ID");
            // String.valueOf turns a null column value into the text "null" rather than a null
            // reference.
            this.responseType = String.valueOf(policyVsRuleRow.get("RESPONSE_TYPE"));
            // This must follow the responseType assignment, because setColumnList puts
            // responseType at the start of the column list.
            setColumnList(ruleVsPolicyMapping, dataObject);
            HashSet<String> criteriaSet = new HashSet<>();
            while (criteriaIterator.hasNext()) {
                Row criteriaRow = (Row) criteriaIterator.next();
                // A policy criteria counts only if a rule-specific mapping row links it to this
                // rule. That row also supplies the criteria analyzer class used below.
                Row policyVsRuleCriteriaRow = dataObject.getRow("FwComplianceRulesVsPolicyCriteria", new Criteria(Column.getColumn("FwComplianceRulesVsPolicyCriteria", "RULE_ID"), this.ruleId, 0)
                        .and(new Criteria(Column.getColumn("FwComplianceRulesVsPolicyCriteria", "POLICY_VS_CRITERIA_ID"), criteriaRow.get("MAP_ID"), 0)));
                if (policyVsRuleCriteriaRow != null) {
                    Row sourcecriteriaRow = dataObject.getRow("FwSourceCriteria", criteriaRow);
                    String criteria = (String) sourcecriteriaRow.get("CRITERIA_NAME");
                    Long criteriaProductId = (Long) sourcecriteriaRow.get("PRODUCT_ID");
                    // Criteria are deduplicated by name and the first occurrence wins. For
                    // example, two policy-criteria rows that both name the same criteria produce
                    // one SourceCriteria.
                    if (criteriaSet.contains(criteria)) {
                        continue;
                    }
                    criteriaSet.add(criteria);
                    Iterator<Row> iterator = dataObject.getRows("FwComplianceRulesVsPolicyCriteria", criteriaRow);
                    if (iterator.hasNext()) {
                        String criteriaAnalyzerClass = (String) policyVsRuleCriteriaRow.get("RULE_CRITERIA_ANALYZER_CLASS");
                        SourceCriteria multiSource = new SourceCriteria(criteria, criteriaAnalyzerClass, criteriaProductId);
                        sourceCriteriaList.add(multiSource);
                    }
                }
            }
        }
    }

    public ComplianceRuleData (Row adscompliancerulesRow, DataObject dataObject) throws ClassNotFoundException, InstantiationException, IllegalAccessException, DataAccessException {
        init(adscompliancerulesRow, dataObject);
    }

    /**
     * Fills only the id, name, analyzer and an empty parameter list. Response type, columns and
     * source criteria stay unset, so getAnalyzer returns this analyzer.
     */
    public ComplianceRuleData (Row adscompliancerulesRow) throws ClassNotFoundException, InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        this.ruleId = (Long)adscompliancerulesRow.get("RULE_ID");
        String analyzerClassName = (String)adscompliancerulesRow.get("RULE_ANALYZER_CLASS");
        WhitelistedReflectionHandler ruleAnalyzerClassHandler = new WhitelistedReflectionHandler();
        ruleAnalyzerClassHandler.forName(analyzerClassName, AbstractComplianceRuleAnalyzer.class.getName(), ComplianceRuleAnalyzerInterface.class.getName());
        this.analyzer = (AbstractComplianceRuleAnalyzer)ruleAnalyzerClassHandler.newInstance();
        this.paramsList = new ArrayList<>();
        this.ruleName = (String) adscompliancerulesRow.get("RULE_NAME");
    }

    public JSONArray getColumnList(){
        return columnList;
    }

    /**
     * Produces the response type, then each mapped COLUMN_NAME in row order, then "STATUS". With
     * mapped columns A and B the result is [responseType, A, B, "STATUS"].
     */
    public void setColumnList(long ruleVsPolicyMapping, DataObject dataObject ) throws DataAccessException {
        this.columnList = new JSONArray();
        columnList.put(this.responseType);
        Iterator i = dataObject.getRows("FwComplianceRulePolicyVsColumnMapping", new Criteria(Column.getColumn("FwComplianceRulePolicyVsColumnMapping", "RULE_VS_POLICY_MAP_ID"), ruleVsPolicyMapping, 0));
        while (i.hasNext()) {
            Row row = (Row) i.next();
            this.columnList.put(row.get("COLUMN_NAME"));
        }
        columnList.put("STATUS");
    }

    /**
     * The list passed in replaces the current one, so later addRuleParam calls append to the
     * caller's list.
     */
    public void setRuleParams (ArrayList params) {
        this.paramsList = params;
    }

    public void addRuleParam (String paramName, String paramValue, int comparator) {
        this.paramsList.add(new ComplianceRuleParamData(paramName, paramValue, comparator));
    }

    public void setExecutor (AbstractComplianceRuleAnalyzer analyzer) {
        this.analyzer = analyzer;
    }

    /**
     * Each call returns a new MultiSourceRuleAnalyzer whenever any criteria exist, ignoring the
     * stored analyzer, including one set through setExecutor.
     */
    public ComplianceRuleAnalyzerInterface getAnalyzer () throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        if (!this.sourceCriteriaList.isEmpty()) {
            return (ComplianceRuleAnalyzerInterface) Class.forName("com.calvodex.ads.fw.common.compliance.analyzer.ruleAnalyzer.MultiSourceRuleAnalyzer").newInstance();
        }
        return this.analyzer;
    }


    /**
     * Returns the rule-level array built by setSelectedSourceData, unlike getSelectedSource, which
     * reads the single criteria's own array.
     */
    public JSONArray getSelectedSourceArray(){
        return this.selectedSource;
    }

    public JSONArray getSelectedSource () {
        // Returns null for zero or for several criteria; only a rule with exactly one criteria has
        // a single answer.
        return sourceCriteriaList.size() == 1 ? sourceCriteriaList.get(0).getSelectedSource() : null;
    }

    public SourceCriteria getSelectedSourceCriteria () {
        return sourceCriteriaList.size() == 1 ? sourceCriteriaList.get(0) : null;
    }

    public ArrayList<SourceCriteria> getSourceCriteriaList () {
        return this.sourceCriteriaList;
    }

    public void setSelectedSourceData(JSONArray selectedSource) {
        this.selectedSource = selectedSource;
    }

    public void setSelectedSourceData (ComplianceData complianceData) {
        // A non-empty explicit filter is used as-is for the rule and leaves every SourceCriteria
        // unchanged.
        if (complianceData.getSelectedSourceFilter() != null && complianceData.getSelectedSourceFilter().length() != 0) {
            this.selectedSource = complianceData.getSelectedSourceFilter();
        } else {
            for (SourceCriteria sourceCriteriaData: this.sourceCriteriaList) {
                String criteria = sourceCriteriaData.getCriteriaName();
                JSONObject sourceData = complianceData.getSelectedSourceData(criteria);
                // When a source filter is available, only the first SELECTED_ELEMENTS entry is
                // kept. If the criteria has no source data, the array stays empty.
                if (complianceData.isSourceFilterAvailable()) {
                    JSONArray sourceArray = new JSONArray();
                    if(sourceData != null){
                        sourceArray.put(sourceData.getJSONArray("SELECTED_ELEMENTS").get(0));
                    }
                    // The field is overwritten on each pass, so after the loop it holds the last
                    // criteria's array.
                    this.selectedSource = sourceArray;
                } else {
                    JSONArray selectedSource=new JSONArray();
                    if(sourceData != null) {
                        JSONArray groupData = sourceData.optJSONArray("GROUP_DATA");
                        // GROUP_DATA is read with optJSONArray, so source data without it makes
                        // groupData null and this loop adds nothing.
                        for(int i = 0; groupData != null && i < groupData.length(); i++) {
                            JSONArray elements = groupData.getJSONObject(i).getJSONArray("ELEMENTS");
                            JSONArray elementID = new JSONArray();
                            for (int j = 0; j < elements.length(); j++) {
                                if(elements.getJSONObject(j).opt("DETAILS") != null){
                                    elementID.put(elements.getJSONObject(j).getJSONObject("DETAILS").getString("NAME")+"@"+elements.getJSONObject(j).getJSONObject("DETAILS").getString("DOMAIN"));
                                }
                                else if (! criteria.equals("windowsList")) {
                                    elementID.put(elements.getJSONObject(j).get("ELEMENT_ID").toString());
                                }
                            }
                            JSONUtil.concatJSONArray(selectedSource, elementID,false);
                        }
                    }
                    this.selectedSource = selectedSource;
                }
                // Both local arrays are out of scope here, so this passes the field, which the
                // branch above has just set to the array built for this criteria.
                sourceCriteriaData.setSelectedSource(selectedSource);
            }
        }
    }


    /**
     * Uses the first CompliancePolicy row's id. Parameters are appended to the existing list
     * without clearing it, so calling this twice duplicates them.
     */
    public void setRuleParams (DataObject dataObj) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("FwComplianceRuleParamMapping", "RULE_ID"), this.ruleId, 0);
        Row CRow = dataObj.getRow("CompliancePolicy");
        Long policyId =(Long)CRow.get("POLICY_ID");
        criteria = criteria.and(new Criteria(Column.getColumn("FwComplianceRuleParamMapping","POLICY_ID"),policyId,0));
        Iterator i = dataObj.getRows("FwComplianceRuleParamMapping", criteria);

        while (i.hasNext()) {
            Row row  = (Row) i.next();
            Row paramNameRow = dataObj.getRow("FwComplianceRuleParams", row);
            String paramName = (String) paramNameRow.get("PARAM_NAME");
            // Fetches the mapping row matching the current row to read its PARAM_VALUE and
            // COMPARATOR.
            Row paramValueRow = dataObj.getRow("FwComplianceRuleParamMapping", row);
            String paramValue = (String) paramValueRow.get("PARAM_VALUE");
            int comparator = (int) paramValueRow.get("COMPARATOR");
            addRuleParam(paramName, paramValue, comparator);
        }

        // List.sort is stable, so parameters that share a name keep their load order. The sort
        // also covers any parameters added before this call.
        this.paramsList.sort(Comparator.comparing(ComplianceRuleParamData::getParamName));
    }

    public ArrayList<ComplianceRuleParamData> getRuleParams () {
        return this.paramsList;
    }

    public void setResultParams (JSONObject jsonObject) {
        this.resultParams = jsonObject;
    }

    public JSONObject getResultParams () {
        return this.resultParams;
    }

    public Long getProductId(){
        return productId;
    }

    public Long getRuleId(){
        return this.ruleId;
    }

    public String getRuleName(){
        return this.ruleName;
    }

    /**
     * Null unless the rule was built with a data object.
     */
    public String getResponseType(){
        return this.responseType;
    }
}
