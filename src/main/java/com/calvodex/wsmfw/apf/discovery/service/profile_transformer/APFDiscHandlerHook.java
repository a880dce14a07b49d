/*
 * Declares the base hook type and a set of optional nested capability interfaces that a hook opts
 * into by implementing them. The AD hook, for example, takes Discovery, DBCustomizedValue,
 * CommonAttributeLookup and RangedAttributeLookup. The base interface declares no methods itself
 * and only extends Serializable, so a hook can be serialized together with whatever holds it.
 */
package com.calvodex.wsmfw.apf.discovery.service.profile_transformer;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.ds.query.Criteria;
import com.calvodex.wsmfw.apf.applications.attributes.model.APFAttribute;
import com.calvodex.wsmfw.apf.applications.entity.APFAppEntity;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants.APFEntityType;
import com.calvodex.wsmfw.apf.discovery.dto.APFDiscChangesetDTO;
import com.calvodex.wsmfw.apf.discovery.dto.APFDiscDataProcessorState;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public interface APFDiscHandlerHook extends Serializable {

    /**
     * Brackets a discovery run; the AD hook builds state in preDiscovery that its value lookups
     * need, and clears it in postDiscovery.
     */
    interface Discovery {
        void preDiscovery(APFDiscDataProcessorState dataProcessorState) throws Exception;

        void postDiscovery(APFDiscDataProcessorState dataProcessorState) throws Exception;
    }

    interface CustomBatch {
        int getBatchSize();

        int getBulkBatchSize();
    }

    interface RowIgnore {
        boolean shouldIgnoreRow(JSONObject changesRow);
    }

    interface NullGuidIgnore {
        boolean shouldIgnoreNullGuidRow();
    }

    /**
     * Returns the stored value for one column from a raw change row; the AD implementation returns
     * null when the row yields no value.
     */
    interface DBCustomizedValue {
        Object getDBCustomizedValue(JSONObject changesRow, APFAttribute attributeProp, APFEntityType entityType) throws Exception;
    }

    interface CTextTransformer {
        Object getCTextTransformedValue(ColumnDefinition columnDefinition, String tableColumnName, String string);
    }

    interface CustomCriteria {
        Criteria getInsertCriteria(String tableName,String identityField);

        Criteria getUpdateCriteria(String tableName,String identityField);
    }

    interface DataSubscriber {
        List<String> getTransformedData(Object data);
    }

    interface RestDataFetchProps {
        Map<Long,HashMap<Object,Object>> getRestPropertiesMap(APFDiscDataProcessorState dataProcessorState) throws Exception;
    }

    interface RestDataFetchProcessNameProvider {
        String getEventName(APFDiscDataProcessorState dataProcessorState, String defaultEventName);

        String getActionName(APFDiscDataProcessorState dataProcessorState, String defaultActionName);
    }

    interface RestDataFetchCallbackHandler {
        boolean shouldSkipAction(APFDiscDataProcessorState dataProcessorState, String actionName) throws Exception;
    }

    interface DataFetchCallback {
        String getDataFetchCallBackClassName(long appConfigId, APFAppEntity appEntity, String invokingJobID);
    }

    interface RestBulkDataFetchProps {
        HashMap<Object, Object> getEventProperties(boolean action, Long appConfigID, Long objectIdentifier, APFAppEntity appEntity) throws Exception;
    }

    /**
     * Declares initialization of a further lookup map and translation of one or several
     * distinguished names into unique ids for an app config and entity.
     */
    interface CachePopulate {
        void initializeOtherMap(long appConfigId, APFAppEntity appEntity) throws Exception;

        String getUniqueId(Long appConfigId, Long entityId, String distinguishedName) throws Exception;

        List<String> getUniqueIds(Long appConfigId, Long entityId, String[] distinguishedName) throws Exception;
    }

    /**
     * Receives each batch of incoming changesets; the AD implementations use it to refresh their
     * unique-id lookup maps and membership cache.
     */
    interface CommonAttributeLookup {
        void notifyIncomingEntities(long appConfigId, APFAppEntity appEntity, long discProfileId, List<APFDiscChangesetDTO> changesetDTOList) throws Exception;

    }

    /**
     * Receives the ids of groups whose data changed, so implementations can drop the membership
     * data derived from them.
     */
    interface RangedAttributeLookup {
        void notifyModifiedGroupEntities(long appConfigId, APFAppEntity appEntity, long discProfileId, List<Long> groupIds) throws Exception;
    }

}
