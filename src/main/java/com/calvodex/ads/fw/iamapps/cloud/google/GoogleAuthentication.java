/*
 * Verifies that a service account can reach a Google domain's Directory API. authenticate reduces
 * the request details to a host JSON, then, under the class lock, builds the static transport,
 * JSON factory and P12-key credential in openConnection and creates a Directory client whose
 * requests carry the credential plus long timeouts. It then lists the customer's users page by
 * page, and finishing the listing returns true. Any failure, including the GoogleException that
 * openConnection raises, is caught in authenticate and rethrown as a GoogleException carrying the
 * 00004 formatted message, which is also kept under "eSTATUS".
 */
package com.calvodex.ads.fw.iamapps.cloud.google;

import com.google.api.client.auth.oauth2.TokenResponseException;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.admin.directory.Directory;
import com.google.api.services.admin.directory.model.User;
import com.google.api.services.admin.directory.model.Users;
import com.calvodex.ads.fw.iamapps.IAMConstants;
import com.calvodex.ads.fw.iamapps.interfaces.AuthenticationInterface;
import com.calvodex.ads.fw.util.ADSErrorHandler;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.httpclient.auth.AuthenticationException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Authenticates against a Google domain using a service account and a P12 key.
 */
public class GoogleAuthentication implements AuthenticationInterface {

    private static Logger logger = Logger.getLogger(com.calvodex.ads.fw.iamapps.cloud.google.GoogleAuthentication.class
            .getName());
    public static String authMode = "OTPVerification";

    private JSONObject host = null;
    private JSONObject status;

    /**
     * Static, so authentications set these and build their directory service under the class
     * lock.
     */
    public static HttpTransport httpTransport;
    public static JacksonFactory jFactory;
    public static GoogleCredential credential;

    /**
     * Key files are looked up under a GoogleApps folder of the working directory; with user.dir
     * "/opt/ads" this is "/opt/ads/GoogleApps/".
     */
    public String basePath = System.getProperty("user.dir") + File.separator;

    public GoogleAuthentication() {
        host = null;
        status = new JSONObject();
    }

    private void openConnection(JSONObject details) throws Exception {
        String APPLICATION_NAME = "IAM_AUTHENTICATE";
        String SERVICE_ACCOUNT_EMAIL = (String) details.get("SERVICE_ACC_EMAIL");
        String SERVICE_ACCOUNT_USER = (String) details.get(IAMConstants.IAM_USER_NAME);

        httpTransport = new NetHttpTransport();
        jFactory = new JacksonFactory();
        try {
            // Key file choice: when P12_KEY is present the path is gappskey.p12, and APP_CONFIG_ID
            // overrides it with "<id>.p12" (id "7" gives "7.p12"); with neither key the path stays
            // empty. Only the presence of P12_KEY is checked, not its value.
            String path = "";
            if (details.has("P12_KEY")) {
                path = basePath + "GoogleApps" + File.separator + "gappskey.p12";
            }
            if(details.has("APP_CONFIG_ID")) {
                path = basePath + "GoogleApps" + File.separator + details.getString("APP_CONFIG_ID") + ".p12";
            }
            logger.log(Level.INFO, "P12 Key path is " + path);
            // Builds the credential on the static transport and factory just created, acting as
            // the configured user with user, group and org unit directory scopes.
            credential = new GoogleCredential.Builder().setTransport(httpTransport)
                    .setJsonFactory(jFactory)
                    .setServiceAccountId(SERVICE_ACCOUNT_EMAIL)
                    .setServiceAccountScopes(Arrays.asList("https://www.googleapis.com/auth/admin.directory.user",
                            "https://www.googleapis.com/auth/admin.directory.group",
                            "https://www.googleapis.com/auth/admin.directory.orgunit"))
                    .setServiceAccountUser(SERVICE_ACCOUNT_USER)
                    .setServiceAccountPrivateKeyFromP12File(new File(path)).build();

            // Success leaves here; each catch only records an eSTATUS message and falls through to
            // the final throw.
            return;
        } catch (TokenResponseException e) {
            e.printStackTrace();
            if (e.toString().contains("email")) {
                logger.log(Level.INFO, "Invalid Email");
                status.put("eSTATUS", ADSErrorHandler.getFormattedError("00014"));
            } else if (e.toString().contains("invalid_grant")) {
                status.put("eSTATUS", ADSErrorHandler.getFormattedError("00002"));
                logger.log(Level.INFO, "Invalid Credentials (or) Grant");
            }
        } catch (GoogleJsonResponseException gje) {
            gje.printStackTrace();
            status.put("eSTATUS", ADSErrorHandler.getFormattedError("00003"));
            logger.log(Level.INFO, "API is disabled");
        } catch (AuthenticationException ae) {
            ae.printStackTrace();
            status.put("eSTATUS", ADSErrorHandler.getFormattedError("00004"));
        } catch (Exception e) {
            logger.log(Level.INFO, "Problem while connecting Google domain. [" + e.getMessage() + "]");
            e.printStackTrace();
            status.put("eSTATUS", ADSErrorHandler.getFormattedError("00009"));
        }
        throw new GoogleException((String) status.get("eSTATUS"));
    }
    
