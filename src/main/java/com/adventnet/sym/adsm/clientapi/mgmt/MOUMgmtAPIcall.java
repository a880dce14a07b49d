/*
 * Entry points for OU management API calls. Each builds a commit listener, returns its formatted
 * error result when authorization fails, and otherwise commits the request and returns the
 * listener's result as a JSON array string.
 */
package com.adventnet.sym.adsm.clientapi.mgmt;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;

public class MOUMgmtAPIcall {

	public static String createBulkOU(HttpServletRequest request)
			throws Exception {
		JSONArray jsonArray = new JSONArray();
		MCreateBulkOUCommitListener createOU = new MCreateBulkOUCommitListener(request);
		if (!createOU.checkAuthorization()) {
			createOU.fillResultFormat();
			jsonArray = createOU.getFormattedResult();
			return jsonArray.toString();
		}
		createOU.commitMobileRequest();
		jsonArray = createOU.getFormattedResult();
		return jsonArray.toString();
	}

    public static String deleteOU(HttpServletRequest request) throws Exception {
		JSONArray jsonArray = new JSONArray();

		MDeleteCommitListener deleteOUListener = new MDeleteCommitListener(request);
		// The object type and input records are set up before the authorization check, whereas
		// createBulkOU checks first.
		deleteOUListener.setObjectType("ou");
		deleteOUListener.getInputRecords();
		if (!deleteOUListener.checkAuthorization()) {
			deleteOUListener.fillResultFormat();
			jsonArray = deleteOUListener.getFormattedResult();
			return jsonArray.toString();
		}
		deleteOUListener.commitMobileRequest();
		jsonArray = deleteOUListener.getFormattedResult();
		return jsonArray.toString();
	}

}
