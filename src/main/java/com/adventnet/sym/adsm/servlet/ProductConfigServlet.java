/*
 * Handles a GET by returning a fixed, HTML-encoded status message. When CommonUtil.isDemo()
 * reports demo mode the message is a disabled-in-demo notice, and otherwise it is a success text.
 * No setting is read or changed here.
 */
package com.adventnet.sym.adsm.servlet;

import com.adventnet.sym.adsm.common.server.security.ADMPEncoder;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ProductConfigServlet extends HttpServlet {
    
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{
        try
        {
            String message = null;
            if(CommonUtil.isDemo()){
                message = "This option is disabled in online demo.";
            }else
            {
                message = "Successfully Configured.";
            }
            PrintWriter out = response.getWriter();
            response.setContentType("text/html");
            // The message is HTML-encoded before it is written because the response is sent as
            // text/html.
            out.println(ADMPEncoder.encodeHTML(message));
            out.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
}
