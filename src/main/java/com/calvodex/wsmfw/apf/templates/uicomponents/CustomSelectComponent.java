/*
 * Drives a configurable select field whose options come either from ADSTemplateCompDefaultValues
 * or, for paramName COUNTRY, from ADSCountries. The DataObject init path always loads options. It
 * also lists SELECT_FIELDS among serverRequestExcludeFields. The layout-JSON init path reloads
 * only when dynamic data is being updated, or when no stored options exist outside template
 * saving; otherwise it reuses them. Loading the default options can also reset value to the first
 * option, marking it as a default. toJSON then emits the options alongside the parent's fields.
 */
package com.calvodex.wsmfw.apf.templates.uicomponents;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.templates.TemplateUIComponent;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.templates.APFTemplateUIComponentInterface;

import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomSelectComponent extends TemplateUIComponent implements APFTemplateUIComponentInterface {

    /**
     * Option array of {value, text} objects; null if loading throws or the layout gives none.
     */
    public JSONArray selectFields;

    @Override
    public void init(JSONObject layoutDetailObj) throws Exception {
        super.init(layoutDetailObj);

        // Reload the options from the DB when dynamic data is refreshed or no stored options are usable
        if (layoutDataProvider.isUpdateDynamicData() || (!layoutDetailObj.has("SELECT_FIELDS") && !layoutDataProvider.isSaveTemplate())) {
            DataObject uicompTableDo = layoutDataProvider.getUIComponentTableDo();
            setSelectFields(uicompTableDo);
        } else {
            selectFields = layoutDetailObj.optJSONArray("SELECT_FIELDS");
        }
    }

    @Override
    public void init(DataObject dataObject, Long fieldGroupId) throws Exception {
        super.init(dataObject, fieldGroupId);
        // The array is created here when the parent left it null, so the put below cannot fail on
        // null.
        if (serverRequestExcludeFields == null) {
            serverRequestExcludeFields = new JSONArray();
        }

        serverRequestExcludeFields.put("SELECT_FIELDS");
        setSelectFields(dataObject);
    }

    private void setSelectFields(DataObject taskLayoutGroups) {
        try {
            selectFields = getSelectFields(taskLayoutGroups);
        } catch (Exception e) {
            // Load failures are logged at INFO, keeping init from throwing.
            LOGGER.log(Level.INFO, "setSelectFields()", e);
        }
    }

    @Override
    public JSONObject toJSON() {
        JSONObject result = super.toJSON();
        try {
            result.put("IS_COMPONENT", true);
            result.put("SELECT_FIELDS", selectFields);
        } catch (JSONException e) {
            LOGGER.log(Level.INFO, e.getMessage(), e);
        }
        return result;
    }

    protected JSONArray getSelectFields(DataObject dataObject) throws Exception {

        // A null paramName cannot be switched on, so it goes straight to the default options.
        if (paramName == null) {
            return getDefaultSelectedFields(dataObject);
        }
        switch (paramName) {
            case "COUNTRY":
                return getCountries();
            default:
                return getDefaultSelectedFields(dataObject);
        }
    }

    protected JSONArray getDefaultSelectedFields(DataObject selectValuesDO) throws Exception {
        JSONArray selectFields = new JSONArray();
        // Falls back to the shared I18N bundle when this component has none.
        ResourceBundle rb = this.rb != null ? this.rb : I18N.getInstance().getBundle();
        boolean isSelectedValuesAvailable = false;
        Criteria criteria = new Criteria(Column.getColumn("ADSTemplateCompDefaultValues", "TEMPLATE_COMP_UNIQUE_ID"), uiComponentDefinitionId, QueryConstants.EQUAL);
        Iterator<Row> rows = selectValuesDO.getRows("ADSTemplateCompDefaultValues", criteria);
        // With no rows for this component, rows whose TEMPLATE_COMP_UNIQUE_ID is null act as the
        // default list.
        if (!rows.hasNext()) {
            criteria = new Criteria(Column.getColumn("ADSTemplateCompDefaultValues", "TEMPLATE_COMP_UNIQUE_ID"), null, QueryConstants.EQUAL);
            rows = selectValuesDO.getRows("ADSTemplateCompDefaultValues", criteria);
        }

        while (rows.hasNext()) {
            Row row = rows.next();
            // CLIENT_VALUE is a resource key, translated here for the option text.
            selectFields.put(new JSONObject().put("value", row.get("SERVER_VALUE"))
                    .put("text", rb.getString((String) row.get("CLIENT_VALUE"))));
            if (!isSelectedValuesAvailable && (value != null) && value.equals(row.get("SERVER_VALUE"))) {
                isSelectedValuesAvailable = true;
            }
        }
        // A value that is missing or matches no option is replaced by the first option. For
        // example, options A and B with value C make value A and set isDefaultValue. With no
        // options, value is untouched.
        if (((value == null) || !isSelectedValuesAvailable) && (selectFields.length() > 0)) {
            value = selectFields.getJSONObject(0).getString("value");
            isDefaultValue = true;
        }

        return selectFields;
    }

    /**
     * Lists countries after an empty-valued first entry whose text is the resource key itself, not
     * a translated string.
     */
    private JSONArray getCountries() throws DataAccessException {
        JSONArray countries = new JSONArray();
        JSONObject obj = new JSONObject();
        obj.put("value", "");
        obj.put("text", "ads.template.text.select_empty");
        countries.put(obj);
        DataObject adsCountries = CommonUtil.getPersistenceLite().get("ADSCountries", (Criteria) null);
        Iterator<Row> iteratorRows = adsCountries.getRows("ADSCountries",(Criteria) null);
        while (iteratorRows.hasNext()){
            Row row = iteratorRows.next();
            JSONObject country = new JSONObject();
            // Columns C and CO supply the option's value and text.
            country.put("value",row.get("C"));
            country.put("text",row.get("CO"));
            countries.put(country);
        }
        return countries;

    }

    @Override
    public void updateDomainSpecificData() {
        // Both update hooks ignore a null paramName; their switches have only a default branch, so
        // no paramName triggers any change.
        if (paramName == null){
            return;
        }
        switch (this.paramName) {
            default:
                break;
        }
    }

    @Override
    public void updateAppSpecificData() {
        if (paramName == null){
            return;
        }
        switch (this.paramName) {
            default:
                break;
        }
    }
}
