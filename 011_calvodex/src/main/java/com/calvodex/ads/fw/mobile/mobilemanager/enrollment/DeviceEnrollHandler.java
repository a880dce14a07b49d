/*
 * Sends device-enrollment invitation mails, talks to an external MDM server through CreatorV2API
 * forms, and reads or updates the ADSMPMProperties row. The mail paths share one shape: read mail
 * settings from MailHandler, build the enrollment URL with getUrl, format a resource-bundle
 * template once with placeholder literals and then once per user, and deliver each message through
 * safeSendMail, which picks recipients and writes an audit entry. sendMailToUsers and
 * sendMailToUsersExternal wrap the per-user senders and turn their USER_MAIL_STATUS and
 * SUCCESS_COUNT into an eSTATUS or sSTATUS result, after recording each user's outcome through
 * DeviceHandler. The external calls each add a record to a form, then read the matching report row
 * by its returned ID and parse its MPMServerResponse string. The static auditInterface is created
 * on first use in safeSendMail and shared by every later call.
 */
package com.calvodex.ads.fw.mobile.mobilemanager.enrollment;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.CreatorV2API;
import com.calvodex.ads.fw.common.audit.CommonAuditInterface;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.mobile.mobilemanager.mdm.DeviceHandler;
import com.calvodex.ads.fw.mobile.mobilemanager.profile.ios.IOSProfileConfigHandler;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.FeatureUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceEnrollHandler {

	/**
	 * Shared class logger; failures in most methods are logged here and turned into a null, false
	 * or error-keyed result instead of being thrown.
	 */
	static private Logger out = Logger.getLogger(DeviceEnrollHandler.class.getName());
	/**
	 * Created lazily by the first safeSendMail call and reused afterwards; every audit write in
	 * this class goes through it.
	 */
	private static CommonAuditInterface auditInterface = null;

	public static String getSecMail(String samAccountName,String domainName) {
		String allSecMails=null;
		try{
			Criteria crit = new Criteria(Column.getColumn("AaaLogin", "NAME"), samAccountName, QueryConstants.EQUAL);
			crit=crit.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL));
			DataObject dObj=CommonUtil.getPersistence().get(new ArrayList(Arrays.asList("AaaLogin", "ADMPUsersPersonal")), crit);
			if(!dObj.isEmpty()) {
				Iterator iter=dObj.getRows("ADMPUsersPersonal");
				while (iter.hasNext()) {
					Row row = (Row) iter.next();			
					allSecMails = (String) row.get("EMAIL_ADDRESSES");
					if(allSecMails.charAt(allSecMails.length()-1)==','){
						allSecMails= allSecMails.substring(0, allSecMails.length()-1);
					}
				}
			}
		} catch(Exception e){
			out.log(Level.INFO, "Exception occured at getSecMail "+e.getMessage()); 
		}
		return allSecMails;
	}
	
	/**
	 * Same as the full overload with an empty params object, so FEATURE_NAME in each mail is
	 * empty.
	 */
	public static JSONObject sendMailWithOTP(String[] guids, String domainName, String mdmServerResStr, JSONObject guidUserKeyMappingObj, ADSResourceBundle rb) { 
		return sendMailWithOTP(guids, domainName, mdmServerResStr, guidUserKeyMappingObj, new JSONObject(), rb);
	}
	
	/**
	 * Mails each selected user their enrollment OTP for the external MDM server. mdmServerResStr
	 * must be a JSON string whose status is SUCCESS and whose MPM_USER_LIST is keyed by user key;
	 * guidUserKeyMappingObj maps each user's GUID to that key. Returns null when no sender address
	 * is configured, an empty object when the status is not SUCCESS or anything throws, and
	 * otherwise USER_MAIL_STATUS plus SUCCESS_COUNT.
	 */
	public static JSONObject sendMailWithOTP(String[] guids, String domainName, String mdmServerResStr, JSONObject guidUserKeyMappingObj,JSONObject params,ADSResourceBundle rb) { 

		boolean isSuccess = false;
		JSONObject sendMailResponse = new JSONObject();
		
		try {
			JSONArray jArr = new JSONArray();
			JSONObject mdmUserReg = new JSONObject(mdmServerResStr);
			String status = (String)mdmUserReg.optString("status");
			if(status != null && status.equalsIgnoreCase("SUCCESS")) {
				String fromMailId = null;
				String mdmServerUrl = null;
				
				JSONObject mailSettings=MailHandler.getMailSettings();
				fromMailId=mailSettings.optString("FROM_MAIL_ID");
				boolean enableHtmlFormat=mailSettings.optBoolean("ENABLE_HTML_FORMAT");
				if(fromMailId==null || fromMailId.length()==0){
					// This early return gives null rather than an empty object, so callers must
					// handle both shapes.
					return null;
				}
				
				mdmServerUrl = getUrl(0);
				String subject = rb.getString("ads.configuration.mdm.deviceenrollment.subject.val");
				String content = rb.getString("ads.configuration.mdm.deviceenrollment.content.val.external_mdm");;
				if(enableHtmlFormat){
					content=rb.getString("ads.configuration.mdm.deviceenrollment.content.val_html.external_mdm");
				}
				// Re-formatting with the literal placeholders "{0}".."{4}" turns MessageFormat
				// escapes in the bundle text (doubled quotes, quoted braces) into their final
				// form, while leaving the five placeholders for the per-user format below.
				// Arguments are user name, OTP, duration, then the server URL twice. Quotes are
				// doubled again below so the per-user format keeps them.
				content = MessageFormat.format(content, "{0}", "{1}", "{2}", "{3}", "{4}");
				// Without re-doubling, any apostrophe left in the template would be read as a
				// quote by the per-user MessageFormat call and swallow the text after it.
				content = content.replace("'", "''");
				
				// Holds the per-user OTP and expiry data returned by the server, reached through
				// the GUID to user-key map below.
				JSONObject mpmUserList = (JSONObject) mdmUserReg.get("MPM_USER_LIST");
				int successCount = 0;
				// User rows (USER_NAME, OBJECT_GUID, E_MAIL) are fetched again here from the
				// GUIDs; each must have a user key in the mapping and an entry in MPM_USER_LIST,
				// or the lookups throw and the whole batch ends in the catch.
				JSONArray userDetails = DeviceHandler.getUserDetails(guids,domainName);

				for (int i = 0; i < userDetails.length() ; i++) {
					JSONObject usrObj = userDetails.getJSONObject(i);
					String guid = (String)usrObj.get("OBJECT_GUID");
					String currentUserKey = (String)guidUserKeyMappingObj.get(guid);
					JSONObject currentUserProp = (JSONObject) mpmUserList.get(currentUserKey);
					String userName = (String)usrObj.get("USER_NAME");
					String otp = (String)currentUserProp.get("MPM_USER_OTP");
					// EXPIRY_TIME is taken as seconds and turned into whole minutes; it must
					// arrive as an Integer or the cast fails.
					Integer expiryTime = (Integer)currentUserProp.get("EXPIRY_TIME")/(60);
					// Above 60 minutes the value is shown as whole hours by integer division: 7200
					// seconds gives 120 minutes and "2 hours", 5400 gives 90 and "1 hours", while
					// exactly 3600 gives "60 minutes".
					String otpDuration = expiryTime > 60 ? String.valueOf(expiryTime/60)+" hours" : String.valueOf(expiryTime)+" minutes";
					// The server URL fills both {3} and {4}, matching the argument order set up in
					// the first formatting pass.
					String userContent = MessageFormat.format(content, userName, otp, otpDuration, mdmServerUrl, mdmServerUrl);
					JSONObject mailProps = new JSONObject();
					mailProps.put("TO_ADDRESSES", usrObj.get("E_MAIL"));
					mailProps.put("SUBJECT", subject);
					mailProps.put("MESSAGE", userContent);
					mailProps.put("FROM_MAIL_ID", fromMailId);
					mailProps.put("DOMAIN_NAME", domainName);
					mailProps.put("FEATURE_NAME",params.optString("FEATURE_NAME"));
					mailProps.put("NAME", userName);//No I18N
					mailProps.put("OBJECT_GUID", guid);//No I18N
					mailProps.put("NOTIFICATION_TYPE", "MAIL");//No I18N

					// Each user is mailed independently; a failure only marks that user, and the
					// loop goes on with the next one.
					JSONObject mailStatus = safeSendMail(mailProps,rb);
					isSuccess = (boolean)mailStatus.get("status");
					if(isSuccess){
						successCount = successCount + 1;
						// A bundle key, not display text, is stored as the status; the failure
						// branch stores the raw error from safeSendMail instead.
						usrObj.put("STATUS_MESSAGE", "ads.configuration.mdm.users.notified");
						jArr.put(usrObj);
					}
					else{
						usrObj.put("STATUS_MESSAGE", (String)mailStatus.get("error"));
						jArr.put(usrObj);
					}
				}
				sendMailResponse.put("USER_MAIL_STATUS", jArr);
				sendMailResponse.put("SUCCESS_COUNT", successCount);
				return sendMailResponse;
			}
		} catch (Exception e) {
			out.log(Level.WARNING, e.getMessage());
		}
		return sendMailResponse;
	}

	/**
	 * Same as the full overload with an empty params object.
	 */
	public static JSONObject sendMailToUsersExternal(String[] guids,String domainName, JSONObject mpmUserList,ADSResourceBundle rb) { 
		return sendMailToUsersExternal(guids, domainName, mpmUserList, new JSONObject(), rb);
	}
	
	/**
	 * Registers the selected users with the external MDM server and then mails each an OTP. Steps
	 * run in this order: check mail settings, add an MPM_USER_REG record carrying the organization
	 * token and user keys, read back its report row, and pass its MPMServerResponse to
	 * sendMailWithOTP. Whatever the outcome, DeviceHandler.addExternalNotifiedUsers is called to
	 * record per-user status, and the returned object carries either eSTATUS or sSTATUS.
	 */
	public static JSONObject sendMailToUsersExternal(String[] guids, String domainName, JSONObject mpmUserList,JSONObject params,ADSResourceBundle rb)
	{ 
		JSONObject status = new JSONObject();
		// Stays true on every path that does not set its own message (a non-200 reply, a code
		// other than 3000, or an exception), so the finally block records a generic send failure
		// for all users.
		boolean showDefaultError = true;
		JSONArray usrArr = null;
		String mpmServerResStr = null;
		try {
			JSONObject mailSettings=MailHandler.getMailSettings();
			usrArr = DeviceHandler.getUserDetails(guids,domainName);
			// Maps each user's GUID to the user key the server uses; it is passed along to every
			// notification-record call.
			JSONObject guidUserKeyMappingObj = (JSONObject) mpmUserList.get("GUID_USERKEY_MAP"); 

			// The not-configured key is stored as each user's status before returning;
			// showDefaultError is still true here.
			if(mailSettings == null || mailSettings.length()==0){
				DeviceHandler.addExternalNotifiedUsers(usrArr, null,domainName, guids, guidUserKeyMappingObj, "ads.configuration.mdm.pushmanager_settings.notification_status.mail_settings.not_configured");
				status.put("eSTATUS","ads.configuration.server_settings.mail_settings.send_fail");
				return status;
			}
			String fromMailId= mailSettings.optString("FROM_MAIL_ID");

			if(fromMailId == null || (fromMailId.equals("")) ){
				DeviceHandler.addExternalNotifiedUsers(usrArr, mpmServerResStr,domainName, guids, guidUserKeyMappingObj, "ads.configuration.mdm.pushmanager_settings.notification_status.incorrect_from_id");
				showDefaultError = false;
				status.put("eSTATUS","ads.configuration.server_settings.mail_settings.send_fail");
				return status;
			}

			CreatorV2API creatorV2API = new CreatorV2API("MPM_USER_REG");
			JSONObject mpmUserkeyList = new JSONObject();
			// Only the MDM_USER_LIST part is sent, serialized into the UserKeys string parameter.
			mpmUserkeyList.put("MDM_USER_LIST", mpmUserList.get("MDM_USER_LIST"));
			JSONObject parameters = new JSONObject();
			parameters.put("OrganizationToken", IOSProfileConfigHandler.getOrganizationToken());//No I18N
			parameters.put("UserKeys", mpmUserkeyList.toString());//No I18N
			JSONObject response = creatorV2API.addRecord("ADSMPMUserReg", parameters);//No I18N
			int responseCode = response.getInt("RESPONSE_CODE");//No I18N
			if(responseCode == 200){
				String responseStr = (String)response.get("RESPONSE_STR");
				JSONObject creatorResponse = new JSONObject(responseStr);
				String respCode=creatorResponse.optString("code",null);//No I18N
				// Only the code 3000 is treated as a created record; its data.ID is then used to
				// fetch the server's reply from the report.
				if(respCode !=null && respCode.equals("3000")){
					Long recordId = new Long((String)(creatorResponse.getJSONObject("data").get("ID")));//No I18N
					response = creatorV2API.viewRecords("ADSMPMUserReg_Report", "ID="+recordId);//No I18N
					responseCode = response.getInt("RESPONSE_CODE");//No I18N
					if(responseCode == 200){
						responseStr = (String)response.get("RESPONSE_STR");
						creatorResponse = new JSONObject(responseStr);
						// The first record of the report's data array holds the server reply as a
						// JSON string, or null if absent.
						mpmServerResStr = creatorResponse.getJSONArray("data").getJSONObject(0).optString("MPMServerResponse",null);//No I18N
						// params is forwarded so FEATURE_NAME reaches each mail and its audit
						// entry.
						JSONObject mailResponse = sendMailWithOTP(guids, domainName, mpmServerResStr, guidUserKeyMappingObj, params, rb);
						if(mailResponse.has("error")){
							DeviceHandler.addExternalNotifiedUsers(usrArr, mpmServerResStr, domainName, guids, guidUserKeyMappingObj,(String)mailResponse.get("error"));
							showDefaultError = false;
							status.put("eSTATUS",rb.getString("ads.configuration.server_settings.mail_settings.send_fail"));
						}
						else{
							JSONArray jArr = (JSONArray)mailResponse.get("USER_MAIL_STATUS");
							// A missing count is treated as zero, which gives the warning message
							// instead of the success text.
							int successCount = mailResponse.has("SUCCESS_COUNT")? (int)mailResponse.get("SUCCESS_COUNT") : 0;
							if(successCount==0){
								DeviceHandler.addExternalNotifiedUsers(jArr, mpmServerResStr, domainName, guids, guidUserKeyMappingObj);
								showDefaultError = false;
								status.put("eSTATUS", rb.getString("ads.configuration.mdm.deviceenrollment.warning.mail_sent"));
							}
							else{
								DeviceHandler.addExternalNotifiedUsers(jArr, mpmServerResStr, domainName, guids, guidUserKeyMappingObj);
								showDefaultError = false;
								String txt = rb.getString("ads.configuration.mdm.deviceenrollment.mail_sent");
								// The bundle text carries a %num% marker; with 3 users mailed it
								// is replaced by "3".
								status.put("sSTATUS", txt.replace("%num%", String.valueOf(successCount)));
							}
						}
					} else{
						out.log(Level.WARNING,"Status code from an HTTP response message is not 200:HTTP_OK");
					}
				} else{
					out.log(Level.WARNING,"Creator form Response Code - "+respCode);
				}
			} else{
				out.log(Level.WARNING,"Status code from an HTTP response message is not 200:HTTP_OK");
			}
		} catch (Exception e) {
			out.log(Level.WARNING, e.getMessage());
		} finally {
			if(showDefaultError){
				try {
					// The map is read again because the earlier local is out of scope in finally;
					// if this or the record call throws, the failure is only logged and no eSTATUS
					// is set.
					JSONObject guidUserKeyMappingObj = (JSONObject) mpmUserList.get("GUID_USERKEY_MAP");
					DeviceHandler.addExternalNotifiedUsers(usrArr, mpmServerResStr, domainName, guids, guidUserKeyMappingObj,"ads.configuration.server_settings.mail_settings.send_fail");
					// Unlike the other branches, this text comes from the default I18N bundle
					// rather than the rb passed in.
					status.put("eSTATUS", I18N.getInstance().getBundle().getString("ads.configuration.server_settings.mail_settings.send_fail"));
				} catch (Exception e) {
					out.log(Level.INFO, "Exception occured at sendMailToUsersExternal : "+e.getMessage()); 
				} 
			}
		}
		return status;
	}

	/**
	 * Mails the configured admin address that the APNS certificate has expired. Returns false
	 * without sending when mail settings, the sender or the admin address are missing, and
	 * otherwise the status reported by safeSendMail.
	 */
	public static boolean sendApnsCertExpiredMail(ADSResourceBundle rb)
	{ 
		boolean isSuccess = false;
		try {
			String fromMailId = null;
			String adminMailId = null;
			JSONObject mailSettings=MailHandler.getMailSettings();
			
			if(mailSettings==null || mailSettings.length()==0){	
				return isSuccess;
			}
			
			fromMailId=mailSettings.optString("FROM_MAIL_ID", null);
			adminMailId=mailSettings.optString("ADMIN_MAIL_ID", null);
			boolean enableHtmlFormat=mailSettings.optBoolean("ENABLE_HTML_FORMAT");
			
			if(fromMailId==null || fromMailId.length()==0 || adminMailId==null || adminMailId.length()==0){	
				return isSuccess;
			}

			String subject = rb.getString("ads.configuration.mdm.schedulers.apns_expiry_mail.subject");
			String message = rb.getString("ads.configuration.mdm.schedulers.apns_expiry_mail.content");
			if(enableHtmlFormat){
				message = rb.getString("ads.configuration.mdm.schedulers.apns_expiry_mail.content_html");
			}

			JSONObject mailProps = new JSONObject();
			mailProps.put("TO_ADDRESSES", adminMailId);
			mailProps.put("SUBJECT", subject);
			mailProps.put("MESSAGE", message);
			mailProps.put("FROM_MAIL_ID", fromMailId);

			JSONObject mailStatus = safeSendMail(mailProps,rb);
			isSuccess = (boolean)mailStatus.get("status");
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return isSuccess;
	}

	/**
	 * Sends a user token and OTP to the external MDM server through the MPM_USER_AUTH form and
	 * returns its parsed reply. The reply is read from the report row matching the new record's
	 * ID. On any non-200 reply, non-3000 code or exception, the result instead carries an error
	 * key set to the unexpected-error bundle key.
	 */
	public static JSONObject getExternalMDMProfile(String mdmUserToken, String otp) {
		JSONObject status = new JSONObject();
		boolean showDefaultError = true;
		try {

			JSONObject creatorParams = new JSONObject();
			creatorParams.put("OrganizationToken", IOSProfileConfigHandler.getOrganizationToken());//No I18N
			creatorParams.put("UserToken", mdmUserToken);//No I18N
			creatorParams.put("VerificationCode", otp);//No I18N
			CreatorV2API creatorV2API = new CreatorV2API("MPM_USER_AUTH");
			JSONObject response = creatorV2API.addRecord("ADSMPMUserAuth", creatorParams);//No I18N
			int responseCode = response.getInt("RESPONSE_CODE");//No I18N
			if(responseCode == 200){
				String responseStr = (String)response.get("RESPONSE_STR");
				JSONObject creatorResponse=new JSONObject(responseStr);
				String respCode=creatorResponse.optString("code",null);//No I18N
				if(respCode !=null && respCode.equals("3000")){
					Long recordId = new Long((String)(creatorResponse.getJSONObject("data").get("ID")));//No I18N
					response = creatorV2API.viewRecords("ADSMPMUserAuth_Report", "ID="+recordId);//No I18N
					responseCode = response.getInt("RESPONSE_CODE");//No I18N
					if(responseCode == 200){
						responseStr = (String)response.get("RESPONSE_STR");
						creatorResponse = new JSONObject(responseStr);
						String mpmServerResStr = creatorResponse.getJSONArray("data").getJSONObject(0).optString("MPMServerResponse",null);//No I18N
						// The server reply replaces the whole result object, so on success only
						// the server's own keys are returned.
						status = new JSONObject(mpmServerResStr);
						showDefaultError = false;
					} else{
						out.log(Level.WARNING,"Status code from an HTTP response message is not 200:HTTP_OK");
					}
				} else{
					out.log(Level.WARNING,"Creator form Response Code from Creator - "+respCode);
				}
			} else{
				out.log(Level.WARNING,"Status code from an HTTP response message is not 200:HTTP_OK");
			}
		} catch (Exception e) {
			// Forces the generic error even if the failure happened after the flag was cleared,
			// for example while building the reply object.
			showDefaultError = true;
			out.log(Level.WARNING, e.getMessage());
		} finally {
			if(showDefaultError){
				try {
					status.put("error","ads.configuration.mdm.pushmanager_settings.unexpected.error");
				} catch (Exception e) {
					out.log(Level.INFO, " Exception occured at getExternalMDMProfile : "+e.getMessage());
				}
			}
		}
		return status;
	}

	/**
	 * Asks the external MDM server for the enrollment status of one installation and reports
	 * whether the device now counts as enrolled. Returns false for a null id, on any non-200 reply
	 * or non-3000 code, or when anything throws.
	 */
	public static boolean isEnrolledExternalMDM(String installationId) {
		boolean isEnrolled = false;
		try {
			if(installationId==null){
				return isEnrolled;
			}
			JSONObject creatorParams = new JSONObject();
			creatorParams.put("StatusType", "EnrollmentStatus");//No I18N
			creatorParams.put("OrganizationToken", IOSProfileConfigHandler.getOrganizationToken());//No I18N
			creatorParams.put("UserToken", installationId);//No I18N
			CreatorV2API creatorV2API = new CreatorV2API("MPM_DEVICE_STATUS_CHECK");
			JSONObject response = creatorV2API.addRecord("ADSMPMStatusCheck", creatorParams);//No I18N
			int responseCode = response.getInt("RESPONSE_CODE");//No I18N
			if(responseCode == 200){
				String responseStr = (String)response.get("RESPONSE_STR");
				JSONObject creatorResponse=new JSONObject(responseStr);
				String respCode=creatorResponse.optString("code",null);//No I18N
				if(respCode !=null && respCode.equals("3000")){
					Long recordId = new Long((String)(creatorResponse.getJSONObject("data").get("ID")));//No I18N
					response = creatorV2API.viewRecords("ADSMPMStatusCheck_Report", "ID="+recordId);//No I18N
					responseCode = response.getInt("RESPONSE_CODE");//No I18N
					if(responseCode == 200){
						responseStr = (String)response.get("RESPONSE_STR");
						creatorResponse = new JSONObject(responseStr);
						String mpmServerResStr = creatorResponse.getJSONArray("data").getJSONObject(0).optString("MPMServerResponse",null);//No I18N
						JSONObject mpmServerResponse = new JSONObject(mpmServerResStr);
						// The server reply goes to handleStatusResponse first; isEnrolledDevice is
						// consulted only after that step.
						DeviceHandler.handleStatusResponse(mpmServerResponse);
						if(DeviceHandler.isEnrolledDevice(installationId)){
							isEnrolled = true;
						}
					} else{
						out.log(Level.WARNING,"Status code from an HTTP response message is not 200:HTTP_OK");
					}
				} else{
					out.log(Level.WARNING,"Creator form Response Code from Creator - "+respCode);
				}
			} else{
				out.log(Level.WARNING,"Status code from an HTTP response message is not 200:HTTP_OK");
			}
		} catch (Exception e) {
			out.log(Level.WARNING, e.getMessage());
		} 
		return isEnrolled;
	}

	/**
	 * Same as the full overload with an empty params object.
	 */
	public static JSONObject sendMailToUsers(String[] guids,String domainName,ADSResourceBundle rb){
		return sendMailToUsers(guids, domainName, new JSONObject(), rb);
	}
	
	/**
	 * Mails enrollment links to the selected users through sendMailUsers and records each user's
	 * result with DeviceHandler.addNotifiedUsers. A settings-level error marks every user with
	 * that error key; otherwise eSTATUS is returned when no mail went out and sSTATUS with the
	 * count when at least one did. Any exception becomes the generic send-fail eSTATUS, or null if
	 * even that cannot be built.
	 */
	public static JSONObject sendMailToUsers(String[] guids,String domainName,JSONObject params,ADSResourceBundle rb){
		JSONObject sendMailResponse = null;
		try {
			JSONArray usrArr=DeviceHandler.getUserDetails(guids,domainName);
			sendMailResponse = sendMailUsers(usrArr,domainName,params,rb);
			if(sendMailResponse.has("error")){
				DeviceHandler.addNotifiedUsers(usrArr,domainName,guids,(String)sendMailResponse.get("error"));
				return new JSONObject().put("eSTATUS", rb.getString("ads.configuration.server_settings.mail_settings.send_fail"));
			}
			else{
				JSONArray jArr = (JSONArray)sendMailResponse.get("USER_MAIL_STATUS");
				int successCount = sendMailResponse.has("SUCCESS_COUNT")? (int)sendMailResponse.get("SUCCESS_COUNT") : 0;
				if(successCount==0){
					DeviceHandler.addNotifiedUsers(jArr,domainName,guids);
					return new JSONObject().put("eSTATUS", rb.getString("ads.configuration.mdm.deviceenrollment.warning.mail_sent"));
				}
				else{
					DeviceHandler.addNotifiedUsers(jArr,domainName,guids);
					String txt = rb.getString("ads.configuration.mdm.deviceenrollment.mail_sent");
					return new JSONObject().put("sSTATUS", txt.replace("%num%", String.valueOf(successCount)));
				}
			}
		} catch (Exception e) {
			out.log(Level.INFO, "Exception occured at sendMailToUsers");
			e.printStackTrace();
			try {
				return new JSONObject().put("eSTATUS", rb.getString("ads.configuration.server_settings.mail_settings.send_fail"));
			} catch (Exception e1) {
				out.log(Level.INFO, "Exception occured at sendMailToUsers "+e1.getMessage());
				return null;
			}
		}
	}

	public static String getUrl(int currentPort){
		try{
			String port=null,serverName=null,protocol=null;
			String contextPath = "";
			String[] mdmCols={"PORT","DNS_NAME","PROTOCOL"};
			DataObject dObj = CommonUtil.getPersistence().get("ADSMPMProperties", (Criteria)null);
			Iterator<?> it=dObj.getRows("ADSMPMProperties", (Criteria)null);
			if(it.hasNext()){
				Row r = (Row)it.next();
				port=Objects.toString(r.get(mdmCols[0]), null);
				serverName=Objects.toString(r.get(mdmCols[1]), null);
				protocol=(String)r.get(mdmCols[2]);
			}
			boolean isExternalMDM = IOSProfileConfigHandler.isExternalMDMServerConfigured();
			// An external MDM server name may carry its own context path after the host
			if(isExternalMDM && serverName.indexOf("/")!=-1){
				contextPath = serverName.substring(serverName.indexOf("/"));
				serverName = serverName.split("/")[0];
			}
			else{
				contextPath = IOSProfileConfigHandler.getContextPath();
			}
			String appCatalog_URL=protocol+"://"+( (serverName==null)? IOSProfileConfigHandler.getServerName():serverName)+":"+((port==null)? currentPort : port)+contextPath;
			// With the failover feature configured, and only for the local server, the product
			// access URL replaces the host-and-port form while keeping the context path.
			if(!isExternalMDM && FeatureUtil.isFeatureConfigured("FAILOVER_LB_RP")){
				appCatalog_URL=CommonUtil.getProductAccessUrl() + contextPath;
			}
			return appCatalog_URL;
		}
		catch(Exception e){
			out.log(Level.INFO, "Exception occured at getURL "+e.getMessage()); 
			return null;
		}
	}

	/**
	 * Same as the full overload with an empty params object, so FEATURE_NAME and SCHEDULE_NAME are
	 * empty.
	 */
	public static JSONObject sendMailUsers(JSONArray usrArr,String domainName,ADSResourceBundle rb) throws Exception{
		return sendMailUsers(usrArr, domainName, new JSONObject(), rb);
	}
	
	/**
	 * Mails each user in usrArr an enrollment link to the local server and reports per-user
	 * results. Settings problems are returned as an error key without sending anything; otherwise
	 * the result holds USER_MAIL_STATUS (each user row with STATUS_MESSAGE added) and
	 * SUCCESS_COUNT. Exceptions from settings, URL or template handling propagate to the caller.
	 */
	public static JSONObject sendMailUsers(JSONArray usrArr,String domainName,JSONObject params,ADSResourceBundle rb) throws Exception
	{	
		JSONObject sendMailResponse = new JSONObject();
		JSONArray jArr = new JSONArray();
		JSONObject mailSettings=MailHandler.getMailSettings();
		if(mailSettings==null || mailSettings.length()==0){
			sendMailResponse.put("error", "ads.configuration.mdm.pushmanager_settings.notification_status.mail_settings.not_configured");
			return sendMailResponse;
		}
		String fromMailId=mailSettings.optString("FROM_MAIL_ID",null);
		if(fromMailId==null || fromMailId.length()==0){
			sendMailResponse.put("error", "ads.configuration.mdm.pushmanager_settings.notification_status.incorrect_from_id");
			return sendMailResponse;
		}
		String mdmServerUrl = getUrl(0);
		String subject = rb.getString("ads.configuration.mdm.deviceenrollment.subject.val");
		String content = rb.getString("ads.configuration.mdm.deviceenrollment.content.val");
		// getBoolean requires the key to be present, unlike the optBoolean used in the other
		// senders, and throws when it is missing.
		Boolean enableHtmlFormat = mailSettings.getBoolean("ENABLE_HTML_FORMAT");
		if(enableHtmlFormat){
			content = rb.getString("ads.configuration.mdm.deviceenrollment.content.val_html");
		}
		// Same escape-resolving pass as in sendMailWithOTP, but with three placeholders: user
		// name, then the server URL twice.
		content = MessageFormat.format(content, "{0}", "{1}", "{2}");
		content = content.replace("'", "''");
		int successCount = 0;
		for (int i = 0; i < usrArr.length(); i++) {
			JSONObject usrObj = usrArr.getJSONObject(i);
			JSONObject mailProps = new JSONObject();
			String userName = (String)usrObj.get("USER_NAME");
			String objectGUID = (String)usrObj.get("OBJECT_GUID");
			String userContent = MessageFormat.format(content, userName, mdmServerUrl, mdmServerUrl);
			mailProps.put("TO_ADDRESSES", usrObj.get("E_MAIL"));
			mailProps.put("SUBJECT", subject);
			mailProps.put("MESSAGE", userContent);
			mailProps.put("FROM_MAIL_ID", fromMailId);
			mailProps.put("DOMAIN_NAME", domainName);
			mailProps.put("FEATURE_NAME",params.optString("FEATURE_NAME"));
			mailProps.put("SCHEDULE_NAME", params.optString("SCHEDULE_NAME"));
			mailProps.put("NAME", userName);//No I18N
			mailProps.put("OBJECT_GUID", objectGUID);//No I18N
			mailProps.put("NOTIFICATION_TYPE", "MAIL");//No I18N
			JSONObject mailStatus = safeSendMail(mailProps,rb);
			boolean isSuccess = (boolean)mailStatus.get("status");
			
			if(isSuccess){
				successCount = successCount + 1;
				jArr.put(usrObj);
				// The row is added before STATUS_MESSAGE is set; since the array holds the same
				// object, the status still appears in the result.
				usrObj.put("STATUS_MESSAGE", "ads.configuration.mdm.users.notified");
			} else {
				jArr.put(usrObj);
				usrObj.put("STATUS_MESSAGE", (String)mailStatus.get("error"));
			}
		}
		sendMailResponse.put("USER_MAIL_STATUS", jArr);
		sendMailResponse.put("SUCCESS_COUNT", successCount);
		return sendMailResponse;
	}

	/**
	 * Sends one mail described by mailProps and audits it, returning status true or false plus an
	 * error message. The audit copy is taken before TO_ADDRESSES is rewritten, so audits keep the
	 * full original recipient list. TO_ADDRESSES is split on commas; how many of those addresses
	 * are mailed depends on the NOTIFY_SECONDARY product parameter.
	 */
	public static JSONObject safeSendMail(JSONObject mailProps,ADSResourceBundle rb){
		
		String toMailID=null;
		JSONObject status = new JSONObject();
		// A separate copy, so the STATUS and error keys added for auditing never reach the mail
		// properties.
		JSONObject auditProps = new JSONObject(mailProps.toString());
		
		try{
			if(auditInterface == null){
				auditInterface = ADSObjectBuilder.getInstance().getAuditImpl();
			}
			
			toMailID=(String)mailProps.get("TO_ADDRESSES");
			String[] toMailIDs=((String)mailProps.get("TO_ADDRESSES")).split(",");
			// When secondary notification is on, mail every address; otherwise only the first valid one
			Boolean notifyAll="true".equals(CommonUtil.getProductParamValue("NOTIFY_SECONDARY"));
			if(notifyAll){
				for(int i=0;i<toMailIDs.length;i++){
					String mail=toMailIDs[i];
					if(isValidMailID(mail)){
						mailProps.put("TO_ADDRESSES", mail);
						MailAction.sendMail(mailProps,rb);
						auditProps.put("STATUS", true);		
						auditInterface.updateAuditDetails(auditProps.optString("FEATURE_NAME"), null, auditProps);
					}
					else{
						status.put("error", "ads.admin.server_settings.mail_settings_excep.invalid_mail");
						status.put("status",false);
						auditProps.put("error", status);
						auditInterface.updateAuditDetails(auditProps.optString("FEATURE_NAME"), null, auditProps);
						return status;
					}
				}
			}
			else{
				// Sends to exactly one address: the first valid one, or the first entry if none
				// pass the check.
				toMailID=getFirstValidMailID(toMailIDs);
				mailProps.put("TO_ADDRESSES", toMailID);
				MailAction.sendMail(mailProps,rb);
				auditInterface.updateAuditDetails(auditProps.optString("FEATURE_NAME"), null, auditProps);
			}	
			status.put("status",true);
		} catch(Exception e){
			// The audit write sits in its own try so that a failing audit still lets the mail
			// error be logged and returned.
			try{
				status.put("error", e.getMessage());
				status.put("status",false);
				auditProps.put("error", status);
				auditInterface.updateAuditDetails(auditProps.optString("FEATURE_NAME"), null, auditProps);
			}
			catch(Exception ex){
				out.log(Level.WARNING, ex.getMessage());
			}
			out.log(Level.WARNING, e.getMessage());
		}
		return status;
	}
	
	/**
	 * Returns the first entry that passes isValidMailID, scanning in order. When none pass, or the
	 * scan throws, the first entry is returned anyway, so a non-empty array always yields an
	 * address.
	 */
	public static String getFirstValidMailID(String toAdds[]){
		try{
			for(int i=0;i<toAdds.length;i++){
				String mail=toAdds[i];
				if(isValidMailID(mail)){
					return mail;
				}
			}
		}
		catch(Exception e){
			out.log(Level.WARNING, "Exception occured at getFirstValidMailID, while getting first valid mail ID from "+toAdds);
		}
		return toAdds[0];
	}
	
	public static Boolean isValidMailID(String mail){
		if(!(mail.contains("@") && mail.contains(".") && mail.length()>mail.lastIndexOf('.')+1 && mail.lastIndexOf('.')>mail.lastIndexOf('@'))){
			return false;
		}
		else return true;
	}
	/**
	 * Returns the MANAGED_APP_CONFIG flag of the first ADSMPMProperties row, or false when the
	 * table is empty or the read throws.
	 */
	public static Boolean getManagedAppConfigStatus(){
		try {
			DataObject mpmPropDO = CommonUtil.getPersistence().get("ADSMPMProperties", (Criteria)null);
			if(!mpmPropDO.isEmpty()){
				Row mpmPropRow = mpmPropDO.getFirstRow("ADSMPMProperties");
				return (Boolean) mpmPropRow.get("MANAGED_APP_CONFIG");
			}
		}
		catch (Exception e) {
			out.log(java.util.logging.Level.WARNING, e.getMessage());
		}
		return false;
	}
	/**
	 * Writes the flag to the first ADSMPMProperties row and persists it; with no row present
	 * nothing is created or changed. Errors are only logged.
	 */
	public static void enabledManagedAppConfigStatus(boolean enableFlag){
		try {
			DataObject mpmPropDO = CommonUtil.getPersistence().get("ADSMPMProperties", (Criteria)null);
			if(!mpmPropDO.isEmpty()){ 
				Row mpmPropRow = mpmPropDO.getFirstRow("ADSMPMProperties");
				mpmPropRow.set("MANAGED_APP_CONFIG",enableFlag);
				mpmPropDO.updateRow(mpmPropRow);
				CommonUtil.getPersistence().update(mpmPropDO);
			}
			
		}
		catch (Exception e) {
			out.log(java.util.logging.Level.WARNING, e.getMessage());
		}
	}
	
	/**
	 * Copies DNS_NAME, PORT and MANAGED_APP_CONFIG from the first ADSMPMProperties row into a new
	 * object. Returns null when the table is empty or the read throws, so callers must check for
	 * null.
	 */
	public static JSONObject getMPMProperties(){
		JSONObject MPMProps = null;
		try {
			String[] columns={"DNS_NAME","PORT","MANAGED_APP_CONFIG"};
			DataObject mpmPropDO = CommonUtil.getPersistence().get("ADSMPMProperties", (Criteria)null);
			if(!mpmPropDO.isEmpty()){
				MPMProps = new JSONObject(); 
				Row mpmPropRow = mpmPropDO.getFirstRow("ADSMPMProperties");
				for(int i=0;i<columns.length;i++){
					MPMProps.put(columns[i],mpmPropRow.get(columns[i]));
				}
			}
		}
		catch (Exception e) {
			out.log(java.util.logging.Level.WARNING, e.getMessage());
		}
		return MPMProps;
	}
	/**
	 * Audits a notification failure only for two server reasons, the profile-limit and invalid-OTP
	 * keys, which are first rewritten to the max-limit and OTP-expired keys respectively. Any
	 * other reason, including a missing one, is ignored. notifRes is changed in place before being
	 * handed to DeviceHandler.
	 */
	public static void addNotificationAudit(JSONObject notifRes,String mdmUserToken) {
		try {
			String reason=notifRes.optString("reason");
			if(reason.equals("ads.installation.mdm.pushmanager_settings.profile_limit.reached")||reason.equals("ads.installation.mdm.pushmanager_settings.otp_auth.invalid")){
				if(reason.equals("ads.installation.mdm.pushmanager_settings.otp_auth.invalid")){
					notifRes.put("reason", "ads.configuration.mdm.users.otp_expired");	    	
				}
				else{
					notifRes.put("reason", "ads.configuration.mdm.users.max_limit_reached");
				}
				DeviceHandler.addNotificationAudit(notifRes, mdmUserToken);
			}
		} catch (Exception e) {
			out.log(java.util.logging.Level.WARNING, e.getMessage());
		}
	}
}
