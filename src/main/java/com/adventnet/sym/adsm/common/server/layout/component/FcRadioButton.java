/*
 * Models a single-choice form field and moves its one selected value between the form, directory
 * attributes, CSV bulk import and bulk-management database rows. Its options are the fcOptionList
 * inherited from FcMultipleSelection. The outward paths (setAttributesToAD,
 * setValueForBulkDisplay, addRowForBulkMgmt) write the value of the first selected option into the
 * first FcAttributes of the layout field, or null when nothing is selected. The inward paths
 * (fillValuesFromCSV, setValuesFromAD) select the option whose value exactly equals the incoming
 * string and deselect all the others. fillValuesFromCSV sets the defaultValueUserInput flag that
 * addRowForBulkMgmt reads later, and the mail-enabled-security flag taken from directory data is
 * carried in the JSON serialization.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;

import java.util.ArrayList;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FcRadioButton extends FcMultipleSelection {


	/**
	 * Set by fillValuesFromCSV when an imported cell equal to "-1" matches an option, and never
	 * cleared here. It lets addRowForBulkMgmt write a row even when hasEmptyValue reports no
	 * selection.
	 */
	private boolean defaultValueUserInput = false;
	/**
	 * Set to true only when the directory's RecipientTypeDetails is MailUniversalSecurityGroup
	 * (see setValuesFromAD), and emitted by serializeToJSONObject.
	 */
	private boolean isMailEnabledSecurity = false;

	/**
	 * Delegates with an empty JSON object, so loading the options is left entirely to
	 * FcMultipleSelection.
	 */
	public void init(FcLayoutField fcLayoutField){

		init(fcLayoutField, new JSONObject()); 

	}

	public void init(FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject){

		super.init(fcLayoutField, fcComponentJsonObject);


	}

	public void init(DataObject dataObject, FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject){

		super.init(dataObject, fcLayoutField, fcComponentJsonObject);

	}

	/**
	 * Produces {"FcOption": [...], "isMailEnabledSecurity": flag}, with the options in list order.
	 * A JSONException is only printed, so the caller may get an object that lacks one or both
	 * keys.
	 */
	public JSONObject serializeToJSONObject(){


		JSONObject fcRadioButtonJsonObject = new JSONObject();

		try {

			JSONArray fcOptionArray = new JSONArray();
			for(int i=0; i<fcOptionList.size(); i++){

				FcOption fcOption = fcOptionList.get(i);
				JSONObject fcOptionJsonObject = fcOption.serializeToJSONObject();
				fcOptionArray.put(fcOptionJsonObject);

			}


			fcRadioButtonJsonObject.put("FcOption", fcOptionArray);

			fcRadioButtonJsonObject.put("isMailEnabledSecurity", this.isMailEnabledSecurity);
			

		} catch (JSONException e) {

			e.printStackTrace();
		}

		return fcRadioButtonJsonObject;

	}

	public void applyTemplate(FcLayoutField userDataField) 
	{
		Long componentId = userDataField.getComponentId();
		// Only a user field whose component id is 5 is treated as an FcRadioButton. Any other id
		// leaves the template's options untouched and also keeps the cast below from running.
		if(componentId.intValue() == 5)
		{
			FcRadioButton userC = (FcRadioButton) userDataField.getIComponent();
			ArrayList<FcOption> userValue = userC.getFcOptionList();
			logg.log(Level.INFO, " User Value updated over the template value for FcRadioButton ");
			// Replaces the template options with the user's list, selections included.
			this.setFcOptionList(userValue);
		}
	}
	
	//Setting Value to be updated in AD
	public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification){

		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList(); 
		FcAttributes fcAttribute = fcAttributesList.get(0);
		FcOption option;
		String value = "";

		// A modification always writes a value. If no option is selected, the value stays the
		// empty string, unlike the null that is written for an unmodified empty field.
		if( isModification || !this.hasEmptyValue() ) {

			for(int i=0; i<fcOptionList.size(); i++){

				option = fcOptionList.get(i);
				// Only the first selected option is used; any later selected options are ignored.
				if(option.getIsSelected()){		
					value = option.getValue();
					break;
				}

			}
			fcAttribute.setAttributeValue(value);
		} else{
			fcAttribute.setAttributeValue(null);
		}
		
	}

	/**
	 * Works like setAttributesToAD without the modification case, so an empty selection always
	 * yields null.
	 */
	public void setValueForBulkDisplay(FcLayoutField fcLayoutField, Properties prop){

		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList(); 
		FcAttributes fcAttribute = fcAttributesList.get(0);
		FcOption option;

		if(!this.hasEmptyValue()) {
		for(int i=0; i<fcOptionList.size(); i++){

			option = fcOptionList.get(i);
			if(option.getIsSelected()){		
				fcAttribute.setAttributeValue(option.getValue());
				break;
			}

		}
		}else{
			fcAttribute.setAttributeValue(null);
		}
	}
	
	public boolean fillValuesFromCSV(FcLayoutField fcLayoutField, Vector headerVector, Vector valueVector, ArrayList filledheaders, Properties prop) throws Exception {

		boolean isFilled = false;

		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList(); 
		FcAttributes fcAttribute = fcAttributesList.get(0);
		String ldapName = fcAttribute.getAttribLdapName();

		for(int i=0; i<headerVector.size(); i++){

			String headerLdapName = headerVector.get(i).toString();

			// Header names are compared case-insensitively with the first attribute's LDAP name.
			// If several columns match, each is applied in turn and the last one decides the
			// selection.
			if(ldapName.equalsIgnoreCase(headerLdapName)){

				String value = valueVector.get(i).toString();
				FcOption fcOption;

				for(int j=0; j<this.getFcOptionList().size(); j++){

					fcOption = this.getFcOptionList().get(j);
					// The match is exact and case-sensitive. A cell that matches no option, such
					// as "yes" against options "Yes" and "No", leaves every option deselected.
					if(fcOption.getValue().equals(value)){
						fcOption.setIsSelected(true);
						if(value.equals("-1")){
							defaultValueUserInput = true;
						}
					}else{
						fcOption.setIsSelected(false);

					}

				}

				// The header is added once for each matching column, which tells the caller that
				// this column was consumed.
				filledheaders.add(headerLdapName);
				isFilled = true;

			}

		}

		return isFilled;
	}

	public void addRowForBulkMgmt(FcLayoutField fcLayoutField, DataObject dataObj, Long objectIndexId, Integer objectIndexType, Long templateCategoryId) throws DataAccessException{

		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList(); 
		FcAttributes fcAttr = fcAttributesList.get(0);
		// Custom fields are never written here. A non-custom field is written when an option is
		// selected or when a "-1" cell was imported.
		if(!fcLayoutField.getIsCustomField() && ((!this.hasEmptyValue()) || (this.defaultValueUserInput == true))){
			String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
			if(bulkLayoutTableName != null && !bulkLayoutTableName.equals("")) {

				// Reuses the row already in dataObj for this object index id and type, so several
				// fields share one row per object. A new row is added only when none exists.
				Row row = FcLayoutUtil.getObjectIndexRow(dataObj, bulkLayoutTableName, objectIndexId, objectIndexType);
				if(row == null){

					row = new Row(bulkLayoutTableName);
					row.set("OBJECT_INDEX_ID", objectIndexId);
					row.set("OBJECT_INDEX_TYPE", objectIndexType);
					dataObj.addRow(row);

				}

				FcOption option;

				for(int i=0; i<fcOptionList.size(); i++){

					option = fcOptionList.get(i);
					if(option.getIsSelected()){		
						row.set(fcAttr.getAttribColumnName(), option.getValue());
						break;
					}
				}


				// This runs for new rows too; if nothing is selected, the column is left as it
				// was.
				dataObj.updateRow(row);
			}
		}

	}

	public void setValuesFromAD(FcLayoutField fcLayoutField, FcFormDataContainer adDataContainer, Properties valuesList, Properties prop, boolean showADValue){

		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList(); 
		FcAttributes fcAttr = fcAttributesList.get(0);
		// valuesList maps an LDAP name to an ArrayList of values, and only the first entry is
		// used. If the name is missing, neither this component nor the container changes.
		ArrayList valueList = (ArrayList)valuesList.get(fcAttr.getAttribLdapName());
		boolean isMailEnabled = false;
		
		if(valueList != null){

			String value = (String)valueList.get(0);
			// Working on a clone keeps the directory view separate from the form's own options
			// unless showADValue asks to merge them.
			FcLayoutField adField = fcLayoutField.clone();
			// This is the clone's option list, so the selection below changes this component
			// only when showADValue is true.
			ArrayList<FcOption> adValueList = ((FcRadioButton)adField.getIComponent()).getFcOptionList();


			for(int i=0; i<adValueList.size(); i++){

				// Selects the option whose value equals the directory value exactly; if nothing
				// matches, every option ends up deselected.
				if((adValueList.get(i).getValue()).equals(value)){
					adValueList.get(i).setIsSelected(true);
				}else{
					adValueList.get(i).setIsSelected(false);

				}

			}
			((FcRadioButton)adField.getIComponent()).setFcOptionList(adValueList);

			ArrayList recipientTypeDetailsList = (ArrayList)valuesList.get("RecipientTypeDetails");
			if(recipientTypeDetailsList != null){
				String recipientTypeDetails = (String)recipientTypeDetailsList.get(0);
				// The comparison ignores case. For any other recipient type this method does not
				// set the clone's flag.
				if(recipientTypeDetails.equalsIgnoreCase("MailUniversalSecurityGroup")){
					isMailEnabled = true;
					((FcRadioButton)adField.getIComponent()).setIsMailEnabledSecurity(isMailEnabled);
				}
			}
			
			// The directory copy is stored under the field id whether or not showADValue is set.
			adDataContainer.put(adField.getFieldId(), adField);

			// To show or hide AD value in UI
			if(showADValue){
				// Copies the directory selection and mail flag onto this component for display.
				// isMailEnabled stays false unless the recipient type matched.
				setFcOptionList( adValueList );
				setIsMailEnabledSecurity(isMailEnabled);
			}
		}

	}


	public boolean isUserChangedValue(FcLayoutField toClientField){		

		FcRadioButton toClientC = (FcRadioButton)toClientField.getIComponent();

		ArrayList<FcOption> toClientValue = toClientC.getFcOptionList(); 
		ArrayList<FcOption> fromClientValue = this.getFcOptionList();

		// Options are compared by position, so the same options in a different order count as a
		// change, e.g. [A selected, B] against [B, A selected].
		if(toClientValue.size() != fromClientValue.size()){
			return true;
		}

		for(int i=0; i<toClientValue.size(); i++){

			FcOption toClientObj = toClientValue.get(i);
			FcOption fromClientObj = fromClientValue.get(i);

			if(!toClientObj.getValue().equals(fromClientObj.getValue())){
				return true;
			}

			if(toClientObj.getIsSelected() != fromClientObj.getIsSelected()){
				return true;
			}

		}

		return false;

	} 

	/**
	 * True when no option is selected, which includes an empty list.
	 */
	public boolean hasEmptyValue(){
		for(FcOption fcOption : getFcOptionList())
		{
			if(fcOption.getIsSelected()){
				return false;		
			}
		}

		return true;
	}

	/**
	 * Returns the label of the first selected option, or the localized no-option text when nothing
	 * is selected.
	 */
	public String getRuleFieldListDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt)
	{
		for(FcOption fcOption : getFcOptionList())
		{
			if(fcOption.getIsSelected())
			{
				return fcOption.getLabel();	
			}
		}

		return getRuleFieldListDefaultDisplayValue(rb, canAddHelpTxt);
	}

	public String getRuleFieldListDefaultDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt)
	{
		return rb.getString("admp.mgmt.fc_layout.radio_btn_no_option");
	}
	
	public void setIsMailEnabledSecurity(boolean isMailEnabled){
		this.isMailEnabledSecurity = isMailEnabled;
	}
	
	public boolean getIsMailEnabledSecurity(){
		return this.isMailEnabledSecurity;
	}
}
