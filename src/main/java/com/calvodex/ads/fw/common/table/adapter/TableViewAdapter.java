package com.calvodex.ads.fw.common.table.adapter;

import com.calvodex.ads.fw.common.response.BaseStatusCode;

import org.json.JSONObject;

/**
 * The TableViewAdapter will have set of abstract methods which will perform
 * basic operations like access control and preprocessing for table views.
 */
public interface TableViewAdapter {

	/**
	 * View operation access control method. When request received for getting
	 * the view details this method will be called.
	 * 
	 * @param userID
	 * 		the user id of the logged in user
	 * @param viewID
	 * 		the view id of the specified view for which access is being checked
	 * @return <code>true</code> if view access has been granted for the user, <code>false</code> otherwise
	 * @throws BaseStatusCode
	 * 			if the given user does not have accessibility for the specified view
	 * 
	 */
	public boolean isViewAccessGranted(Long userID, Long viewID) throws BaseStatusCode;

	/**
	 * Update operation access control method. When request received to save the
	 * view details this method will be called.
	 * 
	 * @param userID
	 * 		the user id of the logged in user
	 * @param viewID
	 * 		the view id for which access is being checked, if the view is new then the view Id has to be <code>-1</code> 
	 * @return <code>true</code> if view access has been granted for the user, <code>false</code> otherwise
	 * @throws BaseStatusCode
	 * 			if the given user does not have accessibility for the specified view
	 */
	public boolean isUpdateAccessGranted(Long userID, Long viewID) throws BaseStatusCode;

	/**
	 * Delete operation access control method. When request received to delete
	 * this view
	 * 
	 * @param userID
	 * 			the user id of the logged in user
	 * @param viewID
	 * 			the view id for which the delete operation needs to be processed
	 * @return <code>true</code> if delete operation needs to be performed for the user, <code>false</code> otherwise
	 * @throws BaseStatusCode
	 * 			if the given user does not have accessibility for the specified view
	 */
	public boolean isDeleteAccessGranted(Long userID, Long viewID) throws BaseStatusCode;

	/**
	 * Preprocess the View Request JSON. When Operation needed to be performed
	 * before saving the view.
	 * 
	 * @param request
	 *            the entire view details in JSON format.
	 */
	public void processRequestData(JSONObject request);
}
