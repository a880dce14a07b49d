/*
 * Loads template components and their application field data from the database and builds
 * TemplateComponent objects from them. getTemplateComponentList gathers component, value-map and
 * app IDs from each detail map and resolves matching application field IDs through
 * getAppFieldList. It then fetches one shared DataObject through getComponentDataObject, builds
 * each component with a layout provider holding only that component's app details, and finally
 * applies stored UI values. getComponent follows the same fetch path for a list of IDs. When a
 * TEMPLATE_ID is given, it also applies that template's saved field values to the built
 * components.
 */
package com.calvodex.wsmfw.apf.templates;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.templates.ADSTemplateComponentContainer;
import com.calvodex.ads.fw.common.templates.LayoutDataProvider;
import com.calvodex.ads.fw.common.templates.Template;
import com.calvodex.ads.fw.common.templates.TemplateComponent;
import com.calvodex.ads.fw.common.templates.TemplateComponentHandler;
import com.calvodex.ads.fw.common.templates.TemplateHelper;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class APFTemplateComponentHandler extends TemplateComponentHandler {

	/**
	 * Shared instance, created on the first getInstance call; the synchronized method keeps two
	 * threads from each creating one.
	 */
	private static APFTemplateComponentHandler instance = null;
	
	/**
	 * If construction throws, the stack trace is printed and null is returned while instance stays
	 * null, so the next call tries again.
	 */
	public static synchronized APFTemplateComponentHandler getInstance() {
		try {
			if (instance == null) {
				instance = new APFTemplateComponentHandler();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return instance;
	}

	/**
	 * A new provider is returned on each call, so no layout state is shared between callers.
	 */
	public LayoutDataProvider getLayoutDataProvider() {
		return new APFLayoutDataProvider();
	}
	
	/**
	 * Builds one query over the base component tables plus, depending on componentParams, the APF
	 * application and attribute field tables, and returns the combined rows. APP_FIELD_LIST is
	 * checked first; MULTI_DIR_APP_DETAILS is used only when that key is absent. Each added table
	 * is listed both as a table and as optional.
	 */
	public DataObject getComponentDataObject(ArrayList<Long> componentIDs, HashMap<String, Object> componentParams) throws Exception {
		List<String> tables = new ArrayList<String>();
		List<String> optional = new ArrayList<String>();
		// fillDataObjectTables seeds both lists with the base tables before the conditional
		// additions below.
		fillDataObjectTables(tables, optional);

		// 8 = IN, 0 = EQUAL
		Criteria criteria = new Criteria(Column.getColumn("ADSTemplateComponents", "TEMPLATE_COMPONENT_ID"), componentIDs.toArray(), 8); // No I18N
		if(componentParams != null && componentParams.containsKey("APP_FIELD_LIST")) { // No I18N
			// If the key maps to null or an empty list, the query stays on component IDs alone.
			ArrayList<Long> appFieldList = (ArrayList<Long>) componentParams.getOrDefault("APP_FIELD_LIST", null); // No I18N
			if(appFieldList != null && !appFieldList.isEmpty()) {
				tables.add("APFTemplateApplicationFields"); // No I18N
				optional.add("APFTemplateApplicationFields"); // No I18N
				tables.add("APFTemplateAttributeFields");   // No I18N
				optional.add("APFTemplateAttributeFields");   // No I18N
				tables.add("APFTemplateApplicationFieldValidationMapping");  // No I18N
				optional.add("APFTemplateApplicationFieldValidationMapping");  // No I18N
				Criteria applicationFieldCriteria = new Criteria(Column.getColumn("APFTemplateApplicationFields", "APPLICATION_FIELD_ID"), appFieldList.toArray(), 8); // No I18N
				Criteria applicationFieldCriteriaNull = new Criteria(Column.getColumn("APFTemplateApplicationFields", "APPLICATION_FIELD_ID"), null, 0); // No I18N
				// The null alternative also keeps rows whose APPLICATION_FIELD_ID is null. For
				// example, the list [5, 9] matches field rows 5 and 9 as well as rows with no
				// field ID.
				criteria = criteria.and(applicationFieldCriteria.or(applicationFieldCriteriaNull));
			}
		}else if(componentParams != null && componentParams.containsKey("MULTI_DIR_APP_DETAILS")) {	// No I18N
			// Include the application and attribute field tables for the selected applications
			ArrayList<HashMap<String, Object>> selectedApplications = (ArrayList<HashMap<String, Object>>) componentParams.get("MULTI_DIR_APP_DETAILS"); // No I18N
			ArrayList<Long> appIDs = new ArrayList<>();
			// Entries without APP_ID are skipped; if none has one, no field tables are added.
			for(HashMap<String, Object> selectedApplication : selectedApplications) {
				Object appId=selectedApplication.get("APP_ID"); // No I18N
				if(appId != null) {
					appIDs.add((Long)appId);
				}
			}
			if(!appIDs.isEmpty()) {
				tables.add("APFTemplateApplicationFields"); // No I18N
				optional.add("APFTemplateApplicationFields"); // No I18N
				tables.add("APFTemplateAttributeFields");   // No I18N
				optional.add("APFTemplateAttributeFields");   // No I18N
				tables.add("APFTemplateApplicationFieldValidationMapping");  // No I18N
				optional.add("APFTemplateApplicationFieldValidationMapping");  // No I18N
				// No null alternative is added here, so only field rows whose APP_ID is in the
				// list match.
				Criteria applicationFieldCriteria = new Criteria(Column.getColumn("APFTemplateApplicationFields", "APP_ID"), appIDs.toArray(), 8); // No I18N
				criteria = criteria.and(applicationFieldCriteria);
			}
		}
		
		//add template related criteria only when TEMPLATE_ID is given
		if(componentParams != null && componentParams.getOrDefault("TEMPLATE_ID", null) != null) {
			Long templateID = (Long) componentParams.get("TEMPLATE_ID");
			TemplateHelper.TemplateTypeDetails templateTypeDetails = TemplateHelper.getTemplateTypeDetails(templateID);
			Criteria templatePropCriteria = getTemplatePropCriteria("ADSTemplateComponentProperties", templateID, templateTypeDetails.templateTypeId); // No I18N
			Criteria templateUIPropCriteria = getTemplatePropCriteria("ADSTemplateUIComponentProperties", templateID, templateTypeDetails.templateTypeId); // No I18N
			// Both property criteria narrow the same query, restricting properties to this
			// template ID and its template type.
			criteria = criteria.and(templatePropCriteria).and(templateUIPropCriteria);
		}
		
		DataObject compDO = DBHandler.getPersistenceLiteObject().get(tables, optional, criteria);
		
		if(componentParams != null && componentParams.containsKey("TEMPLATE_ID")) {
			Long templateID = (Long) componentParams.get("TEMPLATE_ID");
			// Extended rows for the template are merged into the result only when there are any.
			DataObject extDataObject = getComponentExtendedDO(templateID);
			if(!extDataObject.isEmpty()) {
				compDO.append(extDataObject);
			}
			
			DataObject uiCompExtendedDo = getUIComponentExtendedDo(templateID);
			if(!uiCompExtendedDo.isEmpty()) {
				compDO.append(uiCompExtendedDo);
			}
		}
		
		// Sorting after the appends also orders the merged rows: PRIORITY rows ascending, and
		// validation mappings ascending by VALIDATION_ORDER.
		compDO.sortRows("PRIORITY", new SortColumn[] { new SortColumn("PRIORITY", "PRIORITY", true) });
		compDO.sortRows("ADSTemplateComponentValidationMap", new SortColumn[] { new SortColumn("ADSTemplateComponentValidationMap", "VALIDATION_ORDER", true) }); // No I18N
		return compDO;
	}

	/**
	 * Each detail map must carry COMPONENT_ID and may carry VALUE_MAP_ID and APP_ID. One component
	 * is returned per detail, in the same order, and the value loop at the end relies on that
	 * order by index.
	 */
	@Override
	public ArrayList<TemplateComponent> getTemplateComponentList(ArrayList<HashMap<String, Object>> componentDetails) throws Exception {
		ArrayList<Long> componentIDs = new ArrayList<Long>();
		ArrayList<Long> valueMapIds = new ArrayList<Long>();
		ArrayList<Long> appIds = new ArrayList<Long>();
		
		for(HashMap<String, Object> componentDetail: componentDetails) {
			componentIDs.add((Long) componentDetail.get("COMPONENT_ID")); // No I18N
			
			Long valueMapId = (Long)componentDetail.get("VALUE_MAP_ID"); // No I18N
			if(valueMapId != null) {
				valueMapIds.add(valueMapId);
			}
			if(componentDetail.containsKey("APP_ID")) { // No I18N
				appIds.add((Long) componentDetail.get("APP_ID")); // No I18N
			}
		}
		
		APFLayoutDataProvider layoutDataProvider = new APFLayoutDataProvider();
		HashMap<String, Object> dbComponentParams = new HashMap<String, Object>();
		ADSResourceBundle rb = I18N.getInstance().getBundle();
		// getAppFieldList runs its own query to find the field ID for each component and app pair;
		// those IDs then narrow the main fetch.
		ArrayList<Long> appFieldList = getAppFieldList(componentDetails, componentIDs);

		// With no matching fields, APP_FIELD_LIST is left out and the fetch covers component
		// tables only.
		if (!appFieldList.isEmpty()) {
			dbComponentParams.put("APP_FIELD_LIST", appFieldList); // No I18N
		}
		
		// All components are fetched at once; every per-component build below reads from this same
		// DataObject.
		DataObject compDO = getComponentDataObject(componentIDs, dbComponentParams);
		HashMap<Long, HashMap<String, Object>> applicationDetails = null;
		
		if(!appIds.isEmpty()) {
			applicationDetails = TemplateUtils.getApplicationDetails(appIds);
		}
		
		ArrayList<TemplateComponent> components = new ArrayList<TemplateComponent> ();
		
		// Components are built one at a time so the shared provider can hold just that component's
		// application details. The provider is reset before each call, so it must be set before
		// getTemplateComponents runs.
		for(HashMap<String, Object> componentDetail : componentDetails) {
			Long componentId = (Long) componentDetail.get("COMPONENT_ID"); // No I18N
			ArrayList<HashMap<String, Object>> templateAppDetails = new ArrayList<HashMap<String, Object>>();
			ArrayList<Long> componentIDList = new ArrayList<Long>();
			componentIDList.add(componentId);
			HashMap<String, Object> componentParams = new HashMap<String, Object>();
			Long appID = (Long) componentDetail.get("APP_ID"); // No I18N
			
			// Without APP_ID, the provider gets an empty list and no PRIMARY_APP_ID is passed.
			if(appID != null) {
				componentParams.put("PRIMARY_APP_ID", appID); // No I18N
				if(applicationDetails != null) {
					templateAppDetails.add(applicationDetails.get(appID));	
				}
			}
			layoutDataProvider.setTemplateAppConfigDetails(templateAppDetails);
			ArrayList<TemplateComponent> templateComponents = getTemplateComponents(componentIDList, layoutDataProvider, compDO, rb, componentParams);
			// Only one ID is passed in, so the first element is the component for this detail.
			TemplateComponent templateComponent = templateComponents.get(0);
			components.add(templateComponent);
		}
		
		DataObject componentValuesDO = null;
		// Stored values for all value maps are loaded in one query, after every component exists,
		// because getComponentValuesDO receives the built components.
		if(valueMapIds.size() > 0) {
			componentValuesDO = getComponentValuesDO(valueMapIds, components);
		}
		
		// Index i pairs each component with its detail map, relying on the build loop adding
		// exactly one component per detail in order.
		for(int i = 0; i < components.size(); i++) {
			TemplateComponent templateComponent = components.get(i);
			HashMap<String, Object> componentDetail = componentDetails.get(i);
			Long valueMapID = (Long) componentDetail.get("VALUE_MAP_ID"); // No I18N
			if(valueMapID != null && componentValuesDO != null) {
				 templateComponent.setUIComponentValues(componentValuesDO, valueMapID);
			}
		}
		return components;
	}
	
	/**
	 * For each detail whose COMPONENT_ID and APP_ID both match a field row, returns that row's
	 * APPLICATION_FIELD_ID, in detail order. Rows for all components are fetched once and then
	 * filtered in memory per detail. A detail with no match adds nothing, so the list can be
	 * shorter than componentDetails.
	 */
	private ArrayList<Long> getAppFieldList(ArrayList<HashMap<String, Object>> componentDetails, ArrayList<Long> componentIDs) throws DataAccessException {
		List<String> tables = new ArrayList<String>();
		tables.add("ADSTemplateComponents"); // No I18N
		tables.add("APFTemplateApplicationFields");	// No I18N
		List<String> optional = new ArrayList<String>();
		Criteria criteria = new Criteria(Column.getColumn("ADSTemplateComponents", "TEMPLATE_COMPONENT_ID"), componentIDs.toArray(), 8); // No I18N
		DataObject dataObject = CommonUtil.getPersistenceLite().get(tables, optional, criteria);
		ArrayList<Long> appFieldList = new ArrayList<Long>();
		
		for (HashMap<String, Object> componentDetail : componentDetails) {
			Long componentId = (Long) componentDetail.get("COMPONENT_ID"); // No I18N
			Long appID = (Long) componentDetail.get("APP_ID"); // No I18N
			Criteria compCrit = new Criteria(Column.getColumn("APFTemplateApplicationFields", "TEMPLATE_COMPONENT_ID"), componentId,0); // No I18N
			Criteria appCrit = new Criteria(Column.getColumn("APFTemplateApplicationFields", "APP_ID"), appID, 0); // No I18N
			// getRow yields one matching row, so at most one field ID is taken per detail.
			Row row = dataObject.getRow("APFTemplateApplicationFields", compCrit.and(appCrit)); // No I18N
			if(row != null) {
				Long appFieldId = (Long) row.get("APPLICATION_FIELD_ID"); // No I18N
				appFieldList.add(appFieldId);
			}
		}
		
		return appFieldList;
	}

	/**
	 * Builds components for the given IDs in one call, and componentParams may be null.
	 * MULTI_DIR_APP_DETAILS, when present, becomes the provider's app config and also narrows the
	 * fetch when APP_FIELD_LIST is absent.
	 */
	public ArrayList<TemplateComponent> getComponent(ArrayList<Long> componentIDs,HashMap<String, Object> componentParams) throws Exception {
		Long templateID = componentParams != null && componentParams.getOrDefault("TEMPLATE_ID", null) != null ? (Long) componentParams.get("TEMPLATE_ID") : null;	// TEMPLATE_ID can be absent
		APFLayoutDataProvider layoutDataProvider = new APFLayoutDataProvider();
		layoutDataProvider.setTemplateAppConfigDetails(componentParams != null ? (ArrayList<HashMap<String, Object>>) componentParams.get("MULTI_DIR_APP_DETAILS") : null); // No I18N
		ADSResourceBundle rb = I18N.getInstance().getBundle();

		DataObject compDO = getComponentDataObject(componentIDs, componentParams);
		ArrayList<TemplateComponent> templateComponents = getTemplateComponents(componentIDs, layoutDataProvider, compDO, rb, componentParams);
		
		// Saved field values are applied only when a template is known. The container wraps the
		// components so Template.applyFieldValues can set values on them.
		if(templateID != null) {
			ADSTemplateComponentContainer templateLayoutContainer = new ADSTemplateComponentContainer();
			templateLayoutContainer.init(templateComponents);

			Template.applyFieldValues(templateID, templateLayoutContainer);
		}
		return templateComponents;
	}
}
