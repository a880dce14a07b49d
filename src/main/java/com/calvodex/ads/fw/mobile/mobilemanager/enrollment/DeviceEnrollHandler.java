/*
 * Sends device-enrollment mails to directory users, and reads or updates the first row of
 * ADSMPMProperties, which holds the server's DNS name, port and managed-app-config flag. In the
 * plain path, sendMailToUsers loads user rows and sendMailUsers builds one mail per user with the
 * link from getUrl. safeSendMail delivers each mail to the first valid address, and the users it
 * reached go to DeviceHandler.addNotifiedUsers. In the external path, sendMailToUsersExternal
 * registers user keys through the Creator API, reads back the server's reply and passes it to
 * sendMailWithOTP, which mails each user a one-time code. Outcomes come back as JSON objects keyed
 * eSTATUS, wSTATUS or sSTATUS rather than as exceptions.
 */
package com.calvodex.ads.fw.mobile.mobilemanager.enrollment;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.mobile.mobilemanager.mdm.DeviceHandler;
import com.calvodex.ads.fw.mobile.mobilemanager.profile.ios.IOSProfileConfigHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import com.calvodex.ads.fw.api.CreatorAPI;
import java.net.HttpURLConnection;
import java.text.MessageFormat;

public class DeviceEnrollHandler {
	private static Logger out = Logger.getLogger(DeviceEnrollHandler.class.getName());

	/**
	 * Loads a fixed implementation class by name and creates a new instance through its
	 * no-argument constructor on every call. The three reflective failures are logged and yield
	 * null, so callers must check for null. A class that does not implement MailDataSource fails
	 * the cast with an exception this method does not catch.
	 */
	public static MailDataSource getMDSInstance() {
		Class classObj = null;
		try {
			classObj = Class.forName("com.adventnet.sym.adsm.common.server.mobile.mobilemanager.enrollment.MailDataSourceImpl");
			MailDataSource mailDataSource = (MailDataSource) classObj.newInstance();
			return mailDataSource;
		} catch (InstantiationException e) {
			out.log(Level.INFO, "Exception occured at getMDSInstance " + e.getMessage());
		} catch (IllegalAccessException e) {
			out.log(Level.INFO, "Exception occured at getMDSInstance " + e.getMessage());
		} catch (ClassNotFoundException e) {
			out.log(Level.INFO, "Exception occured at getMDSInstance " + e.getMessage());
		}
		return null;
	}

	/**
	 * Selects the domain user table's rows by OBJECT_GUID against userGuids and skips any row
	 * whose E_MAIL is null or empty. The result of sendMailUsers picks the reply key: null means
	 * no sender address and gives eSTATUS, an empty array means no mail went out and gives
	 * wSTATUS, and otherwise only the users actually mailed are recorded and counted. For example,
	 * 5 GUIDs with 3 successful mails give sSTATUS with %num% replaced by 3.
	 */
	public static JSONObject sendMailToUsers(String[] userGuids, String domainName, ADSResourceBundle rb) {
		try {
			final String domainTableName = DeviceHandler.getDomainUserTableName(domainName);
			final SelectQuery sq = new SelectQueryImpl(Table.getTable(domainTableName));
			sq.addSelectColumn(Column.getColumn(domainTableName, "*"));
			sq.setCriteria(new Criteria(Column.getColumn(domainTableName, "OBJECT_GUID"), userGuids, 8));
			DataObject usersDO = CommonUtil.getPersistence().get(sq);
			final Iterator usrIterator = usersDO.getRows(domainTableName);
			final JSONArray usrArr = new JSONArray();
			while (usrIterator.hasNext()) {
				final Row usrRow = (Row) usrIterator.next();
				if (usrRow.get("E_MAIL") != null && !usrRow.get("E_MAIL").equals("")) {
					final JSONObject usrObj = new JSONObject();
					usrObj.put("USER_NAME", (String) usrRow.get("SAM_ACCOUNT_NAME"));
					usrObj.put("OBJECT_GUID", (String) usrRow.get("OBJECT_GUID"));
					usrObj.put("DOMAIN_NAME", domainName);
					usrObj.put("E_MAIL", usrRow.get("E_MAIL").toString());
					usrArr.put(usrObj);
				}
			}
			final JSONArray jArr = sendMailUsers(usrArr, domainName);
			if (jArr == null) {
				return new JSONObject().put("eSTATUS", rb.getString("ads.configuration.server_settings.mail_settings.send_fail"));
			} else if (jArr.length() == 0) {
				return new JSONObject().put("wSTATUS", rb.getString("ads.configuration.mdm.deviceenrollment.warning.mail_sent"));
			} else {
				DeviceHandler.addNotifiedUsers(jArr, domainName, userGuids);
				final String txt = rb.getString("ads.configuration.mdm.deviceenrollment.mail_sent");
				return new JSONObject().put("sSTATUS", txt.replace("%num%", String.valueOf(jArr.length())));
			}

		} catch (Exception e) {
			// Any failure, including a missing mail setting thrown from sendMailUsers, is reported
			// as eSTATUS. null is returned only if building that reply also fails.
			out.log(Level.INFO, "Exception occured at sendMailToUsers " + e.getMessage());
			try {
				//Failure
				return new JSONObject().put("eSTATUS", rb.getString("ads.configuration.server_settings.mail_settings.send_fail"));
			}catch (Exception jsonE) {
				out.log(Level.INFO, "Exception occured at sendMailToUsers " + e.getMessage());
			}
		}
		return null;
	}

