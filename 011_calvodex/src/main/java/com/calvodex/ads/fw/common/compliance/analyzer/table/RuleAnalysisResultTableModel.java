/*
 * Serves one page of a compliance rule's table result to the client. It loads the rule's data
 * object from the policy, act and predefined flag in the request, and instantiates the rule
 * analyzer class named in the rule row. It then fills a ComplianceRuleData with the selected
 * source, the rule parameters and paging result parameters. The analyzer's RESULT_LIST rows are
 * flattened into prefixed column keys, with STATUS localized through the resource bundle. The next
 * and current paging indexes and the total count for the requested criteria go back on the
 * response builder. Any exception becomes status 7429.
 */
package com.calvodex.ads.fw.common.compliance.analyzer.table;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.compliance.analyzer.data.ComplianceData;
import com.calvodex.ads.fw.common.compliance.analyzer.data.ComplianceRuleData;
import com.calvodex.ads.fw.common.compliance.analyzer.data.SourceCriteria;
import com.calvodex.ads.fw.common.compliance.analyzer.db.ComplianceDBUtil;
import com.calvodex.ads.fw.common.compliance.analyzer.ruleAnalyzer.AbstractComplianceRuleAnalyzer;
import com.calvodex.ads.fw.common.compliance.analyzer.ruleAnalyzer.ComplianceRuleAnalyzerInterface;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.table.model.ClientTableModel;
import com.calvodex.ads.fw.common.util.WhitelistedReflectionHandler;

import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <code>RuleAnalysisResultTableModel</code> This class loads the paged table result of a compliance rule through its rule analyzer.
 */
public class RuleAnalysisResultTableModel extends ClientTableModel {
    private static final Logger LOGGER = Logger.getLogger(RuleAnalysisResultTableModel.class.getName());

