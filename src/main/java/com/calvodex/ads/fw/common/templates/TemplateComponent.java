/*
 * Represents one template form component. It loads its settings from persistence rows, builds a
 * tree of UI components and keeps several parallel values (value, native, template, to-client) in
 * step with those UI components. Loading runs through init, then updateComponentFields, then
 * buildUIComponent, which creates the top-level UI components by reflection. Values are pulled up
 * from the UI components as the first non-null one, or pushed down to every UI component. addRow
 * writes the settings back as rows. Many calls go through the TemplateComponentService from
 * layoutDataProvider, so the provider must be set before those calls.
 */
package com.calvodex.ads.fw.common.templates;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.calvodex.ads.fw.common.templates.validation.ComponentValidation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * clone copies this object field by field but gives the copy its own cloned UI components, so
 * values set on one copy's UI components do not reach the other.
 */
public class TemplateComponent implements Cloneable {

	public Long templateComponentId;
	protected Integer column;

	public String componentName;
	public Boolean isMandatory;
	protected Boolean isWrapper;
	public Boolean isVisible = Boolean.TRUE;
	public Boolean isEnabled = Boolean.TRUE;
	public Boolean isReadOnly = Boolean.FALSE;
	protected Boolean isSilentlyActive = Boolean.FALSE;
	public String label;
	protected String styleClasses;

	public Long priority;

	protected String toolTip;
	protected String componentType;
	public String componentHandlerType;

	/**
	 * Filled by updateComponentFields; the no-argument getComponentValidations asks the service
	 * instead of returning this list.
	 */
	public ArrayList<ComponentValidation> componentValidations = new ArrayList<>();
	protected JSONObject duplicationDetails;
	/**
	 * Property values are typed by PROPERTY_TYPE when loaded: Boolean, Long, or the raw String
	 * when the type is null.
	 */
	public HashMap<String,Object> componentProperties = new HashMap<>();

	/**
	 * First non-null value among the flattened UI components, as picked by getUIComponentValues.
	 */
	public Object value;
	/**
	 * Value supplied from outside through fillComponentNativeValues; isNativeValueModified
	 * compares value against it.
	 */
	public Object nativeValue;
	/**
	 * Baseline loaded with the template; revertRuleValues restores the UI components to it.
	 */
	public Object templateValue;

	/**
	 * Value last offered to the client; isUserValue treats a difference from value as a user
	 * change.
	 */
	public Object toClientValue;
	/**
	 * Null means not yet known; isUserValue() then computes it once and caches it.
	 */
	protected Boolean isUserValue;
	public Boolean isDuplicateValue;
	public String helpText;

	/**
	 * Top-level UI components only; allTemplateUIComponents caches the whole tree flattened.
	 */
	protected ArrayList<TemplateUIComponent> templateUIComponents;
	protected ArrayList<TemplateUIComponent> allTemplateUIComponents;

	protected ResourceBundle rb;

	protected LayoutDataProvider layoutDataProvider;

	/**
	 * Needs layoutDataProvider set first, otherwise this throws NullPointerException.
	 */
	public TemplateComponentService getTemplateComponentService() {
		return layoutDataProvider.getComponentService();
	}

	public Boolean isMandatoryComponent() {
		return getTemplateComponentService().isMandatoryComponent(this);
	}

	/**
	 * Can return null, because updateComponentFields copies IS_ENABLED from the row as it is.
	 */
	public Boolean isEnabled() {
		return isEnabled;
	}

	public Boolean isReadOnly() {
		if(isReadOnly == null) {
			return false;
		}
		return isReadOnly;
	}

	/**
	 * Writes false back into the field when it is null, so addRow never stores null for this flag.
	 */
	public Boolean isSilentlyActive() {
		isSilentlyActive = isSilentlyActive == null ? false :  isSilentlyActive;
		return isSilentlyActive;
	}

	public ArrayList<ComponentValidation> getComponentValidations() {
		return getTemplateComponentService().getComponentValidations(this);
	}

	public Object getValue() {
		return this.value;
	}

