/*
 * Handles the web requests of a bulk management task over WAAD/O365 users, mailboxes and
 * naming-attribute rows. initMgmtTask fills request attributes for the task page. performAction
 * and performWAADMgmtAction turn the user's selection into a query, collect the matching object
 * IDs and pass them to the listener class named by the action's ACTION_CLASS. The status methods
 * then read the StatusUpdater that WAADBulkMgmtController keeps under a generation id.
 * getCommonErrorMessage removes that updater after reading the final status, so progress and stop
 * calls for a generation must come before it. The license-filter fields are instance state that
 * each perform method resets and then fills through getO365LicenseFilterJoinAndCriteria.
 */
package com.adventnet.sym.adsm.common.webclient.waad;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.GroupByColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.ExchangeHandler;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.O365MgmtHandlerUtil;
import com.adventnet.sym.adsm.common.server.cvc.CVCUtil;
import com.adventnet.sym.adsm.common.server.delegation.O365DelegationUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.refresh.WAADRefreshListener;
import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;
import com.adventnet.sym.adsm.common.server.resultview.RVReqParams;
import com.adventnet.sym.adsm.common.server.resultview.TableViewQueryHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.RVUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.server.waad.IWAADBulkMgmtListener;
import com.adventnet.sym.adsm.common.server.waad.WAADBulkMgmtController;
import com.adventnet.sym.adsm.common.webclient.usermanagement.BulkModificationAPI;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.io.PrintWriter;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends DispatchAction, so Struts picks the method to run from a request parameter named in the
 * action mapping. Only methods with the four-argument (mapping, form, request, response) signature
 * can be dispatched that way, so the two-argument void methods near the end are called directly.
 * Dispatched methods that return null tell Struts the response body has already been written.
 */
public class WAADBulkMgmtAction extends DispatchAction
{
    
    /**
     * Lazily created shared instance. It is volatile so that the double-checked locking in
     * getInstance publishes a fully constructed object to other threads.
     */
    private static volatile WAADBulkMgmtAction instance = null;
    
    /**
     * Double-checked locking: the outer null check avoids taking the lock once the instance
     * exists. The inner check stops two threads that both saw null from each building their own
     * instance.
     */
    public static WAADBulkMgmtAction getInstance() {
     
       if (instance == null) 
       {
           synchronized (WAADBulkMgmtAction.class) 
           {
            
               if (instance == null) 
               {
                   instance = new WAADBulkMgmtAction();
               }
           }
       }
            
       return instance;
    }
    /**
     * IAM app id used to pick this app's entry from the delegated linked-domains table and to
     * match the IAMAPP_ID column when the tenant's AD mapping is looked up.
     */
    public static final Integer O365_IAMAPP_ID = 3;
    /**
     * When reportId equals this value, initMgmtTask lists the logged-in user's own domains, keeps
     * only the linked and delegated ones and forwards to CreateO365FromAD. The perform methods
     * skip the mapping lookup and go straight to the OU filter.
     */
    public static final Integer O365_CRT_USER_REPORT_ID = 8055;
    /**
     * When reportId equals this value, the perform methods query ADSMMailBoxObjects instead of
     * ADSMUserGeneralDetails and build the OU criteria with the mailbox variant. initMgmtTask
     * drops each domain the user is not authorized for.
     */
    public static final Integer O365_REMOTE_REPORT_ID = 8056;
    
    /**
     * Join for the license filter, added to the final query only when non-null.
     * getO365LicenseFilterJoinAndCriteria only resets it to null.
     */
    private Join o365LicenseFilterJoin;
    /**
     * Criteria for the license filter, written by getO365LicenseFilterJoinAndCriteria and ANDed
     * into the perform query straight after that call. It is null when no license filter applies
     * or when building the filter failed.
     */
    private Criteria o365LicenseFilterCriteria;
    
