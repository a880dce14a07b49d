/*
 * Calls the private static sendForCookieAuthentication through reflection with a valid domain
 * ticket for bob in corp.local. A response proxy records only the sendRedirect target. The test
 * expects a redirect to j_security_check carrying the user name, a masked password, the
 * CustomSSOAuthenticator rule and the domain, with the ticket value absent from it. The ticket
 * object itself must be stored in the session under CUSTOM_SSO_TICKET_DETAILS.
 */
package com.adventnet.sym.adsm.security.webclient.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.adventnet.sym.adsm.common.server.admin.authentication.ticket.ADMPTicket;
import com.adventnet.sym.adsm.common.webclient.WebRequests;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ADMPClusterSSOSubFilterTest {

	@Test
	void validTicketRedirectsToTheLoginWithoutTheTicketInTheUrl() throws Exception {
		WebRequests.home();
		ADMPTicket ticket = new ADMPTicket();
		ticket.ticket = "90210";
		ticket.loginName = "bob";
		ticket.domainName = "corp.local";
		ticket.isDomainAuthentication = true;
		ticket.isValidTicket = true;

		WebRequests web = new WebRequests();
		HttpServletRequest request = web.request();
		String[] location = new String[1];
		HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {HttpServletResponse.class},
				(p, m, a) -> { if ("sendRedirect".equals(m.getName())) { location[0] = (String) a[0]; } return null; });

		// Looks the method up by its exact parameter types, and invoke with a null target works
		// because the method is static.
		Method send = ADMPClusterSSOSubFilter.class.getDeclaredMethod("sendForCookieAuthentication", HttpServletRequest.class, HttpServletResponse.class, JSONObject.class, ADMPTicket.class);
		send.setAccessible(true);
		send.invoke(null, request, response, new JSONObject(), ticket);

		// The whole URL is compared, so any added parameter, including the ticket value 90210,
		// fails the test.
		assertEquals("j_security_check?j_username=bob&j_password=******&AUTHRULE_NAME=CustomSSOAuthenticator&domainName=corp.local", location[0]);
		assertSame(ticket, web.sessionAttributes.get("CUSTOM_SSO_TICKET_DETAILS"));
	}
}
