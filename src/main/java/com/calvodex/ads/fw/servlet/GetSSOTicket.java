/*
 * Looks up the ticket named by the ticket request parameter, first in the local cache and then,
 * when clustering is on, in the cluster. It writes the ticket as JSON only if it is unexpired and
 * marked valid. In every other case, including exceptions, which are only logged, the response
 * body stays empty.
 */
package com.calvodex.ads.fw.servlet;

import com.calvodex.ads.fw.onpremise.loadbalancing.ClusterUtil;
import com.calvodex.ads.fw.sso.cookie.Ticket;
import com.calvodex.ads.fw.sso.cookie.TicketHandler;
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
    /**
     * Invokes the servlet request
     *
     * @param request The HttpServletRequest object
     * @param response The HttpServletResponse object
     * @throws ServletException for any runtime exception
     * @throws IOException for any IO Exceptions
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            String ticket = request.getParameter("ticket");
            TicketHandler ticketHandler = TicketHandler.init();
            Ticket ticketObj = ticketHandler.getTicketFrmCache(ticket);
            if(ticketObj == null && ClusterUtil.isClusteringEnabled()){
                ticketObj = ticketHandler.getTicketFromCluster(ticket);
            }
            if (ticketObj != null) {
                // validUpTo is compared in seconds, and -1 means no expiry. For example, with
                // validUpTo 1000 and the clock at 1001 seconds, the ticket is marked invalid and
                // nothing is sent.
                if (ticketObj.validUpTo != -1 && (System.currentTimeMillis() / 1000) > ticketObj.validUpTo) {
                    ticketObj.isValidTicket = false;
                } else if (ticketObj.isValidTicket) {
                    JSONObject jsonObj = ticketHandler.getTicketToJSON(ticketObj);
                    out.log(Level.FINE, "SSO Ticket Object : {0}", jsonObj.toString());
                    CommonUtil.setResponseText(response, jsonObj.toString());
                }
            }
        } catch (Exception e) {
            out.log(Level.INFO, e.getMessage());
        }
    }
}
