/*
 * Enables or disables directory user or computer accounts for each object in a mobile or API
 * request, and reports one result per object. commitMobileRequest walks inputFormat, passes each
 * entry through commit to enableDisable, and appends each result to outputFormat. Successful
 * results then feed orchestration, notifications and custom actions. enableDisable resolves the
 * object and checks delegation and API limits, then writes an audit row, sends the
 * userAccountControl change (and an optional accountExpires) through ADHandlerForMgmt, and
 * completes the audit. The fields isEnable, the two userAccountControl values, the message keys
 * and actionIdlist are shared by every object of one request.
 */
package com.adventnet.sym.adsm.clientapi.mgmt;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.CategoryHandler;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.api.APIRequestsCountHandler;
import com.adventnet.sym.adsm.common.server.automation.orchestration.OrchestrationTrigger;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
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
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class MEnableDisableCommitListener extends MobileCommitListener {

	/**
	 * Replaced in the constructor by the request attribute. Only a case-insensitive "true"
	 * enables, so any other value, including null, takes the disable path.
	 */
	String isEnable = "true";

	/**
	 * OR value sent as ATTRIB_VALUE for userAccountControl; disabling sets it to 2. It is a field,
	 * so it keeps its value across objects, and each later call ORs in the same bit again.
	 */
	int userAccountControl = 0;

	/**
	 * AND mask sent as ATTRIB_AND_VALUE. 268435455 is 0x0FFFFFFF, so the low 28 bits are kept.
	 * Enabling clears the bit of value 2, giving 268435453. The change test further down compares
	 * against the starting 268435455.
	 */
	int andUserAccountControl = 268435455;
	
	/**
	 * Resource-bundle keys for result and audit texts. They start as the user texts, and
	 * commitMobileRequest swaps in the computer texts before any object is processed.
	 */
	String unableMsgKey = "usermanagement.messages.unable_modify_user";
	String errorMsgKey = "admp.mgmt.user_mgmt.common.statmsg.unable_to_modify_user_error";
	String successMsgKey = "admp.mgmt.user_mgmt.mgmtname.enable_disable_user";
	
	protected static Logger logger = Logger.getLogger("ADMangLogger");

	/**
	 * Action tags collected across every object of the request and handed whole to orchestration
	 * and notification. Each user or mobile object adds one enable or disable tag, and each
	 * successful change adds one account-expires id; duplicates are kept.
	 */
	List<String> actionIdlist = new ArrayList<String>();
	
	/**
	 * The parent constructor runs first with the request. The field default for isEnable is then
	 * always overwritten, so a missing attribute yields null and the disable path.
	 */
	public MEnableDisableCommitListener(HttpServletRequest request)
			throws Exception {

		super(request);
		this.isEnable = (String) request.getAttribute("isEnable");
	}

	/**
	 * Returns whether the caller's domain-to-action map grants the enable/disable action in
	 * this.domainName. The computer action id is used for a computer target and the user id
	 * otherwise, and the choice is also passed to setActionId. Any exception, such as a missing
	 * ADMP_AUTH_OBJECT attribute, is printed and yields false.
	 */
	public boolean checkAuthorization() {
		boolean isAuthorized = false;
		try {
			ADMPAuthObject authObject = (ADMPAuthObject) request
					.getAttribute("ADMP_AUTH_OBJECT");
			Hashtable domainVsIds = authObject.getDomainActionMap();
			Long actionId = MgmtActionIdConstants.USERS_ENABLE_DISABLE_ACTIONID;
			if (isComputerObject()) {
				actionId = MgmtActionIdConstants.COMPUTERS_ENABLE_DISABLE_ACTIONID;
			}
			this.setActionId(actionId);
			isAuthorized = ClientUtil.checkAuthorization(domainVsIds,
					this.domainName, actionId.longValue());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isAuthorized;
	}

	/**
	 * Report id and, for computers, the message keys are set before the loop because enableDisable
	 * reads them for every object. The follow-up triggers run once, after the loop, and only if
	 * some object reached a successful modification. A JSONException stops the loop, and entries
	 * already committed keep their output.
	 */
	@Override
	public void commitMobileRequest() {

		if (isUserObject()) {
			this.reportId = ReportsUtil.ENABLE_DISABLE_USER_MGMT_REPORT_ID
					.intValue();
		} else if (isComputerObject()) {
			this.reportId = ReportsUtil.ENABLE_DISABLE_COMPUTER_MGMT_REPORT_ID
					.intValue();
			this.unableMsgKey = "client.computermanagement.EnableDisableComputers.unable_to_modify_the_computer_error";
			this.errorMsgKey = "client.computermanagement.EnableDisableComputers.unable_to_modify_the_computer";
			this.successMsgKey = "admp.mgmt.comp_mgmt.common.mgmtname.enable_disable_computers";
		}

		try {
			ArrayList<Long> auditIdList = new ArrayList<Long>();
			ArrayList<Long> auditObjectIdList = new ArrayList<Long>();
			ArrayList<String> objectOUList = new ArrayList<String>();
			// Maps the GUID of each successful object to its OU name, in processing order, for the
			// orchestration trigger.
			LinkedHashMap<String,String> guidOUName=new LinkedHashMap();
			String objectGUID;
            String ouName;
            String name;
          
            // nameVsDetails maps sAMAccountName to a table holding the reset password, for objects
            // whose disable-policy tasks produced one. It is only passed to triggerNotification.
            Hashtable<String, String> pwdHash = new Hashtable<String, String>();
            Hashtable nameVsDetails = new Hashtable();
            int size = inputFormat.length();

			for (int i = 0; i < size; i++) {

				JSONObject jsonObj = inputFormat.getJSONObject(i);
				JSONObject singleResultFormat = commit(jsonObj, auditIdList,
						auditObjectIdList, objectOUList);
                 String status = singleResultFormat.optString("status");
                // Only successful results (status "1") contribute GUID, OU and password data;
                // failed results are still written to the output below.
                if(!status.isEmpty() && status.equals("1"))
                {
                	objectGUID = singleResultFormat.optString("objectGUID");
                    ouName = singleResultFormat.optString("ouName");
                    name=singleResultFormat.optString("sAMAccountName");
                    guidOUName.put(objectGUID, ouName);
                    
                    String password=null;
                    
                    if(singleResultFormat.has("restPwdValue")){                	
                    // Each object keeps its own password details
                    pwdHash = new Hashtable<String, String>();
                    // The password is removed from the result before it is added to outputFormat,
                    // so the response does not carry it. An empty password leaves its table empty,
                    // and an empty name keeps it out of nameVsDetails.
                    password = (String) singleResultFormat.get("restPwdValue");
					singleResultFormat.remove("restPwdValue");
					if(password!=null && !password.equals(""))
                        {
                            pwdHash.put("password", password);
                        }
					if(name!=null && !name.equals(""))
                    {
						nameVsDetails.put(name, pwdHash);
                    }
                    }
                }
				outputFormat.put(singleResultFormat);
			}
			if (!auditObjectIdList.isEmpty()) {
				// Object type codes given to the triggers: 1 for users, 3 for computers.
				Integer userObjectId = 1;
				Long viewId = FcExecuteActionConstants.BUC_LAYOUT_VIEW_ID;
				if (isComputerObject()) {
					userObjectId = 3;
					viewId = FcExecuteActionConstants.BCPC_LAYOUT_VIEW_ID;
				}
				sIMFLogger.log(
						Level.INFO,
						"Orchestration check starts for report Id :: "
								+ this.reportId + " :: 1002");
				// Orchestration receives the success lists, the GUID-to-OU map and the
				// actionIdlist gathered over the whole request. It is started before notifications
				// and custom actions are triggered.
				OrchestrationTrigger orchestrationTrigger = new OrchestrationTrigger(
						auditIdList, auditObjectIdList, guidOUName,
						userObjectId, new Hashtable(), loginId,
						this.reportId, actionIdlist, this.domainName, rb);

				orchestrationTrigger.start();
				triggerNotification(auditIdList, auditObjectIdList,
						userObjectId, nameVsDetails, loginId, this.reportId, actionIdlist,
						domainName, rb, null, null, objectOUList, null);
				triggerCustomAction(auditObjectIdList, userObjectId, null,
						this.reportId, objectOUList);

			}
		} catch (JSONException e) {

			e.printStackTrace();
		}
	}

	/**
	 * Hands each object to enableDisable unchanged; the empty JSONObject created first is replaced
	 * by its result.
	 */
	@Override
	public JSONObject commit(JSONObject jsonObj,
			ArrayList<Long> auditIdList, ArrayList<Long> auditObjectIdList,
			ArrayList<String> objectOUList) {

		JSONObject singelResultJsonFormat = new JSONObject();
		singelResultJsonFormat = enableDisable(jsonObj, auditIdList,
				auditObjectIdList, objectOUList);
		return singelResultJsonFormat;

	}

	/**
	 * Handles one object and returns its result, normally with status "0" or "1" plus
	 * statusMessage. Three early returns with status "0" come before any audit row is built: a
	 * lookup error, an object outside the caller's delegated OUs, and an exceeded API limit.
	 * Otherwise an audit row is created and the change is attempted; the audit is then completed
	 * and stored whether or not the change worked. The three list arguments are the caller's
	 * accumulators and are appended to here.
	 */
	public JSONObject enableDisable(JSONObject jsonObj,
			ArrayList<Long> auditIdList, ArrayList<Long> auditObjectIdList,
			ArrayList<String> objectOUList) {

		JSONObject singleResultJsonFormat = new JSONObject();
		DataObject auditDataObj = null;
		Hashtable audit_info = new Hashtable();
		boolean isMobileRequest = ADMPAPIUtil.isMobileAuthentication(request);
        StringBuffer message;
		try {

			String sAMAccountName;
			String userPrincipalName;
			String sid;
            String guid;
            String dn;
            	Properties userProperties = new Properties();
            	// A lookup failure arrives in the ERROR property. A type that is neither user nor
            	// computer leaves the properties empty, so it also falls to the error branch.
            	if(isUserObject()) {
            		userProperties = getUserDetails(jsonObj);
            	}else if(isComputerObject()) {
            		userProperties = getComputerDetails(jsonObj);
            	}
        		if(userProperties.get("ERROR") == null && isUserObject()) {
        			sAMAccountName=(String)userProperties.get("SAM_ACCOUNT_NAME");
        			userPrincipalName=(String)userProperties.get("LOGON_NAME");
        			sid=(String)userProperties.get("SID_STRING");
        			guid=(String)userProperties.get("OBJECT_GUID");
        			dn=(String)userProperties.get("DISTINGUISHED_NAME");
        		}else if(userProperties.get("ERROR") == null & isComputerObject()){
        			sAMAccountName=(String)userProperties.get("SAM_ACCOUNT_NAME");
        			sid=(String)userProperties.get("SID_STRING");
        			guid= (String)userProperties.get("OBJECT_GUID");
        			dn=(String)userProperties.get("DISTINGUISHED_NAME");
        			// For computers, COMPUTER_NAME is kept in userPrincipalName, which is later
        			// audited and passed to modifyUser as the name.
        			userPrincipalName=(String)userProperties.get("COMPUTER_NAME");
        		}else{
	   				singleResultJsonFormat.put("status", "0");
	   				singleResultJsonFormat.put("statusMessage", userProperties.get("ERROR"));
	   				logger.log(
								Level.INFO,
								"Finished executing enableDisable in MEnableDisableCommitListener: singleResultJsonFormat "
										+ singleResultJsonFormat);
	   				return singleResultJsonFormat;
        		}
            singleResultJsonFormat.put("sAMAccountName", sAMAccountName);
			singleResultJsonFormat.put("objectGUID", guid);
			ADMPAuthObject authObject = (ADMPAuthObject) request.getAttribute("ADMP_AUTH_OBJECT");
			// Delegation is checked against the distinguished name using the OU and exclusion map
			// for this.actionId. A caller allowed in the domain may therefore still be refused for
			// this object.
			HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(
					this.domainName, this.actionId, authObject);

			boolean isAuthorized = HelpdeskUtil.isAuthorizedObject(dn,
					ouAndExcludeMapForAction);
			if (!isAuthorized) {
				singleResultJsonFormat.put("status", "0");
				singleResultJsonFormat.put("statusMessage", rb
						.getString("admp.mgmt.common.statmsg.access_denied"));
				logger.log(
						Level.INFO,
						"Finished executing enableDisable in MEnableDisableCommitListener: singleResultJsonFormat "
								+ singleResultJsonFormat);
				return singleResultJsonFormat;
			}
			singleResultJsonFormat.put("userPrincipalName", userPrincipalName);
			singleResultJsonFormat.put("objectSID", sid);
			// Each distinct OU is recorded once in objectOUList for notifications and custom
			// actions, while every result carries its own ouName.
			String ouName = DirectoryObjectUtil.getOUNameFromDN(dn);
            if (!objectOUList.contains(ouName)) {
                objectOUList.add(ouName);
            }
            singleResultJsonFormat.put("ouName", ouName);
            Long apiId;
			// A mobile request takes the user API ids and adds an enable or disable tag even for a
			// computer object.
			if (isUserObject() || isMobileRequest) {
				if ("true".equalsIgnoreCase(this.isEnable)) {
					apiId = APIRequestsCountHandler.ENABLE_USER_API_ID;
					actionIdlist.add("Enable_1208");
				} else {
					actionIdlist.add("Disable_1208");
					apiId = APIRequestsCountHandler.DISABLE_USER_API_ID;
				}
			} else {
				if ("true".equalsIgnoreCase(this.isEnable)) {
					apiId = APIRequestsCountHandler.ENABLE_COMPUTER_API_ID;
				} else {
					apiId = APIRequestsCountHandler.DISABLE_COMPUTER_API_ID;
				}
			}

			// The limit is tested before any audit or directory change; the usage counter itself
			// is raised only at the end, after a successful change.
			if (hasAPILimitExceeded(apiId)) {
				singleResultJsonFormat.put("status", "0");
				singleResultJsonFormat.put("statusMessage", rb
						.getString("admp.api.mgmt.api_limit_exceeded"));
				logger.log(
						Level.INFO,
						"Finished executing enableDisable in MEnableDisableCommitListener: singleResultJsonFormat "
								+ singleResultJsonFormat);
				return singleResultJsonFormat;
			}

			Hashtable result = new Hashtable();
			String disablePolicyMsg = "";
			boolean	 disableUserTask = false;
            result.put("OBJECT_GUID", guid);
			String objectGuid = guid;
			// Keeps the text between the braces, so "{AB-12}" becomes "AB-12", for the
			// disable-policy tasks; the braced objectGuid is used for auditing. A GUID without
			// braces makes substring throw, and the outer catch then returns the result without a
			// status.
			guid = guid.substring(guid.indexOf("{") + 1, guid.indexOf("}"));

			message = new StringBuffer();

			String hostId = request.getRemoteHost();
			// A request with no remote host is audited as "Mobile".
			hostId = hostId == null ? "Mobile" : hostId;
			auditDataObj = CommonUtil.getPersistence(new boolean[0]).constructDataObject();
			// Adding Audit Details
			String moduleUsed = getModule();
			String authTokenUsed = null;
			// The audit keeps the first four characters and those at indexes 31 to 35. A token
			// shorter than 36 characters throws here and ends processing through the outer catch.
			if (this.authToken != null) {
				// Only a masked form of the auth token is audited
				authTokenUsed = this.authToken.substring(
						0, 4)
						+ "******************" + this.authToken.substring(31, 36);
			}
			// The audit row is created before the change, so its id is added to auditIdList even
			// if the change then fails.
			Long audit_id = HDTAuditUtil.fillAuditDetails(loginId, hostId,
					authTokenUsed, reportId, auditDataObj, rb, moduleUsed);
            auditIdList.add(audit_id);
            Long object_id;
			// Computers are audited by the name held in userPrincipalName, users by
			// sAMAccountName.
			if (isComputerObject()) {
				object_id = HDTAuditUtil.fillAuditObjDetails(audit_id, null,
						null, userPrincipalName, objectGuid, domainName,
						auditDataObj, objectType, Boolean.valueOf(true));
			} else {
				object_id = HDTAuditUtil.fillAuditObjDetails(audit_id, null,
						null, sAMAccountName, objectGuid, domainName,
						auditDataObj, objectType, Boolean.valueOf(true));
			}
			// audit_info is shared with the disable-policy tasks, which may put a password into
			// it. It later receives the final message for fillAuditObjectStatus.
			audit_info.put("object_id", object_id);

			ArrayList setAttributeList = new ArrayList();
			ArrayList modifyAttributeList = new ArrayList();
			ArrayList winNTProviderList = new ArrayList();
			String accountStatus ="";

			// Clear or set the account-disabled flag of userAccountControl
			if ("true".equalsIgnoreCase(this.isEnable)) {
				// Enable: 268435455 & 0xffffffd = 268435453, and userAccountControl stays 0.
				// Disable: userAccountControl becomes 2 and the mask stays 268435455. Either way
				// one of the two differs from its start value, so the test below holds and one
				// userAccountControl entry is queued.
				this.andUserAccountControl &= 0xffffffd;
				accountStatus = rb.getString("admp.ad_explorer.view_props.user.common.statmsg.enabled");
			} else {
				this.userAccountControl |= 2;
				accountStatus = rb.getString("admp.ad_explorer.view_props.user.common.statmsg.disabled");
				disableUserTask = true;
			}
			if ((this.userAccountControl != 0)
					|| (this.andUserAccountControl != 268435455)) {
				Properties p1 = new Properties();
				p1.put("DATA_HANDLER_TYPE", new Long(7L));
				p1.put("ATTRIB_VALUE_COUNT", new Long(1L));
				p1.put("ATTRIB_LDAP_NAME", "userAccountControl");
				p1.put("ATTRIB_VALUE",
						String.valueOf(this.userAccountControl));
				p1.put("ATTRIB_AND_VALUE",
						String.valueOf(this.andUserAccountControl));

				modifyAttributeList.add(p1);
			}

			String accountExpires;

			accountExpires = request
					.getParameter("accountExpires");

			HashMap policyStatusMap = new HashMap();

			// accountExpires is considered only when the request parameter is Never or EndOf, in
			// any case; any other value leaves it untouched and adds no message.
			if ((accountExpires != null)
					&& ((accountExpires.equalsIgnoreCase("Never")) || (accountExpires
							.equalsIgnoreCase("EndOf")))) {

				// Setting expiry needs its own delegation, checked with action id 1209 rather than
				// the enable/disable id. When it is refused, a not-authorized note goes into the
				// message and only userAccountControl is changed.
				boolean accountExpiresAuthorized = HelpdeskUtil
						.isAuthorizedObject(dn,

						HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(this.domainName,
								Long.valueOf(1209L),
								authObject));

				if (accountExpiresAuthorized) {
					Properties p = new Properties();
					p.put("DATA_HANDLER_TYPE", new Long(10L));
					p.put("ATTRIB_VALUE_COUNT", new Long(1L));
					p.put("ATTRIB_LDAP_NAME", "accountExpires");
					Date date;
					// Never keeps expireTime at 0. EndOf parses the expireTime parameter as
					// month-day-year and converts it with getFileTimeFromSystemTimeEndOf.
					Long expireTime = new Long(0);
					try {
						if (accountExpires.equalsIgnoreCase("EndOf")) {
							String s = request
									.getParameter("expireTime");
							DateFormat dateFormat = new SimpleDateFormat(
									"MM-dd-yyyy");
							date = dateFormat.parse(s);

							expireTime = DateTimeUtil
									.getFileTimeFromSystemTimeEndOf(date
											.getTime());
						}
						p.put("ATTRIB_VALUE", expireTime);
						setAttributeList.add(p);
					} catch (NumberFormatException | ParseException ex) {
						ex.printStackTrace();
						message
								.append(rb
										.getString("admp.user_mgmt.native.warning.setting_attributes")
										+ " accountExpires : " + rb
										.getString("admp.admin.gen_settgs.person.statmsg.invalid_date_time_format"));
					} catch (Exception e) {
						e.printStackTrace();
						message
								.append(rb
										.getString("admp.user_mgmt.native.warning.setting_attributes")
										+ " accountExpires : " + e.getMessage());
					}

				} else {
					message
							.append(MessageFormat
									.format(
											rb
													.getString("admp.admin.tp_integ.createsingleuser.statmsg.follng_attributes_not_authorized"),
											new Object[] { "accountExpires" }));
				}
			}

			// With nothing queued, the object is reported as failed using errorMsgKey and no
			// directory call is made.
			if ((modifyAttributeList.size() == 0)
					&& (setAttributeList.size() == 0)) {
				singleResultJsonFormat.put("status", "0");
				singleResultJsonFormat.put(
						"statusMessage",
						rb
								.getString(this.errorMsgKey));
			} else {
				try {
					// Both lists go to the directory in one modifyUser call. Any exception marks
					// the object failed with unableMsgKey plus the error text, and the audit below
					// still runs.
					ADHandlerForMgmt.modifyUser(this.domainName, loginId, sid,
							dn, userPrincipalName, setAttributeList,
							modifyAttributeList, winNTProviderList,
							getAttributeList(), null);
	                                                    
					singleResultJsonFormat.put("status", "1");

	                // The account-expires action id is added for every successful change, whether
	                // or not accountExpires was set.
	                actionIdlist.add(DelegationUtil.ACCOUNT_EXPIRES_USER_ACTION_ID.toString());
					if (disableUserTask) {

						message.append(rb
								.getString("admp.mgmt.common.statmsg.successfully_disabled"));

					} else {
						message.append(rb
								.getString("admp.mgmt.common.statmsg.successfully_enabled"));

					}
					// Only successful objects enter auditObjectIdList, which is what gates the
					// triggers in commitMobileRequest.
					auditObjectIdList.add(object_id);
					singleResultJsonFormat.put("statusMessage", message);
	                // For users being disabled, the disable-policy tasks run after the change and
	                // their message is appended. A password they put into audit_info is passed
	                // back as restPwdValue for commitMobileRequest to move into the notification
	                // data.
	                if (disableUserTask && isUserObject()) {                    
						disablePolicyMsg = DeleteUtil.executeDisablePolicyTasks(this.domainName, loginId, guid, dn, sid, result, rb, policyStatusMap, object_id,
								audit_info);
	                   singleResultJsonFormat.put("statusMessage", message + disablePolicyMsg);
	                    if (audit_info.get("password") != null) {
	                     singleResultJsonFormat.put("restPwdValue" , audit_info.get("password"));
	                    }
	                    
	                }

				} catch (LocalizedException le) {
					singleResultJsonFormat.put("status", "0");
					singleResultJsonFormat.put("statusMessage", rb
							.getString(this.unableMsgKey) + le.getMessage(rb));
				
				} catch (Exception e) {
					singleResultJsonFormat.put("status", "0");
					singleResultJsonFormat.put("statusMessage", rb
							.getString(this.unableMsgKey)
							+ e.getMessage());
				}
			}

			// Runs only when disable-policy tasks reported statuses; it works on the same
			// modifyAttributeList that the audit calls below receive.
			if (policyStatusMap.size() > 0) {
				CommonUtil.getAttributeModified(policyStatusMap,
						modifyAttributeList,rb);
			}
			// The first entry of modifyAttributeList is relabelled with the readable status. This
			// happens after modifyUser, so it changes only what the audit records, not what was
			// written to the directory.
			if (!accountStatus.equals("")) {
				Properties p2 = (Properties) modifyAttributeList.get(0);
				p2.put("ATTRIB_LDAP_NAME", "UserAccountStatus");

				p2.put("ATTRIB_VALUE", accountStatus);
			}
			// Computer and user changes go to different audit calls, each using the name the
			// object was audited under.
			if(isComputerObject()) {
				TechAuditAPI.getInstance().auditComputerModification(loginId, rb.getString(this.successMsgKey),
								userPrincipalName, domainName, setAttributeList, modifyAttributeList, new ArrayList(),
								singleResultJsonFormat.get("statusMessage").toString(), (Long) audit_info.get("object_id"), auditDataObj, rb);
			} else {
				TechAuditAPI.getInstance().auditUserModification(loginId, rb.getString(this.successMsgKey),
								sAMAccountName, domainName, setAttributeList, modifyAttributeList,
								new ArrayList(), singleResultJsonFormat.get("statusMessage").toString() + disablePolicyMsg,
								(Long) audit_info.get("object_id"), auditDataObj, rb);
			}

			// The final status message becomes the audit object's error_msg, and the audit data
			// object is then stored in one update.
			audit_info.put("error_msg", singleResultJsonFormat.get("statusMessage").toString());
			HDTAuditUtil.fillAuditObjectStatus(audit_info, auditDataObj, rb);
			CommonUtil.getPersistence(new boolean[0]).update(auditDataObj);

			// The report's action name selects the scope text for the auth-token audit; any other
			// action name leaves actionPerformed null.
			DataObject reportObj = CategoryHandler
					.getReportDetails(this.reportId);
			Long reportActId = (Long) reportObj
					.getFirstRow("ADSMReports").get(
							"ACTION_ID");
			String actionPerformed = null;
			String actionName = (String) HDTAuditUtil.getActionDetails(
					reportActId)

			.get("ACTION_NAME");
			if (actionName
					.equals("admp.deleg.hdt_deleg.cre_role.action_name.enable_disable_computer")) {
				actionPerformed = rb
						.getString("admp.auth_token.text.scope_modify_computer");
			} else if (actionName
					.equals("admp.deleg.hdt_deleg.cre_role.action_name.account_attrib")) {
				actionPerformed = rb
						.getString("admp.auth_token.text.scope_modify_user");
			}

			AuthTokenUtil.fillAuthtokenAuditDetails(this.authToken, actionPerformed,
					moduleUsed, singleResultJsonFormat.get("statusMessage").toString(),
					request.getRemoteHost(), this.domainName);

			// Counters are raised only for a successful change under an API-restricted id. User or
			// mobile requests count under the user feature, and non-mobile computer requests under
			// the computer feature.
			if (isAPIRestrictedByLicense(apiId)
					&& (singleResultJsonFormat.get("status") == "1")
					&& (isUserObject() || isMobileRequest)) {

				APIRequestsCountHandler.getInstance().updateCount(apiId, 1);
				ModuleFeatureCountsHandler.getInstance().updateFeatureCount("admp.mgmt.user_mgmt.mgmtname.enable_disable_user_api", METrackerConstantsUtil.OBJECTS_COUNT, 1l, loginId, false, false);
			} else if (isAPIRestrictedByLicense(apiId)
					&& (singleResultJsonFormat.get("status") == "1")
					&& isComputerObject() && !isMobileRequest) {

				APIRequestsCountHandler.getInstance().updateCount(apiId, 1);
				ModuleFeatureCountsHandler.getInstance().updateFeatureCount("admp.mgmt.comp_mgmt.mgmtname.enable_disable_computer_api", METrackerConstantsUtil.OBJECTS_COUNT, 1l, loginId, false, false);
			}

		} catch (Exception e) {
			// Any other failure is printed, and the result is returned as built so far, possibly
			// without a status.
			e.printStackTrace();
		}
		logger.log(Level.INFO,
				"Finished executing enableDisable in MEnableDisableCommitListener: singleResultJsonFormat "
						+ singleResultJsonFormat);
		return singleResultJsonFormat;

	}

	/**
	 * Fills outputFormat with one access-denied result (status "0") per input entry. Each result
	 * copies whichever of sAMAccountName, userPrincipalName, distinguishedName and objectGUID the
	 * entry has, and no directory change or audit is made.
	 */
	@Override
	public void fillResultFormat() {

		JSONObject singleResultJsonFormat = new JSONObject();
		try {

			int size = inputFormat.length();

			for (int i = 0; i < size; i++) {

				JSONObject jsonObj = inputFormat.getJSONObject(i);

				// A fresh object per entry, since each one is stored in outputFormat as it is.
				singleResultJsonFormat = new JSONObject();

				if (jsonObj.has("sAMAccountName")) {
					singleResultJsonFormat.put("sAMAccountName", jsonObj
							.getString("sAMAccountName"));

				}
				if (jsonObj.has("userPrincipalName")) {
					singleResultJsonFormat.put("userPrincipalName", jsonObj
							.getString("userPrincipalName"));
				}

				if (jsonObj.has("distinguishedName")) {
					singleResultJsonFormat.put("distinguishedName", jsonObj
							.getString("distinguishedName"));
				}

				if (jsonObj.has("objectGUID")) {
					singleResultJsonFormat.put("objectGUID", jsonObj
							.getString("objectGUID"));

				}

				singleResultJsonFormat.put("status", "0");
				singleResultJsonFormat.put("statusMessage", rb
						.getString("admp.mgmt.common.statmsg.access_denied"));
				outputFormat.put(singleResultJsonFormat);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

}
