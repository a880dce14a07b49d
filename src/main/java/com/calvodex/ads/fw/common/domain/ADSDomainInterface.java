/*
 * Declares the domain lookups that ADSDomainImpl implements: details and credentials by name and
 * guid or by id, existence, DC list and all-domain listings, each allowed to throw any Exception.
 */
package com.calvodex.ads.fw.common.domain;

import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public interface ADSDomainInterface
{
    public JSONObject getDomainDetails(String domainName, String guid) throws Exception;
    public boolean checkDomainExists(String domainName) throws Exception;
    public List<String> getDCList(String domainName) throws Exception;
    public Properties getDomainCredentialValues(String domainName, String guid) throws Exception;
    public Properties getDomainCredentialValues(Long domainId) throws Exception;
    public JSONArray getAllDomainDetails() throws Exception;
    public JSONArray getAllDomainDetails(Long loginId) throws Exception;

    /**
     * The default ignores productId and userId and passes null to the handler, so implementations
     * not overriding it get the same list for any arguments.
     */
    default JSONArray getAllowedDomainsList(Long productId, Long userId)
    {
        return ADSDomainHandler.getAllowedDomainsList(null);
    }
}
