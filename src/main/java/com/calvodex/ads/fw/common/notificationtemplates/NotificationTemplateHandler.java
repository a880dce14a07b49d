/*
 * Loads, saves, copies, shares and deletes notification templates kept in a main template table
 * plus child tables for mail content, SMS content, mail and SMS recipients, recipient macros,
 * config values, shares and file attachments. Reads run one wide left-joined query from
 * getNotificationTemplateSelectQuery, and static helpers then pick the rows for one template id
 * out of that DataObject into a JSON object under keys such as MAIL_CONTENT, TO_MAIL or
 * TO_SMS_MACRO. saveTemplate reads those same keys back: it validates, queues rows into one
 * DataObject through the save helpers and persists them with a single add or update. Many calls go
 * through getInstance(), so a subclass named by configuration can replace queries, share defaults
 * and the assigned-template lookup. Uploaded files start as temporary rows and are bound to a
 * template when it is saved.
 */
package com.calvodex.ads.fw.common.notificationtemplates;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.google.common.collect.Sets;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.db.util.DBUtilHandler;
import com.calvodex.ads.fw.common.delegation.EndpointInterface;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.util.StringUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.collections4.bidimap.DualTreeBidiMap;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationTemplateHandler {

	private static final Logger LOGGER = Logger.getLogger(NotificationTemplateHandler.class.getName());
	private String relativeEmberAppDir;
	private String webAppContext;

	public String getRelativeEmberAppDirectory() {
		return relativeEmberAppDir;
	}

	public String getWebAppContext() {
		return webAppContext;
	}

	public void setRelativeEmberAppDir(String relativeEmberAppDir) {
		this.relativeEmberAppDir = relativeEmberAppDir;
	}

	public void setWebAppContext(String webAppContext) {
		this.webAppContext = webAppContext;
	}

	/**
	 * Holds the single handler built by getInstance; volatile so a thread that sees it non-null
	 * also sees the fully constructed object in the double-checked lock below.
	 */
	private static volatile NotificationTemplateHandler notificationTemplateHandler = null;

	/**
	 * Double-checked locking: the unsynchronized check keeps later calls cheap, and the second
	 * check inside the lock stops two threads from both building a handler. If construction
	 * throws, the error is logged, null is returned and the field stays null, so the next call
	 * tries again.
	 */
	public static NotificationTemplateHandler getInstance() {
		if (notificationTemplateHandler == null) {
			try {
				synchronized (NotificationTemplateHandler.class) {
					if (notificationTemplateHandler == null) {
						// A non-blank class name from ObjectFactory is loaded by reflection and
						// cast to this type, so it must be this class or a subclass with a public
						// no-argument constructor; a blank name falls back to the base handler.
						String className = ObjectFactory.getImplClass("NOTIFICATION_TEMPLATES");
						notificationTemplateHandler = StringUtils.isNotBlank(className) ? (NotificationTemplateHandler) Class.forName(className).newInstance() : new NotificationTemplateHandler();
					}
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception while creating notification template handler", e);
			}
		}
		return notificationTemplateHandler;
	}

	/**
	 * Same as the four-argument form with isEdit set to false.
	 */
	public JSONObject getTemplate(Long templateId, boolean getAssignedCriteria, Long userId) {
		return getTemplate(templateId, getAssignedCriteria, userId, false);
	}

	// get single mail template details
	public JSONObject getTemplate(Long templateId, boolean getAssignedCriteria, Long userId, boolean isEdit) {
		// The result is filled step by step, so on an exception the caller gets whatever keys were
		// put before the failure rather than an exception; a missing template gives only eSTATUS.
		JSONObject template = new JSONObject();
		try {
			ADSResourceBundle rb;
			// The per-user bundle translates name and description; when userId is null the default
			// bundle is used.
			if(userId != null){
				rb = I18N.getInstance().getBundle(userId);
			} else{
				rb = I18N.getInstance().getBundle();
			}

			Criteria criteria = new Criteria(Column.getColumn("ADSNotificationTemplates", "NOTIFICATION_TEMPLATE_ID"), templateId, QueryConstants.EQUAL);
			// Goes through getInstance() so a subclass override of the select query is used here
			// too.
			SelectQuery query = getInstance().getNotificationTemplateSelectQuery();
			query.setCriteria(criteria);
			DataObject obj = DBHandler.getPersistenceLiteObject().get(query);

			if (!obj.isEmpty()) {
				// The criteria on NOTIFICATION_TEMPLATE_ID limits the fetch to this one template,
				// so the first template row is the one asked for.
				Row row = obj.getFirstRow("ADSNotificationTemplates");
				Integer mode = (Integer) row.get("NOTIFICATION_MODE");
				Long module = (Long) row.get("MODULE_ID");
				String templateName = (String) row.get("TEMPLATE_NAME");
				String templateDesc = (String) row.get("TEMPLATE_DESCRIPTION");
				template.put("TEMPLATE_ID", row.get("NOTIFICATION_TEMPLATE_ID").toString());
				if(templateName != null) {
					// Unlike getTemplates, the name and description are always passed through the
					// bundle here, whether or not the template is a default one.
					template.put("TEMPLATE_NAME", rb.getString(templateName));
				}
				if(templateDesc != null) {
					template.put("TEMPLATE_DESC", rb.getString(templateDesc));
				}
				// IS_DEFAULT must be put before getMailContent runs, because that helper reads it
				// from the same JSON object to decide whether to translate content and subject.
				template.put("IS_DEFAULT", row.get("IS_DEFAULT"));
				template.put("MODE", mode);
				// MODULE is written as a string; NotificationTemplate reads it back with getLong,
				// which org.json also accepts from a numeric string.
				template.put("MODULE", module.toString());
				Object createdBy = row.get("CREATED_BY_USER_ID");
				template.put("CREATED_BY_USER_ID", createdBy == null ? null : createdBy.toString());
				template.put("SHOW_PRIORITY",true);
				// MAIL_SMS satisfies both this check and the SMS check below, so a combined
				// template gets both the mail and the SMS keys.
				if (mode.intValue() == NotificationTemplatesConstants.Mode.MAIL.getValue() || mode.intValue() == NotificationTemplatesConstants.Mode.MAIL_SMS.getValue()) {
					getMailContent(obj, templateId, template);
					getMailRecipients(obj, templateId, template);
				}
				if (mode.intValue() == NotificationTemplatesConstants.Mode.SMS.getValue() || mode.intValue() == NotificationTemplatesConstants.Mode.MAIL_SMS.getValue()) {
					getSMSContent(obj, templateId, template);
					getSMSRecipients(obj, templateId, template);
				}

				// A null template id makes the helper read every config row in the DataObject,
				// which works here only because the query fetched a single template; getTemplates
				// passes the id instead.
				getNotificationTemplateConfig(obj, null, template);

				Row moduleRow = obj.getFirstRow("ADSNotificationTemplatesModules");
				template.put("MODULE_NAME", moduleRow.get("MODULE_NAME"));
				List<String> fileList = new ArrayList<String>();
				// Inline images come from the attachment rows already fetched by the joined query,
				// filtered in memory to this template and to the INLINE_IMAGE type; file
				// attachments of the other type are handled by getMailContent.
				Criteria inlineImageCriteria = new Criteria(Column.getColumn("ADSNotificationTemplatesFileAttachments", "NOTIFICATION_TEMPLATE_ID"), templateId, QueryConstants.EQUAL)
						.and((new Criteria(Column.getColumn("ADSNotificationTemplatesFileAttachments", "ATTACHMENT_TYPE"), NotificationTemplatesConstants.FileAttachmentType.INLINE_IMAGE.getValue(), QueryConstants.EQUAL)));
				Iterator iterator = obj.getRows("ADSNotificationTemplatesFileAttachments", inlineImageCriteria);
				if(iterator != null) {
					while (iterator.hasNext()) {
						Row fileRow = (Row) iterator.next();
						String fileKey = (String) fileRow.get("FILE_KEY");
						fileList.add(fileKey);
					}
				}
				template.put("INLINE_IMAGES", fileList);
				if(getAssignedCriteria){
					// IS_TEMPLATE_ASSIGNED is true when the assigned-template lookup returns a
					// non-empty array for this single id.
					template.put("IS_TEMPLATE_ASSIGNED",getInstance().getAssignedTemplates(new Long[]{templateId}).length()>0);
				}
			}
			else {
				template.put("eSTATUS", rb.getString("ads.notification_template.template_deleted"));
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while fetching mail templates ",e);
		}

		return template;
	}

	// -- get templates api
	public JSONArray getTemplates(Object templateIds, JSONObject filter,Long userId) throws Exception {
		// Unlike getTemplate, errors here propagate to the caller. templateIds is passed straight
		// into an IN criteria, so it may be an array such as the one getTemplatesProperties
		// builds; null means no id restriction and only the filter applies.
		JSONArray templates = new JSONArray();
		ADSResourceBundle rb;
		if(userId != null){
			rb = I18N.getInstance().getBundle(userId);
		} else{
			rb = I18N.getInstance().getBundle();
		}
		Criteria templateCrit = null;
		if (templateIds != null) {
			templateCrit = new Criteria(Column.getColumn("ADSNotificationTemplates", "NOTIFICATION_TEMPLATE_ID"), templateIds, QueryConstants.IN);
		}
		// Filter criteria come from getSelectionCriteria through getInstance(), then are combined
		// with the id criteria by DBUtil.andCriteria before being set on the query.
		Criteria filterCriteria = getInstance().getSelectionCriteria(filter,userId);
		templateCrit = DBUtil.andCriteria(templateCrit, filterCriteria);
		SelectQuery query = getInstance().getNotificationTemplateSelectQuery();
		query.setCriteria(templateCrit);
		DataObject obj = DBHandler.getPersistenceLiteObject().get(query);

		if (!obj.isEmpty()) {
			// The DataObject may hold rows for many templates, so each child-row helper below is
			// given currTemplateId to pick out only this template's rows.
			Iterator rows = obj.getRows("ADSNotificationTemplates");
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				Integer mode = (Integer) row.get("NOTIFICATION_MODE");
				Long module = (Long) row.get("MODULE_ID");
				Long currTemplateId = (Long) row.get("NOTIFICATION_TEMPLATE_ID");
				String templateName = (String) row.get("TEMPLATE_NAME");
				String templateDesc = (String) row.get("TEMPLATE_DESCRIPTION");
				Boolean isDefaultTemplate = (Boolean) row.get("IS_DEFAULT");
				JSONObject template = new JSONObject();
				template.put("TEMPLATE_ID", currTemplateId.toString());
				if(templateName != null) {
					// Default templates store resource keys in name and description and are shown
					// translated; user templates are shown exactly as saved.
					template.put("TEMPLATE_NAME", isDefaultTemplate ? rb.getString(templateName) : templateName);
				}
				if(templateDesc != null) {
					template.put("TEMPLATE_DESC", isDefaultTemplate ? rb.getString(templateDesc) : templateDesc);
				}
				template.put("IS_DEFAULT", isDefaultTemplate);
				template.put("MODE", mode);
				template.put("MODULE", module.toString());
				Object createdBy = row.get("CREATED_BY_USER_ID");
				template.put("CREATED_BY_USER_ID", createdBy == null ? null : createdBy.toString());
				template.put("SHARE_TYPE", row.get("SHARE_TYPE"));
				// VIEW_ONLY mirrors IS_DEFAULT, so default templates are marked read-only for the
				// client; saveTemplate also refuses to update them.
				template.put("VIEW_ONLY", isDefaultTemplate);
				if (mode.intValue() == NotificationTemplatesConstants.Mode.MAIL.getValue() || mode.intValue() == NotificationTemplatesConstants.Mode.MAIL_SMS.getValue()) {
					getMailContent(obj, currTemplateId, template);
					getMailRecipients(obj, currTemplateId, template);
				}
				if (mode.intValue() == NotificationTemplatesConstants.Mode.SMS.getValue() || mode.intValue() == NotificationTemplatesConstants.Mode.MAIL_SMS.getValue()) {
					getSMSContent(obj, currTemplateId, template);
					getSMSRecipients(obj, currTemplateId, template);
				}

				// The module row is looked up by MODULE_ID among the joined module rows, since
				// with several templates the first module row may belong to another template.
				Row moduleRow = obj.getRow("ADSNotificationTemplatesModules", new Criteria(Column.getColumn("ADSNotificationTemplatesModules", "MODULE_ID"), module, QueryConstants.EQUAL));
				template.put("MODULE_NAME", moduleRow.get("MODULE_NAME"));

				getNotificationTemplateConfig(obj, currTemplateId, template);

				templates.put(template);
			}
		}

		return templates;
	}

	// -- get select and join query
	public SelectQuery getNotificationTemplateSelectQuery() {
		// Every join is a LEFT join, so a template comes back even when it has no rows in some
		// child table, for example an SMS-only template with no mail content row. The module is
		// joined on MODULE_ID and endpoints are reached through the module-to-endpoint link table.
		// Each table is selected with "*" so the DataObject holds whole rows that the helpers
		// later read by table name.
		SelectQuery query = new SelectQueryImpl(Table.getTable("ADSNotificationTemplates"));

		query.addJoin(new Join("ADSNotificationTemplates", "ADSNotificationTemplatesMailContent", new String[] { "NOTIFICATION_TEMPLATE_ID" }, new String[] { "NOTIFICATION_TEMPLATE_ID" }, Join.LEFT_JOIN));

		query.addJoin(new Join("ADSNotificationTemplates", "ADSNotificationTemplatesSmsContent", new String[] { "NOTIFICATION_TEMPLATE_ID" }, new String[] { "NOTIFICATION_TEMPLATE_ID" }, Join.LEFT_JOIN));

		query.addJoin(new Join("ADSNotificationTemplates", "ADSNotificationTemplatesVsEmailRcpts", new String[] { "NOTIFICATION_TEMPLATE_ID" }, new String[] { "NOTIFICATION_TEMPLATE_ID" }, Join.LEFT_JOIN));

		query.addJoin(new Join("ADSNotificationTemplates", "ADSNotificationTemplatesRcptMacros", new String[] { "NOTIFICATION_TEMPLATE_ID" }, new String[] { "NOTIFICATION_TEMPLATE_ID" }, Join.LEFT_JOIN));

		query.addJoin(new Join("ADSNotificationTemplates", "ADSNotificationTemplatesVsSmsRcpts", new String[] { "NOTIFICATION_TEMPLATE_ID" }, new String[] { "NOTIFICATION_TEMPLATE_ID" }, Join.LEFT_JOIN));

		query.addJoin(new Join("ADSNotificationTemplates", "ADSNotificationTemplatesSmsRcptMacros", new String[] { "NOTIFICATION_TEMPLATE_ID" }, new String[] { "NOTIFICATION_TEMPLATE_ID" }, Join.LEFT_JOIN));

		query.addJoin(new Join("ADSNotificationTemplates", "ADSNotificationTemplatesVsConfig", new String[] { "NOTIFICATION_TEMPLATE_ID" }, new String[] { "NOTIFICATION_TEMPLATE_ID" }, Join.LEFT_JOIN));

		query.addJoin(new Join("ADSNotificationTemplates", "ADSNotificationTemplatesModules", new String[] { "MODULE_ID" }, new String[] { "MODULE_ID" }, Join.LEFT_JOIN));

		query.addJoin(new Join("ADSNotificationTemplatesModules", "ADSNotificationTemplatesModulesVsEndpoints", new String[] { "MODULE_ID" }, new String[] { "MODULE_ID" }, Join.LEFT_JOIN));

		query.addJoin(new Join("ADSNotificationTemplatesModulesVsEndpoints", "ADSEndpoints", new String[] { "ENDPOINT_ID" }, new String[] { "ENDPOINT_ID" }, Join.LEFT_JOIN));

		query.addJoin(new Join("ADSNotificationTemplates", "ADSNotificationTemplatesShare", new String[] { "NOTIFICATION_TEMPLATE_ID" }, new String[] { "NOTIFICATION_TEMPLATE_ID" }, Join.LEFT_JOIN));

		query.addJoin(new Join("ADSNotificationTemplates", "ADSNotificationTemplatesFileAttachments", new String[] { "NOTIFICATION_TEMPLATE_ID" }, new String[] { "NOTIFICATION_TEMPLATE_ID" }, Join.LEFT_JOIN));

		query.addSelectColumn(Column.getColumn("ADSNotificationTemplates", "*"));

		query.addSelectColumn(Column.getColumn("ADSNotificationTemplatesMailContent", "*"));

		query.addSelectColumn(Column.getColumn("ADSNotificationTemplatesSmsContent", "*"));

		query.addSelectColumn(Column.getColumn("ADSNotificationTemplatesVsEmailRcpts", "*"));

		query.addSelectColumn(Column.getColumn("ADSNotificationTemplatesRcptMacros", "*"));

		query.addSelectColumn(Column.getColumn("ADSNotificationTemplatesVsSmsRcpts", "*"));

		query.addSelectColumn(Column.getColumn("ADSNotificationTemplatesSmsRcptMacros", "*"));

		query.addSelectColumn(Column.getColumn("ADSNotificationTemplatesVsConfig", "*"));

		query.addSelectColumn(Column.getColumn("ADSNotificationTemplatesModules", "*"));

		query.addSelectColumn(Column.getColumn("ADSNotificationTemplatesShare", "*"));

		query.addSelectColumn(Column.getColumn("ADSNotificationTemplatesFileAttachments", "*"));

		query.addSelectColumn(Column.getColumn("ADSEndpoints", "*"));

		query.addSelectColumn(Column.getColumn("ADSNotificationTemplatesModulesVsEndpoints", "*"));

		query.addSelectColumn(Column.getColumn("ADSNotificationTemplatesModules", "*"));

		return query;
	}

	// common to both single and multiple get api
	public void getMailContent(DataObject dataObject, Long templateId, JSONObject data) throws Exception {
		// Uses the default bundle, not a per-user one, so default mail content is translated in
		// the default locale even when the caller chose a user bundle for the name.
		ADSResourceBundle rb = I18N.getInstance().getBundle();
		getMailContent(dataObject, templateId, data,rb);
		return;
	}

	/**
	 * Fills MAIL_CONTENT, MAIL_SUBJECT, MAIL_EDITOR_MODE, MAIL_ATTACHMENT and MAIL_SEVERITY from
	 * rows already in the DataObject and does no query of its own. When no mail content row
	 * matches, nothing is put. Only DataAccessException is caught here; other exceptions go to the
	 * caller.
	 */
	public static void getMailContent(DataObject dataObject, Long templateId, JSONObject data, ADSResourceBundle rb) throws Exception {
		try {
			Criteria c = null;
			if (templateId != null) {
				c = new Criteria(Column.getColumn("ADSNotificationTemplatesMailContent", "NOTIFICATION_TEMPLATE_ID"), templateId, QueryConstants.EQUAL);
			}
			Row row = dataObject.getRow("ADSNotificationTemplatesMailContent", c);
			if (row != null) {
				// internationalize default mail template content
				if (data.optBoolean("IS_DEFAULT")) {
					data.put("MAIL_CONTENT", rb.getString((String) row.get("CONTENT")));
					data.put("MAIL_SUBJECT", rb.getString((String) row.get("SUBJECT")));
				} else {
					data.put("MAIL_CONTENT", row.get("CONTENT"));
					data.put("MAIL_SUBJECT", row.get("SUBJECT"));
				}
				data.put("MAIL_EDITOR_MODE", row.get("EDITOR_MODE"));
				JSONArray attachmentDetails = new JSONArray();
				// Attachment rows are filtered to this template and to the FILE_ATTACHMENT type;
				// inline images share the table but are kept out of MAIL_ATTACHMENT.
				Criteria criteria = new Criteria(Column.getColumn("ADSNotificationTemplatesFileAttachments", "NOTIFICATION_TEMPLATE_ID"), templateId, QueryConstants.EQUAL)
						.and((new Criteria(Column.getColumn("ADSNotificationTemplatesFileAttachments", "ATTACHMENT_TYPE"), NotificationTemplatesConstants.FileAttachmentType.FILE_ATTACHMENT.getValue(),
								QueryConstants.EQUAL)));
				Iterator rows = dataObject.getRows("ADSNotificationTemplatesFileAttachments", criteria);
				while (rows.hasNext()) {
					Row filerow = (Row) rows.next();
					String fileKey = (String) filerow.get("FILE_KEY");
					String fileName = (String) filerow.get("FILE_NAME");
					// SERVER_FILE_NAME carries the stored file key, which saveTemplate reads back
					// from MAIL_ATTACHMENT to decide which files stay bound to the template.
					JSONObject fileObject = new JSONObject().put("SERVER_FILE_NAME", fileKey).put("CLIENT_FILE_NAME", fileName);
					attachmentDetails.put(fileObject);
				}
				data.put("MAIL_ATTACHMENT", attachmentDetails);
				// The PRIORITY column is exposed as MAIL_SEVERITY; saveMailContent writes
				// MAIL_SEVERITY back into PRIORITY.
				data.put("MAIL_SEVERITY", row.get("PRIORITY"));
			}
		} catch (DataAccessException e) {
			LOGGER.log(Level.SEVERE, "Exception: getMailContent:: ", e);
		}

	}

	// common to both single and multiple get api
	public static void getSMSContent(DataObject dataObject, Long templateId, JSONObject data) throws Exception {
		// Puts SMS_MESSAGE from the matching SMS content row, untranslated even for default
		// templates; nothing is put when no row matches.
		try {
			Criteria c = null;
			if (templateId != null) {
				c = new Criteria(Column.getColumn("ADSNotificationTemplatesSmsContent", "NOTIFICATION_TEMPLATE_ID"), templateId, QueryConstants.EQUAL);
			}
			Row row = dataObject.getRow("ADSNotificationTemplatesSmsContent", c);
			if (row != null) {
				data.put("SMS_MESSAGE", row.get("CONTENT"));
			}
		} catch (DataAccessException e) {
			LOGGER.log(Level.SEVERE, "Exception: getSMSContent:: ", e);
		}

	}

	// common to both single and multiple get api
	public static void getMailRecipients(DataObject dataObject, Long templateId, JSONObject data) throws Exception {
		// All four arrays start empty and are put at the end regardless of what was found, so
		// callers always see TO_MAIL, CC_MAIL, TO_MACROS and CC_MACROS, and NotificationTemplate
		// never has to handle their absence. The two blocks have separate catches, so a failure
		// reading plain addresses still lets the macros be read.
		JSONArray toMailRecipients = new JSONArray();
		JSONArray ccMailRecipients = new JSONArray();
		JSONArray toMacroRecipients = new JSONArray();
		JSONArray ccMacroRecipients = new JSONArray();
		Criteria c;

		// fetch basic mail ids
		c = null;
		try {
			if (templateId != null) {
				c = new Criteria(Column.getColumn("ADSNotificationTemplatesVsEmailRcpts", "NOTIFICATION_TEMPLATE_ID"), templateId, QueryConstants.EQUAL);
			}
			Iterator iterator = dataObject.getRows("ADSNotificationTemplatesVsEmailRcpts", c);
			while (iterator.hasNext()) {
				Row row = (Row) iterator.next();
				Integer recipientType = (Integer) row.get("RECIPIENT_TYPE");
				String emailId = (String) row.get("EMAIL_ID");
				// Rows are split by RECIPIENT_TYPE; the continue keeps a TO row from also being
				// tested as CC, and a type that is neither TO nor CC is dropped.
				if (recipientType.intValue() == NotificationTemplatesConstants.RecipientType.TO.getValue()) {
					toMailRecipients.put(emailId);
					continue;
				}
				if (recipientType.intValue() == NotificationTemplatesConstants.RecipientType.CC.getValue()) {
					ccMailRecipients.put(emailId);
				}
			}
		} catch (DataAccessException e) {
			LOGGER.log(Level.SEVERE, "Exception: getMailRecipients mailIds", e);
		}

		// fetch macros mail value
		c = null;
		try {
			if (templateId != null) {
				c = new Criteria(Column.getColumn("ADSNotificationTemplatesRcptMacros", "NOTIFICATION_TEMPLATE_ID"), templateId, QueryConstants.EQUAL);
			}
			Iterator iterator = dataObject.getRows("ADSNotificationTemplatesRcptMacros", c);
			while (iterator.hasNext()) {
				Row row = (Row) iterator.next();
				Integer recipientType = (Integer) row.get("RECIPIENT_TYPE");
				// Each macro becomes an object with SERVER_VALUE and MACRO_TYPE, the same shape
				// saveMailRecipients reads when saving and NotificationTemplate reads when
				// expanding macros.
				JSONObject macro = new JSONObject();
				String macroValue = (String) row.get("MACRO_VALUE");
				Long macroType = (Long) row.get("RCPT_MACRO_TYPE");
				macro.put("SERVER_VALUE", macroValue);
				macro.put("MACRO_TYPE", macroType);
				if (recipientType.intValue() == NotificationTemplatesConstants.RecipientType.TO.getValue()) {
					toMacroRecipients.put(macro);
					continue;
				}
				if (recipientType.intValue() == NotificationTemplatesConstants.RecipientType.CC.getValue()) {
					ccMacroRecipients.put(macro);
				}
			}
		} catch (DataAccessException e) {
			LOGGER.log(Level.SEVERE, "Exception: getMailRecipients rcptMacros", e);
		}

		data.put("TO_MAIL", toMailRecipients);
		data.put("CC_MAIL", ccMailRecipients);
		data.put("TO_MACROS", toMacroRecipients);
		data.put("CC_MACROS", ccMacroRecipients);
		return;
	}

	// common to both single and multiple get api
	public static void getSMSRecipients(DataObject dataObject, Long templateId, JSONObject data) throws Exception {
		// SMS recipients have no TO/CC split: every mobile row goes into TO_SMS_MOBILE and every
		// macro row into TO_SMS_MACRO. Both keys are always put, as empty arrays when nothing
		// matches, and each block is caught separately.
		JSONArray smsTo = new JSONArray();
		JSONArray smsMacro = new JSONArray();
		Criteria c = null;
		try {
			if (templateId != null) {
				c = new Criteria(Column.getColumn("ADSNotificationTemplatesVsSmsRcpts", "NOTIFICATION_TEMPLATE_ID"), templateId, QueryConstants.EQUAL);
			}
			Iterator iterator = dataObject.getRows("ADSNotificationTemplatesVsSmsRcpts", c);
			while (iterator.hasNext()) {
				Row row = (Row) iterator.next();
				String mobileNo = (String) row.get("MOBILE_NO");
				smsTo.put(mobileNo);
			}
		} catch (DataAccessException e) {
			LOGGER.log(Level.SEVERE, "Exception: getSMSRecipients mobileNos", e);
		}

		try {
			if (templateId != null) {
				c = new Criteria(Column.getColumn("ADSNotificationTemplatesSmsRcptMacros", "NOTIFICATION_TEMPLATE_ID"), templateId, QueryConstants.EQUAL);
			}
			Iterator iterator = dataObject.getRows("ADSNotificationTemplatesSmsRcptMacros", c);
			while (iterator.hasNext()) {
				Row row = (Row) iterator.next();
				String macroValue = (String) row.get("MACRO_VALUE");
				JSONObject macro = new JSONObject();
				Long macroType = (Long) row.get("RCPT_MACRO_TYPE");
				macro.put("SERVER_VALUE", macroValue);
				macro.put("MACRO_TYPE", macroType);
				smsMacro.put(macro);
			}
		} catch (DataAccessException e) {
			LOGGER.log(Level.SEVERE, "Exception: getSMSRecipients macros", e);
		}
		data.put("TO_SMS_MOBILE", smsTo);
		data.put("TO_SMS_MACRO", smsMacro);

	}

	/**
	 * The bidirectional map turns numeric CONFIG_ID values into config names; saving uses the
	 * reverse direction. Rows whose id has no name in the map are skipped, as are all rows when
	 * the map is null. NOTIFICATION_TEMPLATE_CONFIG is always put, possibly as an empty object.
	 */
	public static void getNotificationTemplateConfig(DataObject dataObject, Long templateId, JSONObject data) throws Exception {
		JSONObject configData = new JSONObject();
		Criteria c = null;
		DualTreeBidiMap<Long, String> dualTreeBidiMap = NotificationTemplatesUtil.getNotificationTemplatesConfig();
		try {
			if (templateId != null) {
				c = new Criteria(Column.getColumn("ADSNotificationTemplatesVsConfig", "NOTIFICATION_TEMPLATE_ID"), templateId, QueryConstants.EQUAL);
			}
			Iterator iterator = dataObject.getRows("ADSNotificationTemplatesVsConfig", c);
			while (iterator.hasNext()) {
				Row row = (Row) iterator.next();
				Long configId = (Long) row.get("CONFIG_ID");
				if (dualTreeBidiMap != null) {
					String configName = dualTreeBidiMap.get(configId);
					// Values are decoded from text: a null PARAM_VALUE becomes true, "false" in
					// any case becomes false, and any other text is kept as a string. For example
					// null gives true, "FALSE" gives false and "30" gives "30".
					String configValue = (String) row.get("PARAM_VALUE");
					if(configName != null)
						configData.put(configName, configValue == null ? true : ("false".equalsIgnoreCase(configValue) ? false : configValue));
				}
			}
		} catch (DataAccessException e) {
			LOGGER.log(Level.SEVERE, "Exception: getNotificationTemplateConfig:: ", e);
		}
		data.put("NOTIFICATION_TEMPLATE_CONFIG", configData);

	}

	// save + update common api
	public synchronized JSONObject saveTemplate(JSONObject template, Long userId) throws Exception {
		// Synchronized on the handler so that two saves through the same instance cannot both pass
		// the duplicate-name check before either has written. Every outcome is returned in the
		// result object as sSTATUS or eSTATUS rather than thrown. Validation failures return
		// before anything is persisted, so rows already queued into templateObject are simply
		// dropped.
		JSONObject resultStatus = new JSONObject();
		Long timeNow = System.currentTimeMillis();
		Row templateRow;
		DataObject templateObject;
		Long templateId;
		Criteria duplicateCriteria;
		DataObject duplicateObj;
		boolean isSMSUpdate;
		boolean isMailUpdate;
		try {
			// update will have  -  TEMPLATE_ID
			boolean isUpdate = template.has("TEMPLATE_ID");

			//Template Name cannot have duplicates
			duplicateCriteria = new Criteria(Column.getColumn("ADSNotificationTemplates", "TEMPLATE_NAME"), template.get("TEMPLATE_NAME"), QueryConstants.EQUAL,false);
			// On update the template's own id is excluded, so saving a template under its current
			// name is not reported as a duplicate.
			duplicateCriteria = isUpdate ? duplicateCriteria.and(new Criteria(Column.getColumn("ADSNotificationTemplates", "NOTIFICATION_TEMPLATE_ID"), template.get("TEMPLATE_ID"), QueryConstants.NOT_EQUAL)) : duplicateCriteria;
			duplicateObj = DBHandler.getPersistenceLiteObject().get("ADSNotificationTemplates",duplicateCriteria);
			if(!duplicateObj.isEmpty()){
				// Status values here are resource keys, not translated text, unlike getTemplate
				// which translates its eSTATUS.
				resultStatus.put("eSTATUS","ads.notification_template.template_name_already_exists");
				return resultStatus;
			}
			// both UPDATE and SAVE basic attributes
			isSMSUpdate = false;
			// On insert both flags stay false, so the content and recipient helpers always add new
			// rows.
			isMailUpdate = false;
			Integer mode = template.getInt("MODE");
			String notificationTemplateType = template.optString("NOTIFICATION_TEMPLATE_TYPE_NAME", null);
		   // update flow
			if (isUpdate) {
				isSMSUpdate = true;
				// On update both parts start as updates of existing rows; the mode check below
				// turns one off when a part is new.
				isMailUpdate = true;
				SelectQuery query = getInstance().getNotificationTemplateSelectQuery();
				Criteria c = new Criteria(Column.getColumn("ADSNotificationTemplates", "NOTIFICATION_TEMPLATE_ID"), template.get("TEMPLATE_ID"), QueryConstants.EQUAL);
				// Default templates are excluded from the fetch, so trying to update one gives the
				// same template_update_not_exists status as a deleted template.
				c = c.and(new Criteria(Column.getColumn("ADSNotificationTemplates", "IS_DEFAULT"),true, QueryConstants.NOT_EQUAL));
				query.setCriteria(c);

				// templateObject is the full joined DataObject for this template; the save helpers
				// edit its child rows in memory and one update call persists everything at the
				// end.
				templateObject = DBHandler.getPersistenceLiteObject().get(query);
				if (templateObject.isEmpty()) {
					resultStatus.put("eSTATUS", "ads.notification_template.template_update_not_exists");
					return resultStatus;
				}

				templateRow = templateObject.getFirstRow("ADSNotificationTemplates");
				templateRow.set("MODIFIED_TIME_IN_MILLIS", timeNow);
				templateRow.set("MODIFIED_BY_USER_ID", userId);

				templateId = (Long) templateRow.get("NOTIFICATION_TEMPLATE_ID");
				Integer presentMode = (Integer) templateRow.get("NOTIFICATION_MODE");
				// Switching to MAIL_SMS adds a part that has no rows yet. For example, a MAIL
				// template changed to MAIL_SMS keeps isMailUpdate true and sets isSMSUpdate false,
				// so the SMS helpers add rows instead of replacing rows that do not exist.
				if (mode.intValue() == NotificationTemplatesConstants.Mode.MAIL_SMS.getValue() && (!presentMode.equals(mode))) {
					// mode is MAIL_SMS and its not equal to previous mode
					if (presentMode.intValue() == NotificationTemplatesConstants.Mode.MAIL.getValue()) {
						isSMSUpdate = false;
					} else if (presentMode.intValue() == NotificationTemplatesConstants.Mode.SMS.getValue()) {
						isMailUpdate = false;
					}
				}

				// module cannot be changed once the template is assigned anywhere
				if((((Long)templateRow.get("MODULE_ID")).longValue()!=template.optLong("MODULE"))&& (getInstance().getAssignedTemplates(new Long[]{templateId}).length()>0)){
					// Reached only when the incoming MODULE differs from the stored MODULE_ID and
					// the template is assigned; optLong gives 0 when MODULE is absent, so an
					// absent MODULE counts as a change.
					resultStatus.put("eSTATUS","ads.notification_template.module_cannot_be_changed");
					return resultStatus;
				}
			} else {
				// Save template row
				templateRow = new Row("ADSNotificationTemplates");
				templateRow.set("CREATION_TIME_IN_MILLIS", timeNow);
				templateRow.set("CREATED_BY_USER_ID", userId);
				if (notificationTemplateType == null){
					templateRow.set("NOTIFICATION_TEMPLATE_TYPE_ID", null);
				}else{
					templateRow.set("NOTIFICATION_TEMPLATE_TYPE_ID", NotificationTemplatesUtil.getNotificationTemplateTypesMap().get(notificationTemplateType));
				}
				// The default share type comes through getInstance(), so a subclass can choose it
				// for every new template.
				templateRow.set("SHARE_TYPE", getInstance().getNotificationTemplateDefaultShareType());
				templateObject = new WritableDataObject();
				// Generated values are filled into the new row here so templateId is known before
				// insert and can be set as the foreign key on every child row queued below.
				DataAccess.generateValues(templateRow);
				templateId = (Long) templateRow.get("NOTIFICATION_TEMPLATE_ID");
			}

			// both UPDATE and SAVE
			templateRow.set("TEMPLATE_NAME", template.optString("TEMPLATE_NAME", null));
			templateRow.set("TEMPLATE_DESCRIPTION", template.optString("TEMPLATE_DESC", null));
			templateRow.set("NOTIFICATION_MODE", mode);
			// getLong throws when MODULE is absent or not numeric; the outer catch turns that into
			// the generic failure status.
			templateRow.set("MODULE_ID", (Long.valueOf(template.getLong("MODULE"))));

			// both UPDATE and SAVE MAIL only
			if (mode.intValue() == NotificationTemplatesConstants.Mode.MAIL.getValue() || mode.intValue() == NotificationTemplatesConstants.Mode.MAIL_SMS.getValue()) {
				// optString gives an empty string when MAIL_CONTENT is absent, so any mandatory
				// content macro for the module makes the check fail.
				if(!validateContent(template.optLong("MODULE"), template.optString("MAIL_CONTENT"))){
					resultStatus.put("eSTATUS","ads.notification_template.template_mandatory_mail_content_macro_missing");
					return resultStatus;
				}
				// Recipient macros must belong to the module's recipient macro table, appear once
				// each and include every mandatory one.
				if(!validateMacros(template.optJSONArray("TO_MACROS"), "ADSNotificationTemplatesModulesVsRcptMacros", template.optLong("MODULE"))){
					resultStatus.put("eSTATUS","ads.notification_template.invalid_mail_macro");
					return resultStatus;
				}
				if(JSONUtil.isDuplicatePresent(template.optJSONArray("TO_MAIL")) || JSONUtil.isDuplicatePresent(template.optJSONArray("CC_MAIL"))){
					resultStatus.put("eSTATUS","ads.notification_template.duplicate_mail");
					return resultStatus;
				}
				// The mail helpers only queue rows into templateObject; nothing is written until
				// the add or update near the end, after the SMS checks have also passed.
				saveMailContent(templateId, templateObject, template, isMailUpdate);
				saveMailRecipients(templateId, templateObject, template, isMailUpdate);
			}

			// both UPDATE and SAVE SMS only
			if (mode.intValue() == NotificationTemplatesConstants.Mode.SMS.getValue() || mode.intValue() == NotificationTemplatesConstants.Mode.MAIL_SMS.getValue()) {
				if(!validateContent(template.optLong("MODULE"), template.optString("SMS_MESSAGE"))){
					resultStatus.put("eSTATUS","ads.notification_template.template_mandatory_sms_content_macro_missing");
					return resultStatus;
				}
				if(!validateMacros(template.optJSONArray("TO_SMS_MACRO"), "ADSNotificationTemplatesModulesVsSmsRcptMacros", template.optLong("MODULE"))){
					resultStatus.put("eSTATUS","ads.notification_template.invalid_sms_macro");
					return resultStatus;
				}
				if(JSONUtil.isDuplicatePresent(template.optJSONArray("TO_SMS_MOBILE"))){
					resultStatus.put("eSTATUS","ads.notification_template.duplicate_mobile");
					return resultStatus;
				}
				saveSMSContent(templateId, templateObject, template, isSMSUpdate);
				saveSMSRecipients(templateId, templateObject, template, isSMSUpdate);
			}
			// Config rows use isUpdate itself rather than the per-part flags, because config rows
			// are matched one by one and added when absent.
			saveNotificationTemplateConfig(templateId, templateObject, template, isUpdate);
			List<String> newFileList = new ArrayList<String>();
			// Both keys are read with optString and parsed again, so each may arrive either as a
			// JSON array or as a string holding one. For example MAIL_ATTACHMENT
			// [{"SERVER_FILE_NAME":"k1"}] puts "k1" into both files and newFileList.
			JSONArray files = new JSONArray(template.optString("INLINE_IMAGES", "[]"));
			JSONArray newAttachments = new JSONArray(template.optString("MAIL_ATTACHMENT", "[]"));
			for (Object newObject : newAttachments) {
				JSONObject object = (JSONObject) newObject;
				String newFileKey = object.optString("SERVER_FILE_NAME");
				files.put(newFileKey);
				newFileList.add(newFileKey);
			}

			if(isUpdate) {
				templateObject.updateRow(templateRow);
				DBHandler.getPersistenceLiteObject().update(templateObject);
				// Attachments bound before this save but no longer listed are removed. For
				// example, old keys [k1, k2] and new keys [k2] leave [k1], which
				// removeFileAttachments deletes.
				List<String> oldFileList = getFileList(templateId, NotificationTemplatesConstants.FileAttachmentType.FILE_ATTACHMENT.getValue());
				oldFileList.removeAll(newFileList);
				if(!oldFileList.isEmpty()){
					removeFileAttachments(new JSONArray(oldFileList), templateId);
				}
			}
			else {
				// On insert the template row is queued into the same new DataObject that already
				// holds the child rows, and one add writes them all.
				templateObject.addRow(templateRow);
				DBHandler.getPersistenceLiteObject().add(templateObject);
			}
			// Binds every listed file key, inline images and attachments alike, that this user
			// uploaded and that is not yet bound to a template; keys already bound are left
			// unchanged.
			updateFileAttachmentStatus(files,templateId,userId);
			resultStatus.put("sSTATUS" , isUpdate ? "ads.notification_template.template_update_success" : "ads.notification_template.template_add_success");
			return resultStatus;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Exception while saving template:: ",e);
			// A fixed English message is returned here instead of a resource key like the other
			// statuses.
			resultStatus.put("eSTATUS" , "Exception while saving this template");
			return resultStatus;
		}

	}

	// mail content save - save + update
	public static void saveMailContent(Long templateId, DataObject mailContentObject, JSONObject template, boolean isUpdate) throws Exception {
		// On update the DataObject must hold at least the template row, or an exception is thrown.
		// If it has no mail content table, a new row is built and the local isUpdate is switched
		// to false so the row is added rather than updated.
		Row row;
		if (isUpdate) {
			if (mailContentObject.isEmpty()) {
				throw new Exception("No Mail Content found for the template: " + templateId);
			}
			if (mailContentObject.containsTable("ADSNotificationTemplatesMailContent")) {
				row = mailContentObject.getFirstRow("ADSNotificationTemplatesMailContent");
			} else {
				row = new Row("ADSNotificationTemplatesMailContent");
				row.set("NOTIFICATION_TEMPLATE_ID", templateId);
				isUpdate = false;
			}
		} else {
			row = new Row("ADSNotificationTemplatesMailContent");
			row.set("NOTIFICATION_TEMPLATE_ID", templateId);
		}
		row.set("CONTENT", template.optString("MAIL_CONTENT", null));
		row.set("SUBJECT", template.optString("MAIL_SUBJECT", null));
		// EDITOR_MODE: "richtext" in any case selects the rich-text constant, any other present
		// value selects plain text, and an absent key defaults to rich text.
		row.set("EDITOR_MODE", template.has("MAIL_EDITOR_MODE") ? (template.optString("MAIL_EDITOR_MODE").equalsIgnoreCase("richtext") ? NotificationTemplatesConstants.MAIL_RT_EDITOR : NotificationTemplatesConstants.MAIL_PLAIN_EDITOR) :  NotificationTemplatesConstants.MAIL_RT_EDITOR);
		// getInt throws when MAIL_SEVERITY is absent, which aborts the whole save through
		// saveTemplate's catch.
		row.set("PRIORITY", template.getInt("MAIL_SEVERITY"));
		if (isUpdate) {
			mailContentObject.updateRow(row);
		} else {
			mailContentObject.addRow(row);
		}
	}

	// SMS content save - save + update
	public static void saveSMSContent(Long templateId, DataObject smsContentObject, JSONObject template, boolean isUpdate) throws Exception {
		// Mirrors saveMailContent for the single SMS content row: an update with an empty
		// DataObject throws, and a DataObject without the SMS content table gets a new row that is
		// added.
		Row row;
		if (isUpdate) {
			if (smsContentObject.isEmpty()) {
				throw new Exception("No SMS Content found for the template: " + templateId);
			}
			if (smsContentObject.containsTable("ADSNotificationTemplatesSmsContent")) {
				row = smsContentObject.getFirstRow("ADSNotificationTemplatesSmsContent");
			} else {
				row = new Row("ADSNotificationTemplatesSmsContent");
				row.set("NOTIFICATION_TEMPLATE_ID", templateId);
				isUpdate = false;
			}
		} else {
			row = new Row("ADSNotificationTemplatesSmsContent");
			row.set("NOTIFICATION_TEMPLATE_ID", templateId);
		}
		row.set("CONTENT", template.optString("SMS_MESSAGE", null));
		if (isUpdate) {
			smsContentObject.updateRow(row);
		} else {
			smsContentObject.addRow(row);
		}
	}

	// mail recipients (To + CC) save - save + update
	public static void saveMailRecipients(Long templateId, DataObject mailRcptsObject, JSONObject template, boolean isUpdate) throws Exception {

		// fetch records from JSON to save in DB
		JSONArray toMailRcpts = template.optJSONArray("TO_MAIL");
		// Absent arrays give null and their loops are skipped. On update every existing recipient
		// and macro row of the template is deleted first, so the JSON fully replaces the stored
		// lists; an update whose JSON lacks all four keys leaves the mail part with no recipients.
		JSONArray ccMailRcpts = template.optJSONArray("CC_MAIL");
		JSONArray toMacros = template.optJSONArray("TO_MACROS");
		JSONArray ccMacros = template.optJSONArray("CC_MACROS");
		if (isUpdate) {
			Criteria rcptCrit = new Criteria(Column.getColumn("ADSNotificationTemplatesVsEmailRcpts", "NOTIFICATION_TEMPLATE_ID"), templateId, QueryConstants.EQUAL);
			mailRcptsObject.deleteRows("ADSNotificationTemplatesVsEmailRcpts", rcptCrit);

			Criteria macroCrit = new Criteria(Column.getColumn("ADSNotificationTemplatesRcptMacros", "NOTIFICATION_TEMPLATE_ID"), templateId, QueryConstants.EQUAL);
			mailRcptsObject.deleteRows("ADSNotificationTemplatesRcptMacros", macroCrit);
		}

		// To rcpt mail ids
		for (int i = 0; toMailRcpts != null && i < toMailRcpts.length(); i++) {
			String recipient = toMailRcpts.optString(i, null);
			Row row = new Row("ADSNotificationTemplatesVsEmailRcpts");
			row.set("NOTIFICATION_TEMPLATE_ID", templateId);
			row.set("EMAIL_ID", recipient);
			row.set("RECIPIENT_TYPE", NotificationTemplatesConstants.RecipientType.TO.getValue());
			mailRcptsObject.addRow(row);
		}

		// CC rcpt mail ids
		for (int i = 0; ccMailRcpts != null && i < ccMailRcpts.length(); i++) {
			String recipient = ccMailRcpts.optString(i, null);
			Row row = new Row("ADSNotificationTemplatesVsEmailRcpts");
			row.set("NOTIFICATION_TEMPLATE_ID", templateId);
			row.set("EMAIL_ID", recipient);
			row.set("RECIPIENT_TYPE", NotificationTemplatesConstants.RecipientType.CC.getValue());
			mailRcptsObject.addRow(row);
		}

		// To rcpt mail value - MACRO
		for (int i = 0; toMacros != null && i < toMacros.length(); i++) {
			JSONObject recipient = toMacros.getJSONObject(i);
			Row row = new Row("ADSNotificationTemplatesRcptMacros");
			row.set("NOTIFICATION_TEMPLATE_ID", templateId);
			// get throws when SERVER_VALUE or MACRO_TYPE is absent, so each macro object must
			// carry both keys.
			row.set("MACRO_VALUE", recipient.get("SERVER_VALUE"));
			row.set("RCPT_MACRO_TYPE", recipient.get("MACRO_TYPE"));
			row.set("RECIPIENT_TYPE", NotificationTemplatesConstants.RecipientType.TO.getValue());
			mailRcptsObject.addRow(row);
		}

		// CC rcpt mail value - MACRO
		for (int i = 0; ccMacros != null && i < ccMacros.length(); i++) {
			JSONObject recipient = ccMacros.getJSONObject(i);
			Row row = new Row("ADSNotificationTemplatesRcptMacros");
			row.set("NOTIFICATION_TEMPLATE_ID", templateId);
			row.set("MACRO_VALUE", recipient.get("SERVER_VALUE"));
			row.set("RCPT_MACRO_TYPE", recipient.get("MACRO_TYPE"));
			row.set("RECIPIENT_TYPE", NotificationTemplatesConstants.RecipientType.CC.getValue());
			mailRcptsObject.addRow(row);
		}
	}

	// sms recipient save - save + update
	public static void saveSMSRecipients(Long templateId, DataObject smsRcptsObject, JSONObject template, boolean isUpdate) throws Exception {

		// Same replace-all rule as saveMailRecipients: on update all mobile and macro rows of the
		// template are deleted from the DataObject before the JSON lists are queued again.
		JSONArray mobileNos = template.optJSONArray("TO_SMS_MOBILE");
		JSONArray macros = template.optJSONArray("TO_SMS_MACRO");

		if (isUpdate) {
			Criteria rcptCrit = new Criteria(Column.getColumn("ADSNotificationTemplatesVsSmsRcpts", "NOTIFICATION_TEMPLATE_ID"), templateId, QueryConstants.EQUAL);
			smsRcptsObject.deleteRows("ADSNotificationTemplatesVsSmsRcpts", rcptCrit);

			Criteria macroCrit = new Criteria(Column.getColumn("ADSNotificationTemplatesSmsRcptMacros", "NOTIFICATION_TEMPLATE_ID"), templateId, QueryConstants.EQUAL);
			smsRcptsObject.deleteRows("ADSNotificationTemplatesSmsRcptMacros", macroCrit);
		}

		// To sms mobile numbers
		for (int i = 0; mobileNos != null && i < mobileNos.length(); i++) {
			String mobileNumber = mobileNos.optString(i, null);
			Row row = new Row("ADSNotificationTemplatesVsSmsRcpts");
			row.set("NOTIFICATION_TEMPLATE_ID", templateId);
			row.set("MOBILE_NO", mobileNumber);
			smsRcptsObject.addRow(row);
		}

		// To sms macros
		for (int i = 0; macros != null && i < macros.length(); i++) {
			JSONObject macro = macros.getJSONObject(i);
			Row row = new Row("ADSNotificationTemplatesSmsRcptMacros");
			row.set("NOTIFICATION_TEMPLATE_ID", templateId);
			row.set("MACRO_VALUE", macro.get("SERVER_VALUE"));
			row.set("RCPT_MACRO_TYPE", macro.get("MACRO_TYPE"));
			smsRcptsObject.addRow(row);
		}
	}

	/**
	 * checks Macro is a preexisting Macro and if any mandatory macros are missing
	 * @param macroArray contains macro values
	 * @param tableName contains macros table Name
	 * @param moduleId contains Module ID to which macro ID mentioned
	 * */
	private static boolean validateMacros(JSONArray macroArray, String tableName, Long moduleId) {
		// Fetches every macro linked to the module in the given link table, collecting all values
		// and the mandatory ones, then checks the input list. Example with allowed {A, B} and
		// mandatory [A]: [A] passes, [B] fails for lacking A, [A, C] fails because C is unknown,
		// and [A, A] fails as a repeat. A null array counts as empty, so it passes only when the
		// module has no mandatory macros. Any exception returns false.
		try {
			List<String> mandatoryMacros = new ArrayList<String>();
			Set<String> allMacros = new HashSet<String>();
			Set<String> macroSet = new HashSet<String>();
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSMacros"));
			selectQuery.addSelectColumn(Column.getColumn("ADSMacros", "*"));
			selectQuery.addSelectColumn(Column.getColumn(tableName, "*"));
			selectQuery.addJoin(new Join("ADSMacros", tableName, new String[]{"MACRO_ID"}, new String[]{"RCPT_MACRO_ID"}, Join.LEFT_JOIN));
			selectQuery.setCriteria(new Criteria(Column.getColumn(tableName, "MODULE_ID"), moduleId, QueryConstants.EQUAL));
			DataObject macroDataObject = DBHandler.getPersistence().get(selectQuery);
			Iterator<Row> iterator = macroDataObject.getRows("ADSMacros");
			while (iterator.hasNext()) {
				Row macroRow = iterator.next();
				String macroValue = (String) macroRow.get("MACRO_VALUE");
				// The link row for each macro is found through the macro row, and its IS_MANDATORY
				// flag decides whether the value must be present.
				Boolean isMandatory = (Boolean) macroDataObject.getRow(tableName, macroRow).get("IS_MANDATORY");
				if (isMandatory) {
					mandatoryMacros.add(macroValue);
				}
				allMacros.add(macroValue);
			}
			for (Object obj : macroArray == null ? new JSONArray() : macroArray) {
				JSONObject recipient = (JSONObject) obj;
				String recpientValue = recipient.optString("SERVER_VALUE");
				if (macroSet.contains(recpientValue)) {
					return false;
				}
				macroSet.add(recpientValue);
			}
			// Sets.difference is empty only when every supplied value is among the module's
			// macros.
			if (Sets.difference(macroSet, allMacros).isEmpty() && macroSet.containsAll(mandatoryMacros)) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception: validateMailRecipients:: ", e);
			return false;
		}
	}


	/**
	 * checks  content has any mandatory macros missing
	 * @param moduleID contains Module ID
	 * @param mailContent contains Mail Content
	 */
	private static boolean validateContent(Long moduleID, String mailContent) {
		// Fetches the module's mandatory content macros and requires each to appear as a substring
		// of the content. For example, with mandatory macros [X, Y], content holding X but not Y
		// returns false. No mandatory macros gives true, and an exception, including a null
		// content, gives false.
		Boolean status = true;
		try {
			List<String> mandatoryContentMacros = new ArrayList<String>();
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSMacros"));
			selectQuery.addSelectColumn(Column.getColumn("ADSMacros", "*"));
			selectQuery.addSelectColumn(Column.getColumn("ADSNotificationTemplatesModulesVsContentMacros", "*"));
			selectQuery.addJoin(new Join("ADSMacros", "ADSNotificationTemplatesModulesVsContentMacros", new String[]{"MACRO_ID"}, new String[]{"MACRO_ID"}, Join.LEFT_JOIN));
			selectQuery.setCriteria((new Criteria(Column.getColumn("ADSNotificationTemplatesModulesVsContentMacros", "MODULE_ID"), moduleID, QueryConstants.EQUAL)).and((new Criteria(Column.getColumn("ADSNotificationTemplatesModulesVsContentMacros", "IS_MANDATORY"), true, QueryConstants.EQUAL))));
			DataObject macroDataObject = DBHandler.getPersistence().get(selectQuery);
			Iterator<Row> iterator = macroDataObject.getRows("ADSMacros");
			while (iterator.hasNext()) {
				Row macroRow = iterator.next();
				String macroValue = (String) macroRow.get("MACRO_VALUE");
				mandatoryContentMacros.add(macroValue);
			}
			for (String macro : mandatoryContentMacros) {
				if(!mailContent.contains(macro)){
					status = false;
					break;
				}
			}
		} catch(Exception e){
			LOGGER.log(Level.SEVERE,"Exception: validateContent:: ",e);
			status = false;
		}
		return status;
	}

	/**
	 * Works only on the DataObject in memory; for each of the three SMS tables present, the first
	 * row is deleted, and the caller must persist the DataObject for the change to reach the
	 * database.
	 */
	public static void deleteSMSContentAndRecipients(DataObject dataObject) throws Exception {
		if (!dataObject.isEmpty()) {
			if (dataObject.containsTable("ADSNotificationTemplatesSmsContent")) {
				Row row = dataObject.getFirstRow("ADSNotificationTemplatesSmsContent");
				dataObject.deleteRow(row);
			}
			if (dataObject.containsTable("ADSNotificationTemplatesVsSmsRcpts")) {
				Row row = dataObject.getFirstRow("ADSNotificationTemplatesVsSmsRcpts");
				dataObject.deleteRow(row);
			}
			if (dataObject.containsTable("ADSNotificationTemplatesSmsRcptMacros")) {
				Row row = dataObject.getFirstRow("ADSNotificationTemplatesSmsRcptMacros");
				dataObject.deleteRow(row);
			}
		}
	}

	/**
	 * Mail counterpart of deleteSMSContentAndRecipients, removing the first row of each mail table
	 * present in the DataObject.
	 */
	public static void deleteMailContentAndRecipients(DataObject dataObject) throws Exception {
		if (!dataObject.isEmpty()) {
			if (dataObject.containsTable("ADSNotificationTemplatesMailContent")) {
				Row row = dataObject.getFirstRow("ADSNotificationTemplatesMailContent");
				dataObject.deleteRow(row);
			}
			if (dataObject.containsTable("ADSNotificationTemplatesVsEmailRcpts")) {
				Row row = dataObject.getFirstRow("ADSNotificationTemplatesVsEmailRcpts");
				dataObject.deleteRow(row);
			}
			if (dataObject.containsTable("ADSNotificationTemplatesRcptMacros")) {
				Row row = dataObject.getFirstRow("ADSNotificationTemplatesRcptMacros");
				dataObject.deleteRow(row);
			}
		}
	}

	// common to both Save and update
	public static void saveNotificationTemplateConfig(Long templateId, DataObject configObject, JSONObject template, boolean isUpdate) throws Exception {

		// fetch records from JSON to save in DB
		DualTreeBidiMap dualTreeBidiMap = NotificationTemplatesUtil.getNotificationTemplatesConfig();
		// Nothing is saved when the JSON has no config object or the config map is null. Each key
		// is turned into a CONFIG_ID by reverse lookup, and unknown names are skipped. Values are
		// stored as text by optString, so a JSON false is stored as "false", which
		// getNotificationTemplateConfig reads back as false.
		JSONObject templateConfig = template.optJSONObject("NOTIFICATION_TEMPLATE_CONFIG");

		if (templateConfig != null && dualTreeBidiMap != null) {
			Iterator iterator = templateConfig.keys();
			while (iterator.hasNext()) {
				String configName = (String) iterator.next();
				String configValue = templateConfig.optString(configName, null);
				Long configId = (Long) dualTreeBidiMap.getKey(configName);
				if (configId != null) {
					if(isUpdate) {
						// On update an existing row for this template and config id is changed in
						// place and an absent one is added; config keys left out of the JSON keep
						// their stored rows.
						Criteria c = new Criteria(Column.getColumn("ADSNotificationTemplatesVsConfig", "NOTIFICATION_TEMPLATE_ID"), templateId, QueryConstants.EQUAL).and(Column.getColumn("ADSNotificationTemplatesVsConfig", "CONFIG_ID"), configId, QueryConstants.EQUAL);
						Row row = configObject.getRow("ADSNotificationTemplatesVsConfig", c);
						if (row == null) {
							row = new Row("ADSNotificationTemplatesVsConfig");
							row.set("NOTIFICATION_TEMPLATE_ID", templateId);
							row.set("CONFIG_ID", configId);
							row.set("PARAM_VALUE", configValue);
							configObject.addRow(row);
						} else {
							row.set("PARAM_VALUE", configValue);
							configObject.updateRow(row);
						}
					}else {
						Row row = new Row("ADSNotificationTemplatesVsConfig");
						row.set("NOTIFICATION_TEMPLATE_ID", templateId);
						row.set("CONFIG_ID", configId);
						row.set("PARAM_VALUE", configValue);
						configObject.addRow(row);
					}
				}
			}
		}
	}

	public JSONObject deleteTemplates(JSONArray templateIds, Long userId) throws Exception {
		// Returns null for a null id list, and otherwise a result that may be empty after an
		// exception. Deletion is partial: assigned templates are kept while the others are
		// removed. For example, ids [1, 2, 3] with 2 assigned and named "B" deletes 1 and 3 and
		// returns eSTATUS unable_to_delete_assigned_templates with USED_TEMPLATES "B".
		JSONObject resultStatus = new JSONObject();
		if (templateIds == null) {
			LOGGER.log(Level.INFO, "Cannot delete templates, templateIds is NULL");
			return null;
		}
		try {
			Long[] templateIdArray = JSONUtil.toLongArray(templateIds);
			ADSResourceBundle rb = I18N.getInstance().getBundle(userId);
			// If any requested id is a default template, the whole request is refused and nothing
			// is deleted.
			DataObject object = DBHandler.getPersistenceLiteObject().get("ADSNotificationTemplates", new Criteria(Column.getColumn("ADSNotificationTemplates", "NOTIFICATION_TEMPLATE_ID"), templateIdArray,QueryConstants.IN) .and(Column.getColumn("ADSNotificationTemplates","IS_DEFAULT"),true,QueryConstants.EQUAL));
			if(!object.isEmpty()){
				resultStatus.put("eSTATUS",rb.getString("ads.notification_template.default_template_restricted"));
				return resultStatus;
			}
			JSONArray assignedTemplates = getInstance().getAssignedTemplates(templateIdArray);
			List<Long> usedTemplateIds = new ArrayList<Long>();
			String usedTemplates = null;
			for (int index = 0; index < assignedTemplates.length(); index++) {
				JSONObject assignedTemplate = assignedTemplates.getJSONObject(index);
				usedTemplateIds.add(assignedTemplate.getLong("NOTIFICATION_TEMPLATE_ID"));
				// Names of assigned templates are joined with commas for USED_TEMPLATES.
				if(usedTemplates == null) {
					usedTemplates = assignedTemplate.optString("TEMPLATE_NAME", null);
				}
				else {
					usedTemplates = usedTemplates+","+assignedTemplate.optString("TEMPLATE_NAME", null);
				}

			}
			List<Long> deleteTemplateIds = JSONUtil.toLongList(templateIds);
			deleteTemplateIds.removeAll(usedTemplateIds);
			JSONArray deletedTemplates = new JSONArray();
			// The delete criteria covers only unassigned ids, and the same criteria first loads
			// their rows so names and files are collected before the delete.
			Criteria deleteCriteria = new Criteria(Column.getColumn("ADSNotificationTemplates", "NOTIFICATION_TEMPLATE_ID"), deleteTemplateIds.toArray(),QueryConstants.IN);
			DataObject dObj = DBHandler.getPersistenceLiteObject().get("ADSNotificationTemplates", deleteCriteria);
			Iterator itr = dObj.getRows("ADSNotificationTemplates");
			while(itr.hasNext()){
				Row row = (Row) itr.next();
				deletedTemplates.put(row.get("TEMPLATE_NAME"));
				Long templateId = (Long) row.get("NOTIFICATION_TEMPLATE_ID");
				List<String> fileList = getFileList(templateId,NotificationTemplatesConstants.FileAttachmentType.FILE_ATTACHMENT.getValue());
				List<String> inlineImageList = getFileList(templateId,NotificationTemplatesConstants.FileAttachmentType.INLINE_IMAGE.getValue());
				// Both attachment types are cleaned up per template; removeFileAttachments deletes
				// the stored file only when no other row still references the key.
				removeFileAttachments(new JSONArray(fileList),templateId);
				removeFileAttachments(new JSONArray(inlineImageList),templateId);
			}
			DBHandler.getPersistenceLiteObject().delete(deleteCriteria);
			if(!resultStatus.has("eSTATUS")) {
				if(usedTemplates == null) {
					// DELETED_TEMPLATES is returned only when nothing was kept for being assigned.
					resultStatus.put("sSTATUS",  "ads.notification_template.delete_success");
					resultStatus.put("DELETED_TEMPLATES",deletedTemplates);
				} else {
					resultStatus.put("USED_TEMPLATES", usedTemplates);
					resultStatus.put("eSTATUS", "ads.notification_template.unable_to_delete_assigned_templates");
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while deleting templates: ",e);
		}
		return resultStatus;
	}

	public JSONObject copyTemplate(Long templateId, String templateName, Long userId) {
		// Copies a non-default template under a new name, including its child rows and file
		// attachment rows, and reports sSTATUS or eSTATUS as resource keys. Config and share rows
		// are not among the copied tables, and the new template gets the default share type.
		JSONObject status = new JSONObject();
		Long timeNow = System.currentTimeMillis();
		List<String> tables = new ArrayList<String>();
		tables.add("ADSNotificationTemplates");
		tables.add("ADSNotificationTemplatesMailContent");
		tables.add("ADSNotificationTemplatesSmsContent");
		tables.add("ADSNotificationTemplatesVsEmailRcpts");
		tables.add("ADSNotificationTemplatesVsSmsRcpts");
		tables.add("ADSNotificationTemplatesRcptMacros");
		tables.add("ADSNotificationTemplatesSmsRcptMacros");
		tables.add("ADSNotificationTemplatesFileAttachments");
		// Every table except the main one is passed as optional to the fetch, alongside the main
		// table that the criteria is on.
		List<String> optionalTables = new ArrayList<String>();
		optionalTables.add("ADSNotificationTemplatesMailContent");
		optionalTables.add("ADSNotificationTemplatesSmsContent");
		optionalTables.add("ADSNotificationTemplatesVsEmailRcpts");
		optionalTables.add("ADSNotificationTemplatesVsSmsRcpts");
		optionalTables.add("ADSNotificationTemplatesRcptMacros");
		optionalTables.add("ADSNotificationTemplatesSmsRcptMacros");
		optionalTables.add("ADSNotificationTemplatesFileAttachments");
		try {
			DataObject defaultObj = DBHandler.getPersistenceLiteObject().get("ADSNotificationTemplates",new Criteria(Column.getColumn("ADSNotificationTemplates", "NOTIFICATION_TEMPLATE_ID"), templateId, QueryConstants.EQUAL).and(Column.getColumn("ADSNotificationTemplates", "IS_DEFAULT"), true, QueryConstants.EQUAL));
			if(!defaultObj.isEmpty()){
				status.put("eSTATUS","ads.notification_template.default_template_restricted");
				return status;
			}
			// The new name must not match any existing template name, checked the same way
			// saveTemplate checks.
			DataObject duplicateObj = DBHandler.getPersistenceLiteObject().get("ADSNotificationTemplates",new Criteria(Column.getColumn("ADSNotificationTemplates", "TEMPLATE_NAME"), templateName, QueryConstants.EQUAL,false));
			if(!duplicateObj.isEmpty()){
				status.put("eSTATUS","ads.notification_template.template_name_already_exists");
				return status;
			}
			DataObject newDO = new WritableDataObject();
			DataObject copyDO = DBHandler.getPersistenceLiteObject().get(tables, optionalTables, new Criteria(Column.getColumn("ADSNotificationTemplates", "NOTIFICATION_TEMPLATE_ID"), templateId, QueryConstants.EQUAL));

			if(!copyDO.isEmpty()) {
				Row copyRow = copyDO.getFirstRow("ADSNotificationTemplates");
				Iterator columns = copyRow.getColumns().iterator();
				Row row = new Row("ADSNotificationTemplates");
				while(columns.hasNext()) {
					String column = (String) columns.next();
					// NOTIFICATION_TEMPLATE_ID is left unset so the new row gets its own id;
					// creator, creation time and name come from the caller, and the modified
					// fields are cleared.
					if (column.equals("NOTIFICATION_TEMPLATE_ID")) {
						continue;
					}
					if (column.equals("SHARE_TYPE")) {
						row.set(column, getInstance().getNotificationTemplateDefaultShareType());
						continue;
					}
					if (column.equals("CREATED_BY_USER_ID")) {
						row.set(column, userId);
						continue;
					}
					if (column.equals("TEMPLATE_NAME")) {
						row.set(column, templateName);
						continue;
					}
					if(column.equals("CREATION_TIME_IN_MILLIS")) {
						row.set(column, timeNow);
						continue;
					}
					if(column.equals("MODIFIED_BY_USER_ID")) {
						row.set(column, null);
						continue;
					}
					if(column.equals("MODIFIED_TIME_IN_MILLIS")) {
						row.set(column, null);
						continue;
					}
					row.set(column, copyRow.get(column));
				}
				newDO.addRow(row);
				// The id is read back after addRow and used as the foreign key on every copied
				// child row.
				Object newTemplateId = row.get("NOTIFICATION_TEMPLATE_ID");
				for (String table : optionalTables) {
					Iterator rows = copyDO.getRows(table);
					while (rows.hasNext()){
						Row currRow = (Row) rows.next();
						Iterator columnIterator = currRow.getColumns().iterator();
						Row newRow  = new Row(table);
						while (columnIterator.hasNext()) {
							String column = (String) columnIterator.next();
							if(column.equals("NOTIFICATION_TEMPLATE_ID")) {
								newRow.set("NOTIFICATION_TEMPLATE_ID", newTemplateId);
								continue;
							}
							if(column.equals("UPLOADED_USER_ID")) {
								newRow.set("UPLOADED_USER_ID", userId);
								continue;
							}
							if(column.equals("UPLOADED_TIME")) {
								newRow.set("UPLOADED_TIME", timeNow);
								continue;
							}
							// Row ids are skipped so each copied child row gets its own, while
							// FILE_KEY is copied; the copy therefore shares the stored file with
							// the source, which is why removeFileAttachments checks for other
							// references before deleting a file.
							if((column.equals("UNIQUE_ID") || column.equals("FILE_ATTACHMENT_ID"))) {
								continue;
							}
							newRow.set(column, currRow.get(column));
						}
						newDO.addRow(newRow);
					}
				}

				DBHandler.getPersistenceLiteObject().add(newDO);
				status.put("sSTATUS", "ads.notification_template.copy_success");
				return status;
			}
			// Reached when no template row matches the source id.
			status.put("eSTATUS", "ads.notification_template.copy_template_not_avail");
		}
		catch (Exception e) {
			try {
				status.put("eSTATUS", "ads.notification_template.copy_failure");
			}
			catch(Exception e1){
			}
			LOGGER.log(Level.SEVERE, "Exception while copying mail templates ",e);
			return status;
		}
		return status;
	}

	/**
	 * For each child table, the rows of the old template are cloned with the new id and without
	 * UNIQUE_ID, added into the same fetched DataObject, and persisted by update. Tables with no
	 * rows for the old id are skipped, and file attachments are not part of this list.
	 */
	public static void copyDataToNotificationTemplateTables(Long oldTemplateId, Long newTemplateId) throws Exception {
		List<String> tables = new ArrayList<String>();
		tables.add("ADSNotificationTemplatesMailContent");
		tables.add("ADSNotificationTemplatesSmsContent");
		tables.add("ADSNotificationTemplatesVsEmailRcpts");
		tables.add("ADSNotificationTemplatesVsSmsRcpts");
		tables.add("ADSNotificationTemplatesRcptMacros");
		tables.add("ADSNotificationTemplatesSmsRcptMacros");
		for (String table : tables) {
			DataObject object = DBHandler.getPersistenceLiteObject().get(table, new Criteria(Column.getColumn(table, "NOTIFICATION_TEMPLATE_ID"), oldTemplateId, QueryConstants.EQUAL));
			if(!object.isEmpty()) {
				Iterator rows = object.getRows(table);
				while (rows.hasNext()) {
					Row currRow = (Row) rows.next();
					Iterator columns = currRow.getColumns().iterator();
					Row newRow = new Row(table);
					while(columns.hasNext()){
						String column = (String) columns.next();
						if(column.equals("NOTIFICATION_TEMPLATE_ID")) {
							newRow.set("NOTIFICATION_TEMPLATE_ID",newTemplateId);
							continue;
						}
						if(column.equals("UNIQUE_ID")) {
							continue;
						}
						newRow.set(column,currRow.get(column));
					}
					object.addRow(newRow);
				}
				DBHandler.getPersistenceLiteObject().update(object);
			}
		}
	}

	public JSONObject getModuleDetails(String moduleUniqueName, String notificationTemplateType, Long userId) {
		// Lists the content macros of the module with this unique name, with SERVER_VALUE and
		// CLIENT_VALUE passed through the user's bundle and the IS_MANDATORY flag, plus fixed
		// display flags for the client. On an exception the result holds whatever was put before
		// it.
		JSONObject result = new JSONObject();
		JSONArray contentMacros = new JSONArray();
		try {
			ADSResourceBundle rb = I18N.getInstance().getBundle(userId);
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMacros"));
			query.addJoin(new Join("ADSMacros", "ADSNotificationTemplatesModulesVsContentMacros", new String[]{"MACRO_ID"}, new String[]{"MACRO_ID"}, Join.LEFT_JOIN));
			query.addJoin(new Join("ADSNotificationTemplatesModulesVsContentMacros", "ADSNotificationTemplatesModules", new String[]{"MODULE_ID"}, new String[]{"MODULE_ID"}, Join.LEFT_JOIN));
			query.addSelectColumn(Column.getColumn("ADSMacros", "*"));
			query.addSelectColumn(Column.getColumn("ADSNotificationTemplatesModulesVsContentMacros", "*"));
			query.addSelectColumn(Column.getColumn("ADSNotificationTemplatesModules", "*"));
			Criteria c = new Criteria(Column.getColumn("ADSNotificationTemplatesModules", "MODULE_NAME"), moduleUniqueName, QueryConstants.EQUAL);
			query.setCriteria(c);
			DataObject dataObject = DBHandler.getPersistenceLiteObject().get(query);
			if(!dataObject.isEmpty()) {
				Iterator rows = dataObject.getRows("ADSMacros");
				while(rows.hasNext()){
					Row row = (Row) rows.next();
					JSONObject macro = new JSONObject();
					Long macroId = (Long) row.get("MACRO_ID");
					String macroValue = (String) row.get("MACRO_VALUE");
					macroValue = rb.getString(macroValue);
					String displayValue = (String) row.get("MACRO_DISPLAY_VALUE");
					// IS_MANDATORY is taken from the first content-macro link row with this
					// MACRO_ID among the rows fetched for this module.
					Boolean isMandatory = (Boolean) dataObject.getRow("ADSNotificationTemplatesModulesVsContentMacros", new Criteria(Column.getColumn("ADSNotificationTemplatesModulesVsContentMacros", "MACRO_ID"), macroId, QueryConstants.EQUAL)).get("IS_MANDATORY");
					macro.put("SERVER_VALUE", macroValue);
					macro.put("CLIENT_VALUE", rb.getString(displayValue));
					macro.put("IS_MANDATORY", isMandatory);
					contentMacros.put(macro);
				}
			}
			result.put("CONTENT_MACROS", contentMacros);
			result.put("SHOW_MODULE_SMS_CONTENT_MACROS", true);
			result.put("IS_SMS_CONTENT_DISABLED", false);
			result.put("SHOW_EDITOR_MODES", true);
			result.put("SHOW_PRIORITY",true);
			result.put("SHOW_MAIL_RCPT_MACROS_LIST", true);
			result.put("SHOW_SMS_RCPT_MACROS_LIST", true);
			String fileUploadExtension = CommonUtil.getProductParamValue("NOTIFICATION_FILE_UPLOAD_EXTENSION");
			// FILE_UPLOAD_EXTENSION is put only when the product parameter is set.
			if (fileUploadExtension != null) {
				result.put("FILE_UPLOAD_EXTENSION", fileUploadExtension);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while fetching moduleDetails:: ", e);
		}
		return result;
	}

	/**
	 * Returns null in this class; callers reach it through getInstance(), so a configured subclass
	 * supplies the assigned templates, each as an object with NOTIFICATION_TEMPLATE_ID and
	 * TEMPLATE_NAME as deleteTemplates reads them.
	 */
	public JSONArray getAssignedTemplates(Object ids) throws Exception
	{
		return null;
	}


	/**
	 * Hook returning null in this class, which leaves the mail recipient macro result unchanged in
	 * processAdditionalMacros.
	 */
	public JSONObject getAdditionalModuleMailRecipientMacros() {
		return null;
	}

	/**
	 * SMS counterpart of the hook above; null adds nothing.
	 */
	public JSONObject getAdditionalModuleSMSRecipientMacros() {
		return null;
	}


	/**
	 * Returns a JSON object keyed by module name, each value an array of recipient macros. The
	 * inner join keeps only macros linked to some module, and the endpoint criteria, when an
	 * endpoint is given, narrows the modules. The data set and connection are closed in finally
	 * even after an error, which is only logged, so a partial map is still merged with any
	 * additional macros and returned.
	 */
	public JSONObject getModuleMailRecipientMacros(Long userId,EndpointInterface endpoint) throws Exception {
		DataSet dataSet = null;
		Connection connection = null;
		Map<String, JSONArray> resultMap = new HashMap<>();
		try {

			ADSResourceBundle rb = I18N.getInstance().getBundle(userId);
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMacros"));
			query.addJoin(new Join("ADSMacros", "ADSNotificationTemplatesModulesVsRcptMacros", new String[]{"MACRO_ID"}, new String[]{"RCPT_MACRO_ID"}, Join.INNER_JOIN));
			query.addJoin(new Join("ADSNotificationTemplatesModulesVsRcptMacros", "ADSNotificationTemplatesModules", new String[]{"MODULE_ID"}, new String[]{"MODULE_ID"}, Join.LEFT_JOIN));
			query.addJoin(new Join("ADSNotificationTemplatesModules", "ADSNotificationTemplatesModulesVsEndpoints", new String[]{"MODULE_ID"}, new String[]{"MODULE_ID"}, Join.LEFT_JOIN));
			query.addJoin(new Join("ADSNotificationTemplatesModulesVsEndpoints", "ADSEndpoints", new String[]{"ENDPOINT_ID"}, new String[]{"ENDPOINT_ID"}, Join.LEFT_JOIN));
			query.addSelectColumn(Column.getColumn("ADSNotificationTemplatesModules", "MODULE_NAME"));
			query.addSelectColumn(Column.getColumn("ADSMacros", "MACRO_VALUE"));
			query.addSelectColumn(Column.getColumn("ADSMacros", "MACRO_DISPLAY_VALUE"));
			query.addSelectColumn(Column.getColumn("ADSNotificationTemplatesModulesVsRcptMacros", "IS_MANDATORY"));
			query.addSelectColumn(Column.getColumn("ADSEndpoints", "ENDPOINT_ID"));
			if (endpoint != null) {
				query.setCriteria(endpoint.getEndpointNameCriteria());
			}
			connection = DBUtilHandler.getRelationalAPI().getConnection();

			dataSet = DBUtilHandler.executeQuery(query, connection);
			while (dataSet.next()) {
				String moduleUniqueName = (String) dataSet.getValue("MODULE_NAME");
				String serverValue = (String) dataSet.getValue("MACRO_VALUE");
				String clientValue = rb.getString((String) dataSet.getValue("MACRO_DISPLAY_VALUE"));
				Boolean isMandatory = (Boolean) dataSet.getValue("IS_MANDATORY");

				// The array for a module is created on its first row and put back into the map
				// after every row; each macro gets the fixed default MACRO_TYPE.
				JSONArray arr = resultMap.get(moduleUniqueName);
				if (arr == null) {
					arr = new JSONArray();
				}

				arr.put(new JSONObject().put("SERVER_VALUE", serverValue).put("CLIENT_VALUE", clientValue).put("MACRO_TYPE", NotificationTemplatesConstants.DEFAULT_MACRO_TYPE).put("IS_MANDATORY", isMandatory));
				resultMap.put(moduleUniqueName, arr);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while fetching default mail recipient macros", e);
		} finally {
			if (dataSet != null) {
				dataSet.close();
			}
			if (connection != null) {
				connection.close();
			}
		}

		JSONObject result = new JSONObject(resultMap);
		JSONObject additionalMacros = getInstance().getAdditionalModuleMailRecipientMacros();
		return processAdditionalMacros(result,additionalMacros);
	}

	/**
	 * Same grouping and cleanup as getModuleMailRecipientMacros, using the module-to-SMS-recipient
	 * macro table and the SMS hook for additional macros.
	 */
	public JSONObject getModuleSMSRecipientMacros(Long userId,EndpointInterface endpoint) throws Exception {
		DataSet dataSet = null;
		Connection connection = null;
		Map<String, JSONArray> resultMap = new HashMap<>();
		String moduleUniqueName;
		try {

			ADSResourceBundle rb = I18N.getInstance().getBundle(userId);
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMacros"));
			query.addJoin(new Join("ADSMacros", "ADSNotificationTemplatesModulesVsSmsRcptMacros", new String[]{"MACRO_ID"}, new String[]{"RCPT_MACRO_ID"}, Join.INNER_JOIN));
			query.addJoin(new Join("ADSNotificationTemplatesModulesVsSmsRcptMacros", "ADSNotificationTemplatesModules", new String[]{"MODULE_ID"}, new String[]{"MODULE_ID"}, Join.LEFT_JOIN));
			query.addJoin(new Join("ADSNotificationTemplatesModules", "ADSNotificationTemplatesModulesVsEndpoints", new String[]{"MODULE_ID"}, new String[]{"MODULE_ID"}, Join.LEFT_JOIN));
			query.addJoin(new Join("ADSNotificationTemplatesModulesVsEndpoints", "ADSEndpoints", new String[]{"ENDPOINT_ID"}, new String[]{"ENDPOINT_ID"}, Join.LEFT_JOIN));
			query.addSelectColumn(Column.getColumn("ADSNotificationTemplatesModules", "MODULE_NAME"));
			query.addSelectColumn(Column.getColumn("ADSMacros", "MACRO_VALUE"));
			query.addSelectColumn(Column.getColumn("ADSMacros", "MACRO_DISPLAY_VALUE"));
			query.addSelectColumn(Column.getColumn("ADSNotificationTemplatesModulesVsSmsRcptMacros", "IS_MANDATORY"));
			query.addSelectColumn(Column.getColumn("ADSEndpoints", "ENDPOINT_ID"));
			if (endpoint != null) {
				query.setCriteria(endpoint.getEndpointNameCriteria());
			}
			connection = DBUtilHandler.getRelationalAPI().getConnection();

			dataSet = DBUtilHandler.executeQuery(query, connection);
			while (dataSet.next()) {
				 moduleUniqueName = (String) dataSet.getValue("MODULE_NAME");
				String serverValue = (String) dataSet.getValue("MACRO_VALUE");
				String clientValue = rb.getString((String) dataSet.getValue("MACRO_DISPLAY_VALUE"));
				Boolean isMandatory = (Boolean) dataSet.getValue("IS_MANDATORY");

				JSONArray arr = resultMap.get(moduleUniqueName);
				if (arr == null) {
					arr = new JSONArray();
				}

				arr.put(new JSONObject().put("SERVER_VALUE", serverValue).put("CLIENT_VALUE", clientValue).put("MACRO_TYPE", NotificationTemplatesConstants.DEFAULT_MACRO_TYPE).put("IS_MANDATORY", isMandatory));
				resultMap.put(moduleUniqueName, arr);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while fetching default SMS recipient macros", e);
		} finally {
			if (dataSet != null) {
				dataSet.close();
			}
			if (connection != null) {
				connection.close();
			}
		}

		JSONObject result = new JSONObject(resultMap);
		JSONObject additionalMacros = getInstance().getAdditionalModuleSMSRecipientMacros();
		return processAdditionalMacros(result,additionalMacros);
	}

	/**
	 * Merges hook macros into the result in place: a module already present gets both arrays
	 * combined by JSONUtil.concatJSONArray, a new module is added as is, and a null hook result
	 * leaves the result unchanged.
	 */
	public static JSONObject processAdditionalMacros(JSONObject result, JSONObject additionalMacros) {
		if (additionalMacros != null) {
			Iterator it = additionalMacros.keys();
			while (it.hasNext()) {
				String key = (String) it.next();
				JSONArray value = additionalMacros.getJSONArray(key);

				if (result.has(key)) {
					result.put(key, JSONUtil.concatJSONArray(value, result.getJSONArray(key)));
				} else {
					result.put(key, value);
				}
			}
		}
		return result;
	}

	public JSONArray getAllModuleDetails(Long userId) {
		// Returns one entry per module in PRIORITY order, limited by getModuleCriteria, with the
		// module id as a string in SERVER_VALUE, the translated display name in CLIENT_VALUE and
		// the unique name. An empty fetch returns an empty array, and an exception returns the
		// modules built so far.
		JSONArray allModules = new JSONArray();
		DualTreeBidiMap<Long, String> dualTreeBidiMap = NotificationTemplatesUtil.getNotificationTemplatesConfig();

		SelectQuery query = new SelectQueryImpl(Table.getTable("ADSNotificationTemplatesModules"));
		query.addJoin(new Join("ADSNotificationTemplatesModules", "ADSNotificationTemplatesModuleVsConfig", new String[]{"MODULE_ID"}, new String[]{"MODULE_ID"}, Join.LEFT_JOIN));
		query.addJoin(new Join("ADSNotificationTemplatesModules", "ADSNotificationTemplatesModulesVsEndpoints", new String[]{"MODULE_ID"}, new String[]{"MODULE_ID"}, Join.LEFT_JOIN));
		query.addJoin(new Join("ADSNotificationTemplatesModulesVsEndpoints", "ADSEndpoints", new String[]{"ENDPOINT_ID"}, new String[]{"ENDPOINT_ID"}, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("ADSNotificationTemplatesModules", "*"));
		query.addSelectColumn(Column.getColumn("ADSNotificationTemplatesModuleVsConfig", "*"));
		query.addSelectColumn(Column.getColumn("ADSEndpoints", "ENDPOINT_ID"));
		SortColumn sortColumn = new SortColumn("ADSNotificationTemplatesModules", "PRIORITY", true);
		query.addSortColumn(sortColumn);
        query.setCriteria(getModuleCriteria());
		try {
			ADSResourceBundle rb = I18N.getInstance().getBundle(userId);
			DataObject moduleObj = DBHandler.getPersistenceLiteObject().get(query);
			if (moduleObj.isEmpty()) {
				return allModules;
			}
			Iterator rows = moduleObj.getRows("ADSNotificationTemplatesModules");
			while(rows.hasNext()){
				Row moduleRow = (Row) rows.next();
				Long moduleId = (Long) moduleRow.get("MODULE_ID");
				String moduleName = (String) moduleRow.get("MODULE_NAME");
				String displayValue = (String) moduleRow.get("MODULE_DISPLAY_NAME");
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("SERVER_VALUE", moduleId.toString());
				jsonObject.put("CLIENT_VALUE", rb.getString(displayValue));
				jsonObject.put("UNIQUE_NAME",moduleName);
				JSONObject configObject = new JSONObject();
				// A config row linked to the module marks that config name as true; MODULE_CONFIG
				// is added only when at least one name was found.
				Iterator configRows = moduleObj.getRows("ADSNotificationTemplatesModuleVsConfig", (new Criteria(Column.getColumn("ADSNotificationTemplatesModuleVsConfig", "MODULE_ID"), moduleId, QueryConstants.EQUAL)));
				while (configRows.hasNext()){
					Row configRow = (Row) configRows.next();
					Long configId = (Long) configRow.get("CONFIG_ID");
					if (dualTreeBidiMap != null) {
						String configName = dualTreeBidiMap.get(configId);
						configObject.put(configName, true);
					}
				}

				if(configObject.length() > 0) {
					jsonObject.put("MODULE_CONFIG", configObject);
				}

				allModules.put(jsonObject);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in fetching all Module Details::", e);
		}

		return allModules;
	}

	public JSONObject getShareSettings(Long templateId, Long userId) {
		// Returns SHARE_TYPE, plus SHARED_USERS when the type is RESTRICTED, each user with
		// USER_ID in SERVER_VALUE and NAME in CLIENT_VALUE from the joined login rows. A missing
		// template gives a translated eSTATUS, and an exception gives whatever was put so far.
		JSONObject sharedSettings = new JSONObject();

		try {
			ADSResourceBundle rb;
			if(userId != null){
				rb = I18N.getInstance().getBundle(userId);
			} else{
				rb = I18N.getInstance().getBundle();
			}
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSNotificationTemplates"));

			query.addJoin(new Join("ADSNotificationTemplates", "ADSNotificationTemplatesShare", new String[] { "NOTIFICATION_TEMPLATE_ID" }, new String[] { "NOTIFICATION_TEMPLATE_ID" }, Join.LEFT_JOIN));

			query.addJoin(new Join("ADSNotificationTemplatesShare", "AaaLogin", new String[] { "SHARED_USER_ID" }, new String[] { "USER_ID" }, Join.LEFT_JOIN));

			Criteria criteria = new Criteria(Column.getColumn("ADSNotificationTemplates", "NOTIFICATION_TEMPLATE_ID"), templateId, QueryConstants.EQUAL);
			query.setCriteria(criteria);

			query.addSelectColumn(Column.getColumn("ADSNotificationTemplates", "NOTIFICATION_TEMPLATE_ID"));
			query.addSelectColumn(Column.getColumn("ADSNotificationTemplates", "SHARE_TYPE"));

			query.addSelectColumn(Column.getColumn("ADSNotificationTemplatesShare", "NOTIFICATION_TEMPLATE_ID", "TEMPLATE_ID_1"));

			query.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID"));
			query.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
			query.addSelectColumn(Column.getColumn("AaaLogin", "NAME"));
			query.addSelectColumn(Column.getColumn("AaaLogin", "DOMAINNAME"));

			DataObject dObj = DBHandler.getPersistenceLiteObject().get(query);
			if(!dObj.isEmpty()){
				Row templateRow = dObj.getFirstRow("ADSNotificationTemplates");
				// SHARE_TYPE = RESTRICTED
				int shareType = (Integer) templateRow.get("SHARE_TYPE");
				if (shareType == NotificationTemplatesConstants.ShareType.RESTRICTED.getValue()) {
					Iterator itr = dObj.getRows("AaaLogin");
					JSONArray sharedUsers = new JSONArray();
					while(itr.hasNext()){
						Row shareRow = (Row) itr.next();
						Object shareduserName = shareRow.get("NAME");
						sharedUsers.put(new JSONObject().put("SERVER_VALUE", shareRow.get("USER_ID")).put("CLIENT_VALUE", shareduserName));
					}
					sharedSettings.put("SHARED_USERS",sharedUsers);
				}
				sharedSettings.put("SHARE_TYPE",shareType);
			} else {
				sharedSettings.put("eSTATUS",rb.getString("ads.notification_template.template_deleted"));
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Exception while fetching shared users ",e);
		}
		return sharedSettings;
	}

	public JSONObject saveShareSettings(JSONObject settings, Long userId) {
		// Default templates are refused. A RESTRICTED share replaces all share rows with the given
		// users; any other type deletes all share rows. SHARE_TYPE on the template is updated
		// last.
		JSONObject status = new JSONObject();
		ADSResourceBundle rb = null;
		try {
			if(userId != null){
				rb = I18N.getInstance().getBundle(userId);
			} else{
				rb = I18N.getInstance().getBundle();
			}
			Long templateId = settings.getLong("ID");
			String templateName = settings.optString("DISPLAY_NAME", null);
			DataObject object = DBHandler.getPersistenceLiteObject().get("ADSNotificationTemplates", new Criteria(Column.getColumn("ADSNotificationTemplates", "NOTIFICATION_TEMPLATE_ID"), templateId, QueryConstants.EQUAL).and(Column.getColumn("ADSNotificationTemplates", "IS_DEFAULT"), true, QueryConstants.EQUAL));
			if (!object.isEmpty()) {
				status.put("eSTATUS", rb.getString("ads.notification_template.default_template_restricted"));
				return status;
			}
			int shareType = settings.getInt("SHARE_TYPE");
			if (NotificationTemplatesConstants.ShareType.RESTRICTED.getValue() == shareType) {
				JSONArray sharedUserIds = settings.getJSONArray("SHARED_USER_IDS");
				// All ids are parsed before the old share rows are deleted, so a bad id aborts
				// before any row is touched.
				Long[] ids = new Long[sharedUserIds.length()];
				for (int i = 0;i < sharedUserIds.length();i++) {
					ids[i] = sharedUserIds.getLong(i);
				}
				DBHandler.getPersistenceLiteObject().delete(new Criteria(Column.getColumn("ADSNotificationTemplatesShare", "NOTIFICATION_TEMPLATE_ID"), templateId, QueryConstants.EQUAL));
				DataObject obj = new WritableDataObject();
				for (Long id : ids) {
					Row row = new Row("ADSNotificationTemplatesShare");
					row.set("NOTIFICATION_TEMPLATE_ID", templateId);
					row.set("SHARED_USER_ID", id);
					obj.addRow(row);
				}
				DBHandler.getPersistenceLiteObject().add(obj);
			}
			else{
				DBHandler.getPersistenceLiteObject().delete(new Criteria(Column.getColumn("ADSNotificationTemplatesShare", "NOTIFICATION_TEMPLATE_ID"),templateId, QueryConstants.EQUAL));
			}
			UpdateQuery updateQuery = new UpdateQueryImpl("ADSNotificationTemplates");
			updateQuery.setUpdateColumn("SHARE_TYPE",shareType);
			updateQuery.setCriteria(new Criteria(Column.getColumn("ADSNotificationTemplates", "NOTIFICATION_TEMPLATE_ID"), templateId, QueryConstants.EQUAL));
			DBHandler.getPersistenceLiteObject().update(updateQuery);
			status.put("TEMPLATE_NAME", templateName);
			// The template name is HTML-escaped before being placed into the translated success
			// message.
			status.put("sSTATUS", rb.handleGetObject("ads.notification_template.share_settings_update_success", new String[]{StringEscapeUtils.escapeHtml4(templateName)}));
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Exception while saving share settings ",e);
			try {
				// rb stays null if the bundle lookup itself failed, in which case this put throws
				// and is ignored.
				status.put("eSTATUS", rb.getString("ads.notification_template.share_settings_update_failure"));
			}
			catch(Exception e1){
			}
		}
		return status;
	}

	/**
	 * Returns null in this class; callers reaching it through getInstance() get a subclass's
	 * shareable users when one is configured.
	 */
	public JSONObject getShareableUsers(String navigationDetails, Long id, Long userId) {

		return null;
	}



	/**
	 * Gathers the data the client needs before editing templates: modes, modules, severities and
	 * recipient macro lists, plus limits from the parameter table.
	 */
	public JSONObject getDefaults(Long userId) throws Exception
	{
		I18N.getInstance().getBundle(userId);
		JSONObject defaults = new JSONObject();
		EndpointInterface endpoint = ObjectFactory.getEndpoint();
		defaults.put("MODES", NotificationTemplatesConstants.Mode.getMap(userId));
		defaults.put("MODULES", getAllModuleDetails(userId));
		defaults.put("MAIL_SEVERITY", NotificationTemplatesConstants.MailSeverity.getMap(userId));
		defaults.put("MAIL_RCPT_MACROS_LIST", getInstance().getModuleMailRecipientMacros(userId,endpoint));
		defaults.put("SMS_RCPT_MACROS_LIST", getInstance().getModuleSMSRecipientMacros(userId,endpoint));
		Hashtable table = NotificationTemplatesUtil.getNotificationTemplatesParams();
		if (table != null) {
			try {
				JSONArray formats = NotificationTemplatesUtil.getNotificationTemplateAttachmentFormats();
				defaults.put("ATTACHMENT_FORMATS", formats);
				String rtEditorOptions = (String) table.get("RT_EDITOR_OPTIONS");
				if(rtEditorOptions != null) {
					defaults.put("EDITOR_OPTIONS", new JSONArray(rtEditorOptions));
				}
				// MAX_MAIL_CONTENT_SIZE, MAX_SMS_CONTENT_SIZE, MAX_TO_CC_SIZE and
				// MAX_SMS_NUMBER_COUNT have no default, so an absent or non-numeric value throws,
				// and the catch then skips every key after it. Name and description sizes default
				// to 250 and 1000.
				Long maxMailContent = Long.valueOf((String) table.get("MAX_MAIL_CONTENT_SIZE"));
				defaults.put("MAX_MAIL_CONTENT_SIZE", maxMailContent);
				Long maxSMSContentSize = Long.valueOf((String) table.get("MAX_SMS_CONTENT_SIZE"));
				defaults.put("MAX_SMS_CONTENT_SIZE", maxSMSContentSize);
				String maxTemplateNameSize = (String) table.get("MAX_TEMPLATE_NAME_SIZE");
				defaults.put("MAX_TEMPLATE_NAME_SIZE", maxTemplateNameSize != null ? Long.parseLong(maxTemplateNameSize) : 250L);
				String templateNameRegex = (String) table.get("TEMPLATE_NAME_REGEX");
				defaults.put("TEMPLATE_NAME_REGEX", templateNameRegex);
				String maxTemplateDescSize = (String) table.get("MAX_TEMPLATE_DESC_SIZE");
				defaults.put("MAX_TEMPLATE_DESC_SIZE", maxTemplateDescSize != null ? Long.parseLong(maxTemplateDescSize) : 1000L);
				String hideAddRemoveColumns = (String) table.get("HIDE_ADD_REMOVE_COLUMN");
				defaults.put("HIDE_ADD_REMOVE_COLUMN",hideAddRemoveColumns != null ? Boolean.parseBoolean(hideAddRemoveColumns) : false);
				String sortedColIconOnly = (String) table.get("SORTED_COL_ICON_ONLY");
				defaults.put("SORTED_COL_ICON_ONLY",sortedColIconOnly != null ?  Boolean.parseBoolean(sortedColIconOnly) : true);
				String maxToCcAddrSize = (String) table.get("MAX_TO_CC_SIZE");
				defaults.put("MAX_TO_CC_SIZE",Long.parseLong(maxToCcAddrSize));
				String maxSMSNumberCount = (String) table.get("MAX_SMS_NUMBER_COUNT");
				defaults.put("MAX_SMS_NUMBER_COUNT",Long.parseLong(maxSMSNumberCount));
				String disableEditTemplateModule = (String) table.get("DISABLE_EDIT_TEMPLATE_MODULE");
				// Boolean.parseBoolean gives false for an absent value, so module editing stays
				// allowed unless the parameter is "true".
				defaults.put("DISABLE_EDIT_TEMPLATE_MODULE",Boolean.parseBoolean(disableEditTemplateModule));
			}catch(Exception e){
				LOGGER.log(Level.SEVERE,"Exception while fetching configurations");
			}
		}
		return defaults;
	}


	/**
	 * Wraps each template returned by getTemplates, with no filter, in a NotificationTemplate;
	 * TEMPLATE_ID is a string in that JSON, and getLong parses it. The list follows the row order
	 * of getTemplates.
	 */
	public List<NotificationTemplate> getTemplatesProperties(List<Long> templateIds, Long userId) throws Exception {
		List<NotificationTemplate> notificationTemplates = new ArrayList<NotificationTemplate>();
		JSONArray templates = getTemplates(templateIds.toArray(), null, userId);
		for (int i = 0; i < templates.length(); i++) {
			JSONObject template = templates.getJSONObject(i);
			NotificationTemplate notificationTemplate = new NotificationTemplate(template.getLong("TEMPLATE_ID"), template);
			notificationTemplates.add(notificationTemplate);
		}
		return notificationTemplates;
	}

	/**
	 * ANDs up to three filters: exact MODULE_NAME, TEMPLATE_NAME containing SEARCH_VALUE (ignored
	 * when blank), and exact MODE. For example {"MODULE_NAME":"m","MODE":1} matches templates of
	 * module m in mode 1. A null filter or an exception leaves the criteria built so far, possibly
	 * null.
	 */
	public Criteria getSelectionCriteria(JSONObject filterCriteria, Long userId) {
		Criteria templateCrit = null;
		try {
			if (filterCriteria != null) {
				if (filterCriteria.has("MODULE_NAME")) {
					String name = filterCriteria.optString("MODULE_NAME", null);
					Criteria c = new Criteria(Column.getColumn("ADSNotificationTemplatesModules", "MODULE_NAME"), name, QueryConstants.EQUAL);
					templateCrit = DBUtil.andCriteria(templateCrit, c);
				}
				if (filterCriteria.has("SEARCH_VALUE")) {
					String value = filterCriteria.optString("SEARCH_VALUE", null);
					if (StringUtils.isNotBlank(value)) {
						Criteria c = new Criteria(Column.getColumn("ADSNotificationTemplates", "TEMPLATE_NAME"), (Object) StringUtil.formatCriteriaValue(value, QueryConstants.CONTAINS), QueryConstants.CONTAINS, false);
						templateCrit = DBUtil.andCriteria(templateCrit, c);
					}
				}
				if (filterCriteria.has("MODE")) {
					Integer mode = filterCriteria.getInt("MODE");
					Criteria c = new Criteria(Column.getColumn("ADSNotificationTemplates", "NOTIFICATION_MODE"), (Object) mode, QueryConstants.EQUAL);
					templateCrit = DBUtil.andCriteria(templateCrit, c);
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "exception while setting selection Criteria", e);
		}
		LOGGER.log(Level.FINE, "Criteria for Notification templates selection: {0}", templateCrit);
		return templateCrit;
	}


	/**
	 * Stores an uploaded file as a temporary row with no template id; a later saveTemplate binds
	 * it through updateFileAttachmentStatus. Failures are only logged.
	 */
	public void uploadFileAttachment(String fileKey, String fileName, Long userId, boolean isInlineImage) {
		try {
			Row row = new Row("ADSNotificationTemplatesFileAttachments");
			row.set("FILE_KEY", fileKey);
			row.set("FILE_NAME", fileName);
			row.set("UPLOADED_USER_ID", userId);
			row.set("ATTACHMENT_TYPE", isInlineImage ? NotificationTemplatesConstants.FileAttachmentType.INLINE_IMAGE.getValue() : NotificationTemplatesConstants.FileAttachmentType.FILE_ATTACHMENT.getValue());
			row.set("IS_TEMPORARY", true);
			row.set("UPLOADED_TIME", System.currentTimeMillis());
			DataObject dataObject = DBHandler.getPersistenceObject().constructDataObject();
			dataObject.addRow(row);
			DBHandler.getPersistenceObject().add(dataObject);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while adding the File Attachments", e);
		}
	}

	/**
	 * Returns the file keys of one template and attachment type, or an empty or partial list after
	 * an error.
	 */
	public List<String> getFileList(Long notificationTemplateId, final Integer attachmentType){
		List<String> fileKeys = new ArrayList<String>();
		try {
			Criteria criteria = new Criteria(Column.getColumn("ADSNotificationTemplatesFileAttachments", "NOTIFICATION_TEMPLATE_ID"),notificationTemplateId, QueryConstants.EQUAL).and(
					new Criteria(Column.getColumn("ADSNotificationTemplatesFileAttachments", "ATTACHMENT_TYPE"), attachmentType, QueryConstants.EQUAL));
			Iterator rows = DBUtil.getRows("ADSNotificationTemplatesFileAttachments", criteria);
			if(rows != null) {
				while(rows.hasNext()) {
					Row rowq = (Row) rows.next();
					String fileKey  = (String) rowq.get("FILE_KEY");
					fileKeys.add(fileKey);
				}
			}

		} catch(Exception e){
			LOGGER.log(Level.SEVERE,"Error while getting FileAttachments ",e);
		}
		return fileKeys;
	}


	/**
	 * Binds only rows with a listed key, uploaded by this user and not yet tied to any template,
	 * and marks them permanent. For example, with keys [k1, k2], where k1 is this user's temporary
	 * upload and k2 already belongs to a template, only k1 is updated.
	 */
	public void updateFileAttachmentStatus(JSONArray fileKeys,Long notificationTemplateId,Long userId) {
		try {
			String[] updateFilekeys = JSONUtil.toStringArray(fileKeys);
			Criteria updateCriteria = new Criteria(Column.getColumn("ADSNotificationTemplatesFileAttachments", "FILE_KEY"), updateFilekeys, QueryConstants.IN).
					and(new Criteria(Column.getColumn("ADSNotificationTemplatesFileAttachments", "UPLOADED_USER_ID"),userId,QueryConstants.EQUAL)).
					and(new Criteria(Column.getColumn("ADSNotificationTemplatesFileAttachments", "NOTIFICATION_TEMPLATE_ID"),null,QueryConstants.EQUAL));
			UpdateQuery updateQuery = new UpdateQueryImpl("ADSNotificationTemplatesFileAttachments");
			updateQuery.setUpdateColumn("NOTIFICATION_TEMPLATE_ID", notificationTemplateId);
			updateQuery.setUpdateColumn("IS_TEMPORARY", false);
			updateQuery.setCriteria(updateCriteria);
			DBHandler.getPersistenceObject().update(updateQuery);
		} catch (Exception e){
			LOGGER.log(Level.SEVERE,"Exception while moving temproary files to permanent files",e);
		}
	}



	/**
	 * First deletes this template's rows for the given keys, then looks for rows under any
	 * template that still use those keys. Keys still referenced, for example by a copied template,
	 * are kept, and only the rest have their stored file deleted. For example, with [k1, k2] and
	 * k2 still used by a copy, only k1's file is deleted. Errors are logged, and the data set and
	 * connection are always closed.
	 */
	public void removeFileAttachments(JSONArray fileKeys, Long templateId) throws SQLException {
		Connection connection = null;
		DataSet dataSet = null;
		try {
			String[] removeFileKeys = JSONUtil.toStringArray(fileKeys);
			List<String> removeList = new ArrayList<String>(Arrays.asList(removeFileKeys));
			Criteria criteria = new Criteria(Column.getColumn("ADSNotificationTemplatesFileAttachments", "FILE_KEY"), removeFileKeys, QueryConstants.IN);
			Criteria deleteCriteria = new Criteria(Column.getColumn("ADSNotificationTemplatesFileAttachments", "NOTIFICATION_TEMPLATE_ID"), templateId, QueryConstants.EQUAL);
			DeleteQuery deleteQuery = new DeleteQueryImpl("ADSNotificationTemplatesFileAttachments");
			deleteQuery.setCriteria(deleteCriteria.and(criteria));
			DBHandler.getPersistenceObject().delete(deleteQuery);
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSNotificationTemplatesFileAttachments"));
			selectQuery.addSelectColumn(Column.getColumn("ADSNotificationTemplatesFileAttachments", "FILE_KEY"));
			selectQuery.setCriteria(criteria);
			selectQuery.setDistinct(true);
			connection = DBUtilHandler.getRelationalAPI().getConnection();
			dataSet = DBUtilHandler.executeQuery(selectQuery, connection);
			while(dataSet.next()){
				String copiedFilekey = (String) dataSet.getValue("FILE_KEY");
				removeList.remove(copiedFilekey);
			}
			for(String fileKey : removeList){
				ObjectFactory.getInstance().getFileAdapter().deleteCommonFile(fileKey);
			}
		} catch (Exception e){
			LOGGER.log(Level.SEVERE,"Exception while removing files",e);
		} finally {
			DBUtil.closeDataSetAndConnection(dataSet,connection);
		}
	}

	/**
	 * Returns NONE; saveTemplate and copyTemplate call it through getInstance(), so a subclass can
	 * change the share type of new templates.
	 */
	public Integer getNotificationTemplateDefaultShareType(){
		return NotificationTemplatesConstants.ShareType.NONE.getValue();
	}

     /**
      * Returns true when no other template's mail content has ATTACHMENT_DETAILS containing
      * fileName as a substring, so a longer name that contains it also counts as a use. Errors
      * return false.
      */
     public boolean canDeleteFileAttachment(Long templateId, String fileName) {
     	try{
     		Criteria criteria = new Criteria(Column.getColumn("ADSNotificationTemplatesMailContent", "NOTIFICATION_TEMPLATE_ID"), templateId, QueryConstants.NOT_EQUAL);
     		criteria = DBUtil.andCriteria(criteria,new Criteria(Column.getColumn("ADSNotificationTemplatesMailContent", "ATTACHMENT_DETAILS"), fileName, QueryConstants.CONTAINS,true));
     		DataObject dataObject = DBHandler.getPersistenceLiteObject().get("ADSNotificationTemplatesMailContent",criteria);
     		return dataObject.isEmpty();
		}catch (Exception e){
			LOGGER.log(Level.SEVERE,"canDeleteFileAttachment:: Exception:: ",e);
		}
		return false;
	}

	/**
	 * Gives the configured endpoint's name criteria, or null when no endpoint is configured;
	 * getAllModuleDetails sets this on its module query.
	 */
	public Criteria getModuleCriteria(){
		EndpointInterface endpoint = ObjectFactory.getEndpoint();
		if(endpoint != null){
			return endpoint.getEndpointNameCriteria();
		}
		return null;
	}

}
