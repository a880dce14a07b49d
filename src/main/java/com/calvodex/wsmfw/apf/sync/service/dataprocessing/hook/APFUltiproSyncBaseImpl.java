/*
 * Converts COUNTRY values given as three-letter codes into two-letter codes, using its own lazily
 * loaded map instead of the base class's name map; other attributes pass through unchanged.
 */
package com.calvodex.wsmfw.apf.sync.service.dataprocessing.hook;

import com.calvodex.wsmfw.apf.util.APFCommonUtil;

import java.util.Map;

public class APFUltiproSyncBaseImpl extends APFSyncBaseImpl {

    private Map<String, String> countryAlpha3CodeVsAlpha2Map = null;

    @Override
    public Object transformData(String udAttrName, Object value) throws Exception {
        if (udAttrName.equals("COUNTRY")) {
            return getCountryCode(String.valueOf(value));
        }
        return value;
    }

    // maps an alpha-3 country code (e.g. USA) to its alpha-2 code
    @Override
    protected String getCountryCode(String countryValue) throws Exception {
        // Upper-casing makes the lookup case-insensitive, so usa finds the USA entry; unknown
        // codes return null, with no fallback to the input.
        if (countryAlpha3CodeVsAlpha2Map == null) {
            countryAlpha3CodeVsAlpha2Map = APFCommonUtil.getCountryAlpha3CodeVsCountryAlpha2CodeMap();
        }
        return countryAlpha3CodeVsAlpha2Map.get(countryValue.toUpperCase());
    }

}
