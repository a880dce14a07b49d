/*
 * Holds a mailbox-store choice for a layout form field. The choice is a store DN, a display name,
 * and a JSON list of mail servers, each carrying a "mailBoxStores" array. Values arrive from a
 * layout table row, from serialized JSON, from CSV columns, from a bulk-layout table, or from the
 * directory attributes homeMDB and msExchHomeServerName. serializeToJSONObject writes the same
 * three keys that init reads back, so the two must change together. A storeDN of "0" means no
 * store was chosen and is shown as auto-select.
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
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FcMailBoxStore extends Component {
	/**
	 * "0" is the default "no store chosen" marker that hasEmptyValue, setValueForBulkDisplay,
	 * addRowForBulkMgmt and getRuleFieldListDisplayValue compare against.
	 */
	private String storeDN = "0";
	private String storeName = "";
	/**
	 * Each element is an object with a "mailBoxServer" string and a "mailBoxStores" array, the
	 * shape that addMailBoxServer creates.
	 */
	private JSONArray mailStoresjsonArr = new JSONArray();

	@Override
	public void init(FcLayoutField fcLayoutField) {
		// Passing an empty JSONObject sends the two-argument init down its database branch.
		this.init(fcLayoutField, new JSONObject());
	}

	@Override
	public void init(FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {
		super.init(fcLayoutField);
		// An empty object means a fresh load from the layout data table; otherwise state is
		// restored from JSON written by serializeToJSONObject.
		if (fcComponentJsonObject.length() == 0) {
			// Selects rows for this field's layout id; only the first matching row is read.
			Criteria cri = new Criteria(Column.getColumn(this.layoutDatatableName, "LAYOUT_FIELD_ID"), fcLayoutField.getLayoutFieldId(), 0);
			try {
				DataObject dataObject = CommonUtil.getPersistence().get(this.layoutDatatableName, cri);
				if (!dataObject.isEmpty()) {
					Row r = dataObject.getFirstRow(this.layoutDatatableName);
					this.storeDN = (String) r.get("VALUE");
					this.storeName = (String) r.get("LABEL");
					// The server and store list is fetched only for a non-empty domain name;
					// otherwise it stays the empty array from the field initializer.
					if ((fcLayoutField.getDomainName() != null) && !fcLayoutField.getDomainName().equals("")) {
						JSONArray mailStoresjsonArr = FcLayoutUtil.getMailBoxStoreDetails(fcLayoutField.getDomainName(), fcLayoutField.getAdventNetResourceBundle());
						this.setMailStoresjsonArr(mailStoresjsonArr);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				// getString throws when a key is missing, so storeDN may already be restored while
				// storeName and the store list are not.
				this.storeDN = fcComponentJsonObject.getString("storeDN");
				this.storeName = fcComponentJsonObject.getString("storeName");
				this.mailStoresjsonArr = fcComponentJsonObject.getJSONArray("mailBoxStoresList");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public JSONObject serializeToJSONObject() {
		JSONObject fcForwardMailsJsonObject = new JSONObject();
		try {
			fcForwardMailsJsonObject.put("storeDN", this.storeDN);
			fcForwardMailsJsonObject.put("storeName", this.storeName);
			fcForwardMailsJsonObject.put("mailBoxStoresList", this.mailStoresjsonArr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return fcForwardMailsJsonObject;
	}

	@Override
	public void addRow(Row fcFieldRow, DataObject dataObj) throws DataAccessException {
		// Stores the name as LABEL and the DN as VALUE, the same columns init reads back.
		Row r = new Row(this.layoutDatatableName);
		r.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));
		r.set("LABEL", this.storeName);
		r.set("VALUE", this.storeDN);
		dataObj.addRow(r);
	}

	@Override
	public boolean isUserChangedValue(FcLayoutField toClientField) {
		boolean returnValue = false;
		// Only the DN is compared, so a changed display name alone does not count as a user
		// change; the cast requires the other field's component to be this type.
		FcMailBoxStore toClientC = (FcMailBoxStore) toClientField.getIComponent();
		if (!toClientC.getStoreDN().equals(this.getStoreDN())) {
			returnValue = true;
		}
		return returnValue;
	}

	@Override
	public void applyTemplate(FcLayoutField userDataField) {
		Long componentId = userDataField.getComponentId();
		// Long is unboxed for this comparison, so a null component id throws NullPointerException;
		// only id 44 copies the user's DN and name over the template values.
		if (componentId == 44) {
			FcMailBoxStore userC = (FcMailBoxStore) userDataField.getIComponent();
			this.setStoreName(userC.getStoreName());
			this.setStoreDN(userC.getStoreDN());
			this.logg.log(Level.INFO, " Apply Template User field update over the template value " + userC.getStoreDN() + userC.getStoreName());
		}
	}

	@Override
	public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification) {
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		// Only the first attribute carries the value; an empty list throws
		// IndexOutOfBoundsException.
		FcAttributes fcAttribute = fcAttributesList.get(0);
		// On creation "0" becomes null so no store is written; on modification the DN is passed
		// through unchanged.
		if (!isModification && this.hasEmptyValue()) {
			fcAttribute.setAttributeValue(null);
		} else {
			fcAttribute.setAttributeValue(this.getStoreDN());
		}
	}

	@Override
	public void setValueForBulkDisplay(FcLayoutField fcLayoutField, Properties prop) {
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		// Both "0" and "" display as no value.
		if (!this.getStoreDN().equals("0") && !this.getStoreDN().equals("")) {
			fcAttribute.setAttributeValue(this.getStoreDN());
		} else {
			fcAttribute.setAttributeValue(null);
		}
	}

	@Override
	public boolean fillValuesFromCSV(FcLayoutField fcLayoutField, Vector headerVector, Vector valueVector, ArrayList filledheaders, Properties prop) throws Exception {
		boolean isFilled = false;
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		String ldapName = fcAttribute.getAttribLdapName();
		// The loop does not stop at a match, so if several headers match ignoring case, the last
		// column wins and every match is added to filledheaders; the raw cell becomes both DN and
		// name.
		for (int i = 0; i < headerVector.size(); i++) {
			String headerLdapName = headerVector.get(i).toString();
			if (ldapName.equalsIgnoreCase(headerLdapName)) {
				this.storeDN = valueVector.get(i).toString();
				this.storeName = valueVector.get(i).toString();
				filledheaders.add(headerLdapName);
				isFilled = true;
			}
		}
		return isFilled;
	}

	@Override
	public void addRowForBulkMgmt(FcLayoutField fcLayoutField, DataObject dataObj, Long objectIndexId, Integer objectIndexType, Long templateCategoryId) throws DataAccessException {
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr = fcAttributesList.get(0);
		// Custom fields and the "0" marker are skipped; an empty DN is still written.
		if (!fcLayoutField.getIsCustomField() && this.storeDN != null && !this.storeDN.equals("0")) {
			String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
			if ((bulkLayoutTableName != null) && !bulkLayoutTableName.equals("")) {
				// An existing row for this object index is reused so several fields share one row;
				// a new row is added only when none exists.
				Row row = FcLayoutUtil.getObjectIndexRow(dataObj, bulkLayoutTableName, objectIndexId, objectIndexType);
				if (row == null) {
					row = new Row(bulkLayoutTableName);
					row.set("OBJECT_INDEX_ID", objectIndexId);
					row.set("OBJECT_INDEX_TYPE", objectIndexType);
					dataObj.addRow(row);
				}
				row.set(fcAttr.getAttribColumnName(), this.storeDN);
				dataObj.updateRow(row);
			}
		}
	}

	@Override
	public boolean fillFromBulkLayoutTable(FcLayoutField fcLayoutField, DataObject dataObj, Long templateCategoryId, Properties prop) throws DataAccessException {
		boolean hasValue = false;
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr = fcAttributesList.get(0);
		String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
		if ((bulkLayoutTableName != null) && !bulkLayoutTableName.equals("") && !dataObj.isEmpty() && dataObj.containsTable(bulkLayoutTableName)) {
			Row row = dataObj.getFirstRow(bulkLayoutTableName);
			if (row != null) {
				if (row.get(fcAttr.getAttribColumnName()) != null) {
					hasValue = true;
				}
				// A null column gives "" with hasValue false; for example, hasEmptyValue(true) is
				// then true while hasEmptyValue(false) is false, since creation checks only "0".
				this.storeDN = (row.get(fcAttr.getAttribColumnName()) == null ? "" : (String) row.get(fcAttr.getAttribColumnName()));
				this.storeName = this.storeDN;
			}
		}
		return hasValue;
	}

	@Override
	public boolean hasEmptyValue() {
		return this.hasEmptyValue(false);
	}

	@Override
	public boolean hasEmptyValue(boolean isModification) {
		// Modification treats only "" as empty and creation only "0", so each value is empty in
		// just one of the two modes.
		if (isModification) {
			if (this.getStoreDN().isEmpty()) {
				return true;
			}
			return false;
		}
		if (this.getStoreDN().equals("0")) {
			return true;
		}
		return false;
	}

	@Override
	public void setValuesFromAD(FcLayoutField fcLayoutField, FcFormDataContainer adDataContainer, Properties valuesList, Properties prop, boolean showADValue) {
		// The property must hold an Integer for the int cast below; sub tab 0 returns without
		// touching the component or container.
		boolean subTabConversionSupported = (prop.get("adSelectedSubTab") != null);
		if (subTabConversionSupported) {
			int adSelectedSubTab = (int) prop.get("adSelectedSubTab");
			if (adSelectedSubTab == 0) { /* Nothing to set when sub tab 0 is selected. */
				return;
			}
		}
		fcLayoutField.getFcAttributeList();
		// Only the first homeMDB value is used; if the attribute is absent, nothing is set.
		ArrayList valueList_storeDN = (ArrayList) valuesList.get("homeMDB");
		if (valueList_storeDN != null) {
			String tmpStoreDN = (String) valueList_storeDN.get(0);

			ArrayList valueList_serverDN = (ArrayList) valuesList.get("msExchHomeServerName");
			// Without msExchHomeServerName the store is filed under the server key "0".
			String tmpServerLegacyDN = "0";
			if (valueList_serverDN != null) {
				tmpServerLegacyDN = (String) valueList_serverDN.get(0);
			}

			// Adding the server entry first means the list has an entry keyed by this server
			// before the store check and add run.
			boolean isMailBoxServerAvailable = this.checkIsMailBoxServerAvailable(tmpServerLegacyDN);
			if (!isMailBoxServerAvailable) {
				this.addMailBoxServer(tmpServerLegacyDN);
			}

			boolean isMailBoxStoreavailable = FcLayoutUtil.isMailBoxStoreAvailable(this.mailStoresjsonArr, (String) prop.get("domainName"), fcLayoutField.getAdventNetResourceBundle(), tmpServerLegacyDN,
					tmpStoreDN);

			if (!isMailBoxStoreavailable) {
				String storeDisplayName = FcLayoutViewHandler.getMailBoxStoreName(tmpStoreDN);
				// The store is added only when a display name can be resolved for its DN.
				if (storeDisplayName != null) {
					FcLayoutUtil.addMailBoxStore(this.mailStoresjsonArr, (String) prop.get("domainName"), fcLayoutField.getAdventNetResourceBundle(), tmpServerLegacyDN, tmpStoreDN, storeDisplayName);
				}
			}
			// The directory value goes on a clone, so this component's own DN changes only when
			// showADValue is set; the DN also serves as the name.
			FcLayoutField adField = fcLayoutField.clone();
			((FcMailBoxStore) adField.getIComponent()).setStoreDN(tmpStoreDN);
			((FcMailBoxStore) adField.getIComponent()).setStoreName(tmpStoreDN);
			adDataContainer.put(adField.getFieldId(), adField);

			if (showADValue) {
				this.setStoreDN(tmpStoreDN);
				this.setStoreName(tmpStoreDN);
			}
		}
	}

	public void addMailBoxServer(String serverDN) {
		try {
			JSONObject mailServerObj = new JSONObject();
			mailServerObj.put("mailBoxServer", serverDN);
			mailServerObj.put("mailBoxStores", new JSONArray());
			this.mailStoresjsonArr.put(mailServerObj);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean checkIsMailBoxServerAvailable(String serverDN) {
		try {
			// Server DNs match case-insensitively; an element without "mailBoxServer" throws,
			// which is printed, and the result is false.
			for (int i = 0; i < this.mailStoresjsonArr.length(); i++) {
				JSONObject mailServerObj = this.mailStoresjsonArr.getJSONObject(i);
				String mailServerDN = mailServerObj.getString("mailBoxServer");
				if (mailServerDN.equalsIgnoreCase(serverDN)) {
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public void fillMgmtRuleValue(JSONObject valueObj) {
		// This component contributes no value to management rules.
		return;
	}

	@Override
	public ArrayList<AdmpInput> getAdmpInputList() {
		ArrayList<AdmpInput> admpInputList = new ArrayList<>();
		return admpInputList;
	}

	@Override
	public boolean isConditionSatisfied(JSONObject valueObj, int matchCriteriaId) {
		// Always false, so no match criterion is ever met by this field.
		return false;
	}

	@Override
	public String getRuleFieldListDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt) {
		// "0" shows the localized auto-select text; any other value shows the raw DN, not the
		// stored name.
		if (this.storeDN.equals("0")) {
			return rb.getString("admp.mgmt.user_mgmt.cre_template.auto_select_mailbox");
		}
		return this.storeDN;
	}

	@Override
	public String getRuleFieldListDefaultDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt) {
		// The default text is the same "no value specified" string whatever the current state.
		String returnValue = rb.getString("admp.mgmt.fc_layout.component_text.no_value_specified");
		return returnValue;
	}

	public void setStoreDN(String storeDN) {
		this.storeDN = storeDN;
	}

	public void setStoreName(String storeName) {
		this.storeName = storeName;
	}

	/**
	 * The array is kept by reference, so later additions through setValuesFromAD also change the
	 * caller's array.
	 */
	public void setMailStoresjsonArr(JSONArray mailStoresjsonArr) {
		this.mailStoresjsonArr = mailStoresjsonArr;
	}

	public String getStoreDN() {
		return this.storeDN;
	}

	public String getStoreName() {
		return this.storeName;
	}

	public JSONArray getMailStoresjsonArr() {
		return this.mailStoresjsonArr;
	}
}
