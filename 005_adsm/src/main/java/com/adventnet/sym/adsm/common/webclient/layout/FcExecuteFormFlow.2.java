package com.adventnet.sym.adsm.common.webclient.layout;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.formats.AdvancedFormatUtil;
import com.adventnet.sym.adsm.common.server.formats.FormatUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcDefaultLayout;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutRhsConstants;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutTab;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUpdateHandler;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.layout.IMgmtHandler;
import com.adventnet.sym.adsm.common.server.layout.IMgmtListener;
import com.adventnet.sym.adsm.common.server.layout.LayoutDataProvider;
import com.adventnet.sym.adsm.common.server.layout.component.FcDeliveryRestriction;
import com.adventnet.sym.adsm.common.server.layout.component.FcNamingFormat;
import com.adventnet.sym.adsm.common.server.layout.dataprovider.IDataProvider;
import com.adventnet.sym.adsm.common.server.layout.rule.MgmtRuleConfigurations;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONObject;

public class FcExecuteFormFlow implements FcLayoutRhsConstants {

    private static Logger logg = Logger.getLogger("FcLogger");

    /**
     * Returns a JSON object that maps field id to formatted value, as a string. Ids with no entry
     * in fromClientData are skipped.
     */
    public static String applyNamingFormatForFields(Properties ldapVsValueProps,ArrayList<Long> namingFormatFields,FcFormDataContainer fromClientData,FcFormDataContainer userData){
        Map m=new Hashtable();
        for (Long namingFormatField : namingFormatFields) {

          FcLayoutField fcLayoutField = (FcLayoutField) (fromClientData.get(namingFormatField));
          if(fcLayoutField == null)  continue;
          Long fieldId = fcLayoutField.getFieldId();
          FcNamingFormat fcNamingFormat = (FcNamingFormat) fcLayoutField.getIComponent();
          String attributeLdapName = ((FcAttributes) fcLayoutField.getFcAttributeList().get(0)).getAttribLdapName();
          // The value is regenerated unless the field already holds a user-supplied value (present
          // in userData, visible, writable and authorized). Format ids -1 and -4 are never
          // regenerated.
          if(!(userData.containsKey(fieldId) && !fcLayoutField.getIsHidden() && !fcLayoutField.getIsReadOnly() && fcLayoutField.getIsAuthorized()) && fcNamingFormat.getFormatId().intValue() != -1   && fcNamingFormat.getFormatId().intValue() != -4 ){
            /* If storeValue is selected then this field will be available in userData.In this case formattedValue should not be regenerated */
            String formattedValue = FcExecuteNamingFormat.getFormattedValue(ldapVsValueProps, fcNamingFormat , attributeLdapName);
            fcNamingFormat.setFormattedValue(formattedValue);
            fcNamingFormat.setAttributesToAD(fcLayoutField,true);

            String formattedAttribValue = "";
            // When the format reports an empty value, an empty string is stored instead of
            // attribute 0's value. That keeps a blank result from being used by later formats.
            if (!fcNamingFormat.hasEmptyValue())  formattedAttribValue = (String) ((FcAttributes) fcLayoutField.getFcAttributeList().get(0)).getAttribValue();
            // Writing the result back into ldapVsValueProps lets naming fields later in the list
            // use this field's output. The order of namingFormatFields therefore matters.
            ldapVsValueProps.setProperty(((FcAttributes) fcLayoutField.getFcAttributeList().get(0)).getAttribLdapName(), formattedAttribValue );
            if( fcLayoutField.getFcAttributeList().size() > 1 ){
              ldapVsValueProps.setProperty( ((FcAttributes) fcLayoutField.getFcAttributeList().get(1)).getAttribLdapName(),formattedValue );
            }

            // sAMAccountName is also published under "logonName", so formats that use either name
            // see the new value.
            if(((FcAttributes) fcLayoutField.getFcAttributeList().get(0)).getAttribLdapName().equalsIgnoreCase("sAMAccountName")){
                ldapVsValueProps.setProperty("logonName", formattedAttribValue);
            }

          }
          // Skipped fields are still reported, with the formatted value they already had.
          m.put(fcLayoutField.getFieldId(), fcNamingFormat.getFormattedValue());
        }
        JSONObject jsonObject = new JSONObject(m);
        logg.log(Level.INFO,"After applying Naming Format Json string: "+jsonObject.toString());
        return jsonObject.toString();
      }
    
