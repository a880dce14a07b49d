/*
 * Pairs an application entity id, held as a String, with metadata of generic type T, both fixed at
 * construction; serializing it requires the metadata object itself to be serializable.
 */
package com.calvodex.wsmfw.apf.mgmtfw.common.dto;

import java.io.Serializable;

public class MgmtFwAppUniqueIdVsMetaData<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String appEntityUniqueId;
    private final T metaData;

    public MgmtFwAppUniqueIdVsMetaData(String appEntityUniqueId, T metaData) {
        this.appEntityUniqueId = appEntityUniqueId;
        this.metaData = metaData;
    }

    public String getAppEntityUniqueId() {
        return appEntityUniqueId;
    }

    public T getMetaData() {
        return metaData;
    }
}