	public void setRb(ResourceBundle rb) {
		this.rb = rb;
	}

	public ArrayList<TemplateUIComponent> getTemplateUIComponents() {
		return this.templateUIComponents;
	}

	public Long getTemplateComponentId() {
		return this.templateComponentId;
	}

	/**
	 * Passes the provider to every UI component in the flattened tree, but only once the top-level
	 * list has been built.
	 */
	public void setLayoutDataProvider(LayoutDataProvider layoutDataProvider) {
		this.layoutDataProvider = layoutDataProvider;
		if (this.templateUIComponents != null) {
			for (TemplateUIComponent templateUIComponent : getAllUIComponents()) {
				templateUIComponent.setLayoutDataProvider(layoutDataProvider);
			}
		}
	}

	public LayoutDataProvider getLayoutDataProvider() {
		return this.layoutDataProvider;
	}

	public String getComponentName() {
		return componentName;
	}

	public JSONObject getDuplicationDetails() {
		return duplicationDetails;
	}

	public void init(DataObject dataObject, Row compRow, ResourceBundle rb, Long valueMapId) throws Exception {
		getTemplateComponentService().init(this, dataObject, compRow, rb, valueMapId);
	}

	/**
	 * The field order matters: layoutDataProvider is needed by the delegated init, and
	 * templateComponentId is needed to find compRow. COLUMN must be non-null because of the int
	 * cast. This method returns true in every case that does not throw.
	 */
	public boolean init(Template template, DataObject templateDO, Row groupComponentRow) throws Exception {

		LayoutDataProvider layoutDataProvider = template.getLayoutDataProvider();
		this.layoutDataProvider = layoutDataProvider;

		this.templateComponentId = (Long) groupComponentRow.get("TEMPLATE_COMPONENT_ID");

		Row compRow = templateDO.getRow("ADSTemplateComponents", new Criteria(Column.getColumn("ADSTemplateComponents", "TEMPLATE_COMPONENT_ID"), this.templateComponentId, QueryConstants.EQUAL));
		this.styleClasses = (String) groupComponentRow.get("STYLE_CLASSES");
		this.priority = (Long) groupComponentRow.get("PRIORITY");
		this.column = (int) groupComponentRow.get("COLUMN");
		init(templateDO, compRow, template.getResourceBundle(), template.valueMapId);
		return true;
	}

