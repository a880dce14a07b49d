/*
 * Fills a Properties map with the search and incremental-sync parameters that a directory data
 * fetch needs, and reads earlier sync state from the APFDiscADSyncResults table. Every write goes
 * through addPropertyIfNotNull, so null values are left out; a Properties object, being a
 * Hashtable, would throw on a null value. Subclasses call addCommonParams and then the cookie or
 * the USN helper. Both helpers write ADSYNC_METHOD and DC_NAME, so if both are called, the later
 * call's values remain. getADSyncResultsModel supplies the model these helpers read and can return
 * null, which they treat as having no earlier sync.
 */
package com.calvodex.wsmfw.apf.discovery.service.data_fetch_handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.discovery.dto.APFDiscADSyncResultsModel;
import com.calvodex.wsmfw.apf.discovery.exception.APFDiscException;

import java.util.Properties;

/**
 * Abstract class for AD data fetch handler common functionality
 */
public abstract class APFADDataFetchHandler extends APFDataFetchHandler
{
	protected void addCommonParams(Properties domainProps, String discProfileName, String searchString, long searchPreference, String[] attributeNames, String baseDN, String fetchTypeString, String fetchTypeClass, String deleteLdapQuery)
	{
		addPropertyIfNotNull(domainProps, "OBJECT_TYPE_CLASS", discProfileName);
		addPropertyIfNotNull(domainProps, "SEARCH_STRING", searchString);
		// searchPreference is a primitive long, so it is boxed and always stored, even when it is
		// 0.
		addPropertyIfNotNull(domainProps, "SEARCH_PREF", searchPreference);
		addPropertyIfNotNull(domainProps, "OBJECT_ATTRIBUTES", attributeNames);
		addPropertyIfNotNull(domainProps, "BASE_DN", baseDN);
		// A null or non-numeric fetchTypeString throws NumberFormatException here, and then
		// FETCH_TYPE_CLASS and DELETE_LDAP_QUERY are never added.
		addPropertyIfNotNull(domainProps, "FETCH_TYPE", Integer.parseInt(fetchTypeString));
		addPropertyIfNotNull(domainProps, "FETCH_TYPE_CLASS", fetchTypeClass);
		addPropertyIfNotNull(domainProps, "DELETE_LDAP_QUERY", deleteLdapQuery);
	}

	protected void addCookieRelatedParams(Properties domainProps, APFDiscADSyncResultsModel adSyncResultsModel)
	{
		addPropertyIfNotNull(domainProps, "ADSYNC_METHOD", 0);
		// With a null model, only ADSYNC_METHOD 0 is stored, and COOKIE and DC_NAME stay unset.
		int[] cookieValueArray = adSyncResultsModel != null ? adSyncResultsModel.getCookieValueArray() : null;
		addPropertyIfNotNull(domainProps, "COOKIE", cookieValueArray);
		String cookieDCName = adSyncResultsModel != null ? adSyncResultsModel.getCookieDCName() : null;
		addPropertyIfNotNull(domainProps, "DC_NAME", cookieDCName);
	}

	protected void addUSNRelatedParams(Properties domainProps, APFDiscADSyncResultsModel adSyncResultsModel)
	{
		addPropertyIfNotNull(domainProps, "ADSYNC_METHOD", 1);
		// With no model the USN falls back to 0, so PREV_HIGHEST_USN becomes the string "0" and is
		// always present for this method.
		Long usnValue = adSyncResultsModel != null ? adSyncResultsModel.getUsnValue() : Long.valueOf(0L);
		addPropertyIfNotNull(domainProps, "PREV_HIGHEST_USN", String.valueOf(usnValue));
		String invocationId = adSyncResultsModel != null ? adSyncResultsModel.getInvocationId() : null;
		addPropertyIfNotNull(domainProps, "INVOCATION_ID", invocationId);
		String usnDCName = adSyncResultsModel != null ? adSyncResultsModel.getUsnDCName() : null;
		addPropertyIfNotNull(domainProps, "DC_NAME", usnDCName);
	}

	protected boolean isForestFunctionLevel2000(Properties domainProps)
	{
		String forestFunctionalLevel = domainProps.getProperty("FOREST_FUNCTIONAL_LEVEL");
		// The match ignores case, so "windows 2000" also counts, and a missing key gives false.
		return forestFunctionalLevel != null && forestFunctionalLevel.equalsIgnoreCase("Windows 2000");
	}

	protected APFDiscADSyncResultsModel getADSyncResultsModel(Long fwSyncId) throws DataAccessException
	{
		if (fwSyncId == null)
		{
			return null;
		}
		// Filters APFDiscADSyncResults on SYNC_ID against fwSyncId. If several rows come back,
		// only the first is turned into the model.
		Criteria criteria = new Criteria(Column.getColumn("APFDiscADSyncResults", "SYNC_ID"), fwSyncId, 0);
		DataObject dataObject = CommonUtil.getPersistence().get("APFDiscADSyncResults", criteria);
		if (dataObject.isEmpty())
		{
			return null;
		}
		Row adSyncResultRow = dataObject.getFirstRow("APFDiscADSyncResults");
		return new APFDiscADSyncResultsModel(adSyncResultRow);
	}

	protected static void validateSyncRetrievalMethod(String syncRetrievalMethod) throws APFDiscException {
		// Only BOTH, USN and COOKIE are accepted, in any case. A null argument fails with
		// NullPointerException, not APFDiscException.
		if (!syncRetrievalMethod.equalsIgnoreCase("BOTH") && !syncRetrievalMethod.equalsIgnoreCase("USN") && !syncRetrievalMethod.equalsIgnoreCase("COOKIE"))
		{
			throw new APFDiscException("Invalid SYNC_RETRIEVAL_METHOD provided :: " + syncRetrievalMethod);
		}
	}

	protected String getPropertyFromExtendedProps(Properties profileExtendedProps, String key) throws APFDiscException {
		// Uses get, not getProperty, so default properties are not consulted. A value that is not
		// a String fails with ClassCastException at the cast below.
		Object value = profileExtendedProps.get(key);
		if (value == null) {
			throw new APFDiscException("Mandatory key " + key + "is missing in discProfileExtendedProps");
		}
		return (String) value;
	}

	protected void addPropertyIfNotNull(Properties domainProps, String key, Object value)
	{
		if (value == null)
		{
			return;
		}
		domainProps.put(key, value);
	}
}
