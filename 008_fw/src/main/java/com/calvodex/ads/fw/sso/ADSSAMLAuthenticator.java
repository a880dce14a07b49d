/*
 * Authenticates a user who signed in through a SAML identity provider, using the inherited
 * loginName, domainName, serviceName, request and session fields. When the product parameters name
 * no product authentication class, it first checks the session's SAML status and the asserted user
 * name. It then resolves the domain from that name, searches the directory for exactly one
 * matching account, and checks that account's state before marking the session as a SAML login.
 * Otherwise the decision is handed to the named product class. Failures surface as a
 * LoginException that carries a message key.
 */
package com.calvodex.ads.fw.sso;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.authentication.ADSAuthenticator;
import com.calvodex.ads.fw.authentication.ADSAuthenticatorUtil;
import com.calvodex.ads.fw.authentication.ADSProductAuthenticator;
import com.calvodex.ads.fw.authentication.UserUtil;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.iamapps.handler.sso.idpauth.SAMLIDPAuthHandler;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.StrUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.login.LoginException;

import org.json.JSONArray;
import org.json.JSONObject;

public class ADSSAMLAuthenticator extends ADSAuthenticator
{
    protected static Logger logger = Logger.getLogger("ADSLogger");

    public ADSSAMLAuthenticator()
    {
    }

    /**
     * Seeds the inherited login and domain names; authenticate overwrites both with the values
     * resolved from the directory.
     */
    public ADSSAMLAuthenticator(String loginName, String domainName)
    {
        super.loginName = loginName;
        super.domainName = domainName;
    }

