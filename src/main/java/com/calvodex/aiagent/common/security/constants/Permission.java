/*
 * Seven permission constants, covering tools, prompt and context changes, and input/output
 * sanitizing.
 */
package com.calvodex.aiagent.common.security.constants;

public enum Permission {
    EXECUTE_TOOL,
    MANAGE_TOOLS,
    MODIFY_PROMPT,
    MODIFY_CONTEXT,
    DELETE_CONTEXT,
    SANITIZE_INPUT,
    SANITIZE_OUTPUT;
}
