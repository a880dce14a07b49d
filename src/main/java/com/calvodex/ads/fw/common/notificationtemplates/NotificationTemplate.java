/*
 * Loads one notification template's JSON and copies its keys into typed fields through
 * parseNotificationTemplate. The JSON is either fetched through NotificationTemplateHandler by id
 * and user or handed in directly. The MODE value decides which fields get filled. Mail recipients,
 * subject, content, attachments, severity and config are filled only for the mail and
 * mail-plus-SMS modes, and the SMS message and recipients only for the SMS and mail-plus-SMS
 * modes, so the other group stays null. Getters return the stored objects themselves, and the
 * map-taking macro getters turn stored macro entries into concrete recipient strings. Both
 * constructors log and swallow any failure, leaving the fields as far as parsing got.
 */
package com.calvodex.ads.fw.common.notificationtemplates;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationTemplate 
{
    private static final Logger LOGGER = Logger.getLogger(NotificationTemplate.class.getName());
    
    private Long templateId;
    private String templateName;
    private String templateDescription;
    /**
     * After a parse this is not null, since a missing MODE gives 0, so the equals checks in
     * parseNotificationTemplate cannot throw on it.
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
    
    private Integer mailSeverity;
    private JSONArray toSmsMobiles;
    private JSONArray toSmsMacros;
    private String smsContent;
    private Integer shareType;
    private String extendedProperties;
            
    /**
     * Starts as false, so a template built from a null JSON object, or whose fetch failed, still
     * reports false from getDefault.
     */
    private Boolean isDefault = false;
    
    public NotificationTemplate(Long templateId, Long userId)
    {
        try
        {
            // The handler call comes before templateId is assigned, so when the fetch throws,
            // templateId stays null along with every parsed field.
            JSONObject template = NotificationTemplateHandler.getInstance().getTemplate(templateId, false, userId, false);
            this.templateId = templateId;
            parseNotificationTemplate(template);
        }
        catch (Exception ex) 
        {
            LOGGER.log(Level.SEVERE, "Exception in NotificationTemplate constructor:: TemplateId:  "+templateId, ex);
        }
    }
    
    public NotificationTemplate(Long templateId, JSONObject template)
    {
        try
        {
            // A null template leaves every field unset, templateId included, instead of failing.
            if (template != null)
            {
                this.templateId = templateId;
                parseNotificationTemplate(template);
            }
        }
        catch (Exception ex) 
        {
            LOGGER.log(Level.SEVERE, "Exception in NotificationTemplate constructor: ", ex);
        }
    }
    
    private void parseNotificationTemplate(JSONObject template) throws Exception 
    {
        templateName = template.optString("TEMPLATE_NAME", "");
        templateDescription = template.optString("TEMPLATE_DESC", "");
        isDefault = template.optBoolean("IS_DEFAULT", false);

        notificationMode = template.has("MODE") ? template.getInt("MODE") : 0;
        
        // A missing MODULE key leaves moduleId null, not 0.
        moduleId = template.has("MODULE") ? Long.valueOf(template.getLong("MODULE")) : null;
        moduleName = template.optString("MODULE_NAME", "");

        if (notificationMode.equals(NotificationTemplatesConstants.Mode.MAIL.getValue()) || notificationMode.equals(NotificationTemplatesConstants.Mode.MAIL_SMS.getValue()))
        {
            mailContent = template.optString("MAIL_CONTENT", "");
            mailSubject = template.optString("MAIL_SUBJECT", "");
            mailEditorMode = template.has("MAIL_EDITOR_MODE") ? template.getInt("MAIL_EDITOR_MODE") : 0;
            // Absent array keys become fresh empty arrays, so right after a mail-mode parse these
            // list getters return arrays, not null.
            mailAttachmentDetails = template.has("MAIL_ATTACHMENT") ? template.getJSONArray("MAIL_ATTACHMENT") : new JSONArray();
            // Severity defaults to 2 when MAIL_SEVERITY is absent, while the editor mode above
            // defaults to 0.
            mailSeverity = template.has("MAIL_SEVERITY") ? template.getInt("MAIL_SEVERITY") : 2;
            toMailIds = template.has("TO_MAIL") ? template.getJSONArray("TO_MAIL") : new JSONArray();
            ccMailIds = template.has("CC_MAIL") ? template.getJSONArray("CC_MAIL") : new JSONArray();
            toMacros = template.has("TO_MACROS") ? template.getJSONArray("TO_MACROS") : new JSONArray();
            ccMacros = template.has("CC_MACROS") ? template.getJSONArray("CC_MACROS") : new JSONArray();
            // optJSONObject gives null when the key is missing or not an object, so templateConfig
            // can be null even in mail mode.
            templateConfig = template.optJSONObject("NOTIFICATION_TEMPLATE_CONFIG");
        }
        
        if (notificationMode.equals(NotificationTemplatesConstants.Mode.SMS.getValue()) || notificationMode.equals(NotificationTemplatesConstants.Mode.MAIL_SMS.getValue()))
        {
            smsContent = template.optString("SMS_MESSAGE", "");
            toSmsMobiles = template.has("TO_SMS_MOBILE") ? template.getJSONArray("TO_SMS_MOBILE") : new JSONArray();
            toSmsMacros = template.has("TO_SMS_MACRO") ? template.getJSONArray("TO_SMS_MACRO") : new JSONArray();
        }
    }
    
    public String getTemplateName() 
    {
        return templateName;
    }

    public String getTemplateDescription() 
    {
        return templateDescription;
    }

    public String getModuleName() 
    {
        return moduleName;
    }
    
    /**
     * Returns the stored array itself, so a caller that edits it changes this template's
     * recipients.
     */
    public JSONArray getToMailIds() 
    {
        return toMailIds;
    }

    public void setToMailIds(JSONArray mailIds) 
    {
        this.toMailIds = mailIds;
    }

    public JSONArray getCcMailIds() 
    {
        return ccMailIds;
    }

    public void setCcMailIds(JSONArray mailIds) 
    {
        this.ccMailIds = mailIds;
    }

    public JSONArray getToMacros() 
    {
        return toMacros;
    }    
    
    /**
     * Expands each TO macro through the map and splits the result on commas, so one macro can give
     * several addresses. For example, a map value of "a@x,b@y" adds two entries. Needs a mail-mode
     * template so toMacros is set; a macro missing from the map gives a null value and is
     * skipped.
     */
    public JSONArray getToMacros(Map<String, String> macroReplacementMap) throws Exception
    {
        JSONArray macros = new JSONArray();
        for (int i = 0; i < toMacros.length(); i++) 
        {
            JSONObject macro = toMacros.getJSONObject(i);
            // SERVER_VALUE is the map key; an entry without it is looked up under null.
            String macroValue = macro.optString("SERVER_VALUE", null);
            String replacedValue = macroReplacementMap.get(macroValue);
            if (replacedValue == null)
            {
                continue;
            }
            // split keeps blanks between commas and drops only trailing empty strings, and nothing
            // is trimmed, so "a@x, b@y," gives "a@x" and " b@y" with its leading space.
            String[] list = replacedValue.split(",");
            for (String value : list) 
            {
                macros.put(value);
            }
        }
        return macros;
    }

    public JSONArray getCcMacros() 
    {
        return ccMacros;
    }
    
    /**
     * Same expansion as getToMacros, applied to the CC macros; a macro missing from the map is
     * skipped.
     */
    public JSONArray getCcMacros(Map<String, String> macroReplacementMap) throws Exception
    {
        JSONArray macros = new JSONArray();
        for (int i = 0; i < ccMacros.length(); i++) 
        {
            JSONObject macro = ccMacros.getJSONObject(i);
            String macroValue = macro.optString("SERVER_VALUE", null);
            String replacedValue = macroReplacementMap.get(macroValue);
            if (replacedValue == null)
            {
                continue;
            }
            String[] list = replacedValue.split(",");
            for (String value : list) 
            {
                macros.put(value);
            }
        }
        return macros;
    }

    public String getMailSubject() 
    {
        return mailSubject;
    }

    public void setMailSubject(String subject) 
    {
        this.mailSubject = subject;
    }

    public String getMailContent() 
    {
        return mailContent;
    }

    public void setMailContent(String content) 
    {
        this.mailContent = content;
    }

    public JSONArray getMailAttachmentDetails() 
    {
        return mailAttachmentDetails;
    }

    public Integer getMailSeverity() 
    {
        return mailSeverity;
    }

    public JSONArray getToSmsMobiles() 
    {
        return toSmsMobiles;
    }

    public void setToSmsMobiles(JSONArray mobileNumber) 
    {
        this.toSmsMobiles = mobileNumber;
    }

    public JSONArray getToSmsMacros() 
    {
        return toSmsMacros;
    }
    
    /**
     * Expands each SMS macro's SERVER_VALUE through the map and splits the replacement on commas,
     * so a value of "98,99" adds two numbers; needs an SMS-mode template so that toSmsMacros is
     * set.
     */
    public JSONArray getToSmsMacros(Map<String, String> macroReplacementMap) throws Exception
    {
        JSONArray macros = new JSONArray();
        for (int i = 0; i < toSmsMacros.length(); i++) 
        {
            JSONObject macro = toSmsMacros.getJSONObject(i);
            String macroValue = macro.optString("SERVER_VALUE", null);
            String replacedValue = macroReplacementMap.get(macroValue);
            String[] list = replacedValue.split(",");
            for (String value : list) 
            {
                macros.put(value);
            }
        }
        return macros;
    }
    
    public String getSmsContent() 
    {
        return smsContent;
    }

    public void setSmsContent(String content) 
    {
        this.smsContent = content;
    }

    public Boolean getDefault() 
    {
        return isDefault;
    }

    public Long getTemplateId() 
    {
        return templateId;
    }
    
    public JSONObject getTemplateConfig() 
    {
        return templateConfig;
    }

    public void setTemplateConfig(JSONObject object) 
    {
        this.templateConfig = object;
    }
}
