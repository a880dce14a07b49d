/*
 * Stores a valid ticket through TicketHandler.init(config).updateTicket, then calls
 * CookieSSOImpl.doAction with the same config. The request is a proxy that returns three fixed
 * cookies from getCookies and passes every other call to the WebRequests request. The response
 * proxy records the sendRedirect target. The test expects a redirect to j_security_check with a
 * masked password and the stored ticket in the session.
 */
package com.calvodex.ads.fw.sso.cookie;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.adventnet.sym.adsm.common.webclient.WebRequests;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.lang.reflect.Proxy;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class CookieSSOImplTest {

	@Test
	void validTicketRedirectsToTheLoginWithoutTheTicketInTheUrl() throws Exception {
		WebRequests.home();
		CommonUtil.getProductDetails(true);
		// The same config object is passed both to TicketHandler.init and to doAction.
		JSONObject config = new JSONObject();
		Ticket ticket = new Ticket();
		ticket.ticket = "90210";
		ticket.loginName = "bob";
		ticket.domainName = "corp.local";
		ticket.isValidTicket = true;
		TicketHandler.init(config).updateTicket(ticket);

		WebRequests web = new WebRequests();
		HttpServletRequest inner = web.request();
		// Unlike the filter test, an app tag cookie is sent as well; the ticket cookie matches
		// ticket.ticket.
		Cookie[] cookies = {new Cookie("CUSTOM_SSO_TICKET", "90210"), new Cookie("CUSTOM_SSO_APP_NAME", "Other"), new Cookie("CUSTOM_SSO_APP_TAG_NAME", "other")};
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {HttpServletRequest.class},
				(p, m, a) -> "getCookies".equals(m.getName()) ? cookies : m.invoke(inner, a));
		// A one-element array lets the lambda record the redirect target, since a lambda can only
		// use effectively final locals.
		String[] location = new String[1];
		HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {HttpServletResponse.class},
				(p, m, a) -> { if ("sendRedirect".equals(m.getName())) { location[0] = (String) a[0]; } return null; });

		CookieSSOImpl.doAction(request, response, config);

		// The login and domain come from the ticket, the password is six asterisks, and the ticket
		// value is absent.
		assertEquals("j_security_check?j_username=bob&j_password=******&AUTHRULE_NAME=CustomSSOAuthenticator&domainName=corp.local", location[0]);
		assertSame(ticket, web.sessionAttributes.get("CUSTOM_SSO_TICKET_DETAILS"));
	}
}
