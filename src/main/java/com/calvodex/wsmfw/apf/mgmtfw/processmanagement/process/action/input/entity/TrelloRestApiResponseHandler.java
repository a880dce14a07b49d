/*
 * Turns the result of a bulk REST action into per-object status and message entries keyed by
 * object id, then stores them through the inherited update methods. A response collection marks
 * every object as failed with a localized message. Otherwise the response text of the
 * RestApiEntityResponse is a cache key that lists action reference names. Each name points to a
 * bucket of per-page JSON records, which are merged by REQUEST_ID and then removed from the cache.
 * After merging, the code updates unprocessed entities, then entity responses, then the object
 * count, and it logs any exception instead of throwing it.
 */
package com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.action.input.entity;

import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.wsmfw.apf.acf.util.storage.APFCacheStorageUtil;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants;
import com.calvodex.wsmfw.apf.common.util.APFConstants;
import com.calvodex.wsmfw.apf.mgmtfw.constants.MgmtFwEnums;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.action.MgmtFwProcessAction;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.action.result.response.MgmtFwObjectResponse;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.action.result.response.MgmtFwObjectResponseCollection;
import com.calvodex.wsmfw.apf.mgmtfw.utils.MgmtFwUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrelloRestApiResponseHandler extends RestApiResponseHandler {

	private static final Logger LOGGER = Logger.getLogger(TrelloRestApiResponseHandler.class.getName());

	private static final String FAILED = "FAILED";
	private static final String RESPONSE_STATUS = "RESPONSE_STATUS";
	private static final String RESPONSE_MESSAGE = "RESPONSE_MESSAGE";

	@Override
	public void handleResult(Long actionExecId, Object responseData, MgmtFwProcessAction action) {
		try {
			HashMap<Long, HashMap<String, Object>> responseStatus = new HashMap<>();

			if (responseData instanceof MgmtFwObjectResponseCollection) {
				MgmtFwObjectResponseCollection responseCollection = (MgmtFwObjectResponseCollection) responseData;
				HashSet<MgmtFwObjectResponse> responseSet = (HashSet<MgmtFwObjectResponse>) responseCollection.getResponses();
				for (MgmtFwObjectResponse objectResponse : responseSet) {
					HashMap<String, Object> resp = new HashMap<>();
					resp.put(RESPONSE_STATUS, APFConstants.AppUserResponseStatus.FAILURE);
					// The message of the object response is used as a key into the I18N bundle,
					// not as display text.
					resp.put(RESPONSE_MESSAGE, new StringBuilder(I18N.getInstance().getBundle().getString(objectResponse.getMessage())));
					responseStatus.put(Long.parseLong(objectResponse.getObjectId().toString()), resp);
				}
				updateTaskEntitiesResponse(actionExecId, responseStatus);
			} else {
				HashMap<Long, HashMap<String, Object>> response = new HashMap<>();
				// When actionExecId is null, nothing is processed or stored for a non-collection
				// result.
				if (actionExecId != null) {
					String managementId = MgmtFwUtil.getTaskDetails(actionExecId).optString("MANAGEMENT_ID");
					String appName = getAppNameByActionExecId(actionExecId, managementId);
					// A unique attribute name is looked up only for the two user-creation
					// management ids; for any other id it stays null, and no APP_OBJECT_ID is
					// recorded.
					String uniqueAttrName = MgmtFwEnums.ManagementId.BULK_APP_USERS_CREATION.name().equalsIgnoreCase(managementId) || MgmtFwEnums.ManagementId.ORCH_USER_CREATION.name().equalsIgnoreCase(managementId) ?
							getPrimaryAttributeName(appName, ApplicationConstants.APFEntityType.USER.getEntityTypeName()) : null;
					RestApiEntityResponse responseEntity = (RestApiEntityResponse) responseData;
					JSONArray resultObjectArray = new JSONArray(APFCacheStorageUtil.get(responseEntity.getResponse().toString()));
					for (int i = 0; i < resultObjectArray.length(); i++) {
						String actionRefName = resultObjectArray.get(i).toString();
						// Each action reference name has its own bucket, whose list holds the
						// cache keys of that action's per-page JSON records.
						String bucketName = "apf-ds-" + actionRefName;
						List<Object> keys = APFCacheStorageUtil.getList(bucketName);
						for (Object key : keys) {
							JSONObject actionObjectsPerPage = new JSONObject(APFCacheStorageUtil.get(key.toString()));
							Long objectId = Long.parseLong(actionObjectsPerPage.opt("REQUEST_ID").toString());
							if (objectId != null) {
								Boolean isSuccess = actionObjectsPerPage.getBoolean("IS_SUCCESS");
								Long respStatus = isSuccess ? APFConstants.AppUserResponseStatus.SUCCESS : APFConstants.AppUserResponseStatus.FAILURE;
								StringBuilder respMessage = null;
								if(!isSuccess) {
									// A failed record that has an EXCEPTION entry gets the generic
									// internal-error text; one without it gets the
									// application-specific message.
									respMessage = new StringBuilder(actionObjectsPerPage.has("EXCEPTION") ? new StringBuilder(I18N.getInstance().getBundle().getString("apf.error.internal_server_error")) : getAppCustomMessage(actionExecId, appName.toUpperCase(), actionObjectsPerPage, managementId));
								}else {
									respMessage = new StringBuilder(getStaticResponse(actionExecId, isSuccess));
								}
								// The first record for an objectId is stored as it is. Later
								// records merge into it: if the first was SUCCESS with message m1
								// and the next is FAILURE with m2, the status becomes
								// PARTIAL_SUCCESS and the message becomes "m1 - m2".
								if (response.containsKey(objectId)) {
									HashMap<String, Object> resp = response.get(objectId);
									Long status = (Long) resp.get(RESPONSE_STATUS);
									StringBuilder message = resp.get(RESPONSE_MESSAGE) != null ? new StringBuilder(resp.get(RESPONSE_MESSAGE).toString()) : new StringBuilder(new String());
									// Differing outcomes for the same object make it a partial success
									if (!status.equals(APFConstants.AppUserResponseStatus.PARTIAL_SUCCESS) && !status.equals(respStatus)) {
										status = APFConstants.AppUserResponseStatus.PARTIAL_SUCCESS;
									}

									// The new message is compared, ignoring case, against the
									// whole accumulated text, so a repeat is skipped only while
									// nothing has been appended.
									if(!message.toString().equalsIgnoreCase(respMessage.toString())) {
										message.append(" - "+ respMessage);
									}
									resp.put(RESPONSE_STATUS, status);
									resp.put(RESPONSE_MESSAGE, message);
									Object appObjectId= null;
									JSONArray resultArray = actionObjectsPerPage.has("RESULT") && actionObjectsPerPage.get("RESULT") instanceof JSONArray ? actionObjectsPerPage.getJSONArray("RESULT") : new JSONArray();
									if(uniqueAttrName != null && resultArray.length() > 0 ) {
										// The unique attribute is read from the last RESULT
										// element, and only on this repeated-record path.
										JSONObject result = resultArray.getJSONObject(resultArray.length()-1);
										appObjectId = result.has(uniqueAttrName) ? result.get(uniqueAttrName) : null;
									}
									if(appObjectId != null) {
										resp.put("APP_OBJECT_ID", appObjectId);
									}
									response.put(objectId, resp);
								} else {
									HashMap<String, Object> resp = new HashMap<>();
									resp.put(RESPONSE_STATUS, respStatus);
									resp.put(RESPONSE_MESSAGE, respMessage);
									response.put(objectId, resp);
								}
							}
						}
						// The bucket and its page keys are cleared once that bucket has been read,
						// so a later run does not see them again.
						APFCacheStorageUtil.remove(bucketName);
						APFCacheStorageUtil.removeKeys(keys.toArray(new String[0]));
					}
					APFCacheStorageUtil.remove(responseEntity.getResponse().toString());
					// This must run before updateTaskEntitiesResponse so that objects missing from
					// the merged map are handled before the count is taken.
					updateUnprocessedTaskEntities(actionExecId, response);

					Long count = updateTaskEntitiesResponse(actionExecId, response);
					updateProcessObjectCount(actionExecId, count);

					// Success means every merged entry was counted by the update; for example, 10
					// entries and a count of 9 give false.
					responseEntity.setIsActionSuccess(response.size() == count.longValue());
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error occurred while getting response :: " + e.getMessage(), e);
		}
	}

}
