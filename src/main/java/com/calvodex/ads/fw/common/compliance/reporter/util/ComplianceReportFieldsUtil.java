/*
 * Saves and reads which fields of a compliance report appear in its view and in what order, using
 * ComplianceReportVsFields rows linked to ADSFields. saveViewFields takes an ordered list of
 * mapping ids and marks them visible at positions 1 to n. It hides every other field of the report
 * with order 100, writes through the cached write persistence, and evicts the cached client table
 * structure so the next load sees the change. getFields reads the report's rows joined to
 * ADSFields, sorted by ORDER and optionally only the visible ones, and turns each into JSON with a
 * localized display name. Errors are logged and give false or an array rather than an exception.
 */
package com.calvodex.ads.fw.common.compliance.reporter.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.table.TableUniqueIdentifier;
import com.calvodex.ads.fw.common.table.structure.ClientTableStructureHandler;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.util.Iterator;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComplianceReportFieldsUtil {

    private static Logger logger = Logger.getLogger(ComplianceReportFieldsUtil.class.getName());

    /**
     * Used to save the view enabled fields
     *
     * @param fieldsJSON fields metadata in JSON Object.
     * @return the status
     */
    public static boolean saveViewFields(JSONObject fieldsJSON, Locale locale) {
        // Stays false unless the whole update and cache eviction complete.
        boolean status = false;
        TableUniqueIdentifier tableUniqueIdentifier = new TableUniqueIdentifier(fieldsJSON, locale);
        if (fieldsJSON.has("REPORT_ID") && tableUniqueIdentifier != null) {
            // optLong gives 0 for a missing or non-numeric value, and 0 is treated as no report.
            Long reportID = fieldsJSON.optLong("REPORT_ID");
            if (reportID != 0 && fieldsJSON.has("VISIBLE")) {
                try {
                    JSONArray fieldsJSONArray = fieldsJSON.getJSONArray("VISIBLE");
                    // An empty VISIBLE array changes nothing and returns false, so a save must
                    // leave at least one visible field.
                    if (fieldsJSONArray.length() > 0) {
                        Criteria fieldCriteria = new Criteria(Column.getColumn("ComplianceReportVsFields", "REPORT_ID"), reportID, QueryConstants.EQUAL);
                        Long[] fieldsArray = new Long[fieldsJSONArray.length()];
                        // Loads every mapping row of the report once. Changes are made in memory
                        // and written in a single update further down.
                        DataObject fieldsDO = ObjectFactory.getInstance().getDBAdapter().getCachedWritePersistence().get("ComplianceReportVsFields", fieldCriteria);
                        for (int i = 0; i < fieldsJSONArray.length(); i++) {
                            Long fieldID = fieldsJSONArray.getLong(i);
                            // Order is the 1-based position in VISIBLE. For example, [7, 3] gives
                            // MAP_ID 7 order 1 and MAP_ID 3 order 2.
                            Integer order = i + 1;
                            fieldsArray[i] = fieldID;
                            // An id with no mapping row in this report is skipped, but it stays in
                            // fieldsArray.
                            Row fieldRow = fieldsDO.getRow("ComplianceReportVsFields", new Criteria(Column.getColumn("ComplianceReportVsFields", "MAP_ID"), fieldID, QueryConstants.EQUAL));
                            if (fieldRow != null) {
                                fieldRow.set("IS_VIEW_FIELD", true);
                                fieldRow.set("ORDER", order);
                                fieldsDO.updateRow(fieldRow);
                            }
                        }
                        // Every other row of the report is hidden with order 100, which sorts it
                        // after visible fields placed below 100.
                        Iterator iterator = fieldsDO.getRows("ComplianceReportVsFields", new Criteria(Column.getColumn("ComplianceReportVsFields", "MAP_ID"), fieldsArray, QueryConstants.NOT_IN));
                        while (iterator.hasNext()) {
                            Row fieldRow = (Row) iterator.next();
                            if (fieldRow != null) {
                                fieldRow.set("IS_VIEW_FIELD", false);
                                fieldRow.set("ORDER", 100);
                                fieldsDO.updateRow(fieldRow);
                            }
                        }
                        ObjectFactory.getInstance().getDBAdapter().getCachedWritePersistence().update(fieldsDO);
                        // Evicted only after the write succeeds, so a failed save leaves the
                        // cached structure as it was.
                        ClientTableStructureHandler.removeTableStructureFromCache(tableUniqueIdentifier);
                        status = true;
                    }
                } catch (Exception e) {
                    // The exception is swallowed and the method returns false; nothing is written
                    // if the failure came before the update.
                    logger.log(Level.INFO, "Exception in saving View Fields", e);
                }
            }
        }
        return status;
    }

    public static JSONArray getViewFields(JSONObject reqJSON) {
        return getFields(reqJSON, true);
    }

    public static JSONArray getAllFields(JSONObject reqJSON) {
        return getFields(reqJSON, false);
    }

    /**
     * Reduces the visible fields to their FIELD_NAME strings. If an entry is malformed, the names
     * collected before it are returned.
     */
    public static JSONArray getViewFieldsArray(JSONObject reqJSON) {
        JSONArray viewFields = getViewFields(reqJSON);
        JSONArray viewFieldsArray = new JSONArray();
        try {
            for (int i = 0; i < viewFields.length(); i++) {
                JSONObject viewFieldObject = viewFields.getJSONObject(i);
                viewFieldsArray.put(viewFieldObject.getString("FIELD_NAME"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return viewFieldsArray;
    }

    public static JSONArray getFields(JSONObject reqJSON, boolean getViewField) {
        ADSResourceBundle rb = null;
        try {
            // Uses the default locale's bundle, not the caller's. If the bundle cannot be loaded,
            // raw DISPLAY_NAME values are returned as they are.
            rb = I18N.getInstance().getBundle(I18NUtil.getDefaultLocale());
        } catch (Exception ex) {
            logger.log(Level.FINE, "Exception in getting resource bundle", ex);
        }

        JSONArray allFieldJSON = new JSONArray();
        if (reqJSON.has("REPORT_ID")) {
            Long reportID = reqJSON.optLong("REPORT_ID");
            if (reportID != 0) {
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSFields"));
                // Inner join on ADSFields.FIELD_ID = ComplianceReportVsFields.ADSFIELD_ID, so
                // mapping rows without a matching ADSFields row are left out.
                selectQuery.addJoin(new Join("ADSFields", "ComplianceReportVsFields", new String[]{"FIELD_ID"},
                        new String[]{"ADSFIELD_ID"}, Join.INNER_JOIN));
                // Selects all columns so rows of both tables are in the DataObject for the lookups
                // below.
                selectQuery.addSelectColumn(Column.getColumn(null, "*"));
                Criteria viewFieldCriteria = new Criteria(Column.getColumn("ComplianceReportVsFields", "REPORT_ID"), reportID, QueryConstants.EQUAL);
                if (getViewField) {
                    viewFieldCriteria = viewFieldCriteria.and(new Criteria(Column.getColumn("ComplianceReportVsFields", "IS_VIEW_FIELD"), true, QueryConstants.EQUAL));
                }
                selectQuery.setCriteria(viewFieldCriteria);
                // The query sorts ascending by ORDER, matching the positions saveViewFields
                // assigns.
                selectQuery.addSortColumn(new SortColumn(Column.getColumn("ComplianceReportVsFields", "ORDER"), true));
                DataObject reportFieldDO = null;
                try {
                    reportFieldDO = ObjectFactory.getInstance().getDBAdapter().getCachedReadPersistence().get(selectQuery);
                    if (reportFieldDO != null && reportFieldDO.containsTable("ComplianceReportVsFields")) {
                        Iterator reportFieldRows = reportFieldDO.getRows("ComplianceReportVsFields");
                        while (reportFieldRows.hasNext()) {
                            Row reportFieldRow = (Row) reportFieldRows.next();
                            Long fieldId = (Long) reportFieldRow.get("ADSFIELD_ID");
                            // Finds the joined ADSFields row inside the same result instead of
                            // running another query.
                            Row adsLogFieldRows = reportFieldDO.getRow("ADSFields", new Criteria(Column.getColumn("ADSFields", "FIELD_ID"), fieldId, QueryConstants.EQUAL));
                            String fieldName = (String) adsLogFieldRows.get("NAME");
                            String displayName = (String) reportFieldRow.get("DISPLAY_NAME");
                            // DISPLAY_NAME is used as a resource key when a bundle is available.
                            displayName = rb != null ? rb.getString(displayName) : displayName;
                            JSONObject reportFieldJSONRow = new JSONObject();
                            // FIELD_ID here is the mapping row's MAP_ID, which is the id
                            // saveViewFields expects in VISIBLE, not the ADSFields id.
                            reportFieldJSONRow.put("FIELD_ID", (Long) reportFieldRow.get("MAP_ID"));
                            reportFieldJSONRow.put("FIELD_NAME", fieldName);
                            reportFieldJSONRow.put("REPORT_ID", (Long) reportFieldRow.get("REPORT_ID"));
                            reportFieldJSONRow.put("DISPLAY_NAME", displayName);
                            boolean isViewField = (Boolean) reportFieldRow.get("IS_VIEW_FIELD");
                            reportFieldJSONRow.put("IS_VIEW_FIELD", isViewField);
                            allFieldJSON.put(reportFieldJSONRow);
                        }

                    }
                } catch (DataAccessException e) {
                    // On any error the fields built so far are still returned.
                    logger.log(Level.INFO, "Exception in getting compliance Fields", e);
                } catch (JSONException e) {
                    logger.log(Level.INFO, "Exception in getting compliance Fields", e);
                } catch (Exception e) {
                    logger.log(Level.INFO, "Exception in getting compliance Fields", e);
                }
            }
        }
        return allFieldJSON;
    }


}
