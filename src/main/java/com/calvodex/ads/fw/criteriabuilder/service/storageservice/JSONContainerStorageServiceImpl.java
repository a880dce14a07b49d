/*
 * Persists criteria written as a nested JSON container, where each group holds "isArr", "logic"
 * and a "crit" array, as a flat list of rows. Each row is tagged with a PROCESSING_LEVEL and a
 * logic operator. Saving flattens the container through convertToCriteriaRows, checks the limits
 * and optionally validates, then writes everything in one transaction. Loading reads the stored
 * rows through getCriteriaRows and rebuilds the nesting with convertToCriteriaObject. Applying
 * flattens the container again and enriches each row with field and operator metadata before
 * building an ADSCriteria.
 */
package com.calvodex.ads.fw.criteriabuilder.service.storageservice;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.transactionManager.ADSDBTransactionManager;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.criteriabuilder.constants.CriteriaType;
import com.calvodex.ads.fw.criteriabuilder.constants.CriteriaValueType;
import com.calvodex.ads.fw.criteriabuilder.constants.LogicOperator;
import com.calvodex.ads.fw.criteriabuilder.constants.Operator;
import com.calvodex.ads.fw.criteriabuilder.modal.ADSCriteria;
import com.calvodex.ads.fw.criteriabuilder.service.componentService.CriteriaComponentService;
import com.calvodex.ads.fw.criteriabuilder.service.componentService.CriteriaComponentServiceImpl;
import com.calvodex.ads.fw.criteriabuilder.service.fieldservice.CriteriaFieldService;
import com.calvodex.ads.fw.criteriabuilder.service.profileservice.CriteriaProfileService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Storage variant that keeps rows under the CRITERIA_ROWS criteria type and uses the field,
 * component and profile services held by the superclass.
 */
public class JSONContainerStorageServiceImpl extends CriteriaStorageServiceImpl {
    /**
     * Default per-group row limit, overridable through the "MAX_GROUP_CRITERIA_ARRAY_LENGTH"
     * property; it is checked only for nested groups, never for the top-level array.
     */
    private static final int MAX_GROUP_CRITERIA_ARRAY_LENGTH = 10;
    /**
     * Default limit on flattened leaf rows, overridable through the "MAX_TOTAL_CRITERIA_COUNT"
     * property; group entries themselves do not count towards it.
     */
    private static final int MAX_TOTAL_CRITERIA_COUNT = 100;

    public JSONContainerStorageServiceImpl(CriteriaFieldService criteriaFieldService, CriteriaComponentService criteriaComponentService, CriteriaProfileService criteriaProfileService) {
        super(criteriaFieldService, criteriaComponentService, criteriaProfileService);
    }

    @Override
    public void removeInvalidCriteria(JSONObject savedCriteriaObject, Map<Long, JSONObject> fieldInfoMap) {
        // Prunes the saved object in place, starting from the top-level "crit" array; the
        // container object itself is never removed.
        removeInvalidCriteria(savedCriteriaObject.getJSONObject("criteriaContainer").getJSONArray("crit"), fieldInfoMap);
    }

