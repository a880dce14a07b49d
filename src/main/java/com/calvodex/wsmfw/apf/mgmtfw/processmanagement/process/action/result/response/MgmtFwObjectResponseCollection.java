/*
 * Groups the per-object responses of one action execution and reports an overall outcome for them.
 * When no status or message is set, getStatus derives one from the member statuses and getMessage
 * picks a default text from the stored status. toJson writes these derived values beside each
 * member's own toJson output. fromJson parses in two passes so that each member's result ends up
 * typed as resultClass. Most accessors stream over responses, so responses must be set before they
 * are called.
 */
package com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.action.result.response;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvodex.wsmfw.apf.mgmtfw.constants.MgmtFwResponseConstants;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class is a wrapper over List<MgmtFwObjectResponse<T>>
 *
 * @param <T> type of the result of each object response
 *
 * This class wraps the responses and also contains the information of how many of the object were successfully processed.
 * This class is used for sending collection based responses.
 *
 * */

public class MgmtFwObjectResponseCollection<T> implements Serializable {

    private static final long serialVersionUID = 1L;
    private Long actionExecId;
    private String message;
    private MgmtFwResponseConstants.ResponseStatus status;
    private Collection<MgmtFwObjectResponse<T>> responses;
    private boolean isAAAUsers;

    public MgmtFwObjectResponseCollection() {
    }

    public MgmtFwObjectResponseCollection(Long actionExecId, Collection<MgmtFwObjectResponse<T>> responses){
        // Status and message stay null so that both are derived when read, and the flag defaults
        // to false.
        this(actionExecId, null, null, responses);
    }
    public MgmtFwObjectResponseCollection(Long actionExecId, Collection<MgmtFwObjectResponse<T>> responses, boolean isAAAUsers){
        this(actionExecId, null, null, responses,isAAAUsers);
    }

    public MgmtFwObjectResponseCollection(Long actionExecId, MgmtFwResponseConstants.ResponseStatus status, Collection<MgmtFwObjectResponse<T>> responses){
        this(actionExecId, null, status, responses);
    }

    public MgmtFwObjectResponseCollection(Long actionExecId, String message, MgmtFwResponseConstants.ResponseStatus status, Collection<MgmtFwObjectResponse<T>> responses){
        this(actionExecId,message,status,responses,false);
    }
    public MgmtFwObjectResponseCollection(Long actionExecId, String message, MgmtFwResponseConstants.ResponseStatus status, Collection<MgmtFwObjectResponse<T>> responses, boolean isAAAUsers){
        this.actionExecId = actionExecId;
        this.message = message;
        this.status = status;
        this.responses = responses;
        this.isAAAUsers = isAAAUsers;
    }

    public Long getActionExecId() {
        return actionExecId;
    }

    public void setActionExecId(Long actionExecId) {
        this.actionExecId = actionExecId;
    }

    /**
     * If message is provided returns message
     * else creates a default message.
     *
     * */
    public String getMessage() {
        // An explicit message wins; otherwise the text depends only on the stored status, not on
        // the one getStatus would derive, so a collection built without a status reports an empty
        // message.
        if(message != null){
            return this.message;
        }
        if(status == null){
            return "";
        }
        switch (status) {
            case SUCCESS:
                return "Action completed successfully.";
            case ERROR:
                return "Action failed.";
            // Any other status, such as PARTIAL_SUCCESS, falls here.
            default:
                return "Action completed partially.";
        }
    }


    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * If status is not provided, this method will compute it on the basis of the statuses of the responses.
     *
     * */
    public MgmtFwResponseConstants.ResponseStatus getStatus() {
        // The status is derived on each call and not stored. With member statuses SUCCESS, ERROR,
        // SUCCESS, neither allMatch holds, which gives PARTIAL_SUCCESS; a member whose status is
        // null or PARTIAL_SUCCESS counts as not successful.
        if (Objects.isNull(status)) {
            Predicate<MgmtFwResponseConstants.ResponseStatus> isSuccess = (status) -> status == MgmtFwResponseConstants.ResponseStatus.SUCCESS;
            // For an empty collection both allMatch calls return true, and because allSuccess is
            // tested first the result is SUCCESS.
            boolean allSuccess = responses.stream().allMatch((response) -> isSuccess.test(response.getStatus()));
            boolean allError = responses.stream().allMatch((response) -> !isSuccess.test(response.getStatus()));
            return allSuccess ? MgmtFwResponseConstants.ResponseStatus.SUCCESS : (allError ? MgmtFwResponseConstants.ResponseStatus.ERROR : MgmtFwResponseConstants.ResponseStatus.PARTIAL_SUCCESS);
        }
        return status;
    }

