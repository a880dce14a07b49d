/*
 * Exposes a JSONObject to the matcher as a DataContainer that looks up values by dotted key paths.
 */
package com.calvodex.ads.fw.criteriabuilder.service.proccessorservice.jsonmatcher.modal;

import com.calvodex.criteriamatcher.common.datacontainer.DataContainer;

import org.json.JSONObject;

public class JSONData implements DataContainer {

    JSONObject jsonObject;

    public JSONData(JSONObject jsonData) {
        this.jsonObject = jsonData;
    }

    // Resolves a dot-separated key path through nested JSON objects
    @Override
    public Object getValue(String key) {
        String[] keys = key.split("\\.");
        return getValueRecursive(this.jsonObject, keys, 0);
    }

    /**
     * Stops with null on a missing key or JSON null. It also stops on a non-object midway, so
     * "a.b.c" on {"a":{"b":5}} gives null, while "a.b" gives 5.
     */
    private Object getValueRecursive(Object current, String[] keys, int index) {
        if (current == null || current == JSONObject.NULL) {
            return null;
        }
        if (index == keys.length) {
            return current;
        }
        if (current instanceof JSONObject) {
            Object next = ((JSONObject) current).opt(keys[index]);
            return getValueRecursive(next, keys, index + 1);
        }
        return null;
    }
}