	public static String getUrl(int currentPort) {
		try {
			String port = null;
			String serverName = null;
			DataObject dObj = CommonUtil.getPersistence().get("ADSMPMProperties", (Criteria) null);
			final Iterator it = dObj.getRows("ADSMPMProperties", (Criteria)null);
			if(it.hasNext()){
				Row r = (Row) it.next();
				port = Objects.toString(r.get("PORT"), null);
				serverName = Objects.toString(r.get("DNS_NAME"), null);
			}
			final String appCatalog_URL = "https://" + ((serverName == null) ? IOSProfileConfigHandler.getServerName() : serverName) + ":" + ((port == null) ? Integer.toString(currentPort) : port) + CommonUtil.getContextPath() + "/m/mDeviceEnrollment";
			return appCatalog_URL;
		} catch (Exception e) {
			out.log(Level.INFO, "Exception occured at getURL " + e.getMessage());
		}
		return null;
	}

	
	/**
	 * Subject and body come from the current bundle with the enrollment link appended, and
	 * ENABLE_HTML_FORMAT switches to the HTML body. Both settings are read before the sender
	 * check, so a missing key makes getString or getBoolean throw to the caller. An empty
	 * FROM_MAIL_ID returns null, which the caller reads as "no sender configured".
	 */
	public static JSONArray sendMailUsers(JSONArray usrArr, String domainName) throws Exception {
		JSONArray jArr = new JSONArray();
		out.log(Level.INFO, "SendMail API was called for userList");
		final ADSResourceBundle rb = I18N.getInstance().getBundle();
		String subject = rb.getString("ads.configuration.mdm.deviceenrollment.subject.val");
		String content = rb.getString("ads.configuration.mdm.deviceenrollment.content.val")+getUrl(0);
		String fromMailId = MailHandler.getMailSettings().getString("FROM_MAIL_ID");
		Boolean enableHtmlFormat = MailHandler.getMailSettings().getBoolean("ENABLE_HTML_FORMAT");
		if(enableHtmlFormat){
			content = rb.getString("ads.configuration.mdm.deviceenrollment.content.val_html")+getUrl(0);
		}
		if(fromMailId==null || fromMailId.length()==0){
			return null;
		}
		for (int i = 0; i < usrArr.length(); i++) {
			JSONObject usrObj = usrArr.getJSONObject(i);
			JSONObject mailProps = new JSONObject();
			mailProps.put("TO_ADDRESSES", usrObj.get("E_MAIL"));
			mailProps.put("SUBJECT",subject);
			mailProps.put("MESSAGE",content);
			mailProps.put("FROM_MAIL_ID",fromMailId);
			if(safeSendMail(mailProps)){
				/* only users whose mail was sent successfully are returned */
				jArr.put(usrObj);
			}
		}
		return jArr;
	}
	
