/*
 * Stores, reads, lists and deletes notification templates, each a header row in
 * MgmtNotifyTemplates plus email, SMS and automation child rows keyed by the template id. It also
 * resolves recipient macros and directory attributes into addresses. Writes gather new rows in one
 * DataObject through addEmailDetails, addSMSDetails and addSendNotificationAboutDetails before a
 * single add, and getTemplateDetails reads them back through getEmailDetails and getSMSDetails.
 * Mail or mobile attribute values come from database tables first, with a directory search as
 * fallback. Most methods catch exceptions, print them and return a default or partial result.
 */
package com.adventnet.sym.adsm.common.server.admin.notification;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.automation.orchestration.OrchestrationUtil;
import com.adventnet.sym.adsm.common.server.customview.NavigateRangeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.server.workflow.WFNotificationUtil;
import com.adventnet.sym.adsm.common.server.workflow.WFNotifyTrigger;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigningrules.WFRuleConstants;
import com.adventnet.sym.adsm.common.server.workflow.sla.WFSlaUtil;
import com.calvodex.ads.fw.mail.MailHandler;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.ObjectUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member is static, so callers use the class without an instance. Apart from macroMap, no
 * state lives between calls, and each method makes its own persistence or directory calls.
 */
public class NotificationTemplateHandler {

	/**
	 * One table for the whole JVM, reachable by any caller because it is public and static.
	 * Hashtable synchronizes each single call, but a check followed by a put is not atomic across
	 * threads.
	 */
	public static Hashtable macroMap = new Hashtable();
	
	/**
	 * Creates a template from request JSON, or edits one when action is "Update", and returns a
	 * NotificationConstants status code. The create path builds the header, generates its id,
	 * gathers the child rows and adds everything at once. The update path loads the header,
	 * deletes the old children, saves the header and then adds the new children. The returned code
	 * reflects the last stage reached. It is 0 when the exception comes from reading action,
	 * before any code is set.
	 */
	public static Integer addTemplateDetails(final JSONObject params, final boolean consentProvided, final Long loginId, final AdventNetResourceBundle rb) {
		// This is a placeholder id. Before any child row uses it, it is replaced by the parsed
		// templateId on update or by the generated key on create.
		Long templateId = 0L;
		Integer statusCode = 0;
		try {
			DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
			DataObject updateDataObj = null;
			// row is the header row in both paths: loaded from the store on update, built fresh on
			// create.
			Row row = null;
			String action = params.getString("action");
			// getString above already throws when "action" is absent, so every request must carry
			// it. Only "Update", in any case, edits; any other value creates a new template.
			if (params.has("action") && "Update".equalsIgnoreCase(action)) {
				  // The failure code is set first, so an exception at any later step returns a
				  // code that tells which stage was reached. EDIT_TEMPLATE_PARTIAL_SUCCESS means
				  // the header was saved but the child rows were not.
				  statusCode = NotificationConstants.EDIT_TEMPLATE_FAILURE;
	              // templateId must arrive as a JSON string, because the value is cast to String
	              // before parsing. For example, "42" becomes 42L, while a JSON number fails the
	              // cast and the method returns EDIT_TEMPLATE_FAILURE.
	              templateId = Long.valueOf((String) params.get("templateId"));
	              Criteria updateCriteria = new Criteria(Column.getColumn("MgmtNotifyTemplates", "MGMT_NOTIFICATION_TEMPLATE_ID"), (Object) templateId, 0);
	              // The header is re-read so that updateRow and update below act on the stored row
	              // rather than on a fresh one. The criteria selects by template id.
	              updateDataObj = CommonUtil.getPersistence().get("MgmtNotifyTemplates", updateCriteria);
	              row = updateDataObj.getRow("MgmtNotifyTemplates");
	          }
	          else {
	              row = new Row("MgmtNotifyTemplates");
	              statusCode = NotificationConstants.CREATE_TEMPLATE_FAILURE;
	          }
			// Parsing through toString accepts the format id as either a JSON number or a numeric
			// string, so "2" and 2 both give Integer 2. The value then decides which child
			// builders run.
			Integer templateFormatId = Integer.valueOf(params.get("templateFormatId").toString());
            // getString throws JSONException for a missing key, so moduleCategory, templateName
            // and description are all required. A missing one ends the method with the failure
            // code already set.
            String moduleCategory = params.getString("moduleCategory");
            row.set("MGMT_NOTIFY_TEMPLATE_NAME", (Object) params.getString("templateName"));
            row.set("DESCRIPTION", (Object) ((params.getString("description") != null) ? params.get("description") : ""));
            row.set("MODULE_NAME", (Object) moduleCategory);
            row.set("FORMAT_ID", (Object) templateFormatId);
            // On update, CREATED_TIME and CREATED_BY are overwritten with the editor and the
            // current time.
            row.set("CREATED_TIME", (Object) System.currentTimeMillis());
            row.set("CREATED_BY", (Object) loginId);
            // The consent flag comes from the caller's argument, not from params, so it is
            // rewritten on every save.
            row.set("HIPAA_CONSENT_PROVIDED", (Object) consentProvided);
            // The single-notification flag is only ever true for Automation templates.
            row.set("IS_SINGLE_NOTIFICATION", (Object) (moduleCategory.equalsIgnoreCase("Automation") && params.has("isSingleNotify") && params.getBoolean("isSingleNotify")));
            if ("Update".equalsIgnoreCase(action)) {
                // On update, all existing email and SMS child rows are deleted and the header is
                // saved before the new children are added. A failure after this point leaves the
                // template without recipients or content.
                deleteEmailAndSMSDetails(templateId);
                updateDataObj.updateRow(row);
                // This update writes only the header edit. The new child rows are written later by
                // the single add.
                CommonUtil.getPersistence().update(updateDataObj);
                statusCode = NotificationConstants.EDIT_TEMPLATE_PARTIAL_SUCCESS;
            }
            else {
                // The id is generated up front so that child rows built below can reference it
                // before anything is written.
                DataAccess.generateValues(row);
                // The generated key is read back from the row so that the same value can be
                // stamped on every child row built below.
                templateId = (Long) row.get("MGMT_NOTIFICATION_TEMPLATE_ID");
                // On create, the header joins the child rows in dataObj, so header and children
                // reach the store in the one add call.
                dataObj.addRow(row);
            }
            // The macro table is rebuilt on each call from the current macro list and the caller's
            // bundle. If two macros localize to the same text, the later one in the list takes
            // that slot in macroshash.
            final ArrayList macroList = WFNotificationUtil.getMacrosList();
            final Hashtable macroshash = new Hashtable();
            for (int i = 0; i < macroList.size(); ++i) {
                final Properties prop = (Properties) macroList.get(i);
                final String str = prop.getProperty("MACROS");
                // This maps localized macro display text to its macro key, so that user-entered
                // text can be stored as keys.
                macroshash.put(rb.getString(str), (Object) str);
            }
            // With BOTH_FORMAT_ID, both this branch and the next run, so one template can carry
            // email and SMS children together.
            if (templateFormatId.equals(NotificationConstants.EMAIL_FORMAT_ID) || templateFormatId.equals(NotificationConstants.BOTH_FORMAT_ID)) {
                addEmailDetails(params, dataObj, templateId, rb, macroshash);
            }
            if (templateFormatId.equals(NotificationConstants.SMS_FORMAT_ID) || templateFormatId.equals(NotificationConstants.BOTH_FORMAT_ID)) {
                addSMSDetails(params, dataObj, templateId, rb, macroshash);
            }
            // Other modules never get a send-notification-about row, even when params holds the
            // key.
            if (moduleCategory.equalsIgnoreCase("Automation") && params.has("sendNotificationAbout")) {
            	addSendNotificationAboutDetails(params, dataObj, templateId, action);
            }
            // All new rows are written in one add. On create, this includes the header row.
            CommonUtil.getPersistence().add(dataObj);
            // Reaching here means every write succeeded, so the partial-success code set after the
            // update step is overwritten.
            if ("Update".equalsIgnoreCase(action)) {
                statusCode = NotificationConstants.EDIT_TEMPLATE_SUCCESS;
            }
            else {
                statusCode = NotificationConstants.CREATE_TEMPLATE_SUCCESS;
            }
		} catch (Exception e) {
			// Exceptions are printed and swallowed. The caller learns of a failure only through
			// the status code left by the last stage reached.
			e.printStackTrace();
		}
		return statusCode;
	}
	/**
	 * Builds the automation outcome row, with one boolean per outcome, and appends it to the
	 * caller's dataObj. Nothing is added to the store here. On update, old rows are deleted at
	 * once through their own update call, so the delete takes effect even if the caller's later
	 * add fails.
	 */
	public static void addSendNotificationAboutDetails(final JSONObject params, final DataObject dataObj, final Long templateId, final String action) throws Exception {
        // The value is cast to String, so a JSON array in sendNotificationAbout throws to the
        // caller.
        final String sendMessageAboutOptionString = (String)params.get("sendNotificationAbout");
        // Tokens are matched exactly and case-sensitively, and unknown tokens are ignored. An
        // empty string splits into one empty token, so all three flags become false.
        final List<String> sendMessageAboutOptions = Arrays.asList(sendMessageAboutOptionString.split(";"));
        final Row row = new Row("NotifyTemplateToSendNotificationAbout");
        row.set("MGMT_NOTIFICATION_TEMPLATE_ID", (Object)templateId);
        if ("Update".equalsIgnoreCase(action)) {
            final Criteria deleteCriteria = new Criteria(Column.getColumn("NotifyTemplateToSendNotificationAbout", "MGMT_NOTIFICATION_TEMPLATE_ID"), (Object)templateId, 0);
            final DataObject deleteDataObj = CommonUtil.getPersistence().get("NotifyTemplateToSendNotificationAbout", deleteCriteria);
            // This deletes existing rows by template id, matching on a fresh row that holds only
            // that id. The replacement row is then added with the caller's dataObj.
            deleteDataObj.deleteRow(row);
            CommonUtil.getPersistence().update(deleteDataObj);
        }
        // Each option is true only if its token appears in the ;-separated list. Example:
        // "failed_automation;successful_automation" gives not-started=false, failure=true,
        // success=true.
        if (!sendMessageAboutOptions.contains("not_triggered_automation")) {
            row.set("IS_NOTIFY_ON_AUTOMATION_NOT_STARTED", (Object)false);
        }
        else {
            row.set("IS_NOTIFY_ON_AUTOMATION_NOT_STARTED", (Object)true);
        }
        if (!sendMessageAboutOptions.contains("failed_automation")) {
            row.set("IS_NOTIFY_ON_AUTOMATION_FAILURE", (Object)false);
        }
        else {
            row.set("IS_NOTIFY_ON_AUTOMATION_FAILURE", (Object)true);
        }
        if (!sendMessageAboutOptions.contains("successful_automation")) {
            row.set("IS_NOTIFY_ON_AUTOMATION_SUCCESS", (Object)false);
        }
        else {
            row.set("IS_NOTIFY_ON_AUTOMATION_SUCCESS", (Object)true);
        }
        dataObj.addRow(row);
    }
    
