package com.calvodex.wsmfw.apf.templates;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.templates.ADSTemplateComponentContainer;
import com.calvodex.ads.fw.common.templates.LayoutDataProvider;
import com.calvodex.ads.fw.common.templates.TemplateComponent;
import com.calvodex.ads.fw.common.templates.TemplateComponentExecutionHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class is used to execute the template details.
 */
public class APFTemplateExecutionHandler extends TemplateComponentExecutionHandler{
	/**
	 * Action name read by applyNativeValues and passed to the layout data provider; only "UPDATE"
	 * and "MODIFICATION" trigger native values.
	 */
	public String actionName;
	public String entityName;
	/**
	 * May stay null; getCriteria and getLayoutDataProvider then skip the application filter and
	 * leave the primary IDs null.
	 */
	protected APFTemplateAppConfigDetails apfTemplateAppConfigDetails;

	/**
	 * Sets the application config details.
	 * @param appFields - APFTemplateAppConfigDetails object that contains the application config details.
	 */
	public void setAppConfigDetails(APFTemplateAppConfigDetails appFields) {
        this.apfTemplateAppConfigDetails = appFields;
    }

	/**
	 * Sets the application config details.
	 * @param appConfigInfo - Application Config details
	 */
	@Deprecated
	public void setAppConfigDetails(ArrayList<HashMap<String, Object>> appConfigInfo) {
        // Builds the details object from raw rows so the list-based setter and the object-based
        // one leave the handler in the same state.
        this.apfTemplateAppConfigDetails = APFTemplateAppConfigDetails.getAPFTemplateAppConfigDetails(appConfigInfo);
	}

    /**
     * Converts the JSON values to template container values.
     *
     * @param componentJSONObject
	 * 			JSON value containing field details for each components.
	 * @param templateId
	 * 			Template ID
     * @param appConfigDetails
     *          Application Config details
     * @return Template component container
     *
     * @throws Exception
     *             If any error occurs
     */
    public static ADSTemplateComponentContainer convertExecutionDataToComponentContainer(JSONArray componentJSONObject, Long templateId, ArrayList<HashMap<String, Object>> appConfigDetails) throws Exception {
        // A fresh handler per call, so no layout data provider or entity and action names carry
        // over from an earlier execution.
        APFTemplateExecutionHandler instance = new APFTemplateExecutionHandler();
        instance.setAppConfigDetails(appConfigDetails);
        return (instance.convertExecutionDataToComponentContainer(componentJSONObject, templateId));
    }

	/**
	 * Narrows the base component criteria to the application fields of the configured
	 * applications; with no config details the base criteria is returned unchanged.
	 */
	@Override
	public Criteria getCriteria(ArrayList<Long> componentIDs) throws Exception {
		Criteria criteria = super.getCriteria(componentIDs);
		if(this.apfTemplateAppConfigDetails != null) {
			ArrayList<Long> appIDs = this.apfTemplateAppConfigDetails.getAppIDList();
			// 8: IN comparison
			criteria = criteria.and(new Criteria(Column.getColumn("APFTemplateApplicationFields", "APP_ID"), appIDs.toArray(), 8));
		}
		return criteria;
	}

	/**
	 * Builds the provider once and caches it; later changes to the config details, entity or
	 * action name do not reach an already cached provider.
	 */
	public LayoutDataProvider getLayoutDataProvider() throws Exception{
		if(layoutDataProvider==null) {
			APFLayoutDataProvider dataProvider = new APFLayoutDataProvider();
			updateTemplateTypeDetails(templateId, dataProvider);
		    Long primaryAppConfigID = null;
		    Long primaryAppID = null;
		    if(this.apfTemplateAppConfigDetails != null) {
		    	// Takes the primary entry's IDs so the provider knows which application
		    	// configuration to treat as primary.
		    	APFTemplateAppConfigDetails.APFTemplateAppConfigDetail APFTemplateAppConfigDetail = this.apfTemplateAppConfigDetails.getPrimaryAppConfigDetail();
		    	primaryAppConfigID = APFTemplateAppConfigDetail.appConfigId;
		    	primaryAppID = APFTemplateAppConfigDetail.appId;
		    }
		    dataProvider.setPrimaryAppConfigId(primaryAppConfigID);
		    dataProvider.setPrimaryAppId(primaryAppID);
			dataProvider.setTemplateAppConfigDetails(apfTemplateAppConfigDetails);
			dataProvider.setTemplateInfo(templateId);
			dataProvider.setEntityName(entityName);
			dataProvider.setActionName(actionName);

			layoutDataProvider = dataProvider;
		}

		return layoutDataProvider;
	}

