/*
 * Builds the JSON layout of each template component group through the handler named for it, and
 * reads back saved field values. componentToJSON passes the handler the resource bundle, template,
 * account, user, disabled flag and the map of non-delegated UI component definitions to values,
 * then has it build its JSON from the component data. getDefaultFieldValues finds the template's
 * default value map and passes it to getFieldValues, which loads the value rows with their field
 * definitions and asks each field's handler for a value and display value. Failures are logged at
 * INFO and give null or empty results instead of exceptions.
 */
package com.calvodex.o365.server.templates;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.management.DBConstants;
import com.calvodex.o365.server.templates.components.LayoutComponentGroupsImpl;
import com.calvodex.o365.server.templates.components.NamingFormatComponent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A management template: its layout is built by the template's component handlers
 * (LayoutComponentGroupsImpl) for the account and user, leaving out what is not delegated to the
 * user; the values saved in a value map are read back per field.
 */
public class Template extends com.calvodex.ads.fw.templates.Template {

	/**
	 * Handed to every layout built by componentToJSON and null until a caller sets it.
	 */
	public Long accountId = null;
	public boolean skipV2EnabledCheck = false;
	/**
	 * Starts empty and stays non-null because the setter ignores null; the same map instance is
	 * given to every layout.
	 */
	private HashMap<Long, HashSet<Long>> nonDelegatedUIComponentsDefsVsValues = new HashMap<>();

	/**
	 * Sets the inherited rb that componentToJSON passes to each layout, so call it before building
	 * components.
	 */
	public void serResourceBundle(ADSResourceBundle rb) {
		this.rb = rb;
	}

	public void setNonDelegatedUIComponentsDefsVsValues(HashMap<Long, HashSet<Long>> nonDelegatedUIComponentsDefsVsValues) {
		// A null argument keeps the current map, so layouts never receive null here.
		if (nonDelegatedUIComponentsDefsVsValues != null) {
			this.nonDelegatedUIComponentsDefsVsValues = nonDelegatedUIComponentsDefsVsValues;
		}
	}

	@Override
	public JSONObject componentToJSON(DataObject compDO, String compHandler, Long fieldGroupId) {
		try {
			// Every setting is applied before init, so the handler already has them when it reads
			// compDO.
			LayoutComponentGroupsImpl layout = LayoutComponentGroupsImpl.getComponent(compHandler);
			layout.setResourceBundler(rb);
			layout.setTemplateId(templateId);
			layout.setAccountId(accountId);
			layout.setUserId(userId);
			layout.setNonDelegatedUIComponentsDefsVsValues(nonDelegatedUIComponentsDefsVsValues);
			layout.setDisableAllComps(disableAllComps);
			layout.init(compDO, fieldGroupId);
			return layout.toJSON();
		} catch (Exception ex) {
			// Any failure, including from getComponent or init, is logged and the method returns
			// null, so callers must check for null.
			logger.log(Level.INFO, ex.getMessage(), ex);
		}
		return null;
	}

