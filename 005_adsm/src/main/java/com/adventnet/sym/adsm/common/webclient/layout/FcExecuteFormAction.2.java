package com.adventnet.sym.adsm.common.webclient.layout;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.delegation.workflow.SelfRequesterUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutConstants;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.layout.IMgmtHandler;
import com.adventnet.sym.adsm.common.server.layout.IMgmtListener;
import com.adventnet.sym.adsm.common.server.util.GroupModificationUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUserHandler;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

/**
 * Struts dispatch action whose singleModify method prepares the single-object modify form and
 * always forwards to "modifyObject", carrying any error text in the "message" request attribute.
 */
public class FcExecuteFormAction extends DispatchAction {

    /**
     * Never throws: LocalizedException and any other exception are caught, and their text is
     * turned into a localized "message" instead of aborting the forward.
     */
    public ActionForward singleModify( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        String message = "";
        Locale locale = request.getLocale(); // To facilitate Internalization
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
        // Defaults to 1 so the catch blocks can still compare it when initForExecution fails
        // before the real category is read.
        Long templateCategoryId = 1L;
        try {
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
            FcExecuteFormBean fcExecuteFormBean = new FcExecuteFormBean();
            // Beans are kept per guid in a session-wide map, so several objects can be open in the
            // same session without overwriting each other's bean.
            JSONObject beanDetails = (JSONObject) session.getAttribute("objIdVsBeans");
            JSONObject beans = new JSONObject();

            String guid = request.getParameter("guid");
            if (beanDetails == null) {
                beanDetails = new JSONObject();
                session.setAttribute("objIdVsBeans", beanDetails);
            }
            beans.put("FcExecuteFormBean", fcExecuteFormBean);
            // Registered before initForExecution runs, so the bean is already in the session map
            // even if that call throws.
            beanDetails.put(guid, beans);
            request.setAttribute("uid", guid);

            fcExecuteFormBean.initForExecution(request, false);

            templateCategoryId = fcExecuteFormBean.getTemplateCategoryId();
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

            // Only group and user templates have mail sub-tabs, so only they pick a
            // templateSelectedSubTab value here.
            if (templateCategoryId.compareTo(FcExecuteActionConstants.groupModificationTemplateCategoryId) == 0 || templateCategoryId.compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId) == 0) {
                IMgmtHandler iMgmtHandler = FcExecuteFormFlow.getMgmtHandlerInstance(templateCategoryId);
                JSONObject templateSelectedSubTabDetails = iMgmtHandler.getSelectedSubTabDetails(fcExecuteFormBean.getExecuteFormLayout(), false);

                // The checks run in order noMail, mailEnabled, mailbox, and the first flag that is
                // true wins; if none is true, the sub-tab is left unset.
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
            Boolean isOUDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
            ArrayList authorizedOUList = new ArrayList();
            // Outside workflow, the OU scope comes from OU-based delegation when the
            // OU_BASED_DELEGATION parameter is "true", otherwise from the client authorization
            // settings.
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
                    // A self request lists only the requester's own OUs, while other workflow
                    // requests take the OUs assigned to this login.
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
            // Without a guid there is no object to load, so the form keeps only template values
            // and ouDN stays null.
            if (guid != null) {
                ArrayList mandatoryFieldsArray = iMgmtListener.getMandatoryFields();
                FcExecuteFormFlow.addRuleFieldsLdapNames(fcExecuteFormBean, mandatoryFieldsArray);
                FcExecuteFormFlow.addNamingFormatFieldsLdapNames(fcFormDataContainer, mandatoryFieldsArray);
                FcExecuteFormFlow.addTemplateMandatoryLdapNames(fcFormDataContainer, mandatoryFieldsArray);
                // Each add* call appends the LDAP names it needs to the same list, so a single
                // directory read fetches all of them.
                FcExecuteFormFlow.addFirstDisplyTabLdapNames(fcExecuteFormBean.getExecuteFormLayout(), mandatoryFieldsArray, true, templateCategoryId);

                Properties mandatoryFieldsvaluesList = new Properties();
                // Lync attributes are removed before the directory read and merged back afterwards
                // from getLyncAttributeValues.
                iMgmtListener.removeLyncAttributes(mandatoryFieldsArray);
                // An empty list skips the lookup and leaves an empty Properties object, so the
                // steps below still run with no values.
                if (!mandatoryFieldsArray.isEmpty()) {
                    mandatoryFieldsvaluesList = FcExecuteFormFlow.getObjectProperties(guid, fcExecuteFormBean.getDomainName(), loginId, mandatoryFieldsArray, fcFormDataContainer);
                }

                // For Office 365 distribution groups, ERROR_MESSAGE holds a resource key, which is
                // resolved for the tip text; processing still goes on.
                if (templateCategoryId.compareTo(FcExecuteActionConstants.o365DistGroupModificationTemplateCategoryId) == 0
                        && mandatoryFieldsvaluesList.get("ERROR_MESSAGE") != null) {
                    message = rb.getString("admp.mgmt.office365.error.mod_o365_dist_group");
                    request.setAttribute("tipsMessage", rb.getString((String) mandatoryFieldsvaluesList.get("ERROR_MESSAGE")));
                }
                // The listener type is matched by its class-name string, so renaming or moving
                // FcUserModificationListener would route it to the other overload.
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

                // Object values must be in the container before field restriction, handler
                // attribute mapping, naming format and rules are applied in the order below.
                iMgmtListener.fillADValues(fcFormDataContainer, fcExecuteFormBean.getADData(), mandatoryFieldsvaluesList, loginId, true);
                boolean restrictFieldsForEdit = true;
                if (templateCategoryId.compareTo(FcExecuteActionConstants.groupModificationTemplateCategoryId) == 0 || templateCategoryId.compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId) == 0) {
                    // Sub-tab 0 is the No Mail tab; its mail fields stay editable.
                    if (iMgmtListener.getSelectedSubTab() == 0) {
                        restrictFieldsForEdit = false; // don't restrict mail attributes in No Mail tab by default.
                    }
                }
                if (restrictFieldsForEdit) {
                    iMgmtListener.restrictFieldsFromEditing(fcFormDataContainer);
                }
                IMgmtHandler iMgmtHandler = FcExecuteFormFlow.getMgmtHandlerInstance(templateCategoryId);
                iMgmtHandler.updateFieldValuesToAttributes(fcFormDataContainer);

                Properties prop = new Properties();
                prop.put("domainName", fcExecuteFormBean.getDomainName());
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
                    // Only the first distinguishedName value is used.
                    ArrayList objectDNList = (ArrayList) mandatoryFieldsvaluesList.get("distinguishedName");
                    if (objectDNList != null) {
                        ouDN = (String) objectDNList.get(0);
                        // OU and group templates use the object's own DN as the scope; other
                        // templates use its parent container, so a user at CN=a,OU=b,DC=c is
                        // checked against OU=b,DC=c.
                        if (!(FcLayoutConstants.OU_MODIFY_TEMPLATE_CATEGORY_ID.equals(templateCategoryId)) && !(FcLayoutConstants.GROUP_MODIFY_TEMPLATE_CATEGORY_ID.equals(templateCategoryId))) {
                            ouDN = StrUtil.getContainerDNFromDN((String) objectDNList.get(0));
                        }

                        FcExecuteFormFlow.fillAuthorizedFields(FcExecuteFormFlow.getAuthObject(request), fcFormDataContainer, templateCategoryId, fcExecuteFormBean.getDomainName(), fcExecuteFormBean.getActionId(), null, ouDN);
                    }
                }
            }//end of if guid != null