	protected void updateComponentFields(DataObject templateDO, Row compRow, Row extendedComponentRow) throws Exception {
		// When the template has an extended row, its values override the component's base row;
		// otherwise the base row is used.
		if (extendedComponentRow != null) {
			this.label = (String) extendedComponentRow.get("LABEL");
			this.toolTip = (String) extendedComponentRow.get("TOOL_TIP");
			this.isMandatory = (Boolean) extendedComponentRow.get("IS_MANDATORY");
			// Only a non-null IS_VISIBLE overrides the TRUE default, whereas IS_ENABLED,
			// IS_SILENTLY_ACTIVE and IS_READONLY are copied even when null.
			Boolean isVisibleValue = (Boolean) extendedComponentRow.get("IS_VISIBLE");
			if (isVisibleValue != null) {
				isVisible = isVisibleValue;
			}
			isEnabled = (Boolean) extendedComponentRow.get("IS_ENABLED");
			isSilentlyActive = (Boolean) extendedComponentRow.get("IS_SILENTLY_ACTIVE");
			isReadOnly = (Boolean) extendedComponentRow.get("IS_READONLY");
			this.duplicationDetails = getDuplicationDetails(templateDO, (Long) extendedComponentRow.get("UNIQUE_ID"));
			this.componentType = (String) extendedComponentRow.get("COMPONENT_TYPE");
			helpText = getI18nString((String) extendedComponentRow.get("HELP_TEXT"));
			// A null IS_MANDATORY in the extended row falls back to the base row's value.
			if (this.isMandatory == null) {
				this.isMandatory = (Boolean) compRow.get("IS_MANDATORY");
			}
		}else{
			this.label = (String) compRow.get("LABEL");
			this.toolTip = (String) compRow.get("TOOL_TIP");
			this.isMandatory = (Boolean) compRow.get("IS_MANDATORY");
			// Without an extended row there are no duplication settings, and the visibility and
			// state flags keep their defaults.
			this.duplicationDetails = new JSONObject();
			this.componentType = (String) compRow.get("COMPONENT_TYPE");
		}
		this.componentName = (String) compRow.get("COMPONENT_NAME");
		this.isWrapper = (Boolean) compRow.get("IS_WRAPPER");
		this.componentHandlerType = (String) compRow.get("COMPONENT_HANDLER_TYPE");
		this.componentValidations = getComponentValidations(this.templateComponentId, templateDO);
		// Each property row is added under its PROPERTY_NAME; a later row with the same name
		// replaces an earlier one.
		Iterator iteratorRows = templateDO.getRows("ADSTemplateComponentProperties", new Criteria(Column.getColumn("ADSTemplateComponents", "TEMPLATE_COMPONENT_ID"), this.templateComponentId, QueryConstants.EQUAL));
		while (iteratorRows.hasNext()) {
			Row row = (Row) iteratorRows.next();
			String configName = (String) row.get("PROPERTY_NAME");
			String value = (String) row.get("PROPERTY_VALUE");
			String type = (String) row.get("PROPERTY_TYPE");
			if (type != null) {
				// For example, "true" becomes Boolean.TRUE and "42" becomes 42L. A NUMBER value
				// that is not numeric throws NumberFormatException, and a type other than BOOLEAN
				// or NUMBER leaves the property out.
				switch(type){
					case "BOOLEAN":
						this.componentProperties.put(configName,Boolean.parseBoolean(value));
						break;
					case "NUMBER":
						this.componentProperties.put(configName,Long.parseLong(value));
						break;
				}
			} else {
				componentProperties.put(configName,value);
			}
		}
	}

	public ArrayList<ComponentValidation> getComponentValidations(Long templateComponentId, DataObject templateDO) throws Exception {
		return getTemplateComponentService().getComponentValidations(this, templateComponentId, templateDO);
	}

	/**
	 * Returns an empty object when no duplication row exists for the extended id. When a row
	 * exists, DUPLICATE_ACTION must be non-null, because switching on a null String throws.
	 */
	public JSONObject getDuplicationDetails(DataObject templateDO, Long compExtId) throws Exception {
		JSONObject duplicationDetails = new JSONObject();
		Row duplicationRow = templateDO.getRow("ADSTemplateCompAvoidDuplication", new Criteria(Column.getColumn("ADSTemplateCompAvoidDuplication", "TEMPLATE_COMPONENT_EXTENDED_ID"), compExtId, QueryConstants.EQUAL));
		if (duplicationRow != null) {
			duplicationDetails.put("isDuplicationSelected", true);
			duplicationDetails.put("duplicationLevel", duplicationRow.get("DUPLICATION_LEVEL"));
			duplicationDetails.put("isImmediateDuplicateCheck", duplicationRow.get("IS_IMMEDIATE_DUPLICATE_CHECK"));
			String duplicationOption = (String) duplicationRow.get("DUPLICATE_ACTION");
			duplicationDetails.put("duplicationOption", duplicationOption);
			switch (duplicationOption) {
				case "namingFormat":
					// FORMAT_ID_LIST holds a JSON array text of which only the first element is
					// kept; for example, "[7,9]" gives 7.
					duplicationDetails.put("namingFormatId", new JSONArray(duplicationRow.get("FORMAT_ID_LIST").toString()).get(0));
					break;
				case "appendNumber":
					duplicationDetails.put("appendNumberFrom", duplicationRow.get("APPEND_START_INDEX"));
					break;
				default:
					break;
			}
		}
		return duplicationDetails;
	}

	public void init(JSONObject component) throws Exception {
		init(component, null, null );
	}

