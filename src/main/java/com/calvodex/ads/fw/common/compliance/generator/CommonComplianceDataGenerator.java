package com.calvodex.ads.fw.common.compliance.generator;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.layout.ComponentGenerator;

import org.json.JSONObject;

/**
 * Default compliance component generator which returns the request data unchanged
 */
public class CommonComplianceDataGenerator implements ComponentGenerator {

    /**
     * No lookup or translation happens here, so the resource bundles are ignored and the caller
     * receives the same object it passed in, not a copy.
     */
    @Override
    public JSONObject generate(JSONObject requestJSON, ADSResourceBundle... adsResourceBundle) throws Exception{
        return requestJSON;
    }
}
