/*
 * Publishes one bulk page per requested object: a header record from getRangedObjectMetaData, each
 * RESULT entry, then an empty-string record that ends the object. A failed page publishes nothing
 * unless handleObjectDeleteErrorCode reports the object deleted, in which case only a deleted
 * header and the end marker go out. A DELTA_TOKEN on a successful page is copied into
 * postMetaInfo.
 */
package com.calvodex.wsmfw.apf.discovery.service.callback;

import com.calvodex.wsmfw.apf.discovery.exception.APFDiscException;
import com.calvodex.wsmfw.apf.discovery.service.data_pub_sub.APFDiscDataPublisher;
import com.calvodex.wsmfw.apf.discovery.util.APFDiscLogger;
import com.calvodex.wsmfw.apf.discovery.util.APFDiscUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class APFBulkEventHandlerDiscoveryCallBack extends APFEventHandlerDiscoveryCallBack {
	
	private static final Logger LOGGER = Logger.getLogger(APFBulkEventHandlerDiscoveryCallBack.class.getName());

	@Override
	protected void processObject(JSONObject actionObjectsPerPage,
			APFDiscDataPublisher discDataPublisher, JSONObject postMetaInfo) throws Exception {
		String objectId = actionObjectsPerPage.optString("REQUEST_ID");
		// optString gives an empty string when REQUEST_ID is absent, so the empty check rejects a
		// page without an id.
		if(objectId == null || objectId.equals("")) throw new APFDiscException("Request Id is null");

		boolean isSuccess = actionObjectsPerPage.getBoolean("IS_SUCCESS");
		// This branch returns before RESULT is checked, so failed pages need no RESULT.
		if(!isSuccess) {
			boolean isObjectDeleted = handleObjectDeleteErrorCode(actionObjectsPerPage);
			if(isObjectDeleted) {
				discDataPublisher.publishData(APFDiscUtil.getRangedObjectMetaData(objectId, true));
				discDataPublisher.publishData("");
			}
			LOGGER.log(Level.INFO, APFDiscLogger.getMessage(this.discoveryRefId, this.discHistoryId, this.discProcessId, "Skipping member details data for group with object id : "+objectId));
			return;
		}
		
		boolean hasResult = actionObjectsPerPage.has("RESULT");
		if(!hasResult) throw new APFDiscException("no RESULT object found");
		
		JSONArray objectsArray = actionObjectsPerPage.getJSONArray("RESULT");
		if(objectsArray == null || objectsArray.equals(JSONObject.NULL)) throw new APFDiscException("Received RESULT object is null");


		LOGGER.log(Level.INFO, APFDiscLogger.getMessage(this.discoveryRefId, this.discHistoryId, this.discProcessId, "Getting member details for group with object id : "+objectId));
		discDataPublisher.publishData(APFDiscUtil.getRangedObjectMetaData(objectId, false));
		for(int k = 0; k < objectsArray.length(); k++) {
			JSONObject eachObject = objectsArray.getJSONObject(k);
			discDataPublisher.publishData(eachObject);
		}
		discDataPublisher.publishData("");

		// Each page with a token overwrites the earlier one in postMetaInfo.
		String deltaToken = actionObjectsPerPage.optString("DELTA_TOKEN", null);
		if(deltaToken == null) return;
		postMetaInfo.put("DELTA_TOKEN", deltaToken);
	}

	/**
	 * Returns false here, so failed pages are only logged and skipped; subclasses override this to
	 * report a deleted object.
	 */
	protected boolean handleObjectDeleteErrorCode(JSONObject actionObjectsPerPage){//to be handled at impl side(->overridable method)
		return false;
	}
}
