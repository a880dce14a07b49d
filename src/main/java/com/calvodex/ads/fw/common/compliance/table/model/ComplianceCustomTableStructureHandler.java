/*
 * Supplies column definitions for compliance tables whose columns come from configuration.
 * customizeColumnDefinition builds one column JSON object per field, taken from either a report's
 * view fields (REPORT_ID) or a criteria component's table fields (CRITERIA_COMPONENT_ID). Display
 * names are resolved as keys in the locale's resource bundle, and columns are indexed from 2
 * upward. getAllColumns returns every field of a report. REPORT_ID is checked first, so a request
 * carrying both keys is handled as a report.
 */
package com.calvodex.ads.fw.common.compliance.table.model;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.compliance.handler.ComplianceCriteriaHandler;
import com.calvodex.ads.fw.common.compliance.util.ComplianceReportFieldsUtil;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.TableUniqueIdentifier;
import com.calvodex.ads.fw.common.table.structure.ClientTableStructureProviderImpl;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComplianceCustomTableStructureHandler extends ClientTableStructureProviderImpl {

    private static Logger logger = Logger.getLogger(ComplianceCustomTableStructureHandler.class.getName());

    @Override
    protected Float getCustomColumnInsertionIndex() {
        // This is the base INDEX for generated columns: the third field (fieldIndex 2) gets 2 + 2
        // = 4.0.
        return Float.valueOf(2);
    }

    @Override
    protected JSONArray customizeColumnDefinition(TableUniqueIdentifier tableIdentifier, DataObject dataObject) throws BaseStatusCode {
        try {
            ADSResourceBundle rb = I18N.getInstance().getBundle(tableIdentifier.getLocale());
            JSONArray arr = new JSONArray();
            if (tableIdentifier.getCustomStructureRequest().has("REPORT_ID")) {
                // A present REPORT_ID that is zero or not numeric makes optLong return 0, which
                // yields no columns.
                Long reportID = tableIdentifier.getCustomStructureRequest().optLong("REPORT_ID", 0);
                if (reportID != 0) {
                    JSONArray complianceReportViewFieldsArray = ComplianceReportFieldsUtil.getViewFields(tableIdentifier.getCustomStructureRequest());
                    for (int fieldIndex = 0; fieldIndex < complianceReportViewFieldsArray.length(); fieldIndex++) {
                        JSONObject fieldJSON = complianceReportViewFieldsArray.getJSONObject(fieldIndex);
                        // getLong throws when FIELD_ID is missing, and the catch turns that into
                        // status 7427.
                        Long fieldID = fieldJSON.getLong("FIELD_ID");
                        JSONObject obj = new JSONObject();
                        obj.put("COLUMNNAME", fieldJSON.optString("FIELD_NAME", null));
                        obj.put("FIELD_NAME", fieldJSON.optString("FIELD_NAME", null));
                        obj.put("FIELD_ID", fieldID);
                        // CONFIG_ID reuses the field ID, so both keys hold the same value.
                        obj.put("CONFIG_ID", fieldID);
                        obj.put("COLUMN_DISPLAY_TYPE", "Fixed");
                        obj.put("COLUMN_TABLENAME", "ComplianceTableData");
                        // CUSTOMEXPRESSION is stored as the string "{}", not as a nested object.
                        obj.put("CUSTOMEXPRESSION", new JSONObject().toString());
                        String displayName = fieldJSON.optString("DISPLAY_NAME", null);
                        // The stored DISPLAY_NAME is used as a bundle key, and the translated text
                        // replaces it.
                        displayName = rb.getString(displayName);
                        obj.put("DISPLAY_NAME", displayName);
                        // Column order follows array position: fields 0, 1 and 2 get indexes 2.0,
                        // 3.0 and 4.0.
                        Float index = getCustomColumnInsertionIndex() + Integer.valueOf(fieldIndex).floatValue();
                        obj.put("INDEX", index);
                        obj.put("ISINDICATOR", 0);
                        obj.put("ISSORTABLE", 0);
                        // Only report columns are flagged as HTML, and none are sortable or
                        // exportable.
                        obj.put("ISHTML", 1);
                        obj.put("IS_PSEUDO", Boolean.FALSE);
                        obj.put("IS_EXPORTABLE", Boolean.FALSE);
                        arr.put(obj);
                    }
                }
            } else if (tableIdentifier.getCustomStructureRequest().has("CRITERIA_COMPONENT_ID")) {
                Long criteriaComponentId = tableIdentifier.getCustomStructureRequest().optLong("CRITERIA_COMPONENT_ID", 0);
                if (criteriaComponentId != 0) {
                    JSONArray complianceAdditionalCriteriaFieldsArray = ComplianceCriteriaHandler.getInstance().getCriteriaComponentTableFields(tableIdentifier.getCustomStructureRequest());
                    for (int fieldIndex = 0; fieldIndex < complianceAdditionalCriteriaFieldsArray.length(); fieldIndex++) {
                        JSONObject fieldJSON = complianceAdditionalCriteriaFieldsArray.getJSONObject(fieldIndex);
                        // Criteria fields take their ID from CRITERIA_FIELD_ID, not FIELD_ID.
                        Long fieldID = fieldJSON.getLong("CRITERIA_FIELD_ID");
                        JSONObject obj = new JSONObject();
                        obj.put("COLUMNNAME", fieldJSON.optString("FIELD_NAME", null));
                        obj.put("FIELD_NAME", fieldJSON.optString("FIELD_NAME", null));
                        obj.put("FIELD_ID", fieldID);
                        obj.put("CONFIG_ID", fieldID);
                        obj.put("COLUMN_DISPLAY_TYPE", "Fixed");
                        obj.put("COLUMN_TABLENAME", "ComplianceTableData");
                        obj.put("CUSTOMEXPRESSION", new JSONObject().toString());
                        String displayName = fieldJSON.optString("DISPLAY_NAME", null);
                        displayName = rb.getString(displayName);
                        obj.put("DISPLAY_NAME", displayName);
                        // An ID column is hidden and given INDEX as the string "-1", but it still
                        // uses up a position. With the ID field at position 0, the next field gets
                        // 3.0.
                        if (fieldJSON.optBoolean("ID_COLUMN", false)) {
                            obj.put("CLASS", "hidden");
                            obj.put("INDEX", "-1");
                        } else {
                            Float index = getCustomColumnInsertionIndex() + Integer.valueOf(fieldIndex).floatValue();
                            obj.put("INDEX", index);
                        }
                        obj.put("ISINDICATOR", 0);
                        obj.put("ISSORTABLE", 0);
                        obj.put("IS_PSEUDO", Boolean.FALSE);
                        obj.put("IS_EXPORTABLE", Boolean.FALSE);
                        // IS_SEARCHABLE is copied from the field and defaults to false.
                        obj.put("IS_SEARCHABLE", fieldJSON.optBoolean("IS_SEARCHABLE", false));
                        arr.put(obj);
                    }
                }
            }
            // If neither key is present, an empty array is returned.
            return arr;
        } catch (Exception exp) {
            logger.log(Level.INFO, "", exp);
            // Any failure while building columns is logged at INFO and reported as status code
            // 7427.
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }

    @Override
    protected JSONArray getAllColumns(TableUniqueIdentifier tableIdentifier, DataObject dobj) throws DataAccessException, BaseStatusCode, JSONException {
        JSONArray complianceReportViewFieldsArray = new JSONArray();
        if (tableIdentifier.getCustomStructureRequest().has("REPORT_ID")) {
            Long reportID = tableIdentifier.getCustomStructureRequest().optLong("REPORT_ID", 0);
            if (reportID != 0) {
                complianceReportViewFieldsArray = ComplianceReportFieldsUtil.getAllFields(tableIdentifier.getCustomStructureRequest());
            }
        }
        return complianceReportViewFieldsArray;
    }
}