    /**
     * Returns one Hashtable per changed attribute, holding "attr" and "value". The list is empty
     * when nothing changed.
     */
    public static ArrayList<Hashtable> applyNamingFormatAndUpdateFcAttributes(Properties ldapVsValueProps,
            ArrayList<Long> namingFormatFields, FcFormDataContainer fromClientData,
            FcFormDataContainer userData) {
        ArrayList<Hashtable> updatedFcAttributes = new ArrayList<Hashtable>();
        for (Long namingFormatField : namingFormatFields) {

            FcLayoutField fcLayoutField = (FcLayoutField) (fromClientData.get(namingFormatField));
            // No null check here: every id in namingFormatFields must exist in fromClientData.
            Long fieldId = fcLayoutField.getFieldId();
            FcNamingFormat fcNamingFormat = (FcNamingFormat) fcLayoutField.getIComponent();
            String oldFormattedValue = fcNamingFormat.getFormattedValue();
            String attributeLdapName = ((FcAttributes) fcLayoutField.getFcAttributeList().get(0)).getAttribLdapName();
            if(!userData.containsKey(fieldId) && fcNamingFormat.getFormatId().intValue() != -1   && fcLayoutField.getIsAvailableInTemplate() ){
                /* If storeValue is selected then this field will be available in userData.In this case formattedValue should not be regenerated */
                String formattedValue = FcExecuteNamingFormat.getFormattedValue(ldapVsValueProps, fcNamingFormat , attributeLdapName);
                // Nothing is updated when the new value is empty or differs from the current one
                // only in case.
                if(!formattedValue.isEmpty()  && !oldFormattedValue.equalsIgnoreCase(formattedValue)){
                    // The attributes are filled from the new value, and then the old formatted
                    // value is put back. The component keeps its previous display value while the
                    // attributes carry the new one.
                    String existingFormatValue = fcNamingFormat.getFormattedValue();
                    fcNamingFormat.setFormattedValue(formattedValue);
                    fcNamingFormat.setAttributesToAD(fcLayoutField,false);
                    fcNamingFormat.setFormattedValue(existingFormatValue);
                    ArrayList<FcAttributes> fcAttributeList = fcLayoutField.getFcAttributeList();
                    for(FcAttributes fcAttribute : fcAttributeList){
                        ldapVsValueProps.setProperty(fcAttribute.getAttribLdapName(), fcAttribute.getAttribValue().toString());
                        // upn is pushed into ldapVsValueProps but left out of the returned list.
                        if(!fcAttribute.getAttribLdapName().equalsIgnoreCase("upn")){
                            Hashtable hash = new Hashtable();
                            hash.put("attr",fcAttribute);
                            hash.put("value",fcAttribute.getAttribValue());
                            updatedFcAttributes.add(hash);
                        }                                                    
                    }
                }
            }
        }
        return updatedFcAttributes;
    }
    
    
    public static ArrayList<Long> getFormatParticipatingFields(Long templateCategoryId,FcFormDataContainer toClientData,ArrayList<Long> namingFormatFields){      
       // The handler must update field attributes in toClientData before the fields are matched by
       // LDAP name. A null handler, returned when getMgmtHandlerInstance fails, throws
       // NullPointerException here.
       IMgmtHandler iMgmtHandler = FcExecuteFormFlow.getMgmtHandlerInstance(templateCategoryId);
       iMgmtHandler.updateFieldsAttributes(toClientData);
       ArrayList<Long> formatParticipatingFields = new ArrayList();
       for (Long namingFormatField : namingFormatFields) {
          // Every id in namingFormatFields must exist in toClientData. Unlike
          // applyNamingFormatForFields, this loop has no null guard.
          FcLayoutField fcLayoutField = (FcLayoutField) (toClientData.get(namingFormatField));
          FcNamingFormat fcNamingFormat = (FcNamingFormat) fcLayoutField.getIComponent();
          Long formatId = fcNamingFormat.getFormatId();
          String formatType = AdvancedFormatUtil.getFormatType(formatId);
          ArrayList<String> formatList = new ArrayList<String>();
          if(formatType.equalsIgnoreCase("ADVANCED")){
              formatList = FormatUtil.getAllFormatsForId(formatId);
          }else{
              formatList.add(fcNamingFormat.getFormatValue());
          }
          for (String format :formatList) {
            logg.log(Level.INFO, "Format Value "+ format +" for finding the Participating naming format fields");
            int prevIndex=0;
            int index = format.indexOf("%");
            int length = format.length();
            StringBuffer value = new StringBuffer();
            // Each %ldapName% token in the format names a participating field
            while (index != -1) {
              // Both ends of a %name% token are located before anything is consumed; text before
              // the first % is handled as the literal part of the format.
              int nextIndex = format.indexOf("%",index+1);
              String prevStr = format.substring(prevIndex, index);
              prevStr = prevStr.replaceAll("\"", "");
              // Literal text that is exactly [L] or [U] is dropped, and double quotes are stripped
              // from all literal text. The collected value is built here but never read later in
              // this method.
              if(!( prevStr.equals("[L]") || prevStr.equals("[U]") )){
                value.append(prevStr);
              }
              if (nextIndex != -1) {
                String ldapName= format.substring(index+1, nextIndex);
                Long matchingFieldId = FcFormatClientUtil.getMathcingField(ldapName, toClientData);
                if (matchingFieldId != null && !formatParticipatingFields.contains(matchingFieldId)) {
                    formatParticipatingFields.add(matchingFieldId);
                    logg.log(Level.INFO, "Matching Field Id "+ matchingFieldId);
                }
                logg.log(Level.INFO, "Participated ldap name "+ ldapName);
                // For a format such as "%givenName%.%sn%" the first pass reads givenName and
                // resumes at index 11, so the "." is taken as literal text before sn.
                prevIndex = nextIndex+1;
                index = format.indexOf("%", nextIndex+1);
              }else{
                // An unmatched trailing % ends the loop, because index takes the value -1. Any
                // text after it is never read.
                prevIndex = index;
                index = nextIndex;
              }
            }
          }
          // Advanced formats can involve LDAP attributes that do not appear as %name% tokens in
          // the format strings. Those attributes are added here, with the same duplicate check.
          if(formatType.equalsIgnoreCase("ADVANCED")){
            ArrayList<String> involvedLDAPValues = FcExecuteNamingFormat.getInvolvedLDAPAttributes(formatId);
            for (String ldapName : involvedLDAPValues) {
                Long matchingFieldId = FcFormatClientUtil.getMathcingField(ldapName, toClientData);
                if(matchingFieldId != null && !formatParticipatingFields.contains(matchingFieldId)){
                    formatParticipatingFields.add(matchingFieldId);
                }
            }
          }
      }
      return formatParticipatingFields;
    }

