/*
 * Wraps the Creator REST API for one owner and application: each instance holds the auth token,
 * owner and application link name, and the add, update, view and delete calls combine them with
 * caller parameters into a URL and a form-encoded parameter string. getParameters builds that
 * string and appends the token and scope. sendGetRequest and sendPostRequest then do the HTTP
 * exchange and return an object holding RESPONSE_CODE and RESPONSE_STR. When the
 * DENY_INTERNET_ACCESS system property is true, no request is sent and a fixed denied-state object
 * is returned instead. The static getCreatorDetails reads the stored credentials for a module from
 * the ADSCreatorDetails table.
 */
package com.calvodex.ads.fw.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.ssl.ADSURLConnection;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class CreatorAPI implements RestAPIConstants {

    private static Logger out = Logger.getLogger(CreatorAPI.class.getName());

    /**
     * The chosen constant is lowercased into the URL path, so JSON yields the segment "json".
     */
    public static enum FORMAT {
        XML, JSON
    }

    /**
     * Holds the credentials and scope under fixed keys; the URL builders and getParameters read
     * them with optString, so a null constructor argument, which org.json leaves out of the
     * object, reads back as an empty string.
     */
    private JSONObject mandatoryParams = new JSONObject();
    /**
     * Lowercase format used as a URL path segment; stays "json" unless the four-argument
     * constructor or setResponseFormat changes it.
     */
    private String format = FORMAT.JSON.toString().toLowerCase();
    /**
     * Returned in place of a live response while internet access is denied, with the same
     * RESPONSE_CODE and RESPONSE_STR keys; the same object is returned on each denied call.
     */
    private JSONObject deniedAccessState = new JSONObject();

    /**
     * Takes the response format from the argument and uses the "restricted" message key; the
     * three-argument form keeps JSON and uses the "denied" key.
     */
    public CreatorAPI(String authtoken, String ownerName, String applicationLinkName, FORMAT responseFormat) throws Exception {
        mandatoryParams.put("AUTH_TOKEN", authtoken);
        mandatoryParams.put("OWNER_NAME", ownerName);
        mandatoryParams.put("APPLICATION_LINK_NAME", applicationLinkName);
        mandatoryParams.put("SCOPE", "creatorapi");
        format = responseFormat.toString().toLowerCase();
        deniedAccessState.put("RESPONSE_CODE", 404);
        deniedAccessState.put("RESPONSE_STR", "ads.creator.access.restricted");
    }

    public CreatorAPI(String authToken, String ownerName, String applicationLinkName) throws Exception {
        mandatoryParams.put("AUTH_TOKEN", authToken);
        mandatoryParams.put("OWNER_NAME", ownerName);
        mandatoryParams.put("APPLICATION_LINK_NAME", applicationLinkName);
        mandatoryParams.put("SCOPE", "creatorapi");
        deniedAccessState.put("RESPONSE_CODE", 404);
        deniedAccessState.put("RESPONSE_STR", "ads.creator.access.denied");
    }

    public void setResponseFormat(FORMAT responseFormat) {
        format = responseFormat.toString().toLowerCase();
    }

    /**
     * Joins key=value pairs with "&", URL-encoding each caller value, then appends the instance's
     * authtoken and scope. For {"Name":"a b"} with token T the result is
     * "Name=a+b&authtoken=T&scope=creatorapi". Pairs follow the JSONObject's key iteration order.
     * Every value must be a String: any other type throws inside the try, the trace is printed,
     * and the text built so far is returned without the token and scope.
     */
    private String getParameters(JSONObject parameters) {
        StringBuilder paramBuilder = new StringBuilder();
        try {
            Iterator it = parameters.keys();
            while (it.hasNext()) {
                String key = (String)it.next();
                String value = (String)parameters.get(key);
                paramBuilder.append(key);
                paramBuilder.append("=");
                paramBuilder.append(URLEncoder.encode(value));
                paramBuilder.append("&");
            }
            paramBuilder.append("authtoken=");
            paramBuilder.append(mandatoryParams.optString("AUTH_TOKEN"));
            paramBuilder.append("&scope=");
            paramBuilder.append(mandatoryParams.optString("SCOPE"));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return paramBuilder.toString();
    }

    /**
     * Posts the fields in parameters as a new record. With owner "o", format "json", application
     * "app" and form "F", the path is api/o/json/app/form/F/record/add.
     */
    public JSONObject addRecord(String formLinkName, JSONObject parameters) {
        String creatorAPIURL = "https://creator.zoho.com/api/{0}/{1}/{2}/form/{3}/record/add";
        String apiURL = MessageFormat.format(creatorAPIURL, mandatoryParams.optString("OWNER_NAME"),
                format, mandatoryParams.optString("APPLICATION_LINK_NAME"), formLinkName);
        String strParams = getParameters(parameters);
        out.log(Level.INFO, "CreatorAPI - Add Record Called");
        return sendPostRequest(apiURL, strParams);
    }

    public JSONObject updateRecord(String formLinkName, JSONObject parameters, String criteria) throws Exception {
        String creatorAPIURL = "https://creator.zoho.com/api/{0}/{1}/{2}/form/{3}/record/update";
        String apiURL = MessageFormat.format(creatorAPIURL, mandatoryParams.optString("OWNER_NAME"),
                format, mandatoryParams.optString("APPLICATION_LINK_NAME"), formLinkName);
        // Writes the parenthesised criteria into the caller's own parameters object, so that
        // object still carries a "criteria" key after the call; the other fields are the new
        // values for the matched records.
        parameters.put("criteria", "(" + criteria + ")");
        String strParams = getParameters(parameters);
        out.log(Level.INFO, "CreatorAPI - Update Record Called");
        return sendPostRequest(apiURL, strParams);
    }

    /**
     * Unlike the form calls, the owner is not in the URL path but goes as the zc_ownername
     * parameter, giving api/{format}/{application}/view/{view}. A null criteria is simply left
     * out.
     */
    public JSONObject viewRecords(String viewLinkName, String criteria) throws Exception {
        String creatorAPIURL = "https://creator.zoho.com/api/{0}/{1}/view/{2}";
        String apiURL = MessageFormat.format(creatorAPIURL, format,
                mandatoryParams.optString("APPLICATION_LINK_NAME"), viewLinkName);
        JSONObject parameters = new JSONObject();
        parameters.put("zc_ownername", mandatoryParams.optString("OWNER_NAME",null));
        // format only ever comes from a FORMAT constant, so upper-casing it gives a valid enum
        // name and valueOf does not throw here.
        if(FORMAT.valueOf(format.toUpperCase()) == FORMAT.JSON) {
            // Only added for JSON format
            parameters.put("raw", "true");
        }
        if(criteria != null) {
            parameters.put("criteria", "(" + criteria + ")");
        }
        String strParams = getParameters(parameters);
        out.log(Level.INFO, "CreatorAPI - View Records Called");
        return sendGetRequest(apiURL, strParams);
    }

    public JSONObject deleteRecord(String formLinkName, String criteria) throws Exception {
        String creatorAPIURL = "https://creator.zoho.com/api/{0}/{1}/{2}/form/{3}/record/delete";
        String apiURL = MessageFormat.format(creatorAPIURL, mandatoryParams.optString("OWNER_NAME"),
                format, mandatoryParams.optString("APPLICATION_LINK_NAME"), formLinkName);
        JSONObject parameters = new JSONObject();
        // The request carries only the parenthesised criteria, so it alone selects the records to
        // delete.
        parameters.put("criteria", "(" + criteria + ")");
        String strParams = getParameters(parameters);
        out.log(Level.INFO, "CreatorAPI - Delete Record Called");
        return sendPostRequest(apiURL, strParams);
    }

    /**
     * Appends params to the URL as a query string. A 200 reply is read from the input stream and
     * any other code from the error stream, so a failed call still returns its code and body;
     * lines are joined without line breaks. If anything throws, the trace is printed and an empty
     * object is returned, so a caller that calls getInt("RESPONSE_CODE"), as getAllData does, gets
     * a JSONException.
     */
    private JSONObject sendGetRequest(String serverUrl, String params) {
        JSONObject getResponse = new JSONObject();
        try {
            // Checked before any connection is opened, so a value of "true" stops every request
            // type from reaching the network.
            if(Boolean.parseBoolean(System.getProperty("DENY_INTERNET_ACCESS"))) {
                return deniedAccessState;
            }
            String getURL = serverUrl+"?"+params;
            URL url = new URL(getURL);
            HttpURLConnection connection = ADSURLConnection.openADSURLConnectionWithProxy(url, true);
            connection.setDoInput(true);
            connection.setRequestMethod("GET");
            BufferedReader rd = null;
            StringBuilder responseBuilder = new StringBuilder();
            String response = null;
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                responseBuilder = new StringBuilder();
                String inputLine;
                while ((inputLine = rd.readLine()) != null) {
                    responseBuilder.append(inputLine);
                }
                rd.close();
                response = responseBuilder.toString();
            }
            else
            {
                rd = new BufferedReader(new InputStreamReader((connection.getErrorStream())));
                responseBuilder = new StringBuilder();
                String errorLine;
                while ((errorLine = rd.readLine()) != null) {
                    responseBuilder.append(errorLine);
                }
                rd.close();
                response = responseBuilder.toString();
            }
            getResponse.put("RESPONSE_CODE", responseCode);
            getResponse.put("RESPONSE_STR", response);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return getResponse;
    }

    /**
     * Same flow as sendGetRequest, except that params goes in the POST body instead of the query
     * string; doOutput has to be set before getOutputStream is called.
     */
    private JSONObject sendPostRequest(String serverUrl, String params) {
        DataOutputStream dos = null;
        JSONObject postResponse = new JSONObject();
        try {
            if(Boolean.parseBoolean(System.getProperty("DENY_INTERNET_ACCESS"))) {
                return deniedAccessState;
            }
            URL url = new URL(serverUrl);
            HttpURLConnection connection = ADSURLConnection.openADSURLConnectionWithProxy(url, true);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            dos = new DataOutputStream(connection.getOutputStream());
            // The body is written before getResponseCode, and the finally block closes the stream
            // even when the exchange throws.
            dos.writeBytes(params);
            dos.flush();
            BufferedReader rd = null;
            StringBuilder responseBuilder = new StringBuilder();
            String response = null;
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                responseBuilder = new StringBuilder();
                String inputLine;
                while ((inputLine = rd.readLine()) != null) {
                    responseBuilder.append(inputLine);
                }
                rd.close();
                response = responseBuilder.toString();
            }
            else
            {
                rd = new BufferedReader(new InputStreamReader((connection.getErrorStream())));
                responseBuilder = new StringBuilder();
                String errorLine;
                while ((errorLine = rd.readLine()) != null) {
                    responseBuilder.append(errorLine);
                }
                rd.close();
                response = responseBuilder.toString();
            }
            postResponse.put("RESPONSE_CODE", responseCode);
            postResponse.put("RESPONSE_STR", response);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                if (dos != null) {
                    dos.close();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return postResponse;
    }

    /**
     * Looks up the credentials stored for the current product and the given module, using only the
     * first row when several match. Returns an empty object if nothing matches or the lookup
     * throws. The application key here is APP_LINK_NAME, not the APPLICATION_LINK_NAME used inside
     * instances.
     */
    public static JSONObject getCreatorDetails(String module) {
        JSONObject creatorDetails = new JSONObject();
        try {
            Long productId = CommonUtil.getProductId();
            Criteria criteria = new Criteria(new Column("ADSCreatorDetails", "PRODUCT_ID"), productId, 0);
            criteria = criteria.and(new Criteria(new Column("ADSCreatorDetails", "MODULE_NAME"), module, 0));
            DataObject dataObject = CommonUtil.getPersistence().get("ADSCreatorDetails", criteria);
            if(!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("ADSCreatorDetails");
                creatorDetails.put("OWNER_NAME", (String)row.get("OWNER_NAME"));
                creatorDetails.put("AUTH_TOKEN", (String)row.get("AUTH_TOKEN"));
                creatorDetails.put("APP_LINK_NAME", (String)row.get("APP_LINK_NAME"));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return creatorDetails;
    }

}
