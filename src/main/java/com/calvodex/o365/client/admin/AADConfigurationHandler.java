package com.calvodex.o365.client.admin;

import com.calvodex.ads.fw.common.sso.oauth.OAuthState;
import com.calvodex.ads.fw.onpremise.util.ProxyUtil;
import com.calvodex.o365.server.configuration.AzureADTenantConfiguration;

import java.net.URL;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * The server's address as the browser reached it (through a reverse proxy when there is one), the
 * reply URL and the OAuth state of the Azure AD sign-in.
 */
public class AADConfigurationHandler {

	/**
	 * SCHEME, HOST and PORT of the URL the browser used: the proxy's when the request was forwarded,
	 * else the server's own.
	 */
	public static JSONObject checkAndGetReverseProxyRequestDetails(HttpServletRequest request) {
		JSONObject details = new JSONObject();
		URL url = ProxyUtil.getReqURL(request);
		// Without a URL from ProxyUtil, the server's own scheme, name and port are used.
		if (url != null) {
			details.put("SCHEME", url.getProtocol());
			details.put("HOST", url.getHost());
			// URL.getPort is -1 when the URL names no port.
			details.put("PORT", url.getPort());
		} else {
			details.put("SCHEME", request.getScheme());
			details.put("HOST", request.getServerName());
			details.put("PORT", request.getServerPort());
		}
		return details;
	}

	/** The base URL (scheme://host:port) the browser used, as checkAndGetReverseProxyRequestDetails gives it. */
	public static String checkAndGetReverseProxyURL(HttpServletRequest request) {
		JSONObject details = checkAndGetReverseProxyRequestDetails(request);
		return details.getString("SCHEME") + "://" + details.getString("HOST") + ":" + details.getInt("PORT");
	}

	/**
	 * The reply URL used when the browser reached the server over plain http on another host than
	 * localhost: the first redirect_uri of the Azure AD configuration, the https page that sends the
	 * code back to the URL carried in the state. It is the same for every app version.
	 */
	public static String getPreferredReplyURL(HttpServletRequest request, int version) throws Exception {
		// getJSONArray throws when redirect_uri is missing, and an empty array gives null.
		return AzureADTenantConfiguration.getConfigProps().getJSONArray("redirect_uri").optString(0, null);
	}

	/**
	 * The state for that reply page: "originalUrl state" encrypted as the framework's OAuth state
	 * (OAuthState of the reply URL and the state).
	 */
	public static String getEncryptedState(String state) throws Exception {
		int separator = state.indexOf(' ');
		if (separator < 0) {
			throw new IllegalArgumentException("The state carries no reply URL");
		}
		return new OAuthState(state.substring(separator + 1), state.substring(0, separator)).toEncryptedState();
	}
}
