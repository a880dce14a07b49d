/*
 * Contract for asking whether a named feature is switched on.
 */
package com.calvodex.ads.fw.common.feature;

public interface FeatureAdapter
{
	public boolean isEnabled(String featureName) throws Exception;
}
