/*
 * Holds the fixed text used to assemble prompts: section heading names, separators, and longer
 * instruction blocks about validation, response structure, tool use and output language. All
 * members are static final strings, and the private constructor blocks instantiation.
 * LANGUAGE_GUIDELINES_FORMAT is a format template, and the last two constants are sample layouts
 * for tool calls.
 */
package com.calvodex.aiagent.common.prompt.constants;

public final class PromptConstants {

    /**
     * Section heading names. Each value equals its constant name except TOOL_USE, whose text has a
     * space instead of the underscore.
     */
    public static final String OBJECTIVE = "OBJECTIVE";
    public static final String CONTEXT = "CONTEXT";
    public static final String STYLE = "STYLE";
    public static final String TONE = "TONE";
    public static final String AUDIENCE = "AUDIENCE";
    public static final String RESPONSE = "RESPONSE";
    public static final String GUIDELINES = "GUIDELINES";
    public static final String VALIDATION = "VALIDATION";
    public static final String TOOL_USE = "TOOL USE";
    public static final String DATA = "DATA";
    public static final String LANGUAGE = "LANGUAGE";
    public static final String TOOL_GUIDELINES_HEADING = "TOOL USE GUIDELINES";
    /**
     * Places a blank line, a line of three equals signs and another blank line between sections.
     */
    public static final String SECTION_SEPARATOR = "\n\n===\n\n";
    /**
     * The text block holds two empty content lines and its closing delimiter sits on its own line.
     * Its value is therefore exactly two newline characters, the same as NEW_LINE twice.
     */
    public static final String DOUBLE_NEW_LINE = """


            """;
    public static final String NEW_LINE ="\n";
    public static final String OR = "OR:";

    public static final String DATA_USE_INSTRUCTION = "Use the provided DATA to solve OBJECTIVE:";

    public static final String VALIDATION_INSTRUCTION = """
            **Validate your response and only return properly structured Response.**
            **Return ONLY the RESPONSE without any extra information**""";

    public static final String RESPONSE_INSTRUCTION = "Your response must follow this exact structure:";

    /**
     * The closing delimiter is on the last text line, so the value has no trailing newline. The
     * common 12-space indent is stripped, which leaves the sub-items under point 4 indented by two
     * spaces.
     */
    public static final String TOOL_USE_GUIDELINES = """
            1. Choose the most appropriate tool based on the task and the tool descriptions provided. Assess if you need additional information to proceed, and which of the available tools would be most effective for gathering this information. It's critical that you think about each available tool and use the one that best fits the current step in the task.
            2. If multiple actions are needed, use one tool at a time per message to accomplish the task iteratively, with each tool use being informed by the result of the previous tool use. Do not assume the outcome of any tool use. Each step must be informed by the previous step's result.
            3. Formulate your tool use using the XML format specified for each tool.
            4. After each tool use, the user will respond with the result of that tool use. This result will provide you with the necessary information to continue your task or make further decisions. This response may include:
              - Information about whether the tool succeeded or failed, along with any reasons for failure.
              - Linter errors that may have arisen due to the changes you made, which you'll need to address.
              - New output in reaction to the changes, which you may need to consider or act upon.
              - Any other relevant feedback or information related to the tool use.
            5. Never assume the success of a tool use without explicit confirmation of the result from the user.""";

    /**
     * Has two %s slots, both for the chosen language, so String.format needs two arguments. For
     * example, String.format(LANGUAGE_GUIDELINES_FORMAT, "French", "French") fills the 'User
     * Chosen Language' line and the final sentence.
     */
    public static final String LANGUAGE_GUIDELINES_FORMAT =
            """
            - **XML tags must ONLY be `'English'`.**
            - Whole Response excluding XML tags, should ONLY be in 'User Chosen Language'. Content provided by user can contain different languages but you should not deviate from 'User Chosen Language'.
            - You must strictly use ONLY 'User Chosen Language' throughout RESPONSE.
            - There might be different languages in the content provided by User. **USE ONLY 'User Chosen Language' to Respond**
            =====
            User Chosen Language: %s
            User content is in Language2.
            Result should only contain %s. It must not contain other Languages.""";

    /**
     * An empty line comes before the closing delimiter, so the value ends in two newlines and any
     * text appended after it starts a new paragraph.
     */
    public static final String TOOL_USE_INSTRUCTION = """
            You have access to a set of tools that are executed upon the user's approval. You can use one tool per message, and will receive the result of that tool use in the user's response. You use tools step-by-step to accomplish a given task, with each tool use informed by the result of the previous tool usage. User do not have access to tool names and available tools.

            # Tool Use Formatting

            Tool use is formatted using XML-style tags. The tool name is enclosed in opening and closing tags, and each parameter is similarly enclosed within its own set of tags. Here's the structure:

            """;

    /**
     * Ends with the heading "# Tools" after a blank line, so text appended next falls under that
     * heading.
     */
    public static final String TOOL_USE_INSTRUCTION_END = "Always adhere to this format for the tool use to ensure proper parsing and execution.\n\n# Tools";

    /**
     * Tabs indent the tool tag one level and each parameter tag two levels.
     */
    public static final String TOOL_CONTENT_XML = "\t<tool_name>\n\t\t<parameter1_name>value1</parameter1_name>\n\t\t<parameter2_name>value2</parameter2_name>\n\t\t...\n\t</tool_name>";

    /**
     * Starts with a newline and has no outer braces, so it is a key/value fragment rather than a
     * complete JSON object.
     */
    public static final String TOOL_CONTEXT_JSON = "\n\t\t\"tool_name\": {\n\t\t\t\"parameter1_name\": \"value1\",\n\t\t\t\"parameter2_name\": \"value2\",\n\t\t\t...\n\t\t}";

    private PromptConstants() {

    }
}
