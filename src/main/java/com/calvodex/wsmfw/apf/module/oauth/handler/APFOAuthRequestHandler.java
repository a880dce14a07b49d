/*
 * Implements the server side of OAuth 2.0 and OpenID Connect requests as static helpers over
 * servlet requests and org.json objects. A token request fits together as
 * validateClientAuthentication, which uses getAuthMethodType to pick exactly one client
 * authentication method and yields OAUTH_CLIENT_ID, and getOauthToken, which takes a client id,
 * gets stored request details from handleAuthorizationCodeGrant or handleRefreshTokenGrant, and
 * issues access, ID and refresh tokens. authorize serves the authorization endpoint, while
 * verifyAccessToken, getUserInfo, revokeToken and getJWKS serve protected resources, userinfo,
 * revocation and the public key set. No state is kept here: every lookup and write goes through
 * APFOAuthHandler, APFOAuthTokenHandler or the persistence layer. Several methods turn failures
 * into an "error" object holding "error_description", while the grant handlers and authorize
 * rethrow with only the message.
 */
package com.calvodex.wsmfw.apf.module.oauth.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.wsmfw.apf.integration.handler.APFAppHandler;
import com.calvodex.wsmfw.apf.integration.interfaces.APFIntegrationInterface;
import com.calvodex.wsmfw.apf.module.oauth.APFOAuthConstants;
import com.calvodex.wsmfw.apf.module.oauth.APFOAuthErrorCode;
import com.calvodex.wsmfw.apf.module.oauth.util.APFOAuthUtils;
import com.nimbusds.jose.Algorithm;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.jose.jwk.RSAKey;

import io.jsonwebtoken.Claims;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static and the only field is the logger, so calls share nothing except the
 * stores reached through APFOAuthHandler, APFOAuthTokenHandler and CommonUtil persistence.
 */
public class APFOAuthRequestHandler
{
    private static final Logger LOGGER = Logger.getLogger(APFOAuthRequestHandler.class.getName());

    /**
     * Builds an application/x-www-form-urlencoded query string from every key of urlParams, in the
     * JSON object's key iteration order, converting each value with toString before encoding.
     */
    public static String setURLParams(JSONObject urlParams)
    {
        String queryParams = "";
        try
        {
            Iterator iterator = urlParams.keys();
            while (iterator.hasNext())
            {
                String paramName = (String) iterator.next();
                // Each pair is appended as name=encodedValue followed by '&'; only values are
                // URL-encoded, so {"id_token":"a b"} becomes "id_token=a+b&" before trimming.
                queryParams = queryParams.concat(paramName + "=").concat(URLEncoder.encode(urlParams.get(paramName).toString(), "UTF-8") + "&");
            }
            // Drops the final '&'. For an empty object the string is still empty, so substring(0,
            // -1) throws; the catch logs it and "" is returned.
            queryParams = queryParams.substring(0, (queryParams.length() - 1));
        }
        catch (Exception ex)
        {
            LOGGER.log(Level.SEVERE, "Error Occurred at setURLParams :: ", ex);
        }
        return queryParams;
    }

    /**
     * Checks how the client authenticated at a token or revoke endpoint and returns
     * {"OAUTH_CLIENT_ID": id} on success or {"error": {"error_description": msg}} on any failure,
     * so callers must test for the "error" key rather than expect an exception.
     */
    public static JSONObject validateClientAuthentication(HttpServletRequest request, String endPoint, String oauthConfigIdentifier)
    {
        JSONObject resultObj = new JSONObject();
        String reqClientId = null;
        try
        {
            //Get the configured Client Auth Method value
            JSONObject oauthConfigProps = APFOAuthHandler.getOauthConfigProps("OAUTH_CONFIG_IDENTIFIER", oauthConfigIdentifier);
            // Throws when the request mixes methods or uses none on a configuration that does not
            // allow public PKCE clients; both end up in the error object below.
            int authMethodType = getAuthMethodType(request, oauthConfigProps);
            // The revoke endpoint accepts only HTTP Basic client credentials; any other detected
            // method, including the -1 public-client case, is rejected before validation starts.
            if (endPoint.equalsIgnoreCase("revoke") && (authMethodType) != APFOAuthConstants.TokenClientAuthType.CLIENT_SECRET_BASIC.longValue())
            {
                throw new Exception(APFOAuthErrorCode.INVALID_CLIENT_AUTHENTICATION_REVOKE.getI18nMsg());
            }
            if ((authMethodType) == APFOAuthConstants.TokenClientAuthType.CLIENT_SECRET_POST.longValue())
            {
                reqClientId = clientSecretPostValidation(request, oauthConfigIdentifier);
            }
            else if ((authMethodType) == APFOAuthConstants.TokenClientAuthType.CLIENT_SECRET_BASIC.longValue())
            {
                reqClientId = clientSecretBasicValidation(request, endPoint, oauthConfigIdentifier);
            }
            else if ((authMethodType) == APFOAuthConstants.TokenClientAuthType.CLIENT_SECRET_JWT.longValue())
            {
                reqClientId = jwtValidation(request, oauthConfigIdentifier);
            }
            // When no branch matched (such as the -1 value from getAuthMethodType for a public
            // PKCE client), the client id is taken unverified from the client_id request
            // parameter, and may itself be null.
            if (reqClientId == null)
            {
                reqClientId = request.getParameter("client_id");
            }
            resultObj.put("OAUTH_CLIENT_ID", reqClientId);
        }
        catch (Exception ex)
        {
            // Only the exception message is passed to the caller; the stack trace stays in the
            // log.
            LOGGER.log(Level.SEVERE, "Error Occurred at validateClientAuthentication :: " + ex.getMessage(), ex);
            try
            {
                JSONObject errorObj = new JSONObject();
                errorObj.put("error_description", ex.getMessage());
                resultObj.put("error", errorObj);
            }
            catch (Exception e)
            {
                LOGGER.log(Level.SEVERE, "Error occurred at validateClientAuthentication :: ", ex);
            }
        }
        return resultObj;
    }

    /**
     * Validates an "Authorization: Basic" header of base64("clientId:secret") and returns the
     * client id. The header must be present: a null header makes startsWith throw, which
     * validateClientAuthentication turns into an error response.
     */
    public static String clientSecretBasicValidation(HttpServletRequest request, String endPoint, String oauthConfigIdentifier) throws Exception
    {
        String clientCredentials = request.getHeader("Authorization");
        if (!clientCredentials.startsWith("Basic "))
        {
            throw new Exception(APFOAuthErrorCode.INVALID_AUTHORIZATION_HEADER_CSB.getI18nMsg());
        }
        // Removes the scheme so only the base64 payload is left for the decoder; malformed base64
        // makes decode throw an IllegalArgumentException.
        clientCredentials = clientCredentials.replace("Basic ", "");
        Base64.Decoder decoder = Base64.getDecoder();
        // String.split drops trailing empty strings, so "abc:xyz" gives two parts and passes,
        // "abc:" gives one part and "abc:x:y" gives three, and both of those are rejected below; a
        // secret containing ':' cannot be sent this way.
        String[] credentials = new String(decoder.decode(clientCredentials)).split(":");
        if (credentials.length != 2)
        {
            throw new Exception(APFOAuthErrorCode.INVALID_CLIENT_CREDENTIAL_CSB.getI18nMsg());
        }
        String reqClientId = credentials[0];
        // The client id must belong to the OAuth configuration named in the request URL, so a
        // client cannot authenticate against another app's endpoint.
        if (!APFOAuthHandler.isValidTokenRequest(oauthConfigIdentifier, reqClientId))
        {
            throw new Exception(APFOAuthErrorCode.INVALID_CLIENT_ID_CSB.getI18nMsg());
        }
        
        //Get the configured client secret
        JSONObject oauthConfigProps = APFOAuthHandler.getOauthConfigProps(reqClientId);
        // CLIENT_AUTHENTICATION_METHOD is a bitmask; the test below keeps only the CLIENT_SECRET
        // bit and requires it to be set, so a mask without it fails unless this is the revoke
        // endpoint.
        String clientSecret = oauthConfigProps.getString("CLIENT_SECRET");
        //Check whether the authentication method is enabled
        if (((oauthConfigProps.getLong("CLIENT_AUTHENTICATION_METHOD") & APFOAuthConstants.TokenConfiguredClientAuthType.CLIENT_SECRET) != APFOAuthConstants.TokenConfiguredClientAuthType.CLIENT_SECRET) && !(endPoint.equalsIgnoreCase("revoke")))
        {
            throw new Exception(APFOAuthErrorCode.NOT_ENABLED_CS.getI18nMsg());
        }
        if (credentials[1] == null)
        {
            throw new Exception(APFOAuthErrorCode.NO_CLIENTSECRET_FOUND_CSB.getI18nMsg());
        }
        // Compared with String.equals, so the match is exact and case-sensitive against the stored
        // CLIENT_SECRET.
        if (!clientSecret.equals(credentials[1]))
        {
            throw new Exception(APFOAuthErrorCode.CLIENT_SECRET_MISMATCH_CSB.getI18nMsg());
        }
        return reqClientId;
    }

