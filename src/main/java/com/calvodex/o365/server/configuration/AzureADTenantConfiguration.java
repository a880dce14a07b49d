/*
 * Registers and checks an application in a tenant through Microsoft Graph, using settings from a
 * JSON configuration that is loaded once and cached in configProps. registerApp runs the main
 * path: createNewApp posts the app with a new self-signed certificate, linkServicePrincipal
 * creates its service principal, updateAppPasswordCreds adds a client secret, and
 * updateRolesByTemplates gives the principal directory roles. Other paths validate an existing
 * app, read tenant domains, check outbound reach through an optional proxy, create a service
 * account, and extend an app's permissions and check that consent covers them. When a tenant
 * policy rejects a credential lifetime, the request is sent once more with the policy's maximum.
 * All members are static, and configProps is the only state they share; resetConfigProps clears it
 * so the next read reloads the files.
 */
package com.calvodex.o365.server.configuration;

import com.calvodex.ads.fw.ha.HAHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.XMLHandler;
import com.calvodex.o365.server.admin.CustomOptionsHandler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.common.CertificateUtil;
import com.calvodex.o365.server.common.JSONUtil;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.http.RequestHandler;
import com.calvodex.o365.server.msrestapi.Environment;
import com.calvodex.o365.server.msrestapi.MSRestAPIException;
import com.calvodex.o365.server.msrestapi.token.TokenVendor;
import com.calvodex.o365.server.restapi.RestAPIException;

import java.io.File;
import java.io.IOException;
import java.net.Authenticator;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.SecureRandom;
import java.time.Period;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sun.security.provider.certpath.AdjacencyList;
import sun.security.provider.certpath.BuildStep;
import sun.security.provider.certpath.SunCertPathBuilderException;

public class AzureADTenantConfiguration {

    /**
     * 30 * 1000 gives 30000, that is 30 seconds in milliseconds.
     */
    private final static int CONNECT_TIMEOUT = 30 * 1000;
    public static final String REQUIRE_CONSENT = "REQUIRE_CONSENT";
    public static final String UPDATE_CONSENT = "UPDATE_CONSENT";
    public static final String UPDATE_CONSENT_BY_LOGIN = "UPDATE_CONSENT_BY_LOGIN";
    public static final String UPDATE_CERTIFICATE = "UPDATE_CERTIFICATE";
    public static final String AAD_APP_GRANT_CONSENT = "AAD_APP_GRANT_CONSENT";
    public static final String AAD_APP_UPDATE_CONSENT = "AAD_APP_UPDATE_CONSENT";
    public static final String AAD_APP_UPDATE_CONSENT_BY_LOGIN = "AAD_APP_UPDATE_CONSENT_BY_LOGIN";
    public static final String AAD_APP_UPDATE_CERTIFICATE = "AAD_APP_UPDATE_CERTIFICATE";
    public static final String AAD_APP_ENABLED = "AAD_APP_ENABLED";
    public static final String NO_AAD_APP = "NO_AAD_APP";
    public static final String AZURE_AD_APP_ENABLED = "AZURE_AD_APP_ENABLED";
    public static final String AZURE_AD_APP_STATUS = "AZURE_AD_APP_STATUS";
    /**
     * Cache for the merged configuration: null means not loaded yet. initConfigProps fills it and
     * resetConfigProps empties it; the other methods read it through getConfigProps.
     */
    public static JSONObject configProps = null;

    public static Logger logger = Logger.getLogger("O365Logger");

    /**
     * The path argument matters only while the cache is empty, because once configProps is set
     * every call returns it and ignores path. A null path falls back to the default file. The
     * custom file is merged only when it exists and both files loaded; the cached object is props.
     * If the default file gives null, configProps stays null and the next call tries to load
     * again.
     */
    public static JSONObject initConfigProps(String path) throws Exception {
        if(configProps == null) {
            if(path == null) {
                path = CustomOptionsHandler.CustomOptionFiles.AAD_CONFIGURATION.getDefaultFilePath();
            }
            JSONObject props = JSONUtil.loadJSONObjectFromFile(path);

            String customFilePath = CustomOptionsHandler.CustomOptionFiles.AAD_CONFIGURATION.getCustomizableFilePath();
            if(new File(customFilePath).exists())
            {
                JSONObject customProps = JSONUtil.loadJSONObjectFromFile(customFilePath);
                if(customProps != null && props != null) {
                    // Combines the customizable file with the defaults through the framework's
                    // mergeJSON; the result that gets cached is props, not customProps.
                    com.calvodex.ads.fw.common.util.JSONUtil.mergeJSON(customProps, props, true);
                }
            }
            configProps = props;
        }
        return configProps;
    }

    /**
     * After this call, the next getConfigProps reloads both the default file and the custom file.
     */
    public static void resetConfigProps() {
        configProps = null;
    }

    /**
     * Always loads from the default path when the cache is empty, so a path given earlier to
     * initConfigProps is used only if that call filled the cache.
     */
    public static JSONObject getConfigProps() throws Exception {
        return initConfigProps(null);
    }

    /**
     * Returns the position of the first stage whose STAGE value equals action, ignoring case. It
     * returns -1 when there is no match. A stage without STAGE gives null, and
     * equalsIgnoreCase(null) is false, so that stage is skipped. Example: stages
     * [{STAGE:"A"},{STAGE:"UPDATE_CONSENT"}] with action "update_consent" gives 1. A configuration
     * without a "stages" array makes getJSONArray throw.
     */
    public static int getConfigurationActionIndex(String action) throws Exception {
        JSONArray stages = getConfigProps().getJSONArray("stages");
        int idx = -1;
        for(int i=0; i < stages.length(); i++) {
            JSONObject stage = stages.getJSONObject(i);
            if(action.equalsIgnoreCase(stage.optString("STAGE", null))) {
                idx = i;
                break;
            }
        }
        return idx;
    }