    /**
     * Reads the report row, checks that the user may run its action and resolves which domains the
     * page may offer and which one is preselected. Everything goes into request attributes before
     * the forward. Any exception is logged and the forward held at that moment is used, so the
     * page may get only some of the attributes.
     */
    public ActionForward initMgmtTask(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) throws Exception
    {
    	// Default forward, replaced only on the create-user report path.
    	String forwardURL = "WAADBulkMgmt";
        try
        {
        	// To support languages other than english
        	Locale locale = request.getLocale();
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
            String reportIdStr = request.getParameter("reportId");
            // parseInt throws NumberFormatException when reportId is missing or not numeric; the
            // outer catch logs it and the default forward is returned with no attributes set.
            Integer reportId = Integer.parseInt(reportIdStr);
            
            String onTheFlyMgmtRepId = request.getParameter("onTheFlyMgmtReportId");
            int onTheFlyMgmtReportId = onTheFlyMgmtRepId != null ? Integer.parseInt(onTheFlyMgmtRepId) : 0;
            // One ADSMReports row is expected per REPORT_ID, since only the first row is read.
            // That row supplies the ACTION_ID used for authorization and the resource keys for the
            // page text.
            Criteria criteria = new Criteria(Column.getColumn("ADSMReports", "REPORT_ID"), reportId, 0);
			DataObject dataobj = CommonUtil.getPersistence().get("ADSMReports", criteria);
			Row r = dataobj.getFirstRow("ADSMReports");
            Long actionId = (Long) r.get("ACTION_ID");
			String inputDesc = rb.getString((String)r.get("INPUT_DESCRIPTION"));
			
			// Unauthorized callers are sent to the 404 page before any request attribute is set.
			if(!ClientAuthorizationUtil.isAuthorized(request, actionId))
            {
            	return new ActionForward("/404Error.do");
            }
			
			// To get the management name of the selected management action to show in title
			request.setAttribute("mgmtName",rb.getString((String)r.get("REPORT_NAME")));
			// To get the management action description for showing tooltip
			request.setAttribute("mgmtDesc",rb.getString((String)r.get("DESCRIPTION")));
			
            
            // CVC id for this report, plus the default data model id of WAADSmtpModify, both
            // passed to the page as cvcId and cvcDataId.
            Long cvcId = CVCUtil.getCVCId(reportId);
            Long cvcDataId = CVCUtil.getDefaultDataModelId("WAADSmtpModify");
            
            // The same details are read again in the perform methods, where ACTION_CLASS is loaded
            // by reflection; here the page only receives the two names.
            JSONObject mgmtActionDetails = WAADBulkMgmtUtil.getMgmtActionDetails(reportId);
            
            request.setAttribute("SCRIPT_HANDLER",mgmtActionDetails.getString("SCRIPT_HANDLER"));
			request.setAttribute("ACTION_CLASS",mgmtActionDetails.getString("ACTION_CLASS"));
			
            String selectedDomain = new String();
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
            // The two O365 report ids use the logged-in user's configured domain list. Every other
            // report uses the list of CommonUtil.ADMIN_LOGIN_ID.
            ArrayList<Properties> totalList = ((reportId.equals(O365_CRT_USER_REPORT_ID) || reportId.equals(O365_REMOTE_REPORT_ID)))?HDTDomainHandler.getConfiguredList(loginId):HDTDomainHandler.getConfiguredList(CommonUtil.ADMIN_LOGIN_ID);
            boolean applyOUFilter = false;
            
            // The clone is a separate list, so the retainAll and remove calls below change only
            // this copy and not the list held by the session's auth object.
            ArrayList<String> domainNameList = (ArrayList<String>) authObject.getDomainNameList().clone();
            ArrayList<Properties> o365CredList = new ArrayList<Properties>();
            ArrayList<Properties> domainPropList = new ArrayList<Properties>();
            // A single authorization check over the user's whole domain list. When it fails, the
            // else branch sets empty domain attributes and no credentials are loaded.
            boolean isAuthorized = ClientAuthorizationUtil.isAuthorized(authObject,domainNameList,actionId);
            
            // Picks a default domain: an entry whose IS_DEFAULT_DOMAIN is "true" in any case and
            // whose DOMAIN_NAME is in the user's list. The loop does not stop at a match, so with
            // two such entries the later one in totalList wins.
            for (int index = 0; index < totalList.size(); index++) {
    			
    			String isDefaultDomain = totalList.get(index).getProperty("IS_DEFAULT_DOMAIN");
    			
	    		if((isDefaultDomain != null && isDefaultDomain.length() > 0 && isDefaultDomain.equalsIgnoreCase("true")) && domainNameList.contains(totalList.get(index).getProperty("DOMAIN_NAME"))){
	    			selectedDomain = totalList.get(index).getProperty("DOMAIN_NAME");
	    		}
    		}
            if (isAuthorized) {
            	
	    		// Credentials come from the session's auth object, the same object read into
	    		// authObject above.
	    		o365CredList = O365MgmtHandlerUtil.getAuthorizedCredentials((ADMPAuthObject)session.getAttribute("ADMP_AUTH_OBJECT"));
	    		
	    		if (reportId.equals(O365_CRT_USER_REPORT_ID)) 
	    		{
	    			try {
	    				// Table from IAM app id to the AD domains linked under delegation; only
	    				// the entry for O365_IAMAPP_ID is used.
	    				Hashtable iamAppIdVsLinkedADDomains = authObject.getDelegatedLinkedDomains();
	    				ArrayList linkedADDomains = (ArrayList) iamAppIdVsLinkedADDomains
	    						.get(O365_IAMAPP_ID);
	    				// With no entry for the app, an empty list is used, so the retainAll below
	    				// empties domainNameList.
	    				if (linkedADDomains == null) {
	    					linkedADDomains = new ArrayList();
	    				}
	    			
		    			// Keeps only linked domains, in the user's order. For example, user
		    			// domains [a, b, c] and linked [b, c, d] leave [b, c].
		    			domainNameList.retainAll(linkedADDomains);
		    			// Helpdesk Ou support
		    			Boolean isOUDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
		    			if (isOUDelegation)
		    			{
		    				ArrayList delegatedDomainsForAction = HelpdeskUtil.getDelegatedDomainsForAction(loginId,actionId);
		    				domainNameList.retainAll(delegatedDomainsForAction);
		    			}     			
		    			
	    				// Without a domainName parameter, the default domain is kept if it
	    				// survived the filtering, otherwise the first remaining domain is taken.
	    				// If the list is empty, get(0) throws IndexOutOfBoundsException; the catch
	    				// below logs it, so neither selectedDomainName nor the tenant id is set,
	    				// while domainNameList and the forward still are.
	    				if (request.getParameter("domainName") == null) {
							if (selectedDomain == null || selectedDomain.length() == 0 ||  !domainNameList.contains(selectedDomain)) {
								selectedDomain = domainNameList.get(0);
							}
                            
	    				} else {
	    					selectedDomain = request.getParameter("domainName");
	    				}
	    				
	    				request.setAttribute("selectedDomainName", selectedDomain);
	    				// The tenant of the selected domain comes from DomainInfoCache and is
	    				// handed to the page as selectedWaadTenantId.
	    				Properties waadAccountProps = DomainInfoCache.getInstance().getO356AccountProperties(selectedDomain);
	    	        	request.setAttribute("selectedWaadTenantId", (String) waadAccountProps.get("O365_TENANT"));
	    				
	    			} catch (Exception ex) {
	    				ex.printStackTrace();
	    			}
                    
                	request.setAttribute("domainNameList", domainNameList);
	    			forwardURL="CreateO365FromAD";
	    		} else if (reportId.equals(O365_REMOTE_REPORT_ID)) {
	    			
	    			// Drops domains the user may not run this action on. After a removal, i--
	    			// makes the loop re-check index i, where the next element has just shifted.
	    			// For example, [a, b, c] with a removed gives b at index 0, and i returns to
	    			// 0.
	    			for (int i = 0; i < domainNameList.size(); i++) {

						String domainName = domainNameList.get(i);

						if (!ClientAuthorizationUtil.isAuthorized(authObject, domainName, actionId)) {
							domainNameList.remove(i);
							i--;
						}
					}	    			
	    			// An explicit domainName parameter wins; otherwise the first remaining domain
	    			// is used. An empty list makes get(0) throw, which the outer catch logs, and
	    			// the default forward is returned.
	    			request.setAttribute("selectedDomainName", request.getParameter("domainName") == null ? domainNameList.get(0) : request.getParameter("domainName"));
				}
	    		
	    		// domainPropList holds the full property sets of the remaining domains, in the
	    		// order of totalList rather than of domainNameList.
	    		for (int index = 0; index < totalList.size(); index++) {
	    			
	    			if(domainNameList.contains(totalList.get(index).getProperty("DOMAIN_NAME"))){
	    				domainPropList.add(totalList.get(index));
	    			} 
	    		}            	
            } else {
				// Unauthorized users get an empty domain list, a blank selection and a blank
				// tenant id, and domainPropList stays empty.
				request.setAttribute("domainNameList", new ArrayList());
				request.setAttribute("selectedDomainName", "");
				request.setAttribute("selectedWaadTenantId", "");
			}
	    		request.setAttribute("domainPropList", domainPropList);
                Integer rvcId = RVUtil.getRVCId(reportId);
                // The pinned state that updateInputDetailsPreference stores under
                // MGMT_SHOW_INPUT_DETAIL for this login.
                Boolean showInputDetails = (Boolean) BulkModificationAPI.getConfigForHDT(loginId,"MGMT_SHOW_INPUT_DETAIL");
                
                request.setAttribute("reportId", reportId);
                request.setAttribute("cvcId", cvcId);
                request.setAttribute("cvcDataId", cvcDataId);
                request.setAttribute("o365CredList", o365CredList);
                request.setAttribute("rvcId",rvcId);
                request.setAttribute("inputDesc",inputDesc);
                request.setAttribute("showInputDetails",showInputDetails);
	    	
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    	return mapping.findForward(forwardURL);
    }
    
    /**
     * Progress poll for a running task. The params JSON must carry generationId, and the
     * registered StatusUpdater builds the reply using the request's resource bundle. If no updater
     * is registered for the id, for instance after getCommonErrorMessage removed it, the call
     * throws NullPointerException, which is logged, and no body is written.
     */
    public ActionForward getDynamicUpdateDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject jsonObject = null;
		try {
			// To support other languages
			Locale locale = request.getLocale();
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
			JSONObject reqJSONObject = new JSONObject(request.getParameter("params"));
			StatusUpdater dynamicUpdator = WAADBulkMgmtController.getInstance().getStatusUpdator(reqJSONObject.getLong("generationId"));
			jsonObject = dynamicUpdator.getJSONObject(reqJSONObject,rb);

			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print(jsonObject.toString());

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
    }
    
    /**
     * Sets the stop flag on the updater registered under generationId and writes no body. A
     * missing or non-numeric id, a missing updater or an updater of another type throws inside the
     * try and is only logged.
     */
    public ActionForward stopExecuteLayout(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		try {
			long generationId = Long.parseLong(request.getParameter("generationId"));

			StatusUpdater statusUpdater = WAADBulkMgmtController.getInstance().getStatusUpdator(generationId);
			((WAADBulkMgmtStatusUpdator) statusUpdater).setIsStopped(true);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
    
    /**
     * Writes {"isAllSucceeded":false} as JSON and reads no request parameter.
     */
    public ActionForward checkAllObjectsSucceeded(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response)throws Exception
	{
		try{
			boolean isAllSucceeded = false;
			
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("isAllSucceeded", isAllSucceeded);
			
			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print(jsonObject.toString());

			}catch(Exception e){
				e.printStackTrace();
			}
			return null;
		}

    /**
     * Final status call for a generation. It reads whether every object succeeded and, on failure,
     * the help link and an error-message key, which is translated through the request's bundle.
     * The updater is then removed, so no later poll or stop call can find it.
     */
    public ActionForward getCommonErrorMessage(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response)throws Exception
    {
    	String forwardPage = null;
    	try{
    		boolean isAllSucceeded = true;
    		String helpLink = "";
    		String commonErrorMessage = "";
			
			JSONObject jsonObject = new JSONObject();
			
			// This bundle is chosen from the request, whereas the other methods pass
			// request.getLocale().
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);

			long generationId = Long.parseLong(request.getParameter("generationId"));
			// When no updater exists, only a console line is printed and the reply carries
			// isAllSucceeded true, its initial value.
			StatusUpdater statusUpdater=WAADBulkMgmtController.getInstance().getStatusUpdator(generationId);
			if(statusUpdater !=null){
				isAllSucceeded = ((WAADBulkMgmtStatusUpdator) statusUpdater).getIsAllObjectsSucceeded();
				if(!isAllSucceeded){
					helpLink = ((WAADBulkMgmtStatusUpdator) statusUpdater).getHelpLink();
					commonErrorMessage = ((WAADBulkMgmtStatusUpdator) statusUpdater).getCommonErrorMessage();
					jsonObject.put("helpLink", helpLink);
				}
			// Removal happens only when an updater was found, after its values have been copied
			// into local variables.
			WAADBulkMgmtController.getInstance().removeStatusUpdator(generationId);
			}
			else{
				System.out.println("Error: StatusUpdater is null in o365 mgmt...");
			}
			jsonObject.put("isAllSucceeded", isAllSucceeded);
			// helpLink is put only on failure, while isAllSucceeded and the translated
			// commonErrorMessage are always put.
			jsonObject.put("commonErrorMessage", rb.getString(commonErrorMessage));
			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print(jsonObject.toString());
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	return null;
    }
    
    /**
     * Turns the user's selection into one query over a single ID column, collects the IDs and
     * passes them with the input JSON to the listener class of this management action. The
     * listener's JSON result is written as the response. Any exception is logged and nothing is
     * written.
     */
    public ActionForward performAction(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
    	Connection connection = null;
        DataSet dataSet = null;
         
         try{       		         			
             String waadaccid = request.getParameter("waadaccid");
             String waadDomId = request.getParameter("waadDomainId");
             Long waadDomainId = null;
             if(waadDomId != null){
            	 // waadDomainId and waadaccid are each derived from the other when only one is
            	 // given. A non-numeric waadDomainId throws NumberFormatException here.
            	 waadDomainId = Long.parseLong(waadDomId);
             }
             if(waadaccid==null && waadDomainId != null){
            	 // With only a domain id, the tenant id is read from that domain's cached
            	 // properties under WAAD_TENANT_ID.
            	 Properties waadAccountProps = DomainInfoCache.getInstance().getWAADDomainProperties(waadDomainId);
            	 waadaccid = (String)waadAccountProps.get("WAAD_TENANT_ID");
             }
             // The text "null" is treated like a missing tenant id, so no domain-id lookup is made
             // for it.
             if(waadDomainId == null && waadaccid != null && !waadaccid.equalsIgnoreCase("null"))
            	 waadDomainId = O365MgmtHandler.getWaadDomainId(waadaccid);
             // reportId is required; a missing value throws before any query is built.
             Integer reportId = Integer.parseInt(request.getParameter("reportId"));
             String deSelectedObjectIdsStr = request.getParameter("deSelectedObjectIds");
             String checkAll = request.getParameter("checkAll"); 
             String selectedObjectIdsStr = request.getParameter("selectedObjectIds");
             String selectedObjectsView = request.getParameter("selectedObjectsView");           
             String inputJson = request.getParameter("inputJson");
             // An absent flag counts as "false", so the license filter is skipped.
             String o365LicenseFilterApplied = request.getParameter("o365LicenseFilterApplied");
             if(o365LicenseFilterApplied == null) {
            	 o365LicenseFilterApplied = "false";
             }
             String onTheFlyMgmtRepId = request.getParameter("onTheFlyMgmtReportId");
             int onTheFlyMgmtReportId = onTheFlyMgmtRepId != null ? Integer.parseInt(onTheFlyMgmtRepId) : 0;
             
             String genId = request.getParameter("generationID");
             // The parameter is spelled generationID here; without it 0 is used in the
             // report-result subquery.
             long generationId = genId != null ? Long.parseLong(genId) : 0L;
             // Cleared so that a license filter left from an earlier call on this instance is not
             // reused.
             o365LicenseFilterJoin = null;
             o365LicenseFilterCriteria = null;
             
             // A missing inputJson becomes an empty object, so every inputObj.has check below is
             // false.
             JSONObject inputObj = (inputJson != null ? new JSONObject(inputJson) : new JSONObject());
             ArrayList authOUList = null;
             Criteria waadInactiveUsersCrit = null;
             boolean excludeChildOU = false;
            Criteria joinCrit = null;
            Criteria splCaseJoinCrit = null;
            String joinTableName = new String();	
            Criteria exchJoinCrit = null;
            String adDomain = "";
            Criteria crit = null;                       
            String tableName= "";
            String colName= "";
            String clName = "";
            
             HttpSession session = request.getSession();
             ADMPAuthObject authObject =(ADMPAuthObject)  session.getAttribute("ADMP_AUTH_OBJECT");
             long loginId = authObject.getLoginId();
             // Delegated domains for this login and tenant; an empty list when no tenant id is
             // known. They feed the delegated-domain criteria on the on-the-fly path.
             ArrayList delegatedO365Domains = waadaccid != null ? O365DelegationUtil.getDelegatedIamAppDomains(authObject.getLoginId(),waadaccid) : new ArrayList();
             // Both tables are keyed by OBJECT_GUID and carry DOMAIN_NAME, so the rest of the
             // method can use tableName, colName and clName without caring which table it is.
             if (reportId.equals(O365_REMOTE_REPORT_ID)) 
             {
            	 tableName = "ADSMMailBoxObjects";
        		 colName = "OBJECT_GUID";
        		 clName = "DOMAIN_NAME";
        	 } else {
        		 tableName = "ADSMUserGeneralDetails";
        		 colName = "OBJECT_GUID";
        		 clName = "DOMAIN_NAME";
        	 }
	        if(inputObj.has("adDomain")) {
	        	// When adDomain is present, excludeChildOU must be present too, or getBoolean
	        	// throws JSONException and the action stops.
	        	excludeChildOU = inputObj.getBoolean("excludeChildOU");
	        	adDomain = inputObj.getString("adDomain");
	        	if(authObject != null) {
					authOUList = (ArrayList) authObject.getDomainOUsMap().get(adDomain);
					if(authOUList != null) {
						// The authorized OUs of that domain are copied into inputObj, which is
						// later passed to the listener.
						inputObj.put("authOUList", new JSONArray(authOUList));
					}
				}
	        }
             // Views "0" and "1" select from tableName by OBJECT_GUID; any other view selects from
             // ADSMAUNamingAttributes by USER_INDEX. A missing view parameter makes equals throw
             // NullPointerException.
             if (selectedObjectsView.equals("0") || selectedObjectsView.equals("1")) {
                 // With checkAll, the criteria starts from the deselected IDs. Otherwise it is
                 // built only from selectedObjectIds in the else branch below.
                 if("true".equalsIgnoreCase(checkAll)) {
                	 boolean applyOUFilter = false;
                	 // Whether OU restriction applies to user objects of this tenant for the
                	 // logged-in user; it also opens the mapping lookup and the on-the-fly OU
                	 // criteria.
                	 boolean applyOURestriction = authObject.getApplyOURestriction(waadaccid,"user");
                     JSONArray deSelectedObjectIds = new JSONArray(deSelectedObjectIdsStr);                                
                     String[] deSelectedObjectIdsArr = StrUtil.getStringArray(deSelectedObjectIds);
                     Criteria deSelectedObjectIdsCrit = new Criteria(Column.getColumn(tableName,colName),deSelectedObjectIdsArr,9);   
                     // crit is still null at this point, so it simply becomes the deselected-ID
                     // criteria.
                     if (crit != null) {
						crit = crit.and(deSelectedObjectIdsCrit);
					} else {
						crit = deSelectedObjectIdsCrit;
					}
                     // The two O365 reports go straight to the OU filter and skip the tenant
                     // mapping lookup below.
                     if(reportId.equals(O365_CRT_USER_REPORT_ID) || reportId.equals(O365_REMOTE_REPORT_ID))
                     {
                    	 applyOUFilter = true;
                     }
                     else
                     {
	                     if(inputObj.has("adDomain") || inputObj.has("domainList") || applyOURestriction){
	                    	 // Finds the AD attribute, as a table and a column, that the tenant's
	                    	 // user mapping for this IAM app links to. The query joins
	                    	 // WAADADMapping to the domain configuration by WAAD_DOMAIN_ID and to
	                    	 // the attribute details by ATTRIB_ID.
	                    	 SelectQuery q =  new SelectQueryImpl(Table.getTable("WAADADMapping"));
	                 		 q.addSelectColumn(Column.getColumn("WAADADMapping","WAAD_DOMAIN_ID"));                      		        
	                 		 q.addSelectColumn(Column.getColumn("ADSMAttributeDetails","ATTRIB_ID")); 
	                 		 q.addSelectColumn(Column.getColumn("ADSMAttributeDetails","TABLE_NAME")); 
	                 		 q.addSelectColumn(Column.getColumn("ADSMAttributeDetails","ATTRIB_COLUMN_NAME")); 
	                 		 q.addJoin(new Join("WAADADMapping","ADSMWAADDomainConfiguration",new String[]{"WAAD_DOMAIN_ID"},new String[]{"WAAD_DOMAIN_ID"},2));
	                 		 q.addJoin(new Join("WAADADMapping","ADSMAttributeDetails",new String[]{"ATTRIB_ID"},new String[]{"ATTRIB_ID"},2));                      		 
	                 		 Criteria attrCrit = new Criteria(Column.getColumn("ADSMWAADDomainConfiguration","WAAD_TENANT_ID"),waadaccid,0);
	                 		 attrCrit = attrCrit.and(new Criteria(Column.getColumn("ADSMWAADDomainConfiguration","IAMAPP_ID"),O365_IAMAPP_ID,0));
	                 		 attrCrit = attrCrit.and(new Criteria(Column.getColumn("WAADADMapping","AD_OBJECT_CLASS_NAME"),"user",0));
	                 		 
	                 		 q.setCriteria(attrCrit);    		
	                 		 DataObject joinAttrDataObj = CommonUtil.getPersistence().get(q);		                  		
	                 		 String joinColumnName = new String();
	                 		 // Only the first mapping row is used.
	                 		 if(!joinAttrDataObj.isEmpty()){
	                 			Row r= joinAttrDataObj.getFirstRow("ADSMAttributeDetails");
	                 			joinTableName = (String)r.get("TABLE_NAME"); 
	                 			joinColumnName = (String)r.get("ATTRIB_COLUMN_NAME");
	                 		 }
	                 		 // Join from O365Users.IMMUTABLE_ID to the mapped AD column, with
	                 		 // extra conditions on IMMUTABLE_ID and IS_DELETED.
	                 		 joinCrit = new Criteria(Column.getColumn("O365Users","IMMUTABLE_ID"),Column.getColumn(joinTableName,joinColumnName),0);
	             			 joinCrit = joinCrit.and(new Criteria(Column.getColumn("O365Users","IMMUTABLE_ID"),null,1));
	             			 joinCrit = joinCrit.and(new Criteria(Column.getColumn("O365Users","IS_DELETED"),true,1)); 
	             			 
	             				 // If the mapped column lies in ADSMUserGeneralDetails, its
	             				 // IS_DELETED condition goes into the main join. Otherwise a
	             				 // second join links the mapped table to ADSMUserGeneralDetails by
	             				 // OBJECT_GUID and carries that condition.
	             				 if(joinTableName.equalsIgnoreCase("ADSMUserGeneralDetails")){
	             					 joinCrit = joinCrit.and(new Criteria(Column.getColumn("ADSMUserGeneralDetails","IS_DELETED"),1,0)); 
	             				 }
	             				 else{
	             					 splCaseJoinCrit = new Criteria(Column.getColumn("ADSMUserGeneralDetails", "IS_DELETED"), (new Integer(1)), 0);
	                  				 splCaseJoinCrit = splCaseJoinCrit.and(new Criteria(Column.getColumn(joinTableName, "OBJECT_GUID"), (Column.getColumn("ADSMUserGeneralDetails", "OBJECT_GUID")), 0));	             				
	             				 }
	             			 
	             			 // A single adDomain takes precedence over domainList and the OU
	             			 // restriction. crit is non-null here because it was set at the
	             			 // deselected-ID step.
	             			 if(inputObj.has("adDomain")) {
	                   	        adDomain = inputObj.getString("adDomain");
	                   	        
	                        	crit = crit.and(new Criteria(Column.getColumn("ADSMUserGeneralDetails","DOMAIN_NAME"),adDomain,0));	
	                        	applyOUFilter = true;
	                    	}
	             			 else if(inputObj.has("domainList") || applyOURestriction){
	             			 JSONArray domainList = new JSONArray();
	                    		// An explicit domainList from the input wins; otherwise the AD
	                    		// domains linked to this tenant under delegation are used.
	                    		if(inputObj.has("domainList")){
	                    			domainList = inputObj.getJSONArray("domainList");
	                    		}
	                    		else{
	                    			domainList = O365DelegationUtil.getLinkedADDomains(authObject,waadaccid);
	                    		}
	             				authOUList = O365DelegationUtil.getAuthorizedOUList(authObject,domainList);
	     		        		Criteria domainCrit = null;
	     		        		// ORs one DOMAIN_NAME match per domain. For example, ["a.com",
	     		        		// "b.com"] gives DOMAIN_NAME = a.com OR DOMAIN_NAME = b.com, which
	     		        		// is then ANDed into crit. An empty list adds nothing.
	     		        		for(int indx=0; indx<domainList.length();indx++){
	     		        			String domain = domainList.getString(indx);
	     		        			
	     		        			if(domainCrit == null){
	     		        				domainCrit = new Criteria(Column.getColumn("ADSMUserGeneralDetails","DOMAIN_NAME"),domain,0);
	     		        			}
	     		        			else{
	     		        				domainCrit = domainCrit.or(new Criteria(Column.getColumn("ADSMUserGeneralDetails","DOMAIN_NAME"),domain,0));
	     		        			}
	     		        		}
	     		        		if(domainCrit != null)
	     		        			crit = crit.and(domainCrit);		    
	     		        		
	     		        		// Adds a criteria over all authorized OUs of those domains, only
	     		        		// when there is at least one OU.
	     		        		if(authOUList != null && authOUList.size() >0)
	     		        			crit = crit.and(O365MgmtHandler.getAllOUSelectedCriteria(authOUList));		        			
	                     	}	                 		 
	               	
	                 }
                     }
                      if(applyOUFilter)
                     {
                    	 // selectedOUs must be present whenever the OU filter applies, or
                    	 // getJSONArray throws, while unSelectedOUs is optional.
                    	 JSONArray selectedOUArr = inputObj.getJSONArray("selectedOUs");
                    	 JSONArray unSelectedOUArr = null;
                    	 if (inputObj.has("unSelectedOUs")) {
                 			unSelectedOUArr = inputObj.getJSONArray("unSelectedOUs");
                 		}
                    	 Criteria ouCrit = null;
                     	// The remote report uses the mailbox form of the OU criteria; every other
                     	// report uses the user form. Both also take the authorized OU list and the
                     	// exclude-child-OU flag.
                     	if (reportId.equals(O365_REMOTE_REPORT_ID)) 
                 		{
                     		ouCrit = O365MgmtHandler.getAuthentictedOUCriteriaMailObject(selectedOUArr, unSelectedOUArr ,authOUList,excludeChildOU);
                 		}
                		else {                		
                    	 ouCrit = O365MgmtHandler.getAuthentictedOUCriteria(selectedOUArr, unSelectedOUArr ,authOUList,excludeChildOU);
                		}
                		 if (ouCrit != null) {
                 			crit = crit.and(ouCrit);
                 		}
                     }
                     // On-the-fly path: limits O365Users.OBJECT_ID by a subquery over
                     // O365UserReportResult rows of this generation id, and adds the selected IDs
                     // when selectedObjectIds is a non-empty array.
                     if (onTheFlyMgmtReportId != 0) {
						SelectQueryImpl subQuery = new SelectQueryImpl(Table.getTable("O365UserReportResult"));
						subQuery.addSelectColumn(Column.getColumn("O365UserReportResult", "OBJECT_ID"));
						Criteria subQueryCrit = new Criteria(Column.getColumn("O365UserReportResult", "REPORT_GENERATION_ID"), generationId, 0);
						subQuery.setCriteria(subQueryCrit);
						DerivedColumn column = new DerivedColumn("O365UserReportResult", subQuery);
						Criteria reportResultCrit = new Criteria(Column.getColumn("O365Users", "OBJECT_ID"), column, 8);
						// selectedObjectIds must be sent even here, since length() on a null
						// string throws. An empty string or "[]" adds no selection.
						if (selectedObjectIdsStr.length() > 0) {
							JSONArray selectedObjectIds = new JSONArray(selectedObjectIdsStr);
							if (selectedObjectIds.length() > 0) {
								String[] selectedObjectIdsArr = StrUtil.getStringArray(selectedObjectIds);
								reportResultCrit = reportResultCrit.and(new Criteria(Column.getColumn(tableName, colName), selectedObjectIdsArr, 8));
							}
						}
						// The assignment replaces crit with the report-result criteria, plus the
						// deselected-ID criteria when any IDs were deselected; the steps below AND
						// onto this new value.
						if (deSelectedObjectIdsArr.length > 0) {
							crit = reportResultCrit.and(deSelectedObjectIdsCrit);
						} else {
							crit = reportResultCrit;
						}
						// For on-the-fly report 53, or when OU restriction applies, cvcDataId
						// becomes a required parameter and the inactive-users criteria for that
						// data model is fetched.
						if (onTheFlyMgmtReportId == 53 || applyOURestriction) {
							long cvcDataId = Long.parseLong(request.getParameter("cvcDataId"));
							RVReqParams reqParams = new RVReqParams();
							reqParams.setCvcDataId(cvcDataId);
							reqParams.setReportId(onTheFlyMgmtReportId);
							waadInactiveUsersCrit = TableViewQueryHandler.getWaadInactiveUsersReportCrit(reqParams);
							if (waadInactiveUsersCrit != null || applyOURestriction) {
								// getDirSyncJoinCrit may supply joinCrit, splCaseJoinCrit and
								// joinTableName. Each key that is present overrides the value
								// built earlier.
								Hashtable joinCrits = WAADBulkMgmtUtil.getDirSyncJoinCrit(waadaccid);
								if(joinCrits.containsKey("joinCrit")) {
									joinCrit = (Criteria)joinCrits.get("joinCrit");
								}
								if(joinCrits.containsKey("splCaseJoinCrit")) {
									splCaseJoinCrit = (Criteria)joinCrits.get("splCaseJoinCrit");
								}
								if(joinCrits.containsKey("joinTableName")) {
									joinTableName = (String)joinCrits.get("joinTableName");
								}
								if (waadInactiveUsersCrit != null) {
									crit = crit.and(waadInactiveUsersCrit);
								}
								if(applyOURestriction) {
									JSONArray domainList = O365DelegationUtil.getLinkedADDomains(authObject,waadaccid);
									authOUList = O365DelegationUtil.getAuthorizedOUList(authObject,domainList);
									Criteria ouCrit = null;
									// OU restriction here uses every authorized OU of the tenant's
									// linked domains, with no user selection and child OUs
									// included, applied to ADSMUserGeneralDetails.
									ouCrit = O365MgmtHandler.getAuthentictedOUCriteria(null, null, authOUList, false, "ADSMUserGeneralDetails");
									if(ouCrit != null) {
										crit = crit.and(ouCrit);
									}
								}
							}
						}
						// Limits on-the-fly results to the O365 domains delegated to this login,
						// when that criteria is non-null.
						Criteria domainCrit = O365DelegationUtil.getO365DelegatedDomainCrit(delegatedO365Domains,waadDomainId,"user",tableName);
						if (domainCrit != null) {
							crit = crit.and(domainCrit);
						}
					}
                 } else {                 	
  	              // Without checkAll, only the explicitly selected IDs are matched;
  	              // selectedObjectIds must be valid JSON array text.
  	              JSONArray selectedObjectIds = new JSONArray(selectedObjectIdsStr); 
                   String[] selectedObjectIdsArr = StrUtil.getStringArray(selectedObjectIds);
                   crit = new Criteria(Column.getColumn(tableName,colName),selectedObjectIdsArr,8);   
                   
                 }
                 
             		// Merges every key of onTheFlyMgmtDetails.licFilterDetails into the top level
             		// of customParams, overwriting top-level keys with the same name, so the
             		// filter builder reads a single flat object.
             		if(o365LicenseFilterApplied.equals("true") && tableName.equals("O365Users")) {
             			RVReqParams reqParams = new RVReqParams();
             			JSONObject customParams = new JSONObject(request.getParameter("customParams"));
             			if(customParams.has("onTheFlyMgmtDetails")) {
             				JSONObject onTheFlyMgmtDetails = (JSONObject) customParams.get("onTheFlyMgmtDetails");
             				JSONObject licFilterDetails =  (JSONObject) onTheFlyMgmtDetails.get("licFilterDetails");
             				Iterator it = licFilterDetails.keys();
             				while(it.hasNext()) {
             					String key = (String) it.next();
             					customParams.put(key, licFilterDetails.get(key));
             				}
             			}
             			reqParams.setCustomParams(customParams.toString());
             			// Fills the two license-filter fields. A null criteria, from no filter
             			// type or from a failure, leaves crit unchanged.
             			getO365LicenseFilterJoinAndCriteria(reqParams);
             			if(o365LicenseFilterCriteria != null) {
             				if(crit != null) {
             					crit = crit.and(o365LicenseFilterCriteria);
             				} else {
             					crit = o365LicenseFilterCriteria;
             				}
             			}
             		}
             } else {
                 // Other views work on naming-attribute rows keyed by USER_INDEX, with no domain,
                 // OU or license criteria.
                 tableName = "ADSMAUNamingAttributes";
                 colName = "USER_INDEX";
                 if("true".equalsIgnoreCase(checkAll)) {
                     JSONArray deSelectedObjectIds = new JSONArray(deSelectedObjectIdsStr);
                     String[] deSelectedObjectIdsArr = StrUtil.getStringArray(deSelectedObjectIds);
                     crit = new Criteria(Column.getColumn(tableName,colName),deSelectedObjectIdsArr,9);
                 } else {
                     JSONArray selectedObjectIds = new JSONArray(selectedObjectIdsStr);
                     String[] selectedObjectIdsArr = StrUtil.getStringArray(selectedObjectIds);
                     crit = new Criteria(Column.getColumn(tableName,colName),selectedObjectIdsArr,8);
                 }
             }
             
          JSONArray waadUserDetList = new JSONArray(); 
          // The query returns only the ID column, which is all the listener receives.
          SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
          query.addSelectColumn(Column.getColumn(tableName, colName));
          // Outside the on-the-fly path, views "0" and "1" also match DOMAIN_NAME against adDomain
          // as read from the input. Every report except the remote one also adds an IS_DELETED
          // condition.
          if (onTheFlyMgmtReportId == 0) {
				if (selectedObjectsView.equals("0")
						|| selectedObjectsView.equals("1")) {
					ArrayList patchedDomainsList = new ArrayList();
					
					Criteria domainCrit = null;
					domainCrit = new Criteria(
							Column.getColumn(tableName, clName),
							adDomain, 0);
					if (!reportId.equals(O365_REMOTE_REPORT_ID)) {
						domainCrit = domainCrit.and(new Criteria(Column
								.getColumn(tableName,
										"IS_DELETED"), 1, 0));
					}

					crit = crit.and(domainCrit);
				}
				if (exchJoinCrit != null) {
					query.addJoin(new Join("O365Users", "O365MailBoxes", exchJoinCrit,	2));
				}
			}
             // The join type passed in is 1 when the inactive-users criteria was found and 2
             // otherwise; the split-case join below follows the same rule.
             if(joinCrit!= null){
            	 if(waadInactiveUsersCrit!=null){
            		 query.addJoin(new Join("O365Users",joinTableName,joinCrit,1));
            	 }
            	 else{
            		 query.addJoin(new Join("O365Users",joinTableName,joinCrit,2));
            	 }
              }
             if(splCaseJoinCrit!= null){
            	 if(waadInactiveUsersCrit!=null){
            		 query.addJoin(new Join(joinTableName,"ADSMUserGeneralDetails",splCaseJoinCrit,1));
            	 }
            	 else{
            		 query.addJoin(new Join(joinTableName,"ADSMUserGeneralDetails",splCaseJoinCrit,2));
            	 }
              }
             if(o365LicenseFilterJoin != null) {
             	query.addJoin(o365LicenseFilterJoin);
             }           
             query.setCriteria(crit);
             // Logs the generated SQL to standard output before running it.
             System.out.println(" Assign/Remove License SQL Query :: "+RelationalAPI.getInstance().getSelectSQL(query));
    		 DataObject dataobj = CommonUtil.getPersistence().get(query);
    		 

             if(!dataobj.isEmpty()){
                 // Each row's ID becomes a string in the list handed to the listener; an empty
                 // result gives an empty array.
                 Iterator rows = dataobj.getRows(tableName);
                 while(rows.hasNext())
                 {
                     Row row = (Row)rows.next();                    	                    	
                     waadUserDetList.put(row.get(colName).toString());
                 }
             }
            
            /* to support multiple language*/
         	Locale locale = request.getLocale();
        	AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
        	JSONObject mgmtActionDetails = WAADBulkMgmtUtil.getMgmtActionDetails(reportId);
			
			// The listener class comes from the action details of this reportId. Class.newInstance
			// needs an accessible no-argument constructor, and the cast fails with
			// ClassCastException unless the class implements IWAADBulkMgmtListener.
			String actionClassName = mgmtActionDetails.getString("ACTION_CLASS");
			Class actionClass = Class.forName(actionClassName);
			
			IWAADBulkMgmtListener iMgmtListener = (IWAADBulkMgmtListener) actionClass.newInstance();
			// The listener receives the tenant id, report id, ID list, input JSON (including
			// authOUList when added above), the request, the login id and the bundle, and returns
			// the JSON that becomes the response.
			JSONObject rvcJsonObject = iMgmtListener.performMgmtAction(waadaccid, reportId, waadUserDetList, inputObj,request,loginId,rb);
			boolean showInputDetails = inputObj.has("showInputDetails") ? inputObj.getBoolean("showInputDetails") : false;
			// On the on-the-fly path, the listener's customParams string is parsed, the script
			// handler, action class and on-the-fly report id are added, and it is stored back as a
			// string.
			if(onTheFlyMgmtReportId != 0) {
				JSONObject custParams = new JSONObject(rvcJsonObject.getString("customParams"));
				JSONObject mgmtActionDetails1 = WAADBulkMgmtUtil.getMgmtActionDetails(reportId);
				custParams.put("SCRIPT_HANDLER",mgmtActionDetails1.getString("SCRIPT_HANDLER"));
				custParams.put("ACTION_CLASS", mgmtActionDetails1.getString("ACTION_CLASS"));
				custParams.put("onTheFlyMgmtReportId", onTheFlyMgmtReportId);
				rvcJsonObject.put("customParams", custParams.toString());
			}
            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();
            writer.print(rvcJsonObject.toString());
            
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return null;
        
    }
   
   /**
    * Refreshes cached objects before a task runs. With WAADAccountId, a WAAD refresh runs for the
    * mapped report id, and a non-empty message key is returned at once as translated status XML.
    * With domainList, AD or mailbox data of each domain is updated. On success an empty Message
    * element is written.
    */
   public ActionForward refreshUsers(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		try {
			// To support languages other than English
			Locale locale = request.getLocale();
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
			String message = new String();
			if (request.getParameter("WAADAccountId") != null && !request.getParameter("WAADAccountId").isEmpty()) {

				String WAADAccountId = request.getParameter("WAADAccountId");

				// Defaults used when no reportId is given: report 46 and object class o365user.
				int reportId = 46;
				String objectClass = "o365user";
				if (request.getParameter("reportId") != null) {
					reportId = Integer.parseInt(request.getParameter("reportId"));
				}
				// Remaps the report id: 8057, 8061 and 8062 stay as they are, 8060 becomes 65,
				// 8058 and 8059 both become 8058, and any other id becomes 46. For example,
				// reportId 8059 refreshes with 8058.
				if (reportId == 8057) {
					reportId = 8057;
				} else if (reportId == 8060) {
					reportId = 65;
				} else if (reportId == 8061) {
					reportId = 8061;
				} else if (reportId == 8062) {
					reportId = 8062;
				} else if (reportId == 8058 || reportId == 8059) {
					reportId = 8058;
				} else {
					reportId = 46;
				}

				// Runs synchronously; refresh() returns a resource key describing why the refresh
				// did not complete, or an empty or null value.
				WAADRefreshListener rlistener = new WAADRefreshListener(1L, WAADAccountId, objectClass, reportId, rb);
				message = rlistener.refresh();
				// Returning here skips the domain-list refresh below.
				if (message != null && message.length() > 0) {
					ClientUtil.setStatusXMLElement(response, "Message", rb.getString(message));
					return null;
				}
			}

			if (request.getParameter("domainList") != null && !request.getParameter("domainList").isEmpty()) {
				HttpSession session = request.getSession();
				Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");

				JSONArray domainNameArray = new JSONArray(request.getParameter("domainList"));
				Hashtable msgTable = new Hashtable();
				for (int i = 0; i < domainNameArray.length(); i++) {
					String domainName = domainNameArray.getString(i);
					// Compared as text: "8056" (the remote report) adds mailbox objects with the
					// admin login, and "8055" (the create-user report) updates user data with the
					// session login. Other report ids loop over the domains and do nothing.
					if(request.getParameter("reportId")!= null && request.getParameter("reportId").equalsIgnoreCase("8056")){
						ExchangeHandler.addMailBoxObjects(domainName, CommonUtil.ADMIN_LOGIN_ID, true, true);
					}
					if(request.getParameter("reportId")!= null && request.getParameter("reportId").equalsIgnoreCase("8055")){
						DomainHandler.updateDomainDatas(domainName, loginId, new String[] { "User" });
					}
				}
			}
			ClientUtil.setStatusXMLElement(response, "Message", "");
		} catch (Exception ex) {
			ex.printStackTrace();
			// Only an exception whose message is this exact key is written back as the status
			// message; every other failure is logged and leaves no status element.
			if("admp.domain_settings.add-edit_domain.statmsg.updating_progress_please_wait".equals(ex.getMessage())){
				ClientUtil.setStatusXMLElement(response, "Message", ex.getMessage());
			}
		}
		return null;
	}
   
   	/**
   	 * Delegates the whole export, including writing the response, to WAADBulkMgmtUtil.
   	 */
   	public ActionForward exportResult(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		WAADBulkMgmtUtil.exportO365MgmtResult(request,response);
		return null;

	}
   	
   	/**
   	 * Saves the pinned state of the input-details panel under MGMT_SHOW_INPUT_DETAIL for the
   	 * session login; initMgmtTask reads it back. isPinned is true only for "true" in some case,
   	 * and null counts as false. A missing or non-numeric reportId throws before the update, so
   	 * nothing is saved.
   	 */
   	public ActionForward updateInputDetailsPreference(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		try {
			Integer reportId = Integer.parseInt(request.getParameter("reportId"));
			HttpSession session = request.getSession();
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			boolean showInputDetails = Boolean.parseBoolean(request.getParameter("isPinned"));
			BulkModificationAPI.updateConfigForHDT(loginId,"MGMT_SHOW_INPUT_DETAIL",showInputDetails);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
   	}
    	
   	private void getO365LicenseFilterJoinAndCriteria(RVReqParams reqParams) {
		// All filters compare the OBJECT_ID of O365UserGeneralDetails, or its IS_LICENSED column,
		// against the license data.
		String baseTableName = "O365UserGeneralDetails";
		try {
			// Reset first, so an early return or a thrown exception never leaves the previous
			// request's filter in place.
			o365LicenseFilterJoin = null;
			o365LicenseFilterCriteria = null;
			JSONObject customParams = new JSONObject(reqParams.getCustomParams());
			String o365UserLicenseServiceMappingTableName = "O365UserLicenseServiceMapping";
			// Without o365LicenseFilterType both fields stay null, and an unknown type value gives
			// the same result.
			if(customParams.has("o365LicenseFilterType")) {
				String o365LicenseFilterType = customParams.getString("o365LicenseFilterType");
				// "any" and "none" need no subquery and only match IS_LICENSED against "True" or
				// "False".
				if(o365LicenseFilterType.equals("any")) {
					o365LicenseFilterCriteria = new Criteria(Column.getColumn(baseTableName,"IS_LICENSED"), "True",0);
				} else if(o365LicenseFilterType.equals("none")){
					o365LicenseFilterCriteria = new Criteria(Column.getColumn(baseTableName,"IS_LICENSED"), "False",0);
				} else if(o365LicenseFilterType.equals("custom")) {
					// customFilterType must be present on the custom path, or get throws
					// JSONException and the catch clears both fields.
					Boolean isAllLicenses = customParams.get("customFilterType").equals("all");
					if(isAllLicenses) {
						String o365UserTableName = "o365User";
						String o365UserLicenseMappingTableName = "o365UserLicenseMapping";
						// The inner query groups by OBJECT_ID and LICENSES, so each license counts
						// once per user even when several service rows share it.
						SelectQueryImpl o365UserLMQuery = new SelectQueryImpl(Table.getTable(o365UserLicenseServiceMappingTableName, o365UserLicenseServiceMappingTableName));
						o365UserLMQuery.addSelectColumn(Column.getColumn(o365UserLicenseServiceMappingTableName, "OBJECT_ID"));
						o365UserLMQuery.addSelectColumn(Column.getColumn(o365UserLicenseServiceMappingTableName, "LICENSES"));
						o365UserLMQuery.addGroupByColumn(Column.getColumn(o365UserLicenseServiceMappingTableName, "OBJECT_ID"));
						o365UserLMQuery.addGroupByColumn(Column.getColumn(o365UserLicenseServiceMappingTableName, "LICENSES"));
						
						SelectQueryImpl o365UserQuery = new SelectQueryImpl(new DerivedTable(o365UserLicenseMappingTableName, o365UserLMQuery));
						o365UserQuery.addSelectColumn(Column.getColumn(o365UserLicenseMappingTableName, "OBJECT_ID"));

						Criteria cri = null;
				 		JSONArray selectedLicenses = customParams.getJSONArray("licenses");
						// ORs one LICENSES match per selected license, so the outer query keeps
						// only the pairs whose license was chosen.
						for (int k = 0; k < selectedLicenses.length(); k++) {
					 		if(cri == null) {
					 			cri = new Criteria(Column.getColumn(o365UserLicenseMappingTableName, "LICENSES"), selectedLicenses.getString(k), 0);
						 	} else {
						 		cri = cri.or(new Criteria(Column.getColumn(o365UserLicenseMappingTableName, "LICENSES"), selectedLicenses.getString(k), 0));
						 	}				
				 		}
			 			o365UserQuery.setCriteria(cri);	 		
			 			Column col = Column.getColumn(null, "*").count();
			 			GroupByColumn gc1 = new GroupByColumn(Column.getColumn(o365UserLicenseMappingTableName, "OBJECT_ID"), true);
			 			List<GroupByColumn> gcl = new ArrayList<GroupByColumn>();
			 			gcl.add(gc1);
			 			// The HAVING-style criteria compares each user's row count with the number
			 			// of selected licenses. For example, licenses [A, B]: a user holding A and
			 			// B keeps two distinct pairs and is compared with 2, while a user with
			 			// only A has one row.
			 			GroupByClause gbc = new GroupByClause(gcl,new Criteria(col, selectedLicenses.length(), 4));
			 			o365UserQuery.setGroupByClause(gbc);
			 			
					 	// Result: a criteria on O365UserGeneralDetails.OBJECT_ID against the
					 	// derived subquery of matching user ids.
					 	o365LicenseFilterCriteria = new Criteria(Column.getColumn(baseTableName,"OBJECT_ID"), 
				 				new DerivedColumn(o365UserTableName, o365UserQuery), 8);
					} else {
						String o365UserTableName = "o365User";
						String o365UserLicenseMappingTableName = "o365UserLicenseMapping";
						// For any-of-the-licenses, one grouped subquery returns each OBJECT_ID
						// that has at least one mapping row with a selected license.
						SelectQueryImpl o365UserQuery = new SelectQueryImpl(Table.getTable(o365UserLicenseServiceMappingTableName, o365UserLicenseServiceMappingTableName));
						o365UserQuery.addSelectColumn(Column.getColumn(o365UserLicenseServiceMappingTableName, "OBJECT_ID"));
				 		o365UserQuery.addGroupByColumn(Column.getColumn(o365UserLicenseServiceMappingTableName, "OBJECT_ID"));
				 		Criteria cri = null;
				 		JSONArray selectedLicenses = customParams.getJSONArray("licenses");
				 		for (int k = 0; k < selectedLicenses.length(); k++) {
				 			if(cri == null) {
				 				cri = new Criteria(Column.getColumn(o365UserLicenseServiceMappingTableName, "LICENSES"), selectedLicenses.getString(k), 0);
				 			} else {
				 				cri = cri.or(new Criteria(Column.getColumn(o365UserLicenseServiceMappingTableName, "LICENSES"), selectedLicenses.getString(k), 0));
				 			}				
				 		}
				 		o365UserQuery.setCriteria(cri);
				 		o365LicenseFilterCriteria = new Criteria(Column.getColumn(baseTableName,"OBJECT_ID"), 
					 				new DerivedColumn(o365UserTableName, o365UserQuery), 8);
					}
			 	} else if(o365LicenseFilterType.equals("advanced")) {
			 	
			 		// Each entry of o365alfSelected supplies a license_id and a service_id, and a
			 		// row matches only when both columns equal that pair.
			 		JSONArray o365alfSelected = customParams.getJSONArray("o365alfSelected");
			 		
			 		SelectQueryImpl o365UserQuery = null;
			 		String o365UserTableName = "o365User";
			 		
			 		// "any" keeps users that have at least one of the selected license and service
			 		// pairs.
			 		if(customParams.getString("advancedFilterType").equals("any")) {
			 			o365UserQuery = new SelectQueryImpl(Table.getTable(o365UserLicenseServiceMappingTableName, o365UserLicenseServiceMappingTableName));
		 				o365UserQuery.addSelectColumn(Column.getColumn(o365UserLicenseServiceMappingTableName, "OBJECT_ID"));
		 				o365UserQuery.addGroupByColumn(Column.getColumn(o365UserLicenseServiceMappingTableName, "OBJECT_ID"));
			 			Criteria cr = null;
						for (int k = 0; k < o365alfSelected.length(); k++) {
							String lic = o365alfSelected.getJSONObject(k).get("license_id").toString();
							String ser = o365alfSelected.getJSONObject(k).get("service_id").toString();
								
							Criteria cri = new Criteria(Column.getColumn(o365UserLicenseServiceMappingTableName, "LICENSES"), lic, 0);
							cri = cri.and(new Criteria(Column.getColumn(o365UserLicenseServiceMappingTableName, "SERVICES"), ser, 0));
							if(cr == null) {
								cr = cri;
							} else {
								cr = cr.or(cri);
							}
						}
						if(cr != null) {
							o365UserQuery.setCriteria(cr);
						}
			 		}
			 		// "all" builds the same OR of pairs without grouping the inner rows, then
			 		// compares each user's count with the number of pairs. For example, two pairs:
			 		// a user with one row for each pair has a count of 2.
			 		if(customParams.getString("advancedFilterType").equals("all")) {
			 			o365UserQuery = new SelectQueryImpl(Table.getTable(o365UserLicenseServiceMappingTableName, o365UserLicenseServiceMappingTableName));
			 			o365UserQuery.addSelectColumn(Column.getColumn(o365UserLicenseServiceMappingTableName, "OBJECT_ID"));
			 			Criteria cr = null;
						for (int k = 0; k < o365alfSelected.length(); k++) {
							String lic = o365alfSelected.getJSONObject(k).get("license_id").toString();
							String ser = o365alfSelected.getJSONObject(k).get("service_id").toString();
							Criteria cri = new Criteria(Column.getColumn(o365UserLicenseServiceMappingTableName, "LICENSES"), lic, 0);
							cri = cri.and(new Criteria(Column.getColumn(o365UserLicenseServiceMappingTableName, "SERVICES"), ser, 0));
							if(cr == null) {
								cr = cri;
							} else {
								cr = cr.or(cri);
							}
						}
						if(cr != null) {
							o365UserQuery.setCriteria(cr);
						}
			 			Column col = Column.getColumn(null, "*").count();
			 			GroupByColumn gc1 = new GroupByColumn(Column.getColumn(o365UserLicenseServiceMappingTableName, "OBJECT_ID"), true);
			 			List<GroupByColumn> gcl = new ArrayList<GroupByColumn>();
			 			gcl.add(gc1);
			 			GroupByClause gbc = new GroupByClause(gcl,new Criteria(col, o365alfSelected.length(), 4));
			 			o365UserQuery.setGroupByClause(gbc);
			 		}
			 		// The advanced criteria is built from whichever subquery the branches above
			 		// produced.
			 		o365LicenseFilterCriteria = new Criteria(Column.getColumn(baseTableName,"OBJECT_ID"),new DerivedColumn(o365UserTableName, o365UserQuery), 8);
			 	}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// On any failure both fields are cleared, so the caller adds no license filter instead
			// of a partial one.
			o365LicenseFilterJoin = null;
			o365LicenseFilterCriteria = null;
		}
	}
 
    /**
     * Same selection and query flow as performAction, with the servlet signature only, so it is
     * called directly rather than dispatched. It has no OU-restriction or delegated-domain step,
     * decides the join type from the on-the-fly report id and reads loginId from the session
     * attribute.
     */
    public void performWAADMgmtAction(HttpServletRequest request, HttpServletResponse response)
    {
    	Connection connection = null;
        DataSet dataSet = null;
         
         try{       		         			
             String waadaccid = request.getParameter("waadaccid");
             String waadDomId = request.getParameter("waadDomainId");
             Long waadDomainId = null;
             if(waadDomId != null){
            	 waadDomainId = Long.parseLong(waadDomId);
             }
             if(waadaccid==null && waadDomainId != null){
            	 Properties waadAccountProps = DomainInfoCache.getInstance().getWAADDomainProperties(waadDomainId);
            	 waadaccid = (String)waadAccountProps.get("WAAD_TENANT_ID");
             }
             Integer reportId = Integer.parseInt(request.getParameter("reportId"));
             String deSelectedObjectIdsStr = request.getParameter("deSelectedObjectIds");
             String checkAll = request.getParameter("checkAll"); 
             String selectedObjectIdsStr = request.getParameter("selectedObjectIds");
             String selectedObjectsView = request.getParameter("selectedObjectsView");           
             String inputJson = request.getParameter("inputJson");
             String o365LicenseFilterApplied = request.getParameter("o365LicenseFilterApplied");
             if(o365LicenseFilterApplied == null) {
            	 o365LicenseFilterApplied = "false";
             }
             String onTheFlyMgmtRepId = request.getParameter("onTheFlyMgmtReportId");
             int onTheFlyMgmtReportId = onTheFlyMgmtRepId != null ? Integer.parseInt(onTheFlyMgmtRepId) : 0;
             
             String genId = request.getParameter("generationID");
             long generationId = genId != null ? Long.parseLong(genId) : 0L;
             o365LicenseFilterJoin = null;
             o365LicenseFilterCriteria = null; 
             JSONObject inputObj = (inputJson != null ? new JSONObject(inputJson) : new JSONObject());
             // A fresh auth object stays in place unless adDomain or domainList causes the
             // session's object to be read.
             ADMPAuthObject authObject = new ADMPAuthObject();
             ArrayList authOUList = null;
             boolean excludeChildOU = false;
            Criteria joinCrit = null;
            Criteria splCaseJoinCrit = null;
            String joinTableName = new String();	
            Criteria exchJoinCrit = null;
            String adDomain = "";
            Criteria crit = null;                       
            String tableName= "";
            String colName= "";
            String clName = "";
             HttpSession session = request.getSession();
             if (reportId.equals(O365_REMOTE_REPORT_ID)) 
             {
            	 tableName = "ADSMMailBoxObjects";
        		 colName = "OBJECT_GUID";
        		 clName = "DOMAIN_NAME";
        	 } else {
        		 tableName = "ADSMUserGeneralDetails";
        		 colName = "OBJECT_GUID";
        		 clName = "DOMAIN_NAME";
        	 }
	        if(inputObj.has("adDomain")) {
	        	excludeChildOU = inputObj.getBoolean("excludeChildOU");
	        	adDomain = inputObj.getString("adDomain");
	        	// The session auth object is read only when adDomain is present, to fetch that
	        	// domain's authorized OUs.
	        	authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
	        	if(authObject != null) {
					authOUList = (ArrayList) authObject.getDomainOUsMap().get(adDomain);
					if(authOUList != null) {
						inputObj.put("authOUList", new JSONArray(authOUList));
					}
				}
	        }
	        if (selectedObjectsView.equals("0") || selectedObjectsView.equals("1")) {
                if("true".equalsIgnoreCase(checkAll)) {
               	 boolean applyOUFilter = false;
                    JSONArray deSelectedObjectIds = new JSONArray(deSelectedObjectIdsStr);                                
                    String[] deSelectedObjectIdsArr = StrUtil.getStringArray(deSelectedObjectIds);
                    Criteria deSelectedObjectIdsCrit = new Criteria(Column.getColumn(tableName,colName),deSelectedObjectIdsArr,9);   
                    crit = deSelectedObjectIdsCrit;
                    if(reportId.equals(O365_CRT_USER_REPORT_ID) || reportId.equals(O365_REMOTE_REPORT_ID))
                    {
                   	 applyOUFilter = true;
                    }
                    else
                    {
	                    // Here only adDomain or domainList triggers the tenant mapping lookup; OU
	                    // restriction plays no part.
	                    if(inputObj.has("adDomain") || inputObj.has("domainList")){
	                   	 SelectQuery q =  new SelectQueryImpl(Table.getTable("WAADADMapping"));
	                		 q.addSelectColumn(Column.getColumn("WAADADMapping","WAAD_DOMAIN_ID"));                      		        
	                		 q.addSelectColumn(Column.getColumn("ADSMAttributeDetails","ATTRIB_ID")); 
	                		 q.addSelectColumn(Column.getColumn("ADSMAttributeDetails","TABLE_NAME")); 
	                		 q.addSelectColumn(Column.getColumn("ADSMAttributeDetails","ATTRIB_COLUMN_NAME")); 
	                		 q.addJoin(new Join("WAADADMapping","ADSMWAADDomainConfiguration",new String[]{"WAAD_DOMAIN_ID"},new String[]{"WAAD_DOMAIN_ID"},2));
	                		 q.addJoin(new Join("WAADADMapping","ADSMAttributeDetails",new String[]{"ATTRIB_ID"},new String[]{"ATTRIB_ID"},2));                      		 
	                		 Criteria attrCrit = new Criteria(Column.getColumn("ADSMWAADDomainConfiguration","WAAD_TENANT_ID"),waadaccid,0);
	                		 attrCrit = attrCrit.and(new Criteria(Column.getColumn("ADSMWAADDomainConfiguration","IAMAPP_ID"),O365_IAMAPP_ID,0));
	                		 attrCrit = attrCrit.and(new Criteria(Column.getColumn("WAADADMapping","AD_OBJECT_CLASS_NAME"),"user",0));
	                		 
	                		 q.setCriteria(attrCrit);    		
	                		 DataObject joinAttrDataObj = CommonUtil.getPersistence().get(q);		                  		
	                		 String joinColumnName = new String();
	                		 if(!joinAttrDataObj.isEmpty()){
	                			Row r= joinAttrDataObj.getFirstRow("ADSMAttributeDetails");
	                			joinTableName = (String)r.get("TABLE_NAME"); 
	                			joinColumnName = (String)r.get("ATTRIB_COLUMN_NAME");
	                		 }
	                		 joinCrit = new Criteria(Column.getColumn("O365Users","IMMUTABLE_ID"),Column.getColumn(joinTableName,joinColumnName),0);
	            			 joinCrit = joinCrit.and(new Criteria(Column.getColumn("O365Users","IMMUTABLE_ID"),null,1));
	            			 joinCrit = joinCrit.and(new Criteria(Column.getColumn("O365Users","IS_DELETED"),true,1)); 
	            			 
	            				 if(joinTableName.equalsIgnoreCase("ADSMUserGeneralDetails")){
	            					 joinCrit = joinCrit.and(new Criteria(Column.getColumn("ADSMUserGeneralDetails","IS_DELETED"),1,0)); 
	            				 }
	            				 else{
	            					 splCaseJoinCrit = new Criteria(Column.getColumn("ADSMUserGeneralDetails", "IS_DELETED"), (new Integer(1)), 0);
	                 				 splCaseJoinCrit = splCaseJoinCrit.and(new Criteria(Column.getColumn(joinTableName, "OBJECT_GUID"), (Column.getColumn("ADSMUserGeneralDetails", "OBJECT_GUID")), 0));
	                 				 
	                				 
	            				 }
	            			 
	            			 if(inputObj.has("adDomain")) {
	                  	        adDomain = inputObj.getString("adDomain");
	                       	crit = crit.and(new Criteria(Column.getColumn("ADSMUserGeneralDetails","DOMAIN_NAME"),adDomain,0));	
	                       	applyOUFilter = true;
	                   	}
	            			 else if(inputObj.has("domainList")){
	            			 // For domainList, authorized OUs are gathered from the session's
	            			 // domain-to-OU map, one domain at a time, instead of through the
	            			 // delegation utility.
	            			 authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
	            			 authOUList = new ArrayList();
	            			 JSONArray domainList = inputObj.getJSONArray("domainList");
	    		        		Criteria domainCrit = null;
	    		        		for(int indx=0; indx<domainList.length();indx++){
	    		        			String domain = domainList.getString(indx);
	    		        			authOUList.addAll((ArrayList)authObject.getDomainOUsMap().get(domain));
	    		        			
	    		        			if(domainCrit == null){
	    		        				domainCrit = new Criteria(Column.getColumn("ADSMUserGeneralDetails","DOMAIN_NAME"),domain,0);
	    		        			}
	    		        			else{
	    		        				domainCrit = domainCrit.or(new Criteria(Column.getColumn("ADSMUserGeneralDetails","DOMAIN_NAME"),domain,0));
	    		        			}
	    		        		}
	    		        		if(domainCrit != null)
	    		        			crit = crit.and(domainCrit);		    
	    		        		
	    		        		if(authOUList != null && authOUList.size() >0)
	    		        			crit = crit.and(O365MgmtHandler.getAllOUSelectedCriteria(authOUList));		        			
	                    	}                		 
	              	
	                }
                    }
                     if(applyOUFilter)
                    {
                   	 JSONArray selectedOUArr = inputObj.getJSONArray("selectedOUs");
                   	 JSONArray unSelectedOUArr = null;
                   	 if (inputObj.has("unSelectedOUs")) {
                			unSelectedOUArr = inputObj.getJSONArray("unSelectedOUs");
                		}
                  	 Criteria ouCrit = null;
                    	if (reportId.equals(O365_REMOTE_REPORT_ID)) 
                		{
                    		ouCrit = O365MgmtHandler.getAuthentictedOUCriteriaMailObject(selectedOUArr, unSelectedOUArr ,authOUList,excludeChildOU);
                		}
                	else
                	{
                     ouCrit = O365MgmtHandler.getAuthentictedOUCriteria(selectedOUArr, unSelectedOUArr ,authOUList,excludeChildOU);
                	}
	               if (ouCrit != null) {
	                			crit = crit.and(ouCrit);
	                		}
                    }
                    if (onTheFlyMgmtReportId != 0) {
						SelectQueryImpl subQuery = new SelectQueryImpl(Table.getTable("O365UserReportResult"));
						subQuery.addSelectColumn(Column.getColumn("O365UserReportResult", "OBJECT_ID"));
						Criteria subQueryCrit = new Criteria(Column.getColumn("O365UserReportResult", "REPORT_GENERATION_ID"), generationId, 0);
						subQuery.setCriteria(subQueryCrit);
						DerivedColumn column = new DerivedColumn("O365UserReportResult", subQuery);
						Criteria reportResultCrit = new Criteria(Column.getColumn("O365Users", "OBJECT_ID"), column, 8);
						if (selectedObjectIdsStr.length() > 0) {
							JSONArray selectedObjectIds = new JSONArray(selectedObjectIdsStr);
							if (selectedObjectIds.length() > 0) {
								String[] selectedObjectIdsArr = StrUtil.getStringArray(selectedObjectIds);
								reportResultCrit = reportResultCrit.and(new Criteria(Column.getColumn(tableName, colName), selectedObjectIdsArr, 8));
							}
						}
						if (deSelectedObjectIdsArr.length > 0) {
							crit = reportResultCrit.and(deSelectedObjectIdsCrit);
						} else {
							crit = reportResultCrit;
						}
						// Only on-the-fly report 53 adds the inactive-users criteria and the
						// dir-sync joins; there is no OU-restriction case.
						if (onTheFlyMgmtReportId == 53) {
							long cvcDataId = Long.parseLong(request.getParameter("cvcDataId"));
							RVReqParams reqParams = new RVReqParams();
							reqParams.setCvcDataId(cvcDataId);
							reqParams.setReportId(onTheFlyMgmtReportId);
							Criteria waadInactiveUsersCrit = TableViewQueryHandler.getWaadInactiveUsersReportCrit(reqParams);
							if (waadInactiveUsersCrit != null) {
								Hashtable joinCrits = WAADBulkMgmtUtil.getDirSyncJoinCrit(waadaccid);
								if(joinCrits.containsKey("joinCrit")) {
									joinCrit = (Criteria)joinCrits.get("joinCrit");
								}
								if(joinCrits.containsKey("splCaseJoinCrit")) {
									splCaseJoinCrit = (Criteria)joinCrits.get("splCaseJoinCrit");
								}
								if(joinCrits.containsKey("joinTableName")) {
									joinTableName = (String)joinCrits.get("joinTableName");
								}
								crit = crit.and(waadInactiveUsersCrit);
							}
						}
					}
                } else {                 	
 	              JSONArray selectedObjectIds = new JSONArray(selectedObjectIdsStr); 
                  String[] selectedObjectIdsArr = StrUtil.getStringArray(selectedObjectIds);
                  crit = new Criteria(Column.getColumn(tableName,colName),selectedObjectIdsArr,8);   
                  
                }
                
            		if(o365LicenseFilterApplied.equals("true") && tableName.equals("O365Users")) {
            			RVReqParams reqParams = new RVReqParams();
            			JSONObject customParams = new JSONObject(request.getParameter("customParams"));
            			if(customParams.has("onTheFlyMgmtDetails")) {
            				JSONObject onTheFlyMgmtDetails = (JSONObject) customParams.get("onTheFlyMgmtDetails");
            				JSONObject licFilterDetails =  (JSONObject) onTheFlyMgmtDetails.get("licFilterDetails");
            				Iterator it = licFilterDetails.keys();
            				while(it.hasNext()) {
            					String key = (String) it.next();
            					customParams.put(key, licFilterDetails.get(key));
            				}
            			}
            			reqParams.setCustomParams(customParams.toString());
            			getO365LicenseFilterJoinAndCriteria(reqParams);
            			if(o365LicenseFilterCriteria != null) {
            				if(crit != null) {
            					crit = crit.and(o365LicenseFilterCriteria);
            				} else {
            					crit = o365LicenseFilterCriteria;
            				}
            			}
            		}
            } else {
                tableName = "ADSMAUNamingAttributes";
                colName = "USER_INDEX";
                if("true".equalsIgnoreCase(checkAll)) {
                    JSONArray deSelectedObjectIds = new JSONArray(deSelectedObjectIdsStr);
                    String[] deSelectedObjectIdsArr = StrUtil.getStringArray(deSelectedObjectIds);
                    crit = new Criteria(Column.getColumn(tableName,colName),deSelectedObjectIdsArr,9);
                } else {
                    JSONArray selectedObjectIds = new JSONArray(selectedObjectIdsStr);
                    String[] selectedObjectIdsArr = StrUtil.getStringArray(selectedObjectIds);
                    crit = new Criteria(Column.getColumn(tableName,colName),selectedObjectIdsArr,8);
                }
            }
            
         JSONArray waadUserDetList = new JSONArray(); 
         SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
         query.addSelectColumn(Column.getColumn(tableName, colName));
         if (onTheFlyMgmtReportId == 0) {
				if (selectedObjectsView.equals("0")
						|| selectedObjectsView.equals("1")) {
					ArrayList patchedDomainsList = new ArrayList();
					
					Criteria domainCrit = null;
					domainCrit = new Criteria(
							Column.getColumn(tableName, clName),
							adDomain, 0);
					if (!reportId.equals(O365_REMOTE_REPORT_ID)) {
						domainCrit = domainCrit.and(new Criteria(Column
								.getColumn(tableName,
										"IS_DELETED"), 1, 0));
					}

					crit = crit.and(domainCrit);
				}
				if (exchJoinCrit != null) {
					query.addJoin(new Join("O365Users", "O365MailBoxes", exchJoinCrit,	2));
				}
			}
            // The join type is chosen by whether an on-the-fly report id was given, not by whether
            // an inactive-users criteria exists.
            if(joinCrit!= null){
           	 if(onTheFlyMgmtReportId!=0){
           		 query.addJoin(new Join("O365Users",joinTableName,joinCrit,1));
           	 }
           	 else{
           		 query.addJoin(new Join("O365Users",joinTableName,joinCrit,2));
           	 }
             }
            if(splCaseJoinCrit!= null){
           	 if(onTheFlyMgmtReportId!=0){
           		 query.addJoin(new Join(joinTableName,"ADSMUserGeneralDetails",splCaseJoinCrit,1));
           	 }
           	 else{
           		 query.addJoin(new Join(joinTableName,"ADSMUserGeneralDetails",splCaseJoinCrit,2));
           	 }
             }
            if(o365LicenseFilterJoin != null) {
            	query.addJoin(o365LicenseFilterJoin);
            }
            
            // The query runs without logging its SQL.
            query.setCriteria(crit);
   		 DataObject dataobj = CommonUtil.getPersistence().get(query);
   		 

            if(!dataobj.isEmpty()){
                Iterator rows = dataobj.getRows(tableName);
                while(rows.hasNext())
                {
                    Row row = (Row)rows.next();                    	                    	
                    waadUserDetList.put(row.get(colName).toString());
                }
            }
         
           // The login id comes from the session attribute ADMP_SESSION_LOGIN_ID rather than from
           // the auth object.
           Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
           
           /* to support multiple language*/
        	Locale locale = request.getLocale();
       	AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
       	JSONObject mgmtActionDetails = WAADBulkMgmtUtil.getMgmtActionDetails(reportId);
			
			String actionClassName = mgmtActionDetails.getString("ACTION_CLASS");
			Class actionClass = Class.forName(actionClassName);
			
			IWAADBulkMgmtListener iMgmtListener = (IWAADBulkMgmtListener) actionClass.newInstance();
			JSONObject rvcJsonObject = iMgmtListener.performMgmtAction(waadaccid, reportId, waadUserDetList, inputObj,request,loginId,rb);
			boolean showInputDetails = inputObj.has("showInputDetails") ? inputObj.getBoolean("showInputDetails") : false;
			if(onTheFlyMgmtReportId != 0) {
				JSONObject custParams = new JSONObject(rvcJsonObject.getString("customParams"));
				JSONObject mgmtActionDetails1 = WAADBulkMgmtUtil.getMgmtActionDetails(reportId);
				custParams.put("SCRIPT_HANDLER",mgmtActionDetails1.getString("SCRIPT_HANDLER"));
				custParams.put("ACTION_CLASS", mgmtActionDetails1.getString("ACTION_CLASS"));
				custParams.put("onTheFlyMgmtReportId", onTheFlyMgmtReportId);
				rvcJsonObject.put("customParams", custParams.toString());
			}
           response.setContentType("application/json");
           PrintWriter writer = response.getWriter();
           writer.print(rvcJsonObject.toString());
           
       }
       catch(Exception ex)
       {
           ex.printStackTrace();
       }
      
       
   }

    /*When the management task running, fetching how many records completed so far*/
    public void getDynamicUpdateWAADMgmtDetails(HttpServletRequest request, HttpServletResponse response) 
    {
        // Progress poll for directly called tasks. Before asking the updater for its JSON, it adds
        // isEmber true to the params. Once the reply reports isCompleted true, the updater is
        // removed here, so a later poll for that generation id throws and is logged.
        JSONObject jsonObject = null;
		try {
		    //To support languages other than English 
		    Locale locale = request.getLocale();
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
			JSONObject reqJSONObject = new JSONObject(request.getParameter("params"));
			reqJSONObject.put("isEmber", true);
			StatusUpdater dynamicUpdator = WAADBulkMgmtController.getInstance().getStatusUpdator(reqJSONObject.getLong("generationId"));
			jsonObject = dynamicUpdator.getJSONObject(reqJSONObject,rb);
			
			if(jsonObject.has("isCompleted") && jsonObject.getBoolean("isCompleted"))
			{
			   WAADBulkMgmtController.getInstance().removeStatusUpdator(reqJSONObject.getLong("generationId"));
			}
			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print(jsonObject.toString());
		
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    /* When the user stops the running management task*/
    public void stopWAADMgmtAction(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        try
        {
                // Sets the stop flag on the updater for generationId. A missing updater, one of
                // another type or a bad id throws and is only logged, and no response body is
                // written.
                long generationId = Long.parseLong(request.getParameter("generationId"));

                StatusUpdater statusUpdater=WAADBulkMgmtController.getInstance().getStatusUpdator(generationId);
                ((WAADBulkMgmtStatusUpdator) statusUpdater).setIsStopped(true);

        }catch(Exception ex)
        {
            ex.printStackTrace();
        }
       
    }

}
