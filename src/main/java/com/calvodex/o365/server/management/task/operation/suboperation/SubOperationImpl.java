/*
 * Holds a sub-operation's parameters, delegated values and two rules, checks its input in
 * validate, and records a STATUS object in updateResult. validate edits inputData in place, adding
 * defaults and removing ignored, n_a and non-delegated keys, then runs validateDelegatedInput, the
 * availability rule and each value-rule condition in that order. It reports outcomes either as
 * keys in operationResult or by throwing. updateResult later reads the ATTRIBUTES list that
 * validate left in the same result object.
 */
package com.calvodex.o365.server.management.task.operation.suboperation;

import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.o365.server.common.JSONTransformer;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.management.TaskStatus;
import com.calvodex.o365.server.management.TaskUtils;
import com.calvodex.o365.server.rules.Condition;
import com.calvodex.o365.server.rules.Rule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Subclasses supply isNull and the execute methods; validate relies on isNull to decide whether a
 * value counts as present.
 */
public abstract class SubOperationImpl implements SubOperationInterface {

    private List<Parameter> parameterList;
    /**
     * Keys are lowercase parameter names and values lowercase allowed values; a present parameter
     * missing from the map is stripped from the input, while an empty set accepts any value.
     */
    private HashMap<String, HashSet<String>> delegatedParamsVsValues;
    /**
     * validate dereferences this without a null check; a failing rule of type 6 marks the
     * sub-operation skipped instead of raising an error.
     */
    private Rule availabilityRule;
    /**
     * Its conditions are checked field by field, only after the availability rule has passed.
     */
    private Rule valueRule;
    private Long accountId;
    private Integer subOperationType;
    private String subOperationTitle;
    private boolean breakOnFailure;
    private JSONTransformer jsonTransformer = null;
    private Long subOperationId;
    private JSONObject inputProperties = null;

    public enum Type {
        CREATE(1),
        CREATE_WITH_OUTPUT_ATTRIB(2),
        CREATE_WITHOUT_PASSWORD(3),
        DELETE(101),
        HARD_DELETE(102),
        MODIFY(201),
        ADD(202),
        REMOVE(203),
        ENABLE(204),
        DISABLE(205),
        CLEAR(206),
        USING_CSV_ONLY(207),
        REPLACE(208),
        MODIFY_WITH_OUTPUT_ATTRIB(209),
        RESTORE(301);

        int type;
        /**
         * Filled by the static block, which runs after every constant exists; get returns null for
         * a code with no constant, such as 4.
         */
        private static final Map<Integer, Type> LOOKUP = new HashMap<>();

        static {
            for (Type enumType : values()) {
                LOOKUP.put(enumType.getType(), enumType);
            }
        }

        private Type(int typeCode) {
            this.type = typeCode;
        }

        public static Type get(int type) {
            return LOOKUP.get(type);
        }

        /**
         * Only code 3 matches, and isCreateType leaves 3 out, so isCreateType(3) is false.
         */
        public static boolean isCreateTypeWithoutPassword(int type) {
            return type == CREATE_WITHOUT_PASSWORD.type;
        }

        public int getType() {
            return this.type;
        }

        /**
         * True for codes 2 and 209 only.
         */
        public static boolean isOutputAttribSupportedType(int type) {
            return ((type == Type.CREATE_WITH_OUTPUT_ATTRIB.type) || (type == Type.MODIFY_WITH_OUTPUT_ATTRIB.type));
        }

        public static boolean isCreateType(int type) {
            return type == CREATE.type || type == CREATE_WITH_OUTPUT_ATTRIB.type;
        }
    }

    /**
     * validate throws IGNORE when the availability rule fails and CONSIDER when a value condition
     * fails; the message is built from a JSON array of message keys and [field, key] pairs. Being
     * a non-static inner class, it needs an enclosing SubOperationImpl instance to be created.
     */
    public class TaskRuleValidationException extends Exception {

        public static final int IGNORE = 0;
        public static final int CONSIDER = 1;

        int type;

        public TaskRuleValidationException(String msg, int type) {
            super(msg);
            this.type = type;
        }

        public boolean consider() {
            return this.type == CONSIDER;
        }
    }


    /**
     * Only the id is set here; parameterList, delegatedParamsVsValues and both rules stay null
     * until their setters run, and validate needs all four.
     */
    public SubOperationImpl(Long subOperationId) {
        this.subOperationId = subOperationId;
    }


    public Rule getValueRule() {
        return this.valueRule;
    }

    public void setAvailabilityRule(Rule availabilityRule) {
        this.availabilityRule = availabilityRule;
    }

