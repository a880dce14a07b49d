/*
 * Deletes a batch of directory users, computers or OUs listed in the inherited inputFormat array
 * and appends one status object per entry to outputFormat. commitMobileRequest picks a report ID
 * by object type and passes each entry to commit, which sends it to deleteUser, deleteComputer or
 * deleteOU. Each of these resolves the object, checks delegated-OU rights and the API limit,
 * writes audit rows, calls DeleteUtil, then records the audit status and usage counts. Three lists
 * that these methods fill (audit IDs, audited object IDs, OU names) afterwards drive the data
 * sync, orchestration, notification and custom-action triggers. checkAuthorization gates the
 * request on domain rights, and fillResultFormat builds an access-denied result for every entry.
 */
package com.adventnet.sym.adsm.clientapi.mgmt;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.api.APIRequestsCountHandler;
import com.adventnet.sym.adsm.common.server.automation.orchestration.OrchestrationTrigger;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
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
import com.adventnet.sym.adsm.common.webclient.util.DeleteUtil;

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

public class MDeleteCommitListener extends MobileCommitListener
{
	/**
	 * Used only for the orchestration-check message in commitMobileRequest.
	 */
	private static Logger sIMFLogger = Logger.getLogger("SIMFLogger");
	/**
	 * Used for the per-object "Finished executing" result logs of the three delete methods.
	 */
	protected static Logger logger = Logger.getLogger("ADMangLogger");

	/**
	 * Creates the listener for the given request.
	 */
	public MDeleteCommitListener(HttpServletRequest request) throws Exception
	{
		super(request);
	}

