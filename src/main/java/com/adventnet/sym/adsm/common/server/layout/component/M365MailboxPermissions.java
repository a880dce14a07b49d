/*
 * Holds a JSON array of trustee rows together with two fixed lookup tables keyed by index strings:
 * one of allow and disallow ACE types, and one of permission names. init takes the rows from its
 * input and rebuilds both tables, and serializeToJSONObject writes all three under trusteeRows,
 * aceTypes and permissions.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.I18NUtil;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class M365MailboxPermissions extends Component {

    private JSONArray trusteeRows = new JSONArray();
    private JSONObject aceTypes = new JSONObject();
    private JSONObject permissions = new JSONObject();

    public M365MailboxPermissions() {
    }

    /**
     * getJSONArray here is not inside a try, so a missing trusteeRows key throws out of init after
     * aceTypes has already been replaced, leaving the old rows and permissions in place.
     */
    public void init(JSONObject fcComponentJsonObject) {

        Locale locale = I18NUtil.getServerLocale();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getResourceBundle(locale);

        this.aceTypes = this.getAceTypesObject(rb);
        this.trusteeRows = fcComponentJsonObject.getJSONArray("trusteeRows");
        this.permissions = this.getPermissionsObject(rb);

    }

    /**
     * Key "0" maps to Allow with access string A and is the default; key "1" maps to Disallow with
     * D. A fresh object is created between the entries so the two keys do not share one map.
     */
    public JSONObject getAceTypesObject(AdventNetResourceBundle rb) {

        JSONObject aceTypeObj = new JSONObject();

        try {
            JSONObject aceType = new JSONObject();
            aceType.put("accessString", "A");
            aceType.put("isDefault", true);
            aceType.put("text", "Allow");
            aceTypeObj.put("0", aceType);
            aceType = new JSONObject();

            aceType.put("accessString", "D");
            aceType.put("isDefault", false);
            aceType.put("text", "Disallow");
            aceTypeObj.put("1", aceType);
       } catch (Exception e) {
            e.printStackTrace();
        }

        return aceTypeObj;
    }

    /**
     * Keys "0" through "5" map to six permission names, and the table is built from the same
     * literals on every call.
     */
    public JSONObject getPermissionsObject(AdventNetResourceBundle rb) {

        JSONObject permObj = new JSONObject();
        try {
            permObj.put("0", "FullAccess");
            permObj.put("1", "ExternalAccount");
            permObj.put("2", "DeleteItem");
            permObj.put("3", "ReadPermission");
            permObj.put("4", "ChangePermission");
            permObj.put("5", "ChangeOwner");
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return permObj;
    }

    public JSONObject serializeToJSONObject() {
        JSONObject fcSingleLineJsonObject = new JSONObject();
        try {
            fcSingleLineJsonObject.put("trusteeRows", this.trusteeRows);
            fcSingleLineJsonObject.put("aceTypes", this.aceTypes);
            fcSingleLineJsonObject.put("permissions", this.permissions);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return fcSingleLineJsonObject;
    }
}
