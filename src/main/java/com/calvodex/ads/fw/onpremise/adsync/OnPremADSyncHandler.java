/*
 * Runs a sync of on-premises directory objects for one domain on top of ADSyncHandler, passing
 * each object type's data to an ADSyncInterface callback that is either given or created from
 * listenerImplClass. processSyncSettings has to run first so that the callback and listener exist.
 * startADSync then walks objectList and calls the inherited single-argument fetchData for each
 * index, while the overridden fetchData chooses cookie or USN retrieval with fallbacks. Every
 * fetch writes into the shared resultProp field, which the later steps read, and
 * postADSyncProcessor reports the last result's error and full-sync flag.
 */
package com.calvodex.ads.fw.onpremise.adsync;

import com.calvodex.ads.fw.adsync.ADSyncInterface;
import com.calvodex.ads.fw.adsync.ADSyncNativeHandler;
import com.calvodex.ads.fw.common.adsync.ADSyncHandler;
import com.calvodex.ads.fw.adsync.ADSyncListener;
import com.calvodex.ads.fw.ldap.ad.ADSADException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OnPremADSyncHandler extends ADSyncHandler
{
	private static Logger logger = Logger.getLogger(OnPremADSyncHandler.class.getName());
	/**
	 * If this is still null after construction, processSyncSettings creates it by reflection.
	 */
	public ADSyncInterface adSyncCallback = null;
	/**
	 * Stays true until a fetch fails and handleError returns false. After that, startADSync skips
	 * every later object type and startADSyncOtherObjects skips updateADSyncDetails.
	 */
	public Boolean isSuccessful = true;
	/**
	 * Holds the latest native fetch result or the failure built in fetchData, with keys such as
	 * ERR_MSG ("true", "false" or "dcChanges"), IS_SYNC_SUCCESS, METHOD, IS_FULL_SYNC and the
	 * ERROR_* entries. It is replaced on each fetch, so only the last object's outcome remains.
	 */
	public Properties resultProp = null;

	/**
	 * Passes no callback, so processSyncSettings later creates one from listenerImplClass.
	 */
	public OnPremADSyncHandler(Properties prop, String[] objectClass, boolean isForcefully, boolean isFullSync, boolean areObjectsDomainSpecific, int dataSyncId,HashMap<String, Properties> objectTypesDomainDetail)
	{
		this(prop, objectClass, isForcefully, isFullSync, areObjectsDomainSpecific, null, dataSyncId,objectTypesDomainDetail);
	}

	public OnPremADSyncHandler(Properties prop, String[] objectClass, boolean isForcefully, boolean isFullSync, boolean areObjectsDomainSpecific, ADSyncInterface adsync, int dataSyncId,HashMap<String, Properties> objectTypesDomainDetail)
	{
		super(prop, objectClass, isForcefully, isFullSync, areObjectsDomainSpecific, dataSyncId, objectTypesDomainDetail);
		adSyncCallback = adsync;
	}

	@Override
	public void processSyncSettings()
	{
		try
		{
			super.processSyncSettings();

			// listenerImplClass is loaded and built with its no-argument constructor only when no
			// callback was given, while the listener is created fresh each time.
			if(adSyncCallback == null)
			{
				Class classToInvoke = Class.forName((listenerImplClass).trim());
				adSyncCallback = (ADSyncInterface)classToInvoke.newInstance();
			}
			listener  = new ADSyncListener();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void domainLevelInitialize()
	{
		adSyncCallback.initialize(domainName, objectList, isNewlyAddedDomain);
	}

	/**
	 * Passes the entries at the same index of objectList, searchStrings, attributeList and
	 * baseDNList to the callback and returns the search string it gives back, so these lists must
	 * stay in the same order.
	 */
	public String objectLevelInitialize(int objectIndex, Boolean isFullSync)
	{
		return adSyncCallback.initialize((String) objectList.get(objectIndex), isFullSync, (String) searchStrings.get(objectIndex), (ArrayList) attributeList.get(objectIndex), (String) baseDNList.get(objectIndex));
	}

	@Override
	public void startADSync() throws Exception
	{
		// Objects are handled in list order, and after a failure that handleError does not absorb,
		// the loop keeps running but skips every later index.
		for (int eachObjectIndex = 0; eachObjectIndex < objectList.size(); eachObjectIndex++)
		{
			if(isSuccessful)
			{
				fetchData(eachObjectIndex);
				// Only ERR_MSG "true" counts as success, and anything else goes to handleError,
				// whose return value decides whether later objects still run.
				String isValid = (String) resultProp.get("ERR_MSG");
				isSuccessful = isValid.equalsIgnoreCase("true");
				if(!isSuccessful)
				{
					isSuccessful = adSyncCallback.handleError(resultProp);
				}
				// Keeps the method actually used, cookie or usn, in the inherited field, which
				// postADSyncProcessor passes to updateAuditDetails.
				method = (String) resultProp.get("METHOD");
				logger.log(Level.INFO, " Sync for object "+objectList.get(eachObjectIndex)+" of domain "+ domainName +" is successful(t or f) : "+isValid);
			}
		}
	}

	/**
	 * Picks the retrieval path from syncRetrievalMethod: any value other than USN tries a cookie
	 * fetch first, and any value other than COOKIE tries USN when isValid is still "false", either
	 * because the cookie step was skipped or because it failed. In every outcome resultProp ends
	 * with IS_FULL_SYNC and METHOD filled in.
	 */
	@Override
	public void fetchData(int objectIndex, String syncRetrievalMethod, Boolean isFullSync, int []cookie, String dcNameCookie, String invocationId, String method, Long highestUSN, String dcNameUSN) throws Exception
	{
		try
		{
			String isValid = "false";
			if(!syncRetrievalMethod.equalsIgnoreCase("USN"))
			{
				// With no cookie there is nothing to resume from, so the cookie fetch becomes a
				// full sync.
				if(syncRetrievalMethod.equalsIgnoreCase("COOKIE") && cookie == null)
				{
					isFullSync = true;
				}
				updateObjects(objectIndex, cookie, null, dcNameCookie, invocationId, isFullSync);
				isValid = (String) resultProp.get("ERR_MSG");
				// dcChanges means the DC that issued the cookie is not available, so the fetch is
				// retried as a full sync with no cookie or DC. If that retry returns "false",
				// isFullSync is cleared again before any USN attempt.
				if(!isFullSync && isValid.equalsIgnoreCase("dcChanges"))
				{
					logger.log(Level.INFO, "The last cookie sync DC is not available");// No I18N
					isFullSync = true;
					updateObjects(objectIndex, null, null, null, null, isFullSync);
					isValid = (String) resultProp.get("ERR_MSG");
					if(isValid.equalsIgnoreCase("false"))
					{
						isFullSync	= false;
					}
				}
				// Error details from the native fetch are tagged with the object type they belong
				// to.
				if(resultProp.containsKey("ERROR_MESSAGE"))
				{
					resultProp.put("OBJECT_TYPE", (String) objectList.get(objectIndex));
				}
			}

			// Reached for USN, where isValid is still "false", or for other methods after the
			// cookie fetch returned "false", while COOKIE alone never falls back to USN.
			if(isValid.equalsIgnoreCase("false") && !syncRetrievalMethod.equalsIgnoreCase("COOKIE"))
			{
				if(method.equalsIgnoreCase("cookie") && !isFullSync && syncRetrievalMethod.equalsIgnoreCase("BOTH"))
				{
					logger.log(Level.INFO," Changing the method from cookie to usn");
				}
				// A highestUSN of 0 gives no starting point, so this read is a full sync.
				if(highestUSN == 0)
				{
					isFullSync = true;
				}
				updateObjects(objectIndex, null, highestUSN, dcNameUSN, invocationId, isFullSync);
				isValid = (String) resultProp.get("ERR_MSG");
				if(isValid.equalsIgnoreCase("false"))
				{
					logger.log(Level.INFO, "The last usn sync DC is not available");// No I18N
					// The listener's refresh time is reset to lastRefreshTime before the retry.
					listener.setLastRefreshTime(lastRefreshTime);
					// Retry with USN 0 and no DC after the previous DC failed; this reads
					// everything, so it is a full sync.
					isFullSync = true;
					updateObjects(objectIndex, null, 0L, null, null, isFullSync);
					isValid = (String) resultProp.get("ERR_MSG");
				}
			}
			// Both fetch helpers set IS_SYNC_SUCCESS, and results are stored only when ERR_MSG is
			// "true" and the callback reported that the object completed.
			boolean isSyncSuccess = (Boolean) resultProp.get("IS_SYNC_SUCCESS");
			if(isValid.equalsIgnoreCase("true") && isSyncSuccess)
			{
				updateADSyncResults(domainName, (String) objectList.get(objectIndex), (String)baseDNList.get(objectIndex), resultProp, isFullSync, dataSyncId);
			}
			resultProp.put("IS_FULL_SYNC", (isFullSync == true) ? "true" : "false");
			if(resultProp.get("METHOD") == null)
			{
				resultProp.put("METHOD", method);
			}
		}
		catch (ADSADException e)
		{
			// A directory exception replaces resultProp with a failure result that carries its
			// severity, code, message and key, so startADSync sees "false" and handleError gets
			// the details.
			resultProp = new Properties();
			resultProp.put("ERR_MSG", "false");
			resultProp.put("IS_FULL_SYNC", (isFullSync == true) ? "true" : "false");
			if(resultProp.get("METHOD") == null)
			{
				resultProp.put("METHOD", method);
			}
			resultProp.put("ERROR_SEVERITY", e.getExceptionSeverity());
			resultProp.put("ERROR_CODE", e.getExceptionCode());
			resultProp.put("ERROR_MESSAGE", e.getExceptionMsg());
			resultProp.put("ERROR_KEY", e.getExceptionKey());
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Any other exception gives the same failure result without the ERROR_* keys.
			resultProp = new Properties();
			resultProp.put("ERR_MSG", "false");
			resultProp.put("IS_FULL_SYNC", (isFullSync == true) ? "true" : "false");
			if(resultProp.get("METHOD") == null)
			{
				resultProp.put("METHOD", method);
			}
		}
	}

	/**
	 * Sets the callback's sync type and the listener's target and initializes the object, then
	 * runs the cookie fetch when prevHighestUSN is null and the USN fetch otherwise.
	 */
	private void updateObjects(int objectIndex, int[] cookie, Long prevHighestUSN, String dcName, String invocationId, boolean isFullSync) throws Exception
	{
		
		if(prevHighestUSN != null)
		{
			adSyncCallback.setSyncType("usn");
		}
		else
		{
			adSyncCallback.setSyncType("cookie");
		}
		listener.setAdSync(adSyncCallback);
		String objectTypeClass = (String) objectList.get(objectIndex);
		String searchString = objectLevelInitialize(objectIndex,isFullSync);
		if(prevHighestUSN == null)
		{
			// Cookie fetches use the per-type domain details when objectVsDomainDetails exists,
			// while the USN branch always uses domainDetails.
			getModifiedObjectsByCookie (
				objectIndex,
				objectVsDomainDetails != null ? objectVsDomainDetails.get(objectTypeClass):domainDetails,
				searchString,
				cookie, dcName);
		}
		else
		{
			getModifiedOjectsByUSN (
					objectIndex,
					domainDetails ,
					searchString, 
					Long.toString(prevHighestUSN), dcName,
					invocationId);

		}
	}

	/**
	 * For any result other than "false" or "dcChanges", waits for the callback to finish this
	 * object and records cookie as the method. A failed fetch records IS_SYNC_SUCCESS as false and
	 * does not set METHOD.
	 */
	private void getModifiedObjectsByCookie(int objectIndex, Properties domainDetails, String searchString, int[] cookie, String dcName) throws Exception
	{
		resultProp = ADSyncNativeHandler.getModifiedObjects(domainDetails, searchString, (ArrayList) attributeList.get(objectIndex), cookie, dcName, (String) baseDNList.get(objectIndex), ((Long) searchPref.get(objectIndex)).longValue(),listener,((Boolean)excludeSubTreeSearch.get(objectIndex)).booleanValue());
		String result = (String) resultProp.get("ERR_MSG");

		if(!result.equalsIgnoreCase("false") && !result.equalsIgnoreCase("dcChanges"))
		{
			boolean isSyncSuccess = adSyncCallback.waitForCompletion((String) objectList.get(objectIndex));
			resultProp.put("METHOD", "cookie");
			resultProp.put("IS_SYNC_SUCCESS", isSyncSuccess);
		}
		else
		{
			resultProp.put("IS_SYNC_SUCCESS", false);
		}
	}

	/**
	 * The fetch is wrapped in handleDeletedObjects calls, first with "initial" and then with
	 * "error" or "completed". Only on success does this method wait for the callback and record
	 * usn.
	 */
	private void getModifiedOjectsByUSN(int objectIndex, Properties domainDetails, String searchString, String prevHighestUSN, String dcName, String invocationId) throws Exception
	{
		adSyncCallback.handleDeletedObjects("initial");
		
		resultProp = ADSyncNativeHandler.getModifiedObjects(domainDetails, searchString, (ArrayList) attributeList.get(objectIndex), prevHighestUSN, dcName, invocationId, (String) baseDNList.get(objectIndex),listener,((Boolean)excludeSubTreeSearch.get(objectIndex)).booleanValue());
		String result = (String) resultProp.get("ERR_MSG");
		if(result.equalsIgnoreCase("false"))
		{
			resultProp.put("IS_SYNC_SUCCESS", false);
			adSyncCallback.handleDeletedObjects("error");
		}
		else
		{
			adSyncCallback.handleDeletedObjects("completed");
			boolean isSyncSuccess = adSyncCallback.waitForCompletion((String) objectList.get(objectIndex));
			resultProp.put("METHOD", "usn");
			resultProp.put("IS_SYNC_SUCCESS", isSyncSuccess);
		}
	}

	@Override
	public void startADSyncOtherObjects() throws Exception
	{
		// Other objects are synced only when no objectClass filter is set and either no domainId
		// exists or the domain asks for a full sync. Sync details are written only while
		// isSuccessful is still true.
		boolean performFullSync = "true".equalsIgnoreCase((String)domainDetails.get("PERFORM_FULL_SYNC"));
		if(objectClass == null && (domainId == null || performFullSync))
		{
			if(isOthersSync)
			{
				logger.log(Level.INFO," Sync for others object of domain "+ domainName +" is started");
				adSyncCallback.updateOtherObjects(domainDetails);
				logger.log(Level.INFO," Sync for others object of domain "+ domainName +" is finished");
			}
			if(isSuccessful)
			{
				updateADSyncDetails(domainName, isFullSync, isOthersSync, dataSyncId);
			}
		}
	}
	
	@Override
	public void postADSyncProcessor() throws Exception
	{
		// Waits for all callback work before reporting. IS_FULL_SYNC_ATTEMPT carries the requested
		// mode, after which isFullSync is overwritten with the mode the last fetch actually used,
		// and that value goes to the audit.
		adSyncCallback.waitForCompletion();
		Hashtable updateDetails = new Hashtable();

		updateDetails.put("OBJECTS", objectList);
		updateDetails.put("IS_OTHERS_SYNC", isOthersSync);
		updateDetails.put("IS_FULL_SYNC_ATTEMPT", isFullSync);
		String errorMessage = (String) resultProp.get("ERROR_MESSAGE");
		if(errorMessage != null)
		{
			updateDetails.put("ERROR_MESSAGE", errorMessage);
		}
		adSyncCallback.postNativeUpdation(updateDetails);

		String fullSync = (String) resultProp.get("IS_FULL_SYNC");
		isFullSync = fullSync.equalsIgnoreCase("true") ? true : false;
		
		if(isAuditEnabled)
		{
			updateAuditDetails(domainName, syncStartTime, isFullSync, isOthersSync, method, isSuccessful, errorMessage);
		}
		
	}
}
