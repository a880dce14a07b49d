/*
 * Supplies a template UI component whose SELECT_FIELDS is a drop-down list of UM recipient policy
 * names. The DataObject init reads every row of APFExchUMRecipientPolicy to build the list. The
 * layout-JSON init takes a stored list instead. toJSON adds the list to the parent's JSON with
 * IS_COMPONENT set.
 */
package com.calvodex.wsmfw.apf.templates.uicomponents;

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

public class UMPolicyDataProvider extends TemplateUIComponent {

    JSONArray selectFields;

    @Override
    public void init(DataObject dataObject, Long fieldGroupId) throws Exception {
        super.init(dataObject, fieldGroupId);
        this.setSelectFields();
    }

    @Override
    public void init(JSONObject layoutDetailObj) throws Exception {
        super.init(layoutDetailObj);

        // optJSONArray yields null when the key is absent or not an array, and toJSON then omits
        // SELECT_FIELDS.
        selectFields = layoutDetailObj.optJSONArray("SELECT_FIELDS");
    }

    private void setSelectFields() {
        try {
            // Query or parse failures are logged and swallowed, leaving selectFields unchanged,
            // null on a fresh instance.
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

    // Builds the drop-down options from all UM recipient policy names, led by a "--Select--" entry.
    private JSONArray getSelectFields(Long dataType) throws Exception {
    	
        // A null Criteria fetches every row of the table, so no policy is filtered out.
        DataObject obj = CommonUtil.getPersistence().get("APFExchUMRecipientPolicy", (Criteria) null);
        Iterator<Row> rows = obj.getRows("APFExchUMRecipientPolicy");

        String fcMailBoxServersList = "[";

        // This entry always leads, so an empty table yields a one-element list.
        fcMailBoxServersList += "{\"SERVER_VALUE\": \"-1\", \"CLIENT_VALUE\": \"--Select--\"},";

          while (rows.hasNext()) {
            Row row = rows.next();

            String serverName = (String) row.get("POLICY_NAME");
            
            // The policy name fills both SERVER_VALUE and CLIENT_VALUE. quote escapes it for JSON,
            // and a null name becomes "null".
            fcMailBoxServersList += "{\"SERVER_VALUE\": " + JSONObject.quote(String.valueOf(serverName)) + ", \"CLIENT_VALUE\": " + JSONObject.quote(String.valueOf(serverName)) + "},";
        }

        fcMailBoxServersList += "]";

        JSONArray selectFields = new JSONArray(fcMailBoxServersList);

        return selectFields;
    }
}