    public void setValueRule(Rule valueRule) {
        this.valueRule = valueRule;
    }


    public List<Parameter> getParameterList() {
        return parameterList;
    }

    public HashMap<String, HashSet<String>> getDelegatedParamsVsValues() {
        return delegatedParamsVsValues;
    }

    public Rule getAvailabilityRule() {
        return availabilityRule;
    }

    public void setParameterList(List<Parameter> parameterList) {
        this.parameterList = parameterList;
    }

    public void setDelegatedParamsVsValues(HashMap<String, HashSet<String>> delegatedParamsVsValues) {
        this.delegatedParamsVsValues = delegatedParamsVsValues;
    }

    /**
     * Ends in one of three ways: returns normally, possibly with OPERATION_SKIPPED or
     * DELEGATION_ERROR_MSG set; throws TaskRuleValidationException; or throws
     * IllegalArgumentException for disallowed delegated values.
     */
    public void validate(JSONObject inputData, JSONObject operationResult) throws Exception {

        List<Parameter> parametersList = this.getParameterList();
        List<String> attribsModified = new ArrayList<>();

        /**
         * Perform validation as per the parameters
         */
        for (Parameter parameter : parametersList) {
            // Ignored parameters skip defaults and the summary and lose their input unless
            // macroReplacementOnly; an ignored IDENTITY_COLLECTION parameter is processed as if
            // not ignored.
            if (parameter.isIgnored() && ColumnDataType.IDENTITY_COLLECTION != parameter.getDataType()) {
                if (!parameter.isMacroReplacementOnly()) {
                    inputData.remove(parameter.getName());
                }
                continue;
            }
            // A default is used only when the key is absent, so the n_a check never runs on a
            // defaulted key; optString gives an empty string for a missing key, which never
            // matches n_a.
            if (StringUtils.isNotBlank(parameter.getDefaultValueAsString()) && !inputData.has(parameter.getName())) {
            	inputData.put(parameter.getName(), parameter.getDefaultValue());
            } else if (inputData.optString(parameter.getName()).equalsIgnoreCase("n_a")) {
                // The n_a marker both removes the value and flags the Parameter object itself, so
                // later validate calls on the same object treat it as ignored.
                parameter.setIgnored(true);
                inputData.remove(parameter.getName());
            }
            // Example: a non-identity summary parameter whose value was just removed as n_a is
            // listed only if it is nullable.
            if (!parameter.isIdentity() &&
                parameter.isIncludeInSummaryView() &&
                (!this.isNull(inputData.opt(parameter.getName())) || parameter.isNullable()) &&
                parameter.getDataType() != ColumnDataType.MULTI_SELECT_UI
            ) {
                attribsModified.add(parameter.getNameWithCase());
            }
        }
        // stored as a plain List, read back as one in updateResult
        operationResult.put("ATTRIBUTES", (Object) attribsModified);

        /**
         * Validate for delegation error
         */
       	JSONObject delegationResultObj = validateDelegatedInput(inputData, this.getDelegatedParamsVsValues(), parametersList);
        // Collects errors: the non-delegated message key first when present, then one [field,
        // message key] pair per failing condition.
        JSONArray paramVsError = new JSONArray();
        if (delegationResultObj.has("NON_DELEGATED_PARAMS")) {
            paramVsError.put("o365.mgmt.error_msg.error.non_delegated_attrib_excluded");
        }

        // True when any parameter was removed as non-delegated or carried a value outside its
        // allowed set.
        operationResult.put("IS_DELEGATION_ERROR", delegationResultObj.has("PARAMS_WITH_ERROR"));

        List<String> errors = new ArrayList<String>();
        // The rule may append message keys to errors while it evaluates.
        boolean result = this.getAvailabilityRule().validate(inputData, errors);
        if (!result) {
            // Rule type 6 ends validation early without an error, before value conditions run;
            // removals already made stay in inputData.
            if (this.getAvailabilityRule().getRuleType() == 6) {
            	operationResult.put("OPERATION_SKIPPED", true);
                return;
            }

            // Message choice: the rule's own message first, then a generic missing-attribute key
            // when the rule gave no errors, then the collected errors after any delegation
            // message.
            String errorMsg = this.getAvailabilityRule().getErrorMsg();

            if (errorMsg != null) {
                throw new TaskRuleValidationException(paramVsError.put(errorMsg).toString(), TaskRuleValidationException.IGNORE);
            }

            if (errors.isEmpty()) {
                throw new TaskRuleValidationException(paramVsError.put("o365.mgmt.error_msg.error.mandatory_attib_missing").toString(), TaskRuleValidationException.IGNORE);
            }

            throw new TaskRuleValidationException(JSONUtil.concatJSONArray(paramVsError, new JSONArray(errors)).toString(), TaskRuleValidationException.IGNORE);
        }

        // Each field is looked up as written, then lowercased; absent fields and JSON null values
        // are not checked.
        for (Condition condition : this.getValueRule().getConditions()) {
            String field = condition.getField();
            if (!inputData.has(field) && !inputData.has(field.toLowerCase())) {
                continue;
            }

            Object inputValue = inputData.has(field) ? inputData.get(field) : inputData.get(field.toLowerCase());
            if (JSONObject.NULL.equals(inputValue) || condition.validate(inputValue)) {
                continue;
            }

            JSONArray err = new JSONArray();
            err.put(condition.getField());
            err.put(condition.getErrorMsg() == null ? "o365.mgmt.error_msg.error.incorrect_value" : condition.getErrorMsg());
            paramVsError.put(err);
        }

        // The non-delegated message takes one slot when present, so only condition failures count:
        // with it present and one failing condition the length is 2 > 1 and the exception is
        // thrown.
        if (paramVsError.length() > (delegationResultObj.has("NON_DELEGATED_PARAMS") ? 1 : 0)) {
            throw new TaskRuleValidationException(paramVsError.toString(), TaskRuleValidationException.CONSIDER);
        }

        // Reached only when every condition passed; the message holds a [param, key] pair per
        // parameter with a disallowed value, plus the non-delegated key when that also occurred.
        if (delegationResultObj.has("PARAMS_WITH_NON_DELEGATED_VALUES")) {
            throw new IllegalArgumentException(delegationResultObj.getJSONArray("PARAM_VS_ERROR").toString());
        }

        // Removal of non-delegated parameters alone does not fail validation; only the message key
        // is recorded.
        if (delegationResultObj.has("NON_DELEGATED_PARAMS")) {
            operationResult.put("DELEGATION_ERROR_MSG", "o365.mgmt.error_msg.error.non_delegated_attrib_excluded");
        }
    }


