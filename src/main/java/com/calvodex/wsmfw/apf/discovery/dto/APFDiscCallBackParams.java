/*
 * Serializable, immutable bundle of the identifiers handed to a discovery callback: a string
 * reference id plus process, history, app config, profile and zuid ids, all fixed at construction.
 */
package com.calvodex.wsmfw.apf.discovery.dto;

import java.io.Serializable;

public class APFDiscCallBackParams implements Serializable {

    private final String refId;
    private final Long discProcessId;
    private final Long discHistoryId;
    private final Long appConfigId;
    private final Long discProfileId;
    private final Long zuid;

    /**
     * The history id is the last constructor parameter, although it is declared second among the
     * fields, so positional callers must pass it after zuid.
     */
    public APFDiscCallBackParams(String refId, Long discProcessId, Long appConfigId, Long discProfileId, Long zuid, Long discHistoryId) {
        this.refId = refId;
        this.discProcessId = discProcessId;
        this.appConfigId = appConfigId;
        this.discProfileId = discProfileId;
        this.zuid = zuid;
        this.discHistoryId = discHistoryId;
    }

    public String getRefId() {
        return refId;
    }

    public Long getDiscProcessId() {
        return discProcessId;
    }

    public Long getDiscHistoryId() {
        return discHistoryId;
    }

    public Long getAppConfigId() {
        return appConfigId;
    }

    public Long getDiscProfileId() {
        return discProfileId;
    }

    public Long getZuid() {
        return zuid;
    }
}