    /**
     * Validates client_id and client_secret sent as request parameters and returns the client id;
     * the checks run in the same order as the Basic variant, but the CLIENT_SECRET bit is required
     * with no endpoint exception.
     */
    public static String clientSecretPostValidation(HttpServletRequest request, String oauthConfigIdentifier) throws Exception
    {
        String reqClientId = request.getParameter("client_id");
        // A null client_id is passed straight to isValidTokenRequest, whose answer decides whether
        // the request fails here.
        if (!APFOAuthHandler.isValidTokenRequest(oauthConfigIdentifier, reqClientId))
        {
            throw new Exception(APFOAuthErrorCode.INVALID_CLIENT_ID_CSP.getI18nMsg());
        }
        
        //Get the configured client secret
        JSONObject oauthConfigProps = APFOAuthHandler.getOauthConfigProps(reqClientId);
        String clientSecret = oauthConfigProps.getString("CLIENT_SECRET");
        //Check whether the authentication method is enabled
        if (((oauthConfigProps.getLong("CLIENT_AUTHENTICATION_METHOD") & APFOAuthConstants.TokenConfiguredClientAuthType.CLIENT_SECRET) != APFOAuthConstants.TokenConfiguredClientAuthType.CLIENT_SECRET))
        {
            throw new Exception(APFOAuthErrorCode.NOT_ENABLED_CS.getI18nMsg());
        }
        // Reports a missing secret with its own error code before comparing, so the client gets a
        // distinct message for omission and for mismatch.
        if (request.getParameter("client_secret") == null)
        {
            throw new Exception(APFOAuthErrorCode.NO_CLIENTSECRET_FOUND_CSP.getI18nMsg());
        }
        if (!clientSecret.equals(request.getParameter("client_secret")))
        {
            throw new Exception(APFOAuthErrorCode.CLIENT_SECRET_MISMATCH_CSP.getI18nMsg());
        }
        return reqClientId;
    }

    /**
     * Checks the PKCE code_verifier against the code_challenge saved with the original
     * authorization request; requestParams is that saved request and must hold "code_challenge".
     * The caller must first make sure code_verifier is present, since a null value makes length()
     * throw.
     */
    public static void pkceCodeChallengeValidation(HttpServletRequest request, String authCode, JSONObject requestParams) throws Exception
    {
        String codeVerifier = request.getParameter("code_verifier");
        //Validate the code verifier length
        if ((codeVerifier.length() < 43) || (codeVerifier.length() > 128))
        {
            // The authorization code is disabled before throwing, so a client that sends a bad
            // verifier cannot retry with the same code. The bounds are inclusive: 43 and 128
            // characters pass, 42 and 129 fail.
            APFOAuthTokenHandler.disableTokenDetails(authCode, "AUTHORIZATION_CODE");
            throw new Exception(APFOAuthErrorCode.CODE_VERIFIER_LENGTH.getI18nMsg());
        }
        // When the authorization request named no method, "plain" is assumed, so the verifier is
        // compared against the challenge by the rules APFOAuthUtils applies for that method.
        if (!APFOAuthUtils.verifyCodeChallenge(codeVerifier, requestParams.optString("code_challenge_method", "plain"), requestParams.getString("code_challenge")))
        {
            APFOAuthTokenHandler.disableTokenDetails(authCode, "AUTHORIZATION_CODE");
            throw new Exception(APFOAuthErrorCode.CODE_CHALLENGE_MISMATCH.getI18nMsg());
        }
    }

    /**
     * Validates a JWT client assertion and returns its "iss" claim as the client id. The header's
     * alg decides which configured method must be enabled before the signature is checked by
     * verifyAndParseJWTToken.
     */
    public static String jwtValidation(HttpServletRequest request, String oauthConfigIdentifier) throws Exception
    {
        String reqClientId = "";
        // The client_assertion parameter must be present, since trim on null throws; surrounding
        // whitespace is removed before the token is split.
        String jwtToken = request.getParameter("client_assertion").trim();
        // The assertion type must be exactly the JWT bearer URN; the null test is redundant with
        // equals but keeps the rejection explicit.
        if ((request.getParameter("client_assertion_type") == null) || (!"urn:ietf:params:oauth:client-assertion-type:jwt-bearer".equals(request.getParameter("client_assertion_type"))))
        {
            throw new Exception(APFOAuthErrorCode.INVALID_CLIENT_ASSERTION.getI18nMsg());
        }
        //Get the OAuth configuration
        JSONObject oauthConfigProps = APFOAuthHandler.getOauthConfigProps("OAUTH_CONFIG_IDENTIFIER", oauthConfigIdentifier);
        // The JOSE header is the segment before the first '.', base64url-decoded and parsed as
        // JSON only to read "alg"; a token with no '.' makes indexOf return -1 and substring
        // throw.
        int index = jwtToken.indexOf(".");
        JSONObject headerObj = new JSONObject(new String(Base64.getUrlDecoder().decode(jwtToken.substring(0, index))));
        String algorithm = headerObj.get("alg").toString();
        //Check whether the authentication method enabled
        if (algorithm.startsWith("HS"))
        {
            // Symmetric HMAC algorithms such as HS256 need the CLIENT_SECRET bit in the configured
            // mask, since they are checked with the shared secret.
            if (((oauthConfigProps.getLong("CLIENT_AUTHENTICATION_METHOD") & APFOAuthConstants.TokenConfiguredClientAuthType.CLIENT_SECRET) != APFOAuthConstants.TokenConfiguredClientAuthType.CLIENT_SECRET))
            {
                throw new Exception(APFOAuthErrorCode.NOT_ENABLED_CS.getI18nMsg());
            }
        }
        else if (algorithm.startsWith("RS"))
        {
            // RSA algorithms such as RS256 need the PRIVATE_KEY_JWT bit instead; any alg with
            // another prefix, for example ES256 or none, is refused below.
            if (((oauthConfigProps.getLong("CLIENT_AUTHENTICATION_METHOD") & APFOAuthConstants.TokenConfiguredClientAuthType.PRIVATE_KEY_JWT)) != APFOAuthConstants.TokenConfiguredClientAuthType.PRIVATE_KEY_JWT)
            {
                throw new Exception(APFOAuthErrorCode.NOT_ENABLED_PKJ.getI18nMsg());
            }
        }
        else
        {
            throw new Exception(APFOAuthErrorCode.ALGORITHM_NOT_FOUND.getI18nMsg());
        }
        Claims claims = null;
        try
        {
            // Signature and claim checks happen inside verifyAndParseJWTToken using the
            // configuration props; the issuer claim is then taken as the client id, and a
            // non-string "iss" makes the cast throw.
            claims = APFOAuthTokenHandler.verifyAndParseJWTToken(jwtToken, oauthConfigProps);
            reqClientId = (String) claims.get("iss");
        }
        catch (Exception e)
        {
            // Rewraps the failure with its message only, so the caller's error_description shows
            // the parser's message.
            throw new Exception(e.getMessage());
        }
        // A missing issuer, or one not registered under this configuration, is reported as an
        // invalid client id.
        if ((reqClientId == null) || (!APFOAuthHandler.isValidTokenRequest(oauthConfigIdentifier, reqClientId)))
        {
            throw new Exception(APFOAuthErrorCode.INVALID_CLIENT_ID_CSJ.getI18nMsg());
        }
        return reqClientId;
    }

