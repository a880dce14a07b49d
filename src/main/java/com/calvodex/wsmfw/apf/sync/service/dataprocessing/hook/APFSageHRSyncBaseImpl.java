/*
 * Maps COUNTRY values to two-letter codes, keeping unmapped names as given, and on creation fills
 * employment fields with fixed defaults.
 */
package com.calvodex.wsmfw.apf.sync.service.dataprocessing.hook;

import com.adventnet.persistence.Row;
import com.calvodex.wsmfw.apf.applications.entity.APFAppEntity;

import java.util.logging.Logger;

import org.json.JSONObject;

public class APFSageHRSyncBaseImpl extends APFSyncBaseImpl{
    public static final Logger LOGGER = Logger.getLogger(APFSageHRSyncBaseImpl.class.getName());

    @Override
    public Object transformData(String udAttrName, Object value) throws Exception {
        if (udAttrName.equals("COUNTRY")) {
            return getCountryCode(String.valueOf(value));
        }
        return super.transformData(udAttrName, value);
    }

    @Override
    protected String getCountryCode(String countryValue) throws Exception {
        // Null means there is no map entry, so the raw value is returned instead.
        String countryCode = super.getCountryCode(countryValue);
        if (countryCode == null) {
            countryCode = countryValue;
        }
        return countryCode;
    }

    @Override
    public void handleCustomAdditionalAttributes(Row discoveryRow, APFAppEntity apfAppEntity, JSONObject dataAsJSONObject, String mgmtOperation) {
        if(mgmtOperation.equals("CREATION")) {
            // Every created record is marked Full-time whatever the payload says; a missing
            // irregular flag becomes false.
            discoveryRow.set("EMPLOYMENT_STATUS", "Full-time");
            discoveryRow.set("IRREGULAR_CONTRACT_WORKER", dataAsJSONObject.optBoolean("irregular_contract_worker", false));
            // Stored lower-cased straight from the payload, and an absent country becomes an empty
            // string; this write is not passed through getCountryCode.
            discoveryRow.set("COUNTRY", dataAsJSONObject.optString("country", "").toLowerCase());
        }
    }
}
