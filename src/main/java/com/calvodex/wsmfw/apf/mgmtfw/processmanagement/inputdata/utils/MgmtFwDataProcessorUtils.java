/*
 * Static helpers that move data between persistence rows, template components and task records.
 * getComponentAttributeNameMap maps each template component id to its attribute names.
 * fillTemplateData and updateAttributeValues both use that map: the first pushes attribute values
 * into components, and the second copies component values back into the attribute map. Running
 * fill, then applyRulesAndFormats, then update carries values through the template's rules and
 * naming formats and back out. The remaining helpers add task-object rows, write serialized entity
 * details to storage, and look up application names and per-app table names.
 */
package com.calvodex.wsmfw.apf.mgmtfw.processmanagement.inputdata.utils;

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
import com.calvodex.ads.fw.common.templates.ADSTemplateComponentContainer;
import com.calvodex.ads.fw.common.templates.TemplateComponent;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.acf.util.storage.APFDataStorageUtil;
import com.calvodex.wsmfw.apf.mgmtfw.api.MgmtFwTaskRequest;
import com.calvodex.wsmfw.apf.mgmtfw.common.MgmtFwEntityDetails;
import com.calvodex.wsmfw.apf.mgmtfw.constants.MgmtFwEnums;
import com.calvodex.wsmfw.apf.mgmtfw.exceptions.MgmtFwException;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.Management;
import com.calvodex.wsmfw.apf.mgmtfw.utils.MgmtFwUtil;
import com.calvodex.wsmfw.apf.templates.namingformat.ApplyNamingFormatHandler;
import com.calvodex.wsmfw.apf.templates.rule.APFRuleInstance;

