/*
 * Produces dropdown options naming the policies found for the current directory app. The policy
 * table is chosen by paramName, and rows are filtered by the APP_CONFIG_ID of the template app
 * named AZURE_DIRECTORY. The DataObject init path queries these rows. The layout-JSON init path
 * reuses the saved SELECT_FIELDS. Options use "value"/"text" keys and start with a localized empty
 * choice.
 */
package com.calvodex.wsmfw.apf.templates.uicomponents;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.templates.TemplateUIComponent;
import com.calvodex.wsmfw.apf.templates.APFLayoutDataProvider;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AzurePolicyDataProvider extends TemplateUIComponent {
    /**
     * Null if loading throws, including when no AZURE_DIRECTORY app is found, or when the saved
     * layout lacks SELECT_FIELDS.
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
            // Any failure, such as the exception from getCurrentAppConfigId, is logged at INFO and
            // leaves the previous selectFields in place.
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
        ADSResourceBundle rb = I18N.getInstance().getBundle();
        String policyTable = null;
        // Each of the four known parameter names maps to its own discovered-policy details table;
        // no other name sets policyTable.
        switch (paramName) {
            case "AddressBookPolicy":
                policyTable = "APFDiscAADAddressBookPolicyDetails";
                break;
            case "RetentionPolicy":
                policyTable = "APFDiscAADRetentionPolicyDetails";
                break;
            case "SharingPolicy":
                policyTable = "APFDiscAADSharingPolicyDetails";
                break;
            case "RoleAssignmentPolicy":
                policyTable = "APFDiscAADRoleAssignmentPolicyDetails";
                break;
        }

        Long appConfigId = getCurrentAppConfigId();
        Criteria criteria = new Criteria(Column.getColumn(policyTable, "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL);
        // Rows are limited to the current app configuration, so policies of other configured apps
        // are not offered.
        Iterator<Row> rows = DBUtil.getRows(policyTable, criteria);
        JSONArray policyArray = new JSONArray();

        // The first option has an empty value and its text from the resource bundle, letting the
        // user pick no policy.
        JSONObject policyDetails = new JSONObject();
        policyDetails.put("value", "");
        policyDetails.put("text", rb.getString("ads.template.text.select_empty"));
        policyArray.put(policyDetails);

        // The null check covers DBUtil.getRows returning no iterator; the result is then just the
        // empty option.
        while (rows != null && rows.hasNext()) {
            Row row = rows.next();
            // The policy NAME serves as both value and displayed text.
            String storeName = (String) row.get("NAME");
            policyDetails = new JSONObject();
            policyDetails.put("value", storeName);
            policyDetails.put("text", storeName);
            policyArray.put(policyDetails);
        }
        return policyArray;
    }

    /**
     * Scans the layout provider's template app details and returns the APP_CONFIG_ID of the first
     * app whose APP_NAME equals AZURE_DIRECTORY, ignoring case. layoutDataProvider must be an
     * APFLayoutDataProvider, or the cast fails.
     */
    private Long getCurrentAppConfigId() throws Exception {
        for (HashMap<String, Object> appDetail : ((APFLayoutDataProvider) layoutDataProvider).getTemplateAppDetails()) {
            if ("AZURE_DIRECTORY".equalsIgnoreCase((String) appDetail.get("APP_NAME"))) {
                return (Long) appDetail.get("APP_CONFIG_ID");
            }
        }
        // Reached only when no app matches, which stops the option load.
        throw new Exception("AppConfigId can't be null");
    }

}
