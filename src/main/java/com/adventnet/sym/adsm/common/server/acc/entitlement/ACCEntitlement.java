/*
 * Defines the shared contract for one kind of access-certification entitlement: subclasses supply
 * the applicants, a workflow action id for each object type, the entitlements that apply to
 * resources, and the revoke list. The concrete methods store and read back the inputs chosen for
 * one entitlement mapping, linked by ENTITLEMENT_MAPPING_ID. Rows written by
 * addEntitlementInputsDetails are turned back into a JSON summary by getEntitlementInputDetails.
 */
package com.adventnet.sym.adsm.common.server.acc.entitlement;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.acc.ACCConstants;
import com.adventnet.sym.adsm.common.server.acc.ACCObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONObject;

public abstract class ACCEntitlement  {

	public abstract ArrayList<HashMap<String, String>> getACCRequestEntitlementApplicants(ACCObject accObject, AdmpInput inputDetails);

	public abstract Long getWFActionIdForEntitlement(Integer objectType);

	public abstract JSONObject getApplicableEntitlement(String resourceTable, ArrayList<String> resourceList, Long requestId, ArrayList<String> selectedResources);

	/**
	 * Each key of details.selectedEntitlements becomes VALUE, and its string becomes NAME, of a
	 * new inputs row tied to accEntUpdateRow's mapping id. The rows are only added to dobj, and
	 * after an error any rows already added stay there.
	 */
	public void addEntitlementInputsDetails(DataObject dobj, Row accEntUpdateRow, JSONObject details) {
		try {
			JSONObject entDetails = details.getJSONObject("selectedEntitlements");
			Iterator<String> itr = entDetails.keys();
			while (itr.hasNext()) {
				String value = itr.next();
				Row row = new Row(ACCConstants.ADSM_ACC_ENTITLEMENT_INPUTS_TABLE);
				row.set("ENTITLEMENT_MAPPING_ID", accEntUpdateRow.get("ENTITLEMENT_MAPPING_ID"));
				row.set("NAME", entDetails.getString(value));
				row.set("VALUE", value);
				dobj.addRow(row);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	public JSONObject getEntitlementInputDetails(DataObject dob, Long entitlementMappingId) {
		JSONObject accEntDetails = new JSONObject();
		try {
			JSONObject inputDetails = new JSONObject();
			Iterator<Row> entitlementInputsIterator = dob.getRows(ACCConstants.ADSM_ACC_ENTITLEMENT_INPUTS_TABLE, new Criteria(Column.getColumn(ACCConstants.ADSM_ACC_ENTITLEMENT_INPUTS_TABLE, "ENTITLEMENT_MAPPING_ID"), entitlementMappingId, 0));
			String txt = "";
			int i = 0;
			boolean showmore = false;
			while (entitlementInputsIterator.hasNext()) {
				Row entitlementInputRow = entitlementInputsIterator.next();
				String name = (String) entitlementInputRow.get("NAME");
				String value = (String) entitlementInputRow.get("VALUE");
				// Keyed by VALUE, so a repeated value keeps the last NAME.
				inputDetails.put(value, name);
				// Only the first five names go into txt; a sixth or later row only sets showmore.
				// Example: names A to F give "A,B,C,D,E" with showmore true.
				if (i == 0) {
					txt = name;
				} else if (i < 5) {
					txt += ","+name;
				} else {
					showmore = true;
				}
				i++;
			}
			// Text over 45 characters is cut to 42 characters plus "...", so it never exceeds 45.
			// With no rows, txt stays empty and isSelected is false.
			if (txt.length() > 45) {
				txt = txt.substring(0,  42).concat("...");
				showmore = true;
			}

			accEntDetails.put("isSelected", !inputDetails.isEmpty());
			accEntDetails.put("selectedObjList", inputDetails);
			accEntDetails.put("selectedObjTxt", txt);
			accEntDetails.put("showmore", showmore);
		}catch (Exception e) {
			e.printStackTrace();
		}
		return accEntDetails;
	}

	/**
	 * Default with no extra inputs; subclasses may override it.
	 */
	public JSONObject fillAdditionalEntitlementInput() {
		return new JSONObject();
	}
	
	public abstract ArrayList<Hashtable<String,String>> getRevokeListAvailableForUniqId(String reqUniqId, Long reqMonitorTaskId, Integer requestOperation, String searchTxt , boolean overrideAccessCheck, Long loginId); 
	
}
