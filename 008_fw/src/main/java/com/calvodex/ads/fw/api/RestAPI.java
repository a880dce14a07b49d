/*
 * Client for outbound REST calls. The execute overloads resolve an API id and URL, then build a
 * query string from caller parameters, product name, authentication and the current user. They
 * send it through RestAPIUtil and keep the raw reply in responseText, so an instance holds the
 * state of its latest call. Callers read that state with getResponseText, getResponseJSON,
 * isResponseAvailable or isCommunicationFailed. Authentication is either an FwToken Authorization
 * header fetched per product, retried once after an AT001 reply, or a handshake key sent as a
 * header for GET and as a parameter otherwise. getConnectionData fetches raw bytes and optional
 * headers, and the static setUserCredentials methods install the user identity the calls forward.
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

public class RestAPI extends com.calvodex.ads.fw.common.api.RestAPI implements RestAPIConstants
{
    private static Logger out = Logger.getLogger("ADSLogger");
    
    /**
     * Raw reply of the latest execute call; left unchanged when a call is skipped because its
     * parameters are not authorized.
     */
    protected String responseText = null;
    /**
     * Filled only by getConnectionData, and only when includeHeaders is true.
     */
    protected JSONObject responseHeaders = null;
    /**
     * Used only by getConnectionData; null unless set through the Integer constructor.
     */
    protected Integer readTimeout = null;
    /**
     * Read by execute(Long, StringBuilder, Properties) for extra parameters, the token-API check
     * and token fetching; the name-based execute overloads overwrite it.
     */
    private Long productId = null;

    /**
     * Sent by execute(Long, StringBuilder, Properties), which replaces it for token or GET calls;
     * for other calls it keeps whatever setRequestHeaders or an earlier call left.
     */
    private Properties requestHeaders;

    public RestAPI(){}

    public RestAPI(Long productId){
        this.productId = productId;
    }

    public RestAPI(Integer readTimeout)
    {
        this.readTimeout = readTimeout;
    }
    
    /**
     * Sets productId before delegating, because the downstream overloads read it for the URL and
     * for authentication. Failures are rethrown as a plain Exception that keeps only the message.
     */
    public void execute(Long productId, String apiName) throws Exception
    {
        try
        {
            this.productId = productId;
            execute(RestAPIUtil.getAPIId(productId, apiName),new Properties());
        }
        catch(Exception e)
        {
            throw new Exception(e.getMessage());
        }
    }
    
    /**
     * Same as the overload above, but forwards the caller's params, which the final overload may
     * extend with additional product parameters.
     */
    public void execute(Long productId, String apiName, Properties params) throws Exception
    {
        try
        {
            this.productId = productId;
            execute(RestAPIUtil.getAPIId(productId, apiName),params);
        }
        catch(Exception e)
        {
            throw new Exception(e.getMessage());
        }
    }
    
    /**
     * Passes the productId field, so on an instance built with the no-argument constructor it is
     * null unless a name-based overload ran first.
     */
    public void execute(Long apiId, Properties params) throws Exception
    {
        try
        {
            StringBuilder url = new StringBuilder();
            url.append(RestAPIUtil.getAPIURL(apiId,productId));
            execute(apiId, url, params);
        }
        catch(Exception e)
        {
            throw new Exception(e.getMessage());
        }
    }

    /* This method does not check parameter authorization.
     * Caller has to append the application parameters and global parameters required for the API to the url.
    */
    public void execute(StringBuilder url, Properties params) throws Exception
    {
        try
        {
            // Passes false as the encoded flag and adds no product, key, user or header data of
            // its own.
            this.responseText = RestAPIUtil.getConnectionResult(url.toString(), params, false);
        }
        catch (Exception e)
        {
            out.log(Level.INFO," ",e);
            throw new Exception(e.getMessage());
        }
    }

    /**
     * Same as the overload above, but the caller chooses the encoded flag.
     */
    public void execute(StringBuilder url, Properties params, Boolean isParamEncoded) throws Exception
    {
        try
        {
            this.responseText = RestAPIUtil.getConnectionResult(url.toString(), params, isParamEncoded);
        }
        catch (Exception e)
        {
            out.log(Level.INFO," ",e);
            throw new Exception(e.getMessage());
        }
    }
    
    /**
     * Nothing is sent, and responseText stays as it was, when isParameterAuthorized rejects
     * params.
     */
    public void execute(Long apiId, StringBuilder url, Properties params) throws Exception
    {
        try
        {
            if(RestAPIUtil.isParameterAuthorized(apiId, params))
            {
                StringBuilder paramsStr = new StringBuilder();

                ProductDataProvider productDataProvider = ADSObjectBuilder.getInstance().getProductDataProviderImpl();
                if(productDataProvider != null){
                    Properties additionalParams = productDataProvider.getAdditionalRestAPIParams(this.productId, apiId);
                    if(additionalParams != null && !additionalParams.isEmpty()){
                        // Merges into the caller's own Properties object, so the added entries
                        // remain there after the call.
                        params.putAll(additionalParams);
                    }
                }

                Enumeration e = params.keys();

                // Caller parameters are appended as &key=value without URL encoding, in Hashtable
                // enumeration order; the fixed fields added after them are encoded.
                while(e.hasMoreElements())
                {
                    String key = (String) e.nextElement();
                    paramsStr.append("&"+key+"="+params.get(key));
                }

                String productName = CommonUtil.getProductName();
                String appDN = CommonUtil.getApplicationDomainName();

                // The one-argument URLEncoder.encode uses the platform default charset.
                paramsStr.append("&PRODUCT_NAME="+URLEncoder.encode(productName));

                ADSAuthToken token = null;
                JSONObject apiDetails = RestAPIUtil.getAPIDetails(apiId);
                String httpMethod = RestAPIUtil.getAPIRequestMethod(apiDetails);
                boolean isTokenHandshake = apiDetails.getBoolean("TOKEN_HANDSHAKE");
                boolean isExcludedAPI = getTokenHandshakeExcludedAPIs().contains(apiDetails.optString("API_NAME", null));

                // Token mode needs a TOKEN_HANDSHAKE API that is not one of the excluded token
                // APIs, for a product that defines GET_REFRESH_TOKEN. A flagged API of a product
                // without GET_REFRESH_TOKEN falls back to the handshake key.
                if(isTokenHandshake && !isExcludedAPI && (RestAPIUtil.checkApiExists(this.productId, "GET_REFRESH_TOKEN")))
                {
                    token = ADSAuthTokenHandler.fetchAccessToken(this.productId);
                    this.requestHeaders = new Properties();
                    this.requestHeaders.setProperty("Authorization", "FwToken " + URLEncoder.encode(token.getToken()));
                }
                else if(httpMethod.equalsIgnoreCase(HTTPMethod.GET.toString()))
                {
                    // GET calls carry the handshake key in the Authorization header; other methods
                    // append it to the parameter string instead.
                    this.requestHeaders = new Properties();
                    this.requestHeaders.setProperty("Authorization", "HANDSHAKE_KEY " + URLEncoder.encode(RestAPIKey.getInstance().getKey()));
                }
                else
                {
                    paramsStr.append("&HANDSHAKE_KEY=" + URLEncoder.encode(RestAPIKey.getInstance().getKey()));
                }

                // Forwards the current user as parameters; isProductUser is true only when the
                // user's domain equals the application domain name.
                if (AuthUtil.getUserCredential() != null)
                {
                    Credential userCredential = AuthUtil.getUserCredential();
                    String loginName = userCredential.getLoginName();
                    String domainName = userCredential.getDomainName();
                    String serviceName = userCredential.getServiceName();
                    paramsStr.append("&userName=" + URLEncoder.encode(loginName));
                    paramsStr.append("&domainName=" + URLEncoder.encode(domainName));
                    paramsStr.append("&serviceName=" + URLEncoder.encode(serviceName));
                    paramsStr.append("&isProductUser" + (domainName.equals(appDN) ? "=true" : "=false"));
                }

                this.responseText = RestAPIUtil.getConnectionResult(url.toString(),paramsStr.toString(),requestHeaders,httpMethod);

                if(isTokenHandshake && !isExcludedAPI)
                {
                    // AT001 causes exactly one retry: the used token is discarded, a fresh one is
                    // fetched and the same request is resent, and the retried reply is not checked
                    // again. AT002 or AT004 are thrown with the reply as the message.
                    if ( ADSAuthTokenErrorHandler.isEquals("AT001", responseText))
                    {
                        ADSAuthTokenHandler.removeToken(token);
                        requestHeaders = new Properties();
                        requestHeaders.setProperty("Authorization", "FwToken " + URLEncoder.encode(ADSAuthTokenHandler.fetchAccessToken(this.productId).getToken()));
                        this.responseText = RestAPIUtil.getConnectionResult(url.toString(),paramsStr.toString(),requestHeaders,httpMethod);
                    }
                    else if ( ADSAuthTokenErrorHandler.isEquals("AT002", responseText) || ADSAuthTokenErrorHandler.isEquals("AT004", responseText)){
                        throw new Exception(responseText);
                    }

                }

            }
        }
        catch (Exception e)
        {
            // A handshake-failure reply carried in the exception message is stored as responseText
            // instead of thrown, so isCommunicationFailed can report it. Other errors are rethrown
            // with the original as the cause.
            if(isHandshakeFailed(e.getMessage())){
                responseText = e.getMessage();
            }else {
                throw new Exception(e.getMessage(), e);
            }
        }
    }

    /**
     * Builds a new set on each call, so a caller that changes it affects no one else.
     */
    public static Set<String> getTokenHandshakeExcludedAPIs() {
        Set<String> excludedAPIs = new HashSet<>();
        excludedAPIs.add("GET_REFRESH_TOKEN");
        excludedAPIs.add("GET_ACCESS_TOKEN");
        excludedAPIs.add("HSKEY_AUTHENTICATOR");
        return excludedAPIs;
    }

    public boolean isResponseAvailable()
    {
        // True for any non-empty text, whether or not it is JSON.
        return this.responseText != null && !this.responseText.equals("") ? true : false;
    }
    
    public boolean isCommunicationFailed()
    {
        // A reply that is missing or cannot be parsed counts as not failed.
        JSONObject response = getResponseJSON();
        if(response==null)
            return false;
        return isHandshakeFailed(response.toString());
    }
    
    /**
     * Parses the text as a JSON object; text that is not JSON, null included, gives false after a
     * FINE log.
     */
    private static boolean isHandshakeFailed(String responseText)
    {
        try
        {
            JSONObject result = new JSONObject(responseText);
            // ERROR_CODE 00000003 marks a failed handshake
            return (result.length() > 0 && result.has("ERROR_CODE") && result.optString("ERROR_CODE").equals("00000003") );
        }
        catch(Exception ex)
        {
            out.log(Level.FINE, "Unable to check whether handshake is failed.", ex);
            return false;
        }
    }
    
    /**
     * Returns the raw reply, or null when there is none. It throws with the reply as the message
     * when the reply is a JSON object holding ERROR_CODE, STATUS_MESSAGE and SEVERITY together; a
     * reply with only ERROR_CODE is returned normally.
     */
    public String getResponseText() throws Exception
    {
        JSONObject responseObj = null;
        if (isResponseAvailable()) {
            try {
                responseObj = new JSONObject(responseText);
            }catch(Exception e){
                out.log(Level.FINE,e.getMessage());
            }
            if(responseObj != null && responseObj.has("ERROR_CODE") && responseObj.has("STATUS_MESSAGE") && responseObj.has("SEVERITY")){
                throw new Exception(this.responseText);
            }
        }
        return responseText;

    }
    
    /**
     * Returns null, with an INFO log, whenever responseText cannot be parsed as a JSON object.
     */
    public JSONObject getResponseJSON()
    {
        JSONObject result = null;
        try
        {
            result = new JSONObject(responseText);
        }
        catch(Exception e)
        {
            out.log(Level.INFO," ",e);
        }
        return result;
    }
    
    /**
     * Resolves the URL with the one-argument getAPIURL and leaves the productId field untouched.
     */
    public byte[] getConnectionData(Long productId,String apiName, Properties params) throws Exception
    {
        Long apiId = RestAPIUtil.getAPIId(productId, apiName);
        StringBuilder url = new StringBuilder(RestAPIUtil.getAPIURL(apiId));
        return getConnectionData(apiId, url, params);
    }
    
    /**
     * Returns null when params are not authorized. includeHeaders is read from params, and since
     * it is one of them, it is also sent as a query parameter.
     */
    public byte[] getConnectionData(Long apiId,StringBuilder url, Properties params) throws Exception
    {
        byte[] result = null;
        try
        {
            boolean includeHeaders = Boolean.parseBoolean(params.getProperty("includeHeaders")); 
            if(RestAPIUtil.isParameterAuthorized(apiId, params))
            {
                StringBuilder paramsStr  = new StringBuilder();

                Enumeration e = params.keys();
                while(e.hasMoreElements())
                {
                    String key = (String) e.nextElement();
                    paramsStr.append("&"+key+"="+params.get(key));
                }

                String productName = CommonUtil.getProductName();
                String appDN = CommonUtil.getApplicationDomainName();

                paramsStr.append("&PRODUCT_NAME="+URLEncoder.encode(productName, "UTF-8"));
                // Always authenticates with the handshake key as a parameter, encoded as UTF-8;
                // token mode and requestHeaders are not used here.
                paramsStr.append("&HANDSHAKE_KEY="+URLEncoder.encode(RestAPIKey.getInstance().getKey(), "UTF-8"));

                if (AuthUtil.getUserCredential() != null)
                {
                    Credential userCredential = AuthUtil.getUserCredential();
                    String loginName = userCredential.getLoginName();
                    String domainName = userCredential.getDomainName();
                    String serviceName = userCredential.getServiceName();
                    paramsStr.append("&userName=" + URLEncoder.encode(loginName,"UTF-8"));
                    paramsStr.append("&domainName=" + URLEncoder.encode(domainName,"UTF-8"));
                    paramsStr.append("&serviceName=" + URLEncoder.encode(serviceName,"UTF-8"));
                    paramsStr.append("&isProductUser" + (domainName.equals(appDN) ? "=true" : "=false"));
                }


                // The returned object must hold the body bytes under data and, when headers were
                // requested, a JSON object under headers.
                JSONObject connectionData = RestAPIUtil.getConnectionData(url.toString(),paramsStr.toString(),includeHeaders,this.readTimeout);

                if(includeHeaders)
                {
                    this.responseHeaders = connectionData.getJSONObject("headers");
                }
                result = (byte[]) connectionData.get("data");
            }
        }
        catch (Exception e)
        {
            throw new Exception(e.getMessage());
        }
        return result;
    }
    
    public JSONObject getResponseHeaders()
    {
        return this.responseHeaders;
    }

    public void setRequestHeaders(Properties headers){
        this.requestHeaders = headers;
    }

    /**
     * Returns false unless userName, domainName and isProductUser are non-empty and RestAPIUtil
     * accepts the request as a REST API request.
     */
    public static boolean setUserCredentialsForRestAPI(HttpServletRequest request, JSONObject filterParams) {
        String userName = request.getParameter("userName");
        String domainName = request.getParameter("domainName");
        String isProductUser = request.getParameter("isProductUser");
        if (StrUtil.isEmpty(userName) || StrUtil.isEmpty(domainName) || StrUtil.isEmpty(isProductUser) || !RestAPIUtil.isRestAPIRequest(request, filterParams)) {
            return false;
        }
        Properties properties = new Properties();
        properties.put("userName", userName);
        properties.put("domainName", domainName);
        // serviceName is optional here, yet setUserCredentials rejects an empty one, so a request
        // without it ends with false.
        if (request.getParameterMap().containsKey("serviceName")) {
            properties.put("serviceName", request.getParameter("serviceName"));
        }
        if (request.getParameterMap().containsKey("isProductUser")) {
            properties.put("isProductUser", request.getParameter("isProductUser"));
        }

        boolean isSet = setUserCredentials(properties);
        return isSet;
    }

    /**
     * Returns false when userName, serviceName or isProductUser is empty, when the built
     * credential is empty, or when the same account is already set. For a product user the domain
     * is replaced by the application domain name, e.g. isProductUser=true with any domain builds
     * the credential in the application domain.
     */
    public static boolean setUserCredentials(Properties properties){
        String userName = properties.getProperty("userName");
        String domainName = properties.getProperty("domainName");
        String serviceName = properties.getProperty("serviceName");
        String isProductUser = properties.getProperty("isProductUser");

        if(StrUtil.isEmpty(userName) || StrUtil.isEmpty(serviceName) || StrUtil.isEmpty(isProductUser)){
            return false;
        }

        if(Boolean.parseBoolean(isProductUser)){
            domainName = CommonUtil.getApplicationDomainName();
        }

        Credential credential = ADSAuthTokenHandler.getADSAuthTokenInterface().constructCredential(userName, serviceName, domainName);

        if(credential.isEmpty() || (AuthUtil.getUserCredential() != null && AuthUtil.getUserCredential().getAccountId().equals(credential.getAccountId()))){
            return false;
        }

        // execute and getConnectionData read this credential back through
        // AuthUtil.getUserCredential to forward the user.
        AuthUtil.setUserCredential(credential);

        return true;
    }

}