    /**
     * Returns false at the first row that fails a check, and true for an empty list. A missing key
     * in a row, or a field type with no operator set, throws a JSON exception instead of returning
     * false.
     */
    private boolean verifyCriteriaObject(JSONArray criteriaRows, JSONObject fieldMap, JSONObject operators) {
        for(int itr = 0; itr < criteriaRows.length(); itr++) {
            JSONObject criteriaRow = criteriaRows.getJSONObject(itr);
            int logic = criteriaRow.getInt("logic");
            // Only the logic ids 100 and 111 are accepted; 111 is also the default that
            // convertToCriteriaObject gives a new group.
            if (logic != 100 && logic != 111) {
                return false;
            }
            String fieldId = String.valueOf(criteriaRow.getLong("key"));
            if (!fieldMap.has(fieldId)) {
                return false;
            }
            JSONObject fieldObject = fieldMap.getJSONObject(fieldId);
            // The field's "type" selects which operator set the row's "condi" must belong to.
            String operatorSetId = String.valueOf(fieldObject.getLong("type"));
            String operatorId = String.valueOf(criteriaRow.getLong("condi"));
            JSONObject optionsMap = operators.getJSONObject(operatorSetId.toString()).getJSONObject("optionsMap");
            if (!optionsMap.has(operatorId)) {
                return false;
            }
            // The component id is compared only when a non-default component service is plugged
            // in; the default implementation stores plain values instead of componentDetails.
            if (!(criteriaComponentService instanceof CriteriaComponentServiceImpl)) {
                String componentId = (String) criteriaRow.getJSONObject("componentDetails").get("componentId");
                if (!componentId.equals(optionsMap.getJSONObject(operatorId).getJSONObject("componentDetails").getString("componentId"))) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public Long saveCriteria(JSONObject criteriaObject, JSONObject fieldMap, JSONObject operators, JSONObject jsonProperties, boolean validateAPI, Criteria parentCriteria) throws Exception {
        boolean isUpdate = isUpdate(criteriaObject);
        JSONArray criteriaRowList;
        // With no "criteriaContainer" the list stays empty, so the criteria is saved with no rows.
        criteriaRowList = new JSONArray();
        if (criteriaObject.has("criteriaContainer")){
            convertToCriteriaRows(criteriaObject.getJSONObject("criteriaContainer").getJSONArray("crit"), criteriaRowList, 0, LogicOperator.AND.getLogicOperatorId(), jsonProperties.optInt("MAX_GROUP_CRITERIA_ARRAY_LENGTH", MAX_GROUP_CRITERIA_ARRAY_LENGTH));
        }
        // Counts leaves after flattening, so a container with three groups of 40 rows gives 120
        // rows and fails against the default limit of 100.
        if (criteriaRowList.length() > jsonProperties.optInt("MAX_TOTAL_CRITERIA_COUNT", MAX_TOTAL_CRITERIA_COUNT)) {
            throw new Exception("The total number of rows for a criteria object exceeded the specified limit");
        }
        if (validateAPI && !verifyCriteriaObject(criteriaRowList, fieldMap, operators)){
            throw new Exception("Invalid criteria Object given");
        }
        return ADSDBTransactionManager.executeTransactionAndReturn(ADSDBTransactionManager.Propagation.REQUIRES, () -> {
            DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
            Long criteriaId;
            if (isUpdate) {
                criteriaId = criteriaObject.getLong("criteriaId");
                // Loads the existing ADSCriteria row by primary key so that IS_VALID can be set
                // back to true as part of the same transaction.
                Criteria criteria = new Criteria(new Column("ADSCriteria", "CRITERIA_ID"), criteriaId, 0);
                DataObject existDO = CommonUtil.getPersistence().get("ADSCriteria", criteria);
                Row critRow = existDO.getRow("ADSCriteria");
                critRow.set("IS_VALID", true);
                existDO.updateRow(critRow);
                List<Long> criteriaIdList = new ArrayList<>();
                criteriaIdList.add(criteriaId);
                // New rows go only into the fresh dataObject, which reaches the database through
                // the add call at the end of the lambda. That add runs after deleteCriteriaRows
                // has run for this id.
                saveCriteriaRows(criteriaId, criteriaRowList, dataObject);
                deleteCriteriaRows(criteriaIdList);
                CommonUtil.getPersistence().update(existDO);
            } else {
                Row critRow = new Row("ADSCriteria");
                critRow.set("PROFILE_ID", criteriaObject.get("profileId"));
                critRow.set("CRITERIA_TYPE", CriteriaType.CRITERIA_ROWS.getCriteriaTypeId());
                // Fills the generated columns so that CRITERIA_ID can be read before the row is
                // written; saveCriteriaRows needs this id to link the rows.
                DataAccess.generateValues(critRow);
                dataObject.addRow(critRow);
                criteriaId = (Long)critRow.get("CRITERIA_ID");
                saveCriteriaRows(criteriaId, criteriaRowList, dataObject);
            }
            CommonUtil.getPersistence().add(dataObject);
            return criteriaId;
        });
    }

    @Override
    public Map<Long, JSONObject> getSavedCriteria(List<Long> criteriaIds, Criteria profileCriteria, JSONObject properties) throws Exception {
        return null;
    }

    @Override
    public JSONObject getSavedCriteria(Long criteriaId, Criteria profileCriteria, JSONObject properties) throws Exception {
        // A null id yields an empty default container marked valid, without touching the database.
        JSONObject savedCriteria = new JSONObject();
        if (criteriaId == null) {
            savedCriteria.put("criteriaContainer", getDefaultContainer());
            savedCriteria.put("isValid", true);
            return savedCriteria;
        }

        DataObject dataObject = CommonUtil.getPersistence().get(getSavedCriteriaQuery(criteriaId));
        Row criteriaRow = dataObject.getFirstRow("ADSCriteria");
        savedCriteria.put("criteriaId", criteriaRow.get("CRITERIA_ID"));
        savedCriteria.put("criteriaString", criteriaRow.get("CRITERIA_STRING"));
        savedCriteria.put("profileId", criteriaRow.get("PROFILE_ID"));
        savedCriteria.put("isValid", criteriaRow.get("IS_VALID"));

        JSONArray criteriaRowList = getCriteriaRows(dataObject, properties);
        // Rebuilding starts at level 2 and row index 0. A result of null, meaning no stored rows,
        // is replaced by the default container.
        JSONObject criteriaContainer = convertToCriteriaObject(criteriaRowList, criteriaRowList.length(), 2, 0);
        if (criteriaContainer == null) {
            criteriaContainer = getDefaultContainer();
        } else if (criteriaContainer.has("currentRowIdx")){
            // Strips the index bookkeeping that convertToCriteriaObject leaves on the group it
            // returns.
            criteriaContainer.remove("currentRowIdx");
        }
        savedCriteria.put("criteriaContainer", criteriaContainer);
        return savedCriteria;
    }

    @Override
    public ADSCriteria getCriteriaDetailsForApply(JSONObject savedCriteria, JSONObject fieldDetails, JSONObject properties, Criteria profileCriteria) throws Exception {
        JSONArray criteriaRowsList = new JSONArray();
        // Passes Integer.MAX_VALUE so that the group size limit can never fail while applying an
        // already saved criteria.
        convertToCriteriaRows(savedCriteria.getJSONObject("criteriaContainer").getJSONArray("crit"), criteriaRowsList, 0, LogicOperator.AND.getLogicOperatorId(), Integer.MAX_VALUE);
        criteriaRowsList = setCriteriaRowDetails(criteriaRowsList, fieldDetails);
        return getADSCriteria(criteriaRowsList, properties, false);
    }

    /**
     * Has the same shape as a stored container, so callers can always read
     * "criteriaContainer"."crit" even when nothing is saved.
     */
    protected static JSONObject getDefaultContainer() {
        JSONObject criteriaContainer = new JSONObject();
        criteriaContainer.put("isArr", true);
        criteriaContainer.put("logic", LogicOperator.AND.getLogicOperatorId());
        criteriaContainer.put("crit", new JSONArray());
        return criteriaContainer;
    }

    /**
     * Walks the groups depth first and appends each leaf to criteriaRowList, mutating the input
     * leaf objects. A leaf in a group at level L gets level L+1, except the group's first leaf,
     * which gets level L and the group's logic. For example, [A, {logic 111, crit [B, C]}] gives A
     * at level 0 with AND, B at level 1 with 111, and C at level 2 keeping its own logic.
     */
    protected static void convertToCriteriaRows(JSONArray criteriaArray, JSONArray criteriaRowList, Integer processingLevel, Integer logicOperator, Integer maxGroupCriteriaArrayLength) throws Exception {
        if (processingLevel != 0 && criteriaArray.length() > maxGroupCriteriaArrayLength) {
            throw new Exception("The number of rows in a criteria group has exceeded the specified limit");
        }
        for (int i = 0; i < criteriaArray.length(); i++) {
            JSONObject currObj = criteriaArray.getJSONObject(i);
            if (currObj.getBoolean("isArr")) {
                convertToCriteriaRows(currObj.getJSONArray("crit"), criteriaRowList, processingLevel + 1, currObj.getInt("logic"), maxGroupCriteriaArrayLength);
            } else {
                currObj.put("PROCESSING_LEVEL", processingLevel + 1);
                // The first row of a group carries the group's level and logic operator
                if (i == 0) {
                    currObj.put("PROCESSING_LEVEL", processingLevel);
                    currObj.put("logic", logicOperator);
                }
                criteriaRowList.put(currObj);
            }
        }
    }

    /**
     * Builds one group at processingLevel and consumes rows from currentRowIdx onward. Because the
     * index is passed by value, the index reached is handed back through a "currentRowIdx" key on
     * the returned group. It returns null only when rowLength is 0.
     */
    protected static JSONObject convertToCriteriaObject(JSONArray criteriaRowList, Integer rowLength, Integer processingLevel, Integer currentRowIdx) {
        if (rowLength == 0) {
            return null;
        }
        JSONArray criteria = new JSONArray();
        JSONObject newGroup = new JSONObject();
        newGroup.put("isArr", true);
        newGroup.put("crit", criteria);
        newGroup.put("logic", 111);
        boolean isFirstMember = true;
        while (rowLength > currentRowIdx){
            JSONObject currentObj = criteriaRowList.getJSONObject(currentRowIdx);
            Integer currentObjLevel = currentObj.getInt("PROCESSING_LEVEL");
            // A row shallower than this group starts a nested group one level lower. The caller
            // then resumes from the index that the nested group reports.
            if (currentObjLevel < processingLevel) {
                JSONObject subGroup = convertToCriteriaObject(criteriaRowList, rowLength, processingLevel - 1, currentRowIdx);
                if (subGroup.has("currentRowIdx")){
                    currentRowIdx = subGroup.getInt("currentRowIdx");
                    subGroup.remove("currentRowIdx");
                }
                criteria.put(subGroup);
            } else if (currentObjLevel > processingLevel || isFirstMember) {
                if (isFirstMember) {
                    newGroup.put("logic", currentObj.get("logic"));
                }
                isFirstMember = false;
                currentObj.put("isArr", false);
                criteria.put(currentObj);
                currentRowIdx++;
            } else {
                // A second row at the group's own level ends the group and is left for the caller.
                // For example, with levels [1,2,2] and a start at 2, row 0 opens a level-1
                // subgroup that takes all three rows and reports index 3.
                break;
            }
        }
        newGroup.put("currentRowIdx", currentRowIdx);
        return newGroup;
    }

    protected void removeInvalidCriteria(JSONArray criteriaArray, Map<Long, JSONObject> fieldInfoMap) {
        int length = criteriaArray.length();
        // Iterates backwards so that removing index i does not shift the entries still to be
        // visited.
        for (int i = length - 1; i >= 0; i--) {
            JSONObject currObj = criteriaArray.getJSONObject(i);
            if(currObj.getBoolean("isArr")){
                JSONArray array = currObj.getJSONArray("crit");
                removeInvalidCriteria(array, fieldInfoMap);
                // Groups are pruned recursively first, and a group left empty is dropped, so
                // emptiness cascades up through parent groups.
                if(array.isEmpty()){
                    criteriaArray.remove(i);
                }
            } else {
                if(!isKeyPresent(currObj, fieldInfoMap)){
                    criteriaArray.remove(i);
                }
            }
        }
    }

    protected boolean isKeyPresent(JSONObject currObj, Map<Long, JSONObject> fieldInfoMap) {
        // The map's keys are Long, so the row's key is read as a long and boxed for the lookup.
        return fieldInfoMap.containsKey(currObj.getLong("key"));
    }

    /**
     * Renames the stored row keys to the names used when building the applied criteria. The
     * "componentObject" entry must already be present, or getJSONObject throws.
     */
    protected JSONObject getSubCriteria(JSONObject currObj) throws Exception {
        JSONObject subCriteria = new JSONObject();
        subCriteria.put("fieldId", currObj.getLong("key"));
        subCriteria.put("processingLevel", currObj.getLong("PROCESSING_LEVEL"));
        subCriteria.put("logicOperator", currObj.getLong("logic"));
        subCriteria.put("value", currObj.getJSONObject("componentObject"));
        subCriteria.put("fieldTypeId",String.valueOf(currObj.get("type")));
        return subCriteria;
    }

    /**
     * Produces one enriched entry per flattened row, in the same order as the input.
     */
    protected JSONArray setCriteriaRowDetails(JSONArray criteriaRowsArray, JSONObject fieldDetails) throws Exception {
        JSONArray criteriaRowList = new JSONArray();
        JSONObject operators = fieldDetails.getJSONObject("custom").getJSONObject("operators");
        JSONObject fieldsMap = fieldDetails.getJSONObject("availableFields").getJSONObject("fieldsMap");
        for(int i = 0; i < criteriaRowsArray.length(); i++){
            JSONObject currObj = criteriaRowsArray.getJSONObject(i);
            JSONObject subCriteria = getSubCriteria(currObj);
            JSONObject currField = fieldsMap.getJSONObject(String.valueOf(currObj.getLong("key")));
            // When optString returns null, put leaves the key absent, so fields without these
            // attributes get no entry.
            subCriteria.put("tableName", currField.optString("tableName", null));
            subCriteria.put("columnName", currField.optString("columnName", null));
            subCriteria.put("fieldName", currField.optString("fieldName", null));
            subCriteria.put("dataProcessorClassName", currField.optString("dataProcessorClassName", null));
            subCriteria.put("dataProcessorMethodName", currField.optString("dataProcessorMethodName", null));

            // The operator set is chosen by the field's type from fieldsMap, not by the row's
            // stored "type". If no option's value matches "condi", valueType and operator are left
            // unset.
            JSONArray currOperators = operators.getJSONObject(String.valueOf(currField.get("type"))).getJSONArray("options");
            for(int j = 0; j < currOperators.length(); j++){
                JSONObject currOp = currOperators.getJSONObject(j);
                if(currOp.getLong("value") == currObj.getLong("condi")){
                    subCriteria.put("valueType", CriteriaValueType.getCriteriaValueType(currOp.getInt("valueTypeId")));
                    subCriteria.put("operator", Operator.getOperator(currOp.getInt("operatorId")));
                    break;
                }
            }
            criteriaRowList.put(subCriteria);
        }

        return criteriaRowList;
    }

    /**
     * Each ADSCriteriaRows row in the loaded DataObject becomes one JSON row. The component
     * service then sets component objects across the whole list in a final pass.
     */
    protected JSONArray getCriteriaRows(DataObject dataObject, JSONObject properties) throws Exception {
        JSONArray criteriaRowList = new JSONArray();
        Iterator<Row> critRows = dataObject.getRows("ADSCriteriaRows");
        while (critRows.hasNext()) {
            Row critRow = critRows.next();
            JSONObject criteriaRowObj = getCriteriaRowObj(dataObject, critRow);
            criteriaRowObj.put("key", critRow.get("FIELD_ID"));
            // Overwrites the base "condi" from getCriteriaRowObj with the id returned by
            // getFieldOperatorId.
            criteriaRowObj.put("condi", getFieldOperatorId(dataObject, critRow));
            criteriaRowObj.put("logic", critRow.get("LOGIC_OPERATOR_ID"));
            criteriaRowObj.put("PROCESSING_LEVEL", critRow.get("PROCESSING_LEVEL"));
            criteriaRowObj.put("type", getFieldOperatorTypeId(dataObject, critRow));

            Row fieldOperatorRow = dataObject.getRow("ADSCriteriaFieldOperators", critRow);
            Operator operator = Operator.getOperator((Integer) fieldOperatorRow.get("OPERATOR_ID"));
            if(criteriaComponentService instanceof CriteriaComponentServiceImpl){
                JSONObject obj = criteriaComponentService.getSavedComponentDetails(dataObject, critRow, properties);
                // For a between operator, the stored value is expected as two comma-separated
                // parts and is split into "value1" and "value2".
                if(Operator.DEFAULT_BETWEEN.equals(Operator.getOperator((Integer) criteriaRowObj.get("condi")))){
                    String[] valueList= String.valueOf(obj.getString("value")).split(",");
                    criteriaRowObj.put("value1",valueList[0]);
                    criteriaRowObj.put("value2",valueList[1]);
                } else {
                    criteriaRowObj.put("value", obj.get("value"));
                }

            } else {
                criteriaRowObj.put("componentDetails", criteriaComponentService.getSavedComponentDetails(dataObject, critRow, properties));
            }

            Row fieldRow = dataObject.getRow("ADSCriteriaFields", critRow);
            JSONObject fieldObj = new JSONObject();
            criteriaFieldService.setFieldValues(dataObject, fieldRow, fieldObj, (Integer) fieldRow.get("FIELD_TYPE_ID"), false);
            criteriaRowObj.put("title", fieldObj.getString("title"));
            // A field without an icon gets -1.
            criteriaRowObj.put("iconId", fieldObj.optLong("iconId",-1));
            criteriaRowObj.put("conditionTitle", operator.getDisplayName());
            criteriaRowList.put(criteriaRowObj);
        }
        criteriaComponentService.setComponentObjects(criteriaRowList);
        return criteriaRowList;
    }

    /**
     * Base row object that getCriteriaRows then overwrites and extends; being protected, it lets
     * subclasses add their own keys.
     */
    protected JSONObject getCriteriaRowObj(DataObject dataObject, Row critRow) throws Exception{
        JSONObject criteriaRowObj = new JSONObject();
        criteriaRowObj.put("key", critRow.get("FIELD_ID"));
        criteriaRowObj.put("condi", critRow.get("FIELD_OPERATOR_ID"));
        criteriaRowObj.put("logic", critRow.get("LOGIC_OPERATOR_ID"));
        criteriaRowObj.put("PROCESSING_LEVEL", critRow.get("PROCESSING_LEVEL"));
        return criteriaRowObj;
    }
}
