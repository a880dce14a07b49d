package com.calvodex.o365.server.notificationtemplates;

import com.calvodex.ads.fw.common.notificationtemplates.NotificationTemplate;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.o365.server.common.CommonConstants;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns the framework's notification templates into the mail properties that MailAction sends.
 */
public class NotificationTemplateHandler {

	/**
	 * The administrator's mail address: ADMIN_MAIL_ID of the mail settings, else the mail id of the
	 * license.
	 */
	public static String getAdminMailId() {
		JSONObject mailSettings = MailHandler.getMailSettings();
		if (mailSettings != null && mailSettings.has("ADMIN_MAIL_ID")) {
			return mailSettings.optString("ADMIN_MAIL_ID", null);
		}
		return LicenseManager.getLicenseDetails().optString("LICENSE_MAIL_ID", null);
	}

	/**
	 * The mail of one template for the user: TO_ADDRESSES (the template's addresses and the
	 * addresses its TO macros stand for, comma separated), CC_ADDRESS, SUBJECT, MESSAGE, PRIORITY
	 * and the template's own configuration keys. Each %key% of the subject and message is replaced
	 * by the value of key in macroValueMap.
	 */
	public static JSONObject getMailProperties(NotificationTemplate template, Long userId, Map<String, Object> macroValueMap) throws Exception {
		Map<String, String> macros = new HashMap<>();
		if (macroValueMap != null) {
			for (Map.Entry<String, Object> macro : macroValueMap.entrySet()) {
				macros.put(macro.getKey(), macro.getValue() == null ? "" : String.valueOf(macro.getValue()));
			}
		}
		JSONObject mailProps = new JSONObject();
		JSONObject config = template.getTemplateConfig();
		if (config != null) {
			for (String key : config.keySet()) {
				mailProps.put(key, config.get(key));
			}
		}
		JSONArray to = new JSONArray();
		addAll(to, template.getToMailIds());
		addAll(to, expandMacros(template.getToMacros(), macros));
		mailProps.put("TO_ADDRESSES", join(to));
		JSONArray cc = new JSONArray();
		addAll(cc, template.getCcMailIds());
		addAll(cc, expandMacros(template.getCcMacros(), macros));
		if (cc.length() > 0) {
			String[] ccAddresses = new String[cc.length()];
			for (int i = 0; i < cc.length(); i++) {
				ccAddresses[i] = cc.getString(i);
			}
			mailProps.put("CC_ADDRESS", ccAddresses);
		}
		mailProps.put("SUBJECT", replaceMacros(template.getMailSubject(), macros));
		mailProps.put("MESSAGE", replaceMacros(template.getMailContent(), macros));
		// Severity 1 is high and 3 is low; 2, the default, sets no priority.
		Integer severity = template.getMailSeverity();
		if (severity != null && severity != 2) {
			mailProps.put("PRIORITY", severity == 1 ? MailAction.PRIORITY_HIGH : MailAction.PRIORITY_LOW);
		}
		mailProps.put("NOTIFICATION_TEMPLATE_ID", template.getTemplateId());
		CommonConstants.logger.log(Level.FINE, "NotificationTemplateHandler - mail of template " + template.getTemplateId() + " built for user " + userId);
		return mailProps;
	}

	/** The addresses the macros (SERVER_VALUE of each) stand for; a macro without a value gives none. */
	private static JSONArray expandMacros(JSONArray templateMacros, Map<String, String> macros) {
		JSONArray values = new JSONArray();
		if (templateMacros != null) {
			for (int i = 0; i < templateMacros.length(); i++) {
				String value = macros.get(templateMacros.getJSONObject(i).optString("SERVER_VALUE", null));
				if (value != null) {
					for (String address : value.split(",")) {
						values.put(address);
					}
				}
			}
		}
		return values;
	}

	private static void addAll(JSONArray to, JSONArray values) {
		if (values != null) {
			for (int i = 0; i < values.length(); i++) {
				String value = values.optString(i, "").trim();
				if (!value.isEmpty()) {
					to.put(value);
				}
			}
		}
	}

	private static String join(JSONArray values) {
		StringBuilder joined = new StringBuilder();
		for (int i = 0; i < values.length(); i++) {
			if (i > 0) {
				joined.append(',');
			}
			joined.append(values.getString(i));
		}
		return joined.toString();
	}

	private static String replaceMacros(String text, Map<String, String> macros) {
		if (text == null) {
			return null;
		}
		for (Map.Entry<String, String> macro : macros.entrySet()) {
			String key = macro.getKey();
			text = text.replace(key.startsWith("%") ? key : "%" + key + "%", macro.getValue());
		}
		return text;
	}
}
