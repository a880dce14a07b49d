/*
 * Stores the selected entities of a template-driven bulk task together with the attribute values
 * each one would receive. processInputData takes the pre-processed template component container,
 * or loads it from the template when that container is empty. It maps components to attribute IDs
 * from one joined read and tags each attribute with its component's silently-active flag. For each
 * selected object it fills the shared container from the object's current attributes, applies the
 * template's rules and naming formats, and copies the changed component values back onto the
 * attributes. It then stages a task row, serializes the collected MgmtFwEntityDetails to storage
 * under a task-specific name, and only then commits the rows.
 */
package com.calvodex.wsmfw.apf.mgmtfw.processmanagement.inputdata.bulk;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.templates.ADSTemplateComponentContainer;
import com.calvodex.ads.fw.common.templates.TemplateComponent;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.acf.util.storage.APFDataStorageUtil;
import com.calvodex.wsmfw.apf.applications.APFApplicationHandler;
import com.calvodex.wsmfw.apf.applications.APFApplicationUtil;
import com.calvodex.wsmfw.apf.applications.attributes.APFAttributeDTO;
import com.calvodex.wsmfw.apf.mgmtfw.api.MgmtFwTaskRequest;
import com.calvodex.wsmfw.apf.mgmtfw.common.MgmtFwEntityDetails;
import com.calvodex.wsmfw.apf.mgmtfw.constants.MgmtFwEnums;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.Management;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.inputdata.MgmtFwTemplateDataValidator;
import com.calvodex.wsmfw.apf.templates.APFTemplate;
import com.calvodex.wsmfw.apf.templates.APFTemplateComponentService;
import com.calvodex.wsmfw.apf.templates.MultiDirHandler;
import com.calvodex.wsmfw.apf.templates.namingformat.ApplyNamingFormatHandler;
import com.calvodex.wsmfw.apf.templates.rule.APFRuleInstance;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class MgmtFwTemplateSelectedEntitiesDataProcessor extends MgmtFwTemplateDataValidator<ADSTemplateComponentContainer> {
    private static final Logger LOGGER = Logger.getLogger(MgmtFwTemplateSelectedEntitiesDataProcessor.class.getName());
    @Override
    public void processInputData(Long taskId, Management mgmtObj, MgmtFwTaskRequest taskRequest) {
        try {
            // The pre-processed data must be a component container, or this cast throws and
            // processing fails.
            ADSTemplateComponentContainer componentContainer = (ADSTemplateComponentContainer) taskRequest.getPreProcessedData();

            String objectIdentifier = mgmtObj.getObjectTypeIdentifier();
            String objectTableName = mgmtObj.getTableNameByObjectType(taskRequest.isAAAUsers());
            Long appConfigId = taskRequest.getSourceConfigId();
            Long templateId = taskRequest.getTemplateId();

            DataObject dataObject = CommonUtil.getPersistence().constructDataObject();

            // An empty container is replaced by one built from the template only when a template
            // ID is present. With a null template ID the empty container is kept.
            if (componentContainer.isEmpty() && templateId!=null) {
                componentContainer = getTemplateComponentContainer(templateId, appConfigId);
            }
            HashSet<MgmtFwEntityDetails> objectDetailsSet = new HashSet<>();

            Set<Long> componentIds = new HashSet<>(componentContainer.keySet());
            DataObject attributesDataObject = getAttributesDataObject(componentIds, appConfigId);

            HashMap<Long, HashSet<Long>> attribCompMap = getAttributeComponent(attributesDataObject);

            // The result maps each attribute ID to the silently-active flag of its component. This
            // map limits which target attributes are fetched for each object.
            HashMap<Long, Boolean> templateAttribIds = getTemplateAttributes(templateId, componentContainer, attribCompMap);

            // Only the array under this handler's own object type is read from the
            // selected-objects JSON.
            for (Object obj : taskRequest.getSelectedObjectsJSON().getJSONArray(mgmtObj.getObjectType())) {
                JSONObject jsonObject = (JSONObject) obj;
                Long objectId = jsonObject.getLong(objectIdentifier);

                List<APFAttributeDTO> attributeList = APFApplicationHandler.getTargetAttributesForModification(objectId, appConfigId, templateAttribIds);
                HashMap<String, Object> attributeMap = new HashMap<>();

                // Fill, then rules and formats, then update must run in this order for each
                // object. The rules see this object's values, and updateAttributeValues reads what
                // the rules and formats produced. The container is shared across all objects.
                fillTemplateData(componentContainer, componentIds, attributeList, attribCompMap, appConfigId);
                applyRulesAndFormats(componentContainer, taskRequest.getTemplateId());

                updateAttributeValues(componentContainer, attributeList, attribCompMap);

                // The name-to-value map is built after updateAttributeValues, so the details
                // include updated values and leave out attributes dropped there.
                attributeList.forEach(apfAttribute -> attributeMap.put(apfAttribute.getAttributeName(), apfAttribute.getAttributeValue()));
                addSelectedObjectToDataObject(taskId, objectTableName, objectIdentifier, objectId, appConfigId, dataObject);
                // Generated values are filled after each row is staged, before the rows are
                // committed at the end.
                DataAccess.fillGeneratedValues(dataObject);

                MgmtFwEntityDetails objectDetails = new MgmtFwEntityDetails(objectId, null, appConfigId, attributeMap);
                objectDetailsSet.add(objectDetails);
            }

            // For app config 5 and task 42 the storage name is "TASK_INPUT_DATA_5_42". The details
            // are written before the rows are added, so a storage failure leaves no rows written.
            addObjectDetailsToDFS("TASK_INPUT_DATA_" + appConfigId + "_" + taskId, objectDetailsSet);
            CommonUtil.getPersistence().add(dataObject);
        } catch (Exception e) {
            // Errors are printed and rethrown, so the caller is told that processing failed.
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds a map from attribute ID to the silently-active flag of the component that owns it.
     * Flags are queried for every component in attribComp, but only components in the container
     * add entries. An attribute whose component has no ADSTemplateCompExtended row maps to null.
     * When two components share an attribute, the one visited later in key order wins.
     */
    public static HashMap<Long, Boolean> getTemplateAttributes(Long templateId, ADSTemplateComponentContainer componentContainer, HashMap<Long, HashSet<Long>> attribComp) throws Exception {
        HashMap<Long, Boolean> attrIds = new HashMap<>();
        HashMap<Long, Boolean> compActioMap = getSilentActiveComp(templateId, attribComp.keySet().toArray());
        for (Long compIds : componentContainer.keySet()) {
            // A container component with no entry in attribComp adds no attributes.
            attribComp.getOrDefault(compIds, new HashSet<>()).forEach(attribId -> attrIds.put(attribId,compActioMap.get(compIds)));
        }
        return attrIds;
    }

    /**
     * Reads, in one joined query, the attribute, template field, app config, application and
     * component rows for the given component IDs, limited to one app config. getAttributeComponent
     * then walks the returned object.
     */
    protected DataObject getAttributesDataObject(Set<Long> componentIds, Long appConfigId) throws Exception {
        List<String> tables = new ArrayList();
        tables.add("APFAttributes");
        tables.add("APFTemplateApplicationFields");
        tables.add("APFTemplateAttributeFields");
        tables.add("APFAppConfig");
        tables.add("APFAppVsEntity");
        tables.add("APFApplications");
        tables.add("ADSTemplateComponents");
        DataObject attributesDataObject = CommonUtil.getPersistenceLite().get(tables,
                new Criteria(Column.getColumn("ADSTemplateComponents", "TEMPLATE_COMPONENT_ID"), componentIds.toArray(), QueryConstants.IN)
                        .and(new Criteria(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL)));
        return attributesDataObject;
    }


    /**
     * Stages one row linking the task to the object. The app config ID fills the app-instance
     * column, and the row is written only when the caller commits dataObject.
     */
    protected static void addSelectedObjectToDataObject(Long taskId, String objectTableName, String objectIdentifier, Long objectId, Long appConfigId, DataObject dataObject) throws DataAccessException {
        Row dataRow = new Row(objectTableName);
        dataRow.set("TASK_ID", taskId);
        dataRow.set(objectIdentifier, objectId);
        dataRow.set(MgmtFwEnums.MgmtFwConstants.APP_INSTANCE_ID.getValue(), appConfigId);
        dataObject.addRow(dataRow);
    }

    /**
     * Copies a component's value back onto its attribute only when that value is non-blank and the
     * component reports its native value as modified. Otherwise, an attribute whose own value is
     * null or empty is dropped from attributeList, which leaves it out of the object's details. A
     * failure on one attribute is logged, and the loop moves on to the next.
     */
    protected void updateAttributeValues(ADSTemplateComponentContainer componentContainer,
                                         List<APFAttributeDTO> attributeList,
                                         HashMap<Long, HashSet<Long>> attribCompMap) {
        for (Long componentId : componentContainer.keySet()) {
            TemplateComponent templateComponent = componentContainer.get(componentId);
            attribCompMap.getOrDefault(componentId, new HashSet<>()).forEach(attributeId -> {
                APFAttributeDTO apfAttribute = attributeList.stream()
                        .filter(attr -> attr.getAttributeId().equals(attributeId))
                        .findFirst()
                        .orElse(null);
                // Attribute not present for this object; nothing to update
                if (apfAttribute == null) {
                    return;
                }
                try {
                    // The component's service returns this component's values keyed by attribute
                    // ID. An ID that is missing yields null and takes the else branch.
                    HashMap<Long, Object> attributeValueMap = ((APFTemplateComponentService) templateComponent.getTemplateComponentService()).getAttributeValue(templateComponent);
                    Object value = attributeValueMap.get(attributeId);

                    if (value != null && !StringUtils.isBlank(value.toString()) && templateComponent.isNativeValueModified()) {
                        apfAttribute.setAttributeValue(value);
                    } else if (apfAttribute.getAttributeValue() == null || apfAttribute.getAttributeValue().equals("")) {
                        attribCompMap.remove(apfAttribute);
                        attributeList.remove(apfAttribute);
                    }
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Error Occurred while setting attribute value from the template component :: " + e.getMessage(), e);
                }
            });
        }

    }

    /**
     * Writes every details object with Java serialization into one stream, sending a ttl of 3600
     * with the storage request. A null stream or a write error becomes a checked Exception, and
     * try-with-resources closes the stream in either case.
     */
    protected static void addObjectDetailsToDFS(String taskObjectDetailsFileName, HashSet<MgmtFwEntityDetails> objectDetailsSet) throws Exception {
        JSONObject additionalObjectInfo = new JSONObject();
        additionalObjectInfo.put("ttl", 3600);
        OutputStream outputStream = APFDataStorageUtil.getOutputStream(taskObjectDetailsFileName, additionalObjectInfo);

        if (outputStream != null) {
            try (ObjectOutputStream objectOutputStream = new ObjectOutputStream(outputStream)) {
                for (MgmtFwEntityDetails objectDetails : objectDetailsSet) {
                    objectOutputStream.writeObject(objectDetails);
                }
            } catch (IOException e) {
                throw new Exception("Error writing object details to DFS", e);
            }
        } else {
            throw new Exception("Cannot write details to DFS");
        }
    }

    /**
     * Configures the template with the app config, the current resource bundle and the selected
     * applications, calls init, and then reads its component container. Any failure is rethrown
     * unchecked.
     */
    protected static ADSTemplateComponentContainer getTemplateComponentContainer(Long templateId, Long appConfigId) {
        try {
            APFTemplate template = new APFTemplate(templateId);
            template.setAppConfigId(appConfigId);
            template.setResourceBundle(I18N.getInstance().getBundle());
            ArrayList<HashMap<String, Object>> selectedAppConfigs = MultiDirHandler.getAppConfigDetails(templateId, appConfigId);
            template.setSelectedApplications(selectedAppConfigs);
            template.init();
            ADSTemplateComponentContainer templateComponentContainer = template.getTemplateComponentContainer();
            return templateComponentContainer;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Loads each attribute's current value into its component. Component IDs missing from the
     * container, attributes the object lacks, and components reporting an empty value are skipped.
     * Checked exceptions are wrapped as RuntimeException because the forEach lambda cannot throw
     * them.
     */
    protected static void fillTemplateData(ADSTemplateComponentContainer componentContainer, Set<Long> componentIds, List<APFAttributeDTO> attributeList, HashMap<Long, HashSet<Long>> attribCompMap, Long appConfigId) throws Exception {
        for (Long componentId : componentIds) {
            TemplateComponent templateComponent = componentContainer.get(componentId);

            if (templateComponent != null) {
                attribCompMap.getOrDefault(componentId, new HashSet<>()).forEach(attributeId -> {

                    APFAttributeDTO apfAttribute = attributeList.stream()
                            .filter(attr -> Objects.equals(attr.getAttributeId(), attributeId))
                            .findFirst()
                            .orElse(null);

                    if (apfAttribute != null && !templateComponent.isEmptyValue()) {
                        try {
                            templateComponent.fillComponentNativeValues(apfAttribute.getAttributeValue());
                        } catch (DataAccessException e) {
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
     * Adjusts the attribute map for specific applications by name. A name with no matching case
     * leaves the map unchanged, and a null name makes the switch throw.
     */
    protected static void fillAppCustomizedData(HashMap<String, Object> attributeMap, Long appConfigId) throws Exception {
        String appName = APFApplicationUtil.getAppNameByConfigId(appConfigId);
        String sourceData;
        switch (appName) {
            case "service_now":
                sourceData = String.valueOf(attributeMap.get("email")).split("@")[0];
                attributeMap.put("user_name", sourceData);
                if (attributeMap.containsKey("password")) {
                    removeBlankPassword(attributeMap);
                }
                break;
            case "jump_cloud":
                if (!attributeMap.containsKey("username")) {
                    String emailUsername = ((String) attributeMap.get("email")).replaceAll("[^A-Za-z0-9-._]", "_");
                    attributeMap.put("username",emailUsername.substring(0,Math.min(emailUsername.length(),30)));
                }
                break;
            case "slack":
                List<String> attrList = Arrays.asList("givenName", "familyName", "displayName");
                if (!attributeMap.containsKey("userName")) {
                    sourceData = String.valueOf(attributeMap.get("email")).split("@")[0];
                    sourceData = sourceData.replaceAll("[^A-Za-z0-9-._]", "_");
                    attributeMap.put("userName", sourceData.substring(0, Math.min(sourceData.length(), 21)));
                }
                if (attrList.stream().anyMatch(attributeMap::containsKey)) {
                    for (String attr : attrList) {
                        if (attributeMap.containsKey(attr)) {
                            String attrValue = String.valueOf(attributeMap.get(attr));
                            // The name fields use the same sanitizing but also keep whitespace, so
                            // "Ann Lee" stays unchanged.
                            attributeMap.put(attr, attrValue.replaceAll("[^A-Za-z0-9-._\\s]", "_"));
                        }
                    }
                }
                // A mobile number without a phone number gets an empty phoneNumber entry.
                if(attributeMap.containsKey("mobileNumber") && !attributeMap.containsKey("phoneNumber")){
                    attributeMap.put("phoneNumber","");
                }
                if (attributeMap.containsKey("password")) {
                    removeBlankPassword(attributeMap);
                }
                break;
        }
    }



    /**
     * The password value must be a map with a TYPE entry. Only the "blankPassword" type removes
     * the password from the attributes.
     */
    private static void removeBlankPassword(HashMap<String, Object> attributeMap) {
        HashMap<String, Object> passwordObject = (HashMap<String, Object>) attributeMap.get("password");
        if (passwordObject.get("TYPE").equals("blankPassword")) {
            attributeMap.remove("password");
        }
    }

    /**
     * Applies the template's rules and then its naming formats to the container in place. Any
     * exception is printed and swallowed, so processing continues with the values as they stood.
     */
    public static void applyRulesAndFormats(ADSTemplateComponentContainer componentContainer, Long templateId) {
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
     * Groups attribute IDs by template component ID. For each template application field row it
     * finds the attribute field rows sharing its APPLICATION_FIELD_ID, then the matching attribute
     * row. An error is printed and the map built so far is returned.
     */
    public static HashMap<Long, HashSet<Long>> getAttributeComponent(DataObject dataObject) {
        HashMap<Long, HashSet<Long>> attributeMap = new HashMap<>();
        try {
            Iterator<Row> components = dataObject.getRows("APFTemplateApplicationFields");

            while (components.hasNext()) {
                Row componentRow = components.next();

                Iterator<Row> templateAttributeRows = dataObject.getRows("APFTemplateAttributeFields",
                        new Criteria(Column.getColumn("APFTemplateAttributeFields", "APPLICATION_FIELD_ID"), componentRow.get("APPLICATION_FIELD_ID"), QueryConstants.EQUAL));

                while (templateAttributeRows.hasNext()) {
                    Row templateAttributeRow = templateAttributeRows.next();

                    Row attributeRow = dataObject.getRow("APFAttributes",
                            new Criteria(Column.getColumn("APFAttributes", "ATTRIBUTE_ID"), templateAttributeRow.get("ATTRIBUTE_ID"), QueryConstants.EQUAL));

                    Long templateComponentId = (Long) componentRow.get("TEMPLATE_COMPONENT_ID");
                    Long attributeId = (Long) attributeRow.get("ATTRIBUTE_ID");

                    if (attributeMap.containsKey(templateComponentId)) {
                        attributeMap.get(templateComponentId).add(attributeId);
                    } else {
                        HashSet<Long> attributeSet = new HashSet<>();
                        attributeSet.add(attributeId);
                        attributeMap.put(templateComponentId, attributeSet);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return attributeMap;
    }

    /**
     * Reads the IS_SILENTLY_ACTIVE flag for each given component of the template. Components
     * without an ADSTemplateCompExtended row are absent from the result.
     */
    public static HashMap<Long, Boolean> getSilentActiveComp(Long templateId, Object[] compArray) throws Exception {
        HashMap<Long, Boolean> compSilentMap = new HashMap<>();
        Criteria silentCrit = new Criteria(Column.getColumn("ADSTemplateCompExtended", "TEMPLATE_ID"), templateId, QueryConstants.EQUAL);
        silentCrit = silentCrit.and(new Criteria(Column.getColumn("ADSTemplateCompExtended", "TEMPLATE_COMPONENT_ID"), compArray, QueryConstants.IN));
        DataObject silentCompDO = (DataObject) CommonUtil.getPersistence().get("ADSTemplateCompExtended", silentCrit);
        Iterator<Row> silentItr = silentCompDO.getRows("ADSTemplateCompExtended");
        while (silentItr.hasNext()) {
            Row silentCompRow = silentItr.next();
            Long compId = (Long) silentCompRow.get("TEMPLATE_COMPONENT_ID");
            Boolean isSilentActive = (Boolean) silentCompRow.get("IS_SILENTLY_ACTIVE");
            compSilentMap.put(compId, isSilentActive);
        }
        return compSilentMap;
    }
}
