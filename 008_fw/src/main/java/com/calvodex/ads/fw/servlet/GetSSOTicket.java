package com.calvodex.ads.fw.servlet;

import com.calvodex.ads.fw.sso.cookie.Ticket;
import com.calvodex.ads.fw.sso.cookie.TicketHandler;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.FeatureUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Servlet Class to validate the Integrated Products and their Modules for a user by reading a SSO Ticket.
 *  
 * Request Params :
 * <table border="1" cellpadding="5" cellspacing="0">
 * <tr><th>Param        </th><th>Description      </th><th>Type</th></tr>
 * <tr><td>ticket   </td><td>SSO Ticket</td><td>String</td></tr>
 * <tr><td>PRODUCT_NAME</td><td>Product Name to Validate</td><td>String</td></tr>
 * <tr><td>SEQUENCE_ID</td><td>Product SequenceId to Validate</td><td>Long</td></tr>
 * </table>
 *
 *      Read and Process the SSO Ticket from request.parameter
 *      and return the processed Result of Ticket as Response
 */
public class GetSSOTicket extends HttpServlet
{
    private static Logger out = Logger.getLogger("ADSLogger");
    
    @Override
    public void doPost(HttpServletRequest request,HttpServletResponse response) throws ServletException, IOException {
        try
        {
            String ticket = request.getParameter("ticket");
            String productName = request.getParameter("PRODUCT_NAME");
            String sequenceId = request.getParameter("SEQUENCE_ID");
            // SEQUENCE_ID takes precedence over PRODUCT_NAME when both are given.
            Long productId = sequenceId == null ? CommonUtil.getProductId(productName) : CommonUtil.getProductIdBySequenceNo(sequenceId);
            TicketHandler ticketHandler = TicketHandler.init();
            Ticket ticketObj = ticketHandler.getTicketFrmCache(ticket);
            // The other cluster nodes are asked only for tickets missing from the local cache, and
            // only when load balancing is configured.
            if(ticketObj == null && FeatureUtil.isFeatureConfigured("LOAD_BALANCING")) {
                ticketObj = ticketHandler.getTicketFromCluster(ticket);
            }
            // An unknown ticket, or a user not authorized for this product, ends the request with
            // an empty body, the same as an expired ticket.
            if(ticketObj == null || !ADSObjectBuilder.getInstance().getProductDataProviderImpl().isAuthorizedSSOTicket(ticketObj.userId, productId)) {
                return;
            }
            // validUpTo is in epoch seconds and -1 means no expiry. For example, validUpTo 1000 at
            // current time 1001 s marks the ticket invalid.
            if(ticketObj.validUpTo != -1 && System.currentTimeMillis()/1000 > ticketObj.validUpTo){
                ticketObj.isValidTicket = false;
            }
            // Only a valid ticket produces a response; in every other case the body stays empty.
            if(ticketObj.isValidTicket)
            {
                JSONObject jsonObj = ticketHandler.getTicketToJSON(ticketObj);
                out.log(Level.FINE, "SSO Ticket Object : {0}", jsonObj.toString());
                CommonUtil.setResponseText(response,jsonObj.toString());
            }
        }
        catch(Exception e)
        {
            out.log(Level.INFO, e.getMessage());
        }
    }
}
