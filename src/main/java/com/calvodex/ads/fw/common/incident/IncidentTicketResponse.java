package com.calvodex.ads.fw.common.incident;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Outcome of one call to a ticketing tool: the HTTP status code, whether the call counts as a
 * success, the content type, headers and body of the reply, the ticket id read from it, an error
 * message, and the JSON result handed back to the caller.
 */
public class IncidentTicketResponse {

    /**
     * Until set, a response reads as a failure with status code -1, which no HTTP reply carries.
     */
    private boolean status = false;
    private int statusCode = -1;
    private String contentType;
    /**
     * Never null: empty by default, and setResponseHeaders turns null into an empty array.
     */
    private Header[] responseHeaders = new Header[0];
    private String response;
    private String ticketID;
    private String error;
    private JSONObject responseJSON = new JSONObject();

    /**
     * Set apart from statusCode; nothing here derives one from the other.
     */
    public boolean getStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public Header[] getResponseHeaders() {
        return responseHeaders;
    }

    public void setResponseHeaders(Header[] responseHeaders) {
        this.responseHeaders = responseHeaders == null ? new Header[0] : responseHeaders;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public String getTicketID() {
        return ticketID;
    }

    public void setTicketID(String ticketID) {
        this.ticketID = ticketID;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public JSONObject getResponseJSON() {
        return responseJSON;
    }

    /**
     * Unlike the headers, this may be set to null.
     */
    public void setResponseJSON(JSONObject responseJSON) {
        this.responseJSON = responseJSON;
    }
}
