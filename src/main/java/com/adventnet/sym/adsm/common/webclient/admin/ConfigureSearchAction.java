/*
 * Provides JSON endpoints for the search-profile settings page, always working on profile id 1.
 * getSearchProfileDetails returns the caller's delegated domains, the profile properties, domain
 * and OU data, the attributes of user and contact objects, and a license flag. saveSearchProfile
 * stores the profile properties and, when the profile is enabled, the chosen domains limited to
 * those the caller may manage. Both first check the CONFIGURE_AD_SEARCH_ACTION_ID permission and
 * answer only {"isAuthorized":false} when it is denied.
 */
package com.adventnet.sym.adsm.common.webclient.admin;

import com.adventnet.sym.adsm.common.server.admin.SearchProfileHandler;
import com.adventnet.sym.adsm.common.server.admin.constants.AdminConfigConstants;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigureSearchAction extends DispatchAction {
	
	/**
	 * Shared instance built lazily by getInstance; volatile together with the double-checked lock
	 * means concurrent first calls create only one, though the public constructor still allows
	 * others.
	 */
	private static volatile ConfigureSearchAction instance = null;

	public ConfigureSearchAction() {
		
	}

	public static ConfigureSearchAction getInstance() {

		if (instance == null) {
			synchronized (ConfigureSearchAction.class) {
				if (instance == null) {
					instance = new ConfigureSearchAction();
				}
			}
		}

		return instance;
	}
	
	public void getSearchProfileDetails(HttpServletRequest request, HttpServletResponse response){
		JSONObject responseObj = new JSONObject();
		try{
			// A denied caller gets only the isAuthorized flag and none of the profile data.
			if(!ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.CONFIGURE_AD_SEARCH_ACTION_ID)){
				responseObj.put("isAuthorized", false);
				response.setContentType("application/json");
				ClientUtil.writeJSONResponse(response, responseObj);
				return;
			}
			HttpSession session = request.getSession();
			// The login id and auth object from the session decide which domains are listed as
			// delegated to this user.
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
			if(!ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.CONFIGURE_AD_SEARCH_ACTION_ID)){
				responseObj.put("isAuthorized", false);
			}else{
				responseObj.put("isAuthorized", true);
			}
			ArrayList delegatedDomainList = HDTDomainHandler.getDomainListForUser(loginId, AdminConfigConstants.CONFIGURE_AD_SEARCH_ACTION_ID, authObject);
			responseObj.put("domainList", DomainUtil.getDomainJsonArray(delegatedDomainList));
			JSONObject searchProfileDetails = SearchProfileHandler.getInstance().getSearchProfileProperties(1L);
			JSONObject domainOUs = SearchProfileHandler.getInstance().getSearchDomainDetails(1L);
			responseObj.put("searchProfileDetails", searchProfileDetails);
			responseObj.put("domainData", domainOUs);
			responseObj.put("allObjAttrs", FcJSONUtility.mapToJSONObject(SearchProfileHandler.getInstance().getAllAttributes(new String[]{"user","contact"})));

			// Search is marked disabled only when the product is not a trial edition and the
			// "Employee Search" module is not licensed.
			if (!LicenseMgr.getInstance().isTrailEdition() && !LicenseMgr.getInstance().isModuleLicensed("Employee Search"))
			{ //No I18N
				responseObj.put("empSearchDisabled", true);
			}
			else{
				responseObj.put("empSearchDisabled", false);
			}
			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print(responseObj.toString());
			writer.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	public void saveSearchProfile(HttpServletRequest request, HttpServletResponse response) throws Exception {
		Locale locale = request.getLocale();
		// The bundle follows the request locale and supplies both the success and error messages.
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
		JSONObject responseObj = new JSONObject();
		try{
			if(!ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.CONFIGURE_AD_SEARCH_ACTION_ID)){

				responseObj.put("isAuthorized", false);
				response.setContentType("application/json");
				ClientUtil.writeJSONResponse(response, responseObj);
				return;
			}
			// The profile is saved before the domain data is parsed, so a later failure reports an
			// error while the profile change has already been stored.
			JSONObject searchProfileDetails = new JSONObject(request.getParameter("searchProfileDetails"));	 //No I18N
			SearchProfileHandler.getInstance().saveSearchProfileDetails(searchProfileDetails);
			String isEnabled = searchProfileDetails.get("IS_ENABLED").toString();	//No I18N
			// This system parameter is set to "true" on every successful profile save, whatever
			// IS_ENABLED holds.
			ADSMPersUtil.updateSyMParameter("DEFAULT_SYSTEM_SECURITY_SETTING_ENABLED","true");		//No I18N
			// Domain settings are read and saved only when IS_ENABLED is the string "1"; otherwise
			// the domainData parameter is ignored.
			if(isEnabled.equalsIgnoreCase("1")){	//No I18N
				JSONObject domainData = new JSONObject(request.getParameter("domainData"));	//No I18N
				JSONArray selectedDomains = domainData.getJSONArray("selectedDomains");		//No I18N
				JSONObject domainVsOUList = domainData.getJSONObject("domainVsOUList");	//No I18N
				JSONObject domainVsExcludeChildOU = domainData.getJSONObject("domainVsExcludeChildOU");	//No I18N
				ArrayList<String> authDomainList = ClientAuthorizationUtil.getAuthorizedDomainList(request, AdminConfigConstants.CONFIGURE_AD_SEARCH_ACTION_ID);
				JSONArray authSelectedDomainList = new JSONArray();
				// Keeps only selected domains the caller is authorised for; selecting ["a","b"]
				// with authorisation for ["b"] saves ["b"]. A non-string entry fails the cast and
				// goes to the error branch.
				for(Object obj : selectedDomains){
					if(authDomainList.contains((String)obj)){
						authSelectedDomainList.put(obj);
					}
				}
				// The OU lists and child-exclusion maps are passed on as received; only the domain
				// list is filtered.
				SearchProfileHandler.getInstance().saveSearchDomainsAndOus(1L, authSelectedDomainList, domainVsOUList, domainVsExcludeChildOU);
			}	
			responseObj.put("status", "success");
			responseObj.put("statusMessage", rb.getString("client.admin.ConfigureSearchAction.successfully_updated_the_settings"));
		}catch(Exception e){
			e.printStackTrace();
			responseObj.put("status", "error");
			responseObj.put("statusMessage", rb.getString("client.admin.ConfigureSearchAction.error_in_updating_the_settings"));
		}
		// Reached on both success and error, so the client always gets a status and message unless
		// authorisation was denied earlier.
		response.setContentType("application/json");
		PrintWriter writer = response.getWriter();
		writer.print(responseObj.toString());
		writer.close();
	}
}
