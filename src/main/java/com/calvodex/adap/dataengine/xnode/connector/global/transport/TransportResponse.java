package com.calvodex.adap.dataengine.xnode.connector.global.transport;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reply to one request. It goes out as {"request_id": .., "action": .., "response": {..}}; a failed
 * request has "error_code" (non-zero) and "error_msg" in its response object.
 */
public class TransportResponse {

    private final long requestId;
    private final String actionType;
    private JSONObject response;

    public TransportResponse(long requestId, String actionType) {
        this.requestId = requestId;
        this.actionType = actionType;
    }

    public static TransportResponse buildResponse(TransportRequest request, JSONObject response) {
        // The reply takes the id and action from the request so the sender can pair them; a
        // request without an id is answered with request_id -1.
        TransportResponse transportResponse = new TransportResponse(request.requestId(), request.actionType());
        transportResponse.response = response;
        return transportResponse;
    }

    public static TransportResponse buildErrorResponse(TransportRequest request, int errorCode, String errorMsg) throws JSONException {
        JSONObject jError = new JSONObject();
        // Callers must pass a non-zero code: a response with error_code 0 reads as success, which
        // is how finishDefrost reports a defrost that worked.
        jError.put("error_code", errorCode);
        jError.put("error_msg", errorMsg);
        return buildResponse(request, jError);
    }

    public long requestId() {
        return requestId;
    }

    public String actionType() {
        return actionType;
    }

    /**
     * The "response" object of the reply; subclasses build it from their own results.
     */
    public JSONObject castToJSON() throws JSONException {
        // Never null, so toJSON always writes a "response" object: {} for a reply built with the
        // plain constructor.
        return response == null ? new JSONObject() : response;
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject jMsg = new JSONObject();
        jMsg.put("request_id", requestId);
        jMsg.put("action", actionType);
        jMsg.put("response", castToJSON());
        return jMsg;
    }

    @Override
    public String toString() {
        try {
            return toJSON().toString();
        } catch (JSONException e) {
            // Turns the checked JSONException into an unchecked one so toString can be used in
            // string joins and logging.
            throw new IllegalStateException("EXCEPTION while building response for request_id [" + requestId + "]", e);
        }
    }
}