    /**
     * Sends one GET to the Graph root, directly or through the proxy in proxyServerProp. Any
     * status but 407 counts as connected, so a 200 or a 404 both give true, while 407 (proxy
     * authentication required) gives false. A certificate-path failure during the TLS handshake is
     * thrown as a RestAPIException with status 500. Every other exception, including a PORT that
     * does not parse as an integer, is logged and gives false.
     */
    public static boolean testNetworkConnection(JSONObject proxyServerProp) throws RestAPIException {
        boolean isConnectionAvailable = false;
        try {
            HttpClient client = null;
            HttpClientBuilder httpClientBuilder = HttpClientBuilder.create();
            HttpUriRequest method;
            // The proxy is used only when SERVER_NAME is present. Credentials are attached only
            // for a non-empty USER_NAME; optString returns "" for an absent key, so a missing user
            // name means a proxy without authentication.
            if (proxyServerProp.has("SERVER_NAME")) {
                String proxyHost = proxyServerProp.optString("SERVER_NAME", null);
                String proxyPort = proxyServerProp.optString("PORT", null);
                String userName = proxyServerProp.optString("USER_NAME");
                String password = proxyServerProp.optString("PASSWORD");
                int port = Integer.parseInt(proxyPort);
                HttpHost httpHost = new HttpHost(proxyHost, port);
                if (userName != null && !userName.equals("")) {
                    Credentials credentials = new UsernamePasswordCredentials(userName, password);
                    // Credentials are scoped to the proxy host and port, so they are offered only
                    // to the proxy and not to the target server.
                    AuthScope authScope = new AuthScope(proxyHost, port);
                    CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
                    credentialsProvider.setCredentials(authScope, credentials);
                    client = httpClientBuilder.setProxy(httpHost).setDefaultCredentialsProvider(credentialsProvider).build();
                } else {
                    client = httpClientBuilder.setProxy(httpHost).build();
                }
            } else {
                client = httpClientBuilder.build();
            }
            // The reachability target is the Graph service root; only the status code of the
            // response is used.
            URIBuilder uriBuilder = new URIBuilder("https://graph.microsoft.com");
            URI uri = uriBuilder.build();
            method = new HttpGet(uri);
            HttpResponse response = client.execute(method);
            if (response.getStatusLine().getStatusCode() == 407) {
                isConnectionAvailable = false;
            } else {
                isConnectionAvailable = true;
            }
        } catch(SSLHandshakeException ex){
            Exception exception = ex;
            String message = ex.getMessage();
            while(exception.getCause() != null) {
                exception = (Exception) exception.getCause();
                if(exception instanceof SunCertPathBuilderException) {
                    SunCertPathBuilderException certPathBuilderException = (SunCertPathBuilderException) exception;
                    logger.log(Level.INFO, certPathBuilderException.getAdjacencyList().toString());
                    AdjacencyList adjacencyList = certPathBuilderException.getAdjacencyList();
                    String issuerName = "";
                    // Report the last issuer reached before the path building failed or backtracked
                    for (Iterator itr = adjacencyList.iterator(); itr.hasNext(); ) {
                        BuildStep buildStep = (BuildStep) itr.next();
                        if(buildStep.getResult() == 4 || buildStep.getResult() == 2) {
                            break;
                        }
                        issuerName = buildStep.getIssuerName();
                    }
                    // An empty issuerName means the first build step already stopped the loop, so
                    // the handshake message stays.
                    if(!issuerName.isEmpty()) {
                        message = issuerName;
                    }
                    break;
                }
            }
            throw new RestAPIException(500, message, ex);
        } catch (Exception e) {
            logger.log(Level.INFO, "testProxy", e);
        } finally {
            // Clears the JVM-wide default Authenticator whenever a proxy was configured, even
            // though this method authenticates through the HttpClient credentials provider.
            if (proxyServerProp.has("SERVER_NAME")) {
                Authenticator.setDefault(null);
            }
        }
        return isConnectionAvailable;
    }


    /**
     * Checks that the given app credentials work and that the app object exists. The certificate
     * token is tried first; a null certificate yields an error object with code -90007. Without an
     * access token, and without enforceClientSecretValidation, that token object comes back
     * flagged HAS_CERT_ERROR. With enforceClientSecretValidation, the secret-based token replaces
     * the certificate token even when the certificate token succeeded, and a failed secret returns
     * flagged HAS_CLIENT_SECRET_ERROR. On success the result holds GRAPH_TOKEN and, when found,
     * APP_DETAILS. Exceptions are logged and rethrown.
     */
    public static JSONObject validateAzureApp(String tenant, String appId, String appObjectId, String appSecret, String environment,
                                              String certificate, String certPassword, boolean enforceClientSecretValidation) throws Exception {
        JSONObject restAppDetails = new JSONObject();
        try {

            String msGraph = Environment.getEnvironmentName(environment).msGraph();

            JSONObject azureADAppCertToken = new JSONObject();
            if (certificate != null) {
                azureADAppCertToken = TokenVendor.getAzureADAppCertToken(tenant, appId, certificate, certPassword, environment, msGraph, null);
            } else {
                azureADAppCertToken.put("ERROR_CODE", -90007);
                azureADAppCertToken.put("ERROR_MSG", "o365.rest_api.exception.unsupported_app_only_token");
            }

            // Goes on when the certificate token has an access_token or when the client secret
            // must be checked anyway; otherwise control reaches the HAS_CERT_ERROR branch.
            if (azureADAppCertToken.has("access_token") || enforceClientSecretValidation) {
                if (enforceClientSecretValidation) {
                    JSONObject authInfo = TokenVendor.getAppToken(tenant, appId, appSecret, msGraph, environment);
                    if(!authInfo.has("access_token")) {
                        authInfo.put("HAS_CLIENT_SECRET_ERROR", true);
                        return authInfo;
                    }
                    azureADAppCertToken = authInfo;
                }
                restAppDetails.put("GRAPH_TOKEN", azureADAppCertToken);
                String authToken = azureADAppCertToken.optString("access_token", null);
                // The value of msGraph() is joined directly with "v1.0/...", and appObjectId is
                // trimmed so stray spaces from user input do not break the path.
                String urlString = msGraph + "v1.0/applications/" + appObjectId.trim();
                HttpResponse getApp = RequestHandler.makeRequest(urlString, authToken, "GET");
                JSONObject appResp;
                if (getApp.getStatusLine().getStatusCode() == 200) {
                    String s = EntityUtils.toString(getApp.getEntity());
                    appResp = new JSONObject(s);
                } else {
                    String s = EntityUtils.toString(getApp.getEntity());
                    appResp = new JSONObject(s);
                    if (appResp.has("error")) {
                        JSONObject error = appResp.getJSONObject("error");
                        String message = error.optString("message");
                        // Only these two Graph messages map to -90004 (invalid object id). Other
                        // error bodies fall through, and because they lack appId the result then
                        // holds just GRAPH_TOKEN.
                        if (message.contains("Invalid object identifier") || message.contains("does not exist or one of its queried reference-property objects are not present.")) {
                            restAppDetails.put("ERROR_CODE", -90004);
                            restAppDetails.put("ERROR_MSG", "aad.config.error.invalid_object_id");
                            return restAppDetails;
                        }
                    }
                }

                if(appResp.has("appId")){
                    restAppDetails.put("APP_DETAILS", appResp);
                    // An app without reply URLs still returns APP_DETAILS, with ERROR_CODE -90003
                    // added beside it. An app body without a "web" object makes getJSONObject
                    // throw, and the catch below logs that and rethrows.
                    if(appResp.getJSONObject("web").getJSONArray("redirectUris").length() < 1) {
                        restAppDetails.put("ERROR_CODE", -90003);
                        restAppDetails.put("ERROR_MSG", "aad.config.error.no_reply_url");
                    }
                }
            } else {
                azureADAppCertToken.put("HAS_CERT_ERROR", true);
                return azureADAppCertToken;
            }

        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
            throw e;
        }
        return restAppDetails;
    }