    public static void setDomainSpecificFieldValues(FcFormDataContainer fcFormDataContainer, String domainName,AdventNetResourceBundle rb, Long loginId, Long templateCategoryId) {
        setDomainSpecificFieldValues(FcLayoutUtil.getDPValues(loginId, domainName,rb), fcFormDataContainer, domainName, rb, loginId, templateCategoryId);
    }

    public static void setDomainSpecificFieldValues(Hashtable dpValues, FcFormDataContainer fcFormDataContainer, String domainName,AdventNetResourceBundle rb, Long loginId,Long templateCategoryId) {
        try {
            // A null or empty dpValues is filled from getDPValues. An empty table is filled in
            // place, so the caller's map receives the values too.
            if (dpValues == null){
                dpValues = FcLayoutUtil.getDPValues(loginId, domainName,rb);
            }
            if (dpValues != null && dpValues.isEmpty()){
                dpValues.putAll(FcLayoutUtil.getDPValues(loginId, domainName,rb));
            }
            // templateCategoryId is added so that every data provider can read it from dpValues.
            dpValues.put("templateCategoryId", templateCategoryId);
            
            Enumeration<FcLayoutField> e = fcFormDataContainer.elements();
            while (e.hasMoreElements()) {
                FcLayoutField fcField = (FcLayoutField) e.nextElement();
                if(fcField.getIsDomainSpecificField()){
                    String providerClassName = fcField.getDomainSpecificDataProviderClassName();
                    // Each domain-specific field names its own provider class. A new provider
                    // instance is created for every such field.
                    Class domainSpecificDataProviderClass = Class.forName(providerClassName);
                    IDataProvider iDataProvider = (IDataProvider)domainSpecificDataProviderClass.newInstance();
                    Long componentId = fcField.getComponentId();
                    /*Resource policy and delivery restriction fields get no default value here*/
                    if(!FcDeliveryRestriction.isRoomOrEquipMailboxResourcePolicyField(fcField.getFieldId()) 
                      && (!FcDeliveryRestriction.isUserExchangeDeliveryRestrictionsFields(fcField.getFieldId())) ){
                        iDataProvider.setDefaultValue(dpValues, fcField.getIComponent(), componentId.intValue(), domainName,rb,loginId);
                    }
                }
            }
        } catch (Exception e) {
            logg.log(Level.INFO, "Error occurred while setting Domain Specific Values");
            e.printStackTrace();
        }
    }

