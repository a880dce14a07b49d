/*
 * Checks a handshake key posted as HANDSHAKE_KEY against this node's REST API key and writes the
 * outcome as one text/html line. When load balancing is configured and clustering is active, a key
 * that fails the local match is sent to another cluster node by verifyKeyInOtherClusterNode, and
 * that node's reply replaces the message. An exception during the check is logged and nothing is
 * written.
 */
package com.calvodex.ads.fw.servlet;

import com.calvodex.ads.fw.api.RestAPIConstants;
import com.calvodex.ads.fw.api.RestAPIKey;
import com.calvodex.ads.fw.onpremise.loadbalancing.ClusterUtil;
import com.calvodex.ads.fw.onpremise.loadbalancing.clustering.ClusterManager;
import com.calvodex.ads.fw.onpremise.loadbalancing.clustering.SerializationUtil;
import com.calvodex.ads.fw.util.FeatureUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jgroups.Message;

public class HSKeyAuthenticator extends HttpServlet implements RestAPIConstants {

    /**
     * These are the reply tokens; the check before the cluster lookup compares against SUCCESS
     * case-insensitively.
     */
    public static final String SUCCESS = "SUCCESS";
    public static final String FAILED = "FAILED";
    private static Logger out = Logger.getLogger("ADSLogger");

    /**
     * @param request servlet request
     * @param response servlet response
     */
    @Override
    public void doPost( HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException
    {
        try
        {
            String message = FAILED;
            // The returned instance is discarded; only the static getKey result is compared.
            RestAPIKey.getInstance();
            String apiKey = RestAPIKey.getKey();
            String handShakeKey = request.getParameter("HANDSHAKE_KEY");
            // This is an exact, case-sensitive match, done first so the cluster round trip happens
            // only on a local mismatch.
            if( handShakeKey.equals( apiKey) ){
                message = SUCCESS;
            }

            boolean isClusteringActive = FeatureUtil.isFeatureConfigured("LOAD_BALANCING") && ClusterUtil.isClusteringActive();
            if(isClusteringActive && !SUCCESS.equalsIgnoreCase(message)) {
                message = verifyKeyInOtherClusterNode(handShakeKey);
            }

            // This local writer named out hides the static Logger inside the try block; the catch
            // below still logs through the Logger.
            PrintWriter out = response.getWriter();
            response.setContentType("text/html");
            out.println(message);
            out.close();
        }
        catch( Exception e)
	{
            out.log( Level.INFO," ",e);
        }
    }
    
    /**
     * Returns FAILED whenever any step throws.
     */
    private String verifyKeyInOtherClusterNode(String handShakeKey) {
        String message = FAILED;
        try {
            // The target node is the second underscore-separated part of the key, e.g.
            // "abc_node2_x" gives "node2"; a key without an underscore throws, so the method
            // returns FAILED.
            String nodeName = handShakeKey.split("_")[1];
            HashMap data = ClusterUtil.constructData("VERIFY_HS_KEY");
            data.put("HS_KEY", handShakeKey);
            Message msg = ClusterManager.getInstance().sendMessage(data, ClusterManager.getInstance().getAddress(nodeName), 5000L);
            // The reply buffer is deserialized into a map, and its RESPONSE_DATA string becomes
            // the message written back to the client.
            message = (String)SerializationUtil.deserailize(msg.getBuffer()).get("RESPONSE_DATA");
        }
        catch (Exception e){
            out.log( Level.INFO,"",e);
        }
        return message;
    }
}
