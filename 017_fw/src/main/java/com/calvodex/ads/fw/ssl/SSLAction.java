/*
 * Struts DispatchAction handlers for the SSL admin tool. Both copy the same nine request
 * parameters into a settings JSONObject, storing CITY as LOCALITY, pass it to SSLGenerationTool
 * and write a JSON reply to the response. Each value in the tool's result is treated as a
 * resource-bundle key and replaced by its localised text before writing. findForward(null) is
 * returned because the reply has already been written to the response.
 */
package com.calvodex.ads.fw.ssl;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;

import java.util.Iterator;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

public class SSLAction extends DispatchAction{

private static Logger out = Logger.getLogger("ADSLogger");
	
	public SSLAction()
	{
	}
	
	public ActionForward generateCSR(ActionMapping actionmapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		ADSResourceBundle rb=I18N.getInstance().getBundle(request);
		JSONObject status = new JSONObject();
		JSONObject sslSettings = new JSONObject();
		try
		{
			// Absent parameters come back as null, and org.json put with a null value removes the
			// key, so missing fields do not appear in sslSettings.
			sslSettings.put("COMMON_NAME", request.getParameter("COMMON_NAME"));
			sslSettings.put("OU", request.getParameter("OU"));
			sslSettings.put("ORGANIZATION", request.getParameter("ORGANIZATION"));
			sslSettings.put("LOCALITY", request.getParameter("CITY"));
			sslSettings.put("STATE", request.getParameter("STATE"));
			sslSettings.put("COUNTRY_CODE", request.getParameter("COUNTRY_CODE"));
			sslSettings.put("PASSWORD", request.getParameter("PASSWORD"));
			sslSettings.put("VALIDITY", request.getParameter("VALIDITY"));
			sslSettings.put("KEY_LENGTH", request.getParameter("KEY_LENGTH"));
			JSONObject jStatus= SSLGenerationTool.createCSR(sslSettings);
			// Result keys are kept as they are and only the values are localised. For example, a
			// value that names a bundle key becomes that message's text under the same key.
			Iterator it = jStatus.keys();
			while(it.hasNext())
			{
				String key = (String)it.next(); 
				status.put(key ,rb.getString(jStatus.getString(key)));
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// If a result value has no bundle entry, getString throws and control lands here.
			// Entries already added stay in status, and eSTATUS is added beside them.
			status.put("eSTATUS",rb.getString("ads.admin.ssl_tool.csr_generation_failed"));
		}
		response.getWriter().write(status.toString());
		return actionmapping.findForward(null);
	}
	
	public ActionForward applySelfSignedCertificate(ActionMapping actionmapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		ADSResourceBundle rb=I18N.getInstance().getBundle(request);
		JSONObject status = new JSONObject();
		JSONObject sslSettings = new JSONObject();
		try
		{
			sslSettings.put("COMMON_NAME", request.getParameter("COMMON_NAME"));
			sslSettings.put("OU", request.getParameter("OU"));
			sslSettings.put("ORGANIZATION", request.getParameter("ORGANIZATION"));
			sslSettings.put("LOCALITY", request.getParameter("CITY"));
			sslSettings.put("STATE", request.getParameter("STATE"));
			sslSettings.put("COUNTRY_CODE", request.getParameter("COUNTRY_CODE"));
			sslSettings.put("PASSWORD", request.getParameter("PASSWORD"));
			sslSettings.put("VALIDITY", request.getParameter("VALIDITY"));
			sslSettings.put("KEY_LENGTH", request.getParameter("KEY_LENGTH"));
			JSONObject jStatus= SSLGenerationTool.applySelfSignedCertificate(sslSettings);
			Iterator it = jStatus.keys();
			while(it.hasNext())
			{
				String key = (String)it.next(); 
				status.put(key ,rb.getString(jStatus.getString(key)));
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// This is the same failure path as in generateCSR, using the self-signed certificate
			// message key as it is spelled.
			status.put("eSTATUS",rb.getString("ads.admin.ssl_tool.apply_selfsigned_certificate_falied"));
		}
		response.getWriter().write(status.toString());
		return actionmapping.findForward(null);
	}

}
