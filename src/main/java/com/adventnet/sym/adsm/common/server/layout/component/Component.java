/*
 * Supplies the defaults that the layout field components inherit from the IComponent contract.
 * Most calls do nothing, return a fixed neutral result (false, true, null, an empty string or an
 * empty collection), or drop their extra arguments and call a simpler overload. Because the
 * overloads funnel into a few basic methods, a subclass that overrides a basic one, such as
 * addRow(Row, DataObject), hasEmptyValue() or
 * getRuleFieldListDisplayValue(AdventNetResourceBundle, boolean), changes every variant that leads
 * to it. The only state kept is the layout field and its data table name, which stay null until an
 * init method runs.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.elasticsearch.ESQueryBuilder;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcDefaultLayout;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import org.json.JSONObject;

/**
 * Base of the layout field components. It keeps the field the component belongs to and the
 * table that stores the component's values for that field (the layout data table of its
 * component id), and gives every part of the IComponent contract a default: the overloads hand
 * on to the basic form, and a component that stores, shows or checks nothing of a kind does
 * nothing for it. The components override what they hold.
 */
public abstract class Component implements IComponent, ComponentConstants {

    /** Table of this component's values, one row per layout field (LAYOUT_FIELD_ID). */
    protected String layoutDatatableName = null;

    /** The layout field this component belongs to, once initialised with one. */
    protected FcLayoutField fcLayoutField = null;

    // ------------------------------------------------------------------ initialisation

    @Override
    public void init(FcLayoutField fcLayoutField) {
        // No component JSON comes with this form, so only the field and its table name are set,
        // and init(JSONObject) is not reached from here.
        setLayoutField(fcLayoutField);
    }

    // Not overridable: subclasses' init(FcLayoutField) calls init(FcLayoutField, JSONObject), which comes here.
    private void setLayoutField(FcLayoutField fcLayoutField) {
        // The field is stored even when null, so a later init can clear it, but the table name
        // below is not cleared with it.
        this.fcLayoutField = fcLayoutField;
        // Without a component id there is no table to look up, and the table name keeps its
        // earlier value, which is null on a fresh component.
        if (fcLayoutField != null && fcLayoutField.getComponentId() != null) {
            String tableName = FcDefaultLayout.getInstance().getLayoutDataTableName(fcLayoutField.getComponentId());
            // A lookup that finds nothing also leaves the previous table name in place rather than
            // overwriting it with null.
            if (tableName != null) {
                this.layoutDatatableName = tableName;
            }
        }
    }