	/**
	 * Runs only for update or modification actions with a non-empty config list, and always uses
	 * the first entry's app and config IDs, not the primary one's. The cast requires the provider
	 * to be an APFLayoutDataProvider.
	 */
	protected void applyNativeValues(LayoutDataProvider dataProvider,  ADSTemplateComponentContainer containerObject) {

		// For modification and UPDATE, set native value on the corresponding component field
		if(actionName != null && (actionName.equals("UPDATE") || actionName.equals("MODIFICATION"))) {
			if((this.apfTemplateAppConfigDetails != null) && !this.apfTemplateAppConfigDetails.isEmpty()) {
				APFTemplateNativeHandler.applyNativeValues(containerObject, ((APFLayoutDataProvider)dataProvider).objectID, this.apfTemplateAppConfigDetails.get(0).appId, this.apfTemplateAppConfigDetails.get(0).appConfigId);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void updateComponentQuery(SelectQuery selectQuery) throws Exception{
		// Every join below is a left join, so components without validation mappings, application
		// fields or attributes still come back with null columns for those tables.
		super.updateComponentQuery(selectQuery);

		// Joined details to get the validation mapping
		Table criteriaTable = new Table("ADSTemplateComponentValidationMap");
		Table joinTable = new Table("APFTemplateApplicationFieldValidationMapping");

		// 1: left join
		selectQuery.addJoin(new Join(criteriaTable,joinTable,new String[] {"UNIQUE_ID"},new String[] {"COMPONENT_VALIDATION_MAPPING_ID"},1));
		selectQuery.addSelectColumn(Column.getColumn("APFTemplateApplicationFieldValidationMapping","*"));

		// Joined details to get the APP_ID details
		criteriaTable  = new Table("ADSTemplateComponents");
		joinTable = new Table("APFTemplateApplicationFields");

		selectQuery.addJoin(new Join(criteriaTable,joinTable,new String[] {"TEMPLATE_COMPONENT_ID"},new String[] {"TEMPLATE_COMPONENT_ID"},1));
		selectQuery.addSelectColumn(Column.getColumn("APFTemplateApplicationFields","*"));

		//Joined details to get the attributeIds
		criteriaTable = joinTable;
		joinTable = new Table("APFTemplateAttributeFields");

		selectQuery.addJoin(new Join(criteriaTable,joinTable,new String[] {"APPLICATION_FIELD_ID"},new String[] {"APPLICATION_FIELD_ID"},1));
		selectQuery.addSelectColumn(Column.getColumn("APFTemplateAttributeFields","*"));

		//Joined details to get the ATTRIBUTE_NAME
		criteriaTable = joinTable;
		joinTable = new Table("APFAttributes");

		selectQuery.addJoin(new Join(criteriaTable,joinTable,new String[] {"ATTRIBUTE_ID"},new String[] {"ATTRIBUTE_ID"},1));
		selectQuery.addSelectColumn(Column.getColumn("APFAttributes","*"));
	}

	/**
	 * Used to get the component attribute details
	 * @param componentContainer
	 * 			Template component container
	 * @return the attribute name to value map
	 * @throws Exception
	 * 			If any error occurs
	 */
	public static HashMap<String, Object> getAttributeNameToValue(ADSTemplateComponentContainer componentContainer) throws Exception {

		// Keyed by attribute ID; disabled components add nothing, so their attributes are absent
		// from the result.
		HashMap<Long, Object> attributeValue = new HashMap<>();
		HashMap<String, Object> attributeNameValue = new HashMap<>();
		for (Long componentId : componentContainer.keySet()) {
			TemplateComponent component = componentContainer.get(componentId);
			if (component.isEnabled()) {
				APFTemplateComponentService templateComponentService = (APFTemplateComponentService) component.getTemplateComponentService();
				templateComponentService.getAttributeValue(component, attributeValue);
			}
		}
		// One IN query fetches the names of all collected attribute IDs together.
		Criteria criteria = new Criteria(Column.getColumn("APFAttributes", "ATTRIBUTE_ID"), attributeValue.keySet().toArray(), 8);
		DataObject dataObject = CommonUtil.getPersistenceLite().get("APFAttributes", criteria);
		Iterator<Row> iteratorRows = dataObject.getRows("APFAttributes", (Criteria) null);

		while (iteratorRows.hasNext()) {
			Row row = iteratorRows.next();
			Object attibuteId = row.get("ATTRIBUTE_ID");
			String attibuteName = (String) row.get("ATTRIBUTE_NAME");
			// Keys by attribute name; if two IDs share a name, the later row overwrites the
			// earlier one.
			attributeNameValue.put(attibuteName, attributeValue.get(attibuteId));
		}
		return attributeNameValue;
	}



	/**
	 * 	Stores the APP_CONFIG_ID and execution type with which the template is executed.
	 * @param appInstanceId
	 *            APP_CONFIG_ID
	 * @param actionType
	 *            EXECUTION_TYPE_ID
	 * @param templateId
	 * 					Template ID
	 * @param isModification
	 * 				Is the method called while performing modifications to a template execution
	 */
	public static void updateAppInstanceMapping(Boolean isModification, Long templateId, Long appInstanceId, Long actionType) throws DataAccessException {
		// Writes one execution detail row per call; a null isModification throws on unboxing.
		WritableDataObject writableDO = new WritableDataObject();
		if(isModification) {

			// When modifying, every existing row for the template is deleted first so the template
			// keeps only the new mapping.
			Criteria criteria = new Criteria(Column.getColumn("APFTemplateExecutionDetails", "TEMPLATE_ID"), templateId, 0);
			CommonUtil.getPersistenceLite().delete(criteria);
		}
		Row appInstance = new Row("APFTemplateExecutionDetails");
		appInstance.set("APP_CONFIG_ID", appInstanceId);
		appInstance.set("TEMPLATE_ID", templateId);
		appInstance.set("EXECUTION_TYPE_ID", actionType);
		writableDO.addRow(appInstance);

		CommonUtil.getPersistenceLite().add(writableDO);

	}

	/**
	 * Updated the mapping of application details to template id
	 *
	 * @param selectedInstances
	 * @param templateId
	 * @throws DataAccessException
	 */
	public static void updateTemplateDirectoryList(JSONArray selectedInstances, Long templateId) throws DataAccessException {

		// Replaces the whole mapping: all rows for the template are deleted before the selected
		// instances are inserted, so an empty array leaves the template with no mappings.
		Criteria criteria = new Criteria(Column.getColumn("APFAppVsTemplateConfiguration", "TEMPLATE_ID"), templateId, 0);
		CommonUtil.getPersistenceLite().delete(criteria);

		WritableDataObject writableDO = new WritableDataObject();
		for(Object instance : selectedInstances) {
			JSONObject selectedInstance = (JSONObject) instance;
			Row appConfigMappingRow = new Row("APFAppVsTemplateConfiguration");
			appConfigMappingRow.set("TEMPLATE_ID", templateId);
			appConfigMappingRow.set("APP_ID", selectedInstance.get("APP_ID"));
			appConfigMappingRow.set("APP_CONFIG_ID", selectedInstance.get("APP_CONFIG_ID"));
			// A missing flag is stored as false.
			appConfigMappingRow.set("IS_MANDATORY_DIRECTORY", selectedInstance.optBoolean("IS_MANDATORY_DIRECTORY", false));
			writableDO.addRow(appConfigMappingRow);
		}
		CommonUtil.getPersistenceLite().add(writableDO);
	}
}