    public void setStatus(MgmtFwResponseConstants.ResponseStatus status) {
        this.status = status;
    }

    public Collection<MgmtFwObjectResponse<T>> getResponses() {
        return responses;
    }

    public void setResponses(Collection<MgmtFwObjectResponse<T>> responses) {
        this.responses = responses;
    }

    public boolean isAAAUsers() {
        return isAAAUsers;
    }

    public void setAAAUsers(boolean isAAAUsers) {
        this.isAAAUsers = isAAAUsers;
    }

    /**
     * Results are collected into a set; MgmtFwObjectResponse does not override equals, so the set
     * holds distinct instances and the same instance listed twice counts once.
     */
    public Collection<MgmtFwObjectResponse<T>> getSucceededObjects(){
        return responses.stream()
                .filter((response) -> response.getStatus() == MgmtFwResponseConstants.ResponseStatus.SUCCESS)
                .collect(Collectors.toSet());
    }


    /**
     * Only ERROR members qualify, so members with PARTIAL_SUCCESS or a null status appear in
     * neither this set nor getSucceededObjects.
     */
    public Collection<MgmtFwObjectResponse<T>> getFailedObjects(){
        return responses.stream()
                .filter((response) -> response.getStatus() == MgmtFwResponseConstants.ResponseStatus.ERROR)
                .collect(Collectors.toSet());
    }

    /**
     * Counts every member, including repeats, so it can exceed the sum of the succeeded and failed
     * counts.
     */
    public Long getObjectsCount(){
        return responses.stream().count();
    }

    /**
     * Counts the set from getSucceededObjects, so a repeated instance is counted once.
     */
    public Long getSucceededObjectCount(){
        return getSucceededObjects().stream().count();
    }
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("actionExecId", actionExecId);
        jsonObject.put("message", getMessage());
        // getMessage and getStatus are used instead of the fields so that derived values appear in
        // the output.
        jsonObject.put("status", getStatus());
        JSONArray responsesArray = new JSONArray();
        // Each member is converted with its own toJson, so every member needs a non-null status
        // here as well.
        for (MgmtFwObjectResponse<T> response : responses) {
            responsesArray.put(response.toJson());
        }
        jsonObject.put("responses", responsesArray);
        return jsonObject;
    }

    // Method to convert JSON to MgmtFwObjectResponseCollection<T>
    public static <T> MgmtFwObjectResponseCollection<T> fromJson(String json, Class<T> resultClass) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        // The collection is first read with resultClass as its type argument; each
        // response is then converted again with the proper result type below.
        JavaType responseCollectionType = mapper.getTypeFactory().constructParametricType(
                MgmtFwObjectResponseCollection.class,
                resultClass
        );
        // Jackson builds the collection through the no-argument constructor and setResponses
        // before the members are converted again below.
        MgmtFwObjectResponseCollection<T> responseCollection = mapper.readValue(json,responseCollectionType);
        List<MgmtFwObjectResponse<T>> responses = new ArrayList<>();
        for (MgmtFwObjectResponse<?> responseObject : responseCollection.getResponses()) {
            // Serialize responseObject back to JSON string
            String responseObjectJson = mapper.writeValueAsString(responseObject);
            // Deserialize responseObjectJson to MgmtFwObjectResponse<T>
            MgmtFwObjectResponse<T> response = MgmtFwObjectResponse.fromJson(responseObjectJson,resultClass);
            // Members are gathered in a list, so the replacement collection keeps the parsed
            // order.
            responses.add(response);
        }
        // Set the deserialized responses in the responseCollection
        responseCollection.setResponses(responses);
        return responseCollection;
    }
}
