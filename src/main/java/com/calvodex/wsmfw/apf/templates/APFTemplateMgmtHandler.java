package com.calvodex.wsmfw.apf.templates;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.templates.ADSTemplateComponentContainer;
import com.calvodex.ads.fw.common.templates.TemplateComponent;
import com.calvodex.ads.fw.common.templates.TemplateMacroHandler;
import com.calvodex.ads.fw.common.templates.validation.ADSTemplateValidator;
import com.calvodex.ads.fw.common.templates.validation.ValidationResult;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.templates.namingformat.ApplyNamingFormatHandler;
import com.calvodex.wsmfw.apf.templates.rule.APFRuleInstance;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * This class is used to update the modified values on the template component fields and
 * 	perform the rules, macro and naming format configuration and get the JSON details to create an instance of
 * 	template.
 */
public class APFTemplateMgmtHandler {
	private APFTemplate genericTemplate;

	public APFTemplateMgmtHandler(Long templateId, Long primaryAppConfigId) throws Exception {
		// Loads the template once so the instance applyTemplate can reuse it for several calls.
		this.genericTemplate = initTemplate(templateId, primaryAppConfigId);
	}

	/**
	 * Builds, initialises and fills a template whose selected applications depend on whether it
	 * spans several directories.
	 */
	public static APFTemplate initTemplate(Long templateId, Long primaryAppConfigId) throws Exception {
		APFTemplate genericTemplate = new APFTemplate(templateId);
		Boolean isMultiDirectory = APFTemplate.hasMultipleDirectories(templateId);
		ArrayList<HashMap<String, Object>> selectedApplications = null;
		if(isMultiDirectory) {
			List<Object> appConfigIds = null;
			appConfigIds = APFTemplateAppConfigDetails.getTemplateAppConfigList(templateId);
			// With no stored application list, the primary configuration becomes the only one and
			// no template ID is passed for the lookup.
			if(appConfigIds.isEmpty()) {
				appConfigIds.add(primaryAppConfigId);
				selectedApplications  = TemplateUtils.getApplicationRowMap(appConfigIds, null, primaryAppConfigId);
			}
			else {
				selectedApplications  = TemplateUtils.getApplicationRowMap(appConfigIds, templateId, primaryAppConfigId);
			}
		}
		else {
			List<Object> appConfigIds = new ArrayList<>();
			appConfigIds.add(primaryAppConfigId);
			selectedApplications  = TemplateUtils.getApplicationRowMap(appConfigIds, null, primaryAppConfigId);
		}
		// A single-directory template uses only the primary configuration, so selectedApplications
		// is always set for the loop below.
		genericTemplate.setSelectedApplications(selectedApplications);
		for(HashMap<String, Object> appValues:selectedApplications) {
			// Matches on the config ID to find the primary application ID; the stored
			// APP_CONFIG_ID must therefore be non-null.
			if(appValues.get("APP_CONFIG_ID").equals(primaryAppConfigId)) {
				genericTemplate.setPrimaryAppId((Long)appValues.get("APP_ID"));
			}
		}
		genericTemplate.setAppConfigId(primaryAppConfigId);
		genericTemplate.setResourceBundle(I18N.getInstance().getBundle());
		// init must run before applyFieldValues so the components exist before values are applied.
		genericTemplate.init();
		genericTemplate.applyFieldValues();
		return genericTemplate;
	}
	/**
	 * Applies the template configurations on the given object details.
	 *
	 * @param templateId
	 * 			Template id
	 * @param primaryAppConfigID
	 * 			Application configuration id
	 * @param objectDetails
	 * 			Object details
	 * @param isModification
	 * 			Is the method called while performing modifications to a template execution
	 * @param isUserData
	 * 			Does the data on which template is applied, have user data.
	 * @throws Exception
	 * 		   If any error occurs while applying the template
	 */
	public static ArrayList<HashMap<String, Object>> applyTemplate(Long templateId, Long primaryAppConfigID, ArrayList<HashMap<String, Object>> objectDetails, Boolean isModification, Boolean isUserData) throws Exception {
		// Loads the template anew on every call; the instance method reuses a template loaded
		// earlier.
		APFTemplate genericTemplate = initTemplate(templateId, primaryAppConfigID);
		applyTemplate(templateId, objectDetails, isModification, isUserData, genericTemplate);
		return objectDetails;
	}

