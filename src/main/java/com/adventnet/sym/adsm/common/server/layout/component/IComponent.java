/*
 * Declares the contract for a layout field component: building it from persistence rows, layout
 * fields or JSON, writing it back as rows or JSON, merging values from AD and from older field
 * states, checking emptiness, answering rule conditions, producing display text, and turning its
 * value into query criteria, LDAP filters or an ES query builder. Most operations come as overload
 * families that add an argument such as a resource id, template properties, a template name or a
 * resource bundle. In the classes shown alongside it, init(JSONObject) and serializeToJSONObject
 * form one pair, and fillMgmtRuleValue and getAdmpInputList another, each rebuilding the state its
 * partner writes.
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
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The logg field is declared in an interface, so it is implicitly public, static and final; every
 * implementing class shares the single FcLogger logger and can refer to it by its simple name.
 */
public interface IComponent
{    public static Logger logg = Logger.getLogger("FcLogger");

    /**
     * The init overloads differ by source: these two take a DataObject with the layout field and
     * JSON, the second adding a key string, while the others below take only a layout field, a
     * layout field with JSON, or JSON alone.
     */
    public void init(DataObject dataObj,FcLayoutField layoutField, JSONObject fcComponentJsonObject);
    public void init(DataObject dataObj,FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject,String key);

    public void init(FcLayoutField fcLayoutField);
    /**
     * Returns the component's state as JSON. GroupAttribute, LitigationHold and M365MailForwarding
     * write the same keys their init(JSONObject) reads, so the output can be passed back to init.
     */
    public JSONObject serializeToJSONObject();


    public void init(FcLayoutField dataObj,JSONObject fcComponentJsonObject);
    public void init(JSONObject fcComponentJsonObject);


    /**
     * Each addRow overload takes a field row and a DataObject, optionally with a resource id,
     * template properties or a template name, and declares DataAccessException from the
     * persistence layer.
     */
    public void addRow(Row fieldRow, DataObject dataObj) throws DataAccessException;
    public void addRow(Row fieldRow, DataObject dataObj,Long resourceId) throws DataAccessException;
    public void addRow(Row fieldRow, DataObject dataObj ,Properties fcTemplProperties ) throws DataAccessException;
    public void addRow(Row fieldRow, DataObject dataObj , String templateName) throws DataAccessException;

    /**
     * Both overloads take the layout field to compare against; the first adds a boolean flag.
     */
    public boolean isUserChangedValue(FcLayoutField fcLayoutField, boolean b);
    public boolean isUserChangedValue(FcLayoutField fcLayoutField);
    public void applyTemplate(FcLayoutField fcLayoutField);
    public void setAttributesToAD (FcLayoutField fcLayoutField, boolean b);
    public void setAttributesToAD (FcLayoutField fcLayoutField, boolean b, Properties templateProperties);

    public void updateFieldValueToAttributeForNative(FcLayoutField fcLayoutField, Hashtable formFieldAttributeHashTable,ArrayList<Hashtable> conditionalFieldHashTable);
    public void setValueForBulkDisplay(FcLayoutField fcLayoutField,Properties templatePropertiesObject,FcFormDataContainer formDataContainer);
    public void setValueForBulkDisplay(FcLayoutField fcLayoutField,Properties templatePropertiesObject);
    public void setValueForAuditDisplay(FcLayoutField fcLayoutField,Properties attributesFromMDM,FcFormDataContainer fcFormDataContainer);
    public void setValueForAuditDisplay(FcLayoutField fcLayoutField,Properties attributesFromMDM);
    public void setValueForBulkDisplay(FcLayoutField fcLayoutField,FcLayoutField oldFcLayoutField,Properties templatePropertiesObject,FcFormDataContainer formDataContainer);
    public void setValueForBulkDisplay(FcLayoutField fcLayoutField,FcLayoutField oldFcLayoutField,Properties templatePropertiesObject);

    /**
     * The longer overload adds the raw value properties as a sixth argument; both take the AD
     * attributes, the native properties and an edit flag.
     */
    public void setValuesFromAD(FcLayoutField fcLayoutField,FcFormDataContainer formDataContainer,Properties adAttributes,Properties propertiesFromNative,boolean isEdit);
    public void setValuesFromAD(FcLayoutField fcLayoutField,FcFormDataContainer formDataContainer,Properties adAttributes,Properties propertiesFromNative,boolean isEdit,Properties rawValueFromMac);
    /**
     * The two overloads differ only by the flag on whether AD validation applies; the workflow
     * variant is a separate method with no arguments.
     */
    public boolean hasEmptyValue();
    public boolean hasEmptyValue(boolean canValidateAdEnabled);
    public boolean hasEmptyValueForWorkFlow();
    public Object getValueForValidation();
    /**
     * Fills the component from a management-rule value object. The classes shown here read only
     * the first entry of a fieldValues array and leave that part untouched when the key is absent;
     * GroupAttribute also reads taskId.
     */
    public void fillMgmtRuleValue(JSONObject valueObj);

    /**
     * The counterpart of fillMgmtRuleValue: in the classes shown here it returns a list holding
     * one AdmpInput whose multiple-value list carries the component's fields.
     */
    public ArrayList<AdmpInput> getAdmpInputList();