	/**
	 * The single-argument init passes null for both priority and columnIndex.
	 */
	public void init(JSONObject component, Integer priority, Integer columnIndex) throws Exception {
		getTemplateComponentService().init(this, component, priority, columnIndex);
	}

	public ArrayList<TemplateUIComponent> getAllUIComponents() {
		// Built once and cached; templateUIComponents is replaced by buildUIComponent and clone,
		// so a later change to the tree leaves this list stale until allTemplateUIComponents is
		// set back to null, as buildUIComponent and clone do.
		if (this.allTemplateUIComponents != null) {
			return this.allTemplateUIComponents;
		}
		this.allTemplateUIComponents = new ArrayList<>();
		TemplateHelper.iterateUIComponents(this, (templateUIComponent) -> allTemplateUIComponents.add(templateUIComponent));
		return allTemplateUIComponents;
	}

	/**
	 * Only definitions without a PARENT_ID become direct children here. The component type, when
	 * set, narrows the mapping rows. The flattened cache is reset because the top-level list is
	 * replaced. This method returns null in every case that does not throw.
	 */
	public JSONArray buildUIComponent(DataObject templateDo, Long templateCompId, Long valueMapId) throws Exception {

		Criteria criteria = new Criteria(Column.getColumn("ADSTemplateCompMapping", "TEMPLATE_COMPONENT_ID"), templateCompId, QueryConstants.EQUAL);
		if (this.componentType != null) {
			criteria = criteria.and(new Criteria(Column.getColumn("ADSTemplateCompMapping", "COMPONENT_TYPE"), this.componentType, QueryConstants.EQUAL));
		}

		Iterator<Row> definitionRows = templateDo.getRows("ADSTemplateCompDefinition", criteria);

		this.templateUIComponents = new ArrayList<>();
		this.allTemplateUIComponents = null;

		while (definitionRows.hasNext()) {
			Row defnRow = definitionRows.next();

			if (defnRow.get("PARENT_ID") != null) {
				continue;
			}

			Long componentDefinitionID = (Long) defnRow.get("UNIQUE_ID");

			Row row = templateDo.getRow("ADSUIComponents", new Criteria(Column.getColumn("ADSUIComponents", "UI_COMPONENT_ID"),  defnRow.get("UI_COMPONENT_ID"), QueryConstants.EQUAL));

			// A missing UI component row or an empty handler column gives a plain
			// TemplateUIComponent.
			String compHandler = null;
			if(row != null && row.get("COMPONENT_HANDLER") != null) {
				compHandler = row.get("COMPONENT_HANDLER").toString();
			}

			TemplateUIComponent compDefinition = initUIComponent(templateDo, compHandler, componentDefinitionID, valueMapId);
			this.templateUIComponents.add(compDefinition);
		}
		return null;
	}



	/**
	 * The bundle and valueMapId are set before init, so init can already use them.
	 */
	public TemplateUIComponent initUIComponent(DataObject compDO, String compHandler, Long componentDefinitionID, Long valueMapId) throws Exception {
		TemplateUIComponent layout = getTemplateUIComponent(compHandler);
		layout.setResourceBundler(this.rb);
		layout.setValueMapId(valueMapId);
		layout.init(compDO, componentDefinitionID );
		return layout;
	}

	/**
	 * A non-empty handler is loaded as a class name. It must have an accessible no-argument
	 * constructor and must be a TemplateUIComponent, otherwise the cast throws.
	 */
	protected TemplateUIComponent getTemplateUIComponent(String compHandler) throws InstantiationException, IllegalAccessException, ClassNotFoundException {
		TemplateUIComponent layout;
		if (compHandler != null && !compHandler.isEmpty()) {
			layout = (TemplateUIComponent) Class.forName(compHandler).newInstance();
		} else {
			layout = new TemplateUIComponent();
		}
		layout.setLayoutDataProvider(this.layoutDataProvider);
		layout.templateComponentId=this.templateComponentId;
		return layout;
	}

