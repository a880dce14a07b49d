/*
 * Holds the configuration of one table column in boxed, mutable fields, which are filled through
 * the setters and read back through the getters. getJSONObject copies a subset of these fields
 * into a JSONObject under upper-case keys for the client. The table, transform, display key, class
 * name and weight fields are never written to that JSON.
 */
package com.calvodex.ads.fw.common.table.structure;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class which contains various properties of a table column
 */
public class ClientTableColumnStructure
{
    private Long configId,tableId,transformId;
    private String displayKey,className,columnName,columnDisplayType,columnTableName,customExpression,displayName;
    private Float index,weight;
    private Integer isHtml,isIndicator,isSortable;
    /**
     * These two default to false rather than null, so they appear in the JSON unless a setter
     * passes null.
     */
    private Boolean isPseudo = false,isExportable = false;
    
    public Long getConfigId() {
        return configId;
    }
    public void setConfigId(Long configId) {
        this.configId = configId;
    }
    public Long getTableId() {
        return tableId;
    }
    public void setTableId(Long tableId) {
        this.tableId = tableId;
    }
    public Long getTransformId() {
        return transformId;
    }
    public void setTransformId(Long transformId) {
        this.transformId = transformId;
    }
    public String getDisplayKey() {
        return displayKey;
    }
    public void setDisplayKey(String displayKey) {
        this.displayKey = displayKey;
    }
    public String getClassName() {
        return className;
    }
    public void setClassName(String className) {
        this.className = className;
    }
    public String getColumnName() {
        return columnName;
    }
    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }
    public String getColumnDisplayType() {
        return columnDisplayType;
    }
    public void setColumnDisplayType(String columnDisplayType) {
        this.columnDisplayType = columnDisplayType;
    }
    public String getColumnTableName() {
        return columnTableName;
    }
    public void setColumnTableName(String columnTableName) {
        this.columnTableName = columnTableName;
    }
    public String getCustomExpression() {
        return customExpression;
    }
    public void setCustomExpression(String customExpression) {
        this.customExpression = customExpression;
    }
    public String getDisplayName() {
        return displayName;
    }
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
    public Float getIndex() {
        return index;
    }
    public void setIndex(Float index) {
        this.index = index;
    }
    public Float getWeight() {
        return weight;
    }
    public void setWeight(Float weight) {
        this.weight = weight;
    }
    public Integer getIsHtml() {
        return isHtml;
    }
    public void setIsHtml(Integer isHtml) {
        this.isHtml = isHtml;
    }
    public Integer getIsSortable() {
        return isSortable;
    }
    public void setIsSortable(Integer isSortable) {
        this.isSortable = isSortable;
    }
    public Boolean getIsPseudo() {
        return isPseudo;
    }
    public void setIsPseudo(Boolean pseudo) {
        isPseudo = pseudo;
    }
    public Boolean getIsExportable() {
        return isExportable;
    }
    public void setIsExportable(Boolean exportable) {
        isExportable = exportable;
    }
	public Integer getIsIndicator() {
		return isIndicator;
	}
	public void setIsIndicator(Integer isIndicator) {
		this.isIndicator = isIndicator;
	}
    /**
     * org.json removes or omits a key whose value is null, so any field still unset, such as an
     * index never assigned, is simply absent from the result rather than sent as null.
     */
    public JSONObject getJSONObject() throws JSONException {
    	JSONObject obj = new JSONObject();
    	try {
    	obj.put("COLUMNNAME", getColumnName());
    	obj.put("COLUMN_DISPLAY_TYPE", getColumnDisplayType());
    	obj.put("COLUMN_TABLENAME", getColumnTableName());
    	obj.put("CUSTOMEXPRESSION", getCustomExpression());
    	obj.put("DISPLAY_NAME", getDisplayName());
    	// org.json rejects a NaN or infinite Float here. With an index of NaN, the put throws, the
    	// catch below handles it, and the returned object holds only the five keys added before
    	// INDEX.
    	obj.put("INDEX", getIndex());
    	obj.put("ISHTML", getIsHtml());
    	obj.put("ISINDICATOR", getIsIndicator());
    	obj.put("ISSORTABLE", getIsSortable());
    	obj.put("IS_PSEUDO", getIsPseudo());
    	obj.put("IS_EXPORTABLE", getIsExportable());
    	obj.put("CONFIG_ID", getConfigId());
    	}catch(Exception exp) {
    		exp.printStackTrace();
    	}
    	return obj;
    }
    
}
