/*
 * Copies a model JSON object, loads an application's UI field rows and rewrites model values using
 * each field's modifier expression. The constructors fix the application, module and
 * credential-type filters and the working copy. setFieldModifiers narrows fieldsCriteria to fields
 * that have a modifier, calls loadUIFieldDO, restores the criteria and then applies
 * transformFieldValue field by field. getModelUIFieldObject reloads with the plain criteria and
 * reads from the same working copy, so it shows modified values only when setFieldModifiers ran
 * first. uiFieldsDO is shared state that each load replaces.
 */
package com.calvodex.wsmfw.apf.integration.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * These Set of classes and methods are used to add the transformed fields to the model data
 */
public class APFUIFieldHandler
{
    private static final Logger LOGGER = Logger.getLogger(APFUIFieldHandler.class.getName());
    private final static String FIELD_MODIFIER = "FIELD_MODIFIER";

    /**
     * Set by loadUIFieldDO and read by both public loaders. If a load fails, it keeps its earlier
     * value, which is null before the first success.
     */
    private DataObject uiFieldsDO;
    /**
     * A value of -1 means not given. loadUIFieldDO picks its join by testing appCredentialType and
     * moduleId against it.
     */
    private long appId = -1;
    private long moduleId = -1;
    private long appCredentialType = -1;
    private boolean isCustom;
    /**
     * Working copy of the model. Both setFieldModifiers and the REPLACE_KEY operation write into
     * it, and later operations read it.
     */
    private JSONObject transformedJSONObject;
    private Criteria fieldsCriteria;
    /**
     * Transform field identifier options available
     */
    private enum TransformOperation
    {
        REPLACE_REGEX_WITH_FIELD("@REPLACE_REGEX_WITH_FIELD"),  //No I18N
        REPLACE_REGEX("@REPLACE_REGEX"),                        //No I18N
        APPEND_LAST("@APPEND_LAST"),                            //No I18N
        APPEND_FIRST("@APPEND_FIRST"),                          //No I18N
        REPLACE_KEY("@REPLACE_KEY");                            //No I18N

        private final String operationIdentifier;
        private static final Map<String, TransformOperation> LOOKUP = new HashMap<>();
        static {for (TransformOperation operationType : TransformOperation.values()) {LOOKUP.put(operationType.getOperationIdentifier(), operationType);}}

        /**
         * An identifier not in LOOKUP, including a difference in case, throws. The exception
         * leaves transformFieldValue and stops setFieldModifiers from handling the remaining
         * fields.
         */
        public static TransformOperation getTransformOperation(String operationIdentifier) throws Exception //No I18N
        {
            TransformOperation transformOperation = LOOKUP.get(operationIdentifier);
            if (transformOperation == null) {throw new Exception("No Operation found");}//No I18N
            return transformOperation;
        }

        TransformOperation(String operationIdentifier)
        {
            this.operationIdentifier = operationIdentifier;
        }

        public String getOperationIdentifier()
        {
            return operationIdentifier;
        }
    }

    /**
     *
     * @param appId Application id of the application being configured
     * @param moduleId Module id of the application being configured
     * @param appCredentialType Application credential id of the application being configured
     * @param modelObject Model data to be transformed
     */
    public APFUIFieldHandler(Long appId, Long moduleId, Long appCredentialType, JSONObject modelObject)
    {
        // Unboxing fails with a NullPointerException if appId, moduleId or appCredentialType is
        // null, so callers pass -1 for a filter they leave out.
        this.appId = appId;
        this.moduleId = moduleId;
        this.appCredentialType = appCredentialType;
        // Rebuilt from its string form, so edits to the copy do not reach the caller's object.
        this.transformedJSONObject = new JSONObject(modelObject.toString());
        // setFieldModifiers narrows this criteria with the non-null condition only while it loads
        // its fields, and then restores it, so getModelUIFieldObject sees the plain app filter.
        this.fieldsCriteria = new Criteria(Column.getColumn("APFAppVsUIFields", "APP_ID"), appId, 0); //No I18N
    }

    /**
     * Same as the other constructor, except that passing true for isCustom makes setFieldModifiers
     * do nothing.
     */
    public APFUIFieldHandler(Long appId, Long moduleId, Long appCredentialType, JSONObject modelObject, boolean isCustom)
    {
        this.appId = appId;
        this.moduleId = moduleId;
        this.appCredentialType = appCredentialType;
        this.transformedJSONObject = new JSONObject(modelObject.toString());
        this.fieldsCriteria = new Criteria(Column.getColumn("APFAppVsUIFields", "APP_ID"), appId, 0); //No I18N
        this.isCustom = isCustom;
    }

    public JSONObject getTransformedJSONObject()
    {
        return this.transformedJSONObject;
    }

