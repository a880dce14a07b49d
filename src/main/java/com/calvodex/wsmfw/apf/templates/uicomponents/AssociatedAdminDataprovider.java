/*
 * Fills a select field with every admin group name found in APFExchAdminGroups, and puts the
 * options into the component's JSON output. The DataObject init path runs the query. The
 * layout-JSON init path copies SELECT_FIELDS from the stored layout. toJSON only reports the array
 * held at that moment.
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

public class AssociatedAdminDataprovider extends TemplateUIComponent {
    /**
     * Null until loaded, and still null if the query throws or the layout omits SELECT_FIELDS.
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
            selectFields = getSelectFields(dataType);
        } catch (Exception e) {
            // Query errors are logged and not rethrown, so the component renders without options.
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
        // A null Criteria fetches all rows of the table, unfiltered.
        DataObject obj = CommonUtil.getPersistence().get("APFExchAdminGroups", (Criteria) null);

        Iterator<Row> rows = obj.getRows("APFExchAdminGroups");
        String fcMailBoxServersList = "[";

        // The "-1"/"--Select--" entry always comes first, so even an empty table yields one
        // option.
        fcMailBoxServersList = fcMailBoxServersList + "{\"SERVER_VALUE\": \"-1\", \"CLIENT_VALUE\": \"--Select--\"},";


        while (rows.hasNext()) {
            Row row = rows.next();


            String serverName = (String) row.get("ADMIN_GROUP_NAME");
            // Quoting escapes the group name for the hand-built JSON text; a null name turns into
            // "null".
            String quotedName = JSONObject.quote(String.valueOf(serverName));

            // Server and client values are the same name, e.g. group G1 adds
            // {"SERVER_VALUE":"G1","CLIENT_VALUE":"G1"}.
            fcMailBoxServersList = fcMailBoxServersList + "{\"SERVER_VALUE\": " + quotedName + ", \"CLIENT_VALUE\": " + quotedName + "},";
        }
        fcMailBoxServersList = fcMailBoxServersList + "]";

        JSONArray selectFields = new JSONArray(fcMailBoxServersList);
        return selectFields;
    }


}