    /**
     * Builds {TENANT, DOMAINS} from getDomains. The tenant is the id of the domain marked
     * isInitial; if several are marked, the last one wins, and if none is, TENANT is null.
     * getBoolean throws when a domain lacks isInitial. Each domain that has a password validity
     * period also gets a passwordPolicy object. Example: passwordValidityPeriodInDays 90 and
     * passwordNotificationWindowInDays 14 give passwordPolicy {validityPeriod:90,
     * notificationDays:14}. endPoint is passed to getDomains as an environment name.
     */
    public static JSONObject getTenantInfo(String token, String endPoint) throws Exception {
        JSONArray domains = getDomains(token, endPoint);
        String tenantName = null;
        for(int i=0; i < domains.length(); i++) {
            JSONObject domain = domains.getJSONObject(i);
            if(domain.getBoolean("isInitial")) {
                tenantName = domain.optString("id", null);
            }
            domain.put("id", domain.optString("id", null));
            if(domain.has("passwordValidityPeriodInDays")) {
                JSONObject pwdPolicy = new JSONObject();
                pwdPolicy.put("validityPeriod", domain.get("passwordValidityPeriodInDays"));
                // opt returns null for an absent window, and putting null removes the key in
                // org.json, so notificationDays is then simply missing.
                pwdPolicy.put("notificationDays", domain.opt("passwordNotificationWindowInDays"));
                domain.put("passwordPolicy", pwdPolicy);
            }
        }
        JSONObject orgDetails = new JSONObject();
        orgDetails.put("TENANT", tenantName);
        orgDetails.put("DOMAINS", domains);
        return orgDetails;
    }

    /**
     * Reads the domains from Graph for the environment named endPoint. On 200 it returns {TENANT,
     * DOMAINS}, with TENANT set to the name of the isInitial domain. On any other status it
     * returns the parsed response body unchanged, so callers must check for TENANT and not assume
     * success.
     */
    public static JSONObject getTenantInfoFromGraph(String token, String endPoint) throws IOException, JSONException, URISyntaxException, RestAPIException {
        String s;
        HttpResponse httpResponse = RequestHandler.makeRequest((Environment.getEnvironmentName(endPoint).msGraph() + "v1.0/domains"), token, "GET");
        s = EntityUtils.toString(httpResponse.getEntity());
        JSONObject orgDetails = new JSONObject(s);
        if (httpResponse.getStatusLine().getStatusCode() == 200) {
            JSONArray domains = orgDetails.getJSONArray("value");
            String tenantName = null;
            for (int i = 0; i < domains.length(); i++) {
                JSONObject domain = domains.getJSONObject(i);
                // Graph domains carry their name in id; copying it to name keeps a field that
                // consumers of DOMAINS can rely on.
                if(!domain.has("name")) {
                    domain.put("name", domain.optString("id", null));
                }
                if (domain.getBoolean("isInitial")) {
                    tenantName = domain.optString("name", null);
                }
            }
            orgDetails = new JSONObject();
            orgDetails.put("TENANT", tenantName);
            orgDetails.put("DOMAINS", domains);
        }
        return orgDetails;
    }


    public static boolean isGlobalAdmin(String token, Environment environment) throws Exception {
        boolean isGlobalAdmin = false;
        String url = environment.msGraph() + "/v1.0/me/memberOf";
        while(true) {
            HttpResponse httpResponse = RequestHandler.makeRequest(url, token, "GET");
            String s = EntityUtils.toString(httpResponse.getEntity());
            JSONObject obj = new JSONObject(s);
            JSONArray logs = obj.optJSONArray("value");
            for (int i = 0; i < logs.length() && !isGlobalAdmin; i++) {
                JSONObject value = logs.getJSONObject(i);
                // Because && binds tighter than ||, the type check applies only to the first
                // display-name test; a matching second display name or a matching roleTemplateId
                // is enough on its own.
                if (value.optString("odata.type").equalsIgnoreCase("#microsoft.graph.directoryRole") &&
                        value.optString("displayName").equalsIgnoreCase("Company Administrator")||
                        value.optString("displayName").equalsIgnoreCase("Global Administrator")||
                        value.optString("roleTemplateId").equalsIgnoreCase("62e90394-69f5-4237-9190-012177145e10")) {
                    isGlobalAdmin = true;
                }
            }
            // A null next link ends the loop after this page; a non-null one becomes the URL of
            // the next request.
            url = obj.optString("@odata.nextLink", null);
            if(isGlobalAdmin || url == null) {
                break;
            }
        }
        return isGlobalAdmin;
    }

    /**
     * Expects instDetails.MSGRAPH.access_token. When createNewApp returns null or an ERROR_MSG
     * object, that object is returned unchanged. Otherwise the service principal is linked and a
     * client secret is added with a far-off end date, which updateAppPasswordCreds may shorten to
     * the tenant's policy limit. The secret goes into the app as APPLICATION_SECRET, and roles
     * from app_role_templates are assigned to the principal. A secret error is returned as it is;
     * a response with neither secretText nor ERROR_MSG throws.
     */
    public static JSONObject registerApp(JSONObject instDetails, String environment, String tenant) throws Exception {
        String graphToken = instDetails.getJSONObject("MSGRAPH").optString("access_token", null);
        String msGraph = Environment.getEnvironmentName(environment).msGraph();

        JSONObject napp = createNewApp(graphToken, msGraph,tenant,environment);
        if(napp != null && !napp.has("ERROR_MSG"))
        {
            JSONObject servicePrincipal = linkServicePrincipal(napp, graphToken, msGraph, tenant);
            JSONObject key = new JSONObject("{\"endDateTime\":\"2299-12-30T18:30:00.000Z\"}");
            JSONObject appDetails = new JSONObject();
            appDetails.put("id", napp.get("id"));
            appDetails.put("passwordCredential", key);
            JSONObject passwordCreds = updateAppPasswordCreds(appDetails, graphToken, msGraph,tenant);
            if(passwordCreds.has("secretText"))
            {
                napp.put("APPLICATION_SECRET", passwordCreds.getString("secretText"));
                napp.put("passwordCredential", passwordCreds);
                // Role membership needs the principal's full object URL as @odata.id, not its bare
                // id, so this builds the beta servicePrincipals URL from the principal's id.
                String odataId = msGraph + "beta/servicePrincipals/" + servicePrincipal.optString("id", null);
                napp.put("servicePrincipalId", servicePrincipal.optString("id"));
                logger.info("Adding roles to application");
                napp.put("directoryRoles", updateRolesByTemplates(graphToken, msGraph, odataId, getConfigProps().optJSONArray("app_role_templates")));
            } else if(passwordCreds.has("ERROR_MSG")) {
                return passwordCreds;
            } else {
                throw new Exception("password could not be generated");
            }
        }
        return napp;
    }

