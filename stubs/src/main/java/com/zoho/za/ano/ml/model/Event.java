// Stand-in for the maker's anomaly-detection service: one audited event handed to the behaviour
// models, a set of named fields (TIME, EVENT_ID and the event's own columns) in insertion order.
package com.zoho.za.ano.ml.model;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class Event extends LinkedHashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    public Event() {
    }

    public Event(Map<String, ?> fields) {
        super(fields);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public JSONObject toJSON() {
        return new JSONObject(this);
    }
}
