/*
 * Loads one notification template as a JSON object and copies its keys into typed fields. The
 * template comes either from NotificationTemplateHandler for a given user or from a JSON object
 * the caller already holds. Both constructors set the id first and then run the same parser. The
 * parser fills the mail fields only for mail modes and the SMS fields only for SMS modes, so the
 * other channel's fields stay null. Fetch and parse failures are logged and swallowed, which
 * leaves a partly filled object instead of throwing. The macro-expanding getters turn the stored
 * macro lists into concrete recipients, using a placeholder-to-value map supplied on each call.
 */
package com.calvodex.ads.fw.common.notificationtemplates;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationTemplate {

    private static Logger logger = Logger.getLogger("ADSLogger");
    private Long templateId;
    private String templateName;
    private String templateDescription;
    /**
     * Decides which channel's fields get parsed, and is 0 when the JSON has no MODE key.
     */
    private Integer notificationMode;
    private Long moduleId;
    private String moduleName;
    private Long createdBy;
    private Long modifiedBy;
    private Long creationTimeInMillis;
    private Long modifiedTimeInMillis;
    private JSONArray toMailIds;
    private JSONArray ccMailIds;
    private JSONArray toMacros;
    private JSONArray ccMacros;
    private String mailSubject;
    private String mailContent;
    private Integer mailEditorMode;
    private JSONArray mailAttachmentDetails;
    private JSONObject templateConfig;
    /**
     * Set to 2 when a mail-mode template has no MAIL_SEVERITY key.
     */
    private Integer mailSeverity;
    private JSONArray toSmsMobiles;
    private JSONArray toSmsMacros;
    private String smsContent;
    private Integer shareType;
    private String extendedProperties;
    /**
     * Starts false so it is non-null even when parsing never runs, as with a null template.
     */
    private Boolean isDefault = false;

    /**
     * Fetches the template for the user with the Boolean.FALSE flag and then parses it. If the
     * fetch throws, templateId stays null. If parsing throws after the id is set, the id is kept
     * and only the keys read before the failure are filled. Nothing is rethrown, so a caller can
     * tell a failed load from a sparse template only by its null fields.
     */
    public NotificationTemplate(Long notificationTemplateId, Long userId) {
        try {
            JSONObject template = NotificationTemplateHandler.getInstance().getTemplate(notificationTemplateId, Boolean.FALSE,userId);

            this.templateId = notificationTemplateId;

            parseNotificationTemplate(template);

        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in NotificationTemplate constructor: " + notificationTemplateId);
            e.printStackTrace();
        }
    }

    /**
     * Builds from an already-loaded JSON object. A null template returns before the id is set, so
     * every field except isDefault stays null.
     */
    public NotificationTemplate(Long notificationTemplateId,JSONObject template){
        try {
            if(template == null){
                return;
            }

            this.templateId = notificationTemplateId;

            parseNotificationTemplate(template);

        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in NotificationTemplate constructor: ");
            e.printStackTrace();
        }
    }

    /**
     * Missing string keys fall back to an empty string and missing list keys to a new empty
     * JSONArray, so a channel's list fields are non-null whenever its mode branch ran. getInt,
     * getLong and getJSONArray throw JSONException when a key is present but holds the wrong type,
     * and the parse stops at that key.
     */
    private void parseNotificationTemplate(JSONObject template) throws Exception {
        templateName = template.optString("TEMPLATE_NAME","");
        templateDescription = template.optString("TEMPLATE_DESC","");
        isDefault = template.optBoolean("IS_DEFAULT", false);
        // The default of 0 matches neither branch below unless one of the Mode constants has that
        // value, in which case no mail or SMS field is filled.
        notificationMode = template.has("MODE") ? template.getInt("MODE") : 0;
        // moduleId stays null, not 0, when MODULE is missing.
        moduleId = template.has("MODULE") ? Long.valueOf(template.getLong("MODULE")) : null;
        moduleName = template.optString("MODULE_NAME","");
        // MAIL_SMS appears in both checks, so a combined template gets both the mail fields and
        // the SMS fields.
        if(notificationMode.equals(NotificationTemplatesConstants.Mode.MAIL.getValue()) || notificationMode.equals(NotificationTemplatesConstants.Mode.MAIL_SMS.getValue())) {
            mailContent = template.optString("MAIL_CONTENT","");
            mailSubject = template.optString("MAIL_SUBJECT","");
            mailEditorMode = template.has("MAIL_EDITOR_MODE") ? template.getInt("MAIL_EDITOR_MODE") : 0;
            mailAttachmentDetails = template.has("MAIL_ATTACHMENT") ? template.getJSONArray("MAIL_ATTACHMENT") : new JSONArray();
            mailSeverity = template.has("MAIL_SEVERITY") ? template.getInt("MAIL_SEVERITY") : 2;
            toMailIds = template.has("TO_MAIL") ? template.getJSONArray("TO_MAIL") : new JSONArray();
            ccMailIds = template.has("CC_MAIL") ? template.getJSONArray("CC_MAIL") : new JSONArray();
            toMacros = template.has("TO_MACROS") ? template.getJSONArray("TO_MACROS") : new JSONArray();
            ccMacros = template.has("CC_MACROS") ? template.getJSONArray("CC_MACROS") : new JSONArray();
            // optJSONObject gives null when the key is missing or does not hold an object, so
            // templateConfig can be null even in a mail mode.
            templateConfig = template.optJSONObject("NOTIFICATION_TEMPLATE_CONFIG");
        }
        if(notificationMode.equals(NotificationTemplatesConstants.Mode.SMS.getValue()) || notificationMode.equals(NotificationTemplatesConstants.Mode.MAIL_SMS.getValue())) {
            smsContent = template.optString("SMS_MESSAGE","");
            toSmsMobiles = template.has("TO_SMS_MOBILE") ? template.getJSONArray("TO_SMS_MOBILE") : new JSONArray();
            toSmsMacros = template.has("TO_SMS_MACRO") ? template.getJSONArray("TO_SMS_MACRO") : new JSONArray();
        }

    }

    public String getTemplateName() {
        return this.templateName;
    }
    public String getTemplateDescription() {
        return this.templateDescription;
    }
    public String getModuleName() {
        return this.moduleName;
    }
    /**
     * Returns the stored array itself, so changes the caller makes show up in this object.
     */
    public JSONArray getToMailIds() {
        return this.toMailIds;
    }
    public void setToMailIds(JSONArray toMailIds) {
        this.toMailIds = toMailIds;
    }
    public JSONArray getCcMailIds() {
        return this.ccMailIds;
    }

    public void setCcMailIds(JSONArray ccMailIds ) {
        this.ccMailIds = ccMailIds ;
    }
    public JSONArray getToMacros() {
        return this.toMacros;
    }
    /**
     * Expands each TO macro into recipients. SERVER_VALUE is the lookup key and the mapped value
     * is split on commas, so "a@x,b@y" adds two entries. A macro with no map entry or no
     * SERVER_VALUE gives a null value and is skipped. toMacros is null when the mode
     * has no mail.
     */
    public JSONArray getToMacros(Map<String, String> pholdervaluemap) throws Exception{
        JSONArray list = new JSONArray();

        for (int i = 0; i < this.toMacros.length(); i++) {
            JSONObject value = this.toMacros.getJSONObject(i);
            String svalue = value.optString("SERVER_VALUE",null);
            String phvalue = pholdervaluemap.get(svalue);
            if (phvalue == null) {
                continue;
            }
            String[] values = phvalue.split(",");
            for(String val:values){
                list.put(val);
            }

        }
        return list;
    }
    public JSONArray getCcMacros() {
        return this.ccMacros;
    }
    /**
     * Same expansion as the TO macros, applied to CC macros, with the same null-value skip and
     * non-mail-mode failure.
     */
    public JSONArray getCcMacros(Map<String, String> pholdervaluemap) throws Exception{
        JSONArray list = new JSONArray();

        for (int i = 0; i < this.ccMacros.length(); i++) {
            JSONObject value = this.ccMacros.getJSONObject(i);
            String svalue = value.optString("SERVER_VALUE",null);
            String phvalue = pholdervaluemap.get(svalue);
            if (phvalue == null) {
                continue;
            }
            String[] values = phvalue.split(",");
            for(String val:values){
                list.put(val);
            }

        }
        return list;
    }

    public String getMailSubject() {
        return this.mailSubject;
    }
    public void setMailSubject(String mailSubject) {
        this.mailSubject = mailSubject;
    }
    public String getMailContent() {
        return this.mailContent;
    }
    public void setMailContent(String mailContent) {
        this.mailContent = mailContent;
    }
    public JSONArray getMailAttachmentDetails() {
        return this.mailAttachmentDetails;
    }
    public Integer getMailSeverity() {
        return this.mailSeverity;
    }
    public JSONArray getToSmsMobiles() {
        return this.toSmsMobiles;
    }
    public void setToSmsMobiles(JSONArray toSmsMobiles) {
        this.toSmsMobiles = toSmsMobiles;
    }
    public JSONArray getToSmsMacros() {
        return this.toSmsMacros;
    }
    /**
     * Expands each SMS macro by looking up its SERVER_VALUE in the map and splitting the mapped
     * value on commas, so "555,556" adds two numbers.
     */
    public JSONArray getToSmsMacros(Map<String, String> pholdervaluemap) throws Exception{
        JSONArray list = new JSONArray();

        for (int i = 0; i < this.toSmsMacros.length(); i++) {
            JSONObject value = this.toSmsMacros.getJSONObject(i);
            String svalue = value.optString("SERVER_VALUE",null);
            String phvalue = pholdervaluemap.get(svalue);
            // String.split drops trailing empty strings but keeps inner ones. "a,,b" therefore
            // adds three entries with an empty one in the middle, and "a,b," adds two.
            String[] values = phvalue.split(",");
            for(String val:values){
                list.put(val);
            }
        }

        return list;
    }
    public String getSmsContent() {
        return this.smsContent;
    }
    public void setSmsContent(String smsContent) {
        this.smsContent = smsContent;
    }
 public Boolean getDefault() {
     return this.isDefault;
 }

    public Long getTemplateId() {
        return this.templateId;
    }
    /**
     * Null when the mode has no mail or when NOTIFICATION_TEMPLATE_CONFIG was absent or not an
     * object.
     */
    public JSONObject getTemplateConfig(){
        return templateConfig;
    }
    public void setTemplateConfig(JSONObject templateConfig){
        this.templateConfig = templateConfig;
    }
}
