/*
 * Holds one notification template read from a JSON record and turns it back into a display JSON
 * object. The constructor copies the common keys, then fills the email fields when the format id
 * is the email or both id, and the SMS fields when it is the SMS or both id. serializeToJsonObject
 * writes out the same format-dependent groups, so fields of an unused format stay null and are
 * never emitted. The Automation module also gets notify-about flags and a single-notify flag.
 * getAllMacros is a standalone helper that pulls %-delimited macro names out of a message.
 */
package com.adventnet.sym.adsm.common.server.admin.notification;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationTemplate {

    //Common Properties
    Long templateId;
    String  name;
    String  description;
    String  moduleName;
    /**
     * Decides which recipient and content groups are filled and serialized; it is compared with
     * equals against the NotificationConstants format ids.
     */
    Integer templateFormatId;
    //Email and SMS Specific Properties
    JSONObject recipientToTechnicians;
    JSONArray recipientToMacros;
    JSONArray recipientToMailIds;
    JSONObject recipientCcTechnicians;
    JSONArray recipientCcMacros;
    JSONArray recipientCcMailIds;
    JSONArray recipientMobileNos;
    JSONArray recipientSMSMacros;
    String subject;
    String content;
    String smsContent;
    String mailPriority;
    String attachmentFormatType;
    /**
     * Built only for the Automation module when the JSON carries SEND_NOTIFICATION_ABOUT;
     * otherwise it stays null.
     */
    Hashtable sendNotificationAbout;
    Boolean isSingleNotify;
    String attachmentType;

    public NotificationTemplate(){

    }
    
    /**
     * Missing string keys default to empty strings, missing recipient keys to empty JSON
     * containers, and a missing format id to 0. Any exception, such as a value failing a cast, is
     * printed and stops the copying at that point, so later fields keep their Java defaults.
     */
    public NotificationTemplate(Long templateId,JSONObject json){
        try {
            this.templateId=templateId;
            name=json.has("MGMT_NOTIFY_TEMPLATE_NAME") ? json.getString("MGMT_NOTIFY_TEMPLATE_NAME"): "";
            description = json.has("DESCRIPTION") ? json.getString("DESCRIPTION") : "";
            moduleName= json.has("MODULE_NAME") ? json.getString("MODULE_NAME") : "";
            // The value must already be an Integer in the JSON; a numeric string fails the cast
            // and jumps to the catch.
            templateFormatId = json.has("FORMAT_ID") ? (Integer)json.get("FORMAT_ID") : 0;
            
            
            //Email Specific Properties
            if(templateFormatId.equals(NotificationConstants.EMAIL_FORMAT_ID) || templateFormatId.equals(NotificationConstants.BOTH_FORMAT_ID)){
            	recipientToTechnicians = json.has("loginIds")?(JSONObject)json.get("loginIds"):new JSONObject();
                recipientCcTechnicians = json.has("ccLoginIds")?(JSONObject)json.get("ccLoginIds"):new JSONObject();
                recipientToMacros = json.has("emailMacros")?(JSONArray)json.get("emailMacros"):new JSONArray();
                recipientCcMacros = json.has("ccEmailMacros")?(JSONArray)json.get("ccEmailMacros"):new JSONArray();
                recipientToMailIds = json.has("customEmails")?(JSONArray)json.get("customEmails"):new JSONArray();
                recipientCcMailIds = json.has("ccCustomEmails")?(JSONArray)json.get("ccCustomEmails"):new JSONArray();
                subject = json.has("subject")?json.getString("subject") : "";
                content = json.has("content")?json.getString("content") : "";
                // toString lets the priority arrive as either a number or a string.
                mailPriority = json.has("mailPriority")?json.get("mailPriority").toString() : "";
                // Unlike the other email strings, the two attachment settings default to null
                // rather than an empty string.
                attachmentFormatType = json.has("format")?json.getString("format") : null;
                attachmentType = json.has("attachmentType")?json.getString("attachmentType") : null;
            }
            
            //SMS Specific Properties
            if(templateFormatId.equals(NotificationConstants.SMS_FORMAT_ID) || templateFormatId.equals(NotificationConstants.BOTH_FORMAT_ID)){
                recipientMobileNos = json.has("mobileNos")?(JSONArray)json.get("mobileNos") : new JSONArray();
                recipientSMSMacros = json.has("smsMacros")?(JSONArray)json.get("smsMacros") : new JSONArray();
                // A template in both formats keeps the email body in content and the SMS text in
                // smsContent; an SMS-only template has its SMS text in both.
                smsContent = json.has("smsContent")?json.getString("smsContent") : "";
                if (templateFormatId.equals(NotificationConstants.SMS_FORMAT_ID)) {
                    content = smsContent;
                }
            }

            // equalsIgnoreCase is called on the literal, so a null module name cannot throw here.
            // Each of the three flags is read with get and cast to Boolean, so all three keys are
            // expected inside the nested object.
            if ("Automation".equalsIgnoreCase(moduleName) && json.has( "SEND_NOTIFICATION_ABOUT" ) ) {
                JSONObject sendNotificationAboutJson = (JSONObject )json.get( "SEND_NOTIFICATION_ABOUT" );
                sendNotificationAbout = new Hashtable();
                sendNotificationAbout.put("IS_NOTIFY_ON_AUTOMATION_NOT_STARTED",(Boolean) sendNotificationAboutJson.get( "IS_NOTIFY_ON_AUTOMATION_NOT_STARTED" ));
                sendNotificationAbout.put("IS_NOTIFY_ON_AUTOMATION_FAILURE",(Boolean) sendNotificationAboutJson.get( "IS_NOTIFY_ON_AUTOMATION_FAILURE" ) );
                sendNotificationAbout.put("IS_NOTIFY_ON_AUTOMATION_SUCCESS",(Boolean) sendNotificationAboutJson.get( "IS_NOTIFY_ON_AUTOMATION_SUCCESS" ) );
            }
            // True only when the module is Automation in any letter case and isSingleNotify is
            // present and true; every other template gets false.
            isSingleNotify = moduleName.equalsIgnoreCase("Automation") && (json.has("isSingleNotify") && json.getBoolean("isSingleNotify"));

        }catch(Exception e){
            e.printStackTrace();
        }
        
    }


    public Hashtable getSendNotificationAbout() {
        return sendNotificationAbout;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getModuleName() {
        return moduleName;
    }

    public String getSubject() {
        return subject;
    }

    public String getContent() {
        return content;
    }

    public String getSmsContent() {
        return smsContent;
    }

    /**
     * Exact match only: a template in both formats returns false here and true from
     * isBothTemplate, so a caller asking whether email is sent must check both.
     */
    public boolean isEmailTemplate(){
        if(templateFormatId.equals(NotificationConstants.EMAIL_FORMAT_ID)){
            return true;
        }
        return false;
    }

    public boolean isSMSTemplate(){
        if(templateFormatId.equals(NotificationConstants.SMS_FORMAT_ID)){
            return true;
        }
        return false;
    }

    public boolean isBothTemplate(){
        if(templateFormatId.equals(NotificationConstants.BOTH_FORMAT_ID)){
            return true;
        }
        return false;
    }

    public JSONObject getRecipientToTechnicians() {
        return recipientToTechnicians;
    }

    public JSONObject getRecipientCcTechnicians() {
        return recipientCcTechnicians;
    }

    public JSONArray getRecipientToMacros() {
        return recipientToMacros;
    }

    public JSONArray getRecipientCcMacros() {
        return recipientCcMacros;
    }

    public JSONArray getRecipientToMailIds() {
        return recipientToMailIds;
    }

    public JSONArray getRecipientCcMailIds() {
        return recipientCcMailIds;
    }

    public String getAttachmentFormatType(){
        return attachmentFormatType;
    }

    public String getAttachmentType(){
        return attachmentType;
    }

    public String getMailPriority(){
        return mailPriority;
    }

    public JSONArray getRecipientMobileNos() {
        return recipientMobileNos;
    }

    public JSONArray getRecipientSMSMacros() {
        return recipientSMSMacros;
    }

    /**
     * Scans for pairs of % signs and collects the text between them. Example: "Dear %FIRST_NAME%
     * %LAST_NAME%" yields FIRST_NAME and LAST_NAME. An unmatched trailing % ends the scan, and an
     * empty "%%" adds nothing.
     */
    public ArrayList<String> getAllMacros(String message){
        ArrayList<String> ldapNames = new ArrayList<String>();
        int firstIndex=message.indexOf("%");
        while(firstIndex != -1 && firstIndex<message.length()){
            int nextIndex=message.indexOf("%",firstIndex+1);
            if(nextIndex==-1){ break;}
            String ldapName=message.substring(firstIndex+1,nextIndex);
            // A span starting with 0A is not taken as a macro, and its closing % is reused as the
            // next opening one. Example: "a%0Ab%NAME%" skips "0Ab" and then finds NAME.
            if(!ldapName.startsWith("0A")){  // 0A - Allow % encoding
                if(ldapName!= null && ldapName.length()!= 0){
                    ldapNames.add(ldapName);
                }
                // Otherwise scanning restarts after the closing %, so the text between two macros
                // is never read as a macro.
                firstIndex=message.indexOf("%",nextIndex+1);
            }else{
                firstIndex=nextIndex;
            }
        }
        return ldapNames;
    }

    /**
     * Builds the client-facing view; any exception is printed and the object is returned with only
     * the keys put before it.
     */
    public JSONObject serializeToJsonObject(){
        JSONObject json = new JSONObject();
        try {
            json.put("templateId", templateId);
            String templateName=name;
            // Names over 75 characters are cut to 72 plus "...", which keeps the result at 75; an
            // 80-character name becomes its first 72 characters followed by the ellipsis.
            if(templateName.length()>75) {
            	templateName = templateName.substring(0, 72)+"...";
           }
            json.put("name", templateName);
            json.put("description", description);
            json.put("content", content);
            json.put("moduleName", moduleName);
            json.put("templateFormatId", templateFormatId);
            json.put("isEmailTemplate", isEmailTemplate());
            json.put("isSMSTemplate", isSMSTemplate());
            json.put("isBothTemplate", isBothTemplate());
            json.put("isSingleNotify", isSingleNotify);
            // The email group is written for the email and both formats, and the SMS group for SMS
            // and both, matching the constructor. smsContent is not written; for SMS-only
            // templates the SMS text travels in content.
            if(templateFormatId.equals(NotificationConstants.EMAIL_FORMAT_ID) || templateFormatId.equals(NotificationConstants.BOTH_FORMAT_ID)){
                json.put("subject", subject);
                json.put("recipientToTechnicians", recipientToTechnicians);
                json.put("recipientCcTechnicians", recipientCcTechnicians);
                json.put("recipientToMacros", recipientToMacros);
                json.put("recipientCcMacros", recipientCcMacros);
                json.put("recipientToMailIds", recipientToMailIds);
                json.put("recipientCcMailIds", recipientCcMailIds);
                json.put("attachmentFormatType", attachmentFormatType);
                json.put("attachmentType", attachmentType);
                json.put("mailPriority", mailPriority);
            }
            if(templateFormatId.equals(NotificationConstants.SMS_FORMAT_ID) || templateFormatId.equals(NotificationConstants.BOTH_FORMAT_ID)){
                json.put("recipientMobileNos", recipientMobileNos);
                json.put("recipientSMSMacros", recipientSMSMacros);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Rechecks the module name, so a template whose module is not Automation reports false even if
     * the flag was set.
     */
    public Boolean getIsSingleNotify() {
        return ((moduleName != null) && moduleName.equalsIgnoreCase( "Automation" ) && isSingleNotify);
    }
}