	/**
	 * A null type or an unrecognised type falls back to the current value.
	 */
	public Object getComponentValueType(String valueType) {
		Object value = null;
		if (valueType != null) {
			switch (valueType) {
				case "NATIVE":
					value = this.nativeValue;
					break;
				case "TEMPLATE":
					value = this.templateValue;
					break;
				case "TO_CLIENT":
					value = this.toClientValue;
					break;
				default:
					value = getValue();
			}
		} else {
			value = getValue();
		}
		return value;
	}

	/**
	 * NATIVE and INTERNAL_VALUE both go through the native path, which only overwrites an empty or
	 * default value. Any other type, or null, overwrites the UI values directly.
	 */
	public void updateComponentValue(String type, Object value) throws Exception {
		if (type != null) {
			switch (type) {
				case "NATIVE":
					fillComponentNativeValues(value);
					break;
				case "INTERNAL_VALUE":
					fillComponentNativeValues(value);
					break;
				default:
					fillUIComponentValues(value);
					break;
			}
		} else {
			fillUIComponentValues(value);
		}
	}


	public JSONObject toJSONObject() throws Exception {
		JSONObject templateComponentDetails = new JSONObject();
		getTemplateComponentService().fillJSONObject(this, templateComponentDetails);
		return templateComponentDetails;
	}

	/**
	 * Saves every UI component in the flattened tree, nested ones included, under the given value
	 * map.
	 */
	public void saveUIComponentValues(DataObject dObj, Long valueMapID) throws Exception {
		ArrayList<TemplateUIComponent> allLayoutList = getAllUIComponents();
		for (TemplateUIComponent templateUIComponent : allLayoutList) {
			templateUIComponent.setValueMapId(valueMapID);
			templateUIComponent.saveValue(dObj, templateUIComponent.getValue(), templateUIComponent.paramDisplayName);
		}
	}

	public void setIsUserValue(Boolean userValue){
		this.isUserValue = userValue;
	}

	/**
	 * The answer is cached after the first computation, so later changes to value or toClientValue
	 * are not reflected unless setIsUserValue resets the field.
	 */
	public Boolean isUserValue() {
		if (this.isUserValue == null) {
			this.isUserValue = isUserChangedValue(this.value, this.toClientValue);//value != toClientValue
		}
		return this.isUserValue;
	}

	public void setUIComponentValues(DataObject compDO) throws Exception {
		setUIComponentValues(compDO, null);
	}

	/**
	 * After the stored values are loaded, value, templateValue and toClientValue are made equal,
	 * so the component starts out neither user-changed nor rule-changed.
	 */
	public void setUIComponentValues(DataObject componentValuesDO, Long valueMapId) throws Exception {
		ArrayList<TemplateUIComponent> allLayoutList = getAllUIComponents();
		for (TemplateUIComponent templateUIComponent : allLayoutList) {
			if (valueMapId != null) {
				templateUIComponent.setValueMapId(valueMapId);
			}
			templateUIComponent.setValue(componentValuesDO);
		}
		value = getUIComponentValues(allLayoutList);
		this.templateValue = this.value;
		this.toClientValue = this.value;
	}

	/**
	 * isUserValue may be computed here for the first time, comparing the freshly read value
	 * against the old toClientValue.
	 */
	public void updateToClientValue() {
		ArrayList<TemplateUIComponent> allLayoutList = getAllUIComponents();
		value = getUIComponentValues(allLayoutList);
		if (!isUserValue()) {
			this.toClientValue = value;
		}
	}

	/**
	 * The native value reaches the UI only when the current value is blank or a UI component still
	 * carries a default marker. For example, with value "" and native "abc", the UI components and
	 * templateValue become "abc". With value "x" and no defaults, only nativeValue changes.
	 */
	public void fillComponentNativeValues(Object value) throws Exception {
		this.nativeValue = value;
		Boolean isDefaultValue = checkIfDefaultValue();
		if (isEmptyValue() || isDefaultValue) {
			fillUIComponentValues(value);
			this.templateValue = value;
		}
	}

