/*
 * Provides the SAML interface's session logout and product access URL, and builds the identity
 * provider redirect that starts a SAML login. getSAMLLoginURL uses getProductAccessUrl both to
 * build the relay state and as the session attribute name under which it stores the SAML request
 * ID, so both depend on the same URL. Each method catches its own exceptions and falls back to an
 * empty string, null or no action.
 */
package com.calvodex.ads.fw.sso;

import com.calvodex.ads.fw.iamapps.handler.sso.idpauth.SAMLIDPAuthHandler;
import com.calvodex.ads.fw.iamapps.interfaces.SAMLInterface;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class ADSSAMLImpl implements SAMLInterface
{
    protected static Logger logger = Logger.getLogger("ADSLogger");
    /**
     * Passed to SAMLIDPAuthHandler.getIDPLoginUrl as the login mode.
     */
    public static final Long LOGIN_AUTH_MODE_BIT  = 1L;
    @Override
    public void logout(HttpServletRequest request, HttpServletResponse response)
    {
        try
        {
            // getSession(false) returns null when no session exists; the resulting exception is
            // caught and logged, so logout does not throw.
            HttpSession session = request.getSession(false);
            session.invalidate();
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, "Error in Invalidating Server  : " + e.getMessage());
        }
    }

    @Override
    public void samlMFADispatch(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws Exception
    {

    }

    @Override
    public String getProductAccessUrl()
    {
        String accessUrl ="";
        try
        {
            // A configured SAML_CUSTOM_URL makes the custom server URL take precedence over the
            // product's own access URL; any failure returns the empty string.
            if(CommonUtil.getProductParamValue("SAML_CUSTOM_URL") != null)
            {
                JSONObject customUrlProps =SAMLIDPAuthHandler.getCustomServerUrl();
                accessUrl=customUrlProps.optString("serverURL");
            }
            else
            {
                accessUrl = ADSObjectBuilder.getInstance().getProductDataProviderImpl().getProductAccessUrl(false);
            }
        }
        catch (Exception e){
            logger.log(Level.INFO, "Error in Getting ProductAccess Url : " + e.getMessage());
        }
        return  accessUrl;
    }

    public static String getSAMLLoginURL(HttpServletRequest request, Long authConfigId){
        String samlRedirectUrl = null;

        try
        {
            String accessUrl =  new ADSSAMLImpl().getProductAccessUrl();
            // The relay state is the access URL, then AUTH_LOGIN_URL, then /LOGIN_AUTH; for access
            // URL A and path P it is A + P + /LOGIN_AUTH.
            String relayState = accessUrl +SAMLIDPAuthHandler.getAuthParamValue("AUTH_LOGIN_URL");
            relayState = relayState +"/LOGIN_AUTH";
            JSONObject samlRequestProps = SAMLIDPAuthHandler.getIDPLoginUrl(LOGIN_AUTH_MODE_BIT, accessUrl, authConfigId, relayState);
            // The access URL itself is the attribute name, so the session holds one pending
            // request ID per URL and a new login request replaces it.
            request.getSession().setAttribute(accessUrl, samlRequestProps.optString("IDP_SAML_REQUEST_ID",null));
            samlRedirectUrl = samlRequestProps.optString("SAML_REDIRECT_URL",null);
        }
        catch (Exception e)
        {
            // On failure null is returned, as it is when the provider result has no
            // SAML_REDIRECT_URL.
            e.printStackTrace();
        }

        return samlRedirectUrl;
    }


}
