/*
 * Struts dispatch action for device enrollment. Called with no method parameter, it fills request
 * attributes for the pmConfig page: the enrollment URL for the request's local port and the stored
 * MDM setup step. sendMailToUsers turns a JSON list of user GUIDs into an array and passes it,
 * with the domain name, to DeviceEnrollHandler. Both methods catch every exception, log only its
 * stack trace as a warning, and still return their forward, so a failure shows the page without
 * the attributes it would have set.
 */
package com.calvodex.ads.fw.mobile.mobilemanager.enrollment;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.mobile.mobilemanager.profile.ios.IOSProfileConfigHandler;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;

public class DeviceEnrollment extends DispatchAction
{
	
	private static Logger logger = Logger.getLogger(DeviceEnrollment.class.getName());
		
	//Loads the push manager configuration page
	@Override
	public ActionForward unspecified(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		try 
		{
			int localPort = request.getLocalPort();
			if (localPort == -1)
			{
				localPort = 0;
			}
			request.setAttribute("URL",DeviceEnrollHandler.getUrl(request.getLocalPort()));
			request.setAttribute("selected_mdm_step", IOSProfileConfigHandler.getStepfromDB());
			
		}catch(Exception e)
		{
			logger.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
		}
		
		
		return actionMapping.findForward("pmConfig");
	}
	
	//Sends the enrollment mail to the selected users
	public ActionForward sendMailToUsers(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		try
		{
			ADSResourceBundle rb = I18N.getInstance().getBundle(request);
			
			// The parameter arrives HTML-escaped, so entities are decoded before JSON parsing. For
			// example, [&quot;a1&quot;,&quot;b2&quot;] becomes ["a1","b2"], which gives userGuids
			// {"a1", "b2"}.
			JSONArray jArr =	 new JSONArray(StringEscapeUtils.unescapeHtml(request.getParameter("userGUID")));   
			String[] userGuids = new String[jArr.length()];
			for(int i=0;i<jArr.length();i++)
			{
			 // toString lets numeric JSON entries be used as GUID strings too.
			 userGuids[i]=jArr.get(i).toString();
			}
			String domainName = request.getParameter("DOMAIN_NAME");		//Domain the selected users belong to
			// RESPONSE is set only if the handler returns without throwing; otherwise the success
			// view gets no RESPONSE attribute.
			request.setAttribute("RESPONSE", DeviceEnrollHandler.sendMailToUsers(userGuids,domainName,rb).toString());
		}catch(Exception e)
		{
			logger.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
		}
			
		return actionMapping.findForward("success");
	}
	
}