    /**
     * Fetch model data and add required transformed fields to it
     */
    public void setFieldModifiers()
    {
        if(isCustom) return;
        try
        {
            // The narrowed criteria is used only for this load. Restoring it afterwards lets later
            // calls to getModelUIFieldObject see every field of the app, not only the ones with a
            // modifier.
            Criteria baseCriteria = this.fieldsCriteria;
            setTransformerCriteria();
            loadUIFieldDO();
            this.fieldsCriteria = baseCriteria;
            Iterator<Row> uiFieldsIterator = uiFieldsDO.getRows("APFUIFields");
            while (uiFieldsIterator.hasNext())
            {
                JSONObject uiField = JSONUtil.rowToJSON(uiFieldsIterator.next());
                // Only keys already present in the model are rewritten. A field with a modifier
                // but no model value is skipped.
                if (!transformedJSONObject.has(uiField.getString("FIELD_NAME")))
                    continue;
                JSONObject uiFieldMappingObject = JSONUtil.rowToJSON(uiFieldsDO.getRow("APFAppVsUIFields", new Criteria(Column.getColumn("APFAppVsUIFields", "FIELD_ID"), uiField.getLong("FIELD_ID"), 0))); //No I18N

                if (uiFieldMappingObject.has(FIELD_MODIFIER)) {
                    String transformExp = uiFieldMappingObject.getString(FIELD_MODIFIER);
                    // Modifiers are applied one field at a time, so an operation that reads the
                    // model may see a value already rewritten for a field handled earlier.
                    String transformedFieldValue = transformFieldValue(transformExp);
                    transformedJSONObject.put(uiField.getString("FIELD_NAME"), transformedFieldValue);
                }
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting UI Fields "+e.getMessage(), e);
        }
    }

    /**
     * From transform expression resolve all the field modifiers present
     * @param transformExp Transform expression
     * @return Transformed field value
     * @throws Exception
     */
    private String transformFieldValue(String transformExp) throws Exception //No I18N
    {
        // An expression has the form start:op:op, where each op has the form identifier,arg,arg.
        // With the limit of 2, the first split keeps every later colon in the remainder. An
        // expression with no colon fails at transformExpArray[1] with an index exception. Because
        // of these splits, no operand can contain a colon or a comma.
        String[] transformExpArray = transformExp.split(":", 2);      //No I18N
        String transformedFieldValue = transformExpArray[0];
        transformExpArray = transformExpArray[1].split(":");
        // Operations run left to right on the running value. For example,
        // pre:@APPEND_FIRST,x:@APPEND_LAST,y goes from pre to xpre and then to xprey.
        for (String exp : transformExpArray)
        {
            String[] operationArray = exp.split(","); //No I18N
            TransformOperation transformOperation = TransformOperation.getTransformOperation(operationArray[0]);
            switch (transformOperation)
            {
                case REPLACE_REGEX:
                    // String.replace swaps every literal occurrence of the first argument and
                    // treats neither argument as a pattern.
                    transformedFieldValue = transformedFieldValue.replace(operationArray[1], operationArray[2]);
                    break;
                case REPLACE_REGEX_WITH_FIELD:
                    // Swaps the text with the model's current value of the field named by the
                    // second argument. JSONObject.get throws if that field is missing.
                    transformedFieldValue = transformedFieldValue.replace(operationArray[1], String.valueOf(this.transformedJSONObject.get(operationArray[2])));
                    break;
                case APPEND_FIRST:
                    transformedFieldValue = operationArray[1] + transformedFieldValue;
                    break;
                case APPEND_LAST:
                    transformedFieldValue = transformedFieldValue + operationArray[1];
                    break;
                case REPLACE_KEY:
                    // Treats the running value as a model key, takes that key's string as the new
                    // value and also stores it under the key named by the argument.
                    // setFieldModifiers then writes the same value under the field's own name.
                    transformedFieldValue = this.transformedJSONObject.getString(transformedFieldValue);
                    this.transformedJSONObject.put(operationArray[1], transformedFieldValue);
            }
        }
        return transformedFieldValue;
    }

    /**
     *  Restrict the criteria to UI fields whose field modifier is not null
     */
    private void setTransformerCriteria()
    {
        this.fieldsCriteria = this.fieldsCriteria.and(new Criteria(Column.getColumn("APFAppVsUIFields", FIELD_MODIFIER), null, 1));
    }

    /**
     * This method will be used to fetch all Application UI fields from DB
     *
     */
    private void loadUIFieldDO()
    {
        try
        {
            // A local copy is used so the credential or module conditions added below stay out of
            // fieldsCriteria and are rebuilt on each load.
            Criteria uiFieldsCriteria = this.fieldsCriteria;
            SelectQuery uiFieldsQuery = DBUtil.getJoinQuery("APFUIFields", "APFAppVsUIFields", "FIELD_ID", "FIELD_ID", 2, null);

            uiFieldsQuery.addSortColumn(new SortColumn(Column.getColumn("APFAppVsUIFields", "UI_ORDER"), true));                                                                    // set columns to be fetched
            uiFieldsQuery.addSelectColumn(Column.getColumn("APFUIFields", "FIELD_ID"));
            uiFieldsQuery.addSelectColumn(Column.getColumn("APFUIFields", "FIELD_NAME"));
            uiFieldsQuery.addSelectColumn(Column.getColumn("APFUIFields", "FIELD_TYPE"));
            uiFieldsQuery.addSelectColumn(Column.getColumn("APFAppVsUIFields", "FIELD_MAPPING_ID"));
            uiFieldsQuery.addSelectColumn(Column.getColumn("APFAppVsUIFields", "FIELD_ID"));
            uiFieldsQuery.addSelectColumn(Column.getColumn("APFAppVsUIFields", FIELD_MODIFIER));
            // The credential type takes precedence over the module. With appCredentialType 5 and
            // moduleId 3, only the credential-type join and filter are used and the module is
            // ignored.
            if (this.appCredentialType != -1) {
                uiFieldsQuery.addJoin(new Join("APFAppVsUIFields", "APFAppUIFieldVsAuthCredentialType", new String[]{"FIELD_MAPPING_ID"}, new String[]{"FIELD_MAPPING_ID"}, 2));
                uiFieldsCriteria = uiFieldsCriteria.and(new Criteria(Column.getColumn("APFAppUIFieldVsAuthCredentialType", "APP_AUTH_CREDENTIAL_TYPE_ID"), appCredentialType, 0)); //No I18N
            } else if (moduleId != -1) {
                uiFieldsQuery.addJoin(new Join("APFAppVsUIFields", "APFAppUIFieldVsModule", new String[]{"FIELD_MAPPING_ID"}, new String[]{"FIELD_MAPPING_ID"}, 2));
                uiFieldsCriteria = uiFieldsCriteria.and(new Criteria(Column.getColumn("APFAppUIFieldVsModule", "MODULE_ID"), moduleId, 0)); //No I18N
            } else {
                // Neither credential type nor module given: take only fields mapped to neither
                Criteria appUIFieldCriteria = new Criteria(Column.getColumn("APFAppVsUIFields", "APP_ID"), appId, 0);

                SelectQuery appCredentialFieldsQuery = DBUtil.getJoinQuery("APFAppVsUIFields", "APFAppUIFieldVsAuthCredentialType", "FIELD_MAPPING_ID", "FIELD_MAPPING_ID", 2, appUIFieldCriteria);
                appCredentialFieldsQuery.addSelectColumn(Column.getColumn("APFAppVsUIFields", "FIELD_MAPPING_ID"));
                DerivedColumn appCredentialFields = new DerivedColumn("FIELD_MAPPING_ID", appCredentialFieldsQuery);

                SelectQuery appModuleFieldsQuery = DBUtil.getJoinQuery("APFAppVsUIFields", "APFAppUIFieldVsModule", "FIELD_MAPPING_ID", "FIELD_MAPPING_ID", 2, appUIFieldCriteria);
                appModuleFieldsQuery.addSelectColumn(Column.getColumn("APFAppVsUIFields", "FIELD_MAPPING_ID"));
                DerivedColumn appModuleFields = new DerivedColumn("FIELD_MAPPING_ID", appModuleFieldsQuery);

                uiFieldsCriteria = uiFieldsCriteria.and(new Criteria(Column.getColumn("APFAppVsUIFields", "FIELD_MAPPING_ID"), appCredentialFields, 9));
                uiFieldsCriteria = uiFieldsCriteria.and(new Criteria(Column.getColumn("APFAppVsUIFields", "FIELD_MAPPING_ID"), appModuleFields, 9));
            }
            uiFieldsQuery.setCriteria(uiFieldsCriteria);

            // Replaces the shared uiFieldsDO. If this step or any step before it throws, the
            // earlier object stays in place.
            uiFieldsDO = CommonUtil.getPersistence().get(uiFieldsQuery);
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting UI Fields "+e.getMessage(), e);
        }
    }

    /**
     * Collect the model values of all UI fields that are not password fields
     */
    public JSONObject getModelUIFieldObject()
    {
        JSONObject modelUIFieldObject = new JSONObject();
        try
        {
            // Reloads with the current fieldsCriteria, so the result includes fields both with and
            // without a modifier.
            loadUIFieldDO();
            Iterator<Row> uiFieldsIterator = uiFieldsDO.getRows("APFUIFields", new Criteria(Column.getColumn("APFUIFields", "FIELD_TYPE"), APFAppHandler.APFUIFieldTypes.PASSWORD_FIELD.getFieldIdentifier(), 1));
            while (uiFieldsIterator.hasNext())
            {
                Row uiField = uiFieldsIterator.next();
                String fieldName = (String) uiField.get("FIELD_NAME");
                // opt returns null for a field absent from the model, and putting null into a
                // JSONObject leaves the key out, so only fields with a model value appear.
                modelUIFieldObject.put(fieldName, transformedJSONObject.opt(fieldName));
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting modelUIFieldObject :: "+e.getMessage(), e);
        }
        return modelUIFieldObject;
    }
}
