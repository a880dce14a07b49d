/*
 * Struts dispatch action for the support page. It shows the page when no method is named. Its
 * createLog method compresses the server logs into an archive folder under the server.dir system
 * property and writes either the result CompressLogFiles returns or a localised failure text
 * straight into the response body.
 */
package com.calvodex.ads.client.common;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.util.CompressLogFiles;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

public class SupportAction extends DispatchAction{

	
	public ActionForward unspecified(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		return mapping.findForward("support");
	}
	
	public ActionForward createLog(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		ADSResourceBundle rb = I18N.getInstance().getBundle(request);
		
		String homeDir = System.getProperty("server.dir");
		String supportFile=null;
		// The archive folder is built with backslash separators under the server home directory.
		String zipDir = homeDir+"\\logs\\archive";
		supportFile = CompressLogFiles.compress(homeDir,zipDir);
		if(supportFile!=null) {
			response.getWriter().write(supportFile);
		} else {
			response.getWriter().write(rb.getString("ads.common.text.fail"));
		}
		
		// Returning null tells Struts the response body is already written, so no page forward
		// follows.
		return null;
	}

}
