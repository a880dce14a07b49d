/*
 * Calls configured REST APIs of a product by id or name. It builds a query string from the
 * caller's parameters, the product name, the current user's credential and an authorization value,
 * and keeps the reply in instance fields for later reading. The main execute overload picks an
 * authorization mode from the API's stored details, and retries once with a fresh token when the
 * reply reports AT001. Callers run an execute or getConnectionData method first, then read the
 * result through getResponseText, getResponseJSON, isCommunicationFailed or getResponseHeaders.
 * productId and requestHeaders left by one call stay on the instance for the next, and static
 * helpers install a user credential from request parameters or properties.
 */
package com.calvodex.ads.fw.api;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.authorization.authtoken.ADSAuthToken;
import com.calvodex.ads.fw.authorization.authtoken.ADSAuthTokenErrorHandler;
import com.calvodex.ads.fw.authorization.authtoken.ADSAuthTokenHandler;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.ProductDataProvider;
import com.calvodex.ads.fw.util.StrUtil;

import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class RestAPI extends com.calvodex.ads.fw.common.api.RestAPI implements RestAPIConstants {

    private static Logger out = Logger.getLogger("ADSLogger");
    /**
     * Reply text of the last execute call. It stays null until one runs, and it can hold a
     * handshake-failure JSON that the main overload stores instead of throwing.
     */
    protected String             responseText    = null;
    protected JSONObject         responseHeaders = null;
    /**
     * Used only by getConnectionData; it is null unless the Integer constructor was used.
     */
    protected Integer            readTimeout     = null;

    /**
     * Set by a constructor or by the name-based execute overloads, and read by the id-based ones,
     * so a later call on the same instance reuses it.
     */
    private Long                 productId       = null;
    /**
     * On the authorized path, the main execute overload replaces this in every branch except the
     * form-parameter handshake branch, which sends whatever setRequestHeaders or an earlier call
     * left.
     */
    private Properties           requestHeaders;

    public RestAPI() {
    }

    public RestAPI(Long productId) {
        this.productId = productId;
    }

    public RestAPI(Integer readTimeout) {
        this.readTimeout = readTimeout;
    }

    /**
     * Resolves apiName to an id for productId and runs it with no parameters. Any failure is
     * rethrown as a plain Exception carrying only the message.
     */
    public void execute(Long productId, String apiName) throws Exception {
        try {
            this.productId = productId;
            execute(RestAPIUtil.getAPIId(productId, apiName), new Properties());
        }
        catch (Exception e) {
            throw new Exception(e.getMessage());
        }
    }

    public void execute(Long productId, String apiName, Properties params) throws Exception {
        try {
            this.productId = productId;
            execute(RestAPIUtil.getAPIId(productId, apiName), params);
        }
        catch (Exception e) {
            throw new Exception(e.getMessage());
        }
    }

    /**
     * Looks up the URL with the stored productId, so that field must be set beforehand by a
     * constructor or a name-based overload.
     */
    public void execute(Long apiId, Properties params) throws Exception {
        try {
            StringBuilder url = new StringBuilder();
            url.append(RestAPIUtil.getAPIURL(apiId, productId));
            execute(apiId, url, params);
        }
        catch (Exception e) {
            throw new Exception(e.getMessage());
        }
    }

    /**
     * Sends directly to the URL, with no authorization check, handshake key or credential fields.
     * The false argument fills the isParamEncoded slot that the next overload lets callers choose.
     */
    public void execute(StringBuilder url, Properties params) throws Exception {
        try {
            this.responseText = RestAPIUtil.getConnectionResult(url.toString(), params, false);
        }
        catch (Exception e) {
            out.log(Level.INFO, " ", e);
            throw new Exception(e.getMessage());
        }
    }
    
    public void execute(StringBuilder url, Properties params, Boolean isParamEncoded) throws Exception {
        try {
            this.responseText = RestAPIUtil.getConnectionResult(url.toString(), params, isParamEncoded);
        }
        catch (Exception e) {
            out.log(Level.INFO, " ", e);
            throw new Exception(e.getMessage());
        }
    }

    /**
     * Does nothing, and leaves responseText unchanged, when isParameterAuthorized rejects the
     * parameters.
     */
    public void execute(Long apiId, StringBuilder url, Properties params) throws Exception {
        try {
            if (RestAPIUtil.isParameterAuthorized(apiId, params)) {
                StringBuilder strbuApiParams = new StringBuilder();
                ADSAuthToken adsAuthToken = null;
                JSONObject apiDetails = RestAPIUtil.getAPIDetails(apiId);
                String httpMethod = RestAPIUtil.getAPIRequestMethod(apiDetails);
                // getBoolean throws when the details lack either key, and the catch below then
                // rethrows the failure.
                boolean isTokenHandshake = apiDetails.getBoolean("TOKEN_HANDSHAKE");
                boolean isExternalApi = apiDetails.getBoolean("IS_EXTERNAL_API");
                // APIs whose name is in the excluded set skip both the token branch and the AT001
                // retry.
                boolean isExcludedAPI = getTokenHandshakeExcludedAPIs().contains(apiDetails.optString("API_NAME", null));

                // Branches are tried in order: a handshake token (only if the product offers
                // GET_REFRESH_TOKEN), then an external bearer token, then the handshake key in a
                // header for GET. Anything else gets the key in the parameters; for example, a
                // POST API with neither flag gets "&HANDSHAKE_KEY=..." and no new header.
                if (isTokenHandshake && !isExcludedAPI && RestAPIUtil.checkApiExists(productId, "GET_REFRESH_TOKEN")) {
                    adsAuthToken = ADSAuthTokenHandler.fetchAccessToken(productId);
                    requestHeaders = new Properties();
                    requestHeaders.setProperty("Authorization", "FwToken " + URLEncoder.encode(adsAuthToken.getToken()));
                } else if (isExternalApi) {
                	// BEARER_SCOPE picks the external token and is then removed, so it is not also
                	// sent as a query parameter.
                	adsAuthToken = ADSAuthTokenHandler.getExternalApiAuthToken(productId, params.get("BEARER_SCOPE").toString());
                	requestHeaders = new Properties();
                	requestHeaders.setProperty("Authorization", "Bearer " + URLEncoder.encode(adsAuthToken.getToken()));
                	
                	if(params.get("BEARER_SCOPE") != null) {
                		params.remove("BEARER_SCOPE");
                	}
 				} else if (httpMethod.equalsIgnoreCase(HTTPMethod.GET.toString())) {
                    requestHeaders = new Properties();
                    requestHeaders.setProperty("Authorization", "HANDSHAKE_KEY " + URLEncoder.encode(RestAPIKey.getInstance().getKey()));
                } else {
                    strbuApiParams.append("&HANDSHAKE_KEY=" + URLEncoder.encode(RestAPIKey.getInstance().getKey()));
                }
                // Product-specific extra parameters are merged into the caller's own Properties
                // object, overwriting keys of the same name.
                ProductDataProvider productDataProvider = ADSObjectBuilder.getInstance().getProductDataProviderImpl();
                if (productDataProvider != null) {
                    Properties additionalRestAPIParams = productDataProvider.getAdditionalRestAPIParams(this.productId, apiId);
                    if (additionalRestAPIParams != null && !additionalRestAPIParams.isEmpty()) {
                        params.putAll(additionalRestAPIParams);
                    }
                }
                // Each pair is appended as "&key=value", using the value as it is held in params.
                Enumeration          e          = params.keys();
                while (e.hasMoreElements()) {
                  String key = (String) e.nextElement();
                  strbuApiParams.append("&"+key+"="+params.get(key));
                }
                String productName = CommonUtil.getProductName();
                String appDN       = CommonUtil.getApplicationDomainName();
                strbuApiParams.append("&PRODUCT_NAME=" + URLEncoder.encode(productName));
                // Each credential field is added only when params lacks it, so a caller-supplied
                // value wins. isProductUser is "true" exactly when the credential's domain equals
                // the application domain name.
                if (AuthUtil.getUserCredential() != null) {
                  Credential credential = AuthUtil.getUserCredential();
                  String userName = credential.getLoginName();
                  String domainName = credential.getDomainName();
                  String serviceName = credential.getServiceName();
                  appendQueryParamIfNotExists(strbuApiParams, params, "userName", userName);
                  appendQueryParamIfNotExists(strbuApiParams, params, "domainName", domainName);
                  appendQueryParamIfNotExists(strbuApiParams, params, "serviceName", serviceName);
                  appendQueryParamIfNotExists(strbuApiParams, params, "isProductUser", domainName.equals(appDN) ? "true" : "false");
                }
                // The string keeps its leading "&".
                this.responseText = RestAPIUtil.getConnectionResult(url.toString(), strbuApiParams.toString(), this.requestHeaders, httpMethod);
                // On AT001 the cached token is dropped, a new one is fetched and the request is
                // sent once more, and that second reply is kept as it is. On AT002 or AT004 the
                // reply text becomes the exception message.
                if (isTokenHandshake && !isExcludedAPI) {
                    if (ADSAuthTokenErrorHandler.isEquals("AT001", this.responseText)) {
                        ADSAuthTokenHandler.removeToken(adsAuthToken);
                        requestHeaders = new Properties();
                        requestHeaders.setProperty("Authorization", "FwToken " + URLEncoder.encode(ADSAuthTokenHandler.fetchAccessToken(productId).getToken()));
                        this.responseText = RestAPIUtil.getConnectionResult(url.toString(), strbuApiParams.toString(), this.requestHeaders, httpMethod);
                    } else if (ADSAuthTokenErrorHandler.isEquals("AT002", this.responseText) || ADSAuthTokenErrorHandler.isEquals("AT004", this.responseText)) {
                        throw new Exception(this.responseText);
                    }
                }
            }
        }
        catch (Exception e) {
            // A message that parses as JSON with ERROR_CODE 00000003 is stored as responseText
            // instead of being thrown, so callers can detect it through isCommunicationFailed.
            if (isHandshakeFailed(e.getMessage())) {
                this.responseText = e.getMessage();
            } else {
                throw new Exception(e.getMessage(), e);
            }
        }
    }

    /**
     * Only the value is URL-encoded; the name is written as given.
     */
    private void appendQueryParamIfNotExists(StringBuilder paramsString, Properties existingParams, String paramName, String paramValue) {
      if (!existingParams.containsKey(paramName)) {
        paramsString.append("&");
        paramsString.append(paramName);
        paramsString.append("=");
        paramsString.append(URLEncoder.encode(paramValue));
      }
    }
    
    /**
     * Builds a new set on every call, so callers may modify the result.
     */
    public static Set<String> getTokenHandshakeExcludedAPIs() {
        Set<String> excludedApiNames = new HashSet<String>();
        excludedApiNames.add("GET_REFRESH_TOKEN");
        excludedApiNames.add("GET_ACCESS_TOKEN");
        excludedApiNames.add("HSKEY_AUTHENTICATOR");
        return excludedApiNames;
    }
    
    /**
     * True for any non-empty text, error replies included.
     */
    public boolean isResponseAvailable() {
        if (this.responseText != null && !this.responseText.equals("")) {
            return true;
        }
        return false;
    }

    /**
     * Returns false when responseText is not a JSON object, because getResponseJSON then logs and
     * returns null.
     */
    public boolean isCommunicationFailed() {
        JSONObject jsonObject = getResponseJSON();
        if(jsonObject == null) {
            return false;
        }
        return isHandshakeFailed(jsonObject.toString());
    }

    /**
     * Any parse failure, such as null or non-JSON text, gives false after a FINE log.
     */
    private static boolean isHandshakeFailed(String responseText) {
        try {
            JSONObject result = new JSONObject(responseText);
            if (result.length() > 0) {
                if (result.has("ERROR_CODE") && result.optString("ERROR_CODE").equals("00000003")) {
                    return true;
                }
            }
        }
        catch (Exception ex) {
            out.log(Level.FINE, "Unable to check whether handshake is failed.", ex);
        }
        return false;
    }

    /**
     * A reply that parses as a JSON object holding ERROR_CODE, STATUS_MESSAGE and SEVERITY is
     * thrown, with the whole text as the message. Non-JSON text and null are returned as they are.
     */
    public String getResponseText() throws Exception {
        if (isResponseAvailable()) {
            JSONObject responseObj = null;
            try {
                responseObj = new JSONObject(this.responseText);
            }
            catch (Exception e) {
                out.log(Level.FINE, e.getMessage());
            }
            if (responseObj != null && responseObj.has("ERROR_CODE") && responseObj.has("STATUS_MESSAGE") && responseObj.has("SEVERITY")) {
                throw new Exception(this.responseText);
            }
        }
        return this.responseText;
    }

    /**
     * Returns null when the text does not parse, including when no call has run yet.
     */
    public JSONObject getResponseJSON() 
    {
        try
        {
            return new JSONObject(this.responseText);
        }
        catch (Exception e)
        {
            out.log(Level.INFO, " ",e);
            return null;
        }
    }

    /**
     * Unlike execute, this looks up the URL by apiId alone and leaves this.productId untouched.
     */
    public byte[] getConnectionData(Long productId, String apiName, Properties params) throws Exception {
        Long apiId = RestAPIUtil.getAPIId(productId, apiName);
        StringBuilder url = new StringBuilder(RestAPIUtil.getAPIURL(apiId));
        return getConnectionData(apiId, url, params);
    }
    
    /**
     * Returns null when isParameterAuthorized rejects the parameters. There is no token mode: the
     * handshake key is always appended, and credential fields are appended even if params already
     * carries them.
     */
    public byte[] getConnectionData(Long apiId, StringBuilder url, Properties params) throws Exception {
        byte[] data = null;
        try {
            // includeHeaders stays in params, so it is also sent as a query parameter.
            boolean includeHeaders = Boolean.parseBoolean(params.getProperty("includeHeaders"));
            if(RestAPIUtil.isParameterAuthorized(apiId, params)) {
                StringBuilder strbuApiParams = new StringBuilder();
                Enumeration e = params.keys();
                while (e.hasMoreElements()) {
                    String key = (String) e.nextElement();
                    strbuApiParams.append("&" + key + "=" + params.get(key));
                }
                String productName = CommonUtil.getProductName();
                String appDN = CommonUtil.getApplicationDomainName();
                strbuApiParams.append("&PRODUCT_NAME=" + URLEncoder.encode(productName, "UTF-8"));
                strbuApiParams.append("&HANDSHAKE_KEY=" + URLEncoder.encode(RestAPIKey.getInstance().getKey(), "UTF-8"));
                if (AuthUtil.getUserCredential() != null) {
                    Credential credential = AuthUtil.getUserCredential();
                    String userName = credential.getLoginName();
                    String domainName = credential.getDomainName();
                    String serviceName = credential.getServiceName();
                    strbuApiParams.append("&userName=" + URLEncoder.encode(userName, "UTF-8"));
                    strbuApiParams.append("&domainName=" + URLEncoder.encode(domainName, "UTF-8"));
                    strbuApiParams.append("&serviceName=" + URLEncoder.encode(serviceName, "UTF-8"));
                    strbuApiParams.append("&isProductUser" + (domainName.equals(appDN) ? "=true":"=false"));
                }
                JSONObject responseText = RestAPIUtil.getConnectionData(url.toString(), strbuApiParams.toString(), includeHeaders, readTimeout);
                if (includeHeaders) {
                    // Headers are stored only when requested; otherwise responseHeaders keeps its
                    // earlier value.
                    this.responseHeaders = responseText.getJSONObject("headers");
                }
                // The cast assumes RestAPIUtil put a byte array under "data".
                data = (byte[]) responseText.get("data");
            }
        }
        catch (Exception e) {
            throw new Exception(e.getMessage());
        }
        return data;
    }

    public JSONObject getResponseHeaders() {
        return this.responseHeaders;
    }
    
    /**
     * Only the main execute overload's form-parameter handshake branch sends these; its other
     * branches replace them.
     */
    public void setRequestHeaders(Properties requestHeaders) {
        this.requestHeaders = requestHeaders;
    }
    
    /**
     * Acts only when userName, domainName and isProductUser are non-empty and the request is
     * recognised as a REST API request. serviceName is copied only when present, and
     * setUserCredentials needs it non-empty, so without it the result is false.
     */
    public static boolean setUserCredentialsForRestAPI(HttpServletRequest request, JSONObject apiDetails) {
        String userName = request.getParameter("userName");
        String domainName = request.getParameter("domainName");
        String isProductUser = request.getParameter("isProductUser");
        if (!StrUtil.isEmpty(userName) && !StrUtil.isEmpty(domainName) && !StrUtil.isEmpty(isProductUser) && RestAPIUtil.isRestAPIRequest(request, apiDetails)) {
            Properties properties = new Properties();
            properties.put("userName", userName);
            properties.put("domainName", domainName);
            if (request.getParameterMap().containsKey("serviceName")) {
                properties.put("serviceName", request.getParameter("serviceName"));
            }
            if (request.getParameterMap().containsKey("isProductUser")) {
                properties.put("isProductUser", request.getParameter("isProductUser"));
            }
            if (request.getParameterMap().containsKey("ADDITIONAL_RESTAPI_PROPERTIES")) {
                properties.put("ADDITIONAL_RESTAPI_PROPERTIES", request.getParameter("ADDITIONAL_RESTAPI_PROPERTIES"));
            }
            return setUserCredentials(properties);
        }
        return false;
    }

    /**
     * Installs the credential and returns true only when userName, serviceName and isProductUser
     * are non-empty, the built credential is non-empty, and no credential is set or the set one
     * has a different account id. For example, if the same account is already set, it returns
     * false and nothing changes.
     */
    public static boolean setUserCredentials(Properties properties) {
        String userName = properties.getProperty("userName");
        String domainName = properties.getProperty("domainName");
        String serviceName = properties.getProperty("serviceName");
        String isProductUser = properties.getProperty("isProductUser");
        JSONObject additionalProperties = new JSONObject();
        if (properties.containsKey("ADDITIONAL_RESTAPI_PROPERTIES")) {
            // The value must be JSON object text, otherwise the JSONObject constructor throws and
            // the exception reaches the caller.
            additionalProperties = new JSONObject(properties.getProperty("ADDITIONAL_RESTAPI_PROPERTIES"));
        }
        if (!StrUtil.isEmpty(userName) && !StrUtil.isEmpty(serviceName) && !StrUtil.isEmpty(isProductUser)) {
            // The domain passed on is resolved from the raw domain name, the product-user flag and
            // the additional properties, rather than used as received.
            domainName = CommonUtil.getDomainName(domainName, Boolean.parseBoolean(isProductUser), additionalProperties);
            Credential credential = ADSAuthTokenHandler.getADSAuthTokenInterface().constructCredential(userName, serviceName, domainName);
            if (!credential.isEmpty() && (AuthUtil.getUserCredential() == null || !AuthUtil.getUserCredential().getAccountId().equals(credential.getAccountId()))) {
                AuthUtil.setUserCredential(credential);
                return true;
            }
        }
        return false;
    }
}
