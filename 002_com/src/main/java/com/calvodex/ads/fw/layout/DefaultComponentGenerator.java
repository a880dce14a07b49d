/*
 * Implements component generation by ignoring the data model and any resource bundles and
 * returning a new, empty JSON object.
 */
package com.calvodex.ads.fw.layout;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;

import org.json.JSONObject;

public class DefaultComponentGenerator implements ComponentGenerator {

    @Override
    public JSONObject generate(JSONObject dataModel, ADSResourceBundle... rb) {
        return new JSONObject();
    }
}
