/*
 * Moves a terminal services home folder's drive and directory between a layout field's attributes
 * and the inherited home folder properties. In each layout field's attribute list, index 0 is the
 * directory, index 1 the drive and index 2 a remote directory attribute. Values come in from a
 * user field when a template is applied, from CSV headers and values, or from the first row of a
 * bulk layout table. They go out to AD attributes, to bulk display or to a bulk table row. Both AD
 * and display output always set the remote directory attribute to null. A static helper builds a
 * new layout row with fixed permission defaults for cross-copying a template.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;

import java.util.ArrayList;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;

import org.json.JSONObject;

/**
 * Home folder component with permissions for the terminal services profile.
 * Sets attributes to the configured field.
 */
public class FcTsHomeFolderWithPerm extends FcHomeFolderWithPerm{

	public void FcTsHomeFolderWithPerm()
	{

	}
	
	@Override
	public void init(FcLayoutField fcLayoutField)
	{
		// Passes an empty JSON object so that both init overloads end in the same superclass init.
		init(fcLayoutField,new JSONObject());
	}

	@Override
	public void init(FcLayoutField fcLayoutField,JSONObject fcComponentJsonObject)
	{
		super.init(fcLayoutField,fcComponentJsonObject);
	}
	
	@Override
	public void applyTemplate(FcLayoutField userDataField) {
		Long componentId = userDataField.getComponentId();
		// Any component id other than 48 leaves this component's template values unchanged. The
		// cast assumes the user field's component is also this type; any other type throws
		// ClassCastException.
		if (componentId.intValue() == 48) {
			// Means its the User field. Update the user data field over the template data
			FcTsHomeFolderWithPerm userC = (FcTsHomeFolderWithPerm)userDataField.getIComponent();
			// All eight properties are copied, including share, permission and server settings
			// that setAttributesToAD never writes.
			setHomeDrive(userC.getHomeDrive());
			setHomeDirectory(userC.getHomeDirectory());
			setInheritPermissions(userC.getInheritPermissions());
			setFolderPermission(userC.getFolderPermission());
			setSharePermission(userC.getSharePermission());
			setServerName(userC.getServerName());
			setCreateShare(userC.getCreateShare());
			setLocalDirPath(userC.getLocalDirPath());
		
			logg.log(Level.INFO, " Apply Template User field update over the template value " + getHomeDirectory());
		}
	}

