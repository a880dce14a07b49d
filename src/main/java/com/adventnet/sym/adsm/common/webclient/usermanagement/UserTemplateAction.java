/*
 * Builds a preview of user naming formats by formatting localized sample name parts with the
 * format ids sent in the request, and returns the result as JSON. getFormatExample derives the
 * logon name first, then the sam and full names from it. It stores each result in the shared value
 * table so the final requested format can draw on the earlier ones. The class is used through a
 * lazily created singleton.
 */
package com.adventnet.sym.adsm.common.webclient.usermanagement;

import com.adventnet.sym.adsm.common.server.admin.constants.AdminConfigConstants;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.webclient.formats.FormatClientUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class UserTemplateAction extends UserAction{	

	/**
	 * volatile lets the double-checked locking in getInstance publish a fully constructed object
	 * to other threads.
	 */
	private static volatile UserTemplateAction instance = null;


	public static UserTemplateAction getInstance() {
		if (instance == null) {
			synchronized (UserTemplateAction.class) {
				// The second null check inside the lock stops two threads that both saw null from
				// each creating an instance.
				if (instance == null) {
					instance = new UserTemplateAction();
				}
			}
		}
		return instance;
	}

	/**
	 * Expects domainName and numeric parameters formatId, param1 (logon format), param2 (sam
	 * format) and param3 (full-name format); a zero for param2 or param3 means the logon name is
	 * reused as is.
	 */
	public void getFormatExample(HttpServletRequest req, HttpServletResponse res) throws Exception  {
		try {
			Locale locale = req.getLocale();
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
			String formatId = "";
        	String domainName = "";
        	String logonNameFormat = "", samNameFormat ="", fullNameFormat= "";
     		Long formatIdLong = 0L, logonNameFormatLong = 0L, samNameFormatLong= 0L, fullNameFormatLong = 0L;
        	JSONObject responseObj = new JSONObject();
        	// Unauthorized callers receive {"isAuthorized":false}, and no example is computed.
        	if (!ClientAuthorizationUtil.isAuthorized(req, AdminConfigConstants.NAMING_FORMATS_ACTION_ID)) {
        		responseObj.put("isAuthorized", false);
        		res.setContentType("application/json");
				ClientUtil.writeJSONResponse(res, responseObj);
				return;
        	}
        	formatId = req.getParameter("formatId");
        	// Long.parseLong throws on a missing or non-numeric value, which ends in the catch
        	// below with no response body.
        	formatIdLong = Long.parseLong(formatId);
        	domainName = req.getParameter("domainName");
        	logonNameFormat = req.getParameter("param1");
        	logonNameFormatLong = Long.parseLong(logonNameFormat);
        	samNameFormat = req.getParameter("param2");
        	samNameFormatLong = Long.parseLong(samNameFormat);
        	fullNameFormat = req.getParameter("param3");
        	fullNameFormatLong = Long.parseLong(fullNameFormat);
        	String formattedName = "";
        	 // Sample attribute values keyed by attribute id, passed as the source values to every
        	 // getFormattedName call.
        	 Hashtable hashtable = new Hashtable();
        	 hashtable.put(new Integer(1001),rb.getString("admp.mgmt.user_mgmt.cre_template.text.example_first_name"));
        	 hashtable.put(new Integer(1003),rb.getString("admp.mgmt.user_mgmt.cre_template.text.example_intial"));
        	 hashtable.put(new Integer(1002),rb.getString("admp.mgmt.user_mgmt.cre_template.text.example_last_name"));
        	 hashtable.put(new Integer(1041),rb.getString("admp.mgmt.user_mgmt.cre_template.text.example_mail"));
        	 String logonName = "";
        	 logonName = FormatClientUtil.getFormattedName(logonNameFormatLong, hashtable, domainName, "", new ArrayList());
        	 // The logon name goes under 1006 so the sam format can use it; the same key is
        	 // overwritten by the sam name afterwards.
        	 hashtable.put(new Integer(1006), logonName);
        	 String samName = "";
        	 
        	 if(samNameFormatLong.equals(0L))
        	 {
        		 samName = logonName;
        	 } else {
        		 samName = FormatClientUtil.getFormattedName(samNameFormatLong, hashtable, domainName, logonName, new ArrayList());
        	 }
        	 hashtable.put(new Integer(1006),samName);
        	 String fullName = "";
        	 if(fullNameFormatLong.equals(0L))
        	 {
        		 fullName = logonName;
        	 } else {
        		 fullName = FormatClientUtil.getFormattedName(fullNameFormatLong, hashtable, domainName, logonName, new ArrayList());
        	 }
        	 // Storing the full name under 1013 makes it available to the final format.
        	 hashtable.put(new Integer(1013),fullName);
        	 // A zero formatId falls back to the logon format. For example, formatId=0 with
        	 // param1=5 evaluates format 5 again, now with the sam and full names already in the
        	 // table.
        	 if (formatIdLong.equals(0L))
        	 {
        		 formatIdLong = logonNameFormatLong;
        	 }
        	 formattedName = FormatClientUtil.getFormattedName(formatIdLong, hashtable, domainName, logonName, new ArrayList());
        	 
        	 responseObj.put("formattedName", formattedName);
        	 res.setContentType("application/json");
        	 PrintWriter writer = res.getWriter();
        	 writer.print(responseObj.toString());
        	 writer.close();
        	 
		} catch (Exception e) {
			// Errors are only printed, so the client gets an empty response.
			e.printStackTrace();
		}
	}
	

}
