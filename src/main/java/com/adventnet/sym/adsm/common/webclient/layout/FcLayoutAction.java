/*
 * Serves the Struts dispatch endpoints behind the form-template (layout) designer and the template
 * list. These endpoints build, save, copy, delete and bulk-edit templates, manage template group
 * categories, and answer AJAX lookups for fields, components, naming formats and group options.
 * Handlers typically read a per-page FcExecuteFormBean through ClientUtil.getBeanFromRequest or
 * straight from the session; the list and creation pages register a fresh bean in the session map
 * objIdVsBeans under a random UUID, which is exposed as uid. Input arrives as JSON in request
 * parameters such as layoutDetails, FcLayoutJsonStr and params. Handlers check action ids looked
 * up per template category, call the layout view and update handlers, and record admin audit
 * entries for saves, copies, deletions and default changes. Each one either forwards to a view or
 * writes a JSON reply and returns null.
 */
package com.adventnet.sym.adsm.common.webclient.layout;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.LocaleThreadLocal;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPAuthUtil;
import com.adventnet.sym.adsm.common.server.audit.AdminAuditConstants;
import com.adventnet.sym.adsm.common.server.audit.AdminAuditUtil;
import com.adventnet.sym.adsm.common.server.automation.orchestration.WebhookHandler;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.customview.NavigateRangeUtil;
import com.adventnet.sym.adsm.common.server.delegation.workflow.WFRequesterUtil;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcDefaultLayout;
import com.adventnet.sym.adsm.common.server.layout.FcDefaultLayoutHandler;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcIamApps;
import com.adventnet.sym.adsm.common.server.layout.FcLayout;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutFieldGroup;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutSubTab;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutTab;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUpdateHandler;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.layout.FcValidation;
import com.adventnet.sym.adsm.common.server.layout.IMgmtHandler;
import com.adventnet.sym.adsm.common.server.layout.IMgmtListener;
import com.adventnet.sym.adsm.common.server.layout.component.FcDeliveryRestriction;
import com.adventnet.sym.adsm.common.server.layout.dataprovider.IDataProvider;
import com.adventnet.sym.adsm.common.server.layout.rule.MgmtRuleGroup;
import com.adventnet.sym.adsm.common.server.layout.rule.MgmtRuleHandler;
import com.adventnet.sym.adsm.common.server.reports.GroupHandler;
import com.adventnet.sym.adsm.common.server.security.ADMPEncoder;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.I18NUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUserHandler;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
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
import org.json.JSONException;
import org.json.JSONObject;

public class FcLayoutAction extends DispatchAction {
  
    /**
     * Fixed action id checked in getTableDataLayout before offering the first cross-copy target,
     * and in updateCategoryName as that handler's only permission check; unlike the ids from
     * getTemplateActionDetails, it is not looked up per category.
     */
    public static final Long VIEW_TEMPLATE_ACTION_ID = 1123L;
    /**
     * Shared logger named FcLogger; handlers log their entry and milestones at INFO.
     */
    Logger logg = Logger.getLogger("FcLogger");
    /**
     * Lazily created shared instance for getInstance; volatile, so a thread that reads it as
     * non-null also sees a fully constructed object under double-checked locking.
     */
    private static volatile FcLayoutAction instance = null;

    /**
     * Double-checked locking: the unsynchronized null test avoids taking the lock once the
     * instance exists, and the second test inside the lock stops two racing threads from each
     * creating one.
     */
    public static FcLayoutAction getInstance() {
        if (instance == null) {
            synchronized (FcLayoutAction.class) {
                if (instance == null) {
                    instance = new FcLayoutAction();
                }
            }
        }
        return instance;
    }
    
    
     /**
      * Seeds the layout page. templateCategoryId falls back to
      * FcExecuteActionConstants.defaultTemplateCategoryId when the parameter is absent, while
      * operation and uid are copied through as given, possibly null.
      */
     public ActionForward init(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
  
        String templateCategoryId = (request.getParameter("templateCategoryId") != null) ? request.getParameter("templateCategoryId") : FcExecuteActionConstants.defaultTemplateCategoryId.toString();
        request.setAttribute("templateCategoryId", templateCategoryId);
        request.setAttribute("operation", request.getParameter("operation"));
        request.setAttribute("uid", request.getParameter("uid"));
        return mapping.findForward("layoutPage");
    }
    
    public ActionForward view(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        String forward = "layout";
        return mapping.findForward(forward);
    }
    
