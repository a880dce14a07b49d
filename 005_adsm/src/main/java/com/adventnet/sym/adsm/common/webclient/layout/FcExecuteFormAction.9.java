package com.adventnet.sym.adsm.common.webclient.layout;
import com.adventnet.sym.adsm.common.server.ForestHandler;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.CopyObjectUtil;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayout;
import com.adventnet.sym.adsm.common.server.layout.FcRecipientFilterUtil;
import com.adventnet.sym.adsm.common.server.layout.IMgmtHandler;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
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
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FcExecuteFormAction extends DispatchAction {

    private Logger log = Logger.getLogger("FcLogger");

    public ActionForward showImportDiv(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        request.setAttribute("islayoutModal", true);
        return mapping.findForward("importRulesDiv");
    }

    public ActionForward members(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String forward = "members";
        try {
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            String operation = request.getParameter("operation");
            String domainName = request.getParameter("domainName");
            String groupType = request.getParameter("groupType");
            String groupScope = request.getParameter("groupScope");
            String fieldId = request.getParameter("fieldId");
            // Defaults to 0 when the parameter is absent, so roleActionId is always set on the
            // request below.
            Long roleActionId = 0l;
            if(request.getParameter("roleActionId") != null) {
                roleActionId = Long.parseLong(request.getParameter("roleActionId"));
            }
            // CSV import switches the forward to csvList; on any exception the catch sets an empty
            // csvList so that view still has a list to render.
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
            // dataLevel defaults to 0, matching the domain-only scope used in validateSelected.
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
        boolean isWorkFlowMode = fcExecuteFormBean.getIsWorkFlowMode() && !fcExecuteFormBean.getIsWFViewRequest();

        String keyLdapName = request.getParameter("keyLdapName");
        String domainName = request.getParameter("domainName");
        String selectedDomain = request.getParameter("selectedDomain");
        String groupType = request.getParameter("groupType");
        String groupScope = request.getParameter("groupScope");
        // In workflow mode the roleActionId parameter is not read and 0 is used; otherwise it must
        // be present and numeric or parseLong throws before any list is built.
        Long roleActionId = fcExecuteFormBean.getIsWorkFlowMode() ? 0l : Long.parseLong(request.getParameter("roleActionId"));
        String selectedList = request.getParameter("selectedObjects");
        String[] validSelected = {};
        // A null or empty selectedObjects leaves validSelected empty; a parse failure is only
        // printed and also leaves it empty, so the request still forwards to validatedList.
        if(selectedList != null && !selectedList.isEmpty()) {
            try {
                JSONObject selectedObjects = new JSONObject(selectedList);
                validSelected = new String[selectedObjects.length()];
                for(int idx = 0; idx < selectedObjects.length(); idx++) {
                    // The JSON is read as an object keyed "0", "1", ... up to its size; a missing
                    // index throws and abandons the whole parse.
                    validSelected[idx] = selectedObjects.get(String.valueOf(idx)).toString();
                }
            }
            catch(Exception e) {
                e.printStackTrace();
            }
                
        }
        
        // The three result lists and membersList start empty so every attribute set at the end
        // exists even when nothing was selected.
        Properties prop = new Properties();
        prop.put("validList", new ArrayList<String>());
        prop.put("unAuthList", new ArrayList<String>());
        prop.put("notExistsList", new ArrayList<String>());
        prop.put("membersList", new Hashtable<String, Properties>());
        prop.put("componentId", new Long(request.getParameter("componentId")));

        
        // componentId and dataLevel are required here; unlike members(), a missing dataLevel
        // throws instead of defaulting to 0.
        long componentId = Long.parseLong(request.getParameter("componentId"));
        int dataLevel = Integer.parseInt(request.getParameter("dataLevel"));
        boolean crossDomain = false;
        // domainName must be present, or this comparison throws.
        if(!domainName.equals(selectedDomain)) //Cross domain
        {
            crossDomain = true;
        }
        if(validSelected != null && keyLdapName != null) {
            // The per-domain path runs only when the key attribute is a DN, the component is one
            // of 8, 42, 62 or 72, and dataLevel is above zero; any other combination sends the
            // whole selection to validateAndFillList against selectedDomain.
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
                    String scope = "domain";
                    // dataLevel picks the domain lookup scope: 0 or any value other than 1 and 2
                    // stays "domain", 1 widens it to the forest, 2 to cross-forest.
                    if(dataLevel == 1) {
                        scope = "forest";
                    }
                    if(dataLevel == 2) {
                        scope = "cross-forest";
                    }
                    // Forest of the requesting domain; each object domain's forest is compared
                    // against it below to set crossForest.
                    Long forestId = ForestHandler.getForestId(domainName);
                    ArrayList<String> crossDomainList = DomainUtil.getDomainListByScope(scope, domainName, loginId, roleActionId, authObject, null, isWorkFlowMode);
                    Hashtable<String, ArrayList<String>> domainVSObjectMap = new Hashtable<String, ArrayList<String>>();
                    // Each DN is routed by the domain derived from its own path; a DN whose domain
                    // is outside the scoped list goes to notExistsList and is not validated.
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
                            // Repeated DNs within one domain are dropped, so each DN is validated
                            // at most once.
                            if(!dnList.contains(dn)) {
                                dnList.add(dn);
                            }
                        }
                    }
                    Iterator<String> itr = domainVSObjectMap.keySet().iterator();
                    while(itr.hasNext() ) {
                        String objectDomain = itr.next();
                        Long tempId = ForestHandler.getForestId(objectDomain);
                        boolean crossForest = false;
                        // Reset per domain, since the earlier value compared domainName with
                        // selectedDomain rather than with this object domain.
                        crossDomain = false;
                        if(!forestId.equals(tempId)) {
                            crossForest = true;
                        }
                        // Domain names are matched ignoring case here and in the scope check,
                        // while the earlier cross-domain test uses a case-sensitive equals.
                        if(!domainName.equalsIgnoreCase(objectDomain)) {
                            crossDomain = true;
                        }
                        
                        ArrayList<String> dnList = domainVSObjectMap.get(objectDomain);
                        // All calls share prop, so the valid, unauthorized, not-existing and
                        // members collections accumulate across every domain.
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
            // Failures are only printed; the forward still happens, without fieldsArrayString set.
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
            // When AttributeList is posted, the comma-separated field names are saved as the copy
            // fields and the preview page is shown; otherwise the field options are listed on
            // CustomizePage.
            if(attributeList != null) {
                returnString = "previewPage";
                ArrayList fieldList = new ArrayList(Arrays.asList(attributeList.split(",")));
                CopyObjectUtil.saveCopyFields(templateCategoryId, loginId, fieldList);
            } else {
                JSONArray layoutTabFieldsJsonArray = CopyObjectUtil.getFieldOptionsList(jsonString, isExecutionPage, templateCategoryId, loginId);
                request.setAttribute("layoutTabFieldsJsonArray", layoutTabFieldsJsonArray);
            }
            // Copied values are computed after any save above, so they reflect the field list just
            // stored.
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

        // Valid entries are added with true and the not-existing and extra-count entries with
        // false; each array is processed only when its parameter was sent.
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
            // A fieldId of -1 asks for every match criterion rather than those supported by one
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
        // The JSON has already been written to the response; findForward(null) is returned after
        // it.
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
            // templateCategoryId must be held as a string in the layout JSON, or the cast throws
            // and only the stack trace is printed.
            String templaateCategoryId = (String) fcLayoutJsonObj.get("templateCategoryId");

            FcLayout executeLayout = new FcLayout();
            executeLayout.init(fcLayoutJsonObj);
            FcFormDataContainer fromClientData = new FcFormDataContainer();
            fromClientData.init(executeLayout);

            FcExecuteFormBean fcExecuteFormBean = ClientUtil.getBeanFromRequest(request);

            Map m = FcExecuteFormFlow.getDuplicateList(fcExecuteFormBean,fromClientData,
                    loginId, rb, templaateCategoryId);
            
            // The duplicate map is written directly as JSON and null is returned, so Struts
            // performs no forward.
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
     * Builds the formatted-name JSON from the posted layout and, as a side effect, stores the
     * client data back into the session bean as toClientData.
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
        // User data is merged before field attributes are updated, since the naming format reads
        // both fromClientData and userData.
        FcExecuteFormFlow.updateUserData(fcExecuteFormBean.getTemplateCategoryId(),fromClientData, fcExecuteFormBean.getToClientData(), userData);
        IMgmtHandler iMgmtHandler = FcExecuteFormFlow.getMgmtHandlerInstance(fcExecuteFormBean.getTemplateCategoryId());
        iMgmtHandler.updateFieldsAttributes(fromClientData);

        iMgmtHandler.updateFieldValuesToAttributes(fromClientData);
        Properties prop = new Properties();
        // Domain name and DNS name are passed so the LDAP value mapping can fill domain-dependent
        // values.
        prop.put("domainName", fcExecuteFormBean.getDomainName());
        prop.put("domainDNSName", fcExecuteFormBean.getDomainDNSName());
        Properties ldapVsValueProps = iMgmtHandler.getLdapVsValues(fromClientData, prop);
        ArrayList<Long> namingFormatFields = fcExecuteFormBean.getNamingFormatFields();

        // Custom-attribute formats are applied first, ahead of the naming format that produces the
        // returned string.
        FcExecuteFormFlow.applyNamingFormatForCustomAttributes(ldapVsValueProps, namingFormatFields, fromClientData, userData);
        String formattedNameJSONString = FcExecuteFormFlow.applyNamingFormat(ldapVsValueProps, namingFormatFields, fromClientData, userData);
        fcExecuteFormBean.setToClientData(fromClientData);
        return formattedNameJSONString;
    }
}
