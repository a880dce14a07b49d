/*
 * Serves one fixed HTML page by forwarding every request, whatever its HTTP method, to the path in
 * the servlet's html-location init parameter. Errors while looking up or forwarding are logged and
 * answered with status 404.
 */
package com.calvodex.ads.fw.common.servlet;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HtmlRenderingServlet extends HttpServlet
{
    private static final Logger LOGGER = Logger.getLogger(HtmlRenderingServlet.class.getName());

    @Override
    protected void service(HttpServletRequest request,
    HttpServletResponse response)
    {
        try 
        {

            // Set before forwarding; the forwarded resource can still replace it.
            response.setContentType("text/html");
            String htmlLocation = getServletConfig().getInitParameter("html-location");            
            RequestDispatcher rd = request.getRequestDispatcher(htmlLocation);
            rd.forward(request, response);

        } 
        catch (Exception exception) 
        {
            LOGGER.log(Level.SEVERE, "Exception while executing HtmlRenderingServlet.service ", exception);
            // Has no effect if the forward already committed the response.
            response.setStatus(404);
        }
        
    }
}
