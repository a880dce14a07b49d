/*
 * Implements the domain interface by reading one domain's configuration row and its linked
 * credentials row into a JSON object, and otherwise delegating to ADSDomainHandler.
 * getDomainDetails is the only method that queries through DBHandler itself; checkDomainExists and
 * getDCList return fixed values without any lookup, and both getAllDomainDetails overloads return
 * the same handler result.
 */
package com.calvodex.ads.fw.common.domain;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.util.JSONUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class ADSDomainImpl implements ADSDomainInterface
{
    /**
     * These names are passed to DBHandler and Column.getColumn; CREDENTIAL_ID links a row of the
     * first to a row of the second.
     */
    public static String tableName = "ADSDomainConfiguration";
    public static String credentialsTableName = "ADSCredentials";

    @Override
    public JSONObject getDomainDetails(String domainName, String guid) throws Exception
    {
        // Stays empty when no configuration row matches.
        JSONObject domainDetails = new JSONObject();
        Criteria criteria = ADSDomainHandler.getDomainCriteria(domainName);
        // A null guid matches by domain name only; otherwise both the name and the guid criteria
        // must hold.
        if(guid != null)
        {
            Criteria guidCriteria = ADSDomainHandler.getGuidBasedDomainCriteria(guid);
            criteria = criteria.and(guidCriteria);
        }
        DataObject dataObj = DBHandler.getPersistenceObject().get(tableName, criteria);
        if(!dataObj.isEmpty())
        {
            // Only the first matching row is copied into domainDetails.
            JSONUtil.getTableFirstRowInJSON(dataObj, tableName, domainDetails);
            // The credentials row with that id is fetched and its columns are merged into the same
            // object.
            if(domainDetails.has("CREDENTIAL_ID"))
            {
                criteria = new Criteria(Column.getColumn(credentialsTableName, "CREDENTIAL_ID"), domainDetails.get("CREDENTIAL_ID"), 0);
                dataObj = DBHandler.getPersistenceObject().get(credentialsTableName, criteria);
                JSONUtil.getTableFirstRowInJSON(dataObj, credentialsTableName, domainDetails);
            }
        }
        return domainDetails;
    }

    @Override
    public boolean checkDomainExists(String domainName) throws Exception
    {
        // Returns true for any domainName, including null.
        return true;
    }

    @Override
    public List<String> getDCList(String domainName) throws Exception
    {
        // A new empty list on each call.
        return new ArrayList<String>();
    }

    @Override
    public Properties getDomainCredentialValues(String domainName, String guid) throws Exception
    {
        Criteria criteria = ADSDomainHandler.getDomainCriteria(domainName);
        if(guid != null)
        {
            Criteria guidCrit = ADSDomainHandler.getGuidBasedDomainCriteria(guid);
            criteria = criteria.and(guidCrit);
        }
        // The result comes wholly from ADSDomainHandler, which receives domainName and guid
        // directly.
        return ADSDomainHandler.getDomainCredentialValues(domainName, guid);
    }

    @Override
    public Properties getDomainCredentialValues(Long domainId) throws Exception
    {
        Criteria criteria = new Criteria(Column.getColumn(tableName, "DOMAIN_ID"), domainId, 0);
        return ADSDomainHandler.getDomainCredentialValues(domainId);
    }

    @Override
    public JSONArray getAllDomainDetails() throws Exception
    {
        return ADSDomainHandler.getDomainDetails(false);
    }

    @Override
    public JSONArray getAllDomainDetails(Long loginId) throws Exception
    {
        // loginId is not passed on, so this returns what the no-argument overload returns.
        return ADSDomainHandler.getDomainDetails(false);
    }
}
