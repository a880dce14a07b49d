/*
 * Processes a fetched discovery data file for a cloud profile through an attribute processor.
 * handleInitialization fails unless a current user id is set. processData first marks the
 * discovery process as processing received data, then runs the attribute processor's
 * pre-discovery, received-data and post-discovery steps, in that order. The ignore-new-data flag
 * is read once from the profile's extended properties when the object is built. The completion,
 * failure and clean-up hooks do nothing.
 */
package com.calvodex.wsmfw.apf.discovery.sas.service.data_processor;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.wsmfw.apf.discovery.dto.APFDiscDataProcessorState;
import com.calvodex.wsmfw.apf.discovery.dto.APFDiscoveryConfigDTO;
import com.calvodex.wsmfw.apf.discovery.enums.APFDiscProfileStatus;
import com.calvodex.wsmfw.apf.discovery.exception.APFDiscException;
import com.calvodex.wsmfw.apf.discovery.props.APFDiscProps;
import com.calvodex.wsmfw.apf.discovery.service.data_processor.APFDiscAttributeProcessorImpl;
import com.calvodex.wsmfw.apf.discovery.service.data_processor.APFDiscDataProcessor;
import com.calvodex.wsmfw.apf.discovery.util.APFDiscUtil;

import java.util.Objects;

public class APFDiscCloudDataProcessor implements APFDiscDataProcessor {

    protected final APFDiscAttributeProcessorImpl attributeProcessor;
    protected final APFDiscDataProcessorState dataProcessorState;
    protected final APFDiscoveryConfigDTO discoveryConfigDTO;
    protected final boolean ignoreNewData;

    public APFDiscCloudDataProcessor(APFDiscAttributeProcessorImpl attributeProcessor, APFDiscDataProcessorState dataProcessorState, APFDiscoveryConfigDTO discoveryConfigDTO) {
        this.attributeProcessor = attributeProcessor;
        this.dataProcessorState = dataProcessorState;
        this.discoveryConfigDTO = discoveryConfigDTO;
        // Computed once here, so later changes to the profile's extended properties do not affect
        // this instance.
        this.ignoreNewData = APFDiscUtil.shouldIgnoreNewData(this.dataProcessorState.getDiscProfileExtendedProps());
    }

    @Override
    public void handleInitialization() throws Exception {
        // Fails before any data is processed; the exception message refers to the id as zuid.
        if (Objects.isNull(APFDiscProps.getCurrentUserId())) {
            throw new APFDiscException("zuid is not set in the dataFetch callback");
        }
    }

    @Override
    public void processData(String fileName) throws Exception {
        // Collects the status code of every completed profile status into an array, so they can be
        // matched in a single criteria on PROFILE_STATUS.
        Integer[] discProfileCompletedStatus = APFDiscProfileStatus.getCompletedStatus().stream().map(APFDiscProfileStatus::getStatusCode).toArray(Integer[]::new);
        Criteria criteria = new Criteria(Column.getColumn("APFDiscHistoryVsDiscProfiles", "PROFILE_STATUS"), discProfileCompletedStatus, 9);
        // The status and its remark key are written before any data is processed, so the process
        // shows as processing even if a later step throws.
        APFDiscUtil.updateDiscProcessStatusWithRemarks(dataProcessorState.getDiscProcessId(), APFDiscProfileStatus.PROCESSING_RECEIVED_DATA, "apf.discovery.status.processing_data_started", criteria);

        try {
            attributeProcessor.preDiscovery(dataProcessorState);
            // Whether deletions are applied and whether new data is ignored come from the config
            // DTO and the constructor flag respectively.
            attributeProcessor.processReceivedData(fileName, discoveryConfigDTO.isDeleteImplRequired(), ignoreNewData);
        } finally {
            // Runs in finally so post-discovery happens even when pre-discovery or processing
            // throws; the exception still propagates to the caller afterwards.
            attributeProcessor.postDiscovery(dataProcessorState);
        }
    }

    @Override
    public void handleCompletion() throws Exception {

    }

    @Override
    public void handleFailure() {

    }

    @Override
    public void handleCleanUp() {

    }
}