	/**
	 * Updates the attribute list with the new values.
	 *
	 * @param fcLayoutField
	 *            field instance
	 */
	@Override
	public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification) {
		// Passes null config properties; the three-argument overload never reads them.
		setAttributesToAD(fcLayoutField,isModification,null);
	}
	
	@Override
	public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification, Properties configProps)
	{
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes hDrivefcAttribute = fcAttributesList.get(1);
		FcAttributes hDirfcAttribute = fcAttributesList.get(0);
		FcAttributes hHmeRemoteDirfcAttr = fcAttributesList.get(2);
		// On creation with nothing entered, or whenever no home directory is set, all three
		// attributes are cleared so nothing is written; on modification the values are otherwise
		// always sent.
		if ((!isModification && hasEmptyValue()) || getHomeDirectory() == null) {
			hDrivefcAttribute.setAttributeValue(null);
			hDirfcAttribute.setAttributeValue(null);
			hHmeRemoteDirfcAttr.setAttributeValue(null);
		} else {
			String homeTsDirectory = getHomeDirectory();
			if (homeTsDirectory.startsWith("\\"))
			{
			    hHmeRemoteDirfcAttr.setAttributeValue(null);
			    hDirfcAttribute.setAttributeValue(getHomeDirectory());
			    hDrivefcAttribute.setAttributeValue(getHomeDrive());
			}
			else{
				// non-UNC paths are written with the Z: drive
				hHmeRemoteDirfcAttr.setAttributeValue(null);
				hDirfcAttribute.setAttributeValue(getHomeDirectory());
				hDrivefcAttribute.setAttributeValue("Z:");
			}
		}
	}

	@Override
	public void setValueForBulkDisplay(FcLayoutField fcLayoutField, Properties prop)
	{
		ArrayList<FcAttributes>  fcAttributesList         = fcLayoutField.getFcAttributeList();
        FcAttributes             hDrivefcAttribute        = fcAttributesList.get(1);
        FcAttributes             hDirfcAttribute          = fcAttributesList.get(0);
        FcAttributes 			 hHmeRemoteDirfcAttr	  = fcAttributesList.get(2);
        
        
        // The drive and directory set first are then overwritten by whichever branch below matches
        // the path form.
        if(!hasEmptyValue()) {
             hDrivefcAttribute.setAttributeValue(getHomeDrive());               
             hDirfcAttribute.setAttributeValue(getHomeDirectory());
             
             String homeTsDirectory = getHomeDirectory();
             // For UNC paths the display shows the stored drive and directory unchanged.
             if (homeTsDirectory.startsWith("\\")) {
     		    hHmeRemoteDirfcAttr.setAttributeValue(null);
     		    hDirfcAttribute.setAttributeValue(getHomeDirectory());
     		    hDrivefcAttribute.setAttributeValue(getHomeDrive());

             }
             else{
            	hHmeRemoteDirfcAttr.setAttributeValue(null);
        		hDirfcAttribute.setAttributeValue(getHomeDirectory());
            	hDrivefcAttribute.setAttributeValue(null);
             }
        }
        else{
        	 hDrivefcAttribute.setAttributeValue(null);               
             hDirfcAttribute.setAttributeValue(null);
             hHmeRemoteDirfcAttr.setAttributeValue(null);
        }
	}

	@Override
	public boolean fillValuesFromCSV(FcLayoutField fcLayoutField, Vector headerVector, Vector valueVector, 
			ArrayList filledheaders,Properties prop) throws Exception{
		boolean isFilled=false;

		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		// it is required to get the ldap name for the attribute since we need
		// to compare this with the input passed.
		FcAttributes fcAttr_homeDirectory = fcAttributesList.get(0);
		FcAttributes fcAttr_homeDrive = fcAttributesList.get(1);
		String ldapName_drive = fcAttr_homeDrive.getAttribLdapName();
		String ldapName_directory = fcAttr_homeDirectory.getAttribLdapName();
		// Headers are matched case-insensitively against the two LDAP names. valueVector is read
		// at the same index, so it must be at least as long as headerVector. If a header repeats,
		// the last matching value wins.
		for (int i=0; i < headerVector.size(); i++) {
			Object header = headerVector.get(i);
			String headerLdapName = header.toString();
			if (ldapName_drive.equalsIgnoreCase(headerLdapName)) {
				setHomeDrive(valueVector.get(i).toString());
				isFilled = true;
			} else if (ldapName_directory.equalsIgnoreCase(headerLdapName)) {
				setHomeDirectory(valueVector.get(i).toString());
				isFilled = true;
			}
		}

		// Both LDAP names are recorded even if only one header matched, so the caller treats the
		// drive and directory pair as consumed together.
		if (isFilled) {
			filledheaders.add(ldapName_drive);
			filledheaders.add(ldapName_directory);
		}
		return isFilled;
		
	}

	@Override
	public void setValuesFromAD(FcLayoutField fcLayoutField, FcFormDataContainer adDataContainer, Properties valuesList, Properties prop, boolean showADValue) {
		
	}

	@Override
	public void addRowForBulkMgmt(FcLayoutField fcLayoutField, DataObject dataObj, Long objectIndexId, Integer objectIndexType,
			Long templateCategoryId) throws DataAccessException {
		
        ArrayList<FcAttributes>  fcAttributesList         = fcLayoutField.getFcAttributeList();
        FcAttributes             fcAttr_homeDrive         = fcAttributesList.get(1);
        FcAttributes             fcAttr_homeDirectory     = fcAttributesList.get(0);
        
        // Custom fields and components with no home directory write nothing. The table name is
        // taken from the drive attribute, and the directory column is written into the same table.
        if((!fcLayoutField.getIsCustomField())  && (getHomeDirectory() != null)){
        	String bulkLayoutTableName = fcAttr_homeDrive.getBulkLayoutTableName();
			if ((bulkLayoutTableName != null) && (!bulkLayoutTableName.equals(""))) {
				
				// Reuses the existing row for this object index. Otherwise it creates one keyed by
				// OBJECT_INDEX_ID and OBJECT_INDEX_TYPE and adds it before the columns are set.
				Row row = FcLayoutUtil.getObjectIndexRow(dataObj, bulkLayoutTableName, objectIndexId, objectIndexType);
				
	            if (row == null) {
	                row = new Row(bulkLayoutTableName);
	                row.set("OBJECT_INDEX_ID", objectIndexId);
	                row.set("OBJECT_INDEX_TYPE", objectIndexType);
	                dataObj.addRow(row);
	            }
	            row.set(fcAttr_homeDrive.getAttribColumnName(), getHomeDrive());
				row.set(fcAttr_homeDirectory.getAttribColumnName(), getHomeDirectory());  
	            // updateRow runs on both the reused row and the newly added row, so the drive and
	            // directory columns are recorded either way.
	            dataObj.updateRow(row);
	        }
        }
	}

	@Override
	public boolean fillFromBulkLayoutTable(FcLayoutField fcLayoutField, DataObject dataObj, Long templateCategoryId, Properties prop) throws DataAccessException {
		boolean hasValue = false;
		
		ArrayList<FcAttributes>  fcAttributesList         = fcLayoutField.getFcAttributeList();
        FcAttributes             fcAttr_homeDrive         = fcAttributesList.get(1);
        FcAttributes 			 fcAttr_homeDirectory	  = fcAttributesList.get(0);	
        
        
        String bulkLayoutTableName = fcAttr_homeDrive.getBulkLayoutTableName();
		// Reading needs a non-empty table name and a data object that is not empty and holds that
		// table. Otherwise nothing is set and false is returned.
		if ((bulkLayoutTableName != null) && (!bulkLayoutTableName.equals("")) && (!dataObj.isEmpty()) && (dataObj.containsTable(bulkLayoutTableName))) {
			
			// Only the first row of the table is read, so any further rows are ignored.
			Row row = dataObj.getFirstRow(bulkLayoutTableName);
            if (row != null) {
            	// hasValue becomes true when either column is non-null. For example, a row with
            	// drive "H:" and no directory still returns true.
            	if(!(row.get(fcAttr_homeDrive.getAttribColumnName()) == null) || !(row.get(fcAttr_homeDirectory.getAttribColumnName()) == null)){
            		 hasValue = true;
            	}
          
        		// Null columns become empty strings, so the setters always receive a String and
        		// never null.
        		String homeDrive  = (row.get(fcAttr_homeDrive.getAttribColumnName()) == null) ? "":(String)row.get(fcAttr_homeDrive.getAttribColumnName());
        		setHomeDrive(homeDrive); 
        		String homeDirectory  = (row.get(fcAttr_homeDirectory.getAttribColumnName()) == null) ? "":(String)row.get(fcAttr_homeDirectory.getAttribColumnName());
        		setHomeDirectory(homeDirectory);  
        		
            }
        
        }
		return hasValue;
		}

	/**
	 * Only the drive, the directory and the LAYOUT_FIELD_ID taken from fcFieldRow vary.
	 * Permissions are inherited, no share is created, and the server name and local path are
	 * empty. The row is added to dataObj and never updated.
	 */
	public static void addRowForCrossCopyTemplate(Row fcFieldRow, DataObject dataObj, String argLayoutTableName, String argHomeDrive, String argHomeDir) throws DataAccessException {
		Row r = new Row(argLayoutTableName);
		r.set("LAYOUT_FIELD_ID",fcFieldRow.get("LAYOUT_FIELD_ID"));
		r.set("HOME_DRIVE",argHomeDrive);
		r.set("HOME_DIRECTORY",argHomeDir);
		r.set("INHERIT_PERMISSIONS",true);
		r.set("CREATE_SHARE",false);
		r.set("SERVER_NAME", "");
		r.set("LOCAL_DIR_PATH", "");
		dataObj.addRow(r);
	}

	
	
} // class ends
