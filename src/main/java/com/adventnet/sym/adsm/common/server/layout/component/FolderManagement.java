/*
 * Builds the JSON configuration for a folder-permission form component. It covers basic and
 * advanced permission choices, inheritance ("applies to") choices and allow/deny types, each keyed
 * by a code and carrying text from the server-locale resource bundle, plus revert durations,
 * chosen trustee rows and a selected duration. init fills the lookup lists from
 * FileServerMgmtHandler and WorkFlowUtil and copies trusteeRows and selectedDuration from its
 * input, and serializeToJSONObject writes all of these back out. fillMgmtRuleValue parses a rule
 * value instead: either a single string, or options whose labels add trustee rows and pick the
 * duration.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.fileserver.FileServerMgmtHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.util.I18NUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FolderManagement extends Component{
	private JSONArray trusteeRows = new JSONArray();
	private JSONObject appliesTo = new JSONObject();
	private JSONObject aceTypes = new JSONObject();
	private JSONObject basicPermissions = new JSONObject();
	private JSONObject advancedPermissions = new JSONObject();
	private JSONArray revertDurations = new JSONArray();
	private JSONObject selectedDuration = new JSONObject();
	private String value = "";
	
	
	@Override
	public void init(JSONObject fcComponentJsonObject) {

		try {
			
			String permObjectType = "folder";
			// The basic list uses a different third argument here than in getPermissionData, so
			// the two basic lists may not match.
			JSONArray accessMaskMapList = FileServerMgmtHandler.getAccessMaskJsonArray(permObjectType, false, true);
			JSONArray advancedAccessMaskMapList = FileServerMgmtHandler.getAccessMaskJsonArray(permObjectType, true);
			Locale locale = I18NUtil.getServerLocale();
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getResourceBundle(locale);
			this.basicPermissions = getPermissionsObject(accessMaskMapList, rb);
			this.advancedPermissions = getPermissionsObject(advancedAccessMaskMapList, rb);
			ArrayList inheritTypeList = FileServerMgmtHandler.getInheritTypeList(permObjectType);
			this.appliesTo = getAppliesToObject(inheritTypeList, rb);
			this.aceTypes = getAceTypesObject(rb);
			this.revertDurations = WorkFlowUtil.getRequestRevertDurationsList();
			// The two input keys are read last. If selectedDuration is missing, the throw also
			// skips trusteeRows, while the lookup lists built above are kept.
			this.selectedDuration = fcComponentJsonObject.getJSONObject("selectedDuration");
			this.trusteeRows =  fcComponentJsonObject.getJSONArray("trusteeRows");
			
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds a fresh object on each call without touching the fields. permissionDetails is always
	 * an empty object.
	 */
	public JSONObject getPermissionData() {
		
		JSONObject permissionData = new JSONObject();
		String permObjectType = "folder";
		JSONArray accessMaskMapList = FileServerMgmtHandler.getAccessMaskJsonArray(permObjectType, false, false);
		JSONArray advancedAccessMaskMapList = FileServerMgmtHandler.getAccessMaskJsonArray(permObjectType, true);
		Locale locale = I18NUtil.getServerLocale();
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getResourceBundle(locale);
		permissionData.put("basicPermissions",getPermissionsObject(accessMaskMapList, rb));
		permissionData.put("advancedPermissions", getPermissionsObject(advancedAccessMaskMapList, rb));
		permissionData.put("permissionDetails", new JSONObject());
		return permissionData;
	}
	
	/**
	 * Key "0" is allow with access string "A" and is the default. Key "1" is deny with "D".
	 */
	public JSONObject getAceTypesObject(AdventNetResourceBundle rb) {
		JSONObject aceTypeObj = new JSONObject();
		try {
			JSONObject aceType = new JSONObject();
			aceType.put("accessString", "A");
			aceType.put("isDefault", true);
			aceType.put("text", rb.getString("admp.mgmt.fileserver.perm_mgmt.permission_type.allow"));
			aceTypeObj.put("0", aceType);
			aceType = new JSONObject();
			aceType.put("accessString", "D");
			aceType.put("isDefault", false);
			aceType.put("text", rb.getString("admp.mgmt.fileserver.perm_mgmt.permission_type.deny"));
			aceTypeObj.put("1", aceType);
		}catch(Exception e) {
			e.printStackTrace();
		}
		return aceTypeObj;
	}

	public JSONObject getAppliesToObject(ArrayList<HashMap> inheritTypeList, AdventNetResourceBundle rb) {
		JSONObject appliesToObj = new JSONObject();
		
		
		try {
			
			// Each entry is keyed by its INHERIT_TYPE_FLAG as text, and only flag "0" is marked
			// default. A repeated flag overwrites the earlier entry, and an exception ends the
			// loop but keeps the entries built so far.
			for(HashMap inheritMap : inheritTypeList) {
				JSONObject itrObj = new JSONObject();
				itrObj.put("accessString", inheritMap.get("INHERIT_TYPE_FLAG"));
				String stri = (String)inheritMap.get("APPLIES_TO_STRING");
					itrObj.put("text", rb.getString(stri));
				String key = inheritMap.get("INHERIT_TYPE_FLAG").toString();
				if(key.equalsIgnoreCase("0")) {
					itrObj.put("isDefault", true);
				}else {
					itrObj.put("isDefault", false);
				}
				appliesToObj.put(key, itrObj);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return appliesToObj;
	}
	
	public JSONObject getPermissionsObject(JSONArray permArray, AdventNetResourceBundle rb)
	{
		JSONObject permObj = new JSONObject();
		
		try
		{
			// Each permission is keyed by its ACCESS_MASK as text, and a repeated mask overwrites
			// the earlier entry. The select and unselect mask lists are converted to JSON arrays,
			// no entry is marked default, and accessString keeps the untranslated resource key.
			for(int i=0;i<permArray.length();i++)
			{
				JSONObject temp = new JSONObject();
				JSONObject itrObj=permArray.getJSONObject(i); 
				String key = itrObj.get("ACCESS_MASK").toString(); 
				String stri = (String)itrObj.get("ACCESS_MASK_STRING"); 
				temp.put("text", rb.getString(stri)); 
				temp.put("onSelectPermissions", FcJSONUtility.getJSONArray((ArrayList)itrObj.get("ON_SELECT_ACCESS_MASK")));
				temp.put("onUnSelectPermissions",FcJSONUtility.getJSONArray((ArrayList)itrObj.get("ON_UNSELECT_ACCESS_MASK")));
				temp.put("isDefault", false);
				temp.put("accessString",itrObj.get("ACCESS_MASK_STRING") );
				permObj.put(key, temp);
			}
			
		}
		catch (JSONException e) {
			e.printStackTrace();
		}

		return permObj;
	}
	
	
	@Override
	public JSONObject serializeToJSONObject() {

		JSONObject fcSingleLineJsonObject = new JSONObject();
		try {
			// The string value set by fillMgmtRuleValue is not written. init only reads
			// trusteeRows and selectedDuration back, and rebuilds the other lists.
			fcSingleLineJsonObject.put("trusteeRows", this.trusteeRows);
			fcSingleLineJsonObject.put("appliesTo", this.appliesTo);
			fcSingleLineJsonObject.put("basicPermissions", this.basicPermissions);
			fcSingleLineJsonObject.put("advancedPermissions", this.advancedPermissions);
			fcSingleLineJsonObject.put("aceTypes", this.aceTypes);
			fcSingleLineJsonObject.put("revertDurations", this.revertDurations);
			fcSingleLineJsonObject.put("selectedDuration", this.selectedDuration);
			
		} catch (JSONException e) {
				e.printStackTrace();
		}
		
		return fcSingleLineJsonObject;
	
	}

	@Override
	public void fillMgmtRuleValue(JSONObject valueObj) {
		try {
			if(valueObj.has("fieldValues")) {
				JSONArray valueArray = valueObj.getJSONArray("fieldValues");
				// Only the first entry of fieldValues is used.
				JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
				admpInputJsonObj.getJSONArray("multipleInput");
				AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
				if (admpInput.getIsMultiple() == false) {
                    this.value = admpInput.getValue();
                }
				else {
					ArrayList<FcOption> inputList = admpInput.getMultipleInput();
					int counter = 1;
					for(FcOption fcOption : inputList) {
						String label = fcOption.getLabel();
						// Any label containing "permission_" adds its value, parsed as a JSON
						// object, to the existing trusteeRows rather than replacing them. A parse
						// failure stops the remaining options.
						if(label.contains("permission_")) {
							JSONObject trustee = new JSONObject(fcOption.getValue());
							this.trusteeRows.put(trustee);
							counter++;
						}
						// The label is matched case-insensitively, and if several options match,
						// the last one wins.
						if(label.equalsIgnoreCase("duration")) {
							this.selectedDuration = new JSONObject(fcOption.getValue());
						}
					}
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		
	}
}
