package com.adventnet.sym.adsm.common.webclient.layout;

import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcDefaultLayoutHandler;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcIamApp;
import com.adventnet.sym.adsm.common.server.layout.FcLayout;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutConstants;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.layout.IMgmtHandler;
import com.adventnet.sym.adsm.common.server.layout.IMgmtListener;
import com.adventnet.sym.adsm.common.server.layout.behaviour.WorkflowBehaviour;
import com.adventnet.sym.adsm.common.server.layout.rule.MgmtRuleHandler;
import com.adventnet.sym.adsm.common.webclient.admin.AdminUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class FcExecuteFormAction extends DispatchAction {

    private Logger log = Logger.getLogger("FcLogger");

    /**
     * Handles submission of the execute form: rebuilds the layout from the posted JSON, runs the
     * category listener in one of three modes (workflow request, bulk action or direct action),
     * then prepares a fresh form bean for the next render. On a successful run a new bean replaces
     * the old one; on a failed run the old bean is kept so the user's input is shown again.
     */
    public ActionForward submitExecuteLayout(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        boolean isModifyObject = false;
        String reqGuid = "";
        Locale locale = request.getLocale();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
        HttpSession session = request.getSession();
        FcExecuteFormBean fcExecuteFormBean = ClientUtil.getBeanFromRequest(request);
        String uid= request.getParameter("uid");
        request.setAttribute("uid",uid);
        Long templateCategoryId = fcExecuteFormBean.getTemplateCategoryId();
        Long loginId = ((Long) session.getAttribute("ADMP_SESSION_LOGIN_ID"));
        ADMPAuthObject admpAuthObj = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
        // The workflow permission check runs before any parsing, so an unauthorized request never
        // reaches the listener. It sits outside the try block, so a null template category id
        // throws here instead of being caught and logged below.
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
            fromClientData.init(executeFormLayout);
            FcFormDataContainer fromClientDatatoAD = new FcFormDataContainer();
            // Two containers are built from the same layout. The one initialised with true feeds
            // the listeners and authorization checks. The plain one is used only for the OU lookup
            // and for the Google Apps listener below.
            fromClientDatatoAD.init(executeFormLayout,true);
            isModifyObject = FcLayoutUtil.isModifyObjectCategory(templateCategoryId);
            FcFormDataContainer userData = fcExecuteFormBean.getUserData();

            // User data is merged with the submitted values before any listener runs, because
            // every later doAction and createRequest call reads it from the bean.
            FcExecuteFormFlow.updateUserData(templateCategoryId,fromClientDatatoAD, fcExecuteFormBean.getToClientData(), userData);

            // A missing or non-numeric templateId throws NumberFormatException. The outer catch
            // handles it, and the method still forwards, but without the template attributes set
            // near the end.
            Long templateId = new Long(request.getParameter("templateId"));
            boolean isOverWriteADValue = Boolean.parseBoolean(request.getParameter("isOverWriteADValue"));
            boolean isCopyObjectApplied = Boolean.parseBoolean(request.getParameter("isCopiedObject"));
            ArrayList<Properties> templateList = null;
            if (fcExecuteFormBean.getIsWorkFlowMode()) {
                templateList = FcLayoutViewHandler.getTemplateNamesForWorkflow(loginId, fcExecuteFormBean.getTemplateCategoryId(), fcExecuteFormBean.getDomainName(),fcExecuteFormBean.getIsSelfRequest());
            } else {
                templateList = FcLayoutViewHandler.getTemplateNames(loginId, fcExecuteFormBean.getTemplateCategoryId(), fcExecuteFormBean.getDomainName(), -1,"");
            }
            IMgmtListener listener = fcExecuteFormBean.getIMgmtListener();
            log.log(Level.INFO, " Object Listener is initialized.. Template Category Id : " + templateCategoryId);
            listener.init(request);
            // The GUID is captured only for modify categories. It is handed to the modify view at
            // the end of the method.
            if(isModifyObject){
                reqGuid = listener.getGuid();
            }
            IMgmtHandler iMgmtHandler = FcExecuteFormFlow.getMgmtHandlerInstance(templateCategoryId);
            boolean isWorkFlowMode = fcExecuteFormBean.getIsWorkFlowMode();
            boolean isBulkMgmtAction = fcExecuteFormBean.getIsBulkMgmtAction();
            boolean isExecutionSuceeded = false;
            Long requestId = -1L;
            listener.setIsWorkFlowMode(isWorkFlowMode);
            JSONArray selectedIamAppJsonArray = executeFormLayout.getSelectedIamAppsJsonArray();
            boolean isADSelected = false;
            boolean isO365Selected = false;
            // Only the Active Directory and Office 365 ids raise flags; any other app id is
            // ignored here. Repeated ids just set the same flag again.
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
            // Domain authorization uses the bean's action id, not a request parameter, so the
            // client cannot choose which action is checked.
            boolean isDomainAuthorized = ClientAuthorizationUtil.isAuthorized(FcExecuteFormFlow.getAuthObject(request), executeFormLayout.getDomainName(), fcExecuteFormBean.getActionId());

            if(!isDomainAuthorized){
                listener.setIsAuthorizedDomain(false);
            } else {
                listener.setIsAuthorizedDomain(true);
            }
            listener.setAuthObject(FcExecuteFormFlow.getAuthObject(request));

            // The sub-tab index depends on which mail option the template selects, tested in this
            // order: noMail gives 0, mailEnabled gives 1 for groups and 2 for users, and mailbox
            // gives 1. If none of these keys is true, the sub-tab is left as it was.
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
            Boolean isOUDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
            String ouDN;
            // For OU and group modification the DN comes from the listener already held by the
            // bean. The casts rely on that listener's type matching the category.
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
            // Field level authorization is applied only to direct execution. Workflow requests are
            // authorized later by the approval flow.
            if (!fcExecuteFormBean.getIsWorkFlowMode()) {
                if(isOUDelegation) {
                    // For modify categories, only fields that were both changed and unauthorized
                    // are reported. An unauthorized field the user left unchanged does not block
                    // the action.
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
                                    // A field authorized at component level counts as allowed if
                                    // at least one of its attributes' modify action ids is
                                    // authorized. It is then marked authorized and skipped, so it
                                    // never reaches the plain add below.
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
                        listener.setUnAuthorizedFields(FcExecuteFormFlow.fillAuthorizedFields(FcExecuteFormFlow.getAuthObject(request), fromClientDatatoAD, templateCategoryId, executeFormLayout.getDomainName(), fcExecuteFormBean.getActionId() ,null, ouDN));
                    }

                } else {
                    // Without OU delegation the returned list is not used. The call is kept for
                    // its effect on the field flags in the container.
                    FcExecuteFormFlow.fillAuthorizedFields(FcExecuteFormFlow.getAuthObject(request), fromClientDatatoAD, templateCategoryId, executeFormLayout.getDomainName(), fcExecuteFormBean.getActionId() ,null, ouDN);
                }
            }

            if (isWorkFlowMode) {
                JSONObject wfCreateRequestJson = new JSONObject(request.getParameter("createRequest"));
                if (fcExecuteFormBean.getIsSelfRequest()) {
                    wfCreateRequestJson.put("mode", AutomationConstants.SELF_REQUEST_MODE);
                }
                listener.setBehaviourObject(new WorkflowBehaviour());
                // Categories 6 and 8 also carry the AD data of the object being modified
                if((fcExecuteFormBean.getTemplateCategoryId().compareTo(Long.valueOf(6L))==0) || (fcExecuteFormBean.getTemplateCategoryId().compareTo(Long.valueOf(8L)) == 0)){
                    // The groups to be removed must be computed from the AD data before the
                    // request is created, because createRequest reads the updated user data.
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
                // A request id of -1 means no request was created. Only a real id counts as
                // success and marks that user-defined workflows exist.
                if (requestId.compareTo(-1L) != 0) {
                    isExecutionSuceeded = true;
                    AdminUtil.setRefValue("HAS_USER_DEFINED_WORKFLOWS", true);
                }
            } else {
                // A bulk action writes its JSON result straight to the response and returns null,
                // so Struts forwards nowhere. None of the bean rebuilding or request attributes
                // below apply to it.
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
                if (isModifyObject) {
                    listener.doAction(fcExecuteFormBean.getCreationId(), executeFormLayout.getDomainName(), executeFormLayout, fromClientDatatoAD, fcExecuteFormBean.getUserData(), fcExecuteFormBean.getADData(), fcExecuteFormBean.getIamApps(), loginId,fcExecuteFormBean.getExecuteFormLayout());
                } else {
                    listener.doAction(fcExecuteFormBean.getCreationId(), executeFormLayout.getDomainName(), executeFormLayout, fromClientDatatoAD, fcExecuteFormBean.getUserData(), fcExecuteFormBean.getADData(), fcExecuteFormBean.getIamApps(), loginId);
                }
                // The success flag must be computed by the listener before it is read on the next
                // line.
                listener.setIsCreationSuccess();
                isExecutionSuceeded = listener.getIsCreationSuccess();
                if (isExecutionSuceeded) {
                    // Other IAM apps run only after the primary action succeeds. Active Directory
                    // is skipped here because the primary listener has already handled it.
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

                                    Properties resultProps = iamAppListener.getNativeStatusProps();
                                    if (resultProps != null) {
                                        String appsResult = (String) resultProps.get("message");
                                        // A missing or blank message is treated as nothing to
                                        // report, and isSuccess is not read. When it is read, the
                                        // cast unboxes the stored Boolean.
                                        if (appsResult != null && appsResult.trim().length() > 0) {
                                            boolean isAppsCreationSuccess = (Boolean) resultProps.get("isSuccess");
                                            if (isAppsCreationSuccess) {
                                                if (iamAppListener.getIsGApps()) {
                                                    listener.setIsGApps(true);
                                                    ((FcMgmtListener) (listener)).sAMAccVsGAppsId = iamAppListener.getSAMAccVsGAppsId(((FcUserCreationListener) listener).samAccountName);
                                                }
                                                if (listener.getRusMessage() != null && !"".equals(listener.getRusMessage())) {
                                                    // App success messages are added after any existing
                                                    // message, separated by a comma.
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
                                                // A failed app turns the whole run into a failure
                                                // only when AD was not selected. With AD selected,
                                                // the AD result decides the outcome.
                                                if(!isADSelected) {
                                                    isExecutionSuceeded = false;
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                System.out.println(" Please specify listener class name for user  creation listener for IamApp");
                            }
                        }
                    }
                }
                listener.setStatusMsgForResponse(request);
            }

            if (isExecutionSuceeded) {
                log.log(Level.INFO, " Execution of the object is succeeded... ");
                // If the submitted template is no longer valid, the user's default layout is tried
                // first, then the category default.
                if (templateId == null || !FcLayoutViewHandler.isLayoutValid(templateId)) {
                    templateId = FcDefaultLayoutHandler.getDefaultLayoutId(loginId.longValue(), templateCategoryId.longValue(), executeFormLayout.getDomainName(), isWorkFlowMode,fcExecuteFormBean.getIsSelfRequest());
                    if (templateId == null) {
                        templateId = FcDefaultLayoutHandler.getDefaultLayoutId(templateCategoryId, true);

                    }
                }
                String uuid;
                FcExecuteFormBean newFcExecuteFormBean = new FcExecuteFormBean();
                // The new bean is registered in the session map, which must already exist. Modify
                // reuses the current uid so the same object entry is replaced. Create stores it
                // under a new UUID and exposes that UUID as the request uid, so the next form
                // starts a new entry.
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
                // Falls back to a request attribute when the session holds no auth object.
                if(authObject == null) {
                    authObject = (ADMPAuthObject) request.getAttribute("ADMP_AUTH_OBJECT");
                }

                // IAM app fields the delegation does not cover are removed for direct execution,
                // and in workflow mode only when app delegation applies.
                if((!isWorkFlowMode) || fcExecuteFormBean.getApplyIamAppsDelegation())
                    toClientExecuteLayout.removeUnConfiguredIamAppsFieldsList(authObject.getDelegatedLinkedDomains());
                toClientExecuteLayout.removeEmptyTab();
                FcFormDataContainer fcFormDataContainer = new FcFormDataContainer();
                fcFormDataContainer.init(toClientExecuteLayout);
                if(isOUDelegation) {
                    FcExecuteFormFlow.setTemplateDataFlags(fcFormDataContainer,isModifyObject);
                }
                // Domain-specific defaults are filled only when the template has no fixed domain
                // and the chosen domain is an AD domain.
                if (FcLayoutViewHandler.isDomainNameEmpty(templateId) && FcLayoutUtil.getIsADDomain(executeFormLayout.getDomainName())) {
                    Hashtable dpValues = FcLayoutUtil.getDPValues(templateCategoryId, loginId, executeFormLayout.getDomainName(), rb, isWorkFlowMode);
                    FcExecuteFormFlow.setDomainSpecificFieldValues(dpValues, fcFormDataContainer, executeFormLayout.getDomainName(), rb, loginId, templateCategoryId);
                }
                newFcExecuteFormBean.setExecuteFormLayout(toClientExecuteLayout);
                FcExecuteFormFlow.setTemplateData(newFcExecuteFormBean);
                FcExecuteFormFlow.initDataContainerData(request, toClientExecuteLayout);
                newFcExecuteFormBean.setDomainName(executeFormLayout.getDomainName());
                newFcExecuteFormBean.setNamingFormatFields(FcExecuteFormFlow.getNamingFormatFields(fcFormDataContainer));
                newFcExecuteFormBean.setFormatParticipatingFields(FcExecuteFormFlow.getFormatParticipatingFields(templateCategoryId, fcFormDataContainer, newFcExecuteFormBean.getNamingFormatFields()));
                newFcExecuteFormBean.setMgmtRuleResultFields(MgmtRuleHandler.getMgmtRuleFieldIds(templateId, false));
                newFcExecuteFormBean.setMgmtRuleConditionFields(MgmtRuleHandler.getMgmtRuleFieldIds(templateId, true));
                newFcExecuteFormBean.setImmediateDupliationCheckFields(FcExecuteFormFlow.getImmediateDupliationCheckFields(fcFormDataContainer));
                // Authorization uses the new bean's action id because the rendered form belongs to
                // the new bean.
                if (!newFcExecuteFormBean.getIsWorkFlowMode()) {
                    FcExecuteFormFlow.fillAuthorizedFields(FcExecuteFormFlow.getAuthObject(request), fcFormDataContainer, templateCategoryId, executeFormLayout.getDomainName(), newFcExecuteFormBean.getActionId(), null, ouDN);
                }
                iMgmtHandler.updateFieldsAttributes(fcFormDataContainer);
                iMgmtHandler.updateFieldValuesToAttributes(fcFormDataContainer);
                Properties adImmediateDupCheckFieldsvsError = new Properties();

                if(isModifyObject) {
                    FcFormDataContainer adData = new FcFormDataContainer();
                    newFcExecuteFormBean.setADData(adData);
                    toClientExecuteLayout.setDomainName(executeFormLayout.getDomainName());
                    // For modify, a fresh listener and empty AD data are attached to the new bean
                    // so the next submission starts clean.
                    IMgmtListener iMgmtListener = initializeIMgmtListenerForModifyAction(fcExecuteFormBean,
                            request, templateCategoryId, listener, loginId, isOUDelegation, toClientExecuteLayout,
                            fcFormDataContainer, newFcExecuteFormBean);
                    newFcExecuteFormBean.setIMgmtListener(iMgmtListener);
                }
                // Attribute values are refreshed again because initializing the modify listener
                // may have changed the container.
                iMgmtHandler.updateFieldValuesToAttributes(fcFormDataContainer);
                Properties prop = new Properties();
                prop.put("domainName", newFcExecuteFormBean.getDomainName());
                if( newFcExecuteFormBean.getDomainDNSName() != null) {
                    prop.put("domainDNSName", newFcExecuteFormBean.getDomainDNSName());
                }
                Properties ldapVsValueProps = iMgmtHandler.getLdapVsValues(fcFormDataContainer, prop);
                FcExecuteFormFlow.applyNamingFormat(ldapVsValueProps, newFcExecuteFormBean.getNamingFormatFields(), fcFormDataContainer, newFcExecuteFormBean.getUserData());
                MgmtRuleFlow.applyMgmtRulesInLayout(toClientExecuteLayout.getLayoutId(), fcFormDataContainer, rb, newFcExecuteFormBean.getTemplateData(), newFcExecuteFormBean.getUserData(), newFcExecuteFormBean.getADData());

                // The template is applied to the AD data only after naming formats and rules have
                // run, so template values take effect last.
                if(isModifyObject) {
                    FcExecuteFormFlow.applyTemplate(fcFormDataContainer, newFcExecuteFormBean.getADData());
                }

                newFcExecuteFormBean.setToClientData(fcFormDataContainer);
            } else {
                log.log(Level.INFO, "Execution of the object is failed... ");
                // On failure the submitted layout is kept so the form shows the user's input
                // again. Create resets the authorization flags and reinitializes the listener.
                // Modify rebuilds its listener from the old bean's layout and data.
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
        // Modify categories render through their own forward, which carries the GUID captured
        // earlier.
        if(isModifyObject){
            request.setAttribute("guid",reqGuid);
            return mapping.findForward("modifyObject");
        }
        return mapping.findForward("renderLayout");
    }
}
