package com.calvodex.aiagent.common.security;

import com.calvodex.aiagent.common.agent.constants.AgentType;
import com.calvodex.aiagent.common.security.constants.Permission;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

/**
 * Manages permissions for an agent, ensuring that only authorized actions can be performed.
 */
public class PermissionManager {
    /**
     * EnumSet keeps this fixed template; setPermissions copies it into the instance set, so
     * revoking a permission on one manager does not alter the template.
     */
    private static final Set<Permission> REACTIVE_AGENT_PERMISSIONS =
            EnumSet.of(Permission.SANITIZE_INPUT, Permission.SANITIZE_OUTPUT,
                    Permission.EXECUTE_TOOL, Permission.MANAGE_TOOLS, Permission.MODIFY_PROMPT,
                    Permission.MODIFY_CONTEXT);

    /**
     * A HashSet, so duplicate permissions collapse and membership checks use the enum's identity.
     */
    private final Set<Permission> permissions = new HashSet<>();

    public PermissionManager() {

    }

    /**
     * Constructs a {@code PermissionManager} with an initial set of permissions.
     *
     * @param initialPermissions The permissions to assign initially.
     */
    public PermissionManager(Set<Permission> initialPermissions) {
        if (initialPermissions != null) {
            // The initial set is copied in, so later changes to the caller's set do not affect
            // this manager.
            permissions.addAll(initialPermissions);
        }
    }

    /**
     * Adds one or more permissions to this agent.
     *
     * @param newPermissions The permissions to add.
     */
    public void assignPermissions(Set<Permission> newPermissions) {
        if (newPermissions != null) {
            permissions.addAll(newPermissions);
        }
    }

    /**
     * Checks if the agent has a specific permission.
     *
     * @param permission The permission to check.
     * @return {@code true} if the agent has the specified permission, otherwise {@code false}.
     */
    public boolean hasPermission(Permission permission) {
        return permissions.contains(permission);
    }

    /**
     * Returns an unmodifiable set of all permissions for this agent.
     * This prevents modification of the permission set from outside,
     * ensuring controlled access.
     *
     * @return An unmodifiable {@code Set} of {@link Permission}s.
     */
    public Set<Permission> getPermissions() {
        // The view is read-only but live, so later assign or revoke calls show through it.
        return Collections.unmodifiableSet(permissions);
    }

    /**
     * Removes a permission from this agent.
     *
     * @param permission The permission to remove.
     */
    public void revokePermission(Permission permission) {
        permissions.remove(permission);
    }

    /**
     * Replaces the permissions with those of the provided {@link AgentType}.
     * Currently, supports configuring permissions for {@link AgentType#REACTIVE} agents.
     * Leaves no permissions if no specific type is matched.
     *
     * @param agentType The type of the agent for which permissions should be set.
     */
    public void setPermissions(AgentType agentType) {
        // The set is cleared first, so permissions assigned earlier are dropped, not merged; any
        // type other than REACTIVE leaves the set empty.
        clearPermissions();
        // A null agentType throws NullPointerException here, and it does so after the clear, so
        // the set is left empty.
        switch (agentType) {
            case REACTIVE:
                permissions.addAll(REACTIVE_AGENT_PERMISSIONS);
                break;
            default:
                break;
        }
    }

    /**
     * Clears all existing permissions for this agent.
     * The permission set will be empty after this call.
     */
    public void clearPermissions() {
        permissions.clear();
    }
}