    /**
     * Takes the rule value and an int condition code; the longer overload adds a hashtable, an
     * extra value string and a resource bundle.
     */
    public boolean isConditionSatisfied(JSONObject valueObj,int condVal) ;
    public boolean isConditionSatisfied (JSONObject valueObj,int condVal,Hashtable hashTableObject,String additionalValue,AdventNetResourceBundle bundle);

    /**
     * Each display-text variant takes a resource bundle and the AD validation flag, and one also
     * takes the layout field.
     */
    public String getRuleFieldListDisplayValue( AdventNetResourceBundle arb ,boolean canValidateAdEnabled);
    public String getRuleFieldListDisplayValue( FcLayoutField layoutField, AdventNetResourceBundle arb ,boolean canValidateADEnabled);
    public String getRuleFieldListDisplayValueWithAppend( AdventNetResourceBundle arb ,boolean canValidateAdEnabled);
    public String getRuleFieldListDisplayValueForRuleCondition( AdventNetResourceBundle arb ,boolean canValidateAdEnabled);
    public String getRuleFieldListDisplayValueForRuleResult( AdventNetResourceBundle arb ,boolean canValidateAdEnabled);
    public String getRuleFieldListDefaultDisplayValue( AdventNetResourceBundle arb ,boolean canValidateAdEnabled);
    public String getRuleFieldListDisplayValueWithspecificAttributes(AdventNetResourceBundle arb ,boolean canValidateAdEnabled);
    public void setAuthorizationDetails(FcLayoutField layoutField, JSONObject authJsonObj);
    public void setAuthorizationDetails(FcLayoutField layoutField, JSONObject authJsonObj, Hashtable nodeCustomFieldsHt);
    /**
     * Builds a Criteria either from a Column or from a category and header pair, always with a
     * condition code and a resource bundle; overloads add a key string, an Integer or a filter
     * string.
     */
    public Criteria getCriteria(Column column, int conditioncriteria, AdventNetResourceBundle rb);
    public Criteria getCriteria(Column column, int conditioncriteria, String additionalKey, AdventNetResourceBundle rb);
    public Criteria getCriteria(Column column, int conditioncriteria, AdventNetResourceBundle rb,Integer props);
    public Criteria getCriteria(String category,String header,int conditioncriteria, String filterString, AdventNetResourceBundle rb);
    public String getLdapQuery(Row customFieldRow, int conditionCriteria, ArrayList ldapQueryFilterList, AdventNetResourceBundle rb);
    public boolean isAuthorizedforCSV(FcLayoutField fcformlayoutfield, String header);
    /**
     * Reads the field's value from CSV records and headers, declares Exception, and returns a
     * boolean.
     */
    public boolean fillValuesFromCSV(FcLayoutField fc3_layoutfield,Vector records, Vector importFieldHeaders,ArrayList bulkFormIDs,Properties formFieldNameValueTable) throws Exception;
    public void mergeUserData(FcLayoutField newFcLayoutField, FcLayoutField oldFcLayoutField);
    public void addRowForBulkMgmt(FcLayoutField fcLayoutField, DataObject dataObj,Long formId, Integer layoutId, Long layoutBaseId) throws DataAccessException;
    public void updateRowForDeletion(FcLayoutField fcLayoutField, DataObject dataObj,Long formId, Integer layoutId, Long layoutBaseId) throws DataAccessException;
    public boolean fillFromBulkLayoutTable(FcLayoutField fclayoutfield,DataObject dobj,Long resId,Properties templateProperties) throws DataAccessException;
    public void fillCustomValue(FcLayoutField fcLayoutField,String fieldNameID,String value) throws DataAccessException;
    public boolean canEditInBulkMgmtUI(FcLayoutField fcLayoutField,String fieldNameID);
    public void setCopyObjectValues(FcLayoutField fcLayoutField, FcFormDataContainer formDataContainer, Properties rawValueFromMac, Properties attributesFromMDM);
    public boolean isCustomizedField();

    /**
     * Both overloads take a rowMap from Long ids to JSON objects and a resource bundle, and
     * declare DataAccessException; the second adds a type string.
     */
    public boolean updateRow(FcLayoutField fcLayoutField,DataObject dataObject,Hashtable<Long,JSONObject> rowMap,AdventNetResourceBundle rb) throws DataAccessException;
    public boolean updateRow(FcLayoutField fcLayoutField,DataObject dataObject,Hashtable<Long,JSONObject> rowMap,AdventNetResourceBundle rb,String type) throws DataAccessException;
    public void mergeADValues(FcLayoutField newFcLayoutField);
    public void mergeADValues(FcLayoutField newFcLayoutField, FcLayoutField oldFcLayoutField,Properties adAttributes);
    public void removeValues(FcLayoutField newFcLayoutField);
    public boolean updateRowWithComponentSwitch(FcLayoutField fcLayoutField,Long newComponentId,DataObject dataObj,Hashtable<Long,JSONObject> rowMap,AdventNetResourceBundle rb) throws DataAccessException;
    public boolean clearExistingADData();
    public void updateDataLevelChange(Integer actionId, String moduleName);
    public void dontUpdateAttributeInAD(FcAttributes fcAttributes);
    //empty all values 
    public void setEmpty();
    //remove only values got from AD 
    public void removeValues(IComponent oldComponent);
    /**
     * The Elasticsearch counterpart of getCriteria and getLdapQuery, keyed by a custom table name
     * and a condition code.
     */
    public ESQueryBuilder getESQueryBuilder(String customTableName,int conditionCriteria,AdventNetResourceBundle rb);
}