    @Override
    public boolean authenticate() throws LoginException
    {
        // Any exception is turned into a LoginException below, so the method returns true, the
        // product authentication class's result, or throws.
        boolean result = false;
        String errMsg = null;
        try
        {
            Long productId = CommonUtil.getProductId();
            JSONObject prodAuthApi = CommonUtil.getProductParamValue(productId);
            String productAuthClass = prodAuthApi.optString("PRODUCT_AUTHENTICATION_CLASS",null);
            if(productAuthClass == null ){
                // Reset first so that a failed attempt leaves the session marked as not SAML; only
                // the success path at the end sets it to true.
                request.getSession().setAttribute("IS_LOGIN_VIA_SAML", "false");
                String domainFlatName = null;
                // A non-empty statusMessage in the session ends the login at once, with that text
                // as the exception message.
                String samlErrorMsg = (String) request.getSession().getAttribute("statusMessage");
                if (samlErrorMsg != null && !"".equals(samlErrorMsg))
                {
                    throw new LoginException(samlErrorMsg);
                }
                // The domain comes only from the name the identity provider asserted, never from the request.
                domainName = null;
                String samlusername = (String) session.getAttribute("SAML_USER_NAME");
                // The submitted name must exactly equal the stored SAML_USER_NAME, including case;
                // a missing or empty stored name also fails.
                if (!(!StrUtil.isEmpty(samlusername) && samlusername.equals(loginName)))
                {
                    throw new LoginException("ads.login.statmsg_invalid_loginname_pwd");
                }
                boolean isSamlEnabled = SAMLIDPAuthHandler.isSAMLEnabled();
                if (!isSamlEnabled)
                {
                   throw new LoginException("ads.admin.saml.sso_is_disabled");
                }
                // Parsed with a null domain, so any domain part comes from the login name itself;
                // the result supplies domainName, loginName and domainType.
                JSONObject userLoginDetails = StrUtil.parseUserCredential(domainName, loginName);

                domainName = userLoginDetails.optString("domainName", "");
                // An unknown domain is dropped and the original login name is kept, so the search
                // below falls back to every configured domain.
                if (!ADSDomainHandler.checkDomainExists(domainName))
                {
                    domainName = null;
                }
                else
                {
                    loginName = userLoginDetails.optString("loginName", null);
                }

                // A name of domainType sam whose domain is not configured fails here instead of
                // being tried in the all-domain search.
                if (userLoginDetails.optString("domainType", "").equals("sam") && domainName == null)
                {
                    throw new LoginException("ads_admin_no_domain_configured");
                }

                ///// Fetch Domains List based on domain Type
               String ldapQuery = "";
                JSONArray domainList = new JSONArray();

                // With a known domain only that domain is searched, by samAccountName; without
                // one, the configured login attributes are matched in every domain, and a missing
                // attribute list fails the login.
                if (domainName != null)
                {
                    ldapQuery = ADSNativeHandler.createUserSearchQuery(loginName, new ArrayList<String>(Arrays.asList("samAccountName")));
                    domainList.put(new JSONObject().put("DOMAIN_NAME", domainName));
                }
                else
                {
                    if (CommonUtil.getLoginAttributes() == null)
                    {
                        throw new LoginException("ads_admin_no_domain_configured");
                    }
                    ldapQuery = ADSNativeHandler.createUserSearchQuery(loginName, CommonUtil.getLoginAttributes());
                    domainList = ADSDomainHandler.getAllDomainDetails();
                }

                Properties p;
                boolean isUserExist = false;
                // Attributes fetched for the matched account, which are then passed to
                // UserUtil.isValidUserAccount for the account checks.
                ArrayList<String> attributeList = new ArrayList<String>(Arrays.asList("sAMAccountName", "pwdLastSet", "logonHours", "lockoutTime", "lockoutDuration", "accountExpires", "userAccountControl", "msDS-ResultantPSO"));
                List userDetails = new ArrayList();
                // Domains are searched in list order and the first one with a hit wins; a search
                // that throws is only printed, and userDetails keeps its earlier empty or null
                // value, so the loop moves on.
                for (int i = 0; i < domainList.length(); i++)
                {
                    String domain = domainList.getJSONObject(i).optString("DOMAIN_NAME", null);
                    if (domain != null)
                    {
                        Properties domainProperties = ADSDomainHandler.getDomainCredentialValues(domain);
                        try
                        {
                            userDetails = ADSNativeHandler.getObjectsWithOutListener(domainProperties, domainProperties.getProperty("DEFAULT_NAMING_CONTEXT"), attributeList, ldapQuery);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }

                    }
                    if (userDetails != null && userDetails.size() != 0)
                    {
                        // Two or more entries in one domain are ambiguous and reject the login
                        // instead of picking one.
                        if (userDetails.size() > 1)
                        {
                            throw new LoginException("ads_admin_multiple_account_matched");
                        }

                        p = (Properties) userDetails.get(0);
                        // The directory's sAMAccountName replaces the submitted name, so the
                        // account lookup below uses it even when another attribute matched.
                        loginName = ((ArrayList<String>) p.get("sAMAccountName")).get(0);
                        domainName = domain;
                        UserUtil.isValidUserAccount(p, domainName);
                        isUserExist = true;
                        break;
                    }
                }

                // Null here means the all-domain search found no match, which is reported as no
                // domain configured rather than as a missing account.
                if (domainName == null)
                {
                    throw new LoginException("ads_admin_no_domain_configured");
                }

                // Reached when a known domain was searched but held no matching account.
                if (!isUserExist)
                {
                    throw new LoginException("ads.login.authentication_error_no_such_account_configured_for_the_user");
                }
                DataObject accountDobj = null;
                try
                {
                    // A lookup failure is only logged; without an account record the disabled
                    // check is skipped and the login still succeeds.
                    accountDobj = AuthDBUtil.getAccountDO(loginName, serviceName,  domainName);

                }
                catch (Exception e)
                {
                    logger.log(Level.INFO, "Error in getting Account DataObject : " + e.getMessage());
                }

                if (accountDobj != null && !accountDobj.isEmpty())
                {
                    // Its return value is ignored, so it blocks the login only by throwing.
                    ADSAuthenticatorUtil.isUserDisabled(accountDobj);
                }
                request.getSession().setAttribute("IS_LOGIN_VIA_SAML", "true");
                result = true;
            }
            else
            {
                //Product Specific SAML Authentication getting dispatched to corresponding class
                Class classToInvoke = Class.forName(productAuthClass);
                // newInstance needs a public no-argument constructor; a missing class or a failed
                // cast becomes a LoginException below.
                ADSProductAuthenticator adsProductAuthenticator = (ADSProductAuthenticator) classToInvoke.newInstance();
                // A false result or an exception from the product class blocks the login.
                result = adsProductAuthenticator.isValidToLogin(loginName, domainName);
            }
        }
        catch (Exception e)
        {
            // The message is the exception's own message, else its cause's localized message, else
            // the generic invalid-login key; for example the ads_admin_multiple_account_matched
            // LoginException above is rethrown with the same key.
            errMsg = e.getMessage() != null ? e.getMessage() : (e.getCause() != null ? e.getCause().getLocalizedMessage() : null);
            errMsg = errMsg == null ? "ads.login.common.error.invalid_login" : errMsg;
            logger.log(Level.INFO, "Error Occured in Authenticating User : " + e.getMessage());
            throw new LoginException(errMsg);
        }
        return result;
    }
}
