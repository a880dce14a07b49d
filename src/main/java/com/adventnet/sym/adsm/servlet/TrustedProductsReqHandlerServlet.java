/*
 * Serves POST requests whose path, once the context path is removed, contains GetADGroupListPage.
 * For the one accepted product name, it reflectively calls a static
 * getGroupList(HttpServletRequest) on a report API class. It stores the result's JSON string as
 * the RESPONSE request attribute and forwards to a JSP that lists the groups. Any other product
 * gets a JSON status 0 with a not-authorized message.
 */
package com.adventnet.sym.adsm.servlet;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.serverapi.ADObject;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.URLDecoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class TrustedProductsReqHandlerServlet extends HttpServlet
{
	
	@Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
		String requestURI= request.getRequestURI();
		String contextPath= request.getContextPath();
		// replaceFirst treats the context path as a regular expression; an empty root context
		// matches at the start and leaves the URI unchanged.
		requestURI= requestURI.replaceFirst(contextPath, "");
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);

		// Requests on other paths fall through and receive an empty response.
		if(requestURI.contains("GetADGroupListPage"))
		{
			try
			{
				String productName= URLDecoder.decode(request.getParameter("PRODUCT_NAME"),"UTF-8");
				if(productName!=null && productName.equals("CalvoDex PAM360"))
				{
					Class className = Class.forName("com.adventnet.sym.adsm.clientapi.mgmt.MReportAPIcall");
					Method getActionIdMethod = className.getMethod("getGroupList", new Class[]{HttpServletRequest.class});
					// The target is null because the method is invoked as a static method; its
					// result must be an ADObject or the cast throws.
					ADObject responseObj= (ADObject)getActionIdMethod.invoke(null, request);
					request.setAttribute("RESPONSE", responseObj.toJSONString());
					request.getRequestDispatcher("/jsp/integration/pmp/ListADGroups.jsp").forward(request, response);
				}
				else
				{
					JSONObject resultObj= new JSONObject();
					resultObj.put("status", "0");
					resultObj.put("statusMessage", rb.getString("admp.restapi.error.api_not_authorized"));
					PrintWriter out = response.getWriter();
					response.setContentType("text/html");
					out.println(resultObj.toString());
					out.close();
				}
			}
			catch (Exception ex)
			{
				// Failures are only logged, and nothing is written to the response.
				ex.printStackTrace();
			}
		}
    }
}
