package com.adventnet.sym.adsm.clientapi.mgmt;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.api.APIRequestsCountHandler;
import com.adventnet.sym.adsm.common.server.automation.orchestration.OrchestrationTrigger;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DirectoryObjectUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.webclient.usermanagement.MgmtActionIdConstants;
import com.adventnet.sym.adsm.common.webclient.util.AuthTokenUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.common.webclient.util.MgmtUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Resets the password of the users (object type "user") or computers (object type "computer")
 * of the API request to the password given in the "pwd" parameter.
 */
public class MResetPwdCommitListener extends MobileCommitListener {

	public MResetPwdCommitListener(HttpServletRequest request) throws Exception {
		super(request);
		// The default is the user report. setObjectType replaces it, and audit and orchestration
		// read reportId, so the object type must be set before committing.
		this.reportId = ReportsUtil.RESET_PASSWORD_USER_MGMT_REPORT_ID.intValue();
	}

	@Override
	public void setObjectType(String objType) {
		super.setObjectType(objType);
		this.reportId = isComputerObject() ? ReportsUtil.RESET_COMPUTER_MGMT_REPORT_ID.intValue() : ReportsUtil.RESET_PASSWORD_USER_MGMT_REPORT_ID.intValue();
	}

	private Long getResetActionId() {
		// Decides both the domain-level authorization and the delegated OUs checked per object.
		return isComputerObject() ? MgmtActionIdConstants.COMPUTERS_RESET_ACTIONID : MgmtActionIdConstants.USERS_RESET_PWD_ACTIONID;
	}

	private Long getAPIId() {
		// Selects whose quota is checked and counted: the computer or the user password API.
		return isComputerObject() ? APIRequestsCountHandler.RESET_COMPUTER_PASSWORD_API_ID : APIRequestsCountHandler.RESET_USER_PASSWORD_API_ID;
	}

