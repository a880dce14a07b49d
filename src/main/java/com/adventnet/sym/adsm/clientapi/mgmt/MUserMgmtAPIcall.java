/*
 * Serves the user-management calls of a mobile/REST client and returns each result as a JSON
 * string. Most actions build a commit listener from the request, check authorization, and either
 * return the listener's formatted denial or commit and return its formatted result. Enable and
 * disable share one routine that can also turn a timed enable into a workflow request and audit
 * the outcome against the caller's auth token. The create-user form and directory-tree calls keep
 * state in the HTTP session (form bean, tree model, login id, auth object), so calls must reach
 * the same session. getOuList has to run before expandContainer.
 */
package com.adventnet.sym.adsm.clientapi.mgmt;

import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.helpdesk.RestAPIAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayout;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.layout.IMgmtHandler;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.layout.component.FcOrgAttribute;
import com.adventnet.sym.adsm.common.server.model.DirectoryObject;
import com.adventnet.sym.adsm.common.server.model.TreeObject;
import com.adventnet.sym.adsm.common.server.popup.PopupDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupManager;
import com.adventnet.sym.adsm.common.server.popup.PopupReqParams;
import com.adventnet.sym.adsm.common.server.popup.PopupSelection;
import com.adventnet.sym.adsm.common.server.popup.PopupSingleton;
import com.adventnet.sym.adsm.common.server.popup.PopupTabObject;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupAddRemoveDataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupTableDataModel;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.I18NUtil;
import com.adventnet.sym.adsm.common.server.workflow.WFViewRequest;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUserHandler;
import com.adventnet.sym.adsm.common.webclient.api.ADMPAPIUtil;
import com.adventnet.sym.adsm.common.webclient.api.workflow.WorkflowAPIUtil;
import com.adventnet.sym.adsm.common.webclient.layout.FcExecuteFormAction;
import com.adventnet.sym.adsm.common.webclient.layout.FcExecuteFormBean;
import com.adventnet.sym.adsm.common.webclient.layout.FcExecuteFormFlow;
import com.adventnet.sym.adsm.common.server.model.DirectoryObjectTreeModel;
import com.adventnet.sym.adsm.common.server.model.DirectoryObjectTreeNode;
import com.adventnet.sym.adsm.common.webclient.util.AuthTokenUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.DirectoryObjectUtil;
import com.adventnet.sym.adsm.mobilesso.Ticket;
import com.adventnet.sym.adsm.mobilesso.TicketHandler;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MUserMgmtAPIcall{

       /**
        * Action id passed to WorkflowAPIUtil.getWFExecuteDetails when the execution details of a
        * timed-enable workflow request are fetched.
        */
       public static final Long ENALBLE_USER_ACTION_ID = 2L;

   	//Admp Mobilgen apicall methods

	public static String resetPwd(HttpServletRequest request) throws Exception {
		JSONArray jsonArray = new JSONArray();
		MResetPwdCommitListener mobile = null;
		mobile = new MResetPwdCommitListener(request);
		mobile.setObjectType("user");
		mobile.getInputRecords();
		if (!mobile.checkAuthorization()) {
			mobile.fillResultFormat();
			jsonArray = mobile.getFormattedResult();
			return jsonArray.toString();
		}
		mobile.commitMobileRequest();
		jsonArray = mobile.getFormattedResult();
		return jsonArray.toString();
	}

	/**
	 * Same listener sequence as resetPwd, using the unlock listener.
	 */
	public static String unlockUser(HttpServletRequest request) throws Exception {
		JSONArray jsonArray = new JSONArray();
		MUnlockCommitListener mobile = null;
		mobile = new MUnlockCommitListener(request);
		mobile.setObjectType("user");
		mobile.getInputRecords();
		if (!mobile.checkAuthorization()) {
			mobile.fillResultFormat();
			jsonArray = mobile.getFormattedResult();
			return jsonArray.toString();
		}
		mobile.commitMobileRequest();
		jsonArray = mobile.getFormattedResult();
		return jsonArray.toString();
	}

	/**
	 * Same listener sequence as resetPwd, using the delete listener.
	 */
	public static String deleteUser(HttpServletRequest request) throws Exception {
		JSONArray jsonArray = new JSONArray();
		MDeleteCommitListener mobile = null;
		mobile = new MDeleteCommitListener(request);
		mobile.setObjectType("user");
		mobile.getInputRecords();
		if (!mobile.checkAuthorization()) {
			mobile.fillResultFormat();
			jsonArray = mobile.getFormattedResult();
			return jsonArray.toString();
		}
		mobile.commitMobileRequest();
		jsonArray = mobile.getFormattedResult();
		return jsonArray.toString();
	}

	/**
	 * Turns the optional isEnable parameter into a request attribute for enableDisableUser. A
	 * missing value or "true" in any case gives "true", and any other text gives "false". For
	 * example, isEnable=TRUE enables, and isEnable=no disables.
	 */
	public static  String enableUser(HttpServletRequest request) throws Exception {

                String isEnable = request.getParameter("isEnable");
                if(isEnable == null || "true".equalsIgnoreCase(isEnable)) {
                    request.setAttribute("isEnable", "true");
                } else {
                   request.setAttribute("isEnable", "false");
                }

                return enableDisableUser(request);
        }

        /**
         * Forces isEnable to "false", so enableDisableUser always takes its direct-commit branch
         * for this call.
         */
        public static  String disableUser(HttpServletRequest request) throws Exception {
                request.setAttribute("isEnable", "false");
                return enableDisableUser(request);
        }

        /**
         * Enables or disables users. A plain enable and any disable are committed directly through
         * the listener. An enable with a duration is filed as a workflow request, committed at
         * once, and answered with that request's execution details. When an AuthToken parameter is
         * present, each branch that returns through an error, as well as the workflow branch,
         * records an audit entry with the action label, module name, status message, remote host
         * and domain.
         */
        private static  String enableDisableUser(HttpServletRequest request) throws Exception {
        JSONArray jsonArray = new JSONArray();
        MEnableDisableCommitListener mobile = null;
        Locale locale = request.getLocale();
	AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
        rb = ResourceBundleMgr.getInstance().getBundle();


        mobile = new MEnableDisableCommitListener(request);
        mobile.setObjectType("user");
        // Input records are read before the authorization check, in the same order the other
        // listener-based actions use.
        mobile.getInputRecords();

        // The request attribute was set by enableUser or disableUser; Boolean.parseBoolean gives
        // false for anything but "true".
        boolean isEnable = Boolean.parseBoolean((String)request.getAttribute("isEnable"));

        String actionName = rb.getString("admp.auth_token.text.scope_modify_user");
        String domainName = request.getParameter("domainName");
        String authToken = request.getParameter("AuthToken");

        // A denied caller gets the listener's formatted result; the access-denied text is audited
        // when a token was sent.
        if (!mobile.checkAuthorization()) {
                mobile.fillResultFormat();
                jsonArray = mobile.getFormattedResult();
                if(authToken != null){
                    String moduleName = ADMPAPIUtil.getModuleName(request);
                    AuthTokenUtil.fillAuthtokenAuditDetails(authToken, actionName, rb.getString(moduleName), rb.getString("admp.mgmt.common.statmsg.access_denied"), request.getRemoteHost(), domainName);
                }
                return jsonArray.toString();
        
            }
            String productName = request.getParameter("PRODUCT_NAME");
            String duration = request.getParameter("duration");
            String durationType = request.getParameter("durationType");
            Long loginId = (Long)request.getAttribute("ADMP_SESSION_LOGIN_ID");
            String accountExpires = request.getParameter("accountExpires");
            String expireTime = request.getParameter("expireTime");
            JSONObject errObj = new JSONObject();
            // A duration type cannot be combined with accountExpires or expireTime on an enable.
            // For example, durationType=days with accountExpires set returns a single error object
            // with Status "0" and commits nothing.
            if(durationType != null && (accountExpires != null || expireTime != null) && isEnable) {
                errObj.put("Status", "0");
                errObj.put("statusMessage", MessageFormat.format(rb.getString("admp.restapi.error.move_user_to_group.having_both_primary_group_and_duration"), "AccountExpires"));
                jsonArray.put(errObj);
                if(authToken != null){
                    String moduleName = ADMPAPIUtil.getModuleName(request);
                    AuthTokenUtil.fillAuthtokenAuditDetails(authToken, actionName, rb.getString(moduleName), errObj.getString("statusMessage"), request.getRemoteHost(), domainName);
                }
                return jsonArray.toString();
            }else if ((durationType == null && duration == null) || !isEnable) {
                mobile.commitMobileRequest();
                jsonArray = mobile.getFormattedResult();
            }    
            else{
                // Timed enable. The duration must pass WorkflowAPIUtil.isValidDuration, and the
                // caller must be a workflow requester, before a request is built.
                String errMessage =null;
                // A non-null return is a resource key for the error text, not the text itself.
                errMessage = WorkflowAPIUtil.isValidDuration(duration, durationType,rb);
                if (errMessage != null) {
                    errObj.put("status", "0");
                    errObj.put("statusMessage", rb.getString(errMessage));
                    jsonArray.put(errObj);
                    if(authToken != null){
                        String moduleName = ADMPAPIUtil.getModuleName(request);
                        AuthTokenUtil.fillAuthtokenAuditDetails(authToken, actionName, rb.getString(moduleName), errObj.getString("statusMessage"), request.getRemoteHost(), domainName);
                    }
                    return jsonArray.toString();
                } 
                
                if (!WorkFlowUserHandler.isRequester(loginId)) {
                    errObj.put("status", "0");
                    errObj.put("statusMessage", rb.getString("admp.restapi.error.workflow_request_creation.access_error"));
                    jsonArray.put(errObj);
                    if(authToken != null){
                        String moduleName = ADMPAPIUtil.getModuleName(request);
                        AuthTokenUtil.fillAuthtokenAuditDetails(authToken, actionName, rb.getString(moduleName), errObj.getString("statusMessage"), request.getRemoteHost(), domainName);
                    }
                    return jsonArray.toString();
                }       
                JSONArray inputData = new JSONArray();
                MCreateWFRequestListener createRequest= new MCreateWFRequestListener(request);
               
                // The auth object and login id are copied from request attributes into the session
                // before the workflow listener commits.
                HttpSession session = request.getSession();
                ADMPAuthObject admpAuthObject = (ADMPAuthObject)request.getAttribute("ADMP_AUTH_OBJECT");
                session.setAttribute("ADMP_AUTH_OBJECT",admpAuthObject);
                session.setAttribute("ADMP_SESSION_LOGIN_ID",loginId);

                JSONObject requestObj = new JSONObject();
                
                requestObj.put("RequestAction", "ENABLE_USER");
                requestObj.put("Subject", "Enable User");
                
                // inputFormat must be a JSON array string; it becomes the request's accounts list,
                // and a malformed value throws JSONException out of this method.
                String inputFormat = request.getParameter("inputFormat");
                JSONArray inputArray = new JSONArray(inputFormat);
                requestObj.put("accounts",inputArray);
                requestObj.put("duration", duration);
                // durationType is known to be non-null here, because the branch at 173 catches the
                // case where both values are null, and isValidDuration has already checked the
                // pair.
                requestObj.put("durationType", durationType.toLowerCase());
                inputData.put(requestObj);
                createRequest.commitMobileRequest(inputData);

                // The request id is read from the request attribute only after
                // createRequest.commitMobileRequest has run.
                Long requestId = (Long)request.getAttribute("requestId");
                JSONArray createRequestArr = createRequest.getFormattedResult();
                // Only the first entry of the listener's result is inspected for status and
                // message.
                JSONObject statusObj = (JSONObject)createRequestArr.get(0);
                String statusMsg = statusObj.getString("statusMessage");

                if(statusObj.get("status") == "1"){
                    WFViewRequest wfViewRequest = new WFViewRequest(requestId,rb);
                    String comment = MessageFormat.format(rb.getString("admp.restapi.add_user_to_group.workflow_request.comment"),"Enable User",productName);
    
                    // An empty list of additional actions is set, so commitRequestedTask runs only
                    // the requested enable task.
                    wfViewRequest.setAdditionalExecutionActions(new ArrayList());
                    String message = wfViewRequest.commitRequestedTask(loginId, comment, rb, false,productName, authToken);

                    // On this path the response is the workflow execution details, replacing the
                    // earlier JSON array, and the commit message becomes the audited status.
                    jsonArray = WorkflowAPIUtil.getWFExecuteDetails(requestId,ENALBLE_USER_ACTION_ID);
                    statusMsg =message;     
                }else{
                    // Otherwise the listener's own status object is returned as-is.
                    jsonArray.put(statusObj);
                }
                if(authToken != null){
                    String moduleName = ADMPAPIUtil.getModuleName(request);
                    AuthTokenUtil.fillAuthtokenAuditDetails(authToken, actionName, rb.getString(moduleName), statusMsg, request.getRemoteHost(), domainName);
                }
            }

            
        
        return jsonArray.toString();
    }

	/**
	 * Same listener sequence as resetPwd, using the move listener.
	 */
	public static String moveUser(HttpServletRequest request) throws Exception {
		JSONArray jsonArray = new JSONArray();
		MMoveCommitListener mobile = null;
		mobile = new MMoveCommitListener(request);
		mobile.setObjectType("user");
		mobile.getInputRecords();
		if (!mobile.checkAuthorization()) {
			mobile.fillResultFormat();
			jsonArray = mobile.getFormattedResult();
			return jsonArray.toString();
		}
		mobile.commitMobileRequest();
		jsonArray = mobile.getFormattedResult();
		return jsonArray.toString();
	}


   /**
    * Lists the user-creation templates available to the caller in one domain, together with the
    * chosen domain and the auth object serialized for mobile. Any JSON failure inside the try
    * block is printed, and whatever was filled in so far is returned.
    */
   public static String getLayoutUserTemplates(HttpServletRequest request){
        
				AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		        Long loginId =(Long)request.getAttribute("ADMP_SESSION_LOGIN_ID");
		        Long actionId = DelegationUtil.CREATE_USER_ACTION_ID;
		        RestAPIAuthObject admpAuthObject = (RestAPIAuthObject) request.getAttribute("ADMP_AUTH_OBJECT");
		        // domainList holds the domains authorized for the create-user action;
		        // authorizedDomainList holds every domain of the auth object.
		        ArrayList domainList = ClientAuthorizationUtil.getAuthorizedDomainList(admpAuthObject, actionId);
                ArrayList authorizedDomainList = admpAuthObject.getDomainNameList();//Domain List for authobj
		        String domainName = "";
		        // A requested domain outside the auth object's domains is replaced by the first
		        // create-user domain. For example, asking for an unknown domain yields
		        // domainList.get(0). With no parameter, the first create-user domain is used if
		        // one exists; otherwise the name stays empty.
		        if(request.getParameter("domainName") != null){
		            domainName = ADMPAPIUtil.getDomainName(request.getParameter("domainName"));
		            if(!authorizedDomainList.contains(domainName)){//checks if domainName is one of the auth object's domains
		                domainName = (String)domainList.get(0);
		            }
		        }else{
		            if(!domainList.isEmpty()){
		                domainName = (String)domainList.get(0);
		            }
		        }
                // The category id limits the list to user-creation templates; -1 and "" are passed
                // unchanged to the template lookup.
                ArrayList<Properties> templateList = FcLayoutViewHandler.getTemplateNames(loginId,FcExecuteActionConstants.userCreationTemplateCategoryId, domainName, -1, "");
                JSONObject jsonTemplateNames = new JSONObject();

                try {

                	JSONArray jsonTemplatearr = new JSONArray();
                	int size = templateList.size();

                	for(int i = 0; i<size;i++)
                	{
                		Properties prop = templateList.get(i);
                		JSONObject jsontemplate = new JSONObject();
                		String layoutName = prop.getProperty("LAYOUT_NAME");
                		jsontemplate.put("TEMPLATE_NAME", layoutName);
                		// The layout name doubles as a resource key, so the display name is its
                		// localized text.
                		jsontemplate.put("TEMPLATE_DISPLAY_NAME", rb.getString(layoutName));
                		jsontemplate.put("TEMPLATE_ID", prop.get("LAYOUT_ID"));
                		jsontemplate.put("IS_DEFAULT", prop.get("IS_DEFAULT_LAYOUT"));
                		jsonTemplatearr.put(jsontemplate);
                	}
                	jsonTemplateNames.put("TemplateList", jsonTemplatearr);
                    jsonTemplateNames.put("domainName",domainName);    
                    jsonTemplateNames.put("admpAuthobject", admpAuthObject.toJSONStringForMobile());

                }catch (Exception e) {
                        e.printStackTrace();
                }
                return jsonTemplateNames.toString();
	}

	/**
	 * Builds the filled create-user form for a template. It parses templateId as a Long, so a
	 * missing or non-numeric id throws. A new FcExecuteFormBean and the login id are placed in the
	 * session first. The bean is then initialized, its layout loaded into a form data container,
	 * field values pushed to attributes, LDAP values derived with the naming format applied, and
	 * the result copied back to the bean. Returns the serialized layout and the mailbox server
	 * list of the bean's domain.
	 */
	public static String getTemplateLayout (HttpServletRequest request) throws Exception
	{
        AdventNetResourceBundle adventNetResourceBundle = null;
        adventNetResourceBundle=ResourceBundleMgr.getInstance().getBundle(request);
        Long layoutId = Long.parseLong(request.getParameter("templateId"));
        HttpSession session=request.getSession();
        FcExecuteFormBean fcExecuteFormBean= new FcExecuteFormBean();
        session.setAttribute("FcExecuteFormBean",fcExecuteFormBean);
        session.setAttribute("ADMP_SESSION_LOGIN_ID",request.getAttribute("ADMP_SESSION_LOGIN_ID"));
        fcExecuteFormBean.initForExecution(request,layoutId,ADMPAPIUtil.getDomainName(request.getParameter("domainName")), false);
        Long loginId = (Long)request.getAttribute("ADMP_SESSION_LOGIN_ID");
        // Setting the selected IAM apps on the layout must follow initForExecution, which produced
        // the layout.
        fcExecuteFormBean.getExecuteFormLayout().setSelectedIamApps(fcExecuteFormBean.getIamApps(),null);
        FcFormDataContainer fcFormDataContainer=new FcFormDataContainer();
        fcFormDataContainer.init(fcExecuteFormBean.getExecuteFormLayout());
        // The management handler is chosen by the template category of the initialized bean.
        IMgmtHandler iMgmtHandler = FcExecuteFormFlow.getMgmtHandlerInstance(fcExecuteFormBean.getTemplateCategoryId());
        iMgmtHandler.updateFieldValuesToAttributes(fcFormDataContainer);
        Properties prop = new Properties(); 
        // Domain name and DNS name are passed to getLdapVsValues as properties, and its output is
        // the input for applyNamingFormat.
        prop.put("domainName", fcExecuteFormBean.getDomainName());
        prop.put("domainDNSName", fcExecuteFormBean.getDomainDNSName());
        Properties ldapVsValueProps=iMgmtHandler.getLdapVsValues(fcFormDataContainer,prop);
        FcExecuteFormFlow.applyNamingFormat(ldapVsValueProps,fcExecuteFormBean.getNamingFormatFields(),fcFormDataContainer,fcExecuteFormBean.getUserData());
        fcExecuteFormBean.setToClientData(fcFormDataContainer);
        
        FcLayout fc = fcExecuteFormBean.getExecuteFormLayout();
        JSONArray mailBoxServerDetails = FcLayoutViewHandler.getMailBoxServerDetailsList(fcExecuteFormBean.getDomainName());
        JSONObject result = new JSONObject();
        result.put("layoutData" , fc.serializeToJsonString());//FormData
        result.put("mailBoxServerDetails", mailBoxServerDetails);
        return result.toString();
        
	}

	
	/**
	 * Delegates to FcExecuteFormAction; on any exception the trace is printed and an empty string
	 * is returned.
	 */
	public static String getNamingFormatValues(HttpServletRequest request)
	{
		
		String formattedNameJSONString = ""; 
		try {
			 formattedNameJSONString = FcExecuteFormAction.getFormattedNameJSONString(request);
		} catch (JSONException e) {
			
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return formattedNameJSONString;
	}

   /**
    * Builds the root of the OU tree for a domain as JSON. It also stores the login id, the auth
    * object and the tree model in the session, where expandContainer later reads them. Any
    * exception is printed and null is returned.
    */
   public static String getOuList(HttpServletRequest request)
    {
        String output = null;
        AdventNetResourceBundle rb=null;
        try
        {
        	Long loginId =   (Long)request.getAttribute("ADMP_SESSION_LOGIN_ID");
            HttpSession session=request.getSession();
            session.setAttribute("ADMP_SESSION_LOGIN_ID",request.getAttribute("ADMP_SESSION_LOGIN_ID"));
            session.setAttribute("ADMP_AUTH_OBJECT",request.getAttribute("ADMP_AUTH_OBJECT"));
            String nodeClicked = request.getParameter("container");
            rb=ResourceBundleMgr.getInstance().getBundle(request.getLocale());
            String domainName = ADMPAPIUtil.getDomainName(request.getParameter("domainName"));
            // Without a domainName parameter, the session's selected domain is used and its
            // DOMAIN_NAME fills domainName. Otherwise the configured values of the named domain
            // are loaded.
            Properties selectedDomain=null;
            if(domainName==null)
            {
            	selectedDomain = HDTDomainHandler.getSelectedDomain(loginId);
                domainName = selectedDomain.getProperty("DOMAIN_NAME");
            }
            else
            {
            	selectedDomain = HDTDomainHandler.getConfiguredValues(domainName, loginId);
            }
            
            ArrayList ouList = null;
            ouList = ClientAuthorizationUtil.getAuthorizedOUList(request, domainName);
            // The clicked container is added to the authorized OU list only if that list is
            // non-empty and already authorizes the container.
            if(nodeClicked != null && !ouList.isEmpty() && ClientAuthorizationUtil.isAuthorizedObject(nodeClicked, ouList)){
                ouList.add(nodeClicked);
            }
               
            DirectoryObject object= DirectoryObjectUtil.getDirectoryObject(selectedDomain.getProperty("DOMAIN_NAME"),loginId,selectedDomain.getProperty("DEFAULT_NAMING_CONTEXT"),ouList);

            DirectoryObjectTreeModel model=new DirectoryObjectTreeModel(object);
            DirectoryObjectTreeNode root=model.rootNode;
            TreeObject treeObj=(TreeObject)root.getUserObject();
            // With expandOU false, config drops leaf objects such as users and groups at the top
            // level, so only containers are shown under the root.
            JSONObject obbj = config(treeObj, false);
            output = obbj.toString();
            // rootPath is exposed as a request attribute; the model kept in the session under
            // TreeModel is the one expandContainer works on.
            request.setAttribute("rootPath", selectedDomain.getProperty("DEFAULT_NAMING_CONTEXT"));
            session.setAttribute("TreeModel", model);
            
        } catch(Exception e){e.printStackTrace();}
        
        return output;
    }    

 /**
  * Expands one container of the tree built by getOuList and returns it as JSON. It relies on that
  * call having stored the login id and the tree model in the same session. Any exception,
  * including a missing model, is printed and null is returned.
  */
 public static String expandContainer(HttpServletRequest request)
    {
        String output = null;
        HttpSession session=request.getSession();
        Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
        try
        {
        	// showContainerOnly is fixed to true, so the child filter always holds
        	// organizationalUnit and container.
        	boolean showContainerOnly = true;
        	String domainName = ADMPAPIUtil.getDomainName(request.getParameter("domainName"));
        	
        	String nodeClicked = request.getParameter("nodeClicked");
        	String modelName = "TreeModel";
        	
        	Properties selectedDomain = HDTDomainHandler.getConfiguredValues(domainName, loginId);
        	String rootPath = selectedDomain.getProperty("DEFAULT_NAMING_CONTEXT"); 

        	DirectoryObjectTreeModel model = (DirectoryObjectTreeModel)session.getAttribute(modelName);
        	DirectoryObject object=  (DirectoryObject)((DirectoryObjectTreeNode)model.getRoot()).getUserObject();
        	ArrayList<String> filter = new ArrayList<String>();
        	if(showContainerOnly){
        	    filter.add("organizationalUnit");
        	    filter.add("container");
        	}
        	// With OU-based delegation turned on, child loading is limited by the OUs delegated to
        	// the caller for the single-user creation action; otherwise the map stays null.
        	Boolean isOUBasedDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));

        	HashMap ouAndExcludeMap = null;
        	if(isOUBasedDelegation){	
        		ouAndExcludeMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(selectedDomain.getProperty("DOMAIN_NAME"), DelegationUtil.CREATE_SINLGLE_USER_ACTION_ID,(ADMPAuthObject) request.getAttribute("ADMP_AUTH_OBJECT"));
        	}
               // Children are loaded only when the clicked DN contains the naming context after
               // its first character. For example, "OU=Sales,DC=corp,DC=local" against root
               // "DC=corp,DC=local" gives index 9, so the node is fetched and the session model is
               // replaced. Clicking the root itself gives 0 and skips the fetch.
               int index = nodeClicked.indexOf(rootPath);
               if(index > 0)
               {
                   DirectoryObjectUtil.getDirectoryObject(object,nodeClicked,selectedDomain, loginId, filter, showContainerOnly, ouAndExcludeMap);
            		DirectoryObjectTreeModel newModel=new DirectoryObjectTreeModel(object);
            		session.setAttribute(modelName,newModel);
               }
                // The clicked node is then looked up through the session model named TreeModel,
                // and that subtree is rendered with expandOU true, so all of its children are
                // kept.
                object = DirectoryObjectUtil.getDirectoryObject(nodeClicked,request,modelName);
                model=new DirectoryObjectTreeModel(object);
                DirectoryObjectTreeNode root=model.rootNode;
                TreeObject treeObj=(TreeObject)root.getUserObject();
                JSONObject obbj = config(treeObj, true);
                output = obbj.toString();
           
        } catch(Exception e){e.printStackTrace();}
        
        return output;
    }

	  
