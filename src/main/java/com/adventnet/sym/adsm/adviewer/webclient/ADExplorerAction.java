/*
 * Serves the Struts actions and JSON endpoints behind the AD Explorer tab, with a domain-wide
 * authorization check on the AD Explorer action ID before any work. The page and JSON entry points
 * pick the domain to show, which is either a request parameter, the default domain if the user is
 * authorized for it, or the first authorized domain. They also echo bookmark parameters back so
 * the client can reopen a saved node. setDirectoryObject builds the directory tree for a domain
 * and keeps it in the session for later requests, and saveBookMarks stores a bookmark and answers
 * with a small XML status document. refreshADExplorer starts a report generation and returns its
 * ID, which the client then polls through getADExplorerReportStatus until the status shows
 * completion.
 */
package com.adventnet.sym.adsm.adviewer.webclient;

import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.adviewer.server.util.ADViewerUtil;
import com.adventnet.sym.adsm.adviewer.webclient.util.ADExplorerConstants;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.ObjectUVHCache;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.workflow.RequesterHandler;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTApi;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.model.DirectoryObject;
import com.adventnet.sym.adsm.common.server.reports.GroupHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.model.DirectoryObjectTreeModel;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.common.webclient.util.DirectoryObjectUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import com.calvodex.rmp.util.RMPDomainHandler;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

/**
 * As a DispatchAction, the method to run is chosen from a request parameter named in the Struts
 * mapping; the two JSON methods with servlet-only signatures are reached through the instance from
 * getInstance rather than through that dispatch.
 */
public class ADExplorerAction extends DispatchAction {
	
	private static Logger logger = Logger.getLogger(ADExplorerAction.class.getName());
	
	/**
	 * Volatile is what makes the double-checked locking below work: a thread that reads a non-null
	 * reference also sees the fully constructed object.
	 */
	private static volatile ADExplorerAction instance = null;
	
	public static ADExplorerAction getInstance() {
		// The unsynchronized first check skips the lock once the instance exists; the second check
		// inside the lock stops two threads that both saw null from each creating one.
		if(instance == null) {
			synchronized (ADExplorerAction .class) {
				if (instance == null) {
					instance = new ADExplorerAction();
				}				
			}
		}
		return instance;
	}

	/* ---------------------------------------------------ADEXPLORER------------------------------------------------  */

