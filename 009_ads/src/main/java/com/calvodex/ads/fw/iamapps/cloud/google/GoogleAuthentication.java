/*
 * Checks a Google admin setup by building a service-account credential and listing every user of
 * the domain through the Admin SDK Directory API. authenticate copies the request into host with
 * getHostInfo, then, holding the class lock, calls openConnection to fill the static transport,
 * JSON factory and credential and builds the Directory client from them. The lock keeps another
 * caller from replacing those shared statics between their creation and their use. It then pages
 * through the user list; success returns true, and any failure is turned into a GoogleException
 * carrying a formatted error code that is also stored in status.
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

public class GoogleAuthentication implements AuthenticationInterface {

	private static Logger logger = Logger.getLogger(GoogleAuthentication.class.getName());

	public static String authMode = "OTPVerification";

	private JSONObject host = null;
	/**
	 * Holds the latest error under "eSTATUS"; its value becomes the GoogleException message.
	 */
	private JSONObject status = new JSONObject();

	/**
	 * These statics are shared by all instances and replaced on each openConnection, hence the
	 * class lock in authenticate.
	 */
	public static HttpTransport httpTransport;
	public static JacksonFactory jFactory;
	public static GoogleCredential credential;
	/**
	 * Key files are looked up under GoogleApps in the working directory as it was when the
	 * instance was created.
	 */
	public String basePath = System.getProperty("user.dir") + File.separator;

	private void openConnection(JSONObject details) throws Exception {
		String APPLICATION_NAME = "IAM_AUTHENTICATE";
		String SERVICE_ACCOUNT_EMAIL = (String) details.get("SERVICE_ACC_EMAIL");
		String SERVICE_ACCOUNT_USER = (String) details.get("USER_NAME");

		httpTransport = new NetHttpTransport();
		jFactory = new JacksonFactory();

		try {
			
			// Key file under GoogleApps; scopes are limited to Admin SDK users, groups and org units
			String path="";

			// APP_CONFIG_ID is checked second, so it wins when both keys are present; e.g.
			// APP_CONFIG_ID "42" selects GoogleApps/42.p12.
			if(details.has("P12_KEY")) {
				path  =  basePath+"GoogleApps"+File.separator+"gappskey.p12";
			}

			if(details.has("APP_CONFIG_ID")) {
				path  =  basePath+"GoogleApps"+File.separator+details.optString("APP_CONFIG_ID", null)+".p12";
			}


			logger.log(Level.INFO, "P12 Key path is "+path);

			// The service account acts as USER_NAME, with scopes limited to directory users,
			// groups and org units.
			credential = new GoogleCredential.Builder()
					.setTransport(httpTransport)
					.setJsonFactory(jFactory)
					.setServiceAccountId(SERVICE_ACCOUNT_EMAIL)
					.setServiceAccountScopes(Arrays.asList(new String[]{"https://www.googleapis.com/auth/admin.directory.user",
							"https://www.googleapis.com/auth/admin.directory.group", "https://www.googleapis.com/auth/admin.directory.orgunit"}))
							.setServiceAccountUser(SERVICE_ACCOUNT_USER)
							.setServiceAccountPrivateKeyFromP12File(new File(path))
							.build();

		} catch(TokenResponseException e) {
			e.printStackTrace();
			// Token errors are told apart by their text: "email" maps to code 00014 and
			// "invalid_grant" to 00002.
			if(e.toString().contains("email")) {
				logger.log(Level.INFO,"Invalid Email");
				status.put("eSTATUS", ADSErrorHandler.getFormattedError("00014"));
			} else if(e.toString().contains("invalid_grant")) {
				status.put("eSTATUS", ADSErrorHandler.getFormattedError("00002"));
				logger.log(Level.INFO,"Invalid Credentials (or) Grant");
			}
			throw new GoogleException((String) status.get("eSTATUS"));
		}  catch(GoogleJsonResponseException gje)  {
			gje.printStackTrace();
			status.put("eSTATUS", ADSErrorHandler.getFormattedError("00003"));
			logger.log(Level.INFO,"API is disabled");
			throw new GoogleException((String) status.get("eSTATUS"));
		} catch(AuthenticationException ae) {
			ae.printStackTrace();
			status.put("eSTATUS", ADSErrorHandler.getFormattedError("00004"));
			throw new GoogleException((String) status.get("eSTATUS"));
		} catch (Exception e) {
			logger.log(Level.INFO, "Problem while connecting Google domain. ["+e.getMessage()+"]");
			e.printStackTrace();
			status.put("eSTATUS", ADSErrorHandler.getFormattedError("00009"));
			throw new GoogleException((String) status.get("eSTATUS"));
		}
	}

	/**
	 * Calls the wrapped initializer first and then sets the timeouts, so these values replace any
	 * set by the credential; 30 * 60000 ms is 1,800,000 ms.
	 */
	private HttpRequestInitializer setHttpTimeout(final HttpRequestInitializer requestInitializer) {
		return new HttpRequestInitializer() {
			@Override
			public void initialize(HttpRequest httpRequest) throws java.io.IOException {
				requestInitializer.initialize(httpRequest);
				httpRequest.setConnectTimeout(30 * 60000); // 30 minutes connect timeout
				httpRequest.setReadTimeout(30 * 60000); // 30 minutes read timeout
			}
		};
	}

	@Override
	public boolean authenticate(JSONObject details) throws GeneralSecurityException, IOException, URISyntaxException, JSONException, GoogleException {
		String APPLICATION_NAME = "PASSWORD_SYNC";
		try {
			JSONObject input = getHostInfo(details);
			Directory service;
			synchronized (GoogleAuthentication.class) {
				openConnection(input);

				// The credential serves as the request initializer, so each request is both
				// authorized and given the long timeouts.
				service = new Directory.Builder(httpTransport, jFactory, setHttpTimeout(credential)).setApplicationName("PASSWORD_SYNC").build();
			}

			List<User> allUsers = new ArrayList<User>();
			// "my_customer" is the API's alias for the customer of the account the credential acts
			// as.
			Directory.Users.List grequest = service.users().list().setCustomer("my_customer");
			// Each page's users are added and its next-page token is stored; the loop stops once
			// the token is null or empty.
			do {
				Users currentPage = grequest.execute();
				allUsers.addAll(currentPage.getUsers());
				grequest.setPageToken(currentPage.getNextPageToken());
			} while (grequest.getPageToken() != null && grequest.getPageToken().length() > 0);
			// Reached only after every page was fetched, which proves the credential and API
			// access work.
			return true;
		} catch (Exception e) {
			// Any Exception from the steps above ends here and is reported with code 00004.
			status.put("eSTATUS", ADSErrorHandler.getFormattedError("00004"));
			logger.log(Level.INFO, "Problem while connecting Google domain. ["+e.getMessage()+"]");
			e.printStackTrace();
			throw new GoogleException((String) status.get("eSTATUS"));
		}
	}

	/**
	 * Copies USER_NAME and any P12_KEY or APP_CONFIG_ID, then either every PARAMS entry, which can
	 * overwrite those keys and must supply SERVICE_ACC_EMAIL, or the top-level SERVICE_ACC_EMAIL;
	 * a missing USER_NAME throws.
	 */
	private JSONObject getHostInfo(JSONObject details) throws Exception {
		// host is per-instance state replaced on each call, so concurrent calls on one instance
		// share it.
		host = new JSONObject();
		host.put("USER_NAME", (String) details.get("USER_NAME"));

		if(details.has("P12_KEY")) {
			host.put("P12_KEY", (String) details.get("P12_KEY"));
		}

		if(details.has("APP_CONFIG_ID")) {
			host.put("APP_CONFIG_ID", (String) details.get("APP_CONFIG_ID"));
		}

		if(details.has("PARAMS")) {
			JSONObject parameter = details.getJSONObject("PARAMS");
			Iterator it = parameter.keys();

			while (it.hasNext()) {
				String pName=it.next().toString();
				host.put(pName, parameter.get(pName));
			}
		} else
			host.put("SERVICE_ACC_EMAIL", (String) details.get("SERVICE_ACC_EMAIL"));
		return host;
	}
}
