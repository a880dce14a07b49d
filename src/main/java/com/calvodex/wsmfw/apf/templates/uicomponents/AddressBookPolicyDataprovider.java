/*
 * Supplies the options for a policy dropdown, read from the APFExchangePolicies rows with
 * POLICY_TYPE_ID "5", and publishes them through toJSON. The DataObject init path loads the
 * options from persistence. The layout-JSON init path takes SELECT_FIELDS from the saved layout.
 * Either path must run before toJSON.
 */
package com.calvodex.wsmfw.apf.templates.uicomponents;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.templates.TemplateUIComponent;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.Iterator;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressBookPolicyDataprovider extends TemplateUIComponent {
    /**
     * Holds the options; null when loading fails or the saved layout has no SELECT_FIELDS array.
     */
    JSONArray selectFields;

    @Override
    public void init(DataObject dataObject, Long fieldGroupId) throws Exception {
        super.init(dataObject, fieldGroupId);
        setSelectFields();
    }

    @Override
    public void init(JSONObject layoutDetailObj) throws Exception {
        super.init(layoutDetailObj);
        selectFields = layoutDetailObj.optJSONArray("SELECT_FIELDS");
    }

    private void setSelectFields() {
        try {
            // A failed query is logged at INFO rather than thrown, leaving the component without
            // options.
            selectFields = getSelectFields(dataType);
        } catch (Exception e) {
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
        // Every matching row adds one entry whose SERVER_VALUE and CLIENT_VALUE are both its
        // POLICY_NAME, after a leading "-1"/"--Select--" entry. With no rows the result is just
        // that placeholder.
        Criteria getSelectFieldsCriteria = new Criteria(Column.getColumn("APFExchangePolicies", "POLICY_TYPE_ID"), "5", QueryConstants.EQUAL);
        DataObject obj = CommonUtil.getPersistence().get("APFExchangePolicies", getSelectFieldsCriteria);
        Iterator<Row> rows = obj.getRows("APFExchangePolicies");
        String fcMailBoxStoreList = "[";

        fcMailBoxStoreList = fcMailBoxStoreList + "{\"SERVER_VALUE\": \"-1\", \"CLIENT_VALUE\": \"--Select--\"},";


        while (rows.hasNext()) {
            Row row = rows.next();
            String storeName = (String) row.get("POLICY_NAME");
            // Escaping through quote keeps names that contain quotes or backslashes from breaking
            // the JSON text parsed below.
            String quotedName = JSONObject.quote(String.valueOf(storeName));
            fcMailBoxStoreList = fcMailBoxStoreList + "{\"SERVER_VALUE\": " + quotedName + ", \"CLIENT_VALUE\": " + quotedName + "},";

        }
        fcMailBoxStoreList = fcMailBoxStoreList + "]";

        JSONArray selectFields = new JSONArray(fcMailBoxStoreList);
        return selectFields;
    }


}