    /**
     * Posts a new app whose name is the configured app_display_name, or the product display name,
     * plus "-" and a random number. The app gets reply URLs, a generated certificate valid for
     * 3650 days, and the permission set for this environment. The config entry app_scope_and_roles
     * must hold either that environment's key or "default". A 201 response returns the created app
     * with the certificate map under CERTIFICATE. Any other final status returns only ERROR_MSG.
     */
    public static JSONObject createNewApp(String authToken, String endpoint, String tenant, String environment) throws Exception {
        JSONObject app = null;
        String appName = getConfigProps().optString("app_display_name", ProductHandler.getProductDefaults().getMeProductDisplayName()) + "-" +Math.abs(new SecureRandom().nextInt());
        String urlString = endpoint + "v1.0/applications/";
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/json");
        JSONObject newApp = new JSONObject();
        newApp.put("displayName",appName);
        JSONArray replyUrls = getReplyURLs(environment);
        newApp.put("web", new JSONObject().put("redirectUris", replyUrls));
        // The certificate's public part becomes the app's key credential; the whole generated map
        // is kept so it can be attached to the result on success.
        HashMap<String, String> x509Certificate = CertificateUtil.getX509Certificate(3650L);
        JSONObject keycreds = new JSONObject("{\"type\":\"AsymmetricX509Cert\",\"usage\":\"Verify\"}");
        keycreds.put("key", x509Certificate.get("CERTIFICATE_ENCODED"));
        newApp.put("keyCredentials", new JSONArray().put(keycreds));
        JSONObject allAppScopeAndRoles = getConfigProps().getJSONObject("app_scope_and_roles");
        JSONArray appScopeAndRoles;
        if (allAppScopeAndRoles.has(environment)) {
            appScopeAndRoles = allAppScopeAndRoles.getJSONArray(environment);
        } else {
            appScopeAndRoles = allAppScopeAndRoles.getJSONArray("default");
        }
        newApp.put("requiredResourceAccess",appScopeAndRoles);

        HttpResponse httpResponse = RequestHandler.makeRequest(urlString, authToken, "POST", newApp.toString(), null, headers);
        // A tenant policy that forbids a 3650-day certificate answers 400 with
        // CredentialInvalidLifetimeAsPerAppPolicy. The certificate is then recreated one day
        // shorter than the policy's maximum, and the post is sent once more. Example: a limit of
        // P2Y gives 730 days, so the new certificate lasts 729 days. A limit of 0 (policy
        // unreadable) means no retry, and the 400 goes to the error branch.
        if (httpResponse.getStatusLine().getStatusCode() == 400 && new JSONObject(EntityUtils.toString(httpResponse.getEntity())).optJSONObject("error").get("code").equals("CredentialInvalidLifetimeAsPerAppPolicy")) {
            long maxLifeTime = getAppManagementPolicyMaxLifetime(authToken, endpoint, "keyCredentials", "asymmetricKeyLifetime");
            if (maxLifeTime != 0) {
                x509Certificate = CertificateUtil.getX509Certificate(maxLifeTime - 1);
                keycreds = new JSONObject("{\"type\":\"AsymmetricX509Cert\",\"usage\":\"Verify\"}");
                keycreds.put("key", x509Certificate.get("CERTIFICATE_ENCODED"));
                newApp.put("keyCredentials", new JSONArray().put(keycreds));
                httpResponse = RequestHandler.makeRequest(urlString, authToken, "POST", newApp.toString(), null, headers);
            }
        }
        if (httpResponse.getStatusLine().getStatusCode() != 201) {
            String s;
            JSONObject error;
            s = EntityUtils.toString(httpResponse.getEntity());
            error = new JSONObject(s).optJSONObject("error");
            logger.log(Level.INFO, error.toString());
            // Builds the user-facing text from MSRestAPIException's customized error object
            // instead of passing Graph's raw message on.
            app = new JSONObject().put("ERROR_MSG", new MSRestAPIException(httpResponse.getStatusLine().getStatusCode(), error.optString("message"), new Exception()).getCustomizedErrorObj().get("MESSAGE"));
        } else {
            String s = EntityUtils.toString(httpResponse.getEntity());
            app = new JSONObject(s);
            app.put("CERTIFICATE", x509Certificate);
        }
        return app;
    }

    /**
     * Collects base URLs in a HashSet so duplicates, such as a host name that equals its canonical
     * name, appear once. The four app paths are then added to each base, followed by the
     * configured redirect_uri entries unchanged. Over plain HTTP only the two port-less localhost
     * bases are used. For example, that gives 2 × 4 = 8 URLs plus the configured ones. Because a
     * HashSet is used, the URL order can differ between calls. Any exception is logged and the
     * URLs gathered so far are returned.
     */
    public static JSONArray getReplyURLs(String environment) {
        JSONArray replyUrls = new JSONArray();
        try {
            HashSet<String> uniqueUrls = new HashSet<>();
            XMLHandler xml = new XMLHandler("server.xml");
            JSONObject serverDetails = xml.getConnectionSettings();
            // The port comes from the HTTPS or the HTTP setting according to the SSL flag, and the
            // same flag picks the scheme.
            String port = serverDetails.optBoolean("SSL")?serverDetails.optString("HTTPS", null):serverDetails.optString("HTTP", null);
            String http = serverDetails.optBoolean("SSL")?"https":"http";

            uniqueUrls.add("http://localhost");
            uniqueUrls.add("https://localhost");

            if(http.equalsIgnoreCase("https") ) {
                // Every address the local host name resolves to is examined, but only IPv4 ones
                // add entries: the address, the host name and the canonical name, each with the
                // port. A lookup failure for one address is logged and skips only that address.
                InetAddress[] myHost = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
                for (InetAddress host : myHost) {
                    try {
                        InetAddress address = InetAddress.getByName(host.getHostAddress());
                        if (address instanceof Inet4Address) {
                            uniqueUrls.add(http + "://" + host.getHostAddress() + ":" + port);
                            uniqueUrls.add(http + "://" + host.getHostName() + ":" + port);
                            uniqueUrls.add(http + "://" + host.getCanonicalHostName() + ":" + port);

                        }
                    } catch (Exception e) {
                        logger.log(Level.INFO, e.getMessage(), e);
                    }
                }

                uniqueUrls.add(http + "://" + InetAddress.getLocalHost().getHostName() + ":" + port);
                // In a high-availability setup, both servers and the public IP are added so
                // sign-in redirects work whichever node serves the request. The virtual host name
                // is added only when it is not blank.
                if (HAHandler.isHAEnabled()) {
                    JSONObject haDetails = HAHandler.getSettings(CommonUtil.getProductName());
                    uniqueUrls.add(http + "://" + haDetails.optString("MASTER_SERVER_NAME") + ":" + port);
                    uniqueUrls.add(http + "://" + haDetails.optString("SLAVE_SERVER_NAME") + ":" + port);
                    uniqueUrls.add(http + "://" + haDetails.optString("PUBLIC_IP") + ":" + port);
                    if (StringUtils.isNotBlank(haDetails.optString("VIRTUAL_HOST_NAME"))) {
                        uniqueUrls.add(http + "://" + haDetails.optString("VIRTUAL_HOST_NAME") + ":" + port);
                    }
                }
            }

            String[] redirectUris = {"/webclient/GrantAccess", "/webclient/VerifyUser", "/AADAppGrantSuccess.do", "/AADAuthCode.do"};
            for(String redirectUri :redirectUris) {
                for(String uniqueUrl : uniqueUrls) {
                    replyUrls.put(uniqueUrl + redirectUri);
                }
            }
            JSONArray redirectURLs = getConfigProps().getJSONArray("redirect_uri");
            for(int i=0; i< redirectURLs.length(); i++) {
                replyUrls.put(redirectURLs.optString(i, null));
            }
        } catch (Exception e){
            logger.log(Level.INFO, e.getMessage(), e);
        }
        logger.log(Level.INFO, "GetReplyURLs() : Reply Urls  : "+replyUrls);
        return replyUrls;
    }

