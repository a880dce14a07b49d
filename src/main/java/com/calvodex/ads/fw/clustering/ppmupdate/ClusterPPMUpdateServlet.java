/*
 * Answers POST requests with status 200 when an operation parameter is present. Otherwise it
 * answers 400 with a JSON body whose eSTATUS field explains the error. The operation value itself
 * is not otherwise used.
 */
package com.calvodex.ads.fw.clustering.ppmupdate;

import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ClusterPPMUpdateServlet extends HttpServlet
{
    public static final Logger LOGGER = Logger.getLogger("ADSLogger");

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        try
        {
            JSONObject responseJSON = new JSONObject();
            String operation = request.getParameter("operation");

            // A missing parameter gives 400 and the body {"eSTATUS":"Required operation param not
            // found"}.
            if(operation == null)
            {
                LOGGER.log(Level.FINE, "Operation param is null from: ", request.getRemoteAddr());
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                CommonUtil.setResponseText(response,responseJSON.put("eSTATUS","Required operation param not found").toString());
                return;
            }
            // Any non-null value, even an empty string, gets 200 with no body.
            response.setStatus(200);
        }
        catch(Exception e)
        {
            // Any exception is reported as 400 with its message in eSTATUS, and then logged.
            response.setStatus(400);
            CommonUtil.setResponseText(response,new JSONObject().put("eSTATUS",e.getMessage()).toString());
            LOGGER.log(Level.SEVERE,e.getMessage(),e);
        }
    }
}
