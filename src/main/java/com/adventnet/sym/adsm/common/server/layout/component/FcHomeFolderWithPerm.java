/*
 * Holds the home-folder setting of a form layout field (home drive letter, home directory path,
 * whether to inherit permissions, whether to create a share with its server name and local path,
 * plus separate folder and share permission lists) and moves it between JSON, database rows, CSV
 * input, directory-attribute values and HTML display text. The init overloads fill the fields from
 * JSON or from stored rows, while serializeToJSONObject writes them back with the same keys.
 * addRow and updateRow persist them as one component row plus one FcPermission row per permission.
 * The setAttributesToAD, setValuesFromAD, CSV and bulk methods read and write only two attributes:
 * index 0 of the field's attribute list is the drive and index 1 is the directory. The
 * fillRuleValuesFormCSV and getValueForExport methods are static and convert between a single
 * "drive:path" string and a multipleInput JSON array.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcDefaultLayout;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.layout.FcValidation;
import com.adventnet.sym.adsm.common.server.security.ADMPEncoder;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.net.URLDecoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FcHomeFolderWithPerm extends Component {

	private String homeDrive;
	private String homeDirectory;
	private boolean inheritPermissions;
	private boolean createShare;
	/**
	 * Both lists start empty and every init overload appends to them without clearing, so calling
	 * init twice on the same instance repeats the entries.
	 */
	private ArrayList<FcPermission> folderPermissions;	
	private ArrayList<FcPermission> sharePermissions;
	private String serverName;
	private String localDirPath;

	public FcHomeFolderWithPerm() {
		super();
		homeDrive = "";
		homeDirectory = "";
		inheritPermissions = true;
		folderPermissions = new ArrayList<FcPermission>();
		sharePermissions = new ArrayList<FcPermission>();
		createShare = false; 
		serverName ="";
		localDirPath="";
	}
	
	
	public void init(FcLayoutField fcField) {
		init(fcField, new JSONObject());
	}

	/**
	 * Prints the current stack trace and sets no fields, so the instance keeps its constructor
	 * defaults.
	 */
	public void init(FcLayoutField iCompField, JSONObject fcComponentJsonObj) {
		try {
			Thread.dumpStack();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	@Override
	public void init(JSONObject originalCompJSONObj) {
		try{
			
			homeDrive = originalCompJSONObj.has("homeDrive") ? originalCompJSONObj.getString("homeDrive") : "";
			homeDirectory = originalCompJSONObj.has("homeDirectory") ? originalCompJSONObj.getString("homeDirectory") : "";
			inheritPermissions = originalCompJSONObj.has("inheritPermissions") ? originalCompJSONObj.getBoolean("inheritPermissions") : true;
			createShare = originalCompJSONObj.has("createShare") ? originalCompJSONObj.getBoolean("createShare") : false;
			serverName = originalCompJSONObj.has("serverName") ? originalCompJSONObj.getString("serverName") :"";
			localDirPath = originalCompJSONObj.has("localDirPath") ? originalCompJSONObj.getString("localDirPath") :"";
			
			JSONArray folderPermsJSONArray = originalCompJSONObj.has("folderPermissions") ? originalCompJSONObj.getJSONArray("folderPermissions") : new JSONArray();
			for (int index = 0; index < folderPermsJSONArray.length(); index++) {
				JSONObject permissionObject = folderPermsJSONArray.getJSONObject(index);
				FcPermission permission = new FcPermission(permissionObject);
				folderPermissions.add(permission);
			}
			
			JSONArray sharePermsJSONArray = originalCompJSONObj.has("sharePermissions") ? originalCompJSONObj.getJSONArray("sharePermissions") : new JSONArray();
			for (int index = 0; index < sharePermsJSONArray.length(); index++) {
				JSONObject permissionObject = sharePermsJSONArray.getJSONObject(index);
				FcPermission permission = new FcPermission(permissionObject);
				sharePermissions.add(permission);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}		
	}

	/**
	 * JSON input wins when it has any key; the database rows are read only when the JSON is empty
	 * and a DataObject is given. In the JSON branch every key is required: getString or getBoolean
	 * throws on the first missing one, and the catch keeps the fields read before it.
	 */
	public void init(DataObject dataObject, FcLayoutField iCompField, JSONObject fcComponentJsonObject) {
		super.init(iCompField);
		if (fcComponentJsonObject.length() > 0) {
			try {
				homeDrive = fcComponentJsonObject.getString("homeDrive");
				homeDirectory = fcComponentJsonObject.getString("homeDirectory");
				inheritPermissions = fcComponentJsonObject.getBoolean("inheritPermissions");
				createShare  = fcComponentJsonObject.getBoolean("createShare");
				serverName = fcComponentJsonObject.getString("serverName");
				localDirPath = fcComponentJsonObject.getString("localDirPath");

				JSONArray folderPermsJSONArray = fcComponentJsonObject.getJSONArray("folderPermissions");
				for (int index = 0; index < folderPermsJSONArray.length(); index++) {
					JSONObject permissionObject = folderPermsJSONArray.getJSONObject(index);
					FcPermission permission = new FcPermission(permissionObject);
					folderPermissions.add(permission);
				}
				
				JSONArray sharePermsJSONArray = fcComponentJsonObject.getJSONArray("sharePermissions");
				for (int index = 0; index < sharePermsJSONArray.length(); index++) {
					JSONObject permissionObject = sharePermsJSONArray.getJSONObject(index);
					FcPermission permission = new FcPermission(permissionObject);
					sharePermissions.add(permission);
				}
			} catch (JSONException ex) {
				ex.printStackTrace();
			}
		} else if (dataObject != null) {
			// The trailing 0 is the comparison-type argument of Criteria, used here and below to
			// match the LAYOUT_FIELD_ID column against the field's id.
			Criteria cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), iCompField.getLayoutFieldId(), 0);
			try {
				Row r = dataObject.getRow(layoutDatatableName, cri);
				if (r != null) {
					homeDirectory = (String) r.get("HOME_DIRECTORY");
					homeDrive = (String) r.get("HOME_DRIVE");
					// The Boolean casts unbox, so they need non-null INHERIT_PERMISSIONS and
					// CREATE_SHARE values. A null here lands in the catch, leaving the fields read
					// before it set.
					inheritPermissions = (Boolean) r.get("INHERIT_PERMISSIONS");
					createShare=(Boolean) r.get("CREATE_SHARE");
					serverName=(String) r.get("SERVER_NAME");
					localDirPath=(String) r.get("LOCAL_DIR_PATH");
				}
			
			} catch (Exception e) {
				e.printStackTrace();
			}
			cri = new Criteria(Column.getColumn("FcPermissionVals", "LAYOUT_FIELD_ID"), iCompField.getLayoutFieldId(), 0);
			try {
				// Permission rows are read from the cached persistence rather than from the passed
				// DataObject, and each row is routed to the share or folder list by its own share
				// flag.
				DataObject dObj = CommonUtil.getCachedPersistence().get("FcPermissionVals", cri);
				if (!dObj.isEmpty()) {
					Iterator it = dObj.getRows("FcPermissionVals");
					while (it.hasNext()) {
						Row r = (Row) it.next();
						FcPermission permissionObj = new FcPermission();
						permissionObj.setValuesFromDataRow(r);
						if (permissionObj.getIsSharePermission()) {
							sharePermissions.add(permissionObj);
						} else {
							folderPermissions.add(permissionObj);
						}
					}
				}
			
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				Thread.dumpStack();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Writes the same keys that init(JSONObject) reads, so the output of this method can be passed
	 * back to init to rebuild an equal component.
	 */
	public JSONObject serializeToJSONObject() {
		final JSONObject fcHomeFolderJsonObject = new JSONObject();
		try {
			fcHomeFolderJsonObject.put("homeDrive", homeDrive);
			fcHomeFolderJsonObject.put("homeDirectory", homeDirectory);
			fcHomeFolderJsonObject.put("inheritPermissions", inheritPermissions);
			fcHomeFolderJsonObject.put("createShare", createShare);
			fcHomeFolderJsonObject.put("serverName", serverName);
			fcHomeFolderJsonObject.put("localDirPath", localDirPath);

			JSONArray folderPermsJSONArray = new JSONArray();
			for (int index = 0; index < folderPermissions.size(); index++) {
				FcPermission permissionObj = folderPermissions.get(index);
				JSONObject permissionJsonObj = permissionObj.serializeToJSONObject();
				folderPermsJSONArray.put(permissionJsonObj);
			}
			fcHomeFolderJsonObject.put("folderPermissions", folderPermsJSONArray);
			
			JSONArray sharePermsJSONArray = new JSONArray();
			for (int index = 0; index < sharePermissions.size(); index++) {
				FcPermission permissionObj = sharePermissions.get(index);
				JSONObject permissionJsonObj = permissionObj.serializeToJSONObject();
				sharePermsJSONArray.put(permissionJsonObj);
			}
			fcHomeFolderJsonObject.put("sharePermissions", sharePermsJSONArray);

		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		return fcHomeFolderJsonObject;
	}

	public void addRow(Row fcFieldRow, DataObject dataObj) throws DataAccessException {
		// A cross-copy id of 0 selects the normal path in the overload below.
		addRow(fcFieldRow, dataObj, Long.valueOf(0L));
	}

	/**
	 * With id 0 the method adds one component row and then one FcPermission row per folder and per
	 * share permission, all tied to the field row. With a non-zero id it asks FcDefaultLayout
	 * where that component forwards. Only "FcTsHomeFolder" (compared ignoring case) is handled,
	 * and it receives just the drive and directory; any other name adds no rows.
	 */
	public void addRow(Row fcFieldRow, DataObject dataObj, Long crossCopyTemplateComponentId) throws DataAccessException {
		if (crossCopyTemplateComponentId.longValue() == 0L) {
			Row r = new Row(layoutDatatableName);
			r.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));
			r.set("HOME_DRIVE", homeDrive);
			r.set("HOME_DIRECTORY", homeDirectory);
			r.set("INHERIT_PERMISSIONS", inheritPermissions);
			r.set("CREATE_SHARE", createShare);
			r.set("SERVER_NAME", serverName);
			r.set("LOCAL_DIR_PATH", localDirPath);

			dataObj.addRow(r);

			for (int index = 0; index < folderPermissions.size(); index++) {
				FcPermission permissionObj = folderPermissions.get(index);
				dataObj.addRow(permissionObj.getDataRow(fcFieldRow));
			}
			
			for (int index = 0; index < sharePermissions.size(); index++) {
				FcPermission permissionObj = sharePermissions.get(index);
				dataObj.addRow(permissionObj.getDataRow(fcFieldRow));
			}
		} else {
			String dpClassName = FcDefaultLayout.getInstance().getComponentForwardLocation(crossCopyTemplateComponentId);
			if (dpClassName.equalsIgnoreCase("FcTsHomeFolder")) {
				FcTsHomeFolder.addRowForCrossCopyTemplate(fcFieldRow, dataObj, "FcTsHomeFolderVals", homeDrive, homeDirectory);
			}
		}
	}

	/**
	 * Returns false with an error entry keyed by field id when the field row is missing, false
	 * with no error entry when the component row is missing, and false after printing the stack
	 * trace on any exception.
	 */
	public boolean updateRow(FcLayoutField iCompField, DataObject dataObj, Hashtable<Long, JSONObject> errorHandler, AdventNetResourceBundle rb) throws DataAccessException {
		Criteria cri = new Criteria(Column.getColumn("FcLayoutFields", "FIELD_ID"), iCompField.getFieldId(), 0);
		try {
			Row fieldsRow = dataObj.getRow("FcLayoutFields", cri);
			if (fieldsRow == null) {
				// Error Message
				JSONObject json = new JSONObject();
				json.put("SEVERITY", "FIELD_UNAVAILABILITY");
				json.put("MESSAGE", "FIELD_UNAVAILABILITY");
				errorHandler.put(iCompField.getFieldId(), json);
				return false;
			}

			cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), (Long) fieldsRow.get("LAYOUT_FIELD_ID"), 0);
			Row r = dataObj.getRow(layoutDatatableName, cri);
			if (r == null) {
				return false;
			}
			r.set("HOME_DRIVE", homeDrive);
			r.set("HOME_DIRECTORY", homeDirectory);
			r.set("INHERIT_PERMISSIONS", inheritPermissions);
			r.set("CREATE_SHARE", createShare);
			r.set("SERVER_NAME", serverName);
			r.set("LOCAL_DIR_PATH", localDirPath);
			dataObj.updateRow(r);

			// DELETE ALL ENTRIES FROM THE TABLE AND RE - ADD THEM
			Long fieldId = (Long) fieldsRow.get("LAYOUT_FIELD_ID");
			cri = new Criteria(Column.getColumn("FcPermissionVals", "LAYOUT_FIELD_ID"), fieldId, 0);
			// Merging the stored permission rows into dataObj first lets the delete loop below
			// also remove rows that were persisted earlier but never loaded into this DataObject.
			// Without the merge, old rows would stay in the database next to the re-added ones.
			dataObj.merge(CommonUtil.getCachedPersistence().get("FcPermissionVals", cri));
			Iterator it = dataObj.getRows("FcPermissionVals", cri);
			while (it.hasNext()) {
				Row r1 = (Row) it.next();
				dataObj.deleteRow(r1);
			}

			// The re-added rows use fieldsRow, the FcLayoutFields row found above, as their
			// parent.
			for (int index = 0; index < folderPermissions.size(); index++) {
				FcPermission permissionObj = folderPermissions.get(index);
				dataObj.addRow(permissionObj.getDataRow(fieldsRow));
			}
			
			for (int index = 0; index < sharePermissions.size(); index++) {
				FcPermission permissionObj = sharePermissions.get(index);
				dataObj.addRow(permissionObj.getDataRow(fieldsRow));
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Compares the directory first and the drive only when the directories match, both ignoring
	 * case; for example "\\srv\Home" and "\\SRV\home" count as unchanged. Permissions, share
	 * settings and paths other than these two are not compared.
	 */
	public boolean isUserChangedValue(FcLayoutField toClientField) {
		// Return true if the user has changed the home directory or the home drive
		boolean returnValue = false;
		FcHomeFolderWithPerm toClientC = (FcHomeFolderWithPerm) toClientField.getIComponent();
		String toClientHDirectory = toClientC.getHomeDirectory();
		String fromClientHDirectory = this.getHomeDirectory();

		if (!toClientHDirectory.equalsIgnoreCase(fromClientHDirectory)) {
			returnValue = true;
		} else {
			String toClientHDrive = toClientC.getHomeDrive();
			String fromClientHDrive = this.getHomeDrive();

			if (!toClientHDrive.equalsIgnoreCase(fromClientHDrive)) {
				returnValue = true;
			}
		}
		return returnValue;
	}

	/**
	 * Copies every setting from the user's field over this template value, but only when the user
	 * field's component id is 47. The permission lists are assigned by reference, so afterwards
	 * both components hold the same list objects.
	 */
	public void applyTemplate(FcLayoutField userDataField) {
		Long componentId = userDataField.getComponentId();
		if (componentId.intValue() == 47) {
			FcHomeFolderWithPerm userC = (FcHomeFolderWithPerm) userDataField.getIComponent();
			setHomeDrive(userC.getHomeDrive());
			setHomeDirectory(userC.getHomeDirectory());
			setInheritPermissions(userC.getInheritPermissions());
			setFolderPermission(userC.getFolderPermission());
			setSharePermission(userC.getSharePermission());
			setServerName(userC.getServerName());
			setCreateShare(userC.getCreateShare());
			setLocalDirPath(userC.getLocalDirPath());
			logg.log(Level.INFO, " Apply Template User field update over the template value " + this.getHomeDirectory());
		}
	}

	/**
	 * A directory that is blank after trimming counts as empty even when a drive is set, for
	 * example drive "H:" with directory "  ".
	 */
	public boolean hasEmptyValue() {
		if(this.getHomeDirectory().trim().length()==0){
			return true;
		}
		return false;
	}

	/**
	 * Only the drive and directory are handed to validation; share and permission settings are not
	 * included.
	 */
	public Object getValueForValidation() {
		JSONObject json = new JSONObject();
		try {
			json.put("homeDrive", homeDrive);
			json.put("homeDirectory", homeDirectory);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return json;
	}

	public void setAttributesToAD(FcLayoutField iCompField, boolean isModification) {
		setAttributesToAD(iCompField, isModification,null);
	}
	/**
	 * Precedence is: a new object with an empty directory sends nulls; otherwise a field flagged
	 * for bulk modification (value 1) also sends nulls; otherwise the current values are sent.
	 * When temProp is given and the CSV columns name either attribute, both attributes are skipped
	 * if neither is among the selected names. If one is selected, both are skipped only when the
	 * value is empty and clearing on empty is off.
	 */
	public void setAttributesToAD(FcLayoutField iCompField, boolean isModification, Properties temProp) {
		ArrayList<FcAttributes> fcAttributesList = iCompField.getFcAttributeList();
		FcAttributes hDrivefcAttribute = fcAttributesList.get(0);
		FcAttributes hDirfcAttribute = fcAttributesList.get(1);

		if ((isModification == false) && (hasEmptyValue() == true)) {
			hDrivefcAttribute.setAttributeValue(null);
			hDirfcAttribute.setAttributeValue(null);
		} else if(iCompField.getIsEnabledForBulkModification() == 1){
			hDrivefcAttribute.setAttributeValue(null);
			hDirfcAttribute.setAttributeValue(null);
		}else{
			hDrivefcAttribute.setAttributeValue(getHomeDrive());
			hDirfcAttribute.setAttributeValue(getHomeDirectory());
		}
		
		if(temProp!=null ){
			String ldapName1 = hDrivefcAttribute.getAttribLdapName();
			String ldapName2 = hDirfcAttribute.getAttribLdapName();
			
			ArrayList csvLdapNames = (ArrayList) temProp.get("csvLdapNames");
			ArrayList selectedLdapNames = (ArrayList) temProp.get("selectedLdapNames");
			
			if(csvLdapNames.contains(ldapName1) || csvLdapNames.contains(ldapName2)){
				
				if(!(selectedLdapNames.contains(ldapName1) || selectedLdapNames.contains(ldapName2))){//attr name not exists selected List -> Skip the update
					dontUpdateAttributeInAD(hDrivefcAttribute);
					dontUpdateAttributeInAD(hDirfcAttribute);
				}else{
					//Attr name Exists in SelectedList
					boolean clearIfEmpty = iCompField.getIsClearInADIfEmpty();
					// The template's own clearIfEmpty setting replaces the field's setting only
					// when overrideTemplateConfig is true. The casts unbox, so both keys need
					// Boolean values when this branch runs.
					boolean overrideTemplateConfig = (Boolean) temProp.get("overrideTemplateConfig");
					if (overrideTemplateConfig) {
						clearIfEmpty = (Boolean) temProp.get("clearIfEmpty");
					}
					if (hasEmptyValue() && clearIfEmpty == false){	
						dontUpdateAttributeInAD(hDrivefcAttribute);
						dontUpdateAttributeInAD(hDirfcAttribute);
					}					
				}			
			}
		}
	}

	/**
	 * With a non-empty directory the directory is always shown, and the drive is shown only when
	 * it is non-empty, otherwise null. With an empty directory both are shown only if a CSV column
	 * names either attribute and the field is neither hidden nor read-only.
	 */
	public void setValueForBulkDisplay(FcLayoutField layoutField, Properties temProp) {

		ArrayList<FcAttributes> fcAttributesList = layoutField.getFcAttributeList();
		FcAttributes hDrivefcAttribute = fcAttributesList.get(0);
		FcAttributes hDirfcAttribute = fcAttributesList.get(1);
		if (hasEmptyValue() == false) {
			if(homeDrive != null && !homeDrive.equals("")){
				hDrivefcAttribute.setAttributeValue(getHomeDrive());
			}else{
				hDrivefcAttribute.setAttributeValue(null);
			}
			hDirfcAttribute.setAttributeValue(getHomeDirectory());
		} else {

			boolean showInUI = false;

			if (temProp.get("csvLdapNames") != null) {

				ArrayList csvLdapNames = (ArrayList) temProp.get("csvLdapNames");
				if (csvLdapNames.contains(hDrivefcAttribute.getAttribLdapName()) || csvLdapNames.contains(hDirfcAttribute.getAttribLdapName())) {
					if (!layoutField.getIsHidden() && !layoutField.getIsReadOnly()) {
						showInUI = true;
					}
				}
			}
			if (showInUI) {
				hDrivefcAttribute.setAttributeValue(getHomeDrive());
				hDirfcAttribute.setAttributeValue(getHomeDirectory());
			} else {

				hDrivefcAttribute.setAttributeValue(null);
				hDirfcAttribute.setAttributeValue(null);
			}
		}

	}

	/**
	 * Header names are matched to the two LDAP names ignoring case, and the value at the same
	 * index is taken. If a name repeats, the later column wins. When either one matches, both LDAP
	 * names are added to filledheaders, even if only one column was present.
	 */
	public boolean fillValuesFromCSV(FcLayoutField fcLayoutField, Vector headerVector, Vector valueVector, ArrayList filledheaders, Properties temProp)
			throws Exception {

		boolean isFilled = false;
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr_homeDrive = fcAttributesList.get(0);
		FcAttributes fcAttr_homeDirectory = fcAttributesList.get(1);

		String ldapName_drive = fcAttr_homeDrive.getAttribLdapName();
		String ldapName_directory = fcAttr_homeDirectory.getAttribLdapName();

		for (int i = 0; i < headerVector.size(); i++) {
			String headerLdapName = headerVector.get(i).toString();

			if (ldapName_drive.equalsIgnoreCase(headerLdapName)) {
				homeDrive = valueVector.get(i).toString();
				isFilled = true;
			} else if (ldapName_directory.equalsIgnoreCase(headerLdapName)) {
				homeDirectory = valueVector.get(i).toString();
				isFilled = true;
			}
		}

		if (isFilled) {
			filledheaders.add(ldapName_drive);
			filledheaders.add(ldapName_directory);
		}
		return isFilled;
	}

	/**
	 * For custom fields nothing is written. For other fields a null directory also writes nothing,
	 * and otherwise the drive attribute's bulk table name picks the table.
	 */
	@Override
	public void addRowForBulkMgmt(FcLayoutField fcLayoutField, DataObject dataObj, Long objectIndexId, Integer objectIndexType, Long templateCategoryId)
			throws DataAccessException {

		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr_homeDrive = fcAttributesList.get(0);
		FcAttributes fcAttr_homeDirectory = fcAttributesList.get(1);
		
		if(!fcLayoutField.getIsCustomField()){
			if(homeDirectory ==null){
				return;
			}	
		
		String bulkLayoutTableName = fcAttr_homeDrive.getBulkLayoutTableName();
		if (bulkLayoutTableName != null && !bulkLayoutTableName.equals("")) {

			// Reuses the row already keyed by this object index id and type, or adds a new one, so
			// each object gets a single bulk row holding both columns.
			Row row = FcLayoutUtil.getObjectIndexRow(dataObj, bulkLayoutTableName, objectIndexId, objectIndexType);
			if (row == null) {
				row = new Row(bulkLayoutTableName);
				row.set("OBJECT_INDEX_ID", objectIndexId);
				row.set("OBJECT_INDEX_TYPE", objectIndexType);
				dataObj.addRow(row);
			}

			row.set(fcAttr_homeDrive.getAttribColumnName(), homeDrive);
			row.set(fcAttr_homeDirectory.getAttribColumnName(), homeDirectory);

			dataObj.updateRow(row);
		}
	}
	}
	@Override
	public boolean fillFromBulkLayoutTable(FcLayoutField fcLayoutField, DataObject dataObj, Long templateCategoryId, Properties temProp)
			throws DataAccessException {
		boolean hasValue = false;
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr_homeDrive = fcAttributesList.get(0);
		FcAttributes fcAttr_homeDirectory = fcAttributesList.get(1);

		String bulkLayoutTableName = fcAttr_homeDrive.getBulkLayoutTableName();
		if (bulkLayoutTableName != null && !bulkLayoutTableName.equals("")) {
			if (dataObj.isEmpty() == false && dataObj.containsTable(bulkLayoutTableName)) {

				Row row = dataObj.getFirstRow(bulkLayoutTableName);
				if (row != null) {

					if (row.get(fcAttr_homeDrive.getAttribColumnName()) == null && row.get(fcAttr_homeDirectory.getAttribColumnName()) == null) {
						if (temProp.get("csvLdapNames") != null) {
							ArrayList csvLdapNames = (ArrayList) temProp.get("csvLdapNames");
							if (csvLdapNames.contains(fcAttr_homeDrive.getAttribLdapName()) || csvLdapNames.contains(fcAttr_homeDirectory.getAttribLdapName())) {
								hasValue = true;
							}
						}
					} else {
						hasValue = true;
					}

					homeDrive = row.get(fcAttr_homeDrive.getAttribColumnName()) == null ? "" : (String) row.get(fcAttr_homeDrive.getAttribColumnName());
					homeDirectory = row.get(fcAttr_homeDirectory.getAttribColumnName()) == null ? "" : (String) row.get(fcAttr_homeDirectory.getAttribColumnName());

				}
			}
		}
		return hasValue;
	}
	/**
	 * Only the first directory value and first drive value are used, and the drive is trimmed and
	 * upper-cased; for example " h: " becomes "H:". Without a directory value nothing happens,
	 * even if a drive value exists.
	 */
	public void setValuesFromAD(FcLayoutField fcLayoutField, FcFormDataContainer adDataContainer, Properties valuesList, Properties temProp, boolean showADValue) {

		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr_homeDrive = fcAttributesList.get(0);
		FcAttributes fcAttr_homeDirectory = fcAttributesList.get(1);

		String ldapName_drive = fcAttr_homeDrive.getAttribLdapName();
		String ldapName_directory = fcAttr_homeDirectory.getAttribLdapName();

		ArrayList driveList = (ArrayList) valuesList.get(ldapName_drive);
		ArrayList directoryList = (ArrayList) valuesList.get(ldapName_directory);

		if (directoryList != null) {
			String adHomeDrive = "";
			if(driveList != null) {
				adHomeDrive = (String) driveList.get(0);
				adHomeDrive = adHomeDrive.trim();
				adHomeDrive = adHomeDrive.toUpperCase();
			}
			String adHomeDirectory = (String) directoryList.get(0);

			// The AD value is stored on a cloned field in adDataContainer, so the form field
			// itself changes only through the showADValue branch below.
			FcLayoutField adField = fcLayoutField.clone();
			((FcHomeFolderWithPerm) adField.getIComponent()).setHomeDrive(adHomeDrive);
			((FcHomeFolderWithPerm) adField.getIComponent()).setHomeDirectory(adHomeDirectory);
			adDataContainer.put(adField.getFieldId(), adField);

			if (showADValue) {

				if (getHomeDirectory() == null || getHomeDirectory().equals("")) {
					setHomeDirectory(adHomeDirectory);

					if(adHomeDrive.trim().length() >0) {
						setHomeDrive(adHomeDrive);
					}
				}
			}
		}
	}

	@Override
	public void fillMgmtRuleValue(JSONObject valueObj) {
		try {
			if (valueObj.has("fieldValues")) {
				final JSONArray valueArray = valueObj.getJSONArray("fieldValues");
				JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
				AdmpInput admpInput  = new AdmpInput(admpInputJsonObj);
				if(admpInput.getIsMultiple()){
					homeDrive ="";
					homeDirectory ="";
					for(FcOption fcOption : admpInput.getMultipleInput()){  
						if(fcOption.getLabel().equalsIgnoreCase("homeDrive")){
							homeDrive  = fcOption.getValue();
						}else if(fcOption.getLabel().equalsIgnoreCase("homeDirectory")){
							homeDirectory  = fcOption.getValue();
						}else if(fcOption.getLabel().equalsIgnoreCase("createShare")){
							createShare = Boolean.valueOf(fcOption.getValue());
						}else if(fcOption.getLabel().equalsIgnoreCase("localDirPath")){
							localDirPath  = fcOption.getValue();
						}else if(fcOption.getLabel().equalsIgnoreCase("serverName")){
							serverName  = fcOption.getValue();
						}
					}
				}
			}
		}catch (JSONException ex) {
			ex.printStackTrace();
		}
	}
	
	@Override
	public ArrayList<AdmpInput> getAdmpInputList() { 
	  ArrayList<AdmpInput> admpInputList = new ArrayList<AdmpInput>();
		//Complex Components moved to ADMPInput, They are created just for storing values of complex components... for Eg HomeFolder,RDP, Homefolder attached to Ts for storing data in DB/JSON
		//Not supported for Rule Management
		return admpInputList;
	}
	
	@Override
	public boolean isConditionSatisfied(JSONObject valueObj, int matchCriteriaId) {
		//Complex Components moved to ADMPInput, They are created just for storing values of complex components... for Eg HomeFolder,RDP, Homefolder attached to Ts for storing data in DB/JSON
		//Not supported for Rule Management
		return false;
	}




	@Override
	public String getRuleFieldListDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt) {
		
		String returnValue ="";
		
		if(homeDirectory.equals("")){		
			returnValue = getRuleFieldListDefaultDisplayValue(rb, canAddHelpTxt);
		}else{	
			returnValue = MessageFormat.format(rb.getString("admp.mgmt.fc_layout.component_text.home_directory_html"),ADMPEncoder.encodeHTML(homeDirectory));
			if(!homeDrive.equals("")){
				returnValue +="<br>"+MessageFormat.format(rb.getString("admp.mgmt.fc_layout.component_text.home_drive_html"), ADMPEncoder.encodeHTML(homeDrive));	
				
				
				returnValue = returnValue + "<br><strong>" + rb.getString("admp.mgmt.user_mgmt.cre_single_user.attribname_create_new_share") +": </strong>"+Boolean.valueOf(createShare).toString().toUpperCase();

			}
			
			
			if(createShare){
				
				returnValue = returnValue + "<br><strong>" +rb.getString("admp.mgmt.user_mgmt.cre_single_user.attribname_server_name") + ": </strong>"+ADMPEncoder.encodeHTML(serverName);			
				returnValue = returnValue + "<br><strong>" +rb.getString("admp.mgmt.user_mgmt.cre_single_user.attribname_local_dir_path") + ": </strong>"+(localDirPath == null ? null : ADMPEncoder.encodeHTML(localDirPath));
								
			}
				
		}	
				
		return returnValue;
	}




	@Override
	public String getRuleFieldListDefaultDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt) {
		String returnValue = rb.getString("admp.mgmt.fc_layout.component_text.no_value_specified");

		if(canAddHelpTxt){
			returnValue = returnValue+ "   "+rb.getString("admp.mgmt.fc_layout.component_text.this_will_make_attribute_empty_in_ad");
		}
		
		return returnValue;
	}
	
	
	/**
	 * The "sAMAccountName" key is preferred over "samAccountName", and only the first value is
	 * used. The change is made on the matching field in the copy container, not on this component.
	 */
	public void setCopyObjectValues(FcLayoutField fcLayoutField, FcFormDataContainer copyDataContainer, Properties valuesList, Properties temProp) {
		ArrayList valueList = valuesList.containsKey("sAMAccountName") ? (ArrayList) valuesList.get("sAMAccountName")	: (ArrayList) valuesList.get("samAccountName");
		if (valueList != null) {
			String samAccountName = (String) valueList.get(0);
			FcLayoutField layoutField = copyDataContainer.get(fcLayoutField.getFieldId());
			if (layoutField != null) {
				String directoryPath = ((FcHomeFolderWithPerm)layoutField.getIComponent()).getHomeDirectory();
				
				((FcHomeFolderWithPerm)layoutField.getIComponent()).setHomeDirectory(FcLayoutUtil.addUserNameInDirectoryPath(samAccountName,directoryPath));
			}
		}
	}

	public void setHomeDrive(String userValue) {
		homeDrive = userValue;
	}

	public void setHomeDirectory(String userValue) {
		homeDirectory = userValue;
	}

	public void setInheritPermissions(boolean userValue) {
		inheritPermissions = userValue;
	}
	
    public void setCreateShare(boolean userValue) {
		createShare = userValue;
	}


    public void setServerName(String userValue) {
		serverName = userValue;
	}


    public void setLocalDirPath(String userValue) {
		localDirPath = userValue;
	}

	/**
	 * A null argument is ignored, so the current list stays in place. A non-null list is stored as
	 * given, not copied.
	 */
	public void setFolderPermission(ArrayList<FcPermission> userValue) {
		if (userValue != null) {
			folderPermissions = userValue;
		}
	}
	
	public void setSharePermission(ArrayList<FcPermission> userValue) {
		if (userValue != null) {
			sharePermissions = userValue;
		}
	}

	public String getHomeDrive() {
		return homeDrive;
	}

	public String getHomeDirectory() {
		return homeDirectory;
	}

	public boolean getInheritPermissions() {
		return inheritPermissions;
	}
	
	public boolean getCreateShare() {
		return createShare;
	}

	public String getServerName() {
		return serverName;
	}

	public String getLocalDirPath() {
		return localDirPath;
	}

	public ArrayList<FcPermission> getFolderPermission() {
		return folderPermissions;
	}

	public ArrayList<FcPermission> getSharePermission() {
		return sharePermissions;
	}
	
	/**
	 * A null or empty drive means the directory is treated as a local path; any drive value makes
	 * this false.
	 */
	public boolean isLocalPathSelected() {
		try {
			if (getHomeDrive() == null || getHomeDrive().length() == 0) {
				return true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return false;
	}
	
	
	/**
	 * A blank input gives an empty multipleInput array. Otherwise "H:\\srv\share" splits at ':'
	 * into "H" and "\\srv\share". Because the second part's second character is '\', the value is
	 * checked as a remote path with drive "H:". "C:\Users\x" splits to "C" and "\Users\x", whose
	 * second character is 'U', so the whole trimmed string becomes the directory, is checked as a
	 * local path, and the drive stays "".
	 */
	public static JSONObject fillRuleValuesFormCSV(JSONObject fieldDetailJsonObj, String inputValue, Properties supportedProps) throws Exception {		
	    JSONObject fieldValuesObj = new JSONObject();
	    String value = inputValue;
		AdventNetResourceBundle rb = (AdventNetResourceBundle) supportedProps.get("rb");
		int lineNo = (Integer) supportedProps.get("lineNo");
		JSONArray multipleInput = new JSONArray();
	    if(!value.trim().equalsIgnoreCase("")){
	    	String[] valuelist = value.trim().split(":");
	    	String dirVal = "";
			String driveVal = "";
			// Splitting on every ':' means only the text between the first and second colon
			// becomes the directory.
			if(valuelist.length > 1 && valuelist[1].substring(1, 2).equals("\\")){
		    	dirVal = valuelist[1];
		    	driveVal = valuelist[0] +":";
		    	if(!FcValidation.isValidateRemotePath(dirVal.trim())){
		    		throw new Exception(MessageFormat.format(rb.getString("admp.mgmt.mgmt_rule_error.home_dir_error"), value, lineNo));
				}
	    	}else{
	    		dirVal = value.trim();
	    		if(!FcValidation.isValidateLocalPath(dirVal.trim())){
		    		throw new Exception(MessageFormat.format(rb.getString("admp.mgmt.mgmt_rule_error.home_dir_error"), value, lineNo));
				}
	    	}
			JSONObject multipleInputobj = new JSONObject();
			multipleInputobj.put("value", dirVal);
			multipleInputobj.put("label", "homeDirectory");
			multipleInputobj.put("isSelected", "true");
			multipleInput.put(multipleInputobj);
			
			JSONObject multipleInputobj1 = new JSONObject();
			multipleInputobj1.put("value", driveVal);
			multipleInputobj1.put("label", "homeDrive");
			multipleInputobj1.put("isSelected", "true");
			multipleInput.put(multipleInputobj1);
	    }
	    fieldValuesObj.put("isMultiple", "true");
	    fieldValuesObj.put("value", "");
	    fieldValuesObj.put("name", "");
	    fieldValuesObj.put("multipleInput", multipleInput);
	    return fieldValuesObj;
	}
	
	
	/**
	 * Rebuilds the single export string as drive followed by directory, both read from the first
	 * fieldValues entry. For example, "H:" and "\\srv\share" give "H:\\srv\share".
	 */
	public static Properties getValueForExport(JSONArray fieldValues, Properties supportedProps) {
		Properties fieldProp = new Properties();
		JSONObject fieldValueJson = (JSONObject)fieldValues.get(0);
		JSONArray multipleInput = (JSONArray)fieldValueJson.get("multipleInput");
		String homeDrive = "";
		String homeDirectory = "";
		for(Object multiInp : multipleInput){
			JSONObject multipleInputJson = (JSONObject) multiInp;
			if(((String)multipleInputJson.get("label")).equals("homeDirectory")){
				homeDirectory = (String) multipleInputJson.get("value");
			}
			if(((String)multipleInputJson.get("label")).equals("homeDrive")){
				homeDrive = (String) multipleInputJson.get("value");
			}
		}
	    fieldProp.put("value", (homeDrive+homeDirectory));
	    // URL-decodes the joined value, and the regex then turns each pair of backslashes into
	    // one; for example "\\srv" becomes "\srv". This second put replaces the first one.
	    fieldProp.put("value", URLDecoder.decode((String) fieldProp.get("value")).replaceAll("\\\\\\\\", "\\\\"));
		return fieldProp;
	}
	
	
	
}