    /**
     * Creates the service principal for the app's appId and returns the parsed response body
     * whether or not the status is 201. On failure the body is the Graph error and has no id, and
     * the status is only logged.
     */
    public static JSONObject linkServicePrincipal(JSONObject appDetails, String authToken, String graphEndpoint, String tenant) throws Exception {
        String baseUrl = graphEndpoint  + "v1.0/";
        String urlString = baseUrl + "servicePrincipals/";
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/json");
        JSONObject requestBody = new JSONObject();
        requestBody.put("appId", appDetails.optString("appId", null));
        HttpResponse post = RequestHandler.makeRequest(urlString, authToken, "POST", requestBody.toString(), null, headers);
        JSONObject principal = null;
        String s = EntityUtils.toString(post.getEntity());
        if(s != null) {
            principal = new JSONObject(s);
        }
        if(post.getStatusLine().getStatusCode() != 201) {
            logger.log(Level.INFO, s);
        }
        return principal;
    }

    /**
     * Finds a service principal by appId, requesting only its id, and returns the first match. It
     * returns null on a non-200 status. An empty value array makes getJSONObject(0) throw.
     */
    public static String getServicePrincipalID(String appId, String authToken, String graphEndpoint) throws Exception {
        String id = null;
        String url = graphEndpoint + "v1.0/servicePrincipals";
        HashMap<String, String> queryMap = new HashMap<>();
        queryMap.put("$filter","appId eq '"+ appId +"'");
        queryMap.put("$select", "id");
        HttpResponse response = RequestHandler.makeRequest(url, authToken, "GET", (String) null, queryMap, null);
        if(response.getStatusLine().getStatusCode() == 200) {
            JSONObject obj = new JSONObject(EntityUtils.toString(response.getEntity()));
            id = obj.getJSONArray("value").getJSONObject(0).getString("id");
        } else {
            logger.log(Level.INFO, "getServicePrincipalID request fails "+ EntityUtils.toString(response.getEntity()));
        }
        return id;
    }

    /**
     * Reads the tenant's default app-management policy for the credential type and returns the
     * maxLifetime of the first restriction whose type matches, converted to days. Years count as
     * 365 days and months as 30. Example: P1Y6M gives 365 + 180 = 545, and P2W gives 14, because
     * Period stores weeks as days. A value with a time part makes Period.parse throw. It returns 0
     * when the request fails or nothing matches, and callers treat 0 as "do not retry".
     */
    public static long getAppManagementPolicyMaxLifetime(String authToken, String graphEndpoint, String credentialsType, String restrictionType) throws Exception {
        long totalDays = 0;
        String url = graphEndpoint + "v1.0/policies/defaultAppManagementPolicy/applicationRestrictions/" + credentialsType;
        HashMap<String, String> queryMap = new HashMap<>();
        HttpResponse response = RequestHandler.makeRequest(url, authToken, "GET", (String) null, queryMap, null);
        if (response.getStatusLine().getStatusCode() == 200) {
            JSONObject obj = new JSONObject(EntityUtils.toString(response.getEntity()));
            JSONArray value = obj.getJSONArray("value");
            for (int i = 0; i < value.length(); i++) {
                JSONObject jsonObject = value.getJSONObject(i);
                if (jsonObject.getString("restrictionType").equals(restrictionType)) {
                    String maxLifeTime = jsonObject.getString("maxLifetime");
                    Period period = Period.parse(maxLifeTime);
                    totalDays = period.getYears() * 365L + period.getMonths() * 30L + period.getDays();
                    logger.log(Level.INFO, "App Management Policy :: CredentialsType :: " + credentialsType + " :: RestrictionType :: " + restrictionType + " :: MaxLifetime in Day :: " + totalDays);
                    return totalDays;
                }
            }
        } else {
            logger.log(Level.INFO, "getAppManagementPolicy request fails " + EntityUtils.toString(response.getEntity()));
        }
        return totalDays;
    }