	@Override
	public boolean checkAuthorization() {
		boolean isAuthorized = false;
		try {
			// Any exception, including a missing auth object, leaves the result false.
			ADMPAuthObject authObject = (ADMPAuthObject) this.request.getAttribute("ADMP_AUTH_OBJECT");
			Hashtable domainVsIds = authObject.getDomainActionMap();
			isAuthorized = ClientUtil.checkAuthorization(domainVsIds, this.domainName, getResetActionId().longValue());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isAuthorized;
	}

	@Override
	public void commitMobileRequest() {
		try {
			ArrayList<Long> auditIdList = new ArrayList<Long>();
			ArrayList<Long> auditObjectIdList = new ArrayList<Long>();
			ArrayList<String> objectOUList = new ArrayList<String>();
			LinkedHashMap<String, String> guidOUName = new LinkedHashMap<String, String>();
			// One entry per input object, in input order. The lists gather across all objects so
			// orchestration, notification and custom actions fire once per request.
			int size = this.inputFormat.length();
			for (int i = 0; i < size; i++) {
				JSONObject singleResultFormat = commit(this.inputFormat.getJSONObject(i), auditIdList, auditObjectIdList, objectOUList);
				// Only successful objects ("1") reach orchestration. A repeated GUID keeps its
				// first position and its last OU.
				if ("1".equals(singleResultFormat.optString("status"))) {
					guidOUName.put(singleResultFormat.optString("objectGUID"), singleResultFormat.optString("ouName"));
				}
				this.outputFormat.put(singleResultFormat);
			}
			// auditObjectIdList only receives ids of successful resets, so nothing is triggered
			// when every object failed.
			if (!auditObjectIdList.isEmpty()) {
				// Object type id for orchestration, notification and custom actions; it follows
				// the object type.
				Integer objectId = isComputerObject() ? 3 : 1;
				Long viewId = FcExecuteActionConstants.BUC_LAYOUT_VIEW_ID;
				sIMFLogger.log(Level.INFO, "Orchestration check starts for report Id :: " + this.reportId);
				OrchestrationTrigger orchestrationTrigger = new OrchestrationTrigger(auditIdList, auditObjectIdList, guidOUName, objectId, new Hashtable(), this.loginId, this.reportId, this.domainName, this.rb);
				orchestrationTrigger.start();
				triggerNotification(auditIdList, auditObjectIdList, objectId, null, this.reportId, viewId, objectOUList);
				triggerCustomAction(auditObjectIdList, objectId, null, this.reportId, objectOUList);
			}
		} catch (JSONException e) {
			// Entries already put stay in the output; the triggers are skipped.
			e.printStackTrace();
		}
	}

	@Override
	public JSONObject commit(JSONObject jsonObj, ArrayList<Long> auditIdList, ArrayList<Long> auditObjectIdList, ArrayList<String> objectOUList) {
		return resetPassword(jsonObj, auditIdList, auditObjectIdList, objectOUList);
	}

	public JSONObject resetPassword(JSONObject jsonObj, ArrayList<Long> auditIdList, ArrayList<Long> auditObjectIdList, ArrayList<String> objectOUList) {
		// Stays empty until the end, so the user modification audit below receives it empty.
		StringBuffer message = new StringBuffer();
		boolean errorOccurred = false;
		JSONObject singleResultJsonFormat = new JSONObject();
		Hashtable audit_info = new Hashtable();
		DataObject auditDataObj = null;
		try {
			Properties objectProperties = isComputerObject() ? getComputerDetails(jsonObj) : getUserDetails(jsonObj);
			// These early returns skip the final block, so a lookup, delegation or limit failure
			// writes no audit row, no token audit and no count.
			if (objectProperties.get("ERROR") != null) {
				singleResultJsonFormat.put("status", "0");
				singleResultJsonFormat.put("statusMessage", objectProperties.get("ERROR"));
				return singleResultJsonFormat;
			}
			String sAMAccountName = (String) objectProperties.get("SAM_ACCOUNT_NAME");
			String sid = (String) objectProperties.get("SID_STRING");
			String guid = (String) objectProperties.get("OBJECT_GUID");
			String dn = (String) objectProperties.get("DISTINGUISHED_NAME");
			singleResultJsonFormat.put("sAMAccountName", sAMAccountName);
			if (isComputerObject()) {
				singleResultJsonFormat.put("computerName", objectProperties.get("COMPUTER_NAME"));
			} else {
				singleResultJsonFormat.put("userPrincipalName", objectProperties.get("LOGON_NAME"));
			}
			ADMPAuthObject authObject = (ADMPAuthObject) this.request.getAttribute("ADMP_AUTH_OBJECT");
			HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(this.domainName, getResetActionId(), authObject);
			// Delegation is checked against the object's DN within the OUs delegated for the reset
			// action.
			if (!HelpdeskUtil.isAuthorizedObject(dn, ouAndExcludeMapForAction)) {
				singleResultJsonFormat.put("status", "0");
				singleResultJsonFormat.put("statusMessage", this.rb.getString("admp.mgmt.common.statmsg.access_denied"));
				return singleResultJsonFormat;
			}
			singleResultJsonFormat.put("objectGUID", guid);
			singleResultJsonFormat.put("objectSID", sid);
			singleResultJsonFormat.put("distinguishedName", dn);
			String ouName = DirectoryObjectUtil.getOUNameFromDN(dn);
			// The OU is added before the limit check and the reset, so the list can hold OUs of
			// objects that did not succeed. Duplicates are dropped.
			if (!objectOUList.contains(ouName)) {
				objectOUList.add(ouName);
			}
			singleResultJsonFormat.put("ouName", ouName);

			// Checked per object. Unlike a stop, each remaining object still gets its own "0"
			// entry.
			if (hasAPILimitExceeded(getAPIId())) {
				singleResultJsonFormat.put("status", "0");
				singleResultJsonFormat.put("statusMessage", this.rb.getString("admp.api.mgmt.api_limit_exceeded"));
				return singleResultJsonFormat;
			}

			// Every object of the request gets the same password.
			String password = getDecodedData(this.request, "pwd");
			String hostId = this.request.getRemoteHost();
			// The audit records "Mobile" when the remote host is unknown.
			hostId = (hostId == null) ? "Mobile" : hostId;
			auditDataObj = CommonUtil.getPersistence().constructDataObject();
			String authTokenUsed = null;
			if (authToken != null) {
				// Keeps characters 0–3 and 31–35 around 18 asterisks, so the token needs at least
				// 36 characters; a 36-character token shows 9 of them.
				authTokenUsed = authToken.substring(0, 4) + "******************" + authToken.substring(31, 36);
			}
			// The audit rows are only filled into auditDataObj here and are persisted by the
			// update in the final block.
			Long audit_id = HDTAuditUtil.fillAuditDetails(this.loginId, hostId, authTokenUsed, Integer.valueOf(this.reportId), auditDataObj, this.rb, getModule());
			auditIdList.add(audit_id);
			Long object_id = HDTAuditUtil.fillAuditObjDetails(audit_id, null, null, sAMAccountName, guid, this.domainName, auditDataObj, this.objectType, true);
			audit_info.put("object_id", object_id);

			if (isComputerObject()) {
				// Audited by resetComputer itself.
				MgmtUtil.resetComputer(this.domainName, sid, dn, sAMAccountName, password, this.request, audit_info, auditDataObj);
			} else {
				MgmtUtil.resetPassword(this.domainName, sid, dn, sAMAccountName, password, this.request, audit_info, auditDataObj, Boolean.FALSE);
				ArrayList<Properties> setAttributeList = new ArrayList<Properties>();
				Properties p = new Properties();
				// The audit records the password attribute with the mask value, never the password
				// itself.
				p.put("ATTRIB_VALUE_COUNT", new Long(1));
				p.put("ATTRIB_LDAP_NAME", "password");
				p.put("ATTRIB_VALUE", CommonUtil.getMaskValue());
				setAttributeList.add(p);
				TechAuditAPI.getInstance().auditUserModification(this.loginId, this.rb.getString("admp.mgmt.user_mgmt.reset_pwd.mgmtname.reset_password"), sAMAccountName, this.domainName, setAttributeList, new ArrayList(), new ArrayList(), message.toString(), (Long) audit_info.get("object_id"), auditDataObj, this.rb);
			}
			singleResultJsonFormat.put("status", "1");
			singleResultJsonFormat.put("statusMessage", this.rb.getString("admp.mgmt.common.statmsg.successfully_modified"));
			message = new StringBuffer(this.rb.getString("admp.mgmt.common.statmsg.successfully_modified"));
			// Reached only when the reset returned without an exception; this is what makes the
			// object count as successful for the triggers.
			auditObjectIdList.add(object_id);
		} catch (Exception e) {
			errorOccurred = true;
			e.printStackTrace();
			// The error text is the error prefix followed by the exception message, and it is used
			// for both the entry and the audit.
			message = new StringBuffer(this.rb.getString("admp.workflow.commitrequest.statmsg.error") + e.getMessage());
		}
		try {
			if (errorOccurred) {
				singleResultJsonFormat.put("status", "0");
				singleResultJsonFormat.put("statusMessage", message);
			}
			// Non-null once the audit rows exist, so every object that got that far has its status
			// audited, successful or not.
			if (auditDataObj != null) {
				audit_info.put("error_msg", message.toString());
				HDTAuditUtil.fillAuditObjectStatus(audit_info, auditDataObj, this.rb);
				CommonUtil.getPersistence().update(auditDataObj);
			}
			AuthTokenUtil.fillAuthtokenAuditDetails(authToken, this.rb.getString("admp.auth_token.text.scope_modify_user"), this.getModule(), message.toString(), this.request.getRemoteHost(), this.domainName);
			// Only status "1" uses up the licensed quota.
			if (isAPIRestrictedByLicense(getAPIId()) && "1".equals(singleResultJsonFormat.opt("status"))) {
				APIRequestsCountHandler.getInstance().updateCount(getAPIId(), 1);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (DataAccessException e) {
			e.printStackTrace();
		}
		return singleResultJsonFormat;
	}

	@Override
	public void fillResultFormat() {
		try {
			// One denied entry per input object, echoing whichever of the four identifier keys
			// that object has.
			int size = this.inputFormat.length();
			for (int i = 0; i < size; i++) {
				JSONObject singleResultJsonFormat = new JSONObject();
				JSONObject jsonObj = this.inputFormat.getJSONObject(i);
				for (String key : new String[] {"sAMAccountName", "userPrincipalName", "distinguishedName", "objectGUID"}) {
					if (jsonObj.has(key)) {
						singleResultJsonFormat.put(key, jsonObj.getString(key));
					}
				}
				singleResultJsonFormat.put("status", "0");
				singleResultJsonFormat.put("statusMessage", this.rb.getString("admp.mgmt.common.statmsg.access_denied"));
				this.outputFormat.put(singleResultJsonFormat);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
