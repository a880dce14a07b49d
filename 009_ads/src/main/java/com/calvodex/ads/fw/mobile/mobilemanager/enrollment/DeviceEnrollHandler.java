/*
 * Sends device-enrollment mails to directory users and exchanges records with a remote form
 * service through CreatorAPI: each remote call adds a record to a form, then reads that record
 * back by its ID to get the field MPMServerResponse. sendMailToUsers feeds sendMailUsers for the
 * local server, while sendMailToUsersExternal first registers user keys remotely and then calls
 * sendMailWithOTP, which adds a one-time code to each mail. Every mail goes through safeSendMail,
 * which splits comma-separated recipients and checks them with isValidMailID. Per-user outcomes
 * are stored through DeviceHandler, and callers get back a JSON object whose eSTATUS or sSTATUS
 * key carries the result. The first row of the ADSMPMProperties table supplies the server address
 * for getUrl and the MANAGED_APP_CONFIG flag for the managed-config helpers.
 */
package com.calvodex.ads.fw.mobile.mobilemanager.enrollment;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.CreatorAPI;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.mobile.mobilemanager.mdm.DeviceHandler;
import com.calvodex.ads.fw.mobile.mobilemanager.profile.ios.IOSProfileConfigHandler;
import com.calvodex.ads.fw.onpremise.loadbalancing.ClusterUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.net.HttpURLConnection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceEnrollHandler {

    /**
     * One logger shared by every static method; most failures here are logged and turned into a
     * return value instead of being thrown to the caller.
     */
    private static Logger out = Logger.getLogger(DeviceEnrollHandler.class.getName());
    
    /**
     * Looks up the EMAIL_ADDRESSES value for one login by name and domain. If several rows match,
     * the value from the last row read wins. Returns null when nothing matches or when the lookup
     * throws.
     */
    public static String getSecMail(String samAccountName, String domainName) {
        String allSecMails = null;
        try {
            Criteria crit = new Criteria(Column.getColumn("AaaLogin","NAME"), samAccountName, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("AaaLogin","DOMAINNAME"), domainName, QueryConstants.EQUAL));
            // Both criteria are on AaaLogin; asking for both tables brings back the linked
            // ADMPUsersPersonal rows in the same DataObject.
            DataObject dObj = CommonUtil.getPersistence().get(new ArrayList(Arrays.asList(new String[]{"AaaLogin","ADMPUsersPersonal"})), crit);
            if(!dObj.isEmpty()){
                Iterator iter = dObj.getRows("ADMPUsersPersonal");
                while(iter.hasNext())
                {
                    Row row = (Row)iter.next();
                    allSecMails = (String) row.get("EMAIL_ADDRESSES");
                    // Removes a single trailing comma, so a stored value of "a,b," comes back as
                    // "a,b".
                    if(allSecMails.charAt(allSecMails.length()-1) == ',')
                    {
                         allSecMails = allSecMails.substring(0,allSecMails.length()-1);
                    }
                }
            }
        }catch(Exception e)
        {
            out.log(Level.INFO,"Exception occured at getSecMail "+e.getMessage());
        }
        return allSecMails;
    }
    
    /**
     * mdmUserRegStr is the remote server's JSON answer to the registration. Returns an empty
     * object when its status is not SUCCESS and null when no sender address is set. Otherwise
     * returns USER_MAIL_STATUS, one entry per user with a STATUS_MESSAGE, plus SUCCESS_COUNT. Any
     * exception inside the loop ends the method with an empty object, because both keys are only
     * added after the loop.
     */
    public static JSONObject sendMailWithOTP(String[] userGuids , String domainName , String mdmUserRegStr,JSONObject guidUserKeyMappingObj,ADSResourceBundle rb) {
        boolean result = false;
        JSONObject sendMailResponse = new JSONObject();
        try {
            JSONArray jArr = new JSONArray();
            JSONObject mdmUserReg = new JSONObject(mdmUserRegStr);
            
            String status = mdmUserReg.optString("status");
            // optString gives an empty string for a missing key, so a response without a status
            // also exits here; the comparison ignores case.
            if(status == null || !status.equalsIgnoreCase("SUCCESS")) {
                return sendMailResponse;
            }
            
            JSONObject mailSettings = MailHandler.getMailSettings();
            String fromMailId = mailSettings.optString("FROM_MAIL_ID");
            boolean enableHtmlFormat = mailSettings.optBoolean("ENABLE_HTML_FORMAT");
            if(fromMailId == null || fromMailId.length() == 0) {
                return null;
            }
            // Port 0 is only used by getUrl when no ADSMPMProperties row exists.
            String mdmServerUrl = getUrl(0);
            String subject = rb.getString("ads.configuration.mdm.deviceenrollment.subject.val");
            String content = rb.getString("ads.configuration.mdm.deviceenrollment.content.val.external_mdm");
            if (enableHtmlFormat) {
               content = rb.getString("ads.configuration.mdm.deviceenrollment.content.val_html.external_mdm");
            }
            // Formatting the template with its own placeholders as arguments leaves {0} to {4} in
            // the text while MessageFormat applies its quote rules to the template once; the
            // per-user values are filled in by the second format below.
            content  = MessageFormat.format(content, new Object[]{"{0}", "{1}", "{2}","{3}","{4}"});
            
            // Maps each user key to that user's properties, including MPM_USER_OTP and
            // EXPIRY_TIME.
            JSONObject mpmUserList = (JSONObject)mdmUserReg.get("MPM_USER_LIST");
            
            JSONArray userDetails = DeviceHandler.getUserDetails(userGuids, domainName);
            
		    int successCount = 0;
            for (int i=0; i < userDetails.length(); i++) { 
                JSONObject usrObj  = userDetails.getJSONObject(i);
                String guid = (String)usrObj.get("OBJECT_GUID");
                // Maps the directory GUID to the user key used by the remote server; a GUID
                // missing from the map throws and abandons the whole loop.
                String currentUserKey = (String)guidUserKeyMappingObj.get(guid);
                JSONObject currentUserProp = (JSONObject) mpmUserList.get(currentUserKey);
                
                String userName = (String)usrObj.get("USER_NAME");
			    String otp = (String)currentUserProp.get("MPM_USER_OTP");
                // EXPIRY_TIME is divided by 60 using integer division, so 3600 gives 60 and 7200
                // gives 120.
                Integer expiryTime = ((Integer)currentUserProp.get("EXPIRY_TIME")) / 60;
                // Values above 60 are shown in whole hours: 120 becomes "2 hours", while exactly
                // 60 stays "60 minutes".
                String otpDuration = (expiryTime > 60) ? String.valueOf((expiryTime/60)) + " hours" : String.valueOf(expiryTime) + " minutes";
			    // Argument order fills {0} with the user name, {1} with the code, {2} with the
			    // duration, and both {3} and {4} with the server URL.
			    String userContent = MessageFormat.format(content, userName, otp, otpDuration, mdmServerUrl,mdmServerUrl); 
                // A new props object for each user matters, because safeSendMail overwrites
                // TO_ADDRESSES on the object it receives.
                JSONObject mailProps = new JSONObject();
                mailProps.put("TO_ADDRESSES",usrObj.get("E_MAIL"));
                mailProps.put("SUBJECT",subject);
                mailProps.put("MESSAGE",userContent);
                mailProps.put("FROM_MAIL_ID",fromMailId);
                mailProps.put("DOMAIN_NAME",domainName);
                JSONObject mailStatus = safeSendMail(mailProps,rb);
                boolean isSuccess =((Boolean)mailStatus.get("status")).booleanValue();
                if(isSuccess)
                {
                    successCount++;
                    // On success a resource key is stored; on failure the error string from
                    // safeSendMail, which may be a resource key or an exception message.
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
    
   
    /**
     * mpmUserList must contain GUID_USERKEY_MAP and MDM_USER_LIST. The user keys are posted to the
     * ADSMPMUserReg form, the stored record is read back, and its MPMServerResponse drives
     * sendMailWithOTP. Every exit records per-user outcomes through
     * DeviceHandler.addExternalNotifiedUsers. Paths that set no explicit outcome, such as a
     * non-200 response, a failed add or an exception, leave showDefaultError true, so the finally
     * block records every user under the generic send_fail key.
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
             // showDefaultError is still true on this return, so the finally block also runs; it
             // records the users again under send_fail and replaces eSTATUS with the localized
             // send_fail text.
             if(mailSettings == null || mailSettings.length() == 0) {
                 DeviceHandler.addExternalNotifiedUsers(usrArr,null,domainName,userGuids,guidUserKeyMappingObj,"ads.configuration.mdm.pushmanager_settings.notification_status.mail_settings.not_configured");
                 status.put("eSTATUS","ads.configuration.server_settings.mail_settings.send_fail");
                 return status;
             }
             String fromMailId = mailSettings.optString("FROM_MAIL_ID");
             if(fromMailId != null && !fromMailId.equals("")) {
                 JSONObject creatorApiIdentityDetails = CreatorAPI.getCreatorDetails("MDM");
                 // Credentials come from the stored "MDM" identity; any missing value is passed to
                 // the constructor as null.
                 CreatorAPI creatorApi = new CreatorAPI((String)creatorApiIdentityDetails.optString("AUTH_TOKEN", (String)null), (String)creatorApiIdentityDetails.optString("OWNER_NAME", (String)null), (String)creatorApiIdentityDetails.optString("APP_LINK_NAME", (String)null));
                 
                 JSONObject mpmUserkeyList = new JSONObject();
                 mpmUserkeyList.put("MDM_USER_LIST",mpmUserList.get("MDM_USER_LIST"));
                 JSONObject parameters = new JSONObject();
                 parameters.put("OrganizationToken",IOSProfileConfigHandler.getOrganizationToken());
                 // UserKeys is sent as a JSON string whose only key is MDM_USER_LIST.
                 parameters.put("UserKeys",mpmUserkeyList.toString());
                 JSONObject response = creatorApi.addRecord("ADSMPMUserReg",parameters);
                 
                 int responseCode = response.getInt("RESPONSE_CODE");
                 if(responseCode == HttpURLConnection.HTTP_OK) {
                     String responseStr = (String)response.get("RESPONSE_STR");
                     JSONObject creatorResponse = new JSONObject(responseStr);
                     // Reads the add result at index 1 of the formname array and index 1 of its
                     // operation array; a response of any other shape throws and falls to the
                     // default error.
                     JSONObject addOp = creatorResponse.getJSONArray("formname").getJSONObject(1).getJSONArray("operation").getJSONObject(1);
                     String addStatus = addOp.optString("status");
                     if(addStatus != null && addStatus.equals("Success")) {
                         // The ID of the new record is used as the report filter, so exactly the
                         // record just added is read back.
                         Long recordId = (Long)addOp.getJSONObject("values").get("ID");
                         response = creatorApi.viewRecords("ADSMPMUserReg_Report", "ID="+recordId);
                         responseCode = response.getInt("RESPONSE_CODE");
                         if(responseCode == HttpURLConnection.HTTP_OK) {
                             responseStr = (String)response.get("RESPONSE_STR");
                             creatorResponse = new JSONObject(responseStr);
                             // MPMServerResponse holds the remote server's JSON answer as a
                             // string; it is also passed on to addExternalNotifiedUsers so the
                             // stored outcomes can use it.
                             mpmServerResStr = creatorResponse.getJSONArray("ADSMPMUserReg").getJSONObject(0).optString("MPMServerResponse",null);
                             JSONObject mailResponse = sendMailWithOTP(userGuids,domainName,mpmServerResStr,guidUserKeyMappingObj,rb);
                             if(mailResponse.has("error")){
                                 DeviceHandler.addExternalNotifiedUsers(usrArr,mpmServerResStr,domainName,userGuids,guidUserKeyMappingObj,(String)mailResponse.get("error"));
                                 showDefaultError = false;
                                 status.put("eSTATUS",rb.getString("ads.configuration.server_settings.mail_settings.send_fail"));
                                 return status;
                             }
                             JSONArray jArr = (JSONArray)mailResponse.get("USER_MAIL_STATUS");
                             int successCount = mailResponse.has("SUCCESS_COUNT")?((Integer)mailResponse.get("SUCCESS_COUNT")).intValue():0;
                             // When no mail went out, the per-user results are still recorded, but
                             // the caller gets a warning in eSTATUS instead of a count.
                             if(successCount ==0){
                                 DeviceHandler.addExternalNotifiedUsers(jArr,mpmServerResStr,domainName,userGuids,guidUserKeyMappingObj);
                                 showDefaultError = false;
                                 status.put("eSTATUS",rb.getString("ads.configuration.mdm.deviceenrollment.warning.mail_sent"));
                                 return status;
                             }
                             DeviceHandler.addExternalNotifiedUsers(jArr,mpmServerResStr,domainName,userGuids,guidUserKeyMappingObj);
                             showDefaultError = false;
                             String txt = rb.getString("ads.configuration.mdm.deviceenrollment.mail_sent");
                             // The localized text carries a %num% marker; with 3 mails sent it is
                             // replaced by "3".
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
                     // The map is read again because the variable from the try block is out of
                     // scope here; any failure in this fallback is only logged.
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
     * Sends one notice to the configured admin address. Returns false without sending when mail
     * settings, the sender address or the admin address are missing. Otherwise returns the status
     * flag from safeSendMail. Unlike the enrollment mails, no DOMAIN_NAME is set in the props.
     */
    public static boolean sendApnsCertExpiredMail(ADSResourceBundle rb){
        boolean isSuccess = false;
        try {
            JSONObject mailSettings = MailHandler.getMailSettings();
            if(mailSettings == null || mailSettings.length() == 0) {
                return isSuccess;
            }
            String fromMailId = mailSettings.optString("FROM_MAIL_ID",null);
            String adminMailId = mailSettings.optString("ADMIN_MAIL_ID",null);
            boolean enableHtmlFormat = mailSettings.optBoolean("ENABLE_HTML_FORMAT");
            if(fromMailId == null || fromMailId.length() == 0 || adminMailId == null || adminMailId.length() == 0) {
                return isSuccess;
            }
            String subject  = rb.getString("ads.configuration.mdm.schedulers.apns_expiry_mail.subject");
            String  message = rb.getString("ads.configuration.mdm.schedulers.apns_expiry_mail.content");
            // ENABLE_HTML_FORMAT is read with optBoolean, so a missing flag means plain text.
            if (enableHtmlFormat) {
               message  = rb.getString("ads.configuration.mdm.schedulers.apns_expiry_mail.content_html");
            }
            JSONObject mailProps = new JSONObject();
            mailProps.put("TO_ADDRESSES",adminMailId);
            mailProps.put("SUBJECT",subject);
            mailProps.put("MESSAGE",message);
            mailProps.put("FROM_MAIL_ID",fromMailId);
            JSONObject mailStatus = safeSendMail(mailProps,rb);
            isSuccess =((Boolean)mailStatus.get("status")).booleanValue();
        } catch(Exception e) {
            e.printStackTrace();
        }
        return isSuccess;
    }
    
    /**
     * Posts the user token and one-time code to the ADSMPMUserAuth form and reads the stored
     * record back. On success the returned object is the parsed MPMServerResponse itself. On every
     * other path it is an object whose "error" key holds the unexpected-error resource key.
     */
    public static JSONObject getExternalMDMProfile(String mdmUserToken,String otp){
        JSONObject status = new JSONObject(); 
        boolean showDefaultError = true;
        try {
            JSONObject creatorParams = new JSONObject();
            creatorParams.put("OrganizationToken",IOSProfileConfigHandler.getOrganizationToken());
            creatorParams.put("UserToken",mdmUserToken);
            creatorParams.put("VerificationCode",otp);
            JSONObject creatorApiIdentityDetails = CreatorAPI.getCreatorDetails("MDM");
            CreatorAPI creatorApi = new CreatorAPI((String)creatorApiIdentityDetails.optString("AUTH_TOKEN", (String)null), (String)creatorApiIdentityDetails.optString("OWNER_NAME", (String)null), (String)creatorApiIdentityDetails.optString("APP_LINK_NAME", (String)null));
            JSONObject response = creatorApi.addRecord("ADSMPMUserAuth",creatorParams);
            int responseCode = response.getInt("RESPONSE_CODE");
            if(responseCode == HttpURLConnection.HTTP_OK) {
                 String responseStr = (String)response.get("RESPONSE_STR");
                 JSONObject creatorResponse = new JSONObject(responseStr);
                 JSONObject addOp = creatorResponse.getJSONArray("formname").getJSONObject(1).getJSONArray("operation").getJSONObject(1);
                 String addStatus = addOp.optString("status");
                 if(addStatus != null && addStatus.equals("Success")) {
                     Long recordId = (Long)addOp.getJSONObject("values").get("ID");
                     response = creatorApi.viewRecords("ADSMPMUserAuth_Report", "ID="+recordId);
                     responseCode = response.getInt("RESPONSE_CODE");
                     if(responseCode == HttpURLConnection.HTTP_OK) {
                         responseStr = (String)response.get("RESPONSE_STR");
                         creatorResponse = new JSONObject(responseStr);
                         String mpmServerResStr = creatorResponse.getJSONArray("ADSMPMUserAuth").getJSONObject(0).optString("MPMServerResponse",null);
                         // Replaces the working object with the server's answer, so whatever keys
                         // the server sends reach the caller unchanged.
                         status = new JSONObject(mpmServerResStr);
                         showDefaultError = false;
                     } else {
                         out.log(Level.WARNING,"Status code from an HTTP response message is not 200:HTTP_OK");
                     }
                } else {
                    out.log(Level.WARNING,"Creator form addStatus - "+addStatus);
                }
            } else {
                out.log(Level.WARNING,"Status code from an HTTP response message is not 200:HTTP_OK");
            }
        } catch(Exception e) {
            // Set again so the finally block marks any thrown failure, including one after the
            // first HTTP call.
            showDefaultError = true;
            out.log(Level.WARNING, e.getMessage());
        } finally {
            if(showDefaultError) {
                try {
                    status.put("error","ads.configuration.mdm.pushmanager_settings.unexpected.error");
                } catch(Exception e){
                     out.log(Level.INFO, " Exception occured at getExternalMDMProfile : " + e.getMessage());
                }
            }
        }
         return status;
    }
    
    /**
     * Returns false for a null id, for any failed remote call and for any exception. Otherwise
     * sends an EnrollmentStatus check to the ADSMPMStatusCheck form and reads it back. The answer
     * itself is not inspected here: it goes to DeviceHandler.handleStatusResponse first, and the
     * result then comes from DeviceHandler.isEnrolledDevice.
     */
    public static boolean isEnrolledExternalMDM(String installationId) {
        boolean isEnrolled = false;
        try {
            if(installationId == null) {
                return isEnrolled;
            }
            
            JSONObject creatorParams = new JSONObject();
            creatorParams.put("StatusType","EnrollmentStatus");
            creatorParams.put("OrganizationToken",IOSProfileConfigHandler.getOrganizationToken());
            creatorParams.put("UserToken",installationId);
            JSONObject creatorApiIdentityDetails = CreatorAPI.getCreatorDetails("MDM");
            CreatorAPI creatorApi = new CreatorAPI((String)creatorApiIdentityDetails.optString("AUTH_TOKEN", (String)null), (String)creatorApiIdentityDetails.optString("OWNER_NAME", (String)null), (String)creatorApiIdentityDetails.optString("APP_LINK_NAME", (String)null));
            JSONObject response = creatorApi.addRecord("ADSMPMStatusCheck",creatorParams);
            int responseCode = response.getInt("RESPONSE_CODE");
            if(responseCode == HttpURLConnection.HTTP_OK) {
                 String responseStr = (String)response.get("RESPONSE_STR");
                 JSONObject creatorResponse = new JSONObject(responseStr);
                 JSONObject addOp = creatorResponse.getJSONArray("formname").getJSONObject(1).getJSONArray("operation").getJSONObject(1);
                 String addStatus = addOp.optString("status");
                 if(addStatus != null && addStatus.equals("Success")) {
                     Long recordId = (Long)addOp.getJSONObject("values").get("ID");
                     response = creatorApi.viewRecords("ADSMPMStatusCheck_Report", "ID="+recordId);
                     responseCode = response.getInt("RESPONSE_CODE");
                     if(responseCode == HttpURLConnection.HTTP_OK) {
                         responseStr = (String)response.get("RESPONSE_STR");
                         creatorResponse = new JSONObject(responseStr);
                         String mpmServerResStr = creatorResponse.getJSONArray("ADSMPMStatusCheck").getJSONObject(0).optString("MPMServerResponse",null);
                         JSONObject mpmServerResponse = new JSONObject(mpmServerResStr);
                         DeviceHandler.handleStatusResponse(mpmServerResponse);
                         if(DeviceHandler.isEnrolledDevice(installationId)) {
                             isEnrolled = true;
                         }
                     } else {
                         out.log(Level.WARNING,"Status code from an HTTP response message is not 200:HTTP_OK");
                     }
                } else {
                    out.log(Level.WARNING,"Creator form addStatus - "+addStatus);
                }
             } else {
                out.log(Level.WARNING,"Status code from an HTTP response message is not 200:HTTP_OK");
             }
        } catch(Exception e) {
            out.log(Level.WARNING, e.getMessage());
        } 
        return isEnrolled;
    }
    
    /**
     * Local-server path: mails every user through sendMailUsers and records the outcomes with
     * DeviceHandler.addNotifiedUsers. Returns eSTATUS for a settings error, for zero sends or for
     * an exception, and sSTATUS with the sent count otherwise. Returns null only if building the
     * error object itself fails.
     */
    public static JSONObject sendMailToUsers(String[] userGuids,String domainName,ADSResourceBundle rb) {
        try {
            JSONArray usrArr = DeviceHandler.getUserDetails(userGuids,domainName);
            JSONObject mailResponse = sendMailUsers(usrArr,domainName,rb);
            // An "error" key means no mail was attempted, so every user is recorded with that
            // error key.
            if(mailResponse.has("error")){
                DeviceHandler.addNotifiedUsers(usrArr,domainName,userGuids,(String)mailResponse.get("error"));
                return new JSONObject().put("eSTATUS",rb.getString("ads.configuration.server_settings.mail_settings.send_fail")); 
            }
            JSONArray jArr = (JSONArray)mailResponse.get("USER_MAIL_STATUS");
            int successCount = mailResponse.has("SUCCESS_COUNT")?((Integer)mailResponse.get("SUCCESS_COUNT")).intValue():0;
            if(successCount ==0){
                DeviceHandler.addNotifiedUsers(jArr,domainName,userGuids);
                return new JSONObject().put("eSTATUS",rb.getString("ads.configuration.mdm.deviceenrollment.warning.mail_sent")); 
            }
            DeviceHandler.addNotifiedUsers(jArr,domainName,userGuids);
            String txt = rb.getString("ads.configuration.mdm.deviceenrollment.mail_sent");
            return new JSONObject().put("sSTATUS",txt.replace("%num%",String.valueOf(successCount))); 
            
        } catch (Exception e)
        {
            out.log(Level.INFO,"Exception occured at sendMailToUsers");
            e.printStackTrace();
            try {
                return new JSONObject().put("eSTATUS",rb.getString("ads.configuration.server_settings.mail_settings.send_fail")); 
            }catch(Exception jsonE){
                out.log(Level.INFO,"Exception occured at sendMailToUsers "+jsonE.getMessage());
            }
        }
        return null;
    }
        
    public static String getUrl(int currentPort)
    {
        try {
            String port=null, serverName=null, protocol=null; 
            String contextPath = ""; 
            DataObject dObj = CommonUtil.getPersistence().get("ADSMPMProperties", (Criteria) null);
            Iterator it = dObj.getRows("ADSMPMProperties", (Criteria) null);
            if(it.hasNext()) {
                Row r = (Row) it.next();
                port = r.get("PORT").toString();
                serverName = r.get("DNS_NAME").toString();
                protocol = (String) r.get("PROTOCOL");
            }
            
            boolean isExternalMDM = IOSProfileConfigHandler.isExternalMDMServerConfigured();
            if(isExternalMDM && serverName.indexOf("/") != -1) {
                contextPath = serverName.substring(serverName.indexOf("/"));
                serverName = serverName.split("/")[0];
            } else {
                contextPath = IOSProfileConfigHandler.getContextPath();
            }         
  			
            String appCatalog_URL = ((protocol+"://")+(serverName==null? IOSProfileConfigHandler.getServerName() : serverName)+":")+(port==null?Integer.toString(currentPort):port)+contextPath;
                        
            // Clustering applies only to the local server; the URL becomes whatever
            // ClusterUtil.getClusterParam returns for BALANCER_ACCESS_URL, with the built URL as
            // its second argument.
            if(!isExternalMDM && ClusterUtil.isClusteringEnabled()) {
                appCatalog_URL = ClusterUtil.getClusterParam("BALANCER_ACCESS_URL",appCatalog_URL);
            }
            return appCatalog_URL;
        }catch(Exception e) {
            out.log(Level.INFO, "Exception occured at getURL "+e.getMessage() );
        }
        return null;
    }
    
    /**
     * Mails each user in usrArr and returns USER_MAIL_STATUS and SUCCESS_COUNT. When mail settings
     * or the sender address are missing, it returns only an "error" resource key and sends
     * nothing. Unlike the other mail methods, it throws when ENABLE_HTML_FORMAT is absent, because
     * getBoolean is used.
     */
    public static JSONObject sendMailUsers(JSONArray usrArr,String domainName,ADSResourceBundle rb) throws Exception {
        
        JSONObject sendMailResponse = new JSONObject();
        JSONArray jArr = new JSONArray();
        JSONObject mailSettings = MailHandler.getMailSettings();
        if(mailSettings == null || mailSettings.length() == 0) {
            sendMailResponse.put("error","ads.configuration.mdm.pushmanager_settings.notification_status.mail_settings.not_configured");
            return sendMailResponse;
        }
        
        String fromMailId = mailSettings.optString("FROM_MAIL_ID",null);
        if(fromMailId == null || fromMailId.length() == 0) {
            sendMailResponse.put("error","ads.configuration.mdm.pushmanager_settings.notification_status.incorrect_from_id");
            return sendMailResponse;
        }	
        String mdmServerUrl = getUrl(0);
		String subject = rb.getString("ads.configuration.mdm.deviceenrollment.subject.val");
        String content = rb.getString("ads.configuration.mdm.deviceenrollment.content.val");
        Boolean enableHtmlFormat = mailSettings.getBoolean("ENABLE_HTML_FORMAT");
        if (enableHtmlFormat) {
            content  = rb.getString("ads.configuration.mdm.deviceenrollment.content.val_html");
        } 
      
        // Same self-formatting step as in sendMailWithOTP, here for three placeholders: {0} is the
        // user name, and {1} and {2} are both the server URL.
        content = MessageFormat.format(content, new Object[]{"{0}", "{1}", "{2}"});
        int successCount = 0;
        for (int i=0; i < usrArr.length(); i++) { 
            JSONObject usrObj  = usrArr.getJSONObject(i);
            JSONObject mailProps = new JSONObject();
            String userName = (String)usrObj.get("USER_NAME");
            String userContent = MessageFormat.format(content,userName, mdmServerUrl,mdmServerUrl);
            mailProps.put("TO_ADDRESSES",usrObj.get("E_MAIL"));
            mailProps.put("SUBJECT",subject);
            mailProps.put("MESSAGE",userContent);
            mailProps.put("FROM_MAIL_ID",fromMailId);
            mailProps.put("DOMAIN_NAME",domainName);
            JSONObject mailStatus = safeSendMail(mailProps,rb);
            boolean isSuccess =((Boolean)mailStatus.get("status")).booleanValue();
            if(isSuccess)
            {
                successCount++;
                // The user object is added before its STATUS_MESSAGE is set; the array holds the
                // same object, so the message still shows up in the result.
                jArr.put(usrObj);
                usrObj.put("STATUS_MESSAGE","ads.configuration.mdm.users.notified");
            } else
            {
                jArr.put(usrObj);
                usrObj.put("STATUS_MESSAGE",(String)mailStatus.get("error") );
            }
        }
        sendMailResponse.put("USER_MAIL_STATUS",jArr);
        sendMailResponse.put("SUCCESS_COUNT",successCount);
       return sendMailResponse;
    }
    
    //SAFE MAIL SENDING
    public static JSONObject safeSendMail(JSONObject mailProps,ADSResourceBundle rb)
    {
        // Returns an object with a boolean "status" key and, on failure, an "error" key; it
        // changes TO_ADDRESSES on the mailProps it is given. With the product parameter
        // NOTIFY_SECONDARY set to "true", each comma-separated address is checked in order and
        // mailed separately. The first invalid one stops the loop with an invalid_mail error, even
        // though earlier addresses were already mailed. Otherwise only one address gets the mail.
        // Any exception from sending yields status false with the exception message as the error.
        String toMailID = null;
        JSONObject status = new JSONObject();
        try
        {
           
            toMailID = (String)mailProps.get("TO_ADDRESSES");
            String toMailIDs[] =  ((String)mailProps.get("TO_ADDRESSES")).split(","); //mail can have "," separated several mails
            Boolean notifyAll = ("true".equals(CommonUtil.getProductParamValue("NOTIFY_SECONDARY")));
            if(notifyAll){
                for (int i = 0;i < toMailIDs.length;i++){
                    String mail = toMailIDs[i];
                    if(isValidMailID(mail)){
                        mailProps.put("TO_ADDRESSES",mail);
                        MailAction.sendMail(mailProps,rb);
                    }else{
                        status.put("error", "ads.admin.server_settings.mail_settings_excep.invalid_mail");
                        status.put("status",false);
                        return status;
                    }
                }
            }else{
                // Picks the first address that passes isValidMailID, or the first entry when none
                // does; split always returns at least one entry.
                toMailID = getFirstValidMailID(toMailIDs);
                mailProps.put("TO_ADDRESSES",toMailID);
                MailAction.sendMail(mailProps,rb);
            }
            
            status.put("status",true);
        }catch(Exception e)
        {
            try {
                status.put("error", e.getMessage());
                status.put("status",false);
            } catch (Exception ex) {
				out.log(Level.WARNING, ex.getMessage());
            }
            out.log(Level.WARNING, e.getMessage());      
        }
        return status;
    }
    
    
    /**
     * Returns the first entry that passes isValidMailID, and falls back to entry 0 when none does,
     * so the result is never checked as valid.
     */
    public static String getFirstValidMailID(String toMailIDs[])
    {
        try {
            for (int i = 0;i < toMailIDs.length;i++){
                String mail = toMailIDs[i];
                if(isValidMailID(mail)){
                    return mail; //return first valid mail id
                 }
            }
        }catch(Exception  e)
        {
            out.log(Level.WARNING,"Exception occured at getFirstValidMailID, while getting first valid mail ID from "+ toMailIDs);
        }
        return toMailIDs[0]; // return first mail if no valid mail ID found
    }

    public static Boolean isValidMailID(String mail)
    {
       if(mail.contains("@") && mail.contains(".") &&( mail.length() > mail.lastIndexOf('.')+1)&& mail.lastIndexOf('.') > mail.lastIndexOf('@') )
       {
             return true;
       }
       return false;
    }

    // Managed App Configuration Update.
    public static Boolean getManagedAppConfigStatus(){
        // Reads MANAGED_APP_CONFIG from the first ADSMPMProperties row; returns false when the
        // table is empty or the read throws.
        try {
            DataObject mpmPropDO = CommonUtil.getPersistence().get("ADSMPMProperties", (Criteria) null);
            if(!mpmPropDO.isEmpty()) {
                Row mpmPropRow = mpmPropDO.getFirstRow("ADSMPMProperties");
                return (Boolean)mpmPropRow.get("MANAGED_APP_CONFIG");
            }
        } 
        catch (Exception e) {
            out.log(Level.WARNING, e.getMessage());
        }
        return false;  
    }
    
    /**
     * Changes the flag only on an existing first row; an empty table is left empty. updateRow
     * marks the row as changed in the DataObject, and the persistence update then writes it.
     */
    public static void enabledManagedAppConfigStatus(boolean enableFlag) {
        try {
            DataObject mpmPropDO = CommonUtil.getPersistence().get("ADSMPMProperties", (Criteria) null);
            if(!mpmPropDO.isEmpty()) {
                Row mpmPropRow = mpmPropDO.getFirstRow("ADSMPMProperties");
                mpmPropRow.set("MANAGED_APP_CONFIG",enableFlag);
                mpmPropDO.updateRow(mpmPropRow);
                CommonUtil.getPersistence().update(mpmPropDO);
            }
        } 
        catch (Exception e) {
            out.log(Level.WARNING, e.getMessage());
        } 
    }
    
    /**
     * Copies DNS_NAME, PORT and MANAGED_APP_CONFIG from the first row; returns null when the table
     * is empty or the read throws.
     */
    public static JSONObject getMPMProperties(){
        JSONObject mpmProps = null;
        try {
            String[] columns = new String[]{"DNS_NAME","PORT","MANAGED_APP_CONFIG"};
            DataObject mpmPropDO = CommonUtil.getPersistence().get("ADSMPMProperties", (Criteria) null);
            if(!mpmPropDO.isEmpty()) {
                mpmProps = new JSONObject();
                Row mpmPropRow = mpmPropDO.getFirstRow("ADSMPMProperties");
                for(int i=0; i< columns.length; i++) {
                     mpmProps.put(columns[i],mpmPropRow.get(columns[i]));
                }
            }
        } 
        catch (Exception e) {
            out.log(Level.WARNING, e.getMessage());
        }
        return mpmProps;
    }
	
	/**
	 * Audits only two remote reasons: an invalid one-time code is renamed to the otp_expired key
	 * and a profile limit to the max_limit_reached key before going to
	 * DeviceHandler.addNotificationAudit. Any other reason is ignored. notifRes is changed in
	 * place, and a missing "reason" throws, which is only logged.
	 */
	public static void addNotificationAudit(JSONObject notifRes,String mdmUserToken){
        try{
            String reason = (String)notifRes.get("reason");
            if(reason.equals("ads.installation.mdm.pushmanager_settings.profile_limit.reached") || reason.equals("ads.installation.mdm.pushmanager_settings.otp_auth.invalid")) {
                if(reason.equals("ads.installation.mdm.pushmanager_settings.otp_auth.invalid")) {
                   notifRes.put("reason","ads.configuration.mdm.users.otp_expired");
                } else {
                   notifRes.put("reason","ads.configuration.mdm.users.max_limit_reached");
                }
                DeviceHandler.addNotificationAudit(notifRes,mdmUserToken);
            }
        }catch(Exception e){
            out.log(Level.WARNING, e.getMessage());
        }
    }
    
}
