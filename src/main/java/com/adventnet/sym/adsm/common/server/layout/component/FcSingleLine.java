/*
 * Models a single-line text field of a form layout, holding its text value, length bounds and grey
 * placeholder text. State is loaded from a layout table row or from a JSON object, and is written
 * back through serializeToJSONObject, addRow and updateRow. Other methods copy the value in from
 * templates, CSV columns, bulk tables, directory values and rule inputs, and copy it out to the
 * field's first attribute for directory writes. The same value also drives rule matching and the
 * building of database Criteria, search-engine queries and LDAP filter strings. The
 * defaultValueUserInput flag marks an empty value as intended, which changes what hasEmptyValue
 * reports.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.elasticsearch.ESQueryBuilder;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcDefaultLayout;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.reports.filter.ColumnFilterHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.calvodex.ads.fw.util.StrUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FcSingleLine extends Component {
	private Integer minLength = 1; //MINLEN
	private Integer maxLength = 255; //MAXLEN
	/**
	 * Starts as empty text; setValue ignores null, so updates through it keep the previous text.
	 */
	String value = ""; //VALUE
	private String greyText = "";//GREY_TEXT
	/**
	 * When true, an empty value counts as deliberately entered and hasEmptyValue returns false. It
	 * is set by JSON init, isUserChangedValue and fillValuesFromCSV, and it is serialized to JSON
	 * but not stored by addRow or updateRow.
	 */
	private boolean defaultValueUserInput = false;//for include in template
	
	public FcSingleLine() {
	}

	@Override
	public void init(FcLayoutField fcLayoutField) {
		// An empty JSON object sends the two-argument init down the table-lookup path.
		init(fcLayoutField, new JSONObject());
	}

	@Override
	public void init(FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {
		super.init(fcLayoutField);
		// Empty JSON means read from the layout table; otherwise the JSON wins and no query runs.
		if(fcComponentJsonObject.length() == 0){
			Criteria cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), fcLayoutField.getLayoutFieldId(),QueryConstants.EQUAL);

			try {
				DataObject dataObject = (DataObject) CommonUtil.getPersistence().get(layoutDatatableName, cri);
				if (!dataObject.isEmpty()) {
					// Only the first matching row is used, and null columns fall back to the
					// defaults, e.g. a null MAXLEN gives 255. If no row exists, the fields keep
					// their current values.
					Row r = (Row) dataObject.getFirstRow(layoutDatatableName);
	
					value = (r.get("VALUE") != null) ? (String)r.get("VALUE") : "";
					minLength = (r.get("MINLEN") != null) ? (Integer)r.get("MINLEN") : 1;
					maxLength = (r.get("MAXLEN") != null) ? (Integer)r.get("MAXLEN") : 255;
					setGreyText((r.get("GREY_TEXT") != null) ? (String) r.get("GREY_TEXT") : "" );
				}
			} catch (Exception e) {
				// Any failure is printed and the fields keep what they had.
				e.printStackTrace();
			}
		}else{
			init(fcComponentJsonObject);
		}
	}

	@Override
	public void init(DataObject dataObject, FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {
		// A null DataObject falls back to querying persistence directly.
		if(dataObject == null){
			init(fcLayoutField, fcComponentJsonObject);
			return;
		}
		
		super.init(fcLayoutField);
		if(fcComponentJsonObject.length() == 0){
			Criteria cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), fcLayoutField.getLayoutFieldId(),QueryConstants.EQUAL);
			try {
				// Looks the row up in the already-loaded DataObject instead of querying
				// persistence; a missing row leaves the fields unchanged.
				Row r = (Row) dataObject.getRow(layoutDatatableName, cri);
				if (r != null) {
					value = (r.get("VALUE") != null) ? (String)r.get("VALUE") : "";
					minLength = (r.get("MINLEN") != null) ? (Integer)r.get("MINLEN") : 1;
					maxLength = (r.get("MAXLEN") != null) ? (Integer)r.get("MAXLEN") : 255;
					setGreyText((r.get("GREY_TEXT") != null) ? (String) r.get("GREY_TEXT") : "" );
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else{
			init(fcComponentJsonObject);
		}
	}

	@Override
	public void init(JSONObject fcComponentJsonObject) {
		try {
			// getString and getInt throw JSONException when a key is missing. Because the
			// assignments run in order, keys read before the missing one are applied and the rest
			// keep their prior values.
			value = fcComponentJsonObject.getString("value");
			minLength = fcComponentJsonObject.getInt("minLength");
			maxLength = fcComponentJsonObject.getInt("maxLength");
			greyText = fcComponentJsonObject.getString("greyText");
			// The flag is optional; when it is absent, the current setting stays.
			if(fcComponentJsonObject.has("defaultValueUserInput")) {
				defaultValueUserInput = fcComponentJsonObject.getBoolean("defaultValueUserInput");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public JSONObject serializeToJSONObject() {
		// Writes all five fields under the same keys that init(JSONObject) reads, so the output
		// can be fed back into it.
		JSONObject fcSingleLineJsonObject = new JSONObject();
		try {
			fcSingleLineJsonObject.put("value", value);
			fcSingleLineJsonObject.put("minLength", minLength);
			fcSingleLineJsonObject.put("maxLength", maxLength);
			fcSingleLineJsonObject.put("greyText", greyText);
			fcSingleLineJsonObject.put("defaultValueUserInput", defaultValueUserInput);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return fcSingleLineJsonObject;
	}

	@Override
	public void addRow(Row fcFieldRow, DataObject dataObj ) throws DataAccessException {
		// Zero means no cross-copy template component.
		addRow(fcFieldRow,dataObj,0L);
	}

	@Override
	public void addRow(Row fcFieldRow, DataObject dataObj, Long crossCopyTemplateComponentId) throws DataAccessException {
		// Normal case: one new layout row keyed by the field row's LAYOUT_FIELD_ID, carrying the
		// current settings.
		if(crossCopyTemplateComponentId==0L){
			Row r = new Row(layoutDatatableName);
			r.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));
			r.set("VALUE", value);
			r.set("MINLEN", minLength);
			r.set("MAXLEN", maxLength);
			r.set("GREY_TEXT", greyText);
			dataObj.addRow(r);
		}else{
			// Otherwise the other component's class name picks the target. Only the two
			// profile-path names produce a row, and they receive just the value with default
			// bounds; any other name adds nothing.
			String dpClassName = FcDefaultLayout.getInstance().getComponentForwardLocation(crossCopyTemplateComponentId);
			if(dpClassName.equalsIgnoreCase("FcProfilePathWithPerm")){
				FcProfilePathWithPerm.addRowForCrossCopyTemplate(fcFieldRow, dataObj,"FcProfilePathWithPermVals",value);
			}
			if(dpClassName.equalsIgnoreCase("FcTsProfilePathWithPerm")){
				FcTsProfilePathWithPerm.addRowForCrossCopyTemplate(fcFieldRow, dataObj,"FcTsProfilePathWithPermVals",value);
			}

		}
	}
	
	/**
	 * Writes a row to the named table with the given value and the fixed defaults 1, 255 and empty
	 * grey text.
	 */
	public static void addRowForCrossCopyTemplate(Row fcFieldRow,DataObject dataObj,String argLayoutTableName,String argValue) throws DataAccessException{
		Row r=new Row(argLayoutTableName);
		r.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));
		r.set("VALUE", argValue);
		r.set("MINLEN", 1); // No I18N
		r.set("MAXLEN", 255); // No I18N
		r.set("GREY_TEXT", ""); // No I18N
		dataObj.addRow(r);
	}

	@Override
	public boolean updateRow(FcLayoutField fcLayoutField, DataObject dataObj, Hashtable<Long, JSONObject> errorHandler, AdventNetResourceBundle rb) throws DataAccessException {
		
		// First resolves the field's LAYOUT_FIELD_ID through FcLayoutFields, then finds this
		// component's row by it.
		Criteria cri=new Criteria(Column.getColumn("FcLayoutFields", "FIELD_ID"), fcLayoutField.getFieldId(),QueryConstants.EQUAL);
		try {
			Row fieldsRow=(Row)dataObj.getRow("FcLayoutFields",cri);
			if(fieldsRow != null){
				cri=new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), (Long)fieldsRow.get("LAYOUT_FIELD_ID"),QueryConstants.EQUAL);
			}else{
				// A missing field row records a FIELD_UNAVAILABILITY entry under the field id in
				// errorHandler and returns false.
				JSONObject json = new JSONObject();
				json.put("SEVERITY", "FIELD_UNAVAILABILITY");   //No I18N
				json.put("MESSAGE","FIELD_UNAVAILABILITY");   //No I18N

				errorHandler.put(fcLayoutField.getFieldId(), json);
				return false;
			}
			Row r=(Row)dataObj.getRow(layoutDatatableName,cri);

			// Returns true only when the layout row exists and was updated; a missing row or any
			// exception gives false.
			if(r != null){
				r.set("VALUE", value);
				r.set("MINLEN", minLength);
				r.set("MAXLEN", maxLength);
				r.set("GREY_TEXT", greyText);
				dataObj.updateRow(r);
				return true;
			}else{
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public boolean isUserChangedValue(FcLayoutField toClientField) {
		boolean returnValue = false;
		// The other field must hold an FcSingleLine or the cast throws. The comparison is
		// case-sensitive, so "Sales" against "sales" counts as changed.
		FcSingleLine toClientC = (FcSingleLine)toClientField.getIComponent();
		String toClientValue = toClientC.getValue();
		String fromClientValue = this.getValue();

		if(!fromClientValue.equals(toClientValue)){
			returnValue = true;
		}
		// Side effect: when the other value was non-empty and this one is empty, the user cleared
		// it, so the empty value is marked as intended.
		if((!toClientValue.equalsIgnoreCase("")) && fromClientValue.equalsIgnoreCase("")) {
			defaultValueUserInput=true;
		}
		return returnValue;
	}

	@Override
	public void applyTemplate(FcLayoutField userDataField) {
		// The source field's component id picks how its value becomes text; an id not handled here
		// leaves this value unchanged.
		Long componentId = userDataField.getComponentId();
		if (componentId.intValue() == 1) {
			FcSingleLine userC =(FcSingleLine) userDataField.getIComponent();
			String userValue = userC.getValue();
			logg.log(Level.INFO," APply Template User field update over the template value "+userValue);
			setValue(userValue);
		} else if (componentId.intValue() == 18) {
			FcEditableDropDown userC = (FcEditableDropDown) userDataField.getIComponent();
			String valueStr = userC.getUserTypedValue();
			setValue(valueStr);
		}else if(componentId.intValue() == 3){
			FcDropDown userC = (FcDropDown)userDataField.getIComponent();
			String valueStr = "";
			ArrayList<FcOption> optionsList = userC.getFcOptionList();
			// The loop keeps the last selected option's value; with none selected the value
			// becomes empty text.
			for(FcOption option : optionsList){
				if(option.getIsSelected()){
					valueStr = option.getValue();
				}
			}
			setValue(valueStr);
		}else if(componentId.intValue() == 74){
			// Date picker value is stored as Long; it is kept as its plain string form
			FcDatePicker userC=(FcDatePicker)userDataField.getIComponent();
			Long lDateValue = userC.getDateValueAsLong();
			String sDateValue = "";
			// Null and 0 both map to empty text.
			if (lDateValue != null && !lDateValue.equals(0L)) {
				sDateValue = lDateValue.toString();
			}
			setValue(sDateValue);
		}
	}
	
	@Override
	public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification){
		setAttributesToAD(fcLayoutField,isModification,null);
	}

	@Override
	public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification,Properties configProps){
		// Only the first attribute is used; an empty list would throw.
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		//there will be only one row for an single line
		FcAttributes fcAttribute = fcAttributesList.get(0);
		// Order matters: a new object with an unintended empty value gets null first, then the
		// bulk-modification flag forces null whatever the value, and otherwise the text is
		// written.
		if(!isModification && hasEmptyValue()){
			fcAttribute.setAttributeValue(null);
		}else if(fcLayoutField.getIsEnabledForBulkModification()==1){
			fcAttribute.setAttributeValue(null);
		}else{
			fcAttribute.setAttributeValue(getValue()); //No I18N
		}
		//if configProps is not null then check if this attribute is updatable based on the user's selection
		if(configProps!=null){
			// When configProps is given, the csvLdapNames and selectedLdapNames lists and the
			// overrideTemplateConfig flag must be present; a missing one throws
			// NullPointerException on use.
			String ldapName=fcAttribute.getAttribLdapName();
			ArrayList csvLdapNames=(ArrayList)configProps.get("csvLdapNames");
			ArrayList selectedLdapNames=(ArrayList)configProps.get("selectedLdapNames");
			if(csvLdapNames.contains(ldapName)){
				//checking if this attribute is updatable that is whether this field has been choosen by the user or not
				if(!selectedLdapNames.contains(ldapName)){
					dontUpdateAttributeInAD(fcAttribute);
				}else
				{
					//now if this field is choosen by user checking if empty value can be stored or not
					boolean clearIfEmpty=fcLayoutField.getIsClearInADIfEmpty();
					// The call-level clearIfEmpty replaces the field's own setting only when
					// overrideTemplateConfig is true.
					boolean overrideTemplateConfig=(Boolean) configProps.get("overrideTemplateConfig");
					if(overrideTemplateConfig) {
						clearIfEmpty=(Boolean)configProps.get("clearIfEmpty");  //No I18N
					}
					// Empty text with clearing disallowed skips the attribute rather than blanking
					// it in the directory.
					if(value!=null && value.equals("") && !clearIfEmpty){
						dontUpdateAttributeInAD(fcAttribute);
					}
				}
			}
			
			
		}
	}

	@Override
	public void setValueForBulkDisplay(FcLayoutField fcLayoutField,Properties prop){
		ArrayList<FcAttributes> fcAttributesList=fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute=fcAttributesList.get(0);
		boolean showInUI=false;
		//whether the particular ldap entry has been selected by user then display that in ui
		if(prop.get("csvLdapNames")!=null){
			ArrayList csvLdapNames=(ArrayList)prop.get("csvLdapNames");
			if(csvLdapNames.contains(fcAttribute.getAttribLdapName())){
				//hidden/readOnly fields are not shown in UI, so they are not shown even if selected by user
				if(!fcLayoutField.getIsHidden() && !fcLayoutField.getIsReadOnly()) {
					showInUI=true;
				}
			}
		}
		// Only an unintended empty value that is not shown becomes null. An intended empty value
		// or a shown field passes the text through as it is.
		if(hasEmptyValue() && !showInUI){
			fcAttribute.setAttributeValue(null);
		}else{
			fcAttribute.setAttributeValue(value);
		}
	}

	@Override
	public boolean fillValuesFromCSV(FcLayoutField fcLayoutField,Vector headerVector,Vector valueVector,ArrayList filledheaders,Properties prop)throws Exception{
		boolean isFilled=false;
		ArrayList<FcAttributes> fcAttributesList=fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute=fcAttributesList.get(0);
		String ldapName=fcAttribute.getAttribLdapName();
		// Header matching is case-insensitive. If a header repeats, the last matching column wins
		// and the name is added to filledheaders once per match.
		for(int i=0;i<headerVector.size();i++){
			String headerLdapName=headerVector.get(i).toString();
			if(ldapName.equalsIgnoreCase(headerLdapName)){
				// The cell is trimmed, and a blank cell becomes an intended empty value, so it is
				// later written rather than treated as unset.
				value=valueVector.get(i).toString().trim();
				if(value.equalsIgnoreCase("")) {
					defaultValueUserInput=true;
				}
				filledheaders.add(headerLdapName);
				isFilled=true;
			}
		}
		return isFilled;
	}

	@Override
	public void addRowForBulkMgmt(FcLayoutField fcLayoutField,DataObject dataObj,Long objectIndexId,Integer objectIndexType,Long templateCategoryId)throws DataAccessException{
		ArrayList<FcAttributes> fcAttributesList=fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr=fcAttributesList.get(0);
		// Custom fields call FcLayoutUtil.addCustomAttribRow even when the value is empty; other
		// fields write only non-empty values into the bulk table.
		if(fcLayoutField.getIsCustomField()){
			FcLayoutUtil.addCustomAttribRow(dataObj,templateCategoryId,fcAttr.getAttribLdapName(),value,objectIndexId,objectIndexType);
		}else if(!hasEmptyValue()){
			String bulkLayoutTableName=fcAttr.getBulkLayoutTableName();
			if(bulkLayoutTableName!=null && !bulkLayoutTableName.equals("")){
				// Reuses this object index's row if present, otherwise creates it; the attribute's
				// column then receives the value.
				Row row=FcLayoutUtil.getObjectIndexRow(dataObj,bulkLayoutTableName,objectIndexId,objectIndexType);
				if(row==null){
					row=new Row(bulkLayoutTableName);
					row.set("OBJECT_INDEX_ID",objectIndexId);
					row.set("OBJECT_INDEX_TYPE",objectIndexType);
					dataObj.addRow(row);
				}
				row.set(fcAttr.getAttribColumnName(),value);
				dataObj.updateRow(row);
			}
		}

	}

	@Override
	public boolean fillFromBulkLayoutTable(FcLayoutField fcLayoutField,DataObject dataObj,Long templateCategoryId,Properties prop)throws DataAccessException{
		boolean hasValue=false;
		ArrayList<FcAttributes> fcAttributesList=fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr=fcAttributesList.get(0);
		String bulkLayoutTableName=fcAttr.getBulkLayoutTableName();

		// Requires a named bulk table present in a non-empty DataObject, and only the first row is
		// read.
		if(bulkLayoutTableName!=null && !bulkLayoutTableName.equals("") && !dataObj.isEmpty() && dataObj.containsTable(bulkLayoutTableName)){
			Row row=dataObj.getFirstRow(bulkLayoutTableName);
			if(row!=null){
				// hasValue is true when the column holds data, or when it is null but the
				// attribute was among the CSV columns, so a blank CSV cell still counts.
				if(row.get(fcAttr.getAttribColumnName())!=null){
					hasValue=true;
				}else if(prop.get("csvLdapNames")!=null){
					ArrayList csvLdapNames=(ArrayList)prop.get("csvLdapNames");
					if(csvLdapNames.contains(fcAttr.getAttribLdapName())){
						hasValue=true;
					}
				}
				//for empty values we set value as empty
				value=(row.get(fcAttr.getAttribColumnName())==null)?"":(String)row.get(fcAttr.getAttribColumnName());
			}
		}

		return hasValue;
	}

	@Override
	public void fillCustomValue(FcLayoutField fcLayoutField,String ldapName,String value)throws DataAccessException{
		// Assigns directly, unlike setValue, so a null argument does store null.
		this.value=value;
	}

	@Override
	public boolean hasEmptyValue(){
		// True only for empty text not marked as intended; a null value returns false.
		if(value!=null && value.equals("") && !defaultValueUserInput) {
			return true;
		}
		return false;
	}

	@Override
	public void setEmpty(){
		// Leaves defaultValueUserInput as it is.
		value="";
	}
	
	@Override
	public Object getValueForValidation() {
		return value;
	}

	@Override
	public void setValuesFromAD(FcLayoutField fcLayoutField,FcFormDataContainer adDataContainer,Properties valuesList,Properties prop,boolean showADValue){
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		String ldapName=fcAttribute.getAttribLdapName();
        ArrayList valueList=null;
        String adValue=null;
        // Names starting with "ts" arrive as a single String. Others arrive as an ArrayList whose
        // first element is taken, except proxyAddresses, which is joined by
        // FcLayoutUtil.getSemiColonSeparatedValue.
        if(ldapName.startsWith("ts")){
            adValue=(String)valuesList.get(ldapName);
        }else{
            valueList=(ArrayList)valuesList.get(ldapName);
        }
        String templateValue=getValue();
        // Nothing happens when the directory has no entry for the name.
        if(valueList!=null || adValue!=null){
        	if(valueList!=null){
        		if(ldapName.equalsIgnoreCase("proxyAddresses")) {
        			adValue=FcLayoutUtil.getSemiColonSeparatedValue(valueList);
        		} else{
        			adValue = (String)valueList.get(0);
        		}
        	}
        	//we need to set only value in this layout field for ad
        	FcLayoutField adField = fcLayoutField.clone();
			((FcSingleLine)adField.getIComponent()).setValue(adValue);
			// A clone carrying the directory value is stored under the field id, leaving this
			// component's own value untouched.
			adDataContainer.put(adField.getFieldId(), adField);

			//if template was not selected or value was not configured in template need to show ad value
			if(showADValue && (templateValue==null || templateValue.equals(""))){
				// The directory value replaces this one only when showADValue is set and the
				// current value is null or empty.
				this.setValue(adValue);
			}
		}
	}
	
	@Override
	public void fillMgmtRuleValue(JSONObject valueObj){
		try{
			// Only the first fieldValues entry is read; a multi-valued input is ignored and leaves
			// the value unchanged.
			if(valueObj.has("fieldValues")){
				JSONArray valueArray=valueObj.getJSONArray("fieldValues");
				JSONObject admpInputJsonObj=valueArray.getJSONObject(0);
				AdmpInput admpInput=new AdmpInput(admpInputJsonObj);
				if(!admpInput.getIsMultiple()){ //for validate mgmt rule update 
					value=admpInput.getValue();
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}

	}
	
	@Override
	public ArrayList<AdmpInput> getAdmpInputList() {
		//To show the value in ui
		ArrayList<AdmpInput> admpInputList=new ArrayList<AdmpInput>();
		// Returns a one-element list holding the current value, or an empty list if building the
		// input throws.
		try {	
		AdmpInput admpInput=new AdmpInput();
		admpInput.setValue(value);
		admpInputList.add(admpInput);
		}catch(Exception e) {
			e.printStackTrace();
		}
		return admpInputList;
	}
	
	@Override
	public boolean isConditionSatisfied(JSONObject valueObj,int matchCriteriaId){
		try{
			// Missing fieldValues, or a multi-valued input, returns false.
			if(!valueObj.has("fieldValues")) {
				return false;
			}
			JSONArray valueArray=valueObj.getJSONArray("fieldValues");
			JSONObject admpInputJsonObj=valueArray.getJSONObject(0);
			AdmpInput admpInput=new AdmpInput(admpInputJsonObj); 
			//multiple value option not available in simple text field
			if(admpInput.getIsMultiple()){
				return false;
			}
			String dbValue=admpInput.getValue();
			// Comparisons ignore case except for 10 to 13, which parse both sides as integers; a
			// non-numeric side throws NumberFormatException, which is caught and gives false. Ids
			// 2 and 8 test the same thing, and unknown ids give false. Example: value "Sales Team"
			// with dbValue "team" satisfies 2, 3, 7 and 8 but not 1, 6 or 9.
			if(matchCriteriaId==FcExecuteActionConstants.MATCH_CRITERIA_IS){
				if(value.equalsIgnoreCase(dbValue)){
					return true;
				}
			}else if(matchCriteriaId==2){
				if(!value.trim().isEmpty() && value.toLowerCase().contains(dbValue.toLowerCase())){
					return true;
				}
			}else if(matchCriteriaId==3){
				if(!value.trim().isEmpty() && !value.equalsIgnoreCase(dbValue)){
					return true;
				}
			}else if(matchCriteriaId==4){
				if(value.trim().isEmpty()){
					return true;
				}
			}else if(matchCriteriaId==5){
				if(!value.trim().isEmpty()){
					return true;
				}
			}else if(matchCriteriaId==6){
				if(value.toLowerCase().startsWith(dbValue.toLowerCase())){
					return true;
				}
			}else if(matchCriteriaId==7){
				if(value.toLowerCase().endsWith(dbValue.toLowerCase())){
					return true;
				}
			}else if(matchCriteriaId==8){
				if(!value.trim().isEmpty() && value.toLowerCase().contains(dbValue.toLowerCase())){
					return true;
				}
			}else if(matchCriteriaId==9){
				if(!value.trim().isEmpty() && !value.toLowerCase().contains(dbValue.toLowerCase())){
					return true;
				}
			}else if(matchCriteriaId==10){
				if(Integer.parseInt(value)<Integer.parseInt(dbValue)){
					return true;
				}
			}else if(matchCriteriaId==11){
				if(Integer.parseInt(value)<=Integer.parseInt(dbValue)){
					return true;
				}
			}else if(matchCriteriaId==12){
				if(Integer.parseInt(value)>Integer.parseInt(dbValue)){
					return true;
				}
			}else if(matchCriteriaId==13){
				if(Integer.parseInt(value)>=Integer.parseInt(dbValue)){
					return true;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public boolean isConditionSatisfied(JSONObject valueObj,int matchCriteriaId,Hashtable requestdetails,String PropertyName,AdventNetResourceBundle rb) {
		try{
			// Compares against the request property, not this component's value, because the local
			// variable shadows the field. A missing property becomes "null" through
			// String.valueOf.
			String value=String.valueOf(requestdetails.get(PropertyName));
			if(!valueObj.has("value")) {
				return false;
			}
			// A non-String value entry throws ClassCastException, which is caught and returns
			// false.
			String dbValue=(String)valueObj.get("value");
			switch (matchCriteriaId){
				case 1:{
					// For campaignId, the JSON's campaignId entry is compared instead of its value
					// entry.
					if(PropertyName.equalsIgnoreCase("campaignId")){
						String campaignId = String.valueOf(valueObj.get("campaignId"));
						if(campaignId.equalsIgnoreCase(value)) {
							return true;
						}
					}else{
						if(dbValue.equalsIgnoreCase(value)){
							return true;
						}
					}
					break;
				}
				case 2:{
					if(!dbValue.equalsIgnoreCase(value)){
						return true;
					}
					break;
				}
				case 3:{
					if(value.toLowerCase().contains(dbValue.toLowerCase())){
						return true;
					}
					break;
				}
				case 4:{
					if(!value.toLowerCase().contains(dbValue.toLowerCase())){
						return true;
					}
					break;
				}
				default:
					return false;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public String getRuleFieldListDisplayValue(AdventNetResourceBundle rb,boolean canAddHelpTxt){
		// Empty text shows the default message; any other text is HTML-escaped before display.
		if(value.equals("")){
			return getRuleFieldListDefaultDisplayValue(rb,canAddHelpTxt);
		}else{
			return EscapeUtil.escSplCharsAsHTML(value);
		}

	}
	@Override
	public String getRuleFieldListDefaultDisplayValue(AdventNetResourceBundle rb,boolean canAddHelpTxt){
		// canAddHelpTxt appends a second message after three spaces.
		String returnValue=rb.getString("admp.mgmt.fc_layout.component_text.no_value_specified");
		if(canAddHelpTxt){
			returnValue+="   "+rb.getString("admp.mgmt.fc_layout.component_text.this_will_make_attribute_empty_in_ad");
		}
		return returnValue;
	}

	@Override
	public Criteria getCriteria(Column column,int matchCriteriaId,AdventNetResourceBundle rb){
		Criteria criteria=null;
		// Id 4 matches "-" or null, and id 5 matches "-" and null, each using the comparator
		// ColumnFilterHandler returns for that id.
		if(matchCriteriaId==4){
			criteria=new Criteria(column,"-",ColumnFilterHandler.getComparator(matchCriteriaId));
			criteria=criteria.or(new Criteria(column,null,ColumnFilterHandler.getComparator(matchCriteriaId)));
		}
		else if(matchCriteriaId==5){
			criteria=new Criteria(column,"-",ColumnFilterHandler.getComparator(matchCriteriaId));
			criteria=criteria.and(new Criteria(column,null,ColumnFilterHandler.getComparator(matchCriteriaId)));
		}
		else {
			//backslashes are escaped for all criteria except 1 and 3
			String colVal=(matchCriteriaId==1 || matchCriteriaId==3)?value:value.replace("\\", "\\\\");
			// For example, a\b becomes a\\b under id 2, while ids 1 and 3 pass a\b unchanged.
			criteria=new Criteria(column,colVal,ColumnFilterHandler.getComparator(matchCriteriaId));
			// Id 9 also matches empty or null columns, and id 3 also matches null columns.
			if(9 == matchCriteriaId){
				criteria = criteria.or(new Criteria(column, "", QueryConstants.EQUAL));
				criteria = criteria.or(new Criteria(column, null, QueryConstants.EQUAL));
			}
			if(3 == matchCriteriaId){
				criteria = criteria.or(new Criteria(column, null, QueryConstants.EQUAL));
			}
			// Ids 46 and 47 negate the built criterion.
			if(matchCriteriaId==46 || matchCriteriaId==47){
				criteria=criteria.negate();
			}
		}
		return criteria;
	}


	@Override
	public ESQueryBuilder getESQueryBuilder(String indexFieldName,int matchCriteriaId,AdventNetResourceBundle rb)
	{
		ESQueryBuilder queryBuilder = null;
		// Ids 4 and 5 query "-" instead of the value.
		if(matchCriteriaId==4 || matchCriteriaId==5){
			queryBuilder = new ESQueryBuilder(indexFieldName,"-",ColumnFilterHandler.getComparator(matchCriteriaId));
		}else{
			queryBuilder = new ESQueryBuilder(indexFieldName,value,ColumnFilterHandler.getComparator(matchCriteriaId));
		}
		return queryBuilder;
	}

	@Override
	public String getLdapQuery(Row attribRow,int matchCriteriaId,ArrayList domainList,AdventNetResourceBundle rb)
	{
		String columnName=(String)attribRow.get("ATTRIB_COLUMN_NAME");
		String ldapName=(String)attribRow.get("ATTRIB_LDAP_NAME");
		String ldapQuery="";
		// The value is escaped with StrUtil.ldapEscape before insertion; ldapName goes in as it
		// is, and columnName is not used.
		String ldapValue=StrUtil.ldapEscape(value);
		switch (matchCriteriaId){
			case 1:{
				ldapQuery="("+ldapName+"="+ldapValue+")";
				break;
			}
			// Ids 2 and 8 build the same substring filter. Id 9 is its negation, 46 negates a
			// prefix match and 47 negates a suffix match.
			case 2:{
				ldapQuery="("+ldapName+"=*"+ldapValue+"*)";
				break;
			}
			case 3:{
				ldapQuery="(!("+ldapName+"="+ldapValue+"))";
				break;
			}
			case 4:{
				ldapQuery="(!("+ldapName+"=*))";
				break;
			}
			case 5:{
				ldapQuery="("+ldapName+"=*)";
				break;
			}
			case 6:{
				ldapQuery="("+ldapName+"="+ldapValue+"*)";
				break;
			}
			case 7:{
				ldapQuery="("+ldapName+"=*"+ldapValue+")";
				break;
			}
			case 8:{
				ldapQuery="("+ldapName+"=*"+ldapValue+"*)";
				break;
			}
			case 9:{
				ldapQuery="(!("+ldapName+"=*"+ldapValue+"*))";
				break;
			}
			// LDAP filters have only <= and >=, so the strict comparisons 10 and 12 pair them with
			// a negated equality; ldapName x and value 5 give (&(x<=5)(!(x=5))).
			case 10:{
				ldapQuery="(&("+ldapName+"<="+ldapValue+")(!("+ldapName+"="+ldapValue+ ")))";
				break;
			}
			case 11:{
				ldapQuery="("+ldapName+"<="+ldapValue+")";
				break;
			}
			case 12:{
				ldapQuery="(&("+ldapName+">="+ldapValue+")(!("+ldapName+"="+ldapValue+ ")))";
				break;
			}
			case 13:{
				ldapQuery="("+ldapName+">="+ldapValue+")";
				break;
			}
			case 46:{
				ldapQuery="(!("+ldapName+"="+ldapValue+"*))";
				break;
			}
			case 47:{
				ldapQuery="(!("+ldapName+"=*"+ldapValue+"))";
				break;
			}
			// Unknown ids return empty text.
			default:
				break;
		}
		return ldapQuery;
	}

	public void setValue(String userValue) {
		// Null is ignored, so the value keeps its previous text.
		if(userValue!=null) {
			value=userValue;
		}
	}

	private void setGreyText(String greyText) {
		// Null is ignored, so the table-based init can pass a possibly missing column without
		// wiping the text.
		if(greyText!=null) {
			this.greyText=greyText;
		}
	}

	public String getValue() {
		return this.value;
	}

	public String getGreyText() {
		return this.greyText;
	}

	public Integer getMinLength() {
		return this.minLength;
	}

	public Integer getMaxLength() {
		return this.maxLength;
	}
}