	/**
	* Forwards to AD Explorer Tab.
	*/
	public ActionForward explorer(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception{
		// This check is domain-independent; the per-domain check for a "connect" happens further
		// down.
		if(!ClientAuthorizationUtil.isAuthorized(request,DelegationUtil.AD_EXPLORER_ACTION_ID)){
			return new ActionForward("/403Error.do");
		}
		java.util.Locale locale = request.getLocale();
		AdventNetResourceBundle rb= ResourceBundleMgr.getInstance().getBundle(locale);
		String forwardPage = "explorer";
		HttpSession session = request.getSession();
		Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
		// Stays null when nothing fails, so the errorMessage attribute set at the end is null on
		// success.
		String message = null;

		try {
			String domainName				= "";
			String operation				= request.getParameter("operation");
			ADMPAuthObject authObject		= (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");

			if(operation != null) {    
				domainName	= request.getParameter("domainName");					
				request.setAttribute("selectedDomain", domainName);
				// Only "connect" has side effects; "change" and any other value just record the
				// requested domain as selected.
				if(!operation.equals("change")) {
					// Connecting makes the domain the default in both DomainUtil and
					// RMPDomainHandler and then refreshes the helpdesk auth object, but only when
					// the user is authorized on that particular domain; otherwise it is silently
					// only selected.
					if(operation.equals("connect") && ClientAuthorizationUtil.isAuthorized(request, domainName, DelegationUtil.AD_EXPLORER_ACTION_ID)) {						
						DomainUtil.setDefaultDomain(domainName);						
						RMPDomainHandler RMPDomainHandler = new RMPDomainHandler();
						RMPDomainHandler.setDefaultDomain(domainName);
						HDTApi.getInstance().updateAuthObject();
					}
				}             
			}		
			else {		
				// Without an operation the default domain is preferred if it is authorized, else
				// the first authorized one; e.g. list [a, b] with default c selects a, and an
				// empty list leaves the selection as "".
				ArrayList<String> domainNameList = ClientAuthorizationUtil.getAuthorizedDomainList(request, DelegationUtil.AD_EXPLORER_ACTION_ID);
				String defaultDomain= DomainUtil.getDefaultDomain();
				if(domainNameList.contains(defaultDomain)){
					domainName=defaultDomain;
				}
				else if(!domainNameList.isEmpty()) {
					domainName = domainNameList.get(0);
				}
				request.setAttribute("selectedDomain", domainName);
			}		

			String bookMarks = request.getParameter("bookmark");
			// Only the exact value "yes" restores a bookmarked node; bmNode carries the same value
			// as nodeClicked.
			if((bookMarks!=null) && (bookMarks.equals("yes"))) {
				request.setAttribute("guid", request.getParameter("guid"));
				request.setAttribute("objectClass", request.getParameter("objectClass"));
				request.setAttribute("nodeClicked", request.getParameter("nodeClicked"));
				request.setAttribute("selectedObjectTab",request.getParameter("selectedObjectTab"));
				request.setAttribute("objectName", request.getParameter("objectName"));
				request.setAttribute("bookMarks",request.getParameter("bookmark"));
				request.setAttribute("bmNode",request.getParameter("nodeClicked"));
			}

			// UnConfigured Domains added
			ArrayList domainList = HDTDomainHandler.getDomainListForUser(loginId, DelegationUtil.AD_EXPLORER_ACTION_ID, authObject);
			request.setAttribute("domainList",domainList);
			
		} catch (LocalizedException e) {
			message = e.getMessage(rb);
			e.printStackTrace();
		} catch (Exception e) {
			message = rb.getString("admp.mgmt.ad_search.ad_objs.statmsg.unable_to_retrieve_objects");
			e.printStackTrace();
		}
		request.setAttribute("errorMessage",message);
		return mapping.findForward(forwardPage);
	}	

	public ActionForward setDirectoryObject(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception{
		try {
			if(!ClientAuthorizationUtil.isAuthorized(request,DelegationUtil.AD_EXPLORER_ACTION_ID)){
				return new ActionForward("/403Error.do");
			}
			HttpSession session= request.getSession();
			Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
			String domainName = request.getParameter("selectedDomain");
			// The domain's configured values, loaded for this login, supply the name and naming
			// context used to build the tree.
			Properties selectedDomain= HDTDomainHandler.getConfiguredValues(domainName,loginId);
			setDirectoryObject(selectedDomain,request);
			String bookMarks = request.getParameter("bookmark");
			// Unlike explorer, any non-null bookmark value is passed through here.
			if(bookMarks!=null) {
				request.setAttribute("bookMarks",request.getParameter("bookmark"));
			}
		} catch(Exception ex) {
			// Failures, including those rethrown by the private helper, are only printed, and the
			// setDirectory page is still shown.
			ex.printStackTrace();
		}
		return mapping.findForward("setDirectory");
	}
	
	/**
	* Set <code>DirectoryObject</code> for the given domain in user's session.
	* 
	* @param selectedDomain Properties object containing the configuration details of the domain
	* @param request request
	*/
	private void setDirectoryObject(Properties selectedDomain,HttpServletRequest request) throws Exception {
		// The default naming context is both the DN the tree is fetched from and the node marked
		// as clicked.
		String domainName= selectedDomain.getProperty("DOMAIN_NAME");
		String rootPath= selectedDomain.getProperty("DEFAULT_NAMING_CONTEXT");
		HttpSession session = request.getSession();			
		Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
		ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");	
		// The delegated OU list is passed to the directory lookup along with the root path.
		ArrayList<String> ouList = HelpdeskUtil.getDelegatedOUListForAction(domainName, DelegationUtil.AD_EXPLORER_ACTION_ID,authObject);
		request.setAttribute("DOMAIN_NAME",domainName);
		try {
			DirectoryObject object = DirectoryObjectUtil.getDirectoryObject(domainName, loginId,rootPath,ouList);
			if(object != null){
				// The root is typed as a domain object whatever class the lookup returned.
				object.setObjectClass("domainDNS");
				DirectoryObjectTreeModel model = new DirectoryObjectTreeModel(object);
				// The tree model lives in the session so later requests can read it.
				session.setAttribute("TreeModel",model);
				
				request.setAttribute("nodeClicked",rootPath);
				ArrayList list = object.getChildObjectList();
				// The first child is preselected; with no children, guid, objectClass and
				// objectName are left unset.
				if(list.size() > 0) {
					DirectoryObject childObject = (DirectoryObject) list.get(0);
					request.setAttribute("guid",childObject.getGuid());
					request.setAttribute("objectClass",childObject.getObjectClass());
					request.setAttribute("objectName", childObject.getName());
				}
			}
			// The opened-nodes list is reset to empty on every call, even when no directory object
			// was found.
			session.setAttribute("TreeModel_showLines_showRootNode_OPENED-NODES",new ArrayList());
		} catch (Exception e) {
			e.printStackTrace();
			// Rethrown so the calling action knows the tree was not built.
			throw e;
		}
	}



	public ActionForward saveBookMarks(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		boolean saveFlag = true;
		try {
			HttpSession session =request.getSession();
			Long loginId =(Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
			// The bookmark's domain comes from the user's currently selected domain, not from the
			// request.
			Properties selectedDomain = HDTDomainHandler.getSelectedDomain(loginId);
			Properties bmProp= new Properties();
			String name = request.getParameter("bmname");
			bmProp.setProperty("BOOKMARK_NAME",name);

			String hrefLocation= request.getParameter("bmlink");
			bmProp.setProperty("BOOKMARK_LOCATION", hrefLocation);
			String domainName= selectedDomain.getProperty("DOMAIN_NAME");
			bmProp.setProperty("BOOKMARK_DOMAIN",domainName);
			ADViewerUtil.saveBookMarks(bmProp);
		}
		catch(Exception e) {
			// Any failure in the steps above sets the status to false; the XML reply is still
			// written.
			saveFlag = false;
			e.printStackTrace();
		}
		ByteArrayOutputStream outNode = null;
		try{
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			documentBuilderFactory.setValidating(true);
			DocumentBuilder   documentBuilder = documentBuilderFactory.newDocumentBuilder();
			org.w3c.dom.Document document = documentBuilder.newDocument();

			org.w3c.dom.Element data = document.createElement("data");
			document.appendChild(data);

			// The reply has the form <data><saved status="true"/></data>, or status "false" on
			// failure.
			org.w3c.dom.Element saveElement = document.createElement("saved");
			if(saveFlag) {
				saveElement.setAttribute("status", "true");
			}
			else {
				saveElement.setAttribute("status", "false");
			}
			data.appendChild(saveElement);
			response.setContentType("text/xml");
			javax.xml.transform.Source source = new javax.xml.transform.dom.DOMSource(data);
			javax.xml.transform.TransformerFactory tFactory = javax.xml.transform.TransformerFactory.newInstance();

			javax.xml.transform.Transformer transformer = tFactory.newTransformer();
			outNode = new ByteArrayOutputStream();               
			javax.xml.transform.Result result = new javax.xml.transform.stream.StreamResult(outNode);
			// The XML is serialized into a memory buffer first, so the writer receives it as one
			// string.
			transformer.transform(source,result);
			final PrintWriter writer = response.getWriter();
			writer.print(outNode);

		}
		catch(Exception e) {
			e.printStackTrace();
		}

		// Returning null tells Struts not to forward, since the response body is already written.
		return null;
	}
	
    /* -----------------------------JSON Handling Methods-------------------------------- */

	/**
	* Method for providing the AD Explorer details in json format
	* @param request
	* @param response
	* @throws Exception
	*/
	public void getADExplorerDetails(HttpServletRequest request, HttpServletResponse response) throws Exception{		
		JSONObject responseObj =  new JSONObject();
		response.setContentType("application/json");
		// An unauthorized caller gets only isAuthorized:false and nothing else.
		if (!ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.AD_EXPLORER_ACTION_ID)) {
			responseObj.put("isAuthorized", false);
			ClientUtil.writeJSONResponse(response, responseObj);
			return;
		}
		
		java.util.Locale locale = request.getLocale();
		AdventNetResourceBundle rb= ResourceBundleMgr.getInstance().getBundle(locale);
		HttpSession session =request.getSession();
		Long loginId =(Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
		String message = null;
		try {
			String domainName				= "";
			String operation				= request.getParameter("operation");
			ADMPAuthObject authObject		= (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");

			if(operation != null) {
				domainName	= request.getParameter("domainName");					
				responseObj.put("selectedDomain", domainName);				
				// Same domain selection and "connect" handling as explorer, with results put into
				// the JSON object instead of request attributes.
				if(operation.equals("connect") && ClientAuthorizationUtil.isAuthorized(request, domainName, DelegationUtil.AD_EXPLORER_ACTION_ID)) {						
						DomainUtil.setDefaultDomain(domainName);						
						RMPDomainHandler RMPDomainHandler = new RMPDomainHandler();
						RMPDomainHandler.setDefaultDomain(domainName);
						HDTApi.getInstance().updateAuthObject();
				}
			
			} else {
				ArrayList<String> domainNameList = ClientAuthorizationUtil.getAuthorizedDomainList(request, DelegationUtil.AD_EXPLORER_ACTION_ID);
				String defaultDomain= DomainUtil.getDefaultDomain();
				if(domainNameList.contains(defaultDomain)){
					domainName=defaultDomain;
				}
				else if(!domainNameList.isEmpty()) {
					domainName = domainNameList.get(0);
				}				
				responseObj.put("selectedDomain", domainName);
			}

			String bookMarks = request.getParameter("bookmark");
			if((bookMarks!=null) && (bookMarks.equals("yes"))) {
				responseObj.put("guid", request.getParameter("guid"));
				responseObj.put("objectClass", request.getParameter("objectClass"));
				responseObj.put("nodeClicked", request.getParameter("nodeClicked"));
				responseObj.put("selectedObjectTab",request.getParameter("selectedObjectTab"));
				responseObj.put("objectName", request.getParameter("objectName"));
				responseObj.put("bookMarks",request.getParameter("bookmark"));
				responseObj.put("bmNode",request.getParameter("nodeClicked"));
			}
			String genTime = "-";
			Properties prop = new Properties();

			// 999 identifies the AD Explorer report
			Long generationId = ReportHandler.getRecentlyGeneratedId(999,CommonUtil.ADMIN_LOGIN_ID,domainName,ReportHandler.MANUAL_GENERATION,null);
			if(!generationId.equals(-1L)) {
				Row row = ReportHandler.getGeneratedReportDetails(generationId,CommonUtil.ADMIN_LOGIN_ID);

				Long time=(Long) row.get("CREATION_TIME");
				// The creation time is formatted with the logged-in user's date format.
				genTime = DateTimeUtil.getDateFormat(loginId).format(new Date(time.longValue()));
			}
			//prop maps the domain name to the time of the last generation
			prop.put(domainName,genTime);

			// UnConfigured Domains added
			ArrayList domainList = HDTDomainHandler.getDomainListForUser(loginId, DelegationUtil.AD_EXPLORER_ACTION_ID, authObject);

			responseObj.put("domainList",DomainUtil.getDomainJsonArray(domainList));
			// Tells the client whether the user may add domains, checked against the domain
			// settings action.
			responseObj.put("isAuthorizedForAddDomain",ClientAuthorizationUtil.isAuthorized(request,DelegationUtil.DOMAIN_SETTING_ACTION_ID));
			responseObj.put("timeProp", prop);

		} catch (LocalizedException e) {
			message = e.getMessage(rb);
			e.printStackTrace();
		} catch (Exception e) {
			message = rb.getString("admp.mgmt.ad_search.ad_objs.statmsg.unable_to_retrieve_objects");
			e.printStackTrace();
		}
		// Written in every case; after a failure the JSON holds whatever fields were set before
		// the exception.
		responseObj.put("errorMessage",message);
		response.setContentType("application/json");
		ClientUtil.writeJSONResponse(response, responseObj);
	}
	

	/**
	* Method for generating AD Explorer report
	* @param request
	* @param response
	* @throws Exception
	*/
	public void refreshADExplorer(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject responseObj = new JSONObject();
		String domainName=request.getParameter("domainName");
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request.getLocale());
		// Unlike the tab entry points, authorization here is checked on the requested domain.
		if(!ClientAuthorizationUtil.isAuthorized(request, domainName, DelegationUtil.AD_EXPLORER_ACTION_ID)){
			responseObj.put("isAuthorized", false);
			ClientUtil.writeJSONResponse(response, responseObj);
			return;
		}

		try {
			// The generation runs under the admin login ID, matching the lookups in
			// getADExplorerDetails and getADExplorerReportStatus, and its ID is returned so the
			// client can poll.
			Long generationId = ADExplorerHandler.refreshADExplorerAttrData(domainName,CommonUtil.ADMIN_LOGIN_ID,true,rb);
			responseObj.put("generationId", generationId);
			ClientUtil.writeJSONResponse(response, responseObj);
		} catch(Exception ex) {
			// On failure nothing is written, so the client receives an empty body rather than
			// JSON.
			ex.printStackTrace();
		}
	}

	/**
	* Method to get AD Explorer Report Generation status
	* @param request
	* @param response
	* @throws Exception
	*/
	public void getADExplorerReportStatus(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject responseObj = new JSONObject();
		String domainName=request.getParameter("domainName");
		ResourceBundleMgr.getInstance().getBundle(request.getLocale());

		if(!ClientAuthorizationUtil.isAuthorized(request, domainName, DelegationUtil.AD_EXPLORER_ACTION_ID)){
			responseObj.put("isAuthorized", false);
			ClientUtil.writeJSONResponse(response, responseObj);
			return;
		}

		try {
			// Defaults to false so any status other than 1 reports the generation as still
			// pending.
			responseObj.put("IS_COMPLETED", false);
			// A missing or non-numeric generationId throws here; the catch below then writes no
			// response.
			Long generationId = Long.parseLong(request.getParameter("generationId"));
			Row row = ReportHandler.getGeneratedReportDetails(generationId,CommonUtil.ADMIN_LOGIN_ID);
			Long status =(Long) row.get("STATUS");
			// status 1 means the generation has completed
			if(status.equals(1L)){
				Long time=(Long) row.get("CREATION_TIME");
				// Formatted with the admin login's date format, whereas getADExplorerDetails uses
				// the requesting user's.
				String genTime = DateTimeUtil.getDateFormat(CommonUtil.ADMIN_LOGIN_ID).format(new Date(time.longValue()));
				Properties timeProp = new Properties();
				// timeProp has the same domain-to-time shape as in getADExplorerDetails, so the
				// client can update the shown time in place.
				timeProp.put(domainName,genTime);
				responseObj.put("timeProp", timeProp);
				responseObj.put("IS_COMPLETED", true);
			}
			ClientUtil.writeJSONResponse(response, responseObj);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	 public ActionForward showEntitlements(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception{
        // Stays "" for any class other than user or group, and the authorization check then runs
        // against that empty DN.
        String objectDN     = "";
        String objectClass  = request.getParameter("objectClass");
        String guid         = request.getParameter("guid");
        String domainName   = request.getParameter("domainName");
        if(objectClass.equalsIgnoreCase("user")){
            // The cache keeps users under type 1; on a cache miss the DN is resolved from the GUID
            // against the domain.
            Long uniqId = ObjectUVHCache.getUniqueId(1,guid);
            objectDN = uniqId!=null ?  ObjectUVHCache.getInstance().getDN(uniqId) : RequesterHandler.getUserDNFromGUID(guid, domainName);
        }
        else if(objectClass.equalsIgnoreCase("group")){
            Long uniqId = ObjectUVHCache.getUniqueId(2,guid);
            // Groups are cached under type 2; on a miss the DN is read from the DISTINGUISHED_NAME
            // of the group properties looked up by OBJECT_GUID.
            objectDN = uniqId!=null ? ObjectUVHCache.getInstance().getDN(uniqId) : GroupHandler.getGroupProperties("OBJECT_GUID",guid,domainName,false).get("DISTINGUISHED_NAME").toString();
        }
        // The page is shown only for an object the entitlements tab is delegated on, as its data is.
        if(!HelpdeskUtil.isAuthorizedObject(objectDN, domainName, ADExplorerConstants.ENTITILEMENTS_TAB_ACTION_ID, (ADMPAuthObject) request.getSession().getAttribute("ADMP_AUTH_OBJECT"), false)){
            return new ActionForward("/403Error.do");
        }
        // The resolved DN becomes the clicked node for the entitlements page.
        request.setAttribute("nodeClicked", objectDN);
        return mapping.findForward("entitlementsPage");
    }
	
}
