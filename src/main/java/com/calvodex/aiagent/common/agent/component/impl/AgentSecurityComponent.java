/*
 * Gates input and output sanitization behind permission checks held in a PermissionManager, which
 * is either passed in or created new for this component. Permissions are granted from a set or by
 * agent type and are all removed together. sanitizeInput and sanitizeOutput each check their own
 * permission before delegating to their sanitizer, and throw INSUFFICIENT_AGENT_PERMISSION when it
 * is missing.
 */
package com.calvodex.aiagent.common.agent.component.impl;

import com.calvodex.aiagent.common.agent.component.AgentSecurityAdapter;
import com.calvodex.aiagent.common.agent.constants.AgentType;
import com.calvodex.aiagent.common.agent.constants.ComponentType;
import com.calvodex.aiagent.common.exception.AIAgentException;
import com.calvodex.aiagent.common.exception.AIErrorCode;
import com.calvodex.aiagent.common.exception.codes.AIAgentStatusCode;
import com.calvodex.aiagent.common.security.InputSanitizer;
import com.calvodex.aiagent.common.security.OutputSanitizer;
import com.calvodex.aiagent.common.security.PermissionManager;
import com.calvodex.aiagent.common.security.constants.Permission;

import java.util.Set;

public class AgentSecurityComponent extends BaseAgentComponent implements AgentSecurityAdapter {

    private final String agentName;
    private final PermissionManager permissionManager;

    /**
     * The given manager is used as is, so any permissions it already holds apply from the start.
     */
    public AgentSecurityComponent(String componentId, String agentName, PermissionManager permissionManager) {
        super(componentId, ComponentType.AGENT_SECURITY_COMPONENT);
        this.agentName = agentName;
        this.permissionManager = permissionManager;
    }

    public AgentSecurityComponent(String componentId, String agentName) {
        super(componentId, ComponentType.AGENT_SECURITY_COMPONENT);
        this.agentName = agentName;
        // Starts from a new PermissionManager with whatever permissions its constructor sets up.
        this.permissionManager = new PermissionManager();
    }

    @Override
    protected void onInitialize() {
        // There is no initialization specific to security component
    }

    @Override
    protected void onShutdown() {
        // There is no operation specific to security component needed on shutdown
    }

    @Override
    public boolean isPermitted(Permission permission) {
        return this.permissionManager.hasPermission(permission);
    }

    @Override
    public void registerPermissions(Set<Permission> permissions) {
        this.permissionManager.assignPermissions(permissions);
    }

    @Override
    public void removePermissions() {
        this.permissionManager.clearPermissions();
    }

    /**
     * Delegates to setPermissions(agentType), so what is granted depends on the agent type passed
     * in.
     */
    public void addPermissions(AgentType agentType) {
        this.permissionManager.setPermissions(agentType);
    }

    @Override
    public String sanitizeInput(String input) throws AIAgentException {
        // Only SANITIZE_INPUT allows this call; holding SANITIZE_OUTPUT alone is not enough.
        if (this.isPermitted(Permission.SANITIZE_INPUT)) {
            return InputSanitizer.sanitizeInput(input);
        }
        // When permission is denied the method throws instead of returning the input unsanitized.
        throw AIErrorCode.get(AIAgentStatusCode.INSUFFICIENT_AGENT_PERMISSION);
    }

    @Override
    public String sanitizeOutput(String llmOutput) throws AIAgentException {
        if (this.isPermitted(Permission.SANITIZE_OUTPUT)) {
            return OutputSanitizer.sanitizeOutput(llmOutput);
        }
        // Without SANITIZE_OUTPUT the method throws instead of returning the raw llmOutput.
        throw AIErrorCode.get(AIAgentStatusCode.INSUFFICIENT_AGENT_PERMISSION);
    }

}
