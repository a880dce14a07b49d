/*
 * A select component that lists the names of APFExchangePolicies rows with POLICY_TYPE_ID "1" as
 * options. Each name is both the server and the client value, and the list starts with a
 * "-1"/"--Select--" entry. Initialising from the layout JSON reuses its SELECT_FIELDS instead of
 * querying.
 */
package com.calvodex.wsmfw.apf.templates.uicomponents;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.templates.TemplateUIComponent;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.Iterator;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoleAssignmentPolicyDataprovider extends TemplateUIComponent {
	JSONArray selectFields;
	@Override
	public void init(DataObject dataObject, Long fieldGroupId) throws Exception {
		super.init(dataObject, fieldGroupId);
		setSelectFields();
	}

	@Override
	public void init(JSONObject layoutDetailObj) throws Exception{
		super.init(layoutDetailObj);
		// Null when SELECT_FIELDS is absent from the layout JSON.
		selectFields = layoutDetailObj.optJSONArray("SELECT_FIELDS");
	}
	
	private void setSelectFields() {
		try {
			selectFields = getSelectFields(dataType);
		} catch (Exception e) {
			// On failure selectFields keeps its previous value, and toJSON then omits the key if
			// that value is null.
			LOGGER.log(Level.INFO, "setSelectFields()", e);
		}
		
	}
	
	@Override
	public JSONObject toJSON() {
		JSONObject result = super.toJSON();
		try {
			result.put("IS_COMPONENT", true);
			result.put("SELECT_FIELDS", selectFields);
		} catch (JSONException e) {
			LOGGER.log(Level.INFO, e.getMessage(), e);
		}
		return result;
	}
	
	private JSONArray getSelectFields(Long dataType) throws Exception {
	   Criteria getSelectFieldsCriteria = new Criteria(Column
	          .getColumn("APFExchangePolicies", "POLICY_TYPE_ID"),"1", 0);

	      	// Reads through uncached persistence on every init.
	      	DataObject obj = CommonUtil.getPersistence().get("APFExchangePolicies", getSelectFieldsCriteria);

	      	Iterator<Row> rows = obj.getRows("APFExchangePolicies");

	      	String fcMailBoxStoreList = "[";
	      	fcMailBoxStoreList += "{\"SERVER_VALUE\": \"-1\", \"CLIENT_VALUE\": \"--Select--\"},";
	      	while (rows.hasNext()) {         
	      		Row row = rows.next();
	      		String storeName = (String) row.get("POLICY_NAME");
	      		// quote escapes each policy name, so a name containing quotes still parses as
	      		// JSON.
	      		fcMailBoxStoreList += "{\"SERVER_VALUE\": " + JSONObject.quote(storeName) + ", \"CLIENT_VALUE\": " + JSONObject.quote(storeName) + "},";
	      	}
	      	fcMailBoxStoreList += "]";

	      	JSONArray selectFields = new JSONArray(fcMailBoxStoreList);
		return selectFields;
	}
}
