/*
 * Lists the audit log sources, each with a numeric id and a content type string, which is null for
 * the PowerShell and Graph API sources. A static map built once at class load resolves an id back
 * to its constant.
 */
package com.calvodex.o365.server.audit;

import java.util.HashMap;
import java.util.Map;

public enum AuditLogSourceType {

    AUDIT_POWERSHELL_SOURCE(1, null),
    AUDIT_EXCHANGE(2, "Audit.Exchange"),
    AUDIT_AZURE(3, "Audit.AzureActiveDirectory"),
    AUDIT_GENERAL(4, "Audit.General"),
    AUDIT_SHAREPOINT(5, "Audit.SharePoint"),
    AUDIT_GRAPH_API(6, null);
    
    private int id = 0;
    private String value = null;
    
    private static final Map<Integer, AuditLogSourceType> LOOKUP = new HashMap<>();
    
    static {
        // Runs after all constants exist. Every id is distinct, so no entry overwrites another.
        for (AuditLogSourceType auditLogSourceType : AuditLogSourceType.values()) {
            LOOKUP.put(auditLogSourceType.getId(), auditLogSourceType);
        }
    }
    
    private AuditLogSourceType(int id, String value) {
        this.id = id;
        this.value = value;
    }

    public int getId() {
        return id;
    }
    
    public String getValue() {
        return value;
    }
    
    /**
     * Returns null for any id with no constant, such as 0 or 7.
     */
    public static AuditLogSourceType getAuditLogSoureType(int id) {
        return LOOKUP.get(id);
    }
}
