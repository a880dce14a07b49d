/*
 * Declares one sub-operation: its parameters, delegated values, availability and value rules,
 * account, type, title and input properties, plus validate, two execute methods and updateResult,
 * all working on a shared operationResult JSON object. SubOperationImpl implements everything
 * except isNull and the two execute methods.
 */
package com.calvodex.o365.server.management.task.operation.suboperation;

import com.calvodex.o365.server.common.JSONTransformer;
import com.calvodex.o365.server.management.TaskStatus;
import com.calvodex.o365.server.rules.Rule;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONObject;

public interface SubOperationInterface {
    /**
     * Same name as the OperationInterface logger, so both resolve to one java.util.logging logger.
     */
    static final Logger LOGGER = Logger.getLogger("O365Logger");

    List<Parameter> getParameterList();

    HashMap<String, HashSet<String>> getDelegatedParamsVsValues();

    Rule getAvailabilityRule();

    Rule getValueRule();

    Long getAccountId();

    Integer getSubOperationType();

    Long getSubOperationId();

    boolean isBreakOnFailure();

    void setParameterList(List<Parameter> parameterList);

    void setDelegatedParamsVsValues(HashMap<String, HashSet<String>> delegatedParamsVsValues);

    void setAvailabilityRule(Rule availabilityRule);

    void setValueRule(Rule valueRule);

    void setAccountId(Long accountId);

    void setSubOperationType(Integer action);

    /**
     * In SubOperationImpl this edits inputs in place and reports through operationResult keys or
     * by throwing.
     */
    void validate(JSONObject inputs, JSONObject operationResult) throws Exception;

    JSONObject executeOperation(JSONObject inputData, JSONObject operationResult) throws Exception;

    /**
     * In SubOperationImpl this stores a STATUS object and STATUS_LEVEL in result, reading the
     * ATTRIBUTES list validate left there.
     */
    void updateResult(JSONObject result, Object msg, TaskStatus statusLevel, int statusType) throws Exception;

    String getSubOperationTitle();

    void setSubOperationTitle(String subOperationTitle);

    void setBreakOnFailure(boolean breakOnFailure);

    JSONTransformer getJsonTransformer();

    void setJsonTransformer(JSONTransformer jsonTransformer);

    /**
     * validate calls this to decide whether a parameter's value counts toward the summary
     * attributes list.
     */
    public boolean isNull(Object value);
    
    public JSONObject executeOperationWithOutValidation(JSONObject inputData, JSONObject operationResult) throws Exception;

    public JSONObject getInputProperties();

    void setInputProperties(JSONObject inputProperties);

}
