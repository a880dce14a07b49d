package com.calvodex.aiagent.common.prompt.serializer.impl;

import com.calvodex.aiagent.common.prompt.serializer.ToolSerializer;
import com.calvodex.aiagent.common.prompt.util.PromptUtil;
import com.calvodex.aiagent.common.tools.constants.ToolType;
import com.calvodex.aiagent.common.tools.data.Tool;
import com.calvodex.aiagent.common.tools.data.ToolParameter;

import java.util.Collection;

/**
 * Implementation of {@link ToolSerializer} that converts a collection of {@link Tool}
 * objects into an XML-formatted string.
 * <p>
 * This serializer is typically used when the agent is configured for
 * {@code AIResponseType.XML} output.
 */
public class ToolXMLSerializer implements ToolSerializer {

    /**
     * Serializes a collection of {@link Tool} objects into a single XML-formatted string.
     *
     * @param toolList The collection of {@link Tool} objects to be serialized.
     * @return An XML-formatted string representation of the given tools,
     * or {@code null} if the provided list is empty.
     */
    @Override
    public String serialize(Collection<Tool> toolList) {
        // Tool and parameter names are written as element names without escaping, so a name
        // holding spaces or angle brackets yields malformed XML.
        StringBuilder stringBuilder = new StringBuilder();

        for (Tool tool : toolList) {
            stringBuilder.append(getToolHeaderPrompt(tool));

            stringBuilder.append("\n<")
                    .append(tool.getToolType().getTagName())
                    .append(">");

            stringBuilder.append("\n\t<")
                    .append(tool.getName())
                    .append(">");

            for (ToolParameter param : tool.getFunction().getParameters()) {
                String paramValue = PromptUtil.toTitleCase(param.getName());
                stringBuilder.append("\n\t\t<")
                        .append(param.getName())
                        .append(">");
                // Case-sensitive match on "ARRAY", the same rule as the JSON serializer, so both
                // formats show arrays alike.
                if (param.getClassType().contains("ARRAY")) {
                    stringBuilder.append('[')
                            .append(paramValue)
                            .append(" 1,")
                            .append(paramValue)
                            .append(" 2,")
                            .append(" ...]");
                } else {
                    stringBuilder.append(paramValue);
                }
                // The closing parameter tag follows on the same line as its value, while tool tags
                // each start a new line.
                stringBuilder.append(" value here");
                stringBuilder.append("</")
                        .append(param.getName())
                        .append(">");
            }

            stringBuilder.append("\n\t</")
                    .append(tool.getName())
                    .append(">");
            stringBuilder.append("\n</")
                    .append(tool.getToolType().getTagName())
                    .append(">");
            stringBuilder.append("\n\n");
        }

        // Return null if empty
        return stringBuilder.length() > 0 ? stringBuilder.toString() : null;
    }

    /**
     * Uses toolType.name() for the outer tag, not getTagName() as serialize does.
     */
    @Override
    public String getSampleData(ToolType toolType) {
        StringBuilder sb = new StringBuilder();
        sb.append("<").append(toolType.name()).append(">\n");
        sb.append("\t<tool_name>\n\t\t<parameter1_name>value1</parameter1_name>\n\t\t<parameter2_name>value2</parameter2_name>\n\t\t...\n\t</tool_name>")
                .append("\n");
        sb.append("</").append(toolType.name()).append(">\n");
        return sb.toString();
    }
}
