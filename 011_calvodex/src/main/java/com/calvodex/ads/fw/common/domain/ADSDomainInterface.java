package com.calvodex.ads.fw.common.domain;

import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Interface class to provide the functionality to get the domain and DCs details. 
 *
 */
public interface ADSDomainInterface {
	
	/**
	 * Method to get the domain details.
	 * @param domainName - domain name
	 * @param dcName - DC name
	 * @return Object as JSONObject
	 * @throws Exception 
	 */
	 JSONObject getDomainDetails(String domainName, String dcName) throws Exception;
	
	/**
	 * Method to check whether domain exists or not.
	 * @param domainName - domain name
	 * @return true if domain exists otherwise false
	 * @throws Exception
	 */
	 boolean checkDomainExists(String domainName) throws Exception;
	
	/**
	 * Method to get the domain controller list.
	 * @param domainName - domain name
	 * @return List of domain controllers name
	 * @throws Exception
	 */
	 List<String> getDCList(String domainName) throws Exception;
	
	/**
	 * Method to get the domains credentials value
	 * @param domainName - domain name
	 * @param credentialType - type of the credential
	 * @return properties having credentials value
	 * @throws Exception
	 */
	 Properties getDomainCredentialValues(String domainName, String credentialType) throws Exception;
	
	/**
	 * Method to get the domains credentials value
	 * @param domainID - domain Id
	 * @return properties having credentials value
	 * @throws Exception
	 */
	 Properties getDomainCredentialValues(final Long domainID) throws Exception;

	/**
	 *
	 * Method to get all the domain details.
	 *
	 * @return JSONArray   - Returns the array of all the added domain details.
	 * @throws Exception
	 */
	 JSONArray getAllDomainDetails() throws Exception;

	/**
	 *
	 * Method to get the domain details based on the domain ID.
	 *
	 * @return JSONArray   - Returns the array of added domain details mapped with the specified domain ID.
	 * @throws Exception
	 */
	 JSONArray getAllDomainDetails(final Long domainID) throws Exception;
}
