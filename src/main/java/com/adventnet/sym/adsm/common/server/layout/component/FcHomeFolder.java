/*
 * Holds a home drive and home directory pair for one layout field and moves it between JSON,
 * database rows, bulk-management tables, CSV columns, directory attribute values and rule display
 * text. The two strings are the component's only own state: each init, fill or set method
 * overwrites them, and the serialize, addRow, setAttributesToAD and display methods read them
 * back. Methods that take an FcLayoutField expect its attribute list to hold the drive attribute
 * at index 0 and the directory attribute at index 1. isUserChangedValue and applyTemplate cast
 * another field's component to FcHomeFolder, so both fields must carry this component type.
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

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FcHomeFolder extends Component {

	/**
	 * Starts as an empty string rather than null, so the equals and length calls in the display
	 * and comparison methods work before any init runs.
	 */
	private String homeDrive ="";
	private String homeDirectory="";
	
	public FcHomeFolder() {
		super();
	}
	
	@Override
	public void init(FcLayoutField fcLayoutField) {
		// Passes an empty JSON object, so this call reads no drive or directory values.
		init(fcLayoutField, new JSONObject());
	}

	@Override
	public void init(FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {
		try {
            Thread.dumpStack();
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

	@Override
	public void init(JSONObject fcComponentJsonObject) {
		try {
			// Each key is optional here and a missing key yields an empty string. In the
			// four-argument init a missing key throws instead.
			homeDrive = (fcComponentJsonObject.has("homeDrive")) ? fcComponentJsonObject.getString("homeDrive"):"";
			homeDirectory = (fcComponentJsonObject.has("homeDirectory")) ? fcComponentJsonObject.getString("homeDirectory"):"";
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void init(DataObject dataObject, FcLayoutField fcLayoutField,
			JSONObject fcComponentJsonObject) {
		super.init(fcLayoutField);
		// 1. check whether the requested data is in the json obj..
		// 2. if it is not in the json obj then get it from DB
		// 3. else if data in DB get it from dataObj
		// 4. else use default values
		if (fcComponentJsonObject.length() > 0) { // comp data in json obj
			// Any non-empty JSON object takes this branch even if it lacks these keys. getString
			// then throws JSONException, which is printed. A missing homeDrive leaves both fields
			// at their previous values, while a missing homeDirectory leaves only that field
			// unchanged.
			try {
				homeDrive = fcComponentJsonObject.getString("homeDrive");
				homeDirectory = fcComponentJsonObject.getString("homeDirectory");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (dataObject != null) { // comp data from DB
			Criteria cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), fcLayoutField.getLayoutFieldId(), 0);
			try {
				Row r = dataObject.getRow(layoutDatatableName, cri);
				// With no matching row the fields keep their current values, which are empty
				// strings on a fresh instance.
				if (r != null) {
					// Column values are cast directly, with no empty-string substitution as in
					// fillFromBulkLayoutTable, so a NULL column yields a null field.
					homeDirectory = (String) r.get("HOME_DIRECTORY");
					homeDrive = (String) r.get("HOME_DRIVE");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else { // default comp data
			try {
	            Thread.dumpStack();
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
		}
	}

	@Override
	public JSONObject serializeToJSONObject() {
		// The keys match those read by both JSON init overloads, so this output can be fed back to
		// restore the same pair.
		JSONObject fcHomeFolderJsonObject = new JSONObject();

		try {
			fcHomeFolderJsonObject.put("homeDrive", this.homeDrive);
			fcHomeFolderJsonObject.put("homeDirectory", this.homeDirectory);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return fcHomeFolderJsonObject;
	}
	
	@Override
	public void addRow(Row fcFieldRow, DataObject dataObj)
			throws DataAccessException {
		// The boxed 0 marks an ordinary copy and selects the first branch of the three-argument
		// overload.
		addRow(fcFieldRow, dataObj, (long)0);
	}
	
	@Override
	public void addRow(Row fcFieldRow, DataObject dataObj, Long crossCopyTemplateComponentId)
			throws DataAccessException {
		// The Long unboxes here, so a null id throws NullPointerException. For 0, a row keyed by
		// LAYOUT_FIELD_ID with the drive and directory is added to this component's own layout
		// table.
		if(crossCopyTemplateComponentId == 0L){//i.e., normal copy template - not for cross copy scenario
			Row r = new Row(layoutDatatableName);
			r.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));
			r.set("HOME_DRIVE", homeDrive);
			r.set("HOME_DIRECTORY", homeDirectory);
			dataObj.addRow(r);
		}
		else{
			// For a cross copy, the target component's forward location decides the write. Only a
			// FcTsHomeFolderWithPerm target gets a row, in its FcTsHomeFolderWithPermVals table;
			// any other target adds nothing.
			String dpClassName = FcDefaultLayout.getInstance().getComponentForwardLocation(crossCopyTemplateComponentId);
			if(dpClassName.equalsIgnoreCase("FcTsHomeFolderWithPerm")){
				FcTsHomeFolderWithPerm.addRowForCrossCopyTemplate(fcFieldRow, dataObj, "FcTsHomeFolderWithPermVals", this.homeDrive, this.homeDirectory);
			}
		}
	}
	
	/**
	 * Static, so a cross copy can write a home-folder row into a named table without an
	 * FcHomeFolder instance. It always adds a new row and never updates one.
	 */
	public static void addRowForCrossCopyTemplate(Row fcFieldRow, DataObject dataObj, String argLayoutTableName, String argHomeDrive, String argHomeDirectory)
			throws DataAccessException {
		Row r = new Row(argLayoutTableName);
		r.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));
		r.set("HOME_DRIVE", argHomeDrive);
		r.set("HOME_DIRECTORY", argHomeDirectory);
		dataObj.addRow(r);
	}

	@Override
	public boolean isUserChangedValue(FcLayoutField toClientField) {
		// The directory is compared first, ignoring case, and the drive is checked only when the
		// directories match. Example: "\\srv\a" against "\\SRV\A" with drives "H:" and "G:" passes
		// the directory check and returns true through the drive check.
		boolean returnValue = false;
		FcHomeFolder toClientC = (FcHomeFolder) toClientField.getIComponent();
		String toClientHDirectory = toClientC.getHomeDirectory();
		String fromClientHDirectory = getHomeDirectory();
		if (!(toClientHDirectory.equalsIgnoreCase(fromClientHDirectory))) {
			returnValue = true;
		} else {
			String toClientHDrive = toClientC.getHomeDrive();
			String fromClientHDrive = getHomeDrive();
            if(!(toClientHDrive.equalsIgnoreCase(fromClientHDrive))) {
				returnValue = true;
            }
		}
		return returnValue;
	}

	@Override
	public void applyTemplate(FcLayoutField userDataField) {
		Long componentId = userDataField.getComponentId();
		// If componentId = 21 force apply else do nothing
		if (componentId.intValue() == 21) {
			// Do force apply
			FcHomeFolder userC = (FcHomeFolder) userDataField.getIComponent();
			// The cast requires the user field to carry an FcHomeFolder component. Both values are
			// replaced even when the user's values are empty.
			setHomeDrive(userC.getHomeDrive());
			setHomeDirectory(userC.getHomeDirectory());

			logg.log(Level.INFO, " Apply Template User field update over the template value " + getHomeDirectory());
		}
	}

	@Override
	public boolean hasEmptyValue() {
		// Only the directory decides emptiness, so a drive such as "H:" with an empty directory
		// still counts as empty.
		if (getHomeDirectory().length() == 0) {
			return true;
		}
		return false;
	}

	@Override
	public Object getValueForValidation() {
		// Returns a fresh JSON object with the same two keys as serializeToJSONObject.
		JSONObject json = new JSONObject();
		try {
			json.put("homeDrive", homeDrive);
			json.put("homeDirectory", homeDirectory);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json;
	}

	@Override
	public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification) {
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		// Index 0 must be the drive attribute and index 1 the directory attribute; a list with
		// fewer than two entries throws IndexOutOfBoundsException.
		FcAttributes hDrivefcAttribute = fcAttributesList.get(0);
		FcAttributes hDirfcAttribute = fcAttributesList.get(1);
		
		// On creation an empty home directory clears both attributes
		if(isModification || !hasEmptyValue()) {
			// On modification the current values are sent unchanged, so an empty directory goes
			// out as an empty string rather than null.
			hDrivefcAttribute.setAttributeValue(getHomeDrive());
			hDirfcAttribute.setAttributeValue(getHomeDirectory());
		} else {
			hDrivefcAttribute.setAttributeValue(null);
			hDirfcAttribute.setAttributeValue(null);
		}
	}
	
	@Override
	public void setValueForBulkDisplay(FcLayoutField fcLayoutField, Properties prop) {
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField
				.getFcAttributeList();
		FcAttributes hDrivefcAttribute = fcAttributesList.get(0);
		FcAttributes hDirfcAttribute = fcAttributesList.get(1);
		
		// Unlike setAttributesToAD, an empty drive leaves the drive attribute untouched here. A
		// drive value already on that attribute therefore survives when only a directory is
		// present.
		if(!this.hasEmptyValue()) {
			if(homeDrive != null && !homeDrive.equals("")) {
				hDrivefcAttribute.setAttributeValue(getHomeDrive());
			}
			hDirfcAttribute.setAttributeValue(getHomeDirectory());
		} else {
			hDrivefcAttribute.setAttributeValue(null);
			hDirfcAttribute.setAttributeValue(null);
		}
	}
	
	@Override
	public boolean fillValuesFromCSV(FcLayoutField fcLayoutField, Vector headerVector, Vector valueVector, ArrayList filledheaders, Properties prop)
	throws Exception {
	boolean isFilled = false;

	ArrayList<FcAttributes> fcAttributesList = fcLayoutField
			.getFcAttributeList();
	FcAttributes fcAttr_homeDrive = fcAttributesList.get(0);
	FcAttributes fcAttr_homeDirectory = fcAttributesList.get(1);

	String ldapName_drive = fcAttr_homeDrive.getAttribLdapName();
	String ldapName_directory = fcAttr_homeDirectory.getAttribLdapName();

	// Walks the CSV headers by position and takes the value at the same index, so valueVector must
	// be at least as long as headerVector. Matching ignores case, and a repeated header overwrites
	// the earlier value, so the last one wins.
	for (int i = 0; i < headerVector.size(); i++) {
		String headerLdapName = headerVector.get(i).toString(); // headers from csv

		// Checking the csv headers whether it matches FC header
		if (ldapName_drive.equalsIgnoreCase(headerLdapName)) {
			homeDrive = valueVector.get(i).toString();
			isFilled=true;
		} else if (ldapName_directory.equalsIgnoreCase(headerLdapName)) {
			homeDirectory = valueVector.get(i).toString();
			isFilled=true;
		}
	}
	// When either column matched, both LDAP names are recorded as filled. A CSV with only a
	// directory column therefore also marks the drive header as handled, and homeDrive keeps its
	// prior value.
	if (isFilled == true) {
		filledheaders.add(ldapName_drive);
		filledheaders.add(ldapName_directory);
	}
	return isFilled;
}

	@Override
	public void addRowForBulkMgmt(FcLayoutField fcLayoutField,
			DataObject dataObj, Long objectIndexId, Integer objectIndexType, Long templateCategoryId)
			throws DataAccessException {
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr_homeDrive= fcAttributesList.get(0);
		FcAttributes fcAttr_homeDirectory = fcAttributesList.get(1);
		Row row = null;
		// Custom fields and a null directory skip the bulk table entirely. The table name comes
		// only from the drive attribute, so both columns are written to that one table.
		if(!fcLayoutField.getIsCustomField() && homeDirectory != null) {
			String bulkLayoutTableName = fcAttr_homeDrive.getBulkLayoutTableName();
			if(bulkLayoutTableName != null && !bulkLayoutTableName.equals("")){
				// Looks up the row for this object index id and type. When none exists, a new row
				// keyed by them is added before the columns are set, so fields sharing the table
				// write into one row per object.
				row = FcLayoutUtil.getObjectIndexRow(dataObj, bulkLayoutTableName, objectIndexId, objectIndexType);
				
				if(row == null) {
					row = new Row(bulkLayoutTableName);
					row.set("OBJECT_INDEX_ID",objectIndexId);
					row.set("OBJECT_INDEX_TYPE",objectIndexType);					
					dataObj.addRow(row);
				}
				
				row.set(fcAttr_homeDrive.getAttribColumnName(),homeDrive);
				row.set(fcAttr_homeDirectory.getAttribColumnName(),homeDirectory);
				// updateRow also runs for a freshly added row, writing the two column values into
				// the data object.
				dataObj.updateRow(row);
			}
		}
			
	}
	
	@Override
	public boolean fillFromBulkLayoutTable(FcLayoutField fcLayoutField, DataObject dataObj, Long templateCategoryId, Properties prop) throws DataAccessException {
		boolean hasValue=false;
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField
		.getFcAttributeList();

		FcAttributes fcAttr_homeDrive = fcAttributesList.get(0);
		FcAttributes fcAttr_homeDirectory = fcAttributesList.get(1);

		String bulkLayoutTableName = fcAttr_homeDrive.getBulkLayoutTableName();

		if(bulkLayoutTableName != null && !bulkLayoutTableName.equals("")){			
			// An empty data object, or one without the bulk table, returns false and leaves the
			// current values in place.
			if(dataObj.isEmpty() || !dataObj.containsTable(bulkLayoutTableName)) {
				return false;
			}
			Row row = dataObj.getFirstRow(bulkLayoutTableName);
			if(row != null) {
				// hasValue is true when either column is non-null. NULL columns become empty
				// strings, so neither field is null after this step. Only the first row of the
				// table is read.
				if(row.get(fcAttr_homeDrive.getAttribColumnName()) != null || row.get(fcAttr_homeDirectory.getAttribColumnName()) != null)
					hasValue=true;
				homeDrive = row.get(fcAttr_homeDrive.getAttribColumnName()) == null ? "" : (String)row.get(fcAttr_homeDrive.getAttribColumnName());
				homeDirectory = row.get(fcAttr_homeDirectory.getAttribColumnName()) == null ? "" : (String)row.get(fcAttr_homeDirectory.getAttribColumnName());
			}
		}
		return hasValue;
	}

	@Override
	public void setValuesFromAD(FcLayoutField fcLayoutField,
			FcFormDataContainer adDataContainer, Properties valuesList,
			Properties prop, boolean showADValue) {
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField
				.getFcAttributeList();
		FcAttributes fcAttr_homeDrive = fcAttributesList.get(0);
		FcAttributes fcAttr_homeDirectory = fcAttributesList.get(1);

		String ldapName_drive = fcAttr_homeDrive.getAttribLdapName();
		String ldapName_directory = fcAttr_homeDirectory.getAttribLdapName();

		// The values list maps an LDAP name to a list of values, and only the first entry of each
		// list is used.
		ArrayList driveList = (ArrayList) valuesList.get(ldapName_drive);
		ArrayList directoryList = (ArrayList) valuesList.get(ldapName_directory);
		
		// Nothing happens when the directory attribute is absent, even if a drive is present. The
		// drive is trimmed and upper-cased, so " h: " becomes "H:".
		if(directoryList != null) {
			String adHomeDrive = "";
			if(driveList != null) {
				adHomeDrive = (String) driveList.get(0);
				adHomeDrive = adHomeDrive.trim().toUpperCase();
			}
			String adHomeDirectory = (String) directoryList.get(0);

			// The cloned field's component receives the AD values and is stored in the container
			// under the field id.
			FcLayoutField adField = fcLayoutField.clone();
			((FcHomeFolder)adField.getIComponent()).setHomeDrive(adHomeDrive);
			((FcHomeFolder)adField.getIComponent()).setHomeDirectory(adHomeDirectory);
			adDataContainer.put(adField.getFieldId(), adField);
			// AD values fill this component only when showADValue is set and it has no directory
			// yet. A blank AD drive does not overwrite the current drive.
			if(showADValue && (getHomeDirectory() == null || getHomeDirectory().equals("")))
			{
				this.setHomeDirectory(adHomeDirectory);
				if(adHomeDrive.trim().length() > 0)
				{
					this.setHomeDrive(adHomeDrive);
				}
			}
		}
	}

	@Override
	public void fillMgmtRuleValue(JSONObject valueObj) {
		try {
			if(valueObj.has("fieldValues")){
				JSONArray valueArray = valueObj.getJSONArray("fieldValues");
				// Only the first entry of fieldValues is read. For multiple input both fields are
				// reset to empty first, so a label missing from the options leaves that field
				// empty. Labels match case-insensitively, and non-multiple input changes nothing.
				JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
				AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
				if(admpInput.getIsMultiple()) {
					homeDrive = "";
					homeDirectory = "";
					ArrayList<FcOption> fcOptionList = admpInput.getMultipleInput();
					for(FcOption fcOption:fcOptionList) {
						if(fcOption.getLabel().equalsIgnoreCase("homeDrive")) {
							homeDrive = fcOption.getValue();
						} else if(fcOption.getLabel().equalsIgnoreCase("homeDirectory")) {
							homeDirectory = fcOption.getValue();
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public ArrayList<AdmpInput> getAdmpInputList() {
		// there is no need to implement this method for Home folder
		ArrayList<AdmpInput> admpInputList = new ArrayList<AdmpInput>();
		// Always returns a new empty list.
		return admpInputList;
	}

	@Override
	public boolean isConditionSatisfied(JSONObject valueObj, int matchCriteriaId) {
		//no need to implement this method for Home folder
		return false;
	}

	@Override
	public String getRuleFieldListDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt) {
		String returnValue = "";
		// An empty directory falls back to the default text even when a drive is set. The drive
		// text is appended after a single space only when both values are non-empty.
		if(this.homeDirectory.equals("")) {
			returnValue=getRuleFieldListDefaultDisplayValue(rb, canAddHelpTxt);
			
		} else {
			//display in the format <Location: <Home directory> Drive: <Drive>>
			//e.g. Location: \\abc\def Drive: F:
			returnValue = MessageFormat.format(rb.getString("admp.mgmt.fc_layout.component_text.home_directory"),this.homeDirectory);
			if(!this.homeDrive.equals("")) {
				returnValue = returnValue + " " +  MessageFormat.format(rb.getString("admp.mgmt.fc_layout.component_text.home_drive"),this.homeDrive);
			}
		}
		return returnValue;
	}

	@Override
	public String getRuleFieldListDefaultDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt) {
		//return resource string "Not specified" here
		//its returns text "Not specified. This will make the attribute to empty"
		String returnValue = rb.getString("admp.mgmt.fc_layout.component_text.no_value_specified");
		// The help text is appended after three spaces.
		if(canAddHelpTxt) {
			returnValue = returnValue + "   " + rb.getString("admp.mgmt.fc_layout.component_text.this_will_make_attribute_empty_in_ad");
		}
		return returnValue;
		
	}

	/**
	 * Called by applyTemplate and setValuesFromAD to overwrite the drive without any checks; null
	 * is accepted.
	 */
	protected void setHomeDrive(String userValue) {
		this.homeDrive = userValue;
	}

	protected void setHomeDirectory(String userValue) {
		this.homeDirectory = userValue;
	}

	/**
	 * @return the homeDrive
	 */
	public String getHomeDrive() {
		return homeDrive;
	}

	/**
	 * @return the homeDirectory
	 */
	public String getHomeDirectory() {
		return homeDirectory;
	}
	
	/**
	 * True when the drive is null or empty, meaning only a directory location is set. If an
	 * exception is caught, the method returns false.
	 */
	public boolean isLocalPathSelected(){
		try {
			if (getHomeDrive() == null || getHomeDrive().length()==0 )
				return true;
			else
				return false;
		} catch(Exception ex){
			ex.printStackTrace();
			return false;
		}
	}
}
