/*
 * Splits cached per-user attribute data by application and writes it out for a bulk template task.
 * For each user key in the input array, processUser groups the cached USER_DATA values by
 * application config id using attributeAppMap, which getAttributeAppMap builds at the start of
 * each call from the config ids in the multi-directory config data. Each user with data gets one
 * task row. For each application that user touches, one MgmtFwEntityDetails is serialized to that
 * application's own stream, TASK_INPUT_DATA_<appInstanceId>_<taskId>. Rows are persisted together
 * at the end, configDirs is handed back as processed data, and the streams are closed in the
 * finally block.
 */
package com.calvodex.wsmfw.apf.mgmtfw.processmanagement.inputdata.bulk;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.acf.util.storage.APFDataStorageUtil;
import com.calvodex.wsmfw.apf.mgmtfw.api.MgmtFwTaskRequest;
import com.calvodex.wsmfw.apf.mgmtfw.common.MgmtFwEntityDetails;
import com.calvodex.wsmfw.apf.mgmtfw.exceptions.MgmtFwException;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.Management;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.inputdata.interfaces.MgmtFwInputDataProcessor;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class MgmtFwBulkTemplateDataProcessor implements MgmtFwInputDataProcessor{
    /**
     * Maps an attribute id to its owning application config id and attribute name. It is
     * reassigned at the start of each processInputData call and read by processUser.
     */
    private HashMap<Long, AppAttributeNameMap> attributeAppMap;
    /**
     * Maps an application id to a map with APP_NAME and APP_CONFIG_ID. An entry is filled the
     * first time that application appears in any user's data.
     */
    private HashMap <Long, HashMap<String,Object>> configDirs=new HashMap<Long,HashMap<String,Object>>();
    /**
     * Holds one serialization stream per application id, so all users of the same application are
     * written into the same stored object.
     */
    private HashMap <Long, ObjectOutputStream> outputStreamMap=new HashMap<Long,ObjectOutputStream>();
    @Override
    public void processInputData(Long taskId, Management mgmtObj,MgmtFwTaskRequest taskRequest) {
        OutputStream outputStream=null;
        try {
            JSONArray usersArray = (JSONArray) taskRequest.getInputData();
            List<Long> appConfigIds = new ArrayList<>();
            for (Object appObject: taskRequest.getMultiDirectoryConfigData()){
                JSONObject appJsonObj = (JSONObject) appObject;
                appConfigIds.add(appJsonObj.getLong("APP_CONFIG_ID"));
            }
            attributeAppMap = getAttributeAppMap(appConfigIds);
            DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
            String taskEntityMapTable = mgmtObj.getTableNameByObjectType();
            for (Object userIdObj : usersArray) {
                HashMap <Long, HashMap<String,Object>> appInstanceVsUserDataMap = processUser(userIdObj.toString());
                // Users with no cache entry (null) or whose data maps to no application (empty)
                // get no row and nothing written.
                if (appInstanceVsUserDataMap != null && ! appInstanceVsUserDataMap.isEmpty()) {
                    Row row = new Row(taskEntityMapTable);
                    row.set("TASK_ID", taskId);
                    // The row's APP_INSTANCE_ID is the request's source config id, not any of the
                    // per-application ids used below.
                    row.set("APP_INSTANCE_ID", taskRequest.getSourceConfigId());
                    row.set("USER_ID", userIdObj.toString());
                    dataObject.addRow(row);
                    // Filling generated values here gives the new row its UNIQUE_ID, which is read
                    // back when each application's details are written.
                    DataAccess.fillGeneratedValues(dataObject);
                    for(Long appInstanceId : appInstanceVsUserDataMap.keySet()){
                        // The application's name is found by scanning the multi-directory config
                        // data for an equal APP_CONFIG_ID. If none matches, no entry is stored,
                        // and the scan runs again for the next user of that application.
                        if (!configDirs.containsKey(appInstanceId)){
                            for (Object appObject: taskRequest.getMultiDirectoryConfigData()){
                                JSONObject appJsonObj = (JSONObject) appObject;
                                Long appConfigId = appJsonObj.getLong("APP_CONFIG_ID");
                                if (appConfigId.equals(appInstanceId)){
                                    HashMap appMap = new HashMap();
                                    appMap.put("APP_NAME", appJsonObj.getString("APP_NAME"));
                                    appMap.put("APP_CONFIG_ID", appConfigId);
                                    configDirs.put(appInstanceId, appMap);
                                    break;
                                }
                            }
                        }
                        if(!outputStreamMap.containsKey(appInstanceId)){
                            String fileName="TASK_INPUT_DATA_"+appInstanceId+"_"+taskId;
                            JSONObject additionalObjectInfo=new JSONObject();
                            additionalObjectInfo.put("ttl", 3600);
                            outputStream=APFDataStorageUtil.getOutputStream(fileName, additionalObjectInfo);
                            if (outputStream == null) {
                                throw new MgmtFwException.DataError("Error while opening output stream.", MgmtFwException.DataError.ErrorType.DATA_PROCESSING_ERROR);
                            }
                            outputStream=new ObjectOutputStream(outputStream);
                            outputStreamMap.put(appInstanceId, (ObjectOutputStream) outputStream);
                        }
                        // Each application has its own stream
                        outputStream=outputStreamMap.get(appInstanceId);
                        if(outputStream==null){
                            throw new MgmtFwException.DataError("Error while opening output stream.",MgmtFwException.DataError.ErrorType.DATA_PROCESSING_ERROR);
                        }else {
                            ((ObjectOutputStream)outputStream).writeObject(new MgmtFwEntityDetails((Long) row.get("UNIQUE_ID"), null, appInstanceId, appInstanceVsUserDataMap.get(appInstanceId)));
                        }
                    }
                }
            }
            // Rows for all users are added in a single call, only after every user has been
            // written.
            CommonUtil.getPersistence().add(dataObject);
            taskRequest.setProcessedData(configDirs);
        } catch (Exception e) {
                // Any failure, including the DataError thrown above, is replaced by a generic
                // DataError that does not carry the original exception.
                throw new MgmtFwException.DataError("Error while processing input data.",MgmtFwException.DataError.ErrorType.DATA_PROCESSING_ERROR);
        }finally{
            Set <Long> configDirsSet=outputStreamMap.keySet();
            for(Long appInstanceId : configDirsSet){
                outputStream=outputStreamMap.get(appInstanceId);
                if(outputStream!=null){
                    DBUtil.safeClose(outputStream);
                }
            }
        }
    }

    /**
     * Returns null when the cache has no entry for the key. Otherwise it reads the attribute
     * id-to-value map under USER_DATA and regroups it as application config id to attribute name
     * to value. Every attribute id in that data must be in attributeAppMap; otherwise the lookup
     * yields null and getAppConfigId throws.
     */
    private HashMap<Long, HashMap<String,Object>> processUser(String userUUID) throws IOException {
        if (!CacheHandler.containsKey(userUUID)) {
            return null;
        }
        HashMap<Long, HashMap<String,Object>> appVsUserDataMap = new HashMap<>();
        HashMap<Long, Object> userDataMap = (HashMap<Long, Object>)((HashMap)CacheHandler.get(userUUID)).get("USER_DATA");
        for (Long attributeId : userDataMap.keySet()){
            AppAttributeNameMap appAttributeNameMap = attributeAppMap.get(attributeId);
            Long appConfigId =appAttributeNameMap.getAppConfigId();
            String attributeName = appAttributeNameMap.getAttributeName();
            appVsUserDataMap.computeIfAbsent(appConfigId, k-> new HashMap<>()).put(attributeName, userDataMap.get(attributeId));
        }
        return appVsUserDataMap;
    }
    /**
     * Loads attributes, app-entity links, applications, configs and entities in one query, limited
     * to the given config ids and the entity named user. For each app-entity row, it takes the
     * APP_CONFIG_ID of the config row with the same APP_ID and maps each attribute of that
     * app-entity to it. An empty result gives an empty map, and a repeated attribute id keeps its
     * last pairing.
     */
    private HashMap<Long, AppAttributeNameMap> getAttributeAppMap(List appConfigIdList) throws DataAccessException{
        HashMap<Long,AppAttributeNameMap> attributeAppMap = new HashMap<>();
        List<String> tables = new ArrayList<>();
        tables.add("APFAttributes");
        tables.add("APFAppVsEntity");
        tables.add("APFApplications");
        tables.add("APFAppConfig");
        tables.add("APFEntity");
        Criteria criteria = new Criteria(new Column("APFAppConfig", "APP_CONFIG_ID") , appConfigIdList.toArray(), QueryConstants.IN)
                        .and(new Criteria(Column.getColumn("APFEntity", "ENTITY_NAME"), "user", QueryConstants.EQUAL));
        DataObject dataObject = CommonUtil.getPersistenceLite().get(tables, criteria);
        if (!dataObject.isEmpty()){
            Iterator<Row> appEntityIterator= dataObject.getRows("APFAppVsEntity");
            while (appEntityIterator.hasNext()){
                Row appEntityRow = appEntityIterator.next();
                Long appEntityId = (Long) appEntityRow.get("APP_ENTITY_ID");
                Long appConfigId = dataObject.getRow("APFAppConfig", new Criteria(Column.getColumn("APFAppConfig", "APP_ID"), appEntityRow.get("APP_ID"), QueryConstants.EQUAL)).getLong("APP_CONFIG_ID");
                Iterator<Row> attributeIterator = dataObject.getRows("APFAttributes", new Criteria(Column.getColumn("APFAttributes", "APP_ENTITY_ID"), appEntityId, QueryConstants.EQUAL));
                while (attributeIterator.hasNext()){
                    Row attributeRow = attributeIterator.next();
                    Long attributeId = (Long) attributeRow.get("ATTRIBUTE_ID");
                    String attributeName = (String) attributeRow.get("ATTRIBUTE_NAME");
                    attributeAppMap.put(attributeId, new AppAttributeNameMap(appConfigId, attributeName));
                }
            }
        }
        return attributeAppMap;
    }
    /**
     * Pairs an application config id with an attribute name; these pairs are the entries of
     * attributeAppMap.
     */
    class AppAttributeNameMap{
        private Long appConfigId;
        private String attributeName;
        public AppAttributeNameMap(Long appConfigId, String attributeName){
            this.appConfigId = appConfigId;
            this.attributeName = attributeName;
        }

        public Long getAppConfigId() {
            return appConfigId;
        }

        public String getAttributeName() {
            return attributeName;
        }
    }
}
