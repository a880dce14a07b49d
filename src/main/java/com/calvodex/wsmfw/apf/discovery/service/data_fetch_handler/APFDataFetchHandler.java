package com.calvodex.wsmfw.apf.discovery.service.data_fetch_handler;

import com.calvodex.wsmfw.apf.discovery.dto.APFDataFetchResponseDTO;
import com.calvodex.wsmfw.apf.discovery.dto.APFDiscDataProcessorState;
import com.calvodex.wsmfw.apf.discovery.exception.APFDiscException;
import com.calvodex.wsmfw.apf.discovery.util.APFDiscLogger;
import com.calvodex.wsmfw.apf.discovery.util.APFDiscUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Abstract class for data fetch handler common functionality
 */
public abstract class APFDataFetchHandler
{
	private static final Logger LOGGER = Logger.getLogger(APFDataFetchHandler.class.getName());

	/**
	 * Initiate data fetch for the application
	 * @param dataProcessorState The discovery data processor state
	 * @return APFDataFetchResponseDTO object
	 * @throws Exception If any error occurs
	 */
	protected abstract APFDataFetchResponseDTO initiateDataFetchForApplication(APFDiscDataProcessorState dataProcessorState) throws Exception;

	/**
	 * Notifies to stop then data fetching using running discProcessId
	 * @param discProcessId DiscProcessId to notify
	 */
	public abstract void notifyStopSignal(Long discProcessId);

	/**
	 * Gets the data fetch count for the given discProcessId
	 * @param discProcessId DiscProcessId of the discovery process
	 * @return count
	 * @throws Exception If any error occurs
	 */
	public abstract Long getDiscProcessDataFetchCount(Long discProcessId) throws Exception;

	/**
	 * Initiate the data fetch
	 * @param dataProcessorState The discovery data processor state
	 * @return APFDataFetchResponseDTO object
	 * @throws Exception If any error occurs
	 */
	public final APFDataFetchResponseDTO initiateDataFetch(APFDiscDataProcessorState dataProcessorState) throws Exception
	{
		// The status check runs before the application fetch so the process state is updated
		// before any work starts.
		APFDiscUtil.checkAndUpdateDiscProcessDataFetchingStatus(dataProcessorState);
		APFDataFetchResponseDTO dataFetchResponse  = initiateDataFetchForApplication(dataProcessorState);
		// The state is cached only after the fetch has been started; callbacks and the stop signal
		// look it up by disc process id. A null return is treated as a failed cache write and
		// aborts with an exception, though the fetch itself has already been triggered.
		Object receivedObject = APFDiscUtil.addDataProcessorStateInCache(dataProcessorState.getDiscProcessId(), dataProcessorState);
		if (receivedObject == null)
		{
			throw new APFDiscException("Cannot set value in Cache");
		}
		LOGGER.log(Level.INFO, APFDiscLogger.getMessage(
				dataProcessorState.getRefId(), dataProcessorState.getDiscHistoryId(),
				dataProcessorState.getDiscProcessId(), "Initiated dataFetch for application and Data Processor state is saved in Cache"));
		return dataFetchResponse;
	}

}
