/*
 * Starts discovery for bulk event-handler applications by sending one AMF event rather than a
 * direct request. getCallBackInstance chooses the callback class name: a non-blank
 * PROFILE_SPECIFIC_DISCOVERY_CALLBACK extended property wins, and otherwise the bulk event-handler
 * callback class is used. triggerAMFRequest accepts only event mode and builds event properties
 * from the profile and application. It reports an asynchronous start once the event runs, or a
 * synchronous start with nothing sent when no properties come back.
 */
package com.calvodex.wsmfw.apf.discovery.service.data_fetch_handler;

import com.calvodex.wsmfw.apf.acf.event.APFEventBean;
import com.calvodex.wsmfw.apf.common.exception.APFException;
import com.calvodex.wsmfw.apf.discovery.dto.APFDataFetchResponseDTO;
import com.calvodex.wsmfw.apf.discovery.dto.APFDiscDataProcessorState;
import com.calvodex.wsmfw.apf.discovery.enums.APFDiscDataFetchInitiationStatus;
import com.calvodex.wsmfw.apf.discovery.service.callback.APFBulkEventHandlerDiscoveryCallBack;
import com.calvodex.wsmfw.apf.discovery.service.callback.APFDiscoveryAMFCallBack;
import com.calvodex.wsmfw.apf.discovery.util.APFDiscLogger;
import com.calvodex.wsmfw.apf.discovery.util.APFDiscUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Data fetch handler for event handler applications
 */
public class APFRestAPIBulkDataFetchHandler extends APFRestAPIDataFetchHandler
{
	private static final Logger LOGGER = Logger.getLogger(APFRestAPIBulkDataFetchHandler.class.getName());
	
	@Override
	protected String getCallBackInstance(APFDiscDataProcessorState dataProcessorState)
	{
		Properties extendedProps = dataProcessorState.getDiscProfileExtendedProps();
		// containsKey is checked first so that trim is never called on a missing value. A value of
		// only whitespace falls back to the default callback.
		if (extendedProps.containsKey("PROFILE_SPECIFIC_DISCOVERY_CALLBACK") && !extendedProps.getProperty("PROFILE_SPECIFIC_DISCOVERY_CALLBACK").trim().equals(""))
		{
			return extendedProps.getProperty("PROFILE_SPECIFIC_DISCOVERY_CALLBACK");
		}
		else
		{
			return APFBulkEventHandlerDiscoveryCallBack.class.getName();
		}
	}
	
	@Override
    protected APFDataFetchResponseDTO triggerAMFRequest(APFDiscDataProcessorState dataProcessorState, String discoveryAMFEventName, boolean isEvent, APFDiscoveryAMFCallBack callbackImpl, Map<Long, HashMap<Object, Object>> amfProperties) throws Exception 
	{
		// A configuration that is not an event is rejected before any event properties are built.
		if(!isEvent)
		{
			throw new APFException("Bulk Data processes should configured as AMF EVENT");
		}
		// The properties depend on whether this is a full or an incremental sync, as well as on
		// the profile, app config and entity.
		HashMap<Object, Object> eventProperties = APFDiscUtil.getDiscEventProperties(dataProcessorState.isFullSync(), dataProcessorState.getDiscProfileId(), dataProcessorState.getAppConfigId(), dataProcessorState.getApfAppEntity());
		if(eventProperties == null)
		{
			LOGGER.log(Level.INFO, APFDiscLogger.getMessage(
					dataProcessorState.getRefId(), dataProcessorState.getDiscHistoryId(),
					dataProcessorState.getDiscProcessId(), "No changed groups found, skipping data fetch"));
			// A null result means no changed groups. The fetch is reported as initiated
			// synchronously with a null payload, and no event is sent.
			return new APFDataFetchResponseDTO(APFDiscDataFetchInitiationStatus.DATA_FETCH_INITIATED_SYNCHRONOUS, null);
		}
		APFEventBean event = new APFEventBean(dataProcessorState.getAppConfigId(), discoveryAMFEventName, eventProperties, callbackImpl).build();
		// The callback is handed to the event bean, so the response is marked asynchronous right
		// after execute returns.
		event.execute();
		return new APFDataFetchResponseDTO(APFDiscDataFetchInitiationStatus.DATA_FETCH_INITIATED_ASYNCHRONOUS, null);
	}

}
