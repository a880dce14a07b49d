/*
 * Holds one layout attribute's definition, read from a persistence Row, and hands it out again as
 * a Hashtable or a JSON object. init copies the row's columns into fields: missing text columns
 * become empty strings, while numeric columns stay null. Setters can then change values, including
 * the attribute value, which init never sets. Both exports report the state the object has at call
 * time. The two exports use different key sets: only the Hashtable carries BULK_LAYOUT_TABLE_NAME,
 * and only the JSON carries AJAX_SUPPORT.
 */
package com.adventnet.sym.adsm.common.server.layout;

import com.adventnet.persistence.Row;

import java.util.Hashtable;

import org.json.JSONObject;

public class FcAttributes implements FcExecuteTableMetaDataConstants  {
    Integer ATTRIB_ID;
    String ATTRIB_LDAP_NAME;
    String BULK_LAYOUT_TABLE_NAME;
    String ATTRIB_COLUMN_NAME;
    String ATTRIB_DISP_NAME;
    Integer ATTRIB_DATA_TYPE;
    Long DATA_HANDLER_TYPE;
    /**
     * Typed Object, although init only ever stores a Long here; setAttributeValueCount accepts any
     * value.
     */
    Object ATTRIB_VALUE_COUNT;
    Integer RELATIONAL_TYPE;
    String HELP_TEXT;
    String SHOW_SEARCH;
    /**
     * Never read from the row; it stays null until setAttributeValue is called.
     */
    Object ATTRIB_VALUE;
    Long DW_CONTROL_CODE;
    Long ACTION_ID;
    Long MODIFY_ID;
    Integer ON_MOUSE_HELP;
    Integer AJAX_SUPPORT;
    /**
     * Neither selection flag is touched by init or written by either export; they are only set and
     * read through their accessors.
     */
    Integer IS_M365_SELECTED;
    Integer IS_GAPPS_SELECTED;
    /**
     * Non-text columns are cast directly, so a row whose column holds another type throws
     * ClassCastException here.
     */
    public void init(Row r) {
        ATTRIB_ID =(Integer)r.get("ATTRIB_ID");
        // Each text column is looked up twice: once for the null test and once for the value.
        ATTRIB_COLUMN_NAME = r.get("ATTRIB_COLUMN_NAME")==null?"":(String)r.get("ATTRIB_COLUMN_NAME");
        ATTRIB_LDAP_NAME = r.get("ATTRIB_LDAP_NAME")==null?"":(String)r.get("ATTRIB_LDAP_NAME");
        BULK_LAYOUT_TABLE_NAME = r.get("BULK_LAYOUT_TABLE_NAME")==null?"":(String)r.get("BULK_LAYOUT_TABLE_NAME");
        ATTRIB_DISP_NAME = r.get("ATTRIB_DISP_NAME")==null?"":(String)r.get("ATTRIB_DISP_NAME");
        ATTRIB_DATA_TYPE =(Integer)r.get("ATTRIB_DATA_TYPE");
        DATA_HANDLER_TYPE = (Long)r.get("DATA_HANDLER_TYPE");
        ATTRIB_VALUE_COUNT = (Long)r.get("ATTRIB_VALUE_COUNT");
        RELATIONAL_TYPE = (Integer)r.get("RELATIONAL_TYPE");
        HELP_TEXT = r.get("HELP_TEXT")==null?"":(String)r.get("HELP_TEXT");
        SHOW_SEARCH = r.get("SHOW_SEARCH")==null?"":(String)r.get("SHOW_SEARCH");
        // Fixed at 2 on every init, whatever the row holds; only setDWControlCode changes it
        // afterwards.
        DW_CONTROL_CODE =2L;
        ACTION_ID = (Long) r.get("ACTION_ID");
        MODIFY_ID = (Long) r.get("MODIFY_ID");
        ON_MOUSE_HELP =(Integer) r.get("ON_MOUSE_HELP");
        AJAX_SUPPORT = (Integer) r.get("AJAX_SUPPORT");
    }
    /**
     * Hashtable rejects null values, so every field put here must be non-null. For example,
     * calling this before setAttributeValue throws NullPointerException at the ATTRIB_VALUE put.
     */
    public Hashtable getHashTableForNative(){
        Hashtable h = new Hashtable();

        h.put("ATTRIB_ID", ATTRIB_ID );
        h.put("ATTRIB_VALUE", ATTRIB_VALUE);
        h.put("ATTRIB_COLUMN_NAME", ATTRIB_COLUMN_NAME);
        h.put("ATTRIB_LDAP_NAME", ATTRIB_LDAP_NAME);
        h.put("BULK_LAYOUT_TABLE_NAME", BULK_LAYOUT_TABLE_NAME);
        h.put("ATTRIB_DISP_NAME", ATTRIB_DISP_NAME);
        h.put("ATTRIB_DATA_TYPE", ATTRIB_DATA_TYPE);
        h.put("DATA_HANDLER_TYPE", DATA_HANDLER_TYPE );
        h.put("ATTRIB_VALUE_COUNT", ATTRIB_VALUE_COUNT);
        h.put("RELATIONAL_TYPE", RELATIONAL_TYPE);
        h.put("HELP_TEXT", HELP_TEXT);
        h.put("SHOW_SEARCH", SHOW_SEARCH);
        h.put("DW_CONTROL_CODE", DW_CONTROL_CODE);

        return h;

    }
    /**
     * org.json drops a key whose value is null, so fields still null, such as ATTRIB_VALUE before
     * it is set, are simply absent from the result.
     */
    public JSONObject serializeToJSON(){
        JSONObject h = new JSONObject();

        try {
            h.put("ATTRIB_ID", ATTRIB_ID);
            h.put("ATTRIB_VALUE", ATTRIB_VALUE);
            h.put("ATTRIB_COLUMN_NAME", ATTRIB_COLUMN_NAME);
            h.put("ATTRIB_LDAP_NAME", ATTRIB_LDAP_NAME);
            h.put("ATTRIB_DISP_NAME", ATTRIB_DISP_NAME);
            h.put("ATTRIB_DATA_TYPE", ATTRIB_DATA_TYPE);
            h.put("DATA_HANDLER_TYPE", DATA_HANDLER_TYPE);
            h.put("ATTRIB_VALUE_COUNT", ATTRIB_VALUE_COUNT);
            h.put("RELATIONAL_TYPE", RELATIONAL_TYPE);
            h.put("HELP_TEXT", HELP_TEXT);
            h.put("SHOW_SEARCH", SHOW_SEARCH);
            h.put("DW_CONTROL_CODE", DW_CONTROL_CODE);
            h.put("AJAX_SUPPORT", AJAX_SUPPORT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return h;

    }

    public void setDWControlCode(Long dw_cntrl_code){
        DW_CONTROL_CODE = dw_cntrl_code;
    }
    public void setAttributeValue(Object value){
        ATTRIB_VALUE = value;
    }
    public void setIsM365Selected(Integer isM365Selected){
    	IS_M365_SELECTED = isM365Selected;
    }
    public void setISGappsSelected(Integer isGappsselected){
    	IS_GAPPS_SELECTED = isGappsselected;
    }
    public void setAttribLdapName(String attribLdapName){
        ATTRIB_LDAP_NAME = attribLdapName;
    }
    public void setAttribColumnName(String attribColumnName){
        ATTRIB_COLUMN_NAME = attribColumnName;
    }
    public void setAttributeValueCount(Object attributeValueCount){
        ATTRIB_VALUE_COUNT = attributeValueCount;
    }
    public void setRelationalType(Integer relationalType) {
        this.RELATIONAL_TYPE = relationalType;
    }
    public void setBulkLayoutTableName(String bulkLayoutTableName) {
    	this.BULK_LAYOUT_TABLE_NAME = bulkLayoutTableName;
    }
    public String getAttribLdapName(){
        return ATTRIB_LDAP_NAME;
    }
    public Object getAttribValue(){
        return ATTRIB_VALUE;
    }

    public Integer getIsM365Selected(){
    	return IS_M365_SELECTED;
    }

    public Integer getISGappsSelected(){
    	return IS_GAPPS_SELECTED;
    }

    public Object getAttributeValueCount(){
        return ATTRIB_VALUE_COUNT;
    }
    public Integer getAttribId(){
        return ATTRIB_ID;
    }
    public String getAttribColumnName(){
        return ATTRIB_COLUMN_NAME;
    }
    public String getAttribDisplayName(){
        return ATTRIB_DISP_NAME;
    }
    public String getBulkLayoutTableName(){
        return BULK_LAYOUT_TABLE_NAME;
    }
    public Integer getAttribDataType(){
        return ATTRIB_DATA_TYPE;
    }
    public Long getDataHandlerType(){
        return DATA_HANDLER_TYPE;
    }
    public void setDataHandlerType(Long dataHandlerType) {
        this.DATA_HANDLER_TYPE = dataHandlerType;
    }
    public Integer getRelationalType() {
        return RELATIONAL_TYPE;
    }
    public Long getDWControlCode(){
    	return DW_CONTROL_CODE;
    }
    public Long getActionId() {
        return ACTION_ID;
    }
    public Long getModifyId() {
        return MODIFY_ID;
    }
    public Integer getOnMouseHelp() {
        return  ON_MOUSE_HELP;
    }
    public Integer getAjaxSupport()
    {
        return  AJAX_SUPPORT;
    }
    public String getHelpText() {
        return HELP_TEXT;
    }
}
