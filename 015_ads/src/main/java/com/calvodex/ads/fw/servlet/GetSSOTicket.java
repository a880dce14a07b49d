/*
 * Looks up a cached SSO ticket by the "ticket" request parameter. When the ticket is found and
 * marked valid, it writes the ticket's JSON form to the response and logs the login name.
 */
package com.calvodex.ads.fw.servlet;

import com.calvodex.ads.fw.sso.Ticket;
import com.calvodex.ads.fw.sso.TicketHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class GetSSOTicket extends HttpServlet {
	
	private static Logger out = Logger.getLogger("ADSLogger");

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			String ticket = request.getParameter("ticket");
            TicketHandler ticketHandler = TicketHandler.init();
			Ticket ticketObj = ticketHandler.getTicketFrmCache(ticket);
			// A missing or invalid ticket writes nothing, so the caller gets an empty body rather
			// than an error, and any exception is only printed.
			if (ticketObj != null && ticketObj.isValidTicket)
			{
				JSONObject jsonObj = ticketHandler.getTicketToJSON(ticketObj);
				out.log(Level.INFO,"SSO Ticket Object sent for login name : {0}",ticketObj.loginName);
				CommonUtil.setResponseText(response, jsonObj.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