    @Override
    public void execute(ClientRequestHandler requestHandler, JSONObject reqJsonObject, ResponseBuilder responseBuilder) {
        try {
            Long complianceId = Long.parseLong(reqJsonObject.get("POLICY_ID").toString());
            // The rule lookup uses the same arguments as the column structure handler, so columns
            // and rows come from the same analyzer and rule.
            DataObject dataObject = Objects.requireNonNull(ComplianceDBUtil.getComplianceAnalyzerRuleDataObject(complianceId, !Boolean.parseBoolean(reqJsonObject.get("IS_PREDEFINED").toString()), Long.valueOf(Long.parseLong(reqJsonObject.get("ACT_ID").toString()))));
            Row ruleRow = Objects.requireNonNull(dataObject.getRow("FwComplianceRules"));
            WhitelistedReflectionHandler ruleAnalyzerClassHandler = new WhitelistedReflectionHandler();
            ruleAnalyzerClassHandler.forName(ruleRow.get("RULE_ANALYZER_CLASS").toString(), AbstractComplianceRuleAnalyzer.class.getName(), ComplianceRuleAnalyzerInterface.class.getName());
            AbstractComplianceRuleAnalyzer ruleAnalyzerClass = (AbstractComplianceRuleAnalyzer) ruleAnalyzerClassHandler.newInstance();
            Row actRow = Objects.requireNonNull(dataObject.getRow("CompliancePolicyAct"));
            ComplianceRuleData complianceRuleData = new ComplianceRuleData(ruleRow, dataObject);
            ComplianceData complianceData = new ComplianceData(complianceId);

            // A single selected source is wrapped in a one-element array, because the source
            // filter is set as a JSONArray.
            if(reqJsonObject.has("SELECTED_SOURCE")) {
                complianceData.setSelectedSourceFilter(new JSONArray().put(reqJsonObject.get("SELECTED_SOURCE")));
            }

            complianceRuleData.setSelectedSourceData(complianceData);
            // Rule parameters are taken from the loaded data object, across all of its table
            // names, with the CompliancePolicyAct row as the starting row.
            complianceRuleData.setRuleParams(dataObject.getDataObject(dataObject.getTableNames(), actRow));

            // TYPE is fixed to TABLE, and LIMIT, STARTFROM and the CRITERIA filter are copied
            // unchanged from the request.
            JSONObject resultParams = new JSONObject();
            resultParams.put("TYPE", "TABLE");
            resultParams.put("LIMIT", reqJsonObject.get("LIMIT"));
            resultParams.put("STARTFROM", reqJsonObject.get("STARTFROM"));
            resultParams.put("FILTER_CRITERIA", reqJsonObject.get("CRITERIA"));

            String page = "";
            String indexKey = "";

            // START_INDEX takes precedence over END_INDEX; START_INDEX pages forward and END_INDEX
            // pages backward, and with neither key the index key stays empty.
            if(reqJsonObject.has("START_INDEX")) {
                indexKey = "START_INDEX";
                page = "NEXT";
            } else if(reqJsonObject.has("END_INDEX")) {
                indexKey = "END_INDEX";
                page = "PREVIOUS";
            }

            // optString returns an empty string for an absent key, including the empty index key,
            // so index is null unless the request carried a non-empty index string, which must
            // then parse as a JSON object.
            JSONObject index = reqJsonObject.optString(indexKey) != null && !reqJsonObject.optString(indexKey).isEmpty() ? new JSONObject(reqJsonObject.optString(indexKey)) : null;

            // Without a paging index, start every source criteria at the beginning for the first page, otherwise page backwards
            if(index == null) {
                // With STARTFROM 1 every criteria starts at 0 and pages NEXT; with any other
                // STARTFROM the value is null and the page is PREVIOUS.
                Integer indexValue = resultParams.getInt("STARTFROM") == 1 ? Integer.valueOf(0) : null;
                page = resultParams.getInt("STARTFROM") == 1 ? "NEXT" : "PREVIOUS";
                index = new JSONObject();

                List<SourceCriteria> sourceCriteriaList = complianceRuleData.getSourceCriteriaList();

                for (SourceCriteria sourceCriteria : sourceCriteriaList) {
                    // Each source criteria is keyed by its name; org.json removes a key when it is
                    // put with null, so on the PREVIOUS branch the index object stays empty.
                    index.put(sourceCriteria.getCriteriaName(), indexValue);
                }

            }

            resultParams.put("INDEX", index);
            resultParams.put("PAGE", page);

            complianceRuleData.setResultParams(resultParams);

            // The layout id comes from the first CompliancePolicy row and is cast straight to
            // Long, then its name is looked up in ADSLayout by matching LAYOUT_ID.
            long layoutId = (Long) dataObject.getFirstRow("CompliancePolicy").get("LAYOUT_ID");
            String layoutName = (String) DBUtil.getColumnValue("ADSLayout", "LAYOUT_NAME", new Criteria(Column.getColumn("ADSLayout", "LAYOUT_ID"), Long.valueOf(layoutId), 0));

            resultParams.put("LAYOUT_NAME", layoutName);

            // The analyzer reads the prepared result parameters through complianceRuleData and
            // returns rows in RESULT_LIST, along with the paging indexes and per-criteria counts
            // used below.
            JSONObject resultObj = ruleAnalyzerClass.getResults(complianceRuleData, complianceRuleData.getSelectedSourceCriteria(), false, true);
            JSONArray tableRows = resultObj.getJSONArray("RESULT_LIST");
            JSONArray resultArray = new JSONArray();

            ADSResourceBundle rb = I18N.getInstance().getBundle();
            // This prefix plus each column name forms the row keys, which match the
            // ComplianceRuleResultList table name given to every column in the structure handler.
            String tablePrefix = "ComplianceRuleResultList_";

            for (int i = 0; i < tableRows.length(); i++) {
                JSONObject ruleObject = new JSONObject();
                JSONObject tableRowObject = (JSONObject) tableRows.get(i);
                // The analyzer is asked again for its column list on each row, and each listed
                // column must be present in the row; a missing column makes getString throw, which
                // ends in status 7429.
                JSONArray columns = ruleAnalyzerClass.getResultTypeDetails(complianceRuleData).getJSONArray("COLUMNS");

                for (int j = 0; j < columns.length(); j++) {
                    String columnName = columns.getString(j);

                    // STATUS is sent as an object: the raw status, its VALUE translated through
                    // the resource bundle as a key, and the optional USER_LIST.
                    if (columnName.equals("STATUS")) {
                        JSONObject status = new JSONObject();
                        status.put("STATUS", tableRowObject.getJSONObject("STATUS").getString("STATUS"));
                        status.put("VALUE", rb.getString(tableRowObject.getJSONObject("STATUS").getString("VALUE")));
                        status.put("USER_LIST", tableRowObject.getJSONObject("STATUS").optJSONArray("USER_LIST"));
                        ruleObject.put(tablePrefix + "STATUS", status);
                    } else {
                        ruleObject.put(tablePrefix + columnName, tableRowObject.getString(columnName));
                    }
                }

                // The help link is optional, and optString gives an empty string when a row has
                // none.
                ruleObject.put("HELP_DOC_LINK", tableRowObject.optString("HELP_DOC_LINK"));
                resultArray.put(ruleObject);
            }

            responseBuilder.addKeyPair("NEXTINDEX", resultObj.optJSONObject("NEXTINDEX"));
            responseBuilder.addKeyPair("CURRENTINDEX", resultObj.optJSONObject("CURRENTINDEX"));
            responseBuilder.setResponse(resultArray);
            // The total count is the entry in STATUS_RESULT_TABLE_LIST whose key is the request's
            // CRITERIA string, so CRITERIA must be present and match a key the analyzer returned.
            responseBuilder.setTotalCount(resultObj.getJSONObject("STATUS_RESULT_TABLE_LIST").getLong(reqJsonObject.getString("CRITERIA")));
        } catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while loading result table", e);
            // Any failure is logged and only the status is set; key pairs already added to the
            // builder before the failure stay on it.
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7429));
        }
    }
}
