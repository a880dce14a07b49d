/*
 * Runs one directory synchronization for a registration, object set and domain. synchronizeData
 * reads the sync settings and any earlier ADSADSynchronization record. It builds index-aligned
 * lists of object types, filters, attributes and base DNs, loads the configured ADSyncInterface by
 * class name, and calls fetchData once per type. fetchData picks cookie or USN retrieval, falls
 * back to a full sync or a whenChanged filter, and stores progress through updateADSyncResults.
 * updateADSyncDetails then stamps refresh times; both writers lock on ADSyncHandler.obj.
 */
package com.calvodex.ads.fw.adsync;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.adsync.syncstatusupdater.ADSyncStatusUpdater;
import com.calvodex.ads.fw.ldap.ad.ADSADException;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ADReportSyncHandler
{
	private static Logger logger = Logger.getLogger(ADReportSyncHandler.class.getName());
    protected static java.util.logging.Logger debugLogger = java.util.logging.Logger.getLogger("DebugLogger");

	/**
	 * Runs ADSyncHandler.checkCookieSupportable once, when the class loads; an exception is only
	 * printed, so the class still loads and syncs can still run.
	 */
	static
	{
		try
		{
			ADSyncHandler.checkCookieSupportable();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Drives a whole sync and never throws: any exception sets status 2 and falls through to the
	 * timing log. prop must hold DOMAIN_NAME and otherPropertiesHash must be non-null, because it
	 * is cloned below.
	 */
	public static void synchronizeData(Properties prop, Long objectID, Integer dataSyncId, Long regID, Hashtable otherPropertiesHash)
	{
		Long startTime = System.currentTimeMillis();
		String domainName = null;

		try
		{
			domainName = (String)prop.get("DOMAIN_NAME");
			// status 1: sync in progress
			ADSyncStatusUpdater.getInstance().updateStatus(regID, objectID, domainName, 1);
		
			Long domainId = prop.get("DOMAIN_ID") == null ? null : Long.valueOf((String)prop.get("DOMAIN_ID")) ;
			Hashtable hash = new Hashtable();
			Boolean isNewlyAddedDomain = false;
			Boolean isSuccessful = true;
			String className = null;
			String syncRetrievalMethod = null; 
			String method = "cookie";
			Long adSyncId = 0L;
			Long startSyncTime = System.currentTimeMillis();
			Boolean isFullSync = false;
			Properties resultprop = null;
			
			//Getting Sync Details
			Criteria dataSyncIdCriteria = new Criteria(Column.getColumn("ADSADSyncSettings", "DATA_SYNC_ID"), dataSyncId, QueryConstants.EQUAL);
			DataObject obj = CommonUtil.getPersistence().get("ADSADSyncSettings", dataSyncIdCriteria);
			Row row = obj.getFirstRow("ADSADSyncSettings");
			syncRetrievalMethod = (String)row.get("SYNC_RETRIEVAL_METHOD");
			
			className = (String)row.get("LISTENER_IMPL_CLASS_NAME");
			hash.put("CLASS_NAME", className);
			// A stored interval of 0 becomes 30 in the row's FULL_REFRESH_UNIT_OF_TIME, and is
			// then converted so fetchData can compare it against elapsed milliseconds.
			Long fullSyncInterval = (Long)row.get("FULL_REFRESH_INTERVAL");
			if(fullSyncInterval.longValue() == 0)
			{
				fullSyncInterval = 30L;
			}
			fullSyncInterval = ADSyncHandler.getTimeIntervalInMillis(fullSyncInterval, (String) row.get("FULL_REFRESH_UNIT_OF_TIME"));
			hash.put("FULL_REFRESH_INTERVAL", fullSyncInterval);
			
			
			//Getting Domain details from ADSADSynchronization
			Criteria c = new Criteria(Column.getColumn("ADSADSynchronization", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
			c = c.and(new Criteria(Column.getColumn("ADSADSynchronization", "OBJECT_ID"), objectID, QueryConstants.EQUAL));					
			c = c.and(new Criteria(Column.getColumn("ADSADSynchronization", "DATA_SYNC_ID"), dataSyncId, QueryConstants.EQUAL));

			DataObject dataObj = CommonUtil.getPersistence().get("ADSADSynchronization", c);
			// An existing record supplies AD_SYNC_ID and the last refresh times for fetchData.
			// With no record the domain has never been synced here, so a full sync is forced and
			// initialize is told the domain is new.
			if(!dataObj.isEmpty())
			{
				Row r = dataObj.getFirstRow("ADSADSynchronization");
				adSyncId = (Long)r.get("AD_SYNC_ID");
				Long lastRefreshTime = (Long)r.get("DEFAULT_OBJS_REFRESHED_TIME");
				hash.put("AD_SYNC_ID", adSyncId);
				hash.put("LAST_REFRESH_TIME", lastRefreshTime);
				hash.put("LAST_FULL_REFRESH_TIME", (Long)r.get("FULL_REFRESHED_TIME"));
			}
			else
			{
				isFullSync = true;
				isNewlyAddedDomain = true;
			}
			hash.put("IS_FULL_SYNC", isFullSync);
			hash.put("CLASS_NAME", className);
			
			// The implementation must have a public no-argument constructor and implement
			// ADSyncInterface; otherwise the exception reaches the outer catch and sets status 2.
			Class classToInvoke = Class.forName(className.trim());
			ADSyncListener listener = new ADSyncListener();
			ADSyncInterface adsync = (ADSyncInterface) classToInvoke.newInstance();
			
			//Getting Sync Result for each objects
			ArrayList objectList = new ArrayList();
			ArrayList searchStrings = new ArrayList();
			ArrayList attributeList = new ArrayList();
			ArrayList objectAttrib = null;
			ArrayList baseDNList = new ArrayList();
			ArrayList searchPref = new ArrayList();
			ArrayList isFunctionalLevelBasedList = new ArrayList();
			
			// Rows are ordered on PRIORITY_ID, which fixes the order in which fetchData handles
			// the object types.
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSADSyncObjects"));
			query.addSelectColumn(Column.getColumn("ADSADSyncObjects","*"));
			SortColumn sortColumn = new SortColumn("ADSADSyncObjects","PRIORITY_ID",true);
			query.addSortColumn(sortColumn);
			Criteria crit = new Criteria(Column.getColumn("ADSADSyncObjects", "OBJECT_ID"), objectID, QueryConstants.EQUAL);
			query.setCriteria(crit);
			obj = CommonUtil.getCachedPersistence().get(query);
			
			// Nothing configured for this object means nothing to sync; this early return also
			// skips the timing log at the end.
			if(obj.isEmpty())
			{
				// status 2: error
				ADSyncStatusUpdater.getInstance().updateStatus(regID, objectID, domainName, 2);
				return;
			}
			else
			{
				// Because the query filters on OBJECT_ID, every row's objectId equals objectID, so
				// each pass reads the same ADSADSyncObjAttributes rows.
				Iterator it = obj.getRows("ADSADSyncObjects");
				while(it.hasNext())
				{
					Row r = (Row)it.next();
					Long objectId = (Long) r.get("OBJECT_ID");
					String syncObjectRetrievalMethod = (String) r.get("SYNC_RETRIEVAL_METHOD");
					// A non-null per-row value replaces syncRetrievalMethod for the whole run, so
					// after the loop it holds the value from the last row that set one.
					if(syncObjectRetrievalMethod != null)
					{
						syncRetrievalMethod = syncObjectRetrievalMethod ;
					}
					Criteria criteria = new Criteria(Column.getColumn("ADSADSyncObjAttributes", "OBJECT_ID"), objectId, QueryConstants.EQUAL);	
					obj = CommonUtil.getPersistence().get("ADSADSyncObjAttributes", criteria);
					objectAttrib = new ArrayList();
					if(!obj.isEmpty())
					{
						Iterator it1 = obj.getRows("ADSADSyncObjAttributes");
						while(it1.hasNext())
						{
							Row r1 = (Row)it1.next();
							objectAttrib.add((String) r1.get("ATTRIB_LDAP_NAME"));
						}
					}
					// Each row appends exactly one element to each of the six lists, which keeps
					// index i pointing at the same object type in every list.
					objectList.add((String) r.get("OBJECT_TYPE"));
					searchStrings.add((String) r.get("SEARCH_STRING"));	
					Object baseDN = r.get("BASE_DN");
					// A row without its own BASE_DN searches from the DEFAULT_NAMING_CONTEXT
					// supplied in prop.
					if(baseDN == null)         
					{
						baseDNList.add((String)prop.get("DEFAULT_NAMING_CONTEXT"));
					}
					else
					{
						baseDNList.add((String)baseDN);
					}
					
					searchPref.add((Long) r.get("SEARCH_PREFERENCE"));
					isFunctionalLevelBasedList.add((Boolean) r.get("IS_FUNCTIONAL_LEVEL_BASED"));
					attributeList.add(objectAttrib);
				}
			}
			// The shallow clone keeps DC_STATUS_OBJECT out of the caller's Hashtable, which may be
			// reused for other objects.
			Hashtable otherPropertiesHashClone=(Hashtable) otherPropertiesHash.clone();
			otherPropertiesHashClone.put("DC_STATUS_OBJECT", ADSyncStatusUpdater.getInstance().getDCStatusHash(regID, objectID, domainName));
			adsync.setOtherProperties(otherPropertiesHashClone);
			// Index 0 always exists, because an empty result has already returned above.
			adsync.setAttributeList((ArrayList)attributeList.get(0));
			adsync.initialize(domainName, objectList, isNewlyAddedDomain);
			// Once a type fails and handleError does not recover it, the remaining types are
			// skipped, and resultprop keeps the failing result.
			for(int i=0; i<objectList.size(); i++)
			{
				if(isSuccessful)
				{
					// With BOTH, a type flagged as functional-level based is forced to USN when
					// the forest functional level is 2000.
					if(syncRetrievalMethod.equalsIgnoreCase("BOTH") && (Boolean)isFunctionalLevelBasedList.get(i) && ADSyncHandler.isForestFuntionLevel2000(prop)){
						resultprop = fetchData(prop, hash, (String)objectList.get(i), null, (String)searchStrings.get(i), (ArrayList)attributeList.get(i), "USN" ,listener, adsync, (String)baseDNList.get(i), (Long)searchPref.get(i), dataSyncId, objectID, regID);
					}
					else
					{
						resultprop = fetchData(prop, hash, (String)objectList.get(i), null, (String)searchStrings.get(i), (ArrayList)attributeList.get(i), syncRetrievalMethod ,listener, adsync, (String)baseDNList.get(i), (Long)searchPref.get(i), dataSyncId, objectID, regID);
					}
					
					// An ERR_MSG of "true" marks success. handleError may still report a failure
					// as success, which lets the loop go on to the next type.
					String isValid = (String)resultprop.get("ERR_MSG");
					isSuccessful = isValid.equalsIgnoreCase("true") ? true : false;
					if(!isSuccessful)
						isSuccessful = adsync.handleError(resultprop);
					method = (String)resultprop.get("METHOD");
					
				}
			}
			
			// The full-sync flag comes from the last type fetched and decides whether
			// updateADSyncDetails also stamps FULL_REFRESHED_TIME.
			String fullSync = (String)resultprop.get("IS_FULL_SYNC");
			isFullSync = fullSync.equalsIgnoreCase("true");
			if(isSuccessful)
			{
				updateADSyncDetails(domainName,isFullSync, false, dataSyncId, objectID);
			}
			// waitForCompletion runs before postNativeUpdation, so the post-processing sees all
			// work started by the fetches.
			adsync.waitForCompletion();
			Hashtable updateDetails = new Hashtable();
			updateDetails.put("OBJECTS", objectList);
			
			adsync.postNativeUpdation(updateDetails);
			// status 3: completed
			ADSyncStatusUpdater.getInstance().updateStatus(regID, objectID, domainName, 3);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			ADSyncStatusUpdater.getInstance().updateStatus(regID, objectID, domainName, 2);
		}
		// Logged after both success and caught failure, but not after the early return for an
		// empty object list.
		logger.log(Level.INFO, "Time Taken : "+(System.currentTimeMillis() - startTime) + "for regID - "+regID+" objectId - "+objectID);
		logger.log(Level.INFO, "\n");

	}
	
	/**
	 * Syncs one object type and always returns Properties holding ERR_MSG ("true" on success),
	 * IS_FULL_SYNC as a string and METHOD; every exception is turned into an ERR_MSG of "false".
	 * synchronizeData passes objectTypesDomainDetail as null, and fetchData hands it unchanged to
	 * updateObjects.
	 */
	private static Properties fetchData(Properties prop, Hashtable syncDetails, String objectClass, HashMap<String,Properties> objectTypesDomainDetail, String searchString, ArrayList objectAttrib, String syncRetrievalMethod, ADSyncListener listener, ADSyncInterface adsync, String baseDn, long searchPref, int dataSyncId, Long objectID, Long regID)
	{
		boolean isFullSync = false;
		String method = "cookie";
		try
		{
			Properties resultProp = null;
			String domainName = (String)prop.get("DOMAIN_NAME");
			Long adSyncId = 0L;
			Long highestUSN = 0L;
			Long lastRefreshTime = 0L;
			Long lastFullRefreshTime = 0L;
			Long fullSyncInterval = 0L;
			int cookie[] = null;
			String dcNameCookie = null;
			String dcNameUSN = null;
			String invocationId = null;
			String isValid = "false";
			// Missing values stay 0, which later forces full sync (a highestUSN of 0) or skips the
			// interval check (a lastFullRefreshTime of 0).
			if(syncDetails.get("AD_SYNC_ID") != null)
				adSyncId = (Long)syncDetails.get("AD_SYNC_ID");
			if(syncDetails.get("LAST_REFRESH_TIME") != null)
				lastRefreshTime = (Long)syncDetails.get("LAST_REFRESH_TIME");
			if(syncDetails.get("LAST_FULL_REFRESH_TIME") != null)
				lastFullRefreshTime = (Long)syncDetails.get("LAST_FULL_REFRESH_TIME");
			fullSyncInterval = (Long)syncDetails.get("FULL_REFRESH_INTERVAL");
			
			//Get the cookie value from the previous sync for that object and domain.
			//Cookie will be null if the sync is run for the first time or if it is a full sync.
			isFullSync = (Boolean)syncDetails.get("IS_FULL_SYNC");
			if(!isFullSync)
			{
				// The stored cookie, USN, DC names and invocation id are looked up by sync record,
				// object type and base DN, so each type and base DN resumes from its own point.
				Hashtable dirSyncDetails = ADSyncHandler.getADSyncResults(adSyncId, objectClass, baseDn);
				if(dirSyncDetails.get("COOKIE") != null)
					cookie = (int[])(int[])dirSyncDetails.get("COOKIE");
				if(dirSyncDetails.get("INVOCATION_ID") != null)
					invocationId = (String)dirSyncDetails.get("INVOCATION_ID");
				if(dirSyncDetails.get("USN_VALUE") != null)
					highestUSN = (Long)dirSyncDetails.get("USN_VALUE");
				if(dirSyncDetails.get("LAST_METHOD_USED") != null)
					method = (String)dirSyncDetails.get("LAST_METHOD_USED");
				if(dirSyncDetails.get("COOKIE_DC_NAME") != null)
					dcNameCookie = (String)dirSyncDetails.get("COOKIE_DC_NAME");
				if(dirSyncDetails.get("USN_DC_NAME") != null)
					dcNameUSN = (String)dirSyncDetails.get("USN_DC_NAME");
				// The stored flag replaces the one from synchronizeData; if it is absent, unboxing
				// throws and the generic catch returns a failure.
				isFullSync = (Boolean)dirSyncDetails.get("IS_FULL_SYNC");
				if(lastFullRefreshTime > 0)
				{
					// Example: with an interval of 86,400,000 ms and a last full refresh 25 hours
					// ago, the difference exceeds the interval, so this type resyncs in full.
					if(System.currentTimeMillis()-lastFullRefreshTime > fullSyncInterval)
					{
						logger.log(Level.INFO, "Full sync for objectType "+objectClass+" for domain "+domainName+" is triggered");
						isFullSync = true;
					}
				}
			}
			logger.log(Level.INFO, "Sync for objectType "+objectClass+" for domain "+domainName+" starts...");
			
			debugLogger.info("regId: "+regID+" - fetchData of objectId "+objectID+" for domainName "+domainName+" starts as fullSync ::"+isFullSync);
			
			logger.log(Level.INFO,"objectID     : "+objectID+"  domainName : "+domainName);

			logger.log(Level.INFO,"searchString : "+searchString);
			logger.log(Level.INFO,"objectAttrib : "+objectAttrib);


			// Cookie retrieval runs for COOKIE and BOTH. A full sync passes no cookie, DC name or
			// invocation id, so updateObjects reads every object.
			if(!syncRetrievalMethod.equalsIgnoreCase("USN"))
			{
				if(syncRetrievalMethod.equalsIgnoreCase("COOKIE") && cookie == null )
				{
					isFullSync = true;
				}
				if(isFullSync)
					resultProp = listener.updateObjects(prop,objectClass, objectTypesDomainDetail,null,searchString,objectAttrib,null,null,null,isFullSync,adsync, baseDn, searchPref, true);
				else
					resultProp = listener.updateObjects(prop,objectClass, objectTypesDomainDetail,cookie,searchString,objectAttrib,null,dcNameCookie,invocationId,isFullSync,adsync, baseDn, searchPref, true);
				
				isValid = (String)resultProp.get("ERR_MSG");
				// A "dcChanges" result makes the cookie unusable, so the type is retried once as a
				// full sync. If that retry also returns "false", isFullSync is reset so the USN
				// step below can try an incremental read.
				if(!isFullSync && isValid.equalsIgnoreCase("dcChanges"))
				{
					isFullSync = true;
					resultProp = listener.updateObjects(prop,objectClass, objectTypesDomainDetail,null,searchString,objectAttrib,null,null,null,isFullSync,adsync, baseDn, searchPref, true);
					isValid = (String)resultProp.get("ERR_MSG");
					if(isValid.equalsIgnoreCase("false"))
						isFullSync = false;
				}
				// The object type is attached to error results so the failing type can be
				// identified later.
				if(resultProp.containsKey("ERROR_MESSAGE"))
				{
					resultProp.put("OBJECT_TYPE", objectClass);
				}
			}
			// The USN step runs for USN, where isValid is still "false", and for BOTH after the
			// cookie step failed; COOKIE never reaches it.
			if(isValid.equalsIgnoreCase("false") && !(syncRetrievalMethod.equalsIgnoreCase("COOKIE")))
			{

				// No stored USN means there is no point to resume from, so everything is read
				// again.
				if(highestUSN == 0)
				{
					isFullSync = true;
				}
				if(isFullSync)
					resultProp = listener.updateObjects(prop,objectClass, objectTypesDomainDetail,null,searchString,objectAttrib,0L,null,null,isFullSync,adsync, baseDn, searchPref, true);
				else
					resultProp = listener.updateObjects(prop,objectClass, objectTypesDomainDetail,null,searchString,objectAttrib,highestUSN,dcNameUSN,invocationId,isFullSync,adsync, baseDn, searchPref, true);
				
				isValid = (String)resultProp.get("ERR_MSG");
				// Last fallback when USN also fails: the filter is narrowed by change time and no
				// USN is given. For example, "(objectClass=user)" with lastRefreshTime 0 becomes
				// "(&(objectClass=user)(whenChanged>=19700101000000.0Z))".
				if(isValid.equalsIgnoreCase("false"))
				{
					searchString = "(&"+searchString+"(whenChanged>="+getLastRefreshTime(lastRefreshTime)+"))";
					resultProp = listener.updateObjects(prop,objectClass, objectTypesDomainDetail,null,searchString,objectAttrib,0L,null,null,isFullSync,adsync, baseDn, searchPref, true);
					isValid = (String)resultProp.get("ERR_MSG");
				}
			}
			// IS_SYNC_SUCCESS must be present; a missing value throws on unboxing and the generic
			// catch returns a failure. Progress is stored only when both flags report success.
			boolean isSyncSuccess = (Boolean)resultProp.get("IS_SYNC_SUCCESS");
			if(isValid.equalsIgnoreCase("true") && isSyncSuccess)
			{
				updateADSyncResults(domainName, objectClass, baseDn, resultProp, isFullSync, dataSyncId, objectID);
			}

			logger.log(Level.INFO,"Sync for objectType "+objectClass+" for domain "+domainName+" :: "+isSyncSuccess);
			debugLogger.info("regId: "+regID+" - fetchData of objectId "+objectID+" for domainName "+domainName+" completes ::"+isSyncSuccess);
			
			// Written as a string because synchronizeData reads it with equalsIgnoreCase. METHOD
			// defaults to the last stored method, or "cookie".
			resultProp.put("IS_FULL_SYNC", isFullSync ? "true" : "false");
			if(resultProp.get("METHOD") == null)
			{
				resultProp.put("METHOD",method);
			}
			return resultProp;
		}
		catch(ADSADException e)
		{
			// The exception's severity, code, message and key are copied into the result so
			// adsync.handleError can decide whether the run continues.
			debugLogger.info("regId: "+regID+" - fetchData of objectId "+objectID+" for domainName "+(String)prop.get("DOMAIN_NAME")+" completes ::false");
			Properties resultProp = new Properties();
			resultProp.put("ERR_MSG", "false");
			resultProp.put("IS_FULL_SYNC", isFullSync ? "true" : "false");
			if(resultProp.get("METHOD") == null)
			{
				resultProp.put("METHOD",method);
			}
			resultProp.put("ERROR_SEVERITY", e.getExceptionSeverity());
			resultProp.put("ERROR_CODE", e.getExceptionCode());
			resultProp.put("ERROR_MESSAGE", e.getExceptionMsg());
			resultProp.put("ERROR_KEY", e.getExceptionKey());
			return resultProp;
		}
		catch(Exception e)
		{
			// Unlike the ADSADException path, this result carries no error keys, only ERR_MSG,
			// IS_FULL_SYNC and METHOD.
			e.printStackTrace();
			Properties resultProp = new Properties();
			resultProp.put("ERR_MSG", "false");
			resultProp.put("IS_FULL_SYNC", isFullSync ? "true" : "false");
			if(resultProp.get("METHOD") == null)
			{
				resultProp.put("METHOD",method);
			}
			return resultProp;
		}
	}
	
	/**
	 * Formats epoch milliseconds as an LDAP generalized time in UTC, e.g. 0
	 * gives "19700101000000.0Z". A zero last refresh time therefore matches every object.
	 */
	private static String getLastRefreshTime(Long lastRefreshTime)
	{
		String time = "";
		// A formatter created per call means concurrent syncs never share a SimpleDateFormat,
		// which is not thread-safe.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss",Locale.US);
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date date = new Date(lastRefreshTime);
		time = formatter.format(date)+".0Z";
		return time;
	}

	
	
	/**
	 * Inserts or updates the ADSADSyncResults row for one type and base DN, creating the parent
	 * ADSADSynchronization row when none exists. It holds both the class lock and
	 * ADSyncHandler.obj, and its exceptions go to fetchData, which reports them as a failed sync.
	 */
	public static synchronized void updateADSyncResults(String domainName, String type, String baseDn, Properties prop, boolean isFullSync, int dataSyncId, Long objectId) throws Exception
	{
		synchronized(ADSyncHandler.obj)
		{
			Long currentTime = System.currentTimeMillis();
			String method = (String)prop.get("METHOD");
			Long usnValue = 0L;
			Long adSyncId = 0L;
			boolean isUpdate = true;
			// The value is read under the key "HIGHTEST_USN". When it is absent, usnValue stays 0
			// and the stored USN_VALUE is left unchanged.
			if(prop.get("HIGHTEST_USN") != null)
				usnValue = Long.parseLong((String)prop.get("HIGHTEST_USN"));

			Criteria c = new Criteria(Column.getColumn("ADSADSynchronization", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
			c = c.and(new Criteria(Column.getColumn("ADSADSynchronization", "OBJECT_ID"), objectId, QueryConstants.EQUAL));
			c = c.and(new Criteria(Column.getColumn("ADSADSynchronization", "DATA_SYNC_ID"), dataSyncId, QueryConstants.EQUAL));

			List<String> tableList = new ArrayList<String>();
			tableList.add("ADSADSynchronization");
			tableList.add("ADSADSyncResults");
			// Left joins return the parent row even when it has no results rows yet.
			boolean[] isLeftJoins = new boolean[tableList.size()];
			Arrays.fill(isLeftJoins, true);
			DataObject dataObj = CommonUtil.getPersistence().get(QueryConstructor.get(tableList, isLeftJoins, c));			
			Row row = null;

			if(dataObj.isEmpty())
			{
				row = new Row("ADSADSynchronization");
				row.set("DOMAIN_NAME", domainName);
				row.set("OBJECT_ID", objectId);
				row.set("DEFAULT_OBJS_REFRESHED_TIME", currentTime);
				row.set("FULL_REFRESHED_TIME", currentTime);
				row.set("DATA_SYNC_ID", dataSyncId);
				row.set("OTHER_OBJS_REFRESHED_TIME", currentTime);
				dataObj.addRow(row);
			}
			else
			{
				row = dataObj.getFirstRow("ADSADSynchronization");
				adSyncId = (Long)row.get("AD_SYNC_ID");
			}

			Criteria crit = new Criteria(Column.getColumn("ADSADSyncResults", "OBJECT_TYPE"), type, QueryConstants.EQUAL);
			if(baseDn != null)
			{
				crit = crit.and(new Criteria(Column.getColumn("ADSADSyncResults", "BASE_DN"), baseDn, QueryConstants.EQUAL));
			}
			// With a null baseDn the filter matches any base DN for the type, so the first
			// matching row is reused.
			Iterator it = dataObj.getRows("ADSADSyncResults", crit);
			Row r = null;
			if(!it.hasNext())
			{
				r = new Row("ADSADSyncResults");
				isUpdate = false;
			}
			else
			{
				r = (Row)it.next();
			}
			// An adSyncId of 0 means the parent row was created above, so its AD_SYNC_ID is taken
			// from that new row object.
			if(adSyncId == 0)
			{
				r.set("AD_SYNC_ID", row.get("AD_SYNC_ID"));
			}
			else
			{
				r.set("AD_SYNC_ID", adSyncId);
			}

			r.set("OBJECT_TYPE", type);
			r.set("OBJECT_ID", objectId);
			r.set("LAST_METHOD_USED",method);
			// method must be non-null. The DC name goes into the cookie or USN column to match the
			// method, so the other column keeps its earlier DC.
			if(method.equalsIgnoreCase("cookie"))
			{
				r.set("COOKIE_DC_NAME", prop.get("DC_NAME"));
			}
			else
			{
				r.set("USN_DC_NAME", prop.get("DC_NAME"));
			}


			if(usnValue != 0)
			{
				r.set("USN_VALUE",usnValue);
			}
			if(baseDn != null)
			{
				r.set("BASE_DN",baseDn);
			}
			if(prop.get("COOKIE") != null)
			{
				// The cookie is stored as Arrays.toString text, e.g. {1,2,3} becomes "[1, 2, 3]".
				int temp[] = (int[])(int[])prop.get("COOKIE");
				String resultCookie = Arrays.toString(temp);
				r.set("COOKIE_VALUE", resultCookie);
			}
			if(prop.get("INVOCATION_ID") != null)
			{
				r.set("INVOCATION_ID", (String)prop.get("INVOCATION_ID"));
			}
			if(isFullSync)
			{
				r.set("FULL_REFRESHED_TIME", currentTime);
			}
			if(isUpdate)
			{
				dataObj.updateRow(r);
			}
			else
			{
				dataObj.addRow(r);
			}
			// One update call persists the new or changed parent row together with the results
			// row.
			CommonUtil.getPersistence().update(dataObj);
		}
	}

	/**
	 * Inserts or refreshes the ADSADSynchronization record after a successful run, under
	 * ADSyncHandler.obj. Every exception is printed and swallowed, so callers never see a failure
	 * despite the throws clause.
	 */
	public static void updateADSyncDetails(String domainName, boolean isFullSync, Boolean isOthersSync, int dataSyncId, Long objectId) throws Exception
	{
		synchronized(ADSyncHandler.obj)
		{
			try{
				Long currentTime = System.currentTimeMillis();
				Criteria c = new Criteria(Column.getColumn("ADSADSynchronization", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
				c = c.and(new Criteria(Column.getColumn("ADSADSynchronization", "OBJECT_ID"), objectId, QueryConstants.EQUAL));
				c = c.and(new Criteria(Column.getColumn("ADSADSynchronization", "DATA_SYNC_ID"), dataSyncId, QueryConstants.EQUAL));

				DataObject dataObj = CommonUtil.getPersistence().get("ADSADSynchronization", c);

				if(dataObj.isEmpty())
				{
					Row row = new Row("ADSADSynchronization");
					row.set("DOMAIN_NAME", domainName);
					row.set("OBJECT_ID", objectId);
					row.set("DEFAULT_OBJS_REFRESHED_TIME", currentTime);
					row.set("FULL_REFRESHED_TIME", currentTime);
					// isOthersSync is unboxed only when a new record is created; synchronizeData
					// passes false, which stores 0.
					if(isOthersSync)
						row.set("OTHER_OBJS_REFRESHED_TIME", currentTime);
					else
						row.set("OTHER_OBJS_REFRESHED_TIME", 0L);
					row.set("DATA_SYNC_ID", dataSyncId);
					dataObj.addRow(row);
					CommonUtil.getPersistence().add(dataObj);
				}
				else
				{
					Row row = dataObj.getFirstRow("ADSADSynchronization");
					row.set("DEFAULT_OBJS_REFRESHED_TIME", currentTime);
					// DEFAULT_OBJS_REFRESHED_TIME moves on every successful sync;
					// FULL_REFRESHED_TIME moves only after a full one, and that time drives the
					// next interval check in fetchData.
					if(isFullSync)
					{
						row.set("FULL_REFRESHED_TIME", currentTime);
					}
					dataObj.updateRow(row);
					CommonUtil.getPersistence().update(dataObj);
				}
			}catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	
}
