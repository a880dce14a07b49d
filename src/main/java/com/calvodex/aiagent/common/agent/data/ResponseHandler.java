package com.calvodex.aiagent.common.agent.data;

import java.util.Optional;

/**
 * Reads a tool call out of a model's parsed answer, which has the form
 * {@code <DEFAULT_TOOL><TOOL_NAME><PARAM>value</PARAM></TOOL_NAME></DEFAULT_TOOL>} in XML or the
 * same nesting in JSON.
 */
public interface ResponseHandler {

    /** True when the answer holds an element of the tag (at its top or under its root). */
    boolean has(String tagName);

    /** The element of the tag: a JSON object or an XML element. */
    Object getWrapperObject(String tagName);

    /** The name of the tool the wrapper calls: its first child's name. */
    Optional<Object> getToolName(Object wrapper);

    /** The parameters of the tool under the wrapper: a JSON object or an XML element. */
    Optional<Object> getParamsObject(Object wrapper, String toolName);
}
