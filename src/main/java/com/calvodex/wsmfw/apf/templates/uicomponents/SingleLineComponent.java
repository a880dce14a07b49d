/*
 * Supplies a single-line text template component that carries a MAX_LENGTH setting. The value
 * comes either from layout JSON or, after the DataObject init, from the component's rows in
 * ADSTemplateCompDefaultValues. toJSON adds it to the parent's JSON.
 */
package com.calvodex.wsmfw.apf.templates.uicomponents;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.templates.TemplateUIComponent;

import java.util.Iterator;
import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

public class SingleLineComponent extends TemplateUIComponent {

    String maxLength;

    @Override
    public void init(JSONObject layoutDetailObj) throws Exception {
        super.init(layoutDetailObj);
        // optString gives an empty string when MAX_LENGTH is missing.
        this.maxLength = layoutDetailObj.optString("MAX_LENGTH");
    }

    @Override
    public void init(DataObject dataObject, Long fieldGroupId) throws Exception {
        super.init(dataObject, fieldGroupId);
        this.updateDefaultValues(dataObject);
    }

    private void updateDefaultValues(DataObject dataObject) {
        try {
            // Only rows whose TEMPLATE_COMP_UNIQUE_ID matches this component's
            // uiComponentDefinitionId are read. They come from the DataObject passed to init, not
            // from a new query.
            Criteria criteria = new Criteria(Column.getColumn("ADSTemplateCompDefaultValues", "TEMPLATE_COMP_UNIQUE_ID"), this.uiComponentDefinitionId, 0);
            Iterator rows = dataObject.getRows("ADSTemplateCompDefaultValues", criteria);
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                String serverValue = (String) row.get("SERVER_VALUE");
                // Only SERVER_VALUE "MAX_LENGTH" is used, and if several such rows exist the last
                // one read wins. A null SERVER_VALUE throws into the catch below, which skips the
                // remaining rows.
                switch (serverValue) {
                    case "MAX_LENGTH":
                        this.maxLength = (String) row.get("CLIENT_VALUE");
                        break;
                }
            }

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while updating default values in singleLineComponent: " + e.getMessage(), e);
        }
    }

    @Override
    public JSONObject toJSON() {
        JSONObject result = super.toJSON();
        try {
            result.put("IS_COMPONENT", true);
            // With no matching row maxLength is still null here, and put then leaves the key out.
            result.put("MAX_LENGTH", maxLength);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }
}
