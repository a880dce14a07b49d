package com.calvodex.wsmfw.apf.templates.datamanager;

import com.calvodex.ads.fw.common.templates.ADSTemplateComponentContainer;
import com.calvodex.ads.fw.common.templates.TemplateComponent;
import com.calvodex.ads.fw.common.templates.validation.ADSTemplateValidator;
import com.calvodex.ads.fw.common.templates.validation.ValidationResult;
import com.calvodex.wsmfw.apf.mgmtfw.constants.MgmtFwEnums;
import com.calvodex.wsmfw.apf.templates.APFTemplate;
import com.calvodex.wsmfw.apf.templates.APFTemplateComponentService;
import com.calvodex.wsmfw.apf.templates.APFTemplateExecutionHandler;
import com.calvodex.wsmfw.apf.templates.TemplateUtils;
import com.calvodex.wsmfw.apf.templates.datamanager.api.ClientErrorException;
import com.calvodex.wsmfw.apf.templates.datamanager.dto.ObjectIdCollectionDO;
import com.calvodex.wsmfw.apf.templates.datamanager.dto.TemplateClientData;
import com.calvodex.wsmfw.apf.templates.datamanager.persister.TemplateDataPersister;
import com.calvodex.wsmfw.apf.templates.datamanager.retriever.TemplateDataRetriever;
import com.calvodex.wsmfw.apf.templates.utils.TemplateManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stores and restores per-user component values under the "CLIENT_DATA" key, which save and fetch
 * must both use.
 */
public class TemplateClientDataManager {
    private static final Logger LOGGER = Logger.getLogger(TemplateClientDataManager.class.getName());
    /**
     * Fetches the template based on the provided template ID and sets the stored client data on it.
     *
     * @param templateId The ID of the template.
     * @param containerId The ID of the container.
     * @param uniqueId The unique ID.
     * @param storageType The type of storage.
     * @param additionalParams Additional parameters in JSONObject format.
     * @return An Optional containing the APFTemplate object.
     */
    public static Optional<APFTemplate> fetchTemplateWithUserData (Long templateId, Long containerId, Long uniqueId, StorageType storageType, Optional<JSONObject> additionalParams) {

        try {
            // Optional.of throws on a null template, and the catch below rethrows it, so this
            // method never returns an empty Optional.
            Optional<APFTemplate> templateOptional = Optional.of(TemplateManager.getTemplate(templateId, additionalParams));
            // Only the first stored record for this container and unique id is applied; any
            // further records are not read.
            TemplateClientData clientData = TemplateDataRetriever.retrieveClientDataCollection(containerId, uniqueId, storageType).stream()
                .findFirst()
                .orElse(null);
            if (clientData != null) {
                setObjectData(templateOptional.get(), clientData);
                LOGGER.info(String.format("Successfully set user data for the template - %d", templateId));
            } else {
                // Missing client data is logged, not thrown; the caller still gets the template
                // without user values applied.
                LOGGER.severe(String.format("No client data found for the specified container ID (%d) and template ID (%d).", containerId, templateId));
            }
            return templateOptional;
        }catch (Exception e) {
            // Every failure, a null template included, leaves as RuntimeException with the
            // original exception as cause.
            LOGGER.severe("An error occurred while fetching the template with user data: " + e.getMessage());
            throw new RuntimeException("Failed to fetch the template with user data.", e);
        }
    }


    /**
     * Sets object data on the template's components based on the provided ClientData object.
     *
     * @param template The template whose components receive the data.
     * @param clientData The container containing APF object data.
     */
    public static void setObjectData(APFTemplate template, TemplateClientData clientData) {
        Map<String, Map<Long, Object>> clientDataMaps = clientData.getTemplateClientData();
        Map<Long, Boolean> isUserDataMap = clientData.getIsUserValueMap();

        // Only the "CLIENT_DATA" map is applied; other keys in the stored data are not read.
        Map<Long, Object> clientDataMap = clientDataMaps.get("CLIENT_DATA");
        setObjectDataForType(template, clientDataMap, "CLIENT_DATA", isUserDataMap);
    }