	/**
	 * <ul>
	 * Checks whether the technician may delete the requested object type in the domain.
	 * </ul>
	 * @return boolean
	 */
	@Override
	public boolean checkAuthorization()
	{
		// Starts false so that any exception below, such as a missing auth object attribute,
		// leaves the request denied.
		boolean isAuthorized = false;
		try
		{
			ADMPAuthObject authObject = (ADMPAuthObject) request.getAttribute("ADMP_AUTH_OBJECT");
			Hashtable domainVsIds = authObject.getDomainActionMap();

			// Computer is tested first, then OU; every other object type is checked against the
			// user-delete action, the same order commit uses for dispatch.
			if(isComputerObject())
			{
				isAuthorized = ClientUtil.checkAuthorization(domainVsIds, domainName, MgmtActionIdConstants.DELETE_COMPUTERS_ACTIONID.longValue());
			}
			else if(isOUObject())
			{
				isAuthorized = ClientUtil.checkAuthorization(domainVsIds, domainName, MgmtActionIdConstants.DELETE_OUS_ACTIONID.longValue());
			}
			else
			{
				isAuthorized = ClientUtil.checkAuthorization(domainVsIds, domainName, MgmtActionIdConstants.DELETE_USERS_ACTIONID.longValue());
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return isAuthorized;
	}

	@Override
	public void commitMobileRequest()
	{
		// The report ID is set before the loop because the orchestration trigger below reads it
		// once all entries are done.
		if(isComputerObject())
		{
			reportId = ReportsUtil.DELETE_COMPUTER_MGMT_REPORT_ID;
		}
		else if(isOUObject())
		{
			reportId = ReportsUtil.DELETE_OU_MGMT_REPORT_ID;
		}
		else
		{
			reportId = ReportsUtil.DELETE_USER_MGMT_REPORT_ID;
		}
		try
		{
			// Filled by the delete methods: audit header IDs, audited object IDs (added only on
			// successful deletion) and the distinct OU names of processed objects.
			ArrayList<Long> auditIdList = new ArrayList<>();
			ArrayList<Long> auditObjectIdList = new ArrayList<>();
			ArrayList<String> objectOUList = new ArrayList<>();
			// Maps each deleted object's GUID to its OU name in input order; a repeated GUID keeps
			// its first position but takes the later OU name.
			LinkedHashMap<String,String> guidOUName = new LinkedHashMap<>();
			// Becomes true as soon as one entry reports status "1", which is what enables the data
			// sync below.
			boolean statusCheck = false;
			int size = inputFormat.length();
			// One batch name, "ADMP_EXPORT_" plus the current milliseconds, is shared by every
			// user entry of this request; deleteUser reads it with getString, so a user entry
			// without it would fail.
			String batchName = "ADMP_EXPORT_"+System.currentTimeMillis();
			for(int i=0; i<size; i++)
			{
				JSONObject jsonObj = inputFormat.getJSONObject(i);
				if(!isComputerObject() && !isOUObject())
				{
					jsonObj.put("batchName", batchName);
				}
				// commit adds to the three lists as a side effect; the returned object carries the
				// status and identifying fields.
				JSONObject singleResultFormat = commit(jsonObj,auditIdList,auditObjectIdList,objectOUList);
				String  status = singleResultFormat.optString("status");
				// Status "1" is set only on a successful deletion, so only deleted objects reach
				// guidOUName.
				if(!status.isEmpty() && status.equals("1")) 
				{
					statusCheck = true;
					String objectGUID = singleResultFormat.optString("objectGUID");
					String ouName = singleResultFormat.optString("ouName");
					guidOUName.put(objectGUID, ouName);
				}
				// Every result, failed or not, is appended, so outputFormat lines up with
				// inputFormat entry for entry.
				outputFormat.put(singleResultFormat);
			}
			// Syncing runs only if something was actually deleted and the request did not come
			// through mobile authentication.
			if(statusCheck && !ADMPAPIUtil.isMobileAuthentication(request))
			{
				// This local domainName comes from the request parameter and hides the inherited
				// field, which the orchestration trigger below still uses.
				String domainName = ADMPAPIUtil.getDomainName(request.getParameter("domainName"));
				ArrayList<String> domainList = new ArrayList<>(Collections.singletonList(domainName));
				// Stays empty when the object is none of OU, computer or user, so syncData then
				// gets no report type.
				ArrayList<String> reportTypes = new ArrayList<>();
				if(isOUObject())
				{
					reportTypes = new ArrayList<>(Collections.singletonList("OU_REPORTS"));
				}
				else if(isComputerObject())
				{
					reportTypes = new ArrayList<>(Collections.singletonList("COMPUTER_REPORTS"));
				}
				else if(isUserObject())
				{
					reportTypes = new ArrayList<>(Collections.singletonList("USER_REPORTS"));
				}
				syncData(domainList , reportTypes);
			}
			// Non-empty only when at least one deletion succeeded, because each delete method adds
			// its object ID only on its success path.
			if(!auditObjectIdList.isEmpty())
			{
				// Object type code passed to the triggers: 1 for users (the default), 3 for
				// computers, 5 for OUs; computers and OUs share one layout view.
				Integer userObjectId = 1;
				Long viewId = FcExecuteActionConstants.BUC_LAYOUT_VIEW_ID;
				if(isComputerObject())
				{
					userObjectId = 3;
					viewId = FcExecuteActionConstants.BCPC_LAYOUT_VIEW_ID;
				}
				else if(isOUObject())
				{
					userObjectId = 5;
					viewId = FcExecuteActionConstants.BCPC_LAYOUT_VIEW_ID;
				}
				sIMFLogger.log(Level.INFO, "Orchestration check starts for report Id :: " + reportId + " :: 1001");
				OrchestrationTrigger orchestrationTrigger = new OrchestrationTrigger(auditIdList,auditObjectIdList,guidOUName,userObjectId,new Hashtable<>(),loginId,reportId,this.domainName,rb);
				orchestrationTrigger.start();
	
				// objectOUList can also hold OUs of entries that were not deleted, since each
				// delete method records the OU before its API-limit check.
				triggerNotification(auditIdList, auditObjectIdList, userObjectId, null, reportId,viewId,objectOUList);
				triggerCustomAction(auditObjectIdList,userObjectId,null,reportId,objectOUList);		
			}
		} 
		catch (JSONException e)
		{
			// A JSON error stops the loop; results already appended stay in outputFormat and the
			// sync and triggers are skipped.
			e.printStackTrace();
		} 
	}

	@Override
	public JSONObject commit(JSONObject jsonObj,ArrayList<Long> auditIdList,ArrayList<Long> auditObjectIdList ,ArrayList<String> objectOUList)
	{
		// Branch order matches checkAuthorization, so an object that is neither computer nor OU is
		// handled as a user.
		JSONObject singelResultJsonFormat = new JSONObject();
		if(isComputerObject())
		{
			singelResultJsonFormat = deleteComputer(jsonObj,auditIdList,auditObjectIdList,objectOUList);
		}
		else if(isOUObject())
		{
			singelResultJsonFormat = deleteOU(jsonObj, auditIdList,auditObjectIdList,objectOUList);
		}
		else
		{
			singelResultJsonFormat = deleteUser(jsonObj, auditIdList,auditObjectIdList,objectOUList);
		}
		return singelResultJsonFormat;
	}

	public JSONObject deleteUser(JSONObject jsonObj,ArrayList<Long> auditIdList,ArrayList<Long> auditObjectIdList,ArrayList<String> objectOUList)
	{

		// Whatever ends up here is written to the tech audit and the audit object status,
		// including error text.
		StringBuffer message = new StringBuffer();
		boolean errorOccurred = false;
		JSONObject singleResultJsonFormat = new JSONObject();
		// Stays null until the audit data object is constructed; the early returns below leave the
		// method before the audit block, so those rejections write no audit rows.
		DataObject auditDataObj = null;
		Hashtable audit_info = new Hashtable();
		String sAMAccountName = "";
		JSONObject auditDetails =new JSONObject();
		try
		{
			String userPrincipalName, sid, guid, dn;
			// A lookup failure is signalled by an "ERROR" entry, whose text becomes the status
			// message.
			java.util.Properties userProperties = getUserDetails(jsonObj);
			if (userProperties.get("ERROR") != null)
			{
				singleResultJsonFormat.put("status", "0");
				singleResultJsonFormat.put("statusMessage", userProperties.get("ERROR"));
				logger.log(Level.INFO, "Finished executing deleteUser in MDeleteCommitListener: singleResultJsonFormat "+singleResultJsonFormat);
				return singleResultJsonFormat;
			}
			sAMAccountName = (String) userProperties.get("SAM_ACCOUNT_NAME");
			userPrincipalName = (String) userProperties.get("LOGON_NAME");
			sid = (String) userProperties.get("SID_STRING");
			guid = (String) userProperties.get("OBJECT_GUID");
			dn = (String) userProperties.get("DISTINGUISHED_NAME");
			singleResultJsonFormat.put("sAMAccountName", sAMAccountName);
			ADMPAuthObject authObject = (ADMPAuthObject) request.getAttribute("ADMP_AUTH_OBJECT");
			// Rights are checked per object: its DN is tested against the OUs delegated for the
			// delete-user action and their exclusions.
			HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, MgmtActionIdConstants.DELETE_USERS_ACTIONID,  authObject);
			boolean isAuthorized = HelpdeskUtil.isAuthorizedObject(dn, ouAndExcludeMapForAction);
			if(!isAuthorized)
			{
				singleResultJsonFormat.put("status", "0");
				singleResultJsonFormat.put("statusMessage", rb.getString("admp.mgmt.common.statmsg.access_denied"));
				logger.log(Level.INFO, "Finished executing deleteUser in MDeleteCommitListener: singleResultJsonFormat "+singleResultJsonFormat);
				return singleResultJsonFormat;
			}	
			singleResultJsonFormat.put("objectGUID", guid);
			singleResultJsonFormat.put("objectSID", sid);
			singleResultJsonFormat.put("userPrincipalName", userPrincipalName);
			singleResultJsonFormat.put("distinguishedName", dn);
			String ouName = com.adventnet.sym.adsm.common.server.util.DirectoryObjectUtil.getOUNameFromDN(dn);
			// Keeps objectOUList free of duplicates across all entries of the batch.
			if(!objectOUList.contains(ouName))
			{
				objectOUList.add(ouName);
			}
			singleResultJsonFormat.put("ouName", ouName);

			// Checked after the OU is recorded, so a limit rejection still leaves the OU in
			// objectOUList.
			if(this.hasAPILimitExceeded(APIRequestsCountHandler.DELETE_USER_API_ID))
			{
				singleResultJsonFormat.put("status", "0");
				singleResultJsonFormat.put("statusMessage", rb.getString("admp.api.mgmt.api_limit_exceeded"));
				logger.log(Level.INFO, "Finished executing deleteUser in MDeleteCommitListener: singleResultJsonFormat "+singleResultJsonFormat);
				return singleResultJsonFormat;
			}
			Hashtable result = new Hashtable();
			result.put("OBJECT_GUID", guid);
			result.put(new Integer(1006), sAMAccountName);	
			// Missing batchName makes getString throw, which lands in the generic catch and marks
			// the entry failed.
			result.put("batchName",jsonObj.getString("batchName"));
			String objectGuid = guid;
			// Strips the braces, e.g. "{ab12-cd34}" becomes "ab12-cd34"; without braces indexOf
			// returns -1 and substring throws, caught below as an error, while objectGuid keeps
			// the braced form for the audit row.
			guid = guid.substring(guid.indexOf("{") + 1, guid.indexOf("}"));
			String hostId = request.getRemoteHost() ;
			// A null remote host is recorded as "Mobile".
			hostId = ((hostId == null) ? "Mobile" : hostId);
			auditDataObj = CommonUtil.getPersistence().constructDataObject();
			String moduleUsed = getModule();
			Long requestId=getClientRequestId();
			String authTokenUsed = null;
			if(authToken != null)
			{
				// Masks the token as its first 4 characters, 18 asterisks, then characters 31 to
				// 35; a token shorter than 36 characters throws here and the entry fails.
				authTokenUsed =  authToken.substring(0,4)+"******************"+authToken.substring(31,36);
			}
			// Creates the audit header row and returns its ID, which the object row below is
			// linked to; the request ID comes from getClientRequestId.
			Long audit_id = HDTAuditUtil.fillAuditDetails(loginId, hostId, authTokenUsed, ReportsUtil.DELETE_USER_MGMT_REPORT_ID, auditDataObj, rb, moduleUsed,requestId);
			auditIdList.add(audit_id);
			Long object_id = HDTAuditUtil.fillAuditObjDetails(audit_id, null, null, sAMAccountName, objectGuid, domainName, auditDataObj, objectType, true);
			audit_info.put("object_id", object_id);
			auditDetails.put("auditDataObject", auditDataObj);
			auditDetails.put("objectDN", dn);
			auditDetails.putOpt("auditInfo", audit_info);
			// The returned message is the success text; any exception from the delete skips the
			// status "1" lines below.
			message = DeleteUtil.deleteUser(domainName, loginId, dn, guid, result, rb, object_id);
			guid = "{"+guid+"}";
			singleResultJsonFormat.put("status","1");
			singleResultJsonFormat.put("statusMessage",message);
			// Only reached after a successful delete, which is what limits the triggers in
			// commitMobileRequest to deleted objects.
			auditObjectIdList.add(object_id);
		}
		catch (LocalizedException le){
			// getMessage(rb) yields the exception's localized text, prefixed by the generic commit
			// error message.
			errorOccurred = true;
			le.printStackTrace();
			message = new StringBuffer(   rb.getString("admp.workflow.commitrequest.statmsg.error") + le.getMessage(rb)  );
		}
		catch(Exception e){
			errorOccurred = true;
			e.printStackTrace();
			message = new StringBuffer(   rb.getString("admp.workflow.commitrequest.statmsg.error") + e.getMessage()  );
		}
		// Overwrites any earlier status so that a failure after partial filling still reports "0".
		if (errorOccurred)
		{
			try 
			{
				singleResultJsonFormat.put("status","0");
				singleResultJsonFormat.put("statusMessage",message);
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
		}
		try
		{
			// Runs for success and caught errors alike; a failure inside this block is only
			// printed and the result object is still returned.
			TechAuditAPI.getInstance().auditDeleteUser(loginId, rb.getString("admp.mgmt.user_mgmt.del_users.mgmtname.delete_users"), sAMAccountName, domainName, message.toString(), rb,auditDetails);
			audit_info.put("error_msg",message.toString());
			// error_msg carries the final message, success or error, into the audit object status
			// before the data object is persisted.
			HDTAuditUtil.fillAuditObjectStatus(audit_info,auditDataObj, rb);
			CommonUtil.getPersistence().update(auditDataObj);
			if(authToken != null)
			{
				AuthTokenUtil.fillAuthtokenAuditDetails(authToken, rb.getString("admp.auth_token.text.scope_delete_user"), getModule(), message.toString(), request.getRemoteHost(), domainName);
			}
			// Usage counters move only for successful deletions and only when the delete-user API
			// is license-restricted.
			if(isAPIRestrictedByLicense(APIRequestsCountHandler.DELETE_USER_API_ID) && singleResultJsonFormat.get("status")=="1" ){
				APIRequestsCountHandler.getInstance().updateCount(APIRequestsCountHandler.DELETE_USER_API_ID, 1);
				ModuleFeatureCountsHandler.getInstance().updateFeatureCount( "admp.mgmt.user_mgmt.mgmtname.delete_users_api",METrackerConstantsUtil.OBJECTS_COUNT,1L,loginId,false,false);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		logger.log(Level.INFO, "Finished executing deleteUser in MDeleteCommitListener: singleResultJsonFormat "+singleResultJsonFormat);
		return singleResultJsonFormat;
	}
	/**
	 * Gets client request ID.
	 * 
	 * @return the client request ID
	 */
	public Long getClientRequestId() {
		// Defaults to 0 when the parameter is absent, empty, lacks reqId, holds "-" or "", or is
		// not a number (the parse exception is caught).
		Long requestId=0L;
		try {
			String additionalData = request.getParameter("additionalData");
			if(additionalData != null && !additionalData.equals(""))
			{
				JSONObject additionalDataJson = new JSONObject(additionalData);
				if(additionalDataJson.has("reqId"))
				{
					// String.valueOf accepts a numeric or text reqId, e.g. {"reqId":42} and
					// {"reqId":"42"} both give 42L.
					String reqId = String.valueOf(additionalDataJson.get("reqId"));
					if(!reqId.equals("-") && !reqId.equals("")){
						requestId=Long.valueOf(reqId);
					}
				}
			}
	
		} catch (Exception e) {
			e.printStackTrace();
		}
		return requestId;
	}
	
	public JSONObject deleteComputer(JSONObject jsonObj,ArrayList<Long> auditIdList,ArrayList<Long> auditObjectIdList,ArrayList<String> objectOUList)
	{
		// Declared outside the try; unlike deleteUser, the audit block here identifies the
		// computer by the userPrincipalName in the result.
		String sAMAccountName ="";
		StringBuffer message = new StringBuffer();
		boolean errorOccurred = false;
		JSONObject singleResultJsonFormat = new JSONObject();
		DataObject auditDataObj = null;
		Hashtable audit_info = new Hashtable();
		JSONObject auditDetails =new JSONObject();
		try
		{
			String sid, userPrincipalName, guid, dn;
			java.util.Properties computerProperties = getComputerDetails(jsonObj);
			if (computerProperties.get("ERROR") != null)
			{
				singleResultJsonFormat.put("status", "0");
				singleResultJsonFormat.put("statusMessage", computerProperties.get("ERROR"));
				logger.log(Level.INFO, "Finished executing deleteComputer in MDeleteCommitListener: singleResultJsonFormat "+singleResultJsonFormat);
				return singleResultJsonFormat;
			}
			sAMAccountName = (String) computerProperties.get("SAM_ACCOUNT_NAME");
			sid = (String) computerProperties.get("SID_STRING");
			guid = (String) computerProperties.get("OBJECT_GUID");
			dn = (String) computerProperties.get("DISTINGUISHED_NAME");
			// The computer name is stored under userPrincipalName and is the name used for the
			// audit object and tech audit.
			userPrincipalName = (String) computerProperties.get("COMPUTER_NAME");
			singleResultJsonFormat.put("userPrincipalName", userPrincipalName);
			singleResultJsonFormat.put("objectGUID", guid);
			singleResultJsonFormat.put("objectSID", sid);
			singleResultJsonFormat.put("sAMAccountName", sAMAccountName);
			singleResultJsonFormat.put("distinguishedName", dn);
			String ouName = com.adventnet.sym.adsm.common.server.util.DirectoryObjectUtil.getOUNameFromDN(dn);
			// Here the OU is recorded before the authorization check, so a denied computer still
			// adds its OU to objectOUList.
			if(!objectOUList.contains(ouName))
			{
				objectOUList .add(ouName);
			}
			singleResultJsonFormat.put("ouName", ouName);
			ADMPAuthObject authObject = (ADMPAuthObject) request.getAttribute("ADMP_AUTH_OBJECT");
			// Same per-DN delegated-OU test as for users, against the delete-computers action.
			HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, MgmtActionIdConstants.DELETE_COMPUTERS_ACTIONID, authObject);
			boolean isAuthorized = HelpdeskUtil.isAuthorizedObject(dn, ouAndExcludeMapForAction);
			if(!isAuthorized)
			{
				singleResultJsonFormat.put("status", "0");
				singleResultJsonFormat.put("statusMessage", rb.getString("admp.mgmt.common.statmsg.access_denied"));
				logger.log(Level.INFO, "Finished executing deleteComputer in MDeleteCommitListener: singleResultJsonFormat "+singleResultJsonFormat);
				return singleResultJsonFormat;
			}			

			if(this.hasAPILimitExceeded(APIRequestsCountHandler.DELETE_COMPUTER_API_ID))
			{
				singleResultJsonFormat.put("status", "0");
				singleResultJsonFormat.put("statusMessage", rb.getString("admp.api.mgmt.api_limit_exceeded"));
				logger.log(Level.INFO, " Finished executing deleteComputer in MDeleteCommitListener: singleResultJsonFormat "+singleResultJsonFormat);
				return singleResultJsonFormat;
			}
			Hashtable result = new Hashtable();
			result.put("OBJECT_GUID", guid);

			String auditGUID = guid;
			// Braces are stripped for the delete call while auditGUID keeps the braced form; a
			// GUID without braces throws and the entry fails.
			guid = guid.substring(guid.indexOf("{") + 1, guid.indexOf("}"));
			String hostId = request.getRemoteHost();
			hostId = ((hostId == null) ? "Mobile" : hostId);
			auditDataObj = CommonUtil.getPersistence().constructDataObject();
			String moduleUsed = getModule();
			String authTokenUsed = null;
			if(authToken != null)
			{
				authTokenUsed =  authToken.substring(0,4)+"******************"+authToken.substring(31,36);
			}
			// This overload takes no client request ID, unlike the user and OU paths.
			Long audit_id = HDTAuditUtil.fillAuditDetails(loginId, hostId, authTokenUsed, ReportsUtil.DELETE_COMPUTER_MGMT_REPORT_ID, auditDataObj, rb, moduleUsed);
			auditIdList.add(audit_id);
			Long object_id = HDTAuditUtil.fillAuditObjDetails(audit_id, null, null, userPrincipalName, auditGUID, domainName, auditDataObj, objectType, true);
			audit_info.put("object_id", object_id);
			auditDetails.put("auditDataObject", auditDataObj);
			auditDetails.put("objectDN", dn);
			auditDetails.putOpt("auditInfo", audit_info);

			// The same DeleteUtil call as for users removes the computer; its return value is
			// ignored and a fixed success message is used.
			DeleteUtil.deleteUser(domainName, loginId, dn, guid, result, rb, object_id);
			message = new StringBuffer(rb.getString("client.computermanagement.DeleteComputers.successfully_deleted_the_computer"));
			guid = "{"+guid+"}";
			singleResultJsonFormat.put("status","1");
			singleResultJsonFormat.put("statusMessage",message);
			auditObjectIdList.add(object_id);
		}
		catch (LocalizedException le)
		{
			errorOccurred = true;
			le.printStackTrace();
			message = new StringBuffer(   rb.getString("admp.workflow.commitrequest.statmsg.error") + le.getMessage(rb)  );
		}
		catch(Exception e)
		{
			errorOccurred = true;
			// Unlike the other handlers, the stack trace of a generic exception is not printed;
			// only the message is kept.
			message = new StringBuffer(   rb.getString("admp.workflow.commitrequest.statmsg.error") + e.getMessage()  );
		}
		if (errorOccurred)
		{
			try 
			{
				singleResultJsonFormat.put("status","0");
				singleResultJsonFormat.put("statusMessage",message);	
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
		}
		try
		{	
			// Reads the name back from the result; if it was never set, getString throws and the
			// whole audit block is skipped.
			String userPrincipalName = singleResultJsonFormat.getString("userPrincipalName");
			TechAuditAPI.getInstance().auditDeleteComputer(loginId,rb.getString("admp.mgmt.comp_mgmt.common.mgmtname.delete_computers"),userPrincipalName,domainName, message.toString(), rb, auditDetails);
			audit_info.put("error_msg",message.toString());
			HDTAuditUtil.fillAuditObjectStatus(audit_info,auditDataObj, rb);
			CommonUtil.getPersistence().update(auditDataObj);
			// The token comes from the AuthToken request parameter here, and the module name is
			// resolved from the request.
			if(request.getParameter("AuthToken") != null)
			{
				AuthTokenUtil.fillAuthtokenAuditDetails(request.getParameter("AuthToken"), rb.getString("admp.auth_token.text.scope_delete_computer"), rb.getString(ADMPAPIUtil.getModuleName(request)), message.toString(), request.getRemoteHost(), domainName);
			}
			// Counted only for successful deletions of a license-restricted delete-computer API.
			if(isAPIRestrictedByLicense(APIRequestsCountHandler.DELETE_COMPUTER_API_ID) && singleResultJsonFormat.get("status")=="1"){
				APIRequestsCountHandler.getInstance().updateCount(APIRequestsCountHandler.DELETE_COMPUTER_API_ID, 1);
				ModuleFeatureCountsHandler.getInstance().updateFeatureCount( "admp.mgmt.comp_mgmt.mgmtname.delete_computer_api",METrackerConstantsUtil.OBJECTS_COUNT,1L,loginId,false,false);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		logger.log(Level.INFO, "Finished executing deleteUser in MDeleteCommitListener: singleResultJsonFormat "+singleResultJsonFormat);
		return singleResultJsonFormat;
	}

	public JSONObject deleteOU(JSONObject jsonObj,ArrayList<Long> auditIdList,ArrayList<Long> auditObjectIdList ,ArrayList<String> objectOUList)
	{

		StringBuffer message = new StringBuffer();
		boolean errorOccurred = false;
		JSONObject singleResultJsonFormat = new JSONObject();
		DataObject auditDataObj = null;
		Hashtable audit_info = new Hashtable();
		// Initialized to empty so the audit call after the try can use them even when an exception
		// occurs first.
		String dn = "", guid = "";
		JSONObject auditDetails =new JSONObject();
		try
		{
			String name;
			java.util.Properties ouProperties = getOUDetails(jsonObj);
			if (ouProperties.get("ERROR") != null)
			{
				singleResultJsonFormat.put("status", "0");
				singleResultJsonFormat.put("statusMessage", ouProperties.get("ERROR"));
				logger.log(Level.INFO, "Finished executing deleteOU in MDeleteCommitListener: singleResultJsonFormat "+singleResultJsonFormat);
				return singleResultJsonFormat;
			}
			// OUs are identified by NAME rather than by a sAMAccountName.
			name = (String) ouProperties.get("NAME");
			guid = (String) ouProperties.get("OBJECT_GUID");
			dn = (String) ouProperties.get("DISTINGUISHED_NAME");	
			singleResultJsonFormat.put("name", name);
			ADMPAuthObject authObject = (ADMPAuthObject) request.getAttribute("ADMP_AUTH_OBJECT");
			// Per-DN delegated-OU test against the delete-OUs action.
			HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, MgmtActionIdConstants.DELETE_OUS_ACTIONID,  authObject);
			boolean isAuthorized = HelpdeskUtil.isAuthorizedObject(dn, ouAndExcludeMapForAction);
			if(!isAuthorized)
			{
				singleResultJsonFormat.put("status", "0");
				singleResultJsonFormat.put("statusMessage", rb.getString("admp.mgmt.common.statmsg.access_denied"));
				logger.log(Level.INFO, "Finished executing deleteOU in MDeleteCommitListener: singleResultJsonFormat "+singleResultJsonFormat);
				return singleResultJsonFormat;
			}	
			singleResultJsonFormat.put("objectGUID", guid);
			singleResultJsonFormat.put("distinguishedName", dn);
			String ouName = com.adventnet.sym.adsm.common.server.util.DirectoryObjectUtil.getOUNameFromDN(dn);
			if(!objectOUList.contains(ouName))
			{
				objectOUList.add(ouName);
			}
			singleResultJsonFormat.put("ouName", ouName);

			// Checked after the OU name is recorded, as in deleteUser.
			if(this.hasAPILimitExceeded(APIRequestsCountHandler.DELETE_OU_API_ID))
			{
				singleResultJsonFormat.put("status", "0");
				singleResultJsonFormat.put("statusMessage", rb.getString("admp.api.mgmt.api_limit_exceeded"));
				logger.log(Level.INFO, "Finished executing deleteOU in MDeleteCommitListener: singleResultJsonFormat "+singleResultJsonFormat);
				return singleResultJsonFormat;
			}
			Hashtable result = new Hashtable();
			// The GUID and DN go into the request table under the numeric keys DeleteUtil.deleteOU
			// reads.
			result.put(new Integer(8007), guid);
			result.put(new Integer(8003), dn);
			String hostId = request.getRemoteHost() ;
			hostId = ((hostId == null) ? "Mobile" : hostId);
			auditDataObj = CommonUtil.getPersistence().constructDataObject();
			String moduleUsed = getModule();
			Long requestId=getClientRequestId();
			String authTokenUsed = null;
			if(authToken != null)
			{
				authTokenUsed =  authToken.substring(0,4)+"******************"+authToken.substring(31,36);
			}
			Long audit_id = HDTAuditUtil.fillAuditDetails(loginId, hostId, authTokenUsed, ReportsUtil.DELETE_OU_MGMT_REPORT_ID, auditDataObj, rb, moduleUsed,requestId);
			auditIdList.add(audit_id);
			// This overload records the OU by name only, with no GUID or object type.
			Long object_id = HDTAuditUtil.fillAuditObjDetails(audit_id, null, null, name, domainName, auditDataObj, true);
			audit_info.put("object_id", object_id);
			auditDetails.put("auditDataObject", auditDataObj);
			auditDetails.put("objectDN", dn);
			auditDetails.putOpt("auditInfo", audit_info);
			// Success is not signalled by an exception here but by the returned "message" entry; a
			// missing entry appends the text "null".
			HashMap<String, String> deleteResult = DeleteUtil.deleteOU(result, domainName, loginId);
			message.append(deleteResult.get("message"));
			// Only this exact message counts as success; any other text becomes a status "0"
			// result carrying that text, and the object ID is not queued for triggers.
			if(message.toString().equals("Successfully deleted the OU.")){
				singleResultJsonFormat.put("status","1");
				singleResultJsonFormat.put("statusMessage",message);
				auditObjectIdList.add(object_id);
			}
			else{
				errorOccurred = true;
				singleResultJsonFormat.put("status","0");
				singleResultJsonFormat.put("statusMessage",message);
			}
			// The override flag reaches the tech audit only when present and parsing as true.
			if(!(deleteResult.isEmpty()) && Boolean.parseBoolean(deleteResult.get("overrideDeletionFlag"))){
				auditDetails.put("overrideDeletionFlag", deleteResult.get("overrideDeletionFlag"));	
			}
		}
		catch(Exception e)
		{
			errorOccurred = true;
			e.printStackTrace();
			// Any exception, including a JSON error, becomes the generic error prefix plus its
			// message.
			message = new StringBuffer(   rb.getString("admp.workflow.commitrequest.statmsg.error") + e.getMessage()  );
		}
		if (errorOccurred)
		{
			try 
			{
				singleResultJsonFormat.put("status","0");
				singleResultJsonFormat.put("statusMessage",message);
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
		}
		try
		{
			// The OU is identified in the tech audit by its GUID, which is empty if the lookup
			// never ran.
			TechAuditAPI.getInstance().auditDeleteObject(loginId, rb.getString("admp.mgmt.heading.ou_mgmt"), rb.getString("jsp.UserManagement.UserAdmin.delete_ou"), guid, domainName, message.toString(), rb,auditDetails);
			audit_info.put("error_msg",message.toString());
			HDTAuditUtil.fillAuditObjectStatus(audit_info,auditDataObj, rb);
			CommonUtil.getPersistence().update(auditDataObj);
			if(request.getParameter("AuthToken") != null)
			{
				AuthTokenUtil.fillAuthtokenAuditDetails(request.getParameter("AuthToken"), rb.getString("admp.auth_token.text.scope_delete_ou"), rb.getString(ADMPAPIUtil.getModuleName(request)), message.toString(), request.getRemoteHost(), domainName);
			}
			// Counted only for successful deletions of a license-restricted delete-OU API.
			if(isAPIRestrictedByLicense(APIRequestsCountHandler.DELETE_OU_API_ID) && singleResultJsonFormat.get("status")=="1"){
				APIRequestsCountHandler.getInstance().updateCount(APIRequestsCountHandler.DELETE_OU_API_ID, 1);
				ModuleFeatureCountsHandler.getInstance().updateFeatureCount( "admp.mgmt.ou_mgmt.mgmtname.delete_ou_api",METrackerConstantsUtil.OBJECTS_COUNT,1L,loginId,false,false);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		logger.log(Level.INFO, "Finished executing deleteOU in MDeleteCommitListener: singleResultJsonFormat "+singleResultJsonFormat);
		return singleResultJsonFormat;
	}

	@Override
	public void fillResultFormat() 
	{
		// Builds one access-denied result per input entry without deleting anything, copying
		// whichever identifying fields the entry has.
		JSONObject singleResultJsonFormat=null;
		try {
			int size = inputFormat.length();
			for(int i=0; i<size; i++)
			{
				JSONObject jsonObj=inputFormat.getJSONObject(i);
				singleResultJsonFormat= new JSONObject();
				if(jsonObj.has("sAMAccountName"))
				{
					singleResultJsonFormat.put("sAMAccountName", jsonObj.getString("sAMAccountName"));
				}
				if(jsonObj.has("userPrincipalName"))
				{
					singleResultJsonFormat.put("userPrincipalName", jsonObj.getString("userPrincipalName"));
				}
				if(jsonObj.has("distinguishedName"))
				{
					singleResultJsonFormat.put("distinguishedName", jsonObj.getString("distinguishedName"));
				}
				if(jsonObj.has("objectGUID"))
				{
					singleResultJsonFormat.put("objectGUID", jsonObj.getString("objectGUID"));
				}
				// Status and message are fixed: every entry is reported as "0" with the
				// access-denied text.
				singleResultJsonFormat.put("status", "0");
				singleResultJsonFormat.put("statusMessage", rb.getString("admp.mgmt.common.statmsg.access_denied"));
				outputFormat.put(singleResultJsonFormat);
			}
		} 
		catch (JSONException e) 
		{
			// A JSON error ends the loop, leaving outputFormat with only the entries built so far.
			e.printStackTrace();
		} 
	}
}
