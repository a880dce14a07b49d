/*
 * Common contract for prompt builders: render the prompt text, set the language and tools, and get
 * or set the expected response type.
 */
package com.calvodex.aiagent.common.prompt;

import com.calvodex.aiagent.common.executor.constants.AIResponseType;
import com.calvodex.aiagent.common.tools.data.Tool;

import java.util.Collection;

public interface Prompts {
    String getPrompt();

    void withLanguage(String language);

    void withTools(Collection<Tool> toolList);

    void setResponseType(AIResponseType responseType);

    AIResponseType getResponseType();
}
