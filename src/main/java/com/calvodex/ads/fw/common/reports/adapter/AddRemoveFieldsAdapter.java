/*
 * Builds the data for a report's Add/Remove Fields dialog by filling AVAILABLE_FIELDS and
 * SELECTED_FIELDS into the given response and returning it. For a predefined report, both lists
 * come from the report's own table fields. For any other report, the adapter also lists every log
 * type as FIELDTYPES and picks one: the requested type, or the first by priority. It then offers
 * that type's fields and marks the report's enabled fields as selected.
 */
package com.calvodex.ads.fw.common.reports.adapter;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.logtypefields.Field;
import com.calvodex.ads.fw.common.reports.ReportsFieldInfo;
import com.calvodex.ads.fw.common.reports.util.FieldsUtil;
import com.calvodex.ads.fw.common.reports.util.ReportsUtil;
import com.calvodex.ads.fw.common.util.SingleKeyMultiValHolder;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddRemoveFieldsAdapter implements ReportsResponseAdapter {

    @Override
    public JSONObject getModifiedResponse(JSONObject reqJSON, JSONObject resJSON) throws Exception {
        ADSResourceBundle i18n = I18N.getInstance().getBundle();
        Long reportId = reqJSON.getLong("REPORT_ID");
        // Loads the FwReports row for the requested report; only its IS_PREDEFINED flag is read
        // from it.
        DataObject dObj = DBHandler.getPersistence().get("FwReports", new Criteria(Column.getColumn("FwReports", "REPORT_ID"), reportId, 0));
        // The cast unboxes the column value, so a missing report or a null flag fails here before
        // any field is built.
        boolean isPredefined = (Boolean) dObj.getFirstValue("FwReports", "IS_PREDEFINED");
        JSONArray availableFields = new JSONArray();
        JSONArray selectedFields = new JSONArray();
        // In this branch one JSONObject per field is shared by both arrays, so changing an
        // available entry also changes its selected entry.
        if (isPredefined) { /* get only the report's own table fields */
            List<? extends ReportsFieldInfo> allFields = FieldsUtil.getTableFields(reportId);
            ReportsFieldInfo fieldInfo;
            JSONObject field;
            for (ReportsFieldInfo fieldValue : allFields) {
                fieldInfo = fieldValue;
                // Fields skipped here are left out of both lists.
                if (fieldInfo.isHidden()) { /* Do not show the hidden fields in Add/Remove Fields Dialog */
                    continue;
                }
                field = new JSONObject();
                field.put("id", fieldInfo.getFieldId());
                field.put("field", fieldInfo.getFieldKey());
                field.put("title", i18n.getString(fieldInfo.getDisplayName()));
                availableFields.put(field);

                if (fieldInfo.isEnabled()) {
                    selectedFields.put(field);
                }
            }
        } else { /* get all the fields */
            // optLong yields 0 when FIELD_TYPE_ID is absent; the fallback below relies on that 0.
            Long selectedLogTypeID = reqJSON.optLong("FIELD_TYPE_ID");
            // One query fetches the log types together with their field mappings and field rows,
            // so the field list for any log type can be taken from the same DataObject later
            // without a second query.
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSLogTypes"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.addJoin(new Join("ADSLogTypes", "ADSLogTypeVsFields", new String[]{"LOGTYPE_ID"}, new String[]{"LOGTYPE_ID"}, 1));
            query.addJoin(new Join("ADSLogTypeVsFields", "ADSFields", new String[]{"FIELD_ID"}, new String[]{"FIELD_ID"}, 1));
            // Ordering by PRIORITY decides both the order of FIELDTYPES and which log type counts
            // as first in the fallback.
            query.addSortColumn(new SortColumn(Column.getColumn("ADSLogTypes", "PRIORITY"), true));

            dObj = DBHandler.getPersistence().get(query);
            JSONArray logTypes = new JSONArray();
            Row row;

            // Each log type becomes one {id, title} entry, and its title is the localized NAME.
            Iterator<?> it = dObj.getRows("ADSLogTypes");
            while (it.hasNext()) {
                row = (Row)it.next();
                JSONObject logType = new JSONObject();
                logType.put("id", row.get("LOGTYPE_ID"));
                logType.put("title", i18n.getString((String) row.get("NAME")));
                logTypes.put(logType);
            }
            resJSON.put("FIELDTYPES", logTypes);

            /* fall back to the first log type when none is requested */
            selectedLogTypeID = selectedLogTypeID != 0 ? selectedLogTypeID : Long.parseLong(dObj.getFirstRow("ADSLogTypes").get("LOGTYPE_ID").toString());
            // The chosen log type row supplies SELECTED_FIELD_TYPE and serves as the root for
            // narrowing the field rows below.
            Row selectedLogTypeRow = dObj.getRow("ADSLogTypes", selectedLogTypeID == null ? null : new Criteria(Column.getColumn("ADSLogTypes", "LOGTYPE_ID"), selectedLogTypeID, 0));
            resJSON.put("SELECTED_FIELD_TYPE", selectedLogTypeRow.get("NAME"));

            // META_FIELDS is read as a comma-separated list of field names; these names are
            // excluded from the available list.
            List<String> metaFields = Arrays.asList(ReportsUtil.getPropertyValue("META_FIELDS", "").toString().split(","));
            // The DataObject is narrowed to the rows reachable from the selected log type through
            // the mapping table, so only that type's ADSFields rows are iterated.
            dObj = dObj.getDataObject(Arrays.asList("ADSLogTypes", "ADSLogTypeVsFields", "ADSFields"), selectedLogTypeRow);
            it = dObj.getRows("ADSFields");
            Field adsField;
            String fieldName;
            while(it.hasNext()){
                row = (Row)it.next();
                adsField = new Field(row);
                fieldName = adsField.getName();
                if (metaFields.contains(fieldName)) { /* remove meta fields */
                    continue;
                }
                JSONObject field = new JSONObject();
                field.put("id", adsField.getFieldId());
                field.put("field", fieldName);
                String title;
                // Predefined fields take their title from the i18n bundle keyed by name, while
                // user-defined fields use their stored display name as is.
                if (adsField.isPredefinedField()) {
                    title = i18n.getString(fieldName);
                } else {
                    title = adsField.getDisplayName();
                }
                field.put("title", title);
                field.put("FIELD_ID", adsField.getFieldId());
                // DISPLAY_NAME here carries the raw field name, whereas the selected entries below
                // carry the display-name key.
                field.put("DISPLAY_NAME", adsField.getName());
                availableFields.put(field);
            }

            // Selected fields come from the report's own table fields, not from the chosen log
            // type, so an entry can be selected without appearing in the available list.
            List<? extends ReportsFieldInfo> allFields = FieldsUtil.getTableFields(reportId);
            for (ReportsFieldInfo fieldValue : allFields) {
                ReportsFieldInfo fieldInfo = fieldValue;
                if (!fieldInfo.isEnabled()) {
                    continue;
                }
                JSONObject field = new JSONObject();
                field.put("id", fieldInfo.getFieldId());
                field.put("field", fieldInfo.getFieldKey());
                field.put("title", i18n.getString(fieldInfo.getDisplayName()));
                field.put("FIELD_ID", fieldInfo.getFieldId());
                field.put("DISPLAY_NAME", fieldInfo.getDisplayName());
                selectedFields.put(field);
            }
        }
        resJSON.put("AVAILABLE_FIELDS", availableFields);
        resJSON.put("SELECTED_FIELDS", selectedFields);
        return resJSON;
    }

    @Override
    public JSONObject getModifiedResponse(JSONObject reqJSON, DataObject dataObject, JSONObject resJSON) throws Exception {
        return null;
    }
}
