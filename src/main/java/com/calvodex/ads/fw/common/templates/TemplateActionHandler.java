/*
 * Handles template management requests and returns JSON replies whose messages are resource keys.
 * Saving builds a Template from JSON, validates it and writes it inside a transaction. Copying
 * loads a stored template by id, renames it and saves it as new. Deleting removes non-system
 * templates by id, and updating the default flag toggles one template's default status within its
 * template type. Save puts status and message at the top level of the reply, while the other three
 * wrap them, plus an icon, in a statusObj entry.
 */
package com.calvodex.ads.fw.common.templates;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.templates.validation.ADSTemplateValidator;
import com.calvodex.ads.fw.common.templates.validation.ValidationResult;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class TemplateActionHandler {

    protected static final Logger LOGGER = Logger.getLogger(TemplateActionHandler.class.getName());

    /**
     * Builds the template from the JSON and validates it before any transaction is opened, so an
     * invalid template writes nothing; the reply then carries only the first validation error's
     * message.
     */
    public JSONObject saveTemplate(JSONObject templateObj, HashMap additionalParams) throws Exception {
        JSONObject response = new JSONObject();
        boolean templateNameAvl = true;
        if (templateNameAvl) {
            Template template = new Template();
            ADSResourceBundle rb = I18N.getInstance().getBundle();
            template.setResourceBundle(rb);
            // The resource bundle and the save flag are set before init, so both are already in
            // place while init reads the JSON.
            template.getLayoutDataProvider().isSaveTemplate = true;
            template.init(templateObj);
            ADSTemplateValidator adsTemplateValidator = new ADSTemplateValidator();
            adsTemplateValidator.setTemplate(template);
            ValidationResult validationResult = adsTemplateValidator.validateTemplate();
            if (!validationResult.isValid()) {
                response.put("status", "error");
                response.put("message", validationResult.getFirstError().getMessage());
            } else {
                try {
                    // Saving and setting the creator share one transaction; any exception rolls it
                    // back and is logged rather than thrown.
                    DataAccess.getTransactionManager().begin();
                    template.saveTemplate(true);
                    template.setCreatedBy(UserHandler.getUserId());
                    DataAccess.getTransactionManager().commit();
                    response.put("status", "success");
                    // The message is returned as a resource key rather than being resolved through
                    // rb.
                    response.put("message", "ads.template.management.successfully_saved_template");
                } catch (Exception e) {
                    DataAccess.getTransactionManager().rollback();
                    LOGGER.log(Level.SEVERE, e.getMessage(), e);
                }
            }
        } else
        {
            response.put("status", "error");
            response.put("message", "ads.template.management.errors.template_name_already_exists");
        }
        return response;
    }

    /**
     * Loads the stored template, renames it, marks it as a new copy and saves it, all in one
     * transaction. Any failure, including one while loading, rolls back and yields an error
     * statusObj instead of throwing.
     */
    public JSONObject copyTemplate(Long templateId, String newTemplateName, HashMap additionalParams) throws Exception {
        JSONObject response = new JSONObject();
        JSONObject statusObj = new JSONObject();
        try {
            boolean templateNameAvl = true;
            if (templateNameAvl) {
                DataAccess.getTransactionManager().begin();
                Template template = new Template();
                ADSResourceBundle rb = I18N.getInstance().getBundle();
                template.setResourceBundle(rb);
                template.isExecution(true);
                template.init(templateId);

                // Renaming and marking the template new must follow init, which fills it from the
                // stored id, and must come before saveTemplate, so that the save sees a new
                // template under the new name.
                template.setTemplateName(newTemplateName);
                template.setNew(true);
                template.isCopyTemplate = true;
                template.applyFieldValues();

                template.saveTemplate(true);

                DataAccess.getTransactionManager().commit();

                statusObj.put("status", "success");
                statusObj.put("message", "ads.template.management.successfully_copy_template");
                statusObj.put("icon", "icn-mini-status-alert-correct");
            } else {
                statusObj.put("status", "error");
                statusObj.put("message", "ads.template.management.errors.template_name_already_exists");
                statusObj.put("icon", "icn-mini-status-alert-incorrect");
            }
        } catch (Exception e) {
            DataAccess.getTransactionManager().rollback();

            statusObj.put("status", "error");
            statusObj.put("message", "ads.template.management.copy_template_failed");
            statusObj.put("icon", "icn-mini-status-alert-incorrect");
        }
        response.put("statusObj", statusObj);
        return response;
    }

    /**
     * Deletes, in one call, every template whose id is in the list and whose IS_SYSTEM is false,
     * so system templates in the list are left in place while the reply still reports success. For
     * example, with ids [5, 9] where 9 is a system template, only 5 is removed.
     */
    public JSONObject deleteTemplates(List templateList) {
        JSONObject response = new JSONObject();
        JSONObject statusObj = new JSONObject();
        try {
            CommonUtil.getPersistenceLite().delete(new Criteria(Column.getColumn("ADSUITemplates", "TEMPLATE_ID"), templateList.toArray(), QueryConstants.IN)
                    .and(new Criteria(Column.getColumn("ADSUITemplates", "IS_SYSTEM"), false, QueryConstants.EQUAL)));
            statusObj.put("status", "success");
            statusObj.put("message", "ads.template.management.successfully_deleted");
            statusObj.put("icon", "icn-mini-status-alert-correct");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to delete template ", e);
            statusObj.put("status", "error");
            statusObj.put("message", "ads.template.management.delete_template_failed");
            statusObj.put("icon", "icn-mini-status-alert-incorrect");
        }
        response.put("statusObj", statusObj);
        return response;
    }

    /**
     * isDefault is the template's current state: true revokes its default flag, while false makes
     * it the default of templateTypeId and clears the flag on that type's existing default row.
     * Both edits are written by one update call.
     */
    public JSONObject updateDefaultSettings(boolean isDefault, Long templateTypeId, Long templateId, HashMap additionalParams) {
        JSONObject response = new JSONObject();
        JSONObject statusObj = new JSONObject();
        try {
            Criteria ct = new Criteria(Column.getColumn("ADSUITemplates", "IS_DEFAULT"), true, QueryConstants.IN).and(new Criteria(Column.getColumn("ADSUITemplates", "TEMPLATE_TYPE_ID"), templateTypeId, QueryConstants.EQUAL));
            Criteria tempIdCrt = new Criteria(Column.getColumn("ADSUITemplates", "TEMPLATE_ID"), templateId, QueryConstants.IN);

            // One fetch loads the target row plus any default row of the same type, so both can be
            // edited in the same DataObject; the target row is then picked out with tempIdCrt.
            DataObject dataObject = CommonUtil.getPersistenceLite().get("ADSUITemplates", ct.or(tempIdCrt));
            Row row = dataObject.getRow("ADSUITemplates", tempIdCrt);
            if (isDefault) {
                row.set("IS_DEFAULT", false);
            } else {
                row.set("IS_DEFAULT", true);
                // The current default of this template type, if any, stops being the default
                Row newDefaultRow = dataObject.getRow("ADSUITemplates", ct);
                if (newDefaultRow != null) {
                    newDefaultRow.set("IS_DEFAULT", false);
                    dataObject.updateRow(newDefaultRow);
                }
            }
            dataObject.updateRow(row);
            CommonUtil.getPersistence().update(dataObject);

            statusObj.put("status", "success");
            // The success key depends on which direction was taken. Any exception, such as a null
            // row when templateId matches nothing, gives the shared failure key.
            statusObj.put("message", isDefault ? "ads.template.management.revoke_default_template_success" : "ads.template.management.set_default_template_Success");
            statusObj.put("icon", "icn-mini-status-alert-correct");

        } catch (Exception e) {
            statusObj.put("status", "error");
            statusObj.put("message", "ads.template.management.template_default_operation_failed");
            statusObj.put("icon", "icn-mini-status-alert-incorrect");
        }
        response.put("statusObj", statusObj);
        return response;
    }
}
