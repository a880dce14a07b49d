/*
 * Reads, saves, copies, deletes and shares notification templates kept in a main
 * ADSNotificationTemplates table and child tables for mail content, SMS content, mail and SMS
 * recipients, recipient macros, per-template config and sharing. Reads load a template and all its
 * child rows into one DataObject through getNotificationTemplateSelectQuery, then the static get*
 * helpers copy each part into a flat JSONObject under keys such as MAIL_CONTENT, TO_MAIL or
 * NOTIFICATION_TEMPLATE_CONFIG. The static save* helpers do the reverse: they write rows into a
 * DataObject that saveTemplate then adds or updates in a single persistence call. The notification
 * mode decides which parts are touched: mail parts for MAIL and MAIL_SMS, SMS parts for SMS and
 * MAIL_SMS. Many internal calls go through getInstance(), a lazily built singleton whose class
 * ObjectFactory may replace, so methods that return null here can be supplied by that class.
 */
package com.calvodex.ads.fw.common.notificationtemplates;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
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
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.collections4.bidimap.DualTreeBidiMap;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Outcomes of the public operations are reported in the returned JSONObject under sSTATUS for
 * success and eSTATUS for failure, with message text taken from the caller's resource bundle where
 * a user id is given.
 */
public class NotificationTemplateHandler {

	private static Logger logger = Logger.getLogger("ADSLogger");
	/**
	 * Module list built by getAllModuleDetailsCache and shared across all instances; once it is
	 * non-null it is returned without reading the database again.
	 */
	private static JSONArray allModulesCache = null;
	private String relativeEmberAppDir;
	private String webAppContext;
	/**
	 * Volatile so that the unsynchronized null test in getInstance() sees a fully constructed
	 * object published by another thread.
	 */
	private volatile static NotificationTemplateHandler notificationTemplateHandler = null;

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
	 * Double-checked lazy creation: the outer test avoids locking once the instance exists, and
	 * the second test inside the class lock stops two threads that both saw null from each
	 * creating an instance.
	 */
	public static NotificationTemplateHandler getInstance() {
		if(notificationTemplateHandler == null){
			try
			{
				synchronized (NotificationTemplateHandler.class)
				{
					if(notificationTemplateHandler == null){
						// ObjectFactory may name an implementation class for
						// NOTIFICATION_TEMPLATES; a blank name selects this class itself. A named
						// class is created reflectively with its no-argument constructor and cast
						// to this type, so it must extend this class.
						String className = ObjectFactory.getImplClass("NOTIFICATION_TEMPLATES");
						notificationTemplateHandler = (StringUtils.isNotBlank(className))?(NotificationTemplateHandler)Class.forName(className).newInstance():new NotificationTemplateHandler();
					}
				}
			} catch(Exception e) {
				logger.log(Level.INFO,"Exception while creating notification template handler",e);
				e.printStackTrace();
			}
		}
		return notificationTemplateHandler;
	}

	/**
	 * Builds one template's JSON from a single joined read. The mail and SMS parts are filled only
	 * for the matching mode, config and MODULE_NAME always. IS_TEMPLATE_ASSIGNED is added only
	 * when getAssignedCriteria is true. A missing template yields an object holding only eSTATUS.
	 * Any exception is logged, and whatever was filled so far is returned.
	 */
	public JSONObject getTemplate(Long templateId, boolean getAssignedCriteria, Long userId) {
		JSONObject template = new JSONObject();
		try {
			ADSResourceBundle rb;
			// A null userId falls back to the default bundle, so callers without a user still get
			// localized names and messages.
			if (userId != null) {
				rb = I18N.getInstance().getBundle(userId);
			} else {
				rb = I18N.getInstance().getBundle();
			}
			Criteria criteria = new Criteria(Column.getColumn("ADSNotificationTemplates", "NOTIFICATION_TEMPLATE_ID"),templateId,0);
			// The query is built through getInstance(), so a replacement class can change the
			// joins or columns used here.
			SelectQuery query = getInstance().getNotificationTemplateSelectQuery();
			query.setCriteria(criteria);
			logger.log(Level.INFO, "Select query : getTemplate:: \n"+RelationalAPI.getInstance().getSelectSQL(query));
			DataObject obj = DBHandler.getPersistenceLiteObject().get(query);
			if(!obj.isEmpty()){
				Row row = obj.getFirstRow("ADSNotificationTemplates");
				Integer mode = (Integer)row.get("NOTIFICATION_MODE");
				Long module = (Long)row.get("MODULE_ID");
				String templateName = (String)row.get("TEMPLATE_NAME");
				String templateDesc = (String)row.get("TEMPLATE_DESCRIPTION");
				template.put("TEMPLATE_ID", row.get("NOTIFICATION_TEMPLATE_ID"));
				// TEMPLATE_NAME and TEMPLATE_DESCRIPTION are passed through the bundle's
				// getString, so the stored value is used as a message key rather than shown as is.
				if(templateName != null){
					template.put("TEMPLATE_NAME",rb.getString(templateName));
				}
				if(templateDesc != null){
					template.put("TEMPLATE_DESC",rb.getString(templateDesc));
				}
				// IS_DEFAULT must be in the object before getMailContent runs, because that helper
				// reads it from the same object to decide whether subject and body are message
				// keys.
				template.put("IS_DEFAULT", row.get("IS_DEFAULT"));
				template.put("MODE", mode);
				template.put("MODULE", module);
				template.put("CREATED_BY_USER_ID", row.get("CREATED_BY_USER_ID"));
				// Null is passed as the template id because the DataObject was read for one
				// template only. The helpers then take the table's rows without filtering. With
				// MAIL_SMS both this block and the next one run.
				if(mode == NotificationTemplatesConstants.Mode.MAIL.getValue() || mode == NotificationTemplatesConstants.Mode.MAIL_SMS.getValue()){
					getMailContent(obj, null, template);
					getMailRecipients(obj, null, template);
				}
				if(mode == NotificationTemplatesConstants.Mode.SMS.getValue() || mode == NotificationTemplatesConstants.Mode.MAIL_SMS.getValue()){
					getSMSContent(obj, null, template);
					getSMSRecipients(obj, null, template);
				}
				getNotificationTemplateConfig(obj, null, template);
				// Taken as the first module row, which is correct because the read covers one
				// template and so one MODULE_ID.
				Row moduleRow = obj.getFirstRow("ADSNotificationTemplatesModules");
				template.put("MODULE_NAME", moduleRow.get("MODULE_NAME"));
				if(getAssignedCriteria){
					// The lookup goes through getInstance(), and any non-empty array counts as
					// assigned.
					template.put("IS_TEMPLATE_ASSIGNED", getInstance().getAssignedTemplates(new Long[]{templateId}).length()>0);
				}
			}
			else
			{
				template.put("eSTATUS",rb.getString("ads.notification_template.template_deleted"));
			}
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while fetching mail templates ", e);
		}
		return template;
	}

	/**
	 * Same JSON shape as getTemplate but for many templates in one read. The criteria are an
	 * optional id condition ANDed with the filter criteria from getSelectionCriteria. No match
	 * gives an empty array. Unlike getTemplate, exceptions propagate to the caller.
	 */
	public JSONArray getTemplates(Object templateIds, JSONObject filter, Long userId) throws Exception {
		JSONArray templates = new JSONArray();
		ADSResourceBundle rb;
		if(userId != null){
			rb = I18N.getInstance().getBundle(userId);
		} else {
			rb= I18N.getInstance().getBundle();
		}
		Criteria templateCrit = null;
		// With templateIds null, no id condition is added, so only the filter limits the result.
		// With both null, the query has no criteria.
		if(templateIds != null){
			templateCrit = new Criteria(Column.getColumn("ADSNotificationTemplates", "NOTIFICATION_TEMPLATE_ID"), templateIds, 8);
		}
		Criteria filterCriteria = getInstance().getSelectionCriteria(filter, userId);
		templateCrit = DBUtil.andCriteria(templateCrit, filterCriteria);
		SelectQuery query = getInstance().getNotificationTemplateSelectQuery();
		query.setCriteria(templateCrit);
		logger.log(Level.INFO, "Select query : getTemplates:: \n"+RelationalAPI.getInstance().getSelectSQL(query));
		DataObject obj = DBHandler.getPersistenceLiteObject().get(query);
		if(!obj.isEmpty()){
			Iterator rows = obj.getRows("ADSNotificationTemplates");
			while(rows.hasNext()){
				Row row = (Row)rows.next();
				Integer mode = (Integer)row.get("NOTIFICATION_MODE");
				Long module = (Long)row.get("MODULE_ID");
				// The current id is passed to every helper because the DataObject holds rows for
				// several templates, and each helper must filter its child table by template.
				Long currTemplateId = (Long) row.get("NOTIFICATION_TEMPLATE_ID");
				String templateName = (String)row.get("TEMPLATE_NAME");
				String templateDesc = (String)row.get("TEMPLATE_DESCRIPTION");
				JSONObject template = new JSONObject();
				template.put("TEMPLATE_ID",currTemplateId);
				if(templateName != null){
					template.put("TEMPLATE_NAME",rb.getString(templateName));
				}
				if(templateDesc != null){
					template.put("TEMPLATE_DESC",rb.getString(templateDesc));
				}
				template.put("IS_DEFAULT", row.get("IS_DEFAULT"));
				template.put("MODE", mode);
				template.put("MODULE", module);
				template.put("CREATED_BY_USER_ID", row.get("CREATED_BY_USER_ID"));
				if(mode == NotificationTemplatesConstants.Mode.MAIL.getValue() || mode == NotificationTemplatesConstants.Mode.MAIL_SMS.getValue()){
					getMailContent(obj, currTemplateId, template);
					getMailRecipients(obj, currTemplateId, template);
				}
				if(mode == NotificationTemplatesConstants.Mode.SMS.getValue() || mode == NotificationTemplatesConstants.Mode.MAIL_SMS.getValue()){
					getSMSContent(obj, currTemplateId, template);
					getSMSRecipients(obj, currTemplateId, template);
				}
				// The module row is looked up by MODULE_ID here rather than taken first, since
				// templates in one result can belong to different modules.
				Row moduleRow = obj.getRow("ADSNotificationTemplatesModules", new Criteria(Column.getColumn("ADSNotificationTemplatesModules", "MODULE_ID"), module, 0));
				template.put("MODULE_NAME", moduleRow.get("MODULE_NAME"));
				getNotificationTemplateConfig(obj, currTemplateId, template);
				templates.put(template);
			}
		}
		return templates;
	}

