package com.calvodex.ads.fw.domain;

import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Provides information about the domains present in this ADS setup.
 */
public interface ADSDomainInterface {

    /**
     * Returns the stored details of the named domain as JSON.
     */
    public JSONObject getDomainDetails(String domainName) throws Exception;

    /**
     * Looks the domain up by its NetBIOS name, unlike the lookups here that take the domain name.
     */
    public boolean checkDomainExists(String domainNetbiosName) throws Exception;

    public List<String> getDCList(String domainName) throws Exception;

    /**
     * Return stored credentials of the domain in a {@link Properties} object.
     *
     * @param domainNetbiosName Domain Netbios Name
     *
     * @return {@link Properties} object containing the credentials of the domain
     */
    public Properties getDomainCredentialValues(String domainNetbiosName) throws Exception;

    /**
     * Returns the details of every stored domain in one JSON array.
     */
    public JSONArray getAllDomainDetails() throws Exception;
}
