/*
 * Picks the current step of a multi-factor login and includes that step's page into the response
 * for users who are not yet authenticated. The factor configuration is loaded once per session
 * from ADSAuthenticatorUtil and cached under MULTI_FACTOR_AUTH as a map keyed by Long factor id. A
 * "login_status" request attribute containing FACTOR_AUTH~ decides which factor is current;
 * otherwise the util derives it from the cached map. The chosen factor's AUTHDO_LIST is exposed as
 * CURRENT_AUTHDOS for the included page.
 */
package com.calvodex.ads.fw.authentication;

import java.io.IOException;
import java.security.Principal;
import java.util.List;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class ADSAuthenticatorServlet extends HttpServlet
{
    private static final long serialVersionUID = 1L;
    private static Logger logger = Logger.getLogger("ADSLogger");
    
    @Override
    public void init(ServletConfig config) throws ServletException{
    }

    public void service(HttpServletRequest request, HttpServletResponse response)throws ServletException,IOException{
        try{
            HttpSession session = request.getSession();          
            Principal principal = request.getUserPrincipal();
            TreeMap<Long,JSONObject> multiFactorAuth = null;
            // Later requests in the same session reuse the cached map instead of reading the
            // configuration again.
            if(session.getAttribute("MULTI_FACTOR_AUTH") == null){
                multiFactorAuth = ADSAuthenticatorUtil.getMultiFactorConfig();
                session.setAttribute("MULTI_FACTOR_AUTH", multiFactorAuth);
            }
            else{
                multiFactorAuth = (TreeMap)session.getAttribute("MULTI_FACTOR_AUTH");
            }
            Long currentAuthFactor = null;
            String login_status = request.getAttribute("login_status") != null ? (String)request.getAttribute("login_status") : null;  
            // The attribute is removed once read, so the included page no longer sees it.
            if(login_status != null && login_status.contains("FACTOR_AUTH~")){
            	currentAuthFactor = ADSAuthenticatorUtil.getCurrentAuthFactor(login_status);
            	request.removeAttribute("login_status");
            }else{
            	currentAuthFactor = ADSAuthenticatorUtil.getCurrentAuthFactor(multiFactorAuth);
            }
            JSONObject currentFactor = multiFactorAuth.get(currentAuthFactor);
            List<ADSAuthDO> authDOs = (List<ADSAuthDO>) currentFactor.get("AUTHDO_LIST");
            request.setAttribute("CURRENT_AUTHDOS", authDOs);
            // With several entries for the factor, the first entry's redirect URL is used; with
            // exactly one, its config URL is used instead.
            String redirectUrl = authDOs.get(0).getRedirectURL();
            if(authDOs.size() == 1){
                redirectUrl = authDOs.get(0).getConfigURL();
            }
            // Only requests with no authenticated principal get the factor page included, and its
            // URL is also stored as includedURL for that page.
            if(principal == null && currentAuthFactor != null){
                RequestDispatcher rd = null;  
                request.setAttribute("includedURL", redirectUrl);
                rd = request.getRequestDispatcher(redirectUrl);
                response.setContentType("text/html");
                rd.include(request, response);
            }
        }
        catch(ServletException se){
            throw se;
        }
        catch(IOException ioexp){
            throw ioexp;
        }
        catch (Exception e){
            logger.log(Level.INFO, "", e);
        }
    } 
    
    @Override
    public void destroy(){
       
    } 
}
