/*
 * Struts dispatch actions for the enrollment page. The default action puts the enrollment link,
 * the stored MDM step and a keystore check into request attributes and forwards to pmConfig.
 * sendMailToUsers parses the posted user GUIDs, calls DeviceEnrollHandler.sendMailToUsers and
 * forwards its JSON reply as RESPONSE to success. Errors are logged and the forward still happens.
 */
package com.calvodex.ads.fw.mobile.mobilemanager.enrollment;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.mobile.mobilemanager.profile.ios.IOSProfileConfigHandler;
import com.calvodex.ads.fw.ssl.CertificateUtil;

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

public class DeviceEnrollment extends DispatchAction {
	private static Logger logger = Logger.getLogger(DeviceEnrollment.class.getName());

	public ActionForward unspecified(final ActionMapping actionMapping, final ActionForm actionForm, final HttpServletRequest request, final HttpServletResponse response) throws Exception {

		try {
			int localPort = request.getLocalPort();
			// getLocalPort gives -1 when the port is unknown, so 0 is passed instead. getUrl uses
			// that port only when no PORT is stored.
			if (localPort == -1) {
				localPort = 0;
			}
			request.setAttribute("URL", DeviceEnrollHandler.getUrl(localPort));
			 request.setAttribute("selected_mdm_step", IOSProfileConfigHandler.getStepfromDB());
			 request.setAttribute("keystoreVerification", Boolean.toString(CertificateUtil.verifyKeystoreID(request.getServerName())));
		} catch (Exception e) {
			logger.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
		}
		return actionMapping.findForward("pmConfig");
	}
	
	public ActionForward sendMailToUsers(final ActionMapping actionMapping, final ActionForm actionForm, final HttpServletRequest request, final HttpServletResponse response) throws Exception {


		
		try {
			final ADSResourceBundle rb = I18N.getInstance().getBundle();
			// userGUID arrives HTML-escaped and must unescape to a JSON array, and each element's
			// toString becomes one GUID.
			final JSONArray jArr = new JSONArray(StringEscapeUtils.unescapeHtml(request.getParameter("userGUID")));
			final String[] userGuids = new String[jArr.length()];
			for (int i = 0; i < jArr.length(); i++) {
				userGuids[i] = jArr.get(i).toString();
			}
			final String domainName = request.getParameter("DOMAIN_NAME");
			// If the handler returns null, toString throws here, so no RESPONSE attribute is set
			// and the page still receives the success forward.
			request.setAttribute("RESPONSE", DeviceEnrollHandler.sendMailToUsers(userGuids, domainName, rb).toString());
		} catch (Exception e) {
			logger.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
		}
		return actionMapping.findForward("success");
	}


}
