/*
 * Supplies a template UI component whose SELECT_FIELDS is a drop-down list of exchange policy
 * names. The DataObject init queries APFExchangePolicies and builds the list. The layout-JSON init
 * takes a stored list instead. toJSON adds the list to the parent's JSON with IS_COMPONENT set.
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

public class SharingPolicyDataprovider extends TemplateUIComponent {
    JSONArray selectFields;
    
    @Override
    public void init(DataObject dataObject, Long fieldGroupId) throws Exception {
        super.init(dataObject, fieldGroupId);
        this.setSelectFields();
    }

    @Override
    public void init(JSONObject layoutDetailObj) throws Exception {
        super.init(layoutDetailObj);
        
        // optJSONArray yields null when SELECT_FIELDS is absent or not an array. toJSON then
        // leaves the key out, since org.json's put removes a key given null.
        selectFields = layoutDetailObj.optJSONArray("SELECT_FIELDS");
    }
    
    private void setSelectFields() {
        try {
            // A failing query or parse is logged here and not rethrown, so init still completes
            // and selectFields keeps its earlier value, null on a fresh instance.
            selectFields = getSelectFields(this.dataType);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "setSelectFields()", e);
        }
    }
    
    @Override
    public JSONObject toJSON() {
        JSONObject result = super.toJSON();
        try {
            result.put("IS_COMPONENT", true);
            result.put("SELECT_FIELDS", this.selectFields);
        } catch (JSONException e) {
            LOGGER.log(Level.INFO, e.getMessage(), e);
        }

        return result;
    }

    // Builds the drop-down options from the names of policies of type 3, led by a "--Select--" entry.
    private JSONArray getSelectFields(Long dataType) throws Exception {
        Criteria getSelectFieldsCriteria = new Criteria(Column.getColumn("APFExchangePolicies", "POLICY_TYPE_ID"), "3", 0);
        DataObject obj = CommonUtil.getPersistence().get("APFExchangePolicies", getSelectFieldsCriteria);
        Iterator<Row> rows = obj.getRows("APFExchangePolicies");

        String fcMailBoxStoreList = "[";
        
        // The placeholder always comes first, so with no matching rows the list holds only this
        // one entry.
        fcMailBoxStoreList += "{\"SERVER_VALUE\": \"-1\", \"CLIENT_VALUE\": \"--Select--\"},";

        while (rows.hasNext()) {
            Row row = rows.next();

            String storeName = (String) row.get("POLICY_NAME");
            
            // Each name serves as both SERVER_VALUE and CLIENT_VALUE. JSONObject.quote escapes
            // quotes and backslashes so the text stays valid JSON, and a null name becomes the
            // text "null".
            fcMailBoxStoreList += "{\"SERVER_VALUE\": " + JSONObject.quote(String.valueOf(storeName)) + ", \"CLIENT_VALUE\": " + JSONObject.quote(String.valueOf(storeName)) + "},";
        }

        fcMailBoxStoreList += "]";

        // The accumulated text is parsed only once all rows are read, so a parse error discards
        // the whole list.
        JSONArray selectFields = new JSONArray(fcMailBoxStoreList);

        return selectFields;
    }
}
