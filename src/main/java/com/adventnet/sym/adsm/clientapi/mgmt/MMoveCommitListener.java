/*
 * Moves directory user or computer objects, given as a JSON array of object descriptors, into a
 * target OU named by a request parameter, and reports one JSON result per object with status "1"
 * or "0" and a localized message. commitMobileRequest walks inputFormat, sends each entry through
 * commit to moveUser or moveComputer, and appends each result to outputFormat. Meanwhile the move
 * methods fill shared lists of audit ids, audit object ids and destination OU DNs. Each move
 * resolves the destination OU and the object, checks delegation for both, records an audit row and
 * calls the directory move, then writes the outcome to the technician audit, the auth-token audit
 * and the API counters. After the loop, any success triggers a report data sync, and any audited
 * object starts orchestration, notifications and custom actions from the collected lists.
 */
package com.adventnet.sym.adsm.clientapi.mgmt;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.api.APIRequestsCountHandler;
import com.adventnet.sym.adsm.common.server.automation.orchestration.OrchestrationTrigger;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.metrack.METrackerConstantsUtil;
import com.adventnet.sym.adsm.common.server.metrack.ModuleFeatureCountsHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DirectoryObjectUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.webclient.api.ADMPAPIUtil;
import com.adventnet.sym.adsm.common.webclient.usermanagement.MgmtActionIdConstants;
import com.adventnet.sym.adsm.common.webclient.util.AuthTokenUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class acts as commit listener for the following  operation
 * 1) MoveUser  
 * 2) MoveComputer
 *
 */
public class MMoveCommitListener  extends MobileCommitListener {
	
	/**
	 * Used only for the orchestration-start message in commitMobileRequest, apart from the
	 * per-object result log.
	 */
	private static Logger sIMFLogger = Logger.getLogger("SIMFLogger");
	/**
	 * Receives one INFO line per processed object with its final JSON result, early exits
	 * included.
	 */
	protected static Logger logger = Logger.getLogger("ADMangLogger");
	