    /**
     * Posts appDetails, the app's id plus a passwordCredential, to addPassword. A lifetime-policy
     * 400 moves endDateTime to one day before the policy's maximum and posts once more. A policy
     * that blocks client secrets returns the client_secret_blocked error. The parsed body of the
     * final response is returned for any status except 204. A successful addPassword returns 200
     * with secretText, and a 204 gives null.
     */
    public static JSONObject updateAppPasswordCreds(JSONObject appDetails, String authToken, String endPoint,String tenant) throws Exception {
        JSONObject res = null;
        String objectid = appDetails.optString("id",null);
        String urlString = endPoint + "v1.0/applications/" + objectid + "/addPassword";
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/json");
        HttpResponse patch = RequestHandler.makeRequest(urlString, authToken, "POST", appDetails.toString(), null, headers);
        if (patch.getStatusLine().getStatusCode() == 400) {
            JSONObject error = new JSONObject(EntityUtils.toString(patch.getEntity())).optJSONObject("error");
            if (error.get("code").equals("CredentialInvalidLifetimeAsPerAppPolicy")) {
                long maxLifeTime = getAppManagementPolicyMaxLifetime(authToken, endPoint, "passwordCredentials", "passwordLifetime");
                if (maxLifeTime != 0) {
                    // This changes appDetails in place, so the caller's object carries the
                    // shortened end date after the call.
                    appDetails.getJSONObject("passwordCredential").put("endDateTime", TimeZoneHandler.nextNthDay(maxLifeTime - 1));
                    patch = RequestHandler.makeRequest(urlString, authToken, "POST", appDetails.toString(), null, headers);
                }
            } else if(error.get("code").equals("CredentialTypeNotAllowedAsPerAppPolicy")) {
                res = new JSONObject().put("ERROR_MSG", "aad.config.error.client_secret_blocked");
                return res;
            }
        }
        // Tests the retried response when there was one; on the first response the entity may
        // already have been read for the error check above.
        if(patch.getStatusLine().getStatusCode() != 204) {
            String s = EntityUtils.toString(patch.getEntity());
            res = new JSONObject(s);
        }
        return res;
    }

    /**
     * Creates an enabled user named service_account_display_name, or the literal prefix plus a
     * random number, at tenantDomain. The password is a random UUID that never expires and need
     * not change at the next sign-in. On 201 the password is added to the result as PASSWORD, and
     * roles from account_role_templates are assigned. The result of that role step is not checked.
     * On any other status the parsed error body is returned with no PASSWORD.
     */
    public static JSONObject createServiceAccount(String token, String endpoint, String tenantDomain) throws Exception {
        String password = UUID.randomUUID().toString();
        JSONObject pwdProfile = new JSONObject();
        pwdProfile.put("forceChangePasswordNextSignIn", false);
        pwdProfile.put("password", password);
        JSONObject account = new JSONObject();
        account.put("accountEnabled", true);
        String accountName = getConfigProps().optString("service_account_display_name", null);
        accountName = (accountName != null) ? accountName :"exampleco_service-" + Math.abs(new SecureRandom().nextInt());
        account.put("displayName",accountName);
        account.put("mailNickname",accountName);
        account.put("userPrincipalName",accountName + "@"+tenantDomain);
        account.put("passwordProfile",pwdProfile);
        account.put("passwordPolicies", "DisablePasswordExpiration");
        HttpResponse postMethod = RequestHandler.makeRequest(endpoint + "/v1.0/users", token, "POST", account.toString(), null, null);
        JSONObject serviceAccount = null;
        if(postMethod.getStatusLine().getStatusCode() == 201) {
            serviceAccount = new JSONObject(EntityUtils.toString(postMethod.getEntity()));
            serviceAccount.put("PASSWORD", password);
            // Role membership takes a full directoryObjects URL as @odata.id, so the new user's id
            // is turned into that form.
            String id = endpoint + "/v1.0/directoryObjects/" + serviceAccount.optString("id", null);
            updateRolesByTemplates(token, endpoint,id,getConfigProps().optJSONArray("account_role_templates"));
        } else {
            String respString = EntityUtils.toString(postMethod.getEntity());
            logger.info(respString);
            serviceAccount = new JSONObject(respString);
        }
        return serviceAccount;
    }

    /**
     * Returns the display names of roles that were assigned, or null. Null comes back when
     * templates are null, the role list cannot be read, no active role matches a template, no
     * assignment succeeds, or an exception is caught and logged. Templates are first activated by
     * warmUpRoles, because getDirectoryRoles lists only roles that are active in the tenant. Only
     * the value array of the single directoryRoles response is read.
     */
    public static JSONArray updateRolesByTemplates(String token, String endpoint, String odataId, JSONArray roleTemplates) {
        try {
            if (roleTemplates == null) {
                return null;
            }
            warmUpRoles(token, endpoint,roleTemplates);
            JSONArray roles = getDirectoryRoles(token, endpoint);
            if (roles == null) {
                return null;
            }
            // A set of template ids gives constant-time lookups while scanning the active roles;
            // duplicate templates collapse into one entry.
            HashSet<String> accRoleTemplates = new HashSet<>();
            for (int i = 0; i < roleTemplates.length(); i++) {
                accRoleTemplates.add(roleTemplates.optString(i, null));
            }

            ArrayList<JSONObject> appRoles = new ArrayList<>();

            for (int i = 0; i < roles.length(); i++) {
                JSONObject role = roles.getJSONObject(i);
                String templateId = role.optString("roleTemplateId", null);
                if (accRoleTemplates.contains(templateId)) {
                    appRoles.add(role);
                }
            }
            if (appRoles.size() > 0) {
                return addObjectToDirectoryRoles(token, endpoint, appRoles,odataId);
            }
        } catch(Exception e) {
            logger.log(Level.SEVERE,"updateRolesByTemplates:",e);
        }
        return null;
    }

    /**
     * warmUpRole catches its own errors, so one template that fails does not stop the ones after
     * it.
     */
    private static void warmUpRoles(String token, String endpoint, JSONArray roleTemplates) {
        try {
            for (int i = 0; i < roleTemplates.length(); i++) {
                warmUpRole(token, endpoint, roleTemplates.optString(i, null));
            }
        } catch (Exception e){
            logger.log(Level.INFO,"warmUpRoles()",e);
        }
    }

    /**
     * Posts a roleTemplateId to directoryRoles to activate that role. The response status is never
     * read, and only thrown exceptions are logged. An already active role therefore does not stop
     * the flow.
     */
    public static void warmUpRole(String token, String endpoint, String roleTemplate) {
        try {
            JSONObject reqContent = new JSONObject();
            reqContent.put("roleTemplateId", roleTemplate);
            RequestHandler.makeRequest(endpoint + "beta/directoryRoles", token, "POST", reqContent.toString(), null, null);
        }catch (Exception e){
            logger.log(Level.INFO,"warmUpRoles()",e);
        }
    }

    /**
     * Adds odataId as a member of each role with one shared payload. Each 204 adds the role's
     * display name to the result. Failures are logged with their response body and do not stop the
     * loop. It returns null when no role was added.
     */
    public static JSONArray addObjectToDirectoryRoles(String token, String endpoint, ArrayList<JSONObject> roles, String odataId) throws IOException, JSONException, URISyntaxException, RestAPIException {
        JSONArray assignedRoles = null;
        HttpResponse getRoles;
        JSONObject load = new JSONObject();
        load.put("@odata.id",odataId);
        String payLoad = load.toString();
        for (JSONObject role : roles) {
            String id = role.optString("id", null);
            getRoles = RequestHandler.makeRequest(endpoint + "/beta/directoryRoles/" + id + "/members/$ref", token, "POST", payLoad, null, null);
            if (getRoles.getStatusLine().getStatusCode() == 204) {
                if (assignedRoles == null) {
                    assignedRoles = new JSONArray();
                }
                assignedRoles.put(role.optString("displayName", null));
                logger.log(Level.INFO, "Role Id {0} added", role.optString("displayName", null));
            } else
            {
                logger.log(Level.INFO, "Role Id {0} not added", role.optString("displayName", null));
                logger.log(Level.INFO, EntityUtils.toString(getRoles.getEntity()));
            }
        }
        return assignedRoles;
    }

