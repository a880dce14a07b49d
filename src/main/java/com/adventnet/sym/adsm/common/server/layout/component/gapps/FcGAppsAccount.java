/*
 * Holds one Google Apps account value for a layout form field, as a string that is either an
 * address containing "@" or a numeric id kept as text. init fills it from the client JSON or, when
 * that JSON is empty, from this component's layout table row for the field. Serializing turns an
 * address into a domain id through O365MgmtHandler, while the bulk and rule-display paths turn a
 * numeric id into a tenant string using the Google Apps app id. addRow and updateRow persist the
 * value to the GAPPS_ACCOUNT column, and the CSV and bulk-table paths overwrite it, so
 * gAppsAccount is the only state every method shares.
 */
package com.adventnet.sym.adsm.common.server.layout.component.gapps;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutConstants;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.layout.component.Component;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

public class FcGAppsAccount extends Component {

	/**
	 * Each assignment in this class keeps the value non-null, so an empty string means no value,
	 * and hasEmptyValue and the contains("@") checks rely on that.
	 */
	private String gAppsAccount = "";//domain id / tenant id

	public FcGAppsAccount() {
		super();
	}

	public void init(FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {
		super.init(fcLayoutField);
		// An empty JSON object means the value is loaded from storage by the field's layout id. On
		// any exception the stack trace is printed and the value stays "".
		if (fcComponentJsonObject.length() == 0) {
			Criteria cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), fcLayoutField.getLayoutFieldId(), 0);
			try {
				DataObject dataObject = CommonUtil.getPersistence().get(layoutDatatableName, cri);
				if (!dataObject.isEmpty()) {
					Row row = dataObject.getFirstRow(layoutDatatableName);
					if(row!=null){
						gAppsAccount = (String) (row.get("GAPPS_ACCOUNT") != null ? row.get("GAPPS_ACCOUNT") : "");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				// getString throws JSONException when the key is absent, and then the previous
				// value is kept.
				gAppsAccount = fcComponentJsonObject.getString("gAppsAccount");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public JSONObject serializeToJSONObject() {
		JSONObject fcSelectContainerJsonObject = new JSONObject();
		try {
			Long gappsDomainId = null;
			if(gAppsAccount.contains("@")){
				gappsDomainId = O365MgmtHandler.getWaadDomainId(gAppsAccount);
				fcSelectContainerJsonObject.put("gAppsAccount", gappsDomainId.toString());	
			}else{
				fcSelectContainerJsonObject.put("gAppsAccount", gAppsAccount);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return fcSelectContainerJsonObject;
	}

	@Override
	public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification) {
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		// Only when creating does an empty value become a null attribute. On modification the
		// empty string is passed through as it is.
		if(!isModification && hasEmptyValue()){
			fcAttribute.setAttributeValue(null);
		}
		else{
			fcAttribute.setAttributeValue(getGAppsAccount());
		}
	}

	@Override
	public void addRow(Row fcFieldRow, DataObject dataObj) throws DataAccessException {
		Row r = new Row(layoutDatatableName);
		r.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));
		r.set("GAPPS_ACCOUNT", gAppsAccount);
		dataObj.addRow(r);
	}

	@Override
	public boolean updateRow(FcLayoutField fcLayoutField, DataObject dataObj, Hashtable<Long, JSONObject> errorHandler, AdventNetResourceBundle rb) throws DataAccessException {
		// Finds this field's FcLayoutFields row in the supplied DataObject. If there is none, an
		// error keyed by field id is recorded and false is returned.
		Criteria cri = new Criteria(Column.getColumn("FcLayoutFields", "FIELD_ID"), fcLayoutField.getFieldId(), 0);
		try {
			Row fieldsRow = dataObj.getRow("FcLayoutFields", cri);
			if (fieldsRow == null) {
				JSONObject json = new JSONObject();
				json.put("SEVERITY", "FIELD_UNAVAILABILITY");
				json.put("MESSAGE", "FIELD_UNAVAILABILITY");
				errorHandler.put(fcLayoutField.getFieldId(), json);
				return false;
			}
			// That row's LAYOUT_FIELD_ID links to this component's row. If that row is missing,
			// the method returns false without recording an error.
			Long fieldId = (Long) fieldsRow.get("LAYOUT_FIELD_ID");
			cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), fieldId, 0);
			Row r = dataObj.getRow(layoutDatatableName, cri);
			if(r == null){return false;}
			r.set("GAPPS_ACCOUNT", gAppsAccount);
			dataObj.updateRow(r);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	@Override
	public void addRowForBulkMgmt(FcLayoutField fcLayoutField, DataObject dataObj, Long objectIndexId, Integer objectIndexType, Long templateCategoryId) throws DataAccessException {
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr = fcAttributesList.get(0);

		// Custom fields and empty values write nothing to the bulk table.
		if (!fcLayoutField.getIsCustomField() && gAppsAccount != null && !gAppsAccount.equals("")) {

			String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
			if (bulkLayoutTableName == null || bulkLayoutTableName.equals("")){return;}
			// Reuses the row already present for this object index id and type, or adds a new one,
			// so repeated calls do not duplicate rows.
			Row row = FcLayoutUtil.getObjectIndexRow(dataObj, bulkLayoutTableName, objectIndexId, objectIndexType);
			if (row == null) {
				row = new Row(bulkLayoutTableName);
				row.set("OBJECT_INDEX_ID", objectIndexId);
				row.set("OBJECT_INDEX_TYPE", objectIndexType);
				dataObj.addRow(row);
			}
			// An address is stored directly, and a numeric id is stored as its tenant string. A
			// value that has no "@" and is not numeric makes Long.valueOf throw
			// NumberFormatException.
			if(gAppsAccount.contains("@")){
				row.set(fcAttr.getAttribColumnName(), gAppsAccount);	
			}else{
				row.set(fcAttr.getAttribColumnName(), O365MgmtHandler.getWaadTenantId(Long.valueOf(gAppsAccount), FcLayoutConstants.GOOGLE_APPS_APPID.intValue()));
			}
			dataObj.updateRow(row);
		}
	}

	@Override
	public boolean isUserChangedValue(FcLayoutField toClientField) {
		boolean returnValue = false;
		// The cast requires the other field's component to be an FcGAppsAccount, otherwise
		// ClassCastException is thrown. Values are compared exactly, so "A@x" and "a@x" count as
		// changed.
		FcGAppsAccount toClientC = (FcGAppsAccount) toClientField.getIComponent();
		String toClientValue = toClientC.getGAppsAccount();
		String fromClientValue = getGAppsAccount();

		if(!fromClientValue.equals(toClientValue)){
			returnValue = true;
		}
		return returnValue;
	}

	/**
	 * Copies the user's Google Apps account value over the template value.
	 */
	public void applyTemplate(FcLayoutField userDataField) {

		Long componentId = userDataField.getComponentId();
		// Only component id 120 copies the user value. For any other id the template value is
		// kept, and a null user value is ignored by setGAppsAccount.
		if(componentId.intValue() == 120){

			FcGAppsAccount userC = (FcGAppsAccount) userDataField.getIComponent();
			String userValue = userC.getGAppsAccount();

			setGAppsAccount(userValue);
			logg.log(Level.INFO," User Value updated over the template value for gapps Account"+userValue);
		}
	}

	@Override
	public void setValueForBulkDisplay(FcLayoutField fcLayoutField, Properties prop) {
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		// Unlike setAttributesToAD, an empty value always becomes null here, whether or not the
		// record is being modified.
		if(!hasEmptyValue()){
			fcAttribute.setAttributeValue(getGAppsAccount());
		}
		else{
			fcAttribute.setAttributeValue(null);
		}
	}

	@Override
	public boolean fillValuesFromCSV(FcLayoutField fcLayoutField, Vector headerVector, Vector valueVector, ArrayList filledheaders, Properties prop) throws Exception {
		boolean isFilled = false;

		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		String ldapName = fcAttribute.getAttribLdapName();

		// The header and value vectors are matched by index, and headers are compared without
		// regard to case. Blank values are skipped, and if a header repeats, the last non-blank
		// value wins and that header is added to filledheaders again.
		for (int i = 0; i < headerVector.size(); i++) {
			String headerLdapName = headerVector.get(i).toString();
			String value = valueVector.get(i).toString();
			if (ldapName.equalsIgnoreCase(headerLdapName) && value != null && !value.trim().equals("")) {
				gAppsAccount = value;
				filledheaders.add(headerLdapName);
				isFilled = true;
			}
		}
		return isFilled;
	}

	@Override
	public boolean fillFromBulkLayoutTable(FcLayoutField fcLayoutField, DataObject dataObj,Long templateCategoryId, Properties prop)throws DataAccessException {
		boolean hasValue = false;
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr = fcAttributesList.get(0);
		String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
		if(bulkLayoutTableName == null || bulkLayoutTableName.equals("")){
			return false;
		}
		// Only the first row of the bulk table is read. A null column sets the value to "" and
		// returns false, while any non-null value returns true.
		if(!dataObj.isEmpty() && dataObj.containsTable(bulkLayoutTableName)){
			Row row = dataObj.getFirstRow(bulkLayoutTableName);
			if(row != null){
				if(row.get(fcAttr.getAttribColumnName()) != null){
					hasValue = true;
				}
				gAppsAccount = row.get(fcAttr.getAttribColumnName()) == null?"":(String)row.get(fcAttr.getAttribColumnName());
			}
		}
		return hasValue;
	}

	@Override
	public String getRuleFieldListDisplayValue(AdventNetResourceBundle rb,boolean canAddHelpTxt) {
		// An empty value falls back to the default display text. Otherwise the text is built the
		// same way as in addRowForBulkMgmt, as an address or a tenant string.
		if (gAppsAccount.equals("")) {
			return getRuleFieldListDefaultDisplayValue(rb, canAddHelpTxt); 
		} else {
			if(gAppsAccount.contains("@")){
				return gAppsAccount;
			}else{
				return O365MgmtHandler.getWaadTenantId(Long.valueOf(gAppsAccount), FcLayoutConstants.GOOGLE_APPS_APPID.intValue());
			}
		}
	}

	@Override
	public boolean hasEmptyValue() {
		// Only an exact empty string counts as empty, so a value of spaces is treated as filled.
		if(gAppsAccount.equals(""))
			return true;
		else			
			return false;
	}

	public void setGAppsAccount(String userValue) {
		if(userValue != null){
			gAppsAccount = userValue;
		}
	}

	public String getGAppsAccount() {
		return gAppsAccount;
	}
}
