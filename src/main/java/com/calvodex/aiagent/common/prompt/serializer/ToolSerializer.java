package com.calvodex.aiagent.common.prompt.serializer;

import com.calvodex.aiagent.common.prompt.util.PromptUtil;
import com.calvodex.aiagent.common.tools.constants.ToolType;
import com.calvodex.aiagent.common.tools.data.Tool;
import com.calvodex.aiagent.common.tools.data.ToolParameter;

import java.util.Collection;
import java.util.Objects;

/**
 * The {@code ToolSerializer} interface defines a contract for serializing
 * {@link Tool} objects into a specific format (e.g., XML, JSON, Text).
 * Implementations of this interface provide the logic to convert a collection of tools
 * into a single serialized string.
 */
public interface ToolSerializer {

    /**
     * Serializes a collection of {@link Tool} objects into a single string representation
     * in a specific format (e.g., XML, JSON, plain text).
     *
     * @param toolList The collection of {@link Tool} objects to be serialized.
     * @return The serialized string representation of the given tools, or {@code null} if
     * the list is empty.
     */
    String serialize(Collection<Tool> toolList);

    /**
     * Generates a sample data block to illustrate the usage format for tools of a specific type.
     *
     * @param toolType the type of the tools
     * @return a string containing the sample tool structure and example format
     */
    String getSampleData(ToolType toolType);
    /**
     * Generates a prompt-friendly header string for a single tool.
     * <p>
     * Includes the tool name, description, type, and its parameters, with optional defaults
     * and the expected input format of each parameter.
     * </p>
     *
     * @param tool The {@link Tool} object.
     * @return A formatted string header describing the tool.
     */
    default String getToolHeaderPrompt(Tool tool) {
        // Each parameter line is built as name, required flag, description, a trailing period, an
        // optional default and the input format, in that order and with no line break between the
        // last four.
        StringBuilder sb = new StringBuilder();
        sb.append("## ").append(tool.getName());
        sb.append("\nDescription: ").append(tool.getDescription());
        sb.append("\nTool Type: ").append(tool.getToolType().name());
        sb.append("\nParameters:");

        for (ToolParameter parameter : tool.getFunction().getParameters()) {
            sb.append("\n - ").append(parameter.getName()).append(":");
            sb.append(parameter.isRequired() ? " (required) " : " (optional) ");
            sb.append(" ").append(parameter.getDescription());

            // Adds a trailing period unless the description already ends with one.
            if (parameter.getDescription() == null || !parameter.getDescription().endsWith(".")) {
                sb.append(".");
            }

            // Both null and an empty default are treated as having no default, so no default
            // sentence is written.
            if (parameter.getDefaultValue() != null && !Objects.equals(parameter.getDefaultValue(), "")) {
                sb.append(" Default value is ").append(parameter.getDefaultValue()).append(".");
            }
            // The class type is passed through title casing before being shown, for example
            // "string" would appear as "String" if PromptUtil title-cases that way.
            sb.append(" Input format for "+parameter.getName()+" MUST strictly be in JAVA syntax based "+ PromptUtil.toTitleCase(parameter.getClassType()));
        }

        // The header always ends with "Usage:" so that the format block a serializer appends right
        // after it reads as the tool's usage example.
        sb.append("\nUsage:");
        return sb.toString();
    }
}
