/*
 * Builds the list of radio-button options for a template component and sends it along with the
 * component's JSON. Both init overloads let the base class fill the shared fields (fieldGroupId,
 * paramName, value, dataType) before setRadioFields reads them, so that call order matters.
 * Options come from ADSTemplateCompDefaultValues rows bound to this component, or else from rows
 * bound to no component. Each option is a SERVER_VALUE plus a localized CLIENT_VALUE. When neither
 * query yields rows and no delegation filter applies, fixed options are chosen from the column
 * data type, and toJSON adds the array under RADIO_FIELDS.
 */
package com.calvodex.o365.server.templates.components;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RadioGroupComponent extends AbstractComponent {

    private static Logger logger = Logger.getLogger("O365Logger");

    /**
     * Ordered option objects, each holding SERVER_VALUE (the stored value) and CLIENT_VALUE (the
     * label from the resource bundle); rebuilt on every init.
     */
    public JSONArray radioFields;

    @Override
    public void init(DataObject taskLayoutGroups, Long fieldGroupId) {
        super.init(taskLayoutGroups, fieldGroupId);
        // Must run after super.init, since it reads fieldGroupId, paramName, value and dataType
        // set there.
        setRadioFields();
    }

    @Override
    public void init(Long layoutFieldId) {
        super.init(layoutFieldId);
        setRadioFields();
    }

    private void setRadioFields() {
        final String SERVER_VALUE = "SERVER_VALUE";
        final String CLIENT_VALUE = "CLIENT_VALUE";
        try {
            // CLIENT_VALUE columns hold resource keys, so each label is resolved through this
            // bundle before it reaches the client.
            ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
            this.radioFields = new JSONArray();
            // Starts true when no value is set, so the null value is never compared below and no
            // first-entry default is applied; otherwise it turns true once a row's SERVER_VALUE
            // matches the current value.
            boolean isSelectedValuesAvailable = this.value == null;
            /** Leave out the non-delegated default values configured for this component */
            Criteria crit = null;
            // Once set, this blocks the data-type fallback, so a list emptied by the delegation
            // filter stays empty instead of showing built-in options.
            boolean isValueDelgationApplied = false;
            if (nonDelegatedUIComponentsDefsVsValues.containsKey(this.fieldGroupId) && nonDelegatedUIComponentsDefsVsValues.get(this.fieldGroupId).size() > 0) {
                isValueDelgationApplied = true;
                crit = new Criteria(new Column("ADSTemplateCompDefaultValues", "DEFAULT_VALUE_ID"), nonDelegatedUIComponentsDefsVsValues.get(this.fieldGroupId).toArray(), 9);
            }
            /** search with the component's own unique id */
            Criteria criteria = new Criteria(Column.getColumn("ADSTemplateCompDefaultValues", "TEMPLATE_COMP_UNIQUE_ID"), this.fieldGroupId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ADSTemplateCompDefaultValues", "PARAM_NAME"), this.paramName, QueryConstants.EQUAL));
            // crit is null when no delegation entry exists for this component.
            DataObject selectValuesDO = CommonUtil.getPersistenceLite().get("ADSTemplateCompDefaultValues", DBUtil.andCriteria(crit, criteria));
            if (!selectValuesDO.isEmpty()) {
                // Rows are ordered on PRIORITY so the radio buttons follow the configured
                // priority.
                selectValuesDO.sortRows("ADSTemplateCompDefaultValues", new SortColumn[]{new SortColumn("ADSTemplateCompDefaultValues", "PRIORITY", true)
                });
                Iterator<Row> rows = selectValuesDO.getRows("ADSTemplateCompDefaultValues");
                while (rows.hasNext()) {
                    Row row = rows.next();
                    radioFields.put(new JSONObject().put(SERVER_VALUE, row.get(SERVER_VALUE)).put(CLIENT_VALUE, rb.getString((String) row.get(CLIENT_VALUE))));
                    if (!isSelectedValuesAvailable && this.value.equals((String) row.get(SERVER_VALUE))) {
                        isSelectedValuesAvailable = true;
                    }
                }
            } else {
                /** fall back to default values not bound to any component */
                criteria = new Criteria(Column.getColumn("ADSTemplateCompDefaultValues", "TEMPLATE_COMP_UNIQUE_ID"), null, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ADSTemplateCompDefaultValues", "PARAM_NAME"), this.paramName, QueryConstants.EQUAL));
                // The same delegation filter is combined with the unbound-row criteria, so
                // excluded values stay hidden in the fallback too.
                selectValuesDO = CommonUtil.getPersistenceLite().get("ADSTemplateCompDefaultValues", DBUtil.andCriteria(crit, criteria));
                if (!selectValuesDO.isEmpty()) {
                    selectValuesDO.sortRows("ADSTemplateCompDefaultValues", new SortColumn[]{new SortColumn("ADSTemplateCompDefaultValues", "PRIORITY", true)
                    });

                    Iterator<Row> rows = selectValuesDO.getRows("ADSTemplateCompDefaultValues");
                    while (rows.hasNext()) {
                        Row row = rows.next();
                        radioFields.put(new JSONObject().put(SERVER_VALUE, row.get(SERVER_VALUE)).put(CLIENT_VALUE, rb.getString(((String) row.get(CLIENT_VALUE)))));
                        if (!isSelectedValuesAvailable && this.value.equals((String) row.get(SERVER_VALUE))) {
                            isSelectedValuesAvailable = true;
                        }
                    }
                }
            }
            // Built-in options are used only when both queries found nothing and no delegation
            // filter was set; a data type other than the four handled here leaves the list empty.
            if (radioFields.length() == 0) {
                if (!isValueDelgationApplied) {
                    if (ColumnDataType.getColumnDataType(this.dataType.intValue()) == ColumnDataType.ENABLED_OR_DISABLED) {
                        radioFields.put(new JSONObject().put(SERVER_VALUE, "true").put(CLIENT_VALUE, rb.getString("o365.input_fields.enable")));
                        radioFields.put(new JSONObject().put(SERVER_VALUE, "false").put(CLIENT_VALUE, rb.getString("o365.input_fields.disable")));
                    } else if (ColumnDataType.getColumnDataType(this.dataType) == ColumnDataType.ENABLED_OR_DISABLED_NA) {
                        // For the three-state types the n_a option is listed first.
                        radioFields.put(new JSONObject().put(SERVER_VALUE, "n_a").put(CLIENT_VALUE, rb.getString("o365.input_fields.n_a")));
                        radioFields.put(new JSONObject().put(SERVER_VALUE, "true").put(CLIENT_VALUE, rb.getString("o365.input_fields.enabled")));
                        radioFields.put(new JSONObject().put(SERVER_VALUE, "false").put(CLIENT_VALUE, rb.getString("o365.input_fields.disabled")));
                    } else if (ColumnDataType.getColumnDataType(this.dataType) == ColumnDataType.TRUE_OR_FALSE_NA) {
                        radioFields.put(new JSONObject().put(SERVER_VALUE, "n_a").put(CLIENT_VALUE, rb.getString("o365.input_fields.n_a")));
                        radioFields.put(new JSONObject().put(SERVER_VALUE, "true").put(CLIENT_VALUE, rb.getString("o365.input_fields.true")));
                        radioFields.put(new JSONObject().put(SERVER_VALUE, "false").put(CLIENT_VALUE, rb.getString("o365.input_fields.false")));
                    } else if (ColumnDataType.getColumnDataType(this.dataType) == ColumnDataType.TRUE_OR_FALSE) {
                        radioFields.put(new JSONObject().put(SERVER_VALUE, "true").put(CLIENT_VALUE, rb.getString("o365.input_fields.true")));
                        radioFields.put(new JSONObject().put(SERVER_VALUE, "false").put(CLIENT_VALUE, rb.getString("o365.input_fields.false")));
                    }
                }
            } else {
                /** Assign the first entry value as component value */
                if (!isSelectedValuesAvailable) {
                    // Example: value "x" with options "a" and "b" becomes "a". The built-in
                    // options in the branch above never reset the value this way.
                    this.value = radioFields.getJSONObject(0).getString(SERVER_VALUE);
                }
            }
        } catch (Exception e) {
            // Any failure is logged at INFO. radioFields keeps whatever was added before the
            // failure, or stays as it was if the bundle lookup itself failed.
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    @Override
    public String toString() {
        // Serializes through toJSON, so the string form includes RADIO_FIELDS.
        return this.toJSON().toString();
    }

    @Override
    public JSONObject toJSON() {
        JSONObject result = super.toJSON();
        try {
            // A put failure is only logged, so the base JSON is still returned, without the
            // options.
            result.put("RADIO_FIELDS", this.radioFields);
        } catch (JSONException e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return result;
    }
}
