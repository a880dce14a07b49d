/*
 * Duplicate check against a cloud directory REST endpoint: it searches users or contacts whose
 * attribute matches a value using an OData $filter query. The single-value getObjectsList builds
 * and sends the request and returns the raw JSON body as the only element of a list;
 * checkObjectExists then parses that body and reports a match when its value array is non-empty.
 * The list-valued overload returns null, and a failed request leaves the list empty.
 */
package com.adventnet.sym.adsm.common.webclient.layout;

import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.calvodex.o365.server.http.RequestHandler;
import com.calvodex.o365.server.restapi.RestAPIRequest;
import com.calvodex.o365.server.restapi.RestAPIUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Properties;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class FcAADDuplicationCheckDS extends FcDuplicateCheckDS {

    @Override
    public ArrayList getObjectsList(String duplicationLevel, String attributeName, String attributeValue, String searchScope, Properties o365ConfigProp, String objectClass, boolean useWildCard) {
        ArrayList responseList = new ArrayList();
        // The tenant is read from the "username" property and mapped through its directory domain
        // id to the account whose REST settings and token are used.
        String tenantId = o365ConfigProp.getProperty("username");
        Long accountId = O365MgmtHandler.getOMPAccountIDFromWaadValue(O365MgmtHandler.getWaadDomainId(tenantId));
        String reqUrl = null;
        try {
            RestAPIRequest restApi = null;
            // Only objectClass "contact" queries contacts; any other class queries users.
            if (objectClass.equals("contact")) {
                restApi = RestAPIUtil.getRestAPIRequest("CONTACTS", accountId);
            } else {
                restApi = RestAPIUtil.getRestAPIRequest("USERS", accountId);
            }
            String token = restApi.getTokenClass().getToken(restApi.getEndpoint());
            reqUrl = restApi.getUrl();
            String params = "";
            // These two attributes need the eventual-consistency header plus $count=true for the
            // filter to be accepted.
            if (attributeName.equals("officeLocation") || attributeName.equals("businessPhones")) {
                restApi.setHeader("ConsistencyLevel", "eventual");
                params = "$count=true&";
            }
            // Single quotes are doubled so the value stays inside the OData string literal
            String filterValue = attributeValue == null ? null : URLEncoder.encode(attributeValue.replace("'", "''"), "UTF-8");
            // Example: mail with value a'b and no wildcard gives $filter=mail+eq+'a%27%27b'; with
            // wildcard, or always for officeLocation, it becomes startsWith(mail,'a%27%27b');
            // businessPhones is a collection, so it uses any(p: p eq ...). A null value is
            // concatenated as the text null.
            if (!attributeName.equals("businessPhones")) {
                if (!useWildCard && !attributeName.equals("officeLocation")) {
                    params += ("$filter=" + attributeName + "+eq+'" + filterValue + "'");
                } else {
                    params += ("$filter=startsWith(" + attributeName + ",'" + filterValue + "')");
                }
            } else {
                params += ("$filter=" + attributeName + "/any(p:+p+eq+'" + filterValue + "')");
            }
            // The body is kept whatever the HTTP status, so an error payload reaches
            // checkObjectExists as well.
            HttpResponse httpResponse = RequestHandler.makeRequest(reqUrl + "?" + params, token, restApi.getType().getReqMethod(), restApi.getPayload().toString(), null, restApi.getHeadersMap());
            String response = EntityUtils.toString(httpResponse.getEntity());
            responseList.add(response);
        } catch (Exception e) {
            System.out.println("Exception occured while making a REST API call with the url :" + reqUrl);
            e.printStackTrace();
        }
        return responseList;
    }

    /**
     * Multi-value lookups aren't served by this data source; callers receive null.
     */
    @Override
    public ArrayList getObjectsList(String duplicationLevel, String attributeName, ArrayList attributeValues, String searchScope, Properties directoryDetails) {
        return null;
    }

    @Override
    public boolean checkObjectExists(ArrayList responseList, String ldapName, String ldapValue, String domainDNSName, boolean isPrefixDuplicationChecked) {
        // Only the first element, the JSON body, decides the result; the other parameters aren't
        // read.
        String response = (String) responseList.get(0);
        JSONArray valueArray = null;
        JSONObject responseObj = new JSONObject(response);
        // A body without a "value" array counts as no match and returns false.
        valueArray = responseObj.has("value") ? responseObj.getJSONArray("value") : new JSONArray();
        if (valueArray.length() > 0) {
            return true;
        }
        return false;
    }
}
