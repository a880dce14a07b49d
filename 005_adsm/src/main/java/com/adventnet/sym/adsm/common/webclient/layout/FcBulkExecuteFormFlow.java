package com.adventnet.sym.adsm.common.webclient.layout;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcIamApps;
import com.adventnet.sym.adsm.common.server.layout.FcLayout;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutAuth;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutBulkViewHandler;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutRhsConstants;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutSubTab;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutSubTabGroup;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutTab;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUpdateHandler;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.layout.FcValidation;
import com.adventnet.sym.adsm.common.server.layout.IMgmtHandler;
import com.adventnet.sym.adsm.common.server.layout.component.FcSelectContainer;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONArray;
import org.json.JSONObject;

public class FcBulkExecuteFormFlow implements FcLayoutRhsConstants {

    private static Logger logg = Logger.getLogger("FcLogger");
    private static Logger mgmtLog = Logger.getLogger("ADMangLogger");

    public static int chunk = 1000;
    public static String[] mandatoryColumnNames = new String[]{"DISTINGUISHED_NAME", "USER_ACCOUNT_CONTROL", "PASSWORD_LAST_SET", "EXCH_VERSION", "LEGACY_EXCHANGE_DN", "IS_LYNC_ENABLED", "LYNC_SERVER"};
    public static String[] mandatoryLdapNames = new String[]{"distinguishedName", "userAccountControl", "pwdLastSet", "msExchVersion", "legacyExchangeDN", "msRTCSIP-UserEnabled", "msRTCSIP-PrimaryHomeServer"};
    public static String[] checkboxAttributesArray = new String[]{"deliverandredirect", "msexchrequireauthtosendto", "mdbusedefaults", "msexchhidefromaddresslists", "tsallowlogon"};
    public static String[] mgmtSearchCritLdapNames = new String[]{"sAMAccountName", "name", "employeeID", "userPrincipalName", "distinguishedName", "objectGUID", "mail", "cn", "displayName"};
    public static ArrayList<String> checkboxAttributesList = new ArrayList<String>(Arrays.asList(checkboxAttributesArray));

