/*
 * Turns per-record attribute maps, keyed by attribute id, into template-processed attribute-name
 * maps and stores each as a MgmtFwEntityDetails, either serialized to a storage stream or added to
 * a caller's list in the sync flow. A constructor loads or receives the template component
 * container and builds componentAttributeMap, which links each component to its attribute ids and
 * names. Each write fills the shared componentContainer with the record's values, applies naming
 * rules and formats, and reads the result back by attribute name. The container then goes back to
 * a fresh template state for the next record. Callers should finish with safeClose so the stream
 * is closed.
 */
package com.calvodex.wsmfw.apf.mgmtfw.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvodex.ads.fw.common.exception.ADSException;
import com.calvodex.ads.fw.common.exception.ADSInternalError;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.templates.ADSTemplateComponentContainer;
import com.calvodex.ads.fw.common.templates.TemplateComponent;
import com.calvodex.ads.fw.common.templates.validation.ADSTemplateValidator;
import com.calvodex.ads.fw.common.templates.validation.TemplateValidationUtil;
import com.calvodex.ads.fw.common.templates.validation.ValidationResult;
import com.calvodex.wsmfw.apf.acf.util.storage.APFDataStorageUtil;
import com.calvodex.wsmfw.apf.applications.APFApplicationUtil;
import com.calvodex.wsmfw.apf.common.exception.APFError;
import com.calvodex.wsmfw.apf.mgmtfw.common.MgmtFwEntityDetails;
import com.calvodex.wsmfw.apf.mgmtfw.exceptions.MgmtFwException;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.Management;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.inputdata.utils.MgmtFwDataProcessorUtils;
import com.calvodex.wsmfw.apf.templates.APFTemplate;
import com.calvodex.wsmfw.apf.templates.APFTemplateComponentService;
import com.calvodex.wsmfw.apf.templates.MgmtTemplateNativeHandler;
import com.calvodex.wsmfw.apf.templates.TemplateUtils;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class TemplateDataFileHandler {
    private static final Logger LOGGER = Logger.getLogger(TemplateDataFileHandler.class.getName());

    /**
     * Number of objects written between flushes; objectCount counts writes since the last flush
     * and is shared by every stream-writing method, so each flush covers writes from any of them.
     */
    private static final int FLUSH_THRESHOLD = 50;
    private int objectCount = 0;
    private Long taskId, templateId, appConfigId ,primaryAppId;
    private Boolean isUpdate ,isSyncFlow ;
    private ADSTemplateComponentContainer componentContainer;
    /**
     * Template component id mapped to its attribute ids, each mapped to an attribute name; built
     * once per handler in initTemplateHandling and used to translate ids to names on every write.
     */
    private HashMap<Long, HashMap<Long, String>> componentAttributeMap;

	private Boolean skipNamingFormatAndRulesOnSystemTemplate = false;
	public void setSkipNamingFormatAndRulesOnSystemTemplate(Boolean skipNamingFormatAndRulesOnSystemTemplate) {
		this.skipNamingFormatAndRulesOnSystemTemplate = skipNamingFormatAndRulesOnSystemTemplate;
	}

	private Boolean validateInputData = false;
	private Boolean isSystemTemplate = false;

    private String fileName;
    private ObjectOutputStream objectStream;

    /**
     * Default management id used to look up the Management object that supplies the template's
     * entity and action names; only the constructor taking a managementId overrides it.
     */
    private String managementId = "SYNC_USER_CREATION";
    private Management mgmtObj;
    /**
     * Set only when the container is loaded from templateId; while non-null, the private
     * writeObject restores a fresh clone of it after each record.
     */
    private APFTemplate template;

	public TemplateDataFileHandler(Long taskId, Long appConfigId, Long templateId
	) throws Exception {
		// Delegates with isSyncFlow false, so an output stream is opened at construction.
		this(taskId, appConfigId, templateId, null ,false);
	}
	public TemplateDataFileHandler(Long taskId, Long appConfigId, Long templateId  , ADSTemplateComponentContainer componentContainer
	, Boolean isUpdate) throws Exception {
		this(taskId, appConfigId, templateId, componentContainer ,isUpdate, Boolean.FALSE,null );
	}
	public TemplateDataFileHandler(Long taskId, Long appConfigId, Long templateId  , boolean isSyncFlow
			, String fileName) throws Exception {
		this(taskId, appConfigId, templateId, null ,false,isSyncFlow,fileName );
	}
    /**
     * When isSyncFlow is true no stream is opened and the given fileName is kept; otherwise
     * openObjectStream builds the file name itself, and any passed fileName is ignored.
     */
    public TemplateDataFileHandler(Long taskId, Long appConfigId, Long templateId, ADSTemplateComponentContainer componentContainer
            , Boolean isUpdate, Boolean isSyncFlow, String fileName) throws Exception {
        this.taskId = taskId;
        this.templateId = templateId;
        this.appConfigId = appConfigId;
        this.isUpdate = isUpdate;
        this.isSyncFlow = isSyncFlow;
        initTemplateHandling(componentContainer, null, null);

        if(!isSyncFlow){
            openObjectStream();
        }
        else{
            this.fileName = fileName;
        }
    }
    public TemplateDataFileHandler(Long taskId, Long appConfigId, Long templateId, ADSTemplateComponentContainer componentContainer,Long aaaUserId , Boolean isUpdate) throws Exception {
        this(taskId, appConfigId, templateId, componentContainer, aaaUserId ,isUpdate, true);
    }

    /**
     * isSyncFlow is never set here, so it stays null; the private writeObject checks it with
     * Boolean.TRUE.equals, so these handlers always write to the stream.
     */
    public TemplateDataFileHandler(Long taskId, Long appConfigId, Long templateId, ADSTemplateComponentContainer componentContainer,Long aaaUserId , Boolean isUpdate, Boolean isDirectory) throws Exception {
        this.taskId = taskId;
        this.templateId = templateId;
        this.appConfigId = appConfigId;
        this.isUpdate = isUpdate;

        initTemplateHandling(componentContainer, aaaUserId, appConfigId);
        openObjectStream();
    }

    public TemplateDataFileHandler(Long taskId, Long appConfigId, Long templateId,Long userId ,  Boolean isUpdate,String managementId, ADSTemplateComponentContainer componentContainer) throws Exception {
        this.taskId = taskId;
        this.templateId = templateId;
        this.appConfigId = appConfigId;
        this.isUpdate = isUpdate;
        this.managementId = managementId;

        initTemplateHandling(componentContainer, userId, appConfigId);
        openObjectStream();
    }

    /**
     * Looks up the Management object once and caches it for later template rebuilds.
     */
    private Management getManagementObject(){
        if(mgmtObj == null){
            mgmtObj = Management.getManagementObject(managementId);
        }
        return mgmtObj;
    }

    /**
     * Uses the given container when it is non-empty or no templateId exists; otherwise builds the
     * template from templateId and keeps a clone of its container. Any failure is wrapped in a
     * RuntimeException, so the constructors fail rather than leave a half-set handler.
     */
    private void initTemplateHandling(ADSTemplateComponentContainer componentContainer , Long userId, Long appConfigID) {
        try {
            if ((componentContainer != null && !componentContainer.isEmpty()) || templateId == null) {
                if (userId != null) {
                    // Native values need the template's primary app id, so a template is built
                    // here only to read that field.
                    MgmtTemplateNativeHandler.applyNativeValues(componentContainer, userId, new APFTemplate(templateId).primaryAppId, appConfigID);
                }
                this.componentContainer = componentContainer;
            } else {
                template = new APFTemplate(this.templateId);
                Boolean isMultiDirectoryTemplate = APFTemplate.hasMultipleDirectories(this.templateId);
                // For a template with several directories, the selection is narrowed to this
                // handler's single appConfigId before init.
                if (isMultiDirectoryTemplate) {
                    List<Object> objects = new ArrayList<>();
                    objects.add(appConfigId);
                    ArrayList<HashMap<String, Object>> applicationRowMap = TemplateUtils.getApplicationRowMap(objects);
                    template.setSelectedApplications(applicationRowMap);
                }
                template.setResourceBundle(I18N.getInstance().getBundle());
                Management mgmtObj = getManagementObject();
                // Entity and action names come from the Management object and must be set before
                // init.
                template.setEntityName(mgmtObj.getObjectTypeIdentifier().toLowerCase());
                template.setActionName(mgmtObj.getOperationType());
                template.init();
                template.applyFieldValues();
                if (userId != null) {
                    MgmtTemplateNativeHandler.applyNativeValues(template, userId, appConfigID);
                }
                isSystemTemplate = template.getSystem();
                // A clone is kept so the loaded template stays unmodified and can be cloned again
                // after each record.
                this.componentContainer = template.clone().getTemplateComponentContainer();
                primaryAppId=template.primaryAppId;
            }
            // Runs on both paths, so the mapping always matches the container in use.
            componentAttributeMap = getComponentAttributeMap(this.componentContainer, appConfigId);

        } catch (Exception e){
            throw new RuntimeException(e);
        }
    }

    public void openObjectStream() throws IOException {
        // For example, appConfigId 7 and taskId 42 give the name TASK_INPUT_DATA_7_42; consumers
        // locate the data by this name through getFileName.
        fileName = "TASK_INPUT_DATA_" + appConfigId + "_" + taskId;
        JSONObject additionalObjectInfo = new JSONObject();
        // Passes a ttl entry of 3600 to the storage layer with the stream request.
        additionalObjectInfo.put("ttl", 3600);
        OutputStream outputStream = APFDataStorageUtil.getOutputStream(fileName, additionalObjectInfo);
        // A null stream from the storage util is turned into an immediate RuntimeException rather
        // than a later failure on the first write.
        if (Objects.isNull(outputStream)) {
            throw new RuntimeException("Error while opening output stream.");
        }
        LOGGER.log(Level.INFO , "stream opened");
        objectStream = new ObjectOutputStream(outputStream);
    }

    public void setValidateInputData(Boolean validateInputData){
		this.validateInputData = validateInputData;
	}

    public void writeObject(Long uniqueId, Map<Long, Object> attributeMap) throws Exception {
        writeObject(uniqueId,attributeMap,null);
    }

    /**
     * entityId is passed as the user id for native values, so the container gets that entity's
     * native values before the record is filled.
     */
    public void writeObject(Long uniqueId, Long entityId, Map<Long, Object> attributeMap,List<MgmtFwEntityDetails> mgmtFwEntityDetails) throws Exception {
        // The processed map is round-tripped through JSON so the stored map shares no objects with
        // the template components that the next record will modify.
        HashMap<String, Object> attributeValueMap = deepClone(
                processTemplateData(attributeMap,entityId),
                HashMap.class
        );
        writeObject(uniqueId,mgmtFwEntityDetails,attributeValueMap);
    }

    public void writeObject(Long uniqueId, Map<Long, Object> attributeMap,List<MgmtFwEntityDetails> mgmtFwEntityDetails) throws Exception {
        HashMap<String, Object> attributeValueMap = deepClone(
            processTemplateData(attributeMap),
            HashMap.class
        );
        writeObject(uniqueId,mgmtFwEntityDetails,attributeValueMap);
    }
    /**
     * Sends the record either to the caller's list (sync flow) or to the stream; any failure,
     * including a flush error, surfaces as a DataError.
     */
    private void writeObject(Long uniqueId,List<MgmtFwEntityDetails> mgmtFwEntityDetails,HashMap<String , Object> attributeValueMap  ) throws Exception {
        try {
            // The same uniqueId is used for both id arguments of the details object.
            MgmtFwEntityDetails objectDetails = new MgmtFwEntityDetails(uniqueId, uniqueId, appConfigId, attributeValueMap);
            if (Boolean.TRUE.equals(isSyncFlow)) {
                // In the sync flow the list must be non-null, because the caller collects results
                // through it; the one-record and two-argument writeObject overloads pass null.
                mgmtFwEntityDetails.add(objectDetails);
            } else {
                objectStream.writeObject(objectDetails);
                objectCount++;
                // Flushes each time 50 objects have been written since the last flush; any
                // remainder is written out when safeClose closes the stream.
                if (objectCount >= FLUSH_THRESHOLD) {
                    try {
                        objectStream.flush();
                        LOGGER.log(Level.INFO, "flushed and wrote " + FLUSH_THRESHOLD + " objects");
                    } catch (IOException e) {
                        throw e;
                    }
                    objectCount = 0;
                }
            }
            logFirst20Objects();
            // processTemplateData modifies componentContainer in place, so it is reset to a fresh
            // clone of the template to keep one record's values from leaking into the next.
            if(componentContainer != null && template != null) {
                componentContainer = template.clone().getTemplateComponentContainer();
            }
        } catch (Exception e) {
            throw new MgmtFwException.DataError("Error while writing user data to file.", MgmtFwException.DataError.ErrorType.DATA_PROCESSING_ERROR, e);
        }
    }

    private int logCounter = 0;
    private long lastLogTime = -1;
    private long totalLogTime = 0;

    /**
     * Logs timing for the first 20 writes only, then does nothing; the counters persist for the
     * handler's lifetime.
     */
    private void logFirst20Objects() {
        if (logCounter < 20) {
            long now = System.currentTimeMillis();
            if (lastLogTime != -1) {
                long diff = now - lastLogTime;
                totalLogTime += diff;
                LOGGER.log(Level.INFO, "[TIMER] Object " + (logCounter + 1) + " written, time since last: " + diff + " ms");
            } else {
                LOGGER.log(Level.INFO, "[TIMER] Object 1 written, first log.");
            }
            lastLogTime = now;
            logCounter++;
            if (logCounter == 20) {
                // Twenty writes give nineteen gaps between them, so the total interval time is
                // divided by 19; for example, a total of 380 ms gives an average of 20 ms.
                long avg = totalLogTime / 19;
                LOGGER.log(Level.INFO, "[TIMER] Logged 20 objects, average interval: " + avg + " ms");
            }
        }
    }

    /**
     * Clones the container first and puts the clone back at the end, so each orchestration record
     * starts from the pre-write state even when the handler received a caller's container and has
     * no template to re-clone.
     */
    public void writeObjectForOrchestration(Long uniqueId, Map<Long, Object> attributeMap) throws Exception {
        try {
            ADSTemplateComponentContainer componentContainer = this.componentContainer.clone();
            HashMap<String, Object> attributeValueMap = deepClone(
                processTemplateDataForOrchestration(attributeMap),
                HashMap.class
            );
            MgmtFwEntityDetails objectDetails = new MgmtFwEntityDetails(uniqueId, uniqueId, appConfigId, attributeValueMap);
            objectStream.writeObject(objectDetails);
            objectCount++;
            if (objectCount >= FLUSH_THRESHOLD) {
                try {
                    objectStream.flush();
                } catch (IOException e) {
                    throw e;
                }
                objectCount = 0;
            }
            // Skipped when processing or writing throws, in which case the container keeps the
            // failed record's values.
            this.componentContainer = componentContainer;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Stores appEntityUniqueId as the second id and writes the processed map without deep-cloning
     * it, then rebuilds the whole template from templateId to reset the container.
     */
    public void writeObject(Long uniqueId, Long appEntityUniqueId, Map<Long, Object> attributeMap) throws Exception {
        try {
            HashMap<String, Object> attributeValueMap = processTemplateData(attributeMap);
            MgmtFwEntityDetails objectDetails = new MgmtFwEntityDetails(uniqueId , appEntityUniqueId  , appConfigId ,  attributeValueMap);
            objectStream.writeObject(objectDetails);
            objectCount++;
            if (objectCount >= FLUSH_THRESHOLD) {
                try {
                    objectStream.flush();
                } catch (IOException e) {
                    throw e;
                }
                objectCount = 0;
            }

			APFTemplate template = new APFTemplate(this.templateId);
			Boolean isMultiDirectoryTemplate= APFTemplate.hasMultipleDirectories(this.templateId);
			if(isMultiDirectoryTemplate){
				List<Object> objects = new ArrayList<>();
				objects.add(this.appConfigId);
				ArrayList<HashMap<String, Object>> applicationRowMap = TemplateUtils.getApplicationRowMap(objects);
				template.setSelectedApplications(applicationRowMap);
			}
			template.setResourceBundle(I18N.getInstance().getBundle());
			Management mgmtObj = getManagementObject();
			template.setEntityName(mgmtObj.getObjectTypeIdentifier().toLowerCase());
			template.setActionName(mgmtObj.getOperationType());
			template.init();

			template.applyFieldValues();
			// Unlike the constructor path, the container is taken from the rebuilt template
			// without cloning; the template field is not updated.
			this.componentContainer=template.getTemplateComponentContainer();
		}
		catch (Exception e) {
			throw new MgmtFwException.DataError("Error while writing user data to file.",
					MgmtFwException.DataError.ErrorType.DATA_PROCESSING_ERROR, e);
		}
    }


	/**
	 * Resolves primaryAppId once from appConfigId when the constructor did not set it, then
	 * applies the user's native values before the normal processing.
	 */
	private HashMap<String, Object> processTemplateData(Map<Long, Object> attributeMap , Long userId) throws Exception {
		if(Objects.isNull(primaryAppId)){
			primaryAppId=APFApplicationUtil.getAppID(this.appConfigId);
		}
		MgmtTemplateNativeHandler.applyNativeValues(this.componentContainer,userId,primaryAppId,this.appConfigId);
		return processTemplateData(attributeMap);
	}
    /**
     * Fills the container from the attribute-id map, applies template naming rules and formats,
     * then reads back the values by attribute name; the order matters because rules work on the
     * filled values.
     */
    private HashMap<String, Object> processTemplateData(Map<Long, Object> attributeMap) throws Exception {

        LOGGER.log(Level.FINE ,"Sync attribue Map :"+attributeMap);
        fillTemplateData(this.componentContainer, attributeMap, this.componentAttributeMap);
		LOGGER.log(Level.FINE ,"Sync templateComponentContainer Before Template apply :"+this.componentContainer.toJSON());

		MgmtFwDataProcessorUtils.applyRulesAndFormats(this.componentContainer, this.templateId);

        LOGGER.log(Level.FINE ,"Sync templateComponentContainer Finished :"+this.componentContainer.toJSON());

        return getTemplateAttributeValues(this.componentContainer, this.componentAttributeMap, this.isUpdate);
    }

	private HashMap<String, Object> processTemplateDataForOrchestration(Map<Long, Object> attributeMap) throws Exception {
		fillTemplateDataForOrchestration(this.componentContainer, attributeMap, this.componentAttributeMap);
		// Rules and formats are skipped only when the template is a system template and the caller
		// has enabled skipping; either alone keeps them.
		boolean skipNamingFormatAndRules = this.isSystemTemplate && this.skipNamingFormatAndRulesOnSystemTemplate;
		if(!skipNamingFormatAndRules) {
			MgmtFwDataProcessorUtils.applyRulesAndFormats(this.componentContainer, this.templateId);
		}
		// Validation runs on the container after rules are applied; a failed result throws an
		// ADSException, with the validator's ERROR_MESSAGE when one is present, and nothing is
		// written.
		if(this.validateInputData) {
			Long templateTypeId = TemplateValidationUtil.getTemplateTypeId(this.templateId);
			ADSTemplateValidator adsTemplateValidator = new ADSTemplateValidator();
			adsTemplateValidator.setExecutionType("TEMPLATE_ACTION");
			adsTemplateValidator.setTemplateTypeId(templateTypeId);
			adsTemplateValidator.setTemplateComponentContainer(this.componentContainer);
			ValidationResult validationResultObject = adsTemplateValidator.validateTemplate();
			HashMap<String, Object> validationResult = ValidationResult.getValidateObj(validationResultObject);
			if (!(Boolean) validationResult.get("IS_VALID")) {
				if (validationResult.containsKey("ERROR_MESSAGE")) {
					throw new ADSException(APFError.TEMPLATE_VALIDATION_ERROR, validationResult.get("ERROR_MESSAGE").toString());
				} else {
					throw new ADSException(ADSInternalError.INTERNAL_ERROR);
				}
			}
		}
		// Unlike processTemplateData, the orchestration path also applies the per-application
		// adjustments in fillAppCustomizedData.
		return fillAppCustomizedData(getTemplateAttributeValues(this.componentContainer, this.componentAttributeMap, this.isUpdate)
		,this.appConfigId
		,this.isUpdate);
	}

    /**
     * Applies application specific adjustments to the attribute values of a new entity.
     * @param attributeValueMap
     * @param appConfigId
     * @param isUpdate
     * @throws Exception
     */
	public static HashMap<String, Object> fillAppCustomizedData(HashMap<String, Object> attributeValueMap, Long appConfigId , Boolean isUpdate ) throws Exception {
		String appName = APFApplicationUtil.getAppNameByConfigId(appConfigId);
        // Only new entities are adjusted; on update the map is returned unchanged, and
        // applications not listed below are also returned unchanged.
        if(!isUpdate) {
            switch (appName) {
				case "service_now": {
					String sourceData = String.valueOf(attributeValueMap.get("email")).split("@")[0];
					attributeValueMap.put("user_name", sourceData);
					if (attributeValueMap.containsKey("password")) {
						removeBlankPassword(attributeValueMap);
					}
					break;
				}
				case "jump_cloud":
					if (!attributeValueMap.containsKey("username")) {
						String emailUsername = ((String) attributeValueMap.get("email")).replaceAll("[^A-Za-z0-9-._]", "_"); //Only letters, digits, '-', '.' and '_' are kept in username
						attributeValueMap.put("username", emailUsername.substring(0, Math.min(emailUsername.length(), 30))); //Username is cut to at most 30 characters
					}
					break;
				case "slack": {
					String sourceData;
					List<String> attrList = Arrays.asList("givenName", "familyName", "displayName");
					if (!attributeValueMap.containsKey("userName")) {
						sourceData = String.valueOf(attributeValueMap.get("email")).split("@")[0];
						sourceData = sourceData.replaceAll("[^A-Za-z0-9-._]","_");
						attributeValueMap.put("userName", sourceData.substring(0, Math.min(sourceData.length(), 21))); //Username is cut to at most 21 characters
					}
					if(attrList.stream().anyMatch(attributeValueMap::containsKey)) {
						for (String attr : attrList) {
							if (attributeValueMap.containsKey(attr)) {
								String attrValue = String.valueOf(attributeValueMap.get(attr));
								attributeValueMap.put(attr, attrValue.replaceAll("[^A-Za-z0-9-._\\s]", "_")); //Only letters, digits, '-', '.', '_' and whitespace are kept
							}
						}
					}
					// A mobile number without a phone number gets an empty phoneNumber entry added
					// beside it.
					if (attributeValueMap.containsKey("mobileNumber") && !attributeValueMap.containsKey("phoneNumber")) {
						attributeValueMap.put("phoneNumber","");
					}
					if (attributeValueMap.containsKey("password")) {
						removeBlankPassword(attributeValueMap);
					}
					break;
				}
			}
        }
		return attributeValueMap;
	}

	private static void removeBlankPassword(HashMap<String, Object> attributeMap){  //Drops the password when its type is blankPassword
		// Expects the password value to be a map with a TYPE entry; any other TYPE keeps the
		// password in the map.
		HashMap<String,Object> passwordObject = (HashMap<String, Object>) attributeMap.get("password");
		if(passwordObject.get("TYPE").equals("blankPassword")){
			attributeMap.remove("password");
		}
	}

    /**
     * On a close failure it logs and tries one more close, keeping the first exception to rethrow;
     * the stream field is set to null in every case, so later writes to the stream fail.
     */
    public void safeClose() throws IOException{
        IOException exception = null;
        try {
            if (objectStream != null) {
                objectStream.close();
            }
        } catch (IOException e) {
            exception = e;
            LOGGER.log(Level.SEVERE, "Error occurred while closing the stream: " + e.getMessage(), e);
            if (objectStream != null) {
                try {
                    objectStream.close();
                } catch (IOException ex) {
                    if (exception == null) {
                        exception = ex;
                    }
                    LOGGER.log(Level.SEVERE, "Error occurred while closing the stream: " + ex.getMessage(), ex);
                }
            }
        } finally {
            objectStream = null;
            if (exception != null) {
                throw exception;
            }
        }
    }

    public String getFileName() {
        return this.fileName;
    }

    public ObjectOutputStream getObjectStream() {
        return objectStream;
    }

    /**
     * Collects the container's component ids and loads the matching application-field and
     * attribute rows for appConfigId, then builds the component-to-attribute mapping from them.
     */
    public static HashMap<Long, HashMap<Long, String>> getComponentAttributeMap(ADSTemplateComponentContainer componentContainer, Long appConfigId) throws Exception {
        Set<Long> componentIds = new HashSet<>(componentContainer.keySet());
        DataObject attributesDataObject = MgmtFwDataProcessorUtils.getAttributesDataObject(componentIds, appConfigId);
        return getAttributeNameComponentMap(attributesDataObject);
    }

    /**
     * Links three tables held in the DataObject: each application field row gives a
     * TEMPLATE_COMPONENT_ID, its template attribute rows match on APPLICATION_FIELD_ID, and each
     * of those gives an attribute row by ATTRIBUTE_ID.
     */
    public static HashMap<Long, HashMap<Long, String>> getAttributeNameComponentMap(DataObject dataObject) {

        HashMap<Long, HashMap<Long, String>> componentAttributeMap = new HashMap<>();
        try {
            Iterator<Row> attributeFields = dataObject.getRows("APFTemplateApplicationFields");
            while (attributeFields.hasNext()) {
                Row applicationFieldRow = attributeFields.next();
                // Get the corresponding APFTemplateAttributeField
                Iterator<Row> templateAttributeRows = dataObject.getRows("APFTemplateAttributeFields", new Criteria(
                        Column.getColumn("APFTemplateAttributeFields", "APPLICATION_FIELD_ID"),
                        applicationFieldRow.get("APPLICATION_FIELD_ID"), 0));
                while (templateAttributeRows.hasNext()) {
                    Row templateAttributeRow = templateAttributeRows.next();
                    // Get the corresponding APFAttributes
                    Row attributeRow = dataObject.getRow("APFAttributes", new Criteria(
                            Column.getColumn("APFAttributes", "ATTRIBUTE_ID"), templateAttributeRow.get("ATTRIBUTE_ID"),
                            0));
                    Long templateComponentId = (Long) applicationFieldRow.get("TEMPLATE_COMPONENT_ID");
                    Long attributeId = (Long) attributeRow.get("ATTRIBUTE_ID");
                    String attributeName = (String) attributeRow.get("ATTRIBUTE_NAME");
                    // A component with several attribute fields collects them all in one inner
                    // map; a repeated attribute id overwrites its name.
                    if (componentAttributeMap.containsKey(templateComponentId)) {
                        componentAttributeMap.get(templateComponentId).put(attributeId, attributeName);
                    } else {
                        HashMap<Long, String> attributeMap = new HashMap<>();
                        attributeMap.put(attributeId, attributeName);
                        componentAttributeMap.put(templateComponentId, attributeMap);
                    }
                }
            }
        } catch (Exception e) {
            // On any exception only a stack trace is printed, and whatever was collected before
            // the failure is returned.
            e.printStackTrace();
        }
        return componentAttributeMap;
    }

    /**
     * For each component with mapped attributes, hands its service a map of every mapped attribute
     * id to the input value, so attributes absent from the input are passed as null.
     */
    public static void fillTemplateData(ADSTemplateComponentContainer componentContainer, Map<Long, Object> attributeMap,
                                        HashMap<Long, HashMap<Long, String>> attribCompMap) throws Exception {
        Set<Long> componentIds = new HashSet<>(componentContainer.keySet());
        for (Long componentId : componentIds) {
            TemplateComponent templateComponent = componentContainer.get(componentId);
            if (attribCompMap.containsKey(componentId)) {
                for (Long attributeId : attribCompMap.get(componentId).keySet()) {
                    // A component is marked as user-supplied when at least one of its mapped
                    // attribute ids appears in the input.
                    if (attributeMap.containsKey(attributeId)) {
                        templateComponent.setIsUserValue(true);
                    }
                }
                HashMap<Long, Object> attributeValueMap = new HashMap<>();
                for (Long attributeId : attribCompMap.get(componentId).keySet()) {
                    Object value = attributeMap.getOrDefault(attributeId, null);
                    attributeValueMap.put(attributeId, value);
                }
                if (!attributeValueMap.isEmpty()) {
                    try {
                        ((APFTemplateComponentService) templateComponent.getTemplateComponentService()).setAttributeValue(templateComponent,
                                attributeValueMap);
                    }
                    catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
    }

	/**
	 * Same marking as fillTemplateData, but each mapped component's service receives the whole
	 * input map instead of only its own attributes with nulls for missing ones.
	 */
	public static void fillTemplateDataForOrchestration(ADSTemplateComponentContainer componentContainer, Map<Long, Object> attributeMap,
	                                    HashMap<Long, HashMap<Long, String>> attribCompMap) throws Exception {
			Set<Long> componentIds = new HashSet<>(componentContainer.keySet());
			for (Long componentId : componentIds) {
				TemplateComponent templateComponent = componentContainer.get(componentId);
				if (!attribCompMap.containsKey(componentId)) {
					continue;
				}
					for (Long attributeId : attribCompMap.get(componentId).keySet()) {
						if (attributeMap.containsKey(attributeId)) {
							templateComponent.setIsUserValue(true);
						}
				}
				((APFTemplateComponentService) templateComponent.getTemplateComponentService()).setAttributeValue(templateComponent,(HashMap)attributeMap);
		}
	}

    /**
     * The next output map's keys are attribute names, so if two components map to the same name,
     * the later component in iteration order wins.
     */
    public static HashMap<String, Object> getTemplateAttributeValues(ADSTemplateComponentContainer componentContainer,
            HashMap<Long, HashMap<Long, String>> attribCompMap, Boolean isUpdate) throws Exception {
        HashMap<String, Object> attributeNameValueMap = new HashMap<>();

        for (Long componentId : componentContainer.keySet()) {
            TemplateComponent templateComponent = componentContainer.get(componentId);
            // On an update, only components whose native value was modified are output. On a
            // create, empty components are skipped. Components with no mapped attributes and null
            // attribute values are always left out.
            if (isUpdate && !templateComponent.isNativeValueModified()
                    || (!isUpdate && templateComponent.isEmptyValue())
                    || !attribCompMap.containsKey(componentId)) {
                continue;
            }
            HashMap<Long, Object> attributeValueMap = ((APFTemplateComponentService) templateComponent.getTemplateComponentService())
                    .getAttributeValue(templateComponent);
            for (Long attributeId : attributeValueMap.keySet()) {
                Object attributeValue = attributeValueMap.get(attributeId);
                if (attributeValue != null) {
                    // The name is looked up per component, so a value under an attribute id that
                    // is not mapped for this component is stored under a null key.
                    String attributeName = attribCompMap.get(componentId).get(attributeId);
                    attributeNameValueMap.put(attributeName, attributeValue);
                }
            }
        }
        return attributeNameValueMap;
    }

	/**
	 * Returns true when no component reports a modified native value, including for an empty
	 * container.
	 */
	public static boolean isNativeValueNotModified(ADSTemplateComponentContainer componentContainer) {
        boolean noChangesFound = true;
        for (TemplateComponent component : componentContainer.values()) {
            if (component.isNativeValueModified()) {
                noChangesFound = false;
                break;
            }
        }
        return noChangesFound;
    }

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Copies by writing the object to JSON and reading it back as clazz; read back into a HashMap,
     * nested maps come back as Jackson's default map type and small whole numbers may come back as
     * Integer rather than Long.
     */
    public static <R> R deepClone(R object, Class<R> clazz) {
        try {
            String json = MAPPER.writeValueAsString(object);
            return MAPPER.readValue(json, clazz);
        } catch (Exception e) {
            throw new RuntimeException("Deep clone failed for class: " + clazz.getName(), e);
        }
    }
}
