/*
 * Builds per-directory input data for a task that targets several selected directories.
 * processInputData reads the selected APP_CONFIG_IDs from the multi-directory config data and
 * creates one task-object row, whose generated UNIQUE_ID is shared by all directories. For each
 * directory it maps every relevant component value to that directory's attribute name and writes
 * one entity-details file. The directory names collected in configDirs become the request's
 * processed data, and the row is persisted only after all files are written. Any failure inside
 * the try is rethrown as DataError.
 */
package com.calvodex.wsmfw.apf.mgmtfw.processmanagement.inputdata.single;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.templates.ADSTemplateComponentContainer;
import com.calvodex.ads.fw.common.templates.TemplateComponent;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.mgmtfw.api.MgmtFwEntityObject;
import com.calvodex.wsmfw.apf.mgmtfw.api.MgmtFwTaskRequest;
import com.calvodex.wsmfw.apf.mgmtfw.common.MgmtFwEntityDetails;
import com.calvodex.wsmfw.apf.mgmtfw.exceptions.MgmtFwException;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.Management;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.inputdata.MgmtFwTemplateDataValidator;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.inputdata.utils.MgmtFwDataProcessorUtils;
import com.calvodex.wsmfw.apf.mgmtfw.utils.TemplateDataFileHandler;
import com.calvodex.wsmfw.apf.templates.APFTemplateComponentService;
import com.calvodex.wsmfw.apf.templates.templatecomponent.PasswordComponent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * <p>
 * Processes the template input data of a task for every selected directory and writes it to the task input data files.
 *
 */

public class MgmtFwEntityMultiTemplateDataProcessor extends MgmtFwTemplateDataValidator<ADSTemplateComponentContainer> {

    /**
     * Recomputed on every processInputData call. It is true only for USER_UPDATE, which switches
     * the component filter and fills in the user id.
     */
    boolean isUpdate = false;
    /**
     * Keyed by APP_CONFIG_ID, with APP_NAME and APP_CONFIG_ID entries. Because it is an instance
     * field, entries from earlier calls on the same instance remain and are included in the
     * processed data.
     */
    HashMap<Long, HashMap<String, Object>> configDirs = new HashMap<>();