    /**
     * The new field id is one more than the current highest custom field id. The first id is
     * minCustomFieldId.
     */
    public static void addCustomField(Long templateCategoryId,Integer attributeId,Long customAttribId,String displayName,String greyText,Long componentId,ArrayList<Long> supportedComponents, String dataType) throws Exception{
        Long maxCustomFieldId = FcLayoutViewHandler.getMaxCustomFieldId();
        if(maxCustomFieldId==null){
            maxCustomFieldId = FcExecuteActionConstants.minCustomFieldId-1L;
        }
        // The id is read and then used without a lock, so two concurrent adds could compute the
        // same id.
        Long newCustomFieldId = maxCustomFieldId+1L;
        DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
        Long fieldGroupId = FcLayoutUtil.getLHScustomFieldGroupId(templateCategoryId);

        // Every mapping is staged in one DataObject and persisted by the single add below.
        FcLayoutUpdateHandler.saveCustomFieldInProductData(newCustomFieldId,componentId,displayName,fieldGroupId,dataType,dataObj);
        FcLayoutUpdateHandler.addCustomToAttributeMapping(templateCategoryId,attributeId,customAttribId,newCustomFieldId,dataObj);
        FcLayoutUpdateHandler.mapFieldToAttribute(newCustomFieldId,attributeId,dataObj);
        FcLayoutUpdateHandler.mapFieldToTemplateCategoryId(newCustomFieldId,templateCategoryId,dataObj);
        FcLayoutUpdateHandler.mapFieldToComponents(newCustomFieldId,supportedComponents, dataObj);
        FcLayoutUpdateHandler.mapFieldToDialogMenus(newCustomFieldId,supportedComponents,dataObj);
        FcLayoutUpdateHandler.addCustomFieldInDefaultLayout(templateCategoryId,newCustomFieldId,componentId,displayName,greyText,dataType,dataObj);
        FcLayoutUpdateHandler.addCustomFieldToModificationRules(templateCategoryId,newCustomFieldId,dataObj,dataType);
        
        CommonUtil.getPersistence().add(dataObj);

        // The layout and the rules are reloaded after persisting, so their caches pick up the new
        // field. The handler then rebuilds its field-to-attribute mapping.
        FcDefaultLayout.getInstance().reLoad(templateCategoryId);
        MgmtRuleConfigurations.getInstance().reLoad();
        
        IMgmtHandler iMgmtHandler = getMgmtHandlerInstance(templateCategoryId);
        iMgmtHandler.initDataObjForFieldsToAttributes();
    }

    public static void updateCustomFieldName(Long templateCategoryId,Long customAttributeId,String displayName) throws Exception {
        // The field is found through the custom-attribute mapping. The result must contain
        // FIELD_ID.
        HashMap map = FcLayoutViewHandler.getDetailsInCustomToAttribMapping(templateCategoryId,customAttributeId,null,null);
        Long fieldId = (Long)map.get("FIELD_ID");

        FcLayoutUpdateHandler.updateFieldNameInProductData(fieldId,displayName);
        FcLayoutUpdateHandler.updateFieldNameInConfiguredData(fieldId,displayName);

        FcDefaultLayout.getInstance().reLoad(templateCategoryId);
        MgmtRuleConfigurations.getInstance().reLoad();
    }

