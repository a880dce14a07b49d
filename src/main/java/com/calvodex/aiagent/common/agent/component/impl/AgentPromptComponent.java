/*
 * Builds an agent's prompt text from a ModifiedCostar parsed from the prompt data loaded for the
 * agent name. The rendered template is cached in agentPrompt, and placeholders are filled from the
 * map most recently passed to getPrompt(Map). Each setter that changes the costar (language, tools
 * or response type) clears the cache so the next getPrompt renders the template again. Required
 * variable names are pulled from the costar's prompt by a regex and kept.
 */
package com.calvodex.aiagent.common.agent.component.impl;

import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.aiagent.common.agent.component.AgentPromptAdapter;
import com.calvodex.aiagent.common.agent.constants.ComponentType;
import com.calvodex.aiagent.common.executor.constants.AIResponseType;
import com.calvodex.aiagent.common.prompt.ModifiedCostar;
import com.calvodex.aiagent.common.prompt.loader.PromptDataLoader;
import com.calvodex.aiagent.common.prompt.loader.PromptManager;
import com.calvodex.aiagent.common.tools.data.Tool;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AgentPromptComponent<P extends ModifiedCostar> extends BaseAgentComponent implements AgentPromptAdapter {

    private final ModifiedCostar costar;
    private final String agentName;
    private String agentPrompt;
    private Map<String, String> substituteValues;
    private final Set<String> requiredVariables = new HashSet<>();
    /**
     * Captures the trimmed text inside a brace pair: in "Hi { name }" group 1 is "name". A pair
     * holding only spaces, such as "{ }", does not match, because the capture must begin with a
     * non-space character.
     */
    private static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("\\{\\s*(\\S.*?)\\s*\\}");

    public AgentPromptComponent(String componentId, String agentName, Class<P> promptClass) {
        super(componentId, ComponentType.AGENT_PROMPT_COMPONENT);
        this.agentName = agentName;
        this.setPrompt(promptClass);
        // The prompt content comes from the data loaded for agentName, parsed by
        // ModifiedCostar.fromJson.
        this.costar = ModifiedCostar.fromJson(PromptDataLoader.getPromptDataForAgent(agentName));
    }

    private P setPrompt(Class<P> promptClass) {
        PromptManager<P> promptManager = new PromptManager<>(promptClass);
        return promptManager.createPromptClass();
    }

    @Override
    protected void onInitialize() {
        // There is no operation to load prompt as it is loaded on demand
    }

    @Override
    protected void onShutdown() {
        // There is no operation specific to prompt component needed on shutdown
    }

    @Override
    public String getPrompt(Map<String, String> substituteValues) {
        Objects.requireNonNull(substituteValues);

        // The values are kept and applied to the cached template, which stays unchanged, so a
        // later call with other values replaces them and getPrompt() returns the filled prompt.
        this.substituteValues = new HashMap<>(substituteValues);
        return getPrompt();
    }

    @Override
    public String getPrompt() {
        if (this.agentPrompt == null) {
            // Rendering is lazy; the template is built from costar only on first use or after a
            // setter has cleared it.
            this.agentPrompt = this.costar.getPrompt();
        }

        // Before any map is passed, the template is returned with its placeholders intact.
        // Afterwards the substituted result is returned but never stored, so agentPrompt keeps its
        // placeholders for later substitutions.
        return this.substituteValues == null ? this.agentPrompt : PromptManager.substituteVariables(this.agentPrompt, this.substituteValues);
    }

    @Override
    public void setPromptLanguage(String language) {
        if (language == null || language.isEmpty()) {
            // A null or empty language falls back to the display name of the default locale's
            // language, for example "English" for an English locale.
            language = I18NUtil.getDefaultLocale().getDisplayLanguage();
        }
        this.costar.withLanguage(language);
        // Dropping the cache makes the next getPrompt render the template in the new language.
        this.agentPrompt = null;
    }

    @Override
    public Set<String> getRequiredVariables() {
        // Extraction runs only while the set is empty, so once the set is filled it is not
        // recomputed after later language, tool or response-type changes, and a prompt with no
        // placeholders is scanned again on every call.
        if (this.requiredVariables.isEmpty()) {
            Matcher m = PLACEHOLDER_PATTERN.matcher(this.costar.getPrompt());
            while (m.find()) {
                this.requiredVariables.add(m.group(1));
            }
        }
        // The internal set itself is returned, so a caller's changes to it are seen by later
        // calls.
        return this.requiredVariables;
    }

    @Override
    public void withTools(Collection<Tool> tools) {
        this.costar.withTools(tools);
        this.agentPrompt = null;
    }

    @Override
    public void setResponseType(AIResponseType responseType) {
        this.costar.setResponseType(responseType);
        this.agentPrompt = null;
    }

}
