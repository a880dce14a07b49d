package com.calvodex.wsmfw.apf.cache.membership_cache.dto;

public class APFUserDNObjectOUDNDTO {

    private final Long objectId;
    private final String ouDNName;
    private final String objectDN;

    /**
     * Argument order is id, then OU DN, then object DN; swapping the two strings compiles silently
     * because both are String.
     */
    public APFUserDNObjectOUDNDTO(Long objectId, String ouDNName, String objectDN) {
        this.objectId = objectId;
        this.ouDNName = ouDNName;
        this.objectDN = objectDN;
    }

    public Long getObjectId() {
        return objectId;
    }

    public String getOuDNName() {
        return ouDNName;
    }

    public String getObjectDN() {
        return objectDN;
    }
}
