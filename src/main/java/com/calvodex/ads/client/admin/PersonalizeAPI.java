/*
 * Serves the personalize page as a singleton. Each method puts the settings and a localized
 * sSTATUS or eSTATUS message on the request as attributes. Every method returns the view name
 * "personalizeSettings", which then renders those attributes.
 */
package com.calvodex.ads.client.admin;

import com.calvodex.ads.fw.authentication.mickey.ChangePasswordHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.server.admin.PersonalizeHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class PersonalizeAPI {

	
	//Creating Generic Logger
		private Logger logger = Logger.getLogger("ADSLogger");

		private static volatile PersonalizeAPI instance = null;
		private PersonalizeAPI(){}

		/**
		 * This uses double-checked locking on the class, with the volatile field so a fully built
		 * instance is published to other threads.
		 */
		public static PersonalizeAPI getInstance(){
			if(instance == null){
				synchronized(PersonalizeAPI.class){
					if(instance == null){
						instance = new PersonalizeAPI();
					}
				}
			}
			return instance;
		}
		
		/*
		 * Fetching Data from the database
		 */
		public String unspecified(HttpServletRequest request,HttpServletResponse response){
			try{
				// If loading fails, no personalizeSettings attribute is set, but the same view is
				// still returned.
				JSONObject outPutJSON = PersonalizeHandler.getPersonalizeSettings(request);
				request.setAttribute("personalizeSettings",outPutJSON);
			}
			catch(Exception e){
				logger.log(Level.INFO,"Exception in PersonalizeAPI  : "+e.getMessage());
			}
			return "personalizeSettings";
		}
		
		/**
		 * <p>Sending updated password details to the PersonalizeHandler</p>
		 * 
		 */
		public String changePassword(HttpServletRequest request,HttpServletResponse response) throws Exception
		{
			// These two calls sit outside the try, so a failure loading settings or the bundle is
			// thrown out of changePassword rather than shown as eSTATUS.
			JSONObject outPutJSON  =PersonalizeHandler.getPersonalizeSettings(request);	
			ADSResourceBundle rb = I18N.getInstance().getBundle(request);
			try{
				String userEnteredOldPassword=request.getParameter("OLD_PASSWORD");
				String userEnteredNewPassword=request.getParameter("NEW_PASSWORD");
				// Both passwords must be non-null and non-empty. If either is blank, nothing
				// changes and no status attribute is set.
				if((userEnteredOldPassword!=null && !userEnteredOldPassword.equals(""))&&(userEnteredNewPassword!=null && !userEnteredNewPassword.equals("")))
				{
		        	  	ChangePasswordHandler.changePassword(userEnteredOldPassword, userEnteredNewPassword);
		        	  	request.setAttribute("sSTATUS", rb.getString("ads.admin.personalize.message.success"));
				}
			}
			catch(Exception ex)
			{
			String message=ex.getMessage();
			// This exact message is mapped to its own localized text; any other error shows the
			// generic failure plus the raw message. A null message gets the generic failure.
			if("Old password specified does not match".equalsIgnoreCase(message))
				request.setAttribute("eSTATUS",rb.getString("ads.admin.personalize.message.fail.old.password.doesnt.match"));
			else
				request.setAttribute("eSTATUS", rb.getString("ads.admin.personalize.message.fail")+" "+ex.getMessage());
			logger.log(Level.INFO,"Exception in PersonalizeAPI  : "+ex.getMessage());
			}
			request.setAttribute("personalizeSettings", outPutJSON);
			// selSTab tells the returned view to open on the change-password tab.
			request.setAttribute("selSTab", "CHANGE_PWD");
			return "personalizeSettings";
		}

		public String restoreDefaults(HttpServletRequest request,HttpServletResponse response) throws Exception
		{
			ADSResourceBundle rb = I18N.getInstance().getBundle(request);
			try {
				// The session attribute is removed only after the defaults are written. If
				// updateDefaultSettings throws, it stays in the session.
				PersonalizeHandler.updateDefaultSettings (request);
				HttpSession session = request.getSession();
				session.removeAttribute("AAA_SYSTEM_SETTINGS");
				JSONObject outPutJSON =PersonalizeHandler.getPersonalizeSettings (request);
				request.setAttribute("sSTATUS", rb.getString("ads.admin.personalize.message.success"));
				request.setAttribute("personalizeSettings", outPutJSON);
			}
			catch (Exception e) {
				// On failure, personalizeSettings is not set, so the view gets only the error
				// message.
				request.setAttribute("eSTATUS", rb.getString("ads.admin.personalize.message.fail"));
				logger.log(Level.INFO,"Exception in PersonalizeAPI  : "+e.getMessage());
			}
			
			return "personalizeSettings";
		}

}