    /**
     * Reads the three automation outcome flags for a template. With no stored row, all three
     * default to true. On an exception, the object holds only the keys put before it.
     */
    public static JSONObject getSendNotificationAbout(final Long templateID) {
        JSONObject sendMessageAbout = new JSONObject();
        try {
            final Criteria criteria = new Criteria(Column.getColumn("NotifyTemplateToSendNotificationAbout", "MGMT_NOTIFICATION_TEMPLATE_ID"), (Object)templateID, 0);
            final DataObject dataObj = CommonUtil.getPersistence().get("NotifyTemplateToSendNotificationAbout", criteria);
            if (!dataObj.isEmpty()) {
                final Row row = dataObj.getFirstRow("NotifyTemplateToSendNotificationAbout");
                sendMessageAbout.put("IS_NOTIFY_ON_AUTOMATION_NOT_STARTED", (Boolean)row.get("IS_NOTIFY_ON_AUTOMATION_NOT_STARTED"));
                sendMessageAbout.put("IS_NOTIFY_ON_AUTOMATION_FAILURE", (Boolean)row.get("IS_NOTIFY_ON_AUTOMATION_FAILURE"));
                sendMessageAbout.put("IS_NOTIFY_ON_AUTOMATION_SUCCESS", (Boolean)row.get("IS_NOTIFY_ON_AUTOMATION_SUCCESS"));
            }
            else {
                sendMessageAbout.put("IS_NOTIFY_ON_AUTOMATION_NOT_STARTED", true);
                sendMessageAbout.put("IS_NOTIFY_ON_AUTOMATION_FAILURE", true);
                sendMessageAbout.put("IS_NOTIFY_ON_AUTOMATION_SUCCESS", true);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return sendMessageAbout;
    }
	/**
	 * Appends the email recipient and content rows to dataObj without writing them; the caller's
	 * add persists them. Each of the six recipient keys is an optional ;-separated string, and
	 * each distinct token becomes one row. For example, loginIds "5;7;5" gives two
	 * NotifyTemplateToLoginIds rows, for "5" and "7".
	 */
	public static void addEmailDetails(final JSONObject params, final DataObject dataObj, final Long templateId, final AdventNetResourceBundle rb, final Hashtable macroshash) throws Exception {
        if (params.has("loginIds")) {
            // The value is cast to String, so each recipient list must be sent as one ;-separated
            // string rather than as a JSON array.
            final String loginIds = (String) params.get("loginIds");
            final String[] loginIdsArr = loginIds.split(";");
            // Duplicate ids in the ;-separated input are collapsed before rows are added. An empty
            // string still yields one row holding "".
            final HashSet<String> loginIdsSet = new HashSet<String>(Arrays.asList(loginIdsArr));
            for (final String loginId : loginIdsSet) {
                final Row row = new Row("NotifyTemplateToLoginIds");
                row.set("MGMT_NOTIFICATION_TEMPLATE_ID", (Object)templateId);
                // LOGIN_ID receives the string token itself. Converting it to the column's type is
                // left to the persistence layer.
                row.set("LOGIN_ID", (Object)loginId);
                dataObj.addRow(row);
            }
        }
        if (params.has("customEmails")) {
            final String customEmails = (String) params.get("customEmails");
            final String[] customEMailsArr = customEmails.split(";");
            // Because the tokens pass through a HashSet, rows are added in hash order rather than
            // in input order.
            final HashSet<String> customEMailsSet = new HashSet<String>(Arrays.asList(customEMailsArr));
            for (final String emailId : customEMailsSet) {
                final Row row = new Row("NotifyTemplateToAddnlEmailIds");
                row.set("MGMT_NOTIFICATION_TEMPLATE_ID", (Object)templateId);
                row.set("EMAIL_ID", (Object)emailId);
                dataObj.addRow(row);
            }
        }
        if (params.has("emailMacros")) {
            final String emailMacros = (String) params.get("emailMacros");
            // Recipient macros are stored as given. Unlike subject and content, they are not
            // mapped through macroshash.
            final String[] emailMacrosArr = emailMacros.split(";");
            final HashSet<String> emailMacrosSet = new HashSet<String>(Arrays.asList(emailMacrosArr));
            for (final String emailId : emailMacrosSet) {
                final Row row = new Row("NotifyTemplateToRcptMacros");
                row.set("MGMT_NOTIFICATION_TEMPLATE_ID", (Object)templateId);
                row.set("MACROS", (Object)emailId);
                dataObj.addRow(row);
            }
        }
        // The CC lists mirror the three lists above, with IS_CC set to true. A value present in
        // both a primary list and a CC list gets one row of each kind.
        if (params.has("ccloginIds")) {
            final String loginIds = (String) params.get("ccloginIds");
            final String[] loginIdsArr = loginIds.split(";");
            final HashSet<String> loginIdsSet = new HashSet<String>(Arrays.asList(loginIdsArr));
            for (final String loginId : loginIdsSet) {
                final Row row = new Row("NotifyTemplateToLoginIds");
                row.set("MGMT_NOTIFICATION_TEMPLATE_ID", (Object)templateId);
                row.set("LOGIN_ID", (Object)loginId);
                // CC recipients share the same table as primary recipients and are told apart by
                // IS_CC.
                row.set("IS_CC", (Object)true);
                dataObj.addRow(row);
            }
        }
        if (params.has("cccustomEmails")) {
            final String customEmails = (String) params.get("cccustomEmails");
            final String[] customEMailsArr = customEmails.split(";");
            final HashSet<String> customEMailsSet = new HashSet<String>(Arrays.asList(customEMailsArr));
            for (final String emailId : customEMailsSet) {
                final Row row = new Row("NotifyTemplateToAddnlEmailIds");
                row.set("MGMT_NOTIFICATION_TEMPLATE_ID", (Object)templateId);
                row.set("EMAIL_ID", (Object)emailId);
                row.set("IS_CC", (Object)true);
                dataObj.addRow(row);
            }
        }
        if (params.has("ccemailMacros")) {
            final String emailMacros = (String) params.get("ccemailMacros");
            final String[] emailMacrosArr = emailMacros.split(";");
            final HashSet<String> emailMacrosSet = new HashSet<String>(Arrays.asList(emailMacrosArr));
            for (final String emailId : emailMacrosSet) {
                final Row row = new Row("NotifyTemplateToRcptMacros");
                row.set("MGMT_NOTIFICATION_TEMPLATE_ID", (Object)templateId);
                row.set("MACROS", (Object)emailId);
                row.set("IS_CC", (Object)true);
                dataObj.addRow(row);
            }
        }
        if (params.has("subject") || params.has("content")) {
            final Row row = new Row("NotifyTemplateToEMailContent");
            row.set("MGMT_NOTIFICATION_TEMPLATE_ID", (Object)templateId);
            // A missing subject or content becomes an empty string, so the content row is complete
            // once either key is present.
            String subject = params.has("subject") ? ((String) params.get("subject")) : "";
            subject = WFNotificationUtil.replaceMacroWithKeys(rb.getString(subject), macroshash);
            String message = (params.has("content") ? ((String) params.get("content")) : "");
            // The body is sanitized before its macro text is swapped for keys. On read this is
            // reversed, with keys turned back into macros before sanitizing.
            message = CommonUtil.checkAndSanitizeHTML(message);
            message = WFNotificationUtil.replaceMacroWithKeys(rb.getString(message), macroshash);
            row.set("SUBJECT", (Object)subject);
            row.set("EMAIL_CONTENT", (Object)message);
            // FORMAT, MAIL_PRIORITY and ATTACHMENT_TYPE are copied as raw JSON values and are
            // stored as null when absent.
            row.set("FORMAT", params.has("format") ? params.get("format") : null);
            row.set("MAIL_PRIORITY", params.has("mailPriority") ? params.get("mailPriority") : null);
            row.set("ATTACHMENT_TYPE", params.has("attachmentType") ? params.get("attachmentType") : null);
            dataObj.addRow(row);
        }
    }
    
    /**
     * Appends SMS recipient macro, mobile number and content rows to dataObj without writing them.
     * Tokens keep their input order. For example, "111;222;111" gives three
     * NotifyTemplateToMobileNo rows.
     */
    public static void addSMSDetails(final JSONObject params, final DataObject dataObj, final Long templateId, final AdventNetResourceBundle rb, final Hashtable macroshash) throws Exception {
        if (params.has("smsMacros")) {
            final String smsMacros = (String) params.get("smsMacros");
            final String[] smsMacrosArr = smsMacros.split(";");
            // Unlike the email lists, SMS macros and numbers are not de-duplicated.
            for (final String mobNo : smsMacrosArr) {
                final Row row = new Row("NotifyTemplateToSMSRcptMacros");
                row.set("MGMT_NOTIFICATION_TEMPLATE_ID", (Object)templateId);
                row.set("MACROS", (Object)mobNo);
                dataObj.addRow(row);
            }
        }
        if (params.has("mobileNos")) {
            final String mNum = (String) params.get("mobileNos");
            final String[] mobileNos = mNum.split(";");
            for (final String mobileNo : mobileNos) {
                final Row row = new Row("NotifyTemplateToMobileNo");
                row.set("MGMT_NOTIFICATION_TEMPLATE_ID", (Object)templateId);
                row.set("MOBILE_NUMBER", (Object)mobileNo);
                dataObj.addRow(row);
            }
        }
        // SMS content goes through the bundle lookup and the macro-to-key replacement like the
        // email subject, but unlike the email body it is not sanitized.
        if (params.has("smsContent")) {
            final Row row = new Row("NotifyTemplateToSMSContent");
            row.set("MGMT_NOTIFICATION_TEMPLATE_ID", (Object)templateId);
            String message = (String) params.get("smsContent");
            message = WFNotificationUtil.replaceMacroWithKeys(rb.getString(message), macroshash);
            row.set("SMS_CONTENT", (Object)message);
            dataObj.addRow(row);
        }
    }
    
    /**
     * Deletes every email and SMS child row of the template. The header row and the
     * send-notification-about row are left in place.
     */
    public static void deleteEmailAndSMSDetails(final Long templateId) throws Exception {
        // Each table is cleared by its own delete call, and the calls are not grouped. If one
        // fails, the earlier tables are already emptied and the exception goes to the caller.
        Criteria crit = new Criteria(Column.getColumn("NotifyTemplateToLoginIds", "MGMT_NOTIFICATION_TEMPLATE_ID"), (Object)templateId, 0);
        CommonUtil.getPersistence().delete(crit);
        crit = new Criteria(Column.getColumn("NotifyTemplateToAddnlEmailIds", "MGMT_NOTIFICATION_TEMPLATE_ID"), (Object)templateId, 0);
        CommonUtil.getPersistence().delete(crit);
        crit = new Criteria(Column.getColumn("NotifyTemplateToRcptMacros", "MGMT_NOTIFICATION_TEMPLATE_ID"), (Object)templateId, 0);
        CommonUtil.getPersistence().delete(crit);
        crit = new Criteria(Column.getColumn("NotifyTemplateToEMailContent", "MGMT_NOTIFICATION_TEMPLATE_ID"), (Object)templateId, 0);
        CommonUtil.getPersistence().delete(crit);
        crit = new Criteria(Column.getColumn("NotifyTemplateToSMSRcptMacros", "MGMT_NOTIFICATION_TEMPLATE_ID"), (Object)templateId, 0);
        CommonUtil.getPersistence().delete(crit);
        crit = new Criteria(Column.getColumn("NotifyTemplateToMobileNo", "MGMT_NOTIFICATION_TEMPLATE_ID"), (Object)templateId, 0);
        CommonUtil.getPersistence().delete(crit);
        crit = new Criteria(Column.getColumn("NotifyTemplateToSMSContent", "MGMT_NOTIFICATION_TEMPLATE_ID"), (Object)templateId, 0);
        CommonUtil.getPersistence().delete(crit);
    }
    
    /**
     * Serves the paged template view from an HTTP request. It reads the optional params JSON,
     * settles the page start and size, builds the search and sort, counts matches and fetches one
     * page. Results go into the returned array and into the request attributes templateList, count
     * and columnList. If an exception occurs, the attributes are not set and the array holds only
     * the rows built so far.
     */
    public static JSONArray getTemplateList(final HttpServletRequest request, final ArrayList viewColumnList, final AdventNetResourceBundle rb) {
        final JSONArray templateList = new JSONArray();
        JSONObject jsonObj = new JSONObject();
        try {
            // Without a params parameter, an empty JSON object is used. That gives the first page,
            // the default size, a sort by name and no search.
            if (request.getParameter("params") != null) {
                jsonObj = new JSONObject(request.getParameter("params"));
            }
            Integer startIndex = 1;
            // The default page size is stored per login and read with the login id kept in the
            // session.
            Integer range = NavigateRangeUtil.getDefaultRange("NotificationTemplate", (Long) request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID"));
            if (jsonObj.has("pageNavigation")) {
                final JSONObject pageNavigate = (JSONObject) jsonObj.get("pageNavigation");
                // Both values are cast straight to Integer, so they must be JSON integers. A
                // string such as "26" throws, and the request gets no results.
                startIndex = (Integer) pageNavigate.get("startIndex");
                final Integer newRange = (Integer) pageNavigate.get("range");
                // A page size that differs from the stored default is saved as the new default for
                // this user.
                if (!newRange.equals(range)) {
                    NavigateRangeUtil.setDefaultRange("NotificationTemplate", newRange, (Long) request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID"));
                    range = newRange;
                }
            }
            SelectQuery query = new SelectQueryImpl(Table.getTable("MgmtNotifyTemplates"));
            // isAscending defaults to true and sortColumn to the template name. sortColumn is used
            // as a column of MgmtNotifyTemplates, so it must name a real column.
            final Boolean ascending = jsonObj.has("isAscending") ? ((Boolean) jsonObj.get("isAscending")) : true;
            final String sortColumn = jsonObj.has("sortColumn") ? ((String) jsonObj.get("sortColumn")) : "MGMT_NOTIFY_TEMPLATE_NAME";
            query.addSortColumn(new SortColumn(Column.getColumn("MgmtNotifyTemplates", sortColumn), (boolean) ascending));
            query.addSelectColumn(Column.getColumn("MgmtNotifyTemplates", "*"));
            Criteria crit = null;
            if (jsonObj.has("searchString")) {
                crit = getSearchCriteria(jsonObj, viewColumnList, rb);
            }
            // A null criteria here means no filter, so all templates are counted and paged.
            query.setCriteria(crit);
            // The total is counted with the same criteria but without paging, so the view can show
            // the full match count.
            final int count = getCount(crit);
            // Paging is applied after the count, so count covers every match while the page holds
            // at most range rows.
            query.setRange(new Range((int) startIndex, (int) range));
            final DataObject dataObj = CommonUtil.getPersistence().get(query);
            final Hashtable ghc = new Hashtable();
            if (!dataObj.isEmpty()) {
                final Iterator rows = dataObj.getRows("MgmtNotifyTemplates");
                while (rows.hasNext()) {
                    final JSONObject json = new JSONObject();
                    final Row row = (Row) rows.next();
                    final Long templateId = (Long) row.get("MGMT_NOTIFICATION_TEMPLATE_ID");
                    json.put("MGMT_NOTIFICATION_TEMPLATE_ID", (Object) templateId);
                    json.put("MGMT_NOTIFY_TEMPLATE_NAME", row.get("MGMT_NOTIFY_TEMPLATE_NAME"));
                    json.put("DESCRIPTION", row.get("DESCRIPTION"));
                    // FORMAT_ID is turned into a resource key here. Any id other than email or SMS
                    // is shown as both.
                    if (row.get("FORMAT_ID").equals(NotificationConstants.EMAIL_FORMAT_ID)) {
                        json.put("FORMAT_ID", "admp.deleg.hdt_deleg.cre_hdt.text_email");
                    }
                    else if (row.get("FORMAT_ID").equals(NotificationConstants.SMS_FORMAT_ID)) {
                        json.put("FORMAT_ID", "admp.admin.notificationTemplate.format.sms");
                    }
                    else {
                        json.put("FORMAT_ID", "admp.admin.notification_template.create_template.both");
                    }
                    // Known module names are localized. Any other value, such as "Report", is
                    // shown as stored. A null MODULE_NAME throws and ends the listing.
                    String moduleName = (String) row.get("MODULE_NAME");
                    if (moduleName.equalsIgnoreCase("Management")) {
                        moduleName = rb.getString("admp.common.text.mgmt");
                    }
                    else if (moduleName.equalsIgnoreCase("Automation")) {
                        moduleName = rb.getString("admp.common.text.automation");
                    }
                    else if (moduleName.equalsIgnoreCase("WorkFlow")) {
                        moduleName = rb.getString("admp.common.text.workflow");
                    }
                    json.put("MODULE_NAME", (Object) moduleName);
                    templateList.put((Object)json);
                }
            }
            // The request attributes are set only after the whole page has been built.
            request.setAttribute("templateList", (Object)templateList);
            request.setAttribute("count", (Object)count);
            request.setAttribute("columnList", (Object)viewColumnList);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return templateList;
    }
    
    /**
     * Builds an AND of one filter per view column that has a non-empty value in the searchString
     * object, and returns null when none apply. On an exception, it returns the criteria built up
     * to that point.
     */
    private static Criteria getSearchCriteria(final JSONObject params, final ArrayList attributeList, final AdventNetResourceBundle rb) {
        Criteria crit = null;
        try {
            // searchString must be a JSON object keyed by column name. Any other type fails the
            // cast, and null is returned.
            final JSONObject searchString = (JSONObject) params.get("searchString");
            if (searchString != null) {
                for (int i = 0; i < attributeList.size(); ++i) {
                    final HashMap attributeProp = (HashMap) attributeList.get(i);
                    // The bundle value of each view column's key is used both as the JSON key to
                    // read and as the table column to filter on.
                    final String columnName = rb.getString((String) attributeProp.get("COLUMN_NAME"));
                    String val = null;
                    if (searchString.has(columnName)) {
                        val = searchString.get(columnName).toString();
                    }
                    // Empty search values are ignored. Other values become a *value* wildcard,
                    // with database wildcard characters escaped, and are matched with comparator
                    // 2.
                    if (val != null && !val.equalsIgnoreCase("")) {
                        // The unwrapped text is kept for the "default" check below, which needs
                        // the raw input rather than the wildcard form.
                        final String defaultVal = val;
                        val = "*" + val + "*";
                        val = DBUtil.escapeDBWildChars(val);
                        // CREATED_BY holds login ids, not names, so it is matched against the ids
                        // of logins whose names fit the search instead of being matched by text.
                        if (!columnName.equalsIgnoreCase("CREATED_BY")) {
                            if (crit == null) {
                                crit = new Criteria(Column.getColumn("MgmtNotifyTemplates", columnName), (Object)val, 2);
                            }
                            else {
                                crit = crit.and(new Criteria(Column.getColumn("MgmtNotifyTemplates", columnName), (Object)val, 2));
                            }
                        }
                        else {
                            final ArrayList<Long> loginIdList = new ArrayList<Long>();
                            final String defaultValue = "default";
                            // Templates created by the system carry login id 0
                            if (defaultValue.contains(defaultVal)) {
                                loginIdList.add(0L);
                            }
                            final Criteria loginIdCrit = new Criteria(Column.getColumn("AaaLogin", "NAME"), (Object)val, 2);
                            final DataObject loginIdDO = CommonUtil.getPersistence().get("AaaLogin", loginIdCrit);
                            // The CREATED_BY filter is only added when some login name matches. A
                            // search such as "def" alone therefore adds no CREATED_BY restriction.
                            if (!loginIdDO.isEmpty()) {
                                final Iterator ite = loginIdDO.getRows("AaaLogin");
                                while (ite.hasNext()) {
                                    final Row row = (Row) ite.next();
                                    loginIdList.add((Long) row.get("LOGIN_ID"));
                                }
                                if (crit == null) {
                                    // The id array holds every login found, plus the system id 0
                                    // when the default check matched.
                                    crit = new Criteria(Column.getColumn("MgmtNotifyTemplates", columnName), (Object)loginIdList.toArray(new Long[loginIdList.size()]), 8);
                                }
                                else {
                                    crit = crit.and(new Criteria(Column.getColumn("MgmtNotifyTemplates", columnName), (Object)loginIdList.toArray(new Long[loginIdList.size()]), 8));
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return crit;
    }
    
    /**
     * Counts the MgmtNotifyTemplates rows that match crit, using a count(*) query; a null crit
     * counts every row. The connection comes from RelationalAPI and is released in finally whether
     * or not the query succeeds. It returns 0 on any failure.
     */
    public static int getCount(final Criteria crit) {
        int count = 0;
        Connection connection = null;
        DataSet dataSet = null;
        try {
            final SelectQuery sq = new SelectQueryImpl(Table.getTable("MgmtNotifyTemplates"));
            final Column col = Column.getColumn((String)null, "*").count();
            sq.addSelectColumn(col);
            sq.setCriteria(crit);
            final RelationalAPI relAPI = RelationalAPI.getInstance();
            connection = relAPI.getConnection();
            dataSet = relAPI.executeQuery(sq, connection);
            while (dataSet.next()) {
                // The count row holds one value. It stays 0 if the query fails.
                count = (Integer)dataSet.getValue(1);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return count;
    }
    
    /**
     * Returns the code from isTemplateInUse and deletes the header row only when that code equals
     * 0. If the delete throws, the exception is printed and the code from the check is still
     * returned.
     */
    public static Integer deleteTemplate(final Long templateId) {
        Integer statusCode = 0;
        try {
            // Deletes only when nothing references the template. Otherwise it returns the
            // module-specific failure code unchanged.
            statusCode = isTemplateInUse(templateId);
            if (statusCode.equals(0)) {
                final Criteria crit = new Criteria(Column.getColumn("MgmtNotifyTemplates", "MGMT_NOTIFICATION_TEMPLATE_ID"), (Object) templateId, 0);
                CommonUtil.getPersistence().delete(crit);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return statusCode;
    }
    
    /**
     * Finds the module that owns the template, then checks that module's reference tables, then
     * orchestration and SLA references, and stops at the first hit. It returns
     * DELETE_TEMPLATE_SUCCESS when no reference exists. It also returns it when no template has
     * this id, because the lookup then finds no row.
     */
    public static Integer isTemplateInUse(final Long templateId) {
        int statusCode = NotificationConstants.DELETE_TEMPLATE_SUCCESS;
        try {
            // The management failure code is the starting default. The Automation and Workflow
            // branches replace it.
            Integer moduleFailureCode = NotificationConstants.DELETE_MGMT_TEMPLATE_FAILURE;
            SelectQuery query = new SelectQueryImpl(Table.getTable("MgmtNotifyTemplates"));
            query.addSelectColumn(Column.getColumn("MgmtNotifyTemplates", "MGMT_NOTIFICATION_TEMPLATE_ID"));
            query.addSelectColumn(Column.getColumn("MgmtNotifyTemplates", "MODULE_NAME"));
            // Only the id and module are selected, which is enough to choose the reference table.
            Criteria crit = new Criteria(Column.getColumn("MgmtNotifyTemplates", "MGMT_NOTIFICATION_TEMPLATE_ID"), (Object) templateId, 0);
            query.setCriteria(crit);
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            if (!dataObj.isEmpty()) {
                final Row row = dataObj.getRow("MgmtNotifyTemplates");
                String moduleName = (String) row.get("MODULE_NAME");
                String tableName = "";
                String columnName = "";
                // Module names are compared case-insensitively, so "workflow" and "WorkFlow" both
                // take the Workflow branch.
                if (moduleName.equalsIgnoreCase("Management")) {
                    tableName = "NotificationProfileVsTemplate";
                    columnName = "MGMT_NOTIFICATION_TEMPLATE_ID";
                }
                else if (moduleName.equalsIgnoreCase("Automation")) {
                    tableName = "AutomationToNotifyTemplate";
                    columnName = "MGMT_NOTIFICATION_TEMPLATE_ID";
                    moduleFailureCode = NotificationConstants.DELETE_AUTOMATION_TEMPLATE_FAILURE;
                }
                else if (moduleName.equalsIgnoreCase("Workflow")) {
                    tableName = "WFRuleAssignToNotificationData";
                    columnName = "NOTIFICATION_TEMPLATE_ID";
                    moduleFailureCode = NotificationConstants.DELETE_WORKFLOW_TEMPLATE_FAILURE;
                }
                else if(moduleName.equalsIgnoreCase("Report")) {
                	tableName = "MgmtNotifyTemplates";
	                columnName = "MGMT_NOTIFY_TEMPLATE_NAME";
	                // A Report template is considered in use only when it is the dashboard
	                // send-mail template. In that case the orchestration and SLA checks are
	                // skipped.
	                crit = new Criteria(Column.getColumn(tableName, columnName), (Object) "admp.reports.dashboard.send_mail", 0);
	                crit = crit.and(new Criteria(Column.getColumn(tableName, "MGMT_NOTIFICATION_TEMPLATE_ID"), (Object) templateId, 0));
	                dataObj = CommonUtil.getPersistence().get(tableName, crit);
	                if (!dataObj.isEmpty()) {
	                    statusCode = NotificationConstants.DELETE_REPORT_TEMPLATE_FAILURE;
	                }
	                return statusCode;
                }
                // For Management, Automation and Workflow, the owning table is searched for the
                // template id in the column chosen above.
                crit = new Criteria(Column.getColumn(tableName, columnName), (Object) templateId, 0);
                dataObj = CommonUtil.getPersistence().get(tableName, crit);
                if (!dataObj.isEmpty()) {
                    statusCode = moduleFailureCode;
                }
                else if (moduleName.equalsIgnoreCase("Automation")) {
                    tableName = "AutoReqActionMultiInputDetails";
                    // The two multi-input tables store the template id in opposite columns. Here
                    // it is SERVER_VALUE; below it is CLIENT_VALUE.
                    crit = new Criteria(Column.getColumn(tableName, "CLIENT_VALUE"), (Object)"notifyTemplateId", 0);
                    crit = crit.and(new Criteria(Column.getColumn("AutoReqActionMultiInputDetails", "SERVER_VALUE"), (Object)templateId.toString(), 0));   
                    dataObj = CommonUtil.getPersistence().get(tableName, crit);
                    if (!dataObj.isEmpty()) {
                        statusCode = moduleFailureCode;
                        return statusCode;
                    }
                    tableName = "ADSMTaskMultipleInputDetails";
                    crit = new Criteria(Column.getColumn(tableName, "SERVER_VALUE"), (Object)"notifyTemplateId", 0);
                    crit = crit.and(new Criteria(Column.getColumn("ADSMTaskMultipleInputDetails", "CLIENT_VALUE"), (Object)templateId.toString(), 0));   
                    dataObj = CommonUtil.getPersistence().get(tableName, crit);
                    if (!dataObj.isEmpty()) {
                        statusCode = moduleFailureCode;
                    }
                }
                // Orchestration and SLA references are checked only when no module table holds the
                // template.
                if (statusCode == NotificationConstants.DELETE_TEMPLATE_SUCCESS) {
                    // The id is passed as a string and looked up under the notificationTemplateIds
                    // key.
                    if (OrchestrationUtil.isTemplateInUse(String.valueOf(templateId), "notificationTemplateIds")) {
                        statusCode = NotificationConstants.DELETE_ORCHESTRATION_TEMPLATE_FAILURE;
                    }
                    else if (WFSlaUtil.isTemplateInUse(templateId)) {
                        statusCode = NotificationConstants.DELETE_SLA_TEMPLATE_FAILURE;
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return statusCode;
    }
    
    /**
     * Loads a template's header into one JSON object. Depending on FORMAT_ID it adds the email and
     * SMS children, and for Automation templates it adds the outcome flags. It returns an empty
     * object when no header matches, and a partly filled one if an exception occurs.
     */
    public static JSONObject getTemplateDetails(Long templateId, final AdventNetResourceBundle rb) {
        JSONObject templateDetails = new JSONObject();
        try {
            Criteria updateCriteria;
            // -1 refers to the report dashboard mail template
            if (templateId.equals(-1L)) {
                Criteria criteria = new Criteria(Column.getColumn("MgmtNotifyTemplates", "MGMT_NOTIFY_TEMPLATE_NAME"), (Object) "admp.reports.dashboard.send_mail", 0);
                // The dashboard template name may be stored either as the resource key or as its
                // localized text, so both are matched, restricted to the Report module.
                criteria = criteria.or(new Criteria(Column.getColumn("MgmtNotifyTemplates", "MGMT_NOTIFY_TEMPLATE_NAME"), (Object) rb.getString("admp.reports.dashboard.send_mail"), 0));
                updateCriteria = criteria.and(new Criteria(Column.getColumn("MgmtNotifyTemplates", "MODULE_NAME"), (Object) "Report", 0));
            }
            else {
                updateCriteria = new Criteria(Column.getColumn("MgmtNotifyTemplates", "MGMT_NOTIFICATION_TEMPLATE_ID"), (Object) templateId, 0);
            }
            DataObject dataObj = CommonUtil.getPersistence().get("MgmtNotifyTemplates", updateCriteria);
            if (!dataObj.isEmpty()) {
                final Row row = dataObj.getFirstRow("MgmtNotifyTemplates");
                // For -1, the real id is taken from the row, so the child lookups below use the
                // stored id rather than -1.
                if (templateId.equals(-1L)) {
                    templateDetails.put("MGMT_NOTIFICATION_TEMPLATE_ID", row.get("MGMT_NOTIFICATION_TEMPLATE_ID"));
                    templateId = (Long) row.get("MGMT_NOTIFICATION_TEMPLATE_ID");
                }
                else {
                    templateDetails.put("MGMT_NOTIFICATION_TEMPLATE_ID", (Object) templateId);
                }
                templateDetails.put("MGMT_NOTIFY_TEMPLATE_NAME", row.get("MGMT_NOTIFY_TEMPLATE_NAME"));
                templateDetails.put("DESCRIPTION", row.get("DESCRIPTION"));
                templateDetails.put("MODULE_NAME", row.get("MODULE_NAME"));
                templateDetails.put("FORMAT_ID", row.get("FORMAT_ID"));
                // isSingleNotify uses the same key name that addTemplateDetails reads, so this
                // object matches the shape of an edit request.
                templateDetails.put("HIPAA_CONSENT_PROVIDED", row.get("HIPAA_CONSENT_PROVIDED"));
                templateDetails.put("isSingleNotify", row.get("IS_SINGLE_NOTIFICATION"));
                // The macro list is fetched once here and passed to both readers for the
                // key-to-macro replacement.
                final ArrayList macroList = WFNotificationUtil.getMacrosList();
                if (row.get("FORMAT_ID").equals(NotificationConstants.EMAIL_FORMAT_ID) || row.get("FORMAT_ID").equals(NotificationConstants.BOTH_FORMAT_ID)) {
                    getEmailDetails(templateId, templateDetails, rb, macroList);
                }
                if (row.get("FORMAT_ID").equals(NotificationConstants.SMS_FORMAT_ID) || row.get("FORMAT_ID").equals(NotificationConstants.BOTH_FORMAT_ID)) {
                    getSMSDetails(templateId, templateDetails, rb, macroList);
                }
                if ("Automation".equalsIgnoreCase((String)row.get("MODULE_NAME"))) {
                    templateDetails.put("SEND_NOTIFICATION_ABOUT", (Object)getSendNotificationAbout(templateId));
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return templateDetails;
    }
    
    /**
     * Reads the four email tables for the template into templateDetails. Keys come in pairs. When
     * a table has rows, both its primary and CC keys are set, even if one list is empty. When a
     * table has no rows, both keys are left out. Exceptions are printed and stop the remaining
     * reads.
     */
    public static void getEmailDetails(final Long templateId, final JSONObject templateDetails, final AdventNetResourceBundle rb, final ArrayList macrosList) {
        Criteria updateCriteria = new Criteria(Column.getColumn("NotifyTemplateToLoginIds", "MGMT_NOTIFICATION_TEMPLATE_ID"), (Object) templateId, 0);
        try {
            DataObject dataObj = CommonUtil.getPersistence().get("NotifyTemplateToLoginIds", updateCriteria);
            if (!dataObj.isEmpty()) {
                final Iterator ite = dataObj.getRows("NotifyTemplateToLoginIds");
                final ArrayList<Long> loginIds = new ArrayList<Long>();
                final ArrayList<Long> ccLoginIds = new ArrayList<Long>();
                while (ite.hasNext()) {
                    final Row row = (Row) ite.next();
                    // IS_CC is unboxed, so a null value throws and ends this method's reading of
                    // the remaining email details.
                    if ((Boolean)row.get("IS_CC")) {
                        ccLoginIds.add((Long) row.get("LOGIN_ID"));
                    }
                    else {
                        loginIds.add((Long) row.get("LOGIN_ID"));
                    }
                }
                // Login ids are turned into user names for display. The id lists themselves are
                // not returned.
                templateDetails.put("loginIds", (Object) HelpdeskUtil.getUserNames(loginIds));
                templateDetails.put("ccLoginIds", (Object) HelpdeskUtil.getUserNames(ccLoginIds));
            }
            updateCriteria = new Criteria(Column.getColumn("NotifyTemplateToRcptMacros", "MGMT_NOTIFICATION_TEMPLATE_ID"), (Object) templateId, 0);
            dataObj = CommonUtil.getPersistence().get("NotifyTemplateToRcptMacros", updateCriteria);
            if (!dataObj.isEmpty()) {
                final Iterator ite = dataObj.getRows("NotifyTemplateToRcptMacros");
                final JSONArray emailMacros = new JSONArray();
                final JSONArray ccEmailMacros = new JSONArray();
                while (ite.hasNext()) {
                    final Row row = (Row) ite.next();
                    if ((Boolean)row.get("IS_CC")) {
                        ccEmailMacros.put((Object) row.get("MACROS"));
                    }
                    else {
                        emailMacros.put((Object) row.get("MACROS"));
                    }
                }
                templateDetails.put("emailMacros", (Object) emailMacros);
                templateDetails.put("ccEmailMacros", (Object) ccEmailMacros);
            }
            updateCriteria = new Criteria(Column.getColumn("NotifyTemplateToAddnlEmailIds", "MGMT_NOTIFICATION_TEMPLATE_ID"), (Object) templateId, 0);
            dataObj = CommonUtil.getPersistence().get("NotifyTemplateToAddnlEmailIds", updateCriteria);
            if (!dataObj.isEmpty()) {
                final Iterator ite = dataObj.getRows("NotifyTemplateToAddnlEmailIds");
                final JSONArray customEmails = new JSONArray();
                final JSONArray ccCustomMacros = new JSONArray();
                while (ite.hasNext()) {
                    final Row row = (Row) ite.next();
                    if ((Boolean)row.get("IS_CC")) {
                        ccCustomMacros.put((Object) row.get("EMAIL_ID"));
                    }
                    else {
                        customEmails.put((Object) row.get("EMAIL_ID"));
                    }
                }
                templateDetails.put("customEmails", (Object) customEmails);
                templateDetails.put("ccCustomEmails", (Object) ccCustomMacros);
            }
            updateCriteria = new Criteria(Column.getColumn("NotifyTemplateToEMailContent", "MGMT_NOTIFICATION_TEMPLATE_ID"), (Object) templateId, 0);
            dataObj = CommonUtil.getPersistence().get("NotifyTemplateToEMailContent", updateCriteria);
            if (!dataObj.isEmpty()) {
                final Row row = dataObj.getFirstRow("NotifyTemplateToEMailContent");
                // A null subject or body becomes an empty string before the bundle lookup and the
                // key-to-macro replacement.
                String subject = (row.get("SUBJECT") != null) ? ((String) row.get("SUBJECT")) : "";
                subject = WFNotificationUtil.replaceRBKeysWithMacros(rb.getString(subject), macrosList, rb);
                templateDetails.put("subject", (Object) subject);
                String message = (row.get("EMAIL_CONTENT") != null) ? ((String) row.get("EMAIL_CONTENT")) : "";
                message = WFNotificationUtil.replaceRBKeysWithMacros(rb.getString(message), macrosList, rb);
                message = CommonUtil.checkAndSanitizeHTML(message);
                templateDetails.put("content", (Object) message);
                // Format, attachment type and priority are cast to String, so the stored values
                // must be strings or null.
                templateDetails.put("format", (Object) (String) row.get("FORMAT"));
                templateDetails.put("attachmentType", (Object) (String) row.get("ATTACHMENT_TYPE"));
                templateDetails.put("mailPriority", (Object) (String) row.get("MAIL_PRIORITY"));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Reads the SMS recipient macros, mobile numbers and content for the template. Each key is set
     * only when its table has rows, and the content's stored macro keys are turned back into macro
     * text. Exceptions are printed and stop the remaining reads.
     */
    public static void getSMSDetails(final Long templateId, final JSONObject templateDetails, final AdventNetResourceBundle rb, final ArrayList macrosList) {
        try {
            Criteria updateCriteria = new Criteria(Column.getColumn("NotifyTemplateToSMSRcptMacros", "MGMT_NOTIFICATION_TEMPLATE_ID"), (Object) templateId, 0);
            DataObject dataObj = CommonUtil.getPersistence().get("NotifyTemplateToSMSRcptMacros", updateCriteria);
            if (!dataObj.isEmpty()) {
                final Iterator ite = dataObj.getRows("NotifyTemplateToSMSRcptMacros");
                final JSONArray emailMacros = new JSONArray();
                while (ite.hasNext()) {
                    final Row row = (Row) ite.next();
                    emailMacros.put((Object) row.get("MACROS"));
                }
                templateDetails.put("smsMacros", (Object) emailMacros);
            }
            updateCriteria = new Criteria(Column.getColumn("NotifyTemplateToMobileNo", "MGMT_NOTIFICATION_TEMPLATE_ID"), (Object) templateId, 0);
            dataObj = CommonUtil.getPersistence().get("NotifyTemplateToMobileNo", updateCriteria);
            if (!dataObj.isEmpty()) {
                final Iterator ite = dataObj.getRows("NotifyTemplateToMobileNo");
                final JSONArray mobileNos = new JSONArray();
                while (ite.hasNext()) {
                    final Row row = (Row) ite.next();
                    mobileNos.put((Object) row.get("MOBILE_NUMBER"));
                }
                templateDetails.put("mobileNos", (Object) mobileNos);
            }
            updateCriteria = new Criteria(Column.getColumn("NotifyTemplateToSMSContent", "MGMT_NOTIFICATION_TEMPLATE_ID"), (Object) templateId, 0);
            dataObj = CommonUtil.getPersistence().get("NotifyTemplateToSMSContent", updateCriteria);
            if (!dataObj.isEmpty()) {
                final Row row = dataObj.getFirstRow("NotifyTemplateToSMSContent");
                String message = (row.get("SMS_CONTENT") != null) ? ((String) row.get("SMS_CONTENT")) : "";
                message = WFNotificationUtil.replaceRBKeysWithMacros(rb.getString(message), macrosList, rb);
                templateDetails.put("smsContent", (Object) message);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns a NotificationTemplate for each template of the given module, built from the full
     * getTemplateDetails result. Each template costs its own set of detail queries. On an
     * exception, the list holds the templates built so far.
     */
    public static ArrayList<NotificationTemplate> getTemplateList(final String moduleName, final AdventNetResourceBundle rb) {
        final ArrayList<NotificationTemplate> notificationTemplates = new ArrayList<NotificationTemplate>();
        try {
            Criteria crit = new Criteria(Column.getColumn("MgmtNotifyTemplates", "MODULE_NAME"), (Object) moduleName, 0);
            // The account request reminder template is excluded from module listings.
            crit = crit.and(new Criteria(Column.getColumn("MgmtNotifyTemplates", "MGMT_NOTIFY_TEMPLATE_NAME"), (Object) "admp.auto.acc_request_reminder_notification_template_name", 1));
            DataObject dataObj = CommonUtil.getPersistence().get("MgmtNotifyTemplates", crit);
            // Rows are sorted by id ascending, so templates come back in creation order.
            dataObj.sortRows("MgmtNotifyTemplates", new SortColumn[] { new SortColumn("MgmtNotifyTemplates", "MGMT_NOTIFICATION_TEMPLATE_ID", true) });
            if (!dataObj.isEmpty()) {
                final Iterator ite = dataObj.getRows("MgmtNotifyTemplates");
                while (ite.hasNext()) {
                    final Row r = (Row) ite.next();
                    final Long templateId = (Long) r.get("MGMT_NOTIFICATION_TEMPLATE_ID");
                    final NotificationTemplate notificationTemplate = new NotificationTemplate(templateId, getTemplateDetails(templateId, rb));
                    notificationTemplates.add(notificationTemplate);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return notificationTemplates;
    }
    
    /**
     * Builds one NotificationTemplate per id, in array order, without checking that the id exists.
     * An unknown id gets an empty details object, and -1 is resolved to the dashboard mail
     * template inside the details.
     */
    public static ArrayList<NotificationTemplate> getTemplateList(final Long[] templateIds, final AdventNetResourceBundle rb) {
        final ArrayList<NotificationTemplate> notificationTemplates = new ArrayList<NotificationTemplate>();
        try {
            for (final Long templateId : templateIds) {
                final NotificationTemplate notificationTemplate = new NotificationTemplate(templateId, getTemplateDetails(templateId, rb));
                notificationTemplates.add(notificationTemplate);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return notificationTemplates;
    }
    
    /**
     * Maps each supported recipient macro to the addresses it stands for. The supported macros are
     * the modifier, the admin, the requestor and the reviewer, approver and executor stages; any
     * other macro is skipped. A "macro_manager" entry is added when a stage lookup returns manager
     * details. On an exception, the table holds the entries resolved so far.
     */
    public static Hashtable getEmailIdsFromMacros(final Long loginId, final ArrayList<String> emailMacros, final Long requestId, final boolean isSLANotification) {
        Hashtable macroVsEmailId = new Hashtable();
        Hashtable<Long, String> modifiedMacroVsEmailId = new Hashtable<Long, String>();
        Map<Integer, List<Long>> modifiedTechnicians = null;
        boolean hasRequestId = false;
        boolean isAutoExecutedRequest = false;
        try {
            // Returns an empty table for an empty macro list. Values are a String for modifier and
            // admin, and a HashSet of addresses for the stage and requestor macros.
            if (emailMacros.size() > 0) {
                if (requestId != null) {
                    // This is looked up once per call and handed to every stage lookup below.
                    isAutoExecutedRequest = AutomationUtil.isAutomationExecutionEnabled(requestId);
                    hasRequestId = true;
                }
                // Each macro is handled on its own. A macro listed twice is resolved twice, and
                // its entry is overwritten.
                for (final String macro : emailMacros) {
                    // The modifier macro resolves only when loginId is given and that technician
                    // has an email id. Otherwise it is left out of the result.
                    if (macro.equals("admp.workflow.notification.macros.modifiername")) {
                        if (loginId == null) {
                            continue;
                        }
                        final List<Long> loginIds = new ArrayList<Long>(Collections.singleton(loginId));
                        // The result maps login id to address, so the single-id lookup is read
                        // back with the same Long key.
                        final Hashtable hash = HelpdeskUtil.getEmailIdsOfTechnicians(loginIds);
                        if (hash.get(loginId) == null) {
                            continue;
                        }
                        macroVsEmailId.put((Object)macro, (Object)(String) hash.get((Object)loginId));
                        continue;
                    }
                    else if (macro.equals("admp.deleg.hdt_deleg.cre_role.action_name.admin")) {
                        // Mail settings are read each time an admin macro appears in the list.
                        final JSONObject mailSettings = MailHandler.getMailSettings();
                        // The admin macro is skipped when no admin mail id is configured or it is
                        // JSON null.
                        if (!mailSettings.has("ADMIN_MAIL_ID") || mailSettings.isNull("ADMIN_MAIL_ID")) {
                            continue;
                        }
                        macroVsEmailId.put((Object)macro, (Object)(String)mailSettings.get("ADMIN_MAIL_ID"));
                        continue;
                    }
                    else if (macro.equals("admp.workflow.business_workflow.wf_elements_requestor")) {
                        final HashSet<String> hashset = new HashSet<String>();
                        // The requestor macro needs a request. Without requestId, it is left out
                        // of the result.
                        if (requestId == null) {
                            continue;
                        }
                        // getBoardMembers fills hashset in place for the given request.
                        WFNotifyTrigger.getBoardMembers("ADSMRequests", "REQUEST_ID", requestId, hashset);
                        macroVsEmailId.put((Object)macro, (Object)hashset);
                        continue;
                    }
                    else if (!macro.equals("admp.workflow.business_workflow.wf_elements_reviewer") && !macro.equals("admp.workflow.business_workflow.wf_elements_approver") && !macro.equals("admp.workflow.business_workflow.wf_elements_executor")) {
                        continue;
                    }
                    // The modified-technician map is loaded lazily, once per call, and only when a
                    // reviewer, approver or executor macro is present. With no requestId, an
                    // empty map is used.
                    if (modifiedTechnicians == null) {
                        modifiedTechnicians = (requestId != null) ? getModifiedTechnicians(requestId) : new Hashtable<Integer, List<Long>>();
                    }
                    int nextWorkFLowId;
                    // Each stage macro maps to the workflow status whose assignees it names:
                    // reviewer to REVIEWED, approver to APPROVED, executor to COMMITED.
                    if (macro.equals("admp.workflow.business_workflow.wf_elements_reviewer")) {
                        nextWorkFLowId = WorkFlowUtil.WORKFLOW_STATUS_REVIEWED;
                    }
                    else if (macro.equals("admp.workflow.business_workflow.wf_elements_approver")) {
                        nextWorkFLowId = WorkFlowUtil.WORKFLOW_STATUS_APPROVED;
                    }
                    else {
                        nextWorkFLowId = WorkFlowUtil.WORKFLOW_STATUS_COMMITED;
                    }
                    if (modifiedTechnicians.containsKey(nextWorkFLowId)) {
                        // This is replaced for each stage. If the stage has no modifiers, the
                        // previous stage's map is reused for the SLA filter below.
                        modifiedMacroVsEmailId = HelpdeskUtil.getEmailIdsOfTechnicians(modifiedTechnicians.get(nextWorkFLowId));
                    }
                    final Properties managerMacroProps = new Properties();
                    final HashSet<String> hashset = new HashSet<String>();
                    // Without a request the set stays empty, but the macro is still put with that
                    // empty set.
                    if (hasRequestId) {
                        WFNotifyTrigger.getAssignedMembers(requestId, (long) nextWorkFLowId, hashset, managerMacroProps, isAutoExecutedRequest);
                    }
                    // SLA notifications skip technicians who already acted at this stage
                    if (isSLANotification) {
                        // Example: if the approver stage lists a@x and b@x, and a@x has already
                        // approved, the SLA result holds only b@x.
                        for (final Map.Entry<Long, String> tableSet : modifiedMacroVsEmailId.entrySet()) {
                            if (hashset.contains(tableSet.getValue())) {
                                hashset.remove(tableSet.getValue());
                            }
                        }
                    }
                    macroVsEmailId.put((Object)macro, (Object)hashset);
                    if (managerMacroProps.size() <= 0) {
                        continue;
                    }
                    // Manager details share one "macro_manager" key, so a later stage macro
                    // overwrites an earlier stage's managers.
                    macroVsEmailId.put((Object)"macro_manager", (Object)managerMacroProps);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return macroVsEmailId;
    }
    
    /**
     * Groups the MODIFIER of each workflow detail row of the request by its status. For example,
     * rows (5, REVIEWED), (7, APPROVED) and (9, another status) give {REVIEWED: [5], APPROVED:
     * [7]}. Exceptions go to the caller.
     */
    public static Map<Integer, List<Long>> getModifiedTechnicians(final long requestId) throws Exception {
        final Map<Integer, List<Long>> modifiedTechnician = (Map<Integer, List<Long>>)new Hashtable();
        final Criteria crit = new Criteria(Column.getColumn(WFRuleConstants.ADSMRequestWorkflowDetails, "REQUEST_ID"), (Object)requestId, 0);
        // A request with no detail rows yields an empty map.
        final Iterator<?> it = CommonUtil.getPersistence().get(WFRuleConstants.ADSMRequestWorkflowDetails, crit).getRows(WFRuleConstants.ADSMRequestWorkflowDetails);
        while (it.hasNext()) {
            final Row row = (Row) it.next();
            final Long modifierId = (Long) row.get("MODIFIER");
            // WORKFLOW_STATUS is preferred, and MODIFIED_STATUS is used when it is null. If both
            // are null, unboxing into int throws, and the whole lookup fails to the caller.
            final int statusId = (Integer)ObjectUtils.firstNonNull(new Object[] { row.get("WORKFLOW_STATUS"), row.get("MODIFIED_STATUS") });
            if (Arrays.asList(WorkFlowUtil.WORKFLOW_STATUS_REVIEWED, WorkFlowUtil.WORKFLOW_STATUS_APPROVED, WorkFlowUtil.WORKFLOW_STATUS_COMMITED).contains(statusId)) {
                // Modifier ids are grouped per status, and only for the reviewed, approved and
                // committed statuses. The same modifier may appear more than once in a list.
                modifiedTechnician.computeIfAbsent(statusId, key -> new ArrayList());
                modifiedTechnician.get(statusId).add(modifierId);
            }
        }
        return modifiedTechnician;
    }
    
    /**
     * Loads every ADSMMailMobileAttributes row in one query so that callers can filter in memory.
     * It returns null if the query fails.
     */
    public static DataObject getMailMobileAttributeDataObj() {
        DataObject attributeDataObj = null;
        try {
            final SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMMailMobileAttributes"));
            query.addSelectColumn(Column.getColumn("ADSMMailMobileAttributes", "*"));
            attributeDataObj = CommonUtil.getPersistence().get(query);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return attributeDataObj;
    }
    
    /**
     * Returns the ATTRIBUTE_NAME of each selected mail or mobile attribute, filtered in memory. A
     * null domainName means any domain, and a null type or BOTH_TYPE_ID means any attribute type.
     * If the load returned null, getRows throws to the caller.
     */
    public static ArrayList getMailOrMobileAttributeList(final String domainName, final Integer type) throws Exception {
        final DataObject attributesDetailsDO = getMailMobileAttributeDataObj();
        Criteria criteria = new Criteria(Column.getColumn("ADSMMailMobileAttributes", "IS_SELECTED"), (Object)true, 0);
        if (domainName != null) {
            // This and() overload takes the column, value and comparator directly.
            criteria = criteria.and(Column.getColumn("ADSMMailMobileAttributes", "DOMAIN_NAME"), (Object)domainName, 0);
        }
        if (type != null && !NotificationConstants.BOTH_TYPE_ID.equals(type)) {
            criteria = criteria.and(new Criteria(Column.getColumn("ADSMMailMobileAttributes", "ATTRIBUTE_TYPE"), (Object)type, 0));
        }
        final ArrayList attributeList = new ArrayList();
        // getRows with a criteria filters the rows already loaded, without a new query.
        final Iterator iter = attributesDetailsDO.getRows("ADSMMailMobileAttributes", criteria);
        while (iter.hasNext()) {
            final Row row = (Row) iter.next();
            // A null ATTRIBUTE_NAME makes toString throw to the caller.
            attributeList.add(row.get("ATTRIBUTE_NAME").toString());
        }
        return attributeList;
    }
    
    /**
     * Reads the requested attributes of one directory object found by its GUID. The GUID is turned
     * into the hex form the search filter needs, giving for example
     * (&(objectClass=user)(objectGUID=<hex>)). The search starts at the domain's default naming
     * context.
     */
    public static Properties getMailMobileValsFromNative(final Long loginId, final String guid, final String domainName, final String objectClass, final ArrayList attributeList) throws Exception {
        Properties prop = new Properties();
        final String hexcode = StrUtil.getHexCodeForGuid(guid);
        final String searchString = "(&(objectClass=" + objectClass + ")(objectGUID=" + hexcode + "))";
        final Properties domainDetails = ADHandler.getDomainDetails(domainName, loginId);
        // Only the attributes in attributeList are requested. Callers read each value from the
        // result as an ArrayList under its LDAP name.
        final ArrayList list = ADHandler.getObjectsWOListener(domainDetails, (String) domainDetails.get((Object)"DEFAULT_NAMING_CONTEXT"), attributeList, searchString);
        // An empty Properties object is returned when the directory finds no object for the GUID.
        if (list.size() != 0) {
            prop = (Properties) list.get(0);
        }
        return prop;
    }
    
    /**
     * Returns, for each selected attribute of the object class, the table and column that store
     * it, keyed by LDAP name. As a side effect, it fills tableNameVsColList with the columns to
     * select per table. On an exception, both hold what was built so far.
     */
    public static Hashtable<String, Properties> getADSMAttributeDetailsHash(final Integer type, final String objectClass, final Properties tableNameVsColList) {
        final Hashtable<String, Properties> attributeNameVsTableNameHash = new Hashtable<String, Properties>();
        try {
            final ObjectClass objClass = DirectoryObjectAPI.getInstance().getObjectClass(objectClass);
            // A null domain gives the selected attributes of every domain. type narrows the list
            // to mail or mobile unless it is null or both.
            final ArrayList attributeList = getMailOrMobileAttributeList(null, type);
            Criteria crit = new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_LDAP_NAME"), attributeList.toArray(), 8);
            // ATTRIB_ID is restricted to the object class's start and end range, using comparators
            // 4 and 6, so that only attributes of this class are matched.
            crit = crit.and(new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), (Object) objClass.getStartRange(), 4));
            crit = crit.and(new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), (Object) objClass.getEndRange(), 6));
            final DataObject attributeDetailsDO = CommonUtil.getPersistence().get("ADSMAttributeDetails", crit);
            final Iterator iter = attributeDetailsDO.getRows("ADSMAttributeDetails");
            while (iter.hasNext()) {
                Properties prop = new Properties();
                ArrayList colNameList = new ArrayList();
                final Row row = (Row) iter.next();
                final Integer attributeId = (Integer) row.get("ATTRIB_ID");
                final String attributeName = row.get("ATTRIB_LDAP_NAME").toString();
                final String tableName = row.get("TABLE_NAME").toString();
                final String colName = row.get("ATTRIB_COLUMN_NAME").toString();
                prop.put("TABLE_NAME", (Object)tableName);
                prop.put("COLUMN_NAME", (Object)colName);
                // Whether an attribute is custom depends on both its id and the object class name.
                final Boolean isCustomAttr = AddUserHandler.getInstance().isCustomAttribute(attributeId, objClass.getObjectClass());
                // The first row seen for an LDAP name wins. Custom attributes are only taken from
                // tables whose name ends in "CustomDetails".
                if (attributeNameVsTableNameHash.containsKey(attributeName) || (isCustomAttr && !tableName.endsWith("CustomDetails"))) {
                    continue;
                }
                attributeNameVsTableNameHash.put(attributeName, prop);
                // Example: mail and otherMailbox in table T, as columns C1 and C2, give T -> [C1,
                // OBJECT_GUID] after the first and [C1, OBJECT_GUID, C2] after the second.
                if (tableNameVsColList.containsKey(tableName)) {
                    colNameList = (ArrayList) tableNameVsColList.get(tableName);
                    if (colNameList.contains(colName)) {
                        // A column already listed for the table is not added twice.
                        continue;
                    }
                    colNameList.add(colName);
                }
                else {
                    // OBJECT_GUID is always selected with a table's first column, because rows are
                    // later matched to objects by that column.
                    colNameList.add(colName);
                    colNameList.add("OBJECT_GUID");
                }
                tableNameVsColList.put(tableName, colNameList);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return attributeNameVsTableNameHash;
    }
    
    /**
     * Convenience form that starts with an empty directory cache and an empty result, and returns
     * that result.
     */
    public static JSONObject getMailMobileAttributeValuesObj(final Long loginId, final JSONObject domainVsAttributeList, final JSONObject domainNameVsObjectGuids, final String objectClass, final Integer type) {
        final JSONObject objGuidVsAttributeValues = new JSONObject();
        getMailMobileAttributeValuesObj(loginId, domainVsAttributeList, domainNameVsObjectGuids, objectClass, type, new Hashtable<String, Properties>(), objGuidVsAttributeValues);
        return objGuidVsAttributeValues;
    }
    
    /**
     * Resolves a mail or mobile value for each object GUID, per domain. The attributes in each
     * domain's list are tried in order. For each one, the stored table is read first and the
     * directory second, and multiple values are joined with commas. Resolved GUIDs go into
     * objGuidVsAttributeValues and leave the pending list, and a domain stops once its list is
     * empty. On an exception, the result holds what was resolved so far.
     */
    public static JSONObject getMailMobileAttributeValuesObj(final Long loginId, final JSONObject domainVsAttributeList, final JSONObject domainNameVsObjectGuids, final String objectClass, final Integer type, final Hashtable<String, Properties> guidVsAttributeNativeValues, final JSONObject objGuidVsAttributeValues) {
        Row row = null;
        Criteria crit = null;
        try {
            final Properties tableNameVsColList = new Properties();
            // Metadata for all selected attributes is loaded once and reused for every domain.
            final Hashtable<String, Properties> attributeNameVsTableNameHash = getADSMAttributeDetailsHash(type, objectClass, tableNameVsColList);
            final Iterator it = domainVsAttributeList.keys();
            while (it.hasNext()) {
                final String domainName = (String) it.next();
                final ArrayList attributeList = (ArrayList) domainVsAttributeList.get(domainName);
                final ArrayList objectGuids = (ArrayList) domainNameVsObjectGuids.get(domainName);
                // Query results are cached per table only within the current domain, because each
                // domain's query is limited to its own GUIDs.
                final Hashtable<String, DataObject> tableNameVsDO = new Hashtable<String, DataObject>();
                for (int index = 0; index < attributeList.size(); ++index) {
                    Properties prop = null;
                    final String ldapName = attributeList.get(index).toString();
                    if (attributeNameVsTableNameHash.containsKey(ldapName)) {
                        prop = attributeNameVsTableNameHash.get(ldapName);
                        final String tableName = prop.get("TABLE_NAME").toString();
                        final String colName = prop.get("COLUMN_NAME").toString();
                        DataObject tableObj = null;
                        if (!tableNameVsDO.contains(tableName)) {
                            ArrayList colNameList = (ArrayList) tableNameVsColList.get(tableName);
                            // UNIQUE_ID is added to the shared column list so it is also selected.
                            // The list is the same object stored in tableNameVsColList, so the
                            // addition persists for later tables and attributes.
                            if (!colNameList.contains("UNIQUE_ID")) {
                                colNameList.add("UNIQUE_ID");
                            }
                            final SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable(tableName));
                            for (int i = 0; i < colNameList.size(); ++i) {
                                final String columnName = colNameList.get(i).toString();
                                selectQuery.addSelectColumn(Column.getColumn(tableName, columnName));
                            }
                            // The query selects every listed column of the table, limited to this
                            // domain's pending GUIDs.
                            crit = new Criteria(Column.getColumn(tableName, "OBJECT_GUID"), objectGuids.toArray(), 8);
                            selectQuery.setCriteria(crit);
                            try {
                                tableObj = CommonUtil.getPersistence().get(selectQuery);
                                tableNameVsDO.put(tableName, tableObj);
                            }
                            catch (IllegalArgumentException ex) {
                                ex.printStackTrace();
                            }
                        }
                        tableObj = tableNameVsDO.get(tableName);
                        for (int i = 0; i < objectGuids.size(); ++i) {
                            // attributeValue restarts for each GUID, so values of different
                            // objects never mix.
                            String attributeValue = "";
                            final String objectGuid = (String) objectGuids.get(i);
                            // Rows for one GUID are picked from the cached result in memory rather
                            // than by a new query.
                            crit = new Criteria(Column.getColumn(tableName, "OBJECT_GUID"), (Object)objectGuid, 0);
                            if (tableObj != null) {
                                final Iterator iter1 = tableObj.getRows(tableName, crit);
                                while (iter1.hasNext()) {
                                    final Row r = (Row) iter1.next();
                                    String attrributeVal = "";
                                    if (r.get(colName) != null) {
                                        attrributeVal = r.get(colName).toString();
                                    }
                                    // Empty values and "-" count as absent. For example, rows
                                    // "a@x", "-" and "b@x" give "a@x,b@x".
                                    if (!attrributeVal.equals("") && !attrributeVal.equals("-")) {
                                        if (!attributeValue.equals("")) {
                                            attributeValue = attributeValue + "," + r.get(colName).toString();
                                        }
                                        else {
                                            attributeValue = r.get(colName).toString();
                                        }
                                    }
                                }
                            }
                            // Fall back to reading the value from the directory
                            if (attributeValue.equals("")) {
                                // The directory is queried at most once per GUID per call chain.
                                // The result is cached in guidVsAttributeNativeValues, which
                                // callers can pass in to share the cache across calls.
                                if (!guidVsAttributeNativeValues.containsKey(objectGuid)) {
                                    final Properties nativeProp = getMailMobileValsFromNative(loginId, objectGuid, domainName, objectClass, attributeList);
                                    guidVsAttributeNativeValues.put(objectGuid, nativeProp);
                                }
                                ArrayList attributeListFromAD = new ArrayList();
                                prop = guidVsAttributeNativeValues.get(objectGuid);
                                // If the directory has no value for this attribute, the list stays
                                // empty and the GUID stays unresolved for the next attribute.
                                if (prop.containsKey(ldapName)) {
                                    attributeListFromAD = (ArrayList)prop.get(ldapName);
                                }
                                for (int j = 0; j < attributeListFromAD.size(); ++j) {
                                    if (!attributeValue.equals("")) {
                                        attributeValue = attributeValue + "," + attributeListFromAD.get(j).toString();
                                    }
                                    else {
                                        attributeValue = attributeListFromAD.get(j).toString();
                                    }
                                }
                            }
                            // Only non-empty values are stored, so an unresolved GUID never
                            // appears in the result.
                            if (!attributeValue.equals("")) {
                                objGuidVsAttributeValues.put(objectGuid, (Object)attributeValue);
                            }
                        }
                        // Every GUID that now has a value is dropped from objectGuids. Later
                        // attributes in attributeList are only tried for GUIDs still unresolved,
                        // so the list order sets the priority. Note this mutates the caller's list
                        // inside domainNameVsObjectGuids.
                        final Iterator<String> keys = objGuidVsAttributeValues.keys();
                        while (keys.hasNext()) {
                            final String key = keys.next();
                            objectGuids.remove(key);
                        }
                    }
                    else {
                        // Attributes without table metadata are read from the directory alone,
                        // with the same joining and the same removal of resolved GUIDs.
                        for (int i = 0; i < objectGuids.size(); ++i) {
                            String attributeValue = "";
                            final String objectGuid = (String) objectGuids.get(i);
                            // The directory result for the GUID is stored in
                            // guidVsAttributeNativeValues before its values are read.
                            if (!guidVsAttributeNativeValues.contains(objectGuid)) {
                                final Properties nativeProp = getMailMobileValsFromNative(loginId, objectGuid, domainName, objectClass, attributeList);
                                guidVsAttributeNativeValues.put(objectGuid, nativeProp);
                            }
                            ArrayList attributeListFromAD = new ArrayList();
                            prop = guidVsAttributeNativeValues.get(objectGuid);
                            if (prop.containsKey(ldapName)) {
                                attributeListFromAD = (ArrayList)prop.get(ldapName);
                            }
                            for (int j = 0; j < attributeListFromAD.size(); ++j) {
                                if (!attributeValue.equals("")) {
                                    attributeValue = attributeValue + "," + attributeListFromAD.get(j).toString();
                                }
                                else {
                                    attributeValue = attributeListFromAD.get(j).toString();
                                }
                            }
                            if (!attributeValue.equals("")) {
                                objGuidVsAttributeValues.put(objectGuid, (Object)attributeValue);
                            }
                        }
                        final Iterator<String> keys = objGuidVsAttributeValues.keys();
                        while (keys.hasNext()) {
                            final String key = keys.next();
                            objectGuids.remove(key);
                        }
                    }
                    // Once every GUID of this domain has a value, the remaining attributes are
                    // skipped.
                    if (objectGuids.size() == 0) {
                        break;
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return objGuidVsAttributeValues;
    }
    
    /**
     * Returns the logins in the domains covered by the given login's roles, optionally narrowed by
     * a name search. Keys are LOGIN_ID strings and values are NAME(DOMAINNAME); for example, id 12
     * in domain SALES gives "12": "tech1(SALES)". On an exception, the object holds the entries
     * added so far.
     */
    public static JSONObject getRecipientList(final Long loginId, final AdventNetResourceBundle rb, String searchKey) {
        final JSONObject recipientList = new JSONObject();
        try {
            final ArrayList domainList = new ArrayList();
            Criteria crit = new Criteria(Column.getColumn("ADMPUsersRoleMapping", "LOGIN_ID"), (Object) loginId, 0);
            DataObject dataObj = CommonUtil.getPersistence().get("ADMPUsersRoleMapping", crit);
            if (!dataObj.isEmpty()) {
                final Iterator ite = dataObj.getRows("ADMPUsersRoleMapping");
                while (ite.hasNext()) {
                    final Row row = (Row) ite.next();
                    final String domainName = (String) row.get("ADMP_DOMAIN_NAME");
                    // "All Domains" expands to every configured domain's flat name.
                    if (domainName.equals("All Domains")) {
                        final ArrayList list = DomainUtil.getConfiguredDomainsList();
                        for (int i = 0; i < list.size(); ++i) {
                            final Properties prop = (Properties) list.get(i);
                            domainList.add((String) prop.get((Object)"DOMAIN_FLAT_NAME"));
                        }
                    }
                    else {
                        // A named domain is resolved to its flat name, the form compared with
                        // AaaLogin.DOMAINNAME below.
                        final JSONObject json = DomainHandler.getDomainDetails(domainName);
                        domainList.add((String) json.get("DOMAIN_FLAT_NAME"));
                    }
                }
            }
            // Only logins in the caller's domains are offered. With no role mapping, the IN list
            // is empty.
            crit = new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainList.toArray(new String[domainList.size()]), 8);
            if (searchKey != null && !searchKey.equals("")) {
                // A non-empty search key is wrapped in * on both sides, so it matches names that
                // contain it.
                searchKey = "*" + searchKey + "*";
                crit = crit.and(new Criteria(Column.getColumn("AaaLogin", "NAME"), (Object)searchKey, 2));
            }
            dataObj = CommonUtil.getPersistence().get("AaaLogin", crit);
            if (!dataObj.isEmpty()) {
                final Iterator ite = dataObj.getRows("AaaLogin");
                while (ite.hasNext()) {
                    final Row row = (Row) ite.next();
                    recipientList.put(row.get("LOGIN_ID").toString(), (Object)((String) row.get("NAME") + "(" + (String) row.get("DOMAINNAME") + ")"));
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return recipientList;
    }
    
    /**
     * Builds a table from module name to a table of macro display name to macro. The first pass
     * maps each MACRO_ID to a one-entry table of MACRO_NAME to MACROS, and the second pass merges
     * those entries into each module's table. On an exception, the modules built so far are
     * returned. That includes the case of a module row whose MACRO_ID is missing from the first
     * pass.
     */
    public static Hashtable getMacrosList() {
        JSONObject json = new JSONObject();
        final Hashtable moduleVsMacrosList = new Hashtable();
        try {
            Criteria crit = null;
            // A null criteria reads every row of the table.
            DataObject dataObj = CommonUtil.getPersistence().get("ADSMNotificationMacros", crit);
            if (!dataObj.isEmpty()) {
                final Iterator ite = dataObj.getRows("ADSMNotificationMacros");
                while (ite.hasNext()) {
                    final Row row = (Row) ite.next();
                    final Hashtable macrosList = new Hashtable();
                    macrosList.put((Object)(String) row.get("MACRO_NAME"), (Object)(String) row.get("MACROS"));
                    // Macro ids are keyed as strings so that the second pass can look them up with
                    // toString.
                    json.putOpt(row.get("MACRO_ID").toString(), (Object)macrosList);
                }
            }
            crit = null;
            dataObj = CommonUtil.getPersistence().get("ModuleVsNotificationMacro", crit);
            if (!dataObj.isEmpty()) {
                final Iterator ite = dataObj.getRows("ModuleVsNotificationMacro");
                while (ite.hasNext()) {
                    final Row row = (Row) ite.next();
                    final String moduleName = row.get("MODULE_NAME").toString();
                    if (moduleVsMacrosList.get((Object)moduleName) == null) {
                        moduleVsMacrosList.put((Object)moduleName, (Object)new Hashtable());
                    }
                    final Hashtable list = (Hashtable) moduleVsMacrosList.get((Object)moduleName);
                    final Hashtable hash = (Hashtable) json.get(row.get("MACRO_ID").toString());
                    // When a module maps to several macro ids, a later macro with the same display
                    // name overwrites an earlier one.
                    for (final Object key : hash.keySet()) {
                        list.put(key.toString(), hash.get(key.toString()));
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return moduleVsMacrosList;
    }
    
    /**
     * Returns module name to a JSONArray of recipient macros, keeping only macros on enabled
     * boards that match the optional search. The boards are the default workflow's elements when
     * isWorkflowConfigured is true, plus board 0. A null isWorkflowConfigured fails unboxing, and
     * an empty table is returned.
     */
    public static Hashtable getRecipientMacroList(final Long loginId, final AdventNetResourceBundle rb, String searchKey, final Boolean isWorkflowConfigured) {
        final Hashtable recipientMacroList = new Hashtable();
        final Hashtable moduleVsMacrosList = new Hashtable();
        try {
            final ArrayList<Long> enabledBoard = new ArrayList<Long>();
            if (isWorkflowConfigured) {
                final ArrayList<Integer> workflowIds = WorkFlowUtil.getAllWFelements(WorkFlowUtil.DEFAULT_WORKFLOW_ID);
                for (int i = 0; i < workflowIds.size(); ++i) {
                    // Element ids come back as Integer and are widened to Long to match the
                    // BOARD_ID values in the IN list.
                    enabledBoard.add(Long.valueOf(workflowIds.get(i).intValue()));
                }
            }
            // Board 0 holds the macros that apply regardless of workflow
            enabledBoard.add(0L);
            Criteria crit = new Criteria(Column.getColumn("MgmtNotifyRecipientMacros", "BOARD_ID"), enabledBoard.toArray(new Long[enabledBoard.size()]), 8);
            if (searchKey != null && !searchKey.equals("")) {
                searchKey = "*" + searchKey + "*";
                crit = crit.and(new Criteria(Column.getColumn("MgmtNotifyRecipientMacros", "MACRO_NAME"), (Object)searchKey, 2));
            }
            DataObject dataObj = CommonUtil.getPersistence().get("MgmtNotifyRecipientMacros", crit);
            if (!dataObj.isEmpty()) {
                final Iterator ite = dataObj.getRows("MgmtNotifyRecipientMacros");
                while (ite.hasNext()) {
                    final Row row = (Row) ite.next();
                    final String macro = (String) row.get("MACROS");
                    // The macro is keyed by its Long MACRO_ID so that the module pass below can
                    // look each one up.
                    recipientMacroList.put((Long) row.get("MACRO_ID"), (Object)macro);
                }
            }
            crit = null;
            dataObj = CommonUtil.getPersistence().get("ModuleVsRecipientMacros", crit);
            if (!dataObj.isEmpty()) {
                final Iterator ite = dataObj.getRows("ModuleVsRecipientMacros");
                while (ite.hasNext()) {
                    final Row row = (Row) ite.next();
                    final String moduleName = row.get("MODULE_NAME").toString();
                    if (moduleVsMacrosList.get((Object)moduleName) == null) {
                        moduleVsMacrosList.put((Object)moduleName, (Object)new JSONArray());
                    }
                    final JSONArray list = (JSONArray) moduleVsMacrosList.get((Object)moduleName);
                    // Macros filtered out by board or search are dropped, but their module still
                    // gets an empty array.
                    if (recipientMacroList.get((Long) row.get("MACRO_ID")) == null) {
                        continue;
                    }
                    final String macro = (String) recipientMacroList.get((Long) row.get("MACRO_ID"));
                    list.put((Object)macro);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return moduleVsMacrosList;
    }
    
    /**
     * Returns every SMS recipient macro, or only those whose name contains searchKey when it is
     * non-empty. On an exception, the array holds the macros added so far.
     */
    public static JSONArray getRecipientSMSMacroList(String searchKey) {
        final JSONArray recipientMacroList = new JSONArray();
        try {
            Criteria crit = null;
            if (searchKey != null && !searchKey.equals("")) {
                searchKey = "*" + searchKey + "*";
                crit = new Criteria(Column.getColumn("MgmtNotifySMSRecipientMacros", "MACRO_NAME"), (Object)searchKey, 2);
            }
            DataObject dataObj = CommonUtil.getPersistence().get("MgmtNotifySMSRecipientMacros", crit);
            if (!dataObj.isEmpty()) {
                final Iterator ite = dataObj.getRows("MgmtNotifySMSRecipientMacros");
                while (ite.hasNext()) {
                    final Row row = (Row) ite.next();
                    final String macro = (String) row.get("MACROS");
                    recipientMacroList.put((Object)macro);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return recipientMacroList;
    }
    
    public static Long getTemplateId(String templateName) {
        // 0 is returned when no template has this exact name or the lookup fails.
        Long templateId = 0L;
        try {
            // The match is exact on the stored name, which may be a resource key or literal text.
            // With duplicates, the first row is used.
            final Criteria crit = new Criteria(Column.getColumn("MgmtNotifyTemplates", "MGMT_NOTIFY_TEMPLATE_NAME"), (Object)templateName, 0);
            final DataObject dataObj = CommonUtil.getPersistence().get("MgmtNotifyTemplates", crit);
            if (!dataObj.isEmpty()) {
                final Row row = dataObj.getFirstRow("MgmtNotifyTemplates");
                templateId = (Long) row.get("MGMT_NOTIFICATION_TEMPLATE_ID");
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return templateId;
    }
    
    /**
     * Same as the full form, with no extra criteria.
     */
    public static JSONObject listTemplates(final String searchText, final int startIndex, final int range, final AdventNetResourceBundle rb) {
        return listTemplates(searchText, null, startIndex, range, rb);
    }
    
    /**
     * Returns a page of template ids and localized names, with the total match count. The filter
     * is a name search when searchText is non-empty, combined by AND with the caller's criteria.
     * For example, searchText "wel" with a module criteria matches names containing "wel" in that
     * module. On an exception, the object may lack one or both keys.
     */
    public static JSONObject listTemplates(final String searchText, final Criteria criteria, final int startIndex, final int range, final AdventNetResourceBundle rb) {
        final JSONArray list = new JSONArray();
        final JSONObject listDetails = new JSONObject();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("MgmtNotifyTemplates"));
            query.addSelectColumn(Column.getColumn("MgmtNotifyTemplates", "*"));
            Criteria crit = null;
            if (searchText != null && !searchText.equals("")) {
                String tempval = searchText;
                tempval = "*" + tempval + "*";
                crit = new Criteria(Column.getColumn("MgmtNotifyTemplates", "MGMT_NOTIFY_TEMPLATE_NAME"), (Object) tempval, 2);
            }
            if (criteria != null) {
                if (crit == null) {
                    crit = criteria;
                }
                else {
                    crit = crit.and(criteria);
                }
            }
           
            query.setCriteria(crit);
            // The count uses the combined filter without paging.
            int count = getCount(crit);
            // -1 for either value means no paging
            if (startIndex != -1 && range != -1) {
            	query.setRange(new Range(startIndex, range));
            }
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            if (!dataObj.isEmpty()) {
                final Iterator rows = dataObj.getRows("MgmtNotifyTemplates");
                while (rows.hasNext()) {
                    final JSONObject json = new JSONObject();
                    final Row row = (Row) rows.next();
                    final Long templateId = (Long) row.get("MGMT_NOTIFICATION_TEMPLATE_ID");
                    json.put("MGMT_NOTIFICATION_TEMPLATE_ID", (Object) templateId);
                    // The stored name goes through the bundle, so a stored key is shown as its
                    // localized text.
                    json.put("MGMT_NOTIFY_TEMPLATE_NAME", (Object)rb.getString((String)row.get("MGMT_NOTIFY_TEMPLATE_NAME")));
                    list.put((Object)json);
                }
            }
            listDetails.put("templateList", (Object)list);
            listDetails.put("count", count);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return listDetails;
    }
    
    /**
     * Maps each template id of the module to its localized name. A null id array returns every
     * template of the module; otherwise only the listed ids in that module are returned. On an
     * exception, the table holds the entries added so far.
     */
    public static Hashtable<Long, String> getTemplateName(final Long[] templateId, final AdventNetResourceBundle rb, final String moduleName) {
        final Hashtable<Long, String> templateList = new Hashtable<Long, String>();
        try {
            Criteria crit = new Criteria(Column.getColumn("MgmtNotifyTemplates", "MODULE_NAME"), (Object)moduleName, 0);
            if (templateId != null) {
                crit = crit.and(new Criteria(Column.getColumn("MgmtNotifyTemplates", "MGMT_NOTIFICATION_TEMPLATE_ID"), (Object) templateId, 8));
            }
            DataObject dataObj = CommonUtil.getPersistence().get("MgmtNotifyTemplates", crit);
            if (!dataObj.isEmpty()) {
                final Iterator rows = dataObj.getRows("MgmtNotifyTemplates");
                while (rows.hasNext()) {
                    final Row row = (Row) rows.next();
                    templateList.put((Long) row.get("MGMT_NOTIFICATION_TEMPLATE_ID"), rb.getString((String) row.get("MGMT_NOTIFY_TEMPLATE_NAME")));
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return templateList;
    }
    
    /**
     * Joins the localized, HTML-escaped names of the module's templates with ", ". For example,
     * two matches give "A, B" and no match gives "". A null id array takes every template of the
     * module.
     */
    public static String getTemplateNameString(final Long[] templateId, final AdventNetResourceBundle rb, final String moduleName) {
        final StringBuilder templateNames = new StringBuilder("");
        try {
            Criteria crit = new Criteria(Column.getColumn("MgmtNotifyTemplates", "MODULE_NAME"), (Object)moduleName, 0);
            if (templateId != null) {
                crit = crit.and(new Criteria(Column.getColumn("MgmtNotifyTemplates", "MGMT_NOTIFICATION_TEMPLATE_ID"), (Object) templateId, 8));
            }
            DataObject dataObj = CommonUtil.getPersistence().get("MgmtNotifyTemplates", crit);
            if (!dataObj.isEmpty()) {
                final Iterator rows = dataObj.getRows("MgmtNotifyTemplates");
                int index = 0;
                while (rows.hasNext()) {
                    final Row row = (Row) rows.next();
                    if (index != 0) {
                        templateNames.append(", ");
                    }
                    // Each name is escaped on its own before joining, so the separator is never
                    // escaped.
                    templateNames.append(CommonUtil.htmlEscape(rb.getString((String) row.get("MGMT_NOTIFY_TEMPLATE_NAME"))));
                    ++index;
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return templateNames.toString();
    }
    
    /**
     * JSON-request form of the template listing, returning resultList, multiValueList and count.
     * startIndex, range and isNavigate are required; a missing one throws, and an empty response
     * object is returned.
     */
    public static JSONObject getTemplateList(final JSONObject reqParams, final ArrayList viewColumnList, final Long loginId, final AdventNetResourceBundle rb) {
        final JSONObject responseObj = new JSONObject();
        final JSONArray templateList = new JSONArray();
        try {
            final Integer startIndex = reqParams.getInt("startIndex");
            final Integer range = reqParams.getInt("range");
            // isNavigate is cast to Boolean, so it must be a JSON boolean, not the string "true".
            final boolean isNavigate = (Boolean) reqParams.get("isNavigate");
            if (isNavigate) {
                // The chosen page size is stored as the user's default only when the request says
                // it came from page navigation.
                NavigateRangeUtil.setDefaultRange("NotificationTemplate", reqParams.getInt("range"), loginId);
            }
            SelectQuery query = new SelectQueryImpl(Table.getTable("MgmtNotifyTemplates"));
            // sortingOrder defaults to ascending and sortCol to the template name. sortCol must
            // name a MgmtNotifyTemplates column.
            final Boolean ascending = reqParams.has("sortingOrder") ? ((Boolean) reqParams.get("sortingOrder")) : true;
            final String sortColumn = reqParams.has("sortCol") ? ((String) reqParams.get("sortCol")) : "MGMT_NOTIFY_TEMPLATE_NAME";
            query.addSortColumn(new SortColumn(Column.getColumn("MgmtNotifyTemplates", sortColumn), (boolean) ascending));
            query.addSelectColumn(Column.getColumn("MgmtNotifyTemplates", "*"));
            // The account request reminder template is always hidden from this listing, because
            // comparator 1 means not-equal.
            Criteria crit = new Criteria(Column.getColumn("MgmtNotifyTemplates", "MGMT_NOTIFY_TEMPLATE_NAME"), (Object) "admp.auto.acc_request_reminder_notification_template_name", 1);
            if (reqParams.has("searchString")) {
                // Passing a null search criteria to and() is left to the query library.
                // getSearchCriteria returns null when no column matches.
                crit = crit.and(getSearchCriteria(reqParams, viewColumnList, rb));
            }
            query.setCriteria(crit);
            final int count = getCount(crit);
            // Paging always applies here. There is no -1 case as there is in listTemplates.
            query.setRange(new Range((int) startIndex, (int) range));
            final DataObject dataObj = CommonUtil.getPersistence().get(query);
            final Hashtable ghc = new Hashtable();
            if (!dataObj.isEmpty()) {
                final Iterator rows = dataObj.getRows("MgmtNotifyTemplates");
                while (rows.hasNext()) {
                    final JSONObject json = new JSONObject();
                    final Row row = (Row) rows.next();
                    final Long templateId = (Long) row.get("MGMT_NOTIFICATION_TEMPLATE_ID");
                    // The id is returned under uniqueId here, unlike the request form, which uses
                    // MGMT_NOTIFICATION_TEMPLATE_ID.
                    json.put("uniqueId", (Object) templateId);
                    json.put("MGMT_NOTIFY_TEMPLATE_NAME", (Object)rb.getString((String)row.get("MGMT_NOTIFY_TEMPLATE_NAME")));
                    // Name and description are stored as resource keys or literal text and are
                    // resolved through the bundle for display.
                    json.put("DESCRIPTION", (Object)rb.getString((String) row.get("DESCRIPTION")));
                    if (row.get("FORMAT_ID").equals(NotificationConstants.EMAIL_FORMAT_ID)) {
                        json.put("FORMAT_ID", (Object)rb.getString("admp.deleg.hdt_deleg.cre_hdt.text_email"));
                    }
                    else if (row.get("FORMAT_ID").equals(NotificationConstants.SMS_FORMAT_ID)) {
                        json.put("FORMAT_ID", (Object)rb.getString("admp.admin.notificationTemplate.format.sms"));
                    }
                    else {
                        json.put("FORMAT_ID", (Object)rb.getString("admp.admin.notification_template.create_template.both"));
                    }
                    // Unlike the request form, MODULE_NAME is returned as stored, without
                    // localization.
                    json.put("MODULE_NAME", (Object) row.get("MODULE_NAME"));
                    templateList.put((Object)json);
                }
            }
            responseObj.put("resultList", (Object)templateList);
            responseObj.put("multiValueList", (Object)new JSONObject());
            responseObj.put("count", count);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return responseObj;
    }
    
    /**
     * Collects the %...% macro names used in the email subjects, email bodies and SMS texts of the
     * given templates. The texts are gathered in a Set and then scanned by getMacros, so the
     * result may list a macro once per distinct text that uses it.
     */
    public static ArrayList getMacrosListForSync(final ArrayList notificationIds) {
        final ArrayList<String> macroList = new ArrayList<String>();
        Connection connection = null;
        DataSet dataSet = null;
        final Set<String> set = new HashSet<String>();
        try {
            @SuppressWarnings("unused")
			final Criteria mainCriteria = new Criteria(Column.getColumn("MgmtNotifyTemplates", "MGMT_NOTIFICATION_TEMPLATE_ID"), (Object)notificationIds, 8);
            final Table baseTable = Table.getTable("MgmtNotifyTemplates");
            final Table joinTable1 = Table.getTable("NotifyTemplateToSMSContent");
            final Table joinTable2 = Table.getTable("NotifyTemplateToEMailContent");
            SelectQuery selectQuery = (SelectQuery)new SelectQueryImpl(baseTable);
            Join join = new Join(baseTable, joinTable1, new String[] { "MGMT_NOTIFICATION_TEMPLATE_ID" }, new String[] { "MGMT_NOTIFICATION_TEMPLATE_ID" }, 1);
            selectQuery.addJoin(join);
            join = new Join(baseTable, joinTable2, new String[] { "MGMT_NOTIFICATION_TEMPLATE_ID" }, new String[] { "MGMT_NOTIFICATION_TEMPLATE_ID" }, 1);
            selectQuery.addJoin(join);
            // The template id column is both selected and used for the IN filter on the caller's
            // ids.
            final Column templateId = Column.getColumn("MgmtNotifyTemplates", "MGMT_NOTIFICATION_TEMPLATE_ID");
            selectQuery.addSelectColumn(templateId);
            selectQuery.addSelectColumn(Column.getColumn("NotifyTemplateToEMailContent", "SUBJECT"));
            selectQuery.addSelectColumn(Column.getColumn("NotifyTemplateToEMailContent", "EMAIL_CONTENT"));
            selectQuery.addSelectColumn(Column.getColumn("NotifyTemplateToSMSContent", "SMS_CONTENT"));
            // The IN criteria is built from the list's elements. Both joins use join type 1, so
            // templates with only email or only SMS content still return a row, with nulls for the
            // missing side.
            final Criteria criteria = new Criteria(templateId, notificationIds.toArray(), 8);
            selectQuery.setCriteria(criteria);
            final RelationalAPI relAPI = RelationalAPI.getInstance();
            connection = relAPI.getConnection();
            dataSet = relAPI.executeQuery(selectQuery, connection);
            // A Set is used, so identical subject or body texts shared by several templates are
            // scanned only once.
            while (dataSet.next()) {
                if (dataSet.getValue("SUBJECT") != null) {
                    set.add((String)dataSet.getValue("SUBJECT"));
                }
                if (dataSet.getValue("EMAIL_CONTENT") != null) {
                    set.add((String)dataSet.getValue("EMAIL_CONTENT"));
                }
                if (dataSet.getValue("SMS_CONTENT") != null) {
                    set.add((String)dataSet.getValue("SMS_CONTENT"));
                }
            }
            // Extraction runs once over all the distinct texts, after the result set has been
            // read.
            getMacros(macroList, set);
        }
        catch (Exception e) {
            // On any failure the macros gathered so far are returned, which is an empty list if
            // the failure came before getMacros ran. The finally block still closes the dataset
            // and connection.
            return macroList;
        }
        finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return macroList;
    }
    
    // Collects the names enclosed in %...% from each message; a segment starting with "0A" is skipped
    // and its closing % is treated as the start of the next segment
    public static void getMacros(final ArrayList macroList, final Set messagesList) {
        // Collects every %name% token from each message into macroList, which may receive
        // duplicates across messages. A segment that starts with "0A" is not a name, so its
        // closing % is reused as the opening of the next candidate. Example: "a%0A%x%b" adds "x";
        // "%x%y%z%" adds "x" and "z" but not "y". An empty set adds nothing.
        if (!messagesList.isEmpty()) {
            final Iterator value = messagesList.iterator();
            while (value.hasNext()) {
                final String message = (String) value.next();
                // Each message is scanned from its first %. A message without % adds nothing.
                int firstIndex = message.indexOf("%");
                while (firstIndex != -1 && firstIndex < message.length()) {
                    final int nextIndex = message.indexOf("%", firstIndex + 1);
                    // A trailing % with no partner ends the scan of this message.
                    if (nextIndex == -1) {
                        break;
                    }
                    // The name is the text strictly between the two % signs. So "%%" adds an empty
                    // name, which is not skipped because it does not start with "0A".
                    final String ldapName = message.substring(firstIndex + 1, nextIndex);
                    if (!ldapName.startsWith("0A")) {
                        macroList.add(ldapName);
                        // After a real name, the search restarts past its closing %, so the text
                        // between two names is never itself read as a name.
                        firstIndex = message.indexOf("%", nextIndex + 1);
                    }
                    else {
                        // Reusing nextIndex here, rather than skipping past it, is what lets
                        // "%0A%name%" still yield "name". Each pass moves strictly forward because
                        // indexOf starts at firstIndex + 1.
                        firstIndex = nextIndex;
                    }
                }
            }
        }
    }

}
