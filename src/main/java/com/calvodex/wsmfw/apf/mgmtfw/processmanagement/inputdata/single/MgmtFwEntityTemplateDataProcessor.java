/*
 * Builds the input data for a task on the source directory alone, from its pre-processed template
 * components. processInputData maps each relevant component's attribute values to that directory's
 * attribute names. It then creates one task-object row in the table chosen by the AAA-users flag,
 * takes the entity id from that row, and writes one entity-details file named after the directory
 * and task. The row is persisted only after the file is written, and any failure inside the try is
 * rethrown as DataError.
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

import java.util.Collections;
import java.util.HashMap;

/**
 * <p>
 * Processes the template input data of a task and writes it to the task input data file.
 *
 */

public class MgmtFwEntityTemplateDataProcessor extends MgmtFwTemplateDataValidator<ADSTemplateComponentContainer> {

    /**
     * Reset from the management id on every call; it is true only for USER_UPDATE.
     */
    boolean isUpdate = false;

    @Override
    public void processInputData(Long taskId, Management mgmtObj, MgmtFwTaskRequest taskRequest) {
        // These statements sit outside the try, so a value that is not a container, or a null
        // management id, is not wrapped in DataError.
        ADSTemplateComponentContainer componentContainer = (ADSTemplateComponentContainer) taskRequest.getPreProcessedData();
        isUpdate = taskRequest.getManagementId().equals("USER_UPDATE");

        try {
            DataObject dataObject = CommonUtil.getPersistence().constructDataObject();

            Long appConfigId = taskRequest.getSourceConfigId();
            // Maps component id to attribute id to attribute name for the source directory.
            HashMap<Long, HashMap<Long, String>> componentAttributeMap = TemplateDataFileHandler.getComponentAttributeMap(componentContainer, appConfigId);
            HashMap<String, Object> attributeMap = new HashMap<>();

            for (Long componentId : componentContainer.keySet()) {
                TemplateComponent templateComponent = componentContainer.get(componentId);
                // && binds before ||. Updates keep only components whose native value changed, and
                // creates keep only non-empty ones.
                if (isUpdate && !templateComponent.isNativeValueModified() || !isUpdate && templateComponent.isEmptyValue()) {
                    continue;
                }
                HashMap<Long, Object> attributeValueMap = ((APFTemplateComponentService) templateComponent.getTemplateComponentService()).getAttributeValue(templateComponent);

                for (Long attributeId : attributeValueMap.keySet()) {
                    Object attributeValue = attributeValueMap.get(attributeId);
                    if (attributeValue != null) {
                        // A component missing from componentAttributeMap throws
                        // NullPointerException here, which the catch rethrows as DataError. An
                        // attribute id without a name puts its value under a null key.
                        String attributeName = componentAttributeMap.get(componentId).get(attributeId);
                        attributeMap.put(attributeName, attributeValue);
                    }
                }
            }

            Long userId = null;
            // Updates take the first selected user; for creates USER_ID stays null.
            if (isUpdate) {
                userId = taskRequest.getSelectedObjects().getUserObjects().get(0).getUserId();
            }
            // The AAA-users flag selects both the table and, below, which column serves as the
            // entity id.
            Row taskObjectRow = new Row(mgmtObj.getTableNameByObjectType(Boolean.valueOf(taskRequest.isAAAUsers())));
            taskObjectRow.set("TASK_ID", taskId);
            taskObjectRow.set("USER_ID", userId);
            taskObjectRow.set("APP_INSTANCE_ID",taskRequest.getSourceConfigId());
            dataObject.addRow(taskObjectRow);
            DataAccess.fillGeneratedValues(dataObject);
            Long uniqueId = null;
            // For AAA users the id is read from the row's USER_ID after generated values are
            // filled; otherwise it comes from UNIQUE_ID.
            if(taskRequest.isAAAUsers()){
                uniqueId = (Long) taskObjectRow.get("USER_ID");
            }

            else {
                uniqueId = (Long) taskObjectRow.get("UNIQUE_ID");
            }
            MgmtFwEntityDetails entityDetails= new MgmtFwEntityDetails(uniqueId,userId,appConfigId, attributeMap);



            // For source directory 5 and task 100 the file is TASK_INPUT_DATA_5_100, holding a
            // single entity.
            MgmtFwDataProcessorUtils.writeEntityDetailsToFile("TASK_INPUT_DATA_" + taskRequest.getSourceConfigId()+ "_" + taskId, Collections.singleton(entityDetails));

            CommonUtil.getPersistence().add(dataObject);
        } catch (Exception e) {
            throw new MgmtFwException.DataError("Error while processing input data.", MgmtFwException.DataError.ErrorType.DATA_PROCESSING_ERROR, e);
        }
    }

}
