package com.calvodex.aiagent.common.prompt.serializer.impl;

import com.calvodex.aiagent.common.prompt.serializer.ToolSerializer;
import com.calvodex.aiagent.common.prompt.util.PromptUtil;
import com.calvodex.aiagent.common.tools.constants.ToolType;
import com.calvodex.aiagent.common.tools.data.Tool;
import com.calvodex.aiagent.common.tools.data.ToolParameter;

import java.util.Collection;

/**
 * Implementation of {@link ToolSerializer} that converts a collection of {@link Tool}
 * objects into a JSON-formatted string.
 * <p>
 * This serializer is typically used when the agent is configured for
 * {@code AIResponseType.JSON} output.
 */
public class ToolJSONSerializer implements ToolSerializer {

    /**
     * Serializes a collection of {@link Tool} objects into a single JSON-formatted string.
     *
     * @param toolList The collection of {@link Tool} objects to be serialized.
     * @return A JSON-formatted string representation of the given tools,
     * or {@code null} if the provided list is empty.
     */
    @Override
    public String serialize(Collection<Tool> toolList) {
        // Every tool is rendered as its header followed by a JSON-shaped template whose values are
        // placeholders, not real data.
        StringBuilder stringBuilder = new StringBuilder();

        for (Tool tool : toolList) {
            stringBuilder.append(getToolHeaderPrompt(tool));

            // Tool wrapper block
            stringBuilder.append("\n{\n")
                    .append("\t\"").append(tool.getToolType().getTagName()).append("\"")
                    .append(": {");

            stringBuilder.append("\n");

            stringBuilder.append("\t\t\"")
                    .append(tool.getName())
                    .append("\"")
                    .append(": {");

            // Serialize each parameter
            for (ToolParameter param : tool.getFunction().getParameters()) {
                // The placeholder text is built from the parameter name, not its type; for a
                // parameter "user id" title casing might give "User Id", producing "User Id value
                // here".
                String paramValue = PromptUtil.toTitleCase(param.getName());
                stringBuilder.append("\n")
                        .append("\t\t\t\"")
                        .append(param.getName())
                        .append("\"")
                        .append(":");

                // The substring test is case-sensitive, so only class types holding upper-case
                // "ARRAY" get the two-element list placeholder.
                if (param.getClassType().contains("ARRAY")) {
                    stringBuilder.append("\"")
                            .append("[")
                            .append(paramValue)
                            .append(" 1,")
                            .append(paramValue)
                            .append(" 2,")
                            .append("...]");
                } else {
                    stringBuilder.append("\"")
                            .append(paramValue);
                }
                // The parameter entries are not separated by commas, so the template as written is
                // not strictly valid JSON.
                stringBuilder.append(" value here")
                        .append("\"");
            }

            // Close tool block
            stringBuilder.append("\n\t\t}\n\t}\n}")
                    .append("\n\n");
        }

        // Return null if empty
        return stringBuilder.length() > 0 ? stringBuilder.toString() : null;
    }

    /**
     * The sample wraps the tool under the enum name, whereas serialize uses getTagName(), so the
     * two keys can differ.
     */
    @Override
    public String getSampleData(ToolType toolType) {
        StringBuilder sb = new StringBuilder();
        sb.append("{\n")
                .append("\t\"").append(toolType.name()).append("\"").append(":{");
        sb.append("\n\t\t\"tool_name\": {\n\t\t\t\"parameter1_name\": \"value1\",\n\t\t\t\"parameter2_name\": \"value2\",\n\t\t\t...\n\t\t}")
                .append("\n\t}\n}\n");
        return sb.toString();
    }
}
