/*
 * Narrows the allowed domain list to the domains delegated to the user for a product when
 * HIDE_UNDELEGATED_DOMAINS is on and the user is not an admin. In every other case the full
 * allowed list is passed through.
 */
package com.calvodex.ads.server.impl;

import com.calvodex.ads.fw.common.domain.ADSDomainHandler;
import com.calvodex.ads.fw.common.domain.ADSDomainImpl;
import com.calvodex.ads.fw.onpremise.delegation.util.TechnicianUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AD360DomainImpl extends ADSDomainImpl {

	protected static final Logger LOGGER = Logger.getLogger(AD360DomainImpl.class.getName());

	public JSONArray getAllowedDomainsList(Long productId, Long userId) {
		JSONArray allowedDomainList = new JSONArray();
		try {
			JSONArray domainList = ADSDomainHandler.getAllowedDomainsList(null);
			ArrayList<String> delegatedDomains = new ArrayList<String>();
			boolean isAdmin = TechnicianUtil.isAdmin(userId);
			String hideUndelegatedDomains = CommonUtil.getProductParamValue("HIDE_UNDELEGATED_DOMAINS");

			// The delegation lookup runs only when all three conditions hold. A null productId, an
			// admin, or any parameter value other than true leaves the list empty, and that skips
			// filtering.
			if ((productId != null) && (!isAdmin) && ("true".equalsIgnoreCase(hideUndelegatedDomains))) {
				delegatedDomains = TechnicianUtil.getProductDelegations(productId, userId);
			}
			if (!delegatedDomains.isEmpty()) {
				for (int i = 0; i < domainList.length(); i++) {
					JSONObject domainData = domainList.getJSONObject(i);
					boolean allowedDomain = false;
					// A domain is kept if any delegated name matches its DOMAIN_NAME,
					// DOMAIN_DNS_NAME or DOMAIN_FLAT_NAME, ignoring case.
					allowedDomain = delegatedDomains.stream().anyMatch(
							d -> d.equalsIgnoreCase(domainData.optString("DOMAIN_NAME")) || d.equalsIgnoreCase(domainData.optString("DOMAIN_DNS_NAME")) || d.equalsIgnoreCase(domainData.optString("DOMAIN_FLAT_NAME")));
					if (allowedDomain)
						allowedDomainList.put(domainData);
				}
			} else
				allowedDomainList = domainList;
		} catch (Exception e) {
			// An exception before filtering returns an empty array. An exception during filtering
			// returns the domains matched so far.
			LOGGER.log(Level.SEVERE, "", e);
		}
		return allowedDomainList;
	}
}