            // Set again with the same value, so the workflow flag is in place before
            // isAuthorizedObject is evaluated.
            iMgmtListener.setIsWorkFlowMode(isWorkFlowMode);

            boolean isAuthorizedObject;
            // A workflow self request is authorized only if this login is a self requester; every
            // other case defers to the listener.
            if (fcExecuteFormBean.getIsWorkFlowMode() && fcExecuteFormBean.getIsSelfRequest()) {
                isAuthorizedObject = SelfRequesterUtil.isSelfRequester(loginId);
            } else {
                isAuthorizedObject = iMgmtListener.isAuthorizedObject();
            }

            if (!isAuthorizedObject) {
                boolean isUnAuthButReadOnly = ClientAuthorizationUtil.isUnAuthButReadOnly();
                if (templateCategoryId.compareTo(FcExecuteActionConstants.contactModificationTemplateCategoryId) == 0) {
                    message = rb.getString("admp.deleg.hdt_deleg.mod_hdt.statmsg_error_in_modifying_contact_not_authorized");
                    request.setAttribute("tipsMessage", rb.getString("admp.mgmt.user_mgmt.mod_single_user.text_check_whether_contact_exists_in_delegated_ous"));
                } else if (templateCategoryId.compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId) == 0) {
                    // When unauthorized objects may be shown read-only, the fields are filled in
                    // read-only mode and the page is flagged, rather than only reporting an error.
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
            // The template drop-down list comes from a different source for workflow mode, where
            // it also depends on whether this is a self request.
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
                // The cast assumes the group modification listener is an FcADMgmtListener;
                // groupScope must not be null here, or toString throws.
                Integer groupScopeInt = ((FcADMgmtListener) iMgmtListener).groupScope;
                HashMap<String, String> groupScopeAndType = GroupModificationUtil.getGroupScopeAndType(groupScopeInt.toString());
                request.setAttribute("groupScope", groupScopeAndType.get("groupScope"));
            }
            request.setAttribute("ouDN", ouDN);

        } catch (LocalizedException le) {
            le.printStackTrace();
            // If the exception gives no localized text, message stays null and no
            // category-specific wrapping is applied.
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
                // The category key is a pattern that takes the exception text as {0}; for any
                // other category errorMsgKey stays "", and that empty key is what gets looked up.
                message = MessageFormat.format(rb.getString(errorMsgKey), message);
            }
        } catch (Exception e) {
            e.printStackTrace();
            message = e.getMessage();
            // The exception's own message is treated as a resource key; a null message or a
            // message with no matching key is not handled here.
            message = rb.getString(message);
        }
        request.setAttribute("message", message);
        // Taken from the request again, so the page receives the guid even when processing failed
        // early.
        request.setAttribute("guid", request.getParameter("guid"));
        return mapping.findForward("modifyObject");
    }

}
