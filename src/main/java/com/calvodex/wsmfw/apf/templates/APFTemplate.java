/*
 * Template subclass for application-bound templates. It holds the primary app id, config id,
 * action and entity names, and selected fields or components. It creates its APFLayoutDataProvider
 * lazily, copying those values at creation time. Selected applications and the excluded-components
 * flag are stored on the provider, so setting them creates it. addCriteria turns the selections
 * into a criteria over template fields and components. fillDataObjectRequiredTables names the
 * tables to load. Static helpers fetch application rows and decide whether a template spans
 * multiple directories.
 */
package com.calvodex.wsmfw.apf.templates;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.templates.LayoutDataProvider;
import com.calvodex.ads.fw.common.templates.Template;
import com.calvodex.ads.fw.common.templates.TemplateTab;
import com.calvodex.ads.fw.common.templates.TemplateUIComponent;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class APFTemplate extends Template {
	/**
	 * Reported as HAS_MULTI_DIRECTORY by toJSONObject; set through isMultiDirectory(Boolean).
	 */
	private Boolean isMultiDirectory = false;
	public Long primaryAppId;
	public Long appConfigId;
	public ArrayList<Long> selectedFields;
	public ArrayList<Long> componentsList;
	public String actionName;

	public String entityName;

	public APFTemplate() {
		// isExecution is inherited; a template built this way is not in execution mode.
		isExecution = false;
	}

	public APFTemplate(Long templateId) throws Exception {
		// Builds a non-execution template with no app or config id.
		this(templateId, null,null,false);
	}
	public APFTemplate(Long templateId,Long appConfigId,Long primaryAppId,Boolean isExecution) throws Exception {
		this.templateId= templateId;
		this.appConfigId=appConfigId;
		this.primaryAppId=primaryAppId;
		this.isExecution = isExecution;
	}

	public void setActionName(String actionName) {
		this.actionName = actionName;
	}
	/**
	 * Calling this creates the provider if absent, freezing the ids and names copied into it.
	 */
	public void setCheckExcludedComponents(Boolean checkExcludedComponents) {
		((APFLayoutDataProvider)getLayoutDataProvider()).checkExcludedComponents = checkExcludedComponents;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	/**
	 * Returns APFApplications rows selected by a criteria on APP_ID built from selectedDirs, keyed
	 * by APP_ID. Ids with no row are simply absent from the map.
	 */
	public static HashMap<Long, Row> getApplicationRowMap(Set<Long> selectedDirs) throws DataAccessException {
		HashMap<Long, Row> applicationRowMap = new HashMap<Long, Row>();
		Criteria criteria = new Criteria(Column.getColumn("APFApplications", "APP_ID"), selectedDirs.toArray(), 8);
		DataObject dataObject = CommonUtil.getPersistenceLite().get("APFApplications", criteria);
		Iterator<Row> iteratorRows = dataObject.getRows("APFApplications", (Criteria) null);
		while (iteratorRows.hasNext()) {
			Row row = iteratorRows.next();
			applicationRowMap.put((Long) row.get("APP_ID"), row);
		}
		return applicationRowMap;
	}
	
	/**
	 * Joins the template to its type and then to its execution types. It returns true only when
	 * TEMPLATE_OPERATION_TYPE equals 2; a missing row or a null value gives false.
	 */
	public static boolean hasMultipleDirectories(Long templateId) throws DataAccessException {
		SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("ADSUITemplates"));
		selectQuery.addSelectColumn(Column.getColumn("ADSUITemplates", "TEMPLATE_ID"));
		selectQuery.addJoin(new Join("ADSUITemplates", "ADSUITemplateTypes", new String[] { "TEMPLATE_TYPE_ID" }, new String[] { "TEMPLATE_TYPE_ID" }, 2));
		selectQuery.addSelectColumn(Column.getColumn("ADSUITemplateTypes", "TEMPLATE_TYPE_ID"));
		selectQuery.addJoin(new Join("ADSUITemplateTypes", "APFTemplateExecutionTypes", new String[] { "TEMPLATE_TYPE_ID" }, new String[] { "TEMPLATE_TYPE_ID" }, 2));
		selectQuery.addSelectColumn(Column.getColumn("APFTemplateExecutionTypes", "EXECUTION_TYPE_ID"));
		selectQuery.addSelectColumn(Column.getColumn("APFTemplateExecutionTypes", "TEMPLATE_OPERATION_TYPE"));
		selectQuery.setCriteria(new Criteria(Column.getColumn("ADSUITemplates", "TEMPLATE_ID"), templateId, 0));
		DataObject dataObject=CommonUtil.getPersistence().get(selectQuery);
		Iterator<Row> rows=dataObject.getRows("APFTemplateExecutionTypes");
		// Only the first execution-type row is examined.
		if (rows.hasNext()) {
			Row row=rows.next();
			Long operationType=(Long) row.get("TEMPLATE_OPERATION_TYPE");
			return operationType!=null&&operationType.equals(2L)?true:false;
		}
		return false;
	}

	@Override
	protected void fillDataObjectRequiredTables(List<String> tables, List<String> optional) {
		super.fillDataObjectRequiredTables(tables, optional);
		tables.add("APFTemplateApplicationFields");
		tables.add("APFTemplateAttributeFields");
		tables.add("APFTemplateApplicationFieldValidationMapping");
		optional.add("APFTemplateApplicationFields");
		optional.add("APFTemplateAttributeFields");
		optional.add("APFTemplateApplicationFieldValidationMapping");
		// Reads the flag through getLayoutDataProvider, which creates the provider if needed.
		APFLayoutDataProvider layoutDataProvider= (APFLayoutDataProvider) getLayoutDataProvider();
		if(layoutDataProvider.checkExcludedComponents) {
			tables.add("APFSystemTemplateExcludedComponents");
			optional.add("APFSystemTemplateExcludedComponents");
		}
	}

	@Override
	public void saveTemplate(Boolean updateFieldValues) throws Exception {
		super.saveTemplate(updateFieldValues);
	}

	protected TemplateUIComponent getTemplateComponent(String compHandler) throws InstantiationException, IllegalAccessException, ClassNotFoundException {
		TemplateUIComponent layout;
		// A non-blank handler names a class that is instantiated through its no-argument
		// constructor and must be a TemplateUIComponent, or the cast fails.
		if (compHandler != null && !StringUtils.isBlank(compHandler)) {
			layout = (TemplateUIComponent) Class.forName(compHandler).newInstance();
		} else {
			layout = new TemplateUIComponent();
		}
		return layout;
	}

	@Override
	public JSONObject toJSONObject() throws Exception {
		JSONObject template = super.toJSONObject();
		// With org.json, putOpt skips a null isMultiDirectory, and put with a null primaryAppId
		// leaves APP_ID out.
		template.putOpt("HAS_MULTI_DIRECTORY", isMultiDirectory);
		template.put("APP_ID", primaryAppId);
		return template;
	}

	@Override
	public LayoutDataProvider getLayoutDataProvider() {
		// Created once. Later calls to setPrimaryAppId, setAppConfigId, setActionName or
		// setEntityName change only this template's fields, not the provider's copies.
		if (layoutDataProvider == null) {
			APFLayoutDataProvider layoutDataProvider = new APFLayoutDataProvider();
			layoutDataProvider.setTemplateId(templateId);
			layoutDataProvider.setPrimaryAppId(primaryAppId);
			layoutDataProvider.setPrimaryAppConfigId(appConfigId);
			layoutDataProvider.setActionName(actionName);
			layoutDataProvider.setEntityName(entityName);
			this.layoutDataProvider = layoutDataProvider;
		}
		return layoutDataProvider;
	}

	/**
	 * When selectedFields is set, only the field criteria applies, and components and app details
	 * are ignored. Otherwise the components and directory criteria are ANDed, each ORed with a
	 * criteria whose value is null on its id column. For example, components [5,6] and app ids [1]
	 * give (component ids 5,6 OR null-valued) AND (APP_ID 1 OR null-valued field id). The method
	 * returns null when neither source is set.
	 */
	protected Criteria addCriteria() {
		if(selectedFields!=null) {
			Criteria primaryAppCriteria = new Criteria(Column.getColumn("APFTemplateApplicationFields", "APPLICATION_FIELD_ID"), selectedFields.toArray(), 8);
			primaryAppCriteria = primaryAppCriteria.or(new Criteria(Column.getColumn("APFTemplateApplicationFields", "APPLICATION_FIELD_ID"), null, 0));
			return primaryAppCriteria;
		}else {
			Criteria criteria = null;
			if (componentsList != null) {
				Criteria componentsCriteria = new Criteria(Column.getColumn("ADSTemplateComponents", "TEMPLATE_COMPONENT_ID"), componentsList.toArray(), 8);
				componentsCriteria = componentsCriteria.or(new Criteria(Column.getColumn("ADSTemplateComponents", "TEMPLATE_COMPONENT_ID"), null, 0));
				criteria =componentsCriteria;
			}
			if (((APFLayoutDataProvider)getLayoutDataProvider()).getAPFTemplateAppConfigDetails() != null) {
				APFTemplateAppConfigDetails apfTemplateAppConfigDetails= ((APFLayoutDataProvider)getLayoutDataProvider()).getAPFTemplateAppConfigDetails();
				ArrayList<Long> appIDs = apfTemplateAppConfigDetails.getAppIDList();
				Criteria selectedDirectoryCriteria = new Criteria(Column.getColumn("APFTemplateApplicationFields", "APP_ID"), appIDs.toArray(), 8);
				selectedDirectoryCriteria = selectedDirectoryCriteria.or(new Criteria(Column.getColumn("APFTemplateApplicationFields", "APPLICATION_FIELD_ID"), null, 0));
				if (criteria != null) {
					criteria = criteria.and(selectedDirectoryCriteria);
				} else {
					criteria = selectedDirectoryCriteria;
				}
			}
			return criteria;
		}
	}

	/**
	 * Supplies APF tabs in place of the base tab type.
	 */
	protected TemplateTab getTemplateTab() throws Exception {
		return new APFTemplateTab();
	}


	public void setPrimaryAppId(Long primaryAppId) {
		this.primaryAppId = primaryAppId;
	}

	public void setAppConfigId(Long appConfigId) {
		this.appConfigId = appConfigId;
	}

	/**
	 * Stores the selection on the provider, creating it if needed, and clears its cached app id
	 * set.
	 */
	public void setSelectedApplications(ArrayList<HashMap<String,Object>> selectedApplications) {
		((APFLayoutDataProvider)getLayoutDataProvider()).setTemplateAppConfigDetails(selectedApplications);
	}
	
	public void setSelectedFields(ArrayList<Long> selectedFields) {
		this.selectedFields = selectedFields;
	}


	/**
	 * Setter despite its name; the no-argument overload below is the getter.
	 */
	public void isMultiDirectory(Boolean isMultiDirectory) {
		this.isMultiDirectory = isMultiDirectory;

	}
	public Boolean isMultiDirectory() {
		return this.isMultiDirectory;

	}

	/**
	 * Null when no application details have been set.
	 */
	public ArrayList<HashMap<String, Object>> getSelectedApplications() {
		return ((APFLayoutDataProvider) getLayoutDataProvider()).getTemplateAppDetails();
	}


	/**
	 * Used by addCriteria only when selectedFields is null.
	 */
	public void setSelectedComponents(ArrayList<Long> componentList) {
		this.componentsList = componentList;
	}
	
	public void setSelectedApplications(APFTemplateAppConfigDetails apfTemplateAppConfigDetails) {
		((APFLayoutDataProvider) getLayoutDataProvider()).setTemplateAppConfigDetails(apfTemplateAppConfigDetails);
	}
}
