/*
 * Turns a container component's JSON into a generated JSON model, given optional resource bundles.
 */
package com.calvodex.ads.fw.layout;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;

import org.json.JSONObject;

public interface ComponentGenerator {

	JSONObject generate(JSONObject containerComponent, ADSResourceBundle... bundle) throws Exception;

}
