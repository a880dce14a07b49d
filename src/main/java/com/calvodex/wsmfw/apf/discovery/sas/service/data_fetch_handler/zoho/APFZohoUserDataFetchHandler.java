/*
 * Pages through an organisation's users through OrgAPI, fetching either only deleted users or
 * users of any status, and turns each user into a JSON object that is published through the
 * discovery publisher. getObjectIterator supplies each page using the caller's start index and
 * page size, and writeObjectToFile converts and publishes one element of such a page. A user from
 * the deleted listing also gets the caller-named delete attribute set to true.
 */
package com.calvodex.wsmfw.apf.discovery.sas.service.data_fetch_handler.zoho;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.OrgAPI;
import com.adventnet.iam.User;
import com.adventnet.iam.UserAPI;
import com.calvodex.wsmfw.apf.common.exception.APFException;
import com.calvodex.wsmfw.apf.discovery.dto.APFDiscDataProcessorState;
import com.calvodex.wsmfw.apf.discovery.exception.APFDiscException;
import com.calvodex.wsmfw.apf.discovery.sas.util.APFDiscUtil;
import com.calvodex.wsmfw.apf.discovery.service.data_pub_sub.APFDiscDataPublisher;
import com.calvodex.wsmfw.apf.producthook.sas.APFProductImplSasHandler;

import java.util.Collection;

import org.json.JSONObject;

public class APFZohoUserDataFetchHandler extends APFZohoCommonObjectDataFetchHandler {
	/**
	 * Used only to fill the JSON fields of each user, while orgAPI is used only to list users page
	 * by page.
	 */
	private final UserAPI userAPI = APFProductImplSasHandler.getUserAPI();
	private final OrgAPI orgAPI = APFProductImplSasHandler.getOrgAPI();

    public APFZohoUserDataFetchHandler() throws IAMException {}

	@Override
	protected Collection<?> getObjectIterator(Long orgId, int startIndex, int noOfObjects, boolean isDeletedObjects) throws IAMException {
		int userStatus = getUserStatus(isDeletedObjects);
		// startIndex and noOfObjects go to OrgAPI unchanged, so the caller alone decides paging.
		return orgAPI.getOrgUsers(orgId, userStatus, startIndex, noOfObjects);
	}

	@Override
	protected void writeObjectToFile(Object eachObject, APFDiscDataPublisher discDataPublisher, APFDiscDataProcessorState dataProcessorState, boolean isDeletedObject, String deleteAttributeName) throws Exception {
		// A null element also fails the instanceof check, so it throws here instead of failing
		// later in the cast.
		if (!(eachObject instanceof User)) {
			throw new APFDiscException("Not a User Object");
		}

		User user = (User) eachObject;

		JSONObject userJSON = getUserJSON(user);

		// Users that are not deleted get no delete attribute at all, rather than the attribute set
		// to false.
		if (isDeletedObject) {
			userJSON.put(deleteAttributeName, true);
		}

		discDataPublisher.publishData(userJSON);
	}

	// 2 selects deleted users, -1 selects users of any status
	private int getUserStatus(boolean isDeletedObjects) {
		return isDeletedObjects ? 2 : -1;
	}

	/**
	 * Builds a fresh object for every user; APFDiscUtil.setZohoUserData fills it from the user
	 * through userAPI.
	 */
	private JSONObject getUserJSON(User user) throws APFException, IAMException {
		JSONObject userJSON = new JSONObject();
		APFDiscUtil.setZohoUserData(userAPI, user, userJSON);

		return userJSON;
	}

}
