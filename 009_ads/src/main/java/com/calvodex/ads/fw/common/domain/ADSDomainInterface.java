/*
 * Declares how callers look up domains: details and existence by name, domain controllers,
 * credential properties by domain ID, and all domains, optionally limited to one customer.
 */
package com.calvodex.ads.fw.common.domain;

import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public interface ADSDomainInterface {
	public JSONObject getDomainDetails(String domain) throws Exception;

	public boolean checkDomainExists(String domain) throws Exception;

	public List<String> getDCList(String domainName) throws Exception;

	public Properties getDomainCredentialValues(String domainID) throws Exception;

	public JSONArray getAllDomainDetails() throws Exception;

	public JSONArray getAllDomainDetails(Long customerId) throws Exception;
}
