/*
 * Wraps a JSONObject as a DataContainer so policy criteria matching can look up input fields by
 * key.
 */
package com.calvodex.wsmfw.ids.policy.evaluation.util;

import com.calvodex.criteriamatcher.common.datacontainer.DataContainer;

import org.json.JSONObject;

public class JSONData implements DataContainer {

        JSONObject jsonObject;

        public JSONData(JSONObject jsonData) {
            jsonObject = jsonData;
        }

        @Override
        public Object getValue(String key) {
            Object value = jsonObject.opt(key);
            // Missing keys and explicit JSON nulls both come back as Java null.
            return value == JSONObject.NULL ? null : value;
        }
    }
