/*
 * Serves the group policy editing screens: a reflective dispatcher routes each request to a public
 * handler named by the "methodToCall" parameter, and every handler except edit writes a JSON body
 * and returns null. edit must run first for a GPO, because it builds the per-session state that
 * later handlers read from the session's GPOMgmtBean: a map from session id to GPO guid to a
 * values map, plus per-domain language table names and an ADMX resource bundle. Per-domain
 * population progress lives in the shared Properties from GPOMgmtHandler.getDomainStatus, which
 * edit resets and getRegSettingPopulationStatus polls and clears. onEditGPOExit drops the per-GPO
 * session entries when the editor closes.
 */
package com.adventnet.sym.adsm.common.webclient.gpomgmt;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.gpomgmt.GPOConstants;
import com.adventnet.sym.adsm.common.server.gpomgmt.GPOMgmtBean;
import com.adventnet.sym.adsm.common.server.gpomgmt.GPOMgmtHandler;
import com.adventnet.sym.adsm.common.server.gpomgmt.GPOMgmtUtil;
import com.adventnet.sym.adsm.common.server.gpomgmt.preferences.GPOPreferenceMgmt;
import com.adventnet.sym.adsm.common.server.gpomgmt.securitysettings.GPOSettingsMgmt;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.I18NUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no per-request state, so one shared instance serves every request; all request data
 * travels in the request, the HTTP session and the GPOMgmtBean kept in that session.
 */
public class EditGPOAction {

	private static Logger logger = Logger.getLogger(EditGPOAction.class.getName());
	/**
	 * Volatile so that the double-checked locking in getInstance publishes a fully built instance
	 * to other threads.
	 */
	private static volatile EditGPOAction instance = null;

	/**
	 * Lazily creates the single instance; the second null check inside the class lock stops two
	 * racing first callers from each creating one.
	 */
	public static EditGPOAction getInstance()
	{
		if (instance == null) {
			synchronized (EditGPOAction.class) {
				if (instance == null) {
					instance = new EditGPOAction();
				}
			}
		}
		return instance;
	}

