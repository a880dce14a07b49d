/*
 * Represents one UI component of a template, along with its child components, display flags and a
 * stored value. Loading and JSON output go through the service returned by the layout data
 * provider, so setLayoutDataProvider must run before init, toJSON or
 * getTemplateUIComponentService. Values are read from and written to ADSTemplateFieldValues,
 * matched on valueMapId and uiComponentDefinitionId. addRow writes this component's
 * ADSTemplateCompDefnExtended row and then the rows of each child, depth first.
 */
package com.calvodex.ads.fw.common.templates;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class TemplateUIComponent implements Cloneable
{
	protected static final Logger LOGGER = Logger.getLogger("ADSLogger"); //NO I18N
	public Long uiComponentDefinitionId;
	public String label, dataTableName = null;
	/**
	 * Only isReadOnly starts as false; isEnabled, isVisible and isMandatory stay null until set.
	 */
	public Boolean isEnabled, isVisible, isMandatory, isReadOnly = false;
	public ArrayList<TemplateUIComponent> childUIComponents = new ArrayList<TemplateUIComponent>();
	public JSONArray serverRequestExcludeFields;
	public String  htmlTagName, styleClasses, emberComponent;
	public String  componentHandler,margin,padding,border, inlineStyles, placeHolder, toolTip, inputFieldType, value, paramName;
	public Long dataType;
	public String macros;
	public String extendedProperties;
	public String paramDisplayName;
	public Long  valueMapId = null;
	public boolean isDefaultValue = false;
	protected ResourceBundle rb;
	public Long templateComponentId;
	public HashMap<String, Object> uiComponentProperties  = new HashMap<String, Object>();
	protected LayoutDataProvider layoutDataProvider;
	
	/**
	 * Blank keys, and any key when no bundle is set, are returned unchanged. With a bundle,
	 * ResourceBundle.getString throws MissingResourceException for an unknown key.
	 */
	public String getI18nString(String i18nKey) {
		if(StringUtils.isBlank(i18nKey)) {
			return i18nKey;
		}
		if(this.rb != null) {
			return this.rb.getString(i18nKey);
		}
		return i18nKey;
	}
	
	public void setLayoutDataProvider(LayoutDataProvider layoutDataProvider)
	{
		this.layoutDataProvider = layoutDataProvider;
	}
	
	public void init(DataObject dataObject, Long uiComponentDefinitionId) throws Exception
	{
		getTemplateUIComponentService().init(this, dataObject, uiComponentDefinitionId);
	}

	public TemplateUIComponentService getTemplateUIComponentService() 
	{
		return layoutDataProvider.getUIComponentService();
	}

	public void init(JSONObject layoutDetailObj) throws Exception
	{
		getTemplateUIComponentService().init(this, layoutDetailObj);
	}
	
	public void setValues(JSONObject layout)
	{
		if(layout.has("VALUE"))
			this.value = layout.get("VALUE").toString();
	}
	
	/**
	 * Writes this component's flags and label under templateId, then recurses, so a nested tree
	 * yields one row per component.
	 */
	public void addRow(Long templateId, WritableDataObject templateDO) throws Exception
	{
		Row row = new Row("ADSTemplateCompDefnExtended");
		row.set("TEMPLATE_ID", templateId);
		row.set("TEMPLATE_COMP_UNIQUE_ID", uiComponentDefinitionId);
		row.set("IS_READONLY",isReadOnly);
		row.set("IS_MANDATORY", isMandatory);
		row.set("IS_ENABLED", isEnabled);
		row.set("IS_VISIBLE", isVisible);
		row.set("LABEL",label);
		
		templateDO.addRow(row);
		
		for(Object childComponentGroup : childUIComponents)
		{
			((TemplateUIComponent)childComponentGroup).addRow(templateId, templateDO);
		}
	}

	/**
	 * A non-blank handlerClass is loaded by name and built through its public no-argument
	 * constructor, and it must be a TemplateUIComponent subclass or the cast fails. Otherwise a
	 * plain TemplateUIComponent is created. Only the layout data provider and templateComponentId
	 * are passed on to the new component.
	 */
	public TemplateUIComponent getComponent(String handlerClass) throws Exception
	{
		TemplateUIComponent templateUIComponent;
		if(handlerClass != null && StringUtils.isNotBlank(handlerClass))
			templateUIComponent = (TemplateUIComponent) Class.forName(handlerClass).getConstructor().newInstance();
		else
			templateUIComponent = new TemplateUIComponent();
		
		templateUIComponent.setLayoutDataProvider(this.layoutDataProvider);
		templateUIComponent.templateComponentId	= this.templateComponentId;
			
		return templateUIComponent;
	}

	public JSONObject toJSON()
	{
		return getTemplateUIComponentService().toJSON(this);
	}
	
	public void setValueMapId(Long valueMapId)
	{
		this.valueMapId = valueMapId;
	}
	
	/**
	 * Refreshes value from templateDO first, so a stored value replaces any value already held.
	 */
	public String getValue(DataObject templateDO) throws Exception
	{
		setValue(templateDO);
		return this.value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	/**
	 * Looks for the row matching both valueMapId and uiComponentDefinitionId. Only a non-null
	 * stored VALUE replaces value and clears isDefaultValue; when no row matches, the current
	 * value and flag stay as they are.
	 */
	public void setValue(DataObject templateDO)throws Exception
	{
		String value = null;
		Row extRow = templateDO.getRow("ADSTemplateFieldValues", new Criteria(Column.getColumn("ADSTemplateFieldValues","FIELD_VALUE_MAP_ID"),this.valueMapId,0)
				.and(new Criteria(Column.getColumn("ADSTemplateFieldValues","TEMPLATE_COMP_UNIQUE_ID"),this.uiComponentDefinitionId,0)));
		if(extRow != null)
		{
			value  = (String)extRow.get("VALUE");
		}
		
		if(value != null)
		{
			this.value = value;
			this.isDefaultValue = false;
		}
	}
	
	public String getValue()
	{
		return this.value;
	}
	
	/**
	 * A null value writes nothing and returns null; otherwise the id of any added row is returned.
	 */
	public Object saveValue(DataObject valueDo, String value, String valueDisplayName) throws Exception
	{
		if(value == null)
			return null;

		return addValueToDO(valueDo,value);
	}
	
	protected Object addValueToDO(DataObject valueDo, String value) throws DataAccessException
	{	
		Object fieldValueID = null;
		// Empty strings are skipped as well as nulls, so saving "" adds no row and returns null.
		if(value != null && !value.equals(""))
		{
			Row row = new Row("ADSTemplateFieldValues");
			row.set("TEMPLATE_COMP_UNIQUE_ID",this.uiComponentDefinitionId);
			row.set("FIELD_VALUE_MAP_ID", this.valueMapId);
			row.set("VALUE", value);
			valueDo.addRow(row);
			// Read after adding the row, so the caller gets the id valueDo now holds for it.
			fieldValueID = row.get("FIELD_VALUES_ID");
		}
		return fieldValueID;
	}

	public void setResourceBundler(ResourceBundle rb)
	{
		this.rb = rb;
	}

	/**
	 * Adds this component's table to the caller's set; since it is a HashSet, the same name added
	 * twice appears once.
	 */
	public void fillDataTables(HashSet<String > tables) 
	{
		if(dataTableName != null)
		{
			tables.add(dataTableName);
		}
	}

	
	/**
	 * Collects every ADSTemplateUIComponentProperties row for the given definition id and property
	 * type into a new list, which is empty when no row matches.
	 */
	public static ArrayList<Row> getUIComponentPropertyRows(DataObject dataObject, Long componentDefinitionId, String propertyType)
			throws DataAccessException
	{
		ArrayList<Row> propertyRows = new java.util.ArrayList<Row>();
		Criteria criteria = new Criteria(Column.getColumn("ADSTemplateUIComponentProperties", "TEMPLATE_UI_COMPONENT_DEFINITION_ID"), componentDefinitionId, 0);
		criteria = criteria.and(new Criteria(Column.getColumn("ADSTemplateUIComponentProperties", "PROPERTY_TYPE"),propertyType, 0));
		Iterator iteratorRows = dataObject.getRows("ADSTemplateUIComponentProperties", criteria);
		while(iteratorRows.hasNext()) 
		{
			Row row = (Row)iteratorRows.next();
			propertyRows.add(row);
		}
		return propertyRows;
	}
	
	/**
	 * Child components are cloned recursively into a new list, while uiComponentProperties,
	 * serverRequestExcludeFields and the other references are shared with the original through
	 * super.clone.
	 */
	@Override
	public TemplateUIComponent clone() throws CloneNotSupportedException
	{
		TemplateUIComponent clone  = (TemplateUIComponent)super.clone();
		ArrayList<TemplateUIComponent> uiComponents = new ArrayList<TemplateUIComponent>();
		
		for(TemplateUIComponent uiComponent : this.childUIComponents) 
		{
			uiComponents.add(uiComponent.clone());
		}
		
		clone.childUIComponents = uiComponents;
		return clone;
	}
	
}