    /**
     * Returns the value array of active directory roles on 200 and null on any other status.
     */
    public static JSONArray getDirectoryRoles(String token, String endpoint) throws IOException, JSONException, URISyntaxException, RestAPIException {
        HttpResponse get = RequestHandler.makeRequest(endpoint + "/v1.0/directoryRoles", token, "GET");
        if (get.getStatusLine().getStatusCode() == 200) {
            String s = EntityUtils.toString(get.getEntity());
            JSONObject roles = new JSONObject(s);
            JSONArray ids = roles.getJSONArray("value");
            return ids;
        }
        return null;
    }

    /**
     * Gets a token with the service account's user name and password and runs parseTokenResponse
     * on the result. Failures are only logged, so callers must check ERROR_CODE or error
     * themselves.
     */
    public static JSONObject authenticateUser(String serviceAccount, String serviceAccountPwd, String environment,String tenant) throws Exception {
        JSONObject authInfo = TokenVendor.getExoAuthToken(serviceAccount, serviceAccountPwd, environment);
        TokenVendor.parseTokenResponse(authInfo);
        if(authInfo.has("ERROR_CODE") || authInfo.has("error")) {
            logger.log(Level.INFO, "Modern auth failed : "+ authInfo);
        }
        return authInfo;
    }

    /**
     * Resolves the Graph base URL from the environment name. It returns the value array, or null
     * when the response has none, for example on an error body.
     */
    public static JSONArray getDomains(String authToken, String environment)throws Exception{
        String domainsURL = Environment.getEnvironmentName(environment).msGraph()+ "v1.0/domains";
        JSONArray domains = null;
        HttpResponse httpResponse = RequestHandler.makeRequest(domainsURL, authToken, "GET");
        String s = EntityUtils.toString(httpResponse.getEntity());
        JSONObject response = new JSONObject(s);
        if(response.has("value")) {
            domains = response.getJSONArray("value");
        }
        return domains;
    }

    /**
     * Sends a PATCH that sets the app's web.redirectUris to the given array. A status other than
     * 204 is only logged and not thrown, so callers cannot tell whether the update worked.
     */
    public static void patchReplyURLS(Environment environment, String accessToken, String applicationObjectId,JSONArray replyURLs) throws JSONException, IOException, URISyntaxException, RestAPIException {
        HttpResponse getRoles;
        JSONObject web = new JSONObject();
        web.put("redirectUris", replyURLs);
        JSONObject app = new JSONObject();
        app.put("web", web);
        getRoles = RequestHandler.makeRequest(environment.msGraph()+"v1.0/applications/"+applicationObjectId, accessToken, "PATCH", app.toString(), null, null);
        if (getRoles.getStatusLine().getStatusCode() == 204) {
            logger.log(Level.INFO, "Reply URLS updatedfor application:{0}",applicationObjectId);
        } else
        {
            logger.log(Level.INFO, "Reply URLS update failed for application:{0}",applicationObjectId);
        }
    }

    /**
     * Picks the client id field for the cloud, ignoring case; any other name uses client_id. A
     * null env throws a NullPointerException inside the try, which is caught, so it also falls
     * back to client_id.
     */
    public static String getEnvClientId(String env, JSONObject appProps) throws JSONException {
        String clientId ;
        try {
            if(env.equalsIgnoreCase("AzureChinaCloud")) {
                clientId = appProps.optString("china_client_id", null);
            } else if(env.equalsIgnoreCase("AzureGermanyCloud")) {
                clientId = appProps.optString("germany_client_id", null);
            } else {
                clientId = appProps.optString("client_id", null);
            }
        } catch (Exception e) {
            clientId = appProps.optString("client_id", null);
            logger.log(Level.INFO, "", e);
        }
        return clientId;
    }

    /**
     * Reads the environments file on every call with no caching, and returns null after logging
     * when the file cannot be loaded.
     */
    public static JSONObject loadAzureEnvironments() {

        try {
            String filePath = CustomOptionsHandler.CustomOptionFiles.AZURE_ENVIRONMENTS.getDefaultFilePath();
            return JSONUtil.loadJSONObjectFromFile(filePath);
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
        }
        return null;
    }

