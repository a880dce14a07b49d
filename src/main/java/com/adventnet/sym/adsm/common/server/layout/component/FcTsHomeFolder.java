/*
 * Converts a home folder field, made of a home drive and a home directory, between the layout
 * form, CSV input, a bulk staging table and AD attributes. Every instance method reads the field's
 * attribute list by position: index 0 is the directory, index 1 the drive and, where used, index 2
 * a remote directory attribute that these methods only ever set to null. Values come in through
 * applyTemplate, fillValuesFromCSV, fillFromBulkLayoutTable or setValuesFromAD and are stored in
 * the inherited drive and directory. They go out through addRowForBulkMgmt, setValueForBulkDisplay
 * and setAttributesToAD. The two static methods convert between one "drive:path" string and a JSON
 * list of labelled drive and directory entries.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class FcTsHomeFolder extends FcHomeFolder{

	public void FcTsHomeFolder(){

	}
	@Override
	public void init(FcLayoutField fcLayoutField) {
		// Passes an empty JSON object so that both init paths end in the superclass's two-argument
		// init.
		init(fcLayoutField, new JSONObject());
	}
	
	@Override
	public void init(FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {
		super.init(fcLayoutField, fcComponentJsonObject);
	}
	

	@Override
	public void applyTemplate(FcLayoutField userDataField){
		Long componentId=userDataField.getComponentId();
		// Copies only when the user field's component id is 40; the cast on the next line depends
		// on that component being an FcTsHomeFolder.
		if(componentId.intValue()==40){
			FcTsHomeFolder userC = (FcTsHomeFolder)userDataField.getIComponent();
			this.setHomeDrive(userC.getHomeDrive());
			this.setHomeDirectory(userC.getHomeDirectory());
			logg.log(Level.INFO, " Apply Template User field update over the template value " + this.getHomeDirectory());
		}
	}
	@Override
	public void init(JSONObject fcComponentJsonObject) {
		super.init(fcComponentJsonObject);
	}

	@Override
	public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification) {
		setAttributesToAD(fcLayoutField, isModification, null);
	}

	@Override
	public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification, Properties configProps) {
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();

		// The attributes are read by position, so the field's attribute list must hold at least
		// three entries in directory, drive, remote order.
		FcAttributes homeDriveAttribute = fcAttributesList.get(1);
		FcAttributes homeDirectoryAttribute = fcAttributesList.get(0);
		FcAttributes homeRemoteDirAttribute = fcAttributesList.get(2);

		// Both the empty-create case and a field flagged for bulk modification null all three
		// attributes; only the last branch writes real values.
		if (!isModification && hasEmptyValue()) {
			homeDriveAttribute.setAttributeValue(null);
			homeDirectoryAttribute.setAttributeValue(null);
			homeRemoteDirAttribute.setAttributeValue(null);
		} else if (fcLayoutField.getIsEnabledForBulkModification() == 1) {
			homeDriveAttribute.setAttributeValue(null);
			homeDirectoryAttribute.setAttributeValue(null);
			homeRemoteDirAttribute.setAttributeValue(null);
		} else {
			String homeTsDirectory = this.getHomeDirectory();
			// A directory that starts with a backslash, such as "\\srv\home", keeps the
			// component's own drive. Any other directory, such as "D:\home", is paired with the
			// fixed drive "Z:".
			if (homeTsDirectory.startsWith("\\")) {
				homeRemoteDirAttribute.setAttributeValue(null);
				homeDirectoryAttribute.setAttributeValue(this.getHomeDirectory());
				homeDriveAttribute.setAttributeValue(this.getHomeDrive());
			} else {
				homeRemoteDirAttribute.setAttributeValue(null);
				homeDirectoryAttribute.setAttributeValue(this.getHomeDirectory());
				homeDriveAttribute.setAttributeValue("Z:");
			}
		}
		
		// configProps is expected to hold csvLdapNames and selectedLdapNames, and
		// overrideTemplateConfig whenever the selected branch is reached. The remote directory
		// attribute is never excluded here.
		if (configProps != null)
		{
			String ldapName1 = homeDriveAttribute.getAttribLdapName();
			String ldapName2 = homeDirectoryAttribute.getAttribLdapName();

			ArrayList csvLdapNames = (ArrayList) configProps.get("csvLdapNames");
			ArrayList selectedLdapNames = (ArrayList) configProps.get("selectedLdapNames");

			if (csvLdapNames.contains(ldapName1) || csvLdapNames.contains(ldapName2))
			{
				// When CSV data maps drive or directory but the user selected neither, both
				// attributes are left out of the AD update.
				if (!selectedLdapNames.contains(ldapName1) && !selectedLdapNames.contains(ldapName2))
				{
					dontUpdateAttributeInAD(homeDriveAttribute);
					dontUpdateAttributeInAD(homeDirectoryAttribute);
				}
				else
				{
					boolean clearIfEmpty = fcLayoutField.getIsClearInADIfEmpty();
					boolean overrideTemplateConfig = (Boolean) configProps.get("overrideTemplateConfig");

					if (overrideTemplateConfig)
					{
						clearIfEmpty = (Boolean) configProps.get("clearIfEmpty");
					}
					// An empty value clears AD only when clearIfEmpty holds. That flag comes from
					// the field unless overrideTemplateConfig replaces it with the config's own
					// clearIfEmpty.
					if (hasEmptyValue() && (!clearIfEmpty))
					{
						dontUpdateAttributeInAD(homeDriveAttribute);
						dontUpdateAttributeInAD(homeDirectoryAttribute);
					}
				}
			}
		}
	}

	@Override
	public void setValueForBulkDisplay(FcLayoutField fcLayoutField, Properties prop) {
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();

		FcAttributes homeDriveAttribute = fcAttributesList.get(1);
		FcAttributes homeDirectoryAttribute = fcAttributesList.get(0);
		FcAttributes homeRemoteDirAttribute = fcAttributesList.get(2);
		boolean showInUI = false;
		if (prop.get("csvLdapNames") != null) {
			ArrayList csvLdapNames = (ArrayList) prop.get("csvLdapNames");
			if (csvLdapNames.contains(homeDriveAttribute.getAttribLdapName()) || csvLdapNames.contains(homeDirectoryAttribute.getAttribLdapName())
					|| csvLdapNames.contains(homeRemoteDirAttribute.getAttribLdapName())) {
				// Hidden or read-only fields stay out of the UI even when CSV data maps one of
				// their three attributes.
				if (fcLayoutField.getIsHidden() || fcLayoutField.getIsReadOnly()) {
				} else {
					showInUI = true;
				}
			}
		}
		// Empty values are nulled only when the field is not shown; a shown field keeps its drive
		// and directory even if they are empty.
		if (this.hasEmptyValue() && !showInUI) {
			homeDriveAttribute.setAttributeValue(null);
			homeDirectoryAttribute.setAttributeValue(null);
			homeRemoteDirAttribute.setAttributeValue(null);
		} else {
			homeDriveAttribute.setAttributeValue(this.getHomeDrive());
			homeDirectoryAttribute.setAttributeValue(this.getHomeDirectory());
			homeRemoteDirAttribute.setAttributeValue(null);
		}
	}

	@Override
	public boolean fillValuesFromCSV(FcLayoutField fcLayoutField, Vector headerVector, Vector valueVector, ArrayList filledheaders, Properties prop) throws Exception {
		boolean isFilled = false;
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();

		FcAttributes homeDriveAttribute = fcAttributesList.get(1);
		FcAttributes homeDirectoryAttribute = fcAttributesList.get(0);

		String ldapNameDrive = homeDriveAttribute.getAttribLdapName();
		String ldapNameDirectory = homeDirectoryAttribute.getAttribLdapName();
		// Headers are matched to the two LDAP names without regard to case, and each value is
		// taken from the same index in valueVector. A later matching header overwrites an earlier
		// one.
		for (int i = 0; i < headerVector.size(); i++) {
		
			String headerLdapName = headerVector.get(i).toString();
			if (ldapNameDrive.equalsIgnoreCase(headerLdapName)) {
				this.setHomeDrive(valueVector.get(i).toString());
				isFilled = true;
			} else if (ldapNameDirectory.equalsIgnoreCase(headerLdapName)) {
				this.setHomeDirectory(valueVector.get(i).toString());
				isFilled = true;
			}
		}
		// Both LDAP names are recorded as filled even when only one header matched.
		if (isFilled) {
			filledheaders.add(ldapNameDrive);
			filledheaders.add(ldapNameDirectory);
		}
		return isFilled;
	}
	
	@Override
	public void addRowForBulkMgmt(FcLayoutField fcLayoutField, DataObject dataObj, Long objectIndexId, Integer objectIndexType, Long templateCategoryId) throws DataAccessException {
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		
		FcAttributes homeDriveAttribute = fcAttributesList.get(1);
		FcAttributes homeDirectoryAttribute = fcAttributesList.get(0);
		
		boolean isModification = FcLayoutUtil.isModifyObjectCategory(templateCategoryId);
		
		// Custom fields are skipped. An empty directory is stored only for a modify category,
		// which lets an empty value travel to the bulk row; create categories need a non-empty
		// directory.
		if (!fcLayoutField.getIsCustomField() && getHomeDirectory() != null && (isModification || !getHomeDirectory().equals("") )){
			String bulkLayoutTableName = homeDriveAttribute.getBulkLayoutTableName();
			if(bulkLayoutTableName != null && !bulkLayoutTableName.equals("")){
				// Reuses the row already keyed by this object index, or adds a new one keyed by
				// OBJECT_INDEX_ID and OBJECT_INDEX_TYPE, so each object gets at most one row in
				// this table.
				Row row = FcLayoutUtil.getObjectIndexRow(dataObj, bulkLayoutTableName, objectIndexId, objectIndexType);
				if(row == null){
					row = new Row(bulkLayoutTableName);
					row.set("OBJECT_INDEX_ID", objectIndexId);
					row.set("OBJECT_INDEX_TYPE", objectIndexType);
					dataObj.addRow(row);
				}
				row.set(homeDriveAttribute.getAttribColumnName(), getHomeDrive());
				row.set(homeDirectoryAttribute.getAttribColumnName(), getHomeDirectory());
				dataObj.updateRow(row);
			}
		}
	}
	
	@Override
	public boolean fillFromBulkLayoutTable(FcLayoutField fcLayoutField, DataObject dataObj, Long templateCategoryId, Properties prop) throws DataAccessException {
		boolean hasValue = false;
		
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		
		FcAttributes homeDriveAttribute = fcAttributesList.get(1);
		FcAttributes homeDirectoryAttribute = fcAttributesList.get(0);
		
		String bulkLayoutTableName = homeDriveAttribute.getBulkLayoutTableName();
		
		if(bulkLayoutTableName != null && !bulkLayoutTableName.equals("") && !dataObj.isEmpty() && dataObj.containsTable(bulkLayoutTableName)){
			Row row = dataObj.getFirstRow(bulkLayoutTableName);
			if(row != null){
				// hasValue is true when either column holds a value, or when both are null but CSV
				// data maps one of the two LDAP names.
				if(row.get(homeDirectoryAttribute.getAttribColumnName()) != null || row.get(homeDriveAttribute.getAttribColumnName()) != null){
					//atleast one value is not null
					hasValue = true;
				}else{
					//both values are null
					//check user config options, if it is mapped, set hasValue to true
					if(prop.get("csvLdapNames") != null){
						ArrayList csvLdapNames = (ArrayList) prop.get("csvLdapNames");
						if(csvLdapNames.contains(homeDirectoryAttribute.getAttribLdapName()) || csvLdapNames.contains(homeDriveAttribute.getAttribLdapName())){
							hasValue = true;
						}
					}
				}
				// The component is filled whatever hasValue is, and null columns become "".
				setHomeDirectory(row.get(homeDirectoryAttribute.getAttribColumnName()) == null ? "" : (String) row.get(homeDirectoryAttribute.getAttribColumnName()));
				setHomeDrive(row.get(homeDriveAttribute.getAttribColumnName()) == null ? "" : (String) row.get(homeDriveAttribute.getAttribColumnName()));
			}
		}
		return hasValue;
	}

	@Override
	public void setValuesFromAD(FcLayoutField fcLayoutField, FcFormDataContainer adDataContainer, Properties valuesList, Properties prop, boolean showADValue) {
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();

		FcAttributes homeDriveAttribute = fcAttributesList.get(1);
		FcAttributes homeDirectoryAttribute = fcAttributesList.get(0);

		String ldapNameDrive = homeDriveAttribute.getAttribLdapName();
		String ldapNameDirectory = homeDirectoryAttribute.getAttribLdapName();
		
		String driveStr = (String) valuesList.get(ldapNameDrive);
		if (driveStr != null) {
			// The drive is trimmed and upper-cased, so " h: " becomes "H:".
			driveStr = driveStr.trim().toUpperCase();
		}
		String directoryStr = (String) valuesList.get(ldapNameDirectory);
		if (directoryStr != null) {
			boolean isNetworkDirectory = false;
			if (directoryStr.startsWith("\\")) {
				isNetworkDirectory = true;
			}
			// The AD value is kept on a clone that is stored in adDataContainer under the field
			// id, leaving this component unchanged. The clone gets the AD drive only for a
			// backslash-prefixed directory.
			FcLayoutField adField = fcLayoutField.clone();
			((FcHomeFolder) adField.getIComponent()).setHomeDirectory(directoryStr);
			if (isNetworkDirectory) {
				((FcHomeFolder) adField.getIComponent()).setHomeDrive(driveStr);
			}
			adDataContainer.put(adField.getFieldId(), adField);

			// The AD value fills the form only when showADValue is set and the current directory
			// is null or empty. The drive is copied only if it is non-empty and the directory is a
			// network path.
			if (showADValue && (this.getHomeDirectory() == null || this.getHomeDirectory().equals("" ))) {
				this.setHomeDirectory(directoryStr);
				if (driveStr != null && !driveStr.equals("") && isNetworkDirectory) {
					this.setHomeDrive(driveStr);
				}

			}
		}
	}
	
	public static JSONObject  fillRuleValuesFormCSV(JSONObject fieldDetailJsonObj, String inputValue, Properties supportedProps) throws Exception{
		JSONObject fieldValuesObj = new JSONObject();
        String value = inputValue;
        JSONArray multipleInput = new JSONArray();
        
        // Blank or whitespace-only input leaves multipleInput empty, but the wrapper object is
        // still returned.
        if(! value.trim().equalsIgnoreCase("")){
        
        	String[] valuelist = value.split(":");
        	
        	// "drive:\\path" form gets split into drive and directory
        	if(valuelist.length > 1 && valuelist[1].length() > 1 && valuelist[1].substring(1,2).equals("\\")) {
	        	JSONObject multipleInputobj = new JSONObject();
	        	multipleInputobj.put("value", valuelist[1]);
	            multipleInputobj.put("label", "homeDirectory");
	            multipleInputobj.put("isSelected", "true");
	            multipleInput.put(multipleInputobj);
	    
			     
	            JSONObject multipleInputobj1 = new JSONObject();
	    		// The split removed the colon, so it is added back to the drive letter.
	    		multipleInputobj1.put("value", valuelist[0] + ":");
	              multipleInputobj1.put("label", "homeDrive");
	              multipleInputobj1.put("isSelected", "true");
	              multipleInput.put(multipleInputobj1);	
        	} else {
        		JSONObject multipleInputobj = new JSONObject();
    			multipleInputobj.put("value", value);
    	   	   	multipleInputobj.put("label", "homeDirectory");
    	   		multipleInputobj.put("isSelected", "true");
    	   		multipleInput.put(multipleInputobj);
        	}        	
        }
        
        // The outer object is always marked as multiple with empty value and name; the entries
        // live only in multipleInput.
        fieldValuesObj.put("isMultiple", "true");
		fieldValuesObj.put("value", "");
		fieldValuesObj.put("name", "");
		fieldValuesObj.put("multipleInput",multipleInput);
		
		return fieldValuesObj;
	}

	public static Properties getValueForExport(JSONArray fieldValues, Properties supportedProps){
		Properties fieldProp = new Properties();
		// Only the first element of fieldValues is read.
		JSONObject fieldValueJson = (JSONObject)fieldValues.get(0);
		
		JSONArray multipleInput = (JSONArray)fieldValueJson.get("multipleInput");
		String homeDrive = "";
		String homeDirectory="";
		
		// Entries are picked by label, and a later entry with the same label overwrites an earlier
		// one. A missing label leaves that part as "".
		for (Object multiInp : multipleInput) {
			JSONObject multipleInputJson = (JSONObject)multiInp;
			if( ((String)multipleInputJson.get("label")).equals("homeDirectory") ){
				homeDirectory = (String)multipleInputJson.get("value");
			}
			if( ((String)multipleInputJson.get("label")).equals("homeDrive") ){
				homeDrive = (String)multipleInputJson.get("value");
			}
		}
		// Drive comes before directory, so "H:" and "\\srv\home" give "H:\\srv\home".
		fieldProp.put("value",homeDrive +  homeDirectory);
		
		// The joined value is URL-decoded, which also turns "+" into a space. Each pair of
		// backslashes then collapses to one, so "H:\\srv" becomes "H:\srv".
		fieldProp.put("value",
				URLDecoder.decode((String)fieldProp.get("value")).replaceAll("\\\\\\\\", "\\\\")
				);
		return fieldProp;
	}

}
