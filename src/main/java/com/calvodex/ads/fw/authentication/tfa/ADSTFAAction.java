/*
 * Serves the two-factor authentication screens as a Struts DispatchAction, where each public
 * method handles one request and the method is chosen by a request parameter named in the mapping.
 * The admin methods change the global and per-mode status, list the modes and save settings
 * through ADSTFAHandler. The login and self-service methods read SESSION_LOGIN_ID from the session
 * and turn it into a USER_ID with CommonUtil.getUserDetails. They then look up a class name for
 * modeName and instantiate it as a TFABaseAuthenticator. Results reach the view as a JSONObject in
 * the RESPONSE_JSON request attribute. When a try block catches an exception, the stack trace is
 * printed and the forward still happens, without the attribute set in that block.
 */
package com.calvodex.ads.fw.authentication.tfa;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

public class ADSTFAAction extends  DispatchAction{
	
	/**
	 * Only forwards to the configuration page; the page gets its data through later requests such
	 * as showSupportedTFAList.
	 */
	public ActionForward showTFAConfigurationPage(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		return mapping.findForward("showTFAConfigurationPage");
		
	}
	
	/**
     * Toggles the global TFA status; the updateStatus parameter holds the current status.
     */
    public ActionForward updateStatus( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception 
    {
    	JSONObject json = new JSONObject();
        ADSResourceBundle rb = I18N.getInstance().getBundle(request);
    	// The parameter must be present, because equals is called on it directly.
    	String updateStatus = request.getParameter("updateStatus");
    	// In demo mode the status is left unchanged and only the notice is returned.
    	if(CommonUtil.isDemo())
    	{
    		json.put("statusMessage", rb.getString("ads.common.text.this_option_disable_for_online_demo"));
    	}
    	else
    	{
        	// The parameter carries the current state, so the stored value is the inverse: "true"
        	// stores FALSE, and "false" or any other value stores TRUE.
        	if(updateStatus.equals("true"))
        	{
        		ADSTFAHandler.setTFAStatus(Boolean.FALSE);
        		json.put("statusMessage", rb.getString("ads.admin.tfa.tfa_successfully_disabled"));
        	}
        	else
        	{
        		ADSTFAHandler.setTFAStatus(Boolean.TRUE);
        		json.put("statusMessage", rb.getString("ads.admin.tfa.tfa_successfully_enabled"));
        	}
    	}
    	// This flag is set on every path, the demo path included, so the view always shows
    	// statusMessage.
    	json.put("setTFAStatusMessage", Boolean.TRUE);
        request.setAttribute("RESPONSE_JSON", json);
        return mapping.findForward("succesDiv");
    }
    
    /**
     * Enables or disables a TFA mode.
     * A mode configured to a technician is not disabled.
     */
    public ActionForward updateTFAModeStatus( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
    	ADSResourceBundle rb = I18N.getInstance().getBundle(request);
    	JSONObject json = new JSONObject();
    	String updateStatus = request.getParameter("updateStatus");
    	String modeId = request.getParameter("modeId");
    	Boolean isSuccess = Boolean.FALSE;
    	// ENABLED means the mode is on now and is to be switched off. That is refused while
    	// isModeConfiguredToTechnician reports the mode in use, and any other value turns the mode
    	// on without a check.
    	if(updateStatus.equals("ENABLED"))
    	{
    		Boolean isModeConfigured = ADSTFAHandler.isModeConfiguredToTechnician(modeId);
    		if(!isModeConfigured)
    		{
    			ADSTFAHandler.updateTFAModeStatus(modeId, Boolean.FALSE);
    			json.put("statusMessage", rb.getString("ads.admin.tfa.tfa_successfully_disabled"));
    			isSuccess = Boolean.TRUE;
    		}
    		else
    		{
    			json.put("statusMessage", rb.getString("ads.admin.tfa.mode_configured_to_tech"));
    		}
    	}
    	else
    	{
    		ADSTFAHandler.updateTFAModeStatus(modeId, Boolean.TRUE);
			json.put("statusMessage", rb.getString("ads.admin.tfa.tfa_successfully_enabled"));
			isSuccess = Boolean.TRUE;
    	}

		// This is TRUE only when the mode's status was actually written, which lets the view tell
		// a refusal apart from a change.
		json.put("UpdateSupportedTFAList", isSuccess);
		json.put("setTFAStatusMessage", Boolean.TRUE);
    	request.setAttribute("RESPONSE_JSON", json);
    	return mapping.findForward("succesDiv");
    }
    
    public ActionForward showSupportedTFAList( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
    	JSONObject json = new JSONObject();
    	// Returns the global flag together with every mode's properties so the list can be drawn
    	// in one response.
    	json.put("isTFAEnabled", ADSTFAHandler.isTFAEnabled());
    	json.put("supportedTFAList", ADSTFAHandler.getTFAPropsList());
    	request.setAttribute("RESPONSE_JSON", json);
    	return mapping.findForward("showTFAList");
    }
    
    /**
     * Saves the TFA mode configuration.
     */
    
    public ActionForward saveTFAConfiguration( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
    	// The handler reads the request itself and builds the whole response, messages included.
    	JSONObject json =  ADSTFAHandler.saveTFASettings(request);
    	request.setAttribute("RESPONSE_JSON", json);
    	return mapping.findForward("succesDiv");
    }
    
    /**
     * Removes the TFA enrollment of the given user, or of all users other than the given id when deleteAll is set.
     */
    public ActionForward deleteTFAEnabledUsers( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    {
    	try
    	{
    		// A missing or non-numeric id throws NumberFormatException here, which is caught
    		// below, so nothing is deleted.
    		Long id = Long.valueOf(request.getParameter("id"));
    		String deleteAll = request.getParameter("deleteAll");
    		// "false", in any letter case, deletes only this user's enrollment and resets that
    		// user's mode status. Any other value deletes every row whose USER_ID is not id. For
    		// example, with rows for users 3, 5 and 9 and id 5, only the row for user 5 is left.
    		if(deleteAll.equalsIgnoreCase("false"))
    		{
    			CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("ADSTFAEnrollment", "USER_ID"), id, QueryConstants.EQUAL));
    			ADSTFAHandler.resetTFAModeStatus(id);
    		}
    		else
    		{
    			CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("ADSTFAEnrollment", "USER_ID"),id, QueryConstants.NOT_EQUAL));
    			// Passes null in place of a user id, because many users are affected.
    			ADSTFAHandler.resetTFAModeStatus(null);
    		}
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    	// Returning null ends the request in Struts without a forward, so the response body stays
    	// empty.
    	return null;
    }
    
    /**
     * Prepares the TFA login page: verification for enrolled users, enrollment with the configured modes otherwise.
     */
    public ActionForward executeMethod( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    {
    	JSONObject json = new JSONObject();
    	// The forward is fixed, so the login page is shown even when the try block fails.
    	String forward =  "loginPage";
    	try
    	{
    		HttpSession session = request.getSession();
        	Long loginId = (Long) session.getAttribute("SESSION_LOGIN_ID");
        	JSONObject tfaUserJson = ADSTFAHandler.getTFAUser(loginId);
        	Properties prop = CommonUtil.getUserDetails(loginId);
        	Long userId = (Long) prop.get("USER_ID");
        	String loginStatus = request.getParameter("loginStatus");
        	// Error details are added only when the login attempt is reported as failed. The
        	// message map is taken from TFABaseAuthenticator for that code.
        	if( loginStatus != null && loginStatus.equalsIgnoreCase("failed"))
        	{
        		String errorcode =request.getParameter("errorcode");
            	json.put("ERROR_CODE", errorcode);
            	json.put("ERROR_JSON", TFABaseAuthenticator.getMessageHash(errorcode));
        	}
        	
        	// A verified user is only checked for a valid cookie for userId. An unverified user
        	// instead gets the user details and the configured modes needed to enroll.
        	if(tfaUserJson.getBoolean("IS_VERIFIED"))
        	{
        		json.put("hasValidCoookie", ADSTFAHandler.isValidCookiePresent(request, userId));
        	}
        	else
        	{
        		json.put("userProp", CommonUtil.getUserDetails(loginId));
        		json.put("configuredTFAArray", ADSTFAHandler.getConfiguredTFAArray());
        	}
        	json.put("tfaUserDetails", tfaUserJson);
        	json.put("IS_VERIFIED", tfaUserJson.getBoolean("IS_VERIFIED"));
    		json.put("IS_FORCE_TFA_ENABLED", ADSTFAHandler.isForceTFAEnabled() );
        	// This is the last step in the try block, so any earlier exception leaves
        	// RESPONSE_JSON unset for loginPage.
        	request.setAttribute("RESPONSE_JSON", json);
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    	return mapping.findForward(forward);
    	
    }
    
    public ActionForward showTFAEnrollment( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    {
    	try
    	{
    		String modeName = request.getParameter("modeName");
    		String className = ADSTFAHandler.getTFAClassName(modeName);
        	// The class must extend TFABaseAuthenticator. Otherwise the cast throws, the exception
        	// is caught, and the page is forwarded without RESPONSE_JSON.
        	TFABaseAuthenticator tfaClassImpl = (TFABaseAuthenticator) CommonUtil.createClassInstance(className);
        	request.setAttribute("RESPONSE_JSON",  tfaClassImpl.getTFAEnrollmentJSON(request));
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
        return mapping.findForward("enrollmentTFA");
    }
    
    public ActionForward enrollAndSendCodeTFA( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    {
    	try
    	{
    		String modeName = request.getParameter("modeName");
    		String className = ADSTFAHandler.getTFAClassName(modeName);
        	TFABaseAuthenticator tfaClassImpl = (TFABaseAuthenticator) CommonUtil.createClassInstance(className);
        	// Same lookup as showTFAEnrollment, but this builds the verification JSON and uses the
        	// same enrollmentTFA forward.
        	request.setAttribute("RESPONSE_JSON",  tfaClassImpl.getTFAVerificationJSON(request));
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
        return mapping.findForward("enrollmentTFA");
    }
    
    /**
     * Validates and saves the user's TFA enrollment when saveTFA is set,
     * otherwise passes the request parameters on to the self-update page.
     */
    public ActionForward showSelfUpdateTFA(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
    	String isSaveTFA = request.getParameter("saveTFA");
    	try
    	{
    		// Only the exact string "true" saves; a missing value or any other value takes the
    		// pass-through branch.
    		if(isSaveTFA !=null && isSaveTFA.equals("true"))
    		{
    			Long loginId = (Long) request.getSession().getAttribute("SESSION_LOGIN_ID");
    			String modeId = request.getParameter("modeId");
    			String modeName = request.getParameter("modeName");
    			String className = ADSTFAHandler.getTFAClassName(modeName);
    			
    			Properties prop = CommonUtil.getUserDetails(loginId);
    			Long userId = (Long) prop.get("USER_ID");
    			TFABaseAuthenticator tfaClassImpl = (TFABaseAuthenticator) CommonUtil.createClassInstance(className);
    			JSONObject responseJson =  tfaClassImpl.validate(userId, request, response, Boolean.TRUE);
    			Boolean isValidCode = Boolean.FALSE;
    			// When the result has no IS_VALID key, nothing is enrolled and TFA_SAVED is not
    			// set.
    			if(responseJson.has("IS_VALID"))
    	        {
    	        	isValidCode = responseJson.getBoolean("IS_VALID");
    	        	if(isValidCode)
    	        	{
    	        		 JSONObject secretjson = TFABaseAuthenticator.getKey(userId);
	       	        	 // The key defaults to an empty string when the stored JSON has no KEY
	       	        	 // entry.
	       	        	 String secretKey = "";
	       	        	 if(secretjson.has("KEY"))
	       	        	 {
	       	        		 secretKey = (String) secretjson.get("KEY");
	       	        	 }
	       	        	 // The mail mode stores VALUE in place of KEY. With org.json, get throws
	       	        	 // if VALUE is absent, and that is caught below before any enrollment.
	       	        	 if(modeName.equals("TFA_MAIL_AUTHENTICATOR"))
	       	        	 {
	       	        	    secretKey =(String) secretjson.get("VALUE");
	       	        	 }
	       	        	 // The user is enrolled with the key first, then the mode is recorded for
	       	        	 // the user; both happen only after a valid code.
	       	        	 ADSTFAHandler.enrollUser(userId, modeId, secretKey);
	       	        	 ADSTFAHandler.enrollTFAMode(userId, modeName);
    	        	}
    	        	// Set whenever IS_VALID is present, even when the code was invalid, so the
    	        	// page cannot use it alone to tell success.
    	        	request.setAttribute("TFA_SAVED", Boolean.TRUE);
    	        }
    		}
    		else
    		{
    			// Without saveTFA, the five request parameters are copied to request attributes so
    			// the self-update page can start the flow.
    			request.setAttribute("apiHostName", request.getParameter("apiHostName"));
    			request.setAttribute("signRequest", request.getParameter("signRequest"));
    			request.setAttribute("post_action", request.getParameter("post_action"));
            	request.setAttribute("modeName", request.getParameter("modeName"));
            	request.setAttribute("modeId", request.getParameter("modeId"));
    		}
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    	return mapping.findForward("showSelfUpdateTFAPage");
    }
    
    /**
     * Enables or disables TFA for the logged-in user; the updateStatus parameter holds the current status.
     */
    public ActionForward updateSelfUpdateTFA(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        ADSResourceBundle rb = I18N.getInstance().getBundle(request);
        HttpSession session = request.getSession();
        Long loginId = (Long) session.getAttribute("SESSION_LOGIN_ID");
        Properties prop = CommonUtil.getUserDetails(loginId);
        Long userId = (Long) prop.get("USER_ID");
    	String updateStatus = request.getParameter("updateStatus");
    	JSONObject json = new JSONObject();
    	// The inverse logic of updateStatus applied to one user: "true" stores FALSE for userId,
    	// and anything else stores TRUE.
    	if(updateStatus.equals("true"))
    	{
    		ADSTFAHandler.updateTFAEnabled(Boolean.FALSE, userId);
    		json.put("statusMessage", rb.getString("ads.admin.tfa.tfa_successfully_disabled"));
    	}
    	else
    	{
    		ADSTFAHandler.updateTFAEnabled(Boolean.TRUE, userId);
    		json.put("statusMessage", rb.getString("ads.admin.tfa.tfa_successfully_enabled"));
    	}
    	json.put("SetTFASelfUpdateStatus", Boolean.TRUE);
    	json.put("RefreshSelfUpdateTFAView", Boolean.TRUE);
    	// USER_ID is returned so the view can refresh that user's entry.
    	json.put("USER_ID", userId);
        request.setAttribute("RESPONSE_JSON", json);
        return mapping.findForward("succesDiv");
    }
    
   /**
    * Returns the TFA profile details of the logged-in user.
    */
   public ActionForward showUserTFADetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
   {
    	
    	try
    	{
    		HttpSession session = request.getSession();
        	Long loginId = (Long) session.getAttribute("SESSION_LOGIN_ID");
        	Properties prop = CommonUtil.getUserDetails(loginId);
            Long userId = (Long) prop.get("USER_ID");
            JSONObject json = new JSONObject();
        	// Gathers the force flag, the user's own flag, the user's details and the configured
        	// modes in one response for the self-service view.
        	json.put("IS_FORCE_TFA_ENABLED", ADSTFAHandler.isForceTFAEnabled());
        	json.put("IS_TFA_ENABLED", ADSTFAHandler.isTFAEnabledUser(userId));
        	json.put("TFA_USER_DETAILS", ADSTFAHandler.getTFAUserDetails(userId));
        	json.put("CONFIGURED_TFA_ARRAY", ADSTFAHandler.getConfiguredTFAArray());
        	request.setAttribute("RESPONSE_JSON", json);
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
        return mapping.findForward("showUserTFADetails");
    }
    
   
   
   public ActionForward showTFASelfEnrollment( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
   {
	   try
	   {
		   String modeName = request.getParameter("modeName");
		   String className = ADSTFAHandler.getTFAClassName(modeName);
		   TFABaseAuthenticator tfaClassImpl = (TFABaseAuthenticator) CommonUtil.createClassInstance(className);
		   // Same class lookup as showTFAEnrollment, but this builds the self-update enrollment
		   // JSON.
		   request.setAttribute("RESPONSE_JSON",  tfaClassImpl.getSelfUpdateEnrollmentJSON(request));
	   }
	   catch(Exception e)
	   {
		   e.printStackTrace();
	   }
       return mapping.findForward("showTFASelfEnrollment");
   }
   
   public ActionForward showTFASelfVerification( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
   {
	   try{
		   String modeName = request.getParameter("modeName");
		   String className = ADSTFAHandler.getTFAClassName(modeName);
		   TFABaseAuthenticator tfaClassImpl = (TFABaseAuthenticator) CommonUtil.createClassInstance(className);
		   // Same lookup as above; the authenticator builds the self-update verification JSON.
		   request.setAttribute("RESPONSE_JSON",  tfaClassImpl.getSelfUpdateVerificationJSON(request));
	   }
	   catch(Exception e)
	   {
		   e.printStackTrace();
	   }
       return mapping.findForward("showTFASelfVerification");
   }
   
   public ActionForward verifySelfUpdateTFA( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
   {
	   try
	   {
		   ADSResourceBundle rb = I18N.getInstance().getBundle(request);
		   HttpSession session = request.getSession();
		   Long loginId = (Long) session.getAttribute("SESSION_LOGIN_ID");
		  
		   JSONObject json = new JSONObject();
		   String modeId = request.getParameter("modeId");
		   String modeName = request.getParameter("modeName");
		   String className =  ADSTFAHandler.getTFAClassName(modeName);
		        
		   Properties prop = CommonUtil.getUserDetails(loginId);
    	   Long userId = (Long) prop.get("USER_ID");
	       
	       TFABaseAuthenticator tfaClassImpl = (TFABaseAuthenticator) CommonUtil.createClassInstance(className);
	       
	       JSONObject responseJson =  tfaClassImpl.validate(userId, request, response, Boolean.TRUE);
	       // Starts with the success message and is replaced below when the code does not
	       // validate.
	       String statusMessage = rb.getString("admp.admin.tfa.tfa_successfully_updated");
	       Boolean isValidCode = Boolean.FALSE;
	       if(responseJson.has("IS_VALID"))
	       {
	        isValidCode = responseJson.getBoolean("IS_VALID");
	        if(isValidCode)
	        {
	             JSONObject secretjson = TFABaseAuthenticator.getKey(userId);
	       	     String secretKey = "";
	       	    if(secretjson.has("KEY"))
	       	    {
	       		 secretKey = (String) secretjson.get("KEY");
	       	    }
	       	    if(modeName.equals("TFA_MAIL_AUTHENTICATOR"))
	       	    {
	       		   secretKey =(String) secretjson.get("VALUE");
	       	    }
		           ADSTFAHandler.enrollUser(userId, modeId, secretKey);
		           ADSTFAHandler.enrollTFAMode(userId, modeName);
		           // Asks the view to refresh only after a successful enrollment; on failure the
		           // key is absent.
		           json.put("RefreshSelfUpdateTFAView", isValidCode);
		           // Deletes ADSTFATrustedBrowser rows whose UNIQUE_ID equals the user id, once
		           // the new enrollment is stored.
		           CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("ADSTFATrustedBrowser", "UNIQUE_ID"),userId, QueryConstants.EQUAL));
	        }
	       }
	       // Covers both an invalid code and a result with no IS_VALID key.
	       if(!isValidCode)
	       {
	    	  statusMessage = rb.getString("ads.authentication.tfa.invalid_code");
	       }
		   json.put("statusMessage", statusMessage);
		   // This mirrors the validation result, unlike updateSelfUpdateTFA, which always sends
		   // TRUE.
		   json.put("SetTFASelfUpdateStatus", isValidCode);
		   json.put("USER_ID", userId);
	       
		   request.setAttribute("RESPONSE_JSON", json);
	    	
	   }
	   catch(Exception e)
	   {
		   e.printStackTrace();
	   }
       return mapping.findForward("succesDiv");
   }
   
   
   public ActionForward deleteTFATrustedBrowsers( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
   {
    	try{
    		Long id = Long.valueOf(request.getParameter("id"));
    		String deleteAll = request.getParameter("deleteAll");
    		// Uses the same split as deleteTFAEnabledUsers: "false" targets only id, and any other
    		// value targets every UNIQUE_ID except id. Here a single delete runs on the chosen
    		// criteria.
    		Criteria c = null;
    		if(deleteAll.equalsIgnoreCase("false"))
    		{
    			c=new Criteria(Column.getColumn("ADSTFATrustedBrowser", "UNIQUE_ID"), id, QueryConstants.EQUAL);
    		}
    		else
    		{
    			c=new Criteria(Column.getColumn("ADSTFATrustedBrowser", "UNIQUE_ID"),id, QueryConstants.NOT_EQUAL);
    		}	
    		CommonUtil.getPersistence().delete(c);
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    	// Returns null, so Struts sends no forward, whether the delete succeeded or failed.
    	return null;
    }
}
