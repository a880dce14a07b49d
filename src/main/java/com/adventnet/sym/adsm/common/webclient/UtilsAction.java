/*
 * Serves JSON to the web client through Struts dispatch methods. The three payloads are localized
 * message bundles, the on-premises domains an operator may pick for a cloud tenant, and display
 * details for a set of selected and excluded OUs. Each method reads request parameters and, where
 * needed, the session's ADMP_SESSION_LOGIN_ID. It then asks server-side caches and helper classes
 * for data and writes one JSON document to the response. Exceptions are printed and swallowed, so
 * a failure before the write leaves the response body empty instead of returning an error status.
 */
package com.adventnet.sym.adsm.common.webclient;

import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.O365MgmtHandlerUtil;
import com.adventnet.sym.adsm.common.server.delegation.O365DelegationUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.JsMessage;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.I18NUtil;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class UtilsAction extends DispatchAction
{
	
	private static volatile UtilsAction instance = null;


	/**
	 * Double-checked locking: the outer unsynchronized check avoids taking the lock once the
	 * instance exists. The inner check stops two threads that both saw null from building two
	 * instances. The field is volatile so no thread can see a reference to a partly constructed
	 * object.
	 */
	public static UtilsAction getInstance() {

		if (instance == null) {
			synchronized (UtilsAction.class) {
				if (instance == null) {
					instance = new UtilsAction();
				}
			}
		}
		return instance;
	}

	/**
	 * Writes one JSON object with two parts so the client can localize all its text in a single
	 * call. "keys" holds the whole resource bundle chosen for the request. "jsKeys" holds the
	 * JavaScript message set for the request's default locale.
	 */
	public void jsMessage(HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONObject localeObj = new JSONObject();
			Locale locale = I18NUtil.getDefaultLocale(request);
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			localeObj.put("keys", rb.getJsonObject());
			JsMessage jsMessage = new JsMessage(locale);
			localeObj.put("jsKeys", jsMessage.getJsonObject());
			response.setContentType("application/json");
			PrintWriter out = response.getWriter();
			out.println(localeObj.toString());

			out.flush();

		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	/**
	 * Answers with a JSON array of {CLIENT_VALUE: domain name, SERVER_VALUE: default naming
	 * context}. It lists each domain the logged-in operator has configured that is also linked to
	 * the tenant of the O365_ACCOUNT_ID parameter. When the account is not dir-sync enabled,
	 * nothing is written to the response at all.
	 */
	public void getPopupDetails(HttpServletRequest request,
			HttpServletResponse response) {
		JSONArray domainDetails = new JSONArray();
		try {
			Long accountId = Long.parseLong(request
					.getParameter("O365_ACCOUNT_ID"));

			// The parameter value is converted with getWaadAccountIDFromOMPValue, and the
			// converted id is what keys the domain-property lookup on the next line.
			accountId = O365MgmtHandler.getWaadAccountIDFromOMPValue(accountId);
			Properties o365Props = DomainInfoCache.getInstance()
					.getWAADDomainProperties(accountId);
			Properties immutableIdProps = (Properties) o365Props
					.get("WAAD_AD_MAPPING_DETAILS");
			Boolean isDirSyncEnabled = (Boolean) o365Props
					.get("IS_DIR_SYNC_ENABLED");
			
			// A configured WAAD_ATTRIB_NAME mapping also counts as dir sync enabled.
			if (!isDirSyncEnabled && immutableIdProps.get("WAAD_ATTRIB_NAME") != null) {
				isDirSyncEnabled = true;
			}
			
			if (isDirSyncEnabled) {
				HttpSession session = request.getSession();
				Long loginId = ((Long) session
						.getAttribute("ADMP_SESSION_LOGIN_ID"));
				ArrayList<Properties> totalList = HDTDomainHandler
						.getConfiguredList(loginId);
				ArrayList<String> configuredDomainList = O365MgmtHandlerUtil
						.getLinkedDomainNames((String) o365Props
								.get("O365_TENANT"),
								3);
				Boolean isOUDelegation = Boolean.parseBoolean(ADSMPersUtil
						.getSyMParameter("OU_BASED_DELEGATION"));
				if (isOUDelegation
						&& request.getParameter("TASK_ID") != null) {
					Long taskId = Long.parseLong(request.getParameter("TASK_ID"));
					Long actionId = O365DelegationUtil.getActionId(taskId,
							"O365ActionsVsTasks", "TASK_ID");
					ArrayList delegatedDomainsForAction = HelpdeskUtil
							.getDelegatedDomainsForAction(loginId, actionId);
					// Intersects in place, so only linked domains also delegated to the operator
					// for this task's action remain. For example, linked [a, b, c] and delegated
					// [b, c, d] leave [b, c]. Without OU-based delegation or a TASK_ID, every
					// linked domain stays.
					configuredDomainList.retainAll(delegatedDomainsForAction);
				}
				// Walks the operator's configured list rather than the linked list, so output
				// order follows the operator's configuration and the naming context comes from it.
				for (int index = 0; index < totalList.size(); index++) {

					if (configuredDomainList.contains(totalList.get(
							index).getProperty("DOMAIN_NAME"))) {
						JSONObject domainJson = new JSONObject();
						domainJson
								.put("CLIENT_VALUE",
										totalList.get(index).getProperty("DOMAIN_NAME"));
						domainJson
								.put("SERVER_VALUE",
										totalList.get(index).getProperty("DEFAULT_NAMING_CONTEXT"));
						domainDetails.put(domainJson);
					}

				}

				response.setContentType("application/json");
				PrintWriter out = response.getWriter();
				out.println(domainDetails.toString());
				out.flush();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * This method is used to get the OU details for the selected OUDN
	 * 
	 * @param request
	 * @param response
	 */
	public void getOUDetails(HttpServletRequest request, HttpServletResponse response) {

		try {
			JSONObject jsonObject = new JSONObject();
			Locale locale = I18NUtil.getDefaultLocale(request);
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			// The domain may arrive under either parameter name. It may also arrive as a naming
			// context such as DC=corp,DC=example,DC=com, which the cache maps back to its domain
			// name.
			String domainName = request.getParameter("selectedDomainName");
			if (domainName == null) {
				domainName = request.getParameter("domainName");
			}
			if (domainName != null && domainName.startsWith("DC=")) {
				domainName = DomainInfoCache.getInstance().getDefaultNamingContextVsDomainName().get(domainName);
			}
			String distinguishedName = request.getParameter("distinguishedName");
			// Without a distinguishedName the domain root becomes the base, so a selected key
			// equal to the root is shown as the domain itself.
			if (distinguishedName == null) {
				distinguishedName = DomainUtil.getDefaultNamingContext(domainName);
			}

			// Only the keys of these two JSON objects are used, each one a DN; their values are
			// never read.
			JSONObject selectedOUs = new JSONObject(request.getParameter("selectedOus"));
			JSONObject excludedOus = new JSONObject(request.getParameter("excludedOus"));
			Boolean isExcludeChildOU = new Boolean(request.getParameter("isExcludeChildOU"));
			String roleActionIdStr = request.getParameter("roleActionId");
			// roleActionId stays 0 when the parameter is absent, empty or the literal "undefined".
			Long roleActionId=0L;
			if(roleActionIdStr != null && !roleActionIdStr.equals("") && !roleActionIdStr.equals("undefined")){
				roleActionId = Long.valueOf(roleActionIdStr);
			}
			
			HttpSession session = request.getSession();
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
			JSONArray list = new JSONArray();
			Iterator itr = selectedOUs.keys();
			while (itr.hasNext()) {
				String selectedOUDN = (String) itr.next();
				JSONObject ouProp = new JSONObject();
				// The domain root is checked only against the operator's OU authorization. It is
				// labelled "FLAT [DNS]", e.g. CORP [corp.example.com], instead of with an OU path.
				if (selectedOUDN.equalsIgnoreCase(distinguishedName)) {
					if (!HelpdeskUtil.isAuthorizedOU(domainName, loginId, selectedOUDN)) {
						continue;
					}
					Properties domainProp = DomainUtil.getDomainDetails(domainName);
					String rootName = domainProp.getProperty("DOMAIN_FLAT_NAME") + " [" + domainProp.getProperty("DOMAIN_DNS_NAME") + "]";
					ouProp.put("ouPath", rootName);
					ouProp.put("ouName", domainProp.getProperty("DOMAIN_DNS_NAME"));
				}else {
					
					// Once domainName is filled in from a DN, it is kept for every later key,
					// including the excluded OUs below. All remaining DNs are therefore resolved
					// within that one domain.
					if (domainName == null || domainName.equalsIgnoreCase("")) {
						domainName = DomainUtil.getDomainNamefromDN(selectedOUDN);
					}
					ArrayList includedGroups = HelpdeskUtil.getDelegatedGroupList(domainName,loginId,"group","INCLUDE");
					ArrayList includedOus = HelpdeskUtil.getDelegatedGroupList(domainName,loginId,"organizationalUnit","INCLUDE");
					// ouList and selectedOus are placeholder values, not DNs. They are replaced by
					// the domain root so OU paths are built relative to it.
					if(distinguishedName.equalsIgnoreCase("ouList") || distinguishedName.equalsIgnoreCase("selectedOus"))	{
						distinguishedName = DomainUtil.getDefaultNamingContext(domainName);
					}
					// An OU is kept when any one of three checks passes: role-based OU
					// authorization for the action, an exact match among the operator's included
					// groups, or the included-OU check. Otherwise the OU is left out of the
					// result.
					if (HelpdeskUtil.isAuthorizedOU(domainName, loginId, selectedOUDN,roleActionId, authObject) || includedGroups.contains(selectedOUDN) || HelpdeskUtil.isAuthorizedOU(includedOus,selectedOUDN, false)) {
						Properties prop = OUUtil.getOULocationProp(domainName, selectedOUDN, distinguishedName);
						ouProp.put("ouPath", prop.getProperty("OU_PATH"));
						ouProp.put("ouName", prop.getProperty("OU_NAME"));// NO I18N
					}else {
						continue;
					}
				}
				ouProp.put("ouDN", selectedOUDN);// NO I18N
				list.put(ouProp);
			}
			// When no selected OU survives filtering, the exclude-child flag is reported as false
			// whatever the request sent.
			if (list.length() == 0) {
				isExcludeChildOU = Boolean.FALSE;
			}
			
			JSONArray excludeOUList = new JSONArray();
			itr = excludedOus.keys();
			while (itr.hasNext()) {
				String excludedOUDN = (String) itr.next();
				
				// An excluded OU is reported only when its DN text ends with a kept selected OU's
				// DN, a case-sensitive suffix test. For example, OU=Temp,OU=Sales,DC=corp,DC=com
				// is kept under OU=Sales,DC=corp,DC=com. Other excluded OUs are dropped silently.
				boolean isParentSelected = false;
				for(int i = 0; i < list.length(); i++) {
					JSONObject selectedOUProp = (JSONObject) list.get(i);
					String ouDN = selectedOUProp.getString("ouDN");// NO I18N
					if(excludedOUDN.endsWith(ouDN)) {
						isParentSelected = true;
						break;
					}
				}
				
				if(isParentSelected) {
					if (domainName == null || domainName.equalsIgnoreCase("")) {
						domainName = DomainUtil.getDomainNamefromDN(excludedOUDN);
					}
					if(distinguishedName.equalsIgnoreCase("ouList"))	{
						distinguishedName = DomainUtil.getDefaultNamingContext(domainName);
					}
					Properties prop = OUUtil.getOULocationProp(domainName, excludedOUDN, distinguishedName);
					JSONObject exculdedouProp = new JSONObject();
					exculdedouProp.put("ouPath", prop.getProperty("OU_PATH"));
					exculdedouProp.put("ouName", prop.getProperty("OU_NAME"));// NO I18N
					exculdedouProp.put("ouDN", excludedOUDN);// NO I18N
					excludeOUList.put(exculdedouProp);
				}
			}
			
			// Response shape: selectedOUList and excludedOUList are arrays of {ouPath, ouName,
			// ouDN}, plus the isExcludeChildOU flag.
			jsonObject.put("selectedOUList", list);
			jsonObject.put("excludedOUList", excludeOUList);
			jsonObject.put("isExcludeChildOU", isExcludeChildOU);
			response.setContentType("application/json");
			PrintWriter out = response.getWriter();
			out.println(jsonObject.toString());
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
