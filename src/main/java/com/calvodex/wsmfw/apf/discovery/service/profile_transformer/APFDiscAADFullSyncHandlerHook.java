/*
 * On a full sync, deletes every row of the entity's base table for the current app config before
 * discovery, so the run repopulates it. Incremental runs keep existing rows.
 */
package com.calvodex.wsmfw.apf.discovery.service.profile_transformer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.discovery.dto.APFDiscDataProcessorState;

/**
 * Hook for AAD Profile to cleanup the entity table before full sync
 */
public class APFDiscAADFullSyncHandlerHook extends APFDiscAADHandlerHook {

    /**
     * This replaces the parent's domain loading, so these hooks leave the domain map empty and
     * domain-derived user values resolve to null.
     */
    @Override
    public void preDiscovery(APFDiscDataProcessorState apfDiscDataProcessorState) throws Exception {
        if (apfDiscDataProcessorState.isFullSync()) {
            String tableName = apfDiscDataProcessorState.getApfAppEntity().getBaseTableName();
            Long appConfigId = apfDiscDataProcessorState.getAppConfigId();
            CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(tableName, "APP_CONFIG_ID"), appConfigId, 0));
        }
    }

    /**
     * Does nothing, so the parent's clearing of the domain map does not happen.
     */
    @Override
    public void postDiscovery(APFDiscDataProcessorState apfDiscDataProcessorState) {
        // No Implementation
    }
}