	/**
	 * Narrows TO_ADDRESSES to one address with getFirstValidMailID and writes it back into
	 * mailProps, so the caller's object changes even if sending then fails. Returns false instead
	 * of throwing. The logged address is null when the failure happens before an address is
	 * chosen, for example when TO_ADDRESSES is missing or not a String.
	 */
	public static boolean safeSendMail(JSONObject mailProps){
		String toMailID = null;
		try {
			String[] toMailIDs = ((String)mailProps.get("TO_ADDRESSES")).split(",");
			toMailID = getFirstValidMailID(toMailIDs);
			mailProps.put("TO_ADDRESSES", toMailID);
			MailAction.sendMail(mailProps);
			return true;
		} catch (Exception e) {
			out.log(Level.WARNING, "Exception occured while sending mail to " + toMailID);
			return false;
		}
	}
	
	/**
	 * Like safeSendMail(JSONObject), but reports the outcome as {"status": true|false, "error":
	 * message}. With the product param NOTIFY_SECONDARY "true" every address of TO_ADDRESSES gets
	 * the mail, and an invalid address stops with the invalid_mail error; otherwise only the first
	 * valid address gets it.
	 */
	public static JSONObject safeSendMail(JSONObject mailProps, ADSResourceBundle rb){
		JSONObject status = new JSONObject();
		try {
			String[] toMailIDs = ((String)mailProps.get("TO_ADDRESSES")).split(",");
			if("true".equals(CommonUtil.getProductParamValue("NOTIFY_SECONDARY"))){
				for(String mail : toMailIDs){
					if(!(mail.contains("@") && mail.contains(".") && (mail.length()>mail.lastIndexOf('.')+1) && (mail.lastIndexOf('.')>mail.lastIndexOf('@')))){
						status.put("error", "ads.admin.server_settings.mail_settings_excep.invalid_mail");
						status.put("status", false);
						return status;
					}
					mailProps.put("TO_ADDRESSES", mail);
					MailAction.sendMail(mailProps);
				}
			} else {
				mailProps.put("TO_ADDRESSES", getFirstValidMailID(toMailIDs));
				MailAction.sendMail(mailProps);
			}
			status.put("status", true);
		} catch (Exception e) {
			out.log(Level.WARNING, e.getMessage());
			status.put("error", e.getMessage());
			status.put("status", false);
		}
		return status;
	}

	public static String getFirstValidMailID(String[] toMailIDs){
		try {
			for(int i=0;i<toMailIDs.length;i++){
				String mail = toMailIDs[i];
				if(mail.contains("@") && mail.contains(".") && (mail.length()>mail.lastIndexOf('.')+1) && (mail.lastIndexOf('.')>mail.lastIndexOf('@'))){
					return mail;
				}
			}
		} catch (Exception e) {
			out.log(Level.WARNING, "Exception occured at getFirstValidMailID, while getting first valid mail ID from " + toMailIDs);
		}
		return toMailIDs[0];
	}
	
	/**
	 * Returns one slot per requested GUID, filled in the order the rows come back rather than the
	 * order of grpsList. Each slot holds the part of SID_STRING after its last '-':
	 * "S-1-5-21-10-20-30-1105" gives "1105". GUIDs with no matching row leave trailing slots null.
	 * Any failure, including more rows than slots, returns null.
	 */
	public static String[] getGroupSIDs(String domainName, String[] grpsList) {
		try {
			final String grpTable = DeviceHandler.getDomainGroupTableName(domainName);
			DataObject dataObject = CommonUtil.getPersistence().get(grpTable, new Criteria(Column.getColumn(grpTable, "OBJECT_GUID"), grpsList, 8));
			String[] sids = new String[grpsList.length];
			if (!dataObject.isEmpty()) {
				final Iterator<Row> rowIt = dataObject.getRows(grpTable);
				int i = 0;
				while (rowIt.hasNext()) {
					sids[i] = rowIt.next().get("SID_STRING").toString();
					sids[i] = sids[i].substring(sids[i].lastIndexOf('-') + 1);
					i++;
				}
			}
			return sids;
		} catch (Exception e) {
			out.log(Level.INFO, "Exception at getGroupSIDs " + e.getLocalizedMessage());
		}
		return null;
	}

