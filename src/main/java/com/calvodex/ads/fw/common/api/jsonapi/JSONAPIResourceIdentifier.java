package com.calvodex.ads.fw.common.api.jsonapi;

import org.json.JSONObject;

/**
 * A JSON:API resource identifier object: the id and type of a related resource. toString gives
 * its JSON form, {"id": ..., "type": ...}.
 */
public class JSONAPIResourceIdentifier {

    private final String id;
    private final String type;

    public JSONAPIResourceIdentifier(String id, String type) {
        this.id = id;
        this.type = type;
    }

    @Override
    public String toString() {
        // A null id or type is left out of the output, because JSONObject.put with a null value
        // removes the key.
        return new JSONObject().put("id", id).put("type", type).toString();
    }
}
