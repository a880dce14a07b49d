package com.calvodex.ads.fw.clustering.reverseproxy.membrane;

import com.predic8.membrane.core.exchange.Exchange;

/**
 * Node online checker of the balancer that knows whether the nodes serve over SSL. The balancer
 * builds node destinations as plain http URLs; when SSL is enabled the destination taken for a
 * node marked down, and so the protocol used to check it back up, is https.
 */
public class NodeOnlineChecker extends com.predic8.membrane.core.interceptor.balancer.NodeOnlineChecker {

	private boolean isSSLEnabled;

	public void setSSLEnabled(boolean isSSLEnabled) {
		this.isSSLEnabled = isSSLEnabled;
	}

	@Override
	public String getDestinationAsString(Exchange exc, int destination) {
		String url = super.getDestinationAsString(exc, destination);
		if (isSSLEnabled && url != null && url.regionMatches(true, 0, "http://", 0, 7)) {
			return "https://" + url.substring(7);
		}
		return url;
	}
}
