package com.calvodex.ads.fw.oauth.token;

import com.calvodex.ads.fw.common.credentials.BaseCredential;
import com.calvodex.ads.fw.common.credentials.types.GoogleCertAuthCredential;
import com.calvodex.ads.fw.common.credentials.types.Oauth2Credentials;
import com.calvodex.ads.fw.oauth.OAuthGrant;
import com.calvodex.ads.fw.oauth.environment.Environment;
import com.calvodex.ads.fw.oauth.exception.OAuthException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.apache.http.HttpHost;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * A request to a provider's token endpoint for one OAuth grant: authorization_code (with "code"
 * among the additional parameters), refresh_token (with "refresh_token"), client_credentials,
 * or the JWT bearer grant of a Google service account (the JWT is signed here with the account's
 * key, on behalf of the FROM_MAIL_ID additional parameter). The client id and secret come from
 * the OAuth credential; the endpoint's {0} is the first of the params (the tenant), "common" when
 * none is given. Goes through the proxy of the proxy settings (SERVER_NAME, PORT, USER_NAME,
 * PASSWORD) when given.
 */
public class TokenRequest {

    /** Must be the redirect_uri the authorization request was sent with (AuthRequestIBuilder). */
    private static final String DEFAULT_REDIRECT_URI = "https://oauth-relay.example/api/public/v1/oauth/redirect";
    /**
     * The same limit, in ms, applies to connecting, reading and leasing a connection.
     */
    private static final int TIMEOUT_MILLIS = 60000;
    /**
     * The JWT's exp is its iat plus one hour.
     */
    private static final long JWT_LIFETIME_SECONDS = 3600;

    private final Environment env;
    private final BaseCredential credential;
    private final OAuthGrant oAuthGrant;
    private final String[] params;
    /**
     * Never null, because the setter turns null into an empty object; getParamValue and getToken
     * call has on it.
     */
    private JSONObject additionalURLParams = new JSONObject();
    private JSONObject proxySetting;
    private String scope;
    private String redirectUri = DEFAULT_REDIRECT_URI;

    public TokenRequest(Environment env, BaseCredential credential, OAuthGrant oAuthGrant, String[] params) {
        // oAuthGrant is not checked here, but getToken calls it without a check, so it must not be
        // null either.
        if (env == null || credential == null) {
            throw new NullPointerException("Environment or credential missing");
        }
        this.env = env;
        this.credential = credential;
        this.oAuthGrant = oAuthGrant;
        this.params = params;
    }

    public TokenRequest(String envName, BaseCredential credential, OAuthGrant oAuthGrant, String[] params) {
        this(Environment.getEnvironment(envName), credential, oAuthGrant, params);
    }

    public void setAdditionalURLParams(JSONObject additionalURLParams) {
        this.additionalURLParams = additionalURLParams == null ? new JSONObject() : additionalURLParams;
    }