    /**
     * Creates or updates a template from the designer and answers with JSON {message, status};
     * status stays warning unless the layout is stored. The order of decisions is: demo mode
     * blocks everything, then a license check and a name check set canPerform, then a name clash
     * or a license restriction picks the failure message. Any exception inside the first try,
     * including a key missing from layoutDetails, becomes the generic save-error message rather
     * than an error page.
     */
    public ActionForward save(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        logg.log(Level.INFO, " Save Layout Called");
        String saveMessage = "";
        JSONObject responseObj = new JSONObject();
        String status = "warning";
        Locale locale = request.getLocale();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
        HttpSession session = request.getSession();
        // loginId comes from the session attribute ADMP_SESSION_LOGIN_ID, as in the other
        // handlers; it is passed to the data providers, the save and the audit entry.
        Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
        FcExecuteFormBean fcExecuteFormBean = ClientUtil.getBeanFromRequest(request);
        String action = fcExecuteFormBean.getAction();
        // Any action other than create (compared case-insensitively) is audited as a modification,
        // so update requests log ACTION_MODIFIED.
        Integer auditAction = action.equalsIgnoreCase("create")?AdminAuditConstants.ACTION_CREATED:AdminAuditConstants.ACTION_MODIFIED;
        // isDomainChange only matters when no MgmtRuleJsonStr is posted: it makes the rule group
        // held on the bean be saved with the layout.
        boolean isDomainChange = Boolean.parseBoolean(request.getParameter("isDomainChange"));
        try {
            Long templateCategoryId = fcExecuteFormBean.getTemplateCategoryId();
            boolean isTrail = LicenseMgr.getInstance().isTrailEdition();
            boolean canPerform = false;
            String layoutDetailsStr = request.getParameter("layoutDetails");
            JSONObject layoutDetailsJsonObj = new JSONObject(layoutDetailsStr);
            String layoutName = layoutDetailsJsonObj.getString("layoutName");
            // Trial editions skip the module license check entirely.
            if (isTrail) {
                canPerform = true;
            } else {
                // Only the contact, group and OU category ids map to a licensed module name; every
                // other category leaves module empty and is allowed. Example: a group-creation
                // category id sets module to Group Management, and canPerform then follows
                // isModuleLicensed for that module.
                String module = "";
                if (templateCategoryId.compareTo(FcExecuteActionConstants.contactCreationTemplateCategoryId) == 0 || templateCategoryId.compareTo(FcExecuteActionConstants.contactModificationTemplateCategoryId) == 0) {
                    module = "Contact Management";
                } else if (templateCategoryId.compareTo(FcExecuteActionConstants.groupCreationTemplateCategoryId) == 0 || templateCategoryId.compareTo(FcExecuteActionConstants.dlGroupCreationTemplateCategoryId) == 0) {
                    module = "Group Management";
                } else if (templateCategoryId.compareTo(FcExecuteActionConstants.ouCreationTemplateCategoryId) == 0 || templateCategoryId.compareTo(FcExecuteActionConstants.ouModificationTemplateCategoryId) == 0) {
                    module = "OU Management";
                }
                if (module.equalsIgnoreCase("")) {
                    canPerform = true;
                } else {
                    canPerform = LicenseMgr.getInstance().isModuleLicensed(module);
                }
            }
            // An existing template with this name in the same category blocks every action except
            // update; the else-if chain below then reports the clash with the same-name message
            // rather than the license message.
            boolean isTemplateAvailable = FcLayoutViewHandler.isTemplateAvailable(layoutName, templateCategoryId);
            if(!"update".equalsIgnoreCase(action) && isTemplateAvailable){
                canPerform = false;
            }
            // Demo mode is tested first, so it takes precedence over both success and the other
            // failure messages.
            if (CommonUtil.isDemo()) {
                saveMessage = rb.getString("ads.common.error.demo_mode");
            }else if (canPerform) {
                Long templateGroupCategoryId = null ;
                String templateGroupCategoryName = null;
                // With no newly created group category on the bean, the selected sub-category name
                // is resolved to an id through getIdFromName, which yields 0 when the name is not
                // in the bean's map.
                if(fcExecuteFormBean.getNewTemplateGroupCategoryId()==null){
                    templateGroupCategoryName = layoutDetailsJsonObj.getString("selectedSubCat");
                    templateGroupCategoryId = getIdFromName(fcExecuteFormBean.getTemplateGroupCategoryDetails(), templateGroupCategoryName);
                }else{
                    templateGroupCategoryId = fcExecuteFormBean.getNewTemplateGroupCategoryId();
                }
                String domainName = layoutDetailsJsonObj.getString("domainName");
                String description = layoutDetailsJsonObj.getString("description");
                Integer defaultValue = new Integer(layoutDetailsJsonObj.getInt("defaultValue"));
                JSONArray selectedIamAppsJsonArray = layoutDetailsJsonObj.getJSONArray("selectedIamApps");
                // Both JSON parameters are optional. A missing layout falls back to the bean's
                // layout. A missing rule set falls back to the bean's rules during a domain
                // change; otherwise no rules are saved.
                String fcLayoutJsonStr = request.getParameter("FcLayoutJsonStr");
                String mgmtRuleJsonStr = request.getParameter("MgmtRuleJsonStr");
                // When the page posts no rule JSON during a domain change, the rule group held on
                // the bean is serialized, so the rules are still saved against the new layout id.
                if (mgmtRuleJsonStr == null && isDomainChange && fcExecuteFormBean.getMgmtRuleGroup()!=null) {
                    MgmtRuleGroup mgmtRuleGroup = fcExecuteFormBean.getMgmtRuleGroup();
                    mgmtRuleJsonStr = mgmtRuleGroup.serializeToJsonObject().toString();
                }
                FcLayout fcRhsLayout = new FcLayout();
                // Without posted layout JSON the bean's layout is reused. If its domain differs
                // from the chosen one, domain-specific field values are recomputed for the new
                // domain through a FcFormDataContainer initialised from that layout.
                if (fcLayoutJsonStr == null) {
                    fcRhsLayout = fcExecuteFormBean.getExecuteFormLayout();
                    if (!fcRhsLayout.getDomainName().equals(domainName)) {
                        FcFormDataContainer fcFormDataContainer = new FcFormDataContainer();
                        fcFormDataContainer.init(fcRhsLayout);
                        FcExecuteFormFlow.setDomainSpecificFieldValues(FcLayoutUtil.getDPValues(fcExecuteFormBean.getTemplateCategoryId(), loginId, domainName, rb, fcExecuteFormBean.getIsWorkFlowMode()), fcFormDataContainer, domainName, rb, loginId, fcExecuteFormBean.getTemplateCategoryId());
                    }
                } else {
                    JSONObject fcLayoutJsonObj = new JSONObject(fcLayoutJsonStr);
                    fcRhsLayout.init(fcLayoutJsonObj);
                }
                // These header values from layoutDetails are set after the layout is built, so
                // they override whatever the layout JSON or the bean layout held.
                fcRhsLayout.setDomainName(domainName);
                fcRhsLayout.setLayoutName(layoutName);
                fcRhsLayout.setDescription(description);
                // Created time is stamped only when the action is Create (ignoring case); modified
                // time is stamped on every save.
                if (fcExecuteFormBean.getAction().equalsIgnoreCase("Create")) {
                    fcRhsLayout.setCreatedTime(new Date().getTime());
                }
                fcRhsLayout.setModifiedTime(new Date().getTime());
                fcRhsLayout.setDefaultValue(defaultValue);
                fcRhsLayout.setCreatedBy(loginId);
                fcRhsLayout.setTemplateGroupCategoryId(templateGroupCategoryId);
                fcRhsLayout.setSelectedIamAppsJsonArray(selectedIamAppsJsonArray);
                // Updating a system default layout is refused, and the user sees the generic save
                // error instead of a success message.
                if("update".equalsIgnoreCase(action) && FcDefaultLayoutHandler.isSystemDefaultLayout(fcRhsLayout.getLayoutId())){
                    logg.log(Level.INFO,"ERROR: trying to update system default template. Possible reason is template creation and modification  is used in different tab in the same browser simultaneously ");
                    saveMessage = rb.getString("admp.mgmt.fc_layout_common.text_status_msg_error_occurred_while_saving_the_template");
                }else{
                    // saveLayout returns the stored layout id, which the rule save and the
                    // default-template domain update both need, so those two calls must come after
                    // it.
                    Long layoutId =  FcLayoutUpdateHandler.saveLayout(fcRhsLayout, action, loginId);
                    if (mgmtRuleJsonStr != null) {
                       // Rules are stored against the returned layout id and the layout's own
                       // domain and category, together with the action.
                       MgmtRuleHandler.saveMgmtRule(mgmtRuleJsonStr, layoutId, fcRhsLayout.getDomainName(),fcRhsLayout.getTemplateCategoryId(), action);
                    }
                    // Runs after each successful save with the category, the saved id and the
                    // layout's domain.
                    FcLayoutUpdateHandler.changeDomainForDefaultTemplate(fcExecuteFormBean.getTemplateCategoryId(),layoutId,  fcRhsLayout.getDomainName());
                    // The layout name is HTML-escaped before it is embedded in the message text.
                    saveMessage = rb.getString("admp.mgmt.fc_layout_common.text_status_msg_successfully_saved_the_template")+ " '" + EscapeUtil.htmlEscape(fcRhsLayout.getLayoutName()) + "'";
                    status = "success";
                }
                AdminAuditUtil.saveAuditDetails(WorkFlowUtil.getFullName(loginId),AdminAuditUtil.getCategoryIdFromTemplateCatId(templateCategoryId),fcRhsLayout.getLayoutName(),auditAction,loginId,fcRhsLayout.getLayoutId(),new HashMap<String,String>());
            } else if (isTemplateAvailable) {
                saveMessage = rb.getString("admp.mgmt.user_mgmt.cre_template.statmsg.template_same_name_already_exists");
            } else {
                saveMessage = rb.getString("admp.mgmt.fc_layout_title.text_common_license_restriction");
            }
        } catch (Exception e){
            e.printStackTrace();
            saveMessage = rb.getString("admp.mgmt.fc_layout_common.text_status_msg_error_occurred_while_saving_the_template");
        }
        // The reply is written in its own try, so a failure building the JSON or getting the
        // writer is only printed; returning null tells Struts that the response is already
        // complete and no forward follows.
        try {
            responseObj.put("message", saveMessage);
            responseObj.put("status", status);
            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();
            writer.print(responseObj.toString());
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Linear scan of the id-to-name map for an exact, case-sensitive name match. It returns the
     * first matching id in HashMap iteration order, or 0L when none matches. Example:
     * {3:'Default', 7:'Sales'} with 'Sales' gives 7, and with 'sales' gives 0.
     */
    public Long getIdFromName(HashMap<Long,String> mapp,String name){
        HashMap<Long,String> mappings = mapp;
        Iterator<Long> it = mappings.keySet().iterator();
        while(it.hasNext()){
            Long id = it.next();
            String temp = mappings.get(id);
            if(temp.equals(name)){
                return id;
            }
        }
        return 0L;
    }

    /**
     * Builds one field from FcLayoutFieldJsonStr and renders it in the createField view. The field
     * is wrapped in a one-entry FcFormDataContainer, so the category's management handler and the
     * bean's listener, which both work on containers, can adjust its attributes and editability
     * before it reaches the page.
     */
    public ActionForward createField(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        String fcLayoutFieldJsonStr = request.getParameter("FcLayoutFieldJsonStr");
        String optionTabType = "";
        try {
            JSONObject fcLayoutFieldJsonObj = new JSONObject(fcLayoutFieldJsonStr);
            FcLayoutField fcRhsField = new FcLayoutField();
            fcRhsField.init(fcLayoutFieldJsonObj);
            if (request.getParameter("optionTabType") != null) {
                optionTabType = request.getParameter("optionTabType");
            }

            FcExecuteFormBean fcExecuteFormBean = ClientUtil.getBeanFromRequest(request);
            // The management handler is chosen by template category, while the listener comes from
            // the bean.
            IMgmtHandler iMgmtHandler = FcExecuteFormFlow.getMgmtHandlerInstance(fcExecuteFormBean.getTemplateCategoryId());
            FcFormDataContainer fcFormDataContainer = new FcFormDataContainer();
            fcFormDataContainer.put(fcRhsField.getFieldId(), fcRhsField);
            iMgmtHandler.updateFieldsAttributes(fcFormDataContainer);
            IMgmtListener iMgmtListener = fcExecuteFormBean.getIMgmtListener();
            // Group and user modification categories skip restrictFieldsFromEditing; every other
            // category has the listener's editing restrictions applied to the field.
            if (fcExecuteFormBean.getTemplateCategoryId().compareTo(FcExecuteActionConstants.groupModificationTemplateCategoryId) != 0 && fcExecuteFormBean.getTemplateCategoryId().compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId) != 0) {
                iMgmtListener.restrictFieldsFromEditing(fcFormDataContainer);
            }
            request.setAttribute("FcLayoutField", fcRhsField);
            request.setAttribute("optionTabType", optionTabType);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mapping.findForward("createField");
    }
    /**
     * Answers {isTemplateAvailable}, where true means the name is already taken in the bean's
     * category. In Update mode (exact case), keeping the layout's current name, compared
     * case-insensitively, reports false, so an unchanged name is not flagged as a clash; any other
     * name is looked up.
     */
    public ActionForward checkLayoutName(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        logg.log(Level.INFO, " check Layout Name Called");
        String templateName = request.getParameter("templateName");
        response.setContentType("application/json");
        try {
            boolean isAvailable = true;
            FcExecuteFormBean fcExecuteFormBean = ClientUtil.getBeanFromRequest(request);
            Long templatecategoryId = fcExecuteFormBean.getTemplateCategoryId();
            String action = fcExecuteFormBean.getAction();
            if("Update".equals(action)){
                FcLayout fcLayout = fcExecuteFormBean.getExecuteFormLayout();
                if(fcLayout.getLayoutName().equalsIgnoreCase(templateName)){
                    isAvailable = false;   
                }else{
                    isAvailable = FcLayoutViewHandler.isTemplateAvailable(templateName, templatecategoryId);
                }
            }else{
                isAvailable = FcLayoutViewHandler.isTemplateAvailable(templateName, templatecategoryId);
            }
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("isTemplateAvailable", isAvailable);
            PrintWriter writer = response.getWriter();
            writer.print(jsonObj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Checks a group-category name and creates the category when it is free. If the name is
     * neither the localized default group label nor an existing group category of this category,
     * it is saved at once and added to the bean, and its new id is returned. When the name is
     * taken, the reply carries istemplateGroupCategoryAvailable true and templateGroupCategoryId
     * 0.
     */
    public ActionForward checkTemplateGroupCategoryName(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        String templateGroupName = request.getParameter("templateGroupCategoryName");
        response.setContentType("application/json");
        try {
            boolean isAvailable = false;
            FcExecuteFormBean fcExecuteFormBean = ClientUtil.getBeanFromRequest(request);
            Long templatecategoryId = fcExecuteFormBean.getTemplateCategoryId();
            Locale locale = request.getLocale();
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
            // Matching the localized default label, compared case-insensitively, counts as taken,
            // so no category with that label is created here.
            isAvailable = templateGroupName.equalsIgnoreCase(rb.getString("admp.deleg.hdt_deleg.hdd_reports.default"))||FcLayoutViewHandler.isTemplateGroupForCategoryAvailable(templateGroupName, templatecategoryId);
            Long newId = 0L;
            // Creation and the bean update happen only for a free name; newId stays 0 otherwise.
            if(!isAvailable){
                newId = FcLayoutUpdateHandler.saveTemplateGroupCategory(fcExecuteFormBean.getTemplateCategoryId(),templateGroupName);
                fcExecuteFormBean.addTemplateGroupCategoryDetails(newId, templateGroupName);
            }
            Long templateCateGoryID = fcExecuteFormBean.getTemplateCategoryId();
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("istemplateGroupCategoryAvailable", isAvailable);
            jsonObj.put("templateGroupCategoryId", newId);
            jsonObj.put("templateCategoryId", templateCateGoryID);
            PrintWriter writer = response.getWriter();    
            writer.print(jsonObj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the posted field, re-serialized, after filling default values for domain-specific
     * fields; other fields are echoed back with only the bean's action id applied.
     */
    public ActionForward fillComponentValues(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        logg.log(Level.INFO, " Fill Component Values Called");
        String fcLayoutFieldJsonStr = request.getParameter("FcLayoutFieldJsonStr");
        response.setContentType("application/json");
        try {
            JSONObject fcLayoutFieldJsonObj = new JSONObject(fcLayoutFieldJsonStr);
            FcLayoutField fcRhsField = new FcLayoutField();
            fcRhsField.init(fcLayoutFieldJsonObj);
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
            FcExecuteFormBean fcExecuteFormBean = ClientUtil.getBeanFromRequest(request);
            fcRhsField.setActionId(fcExecuteFormBean.getActionId());
            if (fcRhsField.getIsDomainSpecificField()) {
                Locale locale = request.getLocale();
                AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
                logg.log(Level.INFO, "Going to set the Default Value -- Field Name : " + fcRhsField.getAttribDisplayText());
                // The provider is instantiated by reflection from the class name the field
                // carries, so that class needs an accessible no-argument constructor and must
                // implement IDataProvider. Otherwise the exception is printed and nothing is
                // written.
                String providerClassName = fcRhsField.getDomainSpecificDataProviderClassName();
                Class domainSpecificDataProviderClass = Class.forName(providerClassName);
                IDataProvider iDataProvider = (IDataProvider) domainSpecificDataProviderClass.newInstance();
                Long componentId = fcRhsField.getComponentId();
                // Data-provider values are built for the bean's category, domain and workflow
                // mode, with the session's auth object.
                Hashtable dpValues = FcLayoutUtil.getDPValues(fcExecuteFormBean.getTemplateCategoryId(), loginId, fcExecuteFormBean.getDomainName(), rb, fcExecuteFormBean.getIsWorkFlowMode(),false,authObject);
                // templateCategoryId is added to the data-provider values, so the provider
                // receives the category along with the rest.
                dpValues.put("templateCategoryId", fcExecuteFormBean.getTemplateCategoryId());
                // Room/equipment mailbox resource-policy fields and user Exchange
                // delivery-restriction fields are skipped, keeping whatever defaults the posted
                // JSON carried.
                if(!FcDeliveryRestriction.isRoomOrEquipMailboxResourcePolicyField(fcRhsField.getFieldId()) && !FcDeliveryRestriction.isUserExchangeDeliveryRestrictionsFields(fcRhsField.getFieldId())){
                    iDataProvider.setDefaultValue(dpValues, fcRhsField.getIComponent(), componentId.intValue(), fcExecuteFormBean.getDomainName(),rb,loginId);
                }
            }
            PrintWriter writer = response.getWriter();
            writer.print(fcRhsField.serializeToJsonObject().toString());
        } catch (JSONException e) {
            e.printStackTrace(); 
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Parses one field group from FcLayoutFieldGroupJsonStr for the createFieldGroup view and
     * passes the uid on; a parse failure still forwards, without the group attribute.
     */
    public ActionForward createFieldGroup(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        logg.log(Level.INFO, " Create Field Group Called");
        String fcLayoutFieldGroupJsonStr = request.getParameter("FcLayoutFieldGroupJsonStr");
        try {
            JSONObject fcLayoutFieldGroupJsonObj = new JSONObject(fcLayoutFieldGroupJsonStr);
            FcLayoutFieldGroup fcRhsFieldGroup = new FcLayoutFieldGroup();
            fcRhsFieldGroup.init(fcLayoutFieldGroupJsonObj);
            request.setAttribute("FcLayoutFieldGroup", fcRhsFieldGroup);
            request.setAttribute("uid", request.getParameter("uid"));
        } catch (JSONException e) {
            e.printStackTrace(); 
        }
        return mapping.findForward("createFieldGroup");
    }


    /**
     * Lists the webhook macros for the object type of the bean's template category. Each macro's
     * categoryName, a resource key, is replaced in place with its localized text before the
     * FcChooseMacro view renders the list.
     */
    public ActionForward viewMacroSelection(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        Locale locale = request.getLocale();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
        FcExecuteFormBean fcExecuteFormBean = ClientUtil.getBeanFromRequest(request);
        Long templateCategoryId = fcExecuteFormBean.getTemplateCategoryId();
        String objectType = FcLayoutUtil.getObjectTypeFromTemplateCategoryId(templateCategoryId) ;
        JSONArray macros = WebhookHandler.getWebhookMacros(objectType, true, rb);
        for (int i = 0; i < macros.length(); i++) {
            JSONObject macro = macros.getJSONObject(i);
            macro.put("categoryName", rb.getString(macro.getString("categoryName")));
        }
        request.setAttribute("totalMacros", macros);
        return mapping.findForward("FcChooseMacro");
    }
   
    public ActionForward viewAddEnvVariable(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        return mapping.findForward("FcAddEnvVariable");
    }

    /**
     * Copies tabId, tabName and uid from the request into attributes for the createTab view,
     * without checking them.
     */
    public ActionForward createTab(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        logg.log(Level.INFO, " Create Tab Called");
        request.setAttribute("tabId", request.getParameter("tabId"));
        request.setAttribute("tabName", request.getParameter("tabName"));
        request.setAttribute("uid", request.getParameter("uid"));
        return mapping.findForward("createTab");
    }

    public ActionForward edit(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        logg.log(Level.INFO, "Editing Layout Started " );
        logg.log(Level.INFO, " "+request.getParameter("paramName"));
         String paramvalue = request.getParameter("paramName").toString();
         JSONObject jsonObject = new JSONObject();
         try {
            jsonObject = new JSONObject(paramvalue);
            jsonObject.getLong("id");
            jsonObject.getString("empty");
            jsonObject.getString("paramName");
        } catch (JSONException e) {
            e.printStackTrace(); 
        }
         logg.log(Level.INFO, " "+jsonObject.toString());
        return null;
    }

    /**
     * Copies a template, possibly into another category named by copyTemplateCategoryId, and
     * writes JSON {actionStatus, statusMessage}. Permission is governed by the target category's
     * create action, checked for the source layout's domain when it has one and globally as well.
     */
    public ActionForward copyTemplate(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        logg.log(Level.INFO, "Going to copy Layout");
        String forwardPage = "viewFcTemplateList";
        String layoutId  = request.getParameter("layoutId");
        String newLayoutName = request.getParameter("newLayoutName");
        String statusMessage = "";
        HttpSession session = request.getSession();
        Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
        Locale locale = request.getLocale();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
        FcExecuteFormBean fcExecuteFormBean = ClientUtil.getBeanFromRequest(request);
        Long templateCategoryId = fcExecuteFormBean.getTemplateCategoryId();
        // copyTemplateCategoryId is optional and defaults to the bean's category, which makes this
        // a same-category copy.
        Long copyTemplateCategoryId = (request.getParameter("copyTemplateCategoryId") != null) ? Long.valueOf(request.getParameter("copyTemplateCategoryId")) : templateCategoryId;
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("actionStatus", "success");
        try{
           // The target category's action details supply the create action id used for permission.
           Properties copyActionDetails = FcLayoutViewHandler.getTemplateActionDetails(copyTemplateCategoryId);
           Long createActionId = (Long) copyActionDetails.get("CREATE_TEMPLATE_ACTION_ID");
           // The source layout's domain, or null when no layoutId was given.
           String layoutDomainName = (layoutId != null) ? FcLayoutViewHandler.getLayoutDomainName(Long.valueOf(layoutId)) : null;
           // A null create action id for the target category means no check at all. Otherwise both
           // the domain-scoped check (skipped when the layout has no domain) and the global check
           // must pass. Example: a layout in domain A copied by a user allowed to create only in
           // domain B fails the domain check.
           boolean isCopyAuthorized = createActionId == null || ((layoutDomainName == null || ClientUtil.checkAuthorization(request, layoutDomainName, createActionId.longValue())) && ClientUtil.checkAuthorization(request, createActionId));
           if(!isCopyAuthorized){
                statusMessage = rb.getString("admp.mgmt.user_mgmt.cre_template.statmsg.template_creation_is_not_authorized");
                jsonObj.put("actionStatus", "failure");
           }else if(layoutId != null && !FcLayoutViewHandler.isTemplateAvailable(newLayoutName,copyTemplateCategoryId)){  
                Long newLayoutId = null;
                boolean isProductMandatoryFieldsAvailableInTemplate = true;
                 //Check product mandatory for cross copy from license product fields for user creation template category id
                if(!(templateCategoryId.compareTo(copyTemplateCategoryId) == 0) && (copyTemplateCategoryId.compareTo(FcExecuteActionConstants.userCreationTemplateCategoryId) == 0) ){
                    String errorMsg = FcValidation.checkProductMandFieldsForCreation(Long.valueOf(layoutId),rb); 
                    if(!errorMsg.isEmpty()){
                        statusMessage = errorMsg.toString();
                        jsonObj.put("actionStatus", "failure");
                        jsonObj.put("errorType","crossMandatoryFieldError");     
                        isProductMandatoryFieldsAvailableInTemplate = false;
                    }
                }
                if(isProductMandatoryFieldsAvailableInTemplate){
                    // copyLayout takes the source id, the new name and the target category; the id
                    // it returns is recorded in the audit entry.
                    newLayoutId = FcLayoutUpdateHandler.copyLayout(Long.valueOf(layoutId), newLayoutName, loginId,copyTemplateCategoryId);
                    statusMessage = rb.getString("admp.mgmt.fc_layout_common.text_status_msg_successfully_saved_the_template") + " '" + EscapeUtil.escSplCharsAsHTML(newLayoutName) + "'";
                }
                AdminAuditUtil.saveAuditDetails(WorkFlowUtil.getFullName(loginId),AdminAuditUtil.getCategoryIdFromTemplateCatId(copyTemplateCategoryId),newLayoutName,AdminAuditConstants.ACTION_COPIED,loginId,newLayoutId,new HashMap<String,String>());
           }else{ 
                statusMessage = rb.getString("admp.mgmt.user_mgmt.cre_template.statmsg.template_same_name_already_exists");
                jsonObj.put("actionStatus", "failure");
           }
           jsonObj.put("statusMessage", statusMessage);
        }catch(Exception ex){
           ex.printStackTrace();
           // The exception message is used as a resource key, so a failure thrown with a bundle
           // key is shown as its localized text.
           statusMessage = rb.getString(ex.getMessage());   
           jsonObj.put("statusMessage", statusMessage);  
        }
        response.setContentType("application/json");
        PrintWriter writer = response.getWriter();
        writer.print(jsonObj.toString());
        return null;
    }

    /**
     * Deletes the one template named by layoutId unless it is still referenced. It writes JSON
     * with statusMessage and, for a referenced template, errorDetails plus localized column texts
     * for the dependency table.
     */
    public ActionForward deleteTemplate(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        logg.log(Level.INFO, "Going to delete Layout");
        Locale locale = request.getLocale();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
        HttpSession session = request.getSession();
        Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
        try {            
            String statusMessage = "";
            JSONObject jsonObj = new JSONObject();
            String layoutId = request.getParameter("layoutId");
            // The delete permission is checked only when an action id is found for this layout; a
            // null id lets the request through to the usage check.
            Long actionId = FcLayoutUpdateHandler.getTemplateActionIdForLayoutId(layoutId, true, false); 
            if (actionId != null && !ClientAuthorizationUtil.isAuthorized(request, actionId)) {
                statusMessage = rb.getString("admp.mgmt.user_mgmt.cre_template.statmsg.u_not_authorized_to_del_template");
            } else {
                // Usage is checked for the login, and a template in use is never deleted here.
                boolean isTemplateUsed = FcLayoutUpdateHandler.isTemplateUsed(Long.parseLong(layoutId), loginId);
                if (layoutId != null && !isTemplateUsed) {
                    // The audit entry is written before deleteLayout because it looks up the
                    // layout's name and category by id, so it has to run while the layout still
                    // exists.
                    AdminAuditUtil.saveAuditDetails(WorkFlowUtil.getFullName(loginId),AdminAuditUtil.getCategoryIdFromTemplateCatId(FcLayoutViewHandler.getTemplateCategoryId(Long.valueOf(layoutId))),FcLayoutViewHandler.getLayoutName(Long.valueOf(layoutId),rb),AdminAuditConstants.ACTION_DELETED,loginId,Long.valueOf(layoutId),new HashMap<String,String>());
                    FcLayoutUpdateHandler.deleteLayout(Long.parseLong(layoutId));
                    statusMessage = rb.getString("admp.mgmt.fc_layout_common.text_status_msg_successfully_deleted_the_template");
                }else if(isTemplateUsed){
                    statusMessage = rb.getString("admp.mgmt.templates.unable_to_delete");
                    // Dependency details are keyed by module. singleDeletion true marks the reply
                    // as coming from the one-template path, and texts carries the localized
                    // headers for the table.
                    JSONObject errorDetails = FcLayoutUpdateHandler.getTemplateDependentDetails(layoutId, loginId,rb);
                    jsonObj.put("errorDetails", errorDetails);
                    jsonObj.put("singleDeletion", true);
                    JSONObject textDetails = new JSONObject();
                    jsonObj.put("texts", textDetails);
                    textDetails.put("templateName", rb.getString("admp.mgmt.user_mgmt.cre_template.text_template_name"));
                    textDetails.put("modules", rb.getString("admp.mgmt.common.text.modules"));
                    textDetails.put("templateUsedIn", rb.getString("admp.mgmt.common.text.templates_used_in"));
                }
            }
            jsonObj.put("statusMessage", statusMessage);
            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();
            writer.print(jsonObj.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Toggles whether layoutId is a default template for the category. It answers JSON with
     * actionStatus, a localized statusMessage and the refreshed list of default layout ids.
     * toggleDefaultLayoutId returns a resource key rather than text, and that key drives both the
     * audit action and the reply.
     */
    public ActionForward setDefaultTemplate(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        logg.log(Level.INFO, "Going to set default template");
        String statusMessage = "";
        Locale locale = request.getLocale();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
        JSONObject jsonObj = new JSONObject();
        ArrayList<Long> defaultTemplateList = null;
        // templateCategoryId is parsed outside the try, so a missing or non-numeric value is not
        // caught here.
        Long templateCategoryId = new Long(request.getParameter("templateCategoryId"));
        try{
            // Permission comes from the category's template-modification action id; without it the
            // reply carries the error message and an empty default list.
            Long actionID = FcLayoutClientUtil.getTemplateModificationActionID(templateCategoryId); 
            if(ClientAuthorizationUtil.isAuthorized(request, actionID)){
                String layoutId = request.getParameter("layoutId");
                HttpSession session = request.getSession();
                Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");    
                // Without layoutId nothing is toggled and statusMessage stays empty.
                if (layoutId != null) {
                    statusMessage = FcLayoutUpdateHandler.toggleDefaultLayoutId(loginId, templateCategoryId, new Long(layoutId));
                } 
                Integer action;
                // Only the exact set-default key audits ACTION_DEFAULT_SET; every other returned
                // key is audited as ACTION_DEFAULT_REMOVED.
                if(statusMessage.equalsIgnoreCase("admp.mgmt.fc_layout_common.text_status_msg_successfully_set_default_template")){
                    action = AdminAuditConstants.ACTION_DEFAULT_SET;
                }else{
                    action = AdminAuditConstants.ACTION_DEFAULT_REMOVED;
                }   
                AdminAuditUtil.saveAuditDetails(WorkFlowUtil.getFullName(loginId),AdminAuditUtil.getCategoryIdFromTemplateCatId(templateCategoryId),FcLayoutViewHandler.getLayoutName(Long.valueOf(layoutId),rb),action,loginId,Long.valueOf(layoutId),new HashMap<String,String>());
                // The user's authorized default ids are read after the toggle, so both the access
                // check and the reply see its effect.
                defaultTemplateList = FcDefaultLayoutHandler.getAuthorizedDefaultLayoutIdList(loginId, templateCategoryId,false);
                // If removal was reported but the layout is still among the user's authorized
                // defaults, it remains a default for this user, so the key is switched to
                // access-denied and the reply is marked failure.
                if(statusMessage.equalsIgnoreCase("admp.mgmt.fc_layout_common.text_status_msg_successfully_remove_default_template") && defaultTemplateList.contains(new Long(layoutId))){
                   statusMessage = "admp.mgmt.fc_layout_common.text_status_msg_access_denied_for_remove_default_template";
                }
                if(statusMessage.equalsIgnoreCase("admp.mgmt.fc_layout_common.text_status_msg_access_denied_for_remove_default_template")){
                    jsonObj.put("actionStatus", "failure");
                }else{
                   jsonObj.put("actionStatus", "success");
                }
                // The key is localized last, after every comparison against raw keys is done.
                statusMessage = rb.getString(statusMessage);
            }else{
                statusMessage = rb.getString("admp.mgmt.fc_layout_common.text_status_msg_error_while_setting_default_template");
                defaultTemplateList = new ArrayList<Long>();
                jsonObj.put("actionStatus", "failure");
            }
            jsonObj.put("statusMessage", statusMessage);
            // The list is sent in its toString form, e.g. [12, 15], rather than as a JSON array.
            jsonObj.put("defaultTemplateList", defaultTemplateList.toString());
            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();
            writer.print(jsonObj.toString());
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Rebuilds one tab from the tab parameter for the fcRhsLayoutTab view. islayoutModal is set
     * even when parsing fails, in which case no FcLayoutTab attribute is present.
     */
    public ActionForward fcRhsLayoutTab(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        logg.log(Level.INFO, " Get Single Tab Html method in FcLayoutAction started");
        String fcLayoutJsonStr = request.getParameter("tab").toString();
        FcLayoutTab fcRhsLayoutTab = new FcLayoutTab();
        try {
            JSONObject fcLayoutTabJsonObj = new JSONObject(fcLayoutJsonStr);
            fcRhsLayoutTab.init(fcLayoutTabJsonObj);
            request.setAttribute("FcLayoutTab", fcRhsLayoutTab);
        } catch (JSONException e) {
            e.printStackTrace(); 
        }
        request.setAttribute("islayoutModal", true);
        return mapping.findForward("fcRhsLayoutTab");

    }

    /**
     * Answers with the components supported for a field, plus the distinct IAM app ids of the
     * posted child fields.
     */
    public ActionForward getSupportedComponents(ActionMapping mapping,ActionForm form,  HttpServletRequest request, HttpServletResponse response){
        String fieldId_str = request.getParameter("fieldId");
        String componentId_str = request.getParameter("componentId");
        // isModification is true only when the text is true, ignoring case; an absent parameter
        // gives false.
        boolean isModification = Boolean.valueOf(request.getParameter("isModification")).booleanValue();
        HttpSession session = request.getSession();
        Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(loginId);
        FcExecuteFormBean fcExecuteFormBean = ClientUtil.getBeanFromRequest(request);
        String childFieldListStr = request.getParameter("childFieldArr");
        // childFieldArr must be a JSON array of id strings; it is parsed before the try, so a
        // malformed value is not caught in this handler.
        JSONArray childFieldArray = new JSONArray(childFieldListStr);
        ArrayList<Integer> supportedIAMAppList = new ArrayList<Integer>();
        // Each child field id maps to an IAM app id through the bean; duplicates are dropped while
        // first-seen order is kept. Example: child fields whose apps are 2, 2 and 5 give [2, 5],
        // sent as the string "[2, 5]".
        for(int i= 0 ; i < childFieldArray.length() ; i++){
          Integer IAMAppId = fcExecuteFormBean.getIamAppIdForChildFieldId(Long.parseLong(childFieldArray.getString(i)));
          if(!supportedIAMAppList.contains(IAMAppId)){
              supportedIAMAppList.add(IAMAppId);
          }
      }
        response.setContentType("application/json");
        try{
            PrintWriter writer = response.getWriter();
            JSONObject responseObj = FcLayoutViewHandler.getSupportedComponents(fieldId_str, componentId_str, isModification, rb);
            responseObj.put("supportedIAMAppList", supportedIAMAppList.toString());
            writer.print(responseObj.toString());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Prepares the template-list page: it makes sure a per-page bean exists, initialises it for
     * listing, and exposes the domains authorized for the bean's action id.
     */
    public ActionForward templatesList(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        logg.log(Level.INFO, " Template List Action started");
        String forwardPage = "viewFcTemplateList";
        String domainName = null;
        try {
            HttpSession session = request.getSession();
            FcExecuteFormBean fcExecuteFormBean = ClientUtil.getBeanFromRequest(request);
            // With no bean for this request, a new one is registered in the session map
            // objIdVsBeans under a random UUID, wrapped as {FcExecuteFormBean: bean}, and the UUID
            // is exposed as the uid attribute; the map is created on first use.
            if (fcExecuteFormBean == null) {
                fcExecuteFormBean = new FcExecuteFormBean();
                JSONObject beanDetails = (JSONObject) session.getAttribute("objIdVsBeans");
                JSONObject beans = new JSONObject();
                if (beanDetails == null) {
                    beanDetails = new JSONObject();
                    session.setAttribute("objIdVsBeans", beanDetails);
                }
                String uuid = UUID.randomUUID().toString();
                beans.put("FcExecuteFormBean", fcExecuteFormBean);
                beanDetails.put(uuid, beans);
                request.setAttribute("uid", uuid);
            }
            // New and existing beans alike are initialised for the list from the request.
            fcExecuteFormBean.initForTemplatesList(request);
      //Domain List for actionId
            ArrayList domainList = ClientAuthorizationUtil.getAuthorizedDomainList(request, fcExecuteFormBean.getActionId());
            // In the free edition the first authorized domain is preselected as domainName;
            // otherwise it stays null.
            if (LicenseMgr.getInstance().isFreeEdition()) {
                domainName = (String) domainList.get(0);
            }
            request.setAttribute("domainList", domainList);
            request.setAttribute("domainName", domainName);
            // A cross-copy message passed back as a parameter is HTML-decoded for display, and its
            // status defaults to success when not given.
            if(request.getParameter("crossCopyMsg") != null){
                request.setAttribute("saveMessage", ADMPEncoder.decodeHTML(request.getParameter("crossCopyMsg")));
                request.setAttribute("crossCopyActionStatus", (request.getParameter("crossCopyActionStatus") != null) ? request.getParameter("crossCopyActionStatus"):"success");
            }
        } catch(Exception e){
            e.printStackTrace();
        }
        logg.log(Level.INFO, " Template List Action finished");
        return mapping.findForward(forwardPage);
  
    }

    /**
     * Renders one page of template rows. Sorting, search, domain filter and paging arrive in the
     * params JSON and default to ascending by LAYOUT_NAME with no search. A range in params also
     * becomes the user's saved default range for UserTemplates.
     */
    public ActionForward templatesListRows(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
      logg.log(Level.INFO, " Template List Action started");
      String forwardPage = "viewFcTemplateListRows";
      Boolean isAscending = true;
      String sortColumn = "LAYOUT_NAME";
      Long templateCategoryId = FcExecuteActionConstants.defaultTemplateCategoryId;
      String domainName = null;
      String searchText ="";
      Boolean isAllDomainSelected = Boolean.FALSE;
      Boolean isNavigation = Boolean.TRUE;
      try {
        HttpSession session = request.getSession();
        FcExecuteFormBean fcExecuteFormBean = ClientUtil.getBeanFromRequest(request);
        if (fcExecuteFormBean == null) {
            fcExecuteFormBean = new FcExecuteFormBean();
            JSONObject beanDetails = (JSONObject) session.getAttribute("objIdVsBeans");
            JSONObject beans = new JSONObject();
            if (beanDetails == null) {
                beanDetails = new JSONObject();
                session.setAttribute("objIdVsBeans", beanDetails);
            }
            String uuid = UUID.randomUUID().toString();
            beans.put("FcExecuteFormBean", fcExecuteFormBean);
            beanDetails.put(uuid, beans);
            request.setAttribute("uid", uuid);
        }else{
            // An existing bean keeps the request's uid, which is passed on to the view.
            request.setAttribute("uid", request.getParameter("uid"));
        }
        fcExecuteFormBean.initForTemplatesList(request);
        templateCategoryId = fcExecuteFormBean.getTemplateCategoryId();
        Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
      //Domain List for actionId
        ArrayList domainList = ClientAuthorizationUtil.getAuthorizedDomainList(request, fcExecuteFormBean.getActionId());
        // params is required; a missing or malformed value throws, is caught, skips the rest and
        // still forwards.
        JSONObject params =  new JSONObject(request.getParameter("params"));
        if (params.has("ascending")) {
             isAscending = Boolean.valueOf(params.get("ascending").toString());
        }
        if (params.has("isAllDomainSelected")) {
             isAllDomainSelected = Boolean.valueOf(params.get("isAllDomainSelected").toString());
        }
         if (params.has("isNavigation")) {
             isNavigation = Boolean.valueOf(params.get("isNavigation").toString());
        }
        if (params.has("sortColumn")) {
           sortColumn = params.getString("sortColumn");
        }
        if (params.has("searchText")) {
            searchText = params.getString("searchText");
         }
        ArrayList selectedDomainList = new ArrayList();
        // Selected domains are read only when not all domains are selected; otherwise the list
        // stays empty.
        if(request.getParameter("selectedDomains") != null && !isAllDomainSelected){
            String selectedDomains = request.getParameter("selectedDomains");
            JSONArray jsonArray = new JSONArray(selectedDomains);
            for(int i=0;i<jsonArray.length();i++){
                selectedDomainList.add(jsonArray.getString(i));
            }
        }
        ArrayList<Long> selectedTemplatesList = new ArrayList<Long>();
        if(request.getParameter("selectedTemplatesList") != null){
            String selectedtemplateStr = request.getParameter("selectedTemplatesList"); 
            JSONArray jsonArray = new JSONArray(selectedtemplateStr);
            for(int i=0;i<jsonArray.length();i++){
                selectedTemplatesList.add(new Long(jsonArray.getString(i)));
            }
        }
        if (LicenseMgr.getInstance().isFreeEdition()) {
            domainName = (String) domainList.get(0);
        }
        Integer range = null;
        if (params.has("range")) {
            range = new Integer(params.get("range").toString());
            // Any posted range is saved at once as the user's default for UserTemplates.
            NavigateRangeUtil.setDefaultRange("UserTemplates", range, loginId);   
            request.setAttribute("range", range);
        }

        Integer startIndex = null;
        if (params.has("startIndex")) {
          startIndex = new Integer(params.get("startIndex").toString());  
        }
        // Sorting, search and domain filtering are delegated to getTemplates; paging values go to
        // the view as attributes.
        ArrayList templateList = FcLayoutViewHandler.getTemplates(loginId, sortColumn, isAscending, templateCategoryId, domainName,domainList,searchText,selectedDomainList);
        // When the requested start lies beyond the rows available, the start steps back one page
        // if the result stays positive. Example: startIndex 21, range 10 and 15 rows give
        // startIndex 11, while startIndex 5, range 10 and 3 rows stay at 5.
        if (startIndex != null && templateList.size() < startIndex) {
          if (startIndex - range > 0) {
           startIndex -= range;
          }
        }
        request.setAttribute("templateList", templateList);
        // The defaultLayoutId attribute holds the list of the user's authorized default ids, not a
        // single id.
        ArrayList defaultLayoutIdList = FcDefaultLayoutHandler.getAuthorizedDefaultLayoutIdList(loginId, templateCategoryId,false);
        request.setAttribute("defaultLayoutId", defaultLayoutIdList);
        request.setAttribute("sortColumn", sortColumn);
        request.setAttribute("isAscending", isAscending);
        request.setAttribute("domainList", domainList);
        request.setAttribute("domainName", domainName);
        // The paging attributes are set only when params carries startIndex, and then toIndex and
        // isbulkDeleteEnabled must also be present in params.
        if (params.has("startIndex")) {
            request.setAttribute("startIndex", startIndex);
            request.setAttribute("isNavigation", isNavigation);
            request.setAttribute("toIndex", Integer.parseInt(params.get("toIndex").toString()));
            request.setAttribute("isbulkDeleteEnabled", Boolean.parseBoolean(params.get("isbulkDeleteEnabled").toString()));
            request.setAttribute("selectedDomainList", selectedDomainList);
            request.setAttribute("selectedTemplatesList", selectedTemplatesList);
            request.setAttribute("searchText", searchText);
        }
     }catch(Exception e){
        e.printStackTrace();
     }
        logg.log(Level.INFO, " Template List Action finished");
        return mapping.findForward(forwardPage); 
    }

    /**
     * Builds the initial setup of the template table for one category: permission flags,
     * cross-copy targets, column definitions, and starting navigation data for both the list view
     * and the group view.
     */
    public void getTableDataLayout(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            JSONObject responseObj = new JSONObject();
            Locale locale = request.getLocale();
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            Long templateCategoryId = Long.parseLong(request.getParameter("templateCategoryId"));
            Properties templateActionDetails = FcLayoutViewHandler.getTemplateActionDetails(templateCategoryId);
            Long viewActionId = (Long) templateActionDetails.get("VIEW_TEMPLATE_ACTION_ID");
            // The category's view permission gates the whole table setup.
            if (!ClientAuthorizationUtil.isAuthorized(request, viewActionId)) {
                responseObj.put("isAuthorized", false);
            } else {
                Properties prop = FcLayoutViewHandler.getTemplateCategoryDetails(templateCategoryId);
                // For the user creation and modification categories (ids 5 and 6, matching the
                // labels below), the reply lists the categories a template may be cross-copied to.
                // Each target is included only when the action id checked beside it is authorized.
                if (templateCategoryId.equals(5L) || templateCategoryId.equals(6L)) {
                    JSONArray crossCopy = new JSONArray();
                    if (ClientAuthorizationUtil.isAuthorized(request, VIEW_TEMPLATE_ACTION_ID)) {
                        JSONObject crossCopyTemplateCategoriesCreation = new JSONObject();
                        crossCopyTemplateCategoriesCreation.put("label", "User Creation Templates");
                        crossCopyTemplateCategoriesCreation.put("value", 5);
                        crossCopy.put(crossCopyTemplateCategoriesCreation);
                    }
                    if (ClientAuthorizationUtil.isAuthorized(request, (Long) 1124L)) {
                        JSONObject crossCopyTemplateCategoriesModification = new JSONObject();
                        crossCopyTemplateCategoriesModification.put("label", "User Modfication Template");
                        crossCopyTemplateCategoriesModification.put("value", 6);
                        crossCopy.put(crossCopyTemplateCategoriesModification);
                    }
                    responseObj.put("crossCopy", crossCopy);
                }
                boolean createTemplate = false, modifyTemplate = false, bulkModifyTemplate = false;
                // The create and modify flags reflect the category's own create and modify action
                // ids.
                if (ClientUtil.checkAuthorization(request, (Long) templateActionDetails.get("CREATE_TEMPLATE_ACTION_ID"))) {
                    createTemplate = true;
                }
                if (ClientUtil.checkAuthorization(request, (Long) templateActionDetails.get("MODIFY_TEMPLATE_ACTION_ID"))) {
                    modifyTemplate = true;
                    // Bulk modification is offered only in the user creation category, and only to
                    // users who may modify templates.
                    if (templateCategoryId.compareTo(FcExecuteActionConstants.userCreationTemplateCategoryId) == 0) {
                        bulkModifyTemplate = true;
                    }
                }
                responseObj.put("createTemplate", createTemplate);
                responseObj.put("modifyTemplate", modifyTemplate);
                responseObj.put("bulkModifyTemplate", bulkModifyTemplate);
                // The default group category is found by its resource key, not by a localized
                // name.
                Long defaultCategoryID = FcLayoutUpdateHandler.getTemplateGroupCategoryID(templateCategoryId, "admp.deleg.hdt_deleg.hdd_reports.default");
                responseObj.put("defaultTemplateGroupCategoryId", defaultCategoryID);
                responseObj.put("templateCategoryName", rb.getString((String) prop.get("TEMPLATE_CATEGORY_NAME")));
                responseObj.put("copyDivHeading", rb.getString("admp.mgmt.user_mgmt.cre_template.text_copy_template"));
                responseObj.put("isAuthorized", true);
                // A first visit creates the user's TemplateList column-view mapping, so getColumns
                // has a configuration to read.
                Long cvId = ColumnConfiguration.getCVId("TemplateList", loginId);
                if (cvId == null) {
                    ColumnConfiguration.createCVMapping("TemplateList", loginId);
                }
                // Columns are built with the view action id, which also limits the domains offered
                // in the DOMAIN_NAME filter.
                responseObj.put("cols", getColumns(request, rb, loginId, viewActionId));
                responseObj.put("sortCol", "LAYOUT_NAME");
                JSONObject jsonObj = new JSONObject();
                ArrayList rangeList = NavigateRangeUtil.getRangeListForModule("TemplateList");
                Integer range = NavigateRangeUtil.getDefaultRange("TemplateList", loginId);
                // Navigation starts at row 1 with totalCount 0, and toIndex equals the saved
                // range; a range of 25, for example, gives rows 1 to 25.
                int startIndex = 1, toIndex = range, totalCount = 0;
                Boolean isNavigate = true;
                jsonObj.put("startIndex", startIndex);
                jsonObj.put("toIndex", toIndex);
                jsonObj.put("rangeList", new JSONArray(rangeList));
                jsonObj.put("range", range);
                jsonObj.put("isMiniNav", false);
                jsonObj.put("totalCount", totalCount);
                jsonObj.put("isNavigate", isNavigate);
                responseObj.put("pageNavigateData", jsonObj);
                // The group view keeps its own saved range under UserTemplateGroupView, so the two
                // views page independently.
                rangeList = NavigateRangeUtil.getRangeListForModule("UserTemplateGroupView");
                range = NavigateRangeUtil.getDefaultRange("UserTemplateGroupView", loginId);
                jsonObj = new JSONObject();
                jsonObj.put("startIndex", startIndex);
                jsonObj.put("toIndex", range);
                jsonObj.put("rangeList", new JSONArray(rangeList));
                jsonObj.put("range", range);
                jsonObj.put("isMiniNav", false);
                jsonObj.put("totalCount", totalCount);
                jsonObj.put("isNavigate", isNavigate);
                responseObj.put("groupViewNavigateData", jsonObj);
                response.setContentType("application/json");
                PrintWriter writer = response.getWriter();
                writer.print(responseObj.toString());
                writer.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns one page of templates for the table as JSON. params supplies the category, 1-based
     * startIndex, range, filterValue, viewType, sort column and order, search properties and
     * isNavigate. All of these are read with casts, so numbers, including the category, must
     * arrive as JSON integers.
     */
    public void getTableDataList(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject responseObj = new JSONObject();
        try{
            HttpSession session = request.getSession();
            Locale locale = request.getLocale();
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
            Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
            // params must be a JSON object string; a parse failure falls to the catch and leaves
            // the reply empty.
            JSONObject json = new JSONObject(request.getParameter("params"));
            Integer tempCategoryId = (Integer)json.get("templateCategoryId");
            Long templateCategoryId = (long)tempCategoryId;
            Properties templateActionDetails = FcLayoutViewHandler.getTemplateActionDetails(templateCategoryId);
            Long actionId = (Long) templateActionDetails.get("VIEW_TEMPLATE_ACTION_ID");
            if (!ClientAuthorizationUtil.isAuthorized(request, actionId) ){
                responseObj.put("isAuthorized", false);
            } else{
                Integer startIndex = (Integer)json.get("startIndex");
                // filterValue is passed with viewType and the group categories to
                // getTableTemplates for filtering.
                Integer filterIndexValue = (Integer)json.get("filterValue");
                Integer range = (Integer)json.get("range");
                String viewType = (String)json.get("viewType");
                // toIndex is the 1-based last row: startIndex 11 with range 10 gives 20.
                Integer toIndex = startIndex+range-1;
                Boolean isAscending = (Boolean) json.getBoolean("sortingOrder");
                String sortColumnName = (String)json.get("sortCol");
                Boolean isCategorySort = false;
                // Sorting by TEMPLATE_GROUP_CATEGORY_ID sets isCategorySort, which
                // getGroupCategoryList receives together with the order.
                if(sortColumnName.equals("TEMPLATE_GROUP_CATEGORY_ID") ) {
                    isCategorySort= true;
                } 
                JSONObject searchProps = json.getJSONObject("searchProp");
                Boolean isNavigate = json.getBoolean("isNavigate");
                // A navigation request saves the range as the user's default for the active view:
                // UserTemplateGroupView for groupView, TemplateList otherwise.
                if(isNavigate){
                    if(viewType!=null && viewType.equalsIgnoreCase("groupView")){
                        NavigateRangeUtil.setDefaultRange("UserTemplateGroupView", range, loginId);
                    }else {
                        NavigateRangeUtil.setDefaultRange("TemplateList", range, loginId); 
                    }
                }
                // Search properties become one Criteria, or null when there are none.
                Criteria search_crit = setSearchCriteria(searchProps);
                ArrayList groupCategoryList = FcLayoutViewHandler.getGroupCategoryList(templateCategoryId,rb,isCategorySort,isAscending);
                ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
                // The session's auth object is passed along to getTableTemplates with the
                // criteria, sort and filters.
                List templateList = FcLayoutViewHandler.getTableTemplates(rb,loginId, sortColumnName, isAscending, templateCategoryId, search_crit,viewType,filterIndexValue,groupCategoryList,authObject);
                int totalCount = templateList.size();
                // The full list is fetched and then sliced. When it holds at least one page, rows
                // startIndex to toIndex are kept, clipped at the end. Example: with 25 rows,
                // startIndex 11 and range 10 keep subList(10, 20); startIndex 21 gives toIndex 30
                // > 25 and keeps subList(20, 25). A list shorter than range is returned whole.
                if(totalCount>= range) {
                    if(toIndex>totalCount) {
                        templateList = templateList.subList(startIndex-1, totalCount);
                    } else {
                        if(startIndex!=0) {
                            startIndex=startIndex-1;
                        }
                        templateList = templateList.subList(startIndex, toIndex);
                    }
                }
                // filterList is derived from the same category list that is returned as
                // categories.
                responseObj.put("filterList", FcLayoutViewHandler.getFilterList(groupCategoryList));
                // totalCount is the size before slicing, so the pager can show the full count.
                responseObj.put("totalCount", totalCount);
                responseObj.put("templateList", templateList);
                responseObj.put("categories", groupCategoryList);
                responseObj.put("isAuthorized", true);
                ArrayList<Long> defaultTemplateList = FcDefaultLayoutHandler.getAuthorizedDefaultLayoutIdList(loginId, templateCategoryId,false);
                // defaultLayoutID is added only when the user has at least one authorized default
                // template.
                if(defaultTemplateList.size()>0) {
                    responseObj.put("defaultLayoutID", defaultTemplateList);
                }
            }
        } catch(Exception e){
            e.printStackTrace();
        }  
        // The reply is written outside the try, so even after a failure the client receives the
        // object built so far, possibly empty.
        response.setContentType("application/json");
        PrintWriter writer = response.getWriter();                   
        writer.print(responseObj.toString());
        writer.close();
    }
    /**
     * Turns the table's search properties, a map of column name to search text, into one
     * AND-combined Criteria on the FcLayout table. It returns null when nothing applies, and empty
     * values are skipped.
     */
    public static Criteria setSearchCriteria(JSONObject searchprops) {
        Criteria crit = null;
        if(searchprops.length()!=0) {
            Set<String> keyset  = searchprops.keySet();
            Iterator<String> keys = keyset.iterator();
            while(keys.hasNext()) {
                String colName = keys.next();
                String tableName = "FcLayout";
                if(searchprops.has(colName)) {
                    String value = searchprops.getString(colName);
                if(value!=null && value.length() > 0 ) {
                    boolean checkSearchVal = true;
                    // DOMAIN_NAME uses comparator 0 with the value as given; the value 0 is the
                    // ALL choice offered by getColumns and adds no condition.
                    if(colName.equalsIgnoreCase("DOMAIN_NAME")) {
                        checkSearchVal = false;
                        if(!value.equalsIgnoreCase("0")){
                            if(crit==null) {
                                crit = new Criteria(Column.getColumn(tableName,colName), value, 0);
                            } else{
                                crit = crit.and(new Criteria(Column.getColumn(tableName,colName), value, 0));
                            }
                        }
                    }else if(colName.equalsIgnoreCase("TEMPLATE_GROUP_CATEGORY_ID")) {
                        // For TEMPLATE_GROUP_CATEGORY_ID, the text is first resolved through
                        // getSearchedTemplateGroupCategoryIds to a list of ids, and those ids are
                        // matched with comparator 8.
                        ArrayList templateGroupIds = FcLayoutViewHandler.getSearchedTemplateGroupCategoryIds(value);
                        if(crit==null) {
                            crit =  new Criteria(Column.getColumn(tableName,"TEMPLATE_GROUP_CATEGORY_ID"), templateGroupIds.toArray(), 8);
                        } else{
                            crit = crit.and(new Criteria(Column.getColumn(tableName,"TEMPLATE_GROUP_CATEGORY_ID"), templateGroupIds.toArray(), 8));
                        }
                        checkSearchVal=false;
                    }
                    // Any other column matches the text wrapped in asterisks with comparator 2; hr
                    // becomes *hr*.
                    if(checkSearchVal) {
                        if(crit==null) {
                            crit = new Criteria(Column.getColumn(tableName,colName), "*"+value+"*", 2);
                        } else{
                            crit = crit.and(new Criteria(Column.getColumn(tableName,colName), "*"+value+"*", 2));
                        }
                    }

                }
            }
         }
        }
        return crit;
    }      
    /**
     * Builds the table column list: a fixed actions column at 10% width first, then the user's
     * visible TemplateList columns with localized headers. Failures are printed, and the columns
     * built so far are returned.
     */
    public JSONArray getColumns(HttpServletRequest request,AdventNetResourceBundle rb,Long loginId,Long actionId) {
        JSONArray columns = new JSONArray();
        try{
            HashMap visibleHashMap = com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration.getCustomVisibleList("TemplateList", loginId);
            ArrayList visibleColumnList = (ArrayList) visibleHashMap.get("visibleList");
            JSONObject column = new JSONObject();
            column.put("columnName", "actions");
            column.put("columnDispName", rb.getString("admp.mgmt.user_mgmt.cre_template.text_action"));
            column.put("colWidth", "10%");
            columns.put(column);
            for(int i=0;i<visibleColumnList.size();i++) {
                HashMap columnDetails = (HashMap)visibleColumnList.get(i);
                String columnName = (String)columnDetails.get("COL_NAME");
                boolean isSort = (Boolean)columnDetails.get("IS_SORT");
                column = new JSONObject();
                column.put("columnName", columnName);
                column.put("columnDispName", rb.getString((String)columnDetails.get("COLUMN_NAME")));
                // Sortable columns get IS_SORT. DOMAIN_NAME also gets a drop-down of choices: an
                // empty placeholder, 0 for ALL, then each domain authorized for the action.
                if(isSort) {
                    if(columnName.equals("DOMAIN_NAME")) { 
                         ArrayList<String> domainList = ClientAuthorizationUtil.getAuthorizedDomainList(request,actionId);
                         JSONArray searchArr = new JSONArray();
                         JSONObject searchObj = new  JSONObject();
                         searchObj.put("value","");
                         searchObj.put("label", "admp.mgmt.user_mgmt.common.input.select_attribute");
                         searchArr.put(searchObj);
                         searchObj = new  JSONObject();
                         searchObj.put("value","0");
                         searchObj.put("label", "ALL");
                         searchArr.put(searchObj);
                         for(int j= 0 ; j<domainList.size() ; j++){
                              searchObj = new  JSONObject();
                              searchObj.put("value",domainList.get(j));
                              searchObj.put("label", domainList.get(j));
                              searchArr.put(searchObj);  
                          }
                          column.put("SEARCH_VALUES", searchArr);
                      } 
                    column.put("IS_SORT", true);
                    // Search boxes are shown for sortable columns other than creation time,
                    // modification time and creator.
                    if(!columnName.equalsIgnoreCase("CREATED_TIME") && !columnName.equalsIgnoreCase("MODIFIED_TIME") && !columnName.equalsIgnoreCase("CREATED_BY")) {
                        column.put("SHOW_SEARCH", true);
                    }
                 }
                columns.put(column);
           }
       }catch(Exception e){
            e.printStackTrace();
       }
        return columns;
    }
  
    /**
     * Deletes the selected templates of a category and answers JSON {status, message}, adding a
     * dependency table when some are still in use. Only selected ids that appear in the template
     * list for domains authorized for delete are considered; the others are not counted as
     * deleted.
     */
    public void deleteRecords(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject responseObj = new JSONObject();
        String statusMessage = "";
        String status ="";
        try{
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            Locale locale = request.getLocale();
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
            JSONObject jsonObj = new JSONObject(request.getParameter("params"));
            JSONArray jsonArray = (JSONArray)jsonObj.get("selectedTemplates");
            // templateCategoryId must arrive here as a JSON string, whereas getTableDataList
            // expects an integer.
            Long templateCategoryId = Long.parseLong((String) jsonObj.get("templateCategoryId"));
            ArrayList<Long> selectedTemplatesList = new ArrayList<Long>();
            for(int i=0;i<jsonArray.length();i++){
                selectedTemplatesList.add(Long.valueOf(jsonArray.getLong(i)));
            }
            //Domain List for actionId
            Properties templateActionDetails = FcLayoutViewHandler.getTemplateActionDetails(templateCategoryId);
            // Deletable templates are those listed for domains where the user holds the category's
            // delete action.
            ArrayList domainList = ClientAuthorizationUtil.getAuthorizedDomainList(request, (Long) templateActionDetails.get("DELETE_TEMPLATE_ACTION_ID"));
            ArrayList templateList = FcLayoutViewHandler.getTemplates(loginId, "LAYOUT_NAME", Boolean.valueOf(true), templateCategoryId, null,domainList);
            status ="warning";
            boolean isTemplateUsed = false;
            long noOfRecords = (long)jsonArray.length();
            long[] listData = new long[jsonArray.length()];
            long successCount = 0;
            JSONArray layoutStatusList = new JSONArray();
            for (int i = 0; i < templateList.size(); i++) {
                Properties prop = (Properties) templateList.get(i);
                Long layoutId = (Long)prop.get("LAYOUT_ID");
                if(selectedTemplatesList.contains(layoutId)){  
                    String templateName = (String)prop.get("LAYOUT_NAME");
                    // Templates still in use are never deleted; instead they add one status row
                    // per module that uses them.
                    if(!FcLayoutUpdateHandler.isTemplateUsed(layoutId, loginId)){
                        // Delete permission is also checked globally for each template.
                        if(ClientUtil.checkAuthorization(request, (Long) templateActionDetails.get("DELETE_TEMPLATE_ACTION_ID"))){
                            String layoutName = FcLayoutViewHandler.getLayoutName(layoutId.longValue(),rb);
                            Long categoryId = AdminAuditUtil.getCategoryIdFromTemplateCatId(FcLayoutViewHandler.getTemplateCategoryId(layoutId.longValue()));
                            // The name and audit category are read before deleteLayout; the audit
                            // entry and the success count follow only when it returns true.
                            if(FcLayoutUpdateHandler.deleteLayout(layoutId)) {
                                AdminAuditUtil.saveAuditDetails(WorkFlowUtil.getFullName(loginId),categoryId,layoutName,AdminAuditConstants.ACTION_DELETED,loginId,layoutId.longValue(),new HashMap<String,String>());
                                successCount = successCount+1;
                            }
                        }     
                    }else{
                        // Each module key in the dependency details becomes one failed row, with
                        // the detail string as templateUsedIn.
                        JSONObject templateDependentDetails = FcLayoutUpdateHandler.getTemplateDependentDetails(String.valueOf(layoutId), loginId,rb);
                        Iterator<String> itr = templateDependentDetails.keys();
                        while (itr.hasNext()) {
                            String key = itr.next();
                            JSONObject layoutStatus = new JSONObject();
                            layoutStatus.put("layoutName", templateName);
                            layoutStatus.put("templateUsedIn", templateDependentDetails.getString(key));
                            layoutStatus.put("status", rb.getString("admp.delayedtask.common.status.failed"));
                            layoutStatus.put("module", key);
                            layoutStatusList.put(layoutStatus);
                        } 
                        isTemplateUsed = true;
                    }
                }
            }
            // Any in-use template gives the dependency message and table. Otherwise, all requested
            // ids deleted gives success, none deleted gives the not-authorized message, and
            // anything in between is partial. Example: 4 selected and 3 deleted, none in use, is
            // partial; status becomes success only for a full deletion.
            if(isTemplateUsed){
                statusMessage =  rb.getString("admp.mgmt.user_mgmt.statmsg.unable_delete_template_check_gp_hdt_tech");
                responseObj.put("linkHeader", rb.getString("admp.mgmt.user_mgmt.bulk_mod_template.template_list"));
                responseObj.put("isMoreLink", rb.getString("admp.deleg.hdt_deleg.hdt_reports.filters.more_details"));
                // Column layout of the dependency table: four equal 25% columns whose names match
                // the keys of each status row.
                responseObj.put("linkCols", new JSONArray("[{'COL_NAME':'layoutName','COL_WIDTH':'25%'},{'COL_NAME':'templateUsedIn','COL_WIDTH':'25%'},{'COL_NAME':'module','COL_WIDTH':'25%'}, {'COL_NAME':'status','COL_WIDTH':'25%'}]"));
                responseObj.put("statusList", layoutStatusList);
            }else if(noOfRecords == successCount){ 
                statusMessage = rb.getString("admp.mgmt.fc_layout_common.text_status_msg_successfully_deleted_the_template");
                status = "success";
            }else if(successCount == 0){
                statusMessage =  rb.getString("admp.mgmt.user_mgmt.cre_template.statmsg.u_not_authorized_to_del_template");
            }else {
                statusMessage = rb.getString("admp.mgmt.fc_layout_common.text_status_msg_partial_successfully_delete_the_template");
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        // status stays empty when parsing fails before it is set to warning.
        responseObj.put("status", status);
        responseObj.put("message", statusMessage);
        response.setContentType("application/json");
        PrintWriter writer = response.getWriter();
        writer.print(responseObj.toString());
    }
    /**
     * JSON counterpart of copyTemplate for the table view, replying {status, message} with error,
     * warning, warning_copy or success. It adds a per-layout authorization step for users other
     * than the admin login, and it rejects the localized default label as a new name.
     */
    public void copyTemplateLayout(HttpServletRequest request, HttpServletResponse response) throws Exception {
        logg.log(Level.INFO, "Going to copy Layout");
        JSONObject jsonObj = new JSONObject();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
        String status = "error";
        String message = rb.getString("admp.mgmt.user_mgmt.cre_template.statmsg.error_CopyTemplate");
        String crossCopyMessage = rb.getString("admp.mgmt.user_mgmt.cre_template.statmsg.template_cross_copy_error");
        try{
            Long loginId = ClientUtil.getSessionLoginId(request);
            JSONObject json = new JSONObject(request.getParameter("params")); 
            String layoutId = String.valueOf(json.get("layoutId"));
            String newLayoutName = (String) json.get("newLayoutName");
            Long templateCategoryId = Long.parseLong((String) json.get("templateCategoryId"));
            Long copyTemplateCategoryId = templateCategoryId;
            String domainName = null;
            Long newLayoutId = null;
            boolean isLayoutAuthorized = false;
            boolean isLayoutDomainAuthorized = false;
            if(json.has("copyTemplateCategoryId")){
                // The target category defaults to the source category, so without
                // copyTemplateCategoryId this is a same-category copy.
                copyTemplateCategoryId = json.getLong("copyTemplateCategoryId");
            }
            // The target category's create action governs the copy.
            Properties templateActionDetails = FcLayoutViewHandler.getTemplateActionDetails(copyTemplateCategoryId);
            Long CREATE_TEMPLATE_ACTION_ID = (Long) templateActionDetails.get("CREATE_TEMPLATE_ACTION_ID");
            domainName = FcLayoutViewHandler.getLayoutDomainName(Long.valueOf(layoutId));
            // A layout without a domain passes the domain check; one with a domain needs the
            // create action in that domain, and the global create check below applies as well.
            if (domainName == null || ClientUtil.checkAuthorization(request, domainName, CREATE_TEMPLATE_ACTION_ID.longValue())) {
                isLayoutDomainAuthorized = true;
            }
            if (isLayoutDomainAuthorized && ClientUtil.checkAuthorization(request, CREATE_TEMPLATE_ACTION_ID)) {
                boolean isProductMandatoryFieldsAvailableInTemplate = true;
                // Other users may copy only layouts they are authorized for: either listed in
                // layoutIds or, when no list is returned, covered by isAllSelected.
                if (!loginId.equals(CommonUtil.ADMIN_LOGIN_ID)) {
                    // The authorized layouts are looked up in the source category.
                    JSONObject layoutList = FcLayoutViewHandler.getAuthorizedLayoutIdsJSON(templateCategoryId, loginId, false);
                    // layoutIds holds a Java Long array rather than a JSON array, so it is read
                    // with a cast.
                    Long[] layoutIds = (layoutList.has("layoutIds") ? (Long[]) ((Long[]) layoutList.get("layoutIds")) : (Long[]) null);
                    if (layoutIds != null) {
                        for (int i = 0; i < layoutIds.length; i++) {
                            if (layoutId.equals(layoutIds[i].toString())) {
                                isLayoutAuthorized = true;
                                break;
                            }
                        }
                    } else if ((Boolean) layoutList.get("isAllSelected")) {
                        isLayoutAuthorized = true;
                    }
                } else {
                    isLayoutAuthorized = true;
                }
                // The new name is then accepted only when it is free in the target category and
                // differs from the localized default group label; otherwise the same-name warning
                // is returned.
                if (!isLayoutAuthorized) {
                    message = rb.getString("admp.mgmt.user_mgmt.cre_template.statmsg.template_creation_is_not_authorized");
                    status = "warning";
                } else if (layoutId != null && !FcLayoutViewHandler.isTemplateAvailable(newLayoutName, copyTemplateCategoryId) && !newLayoutName.equals(rb.getString("admp.deleg.hdt_deleg.hdd_reports.default"))) {
                    //Check product mandatory for cross copy from license product fields for user creation template category id
                    if (!(templateCategoryId.compareTo(copyTemplateCategoryId) == 0) && copyTemplateCategoryId.compareTo(FcExecuteActionConstants.userCreationTemplateCategoryId) == 0) {
                        String errorMsg = FcValidation.checkProductMandFieldsForCreation(Long.valueOf(layoutId), rb);
                        if (!errorMsg.isEmpty()) {
                            status = "warning_copy";
                            message = errorMsg;
                            jsonObj.put("actionStatus", "failure");
                            jsonObj.put("errorType", "crossMandatoryFieldError");
                            isProductMandatoryFieldsAvailableInTemplate = false;
                        }
                    }
                    if (isProductMandatoryFieldsAvailableInTemplate) {
                        // On success, status becomes success, and the returned copy id is recorded
                        // in the audit entry.
                        newLayoutId = FcLayoutUpdateHandler.copyLayout(Long.valueOf(layoutId), newLayoutName, loginId, copyTemplateCategoryId);
                        message = rb.getString("admp.mgmt.fc_layout_common.text_status_msg_successfully_saved_the_template") + " '" + EscapeUtil.escSplCharsAsHTML(newLayoutName) + "'";
                        status = "success";
                    }
                    AdminAuditUtil.saveAuditDetails(WorkFlowUtil.getFullName(loginId), AdminAuditUtil.getCategoryIdFromTemplateCatId(copyTemplateCategoryId), newLayoutName, AdminAuditConstants.ACTION_COPIED, loginId, newLayoutId, new HashMap<String, String>());
                } else {
                    message = rb.getString("admp.mgmt.user_mgmt.cre_template.statmsg.template_same_name_already_exists");
                    status = "warning_copy";
                }
            } else {
                message = rb.getString("admp.mgmt.user_mgmt.cre_template.statmsg.template_creation_is_not_authorized");
                status = "warning";
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // The cross-copy error is recognized by its resource key in the exception message and
            // shown as warning_copy; any other failure keeps the generic error message set up
            // front.
            if("admp.mgmt.user_mgmt.cre_template.statmsg.template_cross_copy_error".equalsIgnoreCase(ex.getMessage())){
                status = "warning_copy";
                message = crossCopyMessage; 
            }
        }
        jsonObj.put("status", status);
        jsonObj.put("message", message);
        ClientUtil.writeJSONResponse(response, jsonObj);
    }

    /**
     * Table-view version of setDefaultTemplate replying {message, status}. Unlike the Struts
     * version, it localizes the key before the audit decision, so the comparison is made against
     * the localized set-default text, and it audits only when status is success.
     */
    public void setDefaultTemplate(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject responseObj = new JSONObject();
        String statusMessage = "";
        String status = "";
        try{
            logg.log(Level.INFO, "Going to set default template");
            Locale locale = request.getLocale();
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
            JSONObject json = new JSONObject(request.getParameter("params"));
            String layoutId = String.valueOf(json.get("layoutId"));
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");      
            Long templateCategoryId = Long.parseLong((String) json.get("templateCategoryId"));
            ArrayList<Long> defaultTemplateList = null;
            Long actionID = FcLayoutClientUtil.getTemplateModificationActionID(templateCategoryId);
            if (ClientAuthorizationUtil.isAuthorized(request, actionID)) {
                if (layoutId != null) {
                   // toggleDefaultLayoutId returns a resource key describing the outcome.
                   statusMessage = FcLayoutUpdateHandler.toggleDefaultLayoutId(loginId, templateCategoryId, new Long(layoutId));
                } 
                defaultTemplateList = FcDefaultLayoutHandler.getAuthorizedDefaultLayoutIdList(loginId, templateCategoryId,false);
                if(statusMessage.equalsIgnoreCase("admp.mgmt.fc_layout_common.text_status_msg_successfully_remove_default_template") && defaultTemplateList.contains(new Long(layoutId))){
                   statusMessage = "admp.mgmt.fc_layout_common.text_status_msg_access_denied_for_remove_default_template";
                }
                // Only the access-denied key counts as an error; every other returned key counts
                // as success.
                if(statusMessage.equalsIgnoreCase("admp.mgmt.fc_layout_common.text_status_msg_access_denied_for_remove_default_template")){
                    status = "error";
                }else{
                    status = "success";
                }
                // From here on, statusMessage holds localized text, so the audit test below
                // compares it with the localized set-default text.
                statusMessage = rb.getString(statusMessage);
                if(status.equalsIgnoreCase("success")){
                    Integer action;
                    if(statusMessage.equalsIgnoreCase(rb.getString("admp.mgmt.fc_layout_common.text_status_msg_successfully_set_default_template"))){
                        action = AdminAuditConstants.ACTION_DEFAULT_SET;
                    }else{
                        action = AdminAuditConstants.ACTION_DEFAULT_REMOVED;
                    }
                    AdminAuditUtil.saveAuditDetails(WorkFlowUtil.getFullName(loginId),AdminAuditUtil.getCategoryIdFromTemplateCatId(templateCategoryId),FcLayoutViewHandler.getLayoutName(Long.valueOf(layoutId),rb),action,loginId,Long.valueOf(layoutId),new HashMap<String,String>());
                }
            }else{
                statusMessage = rb.getString("admp.mgmt.fc_layout_common.text_status_msg_error_while_setting_default_template");
                defaultTemplateList = new ArrayList<Long>();
                status = "error";
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        responseObj.put("message", statusMessage);
        responseObj.put("status", status);
        response.setContentType("application/json");
        PrintWriter writer = response.getWriter();
        writer.print(responseObj.toString());
    }

   /**
    * Moves each selected template into the sub-category subCategoryId, under the category's view
    * permission. Elements of selectedTemplates must be JSON integers, and subCategoryId must be a
    * string.
    */
   public void changeCategory(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject responseObj = new JSONObject();
        String status = "error";
        String statusMessage = "";
        try {
            Locale locale = request.getLocale();
            JSONObject jsonObj = new JSONObject(request.getParameter("params"));
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
            Long templateCategoryId = Long.parseLong((String) jsonObj.get("templateCategoryId"));
            Properties templateActionDetails = FcLayoutViewHandler.getTemplateActionDetails(templateCategoryId);
            Long viewActionId = (Long) templateActionDetails.get("VIEW_TEMPLATE_ACTION_ID");
            if (ClientAuthorizationUtil.isAuthorized(request, viewActionId)) {
                // The error message is preset, so an exception or a false result leaves it in
                // place with status error.
                statusMessage = rb.getString("admp.mgmt.fc_layout_common.error_updating_category");
                JSONArray jsonArray = (JSONArray) jsonObj.get("selectedTemplates");
                Integer templateGroupCategoryId = Integer.valueOf((String)jsonObj.get("subCategoryId"));
                boolean isChanged = true;
                long[] listData = new long[jsonArray.length()];
                for (int i = 0; i < jsonArray.length(); i++) {
                    // Each element is read as an Integer and widened to long before it becomes the
                    // Long id.
                    listData[i] = ((Integer) jsonArray.get(i)).intValue();
                    isChanged = FcLayoutUpdateHandler.changeCategory(new Long(listData[i]), templateGroupCategoryId);
                }
                if (isChanged) {
                    statusMessage = rb.getString("admp.mgmt.fc_layout_common.category.success");
                    status = "success";
                }
            } else {
                statusMessage = rb.getString("admp.mgmt.user_mgmt.cre_template.statmsg.not_authorized_to_changeCategory");
                status = "warning";
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        responseObj.put("message", statusMessage);
        responseObj.put("status", status);
        response.setContentType("application/json");
        PrintWriter writer = response.getWriter();
        writer.print(responseObj.toString());
    }

    /**
     * Adds a template group category. The reply defaults to the error message, so a failure before
     * the handler call still returns a message; on permission, the handler's own result object
     * replaces the default reply entirely.
     */
    public void addNewCategory(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject resultParams = new JSONObject();
        try {
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            resultParams.put("message", rb.getString("admp.mgmt.user_mgmt.cre_template.statmsg.error_adding_newCategory"));
            resultParams.put("status", "error");
            JSONObject json = new JSONObject(request.getParameter("params"));
            String templateGroupCategoryName = (String) json.get("subCategory");
             Long templateCategoryId = Long.parseLong((String) json.get("templateCategoryId"));
            Properties templateActionDetails = FcLayoutViewHandler.getTemplateActionDetails(templateCategoryId);
            Long actionId = (Long) templateActionDetails.get("VIEW_TEMPLATE_ACTION_ID");
            // Leading and trailing spaces are removed before the handler sees the name.
            templateGroupCategoryName = templateGroupCategoryName.trim();
            if (ClientAuthorizationUtil.isAuthorized(request,actionId)) {
                resultParams = FcLayoutUpdateHandler.addNewCategory(templateGroupCategoryName,rb,templateCategoryId);
            }else{
                resultParams.put("message", rb.getString("admp.mgmt.user_mgmt.cre_template.statmsg.not_authorized_to_addCategory")); 
                resultParams.put("status","warning");
            }
        } catch(Exception e){
            e.printStackTrace();
        }
        response.setContentType("application/json");
        PrintWriter writer = response.getWriter();
        writer.print(resultParams.toString());
    }

    /**
     * Removes a group category under the category's view permission, replying with the handler's
     * result or with the preset error or warning.
     */
    public void removeCategory(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject resultParams = new JSONObject();
        try{
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            resultParams.put("message", rb.getString("admp.mgmt.user_mgmt.cre_template.statmsg.error_delete_Category"));
            resultParams.put("status", "error");
            Long templateGroupCategoryId = Long.parseLong(request.getParameter("subCategoryId"));
            Long templateCategoryId = Long.parseLong(request.getParameter("templateCategoryId"));
            Properties templateActionDetails = FcLayoutViewHandler.getTemplateActionDetails(templateCategoryId);
            Long viewActionId = (Long) templateActionDetails.get("VIEW_TEMPLATE_ACTION_ID");
            if (ClientAuthorizationUtil.isAuthorized(request, viewActionId)) {
                // The handler's result replaces the preset reply.
                resultParams = FcLayoutUpdateHandler.removeCategory(templateCategoryId,templateGroupCategoryId,rb);
            }else{
                resultParams.put("message", rb.getString("admp.mgmt.user_mgmt.cre_template.statmsg.user_not_authorized"));
                resultParams.put("status","warning");
            }        
        }catch(Exception e){
            e.printStackTrace();
        }
        response.setContentType("application/json");
        PrintWriter out = response.getWriter(); 
        out.println(resultParams.toString());
    }

    /**
     * Renames a group category; permission is checked against the fixed VIEW_TEMPLATE_ACTION_ID
     * rather than the category's own view action.
     */
    public void updateCategoryName(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject resultParams = new JSONObject();
        try{
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            resultParams.put("message", rb.getString("admp.mgmt.user_mgmt.cre_template.statmsg.error_adding_newCategory"));
            resultParams.put("status", "error");
            Long templateGroupCategoryId  = Long.parseLong(request.getParameter("subCategoryId"));
            String templateGroupCategoryName = request.getParameter("newSubCategoryName");
            Long templateCategoryId = Long.parseLong(request.getParameter("templateCategoryId"));
            if (ClientAuthorizationUtil.isAuthorized(request, VIEW_TEMPLATE_ACTION_ID)) {
                resultParams = FcLayoutUpdateHandler.updateCategoryName(templateCategoryId,templateGroupCategoryId,templateGroupCategoryName,rb); 
            }else{
                resultParams.put("message", rb.getString("admp.mgmt.user_mgmt.cre_template.statmsg.not_authorized_to_addCategory"));
                resultParams.put("status","warning");
            }
        }catch(Exception e){
            e.printStackTrace();
        } 
        response.setContentType("application/json"); 
        PrintWriter out = response.getWriter(); 
        out.println(resultParams.toString());

    }

    /**
     * Designer-side rename that also requires a non-empty name. On success it records the id/name
     * pair on the bean through addTemplateGroupCategoryDetails, as checkTemplateGroupCategoryName
     * does for new categories. The reply echoes groupName, categoryId, templateCategoryId and
     * operation Edit.
     */
    public ActionForward updateGroupCategoryName(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject resultParams = new JSONObject();
        try{
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            resultParams.put("message", rb.getString("admp.mgmt.user_mgmt.cre_template.statmsg.error_adding_newCategory"));
            resultParams.put("status", "error");
            FcExecuteFormBean fcExecuteFormBean = ClientUtil.getBeanFromRequest(request);
            Long templateGroupCategoryId = Long.parseLong(request.getParameter("groupCategoryId"));
            String templateGroupCategoryName = request.getParameter("templateGroupCategoryName");
            Long templateCategoryId = Long.parseLong(request.getParameter("templateCategoryId")); 
            Properties templateActionDetails  = FcLayoutViewHandler.getTemplateActionDetails(templateCategoryId);
            Long viewActionId = (Long) templateActionDetails.get("VIEW_TEMPLATE_ACTION_ID");
            if (ClientAuthorizationUtil.isAuthorized(request,viewActionId) && templateGroupCategoryName != null && !templateGroupCategoryName.isEmpty()) {
                resultParams = FcLayoutUpdateHandler.updateCategoryName(templateCategoryId,templateGroupCategoryId,templateGroupCategoryName,rb); 
                // Only a success status from the handler updates the bean.
                if(resultParams.get("status").toString().equalsIgnoreCase("success")){
                    fcExecuteFormBean.addTemplateGroupCategoryDetails(templateGroupCategoryId,templateGroupCategoryName);
                }
                resultParams.put("groupName",templateGroupCategoryName);
                resultParams.put("categoryId",templateGroupCategoryId);
                resultParams.put("templateCategoryId",templateCategoryId);
                resultParams.put("operation","Edit");
            }else{
                resultParams.put("message", rb.getString("admp.mgmt.user_mgmt.cre_template.statmsg.not_authorized_to_addCategory"));
                resultParams.put("status","warning");
            }
        }catch(Exception e){
            e.printStackTrace();
        } 
        response.setContentType("application/json"); 
        PrintWriter out = response.getWriter(); 
        out.println(resultParams.toString());
        return null;
    }
    /**
     * Designer-side delete of a group category. With permission, the handler's result is returned
     * with operation Delete and the categoryId; otherwise a warning is returned.
     */
    public ActionForward deleteGroupCategory(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject resultParams = new JSONObject();
        try{
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            resultParams.put("message", rb.getString("admp.mgmt.user_mgmt.cre_template.statmsg.error_delete_Category"));
            resultParams.put("status", "error");
            Long templateGroupCategoryId = Long.parseLong(request.getParameter("groupCategoryId"));
            Long templateCategoryId = Long.parseLong(request.getParameter("templateCategoryId"));
            Properties templateActionDetails  = FcLayoutViewHandler.getTemplateActionDetails(templateCategoryId);
            Long viewActionId = (Long) templateActionDetails.get("VIEW_TEMPLATE_ACTION_ID");
            if (ClientAuthorizationUtil.isAuthorized(request,viewActionId)) {
                resultParams = FcLayoutUpdateHandler.removeCategory(templateCategoryId,templateGroupCategoryId,rb);
                resultParams.put("operation","Delete");
                resultParams.put("categoryId",templateGroupCategoryId);
            }else{
                resultParams.put("message", rb.getString("admp.mgmt.user_mgmt.cre_template.statmsg.user_not_authorized"));
                resultParams.put("status","warning");
            }        
        }catch(Exception e){
            e.printStackTrace();
        }
        response.setContentType("application/json");
        PrintWriter out = response.getWriter(); 
        out.println(resultParams.toString());
        return null;
    }

    /**
     * Opens an existing template for editing. It makes sure a bean exists and sets the category
     * from the request before initForTemplateEdit, so the bean holds it when initialised, then
     * forwards to fcLayout.
     */
    public ActionForward templateEdit(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        logg.log(Level.INFO, " Edit Layout started");
        FcExecuteFormBean fcExecuteFormBean = ClientUtil.getBeanFromRequest(request);
        Long templateCategoryId = Long.valueOf(request.getParameter("templateCategoryId"));
        HttpSession session = request.getSession(true);
        // A missing bean here is stored directly as the session attribute FcExecuteFormBean, not
        // in objIdVsBeans.
        if (fcExecuteFormBean == null) {
            fcExecuteFormBean = new FcExecuteFormBean();
            session.setAttribute("FcExecuteFormBean", fcExecuteFormBean);
        }
        fcExecuteFormBean.setTemplateCategoryId(templateCategoryId);
        fcExecuteFormBean.initForTemplateEdit(request);
        request.setAttribute("isTemplateModify", "true");
        request.setAttribute("uid", request.getParameter("uid"));
        logg.log(Level.INFO, " Edit Layout finshed");
        return mapping.findForward("fcLayout");
    }
    /**
     * Opens the designer for a new template. It registers a fresh bean under a new uid when none
     * is bound, or passes the existing uid on, and then initialises the bean for creation.
     */
    public ActionForward templateCreation(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        logg.log(Level.INFO, " Template Creation started");
        HttpSession session = request.getSession();
        FcExecuteFormBean fcExecuteFormBean = ClientUtil.getBeanFromRequest(request);
        if (fcExecuteFormBean == null) {
            fcExecuteFormBean = new FcExecuteFormBean();
            JSONObject beanDetails = (JSONObject) session.getAttribute("objIdVsBeans");
            JSONObject beans = new JSONObject();
            if (beanDetails == null) {
                beanDetails = new JSONObject();
                session.setAttribute("objIdVsBeans", beanDetails);
            }
            String uuid = UUID.randomUUID().toString();
            beans.put("FcExecuteFormBean", fcExecuteFormBean);
            beanDetails.put(uuid, beans);
            request.setAttribute("uid", uuid);
        } else{
            request.setAttribute("uid", request.getParameter("uid"));
        }
        // Both paths end in initForCreation, so an existing bean is initialised again for
        // creation.
        fcExecuteFormBean.initForCreation(request);
        logg.log(Level.INFO, " Template creation finsihed");
        return mapping.findForward("fcLayout");
    }

    /**
     * Builds the left-hand tab list of available fields for the session bean's category and
     * domain. The locale comes from LocaleThreadLocal, falling back to the server locale, rather
     * than from the request.
     */
    public ActionForward getLayoutCreationPage(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        HttpSession session = request.getSession();
        // The bean is read straight from the session attribute, not through the request uid.
        FcExecuteFormBean fcExecuteFormBean = (FcExecuteFormBean) session.getAttribute("FcExecuteFormBean");
        Long templateCategoryId = fcExecuteFormBean.getTemplateCategoryId();
        Locale locale = LocaleThreadLocal.get();
        if (locale == null) {
            locale = I18NUtil.getServerLocale();
        }
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getResourceBundle(locale);
        ArrayList tabList = FcLayoutViewHandler.getTabList(templateCategoryId, rb, fcExecuteFormBean.getDomainName());
        request.setAttribute("LhsTabWithFields", tabList);
        return mapping.findForward("layoutCreationPage");
    }

    /**
     * Returns, as {FcDefaultSubTabs: [...]}, the default versions of the requested sub-tabs, taken
     * from the category's default layout built for the posted domain. The layout first goes
     * through the same steps as designer fields: domain values, handler attribute updates and
     * editing restrictions. Ids with no default sub-tab are skipped.
     */
    public ActionForward getDefaultSubTabObject(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        logg.log(Level.INFO, "Gettting Default SubTabs started");
        try {
            String subTabIdsArray = request.getParameter("subTabIdsArray");
            JSONObject subTabIdsJsonObj = new JSONObject(subTabIdsArray);
            JSONArray subTabIdsJsonArr = subTabIdsJsonObj.getJSONArray("subTabIds");
            JSONObject resultSubTabsJsonObj = new JSONObject();
            JSONArray resultSubTabJsonArr = new JSONArray();
            HttpSession session = request.getSession();
            FcExecuteFormBean fcExecuteFormBean = ClientUtil.getBeanFromRequest(request);
            Long templateCategoryId = fcExecuteFormBean.getTemplateCategoryId();
            Locale locale = request.getLocale();
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            String domainName = request.getParameter("domainName");
            // The default layout id is looked up for the category alone; the posted domainName
            // only affects how the layout is built.
            Long defaultLayoutId_HDT = FcDefaultLayoutHandler.getDefaultLayoutId(templateCategoryId, false);
            FcLayout fcLayout = new FcLayout(defaultLayoutId_HDT, rb, domainName);
            FcFormDataContainer fcFormDataContainer = new FcFormDataContainer();
            fcFormDataContainer.init(fcLayout);
            // Domain-specific values use the bean's data-provider values and the bean's domain.
            FcExecuteFormFlow.setDomainSpecificFieldValues(fcExecuteFormBean.getDPValues(loginId, rb), fcFormDataContainer, fcExecuteFormBean.getDomainName(), rb, loginId, templateCategoryId);
            IMgmtHandler iMgmtHandler = FcExecuteFormFlow.getMgmtHandlerInstance(fcExecuteFormBean.getTemplateCategoryId());
            iMgmtHandler.updateFieldsAttributes(fcFormDataContainer);
            IMgmtListener iMgmtListener = fcExecuteFormBean.getIMgmtListener();
            if (templateCategoryId.compareTo(FcExecuteActionConstants.groupModificationTemplateCategoryId) != 0 && templateCategoryId.compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId) != 0) {
                iMgmtListener.restrictFieldsFromEditing(fcFormDataContainer);
            }
            // Each element of subTabIds is an object whose id field holds a sub-tab id.
            for (int i = 0; i < subTabIdsJsonArr.length(); i++) {
                JSONObject obj = subTabIdsJsonArr.getJSONObject(i);
                FcLayoutSubTab fcLayoutSubTab = fcLayout.getDefaultSubTab(obj.getLong("id"));
                if (fcLayoutSubTab != null) {
                    resultSubTabJsonArr.put(fcLayoutSubTab.serializeToJsonObject());
                }
            }
            resultSubTabsJsonObj.put("FcDefaultSubTabs", resultSubTabJsonArr);
            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();
            writer.print(resultSubTabsJsonObj.toString());
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Rebuilds the designer layout when the domain changes, keeping what the user has already
     * entered. The posted layout becomes fromClientData, and a fresh copy of the same layout
     * loaded for the new domain becomes newToClientData. updateUserData collects the user's
     * entries into userData, which then receives the new domain's values and is applied onto the
     * fresh layout. The result is stored on the bean and rendered by layoutCreationPage, or by
     * bulkEditTemplateLayout when isBTM is true.
     */
    public ActionForward changeDomainSpecificFields(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        String forwardPage = "layoutCreationPage";
        try {
            String domainName = request.getParameter("domainName");
            String fcLayoutJsonStr = request.getParameter("FcLayoutJsonStr");
            String isBTM = request.getParameter("isBTM");
            if (isBTM != null && isBTM.equalsIgnoreCase("true")) {
                forwardPage = "bulkEditTemplateLayout";
            }
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
            Hashtable delegatedLinkedDomainsHash = authObject.getDelegatedLinkedDomains();
            FcExecuteFormBean fcExecuteFormBean = ClientUtil.getBeanFromRequest(request);
            request.setAttribute("uid", request.getParameter("uid"));
            // The bean's domain is set first, because later calls read it through getDomainName.
            fcExecuteFormBean.setDomainName(domainName);
            Locale locale = request.getLocale();
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
            // The posted layout, re-bound to the new domain, represents what the user has entered
            // so far.
            JSONObject fcLayoutJsonObj = new JSONObject(fcLayoutJsonStr);
            FcLayout fcLayout = new FcLayout();
            fcLayout.init(fcLayoutJsonObj);
            Long layoutId = fcLayout.getLayoutId();
            fcLayout.setDomainName(domainName);
            FcFormDataContainer fromClientData = new FcFormDataContainer();
            fromClientData.init(fcLayout);
            // A second copy of the same layout id is built for the new domain; it becomes the
            // layout sent back.
            FcLayout toClientExecuteLayout = new FcLayout(layoutId, rb, domainName);
            toClientExecuteLayout.setDomainName(domainName);
            FcFormDataContainer newToClientData = new FcFormDataContainer();
            newToClientData.init(toClientExecuteLayout);
            IMgmtHandler iMgmtHandler = FcExecuteFormFlow.getMgmtHandlerInstance(fcExecuteFormBean.getTemplateCategoryId());
            iMgmtHandler.updateFieldsAttributes(newToClientData);
            FcFormDataContainer userData = new FcFormDataContainer();
            // updateUserData compares the posted and fresh containers for the bean's category and
            // fills userData.
            FcExecuteFormFlow.updateUserData(fcExecuteFormBean.getTemplateCategoryId(), fromClientData, newToClientData, userData);
            // The new domain's data-provider values are stored on the bean and reused for both
            // userData and the final layout.
            Hashtable dpValues = FcLayoutUtil.getDPValues(fcExecuteFormBean.getTemplateCategoryId(), loginId, domainName, rb, fcExecuteFormBean.getIsWorkFlowMode(),false,authObject);
            fcExecuteFormBean.setDPValues(dpValues);
            FcExecuteFormFlow.setDomainSpecificFieldValues(dpValues, userData, fcExecuteFormBean.getDomainName(), rb, loginId, fcExecuteFormBean.getTemplateCategoryId());
            // userData already carries the new domain's values when it is applied to
            // newToClientData.
            FcExecuteFormFlow.applyTemplate(newToClientData, userData);
            Long templateCategoryId = fcLayout.getTemplateCategoryId();
            // The left-hand field list is rebuilt for the layout's category and the new domain,
            // filtered by the delegated linked domains.
            ArrayList tabList = FcLayoutViewHandler.getTabList(templateCategoryId, rb, domainName,delegatedLinkedDomainsHash);
            request.setAttribute("LhsTabWithFields", tabList);
            // Fields of IAM apps not configured for the delegated linked domains are removed
            // before empty tabs are dropped, so tabs emptied by that removal are dropped too.
            toClientExecuteLayout.removeUnConfiguredIamAppsFieldsList(delegatedLinkedDomainsHash);
            toClientExecuteLayout.removeEmptyTab();
            // The rebuilt layout replaces the bean's layout, so a later save without
            // FcLayoutJsonStr uses it.
            fcExecuteFormBean.setExecuteFormLayout(toClientExecuteLayout);
            if (isBTM != null && isBTM.equalsIgnoreCase("true")) {
                fcExecuteFormBean.setIamApps((new FcIamApps(templateCategoryId, layoutId, rb)));
            } else {
                fcExecuteFormBean.setIamApps((new FcIamApps(templateCategoryId, layoutId, rb)));
            }
            logg.log(Level.INFO, "Going to set Domain specific datas in Layout.. Id : " + fcLayout.getLayoutId());
            // Applied again to newToClientData after the merge and cleanup, so its domain-specific
            // fields carry the new domain's values.
            FcExecuteFormFlow.setDomainSpecificFieldValues(dpValues, newToClientData, fcExecuteFormBean.getDomainName(), rb, loginId, fcExecuteFormBean.getTemplateCategoryId());
            Long actionId = fcExecuteFormBean.getActionId();
            // Field action ids are set last, from the layout's category and the bean's action id.
            FcLayoutUtil.setActionIDsForFields(newToClientData, templateCategoryId, actionId);
            // When copying from an existing object is available, its details for the category are
            // passed to the view as a JSON string.
            if (fcExecuteFormBean.getIsCopyAvailable()) {
                request.setAttribute("copyObjectDetails", (FcLayoutViewHandler.getCopyObjectDetails(templateCategoryId, rb)).toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mapping.findForward(forwardPage);
    }

    /**
     * Switches the session bean to a new domain without rendering anything. It stores fresh
     * data-provider values and recomputes the domain-specific values of the layout already on the
     * bean, then writes nothing and returns null.
     */
    public ActionForward changeDomainSpecificFieldsInBean(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            Locale locale = request.getLocale();
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
            String domainName = request.getParameter("domainName");
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            FcExecuteFormBean fcExecuteFormBean = (FcExecuteFormBean) session.getAttribute("FcExecuteFormBean");
            fcExecuteFormBean.setDomainName(domainName);
            FcFormDataContainer fcFormDataContainer = new FcFormDataContainer();
            fcFormDataContainer.init(fcExecuteFormBean.getExecuteFormLayout());
            // The new domain's values are stored on the bean and read back through
            // getDPValues(loginId, rb) for the update.
            Hashtable dpValues = FcLayoutUtil.getDPValues(fcExecuteFormBean.getTemplateCategoryId(), loginId, domainName, rb, fcExecuteFormBean.getIsWorkFlowMode());
            fcExecuteFormBean.setDPValues(dpValues);
            FcExecuteFormFlow.setDomainSpecificFieldValues(fcExecuteFormBean.getDPValues(loginId, rb), fcFormDataContainer, domainName, rb, loginId, fcExecuteFormBean.getTemplateCategoryId());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Sends the designer's client-side lookup table: the first tab to show, the mandatory fields,
     * the option sub-tab ids, and the field ids of special attributes for this category. It also
     * includes Exchange server, DAG and online account details for the bean's domain.
     */
    public ActionForward getLayoutSpecificVariables(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            Locale locale = LocaleThreadLocal.get();
            if (locale == null) {
                locale = I18NUtil.getServerLocale();
            }
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
            HttpSession session = request.getSession();
            FcExecuteFormBean fcExecuteFormBean = ClientUtil.getBeanFromRequest(request);
            Long templateCategoryId = fcExecuteFormBean.getTemplateCategoryId();
            // The first tab to show depends on the bean's layout and on whether this is the
            // execute-form page.
            Long firstDisplayTabId = FcExecuteFormFlow.getFirstDisplayTabId(fcExecuteFormBean.getExecuteFormLayout(), fcExecuteFormBean.getIsExecuteFormPage());
            JSONArray mandatoryFieldsArray = FcLayoutViewHandler.getMandatoryFieldsJSONObject(templateCategoryId, rb);
            JSONArray idsJsonArray = FcExecuteFormFlow.getOptionSubTabIds(locale, templateCategoryId);
            JSONArray idsJsonArrayWithTabType = FcExecuteFormFlow.getOptionSubTabIdsWithType(locale, templateCategoryId);
            // Component ids whose field ids the page needs. getFieldIdsFromComponentIds returns a
            // table keyed by these ids, which is read below under the same numbers. An id missing
            // from the table gives null, and org.json's put with a null value leaves the key out.
            ArrayList<Integer> componentIds = new ArrayList<Integer>();
            componentIds.add(16);
            componentIds.add(43);
            componentIds.add(44);
            componentIds.add(24);
            componentIds.add(25);
            componentIds.add(64);
            componentIds.add(8);
            componentIds.add(66);
            Hashtable<Integer, Long> componentvsfield = FcLayoutViewHandler.getFieldIdsFromComponentIds(templateCategoryId, componentIds);
            Long additionalCustomAttrFieldId = componentvsfield.get(16);
            Long mailBoxServerAttrFieldId = componentvsfield.get(43);
            Long mailBoxStoreAttrFieldId = FcLayoutViewHandler.getMailBoxStoreAttrFieldId(templateCategoryId);
            Long archiveMailboxAttrFieldId = FcLayoutViewHandler.getArchiveMailboxAttrFieldId(templateCategoryId);
             Long emailAttributeFieldId = FcLayoutUpdateHandler.getFieldIdFromAttribColumnName("EMAIL_ADDRESS", templateCategoryId);
            Long logonNameFieldId = componentvsfield.get(24);
            Long samAccountNameFieldId = componentvsfield.get(25);
            // targetAddress is found by LDAP name rather than by component id.
            ArrayList<String> ldapList = new ArrayList<String>();
            ldapList.add("targetAddress");
            Hashtable<String, Long> ldapvsField = FcLayoutViewHandler.getFieldIdFromLDAPNames(templateCategoryId,ldapList);
            Long targetAddressFieldId = ldapvsField.get("targetAddress");
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            JSONArray mailBoxServerDetails = FcLayoutViewHandler.getMailBoxServerDetailsList(fcExecuteFormBean.getDomainName());
            JSONArray dagServerDetails = FcLayoutViewHandler.getDagVsServerDetailsList(fcExecuteFormBean.getDomainName(),loginId);
            Long storageLimitsAttrFieldId = FcLayoutViewHandler.getStorageLimitsAttrFieldId(templateCategoryId);
            Long mailBoxEnabledProxyAddressesFieldId = FcLayoutViewHandler.getProxyAddressesFieldId(templateCategoryId,"mailbox",rb);
            Long mailEnabledProxyAddressesFieldId = FcLayoutViewHandler.getProxyAddressesFieldId(templateCategoryId,"mailEnabled",rb);
            Long mailBoxEnabledMsExchPoliciesExcluded = FcLayoutViewHandler.getMsExchPoliciesExcludedFieldId(templateCategoryId,"mailbox",rb);
            Long mailEnabledMsExchPoliciesExcluded = FcLayoutViewHandler.getMsExchPoliciesExcludedFieldId(templateCategoryId,"mailEnabled",rb);
            Long exchOnlineAdditionalEmailAddressesFieldId = FcLayoutViewHandler.getExchOnlineAdditionalEmailAddressesFieldId(templateCategoryId,null,rb);
            Long exchOnlineProxyAddressesFieldId = FcLayoutViewHandler.getExchOnlineProxyAddressesFieldId(templateCategoryId,null,rb);
            Long mailBoxMsExchPoliciesExcluded = FcLayoutViewHandler.getMsExchPoliciesExcludedFieldId(templateCategoryId,null,rb);
            // Online account details come from the domain cache entry for the bean's domain.
            JSONObject exchOnlineDetails = FcLayoutViewHandler.getExchOnlineDetails((DomainInfoCache.getInstance().getO365Account(fcExecuteFormBean.getDomainName())));
            JSONArray mutuallyExclusiveFields = FcLayoutViewHandler.getMutuallyExclusiveFields(templateCategoryId);
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("firstDisplayTabId", firstDisplayTabId);
            jsonObj.put("mandatoryFieldsArray", mandatoryFieldsArray);
            jsonObj.put("subTabIds", idsJsonArray);
            jsonObj.put("subTabIdsWithType", idsJsonArrayWithTabType);
            jsonObj.put("additionalCustomAttrFieldId", additionalCustomAttrFieldId);
            jsonObj.put("logonNameFieldId" , logonNameFieldId);
            jsonObj.put("samAccountNameFieldId" , samAccountNameFieldId);
            jsonObj.put("emailAttributeFieldId" , emailAttributeFieldId);
            jsonObj.put("mailBoxServerAttrFieldId", mailBoxServerAttrFieldId);
            jsonObj.put("mailBoxStoreAttrFieldId", mailBoxStoreAttrFieldId);
            jsonObj.put("archiveMailboxAttrFieldId", archiveMailboxAttrFieldId);
            jsonObj.put("mailBoxServerDetails", mailBoxServerDetails);
            jsonObj.put("dagServerDetails", dagServerDetails);
            jsonObj.put("storageLimitsAttrFieldId", storageLimitsAttrFieldId);
            jsonObj.put("mailBoxEnabledMsExchPoliciesExcludedFieldId", mailBoxEnabledMsExchPoliciesExcluded);
            jsonObj.put("mailEnabledMsExchPoliciesExcludedFieldId", mailEnabledMsExchPoliciesExcluded);
            jsonObj.put("mailBoxEnabledProxyAddressesFieldId", mailBoxEnabledProxyAddressesFieldId);
            jsonObj.put("mailEnabledProxyAddressesFieldId", mailEnabledProxyAddressesFieldId);
            jsonObj.put("mailBoxMsExchPoliciesExcluded",mailBoxMsExchPoliciesExcluded);
            jsonObj.put("exchOnlineAdditionalEmailAddressesFieldId", exchOnlineAdditionalEmailAddressesFieldId);
            jsonObj.put("exchOnlineProxyAddressesFieldId", exchOnlineProxyAddressesFieldId);
            jsonObj.put("targetAddressField" , targetAddressFieldId);
            jsonObj.put("groupScopeFieldId" , componentvsfield.get(64));
            jsonObj.put("memberOfFieldId" , componentvsfield.get(8));
            jsonObj.put("memberFieldId" , componentvsfield.get(66));
            jsonObj.put("exchOnlineDetails", exchOnlineDetails);
            // mutuallyExclusiveFields is always sent, as an empty array when none are defined.
            jsonObj.put("mutuallyExclusiveFields", (mutuallyExclusiveFields == null ? new JSONArray() : mutuallyExclusiveFields));
            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();
            writer.print(jsonObj.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Shows a sample result of a naming format, using fixed localized example values for first
     * name, initials, last name and display name.
     */
    public ActionForward getNamingFormatExampleValue(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            Locale locale = request.getLocale();
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
            String formatString = request.getParameter("formatId");
            // formatId is required: a null value throws and is printed, and a blank one returns
            // with nothing written.
            if (formatString.trim().equals("")) {
                return null;
            }
            Long formatId = new Long(formatString);
            Properties ldapVsValueProps = new Properties();
            ldapVsValueProps.put("givenName", rb.getString("admp.mgmt.user_mgmt.cre_template.text.example_first_name"));
            ldapVsValueProps.put("initials", rb.getString("admp.mgmt.user_mgmt.cre_template.text.example_intial"));
            ldapVsValueProps.put("sn", rb.getString("admp.mgmt.user_mgmt.cre_template.text.example_last_name"));
            ldapVsValueProps.put("displayName", rb.getString("admp.mgmt.user_mgmt.cre_template.text.example_group_display_name"));
            Long logonNameFormatId = null;
            // The UPN and sAMAccountName samples are computed first and added to the values, so
            // later formats that use them, including the email and final formats, show samples for
            // them too.
            if (request.getParameter("logonNameFormatId") != null) {
                logonNameFormatId = new Long(request.getParameter("logonNameFormatId"));
                ldapVsValueProps.put("upn", FcExecuteFormFlow.getNamingFormatExampleValue(logonNameFormatId, ldapVsValueProps));
            }
            Long samAccountNameFormatId = null;
            if (request.getParameter("samAccountNameFormatId") != null) {
                samAccountNameFormatId = new Long(request.getParameter("samAccountNameFormatId"));
                ldapVsValueProps.put("sAMAccountName", FcExecuteFormFlow.getNamingFormatExampleValue(samAccountNameFormatId, ldapVsValueProps));
            }
            // For email, component 1 takes emailFormatId as literal text, while component 24
            // formats it and appends @ and emailDomain: a sample x with emailDomain d gives x@d.
            // Any other component logs a message and stores an empty mail value.
            if (request.getParameter("emailFormatId") != null && request.getParameter("emailComponentId") != null) {
                int componentId = Integer.parseInt(request.getParameter("emailComponentId"));
                String emailValue = "";
                if (componentId == 1) {
                    emailValue = request.getParameter("emailFormatId");
                } else if (componentId == 24) {
                    Long emailFormatId = new Long(request.getParameter("emailFormatId"));
                    String emailFormatValue = FcExecuteFormFlow.getNamingFormatExampleValue(emailFormatId, ldapVsValueProps);
                    String emailDomainName = request.getParameter("emailDomain");
                    emailValue = emailFormatValue + "@" + emailDomainName;
                } else {
                    logg.log(Level.INFO, "Exception: Unable to determine Email Attribute Component Id. Report this Exception");
                }
                ldapVsValueProps.put("mail", emailValue);
            }
            FcExecuteFormBean fcExecuteFormBean = ClientUtil.getBeanFromRequest(request);
            // domainDNSName comes from the bean, so formats that use it show the bean's domain DNS
            // name.
            ldapVsValueProps.put("domainDNSName", fcExecuteFormBean.getDomainDNSName());
            // The final sample is HTML-escaped before it is placed in the reply.
            String value = FcExecuteFormFlow.getNamingFormatExampleValue(formatId, ldapVsValueProps);
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("value", EscapeUtil.escSplCharsAsHTML(value));
            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();
            writer.print(jsonObj.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Switches a field to another component. The posted field keeps its data, receives
     * newComponentId and a new component object, and is forwarded to the view registered for that
     * component. fieldInfoJson is computed before the switch, so it describes the field as posted.
     */
    public ActionForward getComponent(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        String forwardLocation = null;
        try {
            FcExecuteFormBean fcExecuteFormBean = ClientUtil.getBeanFromRequest(request);
            String fieldJsonTxt = request.getParameter("fieldJsonTxt");
            JSONObject fieldJsonObj = new JSONObject(fieldJsonTxt);
            FcLayoutField currField = new FcLayoutField();
            currField.init(fieldJsonObj);
            JSONObject fieldInfoJson = FcLayoutClientUtil.updateFieldForUIDisplay(fcExecuteFormBean, currField);
            Long newComponentId = new Long(request.getParameter("newComponentId"));
            currField.setComponentId(newComponentId);
            currField.initComponentObject();
            // The forward location comes from the default layout's mapping for the new component
            // id.
            forwardLocation = FcDefaultLayout.getInstance().getComponentForwardLocation(newComponentId);
            request.setAttribute("fieldInfoJson", fieldInfoJson);
            request.setAttribute("fcRhsField", currField);
            request.setAttribute("uid", request.getParameter("uid"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return mapping.findForward(forwardLocation);
    }

    /**
     * Opens bulk editing with the session bean, creating and storing it in the session if absent,
     * and initialising it through initForBulkEdit.
     */
    public ActionForward getBulkEditTemplate(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        logg.log(Level.INFO, " Template Creation started");
        HttpSession session = request.getSession();
        Locale locale = request.getLocale();
        ResourceBundleMgr.getInstance().getBundle(locale);
        Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
        FcExecuteFormBean fcExecuteFormBean = (FcExecuteFormBean) session.getAttribute("FcExecuteFormBean");
        if (fcExecuteFormBean == null) {
            fcExecuteFormBean = new FcExecuteFormBean();
            session.setAttribute("FcExecuteFormBean", fcExecuteFormBean);
        }
        fcExecuteFormBean.initForBulkEdit(request);
        return mapping.findForward("bulkEditLayout");
    }
    /**
     * Applies one edited layout to several templates and replies with a per-template status table.
     * selectedTemplates maps template id to name, and system default templates are refused. Each
     * template contributes one row per module that uses it, or a single row with dashes when
     * unused.
     */
    public ActionForward bulkUpdateLayout(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        String saveMessage = "";
        JSONObject responseObj = new JSONObject();
        Locale locale = request.getLocale();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
        HttpSession session = request.getSession();
        Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
        FcExecuteFormBean fcExecuteFormBean  = (FcExecuteFormBean)session.getAttribute("FcExecuteFormBean");
        ArrayList<Hashtable<String,Object>> resultList =  new ArrayList<Hashtable<String,Object>>();
        boolean isUpdateFailed = false;
        try {
            String layoutDetailsStr = request.getParameter("layoutDetails");
            JSONObject layoutDetailsJsonObj = new JSONObject(layoutDetailsStr);
            String domainName = layoutDetailsJsonObj.getString("domainName");
            // defaultValue and addDeletedComponent are required keys in layoutDetails.
            Integer defaultValue = new Integer(layoutDetailsJsonObj.getInt("defaultValue"));
            Boolean addDeletedComponent = layoutDetailsJsonObj.getBoolean("addDeletedComponent");
            String fcLayoutJsonStr = request.getParameter("FcLayoutJsonStr");
            JSONObject selectedTemplates = new JSONObject(request.getParameter("selectedTemplates"));
            JSONArray selectedIamAppsJsonArray = layoutDetailsJsonObj.getJSONArray("selectedIamApps");
            JSONArray bulkEditSelectedIamApps = layoutDetailsJsonObj.getJSONArray("bulkEditSelectedIamAppsTabs");
            // IAM app ids in both arrays must be JSON integers, because they are cast directly.
            ArrayList<Integer> selectedIamApps = new ArrayList();
            for (int i = 0; i < selectedIamAppsJsonArray.length(); i++) {
                selectedIamApps.add((Integer) selectedIamAppsJsonArray.get(i));
            }
            ArrayList<Integer> bulkEditedIamApps = new ArrayList();
            for (int i = 0; i < bulkEditSelectedIamApps.length(); i++) {
                bulkEditedIamApps.add((Integer) bulkEditSelectedIamApps.get(i));
            }
            FcLayout fcRhsLayout = new FcLayout();
            // As in save, the bean's layout is reused when no layout JSON is posted, with domain
            // values refreshed if the domain changed.
            if (fcLayoutJsonStr == null) {
                fcRhsLayout = fcExecuteFormBean.getExecuteFormLayout();
                if (!fcRhsLayout.getDomainName().equals(domainName)) {
                    FcFormDataContainer fcFormDataContainer = new FcFormDataContainer();
                    fcFormDataContainer.init(fcRhsLayout);
                    FcExecuteFormFlow.setDomainSpecificFieldValues(FcLayoutUtil.getDPValues(fcExecuteFormBean.getTemplateCategoryId(), loginId, domainName, rb, fcExecuteFormBean.getIsWorkFlowMode()), fcFormDataContainer, domainName, rb, loginId, fcExecuteFormBean.getTemplateCategoryId());
                }
            } else {
                JSONObject fcLayoutJsonObj = new JSONObject(fcLayoutJsonStr);
                fcRhsLayout.init(fcLayoutJsonObj);
            }
            fcRhsLayout.setDomainName(domainName);
            fcRhsLayout.setModifiedTime(new Date().getTime());
            fcRhsLayout.setDefaultValue(defaultValue);
            // Keys of selectedTemplates are template ids as strings; values are the names shown in
            // the result rows and in the audit entry.
            Iterator itr = selectedTemplates.keys();
            while (itr.hasNext()) {
                Long templateId  = Long.valueOf((String)itr.next());
                Hashtable<String,Object> resultHash = new Hashtable<String,Object>();
                // System default layouts are never updated; they get IS_SUCCESS false and the
                // save-error status.
                if(FcDefaultLayoutHandler.isSystemDefaultLayout(templateId)){
                    resultHash.put("IS_SUCCESS",Boolean.FALSE);
                    resultHash.put("STATUS",rb.getString("admp.mgmt.fc_layout_common.text_status_msg_error_occurred_while_saving_the_template"));
                }else{
                    // updateLayout returns the result hash for this template; rows without
                    // IS_SUCCESS count as failures below.
                    resultHash = FcLayoutUpdateHandler.updateLayout(fcRhsLayout, rb, fcExecuteFormBean.getTemplateCategoryId(),templateId,addDeletedComponent,selectedIamApps,bulkEditedIamApps);
                    AdminAuditUtil.saveAuditDetails(WorkFlowUtil.getFullName(loginId),AdminAuditUtil.getCategoryIdFromTemplateCatId(fcRhsLayout.getTemplateCategoryId()),selectedTemplates.getString(templateId.toString()),AdminAuditConstants.ACTION_MODIFIED,loginId,templateId,new HashMap<String,String>());
                }
                resultHash.put("TEMPLATE_NAME", selectedTemplates.getString(templateId.toString()));
                // Usage is checked after the update for every template, including refused ones, to
                // build the module rows.
                boolean isTemplateUsed = FcLayoutUpdateHandler.isTemplateUsed(templateId,loginId);
                if(isTemplateUsed){
                    JSONObject templateDependentDetails = FcLayoutUpdateHandler.getTemplateDependentDetails(String.valueOf(templateId), loginId,rb);
                    Iterator<String> iterator = templateDependentDetails.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        // Each module row gets its own clone of the template's result, so the
                        // MODULE and TEMPLATE_USED_IN values do not overwrite one another.
                        Hashtable<String, Object> tempHash = (Hashtable)resultHash.clone();
                        tempHash.put("MODULE", key);
                        tempHash.put("TEMPLATE_USED_IN", templateDependentDetails.getString(key));
                        resultList.add(tempHash);
                    }
                }else{
                     resultHash.put("MODULE", "-");
                     resultHash.put("TEMPLATE_USED_IN", "-");
                     resultList.add(resultHash);
                }
            } 
        } catch (Exception e) {
                e.printStackTrace();
                isUpdateFailed = true;
                saveMessage = rb.getString("admp.mgmt.fc_layout_common.text_status_msg_error_occurred_while_saving_the_template");
        } 
        // Successes are counted per row, so a template used by two modules counts twice, just as
        // it appears twice in resultList.
        int successCount = 0;
        for (Hashtable<String,Object> hash : resultList) {
            Boolean isSuccess = Boolean.FALSE;
            if(hash.containsKey("IS_SUCCESS"))
                isSuccess = (Boolean)hash.get("IS_SUCCESS");
            if(isSuccess) {
                successCount = successCount+1;
            }
        }

        // Full success requires no exception and every row successful; zero successes gives the
        // error message; anything else is partial. Example: 3 rows with 2 successful gives the
        // partial message.
        if (!isUpdateFailed && resultList.size() == successCount) {
            saveMessage = rb.getString("admp.mgmt.fc_layout_common.text_status_msg_successfully_updated_the_template");
        } else if (successCount == 0) {
            saveMessage = rb.getString("admp.mgmt.fc_layout_common.text_status_msg_error_occurred_while_saving_the_template");
        } else {
            saveMessage = rb.getString("admp.mgmt.fc_layout_common.text_status_msg_partial_successfully_updated_the_template");
        }
        try {
                responseObj.put("message", saveMessage);
                responseObj.put("statusList", resultList);
                responseObj.put("isMoreLink", rb.getString("admp.deleg.hdt_deleg.hdt_reports.filters.more_details"));
                responseObj.put("linkHeader", rb.getString("admp.mgmt.user_mgmt.bulk_mod_template.template_list"));
                responseObj.put("linkCols", new JSONArray("[{'COL_NAME':'TEMPLATE_NAME','COL_WIDTH':'25%'},{'COL_NAME':'TEMPLATE_USED_IN','COL_WIDTH':'25%'},{'COL_NAME':'MODULE','COL_WIDTH':'25%'}, {'COL_NAME':'STATUS','COL_WIDTH':'25%'}]"));
                responseObj.put("status", isUpdateFailed ? "error" : "success");
                response.setContentType("application/json");
                PrintWriter writer = response.getWriter();
                writer.print(responseObj.toString());
                writer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Struts version of bulk deletion that forwards to the template list with a per-template
     * result table, the refreshed list and the default layout id. Unlike deleteRecords, it checks
     * permission per template against that template's domain when the template has one.
     */
    public ActionForward bulkdeleteTemplate(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        logg.log(Level.INFO, "Going to delete Layout");
        String forwardPage = "viewFcTemplateList";
        String domainName = null;
        Locale locale = request.getLocale();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
        // An empty domainName parameter is treated as absent.
        if (request.getParameter("domainName") != null &&  !"".equals(request.getParameter("domainName"))) {
          domainName  = request.getParameter("domainName");
        }
        HttpSession session = request.getSession(); 
        FcExecuteFormBean fcExecuteFormBean = ClientUtil.getBeanFromRequest(request);
        try {
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            Long templateCategoryId = fcExecuteFormBean.getTemplateCategoryId();
            ArrayList domainList = ClientAuthorizationUtil.getAuthorizedDomainList(request, fcExecuteFormBean.getActionId());
            // Candidates are the templates listed for domains authorized for the bean's action id;
            // selected ids outside that list get no row.
            ArrayList templateList = FcLayoutViewHandler.getTemplates(loginId, "LAYOUT_NAME", Boolean.valueOf(true), templateCategoryId, null,domainList);
            ArrayList<Long> selectedTemplatesList = new ArrayList();
            if(request.getParameter("selectedTemplatesList") != null){
            String selectedtemplateStr = request.getParameter("selectedTemplatesList"); 
            JSONArray jsonArray = new JSONArray(selectedtemplateStr);
                for(int i=0;i<jsonArray.length();i++){
                    selectedTemplatesList.add(Long.valueOf(Long.parseLong(jsonArray.getString(i))));
                }
            }
            Properties templateActionDetails = FcLayoutViewHandler.getTemplateActionDetails(templateCategoryId);
            ArrayList<Hashtable<String,Object>> resultList =  new ArrayList<Hashtable<String,Object>>();
            int successCount = 0 ;
            int unauthorizedCount = 0;
            for (int i = 0; i <templateList.size(); i++) {
                Properties prop = (Properties) templateList.get(i);
                Long layoutId = (Long)prop.get("LAYOUT_ID");
                if(selectedTemplatesList.contains(layoutId)){ 
                    String currLayoutDomainName = (String) prop.get("DOMAIN_NAME");
                    Boolean allowDeleteLayout = Boolean.FALSE;
                    Boolean isTemplateUsed = FcLayoutUpdateHandler.isTemplateUsed(layoutId, loginId);
                    String templateName = (String)prop.get("LAYOUT_NAME");
                    // A layout with a domain needs delete permission in that domain; an empty
                    // domain falls back to the global delete check.
                    if(currLayoutDomainName.length()>0){
                       allowDeleteLayout = ClientUtil.checkAuthorization(request, currLayoutDomainName,((Long) templateActionDetails.get("DELETE_TEMPLATE_ACTION_ID")).longValue());
                    }else{
                       allowDeleteLayout = ClientUtil.checkAuthorization(request, (Long) templateActionDetails.get("DELETE_TEMPLATE_ACTION_ID"));
                    }
                    Hashtable<String,Object> resultHash = new Hashtable<String,Object>();
                    resultHash.put("TEMPLATE_NAME", templateName);
                    if(allowDeleteLayout && !isTemplateUsed){
                        // The audit entry is written before deleteLayout, since its category is
                        // looked up from the layout id.
                        AdminAuditUtil.saveAuditDetails(WorkFlowUtil.getFullName(loginId),AdminAuditUtil.getCategoryIdFromTemplateCatId(FcLayoutViewHandler.getTemplateCategoryId(layoutId)),templateName,AdminAuditConstants.ACTION_DELETED,loginId,layoutId,new HashMap<String,String>());
                        FcLayoutUpdateHandler.deleteLayout(layoutId);
                        resultHash.put("MODULE", "-");
                        resultHash.put("TEMPLATE_USED_IN", "-");
                        resultHash.put("STATUS", rb.getString("admp.delayedtask.common.status.success"));
                        successCount++;
                    }else{
                        // An in-use template adds one failed row per dependent module and, through
                        // continue, skips the shared add below.
                        if(isTemplateUsed){
                            JSONObject templateDependentDetails = FcLayoutUpdateHandler.getTemplateDependentDetails(String.valueOf(layoutId), loginId,rb);
                            Iterator<String> itr = templateDependentDetails.keys();
                            while (itr.hasNext()) {
                                String key = itr.next();
                                resultHash.put("TEMPLATE_NAME", templateName);
                                resultHash.put("MODULE", key);
                                resultHash.put("TEMPLATE_USED_IN", templateDependentDetails.getString(key));
                                resultHash.put("STATUS", rb.getString("admp.delayedtask.common.status.failed"));
                                resultList.add(resultHash); 
                                resultHash = new Hashtable<String,Object>();
                            }                      
                            continue;
                        }
                        resultHash.put("MODULE", "-");
                        resultHash.put("TEMPLATE_USED_IN", "-");
                        resultHash.put("STATUS", rb.getString("admp.mgmt.user_mgmt.cre_template.statmsg.u_not_authorized_to_del_template"));
                        unauthorizedCount++;
                    }
                    resultHash.put("TEMPLATE_NAME", templateName);
                    resultList.add(resultHash);
                }
            }
            
            String saveMessage = rb.getString("admp.mgmt.fc_layout_common.text_status_msg_error_while_deleting_templates");
            boolean success = false;
            // Message priority: every row deleted, then every row unauthorized, then at least one
            // deleted as partial; otherwise the general delete-error text stays. actionStatus is
            // success only in the first case.
            if(resultList.size() == successCount) { 
                saveMessage = rb.getString("admp.mgmt.fc_layout_common.text_status_msg_successfully_deleted_the_template");
                success = true;
            }else if(resultList.size() == unauthorizedCount){
                saveMessage = rb.getString("admp.mgmt.user_mgmt.cre_template.statmsg.u_not_authorized_to_del_template");
            } else if(successCount>0) {
                saveMessage = rb.getString("admp.mgmt.fc_layout_common.text_status_msg_partial_successfully_delete_the_template");
            }
 
            request.setAttribute("saveMessage", saveMessage);
            request.setAttribute("resultList", resultList);
            // The list is fetched again after deletion, filtered by domainName, so the page shows
            // the remaining templates.
            request.setAttribute("templateList", FcLayoutViewHandler.getTemplates(loginId, "LAYOUT_NAME", Boolean.valueOf(true), templateCategoryId, domainName,domainList));
            // The default layout id is recomputed for the domain and for the bean's workflow and
            // self-request modes.
            Long defaultLayoutId = FcDefaultLayoutHandler.getDefaultLayoutId(loginId.longValue(), templateCategoryId.longValue(), domainName, fcExecuteFormBean.getIsWorkFlowMode(), fcExecuteFormBean.getIsSelfRequest());
            request.setAttribute("actionStatus", success ? "success" : "failure");
            request.setAttribute("defaultLayoutId", defaultLayoutId);
            request.setAttribute("sortColumn", "LAYOUT_NAME");
            request.setAttribute("isAscending", true);
            request.setAttribute("domainList", domainList);
            request.setAttribute("domainName", domainName);
            request.setAttribute("uid", request.getParameter("uid"));
        
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mapping.findForward(forwardPage);
    }

    /**
     * Builds HTML option elements for the groups posted in additionalParams, keeping only those
     * the user may use, and replies {value, memberOfDivClass, isPgAuth}. Options are sorted by DN
     * ignoring case. Each carries the escaped DN, display name, GUID, domain and group type, with
     * the OU path as its text.
     */
    public ActionForward getGroupList(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        Locale locale = request.getLocale();
        ResourceBundleMgr.getInstance().getBundle(locale);
        HttpSession session = request.getSession();
        Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
        try {
            String optionHtml = "<option class=\"groupSelectOption blacktxt1\" value=\"";
            StringBuilder optionStr = new StringBuilder();
            // additionalParams is a JSON object keyed by group DN; each value may hold grouptype
            // and object_guid.
            JSONObject addParams = new JSONObject(request.getParameter("additionalParams"));
            String primaryDN = request.getParameter("primaryDN");
            String domainName = request.getParameter("domainName");
            Long templateCategoryId = Long.valueOf(request.getParameter("templateCategoryId"));
            Long actionId = null;
            if (request.getParameter("actionId") != null) {
                actionId = Long.valueOf(request.getParameter("actionId"));
            }
            String guid = request.getParameter("objectGuid");
            Boolean isWorkFlowMode = null;
            if (request.getParameter("isWorkFlowMode") != null) {
                isWorkFlowMode = new Boolean(request.getParameter("isWorkFlowMode"));
            }
            int dataLevel = 0;
            if (request.getParameter("dataLevel") != null) {
                dataLevel = Integer.parseInt(request.getParameter("dataLevel"));
            }
            // dataLevel picks the lookup scope: 0 or absent gives domain, 1 gives forest, 2 gives
            // cross-forest, and any other value stays domain.
            String scope = "domain";
            if (dataLevel == 1) {
                scope = "forest";
            } else if (dataLevel == 2) {
                scope = "cross-forest";
            }
            boolean primGrpAuth = true;
            Boolean isOUDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
            // The primary-group check runs only for categories 3, 5 and 6; elsewhere primGrpAuth
            // stays true. Its result only matters when appendPrimaryGrp is set.
            if (templateCategoryId.longValue() == 5 || templateCategoryId.longValue() == 6 || templateCategoryId.longValue() == 3) {
                 primGrpAuth = HelpdeskUtil.isAuthorizedGroup(loginId, domainName, actionId, primaryDN,FcExecuteFormFlow.getAuthObject(request), isOUDelegation);
            }
            // appendPrimaryGrp and isExecutePage are false unless the parameter text is true.
            boolean appendPrimaryGrp = Boolean.valueOf(request.getParameter("appendPrimaryGrp"));
            boolean isExecutePage = Boolean.valueOf(request.getParameter("isExecutePage"));
            boolean isTemplateEdit = false;
            Boolean forRequestCreation = null;
            if (request.getParameter("forRequestCreation") != null) {
                forRequestCreation = Boolean.valueOf(request.getParameter("forRequestCreation"));
            }
            Hashtable authGrps = new Hashtable();
            // Outside the execute page, authorized groups are resolved for the posted DNs, and
            // isTemplateEdit then requires each option to be among them.
            if (!isExecutePage && loginId != ADMPAuthUtil.ADMIN_LOGIN_ID) {
                ArrayList dnList = new ArrayList();
                Iterator keys = addParams.keys();
                while (keys.hasNext()) {
                    dnList.add((String) keys.next());
                }
                if (isOUDelegation && actionId != null) {
                    String tableName = "ADSMGroupGeneralDetails";
                    String hashKey = "DISTINGUISHED_NAME";
                    String[] columns = new String[]{"DOMAIN_NAME", "OBJECT_GUID", "DISTINGUISHED_NAME", "SID_STRING", "GROUP_TYPE", "GROUP_SCOPE", "OU_NAME", "GROUP_NAME", "GROUPTYPE"};
                    HashMap ouAndExcludeMap = new HashMap();
                    if (scope.equalsIgnoreCase("forest") || scope.equalsIgnoreCase("cross-forest")) {
                        ouAndExcludeMap = OUUtil.getDelegatedOUAndExcludeMapForCrossForestDomainAction(domainName, scope, loginId, actionId, FcExecuteFormFlow.getAuthObject(request));
                    } else {
                        ouAndExcludeMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, actionId, FcExecuteFormFlow.getAuthObject(request));
                    }
                    // Under OU delegation, group properties are fetched limited to the delegated
                    // OUs and exclusions, with forest scopes using the cross-forest variant;
                    // otherwise they are fetched by DN.
                    authGrps = GroupHandler.getGroupProps(domainName, loginId, hashKey, scope, columns, dnList, false, false, ouAndExcludeMap);
                } else {
                    authGrps = GroupHandler.getGroupsPropFromDN(domainName, loginId, dnList, scope);
                }
                isTemplateEdit = true;
            }
            String memberOfDivClass = request.getParameter("memberOfDivClass");
            Iterator itr = addParams.keys();
            ArrayList<String> keys = new ArrayList();
            while (itr.hasNext()) {
                keys.add((String)itr.next());
            }
            // The case-insensitive sort sets the option order, so CN=b comes before CN=C.
            Collections.sort(keys, String.CASE_INSENSITIVE_ORDER);
            String defNamContxt = "";
            if (domainName != null && !domainName.isEmpty()) {
                defNamContxt = DomainUtil.getDefaultNamingContext(domainName);
            }
            Hashtable authorizedGroupList = null;
            // When isWorkFlowMode is given, a second filter is built. For each domain in scope it
            // takes an OU criterion: from the requester's OUs when creating a request, from
            // delegated OUs under OU delegation, or else the user's default OU criterion.
            if (isWorkFlowMode != null) {
                boolean isWFRequester = HelpdeskUtil.isRequester(loginId);
                boolean isWFExecution = Boolean.FALSE;
                if (isWFRequester && isWorkFlowMode) {
                    isWFExecution = Boolean.TRUE;
                }
                String rootDomainName = (String) DomainUtil.getDomainProperties(domainName).get("ROOT_DOMAIN_NAMING_CONTEXT");
                // The domains in scope are listed with workflow execution on only for a requester
                // in workflow mode.
                ArrayList<String> crossDomainList = DomainUtil.getDomainListByScope(scope, domainName, loginId, Long.valueOf(0), null, null, isWFExecution);
                Criteria ouCrit = null;
                for (String forestDomain : crossDomainList) {
                    Criteria domainCrit = new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "DOMAIN_NAME"), (Object) forestDomain, 0);
                    Criteria tempCrit = null;
                    if (isWorkFlowMode && WorkFlowUserHandler.isRequester(loginId) && forRequestCreation != null && forRequestCreation.booleanValue()) {
                        ArrayList ouList = WFRequesterUtil.getOUListDN(forestDomain, loginId);
                        tempCrit = HelpdeskUtil.getOUCriteria(ouList, forestDomain);
                    } else if (isOUDelegation && actionId != null) {
                        String grouptableName = "ADSMGroupGeneralDetails";
                        String columnName = "DISTINGUISHED_NAME";
                        HashMap ouAndExcludeMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(forestDomain, actionId, FcExecuteFormFlow.getAuthObject(request));
                        ArrayList ouList = ouAndExcludeMap != null ? new ArrayList(ouAndExcludeMap.keySet()) : null;
                        tempCrit = HelpdeskUtil.getOUCriteria(loginId, forestDomain, grouptableName, columnName, ouList, ouAndExcludeMap);
                    } else {
                        tempCrit = HelpdeskUtil.getOUCriteria(loginId, forestDomain);
                    }
                    // A domain with no OU criterion contributes its whole-domain criterion.
                    // Criteria for successive domains are OR-ed, so a group in any allowed OU of
                    // any domain in scope qualifies.
                    if (tempCrit == null) {
                        tempCrit = domainCrit;
                    }
                    if (ouCrit != null) {
                        ouCrit = ouCrit.or(tempCrit);
                        continue;
                    }
                    ouCrit = tempCrit;
                }
                // With no domain in scope, ouCrit stays null and no workflow filter applies.
                if (ouCrit != null) {
                    authorizedGroupList = GroupHandler.getGroupsPropFromDN(domainName, loginId, keys, ouCrit, scope);
                }
            }
            for (int i = 0; i < keys.size(); ++i) {
                String value = keys.get(i);
                // The authorized list is looked up by lower-case DN, so each DN is lower-cased
                // before the lookup.
                if (authorizedGroupList != null && !authorizedGroupList.containsKey(value.toLowerCase())) continue;
                String dispName = StrUtil.getNameFromDN(value);
                String objectDomain = DomainUtil.getDomainNamefromDN(value);
                String objectDefNamContxt = DomainUtil.getDefaultNamingContext(objectDomain);
                // The OU path shown as option text comes from the group's own domain, derived from
                // its DN, which may differ from domainName in forest scopes.
                String ouPath = OUUtil.getOULocationProp(objectDomain, value, objectDefNamContxt).getProperty("OU_PATH");
                // Skip groups not in the request, not authorized for template edit, or an unauthorized primary group
                if (!addParams.has(value) || isTemplateEdit && !authGrps.containsKey(value.toLowerCase()) || appendPrimaryGrp && !primGrpAuth && value.equalsIgnoreCase(primaryDN)) continue;
                JSONObject param = addParams.getJSONObject(value);
                String groupType1 = param.has("grouptype") ? param.getString("grouptype") : "";
                String objectGuid = param.has("object_guid") ? param.getString("object_guid") : "";
                if (templateCategoryId == FcExecuteActionConstants.groupModificationTemplateCategoryId && objectGuid.equalsIgnoreCase(guid)) continue;
                // Every attribute and the OU text go through ClientUtil.htmlEscape, since the
                // values come from directory data and request parameters.
                optionStr.append((String)(optionHtml + ClientUtil.htmlEscape(value) + "\" dispName=\"" + ClientUtil.htmlEscape(dispName) + "\" object_guid=\"" + ClientUtil.htmlEscape(objectGuid) + "\" domainName=\"" + ClientUtil.htmlEscape(objectDomain) + "\" groupType=\"" + ClientUtil.htmlEscape(groupType1) + "\" title=\"" + ClientUtil.htmlEscape(value) + "\">" + ClientUtil.htmlEscape(ouPath) + "</option>"));
            }
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("value", optionStr.toString());
            jsonObj.put("memberOfDivClass", memberOfDivClass);
            // isPgAuth is sent as the string true or false.
            jsonObj.put("isPgAuth", String.valueOf(primGrpAuth));
            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();
            writer.print(jsonObj.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    

    /**
     * Maps template category ids 1 to 8 to that category's group action id in
     * FcExecuteActionConstants; any other id gives 0L. Example: 5 returns
     * userCreationAddGrpActionId, and 9 returns 0L.
     */
    public static Long getGroupActionIdFromTemplateCatId(Long templateCategoryId) {
        if (templateCategoryId.longValue() == 1) {
            return FcExecuteActionConstants.contactsCreationMemberOfActionId;
        } else if (templateCategoryId.longValue() == 2) {
            return FcExecuteActionConstants.contactModificationAddGrpActionId;
        } else if (templateCategoryId.longValue() == 3) {
            return FcExecuteActionConstants.computerCreationAddGrpActionId;
        } else if (templateCategoryId.longValue() == 4) {
            return FcExecuteActionConstants.computerModificationAddGrpActionId;
        } else if (templateCategoryId.longValue() == 5) {
            return FcExecuteActionConstants.userCreationAddGrpActionId;
        } else if (templateCategoryId.longValue() == 6) {
            return FcExecuteActionConstants.userModificationAddGrpActionId;
        } else if (templateCategoryId.longValue() == 7) {
            return FcExecuteActionConstants.groupCreationMemberOfActionId;
        } else if (templateCategoryId.longValue() == 8) {
            return FcExecuteActionConstants.groupModificationAddGrpActionId;
        }
        return 0L;
    }
    
}
