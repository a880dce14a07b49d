/*
 * Holds three mailbox storage thresholds (issue warning, prohibit send, prohibit send and receive)
 * as longs for one layout form field, with -1 meaning a threshold is unset. Values come in from
 * the persisted layout row, from a JSON config, from CSV rows, from a bulk layout table or from
 * directory attribute values. They go out as JSON, as new or updated table rows, as attribute
 * value strings and as display text. Most methods assume the field's attribute list holds the
 * three matching attributes in a fixed order: warning at index 0, send at 1, send-and-receive at
 * 2. hasEmptyValue, true when all three are -1, decides whether several writers clear the
 * attributes or skip work.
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

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class FcO365StorageLimits extends Component {

	private boolean	useDefaults			= true;
	/**
	 * -1 marks the threshold as unset; hasEmptyValue checks for it and the display methods skip
	 * values below zero.
	 */
	private long	issueWarningAt		= -1;
	private long	prohibitSendAt		= -1;
	private long	prohibitSendAndReceiveAt	= -1;
	/**
	 * Read from JSON only when the key is present and written back by serializeToJSONObject, but
	 * addRow and updateRow do not persist it.
	 */
	private boolean	defaultValueUserInput = false;

	private boolean	useKB				= false;
	private String unitString 			= "";

	
	public void init(FcLayoutField fcLayoutField) {
		
		// Passes an empty JSON object so the two-argument init takes the persistence branch and
		// loads the stored row.
		init(fcLayoutField, new JSONObject());
	}
	public void init(FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {
		
		super.init(fcLayoutField);
		
		// An empty JSON object means the values come from the layout table row for this field;
		// otherwise the JSON object is the source.
		if (fcComponentJsonObject.length() == 0) {
			
			Criteria cri = new Criteria(Column.getColumn(this.layoutDatatableName, "LAYOUT_FIELD_ID"), fcLayoutField.getLayoutFieldId(), 0);
			try {
				
				DataObject dataObject = CommonUtil.getPersistence().get(this.layoutDatatableName, cri);
				// With no stored row all three thresholds stay -1. A null column makes the
				// unboxing throw, which is caught and printed, so thresholds assigned before it
				// keep their loaded values and the rest stay -1.
				if(!dataObject.isEmpty()) {
					
					Row r = dataObject.getFirstRow(this.layoutDatatableName);
					this.issueWarningAt = (Long) r.get("ISSUE_WARNING_AT");
					this.prohibitSendAt = (Long) r.get("PROHIBIT_SEND_AT");
					this.prohibitSendAndReceiveAt = (Long) r.get("PROHIBIT_SEND_AND_RECEIVE_AT");
				}
				
			} catch (Exception e) {
				
				e.printStackTrace();
			}
		}
		else {
			
			try {
				// getLong throws when a key is missing, so the assignments stop there. For
				// example, without "prohibitSendAt" the warning value is set, the other two stay
				// -1 and defaultValueUserInput is never read.
				this.issueWarningAt					= fcComponentJsonObject.getLong("issueWarningAt");
				this.prohibitSendAt					= fcComponentJsonObject.getLong("prohibitSendAt");
				this.prohibitSendAndReceiveAt		= fcComponentJsonObject.getLong("prohibitSendAndReceiveAt");
				if(fcComponentJsonObject.has("defaultValueUserInput")) {
					this.defaultValueUserInput		= fcComponentJsonObject.getBoolean("defaultValueUserInput");
				}
			} catch (JSONException e) {
				
				e.printStackTrace();
			}
		}
	}
	/**
	 * Uses the same keys that init reads from its JSON argument, so the output can be fed back
	 * into init.
	 */
	public JSONObject serializeToJSONObject()  {

		JSONObject FcO365StorageLimitsJsonObject = new JSONObject();
		try {
			FcO365StorageLimitsJsonObject.put("issueWarningAt"					, this.issueWarningAt);
			FcO365StorageLimitsJsonObject.put("prohibitSendAt"				 	, this.prohibitSendAt);
			FcO365StorageLimitsJsonObject.put("prohibitSendAndReceiveAt"		, this.prohibitSendAndReceiveAt);
			FcO365StorageLimitsJsonObject.put("defaultValueUserInput"			, this.defaultValueUserInput);
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
		return FcO365StorageLimitsJsonObject;
	}
	/**
	 * Builds a fresh row for this field's layout table; USE_DEFAULT is written as false and the
	 * thresholds are stored as they are, including -1.
	 */
	public void addRow(Row fcFieldRow, DataObject dataObj) throws DataAccessException {

		Row r = new Row(this.layoutDatatableName);
		r.set("LAYOUT_FIELD_ID", 							fcFieldRow.get("LAYOUT_FIELD_ID"));
		r.set("USE_DEFAULT", 								Boolean.FALSE);
		r.set("ISSUE_WARNING_AT", 							issueWarningAt);
		r.set("PROHIBIT_SEND_AT", 							prohibitSendAt);
		r.set("PROHIBIT_SEND_AND_RECEIVE_AT", 				prohibitSendAndReceiveAt);
		dataObj.addRow(r);
	}
	/**
	 * Compares the thresholds one at a time and stops at the first difference. The cast throws if
	 * the other field holds a different component type.
	 */
	public boolean isUserChangedValue(FcLayoutField toClientField)  {

		boolean returnValue = false;
		FcO365StorageLimits toClientC = (FcO365StorageLimits) toClientField.getIComponent();
		
		long toClientIssueWarningAt				= toClientC.getIssueWarningAt();
		long fromClientIssueWarningAt 			= this.getIssueWarningAt();
		if (toClientIssueWarningAt != fromClientIssueWarningAt) {

			returnValue = true;
		} else {

			
			long toClientProhibitSendAt				= toClientC.getProhibitSendAt();
			long fromClientProhibitSendAt 			= this.getProhibitSendAt();
			if (toClientProhibitSendAt != fromClientProhibitSendAt) {

				returnValue = true;
			} else {

				
				long toClientProhibitSendAndReceiveAt	= toClientC.getProhibitSendAndReceiveAt();
				long fromClientProhibitSendAndReceiveAt = this.getProhibitSendAndReceiveAt();
				if (toClientProhibitSendAndReceiveAt != fromClientProhibitSendAndReceiveAt) {

					returnValue = true;
				}
			}
		}
		return returnValue;
	}
	public void applyTemplate(FcLayoutField userDataField)  {

		Long componentId = userDataField.getComponentId();
		// Copies the three thresholds only when the user field's component id equals 165;
		// otherwise this component keeps its own values.
		if (componentId.intValue() == 165) {

			
			FcO365StorageLimits userC = (FcO365StorageLimits) userDataField.getIComponent();
			long issueWarningAt = userC.getIssueWarningAt();
			long prohibitSendAt = userC.getProhibitSendAt();
			long prohibitSendAndReceiveAt = userC.getProhibitSendAndReceiveAt();
			
			this.setIssueWarningAt(issueWarningAt);
			this.setProhibitSendAt(prohibitSendAt);
			this.setProhibitSendAndReceiveAt(prohibitSendAndReceiveAt);
		}
	}
	/**
	 * On creation with all three thresholds unset, every attribute is cleared. A field enabled for
	 * bulk modification is also cleared. Otherwise each value becomes a decimal string, e.g. 2000
	 * becomes "2000", and a single unset value is sent as "-1".
	 */
	public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification) {

		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		
		FcAttributes fcAttr_IssueWarningAt 				= fcAttributesList.get(0);
		FcAttributes fcAttr_ProhibitSendAt 				= fcAttributesList.get(1);
		FcAttributes fcAttr_ProhibitSendAndReceiveAt 	= fcAttributesList.get(2);

			if (isModification == false  && this.hasEmptyValue()) { 
				
				fcAttr_IssueWarningAt.setAttributeValue(null);
				fcAttr_ProhibitSendAt.setAttributeValue(null);
				fcAttr_ProhibitSendAndReceiveAt.setAttributeValue(null);
			}
			else {
				
				if (fcLayoutField.getIsEnabledForBulkModification() == 1) {//No I18N
					
					fcAttr_IssueWarningAt.setAttributeValue(null);
					fcAttr_ProhibitSendAt.setAttributeValue(null);
					fcAttr_ProhibitSendAndReceiveAt.setAttributeValue(null);
				} else {
					
					fcAttr_IssueWarningAt.setAttributeValue(String.valueOf(this.getIssueWarningAt()));
					fcAttr_ProhibitSendAt.setAttributeValue(String.valueOf(this.getProhibitSendAt()));
					fcAttr_ProhibitSendAndReceiveAt.setAttributeValue(String.valueOf(this.getProhibitSendAndReceiveAt()));
				}
			}
	}
	public void updateFieldValueToAttributeForNative(FcLayoutField fcLayoutField, Hashtable requiredProps, ArrayList<Hashtable> propList) {
		
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		boolean isModification = (Boolean) requiredProps.get("isModification");

		for (FcAttributes fcAttribute: fcAttributesList) {
			
			Object attribValue = fcAttribute.getAttribValue();
			String attribLDAPName = fcAttribute.getAttribLdapName();
			if (attribValue != null) {
				
				attribLDAPName = "check";
			}
		}
	}
	public void setValueForBulkDisplay(FcLayoutField fcLayoutField, Properties prop)  {

		// Passing no user field means all-empty values clear all three attributes at once.
		this.setValueForBulkDisplay(fcLayoutField, null, prop);
	}
	public void setValueForBulkDisplay(FcLayoutField fcLayoutField, FcLayoutField userLayoutField, Properties prop)  {

		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		
		FcAttributes fcAttr_IssueWarningAt				= fcAttributesList.get(0);
		FcAttributes fcAttr_ProhibitSendAt				= fcAttributesList.get(1);
		FcAttributes fcAttr_ProhibitSendAndReceiveAt	= fcAttributesList.get(2);
		
		// Once a user field is given, or any threshold is set, each attribute is handled on its
		// own: -1 becomes null and any other value becomes its decimal string.
		if (userLayoutField == null && hasEmptyValue()) {
			
			fcAttr_IssueWarningAt.setAttributeValue(null);
			fcAttr_ProhibitSendAt.setAttributeValue(null);
			fcAttr_ProhibitSendAndReceiveAt.setAttributeValue(null);
		}
		else {
			
			if (this.getIssueWarningAt()!=-1) {

				fcAttr_IssueWarningAt.setAttributeValue(String.valueOf(this.getIssueWarningAt()));
			}
			else {

				fcAttr_IssueWarningAt.setAttributeValue(null);
			}

			if (this.getProhibitSendAt()!=-1) {
				
				fcAttr_ProhibitSendAt.setAttributeValue(String.valueOf(this.getProhibitSendAt()));
			}
			else {
				
				fcAttr_ProhibitSendAt.setAttributeValue(null);
			}

			if (this.getProhibitSendAndReceiveAt()!=-1) {
				
				fcAttr_ProhibitSendAndReceiveAt.setAttributeValue(String.valueOf(this.getProhibitSendAndReceiveAt()));
			}
			else {
				
				fcAttr_ProhibitSendAndReceiveAt.setAttributeValue(null);
			}
		}
	}
	/**
	 * Matches each CSV header to an attribute LDAP name, ignoring case, and reads the value at the
	 * same index in valueVector.
	 */
	public boolean fillValuesFromCSV(FcLayoutField fcLayoutField, Vector headerVector, Vector valueVector, ArrayList filledheaders, Properties prop) throws Exception  {

		boolean isFilled = false;
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		
		FcAttributes fcAttr_IssueWarningAt 				= fcAttributesList.get(0);
		FcAttributes fcAttr_ProhibitSendAt 				= fcAttributesList.get(1);
		FcAttributes fcAttr_ProhibitSendAndReceiveAt 	= fcAttributesList.get(2);
		
		for (int i = 0; i < headerVector.size(); i++) {
			
			String headerLdapName = headerVector.get(i).toString();
			if (fcAttr_IssueWarningAt.getAttribLdapName().equalsIgnoreCase(headerLdapName)) {
				
				String value = valueVector.get(i).toString();
				// A value that does not parse leaves the threshold unchanged, yet the header still
				// counts as filled.
				try {
					this.issueWarningAt = Long.parseLong(value);
				}catch (Exception e) {
					
				}
				isFilled = true;
			}
			else if (fcAttr_ProhibitSendAt.getAttribLdapName().equalsIgnoreCase(headerLdapName)) {
				
				String value = valueVector.get(i).toString();
				try {
					this.prohibitSendAt = Long.parseLong(value);
				}catch (Exception e) {
					
				}
				isFilled = true;
			}
			else if (fcAttr_ProhibitSendAndReceiveAt.getAttribLdapName().equalsIgnoreCase(headerLdapName)) {
				
				String value = valueVector.get(i).toString();
				try {
					this.prohibitSendAndReceiveAt = Long.parseLong(value);
				}catch (Exception e) {
					
				}
				isFilled = true;
			}
		}
		
		// When any header matched, all three attribute names are recorded as filled, even ones the
		// CSV did not contain.
		if (isFilled) {
			
			filledheaders.add(fcAttr_IssueWarningAt.getAttribLdapName());
			filledheaders.add(fcAttr_ProhibitSendAt.getAttribLdapName());
			filledheaders.add(fcAttr_ProhibitSendAndReceiveAt.getAttribLdapName());
		}
		return isFilled;
	}
	public void addRowForBulkMgmt(FcLayoutField fcLayoutField, DataObject dataObj, Long objectIndexId, Integer objectIndexType, Long templateCategoryId) throws DataAccessException {

		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		
		FcAttributes fcAttr_IssueWarningAt				= fcAttributesList.get(0);
		FcAttributes fcAttr_ProhibitSendAt				= fcAttributesList.get(1);
		FcAttributes fcAttr_ProhibitSendAndReceiveAt	= fcAttributesList.get(2);

		// Custom fields and components with all three thresholds unset write nothing to the bulk
		// table.
		if ((fcLayoutField.getIsCustomField()) || (this.hasEmptyValue())) {
			
			return;
		}
		
		// The bulk table name comes from the first attribute only, so all three attributes are
		// expected to share it.
		String bulkLayoutTableName = fcAttr_IssueWarningAt.getBulkLayoutTableName();
		if (bulkLayoutTableName != null && !bulkLayoutTableName.equals("")) {//No I18N
			
			// Reuses the row already keyed by this object index id and type, or creates and adds
			// one. The values are then stored as strings, so an unset threshold is written as
			// "-1", and the row is marked updated.
			Row row = FcLayoutUtil.getObjectIndexRow(dataObj, bulkLayoutTableName, objectIndexId, objectIndexType);
			if(row == null) {
				
				row = new Row(bulkLayoutTableName);
				row.set("OBJECT_INDEX_ID", objectIndexId);//No I18N
				row.set("OBJECT_INDEX_TYPE", objectIndexType);//No I18N
				dataObj.addRow(row);
			}
			row.set(fcAttr_IssueWarningAt.getAttribColumnName(), Long.valueOf(this.issueWarningAt).toString());
			row.set(fcAttr_ProhibitSendAt.getAttribColumnName(), Long.valueOf(this.prohibitSendAt).toString());
			row.set(fcAttr_ProhibitSendAndReceiveAt.getAttribColumnName(), Long.valueOf(this.prohibitSendAndReceiveAt).toString());
			dataObj.updateRow(row);
		}
	}
	public boolean fillFromBulkLayoutTable(FcLayoutField fcLayoutField, DataObject dataObj, Long templateCategoryId, Properties prop) throws DataAccessException  {

		boolean hasValue = false;
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		
		FcAttributes fcAttr_IssueWarningAt				= fcAttributesList.get(0);
		FcAttributes fcAttr_ProhibitSendAt				= fcAttributesList.get(1);
		FcAttributes fcAttr_ProhibitSendAndReceiveAt	= fcAttributesList.get(2);
		
		String bulkLayoutTableName = fcAttr_IssueWarningAt.getBulkLayoutTableName();
		// Reads only the first row of the bulk table, and only when the table is named and present
		// in the data object.
		if (bulkLayoutTableName != null && !bulkLayoutTableName.equals("") && !dataObj.isEmpty() && dataObj.containsTable(bulkLayoutTableName)) {//No I18N

			Row row = dataObj.getFirstRow(bulkLayoutTableName);
			if (row != null) {

				// Null columns become -1, and other values are parsed back from strings. A
				// non-numeric string throws NumberFormatException out of this method. hasValue
				// turns true if any of the three columns is non-null.
				this.issueWarningAt = (row.get(fcAttr_IssueWarningAt.getAttribColumnName()) == null) ? -1 : Long.valueOf((String) row.get(fcAttr_IssueWarningAt.getAttribColumnName()));
				this.prohibitSendAt = (row.get(fcAttr_ProhibitSendAt.getAttribColumnName()) == null) ? -1 : Long.valueOf((String) row.get(fcAttr_ProhibitSendAt.getAttribColumnName()));
				this.prohibitSendAndReceiveAt = (row.get(fcAttr_ProhibitSendAndReceiveAt.getAttribColumnName()) == null) ? -1 : Long.valueOf((String) row.get(fcAttr_ProhibitSendAndReceiveAt.getAttribColumnName()));
				if((row.get(fcAttr_IssueWarningAt.getAttribColumnName()) != null) || (row.get(fcAttr_ProhibitSendAt.getAttribColumnName()) != null) || (row.get(fcAttr_ProhibitSendAndReceiveAt.getAttribColumnName()) != null)) {
					
					hasValue = true;
				}
			}
		}
		return hasValue;
	}
	/**
	 * True only when all three thresholds are -1; a single set value makes it false.
	 */
	public boolean hasEmptyValue()  {

		return this.getIssueWarningAt()==-1 && this.getProhibitSendAt()==-1 && this.getProhibitSendAndReceiveAt()==-1;
	}
	/**
	 * Uses the same keys as serializeToJSONObject but leaves out defaultValueUserInput.
	 */
	public Object getValueForValidation() {

		JSONObject valueObj = new JSONObject();
		try {
			valueObj.put("issueWarningAt", issueWarningAt);//No I18N
			valueObj.put("prohibitSendAt", prohibitSendAt);//No I18N
			valueObj.put("prohibitSendAndReceiveAt", prohibitSendAndReceiveAt);//No I18N
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		return valueObj;
	}
	/**
	 * valuesList maps each LDAP attribute name to a list of strings, and only the first element is
	 * parsed. Thresholds with no list stay -1 in the temporary values.
	 */
	public void setValuesFromAD(FcLayoutField fcLayoutField, FcFormDataContainer adDataContainer, Properties valuesList, Properties prop, boolean showADValue) {

		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		
		FcAttributes fcAttr_IssueWarningAt				= fcAttributesList.get(0);
		FcAttributes fcAttr_ProhibitSendAt				= fcAttributesList.get(1);
		FcAttributes fcAttr_ProhibitSendAndReceiveAt	= fcAttributesList.get(2);
		
		ArrayList valueList_IssueWarningAt				= (ArrayList) valuesList.get(fcAttr_IssueWarningAt.getAttribLdapName());
		ArrayList valueList_ProhibitSendAt				= (ArrayList) valuesList.get(fcAttr_ProhibitSendAt.getAttribLdapName());
		ArrayList valueList_ProhibitSendAndReceiveAt	= (ArrayList) valuesList.get(fcAttr_ProhibitSendAndReceiveAt.getAttribLdapName());
		
		
		Long tmpIssueWarningAt				= -1L;
		Long tmpProhibitSendAt				= -1L;
		Long tmpProhibitSendAndReceiveAt	= -1L;

		try {
			
			FcLayoutField adField = fcLayoutField.clone();
			
			// Parsed directory values are set on the component obtained from the cloned field. A
			// parse failure jumps to the catch, so later thresholds and the container update are
			// skipped.
			if(valueList_IssueWarningAt != null) {

				tmpIssueWarningAt				= Long.parseLong((String) valueList_IssueWarningAt.get(0));
				((FcO365StorageLimits) adField.getIComponent()).setIssueWarningAt(tmpIssueWarningAt);
			}
			if(valueList_ProhibitSendAt != null) {

				tmpProhibitSendAt				= Long.parseLong((String) valueList_ProhibitSendAt.get(0));
				((FcO365StorageLimits) adField.getIComponent()).setProhibitSendAt(tmpProhibitSendAt);
			}
			if(valueList_ProhibitSendAndReceiveAt != null) {

				tmpProhibitSendAndReceiveAt				= Long.parseLong((String) valueList_ProhibitSendAndReceiveAt.get(0));
				((FcO365StorageLimits) adField.getIComponent()).setProhibitSendAndReceiveAt(tmpProhibitSendAndReceiveAt);
			}
			// Only the presence of the warning attribute decides whether the cloned field is
			// stored in the container under its field id.
			if (valueList_IssueWarningAt != null) {

				adDataContainer.put(adField.getFieldId(), adField);
			}
			// With showADValue, only thresholds of this component that are still -1 take the
			// directory value, which may itself be -1 when the directory had none.
			if(showADValue) {
				
				if (this.issueWarningAt == -1) {
					
					this.setIssueWarningAt(tmpIssueWarningAt);
				}
				if (this.prohibitSendAt == -1) {
					
					this.setProhibitSendAt(tmpProhibitSendAt);
				}
				if (this.prohibitSendAndReceiveAt == -1) {
					
					this.setProhibitSendAndReceiveAt(tmpProhibitSendAndReceiveAt);
				}
			}
		} catch (Exception ex) {
			
			ex.printStackTrace();
		}
	}
	public boolean updateRow(FcLayoutField fcLayoutField, DataObject dataObj, Hashtable<Long, JSONObject> errorHandler, AdventNetResourceBundle rb) throws DataAccessException {

		// Looks up the field's row in FcLayoutFields by field id to get its LAYOUT_FIELD_ID, then
		// finds the component row in the layout table by that id.
		Criteria cri = new Criteria(Column.getColumn("FcLayoutFields", "FIELD_ID"), fcLayoutField.getFieldId(), 0);
		
		try {

			Row fieldsRow = dataObj.getRow("FcLayoutFields", cri);

			// A missing field row records a FIELD_UNAVAILABILITY entry under the field id and
			// returns false.
			if (fieldsRow == null) {

				JSONObject json = new JSONObject();
				json.put("SEVERITY", "FIELD_UNAVAILABILITY");
				json.put("MESSAGE", "FIELD_UNAVAILABILITY");
				errorHandler.put(fcLayoutField.getFieldId(), json);
				return false;
			}

			cri = new Criteria(Column.getColumn(this.layoutDatatableName, "LAYOUT_FIELD_ID"), (Long) fieldsRow.get("LAYOUT_FIELD_ID"), 0);

			Row r = dataObj.getRow(this.layoutDatatableName, cri);

			// A missing component row returns false without recording an error.
			if (r == null) {

				return false;
			}

			// All three thresholds are written, including -1 for unset ones, and the row is marked
			// updated before returning true. Any exception is printed and yields false.
			r.set("ISSUE_WARNING_AT", issueWarningAt);
			r.set("PROHIBIT_SEND_AT", prohibitSendAt);
			r.set("PROHIBIT_SEND_AND_RECEIVE_AT", prohibitSendAndReceiveAt);
			dataObj.updateRow(r);
			return true;
		}
		catch (Exception e) {

			e.printStackTrace();
		}
		return false;
	}
	public void fillMgmtRuleValue(org.json.JSONObject valueObj ) {

	}
	/**
	 * Returns a new empty list, so this component contributes no inputs.
	 */
	public ArrayList<AdmpInput> getAdmpInputList() {

		ArrayList<AdmpInput> admpInputList = new ArrayList<AdmpInput> ();
		return admpInputList;
	}
	/**
	 * The value object and criteria id are not consulted, so the result is false for every input.
	 */
	public boolean isConditionSatisfied(JSONObject valueObj, int matchCriteriaId) {

		boolean isSatisfied = false;
		return isSatisfied;
	}
	/**
	 * Appends one "label : value<br>" line for each threshold of zero or more, in warning, send,
	 * send-and-receive order. For example, warning 1000 with the others -1 gives one line, and all
	 * -1 gives an empty string.
	 */
	public String getRuleFieldListDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt) {

		String returnValue = "";

		if (issueWarningAt >= 0L) {

			returnValue += rb.getString("admp.mgmt.user_mgmt.cre_single_user.text_issue_warning_at_kb")+ " : "+ issueWarningAt + "<br>";
		}
		if (prohibitSendAt >= 0L) {

			returnValue += rb.getString("admp.mgmt.user_mgmt.cre_single_user.input_prohibit_send_at_kb")+ " : "+ prohibitSendAt + "<br>";
		}
		if (prohibitSendAndReceiveAt >= 0L) {

			returnValue += rb.getString("admp.mgmt.user_mgmt.cre_single_user.input_prohibit_send_receive_at_kb")+ " : "+ prohibitSendAndReceiveAt + "<br>";
		}
		return returnValue;
	}
	/**
	 * Returns the label for default storage limits; when canAddHelpTxt is true the help text is
	 * appended after three spaces.
	 */
	public String getRuleFieldListDefaultDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt) {

		String returnValue = rb.getString("admp.mgmt.user_mgmt.cre_single_user.input_use_def_storage_limits");

		if (canAddHelpTxt) {

			returnValue += "   "+ rb.getString("admp.mgmt.fc_layout.component_text.this_will_make_attribute_empty_in_ad");
		}
		return returnValue;
	}
	public long getIssueWarningAt() {
		return issueWarningAt;
	}
	public long getProhibitSendAt() {
		return prohibitSendAt;
	}
	public long getProhibitSendAndReceiveAt() {
		return prohibitSendAndReceiveAt;
	}	

	/**
	 * The setters do no range checks; callers pass -1 to mark a threshold unset.
	 */
	public void setIssueWarningAt(long issueWarningAt) {
		this.issueWarningAt = issueWarningAt;
	}
	public void setProhibitSendAt(long prohibitSendAt) {
		this.prohibitSendAt = prohibitSendAt;
	}
	public void setProhibitSendAndReceiveAt(long prohibitSendAndReceiveAt) {
		this.prohibitSendAndReceiveAt = prohibitSendAndReceiveAt;
	}
}
