/*
 * Handles both GET and POST by running the inherited processRequest and writing the JSON object it
 * returns as the response text. Any exception raised while writing, including one from a null
 * result, is logged at INFO level and not passed on to the container.
 */
package com.adventnet.sym.adsm.common.webclient.integration.oauth2;

import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class OAuthCodeServlet extends OAuthCodeHandler {

    private static Logger logger = Logger.getLogger("APILogger");

    public void doGet(HttpServletRequest request, HttpServletResponse response) {

        // The result is only dereferenced inside the try, so a null from processRequest ends up as
        // a logged NullPointerException.
        JSONObject details = super.processRequest(request, response);
        try {
            CommonUtil.setResponseText(response, details.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, "OAuthCodeServlet:doGet", e);
        }
    }

    /**
     * Same flow as doGet; the declared checked exceptions are never thrown from this body because
     * the only risky call is caught.
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        JSONObject details = super.processRequest(request, response);
        try {
            CommonUtil.setResponseText(response, details.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, "OAuthCodeServlet:doPost", e);
        }
    }
}