    /**
     * Stores one column value for an object index, skipping the write when the trimmed value
     * equals the stored result-data value. Errors are printed and never reach the caller.
     */
    public static void updateField(Long templateCategoryId, Long objectIndexId, Integer objectIndexType, String columnName, String value) {
        try {
            String oldValue = "";

            /* Skip spaces in beginning and at end */
            value = value.trim();

            String singleValueTableName = FcLayoutUtil.getSingleValueTableName(templateCategoryId);

            // These three columns live in the Exchange Online table and OU_NAME in the
            // select-container table, not in the category's own single-value table, so the table
            // is switched before the query is built.
            if (columnName.equalsIgnoreCase("ALIAS") || columnName.equalsIgnoreCase("USER_PRINCIPAL_NAME") || columnName.equalsIgnoreCase("O365_SIMPLE_DISPLAY_NAME")) {
                singleValueTableName = "FcBulkExchOnlineSingleVals";
            } else if (columnName.equalsIgnoreCase("OU_NAME")) {
                singleValueTableName = "FcBulkUserSelectContainerVals";
            }
            Criteria crit = new Criteria(Column.getColumn(singleValueTableName, "OBJECT_INDEX_ID"), objectIndexId, QueryConstants.EQUAL);
            // The IN on both the result-data type and the requested type fetches both rows in one
            // query: the first supplies the old value, the second is the row to update.
            crit = crit.and(new Criteria(Column.getColumn(singleValueTableName, "OBJECT_INDEX_TYPE"), new Integer[]{FcExecuteActionConstants.resultDataId, objectIndexType}, QueryConstants.IN));
            // Getting old value
            DataObject dataObject = CommonUtil.getPersistence().get(singleValueTableName, crit);
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getRow(singleValueTableName, new Criteria(Column.getColumn(singleValueTableName, "OBJECT_INDEX_TYPE"), FcExecuteActionConstants.resultDataId, QueryConstants.EQUAL));
                if (row != null) {
                    oldValue = (String) row.get(columnName);
                }
            }
            // A missing row, or no row with the result-data type, leaves oldValue as "", so a
            // blank input is treated as unchanged and never writes a row. The comparison is
            // against the result-data row while the write below targets the row of the given
            // objectIndexType.
            if(value.equals(oldValue)) {
                //No need to update if value is same
                return;
            }
            // The same DataObject from the lookup is reused, so an existing row of the requested
            // type is updated in place; otherwise a fresh row keyed by objectIndexId and
            // objectIndexType is added.
            Row row = dataObject.getRow(singleValueTableName, new Criteria(Column.getColumn(singleValueTableName, "OBJECT_INDEX_TYPE"), objectIndexType, QueryConstants.EQUAL));
            if (row != null) {
                row.set(columnName, value);
                dataObject.updateRow(row);
                CommonUtil.getPersistence().update(dataObject);
            } else {
                DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
                row = new Row(singleValueTableName);
                row.set("OBJECT_INDEX_ID", objectIndexId);
                row.set("OBJECT_INDEX_TYPE", objectIndexType);
                row.set(columnName, value);
                dataObj.addRow(row);
                CommonUtil.getPersistence().add(dataObj);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void fillFieldAuditDataObject(DataObject dataObj, Long objectIndexId, Long objectIndexType, FcFormDataContainer fcFormDataContainer, Long templateCategoryId) {
        try {
            Enumeration<FcLayoutField> e = fcFormDataContainer.elements();
            while (e.hasMoreElements()) {
                FcLayoutField field = e.nextElement();
                long l = System.currentTimeMillis();
                long l1 = System.currentTimeMillis() - l;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the "OUName" attribute can be authorized here; any other ldapName always returns false.
     */
    public static boolean checkAuthorization(String ldapName, String attribValue, FcBulkExecuteFormBean fcBulkExecuteFormBean, Long loginId, HashMap ouAndExcludeMap) {
        boolean isAuthroized = false;
        if (ldapName.equalsIgnoreCase("OUName")) {
            ArrayList<String> ouList;
            ouList = HDTDomainHandler.getAuthorizedOUList(fcBulkExecuteFormBean.getDomainName(), loginId, fcBulkExecuteFormBean.getIsWorkFlowMode());
            String defaultDomainNamingContext = DomainUtil.getDefaultNamingContext(fcBulkExecuteFormBean.getDomainName());
            if (ouList != null && ouList.size() != 0) {
                // Choosing the domain root itself is allowed only in workflow mode; outside it the
                // result stays false.
                if (defaultDomainNamingContext.equalsIgnoreCase(attribValue)) {
                    //In Work Flow Mode, if Authorized domain[i.e. defaultDomainNamingContext] is selected in selectbox then it should be allowed
                    if (fcBulkExecuteFormBean.getIsWorkFlowMode()) {
                        isAuthroized = true;
                    }
                } else {
                    // A non-empty OU/exclude map takes precedence over the plain OU list check.
                    if (ouAndExcludeMap != null && !ouAndExcludeMap.isEmpty()) {
                        isAuthroized = HelpdeskUtil.isAuthorizedObject(attribValue, ouAndExcludeMap, true);
                    } else {
                        isAuthroized = FcLayoutAuth.isAuthorizedOU(attribValue, ouList, defaultDomainNamingContext);
                    }
                }
            } else {
                // With no OU restrictions for this login, every OU value is authorized.
                isAuthroized = true;
            }
        }
        return isAuthroized;
    }

    /**
     * Collects the sub tab types marked default-selected, looking only inside option sub tab
     * groups; types are added in tab, group, sub tab order and may repeat.
     */
    public static ArrayList<String> getSelectedSubTabs(FcLayout fromClientLayout) {
        ArrayList<String> selectedSubTabs = new ArrayList<String>();
        ArrayList<FcLayoutTab> fcLayoutTabList = fromClientLayout.getFcLayoutTabList();

        for (int i = 0; i < fcLayoutTabList.size(); i++) {
            FcLayoutTab fcLayoutTab = fcLayoutTabList.get(i);

            /* Traversing through each sub tab groups */
            ArrayList<FcLayoutSubTabGroup> fcLayoutSubTabGroupList = fcLayoutTab.getFcLayoutSubTabGroupList();
            for (int j = 0; j < fcLayoutSubTabGroupList.size(); j++) {
                FcLayoutSubTabGroup fcLayoutSubTabGroup = fcLayoutSubTabGroupList.get(j);
                Boolean isOptionTab = fcLayoutSubTabGroup.getIsOptionTab();

                /* If the sub tab group is option tab, then it should be visible on LHS */
                if (isOptionTab) {
                    ArrayList<FcLayoutSubTab> fcLayoutSubTabList = fcLayoutSubTabGroup.getFcLayoutSubTabList();

                    /* Checking for default selected sub tab */
                    for (int k = 0; k < fcLayoutSubTabList.size(); k++) {
                        FcLayoutSubTab fromClientSubTab = (FcLayoutSubTab) fcLayoutSubTabList.get(k);
                        boolean fromClientIsSelected = fromClientSubTab.getIsDefaultSelectedSubTab();

                        if (fromClientIsSelected) {
                            selectedSubTabs.add(fromClientSubTab.getSubTabType());
                        }
                    }//end of FcLayoutSubTab traversing
                }
            }// end of FcLayoutSubTabGroup traversing
        }//end of FcLayoutTab traversing

        return selectedSubTabs;
    }


    /**
     * Saves user data and derived result data for one bulk object and stores its validation
     * message. Returns false on any exception, after printing it; rows already persisted before
     * the failure stay.
     */
    public static boolean saveSingleObjectDetails(Long objectCreationId, Long objectIndexId, Long layoutId, FcFormDataContainer userDataContainer, FcFormDataContainer resultDataContainer, Long templateCategoryId, AdventNetResourceBundle rb, String domainName, ArrayList<FcLayoutField> removedFields, JSONObject userSelectedSubTabDetails, ArrayList<String> selectedSubTabs, JSONArray selectedIamAppsJsonArray, FcIamApps fcIamApps, Properties auditProp, FcBulkExecuteFormBean fcBulkExecuteFormBean) {
        try {
            Properties oldDataForAudit = null;
            DataObject dataObj = FcExecuteFormFlow.getSingleObjectDetailsFromDB(objectIndexId, FcExecuteActionConstants.userDataId, templateCategoryId);
            if (auditProp != null) {
                FcFormDataContainer user1 = null;
                // Old values are read before any row is changed, so the workflow audit can compare
                // against the state before this save.
                oldDataForAudit = getWFAuditDataContainers(objectIndexId, templateCategoryId, dataObj, auditProp, domainName, rb);
            }
            IMgmtHandler iMgmtHandler = FcExecuteFormFlow.getMgmtHandlerInstance(templateCategoryId);
            // -1 marks a new object: a FcBulkObjectIndexDetails row is added and
            // fillGeneratedValues assigns its OBJECT_INDEX_ID, which every following row must use.
            if (objectIndexId.longValue() == -1L) {
                Row objectIndexIdRow = new Row("FcBulkObjectIndexDetails");
                objectIndexIdRow.set("OBJECT_CREATION_ID", objectCreationId);
                objectIndexIdRow.set("LAYOUT_ID", layoutId);
                dataObj.addRow(objectIndexIdRow);
                DataAccess.fillGeneratedValues(dataObj);
                objectIndexId = (Long) objectIndexIdRow.get("OBJECT_INDEX_ID");
            } else {
                //Removing result data object index details if already present
                deleteObjectIndexDetails(new Long[]{objectIndexId}, new Integer[]{FcExecuteActionConstants.resultDataId}, templateCategoryId);
            }

            iMgmtHandler.updateFieldsAttributes(userDataContainer);
            iMgmtHandler.updateFieldValuesToAttributes(userDataContainer);
            FcLayoutBulkViewHandler.addSelectedIamAppsRow(dataObj, objectIndexId, FcExecuteActionConstants.userDataId, selectedIamAppsJsonArray, templateCategoryId);

            fillDataObject(dataObj, objectIndexId, FcExecuteActionConstants.userDataId, userDataContainer, templateCategoryId);
            updateDataObjectForRemovedFields(dataObj, objectIndexId, FcExecuteActionConstants.userDataId, removedFields, templateCategoryId);
            updateDataObjectForSubTabs(dataObj, objectIndexId, FcExecuteActionConstants.userDataId, selectedSubTabs, templateCategoryId);

            Properties prop = new Properties();
            prop.put("domainName", domainName);
            prop.put("domainDNSName", DomainHandler.getDomainDNSName(domainName));
            // In management modification, when the result data has no fields that decide the
            // Exchange sub tab, the selected sub tabs decide it; "mailbox" wins over "mailEnabled"
            // and exactly one flag is set true.
            if (fcBulkExecuteFormBean.getIsMgmtModification() && !isExchSubTabDecidingFieldsPresent(resultDataContainer)) {
                if (selectedSubTabs.contains("mailbox")) {
                    prop.put("isMailboxEnabledInAD", true);
                    prop.put("isMailEnabledInAD", false);
                } else if (selectedSubTabs.contains("mailEnabled")) {
                    prop.put("isMailEnabledInAD", true);
                    prop.put("isMailboxEnabledInAD", false);
                }
            }
            // Only for creating shared mailboxes: trims result fields depending on whether a
            // mailbox value was entered.
            if ((!fcBulkExecuteFormBean.getIsMgmtModification()) && (templateCategoryId.compareTo(FcExecuteActionConstants.sharedMailboxCreationTemplateCategoryId) == 0)) {
                removeUnselectedMailboxDetails(resultDataContainer,userDataContainer);
            }
            fillResultDataObject(dataObj, objectIndexId, templateCategoryId, resultDataContainer, userDataContainer, prop, userSelectedSubTabDetails, null, selectedIamAppsJsonArray, rb, layoutId, fcIamApps, true);

            if (auditProp != null) {
                String changedOUDN = null;
                Long wfActionId = WorkFlowUtil.getRequestActionId((Long) auditProp.get("taskDetailsId"));
                Boolean isRuleAvailable = (Boolean) FcLayoutViewHandler.getTemplateCategoryDetails(templateCategoryId).get("IS_RULE_AVAILABLE");
                // Unboxing throws if IS_RULE_AVAILABLE is null. The OU change is tracked for every
                // workflow action except bulk user creation.
                if (isRuleAvailable && (wfActionId != null) && !wfActionId.equals(WorkFlowUtil.CREATE_BULK_USER_ACTION_ID)) {
                    // Component ids of the select container components
                    ArrayList<Integer> selectContainerComponentId = new ArrayList(Arrays.asList(new Integer[]{Integer.valueOf(7), Integer.valueOf(67)}));
                    Hashtable compnentIdVsFieldId = FcLayoutViewHandler.getFieldIdsFromComponentIds(templateCategoryId, selectContainerComponentId);
                    // Only the first field id returned by the enumeration is used; an empty table
                    // throws NoSuchElementException.
                    Long fieldId = (Long) compnentIdVsFieldId.get(compnentIdVsFieldId.keys().nextElement());

                    if(((FcLayoutField) resultDataContainer.get(fieldId)).getIsTemplateData()) {
                        // oldDataForAudit is always set here, since this block runs only when
                        // auditProp is non-null.
                        FcFormDataContainer oldResultData = (FcFormDataContainer) oldDataForAudit.get("resultdata");
                        String currentResultOUDN = ((FcSelectContainer) ((FcLayoutField) resultDataContainer.get(fieldId)).getIComponent()).getDn();
                        String oldResultOUDN = ((FcSelectContainer) ((FcLayoutField) oldResultData.get(fieldId)).getIComponent()).getDn();

                        // An empty current OU never counts as a change, so clearing the OU does
                        // not update the object creation details.
                        if (!currentResultOUDN.equals("") && !currentResultOUDN.equals(oldResultOUDN)) {
                            changedOUDN = currentResultOUDN;
                            FcLayoutUpdateHandler.updateObjectCreationIdDetails(objectCreationId, domainName, changedOUDN, layoutId);
                        }
                    }
                }
            }
            // All rows go to the database in one update, before audit changes are recorded and
            // validation runs.
            CommonUtil.getPersistence().update(dataObj);
            if (oldDataForAudit != null) {
                fillWFAuditChanges(objectIndexId, auditProp, oldDataForAudit, userDataContainer, resultDataContainer, rb, templateCategoryId);
            }
            /** Validate the result data and store the validation status message */
            ArrayList<Long> mandatoryList = FcValidation.getConsolidatedMandatoryList(selectedIamAppsJsonArray, fcIamApps);
            String errorMsg = FcValidation.getValidationStatusMsg(templateCategoryId, resultDataContainer, rb, mandatoryList, fcIamApps, selectedIamAppsJsonArray);
            FcLayoutUpdateHandler.updateValidationStatusMsg(objectIndexId, errorMsg);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Keeps one of two field sets in the result data: if field 4110 is absent or empty, the five
     * result fields are removed, otherwise the listed user fields are removed.
     */
    public static void removeUnselectedMailboxDetails(FcFormDataContainer resultDataContainer,FcFormDataContainer userDataContainer) {
        Long[] resultFields = new Long[]{4110l,4128l,4127l,4129l,4130l};
        Long[] userFields = new Long[]{4054l,4053l,4052l,4051l,4050l,4049l,4048l,4047l,4046l,4045l,4044l,4043l,4042l,4041l,4040l,4039l,4038l,4037l,4036l,4035l,4034l,4033l,4032l,4031l,4064l,4063l,4062l,4061l};
        Boolean isMailboxEnabled = Boolean.FALSE;
        try{
        if(resultDataContainer.get(4110l) != null) {
            isMailboxEnabled = !((FcLayoutField)resultDataContainer.get(4110l)).getIComponent().hasEmptyValue();
        }
        if(!isMailboxEnabled){
            for(Long fielId : resultFields) {
                resultDataContainer.remove(fielId);
            }
        }
        else{
            for(Long fielId : userFields) {
                resultDataContainer.remove(fielId);
            }
        }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Stores AD-read data for one object and removes fields of sub tabs not selected for that
     * data. Returns false on any exception.
     */
    public static boolean saveSingleObjectADDetails(Long objectCreationId, Long objectIndexId, String domainName, FcFormDataContainer adData, Long templateCategoryId) {
        try {
            DataObject dataObj = FcExecuteFormFlow.getSingleObjectDetailsFromDB(objectIndexId, FcExecuteActionConstants.adDataId, templateCategoryId);

            IMgmtHandler iMgmtHandler = FcExecuteFormFlow.getMgmtHandlerInstance(templateCategoryId);
            iMgmtHandler.updateFieldsAttributes(adData);
            iMgmtHandler.updateFieldValuesToAttributes(adData);

            Properties prop = new Properties();
            prop.put("domainName", domainName);
            prop.put("domainDNSName", DomainHandler.getDomainDNSName(domainName));
            // Without the Exchange-deciding fields in the AD data, the Exchange sub tab is derived
            // from values already stored in FcBulkUserSingleVals; with no such row, an empty
            // property list is passed on.
            if (!isExchSubTabDecidingFieldsPresent(adData)) {
                Properties valuesList = new Properties();
                Row row = dataObj.getRow("FcBulkUserSingleVals");
                if (row != null) {
                    fillExchPropList(row, valuesList);
                }
                setExchSelectedSubtabBasedOnADData(prop, valuesList);
            }
            JSONObject adSelectedSubTabDetails = (JSONObject) iMgmtHandler.getSelectedSubTabDetails(adData, prop);
            iMgmtHandler.removeUnSelectedSubTabFields(adData, adSelectedSubTabDetails);
            fillDataObject(dataObj, objectIndexId, FcExecuteActionConstants.adDataId, adData, templateCategoryId);
            CommonUtil.getPersistence().update(dataObj);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Keeps fields that have child fields or belong to a selected IAM app and removes all others.
     * A bad entry in the JSON array stops parsing there, so later apps count as unselected.
     */
    public static void removeUnselectedIamAppFields(FcFormDataContainer resultDataContainer, JSONArray selectedIamAppsJsonArray) {
        ArrayList<Integer> selectedIamApps = new ArrayList();
        try {
            for (int i = 0; i < selectedIamAppsJsonArray.length(); i++) {
                selectedIamApps.add(selectedIamAppsJsonArray.getInt(i));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        Enumeration<FcLayoutField> e = resultDataContainer.elements();
        while (e.hasMoreElements()) {
            FcLayoutField fcLayoutField = e.nextElement();
            Integer iamAppId = fcLayoutField.getIamAppId();
            if (((fcLayoutField.getChildFieldArr() != null) && (fcLayoutField.getChildFieldArr().size() != 0)) || (selectedIamApps.contains(iamAppId))) {
                continue;
            }
            // The field is removed from the container while its enumeration is still in use; this
            // relies on the container's enumeration tolerating removal.
            resultDataContainer.remove(fcLayoutField.getFieldId());
        }
    }

    /*
        For management actions, sAMAccountName and userPrincipalName are always removed from the header vector,
        along with the attributes that belong to the given action.
    */
    private static void updateHeadVector(Vector modifiedHeadVector, String actionName){
        // The contains checks are redundant, since Vector.remove returns false when the element is
        // absent.
        if (modifiedHeadVector.contains("sAMAccountName")) {
            modifiedHeadVector.remove("sAMAccountName");
        }
        if (modifiedHeadVector.contains("userPrincipalName")) {
            modifiedHeadVector.remove("userPrincipalName");
        }
        // Throws NullPointerException on a null actionName; unknown action names remove only the
        // two naming attributes.
        switch (actionName) {
            case "resetAdUsersPassword":
                modifiedHeadVector.remove("pwdLastSet");
                modifiedHeadVector.remove("password");
                break;
            case "enableDisableAdUsers":
                modifiedHeadVector.remove("userAccountControl");
                break;
            case "unlockAdUsers":
                modifiedHeadVector.remove("lockOutTime");
                break;
            case "modifyAdUsersDept":
                modifiedHeadVector.remove("department");
                break;
            case "modifyAdUsersManager":
                modifiedHeadVector.remove("manager");
                break;
            case "addAdUsersToGroup":
                modifiedHeadVector.remove("memberOf");
                break;
            case "removeAdUsersFromGroup":
                modifiedHeadVector.remove("removeMemberOf");
                break;
            case "modifyAccountExpires":
                modifiedHeadVector.remove("accountExpires");
                break;
        }
        return;
    }

    /**
     * Passes null for the extra argument before isModification; other behavior is that of the full
     * overload.
     */
    public static boolean addObjectDetails(Long objectCreationId, HttpServletRequest request, DataObject dataObj, JSONObject errorDetailsObj, Vector headerVector, ArrayList<Vector> list, Long templateCategoryId, Long loginId, AdventNetResourceBundle rb, String domainName, boolean isTemplateNameHeaderAvailable, int templateNameHeaderIndex, Long selectedLayoutId, boolean checkAuthorization, Hashtable dpValues, boolean isModification) {
        return addObjectDetails(objectCreationId, request, dataObj, errorDetailsObj, headerVector, list, templateCategoryId, loginId, rb, domainName, isTemplateNameHeaderAvailable, templateNameHeaderIndex, selectedLayoutId, checkAuthorization, dpValues, null, isModification);
    }
}
