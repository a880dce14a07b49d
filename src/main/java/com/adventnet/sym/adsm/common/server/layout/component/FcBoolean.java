/*
 * Holds a three-state boolean form field as an Integer (1 true, 0 false, -1 unset) and moves it
 * between a layout table row, JSON, CSV columns, directory attribute values and rule conditions.
 * The init overloads take the value from a non-empty JSON object, or else from the
 * layoutDatatableName row keyed by the field's LAYOUT_FIELD_ID, either queried from persistence or
 * looked up in a supplied DataObject. addRow and updateRow write it back, and setAttributesToAD
 * and setValueForBulkDisplay render it on the field's first attribute as "true", "false", "" or
 * null. All methods read and write the single value field, so the order of calls decides which
 * source wins.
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
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FcBoolean extends Component {
	
	/**
	 * -1 is the unset marker tested by hasEmptyValue; values from the database, JSON or
	 * fillCustomValue are not limited to 0 and 1, and other integers render as "" in
	 * setAttributesToAD.
	 */
	private Integer value = -1;
	
	@Override
	public void init (FcLayoutField fcLayoutField) {
		// An empty JSON object makes the two-argument init read the stored row instead of client
		// data.
		init(fcLayoutField, new JSONObject());
	}
	
	@Override
	public void init(FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject){
		super.init(fcLayoutField);
		// Only an empty object means no client state; a non-empty one is used as is and the table
		// is not read.
		if(fcComponentJsonObject.length() == 0){
			Criteria cri = new Criteria(Column.getColumn(layoutDatatableName,"LAYOUT_FIELD_ID"),fcLayoutField.getLayoutFieldId(),0);
			try {
				DataObject dataObject =  CommonUtil.getPersistence().get(layoutDatatableName,cri);
				if(!dataObject.isEmpty()){
					Row r = dataObject.getFirstRow(layoutDatatableName);
					// With no matching row or on an exception the value stays at its previous
					// value, -1 for a fresh instance.
					value = (Integer) r.get("VALUE");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else{
			init(fcComponentJsonObject);
		}
		
	}
	
	@Override
	public void init(DataObject dataObject, FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject){
		// A null DataObject falls back to querying persistence directly.
		if(dataObject==null) {
            init(fcLayoutField, fcComponentJsonObject);
            return;
		}
		super.init(fcLayoutField);
		if(fcComponentJsonObject.length() == 0){
			Criteria cri = new Criteria(Column.getColumn(layoutDatatableName,"LAYOUT_FIELD_ID"),fcLayoutField.getLayoutFieldId(),0);
			try {
				// Looks the row up in the caller's already loaded DataObject instead of issuing a
				// new query.
				Row r = dataObject.getRow(layoutDatatableName,cri);
				if(r!=null) {
					value = (Integer)r.get("VALUE");
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}else{
			init(fcComponentJsonObject);
		}
	}
	
	@Override
	public void init(JSONObject fcComponentJsonObject){
		try{
			// getInt throws JSONException when "value" is missing or not numeric; the exception is
			// printed and the old value kept.
			value = fcComponentJsonObject.getInt("value");
		}catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public JSONObject serializeToJSONObject() {
		JSONObject fcBooleanJsonObject = new JSONObject();
		try{
			// Only value is written, which is the key init(JSONObject) reads back.
			fcBooleanJsonObject.put("value",value);
		}catch(JSONException e){
			e.printStackTrace();
		}
		return fcBooleanJsonObject;
	}
	
	@Override
	public void addRow(Row fcFieldRow,DataObject dataObj)throws DataAccessException{
		Row r = new Row(layoutDatatableName);
		r.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));
		// The unset marker -1 is stored as is, so a reload through init restores it.
		r.set("VALUE",value);
		dataObj.addRow(r);
	}
	
	@Override
	public boolean updateRow(FcLayoutField fcLayoutField,DataObject dataObj,Hashtable<Long,JSONObject> errorHandler,AdventNetResourceBundle rb)throws DataAccessException{
		// The FcLayoutFields row found by FIELD_ID supplies the LAYOUT_FIELD_ID that links to this
		// component's row.
		Criteria cri = new Criteria(Column.getColumn("FcLayoutFields","FIELD_ID"),fcLayoutField.getFieldId(),0);
		try {
			Row fieldsRow = dataObj.getRow("FcLayoutFields",cri);
			// A missing field row is reported in errorHandler under the field id and the update
			// returns false.
			if(fieldsRow==null) {
				JSONObject json = new JSONObject();			
				json.put("SEVERITY", "FIELD_UNAVAILABILITY");
				json.put("MESSAGE", "FIELD_UNAVAILABILITY");
				errorHandler.put(fcLayoutField.getFieldId(), json);
				return false;
			}
			
			cri = new Criteria(Column.getColumn(layoutDatatableName,"LAYOUT_FIELD_ID"),(Long) fieldsRow.get("LAYOUT_FIELD_ID"),0);
			Row r = dataObj.getRow(layoutDatatableName,cri);
			// A missing component row returns false without an errorHandler entry.
			if(r == null) {
				return false;
			}
			r.set("VALUE",value);
			dataObj.updateRow(r);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/*
	 * To check whether the client set an editable field because of selecting the user
	 */
	@Override
	public boolean isUserChangedValue(FcLayoutField toClientField){//this value with toClientField value (file loaded from AD)
		boolean returnValue=false;
		FcBoolean toClientC=(FcBoolean) toClientField.getIComponent();
		Integer toClientValue=toClientC.getValue();
		Integer fromClientValue=this.getValue();
		// Compared with equals, so two unset values (-1 and -1) count as unchanged.
		if(!fromClientValue.equals(toClientValue)){
			returnValue=true;
		}
		return returnValue;
	}
	
	@Override
	public void applyTemplate(FcLayoutField userDataField){//the field ,where applytemplate has to be done
		Long componentId=userDataField.getComponentId();
		// Only when the user field's component id is 17 does its value replace the template value;
		// otherwise the template value is kept.
		if(componentId == 17){
			FcBoolean userC=(FcBoolean) userDataField.getIComponent();
			Integer userValue=userC.getValue();
			logg.log(Level.INFO, " Apply Template User field update over the template value "+userValue);
			this.setValue(userValue);
		}
		
	}
		
	@Override
	public void setAttributesToAD(FcLayoutField fcLayoutField,boolean isModification){
		setAttributesToAD(fcLayoutField, isModification, null);
	}
	
	@Override
	public void setAttributesToAD(FcLayoutField fcLayoutField,boolean isModification,Properties configProps){
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		// Only the first attribute of the field is written.
		FcAttributes fcAttribute = fcAttributesList.get(0);
		
		//If the value is empty and this is not a modification, then set null
		if(!(isModification) && hasEmptyValue()){
			fcAttribute.setAttributeValue(null);
		}
		else if(getValue() == 0){
			fcAttribute.setAttributeValue("false");
		}else if(getValue() == 1){
			fcAttribute.setAttributeValue("true");
		}else{
			fcAttribute.setAttributeValue("");
		}
		
		// configProps is expected to carry the lists csvLdapNames and selectedLdapNames and the
		// booleans overrideTemplateConfig and clearIfEmpty.
		if(configProps != null){
			String ldapName = fcAttribute.getAttribLdapName();
			ArrayList csvLdapNames = (ArrayList) configProps.get("csvLdapNames");
			ArrayList selectedLdapNames = (ArrayList) configProps.get("selectedLdapNames");
			// Filtering applies only to attributes that appear as CSV columns.
			if(csvLdapNames.contains(ldapName)){
				if(!selectedLdapNames.contains(ldapName)){
					//This means the user has deselected this field
					dontUpdateAttributeInAD(fcAttribute);
				}else{
					boolean clearIfEmpty = fcLayoutField.getIsClearInADIfEmpty();
					boolean overrideTemplateConfig = (boolean) configProps.get("overrideTemplateConfig");
					if(overrideTemplateConfig){
						clearIfEmpty = (boolean) configProps.get("clearIfEmpty");
					}
					// An unset value with clearIfEmpty false is skipped so the directory keeps its
					// current value; with clearIfEmpty true the "" or null set above goes through.
					if(value == -1 && !clearIfEmpty){
						dontUpdateAttributeInAD(fcAttribute);
					}
				}
			}
		}
	}
	
	@Override
	public void setValueForBulkDisplay(FcLayoutField fcLayoutField, Properties prop){
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		boolean showInUI = false;
		// showInUI is true only for a CSV column whose field is neither hidden nor read-only.
		if(prop.get("csvLdapNames") != null){
			ArrayList csvLdapNames = (ArrayList) prop.get("csvLdapNames");
			if(csvLdapNames.contains(fcAttribute.getAttribLdapName())){
				if(!fcLayoutField.getIsHidden() && !fcLayoutField.getIsReadOnly()){
					showInUI = true;
				}
			}
		}
		
		
		// Values other than -1, 0 and 1 leave the attribute value unchanged here.
		if(!hasEmptyValue()){
			if(getValue() == 0){
				fcAttribute.setAttributeValue("false");
			}else if(getValue() == 1){
				fcAttribute.setAttributeValue("true");
			}
		}else{
			// An empty value shows as "" for an editable CSV column and as null otherwise.
			if(showInUI){
				fcAttribute.setAttributeValue("");
			}else{
				fcAttribute.setAttributeValue(null);
			}
		}
	}

	@Override
    public boolean fillValuesFromCSV(FcLayoutField fcLayoutField, Vector headerVector, Vector valueVector, ArrayList filledheaders, Properties prop) throws Exception {
		boolean isFilled = false;
    	ArrayList <FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
    	FcAttributes fcAttribute = fcAttributesList.get(0);
    	String ldapName = fcAttribute.getAttribLdapName();
		// Headers match case-insensitively and the loop does not stop, so if a header repeats the
		// last match sets the value and each match is added to filledheaders.
		for(int i =0;i < headerVector.size();i++){
			String headerLdapName = headerVector.get(i).toString();
			if(ldapName.equalsIgnoreCase(headerLdapName)){
				String val = valueVector.get(i).toString();
				// For example "TRUE" or "1" gives 1, "false" or "0" gives 0, and "yes" gives -1.
				if(val.equalsIgnoreCase("true") || val.equals("1")){
					value = 1;
				}else if(val.equalsIgnoreCase("false") || val.equals("0")){
					value = 0;
				}else{
					value = -1;
				}
				filledheaders.add(headerLdapName);
				isFilled = true;
			}
		}
		return isFilled;
    }
	
	@Override
	public void addRowForBulkMgmt(FcLayoutField fcLayoutField,DataObject dataObj,Long objectIndexId,Integer objectIndexType,Long templateCategoryId)throws DataAccessException{
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr = fcAttributesList.get(0);
		// Only custom fields produce a custom attribute row.
		if(fcLayoutField.getIsCustomField()){
			String setValue = "";
			if(value != -1){
				setValue = value.toString();
			}
			boolean isModification = FcLayoutUtil.isModifyObjectCategory(templateCategoryId);
			// On creation an unset value adds no row; on modification it is written as an empty
			// string.
			if(value != -1 || isModification){
				FcLayoutUtil.addCustomAttribRow(dataObj,templateCategoryId,fcAttr.getAttribLdapName(),setValue,objectIndexId,objectIndexType);
			}
		}
	}
	
	@Override
	public void fillCustomValue(FcLayoutField fcLayoutField,String ldapName,String value)throws DataAccessException{
		// Integer.valueOf throws NumberFormatException for non-numeric text, which is unchecked
		// and leaves this method.
		if(value != null && !value.equals("")){
			this.value = Integer.valueOf(value);
		}else{
			this.value = -1;
		}
	}

	public void setValue(Integer userValue) {
		this.value=userValue;
	}
	
	public Integer getValue(){
		return value;
	}

	@Override
	public boolean hasEmptyValue() {
		if(value == -1){
			return true;
		}
		return false;
	}

	@Override
	public void setValuesFromAD(FcLayoutField fcLayoutField,FcFormDataContainer adDataContainer,Properties valuesList,Properties prop,boolean showADValue) {
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();		
		FcAttributes fcAttribute = fcAttributesList.get(0);
		String ldapName = fcAttribute.getAttribLdapName();
		
		Integer templateValue = getValue();				
		// valuesList maps an attribute name to a list of strings, of which only the first is read.
		ArrayList valueList = (ArrayList) valuesList.get(ldapName);
		Integer adValue = null;
		
		if(valueList != null) {				
			try {
				String value = (String) valueList.get(0);					
				// "TRUE" and "FALSE" in any case map to 1 and 0; other text is parsed as an
				// integer, so "1" gives 1, "5" gives 5, and "yes" leaves adValue null.
				if("TRUE".equalsIgnoreCase(value)) {
					adValue = Integer.valueOf("1");
				}else if("FALSE".equalsIgnoreCase(value)) {
					adValue = Integer.valueOf("0");
				}else {
					adValue = Integer.valueOf(value);					
				}
			} catch (NumberFormatException ne) {
				System.out.println(" Boolean ldap attribute:"+ldapName+" contains other than 1,0,TRUE,FALSE in AD, We will not consider it for user modification");
				ne.printStackTrace();
				adValue = null;
			} catch (Exception e) {
				System.out.println(" Boolean ldap attribute:"+ldapName+" contains other than 1,0,TRUE,FALSE in AD, We will not consider it for user modification");
				adValue = null;
				e.printStackTrace();
			}					
		}
		if(adValue != null) {
			// The directory value goes into a clone stored in adDataContainer by field id, so this
			// component keeps its template value unless the branch below copies it.
			FcLayoutField adField = fcLayoutField.clone();
			((FcBoolean)adField.getIComponent()).setValue(adValue);
			adDataContainer.put(adField.getFieldId(), adField);
			if(showADValue){				
				// The directory value only fills an unset template value; a template value of 0 or
				// 1 is kept.
				if(templateValue.intValue() == -1){
					setValue(adValue);
				}
			}
		}
	}

	@Override
	public String getRuleFieldListDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt) {
		// Any value other than 1 or 0 shows the not-set text.
		if(value == 1){
			return rb.getString("admp.mgmt.fc_layout.component_text.true");
		}else if(value == 0){
			return rb.getString("admp.mgmt.fc_layout.component_text.false");
		}
		return rb.getString("admp.mgmt.fc_layout_common.text_not_set");
	}
	
	@Override
	public String getRuleFieldListDefaultDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt){
		return rb.getString("admp.mgmt.fc_layout_common.text_not_set");
	}
	
	@Override
	public void fillMgmtRuleValue(JSONObject valueObj){
		try {
			if (valueObj.has("fieldValues")) {
				JSONArray valueArray = valueObj.getJSONArray("fieldValues");
				// Only the first element of fieldValues is read; a parse failure is printed and
				// the value kept.
				JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
				AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
				if(!admpInput.getIsMultiple()){ 					// Boolean field can't have multiple values 
					value = Integer.parseInt(admpInput.getValue());
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean isConditionSatisfied(JSONObject valueObj,int matchCriteriaId){
		try {
			if (!valueObj.has("fieldValues")) {
				return false;
			}
			JSONArray valueArray = valueObj.getJSONArray("fieldValues");
			JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
			AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
			/* Boolean values can't contain multiple values */
			if(admpInput.getIsMultiple()){
				return false;
			}
			String dbValue = admpInput.getValue();
			// Only MATCH_CRITERIA_IS can succeed: value 1 with "1" matches, while "true" throws
			// NumberFormatException, which is caught so the method returns false.
			if(matchCriteriaId == FcExecuteActionConstants.MATCH_CRITERIA_IS && value.equals(Integer.parseInt(dbValue))){
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
}
