/*
 * Serves the Struts pages and AJAX calls that fill in and run form layouts (templates) for
 * creating and modifying directory objects, with one public handler per dispatch method. Page
 * handlers build an FcExecuteFormBean and keep it in the session: in the "objIdVsBeans" JSONObject
 * under a random UUID or the object guid, or, for bulk pages, in the "FcExecuteFormBean"
 * attribute. Later requests find the bean again through ClientUtil.getBeanFromRequest or that
 * attribute. Most handlers run the same pipeline: build an FcFormDataContainer from a layout,
 * merge the posted values into the bean's user data, copy field values to attributes, read
 * LDAP-name-to-value pairs, apply naming formats and then management rules, and store the result
 * as the bean's to-client data. submitExecuteLayout runs the category listener to act on the
 * object or raise a workflow request, then prepares a fresh bean for the next entry. onModifyClose
 * drops a bean from the session map.
 */
package com.adventnet.sym.adsm.common.webclient.layout;
import com.adventnet.sym.adsm.common.server.delegation.workflow.RequesterHandler;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutAuth;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.layout.IMgmtHandler;
import com.adventnet.sym.adsm.common.server.reports.GroupHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.LinkedAttributesUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.delegation.workflow.SelfRequesterUtil;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutConstants;
import com.adventnet.sym.adsm.common.server.layout.IMgmtListener;
import com.adventnet.sym.adsm.common.server.util.GroupModificationUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUserHandler;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import java.util.HashMap;
import com.adventnet.sym.adsm.common.server.layout.FcLayout;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import java.util.Enumeration;
import org.json.JSONArray;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcDefaultLayoutHandler;
import com.adventnet.sym.adsm.common.server.layout.FcIamApp;
import com.adventnet.sym.adsm.common.server.layout.behaviour.WorkflowBehaviour;
import com.adventnet.sym.adsm.common.server.layout.rule.MgmtRuleHandler;
import com.adventnet.sym.adsm.common.webclient.admin.AdminUtil;
import java.io.PrintWriter;
import com.adventnet.sym.adsm.common.server.layout.FcTemplateAuthorization;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import org.json.JSONException;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutTab;
import java.io.ByteArrayOutputStream;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.sym.adsm.common.server.security.ADMPEncoder;
import java.util.Map;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import com.adventnet.sym.adsm.common.server.ForestHandler;
import com.adventnet.sym.adsm.common.server.layout.CopyObjectUtil;
import java.util.Arrays;
import com.adventnet.sym.adsm.common.server.layout.FcRecipientFilterUtil;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import java.util.LinkedHashMap;
import java.util.List;
import com.adventnet.sym.adsm.common.server.layout.rule.MgmtRuleGroup;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.server.peergroup.ClusterHandler;
import com.adventnet.sym.adsm.common.server.peergroup.MLPeerConstants;
import com.adventnet.sym.adsm.common.server.peergroup.PeerInfoCache;
import com.adventnet.sym.adsm.common.server.peergroup.PeerModel;
import com.adventnet.sym.adsm.common.server.notifications.ADMPNotificationHandler;
import com.adventnet.sym.adsm.common.server.metrack.METrackerConstantsUtil;
import com.adventnet.sym.adsm.common.server.metrack.ModuleFeatureCountsHandler;

public class FcExecuteFormAction extends DispatchAction {

    /**
     * Shared instance handed out by getInstance. It is volatile so a thread that sees a non-null
     * value also sees a fully constructed object, which the double-checked locking below depends
     * on.
     */
    private static volatile FcExecuteFormAction instance = null;
    
    /**
     * Double-checked locking. The first null test skips the lock once the instance exists, and the
     * second test inside the lock stops two threads that both saw null from each creating their
     * own instance.
     */
    public static FcExecuteFormAction getInstance(){
        if(instance == null) {
            synchronized (FcExecuteFormAction.class) {
                if(instance == null) {
                    instance = new FcExecuteFormAction();
                }
            }
        }
        return instance;
    }

    /**
     * Every handler logs through the shared logger named "FcLogger", so log lines from these pages
     * appear with the rest of the layout code.
     */
    private Logger log = Logger.getLogger("FcLogger");

    /** Entry point (init) of this Action
     *  @param mapping The ActionMapping used to select this instance.
     *  @param form The optional ActionForm bean for this request (if any).
     *  @param request The HTTP request we are processing.
     *  @param response The HTTP response we are creating.
     *  @return Action Forward depending upon current operation.
     *
     **/  
    public ActionForward init(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response){

        // When no templateCategoryId parameter is sent, the default category constant is used as a
        // string. The value is copied into request attributes for the forwarded page and parsed as
        // a Long below.
        String templateCategoryId = (request.getParameter("templateCategoryId") != null) ? request.getParameter("templateCategoryId") : FcExecuteActionConstants.defaultTemplateCategoryId.toString();
        // operation is read without a null check and compared below to choose between the bulk,
        // copy and plain layout pages.
        String operation = request.getParameter("operation");
        request.setAttribute("templateCategoryId", templateCategoryId);
        request.setAttribute("operation", operation);

        String mode = request.getParameter("mode");
        String isSelfRequest = request.getParameter("isSelfRequest");
        request.setAttribute("mode", mode);
        request.setAttribute("isSelfRequest", isSelfRequest);
        // reInitLayout is passed to the page unchanged. bulkMgmtPage reads a parameter of the same
        // name to decide whether to rebuild its session bean.
        request.setAttribute("reInitLayout", request.getParameter("reInitLayout"));

        HttpSession session = request.getSession();
        ADMPAuthObject admpAuthObj = (ADMPAuthObject)session.getAttribute("ADMP_AUTH_OBJECT");
        // Only workflow-mode requests that are not self requests are checked here. They pass when
        // the category's workflow action id appears in the workflow action list of any domain of
        // the session's auth object, and otherwise get the 403 page. Self requests and normal mode
        // skip this gate.
        if("workflow".equalsIgnoreCase(mode) && !"true".equalsIgnoreCase(isSelfRequest) && !FcExecuteFormAction.isWFActionAuthorized(templateCategoryId, false, admpAuthObj))
        {
            return new ActionForward("/403Error.do");
        }
        
        // A numeric guid is an identifier that still has to become an object GUID, except for the
        // O365 distribution group modification category, which keeps the numeric value. An
        // explicit OBJECT_GUID parameter wins; otherwise LinkedAttributesUtil maps the number
        // using the category. A non-numeric guid is passed on unchanged.
        String guid = request.getParameter("guid");
        if(guid != null && NumberUtils.isNumber(guid) && !(templateCategoryId.equals(FcExecuteActionConstants.o365DistGroupModificationTemplateCategoryId.toString()))){
            if(request.getParameter("OBJECT_GUID") != null){
                guid = request.getParameter("OBJECT_GUID");
            }else{
                guid = LinkedAttributesUtil.getGuidForUVH(guid, templateCategoryId);
            }
        }
        request.setAttribute("guid", guid);
        request.setAttribute("domainName", request.getParameter("domainName"));

        // Forwards are chosen in this order: modify categories first, then the bulkMgmt operation,
        // then copyObject, then the plain layout page. A non-numeric templateCategoryId makes
        // Long.valueOf throw here, and this method does not catch it.
        if(FcLayoutUtil.isModifyObjectCategory(Long.valueOf(templateCategoryId))){
            return mapping.findForward("singleModifyLayoutPage");
        }
        if(operation.equalsIgnoreCase("bulkMgmt")){
            return mapping.findForward("singleModifyLayoutPage");
        }
        if(operation.equalsIgnoreCase("copyObject")){
            return mapping.findForward("copyObjectPage");
        }
        return mapping.findForward("layoutPage");

    }

