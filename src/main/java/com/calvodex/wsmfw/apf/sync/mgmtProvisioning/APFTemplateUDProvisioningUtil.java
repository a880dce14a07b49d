/*
 * Builds a cache name per task by appending taskId to a fixed prefix.
 */
package com.calvodex.wsmfw.apf.sync.mgmtProvisioning;

public class APFTemplateUDProvisioningUtil {

    public static String getCacheNameForMgmtIdVsAaaEntityId(Long taskId) {
        return "MGMT_UNIQUE_ID_VS_AAA_ENTITY_ID_"+taskId;
    }
}
