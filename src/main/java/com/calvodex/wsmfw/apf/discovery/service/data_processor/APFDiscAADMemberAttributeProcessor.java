/*
 * Adds member rows to the ranged-attribute processing it extends. Each step first runs the
 * inherited logic. When the inherited front-link entity is a group, it then repeats the step for
 * extra member types. Building rows adds device and service-principal members. Building deletion
 * rows adds only service-principal members.
 */
package com.calvodex.wsmfw.apf.discovery.service.data_processor;

import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants;
import com.calvodex.wsmfw.apf.discovery.dto.APFDiscDataProcessorState;

import java.util.Map;

public class APFDiscAADMemberAttributeProcessor extends APFDiscAADRangedAttributeProcessor {
    public APFDiscAADMemberAttributeProcessor(APFDiscDataProcessorState apfDiscDataProcessorState) throws Exception {
        super(apfDiscDataProcessorState);
    }

    protected void constructRowData(Long frontLinkObjectID, TableFileParams tableFileParams, Map<String, String> guidVsNullUniqueIds) throws Exception {
        super.constructRowData(frontLinkObjectID, tableFileParams, guidVsNullUniqueIds);
        // The type check reads the inherited front-link entity, so that entity must already be set
        // when these methods are called.
        if (rangedAttributeFrontLinkObjectAppEntity.getEntityType().equals(ApplicationConstants.APFEntityType.GROUP)) {
            constructRowData(frontLinkObjectID, tableFileParams, ApplicationConstants.APFEntityType.DEVICE, guidVsNullUniqueIds);
            constructRowData(frontLinkObjectID, tableFileParams, ApplicationConstants.APFEntityType.SERVICE_PRINCIPAL, guidVsNullUniqueIds);
        }
    }

    protected void constructFrontLinkBackLinkDeletionRowData(TableFileParams tableFileParams, Long frontLinkObjectId, Map<String, String> guidVsNullUniqueIds) throws Exception {
        super.constructFrontLinkBackLinkDeletionRowData(tableFileParams, frontLinkObjectId, guidVsNullUniqueIds);
        // Device members get no extra deletion rows here; only the service-principal overload is
        // invoked.
        if (rangedAttributeFrontLinkObjectAppEntity.getEntityType().equals(ApplicationConstants.APFEntityType.GROUP)) {
            constructFrontLinkBackLinkDeletionRowData(tableFileParams, ApplicationConstants.APFEntityType.SERVICE_PRINCIPAL, frontLinkObjectId, guidVsNullUniqueIds);
        }
    }

}
