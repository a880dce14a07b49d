/*
 * Turns each selected object of a bulk app creation task into an attribute name-to-value map built
 * through a template component container, and records one task row per object.
 * Attribute-to-component links and template attributes are resolved once, before the loop. Each
 * object's details are stored under TASK_INPUT_DATA_<appConfigId>_<taskId>. All rows are added to
 * persistence in one call at the end.
 */
package com.calvodex.wsmfw.apf.mgmtfw.processmanagement.inputdata.bulk;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.templates.ADSTemplateComponentContainer;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.applications.APFApplicationHandler;
import com.calvodex.wsmfw.apf.applications.attributes.APFAttributeDTO;
import com.calvodex.wsmfw.apf.mgmtfw.api.MgmtFwTaskRequest;
import com.calvodex.wsmfw.apf.mgmtfw.common.MgmtFwEntityDetails;
import com.calvodex.wsmfw.apf.mgmtfw.constants.MgmtFwEnums;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.Management;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MgmtFwAppBulkCreationEntitesDataProcessor extends MgmtFwTemplateSelectedEntitiesDataProcessor{
    private static final Logger LOGGER = Logger.getLogger(MgmtFwAppBulkCreationEntitesDataProcessor.class.getName());

    @Override
    public void processInputData(Long taskId, Management mgmtObj, MgmtFwTaskRequest taskRequest) {
        try{
            ADSTemplateComponentContainer componentContainer=(ADSTemplateComponentContainer) taskRequest.getPreProcessedData();
            String objectIdentifier=mgmtObj.getObjectTypeIdentifier();
            String objectTableName=mgmtObj.getTableNameByObjectType(taskRequest.isAAAUsers());
            Long appConfigId=taskRequest.getSourceConfigId();
            Long templateId=taskRequest.getTemplateId();
            DataObject dataObject= CommonUtil.getPersistence().constructDataObject();
            // An empty container is replaced only when a template id exists. With a null template
            // id the empty container stays, so the component id set below is empty.
            if(componentContainer.isEmpty() && templateId!=null){
                componentContainer=getTemplateComponentContainer(templateId,appConfigId);
            }
            HashSet<MgmtFwEntityDetails>  objectDetailsSet=new HashSet<>();
            // The key set is copied so the ids used for the whole loop are fixed before the
            // container is filled for each object.
            Set<Long>  componentIds=new HashSet<>(componentContainer.keySet());
            DataObject attributesDataObject=getAttributesDataObject(componentIds, appConfigId);
            HashMap<Long , HashSet<Long>> attribCompMap=getAttributeComponent(attributesDataObject);
            HashMap<Long,Boolean> templateAttribIds=getTemplateAttributes(templateId,componentContainer,attribCompMap);
            // Each element is cast to JSONObject and its id is read under the object identifier. A
            // missing key or a non-object element throws, and the catch below ends the whole task.
            for(Object obj : taskRequest.getSelectedObjectsJSON().getJSONArray(mgmtObj.getObjectType())){
                JSONObject jsonObject= (JSONObject) obj;
                Long objectId=jsonObject.getLong(objectIdentifier);
                List<APFAttributeDTO> attributeList=APFApplicationHandler.getTargetAttributesForCreation(objectId,appConfigId,templateAttribIds);
                HashMap<String, Object> attributeMap =new HashMap<>();
                // One container is shared by all objects. Each pass refills it from this object's
                // attributes before rules and formats run and before the values are copied back
                // into attributeList.
                fillTemplateData(componentContainer,componentIds,attributeList,attribCompMap,appConfigId);
                applyRulesAndFormats(componentContainer, taskRequest.getTemplateId());
                updateAttributeValues(componentContainer,attributeList,attribCompMap);
                // If two attributes share a name, the later one in the list overwrites the earlier
                // value.
                attributeList.forEach(apfAttribute ->attributeMap.put(apfAttribute.getAttributeName(),apfAttribute.getAttributeValue()));
                fillAppCustomizedData(attributeMap,appConfigId);
                Row dataRow=new Row(objectTableName);
                dataRow.set("TASK_ID",taskId);
                dataRow.set(objectIdentifier,objectId);
                dataRow.set(MgmtFwEnums.MgmtFwConstants.APP_INSTANCE_ID.getValue(),appConfigId);
                dataObject.addRow(dataRow);
                DataAccess.fillGeneratedValues(dataObject);
                MgmtFwEntityDetails objectDetails=new MgmtFwEntityDetails(objectId,null,appConfigId,attributeMap);
                objectDetailsSet.add(objectDetails);
            }
            // Stored details are written before the rows are added, so a failing add leaves the
            // stored details in place.
            addObjectDetailsToDFS("TASK_INPUT_DATA_" + appConfigId+"_"+taskId, objectDetailsSet);
            CommonUtil.getPersistence().add(dataObject);
        }catch (Exception e){
            // The error is logged with its message and rethrown wrapped in a RuntimeException that
            // keeps the cause.
            LOGGER.log(Level.SEVERE, "Error occurred in the bulk app user creation data processor :: "+e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }
}