    /** Prepares and renders the template execution page.
     *  @param mapping The ActionMapping used to select this instance.
     *  @param form The optional ActionForm bean for this request (if any).
     *  @param request The HTTP request we are processing.
     *  @param response The HTTP response we are creating.
     *  @return Action Forward depending upon current operation.
     *
     **/
    public ActionForward templateExecution(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    {
        // Builds the first render of a create-style layout page: registers a new bean, fills a
        // data container from its layout and prepares the template chooser attributes.
        log.log(Level.INFO," Template Execution page started");
        try{
            HttpSession session = request.getSession();
            Locale locale = request.getLocale();
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
            FcExecuteFormBean fcExecuteFormBean = new FcExecuteFormBean();
            
            // Session-wide map from a page id to a holder object with one "FcExecuteFormBean"
            // entry. It is created on first use, and each open page then keeps its own bean.
            JSONObject beanDetails = (JSONObject)session.getAttribute("objIdVsBeans");
            JSONObject beans = new JSONObject();
            if(beanDetails == null){
            	beanDetails = new JSONObject();
                session.setAttribute("objIdVsBeans", beanDetails);
            }
            // A fresh random id is made for every render and given to the page as the "uid"
            // attribute. submitExecuteLayout echoes a uid parameter back into the request.
            String uuid = UUID.randomUUID().toString();
            beans.put("FcExecuteFormBean", fcExecuteFormBean);
            // The bean is registered before initForExecution runs, so it stays in the session map
            // even if initialization throws; the catch at the end only prints the error.
            beanDetails.put(uuid, beans);
            
            request.setAttribute("uid", uuid);
            
            // The bean has to be initialized here because its layout, category, domain and app
            // list are read from it in every following step.
            fcExecuteFormBean.initForExecution(request, false);
            Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
            // The selected IAM apps are set on the layout before the container is built from that
            // same layout, so the container is created after the selection is in place.
            fcExecuteFormBean.getExecuteFormLayout().setSelectedIamApps(fcExecuteFormBean.getIamApps(),null);
            FcFormDataContainer fcFormDataContainer = new FcFormDataContainer();
            fcFormDataContainer.init(fcExecuteFormBean.getExecuteFormLayout());
            // The handler is chosen by template category. It converts field values to attributes
            // and extracts LDAP-name-to-value pairs for naming formats.
            IMgmtHandler iMgmtHandler = FcExecuteFormFlow.getMgmtHandlerInstance(fcExecuteFormBean.getTemplateCategoryId());
            
            // Inputs for getLdapVsValues. Properties is a Hashtable, so putting a null domain name
            // or DNS name throws NullPointerException; singleModify and getADValues test the DNS
            // name for null before adding it.
            Properties prop = new Properties();
            prop.put("domainName",fcExecuteFormBean.getDomainName());
            prop.put("domainDNSName",fcExecuteFormBean.getDomainDNSName());
            prop.put("isWorkFlowMode",fcExecuteFormBean.getIsWorkFlowMode());
            
            // REST API path. Field values stored in the session under SDP_MAPPING_FIELDS are
            // checked for authorization and written into the form. A non-null result is a
            // localized error, and the request then ends on the statusMessage page without
            // rendering the layout.
            if(request.getParameter("isRestAPI") != null && request.getParameter("isRestAPI").equals("true")){
                String errString = fillSDPRequestData(request, fcFormDataContainer, fcExecuteFormBean, prop, rb, loginId);
                if( errString != null ){
                    request.setAttribute("errorMessage", errString);
                    return mapping.findForward("statusMessage");
                }
            }
            
            // Field values are copied to attributes before the copy-object and LDAP extraction
            // steps, which read the attributes.
            iMgmtHandler.updateFieldValuesToAttributes(fcFormDataContainer);
            String objectGUID = request.getParameter("objectGUID");
            // An objectGUID parameter means the form is pre-filled by copying an existing object.
            if(objectGUID != null){
                /* To Check whether the user is authorized when login
                as unauthorized but readOnly user when Copy User */
                if(ClientAuthorizationUtil.isUnAuthButReadOnly()){
                    String userDN = RequesterHandler.getUserDNFromGUID(objectGUID, fcExecuteFormBean.getDomainName());
                    boolean isAuthorizedCopy = ClientAuthorizationUtil.isAuthorizedOU(request,fcExecuteFormBean.getDomainName(),userDN);
                    if (!isAuthorizedCopy) {
                        request.setAttribute("error", rb.getString("admp.mgmt.fileserver.perm_mgmt.permission_unauthorized"));
                        request.setAttribute("tipsMessage", rb.getString("admp.mgmt.user_mgmt.mod_single_user.text_check_whether_user_exists_in_delegated_ous"));
                    }
                }
                // The source object's values are read with isExecutionPage true and applied over
                // the current container as if they were a template. isDirectCopyObject tells the
                // page that the form was pre-filled this way.
                FcFormDataContainer copiedDataContainer = CopyObjectExecuteFlow.getCopyObjectValues(fcFormDataContainer,true,loginId,fcExecuteFormBean,objectGUID,FcExecuteFormFlow.getAuthObject(request));
                FcExecuteFormFlow.applyTemplate(fcFormDataContainer,copiedDataContainer);
                request.setAttribute("isDirectCopyObject","true");
            }
            // The LDAP name-to-value pairs feed the naming format step. Management rules are then
            // evaluated on the same container using the template, user and AD data, so they run
            // after any names have been formatted.
            Properties ldapVsValueProps = iMgmtHandler.getLdapVsValues(fcFormDataContainer,prop);
            FcExecuteFormFlow.applyNamingFormat(ldapVsValueProps,fcExecuteFormBean.getNamingFormatFields(),fcFormDataContainer,fcExecuteFormBean.getUserData());
            MgmtRuleFlow.applyMgmtRulesInLayout(fcExecuteFormBean.getExecuteFormLayout().getLayoutId(),fcFormDataContainer,rb,fcExecuteFormBean.getTemplateData(),fcExecuteFormBean.getUserData(),fcExecuteFormBean.getADData());
            // The container becomes the bean's to-client data. Later handlers pass it to
            // updateUserData as the baseline against which the client's posted layout is compared.
            fcExecuteFormBean.setToClientData(fcFormDataContainer);
            // The default layout id is resolved for this login, category, domain and mode. Its
            // display name is then looked up in the template list loaded below.
            Long defaultLayoutId = FcExecuteFormFlow.getDefaultLayoutId(loginId,fcExecuteFormBean.getTemplateCategoryId(),fcExecuteFormBean.getDomainName(),fcExecuteFormBean.getIsWorkFlowMode(),fcExecuteFormBean.getIsSelfRequest());
            
            ArrayList<Properties> list=null;
            // Workflow mode lists only the templates allowed for workflow, and that list also
            // depends on self-request. Otherwise all templates of the category are listed, with
            // start index -1 and empty search text.
            if(fcExecuteFormBean.getIsWorkFlowMode())
                list = FcLayoutViewHandler.getTemplateNamesForWorkflow(loginId,fcExecuteFormBean.getTemplateCategoryId(),fcExecuteFormBean.getDomainName(),fcExecuteFormBean.getIsSelfRequest());
            else
                list = FcLayoutViewHandler.getTemplateNames(loginId,fcExecuteFormBean.getTemplateCategoryId(),fcExecuteFormBean.getDomainName(), -1, "");
            String selectedLayoutName = FcLayoutUtil.getLayoutName(list,defaultLayoutId);

            request.setAttribute("selectedDomainName", fcExecuteFormBean.getDomainName());
            request.setAttribute("selectedTemplateId", defaultLayoutId.toString());
            request.setAttribute("selectedTemplateName", selectedLayoutName);
            // The page receives the number of available templates alongside the selected
            // template's id and name.
            request.setAttribute("templateListSize", list.size());
            log.log(Level.INFO," Template Execution page finished");
        }catch(Exception e){
            // Any failure is only printed. The renderLayout forward is still returned, so the page
            // renders with whatever attributes were set before the failure.
            e.printStackTrace();
        }
        return mapping.findForward("renderLayout");
    }

    /**
     * Checks rows of imported values against the login's delegation and returns null when every
     * check passes, or the localized message of the first failure. Each Vector in list is one row
     * aligned by index with headerVector. The checks run in order: OU names, conversion of names
     * to DNs, memberOf groups, then manager users. Any exception returns the generic
     * permission-unauthorized message.
     */
    public String checkAttributesAuthorization(ArrayList<Vector> list, Vector headerVector, String domainName, Long loginId, AdventNetResourceBundle rb ){
        try {
            int headerIndex = -1;
            // getLdapNameIndex returns -1 when the column is absent, and each check is skipped for
            // a missing column.
            headerIndex = FcExecuteFormFlow.getLdapNameIndex(headerVector, "OUName");
            if( headerIndex != -1 ){
                ArrayList ouList = HelpdeskUtil.getOUList(domainName,loginId);
                // A null or empty OU list skips the OU check completely, so rows then pass this
                // step whatever OU they name.
                if((ouList != null)&&(ouList.size()>0))
                {
                    // The domain's default naming context is passed along so OU names in the rows
                    // can be matched against the delegated OU list.
                    String defaultDomainNamingContext = DomainUtil.getDefaultNamingContext(domainName);
                    // The result holds isAllOusAuthorized and, on failure, the ouName that failed,
                    // which is inserted into the message.
                    JSONObject OUNameAuthorizationDetails = FcLayoutAuth.isAuthorizedOUNames(headerIndex, list, ouList,defaultDomainNamingContext);
                    boolean isAllOusAuthorized = OUNameAuthorizationDetails.getBoolean("isAllOusAuthorized");
                    if(!isAllOusAuthorized)
                    {
                        String ouName = OUNameAuthorizationDetails.getString("ouName");
                        return MessageFormat.format(rb.getString("admp.api.mgmt.fc_layout_error.ou_name_is_not_authorized"), ouName);
                    }
                }
            }
            // Converts name values in the rows to DNs. A null or empty result means conversion
            // failed, and the caller is told values must be given as DN or sAMAccountName.
            JSONObject statusObject = FcLayoutAuth.convertNameToDN( list, headerVector, domainName, loginId, Boolean.valueOf(true));
            if(statusObject == null || statusObject.length() == 0){
                StringBuilder msg = new StringBuilder();            
                msg.append(MessageFormat.format(rb.getString("admp.mgmt.csv_import.common.statmsg.value_must_be_specified_in_dn_format_or_samaccountname"), new Object[0]));
                return msg.toString();            
            }
            // An ERROR_KEY entry carries a resource key, and ERROR_KEY_PARAMS its format
            // arguments. The cast needs an Object[]; anything else throws ClassCastException,
            // which the catch turns into the generic unauthorized message.
            if(statusObject.has("ERROR_KEY")){
                StringBuilder msg = new StringBuilder();            
                Object[] params = (Object[]) statusObject.get("ERROR_KEY_PARAMS");
                msg.append(MessageFormat.format(rb.getString(statusObject.getString("ERROR_KEY")), params));
                return msg.toString();
            }
            // The memberOf column is checked against the groups the login may manage in this
            // domain; the first unauthorized group name is reported.
            headerIndex = FcExecuteFormFlow.getLdapNameIndex(headerVector, "memberOf");
            if( headerIndex != -1 ){
                JSONObject groupAuthorizationDetails = FcLayoutAuth.isAuthorizedGroups(headerIndex,list,loginId,domainName,false);
                boolean isAllGroupsAuthorized = groupAuthorizationDetails.getBoolean("isAllGroupsAuthorized");
                if(!isAllGroupsAuthorized)
                {
                    String groupName = groupAuthorizationDetails.getString("groupName");
                    return MessageFormat.format(rb.getString("admp.api.mgmt.fc_layout_error.group_name_is_not_authorized"),groupName);
                }
            }
            // The manager check is last, so a missing manager column means every earlier check
            // passed and the result is null.
            headerIndex = FcExecuteFormFlow.getLdapNameIndex(headerVector, "manager");
            if( headerIndex == -1 ){
                return null;
            }
            // Manager values are checked as users; the first unauthorized userName is reported.
            JSONObject userAuthorizationDetails = FcLayoutAuth.isAuthorizedUser(headerIndex, list, null, new Hashtable(),false,loginId);
            boolean isAllUsersAuthorized = userAuthorizationDetails.getBoolean("isAllUsersAuthorized");
            if(isAllUsersAuthorized){
                return null;
            }
            String memberName = userAuthorizationDetails.getString("userName");
            return MessageFormat.format(rb.getString("admp.api.mgmt.fc_layout_error.user_name_is_not_authorized"),memberName);
        } catch (Exception e) {
            e.printStackTrace();
            return rb.getString("admp.mgmt.fileserver.perm_mgmt.permission_unauthorized");
        }
    }
    
    /**
     * Fills the form from the session's SDP_MAPPING_FIELDS JSON, a map from LDAP header to value.
     * It returns null when there is nothing to map, when all values pass authorization, or when
     * any exception occurs, and the caller treats all of these as "continue". Otherwise it returns
     * the authorization message.
     */
    private String fillSDPRequestData(HttpServletRequest request, FcFormDataContainer fcFormDataContainer, FcExecuteFormBean fcExecuteFormBean, Properties prop, AdventNetResourceBundle rb, Long loginId){
    	try{
            if( request.getSession().getAttribute("SDP_MAPPING_FIELDS") == null ){
                return null;
            }
            JSONObject mappingFields = (JSONObject)request.getSession().getAttribute("SDP_MAPPING_FIELDS");
            Vector headerVector = new Vector();
            Vector valuesVector = new Vector();
            
            Iterator itr = mappingFields.keys();
            while(itr.hasNext()){
                String header = (String) itr.next();
                // The value is cast to String. A non-string JSON value throws ClassCastException,
                // which the catch turns into a null result, so the page continues without any
                // mapped data.
                String value = (String) mappingFields.get(header);
                
                // Empty values and the literal text "null" are skipped, so those headers never
                // reach the authorization check or the form.
                if( value == null || value.isEmpty() || value.equals("null") ){
                    continue;
                }
                // A memberOf value is prefixed with the DN of the domain's users group, joined by
                // ';', so the object is given both groups. The group is looked up with the admin
                // login id rather than the session login. For example, "CN=Sales,OU=G,DC=x"
                // becomes the users group DN followed by ";CN=Sales,OU=G,DC=x".
                if( header.equals("memberOf") ){
                    Properties domainUsersGroupProps = GroupHandler.getDomainUsersGroupProps(fcExecuteFormBean.getDomainName(), CommonUtil.ADMIN_LOGIN_ID);
                    String dn = domainUsersGroupProps.get("DISTINGUISHED_NAME") + ";" + value;
                    value = dn;
                }
                // Header and value are added together so their indexes stay aligned, which
                // checkAttributesAuthorization and fillUserDataFromCSV both need.
                headerVector.add(header);
                valuesVector.add(value);
            }
            // The mapped values form one row, so the bulk authorization check handles the
            // single-object case as a one-row list.
            ArrayList<Vector> list = new ArrayList<Vector>();
            list.add(valuesVector);
            String errString = checkAttributesAuthorization(list, headerVector, fcExecuteFormBean.getDomainName(), loginId, rb);
            if( errString == null ){
                // Values are written into the container and the bean's user data only after every
                // authorization check passes.
                FcBulkExecuteFormFlow.fillUserDataFromCSV(headerVector,valuesVector,fcFormDataContainer,fcExecuteFormBean.getUserData(),fcExecuteFormBean.getTemplateCategoryId(),rb, prop);
                return null;
            }
            return errString;
         }
    	catch(Exception ex){
    		ex.printStackTrace();
    		return null;
    	}
    }

    public ActionForward singleModify( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        // Collects the error text for the page; an empty string means no error is shown.
        String message = "";
        Locale locale = request.getLocale(); // To facilitate Internalization
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
        // Starts at 1 so the catch blocks can compare it even if a failure happens before the
        // bean's category is read.
        Long templateCategoryId = 1L;
        try {
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
            FcExecuteFormBean fcExecuteFormBean = new FcExecuteFormBean();
            JSONObject beanDetails = (JSONObject) session.getAttribute("objIdVsBeans");
            JSONObject beans = new JSONObject();

            // Here the bean is keyed by the object's guid parameter instead of a random id.
            // Opening the same object again replaces its entry, and onModifyClose removes it by
            // that guid.
            String guid = request.getParameter("guid");
            if (beanDetails == null) {
                beanDetails = new JSONObject();
                session.setAttribute("objIdVsBeans", beanDetails);
            }
            beans.put("FcExecuteFormBean", fcExecuteFormBean);
            beanDetails.put(guid, beans);
            request.setAttribute("uid", guid);

            // Must run before the listener and layout are read from the bean.
            fcExecuteFormBean.initForExecution(request, false);

            templateCategoryId = fcExecuteFormBean.getTemplateCategoryId();
            // The listener is given the auth object, guid, domain and login before any object data
            // is loaded, because the authorization and lookup steps below read them from it.
            IMgmtListener iMgmtListener = fcExecuteFormBean.getIMgmtListener();
            iMgmtListener.setAuthObject(authObject);
            if (guid != null) {
                iMgmtListener.setGuid(guid);
            }
            iMgmtListener.setDomainName(fcExecuteFormBean.getDomainName());

            iMgmtListener.setLoginId(loginId);
            FcFormDataContainer fcFormDataContainer = new FcFormDataContainer();
            fcFormDataContainer.init(fcExecuteFormBean.getExecuteFormLayout());

            // code part for reading the user/group templates data
            FcExecuteFormFlow.setTemplateData(fcExecuteFormBean);

            // For user and group modification, records which mail sub-tab the template selects: 0
            // for no mail, 1 for a mail-enabled group or a mailbox, 2 for a mail-enabled user.
            // When none of the three flags is true, the listener keeps its earlier value.
            if (templateCategoryId.compareTo(FcExecuteActionConstants.groupModificationTemplateCategoryId) == 0 || templateCategoryId.compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId) == 0) {
                IMgmtHandler iMgmtHandler = FcExecuteFormFlow.getMgmtHandlerInstance(templateCategoryId);
                JSONObject templateSelectedSubTabDetails = iMgmtHandler.getSelectedSubTabDetails(fcExecuteFormBean.getExecuteFormLayout(), false);

                if (templateSelectedSubTabDetails.has("noMail") && templateSelectedSubTabDetails.getBoolean("noMail")) {
                    // the selected Mail tab is "No Mail" tab, set templateSelectedSubTab = 0
                    iMgmtListener.setTemplateSelectedSubTab(0);
                } else if (templateSelectedSubTabDetails.has("mailEnabled") && templateSelectedSubTabDetails.getBoolean("mailEnabled")) {
                    // the selected Mail tab is mail enabled, set templateSelectedSubTab = 1 for groups and 2 for users
                    if (templateCategoryId.compareTo(FcExecuteActionConstants.groupModificationTemplateCategoryId) == 0) {
                        iMgmtListener.setTemplateSelectedSubTab(1);
                    } else {
                        iMgmtListener.setTemplateSelectedSubTab(2);
                    }
                } else if (templateSelectedSubTabDetails.has("mailbox") && templateSelectedSubTabDetails.getBoolean("mailbox")) {
                    // the selected Mail tab is "Mailbox", set templateSelectedSubTab = 1
                    iMgmtListener.setTemplateSelectedSubTab(1);
                }
            }

            boolean isWorkFlowMode = fcExecuteFormBean.getIsWorkFlowMode();
            iMgmtListener.setIsWorkFlowMode(isWorkFlowMode);
            // Any value of OU_BASED_DELEGATION other than "true" (ignoring case), including a
            // missing one, turns OU-based delegation off.
            Boolean isOUDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
            ArrayList authorizedOUList = new ArrayList();
            // The authorized OU list comes from one of four sources. Outside workflow with OU
            // delegation it is per action; outside workflow without it, it comes from the request.
            // In workflow a self request gets the requester's own OUs, and other requests get the
            // workflow user's OUs.
            if (isWorkFlowMode == false) {
                if (isOUDelegation == true) {
                    authorizedOUList = HelpdeskUtil.getDelegatedOUListForAction(fcExecuteFormBean.getDomainName(), fcExecuteFormBean.getActionId(), authObject);
                } else {
                    authorizedOUList = ClientAuthorizationUtil.getAuthorizedOUList(request, fcExecuteFormBean.getDomainName());
                }
            } else {
                // Getting the Authorized OU List

                // If it is Self Request, only the OU's belong to the user
                // need to be Listed, so we'll get the OU List and pass
                if (fcExecuteFormBean.getIsSelfRequest()) {
                    authorizedOUList = SelfRequesterUtil.getOuDnList(fcExecuteFormBean.getDomainName());
                } else {
                    authorizedOUList = WorkFlowUserHandler.getOUList(fcExecuteFormBean.getDomainName(), loginId);
                }
            }
            iMgmtListener.setAuthorizedOUList(authorizedOUList);
            // Getting the Included and Excluded GroupOu Lists
            if ((!fcExecuteFormBean.getIsWorkFlowMode()) && (templateCategoryId.compareTo(FcExecuteActionConstants.groupModificationTemplateCategoryId) == 0)) {
                Hashtable includeExcludeGroupOUMap;
                if (isOUDelegation == true) {
                    includeExcludeGroupOUMap = HelpdeskUtil.getIncludeExcludeGroupOUMap(loginId, fcExecuteFormBean.getDomainName(), fcExecuteFormBean.getActionId(), true, authObject);
                } else {
                    includeExcludeGroupOUMap = HelpdeskUtil.getIncludeExcludeGroupOUMap(loginId, fcExecuteFormBean.getDomainName());
                }
                iMgmtListener.setIncludeGroupOuList((ArrayList) includeExcludeGroupOUMap.get("INCLUDED_GROUPOU"));
                iMgmtListener.setExcludeGroupOuList((ArrayList) includeExcludeGroupOUMap.get("EXCLUDED_GROUPOU"));
            }

            String ouDN = null; // OU DN of the modified object, passed on to the page
            // Object data is loaded only when a guid was sent. Without one the listener's
            // authorization check below runs with no object values filled.
            if (guid != null) {
                // The LDAP names to fetch start from the listener's mandatory fields. Rule fields,
                // naming-format fields, template-mandatory fields and those on the first displayed
                // tab are then added, so a single lookup covers everything the form needs.
                ArrayList mandatoryFieldsArray = iMgmtListener.getMandatoryFields();
                FcExecuteFormFlow.addRuleFieldsLdapNames(fcExecuteFormBean, mandatoryFieldsArray);
                FcExecuteFormFlow.addNamingFormatFieldsLdapNames(fcFormDataContainer, mandatoryFieldsArray);
                FcExecuteFormFlow.addTemplateMandatoryLdapNames(fcFormDataContainer, mandatoryFieldsArray);
                FcExecuteFormFlow.addFirstDisplyTabLdapNames(fcExecuteFormBean.getExecuteFormLayout(), mandatoryFieldsArray, true, templateCategoryId);

                Properties mandatoryFieldsvaluesList = new Properties();
                // Lync attributes are taken out before the directory query; their values come from
                // the listener instead and are merged back after fillMandatoryFields.
                iMgmtListener.removeLyncAttributes(mandatoryFieldsArray);
                // An empty name list skips the query, and the value list stays empty.
                if (!mandatoryFieldsArray.isEmpty()) {
                    mandatoryFieldsvaluesList = FcExecuteFormFlow.getObjectProperties(guid, fcExecuteFormBean.getDomainName(), loginId, mandatoryFieldsArray, fcFormDataContainer);
                }

                // For O365 distribution group modification, an ERROR_MESSAGE entry in the fetched
                // values is a resource key shown as the tip, with a fixed error message.
                // Processing continues after this.
                if (templateCategoryId.compareTo(FcExecuteActionConstants.o365DistGroupModificationTemplateCategoryId) == 0
                        && mandatoryFieldsvaluesList.get("ERROR_MESSAGE") != null) {
                    message = rb.getString("admp.mgmt.office365.error.mod_o365_dist_group");
                    request.setAttribute("tipsMessage", rb.getString((String) mandatoryFieldsvaluesList.get("ERROR_MESSAGE")));
                }
                // Class.toString gives "class " plus the fully qualified name. Only that exact
                // user-modification listener class, not a subclass, gets the two-argument
                // fillMandatoryFields with false.
                boolean isModifySingleUser = iMgmtListener.getClass().toString().equalsIgnoreCase("class com.adventnet.sym.adsm.common.webclient.layout.FcUserModificationListener");
                if (isModifySingleUser) {
                    iMgmtListener.fillMandatoryFields(mandatoryFieldsvaluesList, false);
                } else {
                    iMgmtListener.fillMandatoryFields(mandatoryFieldsvaluesList);
                }
                // add the lync attribute values
                Properties lyncAttribValuesList = iMgmtListener.getLyncAttributeValues();
                if (lyncAttribValuesList != null) {
                    mandatoryFieldsvaluesList.putAll(lyncAttribValuesList);
                }

                // Fills both the form container and the bean's AD data from the fetched values, so
                // the AD data later serves as the baseline for spotting modified fields.
                iMgmtListener.fillADValues(fcFormDataContainer, fcExecuteFormBean.getADData(), mandatoryFieldsvaluesList, loginId, true);
                boolean restrictFieldsForEdit = true;
                // Fields are made read-only by restrictFieldsFromEditing, except for user and
                // group modification when the object's AD sub-tab is 0, where mail attributes stay
                // editable.
                if (templateCategoryId.compareTo(FcExecuteActionConstants.groupModificationTemplateCategoryId) == 0 || templateCategoryId.compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId) == 0) {
                    if (iMgmtListener.getSelectedSubTab() == 0) {
                        restrictFieldsForEdit = false; // don't restrict mail attributes in No Mail tab by default.
                    }
                }
                if (restrictFieldsForEdit) {
                    iMgmtListener.restrictFieldsFromEditing(fcFormDataContainer);
                }
                // With the object's values in place, the same attribute, naming-format and rule
                // pipeline as the create page runs on this container.
                IMgmtHandler iMgmtHandler = FcExecuteFormFlow.getMgmtHandlerInstance(templateCategoryId);
                iMgmtHandler.updateFieldValuesToAttributes(fcFormDataContainer);

                Properties prop = new Properties();
                prop.put("domainName", fcExecuteFormBean.getDomainName());
                // The DNS name is added only when present, since Properties rejects null values.
                if (fcExecuteFormBean.getDomainDNSName() != null) {
                    prop.put("domainDNSName", fcExecuteFormBean.getDomainDNSName());
                }
                Properties ldapVsValueProps = iMgmtHandler.getLdapVsValues(fcFormDataContainer, prop);

                //for naming-format
                FcExecuteFormFlow.applyNamingFormat(ldapVsValueProps, fcExecuteFormBean.getNamingFormatFields(), fcFormDataContainer, fcExecuteFormBean.getUserData());

                //for management-rules
                MgmtRuleFlow.applyMgmtRulesInLayout(fcExecuteFormBean.getExecuteFormLayout().getLayoutId(), fcFormDataContainer, rb, fcExecuteFormBean.getTemplateData(), fcExecuteFormBean.getUserData(), fcExecuteFormBean.getADData());

                fcExecuteFormBean.setToClientData(fcFormDataContainer);

                // Fill the authorized fields based on the object's OU
                if (fcExecuteFormBean.getIsWorkFlowMode() == false) {
                    ArrayList objectDNList = (ArrayList) mandatoryFieldsvaluesList.get("distinguishedName");
                    if (objectDNList != null) {
                        ouDN = (String) objectDNList.get(0);
                        // For OU and group modification the object's own DN is used as the OU.
                        // Other categories use the parent container derived from the DN by
                        // StrUtil.getContainerDNFromDN.
                        if (!(FcLayoutConstants.OU_MODIFY_TEMPLATE_CATEGORY_ID.equals(templateCategoryId)) && !(FcLayoutConstants.GROUP_MODIFY_TEMPLATE_CATEGORY_ID.equals(templateCategoryId))) {
                            ouDN = StrUtil.getContainerDNFromDN((String) objectDNList.get(0));
                        }

                        FcExecuteFormFlow.fillAuthorizedFields(FcExecuteFormFlow.getAuthObject(request), fcFormDataContainer, templateCategoryId, fcExecuteFormBean.getDomainName(), fcExecuteFormBean.getActionId(), null, ouDN);
                    }
                }
            }//end of if guid != null

            iMgmtListener.setIsWorkFlowMode(isWorkFlowMode);

            // A workflow self request is authorized when the login is a self requester; every
            // other case asks the listener whether the object is authorized.
            boolean isAuthorizedObject;
            if (fcExecuteFormBean.getIsWorkFlowMode() && fcExecuteFormBean.getIsSelfRequest()) {
                isAuthorizedObject = SelfRequesterUtil.isSelfRequester(loginId);
            } else {
                isAuthorizedObject = iMgmtListener.isAuthorizedObject();
            }

            // Builds a per-category error and tip for an unauthorized object. For user and group
            // modification, a read-only unauthorized login instead gets fields filled in read-only
            // mode (last argument true), the isUnAuthButReadOnly flag and a read-only notice.
            // Categories not listed here leave message empty.
            if (!isAuthorizedObject) {
                boolean isUnAuthButReadOnly = ClientAuthorizationUtil.isUnAuthButReadOnly();
                if (templateCategoryId.compareTo(FcExecuteActionConstants.contactModificationTemplateCategoryId) == 0) {
                    message = rb.getString("admp.deleg.hdt_deleg.mod_hdt.statmsg_error_in_modifying_contact_not_authorized");
                    request.setAttribute("tipsMessage", rb.getString("admp.mgmt.user_mgmt.mod_single_user.text_check_whether_contact_exists_in_delegated_ous"));
                } else if (templateCategoryId.compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId) == 0) {
                    if (isUnAuthButReadOnly) {
                        FcExecuteFormFlow.fillAuthorizedFields(ClientUtil.getAuthObject(request), fcFormDataContainer, templateCategoryId, fcExecuteFormBean.getDomainName(), fcExecuteFormBean.getActionId(), null, null, true);
                        request.setAttribute("isUnAuthButReadOnly", true);
                        message = rb.getString("admp.deleg.hdt_deleg.mod_hdt.statmsg_error_not_authorized_readonly_user");
                    } else {
                        message = rb.getString("admp.deleg.hdt_deleg.mod_hdt.statmsg_error_in_modifying_user_not_authorized");
                    }
                    request.setAttribute("tipsMessage", rb.getString("admp.mgmt.user_mgmt.mod_single_user.text_check_whether_user_exists_in_delegated_ous"));
                } else if (templateCategoryId.compareTo(FcExecuteActionConstants.groupModificationTemplateCategoryId) == 0) {
                    if (isUnAuthButReadOnly) {
                        FcExecuteFormFlow.fillAuthorizedFields(ClientUtil.getAuthObject(request), fcFormDataContainer, templateCategoryId, fcExecuteFormBean.getDomainName(), fcExecuteFormBean.getActionId(), null, null, true);
                        request.setAttribute("isUnAuthButReadOnly", true);
                        message = rb.getString("admp.deleg.hdt_deleg.mod_hdt.statmsg_error_not_authorized_readonly_group");
                    } else {
                        message = rb.getString("admp.deleg.hdt_deleg.mod_hdt.statmsg_error_in_modifying_group_not_authorized");
                    }
                    request.setAttribute("tipsMessage", rb.getString("admp.mgmt.user_mgmt.mod_single_user.text_check_whether_group_exists_in_delegated_ous"));
                } else if (templateCategoryId.compareTo(FcExecuteActionConstants.ouModificationTemplateCategoryId) == 0) {
                    message = rb.getString("admp.deleg.hdt_deleg.mod_hdt.statmsg_error_in_modifying_ou_not_authorized");
                    request.setAttribute("tipsMessage", rb.getString("admp.mgmt.user_mgmt.mod_single_user.text_check_whether_ou_exists_in_delegated_ous"));
                } else if (templateCategoryId.compareTo(FcExecuteActionConstants.computerModificationTemplateCategoryId) == 0) {
                    message = rb.getString("admp.deleg.hdt_deleg.mod_hdt.statmsg_error_in_modifying_computer_not_authorized");
                    request.setAttribute("tipsMessage", rb.getString("admp.mgmt.user_mgmt.mod_single_user.text_check_whether_computer_exists_in_delegated_ous"));
                }
            }

            // Set the included and excluded GroupOu lists again
            if ((!fcExecuteFormBean.getIsWorkFlowMode()) && (templateCategoryId.compareTo(FcExecuteActionConstants.groupModificationTemplateCategoryId) == 0)) {
                Hashtable includeExcludeGroupOUMap;
                if (isOUDelegation == true) {
                    includeExcludeGroupOUMap = HelpdeskUtil.getIncludeExcludeGroupOUMap(loginId, fcExecuteFormBean.getDomainName(), fcExecuteFormBean.getActionId(), true, authObject);
                } else {
                    includeExcludeGroupOUMap = HelpdeskUtil.getIncludeExcludeGroupOUMap(loginId, fcExecuteFormBean.getDomainName());
                }
                iMgmtListener.setIncludeGroupOuList((ArrayList) includeExcludeGroupOUMap.get("INCLUDED_GROUPOU"));

                // Setting the ExcludeOU List to iMgmtListener
                iMgmtListener.setExcludeGroupOuList((ArrayList) includeExcludeGroupOUMap.get("EXCLUDED_GROUPOU"));
            }

