package com.calvodex.aiagent.common.agent.component;

import com.calvodex.aiagent.common.exception.AIAgentException;
import com.calvodex.aiagent.common.security.constants.Permission;

import java.util.Set;

/**
 * This interface manages operations related to permissions and sanitization,
 * ensuring security policies are enforced for agent actions.
 *
 * @see Permission
 */
public interface AgentSecurityAdapter extends AgentComponent {

    /**
     * Checks whether the agent has the specified permission.
     *
     * @param permission the {@link Permission} to check
     * @return true if the permission is granted; false otherwise
     */
    boolean isPermitted(Permission permission);

    /**
     * Registers a set of permissions for the agent.
     *
     * @param permissions the set of {@link Permission}s to register
     */
    void registerPermissions(Set<Permission> permissions);

    /**
     * Removes all registered permissions for the agent.
     */
    void removePermissions();

    /**
     * Sanitizes input data to remove or escape potentially harmful content.
     *
     * @param input the input string to sanitize
     * @return the sanitized input string
     * @throws AIAgentException if the agent lacks the required permission
     */
    String sanitizeInput(String input) throws AIAgentException;

    /**
     * Sanitizes output data from LLMs or other sources to ensure safety.
     *
     * @param llmOutput the output string to sanitize
     * @return the sanitized output string
     * @throws AIAgentException if the agent lacks the required permission
     */
    String sanitizeOutput(String llmOutput) throws AIAgentException;

}
