/*
 * Turns a nested field and operator description into lookup tables, then uses them to resolve
 * names and ids, assemble component details and validate one criteria row. The constructor fills
 * every table: fields first, then operators, then three JSON configuration files under
 * server.home/conf/CriteriaBuilder. Applications are keyed by raw app_name and fields by name
 * within each application. Operators are keyed by field type, then by each operator's elegant key.
 * The id-based overloads map field and operator ids back to those names and then call the
 * name-based methods.
 */
package com.calvodex.ads.fw.criteriabuilder.modal;

import com.google.common.collect.ImmutableMap;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.criteriabuilder.constants.CriteriaValueType;
import com.calvodex.ads.fw.criteriabuilder.constants.LogicOperator;
import com.calvodex.ads.fw.criteriabuilder.constants.Operator;
import com.calvodex.ads.fw.criteriabuilder.service.validationService.ValidationHandler;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ElegantProfileFormatter {

	/**
	 * Raw app_name to an object with display data and a fieldMap of field name to field object;
	 * getFieldObject and hasFieldObject navigate it.
	 */
	private final JSONObject applicationMap = new JSONObject();
	/**
	 * Field id to {fieldName, appName}, so the id-based overloads can recover the names that
	 * applicationMap is keyed by.
	 */
	private final Map<Long, JSONObject> fieldIdMap = new HashMap<>();
	/**
	 * Field type name to {operator_list keyed by elegant operator key, fieldTypeName,
	 * fieldOperatorSetId}.
	 */
	private final JSONObject operatorMap = new JSONObject();
	/**
	 * Keyed by fieldOperatorId, not operatorId, so only fieldOperatorId values resolve here; a
	 * single map spans all field types.
	 */
	private final Map<Long, String> operatorIdMap = new HashMap<>();
	private JSONObject componentMeta = new JSONObject();
	private JSONObject validations = new JSONObject();
	private JSONObject  compTypeDetails = new JSONObject(); //To get the global level validations for the component type
	/**
	 * Callers lowercase before lookup, so "AND" and "and" both resolve to 111.
	 */
	private final Map<String, Integer> nowToOldLogicMap = ImmutableMap.of(
		    "and",111,
		    "or",100
		);
	
	/**
	 * Inverse of the map above, used by the id-based validateRow to turn a numeric logic id back
	 * into its name.
	 */
	private final Map<Integer, String> oldToNewLogicMap = ImmutableMap.of(
			111 , "and",
			100, "or"
			
			);

	public ElegantProfileFormatter(JSONObject fieldDetails) throws Exception {
		loadFieldDetails(fieldDetails); 
	}
	

	/**
	 * Every getJSONObject or getString here throws JSONException when its key is absent. The three
	 * config loads read no instance state; profileName selects which array of
	 * componentDetails.json is used.
	 */
	private void loadFieldDetails(JSONObject fieldDetails) throws Exception {

		JSONObject oldMeta = fieldDetails.getJSONObject("availableFields");
		JSONObject custom = fieldDetails.getJSONObject("custom");
		String profileName = fieldDetails.getString("profileName");
		formatFields(oldMeta.getJSONArray("fieldList"));
		formatFieldTypes(custom.getJSONObject("operators"));
		validations = loadValidations();
		compTypeDetails = loadCompTypes();
		componentMeta = loadComponentMeta(profileName);
	}
	

	/**
	 * Flattens apps, then groups, then options, so all groups of one app share one fieldMap; a
	 * repeated field name overwrites the earlier entry, and a repeated id overwrites fieldIdMap.
	 */
	private void formatFields(JSONArray oldFields) throws Exception {
		ADSResourceBundle rb = I18N.getInstance().getBundle();
		JSONObject applicationMap = this.applicationMap;
		Map<Long, JSONObject> fieldIdMap = this.fieldIdMap;
		for (int appIndex = 0; appIndex < oldFields.length(); appIndex++) {
			JSONObject oldAppObj = oldFields.getJSONObject(appIndex);
			JSONArray oldGroups = oldAppObj.getJSONArray("groups");
			JSONObject newAppObj = new JSONObject();
			JSONObject fieldMap = new JSONObject();
			for (int groupIndex = 0; groupIndex < oldGroups.length(); groupIndex++) {
				JSONArray oldOptions = oldGroups.getJSONObject(groupIndex).getJSONArray("options");
				for (int fieldIndex = 0; fieldIndex < oldOptions.length(); fieldIndex++) {
					JSONObject oldField = oldOptions.getJSONObject(fieldIndex);
					JSONObject newField = new JSONObject();
					String fieldName = oldField.getString("fieldName");
					newField.put("fieldName", fieldName);
					newField.put("fieldType", oldField.getString("type"));
					// The title is a resource-bundle key, and the translated text is stored.
					newField.put("fieldTitle", rb.getString(oldField.getString("title")));
					newField.put("fieldId", oldField.getLong("id"));
					// optString stores "" when absent, so tableName and columnName keys always
					// exist on the new field.
					newField.put("tableName", oldField.optString("tableName"));
					newField.put("columnName", oldField.optString("columnName"));
					if(oldField.has("dataProcessorClassName"))
						newField.put("dataProcessorClassName" , oldField.getString("dataProcessorClassName"));
					if (oldField.has("meta")) {
						newField.put("fieldMeta", oldField.get("meta"));
					}
					if (oldField.has("valueProviderClass")) {
						// If meta was not a JSON object, optJSONObject yields a fresh object, so
						// fieldMeta ends up holding only valueProviderClass.
						newField.put("fieldMeta",
								newField.optJSONObject("fieldMeta", new JSONObject()).put("valueProviderClass",
										oldField.get("valueProviderClass")));
					}
					fieldMap.put(fieldName, newField);
					JSONObject mapObj = new JSONObject();
					// appLabel survives, but appName is overwritten after the loop with its
					// translated form; the map keys and fieldIdMap keep the raw app_name.
					newAppObj.put("appName", oldAppObj.optString("app_name"));
					newAppObj.put("appLabel", rb.getString(oldAppObj.optString("iconDisplayName")));
					mapObj.put("fieldName", fieldName);
					mapObj.put("appName", oldAppObj.optString("app_name"));
					fieldIdMap.put(oldField.getLong("id"), mapObj);
				}
			}
			newAppObj.put("fieldMap", fieldMap);
			newAppObj.put("appName", rb.getString(oldAppObj.optString("app_name")));
			newAppObj.put("appDisplayName", rb.getString(oldAppObj.optString("iconDisplayName")));
			newAppObj.put("appImage", oldAppObj.optString("logoPath"));
			// Keyed by the untranslated app_name, which is the appName every lookup method
			// expects.
			applicationMap.put(oldAppObj.optString("app_name"), newAppObj);
		}
	}

	/**
	 * For each field type, options are keyed by Operator.getElegantKey(), so two options resolving
	 * to the same Operator leave only the last one.
	 */
	private void formatFieldTypes(JSONObject operators) throws Exception {
		ADSResourceBundle rb = I18N.getInstance().getBundle();
		JSONObject operatorMap = this.operatorMap;
		Map<Long, String> operatorIdMap = this.operatorIdMap;
		for (Iterator<String> iterator = operators.keys(); iterator.hasNext();) {
			String fieldTypeName = iterator.next();
			JSONObject oldTypeObj = operators.getJSONObject(fieldTypeName);
			JSONArray oldOptions = oldTypeObj.getJSONArray("options");
			JSONObject newOptions = new JSONObject();
			JSONObject newFieldType = new JSONObject();
			for (int idx = 0; idx < oldOptions.length(); idx++) {
				JSONObject oldOption = oldOptions.getJSONObject(idx);
				JSONObject newOption = new JSONObject();
				JSONObject compDetails = oldOption.getJSONObject("componentDetails");
				int valueTypeId = compDetails.getInt("valueTypeId");
				String compName = compDetails.getString("componentName");
				CriteriaValueType valueType = CriteriaValueType.getCriteriaValueType(valueTypeId);
				Operator operator = Operator
						.getOperator(oldOption.getInt("operatorId"));
				// This elegant key is the operatorName that the name-based methods receive.
				String operatorKey = operator.getElegantKey();
				newOption.put("fieldOperatorId", oldOption.get("fieldOperatorId"));
				newOption.put("operatorId", oldOption.get("operatorId"));
				newOption.put("operatorName", operatorKey);
				newOption.put("operatorLabel", rb.getString(oldOption.getString("title")));
				newOption.put("valueComponent", compName);
				newOption.put("valueTypeId", valueType.getCriteriaValueTypeId());
				newOptions.put(operatorKey, newOption);
				// fieldOperatorId is read through getLong, so a value parsed as Integer or as
				// Long is accepted.
				operatorIdMap.put(oldOption.getLong("fieldOperatorId"), operatorKey);
			}
			newFieldType.put("operator_list", newOptions);
			newFieldType.put("fieldTypeName" , fieldTypeName);
			newFieldType.put("fieldOperatorSetId" , oldTypeObj.getLong("fieldOperatorSetId"));
			operatorMap.put(fieldTypeName, newFieldType);
		}
	}

	/**
	 * Example: "Or" becomes "or", which maps to 100; LogicOperator then supplies the stored id for
	 * 100.
	 */
	public Integer getLogicOperatorId(String logic) throws Exception {
		return LogicOperator.getLogicOperator(nowToOldLogicMap.get(logic.toLowerCase())).getLogicOperatorId();
	}

	/**
	 * A two-step lookup: the field's fieldType selects the operator set, and operatorName selects
	 * the option within it. A missing app, field or operator throws JSONException.
	 */
	public Long getFieldOperatorId(String appName, String fieldName, String operatorName) {
		String fieldType = getFieldObject(appName, fieldName).getString("fieldType");
		return getOperatorObject(fieldType, operatorName).getLong("fieldOperatorId");
	}

	public Long getFieldId(String appName, String fieldName) {
		return getFieldObject(appName, fieldName).getLong("fieldId");
	}
	

	public String getComponentName(String appName, String fieldName, String operatorName) {
		String fieldType = getFieldObject(appName, fieldName).getString("fieldType");
		return getOperatorObject(fieldType, operatorName).getString("valueComponent");
	}

	public int getValueTypeId(String appName, String fieldName, String operatorName) throws Exception {
		String fieldType = getFieldObject(appName, fieldName).getString("fieldType");
		return getOperatorObject(fieldType, operatorName).getInt("valueTypeId");
	}
	

	/**
	 * Merges the field's fieldMeta into an empty object first, then merges the component's
	 * value_component into it. The component named by the operator must have an entry in
	 * componentMeta, or optJSONObject returns null.
	 */
	public JSONObject getComponentDetails(String appName, String fieldName, String operatorName) throws Exception {
		JSONObject fieldObject =  getFieldObject(appName, fieldName);
		String fieldType = fieldObject.getString("fieldType");
		JSONObject operator = getOperatorObject(fieldType, operatorName);
		String compName = operator.getString("valueComponent");
		JSONObject result = new JSONObject();
		JSONUtil.mergeJSON( (fieldObject.optJSONObject("fieldMeta", new JSONObject())) , result ,true);
		return JSONUtil.mergeJSON( componentMeta.optJSONObject(compName).getJSONObject("value_component"), result , true);
	}
	

	/**
	 * Precondition: fieldId must be in fieldIdMap and operatorId in operatorIdMap; otherwise the
	 * returned null is dereferenced.
	 */
	public JSONObject getComponentDetails(Long fieldId, Long operatorId) throws Exception {
		return getComponentDetails(fieldIdMap.get(fieldId).getString("appName"),
				fieldIdMap.get(fieldId).getString("fieldName"), operatorIdMap.get(operatorId));
	}

	public int getValueTypeId(Long fieldId, Long operatorId) throws Exception {
		return getValueTypeId(fieldIdMap.get(fieldId).getString("appName"),
				fieldIdMap.get(fieldId).getString("fieldName"), operatorIdMap.get(operatorId));
	}

	/**
	 * Checks run in a fixed order and return the first failure. Each check guards the lookups
	 * after it, since hasFieldObject needs the app to exist and hasOperatorObject needs the
	 * field's type. logic is only checked against the known names.
	 */
	public ResultModel validateRow(String appName, String fieldName, String operatorName, String logic,
			Object value) throws Exception {

		
		if(!applicationMap.has(appName))
		{
			return new ResultModel(false , new ValidationError("Criteria Invalid appName"));
		}
		
		if(!hasFieldObject(appName, fieldName))
		{
			return new ResultModel(false , new ValidationError("Criteria Invalid fieldName"));
		}
		
		String fieldType = getFieldObject(appName, fieldName ).getString("fieldType");
		
		
		if(!hasOperatorObject(fieldType, operatorName) )
		{
			return new ResultModel(false , new ValidationError("Criteria Invalid operator"));
		}
		
			
		if( !nowToOldLogicMap.containsKey(logic.toLowerCase()) )
		{
			return new ResultModel(false , new ValidationError("Criteria Invalid logicOperator"));
		}
		
		
		JSONObject componentDetails = getComponentDetails(appName, fieldName, operatorName);
		// isMultiple decides below whether value is treated as a JSONArray of selections or as a
		// single selection.
		boolean isMultiple = componentDetails.optJSONObject("settings" , new JSONObject()).optBoolean("isMultiple", false);
		
		
		JSONObject fieldObj = getFieldObject(appName , fieldName);
		if(fieldObj.has("fieldMeta")) {
			JSONObject meta = fieldObj.getJSONObject("fieldMeta");
			if(meta.has("valueProviderClass"))
			{
				
				// The named class must implement ValueProvider and have a public no-arg
				// constructor. Its result is returned as is, so options checks and configured
				// validations are skipped for such fields.
				String className = meta.getString("valueProviderClass");
				Class<? extends ValueProvider> classHandler = Class.forName(className).asSubclass(ValueProvider.class);
				ValueProvider instance = classHandler.getDeclaredConstructor().newInstance();
				Method method = classHandler.getMethod("validateValue", Object.class, JSONObject.class);
				method.setAccessible(true);
				// componentDetails is passed as a reparsed copy, so the provider cannot alter the
				// merged object.
				ResultModel resultModel = (ResultModel) method.invoke(instance, value , new JSONObject(componentDetails.toString()));
				return resultModel;
			}
			
			
			if(meta.has("options")) {
			JSONArray valueOption = meta.getJSONArray("options");
			
			// When isMultiple is true, value must already be a JSONArray, or the cast fails. A
			// single value is wrapped so that one loop handles both cases.
			JSONArray selectedOptions =  isMultiple ? ((JSONArray)value) : new JSONArray().put(value);
			boolean isValid = false;
			for(Object val: selectedOptions)
			{
				// Matching uses equals, so types must agree: Integer 1 does not match "1".
				// Example: options a and b with value ["a","c"] accepts "a", rejects "c", and
				// returns invalid. An empty array never enters the loop, so isValid stays false
				// and the row is invalid.
				isValid = false;
				Map<String,String> option = null;
				for(Object item : valueOption.toList())
				{
					// toList converts each option to a Map, so every option must be an object with
					// a "value" entry.
					option = (Map<String, String>)item;
					if(option.get("value").equals(val)) {
						isValid = true;
						break;
					}
				}
				// Every selected value has to be one of the options
				if(!isValid) {
					break;
				}
			}
			if(!isValid) {
				return new ResultModel(isValid ,new ValidationError("Criteria Invalid value option") );
			}
			}
		}
		
		List<JSONObject> validationDetails = getValidations(fieldType,componentDetails, operatorName);
		// With no configured validations the row is valid without calling ValidationHandler.
		return validationDetails.isEmpty() ? new ResultModel(true) : ValidationHandler.validate(validationDetails,value);
	}

	/**
	 * Converts ids to names through the three maps, then runs the name-based checks.
	 */
	public ResultModel validateRow(Long fieldId,Long operatorId,Integer logic, Object value) throws Exception {
		return validateRow(fieldIdMap.get(fieldId).getString("appName"),
				fieldIdMap.get(fieldId).getString("fieldName"), operatorIdMap.get(operatorId) , oldToNewLogicMap.get(logic), value);
	}
	
	/**
	 * The app name comes from optString, so it is "" when app_name was absent. Example: app "crm"
	 * with field "status" gives field {"app_name":"crm","field_name":"status"}; with an empty app
	 * the field is just "status".
	 */
	public JSONObject getCondition(Long fieldId, Long operatorId, Object value, Integer order) {
		JSONObject result = new JSONObject();
		String appName = fieldIdMap.get(fieldId).getString("appName");
		Object field;
		if (appName == null || appName.isEmpty()) {
		    field = fieldIdMap.get(fieldId).getString("fieldName");
		} else {
		    field = new JSONObject()
		        .put("app_name", appName)
		        .put("field_name", fieldIdMap.get(fieldId).getString("fieldName"));
		}
		result.put("field" , field);
		result.put("operator" , operatorIdMap.get(operatorId));
		result.put("value" , value);
		result.put("order" , order);
		return result;
	}

	
	/**
	 * Combines display names from the app and field with storage details and the operator's
	 * valueTypeId. tableName and columnName are always present for fields built by formatFields,
	 * possibly as "".
	 */
	public JSONObject getFieldMeta(String appName , String fieldName ,String operatorName) {
		JSONObject result = new JSONObject();
		JSONObject fieldObj = getFieldObject(appName ,fieldName);
	    String fieldType = fieldObj.getString("fieldType");
        JSONObject operatorObj = getOperatorObject(fieldType , operatorName);
		result.put("appDisplayName" , applicationMap.getJSONObject(appName).optString("appDisplayName"));
		result.put("fieldDisplayName" , fieldObj.getString("fieldTitle"));
		if(fieldObj.has("tableName"))
			result.put("tableName", fieldObj.getString("tableName"));
		if(fieldObj.has("columnName"))
			result.put("columnName", fieldObj.getString("columnName"));
		if(fieldObj.has("dataProcessorClassName"))
			result.put("dataProcessorClassName",fieldObj.getString("dataProcessorClassName"));
		result.put("valueTypeId", operatorObj.get("valueTypeId"));
		return result;
	}
	/**
	 * Throws JSONException if the app or field is missing.
	 */
	private JSONObject getFieldObject(String appName, String fieldName) {
		return applicationMap.getJSONObject(appName).getJSONObject("fieldMap").getJSONObject(fieldName);
	}
	
	/**
	 * Needs the app to exist; validateRow checks applicationMap.has first for this reason.
	 */
	private boolean hasFieldObject(String appName, String fieldName) {
		return applicationMap.getJSONObject(appName).getJSONObject("fieldMap").has(fieldName);
	}
	
	private JSONObject getOperatorObject(String operatorSetName, String operatorName) {
		return operatorMap.getJSONObject(operatorSetName).getJSONObject("operator_list").getJSONObject(operatorName);
	}
	
	/**
	 * Throws instead of returning false when the field type has no entry in operatorMap.
	 */
	private boolean hasOperatorObject(String operatorSetName, String operatorName) {
		return operatorMap.getJSONObject(operatorSetName).getJSONObject("operator_list").has(operatorName);
	}


	/**
	 * The server.home system property must be set. Example: server.home=/srv and
	 * "validations.json" give /srv/conf/CriteriaBuilder/validations.json.
	 */
	public static String getFilePath(String fileName) throws Exception{
		String currentDir = System.getProperty("server.home");
		String filePath = currentDir.concat(File.separator + "conf" + File.separator+"CriteriaBuilder"+File.separator);
		return (filePath.concat(fileName));
	}
	
	//To get any file as an JSONObject
		public static JSONObject parseJSON(String filePath) throws SecurityException, JSONException, IOException {
		    File file = new File(filePath);

			// new String(bytes) decodes with the platform default charset.
			String jsonString = new String(Files.readAllBytes(Paths.get(file.toURI())));
			return new JSONObject(jsonString);
		}
		
		public static JSONArray parseJSONArray(String filePath) throws SecurityException, JSONException, IOException {
		    File file = new File(filePath);

			String jsonString = new String(Files.readAllBytes(Paths.get(file.toURI())));
			return new JSONArray(jsonString);
		}
		
		//To get all the validations as JSONObject {validation name : {method , error message}} from validations.json
		public static JSONObject loadValidations() throws Exception {
			String filePath = getFilePath("validations.json");
			boolean isFileExists = (new File(filePath)).exists();
			JSONArray validations =  isFileExists ? parseJSONArray(filePath) : (new JSONArray());
			return convertToArrayToAccessibleMap(validations , "name");
		}
		
		//To get the component type details as JSONObject keyed by component_type from componentTypeDetails.json
		public static JSONObject loadCompTypes() throws Exception {
			String filePath = getFilePath("componentTypeDetails.json");
			boolean isFileExists = (new File(filePath)).exists();
			JSONArray compTypes =  isFileExists ? parseJSONArray(filePath) : (new JSONArray());
			return convertToArrayToAccessibleMap(compTypes , "component_type");
		}
		
		/**
		 * If the file exists but has no array for profileName, getJSONArray throws.
		 */
		private JSONObject loadComponentMeta(String profileName) throws Exception {
			String filePath = getFilePath("componentDetails.json");
			boolean isFileExists = (new File(filePath)).exists();
			JSONArray componentDetails = isFileExists ? parseJSON(filePath).getJSONArray(profileName) : (new JSONArray());
			return convertToArrayToAccessibleMap(componentDetails , "name");
		}
		
		/**
		 * Example: [{"name":"a"},{"name":"a"}] throws on the second entry. An element lacking the
		 * key throws JSONException.
		 */
		public static JSONObject convertToArrayToAccessibleMap(JSONArray inputArray , String key) throws Exception {
		    JSONObject result = new JSONObject();

		    for (int i = 0; i < inputArray.length(); i++) {
		        JSONObject obj = inputArray.getJSONObject(i);
		        String type = obj.getString(key);

		        if (result.has(type)) {
		            throw new Exception("Criteria Duplicate Entry");
		        } else {
		            result.put(type, obj);
		        }
		    }

		    return result;
		}
		
		/**
		 * The type-level list is added first, so a component validation with the same name
		 * replaces it. componentDetails must carry component_type, and HashMap gives the returned
		 * list no fixed order.
		 */
		private List<JSONObject> getValidations(String fieldType, JSONObject componentDetails, String operatorName) {
			JSONObject operator = getOperatorObject(fieldType, operatorName);
			String compName = operator.getString("valueComponent");
			JSONObject compDetails = componentMeta.optJSONObject(compName).getJSONObject("value_component");
			JSONArray compValidations = compDetails.optJSONArray("validations" , new JSONArray());
			JSONArray typeValidations = compTypeDetails.optJSONObject(componentDetails.getString("component_type") , new JSONObject()).optJSONArray("validations" , new JSONArray());
			Map<String , JSONObject> validations = new HashMap<>();
			addValidationObjects(typeValidations , validations);
			addValidationObjects(compValidations , validations);
			return new ArrayList<>(validations.values());
		}
		
		/**
		 * Each referenced name must exist in the instance's validations table, not in the
		 * parameter map, or getJSONObject throws. A null params makes org.json's put drop the key.
		 */
		private void addValidationObjects(JSONArray compValidations , Map<String , JSONObject> result) {
			if(compValidations.isEmpty()) {return;};
			for(int i = 0 ; i < compValidations.length() ; i ++) {
				String validationKey = compValidations.getJSONObject(i).getString("name");
				JSONObject params = compValidations.getJSONObject(i).optJSONObject("params");
				JSONObject validationObj = validations.getJSONObject(validationKey);
				JSONObject newObj = new JSONObject();
				newObj.put("methodName", validationObj.getString("methodName"));
				newObj.put("params" , params);
				newObj.put("errorMessage",validationObj.getString("errorMessage"));
				result.put(validationKey, newObj);
			}
		}
		
		

	
	
}
