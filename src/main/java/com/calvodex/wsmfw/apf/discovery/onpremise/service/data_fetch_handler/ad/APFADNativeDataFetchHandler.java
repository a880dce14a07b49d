/*
 * Runs an on-premise Active Directory data fetch for one discovery state through
 * ADSyncNativeHandler and streams each returned row to a publisher via APFADDataListener. Settings
 * come from the profile's extended properties. A stored previous sync result, when present,
 * supplies the cookie or USN starting point; otherwise the run becomes a full sync. COOKIE and
 * BOTH try a cookie sync first and move on to a USN sync only when its result reports an error.
 * Each attempt initializes its own publisher, then completes it or notifies failure, and cleans it
 * up. Both paths return a synchronous-initiation status with metadata about the method used.
 */
package com.calvodex.wsmfw.apf.discovery.onpremise.service.data_fetch_handler.ad;

import com.calvodex.ads.fw.adsync.ADSyncNativeHandler;
import com.calvodex.ads.fw.common.domain.ADSDomainHandler;
import com.calvodex.wsmfw.apf.applications.attributes.model.APFAttribute;
import com.calvodex.wsmfw.apf.discovery.constants.APFDiscoveryConstant;
import com.calvodex.wsmfw.apf.discovery.dto.APFDataFetchResponseDTO;
import com.calvodex.wsmfw.apf.discovery.dto.APFDiscADSyncResultsModel;
import com.calvodex.wsmfw.apf.discovery.dto.APFDiscDataProcessorState;
import com.calvodex.wsmfw.apf.discovery.enums.APFDiscDataFetchInitiationStatus;
import com.calvodex.wsmfw.apf.discovery.exception.APFDiscException;
import com.calvodex.wsmfw.apf.discovery.service.data_fetch_handler.APFADDataFetchHandler;
import com.calvodex.wsmfw.apf.discovery.service.data_pub_sub.APFDiscDataPublisher;
import com.calvodex.wsmfw.apf.discovery.util.APFDiscLogger;
import com.calvodex.wsmfw.apf.discovery.util.APFDiscUtil;
import com.calvodex.wsmfw.apf.integration.util.APFApplicationCommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class APFADNativeDataFetchHandler extends APFADDataFetchHandler
{
	private static final Logger LOGGER = Logger.getLogger(APFADNativeDataFetchHandler.class.getName());

	@Override
	protected APFDataFetchResponseDTO initiateDataFetchForApplication(APFDiscDataProcessorState dataProcessorState) throws Exception
	{
		// The domain's credential properties drive both native calls and supply the base DN.
		String domainName = APFDiscUtil.getDomainNameUsingAppConfigId(dataProcessorState.getAppConfigId());
		Properties domainProps = ADSDomainHandler.getDomainCredentialValues(domainName);
		String baseDN = domainProps.getProperty("DEFAULT_NAMING_CONTEXT");

		Properties profileExtendedProps = dataProcessorState.getDiscProfileExtendedProps();

		String syncRetrievalMethod = getPropertyFromExtendedProps(profileExtendedProps, "SYNC_RETRIEVAL_METHOD");
		// Boolean.parseBoolean is true only for the text true in any case, so a missing or other
		// value turns the functional-level check off.
		boolean isFunctionalLevelBased = Boolean.parseBoolean(getPropertyFromExtendedProps(profileExtendedProps, "IS_FUNCTIONAL_LEVEL_BASED"));
		validateSyncRetrievalMethod(syncRetrievalMethod);

		// Example: BOTH with IS_FUNCTIONAL_LEVEL_BASED true and a 2000-level forest becomes USN,
		// which skips the cookie attempt below; COOKIE is never rewritten here.
		if ( syncRetrievalMethod.equalsIgnoreCase("BOTH") && isFunctionalLevelBased && isForestFunctionLevel2000(domainProps) ) syncRetrievalMethod = "USN";

		String searchString = getPropertyFromExtendedProps(profileExtendedProps, "SEARCH_STRING");
		// Long.parseLong throws NumberFormatException if SEARCH_PREF is absent or not numeric,
		// before any publisher is created.
		long searchPreference = Long.parseLong(getPropertyFromExtendedProps(profileExtendedProps, "SEARCH_PREF"));

		APFDiscADSyncResultsModel adSyncResultsModel = null;
		// Incremental runs look up the previous result by fw sync id; when none exists the state
		// switches to full sync and the model stays null.
		if( !dataProcessorState.isFullSync() )
		{
			adSyncResultsModel = getADSyncResultsModel(dataProcessorState.getFwSyncId());
			if ( adSyncResultsModel == null ) dataProcessorState.setFullSync(true);
		}

		List<Long> attributeIds = dataProcessorState.getAttributeIds();
		HashMap<Long, APFAttribute> attributeMap = APFApplicationCommonUtil.getAttributesById(attributeIds);
		List<String> attributeNames = APFDiscUtil.getAttributeNameListFromAttributeProps(attributeMap);

		// An empty name list stops the fetch with an APFDiscException typed INTERNAL_SERVER_ERROR.
		if (attributeNames.isEmpty()) throw new APFDiscException("Attribute list is empty to trigger discovery");
		// remove(Object) drops only the first objectGUID before it is reinserted at index 0, so it
		// leads the requested attributes.
		if ( attributeNames.contains("objectGUID") )
		{
			attributeNames.remove("objectGUID");
			attributeNames.add(0, "objectGUID");
		}

		// Case-insensitive match, like the BOTH check above; COOKIE and BOTH try the cookie sync
		// first, and any other value goes straight to the USN path.
		if ( syncRetrievalMethod.equalsIgnoreCase("COOKIE") || syncRetrievalMethod.equalsIgnoreCase("BOTH") )
		{
			// Each attempt builds its own publisher, listener and metadata, so the USN attempt
			// starts fresh after a failed cookie attempt.
			APFDiscDataPublisher discDataPublisher = APFDiscUtil.getDiscDataPublisher(dataProcessorState);
			APFADDataListener adListener = new APFADDataListener(discDataPublisher);
			JSONObject postMetaData = new JSONObject();

			LOGGER.log(Level.INFO, APFDiscLogger.getMessage(dataProcessorState.getRefId(), dataProcessorState.getDiscHistoryId(), dataProcessorState.getDiscProcessId(), "Fetching objects using cookie sync"));
			Properties properties = getModifiedObjectsByCookie(domainProps, searchString, searchPreference, attributeNames, adSyncResultsModel != null ? adSyncResultsModel.getCookieValueArray() : null, adSyncResultsModel != null ?  adSyncResultsModel.getCookieDCName() : null, baseDN, adListener, postMetaData);

			// An exception thrown inside the cookie call propagates past this point; only an error
			// reported in the returned properties leads to the USN path.
			if ( !isNativeErrorPresent(properties) )
			{
				LOGGER.log(Level.INFO, APFDiscLogger.getMessage(dataProcessorState.getRefId(), dataProcessorState.getDiscHistoryId(), dataProcessorState.getDiscProcessId(), "Completed Fetching objects using cookie sync"));
				return new APFDataFetchResponseDTO(APFDiscDataFetchInitiationStatus.DATA_FETCH_INITIATED_SYNCHRONOUS, postMetaData);
			}

			LOGGER.log(Level.INFO, APFDiscLogger.getMessage(dataProcessorState.getRefId(), dataProcessorState.getDiscHistoryId(), dataProcessorState.getDiscProcessId(), "Exception occurred in native handling while using cookie sync :: " + ( properties.get(APFDiscoveryConstant.AD.ERR_MSG) )));

			//In case the cookie sync reports an error, fall back to a USN sync
		}


		APFDiscDataPublisher discDataPublisher = APFDiscUtil.getDiscDataPublisher(dataProcessorState);
		APFADDataListener adListener = new APFADDataListener(discDataPublisher);
		JSONObject postMetaData = new JSONObject();

		LOGGER.log(Level.INFO, APFDiscLogger.getMessage(dataProcessorState.getRefId(), dataProcessorState.getDiscHistoryId(), dataProcessorState.getDiscProcessId(), "Fetching objects using usn sync"));
		// With no previous result the USN sync starts from 0 with no DC name or invocation id,
		// just as the cookie call gets a null cookie and DC name.
		getModifiedObjectsByUSN(domainProps, searchString, attributeNames, adSyncResultsModel != null ? adSyncResultsModel.getUsnValue() : Long.valueOf(0L), adSyncResultsModel != null ? adSyncResultsModel.getUsnDCName() : null, adSyncResultsModel != null ? adSyncResultsModel.getInvocationId() : null, baseDN, adListener, postMetaData);
		LOGGER.log(Level.INFO, APFDiscLogger.getMessage(dataProcessorState.getRefId(), dataProcessorState.getDiscHistoryId(), dataProcessorState.getDiscProcessId(), "Completed Fetching objects using usn sync"));

		return new APFDataFetchResponseDTO(APFDiscDataFetchInitiationStatus.DATA_FETCH_INITIATED_SYNCHRONOUS, postMetaData);
	}

	@Override
	public void notifyStopSignal(Long discProcessId)
	{

	}

	@Override
	public Long getDiscProcessDataFetchCount(Long discProcessId) throws Exception
	{
		return null;
	}

	/**
	 * Example: an absent ERR_MSG gives false, and so does the value "true"; any other value, such
	 * as message text, gives true. A null or empty result also counts as no error.
	 */
	private static boolean isNativeErrorPresent(Properties properties)
	{
		if (properties == null || properties.isEmpty() ) return false;
		if ( properties.get(APFDiscoveryConstant.AD.ERR_MSG) == null ) return false;
		return !properties.get(APFDiscoveryConstant.AD.ERR_MSG).equals("true");
	}

	private Properties getModifiedObjectsByUSN(Properties domainProps, String searchString, List<String> attributeNames, Long usnValue, String usnDCName, String invocationId, String baseDN, APFADDataListener adListener, JSONObject postMetaData) throws Exception
	{
		APFDiscDataPublisher discDataPublisher = adListener.getDiscDataPublisher();

		try
		{
			discDataPublisher.initialize();

			// attributeNames must be an ArrayList at runtime; otherwise the cast throws inside the
			// try and surfaces as APFDiscException. The USN is passed as text, so 0L becomes "0".
			Properties properties = ADSyncNativeHandler.getModifiedObjects(domainProps, searchString, ( ArrayList<String>) attributeNames, String.valueOf(usnValue), usnDCName, invocationId, baseDN, adListener);

			discDataPublisher.complete();
			postMetaData.put("LAST_METHOD_USED", "USN");
			postMetaData.put("DC_NAME", properties.getProperty("DC_NAME"));
			// With org.json, put with a null value removes the key, so a value missing from the
			// native result leaves its key out.
			postMetaData.put("HIGHTEST_USN", properties.getProperty("HIGHTEST_USN"));
			postMetaData.put("INVOCATION_ID", properties.getProperty("INVOCATION_ID"));

			return properties;
		}
		catch ( Exception e )
		{
			// Any failure here, including one from initialize or complete, triggers notifyFailure
			// and is rethrown wrapped with its cause; cleanup in finally runs on both outcomes.
			discDataPublisher.notifyFailure();
			throw new APFDiscException("Exception occurred while performing AD native dataFetch using usn method", e);

		}
		finally
		{
			discDataPublisher.cleanup();
		}
	}

	private Properties getModifiedObjectsByCookie(Properties domainProps, String searchString, Long searchPref, List<String> attributeNames, int[] cookieValueArray, String cookieDCName, String baseDN, APFADDataListener adListener, JSONObject postMetaData) throws Exception
	{
		APFDiscDataPublisher discDataPublisher = adListener.getDiscDataPublisher();
		try
		{
			discDataPublisher.initialize();

			// Like the USN call, but it takes the cookie array, the cookie DC name and the search
			// preference.
			Properties properties = ADSyncNativeHandler.getModifiedObjects(domainProps, searchString, ( ArrayList<String>) attributeNames, cookieValueArray, cookieDCName, baseDN, searchPref.longValue(), adListener);

			discDataPublisher.complete();
			postMetaData.put("LAST_METHOD_USED", "COOKIE");
			postMetaData.put("DC_NAME", properties.getProperty("DC_NAME"));
			// Uses get rather than getProperty, so COOKIE keeps whatever object the native result
			// holds.
			postMetaData.put("COOKIE", properties.get("COOKIE"));

			return properties;
		}
		catch ( Exception e )
		{
			discDataPublisher.notifyFailure();
			throw new APFDiscException("Exception occurred while performing AD native dataFetch using cookie method", e);

		}
		finally
		{
			discDataPublisher.cleanup();
		}
	}
}
