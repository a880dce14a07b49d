/*
 * Handles template management actions: deleting, saving, copying and per-user default selection,
 * plus checks that a name is free and that a template is a system template. Deletion and saving
 * also remove the data-storage entry named "TEMPLATE_<id>", so both methods depend on that key
 * format. Saving and copying run the same order of steps: guard checks first, then an APFTemplate
 * is built and saved inside one transaction, followed by the category, rule and app-config mapping
 * rows. Each public action reports its outcome as JSON holding a status, an i18n message key and,
 * for most actions, an icon class.
 */
package com.calvodex.wsmfw.apf.templates;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.templates.TemplateActionHandler;
import com.calvodex.ads.fw.common.templates.rules.RulesActionHandler;
import com.calvodex.ads.fw.common.templates.validation.ADSTemplateValidator;
import com.calvodex.ads.fw.common.templates.validation.ValidationResult;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.acf.util.storage.APFDataStorageUtil;
import com.calvodex.wsmfw.apf.orchestration.APFOrchestrationProfileHandler;
import com.calvodex.wsmfw.apf.sync.util.APFSyncUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Overrides the base TemplateActionHandler actions for APF templates and adds the static name and
 * system-template lookups those actions use.
 */
@SuppressWarnings("unchecked")
public class APFTemplateActionHandler extends TemplateActionHandler{

    /**
     * Removes from templateList, in place, every template that an orchestration profile or sync
     * setting still uses, so the caller's list changes. Only the remaining templates are deleted.
     * Example: for [5, 7, 9] with 7 used by sync, rows 5 and 9 are deleted and the status is still
     * error.
     */
    @Override
	public JSONObject deleteTemplates(List templateList) {
		JSONObject response = new JSONObject();
		JSONObject statusObj = new JSONObject();
		//Fetching the templates which are configured in ORCHESTRATION
		HashSet<Long> templateConfiguredInOrchestrationProfiles = com.calvodex.wsmfw.apf.orchestration.APFOrchestrationProfileHandler.getMgmtTemplateConfiguredInOrchestrationProfiles(templateList);
		//Fetching the templates which are configured in SYNC 
		HashSet<Long> templatesConfiguredInSync = (HashSet<Long>)APFSyncUtil.getMgmtTemplatesConfiguredInSyncSettings(templateList);
		//Making copy of orch and sync template list
		HashSet<Long> dependentTemplates = new HashSet<>(templateConfiguredInOrchestrationProfiles);
		// Union of both dependent sets, so a template used by orchestration and sync is removed
		// from the list only once.
		dependentTemplates.addAll(templatesConfiguredInSync);
		//Removing the templates which are configured in ORCH or SYNC from templateList
		templateList.removeAll(dependentTemplates);
		try {
			// The IS_SYSTEM = false term means any system template in the list keeps its row, even
			// though the storage loop below still runs for its ID.
			CommonUtil.getPersistenceLite().delete(new Criteria(Column.getColumn("ADSUITemplates", "TEMPLATE_ID"), templateList.toArray(), QueryConstants.IN).and(new Criteria(Column.getColumn("ADSUITemplates", "IS_SYSTEM"),false,QueryConstants.EQUAL)));
			// Storage failures are only logged, because the database rows are already gone and the
			// status should reflect that.
			try
			{
				for(Object o: templateList)
				{
					String objectDFSName = "TEMPLATE_"+o.toString();
					APFDataStorageUtil.removeData(objectDFSName);
				}
			}
			catch(Exception e)
			{
				LOGGER.log(Level.WARNING, "Execption while deleting template from DFS",e);
			}
			// Status reflects only whether some templates were held back by orchestration or sync.
			// It does not reflect how many rows the delete actually removed.
			if (templateConfiguredInOrchestrationProfiles.isEmpty() && templatesConfiguredInSync.isEmpty()) {
				statusObj.put("status", "success");
				statusObj.put("message", "ads.template.management.successfully_deleted_template");
				statusObj.put("icon", "icn-mini-status-alert-correct");
			} else {
				statusObj.put("status", "error");
				statusObj.put("message", "ads.template.management.failed_to_deleted_template_orch");
				statusObj.put("icon", "icn-mini-status-alert-incorrect");
			}
		} catch (Exception e) {
			// Reached when the database delete itself throws; the status then carries the generic
			// delete-failed key.
			LOGGER.log(Level.SEVERE,"Failed to delete template ",e);
			statusObj.put("status", "error");
			statusObj.put("message", "ads.template.management.delete_template_failed");
			statusObj.put("icon", "icn-mini-status-alert-incorrect");
		}
		response.put("statusObj", statusObj);
		return response;
	}

