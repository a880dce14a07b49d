/*
 * Carries one entity's management entity id, application entity id and application config id
 * together with a map of attribute values; all four are set once in the constructor and only read
 * afterwards through the getters.
 */
package com.calvodex.wsmfw.apf.mgmtfw.common;

import java.io.Serializable;
import java.util.Map;

public class MgmtFwEntityDetails implements Serializable {

    private static final long serialVersionUID = -7374713454986785874L;

    private final Long mgmtEntityUniqueId;
    private final Long appEntityUniqueId;
    private final Long appConfigId;
    /**
     * Stored and returned by reference, not copied, so changes through the caller's map or through
     * getAttributeMap show up here, and Java serialization needs the map and its values to be
     * serializable.
     */
    private final Map<String, Object> attributeMap;

    public MgmtFwEntityDetails(Long mgmtEntityId, Long appEntityUniqueId, Long appConfigId, Map<String, Object> attributeMap){
        this.mgmtEntityUniqueId = mgmtEntityId;
        this.appEntityUniqueId = appEntityUniqueId;
        this.appConfigId = appConfigId;
        this.attributeMap = attributeMap;
    }

    public Long getMgmtEntityUniqueId() {
        return mgmtEntityUniqueId;
    }

    public Long getAppEntityUniqueId() {
        return appEntityUniqueId;
    }

    public Long getAppConfigId() {
        return appConfigId;
    }

    public Map<String, Object> getAttributeMap() {
        return attributeMap;
    }
}