    @Override
    public void processInputData(Long taskId, Management mgmtObj, MgmtFwTaskRequest taskRequest) {
        // These two statements sit outside the try. A pre-processed value that is not a container,
        // or a null management id, therefore escapes without being wrapped in DataError.
        ADSTemplateComponentContainer componentContainer = (ADSTemplateComponentContainer) taskRequest.getPreProcessedData();
        isUpdate = taskRequest.getManagementId().equals("USER_UPDATE");

        try {
            List<Long> appConfigIds = new ArrayList<>();
            // Entries without SELECTED, or with SELECTED false, are skipped. List order is kept,
            // and it decides which directory supplies the shared password.
            for (Object appObject : taskRequest.getMultiDirectoryConfigData()) {
                JSONObject appJsonObj = (JSONObject) appObject;
                if (appJsonObj.has("SELECTED")) {
                    if (appJsonObj.getBoolean("SELECTED")) {
                        appConfigIds.add(appJsonObj.getLong("APP_CONFIG_ID"));
                    }
                }
            }

            DataObject dataObject = CommonUtil.getPersistence().constructDataObject();

            Long userId = null;
            if (isUpdate) {
                // Updates act on the first selected user object, so the selection must hold at
                // least one user.
                userId = taskRequest.getSelectedObjects().getUserObjects().get(0).getUserId();
            }
            Row taskObjectRow = new Row(mgmtObj.getTableNameByObjectType());
            taskObjectRow.set("TASK_ID", taskId);
            taskObjectRow.set("USER_ID", userId);
            taskObjectRow.set("APP_INSTANCE_ID", taskRequest.getSourceConfigId());
            dataObject.addRow(taskObjectRow);
            // Fills UNIQUE_ID in memory so the id can go into each file. The row is added to
            // persistence only at the end.
            DataAccess.fillGeneratedValues(dataObject);
            Long uniqueId = (Long) taskObjectRow.get("UNIQUE_ID");

            // The password of the first directory is reused for all others.
            HashMap<String, Object> password = null;
            for (Long appConfigId : appConfigIds) {
                // Finds the first config entry with this APP_CONFIG_ID to record its APP_NAME. An
                // id already in configDirs is not looked up again.
                if (!configDirs.containsKey(appConfigId)) {
                    for (Object appObject : taskRequest.getMultiDirectoryConfigData()) {
                        JSONObject appJsonObj = (JSONObject) appObject;
                        Long appInstanceId = appJsonObj.getLong("APP_CONFIG_ID");
                        if (appConfigId.equals(appInstanceId)) {
                            HashMap<String, Object> appMap = new HashMap<>();
                            appMap.put("APP_NAME", appJsonObj.getString("APP_NAME"));
                            appMap.put("APP_CONFIG_ID", appConfigId);
                            configDirs.put(appConfigId, appMap);
                            break;
                        }
                    }
                }

                // Fetched per directory because the same component attribute can have a different
                // attribute name in each directory.
                HashMap<Long, HashMap<Long, String>> componentAttributeMap = TemplateDataFileHandler.getComponentAttributeMap(componentContainer, appConfigId);
                HashMap<String, Object> attributeMap = new HashMap<>();
                HashMap<Long, Object> attributeValueMap;
                for (Long componentId : componentContainer.keySet()) {
                    TemplateComponent templateComponent = componentContainer.get(componentId);
                    // && binds tighter than ||. On update only components whose native value was
                    // modified are kept; otherwise only non-empty ones are kept.
                    if (isUpdate && !templateComponent.isNativeValueModified() || !isUpdate && templateComponent.isEmptyValue()) {
                        continue;
                    }
                    attributeValueMap = ((APFTemplateComponentService) templateComponent.getTemplateComponentService()).getAttributeValue(templateComponent);

                    for (Long attributeId : attributeValueMap.keySet()) {
                        Object attributeValue = attributeValueMap.get(attributeId);

                        if (isValidComponentValue(componentId, attributeId, attributeValue, componentAttributeMap)) {
                            String attributeName = componentAttributeMap.get(componentId).get(attributeId);

                            // Suppose directories 5 and 9 are selected in that order. Directory 5
                            // stores its own password value, and a copy of it is saved. Directory
                            // 9 then gets that copy instead of its own value, and so does any
                            // later password component.
                            if (templateComponent instanceof PasswordComponent) {
                                if (password != null) {
                                    attributeMap.put(attributeName, password);
                                    continue;
                                } else {
                                    password = new HashMap<>((Map<String, Object>) attributeValue);
                                }
                            }
                            attributeMap.put(attributeName, attributeValue);
                        }
                    }
                }

                MgmtFwEntityDetails entityDetails = new MgmtFwEntityDetails(uniqueId, userId, appConfigId, attributeMap);

                // One file per directory, for example TASK_INPUT_DATA_5_100 for directory 5 of
                // task 100.
                MgmtFwDataProcessorUtils.writeEntityDetailsToFile("TASK_INPUT_DATA_" + appConfigId + "_" + taskId, Collections.singleton(entityDetails));
            }

            taskRequest.setProcessedData(configDirs);
            CommonUtil.getPersistence().add(dataObject);
        } catch (Exception e) {
            throw new MgmtFwException.DataError("Error while processing input data.", MgmtFwException.DataError.ErrorType.DATA_PROCESSING_ERROR, e);
        }
    }


    /**
     * Keeps only non-null values whose component and attribute both have a name in this
     * directory's map. Unmapped attributes are dropped rather than looked up.
     */
    private static boolean isValidComponentValue(Long componentId, Long attributeId, Object attributeValue, HashMap<Long, HashMap<Long, String>> componentAttributeMap) {
        return (attributeValue != null) && componentAttributeMap.containsKey(componentId) && componentAttributeMap.get(componentId).containsKey(attributeId);
    }

}
