package com.calvodex.ads.fw.sso.cookie;

import com.adventnet.authentication.Credential;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;

/**
 * Default generator of custom SSO tickets (TICKET_GENERATOR in the SSO configuration). It is
 * called for a user who is already logged in, and copies the user's credential into a new
 * ticket with a random ticket id. Products may extend it to add their own properties.
 */
public class TicketGenerator
{
	private static Logger out = Logger.getLogger("ADSLogger");

	public TicketGenerator()
	{
	}

	/**
	 * @param request request of the logged-in user; its remote address becomes the ticket's
	 * IP address, which is checked when the ticket is used
	 * @param cred credential of the logged-in user
	 * @return a valid ticket without expiry (validUpTo -1); the caller sets the expiry from the
	 * session timeout
	 */
	public Ticket generateTicket(HttpServletRequest request, Credential cred)
	{
		Ticket ticketObj = new Ticket();
		// The id is set before the try, so a ticket returned after an exception still has one.
		ticketObj.ticket = TicketHandler.init().generateTicket();
		try
		{
			ticketObj.userId = cred.getUserId();
			ticketObj.loginId = cred.getLoginId();
			ticketObj.loginName = cred.getLoginName();
			if (cred.getRoles() != null)
			{
				// Without roles or a domain name, those fields keep the Ticket defaults.
				ticketObj.roles = new JSONArray(cred.getRoles());
			}
			if (cred.getDomainName() != null)
			{
				ticketObj.domainName = cred.getDomainName();
			}
			ticketObj.localeId = cred.getLocaleId();
			if (cred.getUserLocale() != null)
			{
				ticketObj.localeLanguage = cred.getUserLocale().getLanguage();
				ticketObj.localeCountry = cred.getUserLocale().getCountry();
			}
			ticketObj.applicationName = CommonUtil.getProductName();
			ticketObj.hostName = cred.getHostName();
			ticketObj.ipAddress = request.getRemoteAddr();
			ticketObj.serviceName = cred.getServiceName();
			// A user of the application's own domain is not a domain (AD) user.
			String appDN = CommonUtil.getApplicationDomainName();
			// An empty domain name or the application's own domain marks a local user. Any other
			// domain keeps the Ticket default.
			if (ticketObj.domainName.equals("") || ticketObj.domainName.equals(appDN))
			{
				ticketObj.isDomainAuthentication = false;
			}
			// Second factor is carried over only when this session itself came in through a
			// ticket that had it; otherwise the receiving product asks for it again.
			HttpSession session = request.getSession(false);
			// getSession(false) reads the flag without creating a session. No session means no
			// second factor is carried over.
			ticketObj.isTwoFactorAuthenticated = session != null && Boolean.TRUE.equals(session.getAttribute("CUSTOM_SSO_TWO_FACTOR_AUTHENTICATED"));
			// -1 means no expiry yet, and the caller sets validUpTo.
			ticketObj.validUpTo = Long.valueOf(-1);
			ticketObj.isValidTicket = true;
		}
		catch (Exception e)
		{
			// The ticket is still returned, holding only the fields set before the exception.
			out.log(Level.WARNING, "Exception while generating custom SSO ticket", e);
		}
		return ticketObj;
	}
}
