/*
 * Sends notification mails built from the selected templates as one orchestration block. It first
 * checks that a mail server is configured. It then loads each template and collects the macros
 * used in its content, so the inherited macroParser can sync and load the object data those macros
 * need. When the object has a manager, the manager's DN, or the raw name if no DN is found, is put
 * into the macro details. The audit data, a per-technician storage directory and the templates are
 * passed to a NotificationTrigger, and the block reports success once start returns.
 */
package com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions;

import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.admin.notification.MgmtNotificationMacro;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationMacro;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationProfileHandler;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTemplate;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTemplateHandler;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTrigger;
import com.adventnet.sym.adsm.common.server.automation.orchestration.OrchestrationUtil;
import com.adventnet.sym.adsm.common.server.util.MailServerUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;

public class IMNotificationHandler extends ADMPIMBlockAction {

	public void execute(HashMap input, Properties status) {

		// Delegation auditing is turned off for this block before init runs.
		delegationAuditEnabled = false;
		try {
			try {
				// A LocalizedException from init is only logged, so execution continues with
				// whatever state init left behind.
				init(input, status, getClass().getName());
			} catch (LocalizedException le) {
				sIMFLogger.log(Level.INFO, "Exception - " + le.getMessage());
			}

			Properties properties = MailServerUtil.getMailProps();
			String host = (String) properties.get("MAIL_SERVER");

			// With no mail host configured, the block fails with a localized message before any
			// template is loaded.
			if (host == null || host.isEmpty()) {
				throw new LocalizedException("admp.admin.server_settings.configure_server_settings");
			}

			ArrayList macroNames = new ArrayList();
			// Template IDs arrive as a JSON array of strings and are parsed with Long.valueOf, so
			// a non-numeric entry ends in the generic exception branch.
			JSONArray selectedNotificationTemplateIds = new JSONArray((String) actionProps.get("notificationTemplateIds"));
			ArrayList<NotificationTemplate> associatedTemplates = new ArrayList<NotificationTemplate>();
			ArrayList associatedTemplateNames = new ArrayList();

			for (Object notificationIdStr : selectedNotificationTemplateIds) {
				Long templateId = Long.valueOf((String) notificationIdStr);
				NotificationTemplate notificationTemplate = new NotificationTemplate(templateId,
						NotificationTemplateHandler.getTemplateDetails(templateId, rb));

				associatedTemplates.add(notificationTemplate);
				ArrayList macros = notificationTemplate.getAllMacros(notificationTemplate.getContent());
				macroNames.addAll(macros);
				associatedTemplateNames.add(rb.getString(notificationTemplate.getName()));
			}

			// syncMacros runs before init so that the parser loads data for the macros found in
			// the selected templates.
			macroParser.syncMacros(macroNames);
			macroParser.init();
			Long auditObjectId = macroParser.getAuditObjId();
			Integer objectId = macroParser.getObjectType();
			Hashtable nameVsDetails = macroParser.getNameVsDetails();

			String managerName = (String) macroParser.getObjData().get("MANAGER");
			String managerDomain = (String) macroParser.getObjData().get("DOMAIN_NAME");

			if (managerName != null) {
				String managerDn = OrchestrationUtil.getDNFromSamAccountName(
						managerName, managerDomain);
				String samAccountName = (String) macroParser.getObjData().get("SAM_ACCOUNT_NAME");
				Hashtable details = (Hashtable) nameVsDetails.get(samAccountName);
				String manager = "";
				// An empty DN from the lookup falls back to the plain manager name.
				if (managerDn.length() > 0) {
					manager = managerDn;
				} else {
					manager = managerName;
				}
				// The details are read under the object data's SAM_ACCOUNT_NAME but written back
				// under this block's sAMAccountName field.
				if (details == null) {
					details = new Hashtable();
				}
				details.put("manager", manager);
				nameVsDetails.put(this.sAMAccountName, details);
				macroParser.setNameVsDetails(nameVsDetails);
			}

			ArrayList<Long> auditObjectIdList = new ArrayList<Long>();
			auditObjectIdList.add(auditObjectId);

			String filePath = new File(System.getProperty("server.home")).getAbsolutePath();
			// Replaces the first "\bin\" and the two characters after it with "\audit-data". For
			// example, "C:\App\bin\.." becomes "C:\App\audit-data", and a path without "\bin\" is
			// left unchanged.
			filePath = filePath.replaceFirst("\\\\bin\\\\..", "\\\\audit-data");
			filePath = filePath + File.separator + "Notification";
			// Each technician gets a "Technician_" + executedBy folder under that Notification
			// directory.
			String storageDir = NotificationProfileHandler.createNotificationDirectory("Technician_" + executedBy, filePath);

			Hashtable auditDO = new Hashtable();
			auditDO.put("auditDO", actionProps.get("auditDataObj"));
			auditDO.put("objectId", objectId);
			auditDO.put("auditObjectIdList", auditObjectIdList);
			auditDO.put("list", nameVsDetails);
			auditDO.put("storageDir", storageDir);

			NotificationMacro macro = new MgmtNotificationMacro();
			macro.init(auditDO);
			String actionName = (String) macroParser.getAuditData().get("ACTION_NAME");

			NotificationTrigger trigger = new NotificationTrigger(domainName, rb, macroParser.getLoginId(), macro,
					"Management", actionName);
			trigger.setNotificationTemplates(associatedTemplates, true);
			trigger.setAuditModuleName("Orchestration");
			// start is called only after the templates and the audit module name have been set on
			// the trigger.
			trigger.start();

			blockAuditProps.put("admp.admin.notification_profile.profile_name.heading_notification_template",
					StringUtils.join(associatedTemplateNames, ','));
			// The success message is stored as a resource key here and is not resolved through rb.
			executionStatusMsg = "admp.auto.mgmt_profile.orchestration_template.notification_execution_success";
			executionStatus = 2;
		} catch (final LocalizedException ex) {
			ex.printStackTrace();
			sIMFLogger.log(Level.SEVERE, "Exception - " + ex.getMessage());
			executionStatusMsg = ex.getMessage();
		} catch (final Exception ex) {
			ex.printStackTrace();
			sIMFLogger.log(Level.SEVERE, "Exception - " + ex.getMessage());
			executionStatusMsg = "admp.admin.custom_settgs.title_dep.statmsg.exception_occured_in_operation";
		}
		windUp(status);
	}

}
