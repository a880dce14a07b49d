package com.adventnet.sym.adsm.common.webclient.layout;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayout;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutTab;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.layout.IMgmtHandler;
import com.adventnet.sym.adsm.common.server.layout.IMgmtListener;
import com.adventnet.sym.adsm.common.server.layout.rule.MgmtRuleHandler;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Struts dispatch action for the execute-form page. Every handler reads and rewrites the
 * FcExecuteFormBean found through the request, so the form state lives in that bean across calls,
 * not in this action.
 */
public class FcExecuteFormAction extends DispatchAction{
  
  private Logger log = Logger.getLogger("FcLogger");
  /**
   * Writes the formatted-name JSON, HTML-escaped, straight to the response and returns null, so
   * Struts forwards nowhere. Any exception is only printed, which can leave the client with an
   * empty body.
   */
  public ActionForward applyNamingFormat(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response)
  {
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
  
  /**
   * Rebuilds the layout posted by the client, merges it into the stored user data, runs the
   * management rules and answers with the modified-field details as JSON. On any failure the bean
   * is left as it was and the body may be empty.
   */
  public ActionForward applyMgmtRule(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response)
  {
    String jsonString = request.getParameter("FcExecuteLayout");
    JSONObject fcLayoutJsonObj = new JSONObject();
    Locale locale = request.getLocale();
    AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
    try {
      // A missing or malformed FcExecuteLayout parameter throws here, before the bean is touched.
      fcLayoutJsonObj = new JSONObject(jsonString);
      FcLayout executeLayout = new FcLayout();
      executeLayout.init(fcLayoutJsonObj);
      FcFormDataContainer fromClientData = new FcFormDataContainer();
      fromClientData.init(executeLayout);
      FcExecuteFormBean fcExecuteFormBean = ClientUtil.getBeanFromRequest(request); 
      Long templateCategoryId = fcExecuteFormBean.getTemplateCategoryId();
      FcFormDataContainer userData = fcExecuteFormBean.getUserData();
      // User data has to be merged from the posted values before the rules run, because the rules
      // read userData.
      FcExecuteFormFlow.updateUserData(fcExecuteFormBean.getTemplateCategoryId(), fromClientData, fcExecuteFormBean.getToClientData(), userData);
      String modifiedFieldsDetailsString = MgmtRuleFlow.applyMgmtRulesInLayout(executeLayout.getLayoutId(), fromClientData, rb, fcExecuteFormBean.getTemplateData(), userData, fcExecuteFormBean.getADData());
      IMgmtHandler iMgmtHandler = FcExecuteFormFlow.getMgmtHandlerInstance(templateCategoryId);
      // The attributes are updated after the rules so they reflect values the rules changed. The
      // container then replaces the bean's stored client data for the next request.
      iMgmtHandler.updateFieldsAttributes(fromClientData);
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
  
  /**
   * Switches the form to another domain: rebuilds the default layout for that domain, refills
   * domain-specific values, templates, naming formats and rules, then forwards to renderLayout.
   * Exceptions propagate here, unlike in the JSON handlers.
   */
  public ActionForward changeDomain(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response)
  {
    log.log(Level.INFO, " Setting Domain Specific fields started");
    String LAYOUT_NAME = "LAYOUT_NAME";
    Boolean isModifyObject = false;
    String domainName=request.getParameter("domainName");
    String jsonString = request.getParameter("FcLayoutJsonStr");
    JSONObject fcLayoutJsonObj = new JSONObject();
    // A parse failure is only printed. The layout is then initialised from an empty JSON object.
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
    // The domain must be set on the bean first, because the getDomainName() calls below read it
    // back from the bean.
    fcExecuteFormBean.setDomainName(domainName);
    FcFormDataContainer userData = fcExecuteFormBean.getUserData();
    FcExecuteFormFlow.updateUserData(fcExecuteFormBean.getTemplateCategoryId(), fromClientData, fcExecuteFormBean.getToClientData(), userData);
    Locale locale = request.getLocale();
    AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
    Hashtable dpValues = FcLayoutUtil.getDPValues(fcExecuteFormBean.getTemplateCategoryId(), loginId, fcExecuteFormBean.getDomainName(), rb, fcExecuteFormBean.getIsWorkFlowMode());
    fcExecuteFormBean.setDPValues(dpValues);
    // Domain-specific values go into userData first, so the later applyTemplate carries them into
    // the new container.
    FcExecuteFormFlow.setDomainSpecificFieldValues(dpValues, userData, fcExecuteFormBean.getDomainName(), rb, loginId, fcExecuteFormBean.getTemplateCategoryId());
    Long defaultLayoutId_HDT = FcExecuteFormFlow.getDefaultLayoutId(loginId, fcExecuteFormBean.getTemplateCategoryId(), domainName, fcExecuteFormBean.getIsWorkFlowMode(), fcExecuteFormBean.getIsSelfRequest());
    FcLayout toClientExecuteLayout = new FcLayout(defaultLayoutId_HDT, rb, domainName);
    // authObject comes from the session with no null check, so a session without ADMP_AUTH_OBJECT
    // fails here.
    toClientExecuteLayout.removeUnConfiguredIamAppsFieldsList(authObject.getDelegatedLinkedDomains());
    toClientExecuteLayout.removeEmptyTab();
    FcFormDataContainer newToClientData = new FcFormDataContainer();
    newToClientData.init(toClientExecuteLayout);
    isModifyObject = FcLayoutUtil.isModifyObjectCategory(fcExecuteFormBean.getTemplateCategoryId());
    FcExecuteFormFlow.setTemplateDataFlags(newToClientData, isModifyObject);
    fcExecuteFormBean.setExecuteFormLayout(toClientExecuteLayout);
    // The new container gets the domain-specific values directly only when isDomainNameEmpty holds
    // for the chosen layout.
    if(FcLayoutViewHandler.isDomainNameEmpty(defaultLayoutId_HDT))
    {
      FcExecuteFormFlow.setDomainSpecificFieldValues(dpValues, newToClientData, fcExecuteFormBean.getDomainName(), rb, loginId, fcExecuteFormBean.getTemplateCategoryId());
    }
    FcExecuteFormFlow.setTemplateData(fcExecuteFormBean);
    // Authorized fields are filled only outside workflow mode.
    if(!fcExecuteFormBean.getIsWorkFlowMode())
    {
      FcExecuteFormFlow.fillAuthorizedFields(request, newToClientData, fcExecuteFormBean.getTemplateCategoryId(), domainName, fcExecuteFormBean.getActionId());
    }
    // The naming-format fields must be stored before the participating-fields call, which reads
    // them back from the bean.
    fcExecuteFormBean.setNamingFormatFields(FcExecuteFormFlow.getNamingFormatFields(newToClientData));
    fcExecuteFormBean.setFormatParticipatingFields(FcExecuteFormFlow.getFormatParticipatingFields(fcExecuteFormBean.getTemplateCategoryId(), newToClientData, fcExecuteFormBean.getNamingFormatFields()));
    fcExecuteFormBean.setMgmtRuleResultFields(MgmtRuleHandler.getMgmtRuleFieldIds(defaultLayoutId_HDT, false));
    fcExecuteFormBean.setMgmtRuleConditionFields(MgmtRuleHandler.getMgmtRuleFieldIds(defaultLayoutId_HDT, true));
    fcExecuteFormBean.setImmediateDupliationCheckFields(FcExecuteFormFlow.getImmediateDupliationCheckFields(newToClientData));
    fcExecuteFormBean.initFeatureFields(newToClientData, loginId);
    // The template is applied before the bean takes the new container and before naming format and
    // rules run, so those steps see the merged values.
    FcExecuteFormFlow.applyTemplate(newToClientData,userData);
    fcExecuteFormBean.setToClientData(newToClientData);
    IMgmtHandler iMgmtHandler = FcExecuteFormFlow.getMgmtHandlerInstance(fcExecuteFormBean.getTemplateCategoryId());
    iMgmtHandler.updateFieldValuesToAttributes(newToClientData);
    Properties prop = new Properties();
    prop.put("domainName", fcExecuteFormBean.getDomainName());
    prop.put("domainDNSName", fcExecuteFormBean.getDomainDNSName());
    // Unlike getADValues, domainDNSName is put without a null check. Properties rejects a null
    // value, so a null DNS name throws here.
    Properties ldapVsValueProps = iMgmtHandler.getLdapVsValues(newToClientData, prop);
    FcExecuteFormFlow.applyNamingFormat(ldapVsValueProps, fcExecuteFormBean.getNamingFormatFields(), newToClientData, userData);
    // The rule result string is discarded. Only the rules' effect on newToClientData is kept.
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
    // list1 comes from one of the two template-name lookups. If that lookup returns null, size()
    // throws here.
    request.setAttribute("templateListSize", list1.size());
    request.setAttribute("selectedDomainName"  , domainName)             ;
    log.log(Level.INFO, " Setting Domain Specific fields finished");
    return mapping.findForward("renderLayout");
  }
  
  /**
   * Returns which sub-tabs to select as JSON. For the group and user modification categories, the
   * template's sub-tab wins only when exactly one of the AD and template sub-tabs is 0 and the
   * other is 1 or 2. In every other case the AD sub-tab is used. For example, AD 0 with template 2
   * gives 2, and AD 1 with template 2 gives 1.
   */
  public ActionForward setSelectedSubTab(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response)
  {
    FcExecuteFormBean fcExecuteFormBean = ClientUtil.getBeanFromRequest(request);
    IMgmtListener iMgmtListener = fcExecuteFormBean.getIMgmtListener();
    response.setContentType("application/json");
    try {
      int adSelectedSubTab = iMgmtListener.getSelectedSubTab();
      int templateSelectedSubTab = iMgmtListener.getTemplateSelectedSubTab();
      JSONObject jsonObj = new JSONObject();
      // compareTo is used because the category id is a Long, and == would compare references.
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
      // The raw AD sub-tab is always sent as well, whichever value went into selectedSubTab.
      jsonObj.put("adSelectedSubTab", adSelectedSubTab);
      PrintWriter writer = response.getWriter();
      writer.print(jsonObj.toString());
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }
  
  /**
   * Loads AD values for the single tab named by the "tab" parameter. It runs naming format and
   * management rules on the stored client data, then replaces that data with the freshly posted
   * layout. It answers with the tab, the naming result and the rule result as HTML-escaped JSON.
   */
  public ActionForward getADValues(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response)
  {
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
      // A missing or non-numeric tab parameter throws NumberFormatException. The catch below then
      // leaves an empty body.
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
      // The stored client data is updated here and used for the naming and rule steps. The fresh
      // fromClientData only replaces it at the end.
      FcExecuteFormFlow.updateUserData(fcExecuteFormBean.getTemplateCategoryId(), fromClientData, fcExecuteFormBean.getToClientData(), userData);
      iMgmtHandler.updateFieldValuesToAttributes(fcExecuteFormBean.getToClientData());
      Properties prop = new Properties();
      prop.put("domainName", fcExecuteFormBean.getDomainName());
      // The DNS name is added only when present, because Properties rejects null values.
      if(fcExecuteFormBean.getDomainDNSName() != null)
      {
        prop.put("domainDNSName", fcExecuteFormBean.getDomainDNSName());
      }
      Properties ldapVsValueProps = iMgmtHandler.getLdapVsValues(fcExecuteFormBean.getToClientData(), prop);
      ArrayList<Long> namingFormatFields = fcExecuteFormBean.getNamingFormatFields();
      String formattedNameJSONString = FcExecuteFormFlow.applyNamingFormat(ldapVsValueProps, namingFormatFields, fcExecuteFormBean.getToClientData(), fcExecuteFormBean.getUserData());
      String modifiedFieldsDetailsString = MgmtRuleFlow.applyMgmtRulesInLayout(fcExecuteFormBean.getExecuteFormLayout().getLayoutId(), fcExecuteFormBean.getToClientData(), rb, fcExecuteFormBean.getTemplateData(), fcExecuteFormBean.getUserData(), fcExecuteFormBean.getADData());
      // The stored container is replaced only after the naming and rule results have been computed
      // from the old one.
      iMgmtHandler.updateFieldsAttributes(fromClientData);
      fcExecuteFormBean.setToClientData(fromClientData);
      JSONObject jsonObj = new JSONObject();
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

   
}
