package com.calvodex.o365.server.notificationtemplates;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.notificationtemplates.NotificationTemplate;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.o365.server.common.CommonConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns the framework's notification templates into the mail properties that MailAction sends.
 */
public class NotificationTemplateHandler {

	/**
	 * The modules that send notification templates (MODULE_NAME of ADSNotificationTemplatesModules)
	 * and the table that maps each module's entities to their templates (NOTIFICATION_TEMPLATE_ID).
	 */
	public enum Module {
		ALERT("O365AlertProfileVsNotificationTemplates", "REPORT_PROFILE_ID"),
		SEARCH("O365SearchProfileVsNotificationTemplates", "REPORT_PROFILE_ID"),
		MONITORING("O365MonitorProfileVsNotificationTemplates", "MONITOR_REPORT_PROFILE_ID"),
		SCHEDULE("O365ScheduleReportVsNotificationTemplates", "SCHEDULE_REPORT_ID");

		private final String refTableName;
		private final String refColumnName;

		Module(String refTableName, String refColumnName) {
			this.refTableName = refTableName;
			this.refColumnName = refColumnName;
		}

		public String getRefTableName() {
			return refTableName;
		}

		public String getRefColumnName() {
			return refColumnName;
		}

		/** The module of the name (case ignored); null for a name of no module here. */
		public static Module getModule(String moduleName) {
			for (Module module : values()) {
				if (module.name().equalsIgnoreCase(moduleName)) {
					return module;
				}
			}
			return null;
		}
	}

	/** The mail id of the license, read once per license; reinitCache drops it. */
	private static volatile String licenseMailId = null;

	/** Drops what is cached from the license, so the next read takes the current license. */
	public static void reinitCache() {
		licenseMailId = null;
	}

	/**
	 * The mails of the notification templates configured for the module's entity (for ALERT, the
	 * report profile), one per template, built as getMailProperties does; empty when none is
	 * configured.
	 */
	public static JSONArray getConfiguredMailProperties(String moduleName, Long entityId, long userId, Map<String, Object> macroValueMap) throws Exception {
		JSONArray mails = new JSONArray();
		Module module = Module.getModule(moduleName);
		if (module == null) {
			return mails;
		}
		DataObject mappingDO = CommonUtil.getPersistenceLite().get(module.getRefTableName(),
				new Criteria(Column.getColumn(module.getRefTableName(), module.getRefColumnName()), entityId, QueryConstants.EQUAL));
		List<Long> templateIds = new ArrayList<>();
		for (Iterator<?> rows = mappingDO.getRows(module.getRefTableName()); rows.hasNext();) {
			templateIds.add((Long) ((Row) rows.next()).get("NOTIFICATION_TEMPLATE_ID"));
		}
		if (templateIds.isEmpty()) {
			return mails;
		}
		for (NotificationTemplate template : com.calvodex.ads.fw.common.notificationtemplates.NotificationTemplateHandler.getInstance().getTemplatesProperties(templateIds, userId)) {
			mails.put(getMailProperties(template, userId, macroValueMap));
		}
		return mails;
	}

	/** The names of the modules here, as MODULE_NAME of ADSNotificationTemplatesModules holds them. */
	public static List<String> getSupportedModules() {
		List<String> modules = new ArrayList<>();
		for (Module module : Module.values()) {
			modules.add(module.name());
		}
		return modules;
	}

	/**
	 * The template ids of a MAIL_TEMPLATES array: each entry is a template id or a template object
	 * (TEMPLATE_ID as getTemplate gives it, or NOTIFICATION_TEMPLATE_ID).
	 */
	public static List<Long> getTemplateIds(JSONArray mailTemplates) {
		List<Long> templateIds = new ArrayList<>();
		if (mailTemplates != null) {
			for (int i = 0; i < mailTemplates.length(); i++) {
				Object template = mailTemplates.get(i);
				if (template instanceof JSONObject) {
					JSONObject templateJson = (JSONObject) template;
					template = templateJson.has("TEMPLATE_ID") ? templateJson.get("TEMPLATE_ID") : templateJson.get("NOTIFICATION_TEMPLATE_ID");
				}
				templateIds.add(Long.valueOf(String.valueOf(template)));
			}
		}
		return templateIds;
	}

	/** The ids of the templates mapped to the module's entity; empty for a name of no module here. */
	private static List<Long> getConfiguredTemplateIds(Module module, Long entityId) throws Exception {
		List<Long> templateIds = new ArrayList<>();
		if (module != null) {
			DataObject mappingDO = CommonUtil.getPersistenceLite().get(module.getRefTableName(),
					new Criteria(Column.getColumn(module.getRefTableName(), module.getRefColumnName()), entityId, QueryConstants.EQUAL));
			for (Iterator<?> rows = mappingDO.getRows(module.getRefTableName()); rows.hasNext();) {
				templateIds.add((Long) ((Row) rows.next()).get("NOTIFICATION_TEMPLATE_ID"));
			}
		}
		return templateIds;
	}

	/** The templates configured for the module's entity, with their properties for the user. */
	public static List<NotificationTemplate> getConfiguredTemplates(String moduleName, Long entityId, Long userId) throws Exception {
		List<Long> templateIds = getConfiguredTemplateIds(Module.getModule(moduleName), entityId);
		if (templateIds.isEmpty()) {
			return new ArrayList<>();
		}
		return com.calvodex.ads.fw.common.notificationtemplates.NotificationTemplateHandler.getInstance().getTemplatesProperties(templateIds, userId);
	}

	/** The details (as getTemplate gives them) of the templates configured for the module's entity. */
	public static JSONArray getOnlyTemplateProperties(String moduleName, Long entityId) throws Exception {
		JSONArray templates = new JSONArray();
		for (Long templateId : getConfiguredTemplateIds(Module.getModule(moduleName), entityId)) {
			templates.put(com.calvodex.ads.fw.common.notificationtemplates.NotificationTemplateHandler.getInstance().getTemplate(templateId, false, null, false));
		}
		return templates;
	}

	/**
	 * Maps the module's entity to the templates of mailTemplates (as getTemplateIds reads them), in
	 * place of those mapped before; a null array drops every mapping of the entity.
	 */
	public static void manageConfiguredTemplates(String moduleName, Long entityId, JSONArray mailTemplates) throws Exception {
		Module module = Module.getModule(moduleName);
		if (module == null) {
			return;
		}
		String table = module.getRefTableName();
		CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(table, module.getRefColumnName()), entityId, QueryConstants.EQUAL));
		List<Long> templateIds = getTemplateIds(mailTemplates);
		if (!templateIds.isEmpty()) {
			DataObject mappingDO = CommonUtil.getPersistence().constructDataObject();
			for (Long templateId : templateIds) {
				Row row = new Row(table);
				row.set(module.getRefColumnName(), entityId);
				row.set("NOTIFICATION_TEMPLATE_ID", templateId);
				mappingDO.addRow(row);
			}
			CommonUtil.getPersistence().add(mappingDO);
		}
	}

	/**
	 * The administrator's mail address: ADMIN_MAIL_ID of the mail settings, else the mail id of the
	 * license.
	 */
	public static String getAdminMailId() {
		JSONObject mailSettings = MailHandler.getMailSettings();
		if (mailSettings != null && mailSettings.has("ADMIN_MAIL_ID")) {
			return mailSettings.optString("ADMIN_MAIL_ID", null);
		}
		String mailId = licenseMailId;
		if (mailId == null) {
			mailId = LicenseManager.getLicenseDetails().optString("LICENSE_MAIL_ID", null);
			licenseMailId = mailId;
		}
		return mailId;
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
