/*
 * Returns the JSON form of an SSO ticket to a product. The product id comes from SEQUENCE_ID when
 * it is supplied, and otherwise from PRODUCT_NAME. The ticket is looked up in the local cache
 * first, then in the cluster when FAILOVER_LB_RP is configured. A reply is written only if the
 * ticket exists, its user is authorized for that product, it has not expired and it is still
 * flagged valid. In every other case the response body stays empty.
 */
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

public class GetSSOTicket extends HttpServlet 
{
	private static Logger out = Logger.getLogger("ADSLogger");

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
	{

		try
		{
			String ticketId = request.getParameter("ticket");
			String appName = request.getParameter("PRODUCT_NAME");
			String sequenceid = request.getParameter("SEQUENCE_ID");
			// A non-null SEQUENCE_ID takes precedence, and PRODUCT_NAME is then ignored.
			Long productId = sequenceid == null ? CommonUtil.getProductId(appName) : CommonUtil.getProductIdBySequenceNo(sequenceid); 
			TicketHandler ticketHandler= TicketHandler.init();
			Ticket ticketObj=ticketHandler.getTicketFrmCache(ticketId);		
			if(ticketObj==null && FeatureUtil.isFeatureConfigured("FAILOVER_LB_RP"))
			{
				// The cluster is asked only after the local cache misses.
				ticketObj = (Ticket)ADSObjectBuilder.getClusterAdapter().getTicketFromCluster(ticketId);
			}
			if(ticketObj != null && ADSObjectBuilder.getInstance().getProductDataProviderImpl().isAuthorizedSSOTicket(ticketObj.userId, productId))
			{
				// validUpTo is in seconds; -1 means no expiry
				if(ticketObj.validUpTo != -1 && System.currentTimeMillis()/1000L>ticketObj.validUpTo )
				{
					// Example: with validUpTo 1000 and a current time of 1001000 ms, 1001 > 1000,
					// so the ticket is flagged invalid and nothing is sent.
					ticketObj.isValidTicket=false;
				}
				else if(ticketObj.isValidTicket) 
				{
					JSONObject jsonObj=ticketHandler.getTicketToJSON(ticketObj);
					out.log(Level.FINE, "SSO Ticket Object sent in response");
					CommonUtil.setResponseText(response, jsonObj.toString());
				}
			}
		}
		catch(Exception e)
		{
			// Errors leave the response without a body.
			out.log(Level.INFO,e.getMessage());		
		}
	}

}