    /**
     * Authenticates a bearer access token for a protected resource and returns OAUTH_USER_ID and
     * OAUTH_AUTHORIZATION_ID, or an "error" object. The token must still be valid, its app
     * enabled, and the app still assigned to the user's entity.
     */
    public static JSONObject verifyAccessToken(HttpServletRequest request)
    {
        JSONObject resultObj = new JSONObject();
        try
        {
            String authHeader = request.getHeader("Authorization");
            // The access_token request parameter is the fallback source; a well-formed Bearer
            // header replaces it.
            String jwtToken = request.getParameter("access_token");
            if (authHeader != null)
            {
                String[] tokenArray = authHeader.split(" ");
                // Only a header of exactly two space-separated parts whose scheme is "Bearer" in
                // any case is used: "bearer abc" yields "abc", while "Bearer a b" or "Basic abc"
                // keeps the parameter value.
                if ((tokenArray.length == 2) && ("Bearer".equalsIgnoreCase(tokenArray[0])))
                {
                    jwtToken = tokenArray[1];
                }
            }
            if (jwtToken == null)
            {
                throw new Exception(APFOAuthErrorCode.INVALID_AUTHORIZATION_HEADER.getI18nMsg());
            }
            // The first check passes a null lifetime, which lets the token's stored details be
            // loaded before the app-specific lifetime is known; the lifetime check follows further
            // down.
            if (!APFOAuthTokenHandler.isValidToken(jwtToken, "ACCESS_TOKEN", null))
            {
                throw new Exception(APFOAuthErrorCode.INVALID_ACCESS_TOKEN.getI18nMsg());
            }
            JSONObject tokenDetails = APFOAuthTokenHandler.getTokenDetails(jwtToken, "ACCESS_TOKEN");
            Long authorizationId = tokenDetails.getLong("AUTHORIZATION_ID");
            // The token's authorization id leads to the stored authorization request, which holds
            // the app, user and entity the token was issued for.
            JSONObject requestDetails = APFOAuthHandler.getOauthRequestDetails(authorizationId);
            Long appConfigId = requestDetails.getLong("APP_CONFIG_ID");
            if (!APFOAuthHandler.isOauthAppEnabled(appConfigId))
            {
                throw new Exception(APFOAuthErrorCode.APP_NOT_ENABLED.getI18nMsg());
            }
            Long userId = requestDetails.getLong("USER_ID");
            Long entityId = requestDetails.getLong("ENTITY_ID");
            APFIntegrationInterface applicationsImpl = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");
            // Access stops working once the app is unassigned from the user's entity, even though
            // the token itself was still valid.
            if (!applicationsImpl.isAppAssignedForEntity(entityId, appConfigId))
            {
                throw new Exception(APFOAuthErrorCode.USER_ACCESS_REVOKED.getI18nMsg());
            }
            JSONObject oauthConfigDetails = APFOAuthHandler.getOauthConfigProps(appConfigId);
            // ACCESS_TOKEN_LIFE_TIME is multiplied by 1000 before being passed on, so a configured
            // 3600 becomes 3600000.
            Long accessTokenLifeTime = oauthConfigDetails.getLong("ACCESS_TOKEN_LIFE_TIME") * 1000;
            if (!APFOAuthTokenHandler.isValidToken(jwtToken, "ACCESS_TOKEN", accessTokenLifeTime))
            {
                throw new Exception(APFOAuthErrorCode.INVALID_ACCESS_TOKEN.getI18nMsg());
            }
            // Only the user and authorization ids are returned; callers needing scopes or claims
            // look them up by the authorization id.
            resultObj.put("OAUTH_USER_ID", userId);
            resultObj.put("OAUTH_AUTHORIZATION_ID", authorizationId);
        }
        catch (Exception ex)
        {
            LOGGER.log(Level.SEVERE, "Error Occurred at verifyToken :: ", ex);
            try
            {
                JSONObject errorObj = new JSONObject();
                errorObj.put("error_description", ex.getMessage());
                resultObj.put("error", errorObj);
            }
            catch (Exception e)
            {
                LOGGER.log(Level.SEVERE, "Error Occurred at verifyToken :: ", e);
            }
        }
        return resultObj;
    }

