/*
 * Serves the password-policy admin screen. getPswdPolicy and savePswdPolicy both check the caller
 * against the password-policy action id first, and both answer in JSON; a caller who fails the
 * check gets only an isAuthorized false flag. Reading builds a PasswordPolicy, loads its stored
 * details and returns them serialized. Saving builds a policy from the PwdPolicyJson parameter,
 * initializes and persists it, and then appends a sample password to the localized save message.
 * The sample comes from a policy reloaded from storage, and instances are shared through a lazily
 * created singleton.
 */
package com.adventnet.sym.adsm.common.webclient.admin;

import com.adventnet.sym.adsm.common.server.admin.PasswordPolicy;
import com.adventnet.sym.adsm.common.server.admin.constants.AdminConfigConstants;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.security.PasswordGenerator;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

public class CustomizePassword extends DispatchAction {

    /**
     * Declared volatile so that the double-checked lock in getInstance hands other threads a fully
     * constructed instance.
     */
    private static volatile CustomizePassword instance = null;
    public static CustomizePassword getInstance() {
        if (instance == null) {
            synchronized (CustomizePassword.class) {
                if (instance == null) {
                    instance = new CustomizePassword();
                }
            }
        }
        return instance;
    }
	/**
	 * Generates a sample password as per the current password policy and
	 * formats it with the resource
	 * 'admp.admin.custom_settgs.pwd_policy.statmsg.sample_password'
	 */

	public String generateSamplePassword(
			AdventNetResourceBundle adventNetResourceBundle) throws Exception {
		// A new policy loaded from storage, so the sample follows whatever was saved last,
		// including a save made just before this call by savePswdPolicy.
		PasswordPolicy pwdPolicy = new PasswordPolicy();
		pwdPolicy.setPolicyDetails();

		String password = PasswordGenerator.generatePassword(pwdPolicy,
				adventNetResourceBundle);

		return MessageFormat
				.format(
						adventNetResourceBundle
								.getString("admp.admin.custom_settgs.pwd_policy.statmsg.sample_password"),
						password);

	}
	
	public void getPswdPolicy(HttpServletRequest request,HttpServletResponse response) throws Exception {
		try {
			JSONObject responseObj = new JSONObject();
			Locale locale = request.getLocale();
			// The bundle returned here is not kept, and no localized text goes into this response.
			ResourceBundleMgr.getInstance().getBundle(locale);
			if(!ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.PASSWORD_POLICY_ACTION_ID)){
				responseObj.put("isAuthorized",false);
			}else{
				responseObj.put("isAuthorized",true);
				PasswordPolicy policy = new PasswordPolicy();
				policy.setPolicyDetails();
				JSONObject json = policy.serializeToJsonObject();
				responseObj.put("pswdPolicy", json);
			}
			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print(responseObj.toString());
			writer.close();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public void savePswdPolicy(HttpServletRequest request,HttpServletResponse response) throws Exception {
		Locale locale = request.getLocale();
		// The bundle is fetched before the try block so that the catch branch can still localize
		// its error message.
		AdventNetResourceBundle adventNetResourceBundle = ResourceBundleMgr.getInstance().getBundle(locale);
		JSONObject responseObj = new JSONObject();
		try {
			if(!ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.PASSWORD_POLICY_ACTION_ID)){
				responseObj.put("isAuthorized", false);
				response.setContentType("application/json");
				ClientUtil.writeJSONResponse(response, responseObj);
				return;
			}
			String jsonString = request.getParameter("PwdPolicyJson");
			PasswordPolicy policy = new PasswordPolicy(jsonString);
			policy.init();
			String message = policy.savePolicyDetails(adventNetResourceBundle);
			// The sample is generated after savePolicyDetails, so it reflects the new policy; if
			// either step throws, the catch sends status error with the localized failure text
			// instead.
			String samplePwdText = generateSamplePassword(adventNetResourceBundle);
			responseObj.put("status", "success");
			responseObj.put("message",message+" "+samplePwdText);
			ClientUtil.writeJSONResponse(response, responseObj);
		} catch (Exception e) {
			responseObj.put("status", "error");
			responseObj.put("message",adventNetResourceBundle.getString("admp.admin.custom_settgs.pwd_policy.statmsg.error_occured_while_saving_policy"));
			ClientUtil.writeJSONResponse(response, responseObj);
			e.printStackTrace();
		}
	}

}
