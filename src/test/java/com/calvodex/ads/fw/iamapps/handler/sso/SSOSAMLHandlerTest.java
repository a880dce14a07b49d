package com.calvodex.ads.fw.iamapps.handler.sso;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.adventnet.sym.adsm.common.webclient.WebRequests;

/** The SSO login URL shown for an access URL on port 8080 keeps that port. */
class SSOSAMLHandlerTest {

	@Test
	void port8080StaysInLoginUrl() {
		WebRequests.home();
		WebRequests web = new WebRequests();
		// Port 8080 is not the http default, so the login URL is right only if the port is kept.
		SSOSAMLHandler.fillSAMLDetails(web.request(), "http://adsm.corp.local:8080");
		assertEquals("http://adsm.corp.local:8080/iamapps/ssologin", web.attributes.get("LOGIN_URL"));
	}
}