    /**
     * Returns the names of required parameters that are absent, in the order of
     * requiredParameters; an empty array means all are present.
     */
    public static JSONArray validateUrlParameter(HttpServletRequest request, String[] requiredParameters, JSONObject cachedParams)
    {
        JSONArray paramsList = new JSONArray();
        try
        {
            // When a cached parameter object exists, presence is judged by its keys only and the
            // live request is ignored, so a key stored with an empty value still counts as
            // present.
            if (cachedParams != null)
            {
                for (String paramName : requiredParameters)
                {
                    if (!cachedParams.has(paramName))
                    {
                        paramsList.put(paramName);
                    }
                }
            }
            else
            {
                for (String paramName : requiredParameters)
                {
                    if (request.getParameter(paramName) == null)
                    {
                        paramsList.put(paramName);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            LOGGER.log(Level.SEVERE, "Error Occurred at validateUrlParameter :: ", ex);
        }
        return paramsList;
    }

    /**
     * Normalises the requested scopes in place and returns them as an array, so scopeList must be
     * mutable; a fixed-size list from Arrays.asList would throw on add and the catch would return
     * it unchanged.
     */
    public static String[] getScopeList(List<String> scopeList, Boolean refreshTokenStatus)
    {
        try
        {
            // Adds "openid" once when any scope from OAUTH_OPENID_SCOPES was requested without it,
            // so ID-token claims imply an OpenID request.
            if (!scopeList.contains("openid"))
            {
                for (String openidScope : APFOAuthConstants.OAUTH_OPENID_SCOPES)
                {
                    if (scopeList.contains(openidScope))
                    {
                        scopeList.add("openid");
                        break;
                    }
                }
            }
            // With refresh tokens disabled, ["email","offline_access"] becomes ["email"];
            // List.remove deletes only the first "offline_access" if it appears twice. A null
            // refreshTokenStatus throws on unboxing and leaves the list as it was at that point.
            if ((scopeList.contains("offline_access")) && (!refreshTokenStatus))
            {
                scopeList.remove("offline_access");
            }
        }
        catch (Exception ex)
        {
            LOGGER.log(Level.SEVERE, "Error Occurred at getScopeList :: ", ex);
        }
        return scopeList.toArray(new String[0]);
    }

    /**
     * Adds the configured bit for each recognised response type; each type is tested once with
     * contains, so repeats such as "code code" do not add twice, and unknown words add nothing,
     * giving 0 for none recognised.
     */
    public static int getResponseTypeBit(List responseTypeList)
    {
        int responseTypeBit = 0;
        try
        {
            if (responseTypeList.contains("code"))
            {
                responseTypeBit += APFOAuthConstants.ResponseTypeBit.CODE;
            }
            if (responseTypeList.contains("token"))
            {
                responseTypeBit += APFOAuthConstants.ResponseTypeBit.TOKEN;
            }
            if (responseTypeList.contains("id_token"))
            {
                responseTypeBit += APFOAuthConstants.ResponseTypeBit.ID_TOKEN;
            }
        }
        catch (Exception ex)
        {
            LOGGER.log(Level.SEVERE, "Error Occurred at getResponseTypeBit :: ", ex);
        }
        return responseTypeBit;
    }

    /**
     * True when the bitmask asks for an access token or an ID token from the authorization
     * endpoint; authorize uses this to forbid returning such tokens in the query string.
     */
    public static Boolean isTokenResponseType(int responseTypeBit)
    {
        Boolean isTokenResponseType = false;
        try
        {
            isTokenResponseType = ((responseTypeBit & APFOAuthConstants.ResponseTypeBit.TOKEN) == APFOAuthConstants.ResponseTypeBit.TOKEN) || ((responseTypeBit & APFOAuthConstants.ResponseTypeBit.ID_TOKEN) == APFOAuthConstants.ResponseTypeBit.ID_TOKEN);
        }
        catch (Exception ex)
        {
            LOGGER.log(Level.SEVERE, "Error Occurred at isTokenResponseType :: ", ex);
        }
        return isTokenResponseType;
    }

    /**
     * Copies only the keys listed in AUTHORIZED_REQUEST_PARAMS from a cached parameter object, so
     * bookkeeping keys like AUTHORIZATION_ID are not carried into REQUEST_DATA.
     */
    public static JSONObject getAuthoriseRequestData(JSONObject requestParams)
    {
        JSONObject requestData = new JSONObject();
        try
        {
            String[] authoriseReqParams = APFOAuthConstants.AUTHORIZED_REQUEST_PARAMS;
            for (String reqParam : authoriseReqParams)
            {
                if (requestParams.has(reqParam))
                {
                    // Each value must be a String; a number or nested object makes the cast throw,
                    // and the catch returns only the keys copied before it.
                    requestData.put(reqParam, (String) requestParams.get(reqParam));
                }
            }
        }
        catch (Exception ex)
        {
            LOGGER.log(Level.SEVERE, "Error Occurred at getAuthoriseRequestData :: ", ex);
        }
        return requestData;
    }

    /**
     * Same filter as the JSON overload but read from the live request parameters, skipping those
     * that are absent.
     */
    public static JSONObject getAuthoriseRequestData(HttpServletRequest request)
    {
        JSONObject requestData = new JSONObject();
        try
        {
            String[] authoriseReqParams = APFOAuthConstants.AUTHORIZED_REQUEST_PARAMS;
            for (String reqParam : authoriseReqParams)
            {
                if (request.getParameter(reqParam) != null)
                {
                    requestData.put(reqParam, request.getParameter(reqParam));
                }
            }
        }
        catch (Exception ex)
        {
            LOGGER.log(Level.SEVERE, "Error Occurred at getAuthoriseRequestData :: ", ex);
        }
        return requestData;
    }

    /**
     * Works out which single client authentication method a token request uses by summing flags:
     * Authorization header 1, client_secret parameter 2, client_assertion parameter 4. Returns 1,
     * 2 or 4 for one method, or -1 for a permitted public client.
     */
    public static int getAuthMethodType(HttpServletRequest request, JSONObject oauthConfigProps) throws Exception
    {
        // These are the sums with two or more flags set: a Basic header plus client_secret gives 1
        // + 2 = 3 and is rejected, as are 5, 6 and 7.
        List<Integer> multiAuthTypes = Arrays.asList(3, 5, 6, 7);
        int authMethodType = 0;
        authMethodType += ((request.getParameter("client_secret") != null) ? 2 : 0);
        authMethodType += ((request.getParameter("client_assertion") != null) ? 4 : 0);
        authMethodType += ((request.getHeader("Authorization") != null) ? 1 : 0);
        if (multiAuthTypes.contains(authMethodType))
        {
            throw new Exception(APFOAuthErrorCode.MULTIPLE_CLIENT_AUTHENTICATION.getI18nMsg());
        }
        // With no credentials at all, the request is allowed only if the configured mask has the
        // NONE bit and PKCE is enabled, so a public client must prove possession with a code
        // verifier instead.
        if (authMethodType == 0)
        {
            // Masking with NONE leaves either NONE or 0; comparing with equals on the boxed Long
            // tests whether that bit was set. The cast requires the stored value to be a Long, and
            // a null IS_PKCE_ENABLED would throw on unboxing.
            Long noneAuthType = (Long) oauthConfigProps.get("CLIENT_AUTHENTICATION_METHOD") & APFOAuthConstants.TokenConfiguredClientAuthType.NONE;
            Boolean isPKCEEnabled = (Boolean) oauthConfigProps.get("IS_PKCE_ENABLED");
            if ((!(APFOAuthConstants.TokenConfiguredClientAuthType.NONE.equals(noneAuthType))) || (!isPKCEEnabled))
            {
                throw new Exception(APFOAuthErrorCode.INVALID_CLIENT_AUTHENTICATION.getI18nMsg());
            }
            // The -1 sentinel matches no secret or JWT branch in validateClientAuthentication,
            // which then takes client_id from the request.
            authMethodType = -1;
        }
        return authMethodType;
    }

    /**
     * Validates an authorization_code grant and returns the stored authorization request details
     * (APP_CONFIG_ID, SCOPE, USER_ID, AUTHORIZED and other fields) that getOauthToken uses to
     * issue tokens. Any failure is logged and rethrown with only its message.
     */
    public static JSONObject handleAuthorizationCodeGrant(HttpServletRequest request, String oauthConfigIdentifier, Boolean isPKCEEnforced) throws Exception
    {
        JSONObject requestDetails = new JSONObject();
        try
        {
            // Passing null for cachedParams makes the check read the live request; missing names
            // are appended to the message as a JSON array, for example ["code","redirect_uri"].
            JSONArray paramsList = validateUrlParameter(request, APFOAuthConstants.TOKEN_AUTHCODE_GRANT_TYPE, null);
            if (paramsList.length() > 0)
            {
                throw new Exception(APFOAuthErrorCode.MISSING_PARAMETERS_CODE.getI18nMsg() + paramsList);
            }
            // The code is URL-decoded once more here, so codes whose characters were
            // percent-encoded inside the form value still match the stored value.
            String authCode = new String(URLDecoder.decode(request.getParameter("code"), "UTF-8"));
            // The code must exist and be within a fixed lifetime of 360000, a value passed where
            // verifyAccessToken passes its configured lifetime times 1000.
            if (!APFOAuthTokenHandler.isValidToken(authCode, "AUTHORIZATION_CODE", 360000l))
            {
                throw new Exception(APFOAuthErrorCode.INVALID_AUTHORIZATION_CODE.getI18nMsg());
            }
            JSONObject tokenDetails = APFOAuthTokenHandler.getTokenDetails(authCode, "AUTHORIZATION_CODE");
            Long requestAudId = tokenDetails.getLong("AUTHORIZATION_ID");
            requestDetails = APFOAuthHandler.getOauthRequestDetails(requestAudId);
            Long configId = (Long) requestDetails.get("APP_CONFIG_ID");
            // The code's app must match the configuration named in the request URL, so a code
            // issued to one app cannot be redeemed at another app's token endpoint.
            if (!APFOAuthHandler.isValidTokenRequest(oauthConfigIdentifier, configId))
            {
                throw new Exception(APFOAuthErrorCode.MISMATCH_TOKEN_REQUEST.getI18nMsgWithValue("authorization_code"));
            }
            JSONObject requestParams = new JSONObject(requestDetails.getString("REQUEST_PARAMS"));
            // By Java precedence this reads (enforced AND token details non-empty) OR the
            // authorization request carried a code_challenge, so a client that sent a challenge
            // must send a verifier even when PKCE is not enforced.
            if ((isPKCEEnforced) && (tokenDetails != null) && (!tokenDetails.isEmpty()) || (requestParams.opt("code_challenge") != null))
            {
                if (request.getParameter("code_verifier") == null)
                {
                    // A missing verifier also disables the code, so the exchange cannot be retried
                    // with the same code.
                    APFOAuthTokenHandler.disableTokenDetails(authCode, "AUTHORIZATION_CODE");
                    throw new Exception(APFOAuthErrorCode.CODE_VERIFIER_NOT_FOUND.getI18nMsg());
                }
                pkceCodeChallengeValidation(request, authCode, requestParams);
            }
            String redirectUri = requestDetails.getString("REDIRECT_URI");
            // The redirect_uri must equal, character for character, the one stored with the
            // authorization request; a missing parameter fails too, since equals(null) is false.
            if (!redirectUri.equals(request.getParameter("redirect_uri")))
            {
                throw new Exception(APFOAuthErrorCode.INVALID_REDIRECT_URI.getI18nMsg());
            }
            // Disabling the code only after every check passes makes it single-use for successful
            // exchanges.
            APFOAuthTokenHandler.disableTokenDetails(authCode, "AUTHORIZATION_CODE");
        }
        catch (Exception ex)
        {
            LOGGER.log(Level.SEVERE, "Error occurred at handleAuthorizationCodeGrant :: " + ex.getMessage(), ex);
            throw new Exception(ex.getMessage());
        }
        return requestDetails;
    }

    /**
     * Validates a refresh_token grant and returns the request details that getOauthToken issues
     * new tokens from; refresh must be enabled for the client and the token must belong to the
     * configuration in the URL.
     */
    public static JSONObject handleRefreshTokenGrant(HttpServletRequest request, Boolean refreshTokenStatus, String oauthConfigIdentifier) throws Exception
    {
        JSONObject requestDetails = new JSONObject();
        try
        {
            if (!refreshTokenStatus)
            {
                throw new Exception(APFOAuthErrorCode.NOT_ENABLED_REFRESHTOKEN.getI18nMsg());
            }
            // Missing required parameters are appended to the error message as a JSON array, as in
            // the authorization code grant.
            JSONArray paramsList = validateUrlParameter(request, APFOAuthConstants.TOKEN_REFRESH_TOKEN_GRANT_TYPE, null);
            if (paramsList.length() > 0)
            {
                throw new Exception(APFOAuthErrorCode.MISSING_PARAMETERS_REFRESHTOKEN.getI18nMsg() + paramsList);
            }
            String refreshToken = request.getParameter("refresh_token");
            if (!APFOAuthTokenHandler.isValidRefreshToken(refreshToken))
            {
                throw new Exception(APFOAuthErrorCode.INVALID_REFRESH_TOKEN.getI18nMsg());
            }
            JSONObject refreshTokenDetails = APFOAuthTokenHandler.getRefreshTokenDetails(refreshToken);
            // addAuthorizationReqBuffer is given the refresh token's stored details and returns
            // the authorization id whose request details are loaded next; that id is what the new
            // tokens are recorded under.
            Long authorizationId = APFOAuthHandler.addAuthorizationReqBuffer(refreshTokenDetails);
            requestDetails = (APFOAuthHandler.getOauthRequestDetails(authorizationId));
            Long configId = (Long) requestDetails.get("APP_CONFIG_ID");
            // Checked after the details are loaded, so a refresh token from another app's
            // configuration is rejected with a message naming refresh_token.
            if (!APFOAuthHandler.isValidTokenRequest(oauthConfigIdentifier, configId))
            {
                throw new Exception(APFOAuthErrorCode.MISMATCH_TOKEN_REQUEST.getI18nMsgWithValue("refresh_token"));
            }
        }
        catch (Exception ex)
        {
            LOGGER.log(Level.SEVERE, "Error occurred at handleRefreshTokenGrant :: " + ex.getMessage(), ex);
            throw new Exception(ex.getMessage());
        }
        return requestDetails;
    }

    /**
     * Finds the user behind a token or userinfo request from the token it carries and returns that
     * user's id, or -1 when the operation type is unknown, no token details are found, or anything
     * throws.
     */
    public static Long getOAuthRequestUser(HttpServletRequest request, String operationType)
    {
        try
        {
            JSONObject tokenDetails = null;
            if (operationType.equalsIgnoreCase("token"))
            {
                // A missing grant_type makes equalsIgnoreCase throw, which ends in the -1 result.
                if (request.getParameter("grant_type").equalsIgnoreCase("authorization_code"))
                {
                    // The code is URL-decoded the same way as in handleAuthorizationCodeGrant so
                    // both look up the same stored value.
                    String authCode = new String(URLDecoder.decode(request.getParameter("code"), "UTF-8"));
                    tokenDetails = APFOAuthTokenHandler.getTokenDetails(authCode, "AUTHORIZATION_CODE");
                }
                else if (request.getParameter("grant_type").equalsIgnoreCase("refresh_token"))
                {
                    String refreshToken = new String(URLDecoder.decode(request.getParameter("refresh_token"), "UTF-8"));
                    tokenDetails = APFOAuthTokenHandler.getRefreshTokenDetails(refreshToken);
                    // Refresh token details carry USER_ID directly, so this branch returns without
                    // going through the authorization request.
                    return tokenDetails.getLong("USER_ID");
                }
            }
            else if (operationType.equalsIgnoreCase("userinfo"))
            {
                // The token is taken as the last space-separated word of the Authorization header,
                // so both "Bearer abc" and a bare "abc" give "abc"; a missing header throws and
                // yields -1.
                String[] tokenArray = request.getHeader("Authorization").split(" ");
                String jwtToken = tokenArray[tokenArray.length - 1];
                tokenDetails = APFOAuthTokenHandler.getTokenDetails(jwtToken, "ACCESS_TOKEN");
            }
            // An empty details object means the token is unknown; authorization code and access
            // token details lead to USER_ID through the stored authorization request.
            if ((tokenDetails != null) && (tokenDetails.length() > 0))
            {
                return APFOAuthHandler.getOauthRequestDetails(tokenDetails.getLong("AUTHORIZATION_ID")).getLong("USER_ID");
            }
        }
        catch (Exception ex)
        {
            LOGGER.log(Level.SEVERE, "Error occurred at getOAuthRequestUser :: " + ex.getMessage(), ex);
        }
        return -1L;
    }

    /**
     * For an IdP-initiated OpenID login, builds an ID token for the currently logged-in user and
     * forwards to the response-form JSP, which receives the target URL as "redirect_uri" and the
     * parameters as "params". Errors are only logged, so the response is left untouched.
     */
    public static void processIdpFlow(HttpServletRequest request, HttpServletResponse response, String oauthConfigId)
    {
        try
        {
            APFIntegrationInterface applicationsImpl = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");
            JSONObject oauthConfigProps = APFOAuthHandler.getOauthConfigProps("OAUTH_CONFIG_IDENTIFIER", oauthConfigId);
            Long appConfigId = oauthConfigProps.getLong("APP_CONFIG_ID");
            String clientId = oauthConfigProps.getString("CLIENT_ID");
            Long userId = applicationsImpl.getCurrentUserId();
            JSONObject userInfo = APFOAuthHandler.getUserClaims(userId, appConfigId, null, APFOAuthHandler.getOAuthAppAttributeList(appConfigId));
            // Only configurations whose SELECTED_OAUTH_FLOW is exactly "IDP" forward; for others
            // the method returns without writing a response.
            if (oauthConfigProps.getString("SELECTED_OAUTH_FLOW").equals("IDP"))
            {
                String idpInitiateUrl = oauthConfigProps.getString("IDP_INITIATE_URL");
                // The ID token has no nonce, c_hash or at_hash, uses "pwd" as the authentication
                // type and the current time as the authentication time.
                JSONObject idTokenObj = APFOAuthUtils.generateIDToken(appConfigId, clientId, null, null, null, "pwd", System.currentTimeMillis(), userInfo, oauthConfigId);
                JSONObject urlParams = new JSONObject().put("id_token", idTokenObj.getString("ID_TOKEN"));
                setURLParams(urlParams);
                // The JSP is handed the JSON object itself rather than a query string, so it
                // builds the form fields from the object's keys.
                request.setAttribute("redirect_uri", idpInitiateUrl);
                request.setAttribute("params", urlParams);
                JSONObject ssoRedirectUrls = applicationsImpl.getSSORediectUrls();
                // The JSP path comes from the applications implementation's SSO redirect URLs;
                // forward needs a response that has not been committed yet.
                request.getRequestDispatcher(ssoRedirectUrls.getString("OAUTH_RESP_FORM_JSP_PATH")).forward(request, response);
            }
        }
        catch (Exception ex)
        {
            LOGGER.log(Level.SEVERE, "Error occurred at handleIDPInitiation :: " + ex.getMessage(), ex);
        }
    }

    /**
     * Handles an authorization endpoint request from its cached parameters and returns
     * REQUEST_DATA (the filtered request) and RESPONSE_DATA (code, tokens and state to send back).
     * Any failure is rethrown with only its message, so callers build the error response
     * themselves.
     */
    public static JSONObject authorize(HttpServletRequest request, HttpServletResponse response, JSONObject requestParams) throws Exception
    {
        JSONObject resultObj =new JSONObject();
        try
        {
            // requestParams is dereferenced here, so it must be non-null and carry
            // AUTHORIZATION_ID, which every issued code and token is stored under.
            Long authorizationId = requestParams.getLong("AUTHORIZATION_ID");
            // Required parameters are checked against the cached object, not the live request.
            JSONArray paramsList = validateUrlParameter(request, APFOAuthConstants.AUTHORIZE_ENDPOINT_REQUIRED_PARAMS, requestParams);
            if (paramsList.length() > 0)
            {
                throw new Exception(APFOAuthErrorCode.INVALID_MISSING_PARAMETERS_AUTHORIZE.getI18nMsg() + paramsList);
            }
            JSONObject requestData = new JSONObject();
            if (requestParams != null)
            {
                requestData = getAuthoriseRequestData(requestParams);
            }
            else
            {
                requestData = getAuthoriseRequestData(request);
            }
            JSONObject responseData = new JSONObject();
            resultObj.put("REQUEST_DATA", requestData);
            // The client id must match the app configuration stored with the request; a missing
            // client_id makes getString throw before the null test, which still ends in an
            // exception.
            if ((requestParams.getString("client_id") == null) || (!(APFOAuthHandler.isValidClientId(requestParams.getString("client_id"), requestParams.getLong("APP_CONFIG_ID")))))
            {
                throw new Exception(APFOAuthErrorCode.INVALID_CLIENT_ID.getI18nMsg());
            }
            APFIntegrationInterface applicationsImpl = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");
            String clientId = requestData.getString("client_id");
            String redirectUri = requestData.optString("redirect_uri", "");
            String requestScope = requestData.optString("scope", "");
            String responseTypeStr = requestData.getString("response_type");
            // Without an explicit response_mode, a response_type of exactly "code" defaults to
            // "query" and every other type to "form_post".
            String responseModeStr = requestData.optString("response_mode", responseTypeStr.equalsIgnoreCase("code") ? "query" : "form_post");
            String nonceStr = requestData.optString("nonce", null);
            JSONObject oauthConfigProps = APFOAuthHandler.getOauthConfigProps(clientId);
            Long appConfigId = (Long) oauthConfigProps.get("APP_CONFIG_ID");
            JSONObject userDetails = applicationsImpl.getUserLoginDetails(appConfigId, request);
            // optLong returns 0 for absent keys, so a missing login gives entity and user id 0,
            // and the assignment check below decides whether that is accepted.
            Long entityId = (Long) userDetails.optLong("ENTITY_ID");
            Long userId = (Long) userDetails.optLong("LOGIN_ID");
            Boolean refreshTokenStatus = oauthConfigProps.getBoolean("IS_REFRESH_TOKEN_ENABLED");
            Long accessTokenLifeTime = oauthConfigProps.getLong("ACCESS_TOKEN_LIFE_TIME");
            Long allowedReponseTypes = (oauthConfigProps.getLong("IMPLICIT_CONFIG_BITS"));
            if (!APFOAuthHandler.isOauthAppEnabled(appConfigId))
            {
                throw new Exception(APFOAuthErrorCode.APP_NOT_ENABLED.getI18nMsg());
            }
            if (!applicationsImpl.isAppAssignedForEntity(entityId, appConfigId))
            {
                throw new Exception(APFOAuthErrorCode.USER_NOT_ASSIGNED.getI18nMsg());
            }
            // An empty or unregistered redirect URI is refused; it is checked against the app's
            // LOGIN_REDIRECT_URI entries before anything is issued.
            if (("".equals(redirectUri)) || (!APFOAuthHandler.isValidCallbackURI(appConfigId, "LOGIN_REDIRECT_URI", redirectUri)))
            {
                throw new Exception(APFOAuthErrorCode.INVALID_REDIRECT_URI.getI18nMsg());
            }
            if ("".equals(requestScope))
            {
                throw new Exception(APFOAuthErrorCode.SCOPE_NOT_LISTED.getI18nMsg());
            }
            // Scopes may arrive joined by '+' or spaces; "openid+email+offline_access" with
            // refresh disabled becomes ["openid","email"] after getScopeList and is joined to
            // "openid,email".
            requestScope = requestScope.replaceAll("\\+", " ");
            String[] scopeArray = requestScope.split(" ");
            List<String> scopeList = new ArrayList<>(Arrays.asList(scopeArray));
            scopeArray = getScopeList(scopeList, refreshTokenStatus);
            String reqScope = "";
            for (String scope : scopeArray)
            {
                reqScope = reqScope.concat(scope + ",");
            }
            // Strips the trailing comma; this needs at least one scope, which the empty check
            // above usually ensures.
            reqScope = reqScope.substring(0, (reqScope.length() - 1));
            responseTypeStr = responseTypeStr.replaceAll("\\+", " ");
            String[] responseTypeArray = responseTypeStr.split(" ");
            List<String> responseTypeList = new ArrayList<>(Arrays.asList(responseTypeArray));
            int responseTypeBit = getResponseTypeBit(responseTypeList);
            if (responseTypeBit == 0)
            {
                throw new Exception(APFOAuthErrorCode.INVALID_RESPONSE_TYPE.getI18nMsg());
            }
            // Every requested type bit must be allowed by IMPLICIT_CONFIG_BITS: allowed 0b011 and
            // requested 0b101 give 0b001, which differs from 0b101, so the request is refused.
            if ((allowedReponseTypes & responseTypeBit) != responseTypeBit)
            {
                throw new Exception(APFOAuthErrorCode.DISABLED_RESPONSE_TYPE.getI18nMsg());
            }
            if (!APFOAuthConstants.RESPONSE_MODE_TYPES.contains(responseModeStr))
            {
                throw new Exception(APFOAuthErrorCode.INVALID_RESPONSE_MODE.getI18nMsg());
            }
            // Tokens must not be returned in the URL query, so any request for token or id_token
            // with response_mode=query is refused.
            if ((isTokenResponseType(responseTypeBit)) && (("query").equals(responseModeStr)))
            {
                throw new Exception(APFOAuthErrorCode.INVALID_QUERY_RESPONSE_MODE.getI18nMsg());
            }
            String c_hash = null, at_hash = null;
            JSONObject userInfo = APFOAuthHandler.getUserClaims(userId, appConfigId, null, APFOAuthHandler.getOAuthAppAttributeList(appConfigId));
            // The code is created before the tokens so its c_hash is available to the ID token
            // built in the last branch.
            if ((responseTypeBit & 0x01) == 0x01)
            {
                JSONObject authCodeObj = APFOAuthUtils.generateAuthCode();
                String authCode = authCodeObj.getString("AUTH_CODE");
                c_hash = authCodeObj.getString("C_HASH");
                responseData.put("code", authCode);
                Boolean isPKCEEnabled = (Boolean) oauthConfigProps.get("IS_PKCE_ENABLED");
                // When PKCE is enabled, a code is refused if the authorization request had no
                // code_challenge; this runs before the code is stored, so a refused code is never
                // saved.
                if ((isPKCEEnabled) && (requestParams.opt("code_challenge") == null))
                {
                    throw new Exception(APFOAuthErrorCode.NO_CODE_CHALLENGE.getI18nMsg());
                }
                APFOAuthTokenHandler.addTokenDetails(authorizationId, authCode, "AUTHORIZATION_CODE", null);
            }
            // The access token is issued with the comma-joined scopes, and its at_hash is kept for
            // the ID token.
            if ((responseTypeBit & 0x02) == 0x02)
            {
                JSONObject accessTokenObj = APFOAuthUtils.generateAccessToken(appConfigId, clientId, accessTokenLifeTime, userInfo, oauthConfigProps.getString("OAUTH_CONFIG_IDENTIFIER"), reqScope.split(","));
                String accessToken = accessTokenObj.getString("ACCESS_TOKEN");
                String jti = accessTokenObj.getString("JTI");
                at_hash = accessTokenObj.getString("AT_HASH");
                responseData.put("access_token", accessToken);
                responseData.put("token_type", "bearer");
                // expires_in is the configured lifetime as stored, not the milliseconds value used
                // in verifyAccessToken.
                responseData.put("expires_in", accessTokenLifeTime);
                APFOAuthTokenHandler.addTokenDetails(authorizationId, accessToken, "ACCESS_TOKEN", jti);
            }
            // The ID token is built last so it can carry the nonce plus the c_hash and at_hash
            // from the branches above, each null when its branch did not run; AUTHENTICATED_TYPE
            // and AUTHENTICATED_TIME must be in requestParams.
            if ((responseTypeBit & 0X04) == 0X04)
            {
                JSONObject idTokenObj = APFOAuthUtils.generateIDToken(appConfigId, clientId, nonceStr, c_hash, at_hash, requestParams.getString("AUTHENTICATED_TYPE"), requestParams.getLong("AUTHENTICATED_TIME"), userInfo, oauthConfigProps.getString("OAUTH_CONFIG_IDENTIFIER"));
                String idToken = idTokenObj.getString("ID_TOKEN");
                String jti = idTokenObj.getString("JTI");
                responseData.put("id_token", idToken);
                APFOAuthTokenHandler.addTokenDetails(authorizationId, idToken, "ID_TOKEN", jti);
            }
            // state is echoed unchanged so the client can match the response to its request.
            if (requestData.has("state"))
            {
                responseData.put("state", requestData.getString("state"));
            }
            resultObj.put("RESPONSE_DATA", responseData);
        }
        catch (Exception ex)
        {
            // Only the message is kept, so callers see the error code's i18n text without the
            // original exception type.
            throw new Exception(ex.getMessage());
        }
        
        return resultObj;
    }

    /**
     * Handles the token endpoint for an already authenticated client and returns token_type,
     * expires_in, access_token and, where allowed, id_token and refresh_token, or an "error"
     * object.
     */
    public static JSONObject getOauthToken(HttpServletRequest request, String clientId, String oauthConfigIdentifier)
    {
        JSONObject resultObj = new JSONObject();
        try
        {
            // The client id must belong to the configuration named in the URL before any grant is
            // processed.
            if (!APFOAuthHandler.isValidTokenRequest(oauthConfigIdentifier, clientId))
            {
                throw new Exception(APFOAuthErrorCode.INVALID_CLIENT_ID_CS.getI18nMsg());
            }
            String grantType = request.getParameter("grant_type");
            JSONObject oauthConfigProps = APFOAuthHandler.getOauthConfigProps(clientId);
            Long appConfigId = oauthConfigProps.getLong("APP_CONFIG_ID");
            Boolean refreshTokenStatus = oauthConfigProps.getBoolean("IS_REFRESH_TOKEN_ENABLED");
            Long accessTokenLifeTime = oauthConfigProps.getLong("ACCESS_TOKEN_LIFE_TIME");
            if (grantType == null)
            {
                throw new Exception(APFOAuthErrorCode.NO_GRANT_TYPE.getI18nMsg());
            }
            // The grant type must be in TOKEN_GRANT_TYPES_ALLOWED; an allowed type other than the
            // two handled below leaves requestBufferData empty, so the getLong further down throws
            // and an error is returned.
            if (!Arrays.asList(APFOAuthConstants.TOKEN_GRANT_TYPES_ALLOWED).contains(grantType))
            {
                throw new Exception(APFOAuthErrorCode.INVALID_GRANT_TYPE.getI18nMsg());
            }
            JSONObject requestBufferData = new JSONObject();
            if (grantType.equals("authorization_code"))
            {
                requestBufferData = handleAuthorizationCodeGrant(request, oauthConfigIdentifier, (Boolean) oauthConfigProps.get("IS_PKCE_ENABLED"));
            }
            else if (grantType.equals("refresh_token"))
            {
                requestBufferData = handleRefreshTokenGrant(request, refreshTokenStatus, oauthConfigIdentifier);
            }
            // expires_in is set before the tokens; on a later failure these keys stay in the
            // result next to "error".
            resultObj.put("token_type", "Bearer");
            resultObj.put("expires_in", accessTokenLifeTime);
            Long authorizationId = requestBufferData.getLong("AUTHORIZATION_ID");
            String scope = requestBufferData.getString("SCOPE");
            String authType = requestBufferData.getString("AUTHENTICATED_TYPE");
            Long authTime = requestBufferData.getLong("AUTHENTICATED_TIME");
            Long userId = requestBufferData.getLong("USER_ID");
            String nonceStr = requestBufferData.optString("nonce", null);
            JSONObject userInfo = APFOAuthHandler.getUserClaims(userId, appConfigId, null, APFOAuthHandler.getOAuthAppAttributeList(appConfigId));
            // SCOPE from the stored request is split on spaces here to decide on an ID token and a
            // refresh token.
            List scopeList = Arrays.asList(scope.split(" "));
            JSONObject accessTokenObj = APFOAuthUtils.generateAccessToken(appConfigId, clientId, accessTokenLifeTime, userInfo, oauthConfigProps.getString("OAUTH_CONFIG_IDENTIFIER"), scope.split(" "));
            String accessToken = accessTokenObj.getString("ACCESS_TOKEN");
            String jti = accessTokenObj.getString("JTI");
            String at_hash = accessTokenObj.getString("AT_HASH");
            resultObj.put("access_token", accessToken);
            // Each new access token is recorded under the authorization id with its JTI so it can
            // be validated and revoked later.
            APFOAuthTokenHandler.addTokenDetails(authorizationId, accessToken, "ACCESS_TOKEN", jti);
            // An ID token is issued only when "openid" was granted; at token time there is no code
            // hash, so c_hash is null.
            if (scopeList.contains("openid"))
            {
                JSONObject idTokenObj = APFOAuthUtils.generateIDToken(appConfigId, clientId, nonceStr, null, at_hash, authType, authTime, userInfo, oauthConfigProps.getString("OAUTH_CONFIG_IDENTIFIER"));
                String idToken = idTokenObj.getString("ID_TOKEN");
                jti = idTokenObj.getString("JTI");
                resultObj.put("id_token", idToken);
                APFOAuthTokenHandler.addTokenDetails(authorizationId, idToken, "ID_TOKEN", jti);
            }
            // A refresh token needs both the offline_access scope and refresh enabled in the
            // configuration.
            if ((scopeList.contains("offline_access")) && (refreshTokenStatus))
            {
                String refreshToken = null;
                // On a refresh_token grant no new refresh token is made; the incoming one is
                // returned unchanged, so the client keeps using the same value.
                if (!grantType.equals("refresh_token"))
                {
                    JSONObject refreshTokenObj = APFOAuthUtils.generateRefreshToken();
                    refreshToken = refreshTokenObj.getString("REFRESH_TOKEN");
                    APFOAuthTokenHandler.addRefreshTokenDetails(authorizationId, refreshToken);
                }
                resultObj.put("refresh_token", refreshToken != null ? refreshToken : request.getParameter("refresh_token"));
            }
        }
        catch (Exception ex)
        {
            LOGGER.log(Level.SEVERE, "Error Occurred at getOauthToken :: " + ex.getMessage(), ex);
            try
            {
                JSONObject errorObj = new JSONObject();
                errorObj.put("error_description", ex.getMessage());
                resultObj.put("error", errorObj);
            }
            catch (Exception e)
            {
                LOGGER.log(Level.SEVERE, "Error Occurred at getOauthToken :: " + ex.getMessage(), ex);
            }
        }
        return resultObj;
    }

    /**
     * Revokes an access or refresh token owned by the given client, and returns an empty object on
     * success or when the token is unknown, or an "error" object for bad parameters or a token
     * belonging to another app.
     */
    public static JSONObject revokeToken(HttpServletRequest request, String clientId)
    {
        JSONObject resultObj = new JSONObject();
        try
        {
            // Both token and token_type_hint are required here; the hint must be access_token or
            // refresh_token in any case.
            if ((request.getParameter("token") == null) || (request.getParameter("token_type_hint") == null))
            {
                throw new Exception(APFOAuthErrorCode.MISSING_PARAMS_REVOKE.getI18nMsg());
            }
            String token = request.getParameter("token");
            String tokenTypeHint = request.getParameter("token_type_hint");
            if (!(tokenTypeHint.equalsIgnoreCase("access_token")) && !(tokenTypeHint.equalsIgnoreCase("refresh_token")))
            {
                throw new Exception(APFOAuthErrorCode.INVALID_TOKEN_TYPE_REVOKE.getI18nMsg());
            }
            String tokenType = (tokenTypeHint.equalsIgnoreCase("access_token")) ? "ACCESS_TOKEN" : "REFRESH_TOKEN";
            // refresh tokens are kept in APFOAuthRefreshTokenManager, not with the access tokens
            if (tokenType.equals("REFRESH_TOKEN") && APFOAuthTokenHandler.isValidRefreshToken(token))
            {
                // The refresh token's app must match the authenticated client before anything is
                // deleted.
                if (!APFOAuthHandler.isValidClientId(clientId, APFOAuthTokenHandler.getRefreshTokenDetails(token).getLong("APP_CONFIG_ID")))
                {
                    throw new Exception(APFOAuthErrorCode.MISMATCH_TOKEN_REQUEST.getI18nMsgWithValue(tokenTypeHint));
                }
                // Deletes the refresh token row matching TOKEN directly in the persistence layer,
                // since refresh tokens are not handled by deleteTokenDetails.
                CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("APFOAuthRefreshTokenManager", "TOKEN"), token, 0));
            }
            else if (APFOAuthTokenHandler.isValidToken(token, tokenType, null))
            {
                // Reached for access tokens and for refresh-token hints that failed the refresh
                // check; the owning app is found through the token's authorization request.
                Long authorizationId = APFOAuthTokenHandler.getTokenDetails(token, tokenType).getLong("AUTHORIZATION_ID");
                if (!APFOAuthHandler.isValidClientId(clientId, APFOAuthHandler.getOauthRequestDetails(authorizationId).getLong("APP_CONFIG_ID")))
                {
                    throw new Exception(APFOAuthErrorCode.MISMATCH_TOKEN_REQUEST.getI18nMsgWithValue(tokenTypeHint));
                }
                // A token that passes neither check is skipped silently, so revoking an unknown or
                // expired token still returns an empty result.
                APFOAuthTokenHandler.deleteTokenDetails(token, tokenType);
            }
        }
        catch (Exception ex)
        {
            LOGGER.log(Level.SEVERE, "Error Occurred at revoking token :: " + ex.getMessage(), ex);
            try
            {
                JSONObject errorObj = new JSONObject();
                errorObj.put("error_description", ex.getMessage());
                resultObj.put("error", errorObj);
            }
            catch (Exception e)
            {
                LOGGER.log(Level.SEVERE, "Error Occurred at revoking token :: " + ex.getMessage(), ex);
            }
        }
        return resultObj;
    }

    /**
     * Returns the userinfo claims for a user under a given authorization: the granted scopes pick
     * the claims, and the app's attribute mapping decides how they are filled.
     */
    public static JSONObject getUserInfo(Long userId, Long authorizationId)
    {
        JSONObject resultObj = new JSONObject();
        ADSResourceBundle rb = null;
        try
        {
            rb = I18N.getInstance().getBundle();
            JSONObject requestBufferDetails = APFOAuthHandler.getOauthRequestDetails(authorizationId);
            String scopes = requestBufferDetails.getString("SCOPE");
            // Stored SCOPE is split on spaces, the same way getOauthToken reads it.
            String[] scopeArray = scopes.split(" ");
            APFIntegrationInterface applicationsImpl = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");
            JSONObject userDetails = applicationsImpl.getUserDetails(userId);
            Long dirTypeId = userDetails.optLong("DIRECTORY_TYPE_ID");
            // Claims depend on the app, the user's directory type (0 when absent, via optLong) and
            // the scopes.
            JSONObject requestedClaims = APFOAuthHandler.getScopeClaims(requestBufferDetails.getLong("APP_CONFIG_ID"), dirTypeId, scopeArray);
            Long appId = APFAppHandler.getAppIdFromAppConfigId(requestBufferDetails.getLong("APP_CONFIG_ID"));
            JSONObject oauthProps = APFOAuthHandler.getOAuthProps(appId);
            // Uses the app's DEFAULT_APP_ATTRIB_MAPPING when OAuth props exist for it, otherwise
            // the default mapping; the value must parse as a JSON object.
            JSONObject appAttributes = new JSONObject((oauthProps != null) ? oauthProps.optString("DEFAULT_APP_ATTRIB_MAPPING") : APFOAuthHandler.getDefaultOAuthMappingAttribute());
            resultObj = (APFOAuthHandler.getUserClaims(userId, requestBufferDetails.getLong("APP_CONFIG_ID"), requestedClaims, appAttributes));
        }
        catch (Exception ex)
        {
            LOGGER.log(Level.SEVERE, "Error occurred at getUserInfo :: ", ex);
            try
            {
                JSONObject errorObj = new JSONObject();
                // The exception message is used as a resource bundle key; if the bundle could not
                // be loaded, rb is null and this throws, so the result stays without an error
                // entry.
                errorObj.put("error_description", rb.getString(ex.getMessage()));
                resultObj.put("error", errorObj);
            }
            catch (Exception e)
            {
                LOGGER.log(Level.SEVERE, "Error occurred at getUserInfo :: ", ex);
            }
        }
        return resultObj;
    }

    /**
     * Publishes the configuration's current signing public key as a JWK set {"keys":[key]} for RSA
     * algorithms; returns an empty object when no key info exists or something fails, and an
     * "error" object for other algorithms.
     */
    public static JSONObject getJWKS(String oauthConfigIdentifier)
    {
        JSONObject keySet = new JSONObject();
        try
        {
            JSONObject oauthConfigProps = APFOAuthHandler.getOauthConfigProps("OAUTH_CONFIG_IDENTIFIER", oauthConfigIdentifier);
            Long appConfigId = oauthConfigProps.getLong("APP_CONFIG_ID");
            String algorithm = oauthConfigProps.getString("ALGORITHM");
            // Only RS-prefixed algorithms have a public key to publish; HMAC keys are shared
            // secrets and must not appear here.
            if (algorithm.startsWith("RS"))
            {
                JSONObject keysInfo = APFOAuthHandler.getCurrentKeyInfo(appConfigId);
                if ((keysInfo != null) && (keysInfo.length() > 0))
                {
                    //Get public key
                    String publicKeyStr = keysInfo.getString("PUBLIC_KEY");                    
                    // PUBLIC_KEY is standard base64 of an X.509 SubjectPublicKeyInfo encoding,
                    // which KeyFactory turns into an RSAPublicKey; a key of another type makes the
                    // cast throw.
                    byte[] data = Base64.getDecoder().decode(publicKeyStr.getBytes());
                    KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                    RSAPublicKey publicKey = (RSAPublicKey) keyFactory.generatePublic(new X509EncodedKeySpec(data));
                    // The JWK is marked for signatures and carries the stored KID and algorithm,
                    // which clients match against the kid and alg in token headers.
                    JWK jwk = new RSAKey.Builder(publicKey).keyUse(KeyUse.SIGNATURE).keyID(keysInfo.getString("KID")).algorithm(new Algorithm(keysInfo.getString("ALGORITHM"))).build();
                    JSONObject key = new JSONObject(jwk.toJSONString());
                    JSONArray keys = new JSONArray().put(key);
                    keySet.put("keys", keys);
                }
            }
            else
            {
                // Non-RSA configurations get an error object instead of an empty key set.
                JSONObject errorObj = new JSONObject();
                errorObj.put("error_description", APFOAuthErrorCode.INVALID_KEY_ALGORITHM.getI18nMsg());
                keySet.put("error", errorObj);
            }
        }
        catch (Exception ex)
        {
            LOGGER.log(Level.SEVERE, "Error occurred at getJWKS :: ", ex);
        }
        return keySet;
    }

    /**
     * Splits a request path into OAUTH_ACTION and CONFIG_IDENTIFIER, taking the last two segments,
     * or the two before the last for discovery URLs. The path must be non-empty, since the
     * substring runs before the try.
     */
    public static JSONObject getURLPaths(String requestUrlPath)
    {
        // Drops the first character, expected to be the leading '/', so split does not produce an
        // empty first segment.
        requestUrlPath = requestUrlPath.substring(1, requestUrlPath.length());
        String[] urlPathList = requestUrlPath.split("/");
        int urlPathListLength = urlPathList.length;
        JSONObject urlPaths = new JSONObject();
        String oauthAction = null, configIdentifier = null;
        try
        {
            // For "/x/abc/.well-known/openid-configuration" the segments are [x, abc, .well-known,
            // openid-configuration], so the action is ".well-known" and the identifier "abc".
            if (requestUrlPath.endsWith(".well-known/openid-configuration"))
            {
                oauthAction = urlPathList[urlPathListLength - 2];
                configIdentifier = urlPathList[urlPathListLength - 3];
            }
            else
            {
                // For "/oauth/abc/token" the segments are [oauth, abc, token], giving action
                // "token" and identifier "abc".
                oauthAction = urlPathList[urlPathListLength - 1];
                configIdentifier = urlPathList[urlPathListLength - 2];
            }
            urlPaths.put("OAUTH_ACTION", oauthAction);
            urlPaths.put("CONFIG_IDENTIFIER", configIdentifier);
        }
        catch (Exception ex)
        {
            // A path with too few segments throws on the array index; the result may then be empty
            // and callers must handle missing keys.
            LOGGER.log(Level.SEVERE, "Unable to process the request URL :: ", ex);
        }
        return urlPaths;
    }
}
