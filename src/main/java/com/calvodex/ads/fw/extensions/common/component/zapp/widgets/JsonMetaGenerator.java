/*
 * Builds module meta from a JSON document by reading the array stored under a given key and adding
 * one item per object: its id field, a SHA-256 hash of all its attributes, and its component
 * field. Attributes are sorted before hashing, so key order does not affect the result.
 */
package com.calvodex.ads.fw.extensions.common.component.zapp.widgets;

import com.calvodex.ads.fw.common.exception.ADSInternalError;
import com.calvodex.ads.fw.extensions.common.exception.ExtensionException;
import com.calvodex.ads.fw.extensions.common.install.ExtensionUtil;
import com.calvodex.ads.fw.extensions.common.modules.ExtensionModuleMeta;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonMetaGenerator {

    private static final Logger LOGGER = Logger.getLogger(JsonMetaGenerator.class.getName());

    private final JSONObject data;

    public JsonMetaGenerator(JSONObject document) {
        this.data = document;
    }

    /**
     * uuidColumn and componentName name fields read from each array element, and tagName names the
     * array in the document. Every element must be an object that contains both fields as strings.
     */
    public ExtensionModuleMeta getExtensionModuleMeta(
            String uuidColumn, String componentName, String tagName) {
         
        JSONArray nodeList = data.getJSONArray(tagName);
        // An empty array yields null rather than an empty meta, so callers must check for null.
        if (nodeList == null || nodeList.isEmpty()) {
            return null;
        }

        ExtensionModuleMeta moduleMeta = new ExtensionModuleMeta();
        try {
            for (int i = 0; i < nodeList.length(); i++) {
                JSONObject node = nodeList.getJSONObject(i);
                String uuidColumnValue = node.getString(uuidColumn);
                String componentValue = node.getString(componentName);
                String attributeStr = getAttributeString(node);
                // The hash covers every attribute of the element, including the id and component
                // fields, so changing any value changes the hash.
                String hashValue = ExtensionUtil.generateSHA256(attributeStr);
                moduleMeta.addItem(uuidColumnValue, hashValue, componentValue);
            }
            return moduleMeta;
        } catch (Exception exception) {
            throw new ExtensionException(ADSInternalError.INTERNAL_ERROR, exception);
        }
    }

    /**
     * Sorts whole "key=value" strings and joins them without separators; for example, {b:2, a:1}
     * becomes "a=1b=2". Nested objects and arrays are included through their toString text.
     */
    private String getAttributeString(JSONObject parent) {
        StringBuilder builder = new StringBuilder();
        ArrayList<String> attributesList = new ArrayList<>();
        Set<String> keySets = parent.keySet();
        for (String element : keySets) {
            attributesList.add(element + "=" + parent.get(element).toString());
        }
        Collections.sort(attributesList);
        attributesList.forEach(builder::append);
        return builder.toString();
    }
}
