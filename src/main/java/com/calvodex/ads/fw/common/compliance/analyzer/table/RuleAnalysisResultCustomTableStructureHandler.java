/*
 * Builds the column layout for a compliance rule's result table from the rule's own analyzer.
 * getColumnDefinition reads the policy, predefined flag and act from the table request and loads
 * the rule's FwComplianceRules row. It builds the analyzer class named in that row through
 * WhitelistedReflectionHandler and asks it for its result type details. Only a TABLE result is
 * accepted, and each name in its COLUMNS array becomes one fixed, unsortable column bound to the
 * ComplianceRuleResultList table, the same name RuleAnalysisResultTableModel puts before each row
 * key.
 */
package com.calvodex.ads.fw.common.compliance.analyzer.table;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.compliance.analyzer.data.ComplianceRuleData;
import com.calvodex.ads.fw.common.compliance.analyzer.db.ComplianceDBUtil;
import com.calvodex.ads.fw.common.compliance.analyzer.ruleAnalyzer.AbstractComplianceRuleAnalyzer;
import com.calvodex.ads.fw.common.compliance.analyzer.ruleAnalyzer.ComplianceRuleAnalyzerInterface;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.TableUniqueIdentifier;
import com.calvodex.ads.fw.common.table.structure.ClientTableStructureProviderImpl;
import com.calvodex.ads.fw.common.util.WhitelistedReflectionHandler;

import java.lang.reflect.InvocationTargetException;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class RuleAnalysisResultCustomTableStructureHandler extends ClientTableStructureProviderImpl {

    private final static Logger LOGGER = Logger.getLogger(RuleAnalysisResultCustomTableStructureHandler.class.getName());
    /**
     * Prefix for each column's display key, so column "STATUS" gets
     * "ads.compliance.analyzer.column.status" once the name is lowercased.
     */
    private final static String FIELD_NAME_PREFIX = "ads.compliance.analyzer.column.";

    @Override
    protected JSONArray getColumnDefinition(TableUniqueIdentifier tableIdentifier, DataObject dataObject) throws BaseStatusCode {
        JSONArray columns = new JSONArray();
        JSONObject requestParams = tableIdentifier.getRequest();
        Long complianceId = Long.parseLong(requestParams.get("POLICY_ID").toString());
        try {
            // The predefined flag is negated before the lookup, so IS_PREDEFINED "true" passes
            // false. A null data object here or a missing rule row on the next line throws
            // NullPointerException, which neither catch below handles.
            DataObject complianceDataObject = Objects.requireNonNull(ComplianceDBUtil.getComplianceAnalyzerRuleDataObject(complianceId, !Boolean.parseBoolean(requestParams.get("IS_PREDEFINED").toString()), Long.valueOf(Long.parseLong(requestParams.get("ACT_ID").toString()))));
            Row ruleRow = Objects.requireNonNull(complianceDataObject.getRow("FwComplianceRules"));
            WhitelistedReflectionHandler ruleAnalyzerClassHandler = new WhitelistedReflectionHandler();
            // The rule row's class name is handed to the reflection handler together with the
            // analyzer base class and interface names, and newInstance then builds it; the cast
            // below requires an AbstractComplianceRuleAnalyzer.
            ruleAnalyzerClassHandler.forName(ruleRow.get("RULE_ANALYZER_CLASS").toString(), AbstractComplianceRuleAnalyzer.class.getName(), ComplianceRuleAnalyzerInterface.class.getName());
            AbstractComplianceRuleAnalyzer ruleAnalyzerClass = (AbstractComplianceRuleAnalyzer) ruleAnalyzerClassHandler.newInstance();
            JSONObject resultTypeDetails = Objects.requireNonNull(ruleAnalyzerClass.getResultTypeDetails(new ComplianceRuleData(ruleRow)));
            // Column definitions are built only for tabular results; any other TYPE is logged and
            // rejected with status code 7427.
            if (!resultTypeDetails.getString("TYPE").equals("TABLE")) {
                LOGGER.log(Level.SEVERE, "Type mismatch. Expected type TABLE but found {0}", resultTypeDetails.getString("TYPE"));
                throw BaseStatusCode.getBaseStatusCode(7427);
            }
            JSONArray resultTypeColumns = resultTypeDetails.getJSONArray("COLUMNS");
            for (int i = 0; i < resultTypeColumns.length(); i++) {
                JSONObject columnObj = new JSONObject();
                String columnName = resultTypeColumns.getString(i);
                String fieldName = FIELD_NAME_PREFIX + resultTypeColumns.getString(i).toLowerCase();
                columnObj.put("COLUMNNAME", columnName);
                columnObj.put("DISPLAY_NAME", fieldName);
                columnObj.put("FIELD_ID", columnName);
                columnObj.put("CONFIG_ID", columnName);
                columnObj.put("COLUMN_DISPLAY_TYPE", "Fixed");
                columnObj.put("COLUMN_TABLENAME", "ComplianceRuleResultList");
                // INDEX keeps the analyzer's order, so the first name in COLUMNS is index 0.
                columnObj.put("INDEX", i);
                columnObj.put("ISSORTABLE", 0);
                // STATUS is drawn by the named UI component with ISHTML 3, while every other
                // column is plain text at 60% width with an empty "{}" expression.
                if (columnName.equals("STATUS")) {
                    columnObj.put("ISHTML", 3);
                    columnObj.put("CUSTOMEXPRESSION",  "{\"COMPONENT\":{\"NAME\":\"compliance/policy-detail/rule-additional-details/table-status-name\"}}");
                } else {
                    columnObj.put("WIDTH", "60%");
                    columnObj.put("ISHTML", 0);
                    columnObj.put("CUSTOMEXPRESSION", new JSONObject().toString());
                }
                columns.put(columnObj);
            }
        } catch(DataAccessException | ClassNotFoundException | InstantiationException | IllegalAccessException e){
            LOGGER.log(Level.SEVERE, "Exception while setting table structure for table : {0}. Trace : {1}", new Object[]{tableIdentifier.getTableName(), e});
        } catch (InvocationTargetException | NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
        return columns;
    }

}