    /**
     * Checks each parameter present in the input against the delegated map and removes the
     * non-delegated ones from inputDataObj; returns an empty object when nothing is wrong, so each
     * has() check in validate is false.
     */
    private JSONObject validateDelegatedInput(JSONObject inputDataObj, HashMap<String, HashSet<String>> delegatedParamsVsValues, List<Parameter> parametersList) throws Exception {
        List<String> paramsWithDelegationError = new ArrayList<>();
        List<String> paramsWithNonDelegatedValues = new ArrayList<>();
        List<String> nonDelegatedParamsList = new ArrayList<>();

        for (Parameter parameter : parametersList.toArray(new Parameter[parametersList.size()])){
            String key = parameter.getName();
            if (!inputDataObj.has(key)) {
                continue;
            }
            // Lookup is by lowercase name, so the map's keys must be lowercase to match.
            if (delegatedParamsVsValues.containsKey(key.toLowerCase())) {
                if (delegatedParamsVsValues.get(key.toLowerCase()).size() <= 0) {
                    continue;
                }
                if (parameter.getDataType().equals(ColumnDataType.MULTI_SELECT) ||
                    parameter.getDataType().equals(ColumnDataType.ROLE_OBJECT_ID) ||
                    parameter.getDataType().equals(ColumnDataType.MULTI_SELECT_UI)
                ) {
                    // Example: input "A, b" with allowed {a, b} passes after trim and lowercase;
                    // "a,c" fails at c, and the break records the parameter once.
                    String[] selectedValues = String.valueOf(inputDataObj.opt(key)).split(",");
                    for (String selectedVal : selectedValues) {
                        if (!delegatedParamsVsValues.get(key.toLowerCase()).contains(selectedVal.trim().toLowerCase())) {
                            paramsWithDelegationError.add(key);
                            paramsWithNonDelegatedValues.add(key);
                            break;
                        }
                    }
                } else {
                    // The value passes if its lowercase string form, or that form after
                    // TaskUtils.getProcessedValue for the data type, is in the set.
                    String value = String.valueOf(inputDataObj.opt(key)).toLowerCase();
                    boolean isErrorOccured = !delegatedParamsVsValues.get(key.toLowerCase()).contains(value) && !delegatedParamsVsValues.get(key.toLowerCase()).contains(TaskUtils.getProcessedValue(value, parameter.getDataType()));
                    if (isErrorOccured) {
                        paramsWithDelegationError.add(key);
                        paramsWithNonDelegatedValues.add(key);
                    }
                }
            } else {
                // A present parameter with no map entry is removed from the input and counted as a
                // delegation error.
                nonDelegatedParamsList.add(key);
                paramsWithDelegationError.add(key);
                inputDataObj.remove(key);
            }
        }

        JSONObject resultObj = new JSONObject();
        JSONArray paramVsError = new JSONArray();
        if (paramsWithDelegationError.size() > 0) {
            // The Object cast selects put(String, Object), keeping a java.util.List instead of the
            // JSONArray the Collection overload would build.
            resultObj.put("PARAMS_WITH_ERROR", (Object) paramsWithDelegationError);
            if (nonDelegatedParamsList.size() > 0) {
                resultObj.put("NON_DELEGATED_PARAMS", (Object) nonDelegatedParamsList);
                paramVsError.put("o365.mgmt.error_msg.error.non_delegated_attrib_excluded");
                setParameterList(parametersList);
            }
            if (paramsWithNonDelegatedValues.size() > 0) {
                resultObj.put("PARAMS_WITH_NON_DELEGATED_VALUES", (Object) paramsWithNonDelegatedValues);
                for (String key : paramsWithNonDelegatedValues) {
                    paramVsError.put(new JSONArray().put(key).put("o365.mgmt.error_msg.error.non_delegated_value_for_param"));
                }
            }
            // Written only when some error exists, in the same shape validate uses for its own
            // error array.
            resultObj.put("PARAM_VS_ERROR", paramVsError);
        }
        return resultObj;
    }

