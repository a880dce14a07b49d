package com.calvodex.wsmfw.apf.discovery.dto;

/**
 * DTO to store Domain Info (like Domain unique id, pwd expiry days) for AAD Apps.
 */
public class APFAADDomainInfoDTO {
    /**
     * Both values are boxed and stored as given, so either may be null; callers unbox at their own
     * risk.
     */
    private final Long domainUniqueId;
    private final Long domainPwdExpiryDays;

    /**
     * Constructor to initialize APFAADDomainInfoDTO.
     * @param domainUniqueId Domain unique id
     * @param domainPwdExpiryDays Domain password expiry days
     */
    public APFAADDomainInfoDTO(Long domainUniqueId, Long domainPwdExpiryDays) {
        this.domainUniqueId = domainUniqueId;
        this.domainPwdExpiryDays = domainPwdExpiryDays;
    }

    public Long getDomainUniqueId() {
        return domainUniqueId;
    }

    public Long getDomainPwdExpiryDays() {
        return domainPwdExpiryDays;
    }
}