	/**
	 * One query rooted at ADSNotificationTemplates, with a join to each child table on
	 * NOTIFICATION_TEMPLATE_ID plus the module table on MODULE_ID. All columns of every table are
	 * selected, so the resulting DataObject carries everything the get* helpers read for each
	 * matched template.
	 */
	public SelectQuery getNotificationTemplateSelectQuery() {

		SelectQuery query = new SelectQueryImpl(Table.getTable("ADSNotificationTemplates"));
		query.addJoin(new Join("ADSNotificationTemplates", "ADSNotificationTemplatesMailContent",
				new String[] {"NOTIFICATION_TEMPLATE_ID"}, new String[] {"NOTIFICATION_TEMPLATE_ID"}, 1));
		query.addJoin(new Join("ADSNotificationTemplates", "ADSNotificationTemplatesSmsContent",
				new String[] {"NOTIFICATION_TEMPLATE_ID"}, new String[] {"NOTIFICATION_TEMPLATE_ID"}, 1));
		query.addJoin(new Join("ADSNotificationTemplates", "ADSNotificationTemplatesVsEmailRcpts",
				new String[] {"NOTIFICATION_TEMPLATE_ID"}, new String[] {"NOTIFICATION_TEMPLATE_ID"}, 1));
		query.addJoin(new Join("ADSNotificationTemplates", "ADSNotificationTemplatesRcptMacros",
				new String[] {"NOTIFICATION_TEMPLATE_ID"}, new String[] {"NOTIFICATION_TEMPLATE_ID"}, 1));
		query.addJoin(new Join("ADSNotificationTemplates", "ADSNotificationTemplatesVsSmsRcpts",
				new String[] {"NOTIFICATION_TEMPLATE_ID"}, new String[] {"NOTIFICATION_TEMPLATE_ID"}, 1));
		query.addJoin(new Join("ADSNotificationTemplates", "ADSNotificationTemplatesSmsRcptMacros",
				new String[] {"NOTIFICATION_TEMPLATE_ID"}, new String[] {"NOTIFICATION_TEMPLATE_ID"}, 1));
		query.addJoin(new Join("ADSNotificationTemplates", "ADSNotificationTemplatesVsConfig",
				new String[] {"NOTIFICATION_TEMPLATE_ID"}, new String[] {"NOTIFICATION_TEMPLATE_ID"}, 1));
		// The modules table joins on MODULE_ID, not the template id, so one module row can serve
		// several templates in the same result.
		query.addJoin(new Join("ADSNotificationTemplates", "ADSNotificationTemplatesModules",
				new String[] {"MODULE_ID"}, new String[] {"MODULE_ID"}, 1));
		query.addJoin(new Join("ADSNotificationTemplates", "ADSNotificationTemplatesShare",
				new String[] {"NOTIFICATION_TEMPLATE_ID"}, new String[] {"NOTIFICATION_TEMPLATE_ID"}, 1));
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
		return query;
	}

	/**
	 * Reads the mail content row for the template from an already loaded DataObject into data and
	 * issues no query. When no row is found, data is left unchanged. Persistence read errors are
	 * logged and swallowed.
	 */
	public static void getMailContent(DataObject dataObject,Long templateId,JSONObject data) throws Exception{

		try{
			// The default bundle is used here, not the user's, even when the caller resolved names
			// with a user bundle.
			ADSResourceBundle rb=I18N.getInstance().getBundle();
			Criteria c=null;
			// When templateId is null the criteria stay null. Callers do this only when the
			// DataObject holds one template.
			if(templateId!=null)
			{
				c = new Criteria(Column.getColumn("ADSNotificationTemplatesMailContent", "NOTIFICATION_TEMPLATE_ID"), templateId, 0);
			}		
			Row row=dataObject.getRow("ADSNotificationTemplatesMailContent" ,c);
			if(row!=null){

				// For default templates, CONTENT and SUBJECT hold message keys, which are resolved
				// through the bundle. For other templates the stored text is returned unchanged.
				// IS_DEFAULT must already be present in data.
				if(data.optBoolean("IS_DEFAULT")){
					data.put("MAIL_CONTENT",rb.getString((String)row.get("CONTENT")));
					data.put("MAIL_SUBJECT",rb.getString((String)row.get("SUBJECT")));
				}
				else{
					data.put("MAIL_CONTENT",row.get("CONTENT"));
					data.put("MAIL_SUBJECT",row.get("SUBJECT"));
				}
				data.put("MAIL_EDITOR_MODE",row.get("EDITOR_MODE"));
				// ATTACHMENT_DETAILS is stored as the text of a JSON array, written by
				// saveMailContent from MAIL_ATTACHMENT. It is parsed back here.
				String attachment = (String)row.get("ATTACHMENT_DETAILS");
				JSONArray attachmentDetails = null;
				if(attachment != null){
					try{
						attachmentDetails = new JSONArray(attachment);
					}
					catch(JSONException je){
						// Unparseable attachment text is logged at FINE and treated as no
						// attachment. With org.json, putting null removes the MAIL_ATTACHMENT key
						// rather than storing a null.
						logger.log(Level.FINE,"attachmentDetails: JSONException while parsing... "+je);
					}
				}
				data.put("MAIL_ATTACHMENT",attachmentDetails);
				data.put("MAIL_SEVERITY",row.get("PRIORITY"));
			}
		}
		catch(DataAccessException e) {
			logger.log(Level.INFO,"Exception: getMailContent:: ",e);
		}
	}

	/**
	 * Copies the SMS body of the template from a loaded DataObject into SMS_MESSAGE. When no row
	 * is found, data gets no SMS_MESSAGE key.
	 */
	public static void getSMSContent(DataObject dataObject,Long templateId, JSONObject data) throws Exception{

		try{
			Criteria c=null;
			if(templateId!=null)
			{
				c = new Criteria(Column.getColumn("ADSNotificationTemplatesSmsContent", "NOTIFICATION_TEMPLATE_ID"), templateId, 0);
			}
			Row row=dataObject.getRow("ADSNotificationTemplatesSmsContent" ,c);
			if(row != null){
				data.put("SMS_MESSAGE",row.get("CONTENT"));
			}
		}
		catch(DataAccessException e) {
			logger.log(Level.INFO,"Exception: getSMSContent:: ",e);
		}
	}

	/**
	 * Splits the template's mail recipients into four arrays: plain addresses and macro
	 * recipients, each for TO and CC. All four keys are always set, empty when no rows exist or a
	 * read fails.
	 */
	public static void getMailRecipients(DataObject dataObject,Long templateId,JSONObject data) throws Exception{

		JSONArray toMailRecipients=new JSONArray();
		JSONArray ccMailRecipients=new JSONArray();
		JSONArray toMacroRecipients=new JSONArray();
		JSONArray ccMacroRecipients=new JSONArray();
		Criteria c=null;
		try{
			if(templateId!=null)
			{
				c = new Criteria(Column.getColumn("ADSNotificationTemplatesVsEmailRcpts", "NOTIFICATION_TEMPLATE_ID"), templateId, 0);
			}				
			Iterator iterator=dataObject.getRows("ADSNotificationTemplatesVsEmailRcpts" ,c);
			while(iterator.hasNext())
			{
				Row row = (Row)iterator.next();
				Integer recipientType= (Integer)row.get("RECIPIENT_TYPE");
				String emailId=(String)row.get("EMAIL_ID");
				// Rows whose RECIPIENT_TYPE is neither TO nor CC are skipped and appear in no
				// array.
				if (recipientType == NotificationTemplatesConstants.RecipientType.TO.getValue())
				{
					toMailRecipients.put(emailId);
				}
				else if (recipientType == NotificationTemplatesConstants.RecipientType.CC.getValue())
				{
					ccMailRecipients.put(emailId);
				}
			}
		}
		catch(DataAccessException e) {
			logger.log(Level.INFO,"Exception: getMailRecipients mailIds",e);
		}

		// The macro rows are read in a separate try, so a failure on addresses still lets macros
		// load, and the reverse.
		try{
			if(templateId != null)
			{
				c = new Criteria(Column.getColumn("ADSNotificationTemplatesRcptMacros", "NOTIFICATION_TEMPLATE_ID"), templateId, 0);
			}
			Iterator iterator=dataObject.getRows("ADSNotificationTemplatesRcptMacros",c);
			while(iterator.hasNext())
			{
				Row row = (Row)iterator.next();
				Integer recipientType= (Integer)row.get("RECIPIENT_TYPE");
				JSONObject macro=new JSONObject();
				String macroValue = (String)row.get("MACRO_VALUE");
				Long macroType = (Long)row.get("RCPT_MACRO_TYPE");
				// Each macro is shaped as SERVER_VALUE and MACRO_TYPE, the same shape
				// saveMailRecipients reads back.
				macro.put("SERVER_VALUE", macroValue);
				macro.put("MACRO_TYPE", macroType);
				if (recipientType == NotificationTemplatesConstants.RecipientType.TO.getValue())
				{
					toMacroRecipients.put(macro);
				}
				else if(recipientType == NotificationTemplatesConstants.RecipientType.CC.getValue())
				{
					ccMacroRecipients.put(macro);
				}
			}	
		}
		catch(DataAccessException e) {
			logger.log(Level.INFO,"Exception: getMailRecipients rcptMacros",e);
		}
		data.put("TO_MAIL",toMailRecipients);
		data.put("CC_MAIL",ccMailRecipients);
		data.put("TO_MACROS",toMacroRecipients);
		data.put("CC_MACROS",ccMacroRecipients);
	}

