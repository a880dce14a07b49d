package com.calvodex.aiagent.common.agent.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Helpers of the agents: copies of metadata values, the parameters of an XML tool call as JSON,
 * and the answer format the model is asked for.
 */
public class AgentUtil {

    /**
     * A copy of a metadata value that does not share state with it: maps, lists and JSON are copied
     * deeply, other serializable values through serialization, immutable and other values kept.
     */
    @SuppressWarnings("unchecked")
    public static <T> T deepCopyValue(T value) {
        // Immutable values are returned as they are.
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean || value instanceof Character || value instanceof Enum) {
            return value;
        }
        if (value instanceof JSONObject) {
            // JSON is copied through its text form.
            return (T) new JSONObject(value.toString());
        }
        if (value instanceof JSONArray) {
            return (T) new JSONArray(value.toString());
        }
        if (value instanceof Map) {
            // Every map becomes a LinkedHashMap; keys are shared and only values are copied. Maps
            // are handled before the Serializable branch.
            Map<Object, Object> copy = new LinkedHashMap<Object, Object>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                copy.put(entry.getKey(), deepCopyValue(entry.getValue()));
            }
            return (T) copy;
        }
        if (value instanceof Collection) {
            // Every collection, sets included, becomes an ArrayList.
            List<Object> copy = new ArrayList<Object>();
            for (Object item : (Collection<?>) value) {
                copy.add(deepCopyValue(item));
            }
            return (T) copy;
        }
        if (value instanceof Serializable) {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                    out.writeObject(value);
                }
                try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
                    return (T) in.readObject();
                }
            } catch (Exception e) {
                return value;
            }
        }
        // Values that are not serializable are shared, not copied.
        return value;
    }

    /** The child elements as JSON: text of leaf elements, objects of nested ones, arrays for repeated names. */
    public static JSONObject toJson(Element element) {
        JSONObject json = new JSONObject();
        // A null element gives an empty object.
        if (element == null) {
            return json;
        }
        NodeList children = element.getChildNodes();
        for (int index = 0; index < children.getLength(); index++) {
            Node node = children.item(index);
            if (node.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Element child = (Element) node;
            // Leaf elements give their trimmed text; attributes are dropped.
            Object value = hasChildElements(child) ? toJson(child) : child.getTextContent().trim();
            String name = child.getTagName();
            // A repeated name turns into an array, e.g. <a>1</a><a>2</a> gives {"a":["1","2"]},
            // while a single occurrence stays a plain value.
            if (json.has(name)) {
                Object existing = json.get(name);
                JSONArray values = existing instanceof JSONArray ? (JSONArray) existing : new JSONArray().put(existing);
                values.put(value);
                json.put(name, values);
            } else {
                json.put(name, value);
            }
        }
        return json;
    }

    private static boolean hasChildElements(Element element) {
        NodeList children = element.getChildNodes();
        for (int index = 0; index < children.getLength(); index++) {
            if (children.item(index).getNodeType() == Node.ELEMENT_NODE) {
                return true;
            }
        }
        return false;
    }

    /**
     * The format the model must answer in: a call of a tool is the tool's element, named after it,
     * with one element per parameter, under the DEFAULT_TOOL element; the suffix names the element
     * of an answer without a tool.
     */
    public static String getResponseStructureFormat(String suffix) {
        // A null or empty suffix gives ANSWER. With suffix RESULT, the answer reads
        // <RESULT>answer</RESULT>.
        String answer = suffix == null || suffix.isEmpty() ? "ANSWER" : suffix;
        return "<DEFAULT_TOOL>\n\t<TOOL_NAME>\n\t\t<PARAMETER_NAME>value</PARAMETER_NAME>\n\t</TOOL_NAME>\n</DEFAULT_TOOL>\n"
                + "or, without a tool:\n<" + answer + ">answer</" + answer + ">";
    }
}