    @Override
	public JSONObject saveTemplate(JSONObject templateObj,HashMap additionalParams) throws Exception {
	    JSONObject response = new JSONObject();
		// additionalParams must carry these keys with these exact types, or a ClassCastException
		// is thrown before anything is saved.
		Boolean isModification = (Boolean) additionalParams.get("IS_MODIFICATION");
		Long categoryId = (Long)additionalParams.get("CATEGORY_ID");              
		JSONObject ruleObj = (JSONObject) additionalParams.get("RULE_OBJ");
		Long executionTypeId = (Long)additionalParams.get("EXECUTION_TYPE_ID");
		Long appInstanceId = (Long)additionalParams.get("APP_INSTANCE_ID");
		String templateName = templateObj.optString("TEMPLATE_NAME","");
		// Collapses whitespace runs and trims before the name check, so "  My   Template " is
		// checked and saved as "My Template".
		templateName = templateName.replaceAll("\\s+"," ").trim();
		// JSONObject.get throws when TEMPLATE_ID is absent, so callers must send the key even for
		// new templates.
		Long templateId = (Long)templateObj.get("TEMPLATE_ID");
		String mgmtAction = (String)additionalParams.get("MGMT_ACTION");
		String entityType = (String)additionalParams.get("ENTITY_TYPE");

		// optBoolean falls back to false, so a missing IS_NEW flag is handled as an edit and runs
		// the system-template check.
		boolean isNew = templateObj.optBoolean("IS_NEW");
		if(!isNew && isSystemTemplate(templateId))
		{
			response.put("status", "error");
			response.put("message", "ads.template.management.errors.cannot_edit_system_template");
			return response;
		}
		// Edits pass their own templateId so that a template can keep its current name.
		if(!isNameAvailable(templateName, mgmtAction, entityType, isNew, templateId)) {
			response.put("status", "error");
			response.put("message", "ads.template.management.errors.template_name_already_exists");
			return response;

		}

		JSONArray selectedDirs = (JSONArray) additionalParams.get("MULTI_DIR_SELECTED_CONFIG_LIST");
		// One converted list is shared by the template and the validator's layout provider, so
		// both see the same directories.
		ArrayList<HashMap<String, Object>> selectedAppConfigInfo = TemplateUtils.convertToSelectedAppConfigInfo(selectedDirs);
		
		APFTemplate template = new APFTemplate();
		ADSResourceBundle rb = I18N.getInstance().getBundle();
		template.setResourceBundle(rb);
		template.setSelectedApplications(selectedAppConfigInfo);
		// Set before init so that init builds the layout in save mode.
		template.getLayoutDataProvider().isSaveTemplate = true;
		template.init(templateObj);
		template.isExecution(false);
		
		ADSTemplateValidator adsTemplateValidator=new ADSTemplateValidator();
		adsTemplateValidator.setExecutionType("TEMPLATE_EDIT");
		APFLayoutDataProvider APFLayoutDataProvider = new APFLayoutDataProvider();
		APFLayoutDataProvider.setTemplateAppConfigDetails(selectedAppConfigInfo);
		adsTemplateValidator.setLayoutDataProvider( APFLayoutDataProvider);
		adsTemplateValidator.setTemplate(template);
		// Validation runs before any transaction begins, so an invalid template writes nothing.
		ValidationResult validationResult = adsTemplateValidator.validateTemplate(template.templateValidationList);		
		
		// A validation failure sets "type" instead of "status" and returns only the first error's
		// message.
		if (!validationResult.isValid()) {
			response.put("type", "validation");
			response.put("message", validationResult.getFirstError().getMessage());
			return response;
		}
		
		try {
			// The template row, category, rule mapping, app-instance mapping and directory list
			// are committed together or rolled back together.
			DataAccess.getTransactionManager().begin();

			template.saveTemplate(true);
			// templateId is read back after the save, so a new template continues with the ID that
			// saveTemplate assigned.
			templateId = template.templateId;

			// update the mapping table and category table.
			CategoryTemplate.saveCategory(categoryId, templateId);
			// Rule mappings are rewritten only when the client flags the rule array as changed.
			// ruleObj must be non-null here, or the catch below rolls the save back.
			if (ruleObj.optBoolean("isRuleArrayUpdated", false)) {
				RulesActionHandler.saveTemplateRuleMapping(ruleObj.getJSONArray("RULE_ARRAY"), templateId);
			}

			// update the template execution details.
			APFTemplateExecutionHandler.updateAppInstanceMapping(isModification,templateId, appInstanceId,executionTypeId);
			//updating the multi directory list
			APFTemplateExecutionHandler.updateTemplateDirectoryList(selectedDirs, templateId);

			try
			{
				// Drops any stored copy under the same "TEMPLATE_<id>" key that deleteTemplates
				// uses. A failure here is logged and does not roll back the save.
				String objectDFSName = "TEMPLATE_"+templateId.toString();
				APFDataStorageUtil.removeData(objectDFSName);
			}
			catch(Exception e)
			{
				LOGGER.log(Level.WARNING, "Execption while saving template to DFS",e);
			}

			DataAccess.getTransactionManager().commit();

			response.put("status", "success");
			response.put("message", "ads.template.management.successfully_saved_template");

		} catch (Exception e) {
			// On failure the transaction is rolled back and the response carries an error status.
			DataAccess.getTransactionManager().rollback();
			// The error response carries no message key, unlike the other failure paths in this
			// method.
			e.printStackTrace();
			response.put("status", "error");
		}

		return response;
	}
/**
 * Copy the Template from one to another.
 */
    @Override
	public JSONObject copyTemplate(Long templateId, String newTemplateName, HashMap additionalParams) throws Exception {

        // Copies a template under a new name. The new template gets the source's category,
        // execution details, app-config mappings and rule mappings.
        JSONObject response = new JSONObject();
        JSONObject statusObj = new JSONObject();
        String errorMessage = null;
        try {
            String mgmtAction = (String) additionalParams.get("MGMT_ACTION");
            String entityType = (String) additionalParams.get("ENTITY_TYPE");
            Criteria ct = new Criteria(new Column("APFTemplateExecutionDetails", "TEMPLATE_ID"), templateId, 0);
            DataObject dataObject = CommonUtil.getPersistence().get("APFTemplateExecutionDetails", ct);
            // Read before the guard checks; its APP_CONFIG_ID and EXECUTION_TYPE_ID are copied
            // onto the new execution-details row.
            Row execRow = dataObject.getFirstRow("APFTemplateExecutionDetails");

            // Checked as a new template with no ID, so any existing template with this name under
            // the same action and entity blocks the copy.
            if(!isNameAvailable(newTemplateName,mgmtAction,entityType,true,null)) {
                errorMessage = "ads.template.management.errors.template_name_already_exists";

            }else if(isSystemTemplate(templateId)) {
                // System templates cannot be copied, and this case reuses the generic copy-failed
                // key.
                errorMessage = "ads.template.management.copy_template_failed";

            }else {
                DataAccess.getTransactionManager().begin();
                ArrayList<HashMap<String, Object>> appConfigList=null;
                // Only multi-directory templates load their selected app configs. For all other
                // templates the selected-applications list stays null.
                Boolean isMultiDirectoryTemplate = APFTemplate.hasMultipleDirectories(templateId);
                if(isMultiDirectoryTemplate) {
                    List<Object> selectedAppConfigs = getSelectedAppConfigs(templateId);
                    appConfigList = TemplateUtils.getApplicationRowMap(selectedAppConfigs, templateId);
                }
                APFTemplate template = new APFTemplate();
                ADSResourceBundle rb = I18N.getInstance().getBundle();
                template.setResourceBundle(rb);
                template.isExecution(true);
                template.setSelectedApplications(appConfigList);
                template.init(templateId);
                // Renaming and marking the template new makes saveTemplate below create a new row,
                // which sets template.templateId to the copy's ID.
                template.setTemplateName(newTemplateName);
                template.setNew(true);
                template.isCopyTemplate = true;
                //Copying Template
                template.applyFieldValues();
                template.saveTemplate(true);
                // The copy goes into the source template's custom category.
                CategoryTemplate.saveCategory(CategoryTemplate.getCustomCategoryId(templateId),template.templateId);
                // Collects the execution-details row and every copied mapping row so that a single
                // add call persists them all inside the transaction.
                WritableDataObject writableDO = new WritableDataObject();
                Row row = new Row("APFTemplateExecutionDetails");
                row.set("APP_CONFIG_ID",execRow.get("APP_CONFIG_ID"));
                row.set("EXECUTION_TYPE_ID",execRow.get("EXECUTION_TYPE_ID"));
                row.set("TEMPLATE_ID",template.templateId);
                writableDO.addRow(row);
                //Copying Template Vs AppConfig Mappings
                ct = new Criteria(new Column("APFAppVsTemplateConfiguration", "TEMPLATE_ID"), templateId, 0);
                dataObject = CommonUtil.getPersistence().get("APFAppVsTemplateConfiguration", ct);

                // Each app-config mapping of the source is duplicated and pointed at the new
                // template ID.
                Iterator<Row> it = dataObject.getRows("APFAppVsTemplateConfiguration");
                while(it.hasNext()){
                    Row appMapRow = it.next();
                    row = new Row("APFAppVsTemplateConfiguration");
                    row.set("TEMPLATE_ID",template.templateId);
                    row.set("APP_ID",appMapRow.get("APP_ID"));
                    row.set("APP_CONFIG_ID",appMapRow.get("APP_CONFIG_ID"));
                    writableDO.addRow(row);
                }

                //Copying Rules Vs Template
                ct = new Criteria(new Column("ADSTemplateVsRuleMapping", "TEMPLATE_ID"), templateId, 0);
                dataObject = CommonUtil.getPersistence().get("ADSTemplateVsRuleMapping", ct);

                // Rule mappings keep their PRIORITY values, so the copy applies rules in the same
                // order.
                if(!dataObject.isEmpty()) {
                    it = dataObject.getRows("ADSTemplateVsRuleMapping");

                    while (it.hasNext()) {
                        Row ruleMapRow = it.next();
                        row = new Row("ADSTemplateVsRuleMapping");
                        row.set("TEMPLATE_ID", template.templateId);
                        row.set("RULE_ID", ruleMapRow.get("RULE_ID"));
                        row.set("PRIORITY", ruleMapRow.get("PRIORITY"));
                        writableDO.addRow(row);
                    }
                }

                // All collected rows are written in one call, after the new template ID exists.
                CommonUtil.getPersistenceLite().add(writableDO);

                DataAccess.getTransactionManager().commit();

                statusObj.put("status", "success");
                statusObj.put("message", "ads.template.management.successfully_copy_template");
                statusObj.put("icon", "icn-mini-status-alert-correct");
            }
        }catch (Exception e){
            // Any exception from the lookups, the checks or the copy steps ends in the copy-failed
            // key.
            DataAccess.getTransactionManager().rollback();
            errorMessage = "ads.template.management.copy_template_failed";
        }
        // errorMessage is set by the name check, the system-template check or the catch. Only the
        // success path leaves it null.
        if(errorMessage !=null) {
            statusObj.put("status", "error");
            statusObj.put("message", errorMessage);
            statusObj.put("icon", "icn-mini-status-alert-incorrect");
        }
        response.put("statusObj",statusObj);
        return response;
	}

