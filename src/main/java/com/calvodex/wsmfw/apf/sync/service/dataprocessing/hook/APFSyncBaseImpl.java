/*
 * Default sync hooks that subclasses override for each application. transformData converts a
 * COUNTRY value to a two-letter code through a lazily loaded name map. deriveClientValue writes a
 * value into the attribute's column, and handleCustomAdditionalAttributes does nothing.
 */
package com.calvodex.wsmfw.apf.sync.service.dataprocessing.hook;

import com.adventnet.persistence.Row;
import com.calvodex.wsmfw.apf.applications.attributes.model.APFAttribute;
import com.calvodex.wsmfw.apf.applications.entity.APFAppEntity;
import com.calvodex.wsmfw.apf.util.APFCommonUtil;

import java.util.Map;

import org.json.JSONObject;

public class APFSyncBaseImpl {
    /**
     * Loaded on the first country lookup and then reused by this instance.
     */
    private Map<String, String> countryNameVsTwoDigitAlphaCode = null;

    public Object transformData(String udAttrName, Object value) throws Exception {
        if (udAttrName.equals("COUNTRY")) {
            return getCountryCode(String.valueOf(value));
        }
        return value;
    }

    protected String getCountryCode(String countryValue) throws Exception {
        if (countryNameVsTwoDigitAlphaCode == null) {
            countryNameVsTwoDigitAlphaCode = APFCommonUtil.getCountryNameVsCountryAlpha2CodeMap();
        }
        // Keys are matched lower-cased; a name absent from the map returns null, which subclasses
        // may replace.
        return countryNameVsTwoDigitAlphaCode.get(countryValue.toLowerCase());
    }

    public void deriveClientValue(Row discoveryRow, APFAttribute apfAttribute, Object o, JSONObject dataAsJSONObject, long appConfigId) throws Exception {
        discoveryRow.set(apfAttribute.getAttributeColumnName(), o);
    }

    public void handleCustomAdditionalAttributes(Row discoveryRow, APFAppEntity apfAppEntity, JSONObject dataAsJSONObject,  String mgmtOperation) throws Exception { }

}
