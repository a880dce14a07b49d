/*
 * Serves the domain settings screens as a Struts dispatch action. The form-based methods (save,
 * getDCDetails, and the deleteDomain that takes a mapping) read a DynaActionForm and request
 * parameters, set request attributes and forward to "list". Most of the newer methods take a JSON
 * "params" request parameter and write a JSON response. Most paths that change a domain first
 * check ClientAuthorizationUtil, then hand the add, update, delete, refresh or default-domain
 * change to DomainHandler, HDTDomainHandler and related helpers. Adding a domain can also give a
 * non-admin creator a role, add dashboard chart points, and start replication or push the domain
 * to cluster nodes. No per-request state is kept in fields; the class holds only a logger and a
 * lazily created shared instance.
 */
package com.adventnet.sym.adsm.common.webclient;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.O365InfoCache;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.O365MgmtHandlerUtil;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPAuthUtil;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPUserHandler;
import com.adventnet.sym.adsm.common.server.admin.clustering.ClusterUtil;
import com.adventnet.sym.adsm.common.server.admin.clustering.ClusterWideChangeHandler;
import com.adventnet.sym.adsm.common.server.admin.constants.AdminConfigConstants;
import com.adventnet.sym.adsm.common.server.adsync.ADSyncUtil;
import com.adventnet.sym.adsm.common.server.customview.NavigateRangeUtil;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTApi;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutConstants;
import com.adventnet.sym.adsm.common.server.replication.ReplicationUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.webclient.dashboard.DashboardUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.common.webclient.util.ajax.AjaxUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.calvodex.rmp.settings.DomainSettingsAction;
import com.calvodex.rmp.util.RMPDomainHandler;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DomainAction extends DispatchAction{
    private static Logger logger = Logger.getLogger(DomainAction.class.getName());
    /**
     * volatile is needed so the double-checked locking in getInstance hands other threads a fully
     * constructed object.
     */
    private static volatile  DomainAction instance =null;
    /**
     * Returns one shared DomainAction, created on first use, for callers that invoke the JSON
     * methods directly rather than through Struts dispatch.
     */
    public static DomainAction getInstance(){

        // The first check avoids taking the class lock once the instance exists. The second check,
        // inside the lock, stops two threads that both saw null from each creating an instance.
        if (instance == null) {
            synchronized (DomainAction.class) {
                if (instance == null) {
                    instance = new DomainAction();
                }
            }
        }
        return instance ;

    }
    
    /**
     * Dispatch target for the form-based domain page. The branch is chosen first by whether the
     * save or update request parameter is present, then by the form's operation value (delete,
     * connect, updateDomainData, and later modify). Every branch except delete ends by forwarding
     * to "list". Delete writes a JSON body with the message and an optional errHandler flag, then
     * returns null so Struts does no forwarding.
     */
    public ActionForward save(ActionMapping mapping,ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
    	
    	java.util.Locale locale = request.getLocale();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
        
        HttpSession session = request.getSession();
        // Login id read from the session under ADMP_SESSION_LOGIN_ID; it is used below to load the
        // configured-domain list and to run updates.
        Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
    
    	DynaActionForm domainDetails = (DynaActionForm)form;
    	
    	String message = null;
    	// The discovery wait message is set first. Any later branch that assigns message replaces
    	// it, so it only reaches the page when no branch produces a message, for example on a
    	// successful connect or on modify.
    	if(DomainHandler.startDomainDiscovery()){
    		message= rb.getString("admp.domain_settings.add-edit_domain.info.domain_discovery_progress_wait");
    		
    	}
    	// Normalizes the authentication checkbox before anything reads the form, because an
    	// unticked HTML checkbox sends no parameter at all.
    	checkBoxValues(domainDetails, request);
        String operation = (String)domainDetails.get("operation");
        
        String domainName = (String)domainDetails.get("DOMAIN_NAME");
        JSONObject status = new JSONObject();
        // Save and update are detected by which submit parameter is present, not by operation.
        // Both go to the private save helper, which returns the status text and sets
        // showDetailsPage and errHandler on the request.
        if (request.getParameter("save")!=null)
        {
            String params = "add";

            message= save(domainDetails, request,params); 
        }
        else if (request.getParameter("update")!=null)
        {
            String params = "update";

            message= save(domainDetails, request,params); 
        }
        else if(operation.equals("delete")){
           try 
           {
        	   
        	   // Delete needs authorization for this specific domain under action id 7000. A
        	   // denial is thrown as an Exception carrying the localized text, so the generic
        	   // catch below turns it into the message and sets errHandler.
        	   if(!ClientAuthorizationUtil.isAuthorized(request,domainName,7000L))
               {
                    throw new Exception(rb.getString("admp.common.authorization_message.access_denied"));
               }
        	   
        	   // A false return from deleteDomain is reported as a problem message with errHandler
        	   // "1", both on the request and in the JSON status, without throwing.
        	   if(DomainHandler.deleteDomain(domainName)){
        		   message= rb.getString("admp.domain_settings.add-edit_domain.statmsg.successfully_deleted");
        	   }
        	   else{
        		   message= rb.getString("admp.domain_settings.add-edit_domain.statmsg.problem_in_deleting_the_domain");
        		   request.setAttribute("errHandler", "1");
        		   status.put("errHandler", "1");
        	   }
        	   
          }
          catch(JSONException ex)
          {
             ex.printStackTrace();
          }
         
          catch (Exception e)
           {
        	 message = e.getMessage();
        	 request.setAttribute("errHandler","1");
        	 status.put("errHandler", "1");
           }
         }
        else if(operation.equals("connect"))
        {
        	try
        	{
        		// connect sets the default domain and rethrows any failure as a RuntimeException,
        		// so an error lands in this catch and its text becomes the message. The auth
        		// object is refreshed only after a successful switch.
        		if(!ClientAuthorizationUtil.isAuthorized(request,domainName,7000L))
                {
                     throw new Exception(rb.getString("admp.common.authorization_message.access_denied"));
                }
				    connect(domainName);
                    HDTApi.getInstance().updateAuthObject();
        	                    	
        	}
        	catch(Exception e)
        	{
        		message = e.getMessage();
        		request.setAttribute("errHandler","1");
        	}
        } 
        //when updates is selected
        else if(operation.equals("updateDomainData")){
        	// The checked "updates" values are passed as the list of updates to run. The processed
        	// message is set before the call and replaced by the exception text if updateDomain
        	// throws.
        	String[] selectedUpdates = request.getParameterValues("updates");
        	message= rb.getString("admp.domain_settings.add-edit_domain.info.refresh_request_processed_data_will_be_updated");

        	try {
        		DomainHandler.updateDomain(domainName,loginId,selectedUpdates);
        	} catch (Exception e) {
        		message = e.getMessage();
        	}
        }
        // The configured-domain list for this login is reloaded after every branch, so the page
        // shows the effect of an add, update, delete or connect.
        ArrayList list = HDTDomainHandler.getConfiguredList(loginId);
        request.setAttribute("list",list);
        // modify only repopulates the form when a non-empty display parameter is present; see
        // modifyDetails.
        if(operation.equals("modify"))
        {
        	modifyDetails(domainDetails, request, mapping);
        }
        // An empty operation is treated as a first visit and recorded as init on the form.
        if(operation.equals(""))
        { operation = "init";
          domainDetails.set("operation", operation);
        }
        if(message!=null)
        {
        	request.setAttribute("message",message);
        }
        domainDetails.set("operation",operation);
        request.setAttribute("operation", operation);
        // Joins the form's controllers with commas and sizes the select box. Width starts at 20
        // characters, grows to the longest name, and is then multiplied by 7. For example, names
        // of 14 and 25 characters give width 25 and elementWidth 175. selectSize is the number of
        // controllers.
        ArrayList dcList = (ArrayList)domainDetails.get("DOMAIN_CONTROLLER_LIST");
        int width = 20;
        if(dcList!=null){
        String dcs = "";
        for(int i=0;i<dcList.size();i++){
        	String dcL = (String)dcList.get(i);
        	dcs = dcs+dcL;
        	// The comma goes only between names, so "a,b,c" has no trailing separator.
        	if(i!=dcList.size()-1){
        		dcs = dcs+",";
        	}
        	if(width<dcL.length()){
        		width = dcL.length();
        	}
        }
        request.setAttribute("DOMAIN_CONTROLLER",dcs);
        request.setAttribute("elementWidth",width*7);
        request.setAttribute("selectSize",dcList.size()*1);
        }
        request.setAttribute("DOMAIN_NAME",domainName);
        // For delete, the form is reinitialized so the removed domain's values are cleared from
        // it, and the reply is JSON instead of a forward.
        if(operation.equalsIgnoreCase("delete"))
        {
        	domainDetails.initialize(mapping);
        	status.put("message",message);
        	AjaxUtil.writeJsonResponse(response, status.toString());
        	return null;
        }
        
        return mapping.findForward("list");
    }
    
    
 /**
  * Struts delete handler that can also unlink O365 data. The O365_LINK_PRESENT and ONE_O365_LINK
  * parameters carry the two flags that checkLinkedO365 reports. The reply is always JSON with
  * message, status (Success or Failure) and the current default domain, and the method returns
  * null so Struts does not forward.
  */
 public ActionForward deleteDomain(ActionMapping mapping,ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
    	
	Locale locale = request.getLocale();
	AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
	JSONObject jsonObject = new JSONObject();
	String status = "Success";

	String domainName = request.getParameter("DOMAIN_NAME");
	// Boolean.parseBoolean gives false for a missing or non-"true" parameter, so both flags
	// default to false and the O365 steps are skipped.
	Boolean o365LinkPresent = Boolean.parseBoolean(request.getParameter("O365_LINK_PRESENT"));
	Boolean oneO365Link = Boolean.parseBoolean(request.getParameter("ONE_O365_LINK"));
	
	String message = new String();

	try {
		// Authorization is checked for this domain under DelegationUtil.DOMAIN_SETTING_ACTION_ID.
		// A denial is thrown with localized text and ends up as a Failure message.
		if (!ClientAuthorizationUtil.isAuthorized(request, domainName, DelegationUtil.DOMAIN_SETTING_ACTION_ID)) {
			throw new Exception(rb.getString("admp.common.authorization_message.access_denied"));
		}
		// The RMP domain is disabled before anything else. disableRmpDomain catches its own
		// exceptions, so a failure there does not stop the delete.
		disableRmpDomain(domainName);

		// When this domain is the only AD domain linked to its O365 account, the stored O365
		// credentials are removed, and a false return aborts the whole delete. When the link is
		// shared with other domains, only the O365 cache is reinitialized.
		if (o365LinkPresent && oneO365Link) {
			Properties o365Props = DomainInfoCache.getInstance().getO356AccountProperties(domainName);
			if (!O365MgmtHandler.removeCredentialsFromDB((Long) o365Props.get("WAAD_DOMAIN_ID"), domainName)) {
				throw new Exception(rb.getString("admp.admin.custom_settgs.del_policy.delete_o365_account_failure"));
			}
			message = rb.getString("admp.admin.custom_settgs.del_policy.delete_o365_account_success");
		} else if (o365LinkPresent) {
			DomainInfoCache.getInstance().reInitializeO356Cache();
		}

		// On success, DashboardUtil.checkWidget is called for the removed domain. A false return
		// is reported as Failure without throwing.
		if (DomainHandler.deleteDomain(domainName)) {
	 		message = rb.getString("admp.domain_settings.add-edit_domain.statmsg.successfully_deleted");
			DashboardUtil.checkWidget(request, domainName);
		} else {
	 		message = rb.getString("admp.domain_settings.add-edit_domain.statmsg.problem_in_deleting_the_domain");
			status = "Failure";
		}
		
	} catch (JSONException ex) {
		ex.printStackTrace();
	} catch (Exception e) {
		message = e.getMessage();
		status = "Failure";
	}

	jsonObject.put("message", message);
	jsonObject.put("status", status);
	// The default domain is read after the delete, so the client receives the value as it stands
	// once the domain is gone.
	jsonObject.put("defaultDomain", DomainUtil.getDefaultDomain());

	response.setContentType("application/json");
	PrintWriter writer = response.getWriter();
	writer.print(jsonObject.toString());

	return null;
}
    
    
    
    /**
     * Rebuilds the form's controller list from two comma-separated parameters and redisplays the
     * details page. Names are lowercased and deduplicated in first-seen order:
     * DOMAIN_CONTROLLER_NAME first, then substring. For example, "DC1,dc2" and "dc2,DC3" give
     * [dc1, dc2, dc3].
     */
    public ActionForward getDCDetails(ActionMapping mapping,ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
    	HttpSession session = request.getSession();
        Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
    	System.out.println("in the method getDCDetails");
    	DynaActionForm domainDetails = (DynaActionForm)form;
    	String authen = request.getParameter("authen");
    	// The list already in the form is used only to widen the select box; it is replaced by
    	// dcList further down.
    	ArrayList l= (ArrayList)domainDetails.get("DOMAIN_CONTROLLER_LIST");
    	ArrayList dcList = new ArrayList();

        String dcName = request.getParameter("DOMAIN_CONTROLLER_NAME");
        StringTokenizer st = new StringTokenizer(dcName,",");
        while(st.hasMoreTokens()){
        	String dcL = st.nextToken().toLowerCase();
        	if(!dcList.contains(dcL)){
        	dcList.add(dcL);
        	}
        }
        String substring = request.getParameter("substring");
        st = new StringTokenizer(substring,",");
        String operation = (String)domainDetails.get("operation");
        String domainName = (String)domainDetails.get("DOMAIN_NAME");
        // width starts at 20 and becomes the length of the longest substring token, previous form
        // entry or the domain name. The DOMAIN_CONTROLLER_NAME tokens are not measured. The result
        // is multiplied by 7 for elementWidth.
        int width = 20;
        while(st.hasMoreTokens()){
        	String dcL = st.nextToken().toLowerCase();
        	if(!dcList.contains(dcL)){
        	dcList.add(dcL);
        	}
        	if(width<dcL.length()){
        		width = dcL.length();
        	}

        }
        
        for(int i=0;i<l.size();i++){
        	String str = (String)l.get(i);
        	if(width<str.length()){
        		width = str.length();
        	}
        }
        if(width<domainName.length()){
        	width = domainName.length();
        }
        // In modify mode the stored settings are copied into the form first, and the merged
        // controller list is set afterwards, so the list built here replaces the stored one.
        if(operation.equals("modify"))
        {
        	Properties p = HDTDomainHandler.getConfiguredValues(domainName,loginId);
        	setValues(domainDetails, p);
        }
        ArrayList list = HDTDomainHandler.getConfiguredList(loginId);
        request.setAttribute("list",list);
        domainDetails.set("DOMAIN_CONTROLLER_LIST",dcList);
        domainDetails.set("IS_AUTHENTICATION_REQUIRED",authen);
        request.setAttribute("elementWidth", width*7);
        request.setAttribute("selectSize", dcList.size()*1);
        request.setAttribute("showDetailsPage","true");
        request.setAttribute("operation",operation);
        // DOMAIN_CONTROLLER echoes the raw substring parameter, while the form list holds the
        // merged, lowercased names.
        request.setAttribute("DOMAIN_CONTROLLER",substring);
        // The password field is blanked so it is not written back into the page.
        domainDetails.set("PASSWORD", "");
        
        return mapping.findForward("list");
    }
    
    /**
     * Method to check if there is only O365 linked domain to delete
     */
    public ActionForward checkLinkedO365(ActionMapping mapping,ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
    	
    	// Both flags start true and are cleared case by case. With no O365 account for the domain,
    	// both are cleared. With an account but no linked AD domains, both are cleared. With more
    	// than one linked domain, only oneO365Link is cleared. So one linked domain gives
    	// true/true, and three give o365LinkPresent "true" with oneO365Link "false". The values
    	// are sent as strings.
    	JSONObject jsonObject = new JSONObject();
	    String oneO365Link = "true";
	    String o365LinkPresent = "true";
    		
		String domainName = request.getParameter("DOMAIN_NAME");
		// A null or empty tenant id from the cache means the domain has no O365 account.
		String tenantId = DomainInfoCache.getInstance().getO365Account(domainName);
		if (tenantId==null || tenantId.length() == 0) {
			oneO365Link = "false";
			o365LinkPresent = "false";			
		}
		else{
			ArrayList<String> linkedADDomains = DomainInfoCache.getInstance()
					.getLinkedADDomains(tenantId, FcLayoutConstants.OFFICE_365_APPID);
			if(linkedADDomains== null || linkedADDomains.size() == 0){
	    		oneO365Link = "false";
	    		o365LinkPresent = "false";
	    	}
			else if(linkedADDomains.size() > 1){
				oneO365Link = "false";
			}
		}
		jsonObject.put("o365LinkPresent", o365LinkPresent);
		jsonObject.put("oneO365Link", oneO365Link);
		
	    response.setContentType("application/json");
		PrintWriter writer = response.getWriter();
		writer.print(jsonObject.toString());

	    return null;
    }
    
    /**
     * Sends a request with toSet "false" for this domain to DomainSettingsAction.enableDomain,
     * then calls LicenseMgr.setRMPLicense. Any exception is printed and swallowed, so the caller
     * always continues.
     */
    private void disableRmpDomain(String domainName){
    	try{
    		JSONObject obj=new JSONObject();
        	obj.put("domain", domainName);
        	obj.put("toSet", "false");
        	DomainSettingsAction.enableDomain(obj);
        	LicenseMgr.getInstance().setRMPLicense();
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	
    }
        
    /**
     * Loads a domain's stored settings into the form for editing, but only when the display
     * parameter is non-empty; otherwise the form is left as is. The form is reinitialized first so
     * fields from a previously shown domain do not carry over, and the password is blanked.
     * Exceptions are printed only.
     */
    private void modifyDetails(DynaActionForm domainDetails,
			HttpServletRequest request, ActionMapping mapping) {
		try{
		String display = request.getParameter("display");
		if(display!=null&&!display.equals(""))
		{
		domainDetails.initialize(mapping);
	    String domainName = request.getParameter("DOMAIN_NAME");
	    Properties p = DomainHandler.getConfiguredValuesForModify(domainName);
        setValues(domainDetails, p);
        domainDetails.set("DOMAIN_NAME", domainName);
        domainDetails.set("PASSWORD","");
        request.setAttribute("showDetailsPage","true");
		}
		else
		{
			System.out.println("do nothing");
		}
		}
		catch(Exception e){
			e.printStackTrace();
			}
	}
    
    

	/**
	 * Sets the default domain in DomainUtil and then in RMPDomainHandler and, when clustering is
	 * enabled, pushes the change to the other nodes' domain caches. Any failure is rethrown as a
	 * RuntimeException keeping the original message, which the connect branch and setDefaultDomain
	 * turn into an error for the user. Steps that ran before the failure stay applied.
	 */
	private void connect(String domainName){
		try{
		DomainUtil.setDefaultDomain(domainName);
		new RMPDomainHandler();
		RMPDomainHandler.setDefaultDomain(domainName);
		if(ClusterUtil.isClusteringEnabled()){
            ClusterWideChangeHandler.updateDomainCacheOnNodes(domainName);
	    }
		}catch(Exception e){
			e.printStackTrace();
			throw new RuntimeException(e.getMessage(), e);
		}
		
		
	}
	
	
	/**
	 * Builds the Properties that DomainHandler expects from the form and request, then adds or
	 * updates the domain. params is "add" for the add path; any other value takes the update path.
	 * Returns the message for the page and sets showDetailsPage and errHandler on the request.
	 * showDetailsPage becomes "true" on any failure so the form is shown again with the entered
	 * values.
	 */
	private String save(DynaActionForm domainDetails,HttpServletRequest request,String params){
		
		java.util.Locale locale = request.getLocale();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
		
		HttpSession session = request.getSession();
	    Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
	    String errHandler = "0";
	    String showDetailsPage = "false";	
	    
	    
	    // Missing credential parameters become empty strings rather than null, because
	    // Properties.put rejects null values.
	    String userName = "";
	    String userPwd = "";
	    if(request.getParameter("USER_DISTINGUISHED_NAME")!=null)
	    {
	    	userName = request.getParameter("USER_DISTINGUISHED_NAME");
	    }
	    if(request.getParameter("PASSWORD")!=null)
	    {
	    	userPwd = request.getParameter("PASSWORD");
	    }
	    
	    ArrayList dcList = new ArrayList();
	    String message  = null; 
    	String domainName = (String)domainDetails.get("DOMAIN_NAME");
        Properties prop = new Properties();
        prop.put("DOMAIN_NAME",domainDetails.get("DOMAIN_NAME"));
        prop.put("USER_DISTINGUISHED_NAME",userName);
        prop.put("PASSWORD",userPwd);
        
        // This value comes from the form, where checkBoxValues has already set it to the string
        // "true" or "false".
        prop.put("IS_AUTHENTICATION_REQUIRED",domainDetails.get("IS_AUTHENTICATION_REQUIRED"));

        dcList = new ArrayList();

        // Controllers are kept in submitted order, without lowercasing or removing duplicates. The
        // first one is logged as the highest-priority DC.
        String dcName = request.getParameter("DOMAIN_CONTROLLER_NAME");
        StringTokenizer st = new StringTokenizer(dcName,",");
        while(st.hasMoreTokens()){
        	String dcL = st.nextToken();
        	dcList.add(dcL);
        }

        prop.put("DOMAIN_CONTROLLER_LIST",dcList);
        domainDetails.set("DOMAIN_CONTROLLER_LIST",dcList);
        if(!dcList.isEmpty()){
        	logger.log(Level.INFO,"DomainSetting update, Operation : "+params+" UserName : "+userName+ " Highest priority DC : "+dcList.get(0));
        }
        try{
        
        // A login id of 1 skips the check. Every other login needs general authorization for
        // action 7000, not a per-domain check.
        if(loginId!=1L  && !ClientAuthorizationUtil.isAuthorized(request,7000L))
            {
                 throw new Exception(rb.getString("admp.common.authorization_message.access_denied"));
            }
        
        // Add path. On success, a non-admin creator gets ADMIN_ROLE_ID through
        // setRoleForUserWithResultData for the new domain, the auth object is refreshed, and chart
        // points are added for that user. Chart points are then added for the admin login in every
        // case.
        if(params=="add"){

        	if(DomainHandler.addDomainDetails(prop, rb)){
        		message= rb.getString("admp.domain_settings.add-edit_domain.statmsg.domain_added_successfully");
        		if(!loginId.equals(ADMPAuthUtil.ADMIN_LOGIN_ID))
                	{
        			// userCredential stays "true" only if no CREDENTIALS entry equals "false",
        			// ignoring case. One such entry is enough: {a:"true", b:"FALSE"} gives
        			// "false".
        			String userCredential="true";
                    Properties hdtConfigProps = HelpdeskUtil.getUserConfigProps(loginId);
                    String appendGroups=(String) hdtConfigProps.get("APPEND_GROUPS");
                    Hashtable domainVsCredential= (Hashtable) hdtConfigProps.get("CREDENTIALS");
                    Set<String> keys=domainVsCredential.keySet();
                    for(String key:keys)
                    {
                    	if(domainVsCredential.get(key).toString().equalsIgnoreCase("false"))
                    	{
                    		userCredential="false";
                    	}
                    }
                    	
                    	ADMPUserHandler.setRoleForUserWithResultData(loginId,ADMPAuthUtil.ADMIN_ROLE_ID,userCredential,appendGroups,domainName);
                    	HDTApi.getInstance().updateAuthObject();
                    	DashboardUtil.addChartPointsForDomain(loginId, domainName);
                	}
        		DashboardUtil.addChartPointsForDomain(ADMPAuthUtil.ADMIN_LOGIN_ID, domainName);
        		//Start Replication Service for this new domain
        		ReplicationUtil.ReplSyncThread rsT = new ReplicationUtil.ReplSyncThread(domainName, true);
                // Thread.start returns at once, so the success message goes back before
                // replication for the domain has finished.
                rsT.start();   		

        		
        		
        	}
        	else{
        		message= rb.getString("admp.domain_settings.add-edit_domain.statmsg.problem_in_adding_domain_details");
        		showDetailsPage = "true";
        		
        	}
        }else{
        	// prop has no IS_DEFAULT_DOMAIN of its own, so the stored value is copied in before
        	// updating. A successful update then runs an Exchange and Policy refresh with false as
        	// the fourth argument.
        	Properties p = HDTDomainHandler.getConfiguredValues(domainName,loginId);
            prop.put("IS_DEFAULT_DOMAIN",(String)p.get("IS_DEFAULT_DOMAIN"));
        	
        	if(DomainHandler.updateDomainDetails(prop, rb)){
        		String[] selectedUpdates = {"Exchange","Policy"};
        		DomainHandler.updateDomain(domainName, loginId, selectedUpdates, false);
        		message= rb.getString("admp.domain_settings.update_domain_details.statmsg.successfully_updated");
        	}
        	else{
        		message= rb.getString("admp.domain_settings.update_domain_details.statmsg.problem_in_updating_domain_details");
        		showDetailsPage = "true";
        		
        	}
        	
        }
        // The password is cleared from the form once the add or update has returned without
        // throwing.
        domainDetails.set("PASSWORD","");
        }catch(Exception e){

        	e.printStackTrace();
        	message = e.getMessage();
        	showDetailsPage = "true";
        	errHandler = "1";
        	
        }
        // A null message at this point means an exception with no text, so the generic add or
        // update failure text is used instead.
        if(message==null && params=="add"){
        	   message= rb.getString("admp.domain_settings.add-edit_domain.statmsg.problem_in_adding_domain_details");
       	       
        }else if(message==null && params=="update"){ 
        	   message= rb.getString("admp.domain_settings.update_domain_details.statmsg.problem_in_updating_domain_details");
        }
        request.setAttribute("showDetailsPage",showDetailsPage);
        request.setAttribute("errHandler",errHandler);
        return message;
        
        
	}


	/**
	 * Copies each key of p into the form, but only where the form already has a non-null value for
	 * that key. For a key the form does not define, form.get throws; that exception is swallowed,
	 * so extra keys in p are ignored.
	 */
	private void setValues(DynaActionForm form, Properties p) {
		java.util.Enumeration e = p.keys();
		while (e.hasMoreElements()) {
			String key = (String)e.nextElement();
			try {
				if (form.get(key) != null)
					form.set(key, p.get(key));
			} catch (Exception e1) {}
		}
	}

	/**
	 * Sets IS_AUTHENTICATION_REQUIRED to "true" whenever the parameter is present, whatever its
	 * value, and to "false" when it is absent.
	 */
	private void checkBoxValues(DynaActionForm domainDetails,
			HttpServletRequest request) {
		String[] arr = {"IS_AUTHENTICATION_REQUIRED"};
		if(request.getParameter(arr[0])==null)
		{
			domainDetails.set(arr[0],"false");
		}
		else
		{
			domainDetails.set(arr[0],"true");
		}
		
	}
	
	/**
	 * A non-admin without action 7000 gets {unauthorized:true}. Otherwise startDomainDiscovery is
	 * called, and only if it returns true is an info status with the wait message added; a false
	 * return produces an empty JSON object.
	 */
	public void getDomainDiscoveryStatus(HttpServletRequest request, HttpServletResponse response) {
		
		try {
			JSONObject out = new JSONObject();
		    HttpSession session = request.getSession();
	        Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
	        if(!loginId.equals(ADMPAuthUtil.ADMIN_LOGIN_ID) && !ClientAuthorizationUtil.isAuthorized(request,7000L)) {
	        	out.put("unauthorized", true);	
	        }else if(DomainHandler.startDomainDiscovery()){
	    		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
	    		out.put("status", "info");
	    		out.put("message", rb.getString("admp.domain_settings.add-edit_domain.info.domain_discovery_progress_wait"));
	    	
	    	}
			
			ClientUtil.writeJSONResponse(response, out);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reports whether at least one domain is configured and whether discovery has completed. The
	 * auth object is refreshed only when the configured list is non-empty.
	 */
	public void isDomainDiscovered(HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONObject out = new JSONObject();
			ArrayList domainList = DomainUtil.getConfiguredDomainNamesList();
			if(domainList.size() > 0){
				out.put("isDomainDiscovered", true);
				HDTApi.getInstance().updateAuthObject();
			} else {
				out.put("isDomainDiscovered", false);
			}
			boolean domainDiscoveryCompleted = DomainHandler.isDomainDiscoveryCompleted();
			out.put("domainDiscoveryCompleted", domainDiscoveryCompleted);
			ClientUtil.writeJSONResponse(response, out);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A non-admin without action 7000 gets {unauthorized:true} and an early return. Otherwise the
	 * reply is HDTDomainHandler's JSON list for DOMAIN_SETTING_ACTION_ID.
	 */
	public void getDomainConfigList(HttpServletRequest request, HttpServletResponse response) {
		try {
			HttpSession session = request.getSession();
	        Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
	        if(!loginId.equals(ADMPAuthUtil.ADMIN_LOGIN_ID) && !ClientAuthorizationUtil.isAuthorized(request,7000L)) {
	        	JSONObject out = new JSONObject().put("unauthorized", true);
	        	ClientUtil.writeJSONResponse(response, out);
	        	return;
	        }
	        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
	        JSONObject domainData = HDTDomainHandler.getConfiguredListJSON(request, loginId, DelegationUtil.DOMAIN_SETTING_ACTION_ID, rb);
	        ClientUtil.writeJSONResponse(response, domainData);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * params must hold domainName, and access needs authorization for that domain. Controller
	 * names are taken from the cached DC_DETAILS entries in stored order. A null or empty
	 * USER_DISTINGUISHED_NAME gives IS_AUTHENTICATED false and no USER_NAME. No password field is
	 * put into the reply.
	 */
	public void getDomainConfig(HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONObject reqParams = new JSONObject(request.getParameter("params"));
			String domainName = reqParams.getString("domainName");
			if (!ClientAuthorizationUtil.isAuthorized(request,domainName,7000L)) {
				ClientUtil.writeJSONResponse(response, new JSONObject().put("unauthorized", true));
				return;
			}
			JSONArray domainControllers = new JSONArray();
			Properties domainProps = DomainUtil.getDomainCacheMgr().getDomainDataAsProps(domainName);
			String uName = (String) domainProps.get("USER_DISTINGUISHED_NAME");
			ArrayList dcDetails = (ArrayList) domainProps.get("DC_DETAILS");
			for (int i=0; i<dcDetails.size(); i++) {
				Properties dcProps = (Properties) dcDetails.get(i);
				domainControllers.put((String) dcProps.get("DOMAIN_CONTROLLER_NAME"));
			}
			JSONObject out = new JSONObject().put("DOMAIN_NAME", domainName);
			out.put("DOMAIN_CONTROLLERS", domainControllers);
			out.put("IS_DC_SORT_ENABLED", (Boolean) domainProps.get("IS_DC_SORT_ENABLED"));
			if (uName == null || uName.equals("")) {
				out.put("IS_AUTHENTICATED", false);
			} else {
				out.put("IS_AUTHENTICATED", true);
				out.put("USER_NAME", uName);
			}
			ClientUtil.writeJSONResponse(response, out);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Demo mode and a failed authorization both give status error, with the demo or access-denied
	 * text; demo wins when both apply. On success the reply is the refreshed configured-domain
	 * JSON with status and message added to it.
	 */
	public void setDefaultDomain(HttpServletRequest request, HttpServletResponse response) {
		try {
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			JSONObject reqParams = new JSONObject(request.getParameter("params"));
			String domainName = reqParams.getString("domainName");
			JSONObject out = new JSONObject();
			Boolean isDemo = CommonUtil.isDemo();
			if (ClientAuthorizationUtil.isAuthorized(request,domainName,7000L) && !isDemo) {
			    try {
			        // connect wraps every failure in a RuntimeException, which is caught here so
			        // its text is returned instead of the list.
			        connect(domainName);
			    } catch (RuntimeException e) {
			        out.put("status", "error");
			        out.put("message", e.getMessage());
			        ClientUtil.writeJSONResponse(response, out);
			        return;
			    }
	            HDTApi.getInstance().updateAuthObject();
	            HttpSession session = request.getSession();
	            Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
	            out = HDTDomainHandler.getConfiguredListJSON(request, loginId, DelegationUtil.DOMAIN_SETTING_ACTION_ID, rb);
	            out.put("status", "success");
	            out.put("message", rb.getString("admp.domain_settings.default_domain_set_successfully"));
			}else{
				out.put("status", "error");
				String message = "admp.common.authorization_message.access_denied";
				if(isDemo){
					message = "ads.common.error.demo_mode";
				}				
	            out.put("message", rb.getString(message));
			}
			ClientUtil.writeJSONResponse(response, out);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * JSON counterpart of the add and update paths of save. params carries domainName and
	 * domainControllers, plus optional isDcSortEnabled, isAuthenticated and isEdit flags that
	 * default to false; userName and password are read only when isAuthenticated is true. out
	 * starts with status error and becomes success only when the add or update completes, so demo
	 * mode, denial and every failure report error.
	 */
	public void addDomain(HttpServletRequest request, HttpServletResponse response) {
		try {
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			JSONObject reqParams = new JSONObject(request.getParameter("params"));
			JSONObject out = new JSONObject().put("status", "error");
			String message = null;
			if(!CommonUtil.isDemo()){
				String domainName = reqParams.getString("domainName");
				JSONArray domainControllers = reqParams.getJSONArray("domainControllers");
				boolean isDcSortEnabled = reqParams.optBoolean("isDcSortEnabled", false);
				boolean isAuthenticated = reqParams.optBoolean("isAuthenticated", false);
				boolean isEdit = reqParams.optBoolean("isEdit", false);
				String userName = "";
				String password = "";
				if (isAuthenticated) {
					userName = reqParams.getString("userName");
					password = reqParams.getString("password");
				}
				HttpSession session = request.getSession();
				Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
				ArrayList dcList = new ArrayList();
				for (int i=0; i<domainControllers.length(); i++) {
					dcList.add(domainControllers.getString(i));
				}
				// dcList.get(0) requires domainControllers to hold at least one entry.
				logger.log(Level.INFO,"DomainSetting update, Operation : "+ (isEdit ? "update" : "add") +" , UserName : "+userName+ " Highest priority DC : "+dcList.get(0));
				Properties prop = new Properties();
		        prop.put("DOMAIN_NAME",domainName);
		        prop.put("DOMAIN_CONTROLLER_LIST",dcList);
		        prop.put("IS_DC_SORT_ENABLED", isDcSortEnabled);
		        // The authentication flag is stored as the string "true" or "false", matching what
		        // checkBoxValues produces on the form path, while IS_DC_SORT_ENABLED is stored as
		        // a Boolean.
		        prop.put("IS_AUTHENTICATION_REQUIRED",String.valueOf(isAuthenticated));
		        prop.put("USER_DISTINGUISHED_NAME",userName);
		        prop.put("PASSWORD",password);
		        try {
		        	if (!loginId.equals(ADMPAuthUtil.ADMIN_LOGIN_ID) && !ClientAuthorizationUtil.isAuthorized(request,7000L)) {
		        		message = rb.getString("admp.common.authorization_message.access_denied");
		            } else {
		            	if(isEdit){
		            		Properties tempProp = HDTDomainHandler.getConfiguredValues(domainName,loginId);
		            		prop.put("IS_DEFAULT_DOMAIN",(String)tempProp.get("IS_DEFAULT_DOMAIN"));
			        		// A false result becomes an Exception with no message, so the catch
			        		// below picks the generic update or add failure text.
			        		if (!DomainHandler.updateDomainDetails(prop, rb)) {
			        			throw new Exception();
			        		}
			        		String[] selectedUpdates = {"Exchange","Policy"};
			        		DomainHandler.updateDomain(domainName, loginId, selectedUpdates, false);
			        		ADSyncUtil.deleteSyncResultDetails((String)prop.get("DEFAULT_NAMING_CONTEXT"), dcList);
			        		if(ClusterUtil.isClusteringEnabled()){
				            	ClusterWideChangeHandler.updateDomainCacheOnNodes(domainName);
				            }
			        		message = rb.getString("admp.domain_settings.update_domain_details.statmsg.successfully_updated");
			        	} else {
				        	if (!DomainHandler.addDomainDetails(prop, rb)) {
				        		throw new Exception();
				        	}
					        	message = rb.getString("admp.domain_settings.add-edit_domain.statmsg.domain_added_successfully");
				        		if(!loginId.equals(ADMPAuthUtil.ADMIN_LOGIN_ID)) {
				        			String userCredential="true";
				                    Properties hdtConfigProps = HelpdeskUtil.getUserConfigProps(loginId);
				                    String appendGroups=(String) hdtConfigProps.get("APPEND_GROUPS");
				                    Hashtable domainVsCredential= (Hashtable) hdtConfigProps.get("CREDENTIALS");
				                    Set<String> keys=domainVsCredential.keySet();
				                    for(String key:keys) {
				                    	if(domainVsCredential.get(key).toString().equalsIgnoreCase("false")) {
				                    		userCredential="false";
				                    	}
				                    }
				                    // Picks the role for a non-admin creator. If
				                    // ADMPUsersRoleMapping already has a result-data row for this
				                    // login with ADMIN_LIMITED_ROLE_ID, the limited role is used
				                    // for the new domain; an empty result means ADMIN_ROLE_ID.
				                    Criteria criteria = new Criteria(Column.getColumn("ADMPUsersRoleMapping", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
									criteria = criteria.and(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA, QueryConstants.EQUAL));
									criteria = criteria.and(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "ADMP_ROLE_ID"), DelegationUtil.ADMIN_LIMITED_ROLE_ID, QueryConstants.EQUAL));
				                    DataObject obj =  CommonUtil.getCachedPersistence().get("ADMPUsersRoleMapping", criteria);
				                    Long role = obj.isEmpty() ? ADMPAuthUtil.ADMIN_ROLE_ID : DelegationUtil.ADMIN_LIMITED_ROLE_ID;
				                    ADMPUserHandler.setRoleForUserWithResultData(loginId,role,userCredential,appendGroups,domainName);
				                    HDTApi.getInstance().updateAuthObject();
				                	DashboardUtil.addChartPointsForDomain(loginId, domainName);
				        		}
				        		DashboardUtil.addChartPointsForDomain(ADMPAuthUtil.ADMIN_LOGIN_ID, domainName);
				        		
				        		// Under clustering, other nodes get the new domain added to their
				        		// caches; the edit path calls updateDomainCacheOnNodes instead.
				        		if(ClusterUtil.isClusteringEnabled()){
				        			ClusterWideChangeHandler.addNewDomainCacheOnNodes(domainName);
				        			}
				            
			        	}
		            	out.put("status", "success");
		            }
		        } catch(Exception e) {
		        	e.printStackTrace();
		        	// A non-null exception message is treated as a resource key and localized. A
		        	// null message, as from the bare throws above, falls back to the generic
		        	// update or add failure text. The troubleshooting action text is added only on
		        	// this path.
		        	message = e.getMessage();
		        	if (message != null) {
		        		message = rb.getString(message);
		        	} else {
		        		message = isEdit ? rb.getString("admp.domain_settings.update_domain_details.statmsg.problem_in_updating_domain_details") :
						 					rb.getString("admp.domain_settings.add-edit_domain.statmsg.problem_in_adding_domain_details");
		        	}
		        	out.put("actionText", rb.getString("admp.common.info.click_here_to_troubleShoot"));
		        }
			}else {
				message = rb.getString("ads.common.error.demo_mode");
			}

			out.put("message", message);
			ClientUtil.writeJSONResponse(response, out);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Needs authorization for this domain and non-demo mode. A false return from
	 * DomainHandler.deleteDomain becomes a message-less Exception. On success the reply is the
	 * refreshed list JSON with status and message. This path does not call disableRmpDomain or
	 * change O365 data, unlike the Struts deleteDomain.
	 */
	public void deleteDomain(HttpServletRequest request, HttpServletResponse response) {
		try {
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			JSONObject reqParams = new JSONObject(request.getParameter("params"));
			String domainName = reqParams.getString("domainName");
			JSONObject out = new JSONObject().put("status", "error");
			Boolean isDemo = CommonUtil.isDemo();
			if(ClientAuthorizationUtil.isAuthorized(request,domainName,7000L) && !isDemo){
				try {
		           if (!DomainHandler.deleteDomain(domainName)) {
		        	   throw new Exception();
		           }
		           DashboardUtil.checkWidget(request, domainName);
		           HttpSession session = request.getSession();
		           Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
		           out = HDTDomainHandler.getConfiguredListJSON(request, loginId, DelegationUtil.DOMAIN_SETTING_ACTION_ID, rb);
		           out.put("status", "success");
		           out.put("message", rb.getString("admp.domain_settings.add-edit_domain.statmsg.successfully_deleted"));
				} catch (Exception e) {
					e.printStackTrace();
					String message = e.getMessage();
					// Only the updating_progress_please_wait key is passed through and localized;
					// every other failure, including a null message, shows the generic delete
					// failure text.
					if(message != null && message.equals("admp.domain_settings.add-edit_domain.statmsg.updating_progress_please_wait")){
						message = rb.getString(message);
					}else{
						message = rb.getString("admp.domain_settings.add-edit_domain.statmsg.problem_in_deleting_the_domain");
					}
					out.put("message", message);
				}
			}else {
				String message = "admp.common.authorization_message.access_denied";
				if(isDemo){
					message = "ads.common.error.demo_mode";
				}
				out.put("message", rb.getString(message));
			}
			ClientUtil.writeJSONResponse(response, out);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Applies the same three cases as checkLinkedO365 but replies with real booleans named
	 * o365Linked and onlyO365Link. For example, two linked AD domains give o365Linked true and
	 * onlyO365Link false.
	 */
	public void getO365LinkDetails(HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONObject reqParams = new JSONObject(request.getParameter("params"));
			String domainName = reqParams.getString("domainName");
			boolean onlyO365Link = true;
			boolean o365Linked = true;
			String tenantId = DomainInfoCache.getInstance().getO365Account(domainName);
			if (tenantId==null || tenantId.length() == 0) {
				onlyO365Link = false;
				o365Linked=false;			
			}
			else{
				ArrayList<String> linkedADDomains = DomainInfoCache.getInstance()
						.getLinkedADDomains(tenantId, FcLayoutConstants.OFFICE_365_APPID);
				if(linkedADDomains== null || linkedADDomains.size() == 0){
					onlyO365Link = false;
					o365Linked=false;
		    	}
				else if(linkedADDomains.size() > 1){
					onlyO365Link = false;
				}
			}
			
			JSONObject o365Link = new JSONObject().put("o365Linked", o365Linked)
					.put("onlyO365Link", onlyO365Link);
			
			ClientUtil.writeJSONResponse(response, o365Link);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Looks up controllers for the named domain through ADHandler.GetDCName and replies with a
	 * bare JSON array of their names; a null list gives an empty array.
	 */
	public void discoverDomainControllers(HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONObject reqParams = new JSONObject(request.getParameter("params"));
			String domainName = reqParams.getString("domainName");
			ArrayList dcList = ADHandler.GetDCName(domainName);
			JSONArray domainControllers = new JSONArray();
			if (dcList!=null) {
				for (int i=0; i<dcList.size(); i++) {
					domainControllers.put((String) dcList.get(i));
				}
			}
			ClientUtil.writeJSONResponse(response, domainControllers);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Non-admins need authorization for AdminConfigConstants.DOMAIN_SETTINGS_ID; a denial returns
	 * {isAuthorized:false}. The domainRefreshFields array is copied in order into a String[] for
	 * updateDomain. If that call throws, its message is localized as a resource key and status
	 * becomes error; otherwise status is info with the processed message.
	 */
	public void refreshDomain(HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONObject reqParams = new JSONObject(request.getParameter("params"));
			String domainName = reqParams.getString("domainName");
			JSONArray domainRefreshFields = reqParams.getJSONArray("domainRefreshFields");
			HttpSession session = request.getSession();
			Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
			JSONObject responseObj = new JSONObject();
			if(!loginId.equals(ADMPAuthUtil.ADMIN_LOGIN_ID) && !ClientAuthorizationUtil.isAuthorized(request,AdminConfigConstants.DOMAIN_SETTINGS_ID)) {
				responseObj.put("isAuthorized", false);
				ClientUtil.writeJSONResponse(response, responseObj);
				return;
			}
			String[] selectedUpdates = new String[domainRefreshFields.length()];
			for (int i=0; i< domainRefreshFields.length(); i++) {
				selectedUpdates[i] = domainRefreshFields.getString(i);
			}
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
        	String message = rb.getString("admp.domain_settings.add-edit_domain.info.refresh_request_processed_data_will_be_updated");
        	String status = "info";
        	try {
        		DomainHandler.updateDomain(domainName, loginId, selectedUpdates,false);
        	} catch (Exception e) {
        		status = "error";
        		message = rb.getString(e.getMessage());
        	}
			JSONObject out = new JSONObject().put("status", status).put("message", message);
			ClientUtil.writeJSONResponse(response, out);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds column definitions for a settings tab. For "o365", each column uses COLUMN_NAME and
	 * DISPLAY_NAME plus a true flag named after the column; every other type uses columnName and
	 * columnDispName. The type match ignores case. "domain" gives 7 columns, including
	 * DC_SORT_INTELLIGENCE, "o365" gives 8, and any other type gives the 6 shared non-o365
	 * columns.
	 */
	public JSONArray getTabCols(String type,  AdventNetResourceBundle rb) {
		JSONArray cols = new JSONArray();
		try {
			JSONObject col = new JSONObject();
			if(type.equalsIgnoreCase("o365")){
				col.put("COLUMN_NAME", "ACTIONS");
				col.put("ACTIONS", true);
				col.put("DISPLAY_NAME", rb.getString("aad.config.table.column.actions"));
				col.put("WIDTH", "130px");
			}else{
				col.put("columnName", "actions");
				col.put("columnDispName", rb.getString("admp.domain_settings.view_domain.text.actions"));
			}
			cols.put(col);
			
			col = new JSONObject();
			if(type.equalsIgnoreCase("o365")){
				col.put("COLUMN_NAME", "TENANT_NAME");
				col.put("TENANT_NAME", true);
				col.put("DISPLAY_NAME", rb.getString("aad.config.table.column.tenant_name"));
			}else{
				col.put("columnName", "DOMAIN_NAME");
				col.put("columnDispName", rb.getString("admp.ad_explorer.text.domain_name"));
			}
			cols.put(col);
			
			col = new JSONObject();
			if(type.equalsIgnoreCase("o365")){
				col.put("COLUMN_NAME", "DOMAINS");
				col.put("DOMAINS", true);
				col.put("DISPLAY_NAME", rb.getString("aad.config.table.column.domains"));
			}else{
				col.put("columnName", "DOMAIN_CONTROLLER_NAME");
				col.put("columnDispName", rb.getString("admp.domain_settings.view_domain.text.domain_controllers"));
			}
			cols.put(col);
			
			col = new JSONObject();
			if(type.equalsIgnoreCase("o365")){
				col.put("COLUMN_NAME", "REST_API_ACCESS");
				col.put("REST_API_ACCESS", true);
				col.put("DISPLAY_NAME", rb.getString("aad.config.table.column.rest_api_access"));
			}else{
				col.put("columnName", "USER_DISTINGUISHED_NAME");
				col.put("columnDispName", rb.getString("admp.domain_settings.view_domain.text.user_name"));
				col.put("IS_SORT", true);
			}
			cols.put(col);
			
			col = new JSONObject();
			if(type.equalsIgnoreCase("o365")){
				col.put("COLUMN_NAME", "SERVICE_ACCOUNT");
				col.put("SERVICE_ACCOUNT", true);
				col.put("DISPLAY_NAME", rb.getString("aad.config.table.column.service_account"));
			}else{
				col.put("columnName", "DEFAULT_NAMING_CONTEXT");
				col.put("columnDispName", rb.getString("admp.domain_settings.view_domain.text.default_naming_context"));
			}
			cols.put(col);

			// Only the domain tab gets the DC sort column, placed just before STATUS.
			if(type.equalsIgnoreCase("domain")){
				col = new JSONObject();
				col.put("columnName", "DC_SORT_INTELLIGENCE");
				col.put("columnDispName", rb.getString("admp.domain_settings.view_domain.text.dc_sort_intelligence"));
				cols.put(col);
			}

			col = new JSONObject();
			if(type.equalsIgnoreCase("o365")){
				col.put("COLUMN_NAME", "LINKED_DOMAIN");
				col.put("LINKED_DOMAIN", true);
				col.put("DISPLAY_NAME", rb.getString("admp.admin.custom_app_settings.text_o365_config_linked_domain"));
				col.put("WIDTH", "115px");
			}else{
				// STATUS on non-o365 tabs is sortable, opens a list view through a more link, and
				// is marked EXCLUDE_ESCAPE_HANDLE.
				col.put("columnName", "STATUS");
				col.put("columnDispName", rb.getString("admp.domain_settings.view_domain.text.status"));
				col.put("isMoreLink", true);
				col.put("linkResultView", "listView");
				col.put("IS_SORT", true);
				col.put("EXCLUDE_ESCAPE_HANDLE", true);
			}			
			cols.put(col);
			
			if(type.equalsIgnoreCase("o365")){
				col = new JSONObject();
				col.put("COLUMN_NAME", "DIR_SYNC");
				col.put("DIR_SYNC", true);
				col.put("DISPLAY_NAME", "admp.admin.custom_app_settings.text_o365_config_dirsync_enabled");
				col.put("WIDTH", "155px");
				cols.put(col);
				
				col = new JSONObject();
				col.put("COLUMN_NAME", "STATUS");
				col.put("STATUS", true);
				col.put("DISPLAY_NAME", "aad.config.table.column.status");
				cols.put(col);
			}
			
		} catch (Exception e) {
			// On an exception the columns added so far are returned, so the caller still gets a
			// usable, possibly shorter, array.
			e.printStackTrace();
		}
		return cols;
	}
	
	/**
	 * Replies with the domains authorized for the given actionId as names and as detail objects,
	 * plus a selected domain. The default domain is selected if it is authorized; otherwise the
	 * first authorized domain is. With no authorized domains, the default (or "" when it is null)
	 * is kept. For example, default a.com with authorized [b.com, c.com] selects b.com.
	 */
	public void getAuthorizedDomainsForAction(HttpServletRequest request, HttpServletResponse response) {
		try {
			Long actionId = Long.valueOf(request.getParameter("actionId"));
			ArrayList<String> authDomList = ClientAuthorizationUtil.getAuthorizedDomainList(request, actionId);
			
			JSONArray authDomArray = FcJSONUtility.getJSONArray(authDomList);
			
			ArrayList<Properties> authDomProps = ClientAuthorizationUtil.getAuthorizedDomainPropList(request, actionId);
			JSONArray authDomDetails = FcJSONUtility.listToJSONArray(authDomProps);
			
			String defaultDomain = DomainUtil.getDefaultDomain();
			String selDomain = defaultDomain != null ? defaultDomain : "";
			
			if(!authDomList.contains(selDomain) && authDomList.size() > 0){
				selDomain = authDomList.get(0);
			}else if(authDomList.contains(selDomain)){
				selDomain = defaultDomain;				
			}
			
			JSONObject responseObj = new JSONObject();
			responseObj.put("selectedDomain", selDomain);
			responseObj.put("allDomainNames", authDomArray);
			responseObj.put("allDomainDetails", authDomDetails);
			
			ClientUtil.writeJSONResponse(response, responseObj);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds the settings page layout. Each visible tab among domain, o365, gapps and
	 * applicationIntegration gets a localized name, columns from getTabCols, an empty resultList,
	 * its authorized domains as value/label pairs and a hybridProps object. Paging defaults and
	 * the GDPR flag are added, then the JSON is written directly to the response.
	 */
	public void getDomainSettingsLayout(HttpServletRequest request, HttpServletResponse response) {
		JSONObject responseObj = new JSONObject();
		try {
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			HttpSession session = request.getSession();
			Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
			ADMPAuthObject authObject = (ADMPAuthObject)session.getAttribute("ADMP_AUTH_OBJECT");
			// isAuthorized is always true in this reply; access is enforced by dropping tabs
			// below.
			responseObj.put("isAuthorized", true);
			
			JSONArray tabList = new JSONArray();
			String[] tabs = {"domain", "o365","gapps","applicationIntegration"};
			String[] tabNames = {"admp.domain_settings.image_text.domain_configuration",
								 "admp.admin.custom_app_settings.office365",
								 "admp.deleg.hdt_deleg.rmp.Google_Workspace",
								 "admp.automation.configuration.applicationintegration"
								 };
			String defaultDomainName = authObject.getDefaultDomainName();
			// actionIds lines up by index with tabs and tabNames, so the three arrays must stay
			// the same length and order.
			Long[] actionIds = {7000L, 5273L, 
					AdminConfigConstants.GSUITE_ACTION_ID,
					5361L
					};
			
			for(int i=0; i<tabs.length; i++){
				Boolean isAut = false;
				// An unauthorized tab is skipped only when the auth object has a default domain
				// name; with a null default domain the tab is still listed.
				if(actionIds[i].longValue() != 5361L){
					isAut = ClientAuthorizationUtil.isAuthorized(request,actionIds[i]);
					
					if( !isAut && defaultDomainName != null){
						continue;
					}
				} else {
					// the application integration tab is shown if any of its integrations is authorized
					if(actionIds[i].longValue() == 5361L){ 
						// Each of these authorization checks runs only while the previous ones
						// fail. The tab is dropped only when all of them fail and a default domain
						// name is set.
						if (!ClientAuthorizationUtil.isAuthorized(request,5361L)
							&& !ClientAuthorizationUtil.isAuthorized(request,AdminConfigConstants.WEBHOOK_ACTION_ID)
							&& !ClientAuthorizationUtil.isAuthorized(request,AdminConfigConstants.SQL_SERVER_ACTION_ID)
							&& !ClientAuthorizationUtil.isAuthorized(request,AdminConfigConstants.ORACLE_DB_ACTION_ID)
							&& !ClientAuthorizationUtil.isAuthorized(request,AdminConfigConstants.WORKDAY_ACTION_ID)
							&& !ClientAuthorizationUtil.isAuthorized(request,AdminConfigConstants.ZPEOPLE_ACTION_ID)
							&& !ClientAuthorizationUtil.isAuthorized(request,AdminConfigConstants.ULTIPRO_ACTION_ID)
							&& !ClientAuthorizationUtil.isAuthorized(request,AdminConfigConstants.BAMBOOHR_ACTION_ID)
							&& defaultDomainName != null
						){
							continue;
						}
					}
				}
				
				// The parameter is read inside the loop, once per tab. When it is "true", only the
				// o365 tab is removed.
				boolean isLimited = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("ADMP_LIMITED_FEATURE_UPDATE"));
				if(isLimited && tabs[i].equalsIgnoreCase("o365")){
					continue;
				}
				
				JSONObject tab = new JSONObject();
				tab.put("tabId", tabs[i]);
				tab.put("tabName", rb.getString(tabNames[i]));
				tab.put("resultList", new JSONArray());
				JSONArray cols = getTabCols(tabs[i], rb);
				tab.put("cols", cols);
				ArrayList domainList = new ArrayList();
				// Only the domain and o365 tabs get a domain list, authorized under 7000 and 5273
				// respectively; gapps and applicationIntegration get an empty list.
				if(tabs[i].equalsIgnoreCase("o365")){
					domainList = ClientAuthorizationUtil.getAuthorizedDomainList(request, 5273L);
					tab.put("isModuleInstalled", O365InfoCache.getInstance().isModuleInstalled());
				} else if(tabs[i].equalsIgnoreCase("domain")) {
					domainList = ClientAuthorizationUtil.getAuthorizedDomainList(request, 7000L);
				}
				JSONArray domains = new JSONArray();
				for (int j=0; j<domainList.size(); j++) {
					String domainName = (String) domainList.get(j);
					JSONObject domain = new JSONObject();
					domain.put("value", domainName);
					domain.put("label", domainName);
					domains.put(domain);
				}
				
				tab.put("domainList", domains);
				
				JSONObject hybridObj = new JSONObject();
				if(tabs[i].equalsIgnoreCase("o365")){
					// For o365 the same domain array also feeds hybridProps along with the linked
					// AD attributes; other tabs get an empty hybridProps object.
					hybridObj.put("ADDomainList", domains);
					hybridObj.put("ADAttributeList", O365MgmtHandlerUtil.getOtherAppADAttrLinks("o365user", "AD", 3));
				}
				tab.put("hybridProps", hybridObj);
				
				tabList.put(tab);
			}
			
			responseObj.put("tabLists", tabList);
			
			JSONObject jsonObj = new JSONObject();
			ArrayList rangeList = NavigateRangeUtil.getRangeListForModule("CloudAppSettings");
			// Paging starts at index 1, and the user's default range for CloudAppSettings is used
			// as both toIndex and range, with totalCount 0 and navigation off.
			Integer range = NavigateRangeUtil.getDefaultRange("CloudAppSettings", loginId);
			jsonObj.put("startIndex", 1);
			jsonObj.put("toIndex", range);
			jsonObj.put("rangeList", new JSONArray(rangeList));
			jsonObj.put("range", range);
			jsonObj.put("isMiniNav", false);
			jsonObj.put("totalCount", 0);
			jsonObj.put("isNavigate", false);
			
			responseObj.put("pageNavigateData", jsonObj);
			boolean isGDPRComplianceEnabled = CommonUtil.isGDPRComplianceEnabled();
			responseObj.put("isGDPRComplianceEnabled", isGDPRComplianceEnabled);
			
			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print(responseObj.toString());
			// The writer is closed after printing, which commits the response; if an exception
			// occurs before this point, nothing is written.
			writer.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
