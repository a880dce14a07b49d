/*
 * Carries a rule result's status and value, which are fixed at construction, plus a result id and
 * response type that are filled in later through setters.
 */
package com.calvodex.ads.fw.common.compliance.analyzer.data;

public class ComplianceRuleResultDetails {
    /**
     * Null until setResultId is called.
     */
    private Long resultId;
    private final Long status;
    private final String value;
    /**
     * Null until setResponseType is called; the constructor does not set it.
     */
    private String responseType;


    public ComplianceRuleResultDetails(Long status, String value) {
        this.status = status;
        this.value = value;
    }

    public Long getResultId() {
        return resultId;
    }

    public void setResultId(Long resultId) {
        this.resultId = resultId;
    }

    public Long getStatus() {
        return status;
    }

    public String getValue() {
        return value;
    }

    public String getResponseType() {
        return responseType;
    }

    public void setResponseType(String responseType) {
        this.responseType = responseType;
    }
}
