/*
 * Reports whether a product, given by PRODUCT_NAME and PRODUCT_SEQ_ID, is integrated with the
 * current product. Both parameters are passed to IntegrationUtil.isIntegratedProduct, and the
 * boolean result is printed as the text "true" or "false".
 */
package com.calvodex.ads.fw.servlet;

import com.calvodex.ads.fw.util.IntegrationUtil;

import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CheckProductIntegration extends HttpServlet
{
    private static Logger out = Logger.getLogger("ADSLogger");    
    
    /**
     * @param request servlet request
     * @param response servlet response
     * Returns a validation that the passed product is integrated with current product or not.
     */
    @Override
    public void doPost( HttpServletRequest request, HttpServletResponse response )
            throws ServletException
    {
        try
        {
            String productSeqId = request.getParameter("PRODUCT_SEQ_ID");
            String productName = request.getParameter("PRODUCT_NAME");
            boolean isProductIntegrated = IntegrationUtil.isIntegratedProduct( productName ,productSeqId);
            response.setContentType("text/html");
            // This local writer named out hides the static Logger; the catch block still uses the
            // Logger.
            PrintWriter out = response.getWriter();
            out.println( isProductIntegrated );
            out.flush();
        }
        catch (Exception e)
        {
              // Only the exception message is logged, not the stack trace, and no body is written
              // on failure.
              out.log( Level.INFO, " Exception in CheckProductIntegration:"+e.getMessage());
        }
    }
}
