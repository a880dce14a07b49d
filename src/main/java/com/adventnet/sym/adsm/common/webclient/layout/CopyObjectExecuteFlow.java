/*
 * Builds a new form data container prefilled from an existing directory object so that the object
 * can be copied. The public entry keeps the fields last saved for the template category, turns
 * them into directory attribute names, adjusts that list, reads the object's values and lets each
 * field's component write into the copy. A second public method turns a container into a JSON
 * preview list. Inner steps print and swallow exceptions, so a failure yields a partly filled or
 * empty container rather than an error.
 */
package com.adventnet.sym.adsm.common.webclient.layout;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.CopyObjectUtil;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

class CopyObjectExecuteFlow {

    private static Logger logger = Logger.getLogger("FcLogger");

    public static FcFormDataContainer getCopyObjectValues(FcFormDataContainer fcFormDataContainer, Boolean isExecutionPage, Long loginId, FcExecuteFormBean fcExecuteFormBean, String objectGUIDToCopy, ADMPAuthObject authObject) {
        FcFormDataContainer copiedADData = new FcFormDataContainer();
        // Only fields last saved for this template category are copied; on the execution page they
        // are further filtered to visible, editable, authorized ones.
        FcFormDataContainer fcToCopyDataContainer = getLastSaveFormDataContainer(fcFormDataContainer, isExecutionPage, fcExecuteFormBean.getTemplateCategoryId(), loginId);
        ArrayList attribList = FcExecuteFormFlow.getLDAPNames(fcExecuteFormBean.getTemplateCategoryId(), fcToCopyDataContainer);
        // Must run before the directory read so that distinguishedName and sAMAccountName are
        // fetched along with the form's attributes.
        removeUnAuthorizedAttributes(attribList);
        Long templateCategoryId = fcExecuteFormBean.getTemplateCategoryId();
        getCopyObjectValues(attribList, fcToCopyDataContainer, copiedADData, templateCategoryId, fcExecuteFormBean.getDomainName(), loginId, objectGUIDToCopy, fcExecuteFormBean.getIsWorkFlowMode(), authObject);
        return copiedADData;
    }

    private static void getCopyObjectValues(ArrayList attribList, FcFormDataContainer fcFormDataContainer, FcFormDataContainer copyDataContainer, Long templateCategoryId, String domainName, Long loginId, String objectGUIDToCopy, boolean isWorkflowMode, ADMPAuthObject authObject) {
        try {
            Properties valuesList = FcExecuteFormFlow.getObjectProperties(objectGUIDToCopy, domainName, loginId, attribList, fcFormDataContainer);
            Properties prop = new Properties();
            prop.put("domainName", domainName);
            prop.put("loginId", loginId);
            if (authObject != null) {
                prop.put("authObj", authObject);
            }
            prop.put("templateCategoryId", templateCategoryId);
            prop.put("isWorkflowMode", isWorkflowMode);
            // removeUnAuthorizedAttributes guarantees distinguishedName is requested whenever
            // pwdLastSet is, so its first value can be used to look up the can't-change-password
            // flag; if the object returned no DN the key is simply left out of prop.
            if (attribList.contains("pwdLastSet")) {
                ArrayList valueList = (ArrayList) valuesList.get("distinguishedName");
                if (valueList != null) {
                    prop.put("cantChangePwdValue", ADHandler.getUserCantChangePwd(domainName, loginId, (String) valueList.get(0)));
                }
            }
            // prop carries the shared context (domain, login, template, workflow mode, optional
            // auth object) that every field component reads while filling the copy.
            fillCopiedValue(fcFormDataContainer, copyDataContainer, valuesList, prop, domainName, loginId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void fillCopiedValue(FcFormDataContainer fcFormDataContainer, FcFormDataContainer copyDataContainer, Properties valuesList, Properties prop, String domainName, Long loginId) {
        try {
            // Set here, before the loop, so every component sees it is in the copy flow.
            prop.put("isCopyExecuteFlow", true);
            Enumeration e = fcFormDataContainer.elements();
            while (e.hasMoreElements()) {
                FcLayoutField fcLayoutField = (FcLayoutField) (e.nextElement());
                // For each field the plain directory fill runs first and the copy-specific
                // adjustment second; both write into copyDataContainer, so the second can override
                // the first.
                fcLayoutField.getIComponent().setValuesFromAD(fcLayoutField, copyDataContainer, valuesList, prop, false);
                fcLayoutField.getIComponent().setCopyObjectValues(fcLayoutField, copyDataContainer, valuesList, prop);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static JSONArray getCopyObjectPreivewPageView(FcFormDataContainer fcFormDataContainer, AdventNetResourceBundle rb) {
        JSONArray fieldsPreviewJsonArray = new JSONArray();
        try {
            Enumeration e = fcFormDataContainer.elements();
            while (e.hasMoreElements()) {
                FcLayoutField fromClientField = (FcLayoutField) e.nextElement();
                Long fieldId = fromClientField.getFieldId();
                String previewVal = fromClientField.getIComponent().getRuleFieldListDisplayValue(rb, false);
                // Fields with an empty display value show "-" in the preview instead of a blank.
                previewVal = previewVal.isEmpty() ? "-" : previewVal;
                JSONObject fieldJsonObj = new JSONObject();
                fieldJsonObj.put("fieldDisplayText", fromClientField.getAttribDisplayText());
                fieldJsonObj.put("previewVal", previewVal);
                fieldJsonObj.put("fieldId", fieldId);
                fieldsPreviewJsonArray.put(fieldJsonObj);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fieldsPreviewJsonArray;
    }

    /**
     * Looks up each last-saved field id in the given form and stores a clone, so the returned
     * container does not hold the caller's field objects; ids missing from the form are skipped.
     */
    private static FcFormDataContainer getLastSaveFormDataContainer(FcFormDataContainer fcFormDataContainer, Boolean isExecutionPage, Long templateCategoryId, Long loginId){
        ArrayList lastSaveFields = CopyObjectUtil.getLastSavedFields(templateCategoryId, loginId);
            FcFormDataContainer fcToCopyDataContainer = new FcFormDataContainer(); 
            for(int i=0; i< lastSaveFields.size(); i++){
                FcLayoutField fcLayoutField = fcFormDataContainer.get(lastSaveFields.get(i));
                // Outside the execution page every found field is kept; on it, a hidden, read-only
                // or unauthorized field is dropped, e.g. a hidden field is skipped even if it was
                // saved.
                if(fcLayoutField != null && (!isExecutionPage || (!fcLayoutField.getIsReadOnly() && !fcLayoutField.getIsHidden() && fcLayoutField.getIsAuthorized()))){
                fcToCopyDataContainer.put(fcLayoutField.getFieldId(), fcLayoutField.clone());
                }
            }
            return fcToCopyDataContainer;
    }
    
    /**
     * Only rewrites the list: the first OUName entry is replaced by distinguishedName, which is
     * also added when pwdLastSet is present, and sAMAccountName is always appended. Example:
     * [OUName, cn] becomes [cn, distinguishedName, sAMAccountName]. No check for existing entries
     * is made, so duplicates can appear.
     */
    private static void removeUnAuthorizedAttributes(ArrayList attributeList){
         if(attributeList.remove("OUName") || attributeList.contains("pwdLastSet")){
                    attributeList.add("distinguishedName");		
         }
        attributeList.add("sAMAccountName");
    }
    
}