	/**
	 * Applies the configurations of this handler's template on the given object details.
	 *
	 * @param objectDetails
	 * 			Object details
	 * @param isModification
	 * 			Is the method called while performing modifications to a template execution
	 * @param isUserData
	 * 			Does the data on which template is applied, have user data.
	 * @throws Exception
	 * 		   If any error occurs while applying the template
	 */
	public ArrayList<HashMap<String, Object>> applyTemplate(ArrayList<HashMap<String, Object>> objectDetails, Boolean isModification, Boolean isUserData) throws Exception {
		applyTemplate(genericTemplate.templateId, objectDetails, isModification, isUserData, this.genericTemplate);
		return objectDetails;
	}
	/**
	 * Writes results into each entry of objectDetails as ERROR and ERROR_MESSAGE, or as
	 * TEMPLATE_EXECUTION_DATA, and never removes entries.
	 */
	private static void applyTemplate(Long templateId, ArrayList<HashMap<String, Object>> objectDetails, Boolean isModification, Boolean isUserData, APFTemplate genericTemplate) throws Exception {
		ADSTemplateComponentContainer templateComponentContainer = genericTemplate.getTemplateComponentContainer();
		// Computed once for all objects because it depends only on the template components.
		HashMap<Long, HashMap<Long, String>> appAttributeDetails = getAppAttributeDetails(templateComponentContainer);
		for (HashMap<String, Object> objectDetail : objectDetails) {
			HashMap<Long, Object> attributeMap = (HashMap<Long, Object>) objectDetail.get("ATTRIBUTE_VALUES");
			ADSTemplateComponentContainer objectComponentContainer =  null;
			Long objectId= (Long) objectDetail.get("OBJECT_ID");
			// Native values are loaded only for an existing object; a null or zero ID means a new
			// object. They are applied on the template before the clone is taken.
			if(objectId != null && objectId != 0L) {
				APFTemplateNativeHandler.applyNativeValues(genericTemplate, objectId, genericTemplate.appConfigId);
			}
			// With several objects each gets its own clone so one object's values do not leak into
			// the next; a single object writes into the shared container.
			if(objectDetails.size() == 1) {//A single object can use the template container directly.
				objectComponentContainer = templateComponentContainer;
			}
			else {
				objectComponentContainer = templateComponentContainer.clone();
			}
			for(Long componentID: objectComponentContainer.keySet()) {
				TemplateComponent component = objectComponentContainer.get(componentID);
				// User data is marked as user-given; other data is written as internal values. A
				// null isUserData throws on unboxing.
				if (isUserData) {
					APFTemplateComponentService templateComponentService = (APFTemplateComponentService) component.getTemplateComponentService();
					templateComponentService.setAttributeValue(component, attributeMap);
					// Marks the value as given by the user.
					component.setIsUserValue(true);
				} else {
					APFTemplateComponentService templateComponentService = (APFTemplateComponentService) component.getTemplateComponentService();
					templateComponentService.setAttributeValue(component, attributeMap, "INTERNAL_VALUE");
				}
			}

			// Order matters: rules first, then naming formats, then macros, so formats and macros
			// see values the rules set.
			APFRuleInstance rulesHandler = new APFRuleInstance(templateId);
			rulesHandler.applyRules(objectComponentContainer);
			ApplyNamingFormatHandler namingFormatHandler = new ApplyNamingFormatHandler();
			namingFormatHandler.applyNamingFormats(objectComponentContainer);
			TemplateMacroHandler.applyMacro(objectComponentContainer);
			ArrayList<HashMap<String, Object>> selectedApplications = genericTemplate.getSelectedApplications();

			HashMap<Long, HashMap<String, Object>> appDetailMap = new HashMap<>();
			for(HashMap<String, Object> appDetails: selectedApplications) {
				appDetailMap.put((Long)appDetails.get("APP_ID"), appDetails);
			}
			// Check for duplicates and update the error msg.
			ArrayList<TemplateComponent> duplicateComponents = TemplateDuplicationHandler.checkAndUpdateDuplicates(objectComponentContainer, selectedApplications, false);
			if(duplicateComponents.size() > 0) {
				String message = MessageFormat.format(I18N.getInstance().getBundle().getString("apf.templates.duplicate.user_error"), duplicateComponents.get(0).label);
				objectDetail.put("ERROR", true);
				objectDetail.put("ERROR_MESSAGE", message);
				continue;
			}

			ADSTemplateValidator adsTemplateValidator = new ADSTemplateValidator();
			adsTemplateValidator.setTemplateTypeId(genericTemplate.templateTypeId);
			adsTemplateValidator.setTemplateComponentContainer(objectComponentContainer);
			ValidationResult validationResult = adsTemplateValidator.validateTemplate();
			// Stops at the first validation error; only the first message is reported.
			if(!validationResult.isValid()) {
				objectDetail.put("ERROR", true);
				objectDetail.put("ERROR_MESSAGE", validationResult.getFirstError().getMessage());
				continue;
			}
			HashMap<Long, Object> templateAttributeValues=getTemplateAttributeValues(objectComponentContainer, isModification);
			ArrayList<HashMap<String,Object>> templateExecutionData =getTemplateExecutionData(appAttributeDetails,appDetailMap,templateAttributeValues);
			objectDetail.put("TEMPLATE_EXECUTION_DATA" , templateExecutionData); // updating the template execution Data array in objectDetails
		}
	}
	/*
	 *(APP_ID, {ATTRIBUTE_ID,ATTRIBUTE_NAME})  Creating a map containing AttributeId and its corresponding name based on application entity.
	 */
	private static HashMap<Long, HashMap<Long, String>> getAppAttributeDetails(ADSTemplateComponentContainer templateComponentContainer) throws DataAccessException {
		HashSet<Long> attributeIds = new HashSet<>();
		for(Long componentID: templateComponentContainer.keySet()) {
			TemplateComponent templateComponent = templateComponentContainer.get(componentID);
			APFTemplateComponentFields objects = null;
			objects =  (APFTemplateComponentFields)templateComponent.getTemplateComponentService().getTemplateComponentFields(templateComponent);
			for(JSONObject appDetails: objects.appList) {
				for(Object attributes: appDetails.getJSONArray("ATTRIBUTES")) {
					Long attributeId = ((JSONObject) attributes).getLong("ATTRIBUTE_ID");
					attributeIds.add(attributeId);
				}
			}
		}

		List<String> tables = new ArrayList<>();
		tables.add("APFAttributes");
		tables.add("APFAppVsEntity");
		tables.add("APFApplications");
		List<String> optional = new ArrayList<>();

		// 8: IN comparison
		Criteria criteria = new Criteria(Column.getColumn("APFAttributes","ATTRIBUTE_ID"),attributeIds.toArray(),8);
		// The empty optional list asks for the three tables in one fetch under the attribute ID
		// criteria.
		DataObject dataObject = CommonUtil.getPersistenceLite().get(tables,optional,criteria);
		Iterator<Row> iteratorRows = dataObject.getRows("APFApplications", (Criteria) null);
		HashMap<Long,HashMap<Long,String>> appAttributeDetails=new HashMap<>();  //({APP_ID,{ATTRIBUTE_ID,ATTRIBUTE_NAME}})
		while (iteratorRows.hasNext()) {
			Row row = iteratorRows.next();
			Long appId=(Long)row.get("APP_ID");
			HashMap<Long, String> attributeMap = new HashMap<>();
			appAttributeDetails.put(appId,attributeMap);

			// 0: EQUAL comparison
			Criteria criteriaApp = new Criteria(Column.getColumn("APFApplications", "APP_ID"), appId, 0);
			Iterator<Row> iterator = dataObject.getRows("APFAppVsEntity", criteriaApp); // fetch all the entity id
			ArrayList<Long> entityIDList = new ArrayList<>();
			while (iterator.hasNext()) {
				Row rowVal = iterator.next();
				entityIDList.add(rowVal.getLong("APP_ENTITY_ID"));//collecting entity ids to app id
			}
			// An application with no entity rows gives an empty IN list, so its attribute map ends
			// up empty but stays in the result.
			Criteria criteriaEntity = new Criteria(Column.getColumn("APFAppVsEntity", "APP_ENTITY_ID"),entityIDList.toArray(),8); // using entity id to fetch data

			iterator = dataObject.getRows("APFAttributes", criteriaEntity);
			while (iterator.hasNext()) {
				Row attributeRow = iterator.next();
				attributeMap.put((Long)attributeRow.get("ATTRIBUTE_ID"),(String)attributeRow.get("ATTRIBUTE_NAME"));
			}
		}
		return appAttributeDetails;
    }
	/**
	 * Builds one entry per application in appAttributeDetails. appDetailMap must have every such
	 * APP_ID, or putAll receives null and fails.
	 */
	private static ArrayList<HashMap<String,Object>> getTemplateExecutionData(HashMap<Long, HashMap<Long,String>> appAttributeDetails , HashMap<Long, HashMap<String,Object>> appDetailMap,HashMap<Long, Object> templateAttributeValues ) {

		ArrayList<HashMap<String,Object>> executionAppDetails = new ArrayList<>();
		for(Long appID:appAttributeDetails.keySet())
		{
			HashMap<String,Object> executionDetails = null;
			HashMap<Long,String> attributeDetails=appAttributeDetails.get(appID);
			executionDetails=new HashMap<>();
			executionDetails.putAll(appDetailMap.get(appID));

			HashMap<String,Object> attributeValues=new HashMap<>();
			for(Long attributeID: attributeDetails.keySet()){
				String attributeName = attributeDetails.get(attributeID);
				// Attributes without a collected value map to null rather than being left out.
				attributeValues.put(attributeName, templateAttributeValues.get(attributeID));  // map each attribute name to its value
			}

			// The key is spelled "ATTIBUTE_VALUES", and readers must use that exact spelling.
			executionDetails.put("ATTIBUTE_VALUES", attributeValues);
			executionAppDetails.add(executionDetails);
		}
		return executionAppDetails;
	}
	/*
	 * Creating a map containing AttributeId and its corresponding value based on component.
	 */
	public static HashMap<Long, Object> getTemplateAttributeValues(ADSTemplateComponentContainer componentContainer, Boolean isModification) throws Exception {
		HashMap<Long, Object> attributeValue = new HashMap<>();

			for(Long componentId: componentContainer.keySet())
			{
				TemplateComponent component = componentContainer.get(componentId);
				// On modification only components whose native value changed are taken; otherwise
				// every non-empty component is. A null isModification throws on unboxing.
				if((isModification)?component.isNativeValueModified():!component.isEmptyValue()) //To get the attributes with only the modified value.
				{
					APFTemplateComponentService templateComponentService = (APFTemplateComponentService) component.getTemplateComponentService();
					templateComponentService.getAttributeValue(component,attributeValue);
				}
			}
			return attributeValue;
	}

}
