/*
 * Checks a user who arrives through SAML single sign-on before the login is allowed. Unless a
 * product authentication class is configured, it refuses the login if a SAML error is pending in
 * the session, if the login name differs from the name the identity provider asserted, or if SAML
 * is off. It then looks the user up in Active Directory, in one named domain or across every
 * allowed domain, and checks the account. Every failure leaves with a LoginException, and the
 * session flag IS_LOGIN_VIA_SAML turns true only after all checks pass.
 */
package com.calvodex.ads.fw.sso;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.authentication.ADSAuthenticator;
import com.calvodex.ads.fw.authentication.ADSAuthenticatorUtil;
import com.calvodex.ads.fw.authentication.ADSProductAuthenticator;
import com.calvodex.ads.fw.authentication.UserUtil;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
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

public class ADSSAMLAuthenticator extends ADSAuthenticator{
    protected static Logger logger = Logger.getLogger("ADSLogger");

    public ADSSAMLAuthenticator(){}
    
    /**
     * Stores the name and domain in inherited fields; authenticate later overwrites domainName.
     */
    public ADSSAMLAuthenticator(String loginName,String domainName){
		this.loginName = loginName;
		this.domainName = domainName;
	}
    
    @Override
	public boolean authenticate() throws LoginException{
		boolean result = false;
		String errMsg = null;
		
		try{
			Long productId = CommonUtil.getProductId();
	    	JSONObject prodAuthApi = CommonUtil.getProductParamValue(productId);
	    	String productAuthClass = prodAuthApi.has("PRODUCT_AUTHENTICATION_CLASS")?prodAuthApi.getString("PRODUCT_AUTHENTICATION_CLASS"):null;
	    	if(productAuthClass == null){
	    	    // The flag is reset first, so a failed attempt leaves it false.
	    	    request.getSession().setAttribute("IS_LOGIN_VIA_SAML", "false");
				ADSResourceBundle rb = I18N.getInstance().getBundle(request);
				String domainFlatName = null;
				String samlErrorMsg = (String)request.getSession().getAttribute("statusMessage");
				if((samlErrorMsg != null) && (!"".equals(samlErrorMsg))){
					throw new LoginException(samlErrorMsg);
				}
				// The domain comes only from the name the identity provider asserted, never from the request.
				domainName = null;
				String samlusername = (String)session.getAttribute("SAML_USER_NAME");
				//To prevent user login other than IDP login 
				if (!samlusername.equals(loginName)) {
				    throw new LoginException(rb.getString("ads.login.statmsg_invalid_loginname_pwd"));
				}
				//SAML validations against IDP Response
				boolean isSamlEnabled = SAMLIDPAuthHandler.isSAMLEnabled();
				if(!isSamlEnabled){
					throw new LoginException(rb.getString("ads.admin.saml.sso_is_disabled"));
				}
				// The parsed result decides the domain: a domain that does not exist is dropped,
				// and only a known domain lets the parsed login name replace loginName.
				JSONObject userLoginDetails = StrUtil.parseUserCredential(domainName, loginName);
				domainName =  userLoginDetails.optString("domainName","");
				if(!ADSDomainHandler.checkDomainExists(domainName)){
					domainName = null;
				}
				else {
					loginName =userLoginDetails.getString("loginName");
				}
				// A name of domainType sam needs a domain, so without one the login stops here.
				if(userLoginDetails.optString("domainType","").equals("sam") && domainName == null){
    				throw new LoginException("ads_admin_no_domain_configured");
    			}
				else {
    				String ldapQuery = "";
    				JSONArray domainList = new JSONArray();
    				// With a domain, the search is by sAMAccountName in that domain alone; without
    				// one, it uses the configured login attributes across all allowed domains.
    				if(domainName != null){
    					ldapQuery = ADSNativeHandler.createUserSearchQuery(loginName, new ArrayList<String>(Arrays.asList("samAccountName")));
    					domainList.put(new JSONObject().put("DOMAIN_NAME", domainName));
    				}
    				else{
    					if(CommonUtil.getLoginAttributes() == null){
        					throw new LoginException("ads_admin_no_domain_configured");
        				}
    					ldapQuery = ADSNativeHandler.createUserSearchQuery(loginName, CommonUtil.getLoginAttributes());
            			domainList = ADSDomainHandler.getAllowedDomainsList();
    				}
        			boolean isUserExist = false;
        			ArrayList<String> attributeList = new ArrayList<String>(Arrays.asList("sAMAccountName","pwdLastSet","logonHours","lockoutTime","lockoutDuration","accountExpires","userAccountControl","msDS-ResultantPSO"));
        			List userDetails = new ArrayList();
        			// Domains are searched in list order, and the first one with any match ends
        			// the loop; two or more matches in that domain fail the login rather than
        			// picking one.
        			for(int i=0;i<domainList.length();i++){
        				String domain = domainList.getJSONObject(i).getString("DOMAIN_NAME");
        				Properties domainProperties = ADSDomainHandler.getDomainCredentialValues(domain);
        				userDetails = ADSNativeHandler.getObjectsWithOutListener(domainProperties, domainProperties.getProperty("DEFAULT_NAMING_CONTEXT"), attributeList, ldapQuery);
        				if(userDetails != null && userDetails.size() != 0){
        					if(userDetails.size() > 1){
        						throw new LoginException("ads_admin_multiple_account_matched");
        					}
        					Properties p = (Properties)userDetails.get(0);
        					// The directory's sAMAccountName and the matching domain replace the
        					// typed values for the account lookup below.
        					loginName = ((ArrayList<String>)p.get("sAMAccountName")).get(0);
        					domainName = domain;
        					UserUtil.isValidUserAccount(p,domainName);
        					isUserExist = true;
        					break;
        				}
        				//go ahead and search domain
        			}
        			// In the all-domains case domainName is set only by a match, so null here
        			// means no domain held the user; with a named domain and no match, the next
        			// check fails instead.
        			if(domainName == null){
        				throw new LoginException("ads_admin_no_domain_configured");
        			}
        			if(! isUserExist){
        				//throw invalid login name validation
        				throw new LoginException("ads.login.authentication_error_no_such_account_configured_for_the_user");
        			}
        			DataObject accountDobj = null;
        			// A lookup failure is only logged, and the disabled check then runs only when
        			// an account record was found.
        			try{
        				accountDobj = AuthDBUtil.getAccountDO(loginName,serviceName,domainName);
        			}
        			catch(Exception e){
                        logger.log(Level.INFO,"Error in getting Account DataObject : "+ e.getMessage());
        			}
        			if(accountDobj != null && !accountDobj.isEmpty()){
        				ADSAuthenticatorUtil.isUserDisabled(accountDobj);
        			}
    			}
	    	    request.getSession().setAttribute("IS_LOGIN_VIA_SAML", "true");
	    	    result = true;
	    	}
	    	else{
				// The product class is loaded by name and must have a public no-argument
				// constructor and implement ADSProductAuthenticator.
				Class classToInvoke = Class.forName(productAuthClass);
				ADSProductAuthenticator adsProductAuthenticator = (ADSProductAuthenticator) classToInvoke.newInstance();
				result = adsProductAuthenticator.isValidToLogin(loginName, domainName);
	    	}
		} catch(Exception e){
			// Every exception, including the LoginExceptions above, is rethrown as a new
			// LoginException carrying its message, else the cause's message, else a generic
			// invalid-login key.
			errMsg = e.getMessage() != null ? e.getMessage() : (e.getCause() != null ? e.getCause().getLocalizedMessage() : null);
			errMsg = errMsg == null ? "ads.login.common.error.invalid_login" : errMsg;
			logger.log(Level.INFO,"Error Occured in Authenticating User : "+ e.getMessage());
			throw new LoginException(errMsg);
		}
		// Reaching here returns true for a completed SAML login, or the product authenticator's
		// result.
	 	return result;
	}
    
}
