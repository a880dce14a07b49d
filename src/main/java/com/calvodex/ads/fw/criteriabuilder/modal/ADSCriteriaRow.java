/*
 * Models one condition of a criteria, naming the table, column and field it tests, the operator,
 * the value, the logic operator joining it to other rows and a processing level. init overlays
 * JSON keys onto the current field values, so any key absent from the input keeps the existing or
 * default value. toJSONObject writes these fields back under the same keys.
 */
package com.calvodex.ads.fw.criteriabuilder.modal;

import com.calvodex.ads.fw.criteriabuilder.constants.CriteriaValueType;
import com.calvodex.ads.fw.criteriabuilder.constants.LogicOperator;
import com.calvodex.ads.fw.criteriabuilder.constants.Operator;

import org.json.JSONObject;

public class ADSCriteriaRow {

	/**
	 * Starts at 1 and keeps that when the JSON has no usable "processingLevel".
	 */
	protected Integer processingLevel = 1;
	
	protected LogicOperator logicOperator = LogicOperator.AND;

	protected Operator operator = Operator.IS;

	/**
	 * Has no default, so it stays null unless set or read from JSON.
	 */
	protected CriteriaValueType valueType;

	protected Object value = null;

	/**
	 * -1 is kept when no "fieldTypeId" is supplied.
	 */
	protected Integer fieldTypeId = -1 ;

	protected String fieldName = "";

	protected String tableName = "";

	protected String columnName = "";
	
	/**
	 * Null or empty means no processor class, as hasDataProcessorClass tests.
	 */
	protected String dataProcessorClassName = null;
	
	protected String dataType = "";

	protected JSONObject meta = new JSONObject();

	public Integer getProcessingLevel() {
		return processingLevel;
	}

	public void setProcessingLevel(Integer processingLevel) {
		this.processingLevel = processingLevel;
	}

	public LogicOperator getLogicOperator() {
		return logicOperator;
	}

	public void setLogicOperator(LogicOperator logicOperator) {
		this.logicOperator = logicOperator;
	}

	public Operator getOperator() {
		return operator;
	}

	public void setOperator(Operator operator) {
		this.operator = operator;
	}

	public CriteriaValueType getValueType() {
		return valueType;
	}

	public void setValueType(CriteriaValueType valueType) {
		this.valueType = valueType;
	}

	/**
	 * The strict form, which throws for a null or empty value.
	 */
	public Object getValue() throws Exception{
		return getValue(false);
	}

	public Object getValue(boolean ignoreNullValue) throws Exception{
		// Only the String "" counts as empty, so 0 or false is returned. A JSON null read by init
		// arrives as JSONObject.NULL, not Java null, so it also passes.
		if(ignoreNullValue || (value != null && !"".equals(value))) {
			return value;
		}
		else {
			throw new Exception("Criteria value can't be null or empty for the given operator: "+operator.getOperatorId());
		}
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public Integer getFieldTypeId() {
		return fieldTypeId;
	}

	public void setFieldTypeId(Integer fieldTypeId) {
		this.fieldTypeId = fieldTypeId;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public String getDataProcessorClassName() {
		return dataProcessorClassName;
	}

	public void setDataProcessorClassName(String dataProcessorClassName) {
		this.dataProcessorClassName = dataProcessorClassName;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public JSONObject getMeta() {
		return meta;
	}

	public void setMeta(JSONObject meta) {
		this.meta = meta;
	}
	
	public void init(JSONObject jsonObject) throws Exception {
		
		// The value is replaced only when the key exists, so an absent key leaves the current
		// value untouched.
		if(jsonObject.has("value")) {
			value = jsonObject.get("value");
		}
		tableName = jsonObject.optString("tableName", tableName);
		columnName = jsonObject.optString("columnName", columnName);
		fieldName = jsonObject.optString("fieldName", fieldName);
		
		// optEnum falls back to the current value when the key is missing or the text matches no
		// constant name.
		valueType = jsonObject.optEnum(CriteriaValueType.class,"valueType", valueType);
		operator = jsonObject.optEnum(Operator.class,"operator", operator);
		logicOperator = jsonObject.optEnum(LogicOperator.class,"logicOperator", logicOperator);
		// A missing or non-numeric entry keeps the current level. A numeric string such as "2" is
		// parsed to 2.
		processingLevel = jsonObject.optInt("processingLevel", processingLevel);
		
		dataProcessorClassName = jsonObject.optString("dataProcessorClassName", dataProcessorClassName);
		
		fieldTypeId = jsonObject.optInt("fieldTypeId", fieldTypeId);
		dataType = jsonObject.optString("dataType", dataType);
		meta = jsonObject.optJSONObject("meta", meta);
	}
	
	
	public JSONObject toJSONObject() {
		
		JSONObject jsonObject = new JSONObject();
		// In org.json, put with a null value removes the key. So a null value, valueType or
		// dataProcessorClassName is left out of the output, and a later init keeps whatever those
		// fields already hold.
		jsonObject.put("value", value);
		jsonObject.put("tableName", tableName);
		jsonObject.put("columnName", columnName);
		jsonObject.put("fieldName", fieldName);
		
		// org.json writes enums by their constant name, which is the form optEnum in init reads
		// back.
		jsonObject.put("valueType", valueType);
		jsonObject.put("operator", operator);
		jsonObject.put("logicOperator", logicOperator);
		jsonObject.put("processingLevel", processingLevel);
		jsonObject.put("dataProcessorClassName", dataProcessorClassName);
		jsonObject.put("fieldTypeId", fieldTypeId);
		jsonObject.put("dataType", dataType);
		return jsonObject;
	}
	
	/**
	 * Returns true only for a non-null, non-empty class name.
	 */
	public Boolean hasDataProcessorClass() {
		return dataProcessorClassName != null && !"".equals(dataProcessorClassName);
	}
}
