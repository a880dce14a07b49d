/*
 * Loads one template for editing and configures it from optional JSON parameters before it
 * initialises. getTemplate builds the template, flags it as non-execution and attaches the current
 * I18N bundle. When parameters are present, it reads the primary app ID and, for multi-directory
 * templates, a configuration ID whose linked applications it resolves via getSelectedAppConfigs.
 * All setters run before init and applyFieldValues, and any failure comes back as an unchecked
 * RuntimeException wrapping the cause.
 */
package com.calvodex.wsmfw.apf.templates.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.templates.APFTemplate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;

import org.json.JSONObject;

public class TemplateManager {
    /**
     * With an empty Optional, only the bundle and the execution flag are set, so the
     * multi-directory flag, app IDs and selected applications stay untouched.
     */
    public static APFTemplate getTemplate(Long templateId, Optional<JSONObject> templateParams) {
        try {
            APFTemplate template = new APFTemplate(templateId);
            ResourceBundle resourceBundle = I18N.getInstance().getBundle();
            template.setResourceBundle(resourceBundle);
            template.isExecution(false);
            if (templateParams.isPresent()) {
                JSONObject params = templateParams.get();
                Boolean isMultiDirectoryTemplate = APFTemplate.hasMultipleDirectories(templateId);
                template.isMultiDirectory(isMultiDirectoryTemplate);
                if (params.has("APP_ID")) {
                    template.setPrimaryAppId(params.getLong("APP_ID"));
                }
                ArrayList<HashMap<String, Object>> selectedApplications = null;
                List<Object> applicationConfigIds = null;
                // Applications are resolved only when the template spans several directories and
                // the caller named a configuration, so a single-directory template ignores
                // APP_CONFIG_ID entirely.
                if (isMultiDirectoryTemplate && params.has("APP_CONFIG_ID")) {
                    Long appConfigId = params.getLong("APP_CONFIG_ID");
                    template.setAppConfigId(appConfigId);
                    applicationConfigIds = getSelectedAppConfigs(templateId);
                    // With no stored directory links for the template, the list falls back to just
                    // the caller's configuration ID and the lookup gets a null template ID.
                    // Otherwise the stored links are used with the template ID.
                    if(applicationConfigIds.isEmpty()){
                        applicationConfigIds.add(appConfigId);
                        selectedApplications = com.calvodex.wsmfw.apf.templates.TemplateUtils.getApplicationRowMap(applicationConfigIds, null, appConfigId);
                    }else{
                        selectedApplications = com.calvodex.wsmfw.apf.templates.TemplateUtils.getApplicationRowMap(applicationConfigIds, templateId, appConfigId);
                    }
                }
                // An empty or absent result leaves the template's selected applications unset
                // rather than set to an empty list.
                if (!Objects.isNull(selectedApplications) && !selectedApplications.isEmpty()) {
                    template.setSelectedApplications(selectedApplications);
                }
            }
            template.init();
            template.applyFieldValues();
            return template;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }



    /**
     * Returns the raw APP_CONFIG_ID values of every APFAppVsTemplateConfiguration row for the
     * template, or an empty mutable list when none exist; getTemplate relies on that mutability to
     * append its fallback ID.
     */
    public static List<Object> getSelectedAppConfigs(Long templateId) throws DataAccessException {
        List<Object> selectedDirs = new ArrayList<>();
        Criteria crit = new Criteria(Column.getColumn("APFAppVsTemplateConfiguration","TEMPLATE_ID"),templateId,QueryConstants.EQUAL);
        DataObject dataObject = CommonUtil.getPersistenceLite().get("APFAppVsTemplateConfiguration", crit);
        Iterator<Row> iteratorRows = dataObject.getRows("APFAppVsTemplateConfiguration",(Criteria) null);
        while(iteratorRows.hasNext()){
            Row row = iteratorRows.next();
            selectedDirs.add(row.get("APP_CONFIG_ID"));
        }
        return selectedDirs;
    }
}
