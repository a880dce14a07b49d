package com.calvodex.wsmfw.apf.module.oauth;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Constants of the APF OAuth 2.0 / OpenID Connect provider.
 */
public class APFOAuthConstants {

	/** Parameters of an authorize request that are kept in the request buffer. */
	public static final String[] AUTHORIZED_REQUEST_PARAMS = {"client_id", "response_type", "redirect_uri", "scope", "state",
			"nonce", "response_mode", "code_challenge", "code_challenge_method"};

	/** Parameters an authorize request must carry. */
	public static final String[] AUTHORIZE_ENDPOINT_REQUIRED_PARAMS = {"client_id", "response_type", "redirect_uri", "scope"};

	/** Parameters a token request of grant type authorization_code must carry. */
	public static final String[] TOKEN_AUTHCODE_GRANT_TYPE = {"code", "redirect_uri"};

	/** Parameters a token request of grant type refresh_token must carry. */
	public static final String[] TOKEN_REFRESH_TOKEN_GRANT_TYPE = {"refresh_token"};

	public static final String[] TOKEN_GRANT_TYPES_ALLOWED = {"authorization_code", "refresh_token"};

	/** OpenID Connect scopes; asking for any of them implies the openid scope. */
	public static final String[] OAUTH_OPENID_SCOPES = {"profile", "email", "address", "phone"};

	public static final List<String> RESPONSE_MODE_TYPES = Collections.unmodifiableList(Arrays.asList("query", "fragment", "form_post"));

	/** Bits of the requested response_type values, added together for a combined response type. */
	public static class ResponseTypeBit {
		public static final int CODE = 1;
		public static final int TOKEN = 2;
		public static final int ID_TOKEN = 4;
	}

	/**
	 * How a client authenticates at the token endpoint, as counted from the request: Authorization
	 * header 1, client_secret parameter 2, client_assertion parameter 4.
	 */
	public static class TokenClientAuthType {
		public static final Long CLIENT_SECRET_BASIC = 1L;
		public static final Long CLIENT_SECRET_POST = 2L;
		public static final Long CLIENT_SECRET_JWT = 4L;
	}

	/** Bits of the CLIENT_AUTHENTICATION_METHOD configured for an OAuth app. */
	public static class TokenConfiguredClientAuthType {
		public static final Long CLIENT_SECRET = 1L;
		public static final Long PRIVATE_KEY_JWT = 2L;
		public static final Long NONE = 4L;
	}
}
