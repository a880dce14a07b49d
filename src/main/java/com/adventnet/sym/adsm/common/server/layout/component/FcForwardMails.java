/*
 * Keeps one layout field's mail-forwarding state (a forwarder DN, its display name, a
 * deliver-to-both flag and the neverForward flag) and moves it between the layout table row, the
 * UI JSON, CSV imports, a bulk layout table and the attribute list sent to AD. State is loaded by
 * one of the init overloads, from a database row or a JSON object, and is then read back by
 * serializeToJSONObject, addRow, updateRow or the bulk and AD methods. Every attribute-handling
 * method expects the field's attribute list to hold the forward-to attribute at index 0 and the
 * deliver-to-both attribute at index 1. The defaultValueUserInput and updateAltRecipient flags are
 * never written to or read from the layout table row; they travel only through JSON, the template,
 * CSV and bulk paths.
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

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

public class FcForwardMails extends Component {

	/**
	 * True means forwarding is off. It is stored unchanged in the FORWARD_ENABLED column, and
	 * while it is true the AD and bulk display paths clear both attributes instead of sending the
	 * DN.
	 */
	private boolean neverForward = true;
	private String forwarderName = "";
	private String forwarderDN = "";
	private boolean deliverToBoth = false;
	/**
	 * Set from JSON, or by isUserChangedValue when the user switched forwarding off. It lets
	 * addRowForBulkMgmt save a bulk row even while neverForward is true.
	 */
	private boolean defaultValueUserInput = false;
	/**
	 * When false, the forwarder DN and name are not overwritten by applyTemplate, and
	 * setValuesFromAD replaces them with the AD value. A modify import with no forwarder column
	 * sets it false together with the "-" DN marker.
	 */
	private boolean updateAltRecipient = true;

	
	@Override
	public void init(FcLayoutField fcLayoutField) {
		// An empty JSON object makes the two-argument init load from the layout table instead.
		init(fcLayoutField, new JSONObject());
	}

	@Override
	public void init(FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {//INIT_FROM_UI
		super.init(fcLayoutField);

		// An empty JSON object means the values come from persistence. The first layout table row
		// for this layout field id is used; if there is none, the field defaults stay.
		if(fcComponentJsonObject.length() == 0){
			Criteria cri = new Criteria(Column.getColumn(layoutDatatableName,"LAYOUT_FIELD_ID"),fcLayoutField.getLayoutFieldId(),0);
			try{

				DataObject dataObject = CommonUtil.getPersistence().get(layoutDatatableName,cri);
				if(!dataObject.isEmpty()){
					Row r = dataObject.getFirstRow(layoutDatatableName);
					init(r);
				}	
			}
			catch(Exception e){
				// Any failure is only printed, so the component keeps its default or earlier
				// values.
				e.printStackTrace();
			}
		}
		else{
			init(fcComponentJsonObject);
		}
	}

	/**
	 * Same as the two-argument init, except the row is looked up in an already fetched DataObject,
	 * which avoids a new query. A null DataObject falls back to the querying overload.
	 */
	public void init(DataObject dataObject, FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {
		if(dataObject == null){
			init(fcLayoutField, fcComponentJsonObject);
			return;
		}
		super.init(fcLayoutField);

		if(fcComponentJsonObject.length() == 0){
			Criteria cri = new Criteria(Column.getColumn(layoutDatatableName,"LAYOUT_FIELD_ID"),fcLayoutField.getLayoutFieldId(),0);
			try{
				Row r = dataObject.getRow(layoutDatatableName, cri);
				if(r!=null){
					init(r);
				}	
			}
			catch(Exception ex){	
				ex.printStackTrace();
			}
		}
		else{
			init(fcComponentJsonObject);
		}
	}

	/**
	 * Both boolean columns must be non-null, because the casts unbox them. FORWARD_ENABLED is
	 * copied into neverForward without being negated.
	 */
	public void init(Row r) {
		neverForward = (boolean) r.get("FORWARD_ENABLED");
		forwarderDN = (String) r.get("VALUE");
		forwarderName = (String) r.get("LABEL");
		deliverToBoth = (boolean) r.get("DELIVER_TO_FWDADDR_AND_MAILBOX");
	}
	/**
	 * The first four keys are required. If one is missing, the JSONException stops the sequence,
	 * so fields assigned before that key keep their new values and later ones keep their old
	 * values. The two optional keys leave their defaults (false and true) when absent.
	 */
	public void init(JSONObject fcComponentJsonObject){
		try {
			neverForward = fcComponentJsonObject.getBoolean("neverForward");
			forwarderDN =fcComponentJsonObject.getString("forwarderDN");
			forwarderName =fcComponentJsonObject.getString("forwarderName");
			deliverToBoth =fcComponentJsonObject.getBoolean("deliverToBoth");
			if(fcComponentJsonObject.has("defaultValueUserInput")){
				defaultValueUserInput = fcComponentJsonObject.getBoolean("defaultValueUserInput");
			}
			if(fcComponentJsonObject.has("updateAltRecipient")){
				updateAltRecipient = fcComponentJsonObject.getBoolean("updateAltRecipient");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	@SuppressWarnings("deprecation")
	@Override
	public JSONObject serializeToJSONObject() {//CONVERT_TO_UI

		// All six flags are written here, including the two that addRow and updateRow do not
		// persist.
		JSONObject fcForwardMailsJsonObject = new JSONObject();
		try{

			fcForwardMailsJsonObject.put("neverForward", neverForward);
			fcForwardMailsJsonObject.put("forwarderDN", forwarderDN);
			fcForwardMailsJsonObject.put("forwarderName", forwarderName);
			fcForwardMailsJsonObject.put("deliverToBoth", deliverToBoth);
			fcForwardMailsJsonObject.put("defaultValueUserInput",defaultValueUserInput);
			fcForwardMailsJsonObject.put("updateAltRecipient",updateAltRecipient);
		}

		catch(JSONException e){
			e.printStackTrace();
		}
		return fcForwardMailsJsonObject;
	}

	@Override
	public void addRow(Row fcFieldRow, DataObject dataObj) throws DataAccessException {//SAVE
		Row r = new Row(this.layoutDatatableName);
		r.set("LAYOUT_FIELD_ID",fcFieldRow.get("LAYOUT_FIELD_ID"));
		r.set("FORWARD_ENABLED",neverForward);
		r.set("VALUE",forwarderDN);
		r.set("LABEL",forwarderName);
		r.set("DELIVER_TO_FWDADDR_AND_MAILBOX",deliverToBoth);
		dataObj.addRow(r);

	}

	@Override
	public boolean updateRow(FcLayoutField fcLayoutField,DataObject dataObj, Hashtable<Long, JSONObject> errorHandler, AdventNetResourceBundle rb) throws DataAccessException {//UPDATE_FROM_UI
		// Two lookups are made: the FcLayoutFields row by field id gives the LAYOUT_FIELD_ID, and
		// that id finds this component's row.
		Criteria cri = new Criteria(Column.getColumn("FcLayoutFields", "FIELD_ID"),fcLayoutField.getFieldId(),0);
		try{

			Row fieldsRow = dataObj.getRow("FcLayoutFields", cri);
			// A missing field row is reported in errorHandler under the field id. A missing
			// component row, further down, just returns false with no error entry.
			if(fieldsRow == null) {
				JSONObject json = new JSONObject();
				json.put("SEVERITY", "FIELD_UNAVAILABILITY");
				json.put("MESSAGE", "FIELD_UNAVAILABILITY");
				errorHandler.put(fcLayoutField.getFieldId(), json);
				return false;
			}		

			cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"),(Long)fieldsRow.get("LAYOUT_FIELD_ID"), 0);
			Row r = dataObj.getRow(layoutDatatableName, cri);
			if(r == null) {
				return false;
			}
			r.set("FORWARD_ENABLED",neverForward);
			r.set("VALUE",forwarderDN);
			r.set("LABEL",forwarderName);
			r.set("DELIVER_TO_FWDADDR_AND_MAILBOX",deliverToBoth);
			dataObj.updateRow(r);

			return true;
		}
		catch(Exception e){
			e.printStackTrace();
			return false;
		}

	}

	@Override
	public boolean isUserChangedValue(FcLayoutField toClientField) {
		boolean returnValue = false;
		FcForwardMails toClientC = (FcForwardMails)toClientField.getIComponent();
		boolean toClientValue = toClientC.getNeverForward();
		boolean fromClientValue = this.getNeverForward();
		if((toClientValue != fromClientValue) || (!toClientC.getForwarderDN().equals(this.getForwarderDN())) || (toClientC.getDeliverToBoth() != this.getDeliverToBoth())) {
			returnValue = true;
		}
		// The value sent to the client had forwarding on, and the one coming back has it off, so
		// the user explicitly cleared it. The flag is set even though the method only reports a
		// change.
		if(!toClientValue && fromClientValue) {
			defaultValueUserInput = true;
		}
		return returnValue;
	}

	@Override
	public void applyTemplate(FcLayoutField userDataField) {
		Long componentId = userDataField.getComponentId();
		// 30 is the component id of the forward mails component
		if(componentId.intValue() == 30) {
			FcForwardMails userC = (FcForwardMails)userDataField.getIComponent();
			boolean neverForward = userC.getNeverForward();
			if(neverForward) {
				this.setNeverForward(neverForward);
			}
			else {
				this.setNeverForward(neverForward);
				if(userC.updateAltRecipient){
					this.setForwarderDN(userC.getForwarderDN());
					this.setForwarderName(userC.getForwarderName());
				}
				this.setDeliverToBoth(userC.getDeliverToBoth());
				updateAltRecipient = userC.updateAltRecipient;
			}
			// Logs the user's neverForward value, not the resulting template value.
			logg.log(Level.INFO, " Apply Template User field update over the template value " + neverForward);
		}
	}
	public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification) {
		setAttributesToAD(fcLayoutField, isModification, null);
	}
	/**
	 * Produces one of three outcomes for both attributes: null (nothing sent) for a new object
	 * with forwarding off or for a bulk-modification field; "" and false to clear forwarding; or
	 * the DN and the deliver flag. For example, a modify with neverForward false and DN "  " sends
	 * "" and false, because the trimmed DN is empty.
	 */
	public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification, Properties configProps) {
		ArrayList<FcAttributes>  fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr_ForwardTo = fcAttributesList.get(0);
		FcAttributes fcAttr_DeliverToBoth = fcAttributesList.get(1);
		if(!isModification && this.hasEmptyValue()) {//If new object and value is empty, clean the value
			fcAttr_ForwardTo.setAttributeValue(null);
			fcAttr_DeliverToBoth.setAttributeValue(null);
		}else {//set Operation -- modify Operation -- everything
			if(fcLayoutField.getIsEnabledForBulkModification() == 1 ) {
				fcAttr_ForwardTo.setAttributeValue(null);
				fcAttr_DeliverToBoth.setAttributeValue(null);
			}else if(getNeverForward() || getForwarderDN().trim().length() <= 0) {//Clean the value
				fcAttr_ForwardTo.setAttributeValue("");
				fcAttr_DeliverToBoth.setAttributeValue(false);
			}else {
				fcAttr_ForwardTo.setAttributeValue(getForwarderDN());
				fcAttr_DeliverToBoth.setAttributeValue(getDeliverToBoth());
			}
		}

		// When configProps is given, both lists must be present. An attribute that appears in the
		// CSV but was not selected is excluded from the AD update.
		if(configProps != null) {
			String ldapName1 = fcAttr_ForwardTo.getAttribLdapName();
			String ldapName2 = fcAttr_DeliverToBoth.getAttribLdapName();
			ArrayList csvLdapNames = (ArrayList) configProps.get("csvLdapNames");
			ArrayList selectedLdapNames = (ArrayList) configProps.get("selectedLdapNames");
			if(csvLdapNames.contains(ldapName1) && !selectedLdapNames.contains(ldapName1)) {
				dontUpdateAttributeInAD(fcAttr_ForwardTo);
			}
			if(csvLdapNames.contains(ldapName2) && !selectedLdapNames.contains(ldapName2)) {
				dontUpdateAttributeInAD(fcAttr_DeliverToBoth);
			}
		}
	}

	@Override
	public void setValueForBulkDisplay(FcLayoutField fcLayoutField, Properties prop) {
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr_ForwardTo = fcAttributesList.get(0);
		FcAttributes fcAttr_DeliverToBoth = fcAttributesList.get(1);
		if(getNeverForward() || getForwarderDN().trim().length() <= 0) {
			boolean showInUI = false;
			if(prop.get("csvLdapNames") != null){
				ArrayList csvLdapNames = (ArrayList)prop.get("csvLdapNames");
				if(csvLdapNames.contains(fcAttr_ForwardTo.getAttribLdapName()) || csvLdapNames.contains(fcAttr_DeliverToBoth.getAttribLdapName())) {
					if(!fcLayoutField.getIsHidden() && !fcLayoutField.getIsReadOnly()) {
						showInUI = true;
					}
				}
			}
			//Remove the value
			if(showInUI){
				fcAttr_ForwardTo.setAttributeValue("");
				fcAttr_DeliverToBoth.setAttributeValue(false);
			}
			else{
				fcAttr_ForwardTo.setAttributeValue(null);
				fcAttr_DeliverToBoth.setAttributeValue(null);
			}
		}else{
			fcAttr_ForwardTo.setAttributeValue(getForwarderDN());
			fcAttr_DeliverToBoth.setAttributeValue(Boolean.valueOf(getDeliverToBoth()).toString());
		}
	}

	@Override
	public boolean fillValuesFromCSV(FcLayoutField fcLayoutField, Vector headerVector, Vector valueVector, ArrayList filledheaders, Properties prop) throws Exception {
		boolean isFilled = false;
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr_altRecipient = fcAttributesList.get(0);
		FcAttributes fcAttr_deliverAndRedirect = fcAttributesList.get(1);
		FcAttributes fcAttribute = fcAttributesList.get(0);
		fcAttribute.getAttribLdapName();
		boolean isModification = prop.get("isModification") != null ? ((Boolean)prop.get("isModification")).booleanValue() : false;
		boolean altRecipientCSVColumn = false;
		for(int i=0; i<headerVector.size(); i++){
			String headerLdapName = headerVector.get(i).toString();
			if(fcAttr_altRecipient.getAttribLdapName().equalsIgnoreCase(headerLdapName)) {	
				forwarderDN = valueVector.get(i).toString();
				forwarderName = FcLayoutUtil.getDisplayNameFromDN(forwarderDN);
				neverForward = false;
				isFilled = true;
				altRecipientCSVColumn = true;
			}else if(fcAttr_deliverAndRedirect.getAttribLdapName().equalsIgnoreCase(headerLdapName)) {
				// On create, only "true" (any case) or "1" gives true, so "yes" becomes false. On
				// modify, an empty value or anything other than 1, 0, true or false is ignored, so
				// "yes" leaves deliverToBoth unchanged.
				String val = valueVector.get(i).toString();
				boolean processValue = true;
				if(isModification) {
					if(val.trim().isEmpty()) {
						processValue = false;
					}
					if(!"1".equals(val) && !val.equalsIgnoreCase("true") && !"0".equals(val) && !val.equalsIgnoreCase("false")) {
						processValue = false;
					}
				}
				if(processValue) {
					if(val.equalsIgnoreCase("true") || val.equals("1")) {
						deliverToBoth = true;
					}else{
						deliverToBoth = false;
					}
					neverForward = false;
					isFilled = true;
				}
			}
		}
		// When either column is filled, both header names are recorded as filled.
		if(isFilled) {
			filledheaders.add(fcAttr_altRecipient.getAttribLdapName());
			filledheaders.add(fcAttr_deliverAndRedirect.getAttribLdapName());
			// The "-" DN is what fillFromBulkLayoutTable later detects to set updateAltRecipient
			// back to false.
			if(isModification && !altRecipientCSVColumn && forwarderDN.isEmpty()) { //Update after import scenario, removing fwd addr from import
				updateAltRecipient = false;
				forwarderDN = "-";
			}
		}
		return isFilled;
	}

	@Override
	public void addRowForBulkMgmt(FcLayoutField fcLayoutField, DataObject dataObj, Long objectIndexId, Integer objectIndexType, Long templateCategoryId) throws DataAccessException{
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr_altRecipient = fcAttributesList.get(0);
		FcAttributes fcAttr_deliverAndRedirect = fcAttributesList.get(1);
		if(!fcLayoutField.getIsCustomField() && (!neverForward || defaultValueUserInput)) {
			String bulkLayoutTableName = fcAttr_altRecipient.getBulkLayoutTableName();	
			if(bulkLayoutTableName != null && !bulkLayoutTableName.equals("")) {
				Row row = FcLayoutUtil.getObjectIndexRow(dataObj,bulkLayoutTableName,objectIndexId,objectIndexType);
				if(row == null) {
					row = new Row(bulkLayoutTableName);
					row.set("OBJECT_INDEX_ID", objectIndexId);
					row.set("OBJECT_INDEX_TYPE", objectIndexType);
					dataObj.addRow(row);
				}
				row.set(fcAttr_altRecipient.getAttribColumnName(), forwarderDN);
				// The deliver flag is stored as text, which fillFromBulkLayoutTable parses back
				// with Boolean.valueOf.
				row.set(fcAttr_deliverAndRedirect.getAttribColumnName(), String.valueOf(deliverToBoth));
				dataObj.updateRow(row);
			}
		}
	}

	@Override
	public boolean fillFromBulkLayoutTable(FcLayoutField fcLayoutField, DataObject dataObj, Long templateCategoryId, Properties prop) throws DataAccessException{
		boolean hasValue = false;
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr_altRecipient = fcAttributesList.get(0);
		FcAttributes fcAttr_deliverAndRedirect = fcAttributesList.get(1);
		String bulkLayoutTableName = fcAttr_altRecipient.getBulkLayoutTableName();
		boolean isModification = FcLayoutUtil.isModifyObjectCategory(templateCategoryId);
		if(bulkLayoutTableName != null && !bulkLayoutTableName.equals("") 
				&& !dataObj.isEmpty() && dataObj.containsTable(bulkLayoutTableName)) {
			Row row = dataObj.getFirstRow(bulkLayoutTableName);
			if(row != null) {
				Integer objectIndexType = (Integer) row.get("OBJECT_INDEX_TYPE");
				if(row.get(fcAttr_altRecipient.getAttribColumnName()) != null || row.get(fcAttr_deliverAndRedirect.getAttribColumnName()) != null) {
					hasValue = true;
				}else{
					if(prop.get("csvLdapNames") != null){
						ArrayList csvLdapNames = (ArrayList)prop.get("csvLdapNames");
						if(csvLdapNames.contains(fcAttr_altRecipient.getAttribLdapName())) {
							hasValue = true;
						}
					}
				}
				String fwdRecipientDN = row.get(fcAttr_altRecipient.getAttribColumnName()) == null ? "" : (String) row.get(fcAttr_altRecipient.getAttribColumnName());
				if(!fwdRecipientDN.equalsIgnoreCase("")) {
					String fwdRecipientDisplayName = FcLayoutUtil.getDisplayNameFromDN(fwdRecipientDN);
					forwarderName = fwdRecipientDisplayName;
				}
				// An empty or null DN means forwarding is off. Note that the name is only
				// refreshed for a non-empty DN.
				neverForward = fwdRecipientDN.equalsIgnoreCase("");
				forwarderDN = fwdRecipientDN;
				// When a user object is being modified, a stored deliver flag turns forwarding on
				// even with an empty DN. The "-" marker written by a CSV import restores
				// updateAltRecipient to false.
				if(isModification && objectIndexType.equals(FcExecuteActionConstants.userDataId)) {
					if(row.get(fcAttr_deliverAndRedirect.getAttribColumnName()) != null) {
						neverForward = false;
					}
					if(forwarderDN.equals("-")) {
						updateAltRecipient = false;
					}
				}
				// Any stored text other than "true" (any case) gives false.
				deliverToBoth = row.get(fcAttr_deliverAndRedirect.getAttribColumnName()) == null ? false : Boolean.valueOf((String)row.get(fcAttr_deliverAndRedirect.getAttribColumnName()));
			}
		}
		return hasValue;
	}

	/**
	 * Reports empty exactly when forwarding is off; the DN is not checked.
	 */
	public boolean hasEmptyValue(){
		if(neverForward){
			return true;
		}
		return false;
	}

	/**
	 * Does nothing unless AD returned a forwarder value, and only the first value is used. The AD
	 * state goes into a clone of the field stored in adDataContainer under the field id, and the
	 * deliver flag is true only when the AD value is exactly "1".
	 */
	public void setValuesFromAD(FcLayoutField fcLayoutField, FcFormDataContainer adDataContainer, Properties valuesList, Properties prop, boolean showADValue) {
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr_altRecipient = fcAttributesList.get(0);
		FcAttributes fcAttr_deliverAndRedirect = fcAttributesList.get(1);
		ArrayList valueList_altRecipient = (ArrayList)valuesList.get(fcAttr_altRecipient.getAttribLdapName());
		ArrayList valueList_deliiverAndRedirect = (ArrayList)valuesList.get(fcAttr_deliverAndRedirect.getAttribLdapName());
		if(valueList_altRecipient != null && valueList_altRecipient.size() > 0) {
			String tmpFwdRecipientDN = (String)  valueList_altRecipient.get(0);
			String tmpFwdRecipientDisplayName = FcLayoutUtil.getDisplayNameFromDN(tmpFwdRecipientDN);
			FcLayoutField adField = fcLayoutField.clone();
			((FcForwardMails) adField.getIComponent()).setNeverForward(false);
			((FcForwardMails) adField.getIComponent()).setForwarderDN(tmpFwdRecipientDN);
			((FcForwardMails) adField.getIComponent()).setForwarderName(tmpFwdRecipientDisplayName);
			Boolean tmpDeliverAndRedirect = false;
			if(valueList_deliiverAndRedirect != null) {
				tmpDeliverAndRedirect = Boolean.valueOf(((String)valueList_deliiverAndRedirect.get(0)).equals("1"));
			}
			((FcForwardMails) adField.getIComponent()).setDeliverToBoth(tmpDeliverAndRedirect);
			adDataContainer.put(adField.getFieldId(), adField);
			
			// With showADValue, this component adopts every AD value only while its own forwarding
			// is off. When updateAltRecipient is false, the DN and name are replaced with the AD
			// ones regardless, so an import that left them out keeps the current AD recipient.
			if(showADValue) {
				if(this.getNeverForward()) {
					 this.setNeverForward(false);
					 this.setForwarderDN(tmpFwdRecipientDN);
					 this.setForwarderName(tmpFwdRecipientDisplayName);
					 this.setDeliverToBoth(tmpDeliverAndRedirect);
				 }
				if(!updateAltRecipient) {
					this.setForwarderDN(tmpFwdRecipientDN);
					this.setForwarderName(tmpFwdRecipientDisplayName);
				}
			}
		}
	}
	
	public void fillMgmtRuleValue(JSONObject valueObj) {
		
	}

	public ArrayList<AdmpInput> getAdmpInputList() {
		ArrayList<AdmpInput> admpInputList = new ArrayList<AdmpInput>();
		return admpInputList;
	}
	
	public boolean isConditionSatisfied(JSONObject valueObj, int matchCriteriaId) {
		return false;
	}
	
	/**
	 * With forwarding on, the message gets the forwarder name as argument 0 and the deliver flag
	 * as argument 1.
	 */
	public String getRuleFieldListDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt) {
		String returnValue="";
		if(this.neverForward) {
			returnValue = getRuleFieldListDefaultDisplayValue(rb, canAddHelpTxt);
		}else {
			returnValue = MessageFormat.format(rb.getString("admp.mgmt.fc_layout.component_text.forward_to"), this.forwarderName, this.deliverToBoth);
		}
		return returnValue;
	}
	
	/**
	 * The help text is appended after three spaces only when canAddHelpTxt is true.
	 */
	public String getRuleFieldListDefaultDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt) {
		String returnValue = rb.getString("admp.mgmt.fc_layout.component_text.no_object_selected");
		if(canAddHelpTxt) {
			returnValue = returnValue + "   "  + rb.getString("admp.mgmt.fc_layout.component_text.this_will_make_attribute_empty_in_ad");
		}
		return returnValue;
	}
	
	public void setNeverForward(boolean neverForward) {
		this.neverForward = neverForward;
	}

	public void setForwarderName(String forwarderName) {
		this.forwarderName = forwarderName;
	}

	public void setForwarderDN(String forwarderDN) {
		this.forwarderDN = forwarderDN;
	}

	public void setDeliverToBoth(boolean deliverToBoth) {
		this.deliverToBoth = deliverToBoth;
	}

	public boolean getNeverForward() {
		return neverForward;
	}

	public String getForwarderName() {
		return forwarderName;
	}

	public String getForwarderDN() {
		return forwarderDN;
	}

	public boolean getDeliverToBoth() {
		return deliverToBoth;
	}

}
