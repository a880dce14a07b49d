/*
 * Holds one client table column's configuration, filled through setters and serialized by
 * getJSONObject into the upper-case keys of the client structure. Every field starts as null
 * except the two Boolean flags, which start as false. Only part of the held state is serialized,
 * so values set on the remaining fields never reach the JSON.
 */
package com.calvodex.ads.fw.common.table.structure;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientTableColumnStructure {
    private static final Logger LOGGER = Logger.getLogger(ClientTableColumnStructure.class.getName());
    private Long configId = null;
    /**
     * tableId, transformId, displayKey, className and weight are stored here but not written by
     * getJSONObject.
     */
    private Long tableId = null;
    private Long transformId = null;
    private String displayKey = null;
    private String className = null;
    private String columnName = null;
    private String columnDisplayType = null;
    private String columnTableName = null;
    private String customExpression = null;
    private String displayName = null;
    /**
     * index and weight are Float, so fractional values are kept as given; only index is
     * serialized.
     */
    private Float index = null;
    private Float weight = null;
    /**
     * These flags are Integer, not Boolean, so they are serialized as numbers.
     */
    private Integer isHtml = null;
    private Integer isIndicator = null;
    private Integer isSortable = null;
    /**
     * Because these two default to false, their keys appear in the JSON even when never set,
     * unlike the fields that start as null.
     */
    private Boolean isPseudo = false;
    private Boolean isExportable = false;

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

    /**
     * Accepts null, which drops IS_PSEUDO from the JSON. setIsExportable behaves the same way for
     * IS_EXPORTABLE.
     */
    public void setIsPseudo(Boolean pseudo) {
        isPseudo = pseudo;
    }

    public Boolean getIsExportable(){
    	return isExportable;
    }
    
    public void setIsExportable(Boolean exportable){
    	isExportable = exportable;
    }
    
    public Integer getIsIndicator() {
        return isIndicator;
    }

    public void setIsIndicator(Integer isIndicator) {
        this.isIndicator = isIndicator;
    }

    /**
     * Builds a new JSONObject on each call from the current field values. org.json's put with a
     * null value stores nothing, so unset fields are simply absent.
     */
    public JSONObject getJSONObject() throws JSONException{
        JSONObject obj = new JSONObject();
        // All exceptions are caught and logged here, so the declared JSONException does not
        // escape, and the caller gets the keys that were put before any failure.
        try{
            obj.put("COLUMNNAME", getColumnName());    //NO I18N
            obj.put("COLUMN_DISPLAY_TYPE", getColumnDisplayType());    //NO I18N
            obj.put("COLUMN_TABLENAME", getColumnTableName());  //NO I18N
            obj.put("CUSTOMEXPRESSION", getCustomExpression()); //NO I18N
            obj.put("DISPLAY_NAME", getDisplayName()); //NO I18N
            // A NaN or infinite index makes org.json's put throw, leaving only the five keys put
            // before it.
            obj.put("INDEX", getIndex());   //NO I18N
            obj.put("ISHTML", getIsHtml()); //NO I18N
            obj.put("ISINDICATOR", getIsIndicator());   //NO I18N
            obj.put("ISSORTABLE", getIsSortable()); //NO I18N
            obj.put("IS_PSEUDO", getIsPseudo()); //NO I18N
            obj.put("IS_EXPORTABLE", getIsExportable()); //NO I18N
            // CONFIG_ID is the only id field sent to the client.
            obj.put("CONFIG_ID", getConfigId());    //NO I18N
        } catch (Exception exp){
            LOGGER.log(Level.SEVERE, "Exception occurred while getting client table structure as JSONObject", exp);
        }
        return obj;
    }
}
