package com.calvodex.wsmfw.apf.module.oauth.util;

import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.wsmfw.apf.integration.interfaces.APFIntegrationInterface;
import com.calvodex.wsmfw.apf.module.oauth.handler.APFOAuthTokenHandler;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Makes the tokens of the APF OAuth / OpenID Connect provider: random authorization codes and
 * refresh tokens, and JWT access and ID tokens signed with the app configuration's key
 * ({@link APFOAuthTokenHandler#signToken}). Hashes (c_hash, at_hash) follow OpenID Connect: the
 * left half of the SHA-256 of the token, Base64url without padding.
 */
public class APFOAuthUtils {

	private static final SecureRandom RANDOM = new SecureRandom();

	/** Lifetime of an ID token, in seconds. */
	public static final long ID_TOKEN_LIFE_TIME = 3600L;

	public static JSONObject generateAuthCode() throws Exception {
		// 32 random bytes encode to 43 Base64url characters. The c_hash of the code is returned
		// with it for the ID token.
		String code = randomToken(32);
		return new JSONObject().put("AUTH_CODE", code).put("C_HASH", halfHash(code));
	}

	public static JSONObject generateRefreshToken() {
		// 48 random bytes encode to 64 characters.
		return new JSONObject().put("REFRESH_TOKEN", randomToken(48));
	}

	/** An access token for the client, valid for lifeTime seconds, with the granted scopes. */
	public static JSONObject generateAccessToken(Long appConfigId, String clientId, Long lifeTime, JSONObject userInfo, String configIdentifier, String[] scopes) throws Exception {
		long now = System.currentTimeMillis() / 1000;
		String jti = UUID.randomUUID().toString();
		JSONObject payload = new JSONObject();
		payload.put("iss", getIssuer(configIdentifier));
		payload.put("sub", getSubject(userInfo));
		payload.put("aud", clientId);
		payload.put("client_id", clientId);
		payload.put("iat", now);
		// A null lifeTime gives an exp equal to iat.
		payload.put("exp", now + (lifeTime != null ? lifeTime : 0L));
		payload.put("jti", jti);
		// Scopes are joined by spaces, so {"openid", "email"} gives "openid email". An empty array
		// gives "".
		payload.put("scope", String.join(" ", Arrays.asList(scopes)).trim());
		String token = sign(payload, appConfigId);
		return new JSONObject().put("ACCESS_TOKEN", token).put("JTI", jti).put("AT_HASH", halfHash(token));
	}

	/**
	 * An ID token for the client carrying the user's claims; nonce, c_hash and at_hash are added
	 * when given. authType is the authentication method (amr), authTime in milliseconds.
	 */
	public static JSONObject generateIDToken(Long appConfigId, String clientId, String nonce, String cHash, String atHash, String authType, Long authTime, JSONObject userInfo, String configIdentifier) throws Exception {
		long now = System.currentTimeMillis() / 1000;
		String jti = UUID.randomUUID().toString();
		JSONObject payload = new JSONObject();
		if (userInfo != null) {
			// Claims of userInfo go in first so that iss, sub, aud, iat, exp and jti, set below,
			// replace any user claim of the same name.
			for (String claim : userInfo.keySet()) {
				payload.put(claim, userInfo.get(claim));
			}
		}
		payload.put("iss", getIssuer(configIdentifier));
		payload.put("sub", getSubject(userInfo));
		payload.put("aud", clientId);
		payload.put("iat", now);
		payload.put("exp", now + ID_TOKEN_LIFE_TIME);
		payload.put("jti", jti);
		if (authTime != null) {
			// authTime is in milliseconds and JWT times are in seconds, so 1500000000999 becomes
			// 1500000000.
			payload.put("auth_time", authTime / 1000);
		}
		if (authType != null) {
			payload.put("amr", new JSONArray().put(authType));
		}
		// putOpt leaves out claims whose value is null.
		payload.putOpt("nonce", nonce);
		payload.putOpt("c_hash", cHash);
		payload.putOpt("at_hash", atHash);
		return new JSONObject().put("ID_TOKEN", sign(payload, appConfigId)).put("JTI", jti);
	}

	/** PKCE (RFC 7636): "plain" compares the verifier itself, "S256" its SHA-256 in Base64url. */
	public static boolean verifyCodeChallenge(String codeVerifier, String codeChallengeMethod, String codeChallenge) throws Exception {
		if (codeVerifier == null || codeChallenge == null) {
			return false;
		}
		if ("S256".equals(codeChallengeMethod)) {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(codeVerifier.getBytes(StandardCharsets.US_ASCII));
			// MessageDigest.isEqual compares every byte instead of stopping at the first
			// difference.
			return MessageDigest.isEqual(Base64.getUrlEncoder().withoutPadding().encodeToString(digest).getBytes(StandardCharsets.US_ASCII),
					codeChallenge.getBytes(StandardCharsets.US_ASCII));
		}
		if ("plain".equals(codeChallengeMethod)) {
			return MessageDigest.isEqual(codeVerifier.getBytes(StandardCharsets.US_ASCII), codeChallenge.getBytes(StandardCharsets.US_ASCII));
		}
		// An unknown or null method fails, as do "s256" or "PLAIN", since the names are
		// case-sensitive.
		return false;
	}

	private static String sign(JSONObject payload, Long appConfigId) throws Exception {
		String token = APFOAuthTokenHandler.signToken(payload, appConfigId);
		// A null from signing becomes an exception, so callers never get a null token.
		if (token == null) {
			throw new Exception("Unable to sign the token of app configuration " + appConfigId);
		}
		return token;
	}

	/** The product, at its access URL, issues the tokens of each OAuth configuration. */
	private static String getIssuer(String configIdentifier) throws Exception {
		APFIntegrationInterface integrationImpl = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");
		String accessUrl = integrationImpl.getProductAccessURL();
		// One trailing slash of the access URL is dropped, so a single slash comes before the
		// identifier.
		return (accessUrl.endsWith("/") ? accessUrl.substring(0, accessUrl.length() - 1) : accessUrl) + "/" + configIdentifier;
	}

	private static String getSubject(JSONObject userInfo) {
		if (userInfo == null) {
			return "";
		}
		// The subject is the user's "sub", else "email", else "".
		return userInfo.has("sub") ? String.valueOf(userInfo.get("sub")) : userInfo.optString("email", "");
	}

	private static String randomToken(int bytes) {
		byte[] random = new byte[bytes];
		RANDOM.nextBytes(random);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(random);
	}

	private static String halfHash(String token) throws Exception {
		// Takes the left half of the SHA-256: 32 bytes give 16, which encode to 22 Base64url
		// characters.
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(token.getBytes(StandardCharsets.US_ASCII));
		return Base64.getUrlEncoder().withoutPadding().encodeToString(Arrays.copyOf(digest, digest.length / 2));
	}
}