    @Override
    public void init(FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {
        setLayoutField(fcLayoutField);
        // The field is set first, so a subclass parsing the JSON can already read fcLayoutField. A
        // null object, or one with length 0, skips init(JSONObject), so that hook never sees an
        // empty configuration from here.
        if (fcComponentJsonObject != null && fcComponentJsonObject.length() > 0) {
            init(fcComponentJsonObject);
        }
    }

    @Override
    public void init(DataObject dataObj, FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {
        // The DataObject is not used. This reaches init(FcLayoutField, JSONObject) and, through
        // it, the JSON settings.
        init(fcLayoutField, fcComponentJsonObject);
    }

    @Override
    public void init(DataObject dataObj, FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject, String key) {
        // The key is dropped too, so the result is the same as calling init(fcLayoutField,
        // fcComponentJsonObject) directly.
        init(dataObj, fcLayoutField, fcComponentJsonObject);
    }

    /**
     * Empty here. Within this class it is reached from init(FcLayoutField, JSONObject) only when
     * the object has at least one key.
     */
    @Override
    public void init(JSONObject fcComponentJsonObject) {
    }

    @Override
    public JSONObject serializeToJSONObject() {
        // A new empty object is built on each call.
        return new JSONObject();
    }

    public String getLayoutDatatableName() {
        // Null until an init call passes a field whose component id maps to a table.
        return this.layoutDatatableName;
    }

    // ------------------------------------------------------------------ storage

    @Override
    public void addRow(Row fieldRow, DataObject dataObj) throws DataAccessException {
    }

    @Override
    public void addRow(Row fieldRow, DataObject dataObj, Long resourceId) throws DataAccessException {
        // The resource id is dropped, like the properties and template name in the next two
        // overloads, so a subclass that overrides only addRow(Row, DataObject) serves all three.
        addRow(fieldRow, dataObj);
    }

    @Override
    public void addRow(Row fieldRow, DataObject dataObj, Properties fcTemplProperties) throws DataAccessException {
        addRow(fieldRow, dataObj);
    }

    @Override
    public void addRow(Row fieldRow, DataObject dataObj, String templateName) throws DataAccessException {
        addRow(fieldRow, dataObj);
    }

    @Override
    public boolean updateRow(FcLayoutField fcLayoutField, DataObject dataObject, Hashtable<Long, JSONObject> rowMap, AdventNetResourceBundle rb) throws DataAccessException {
        // Returns false. The typed overload and updateRowWithComponentSwitch both end here, so
        // overriding this method sets their result too.
        return false;
    }

    @Override
    public boolean updateRow(FcLayoutField fcLayoutField, DataObject dataObject, Hashtable<Long, JSONObject> rowMap, AdventNetResourceBundle rb, String type) throws DataAccessException {
        return updateRow(fcLayoutField, dataObject, rowMap, rb);
    }

    @Override
    public boolean updateRowWithComponentSwitch(FcLayoutField fcLayoutField, Long newComponentId, DataObject dataObj, Hashtable<Long, JSONObject> rowMap, AdventNetResourceBundle rb) throws DataAccessException {
        // The new component id is ignored, so a component switch is passed to the same
        // four-argument updateRow as an ordinary update.
        return updateRow(fcLayoutField, dataObj, rowMap, rb);
    }

    @Override
    public void addRowForBulkMgmt(FcLayoutField fcLayoutField, DataObject dataObj, Long formId, Integer layoutId, Long layoutBaseId) throws DataAccessException {
    }

    @Override
    public void updateRowForDeletion(FcLayoutField fcLayoutField, DataObject dataObj, Long formId, Integer layoutId, Long layoutBaseId) throws DataAccessException {
    }

    @Override
    public boolean fillFromBulkLayoutTable(FcLayoutField fclayoutfield, DataObject dobj, Long resId, Properties templateProperties) throws DataAccessException {
        // Returns false, with nothing read from the DataObject or the template properties.
        return false;
    }

    @Override
    public void fillCustomValue(FcLayoutField fcLayoutField, String fieldNameID, String value) throws DataAccessException {
    }

    // ------------------------------------------------------------------ values and templates

    @Override
    public boolean isUserChangedValue(FcLayoutField fcLayoutField, boolean b) {
        // The flag is dropped, so both overloads answer alike unless a subclass overrides this
        // one.
        return isUserChangedValue(fcLayoutField);
    }

    @Override
    public boolean isUserChangedValue(FcLayoutField fcLayoutField) {
        return false;
    }

    @Override
    public void applyTemplate(FcLayoutField fcLayoutField) {
    }

    @Override
    public boolean hasEmptyValue() {
        // True, so a component that does not override this counts as empty. The two variants below
        // inherit the answer, ignoring the directory flag and the workflow case.
        return true;
    }

    @Override
    public boolean hasEmptyValue(boolean canValidateAdEnabled) {
        return hasEmptyValue();
    }

    @Override
    public boolean hasEmptyValueForWorkFlow() {
        return hasEmptyValue();
    }

    @Override
    public Object getValueForValidation() {
        return null;
    }

    @Override
    public void setEmpty() {
    }

    @Override
    public boolean isCustomizedField() {
        return false;
    }

    @Override
    public void mergeUserData(FcLayoutField newFcLayoutField, FcLayoutField oldFcLayoutField) {
    }

    @Override
    public void updateDataLevelChange(Integer actionId, String moduleName) {
    }

    // ------------------------------------------------------------------ directory attributes

    @Override
    public void setAttributesToAD(FcLayoutField fcLayoutField, boolean b) {
    }

    @Override
    public void setAttributesToAD(FcLayoutField fcLayoutField, boolean b, Properties templateProperties) {
        // The template properties are dropped, and only the two-argument form can carry behaviour.
        setAttributesToAD(fcLayoutField, b);
    }

    @Override
    public void updateFieldValueToAttributeForNative(FcLayoutField fcLayoutField, Hashtable formFieldAttributeHashTable, ArrayList<Hashtable> conditionalFieldHashTable) {
    }

    @Override
    public void setValuesFromAD(FcLayoutField fcLayoutField, FcFormDataContainer formDataContainer, Properties adAttributes, Properties propertiesFromNative, boolean isEdit) {
    }

    @Override
    public void setValuesFromAD(FcLayoutField fcLayoutField, FcFormDataContainer formDataContainer, Properties adAttributes, Properties propertiesFromNative, boolean isEdit, Properties rawValueFromMac) {
        // The raw values argument is dropped, and the five-argument form is used.
        setValuesFromAD(fcLayoutField, formDataContainer, adAttributes, propertiesFromNative, isEdit);
    }

    /** Copying an object takes the values of the object copied, as when it is edited. */
    @Override
    public void setCopyObjectValues(FcLayoutField fcLayoutField, FcFormDataContainer formDataContainer, Properties rawValueFromMac, Properties attributesFromMDM) {
        // Note the slots: attributesFromMDM goes in as the directory attributes and
        // rawValueFromMac as the native properties, so an override of the five-argument
        // setValuesFromAD receives them in that order.
        setValuesFromAD(fcLayoutField, formDataContainer, attributesFromMDM, rawValueFromMac, true);
    }

    @Override
    public void mergeADValues(FcLayoutField newFcLayoutField) {
    }

    @Override
    public void mergeADValues(FcLayoutField newFcLayoutField, FcLayoutField oldFcLayoutField, Properties adAttributes) {
        // Only the new field is passed on. The old field and the directory attributes are not
        // used.
        mergeADValues(newFcLayoutField);
    }

    @Override
    public void removeValues(FcLayoutField newFcLayoutField) {
    }

    @Override
    public void removeValues(IComponent oldComponent) {
    }

    @Override
    public boolean clearExistingADData() {
        return false;
    }

    @Override
    public void dontUpdateAttributeInAD(FcAttributes fcAttributes) {
    }

    // ------------------------------------------------------------------ display

    @Override
    public void setValueForBulkDisplay(FcLayoutField fcLayoutField, Properties templatePropertiesObject) {
    }

    @Override
    public void setValueForBulkDisplay(FcLayoutField fcLayoutField, Properties templatePropertiesObject, FcFormDataContainer formDataContainer) {
        // The form data container is dropped.
        setValueForBulkDisplay(fcLayoutField, templatePropertiesObject);
    }

    @Override
    public void setValueForBulkDisplay(FcLayoutField fcLayoutField, FcLayoutField oldFcLayoutField, Properties templatePropertiesObject) {
        setValueForBulkDisplay(fcLayoutField, templatePropertiesObject);
    }

    @Override
    public void setValueForBulkDisplay(FcLayoutField fcLayoutField, FcLayoutField oldFcLayoutField, Properties templatePropertiesObject, FcFormDataContainer formDataContainer) {
        // The chain drops one argument at a time. For example, this four-argument form calls the
        // three-argument old-field form, which in turn calls setValueForBulkDisplay(FcLayoutField,
        // Properties).
        setValueForBulkDisplay(fcLayoutField, oldFcLayoutField, templatePropertiesObject);
    }

    @Override
    public void setValueForAuditDisplay(FcLayoutField fcLayoutField, Properties attributesFromMDM) {
        // Audit display reuses bulk display, with the MDM attributes in the template properties
        // slot. The three-argument audit form below drops its container and comes here.
        setValueForBulkDisplay(fcLayoutField, attributesFromMDM);
    }

    @Override
    public void setValueForAuditDisplay(FcLayoutField fcLayoutField, Properties attributesFromMDM, FcFormDataContainer fcFormDataContainer) {
        setValueForAuditDisplay(fcLayoutField, attributesFromMDM);
    }

    @Override
    public String getRuleFieldListDisplayValue(AdventNetResourceBundle arb, boolean canValidateAdEnabled) {
        // An empty string is the display value. The six methods below all hand on to this one, so
        // overriding it sets every one of them unless they are overridden as well.
        return "";
    }

    @Override
    public String getRuleFieldListDisplayValue(FcLayoutField layoutField, AdventNetResourceBundle arb, boolean canValidateADEnabled) {
        // The layout field argument is ignored.
        return getRuleFieldListDisplayValue(arb, canValidateADEnabled);
    }

    @Override
    public String getRuleFieldListDisplayValueWithAppend(AdventNetResourceBundle arb, boolean canValidateAdEnabled) {
        return getRuleFieldListDisplayValue(arb, canValidateAdEnabled);
    }

    @Override
    public String getRuleFieldListDisplayValueForRuleCondition(AdventNetResourceBundle arb, boolean canValidateAdEnabled) {
        return getRuleFieldListDisplayValue(arb, canValidateAdEnabled);
    }

    @Override
    public String getRuleFieldListDisplayValueForRuleResult(AdventNetResourceBundle arb, boolean canValidateAdEnabled) {
        return getRuleFieldListDisplayValue(arb, canValidateAdEnabled);
    }

    @Override
    public String getRuleFieldListDefaultDisplayValue(AdventNetResourceBundle arb, boolean canValidateAdEnabled) {
        return getRuleFieldListDisplayValue(arb, canValidateAdEnabled);
    }

    @Override
    public String getRuleFieldListDisplayValueWithspecificAttributes(AdventNetResourceBundle arb, boolean canValidateAdEnabled) {
        return getRuleFieldListDisplayValue(arb, canValidateAdEnabled);
    }

    // ------------------------------------------------------------------ rules and searches

    @Override
    public void fillMgmtRuleValue(JSONObject valueObj) {
    }

    @Override
    public ArrayList<AdmpInput> getAdmpInputList() {
        // A new empty list on each call, so a component that does not override this contributes no
        // inputs.
        return new ArrayList<AdmpInput>();
    }

    @Override
    public boolean isConditionSatisfied(JSONObject valueObj, int condVal) {
        // False, so the condition never holds for a component that overrides neither form. The
        // five-argument form ignores its table, extra value and bundle.
        return false;
    }

    @Override
    public boolean isConditionSatisfied(JSONObject valueObj, int condVal, Hashtable hashTableObject, String additionalValue, AdventNetResourceBundle bundle) {
        return isConditionSatisfied(valueObj, condVal);
    }

    @Override
    public void setAuthorizationDetails(FcLayoutField layoutField, JSONObject authJsonObj) {
    }

    @Override
    public void setAuthorizationDetails(FcLayoutField layoutField, JSONObject authJsonObj, Hashtable nodeCustomFieldsHt) {
        // The custom field table is dropped.
        setAuthorizationDetails(layoutField, authJsonObj);
    }

    /** No search criteria for a component that is not searchable. */
    @Override
    public Criteria getCriteria(Column column, int conditioncriteria, AdventNetResourceBundle rb) {
        return null;
    }

    @Override
    public Criteria getCriteria(Column column, int conditioncriteria, String additionalKey, AdventNetResourceBundle rb) {
        // The additional key is dropped.
        return getCriteria(column, conditioncriteria, rb);
    }

    @Override
    public Criteria getCriteria(Column column, int conditioncriteria, AdventNetResourceBundle rb, Integer props) {
        // The props value is dropped.
        return getCriteria(column, conditioncriteria, rb);
    }

    @Override
    public Criteria getCriteria(String category, String header, int conditioncriteria, String filterString, AdventNetResourceBundle rb) {
        // Unlike the other getCriteria forms, this one does not hand on to the three-argument
        // form, so overriding that one leaves this returning null.
        return null;
    }

    @Override
    public String getLdapQuery(Row customFieldRow, int conditionCriteria, ArrayList ldapQueryFilterList, AdventNetResourceBundle rb) {
        // An empty query string, with the filter list left as passed.
        return "";
    }

    @Override
    public ESQueryBuilder getESQueryBuilder(String customTableName, int conditionCriteria, AdventNetResourceBundle rb) {
        // No query builder is returned, so callers receive null unless a subclass overrides this.
        return null;
    }

    // ------------------------------------------------------------------ CSV import and bulk edit

    @Override
    public boolean isAuthorizedforCSV(FcLayoutField fcformlayoutfield, String header) {
        // True, so the base lets every CSV header through.
        return true;
    }

    @Override
    public boolean fillValuesFromCSV(FcLayoutField fcLayoutField, Vector records, Vector importFieldHeaders, ArrayList bulkFormIDs, Properties formFieldNameValueTable) throws Exception {
        // False, with the records, headers, form ids and name-value table left untouched.
        return false;
    }

    @Override
    public boolean canEditInBulkMgmtUI(FcLayoutField fcLayoutField, String fieldNameID) {
        // True, so bulk editing is allowed for a component unless it overrides this.
        return true;
    }
}
