/*
 * Gates cluster creation and access-gateway configuration on the LoadBalancer module license. Each
 * check throws a ClusterException carrying a message key when the module is unlicensed, and
 * returns true otherwise, so neither ever returns false.
 */
package com.adventnet.sym.adsm.common.server.admin.clustering;

import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.calvodex.ads.fw.clustering.ClusterException;
import com.calvodex.ads.fw.clustering.LoadBalancerPreCheck;

public class ADMPLoadBalancerPreCheck implements LoadBalancerPreCheck {

	public boolean createClusterPreCheck() throws Exception {
		if (!LicenseMgr.getInstance().isModuleLicensed("LoadBalancer")) {
			throw new ClusterException("admp.mgmt.fc_layout_title.text_common_license_restriction");
		}
		return true;
	}
	
	public boolean configureAccessGatewayPreCheck() throws Exception {
		if (!LicenseMgr.getInstance().isModuleLicensed("LoadBalancer")) {
			throw new ClusterException("admp.mgmt.fc_layout_title.text_common_license_restriction");
		}
		return true;
	}

}
