package com.calvodex.adap.dataengine.xnode.terminal;

/**
 * Role of the user in a terminal session. ADMIN may run every command; USER may run everything
 * except the "admin" commands. Access to a command type covers the types whose ids start with it.
 */
public enum TerminalRole {
    ADMIN(TerminalCmdType.ROOT),
    /**
     * USER's list leaves out the admin command types.
     */
    USER(TerminalCmdType.HELP, TerminalCmdType.DR, TerminalCmdType.ACCOUNT, TerminalCmdType.EXIT);

    private final TerminalCmdType[] allowedCmdTypes;

    TerminalRole(TerminalCmdType... allowedCmdTypes) {
        this.allowedCmdTypes = allowedCmdTypes;
    }

    public boolean hasAccess(TerminalCmdType cmdType) {
        // A null type is refused rather than matched.
        if (cmdType == null) {
            return false;
        }
        for (TerminalCmdType allowed : allowedCmdTypes) {
            // Prefix match on ids: allowing a type also allows every type whose id begins with its
            // id. ADMIN reaches a command only if ROOT's id is a prefix of it.
            if (cmdType.getId().startsWith(allowed.getId())) {
                return true;
            }
        }
        return false;
    }
}
