/*
 * Holds one notification template's settings, parsed from a JSON object that is either fetched by
 * id and user through NotificationTemplateHandler or handed in by the caller. Both constructors
 * set the id and then call parseNotificationTemplate, which reads the common keys and then only
 * the mail keys or SMS keys that the MODE value selects. Parse errors are logged and swallowed, so
 * a failed template leaves its fields unset. The three getters that take a map turn stored macro
 * entries into concrete recipients, looking up each SERVER_VALUE in the map and splitting the
 * result on commas.
 */
package com.calvodex.ads.fw.common.notificationtemplates;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *
 * This class is for constructing the notification template
 *
 *
 */

public class NotificationTemplate {

	private static Logger logger = Logger.getLogger("ADSLogger");

	private Long templateId;

	private String templateName;

	private String templateDescription;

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
	 * Starts as false so getDefault still returns false when parsing never runs.
	 */
	private Boolean isDefault = false;

	/**
	 * The template is fetched with false as the handler's second argument. If the fetch throws,
	 * templateId stays null. If parsing throws partway, the id is set but later fields stay null.
	 * Either way the failure is logged at INFO and not rethrown.
	 */
	public NotificationTemplate(Long templateId, Long userId) {
		try {
			JSONObject template = NotificationTemplateHandler.getInstance().getTemplate(templateId, false, userId);
			this.templateId = templateId;
			parseNotificationTemplate(template);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in NotificationTemplate constructor: " + templateId);
			e.printStackTrace();
		}
	}

