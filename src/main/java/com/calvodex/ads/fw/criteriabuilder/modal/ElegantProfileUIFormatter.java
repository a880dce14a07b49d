/*
 * Reads one profile's availableFields.fieldList and custom.operators and turns them into three
 * arrays, stored under field_options, field_types and value_components. getFieldDetails calls the
 * three static helpers in order and gathers their results. The class holds no state, and
 * componentDetails.json is read again on every call. Unlike ElegantProfileFormatter, it builds
 * ordered arrays rather than lookup maps, so operator options that share an elegant key are all
 * kept.
 */
package com.calvodex.ads.fw.criteriabuilder.modal;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.criteriabuilder.constants.CriteriaValueType;
import com.calvodex.ads.fw.criteriabuilder.constants.Operator;

import java.io.File;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the structure the criteria UI consumes: field options, field types with operators, and
 * value components.
 */
public class ElegantProfileUIFormatter {

	/**
	 * profileName only chooses which array of componentDetails.json is returned; a missing
	 * availableFields or custom object throws JSONException before any output is built.
	 */
	public static JSONObject getFieldDetails(JSONObject fieldDetails, String profileName) throws Exception {
		JSONObject oldMeta = fieldDetails.getJSONObject("availableFields");
		JSONObject custom = fieldDetails.getJSONObject("custom");
		JSONArray fields = formatFields(oldMeta.getJSONArray("fieldList"));
		JSONArray fieldTypes = formatFieldTypes(custom.getJSONObject("operators"));
		JSONArray valueComponents = getValueComponents(profileName);
		JSONObject result = new JSONObject();
		result.put("field_options", fields);
		result.put("field_types", fieldTypes);
		result.put("value_components", valueComponents);
		return result;
	}

	/**
	 * Nesting collapses in two steps; for example, one app with no app_name and a single group
	 * whose value is "" yields just that group's options array, while two apps always stay a list
	 * of app objects.
	 */
	private static JSONArray formatFields(JSONArray oldFields) throws Exception {
		JSONArray newApps = new JSONArray();
		ADSResourceBundle rb = I18N.getInstance().getBundle();
		for (int appIndex = 0; appIndex < oldFields.length(); appIndex++) {
			JSONObject oldAppObj = oldFields.getJSONObject(appIndex);
			JSONArray oldGroups = oldAppObj.getJSONArray("groups");
			JSONArray newGroups = new JSONArray();
			JSONObject newAppObj = new JSONObject();
			for (int groupIndex = 0; groupIndex < oldGroups.length(); groupIndex++) {
				JSONObject oldGroup = oldGroups.getJSONObject(groupIndex);
				JSONArray oldOptions = oldGroup.getJSONArray("options");
				JSONArray newOptions = new JSONArray();
				JSONObject newGroup = new JSONObject();
				for (int fieldIndex = 0; fieldIndex < oldOptions.length(); fieldIndex++) {
					JSONObject oldField = oldOptions.getJSONObject(fieldIndex);
					JSONObject newField = new JSONObject();
					newField.put("name", oldField.getString("fieldName"));
					newField.put("type", oldField.getString("type"));
					newField.put("label", rb.getString(oldField.getString("title")));
					if (oldField.has("meta")) {
						newField.put("meta", oldField.get("meta"));
					}
					newOptions.put(newField);
				}
				newGroup.put("options", newOptions);
				// The group label is copied raw from value and is not looked up in the bundle,
				// unlike the field and app labels.
				newGroup.put("label", oldGroup.getString("value"));
				newGroups.put(newGroup);
			}
			// A single group with an empty label is flattened, so the app holds plain options
			// instead of groups.
			if(newGroups.length() == 1 && ("".equals(newGroups.getJSONObject(0).getString("label"))) ) {
				newAppObj.put("options" , newGroups.getJSONObject(0).getJSONArray("options"));
			}
			else {
				newAppObj.put("groups" , newGroups);
			}
			// The empty default makes a missing app_name count as empty in the unwrap check below.
			newAppObj.put("app_name", oldAppObj.optString("app_name" , ""));
			newAppObj.put("label", rb.getString(oldAppObj.optString("iconDisplayName")));
			newAppObj.put("image", oldAppObj.optString("logoPath"));
			newApps.put(newAppObj);
		}
		
		// A single app with an empty name is unwrapped, and its groups or options are returned
		// directly as the top-level list.
		if(newApps.length() == 1 && "".equals((newApps.getJSONObject(0).getString("app_name"))) ) {
			return newApps.getJSONObject(0).has("groups") ? newApps.getJSONObject(0).getJSONArray("groups") : newApps.getJSONObject(0).getJSONArray("options");
		}
		else {
			return newApps;
		}
	}

	/**
	 * Each field type keeps only its name and its operators as name, label and component_name;
	 * fieldOperatorSetId and the numeric ids are left out of the UI output.
	 */
	private static JSONArray formatFieldTypes(JSONObject operators) throws Exception {
		ADSResourceBundle rb = I18N.getInstance().getBundle();
		Iterator<String> iterator = operators.keys();
		JSONArray result = new JSONArray();
		while (iterator.hasNext()) {
			String fieldTypeName = iterator.next();
			JSONArray oldOptions = operators.getJSONObject(fieldTypeName).getJSONArray("options");
			JSONArray newOptions = new JSONArray();
			JSONObject newFieldType = new JSONObject(); 
			for (int idx = 0; idx < oldOptions.length(); idx++) {
				JSONObject oldOption = oldOptions.getJSONObject(idx);
				JSONObject newOption = new JSONObject();
				JSONObject compDetails = oldOption.getJSONObject("componentDetails");
				int valueTypeId = compDetails.getInt("valueTypeId");
				String compName = compDetails.getString("componentName");
				// The result is discarded; the call is kept only so that an unknown valueTypeId
				// fails here, the same way it does in ElegantProfileFormatter.
				CriteriaValueType.getCriteriaValueType(valueTypeId);
				Operator operator = Operator
						.getOperator(oldOption.getInt("operatorId"));
				// This elegant key is the same string that ElegantProfileFormatter expects as
				// operatorName, so UI selections can be validated by name.
				newOption.put("name", operator.getElegantKey());
				newOption.put("label", rb.getString(oldOption.getString("title")));
				newOption.put("component_name", compName);
				newOptions.put(newOption);
			}
			newFieldType.put("operators" , newOptions);
			newFieldType.put("name",fieldTypeName); 
			result.put(newFieldType);
		}
		return result;
	}
	
	/**
	 * Validation rules are removed from each value_component before it is sent to the UI; the
	 * server applies them through ElegantProfileFormatter.
	 */
	private static JSONArray getValueComponents(String profileName) throws Exception {
		// If the file is absent, the result is an empty array; if the file exists but lacks the
		// profile's key, getJSONArray throws.
		String filePath = ElegantProfileFormatter.getFilePath("componentDetails.json");
		boolean isFileExists = (new File(filePath)).exists();
		JSONArray componentDetails = isFileExists ? ElegantProfileFormatter.parseJSON(filePath).getJSONArray(profileName) : (new JSONArray());
		
		for(int i = 0; i < componentDetails.length();i++)
		{
			// Every entry must hold a value_component object or this throws; the remove edits the
			// freshly parsed objects in place, which is harmless because nothing else holds them.
			JSONObject obj = componentDetails.getJSONObject(i).getJSONObject("value_component");
			obj.remove("validations");
		}
		   return componentDetails;
	}

}
