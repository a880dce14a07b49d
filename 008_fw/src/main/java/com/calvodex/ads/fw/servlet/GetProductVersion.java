/*
 * Answers a POST with the product version, but only after an authentication gate. doPost first
 * calls isUserAuthenticated, which either returns quietly or throws an Exception whose message is
 * the JSON text of an error object. Only when it returns does GetProductVersionAPI write the
 * response. On any failure, doPost parses that message back into JSON and replies with either the
 * whole object or just its ERROR_CODE. Requests with a non-empty USERNAME are checked as
 * super-admin credentials; requests without one must come from the same host and must not be
 * forwarded.
 */
package com.calvodex.ads.fw.servlet;

import com.calvodex.ads.fw.authentication.ADSProductAuthenticator;
import com.calvodex.ads.fw.integration.GetProductVersionAPI;
import com.calvodex.ads.fw.onpremise.util.ProxyUtil;
import com.calvodex.ads.fw.util.ADSErrorHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class GetProductVersion extends HttpServlet
{
    private static Logger out = Logger.getLogger("ADSLogger");
    
	/** Handles the HTTP <code>POST</code> method.
     * Returns the version of the current product.
     * @param request servlet request
     * @param response servlet response
     */
    @Override
    public void doPost(HttpServletRequest request,HttpServletResponse response) throws ServletException, IOException 
    {
        JSONObject result = new JSONObject();
	try
	{
        	// These are read here only to pick the error reply format; isUserAuthenticated reads
        	// the request parameters again on its own.
        	String userName = request.getParameter("USERNAME");
        	String password = request.getParameter("PASSWORD");
            try
            {
                isUserAuthenticated(request);
                GetProductVersionAPI.getInstance().getProductVersion(request,response);
            }
            catch (Exception ex)
            {
                // When both credentials were sent, the caller gets the full error object as JSON;
                // otherwise only the ERROR_CODE string is sent as text, which is null when the
                // object has no such key.
                if (userName != null && password != null)
                {
                    JSONObject error = new JSONObject(ex.getMessage());
                    CommonUtil.setResponseJSON(response,error);
                }
                else
                {
                    String errorCode = new JSONObject(ex.getMessage()).optString("ERROR_CODE",null);
                    CommonUtil.setResponseText(response,errorCode);
                }
            }
	}
	catch(Exception e)
	{
            // Reached when the error reply itself fails, for example when the exception message is
            // not JSON text; the failure is logged and this method writes nothing more.
            out.log(Level.INFO,  " ", e);
	}
    }

    /**
     * Returns normally when the caller is allowed; otherwise it throws with an ADSErrorHandler
     * error object serialized as the message, in the form doPost expects.
     */
    private static void isUserAuthenticated(HttpServletRequest request) throws Exception {
        String userName = request.getParameter("USERNAME");
        String clientHost = request.getRemoteAddr();
        if(userName != null && !userName.equalsIgnoreCase("")) {
            String password = request.getParameter("PASSWORD");
            String domainName = CommonUtil.getApplicationDomainName();
            // The domain is replaced by the domainName parameter only when isProductUser is
            // present and does not parse as true, e.g. "false" or "abc"; a value of "TRUE" keeps
            // the application domain.
            if(request.getParameter("isProductUser") != null && !Boolean.parseBoolean(request.getParameter("isProductUser"))) {
                domainName = request.getParameter("domainName");
            }
            String authenticatorClass = CommonUtil.getProductParamValue("PRODUCT_AUTHENTICATION_CLASS");
            // The class named by PRODUCT_AUTHENTICATION_CLASS is created through its no-arg
            // constructor and must be an ADSProductAuthenticator; a lookup or cast failure is
            // thrown on to doPost.
            ADSProductAuthenticator authenticator = authenticatorClass == null ? new ADSProductAuthenticator() : (ADSProductAuthenticator)Class.forName(authenticatorClass).newInstance();
            if( !authenticator.isSuperAdmin(userName, password, domainName, false) ) {
                throw new Exception(ADSErrorHandler.getErrorObject("00004000").toString());
            }
        }
        else {
            // Without a user name, access is allowed only when the client address is the same host
            // and the request was not forwarded through a proxy.
            if(!CommonUtil.isSameHost(clientHost) || ProxyUtil.isForwardedRequest(request)){
                throw new Exception(ADSErrorHandler.getErrorObject("00007").toString());
            }
        }

	}
   
}
