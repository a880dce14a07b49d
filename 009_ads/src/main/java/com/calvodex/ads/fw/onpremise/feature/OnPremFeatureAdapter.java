/*
 * Reports whether a named feature is on by looking it up in the shared feature JSON from
 * FeatureUtil.
 */
package com.calvodex.ads.fw.onpremise.feature;

import com.calvodex.ads.fw.common.feature.FeatureAdapter;
import com.calvodex.ads.fw.util.FeatureUtil;

import org.json.JSONObject;

/**
 * Implementation of FeatureAdapter for onpremise.   
 *
 */
public class OnPremFeatureAdapter implements FeatureAdapter {

	@Override
	public boolean isEnabled(String featureName) throws Exception {
		JSONObject feature = FeatureUtil.getFeatures().optJSONObject(featureName);
		// Missing entries or absent flags count as disabled.
		return feature != null && feature.optBoolean("IS_ENABLED");
	}

}
