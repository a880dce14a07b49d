/*
 * Before every discovery, full or incremental, deletes all rows of the entity's base table for the
 * app config, so each run rebuilds it. No domain data is loaded, and nothing is done afterwards.
 */
package com.calvodex.wsmfw.apf.discovery.service.profile_transformer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.discovery.dto.APFDiscDataProcessorState;

public class APFDiscAADPolicyHandlerHook extends APFDiscAADHandlerHook {

    @Override
    public void preDiscovery(APFDiscDataProcessorState apfDiscDataProcessorState) throws Exception {
        String tableName = apfDiscDataProcessorState.getApfAppEntity().getBaseTableName();
        Long appConfigId = apfDiscDataProcessorState.getAppConfigId();
        CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(tableName, "APP_CONFIG_ID"), appConfigId, 0));
    }

    @Override
    public void postDiscovery(APFDiscDataProcessorState apfDiscDataProcessorState) {
        // No Implementation
    }
}
