package com.calvodex.ads.fw.templates;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Template handler class which does all the template related operations
 *
 */
public class TemplateHandler implements TemplateConstants {

    protected static Logger logger = Logger.getLogger("ADSLogger");

    /**
     * Method to execute delete query associated to the particular template,
     *
     * @param templateId: template id to be deleted
     * @throws Exception
     */
    public static void deleteTemplate(Long templateId) throws Exception {

        // Removes only the rows matched in ADS_TEMPLATES. Whether related rows in other tables are
        // removed depends on the persistence layer.
        CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(ADS_TEMPLATES, TEMPLATE_ID), templateId, QueryConstants.EQUAL));
    }

    /**
     * Calls a method to save the user input values associate with a template.
     *
     * @param templateId :Id of the template for which input fields are saved
     * @param uiElements : array of input field in json format
     */
    public static void updateTemplateValues(Long templateId, JSONArray uiElements) {
        updateTemplateValues(templateId, null, uiElements);
    }

    /**
     * Saves the user input values associate with a template.
     *
     * @param templateId :Id of the template for which input fields are saved
     * @param userId : id of the user who saves values for the fields. Not
     * needed for ADS
     * @param uiElements : array of input field in json format
     */
    public static void updateTemplateValues(Long templateId, Long userId, JSONArray uiElements) {
        try {
            // Every row added here is written in one update call, so the value-map row and its
            // field rows are stored together.
            WritableDataObject writableDataObject = new WritableDataObject();

            Row row = new Row(TEMPLATE_VALUE_MAP);
            row.set(TEMPLATE_ID, templateId);
            writableDataObject.addRow(row);
            List<String> columns = null;
            int length = uiElements.length();

            for (int i = 0; i < length; i++) {
                JSONObject object = uiElements.getJSONObject(i);
                Row valueRow = new Row(TEMPLATE_FIELD_VALS);
                // Reads the map id from the unsaved row so each value row refers to it. The
                // persistence layer is expected to resolve this to the generated id when the rows
                // are written.
                valueRow.set(FIELD_VALUE_MAP_ID, row.get(FIELD_VALUE_MAP_ID));
                if (object.has(FIELD_ID)) {
                    // An element without FIELD_ID still gets a value row, but with no component
                    // id.
                    valueRow.set(TEMPLATE_COMPONENT_UNIQUE_ID, object.get(FIELD_ID));
                }
                if (object.has(VALUE)) {
                    valueRow.set(VALUE, object.get(VALUE));
                }
                writableDataObject.addRow(valueRow);
            }
            // With an empty array nothing is written, including the value-map row. Any failure is
            // logged and rethrown to the caller as an unchecked exception.
            if (length > 0) {
                CommonUtil.getPersistence().update(writableDataObject);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception", e);
            throw new RuntimeException(e);
        }
    }
}
