/*
 * Struts dispatch action that fetches reseller details for a country from a configured remote
 * service, optionally recording a lead first. Both request handlers share one flow. For operation
 * "add" they start an AddLeadDetails thread, which saves the country as CURRENT_COUNTRY and posts
 * the lead as XML. For other operations they read the saved CURRENT_COUNTRY, so a country must
 * have been stored earlier. They then call getPartnerDetails and expose Resellers_Details, either
 * as request attributes for a forward page or as a JSON response. The lead post runs in the
 * background, so the lookup neither waits for it nor sees its result.
 */
package com.calvodex.ads.fw.license;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.roboupdate.RoboUpdateUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.StrUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class PartnerDetailsAction extends DispatchAction
{
	private static Logger logger = Logger.getLogger("ADSLogger");

	/**
	 * Appends raw=true and a Country criterion to the configured view URL, URL-encoding the
	 * country as UTF-8, so "New Zealand" becomes Country==New+Zealand. The reply is URI-decoded.
	 * Any failure, including a null country, gives the literal "Error", which both handlers test
	 * for.
	 */
	public String getPartnerDetails(String country) {
		String result = "";
		try {
			String url = CommonUtil.getProductParamValue("VIEW_LEAD_RESELLER_URL");
			result = RoboUpdateUtil.processCreatorURL(url + "&raw=true&criteria=(Country==" + URLEncoder.encode(country, "UTF-8") + ")");
			result = StrUtil.decodeURIComponent(result);
		} catch (Exception e) {
			result = "Error";
			logger.log(Level.SEVERE, "Exception in Viewing record:" + e.toString());
		}
		return result;
	}

	public ActionForward addLeadDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		try
		{
			String name = request.getParameter("Name");
			String email = request.getParameter("Email");
			String country = request.getParameter("Country");
			String baseBuildLanguage = request.getParameter("baseBuildLanguage");
			String operation = request.getParameter("operation");
			String forwardPage = request.getParameter("forwardPage");
			JSONArray resellerDetailsArray = new JSONArray();
			// A missing operation parameter throws here and ends in the outer catch, which returns
			// null. For "add", the country from the request is used for the lookup at once, even
			// before the background thread has saved it.
			if (operation.equalsIgnoreCase("add")) {
				AddLeadDetails action = new AddLeadDetails(name, email, country, baseBuildLanguage);
				action.start();
			} else {
				// With no saved country there is nothing to look up, so no forward is returned.
				country = CommonUtil.getProductParamValue("CURRENT_COUNTRY");
				if ((country == null) || (country.isEmpty())) {
					return null;
				}
			}
			String res = getPartnerDetails(country);
			String errorMsg = "";
			if (res.equals("Error")) {
				errorMsg = "Connectiviy Error";
			} else {
				// The decoded reply must be a JSON object holding a Resellers_Details array;
				// otherwise the exception is caught below and null is returned.
				JSONObject resellerObj = new JSONObject(res);
				resellerDetailsArray = resellerObj.getJSONArray("Resellers_Details");
			}
			request.setAttribute("Resellers_Details", resellerDetailsArray);
			request.setAttribute("Country", country);
			request.setAttribute("errorMsg", errorMsg);
			return mapping.findForward(forwardPage);
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "Exception in adding record: " + e.toString());
		}
		return null;
	}

	/**
	 * Updates each reseller in place, replacing its Address string with an array of lines. CRLF is
	 * tried first in the pattern, so "1 Main St\r\nTown" gives two lines, not three. A reseller
	 * without Address makes split fail; the catch stops the loop, leaving earlier resellers
	 * converted.
	 */
	public void getResellerDetails(JSONArray resellerDetails) {
		try {
			for (int i = 0; i < resellerDetails.length(); i++) {
				JSONObject reseller = (JSONObject)resellerDetails.get(i);
				JSONArray addrArray = new JSONArray();
				String address = reseller.optString("Address", null);
				String[] lines = address.split("\\r\\n|\\n|\\r");
				for (int j = 0; j < lines.length; j++) {
					addrArray.put(lines[j]);
				}
				reseller.put("Address", addrArray);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * JSON variant of addLeadDetails that also splits addresses into lines. It writes the response
	 * directly and returns null. With no saved country it writes an empty object, and on an
	 * exception it writes nothing.
	 */
	public ActionForward getLeadDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		try
		{
			JSONObject responseObj = new JSONObject();
			String name = request.getParameter("Name");
			String email = request.getParameter("Email");
			String country = request.getParameter("Country");
			String baseBuildLanguage = request.getParameter("baseBuildLanguage");
			String operation = request.getParameter("operation");
			JSONArray resellerDetailsArray = new JSONArray();

			if (operation.equalsIgnoreCase("add")) {
				AddLeadDetails action = new AddLeadDetails(name, email, country, baseBuildLanguage);
				action.start();
			} else {
				country = CommonUtil.getProductParamValue("CURRENT_COUNTRY");
				if ((country == null) || (country.isEmpty())) {
					CommonUtil.setResponseJSON(response, responseObj.toString());
					return null;
				}
			}
			String res = getPartnerDetails(country);
			String errorMsg = "";
			if (res.equals("Error")) {
				errorMsg = "Connectiviy Error";
			} else {
				JSONObject resellerObj = new JSONObject(res);
				resellerDetailsArray = resellerObj.getJSONArray("Resellers_Details");
				getResellerDetails(resellerDetailsArray);
			}
			responseObj.put("Resellers_Details", resellerDetailsArray);
			responseObj.put("Country", country);
			responseObj.put("errorMsg", errorMsg);
			CommonUtil.setResponseJSON(response, responseObj.toString());
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in adding record: " + e.toString());
		}
		return null;
	}

	// Escapes user-supplied text before it is embedded in the XML request body.
	private static String escapeXml(String value) {
		// The ampersand is replaced first so entities made by later replacements are not escaped
		// again: "a<b" gives "a&lt;b", not "a&amp;lt;b".
		if (value == null) {
			return null;
		}
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}

	/**
	 * Holds the form values captured on the request thread; run does the slow work off that
	 * thread.
	 */
	class AddLeadDetails extends Thread
	{
		String name = "";
		String email = "";
		String country = "";
		String baseBuildLanguage = "";

		public AddLeadDetails(String name, String email, String country, String baseBuildLanguage) {
			this.name = name;
			this.email = email;
			this.country = country;
			this.baseBuildLanguage = baseBuildLanguage;
		}

		/**
		 * Reads license details, saves the country, builds one add record, posts it as the
		 * multipart field XMLString to ADD_LEAD_RESELLER_URL, and logs whether the first reply
		 * line contains "Success". Every error is only logged.
		 */
		public void run()
		{
			try {
				ADSResourceBundle rb = I18N.getInstance().getBundle(Locale.getDefault());
				JSONObject licenseDetails = LicenseManager.getLicenseDetails();
				String toAddress = licenseDetails.optString("LICENSE_MAIL_ID", "");
				// LICENSE_TYPE holds a resource key, so the localized text for the default locale
				// is what gets sent.
				String LicenseType = rb.getString(licenseDetails.optString("LICENSE_TYPE", null));
				String buildNo = licenseDetails.optString("BUILD_NO", null);
				String productId = String.valueOf(CommonUtil.getProductId());
				// Saved before the post, so the country is kept for later non-add requests even
				// when the post fails.
				CommonUtil.setProductParamValue(productId, "CURRENT_COUNTRY", this.country);
				String url = CommonUtil.getProductParamValue("ADD_LEAD_RESELLER_URL");
				String text = "<ZohoCreator><applicationlist><application name='leads-from-resellers'><formlist><form name='Leads_Details'>";
				// Name, Email, Country and BuildLanguage go through escapeXml so quotes and angle
				// brackets cannot break the record; Phone is always sent empty.
				text = text + "<add><field name='Name'><value>" + escapeXml(name) + "</value></field><field name='Email'><value>" + escapeXml(this.email) + "</value></field><field name='Phone'><value></value></field><field name='Country'><value>" + escapeXml(this.country) + "</value></field><field name='Build_Number'><value>" + buildNo + "</value></field><field name='BuildLanguage'><value>" + escapeXml(this.baseBuildLanguage) + "</value></field><field name='LicenseType'><value>" + LicenseType + "</value></field><field name='LicenseEmail'><value>" + toAddress + "</value></field></add>";
				text = text + "</form></formlist></application></applicationlist></ZohoCreator>";

				MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
				entity.addPart("XMLString", StringBody.create(text, "text/plain", Charset.forName("UTF-8")));
				HttpPost docsPost = new HttpPost();
				docsPost.setEntity(entity);
				URI uriObject = new URI(url);
				docsPost.setURI(uriObject);

				DefaultHttpClient httpClient = new DefaultHttpClient();
				PartnerDetailsAction.logger.log(Level.INFO, "after httpclient");
				HttpResponse httpResponse = httpClient.execute(docsPost);
				PartnerDetailsAction.logger.log(Level.INFO, "after execute");
				InputStream is = httpResponse.getEntity().getContent();
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				// Only the first line of the reply is checked; an empty body gives null, and the
				// exception from contains is logged below.
				String result = br.readLine();
				PartnerDetailsAction.logger.log(Level.INFO, "  Result:  " + result);
				if (result.contains("Success"))
					PartnerDetailsAction.logger.log(Level.INFO, "Success After Adding entry in Lead details");
				else
					PartnerDetailsAction.logger.log(Level.INFO, "Failed After Adding entry in Lead details");
			}
			catch (Exception e) {
				PartnerDetailsAction.logger.log(Level.SEVERE, "Exception in adding record: " + e.toString());
			}
		}
	}
}
