/*
 * Derives extra columns of a discovery row from a user payload and maps COUNTRY names to
 * two-letter codes, keeping unknown names as given. Creation fills status, display name and budget
 * defaults. user_mode, email and a status change are each handled for the operations that carry
 * them, and each is written to the row independently.
 */
package com.calvodex.wsmfw.apf.sync.service.dataprocessing.hook;

import com.adventnet.persistence.Row;
import com.calvodex.wsmfw.apf.applications.entity.APFAppEntity;

import org.json.JSONObject;

public class APFBonuslySyncBaseImpl extends APFSyncBaseImpl{
    @Override
    public Object transformData(String udAttrName, Object value) throws Exception {
        if (udAttrName.equals("COUNTRY")) {
            return getCountryCode(String.valueOf(value));
        }
        return super.transformData(udAttrName, value);
    }

    @Override
    protected String getCountryCode(String countryValue) throws Exception {
        String countryCode = super.getCountryCode(countryValue);
        if (countryCode == null) {
            countryCode = countryValue;
        }
        return countryCode;
    }

    @Override
    public void handleCustomAdditionalAttributes(Row discoveryRow, APFAppEntity apfAppEntity, JSONObject dataAsJSONObject,  String mgmtOperation) {
        // Every created user starts with STATUS active, whatever the payload holds.
        if (mgmtOperation.equals("CREATION")) {
            discoveryRow.set("STATUS", "active");
            if (!dataAsJSONObject.has("display_name")) {
                // Missing name parts become empty strings, so first_name A with no last_name
                // yields "A " with a trailing space.
                String firstName = dataAsJSONObject.optString("first_name", "");
                String lastName = dataAsJSONObject.optString("last_name", "");
                discoveryRow.set("DISPLAY_NAME", firstName + " " + lastName);
            }
            if (!dataAsJSONObject.has("budget_boost")) {
                discoveryRow.set("BUDGET_BOOST", 0);
            }
        }
        if (dataAsJSONObject.has("user_mode")) { // deriving CAN_GIVE and CAN_RECEIVE based on user_mode value
            // Both flags start true and each mode only clears flags: benefactor can give but not
            // receive, receiver the reverse, and observer neither; any other mode keeps both true.
            // The flags are stored as the strings "true" and "false".
            Boolean canGive = Boolean.TRUE;
            Boolean canReceive = Boolean.TRUE;
            switch (dataAsJSONObject.getString("user_mode")) {
                case "benefactor":
                    canReceive = Boolean.FALSE;
                    break;
                case "observer":
                    canGive = Boolean.FALSE;
                    canReceive = Boolean.FALSE;
                    break;
                case "receiver":
                    canGive = Boolean.FALSE;
                    break;
            }
            discoveryRow.set("CAN_GIVE", canGive.toString());
            discoveryRow.set("CAN_RECEIVE", canReceive.toString());
        }
        // USERNAME is the part of the email before '@'
        if ((mgmtOperation.equals("CREATION") ||
                mgmtOperation.equals("MODIFICATION") ||
                mgmtOperation.equals("UPDATE")) &&
                dataAsJSONObject.has("email")) {
            String username = dataAsJSONObject.getString("email");
            // indexOf finds the first '@', so only the text before it is kept.
            username = username.substring(0, username.indexOf("@"));
            discoveryRow.set("USERNAME", username);
        }
        if (mgmtOperation.equals("CHANGE_USER_STATUS")) {
            // getBoolean requires status on this operation; true stores active and false stores
            // deactivated.
            discoveryRow.set("STATUS", dataAsJSONObject.getBoolean("status") ? "active" : "deactivated");
        }
    }
}