	/**
	 * ORs one DN_STRING criterion per ouList entry, and every entry must be a String. An empty
	 * list returns null rather than a criterion.
	 */
	public static Criteria getOUCrit(String domainUserTable, ArrayList ouList) {
		Criteria ouCrit = null;
		for (int i = 0; i < ouList.size(); i++) {
			String ouDN = (String) ouList.get(i);
			Criteria crite = new Criteria(Column.getColumn(domainUserTable, "DN_STRING"), ouDN, 11, false);
			ouCrit = (ouCrit == null ? crite : ouCrit.or(crite));
		}
		return ouCrit;
	}

	/**
	 * ORs one criterion per column against searchString, so a row matches if any listed column
	 * matches. An empty searchColumns array gives null.
	 */
	public static Criteria getSearhCrit(String domainUserTable, String searchString, String[] searchColumns) {
		Criteria searchCrit = null;
		for (String columnName : searchColumns) {
			Criteria crit = new Criteria(Column.getColumn(domainUserTable, columnName), searchString, 2, false);
			searchCrit = (searchCrit == null ? crit : searchCrit.or(crit));
		}
		return searchCrit;
	}
	
	/**
	 * An empty table or a failed read gives false. A null column value is returned as null, so
	 * unboxing the result needs a null check.
	 */
	public static Boolean getManagedAppConfigStatus(){
		try {
			DataObject mpmPropDO = CommonUtil.getPersistence().get("ADSMPMProperties", (Criteria) null);
			if(!mpmPropDO.isEmpty()){
				Row mpmPropRow = mpmPropDO.getFirstRow("ADSMPMProperties");
				return (Boolean) mpmPropRow.get("MANAGED_APP_CONFIG");
			}
		} catch (Exception e) {
			out.log(Level.WARNING, e.getMessage());
		}
		return false;
	}
	
	/**
	 * Writes the flag into the first row and persists the whole DataObject. An empty table creates
	 * nothing, and failures are only logged, so the caller cannot tell whether the change was
	 * saved.
	 */
	public static void enabledManagedAppConfigStatus(boolean enableFlag){
		try {
			DataObject mpmPropDO = CommonUtil.getPersistence().get("ADSMPMProperties", (Criteria) null);
			if (!mpmPropDO.isEmpty()) {
				Row mpmPropRow = mpmPropDO.getFirstRow("ADSMPMProperties");
				mpmPropRow.set("MANAGED_APP_CONFIG",enableFlag);
				mpmPropDO.updateRow(mpmPropRow);
				CommonUtil.getPersistence().update(mpmPropDO);
			}
		} catch (Exception e) {
			out.log(Level.WARNING, e.getMessage());
		}
	}
	
	/**
	 * Returns null when the table is empty or the read fails. A null column leaves its key absent,
	 * because org.json's put with a null value adds nothing.
	 */
	public static JSONObject getMPMProperties(){
		JSONObject mpmProps = null;
		try {
			String[] columns = {"DNS_NAME","PORT","MANAGED_APP_CONFIG"};
			DataObject mpmPropDO = CommonUtil.getPersistence().get("ADSMPMProperties", (Criteria) null);
			if (!mpmPropDO.isEmpty()) {
				mpmProps = new JSONObject();
				Row mpmPropRow = mpmPropDO.getFirstRow("ADSMPMProperties");
				for (int i = 0; i < columns.length; i++) {
					mpmProps.put(columns[i], mpmPropRow.get(columns[i]));
				}
			}
		} catch (Exception e) {
			out.log(Level.WARNING, e.getMessage());
		}
		return mpmProps;
	}

