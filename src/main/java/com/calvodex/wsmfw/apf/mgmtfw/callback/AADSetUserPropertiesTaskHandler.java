/*
 * Chains a follow-up properties task onto a finished Azure user-creation task.
 * initiateMailboxPropertiesTask looks up the task's AAD_USER_CREATION action execution to find the
 * app instance. It proceeds only if the creation left rows in MgmtAADUserObjectMap and the task's
 * input attributes include at least one parameter used by the set-properties, add-to-group or
 * add-to-directory-role events. It then creates an AZURE_USER_SET_PROPERTIES task under the
 * multi-directory user creation template, copies the first stored attribute map into a new input
 * file named after the new task, and starts that task. Input files share the pattern
 * TASK_INPUT_DATA_<appConfigId>_<taskId>.
 */
package com.calvodex.wsmfw.apf.mgmtfw.callback;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.acf.util.storage.APFDataStorageUtil;
import com.calvodex.wsmfw.apf.mgmtfw.api.MgmtFwTaskRequest;
import com.calvodex.wsmfw.apf.mgmtfw.common.MgmtFwEntityDetails;
import com.calvodex.wsmfw.apf.mgmtfw.exceptions.MgmtFwException;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.MgmtFwProcessManagement;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.inputdata.utils.MgmtFwDataProcessorUtils;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.action.MgmtFwDataTable;
import com.calvodex.wsmfw.apf.mgmtfw.utils.MgmtFwQueryGenerator;
import com.calvodex.wsmfw.apf.mgmtfw.utils.MgmtFwUtil;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AADSetUserPropertiesTaskHandler {
    public static final Logger LOGGER = Logger.getLogger(AADSetUserPropertiesTaskHandler.class.getName());

    /**
     * Returns quietly when the task has no AAD_USER_CREATION action execution or when either
     * gating check fails. Any failure after the checks, including during task creation, is
     * rethrown wrapped in a RuntimeException.
     */
    public static void initiateMailboxPropertiesTask(Long taskId) throws DataAccessException {
        DataObject azureMgmtDataObject = getAzureMgmtDataObject(taskId);
        if (azureMgmtDataObject == null || azureMgmtDataObject.isEmpty()) return;
        // The app instance comes from the first sub-process execution row, so the gating checks
        // and both file names below use that one id.
        Long appConfigId = (Long)azureMgmtDataObject.getFirstRow("MgmtFwSubProcessExecution").get("APP_INSTANCE_ID");
        // Both checks must pass, and because && short-circuits, the attribute check runs only
        // after user-creation rows are found.
        if (!(isUserCreationTaskSuccess(taskId) && canProceedToNextTask(taskId, appConfigId))) return;
        try {
            Long templateId = getCreationTemplateId();
            // Example: appConfigId 5 and taskId 42 give TASK_INPUT_DATA_5_42, which is the
            // creation task's stored input.
            String taskFileName = "TASK_INPUT_DATA_" + appConfigId + "_" + taskId;
            JSONObject entityProperties = getEntityProperties(taskFileName);
            // optLong yields 0 when the file held no MgmtFwEntityDetails, so the new entity
            // details then carry id 0.
            Long mgmtEntityId = entityProperties.optLong("mgmtEntityId");

            MgmtFwTaskRequest taskRequest = new MgmtFwTaskRequest<>();
            taskRequest.setManagementId("AZURE_USER_SET_PROPERTIES");
            taskRequest.setSourceConfigId(appConfigId);
            taskRequest.setTemplateId(templateId);
            // The task is created before its input file is written, because the new task id is
            // part of that file's name.
            Long newTaskId = MgmtFwProcessManagement.createManagementTask(taskRequest);

            // Only the first raw attribute map is carried over; it is paired with the entity id
            // read above and a null second argument.
            HashMap<String, Object> attributeMap = (HashMap) MgmtFwUtil.getRawAttributesFromFile(taskFileName).get(0);
            MgmtFwEntityDetails entityDetails = new MgmtFwEntityDetails(mgmtEntityId, null, appConfigId, attributeMap);
            String newTaskFilename = "TASK_INPUT_DATA_" + appConfigId + "_" + newTaskId;
            MgmtFwDataProcessorUtils.writeEntityDetailsToFile(newTaskFilename, Collections.singleton(entityDetails));
            // The input file name is attached to the request after creation and passed along when
            // the task is started.
            taskRequest.setInputData(newTaskFilename);

            LOGGER.log(Level.INFO, "Inititating Management Task :: AZURE_USER_SET_PROPERTIES with TASK_ID: {0} For USER_CREATION with TASK_ID: {1}", new Object[] {newTaskId, taskId});
            MgmtFwProcessManagement.initiateManagementTask(newTaskId, taskRequest);
        } catch (DataAccessException ex) {
            throw new RuntimeException(ex);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads serialized objects from the stored file until the stream ends, which surfaces as
     * EOFException and counts as normal completion. Each MgmtFwEntityDetails overwrites both keys,
     * so with several entries the last one's ids are returned. Objects of other types are skipped,
     * and a file with none of them gives an empty object.
     */
    public static JSONObject getEntityProperties(String inputDataFile) throws Exception {
        JSONObject entityProperties = new JSONObject();
        try (InputStream inputStream = new BufferedInputStream(APFDataStorageUtil.readInputStream(inputDataFile)); ObjectInputStream objectInputStream = new ObjectInputStream(inputStream)) {
            if (inputStream == null) {
                throw new MgmtFwException.DataError("Cannot read details from DFS", MgmtFwException.DataError.ErrorType.DATA_PROCESSING_ERROR);
            }
            Object object;
            while ((object = objectInputStream.readObject()) != null) {
                if (object instanceof MgmtFwEntityDetails) {
                    MgmtFwEntityDetails entityDetails = (MgmtFwEntityDetails) object;
                    entityProperties.put("mgmtEntityId", entityDetails.getMgmtEntityUniqueId());
                    entityProperties.put("appConfigId", entityDetails.getAppConfigId());
                }
            }
        } catch (EOFException e) {
            // End of the stored objects reached
        }
        return entityProperties;
    }

    /**
     * Returns true when MgmtAADUserObjectMap has at least one row for the task; the whole rows are
     * fetched only to test whether the result is empty.
     */
    public static Boolean isUserCreationTaskSuccess(Long taskId) throws DataAccessException {
        SelectQuery userTaskQuery = new SelectQueryImpl(Table.getTable("MgmtAADUserObjectMap"));
        userTaskQuery.setCriteria(new Criteria(Column.getColumn("MgmtAADUserObjectMap", "TASK_ID"), taskId, QueryConstants.EQUAL));
        userTaskQuery.addSelectColumn(new Column("MgmtAADUserObjectMap", "*"));
        DataObject userTaskDobj = CommonUtil.getPersistence().get(userTaskQuery);
        return !userTaskDobj.isEmpty();
    }

    /**
     * Gathers every SOURCE_PARAM_NAME mapped to actions of the three AAD events, plus the two
     * group-id names, and intersects them with the keys of the task's first attribute map. It
     * returns true if anything remains. Example: params {DEPARTMENT, JOB_TITLE} against keys
     * {DEPARTMENT, NAME} leave {DEPARTMENT}, so the result is true.
     */
    public static Boolean canProceedToNextTask(Long taskId, Long appConfigId) {
        HashMap<String, Object> attributeMap = (HashMap) getAzureAttributes(taskId, appConfigId).get(0);
        SelectQuery query = new SelectQueryImpl(Table.getTable("APFEvents"));
        query.addJoin(new Join(Table.getTable("APFEvents"), Table.getTable("APFEventsVsActions"),
                new String[]{"EVENT_ID"},
                new String[]{"EVENT_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join(Table.getTable("APFEventsVsActions"), Table.getTable("APFEventsVsActionInputParams"),
                new String[]{"MAPPING_ID"},
                new String[]{"MAPPING_ID"}, Join.INNER_JOIN));
        // This is an OR of three event names, and the inner joins keep only events that have
        // actions with input parameters.
        query.setCriteria(new Criteria(Column.getColumn("APFEvents", "EVENT_NAME"), "AAD_SET_USER_PROPERTIES", QueryConstants.EQUAL)
                .or(new Criteria(Column.getColumn("APFEvents", "EVENT_NAME"), "AAD_ADD_TO_GROUP", QueryConstants.EQUAL))
                .or(new Criteria(Column.getColumn("APFEvents", "EVENT_NAME"), "AAD_ADD_TO_DIRECTORY_ROLE", QueryConstants.EQUAL)));
        query.addSelectColumn(new Column("APFEvents", "*"));
        query.addSelectColumn(new Column("APFEventsVsActions", "*"));
        query.addSelectColumn(new Column("APFEventsVsActionInputParams", "*"));
        HashSet requiredAttributes = new HashSet<>();
        DataObject dobj = null;
        try {
            dobj = CommonUtil.getPersistence().get(query);

            if (dobj.containsTable("APFEventsVsActionInputParams")) {
                Iterator itr = dobj.getRows("APFEventsVsActionInputParams");
                Row inputParamsRow = null;
                while (itr.hasNext()) {
                    inputParamsRow = (Row) itr.next();
                    requiredAttributes.add(inputParamsRow.get("SOURCE_PARAM_NAME"));
                }
                // The two group-id names are added only when some input parameter row exists, so
                // with no mapped events the set stays empty and the method returns false.
                requiredAttributes.add("MAIL_ENABLED_SECURITY_GROUP_ID");
                requiredAttributes.add("UNIFIED_GROUP_ID");
            }
        } catch (DataAccessException e) {
            throw new RuntimeException(e);
        }
        // retainAll keeps only the names that are also attribute keys, shrinking the local set in
        // place.
        requiredAttributes.retainAll(attributeMap.keySet());
        return requiredAttributes.size() > 0;
    }

    /**
     * Returns the TEMPLATE_ID of a template whose type is MULTI_DIR_USER_CREATION, or null when
     * none exists. With several matches, the first row returned is used, and the query sets no
     * order.
     */
    public static Long getCreationTemplateId() throws DataAccessException {
        SelectQuery templateIdQuery = new SelectQueryImpl(Table.getTable("ADSUITemplates"));
        templateIdQuery.addJoin(new Join(Table.getTable("ADSUITemplates"), Table.getTable("ADSUITemplateTypes"),
                new String[]{"TEMPLATE_TYPE_ID"},
                new String[]{"TEMPLATE_TYPE_ID"}, Join.INNER_JOIN));
        templateIdQuery.setCriteria(new Criteria(Column.getColumn("ADSUITemplateTypes", "TEMPLATE_TYPE_NAME"),
                "MULTI_DIR_USER_CREATION", QueryConstants.EQUAL));
        templateIdQuery.addSelectColumn(new Column("ADSUITemplates", "TEMPLATE_ID"));
        DataObject templateDobj = CommonUtil.getPersistence().get(templateIdQuery);
        Long templateId = null;
        if (templateDobj.containsTable("ADSUITemplates")) {
            Row templateRow = templateDobj.getFirstRow("ADSUITemplates");
            templateId = (Long) templateRow.get("TEMPLATE_ID");
        }
        return templateId;
    }


    /**
     * Queries the task, process, sub-process and action execution tables for this task, limited to
     * the AAD_USER_CREATION action, and lists column names for two of the tables. Any failure is
     * logged and null is returned, which the caller treats like an empty result.
     */
    public static DataObject getAzureMgmtDataObject(Long taskId) {
        DataObject dataObject = null;
        try {
            List<MgmtFwDataTable> dataTables = new ArrayList<>();
            dataTables.add(new MgmtFwDataTable("MgmtFwTask", new ArrayList<String>() {{
                add("TASK_ID");
            }}));
            dataTables.add(new MgmtFwDataTable("MgmtFwProcessExecution"));
            dataTables.add(new MgmtFwDataTable("MgmtFwSubProcessExecution", new ArrayList<String>() {{
                add("SUB_PROCESS_EXEC_ID");
                add("APP_INSTANCE_ID");
            }}));
            dataTables.add(new MgmtFwDataTable("MgmtFwActionExecution"));
            Criteria criteria = new Criteria(Column.getColumn("MgmtFwTask", "TASK_ID"), taskId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("MgmtFwActionExecution", "ACTION_ID"), "AAD_USER_CREATION", QueryConstants.EQUAL));
            SelectQuery query = MgmtFwQueryGenerator.get(dataTables, new ArrayList<String>(), criteria);
            dataObject = CommonUtil.getPersistence().get(query);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while getting updated attributes", e);
        }
        return dataObject;
    }

    /**
     * Reads the parsed attributes from the task's input file; on any failure it logs the error and
     * returns an empty list.
     */
    public static List<Object> getAzureAttributes(Long taskId, Long appInstanceId) {
        List<Object> updatedAttributes = new ArrayList<>();
        try {
            String inputDataFile = "TASK_INPUT_DATA_" + appInstanceId + "_" + taskId;
            updatedAttributes = MgmtFwUtil.getAttributesFromFile(appInstanceId, inputDataFile);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while getting updated attributes", e);
        }
        return updatedAttributes;
    }
}
