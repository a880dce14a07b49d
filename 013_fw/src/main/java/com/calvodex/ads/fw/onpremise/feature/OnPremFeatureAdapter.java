/*
 * Answers feature queries for the on-premise build from the JSON returned by
 * FeatureUtil.getFeatures(). A feature counts as enabled only when its entry exists and its
 * IS_ENABLED flag is true. Only FAILOVER_LB_RP can report as configured, and it also needs
 * clustering enabled on the cluster adapter; limit checks do nothing.
 */
package com.calvodex.ads.fw.onpremise.feature;

import com.calvodex.ads.fw.common.feature.FeatureAdapter;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.util.FeatureUtil;

import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class OnPremFeatureAdapter implements FeatureAdapter
{
	private static Logger logger = Logger.getLogger("ADSLogger");

	@Override
	public boolean isEnabled(String featureName) throws Exception
	{
		JSONObject feature = FeatureUtil.getFeatures().optJSONObject(featureName);
		// optBoolean gives false when IS_ENABLED is absent or not a boolean.
		return feature != null && feature.optBoolean("IS_ENABLED");
	}

	@Override
	public boolean isConfigured(String featureName) throws Exception
	{
		boolean isConfigured = false;
		try
		{
			if("FAILOVER_LB_RP".equals(featureName))
			{
				isConfigured = isEnabled(featureName) && ADSObjectBuilder.getClusterAdapter().isClusteringEnabled();
			}
		}
		catch(Exception e)
		{
			// Any lookup failure is logged at INFO and the result stays false.
			logger.log(Level.INFO,"",e);
		}
		return isConfigured;
	}

	@Override
	public void validateFeatureLimit(String featureName, Object... value) throws Exception
	{
	}


	public void validateFeatureLimit(String featureName, JSONObject additionalInfo, Object... value) throws Exception
    {
    }
    @Override
    public void validateFeatureLimitAndPersist(String featureName, boolean action, long incOrDecBy, Method persistMethod, Object classInstance, Object... params)throws Exception
    {
        //no need to validate limit here
        persistMethod.invoke(classInstance, params);
    }
}