	/**
	 * Request parameters, the auth attribute and the input array are all read later from the
	 * request handed to the parent, so the constructor only forwards it.
	 */
	public MMoveCommitListener(HttpServletRequest request) throws Exception {
		super(request);		
	}
	/**
	 * This method checking whether user have  authorization to execute the action.
	 * based on the object type
	 *@return true/false
	 */
	@Override
	public boolean checkAuthorization() {
		// Starts false so that any failure below, such as a missing ADMP_AUTH_OBJECT attribute
		// causing a NullPointerException, leaves the action denied.
		boolean isAuthorized = false; 
		
		try{
			ADMPAuthObject authObject = (ADMPAuthObject) request.getAttribute("ADMP_AUTH_OBJECT");
			// The per-domain action map is matched against the request's domain; the action id is
			// the move-user id for user objects and the move-computer id otherwise.
			Hashtable domainVsIds = authObject.getDomainActionMap();
			if(isUserObject())
				isAuthorized = ClientUtil.checkAuthorization(domainVsIds, domainName, MgmtActionIdConstants.MOVE_USER_ACTION_ID.longValue());						
			else
				isAuthorized = ClientUtil.checkAuthorization(domainVsIds, domainName, MgmtActionIdConstants.MOVE_COMPUTER_ACTION_ID.longValue());
		}catch(Exception e){
			e.printStackTrace();
		}
		return isAuthorized;
	}
	/**
	 * This method will execute the move action and puts the each
	 * data to outputFormat and perform trigger 
	 */
	@Override
	public void commitMobileRequest() {		
		// reportId is set before the loop because the orchestration trigger and notifications
		// below read it; users and computers use different move report ids.
		if(isUserObject())
			reportId = ReportsUtil.MOVE_USER_MGMT_REPORT_ID.intValue();
		else
			reportId = ReportsUtil.MOVE_COMPUTER_MGMT_REPORT_ID.intValue(); 
		
		try {
			// These lists are shared across all objects of the request: one audit id per object
			// that reached the audit step, one audit object id per object whose move was attempted
			// or refused for the OU, and each distinct destination OU DN.
			ArrayList<Long> auditIdList = new ArrayList<Long>();
			ArrayList<Long> auditObjectIdList = new ArrayList<Long>();
			ArrayList<String> objectOUList = new ArrayList<String>();
			// Holds successful objects only, in processing order; the key is objectGUID and the
			// value is the object's source OU name taken from its DN, passed to the orchestration
			// trigger.
			LinkedHashMap<String, String> guidOUName = new LinkedHashMap<String, String>();
			
			JSONObject jsonObj = null;
			int size = inputFormat.length();
			boolean statusCheck = false;
			for(int i=0; i<size; i++){
				jsonObj = inputFormat.getJSONObject(i);
				JSONObject singleResultFormat = commit(jsonObj, auditIdList, auditObjectIdList, objectOUList);
				String status = singleResultFormat.optString("status");
				// Only status "1" counts as success; failed entries are still written to
				// outputFormat but add no GUID entry. For three objects where only the second
				// moves, guidOUName holds one pair and statusCheck becomes true.
				if(!status.isEmpty() && status.equals("1")){
					statusCheck = true;
					String objectGUID = singleResultFormat.optString("objectGUID");
					String ouName =   singleResultFormat.optString("ouName");
					guidOUName.put(objectGUID, ouName);
				}
				outputFormat.put(singleResultFormat);				
			}
			
			// The report data resync is requested once for the whole batch, and only if at least
			// one object moved.
			if(statusCheck){
				// This local domain name comes from the domainName request parameter and shadows
				// the field; the orchestration call below passes this.domainName instead.
				String domainName = ADMPAPIUtil.getDomainName(request.getParameter("domainName"));
				ArrayList<String> domainList = new ArrayList<String>(Collections.singletonList(domainName));
				ArrayList<String> reportTypes;
				if(isUserObject())
					reportTypes = new ArrayList<String>(Collections.singletonList("USER_REPORTS"));
				else
					reportTypes = new ArrayList<String>(Collections.singletonList("COMPUTER_REPORTS"));
				syncData(domainList, reportTypes);
			}
			
			// Triggers run when any object got an audit object id, including objects refused for
			// the destination OU. Objects that stopped before auditing (bad OU, lookup error,
			// access denied, already in OU, API limit) or threw do not count.
			if(!auditObjectIdList.isEmpty()){
				//Orchestration and Custom Action and Notification Trigger
				Integer userObjectId=1;
				Long viewId=FcExecuteActionConstants.BUC_LAYOUT_VIEW_ID;
				if(isComputerObject()){
					userObjectId=3;
					viewId=FcExecuteActionConstants.BCPC_LAYOUT_VIEW_ID;
				}
				sIMFLogger.log(Level.INFO, "Orchestration check starts for report Id :: " + reportId + " :: 1001");
				OrchestrationTrigger orchestrationTrigger = new OrchestrationTrigger(auditIdList, auditObjectIdList, guidOUName, userObjectId, new Hashtable(), loginId, reportId,this.domainName,rb);
				// The orchestration trigger is launched through start(), then notifications and
				// custom actions fire in this order with the same audit lists.
				orchestrationTrigger.start();
				triggerNotification(auditIdList, auditObjectIdList, userObjectId, null, reportId,viewId, objectOUList);
				triggerCustomAction(auditObjectIdList, userObjectId, null, reportId, objectOUList);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * This method will call the commit method based on the action type
	 * method parameters will be same for all Moveaction
	 *@param  jsonObj
	 *@param  auditIdList
	 *@param  auditObjectIdList
	 *@param  objectOUList
	 *@return JSONObject
	 */
	@Override
	public JSONObject commit(JSONObject jsonObj, ArrayList<Long> auditIdList,ArrayList<Long> auditObjectIdList,ArrayList<String> objectOUList) {
		// Dispatch is by isComputerObject: computer objects go to moveComputer and everything else
		// goes to moveUser, so the initial empty object is always replaced.
		JSONObject singelResultJsonFormat = new JSONObject();
		if(isComputerObject())
			singelResultJsonFormat = moveComputer(jsonObj, auditIdList, auditObjectIdList, objectOUList);
		else
			singelResultJsonFormat = moveUser(jsonObj, auditIdList, auditObjectIdList, objectOUList);
		
		return singelResultJsonFormat;
	}
	/**
	 * This method will move the given user to the target OU and return
	 * the object's result containing status and statusMessasge
	 *@param  jsonObj
	 *@param  auditIdList
	 *@param  auditObjectIdList
	 *@param  objectOUList
	 *@return JSONObject
	 */
	public JSONObject moveUser(JSONObject jsonObj,ArrayList<Long> auditIdList,ArrayList<Long> auditObjectIdList,ArrayList<String> objectOUList){
		// This local bundle shadows the inherited rb field; every message and audit text in this
		// method comes from it.
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		StringBuffer message = new StringBuffer();
		boolean errorOccurred = false;
		JSONObject singleResultJsonFormat = new JSONObject();
		DataObject auditDataObj = null;
		Hashtable audit_info = new Hashtable();
		JSONObject auditDetails = new JSONObject();
		
		String sAMAccountName = "";
		String dn = "";
		String ouName= "";		
		// The target OU is read from the TargetOu parameter first and falls back to targetOU when
		// that is absent or empty.
		String destinationOU = request.getParameter("TargetOu");
		
		if(destinationOU == null || destinationOU.equals("")){
			destinationOU = request.getParameter("targetOU");
		}
		String destinationOUName = "";
		JSONObject ouJsonObject= new JSONObject() ;
		ouJsonObject.put("distinguishedName", destinationOU);
		// The destination OU is resolved before any object lookup, so an unknown OU fails the
		// object with the lookup's ERROR text and creates no audit record.
		Properties ouProperties = getOUDetails(ouJsonObject);
		if(ouProperties.get("ERROR")!= null)
		{
			singleResultJsonFormat.put("status", "0");
			singleResultJsonFormat.put("statusMessage", ouProperties.get("ERROR"));
			logger.log(Level.INFO, "Finished executing moveUser in MMoveCommitListener: singleResultJsonFormat "+singleResultJsonFormat);
			return singleResultJsonFormat;
		}
		singleResultJsonFormat.put("destinationOUName", ouProperties.get("DISTINGUISHED_NAME"));
		// Destination DNs are added without duplicates; moving ten users into one OU leaves a
		// single entry for notifications and custom actions.
		if(!objectOUList.contains(ouProperties.get("DISTINGUISHED_NAME"))){
			objectOUList.add((String) ouProperties.get("DISTINGUISHED_NAME"));
		}
		try{
			String userPrincipalName, sid, guid;			
			// When the entry already carries all five identity fields they are used as given and
			// no directory lookup is done. Otherwise getUserDetails resolves the object, and an
			// ERROR entry from it ends processing.
			if(jsonObj.has("sAMAccountName") && jsonObj.has("userPrincipalName") && jsonObj.has("objectSID") && jsonObj.has("objectGUID") && jsonObj.has("distinguishedName")){
				sAMAccountName = jsonObj.getString("sAMAccountName");
				userPrincipalName = jsonObj.getString("userPrincipalName");
				sid = jsonObj.getString("objectSID");
				guid = jsonObj.getString("objectGUID");
				dn = jsonObj.getString("distinguishedName");
			} else {
				Properties userProperties = getUserDetails(jsonObj);
				if(userProperties.get("ERROR")!= null)
				{
					singleResultJsonFormat.put("status", "0");
					singleResultJsonFormat.put("statusMessage", userProperties.get("ERROR"));
					logger.log(Level.INFO, "Finished executing moveUser in MMoveCommitListener: singleResultJsonFormat "+singleResultJsonFormat);
					return singleResultJsonFormat;
				}
				sAMAccountName = (String) userProperties.get("SAM_ACCOUNT_NAME");
				userPrincipalName = (String) userProperties.get("LOGON_NAME");
				sid =  (String) userProperties.get("SID_STRING");
				guid = (String) userProperties.get("OBJECT_GUID");
				dn = (String) userProperties.get("DISTINGUISHED_NAME");
			} 
			singleResultJsonFormat.put("sAMAccountName", sAMAccountName);

			ADMPAuthObject authObject =(ADMPAuthObject) request.getAttribute("ADMP_AUTH_OBJECT");
			// Delegation check on the object itself: its current DN must fall within the OUs
			// delegated to this technician for the move-user action.
			HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, MgmtActionIdConstants.MOVE_USER_ACTION_ID, authObject);
			boolean isAuthorized = HelpdeskUtil.isAuthorizedObject(dn, ouAndExcludeMapForAction);
			if(isAuthorized==false){
				singleResultJsonFormat.put("status", "0");
				singleResultJsonFormat.put("statusMessage", rb.getString("admp.mgmt.common.statmsg.access_denied"));
				logger.log(Level.INFO, "Finished executing moveUser in MMoeCommitListener: singleResultJsonFormat "+singleResultJsonFormat);
				return singleResultJsonFormat;
			}
			ouName = DirectoryObjectUtil.getOUNameFromDN(dn);
			// The target is compared case-insensitively with the OU name derived from the current
			// DN; a match returns status "0" with no audit and no move.
			if(destinationOU.equalsIgnoreCase(ouName)){
				message.append(rb.getString("admp.mgmt.user_mgmt.move_user.statmsg.user_already_present_in_the_ou"));
				singleResultJsonFormat.put("status", "0");
				singleResultJsonFormat.put("statusMessage", message);
				logger.log(Level.INFO, "Finished executing moveUser in MMoveCommitListener: singleResultJsonFormat "+singleResultJsonFormat);
				return singleResultJsonFormat;
			}
			// Identity fields and the source OU name are written now so that commitMobileRequest
			// can read objectGUID and ouName from a successful result.
			singleResultJsonFormat.put("objectGUID", guid);
			singleResultJsonFormat.put("objectSID", sid);
			singleResultJsonFormat.put("userPrincipalName", userPrincipalName);
			singleResultJsonFormat.put("distinguishedName", dn);
			singleResultJsonFormat.put("ouName", ouName);
			
			// The API limit is checked before any audit row exists, so a limited request leaves no
			// audit trace for this object.
			if(hasAPILimitExceeded(APIRequestsCountHandler.MOVE_USER_API_ID)){
				singleResultJsonFormat.put("status", "0");
				singleResultJsonFormat.put("statusMessage", rb.getString("admp.api.mgmt.api_limit_exceeded"));
				logger.log(Level.INFO, "Finished executing MoveUser in MMoveCommitListener: singleResultJsonFormat "+singleResultJsonFormat);
				return singleResultJsonFormat;
			}			
			Hashtable result = new Hashtable();
			result.put(new Integer(1144), sid); // No I18N		
			result.put(new Integer(1004), dn); // No I18N
			
			String hostId = request.getRemoteHost();
			// Requests without a resolvable remote host are audited with host "Mobile".
			hostId = (hostId == null)?"Mobile":hostId;			
			auditDataObj = CommonUtil.getPersistence().constructDataObject();				
			String moduleUsed = getModule();
			Long requestId = getClientRequestId();	        
			String authTokenUsed = null;
			if(authToken != null){
				// Masks the token for auditing by keeping characters 0–3 and 31–35 around 18
				// asterisks, so a 36-character token becomes 27 characters. A token shorter than
				// 36 characters throws here and is reported through the generic catch.
				authTokenUsed = authToken.substring(0, 4)+"******************"+authToken.substring(31,36);
			}				
			// The audit header and object rows are built in auditDataObj now but persisted only in
			// the final block; the audit id is recorded even if the move later fails.
			Long audit_id = HDTAuditUtil.fillAuditDetails(loginId, hostId, authTokenUsed, ReportsUtil.MOVE_USER_MGMT_REPORT_ID, auditDataObj, rb, moduleUsed, requestId);
			auditIdList.add(audit_id);
			Long object_id = HDTAuditUtil.fillAuditObjDetails(audit_id, null, null, sAMAccountName, domainName, auditDataObj, true);
			audit_info.put("object_id", object_id); // NO I18N
			auditDetails.put("auditDataObject", auditDataObj); // NO I18N
			auditDetails.put("objectDN", dn); // NO I18N
			auditDetails.putOpt("auditInfo", audit_info); // NO I18N
			// Second delegation check, this time on the destination: a refused OU gives the
			// unauthorized-OU message and no move, but the object still counts as audited.
			if (!HelpdeskUtil.isAuthorizedOU(domainName, loginId, destinationOU, MgmtActionIdConstants.MOVE_USER_ACTION_ID, authObject)){
				message.append(rb.getString("admp.mgmt.csv_imp.mod_users_attribs.statmsg.error_unauth_OU")); 
			
			}else{				
				// A normal return from moveObject leads to the success message; anything it throws
				// is turned into the unable-to-modify message by the catches below.
				ADHandlerForMgmt.moveObject(domainName, loginId, dn, destinationOU);
				if(message.length()== 0)
					message.append(rb.getString("admp.mgmt.user_mgmt.move_user.statmsg.successfully_moved_the_user"));
				else
					message.insert(0, rb.getString("admp.mgmt.common.statmsg.successfully_modified_error"));
				
			}
			
			// Status "1" is set only when the message equals the success text exactly, so any
			// prefixed or error text gives status "0".
			if(message.toString().equals(rb.getString("admp.mgmt.user_mgmt.move_user.statmsg.successfully_moved_the_user"))){
				singleResultJsonFormat.put("status", "1");
				singleResultJsonFormat.put("statusMessage", message);
			}else{
				errorOccurred = true;
				singleResultJsonFormat.put("status", "0");
				singleResultJsonFormat.put("statusMessage", message);
			}
			// Reached for both the moved and the refused-OU outcomes; an exception skips it.
			auditObjectIdList.add(object_id);
		} catch (LocalizedException le) {
			errorOccurred = true;
			le.printStackTrace();
			// The localized exception message is rendered with this method's bundle and placed
			// into the unable-to-modify template.
			message = new StringBuffer(MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.common.statmsg.unable_to_modify_user_error"), new String(le.getMessage(rb))));		
		}catch (Exception e) {
			errorOccurred = true;
			e.printStackTrace();
			// Falls back to toString when the exception has no message, so the template is never
			// filled with a bare null.
			message = new StringBuffer(MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.common.statmsg.unable_to_modify_user_error"), e.getMessage() != null ? e.getMessage() : e.toString()));
		}
		// Sets status "0" and the current message again, so after an exception the result carries
		// the error text even if the try had already set fields.
		if(errorOccurred){
			try{
				singleResultJsonFormat.put("status", "0");
				singleResultJsonFormat.put("statusMessage", message);
			}catch(JSONException e){
				e.printStackTrace();
			}
		}
		try{
			// Runs for every object that got past the early returns, whether it succeeded or not.
			// auditDataObj is still null if an exception came before it was built, and any failure
			// in this block is only printed.
			TechAuditAPI.getInstance().auditMoveUser(loginId, rb.getString("admp.mgmt.common.mgmtname.move_user"),sAMAccountName, domainName, ouName,destinationOU, message.toString(), (Long) audit_info.get("object_id"), auditDataObj, rb); // No I18N
			
			audit_info.put("error_msg",message.toString()); // No I18N
			HDTAuditUtil.fillAuditObjectStatus(audit_info, auditDataObj, rb);
			// The audit data object built above is persisted only here, after the status and error
			// message have been filled in.
			CommonUtil.getPersistence().update(auditDataObj);
			
			// The auth-token audit is written only when the request carried an AuthToken
			// parameter, using the modify-user scope text and the final message.
			if(request.getParameter("AuthToken") != null) {
				AuthTokenUtil.fillAuthtokenAuditDetails(request.getParameter("AuthToken"), rb.getString("admp.auth_token.text.scope_modify_user"), rb.getString(ADMPAPIUtil.getModuleName(request)), message.toString(), request.getRemoteHost(), domainName);
			}
			// Usage counters are raised only for license-restricted API use and only for a
			// successful move; each object adds one.
			if(isAPIRestrictedByLicense(APIRequestsCountHandler.MOVE_USER_API_ID)){
				if(singleResultJsonFormat.get("status")=="1"){
					APIRequestsCountHandler.getInstance().updateCount(APIRequestsCountHandler.MOVE_USER_API_ID, 1);
					
					//ME Track
					ModuleFeatureCountsHandler.getInstance().updateFeatureCount("admp.mgmt.user_mgmt.mgmtname.move_user_api",METrackerConstantsUtil.OBJECTS_COUNT, 1L, loginId,false,false);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		logger.log(Level.INFO, "Finished executing moveUser in MMoveCommitListener: singleResultJsonFormat "+singleResultJsonFormat);
		return singleResultJsonFormat;
	}
	/**
	 * This method will move the given computer to the target OU and return
	 * the object's result containing status and statusMessasge
	 *@param  jsonObj
	 *@param  auditIdList
	 *@param  auditObjectIdList
	 *@param  objectOUList
	 *@return JSONObject
	 */
	public JSONObject moveComputer(JSONObject jsonObj, ArrayList<Long> auditIdList,ArrayList<Long> auditObjectIdList,ArrayList<String> objectOUList){
		// Follows the same steps and early exits as moveUser, but with the computer lookup, the
		// move-computer delegation id, the computer report id and the computer message keys.
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		StringBuffer message = new StringBuffer();
		boolean errorOccurred = false;
		JSONObject singleResultJsonFormat = new JSONObject();
		DataObject auditDataObj = null;
		Hashtable audit_info = new Hashtable();
		JSONObject auditDetails = new JSONObject();
		
		String sAMAccountName = "";
		String userPrincipalName = "";
		String dn = "";
		String ouName= "";		
		String destinationOU = request.getParameter("TargetOu");
		
		if(destinationOU == null || destinationOU.equals("")){
			destinationOU = request.getParameter("targetOU");
		}
		String destinationOUName = "";
		JSONObject ouJsonObject= new JSONObject() ;
		ouJsonObject.put("distinguishedName", destinationOU);
		Properties ouProperties = getOUDetails(ouJsonObject);
		if(ouProperties.get("ERROR")!= null)
		{
			singleResultJsonFormat.put("status", "0");
			singleResultJsonFormat.put("statusMessage", ouProperties.get("ERROR"));
			logger.log(Level.INFO, "Finished executing moveComputer in MMoveCommitListener: singleResultJsonFormat "+singleResultJsonFormat);				
			return singleResultJsonFormat;
		}
		singleResultJsonFormat.put("destinationOUName", ouProperties.get("DISTINGUISHED_NAME"));
		if(!objectOUList.contains(ouProperties.get("DISTINGUISHED_NAME"))){
			objectOUList.add((String) ouProperties.get("DISTINGUISHED_NAME"));
		}
		try{
			String sid, guid;			
			// The same five-field shortcut applies here. Otherwise getComputerDetails resolves the
			// object, and its COMPUTER_NAME value is reported and audited as userPrincipalName.
			if(jsonObj.has("sAMAccountName") && jsonObj.has("userPrincipalName") && jsonObj.has("objectSID") && jsonObj.has("objectGUID") && jsonObj.has("distinguishedName")){
				sAMAccountName = jsonObj.getString("sAMAccountName");
				userPrincipalName = jsonObj.getString("userPrincipalName");
				sid = jsonObj.getString("objectSID");
				guid = jsonObj.getString("objectGUID");
				dn = jsonObj.getString("distinguishedName");
			} else {
				Properties userProperties = getComputerDetails(jsonObj);
				if(userProperties.get("ERROR")!= null)
				{
					singleResultJsonFormat.put("status", "0");
					singleResultJsonFormat.put("statusMessage", userProperties.get("ERROR"));
					logger.log(Level.INFO, "Finished executing moveComputer in MMoveCommitListener: singleResultJsonFormat "+singleResultJsonFormat);				
					return singleResultJsonFormat;
				}
				sAMAccountName = (String) userProperties.get("SAM_ACCOUNT_NAME");
				userPrincipalName = (String) userProperties.get("COMPUTER_NAME");
				sid =  (String) userProperties.get("SID_STRING");
				guid = (String) userProperties.get("OBJECT_GUID");
				dn = (String) userProperties.get("DISTINGUISHED_NAME");
			} 
			singleResultJsonFormat.put("sAMAccountName", sAMAccountName);

			ADMPAuthObject authObject =(ADMPAuthObject) request.getAttribute("ADMP_AUTH_OBJECT");
			// Delegation is checked against the move-computer action, for the object's current DN
			// here and for the destination OU further down.
			HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, MgmtActionIdConstants.MOVE_COMPUTER_ACTION_ID, authObject);
			boolean isAuthorized = HelpdeskUtil.isAuthorizedObject(dn, ouAndExcludeMapForAction);
			if(isAuthorized==false){
				singleResultJsonFormat.put("status", "0");
				singleResultJsonFormat.put("statusMessage",rb.getString("admp.mgmt.common.statmsg.access_denied"));
				logger.log(Level.INFO, "Finished executing moveComputer in MMoeCommitListener: singleResultJsonFormat "+singleResultJsonFormat);
				return singleResultJsonFormat;
			}
			ouName = DirectoryObjectUtil.getOUNameFromDN(dn);
			if(destinationOU.equalsIgnoreCase(ouName)){
				message. append(rb.getString("admp.mgmt.comp_mgmt.move_comps.statmsg.computer_already_present_in_the_ou"));
				singleResultJsonFormat.put("status", "0");
				singleResultJsonFormat.put("statusMessage", message);
				logger.log(Level.INFO, "Finished executing moveComputer in MMoveCommitListener: singleResultJsonFormat "+singleResultJsonFormat);				
				return singleResultJsonFormat;
			}
			singleResultJsonFormat.put("objectGUID", guid);
			singleResultJsonFormat.put("objectSID", sid);
			singleResultJsonFormat.put("userPrincipalName", userPrincipalName);
			singleResultJsonFormat.put("distinguishedName", dn);
			singleResultJsonFormat.put("ouName", ouName);
			
			if(hasAPILimitExceeded(APIRequestsCountHandler.MOVE_USER_API_ID))
			{
				singleResultJsonFormat.put("status", "0");
				singleResultJsonFormat.put("statusMessage", rb.getString("admp.api.mgmt.api_limit_exceeded"));
				logger.log(Level.INFO, "Finished executing moveComputer in MMoveCommitListener: singleResultJsonFormat "+singleResultJsonFormat);				
				return singleResultJsonFormat;
			}
			Hashtable result = new Hashtable();
			result.put(new Integer(3018), sid); // No I18N		
			result.put(new Integer(3020), dn); // No I18N
			
			String hostId = request.getRemoteHost();
			hostId = (hostId == null)?"Mobile":hostId;
			auditDataObj = CommonUtil.getPersistence().constructDataObject();				
			String moduleUsed = getModule();
			Long requestId = getClientRequestId();
			String authTokenUsed = null;
			if(authToken != null){
				authTokenUsed = authToken.substring(0, 4)+"******************"+authToken.substring(31,36);
			}				
			// Audit rows are filed under the move-computer report id; the audit id is kept even if
			// the move fails.
			Long audit_id = HDTAuditUtil.fillAuditDetails(loginId, hostId, authTokenUsed, ReportsUtil.MOVE_COMPUTER_MGMT_REPORT_ID, auditDataObj, rb, moduleUsed, requestId);
			auditIdList.add(audit_id);
			Long object_id = HDTAuditUtil.fillAuditObjDetails(audit_id, null, null, sAMAccountName, domainName, auditDataObj, true);
			audit_info.put("object_id", object_id); // NO I18N
			auditDetails.put("auditDataObject", auditDataObj); // NO I18N
			auditDetails.put("objectDN", dn); // NO I18N
			auditDetails.putOpt("auditInfo", audit_info); // NO I18N	
			if (!HelpdeskUtil.isAuthorizedOU(domainName, loginId, destinationOU, MgmtActionIdConstants.MOVE_COMPUTER_ACTION_ID, authObject)){
				message.append(rb.getString("admp.mgmt.csv_imp.mod_users_attribs.statmsg.error_unauth_OU"));
			}else{
				ADHandlerForMgmt.moveObject(domainName, loginId, dn, destinationOU);
				if(message.length()== 0)
					message.append(rb.getString("client.computermanagement.MoveComputers.successfully_modified"));
				else
					message. insert(0, rb.getString("client.computermanagement.MoveComputers.successfully_modified_error"));
			}
			
			// Success is recognized only by an exact match with the computer success text.
			if(message.toString().equals(rb.getString("client.computermanagement.MoveComputers.successfully_modified"))){
				singleResultJsonFormat.put("status", "1");
				singleResultJsonFormat.put("statusMessage", message);				
			}else{
				errorOccurred = true;
				singleResultJsonFormat.put("status", "0");
				singleResultJsonFormat.put("statusMessage", message);
			}
			auditObjectIdList.add(object_id);
		} catch (LocalizedException le) {
			errorOccurred = true;
			le.printStackTrace();
			message = new StringBuffer(MessageFormat.format(rb.getString("client.computermanagement.MoveComputers.unable_to_modify_the_computer_error"), new String(le.getMessage(rb))));
		}catch (Exception e) {
			errorOccurred = true;
			e.printStackTrace();
			message = new StringBuffer(MessageFormat.format(rb.getString("client.computermanagement.MoveComputers.unable_to_modify_the_computer_error"), e.getMessage() != null ? e.getMessage() : e.toString()));
		}
		if(errorOccurred){
			try{
				singleResultJsonFormat.put("status", "0");
				singleResultJsonFormat.put("statusMessage", message);
			}catch(JSONException e){
				e.printStackTrace();
			}
		}
		try{
			// The computer audit entry uses userPrincipalName (the computer name when looked up)
			// as the object label, not sAMAccountName.
			TechAuditAPI.getInstance().auditMoveComputer(loginId, rb.getString("admp.mgmt.comp_mgmt.move_comps.mgmtname.move_comps"),userPrincipalName, domainName, ouName,destinationOU, message.toString(), (Long) audit_info.get("object_id"), auditDataObj, rb); // No I18N
			audit_info.put("error_msg",message.toString()); 										  // No I18N
			HDTAuditUtil.fillAuditObjectStatus(audit_info, auditDataObj, rb);
			CommonUtil.getPersistence().update(auditDataObj);
			
			if(request.getParameter("AuthToken") != null) {
				// The auth-token audit uses the modify-computer scope text.
				AuthTokenUtil.fillAuthtokenAuditDetails(request.getParameter("AuthToken"), rb.getString("admp.auth_token.text.scope_modify_computer"), rb.getString(ADMPAPIUtil.getModuleName(request)), message.toString(), request.getRemoteHost(), domainName);
			}
			// A successful computer move is counted under the move-computer API id.
			if(isAPIRestrictedByLicense(APIRequestsCountHandler.MOVE_COMPUTER_API_ID)){
				if(singleResultJsonFormat.get("status")=="1"){
					APIRequestsCountHandler.getInstance().updateCount(APIRequestsCountHandler.MOVE_COMPUTER_API_ID, 1);
					
					//ME Track
					ModuleFeatureCountsHandler.getInstance().updateFeatureCount("admp.mgmt.comp_mgmt.mgmtname.move_computer_api",METrackerConstantsUtil.OBJECTS_COUNT, 1L, loginId,false,false);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		logger.log(Level.INFO, "Finished executing moveComputer in MMoveCommitListener: singleResultJsonFormat "+singleResultJsonFormat);
		return singleResultJsonFormat;
	}
	/**
	 * This method will get the Client Request id if exists,
	 * else sets request id as 0
	 *@return long requestId
	 */
	@Override
	public Long getClientRequestId(){
		// Defaults to 0 when additionalData is missing or empty, has no reqId, or has a reqId of
		// "-" or "". For additionalData {"reqId":42} the value is read as "42" and returned as 42.
		// A non-numeric value such as "abc" makes Long.valueOf throw; the error is printed and 0
		// is returned.
		Long requestId = 0L;
		try{
			String additionalData = request.getParameter("additionalData");
			if(additionalData != null && !additionalData.equals("")){
				JSONObject additionalDataJson = new JSONObject(additionalData);
				if(additionalDataJson.has("reqId")){
					// String.valueOf handles numeric and string JSON values alike before parsing.
					String reqId = String.valueOf(additionalDataJson.get("reqId"));
					if(!reqId.equals("-") && !reqId.equals(""))
						requestId = Long.valueOf(reqId);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return requestId;
	}
	/**
	 * This method will fill fail status and status message in result
	 * when the user doesnot have permission to access the object
	 */
	@Override
	public void fillResultFormat() {
		// Builds one denied result per input entry and copies only the identifying fields the
		// entry actually has, so callers can match results to inputs without a directory lookup.
		JSONObject jsonObj;
		JSONObject singleResultJsonFormat = null;
		try{
			int size = inputFormat.length();
			for(int i=0; i<size; i++){
				jsonObj = inputFormat.getJSONObject(i);
				singleResultJsonFormat = new JSONObject();
				if(jsonObj.has("sAMAccountName")) {
					singleResultJsonFormat.put("sAMAccountName",jsonObj.getString("sAMAccountName"));
				}
				if(jsonObj.has("userPrincipalName")) {
					singleResultJsonFormat.put("userPrincipalName",jsonObj.getString("userPrincipalName"));
				}
				if(jsonObj.has("distinguishedName")) {
					singleResultJsonFormat.put("distinguishedName",jsonObj.getString("distinguishedName"));
				}
				if(jsonObj.has("objectGUID")) {
					singleResultJsonFormat.put("objectGUID",jsonObj.getString("objectGUID"));
				}
				// Every entry gets status "0" with the access-denied text from the inherited
				// bundle; nothing is moved or audited.
				singleResultJsonFormat.put("status", "0");
				singleResultJsonFormat.put("statusMessage", rb.getString("admp.mgmt.common.statmsg.access_denied"));
				outputFormat.put(singleResultJsonFormat);
			}
		}catch(JSONException e){
			e.printStackTrace();
		}		
	}	
}
