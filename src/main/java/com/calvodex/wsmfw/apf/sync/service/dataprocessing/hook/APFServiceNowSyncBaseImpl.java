/*
 * Fills system defaults for time zone, date format, time format and country on a discovery row,
 * and tracks lock-out state from creation and status changes. COUNTRY values map to two-letter
 * codes, and unknown names are kept.
 */
package com.calvodex.wsmfw.apf.sync.service.dataprocessing.hook;

import com.adventnet.persistence.Row;
import com.calvodex.wsmfw.apf.applications.entity.APFAppEntity;

import org.json.JSONObject;

public class APFServiceNowSyncBaseImpl extends APFSyncBaseImpl{
    @Override
    public Object transformData(String udAttrName, Object value) throws Exception {
        if (udAttrName.equals("COUNTRY")) {
            return getCountryCode(String.valueOf(value));
        }
        return super.transformData(udAttrName, value);
    }

    @Override
    protected String getCountryCode(String countryValue) throws Exception {
        // Null from the base map lookup falls back to the input text.
        String countryCode = super.getCountryCode(countryValue);
        if (countryCode == null) {
            countryCode = countryValue;
        }
        return countryCode;
    }

    @Override
    public void handleCustomAdditionalAttributes(Row discoveryRow, APFAppEntity apfAppEntity, JSONObject dataAsJSONObject,  String mgmtOperation) {
        // contains matches any operation name holding UPDATE. Here only keys sent as an empty
        // string are replaced, while absent keys leave the row's current value.
        if (mgmtOperation.contains("UPDATE")) {
            if (dataAsJSONObject.has("time_zone") && dataAsJSONObject.get("time_zone").equals("")) {
                discoveryRow.set("TIME_ZONE", "System (America/Los_Angeles)");
            }
            if (dataAsJSONObject.has("date_format") && dataAsJSONObject.get("date_format").equals("")) {
                discoveryRow.set("DATE_FORMAT", "System (yyyy-MM-dd)");
            }
            // Country gets a default only on update; the creation branch below has none.
            if (dataAsJSONObject.has("country") && dataAsJSONObject.get("country").equals("")) {
                discoveryRow.set("COUNTRY", "System (US)");
            }
            if (dataAsJSONObject.has("time_format") && dataAsJSONObject.get("time_format").equals("")) {
                discoveryRow.set("TIME_FORMAT", "System (HH:mm:ss)");
            }
        }
        // On creation IS_LOCKED_OUT starts false, and each format field gets its default when it
        // is absent or empty.
        if (mgmtOperation.equals("CREATION")) {
            discoveryRow.set("IS_LOCKED_OUT", false);
            if (!dataAsJSONObject.has("time_zone") || dataAsJSONObject.get("time_zone").equals("")) {
                discoveryRow.set("TIME_ZONE", "System (America/Los_Angeles)");
            }
            if (!dataAsJSONObject.has("date_format") || dataAsJSONObject.get("date_format").equals("")) {
                discoveryRow.set("DATE_FORMAT", "System (yyyy-MM-dd)");
            }
            if (!dataAsJSONObject.has("time_format") || dataAsJSONObject.get("time_format").equals("")) {
                discoveryRow.set("TIME_FORMAT", "System (HH:mm:ss)");
            }
        }

        if (mgmtOperation.contains("CHANGE_USER_STATUS")) {
            // Only a false active sets the lock; active true leaves IS_LOCKED_OUT unchanged here.
            if (dataAsJSONObject.has("active") && (!dataAsJSONObject.getBoolean("active"))) {
                discoveryRow.set("IS_LOCKED_OUT", true);
            }
        }
    }
}
