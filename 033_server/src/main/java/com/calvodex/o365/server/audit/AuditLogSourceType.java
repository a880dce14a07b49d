/*
 * Maps numeric audit log source ids to source names, using an id-to-constant table built once when
 * the enum loads.
 */
package com.calvodex.o365.server.audit;

import java.util.HashMap;
import java.util.Map;

public enum AuditLogSourceType {
    /**
     * Has no source name, so getValue returns null for this constant.
     */
    AUDIT_POWERSHELL_SOURCE(1, null),
    AUDIT_EXCHANGE(2, "Audit.Exchange"),
    AUDIT_AZURE(3, "Audit.AzureActiveDirectory"),
    AUDIT_GENERAL(4, "Audit.General"),
    AUDIT_SHAREPOINT(5, "Audit.SharePoint");

    private int id;
    private String value;

    AuditLogSourceType(int id, String value) {
        this.id = id;
        this.value = value;
    }

    public int getId() {
        return id;
    }

    public String getValue() {
        return value;
    }

    private static final Map<Integer, AuditLogSourceType> LOOKUP = new HashMap<Integer, AuditLogSourceType>();
    static {
        for (AuditLogSourceType auditLogSourceType : AuditLogSourceType.values()){
            LOOKUP.put(auditLogSourceType.getId(), auditLogSourceType);
        }
    }

    /**
     * Looks the id up in LOOKUP. An id with no constant, such as 0 or 6, returns null.
     */
    public static AuditLogSourceType getAuditLogSoureType(int id){
        return LOOKUP.get(id);
    }
}