    /**
     * Adds the permissions listed for the app's environment to its existing set. A null map
     * returns true without any request. The app needs APP_OBJECT_ID and ENVIRONMENT, and a map
     * without the environment's key makes getJSONArray throw. An app that has no certificate gets
     * a 3650-day certificate in the same PATCH. The PATCH is skipped only when nothing new was
     * added and a certificate already exists. Failures log the Graph error and return false.
     */
    public static boolean updateApplicationScope(JSONObject app, String accessToken, JSONObject environmentVsScopeIds) throws Exception {
        if(environmentVsScopeIds == null) {
            return true;
        }
        String objectid = app.optString("APP_OBJECT_ID",null);
        Environment environment = Environment.getEnvironmentName(app.optString("ENVIRONMENT", null));
        JSONArray newResourceAccess = environmentVsScopeIds.getJSONArray(environment.getEnvironmentName());
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(environment.msGraph()).append("v1.0").append("/applications/").append(objectid);
        HttpResponse getApp = RequestHandler.makeRequest(urlBuilder.toString(), accessToken, "GET");
        JSONObject appResp;
        if (getApp.getStatusLine().getStatusCode() == 200) {
            String s = EntityUtils.toString(getApp.getEntity());
            appResp = new JSONObject(s);
            logger.info("Existing permission set fetched successfully.");
            JSONObject requestBody = new JSONObject();
            JSONArray appScopeAndRoles = appResp.getJSONArray("requiredResourceAccess");
            boolean certificatePresent = appResp.getJSONArray("keyCredentials").length() > 0;
            if (certificatePresent) {
                logger.log(Level.INFO, "Application already has certificate. So, certificate is not added.");
            } else {
                HashMap<String, String> x509Certificate = CertificateUtil.getX509Certificate(3650L);
                JSONObject keycreds = new JSONObject("{\"type\":\"AsymmetricX509Cert\",\"usage\":\"Verify\"}");
                keycreds.put("key", x509Certificate.get("CERTIFICATE_ENCODED"));
                requestBody.put("keyCredentials", new JSONArray().put(keycreds));
                // The caller's app object gets the certificate map before the PATCH is sent, so it
                // holds the map even if the PATCH does not return 204.
                app.put("CERTIFICATE", x509Certificate);
                logger.log(Level.INFO, "Application does not have any certificate. So, new certificate is created.");
            }
            // combineResourceAccess changes appScopeAndRoles in place. When a certificate must be
            // added, the PATCH is sent even if no permission was new.
            if(!combineResourceAccess(appScopeAndRoles, newResourceAccess) && certificatePresent) {
                logger.info("New scopes already available in existing permission set.");
                return true;
            }
            requestBody.put("requiredResourceAccess", appScopeAndRoles);
            HttpResponse patch = RequestHandler.makeRequest(urlBuilder.toString(), accessToken, "PATCH", requestBody.toString(), null, null);
            if (patch.getStatusLine().getStatusCode() == 204) {
                // Waits wait_time_after_scope_update milliseconds (0 when not set) before
                // returning, so later steps work on the updated app.
                Thread.sleep(getConfigProps().optLong("wait_time_after_scope_update", 0));
                logger.info("New Scopes added to application successfully.");
                return true;
            }
            logger.info("AzureADTenantConfiguration::applicationScopesToUpdate : Updating requiredResourceAccess failed.");
            String s1 = EntityUtils.toString(patch.getEntity());
            appResp = new JSONObject(s1);
            if (appResp.has("error")) {
                JSONObject error = appResp.getJSONObject("error");
                logger.info(error.toString());
            }
        } else {
            logger.info("AzureADTenantConfiguration::applicationScopesToUpdate : Getting existing requiredResourceAccess failed.");
            String s = EntityUtils.toString(getApp.getEntity());
            appResp = new JSONObject(s);
            if (appResp.has("error")) {
                JSONObject error = appResp.getJSONObject("error");
                logger.info(error.toString());
            }
        }
        return false;
    }

    /**
     * Merges the new entries into oldResourceAccess in place, matching entries by resourceAppId.
     * An unknown resource is appended whole; for a known one, its resourceAccess items are merged
     * by id. Returns true if anything was added. The |= operator always runs appendArrayOfObjects,
     * so every entry is merged even after added becomes true.
     */
    private static boolean combineResourceAccess(JSONArray oldResourceAccess, JSONArray newResourceAccess) throws JSONException {
        boolean added = false;
        for (int i = 0; i < newResourceAccess.length(); i++) {
            JSONObject object = newResourceAccess.getJSONObject(i);
            String resourceAppId = object.getString("resourceAppId");
            JSONArray newResources = object.getJSONArray("resourceAccess");
            JSONObject oldResourceObject = com.calvodex.ads.fw.util.JSONUtil.getJSONObject(oldResourceAccess, "resourceAppId", resourceAppId);
            if (oldResourceObject == null) {
                oldResourceAccess.put(object);
                added = true;
            } else {
                JSONArray oldResources = oldResourceObject.getJSONArray("resourceAccess");
                added |= JSONUtil.appendArrayOfObjects(newResources, oldResources, "id");
            }
        }
        return added;
    }

    /**
     * A null map returns true. Otherwise it returns true only if every permission id listed for
     * the app's environment appears among the service principal's app role assignments. It returns
     * false when those assignments cannot be read.
     */
    public static boolean checkAdminConsentGrantedForNewlyAddedPermissions(JSONObject app, String accessToken, JSONObject environmentVsScopeIds) throws Exception {
        if(environmentVsScopeIds == null) {
            return true;
        }
        Environment environment = Environment.getEnvironmentName(app.optString("ENVIRONMENT", null));
        JSONArray newResourceAccess = environmentVsScopeIds.getJSONArray(environment.getEnvironmentName());
        JSONArray appRoleAssignments = getAdminConsentStatus(app, accessToken);
        return appRoleAssignments != null ? checkAppRoleAssignments(appRoleAssignments, newResourceAccess) : false;
    }

    /**
     * Every id in every resourceAccess list must match some appRoleId in the assignments; one miss
     * returns false at once. Ids are matched across all assignments, whichever resource granted
     * them. Example: ids [a, b] with assignments for a only give false. An empty newResourceAccess
     * gives true.
     */
    public static boolean checkAppRoleAssignments (JSONArray appRoleAssignments, JSONArray newResourceAccess) throws JSONException {
        for (int i = 0; i < newResourceAccess.length(); i++) {
            JSONObject object = newResourceAccess.getJSONObject(i);
            JSONArray newResources = object.getJSONArray("resourceAccess");
            for(int j = 0; j<newResources.length(); j++) {
                JSONObject resource = newResources.getJSONObject(j);
                String id = resource.getString("id");
                JSONObject currRes = com.calvodex.ads.fw.util.JSONUtil.getJSONObject(appRoleAssignments, "appRoleId", id);
                if(currRes == null) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Makes two requests. The first finds the service principal by the app's APP_ID and takes the
     * first match. The second appends that id and /appRoleAssignments to the same builder and
     * reads the assignments. Either failure logs the body and returns null. An empty match list
     * makes getJSONObject(0) throw.
     */
    public static JSONArray getAdminConsentStatus(JSONObject app, String accessToken) throws Exception {
        HttpResponse getApp;
        StringBuilder urlBuilder = new StringBuilder();
        JSONObject appResp;
        Environment environment = Environment.getEnvironmentName(app.optString("ENVIRONMENT", null));
        urlBuilder.append(environment.msGraph()).append("v1.0").append("/serviceprincipals/");
        Map<String, String> query = new HashMap<>();
        query.put("$filter", "appId eq '"+app.getString("APP_ID")+"'");
        getApp = RequestHandler.makeRequest(urlBuilder.toString(), accessToken, "GET", (String) null, query, null);
        if (getApp.getStatusLine().getStatusCode() == 200) {
            String s = EntityUtils.toString(getApp.getEntity());
            appResp = new JSONObject(s);
            String servicePrincipalId = appResp.getJSONArray("value").getJSONObject(0).getString("id");
            urlBuilder.append(servicePrincipalId).append("/appRoleAssignments");
            getApp = RequestHandler.makeRequest(urlBuilder.toString(), accessToken, "GET");
            s = EntityUtils.toString(getApp.getEntity());
            appResp = new JSONObject(s);
            if (getApp.getStatusLine().getStatusCode() == 200) {
                return appResp.getJSONArray("value");
            }
            logger.info(appResp.toString());
        } else {
            String s = EntityUtils.toString(getApp.getEntity());
            appResp = new JSONObject(s);
            logger.info(appResp.toString());
        }
        return null;
    }
}
