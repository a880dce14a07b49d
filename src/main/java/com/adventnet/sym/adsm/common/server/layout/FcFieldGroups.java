/*
 * Holds one field group's id, name, description and custom-attributes flag with the group's list
 * of fields. The full constructor fills that list by passing the data object, group id and
 * resource bundle to FcLayoutViewHandler.getFieldList.
 */
package com.adventnet.sym.adsm.common.server.layout;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;

import java.util.ArrayList;

/**
* Represents the Field Group.
*
* 
*/

public class FcFieldGroups {

	/**
	 * These defaults (0L, empty strings, false) remain only after the no-arg constructor; the
	 * other constructor overwrites all four fields, nulls included.
	 */
	public Long fieldGroupId = 0L;
	public String fieldGroupName = "";
	public String description = "";

	public Boolean isCustomAttributesFieldGroup = false;

	
	/**
	 * A raw ArrayList, so element types are not checked; it stays null after the no-arg
	 * constructor until setFcFieldsList is called.
	 */
	public ArrayList fcFieldsList;
	/**
	 * Constructor for FcFieldGroups.
	 */
	
	public FcFieldGroups() {
		
		
	}

	public FcFieldGroups(DataObject dataObj, Long fieldGroupId, String fieldGroupName, String description, Boolean isCustomAttributesFieldGroup, AdventNetResourceBundle rb) {

		this.fieldGroupId = fieldGroupId;
		this.fieldGroupName = fieldGroupName;
		this.description = description;
		this.isCustomAttributesFieldGroup = isCustomAttributesFieldGroup;
		// Runs after the four fields are assigned and passes the fieldGroupId argument to the
		// lookup.
		fcFieldsList = FcLayoutViewHandler.getFieldList(dataObj, fieldGroupId, rb);
	}

	public Long getFieldGroupId() {
		return fieldGroupId;
	}

	public void setFieldGroupId(Long fieldGroupId) {
		this.fieldGroupId = fieldGroupId;
	}

	public String getFieldGroupName() {
		return fieldGroupName;
	}

	public void setFieldGroupName(String fieldGroupName) {
		this.fieldGroupName = fieldGroupName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Boolean getIsCustomAttributesFieldGroup() {
		return isCustomAttributesFieldGroup;
	}

	public void setIsCustomAttributesFieldGroup(Boolean isCustomAttributesFieldGroup) {
		this.isCustomAttributesFieldGroup = isCustomAttributesFieldGroup;
	}

	public ArrayList getFcFieldsList() {
		return fcFieldsList;
	}

	public void setFcFieldsList(ArrayList fcFieldsList) {
		this.fcFieldsList = fcFieldsList;
	}	
}