    public static void deleteCustomField(Long templateCategoryId, Long fieldId) throws Exception {
        // Product data, all layouts and rule details are removed before the caches are reloaded.
        FcLayoutUpdateHandler.deleteCustomFieldInProductData(fieldId);
        FcLayoutUpdateHandler.deleteCustomFieldInAllLayout(fieldId);
        FcLayoutUpdateHandler.deleteCustomFieldInRulesDetails(fieldId);

        FcDefaultLayout.getInstance().reLoad(templateCategoryId);
        MgmtRuleConfigurations.getInstance().reLoad();
        IMgmtHandler iMgmtHandler = getMgmtHandlerInstance(templateCategoryId);
        iMgmtHandler.initDataObjForFieldsToAttributes();
    }

    /**
     * The class is read from the template category details. Bulk-modification categories use
     * getInstance(Long), which gives each category its own instance; others use the no-argument
     * getInstance(). Returns null on any failure.
     */
    public static IMgmtHandler getMgmtHandlerInstance(Long templateCategoryId) {    
        IMgmtHandler iMgmtHandler = null;
        try{
            Properties prop = FcLayoutViewHandler.getTemplateCategoryDetails(templateCategoryId);
            String className = (String) prop.get("MGMT_HANDLER_CLASS_NAME");
            // Unboxing throws when IS_BULK_MODIFICATION is missing. The exception is caught below,
            // and null is returned.
            boolean isBulkModification = (Boolean) prop.get("IS_BULK_MODIFICATION");
            Class mgmtHandlerClass = Class.forName(className);
            if( isBulkModification ){
                Class[] cArg = new Class[1];
                cArg[0] = Long.class;
                Method fn = mgmtHandlerClass.getMethod("getInstance",cArg);
                iMgmtHandler = (IMgmtHandler)fn.invoke(null,templateCategoryId);
            }else{                
                Method fn = mgmtHandlerClass.getMethod("getInstance");
                iMgmtHandler = (IMgmtHandler)fn.invoke(null);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return iMgmtHandler;
    }

    /**
     * Returns null if the class cannot be loaded or instantiated.
     */
    public static LayoutDataProvider getLayoutDataProviderInstance(boolean isWorkflow) {  
        LayoutDataProvider layoutDataProvider = null;
        try{
            String className = "com.adventnet.sym.adsm.common.webclient.layout.FcADMgmtDataProvider";
            if(isWorkflow){
               className = "com.adventnet.sym.adsm.common.webclient.workflow.FcWorkflowDataProvider";
            }
            Class handlerClass = Class.forName(className);
            layoutDataProvider = (LayoutDataProvider)handlerClass.newInstance();
        }catch(Exception e){
            e.printStackTrace();
        }
        return layoutDataProvider;
    }

    public static void getADValues(FcLayoutTab fcRhsLayoutTab, Long loginId,FcExecuteFormBean fcExecuteFormBean ){
        getADValues(fcRhsLayoutTab, loginId, fcExecuteFormBean,null);
    }
    
    /**
     * request may be null. In that case copy-object merging is skipped, and getAuthObject receives
     * null.
     */
    public static void getADValues(FcLayoutTab fcRhsLayoutTab, Long loginId,FcExecuteFormBean fcExecuteFormBean ,HttpServletRequest request) {	
        FcFormDataContainer fcFormDataContainer = new FcFormDataContainer();
        fcFormDataContainer.init(fcRhsLayoutTab);

        IMgmtListener iMgmtListener = fcExecuteFormBean.getIMgmtListener();
        iMgmtListener.setAuthObject(FcExecuteFormFlow.getAuthObject(request));
        iMgmtListener.getADValues(
            fcExecuteFormBean.getTemplateCategoryId(), fcFormDataContainer,
            fcExecuteFormBean.getADData(), loginId);
        
        boolean restrictFieldsForEdit = true;
        /*
         * Fields stay editable on the first sub tab of user and group modification.
         */
        if( (fcExecuteFormBean.getTemplateCategoryId().compareTo(FcExecuteActionConstants.groupModificationTemplateCategoryId) == 0 
           || fcExecuteFormBean.getTemplateCategoryId().compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId) == 0 )
           && iMgmtListener.getSelectedSubTab() == 0){
            restrictFieldsForEdit = false;
        }

        if(restrictFieldsForEdit){
            // Restrictions are applied before applyTemplate, so template values are laid over the
            // restricted fields.
            iMgmtListener.restrictFieldsFromEditing(fcFormDataContainer);
        }
        
        FcExecuteFormFlow.applyTemplate(fcFormDataContainer, fcExecuteFormBean.getUserData());

        if (fcExecuteFormBean.getIsBulkModifyUsingTemplate()) {
            Enumeration<FcLayoutField> e1 = fcFormDataContainer.elements();
            FcFormDataContainer userDataContainer = fcExecuteFormBean.getUserData();
            FcFormDataContainer adData = fcExecuteFormBean.getADData();
            while (e1.hasMoreElements()) {
                FcLayoutField fcLayoutField = (FcLayoutField) e1.nextElement();
                // In bulk template modification, multi-value fields that exist both in the
                // template and in AD are merged, so the AD values are kept rather than replaced.
                if (userDataContainer.get(fcLayoutField.getFieldId()) != null && adData.get(fcLayoutField.getFieldId()) != null && multiValueComponentsList.contains(fcLayoutField.getComponentId())) {
                    fcLayoutField.getIComponent().mergeADValues(
                        (FcLayoutField) adData.get(fcLayoutField.getFieldId()),
                        (FcLayoutField) userDataContainer.get(fcLayoutField.getFieldId()), null);
                }
            }
        }else {
            boolean isCopyObjectApplied = false, isAppendGroup = false;
            if (request != null && request.getParameter("isCopyObjectApplied") != null) {
                isCopyObjectApplied = Boolean.parseBoolean(request.getParameter("isCopyObjectApplied"));
            }
            if (request != null && request.getParameter("isAppendGroup") != null) {
                isAppendGroup = Boolean.parseBoolean(request.getParameter("isAppendGroup"));
            }
            // When a copied object is appended to groups, component 62 fields merge the AD values
            // into the copied values.
            if (isCopyObjectApplied && isAppendGroup) {
                FcFormDataContainer adData = fcExecuteFormBean.getADData();
                Enumeration<FcLayoutField> e = fcFormDataContainer.elements();
                while (e.hasMoreElements()) {
                    FcLayoutField fcLayoutField = (FcLayoutField) e.nextElement();
                    if (fcLayoutField.getComponentId().intValue() == 62) {
                        // adData may not contain this field, in which case mergeADValues receives
                        // null.
                        fcLayoutField.getIComponent().mergeADValues((FcLayoutField) adData.get(fcLayoutField.getFieldId()));
                    }
                }
            }
            fcExecuteFormBean.getADData();
        }
        fcExecuteFormBean.getToClientData();
        // The form result is copied into the bean's toClientData last, after the template and the
        // merges have been applied.
        FcExecuteFormFlow.updateToClientData(fcFormDataContainer, fcExecuteFormBean.getToClientData());
        
        return;
    }

    public static Long getActionIdForAdditionalCustomField(Long templateCategoryId){
        String columnName = "";
        boolean isModifyObjectCategory = FcLayoutUtil.isModifyObjectCategory(templateCategoryId);
        if(isModifyObjectCategory){
            columnName = "MODIFY_ID" ;
        }else{
            columnName = "ACTION_ID";
        }

        // Modify categories are looked up by MODIFY_ID. All other categories use ACTION_ID.
        Long actionId = FcLayoutViewHandler.getActionIdForAdditionalCustomField(templateCategoryId,columnName);
        return actionId;
    }

    public static void addRuleFieldsLdapNames(FcExecuteFormBean fcExecuteFormBean,ArrayList ldapNamesArray) {
        ArrayList ruleConditionFieldsArray = FcLayoutViewHandler.getLDAPNames(fcExecuteFormBean.getMgmtRuleConditionFields());
        ArrayList ruleResultFieldsArray = FcLayoutViewHandler.getLDAPNames(fcExecuteFormBean.getMgmtRuleResultFields());

        // The lists are appended to the caller's list, so duplicates are not removed.
        ldapNamesArray.addAll(ruleConditionFieldsArray);
        ldapNamesArray.addAll(ruleResultFieldsArray);

        return ;
    }

    public static void addNamingFormatFieldsLdapNames(FcFormDataContainer fcFormDataContainer,ArrayList ldapNamesArray) {
        ArrayList namingFormatFieldsLdapNamesArray = FcFormatClientUtil.getNamingFormatLdapNames(fcFormDataContainer);
        ldapNamesArray.addAll(namingFormatFieldsLdapNamesArray);
        return ;
    }
}