    /**
     * Wraps the credential's initializer so each request is first authorised by it and then given
     * connect and read timeouts of 30 * 60000 ms, that is 1,800,000 ms or 30 minutes.
     */
    private HttpRequestInitializer setHttpTimeout(final HttpRequestInitializer requestInitializer) {
        return new HttpRequestInitializer() {
            public void initialize(HttpRequest httpRequest) throws IOException {
                requestInitializer.initialize(httpRequest);
                httpRequest.setConnectTimeout(30 * 60000);
                httpRequest.setReadTimeout(30 * 60000);
            }
        };
    }

    @Override
    public boolean authenticate(JSONObject details) throws GeneralSecurityException, IOException, URISyntaxException, JSONException, GoogleException {
        String APPLICATION_NAME = "PASSWORD_SYNC";
        try {
            Directory service;
            synchronized (GoogleAuthentication.class) {
                // openConnection receives the reduced host JSON, not the raw details.
                this.openConnection(this.getHostInfo(details));
                service = new Directory.Builder(httpTransport, jFactory,setHttpTimeout(credential))
                        .setApplicationName(APPLICATION_NAME).build();
            }
            // A completed listing is what makes authenticate return true; the gathered users are
            // not used further.
            List<User> allUsers = new ArrayList();
            Directory.Users.List grequest = service.users().list().setCustomer("my_customer");
            do {
                Users currentPage = grequest.execute();
                allUsers.addAll(currentPage.getUsers());
                // Paging stops when the next page token is null or empty; for three pages the loop
                // makes three execute calls, the last returning no token.
                grequest.setPageToken(currentPage.getNextPageToken());
            } while ((grequest.getPageToken() != null) && (grequest.getPageToken().length() > 0));
            return true;
        } catch (Exception e) {
            status.put("eSTATUS", ADSErrorHandler.getFormattedError("00004"));
            logger.log(Level.INFO, "Problem while connecting Google domain. [" + e.getMessage() + "]");
            e.printStackTrace();
            throw new GoogleException((String) status.get("eSTATUS"));
        }
    }

    /**
     * Copies USER_NAME and, when present, P12_KEY and APP_CONFIG_ID into the host field. It then
     * either copies every PARAMS entry, which then has to supply the SERVICE_ACC_EMAIL that
     * openConnection reads, or takes SERVICE_ACC_EMAIL from the top level. PARAMS entries are
     * added last, so a USER_NAME inside PARAMS replaces the top-level one.
     */
    private JSONObject getHostInfo(JSONObject details) throws Exception {

        host = new JSONObject();
        host.put(IAMConstants.IAM_USER_NAME, (String) details.get(IAMConstants.IAM_USER_NAME));
        if(details.has("P12_KEY")) {
            host.put("P12_KEY", (String)details.get("P12_KEY"));
        }
        if(details.has("APP_CONFIG_ID")) {
            host.put("APP_CONFIG_ID", (String)details.get("APP_CONFIG_ID"));
        }
        if (details.has("PARAMS")) {
            JSONObject parameter = details.getJSONObject("PARAMS");
            Iterator it = parameter.keys();
            String pName;
            while (it.hasNext()) {
                pName = it.next().toString();
                host.put(pName, parameter.get(pName));
            }
        } else {
            host.put("SERVICE_ACC_EMAIL", (String) details.get("SERVICE_ACC_EMAIL"));
        }

        return host;
    }


}
