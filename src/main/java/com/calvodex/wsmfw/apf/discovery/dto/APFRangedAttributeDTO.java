/*
 * Mutable holder for a ranged attribute's name, its base table name and its parent's base table
 * name. Each field starts as null and is filled only by its setter, which accepts any value
 * without checks, so a getter returns null until its field is set.
 */
package com.calvodex.wsmfw.apf.discovery.dto;

public class APFRangedAttributeDTO {

    private String rangedAttrName = null;
    private String rangedAttrBaseTableName = null;
    private String rangedAttrParentBaseTableName = null;

    public void setRangedAttrParentBaseTableName (String rangedAttrParentBaseTableName) {
        this.rangedAttrParentBaseTableName = rangedAttrParentBaseTableName;
    }
    public String getRangedAttrParentBaseTableName () {
        return this.rangedAttrParentBaseTableName;
    }
    public String getRangedAttrBaseTableName (){
        return this.rangedAttrBaseTableName;
    }
    public String getRangedAttrName (){
        return this.rangedAttrName;
    }
    public void setRangedAttrBaseTableName (String rangedAttrBaseTableName){
        this.rangedAttrBaseTableName = rangedAttrBaseTableName;
    }
    public void setRangedAttrName (String rangedAttrName){
        this.rangedAttrName = rangedAttrName;
    }
}
