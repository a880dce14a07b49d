/*
 * Handles the browser's return from a Duo second-factor prompt. It finds the user either from a
 * logged-in session or from the attributes of a pending two-factor login. It then copies the
 * returned state and code into the session's Duo JSON object and replies with a script that closes
 * the popup.
 */
package com.calvodex.ads.fw.authentication.twofactor;

import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class DuoCallbackServlet extends HttpServlet {

    private static Logger logger = Logger.getLogger("ADSLogger");

    /**
     * Stores the Duo callback state and code in the session's Duo properties
     * and closes the popup window.
     *
     * @param request
     * @param response
     * @throws ServletException
     * @throws IOException
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
        	String loginName = null;
			String domainName = null;
            // getSession() creates a session when none exists, so for a fresh one duoProps and
            // every identity attribute read below are null.
            HttpSession session = request.getSession();
            JSONObject duoProps = (JSONObject)session.getAttribute("TFA_DUO_AUTHENTICATOR");
			// A full login session holds a numeric login id; without it, the identity comes from
			// attributes set during the pending two-factor login.
			if(session.getAttribute("ADS_SESSION_LOGIN_ID") != null){
				Long loginId = (Long) session.getAttribute("ADS_SESSION_LOGIN_ID");
				Properties prop = CommonUtil.getUserDetails(loginId);
				loginName = prop.getProperty("NAME");
				domainName = prop.getProperty("DOMAINNAME");
			}
			else{
				loginName = (String) session.getAttribute("TFA_LOGIN_NAME");
				domainName = (String) session.getAttribute("TFA_DOMAIN_NAME");
			}
			// A missing name or domain throws into the catch below, which only logs, so duoProps
			// stays unchanged and no closing script is written.
			if(loginName == null || domainName == null){
				throw new Exception("ads.restapi.error.tech_mgmt.user_not_authorized");
			}
            if(duoProps != null){
                // The session's JSON object is changed in place, so later readers of
                // TFA_DUO_AUTHENTICATOR see the flag and the parameters exactly as sent, including
                // null for an absent parameter.
                duoProps.put("IS_DUO_CALLBACK_RECEIVED",true);
                duoProps.put("DUO_SESSION_STATE_RECEIVED",request.getParameter("state"));
                duoProps.put("DUO_CODE",request.getParameter("duo_code"));
            }
            else{
                logger.log(Level.SEVERE, "Exception in DuoCallback : DuoProps is null");
            }
			response.setContentType("text/html");
			// The script closes the window only when another window opened it, so a direct visit
			// shows an empty page.
			String html = "<script>";
			html = html+"if(window.opener!=null)";
			html = html+"window.close();";
			html = html+"</script>";			
			PrintWriter PW = null;
			PW = response.getWriter();
            PW.write(html);
            PW.close();
      } catch (Exception e) {
          logger.log(Level.SEVERE, "Exception in DuoCallback : ", e);
      }
    }
}