    @Override
	public JSONObject updateDefaultSettings(boolean isDefault, Long templateTypeId, Long templateId, HashMap additionalParams) {
	JSONObject response = new JSONObject();
	JSONObject statusObj = new JSONObject();

        try  {
        Long appConfigId = (Long) additionalParams.get("APP_INSTANCE_ID");
        // Unboxing a missing IS_ALL_DOMAIN value throws NullPointerException, which the catch
        // turns into the failed status.
        boolean isAllDomain = (Boolean) additionalParams.get("IS_ALL_DOMAIN");
        Criteria criteria = new Criteria(Column.getColumn("APFUserDefaultTemplate", "TEMPLATE_TYPE_ID"), templateTypeId, 0);
        // Only the current user's non-admin rows are removed. In all-domain mode, rows for every
        // app config of this type are removed.
        criteria = criteria.and(new Criteria(Column.getColumn("APFUserDefaultTemplate", "USER_ID"), UserHandler.getUserId(), 0));
        criteria = criteria.and(new Criteria(Column.getColumn("APFUserDefaultTemplate", "IS_ADMIN"), false, 0));
        if(!isAllDomain){
            criteria = criteria.and(new Criteria(Column.getColumn("APFUserDefaultTemplate", "APP_CONFIG_ID"), appConfigId, 0));
        }
        CommonUtil.getPersistenceLite().delete(criteria);
        if (! isDefault) {
            WritableDataObject writableDO = new WritableDataObject();
            Row row = new Row("APFUserDefaultTemplate");
            row.set("TEMPLATE_TYPE_ID", templateTypeId);
            row.set("DEFAULT_TEMPLATE_ID", templateId);
            row.set("USER_ID", UserHandler.getUserId());
            row.set("IS_ADMIN", false);
            // A null APP_CONFIG_ID marks the default as applying to all domains.
            row.set("APP_CONFIG_ID", (isAllDomain)?null:appConfigId);
            writableDO.addRow(row);
            CommonUtil.getPersistenceLite().add(writableDO);
        }
        statusObj.put("status", "success");
        statusObj.put("message", (isDefault)?"ads.template.management.revoke_default_template_success":"ads.template.management.set_default_template_Success");
        statusObj.put("icon", "icn-mini-status-alert-correct");
	}catch (Exception e){
            statusObj.put("status", "error");
            statusObj.put("message", "ads.template.management.template_default_operation_failed");
            statusObj.put("icon", "icn-mini-status-alert-incorrect");
        }
            response.put("statusObj", statusObj);
	    return response;
	}

