/*
 * Checks a handshake key sent during cluster formation against this node's REST API key and writes
 * SUCCESS or FAILED as text. If the local check fails while clustering is enabled and active, the
 * key is forwarded to the node named inside it, and that node's answer is written instead.
 */
package com.calvodex.ads.fw.servlet;

import com.calvodex.ads.fw.api.RestAPIConstants;
import com.calvodex.ads.fw.api.RestAPIKey;
import com.calvodex.ads.fw.onpremise.loadbalancing.ClusterUtil;
import com.calvodex.ads.fw.onpremise.loadbalancing.clustering.ClusterManager;
import com.calvodex.ads.fw.onpremise.loadbalancing.clustering.SerializationUtil;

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

/**
 * This servlet is used to authenticate the handshake key formed while forming
 * the cluster
 *
 */
public class HSKeyAuthenticator extends HttpServlet implements RestAPIConstants {

    public static final String SUCCESS = "SUCCESS";
    public static final String FAILED = "FAILED";

    private static Logger out = Logger.getLogger("ADSLogger");


    /**
     * Invokes the servlet request
     *
     * @param request The HttpServletRequest object
     * @param response The HttpServletResponse object
     * @throws ServletException for any runtime exception
     * @throws IOException for any IO exceptions
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        try {
            String message = FAILED;
            String apiKey = RestAPIKey.getInstance().getKey();

            String handShakeKey = request.getParameter("HANDSHAKE_KEY");
            // A missing HANDSHAKE_KEY parameter makes this call throw, so the outer catch logs it
            // and no body is written.
            if (handShakeKey.equals(apiKey)) {
                message = SUCCESS;
            }

            // The cluster query runs only after a local mismatch, so a key this node recognises is
            // never sent to another node.
            if (ClusterUtil.isClusteringEnabledAndActive() && !SUCCESS.equalsIgnoreCase(message)) {
                message = verifyKeyInOtherClusterNode(handShakeKey);
            }
            PrintWriter out = response.getWriter();
            response.setContentType("text/html");
            out.println(message);
            out.close();
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
    }

    /**
     * This verifies key in other cluster nodes.
     * @param handShakeKey
     * @return String
     */
    private String verifyKeyInOtherClusterNode(String handShakeKey) {
        String message = FAILED;
        try{
            // The node name is the text between the first and second underscore; for example,
            // "abc_node2_x" gives "node2". A key without an underscore throws here, and the method
            // returns FAILED.
            String nodeName = handShakeKey.split("_")[1];
            HashMap data = ClusterUtil.constructData("VERIFY_HS_KEY");
            data.put("HS_KEY", handShakeKey);
            // Sends the request to that one node only and reads RESPONSE_DATA from its
            // deserialized reply. Any send or decode error is logged and leaves the result as
            // FAILED.
            Message msg = ClusterManager.getInstance().sendMessage(data, ClusterManager.getInstance().getAddress(nodeName), 5000);
            message = (String) SerializationUtil.deserailize(msg.getBuffer()).get("RESPONSE_DATA");
        } catch (Exception e) {
            out.log(Level.INFO, "", e);
        }
        return message;
    }
}
