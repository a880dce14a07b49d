/*
 * Adapts synced data for one application. COUNTRY names become two-letter codes, with the raw text
 * kept when the name is unknown. On any operation other than CREATION, a present status is written
 * to IS_ACTIVE as the text Active or Inactive.
 */
package com.calvodex.wsmfw.apf.sync.service.dataprocessing.hook;

import com.adventnet.persistence.Row;
import com.calvodex.wsmfw.apf.applications.entity.APFAppEntity;

import org.json.JSONObject;

public class APFBambooHRSyncBaseImpl extends APFSyncBaseImpl{
    @Override
    public Object transformData(String udAttrName, Object value) throws Exception {
        if (udAttrName.equals("COUNTRY")) {
            return getCountryCode(String.valueOf(value));
        }
        return super.transformData(udAttrName, value);
    }

    @Override
    protected String getCountryCode(String countryValue) throws Exception {
        // Null from the base lookup means the name is not in the map, so the original value is
        // returned instead.
        String countryCode = super.getCountryCode(countryValue);
        if (countryCode == null) {
            countryCode = countryValue;
        }
        return countryCode;
    }

    @Override
    public void handleCustomAdditionalAttributes(Row discoveryRow, APFAppEntity apfAppEntity, JSONObject dataAsJSONObject, String mgmtOperation) {
        if(!mgmtOperation.equals("CREATION")) {
            if(dataAsJSONObject.has("status")) { // status true maps to Active, otherwise Inactive
                discoveryRow.set("IS_ACTIVE", dataAsJSONObject.optBoolean("status")? "Active" : "Inactive");
            }
        }
    }
}
