/*
 * Builds the column definitions for a compliance rule's table result. Request parameters name the
 * policy, act and predefined flag, which select the rule's data object. The rule analyzer class
 * named in that rule row is loaded and asked for its result type details. Each reported column
 * becomes one fixed, unsortable column object in the returned array. STATUS gets a component
 * renderer, while every other column gets an equal share of the width.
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

/**
 * <code>RuleAnalysisResultCustomTableStructureHandler</code> This class builds the column definitions of a compliance rule's table result from the columns its rule analyzer reports.
 */
public class RuleAnalysisResultCustomTableStructureHandler extends ClientTableStructureProviderImpl {
    private static final Logger LOGGER = Logger.getLogger(RuleAnalysisResultCustomTableStructureHandler.class.getName());
    /**
     * Lower-cased column names are appended to this prefix to form each column's display key, so a
     * column named STATUS gets the key ads.compliance.analyzer.column.status.
     */
    private static final String FIELD_NAME_PREFIX = "ads.compliance.analyzer.column.";

    @Override
    protected JSONArray getColumnDefinition(TableUniqueIdentifier tableIdentifier, DataObject dataObject) throws BaseStatusCode {
        JSONArray columns = new JSONArray();
        JSONObject requestParams = tableIdentifier.getRequest();
        // POLICY_ID, IS_PREDEFINED and ACT_ID are read through toString, so each may arrive as a
        // string or a number; a missing key throws from get before the try block is entered.
        Long complianceId = Long.parseLong(requestParams.get("POLICY_ID").toString());

        try {
            // The negated IS_PREDEFINED flag and the act id pick which rule data object is loaded;
            // a null result fails here with a NullPointerException, which the catch clauses below
            // do not handle.
            DataObject complianceDataObject = Objects.requireNonNull(ComplianceDBUtil.getComplianceAnalyzerRuleDataObject(complianceId, !Boolean.parseBoolean(requestParams.get("IS_PREDEFINED").toString()), Long.valueOf(Long.parseLong(requestParams.get("ACT_ID").toString()))));
            Row ruleRow = Objects.requireNonNull(complianceDataObject.getRow("FwComplianceRules"));
            WhitelistedReflectionHandler ruleAnalyzerClassHandler = new WhitelistedReflectionHandler();
            // The analyzer class name is stored in the rule row and resolved at runtime against
            // the abstract analyzer and interface names, then instantiated and cast to the
            // abstract analyzer type.
            ruleAnalyzerClassHandler.forName(ruleRow.get("RULE_ANALYZER_CLASS").toString(), AbstractComplianceRuleAnalyzer.class.getName(), ComplianceRuleAnalyzerInterface.class.getName());
            AbstractComplianceRuleAnalyzer ruleAnalyzerClass = (AbstractComplianceRuleAnalyzer) ruleAnalyzerClassHandler.newInstance();
            // The CompliancePolicy row's flag decides which source column an empty column name
            // maps to in the loop below.
            boolean isSecurityPosture = (Boolean) Objects.requireNonNull(complianceDataObject.getRow("CompliancePolicy")).get("IS_SECURITY_POSTURE");
            JSONObject resultTypeDetails = Objects.requireNonNull(ruleAnalyzerClass.getResultTypeDetails(new ComplianceRuleData(ruleRow, complianceDataObject)));

            // Only TABLE results have a column layout, so any other type is logged and reported as
            // status 7427.
            if (!resultTypeDetails.getString("TYPE").equals("TABLE")) {
                LOGGER.log(Level.SEVERE, "Type mismatch. Expected type TABLE but found {0}", resultTypeDetails.getString("TYPE"));
                throw BaseStatusCode.getBaseStatusCode(7427);
            }

            JSONArray resultTypeColumns = resultTypeDetails.getJSONArray("COLUMNS");
            // COLUMNS must hold at least one entry, because the width divides by its length;
            // integer division drops the remainder, so 3 columns give 33% each and 100% is not
            // reached.
            int width = 100 / resultTypeColumns.length();

            for (int i = 0; i < resultTypeColumns.length(); i++) {
                JSONObject columnObj = new JSONObject();
                // An empty column name stands for the source column: OU path for security posture, otherwise computer
                String columnName = !resultTypeColumns.getString(i).isEmpty() ?
                        resultTypeColumns.getString(i) :
                        isSecurityPosture ?
                        "OU_PATH" :
                        "COMPUTER";
                // Lower-casing the name keeps display keys in one form, so COMPUTER becomes
                // ads.compliance.analyzer.column.computer.
                String fieldName = FIELD_NAME_PREFIX + columnName.toLowerCase();

                columnObj.put("COLUMNNAME", columnName);
                columnObj.put("DISPLAY_NAME", fieldName);
                columnObj.put("FIELD_ID", columnName);
                columnObj.put("CONFIG_ID", columnName);
                columnObj.put("COLUMN_DISPLAY_TYPE", "Fixed");
                // This table name matches the ComplianceRuleResultList_ prefix that the table
                // model puts on each row key, which ties the row values to these columns.
                columnObj.put("COLUMN_TABLENAME", "ComplianceRuleResultList");
                columnObj.put("INDEX", i);
                columnObj.put("ISSORTABLE", 0);

                // STATUS gets no WIDTH of its own and is drawn by the named component from the
                // custom expression instead of as plain text.
                if (columnName.equals("STATUS")) {
                    columnObj.put("ISHTML", 3);
                    columnObj.put("CUSTOMEXPRESSION", "{\"COMPONENT\":{\"NAME\":\"compliance/policy-detail/rule-additional-details/table-status-name\"}}");
                } else {
                    columnObj.put("WIDTH", width + "%");
                    columnObj.put("ISHTML", 0);
                    columnObj.put("CUSTOMEXPRESSION", new JSONObject().toString());
                }

                columns.put(columnObj);
            }

        } catch (DataAccessException | ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            // Data and reflection failures are only logged, so the caller receives whatever
            // columns were added before the failure, which may be none.
            LOGGER.log(Level.SEVERE, String.format("Exception while setting table structure for table : %s", tableIdentifier.getTableName()), e);
        } catch (InvocationTargetException | NoSuchMethodException e) {
            // Failures raised inside the analyzer's constructor, or a missing constructor, are not
            // logged here and are rethrown unchecked.
            throw new RuntimeException(e);
        }

        return columns;
    }
}
