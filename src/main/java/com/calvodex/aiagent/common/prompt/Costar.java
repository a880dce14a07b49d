/*
 * Holds the six CO-STAR text sections and renders them as one prompt. Each section that is present
 * is written as its label, a blank line and its text, and sections are joined by a "===" separator
 * line. Language and response type are kept for callers but do not appear in the rendered text,
 * and tools are ignored.
 */
package com.calvodex.aiagent.common.prompt;

import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.aiagent.common.executor.constants.AIResponseType;
import com.calvodex.aiagent.common.tools.data.Tool;

import java.util.Collection;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

import org.json.JSONObject;

@SuperBuilder(toBuilder = true)
@NoArgsConstructor
@Setter(AccessLevel.PROTECTED)
@Getter
public class Costar implements Prompts{
    private String context;
    private String objective;
    private String style;
    private String tone;
    private String audience;
    private String response;
    @Builder.Default
    private String language = I18NUtil.getDefaultLocale().getDisplayLanguage();
    @Builder.Default
    private AIResponseType responseType = AIResponseType.TEXT;

    /**
     * Absent keys become null, so their sections are left out of the prompt. Language defaults to
     * the display name of the default locale, and the response type stays at its TEXT default.
     */
    public static Costar fromJson(JSONObject json) {
        return Costar.builder()
                .context(json.optString("context", null))
                .objective(json.optString("objective", null))
                .style(json.optString("style", null))
                .tone(json.optString("tone", null))
                .audience(json.optString("audience", null))
                .response(json.optString("response", null))
                .language(json.optString("language", I18NUtil.getDefaultLocale().getDisplayLanguage()))
                .build();
    }

    @Override
    public String getPrompt() {
        StringBuilder sb = new StringBuilder(1024);
        appendSection(sb, "CONTEXT", this.context);
        appendSection(sb, "OBJECTIVE", this.objective);
        appendSection(sb, "STYLE", this.style);
        appendSection(sb, "TONE", this.tone);
        appendSection(sb, "AUDIENCE", this.audience);
        appendSection(sb, "RESPONSE", this.response);
        return sb.length() > 0 ? sb.toString() : "";
    }

    /**
     * Skips null values and writes the separator only after existing content. For example, context
     * "A" and objective "B" render as CONTEXT, a blank line and A, then the separator, then
     * OBJECTIVE, a blank line and B. An empty string still produces a labelled section.
     */
    protected void appendSection(StringBuilder sb, String label, String value) {
        if (value != null) {
            if (sb.length() > 0) {
                sb.append("\n\n===\n\n");
            }
            sb.append(label).append("\n\n").append(value);
        }
    }

    @Override
    public void withLanguage(String language) {
        // Null or empty input keeps the current language.
        if(language != null && !language.isEmpty()) {
            this.language = language;
        }
    }

    @Override
    public void withTools(Collection<Tool> toolList) {
        //ignored
    }

    @Override
    public void setResponseType(AIResponseType responseType) {
        this.responseType = responseType;
    }

    @Override
    public AIResponseType getResponseType() {
        return responseType;
    }
}