    public static void setObjectDataForType(APFTemplate template, Map<Long, Object> objectData, String dataType, Map<Long, Boolean> isUserDataMap) {
        try {
            ADSTemplateComponentContainer componentContainer = template.getTemplateComponentContainer();
            for (Long componentId : componentContainer.keySet()) {
                TemplateComponent component = componentContainer.get(componentId);
                if (component instanceof TemplateComponent) {
                    TemplateComponent templateComponent = component;
                    // Components with no entry count as not user-set; computeIfAbsent also writes
                    // that false into the map held by the client data.
                    boolean isUserValue = isUserDataMap.computeIfAbsent(componentId, id -> false);
                    templateComponent.setIsUserValue(isUserValue);
                    APFTemplateComponentService comp = (APFTemplateComponentService) templateComponent.getTemplateComponentService();
                    // objectData must be a HashMap or null for this raw cast; a ClassCastException
                    // is wrapped by the catch below.
                    comp.setAttributeValue(templateComponent, (HashMap) objectData, dataType);
                }
            }
        } catch (Exception e) {
            // A failure on one component stops the loop; components already processed keep the
            // values set on them.
            throw new RuntimeException("Error occurred while setting object data for the type: " + dataType, e);
        }
    }
    /**
     * Saves user data for a specific template.
     *
     * @param templateId The ID of the template.
     * @param templateTypeId The ID of the template type.
     * @param containerId The container ID.
     * @param uniqueId The unique identifier.
     * @param storageType The type of storage.
     * @param templateData The JSON array containing the template data.
     * @param additionalParams Additional parameters in JSON format. This can include:
     *                         - MULTI_DIR_SELECTED_CONFIG_LIST: List of selected configurations.
     *                         - EXIT_ON_INVALID_DATA: Whether to fail when the template data is invalid.
     *                         - STORAGE_PARAMS: Parameters for storage.
     * @return An Optional containing the ObjectIdCollectionDO object.
     */
    public static Optional<ObjectIdCollectionDO> saveTemplateUserData (
        Long templateId,
        Long templateTypeId,
        Long containerId,
        Long uniqueId,
        StorageType storageType,
        JSONArray templateData,
        Optional<JSONObject> additionalParams)
    {
        try {

            Map<Long, Boolean> isUserDataMap = new HashMap<>();
            Map<Long, Object> clientDataMap = new HashMap<>();
            // Extract component container from the template data
            ArrayList<HashMap<String, Object>> appConfigInfo = null;
            // Selected configurations are optional; without them appConfigInfo stays null when the
            // container is built.
            if (additionalParams.isPresent() && additionalParams.get().has("MULTI_DIR_SELECTED_CONFIG_LIST")) {
                JSONArray multiDirectoryConfigData = additionalParams.get().getJSONArray("MULTI_DIR_SELECTED_CONFIG_LIST");
                appConfigInfo = TemplateUtils.convertToSelectedAppConfigInfo(multiDirectoryConfigData);
            }
            ADSTemplateComponentContainer componentContainer = APFTemplateExecutionHandler.convertExecutionDataToComponentContainer(templateData , templateId ,appConfigInfo);
            ADSTemplateValidator adsTemplateValidator = new ADSTemplateValidator();
            // TEMPLATE_EDIT is set only on this save path; the standalone validation endpoint
            // leaves the execution type unset.
            adsTemplateValidator.setExecutionType("TEMPLATE_EDIT");
            adsTemplateValidator.setTemplateTypeId(templateTypeId);
            adsTemplateValidator.setTemplateComponentContainer(componentContainer);
            ValidationResult validationResult = adsTemplateValidator.validateTemplate();
            HashMap<String, Object> validateObj = ValidationResult.getValidateObj(validationResult);
            // EXIT_ON_INVALID_DATA - stop saving when the template data is invalid
            if (!(boolean) validateObj.get(MgmtFwEnums.MgmtFwConstants.IS_VALID.name())  && additionalParams.isPresent() && additionalParams.get().has("EXIT_ON_INVALID_DATA") && additionalParams.get().getBoolean("EXIT_ON_INVALID_DATA")) {
                throw new ClientErrorException(validateObj.get(MgmtFwEnums.MgmtFwConstants.ERROR_MESSAGE.name()).toString());
            }
            // Extraction runs after the validity check, so rejected data is never read into the
            // maps.
            extractDataFromComponents(componentContainer, clientDataMap, isUserDataMap);
            // One record is persisted under the key setObjectData reads; a missing or non-object
            // STORAGE_PARAMS becomes an empty Optional.
            Map<String,Map<Long, Object>> userTemplateData = new HashMap<>();
            userTemplateData.put("CLIENT_DATA",clientDataMap);
            // Create a TemplateData object to hold the user data
            TemplateClientData templateClientData = new TemplateClientData(templateId, uniqueId, userTemplateData, isUserDataMap, validateObj);
            // Return the result of persisting the user data
            return TemplateDataPersister.persistClientDataCollection(
                containerId,
                uniqueId,
                storageType,
                Collections.singleton(templateClientData),
                additionalParams.map(params -> params.optJSONObject("STORAGE_PARAMS"))
            );
        } catch (Exception e) {
            // Every failure, the invalid-data rejection included, leaves as RuntimeException with
            // the original exception as cause.
            throw new RuntimeException("Failed to save template user data: " + e.getMessage(), e);
        }
    }
    /**
     * Each component's service adds its value to clientDataMap, which must be a HashMap for the
     * raw cast; the user-set flag is kept by component id.
     */
    private static void extractDataFromComponents(ADSTemplateComponentContainer componentContainer, Map<Long, Object> clientDataMap, Map<Long, Boolean> isUserDataMap) throws Exception {
        for (Long componentId : componentContainer.keySet()) {
            TemplateComponent templateComponent = componentContainer.get(componentId);
            isUserDataMap.put(componentId, templateComponent.isUserValue());
            APFTemplateComponentService comp = (APFTemplateComponentService) templateComponent.getTemplateComponentService();
            comp.getAttributeValue(templateComponent, (HashMap) clientDataMap, "CLIENT_DATA");
        }
    }
    /**
     * Holds one entry per StorageType; a new constant has no description until it is added here.
     */
    final static EnumMap<StorageType, String> STORAGE_DESCRIPTION_MAP = new EnumMap<>(StorageType.class);

    static {
        STORAGE_DESCRIPTION_MAP.put(StorageType.ZOS_OBJECT, "ZOS Object Storage");
        STORAGE_DESCRIPTION_MAP.put(StorageType.CACHE, "Cache Storage");
        STORAGE_DESCRIPTION_MAP.put(StorageType.CACHE_WITH_PERSISTENCE, "Cache Storage with Persistence");
    }

}
