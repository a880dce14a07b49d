/*
 * Holds a storage-limit setting for one layout field: a use-defaults flag and three numeric limits
 * (issue warning, prohibit send, prohibit send and receive), where -1 marks a limit with no value.
 * The values come in through init (a layout table row or JSON), fillValuesFromCSV,
 * fillFromBulkLayoutTable or setValuesFromAD. They go out through addRow, addRowForBulkMgmt and
 * setAttributesToAD, and updateFieldValueToAttributeForNative then turns the attributes into
 * native property tables. Most methods rely on the field's attribute list holding exactly this
 * order: flag, warning, prohibit send, prohibit send and receive. hasEmptyValue decides whether
 * attributes are nulled or skipped.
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
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.ExchangeUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

public class FcStorageLimits extends Component {	
	/**
	 * Starts with defaults on and all limits at -1; later code treats -1 as "no value", testing
	 * either != -1 or >= 0.
	 */
	private boolean useDefaults = true;	
	private long issueWarningAt = -1;	
	private long prohibitSendAt = -1;	
	private long prohibitSendAndReceiveAt = -1;
	/**
	 * Set when use-defaults was chosen explicitly (CSV "true"/"1", JSON, or a switch to defaults
	 * in isUserChangedValue); it makes hasEmptyValue return false so the defaults are written out.
	 */
	private boolean defaultValueUserInput = false;
	/**
	 * Set to true only in updateFieldValueToAttributeForNative when the exchange type is 2007 or
	 * lower; nothing in this class sets it back to false except setUseKB.
	 */
	private boolean useKB = false;
	private String unitString = "";
		
	@Override
	public void init(FcLayoutField fcLayoutField){
		// An empty JSON object makes the other overload load the values from the database instead
		// of parsing them.
		init(fcLayoutField, new JSONObject());
	}
	@Override
	public void init(FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {
		super.init(fcLayoutField);
		
		// An empty JSON object selects the persisted row for this layout field id; any non-empty
		// object is read as the serialized form produced by serializeToJSONObject.
		if(fcComponentJsonObject.length() == 0){			
			Criteria cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), fcLayoutField.getLayoutFieldId(), 0);
			try{
				DataObject dataObject =  CommonUtil.getPersistence().get(layoutDatatableName, cri);
                // With no stored row the fields keep their initial values: defaults on and every
                // limit at -1.
                if (!dataObject.isEmpty()){
                	Row r = dataObject.getFirstRow(layoutDatatableName);
                	// These casts unbox the column values, so a null column throws and is caught
                	// below; fields assigned before the failing one keep their new values and the
                	// rest stay at their initial values.
                	useDefaults = (boolean)r.get("USE_DEFAULT");
                	issueWarningAt = (Long)r.get("ISSUE_WARNING_AT");
                	prohibitSendAt = (Long)r.get("PROHIBIT_SEND_AT");
                	prohibitSendAndReceiveAt = (Long)r.get("PROHIBIT_SEND_AND_RECEIVE_AT");
                }
			} catch(Exception e){
				e.printStackTrace();
			}
		} else{
			try{
				// The four keys are required; a missing one throws JSONException after the earlier
				// ones are set. defaultValueUserInput is optional and stays false when absent.
				this.useDefaults = fcComponentJsonObject.getBoolean("useDefaults");
				this.issueWarningAt = fcComponentJsonObject.getLong("issueWarningAt");
				this.prohibitSendAt = fcComponentJsonObject.getLong("prohibitSendAt");
				this.prohibitSendAndReceiveAt = fcComponentJsonObject.getLong("prohibitSendAndReceiveAt");
				if (fcComponentJsonObject.has("defaultValueUserInput")){
					this.defaultValueUserInput = fcComponentJsonObject.getBoolean("defaultValueUserInput");
				}
			} catch(JSONException e){
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public JSONObject serializeToJSONObject() {
		// Writes the same keys init reads, including defaultValueUserInput, so the result can be
		// passed back through init unchanged.
		JSONObject fcStorageLimitsJsonObject = new JSONObject();
		
		try {
			fcStorageLimitsJsonObject.put("useDefaults", this.useDefaults);
			fcStorageLimitsJsonObject.put("issueWarningAt", this.issueWarningAt);
			fcStorageLimitsJsonObject.put("prohibitSendAt", this.prohibitSendAt);
			fcStorageLimitsJsonObject.put("prohibitSendAndReceiveAt", this.prohibitSendAndReceiveAt);
			fcStorageLimitsJsonObject.put("defaultValueUserInput", this.defaultValueUserInput);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return fcStorageLimitsJsonObject;
	}
	
	@Override
	public void addRow(Row fcFieldRow, DataObject dataObj)  throws DataAccessException{
		// defaultValueUserInput is not stored in this row, so a component later reloaded from the
		// table starts with it false.
		Row r = new Row(layoutDatatableName);
		r.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));
		r.set("USE_DEFAULT", this.useDefaults);
		r.set("ISSUE_WARNING_AT",this.issueWarningAt);
		r.set("PROHIBIT_SEND_AT",this.prohibitSendAt);
		r.set("PROHIBIT_SEND_AND_RECEIVE_AT", this.prohibitSendAndReceiveAt);			
		dataObj.addRow(r);	
	}
	
	@Override
	public boolean isUserChangedValue(FcLayoutField toClientField) {
		// Compares the flag first, then each limit in order, and stops at the first difference;
		// toClientC is the component of the field passed in and this component is the one compared
		// against it.
		boolean returnValue = false;
		FcStorageLimits toClientC = (FcStorageLimits)toClientField.getIComponent();
		boolean toClientValue = toClientC.getUseDefaults();
		boolean fromClientValue = this.getUseDefaults();
		if(fromClientValue != toClientValue) {
			returnValue = true;
		} else {
			long toClientIssueWarningAt = toClientC.getIssueWarningAt();
			long fromClientIssueWarningAt = this.getIssueWarningAt();
			if(toClientIssueWarningAt != fromClientIssueWarningAt) {
				returnValue = true;
			} else {
				long toClientProhibitSendAt = toClientC.getProhibitSendAt();
				long fromClientProhibitSendAt = this.getProhibitSendAt();
				if(toClientProhibitSendAt != fromClientProhibitSendAt) {
					returnValue = true;
				} else {
					long toClientProhibitSendAndReceiveAt = toClientC.getProhibitSendAndReceiveAt();
					long fromClientProhibitSendAndReceiveAt = this.getProhibitSendAndReceiveAt();
					if(toClientProhibitSendAndReceiveAt != fromClientProhibitSendAndReceiveAt) {
						returnValue = true;
					}
				}
			}
	    }
		// Runs whatever the comparison found: when the other field had defaults off and this one
		// has them on, the defaults count as user input, so hasEmptyValue returns false and the
		// defaults get written.
		if ((!toClientValue) && fromClientValue){
			this.defaultValueUserInput = true;
		}
		return returnValue;
	}
	
	@Override
	public void applyTemplate(FcLayoutField userDataField) {

		// Only component id 22 is handled; for any other id this component is left unchanged.
		Long componentId = userDataField.getComponentId();
		int id = componentId.intValue();

		switch (id) {
		case 22:
		{
			FcStorageLimits userC = (FcStorageLimits)userDataField.getIComponent();
			boolean useDefaults = userC.getUseDefaults();
			// When the user field uses defaults, only the flag is copied and this component's
			// limit values stay as they were.
			if(useDefaults) {
				this.setUseDefaults(useDefaults);
			} else {
				// Otherwise the user's three limits overwrite the template's and the flag is set
				// to false.
				long issueWarningAt = userC.getIssueWarningAt();
				long prohibitSendAt = userC.getProhibitSendAt();
				long prohibitSendAndReceiveAt = userC.getProhibitSendAndReceiveAt();
				this.setUseDefaults(false);
				this.setIssueWarningAt(issueWarningAt);
				this.setProhibitSendAt(prohibitSendAt);
				this.setProhibitSendAndReceiveAt(prohibitSendAndReceiveAt);
			}
			logg.log(Level.INFO, " Apply Template User field update over the template value "+this.getUseDefaults());
		}
		break;
		default:
			break;
		}
	}
	
	@Override
	public void setAttributesToAD(FcLayoutField fcLayoutField,boolean isModification){
		setAttributesToAD(fcLayoutField, isModification, null);
	}
	
	@Override
	public void setAttributesToAD(FcLayoutField fcLayoutField,boolean isModification, Properties configProps){
		// Relies on the attribute order flag, warning, prohibit send, prohibit send and receive; a
		// list with fewer than four entries throws IndexOutOfBoundsException.
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		FcAttributes fcAttr_IssueWarningAt = fcAttributesList.get(1);
		FcAttributes fcAttr_ProhibitSendAt = fcAttributesList.get(2);
		FcAttributes fcAttr_ProhibitSendAndReceiveAt = fcAttributesList.get(3);
		
		fcAttribute.setAttributeValue(getUseDefaults());
		// On creation with no explicit value the limits are nulled, and
		// updateFieldValueToAttributeForNative skips null attributes; on modification this branch
		// is never taken.
		if(!isModification && this.hasEmptyValue()){
			fcAttr_IssueWarningAt.setAttributeValue(null);
			fcAttr_ProhibitSendAt.setAttributeValue(null);
			fcAttr_ProhibitSendAndReceiveAt.setAttributeValue(null);
		}else{
			// A field enabled for bulk modification also gets null limits, whatever its values
			// are.
			if(fcLayoutField.getIsEnabledForBulkModification() == 1){
				fcAttr_IssueWarningAt.setAttributeValue(null);
				fcAttr_ProhibitSendAt.setAttributeValue(null);
				fcAttr_ProhibitSendAndReceiveAt.setAttributeValue(null);
			}else{
				// Explicit limits become decimal strings; an unset limit becomes "-1", which the
				// native conversion treats as empty.
				if(!getUseDefaults()){
					fcAttr_IssueWarningAt.setAttributeValue(String.valueOf(getIssueWarningAt()));
					fcAttr_ProhibitSendAt.setAttributeValue(String.valueOf(getProhibitSendAt()));
					fcAttr_ProhibitSendAndReceiveAt.setAttributeValue(String.valueOf(getProhibitSendAndReceiveAt()));			
				}else{
					fcAttr_IssueWarningAt.setAttributeValue("");
					fcAttr_ProhibitSendAt.setAttributeValue("");
					fcAttr_ProhibitSendAndReceiveAt.setAttributeValue("");
				}
			}
		}
		
		// When configProps is given it must hold both csvLdapNames and selectedLdapNames; an
		// attribute named in the CSV but not selected is kept out of the update.
		if(configProps != null) {
			String ldapName1 = fcAttribute.getAttribLdapName();
			String ldapName2 = fcAttr_IssueWarningAt.getAttribLdapName();
			String ldapName3 = fcAttr_ProhibitSendAt.getAttribLdapName();
			String ldapName4 = fcAttr_ProhibitSendAndReceiveAt.getAttribLdapName();
			ArrayList csvLdapNames = (ArrayList) configProps.get("csvLdapNames");
			ArrayList selectedLdapNames = (ArrayList) configProps.get("selectedLdapNames");
			if(csvLdapNames.contains(ldapName1) && !selectedLdapNames.contains(ldapName1)) {
				dontUpdateAttributeInAD(fcAttribute);
			}
			if(csvLdapNames.contains(ldapName2) && !selectedLdapNames.contains(ldapName2)) {
				dontUpdateAttributeInAD(fcAttr_IssueWarningAt);
			}
			if(csvLdapNames.contains(ldapName3) && !selectedLdapNames.contains(ldapName3)) {
				dontUpdateAttributeInAD(fcAttr_ProhibitSendAt);
			}
			if(csvLdapNames.contains(ldapName4) && !selectedLdapNames.contains(ldapName4)) {
				dontUpdateAttributeInAD(fcAttr_ProhibitSendAndReceiveAt);
			}
		}
	}
	
	@Override
	public void updateFieldValueToAttributeForNative(FcLayoutField fcLayoutField, Hashtable requiredProps, ArrayList<Hashtable> propList){
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		// requiredProps must carry isModification as a Boolean; a missing entry throws on
		// unboxing.
		boolean modifyObject = (boolean)requiredProps.get("isModification");
		
		for(FcAttributes fcAttribute:fcAttributesList){
			Object attribValue = fcAttribute.getAttribValue();
			String attribLDAPName = fcAttribute.getAttribLdapName();
			// Null attributes, such as the limits nulled by setAttributesToAD, produce no property
			// entry at all.
			if(attribValue != null){
				// Any value other than "true" (case ignored) is sent as "FALSE".
				if(attribLDAPName.equals("mDBUseDefaults")){
					if(attribValue.toString().equalsIgnoreCase("true")){
						fcAttribute.setAttributeValue("TRUE");
					}else{
						fcAttribute.setAttributeValue("FALSE");
					}
					propList.add(fcAttribute.getHashTableForNative());
				}else if (attribLDAPName.equalsIgnoreCase("mDBStorageQuota") || attribLDAPName.equalsIgnoreCase("mDBOverQuotaLimit") || attribLDAPName.equalsIgnoreCase("mDBOverHardQuotaLimit")){
					Integer exchangeType = (Integer)requiredProps.get("exchangeType");
					// An exchange type above 2007 takes the minimum-value branch below; a type of
					// 2007 or lower sets useKB and passes values through unchanged.
					boolean useMB = exchangeType > 2007;
					
					if (!useMB) {
						useKB = true;
					}
					
					String tmpValue = (String) attribValue;
					// "-1" is the unset marker, so it is handled as an empty value.
					if (tmpValue.equals("-1")) {
						tmpValue = "";
					}
					if (!tmpValue.equals("")) {
						// Values below 1024 are raised to 1024, so "500" is sent as "1024" while
						// "2048" is sent unchanged.
						if (useMB) {
							Long val = Long.parseLong(tmpValue);
							if (val < 1024) {
								val = (long) 1024;
							}
							tmpValue = val.toString();
						}
						fcAttribute.setAttributeValue(tmpValue.toString());
						propList.add(fcAttribute.getHashTableForNative());
					} else if (modifyObject) {
						fcAttribute.setAttributeValue("");
						fcAttribute.setDWControlCode(1L);
						propList.add(fcAttribute.getHashTableForNative());
					}
				}
			}
		}
	}
	
	@Override
	public void setValueForBulkDisplay(FcLayoutField fcLayoutField,Properties prop){
		// Passing no user field lets the hasEmptyValue check below null every attribute.
		setValueForBulkDisplay(fcLayoutField, null, prop);
	}
	
	@Override
	public void setValueForBulkDisplay(FcLayoutField fcLayoutField, FcLayoutField userLayoutField, Properties prop){
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		FcAttributes fcAttr_IssueWarningAt = fcAttributesList.get(1);
		FcAttributes fcAttr_ProhibitSendAt = fcAttributesList.get(2);
		FcAttributes fcAttr_ProhibitSendAndReceiveAt = fcAttributesList.get(3);
		
		// With a user field supplied the values are always shown, even when hasEmptyValue is true.
		if( (userLayoutField == null) && this.hasEmptyValue() ){
			fcAttribute.setAttributeValue(null);
			fcAttr_IssueWarningAt.setAttributeValue(null);
			fcAttr_ProhibitSendAt.setAttributeValue(null);
			fcAttr_ProhibitSendAndReceiveAt.setAttributeValue(null);
		} else {
			fcAttribute.setAttributeValue(useDefaults);
			
			// -1 is shown as null (blank); any other value, 0 included, is shown as its decimal
			// string.
			if(getIssueWarningAt() != -1){
				fcAttr_IssueWarningAt.setAttributeValue(String.valueOf(getIssueWarningAt()));
			} else {
				fcAttr_IssueWarningAt.setAttributeValue(null);
			}

			if(getProhibitSendAt() != -1){
				fcAttr_ProhibitSendAt.setAttributeValue(String.valueOf(getProhibitSendAt()));
			}else{
				fcAttr_ProhibitSendAt.setAttributeValue(null);
			}	

			if(getProhibitSendAndReceiveAt() != -1){
				fcAttr_ProhibitSendAndReceiveAt.setAttributeValue(String.valueOf(getProhibitSendAndReceiveAt()));
			} else {
				fcAttr_ProhibitSendAndReceiveAt.setAttributeValue(null);
			}	
		}

	}
	
	@Override
	public boolean fillValuesFromCSV(FcLayoutField fcLayoutField, Vector headerVector, Vector valueVector, ArrayList filledheaders, Properties prop)throws Exception{
		boolean isFilled = false;
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr_UseDefaults = fcAttributesList.get(0);
		FcAttributes fcAttr_IssueWarningAt = fcAttributesList.get(1);
		FcAttributes fcAttr_ProhibitSendAt = fcAttributesList.get(2);
		FcAttributes fcAttr_ProhibitSendAndReceiveAt = fcAttributesList.get(3);
		
		// A missing isModification entry counts as creation.
		boolean isModification = (prop.get("isModification") != null)?((boolean) prop.get("isModification")):false;
		for(int i=0; i< headerVector.size(); i++){
			String headerLdapName =headerVector.get(i).toString();
			// Header names are compared with the LDAP names ignoring case, and index i pairs each
			// header with its value.
			if(fcAttr_UseDefaults.getAttribLdapName().equalsIgnoreCase(headerLdapName)){
				String value = valueVector.get(i).toString();
				boolean processValue = true;
				// On modification a blank or unrecognised flag value is skipped, so the current
				// flag stays; on creation anything but "true"/"1" turns defaults off, for example
				// "yes" gives false.
				if (isModification) {
					if (value.trim().isEmpty()) processValue = false;
					if (!("1".equals(value) || value.equalsIgnoreCase("true") || "0".equals(value) || value.equalsIgnoreCase("false"))) processValue = false;
				}
				if (processValue) {
					if (value.equalsIgnoreCase("true") || value.equals("1")) {
						this.useDefaults = true;
						this.defaultValueUserInput = true;
					} else {
						this.useDefaults = false;
					}
					isFilled = true;
				}
			}
			
			else if(fcAttr_IssueWarningAt.getAttribLdapName().equalsIgnoreCase(headerLdapName)){
				String value = valueVector.get(i).toString();
				// An unparsable number keeps the previous value, but the column still counts as
				// filled.
				try{
					this.issueWarningAt = Long.parseLong(value);
				}catch(Exception e){}
				isFilled = true;
			}
			else if(fcAttr_ProhibitSendAt.getAttribLdapName().equalsIgnoreCase(headerLdapName)){
				String value = valueVector.get(i).toString();
				try{
					this.prohibitSendAt = Long.parseLong(value);
				}catch(Exception e){}
				isFilled = true;
			}
			else if(fcAttr_ProhibitSendAndReceiveAt.getAttribLdapName().equalsIgnoreCase(headerLdapName)){
				String value = valueVector.get(i).toString();
				try{
					this.prohibitSendAndReceiveAt = Long.parseLong(value);
				}catch(Exception e){}
				isFilled = true;
			}	
		}
		// Reconciles the flag with the limits: explicit defaults reset all limits to -1, while
		// implicit defaults with any limit given turn defaults off. For example, a CSV holding
		// only a warning of 40000 gives useDefaults false, warning 40000 and the other two limits
		// at -1.
		if(isFilled){
			if (this.useDefaults) {
				if (this.defaultValueUserInput) {
					this.issueWarningAt = -1;
					this.prohibitSendAt = -1;
					this.prohibitSendAndReceiveAt = -1;
				} else if (this.issueWarningAt != -1 || this.prohibitSendAt != -1 || this.prohibitSendAndReceiveAt != -1) {
					this.useDefaults = false;
				}
			}
			// All four LDAP names are recorded as filled even when only one of their columns was
			// present.
			filledheaders.add(fcAttr_UseDefaults.getAttribLdapName());
			filledheaders.add(fcAttr_IssueWarningAt.getAttribLdapName());
			filledheaders.add(fcAttr_ProhibitSendAt.getAttribLdapName());
			filledheaders.add(fcAttr_ProhibitSendAndReceiveAt.getAttribLdapName());
		}
		return isFilled;
	}
	
	@Override
	public void addRowForBulkMgmt(FcLayoutField fcLayoutField, DataObject dataObj, Long objectIndexId, Integer objectIndexType, Long templateCategoryId) throws DataAccessException{
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr_UseDefaults = fcAttributesList.get(0);
		FcAttributes fcAttr_IssueWarningAt = fcAttributesList.get(1);
		FcAttributes fcAttr_ProhibitSendAt = fcAttributesList.get(2);
		FcAttributes fcAttr_ProhibitSendAndReceiveAt = fcAttributesList.get(3);
		
		// Custom fields and values that hasEmptyValue reports as empty write nothing to the bulk
		// table.
		if(fcLayoutField.getIsCustomField() || this.hasEmptyValue()){
			return;
		}

		// The bulk table name is read from the flag attribute only and is used for all four
		// columns.
		String bulkLayoutTableName = fcAttr_UseDefaults.getBulkLayoutTableName();
		if(bulkLayoutTableName == null || bulkLayoutTableName.equals("")){
			return;
		}
		
		// Reuses the row for this object index id and type if the data object already has one;
		// otherwise it adds a new row, and updateRow below writes the values in both cases.
		Row row = FcLayoutUtil.getObjectIndexRow(dataObj, bulkLayoutTableName, objectIndexId, objectIndexType);
		if(row == null){
			row = new Row(bulkLayoutTableName);
			row.set("OBJECT_INDEX_ID", objectIndexId);
			row.set("OBJECT_INDEX_TYPE", objectIndexType);
			dataObj.addRow(row);
		}
		
		// The flag is stored as "true"/"false" text; a limit at -1 is not written, so a reused row
		// keeps whatever that column held before.
		row.set(fcAttr_UseDefaults.getAttribColumnName(), Boolean.valueOf(this.useDefaults).toString());
		if(this.issueWarningAt != -1 ){
			row.set(fcAttr_IssueWarningAt.getAttribColumnName(), (Long.valueOf(this.issueWarningAt)).toString());
		}
		if(this.prohibitSendAt != -1){
			row.set(fcAttr_ProhibitSendAt.getAttribColumnName(), (Long.valueOf(this.prohibitSendAt)).toString());
		}
		if(this.prohibitSendAndReceiveAt != -1){
			row.set(fcAttr_ProhibitSendAndReceiveAt.getAttribColumnName(), (Long.valueOf(this.prohibitSendAndReceiveAt)).toString());
		}
		dataObj.updateRow(row);
	
	}

	@Override
	public boolean fillFromBulkLayoutTable(FcLayoutField fcLayoutField, DataObject dataObj, Long templateCategoryId, Properties prop) throws DataAccessException{
		boolean hasValue = false;
		
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr_UseDefaults = fcAttributesList.get(0);
		FcAttributes fcAttr_IssueWarningAt = fcAttributesList.get(1);
		FcAttributes fcAttr_ProhibitSendAt = fcAttributesList.get(2);
		FcAttributes fcAttr_ProhibitSendAndReceiveAt = fcAttributesList.get(3);
		
		String bulkLayoutTableName = fcAttr_UseDefaults.getBulkLayoutTableName();
		if(bulkLayoutTableName == null || bulkLayoutTableName.equals("")){
			return hasValue;
		}
		
		// Only the first row of the bulk table is read; a null column maps to defaults on or to
		// -1, and a non-numeric limit string throws NumberFormatException to the caller.
		if(!dataObj.isEmpty() && dataObj.containsTable(bulkLayoutTableName)){
			Row row = dataObj.getFirstRow(bulkLayoutTableName);
			if(row != null){
				this.useDefaults = row.get(fcAttr_UseDefaults.getAttribColumnName()) == null ? true : Boolean.valueOf((String)row.get(fcAttr_UseDefaults.getAttribColumnName()));
				this.issueWarningAt = row.get(fcAttr_IssueWarningAt.getAttribColumnName()) == null ? -1 :Long.valueOf((String) row.get(fcAttr_IssueWarningAt.getAttribColumnName()));
				this.prohibitSendAt = row.get(fcAttr_ProhibitSendAt.getAttribColumnName()) == null ? -1 :Long.valueOf((String) row.get(fcAttr_ProhibitSendAt.getAttribColumnName()));
				this.prohibitSendAndReceiveAt = row.get(fcAttr_ProhibitSendAndReceiveAt.getAttribColumnName()) == null ? -1 : Long.valueOf((String) row.get(fcAttr_ProhibitSendAndReceiveAt.getAttribColumnName()));
				// Reports a value when any of the four columns is non-null, even if only the flag
				// was stored.
				if( row.get(fcAttr_UseDefaults.getAttribColumnName()) != null
						|| row.get(fcAttr_IssueWarningAt.getAttribColumnName()) != null
						|| row.get(fcAttr_ProhibitSendAt.getAttribColumnName()) != null
						|| row.get(fcAttr_ProhibitSendAndReceiveAt.getAttribColumnName()) != null ){
					hasValue = true;
				}
			}
		}
		return hasValue;
	}
	
	@Override
	public boolean hasEmptyValue(){
		// Empty means defaults are on and were not chosen explicitly; explicit defaults count as a
		// value to write.
		if (this.useDefaults && (!this.defaultValueUserInput)) {
			return true;
		} else{
			return false;
		}
	}
	
	@Override
	public Object getValueForValidation() {
		// Holds the same keys as serializeToJSONObject except defaultValueUserInput.
		JSONObject valueObj = new JSONObject();
		try {
			valueObj.put("useDefaults", this.useDefaults);
			valueObj.put("issueWarningAt", this.issueWarningAt);
			valueObj.put("prohibitSendAt", this.prohibitSendAt);
			valueObj.put("prohibitSendAndReceiveAt", this.prohibitSendAndReceiveAt);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return valueObj;
	}
	
	@Override
	public void setValuesFromAD(FcLayoutField fcLayoutField, FcFormDataContainer adDataContainer, Properties valuesList, Properties prop, boolean showADValue){
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr_UseDefaults = fcAttributesList.get(0);
		FcAttributes fcAttr_IssueWarningAt = fcAttributesList.get(1);
		FcAttributes fcAttr_ProhibitSendAt = fcAttributesList.get(2);
		FcAttributes fcAttr_ProhibitSendAndReceiveAt = fcAttributesList.get(3);
		
		// Each entry maps an LDAP name to a list of values, and only the first element of each
		// list is used.
		ArrayList valueList_UseDefaults               = (ArrayList)valuesList.get(fcAttr_UseDefaults.getAttribLdapName());
		ArrayList valueList_IssueWarningAt            = (ArrayList)valuesList.get(fcAttr_IssueWarningAt.getAttribLdapName());
		ArrayList valueList_ProhibitSendAt            = (ArrayList)valuesList.get(fcAttr_ProhibitSendAt.getAttribLdapName());
		ArrayList valueList_ProhibitSendAndReceiveAt  = (ArrayList)valuesList.get(fcAttr_ProhibitSendAndReceiveAt.getAttribLdapName());
		// Without msExchVersion the exchange type stays at 2003, so the limits are not rounded.
		Long valueListMsExchVersion = (Long)prop.get("msExchVersion");
		
		Integer exchangeType = 2003;
		if (valueListMsExchVersion != null) {
			String exchVersion = ExchangeUtil.getExchangeVersion(valueListMsExchVersion);
			exchangeType = ExchangeUtil.getExchType(exchVersion);
		}
		
		Boolean tmpUseDefaults;
		Long tmpIssueWarningAt;
		Long tmpProhibitSendAt;
		Long tmpProhibitSendAndReceiveAt;
		
		// The temporaries start at defaults on and -1, so limits missing from AD read as unset.
		tmpUseDefaults = true;
		tmpIssueWarningAt = -1L;
		tmpProhibitSendAt = -1L;
		tmpProhibitSendAndReceiveAt = -1L;
		
		try {
			// The AD copy is built only when the flag attribute came back; limits returned without
			// the flag are ignored.
			if ( valueList_UseDefaults != null ) {
				// The clone takes the AD values and is stored in the container under the field id;
				// this component changes only through the showADValue step below.
				FcLayoutField adField = fcLayoutField.clone();
				
				// Only "0" means defaults off; any other string, empty included, means on.
				tmpUseDefaults = (((String)valueList_UseDefaults.get(0)).equals("0"))?false:true;
				((FcStorageLimits) adField.getIComponent()).setUseDefaults(tmpUseDefaults);
				
				if (valueList_IssueWarningAt != null) { 
					tmpIssueWarningAt = Long.parseLong((String)valueList_IssueWarningAt.get(0));
					
					// Above 2007 the value is rounded down to a multiple of 1024, for example 5000
					// / 1024 = 4 and 4 * 1024 = 4096.
					if (exchangeType > 2007) {
						tmpIssueWarningAt = (tmpIssueWarningAt / 1024) * 1024;
					}
					
					((FcStorageLimits) adField.getIComponent()).setIssueWarningAt(tmpIssueWarningAt);
				}
				
				if (valueList_ProhibitSendAt != null) {
					tmpProhibitSendAt = Long.parseLong((String)valueList_ProhibitSendAt.get(0));
					
					if (exchangeType > 2007) {
						tmpProhibitSendAt = (tmpProhibitSendAt / 1024) * 1024;
					}
					
					((FcStorageLimits) adField.getIComponent()).setProhibitSendAt(tmpProhibitSendAt);
				}
				
				if (valueList_ProhibitSendAndReceiveAt != null) {
					tmpProhibitSendAndReceiveAt = Long.parseLong((String)valueList_ProhibitSendAndReceiveAt.get(0));
					
					if (exchangeType > 2007) {
						tmpProhibitSendAndReceiveAt = (tmpProhibitSendAndReceiveAt / 1024) * 1024;
					}
					
					((FcStorageLimits) adField.getIComponent()).setProhibitSendAndReceiveAt(tmpProhibitSendAndReceiveAt);
				}
								
				adDataContainer.put(adField.getFieldId(), adField);
			}	
			// AD values are copied in only while this component still has defaults on, so explicit
			// values are never overwritten; if AD returned no flag, this copies defaults on and -1
			// limits.
			if(showADValue){
				if(getUseDefaults()){
					setUseDefaults(tmpUseDefaults);
					setIssueWarningAt(tmpIssueWarningAt);
					setProhibitSendAt(tmpProhibitSendAt);
					setProhibitSendAndReceiveAt(tmpProhibitSendAndReceiveAt);	
				}
			}
		} catch (Exception ex) {
			// A parse failure stops the remaining steps, so the container may lack the AD field
			// and this component stays unchanged.
			ex.printStackTrace();
		}
	}
	
	@Override
	public void fillMgmtRuleValue(JSONObject valueObj) {
		
	}

	@Override
	public ArrayList<AdmpInput> getAdmpInputList(){
		ArrayList<AdmpInput> admpInputList = new ArrayList<AdmpInput>();
		return admpInputList;
	}
	
	@Override
	public boolean isConditionSatisfied(JSONObject valueObj, int matchCriteriaId) {
		return false;
	}
	
	@Override
	public String getRuleFieldListDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt) {
		// With defaults on the default text is used; otherwise each limit >= 0 is listed as "label
		// : value<br>". For example, only a warning of 40000 gives one line, and all limits at -1
		// give an empty string.
		if(useDefaults) {
			return getRuleFieldListDefaultDisplayValue(rb, canAddHelpTxt);
		} else {
			String returnValue = "";
			if(issueWarningAt >= 0) {
				returnValue += rb.getString("admp.mgmt.user_mgmt.cre_single_user.text_issue_warning_at_kb")+" : "+issueWarningAt+"<br>";
			}
			if(prohibitSendAt >= 0) {
				returnValue += rb.getString("admp.mgmt.user_mgmt.cre_single_user.input_prohibit_send_at_kb")+" : "+prohibitSendAt+"<br>";
			}
			if(prohibitSendAndReceiveAt >= 0) {
				returnValue += rb.getString("admp.mgmt.user_mgmt.cre_single_user.input_prohibit_send_receive_at_kb")+" : "+prohibitSendAndReceiveAt+"<br>";
			}
			return returnValue;
		}
	}
	
	@Override
	public String getRuleFieldListDefaultDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt) {
		String returnValue = rb.getString("admp.mgmt.user_mgmt.cre_single_user.input_use_def_storage_limits");
		if(canAddHelpTxt) {
			// The help text is joined to the default text with three spaces.
			returnValue += "   "+rb.getString("admp.mgmt.fc_layout.component_text.this_will_make_attribute_empty_in_ad");
		}
		return returnValue;
	}
	
	public boolean getUseDefaults(){return useDefaults;}
	public long getIssueWarningAt(){return issueWarningAt;}
	public long getProhibitSendAt(){return prohibitSendAt;}
	public long getProhibitSendAndReceiveAt(){return prohibitSendAndReceiveAt;}
	public Boolean getUseKB(){return useKB;}
	
	public void setUseDefaults(boolean useDefaults){this.useDefaults = useDefaults;}
	public void setIssueWarningAt(long issueWarningAt){ this.issueWarningAt = issueWarningAt;}
	public void setProhibitSendAt(long prohibitSendAt){this.prohibitSendAt = prohibitSendAt;}
	public void setProhibitSendAndReceiveAt(long prohibitSendAndReceiveAt){ this.prohibitSendAndReceiveAt = prohibitSendAndReceiveAt;}
	/**
	 * Passing null throws on unboxing into the boolean field.
	 */
	public void setUseKB(Boolean useKB){this.useKB = useKB;}
}