    /**
     * Registers the MDM_USER_LIST keys with CreatorAPI.addRecord, reads the created record back
     * with viewRecords to get its MPMServerResponse, then mails each user through sendMailWithOTP.
     * Each user's outcome goes to DeviceHandler.addExternalNotifiedUsers. showDefaultError marks
     * whether a branch has already recorded its outcome. A non-200 reply, a non-Success add status
     * or any exception leaves it true, so the finally block records send_fail for all users and
     * sets a localized eSTATUS.
     */
    public static JSONObject sendMailToUsersExternal(String[] userGuids,String domainName,JSONObject mpmUserList,ADSResourceBundle rb) {
         JSONObject status = new JSONObject(); 
         boolean showDefaultError = true;
         JSONArray usrArr = null;
         String mpmServerResStr = null;
         try{
             JSONObject mailSettings = MailHandler.getMailSettings();
             usrArr = DeviceHandler.getUserDetails(userGuids,domainName);
             JSONObject guidUserKeyMappingObj = (JSONObject)mpmUserList.get("GUID_USERKEY_MAP");
             // showDefaultError is still true on this path, so the finally block also runs. It
             // records send_fail after not_configured and replaces this raw eSTATUS key with the
             // localized text in the object being returned.
             if(mailSettings == null || mailSettings.length() == 0) {
                 DeviceHandler.addExternalNotifiedUsers(usrArr,null,domainName,userGuids,guidUserKeyMappingObj,"ads.configuration.mdm.pushmanager_settings.notification_status.mail_settings.not_configured");
                 status.put("eSTATUS","ads.configuration.server_settings.mail_settings.send_fail");
                 return status;
             }
             String fromMailId = mailSettings.optString("FROM_MAIL_ID");
             if(fromMailId != null && !fromMailId.equals("")) {
                 JSONObject creatorApiIdentityDetails = CreatorAPI.getCreatorDetails("MDM");
                 CreatorAPI creatorApi = new CreatorAPI(creatorApiIdentityDetails.optString("AUTH_TOKEN", (String)null), creatorApiIdentityDetails.optString("OWNER_NAME", (String)null), creatorApiIdentityDetails.optString("APP_LINK_NAME", (String)null));
                 
                 JSONObject mpmUserkeyList = new JSONObject();
                 mpmUserkeyList.put("MDM_USER_LIST",mpmUserList.get("MDM_USER_LIST"));
                 JSONObject parameters = new JSONObject();
                 parameters.put("OrganizationToken",IOSProfileConfigHandler.getOrganizationToken());
                 parameters.put("UserKeys",mpmUserkeyList.toString());
                 JSONObject response = creatorApi.addRecord("ADSMPMUserReg",parameters);
                 
                 int responseCode = response.getInt("RESPONSE_CODE");
                 if(responseCode == HttpURLConnection.HTTP_OK) {
                     String responseStr = (String)response.get("RESPONSE_STR");
                     JSONObject creatorResponse = new JSONObject(responseStr);
                     // The add result is the second element of formname and then the second
                     // element of its operation array. A reply of any other shape throws and ends
                     // in the default error.
                     JSONObject addOp = creatorResponse.getJSONArray("formname").getJSONObject(1).getJSONArray("operation").getJSONObject(1);
                     String addStatus = addOp.optString("status");
                     if(addStatus != null && addStatus.equals("Success")) {
                         Long recordId = (Long)addOp.getJSONObject("values").get("ID");
                         // The record's ID is used to fetch it back through the report, whose
                         // MPMServerResponse carries the registration result with each user's OTP.
                         response = creatorApi.viewRecords("ADSMPMUserReg_Report", "ID="+recordId);
                         responseCode = response.getInt("RESPONSE_CODE");
                         if(responseCode == HttpURLConnection.HTTP_OK) {
                             responseStr = (String)response.get("RESPONSE_STR");
                             creatorResponse = new JSONObject(responseStr);
                             mpmServerResStr = creatorResponse.getJSONArray("ADSMPMUserReg").getJSONObject(0).optString("MPMServerResponse",null);
                             JSONObject mailResponse = sendMailWithOTP(userGuids,domainName,mpmServerResStr,guidUserKeyMappingObj,rb);
                             if(mailResponse.has("error")){
                                 DeviceHandler.addExternalNotifiedUsers(usrArr,mpmServerResStr,domainName,userGuids,guidUserKeyMappingObj,(String)mailResponse.get("error"));
                                 showDefaultError = false;
                                 status.put("eSTATUS",rb.getString("ads.configuration.server_settings.mail_settings.send_fail"));
                                 return status;
                             }
                             // When the registration status is not SUCCESS, sendMailWithOTP
                             // returns an empty object with no USER_MAIL_STATUS, so this get
                             // throws and the default send_fail path runs.
                             JSONArray jArr = (JSONArray)mailResponse.get("USER_MAIL_STATUS");
                             int successCount = mailResponse.has("SUCCESS_COUNT")?((Integer)mailResponse.get("SUCCESS_COUNT")).intValue():0;
                             // Zero successes still record each user's STATUS_MESSAGE, but the
                             // reply puts the warning text under eSTATUS, not wSTATUS.
                             if(successCount ==0){
                                 DeviceHandler.addExternalNotifiedUsers(jArr,mpmServerResStr,domainName,userGuids,guidUserKeyMappingObj);
                                 showDefaultError = false;
                                 status.put("eSTATUS",rb.getString("ads.configuration.mdm.deviceenrollment.warning.mail_sent"));
                                 return status;
                             }
                             DeviceHandler.addExternalNotifiedUsers(jArr,mpmServerResStr,domainName,userGuids,guidUserKeyMappingObj);
                             showDefaultError = false;
                             String txt = rb.getString("ads.configuration.mdm.deviceenrollment.mail_sent");
                             status.put("sSTATUS",txt.replace("%num%",String.valueOf(successCount)));
                         } else {
                             out.log(Level.WARNING,"Status code from an HTTP response message is not 200:HTTP_OK");
                         }
                     } else {
                          out.log(Level.WARNING,"Creator form addStatus - "+addStatus);
                     }
                 } else {
                     out.log(Level.WARNING,"Status code from an HTTP response message is not 200:HTTP_OK");
                 }
             } else {
                 // A blank FROM_MAIL_ID skips the Creator call, so mpmServerResStr is still null
                 // when the users are recorded.
                 DeviceHandler.addExternalNotifiedUsers(usrArr,mpmServerResStr,domainName,userGuids,guidUserKeyMappingObj,"ads.configuration.mdm.pushmanager_settings.notification_status.incorrect_from_id");
                 showDefaultError = false;
                 status.put("eSTATUS","ads.configuration.server_settings.mail_settings.send_fail");
                 return status;
             }
         } 
         catch (Exception e) {
             out.log(Level.WARNING, e.getMessage());
         }
         finally {
             if(showDefaultError){
                 try {
                     JSONObject guidUserKeyMappingObj = (JSONObject)mpmUserList.get("GUID_USERKEY_MAP");
                     DeviceHandler.addExternalNotifiedUsers(usrArr,mpmServerResStr,domainName,userGuids,guidUserKeyMappingObj,"ads.configuration.server_settings.mail_settings.send_fail");
                     status.put("eSTATUS",I18N.getInstance().getBundle().getString("ads.configuration.server_settings.mail_settings.send_fail"));
                 }catch(Exception e) {
                      out.log(Level.INFO, "Exception occured at sendMailToUsersExternal : "+e.getMessage());
                 }
             }
         }
         return status;
    }