import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class MgmtFwDataProcessorUtils {

    /**
     * Maps each ATTRIBUTE_COLUMN_NAME to the template component id that holds it. The chain goes
     * from attribute row to template attribute field (matched on ATTRIBUTE_ID) to application
     * field (matched on APPLICATION_FIELD_ID). Any exception is printed rather than thrown,
     * including a lookup that finds no row. The map built up to that point is then returned.
     */
    public static HashMap<String, Long> getAttributeVsComponentIdMap(ADSTemplateComponentContainer componentContainer, Long appConfigId) {
        HashMap<String,Long> attributeVsComponentIdMap = new HashMap<>();
        try {
            List<String> tables = new ArrayList<>();
            tables.add("APFAttributes");
            tables.add("APFTemplateApplicationFields");
            tables.add("APFTemplateAttributeFields");
            tables.add("APFAppConfig");
            tables.add("APFAppVsEntity");
            tables.add("APFApplications");
            tables.add("ADSTemplateComponents");
            // One fetch covers all seven tables. It is restricted to the container's component ids
            // and to the single app config, so the later getRow lookups search only this in-memory
            // result.
            DataObject attributesDataObject = CommonUtil.getPersistenceLite().get(tables, new Criteria(Column.getColumn("ADSTemplateComponents", "TEMPLATE_COMPONENT_ID"),
                    componentContainer.keySet().toArray(), QueryConstants.IN).and(new Criteria(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL)));
            Iterator<Row> attributes = attributesDataObject.getRows("APFAttributes");
            while(attributes.hasNext()) {
                Row attributeRow =  attributes.next();
                Row templateAttributeRow = attributesDataObject.getRow("APFTemplateAttributeFields", new Criteria(Column.getColumn("APFTemplateAttributeFields",
                        "ATTRIBUTE_ID"), attributeRow.get("ATTRIBUTE_ID"), QueryConstants.EQUAL));
                Row applicationFieldRow = attributesDataObject.getRow("APFTemplateApplicationFields", new Criteria(Column.getColumn("APFTemplateApplicationFields",
                        "APPLICATION_FIELD_ID"), templateAttributeRow.get("APPLICATION_FIELD_ID"), QueryConstants.EQUAL));
                // A column name seen twice keeps the component id of the last row iterated.
                attributeVsComponentIdMap.put((String) attributeRow.get("ATTRIBUTE_COLUMN_NAME"),(Long)applicationFieldRow.get("TEMPLATE_COMPONENT_ID"));
            }
        } catch(Exception e){
            e.printStackTrace();
        }
        return attributeVsComponentIdMap;
    }

    /**
     * Adds one row per selected object to the caller's DataObject and does not commit it. Each
     * top-level key of the selected-objects JSON is an object type, which decides both the id
     * column and the target table. Each array element must be a JSONObject holding that id column;
     * otherwise the cast or getLong fails.
     */
    public static void addSelectedObjectsToDataObject(Long taskId, Management mgmtObj, DataObject dataObject, MgmtFwTaskRequest taskRequest){
        JSONObject objectData = taskRequest.getSelectedObjectsJSON();
        for(String objectType: objectData.keySet()){
            JSONArray objects = objectData.getJSONArray(objectType);
            String objectIdentifier = mgmtObj.getObjectTypeIdentifier(objectType);
            String tableName = mgmtObj.getTableNameByObjectType(taskRequest.isAAAUsers(), objectType);
            for(Object obj: objects){
                JSONObject jsonObject = (JSONObject) obj;
                Long objectId = jsonObject.getLong(objectIdentifier);
                Row row = new Row(tableName);
                row.set("TASK_ID", taskId);
                row.set(objectIdentifier, objectId);
                // The app instance id is set explicitly to null when the JSON lacks it, so the
                // column is always assigned.
                row.set(MgmtFwEnums.MgmtFwConstants.APP_INSTANCE_ID.getValue(),jsonObject.has(MgmtFwEnums.MgmtFwConstants.APP_INSTANCE_ID.getValue())? jsonObject.get(MgmtFwEnums.MgmtFwConstants.APP_INSTANCE_ID.getValue()): null);
                try {
                    dataObject.addRow(row);
                } catch (DataAccessException e) {
                    // A failed addRow is rethrown as a DBError, which stops the loop. Rows added
                    // before the failure stay in the DataObject.
                    throw new MgmtFwException.DBError("Error while updating the objects associated with the task.", MgmtFwException.DBError.ErrorType.DATABASE_ERROR);
                }
            }
        }
    }

    /**
     * Pushes attribute values into their template components. Only components present both in the
     * container and in attribCompMap are touched. The loop runs over a copy of the key set, so
     * changes to the container while filling do not disturb the iteration.
     */
    public static void fillTemplateData(ADSTemplateComponentContainer componentContainer, Map<String, Object> attributeMap, HashMap<Long, HashSet<String>> attribCompMap) throws Exception {
        Set<Long> componentIds = new HashSet<>(componentContainer.keySet());
        for (Long componentId : componentIds) {
            TemplateComponent templateComponent = componentContainer.get(componentId);
            if (templateComponent != null && attribCompMap.containsKey(componentId)) {
                attribCompMap.get(componentId).forEach(attributeName -> {
                    // A missing key and a key mapped to null both give null here, and both skip
                    // the fill.
                    Object value = attributeMap.getOrDefault(attributeName, null);
                    // A fill happens only when the component's isEmptyValue is false. If several
                    // attributes map to one component, each non-null value is filled in turn, in
                    // unspecified HashSet order.
                    if (value != null && !templateComponent.isEmptyValue()) {
                        try {
                            templateComponent.fillComponentNativeValues(value);
                        } catch (DataAccessException e) {
                            // The lambda cannot throw checked exceptions, so any failure is
                            // wrapped in a RuntimeException. The first one aborts the remaining
                            // components.
                            throw new RuntimeException(e);
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    }
                });
            }
        }
    }

    /**
     * Rules are applied before naming formats, so formats see the rule-adjusted values. Any
     * exception is only printed, and if the rules step throws, the naming formats are skipped.
     */
    public static void applyRulesAndFormats(ADSTemplateComponentContainer componentContainer, Long templateId){
        try {
            APFRuleInstance rulesInstance = new APFRuleInstance(templateId);
            rulesInstance.applyRules(componentContainer);
            ApplyNamingFormatHandler namingFormatHandler = new ApplyNamingFormatHandler();
            namingFormatHandler.applyNamingFormats(componentContainer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies component values back into attributeMap. Only names already present as keys are
     * overwritten, and no new keys are added. Components whose isEmptyValue is true leave their
     * attributes unchanged. When two components map to the same attribute name, the one visited
     * last in key order wins.
     */
    public static void updateAttributeValues(ADSTemplateComponentContainer componentContainer, Map<String, Object> attributeMap, HashMap<Long, HashSet<String>> attribCompMap){
        for (Long componentId : componentContainer.keySet()) {
            TemplateComponent templateComponent = componentContainer.get(componentId);
            if(attribCompMap.containsKey(componentId)){
                attribCompMap.get(componentId).forEach(attributeName->{
                    if(attributeMap.containsKey(attributeName) && !templateComponent.isEmptyValue()) {
                        attributeMap.put(attributeName, templateComponent.getValue());
                    }
                });
            }
        }
    }

    /**
     * Covers every component in the container. Unlike getAttributeVsComponentIdMap, query errors
     * propagate to the caller.
     */
    public static HashMap<Long, HashSet<String>> getComponentAttributeNameMap(ADSTemplateComponentContainer componentContainer, Long appConfigId) throws Exception {
        Set<Long> componentIds = new HashSet<>(componentContainer.keySet());
        DataObject attributesDataObject = getAttributesDataObject(componentIds, appConfigId);
        return getAttributeNameComponentMap(attributesDataObject);
    }

    /**
     * Builds the same seven-table fetch as getAttributeVsComponentIdMap, filtered by the given
     * component ids and app config. Failures are thrown, not printed.
     */
    public static DataObject getAttributesDataObject(Set<Long> componentIds, Long appConfigId) throws Exception {
        List<String> tables = new ArrayList<>();
        tables.add("APFAttributes");
        tables.add("APFTemplateApplicationFields");
        tables.add("APFTemplateAttributeFields");
        tables.add("APFAppConfig");
        tables.add("APFAppVsEntity");
        tables.add("APFApplications");
        tables.add("ADSTemplateComponents");
        DataObject attributesDataObject = CommonUtil.getPersistenceLite().get(tables, new Criteria(Column.getColumn("ADSTemplateComponents", "TEMPLATE_COMPONENT_ID"),
                componentIds.toArray(), QueryConstants.IN).and(new Criteria(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL)));
        return attributesDataObject;
    }

    /**
     * Groups attribute names by component id. It starts from each template attribute field, finds
     * its application field by APPLICATION_FIELD_ID, then finds the attribute through the
     * application field's ATTRIBUTE_ID. For example, two attribute fields whose application fields
     * both have component 5, with attribute names "a" and "b", give {5: {"a", "b"}}. Repeated
     * names collapse in the set. Exceptions are printed, and the partial map is returned.
     */
    public static HashMap<Long, HashSet<String>> getAttributeNameComponentMap(DataObject dataObject){
        HashMap<Long, HashSet<String>> attributeMap = new HashMap<>();
        try {
            Iterator<Row> attributeFields = dataObject.getRows("APFTemplateAttributeFields");
            while(attributeFields.hasNext()) {
                Row attributeField = attributeFields.next();
                Row applicationField = dataObject.getRow("APFTemplateApplicationFields", new Criteria(Column.getColumn("APFTemplateApplicationFields",
                        "APPLICATION_FIELD_ID"), attributeField.get("APPLICATION_FIELD_ID"), QueryConstants.EQUAL));
                Row attributeRow = dataObject.getRow("APFAttributes", new Criteria(Column.getColumn("APFAttributes",
                        "ATTRIBUTE_ID"), applicationField.get("ATTRIBUTE_ID"), QueryConstants.EQUAL));
                Long templateComponentId = (Long) applicationField.get("TEMPLATE_COMPONENT_ID");
                String attributeName = (String) attributeRow.get("ATTRIBUTE_NAME");
                // The first name for a component creates its set, and later names add to that same
                // set.
                if(attributeMap.containsKey(templateComponentId)) {
                    attributeMap.get(templateComponentId).add(attributeName);
                }else{
                    HashSet<String> attributeSet = new HashSet<>();
                    attributeSet.add(attributeName);
                    attributeMap.put(templateComponentId, attributeSet);
                }
            }
        } catch(Exception e){
            e.printStackTrace();
        }
        return attributeMap;
    }

    /**
     * Serializes every entity, in collection order, into one storage stream, with a ttl of 3600
     * passed as extra storage info. A reader must call readObject in that same order. Each element
     * must be Serializable, or writeObject throws. An empty collection writes only the stream
     * header.
     */
    public static void writeEntityDetailsToFile(String taskObjectDetailsFileName, Collection<MgmtFwEntityDetails> entityDetailsCollection) throws Exception{
        JSONObject additionalObjectInfo = new JSONObject();
        additionalObjectInfo.put("ttl", 3600);
        OutputStream outputStream = APFDataStorageUtil.getOutputStream(taskObjectDetailsFileName, additionalObjectInfo);
        // A null stream from storage is reported as a DataError before any serialization starts.
        if (outputStream == null) {
            throw new MgmtFwException.DataError("Cannot write details to DFS", MgmtFwException.DataError.ErrorType.FILE_READ_ERROR);
        }
        // Try-with-resources closes the ObjectOutputStream, and with it the underlying storage
        // stream, even when a write fails.
        try (ObjectOutputStream objectOutputStream = new ObjectOutputStream(outputStream)) {
            for (MgmtFwEntityDetails entityDetails : entityDetailsCollection) {
                objectOutputStream.writeObject(entityDetails);
            }
            objectOutputStream.flush();
        }
    }

    /**
     * An instance method, unlike the rest, so it needs an object of this class. The result always
     * has at most one outer key, objectIdentifier. That key maps each app config id to the table
     * name resolved from the identifier and the config's application name. For example, configs 1
     * and 2 with identifier "X" give {"X": {1: table for X in app of 1, 2: table for X in app of
     * 2}}.
     */
    public HashMap<String, HashMap<Long, String>> getEntityAppTableMap(Set<Long> appInstanceSet, String objectIdentifier) throws DataAccessException {
        HashMap<String, HashMap<Long, String>> entityAppTableMap = new HashMap<>();
        List<String> tables = new ArrayList<>();
        tables.add("APFApplications");
        tables.add("APFAppConfig");
        DataObject dataObject = CommonUtil.getPersistence().get(tables, new Criteria(new Column("APFAppConfig", "APP_CONFIG_ID"),
               appInstanceSet.toArray(), QueryConstants.IN));
        Iterator<Row> rows =  dataObject.getRows("APFAppConfig");
        while(rows.hasNext()) {
            Row row = rows.next();
            Long appInstanceId = (Long) row.get("APP_CONFIG_ID");
            // The application row is found in the same fetch by the config row's APP_ID.
            Row appRow =  dataObject.getRow("APFApplications", new Criteria(new Column("APFApplications", "APP_ID") ,
                    row.get("APP_ID"), QueryConstants.EQUAL));
            String appName = (String) appRow.get("APP_NAME");

            // The first config row creates the inner map, and later rows add entries to it.
            if(entityAppTableMap.containsKey(objectIdentifier)){
                entityAppTableMap.get(objectIdentifier).put(appInstanceId, MgmtFwUtil.getTableNameByObjectType(objectIdentifier, appName));
            }else{
                entityAppTableMap.put(objectIdentifier, new HashMap<Long, String>(){{
                    put(appInstanceId, MgmtFwUtil.getTableNameByObjectType(objectIdentifier, appName));
                }});
            }
        }
        return entityAppTableMap;
    }

    /**
     * Returns the application name for the app instance that ran the task's action execution. The
     * inner joins walk action execution to sub-process execution, then to app config
     * (APP_INSTANCE_ID = APP_CONFIG_ID), then to application.
     */
    public static String getTaskExecutionAppName(Long taskId) throws DataAccessException {
        Long actionExecutionId = MgmtFwUtil.getActionExecIdFromTaskId(taskId);
		SelectQuery query = new SelectQueryImpl(Table.getTable("MgmtFwActionExecution"));
        query.addJoin(new Join(Table.getTable("MgmtFwActionExecution"), Table.getTable("MgmtFwSubProcessExecution"), new String[]{"SUB_PROCESS_EXEC_ID"}, new String[]{"SUB_PROCESS_EXEC_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join(Table.getTable("MgmtFwSubProcessExecution"), Table.getTable("APFAppConfig"), new String[]{"APP_INSTANCE_ID"}, new String[]{"APP_CONFIG_ID"}, Join.INNER_JOIN));
		query.addJoin(new Join(Table.getTable("APFAppConfig"), Table.getTable("APFApplications"), new String[]{"APP_ID"}, new String[]{"APP_ID"}, Join.INNER_JOIN));
        query.setCriteria(new Criteria(Column.getColumn("MgmtFwActionExecution", "ACTION_EXEC_ID"), actionExecutionId, QueryConstants.EQUAL));
        query.addSelectColumn(new Column("APFAppConfig", "*"));
        query.addSelectColumn(new Column("APFApplications", "*"));
        query.addSelectColumn(new Column("MgmtFwSubProcessExecution", "*"));
        query.addSelectColumn(new Column("MgmtFwActionExecution", "*"));
        DataObject dobj = CommonUtil.getPersistence().get(query);
        String appName = null;
        // With inner joins, an execution missing any link in the chain yields no APFApplications
        // rows, so null is returned. If several rows match, only the first is read.
        if (dobj.containsTable("APFApplications")) {
            Row applicationRow = dobj.getFirstRow("APFApplications");
            appName = (String) applicationRow.get("APP_NAME");
        }
        return appName;
    }


}
