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

public class FcExecuteFormAction extends DispatchAction {

    private static volatile FcExecuteFormAction instance = null;
    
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

        String templateCategoryId = (request.getParameter("templateCategoryId") != null) ? request.getParameter("templateCategoryId") : FcExecuteActionConstants.defaultTemplateCategoryId.toString();
        String operation = request.getParameter("operation");
        request.setAttribute("templateCategoryId", templateCategoryId);
        request.setAttribute("operation", operation);

        String mode = request.getParameter("mode");
        String isSelfRequest = request.getParameter("isSelfRequest");
        request.setAttribute("mode", mode);
        request.setAttribute("isSelfRequest", isSelfRequest);
        request.setAttribute("reInitLayout", request.getParameter("reInitLayout"));

        HttpSession session = request.getSession();
        ADMPAuthObject admpAuthObj = (ADMPAuthObject)session.getAttribute("ADMP_AUTH_OBJECT");
        if("workflow".equalsIgnoreCase(mode) && !"true".equalsIgnoreCase(isSelfRequest) && !FcExecuteFormAction.isWFActionAuthorized(templateCategoryId, false, admpAuthObj))
        {
            return new ActionForward("/403Error.do");
        }
        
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
        log.log(Level.INFO," Template Execution page started");
        try{
            HttpSession session = request.getSession();
            Locale locale = request.getLocale();
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
            FcExecuteFormBean fcExecuteFormBean = new FcExecuteFormBean();
            
            JSONObject beanDetails = (JSONObject)session.getAttribute("objIdVsBeans");
            JSONObject beans = new JSONObject();
            if(beanDetails == null){
            	beanDetails = new JSONObject();
                session.setAttribute("objIdVsBeans", beanDetails);
            }
            String uuid = UUID.randomUUID().toString();
            beans.put("FcExecuteFormBean", fcExecuteFormBean);
            beanDetails.put(uuid, beans);
            
            request.setAttribute("uid", uuid);
            
            fcExecuteFormBean.initForExecution(request, false);
            Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
            fcExecuteFormBean.getExecuteFormLayout().setSelectedIamApps(fcExecuteFormBean.getIamApps(),null);
            FcFormDataContainer fcFormDataContainer = new FcFormDataContainer();
            fcFormDataContainer.init(fcExecuteFormBean.getExecuteFormLayout());
            IMgmtHandler iMgmtHandler = FcExecuteFormFlow.getMgmtHandlerInstance(fcExecuteFormBean.getTemplateCategoryId());
            
            Properties prop = new Properties();
            prop.put("domainName",fcExecuteFormBean.getDomainName());
            prop.put("domainDNSName",fcExecuteFormBean.getDomainDNSName());
            prop.put("isWorkFlowMode",fcExecuteFormBean.getIsWorkFlowMode());
            
            if(request.getParameter("isRestAPI") != null && request.getParameter("isRestAPI").equals("true")){
                String errString = fillSDPRequestData(request, fcFormDataContainer, fcExecuteFormBean, prop, rb, loginId);
                if( errString != null ){
                    request.setAttribute("errorMessage", errString);
                    return mapping.findForward("statusMessage");
                }
            }
            
            iMgmtHandler.updateFieldValuesToAttributes(fcFormDataContainer);
            String objectGUID = request.getParameter("objectGUID");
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
                FcFormDataContainer copiedDataContainer = CopyObjectExecuteFlow.getCopyObjectValues(fcFormDataContainer,true,loginId,fcExecuteFormBean,objectGUID,FcExecuteFormFlow.getAuthObject(request));
                FcExecuteFormFlow.applyTemplate(fcFormDataContainer,copiedDataContainer);
                request.setAttribute("isDirectCopyObject","true");
            }
            Properties ldapVsValueProps = iMgmtHandler.getLdapVsValues(fcFormDataContainer,prop);
            FcExecuteFormFlow.applyNamingFormat(ldapVsValueProps,fcExecuteFormBean.getNamingFormatFields(),fcFormDataContainer,fcExecuteFormBean.getUserData());
            MgmtRuleFlow.applyMgmtRulesInLayout(fcExecuteFormBean.getExecuteFormLayout().getLayoutId(),fcFormDataContainer,rb,fcExecuteFormBean.getTemplateData(),fcExecuteFormBean.getUserData(),fcExecuteFormBean.getADData());
            fcExecuteFormBean.setToClientData(fcFormDataContainer);
            Long defaultLayoutId = FcExecuteFormFlow.getDefaultLayoutId(loginId,fcExecuteFormBean.getTemplateCategoryId(),fcExecuteFormBean.getDomainName(),fcExecuteFormBean.getIsWorkFlowMode(),fcExecuteFormBean.getIsSelfRequest());
            