    /**
     * Returns USER_MAIL_STATUS and SUCCESS_COUNT after one mail per user. It returns an empty
     * object when mdmUserRegStr cannot be parsed or its status is not SUCCESS (case ignored), and
     * null when FROM_MAIL_ID is empty. Each user's OBJECT_GUID maps through guidUserKeyMappingObj
     * to a user key, which selects that user's entry in MPM_USER_LIST. A failure partway through
     * is only logged and leaves both keys absent, though mails already sent stay sent.
     */
    public static JSONObject sendMailWithOTP(String[] userGuids , String domainName , String mdmUserRegStr,JSONObject guidUserKeyMappingObj,ADSResourceBundle rb) {
        boolean result = false;
        JSONObject sendMailResponse = new JSONObject();
        try {
            JSONArray jArr = new JSONArray();
            JSONObject mdmUserReg = new JSONObject(mdmUserRegStr);
            
            String status = mdmUserReg.optString("status");
            if(status == null || !status.equalsIgnoreCase("SUCCESS")) {
                return sendMailResponse;
            }
            
            JSONObject mailSettings = MailHandler.getMailSettings();
            String fromMailId = mailSettings.optString("FROM_MAIL_ID");
            boolean enableHtmlFormat = mailSettings.optBoolean("ENABLE_HTML_FORMAT");
            if(fromMailId == null || fromMailId.length() == 0) {
                return null;
            }
            String mdmServerUrl = getUrl(0);
            String subject = rb.getString("ads.configuration.mdm.deviceenrollment.subject.val");
            String content = rb.getString("ads.configuration.mdm.deviceenrollment.content.val.external_mdm");
            if (enableHtmlFormat) {
               content = rb.getString("ads.configuration.mdm.deviceenrollment.content.val_html.external_mdm");
            }
            // Re-formats the template with literal "{0}".."{4}" arguments so the later per-user
            // format call fills the same slots. This pass also turns any doubled quotes in the
            // bundle text into single quotes; they are doubled again below so the per-user
            // format keeps them.
            content  = MessageFormat.format(content, new Object[]{"{0}", "{1}", "{2}","{3}","{4}"});
            content = content.replace("'", "''");
            
            JSONObject mpmUserList = (JSONObject)mdmUserReg.get("MPM_USER_LIST");
            
            JSONArray userDetails = DeviceHandler.getUserDetails(userGuids, domainName);
            
		    int successCount = 0;
            for (int i=0; i < userDetails.length(); i++) { 
                JSONObject usrObj  = userDetails.getJSONObject(i);
                String guid = (String)usrObj.get("OBJECT_GUID");
                String currentUserKey = (String)guidUserKeyMappingObj.get(guid);
                JSONObject currentUserProp = (JSONObject) mpmUserList.get(currentUserKey);
                
                String userName = (String)usrObj.get("USER_NAME");
			    String otp = (String)currentUserProp.get("MPM_USER_OTP");
                // EXPIRY_TIME is divided by 60 and shown in minutes, or above 60 in whole hours by
                // integer division. For example, 3600 gives "60 minutes", 5400 gives 90 and so "1
                // hours", and 7200 gives "2 hours".
                Integer expiryTime = ((Integer)currentUserProp.get("EXPIRY_TIME")) / 60;
                String otpDuration = (expiryTime > 60) ? String.valueOf((expiryTime/60)) + " hours" : String.valueOf(expiryTime) + " minutes";
			    // The slots are filled as {0} user name, {1} OTP, {2} duration, and {3} and {4}
			    // both the enrollment link.
			    String userContent = MessageFormat.format(content, userName, otp, otpDuration, mdmServerUrl,mdmServerUrl); 
                JSONObject mailProps = new JSONObject();
                mailProps.put("TO_ADDRESSES",usrObj.get("E_MAIL"));
                mailProps.put("SUBJECT",subject);
                mailProps.put("MESSAGE",userContent);
                mailProps.put("FROM_MAIL_ID",fromMailId);
                mailProps.put("DOMAIN_NAME",domainName);
                // The two-argument overload is used, so NOTIFY_SECONDARY decides whether every
                // listed address or only the first valid one is mailed. Its error key becomes the
                // user's STATUS_MESSAGE.
                JSONObject mailStatus = safeSendMail(mailProps,rb);
                boolean isSuccess =((Boolean)mailStatus.get("status")).booleanValue();
                if(isSuccess)
                {
                    successCount++;
                    usrObj.put("STATUS_MESSAGE","ads.configuration.mdm.users.notified");
                    jArr.put(usrObj);
                } else
                {
                    usrObj.put("STATUS_MESSAGE",(String)mailStatus.get("error") );
                    jArr.put(usrObj);
                }
            }
            sendMailResponse.put("USER_MAIL_STATUS",jArr);
            sendMailResponse.put("SUCCESS_COUNT",successCount);
        }catch(Exception e) {
             out.log(Level.WARNING, e.getMessage());
        }
        return sendMailResponse;
    }
}
