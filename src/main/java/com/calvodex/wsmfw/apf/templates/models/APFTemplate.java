/*
 * Models one template as read from a pre-fetched DataObject and renders it as JSON for UI and REST
 * responses. The constructor copies the template row's columns. It then resolves, all from rows
 * already held in that same DataObject, the template's category, its linked app configurations
 * with their mandatory flags, the apps of its template type, its primary app configuration and
 * whether it is a user default. The JSON methods combine these fields with localized names from
 * the resource bundle and with app-configuration names looked up through APFApplicationUtil.
 */
package com.calvodex.wsmfw.apf.templates.models;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.exception.ADSException;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.wsmfw.apf.applications.APFApplicationUtil;
import com.calvodex.wsmfw.apf.util.APFDateTimeUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class APFTemplate {

    private static final Logger LOGGER = Logger.getLogger(APFTemplate.class.getName());
    private Long templateId;
    private String templateName;
    private String templateTitle;
    private String description;
    private Long templateTypeId;
    private Long createdBy;
    private Long whenCreated;
    private Long whenModified;
    private Boolean isDefault;
    private Boolean isSystem;
    private Boolean isMultiDirTemplate;

    private String category;
    /**
     * Holds the explicitly linked app configurations; when this is empty, the template applies to
     * every app configuration of the apps in appIds.
     */
    private Set<Long> appConfigIds;
    /**
     * Holds the apps allowed for the template's type, filled from APFTemplateExecutionTypes.
     */
    private Set<Long> appIds;
    //AppConfigId vs isMandatory mapping.
    private HashMap<Long, Boolean> appConfigIdVsIsMandatory;
    private Long primaryAppConfigId;

    /**
     * All fields are set by init, which only reads rows from templatesDO. The category,
     * app-configuration, execution-type, execution-detail and user-default rows must therefore
     * already be loaded there.
     */
    public APFTemplate(Row templateRow, DataObject templatesDO) throws Exception {
        init(templateRow, templatesDO);
    }

    public Long getTemplateId() {
        return templateId;
    }

    /**
     * Get the template name corresponding to the locale for predefined templates.
     * In case of a failure to retrieve the localized name, the key is returned.
     */
    public String getTemplateName() {
        // templateName is treated as a resource-bundle key; if the bundle or the key lookup
        // throws, the stored value is returned unchanged.
        try {
            ADSResourceBundle rb = I18N.getInstance().getBundle();
            return rb.getString(templateName);

        } catch (Exception exception) {
            return templateName;
        }
    }

    public String getTemplateTitle() {
        return templateTitle;
    }

    public String getDescription() {
        return description;
    }

    public Long getTemplateTypeId() {
        return templateTypeId;
    }

    public Long getCreatedBy() {
        return createdBy;
    }

    public Long getWhenCreated() {
        return whenCreated;
    }

    public Long getWhenModified() {
        return whenModified;
    }

    public Boolean getIsDefault() {
        return isDefault;
    }

    public Boolean getIsSystem() {
        return isSystem;
    }

    public Boolean getMultiDirTemplate() {
        return isMultiDirTemplate;
    }

    /**
     * Callers get a read-only view, and any attempt to modify it throws
     * UnsupportedOperationException.
     */
    public Set<Long> getAppConfigIds() {
        return Collections.unmodifiableSet(appConfigIds);
    }

    public Set<Long> getAppIds() {
        return Collections.unmodifiableSet(appIds);
    }

    public String getCategory() {
        try {
            // A null category returns null before the bundle is touched; otherwise the category is
            // localized in the same way as the template name.
            if (Objects.isNull(category)) {
                return null;
            }
            ADSResourceBundle rb = I18N.getInstance().getBundle();
            return rb.getString(category);

        } catch (Exception exception) {
            return category;
        }
    }

    public Boolean isAppConfigMandatory(Long appConfigId) {
        // A missing entry and a null flag both count as not mandatory, so the result is never
        // null.
        Boolean isMandatory = appConfigIdVsIsMandatory.get(appConfigId);
        return Objects.nonNull(isMandatory) && isMandatory;
    }

    public Long getPrimaryAppConfigId() {
        return primaryAppConfigId;
    }

    private void init(Row templateRow, DataObject templatesDO) throws Exception {
        this.templateId = (Long) templateRow.get("TEMPLATE_ID");
        this.templateName = (String) templateRow.get("TEMPLATE_NAME");
        this.templateTypeId = (Long) templateRow.get("TEMPLATE_TYPE_ID");
        this.templateTitle = (String) templateRow.get("TEMPLATE_TITLE");
        this.description = (String) templateRow.get("DESCRIPTION");
        this.createdBy = (Long) templateRow.get("CREATED_BY");
        this.whenCreated = (Long) templateRow.get("WHEN_CREATED");
        this.whenModified = (Long) templateRow.get("WHEN_MODIFIED");
        this.isSystem = (Boolean) templateRow.get("IS_SYSTEM");

        // The category is found in two steps, first the mapping row and then the category row; a
        // missing row at either step only logs a warning and leaves category null.
        Criteria templateCategoryMappingCriteria = new Criteria(Column.getColumn("ADSTemplateCategoryMapping", "TEMPLATE_ID"), this.templateId, QueryConstants.EQUAL);
        Row templateCategoryMappingRow = templatesDO.getRow("ADSTemplateCategoryMapping", templateCategoryMappingCriteria);

        Long categoryId = null;
        if (Objects.isNull(templateCategoryMappingRow)) {
            LOGGER.log(Level.WARNING, "Template category mapping not found for template id: " + this.templateId);
        } else {
            categoryId = templateCategoryMappingRow.getLong("TEMPLATE_CATEGORY_ID");
        }

        if (Objects.nonNull(categoryId)) {
            Criteria templateCategoryCriteria = new Criteria(Column.getColumn("ADSTemplateCategory", "TEMPLATE_CATEGORY_ID"), categoryId, QueryConstants.EQUAL);
            Row templateCategoryRow = templatesDO.getRow("ADSTemplateCategory", templateCategoryCriteria);
            if (Objects.isNull(templateCategoryRow)) {
                LOGGER.log(Level.WARNING, "Template category not found for category id: " + categoryId);
            } else {
                this.category = (String) templateCategoryRow.getString("CATEGORY_NAME");
            }
        }

        // The collections are created before the loops, so the getters and JSON methods get empty
        // collections rather than null when no rows match.
        this.appConfigIds = new HashSet<>();
        this.appIds = new HashSet<>();
        this.appConfigIdVsIsMandatory = new HashMap<>();

        Criteria appConfigsCriteria = new Criteria(Column.getColumn("APFAppVsTemplateConfiguration", "TEMPLATE_ID"), this.templateId, QueryConstants.EQUAL);
        Iterator<Row> appVsTemplatesItr = templatesDO.getRows("APFAppVsTemplateConfiguration", appConfigsCriteria);
        while (appVsTemplatesItr.hasNext()) {
            Row appVsTemplateRow = appVsTemplatesItr.next();
            Long appConfigId = appVsTemplateRow.getLong("APP_CONFIG_ID");
            // If an APP_CONFIG_ID repeats, the map keeps the flag of the last row read, while the
            // set keeps a single entry.
            Boolean isMandatory = (Boolean) appVsTemplateRow.getBoolean("IS_MANDATORY_DIRECTORY");
            this.appConfigIds.add(appConfigId);
            this.appConfigIdVsIsMandatory.put(appConfigId, isMandatory);
        }

        Criteria appIdsCriteria = new Criteria(Column.getColumn("APFTemplateExecutionTypes", "TEMPLATE_TYPE_ID"), this.templateTypeId, QueryConstants.EQUAL);
        Iterator<Row> executionTypesItr = templatesDO.getRows("APFTemplateExecutionTypes", appIdsCriteria);
        while (executionTypesItr.hasNext()) {
            Row executionTypesRow = executionTypesItr.next();
            Long appId = executionTypesRow.getLong("APP_ID");
            this.appIds.add(appId);
        }

        // A template is multi-directory when it has more than one explicit app config or, when
        // none are linked, more than one app. For example, no configs with apps {5, 7} gives true,
        // while one config gives false whatever the apps are.
        this.isMultiDirTemplate = this.appConfigIds.isEmpty() ? this.appIds.size() > 1 : this.appConfigIds.size() > 1;

        // This runs after the multi-directory check and adds nothing to appConfigIds, so the
        // primary configuration only affects the mandatory map and primaryAppConfigId.
        Criteria primaryAppConfigCriteria = new Criteria(Column.getColumn("APFTemplateExecutionDetails", "TEMPLATE_ID"), this.templateId, QueryConstants.EQUAL);
        Iterator<Row> executionDetailsItr = templatesDO.getRows("APFTemplateExecutionDetails", primaryAppConfigCriteria);
        while (executionDetailsItr.hasNext()) {
            Row executionDetailsRow = executionDetailsItr.next();
            Long primaryAppConfigId = executionDetailsRow.getLong("APP_CONFIG_ID");
            // A primary configuration is always mandatory, overriding a false
            // IS_MANDATORY_DIRECTORY read above; when there are several rows, the last one read
            // becomes primaryAppConfigId.
            this.appConfigIdVsIsMandatory.put(primaryAppConfigId, true);
            this.primaryAppConfigId = primaryAppConfigId;
        }

        // System templates are never default. For any other template, isDefault is true only when
        // getRow on APFUserDefaultTemplate, given the template row, returns a row.
        if (Objects.nonNull(this.isSystem) && this.isSystem) {
            this.isDefault = false;
        } else {
            Row defaultTemplateRow = templatesDO.getRow("APFUserDefaultTemplate", templateRow);
            if (Objects.nonNull(defaultTemplateRow)) {
                this.isDefault = true;
            } else {
                this.isDefault = false;
            }
        }
    }

    /**
     * When there are no explicit configurations, every configuration of each allowed app is
     * listed, skipping apps for which APFApplicationUtil returns null. Each entry comes from
     * getDirectoryDetails, so a single configuration without a name makes the whole call throw
     * ADSException.
     */
    public JSONArray getDirectoriesDetails() {
        JSONArray directories = new JSONArray();

        if (this.appConfigIds.isEmpty()) {
            for (Long appId : this.appIds) {
                List<Long> appConfigIds = APFApplicationUtil.getAppConfigIds(appId);
                if (Objects.isNull(appConfigIds)) {
                    continue;
                }
                for (Long appConfigId : appConfigIds) {
                    directories.put(getDirectoryDetails(appConfigId));
                }
            }
        } else {
            for (Long appConfigId : this.appConfigIds) {
                directories.put(getDirectoryDetails(appConfigId));
            }
        }

        return directories;
    }

    public JSONObject getDirectoryDetails(Long appConfigId) {
        JSONObject directory = new JSONObject();
        // isPrimary is written only when true; for other configurations the key is absent rather
        // than false.
        if (Objects.nonNull(this.primaryAppConfigId) && this.primaryAppConfigId.equals(appConfigId)) {
            directory.put("isPrimary", true);
        }
        directory.put("isMandatory", this.isAppConfigMandatory(appConfigId));
        directory.put("id", appConfigId.toString());

        // A missing configuration name is treated as an error rather than an empty name, so the
        // caller gets ADSException instead of a partial entry.
        String appConfigName = APFApplicationUtil.getAppConfigName(appConfigId);
        if (Objects.isNull(appConfigName)) {
            throw new ADSException("AppConfig name not found for appConfigId: " + appConfigId);
        }

        directory.put("name", appConfigName);
        return directory;
    }

    public JSONObject toJSON() {
        JSONObject jsonObject = new JSONObject();
        // IDs are sent as strings, and a null timestamp or creator becomes "-".
        jsonObject.put("templateId", String.valueOf(templateId));
        jsonObject.put("templateName", getTemplateName());
        jsonObject.put("templateTitle", templateTitle);
        jsonObject.put("templateTypeId", String.valueOf(templateTypeId));
        jsonObject.put("description", description);
        jsonObject.put("whenCreated", Objects.isNull(whenCreated) ? "-" : String.valueOf(whenCreated));
        jsonObject.put("createdBy", Objects.isNull(createdBy) ? "-" : String.valueOf(createdBy));
        jsonObject.put("whenModified", Objects.isNull(whenModified) ? "-" : String.valueOf(whenModified));
        jsonObject.put("isDefault", isDefault);
        jsonObject.put("isSystem", isSystem);
        jsonObject.put("isMultiDirTemplate", isMultiDirTemplate);
        jsonObject.put("category", this.getCategory());
        return jsonObject;
    }

    /**
     * Unlike toJSON, timestamps become ISO date-time strings, a null description or category
     * becomes JSONObject.NULL, and directory details are included, which can throw ADSException as
     * in getDirectoriesDetails.
     */
    public JSONObject toRestJSON() {
        JSONObject restJSON = new JSONObject();
        restJSON.put("id", String.valueOf(templateId));
        restJSON.put("name", getTemplateName());
        restJSON.put("description", Objects.isNull(description) ? JSONObject.NULL : description);
        restJSON.put("isDefault", isDefault);
        restJSON.put("createdTime", Objects.isNull(whenCreated) ? "-" : APFDateTimeUtil.getISODateTime(whenCreated.longValue()));
        restJSON.put("lastModifiedTime", Objects.isNull(whenModified) ? "-" : APFDateTimeUtil.getISODateTime(whenModified.longValue()));
        restJSON.put("createdBy", Objects.isNull(createdBy) ? "-" : String.valueOf(createdBy));
        restJSON.put("isMultiDirTemplate", isMultiDirTemplate);
        restJSON.put("category", Objects.isNull(category) ? JSONObject.NULL : this.getCategory());
        restJSON.put("isUserDefined", !isSystem);
        restJSON.put("directories", this.getDirectoriesDetails());
        return restJSON;
    }

    @Override
    public String toString() {
        // Uses the localized template name and leaves out category and app-configuration data.
        return "Template{" +
                "templateId=" + templateId +
                ", templateName='" + this.getTemplateName() + '\'' +
                ", templateTitle='" + templateTitle + '\'' +
                ", description='" + description + '\'' +
                ", templateTypeId=" + templateTypeId +
                ", createdBy=" + createdBy +
                ", whenCreated=" + whenCreated +
                ", whenModified=" + whenModified +
                ", isDefault=" + isDefault +
                ", isSystem=" + isSystem +
                '}';
    }
}
