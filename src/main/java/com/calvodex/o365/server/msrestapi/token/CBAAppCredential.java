/*
 * Obtains Azure AD app tokens by signing a client assertion with a configured certificate and its
 * password, either as a plain app grant or by redeeming an authorization code. Tokens are cached
 * per resource in the inherited map, except in the authorization code flow. Azure AD errors and
 * missing input are reported as RestAPIException with code -1.
 */
package com.calvodex.o365.server.msrestapi.token;

import com.calvodex.o365.server.common.CertificateUtil;
import com.calvodex.o365.server.msrestapi.Environment;
import com.calvodex.o365.server.restapi.RestAPIException;

import java.util.logging.Logger;

import org.json.JSONObject;

public class CBAAppCredential extends TokenCredentials
{
    private String certificate;
    private String securityKey;

    final static Logger LOGGER = Logger.getLogger("O365Logger");
    public CBAAppCredential(JSONObject appDetails)
    {
        // The certificate and its password are optional here; a missing certificate is only
        // detected when getToken is called.
        this(appDetails.optString("APPLICATION_ID", appDetails.optString("CLIENT_ID")), appDetails.optString("APPLICATION_CERTIFICATE", null), appDetails.optString("APPLICATION_CERTIFICATE_PWD", null), appDetails.optString("O365_ACCOUNT"), Environment.getEnvironmentName(appDetails.optString("AZURE_ENVIRONMENT", "DEFAULT_AZURE_ENVIRONMENT")));
    }

    public CBAAppCredential(String clientId, String certificate, String securityKey, String tenant, Environment environment)
    {
        super(clientId, tenant, environment);
        this.certificate = certificate;
        this.securityKey = securityKey;
    }

    /**
     * Returns a cached valid token if present; otherwise acquires one with a
     * certificate based client assertion.
     */
    @Override
    public String getToken(String resource) throws Exception {

        Token token = null;
        boolean isAuthCodeFlow = code != null;
        if (tokens.containsKey(resource) && !isAuthCodeFlow)
        {
            token = tokens.get(resource);
            if (token.isValid())
            {
                return token.getAccessToken();
            }
        }

        if(certificate != null) {
            LOGGER.log(java.util.logging.Level.FINEST, "CBAAppCredential:: Getting app token using certificate for tenant: " + getTenant() + " using authCodeFlow? " + isAuthCodeFlow);
            // This is the tenant's v2.0 token endpoint, which is also passed to the assertion
            // builder together with the client id, the password and the certificate.
            String authURL = super.getEnvironment().loginUrl() + super.getTenant() + "/oauth2/v2.0/token";
            String clientAssertion = CertificateUtil.getClientAssertion(authURL, clientId, securityKey, certificate);

            // With a code set, the code and redirect URI are redeemed with the authorization_code
            // grant; otherwise the inherited grantType is sent.
            JSONObject azureADAppToken =
                    isAuthCodeFlow ?
                    TokenVendor.getAzureADAppCertTokenByAuthCode(super.getTenant(), clientId, clientAssertion, super.getEnvironment().getEnvironmentName(), resource, code, redirect_uri, "authorization_code") :
                    TokenVendor.getAzureADAppCertToken(super.getTenant(), clientId, clientAssertion, super.getEnvironment().getEnvironmentName(), resource, grantType);

            // A response with access_token becomes a Token, and one with only error_description is
            // turned into an exception carrying that message. A response with neither leaves token
            // null and ends in UNABLE_TO_PARSE_ACCESS_TOKEN.
            if (azureADAppToken.has("access_token"))
            {
                token = new Token(azureADAppToken);
            }
            else if(azureADAppToken.has("error_description"))
            {
                throw new RestAPIException (-1, azureADAppToken.optString("error_description"), new Exception() );
            }
            if (token != null)
            {
                if(!isAuthCodeFlow) {
                    tokens.put(resource, token);
                }

                return token.getAccessToken();
            }
            else
            {
                throw  new RestAPIException(-1,"UNABLE_TO_PARSE_ACCESS_TOKEN", new Exception());
            }
        }else{
            throw  new RestAPIException(-1,"CERTIFICATE_IS_MISSING", new Exception());
        }
    }
}
