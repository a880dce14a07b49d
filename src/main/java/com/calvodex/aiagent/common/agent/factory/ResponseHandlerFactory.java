package com.calvodex.aiagent.common.agent.factory;

import com.calvodex.aiagent.common.agent.data.ResponseHandler;
import com.calvodex.aiagent.common.executor.constants.AIResponseType;

import java.io.StringReader;
import java.util.Iterator;
import java.util.Optional;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The response handler for the kind of answer: JSON answers (and XML answers already parsed into
 * JSON) are read as JSON objects, XML documents and text as DOM elements. Kinds that carry no
 * tool calls have none.
 */
public class ResponseHandlerFactory {

    public static ResponseHandler create(AIResponseType responseType, Object parsedResponse) {
        // Null means no tool call can be read: the kind carries no tools, the answer is missing,
        // or the text is neither JSON nor XML. Callers must allow for it.
        if (responseType == null || !responseType.isSupportTools() || parsedResponse == null) {
            return null;
        }
        // Already parsed objects are used as they are; other values are judged by their first
        // non-blank character.
        if (parsedResponse instanceof JSONObject) {
            return new JSONHandler((JSONObject) parsedResponse);
        }
        if (parsedResponse instanceof Document) {
            return new XMLHandler(((Document) parsedResponse).getDocumentElement());
        }
        if (parsedResponse instanceof Element) {
            return new XMLHandler((Element) parsedResponse);
        }
        String text = parsedResponse.toString().trim();
        if (text.startsWith("{")) {
            // Malformed JSON text throws a JSONException here, while malformed XML below yields
            // null.
            return new JSONHandler(new JSONObject(text));
        }
        if (text.startsWith("<")) {
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // A document with a DOCTYPE fails to parse and yields null.
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                factory.setExpandEntityReferences(false);
                Document document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(text)));
                return new XMLHandler(document.getDocumentElement());
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    private static final class JSONHandler implements ResponseHandler {

        private final JSONObject response;

        JSONHandler(JSONObject response) {
            this.response = response;
        }

        /**
         * Looks at the top level, then one level down only. Of several children holding the tag,
         * the one met first in the unordered key set is used.
         */
        private JSONObject find(String tagName) {
            if (this.response.has(tagName)) {
                return this.response;
            }
            for (String key : this.response.keySet()) {
                Object value = this.response.get(key);
                if (value instanceof JSONObject && ((JSONObject) value).has(tagName)) {
                    return (JSONObject) value;
                }
            }
            return null;
        }

        @Override
        public boolean has(String tagName) {
            return find(tagName) != null;
        }

        @Override
        public Object getWrapperObject(String tagName) {
            JSONObject holder = find(tagName);
            return holder == null ? null : holder.get(tagName);
        }

        @Override
        public Optional<Object> getToolName(Object wrapper) {
            if (wrapper instanceof JSONObject) {
                Iterator<String> keys = ((JSONObject) wrapper).keys();
                // The tool name is the first key, so a wrapper with more than one key gives an
                // arbitrary one.
                if (keys.hasNext()) {
                    return Optional.of(keys.next());
                }
            }
            return Optional.empty();
        }

        @Override
        public Optional<Object> getParamsObject(Object wrapper, String toolName) {
            if (wrapper instanceof JSONObject) {
                Object params = ((JSONObject) wrapper).opt(toolName);
                // Parameters that are not an object, such as a string, give empty.
                if (params instanceof JSONObject) {
                    return Optional.of(params);
                }
            }
            return Optional.empty();
        }
    }

    private static final class XMLHandler implements ResponseHandler {

        private final Element root;

        XMLHandler(Element root) {
            this.root = root;
        }

        /**
         * Unlike JSON, the tag is searched at any depth, and the first element in document order
         * is used.
         */
        private Element find(String tagName) {
            if (this.root.getTagName().equals(tagName)) {
                return this.root;
            }
            NodeList elements = this.root.getElementsByTagName(tagName);
            return elements.getLength() == 0 ? null : (Element) elements.item(0);
        }

        private static Element firstChild(Element element) {
            // Text, whitespace and comment nodes are skipped.
            NodeList children = element.getChildNodes();
            for (int index = 0; index < children.getLength(); index++) {
                if (children.item(index).getNodeType() == Node.ELEMENT_NODE) {
                    return (Element) children.item(index);
                }
            }
            return null;
        }

        @Override
        public boolean has(String tagName) {
            return find(tagName) != null;
        }

        @Override
        public Object getWrapperObject(String tagName) {
            return find(tagName);
        }

        @Override
        public Optional<Object> getToolName(Object wrapper) {
            Element tool = wrapper instanceof Element ? firstChild((Element) wrapper) : null;
            return tool == null ? Optional.empty() : Optional.of(tool.getTagName());
        }

        @Override
        public Optional<Object> getParamsObject(Object wrapper, String toolName) {
            if (wrapper instanceof Element) {
                // The tool element may sit at any depth under the wrapper; the first one in
                // document order is used.
                NodeList tools = ((Element) wrapper).getElementsByTagName(toolName);
                if (tools.getLength() > 0) {
                    return Optional.of(tools.item(0));
                }
            }
            return Optional.empty();
        }
    }
}