            //to populates the  drop-down- with list of template
            ArrayList<Properties> list = new ArrayList<Properties>();
            // Here the template list is only used for its size; the selected name comes from the
            // bean's layout rather than from a lookup in the list.
            if (!isWorkFlowMode) {
                list = FcLayoutViewHandler.getTemplateNames(loginId, fcExecuteFormBean.getTemplateCategoryId(), fcExecuteFormBean.getDomainName(), -1, "");
            } else {
                list = FcLayoutViewHandler.getTemplateNamesForWorkflow(loginId, fcExecuteFormBean.getTemplateCategoryId(), fcExecuteFormBean.getDomainName(), fcExecuteFormBean.getIsSelfRequest());
            }
            String selectedLayoutName = fcExecuteFormBean.getExecuteFormLayout().getLayoutName();
            request.setAttribute("selectedDomainName", fcExecuteFormBean.getDomainName());
            request.setAttribute("selectedTemplateId", fcExecuteFormBean.getExecuteFormLayout().getLayoutId().toString());
            request.setAttribute("selectedTemplateName", selectedLayoutName);
            request.setAttribute("templateListSize", list.size());
            if (templateCategoryId.compareTo(FcExecuteActionConstants.groupModificationTemplateCategoryId) == 0) {
                // Group modification casts the listener to FcADMgmtListener and maps its numeric
                // groupScope to the scope text shown on the page.
                Integer groupScopeInt = ((FcADMgmtListener) iMgmtListener).groupScope;
                HashMap<String, String> groupScopeAndType = GroupModificationUtil.getGroupScopeAndType(groupScopeInt.toString());
                request.setAttribute("groupScope", groupScopeAndType.get("groupScope"));
            }
            request.setAttribute("ouDN", ouDN);

        } catch (LocalizedException le) {
            le.printStackTrace();
            message = le.getMessage(rb);
            if (message != null) {
                String errorMsgKey = "";
                if (templateCategoryId.compareTo(FcExecuteActionConstants.contactModificationTemplateCategoryId) == 0) {
                    errorMsgKey = "admp.deleg.hdt_deleg.mod_hdt.statmsg_error_in_modifying_contact";
                    request.setAttribute("tipsMessage", rb.getString("admp.mgmt.user_mgmt.mod_single_user.text_check_whether_contact_exists_in_active_directory"));
                } else if (templateCategoryId.compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId) == 0) {
                    errorMsgKey = "admp.mgmt.user_mgmt.mod_sing_user.statmsg_error_in_modifying_user";
                    request.setAttribute("tipsMessage", rb.getString("admp.mgmt.user_mgmt.mod_single_user.text_check_whether_user_exists_in_active_directory"));
                } else if (templateCategoryId.compareTo(FcExecuteActionConstants.groupModificationTemplateCategoryId) == 0) {
                    errorMsgKey = "admp.deleg.hdt_deleg.mod_hdt.statmsg_error_in_modifying_group";
                    request.setAttribute("tipsMessage", rb.getString("admp.mgmt.user_mgmt.mod_single_user.text_check_whether_group_exists_in_active_directory"));
                } else if (templateCategoryId.compareTo(FcExecuteActionConstants.ouModificationTemplateCategoryId) == 0) {
                    errorMsgKey = "admp.deleg.hdt_deleg.mod_hdt.statmsg_error_in_modifying_ou";
                    request.setAttribute("tipsMessage", rb.getString("admp.deleg.hdt_deleg.mod_hdt.statmsg_error_in_modifying_ou_not_authorized"));
                } else if (templateCategoryId.compareTo(FcExecuteActionConstants.computerModificationTemplateCategoryId) == 0) {
                    errorMsgKey = "admp.deleg.hdt_deleg.mod_hdt.statmsg_error_in_modifying_computer";
                    request.setAttribute("tipsMessage", rb.getString("admp.deleg.hdt_deleg.mod_hdt.statmsg_error_in_modifying_computer_not_authorized"));
                }
                message = MessageFormat.format(rb.getString(errorMsgKey), message);
            }
        } catch (Exception e) {
            // For any other exception, its message text is used as a resource key to look up the
            // text shown.
            e.printStackTrace();
            message = e.getMessage();
            message = rb.getString(message);
        }
        // The message and the raw guid parameter are set in every case, and the modifyObject page
        // is returned whether or not loading succeeded.
        request.setAttribute("message", message);
        request.setAttribute("guid", request.getParameter("guid"));
        return mapping.findForward("modifyObject");
    }

	/**
	 * This acts as bulk execution default page.
	 * Checks if the selected domain is switched while the template category stays the same.
	 * In that case it retrieves the data which user entered from the layout which is cached,
	 * and retains the entered fields data.
	 */
	public ActionForward bulkMgmtPage(ActionMapping mapping, ActionForm form, HttpServletRequest request,HttpServletResponse response) {
		// Prepares the bulk management page, keeping its bean in the session attribute
		// "FcExecuteFormBean" rather than in the per-page map.
		log.log(Level.INFO," Bulk Mgmt page started");
		try {
			HttpSession session = request.getSession();
			Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
			FcExecuteFormBean fcExecuteFormBean = null;
			Locale locale = request.getLocale();
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
			
			// Category 0 is used when the parameter is missing; a non-numeric value throws and
			// ends in the catch below.
			Long templateCategoryId = new Long(0l);
			if(request.getParameter("templateCategoryId") != null) {
				templateCategoryId = new Long(request.getParameter("templateCategoryId"));
			}
			// Only categories in the bulk list get the rebuild-or-reuse handling below; any other
			// category always gets a fresh bean.
			if(FcExecuteActionConstants.bumTemplateCategoryIdList.contains(templateCategoryId)){
				// Rebuilding is the default. Only an explicit reInitLayout=false reuses the bean
				// already in the session.
				boolean reInitLayout = true;
				if(request.getParameter("reInitLayout") != null) {
					reInitLayout = Boolean.valueOf(request.getParameter("reInitLayout"));
				}
				// The previous bean is read before being replaced, so its domain, category and
				// entered data can still be compared.
				FcExecuteFormBean oldFormBean = (FcExecuteFormBean)session.getAttribute("FcExecuteFormBean");
				if(reInitLayout){
					fcExecuteFormBean = new FcExecuteFormBean();
					session.setAttribute("FcExecuteFormBean", fcExecuteFormBean);
					// The third argument true is used by both bulk paths that build a new bean,
					// unlike the single-object pages.
					fcExecuteFormBean.initForExecution(request,false,true);
					if(oldFormBean != null){
						String oldDomainName = oldFormBean.getDomainName();
						String newDomainName = fcExecuteFormBean.getDomainName();
						// When the domain changed but the category did not, the previous layout's
						// entries are merged into the old user data, the new domain's values are
						// applied to them, and the result is applied over a container of the new
						// layout. Domain names are compared ignoring case.
						if( (!newDomainName.equalsIgnoreCase(oldDomainName)) && (templateCategoryId.compareTo(oldFormBean.getTemplateCategoryId()) == 0) ){
							//	Retain the values of old layout
							FcFormDataContainer fromClientData = new FcFormDataContainer();
				        	fromClientData.init(oldFormBean.getExecuteFormLayout());
				        	FcFormDataContainer userData = oldFormBean.getUserData();
				        	FcExecuteFormFlow.updateUserData(templateCategoryId,fromClientData, oldFormBean.getToClientData(), userData);
				        	
				        	FcExecuteFormFlow.setDomainSpecificFieldValues(fcExecuteFormBean.getDPValues(loginId,rb),userData,fcExecuteFormBean.getDomainName(),rb,loginId,fcExecuteFormBean.getTemplateCategoryId());
				        	//	Apply the default template
				        	FcFormDataContainer fcFormDataContainer = new FcFormDataContainer();
				        	fcFormDataContainer.init(fcExecuteFormBean.getExecuteFormLayout());
				        	FcExecuteFormFlow.applyTemplate(fcFormDataContainer, userData);
						}
					}
				}else{
					// Without rebuilding, the bean already in the session is reused and only its
					// field attributes are refreshed.
					fcExecuteFormBean = (FcExecuteFormBean)session.getAttribute("FcExecuteFormBean");
					IMgmtHandler iMgmtHandler = FcExecuteFormFlow.getMgmtHandlerInstance(fcExecuteFormBean.getTemplateCategoryId());
					FcFormDataContainer fcFormDataContainer = new FcFormDataContainer();
					fcFormDataContainer.init(fcExecuteFormBean.getExecuteFormLayout());
					if(oldFormBean != null){
						String oldDomainName = oldFormBean.getDomainName();
						String newDomainName = fcExecuteFormBean.getDomainName();
						if( (!newDomainName.equalsIgnoreCase(oldDomainName)) && (templateCategoryId.compareTo(oldFormBean.getTemplateCategoryId()) == 0) ){
							 FcExecuteFormFlow.setDomainSpecificFieldValues(fcExecuteFormBean.getDPValues(loginId,rb),fcFormDataContainer,fcExecuteFormBean.getDomainName(),rb,loginId,fcExecuteFormBean.getTemplateCategoryId());
						}
					}
					iMgmtHandler.updateFieldsAttributes(fcFormDataContainer);
				}
			}else{
				fcExecuteFormBean = new FcExecuteFormBean();
				session.setAttribute("FcExecuteFormBean", fcExecuteFormBean);
				fcExecuteFormBean.initForExecution(request,false,true);
			}
			// Shared by every path: selects IAM apps on the layout, rebuilds the container, copies
			// values to attributes and applies naming formats. The user data passed is an empty
			// container, so no entered values take part here.
			fcExecuteFormBean.getExecuteFormLayout().setSelectedIamApps(fcExecuteFormBean.getIamApps(), null);
			FcFormDataContainer fcFormDataContainer = new FcFormDataContainer();
			fcFormDataContainer.init(fcExecuteFormBean.getExecuteFormLayout());
			IMgmtHandler iMgmtHandler = FcExecuteFormFlow.getMgmtHandlerInstance(fcExecuteFormBean.getTemplateCategoryId());
			iMgmtHandler.updateFieldValuesToAttributes(fcFormDataContainer);
			Properties prop = new Properties();
			prop.put("domainName",fcExecuteFormBean.getDomainName());
			Properties ldapVsValueProps = iMgmtHandler.getLdapVsValues(fcFormDataContainer,prop);
			FcExecuteFormFlow.applyNamingFormat(ldapVsValueProps,fcExecuteFormBean.getNamingFormatFields(),fcFormDataContainer,new FcFormDataContainer());
			fcExecuteFormBean.setToClientData(fcFormDataContainer);
			
			Long defaultLayoutId = FcExecuteFormFlow.getDefaultLayoutId(loginId, fcExecuteFormBean.getTemplateCategoryId(), fcExecuteFormBean.getDomainName(), fcExecuteFormBean.getIsWorkFlowMode(), fcExecuteFormBean.getIsSelfRequest());
			// The bulk page lists all non-workflow templates of the category for the chooser.
			ArrayList<Properties> list = FcLayoutViewHandler.getTemplateNames(loginId ,fcExecuteFormBean.getTemplateCategoryId(),fcExecuteFormBean.getDomainName(),-1, "");
			String selectedLayoutName = FcLayoutUtil.getLayoutName(list,defaultLayoutId);
			request.setAttribute("selectedDomainName", fcExecuteFormBean.getDomainName());
			request.setAttribute("selectedTemplateId", defaultLayoutId.toString());
			request.setAttribute("selectedTemplateName", selectedLayoutName);
			request.setAttribute("templateListSize", list.size());			
			log.log(Level.INFO," Bulk Mgmt page finished");
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return mapping.findForward("bulkMgmtPage");
	}

	/**
	* This method checks whether the logged in user had modified any of the hidden or read-only fields.
	* Discards those changes by applying the values of the default template to such fields.
	*/
	public ActionForward setLayoutDataForBulkMgmt(ActionMapping mapping, ActionForm form, HttpServletRequest request,HttpServletResponse response) {
		try {
			HttpSession session = request.getSession();
			Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
			Locale locale = request.getLocale();
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
			FcExecuteFormBean fcExecuteFormBean = (FcExecuteFormBean)session.getAttribute("FcExecuteFormBean");
			
			// The category from the request is only used when a new bean has to be created.
			Long templateCategoryId = new Long(request.getParameter("templateCategoryId"));
			String jsonString = request.getParameter("FcExecuteLayout");
	        // The layout is rebuilt from the JSON the client posts in FcExecuteLayout.
	        JSONObject fcLayoutJsonObj = new JSONObject(jsonString);
	        FcLayout executeLayout= new FcLayout();
	        executeLayout.init(fcLayoutJsonObj);
	        // A missing session bean is created and stored, so this request also works when no
	        // bulk page prepared one.
	        if(fcExecuteFormBean == null){
	    		fcExecuteFormBean = new FcExecuteFormBean();
	    		session.setAttribute("FcExecuteFormBean", fcExecuteFormBean);
	    		fcExecuteFormBean.setTemplateCategoryId(templateCategoryId);
	        }
	        
	        // The bean's layout is replaced by the client's before the default template is loaded
	        // for comparison.
	        fcExecuteFormBean.setExecuteFormLayout(executeLayout);
	        // The default layout for the category and domain is loaded in non-workflow mode and
	        // used as the source of hidden and read-only values.
	        Long templateLayoutId = FcExecuteFormFlow.getDefaultLayoutId(loginId, fcExecuteFormBean.getTemplateCategoryId(), fcExecuteFormBean.getDomainName(), Boolean.FALSE);        
	        FcLayout templateExecuteLayout = new FcLayout(templateLayoutId, rb, fcExecuteFormBean.getDomainName());
	        
	        FcFormDataContainer templateFormContainer = new FcFormDataContainer();
	        templateFormContainer.init(templateExecuteLayout);
	        
	        FcFormDataContainer fromClientDataContainer = new FcFormDataContainer();
	        fromClientDataContainer.init(executeLayout);
	
	        // Fields are matched by field id. A template field that is hidden or read-only and
	        // also exists in the client layout has its template value applied over the client's.
	        // Fields only the client has, or that are editable in the template, keep the client's
	        // values.
	        Enumeration<FcLayoutField> e = templateFormContainer.elements();
	        while(e.hasMoreElements()){
	    		FcLayoutField templateField = e.nextElement();
	    		FcLayoutField fromClientField = fromClientDataContainer.get(templateField.getFieldId());
	    		if((fromClientField != null) && (templateField.getIsHidden() || templateField.getIsReadOnly())) {
	    			fromClientField.applyTemplate(templateField);
	    		}
	        }
        } catch (Exception e) {
	    	e.printStackTrace();
	    }
		// Returning null ends the request without a forward; the work is only the change to the
		// session bean's layout.
		return null;
	}

	/**
	 * It gets the modified field list in order to display in Summary View layout	*/
	public ActionForward getSummaryViewPage(ActionMapping mapping, ActionForm form, HttpServletRequest request,HttpServletResponse response) {
		try{
			String jsonString = request.getParameter("FcExecuteLayout");
	        JSONObject fcLayoutJsonObj = new JSONObject(jsonString);
	        HttpSession session = request.getSession();
			Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
	        // The bean is looked up for this page through ClientUtil.getBeanFromRequest rather
	        // than from the bulk session attribute.
	        FcExecuteFormBean fcExecuteFormBean = ClientUtil.getBeanFromRequest(request);
	        Long templateCategoryId = fcExecuteFormBean.getTemplateCategoryId();
	        Locale locale = request.getLocale();
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);

	        FcLayout fcLayout = new FcLayout();
	        fcLayout.init(fcLayoutJsonObj);
	        
	        FcFormDataContainer fromClientDataContainer = new FcFormDataContainer();
	        // The two-argument init is the same form submitExecuteLayout uses for the data it
	        // sends to the directory.
	        fromClientDataContainer.init(fcLayout,true);
	        FcFormDataContainer userData = fcExecuteFormBean.getUserData();
	        // The posted values are merged into the bean's user data, using the stored to-client
	        // data as the baseline.
	        FcExecuteFormFlow.updateUserData(templateCategoryId,fromClientDataContainer, fcExecuteFormBean.getToClientData(), userData);
	        
	        boolean isOverWriteADValue = Boolean.parseBoolean(request.getParameter("isOverWriteADValue"));
	        boolean isCopyObjectApplied = Boolean.parseBoolean(request.getParameter("isCopyObjectApplied"));
			// Produces the list of fields that differ from the object's AD data, shaped for the
			// summary page. The overwrite and copy flags change how differences are judged.
			JSONArray resultFieldsJsonArray = FcExecuteFormFlow.getModifiedFieldsList(templateCategoryId,fromClientDataContainer, fcExecuteFormBean.getADData(), rb, true, fcExecuteFormBean, loginId,isOverWriteADValue,isCopyObjectApplied);
			
			IMgmtHandler iMgmtHandler = FcExecuteFormFlow.getMgmtHandlerInstance(fcExecuteFormBean.getTemplateCategoryId());
			iMgmtHandler.updateFieldsAttributes(fromClientDataContainer);
			
        	// The posted container becomes the new to-client data, so the next request is compared
        	// against what the user just saw.
        	fcExecuteFormBean.setToClientData(fromClientDataContainer);
        	IMgmtListener iMgmtListener = fcExecuteFormBean.getIMgmtListener();
        	String subTabConversion = "";
        	// For user and group modification, the template's mail sub-tab is compared with the
        	// object's current one to name the conversion the summary must warn about. For groups,
        	// AD 1 with template 0 gives "mailToNoMail". For users, AD 1 with template 0 gives
        	// "mailBoxToNoMail" and AD 2 with template 0 gives "mailToNoMail". Any other pair
        	// gives an empty string; for example, a user with a mailbox (1) under a no-mail
        	// template (0) gives "mailBoxToNoMail".
        	if( (fcExecuteFormBean.getTemplateCategoryId().compareTo(FcExecuteActionConstants.groupModificationTemplateCategoryId)) == 0 ||  (fcExecuteFormBean.getTemplateCategoryId().compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId)) == 0) {
        		JSONObject templateSelectedSubTabDetails = iMgmtHandler.getSelectedSubTabDetails(fcLayout, false);
		   		if(templateSelectedSubTabDetails.has("noMail") && templateSelectedSubTabDetails.getBoolean("noMail")) {
		   			iMgmtListener.setTemplateSelectedSubTab(0);
		   		}
		   		else if(templateSelectedSubTabDetails.has("mailEnabled") && templateSelectedSubTabDetails.getBoolean("mailEnabled")) {
		   			if( (fcExecuteFormBean.getTemplateCategoryId().compareTo(FcExecuteActionConstants.groupModificationTemplateCategoryId)) == 0 ) {
		   				iMgmtListener.setTemplateSelectedSubTab(1);
		   			}
		   			else {
		   				iMgmtListener.setTemplateSelectedSubTab(2);
		   			}
		   		}
		   		else if(templateSelectedSubTabDetails.has("mailbox") && (templateSelectedSubTabDetails.getBoolean("mailbox"))) {
		   			iMgmtListener.setTemplateSelectedSubTab(1);
		   		}
	   			int adSelectedSubTab = iMgmtListener.getSelectedSubTab();
	   			int templateSelectedSubTab = iMgmtListener.getTemplateSelectedSubTab();
	   			if( (fcExecuteFormBean.getTemplateCategoryId().compareTo(FcExecuteActionConstants.groupModificationTemplateCategoryId)) == 0 ) { // Group Execution specific handling
	   				if( (adSelectedSubTab == 1 ) && (templateSelectedSubTab == 0) ) {
	   					subTabConversion = "mailToNoMail";
	   				}
	   			} // User modification specific handling
	   			else{
		   			if((adSelectedSubTab == 1) && (templateSelectedSubTab == 0)) {
		   				subTabConversion = "mailBoxToNoMail";
		   			}
		   			else if((adSelectedSubTab == 2) && (templateSelectedSubTab == 0)) {
		   				subTabConversion = "mailToNoMail";
		   			}
	   			}
        	}

        	request.setAttribute("subTabConversion", subTabConversion);
        	request.setAttribute("templateCategoryId", templateCategoryId);
        	request.setAttribute("fieldsSummaryArray", resultFieldsJsonArray);
		}catch(Exception e) {
			e.printStackTrace();
		}
		return mapping.findForward("summaryPage");
	}

	/**
	 * Gets the object property of the list of selected object to display in layout	*/
	public ActionForward getObjectProperties(ActionMapping mapping, ActionForm form, HttpServletRequest request,HttpServletResponse response) {
		try{
			String jsonString = request.getParameter("FcExecuteLayout");
	        JSONObject fcLayoutJsonObj = new JSONObject();
	        fcLayoutJsonObj = new JSONObject(jsonString);
	        HttpSession session = request.getSession();
			Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
	        // Reads the bean from the bulk session attribute directly, so it depends on a bulk
	        // page having stored one.
	        FcExecuteFormBean fcExecuteFormBean = (FcExecuteFormBean)session.getAttribute("FcExecuteFormBean");
	        Long templateCategoryId = fcExecuteFormBean.getTemplateCategoryId();
	        Locale locale = request.getLocale();
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);

	        FcLayout fcLayout = new FcLayout();
	        fcLayout.init(fcLayoutJsonObj);
			// The properties shown come from the posted layout, not from the session bean.
			JSONArray objectPropertiesArray = fcLayout.getObjectProperties(rb);
	        
        	request.setAttribute("templateCategoryId", templateCategoryId);
        	request.setAttribute("objectPropertiesArray", objectPropertiesArray);
		}catch(Exception e) {
			e.printStackTrace();
		}
		return mapping.findForward("viewObjectProp");
	}

    public ActionForward submitExecuteLayout(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        boolean isModifyObject = false;
        String reqGuid = "";
        Locale locale = request.getLocale();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
        HttpSession session = request.getSession();
        // The bean is fetched before the try, so a failure here is not caught by this method.
        FcExecuteFormBean fcExecuteFormBean = ClientUtil.getBeanFromRequest(request);
        // The page id is echoed so the rendered page keeps addressing the same bean entry.
        String uid= request.getParameter("uid");
        request.setAttribute("uid",uid);
        Long templateCategoryId = fcExecuteFormBean.getTemplateCategoryId();
        Long loginId = ((Long) session.getAttribute("ADMP_SESSION_LOGIN_ID"));
        ADMPAuthObject admpAuthObj = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
        // Same workflow gate as init, here driven by the mode parameter and the bean's category.
        if(request.getParameter("mode") != null && request.getParameter("mode").equalsIgnoreCase("workflow") && !isWFActionAuthorized(templateCategoryId.toString(), false,admpAuthObj)) {
            return new ActionForward("/403Error.do");
        }

        if(request.getParameter("isRestAPI") != null){
            request.setAttribute("isRestAPI", request.getParameter("isRestAPI"));
        }
        try {
            log.log(Level.INFO, " FcExecuteFormAction submitExecuteLayout starts");
            String jsonString = request.getParameter("FcExecuteLayout");
            JSONObject fcLayoutJsonObj = new JSONObject();
            fcLayoutJsonObj = new JSONObject(jsonString);
            FcLayout executeFormLayout = new FcLayout();
            executeFormLayout.init(fcLayoutJsonObj);
            FcFormDataContainer fromClientData = new FcFormDataContainer();
            // Two containers are built from the same posted layout. fromClientData (one-argument
            // init) is used to find the OU and is what the Google Apps listener receives.
            // fromClientDatatoAD (two-argument init) is merged into user data, checked for
            // authorization and executed.
            fromClientData.init(executeFormLayout);
            FcFormDataContainer fromClientDatatoAD = new FcFormDataContainer();
            fromClientDatatoAD.init(executeFormLayout,true);
            isModifyObject = FcLayoutUtil.isModifyObjectCategory(templateCategoryId);
            FcFormDataContainer userData = fcExecuteFormBean.getUserData();

            FcExecuteFormFlow.updateUserData(templateCategoryId,fromClientDatatoAD, fcExecuteFormBean.getToClientData(), userData);

            // A missing or non-numeric templateId throws here and ends in the catch below.
            Long templateId = new Long(request.getParameter("templateId"));
            boolean isOverWriteADValue = Boolean.parseBoolean(request.getParameter("isOverWriteADValue"));
            boolean isCopyObjectApplied = Boolean.parseBoolean(request.getParameter("isCopiedObject"));
            // The template list is loaded before execution and used at the end to find the
            // selected template's name.
            ArrayList<Properties> templateList = null;
            if (fcExecuteFormBean.getIsWorkFlowMode()) {
                templateList = FcLayoutViewHandler.getTemplateNamesForWorkflow(loginId, fcExecuteFormBean.getTemplateCategoryId(), fcExecuteFormBean.getDomainName(),fcExecuteFormBean.getIsSelfRequest());
            } else {
                templateList = FcLayoutViewHandler.getTemplateNames(loginId, fcExecuteFormBean.getTemplateCategoryId(), fcExecuteFormBean.getDomainName(), -1,"");
            }
            IMgmtListener listener = fcExecuteFormBean.getIMgmtListener();
            log.log(Level.INFO, " Object Listener is initialized.. Template Category Id : " + templateCategoryId);
            // listener.init must run before getGuid, which for modify categories supplies the guid
            // the modifyObject page is sent back to.
            listener.init(request);
            if(isModifyObject){
                reqGuid = listener.getGuid();
            }
            IMgmtHandler iMgmtHandler = FcExecuteFormFlow.getMgmtHandlerInstance(templateCategoryId);
            boolean isWorkFlowMode = fcExecuteFormBean.getIsWorkFlowMode();
            boolean isBulkMgmtAction = fcExecuteFormBean.getIsBulkMgmtAction();
            boolean isExecutionSuceeded = false;
            Long requestId = -1L;
            listener.setIsWorkFlowMode(isWorkFlowMode);
            // Scans the selected IAM app ids for Active Directory and Office 365 and records both
            // flags on the listener.
            JSONArray selectedIamAppJsonArray = executeFormLayout.getSelectedIamAppsJsonArray();
            boolean isADSelected = false;
            boolean isO365Selected = false;
            for(int k=0; k<selectedIamAppJsonArray.length(); k++) {
                if(selectedIamAppJsonArray.getInt(k) == FcLayoutConstants.ACTIVE_DIRECTORY_APPID.intValue()) {
                    isADSelected = true;
                } else if(selectedIamAppJsonArray.getInt(k) == FcLayoutConstants.OFFICE_365_APPID.intValue()) {
                    isO365Selected = true;
                }
            }
            listener.setisADSelected(isADSelected);
            listener.setIsO365(isO365Selected);
            listener.setisCopyObjectApplied(isCopyObjectApplied);
            listener.setisOverWriteADValue(isOverWriteADValue);
            // Whether the login holds the bean's action in the layout's domain is passed to the
            // listener.
            boolean isDomainAuthorized = ClientAuthorizationUtil.isAuthorized(FcExecuteFormFlow.getAuthObject(request), executeFormLayout.getDomainName(), fcExecuteFormBean.getActionId());

            if(!isDomainAuthorized){
                listener.setIsAuthorizedDomain(false);
            } else {
                listener.setIsAuthorizedDomain(true);
            }
            listener.setAuthObject(FcExecuteFormFlow.getAuthObject(request));

            // Same mail sub-tab mapping as singleModify, here read from the posted layout.
            if((templateCategoryId.compareTo(FcExecuteActionConstants.groupModificationTemplateCategoryId) == 0 || templateCategoryId.compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId) == 0) ) {
                JSONObject templateSelectedSubTabDetails = iMgmtHandler.getSelectedSubTabDetails(executeFormLayout, false);
                if (templateSelectedSubTabDetails.has("noMail") && templateSelectedSubTabDetails.getBoolean("noMail")){
                    listener.setTemplateSelectedSubTab(0);
                } else if (templateSelectedSubTabDetails.has("mailEnabled") && templateSelectedSubTabDetails.getBoolean("mailEnabled")){
                    if (templateCategoryId.compareTo(FcExecuteActionConstants.groupModificationTemplateCategoryId) == 0) {
                        listener.setTemplateSelectedSubTab(1);
                    } else {
                        listener.setTemplateSelectedSubTab(2);
                    }

                } else if (templateSelectedSubTabDetails.has("mailbox") && templateSelectedSubTabDetails.getBoolean("mailbox")){
                    listener.setTemplateSelectedSubTab(1);
                }
            }
            // Works out the OU used for field authorization. OU and group modification take the
            // listener's distinguishedName; group creation with OU delegation uses the
            // delegation-aware container lookup; everything else uses the plain container lookup.
            Boolean isOUDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
            String ouDN;
            if(FcLayoutConstants.OU_MODIFY_TEMPLATE_CATEGORY_ID.equals(templateCategoryId)) {
                FcOuModificationListener ouListener = (FcOuModificationListener) fcExecuteFormBean.getIMgmtListener();
                ouDN = ouListener.distinguishedName;
            } else if(FcLayoutConstants.GROUP_MODIFY_TEMPLATE_CATEGORY_ID.equals(templateCategoryId)) {
                FcGroupModificationListener groupListener = (FcGroupModificationListener) fcExecuteFormBean.getIMgmtListener();
                ouDN = groupListener.distinguishedName;
            } else if (isOUDelegation && templateCategoryId.equals(FcExecuteActionConstants.groupCreationTemplateCategoryId)) {
                ouDN = FcExecuteFormFlow.getOUNameFromContainer(fromClientData, fcExecuteFormBean.getDomainName(), FcExecuteFormFlow.getAuthObject(request));
            } else {
                ouDN = FcExecuteFormFlow.getOUNameFromContainer(fromClientData);
            }
            // Field authorization applies only outside workflow. Without OU delegation,
            // fillAuthorizedFields runs only for its effect on the container, and its result is
            // not handed to the listener.
            if (!fcExecuteFormBean.getIsWorkFlowMode()) {
                if(isOUDelegation) {
                    // For modify with OU delegation, only fields that were actually changed count.
                    // A changed field reported unauthorized is kept unless it is component-level
                    // authorized and at least one of its attributes' modify action ids is
                    // authorized in the domain; then it is marked authorized instead. For example,
                    // a field whose two attributes carry one authorized action id passes.
                    if(isModifyObject) {
                        FcFormDataContainer modifiedFieldsContainer = new FcFormDataContainer();
                        ArrayList<FcLayoutField> unAuthFieldsList = new ArrayList<FcLayoutField>();
                        FcExecuteFormFlow.fillModifiedFields(templateCategoryId, modifiedFieldsContainer, fromClientDatatoAD, fcExecuteFormBean.getADData(), rb, fcExecuteFormBean, loginId);
                        ArrayList<FcLayoutField> unAuthFields = FcExecuteFormFlow.fillAuthorizedFields(FcExecuteFormFlow.getAuthObject(request), fromClientDatatoAD, templateCategoryId, executeFormLayout.getDomainName(), fcExecuteFormBean.getActionId() ,null, ouDN);
                        Enumeration e = modifiedFieldsContainer.elements();
                        while (e.hasMoreElements()) {
                            FcLayoutField modField = (FcLayoutField) e.nextElement();
                            for (FcLayoutField fcField : unAuthFields) {
                                if(!fcField.getIsAuthorized() && modField.getFieldId().equals(fcField.getFieldId())) {
                                    if(fcField.getIsComponentLevelAuthorized()) {
                                        ArrayList<FcAttributes> attrList = fcField.getFcAttributeList();
                                        boolean authorized = false;
                                        for (FcAttributes attr: attrList) {
                                            long actionId = attr.getModifyId();
                                            if(ClientUtil.checkAuthorization(FcExecuteFormFlow.getAuthObject(request), executeFormLayout.getDomainName(), actionId)) {
                                                authorized = true;
                                            }
                                        }
                                        if(!authorized) {
                                            unAuthFieldsList.add(fcField);
                                        } else {
                                            fcField.setIsAuthorized(true);
                                        }
                                        continue;
                                    }
                                    unAuthFieldsList.add(fcField);
                                }
                            }
                        }
                        listener.setUnAuthorizedFields(unAuthFieldsList);
                    } else {
                        // For creation with OU delegation, every unauthorized field reported by
                        // fillAuthorizedFields goes to the listener.
                        listener.setUnAuthorizedFields(FcExecuteFormFlow.fillAuthorizedFields(FcExecuteFormFlow.getAuthObject(request), fromClientDatatoAD, templateCategoryId, executeFormLayout.getDomainName(), fcExecuteFormBean.getActionId() ,null, ouDN));
                    }

                } else {
                    FcExecuteFormFlow.fillAuthorizedFields(FcExecuteFormFlow.getAuthObject(request), fromClientDatatoAD, templateCategoryId, executeFormLayout.getDomainName(), fcExecuteFormBean.getActionId() ,null, ouDN);
                }
            }

            // Workflow mode raises a request instead of acting on the object. The request JSON is
            // posted in createRequest, and self requests get the self-request mode.
            if (isWorkFlowMode) {
                JSONObject wfCreateRequestJson = new JSONObject(request.getParameter("createRequest"));
                if (fcExecuteFormBean.getIsSelfRequest()) {
                    wfCreateRequestJson.put("mode", AutomationConstants.SELF_REQUEST_MODE);
                }
                listener.setBehaviourObject(new WorkflowBehaviour());
                // Categories 6 and 8 also carry the AD data of the object being modified
                if((fcExecuteFormBean.getTemplateCategoryId().compareTo(Long.valueOf(6L))==0) || (fcExecuteFormBean.getTemplateCategoryId().compareTo(Long.valueOf(8L)) == 0)){
                    FcExecuteFormFlow.updateToBeRemovedGroupListForUserData(fcExecuteFormBean.getUserData(),fcExecuteFormBean.getADData());
                    if((fcExecuteFormBean.getTemplateCategoryId().compareTo(Long.valueOf(6L))==0)){
                        requestId = ((FcUserModificationListener)listener).createRequest(executeFormLayout.getDomainName(), wfCreateRequestJson, fromClientDatatoAD, fcExecuteFormBean.getUserData(),fcExecuteFormBean.getADData(),loginId,executeFormLayout.getLayoutId(),executeFormLayout, templateCategoryId, request);
                    }else if((fcExecuteFormBean.getTemplateCategoryId().compareTo(Long.valueOf(8L))==0)){
                        requestId = ((FcGroupModificationListener)listener).createRequest(executeFormLayout.getDomainName(), wfCreateRequestJson, fromClientDatatoAD, fcExecuteFormBean.getUserData(),fcExecuteFormBean.getADData(),loginId,executeFormLayout.getLayoutId(),executeFormLayout, templateCategoryId, request);
                    }
                } else {
                    requestId = listener.createRequest(executeFormLayout.getDomainName(), wfCreateRequestJson, fromClientDatatoAD, fcExecuteFormBean.getUserData(), loginId, executeFormLayout.getLayoutId(),executeFormLayout, templateCategoryId);
                }

                listener.setStatusMsgForWorkFlowResponse(request, requestId);
                // A request id of -1 means no request was raised; any other id counts as success
                // and sets the HAS_USER_DEFINED_WORKFLOWS reference value.
                if (requestId.compareTo(-1L) != 0) {
                    isExecutionSuceeded = true;
                    AdminUtil.setRefValue("HAS_USER_DEFINED_WORKFLOWS", true);
                }
            } else {
                // Bulk actions write the listener's JSON result straight to the response and
                // return null, skipping the status message and the page rebuild below.
                if (isBulkMgmtAction) {
                    String inputJson = request.getParameter("inputJson");
                    JSONObject inputObj = new JSONObject(inputJson);
                    String hostId = request.getRemoteHost();
                    JSONObject rvcJsonObject = listener.doBulkMgmtAction(executeFormLayout.getDomainName(), executeFormLayout, fromClientDatatoAD, fcExecuteFormBean.getUserData(), fcExecuteFormBean.getADData(), fcExecuteFormBean.getIamApps(), loginId, inputObj, hostId, request);
                    response.setContentType("application/json");
                    PrintWriter writer = response.getWriter();
                    writer.print(rvcJsonObject.toString());
                    return null;
                }
                // Modify categories also pass the bean's current layout to doAction.
                if (isModifyObject) {
                    listener.doAction(fcExecuteFormBean.getCreationId(), executeFormLayout.getDomainName(), executeFormLayout, fromClientDatatoAD, fcExecuteFormBean.getUserData(), fcExecuteFormBean.getADData(), fcExecuteFormBean.getIamApps(), loginId,fcExecuteFormBean.getExecuteFormLayout());
                } else {
                    listener.doAction(fcExecuteFormBean.getCreationId(), executeFormLayout.getDomainName(), executeFormLayout, fromClientDatatoAD, fcExecuteFormBean.getUserData(), fcExecuteFormBean.getADData(), fcExecuteFormBean.getIamApps(), loginId);
                }
                // setIsCreationSuccess has to be called before getIsCreationSuccess reads the
                // outcome.
                listener.setIsCreationSuccess();
                isExecutionSuceeded = listener.getIsCreationSuccess();
                // After a successful primary action, each selected app other than Active Directory
                // runs its own listener. Google Apps receives fromClientData while the others
                // receive fromClientDatatoAD, and modify categories pass the bean layout too.
                if (isExecutionSuceeded) {
                    for(int k=0; k<selectedIamAppJsonArray.length(); k++) {
                        FcIamApp fcIamApp = fcExecuteFormBean.getFcIamApp(selectedIamAppJsonArray.getInt(k));
                        if(fcIamApp.getIamAppId().intValue() != FcLayoutConstants.ACTIVE_DIRECTORY_APPID.intValue()){
                            IMgmtListener iamAppListener = fcIamApp.getIMgmtListener();
                            if (iamAppListener != null) {
                                iamAppListener.init(request);
                                log.log(Level.INFO, " IamApps Listener is initialized.. Template Category Id : " + fcIamApp.getIamAppName());
                                if (!isWorkFlowMode) {
                                    iamAppListener.setisADSelected(isADSelected);
                                    iamAppListener.setSourceAction(listener.getSourceAction());
                                    if (isModifyObject) {
                                        iamAppListener.doAction(fcExecuteFormBean.getCreationId(), fcExecuteFormBean.getDomainName(), executeFormLayout, fromClientDatatoAD, fcExecuteFormBean.getUserData(), fcExecuteFormBean.getADData(), fcExecuteFormBean.getIamApps(), loginId,fcExecuteFormBean.getExecuteFormLayout());
                                    } else if(fcIamApp.getIamAppId().intValue() == FcLayoutConstants.GOOGLE_APPS_APPID.intValue()) {
                                        iamAppListener.doAction(fcExecuteFormBean.getCreationId(), fcExecuteFormBean.getDomainName(), executeFormLayout, fromClientData, fcExecuteFormBean.getUserData(), fcExecuteFormBean.getADData(), fcExecuteFormBean.getIamApps(), loginId);
                                    } else {
                                        iamAppListener.doAction(fcExecuteFormBean.getCreationId(), fcExecuteFormBean.getDomainName(), executeFormLayout, fromClientDatatoAD, fcExecuteFormBean.getUserData(), fcExecuteFormBean.getADData(), fcExecuteFormBean.getIamApps(), loginId);
                                    }

                                    // An app result with a non-empty message is folded into the
                                    // primary listener's output. Success appends the localized
                                    // text to the result message with ", "; failure sets the
                                    // single-object error or appends to CREATION_MESSAGE in bulk.
                                    // A failed app turns the whole run into a failure only when
                                    // Active Directory was not selected: with AD and O365
                                    // selected, an O365 failure still leaves the run successful.
                                    Properties resultProps = iamAppListener.getNativeStatusProps();
                                    if (resultProps != null) {
                                        String appsResult = (String) resultProps.get("message");
                                        if (appsResult != null && appsResult.trim().length() > 0) {
                                            boolean isAppsCreationSuccess = (Boolean) resultProps.get("isSuccess");
                                            if (isAppsCreationSuccess) {
                                                if (iamAppListener.getIsGApps()) {
                                                    listener.setIsGApps(true);
                                                    ((FcMgmtListener) (listener)).sAMAccVsGAppsId = iamAppListener.getSAMAccVsGAppsId(((FcUserCreationListener) listener).samAccountName);
                                                }
                                                if (listener.getRusMessage() != null && !"".equals(listener.getRusMessage())) {
                                                    listener.setRusMessage( listener.getRusMessage() + ", " + rb.getString(appsResult));
                                                } else {
                                                    listener.setRusMessage( rb.getString(appsResult));
                                                }
                                            } else {
                                                if (!listener.getIsBulkMgmt()) {
                                                    listener.setSingleUserErrorMessage(appsResult);
                                                } else {
                                                    listener.getNativeStatusProps().setProperty("CREATION_MESSAGE", listener.getNativeStatusProps().getProperty("CREATION_MESSAGE") + ", " + rb.getString(appsResult));
                                                }
                                                if(!isADSelected) {
                                                    isExecutionSuceeded = false;
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                // An app without a listener class is only reported on standard
                                // output.
                                System.out.println(" Please specify listener class name for user  creation listener for IamApp");
                            }
                        }
                    }
                }
                // Puts the listener's status message on the request for the rendered page.
                listener.setStatusMsgForResponse(request);
            }

            if (isExecutionSuceeded) {
                log.log(Level.INFO, " Execution of the object is succeeded... ");
                // An invalid or missing template id falls back to the login's default layout and
                // then to the system default for the category.
                if (templateId == null || !FcLayoutViewHandler.isLayoutValid(templateId)) {
                    templateId = FcDefaultLayoutHandler.getDefaultLayoutId(loginId.longValue(), templateCategoryId.longValue(), executeFormLayout.getDomainName(), isWorkFlowMode,fcExecuteFormBean.getIsSelfRequest());
                    if (templateId == null) {
                        templateId = FcDefaultLayoutHandler.getDefaultLayoutId(templateCategoryId, true);

                    }
                }
                // On success a new bean replaces the old one for the next entry. Modify categories
                // store it under the same uid, so the page keeps its key; creation stores it under
                // a new random uid, leaving the old entry in the map.
                String uuid;
                FcExecuteFormBean newFcExecuteFormBean = new FcExecuteFormBean();
                JSONObject beanDetails = (JSONObject)session.getAttribute("objIdVsBeans");
                JSONObject beans = new JSONObject();
                if(isModifyObject){
                    beans.put("FcExecuteFormBean", newFcExecuteFormBean);
                    beanDetails.put(uid,beans);
                }else{
                    uuid= UUID.randomUUID().toString();
                    beans.put("FcExecuteFormBean", newFcExecuteFormBean);
                    beanDetails.put(uuid,beans);
                    request.setAttribute("uid",uuid);
                }
                newFcExecuteFormBean.setTemplateCategoryId(templateCategoryId);
                newFcExecuteFormBean.setIsWorkFlowMode(isWorkFlowMode);
                newFcExecuteFormBean.setIsSelfRequest(fcExecuteFormBean.getIsSelfRequest());
                newFcExecuteFormBean.initForExecution(request, false, false);
                FcLayout toClientExecuteLayout = new FcLayout(templateId, rb, executeFormLayout.getDomainName());
                ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
                if(authObject == null) {
                    authObject = (ADMPAuthObject) request.getAttribute("ADMP_AUTH_OBJECT");
                }

                // Fields of unconfigured IAM apps are removed outside workflow, or when app
                // delegation applies. The auth object comes from the session, or from the request
                // attribute when the session has none.
                if((!isWorkFlowMode) || fcExecuteFormBean.getApplyIamAppsDelegation())
                    toClientExecuteLayout.removeUnConfiguredIamAppsFieldsList(authObject.getDelegatedLinkedDomains());
                toClientExecuteLayout.removeEmptyTab();
                FcFormDataContainer fcFormDataContainer = new FcFormDataContainer();
                fcFormDataContainer.init(toClientExecuteLayout);
                if(isOUDelegation) {
                    FcExecuteFormFlow.setTemplateDataFlags(fcFormDataContainer,isModifyObject);
                }
                // Domain-specific values are applied only when the template has no domain of its
                // own and the layout's domain is an AD domain.
                if (FcLayoutViewHandler.isDomainNameEmpty(templateId) && FcLayoutUtil.getIsADDomain(executeFormLayout.getDomainName())) {
                    Hashtable dpValues = FcLayoutUtil.getDPValues(templateCategoryId, loginId, executeFormLayout.getDomainName(), rb, isWorkFlowMode);
                    FcExecuteFormFlow.setDomainSpecificFieldValues(dpValues, fcFormDataContainer, executeFormLayout.getDomainName(), rb, loginId, templateCategoryId);
                }
                // The new bean's derived field lists are rebuilt from the new container and
                // template, in the same order applyTemplate uses.
                newFcExecuteFormBean.setExecuteFormLayout(toClientExecuteLayout);
                FcExecuteFormFlow.setTemplateData(newFcExecuteFormBean);
                FcExecuteFormFlow.initDataContainerData(request, toClientExecuteLayout);
                newFcExecuteFormBean.setDomainName(executeFormLayout.getDomainName());
                newFcExecuteFormBean.setNamingFormatFields(FcExecuteFormFlow.getNamingFormatFields(fcFormDataContainer));
                newFcExecuteFormBean.setFormatParticipatingFields(FcExecuteFormFlow.getFormatParticipatingFields(templateCategoryId, fcFormDataContainer, newFcExecuteFormBean.getNamingFormatFields()));
                newFcExecuteFormBean.setMgmtRuleResultFields(MgmtRuleHandler.getMgmtRuleFieldIds(templateId, false));
                newFcExecuteFormBean.setMgmtRuleConditionFields(MgmtRuleHandler.getMgmtRuleFieldIds(templateId, true));
                newFcExecuteFormBean.setImmediateDupliationCheckFields(FcExecuteFormFlow.getImmediateDupliationCheckFields(fcFormDataContainer));
                if (!newFcExecuteFormBean.getIsWorkFlowMode()) {
                    FcExecuteFormFlow.fillAuthorizedFields(FcExecuteFormFlow.getAuthObject(request), fcFormDataContainer, templateCategoryId, executeFormLayout.getDomainName(), newFcExecuteFormBean.getActionId(), null, ouDN);
                }
                iMgmtHandler.updateFieldsAttributes(fcFormDataContainer);
                iMgmtHandler.updateFieldValuesToAttributes(fcFormDataContainer);
                Properties adImmediateDupCheckFieldsvsError = new Properties();

                // For modify categories the new bean gets empty AD data and a freshly loaded
                // listener, so the form shows the object's values as they are after the change.
                if(isModifyObject) {
                    FcFormDataContainer adData = new FcFormDataContainer();
                    newFcExecuteFormBean.setADData(adData);
                    toClientExecuteLayout.setDomainName(executeFormLayout.getDomainName());
                    IMgmtListener iMgmtListener = initializeIMgmtListenerForModifyAction(fcExecuteFormBean,
                            request, templateCategoryId, listener, loginId, isOUDelegation, toClientExecuteLayout,
                            fcFormDataContainer, newFcExecuteFormBean);
                    newFcExecuteFormBean.setIMgmtListener(iMgmtListener);
                }
                // Runs again because the listener step above may have filled the container.
                iMgmtHandler.updateFieldValuesToAttributes(fcFormDataContainer);
                Properties prop = new Properties();
                prop.put("domainName", newFcExecuteFormBean.getDomainName());
                if( newFcExecuteFormBean.getDomainDNSName() != null) {
                    prop.put("domainDNSName", newFcExecuteFormBean.getDomainDNSName());
                }
                Properties ldapVsValueProps = iMgmtHandler.getLdapVsValues(fcFormDataContainer, prop);
                FcExecuteFormFlow.applyNamingFormat(ldapVsValueProps, newFcExecuteFormBean.getNamingFormatFields(), fcFormDataContainer, newFcExecuteFormBean.getUserData());
                MgmtRuleFlow.applyMgmtRulesInLayout(toClientExecuteLayout.getLayoutId(), fcFormDataContainer, rb, newFcExecuteFormBean.getTemplateData(), newFcExecuteFormBean.getUserData(), newFcExecuteFormBean.getADData());

                // The object's AD values are applied over the container last, so they take
                // precedence over template values on the redisplayed modify form.
                if(isModifyObject) {
                    FcExecuteFormFlow.applyTemplate(fcFormDataContainer, newFcExecuteFormBean.getADData());
                }

                newFcExecuteFormBean.setToClientData(fcFormDataContainer);
            } else {
                log.log(Level.INFO, "Execution of the object is failed... ");
                fcExecuteFormBean.setExecuteFormLayout(executeFormLayout);
                if(!isModifyObject) {
                    FcExecuteFormFlow.resetFieldAuthorization(executeFormLayout, FcExecuteFormFlow.getAuthObject(request), fcExecuteFormBean.getActionId());
                    listener.reInit();
                } else {
                    IMgmtListener iMgmtListener = initializeIMgmtListenerForModifyAction(fcExecuteFormBean, request,
                            templateCategoryId, listener, loginId, isOUDelegation,
                            fcExecuteFormBean.getExecuteFormLayout(), fcExecuteFormBean.getToClientData(),fcExecuteFormBean);
                    fcExecuteFormBean.setIMgmtListener(iMgmtListener);
                }
            }
            String isDirectCopyObject = request.getParameter("isDirectCopyObject");
            if("true".equalsIgnoreCase(isDirectCopyObject))
            {
                request.setAttribute("isDirectCopyObject","true");
            }

            // Set after the try only when nothing threw before this point; the copy and template
            // flags after the catch are set in every case.
            request.setAttribute("ouDN", ouDN);
            request.setAttribute("selectedTemplateId", templateId.toString());
            String selectedLayoutName = FcLayoutUtil.getLayoutName(templateList, templateId);
            request.setAttribute("selectedTemplateName", selectedLayoutName);
            request.setAttribute("templateListSize", templateList.size());
            request.setAttribute("selectedDomainName", executeFormLayout.getDomainName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (fcExecuteFormBean.getIsCopyAvailable()) {
            request.setAttribute("copyObjectDetails", FcLayoutViewHandler.getCopyObjectDetails(fcExecuteFormBean.getTemplateCategoryId(), rb).toString());
        }
        if (!fcExecuteFormBean.getIsTemplateAvailable()) {
            request.setAttribute("isTemplateAvailable", fcExecuteFormBean.getIsTemplateAvailable());
        }
        // Modify categories return to the modify page for the object's guid; everything else
        // renders the layout again.
        if(isModifyObject){
            request.setAttribute("guid",reqGuid);
            return mapping.findForward("modifyObject");
        }
        return mapping.findForward("renderLayout");
    }

    /**
     * Builds a new listener for a modify category and loads the object's current values into
     * fcFormDataContainer and newFcExecuteFormBean's AD data. The guid and O365 object id come
     * from the existing listener, and authorization lists come from the request and the delegation
     * settings. Errors from reflection or lookup are passed to the caller.
     */
    public IMgmtListener initializeIMgmtListenerForModifyAction(FcExecuteFormBean fcExecuteFormBean, HttpServletRequest request, Long templateCategoryId, IMgmtListener listener,Long loginId,Boolean isOUDelegation,FcLayout toClientExecuteLayout,FcFormDataContainer fcFormDataContainer,FcExecuteFormBean newFcExecuteFormBean) throws Exception{
        
        /** Get the IMgmtListener that handles the current templateCategoryId. It is used to get and set the values of the execute form fields in the working object.*/
        Properties prop = FcLayoutViewHandler.getTemplateCategoryDetails(templateCategoryId);
        // The listener class named by LISTENER_CLASS_NAME is loaded by reflection and built with
        // its public no-argument constructor.
        Class listenerClass = Class.forName((String)prop.get("LISTENER_CLASS_NAME"));
        IMgmtListener iMgmtListener = (IMgmtListener)listenerClass.newInstance();
        Properties mandatoryFieldsvaluesList = new Properties();
        iMgmtListener.setGuid(listener.getGuid());
        iMgmtListener.setDomainName(fcExecuteFormBean.getDomainName());
        iMgmtListener.setLoginId(loginId);
        iMgmtListener.setO365ObjectId(listener.getO365ObjectId());
        iMgmtListener.setAuthObject(FcExecuteFormFlow.getAuthObject(request));
        // The request-based OU list is set first and replaced by the delegated OU keys when OU
        // delegation is on and the map exists.
        ArrayList authorizedOUList = ClientAuthorizationUtil.getAuthorizedOUList(request, fcExecuteFormBean.getDomainName());
        iMgmtListener.setAuthorizedOUList(authorizedOUList);
        HashMap ouMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(fcExecuteFormBean.getDomainName(), fcExecuteFormBean.getActionId(), FcExecuteFormFlow.getAuthObject(request));
        if(isOUDelegation && ouMap != null){
            iMgmtListener.setAuthorizedOUList(new ArrayList(ouMap.keySet()));
        }
        if (templateCategoryId.compareTo(FcExecuteActionConstants.groupModificationTemplateCategoryId) == 0) {
            Hashtable includeExcludeGroupOUMap;
            if (isOUDelegation) {
                includeExcludeGroupOUMap = HelpdeskUtil.getIncludeExcludeGroupOUMap(loginId, fcExecuteFormBean.getDomainName(),fcExecuteFormBean.getActionId(),isOUDelegation,FcExecuteFormFlow.getAuthObject(request));
            } else {
                includeExcludeGroupOUMap = HelpdeskUtil.getIncludeExcludeGroupOUMap(loginId, fcExecuteFormBean.getDomainName());
            }
            iMgmtListener.setIncludeGroupOuList(((ArrayList)includeExcludeGroupOUMap.get("INCLUDED_GROUPOU")));
            iMgmtListener.setExcludeGroupOuList(((ArrayList)includeExcludeGroupOUMap.get("EXCLUDED_GROUPOU")));
        }
        // Collects the same LDAP names as singleModify, but the first-tab names come from the
        // target layout passed in.
        ArrayList mandatoryFieldsArray = iMgmtListener.getMandatoryFields();
        FcExecuteFormFlow.addRuleFieldsLdapNames(fcExecuteFormBean, mandatoryFieldsArray);
        FcExecuteFormFlow.addNamingFormatFieldsLdapNames(fcFormDataContainer, mandatoryFieldsArray);
        FcExecuteFormFlow.addTemplateMandatoryLdapNames(fcFormDataContainer, mandatoryFieldsArray);
        FcExecuteFormFlow.addFirstDisplyTabLdapNames(toClientExecuteLayout, mandatoryFieldsArray, true, templateCategoryId);
        iMgmtListener.removeLyncAttributes(mandatoryFieldsArray);
        if(!mandatoryFieldsArray.isEmpty()){
            // The six-argument lookup also passes the O365 object id and reads the bean's
            // to-client data.
            mandatoryFieldsvaluesList =  FcExecuteFormFlow.getObjectProperties(iMgmtListener.getGuid(),fcExecuteFormBean.getDomainName(),loginId , mandatoryFieldsArray,fcExecuteFormBean.getToClientData(),iMgmtListener.getO365ObjectId());
        }
        // The class test uses the old bean's listener, not the new instance, to choose the
        // fillMandatoryFields form.
        String className = fcExecuteFormBean.getIMgmtListener().getClass().toString();
        boolean isModifySingleUser = className.equalsIgnoreCase("class com.adventnet.sym.adsm.common.webclient.layout.FcUserModificationListener");  
        if (isModifySingleUser)
              iMgmtListener.fillMandatoryFields(mandatoryFieldsvaluesList, false);
        else
              iMgmtListener.fillMandatoryFields(mandatoryFieldsvaluesList);
        Properties lyncAttribValuesList = iMgmtListener.getLyncAttributeValues();
        if(lyncAttribValuesList !=  null){
            mandatoryFieldsvaluesList.putAll(lyncAttribValuesList);
        }
        // The workflow flag is copied from the old listener before the AD values are filled.
        iMgmtListener.setIsWorkFlowMode(listener.getIsWorkFlowMode());
        // The AD values go into newFcExecuteFormBean, which is the new bean after success and the
        // same bean after failure.
        iMgmtListener.fillADValues(fcFormDataContainer, newFcExecuteFormBean.getADData(),mandatoryFieldsvaluesList, loginId, true);
        // Same edit-restriction rule as singleModify: user and group modification with AD sub-tab
        // 0 stay editable.
        boolean restrictFieldsForEdit = true;
        if(templateCategoryId.compareTo(FcExecuteActionConstants.groupModificationTemplateCategoryId) == 0 || templateCategoryId.compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId) == 0){
            if(iMgmtListener.getSelectedSubTab() == 0){
                restrictFieldsForEdit = false;
            }
        }
        if(restrictFieldsForEdit){
            iMgmtListener.restrictFieldsFromEditing(fcFormDataContainer);
        }                
        return iMgmtListener;
    } 

    /**
     * Applies the selected template to the form and prepares the layout data for the client.
     * @param mapping The ActionMapping used to select this instance.
     * @param form The optional ActionForm bean for this request (if any).
     * @param request The HTTP request we are processing.
     * @param response The HTTP response we are creating.
     */
    public ActionForward applyTemplate( ActionMapping mapping,
                                        ActionForm form,
                                        HttpServletRequest request,
                                        HttpServletResponse response)
    {
    	// Switches the page to another template while keeping the values the user has typed.
    	log.log(Level.INFO,"Apply Template Started ");
		String message = "";
		String forwardString = "renderLayout";
		// Starts at 1 so the LocalizedException handler can compare it even if the failure comes
		// early.
		Long templateCategoryId = 1L;
		String reqGuid = "";
    	// Extract attributes we will need
		
		Locale locale = request.getLocale();
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
    	HttpSession session = request.getSession();
    	// The bean is fetched outside the try; its copy flag is read again after the catch.
    	FcExecuteFormBean fcExecuteFormBean = ClientUtil.getBeanFromRequest(request);
    	request.setAttribute("uid",request.getParameter("uid"));
		// OU based delegation check
		Boolean isOUDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
    	try
		{
    		// The template the user picked; a missing or non-numeric id throws and ends in the
    		// generic catch.
    		Long templateId = new Long(request.getParameter("templateId"));
			
    		Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
    		templateCategoryId = fcExecuteFormBean.getTemplateCategoryId();

			boolean isWorkFlowMode = fcExecuteFormBean.getIsWorkFlowMode();
			boolean isModifyObject = FcLayoutUtil.isModifyObjectCategory(templateCategoryId);
			
			// Check if the user has the authorization to edit this layout
			boolean isAuthorizedLayout = FcTemplateAuthorization.isLayoutAuthorized(loginId,
																					templateCategoryId,
																					isWorkFlowMode,
																					fcExecuteFormBean.getIsSelfRequest(),
																					templateId);
			
			// Check if the defaultGenerate is set and we need to generate the default layout
			Long systemdefaultLayoutId = FcDefaultLayoutHandler.getDefaultLayoutId(templateCategoryId,true);
			// The system default layout of the category is allowed even when the login has no
			// authorization for it; any other unauthorized layout gets the 404 page.
			if(!isAuthorizedLayout && !templateId.equals(systemdefaultLayoutId))
			{
				// User has no permission to edit the layout. Redirect to 404Error.jsp
				return new ActionForward("/404Error.do");
			}
    		String jsonString = request.getParameter("FcExecuteLayout");
    		
    		JSONObject fcLayoutJsonObj  =new JSONObject();
    		fcLayoutJsonObj = new JSONObject(jsonString);

    		// Initialize the layout with JSONobject.
    		FcLayout executeLayout = new FcLayout();
    		executeLayout.init(fcLayoutJsonObj);

			// Initialize logical container from layout sent by the client
    		FcFormDataContainer fromClientData = new FcFormDataContainer();
    		fromClientData.init(executeLayout);
    		
			// Logical container to hold the user related data
    		FcFormDataContainer userData = fcExecuteFormBean.getUserData();
    		// The posted values are merged into user data before the template changes, so they can
    		// be applied to the new layout.
    		FcExecuteFormFlow.updateUserData(templateCategoryId,
												fromClientData,
												fcExecuteFormBean.getToClientData(),
												userData);
    		
			// Get the layout for the selected templateId, from DB
			FcLayout toClientExecuteLayout = new FcLayout(templateId,rb,fcExecuteFormBean.getDomainName());
			
			
			ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
			if(authObject == null )
			{
				authObject = (ADMPAuthObject) request.getAttribute("ADMP_AUTH_OBJECT");
			}
			
			// Same IAM app field pruning rule as submitExecuteLayout.
			if(!isWorkFlowMode || fcExecuteFormBean.getApplyIamAppsDelegation())
			{
				toClientExecuteLayout.removeUnConfiguredIamAppsFieldsList(authObject.getDelegatedLinkedDomains());
			}
			toClientExecuteLayout.removeEmptyTab();
			
			//Create the logical container from the template retrieved from DB
    		FcFormDataContainer newToClientData = new FcFormDataContainer();
    		newToClientData.init(toClientExecuteLayout);
			
			boolean restrictFieldsForEdit = true;
			//
			// Do OU based delegation, if property is set to TRUE
			//
			if(isOUDelegation)
    		{
				FcExecuteFormFlow.setTemplateDataFlags(newToClientData,isModifyObject);
			}
    		// Domain-specific values are applied only when the chosen template has no domain of
    		// its own.
    		if(FcLayoutViewHandler.isDomainNameEmpty(templateId))
    		{
    			Hashtable dpValues = FcLayoutUtil.getDPValues(templateCategoryId,
    											loginId, fcExecuteFormBean.getDomainName(),
    											rb,
    											fcExecuteFormBean.getIsWorkFlowMode());
    			FcExecuteFormFlow.setDomainSpecificFieldValues(dpValues,
														   newToClientData,
														   fcExecuteFormBean.getDomainName(),
														   rb,loginId,templateCategoryId);
    		}
    		// Collect lists of fields required in plural servlets
    		fcExecuteFormBean.setNamingFormatFields(FcExecuteFormFlow.getNamingFormatFields(newToClientData));
    		fcExecuteFormBean.setFormatParticipatingFields(FcExecuteFormFlow.getFormatParticipatingFields(templateCategoryId,
																										  newToClientData,
																										  fcExecuteFormBean.getNamingFormatFields()));
			fcExecuteFormBean.setMgmtRuleResultFields(MgmtRuleHandler.getMgmtRuleFieldIds(templateId,false));
    		fcExecuteFormBean.setMgmtRuleConditionFields(MgmtRuleHandler.getMgmtRuleFieldIds(templateId,true));
    		fcExecuteFormBean.setImmediateDupliationCheckFields(FcExecuteFormFlow.getImmediateDupliationCheckFields(newToClientData));

			fcExecuteFormBean.initFeatureFields(newToClientData,loginId);

			// Outside workflow, editable fields are computed with the request-based five-argument
			// form.
			if(!fcExecuteFormBean.getIsWorkFlowMode())
			{
	    		FcExecuteFormFlow.fillAuthorizedFields(request,
	    												newToClientData,
	    												templateCategoryId,
	    												fcExecuteFormBean.getDomainName(),
	    												fcExecuteFormBean.getActionId());

			}
			// The bean's layout is switched before setTemplateData and the sub-tab lookup below,
			// which both read it from the bean.
			fcExecuteFormBean.setExecuteFormLayout(toClientExecuteLayout);
			FcExecuteFormFlow.setTemplateData(fcExecuteFormBean);
																			
			// For modify categories the AD data is reset and reloaded for the object under the new
			// template.
			if(isModifyObject)
			{
				// The ADData and UserData variables are kept here because for the first time, there
				// will be no data in the session
				FcFormDataContainer adData = new FcFormDataContainer();
				fcExecuteFormBean.setADData(adData);
				//
				// Retrieve the user/group management specific struts form object
				// from the struts form, which shouldn't already be populated
				//
				IMgmtListener iMgmtListener = fcExecuteFormBean.getIMgmtListener();
				// Same sub-tab mapping as singleModify, except that when no flag is true the value
				// is set to -1 instead of being left as it was.
				if(templateCategoryId.compareTo(FcExecuteActionConstants.groupModificationTemplateCategoryId) == 0 ||
		      			templateCategoryId.compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId) == 0)
				{
					IMgmtHandler iMgmtHandler = FcExecuteFormFlow.getMgmtHandlerInstance(templateCategoryId);
				JSONObject templateSelectedSubTabDetails = iMgmtHandler.getSelectedSubTabDetails(fcExecuteFormBean.getExecuteFormLayout(), false);
	        	if(templateSelectedSubTabDetails.has("noMail") && templateSelectedSubTabDetails.getBoolean("noMail"))
	        	{
					iMgmtListener.setTemplateSelectedSubTab(0);
	        	}
	        	else if(templateSelectedSubTabDetails.has("mailEnabled") && templateSelectedSubTabDetails.getBoolean("mailEnabled"))
	        	{
	        		if(templateCategoryId.compareTo(FcExecuteActionConstants.groupModificationTemplateCategoryId) == 0)
	        		{
		        		iMgmtListener.setTemplateSelectedSubTab(1);//Exchange Group
	        		}
	        		else
	        		{
		        		iMgmtListener.setTemplateSelectedSubTab(2);//Exchange User
	        		}
	        	}
	        	else if(templateSelectedSubTabDetails.has("mailbox") && templateSelectedSubTabDetails.getBoolean("mailbox"))
	        	{
	        		iMgmtListener.setTemplateSelectedSubTab(1);
	        	}
	        	else
	        		iMgmtListener.setTemplateSelectedSubTab(-1);
				}
				reqGuid = iMgmtListener.getGuid();
				ArrayList authorizedOUList = ClientAuthorizationUtil.getAuthorizedOUList(request,fcExecuteFormBean.getDomainName());
				iMgmtListener.setAuthorizedOUList(authorizedOUList);
				HashMap ouMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(fcExecuteFormBean.getDomainName(),fcExecuteFormBean.getActionId(),FcExecuteFormFlow.getAuthObject(request));
				if(isOUDelegation && ouMap != null)
				{
				// With OU delegation and a delegated map, the OU keys of that map replace the
				// request-based list.
				iMgmtListener.setAuthorizedOUList(new ArrayList<String>(ouMap.keySet()));
				}
				if(templateCategoryId.compareTo(FcExecuteActionConstants.groupModificationTemplateCategoryId) == 0)
				{
					Hashtable includeExcludeGroupOUMap;
					if(isOUDelegation)
					{
						includeExcludeGroupOUMap = HelpdeskUtil.getIncludeExcludeGroupOUMap(loginId, fcExecuteFormBean.getDomainName(),fcExecuteFormBean.getActionId(),isOUDelegation,FcExecuteFormFlow.getAuthObject(request));
					}
					else
					{
						includeExcludeGroupOUMap = HelpdeskUtil.getIncludeExcludeGroupOUMap(loginId, fcExecuteFormBean.getDomainName());
					}
					iMgmtListener.setIncludeGroupOuList((ArrayList)includeExcludeGroupOUMap.get("INCLUDED_GROUPOU"));
					iMgmtListener.setExcludeGroupOuList((ArrayList)includeExcludeGroupOUMap.get("EXCLUDED_GROUPOU"));
				}
				// Initialize the list with mandatory field LDAP names
				ArrayList fieldLdapNamesArray = iMgmtListener.getMandatoryFields();
				// Add the mgmt rule result/condition field LDAP names to the list
				FcExecuteFormFlow.addRuleFieldsLdapNames(fcExecuteFormBean,fieldLdapNamesArray);
				// Add the naming format fields to the list
				FcExecuteFormFlow.addNamingFormatFieldsLdapNames(newToClientData,fieldLdapNamesArray);
				// Add then the remaining field LDAP names to the list from the layout
				FcExecuteFormFlow.addTemplateMandatoryLdapNames(newToClientData,fieldLdapNamesArray);
				FcExecuteFormFlow.addFirstDisplyTabLdapNames(toClientExecuteLayout, fieldLdapNamesArray,true,templateCategoryId);

				// Get the field values from the dataobjects table combining
				// with the field values from the AD
				Properties basicFieldsvaluesList = new Properties();
				iMgmtListener.removeLyncAttributes(fieldLdapNamesArray);
				if(!fieldLdapNamesArray.isEmpty())
				{
				basicFieldsvaluesList = FcExecuteFormFlow.getObjectProperties(iMgmtListener.getGuid(),
																			  toClientExecuteLayout.getDomainName(),
																			  loginId,fieldLdapNamesArray,newToClientData);
				}
				// AutoReply is not read from the directory lookup; its value comes from the
				// listener.
				if (fieldLdapNamesArray.contains("AutoReply"))
				{
				basicFieldsvaluesList.put("AutoReply", iMgmtListener.getAutoReplyDetails());
				}
				iMgmtListener.fillMandatoryFields(basicFieldsvaluesList);
				Properties lyncAttribValuesList = iMgmtListener.getLyncAttributeValues();
				if(lyncAttribValuesList != null)
					basicFieldsvaluesList.putAll(lyncAttribValuesList);
				iMgmtListener.fillADValues(newToClientData,
															 fcExecuteFormBean.getADData(),
															 basicFieldsvaluesList,
															 loginId,true);
				if(templateCategoryId.compareTo(FcExecuteActionConstants.groupModificationTemplateCategoryId) == 0)
				{
					Integer groupScopeInt = ((FcADMgmtListener)iMgmtListener).groupScope;
					HashMap<String,String> groupScopeAndType = GroupModificationUtil.getGroupScopeAndType(groupScopeInt.toString());
					request.setAttribute("groupScope", groupScopeAndType.get("groupScope"));
				}
				// For modify categories the merged user data is replaced by an empty container, so
				// the applyTemplate below carries no typed values over and the form shows template
				// and AD values.
				userData = new FcFormDataContainer();
				fcExecuteFormBean.setUserData(userData);
				
				// Group modification is never restricted here, and user modification is not
				// restricted when the AD sub-tab is 0.
				if(templateCategoryId.compareTo(FcExecuteActionConstants.groupModificationTemplateCategoryId) == 0
		    			|| (templateCategoryId.compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId) == 0 && iMgmtListener.getSelectedSubTab() == 0)){
					restrictFieldsForEdit = false;
				}
				
				
			}

			// Applies user data over the new template container; for creation this is how typed
			// values survive the template switch.
			FcExecuteFormFlow.applyTemplate(newToClientData, userData);
			
			// For OU-delegated modification outside workflow, the OU is looked up in the posted
			// data first and in the new template container when that gives null, and editable
			// fields are recomputed for it.
			if(!fcExecuteFormBean.getIsWorkFlowMode() && isModifyObject &&  isOUDelegation)
			{
				String ouDN;
				if(FcLayoutConstants.OU_MODIFY_TEMPLATE_CATEGORY_ID.equals(templateCategoryId))
				{
					FcOuModificationListener ouListener=(FcOuModificationListener)fcExecuteFormBean.getIMgmtListener();
					ouDN = ouListener.distinguishedName;
				}
				else if(FcLayoutConstants.GROUP_MODIFY_TEMPLATE_CATEGORY_ID.equals(templateCategoryId))
				{
					FcGroupModificationListener groupListener=(FcGroupModificationListener)fcExecuteFormBean.getIMgmtListener();
					ouDN = groupListener.distinguishedName;
				}
				else if(templateCategoryId.equals(FcExecuteActionConstants.groupCreationTemplateCategoryId))
				{
					ouDN = FcExecuteFormFlow.getOUNameFromContainer(fromClientData, fcExecuteFormBean.getDomainName(), FcExecuteFormFlow.getAuthObject(request));  
					if(ouDN == null)
					{
						ouDN = FcExecuteFormFlow.getOUNameFromContainer(newToClientData, fcExecuteFormBean.getDomainName(), FcExecuteFormFlow.getAuthObject(request));
					}
				}
				else
				{
					ouDN = FcExecuteFormFlow.getOUNameFromContainer(fromClientData);  
					if(ouDN == null)
					{
						ouDN = FcExecuteFormFlow.getOUNameFromContainer(newToClientData);
					}
				}
				FcExecuteFormFlow.fillAuthorizedFields(FcExecuteFormFlow.getAuthObject(request), newToClientData, templateCategoryId, fcExecuteFormBean.getDomainName(), fcExecuteFormBean.getActionId(), null, ouDN);
			}
			
			//Change Attributes to fields Name for CustomField
			IMgmtHandler iMgmtHandler = FcExecuteFormFlow.getMgmtHandlerInstance(fcExecuteFormBean.getTemplateCategoryId());
			iMgmtHandler.updateFieldValuesToAttributes(newToClientData);
			String isDirectCopyObject = request.getParameter("isDirectCopyObject");
			if("true".equalsIgnoreCase(isDirectCopyObject))
			{
				request.setAttribute("isDirectCopyObject", "true");
			}
			//
			// Interprete the naming format with the information available
			//

			Properties prop = new Properties();
			prop.put("domainName", fcExecuteFormBean.getDomainName());
			prop.put("domainDNSName", fcExecuteFormBean.getDomainDNSName());
			Properties ldapVsValueProps =iMgmtHandler.getLdapVsValues(newToClientData, prop);
			FcExecuteFormFlow.applyNamingFormat(ldapVsValueProps,
												fcExecuteFormBean.getNamingFormatFields(),
												newToClientData,
												userData);
			
			MgmtRuleFlow.applyMgmtRulesInLayout(toClientExecuteLayout.getLayoutId(),
													newToClientData, 
													rb,
													fcExecuteFormBean.getTemplateData(),
													userData,
													fcExecuteFormBean.getADData());
			// Custom fields that addAdditionalCustomFields derives from the new layout and the
			// user data are added to the container before it is stored.
			ArrayList<FcLayoutField> addedCustomFields = FcLayoutUtil.addAdditionalCustomFields(toClientExecuteLayout, userData);
	    	newToClientData.put(addedCustomFields);
			
			//Set the Form Data container and the Layout in the Client

			fcExecuteFormBean.setToClientData(newToClientData);
			// Restriction is applied to the container after it has been stored as to-client data.
			if(restrictFieldsForEdit) {
				fcExecuteFormBean.getIMgmtListener().restrictFieldsFromEditing(newToClientData);
			}
			//Set template details for Workflow
			ArrayList<Properties> list;
			if(isWorkFlowMode)
			{
				list = FcLayoutViewHandler.getTemplateNamesForWorkflow(loginId,
																   fcExecuteFormBean.getTemplateCategoryId(),
																   toClientExecuteLayout.getDomainName(),
																   fcExecuteFormBean.getIsSelfRequest());
			}
	    	else
			{
				list = FcLayoutViewHandler.getTemplateNames(loginId,fcExecuteFormBean.getTemplateCategoryId(),toClientExecuteLayout.getDomainName(),-1,"");	    		
			}
	    	// Copy details are set here and again after the catch, so the attribute exists even
	    	// when the template switch fails.
	    	if(fcExecuteFormBean.getIsCopyAvailable()){request.setAttribute("copyObjectDetails", FcLayoutViewHandler.getCopyObjectDetails(templateCategoryId,rb).toString());}
			String selectedLayoutName = FcLayoutUtil.getLayoutName(list,templateId);
    		request.setAttribute("selectedTemplateName",selectedLayoutName);
			request.setAttribute("templateListSize", list.size());
			request.setAttribute("selectedTemplateId", templateId.toString());
			request.setAttribute("selectedDomainName",toClientExecuteLayout.getDomainName());
	    	log.log(Level.INFO,"Apply Template finished ");
	    	
	    	// Modify categories go back to the modify page with the guid; others render the
	    	// layout.
	    	if(FcLayoutUtil.isModifyObjectCategory(fcExecuteFormBean.getTemplateCategoryId()))
	    	{
		    	request.setAttribute("guid",reqGuid);
		    	forwardString = "modifyObject";
	    	}
		}
		catch(LocalizedException le)
		{
			// Only contact, user and group modification have a specific wrapper message and tip
			// here.
			message = le.getMessage(rb);
    		if(message != null)
    		{
    			String errorMsgKey = "";
	    		if(templateCategoryId.compareTo(FcExecuteActionConstants.contactModificationTemplateCategoryId) == 0)
	        	{
	    			errorMsgKey = "admp.deleg.hdt_deleg.mod_hdt.statmsg_error_in_modifying_contact";
	    			request.setAttribute("tipsMessage", rb.getString("admp.mgmt.user_mgmt.mod_single_user.text_check_whether_contact_exists_in_active_directory"));
	    		}
	    		else if(templateCategoryId.compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId) == 0)
	    		{
	    			errorMsgKey = "admp.mgmt.user_mgmt.mod_sing_user.statmsg_error_in_modifying_user";
	    			request.setAttribute("tipsMessage", rb.getString("admp.mgmt.user_mgmt.mod_single_user.text_check_whether_user_exists_in_active_directory"));
	    		}
	    		else if(templateCategoryId.compareTo(FcExecuteActionConstants.groupModificationTemplateCategoryId) == 0)
	    		{
	    			errorMsgKey = "admp.deleg.hdt_deleg.mod_hdt.statmsg_error_in_modifying_group";
	    			request.setAttribute("tipsMessage", rb.getString("admp.mgmt.user_mgmt.mod_single_user.text_check_whether_group_exists_in_active_directory"));
	    		}
		    		
	    		message = MessageFormat.format(rb.getString(errorMsgKey),message);    		
    		}	
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		if(fcExecuteFormBean.getIsCopyAvailable()){request.setAttribute("copyObjectDetails", FcLayoutViewHandler.getCopyObjectDetails(templateCategoryId,rb).toString());}
    	return mapping.findForward(forwardString);
    }

  public ActionForward applyNamingFormat(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response)
  {
    // AJAX call that returns naming-format results for the posted layout as JSON, escaped with
    // escSplCharsAsHTML before writing.
    log.log(Level.INFO, "Apply Naming Format Started ");
    try {
      String formattedNameJSONString = getFormattedNameJSONString(request);
      response.setContentType("application/json");
      PrintWriter writer = response.getWriter();
      writer.print(EscapeUtil.escSplCharsAsHTML(formattedNameJSONString));
    } catch (JSONException e) {
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  public ActionForward applyMgmtRule(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response)
  {
    // AJAX call: merges the posted values into user data, runs the management rules on the posted
    // container and writes their result string as the response.
    String jsonString = request.getParameter("FcExecuteLayout");
    JSONObject fcLayoutJsonObj = new JSONObject();
    Locale locale = request.getLocale();
    AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
    try {
      fcLayoutJsonObj = new JSONObject(jsonString);
      FcLayout executeLayout = new FcLayout();
      executeLayout.init(fcLayoutJsonObj);
      FcFormDataContainer fromClientData = new FcFormDataContainer();
      fromClientData.init(executeLayout);
      FcExecuteFormBean fcExecuteFormBean = ClientUtil.getBeanFromRequest(request); 
      Long templateCategoryId = fcExecuteFormBean.getTemplateCategoryId();
      FcFormDataContainer userData = fcExecuteFormBean.getUserData();
      FcExecuteFormFlow.updateUserData(fcExecuteFormBean.getTemplateCategoryId(), fromClientData, fcExecuteFormBean.getToClientData(), userData);
      String modifiedFieldsDetailsString = MgmtRuleFlow.applyMgmtRulesInLayout(executeLayout.getLayoutId(), fromClientData, rb, fcExecuteFormBean.getTemplateData(), userData, fcExecuteFormBean.getADData());
      IMgmtHandler iMgmtHandler = FcExecuteFormFlow.getMgmtHandlerInstance(templateCategoryId);
      iMgmtHandler.updateFieldsAttributes(fromClientData);
      // The posted container, with its attributes refreshed, becomes the new to-client data.
      fcExecuteFormBean.setToClientData(fromClientData);
      response.setContentType("application/json");
      PrintWriter writer = response.getWriter();
      writer.print(modifiedFieldsDetailsString);
    } catch (JSONException e) {
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  public ActionForward changeDomain(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response)
  {
    // Reloads the page for another domain, keeping typed values. Most of this method is outside
    // any try, so a failure after the JSON parse reaches the framework.
    log.log(Level.INFO, " Setting Domain Specific fields started");
    String LAYOUT_NAME = "LAYOUT_NAME";
    Boolean isModifyObject = false;
    String domainName=request.getParameter("domainName");
    String jsonString = request.getParameter("FcLayoutJsonStr");
    JSONObject fcLayoutJsonObj = new JSONObject();
    // A JSON error is only printed, and the layout is then built from an empty object.
    try {
      fcLayoutJsonObj = new JSONObject(jsonString);
    } catch (JSONException e1) {
      e1.printStackTrace();
    }
    FcLayout executeLayout  = new FcLayout();
    executeLayout.init(fcLayoutJsonObj);
    FcFormDataContainer fromClientData = new FcFormDataContainer();
    fromClientData.init(executeLayout);
    HttpSession session = request.getSession();
    Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
    ADMPAuthObject authObject = (ADMPAuthObject)session.getAttribute("ADMP_AUTH_OBJECT");
    FcExecuteFormBean fcExecuteFormBean=ClientUtil.getBeanFromRequest(request);
    // The domain is set on the bean before the merge, so the lookups below use the new domain.
    fcExecuteFormBean.setDomainName(domainName);
    FcFormDataContainer userData = fcExecuteFormBean.getUserData();
    FcExecuteFormFlow.updateUserData(fcExecuteFormBean.getTemplateCategoryId(), fromClientData, fcExecuteFormBean.getToClientData(), userData);
    Locale locale = request.getLocale();
    AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
    // Domain-specific values for the new domain are stored on the bean and applied to the user
    // data first.
    Hashtable dpValues = FcLayoutUtil.getDPValues(fcExecuteFormBean.getTemplateCategoryId(), loginId, fcExecuteFormBean.getDomainName(), rb, fcExecuteFormBean.getIsWorkFlowMode());
    fcExecuteFormBean.setDPValues(dpValues);
    FcExecuteFormFlow.setDomainSpecificFieldValues(dpValues, userData, fcExecuteFormBean.getDomainName(), rb, loginId, fcExecuteFormBean.getTemplateCategoryId());
    // The default layout of the new domain is loaded. Unlike applyTemplate, IAM app pruning and
    // template flags are applied whatever the mode or delegation setting.
    Long defaultLayoutId_HDT = FcExecuteFormFlow.getDefaultLayoutId(loginId, fcExecuteFormBean.getTemplateCategoryId(), domainName, fcExecuteFormBean.getIsWorkFlowMode(), fcExecuteFormBean.getIsSelfRequest());
    FcLayout toClientExecuteLayout = new FcLayout(defaultLayoutId_HDT, rb, domainName);
    toClientExecuteLayout.removeUnConfiguredIamAppsFieldsList(authObject.getDelegatedLinkedDomains());
    toClientExecuteLayout.removeEmptyTab();
    FcFormDataContainer newToClientData = new FcFormDataContainer();
    newToClientData.init(toClientExecuteLayout);
    isModifyObject = FcLayoutUtil.isModifyObjectCategory(fcExecuteFormBean.getTemplateCategoryId());
    FcExecuteFormFlow.setTemplateDataFlags(newToClientData, isModifyObject);
    fcExecuteFormBean.setExecuteFormLayout(toClientExecuteLayout);
    // Domain values go into the new container too when its template has no domain.
    if(FcLayoutViewHandler.isDomainNameEmpty(defaultLayoutId_HDT))
    {
      FcExecuteFormFlow.setDomainSpecificFieldValues(dpValues, newToClientData, fcExecuteFormBean.getDomainName(), rb, loginId, fcExecuteFormBean.getTemplateCategoryId());
    }
    FcExecuteFormFlow.setTemplateData(fcExecuteFormBean);
    if(!fcExecuteFormBean.getIsWorkFlowMode())
    {
      FcExecuteFormFlow.fillAuthorizedFields(request, newToClientData, fcExecuteFormBean.getTemplateCategoryId(), domainName, fcExecuteFormBean.getActionId());
    }
    fcExecuteFormBean.setNamingFormatFields(FcExecuteFormFlow.getNamingFormatFields(newToClientData));
    fcExecuteFormBean.setFormatParticipatingFields(FcExecuteFormFlow.getFormatParticipatingFields(fcExecuteFormBean.getTemplateCategoryId(), newToClientData, fcExecuteFormBean.getNamingFormatFields()));
    fcExecuteFormBean.setMgmtRuleResultFields(MgmtRuleHandler.getMgmtRuleFieldIds(defaultLayoutId_HDT, false));
    fcExecuteFormBean.setMgmtRuleConditionFields(MgmtRuleHandler.getMgmtRuleFieldIds(defaultLayoutId_HDT, true));
    fcExecuteFormBean.setImmediateDupliationCheckFields(FcExecuteFormFlow.getImmediateDupliationCheckFields(newToClientData));
    fcExecuteFormBean.initFeatureFields(newToClientData, loginId);
    // User data is applied over the new container so typed values survive the domain change.
    FcExecuteFormFlow.applyTemplate(newToClientData,userData);
    fcExecuteFormBean.setToClientData(newToClientData);
    IMgmtHandler iMgmtHandler = FcExecuteFormFlow.getMgmtHandlerInstance(fcExecuteFormBean.getTemplateCategoryId());
    iMgmtHandler.updateFieldValuesToAttributes(newToClientData);
    Properties prop = new Properties();
    prop.put("domainName", fcExecuteFormBean.getDomainName());
    prop.put("domainDNSName", fcExecuteFormBean.getDomainDNSName());
    Properties ldapVsValueProps = iMgmtHandler.getLdapVsValues(newToClientData, prop);
    FcExecuteFormFlow.applyNamingFormat(ldapVsValueProps, fcExecuteFormBean.getNamingFormatFields(), newToClientData, userData);
    MgmtRuleFlow.applyMgmtRulesInLayout(toClientExecuteLayout.getLayoutId(), newToClientData, rb,  fcExecuteFormBean.getTemplateData(), userData, fcExecuteFormBean.getADData());
    ArrayList<Properties> list1 = null;
    if(fcExecuteFormBean.getIsWorkFlowMode()){
      list1 = FcLayoutViewHandler.getTemplateNamesForWorkflow(loginId,fcExecuteFormBean.getTemplateCategoryId(),fcExecuteFormBean.getDomainName(),fcExecuteFormBean.getIsSelfRequest());
    }else{
      list1 = FcLayoutViewHandler.getTemplateNames(loginId,fcExecuteFormBean.getTemplateCategoryId(),fcExecuteFormBean.getDomainName(),-1,"");
    }
    if(fcExecuteFormBean.getIsCopyAvailable()){
      request.setAttribute("copyObjectDetails",FcLayoutViewHandler.getCopyObjectDetails(fcExecuteFormBean.getTemplateCategoryId(),rb).toString());
    }
    if(!fcExecuteFormBean.getIsTemplateAvailable())
    {
      request.setAttribute("isTemplateAvailable",fcExecuteFormBean.getIsTemplateAvailable());
    }
    request.setAttribute("selectedTemplateId", defaultLayoutId_HDT.toString());
    String selectedLayoutName = FcLayoutUtil.getLayoutName(list1, defaultLayoutId_HDT);
    request.setAttribute("selectedTemplateName", selectedLayoutName);
    request.setAttribute("uid", request.getParameter("uid"));
    request.setAttribute("templateListSize", list1.size());
    request.setAttribute("selectedDomainName"  , domainName)             ;
    log.log(Level.INFO, " Setting Domain Specific fields finished");
    return mapping.findForward("renderLayout");
  }

  public ActionForward setSelectedSubTab(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response)
  {
    // Tells the page which mail sub-tab to open. For user and group modification, the template's
    // value wins when one side is 0 and the other is 1 or 2; otherwise the object's AD value is
    // used. For example, AD 2 with template 0 gives 0, while AD 1 with template 2 gives 1. Lync,
    // O365 and the raw AD sub-tab are returned as well.
    FcExecuteFormBean fcExecuteFormBean = ClientUtil.getBeanFromRequest(request);
    IMgmtListener iMgmtListener = fcExecuteFormBean.getIMgmtListener();
    response.setContentType("application/json");
    try {
      int adSelectedSubTab = iMgmtListener.getSelectedSubTab();
      int templateSelectedSubTab = iMgmtListener.getTemplateSelectedSubTab();
      JSONObject jsonObj = new JSONObject();
      if(fcExecuteFormBean.getTemplateCategoryId().compareTo(FcExecuteActionConstants.groupModificationTemplateCategoryId) == 0 || fcExecuteFormBean.getTemplateCategoryId().compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId) == 0)
      {
        if((adSelectedSubTab == 0 && templateSelectedSubTab == 1) || (adSelectedSubTab == 1 && templateSelectedSubTab == 0) || (adSelectedSubTab == 0 && templateSelectedSubTab == 2) || (adSelectedSubTab == 2 && templateSelectedSubTab == 0)){
          jsonObj.put("selectedSubTab", templateSelectedSubTab);
        }
        else{
          jsonObj.put("selectedSubTab", adSelectedSubTab);
        }
      }
      else
      {
        jsonObj.put("selectedSubTab", adSelectedSubTab);
      }
      int lyncSelectedSubTab = iMgmtListener.getLyncSelectedSubTab();
      jsonObj.put("lyncSelectedSubTab", lyncSelectedSubTab);
      int o365SelectedSubTab = iMgmtListener.getO365SelectedSubTab();
      jsonObj.put("o365SelectedSubTab", o365SelectedSubTab);
      jsonObj.put("adSelectedSubTab", adSelectedSubTab);
      PrintWriter writer = response.getWriter();
      writer.print(jsonObj.toString());
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  public ActionForward getADValues(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response)
  {
    // AJAX call that loads AD values for one tab and returns the tab together with naming-format
    // and rule results.
    log.log(Level.INFO, " Getting AD values for the Single Tab.");
    HttpSession session = request.getSession();
    Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
    FcExecuteFormBean fcExecuteFormBean = ClientUtil.getBeanFromRequest(request);
    Locale locale = request.getLocale();
    AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
    response.setContentType("application/json");
    try {
      String jsonString = request.getParameter("FcExecuteLayout");
      JSONObject fcLayoutJsonObj = new JSONObject();
      fcLayoutJsonObj = new JSONObject(jsonString);
      FcLayout executeLayout = new FcLayout();
      executeLayout.init(fcLayoutJsonObj);
      // The tab id parameter selects which tab of the posted layout is filled by
      // FcExecuteFormFlow.getADValues.
      Long tabId = Long.parseLong(request.getParameter("tab"));
      FcLayoutTab fcRhsLayoutTab = executeLayout.getTabObject(tabId);
      FcExecuteFormFlow.getADValues(fcRhsLayoutTab, loginId, fcExecuteFormBean, request);
      FcFormDataContainer fromClientData = new FcFormDataContainer();
      fromClientData.init(executeLayout);
      FcFormDataContainer userData = fcExecuteFormBean.getUserData();
      IMgmtHandler iMgmtHandler = FcExecuteFormFlow.getMgmtHandlerInstance(fcExecuteFormBean.getTemplateCategoryId());
      /**
       *  Update the field attributes of the stored client data from its form data container
       *  before the user data is merged and the values are written back to the attributes.
       */
      iMgmtHandler.updateFieldsAttributes(fcExecuteFormBean.getToClientData());
      // Posted values are merged into user data against the stored to-client data, whose
      // attributes were refreshed just before.
      FcExecuteFormFlow.updateUserData(fcExecuteFormBean.getTemplateCategoryId(), fromClientData, fcExecuteFormBean.getToClientData(), userData);
      iMgmtHandler.updateFieldValuesToAttributes(fcExecuteFormBean.getToClientData());
      Properties prop = new Properties();
      prop.put("domainName", fcExecuteFormBean.getDomainName());
      if(fcExecuteFormBean.getDomainDNSName() != null)
      {
        prop.put("domainDNSName", fcExecuteFormBean.getDomainDNSName());
      }
      Properties ldapVsValueProps = iMgmtHandler.getLdapVsValues(fcExecuteFormBean.getToClientData(), prop);
      ArrayList<Long> namingFormatFields = fcExecuteFormBean.getNamingFormatFields();
      // Naming formats and rules are evaluated on the stored to-client data, not on the posted
      // container.
      String formattedNameJSONString = FcExecuteFormFlow.applyNamingFormat(ldapVsValueProps, namingFormatFields, fcExecuteFormBean.getToClientData(), fcExecuteFormBean.getUserData());
      String modifiedFieldsDetailsString = MgmtRuleFlow.applyMgmtRulesInLayout(fcExecuteFormBean.getExecuteFormLayout().getLayoutId(), fcExecuteFormBean.getToClientData(), rb, fcExecuteFormBean.getTemplateData(), fcExecuteFormBean.getUserData(), fcExecuteFormBean.getADData());
      // Only after both results are computed does the posted container replace the stored
      // to-client data.
      iMgmtHandler.updateFieldsAttributes(fromClientData);
      fcExecuteFormBean.setToClientData(fromClientData);
      JSONObject jsonObj = new JSONObject();
      // The tab is serialized to a string inside the JSON, and the whole reply is escaped before
      // writing.
      jsonObj.put("Tab", fcRhsLayoutTab.serializeToJsonString());
      jsonObj.put("namingFormatResult", formattedNameJSONString);
      jsonObj.put("mgmtRuleResult", modifiedFieldsDetailsString);
      PrintWriter writer = response.getWriter();
      writer.print(EscapeUtil.escSplCharsAsHTML(jsonObj.toString()));
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

	public ActionForward showSpecificCategory(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		HttpSession session = request.getSession();
		Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
		Boolean isWorkFlowMode = Boolean.valueOf(request.getParameter("isWorkFlowMode"));

		// -1 means no workflow status filter. It is replaced only in workflow mode, when a value
		// other than "-1" is sent.
		Integer workflowStaus = -1;
		if(isWorkFlowMode){
			String workflowStatusString=request.getParameter("workflowStatus");
			if(workflowStatusString!=null && !workflowStatusString.equals("-1")){
				workflowStaus = Integer.parseInt(request.getParameter("workflowStatus"));
			}
		}
		Long taskDetailsId=null;
		// The literal text "null" is treated like a missing taskDetailsId.
		if (request.getParameter("taskDetailsId")!=null && (!request.getParameter("taskDetailsId").equals("null"))) {
			taskDetailsId = Long.parseLong(request.getParameter("taskDetailsId"));
		}
		try {
			// Group category 1 is used when none is given.
			Long groupCategoryId = 1L;

			if (request.getParameter("groupCategoryId") != null) {
				groupCategoryId = Long.parseLong(request.getParameter("groupCategoryId"));
			}
			String domainName ="";
			if(request.getParameter("domainName")!=null){
				domainName=request.getParameter("domainName");
			}
			Long templateCategoryId = Long.parseLong(request.getParameter("templateCategoryId"));
			Locale locale = request.getLocale();
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
			// Ten templates per page. The page count is rounded up, so 23 templates give 2 full
			// pages plus 1, which is 3, while 20 give exactly 2.
			int range = 10;
			int totalTemplateCount;
			if(isWorkFlowMode){
				// The total count comes from the category's template list, with self request fixed
				// to false in workflow mode.
				totalTemplateCount = FcLayoutViewHandler.getTemplateNamesForWorkflow(loginId, templateCategoryId,
						domainName, Boolean.FALSE.booleanValue(), -1, "", workflowStaus, taskDetailsId).size();
			}else{
				totalTemplateCount = FcLayoutViewHandler.getTemplateNames(loginId, templateCategoryId, domainName, -1, "").size();
			}

			String searchText = "";
			// The templates shown are those of the group category and domain with empty search
			// text, and this call takes no login id.
			ArrayList<Properties> templateList = FcLayoutViewHandler.getLayoutNamesForTemplateGroupCategory(groupCategoryId, domainName, searchText, false);
			int searchTemplateCount = templateList.size();
			int totalPages = searchTemplateCount / range;
			if(searchTemplateCount % range != 0){
				totalPages += 1;
			}
			ByteArrayOutputStream outNode = searchTemplateXMLElement(templateList, rb, totalPages, totalTemplateCount, searchTemplateCount);

			response.setContentType("text/xml; charset=UTF-8");
			PrintWriter writer = response.getWriter();
			writer.print(outNode);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public ActionForward searchTemplate(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		try {
			Long loginId = ClientUtil.getSessionLoginId(request);
			String domainName = request.getParameter("domainName");
			Long templateCategoryId = new Long(request.getParameter("templateCategoryId"));

			// Authorization is checked before anything else; an unauthorized request gets the
			// unauthorized reply and no data.
			if (!isAuthorizedForSearchTemplate(request)) {
				ClientUtil.writeAsUnauthorizedRequest(response);
				return null;
			}

			boolean isWorkFlowMode = Boolean.parseBoolean(request.getParameter("isWorkFlowMode"));
			boolean isSelfRequest = Boolean.parseBoolean(request.getParameter("isSelfRequest"));

			Integer workflowStaus = -1;
			if(isWorkFlowMode){
				String workflowStatusString=request.getParameter("workflowStatus");
				if(workflowStatusString!=null && !workflowStatusString.equals("-1")){
					workflowStaus = Integer.parseInt(request.getParameter("workflowStatus"));
				}
			}
			Long taskDetailsId=null;
			if (request.getParameter("taskDetailsId")!=null && !request.getParameter("taskDetailsId").equals("null")) {
				taskDetailsId = Long.parseLong(request.getParameter("taskDetailsId"));
			}
			Locale locale = request.getLocale();
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
			int range = 10;
			// Pages start at 1, and startIndex is one-based: page 3 gives (3 - 1) * 10 + 1 = 21.
			int pageNumber = 1;
			if (request.getParameter("pageNumber") != null) {
				pageNumber = Integer.parseInt(request.getParameter("pageNumber"));
			}
			int totalTemplateCount = 0;
			int searchTemplateCount = 0;
			int startIndex = (pageNumber - 1) * range + 1;
			// A group category id of 0 means no group filter, and the calls without that argument
			// are used.
			Long templateGroupCategoryId = 0L;
			if (request.getParameter("templateGroupCategoryId") != null) {
				templateGroupCategoryId = Long.parseLong(request.getParameter("templateGroupCategoryId"));
			}
			// The total count ignores the search text and is read with start index -1.
			if(isWorkFlowMode){
				totalTemplateCount = FcLayoutViewHandler.getTemplateNamesForWorkflow(loginId, templateCategoryId,
						domainName, isSelfRequest, -1, "", workflowStaus, taskDetailsId, templateGroupCategoryId).size();
			}else{
				if(templateGroupCategoryId != 0L) {
					totalTemplateCount = FcLayoutViewHandler.getTemplateNames(loginId, templateCategoryId, domainName, -1, "", templateGroupCategoryId).size();
				} else {
					totalTemplateCount = FcLayoutViewHandler.getTemplateNames(loginId, templateCategoryId, domainName, -1, "").size();
				}
			}
			String searchText = request.getParameter("searchText");
			// A search count is computed only for non-blank search text; otherwise it equals the
			// total.
			if (searchText != null && !searchText.trim().isEmpty()) {
				searchText = request.getParameter("searchText");

				if(isWorkFlowMode){

					searchTemplateCount = FcLayoutViewHandler.getTemplateNamesForWorkflow(loginId, templateCategoryId,
							domainName, isSelfRequest, -1, searchText, workflowStaus,taskDetailsId, templateGroupCategoryId).size();
				}else{
					if(templateGroupCategoryId != 0L) {
						searchTemplateCount = FcLayoutViewHandler.getTemplateNames(loginId, templateCategoryId, domainName, -1, searchText, templateGroupCategoryId).size();
					} else {
						searchTemplateCount = FcLayoutViewHandler.getTemplateNames(loginId, templateCategoryId, domainName, -1, searchText).size();
					}

				}

			}
			else {
				searchTemplateCount = totalTemplateCount;
			}

			// Pages are counted from the search count, rounding up any remainder.
			int totalPages = searchTemplateCount / range;
			if (searchTemplateCount % range != 0) {
				totalPages += 1;
			}
			// A null search text becomes an empty string before the page query.
			if(searchText == null) {
				searchText = "";
			}
			ArrayList<Properties> templateList;
			if(isWorkFlowMode){
				// The page list uses startIndex, so only the requested page is returned.
				templateList =  FcLayoutViewHandler.getTemplateNamesForWorkflow(loginId, templateCategoryId,
						domainName, isSelfRequest, startIndex, searchText,
						workflowStaus, taskDetailsId, templateGroupCategoryId);
			}else{
				if(templateGroupCategoryId != 0L) {
					templateList =  FcLayoutViewHandler.getTemplateNames(loginId, templateCategoryId,
							domainName, startIndex, searchText, templateGroupCategoryId);
				} else {
					templateList =  FcLayoutViewHandler.getTemplateNames(loginId, templateCategoryId,
							domainName, startIndex, searchText);
				}
			}
			ByteArrayOutputStream outNode = searchTemplateXMLElement(templateList, rb, totalPages, totalTemplateCount, searchTemplateCount);
			response.setContentType("text/xml; charset=UTF-8");
			PrintWriter writer = response.getWriter();
			writer.print(outNode);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Decides whether the login may list templates for the category. In workflow mode a self
	 * request needs self-modify rights; otherwise the workflow choose-template action is needed,
	 * except that contact creation and modification are always allowed. Outside workflow the
	 * view-template action is enough, or else the create or modify action that matches the
	 * category.
	 */
	public boolean isAuthorizedForSearchTemplate(HttpServletRequest request) {
		// A missing or non-numeric category parameter throws NumberFormatException to the caller.
		Long templateCategoryId = new Long(request.getParameter("templateCategoryId"));
		Properties templateActionDetails = FcLayoutViewHandler.getTemplateActionDetails(templateCategoryId);
		Long viewActionId = (Long) templateActionDetails.get("VIEW_TEMPLATE_ACTION_ID");

		boolean isWorkFlowMode = Boolean.parseBoolean(request.getParameter("isWorkFlowMode"));
		if (isWorkFlowMode) {
			boolean isSelfRequest = Boolean.parseBoolean(request.getParameter("isSelfRequest"));
			if (isSelfRequest) {
				// Self requests are checked by login id alone, without the domain.
				return ClientAuthorizationUtil.isSelfModifyAuthorized(ClientUtil.getSessionLoginId(request));
			}
			else {
				String domainName = request.getParameter("domainName");
				Long actionIdWfTemplate = FcLayoutViewHandler.getActionIdForChangingWorkflowTemplate(templateCategoryId);
				return (ClientAuthorizationUtil.isAuthorizedForChooseTemplate(request, domainName, actionIdWfTemplate)
						|| (templateCategoryId.equals(FcExecuteActionConstants.contactCreationTemplateCategoryId))
						|| (templateCategoryId.equals(FcExecuteActionConstants.contactModificationTemplateCategoryId)));
			}
		}
		else {
			// Viewing templates covers every category. Each branch below grants one category pair
			// through its own create or modify right: user modification with only MODIFY_USER, for
			// example, still returns true.
			if (ClientAuthorizationUtil.isAuthorized(request, viewActionId)) {
				return true;
			}
			else if ((templateCategoryId.equals(FcExecuteActionConstants.userCreationTemplateCategoryId) &&
					ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.CREATE_USER_ACTION_ID))
					|| (templateCategoryId.equals(FcExecuteActionConstants.userModificationTemplateCategoryId)
							&& ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.MODIFY_USER_ACTION_ID))) {
				return true;
			}
			else if ((templateCategoryId.equals(FcExecuteActionConstants.computerCreationTemplateCategoryId) &&
					ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.CREATE_COMPUTER_ACTION_ID))
					|| (templateCategoryId.equals(FcExecuteActionConstants.computerModificationTemplateCategoryId)
							&& ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.MODIFY_COMPUTER_ACTION_ID))) {
				return true;
			}
			else if ((templateCategoryId.equals(FcExecuteActionConstants.groupCreationTemplateCategoryId) &&
					ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.CREATE_GROUP_ACTION_ID))
					|| (templateCategoryId.equals(FcExecuteActionConstants.groupModificationTemplateCategoryId)
							&& ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.MODIFY_GROUP_ACTION_ID))) {
				return true;
			}
			else if ((templateCategoryId.equals(FcExecuteActionConstants.contactCreationTemplateCategoryId) &&
					ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.CREATE_CONTACT_ACTION_ID))
					|| (templateCategoryId.equals(FcExecuteActionConstants.contactModificationTemplateCategoryId)
							&& ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.MODIFY_CONTACT_ACTION_ID))) {
				return true;
			}
			else if ((templateCategoryId.equals(FcExecuteActionConstants.sharedMailboxCreationTemplateCategoryId) &&
					ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.CREATE_SHARED_MAILBOX_ACTION_ID))
					|| (templateCategoryId.equals(FcExecuteActionConstants.sharedMailboxModificationTemplateCategoryId)
							&& ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.MODIFY_SHARED_MAILBOX_ACTION_ID))) {
				return true;
			}
			else if ((templateCategoryId.equals(FcExecuteActionConstants.ouCreationTemplateCategoryId) &&
					ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.CREATE_OU_ACTION_ID))
					|| (templateCategoryId.equals(FcExecuteActionConstants.ouModificationTemplateCategoryId)
							&& ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.MODIFY_OU_ACTION_ID))) {
				return true;
			}
			// Categories not listed, or listed without the matching right, are refused.
			return false;
		}
	}

	/*
	 * Builds the XML reply for the template chooser: templates grouped by their
	 * template group category, plus the result count, page count and total count.
	 */
	private ByteArrayOutputStream searchTemplateXMLElement(ArrayList<Properties> templateList, AdventNetResourceBundle rb,
			int totalPages, int totalRecordsCount, int searchRecordsCount) {
		ByteArrayOutputStream outNode = null;

		try {
			DocumentBuilder builder = SecurityUtil.getDocumentBuilder();
			Document document = builder.newDocument();
			Element data = document.createElement("data");
			document.appendChild(data);

			String searchTemplateResult = "";
			Long templateGrpCategoryId = null;
			String templateGrpCategoryName = "";
			Properties templateDetailProp;
			ArrayList<String> displayOrder = new ArrayList<String>();
			HashMap<String, ArrayList<String>> layoutGroupList = new HashMap<String, ArrayList<String>>();
			HashMap<String, Long> templateGroupCatDetails = new HashMap<String, Long>();
			HashMap<String,Long> layoutIds = new HashMap<String,Long>();
			// Each template is placed under the first group category of its lookup result. An
			// empty result makes next() throw NoSuchElementException, the catch prints it, and the
			// method returns null.
			for (Properties templateDet : templateList) {
				Map.Entry<Long, String> entry;
				HashMap<Long, String> templateGrpDetails = FcLayoutViewHandler.getTemplateGroupCategoryIds(-1L, (Long) templateDet.get("LAYOUT_ID"));
				entry = templateGrpDetails.entrySet().iterator().next();
				templateGrpCategoryId =  entry.getKey();
				templateGrpCategoryName = entry.getValue();
				// Ids are keyed by the escaped display name, so two templates with the same name
				// share one entry and the later id is kept.
				layoutIds.put(ClientUtil.htmlEscape(rb.getString((String)templateDet.get("LAYOUT_NAME"))),(Long)templateDet.get("LAYOUT_ID"));

				// displayOrder records groups in the order they are first seen, since the HashMaps
				// do not keep order.
				if(!layoutGroupList.containsKey(templateGrpCategoryName)){
					displayOrder.add(templateGrpCategoryName);
					ArrayList<String>layoutName = new ArrayList<String>();
					String ln=ClientUtil.htmlEscape(rb.getString((String)templateDet.get("LAYOUT_NAME")));
					layoutName.add(ln);
					layoutGroupList.put(templateGrpCategoryName, layoutName);
					templateGroupCatDetails.put(templateGrpCategoryName,templateGrpCategoryId);
				}
				else{
					ArrayList<String>layoutNames =layoutGroupList.get(templateGrpCategoryName);
					layoutNames.add(ClientUtil.htmlEscape(rb.getString((String)templateDet.get("LAYOUT_NAME"))));
				}
			}
			String htmlBlock ="";
			String alterHtmlBlock =" <div class=\"search\" id=\"searchDiv\" style=\"\">"+ "<input type=\"text\" id=\"templateSearchText\" name=\"templateSearchText\" value=\"Search Template Name\" " +
					"onclick=\"clearSearchTemplateText();\" onblur=\"showDefaultValue();\" onkeyup=\"doTemplateSearch(1, '<%=ADMPEncoder.encodeForJavaScript(selectedDomainName)%>', '<%=templateCategoryId%>');\">"
					+"<ul id=\"navigateDiv\" style=\"\" class=\"table-navigation admp-mt-2\">" +
					"<li class=\"bdr-none\"><a href=\"#\" id=\"prevDisabledNavigator\"><i class=\"admp-icon icn-prev icn-disable admp-mr-0\"></i></a>"+
					"<a href=\"#\" id=\"prevEnabledNavigator\" style=\"display:none\"><i class=\"admp-icon icn-prev admp-mr-0\"></i></a></li>"+
					"<li class=\"bdr-none\"><a href=\"javascript:doTemplateSearch(2, '<%=ADMPEncoder.encodeForJavaScript(selectedDomainName)%>', '<%=templateCategoryId%>');\" id=\"nextEnabledNavigator\"><i class=\"admp-icon icn-next admp-mr-0\"></i></a>"
					+"<a href=\"#\" id=\"nextDisabledNavigator\" style=\"display:none\"><i class=\"admp-icon icn-next icn-disable admp-mr-0\"></i></a></li></ul></div>";
			if (!layoutGroupList.isEmpty()) {
				for (int i = 0; i < displayOrder.size(); i++) {
					Long templateGroupCategoryId = templateGroupCatDetails.get(displayOrder.get(i));
					ArrayList<String> layoutNames = layoutGroupList.get(displayOrder.get(i));
					// Group names are HTML-encoded here; layout names were already escaped when
					// they were stored.
					htmlBlock=htmlBlock+"<li class=\"options-group\"><ul><li class=\"dropdown-header\" title=\""+ADMPEncoder.encodeHTML(rb.getString(displayOrder.get(i)))+
							"\" id=\"list_grpCatId_"+templateGroupCategoryId+"\"><b class=\"admp-make-block\">"+ADMPEncoder.encodeHTML(rb.getString(displayOrder.get(i)))+"</b>";
					for (int j = 0; j < layoutNames.size(); j++) {
						String lName = layoutNames.get(j);
						Long layoutID = layoutIds.get(lName);
						// Each layout becomes a radio button whose value is the id found by its
						// display name.
						htmlBlock=htmlBlock+"<li style=\"overflow:hidden\" title=\""+lName+"\"><label class=\"radio-inline\" style=\"cursor:pointer;\"><input type='radio' name='templates' value="+layoutID+">"+lName+"</label></li>";
					}
					htmlBlock += "</ul>";
				}
			}
			if (templateList != null && !templateList.isEmpty()) {
				for (Iterator iterator = templateList.iterator(); iterator.hasNext();) {
					templateDetailProp = (Properties) iterator.next();
					Long tempID = (Long) templateDetailProp.get("LAYOUT_ID");
					String tempName = ClientUtil.htmlEscape(rb.getString((String) templateDetailProp.get("LAYOUT_NAME")));

					searchTemplateResult = searchTemplateResult + " <li><label class=\"radio-inline\"><input type='radio' name='templates' value='"+tempID+"'/>"+tempName+"</label></li>";
				}
			}

			searchTemplateResult = htmlBlock;
			Element templateResultElt = document.createElement("templateResultElt");
			// The markup is stored as an XML attribute value, and the transformer escapes it
			// during output.
			templateResultElt.setAttribute("searchTemplateResult", searchTemplateResult);
			data.appendChild(templateResultElt);

			Element templateSizeElt = document.createElement("templateSizeElt");
			// templateListSize carries the search count, while totalRecordsCount carries the
			// unfiltered total.
			templateSizeElt.setAttribute("templateListSize", Integer.toString(searchRecordsCount));
			data.appendChild(templateSizeElt);

			Element totalPagesElt = document.createElement("totalPagesElt");
			totalPagesElt.setAttribute("totalPages", Integer.toString(totalPages));
			data.appendChild(totalPagesElt);

			Element totalRecordsCountElt = document.createElement("totalRecordsCountElt");
			totalRecordsCountElt.setAttribute("totalRecordsCount", Integer.toString(totalRecordsCount));
			data.appendChild(totalRecordsCountElt);

			DOMSource source = new DOMSource(data);

			Transformer transformer = TransformerFactory.newInstance().newTransformer();

			// Output encoding follows the JVM's file.encoding property, while callers declare
			// UTF-8 in the content type.
			transformer.setOutputProperty(OutputKeys.ENCODING, System.getProperty("file.encoding"));

			outNode = new ByteArrayOutputStream();

			StreamResult result = new StreamResult(outNode);

			transformer.transform(source, result);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return outNode;
	}

    public ActionForward showImportDiv(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        // The flag tells the import page it opens inside a layout modal.
        request.setAttribute("islayoutModal", true);
        return mapping.findForward("importRulesDiv");
    }

    public ActionForward members(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // The members page is the default; a csvImport operation switches to the CSV list page
        // after importing.
        String forward = "members";
        try {
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            String operation = request.getParameter("operation");
            String domainName = request.getParameter("domainName");
            String groupType = request.getParameter("groupType");
            String groupScope = request.getParameter("groupScope");
            String fieldId = request.getParameter("fieldId");
            // roleActionId is 0 when the parameter is absent.
            Long roleActionId = 0l;
            if(request.getParameter("roleActionId") != null) {
                roleActionId = Long.parseLong(request.getParameter("roleActionId"));
            }
            if(operation != null && operation.equals("csvImport")) {
                forward = "csvList";
                FcExecuteFormFlow.csvImport(request, rb);
            }
            if(domainName != null) {
                request.setAttribute("domainName", domainName);
            }
            request.setAttribute("groupType", groupType);
            request.setAttribute("groupScope", groupScope);
            if(fieldId != null) {
                request.setAttribute("fieldId", fieldId);
            }
            if(roleActionId != null) {
                request.setAttribute("roleActionId", roleActionId);
            }
            if(request.getParameter("componentId") != null) {
                request.setAttribute("componentId", Long.parseLong(request.getParameter("componentId")));
            }
            // dataLevel defaults to 0 when absent; validateSelected treats 0 as no cross-domain
            // lookup.
            if(request.getParameter("dataLevel") != null) {
                request.setAttribute("dataLevel", Integer.parseInt(request.getParameter("dataLevel")));
            }
            else {
                request.setAttribute("dataLevel", 0);
            }
            if(request.getParameter("uid") != null) {
                request.setAttribute("uid", request.getParameter("uid"));
            }
        }
        catch(Exception e) {
            // On failure the CSV page gets an empty list and the exception message.
            request.setAttribute("csvList", new ArrayList<String>());
            request.setAttribute("errorMessage", e.getMessage());
            e.printStackTrace();
        }
        return mapping.findForward(forward);
    }

    /*
    The selected objects are parsed and sorted into the valid, unauthorized and not-existing
    lists, which are set into the request together with the members list.
     */
    public ActionForward validateSelected(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        HttpSession session = request.getSession();
        Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
        ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
        FcExecuteFormBean fcExecuteFormBean = ClientUtil.getBeanFromRequest(request);
        // Workflow view requests are validated as if not in workflow mode.
        boolean isWorkFlowMode = fcExecuteFormBean.getIsWorkFlowMode() && !fcExecuteFormBean.getIsWFViewRequest();

        String keyLdapName = request.getParameter("keyLdapName");
        String domainName = request.getParameter("domainName");
        String selectedDomain = request.getParameter("selectedDomain");
        String groupType = request.getParameter("groupType");
        String groupScope = request.getParameter("groupScope");
        // In workflow mode roleActionId is 0; otherwise the parameter is required, and a missing
        // one throws.
        Long roleActionId = fcExecuteFormBean.getIsWorkFlowMode() ? 0l : Long.parseLong(request.getParameter("roleActionId"));
        String selectedList = request.getParameter("selectedObjects");
        String[] validSelected = {};
        // selectedObjects is a JSON object keyed "0" to "n-1". For example,
        // {"0":"CN=A","1":"CN=B"} gives a two-item array. If parsing fails the array stays empty;
        // if a later key is missing, the slots already filled are kept and the rest stay null.
        if(selectedList != null && !selectedList.isEmpty()) {
            try {
                JSONObject selectedObjects = new JSONObject(selectedList);
                validSelected = new String[selectedObjects.length()];
                for(int idx = 0; idx < selectedObjects.length(); idx++) {
                    validSelected[idx] = selectedObjects.get(String.valueOf(idx)).toString();
                }
            }
            catch(Exception e) {
                e.printStackTrace();
            }
                
        }
        
        // Shared holder passed to validateAndFillList, which sorts objects into valid,
        // unauthorized and not-existing lists and fills the members table.
        Properties prop = new Properties();
        prop.put("validList", new ArrayList<String>());
        prop.put("unAuthList", new ArrayList<String>());
        prop.put("notExistsList", new ArrayList<String>());
        prop.put("membersList", new Hashtable<String, Properties>());
        prop.put("componentId", new Long(request.getParameter("componentId")));

        
        long componentId = Long.parseLong(request.getParameter("componentId"));
        int dataLevel = Integer.parseInt(request.getParameter("dataLevel"));
        boolean crossDomain = false;
        // The case-sensitive comparison marks the selection as cross-domain when the page's domain
        // and the chosen domain differ.
        if(!domainName.equals(selectedDomain)) //Cross domain
        {
            crossDomain = true;
        }
        if(validSelected != null && keyLdapName != null) {
            // The simple one-domain path is used unless the key is a DN, the component id is one
            // of the four listed, and dataLevel is above 0.
            if( !(keyLdapName.equalsIgnoreCase("distinguishedName") || keyLdapName.equalsIgnoreCase("dn"))
                    || !(componentId == 8L 
                    || componentId == 42L
                    || componentId == 62L
                    || componentId == 72L)
                            ||  dataLevel <= 0 
                )
            {
                /* If the attribute is not DN/distinguishedName then all the selected list is from the designated domain only
                 * So no need to find the Domain/Forest for each member
                 */
                FcExecuteFormFlow.validateAndFillList(prop, validSelected, keyLdapName, loginId, selectedDomain, groupType, groupScope, crossDomain, false,isWorkFlowMode,roleActionId, authObject);
            }
            else {
                    // dataLevel 1 searches the forest and 2 searches across forests; any other
                    // value, such as 3, stays at domain scope.
                    String scope = "domain";
                    if(dataLevel == 1) {
                        scope = "forest";
                    }
                    if(dataLevel == 2) {
                        scope = "cross-forest";
                    }
                    Long forestId = ForestHandler.getForestId(domainName);
                    ArrayList<String> crossDomainList = DomainUtil.getDomainListByScope(scope, domainName, loginId, roleActionId, authObject, null, isWorkFlowMode);
                    Hashtable<String, ArrayList<String>> domainVSObjectMap = new Hashtable<String, ArrayList<String>>();
                    // Each DN's domain is taken from the DN. Domains outside the allowed scope go
                    // to notExistsList; the rest are grouped by domain, with duplicate DNs in a
                    // domain dropped.
                    for(String dn: validSelected) {
                        String objectDomain = DomainUtil.getDomainNamefromDN(dn);
                        if(!DomainUtil.containsEqualIgnoreCase(crossDomainList, objectDomain)) {
                            ((ArrayList) prop.get("notExistsList")).add(dn);
                        }
                        else {
                            ArrayList<String> dnList = domainVSObjectMap.get(objectDomain);
                            if(dnList == null) {
                                dnList = new ArrayList<String>();
                                domainVSObjectMap.put(objectDomain, dnList);
                            }
                            if(!dnList.contains(dn)) {
                                dnList.add(dn);
                            }
                        }
                    }
                    // Each domain group is validated on its own, flagged cross-forest when its
                    // forest id differs from the page domain's and cross-domain when its name
                    // differs ignoring case.
                    Iterator<String> itr = domainVSObjectMap.keySet().iterator();
                    while(itr.hasNext() ) {
                        String objectDomain = itr.next();
                        Long tempId = ForestHandler.getForestId(objectDomain);
                        boolean crossForest = false;
                        crossDomain = false;
                        if(!forestId.equals(tempId)) {
                            crossForest = true;
                        }
                        if(!domainName.equalsIgnoreCase(objectDomain)) {
                            crossDomain = true;
                        }
                        
                        ArrayList<String> dnList = domainVSObjectMap.get(objectDomain);
                        FcExecuteFormFlow.validateAndFillList(prop, dnList.toArray(new String[0]), keyLdapName, loginId, objectDomain, groupType, groupScope, crossDomain, crossForest,isWorkFlowMode,roleActionId, authObject);
                    }
            }
        }
        request.setAttribute("validList", (ArrayList) prop.get("validList"));
        request.setAttribute("unAuthList", (ArrayList) prop.get("unAuthList"));
        request.setAttribute("notExistsList", (ArrayList) prop.get("notExistsList"));
        request.setAttribute("membersList", (Hashtable) prop.get("membersList"));
        
        return mapping.findForward("validatedList");
    }

    public ActionForward copyObject(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        log.log(Level.INFO, "Copy Object Started ");
        Long domainID = 1L;
        Locale locale = request.getLocale(); //gets the locale
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale); //gets the instance of the ResourceBundle
        try {
            String objectGUID = request.getParameter("objectGUID");
            String jsonString = request.getParameter("FcExecuteLayout");
            Boolean isExecutionPage = Boolean.valueOf(request.getParameter("isExecutionPage"));
            JSONObject fcLayoutJsonObj = new JSONObject(jsonString);
            FcLayout executeLayout = new FcLayout();
            executeLayout.init(fcLayoutJsonObj);

            FcFormDataContainer fromClientData = new FcFormDataContainer();
            fromClientData.init(executeLayout);

            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");

            FcExecuteFormBean fcExecuteFormBean = ClientUtil.getBeanFromRequest(request);
            // The source object's values are read into a container shaped like the posted layout
            // and returned as JSON in fieldsArrayString.
            FcFormDataContainer copiedDataContainer = CopyObjectExecuteFlow.getCopyObjectValues(fromClientData, isExecutionPage, loginId, fcExecuteFormBean, objectGUID,FcExecuteFormFlow.getAuthObject(request));
            request.setAttribute("fieldsArrayString", copiedDataContainer.serializeToJsonObject().toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mapping.findForward("copySelectedObject");
    }

    public ActionForward getCopyObjectPreviewPage(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        log.log(Level.INFO, "Copy Object Preview started ");
        Locale locale = request.getLocale(); //gets the locale
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale); //gets the instance of the ResourceBundle
        String returnString = "CustomizePage";
        try {
            String objectGUID = request.getParameter("objectGUID");
            Boolean isExecutionPage = Boolean.valueOf(request.getParameter("isExecutionPage"));
            String jsonString = request.getParameter("FcExecuteLayout");
            JSONObject fcLayoutJsonObj = new JSONObject(jsonString);
            FcLayout executeLayout = new FcLayout();
            executeLayout.init(fcLayoutJsonObj);
            FcFormDataContainer fromClientData = new FcFormDataContainer();
            fromClientData.init(executeLayout);

            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            FcExecuteFormBean fcExecuteFormBean = ClientUtil.getBeanFromRequest(request);
            Long templateCategoryId = fcExecuteFormBean.getTemplateCategoryId();
            String attributeList = request.getParameter("AttributeList");
            // When AttributeList is sent, its comma-separated field list is saved as the login's
            // copy selection and the preview page is shown. Otherwise the customize page gets the
            // field options.
            if(attributeList != null) {
                returnString = "previewPage";
                ArrayList fieldList = new ArrayList(Arrays.asList(attributeList.split(",")));
                CopyObjectUtil.saveCopyFields(templateCategoryId, loginId, fieldList);
            } else {
                JSONArray layoutTabFieldsJsonArray = CopyObjectUtil.getFieldOptionsList(jsonString, isExecutionPage, templateCategoryId, loginId);
                request.setAttribute("layoutTabFieldsJsonArray", layoutTabFieldsJsonArray);
            }
            // Copy values are read after the selection is saved, and both a preview view and the
            // raw fields JSON are set.
            FcFormDataContainer copiedDataContainer = CopyObjectExecuteFlow.getCopyObjectValues(fromClientData, isExecutionPage, loginId, fcExecuteFormBean, objectGUID,FcExecuteFormFlow.getAuthObject(request));
            JSONArray fieldsPreviewJsonArray = CopyObjectExecuteFlow.getCopyObjectPreivewPageView(copiedDataContainer, rb);
            request.setAttribute("fieldsPreviewArray", fieldsPreviewJsonArray);
            request.setAttribute("fieldsArray", copiedDataContainer.serializeToJsonObject().toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mapping.findForward(returnString);
    }

    public ActionForward getMemberList(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String[] validSelected = request.getParameterValues("validSelected");
        String[] notExistsSelected = request.getParameterValues("notExistsSelected");
        String[] moreNosSelected = request.getParameterValues("moreNosSelected");

        Hashtable members = new Hashtable();

        // Valid selections are added with true, while not-existing and over-limit selections are
        // added with false, all into one table.
        if (validSelected != null) {
            FcExecuteFormFlow.setMembersList(request, members, validSelected, true);
        }

        if (notExistsSelected != null) {
            FcExecuteFormFlow.setMembersList(request, members, notExistsSelected, false);
        }

        if (moreNosSelected != null) {
            FcExecuteFormFlow.setMembersList(request, members, moreNosSelected, false);
        }

        request.setAttribute("members", members);

        return mapping.findForward("validatedList");
    }

    public ActionForward getNewFilterField(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        
        // The ids and order are parsed here, and a missing or non-numeric value throws to the
        // framework.
        request.setAttribute("fieldId", new Long(request.getParameter("fieldId")));
        request.setAttribute("fieldOrder", new Integer(request.getParameter("fieldOrder")));
        request.setAttribute("filterFieldId", new Long(request.getParameter("filterFieldId")));
        request.setAttribute("uid", request.getParameter("uid"));
        return mapping.findForward("createFilterField");
    }

    public ActionForward getSupportedMatchCriterias(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        
        Long fieldId =new Long(request.getParameter("fieldId"));
        
        Locale locale = request.getLocale();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
        response.setContentType("application/json");
        try {
            JSONArray supportedMatchCriteriasArray = new JSONArray();
            // A field id of -1 asks for every match criterion instead of those supported by one
            // field.
            if(fieldId.compareTo(-1L) ==0){
                supportedMatchCriteriasArray = FcRecipientFilterUtil.getAllMatchCriterias(rb);
            }else{
                supportedMatchCriteriasArray = FcRecipientFilterUtil.getSupportedMatchCriterias(fieldId,rb);
            }
            PrintWriter writer = response.getWriter();
            writer.print(supportedMatchCriteriasArray.toString());
          } catch (Exception e) {
            e.printStackTrace();
         }
        // The JSON is already written, and findForward(null) gives no page to forward to.
        return mapping.findForward(null);
    }

    public ActionForward getFilterFieldComponent (ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        String fieldDetailsStr = request.getParameter("fieldDetailsStr");
        String domainName = request.getParameter("domainName");
        Long filterFieldId = new Long(request.getParameter("filterFieldId"));
        Locale locale = request.getLocale();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
        
        try{
            JSONObject fieldDetailsJsonObj = new JSONObject(fieldDetailsStr);
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            
            // Builds the value component for a filter field from its posted details, domain and
            // login.
            JSONObject componentDetailsObj = FcRecipientFilterUtil.getComponentDetails(fieldDetailsJsonObj,domainName,loginId, rb);
            request.setAttribute("componentDetails", componentDetailsObj.toString());
            request.setAttribute("filterFieldId", filterFieldId);
            request.setAttribute("defaultComponentId", fieldDetailsJsonObj.getLong("defaultComponentId"));
            request.setAttribute("islayoutModal", true);

        }catch(Exception e){
            e.printStackTrace();
        }

        return mapping.findForward("filterFieldValue");
    }

    public ActionForward checkForDuplicate(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        String jsonString = request.getParameter("FcExecuteLayout");

        JSONObject fcLayoutJsonObj = null;
        Locale locale = request.getLocale();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
        HttpSession session = request.getSession();
        Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
        try {
            fcLayoutJsonObj = new JSONObject(jsonString);
            // The category comes from the posted JSON and is cast to String; a numeric JSON value
            // throws ClassCastException, which the catch prints.
            String templaateCategoryId = (String) fcLayoutJsonObj.get("templateCategoryId");

            FcLayout executeLayout = new FcLayout();
            executeLayout.init(fcLayoutJsonObj);
            FcFormDataContainer fromClientData = new FcFormDataContainer();
            fromClientData.init(executeLayout);

            FcExecuteFormBean fcExecuteFormBean = ClientUtil.getBeanFromRequest(request);

            // The duplicate map is written back as a JSON object.
            Map m = FcExecuteFormFlow.getDuplicateList(fcExecuteFormBean,fromClientData,
                    loginId, rb, templaateCategoryId);
            
            JSONObject jsonObject = new JSONObject(m);
            response.setContentType("application/json");
                PrintWriter writer = response.getWriter();
                writer.print(jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

            return null;
        }

    /**
     * Static so other classes can reuse it. It merges the posted values, refreshes attributes,
     * applies custom-attribute naming formats and then the standard ones on the same container,
     * and stores that container as to-client data.
     */
    public static String getFormattedNameJSONString(HttpServletRequest request) throws Exception, JSONException {
        String jsonString = request.getParameter("FcExecuteLayout");

        JSONObject fcLayoutJsonObj = new JSONObject();
        fcLayoutJsonObj = new JSONObject(jsonString);
        FcLayout executeLayout = new FcLayout();
        executeLayout.init(fcLayoutJsonObj);

        FcFormDataContainer fromClientData = new FcFormDataContainer();
        fromClientData.init(executeLayout);

        FcExecuteFormBean fcExecuteFormBean = ClientUtil.getBeanFromRequest(request);
        FcFormDataContainer userData = fcExecuteFormBean.getUserData();
        FcExecuteFormFlow.updateUserData(fcExecuteFormBean.getTemplateCategoryId(),fromClientData, fcExecuteFormBean.getToClientData(), userData);
        IMgmtHandler iMgmtHandler = FcExecuteFormFlow.getMgmtHandlerInstance(fcExecuteFormBean.getTemplateCategoryId());
        iMgmtHandler.updateFieldsAttributes(fromClientData);

        iMgmtHandler.updateFieldValuesToAttributes(fromClientData);
        Properties prop = new Properties();
        prop.put("domainName", fcExecuteFormBean.getDomainName());
        prop.put("domainDNSName", fcExecuteFormBean.getDomainDNSName());
        Properties ldapVsValueProps = iMgmtHandler.getLdapVsValues(fromClientData, prop);
        ArrayList<Long> namingFormatFields = fcExecuteFormBean.getNamingFormatFields();

        FcExecuteFormFlow.applyNamingFormatForCustomAttributes(ldapVsValueProps, namingFormatFields, fromClientData, userData);
        String formattedNameJSONString = FcExecuteFormFlow.applyNamingFormat(ldapVsValueProps, namingFormatFields, fromClientData, userData);
        fcExecuteFormBean.setToClientData(fromClientData);
        return formattedNameJSONString;
    }

    /**
     * JSON variant of the template search. Unlike the Struts handler, its total count uses the
     * search text, so it is the filtered count, and taskDetailsId defaults to -1.
     */
    public void searchTemplate(HttpServletRequest request,
            HttpServletResponse response) {
        try {
            HttpSession session = request.getSession();
            Long loginId = (Long) session
                    .getAttribute("ADMP_SESSION_LOGIN_ID");
            JSONObject responseObj = new JSONObject();
            String params = request.getParameter("params");
            JSONObject requestParams = new JSONObject(params);
            boolean isWorkFlowMode = requestParams.optBoolean("isWorkFlowMode");
            boolean isSelfRequest = requestParams.optBoolean("isSelfRequest");
            Integer workflowStaus = -1;
            if (isWorkFlowMode) {
                workflowStaus = requestParams.optInt("workflowStatus", -1);
            }
            Long taskDetailsId = requestParams.optLong("taskDetailsId", -1);
            Locale locale = request.getLocale();
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance()
                    .getBundle(locale);
            String domainName = requestParams.getString("domainName");
            Long templateCategoryId = requestParams.getLong("templateCategoryId");
            // Start index defaults to 1, the first template.
            Long startIndex = requestParams.optLong("startIndex", 1);
            String searchText = requestParams.optString("searchText", "");
            ArrayList<Properties> list;
            if (isWorkFlowMode) {
                list = FcLayoutViewHandler.getTemplateNamesForWorkflow(
                        loginId, templateCategoryId, domainName,
                        isSelfRequest, -1, searchText, workflowStaus, taskDetailsId);
            } else {
                list = FcLayoutViewHandler.getTemplateNames(loginId,
                        templateCategoryId, domainName, -1, searchText);
            }
            int totalTemplateCount = list.size();
            ArrayList<Properties> templateList;
            if (isWorkFlowMode) {
                templateList = FcLayoutViewHandler
                        .getTemplateNamesForWorkflow(loginId, templateCategoryId,
                                domainName, isSelfRequest, startIndex.intValue(), 
                                searchText, workflowStaus, taskDetailsId);
            } else {
                templateList = FcLayoutViewHandler.getTemplateNames(loginId,
                        templateCategoryId, domainName, startIndex.intValue(),
                        searchText);
            }
            // The category's group names, keyed by group id, label the grouped reply.
            HashMap<Long, String> templateGroupCategoryList = FcLayoutViewHandler
                    .getTemplateGroupCategoryIds(templateCategoryId, -1L);

            responseObj.put("templateList", FcJSONUtility.listToJSONArray(templateList));
            responseObj.put("templateGroupObjects", getTemplateGroupObjects(templateList,templateGroupCategoryList));
            responseObj.put("totalTemplateCount", totalTemplateCount);
            responseObj.put("startIndex", startIndex);
            response.setContentType("application/json");
            PrintWriter out = response.getWriter();
            out.println(responseObj.toString());
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Groups templates by the name of their group category, in first-seen order thanks to the
	 * LinkedHashMap, and returns a list of label/value maps. A group id missing from the name map
	 * puts the template under a null label. Any exception returns the groups built so far.
	 */
	public List<Map<String, Object>> getTemplateGroupObjects(ArrayList<Properties> templateList, HashMap<Long, String> templateGroupList) {
		List<Map<String, Object>> templateGroupObjects = new ArrayList<>();
		try {
			HashMap<String, ArrayList<Properties>> templateGroupMappings = new LinkedHashMap<>();
			for (Properties layout : templateList) {
				Long templateGroupId = (Long) layout.get("TEMPLATE_GROUP_CATEGORY_ID");
				String templateGroupName = templateGroupList.get(templateGroupId);
				if (!templateGroupMappings.containsKey(templateGroupName)) {
					ArrayList<Properties> templateDetails = new ArrayList<>();
					templateDetails.add(layout);
					templateGroupMappings.put(templateGroupName, templateDetails);
				} else {
					ArrayList<Properties> templateDetailsList = templateGroupMappings
							.get(templateGroupName);
					templateDetailsList.add(layout);

				}
			}
			templateGroupMappings.forEach((key, value) -> {
				Map<String, Object> templateGroupDetail = new HashMap<String, Object>() {
					{
						put("label", key);
						put("value", value);
					}
				};
				templateGroupObjects.add(templateGroupDetail);
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		return templateGroupObjects;
	}

    /**
     * Method to get the rhs layout in JSON
     */
    public ActionForward getRHSLayoutJSON(ActionMapping mapping, ActionForm form,
                                          HttpServletRequest request, HttpServletResponse response) {
        try {
            FcExecuteFormBean fcExecuteFormBean = ClientUtil
                    .getBeanFromRequest(request);
            FcLayout fcRhsLayout = fcExecuteFormBean.getExecuteFormLayout();
            String rhsLayoutStr = fcRhsLayout.serializeToJsonString();
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("result", rhsLayoutStr);
            // mgmtRuleSize is included only when the bean has a non-empty rule group.
            if (fcExecuteFormBean.getMgmtRuleGroup() != null && fcExecuteFormBean.getMgmtRuleGroup().getMgmtRuleList().size() != 0) {
                MgmtRuleGroup mgmtRuleGroup = fcExecuteFormBean.getMgmtRuleGroup();
                jsonObj.put("mgmtRuleSize", mgmtRuleGroup.getMgmtRuleList().size());
            }
            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();
            writer.print(EscapeUtil.escSplCharsAsHTML(jsonObj.toString()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public ActionForward onModifyClose(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response){
    	HttpSession session = request.getSession();
        try {
        	String guid = request.getParameter("guid");
        	JSONObject json = (JSONObject) session.getAttribute("objIdVsBeans");
        	// Removes the page's bean entry by guid and drops the whole map once it is empty.
        	if(json!=null && guid!=null && json.has(guid)){
        		json.remove(guid);
        		if(json.isEmpty()){
        			session.removeAttribute("objIdVsBeans");
        		}
        	}
        }catch(Exception e){
        	e.printStackTrace();
        }
        
		return null;
    }

    /**
     * Maps the category to its workflow action id. Bulk only matters for user creation, and
     * unlisted categories keep 0. The login is authorized if any domain's workflow action list
     * contains that id, compared as a Long: group modification, for example, needs
     * MODIFY_GROUP_ACTION_ID in some domain.
     */
    public static boolean isWFActionAuthorized(String templateCategoryId, boolean isBulkOperation, ADMPAuthObject admpAuthObj) {
        Long WFActionId = 0L;
        boolean isAuthorized = false;
        if (templateCategoryId.equals(FcExecuteActionConstants.userCreationTemplateCategoryId.toString())) {
            if (isBulkOperation) {
                WFActionId = WorkFlowUtil.CREATE_BULK_USER_ACTION_ID;
            } else {
                WFActionId = WorkFlowUtil.CREATE_USER_ACTION_ID;
            }
        } else if (templateCategoryId.equals(FcExecuteActionConstants.computerCreationTemplateCategoryId.toString())) {
            WFActionId = WorkFlowUtil.CREATE_COMPUTERS_ACTION_ID;
        } else if (templateCategoryId.equals(FcExecuteActionConstants.groupCreationTemplateCategoryId.toString())) {
            WFActionId = WorkFlowUtil.CREATE_GROUP_ACTION_ID;
        } else if (templateCategoryId.equals(FcExecuteActionConstants.contactCreationTemplateCategoryId.toString())) {
            WFActionId = WorkFlowUtil.CREATE_CONTACT_ACTION_ID;
        } else if (templateCategoryId.equals(FcExecuteActionConstants.userModificationTemplateCategoryId.toString())) {
            WFActionId = WorkFlowUtil.MODIFY_USER_ACTION_ID;
        } else if (templateCategoryId.equals(FcExecuteActionConstants.groupModificationTemplateCategoryId.toString())) {
            WFActionId = WorkFlowUtil.MODIFY_GROUP_ACTION_ID;
        } 
        Hashtable<String, ArrayList> domianVsWFActionId = admpAuthObj.getWorkflowDomainActionMap();
        for (Map.Entry<String, ArrayList> entry : domianVsWFActionId.entrySet()) {
            if (entry.getValue().contains(WFActionId)) {
                isAuthorized = true;
                break;
            }
        }
        return isAuthorized;
    }

    public ActionForward getFieldSuggestion(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response){
        JSONObject resObject = new JSONObject();
        try{
            // Only logins that may create users get suggestions; others receive the unauthorized
            // reply.
            if (!ClientAuthorizationUtil.isAuthorized(request,DelegationUtil.CREATE_USER_ACTION_ID)){
                ClientUtil.writeAsUnauthorizedRequest(response);
                return null;
            }
            HttpSession session = request.getSession();
            Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
            ADMPAuthObject authObject = (ADMPAuthObject)session.getAttribute("ADMP_AUTH_OBJECT");
            Locale locale = request.getLocale();
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
            String domainName = request.getParameter("domainName");
            JSONObject fieldVsValues = new JSONObject(request.getParameter("fieldVsValues"));
            PeerModel peerModel = PeerInfoCache.getInstance().getPeerInfoCache("USER_GRP_MEMBERSHIP_SUGGESTION",domainName);
            List<String> featureList = peerModel.getFeatureList();
            // Query values are built in the order of the peer model's features, skipping features
            // not in ALL_FEATURE_LIST. Each value is trimmed and lower-cased, and a missing one
            // becomes "EMPTY": "  Sales " becomes "sales".
            String[] query = new String[featureList.size()-1];
            int arrIndex = 0;
            for(String featureName : featureList){
                if(!MLPeerConstants.ALL_FEATURE_LIST.contains(featureName)){
                    continue;
                }
                int index = MLPeerConstants.ALL_FEATURE_LIST.indexOf(featureName);
                Long fieldId = MLPeerConstants.USER_CREATION_FIELD_IDS_FOR_FEATURE.get(index);
                // Need to lower case the value & trim space for query purpose
                query[arrIndex++] = fieldVsValues.optString(fieldId.toString(), "EMPTY").trim().toLowerCase();
            }
            // Groups already chosen are passed on so ClusterHandler.getSuggestedGroups can leave
            // them out of the suggestions.
            JSONArray existingGrpsArr = new JSONArray(request.getParameter("selectedObjects"));
            ArrayList<String> existingGrpList = new ArrayList<>();
            for(int i=0; i< existingGrpsArr.length(); i++){
                existingGrpList.add(existingGrpsArr.getString(i));
            }
            resObject.put("result", ClusterHandler.getSuggestedGroups(query,loginId,domainName,existingGrpList,authObject,rb));
            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();
            writer.print(resObject);
        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
        
    }

    public ActionForward disableSuggestionPreference(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response){
        try{
            HttpSession session = request.getSession();
            Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
            // Only logins that may create users can turn the suggestion off for themselves.
            if(ClientAuthorizationUtil.isAuthorized(request,DelegationUtil.CREATE_USER_ACTION_ID)){
                ADMPNotificationHandler.disableMLSuggestion(loginId);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
        
    }

    public ActionForward updateMETrackerCount(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response){
        try{
            HttpSession session = request.getSession();
            Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
            // Adds 1 to the accepted-suggestion feature count for this login, only when the login
            // may create users.
            if(ClientAuthorizationUtil.isAuthorized(request,DelegationUtil.CREATE_USER_ACTION_ID)){
                ModuleFeatureCountsHandler.getInstance().updateFeatureCount(
                METrackerConstantsUtil.ML_SUGGESTION_ACCEPTED,
                METrackerConstantsUtil.ML_SUGGESTION_ACCEPTED,
                1L, loginId, false, false);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
        
    }
}
