/*
 * Extends the CO-STAR prompt with data, tool, guideline, validation and language sections, and
 * renders them in a fixed order for XML responses. fromJson fills the text fields from a prompt
 * definition. withTools then serialises a tool list into the tools text and records the tool
 * types, and getPrompt uses those types to insert sample tool-call structures. withTools must run
 * before getPrompt for the samples to appear. A tools string taken directly from JSON yields tool
 * sections with no samples.
 */
package com.calvodex.aiagent.common.prompt;

import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.aiagent.common.executor.constants.AIResponseType;
import com.calvodex.aiagent.common.prompt.serializer.ToolSerializer;
import com.calvodex.aiagent.common.prompt.serializer.factory.ToolSerializerFactory;
import com.calvodex.aiagent.common.tools.constants.ToolType;
import com.calvodex.aiagent.common.tools.data.Tool;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

import org.json.JSONObject;

@SuperBuilder(toBuilder = true)
@NoArgsConstructor
@Getter
public class ModifiedCostar extends Costar {
    private String guidelines;
    private String validation;
    private String tools;
    private String agentData;
    private String toolGuidelines;
    @Builder.Default
    @Getter(AccessLevel.NONE)
    private Set<ToolType> availableToolTypes = new HashSet<>();

    /**
     * Always sets the response type to XML. When the JSON gives no language, it uses the display
     * language of the current user's locale. Any failure, such as looking up that user, is
     * rethrown as an unchecked exception.
     */
    public static ModifiedCostar fromJson(JSONObject json){
        try {
            return ModifiedCostar.builder()
                    .context(json.optString("context", null))
                    .objective(json.optString("objective", null))
                    .style(json.optString("style", null))
                    .tone(json.optString("tone", null))
                    .audience(json.optString("audience", null))
                    .response(json.optString("response", null))
                    .guidelines(json.optString("guidelines", null))
                    .validation(json.optString("validation", null))
                    .tools(json.optString("tools", null))
                    .agentData(json.optString("agent_data", null))
                    .toolGuidelines(json.optString("tool_guidelines", null))
                    .language(json.optString("language", UserHandler.getUserAdapter().getLocale(UserHandler.getUserId()).getDisplayLanguage()))
                    .responseType(AIResponseType.XML)
                    .build();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void withTools(Collection<Tool> tools){
        // For a response type without tool support the call does nothing, leaving tools and the
        // recorded types as they were.
        if(this.getResponseType().isSupportTools()) {
            // Collecting to a set keeps one entry per tool type, so several tools of one type
            // produce a single sample.
            this.availableToolTypes = tools.stream().map(Tool::getToolType).collect(Collectors.toSet());
            ToolSerializer toolSerializer = ToolSerializerFactory.getSerializer(this.getResponseType());
            this.tools = toolSerializer.serialize(tools);
        }
    }

    @Override
    public String getPrompt() {
        StringBuilder sb = new StringBuilder(1024);
        appendSection(sb, "CONTEXT", getContext());
        appendSection(sb, "OBJECTIVE", getObjective());
        // DATA, like every section written through appendSectionWithData, appears only when its
        // value is non-null.
        appendSectionWithData(sb, "DATA", this.agentData, "Use the provided DATA to solve OBJECTIVE:" );
        if(this.tools != null) {
            appendSectionWithData(sb, "TOOL USE", this.tools, "You have access to a set of tools that are executed upon the user's approval. You can use one tool per message, and will receive the result of that tool use in the user's response. You use tools step-by-step to accomplish a given task, with each tool use informed by the result of the previous tool usage. User do not have access to tool names and available tools.\n\n# Tool Use Formatting\n\nTool use is formatted using XML-style tags. The tool name is enclosed in opening and closing tags, and each parameter is similarly enclosed within its own set of tags. Here's the structure:\n\n" + createSampleToolPrompt() + "Always adhere to this format for the tool use to ensure proper parsing and execution.\n\n# Tools");
        }
        appendSection(sb, "GUIDELINES", this.guidelines);
        if(this.tools != null) {
            // This heading is appended after a blank line but with no "===" separator, so it reads
            // as part of the preceding section: GUIDELINES when that is present, otherwise TOOL
            // USE.
            sb.append("\n\n").append("TOOL USE GUIDELINES").append("\n\n");
            if(this.toolGuidelines != null) {
                sb.append(this.toolGuidelines);
            } else {
                sb.append("1. Choose the most appropriate tool based on the task and the tool descriptions provided. Assess if you need additional information to proceed, and which of the available tools would be most effective for gathering this information. It's critical that you think about each available tool and use the one that best fits the current step in the task.\n2. If multiple actions are needed, use one tool at a time per message to accomplish the task iteratively, with each tool use being informed by the result of the previous tool use. Do not assume the outcome of any tool use. Each step must be informed by the previous step's result.\n3. Formulate your tool use using the XML format specified for each tool.\n4. After each tool use, the user will respond with the result of that tool use. This result will provide you with the necessary information to continue your task or make further decisions. This response may include:\n  - Information about whether the tool succeeded or failed, along with any reasons for failure.\n  - Linter errors that may have arisen due to the changes you made, which you'll need to address.\n  - New output in reaction to the changes, which you may need to consider or act upon.\n  - Any other relevant feedback or information related to the tool use.\n5. Never assume the success of a tool use without explicit confirmation of the result from the user.");
            }
        }
        appendSection(sb, "STYLE", getStyle());
        appendSection(sb, "TONE", getTone());
        appendSection(sb, "AUDIENCE", getAudience());
        // Custom tool guidelines switch off the sample structure in RESPONSE. With tools and the
        // default guidelines, the instruction is followed by the tool-call samples and then the
        // response text.
        if(this.tools != null && getResponse() != null && this.toolGuidelines == null) {
            appendSectionWithData(sb, "RESPONSE", getResponse(), "Your response must follow this exact structure:\n" + createSampleToolPrompt());
        } else if(getResponse() != null){
            appendSectionWithData(sb, "RESPONSE", getResponse(), "Your response must follow this exact structure:");
        }
        appendSectionWithData(sb, "VALIDATION", this.validation, "**Validate your response and only return properly structured Response.**\n**Return ONLY the RESPONSE without any extra information**");
        // The chosen language is written twice into the template, once as the user's choice and
        // once as the only language allowed in the result.
        if(getLanguage() != null && !getLanguage().isEmpty()) {
            appendSection(sb, "LANGUAGE", String.format("- **XML tags must ONLY be `'English'`.**\n- Whole Response excluding XML tags, should ONLY be in 'User Chosen Language'. Content provided by user can contain different languages but you should not deviate from 'User Chosen Language'.\n- You must strictly use ONLY 'User Chosen Language' throughout RESPONSE.\n- There might be different languages in the content provided by User. **USE ONLY 'User Chosen Language' to Respond**\n=====\nUser Chosen Language: %s\nUser content is in Language2.\nResult should only contain %s. It must not contain other Languages.", getLanguage(), getLanguage()));
        }

        // Trimming removes leading and trailing whitespace, including any at the ends of the
        // section texts.
        return sb.toString().trim();
    }

    /**
     * Writes the label, the instruction and the value, each separated by a blank line. A null
     * value drops the whole section, including its instruction.
     */
    protected void appendSectionWithData(StringBuilder sb, String label, String value, String instruction) {
        if (value != null) {
            if (sb.length() > 0) {
                sb.append("\n\n===\n\n");
            }
            sb.append(label).append("\n\n").append(instruction).append("\n\n").append(value);
        }
    }

    /**
     * Concatenates the serializer's sample for each recorded tool type, with an "OR:" line between
     * samples. The order follows HashSet iteration and is not fixed, and with no recorded types
     * the result is empty.
     */
    private String createSampleToolPrompt(){
        StringBuilder sb = new StringBuilder();
        ToolSerializer toolSerializer = ToolSerializerFactory.getSerializer(this.getResponseType());
        int index = 1;
        for (ToolType toolType: availableToolTypes) {
            if(sb.length() > 0) {
                sb.append("OR:").append("\n");
            }
            sb.append(toolSerializer.getSampleData(toolType));
        }

        return sb.toString();
    }
}