	/**
	 * True when any UI component in the flattened tree is marked as default; the loop does not
	 * stop early, but the result is the same.
	 */
	protected Boolean checkIfDefaultValue() {
		Boolean isDefaultValue = false;
		ArrayList<TemplateUIComponent> allUIComponents = getAllUIComponents();
		for (TemplateUIComponent uiComponent : allUIComponents) {
			if (uiComponent.isDefaultValue) {
				isDefaultValue = true;
			}
		}
		return isDefaultValue;
	}

	/**
	 * When the service reports a change, value and toClientValue are read back from the UI
	 * components so they match what the rule wrote.
	 */
	public boolean fillRuleValues(TemplateComponent assignValueComp) throws Exception {
		boolean val = getTemplateComponentService().fillRuleValues(this, assignValueComp);
		if (val) {
			Object value = getUIComponentValues(getAllUIComponents());
			this.toClientValue = value;
			this.value = value;
		}
		return val;
	}

	/**
	 * A null templateValue becomes "" because fillUIComponentValues ignores null. That way a
	 * rule-set value is still replaced by a blank.
	 */
	public void revertRuleValues() throws Exception {
		if (!isUserValue()) {
			if (this.templateValue == null) {
				this.templateValue = "";
			}
			fillUIComponentValues(this.templateValue);
		}
	}

	/**
	 * Every UI component receives the value's toString form, while value and toClientValue keep
	 * the original object.
	 */
	public void fillUIComponentValues(Object value) throws Exception {
		if (value == null) {
			return;
		}
		this.value = value;
		this.toClientValue = value;
		ArrayList<TemplateUIComponent> allLayoutList = getAllUIComponents();
		for (TemplateUIComponent templateUIComponent : allLayoutList) {
			templateUIComponent.setValue(value.toString());
		}
	}

	/**
	 * Linear search over the flattened tree; it returns null when no definition id matches. Each
	 * UI component needs a non-null uiComponentDefinitionId for the equals call.
	 */
	public TemplateUIComponent getUIComponent(Long layoutID) throws DataAccessException {
		ArrayList<TemplateUIComponent> allLayoutList = getAllUIComponents();
		for (TemplateUIComponent templateUIComponent : allLayoutList) {
			if (templateUIComponent.uiComponentDefinitionId.equals(layoutID)) {
				return templateUIComponent;
			}
		}
		return null;
	}

	/**
	 * Every UI_COMPONENT_DEFINITION_ID listed must match a UI component of this tree; otherwise
	 * getUIComponent returns null and setValues throws NullPointerException.
	 */
	public void initValues(JSONObject componentJsonValues) throws DataAccessException {
		JSONArray layoutList = componentJsonValues.getJSONArray("UI_COMPONENTS");
		for(Object object : layoutList){
			JSONObject layout = (JSONObject)object ;
			Long layoutID = layout.getLong("UI_COMPONENT_DEFINITION_ID");
			TemplateUIComponent templateUIComponent = getUIComponent(layoutID);
			templateUIComponent.setValues(layout);
		}

		ArrayList<TemplateUIComponent> allLayoutList = getAllUIComponents();
		Object valueObj = getUIComponentValues(allLayoutList);
		// Default markers are cleared on every UI component of the flattened list, nested ones
		// included.
		if(valueObj != null) {
			updateIsDefaultValue();
		}
		this.value = valueObj;
		// Missing keys give null rather than keeping the current values, except IS_ENABLED, which
		// keeps the current flag.
		this.nativeValue = componentJsonValues.has("NATIVE_VALUE") ? componentJsonValues.get("NATIVE_VALUE") : null;
		this.templateValue = componentJsonValues.has("TEMPLATE_VALUE") ? componentJsonValues.get("TEMPLATE_VALUE"): null;
		this.toClientValue = componentJsonValues.has("CLIENT_VALUE") ? componentJsonValues.get("CLIENT_VALUE"): null;
		Boolean isUserValue = componentJsonValues.has("IS_USER_VALUE") ? componentJsonValues.getBoolean("IS_USER_VALUE"): false;
		this.isEnabled = componentJsonValues.has("IS_ENABLED") ? componentJsonValues.getBoolean("IS_ENABLED"): this.isEnabled;
		// Only true is stored; an absent or false IS_USER_VALUE leaves the field as it was,
		// possibly null and computed later.
		if (isUserValue) {
			this.isUserValue = isUserValue;
		}
	}

