/*
 * Runs a Zoho data fetch inside the publisher's lifecycle on the calling thread. It calls
 * initialize, the subclass's object fetch and complete in that order, and calls notifyFailure and
 * wraps the exception on any failure. cleanup runs in every case, and success reports
 * DATA_FETCH_INITIATED_SYNCHRONOUS.
 */
package com.calvodex.wsmfw.apf.discovery.sas.service.data_fetch_handler.zoho;

import com.calvodex.wsmfw.apf.discovery.dto.APFDataFetchResponseDTO;
import com.calvodex.wsmfw.apf.discovery.dto.APFDiscDataProcessorState;
import com.calvodex.wsmfw.apf.discovery.enums.APFDiscDataFetchInitiationStatus;
import com.calvodex.wsmfw.apf.discovery.exception.APFDiscException;
import com.calvodex.wsmfw.apf.discovery.service.data_fetch_handler.APFDataFetchHandler;
import com.calvodex.wsmfw.apf.discovery.service.data_pub_sub.APFDiscDataPublisher;
import com.calvodex.wsmfw.apf.discovery.util.APFDiscUtil;

public abstract class APFZohoDataFetchHandler extends APFDataFetchHandler
{

    protected abstract void initiateObjectSpecificDataFetch(APFDiscDataProcessorState dataProcessorState, APFDiscDataPublisher discDataPublisher) throws Exception;

    @Override
    protected APFDataFetchResponseDTO initiateDataFetchForApplication(APFDiscDataProcessorState dataProcessorState) throws Exception
    {
        APFDiscDataPublisher discDataPublisher = APFDiscUtil.getDiscDataPublisher(dataProcessorState);
        try {
            discDataPublisher.initialize();
            initiateObjectSpecificDataFetch(dataProcessorState, discDataPublisher);
            discDataPublisher.complete();
        }
        catch (Exception e) {
            // Also reached when initialize or complete throws, so notifyFailure can run on a
            // publisher that never finished initialising.
            discDataPublisher.notifyFailure();
            throw new APFDiscException("Exception occurred while zoho dataFetch", e);
        }
        finally {
            // Runs after success and after failure, including when notifyFailure itself throws.
            discDataPublisher.cleanup();
        }

        return new APFDataFetchResponseDTO(APFDiscDataFetchInitiationStatus.DATA_FETCH_INITIATED_SYNCHRONOUS, null);
    }

    @Override
    public void notifyStopSignal(Long discProcessId) {
    }

    @Override
    public Long getDiscProcessDataFetchCount(Long discProcessId) throws Exception {
        // No count is tracked, so callers receive null.
        return null;
    }

}
