package com.calvodex.ads.fw.common.compliance.analyzer.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ComplianceRuleUtilTest {

    private static Row row(String table, Object... columnsAndValues) {
        Row row = new Row(table);
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            row.set((String) columnsAndValues[i], columnsAndValues[i + 1]);
        }
        return row;
    }

    /** A password rule of a tab with two viewable parameters, as the tab's rule data object holds it. */
    private static DataObject passwordRuleWithTwoParameters() throws Exception {
        DataObject rules = new WritableDataObject();
        // Rule 501 belongs to tab 50, which is the tab that getRuleData is asked for.
        rules.addRow(row("FwComplianceRules", "RULE_ID", 501L, "TAB_ID", 50L, "RULE_NAME", "Password policy"));
        rules.addRow(row("FwComplianceRuleParams", "PARAM_ID", 601L, "PARAM_NAME", "Max Age", "PARAM_TYPE", "NUMBER"));
        rules.addRow(row("FwComplianceRuleParams", "PARAM_ID", 602L, "PARAM_NAME", "Min Length", "PARAM_TYPE", "NUMBER"));
        // IS_VIEW is the text "true". PARAM_VALUE and DEFAULT_VALUE differ, so the assertions show
        // which one is read.
        rules.addRow(row("FwComplianceRuleParamMapping", "MAP_ID", 701L, "RULE_ID", 501L, "PARAM_ID", 601L,
                "IS_VIEW", "true", "PARAM_VALUE", "90", "DEFAULT_VALUE", "42"));
        rules.addRow(row("FwComplianceRuleParamMapping", "MAP_ID", 702L, "RULE_ID", 501L, "PARAM_ID", 602L,
                "IS_VIEW", "true", "PARAM_VALUE", "12", "DEFAULT_VALUE", "8"));
        return rules;
    }

    @Test
    void everyViewableParameterOfARuleIsListed() throws Exception {
        JSONArray rules = ComplianceRuleUtil.getRuleData(50L, passwordRuleWithTwoParameters());

        assertEquals(1, rules.length(), rules.toString());
        JSONArray params = rules.getJSONObject(0).getJSONArray("PARAM_DATA");
        assertEquals(2, params.length(), params.toString());
        // The parameters come back in mapping order, 701 and then 702.
        JSONObject maxAge = params.getJSONObject(0);
        JSONObject minLength = params.getJSONObject(1);
        // NAME is the PARAM_NAME lowercased, with its space kept, under
        // ads.compliance.rule.params. For example, "Max Age" becomes
        // "ads.compliance.rule.params.max age".
        assertEquals("ads.compliance.rule.params.max age", maxAge.getString("NAME"));
        assertEquals("90", maxAge.getString("VALUE"));
        // ID is the mapping's MAP_ID, 701, not the PARAM_ID 601.
        assertEquals(701, maxAge.getInt("ID"));
        assertEquals("ads.compliance.rule.params.min length", minLength.getString("NAME"));
        assertEquals("12", minLength.getString("VALUE"));
        assertEquals(702, minLength.getInt("ID"));
    }
}