	/**
	 * Looks for templates whose type maps to an execution type for the named action and for the
	 * entity whose name equals entityType in lower case, and whose name equals templateName. A
	 * null entityType throws NullPointerException at toLowerCase.
	 */
	public static boolean isNameAvailable(String templateName, String mgmtAction, String entityType, boolean isNew, Long templateId) throws DataAccessException {
		SelectQuery query = new SelectQueryImpl(Table.getTable("ADSUITemplates"));
		query.addSelectColumn(new Column("ADSUITemplates", "TEMPLATE_ID"));
		query.addSelectColumn(new Column("ADSUITemplates", "TEMPLATE_NAME"));
		Join joinQuery1 = new Join("ADSUITemplates", "ADSUITemplateTypes",
				new String[] { "TEMPLATE_TYPE_ID" }, new String[] { "TEMPLATE_TYPE_ID" }, Join.INNER_JOIN);
		Join joinQuery2 = new Join("ADSUITemplateTypes", "APFTemplateExecutionTypes",
				new String[] { "TEMPLATE_TYPE_ID" }, new String[] { "TEMPLATE_TYPE_ID" }, Join.INNER_JOIN);

		query.addJoin(joinQuery1);
		query.addJoin(joinQuery2);

		SelectQuery subQuery1 = new SelectQueryImpl(Table.getTable("APFActions"));
		subQuery1.addSelectColumn(new Column("APFActions", "ACTION_ID"));
		Join joinQuery3 = new Join("APFActions", "APFTemplateExecutionTypes", new String[] { "ACTION_ID" },
				new String[] { "ACTION_ID" }, Join.INNER_JOIN);
		subQuery1.addJoin(joinQuery3);
		subQuery1.setCriteria(new Criteria(new Column("APFActions", "ACTION_NAME"), mgmtAction, QueryConstants.EQUAL));

		SelectQuery subQuery2 = new SelectQueryImpl(Table.getTable("APFEntity"));
		Join joinQuery4 = new Join("APFEntity", "APFAppVsEntity", new String[] { "ENTITY_ID" },
				new String[] { "ENTITY_ID" }, Join.INNER_JOIN);
		subQuery2.addJoin(joinQuery4);
		subQuery2.setCriteria(
				new Criteria(new Column("APFEntity", "ENTITY_NAME"), entityType.toLowerCase(), QueryConstants.EQUAL));
		Join joinQuery5 = new Join("APFAppVsEntity", "APFTemplateExecutionTypes", new String[] { "APP_ENTITY_ID" },
				new String[] { "APP_ENTITY_ID" }, Join.INNER_JOIN);

		subQuery2.addSelectColumn(new Column("APFAppVsEntity", "APP_ENTITY_ID"));
		subQuery2.addJoin(joinQuery5);

		// Both subqueries feed IN conditions, so a name clash counts only within the same action
		// and entity combination.
		Criteria criteria = new Criteria(Column.getColumn("APFTemplateExecutionTypes", "ACTION_ID"),
				new DerivedColumn("ACTION_ID", subQuery1), QueryConstants.IN)
				.and(new Criteria(Column.getColumn("APFTemplateExecutionTypes", "APP_ENTITY_ID"),
						new DerivedColumn("APP_ENTITY_ID", subQuery2), QueryConstants.IN)
						.and(new Criteria(Column.getColumn("ADSUITemplates", "TEMPLATE_NAME"), templateName,
								QueryConstants.EQUAL, false)));
		query.setCriteria(criteria);

		DataObject dataObject = CommonUtil.getPersistenceLite().get(query);
		// No match means the name is free for both new and existing templates.
		if (dataObject.isEmpty())
			return true;
		else if (!isNew) {
			// For an edit only the first matching row is compared. Example: editing template 12
			// whose own row is the only match returns true, while a match on template 15 returns
			// false.
			Row row = dataObject.getRow("ADSUITemplates");
			if (row.get("TEMPLATE_ID").equals(templateId))
				return true;
			else
				return false;
		} else
			return false;
	}

