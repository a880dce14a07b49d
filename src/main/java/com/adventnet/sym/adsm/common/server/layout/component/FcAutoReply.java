/*
 * Holds one auto-reply setting as a layout field component: a state, an internal message, an
 * external message, an external-message state, and start and end dates, all kept as strings. The
 * init overloads fill it from a non-empty JSON object, or else from the layout datatable row that
 * matches the field's LAYOUT_FIELD_ID. It can also be filled from a bulk layout table row or from
 * a list of directory values. The same six values are written back out as a datatable row, a bulk
 * table row, a Properties bag, a display list, JSON or HTML display text. An empty state is
 * treated as no value throughout, and isUserChangedValue may set defaultValueUserInput as a side
 * effect.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses the inherited layoutDatatableName for its own rows and the inherited logg for logging.
 */
public class FcAutoReply extends Component {

	/**
	 * The string fields start empty rather than null, so a fresh instance can be compared,
	 * measured and serialized before any init runs.
	 */
	private String internalMsg = "";      // NO I18N
	private String externalMsg = "";      // NO I18N
	private String sDateValue = "";       // NO I18N
	private String eDateValue = "";       // NO I18N
	private String autoReplyState = "";      // NO I18N
	private String externalMsgState = "";    // NO I18N
	/**
	 * Set only from JSON or by isUserChangedValue; init(Row), applyTemplate and the bulk and
	 * directory paths leave it unchanged.
	 */
	public boolean defaultValueUserInput = false;
	
	@Override
	public void init(FcLayoutField fcLayoutField) {
		// Passing an empty JSON object sends this through the persistence lookup branch of the
		// overload below.
		this.init(fcLayoutField, new JSONObject());
	}
	
