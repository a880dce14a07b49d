/*
 * Writes the AD-specific delta state after a fetch. The base handler calls it under its lock, once
 * the sync id is known. LAST_METHOD_USED picks which group of properties is read: the DC name and
 * an int array cookie, or the DC name, the highest USN and the invocation id. The values are
 * stored as one APFDiscADSyncResults row keyed by SYNC_ID. The write inserts the row or updates it
 * if one with that key already exists.
 */
package com.calvodex.wsmfw.apf.discovery.service.post_data_fetch_handler;

import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.ds.query.InsertQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.discovery.dto.APFDiscDataProcessorState;
import com.calvodex.wsmfw.apf.discovery.exception.APFDiscException;

import java.util.Arrays;

import org.json.JSONObject;

public class APFDiscADPostDataFetchHandler extends APFDiscPostDataFetchHandler {

	public APFDiscADPostDataFetchHandler(final APFDiscDataProcessorState dataProcessorState ) {
		super(dataProcessorState);
	}

	/**
	 * 
	 * @param fwSyncId
	 * @param postMetaData - LAST_METHOD_USED and DC_NAME, with COOKIE for the cookie method,
	 *                       otherwise HIGHTEST_USN and INVOCATION_ID
	 * @throws APFDiscException
	 * @throws MetaDataException
	 * @throws DataAccessException
	 */
	@SuppressWarnings("java:S3776")
	@Override
	protected void updateDeltaValues(Long fwSyncId, JSONObject postMetaData) throws APFDiscException, DataAccessException, MetaDataException {
		String profileName = dataProcessorState.getDiscProfileName();
		
		if(shouldSkipProfile(profileName)) {
			return;
		}

		// A missing value makes getMetaDataPropertyValue throw APFDiscException; a value that is
		// not a String fails the cast.
		String lastMethodUsed = (String) getMetaDataPropertyValue("LAST_METHOD_USED", postMetaData);
		String cookieDCName = null;
		String usnDCName = null;
		String invocationId =null;
		int[] cookieValueArray = null;
		long usnValue = 0;

		// The match ignores case, so "cookie" also counts. Any other method name takes the USN
		// branch.
		if(lastMethodUsed.equalsIgnoreCase("COOKIE")) {
			cookieDCName = (String) getMetaDataPropertyValue("DC_NAME", postMetaData);
			// The cookie must have been put into the JSONObject as an int[]; a JSONArray would
			// fail this cast.
			cookieValueArray = (int[]) getMetaDataPropertyValue("COOKIE", postMetaData);

		} else {
			usnDCName = (String) getMetaDataPropertyValue("DC_NAME", postMetaData);
			String usnValueStr = (String) getMetaDataPropertyValue("HIGHTEST_USN", postMetaData);
			// The USN arrives as a string, e.g. "48213" gives 48213. Text that is not a number
			// throws NumberFormatException.
			usnValue = Long.parseLong(usnValueStr);
			invocationId = (String) getMetaDataPropertyValue("INVOCATION_ID", postMetaData);
		}

		Row adSyncResultRow = new Row("APFDiscADSyncResults");

		adSyncResultRow.set("SYNC_ID", fwSyncId);
		adSyncResultRow.set("LAST_METHOD_USED", lastMethodUsed);
		// Stored as text, e.g. {4, 9, 2} becomes "[4, 9, 2]". The cookie columns stay null when
		// the USN branch ran.
		adSyncResultRow.set("COOKIE_VALUE", cookieValueArray == null ? null : Arrays.toString(cookieValueArray));
		adSyncResultRow.set("COOKIE_DC_NAME", cookieDCName);
		// After the cookie branch, USN_VALUE is written as 0 and the USN columns as null.
		adSyncResultRow.set("USN_VALUE", usnValue);
		adSyncResultRow.set("USN_DC_NAME", usnDCName);
		adSyncResultRow.set("INVOCATION_ID",invocationId);

		// Running again for the same SYNC_ID overwrites the earlier row instead of failing on the
		// duplicate key.
		InsertQueryImpl adSyncResultIQ = new InsertQueryImpl("APFDiscADSyncResults", 1, InsertQueryImpl.Condition.ON_DUPLICATE_PK_UPDATE);
		adSyncResultIQ.addRow(adSyncResultRow);

		CommonUtil.getPersistence().add(adSyncResultIQ);

	}

	private static boolean shouldSkipProfile(String profileName) {
		// Always returns false, so every profile goes on to the delta write.
		return false;
	}

}
