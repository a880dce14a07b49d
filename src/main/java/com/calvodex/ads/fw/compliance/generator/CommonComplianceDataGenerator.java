/*
 * Returns the incoming request JSON unchanged as the generated component data, and leaves the
 * resource bundles unused.
 */
package com.calvodex.ads.fw.compliance.generator;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.layout.ComponentGenerator;

import org.json.JSONObject;

/**
 * To Generate Compliance Common Data.
 */
public class CommonComplianceDataGenerator implements ComponentGenerator{
    
    @Override
    public JSONObject generate(JSONObject requestJSONObject, ADSResourceBundle... adsrbs) throws Exception {
        return requestJSONObject;
    }
}
