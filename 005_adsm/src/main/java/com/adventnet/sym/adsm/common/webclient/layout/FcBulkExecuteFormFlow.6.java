package com.adventnet.sym.adsm.common.webclient.layout;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcDefaultLayoutHandler;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcIamApps;
import com.adventnet.sym.adsm.common.server.layout.FcLayout;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutRhsConstants;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUpdateHandler;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.layout.FcValidation;
import com.adventnet.sym.adsm.common.server.layout.IMgmtHandler;
import com.adventnet.sym.adsm.common.server.layout.IMgmtListener;
import com.adventnet.sym.adsm.common.server.layout.rule.MgmtRuleHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONArray;
import org.json.JSONObject;

public class FcBulkExecuteFormFlow implements FcLayoutRhsConstants {

  public static void updateResultDataForBulkModification(HttpServletRequest request, Long selectedLayoutId, FcBulkExecuteFormBean fcBulkExecuteFormBean,
      Long[] objectIndexIdArr, Long loginId, AdventNetResourceBundle rb, boolean deleteAndAddADData) {
    try {
      DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
      Long templateCategoryId = fcBulkExecuteFormBean.getTemplateCategoryId();
      String domainName = fcBulkExecuteFormBean.getDomainName();
      Hashtable dpValues = fcBulkExecuteFormBean.getDPValues();
      IMgmtHandler iMgmtHandler = FcExecuteFormFlow.getMgmtHandlerInstance(templateCategoryId);

      Properties templateActionDetails = FcLayoutViewHandler.getTemplateActionDetails(templateCategoryId);
      Long actionId = (Long) templateActionDetails.get("BULK_MGMT_ACTION_ID"); //NO I18N
      FcFormDataContainer defaultContainer = new FcFormDataContainer();
      Long defaultLayoutId = FcDefaultLayoutHandler.getDefaultLayoutId(templateCategoryId, FcExecuteActionConstants.ALL_FIELDS_SYSTEM_DEFAULT_TEMPLATE_EXEC_TYPE);
      FcLayout defaultLayout = new FcLayout(defaultLayoutId, rb, domainName);
      defaultContainer.init(defaultLayout);
      FcExecuteFormFlow.setDomainSpecificFieldValues(dpValues, defaultContainer, domainName, rb, loginId, templateCategoryId);
      iMgmtHandler.updateFieldsAttributes(defaultContainer);
      JSONObject serializedJSONObject = defaultLayout.serializeToJsonObject();
      IMgmtListener iMgmtListener = new FcUserModificationListener();
      FcLayout selectedFcLayout = new FcLayout(selectedLayoutId, rb, domainName);

      ArrayList fieldLdapNamesArray = new ArrayList();
      // The LDAP attribute list is built only in import-and-validate mode; otherwise it stays
      // empty. It combines mandatory fields, CSV columns, fixed attributes, rule fields, macros,
      // naming-format fields and non-empty multi-value fields. Duplicates are not removed.
      if (fcBulkExecuteFormBean.IsImportAndValidate()) {
        fieldLdapNamesArray.addAll(iMgmtListener.getMandatoryFields());
        fieldLdapNamesArray.addAll(fcBulkExecuteFormBean.getCsvLdapNames());
        // A memberOf column also pulls in primaryGroupID. removeMemberOf pulls in both
        // primaryGroupID and memberOf.
        if (fieldLdapNamesArray.contains("memberOf")) { //NO I18N
          fieldLdapNamesArray.add("primaryGroupID"); //NO I18N
        }
        if (fieldLdapNamesArray.contains("removeMemberOf")) { //NO I18N
          fieldLdapNamesArray.add("primaryGroupID"); //NO I18N
          fieldLdapNamesArray.add("memberOf"); //NO I18N
        }
        if (fieldLdapNamesArray.contains("deliverAndRedirect")) { //NO I18N
          fieldLdapNamesArray.add("altRecipient"); //NO I18N
        }
        fieldLdapNamesArray.add("manager"); //NO I18N
        fieldLdapNamesArray.add("OUName"); //NO I18N
        fieldLdapNamesArray.add("description"); //NO I18N
        fieldLdapNamesArray.add("displayName"); //NO I18N
        fieldLdapNamesArray.add("msExchPoliciesExcluded"); //NO I18N

        // This container is used only to gather LDAP names from the selected layout. A fresh
        // container is built per object inside the loop.
        FcFormDataContainer resultDataContainer = new FcFormDataContainer();
        resultDataContainer.init(selectedFcLayout);
        iMgmtHandler.updateFieldsAttributes(resultDataContainer);
        ArrayList<Long> mgmtRuleConditionFields = MgmtRuleHandler.getMgmtRuleFieldIds(selectedLayoutId, true);
        ArrayList<Long> mgmtRuleResultFields = MgmtRuleHandler.getMgmtRuleFieldIds(selectedLayoutId, false, resultDataContainer, fieldLdapNamesArray);
        fieldLdapNamesArray.addAll(FcLayoutViewHandler.getLDAPNames(mgmtRuleConditionFields));
        fieldLdapNamesArray.addAll(FcLayoutViewHandler.getLDAPNames(mgmtRuleResultFields));
        fieldLdapNamesArray.addAll(FcExecuteFormFlow.getAllLdapMacros(resultDataContainer));
        FcExecuteFormFlow.addNamingFormatFieldsLdapNames(resultDataContainer, fieldLdapNamesArray);
        FcExecuteFormFlow.addTemplateMandatoryLdapNames(resultDataContainer, fieldLdapNamesArray);
        fieldLdapNamesArray.addAll(FcExecuteFormFlow.addNonEmptyMultiValueAttributes(resultDataContainer, FcExecuteFormFlow.multiValueComponentsList));

      }

      // These properties are shared by every object in the loop. Keys put inside the loop, such as
      // importAndValidate and o365ObjectID, persist between iterations.
      Properties prop = new Properties();
      prop.put("domainName", domainName); //NO I18N
      prop.put("domainDNSName", DomainHandler.getDomainDNSName(domainName)); //NO I18N
      prop.put("loginId", loginId); //NO I18N
      prop.put("isWorkFlowMode", false); //NO I18N
      prop.put("isModification", true); //NO I18N
      prop.put("dpValues", dpValues); //NO I18N

      for (int index = 0; index < objectIndexIdArr.length; index++) {

        Long objectIndexId = objectIndexIdArr[index];
        String guid = FcExecuteFormFlow.getModifiedObjectGuid(objectIndexId);
        // A missing guid becomes an empty string so the later isEmpty() checks can decide whether
        // AD data is fetched, with no separate null test.
        if (guid == null) {
          guid = "";
        }
        // The default layout is rebuilt from its serialized JSON on every pass. Each object then
        // starts from an unmodified copy rather than one already changed for an earlier object in
        // the array.
        defaultLayout = new FcLayout();
        defaultLayout.init(serializedJSONObject);
        // The selected layout is cloned per object, so field changes made for one object do not
        // carry over to the next.
        FcLayout fcLayout = selectedFcLayout.clone();
        FcFormDataContainer resultDataContainer = new FcFormDataContainer();
        resultDataContainer.init(fcLayout);
        setAdventNetResourceBundle(resultDataContainer, rb);
        if (FcLayoutViewHandler.isDomainNameEmpty(selectedLayoutId)) {
          FcExecuteFormFlow.setDomainSpecificFieldValues(dpValues, resultDataContainer, domainName, rb, loginId, templateCategoryId);
        }
        // The default container is cloned for the same reason. updateFieldsAttributes below then
        // works on the per-object copy only.
        FcFormDataContainer defaultFormDataContainer = defaultContainer.clone();
        iMgmtHandler.updateFieldsAttributes(defaultFormDataContainer);
        FcFormDataContainer userDataContainer = getSingleObjUserDataContainer(objectIndexId, templateCategoryId, defaultFormDataContainer, null, domainName, loginId, rb, dpValues, fcBulkExecuteFormBean.getCsvLdapNames());
        iMgmtHandler.updateFieldsAttributes(userDataContainer);
        iMgmtHandler.updateFieldValuesToAttributes(userDataContainer);

        Properties valuesList = new Properties();
        // Existing AD values are read and stored only when the bean is in import-and-validate mode
        // and the object resolved to a non-empty guid. A null guid was turned into "" above, so
        // objects with no guid skip the AD lookup and are written without an AD data row.
        if (fcBulkExecuteFormBean.IsImportAndValidate() && !guid.isEmpty()) {
          FcFormDataContainer adData = new FcFormDataContainer();
          Properties adValuesList = null;
          // With deleteAndAddADData set, adValuesList stays null and the stored AD properties are
          // not read from the database.
          if (!deleteAndAddADData) {
            // The data level is taken from field 2516 of the result container and falls back to 0
            // when that field is absent from the layout.
            int dataLevel = resultDataContainer.get(Long.valueOf(2516L)) != null ? ((FcLayoutField) (resultDataContainer.get(Long.valueOf(2516L)))).getADDataLevel()
                .intValue() : 0;
            adValuesList = fillADPropsFromDB(objectIndexId, templateCategoryId, defaultFormDataContainer, loginId, dpValues, domainName, dataLevel, rb);
          }
          valuesList = fillADDataContainer(guid, selectedLayoutId, fieldLdapNamesArray, fcBulkExecuteFormBean, ClientUtil.getAuthObject(request), loginId, false, userDataContainer, resultDataContainer, adData, adValuesList);
          // The o365ObjectID read from AD is copied into prop, which is shared across iterations.
          // Once set, it stays in prop for later objects unless a later object supplies its own
          // value.
          if (valuesList.containsKey("o365ObjectID")) { //NO I18N
            prop.put("o365ObjectID", valuesList.get("o365ObjectID")); //NO I18N
          }
          iMgmtHandler.updateFieldsAttributes(adData);
          iMgmtHandler.updateFieldValuesToAttributes(adData);
          JSONObject adSelectedSubTabDetails = iMgmtHandler.getSelectedSubTabDetails(adData, prop);
          iMgmtHandler.removeUnSelectedSubTabFields(adData, adSelectedSubTabDetails);
          fillDataObject(dataObj, objectIndexId, FcExecuteActionConstants.adDataId, adData, templateCategoryId);
        }
        JSONObject selectedSubTabDetails = iMgmtHandler.getSelectedSubTabDetails(userDataContainer, prop);
        iMgmtHandler.updateFieldsAttributes(resultDataContainer);
        FcExecuteFormFlow.fillAuthorizedFields(request, resultDataContainer, templateCategoryId, domainName, actionId);
        prop.put("importAndValidate", fcBulkExecuteFormBean.IsImportAndValidate()); //NO I18N
        // The Exchange sub-tab is derived from AD values only when the result layout lacks the
        // fields that normally decide it.
        if (!isExchSubTabDecidingFieldsPresent(resultDataContainer)) {
          setExchSelectedSubtabBasedOnADData(prop, valuesList);
        }
        // In import-and-validate mode with a guid, the result layout is passed as null and the
        // last flag is true. Otherwise the per-object layout is passed and the flag is false.
        if (fcBulkExecuteFormBean.IsImportAndValidate() && !guid.isEmpty()) {

          fillResultDataObject(dataObj, objectIndexId, templateCategoryId, resultDataContainer, userDataContainer, prop, selectedSubTabDetails, null, fcLayout.getSelectedIamAppsJsonArray(), rb, selectedLayoutId, null, false, true, true);
        } else {
          fillResultDataObject(dataObj, objectIndexId, templateCategoryId, resultDataContainer, userDataContainer, prop, selectedSubTabDetails, fcLayout, fcLayout.getSelectedIamAppsJsonArray(), rb, selectedLayoutId, null, false, true, false);
        }

        fillExchMandatoryColumnsIfEmpty(prop, valuesList, dataObj, objectIndexId);

        fillEmptyResultDataObjectIfEmpty(dataObj);
        // The validation status message is stored for every object in import-and-validate mode,
        // including objects whose guid was empty.
        if (fcBulkExecuteFormBean.IsImportAndValidate()) {
          FcIamApps fcIamApps = new FcIamApps(templateCategoryId, fcLayout.getLayoutId(), rb);
          // updating validation status message
          ArrayList<Long> mandatoryList = FcValidation.getConsolidatedMandatoryList(fcLayout.getSelectedIamAppsJsonArray(), fcIamApps);
          String errorMsg = FcValidation.getValidationStatusMsg(templateCategoryId, resultDataContainer, rb, mandatoryList, fcIamApps, fcLayout.getSelectedIamAppsJsonArray());
          FcLayoutUpdateHandler.updateValidationStatusMsg(objectIndexId, errorMsg);
        }

      }
      // deleting old object index details
      if (fcBulkExecuteFormBean.IsImportAndValidate()) {
        deleteObjectIndexDetails(objectIndexIdArr, new Integer[]{FcExecuteActionConstants.resultDataId, FcExecuteActionConstants.adDataId}, templateCategoryId);
      } else {
        deleteObjectIndexDetails(objectIndexIdArr, new Integer[]{FcExecuteActionConstants.resultDataId}, templateCategoryId);

      }
      // All rows collected for every object are added in a single persistence call after the loop.
      // An exception anywhere before this point skips the whole add.
      CommonUtil.getPersistence().add(dataObj);

    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Builds the result data for one modified object. Current AD values are read for the mandatory,
   * rule, naming-format and template fields, the template is applied over the user data, then
   * naming formats and management rules are applied. The result is added to dataObj, and the
   * validation status is updated.
   */
  public static void generateResultDataForBulkModify(HttpServletRequest request, Long objectCreationId, Long objectIndexId, Integer objectIndexType, String domainName, Long templateCategoryId, Long loginId, AdventNetResourceBundle rb, Long layoutId, Hashtable dpValues, FcFormDataContainer resultDataContainer, Long actionId, DataObject dataObj, Properties domainDetProp, IMgmtHandler iMgmtHandler, FcFormDataContainer defaultFormDataContainer, FcLayout resultLayoutObj, boolean checkAuthorization) {
    try {
      FcExecuteFormBean fcExecuteFormBean = new FcExecuteFormBean();
      fcExecuteFormBean.setTemplateCategoryId(templateCategoryId);
      fcExecuteFormBean.initForBulkMgmt(request, domainName, layoutId);
      fcExecuteFormBean.setExecuteFormLayout(resultLayoutObj);
      FcExecuteFormFlow.setTemplateData(fcExecuteFormBean);

      fcExecuteFormBean.setNamingFormatFields(FcExecuteFormFlow.getNamingFormatFields(resultDataContainer));
      fcExecuteFormBean.setFormatParticipatingFields(FcExecuteFormFlow.getFormatParticipatingFields(templateCategoryId, resultDataContainer, fcExecuteFormBean.getNamingFormatFields()));
      fcExecuteFormBean.setMgmtRuleResultFields(MgmtRuleHandler.getMgmtRuleFieldIds(layoutId, false));
      fcExecuteFormBean.setMgmtRuleConditionFields(MgmtRuleHandler.getMgmtRuleFieldIds(layoutId, true));
      FcFormDataContainer adData = new FcFormDataContainer();
      // Populating values in  AD Data container , Template Data container , User Data container for Mgmt rule
      fcExecuteFormBean.setADData(adData);
      IMgmtListener iMgmtListener = fcExecuteFormBean.getIMgmtListener();
      iMgmtListener.setGuid(FcExecuteFormFlow.getModifiedObjectGuid(objectIndexId));
      iMgmtListener.setDomainName(domainName);
      iMgmtListener.setLoginId(loginId);
      ArrayList fieldLdapNamesArray = iMgmtListener.getMandatoryFields();
      //adding the rule field ldap names to get the values if needed
      FcExecuteFormFlow.addRuleFieldsLdapNames(fcExecuteFormBean, fieldLdapNamesArray);
      FcExecuteFormFlow.addNamingFormatFieldsLdapNames(resultDataContainer, fieldLdapNamesArray);
      fieldLdapNamesArray.addAll(FcExecuteFormFlow.getLDAPNames(templateCategoryId, resultDataContainer));
      Properties basicFieldsvaluesList = new Properties();
      iMgmtListener.removeLyncAttributes(fieldLdapNamesArray);
      // The AD lookup is skipped when no attribute names remain after the Lync attributes are
      // removed.
      if (!fieldLdapNamesArray.isEmpty()) {
        basicFieldsvaluesList = FcExecuteFormFlow.getObjectProperties(iMgmtListener.getGuid(), resultLayoutObj.getDomainName(), loginId, fieldLdapNamesArray, resultDataContainer);
      }
      iMgmtListener.setAuthObject(FcExecuteFormFlow.getAuthObject(request));
      iMgmtListener.fillMandatoryFields(basicFieldsvaluesList);
      Properties lyncAttribValuesList = iMgmtListener.getLyncAttributeValues();
      if (lyncAttribValuesList != null) {
        // Lync attribute values are merged over the basic AD values, replacing any entries with
        // the same key.
        basicFieldsvaluesList.putAll(lyncAttribValuesList);
      }
      iMgmtListener.fillADValues(resultDataContainer, fcExecuteFormBean.getADData(), basicFieldsvaluesList, loginId, true); //true - object is modified
      FcFormDataContainer userDataContainer = getSingleObjUserDataContainer(objectIndexId, templateCategoryId, defaultFormDataContainer, null, domainName, loginId, rb, dpValues);
      fcExecuteFormBean.setUserData(userDataContainer);
      FcExecuteFormFlow.applyTemplate(resultDataContainer, userDataContainer);
      iMgmtHandler.updateFieldsAttributes(resultDataContainer);
      iMgmtHandler.updateFieldValuesToAttributes(resultDataContainer);
      Properties ldapVsValueProps = iMgmtHandler.getLdapVsValues(resultDataContainer, domainDetProp);
      FcExecuteFormFlow.applyNamingFormat(ldapVsValueProps, fcExecuteFormBean.getNamingFormatFields(), resultDataContainer, userDataContainer);
      MgmtRuleFlow.applyMgmtRulesInLayout(layoutId, resultDataContainer, rb, fcExecuteFormBean.getTemplateData(), userDataContainer, fcExecuteFormBean.getADData());
      ArrayList<FcLayoutField> addedCustomFields = FcLayoutUtil.addAdditionalCustomFields(resultLayoutObj, userDataContainer);
      // Custom fields added from the user data are put into the result container. The attribute
      // updates are then run again so these new fields get their attributes too.
      resultDataContainer.put(addedCustomFields);
      iMgmtHandler.updateFieldsAttributes(resultDataContainer);
      iMgmtHandler.updateFieldValuesToAttributes(resultDataContainer);
      JSONObject resultSelectedSubTabDetails = iMgmtHandler.getSelectedSubTabDetails(resultDataContainer, domainDetProp);
      iMgmtHandler.removeUnSelectedSubTabFields(resultDataContainer, resultSelectedSubTabDetails);
      fillDataObject(dataObj, objectIndexId, FcExecuteActionConstants.resultDataId, resultDataContainer, templateCategoryId);
      // updating validation status message
      FcIamApps iamApps = null;
      // IAM apps are taken from the bulk bean in the request when one is present. Otherwise they
      // come from the locally created execute bean, which is never null at this point.
      FcBulkExecuteFormBean fcBulkExecuteFormBean = ClientUtil.getBulkExecuteFormBean(request);
      if (fcBulkExecuteFormBean != null) {
        iamApps = fcBulkExecuteFormBean.getIamApps();
      } else if (fcExecuteFormBean != null) {
        iamApps = fcExecuteFormBean.getIamApps();
      }
      ArrayList<Long> mandatoryList = FcValidation.getConsolidatedMandatoryList(resultLayoutObj.getSelectedIamAppsJsonArray(), iamApps);
      String errorMsg = FcValidation.getValidationStatusMsg(templateCategoryId, resultDataContainer, rb, mandatoryList, iamApps);
      FcLayoutUpdateHandler.updateValidationStatusMsg(objectIndexId, errorMsg);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Builds the result data for one object in bulk creation and adds it to dataObj. When
   * checkAuthorization is set, authorized fields are filled; otherwise only the field attributes
   * are updated.
   */
  public static void generateResultDataForBulk(HttpServletRequest request, Long objectCreationId, Long objectIndexId, Integer objectIndexType, String domainName, Long templateCategoryId, Long loginId, AdventNetResourceBundle rb, Long layoutId, Hashtable dpValues, FcFormDataContainer resultDataContainer, Long actionId, DataObject dataObj, Properties domainDetProp, IMgmtHandler iMgmtHandler, FcFormDataContainer defaultFormDataContainer, FcLayout resultLayoutObj, boolean checkAuthorization, JSONArray selectedIamAppsJsonArray) {
    try {
      FcFormDataContainer userDataContainer = getSingleObjUserDataContainer(objectIndexId, templateCategoryId, defaultFormDataContainer, null, domainName, loginId, rb, dpValues);
      if (checkAuthorization) {
        FcExecuteFormFlow.fillAuthorizedFields(request, resultDataContainer, templateCategoryId, domainName, actionId);
      } else {
        iMgmtHandler.updateFieldsAttributes(resultDataContainer);
      }
      iMgmtHandler.updateFieldsAttributes(userDataContainer);
      iMgmtHandler.updateFieldValuesToAttributes(userDataContainer);
      JSONObject userSelectedSubTabDetails = iMgmtHandler.getSelectedSubTabDetails(userDataContainer, domainDetProp);
      // An explicit selectedIamAppsJsonArray takes precedence; when it is null, the layout's own
      // selection is used.
      fillResultDataObject(dataObj, objectIndexId, templateCategoryId, resultDataContainer, userDataContainer, domainDetProp, userSelectedSubTabDetails, resultLayoutObj, selectedIamAppsJsonArray != null ? selectedIamAppsJsonArray : resultLayoutObj.getSelectedIamAppsJsonArray(), rb, layoutId);
      FcIamApps iamApps = null;
      FcBulkExecuteFormBean fcBulkExecuteFormBean = ClientUtil.getBulkExecuteFormBean(request);
      FcExecuteFormBean fcExecuteFormBean = ClientUtil.getBeanFromRequest(request);
      if (fcBulkExecuteFormBean != null) {
        iamApps = fcBulkExecuteFormBean.getIamApps();
      } else if (fcExecuteFormBean != null) {
        iamApps = fcExecuteFormBean.getIamApps();
      }
      ArrayList<Long> mandatoryList = FcValidation.getConsolidatedMandatoryList(resultLayoutObj.getSelectedIamAppsJsonArray(), iamApps);
      String errorMsg = FcValidation.getValidationStatusMsg(templateCategoryId, resultDataContainer, rb, mandatoryList, iamApps, selectedIamAppsJsonArray);
      FcLayoutUpdateHandler.updateValidationStatusMsg(objectIndexId, errorMsg);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  static boolean debug = false;
  static long gl1 = 0;
  static long gl2 = 0;
  static long gl3 = 0;
  static long gl4 = 0;
  static long gl5 = 0;
  static long gl6 = 0;

  /**
   * Same as the longer overload, passing null for the extra trailing parameter.
   */
  public static void fillResultDataObject(DataObject dataObj, Long objectIndexId, Long templateCategoryId, FcFormDataContainer resultDataContainer, FcFormDataContainer userDataContainer, Properties prop, JSONObject userSelectedSubTabDetails, FcLayout resultLayoutObj, JSONArray selectedIamAppsJsonArray, AdventNetResourceBundle rb, Long layoutId) {
    fillResultDataObject(dataObj, objectIndexId, templateCategoryId, resultDataContainer, userDataContainer, prop, userSelectedSubTabDetails, resultLayoutObj, selectedIamAppsJsonArray, rb, layoutId, null);
  }
}
