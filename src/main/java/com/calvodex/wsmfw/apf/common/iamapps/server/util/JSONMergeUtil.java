/*
 * Deep-merges two JSON documents given as strings, using Jackson trees. merge parses both,
 * delegates to the recursive mergeJsonNodes, and serializes the result; arrays are unioned through
 * mergeJsonArrays, which relies on containsElement for deep equality checks. For example, merging
 * {"a":1,"b":[1,2]} with {"b":[2,3],"c":true} yields {"a":1,"b":[1,2,3],"c":true}.
 */
package com.calvodex.wsmfw.apf.common.iamapps.server.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeType;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JSONMergeUtil {

    private static final Logger LOGGER = Logger.getLogger(JSONMergeUtil.class.getName());

    /**
     * Util to merge previous json value with current json value.
     *
     * @param previousObject json object to merge
     * @param currentObject  json object to be merged to
     * @return merged json as a string, or null on failure
     */
    public static String merge(String previousObject, String currentObject) {
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            JsonNode previousObjectNode = objectMapper.readTree(previousObject);
            JsonNode currentObjectNode = objectMapper.readTree(currentObject);
            JsonNode mergedNode = mergeJsonNodes(previousObjectNode, currentObjectNode);
            return objectMapper.writeValueAsString(mergedNode);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while merging json values", e);
            // Any parse or serialization error yields null, so callers must check for it before
            // using the result.
            return null;
        }
    }

    /**
     * Merge JsonNodes
     *
     * @param previousObjectNode json object to merge
     * @param currentObjectNode  json object to be merged to
     * @return JsonNode
     */
    private static JsonNode mergeJsonNodes(JsonNode previousObjectNode, JsonNode currentObjectNode) {
        ObjectMapper objectMapper = new ObjectMapper();
        // When exactly one side is an array, that array wins whole; for example, previous [1] and
        // current {"x":1} give [1].
        if (previousObjectNode.getNodeType() == JsonNodeType.ARRAY || currentObjectNode.getNodeType() == JsonNodeType.ARRAY) {
            if (previousObjectNode.isArray() && currentObjectNode.isArray()) {
                return mergeJsonArrays((ArrayNode) previousObjectNode, ((ArrayNode) currentObjectNode));
            } else {
                return previousObjectNode.isArray() ? previousObjectNode : currentObjectNode;
            }
        } else if (previousObjectNode.getNodeType() == JsonNodeType.OBJECT
                && currentObjectNode.getNodeType() == JsonNodeType.OBJECT) {
            // Field order follows the previous object, with fields found only in the current
            // object appended afterwards.
            ObjectNode mergedNode = objectMapper.createObjectNode();
            Iterator<String> prevFieldNames = previousObjectNode.fieldNames();
            while (prevFieldNames.hasNext()) {
                String fieldName = prevFieldNames.next();
                JsonNode prevValue = previousObjectNode.get(fieldName);
                JsonNode currValue = currentObjectNode.get(fieldName);
                if (currValue != null) {
                    // A field present on both sides is merged recursively, so nested objects
                    // combine instead of being replaced.
                    mergedNode.set(fieldName, mergeJsonNodes(prevValue, currValue));
                } else {
                    mergedNode.set(fieldName, prevValue);
                }
            }

            Iterator<String> currFieldNames = currentObjectNode.fieldNames();
            while (currFieldNames.hasNext()) {
                String fieldName = currFieldNames.next();
                // Skips every field already copied in the first pass, including ones whose value
                // is a JSON null, since that is a NullNode and not a Java null.
                if (mergedNode.get(fieldName) == null) {
                    mergedNode.set(fieldName, currentObjectNode.get(fieldName));
                }
            }

            return mergedNode;
        } else {
            // Scalars and mixed object/scalar pairs take the current value, so a current JSON null
            // overwrites a previous value.
            return currentObjectNode;
        }
    }

    /**
     * Util to merge json array values
     */

    private static ArrayNode mergeJsonArrays(ArrayNode prevValue, ArrayNode currValue) {

        ObjectMapper objectMapper = new ObjectMapper();
        ArrayNode mergedArray = objectMapper.createArrayNode();

        // Previous elements are kept as they are, duplicates included; only current elements are
        // checked against what is already merged, so [1,1] and [1,2] give [1,1,2].
        for (JsonNode element : prevValue) {
            mergedArray.add(element);
        }

        for (JsonNode element : currValue) {
            if (!containsElement(mergedArray, element)) {
                mergedArray.add(element);
            }
        }

        return mergedArray;
    }

    private static boolean containsElement(ArrayNode arrayNode, JsonNode element) {
        // A linear scan with JsonNode.equals, which compares structure and values, so merging two
        // arrays costs time proportional to the product of their lengths.
        for (JsonNode arrayElement : arrayNode) {
            if (arrayElement.equals(element)) {
                return true;
            }
        }
        return false;
    }
}