    public void setProxySetting(JSONObject proxySetting) {
        this.proxySetting = proxySetting;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public void setRedirectUri(String redirectUri) {
        this.redirectUri = redirectUri;
    }

    /** Asks the token endpoint for a token; an error reply becomes an OAuthException. */
    public Token getToken() throws OAuthException {
        String grantType = oAuthGrant.getGrantType();
        List<NameValuePair> form = new ArrayList<>();
        form.add(new BasicNameValuePair("grant_type", grantType));
        // Only params the grant requires are sent. A required param with no value is left out
        // rather than sent empty, so the provider reports it missing.
        for (Object required : oAuthGrant.getRequiredParams()) {
            String name = (String) required;
            String value = getParamValue(name);
            if (value != null) {
                form.add(new BasicNameValuePair(name, value));
            }
        }
        // {0} is replaced by the tenant, e.g. no params gives ".../common/...". MessageFormat
        // treats single quotes as quoting, so the URL template must contain none.
        String tokenUrl = MessageFormat.format(env.tokenUrl(), params != null && params.length > 0 ? params[0] : "common");
        JSONObject reply = post(tokenUrl, form);
        // A JSON reply without access_token is an error. The message is "error:
        // error_description", falling back to the whole reply.
        if (!reply.has("access_token")) {
            throw new OAuthException(reply.optString("error", "no_access_token") + ": " + reply.optString("error_description", reply.toString()));
        }
        Token token = new Token(reply);
        // Only the refresh token is carried over; the expiry comes from this reply.
        if (token.getRefreshToken() == null && additionalURLParams.has("refresh_token")) {
            // providers may keep the refresh token unchanged and leave it out of the reply
            token = new Token(token.getAccessToken(), additionalURLParams.getString("refresh_token"), token.getAccessTokenExpiry());
        }
        return token;
    }

    private String getParamValue(String name) throws OAuthException {
        switch (name) {
            case "client_id":
                return oauthCredential().getClientKey();
            case "client_secret":
                return oauthCredential().getSecretKey();
            case "redirect_uri":
                return redirectUri;
            case "scope":
                // Without a set scope, the environment's mail scope is used.
                return scope != null ? scope : env.mailScope();
            case "assertion":
                // The assertion is signed again on every request, with the current iat.
                return getSignedAssertion();
            default:
                // Any other name, such as code or refresh_token, is read from the additional
                // params as a string.
                return additionalURLParams.has(name) ? String.valueOf(additionalURLParams.get(name)) : null;
        }
    }

    private Oauth2Credentials oauthCredential() throws OAuthException {
        // The credential type is checked only when client_id or client_secret is required, so the
        // JWT grant can use a service account credential.
        if (!(credential instanceof Oauth2Credentials)) {
            throw new OAuthException("invalid_client: the credential is not an OAuth credential");
        }
        return (Oauth2Credentials) credential;
    }

    /** A JWT (RS256) asserting the service account, for the sender given as FROM_MAIL_ID. */
    private String getSignedAssertion() throws OAuthException {
        if (!(credential instanceof GoogleCertAuthCredential)) {
            throw new OAuthException("invalid_client: the JWT bearer grant needs a service account key");
        }
        GoogleCertAuthCredential account = (GoogleCertAuthCredential) credential;
        // JWT times are seconds since the epoch, not ms.
        long now = System.currentTimeMillis() / 1000;
        JSONObject header = new JSONObject().put("alg", "RS256").put("typ", "JWT");
        if (account.getPrivateKeyId() != null) {
            header.put("kid", account.getPrivateKeyId());
        }
        JSONObject claims = new JSONObject()
                .put("iss", account.getClientEmail())
                .put("scope", scope != null ? scope : env.mailScope())
                .put("aud", env.tokenUrl())
                .put("iat", now)
                .put("exp", now + JWT_LIFETIME_SECONDS);
        // Without FROM_MAIL_ID there is no sub claim, and the token is for the service account
        // itself.
        if (additionalURLParams.has("FROM_MAIL_ID")) {
            claims.put("sub", additionalURLParams.getString("FROM_MAIL_ID"));
        }
        // Every JWT part, the signature included, is base64url without padding.
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        String content = encoder.encodeToString(header.toString().getBytes(StandardCharsets.UTF_8)) + "."
                + encoder.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8));
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(readPrivateKey(account.getPrivateKey()));
            // The signature covers "header.claims" exactly as encoded above.
            signature.update(content.getBytes(StandardCharsets.UTF_8));
            return content + "." + encoder.encodeToString(signature.sign());
        } catch (Exception e) {
            // Any key or signing error is reported as an OAuthException carrying only the cause's
            // message.
            throw new OAuthException("Error occurred while signing JWT token: " + e.getMessage());
        }
    }

    private static PrivateKey readPrivateKey(String pem) throws Exception {
        // Literal "\n" sequences, as in a JSON-escaped key, become newlines before the armour
        // lines and all whitespace are stripped. Only PKCS#8 keys ("BEGIN PRIVATE KEY") decode
        // here.
        String base64 = pem.replace("\\n", "\n").replaceAll("-----(BEGIN|END) PRIVATE KEY-----", "").replaceAll("\\s", "");
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(base64)));
    }

    private JSONObject post(String url, List<NameValuePair> form) throws OAuthException {
        HttpPost post = new HttpPost(url);
        RequestConfig.Builder config = RequestConfig.custom().setConnectTimeout(TIMEOUT_MILLIS).setSocketTimeout(TIMEOUT_MILLIS)
                .setConnectionRequestTimeout(TIMEOUT_MILLIS);
        CredentialsProvider proxyCredentials = null;
        // The proxy is used only when SERVER_NAME is present. PORT must then be present too, as a
        // number or numeric text, or parseInt throws.
        if (proxySetting != null && proxySetting.has("SERVER_NAME")) {
            HttpHost proxy = new HttpHost(proxySetting.getString("SERVER_NAME"), Integer.parseInt(String.valueOf(proxySetting.get("PORT"))));
            config.setProxy(proxy);
            // Proxy authentication is used only with USER_NAME; a missing PASSWORD is sent as
            // empty.
            if (proxySetting.has("USER_NAME")) {
                proxyCredentials = new BasicCredentialsProvider();
                // The scope is limited to the proxy's host and port, so these credentials are not
                // offered to the token endpoint.
                proxyCredentials.setCredentials(new AuthScope(proxy),
                        new UsernamePasswordCredentials(proxySetting.getString("USER_NAME"), proxySetting.optString("PASSWORD", "")));
            }
        }
        // System properties apply when no proxy setting is given. A proxy set in the request
        // config takes precedence.
        HttpClientBuilder clientBuilder = HttpClients.custom().useSystemProperties();
        if (proxyCredentials != null) {
            clientBuilder.setDefaultCredentialsProvider(proxyCredentials);
        }
        post.setConfig(config.build());
        post.setHeader("Accept", "application/json");
        post.setEntity(new UrlEncodedFormEntity(form, StandardCharsets.UTF_8));
        // A new client per request; both the client and the response are closed on exit.
        try (CloseableHttpClient client = clientBuilder.build(); CloseableHttpResponse response = client.execute(post)) {
            // A reply with no body becomes "", which fails to parse and is reported as
            // invalid_response.
            String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            // The HTTP status is not checked. A JSON error body goes back to getToken, which
            // reports its error; only a non-JSON body is reported with the status.
            try {
                return new JSONObject(body);
            } catch (RuntimeException e) {
                throw new OAuthException("invalid_response: HTTP " + response.getStatusLine().getStatusCode() + " from " + url);
            }
        } catch (IOException e) {
            // the message names the unreachable host, which callers report as a network error
            throw new OAuthException(e.getClass().getSimpleName() + ": " + e.getMessage() + " (" + url + ")");
        }
    }
}
