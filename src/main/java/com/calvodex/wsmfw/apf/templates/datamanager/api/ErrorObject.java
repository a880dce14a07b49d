package com.calvodex.wsmfw.apf.templates.datamanager.api;

import org.json.JSONObject;

/**
 * One entry of the "errors" list of a JSON API response.
 */
class ErrorObject {
    private final String title;
    private final String detail;

    ErrorObject(String title, String detail) {
        this.title = title;
        this.detail = detail;
    }

    /**
     * Title and detail go in as given; org.json's put drops a key whose value is null.
     */
    JSONObject toJSON() {
        JSONObject json = new JSONObject();
        json.put("title", title);
        json.put("detail", detail);
        return json;
    }
}
