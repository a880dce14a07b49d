/*
 * Holds the sync input for one application entity under one application config, its list of file
 * name sets and the isGUIDAvailable flag; instances travel in the list held by MgmtFwSyncRequest.
 */
package com.calvodex.wsmfw.apf.mgmtfw.common.dto;

import java.io.Serializable;
import java.util.List;

public class MgmtFwSyncRequestDataObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long appConfigId;
    private final Long appEntityId;
    /**
     * Each element names an input file, a succeeded file and a failed file; the list is kept by
     * reference, not copied.
     */
    private final List<MgmtFwSyncFileMeta> mgmtSyncFileMetaList;
    private final boolean isGUIDAvailable;

    public MgmtFwSyncRequestDataObject(Long appConfigId, Long appEntityId, List<MgmtFwSyncFileMeta> mgmtSyncFileMetaList, boolean isGUIDAvailable) {
        this.appConfigId = appConfigId;
        this.appEntityId = appEntityId;
        this.mgmtSyncFileMetaList = mgmtSyncFileMetaList;
        this.isGUIDAvailable = isGUIDAvailable;
    }

    public Long getAppConfigId() {
        return appConfigId;
    }

    public Long getAppEntityId() {
        return appEntityId;
    }

    public List<MgmtFwSyncFileMeta> getMgmtSyncFileMetaList() {
        return mgmtSyncFileMetaList;
    }

    public boolean isGUIDAvailable() {
        return isGUIDAvailable;
    }
}