/**
 * Converts a tree node to JSON recursively with DISPLAY_NAME, ID, CHILD and IS_LEAF. When expandOU
 * is false, direct children whose icon marks a user, group, computer, contact, public folder or
 * shared folder are skipped. Every recursive call passes true, so this filter only ever applies to
 * the first level below the node given.
 */
public static JSONObject config(TreeObject treeObj , boolean expandOU) throws Exception
{
    JSONObject obj = new JSONObject();
    obj.put("DISPLAY_NAME", treeObj.getName());
    obj.put("ID", treeObj.getID());
    JSONArray arrr = new JSONArray();
    for(int g = 0 ; g < treeObj.getChildObjectList().size() ; g++)
    {
   	 String imageIcon = ((TreeObject)treeObj.getChildObjectList().get(g)).getImageIcon();
   	if( ((imageIcon.equals("images/user_ad.gif") ) || (imageIcon.equals("images/group_ad.gif")) || (imageIcon.equals("images/computer_ad.gif")) || (imageIcon.equals("images/contact_ad.gif")) || (imageIcon.equals("images/publicfolder_ad.gif")) || (imageIcon.equals("images/sharedfolder.gif")) ) && (expandOU == false))
	{
	continue;
	}
	
	else 
	{
    arrr.put(config((TreeObject)treeObj.getChildObjectList().get(g), true));
	}
    }
    obj.put("CHILD", arrr);
    obj.put("IS_LEAF",treeObj.isLeaf());  
    return obj;
}


       
	/**
	 * Returns one page of manager candidates from a fixed selection popup. FROM_INDEX and RANGE
	 * must be integers, or parsing throws. The end index is inclusive: FROM_INDEX=1 and RANGE=25
	 * give start 1 and end 25.
	 */
	public static String getManagerValues(HttpServletRequest request)
	{
		int start = Integer.parseInt(request.getParameter("FROM_INDEX"));
		int range = Integer.parseInt(request.getParameter("RANGE"));
                String domainName = (request.getParameter("domainName") == null?"": ADMPAPIUtil.getDomainName(request.getParameter("domainName")));
		String searchText = (request.getParameter("searchText") == null?"":request.getParameter("searchText"));
		Long loginId =   (Long)request.getAttribute("ADMP_SESSION_LOGIN_ID");
		Long managerSelPopupId =  6L;
		PopupSelection popupSelection=PopupSingleton.getInstance().getPopupSelection(managerSelPopupId,loginId);
		PopupTabObject defaultTab=popupSelection.getDefaultPopupTab();
		PopupDataModel pdm=popupSelection.getDefaultPDM(popupSelection.getDefaultAFO(defaultTab));

		StringBuilder paramString = new StringBuilder();
		// The popup request is assembled as JSON text; domainName and searchText go through
		// JSONObject.quote so that quotes in them stay valid JSON.
		paramString.append("{\"popupId\":"+managerSelPopupId+",\"objectTypeId\":"+defaultTab.getObjectTypeId()+",\"viewModelId\":"+pdm.getViewModelId()+",\"domainName\":");
		paramString.append(JSONObject.quote(domainName));
		paramString.append(",\"popupDataModelId\":"+pdm.getPopupDataModelId()+",\"searchText\":");
		paramString.append(JSONObject.quote(searchText));

		paramString.append(",\"start\":");
		paramString.append(start);
		paramString.append(",\"end\":");
		paramString.append(start+range-1);
		paramString.append(",\"range\":");
		paramString.append(range);
		paramString.append(",\"refresh\":false,\"exchType\":\"undefined\"}");
		Integer objViewModelId = null;
		String output = null;
		try
		{
			JSONObject json = new JSONObject(paramString.toString());
			HttpSession session = request.getSession();

            TicketHandler ticketHandler = TicketHandler.getInstance();
            // The token comes from the Authorization header when present, else from the AuthToken
            // parameter. The cached ticket's login id builds the auth object placed in the popup
            // request, while the request's own login id is set on the params.
            String authToken = request.getHeader("Authorization")!=null ? request.getHeader("Authorization"): request.getParameter("AuthToken");
            Ticket authTokenObj = ticketHandler.getTicketFrmCache(authToken);
            Long loginIdd = authTokenObj.getLoginId();

            json.put("authObject",new RestAPIAuthObject(loginIdd, request));

			PopupReqParams popupReqParams = new PopupReqParams(json);
			popupReqParams.setLoginId(loginId);
			popupReqParams.setSessionId(session.getId());
			popupReqParams.setRb(ResourceBundleMgr.getInstance().getBundle(request));
			objViewModelId = popupReqParams.getViewModelId();
			PopupTableDataModel iDataModel=(PopupTableDataModel)PopupManager.getDataModel(popupReqParams);
			JSONObject result = new JSONObject ();
			result.put ("MANAGER_COUNT", iDataModel.getTotalResultCount());
			JSONArray arr = new JSONArray();
			// Columns 0, 2, 3 and 4 of each row give the distinguished name, display name,
			// location and object class; column 1 is not returned.
			for (int j = 0; j < iDataModel.getTableData().size(); j++) {
				JSONObject obj = new JSONObject ();
				obj.put ("DISTINGUISHED_NAME", (String)iDataModel.getValueAt(j, 0));
				obj.put ("DISPLAY_NAME", (String)iDataModel.getValueAt(j, 2));
				obj.put ("LOCATION", (String)iDataModel.getValueAt(j, 3));
				obj.put ("OBJECT_CLASS", (String)iDataModel.getValueAt(j, 4));
				arr.put (obj);
			}
			result.put ("MANAGER_LIST", arr);
			output = result.toString ();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return output;
	}

	/**
	 * Returns the groups available in a fixed group-selection popup as an array of VALUE,
	 * groupType and LABEL objects. The domain falls back to "" when absent, and a JSON failure is
	 * printed with null returned.
	 */
	public static String getGroupValues(HttpServletRequest request)
	{
		String domainName = (request.getParameter("domainName") == null?"": ADMPAPIUtil.getDomainName(request.getParameter("domainName")));

		StringBuilder paramString = new StringBuilder();
		paramString.append("{\"popupId\":51,\"objectTypeId\":7,\"viewModelId\":12,\"domainName\":");
		paramString.append(JSONObject.quote(domainName));
		paramString.append(",\"popupDataModelId\":34,\"exchType\":\"undefined\",\"inputParams\":{\"showPrimaryGroup\":\"true\",\"defaultGroupRID\":\"513\"}}");

		Integer objViewModelId = null;
		String output = null;
		try
		{
			JSONObject json = new JSONObject(paramString.toString());
			PopupReqParams popupReqParams = new PopupReqParams(json);
			HttpSession session = request.getSession();
        		Long loginId =   (Long)request.getAttribute("ADMP_SESSION_LOGIN_ID");
			popupReqParams.setLoginId(loginId);
			popupReqParams.setSessionId(session.getId());
			objViewModelId = popupReqParams.getViewModelId();
			PopupAddRemoveDataModel iDataModel=(PopupAddRemoveDataModel)PopupManager.getDataModel(popupReqParams);
        		JSONArray arr = new JSONArray();
        		ArrayList availableList = iDataModel.getAvailableColumnList();
        		for(int index =0; index < availableList.size(); index++)
        		{
                	JSONObject obj = new JSONObject();
                	HashMap map = (HashMap) availableList.get(index);
                	// VALUE is converted with toString, so every available entry must carry a
                	// non-null VALUE.
                	obj.put("VALUE",map.get("VALUE").toString());
                	obj.put("groupType",map.get("groupType"));
                	obj.put("LABEL",map.get("LABEL"));
                	arr.put(obj);
        		}

		output = arr.toString ();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return output;
	}

        /**
         * Unlike most actions, the auth object is copied into the session before the authorization
         * check. No object type or input records are set here before the listener commits.
         */
        public static String createUser(HttpServletRequest request) throws  Exception{
		Long loginId =  (Long)request.getAttribute("ADMP_SESSION_LOGIN_ID");
		JSONArray jsonArray = new JSONArray();
		MCreateSingleUserCommitListener mobile = null;
                mobile = new MCreateSingleUserCommitListener(request);
                HttpSession session=request.getSession();
                ADMPAuthObject admpAuthObject = (ADMPAuthObject)request.getAttribute("ADMP_AUTH_OBJECT");
                session.setAttribute("ADMP_AUTH_OBJECT",admpAuthObject);

		if (!mobile.checkAuthorization()) {
			mobile.fillResultFormat();
			jsonArray = mobile.getFormattedResult();
			return jsonArray.toString();
		}
		mobile.commitMobileRequest();
		jsonArray = mobile.getFormattedResult();
		return jsonArray.toString();
	}

	/**
	 * Authorization and commit go straight through the bulk-create listener, with no object type
	 * or input record step.
	 */
	public static String createBulkUser(HttpServletRequest request) throws Exception{
		JSONArray jsonArray = new JSONArray();
		MCreateBulkUserCommitListener mobile = null;
		mobile = new MCreateBulkUserCommitListener(request);
		if (!mobile.checkAuthorization()) {
			mobile.fillResultFormat();
			jsonArray = mobile.getFormattedResult();
			return jsonArray.toString();
		}
		mobile.commitMobileRequest();
		jsonArray = mobile.getFormattedResult();
		return jsonArray.toString();
	}

	/**
	 * Same flow as createBulkUser, using the bulk-modify listener.
	 */
	public static String modifyBulkUser(HttpServletRequest request) throws Exception {
		JSONArray jsonArray = new JSONArray();
		MModifyBulkUserCommitListener mobile = null;
		mobile = new MModifyBulkUserCommitListener(request);
		if (!mobile.checkAuthorization()) {
			mobile.fillResultFormat();
			jsonArray = mobile.getFormattedResult();
			return jsonArray.toString();
		}
		mobile.commitMobileRequest();
		jsonArray = mobile.getFormattedResult();
		return jsonArray.toString();
	}

	/**
	 * Reuses the bulk-modify listener, with the action name ModifyUserAttribs set before the
	 * authorization check.
	 */
	public static String modifyUser(HttpServletRequest request) throws Exception {
		JSONArray jsonArray = new JSONArray();
		MModifyBulkUserCommitListener mobile = null;
		mobile = new MModifyBulkUserCommitListener(request);
		mobile.setActionName("ModifyUserAttribs");
		if (!mobile.checkAuthorization()) {
			mobile.fillResultFormat();
			jsonArray = mobile.getFormattedResult();
			return jsonArray.toString();
		}
		mobile.commitMobileRequest();
		jsonArray = mobile.getFormattedResult();
		return jsonArray.toString();
	}

	/**
	 * The listener both reads the request and produces the JSON string itself.
	 */
	public static String getNamingFormat(HttpServletRequest request) throws Exception {		
		MGetNamingFormatCommitListener nfListener = new MGetNamingFormatCommitListener(request);
		String resultStr = nfListener.commitMobileRequest(request);
		
		
		return  resultStr;
	}

	/**
	 * Lists the DEPT organization attribute options, localized with the default locale, under the
	 * key "departments". On any exception the trace is printed and the object is returned with
	 * whatever was added, possibly empty.
	 */
	public static JSONObject getDepartmentList() {		
		JSONObject deptList = new JSONObject();
		JSONArray deptArr = new JSONArray();
		FcOrgAttribute fcOrgAttribute=new FcOrgAttribute();
		try {
		Locale locale=I18NUtil.getDefultLocale();
		AdventNetResourceBundle rb=new AdventNetResourceBundle(locale);
		ArrayList<FcOption> fcOptionList = fcOrgAttribute.getOrgAttributes("DEPT", rb,null);
		JSONObject fcOptJson = null;
		for(FcOption fcOption : fcOptionList) {
			fcOptJson = fcOption.serializeToJSONObject();
			deptArr.put(fcOptJson);
		}
		deptList.put("departments", deptArr);
		}catch(Exception e) {
			e.printStackTrace();
		}
		return  deptList;
	}
	
	
	
	/**
	 * Uses the bulk-modify listener with action name ModifySharedMailbox. After authorization it
	 * runs addMailboxPermissionsForUser instead of commitMobileRequest.
	 */
	public static String addMailboxPermissions(HttpServletRequest request) throws Exception {
		JSONArray jsonArray = new JSONArray();
		MModifyBulkUserCommitListener mobile = null;
		mobile = new MModifyBulkUserCommitListener(request);
		mobile.setActionName("ModifySharedMailbox");
		if (!mobile.checkAuthorization()) {
			mobile.fillResultFormat();
			jsonArray = mobile.getFormattedResult();
			return jsonArray.toString();
		}
		mobile.addMailboxPermissionsForUser();
		jsonArray = mobile.getFormattedResult();
		return jsonArray.toString();
	}


	/**
	 * Same listener sequence as resetPwd, using the department listener.
	 */
	public static String modifyDepartment(HttpServletRequest request) throws Exception {
		JSONArray jsonArray = new JSONArray();
		MModifyDepartmentCommitListener mobile = null;
		mobile = new MModifyDepartmentCommitListener(request);
		mobile.setObjectType("user");
		mobile.getInputRecords();
		if (!mobile.checkAuthorization()) {
			mobile.fillResultFormat();
			jsonArray = mobile.getFormattedResult();
			return jsonArray.toString();
		}
		mobile.commitMobileRequest();
		jsonArray = mobile.getFormattedResult();
		return jsonArray.toString();
	}

	/**
	 * Same listener sequence as resetPwd, using the manager listener.
	 */
	public static String modifyManager(HttpServletRequest request) throws Exception {
		JSONArray jsonArray = new JSONArray();
		MModifyManagerCommitListener mobile = null;
		mobile = new MModifyManagerCommitListener(request);
		mobile.setObjectType("user");
		mobile.getInputRecords();
		if (!mobile.checkAuthorization()) {
			mobile.fillResultFormat();
			jsonArray = mobile.getFormattedResult();
			return jsonArray.toString();
		}
		mobile.commitMobileRequest();
		jsonArray = mobile.getFormattedResult();
		return jsonArray.toString();
	}
	
	
}