	/**
	 * Dispatches on the request's "methodToCall" value, which must exactly match a public method
	 * of this class taking (HttpServletRequest, HttpServletResponse). A missing or unknown name,
	 * or any exception thrown by the handler, is printed and yields null.
	 */
	public String unspecified(final HttpServletRequest request, final HttpServletResponse response) {
		String forwardString = null;
		try {
			final String methodToCall = request.getParameter("methodToCall");
			// getMethod finds only public methods, including inherited ones such as those of
			// Object, and the parameter types must match exactly.
			final Method method = EditGPOAction.class.getMethod(methodToCall, new Class[] {HttpServletRequest.class, HttpServletResponse.class});
			forwardString = (String) method.invoke(getInstance(), new Object[] {request, response});
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return forwardString;
	}

	/**
	 * Opens the editor for the GPO in "gpoGuid" and returns the view name "editgpo" with a
	 * "status" attribute: "error" when delegation is denied, "populating" while the domain's ADMX
	 * data is loading or was just started, "securityError" when no domain controller details could
	 * be found, otherwise "success". On success it leaves the session bean holding everything the
	 * JSON handlers below need for this GPO.
	 */
	public String edit(final HttpServletRequest request, final HttpServletResponse response) throws Exception {

		Locale locale = I18NUtil.getDefaultLocale(request);
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);

		String productHome =  System.getProperty("product.home");
		if(productHome == null) {
			productHome = System.getProperty("server.home");
		}

		HttpSession session = request.getSession();
		// Creates the session's GPOMgmtBean on first use; the other handlers read it without a
		// null check and so depend on edit having run earlier in the session.
		if(session.getAttribute("GPOMgmtBean") == null) {
			session.setAttribute("GPOMgmtBean", new GPOMgmtBean());	
		}

		GPOMgmtBean gpoMgmtBean =  (GPOMgmtBean)session.getAttribute("GPOMgmtBean");

		gpoMgmtBean.setGPOResourceBundle(rb);

		// The domain name comes from the stored GPO record rather than from a request parameter,
		// so the authorization check applies to the domain that actually owns the GPO.
		Properties gpoDetails = GPOMgmtUtil.getGPODetails(request.getParameter("gpoGuid"));
		String domainName = gpoDetails.getProperty("domainName");
		Properties domainStatus = GPOMgmtHandler.getDomainStatus();

		// Sends a redirect to the 403 page and returns null, so no view is rendered when the user
		// lacks the edit-settings permission for the domain.
		if (!ClientAuthorizationUtil.isAuthorized(request,domainName,GPOConstants.EDIT_GPO_SETTINGS_ACTION)) {
			response.sendRedirect("/403Error.do");
			return null;
		}

		// A second check that this particular GPO is delegated to the logged-in user; failure
		// renders the editor view with an error message key rather than a redirect.
		if(!GPOMgmtHandler.checkGPODelegated(gpoDetails.getProperty("domainName"), (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID"), gpoDetails.getProperty("objectGUID"), gpoDetails.getProperty("gpoDN"), (ADMPAuthObject)session.getAttribute("ADMP_AUTH_OBJECT"), GPOConstants.EDIT_GPO_SETTINGS_ACTION)) {
			request.setAttribute("status","error");
			request.setAttribute("errormsg","admp.reports.reports_to_mgmt.errmsg_access_denied");
			return "editgpo";
		}

		// Clears any error or message left over from an earlier population run, so the status poll
		// does not report stale results for this domain.
		domainStatus.remove(domainName + "_errorMsg");
		domainStatus.remove(domainName + "_error");
		domainStatus.remove(domainName + "_msg");

		// A GPOADMXFileDetails row for the domain marks that its ADMX settings have been, or are
		// being, loaded; having no row means population has never started.
		SelectQuery sq = new SelectQueryImpl(Table.getTable("GPOADMXFileDetails"));
		sq.addSelectColumn(Column.getColumn("GPOADMXFileDetails","*"));
		sq.setCriteria(new Criteria(Column.getColumn("GPOADMXFileDetails","DOMAIN_NAME"), domainName, QueryConstants.EQUAL));
		DataObject dataObj = CommonUtil.getPersistence().get(sq);

		// Double-checked: the query is repeated under the class-wide lock so that two first
		// requests arriving together start population only once. The lock is shared across all
		// domains.
		if(dataObj.isEmpty()) {

			synchronized (EditGPOAction.class) {
				dataObj = CommonUtil.getPersistence().get(sq);
				if(dataObj.isEmpty()) {

					// Sets the flag before starting population so that
					// getRegSettingPopulationStatus reports progress immediately; the page then
					// polls using the "runScript" and "gpoGuid" attributes.
					domainStatus.put(domainName + "_isPopulating", true);
					GPOMgmtHandler.populateGPOSettings(rb, gpoMgmtBean, domainName);

					request.setAttribute("runScript",true);
					request.setAttribute("gpoGuid",request.getParameter("gpoGuid"));

					return "editgpo";
				} else {
					Row r = dataObj.getFirstRow("GPOADMXFileDetails");

					// Any STATUS other than the Integer value 1, for example a load still in
					// progress, sends the user to the populating view instead of the editor.
					if(!r.get("STATUS").equals(1)) {
						request.setAttribute("status","populating");
						request.setAttribute("domainName", gpoDetails.getProperty("domainName"));

						return "editgpo";
					}
				}
			}
		} else {
			Row r = dataObj.getFirstRow("GPOADMXFileDetails");

			if(!r.get("STATUS").equals(1)) {
				request.setAttribute("status","populating");
				request.setAttribute("domainName", gpoDetails.getProperty("domainName"));

				return "editgpo";
			}

		}

		// Drops rows left in GPOSettingsState from an earlier edit of this GPO in the same
		// session; the step below does the same for the GPOSettingState table.
		Criteria crit = new Criteria(Column.getColumn("GPOSettingsState","SESSION_ID"),request.getSession().getId(),QueryConstants.EQUAL);
		crit = crit.and(new Criteria(Column.getColumn("GPOSettingsState","OBJECT_GUID"),request.getParameter("gpoGuid"),QueryConstants.EQUAL));
		CommonUtil.getPersistenceNT().delete(crit);

		request.setAttribute("gpoName", gpoDetails.getProperty("displayName"));
		request.setAttribute("domainName", gpoDetails.getProperty("domainName"));
		request.setAttribute("folderId", GPOMgmtUtil.getComputerConfigFolId(gpoDetails.getProperty("domainName")));

		request.setAttribute("status","success");

		// Must run after population has finished (STATUS is 1), because it reads the LANGUAGES
		// column of the same GPOADMXFileDetails row.
		setGpoSessionDetails(gpoMgmtBean,locale,domainName);

		Long loginId =  (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
		String sessionId = request.getSession().getId();
		String gpoGuid = request.getParameter("gpoGuid");

		String serverName = null;
		String errorMsg = null;
		Properties serverDetails = null;
		Properties errorDetails = null;
		String gpoDN = gpoDetails.getProperty("gpoDN");
		String uniqId = null;
		String location = null;
		String status = "success";

		//Delete any old entry in GPOSettingState
		crit = new Criteria(Column.getColumn("GPOSettingState","SESSION_ID"),sessionId,QueryConstants.EQUAL);
		crit = crit.and(new Criteria(Column.getColumn("GPOSettingState","OBJECT_GUID"),gpoGuid,QueryConstants.EQUAL));
		CommonUtil.getPersistenceNT().delete(crit);
		// The per-session map is keyed by GPO guid, so one session can hold several GPOs open at
		// once; each call to edit replaces the values map for this GPO and so resets its flags.
		HashMap<String,HashMap> gpoVsValues = gpoMgmtBean.getGPOsInSession(sessionId);
		if(gpoVsValues == null) {
			gpoVsValues = new HashMap<String,HashMap>();
			gpoMgmtBean.setGPOsInSession(sessionId, gpoVsValues);
		}

		HashMap<String,Object> gpoValues = new HashMap<String,Object>();
		gpoVsValues.put(gpoGuid, gpoValues);
		// Both flags start false; getSubNodesDetails sets IS_DRIVES_TABLE_POPULATED to true after
		// filling the drives table, so that happens at most once per opening of the GPO.
		gpoValues.put("IS_GPO_FOLDER_COPIED_FROM_NATIVE", false);
		gpoValues.put("IS_DRIVES_TABLE_POPULATED", false);

		Properties idVsFilePath = gpoMgmtBean.getIdVsFilePath();
		// The session-specific folder name is generated once per bean and reused for every GPO
		// edited in the session.
		if(!idVsFilePath.containsKey("sessionSpecificFolderName")) {
			gpoMgmtBean.putFilePath("sessionSpecificFolderName", GPOMgmtUtil.getSessionSpecificFolderName());
		}
		// A "status" of "error" means no usable domain controller was found; the error text falls
		// back to a generic message when "msg" is absent, and VALID_DC_DETAILS is then left unset
		// for this GPO.
		serverDetails = GPOMgmtUtil.getServerDetailsFromDomain(domainName, rb);
		if(serverDetails.getProperty("status")!=null && serverDetails.getProperty("status").equalsIgnoreCase("error")) {
			errorMsg = serverDetails.getProperty("msg");
			if(errorMsg==null) {
				errorMsg = rb.getString("admp.mgmt.gpo_mgmt_some_err_occ");
			}
			status = "securityError";

			logger.log(Level.INFO,"Error Occurred!!! Error Message :: "+errorMsg);
		} else {
			// VALID_DC_DETAILS is stored only on this branch, and getSubNodesDetails later passes
			// it to the drives-table population.
			gpoValues.put("VALID_DC_DETAILS", serverDetails);
			serverName = serverDetails.getProperty("DC_NAME");
			uniqId = StrUtil.getNameFromDN(gpoDN);
			GPOMgmtBean.setSyncObject(uniqId);
			// GPO details already cached in the bean are reused as they are; only on first use are
			// the location and gpcId added.
			Properties gpoProps = gpoMgmtBean.getGpoDetails(gpoGuid);
			if(gpoProps == null) {
				gpoProps = gpoDetails;
				// Builds the UNC path of the GPO folder in SYSVOL, for example
				// \\<DC_NAME>\sysvol\<domainName>\Policies\<uniqId>, where uniqId is the name
				// taken from the GPO's DN.
				location = "\\\\"+serverName+"\\sysvol\\"+domainName+"\\Policies\\"+uniqId;
				gpoProps.put("gpoLocation",location);
				gpoProps.put("gpcId", uniqId);
				gpoMgmtBean.setGpoDetails(gpoGuid, gpoProps);
			}
		}

		// Sets only the final status and message; the other attributes set above stay on the
		// request whichever branch was taken.
		if(status.equalsIgnoreCase("success")) {
			request.setAttribute("status","success");			
		} else if(status.equalsIgnoreCase("securityError")) {
			request.setAttribute("status",status);
			request.setAttribute("errorMesssage",errorMsg);
		}
		return "editgpo";
	}

	/**
	 * Picks, once per domain per session bean, which language-specific settings tables to use and
	 * caches their names together with the ADMX resource bundle. Precondition: a
	 * GPOADMXFileDetails row exists for the domain and its LANGUAGES value is non-null, otherwise
	 * this throws.
	 */
	private void setGpoSessionDetails(GPOMgmtBean gpoMgmtBean,Locale locale,String domainName) throws Exception{

		HashMap tableDetails = gpoMgmtBean.getGpoTableDetails(domainName);

		if(tableDetails == null) {

			// Double-checked under the bean's lock so that concurrent requests in the same session
			// build the table details only once.
			synchronized (gpoMgmtBean) {
				tableDetails = gpoMgmtBean.getGpoTableDetails(domainName);
				if(tableDetails == null) {

					SelectQuery sq = new SelectQueryImpl(Table.getTable("GPOADMXFileDetails"));
					sq.addSelectColumn(Column.getColumn("GPOADMXFileDetails","*"));
					sq.setCriteria(new Criteria(Column.getColumn("GPOADMXFileDetails","DOMAIN_NAME"), domainName, QueryConstants.EQUAL));
					DataObject dataObj = CommonUtil.getPersistence().get(sq);

					Row r = dataObj.getFirstRow("GPOADMXFileDetails");
					String languages =(String) r.get("LANGUAGES");
					// LANGUAGES is a space-separated list, and its first entry is the default
					// whenever the user's locale matches none of them.
					String[] langs = languages.split(" ");
					String gpoFolderNamesTable = "GPOSettingFolderDetails_" + langs[0];
					String gpoSettingNamesTable = "GPORegSetting_" + langs[0];
					String gpoSettingsStateConfigTable = "GPOSettingsStateConfig_" + langs[0];

					String language = locale.getLanguage();
					String country = locale.getCountry();
					String strLocale = language + "_" + country;
					String curLang = langs[0];

					// Compares "language_country" without regard to case. Example: LANGUAGES
					// "en_US fr_FR" with locale fr_FR gives "fr_FR" and selects
					// GPORegSetting_fr_FR; with de_DE there is no match, so GPORegSetting_en_US is
					// kept. A locale with no country yields a value such as "en_", which never
					// matches.
					for(int l=0;l<langs.length;l++) {

						String curLang2 = langs[l];
						if(strLocale.equalsIgnoreCase(curLang2)) {

							gpoFolderNamesTable = "GPOSettingFolderDetails_" + curLang2;
							gpoSettingNamesTable = "GPORegSetting_" + curLang2;
							gpoSettingsStateConfigTable = "GPOSettingsStateConfig_" + curLang2;
							curLang = curLang2;
							break;
						}
					}
					// Each language entry is assumed to have the form ll_CC: characters 0–1 give
					// the language and 3–4 the country, so "fr_FR" becomes Locale("fr","FR"). A
					// shorter entry throws StringIndexOutOfBoundsException.
					AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getResourceBundle(new Locale(curLang.substring(0, 2), curLang.substring(3, 5)));
					// Only the state-config table is checked and created here; the folder and
					// setting tables are only named.
					GPOMgmtUtil.chkAndCreateGpoTables(rb,"GPOSettingsStateConfig",gpoSettingsStateConfigTable);
					tableDetails = new HashMap();
					tableDetails.put("GPOSettingFolderDetails", gpoFolderNamesTable);
					tableDetails.put("GPORegSetting", gpoSettingNamesTable);
					tableDetails.put("GPOSettingsStateConfig", gpoSettingsStateConfigTable);
					gpoMgmtBean.setGpoTableDetails(domainName, tableDetails);
					// This bundle is what getRegSettingDetails, getSubFoldersAndSettings,
					// updateGpoRegSetting and updatePreference fetch with getAdmxRb.
					gpoMgmtBean.setAdmxRb(domainName, rb);
				}
			}

		}

	}


	/**
	 * Polled by the page while a domain's ADMX settings load, using the domain status keys
	 * <domain>_isPopulating, _msg, _error and _errorMsg. The response always carries isError, and
	 * otherwise "isPopulatating" and "msg"; the client reads that key spelling.
	 */
	public String getRegSettingPopulationStatus(final HttpServletRequest request, final HttpServletResponse response) {
		try {

			String domainName = request.getParameter("domainName");
			JSONObject details = new JSONObject();

			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			response.setContentType("application/json");

			Properties domainStatus = GPOMgmtHandler.getDomainStatus();

			// An error is reported once: all four keys for the domain are removed before the
			// response is written, so the next poll starts fresh.
			if(domainStatus.get(domainName + "_error") != null) {

				String errorMsg = (String)domainStatus.get(domainName + "_errorMsg");
				domainStatus.remove(domainName + "_isPopulating");
				domainStatus.remove(domainName + "_errorMsg");
				domainStatus.remove(domainName + "_error");
				domainStatus.remove(domainName + "_msg");
				details.put("isPopulatating", false);
				details.put("isError", true);
				details.put("msg", errorMsg);
				PrintWriter writer = response.getWriter();
				writer.print(details);
				return null;

			}

			// Falls back to a localized "initializing" text until population writes its first
			// progress message.
			String msg = domainStatus.get(domainName + "_msg") != null ? (String)domainStatus.get(domainName + "_msg"): rb.getString("admp.common.text.initializing");
			details.put("isPopulatating",domainStatus.get(domainName + "_isPopulating"));
			details.put("msg",msg);

			// Once the flag is present and false, population has finished; the flag and message
			// are removed after this response has captured them, so a later poll sees no flag.
			if(domainStatus.get(domainName + "_isPopulating") != null && !((Boolean)domainStatus.get(domainName + "_isPopulating"))) {
				domainStatus.remove(domainName + "_isPopulating");
				domainStatus.remove(domainName + "_msg");
			}

			details.put("isError", false);

			PrintWriter writer = response.getWriter();
			writer.print(details);

		} catch (final Exception e) {
			e.printStackTrace();
		}
		return null;
	}


	/**
	 * Returns the JSON details of one registry setting, taken from "regSettingId", for the GPO.
	 * Long.valueOf throws for a missing or non-numeric id, and the exception is only printed.
	 */
	public String getRegSettingDetails(final HttpServletRequest request, final HttpServletResponse response) {
		try {

			long regSettingId = Long.valueOf(request.getParameter("regSettingId"));
			String gpoGuid = request.getParameter("gpoGuid");
			Properties gpoDetails = GPOMgmtUtil.getGPODetails(gpoGuid);
			String domainName = gpoDetails.getProperty("domainName");
			if(!ClientAuthorizationUtil.isAuthorized(request, domainName, GPOConstants.EDIT_GPO_SETTINGS_ACTION)) {
				response.sendRedirect("/403Error.do");
				return null;
			}
			HttpSession session = request.getSession();
			Long loginId =  (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
			GPOMgmtBean gpoMgmtBean =  (GPOMgmtBean)session.getAttribute("GPOMgmtBean");
			// Depends on setGpoSessionDetails having stored this domain's ADMX bundle during edit
			// earlier in the session.
			AdventNetResourceBundle rb =  gpoMgmtBean.getAdmxRb(domainName);

			JSONObject details = GPOMgmtUtil.getRegSettingDetails(regSettingId,gpoGuid,session.getId(),rb,gpoMgmtBean,loginId);

			response.setContentType("application/json");

			PrintWriter writer = response.getWriter();
			writer.print(details);

		} catch (final Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns a security-setting component's details through the handler registered for
	 * "folderType" in this GPO's LISTENERS map.
	 */
	public String getSecuritySettingDetails(final HttpServletRequest request, final HttpServletResponse response) {
		try {

			HttpSession session = request.getSession();

			if (!ClientAuthorizationUtil.isAuthorized(request,request.getParameter("domainName"),GPOConstants.EDIT_GPO_SETTINGS_ACTION)) {
				response.sendRedirect("/403Error.do");
				return null;
			}

			long objectId = Long.parseLong(request.getParameter("objectId"));
			int folderType = Integer.parseInt(request.getParameter("folderType"));
			long folderId = Long.parseLong(request.getParameter("folderId"));

			GPOMgmtBean gpoMgmtBean = (GPOMgmtBean)session.getAttribute("GPOMgmtBean");

			String gpoGuid = request.getParameter("gpoGuid");

			// Walks session id, then GPO guid, then "LISTENERS", then folder type; if edit has not
			// set up this GPO in this session, one of these lookups yields null, and the resulting
			// exception is printed with no body written.
			HashMap gpoGuidVsValues =  gpoMgmtBean.getGPOsInSession(session.getId());
			HashMap gpoValues = (HashMap)gpoGuidVsValues.get(gpoGuid);
			HashMap folderTypeVsListener = (HashMap)gpoValues.get("LISTENERS");

			// The listener map is keyed by the boxed Integer folder type, so the stored key must
			// be an Integer with the same value.
			GPOSettingsMgmt iGPOMgmt =  (GPOSettingsMgmt)folderTypeVsListener.get(folderType);

			JSONObject details = iGPOMgmt.getComponentDetails(objectId,folderId);

			response.setContentType("application/json");

			PrintWriter writer = response.getWriter();
			writer.print(details);

		} catch (final Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Creates a folder under the "parent" path for the domain, after the usual edit-settings
	 * authorization check, and writes the JSON result from GPOMgmtUtil.
	 */
	public String createNewFolder(final HttpServletRequest request, final HttpServletResponse response) {
		try {

			String path = request.getParameter("parent");
			String domainName = request.getParameter("domainName");

			if (!ClientAuthorizationUtil.isAuthorized(request,request.getParameter("domainName"),GPOConstants.EDIT_GPO_SETTINGS_ACTION)) {
				response.sendRedirect("/403Error.do");
				return null;
			}
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			JSONObject result = GPOMgmtUtil.createNewFolder(path,domainName,rb);
			response.setContentType("application/json");

			PrintWriter writer = response.getWriter();
			writer.print(result);
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Converts a security descriptor given as JSON into an SDDL string and returns it as {"sddl":
	 * ...}; invalid JSON is printed and nothing is written.
	 */
	public String getSDDL(final HttpServletRequest request, final HttpServletResponse response) {
		try {

			JSONObject securityDescriptor = new JSONObject(request.getParameter("securityDescriptor"));
			// The descriptor's entries are rendered after a fixed SDDL prefix.
			String sddl = GPOMgmtUtil.getSDDL("O:BAG:BAD:",securityDescriptor);
			JSONObject result = new JSONObject();
			result.put("sddl", sddl);
			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print(result);
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Searches security settings under "folderId" for "searchText"; unlike the listener-based
	 * handlers it passes the session bean and ids straight to GPOMgmtUtil.
	 */
	public String getSearchResult(final HttpServletRequest request, final HttpServletResponse response) {
		try {

			if (!ClientAuthorizationUtil.isAuthorized(request,request.getParameter("domainName"),GPOConstants.EDIT_GPO_SETTINGS_ACTION)) {
				response.sendRedirect("/403Error.do");
				return null;
			}
			int folderType = Integer.parseInt(request.getParameter("folderType"));
			Long folderId = Long.parseLong(request.getParameter("folderId"));
			HttpSession session = request.getSession();

			GPOMgmtBean gpoMgmtBean = (GPOMgmtBean)session.getAttribute("GPOMgmtBean");

			String gpoGuid = request.getParameter("gpoGuid");

			String sessionId = session.getId();
			JSONObject details = GPOMgmtUtil.getSecuritySearchResult(request.getParameter("searchText"),folderId,sessionId,gpoGuid,folderType,gpoMgmtBean);

			response.setContentType("application/json");

			PrintWriter writer = response.getWriter();
			writer.print(details);

		} catch (final Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Re-sorts a result list the client sends back, by "sortColumn" and "isAscending", using the
	 * folder type's listener; Boolean.valueOf treats any value other than "true", ignoring case,
	 * as descending.
	 */
	public String getSortedResultView(final HttpServletRequest request, final HttpServletResponse response) {
		try {

			if (!ClientAuthorizationUtil.isAuthorized(request,request.getParameter("domainName"),GPOConstants.EDIT_GPO_SETTINGS_ACTION)) {
				response.sendRedirect("/403Error.do");
				return null;
			}

			int folderType = Integer.parseInt(request.getParameter("folderType"));
			HttpSession session = request.getSession();

			GPOMgmtBean gpoMgmtBean = (GPOMgmtBean)session.getAttribute("GPOMgmtBean");

			String gpoGuid = request.getParameter("gpoGuid");

			HashMap gpoGuidVsValues =  gpoMgmtBean.getGPOsInSession(session.getId());
			HashMap gpoValues = (HashMap)gpoGuidVsValues.get(gpoGuid);
			HashMap folderTypeVsListener = (HashMap)gpoValues.get("LISTENERS");

			GPOSettingsMgmt iGPOMgmt =  (GPOSettingsMgmt)folderTypeVsListener.get(folderType);

			JSONObject details = null;

			// The list to sort is supplied by the client as a JSON array; the server does not
			// query it again.
			JSONArray searchResult = new JSONArray(request.getParameter("searchResult"));
			details = iGPOMgmt.getSortedResultView(searchResult, request.getParameter("sortColumn"), Boolean.valueOf(request.getParameter("isAscending")));

			response.setContentType("application/json");

			PrintWriter writer = response.getWriter();
			writer.print(details);

		} catch (final Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Expands a tree node for the GPO editor. A LocalizedException produces a JSON error with its
	 * localized message, while any other exception is only printed, leaving the response body
	 * empty.
	 */
	public String getSubNodesDetails(final HttpServletRequest request, final HttpServletResponse response) {

		AdventNetResourceBundle rb = null;
		String domainName = null;
		String gpoGuid=null;
		String nodeClicked = null;
		try {
			domainName = request.getParameter("domainName");

			if (!ClientAuthorizationUtil.isAuthorized(request,domainName,GPOConstants.EDIT_GPO_SETTINGS_ACTION)) {
				response.sendRedirect("/403Error.do");
				return null;
			}
			gpoGuid = request.getParameter("gpoGuid");
			nodeClicked = request.getParameter("selectedNodeProps");

			HttpSession session = request.getSession();

			Long loginId =  (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");

			JSONObject moduleSpecifics = new JSONObject(request.getParameter("moduleSpecifics"));

			GPOMgmtBean gpoMgmtBean = (GPOMgmtBean)session.getAttribute("GPOMgmtBean");

			rb = gpoMgmtBean.getGPOResourceBundle();
			// Only file-based nodes need the drives table, and it is filled from the domain
			// controller details stored by edit.
			if(moduleSpecifics.getString("fileOrRegistry").equalsIgnoreCase("file")) {
				HashMap gpoValues = (HashMap)gpoMgmtBean.getGPOsInSession(session.getId()).get(gpoGuid);
				// The flag is set only after population returns without throwing, so a failed
				// attempt is retried on the next file-node request.
				if(!(Boolean)gpoValues.get("IS_DRIVES_TABLE_POPULATED")) {

					GPOMgmtUtil.checkAndPopulateDrivesTable(loginId,(Properties)gpoValues.get("VALID_DC_DETAILS"), domainName, rb);
					gpoValues.put("IS_DRIVES_TABLE_POPULATED", true);
				}

			}

			// Adds the domain, login id and GPO guid to the client's module parameters,
			// overwriting any values the client sent under these keys.
			moduleSpecifics.put("domainName", domainName);
			moduleSpecifics.put("loginId", loginId);
			moduleSpecifics.put("gpoGuid", gpoGuid);

			JSONObject details = GPOMgmtUtil.getSubNodeDetails(nodeClicked, rb, moduleSpecifics);

			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print(details);

		} catch (LocalizedException le){
			le.printStackTrace();
			try {
				JSONObject errorDetails = new JSONObject();
				// The bean's bundle may still be null if the exception came before it was read, so
				// the request's default-locale bundle is used instead.
				if(rb == null) {
					rb = ResourceBundleMgr.getInstance().getBundle(I18NUtil.getDefaultLocale(request));
				}

				// Uses the generic error text when the exception has no message for this bundle.
				GPOMgmtUtil.updateErrorDetailsToJson(errorDetails,(le.getMessage(rb)==null)?rb.getString("admp.mgmt.gpo_mgmt_some_err_occ"):le.getMessage(rb));
				response.setContentType("application/json");
				PrintWriter writer = response.getWriter();
				writer.print(errorDetails);

			} catch(JSONException je) {
				je.printStackTrace();
			} catch (final Exception e) {
				e.printStackTrace();
			}


		} catch (final Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Deletes objects described by the "params" JSON through the folder type's listener, after
	 * adding the login id and remote host for the handler to use.
	 */
	public String deleteObject(final HttpServletRequest request, final HttpServletResponse response) {
		try {

			if (!ClientAuthorizationUtil.isAuthorized(request,request.getParameter("domainName"),GPOConstants.EDIT_GPO_SETTINGS_ACTION)) {
				response.sendRedirect("/403Error.do");
				return null;
			}
			JSONObject params = new JSONObject(request.getParameter("params"));
			int folderType = Integer.parseInt(request.getParameter("folderType"));

			HttpSession session = request.getSession();
			Long loginId =  (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
			// getRemoteHost gives the client's host name, or its IP address when the container
			// does not resolve names.
			String hostId = request.getRemoteHost();

			params.put("loginId", loginId);
			params.put("hostId", hostId);

			GPOMgmtBean gpoMgmtBean = (GPOMgmtBean)session.getAttribute("GPOMgmtBean");

			String gpoGuid = request.getParameter("gpoGuid");

			HashMap gpoGuidVsValues =  gpoMgmtBean.getGPOsInSession(session.getId());
			HashMap gpoValues = (HashMap)gpoGuidVsValues.get(gpoGuid);
			HashMap folderTypeVsListener = (HashMap)gpoValues.get("LISTENERS");

			GPOSettingsMgmt iGPOMgmt =  (GPOSettingsMgmt)folderTypeVsListener.get(folderType);

			// Builds its result through the listener map that edit's per-GPO values hold under
			// "LISTENERS".
			JSONObject details = iGPOMgmt.deleteObjects(params);

			response.setContentType("application/json");

			PrintWriter writer = response.getWriter();
			writer.print(details);

		} catch (final Exception e) {
			e.printStackTrace();
		}
		return null;
	}


	/**
	 * Lists the subfolders and settings of "folderId" in the GPO, using both the domain's ADMX
	 * bundle and the request's UI bundle, and adds domainName to the JSON returned.
	 */
	public String getSubFoldersAndSettings(final HttpServletRequest request, final HttpServletResponse response) {
		try {

			long folderId = Long.valueOf(request.getParameter("folderId"));
			Properties gpoDetails = GPOMgmtUtil.getGPODetails(request.getParameter("gpoGuid"));
			String domainName = gpoDetails.getProperty("domainName");
			HttpSession session = request.getSession();
			if(!ClientAuthorizationUtil.isAuthorized(request, domainName, GPOConstants.EDIT_GPO_SETTINGS_ACTION)) {
				response.sendRedirect("/403Error.do");
				return null;
			}
			Long loginId =  (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");

			GPOMgmtBean gpoMgmtBean =  (GPOMgmtBean)session.getAttribute("GPOMgmtBean");

			// rb carries the ADMX setting texts chosen for the domain by setGpoSessionDetails;
			// hdtRb carries the UI texts for the request's locale.
			AdventNetResourceBundle rb =  gpoMgmtBean.getAdmxRb(domainName);
			AdventNetResourceBundle hdtRb = ResourceBundleMgr.getInstance().getBundle(request);

			JSONObject details = GPOMgmtUtil.getSubFoldersAndSettings(folderId,request.getParameter("gpoGuid"),request.getParameter("viewParams"),session.getId(), rb,hdtRb, gpoMgmtBean, loginId,domainName);
			details.put("domainName", domainName);

			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print(details);

		} catch (final Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Saves registry-based setting changes from "settingDetails" for the GPO; the domain is looked
	 * up from the GPO record, as in edit, before authorization.
	 */
	public String updateGpoRegSetting(final HttpServletRequest request, final HttpServletResponse response) {
		try {

			HttpSession session = request.getSession();

			Long loginId =  (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");

			GPOMgmtBean gpoMgmtBean =  (GPOMgmtBean)session.getAttribute("GPOMgmtBean");
			String hostId = request.getRemoteHost();

			Properties gpoDetails =  GPOMgmtUtil.getGPODetails(request.getParameter("gpoGuid"));
			String domainName =  gpoDetails.getProperty("domainName");
			if(!ClientAuthorizationUtil.isAuthorized(request, domainName, GPOConstants.EDIT_GPO_SETTINGS_ACTION)) {
				response.sendRedirect("/403Error.do");
				return null;
			}
			AdventNetResourceBundle rb =  gpoMgmtBean.getAdmxRb(domainName);

			// The session id is passed so the update can work against the state rows kept for this
			// session and GPO.
			JSONObject details = GPOMgmtUtil.updateGpoRegSetting(request.getParameter("gpoGuid"),request.getParameter("settingDetails"),session.getId(), rb,loginId,hostId);

			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print(details);

		} catch (final Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Saves security-setting changes through the folder type's listener, passing the login id and
	 * remote host.
	 */
	public String updateSecuritySettings(final HttpServletRequest request, final HttpServletResponse response) {
		try {

			HttpSession session = request.getSession();
			if (!ClientAuthorizationUtil.isAuthorized(request,request.getParameter("domainName"),GPOConstants.EDIT_GPO_SETTINGS_ACTION)) {
				response.sendRedirect("/403Error.do");
				return null;
			}
			GPOMgmtBean gpoMgmtBean =  (GPOMgmtBean)session.getAttribute("GPOMgmtBean");

			Long loginId =  (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");

			Integer folderType = Integer.parseInt(request.getParameter("folderType"));
			String gpoGuid = request.getParameter("gpoGuid");
			HashMap gpoGuidVsValues =  gpoMgmtBean.getGPOsInSession(session.getId());
			HashMap gpoValues = (HashMap)gpoGuidVsValues.get(gpoGuid);
			HashMap folderTypeVsListener = (HashMap)gpoValues.get("LISTENERS");

			// The folder type is parsed as an Integer and autoboxes to the key type expected in
			// the listener map.
			GPOSettingsMgmt iGPOMgmt =  (GPOSettingsMgmt)folderTypeVsListener.get(folderType);

			String hostId = request.getRemoteHost();

			JSONObject details = iGPOMgmt.updateValues(request.getParameter("settingDetails"),loginId,hostId);

			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print(details);

		} catch (final Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Applies a preference action through the preference handler registered for the folder. An
	 * action matching neither list leaves resultJson empty, so {} is written.
	 */
	public String updatePreference(final HttpServletRequest request, final HttpServletResponse response) {
		try {
			JSONObject resultJson = new JSONObject();
			HttpSession session = request.getSession();
			String domainName = request.getParameter("domainName");

			if (!ClientAuthorizationUtil.isAuthorized(request,domainName,GPOConstants.EDIT_GPO_SETTINGS_ACTION)) {
				response.sendRedirect("/403Error.do");
				return null;
			}
			GPOMgmtBean gpoMgmtBean =  (GPOMgmtBean)session.getAttribute("GPOMgmtBean");

			Long loginId =  (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");

			AdventNetResourceBundle rb = gpoMgmtBean.getAdmxRb(domainName);
			Long folderId = Long.valueOf(request.getParameter("folderId"));
			String gpoGuid = request.getParameter("gpoGuid");
			HashMap gpoGuidVsValues =  gpoMgmtBean.getGPOsInSession(session.getId());
			HashMap gpoValues = (HashMap)gpoGuidVsValues.get(gpoGuid);
			HashMap folderTypeVsListener = (HashMap)gpoValues.get("LISTENERS");

			// Here the listener map is looked up with the boxed Long folder id, not a folder type.
			GPOPreferenceMgmt iGPOMgmt =  (GPOPreferenceMgmt)folderTypeVsListener.get(folderId);

			String hostId = request.getRemoteHost();
			String action = request.getParameter("action");
			JSONObject details = new JSONObject(request.getParameter("details"));
			// Reorder, delete, enable or disable, and edit all go through one handler method that
			// receives the action name; save and saveAndClose go to updatePreference.
			if(action.equals("moveUp") || action.equals("moveDown") || action.equals("delete") || action.equals("enableDisable") || action.equals("edit")) {
				resultJson = iGPOMgmt.deleteReorderAndEnableDisablePreference(details,action,hostId);
			} else if(action.equals("saveAndClose") || action.equals("save")) {
				resultJson = iGPOMgmt.updatePreference(new JSONObject(request.getParameter("details")),hostId);
			}
			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print(resultJson);
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns every row of WindowsLanguages, sorted by display name, as {displayName, languageId,
	 * localeId} records under "languageDetails".
	 */
	public String fetchLanguageList(final HttpServletRequest request, final HttpServletResponse response) {
		JSONObject resultJson = new JSONObject();
		AdventNetResourceBundle rb = null;
		try {
			String domainName = request.getParameter("domainName");

			final HttpSession session = request.getSession();
			GPOMgmtBean gpoMgmtBean =  (GPOMgmtBean)session.getAttribute("GPOMgmtBean");
			rb = gpoMgmtBean.getAdmxRb(domainName);

			JSONArray languageDetails = new JSONArray();
			JSONObject languageRecord;
			// The query has no criteria, so all languages are returned whatever the domain; the
			// domain is used only to pick the bundle for the error text.
			SelectQuery sq = new SelectQueryImpl(Table.getTable("WindowsLanguages"));
			sq.addSelectColumn(Column.getColumn(null, "*"));
			sq.addSortColumn(new SortColumn(Column.getColumn("WindowsLanguages", "DISPLAY_NAME"), true));
			DataObject languageDetailsDO = CommonUtil.getPersistence().get(sq);
			Iterator iter = languageDetailsDO.getRows("WindowsLanguages");
			Row curRow;
			while(iter.hasNext()) {
				curRow = (Row)iter.next();
				languageRecord = new JSONObject();
				languageRecord.put("displayName", (String)curRow.get("DISPLAY_NAME"));
				languageRecord.put("languageId", (String)curRow.get("LANGUAGE_ID"));
				languageRecord.put("localeId", (String)curRow.get("SUB_LANGUAGE_ID"));
				languageDetails.put(languageRecord);
			}
			resultJson.put("languageDetails", languageDetails);
			resultJson.put("msgType", "success");

			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print(resultJson);

		}catch (final Exception e) {
			e.printStackTrace();
			try {
				GPOMgmtUtil.updateErrorDetailsToJson(resultJson,rb.getString("admp.mgmt.gpo_mgmt_some_err_occ"));
			} catch(JSONException je) {
				je.printStackTrace();
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Returns the delegated domains in the same forest as "domainName" for the popup, optionally
	 * with each domain's flat name; failing the permission check gives a JSON error, not a
	 * redirect.
	 */
	public String getIltPopupParams(final HttpServletRequest request, final HttpServletResponse response) {
		JSONObject responseObj = new JSONObject();
		AdventNetResourceBundle rb = null;
		try {
			String domainName = request.getParameter("domainName");

			final HttpSession session = request.getSession();
			GPOMgmtBean gpoMgmtBean =  (GPOMgmtBean)session.getAttribute("GPOMgmtBean");
			rb = gpoMgmtBean.getAdmxRb(domainName);

			ADMPAuthObject authObject = (ADMPAuthObject)session.getAttribute("ADMP_AUTH_OBJECT");

			// Checks a permission id rather than a domain; the same id is then applied to each
			// domain in getDelegatedDomainsInForest.
			if (!ClientAuthorizationUtil.isAuthorized(request,Long.valueOf(1819L))) {
				GPOMgmtUtil.updateErrorDetailsToJson(responseObj, rb.getString("admp.gpo_mgmt.preference.ilt.not_authorised"));
				ClientUtil.writeJSONResponse(response, responseObj);
				return null;
			}

			JSONArray delegatedDomainsInForest = getDelegatedDomainsInForest(request,authObject,domainName);
			// Runs only when "isDomainFlatNameNeeded" parses as true; Boolean.parseBoolean returns
			// false for any other value.
			if(request.getParameter("isDomainFlatNameNeeded") != null && Boolean.parseBoolean(request.getParameter("isDomainFlatNameNeeded"))) {
				Hashtable<String, String> domainNameVsdomainFlatName = new Hashtable<String, String> ();
				Hashtable<String, String> domainFlatNameVsdomainName = DomainInfoCache.getInstance().getDomainFlatNameVsDomainName();
				// Inverts the cached flat-name-to-domain map. If two flat names map to the same
				// domain, the one visited last wins.
				for ( Map.Entry<String, String> entry : domainFlatNameVsdomainName.entrySet() ) {
					domainNameVsdomainFlatName.put(entry.getValue(), entry.getKey());
				}
				int length = delegatedDomainsInForest.length();
				for(int index = 0; index < length; index++) {
					// A domain with no cached flat name gets a null value, and org.json's put
					// removes the key rather than storing null.
					delegatedDomainsInForest.getJSONObject(index).put("DOMAIN_FLAT_NAME",domainNameVsdomainFlatName.get(delegatedDomainsInForest.getJSONObject(index).getString("DOMAIN_NAME")));
				}
			}
			responseObj.put("delegatedDomainsInForest", delegatedDomainsInForest);
			responseObj.put("msgType", "success");

			ClientUtil.writeJSONResponse(response, responseObj);
		}catch(final JSONException je) {
			je.printStackTrace();
		}
		catch (final Exception e) {
			e.printStackTrace();
			try {
				GPOMgmtUtil.updateErrorDetailsToJson(responseObj,rb.getString("admp.mgmt.gpo_mgmt_some_err_occ"));
				ClientUtil.writeJSONResponse(response, responseObj);
			} catch(JSONException je) {
				je.printStackTrace();
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Keeps each forest domain whose DOMAIN_NAME is in the auth object's delegated list and that
	 * also passes the permission check, preserving the order of getAllDomInForest. Each domain's
	 * Properties becomes one JSON object.
	 */
	public static JSONArray getDelegatedDomainsInForest(HttpServletRequest request,ADMPAuthObject authObject, String domainName) throws Exception {
		ArrayList<Properties> allDomInForest = GPOMgmtHandler.getAllDomInForest(domainName);
		ArrayList<String> delegatedDomainNameList = authObject.getDomainNameList();
		JSONArray delegatedDomainsInForest = new JSONArray();

		for (Properties prop : allDomInForest) {
			if (delegatedDomainNameList.contains(prop.getProperty("DOMAIN_NAME")) && ClientAuthorizationUtil.isAuthorized(request,prop.getProperty("DOMAIN_NAME"),Long.valueOf(1819L))) {
				delegatedDomainsInForest.put(FcJSONUtility.propertiesToJSONObject(prop));
			}
		}

		return delegatedDomainsInForest;
	}

	/**
	 * Creates a GPO named "gpoName" in the domain using the request's default-locale bundle, and
	 * writes the JSON returned by GPOMgmtUtil.
	 */
	public String createGPO(final HttpServletRequest request, final HttpServletResponse response) {
		try {
			String gpoName = request.getParameter("gpoName");
			String domainName = request.getParameter("domainName");
			Locale locale = I18NUtil.getDefaultLocale(request);
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
			HttpSession session = request.getSession();
			Long loginId =  (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
			String hostId = request.getRemoteHost();

			JSONObject details = GPOMgmtUtil.createGPO(domainName,loginId,hostId,gpoName,rb);

			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print(details);

		} catch (final Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Releases this GPO's session state when the editor closes and always writes {} once
	 * authorized, including when the bean is missing.
	 */
	public String onEditGPOExit(final HttpServletRequest request, final HttpServletResponse response) {
		try {
			final HttpSession session = request.getSession();
			GPOMgmtBean gpoMgmtBean =  (GPOMgmtBean)session.getAttribute("GPOMgmtBean");
			final String sessionId = session.getId();
			if (!ClientAuthorizationUtil.isAuthorized(request,request.getParameter("domainName"),GPOConstants.EDIT_GPO_SETTINGS_ACTION)) {
				response.sendRedirect("/403Error.do");
				return null;
			}
			String gpoGuid = request.getParameter("gpoGuid");
			// The bean can be absent if the session expired or edit never ran; in that case there
			// is nothing to remove.
			if(gpoMgmtBean != null) {
				HashMap gpoGuidVsValues =  gpoMgmtBean.getGPOsInSession(sessionId);
				if(gpoGuidVsValues != null && gpoGuidVsValues.containsKey(gpoGuid)) {
					gpoGuidVsValues.remove(gpoGuid);
				}
				Properties gpoDetails = gpoMgmtBean.getGpoDetails();
				// Also drops the GPO details cached by edit, so the next edit rebuilds the
				// location and gpcId from the stored GPO record.
				if(gpoDetails != null && gpoDetails.containsKey(gpoGuid)) {
					gpoDetails.remove(gpoGuid);
				}
			}
			response.setContentType("application/json");
			final PrintWriter writer = response.getWriter();
			writer.print(new JSONObject());
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
}