	/**
	 * Collects SMS recipients as plain mobile numbers in TO_SMS_MOBILE and macros in TO_SMS_MACRO.
	 * SMS has no TO/CC split, so every row goes into one of the two arrays. Both keys are always
	 * set, empty on no rows or a failed read.
	 */
	public static void getSMSRecipients(DataObject dataObject,Long templateId, JSONObject data) throws Exception{

		JSONArray smsTo=new JSONArray();
		JSONArray smsMacro=new JSONArray();
		Criteria c=null;
		try{
			if(templateId!=null)
			{
				c = new Criteria(Column.getColumn("ADSNotificationTemplatesVsSmsRcpts", "NOTIFICATION_TEMPLATE_ID"), templateId, 0);
			}			
			Iterator iterator=dataObject.getRows("ADSNotificationTemplatesVsSmsRcpts",c);
			while(iterator.hasNext())
			{
				Row row=(Row)iterator.next();
				String mobileNo=(String)row.get("MOBILE_NO");
				smsTo.put(mobileNo);
			}
		}
		catch(DataAccessException e) {
			logger.log(Level.INFO,"Exception: getSMSRecipients mobileNos",e);
		}
		try {
			if(templateId != null)
			{
				c = new Criteria(Column.getColumn("ADSNotificationTemplatesSmsRcptMacros", "NOTIFICATION_TEMPLATE_ID"), templateId, 0);
			}
			Iterator iterator=dataObject.getRows("ADSNotificationTemplatesSmsRcptMacros",c);
			while(iterator.hasNext())
			{
				Row row=(Row)iterator.next();
				String macroValue=(String)row.get("MACRO_VALUE");
				JSONObject macro = new JSONObject();
				Long macroType = (Long)row.get("RCPT_MACRO_TYPE");
				macro.put("SERVER_VALUE", macroValue);
				macro.put("MACRO_TYPE", macroType);
				smsMacro.put(macro);
			}
		}
		catch(DataAccessException e) {
			logger.log(Level.INFO,"Exception: getSMSRecipients macros",e);
		}
		data.put("TO_SMS_MOBILE",smsTo);
		data.put("TO_SMS_MACRO",smsMacro);
	}

	/**
	 * Turns the template's ADSNotificationTemplatesVsConfig rows into a JSON object keyed by
	 * config name. Names come from the CONFIG_ID to name map in NotificationTemplatesUtil, and ids
	 * missing from that map are skipped. With a null map the object stays empty.
	 * NOTIFICATION_TEMPLATE_CONFIG is always set.
	 */
	public static void getNotificationTemplateConfig(DataObject dataObject, Long templateId, JSONObject data) throws Exception {
		JSONObject configData = new JSONObject();
		Criteria c = null;
		DualTreeBidiMap<Long,String> dualTreeBidiMap = NotificationTemplatesUtil.getNotificationTemplatesConfig();
		try{
			if(templateId != null){
				c = new Criteria(Column.getColumn("ADSNotificationTemplatesVsConfig","NOTIFICATION_TEMPLATE_ID"),templateId,0);
			}		
			Iterator iterator = dataObject.getRows("ADSNotificationTemplatesVsConfig" ,c);
			while(iterator.hasNext()){
				Row row = (Row)iterator.next();
				Long configId = (Long)row.get("CONFIG_ID");
				if(dualTreeBidiMap != null){
					String configName = dualTreeBidiMap.get(configId);
					String configValue = (String)row.get("PARAM_VALUE");
					if(configName != null){
						// The PARAM_VALUE is mapped case by case. Null becomes true, so a bare
						// flag row means enabled. Any casing of "false" becomes false, and other
						// text stays a string. Example: null gives true, "FALSE" gives false, "30"
						// gives "30".
						configData.put(configName, (configValue == null) ? true : (("false".equalsIgnoreCase((configValue))) ? false : configValue));
					}
				}
			}
		}
		catch(DataAccessException e){
			logger.log(Level.INFO,"Exception: getNotificationTemplateConfig:: ",e);
		}
		data.put("NOTIFICATION_TEMPLATE_CONFIG",configData);
	}

	@SuppressWarnings("resource")
	public JSONObject saveTemplate(JSONObject template, Long userId) throws JSONException {
		JSONObject resultStatus = new JSONObject();
		Long timeNow = System.currentTimeMillis();
		try {
			ADSResourceBundle rb = I18N.getInstance().getBundle(userId);
			// The presence of TEMPLATE_ID alone selects update, whatever its value.
			boolean isUpdate = template.has("TEMPLATE_ID");
			// Matches other templates with the same TEMPLATE_NAME. On update a second condition on
			// the template's own id is ANDed in, so renaming checks against the rest.
			Criteria duplicateCriteria = new Criteria(Column.getColumn("ADSNotificationTemplates", "TEMPLATE_NAME"),template.get("TEMPLATE_NAME"),0,false);
			duplicateCriteria = isUpdate ? duplicateCriteria.and(new Criteria(Column.getColumn("ADSNotificationTemplates", "NOTIFICATION_TEMPLATE_ID"),template.get("TEMPLATE_ID"), 1)) : duplicateCriteria;
			DataObject duplicateObj = DBHandler.getPersistenceLiteObject().get("ADSNotificationTemplates",duplicateCriteria);
			if(!duplicateObj.isEmpty()){
				resultStatus.put("eSTATUS",rb.getString("ads.notification_template.template_name_already_exists"));
			}
			else{
				// MODE is required: getInt throws when it is missing or not numeric, and the outer
				// catch turns that into the generic failure.
				Integer mode = template.getInt("MODE");
				String notificationTemplateType = template.optString("NOTIFICATION_TEMPLATE_TYPE_NAME",null);
				DataObject templateObject;
				Row templateRow;
				Long templateId;
				if(isUpdate){
					// On update the full joined read is loaded, so the child helpers can find,
					// replace or delete the existing child rows in the same object before it is
					// updated.
					SelectQuery query = getInstance().getNotificationTemplateSelectQuery();
					Criteria c = new Criteria(Column.getColumn("ADSNotificationTemplates", "NOTIFICATION_TEMPLATE_ID"),template.get("TEMPLATE_ID"),0);
					query.setCriteria(c);
					templateObject = DBHandler.getPersistenceLiteObject().get(query);
					templateRow = templateObject.getFirstRow("ADSNotificationTemplates");
					// The modified time and user are set on the fetched row before the child parts
					// are written. They are saved along with the other fields in the update at the
					// end.
					templateRow.set("MODIFIED_TIME_IN_MILLIS", timeNow);
					templateRow.set("MODIFIED_BY_USER_ID", userId);
					templateId = (Long)templateRow.get("NOTIFICATION_TEMPLATE_ID");
					if(templateObject.isEmpty()){
						resultStatus.put("eSTATUS",rb.getString("ads.notification_template.template_update_not_exists"));
					}
				}
				else
				{
					// For a new template, the creation time and creator are set, and the type id
					// is looked up by NOTIFICATION_TEMPLATE_TYPE_NAME. An absent name leaves the
					// type null. A name missing from the map also yields null.
					templateRow = new Row("ADSNotificationTemplates");
					templateRow.set("CREATION_TIME_IN_MILLIS", timeNow);
					templateRow.set("CREATED_BY_USER_ID", userId);
					if(notificationTemplateType == null)
					{
						templateRow.set("NOTIFICATION_TEMPLATE_TYPE_ID", null);
					}
					else
					{
						templateRow.set("NOTIFICATION_TEMPLATE_TYPE_ID", NotificationTemplatesUtil.getNotificationTemplateTypesMap().get(notificationTemplateType));
					}
					// New templates start with the default share type from getInstance(), which a
					// replacement class can change.
					templateRow.set("SHARE_TYPE", getInstance().getNotificationTemplateDefaultShareType());
					templateObject = new WritableDataObject();
					// Generating values on the new row gives it NOTIFICATION_TEMPLATE_ID now. That
					// id must exist before the helpers build child rows that point at it.
					DataAccess.generateValues(templateRow);
					templateId = (Long)templateRow.get("NOTIFICATION_TEMPLATE_ID");
				}
				// Name and description are written raw. getTemplate later resolves them through
				// the bundle when it reads them.
				templateRow.set("TEMPLATE_NAME", template.optString("TEMPLATE_NAME", null));
				templateRow.set("TEMPLATE_DESCRIPTION", template.optString("TEMPLATE_DESC", null));
				templateRow.set("NOTIFICATION_MODE", mode);
				// MODULE is required: getLong throws when it is missing.
				templateRow.set("MODULE_ID", template.getLong("MODULE"));
				if(mode == NotificationTemplatesConstants.Mode.MAIL.getValue() || mode == NotificationTemplatesConstants.Mode.MAIL_SMS.getValue())
				{
					// The same templateObject collects the template row and every child row, so
					// one add or update persists the whole template.
					saveMailContent(templateId, templateObject, template, isUpdate);
					saveMailRecipients(templateId, templateObject, template, isUpdate);
				}
				if(mode == NotificationTemplatesConstants.Mode.SMS.getValue() || mode == NotificationTemplatesConstants.Mode.MAIL_SMS.getValue())
				{
					saveSMSContent(templateId, templateObject, template, isUpdate);
					saveSMSRecipients(templateId, templateObject, template, isUpdate);
				}
				// Config is written for every mode, after the mode-specific parts.
				saveNotificationTemplateConfig(templateId, templateObject, template, isUpdate);
				if(isUpdate)
				{
					if(templateObject.isEmpty())
					{
						resultStatus.put("eSTATUS",rb.getString("ads.notification_template.template_update_not_exists"));
					}
					else
					{
						templateObject.updateRow(templateRow);
						DBHandler.getPersistenceLiteObject().update(templateObject);
					}
				}
				else
				{
					// For a new template, the main row is added to the object after its children.
					// Everything goes out together in one add call.
					templateObject.addRow(templateRow);
					DBHandler.getPersistenceLiteObject().add(templateObject);	
				}
				// The success key is set after either branch. The message is chosen by whether
				// this was an update.
				resultStatus.put("sSTATUS",isUpdate ? rb.getString("ads.notification_template.template_update_success") : rb.getString("ads.notification_template.template_add_success"));
			}
		} catch(Exception e) {
			logger.log(Level.INFO,"Exception while saving template:: ",e);
			resultStatus.put("eSTATUS","Exception while saving this template");
		}
		return resultStatus;
	}