            ArrayList<Properties> list=null;
            if(fcExecuteFormBean.getIsWorkFlowMode())
                list = FcLayoutViewHandler.getTemplateNamesForWorkflow(loginId,fcExecuteFormBean.getTemplateCategoryId(),fcExecuteFormBean.getDomainName(),fcExecuteFormBean.getIsSelfRequest());
            else
                list = FcLayoutViewHandler.getTemplateNames(loginId,fcExecuteFormBean.getTemplateCategoryId(),fcExecuteFormBean.getDomainName(), -1, "");
            String selectedLayoutName = FcLayoutUtil.getLayoutName(list,defaultLayoutId);

            request.setAttribute("selectedDomainName", fcExecuteFormBean.getDomainName());
            request.setAttribute("selectedTemplateId", defaultLayoutId.toString());
            request.setAttribute("selectedTemplateName", selectedLayoutName);
            request.setAttribute("templateListSize", list.size());
            log.log(Level.INFO," Template Execution page finished");
        }catch(Exception e){
            e.printStackTrace();
        }
        return mapping.findForward("renderLayout");
    }

    public String checkAttributesAuthorization(ArrayList<Vector> list, Vector headerVector, String domainName, Long loginId, AdventNetResourceBundle rb ){
        try {
            int headerIndex = -1;
            headerIndex = FcExecuteFormFlow.getLdapNameIndex(headerVector, "OUName");
            if( headerIndex != -1 ){
                ArrayList ouList = HelpdeskUtil.getOUList(domainName,loginId);
                if((ouList != null)&&(ouList.size()>0))
                {
                    String defaultDomainNamingContext = DomainUtil.getDefaultNamingContext(domainName);
                    JSONObject OUNameAuthorizationDetails = FcLayoutAuth.isAuthorizedOUNames(headerIndex, list, ouList,defaultDomainNamingContext);
                    boolean isAllOusAuthorized = OUNameAuthorizationDetails.getBoolean("isAllOusAuthorized");
                    if(!isAllOusAuthorized)
                    {
                        String ouName = OUNameAuthorizationDetails.getString("ouName");
                        return MessageFormat.format(rb.getString("admp.api.mgmt.fc_layout_error.ou_name_is_not_authorized"), ouName);
                    }
                }
            }
            JSONObject statusObject = FcLayoutAuth.convertNameToDN( list, headerVector, domainName, loginId, Boolean.valueOf(true));
            if(statusObject == null || statusObject.length() == 0){
                StringBuilder msg = new StringBuilder();            
                msg.append(MessageFormat.format(rb.getString("admp.mgmt.csv_import.common.statmsg.value_must_be_specified_in_dn_format_or_samaccountname"), new Object[0]));
                return msg.toString();            
            }
            if(statusObject.has("ERROR_KEY")){
                StringBuilder msg = new StringBuilder();            
                Object[] params = (Object[]) statusObject.get("ERROR_KEY_PARAMS");
                msg.append(MessageFormat.format(rb.getString(statusObject.getString("ERROR_KEY")), params));
                return msg.toString();
            }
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
            headerIndex = FcExecuteFormFlow.getLdapNameIndex(headerVector, "manager");
            if( headerIndex == -1 ){
                return null;
            }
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
                String value = (String) mappingFields.get(header);
                
                if( value == null || value.isEmpty() || value.equals("null") ){
                    continue;
                }
                if( header.equals("memberOf") ){
                    Properties domainUsersGroupProps = GroupHandler.getDomainUsersGroupProps(fcExecuteFormBean.getDomainName(), CommonUtil.ADMIN_LOGIN_ID);
                    String dn = domainUsersGroupProps.get("DISTINGUISHED_NAME") + ";" + value;
                    value = dn;
                }
                headerVector.add(header);
                valuesVector.add(value);
            }
            ArrayList<Vector> list = new ArrayList<Vector>();
            list.add(valuesVector);
            String errString = checkAttributesAuthorization(list, headerVector, fcExecuteFormBean.getDomainName(), loginId, rb);
            if( errString == null ){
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
}