	@Override
	public void init(FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {
		super.init(fcLayoutField);
		// An empty JSON object means there is no client data, so the values are read from the
		// first layout datatable row for this field's id; if no row matches or the query fails,
		// the fields keep their current values.
		if(fcComponentJsonObject.length() == 0) {
			Criteria cri = new Criteria(Column.getColumn(this.layoutDatatableName, "LAYOUT_FIELD_ID"), fcLayoutField.getLayoutFieldId(), 0);
			try {
				DataObject dataObject = CommonUtil.getPersistence().get(this.layoutDatatableName, cri);
				if(!dataObject.isEmpty()) {
					Row r = dataObject.getFirstRow(this.layoutDatatableName);
					init(r);
				}
			} catch (Exception e){
				e.printStackTrace();
			}
		} else {
			init(fcComponentJsonObject);
		}
	}
	
	@Override
	public void init (DataObject dataObject, FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {
		// A null DataObject falls back to querying persistence through the two-argument overload.
		if(dataObject == null) {
			this.init(fcLayoutField, fcComponentJsonObject);
			return;
		}
		super.init(fcLayoutField);
		if(fcComponentJsonObject.length() == 0) {
			// Unlike the two-argument overload, this looks the row up in the supplied DataObject,
			// so no extra query is made.
			Criteria cri = new Criteria(Column.getColumn(this.layoutDatatableName, "LAYOUT_FIELD_ID"), fcLayoutField.getLayoutFieldId(), 0);
			try {
				Row r = dataObject.getRow(this.layoutDatatableName, cri);
				if (r != null) {
					init(r);
				}
			} catch (Exception ex)
			{
				ex.printStackTrace();
			}
		} else {
			init(fcComponentJsonObject);
		}
		
	}
	
	@Override
	public void init(JSONObject fcComponentJsonObject) {
		try {
			// getString throws when a key is missing, and the exception is caught below; keys read
			// before the missing one keep their new values and later fields keep their old ones.
			this.internalMsg = fcComponentJsonObject.getString("internalMsg");
			this.externalMsg = fcComponentJsonObject.getString("externalMsg");
			this.autoReplyState = fcComponentJsonObject.getString("autoReplyState");
			this.externalMsgState = fcComponentJsonObject.getString("externalMsgState");
			this.sDateValue = fcComponentJsonObject.getString("sDateValue");
			this.eDateValue = fcComponentJsonObject.getString("eDateValue");
			// This key is optional, so JSON without it leaves the flag as it was.
			if(fcComponentJsonObject.has("defaultValueUserInput")) {
				this.defaultValueUserInput = fcComponentJsonObject.getBoolean("defaultValueUserInput");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies the six columns straight into the fields, with no null-to-empty conversion, unlike
	 * fillFromBulkLayoutTable.
	 */
	public void init(Row r) {
		this.internalMsg = (String) r.get("INTERNAL_MESSAGE");
		this.externalMsg = (String) r.get("EXTERNAL_MESSAGE");
		this.autoReplyState = (String) r.get("AUTO_REPLY_STATE");
		this.externalMsgState = (String) r.get("EXTERNAL_MESSAGE_STATE");
		this.sDateValue =(String) r.get("START_DATE");
		this.eDateValue = (String) r.get("END_DATE");
	}
	
	@Override
	public JSONObject serializeToJSONObject() {
		JSONObject fcAutoReplyJsonObject = new JSONObject();
		try {
			fcAutoReplyJsonObject.put("internalMsg", this.internalMsg);
			fcAutoReplyJsonObject.put("externalMsg", this.externalMsg);
			fcAutoReplyJsonObject.put("autoReplyState", this.autoReplyState);
			fcAutoReplyJsonObject.put("externalMsgState", this.externalMsgState);
			fcAutoReplyJsonObject.put("sDateValue", this.sDateValue);
			fcAutoReplyJsonObject.put("eDateValue", this.eDateValue);
			// The flag is written here so that init(JSONObject) can restore it on a round trip.
			fcAutoReplyJsonObject.put("defaultValueUserInput", this.defaultValueUserInput);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return fcAutoReplyJsonObject;
	}
	
	/**
	 * add this FcAutoReply into persistence in the corresponding layout field
	 * @param fcFieldRow row of particular field from form layout
	 * @param dataObj data object to fill
	 * @throws DataAccessException
	 */
	@Override
	public void addRow(Row fcFieldRow, DataObject dataObj) throws DataAccessException{
		// The new row is keyed by the parent field row's LAYOUT_FIELD_ID; both messages are
		// HTML-sanitized before storage, while the state and dates are stored as given.
		Row r = new Row(this.layoutDatatableName);
		r.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));
		r.set("INTERNAL_MESSAGE", CommonUtil.checkAndSanitizeHTML(this.internalMsg)); // No I18N
		r.set("EXTERNAL_MESSAGE", CommonUtil.checkAndSanitizeHTML(this.externalMsg)); // No I18N
		r.set("AUTO_REPLY_STATE", this.autoReplyState); // No I18N
		r.set("EXTERNAL_MESSAGE_STATE", this.externalMsgState); // No I18N
		r.set("START_DATE", this.sDateValue); // No I18N
		r.set("END_DATE", this.eDateValue); // No I18N

		dataObj.addRow(r);
	}
	
	@Override
	public boolean isUserChangedValue(FcLayoutField toClientField) {
		boolean returnValue = false;
		// Assumes the other field's component is also an FcAutoReply; the cast fails otherwise.
		FcAutoReply toClientC = (FcAutoReply)toClientField.getIComponent();
		// Removing the html and body wrappers lets a wrapped message compare equal to the same
		// bare text.
		String toClientCinternalMsg = toClientC.getInternalMsg().replaceAll("<html><body>", "");
		toClientCinternalMsg = toClientCinternalMsg.replaceAll("</body></html>", "");
		String toClientCexternalMsg = toClientC.getExternalMsg().replaceAll("<html><body>", "");
		toClientCexternalMsg = toClientCexternalMsg.replaceAll("</body></html>", "");
		String toClientValuestart = toClientC.getStartDateValue();
		String toClientValueend = toClientC.getEndDateValue();
		String fromClientValuestart = this.getStartDateValue();
		String fromClientValueend = this.getEndDateValue();

		// Checks run in order and the first match decides. An empty stored state with "Disabled"
		// here is no change. A state that differs, ignoring case, is a change. Under the same
		// Enabled or Scheduled state, the internal message is compared first, then the external
		// state if this one is non-empty. The external message is compared only when the external
		// state is "true", and the dates only when the state is Scheduled. A shared Disabled state
		// is never a change.
		if(toClientC.getAutoReplystate().equals("") && this.autoReplyState.equalsIgnoreCase("Disabled")){
			returnValue = false;
		}else if(!this.autoReplyState.equalsIgnoreCase(toClientC.getAutoReplystate())){
			returnValue = true;
		}else if((this.autoReplyState.equalsIgnoreCase("Enabled") || this.autoReplyState.equalsIgnoreCase("Scheduled"))){
			// The same wrapper stripping is applied to this side so both messages are compared on
			// their bare text, ignoring case.
			String internalMsgTemp = this.internalMsg.replaceAll("<html><body>", "").replaceAll("</body></html>", "");
			String externalMsgTemp = this.externalMsg.replaceAll("<html><body>", "").replaceAll("</body></html>", "");
			if(!internalMsgTemp.equalsIgnoreCase(toClientCinternalMsg)) {
				returnValue = true;
			}else if(!this.externalMsgState.equals("") && !this.externalMsgState.equalsIgnoreCase(toClientC.getExternalMsgstate())) {
				returnValue = true;
			}else if(this.externalMsgState.equalsIgnoreCase("true") && !externalMsgTemp.equalsIgnoreCase(toClientCexternalMsg)) {
				returnValue = true;
			}else if(this.autoReplyState.equalsIgnoreCase("Scheduled")) {
				if(!toClientValueend.equalsIgnoreCase(fromClientValueend) || !toClientValuestart.equalsIgnoreCase(fromClientValuestart)){
					returnValue = true;
				}
			}
		}
		// Mark that the user explicitly disabled a previously set auto reply.
		if(!toClientC.getAutoReplystate().equals("") && !this.autoReplyState.equalsIgnoreCase(toClientC.getAutoReplystate()) && this.autoReplyState.equalsIgnoreCase("Disabled")) {
			this.defaultValueUserInput = true;
		}
		return returnValue;
	}
	
	@Override
	public void applyTemplate(FcLayoutField userDataField) {
		Long componentId = userDataField.getComponentId();
		// Only a user field with component id 161 is copied over this template. The six values are
		// copied, but defaultValueUserInput is not.
		if(componentId == 161) {
			FcAutoReply userC = (FcAutoReply)userDataField.getIComponent();
			this.setInternalMsg(userC.getInternalMsg());
			this.setExternalMsg(userC.getExternalMsg());
			this.setAutoReplystate(userC.getAutoReplystate());
			this.setStartDateValue(userC.getStartDateValue());
			this.setEndDateValue(userC.getEndDateValue());
			this.setExternalMsgstate(userC.getExternalMsgstate());
			logg.log(Level.INFO," Apply Template User field update over the template value " +autoReplyState);
		}
	}
	
	@Override
	public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification) {
		//AutoReplyState,InternalMessage, ExternalMessage, ExternalMessageState,StartDate,EndDate
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		// Only the first attribute of the field is used. All six values must be non-null here,
		// because Properties rejects null values.
		FcAttributes fcAttribute = fcAttributesList.get(0);
		java.util.Properties autoReplyProp = new Properties();
		autoReplyProp.put("internalMsg", this.getInternalMsg());
		autoReplyProp.put("externalMsg", this.getExternalMsg());
		autoReplyProp.put("autoReplyState", this.getAutoReplystate());
		autoReplyProp.put("externalMsgState", this.getExternalMsgstate());
		autoReplyProp.put("sDateValue", this.getStartDateValue());
		autoReplyProp.put("eDateValue", this.getEndDateValue());
		fcAttribute.setAttributeValue(autoReplyProp);
	}
	
	
	
	@Override
	public void setValueForBulkDisplay(FcLayoutField fcLayoutField, Properties prop) {
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		// The list order is internal message, external message, state, external state, start date,
		// end date. An empty state gives the attribute a null value instead.
		if (!this.hasEmptyValue()) {
			ArrayList<String> tempList = new ArrayList<String>();
			tempList.add(this.getInternalMsg());
			tempList.add(this.getExternalMsg());
			tempList.add(this.getAutoReplystate());
			tempList.add(this.getExternalMsgstate());
			tempList.add(this.getStartDateValue());
			tempList.add(this.getEndDateValue());
			fcAttribute.setAttributeValue(tempList);
		}
		else {		
			fcAttribute.setAttributeValue(null);
		}
	}
	
	@Override
	public boolean fillValuesFromCSV(FcLayoutField fcLayoutField, Vector headerVector, Vector valueVector, ArrayList filledheaders, Properties prop) throws Exception {
		// CSV import is not handled for this component, so it always reports that nothing was
		// filled.
		boolean isFilled = false;
		return isFilled;
	}
	
	@Override
	public void addRowForBulkMgmt(FcLayoutField fcLayoutField, DataObject dataObj,
			Long objectIndexId, Integer objectIndexType, Long templateCategoryId) throws DataAccessException {
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr = fcAttributesList.get(0);
		fcAttr.getAttribLdapName();
		Properties p = (Properties) fcAttr.getAttribValue();
		
		// Custom fields are not stored in the bulk layout datatable.
		if (fcLayoutField.getIsCustomField()) {
			return;
		}
		
		String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
		if (bulkLayoutTableName != null && !bulkLayoutTableName.equals("")) {
			// Reuses the row already in the DataObject for this object index and type, or creates
			// and adds one. The six columns are then overwritten and the row is marked updated.
			Row row = FcLayoutUtil.getObjectIndexRow(dataObj, bulkLayoutTableName, objectIndexId, objectIndexType);
			if(row == null) {
				row = new Row(bulkLayoutTableName);
				row.set("OBJECT_INDEX_ID", objectIndexId);
				row.set("OBJECT_INDEX_TYPE", objectIndexType);
				dataObj.addRow(row);
			}
			
			row.set("INTERNAL_MESSAGE", CommonUtil.checkAndSanitizeHTML(this.internalMsg)); // No I18N
			row.set("EXTERNAL_MESSAGE", CommonUtil.checkAndSanitizeHTML(this.externalMsg)); // No I18N
			row.set("AUTO_REPLY_STATE", this.autoReplyState); // No I18N
			row.set("EXTERNAL_MESSAGE_STATE", this.externalMsgState); // No I18N
			row.set("START_DATE", this.sDateValue); // No I18N
			row.set("END_DATE", this.eDateValue); // No I18N

			dataObj.updateRow(row);
		}
	}
	
	@Override
	public boolean fillFromBulkLayoutTable(FcLayoutField fcLayoutField, DataObject dataObj, Long templateCategoryId, Properties prop) throws DataAccessException {
		boolean hasValue = false;
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr = fcAttributesList.get(0);
		String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
		// Values are read only when the bulk table name is set and the DataObject holds that
		// table. Null columns become empty strings so the length checks below cannot fail.
		if (bulkLayoutTableName != null && !bulkLayoutTableName.equals("") && !dataObj.isEmpty() && dataObj.containsTable(bulkLayoutTableName)) {
			Row row = dataObj.getFirstRow(bulkLayoutTableName);
			if (row != null) {
				this.autoReplyState = row.get("AUTO_REPLY_STATE") == null ? "" : (String) row.get("AUTO_REPLY_STATE");
				this.externalMsgState = row.get("EXTERNAL_MESSAGE_STATE") == null ? "" : (String) row.get("EXTERNAL_MESSAGE_STATE");
				this.internalMsg = row.get("INTERNAL_MESSAGE") == null ? "" : (String) row.get("INTERNAL_MESSAGE");
				this.externalMsg = row.get("EXTERNAL_MESSAGE") == null ? "" : (String) row.get("EXTERNAL_MESSAGE");
				this.sDateValue = row.get("START_DATE") == null ? "" : (String) row.get("START_DATE");
				this.eDateValue = row.get("END_DATE") == null ? "" : (String) row.get("END_DATE");
			}
		}
		// The result depends only on the state, so a state left from an earlier fill still counts
		// as a value even when the table is absent.
		if (this.autoReplyState.length() > 0) {		
			hasValue = true;
		}
		return hasValue;
	}
	
	@Override
	public boolean hasEmptyValue() {
		// Emptiness is judged by the state alone; messages and dates are ignored.
		if(this.autoReplyState.length() == 0) {		
			return true;
		}
		return false;
	}
	
	@Override
	public void setValuesFromAD(FcLayoutField fcLayoutField, FcFormDataContainer adDataContainer, Properties valuesList, Properties prop, boolean showADValue) {
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		// Captured before any change so that directory values replace this instance only when the
		// template state is empty.
		String templateValue = this.getAutoReplystate();
		this.getInternalMsg();
		this.getExternalMsg();
		this.getExternalMsgstate();
		String ldapName = fcAttribute.getAttribLdapName();
		
		//AutoReplyState, ExternalMessageState, InternalMessage, ExternalMessage, StartDate, EndDate
		ArrayList valueList = (ArrayList)valuesList.get(ldapName);
		
		// Expects exactly six values in the order state, external state, internal message,
		// external message, start date, end date. This differs from the order used by
		// setValueForBulkDisplay, and any other size is ignored.
		if (valueList != null && valueList.size() == 6) {
			String autoReplyState = (String)valueList.get(0);
			// An external state of "None", in any case, becomes "false"; every other value becomes
			// "true".
			String externalState = ((String)valueList.get(1)).equalsIgnoreCase("None") ? "false" : "true";
			String internalMsg = (String)valueList.get(2);
			String externalMsg = (String)valueList.get(3);
			String startDate = (String)valueList.get(4);
			String endDate = (String)valueList.get(5);
			// The clone carries the directory values into the container under the field id,
			// leaving this instance untouched unless showADValue is set.
			FcLayoutField adField = fcLayoutField.clone();
			((FcAutoReply)adField.getIComponent()).setInternalMsg(internalMsg);
			((FcAutoReply)adField.getIComponent()).setExternalMsg(externalMsg);
			((FcAutoReply)adField.getIComponent()).setAutoReplystate(autoReplyState);
			((FcAutoReply)adField.getIComponent()).setExternalMsgstate(externalState);
			((FcAutoReply)adField.getIComponent()).setStartDateValue(startDate);
			((FcAutoReply)adField.getIComponent()).setEndDateValue(endDate);
			adDataContainer.put(adField.getFieldId(), adField);
			
			if (showADValue && (templateValue == null || templateValue.equals(""))) {
				this.setInternalMsg(internalMsg);
				this.setExternalMsg(externalMsg);
				this.setAutoReplystate(autoReplyState);
				this.setExternalMsgstate(externalState);
				this.setStartDateValue(startDate);
				this.setEndDateValue(endDate);
			}
		}
	}
	
	/**
	 * Rule values are not read into this component.
	 */
	@Override
	public void fillMgmtRuleValue(JSONObject valueObj) {
	}

	@Override
	public boolean isConditionSatisfied(JSONObject valueObj, int matchCriteriaId) {
		// No condition is evaluated for this component.
		return true;
	}
	
	@Override
	public String getRuleFieldListDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt) {
		return getRuleFieldListDefaultDisplayValue(rb, canAddHelpTxt);
	}
	
	@Override
	public String getRuleFieldListDefaultDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt) {
		// Returns "-" when no state is set. A Disabled state shows only the state line; any other
		// state adds a line for each non-empty message, external state and date. Each value is
		// HTML-sanitized before it is joined with br tags.
		String returnStr = "-";
		if(!this.getAutoReplystate().equals("")) {
			returnStr = " "+rb.getString("admp.mgmt.user_mgmt.mgmtname.auto_reply_state")+" : "+CommonUtil.checkAndSanitizeHTML(this.getAutoReplystate()); //NO I18N
			if(!this.getAutoReplystate().equalsIgnoreCase("Disabled")) {
				if(!this.getInternalMsg().isEmpty()) {
					// The message text, state, external state and dates are sanitized before being
					// put into this HTML output.
					returnStr += "<br> "+rb.getString("admp.mgmt.fc_layout_common.senders_inside_org_auto_reply")+" : "+CommonUtil.checkAndSanitizeHTML(this.getInternalMsg()); //NO I18N
				}
				if(!this.getExternalMsgstate().equals("")) {
					returnStr += "<br> "+rb.getString("admp.mgmt.fc_layout_common.senders_outside_org_auto_reply")+" : "+CommonUtil.checkAndSanitizeHTML(this.getExternalMsgstate()); //NO I18N
				}
				if(!this.getExternalMsg().isEmpty()) {
					returnStr += "<br> "+rb.getString("admp.mgmt.fc_layout_common.senders_outside_org_auto_reply")+" : "+CommonUtil.checkAndSanitizeHTML(this.getExternalMsg()); //NO I18N
				}
				if(!this.getStartDateValue().equals("")) {
					returnStr += "<br> "+rb.getString("admp.mgmt.user_mgmt.cre_single_user.heading_exchange_server_start_time")+" : "+CommonUtil.checkAndSanitizeHTML(this.getStartDateValue()); //NO I18N
				}
				if(!this.getEndDateValue().equals("")) {
					returnStr += "<br> "+rb.getString("admp.mgmt.user_mgmt.cre_single_user.heading_exchange_server_end_time")+" : "+CommonUtil.checkAndSanitizeHTML(this.getEndDateValue()); //NO I18N
				}
			}
		}
		return returnStr;
	}

	public void setInternalMsg(String internalMsg) {
		this.internalMsg = internalMsg;
	}

	public String getInternalMsg() {
		return this.internalMsg;
	}


	/**
	 * Setting the state to an empty string makes hasEmptyValue return true and turns the rule
	 * display into "-".
	 */
	public void setAutoReplystate(String autoReplyState) {
		this.autoReplyState = autoReplyState;
	}

	public String getAutoReplystate() {
		return this.autoReplyState;
	}
	
	public void setExternalMsg(String externalMsg) {
		this.externalMsg = externalMsg;
	}

	public String getExternalMsg() {
		return this.externalMsg;
	}
	
	/**
	 * The comparison and display code reads this value as text, treating "true" as external
	 * messages turned on.
	 */
	public void setExternalMsgstate(String externalMsgState) {
		this.externalMsgState = externalMsgState;
	}

	public String getExternalMsgstate() {
		return this.externalMsgState;
	}
	
	public String getStartDateValue() {
		return this.sDateValue;
	}

	public String getEndDateValue() {
		return this.eDateValue;
	}

	public void setStartDateValue(String sDateValue) {
		this.sDateValue = sDateValue;
	}

	public void setEndDateValue(String eDateValue) {
		this.eDateValue = eDateValue;
	}
}