	/**
	 * Writes the mail content for a template into the given DataObject. On update it reuses the
	 * first mail content row already loaded there. On create it builds a new row tied to
	 * templateId. An empty object on update throws, which aborts saveTemplate.
	 */
	public static void saveMailContent(Long templateId, DataObject mailContentObject, JSONObject template, boolean isUpdate) throws Exception {
		Row row;
		if(isUpdate){
			if(mailContentObject.isEmpty()){
				throw new Exception("No Mail Content found for the template: "+templateId);
			}
			row = mailContentObject.getFirstRow("ADSNotificationTemplatesMailContent");
		}
		else
		{
			row = new Row("ADSNotificationTemplatesMailContent");
			row.set("NOTIFICATION_TEMPLATE_ID", templateId);
		}
		// Absent MAIL_CONTENT or MAIL_SUBJECT is stored as null.
		row.set("CONTENT", template.optString("MAIL_CONTENT", null));
		row.set("SUBJECT", template.optString("MAIL_SUBJECT", null));
		// The editor mode is chosen as follows. An absent key gives the rich text editor.
		// "richtext" in any case gives rich text, and any other value gives plain. Example:
		// "PlainText" gives plain, "RICHTEXT" gives rich text.
		row.set("EDITOR_MODE", template.has("MAIL_EDITOR_MODE") ? (template.optString("MAIL_EDITOR_MODE").equalsIgnoreCase("richtext") ? NotificationTemplatesConstants.MAIL_RT_EDITOR : NotificationTemplatesConstants.MAIL_PLAIN_EDITOR) : NotificationTemplatesConstants.MAIL_RT_EDITOR);
		// MAIL_SEVERITY is required and numeric: getInt throws otherwise, and the whole save
		// fails.
		row.set("PRIORITY", template.getInt("MAIL_SEVERITY"));
		// The attachment value is stored as text. A JSON array given here is stored in its string
		// form, which getMailContent parses back into an array.
		row.set("ATTACHMENT_DETAILS", template.optString("MAIL_ATTACHMENT", null));
		if(isUpdate){
			mailContentObject.updateRow(row);
		}
		else
		{
			mailContentObject.addRow(row);
		}
	}

	/**
	 * Writes the SMS body from SMS_MESSAGE into the given DataObject. On update it reuses the
	 * loaded SMS content row, and on create it builds a new row for templateId. An empty object on
	 * update throws.
	 */
	public static void saveSMSContent(Long templateId, DataObject smsContentObject,JSONObject template, boolean isUpdate) throws Exception {
		Row row;
		if(isUpdate){
			if(smsContentObject.isEmpty()){
				throw new Exception("No SMS Content found for the template: "+templateId);
			}
			row = smsContentObject.getFirstRow("ADSNotificationTemplatesSmsContent");
		}
		else
		{
			row = new Row("ADSNotificationTemplatesSmsContent");
			row.set("NOTIFICATION_TEMPLATE_ID", templateId);
		}
		row.set("CONTENT", template.optString("SMS_MESSAGE", null));
		if(isUpdate){
			smsContentObject.updateRow(row);
		}
		else
		{
			smsContentObject.addRow(row);
		}
	}

	/**
	 * Replaces the template's mail recipients in the given DataObject. On update every existing
	 * address and macro row for the template is deleted first. Then a row is added for each entry
	 * in TO_MAIL, CC_MAIL, TO_MACROS and CC_MACROS. A missing array adds nothing, so on update a
	 * missing array clears that kind of recipient.
	 */
	public static void saveMailRecipients(Long templateId, DataObject mailRcptsObject, JSONObject template,boolean isUpdate) throws Exception {
		JSONArray toMailRcpts = template.optJSONArray("TO_MAIL");
		JSONArray ccMailRcpts = template.optJSONArray("CC_MAIL");
		JSONArray toMacros = template.optJSONArray("TO_MACROS");
		JSONArray ccMacros = template.optJSONArray("CC_MACROS");
		Criteria rcptCrit;
		Criteria macroCrit;
		if(isUpdate){
			rcptCrit = new Criteria(Column.getColumn("ADSNotificationTemplatesVsEmailRcpts", "NOTIFICATION_TEMPLATE_ID"), templateId, 0);
			mailRcptsObject.deleteRows("ADSNotificationTemplatesVsEmailRcpts", rcptCrit);
			macroCrit = new Criteria(Column.getColumn("ADSNotificationTemplatesRcptMacros", "NOTIFICATION_TEMPLATE_ID"), templateId, 0);
			mailRcptsObject.deleteRows("ADSNotificationTemplatesRcptMacros", macroCrit);
		}
		// The null test sits in the loop condition, so an absent array skips the loop. Non-string
		// entries are stored as their string form through optString.
		for(int i=0;toMailRcpts!=null && i<toMailRcpts.length();i++){
			String recipient = toMailRcpts.optString(i,null);
			Row row = new Row("ADSNotificationTemplatesVsEmailRcpts");
			row.set("NOTIFICATION_TEMPLATE_ID", templateId);
			row.set("EMAIL_ID", recipient);
			row.set("RECIPIENT_TYPE", NotificationTemplatesConstants.RecipientType.TO.getValue());
			mailRcptsObject.addRow(row);
		}
		for(int i=0;ccMailRcpts!=null && i<ccMailRcpts.length();i++){
			String recipient = ccMailRcpts.optString(i, null);
			Row row = new Row("ADSNotificationTemplatesVsEmailRcpts");
			row.set("NOTIFICATION_TEMPLATE_ID", templateId);
			row.set("EMAIL_ID", recipient);
			row.set("RECIPIENT_TYPE", NotificationTemplatesConstants.RecipientType.CC.getValue());
			mailRcptsObject.addRow(row);
		}
		for(int i=0;toMacros!=null && i<toMacros.length();i++){
			// Each macro entry must be an object with SERVER_VALUE and MACRO_TYPE. getJSONObject
			// and get throw otherwise, which aborts the save.
			JSONObject recipient = toMacros.getJSONObject(i);
			Row row = new Row("ADSNotificationTemplatesRcptMacros");
			row.set("NOTIFICATION_TEMPLATE_ID", templateId);
			row.set("MACRO_VALUE", recipient.get("SERVER_VALUE"));
			row.set("RCPT_MACRO_TYPE", recipient.get("MACRO_TYPE"));
			row.set("RECIPIENT_TYPE", NotificationTemplatesConstants.RecipientType.TO.getValue());
			mailRcptsObject.addRow(row);
		}
		for(int i=0;ccMacros!=null && i<ccMacros.length();i++){
			JSONObject recipient = ccMacros.getJSONObject(i);
			Row row = new Row("ADSNotificationTemplatesRcptMacros");
			row.set("NOTIFICATION_TEMPLATE_ID", templateId);
			row.set("MACRO_VALUE", recipient.get("SERVER_VALUE"));
			row.set("RCPT_MACRO_TYPE", recipient.get("MACRO_TYPE"));
			row.set("RECIPIENT_TYPE", NotificationTemplatesConstants.RecipientType.CC.getValue());
			mailRcptsObject.addRow(row);
		}
	}

	/**
	 * Replaces the template's SMS recipients in the same way as saveMailRecipients. On update the
	 * existing number and macro rows are deleted, then one row is added per entry in TO_SMS_MOBILE
	 * and TO_SMS_MACRO. Macro entries need SERVER_VALUE and MACRO_TYPE.
	 */
	public static void saveSMSRecipients(Long templateId, DataObject smsRcptsObject, JSONObject template, boolean isUpdate) throws Exception {
		JSONArray mobileNos = template.optJSONArray("TO_SMS_MOBILE");
		JSONArray macros = template.optJSONArray("TO_SMS_MACRO");
		Criteria rcptCrit;
		Criteria macroCrit;
		if(isUpdate){
			rcptCrit = new Criteria(Column.getColumn("ADSNotificationTemplatesVsSmsRcpts", "NOTIFICATION_TEMPLATE_ID"), templateId, 0);
			smsRcptsObject.deleteRows("ADSNotificationTemplatesVsSmsRcpts", rcptCrit);
			macroCrit = new Criteria(Column.getColumn("ADSNotificationTemplatesSmsRcptMacros", "NOTIFICATION_TEMPLATE_ID"), templateId, 0);
			smsRcptsObject.deleteRows("ADSNotificationTemplatesSmsRcptMacros", macroCrit);
		}
		for(int i=0;mobileNos!=null && i<mobileNos.length();i++){
			String mobileNumber = mobileNos.optString(i, null);
			Row row = new Row("ADSNotificationTemplatesVsSmsRcpts");
			row.set("NOTIFICATION_TEMPLATE_ID", templateId);
			row.set("MOBILE_NO", mobileNumber);
			smsRcptsObject.addRow(row);
		}
		for(int i=0;macros!=null && i<macros.length();i++){
			JSONObject macro = macros.getJSONObject(i);
			Row row = new Row("ADSNotificationTemplatesSmsRcptMacros");
			row.set("NOTIFICATION_TEMPLATE_ID", templateId);
			row.set("MACRO_VALUE", macro.get("SERVER_VALUE"));
			row.set("RCPT_MACRO_TYPE", macro.get("MACRO_TYPE"));
			smsRcptsObject.addRow(row);
		}
	}

