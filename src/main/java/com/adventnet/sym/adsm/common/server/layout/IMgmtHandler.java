/*
 * Declares the operations a management handler offers for mapping layout fields to directory
 * attributes, reading directory values and working with option-subtab selections. Because it
 * extends two constant interfaces, every implementer also gets their constants.
 */
package com.adventnet.sym.adsm.common.server.layout;

import java.util.ArrayList;
import java.util.Properties;

import org.json.JSONObject;

public interface  IMgmtHandler  extends FcExecuteTableMetaDataConstants, FcLayoutConstants{
	
	public JSONObject getFinalizedSelectedSubTabDetails(JSONObject selectedSubTabObj,JSONObject defaultSelectedSubTabObj);
	public void initDataObjForFieldsToAttributes();
	public Properties getLdapVsValuesFromAD(Properties requestHashMap,Properties prop);
	public void updateFieldsAttributes(FcFormDataContainer fromClientData);
	public void updateFieldsAttributes(FcFormDataContainer fromClientData, Properties propertiesForTaskId);
	public void updateFieldValuesToAttributes(FcFormDataContainer fromClientData,Properties propertiesForTaskId);
	public void updateFieldsAttributes( FcLayoutField field);
	public void updateFieldsAttributes(FcFormDataContainer fromClientData, boolean isCreate, Long loginId);
	public void updateFieldsAttributes(FcLayoutField field, boolean isCreate, Long loginId);
	public ArrayList<FcAttributes> getFieldsToAttributesArray();
	public void updateFieldValuesToAttributes(FcFormDataContainer fromClientData);
	public Properties getLdapVsValues(FcFormDataContainer fromClientData, Properties prop);
	/**
	 * In FcUserModificationMgmtHandler, the subtab methods below use JSON selections whose keys
	 * are subtab type names and whose values are booleans.
	 */
	public boolean isSubTabRestrictedField(Long fieldId);
	public boolean isAvailableUnderSelectedSubTab(Long fieldId, JSONObject selectedSubTabDetails);	
	public JSONObject getSelectedSubTabDetails(FcFormDataContainer fcFormDataContainer, Properties propertiesForTaskId);
	public JSONObject getSelectedSubTabDetails(FcLayout fcLayout, boolean appendDefaultValues);
	/**
	 * In FcUserModificationMgmtHandler, the fields are taken out of the passed container and
	 * returned.
	 */
	public ArrayList<FcLayoutField> removeUnSelectedSubTabFields(FcFormDataContainer fcFormDataContainer, JSONObject selectedSubTabDetails);
	public FcAttributes getAttributeDetails(String ldapValue, String attrName);
	 
}
