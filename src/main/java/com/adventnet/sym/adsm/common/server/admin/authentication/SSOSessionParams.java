/*
 * Before handing each request to the next valve, this Tomcat valve stores the request URL and
 * query string in the session, creating a session if none exists, so later SSO handling can read
 * the page originally asked for.
 */
package com.adventnet.sym.adsm.common.server.admin.authentication;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpSession;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.ValveBase;

public class SSOSessionParams extends ValveBase{
    public void invoke(Request request, Response response) throws IOException, ServletException{
        /*
         * Add the current initial URL and query string as session attributes for SSO
         */

        HttpSession session=request.getSession(true);
        if(session!=null){
            session.setAttribute("initialURL",request.getRequestURL());
            session.setAttribute("initialParams",request.getQueryString());

        }

        // Passing the request on is required, or the pipeline would stop here.
        getNext().invoke(request, response);
    }
}