	/**
	 * Writes one ADSNotificationTemplatesVsConfig row per key of NOTIFICATION_TEMPLATE_CONFIG
	 * whose name maps to a CONFIG_ID. Unknown names are skipped. Config rows not named in the
	 * input are left as they are, so this merges rather than replaces. A missing config object or
	 * a null name map writes nothing.
	 */
	@SuppressWarnings("rawtypes")
	public static void saveNotificationTemplateConfig(Long templateId, DataObject configObject, JSONObject template, boolean isUpdate) throws Exception {
		DualTreeBidiMap dualTreeBidiMap = NotificationTemplatesUtil.getNotificationTemplatesConfig();
		JSONObject templateConfig = template.optJSONObject("NOTIFICATION_TEMPLATE_CONFIG");
		if(templateConfig != null) {
			if(dualTreeBidiMap != null) {
				for(Iterator iterator = templateConfig.keys(); iterator.hasNext();)
				{
					String configName = (String) iterator.next();
					// Values are stored as text, so a JSON true becomes "true" and false becomes
					// "false". getNotificationTemplateConfig maps "false" back to false, and a
					// null stored value reads back as true.
					String configValue = templateConfig.optString(configName, null);
					// The reverse lookup of the two-way map turns the name back into the CONFIG_ID
					// that getNotificationTemplateConfig maps forward.
					Long configId = (Long) dualTreeBidiMap.getKey(configName);
					if(configId != null)
					{
						if(isUpdate)
						{
							Criteria c = new Criteria(Column.getColumn("ADSNotificationTemplatesVsConfig", "NOTIFICATION_TEMPLATE_ID"),templateId,0).and(Column.getColumn("ADSNotificationTemplatesVsConfig", "CONFIG_ID"),configId,0);
							// On update, the existing row for this template and config id is
							// changed in place if it was loaded. Otherwise a new row is added.
							Row row = configObject.getRow("ADSNotificationTemplatesVsConfig",c);
							if(row == null)
							{
								row = new Row("ADSNotificationTemplatesVsConfig");
								row.set("NOTIFICATION_TEMPLATE_ID", templateId);
								row.set("CONFIG_ID", configId);
								row.set("PARAM_VALUE",	configValue);
								configObject.addRow(row);
							}
							else
							{
								row.set("PARAM_VALUE", configValue);
								configObject.updateRow(row);
							}
						}
						else
						{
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
	}

	/**
	 * Deletes the given templates except default ones and those reported as assigned. It returns
	 * null for a null id array. A default among the ids sets eSTATUS, but the other ids are still
	 * deleted. Assigned ones yield an eSTATUS listing their names. sSTATUS and DELETED_TEMPLATES
	 * are set only when neither happened. Exceptions are logged, and what was built so far is
	 * returned.
	 */
	public JSONObject deleteTemplates(JSONArray templateIds, Long userId) {
		JSONObject resultStatus = new JSONObject();
		if(templateIds == null) {
			logger.log(Level.INFO,"Cannot delete templates, templateIds is NULL");
			return null;
		}
		try {
			Long[] templateIdArray = JSONUtil.toLongArray(templateIds);
			ADSResourceBundle rb = I18N.getInstance().getBundle(userId);

			// Only checks whether any requested id is a default template. The message is set, but
			// processing continues.
			DataObject object = DBHandler.getPersistenceLiteObject().get("ADSNotificationTemplates", new Criteria(Column.getColumn("ADSNotificationTemplates", "NOTIFICATION_TEMPLATE_ID"), templateIdArray, 8).and(Column.getColumn("ADSNotificationTemplates", "IS_DEFAULT"), true, 0));
			if(!object.isEmpty()){
				resultStatus.put("eSTATUS",rb.getString("ads.notification_template.default_template_restricted"));
			}
			//Templates which are assigned should not be deleted.
			JSONArray assignedTemplates = getInstance().getAssignedTemplates(templateIdArray);
			List<Long> usedTemplateIds = new ArrayList<>();
			String usedTemplates = null;
			// The assigned entries are read as objects with NOTIFICATION_TEMPLATE_ID and
			// TEMPLATE_NAME. Their names are joined with commas. Example: assigned "A" and "B"
			// give "A,B".
			for(int index = 0;index < assignedTemplates.length();index++)
			{
				JSONObject assignedTemplate = assignedTemplates.getJSONObject(index);
				usedTemplateIds.add(assignedTemplate.getLong("NOTIFICATION_TEMPLATE_ID"));
				if(usedTemplates == null)
				{
					usedTemplates = assignedTemplate.optString("TEMPLATE_NAME", null);
				}
				else
				{
					usedTemplates += "," + assignedTemplate.optString("TEMPLATE_NAME", null);
				}
			}
			// The deleted names are collected from the rows matched before the delete.
			// DELETED_TEMPLATES reports only names that match deleteCriteria.
			JSONArray deletedTemplates = new JSONArray();
			// The ids that were asked for, minus those reported as assigned (comparator 9 excludes
			// them) and minus default templates. The same criteria is used both for the read and
			// for the delete, so the reported names match the deleted rows.
			Criteria deleteCriteria = new Criteria(Column.getColumn("ADSNotificationTemplates", "NOTIFICATION_TEMPLATE_ID"), templateIdArray, 8).and(new Criteria(Column.getColumn("ADSNotificationTemplates", "NOTIFICATION_TEMPLATE_ID"), usedTemplateIds.toArray(), 9)).and(new Criteria(Column.getColumn("ADSNotificationTemplates", "IS_DEFAULT"), true, 1));
			DataObject dObj = DBHandler.getPersistenceLiteObject().get("ADSNotificationTemplates",deleteCriteria);
			Iterator itr = dObj.getRows("ADSNotificationTemplates");
			while(itr.hasNext()) {
				Row row = (Row)itr.next();
				deletedTemplates.put(row.get("TEMPLATE_NAME"));
			}
			DBHandler.getPersistenceLiteObject().delete(deleteCriteria);
			// Either earlier error keeps its eSTATUS, and no success keys are added, even though
			// the non-blocked templates were deleted.
			if(!resultStatus.has("eSTATUS")) {
				if(usedTemplates == null){
					resultStatus.put("sSTATUS",rb.getString("ads.notification_template.delete_success"));
					resultStatus.put("DELETED_TEMPLATES",deletedTemplates);
				} else {
					resultStatus.put("eSTATUS",rb.handleGetObject("ads.notification_template.unable_to_delete_assigned_templates",new String[]{usedTemplates}));
				}
			}

		} catch(Exception e) {
			logger.log(Level.INFO,"Exception while deleting templates: ", e);
		}
		return resultStatus;
	}

	/**
	 * Duplicates a non-default template under a new name, copying the main row and its mail, SMS,
	 * recipient and macro rows. Config and share rows are in neither table list, so they are not
	 * copied. The copy gets the caller as creator, the current time and the default share type.
	 * Failures set eSTATUS, with copy_failure on an exception.
	 */
	public JSONObject copyTemplate(Long templateId, String templateName, Long userId) {
		JSONObject status = new JSONObject();
		Long timeNow = System.currentTimeMillis();
		List<String> tables = new ArrayList<>();
		tables.add("ADSNotificationTemplates");
		tables.add("ADSNotificationTemplatesMailContent");
		tables.add("ADSNotificationTemplatesSmsContent");
		tables.add("ADSNotificationTemplatesVsEmailRcpts");
		tables.add("ADSNotificationTemplatesVsSmsRcpts");
		tables.add("ADSNotificationTemplatesRcptMacros");
		tables.add("ADSNotificationTemplatesSmsRcptMacros");

		// These tables may have no rows for the template; the base table in tables must match.
		List<String> optionalTables = new ArrayList<>();
		optionalTables.add("ADSNotificationTemplatesMailContent");
		optionalTables.add("ADSNotificationTemplatesSmsContent");
		optionalTables.add("ADSNotificationTemplatesVsEmailRcpts");
		optionalTables.add("ADSNotificationTemplatesVsSmsRcpts");
		optionalTables.add("ADSNotificationTemplatesRcptMacros");
		optionalTables.add("ADSNotificationTemplatesSmsRcptMacros");
		try {
			ADSResourceBundle rb = I18N.getInstance().getBundle(userId);
			//Default/Default system templates should not be copied.
			DataObject defaultObj = DBHandler.getPersistenceLiteObject().get("ADSNotificationTemplates", new Criteria(Column.getColumn("ADSNotificationTemplates", "NOTIFICATION_TEMPLATE_ID"),templateId,0).and(Column.getColumn("ADSNotificationTemplates", "IS_DEFAULT"), true, 0));
			// Default templates are refused before any other check, and the method returns at
			// once.
			if(!defaultObj.isEmpty()){
				status.put("eSTATUS",rb.getString("ads.notification_template.default_template_restricted"));
				return status;
			}
			// The name check covers every template, with no id excluded, because the copy is
			// always new.
			DataObject duplicateObj = DBHandler.getPersistenceLiteObject().get("ADSNotificationTemplates",new Criteria(Column.getColumn("ADSNotificationTemplates", "TEMPLATE_NAME"),templateName,0,false));
			if(!duplicateObj.isEmpty()){
				status.put("eSTATUS",rb.getString("ads.notification_template.template_name_already_exists"));
			}
			else
			{
				DataObject newDO = new WritableDataObject();
				// The read covers the template and its optional child tables. An empty result
				// means the source id does not exist.
				DataObject copyDO = DBHandler.getPersistenceLiteObject().get(tables, optionalTables, new Criteria(Column.getColumn("ADSNotificationTemplates", "NOTIFICATION_TEMPLATE_ID"),templateId,0));
				if(copyDO.isEmpty()){
					status.put("eSTATUS",rb.getString("ads.notification_template.copy_template_not_avail"));
				}
				else
				{
					Row copyRow = copyDO.getFirstRow("ADSNotificationTemplates");
					Iterator columns = copyRow.getColumns().iterator();
					Row row = new Row("ADSNotificationTemplates");
					while(columns.hasNext()) {
						String column = (String)columns.next();
						// The source id is not copied, and the remaining fields are overridden as
						// follows. Share type is reset to the default. Creator is the caller. The
						// name is the new one. Creation time is now. Modified time is cleared.
						// Every other column is copied as is.
						if(column.equals("NOTIFICATION_TEMPLATE_ID")) {
							continue;
						} else if(column.equals("SHARE_TYPE")) {
							row.set(column, getInstance().getNotificationTemplateDefaultShareType());
							continue;
						} else if(column.equals("CREATED_BY_USER_ID")) {
							row.set(column, userId);
							continue;
						} else if(column.equals("TEMPLATE_NAME")) {
							row.set(column, templateName);
							continue;
						} else if(column.equals("CREATION_TIME_IN_MILLIS")) {
							row.set(column, timeNow);
							continue;
						} else if(column.equals("MODIFIED_TIME_IN_MILLIS")) {
							row.set(column,null);
							continue;
						} else {
							row.set(column, copyRow.get(column));
						}
					}
					newDO.addRow(row);
					// The id is read back from the new row after it is added to newDO. Every
					// copied child row points at this value.
					Object newTemplateId = row.get("NOTIFICATION_TEMPLATE_ID");
					Row currRow = null;
					for(String table : optionalTables)
					{
						Iterator rows = copyDO.getRows(table);
						while(rows.hasNext())
						{
							currRow = (Row)rows.next();
							Iterator columnIterator = currRow.getColumns().iterator();
							Row newRow = new Row(table);
							while(columnIterator.hasNext())
							{
								String column = (String)columnIterator.next();
								// In each child row the template id is replaced and UNIQUE_ID is
								// left out, so no copy carries the source row's unique id.
								if(column.equals("NOTIFICATION_TEMPLATE_ID"))
								{
									newRow.set("NOTIFICATION_TEMPLATE_ID", newTemplateId);
								}
								else if(!column.equals("UNIQUE_ID"))
								{
									newRow.set(column, currRow.get(column));
								}
							}
							newDO.addRow(newRow);
						}
					}
					// The main row and all child rows are persisted together in one add.
					DBHandler.getPersistenceLiteObject().add(newDO);
					status.put("sSTATUS",rb.getString("ads.notification_template.copy_success"));
				}

			}

		} catch(Exception e){
			// Building the failure message can itself throw, for example when the bundle lookup
			// fails. That error is ignored so that the original exception is still logged.
			try
			{
				ADSResourceBundle rb=I18N.getInstance().getBundle(userId);
				status.put("eSTATUS",rb.getString("ads.notification_template.copy_failure"));
			}
			catch(Exception e1)
			{
			}
			logger.log(Level.SEVERE, "Exception while copying mail templates ", e);
		}
		return status;
	}

	/**
	 * Copies the child rows of oldTemplateId onto newTemplateId, one table at a time, with the
	 * same field rules as copyTemplate. It does not touch the main template row or the config and
	 * share tables. Each table is read and written on its own, so a failure part way through
	 * leaves earlier tables already copied, and the exception propagates.
	 */
	public static void copyDataToNotificationTemplateTables(Long oldTemplateId, Long newTemplateId) throws Exception
	{
		List<String> tables = new ArrayList<>();
		tables.add("ADSNotificationTemplatesMailContent");
		tables.add("ADSNotificationTemplatesSmsContent");
		tables.add("ADSNotificationTemplatesVsEmailRcpts");
		tables.add("ADSNotificationTemplatesVsSmsRcpts");
		tables.add("ADSNotificationTemplatesRcptMacros");
		tables.add("ADSNotificationTemplatesSmsRcptMacros");

		for(String table : tables) {
			DataObject object = DBHandler.getPersistenceLiteObject().get(table, new Criteria(Column.getColumn(table, "NOTIFICATION_TEMPLATE_ID"), oldTemplateId, 0));
			if(!object.isEmpty()) {
				Iterator rows = object.getRows(table);
				while(rows.hasNext()) {
					Row currRow = (Row)rows.next();
					Iterator columns = currRow.getColumns().iterator();
					Row newRow = new Row(table);
					while(columns.hasNext()) {
						String column = (String)columns.next();
						if(column.equals("NOTIFICATION_TEMPLATE_ID"))
						{
							newRow.set("NOTIFICATION_TEMPLATE_ID", newTemplateId);
						}
						else if(!column.equals("UNIQUE_ID"))
						{
							newRow.set(column, currRow.get(column));
						}
					}
					// The copies are added to the same object that holds the source rows. The
					// update then keeps the source rows and adds the new ones.
					object.addRow(newRow);
				}
				DBHandler.getPersistenceLiteObject().update(object);
			}
		}
	}

	/**
	 * Returns the content macros linked to a module, looked up by MODULE_NAME, as SERVER_VALUE and
	 * CLIENT_VALUE pairs, plus the allowed upload extensions when that product parameter is set.
	 * notificationTemplateType is not used. An unknown module gives no CONTENT_MACROS key, and
	 * exceptions are logged with a partial result returned.
	 */
	public JSONObject getModuleDetails(String moduleUniqueName, String notificationTemplateType, Long userId) {
		JSONObject result = new JSONObject();
		JSONArray contentMacros = new JSONArray();
		try
		{
			ADSResourceBundle rb = I18N.getInstance().getBundle(userId);
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMacros"));
			query.addJoin(new Join("ADSMacros","ADSNotificationTemplatesModulesVsContentMacros",new String[] {"MACRO_ID"},new String[] {"MACRO_ID"},1));
			query.addJoin(new Join("ADSNotificationTemplatesModulesVsContentMacros","ADSNotificationTemplatesModules",new String[] {"MODULE_ID"},new String[] {"MODULE_ID"},1));
			query.addSelectColumn(Column.getColumn("ADSMacros", "*"));
			query.addSelectColumn(Column.getColumn("ADSNotificationTemplatesModulesVsContentMacros", "*"));
			query.addSelectColumn(Column.getColumn("ADSNotificationTemplatesModules", "*"));
			Criteria c = new Criteria(Column.getColumn("ADSNotificationTemplatesModules", "MODULE_NAME"), moduleUniqueName, 0);
			query.setCriteria(c);
			DataObject dataObject = DBHandler.getPersistenceLiteObject().get(query);
			if(!dataObject.isEmpty())
			{
				for(Iterator rows = dataObject.getRows("ADSMacros"); rows.hasNext();)
				{
					Row row = (Row) rows.next();
					JSONObject macro=new JSONObject();
					// MACRO_VALUE is resolved through the user's bundle as a message key.
					// MACRO_DISPLAY_VALUE is returned as stored.
					String macroValue=rb.getString((String)row.get("MACRO_VALUE"));
					String displayValue = (String)row.get("MACRO_DISPLAY_VALUE");
					macro.put("SERVER_VALUE", macroValue);
					macro.put("CLIENT_VALUE", displayValue);
					contentMacros.put(macro);
				}
				result.put("CONTENT_MACROS",contentMacros);
			}
			String fileUploadExtension = CommonUtil.getProductParamValue("NOTIFICATION_FILE_UPLOAD_EXTENSION");
			if(fileUploadExtension != null)
				result.put("FILE_UPLOAD_EXTENSION",fileUploadExtension);
		} catch(Exception e){
			logger.log(Level.INFO,"Exception while fetching moduleDetails:: ",e);
		}
		return result;
	}

	/**
	 * Returns null in this class. getTemplate and deleteTemplates call it through getInstance(),
	 * and deleteTemplates reads the result as an array of objects with NOTIFICATION_TEMPLATE_ID
	 * and TEMPLATE_NAME.
	 */
	public JSONArray getAssignedTemplates(Object templateIds) throws Exception {
		return null;
	}

	/**
	 * Returns null here, which adds no extra mail recipient macros. A non-null result is read as
	 * an object keyed by module name, each value an array of macro objects.
	 */
	public JSONObject getAdditionalModuleMailRecipientMacros() {
		return null;
	}

	/**
	 * Returns null here, which adds no extra SMS recipient macros. A non-null result has the same
	 * shape as the mail variant.
	 */
	public JSONObject getAdditionalModuleSMSRecipientMacros() {
		return null;
	}

	/**
	 * Groups every module's mail recipient macros by module name. Each macro has SERVER_VALUE,
	 * CLIENT_VALUE and the default macro type. Arrays from getAdditionalModuleMailRecipientMacros
	 * are then merged in, per module, into the existing array or added as new keys. The query runs
	 * on a raw connection, which is closed in the finally block.
	 */
	public JSONObject getModuleMailRecipientMacros() throws Exception {
		DataSet dataSet = null;
		Connection connection = null;
		RelationalAPI relationalAPI = RelationalAPI.getInstance();
		Map<String, JSONArray> resultMap = new HashMap<>();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMacros"));
			// The macro id joins to RCPT_MACRO_ID in the module link table, not to a column named
			// MACRO_ID.
			query.addJoin(new Join("ADSMacros","ADSNotificationTemplatesModulesVsRcptMacros",new String[] {"MACRO_ID"},new String[] {"RCPT_MACRO_ID"},1));
			query.addJoin(new Join("ADSNotificationTemplatesModulesVsRcptMacros","ADSNotificationTemplatesModules",new String[] {"MODULE_ID"},new String[] {"MODULE_ID"},1));
			query.addSelectColumn(Column.getColumn("ADSNotificationTemplatesModules", "MODULE_NAME"));
			query.addSelectColumn(Column.getColumn("ADSMacros", "MACRO_VALUE"));
			query.addSelectColumn(Column.getColumn("ADSMacros", "MACRO_DISPLAY_VALUE"));
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(query, connection);
			while (dataSet.next()) {
				String moduleUniqueName = (String) dataSet.getValue("MODULE_NAME");
				String serverValue = (String) dataSet.getValue("MACRO_VALUE");
				String clientValue = (String) dataSet.getValue("MACRO_DISPLAY_VALUE");
				// The first row for a module creates its array. Later rows append to it, so each
				// module maps to one array of all its macros.
				JSONArray arr = resultMap.get(moduleUniqueName);
				if (arr == null) {
					arr = new JSONArray();
				}
				arr.put(new JSONObject().put("SERVER_VALUE", serverValue)
										.put("CLIENT_VALUE", clientValue)
										.put("MACRO_TYPE", NotificationTemplatesConstants.DEFAULT_MACRO_TYPE));
				resultMap.put(moduleUniqueName, arr);
			}
		} catch (Exception e) {
			logger.log(Level.INFO,"Exception while fetching default mail recipient macros",e);
		}
		finally
		{
			dataSet.close();
			connection.close();
		}
		JSONObject result =  new JSONObject(resultMap);
		JSONObject additionalMacros = getInstance().getAdditionalModuleMailRecipientMacros();
		if(additionalMacros != null){
			for(Iterator it = additionalMacros.keys() ; it.hasNext();)
			{
				String key = (String)it.next();
				JSONArray value = additionalMacros.getJSONArray(key);
				if(result.has(key))
				{
					// For a module present in both sources, the extra array is passed first to
					// JSONUtil.concatJSONArray and the database array second.
					result.put(key, JSONUtil.concatJSONArray(value, result.getJSONArray(key)));
				}
				else
				{
					result.put(key, value);
				}
			}
		}
		return result;
	}

	/**
	 * Same grouping and merge as getModuleMailRecipientMacros, but from the SMS recipient macro
	 * link table. The additions come from getAdditionalModuleSMSRecipientMacros.
	 */
	public JSONObject getModuleSMSRecipientMacros() throws Exception
	{
		DataSet dataSet = null;
		Connection connection = null;
		RelationalAPI relationalAPI = RelationalAPI.getInstance();
		Map<String, JSONArray> resultMap = new HashMap<>();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMacros"));
			query.addJoin(new Join("ADSMacros","ADSNotificationTemplatesModulesVsSmsRcptMacros",new String[] {"MACRO_ID"},new String[] {"RCPT_MACRO_ID"},1));
			query.addJoin(new Join("ADSNotificationTemplatesModulesVsSmsRcptMacros","ADSNotificationTemplatesModules",new String[] {"MODULE_ID"},new String[] {"MODULE_ID"},1));
			query.addSelectColumn(Column.getColumn("ADSNotificationTemplatesModules", "MODULE_NAME"));
			query.addSelectColumn(Column.getColumn("ADSMacros", "MACRO_VALUE"));
			query.addSelectColumn(Column.getColumn("ADSMacros", "MACRO_DISPLAY_VALUE"));			
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(query, connection);
			while (dataSet.next()) {
				String moduleUniqueName = (String) dataSet.getValue("MODULE_NAME");
				String serverValue = (String) dataSet.getValue("MACRO_VALUE");
				String clientValue = (String) dataSet.getValue("MACRO_DISPLAY_VALUE");
				JSONArray arr = resultMap.get(moduleUniqueName);
				if (arr == null) {
					arr = new JSONArray();
				}
				arr.put(new JSONObject().put("SERVER_VALUE", serverValue)
										.put("CLIENT_VALUE", clientValue)
										.put("MACRO_TYPE", NotificationTemplatesConstants.DEFAULT_MACRO_TYPE));
				resultMap.put(moduleUniqueName, arr);
			}
		} catch (Exception e) {
			logger.log(Level.INFO,"Exception while fetching default SMS recipient macros",e);
		}
		finally
		{
			dataSet.close();
			connection.close();
		}
		JSONObject result =  new JSONObject(resultMap);
		JSONObject additionalMacros = getInstance().getAdditionalModuleSMSRecipientMacros();
		if(additionalMacros != null){
			for(Iterator it = additionalMacros.keys() ; it.hasNext();)
			{
				String key = (String)it.next();
				JSONArray value = additionalMacros.getJSONArray(key);
				if(result.has(key))
				{
					result.put(key, JSONUtil.concatJSONArray(value, result.getJSONArray(key)));
				}
				else
				{
					result.put(key, value);
				}
			}
		}
		return result;
	}

	/**
	 * Builds the list of modules once and keeps it in the static allModulesCache. Each entry has
	 * SERVER_VALUE (the module id), CLIENT_VALUE (the display name), UNIQUE_NAME, and
	 * MODULE_CONFIG when the module has config links.
	 */
	public JSONArray getAllModuleDetailsCache()
	{
		if(allModulesCache != null)
		{
			return allModulesCache;
		}
		// The cache is assigned before the read. An empty module table or a failed read leaves an
		// empty or partly filled array, and every later call returns it.
		allModulesCache = new JSONArray();
		DualTreeBidiMap<Long, String> dualTreeBidiMap = NotificationTemplatesUtil.getNotificationTemplatesConfig();
		SelectQuery query = new SelectQueryImpl(Table.getTable("ADSNotificationTemplatesModules"));
		query.addJoin(new Join("ADSNotificationTemplatesModules","ADSNotificationTemplatesModuleVsConfig",new String[] {"MODULE_ID"},new String[] {"MODULE_ID"},1));
		query.addSelectColumn(Column.getColumn("ADSNotificationTemplatesModules", "*"));
		query.addSelectColumn(Column.getColumn("ADSNotificationTemplatesModuleVsConfig", "*"));
		// Sorting by PRIORITY fixes the order of the list that getDefaults hands out as MODULES.
		SortColumn sortColumn = new SortColumn("ADSNotificationTemplatesModules","PRIORITY",true);
		query.addSortColumn(sortColumn);
		try {
			DataObject moduleObj = DBHandler.getPersistenceLiteObject().get(query);
			if(moduleObj.isEmpty())
			{
				return allModulesCache;
			}
			for(Iterator rows = moduleObj.getRows("ADSNotificationTemplatesModules"); rows.hasNext();)
			{
				Row moduleRow = (Row) rows.next();
				Long moduleId = (Long)moduleRow.get("MODULE_ID");
				String moduleName = (String)moduleRow.get("MODULE_NAME");
				String displayValue = (String)moduleRow.get("MODULE_DISPLAY_NAME");
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("SERVER_VALUE",moduleId);
				jsonObject.put("CLIENT_VALUE",displayValue);
				jsonObject.put("UNIQUE_NAME", moduleName);
				JSONObject configObject = new JSONObject();
				// Each module's config rows are picked from the one joined read by MODULE_ID. Each
				// known config id becomes a key set to true.
				for(Iterator configRows = moduleObj.getRows("ADSNotificationTemplatesModuleVsConfig", new Criteria(Column.getColumn("ADSNotificationTemplatesModuleVsConfig", "MODULE_ID"), moduleId, 0)); configRows.hasNext();){
					Row configRow = (Row)configRows.next();
					Long configId =(Long)configRow.get("CONFIG_ID");
					if(dualTreeBidiMap != null)
					{
						String configName = dualTreeBidiMap.get(configId);
						configObject.put(configName, true);
					}
				}
				// Modules without config links get no MODULE_CONFIG key, rather than an empty
				// object.
				if(configObject.length() > 0) {
					jsonObject.put("MODULE_CONFIG",configObject);
				}
				allModulesCache.put(jsonObject);
			}
		} catch(Exception e){
			logger.log(Level.INFO,"Exception in fetching all Module Details::",e);
		}
		return allModulesCache;
	}

	/**
	 * Returns the SHARE_TYPE of a template and, only for the restricted type, the users it is
	 * shared with, as SERVER_VALUE user id and CLIENT_VALUE name pairs. A missing template gives
	 * eSTATUS. Exceptions are logged, and what was built so far is returned.
	 */
	public JSONObject getShareSettings(Long templateId, Long userId)
	{
		JSONObject sharedSettings = new JSONObject();
		try
		{
			ADSResourceBundle rb;
			if(userId != null){
				rb = I18N.getInstance().getBundle(userId);
			} else {
				rb = I18N.getInstance().getBundle();
			}
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSNotificationTemplates"));
			query.addJoin(new Join("ADSNotificationTemplates", "ADSNotificationTemplatesShare",new String[] {"NOTIFICATION_TEMPLATE_ID"},new String[] {"NOTIFICATION_TEMPLATE_ID"},1));
			// The share table joins to AaaLogin on SHARED_USER_ID, so each shared user yields one
			// login row with their name.
			query.addJoin(new Join("ADSNotificationTemplatesShare", "AaaLogin", new String[] { "SHARED_USER_ID" }, new String[] { "USER_ID"}, 1));
			Criteria criteria = new Criteria(Column.getColumn("ADSNotificationTemplates", "NOTIFICATION_TEMPLATE_ID"),templateId,0);
			query.setCriteria(criteria);
			query.addSelectColumn(Column.getColumn("ADSNotificationTemplates", "NOTIFICATION_TEMPLATE_ID"));
			query.addSelectColumn(Column.getColumn("ADSNotificationTemplates", "SHARE_TYPE"));
			// The share table's template id is selected under the alias TEMPLATE_ID_1, since the
			// main table selects a column with the same name.
			query.addSelectColumn(Column.getColumn("ADSNotificationTemplatesShare", "NOTIFICATION_TEMPLATE_ID","TEMPLATE_ID_1"));
			query.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID"));
			query.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
			query.addSelectColumn(Column.getColumn("AaaLogin", "NAME"));
			query.addSelectColumn(Column.getColumn("AaaLogin", "DOMAINNAME"));
			DataObject dObj = DBHandler.getPersistenceLiteObject().get(query);
			if(!dObj.isEmpty())
			{
				Row templateRow = dObj.getFirstRow("ADSNotificationTemplates");
				int shareType = (Integer) templateRow.get("SHARE_TYPE");
				if(shareType == NotificationTemplatesConstants.ShareType.RESTRICTED.getValue())
				{
					Iterator itr = dObj.getRows("AaaLogin");
					JSONArray sharedUsers = new JSONArray();
					while(itr.hasNext())
					{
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

		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "Exception while fetching shared users ", e);
		}
		return sharedSettings;
	}

	/**
	 * Saves the share settings for the template given in settings.ID. Default templates are
	 * refused. For the restricted type, the shared user set is replaced by SHARED_USER_IDS.
	 * SHARE_TYPE is updated for every allowed request. The success message embeds DISPLAY_NAME.
	 * Errors are logged and reported as share_settings_update_failure when the bundle is
	 * available.
	 */
	public JSONObject saveShareSettings(JSONObject settings, Long userId) {
		JSONObject status = new JSONObject();
		ADSResourceBundle rb = null;
		try
		{
			if(userId != null){
				rb = I18N.getInstance().getBundle(userId);
			} else {
				rb = I18N.getInstance().getBundle();
			}
			Long templateId = settings.getLong("ID");
			String templateName = settings.optString("DISPLAY_NAME", null);
			DataObject object = DBHandler.getPersistenceLiteObject().get("ADSNotificationTemplates", new Criteria(Column.getColumn("ADSNotificationTemplates", "NOTIFICATION_TEMPLATE_ID"),templateId,0).and(Column.getColumn("ADSNotificationTemplates", "IS_DEFAULT"), true, 0));
			if(!object.isEmpty()){
				status.put("eSTATUS",rb.getString("ads.notification_template.default_template_restricted"));
				return status;
			}
			int shareType = settings.getInt("SHARE_TYPE");
			// Only the restricted type touches the share rows. For other types the stored shared
			// users stay in place, and only SHARE_TYPE changes.
			if(NotificationTemplatesConstants.ShareType.RESTRICTED.getValue() == shareType)
			{
				JSONArray sharedUserIds = settings.getJSONArray("SHARED_USER_IDS");
				Long[] ids = new Long[sharedUserIds.length()];
				for(int i = 0; i < sharedUserIds.length(); i++)
				{
					ids[i] = sharedUserIds.getLong(i);
				}
				DataObject obj = DBHandler.getPersistenceLiteObject().get("ADSNotificationTemplatesShare",new Criteria(Column.getColumn("ADSNotificationTemplatesShare", "NOTIFICATION_TEMPLATE_ID"),templateId,0));
				// Loaded share rows whose SHARED_USER_ID is not among the requested ids are
				// removed. Rows for users who stay are kept rather than recreated.
				obj.deleteRows("ADSNotificationTemplatesShare",new Criteria(Column.getColumn("ADSNotificationTemplatesShare", "SHARED_USER_ID"),ids,9));
				for (int index = 0; index < ids.length; index++) {
					Row row = new Row("ADSNotificationTemplatesShare");
					row.set("NOTIFICATION_TEMPLATE_ID", templateId);
					row.set("SHARED_USER_ID", ids[index]);
					// A row is added only if an equal one is not already present. Existing users
					// and repeated ids in the input then give a single row. Example: ids [4, 4, 7]
					// with 7 already shared adds one row for 4.
					if (obj.getRow("ADSNotificationTemplatesShare", row) == null) {
						obj.addRow(row);
					}
				}
				DBHandler.getPersistenceLiteObject().update(obj);
			}
			// The share type is written with a direct update query after the share rows are saved.
			UpdateQuery updateQuery = new UpdateQueryImpl("ADSNotificationTemplates");
			updateQuery.setUpdateColumn("SHARE_TYPE", shareType);
			updateQuery.setCriteria(new Criteria(Column.getColumn("ADSNotificationTemplates", "NOTIFICATION_TEMPLATE_ID"),templateId,0));
			DBHandler.getPersistenceLiteObject().update(updateQuery);
			status.put("TEMPLATE_NAME",templateName);
			status.put("sSTATUS",rb.handleGetObject("ads.notification_template.share_settings_update_success",new String[]{templateName}));
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "Exception while saving share settings ", e);
			try{
				status.put("eSTATUS",rb.getString("ads.notification_template.share_settings_update_failure"));
			}catch(Exception e1)
			{}
		}
		return status;
	}

	/**
	 * Returns null in this class.
	 */
	public JSONObject getShareableUsers(String navigationDetails, Long id, Long userId)
	{
		return null;
	}

	/**
	 * Gathers the option lists for the template editor: modes and mail severities localized for
	 * userId, the cached module list, and the mail and SMS recipient macros per module. Attachment
	 * formats are added only when the template params table exists, and an error there is logged
	 * at FINE without stopping the rest.
	 */
	public JSONObject getDefaults(Long userId) throws Exception {

		I18N.getInstance().getBundle(userId);
		JSONObject defaults = new JSONObject();

		defaults.put("MODES", NotificationTemplatesConstants.Mode.getMap(userId));     //Get mode values from common class
		defaults.put("MODULES", getAllModuleDetailsCache());
		defaults.put("MAIL_SEVERITY", NotificationTemplatesConstants.MailSeverity.getMap(userId));     //Get mail severity values from common class
		// The macro lists are taken through getInstance(), so a replacement class's extra macros
		// are included.
		defaults.put("MAIL_RCPT_MACROS_LIST", getInstance().getModuleMailRecipientMacros()); //Get Default Recipient Macros List
		defaults.put("SMS_RCPT_MACROS_LIST", getInstance().getModuleSMSRecipientMacros());
		Hashtable table = NotificationTemplatesUtil.getNotificationTemplatesParams();
		if(table != null) {
			try {
				JSONArray formats = NotificationTemplatesUtil.getNotificationTemplateAttachmentFormats();
				defaults.put("ATTACHMENT_FORMATS", formats);

				String rtEditorOptions = (String)table.get("RT_EDITOR_OPTIONS");
				if(rtEditorOptions != null){
					JSONArray editorConfig = new JSONArray();
					defaults.put("EDITOR_OPTIONS", editorConfig);
				}
			}
			catch(Exception e){
				logger.log(Level.FINE,"Exception while fetching configurations");
			}
		}

		return defaults;
	}

	/**
	 * Wraps getTemplates output as NotificationTemplate objects, each built from its TEMPLATE_ID
	 * and full JSON. No filter is applied, and the ids limit the read. Ids that match nothing are
	 * simply absent from the list. A null list throws.
	 */
	public List<NotificationTemplate> getTemplatesProperties(List<Long> templateIds, Long userId) throws Exception{
		List<NotificationTemplate> notificationTemplates = new ArrayList<>();
		JSONArray templates = getTemplates(templateIds.toArray(), null, userId);
		for(int i = 0; i< templates.length(); i++)
		{
			JSONObject template = templates.getJSONObject(i);
			NotificationTemplate notificationTemplate = new NotificationTemplate(template.getLong("TEMPLATE_ID"),template);
			notificationTemplates.add(notificationTemplate);
		}
		return notificationTemplates;
	}

	/**
	 * Turns a filter object into criteria, ANDing up to three conditions: MODULE_NAME on the
	 * module table, SEARCH_VALUE on TEMPLATE_NAME, and MODE on NOTIFICATION_MODE. A null filter,
	 * or one with none of these keys, gives null, meaning no restriction.
	 */
	public Criteria getSelectionCriteria(JSONObject filterCriteria, Long userId)
	{
		Criteria templateCrit = null;
		try {
			if(filterCriteria!=null)
			{
				if(filterCriteria.has("MODULE_NAME")) {
					String name = filterCriteria.optString("MODULE_NAME", null);
					// The module name is matched on the joined modules table. The criteria only
					// work with a query that includes that join, such as
					// getNotificationTemplateSelectQuery.
					Criteria c = new Criteria(Column.getColumn("ADSNotificationTemplatesModules", "MODULE_NAME"), name, 0);
					templateCrit = DBUtil.andCriteria(templateCrit, c);
				}
				if(filterCriteria.has("SEARCH_VALUE")) {
					String value = filterCriteria.optString("SEARCH_VALUE",null);
					// A blank or whitespace-only SEARCH_VALUE is ignored, so an empty search box
					// does not narrow the list.
					if(StringUtils.isNotBlank(value)) {
						Criteria c = new Criteria(Column.getColumn("ADSNotificationTemplates", "TEMPLATE_NAME"), value, 12, false);
						templateCrit = DBUtil.andCriteria(templateCrit, c);
					}
				}
				if(filterCriteria.has("MODE")) {
					Integer mode = filterCriteria.getInt("MODE");
					Criteria c = new Criteria(Column.getColumn("ADSNotificationTemplates", "NOTIFICATION_MODE"),mode,0);
					templateCrit = DBUtil.andCriteria(templateCrit, c);
				}
			}
		} catch(JSONException e){
			logger.log(Level.INFO,"exception while setting selection Criteria",e);
		}
		logger.log(Level.FINE,"Criteria for Notification templates selection: "+templateCrit);
		return templateCrit;
	}
	/**
	 * Share type given to new and copied templates. getInstance() callers pick up an override from
	 * a replacement class.
	 */
	public Integer getNotificationTemplateDefaultShareType()
	{
		return NotificationTemplatesConstants.ShareType.NONE.getValue();
	}
}