    @Override
    public Integer getSubOperationType() {
        return subOperationType;
    }

    @Override
    public void setSubOperationType(Integer subOperationType) {
        this.subOperationType = subOperationType;
    }

    @Override
    public Long getAccountId() {
        return accountId;
    }

    @Override
    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }

    public String getSubOperationTitle() {
        return this.subOperationTitle;
    }

    public void setSubOperationTitle(String subOperationTitle) {
        this.subOperationTitle = subOperationTitle;
    }

    public boolean isBreakOnFailure() {
        return breakOnFailure;
    }

    public void setBreakOnFailure(boolean breakOnFailure) {
        this.breakOnFailure = breakOnFailure;
    }

    public void updateResult(JSONObject result, Object msg, TaskStatus statusLevel,int statusType) {
        this.updateResult(result, msg, statusLevel, statusType, null);
    }

    /**
     * Writes STATUS and STATUS_LEVEL into result; ATTRIBUTES must be held there as a List, as
     * validate stores it, or the cast fails.
     */
    public void updateResult(
        JSONObject result,
        Object msg,
        TaskStatus statusLevel,
        int statusType,
        Object msgParams
    ) {
        JSONObject statusObject = new JSONObject();
        statusObject.put("SUB_OPERATION_TITLE", this.getSubOperationTitle());
        if (result.has("ATTRIBUTES")) {
            // An empty list becomes null, and org.json's put with a null value removes the key, so
            // STATUS carries ATTRIBUTES only when at least one attribute was listed.
            statusObject.put("ATTRIBUTES", ((List<String>) result.get("ATTRIBUTES")).size() > 0 ? result.get("ATTRIBUTES") : null);
        } else {
            // Without a prior validate an empty list is added so later reads find the key; STATUS
            // then has no ATTRIBUTES entry.
            result.put("ATTRIBUTES", (Object) new ArrayList<String>());
        }
        statusObject.put("STATUS_TYPE", statusType);
        statusObject.put("MESSAGE", msg);

		// MESSAGE_KEY takes ORIGINAL_MESSAGE from the result when present, so it can differ from
		// MESSAGE.
		if (result.has("ORIGINAL_MESSAGE")) {
            statusObject.put("MESSAGE_KEY", result.get("ORIGINAL_MESSAGE"));
        } else {
            statusObject.put("MESSAGE_KEY", msg);
        }
        // The four-argument overload passes null here, which leaves the key out of STATUS.
        statusObject.put("MESSAGE_RB_PARAMS", msgParams);

        result.put("STATUS", statusObject);
        result.put("STATUS_LEVEL", statusLevel);

    }

    public JSONTransformer getJsonTransformer() {
        return jsonTransformer;
    }

    public void setJsonTransformer(JSONTransformer jsonTransformer) {
        this.jsonTransformer = jsonTransformer;
    }

    public Long getSubOperationId() {
        return this.subOperationId;
    }

    public JSONObject getInputProperties() {
        return inputProperties;
    }

    public void setInputProperties(JSONObject inputProperties) {
        this.inputProperties = inputProperties;
    }


}
