/*
 * Serves one page of a compliance rule's tabular results for a chosen source. execute loads the
 * rule row and the policy act row, builds the analyzer class named in the rule through
 * WhitelistedReflectionHandler, and fills a ComplianceRuleData with the selected source, the act's
 * rule parameters and the request's paging and filter values. The analyzer's getResults output for
 * that source is reshaped row by row into keys prefixed with the result table name, matching the
 * columns RuleAnalysisResultCustomTableStructureHandler defines. The count for the chosen criteria
 * becomes the total, and any failure is logged and reported as status code 7429.
 */
package com.calvodex.ads.fw.common.compliance.analyzer.table;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.compliance.analyzer.data.ComplianceRuleData;
import com.calvodex.ads.fw.common.compliance.analyzer.db.ComplianceDBUtil;
import com.calvodex.ads.fw.common.compliance.analyzer.ruleAnalyzer.AbstractComplianceRuleAnalyzer;
import com.calvodex.ads.fw.common.compliance.analyzer.ruleAnalyzer.ComplianceRuleAnalyzerInterface;
import com.calvodex.ads.fw.common.compliance.analyzer.util.ComplianceRuleADGPOUtil;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.table.model.ClientTableModel;
import com.calvodex.ads.fw.common.util.WhitelistedReflectionHandler;

import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class RuleAnalysisResultTableModel extends ClientTableModel {

    private static final Logger LOGGER = Logger.getLogger(RuleAnalysisResultTableModel.class.getName());
    @Override
    public void execute(ClientRequestHandler requestHandler, JSONObject reqJsonObject, ResponseBuilder responseBuilder) {
        try {
            Long complianceId = Long.parseLong(reqJsonObject.get("POLICY_ID").toString());
            DataObject dataObject = Objects.requireNonNull(ComplianceDBUtil.getComplianceAnalyzerRuleDataObject(complianceId, !Boolean.parseBoolean(reqJsonObject.get("IS_PREDEFINED").toString()), Long.valueOf(Long.parseLong(reqJsonObject.get("ACT_ID").toString()))));
            Row ruleRow = Objects.requireNonNull(dataObject.getRow("FwComplianceRules"));
            WhitelistedReflectionHandler ruleAnalyzerClassHandler = new WhitelistedReflectionHandler();
            ruleAnalyzerClassHandler.forName(ruleRow.get("RULE_ANALYZER_CLASS").toString(), AbstractComplianceRuleAnalyzer.class.getName(), ComplianceRuleAnalyzerInterface.class.getName());
            AbstractComplianceRuleAnalyzer ruleAnalyzerClass = (AbstractComplianceRuleAnalyzer)ruleAnalyzerClassHandler.newInstance();
            Row actRow = Objects.requireNonNull(dataObject.getRow("CompliancePolicyAct"));
            String selectedSource = reqJsonObject.get("SELECTED_SOURCE").toString();
            ComplianceRuleData complianceRuleData = new ComplianceRuleData(ruleRow);
            // The analyzer gets exactly one source, and the same string is used below as the key
            // into its results.
            complianceRuleData.setSelectedSourceData(new JSONArray().put(selectedSource));
            // Rule parameters come from a data object built from the loaded one's table names and
            // the act row.
            complianceRuleData.setRuleParams(dataObject.getDataObject(dataObject.getTableNames(), actRow));
            JSONObject resultParams = new JSONObject();
            // TYPE, LIMIT and STARTFROM ask the analyzer for one TABLE page; CRITERIA goes in as
            // the filter and is reused below to pick the total count.
            resultParams.put("TYPE", "TABLE");
            resultParams.put("LIMIT", reqJsonObject.get("LIMIT"));
            resultParams.put("STARTFROM", reqJsonObject.get("STARTFROM"));
            resultParams.put("FILTER_CRITERIA", reqJsonObject.get("CRITERIA"));
            complianceRuleData.setResultParams(resultParams);
            final String ruleName = (String)ruleRow.get("RULE_NAME");
            ComplianceRuleADGPOUtil.addStatus(ruleName);
            JSONObject results = ruleAnalyzerClass.getResults(complianceRuleData, false, false);
            JSONObject resultObj = results.getJSONObject(selectedSource);
            JSONArray tableRows = resultObj.getJSONArray("RESULT_LIST");
            JSONArray resultArray = new JSONArray();
            ADSResourceBundle rb = I18N.getInstance().getBundle();
            final String tablePrefix = "ComplianceRuleResultList_";
            for (int i = 0; i < tableRows.length(); i++) {
                JSONObject ruleObject = new JSONObject();
                JSONObject tableRowObject = (JSONObject) tableRows.get(i);
                // The column list is taken from the analyzer for each row, so cells follow the
                // same names and order as the column definition.
                JSONArray columns = ruleAnalyzerClass.getResultTypeDetails(complianceRuleData).getJSONArray("COLUMNS");
                for (int j = 0; j < columns.length(); j++) {
                    final String columnName = columns.getString(j);
                    // STATUS arrives as an object holding a status code and a resource key; the
                    // key is translated through the bundle, so the cell becomes {"STATUS": code,
                    // "VALUE": translated text}.
                    if(columnName.equals("STATUS")){
                        JSONObject status = new JSONObject();
                        status.put("STATUS", tableRowObject.getJSONObject("STATUS").getString("STATUS"));
                        status.put("VALUE", rb.getString(tableRowObject.getJSONObject("STATUS").getString("VALUE")));
                        ruleObject.put(tablePrefix+"STATUS", status);
                    } else {
                        // Other columns are copied as strings under the prefixed name, so column
                        // USER_NAME becomes ComplianceRuleResultList_USER_NAME; a row lacking that
                        // column throws and sends the whole request down the error path.
                        ruleObject.put(tablePrefix + columnName, tableRowObject.getString(columnName));
                    }
                }
                resultArray.put(ruleObject);
            }
            responseBuilder.setResponse(resultArray);
            // The total is read from STATUS_RESULT_TABLE_LIST under the CRITERIA string, so it
            // counts the rows matching the active filter, not the rows on this page.
            responseBuilder.setTotalCount(resultObj.getJSONObject("STATUS_RESULT_TABLE_LIST").getLong(reqJsonObject.getString("CRITERIA")));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while loading result table {0}", e);
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7429));
        }
    }
}
