/*
 * Maps one management entity id, a Long, to its application entity id, a String, as a pair fixed
 * at construction.
 */
package com.calvodex.wsmfw.apf.mgmtfw.common.dto;

import java.io.Serializable;

public class MgmtFwEntityIdVsAppUniqueId implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long mgmtEntityUniqueId;
    /**
     * A String here, while MgmtFwEntityDetails keeps its application entity id as a Long.
     */
    private final String appEntityUniqueId;

    public MgmtFwEntityIdVsAppUniqueId(Long mgmtEntityUniqueId, String appEntityUniqueId) {
        this.mgmtEntityUniqueId = mgmtEntityUniqueId;
        this.appEntityUniqueId = appEntityUniqueId;
    }

    public Long getMgmtEntityUniqueId() {
        return mgmtEntityUniqueId;
    }

    public String getAppEntityUniqueId() {
        return appEntityUniqueId;
    }
}