	/**
	 * Uses list order; for example, UI values [null, "a", "b"] give "a". The result is null when
	 * all are null or the list is empty.
	 */
	protected Object getUIComponentValues(ArrayList<TemplateUIComponent> layoutList) {
		Object value = null;
		for (TemplateUIComponent templateUIComponent : layoutList) {
			if (templateUIComponent.value != null) {
				value = templateUIComponent.value;
				break;
			}
		}
		return value;
	}

	protected void updateIsDefaultValue() {
		for (TemplateUIComponent templateUIComponent : getAllUIComponents()) {
			templateUIComponent.isDefaultValue = false;
		}
	}

	public boolean isNativeValueModified() {
		return isModified(this.value, this.nativeValue);
	}

	public boolean isUserChangedValue(Object attributeValue, Object toClientValue) {
		return isModified(attributeValue, toClientValue);
	}

	/**
	 * A null baseline counts as modified only when attributeValue is non-blank. A null
	 * attributeValue never counts as modified. Otherwise the string forms are compared, so "5"
	 * against 5 is not modified.
	 */
	public boolean isModified(Object attributeValue, Object nativeValue) {
		if (nativeValue == null) {
			if (attributeValue != null && !StringUtils.isBlank(attributeValue.toString())) {
				return true;
			} else {
				return false;
			}
		}
		if (attributeValue != null) {
			if (!(attributeValue.toString().equals(nativeValue.toString()))) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Null, empty and whitespace-only values all count as empty.
	 */
	public boolean isEmptyValue() {
		Object value = getValue();
		if (value != null && !StringUtils.isBlank(value.toString())) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Returns an empty object for a null or blank value, so callers can skip the label.
	 */
	public JSONObject getUIDisplayValue() {
		JSONObject compValue = new JSONObject();
		if(this.value != null && this.value.toString().trim().length() != 0){
			compValue.put("LABEL", this.label);
			compValue.put("VALUE", this.value.toString());
		}
		return compValue;
	}

	/**
	 * Writes the group placement row, then the extended settings row, then an optional duplication
	 * row, then rows for the UI components.
	 */
	public void addRow(Long templateId, Object templateTabGroupId, WritableDataObject templateDO) throws Exception {

		Row groupComps = new Row("ADSTemplateTabGroupComps");
		groupComps.set("TEMPLATE_TAB_GRP_ID", templateTabGroupId);
		groupComps.set("TEMPLATE_COMPONENT_ID", this.templateComponentId);
		groupComps.set("COLUMN", this.column);
		groupComps.set("PRIORITY", this.priority);
		templateDO.addRow(groupComps);

		Row compExtended = new Row("ADSTemplateCompExtended");
		compExtended.set("TEMPLATE_ID", templateId);
		compExtended.set("TEMPLATE_COMPONENT_ID", this.templateComponentId);
		compExtended.set("IS_MANDATORY", this.isMandatory);
		compExtended.set("IS_READONLY", this.isReadOnly);
		compExtended.set("HELP_TEXT", this.helpText);
		compExtended.set("IS_VISIBLE", this.isVisible);
		compExtended.set("IS_ENABLED", this.isEnabled);
		// Uses the getter so a null flag is stored as false.
		compExtended.set("IS_SILENTLY_ACTIVE", isSilentlyActive());
		compExtended.set("IS_READONLY", this.isReadOnly);
		compExtended.set("TOOL_TIP", this.toolTip);
		compExtended.set("COMPONENT_TYPE", this.componentType);
		compExtended.set("LABEL", this.label);
		templateDO.addRow(compExtended);

		if (this.duplicationDetails != null && this.duplicationDetails.optBoolean("isDuplicationSelected", false)) {
			// The duplication row is linked to the extended row through the UNIQUE_ID read from
			// that row after it has been added.
			UniqueValueHolder compExtId = (UniqueValueHolder) compExtended.get("UNIQUE_ID");
			Row dupRow = new Row("ADSTemplateCompAvoidDuplication");
			dupRow.set("TEMPLATE_COMPONENT_EXTENDED_ID", compExtId);
			dupRow.set("DUPLICATION_LEVEL", duplicationDetails.get("duplicationLevel"));
			dupRow.set("DUPLICATE_ACTION", this.duplicationDetails.get("duplicationOption"));
			if (this.duplicationDetails.has("isImmediateDuplicateCheck")) {
				dupRow.set("IS_IMMEDIATE_DUPLICATE_CHECK", this.duplicationDetails.get("isImmediateDuplicateCheck"));
			}
			switch (this.duplicationDetails.getString("duplicationOption")) {
				case "namingFormat":
					// Mirrors getDuplicationDetails, which reads back the first array element; for
					// example, id 7 is stored as "[7]". namingFormatId must be present, because
					// opt returns null and toString would throw.
					dupRow.set("FORMAT_ID_LIST", "[" + this.duplicationDetails.opt("namingFormatId").toString() + "]");
					break;
				case "appendNumber":
					dupRow.set("APPEND_START_INDEX", this.duplicationDetails.opt("appendNumberFrom"));
					break;
				default:
					break;
			}
			templateDO.addRow(dupRow);
		}

		// Needs buildUIComponent to have run; only enabled and visible top-level UI components are
		// written.
		for (TemplateUIComponent templateUIComponent : this.templateUIComponents) {
			if (templateUIComponent.isEnabled && templateUIComponent.isVisible) {
				templateUIComponent.addRow(templateId, templateDO);
			}
		}
	}

	public void setComponentType(String componentType) {
		this.componentType = componentType;
	}

	/**
	 * Rebuilds the UI tree for the current componentType with no value map id, discarding the old
	 * UI components and their values.
	 */
	public void updateComponentType(DataObject componentDataObject) throws Exception {
		buildUIComponent(componentDataObject, this.templateComponentId, null);
	}

	/**
	 * macroType is not used; a null value gives an empty string.
	 */
	public String getMacroValue(String macroType) {
		Object value = getValue();
		if(value != null){
			return value.toString();
		}
		return "";
	}

	public String appendValue(String attributeValue, String appendValue) {
		return attributeValue + appendValue;
	}

	public String getNamingFomatValue(String attributeValue, String value) {
		return value;
	}

	@Override
	public TemplateComponent clone() throws CloneNotSupportedException {
		// super.clone copies fields by reference, so componentProperties, componentValidations and
		// duplicationDetails stay shared with the original. templateUIComponents must be non-null
		// here.
		TemplateComponent clone = (TemplateComponent) super.clone();
		ArrayList<TemplateUIComponent> templateUIComponents = new ArrayList<>();
		for (TemplateUIComponent templateUIComponent : this.templateUIComponents) {
			templateUIComponents.add(templateUIComponent.clone());
		}
		clone.templateUIComponents = templateUIComponents;
		// Cleared so the clone flattens its own copied UI components instead of the original's.
		clone.allTemplateUIComponents = null;
		return clone;
	}

	/**
	 * Blank keys, and any key when no bundle is set, are returned as they are. A key missing from
	 * the bundle makes ResourceBundle throw MissingResourceException.
	 */
	public String getI18nString(String i18nKey){
		if (!StringUtils.isBlank(i18nKey) && this.rb != null) {
			return this.rb.getString(i18nKey);
		}
		return i18nKey;
	}

	/**
	 * Clears the value on every UI component in the flattened tree, but leaves nativeValue,
	 * templateValue and any cached user-change flag untouched.
	 */
	public void applyNullValue(){
		this.value = null;
		this.toClientValue = null;
		for(TemplateUIComponent templateUIComponent : getAllUIComponents()) {
			templateUIComponent.value = null;
		}
	}

}
