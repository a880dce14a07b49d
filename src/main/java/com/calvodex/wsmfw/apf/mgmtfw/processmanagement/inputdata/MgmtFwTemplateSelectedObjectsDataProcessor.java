/*
 * Stores a task's preprocessed input as rows in the management's first data table, then adds the
 * selected objects to the same DataObject and saves it with one add call. A component container
 * yields a single row that fills each column matching a component name; a JSON array yields one
 * row per element, holding that object's id. Input of any other type adds no data-table rows, but
 * the selected objects are still added and saved.
 */
package com.calvodex.wsmfw.apf.mgmtfw.processmanagement.inputdata;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.templates.ADSTemplateComponentContainer;
import com.calvodex.ads.fw.common.templates.TemplateComponent;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.mgmtfw.api.MgmtFwTaskRequest;
import com.calvodex.wsmfw.apf.mgmtfw.exceptions.MgmtFwException;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.Management;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.inputdata.utils.MgmtFwDataProcessorUtils;
import com.calvodex.wsmfw.apf.templates.APFTemplateComponentService;

import java.util.Enumeration;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MgmtFwTemplateSelectedObjectsDataProcessor<D> extends MgmtFwTemplateDataValidator<D> {

    @Override
    public void processInputData(Long taskId, Management mgmtObj, MgmtFwTaskRequest taskRequest) {
        try {
            DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
            String dataTable = mgmtObj.getFirstDataTableName();
            // Unchecked cast; the branch taken below depends only on the runtime type of the
            // preprocessed data.
            D inputData = (D) taskRequest.getPreProcessedData();
            if (inputData instanceof ADSTemplateComponentContainer) {
                ADSTemplateComponentContainer componentContainer = (ADSTemplateComponentContainer) inputData;
                // One row covers the whole container, tagged with the task id.
                Row dataTableRow = new Row(dataTable);
                dataTableRow.set("TASK_ID", taskId);
                for (Enumeration<TemplateComponent> components = componentContainer.elements(); components.hasMoreElements();) {
                    TemplateComponent component = components.nextElement();
                    APFTemplateComponentService componentService = (APFTemplateComponentService) component.getTemplateComponentService();
                    componentService.getAttributeValue(component);
                    if (dataTableRow.getColumns().contains(component.componentName)) {
                        Object value = component.getValue();
                        if(value instanceof HashMap){
                            // Map-shaped values keep only their VALUE entry; a null there
                            // leaves the column empty.
                            value = ((HashMap<?, ?>) value).get("VALUE");
                        }
                        // Column values are stored as strings, e.g. an Integer 5 becomes "5"; a
                        // null value leaves the column null.
                        dataTableRow.set(component.componentName, value == null ? null : value.toString());
                    }
                }
                dataObject.addRow(dataTableRow);
            }
            else if (inputData instanceof JSONArray){
                JSONArray objectData = (JSONArray) inputData;
                String resultantObjectIdentifier = mgmtObj.getResultantObjectTypeIdentifier();
                for (Object obj : objectData) {
                    JSONObject jsonObject = (JSONObject) obj;
                    // getLong throws if an element lacks the identifier key, which ends the whole
                    // call as a DataError before anything is persisted.
                    Long objectId = jsonObject.getLong(resultantObjectIdentifier);
                    Row dataTableRow = new Row(dataTable);
                    dataTableRow.set("TASK_ID", taskId);
                    dataTableRow.set(resultantObjectIdentifier, objectId);
                    dataObject.addRow(dataTableRow);
                }
            }
            // Runs for both input shapes and for neither, so the selected objects are saved even
            // when no data-table row was built.
            MgmtFwDataProcessorUtils.addSelectedObjectsToDataObject(taskId, mgmtObj, dataObject, taskRequest);
            CommonUtil.getPersistence().add(dataObject);
        }
        catch(Exception e){
            // The original exception is not chained, so only this message reaches the caller.
            throw new MgmtFwException.DataError("Error while processing input data.", MgmtFwException.DataError.ErrorType.INVALID_INPUT);
        }
    }
}
