package com.calvodex.rmp.dashboard;

import com.calvodex.ads.fw.common.domain.ADSDomainHandler;

import java.util.Properties;

/**
 * Configured values of the domains.
 */
public class GetDomainDetails {

	/**
	 * The domain's configuration with its forest and, when it needs authentication, its
	 * credentials (see ADSDomainHandler.getDomainCredentialValues).
	 */
	public static Properties getConfiguredValues(String domainId) throws Exception {
		// domainId must be plain decimal digits; null, spaces or other text throw
		// NumberFormatException.
		return ADSDomainHandler.getDomainCredentialValues(Long.valueOf(domainId));
	}
}
