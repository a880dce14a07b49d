/*
 * Parses model output according to its response type and assembles AIExecutionData requests. The
 * syntax-resolver request loads the SYNTAX_RESOLVER prompt JSON and renders it through
 * ModifiedCostar. It then substitutes the error details and a response-structure block into the
 * rendered text. The sample request is a fixed chat call.
 */
package com.calvodex.aiagent.common.executor.util;

import com.adventnet.iam.security.SecurityUtil;
import com.calvodex.aiagent.common.agent.util.AgentUtil;
import com.calvodex.aiagent.common.executor.constants.AIExecutionAction;
import com.calvodex.aiagent.common.executor.constants.AIResponseType;
import com.calvodex.aiagent.common.executor.data.AIExecutionData;
import com.calvodex.aiagent.common.prompt.Costar;
import com.calvodex.aiagent.common.prompt.ModifiedCostar;
import com.calvodex.aiagent.common.prompt.loader.PromptDataLoader;
import com.calvodex.aiagent.common.prompt.loader.PromptManager;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;

import org.json.JSONObject;
import org.xml.sax.InputSource;

public final class AIExecutionUtil {

    private AIExecutionUtil() {}

    /**
     * Returns a JSONObject for JSON, a DOM Document for XML and a bare Object for any other type,
     * so callers must check the type of the result. Malformed input makes the JSON or XML parser
     * throw.
     */
    public static Object processRawData(String resultStr, AIResponseType aiResponseType) throws Exception {
        if (aiResponseType == AIResponseType.JSON) {
            return new JSONObject(resultStr);
        } else if (aiResponseType == AIResponseType.XML) {
            DocumentBuilder dBuilder = SecurityUtil.getDocumentBuilder();
            return dBuilder.parse(new InputSource(new StringReader(resultStr)));
        }
        return new Object();
    }

    public static AIExecutionData getDataForSyntaxResolver(String errorVal, String errorMessage, String suffix){
        String systemPrompt;

        Map<String, String> subVariables = new HashMap<>();
        subVariables.put("valueWithError", errorVal);
        subVariables.put("errorMessage", errorMessage);
        // A null or empty suffix falls back to the SYNTAX_RESOLVER response structure. The suffix
        // picks only that structure, because the prompt template loaded below is always the
        // SYNTAX_RESOLVER one.
        if(suffix == null || suffix.isEmpty()) {
            suffix = "SYNTAX_RESOLVER";
        }
        subVariables.put("responseStructure", "Response Structure:\n\n" + AgentUtil.getResponseStructureFormat(suffix));
        JSONObject promptJson = PromptDataLoader.getPromptDataForAgent("SYNTAX_RESOLVER");
        Costar costar = ModifiedCostar.fromJson(promptJson);
        systemPrompt = costar.getPrompt();
        String promptToExecute = PromptManager.substituteVariables(systemPrompt, subVariables);

        // The whole request travels in the system prompt, so the user prompt is left empty.
        return new AIExecutionData().setUserPrompt("").setSystemPrompt(promptToExecute);
    }

    public static AIExecutionData getSampleExecutionData() {
        return new AIExecutionData().setSystemPrompt("You are a summariser")
                .setUserPrompt("Hi").setAction(AIExecutionAction.CHAT).setResponseType(AIResponseType.TEXT);
    }
}