	/**
	 * The values saved in a value map, one entry per field: FIELD_ID, PARAM_NAME, DATA_TYPE, VALUE
	 * and PARAM_DISPLAY_VALUE as the field's component reads them (naming format fields also
	 * give their format details).
	 */
	public static JSONArray getFieldValues(Long valueMapId) {
		JSONArray fieldValues = new JSONArray();
		// A null id returns an empty array without querying.
		if (valueMapId == null) {
			return fieldValues;
		}
		try {
			List<String> tables = new ArrayList<>();
			tables.add("ADSTemplateFieldValues");
			tables.add("ADSTemplateCompDefinition");
			tables.add("ADSUIComponents");
			tables.addAll(DBConstants.getTemplateTables());
			// ADSUIComponents and the template tables are passed as optional, unlike the value and
			// definition tables.
			List<String> optional = new ArrayList<>();
			optional.add("ADSUIComponents");
			optional.addAll(DBConstants.getTemplateTables());
			DataObject valueDO = CommonUtil.getPersistenceLite().get(tables, optional, new Criteria(Column.getColumn("ADSTemplateFieldValues", "FIELD_VALUE_MAP_ID"), valueMapId, 0));
			// Read from ADSTemplateValueMap in its own query; null when no map row has this id.
			Long templateId = getTemplateId(valueMapId);
			Iterator<Row> fields = valueDO.getRows("ADSTemplateCompDefinition");
			while (fields.hasNext()) {
				Row field = fields.next();
				Long fieldId = (Long) field.get("UNIQUE_ID");
				String compHandler = null;
				String dataTableName = null;
				// With no UI_COMPONENT_ID or no matching ADSUIComponents row, compHandler stays
				// null and getComponent is called with null.
				if (field.get("UI_COMPONENT_ID") != null) {
					Row uiCompRow = valueDO.getRow("ADSUIComponents", new Criteria(Column.getColumn("ADSUIComponents", "UI_COMPONENT_ID"), field.get("UI_COMPONENT_ID"), 0));
					if (uiCompRow != null) {
						compHandler = (String) uiCompRow.get("COMPONENT_HANDLER");
						dataTableName = (String) uiCompRow.get("DATA_TABLE_NAME");
					}
				}
				LayoutComponentGroupsImpl comps = LayoutComponentGroupsImpl.getComponent(compHandler);
				// Only overrides the handler's table when the component row names one.
				if (dataTableName != null) {
					comps.setDataTableName(dataTableName);
				}
				comps.setFieldId(fieldId);
				comps.setTemplateId(templateId);
				comps.setValueMapId(valueMapId);

				JSONObject fieldObj = new JSONObject();
				fieldObj.put("FIELD_ID", fieldId);
				fieldObj.put("PARAM_NAME", field.get("PARAM_NAME"));
				fieldObj.put("DATA_TYPE", field.get("DATA_TYPE"));
				fieldObj.put("COMPONENT_HANDLER", compHandler);
				fieldObj.put("VALUE", comps.getValue(valueDO));
				// The naming format handler returns the object to keep, so fieldObj is replaced;
				// PARAM_DISPLAY_VALUE is then put on that returned object.
				if (comps instanceof NamingFormatComponent) {
					fieldObj = ((NamingFormatComponent) comps).getFormatDetails(fieldObj);
				}
				fieldObj.put("PARAM_DISPLAY_VALUE", comps.getDisplayValue(valueDO));
				fieldValues.put(fieldObj);
			}
		} catch (Exception ex) {
			// A failure on one field ends the loop, but fields already added are still returned;
			// for example, an error on the third field returns the first two.
			logger.log(Level.INFO, "Template:: unable to read the field values of value map " + valueMapId, ex);
		}
		return fieldValues;
	}

	/** The field values of the template's default value map (ADSTemplateValueMap IS_DEFAULT). */
	public static JSONArray getDefaultFieldValues(Long templateId) {
		try {
			DataObject valueMapDO = CommonUtil.getPersistenceLite().get("ADSTemplateValueMap", new Criteria(Column.getColumn("ADSTemplateValueMap", "TEMPLATE_ID"), templateId, 0)
					.and(new Criteria(Column.getColumn("ADSTemplateValueMap", "IS_DEFAULT"), Boolean.TRUE, 0)));
			// With no default map an empty array is returned; if several rows match, only the
			// first one is used.
			if (!valueMapDO.isEmpty()) {
				return getFieldValues((Long) valueMapDO.getFirstRow("ADSTemplateValueMap").get("FIELD_VALUE_MAP_ID"));
			}
		} catch (Exception ex) {
			logger.log(Level.INFO, "Template:: unable to read the default values of template " + templateId, ex);
		}
		return new JSONArray();
	}

	/**
	 * The object data source (OBJECT_SOURCE_CONFIG_ID) each tab of the built template reads its
	 * objects from, keyed by TEMPLATE_TAB_ID; tabs without one are left out.
	 */
	public JSONObject getTabVsObjectSourceConfigId() {
		JSONObject tabVsObjectSourceConfigId = new JSONObject();
		try {
			if (templateDO != null) {
				Iterator<Row> tabRows = templateDO.getRows("ADSUITemplateVsTabs");
				while (tabRows.hasNext()) {
					Row tabRow = tabRows.next();
					Object objectSourceConfigId = tabRow.get("OBJECT_SOURCE_CONFIG_ID");
					if (objectSourceConfigId != null) {
						// Keys are the tab id as a string, so tab 12 is stored under "12".
						tabVsObjectSourceConfigId.put(String.valueOf(tabRow.get("TEMPLATE_TAB_ID")), objectSourceConfigId);
					}
				}
			}
		} catch (Exception ex) {
			logger.log(Level.INFO, "Template:: unable to read the object data sources of the tabs of template " + templateId, ex);
		}
		return tabVsObjectSourceConfigId;
	}

	private static Long getTemplateId(Long valueMapId) throws Exception {
		DataObject valueMapDO = CommonUtil.getPersistenceLite().get("ADSTemplateValueMap", new Criteria(Column.getColumn("ADSTemplateValueMap", "FIELD_VALUE_MAP_ID"), valueMapId, 0));
		// Null when no value map row has this id, and that null is then given to every handler as
		// its template id.
		return valueMapDO.isEmpty() ? null : (Long) valueMapDO.getFirstRow("ADSTemplateValueMap").get("TEMPLATE_ID");
	}
}
