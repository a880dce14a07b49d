/*
 * Checks a HANDSHAKE_KEY posted by a caller against the current REST API key and against the
 * previous key, and replies with plain text SUCCESS or FAILED. When the local check fails and
 * clustering is active, another cluster node verifies the key, and its answer becomes the reply.
 * Exceptions are logged with their stack trace and leave the body empty.
 */
package com.calvodex.ads.fw.servlet;

import com.calvodex.ads.fw.api.RestAPIConstants;
import com.calvodex.ads.fw.api.RestAPIKey;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.util.FeatureUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HSKeyAuthenticator extends HttpServlet implements RestAPIConstants
{
	public static final String SUCCESS = "SUCCESS";
	public static final String FAILED = "FAILED";
	
	private static Logger out = Logger.getLogger("ADSLogger");
	
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		try
		{
			String message = FAILED;
			RestAPIKey.getInstance();
			String apiKey = RestAPIKey.getKey();
			String handShakeKey = request.getParameter("HANDSHAKE_KEY");
			// If HANDSHAKE_KEY is absent, equals is called on null and the catch block handles it,
			// so no reply is written.
			if(handShakeKey.equals(apiKey) || (handShakeKey.equals(RestAPIKey.getPreviousKey())))
			{
				message = SUCCESS;
			}
			
			// Clustering is queried only when the FAILOVER_LB_RP feature is configured, and
			// otherwise it counts as inactive.
			boolean isClusteringActive = FeatureUtil.isFeatureConfigured("FAILOVER_LB_RP") ? ADSObjectBuilder.getClusterAdapter().isClusteringActive() : false;
			if(isClusteringActive && !SUCCESS.equalsIgnoreCase(message))
			{
				// Whatever string the other node returns is sent as is, in place of FAILED.
				message = ADSObjectBuilder.getClusterAdapter().verifyKeyInOtherClusterNode(handShakeKey);
			}
			
			// This local writer shadows the static logger named out.
			PrintWriter out = response.getWriter();
			response.setContentType("text/html");
			out.println(message);
			out.close();
		}
		catch(Exception e)
		{
			out.log(Level.INFO, " ", e);
		}
	}
}
