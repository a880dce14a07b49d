/*
 * Base class for the resource handlers the servlet creates by reflection. The servlet calls the
 * public constructor with exactly these four parameter types, then invokes one handle method
 * chosen by HTTP verb or by the mapping's method name. A null return makes the servlet reply 204,
 * and a payload with errors makes it reply 422.
 */
package com.calvodex.ads.fw.common.api.jsonapi;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public abstract class JSONAPIResourceHandler {

    private String resourceIdentifier;
    private JSONObject queryParams;
    private JSONAPIPayload jsonAPIRequestPayload;
    private HttpServletRequest httpServletRequest;

    public JSONAPIResourceHandler(String resourceIdentifier, JSONObject queryParams, JSONAPIPayload jsonAPIRequestPayload, HttpServletRequest httpServletRequest) {
        this.resourceIdentifier = resourceIdentifier;
        this.queryParams = queryParams;
        this.jsonAPIRequestPayload = jsonAPIRequestPayload;
        this.httpServletRequest = httpServletRequest;
    }

    public String getResourceIdentifier() {
        return resourceIdentifier;
    }

    public JSONObject getQueryParams() {
        return queryParams;
    }

    public JSONAPIPayload getJSONAPIRequestPayload() {
        return jsonAPIRequestPayload;
    }

    public HttpServletRequest getHttpServletRequest() {
        return httpServletRequest;
    }

    public abstract JSONAPIPayload handleGET();

    public abstract JSONAPIPayload handlePOST();

    public abstract JSONAPIPayload handlePATCH();

    public abstract JSONAPIPayload handleDELETE();
}
