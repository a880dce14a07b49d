/*
 * Bundles one sync request: per-application data objects, an operation name, a primary application
 * config id and two flags, all fixed at construction.
 */
package com.calvodex.wsmfw.apf.mgmtfw.common.dto;

import java.util.List;

public class MgmtFwSyncRequest {

    /**
     * A primitive, so never null, unlike isAppSpecific, which is a Boolean and may be null.
     */
    private final boolean isZohoDirMgmtIncluded;
    private final String mgmtTaskOperation;
    private final Boolean isAppSpecific;
    private final Long primaryAppConfigId;
    private final List<MgmtFwSyncRequestDataObject> requestDataObjectList;

    /**
     * Parameter order differs from field order: the primitive flag comes first, then the data
     * object list, then the operation name.
     */
    public MgmtFwSyncRequest(boolean isZohoDirMgmtIncluded, List<MgmtFwSyncRequestDataObject> requestDataObjectList, String mgmtTaskOperation, Boolean isAppSpecific, Long primaryAppConfigId){
        this.isZohoDirMgmtIncluded = isZohoDirMgmtIncluded;
        this.requestDataObjectList = requestDataObjectList;
        this.mgmtTaskOperation = mgmtTaskOperation;
        this.isAppSpecific = isAppSpecific;
        this.primaryAppConfigId = primaryAppConfigId;
    }

    public Boolean getIsAppSpecific(){ return this.isAppSpecific;}

    public boolean isZohoDirMgmtIncluded() {return this.isZohoDirMgmtIncluded;}

    public String getMgmtTaskOperation() {
        return mgmtTaskOperation;
    }

    public Long getPrimaryAppConfigId(){ return this.primaryAppConfigId;}

    public List<MgmtFwSyncRequestDataObject> getRequestDataObjectList() {
        return requestDataObjectList;
    }
}
