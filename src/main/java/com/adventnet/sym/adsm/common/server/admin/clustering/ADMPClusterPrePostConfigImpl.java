/*
 * After a cluster is removed, enables the CENTRALIZED_SCA and HIGH_AVAILABILITY features through
 * FeatureUtil, on top of the default pre/post configuration hooks.
 */
package com.adventnet.sym.adsm.common.server.admin.clustering;

import com.calvodex.ads.fw.clustering.impl.DefaultPrePostConfigImpl;
import com.calvodex.ads.fw.util.FeatureUtil;

public class ADMPClusterPrePostConfigImpl extends DefaultPrePostConfigImpl {
	public void postRemoveCluster() {
		FeatureUtil.enableFeature("CENTRALIZED_SCA");
		FeatureUtil.enableFeature("HIGH_AVAILABILITY");
	}
}
