/*
 * Holds the outcome of an action for one object (status, message, execution id, object id, error
 * code, error list and a typed result) and converts it to and from JSON. The convenience
 * constructors all chain into the seven-argument one, filling absent values with null and the
 * error code with -1. The no-argument constructor, which Jackson uses when fromJson builds an
 * instance, leaves every field empty except an ERROR status. toJson builds an org.json object
 * field by field and nests the result through Jackson, while fromJson reads the whole object back
 * with Jackson through the setters.
 */
package com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.action.result.response;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvodex.wsmfw.apf.mgmtfw.constants.MgmtFwResponseConstants;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * This class is used for creating a response for a single object.
 *
 */
public class MgmtFwObjectResponse<T> implements Serializable {
    private static final long serialVersionUID = 1L;
    private MgmtFwResponseConstants.ResponseStatus status;
    private String message;
    private Long actionExecId;
    private Object objectId;
    private int errorCode;
    private List<String> errors;
    private T result;

    public MgmtFwObjectResponse() {
        // A bare instance starts as ERROR, so an object that is never filled in reads as failed;
        // errorCode stays 0 here rather than the -1 the other constructors use.
        this.status = MgmtFwResponseConstants.ResponseStatus.ERROR;
    }
    public MgmtFwObjectResponse(Long actionExecId){
        // Only the execution id is known here, so the response defaults to ERROR.
        this(actionExecId, MgmtFwResponseConstants.ResponseStatus.ERROR);
    }

    public MgmtFwObjectResponse(Long actionExecId, MgmtFwResponseConstants.ResponseStatus status){
        this(null, actionExecId, null, status, -1, null, null);
    }
    public MgmtFwObjectResponse(Long objectId, String message, MgmtFwResponseConstants.ResponseStatus status){
        this(objectId, null, message, status, -1, null, null);
    }

    public MgmtFwObjectResponse(Long objectId, Long actionExecId, String message, MgmtFwResponseConstants.ResponseStatus status){
        this(objectId, actionExecId, message, status, -1, null, null);
    }

    public MgmtFwObjectResponse(Long objectId, Long actionExecId, String message, MgmtFwResponseConstants.ResponseStatus status, T result){
        this(objectId, actionExecId, message, status, -1, null, result);
    }

    /**
     * Every other constructor ends here; values are stored as given, so the errors list and the
     * result are kept by reference and may be null.
     */
    public MgmtFwObjectResponse(Long objectId, Long actionExecId, String message, MgmtFwResponseConstants.ResponseStatus status, int errorCode, List<String> errors, T result) {
        this.objectId = objectId;
        this.actionExecId = actionExecId;
        this.message = message;
        this.status = status;
        this.errorCode = errorCode;
        this.errors = errors;
        this.result = result;
    }
    public MgmtFwResponseConstants.ResponseStatus getStatus() {
        return status;
    }

    public void setStatus(MgmtFwResponseConstants.ResponseStatus status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Long getActionExecId() {
        return actionExecId;
    }

    public void setActionExecId(Long actionExecId) {
        this.actionExecId = actionExecId;
    }

    public Object getObjectId() {
        return objectId;
    }

    public void setObjectId(Long objectId) {
        this.objectId = objectId;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public List<String> getErrors() {
        return errors;
    }

    public void setErrors(List<String> errors) {
        this.errors = errors;
    }

    public T getResult() {
        return result;
    }

    public void setResult(T result) {
        this.result = result;
    }
    /**
     * Needs a non-null status, because status.toString() is called directly; a null message,
     * actionExecId or objectId is left out, since JSONObject.put with a null value removes the
     * key.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("status", status.toString());
        jsonObject.put("message", message);
        jsonObject.put("actionExecId",actionExecId);
        jsonObject.put("objectId",objectId);
        jsonObject.put("errorCode", errorCode);
        jsonObject.put("errors", new JSONArray(errors));

        // Assuming T is a POJO or we attempt to convert `result` to JSON
        if (result != null) {
            try {
                // Jackson writes the result as JSON text and JSONTokener.nextValue parses it into
                // a JSONObject, JSONArray or plain value, so the result nests as structure rather
                // than as a quoted string; a list result, for example, becomes a JSON array.
                ObjectMapper objectMapper = new ObjectMapper();
                String resultJson = objectMapper.writeValueAsString(result);
                Object resultJsonValue = new JSONTokener(resultJson).nextValue();
                jsonObject.put("result", resultJsonValue);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return jsonObject;
    }

    /**
     * Builds the type MgmtFwObjectResponse<resultClass> so that Jackson fills result as an
     * instance of resultClass instead of a generic map; the no-argument constructor and the
     * setters do the population, and malformed input surfaces as IOException.
     */
    public static <T> MgmtFwObjectResponse<T> fromJson(String json, Class<T> resultClass) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        // Get the type information for the generic type T
        MgmtFwObjectResponse<T> response = mapper.readValue(json,
                mapper.getTypeFactory().constructParametricType(MgmtFwObjectResponse.class, resultClass));
        return response;
    }
}
