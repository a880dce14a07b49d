/*
 * Builds the template lists and default choices for management tasks from persistence tables, and
 * records template audit activity. getAllTemplates is the main path. It filters ADSUITemplates by
 * account or system flag and by type, and for technicians who are not default admins it also
 * applies delegation. It then uses getTemplateTypeId, getDelegatedTemplates and
 * getDefaultTemplateID to narrow the rows and pick a default. isTemplateUsedByOtherHDT checks
 * whether an owner's templates are referenced by automation tasks. Each method catches its own
 * exceptions, logs them at INFO or WARNING and returns a fallback value instead of throwing.
 */
package com.calvodex.o365.server.templates;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.authentication.account.UserHandler;
import com.calvodex.o365.server.common.CommonConstants;
import com.calvodex.o365.server.delegation.HDTAuditHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.util.FeatureUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class TemplateActionHandler {

    public static Logger logger = CommonConstants.logger;
    
    
    /**
     * Returns null when the task has no mapping row or the lookup throws. If several rows match,
     * only the first one read is used.
     */
    public static Long getTemplateTypeId(Long taskId) {
        try {
            DataObject dataObject = CommonUtil.getPersistenceLite().get("O365MgmtTaskVsTemplates", new Criteria(Column.getColumn("O365MgmtTaskVsTemplates", "TASK_ID"), taskId, 0));
            if (dataObject.isEmpty()) {
                return null;
            }
            return (Long) dataObject.getRow("O365MgmtTaskVsTemplates").get("TEMPLATE_TYPE_ID");
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception: ", e);
        }
        return null;
    }
    
    public static JSONObject getAllTemplates(Long accountId, Long userId) {
        return getAllTemplates(null, accountId, userId);
    }

	/**
	 * The result holds TEMPLATES_ARRAY, whose entries are SERVER_VALUE (id), CLIENT_VALUE
	 * (localized name), TEMPLATE_TYPE_ID and, when mapped, O365_ACCOUNT_ID. It also holds
	 * DEFAULT_TEMPLATE, plus TEMPLATE_TYPE_ID when taskId is given. On an exception the partly
	 * filled object is returned, possibly without TEMPLATES_ARRAY.
	 */
	public static JSONObject getAllTemplates(Long taskId, Long accountId, Long userId) {
		JSONObject templates = new JSONObject();
		try {
			JSONArray array = new JSONArray();
			ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(userId);
			List<String> tables = new ArrayList<>();
			tables.add("ADSUITemplates");
			tables.add("O365MgmtTemplates");
			tables.add("ADSUITemplateTypes");
			// O365MgmtTemplates is optional in the fetch so that system templates without an
			// account mapping still come back.
			List<String> optional = new ArrayList<>();
			optional.add("O365MgmtTemplates");
			// Base filter: templates mapped to this account or flagged IS_SYSTEM.
			Criteria criteria = new Criteria(Column.getColumn("O365MgmtTemplates", "O365_ACCOUNT_ID"), accountId, 0).or(new Criteria(Column.getColumn("ADSUITemplates", "IS_SYSTEM"), true, 0));
			Long templateTypeId = null;
			// A task restricts rows to its template type. If the task has no mapping, the null
			// type id goes straight into the criterion.
			if (taskId != null) {
				templateTypeId = getTemplateTypeId(taskId);
				templates.put("TEMPLATE_TYPE_ID", templateTypeId);
				criteria = criteria.and(new Criteria(Column.getColumn("ADSUITemplates", "TEMPLATE_TYPE_ID"), templateTypeId, 0));
			} else {
				criteria = criteria.and(new Criteria(Column.getColumn("ADSUITemplateTypes", "TEMPLATE_TYPE_NAME"), "o365.management.template_name.default_template_type", 1));
				criteria = criteria.and(new Criteria(Column.getColumn("ADSUITemplateTypes", "TEMPLATE_TYPE_NAME"), "o365.management.template_name.contact_modification_type", 1));
				criteria = criteria.and(new Criteria(Column.getColumn("ADSUITemplateTypes", "TEMPLATE_TYPE_NAME"), "o365.management.template_name.team_channel_modification_type", 1));
				if(! FeatureUtil.isManagementV2FeatureEnabled()) {
					criteria = criteria.and(new Criteria(Column.getColumn("ADSUITemplateTypes", "TEMPLATE_TYPE_NAME"), "o365.management.template_name.user_modification", 1));
				}
			}

			Long defaultTemplateId = null;
			// Default admins skip both delegation filtering and the per-technician default.
			if (!RoleHandler.isDefaultAdmin(userId)) {
				HashSet<Long> delegatedIDs = getDelegatedTemplates(userId, accountId);
				// With at least one delegated id, rows must be created by this user or be among
				// the delegated ids. With none, no delegation filter is added.
				if (delegatedIDs.size() > 0) {
					Criteria userSpecified = new Criteria(Column.getColumn("ADSUITemplates", "CREATED_BY"), userId, 0);
					userSpecified = userSpecified.or (new Criteria(Column.getColumn("ADSUITemplates", "TEMPLATE_ID"), delegatedIDs.toArray(), 8));
					criteria = criteria.and (userSpecified);
				}
				// The technician default is looked up only when a task fixed the type, and it is
				// kept only if it is delegated. For example, default 42 stays with delegated {7,
				// 42} but becomes null with {7} or {}.
				if (templateTypeId != null) {
					defaultTemplateId = getDefaultTemplateID(userId, templateTypeId);
				}
				if (defaultTemplateId != null && (delegatedIDs.isEmpty() || !delegatedIDs.contains(defaultTemplateId))) {
					defaultTemplateId = null;
				}
			}
			DataObject dObj = CommonUtil.getPersistenceLite().get(tables, optional, criteria);
			if (!dObj.isEmpty()) {
				Iterator<Row> rows = dObj.getRows("ADSUITemplates");
				Long defaultId = null;
				Long systemTemplate = null;
				// Every fetched template row adds one entry. When several rows carry IS_DEFAULT or
				// IS_SYSTEM, the last one iterated wins.
				while (rows.hasNext()) {
					Row row = rows.next();
					JSONObject template = new JSONObject();
					template.put("SERVER_VALUE", row.get("TEMPLATE_ID"));
					template.put("CLIENT_VALUE", rb.getString((String) row.get("TEMPLATE_NAME")));
					if ((Boolean) row.get("IS_DEFAULT")) {
						defaultId = (Long) row.get("TEMPLATE_ID");
					}
					if ((Boolean) row.get("IS_SYSTEM")) {
						systemTemplate = (Long) row.get("TEMPLATE_ID");
					}
					// The account mapping is read from the DataObject already fetched, so no query
					// runs per row.
					Row accRow = dObj.getRow("O365MgmtTemplates", new Criteria(Column.getColumn("O365MgmtTemplates", "TEMPLATE_ID"), row.get("TEMPLATE_ID"), 0));
					if (accRow != null) {
						template.put("O365_ACCOUNT_ID", accRow.get("O365_ACCOUNT_ID"));
					}
					template.put("TEMPLATE_TYPE_ID", row.get("TEMPLATE_TYPE_ID"));
					array.put(template);
				}
				// Default priority is technician default, then an IS_DEFAULT row, then an
				// IS_SYSTEM row, then the first entry. For example, rows 5 (system) and 9
				// (default) with no technician default give 9.
				templates.put("DEFAULT_TEMPLATE", defaultTemplateId != null ? defaultTemplateId : ((defaultId != null ? defaultId : (systemTemplate != null ? systemTemplate : (array.getJSONObject(0).getLong("SERVER_VALUE"))))));
			}
			// Fallback when nothing matched: it takes a system template of the task's type, using
			// the same taskId, which is null on the no-task path.
			if (array.length() == 0) {
				templateTypeId = getTemplateTypeId(taskId);
				criteria = new Criteria(Column.getColumn("ADSUITemplates", "TEMPLATE_TYPE_ID"), templateTypeId, 0).and(new Criteria(Column.getColumn("ADSUITemplates", "IS_SYSTEM"), true, 0));
				DataObject dataObject = CommonUtil.getPersistenceLite().get(tables, optional, criteria);
				if (!dataObject.isEmpty()) {
					// Only the first matching row is added, and it also becomes DEFAULT_TEMPLATE.
					Row row = dataObject.getRow("ADSUITemplates");
					JSONObject template = new JSONObject();
					template.put("SERVER_VALUE", row.get("TEMPLATE_ID"));
					template.put("CLIENT_VALUE", rb.getString((String) row.get("TEMPLATE_NAME")));
					template.put("TEMPLATE_TYPE_ID", row.get("TEMPLATE_TYPE_ID"));
					Row accRow = dataObject.getRow("O365MgmtTemplates", new Criteria(Column.getColumn("O365MgmtTemplates", "TEMPLATE_ID"), row.get("TEMPLATE_ID"), 0));
					if (accRow != null) {
						template.put("O365_ACCOUNT_ID", accRow.get("O365_ACCOUNT_ID"));
					}
					array.put(template);
					templates.put("DEFAULT_TEMPLATE", (Long) row.get("TEMPLATE_ID"));
				}
			}
			templates.put("TEMPLATES_ARRAY", array);
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return templates;
	}

	/**
	 * Collects the template ids delegated to the user, narrowed to the account's O365_ACCOUNT name
	 * when accId is given. It returns an empty set on no rows or on error, and never returns null.
	 */
	public static HashSet<Long> getDelegatedTemplates(Long userId, Long accId) {
		HashSet<Long> templateIds = new HashSet<Long>();
		try {
			Criteria criteria = new Criteria(Column.getColumn("ADSTechnicianDelegatedTemplates", "USER_ID"), userId, 0);
			if (accId != null) {
				String accName = Office365Handler.getAccountsCache(accId).optString("O365_ACCOUNT", null);
				criteria = criteria.and(new Criteria(Column.getColumn("ADSTechnicianDelegatedTemplates", "DOMAIN_NAME"), accName, 0, false));
			}
			DataObject dObj = CommonUtil.getPersistenceLite().get("ADSTechnicianDelegatedTemplates", criteria);
			if (!dObj.isEmpty()) {
				Iterator<Row> rows = dObj.getRows("ADSTechnicianDelegatedTemplates");
				while (rows.hasNext()) {
					Row row = rows.next();
					templateIds.add((Long) row.get("TEMPLATE_ID"));
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return templateIds;
	}

	/**
	 * Returns the technician's DEFAULT_TEMPLATE_ID for the type, or null when no row exists or the
	 * read fails.
	 */
	public static Long getDefaultTemplateID(Long userId, Long templateTypeId) {
		Long templateId = null;
		try {
			Criteria criteria = new Criteria(Column.getColumn("ADSTechnicianDefaultTemplates", "USER_ID"), userId, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("ADSTechnicianDefaultTemplates", "TEMPLATE_TYPE_ID"), templateTypeId, 0));
			Row row = CommonUtil.getPersistenceLite().get("ADSTechnicianDefaultTemplates", criteria).getRow("ADSTechnicianDefaultTemplates");
			if (row != null) {
				templateId = (Long) row.get("DEFAULT_TEMPLATE_ID");
			}
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return templateId;
	}

	/**
	 * USER_ID, ACTIVITY_TYPE_ID and O365_ACCOUNT_ID must be present as longs. If one is missing,
	 * getLong throws and no audit entry is written. TEMPLATE_NAME and STATUS_MSG fall back to
	 * null, and CLIENT_IP falls back to an empty string.
	 */
	public static void updateHDTAuditActivity(JSONObject templateProps) {
		try {
			HDTAuthHandler.getDefaultADSResourceBundle(templateProps.getLong("USER_ID"));
			JSONObject activity = new JSONObject();
			activity.put("CATEGORY_ID", HDTAuditHandler.ACTIVITY_MANAGEMENT_TEMPLATES);
			activity.put("ACTIVITY_TYPE_ID", templateProps.getLong("ACTIVITY_TYPE_ID"));

			activity.put("TARGET", templateProps.optString("TEMPLATE_NAME", null));
			// The tenant name comes from the accounts cache entry, and TECHNICIAN_NAME is filled
			// from the user cache.
			String tenantName = Office365Handler.getAccountsCache(templateProps.getLong("O365_ACCOUNT_ID")).optString("O365_ACCOUNT", null);
			activity.put("TECHNICIAN_NAME", UserHandler.getUserCache(templateProps.getLong("USER_ID")));
			activity.put("O365_ACCOUNT_NAME", tenantName);
			activity.put("CLIENT_IP", templateProps.optString("CLIENT_IP"));
			activity.put("STATUS", templateProps.optString("STATUS_MSG", null));
			HDTAuditHandler.updateHDDAudit(activity, false);
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
	}

	/**
	 * Gathers every template id created by templateOwner, then queries automation tasks that
	 * reference those ids under a condition on the linked automation's CREATED_BY. It returns true
	 * only when that query yields rows. It returns false when the owner has no templates, when the
	 * query is empty, or on error.
	 */
	public static boolean isTemplateUsedByOtherHDT(Long templateOwner) {
		try {
			DataObject dataObject = CommonUtil.getPersistenceLite().get("ADSUITemplates", new Criteria(Column.getColumn("ADSUITemplates", "CREATED_BY"), templateOwner, 0));
			if (dataObject.isEmpty()) {
				return false;
			}

			ArrayList<Long> templateIDs = new ArrayList<>();
			Iterator<Row> rowIterator = dataObject.getRows("ADSUITemplates");
			while (rowIterator.hasNext()) {
				Row row = rowIterator.next();
				templateIDs.add((Long) row.get("TEMPLATE_ID"));
			}
			if(templateIDs.isEmpty()) {
				return false;
			}

			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365AutomationVsTasks"));
			// The join links each automation task to its automation by AUTOMATION_ID so that the
			// automation creator can be filtered.
			selectQuery.addJoin(new Join("O365AutomationVsTasks", "O365Automations", new String[] { "AUTOMATION_ID" }, new String[] { "AUTOMATION_ID" }, 2));

			Criteria criteria = new Criteria(Column.getColumn("O365Automations", "CREATED_BY"), templateOwner, 1);
			criteria = criteria.and(new Criteria(Column.getColumn("O365AutomationVsTasks", "TEMPLATE_ID"), templateIDs.toArray(), 8));
			selectQuery.setCriteria(criteria);
			// All task columns are selected, but only whether any row exists is checked.
			selectQuery.addSelectColumn(Column.getColumn("O365AutomationVsTasks", "*"));
			DataObject delegatedTemplates = CommonUtil.getPersistenceLite().get(selectQuery);
			if(delegatedTemplates.isEmpty()){
				return false;
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Error occurred while checking isTemplateUsingByOtherHDT :: " + e.getMessage(), e);
			return false;
		}
		return true;
	}
}
