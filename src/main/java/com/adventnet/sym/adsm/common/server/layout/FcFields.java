/*
 * Holds the settings of one layout field as public fields with defaults, and turns them into a
 * JSON object. Callers fill an instance either through the full constructor or field by field
 * through the setters, then call serializeToJsonObject. toString also uses that method, so
 * printing an instance yields its JSON text. The JSON carries only a subset of the fields:
 * fieldname and isMandatory are not written.
 */
package com.adventnet.sym.adsm.common.server.layout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FcFields
{
	public Long fieldId = Long.valueOf(0l);
	public Integer iamAppId = Integer.valueOf(1);
	public String fieldname = "";
	public Boolean isMandatory= false;
	/**
	 * Written to JSON under the key componentId, not under its own name.
	 */
	public Long defaultComponentId = 0l;
	public String attribDisplayText = "";
	public Boolean isDomainSpecificField = false;
	public String domainSpecificDataProviderClassName = "";
	public String validationIds = "";
        public Boolean isCustomField = false;
	public Long systemRestrictedLength = 255l;
     /**
      * Null means no children; serializeToJsonObject then writes an empty array for it.
      */
     public ArrayList<Long> childFieldArr = null;
     /**
      * Read through getParentFieldId, which reports a null value as 0.
      */
     public Long parentFieldId =0l;

	public FcFields()
	{

	}

	/**
	 * Copies every argument as given, nulls included; isMandatory is not a parameter and keeps its
	 * default of false.
	 */
	public FcFields(Long fieldId, Integer iamAppId, String fieldname,Long defaultComponentId,String attribDisplayText,Boolean isDomainSpecificField,String domainSpecificDataProviderClassName,String validationIds,Boolean isCustomField,Long systemRestrictedLength,Long parentFieldId,ArrayList<Long> childFieldArr)
	{
		this.fieldId = fieldId;
		this.fieldname = fieldname;
		this.defaultComponentId = defaultComponentId;
		this.attribDisplayText = attribDisplayText;
		this.isDomainSpecificField = isDomainSpecificField;
		this.domainSpecificDataProviderClassName = domainSpecificDataProviderClassName;
		this.validationIds = validationIds;
                this.isCustomField = isCustomField;
		this.systemRestrictedLength = systemRestrictedLength;
        this.parentFieldId=parentFieldId;
		this.childFieldArr=childFieldArr;
		this.iamAppId = iamAppId;
	}

 /**
  * Each key is named after its field, apart from componentId. If a put throws, the exception is
  * printed and the object built so far is returned, so the result is never null but may lack the
  * later keys.
  */
 @SuppressWarnings("unchecked")
		public org.json.JSONObject serializeToJsonObject()
		{
			JSONObject fcLayoutField = new JSONObject();

			try
			{
				fcLayoutField.put("fieldId", fieldId);
				fcLayoutField.put("componentId", defaultComponentId);
				fcLayoutField.put("attribDisplayText", attribDisplayText);
				fcLayoutField.put("isCustomField", isCustomField);
				fcLayoutField.put("isDomainSpecificField", isDomainSpecificField);
				fcLayoutField.put("domainSpecificDataProviderClassName", domainSpecificDataProviderClassName);
				fcLayoutField.put("validationIds", validationIds);
				fcLayoutField.put("systemRestrictedLength", systemRestrictedLength);
				fcLayoutField.put("iamAppId",iamAppId);
                // Uses the getter rather than the field, so a null parentFieldId is written as 0.
                fcLayoutField.put("parentFieldId", getParentFieldId());
				// Copies childFieldArr element by element in list order; a null list gives an
				// empty array, so the key is written as [] rather than left out.
				JSONArray childFieldJsonArr = new JSONArray();
				if(childFieldArr != null)
				{
					for(int j = 0,length = childFieldArr.size(); j < length; j++)
					{
						childFieldJsonArr.put(childFieldArr.get(j));
					}
				}
		        fcLayoutField.put("childFieldArr", childFieldJsonArr);}

				catch (JSONException e)
			{
				e.printStackTrace();
			}
				catch(Exception e)
			{
				e.printStackTrace();
			}

			return fcLayoutField;
		 }


	public Long getFieldId() {
		return fieldId;
	}
	public void setFieldId(Long fieldId) {
		this.fieldId = fieldId;
	}

	public Integer getIamAppId() {
		return iamAppId; }

	public void setIamAppId(Integer iamAppId) {
		this.iamAppId = iamAppId;
	}

	public String getFieldname() {
		return fieldname;
	}
	public void setFieldname(String fieldname) {
		this.fieldname = fieldname;
	}

	public Boolean getIsMandatory() {
		return isMandatory;
	}
	public void setIsMandatory(Boolean isMandatory) {
		this.isMandatory = isMandatory;
	}
	public Long getDefaultComponentId() {
		return defaultComponentId;
	}
	public void setDefaultComponentId(Long defaultComponentId) {
		this.defaultComponentId = defaultComponentId;
	}
	public String getAttribDisplayText() {
		return attribDisplayText;
	}
	public void setAttribDisplayText(String attribDisplayText) {
		this.attribDisplayText = attribDisplayText;
	}
	public Boolean getIsDomainSpecificField() {
		return isDomainSpecificField;
	}
	public void setIsDomainSpecificField(Boolean isDomainSpecificField) {
		this.isDomainSpecificField = isDomainSpecificField;
	}
	public String getDomainSpecificDataProviderClassName() {
		return domainSpecificDataProviderClassName;
	}
	public void setDomainSpecificDataProviderClassName(
			String domainSpecificDataProviderClassName) {
		this.domainSpecificDataProviderClassName = domainSpecificDataProviderClassName;
	}
	public String getValidationIds() {
		return validationIds;
	}
	public void setValidationIds(String validationIds) {
		this.validationIds = validationIds;
	}
	public Boolean getIsCustomField() {
		return isCustomField;
	}
	public void setIsCustomField(Boolean isCustomField) {
		this.isCustomField = isCustomField;
	}
	public Long getSystemRestrictedLength() {
		return systemRestrictedLength;
	}
	public void setSystemRestrictedLength(Long systemRestrictedLength) {
		this.systemRestrictedLength = systemRestrictedLength;
	}
        
    /**
     * Maps null to 0, so both JSON output and callers see 0 for a field with no parent.
     */
    public Long getParentFieldId() {
        if(parentFieldId == null){return Long.valueOf(0);}
        else{
    	return parentFieldId;}
    	
    }
	/**
	 * Returns the JSON text from serializeToJsonObject, so any field change shows up in printed
	 * output.
	 */
	public String toString()
	{
		return serializeToJsonObject().toString();
	}

}
