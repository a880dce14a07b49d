/*
 * Handles GET and POST the same way by reading the session's SAML_RELAY_STATE and returning part
 * of it under initialRequestURL.
 */
package com.adventnet.sym.adsm.common.webclient.admin.authentication;

import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Returns the initial request URL taken from the SAML relay state as JSON and clears the relay state.
 */
public class ADMPSAMLSessionParams extends HttpServlet {

    private static Logger logger = Logger.getLogger(ADMPSAMLSessionParams.class.getName());

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doPost(request, response);
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String relayState = (String) request.getSession().getAttribute("SAML_RELAY_STATE");
        logger.log(Level.INFO, "Relay State Value = " + relayState);
        String initURL = "";

        // A null or empty relay state yields an empty URL; otherwise the 9 skipped characters are
        // the length of "samlLogin", so "/app/samlLogin/home" gives "/home".
        if (!"".equals(relayState) && relayState != null) {
            initURL = relayState.substring((relayState.indexOf("samlLogin") + 9));
        }

        try {
            JSONObject responseObj = new JSONObject();
            responseObj.put("initialRequestURL", initURL);
            // The relay state is emptied before the reply is written, so a later request in the
            // same session gets an empty URL.
            request.getSession().setAttribute("SAML_RELAY_STATE", "");
            ClientUtil.writeJSONResponse(response, responseObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
