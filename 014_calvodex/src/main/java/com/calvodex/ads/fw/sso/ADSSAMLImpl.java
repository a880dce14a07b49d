/*
 * Supplies the default SAMLInterface hooks: logout ends the HTTP session, the access URL comes
 * from the product data provider, and getSAMLLoginURL asks the identity provider handler for a
 * login redirect.
 */
package com.calvodex.ads.fw.sso;

import com.calvodex.ads.fw.iamapps.handler.sso.idpauth.SAMLIDPAuthHandler;
import com.calvodex.ads.fw.iamapps.interfaces.SAMLInterface;
import com.calvodex.ads.fw.util.ADSObjectBuilder;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class ADSSAMLImpl implements SAMLInterface{

	protected static Logger logger = Logger.getLogger("ADSLogger");
    public static final Long LOGIN_AUTH_MODE_BIT = 1L;

	@Override
	public void logout(HttpServletRequest request, HttpServletResponse response){

		try{
			// With no existing session, getSession(false) returns null, and the resulting
			// exception is only logged.
			HttpSession session = request.getSession(false);
			session.invalidate();
		}
		catch(Exception e){
			logger.log(Level.INFO,"Error in Invalidating Server  : " + e.getMessage());
		}
		
	}

	@Override
	public void samlMFADispatch(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws Exception {
	}

	@Override
	public String getProductAccessUrl() {
        String accessUrl = "";
		try{
			// On failure the empty string is returned, so callers that build URLs from it get only
			// the path.
			accessUrl = ADSObjectBuilder.getInstance().getProductDataProviderImpl().getProductAccessUrl(true);
		}
		catch(Exception e){
            logger.log(Level.INFO,"Error in Getting ProductAccess Url : "+ e.getMessage());
        }
		return accessUrl;
	}

    /**
     * Returns null when anything fails, since the exception is only printed.
     */
    public static String getSAMLLoginURL(HttpServletRequest request, Long authConfigId) {
        String samlRedirectUrl = null;
        try  {
            String accessUrl = new ADSSAMLImpl().getProductAccessUrl();
            // The relay state is the access URL, then the login path, then /LOGIN_AUTH.
            String relayState = accessUrl + SAMLIDPAuthHandler.getAuthParamValue("AUTH_LOGIN_URL");
            relayState += "/" + "LOGIN_AUTH";
            JSONObject samlRequestProps = SAMLIDPAuthHandler.getIDPLoginUrl(LOGIN_AUTH_MODE_BIT, accessUrl, authConfigId, relayState);
            // The SAML request ID is stored in the session keyed by the access URL string itself,
            // so reading it back needs that same URL.
            request.getSession().setAttribute(accessUrl, samlRequestProps.getString("IDP_SAML_REQUEST_ID"));
            samlRedirectUrl = samlRequestProps.getString("SAML_REDIRECT_URL");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return samlRedirectUrl;
    }
	
}