	/**
	 * A null template leaves every field unset, including templateId, and logs nothing.
	 */
	public NotificationTemplate(Long templateId, JSONObject template) {
		try {
			if (template != null) {
				this.templateId = templateId;
				parseNotificationTemplate(template);
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in NotificationTemplate constructor: ");
			e.printStackTrace();
		}
	}

	/**
	 * Missing string keys become "", and a missing MODULE becomes null. A key that is present but
	 * has the wrong type makes the get call throw, and the constructor catches that. Mail and SMS
	 * fields are filled only for the matching modes; for any other mode they stay null.
	 */
	private void parseNotificationTemplate(JSONObject template) throws Exception {

		this.templateName = template.has("TEMPLATE_NAME") ? template.getString("TEMPLATE_NAME") : "";
		this.templateDescription = template.has("TEMPLATE_DESC") ? template.getString("TEMPLATE_DESC") : "";

		this.isDefault = template.optBoolean("IS_DEFAULT", false);

		// Defaulting to 0 keeps notificationMode non-null, so the equals calls below cannot fail
		// on a missing MODE.
		this.notificationMode = template.has("MODE") ? template.getInt("MODE") : 0;
		this.moduleId = template.has("MODULE") ? template.getLong("MODULE") : null;
		this.moduleName = template.has("MODULE_NAME") ? template.getString("MODULE_NAME") : "";

		if (notificationMode.equals(NotificationTemplatesConstants.Mode.MAIL.getValue()) || notificationMode.equals(NotificationTemplatesConstants.Mode.MAIL_SMS.getValue())) {
			this.mailContent = template.has("MAIL_CONTENT") ? template.getString("MAIL_CONTENT") : "";
			this.mailSubject = template.has("MAIL_SUBJECT") ? template.getString("MAIL_SUBJECT") : "";
			this.mailEditorMode = template.has("MAIL_EDITOR_MODE") ? template.getInt("MAIL_EDITOR_MODE") : 0;
			this.mailAttachmentDetails = template.has("MAIL_ATTACHMENT") ? template.getJSONArray("MAIL_ATTACHMENT") : new JSONArray();
			// Severity falls back to 2 when the template has no MAIL_SEVERITY.
			this.mailSeverity = template.has("MAIL_SEVERITY") ? template.getInt("MAIL_SEVERITY") : 2;
			this.toMailIds = template.has("TO_MAIL") ? template.getJSONArray("TO_MAIL") : new JSONArray();
			this.ccMailIds = template.has("CC_MAIL") ? template.getJSONArray("CC_MAIL") : new JSONArray();
			this.toMacros = template.has("TO_MACROS") ? template.getJSONArray("TO_MACROS") : new JSONArray();
			this.ccMacros = template.has("CC_MACROS") ? template.getJSONArray("CC_MACROS") : new JSONArray();
			// optJSONObject gives null when the key is absent or not an object, so templateConfig
			// can be null even in mail mode.
			this.templateConfig = template.optJSONObject("NOTIFICATION_TEMPLATE_CONFIG");
		}

		// MAIL_SMS passes both checks and fills both the mail group and the SMS group.
		if (notificationMode.equals(NotificationTemplatesConstants.Mode.SMS.getValue()) || notificationMode.equals(NotificationTemplatesConstants.Mode.MAIL_SMS.getValue())) {
			this.smsContent = template.has("SMS_MESSAGE") ? template.getString("SMS_MESSAGE") : "";
			this.toSmsMobiles = template.has("TO_SMS_MOBILE") ? template.getJSONArray("TO_SMS_MOBILE") : new JSONArray();
			this.toSmsMacros = template.has("TO_SMS_MACRO") ? template.getJSONArray("TO_SMS_MACRO") : new JSONArray();
		}
	}

	public String getTemplateName() {
		return templateName;
	}

	public String getTemplateDescription() {
		return templateDescription;
	}

	public String getModuleName() {
		return moduleName;
	}

	/**
	 * The getters return the stored arrays themselves, so changing a returned array changes this
	 * template.
	 */
	public JSONArray getToMailIds() {
		return toMailIds;
	}

	public JSONArray getCcMailIds() {
		return ccMailIds;
	}

	public JSONArray getToMacros() {
		return toMacros;
	}

	/**
	 * Only usable after a mail-mode parse, and every SERVER_VALUE must have a map entry. Each
	 * entry's replacement is split on commas, and every piece is appended. Pieces are not trimmed
	 * or deduplicated. Example: entry {SERVER_VALUE:"$owner"} with map {"$owner":"a@x, b@x"} gives
	 * ["a@x", " b@x"].
	 */
	public JSONArray getToMacros(Map<String, String> macroReplacementMap) throws Exception {
		JSONArray macros = new JSONArray();

		for (int i = 0; i < toMacros.length(); i++) {
			JSONObject macro = toMacros.getJSONObject(i);
			String macroValue = macro.getString("SERVER_VALUE");
			String replacedValue = macroReplacementMap.get(macroValue);

			String[] list = replacedValue.split(",");
			for (String value : list) {
				macros.put(value);
			}
		}
		return macros;
	}

	public JSONArray getCcMacros() {
		return ccMacros;
	}

	/**
	 * Same resolution as getToMacros(Map), applied to the CC macros.
	 */
	public JSONArray getCcMacros(Map<String, String> macroReplacementMap) throws Exception {
		JSONArray macros = new JSONArray();

		for (int i = 0; i < ccMacros.length(); i++) {
			JSONObject macro = ccMacros.getJSONObject(i);
			String macroValue = macro.getString("SERVER_VALUE");
			String replacedValue = macroReplacementMap.get(macroValue);

			String[] list = replacedValue.split(",");
			for (String value : list) {
				macros.put(value);
			}
		}
		return macros;
	}

	public String getMailSubject() {
		return mailSubject;
	}

	public String getMailContent() {
		return mailContent;
	}

	public JSONArray getMailAttachmentDetails() {
		return mailAttachmentDetails;
	}

	public Integer getMailSeverity() {
		return mailSeverity;
	}

	public JSONArray getToSmsMobiles() {
		return toSmsMobiles;
	}

	public JSONArray getToSmsMacros() {
		return toSmsMacros;
	}

	/**
	 * Same resolution over the SMS macros, which are only set for SMS or MAIL_SMS mode.
	 */
	public JSONArray getToSmsMacros(Map<String, String> macroReplacementMap) throws Exception {
		JSONArray macros = new JSONArray();

		for (int i = 0; i < toSmsMacros.length(); i++) {
			JSONObject macro = toSmsMacros.getJSONObject(i);
			String macroValue = macro.getString("SERVER_VALUE");
			String replacedValue = macroReplacementMap.get(macroValue);

			String[] list = replacedValue.split(",");
			for (String value : list) {
				macros.put(value);
			}
		}
		return macros;
	}

	public String getSmsContent() {
		return smsContent;
	}

	public Boolean getDefault() {
		return isDefault;
	}

	public Long getTemplateId() {
		return templateId;
	}

	public JSONObject getTemplateConfig() {
		return this.templateConfig;
	}

	/**
	 * Stores the given object as is, replacing whatever the parse set.
	 */
	public void setTemplateConfig(JSONObject object) {
		this.templateConfig = object;
	}

}
