/*
 * Seeds OAuth rows through CommonUtil's Persistence and calls APFOAuthRequestHandler.revokeToken
 * with a token, a token_type_hint and the calling client id. In the seeded data an access token
 * reaches its app through the AUTHORIZATION_ID of an authorization row, whose APP_CONFIG_ID has a
 * CLIENT_ID. A refresh token row names its APP_CONFIG_ID directly. Revocation by another client
 * must return an error and leave the token valid, and revocation by the owning client must
 * succeed, as APFOAuthTokenHandler confirms.
 */
package com.calvodex.wsmfw.apf.module.oauth.handler;

import static org.junit.jupiter.api.Assertions.*;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.adventnet.sym.adsm.common.webclient.WebRequests;

/** The OAuth revoke endpoint of the app single sign-on. */
class APFOAuthRequestHandlerTest {

	@BeforeAll
	static void home() {
		WebRequests.home();
	}

	@Test
	void aClientCannotRevokeAnAccessTokenIssuedToAnotherClient() throws Exception {
		Persistence store = CommonUtil.getPersistence();
		DataObject d = store.constructDataObject();
		// Two apps, 8101 and 8102, each get their own client id, client-8101 and client-8102.
		for (long appConfigId = 8101L; appConfigId <= 8102L; appConfigId++) {
			Row config = new Row("APFOAuthConfigProps");
			config.set("APP_CONFIG_ID", appConfigId);
			config.set("CLIENT_ID", "client-" + appConfigId);
			d.addRow(config);
		}
		// Authorization 8111 ties the token below to app 8101 alone.
		Row request = new Row("APFOAuthAuthorizationReqBuffer");
		request.set("AUTHORIZATION_ID", 8111L);
		request.set("APP_CONFIG_ID", 8101L);
		d.addRow(request);
		Row token = new Row("APFOAuthTokenManager");
		token.set("AUTHORIZATION_ID", 8111L);
		token.set("TOKEN", "tok-8101");
		token.set("TOKEN_TYPE", "ACCESS_TOKEN");
		// The token is stamped with the current time and STATUS true, and the assert after the
		// refused call requires it still to count as valid.
		token.set("TOKEN_GEN_TIME", System.currentTimeMillis());
		token.set("STATUS", true);
		d.addRow(token);
		store.add(d);

		// the other app's client, authenticated, asks to revoke the first app's token
		JSONObject result = APFOAuthRequestHandler.revokeToken(
				new WebRequests().param("token", "tok-8101").param("token_type_hint", "access_token").request(), "client-8102");

		// A refusal is returned as an error key in the JSON result, not as a thrown exception.
		assertTrue(result.has("error"), "the revocation is refused");
		assertTrue(APFOAuthTokenHandler.isValidToken("tok-8101", "ACCESS_TOKEN", null), "the token is still valid");

		// its own client still revokes it
		result = APFOAuthRequestHandler.revokeToken(
				new WebRequests().param("token", "tok-8101").param("token_type_hint", "access_token").request(), "client-8101");
		assertFalse(result.has("error"), result.toString());
		assertFalse(APFOAuthTokenHandler.isValidToken("tok-8101", "ACCESS_TOKEN", null), "the token is revoked");
	}

	@Test
	void aRefreshTokenIsRevokedByItsOwnClient() throws Exception {
		Persistence store = CommonUtil.getPersistence();
		DataObject d = store.constructDataObject();
		Row config = new Row("APFOAuthConfigProps");
		config.set("APP_CONFIG_ID", 8201L);
		config.set("CLIENT_ID", "client-8201");
		d.addRow(config);
		// A refresh token row carries APP_CONFIG_ID itself, with an empty JSON object as its
		// request parameters.
		Row token = new Row("APFOAuthRefreshTokenManager");
		token.set("TOKEN", "refresh-8201");
		token.set("APP_CONFIG_ID", 8201L);
		token.set("TOKEN_GEN_TIME", System.currentTimeMillis());
		token.set("REQUEST_PARAMS", "{}");
		d.addRow(token);
		store.add(d);

		JSONObject result = APFOAuthRequestHandler.revokeToken(
				new WebRequests().param("token", "refresh-8201").param("token_type_hint", "refresh_token").request(), "client-8201");
		// The result is printed on failure to show the error that came back.
		assertFalse(result.has("error"), result.toString());
		assertFalse(APFOAuthTokenHandler.isValidRefreshToken("refresh-8201"), "the refresh token is revoked");
	}
}
