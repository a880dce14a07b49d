/*
 * Supplies a component data model that is always reported available and is always a new, empty
 * JSON object, whatever the request or parameters.
 */
package com.calvodex.ads.fw.layout;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class DefaultComponentDataProvider implements ComponentDataProvider {

    @Override
    public boolean isDataAvailable() {
        return true;
    }

    @Override
    public JSONObject getDataModel(HttpServletRequest request, JSONObject params) {
        return new JSONObject();
    }
}
