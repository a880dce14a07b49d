/*
 * Runs HomeAction's encryptPassword step and checks the cookie it sends back. The request is
 * wrapped in a proxy whose getCookies returns one password cookie holding "secret", and the
 * response in one that records addCookie. The test expects a null forward, exactly one added
 * cookie, and that AuthUtil.decryptString turns its value back into "secret". product.home points
 * at a temporary directory for keys, and connect.protocol is cleared.
 */
package com.adventnet.sym.adsm.security.webclient;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.sym.adsm.common.webclient.WebRequests;

/** The home action's step that encrypts the remembered password cookie of the browser. */
class HomeActionTest {

	/** Without a connect.protocol setting (none in conf) the cookie still comes back encrypted. */
	@Test
	void passwordCookieIsEncryptedWithoutProtocolSetting(@TempDir Path keys) throws Exception {
		WebRequests.home();
		// Any key files the step writes go to the temporary directory, not the product home.
		System.setProperty("product.home", keys.toString());
		System.clearProperty("connect.protocol");
		WebRequests web = new WebRequests().param("operation", "encryptPassword");
		HttpServletRequest base = web.request();
		// Only getCookies is replaced; every other call is forwarded to the base request.
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {HttpServletRequest.class},
				(p, m, a) -> m.getName().equals("getCookies") ? new Cookie[] {new Cookie("password", "secret")} : m.invoke(base, a));
		HttpServletResponse baseResponse = web.response();
		List<Cookie> added = new ArrayList<>();
		// addCookie calls are captured and not forwarded; the rest go to the base response.
		HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {HttpServletResponse.class},
				(p, m, a) -> {
					if (m.getName().equals("addCookie")) {
						added.add((Cookie) a[0]);
						return null;
					}
					return m.invoke(baseResponse, a);
				});
		assertNull(new HomeAction().execute(new ActionMapping(), null, request, response));
		assertEquals(1, added.size());
		assertEquals("secret", AuthUtil.decryptString(added.get(0).getValue()));
		// Runs home setup again after product.home was changed, for tests that follow.
		WebRequests.home();
	}
}
