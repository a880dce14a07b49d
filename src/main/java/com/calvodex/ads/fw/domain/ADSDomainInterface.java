/*
 * Declares domain lookups: details for one domain or for all domains (optionally per user ID) as
 * JSON, an existence check, a DC list by object identifier, and credential values as Properties.
 */
package com.calvodex.ads.fw.domain;

import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public interface ADSDomainInterface
{

	JSONObject getDomainDetails( String domainName ) throws Exception;

	boolean checkDomainExists( String domainName ) throws Exception;

	List<String> getDCList( String objectIdentifier ) throws Exception;

	Properties getDomainCredentialValues(String domainName) throws Exception;


	JSONArray getAllDomainDetails() throws Exception;

	JSONArray getAllDomainDetails(Long userId) throws Exception;
}