	/**
	 * Returns true only when a row exists with this ID and IS_SYSTEM set to true, so an unknown ID
	 * counts as not system.
	 */
	private static boolean isSystemTemplate(Long templateId)
	{
		Criteria c = new Criteria(Column.getColumn("ADSUITemplates", "TEMPLATE_ID"), templateId, QueryConstants.EQUAL);
		c = c.and(new Criteria(Column.getColumn("ADSUITemplates", "IS_SYSTEM"), true, QueryConstants.EQUAL));
		Row firstRow = DBUtil.getFirstRow("ADSUITemplates", c);
		if(firstRow != null)
			return true;
		return false;
	}

	/**
	 * Returns the APP_CONFIG_ID of each app-config mapping row for the template, or an empty list
	 * when there are none. copyTemplate uses it for multi-directory sources.
	 */
	public static List<Object>  getSelectedAppConfigs(Long templateId) throws DataAccessException {
	    List<Object> selectedDirs = new ArrayList<>();
	    Criteria criteria = new Criteria(Column.getColumn("APFAppVsTemplateConfiguration", "TEMPLATE_ID"), templateId, QueryConstants.EQUAL);
	    DataObject dataObject = CommonUtil.getPersistenceLite().get("APFAppVsTemplateConfiguration", criteria);
	    // A null criteria returns every fetched row, and the fetch was already filtered by
	    // TEMPLATE_ID.
	    Iterator<Row> iteratorRows = dataObject.getRows("APFAppVsTemplateConfiguration", (Criteria) null);
	    while (iteratorRows.hasNext())
	    {
	    	Row row = iteratorRows.next();
	    	selectedDirs.add(row.get("APP_CONFIG_ID"));
	    }
	    return selectedDirs;
    }


}
