package com.calvodex.wsmfw.apf.mgmtfw.processmanagement.inputdata;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.templates.ADSTemplateComponentContainer;
import com.calvodex.ads.fw.common.templates.TemplateComponent;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.mgmtfw.api.MgmtFwTaskRequest;
import com.calvodex.wsmfw.apf.mgmtfw.exceptions.MgmtFwException;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.Management;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.inputdata.component.ComponentHandlerImpl;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.inputdata.component.MgmtFwComponentDataHandler;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.inputdata.utils.MgmtFwDataProcessorUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Turns the validated template component container into data table rows, one per app resolved from
 * the task's source config, and persists them against the task.
 */
public class MgmtFwObjectTemplateDataProcessor extends MgmtFwTemplateDataValidator<ADSTemplateComponentContainer> {

    @Override
    public void processInputData(Long taskId, Management mgmtObj, MgmtFwTaskRequest taskRequest) {
        //step-1: obtain the app names for which the task request is to be executed.
        // multiple app instances across apps may be selected for execution for a single task. assuming all these relate to only have one application.
        Set<String> appNames = getAppNamesFromInputData(taskRequest);   //APP_CONFIG_ID -> APP_NAME

        //step-2 : retrieve the relevant datatable rows of the apps.
        HashMap<String, Row> appDataRowMap = mgmtObj.filterDataTablesByApps(appNames);

        try {
            //step-3: fill the datatable with the parsed input data for each app.
            ADSTemplateComponentContainer componentContainer = (ADSTemplateComponentContainer) taskRequest.getPreProcessedData();
            // Often loops once, since getAppNamesFromInputData returns at most one name; with an
            // empty set no values are filled, though persistInputData still runs.
            for (String app : appNames) {
                Row appDataRow = appDataRowMap.get(app);
                // Apps with no data table row are skipped, so their values are dropped without an
                // error.
                if (appDataRow != null) {
                    Long appConfigId = taskRequest.getSourceConfigId();
                    // The attribute-to-component map is built from the same source config id on
                    // every pass, so it is the same for each app in the set.
                    HashMap<String, Long> attribColumnNameVsComponentId = MgmtFwDataProcessorUtils.getAttributeVsComponentIdMap(componentContainer,  appConfigId);
                    for (Map.Entry<String, Long> entry : attribColumnNameVsComponentId.entrySet()) {
                        String attributeColumnName = entry.getKey();
                        Long componentId = entry.getValue();
                        TemplateComponent templateComponent = componentContainer.get(componentId);
                        // Empty components are skipped, so the row keeps its existing value for
                        // that column instead of being overwritten.
                        if (!templateComponent.isEmptyValue()) {
                            Object value = templateComponent.getValue();
                            MgmtFwComponentDataHandler handlerFunction = ComponentHandlerImpl.getComponentHandlingFunction(templateComponent);
                            // The handler, chosen by component type, may convert the raw value
                            // before it is written to the column.
                            value = handlerFunction.handleComponentData(templateComponent, value);
                            // Attributes with no matching column in the app's table are ignored
                            // rather than failing the row.
                            if (appDataRow.getColumns().contains(attributeColumnName)) {
                                appDataRow.set(attributeColumnName, value);
                            }
                        }
                    }
                }
            }
            //step-4: Persist the HashMap of app name vs DataRow in the respective data tables along with task related information.
            persistInputData(taskId, appDataRowMap, taskRequest);
        }
        catch(Exception e){
            // Any failure here, including database errors from persisting, is reported as invalid
            // input, and the cause is not attached.
            throw new MgmtFwException.DataError("Error while processing input data.", MgmtFwException.DataError.ErrorType.INVALID_INPUT);
        }
    }

    /**
     * Persist input data to their corresponding rows in their tables and thereby persisting into their respective columns appropriately via current task Id
     */
    private static void persistInputData(Long taskId, HashMap<String, Row> appDataRowMap, MgmtFwTaskRequest taskRequest) {
        try {
            DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
            for (Map.Entry<String, Row> entry : appDataRowMap.entrySet()) {
                Row dataRow = entry.getValue();
                // TASK_ID and APP_INSTANCE_ID are set on every row so that rows from different
                // tasks and instances stay apart in the same table.
                dataRow.set("TASK_ID", taskId);             //Adding the task id to the row to associate the row with the task
                dataRow.set("APP_INSTANCE_ID", taskRequest.getSourceConfigId());
                dataObject.addRow(dataRow);
            }
            // All rows go in one add call on a single data object, not one call per row.
            CommonUtil.getPersistence().add(dataObject);
        } catch (DataAccessException e) {
            throw new MgmtFwException.DBError("Error while persisting input Data.", MgmtFwException.DBError.ErrorType.DATABASE_ERROR);
        }
    }

    /**
     * Obtain the app names for which the task request is to be executed.
     * assuming all these relate to only have one application.
     */
    private Set<String> getAppNamesFromInputData(MgmtFwTaskRequest taskRequest) {
        // Holds at most one name, because only the first APFApplications row is read.
        Set<String> appNames = new HashSet<>();
        Long appInstanceId = taskRequest.getSourceConfigId();
        try {
            List<String> tables = new ArrayList<>();
            tables.add("APFAppConfig");
            tables.add("APFApplications");
            Criteria criteria = new Criteria(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"), appInstanceId, QueryConstants.EQUAL);
            // The criteria is on an APFAppConfig column while the fetch names APFApplications, so
            // the query depends on the persistence layer joining the two tables.
            DataObject dataObject = CommonUtil.getPersistenceLite().get("APFApplications", criteria);
            // An unknown config id leaves the set empty rather than throwing.
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("APFApplications");
                appNames.add((String) row.get("APP_NAME"));
            }
        } catch (DataAccessException e) {
            throw new MgmtFwException.DBError("Error while retrieving the App's associated with input Data.", MgmtFwException.DBError.ErrorType.DATABASE_ERROR);
        }
        return appNames;
    }
}
