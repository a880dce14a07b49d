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
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.layout.FcDefaultLayoutHandler;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutConstants;
import com.adventnet.sym.adsm.common.server.layout.rule.MgmtRuleHandler;
import java.text.MessageFormat;
import java.util.logging.Level;
import javax.servlet.http.HttpSession;
import org.apache.commons.lang3.StringUtils;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.layout.IMgmtListener;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import java.util.List;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import java.util.HashSet;
import java.util.Iterator;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import java.util.Locale;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SortColumn;
import java.util.Comparator;
import java.util.TreeMap;
import org.json.JSONException;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import java.util.Collections;
import java.util.Set;
import com.adventnet.sym.adsm.common.server.layout.component.FcAdditionalCustomAttribute;
import com.adventnet.sym.adsm.common.server.layout.component.FcConfigMemberOfWithPG;
import com.adventnet.sym.adsm.common.server.delegation.workflow.WFRequesterUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUserHandler;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.layout.component.FcAccountExpires;
import com.adventnet.sym.adsm.common.server.reports.GroupHandler;
import com.adventnet.sym.adsm.common.server.layout.FcFields;
import com.adventnet.sym.adsm.common.server.layout.FcIamApp;
import com.adventnet.sym.adsm.common.server.layout.component.FcLogonName;
import com.adventnet.sym.adsm.common.server.workflow.WFRequestUtil;
import com.adventnet.sym.adsm.common.server.workflow.WFTaskAuditActivities;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;

/**
 * Every member is static, so the class works as a function library; the timing counters and the
 * debug flag below are shared across all requests and threads.
 */
public class FcBulkExecuteFormFlow implements FcLayoutRhsConstants {

    /**
     * Logger that receives the import progress lines, such as the object count at start, each
     * 500-row batch insert, session-expiry aborts and rows logged for an empty GUID.
     */
    private static Logger logg = Logger.getLogger("FcLogger");
    private static Logger mgmtLog = Logger.getLogger("ADMangLogger");

    public static int chunk = 1000;
    /**
     * Parallel to mandatoryLdapNames: index i names the FcBulkUserMandatoryVals column that stores
     * the first value of the LDAP attribute at the same index, so index 1 pairs
     * USER_ACCOUNT_CONTROL with userAccountControl. fillMandatoryValues and
     * getMandatoryValuesFromDB walk both arrays by position, so the two must keep the same length
     * and order.
     */
    public static String[] mandatoryColumnNames = new String[]{"DISTINGUISHED_NAME", "USER_ACCOUNT_CONTROL", "PASSWORD_LAST_SET", "EXCH_VERSION", "LEGACY_EXCHANGE_DN", "IS_LYNC_ENABLED", "LYNC_SERVER"};
    /**
     * LDAP attribute names read from the AD values when the mandatory-values row is filled, and
     * written back as one-element lists when that row is read again; position i must match
     * mandatoryColumnNames[i].
     */
    public static String[] mandatoryLdapNames = new String[]{"distinguishedName", "userAccountControl", "pwdLastSet", "msExchVersion", "legacyExchangeDN", "msRTCSIP-UserEnabled", "msRTCSIP-PrimaryHomeServer"};
    /**
     * Names are kept in lower case because callers look them up with ldapName.toLowerCase(); an
     * entry with capitals would never match.
     */
    public static String[] checkboxAttributesArray = new String[]{"deliverandredirect", "msexchrequireauthtosendto", "mdbusedefaults", "msexchhidefromaddresslists", "tsallowlogon"};
    /**
     * Preference order for the lookup key of a modification CSV that has no objectGUID column: the
     * first name in this array that also appears as a header is the only one used. With headers
     * mail and sAMAccountName, sAMAccountName is chosen because it comes earlier here.
     */
    public static String[] mgmtSearchCritLdapNames = new String[]{"sAMAccountName", "name", "employeeID", "userPrincipalName", "distinguishedName", "objectGUID", "mail", "cn", "displayName"};
    /**
     * List form of the checkbox names, used for contains() checks; the CSV values of these
     * attributes are normalised before they go into an LDAP filter or a row key, so true and 1, or
     * false and 0, in the file compare equal.
     */
    public static ArrayList<String> checkboxAttributesList = new ArrayList<String>(Arrays.asList(checkboxAttributesArray));

    /**
     * Writes one trimmed column value into the row of the given index type, but skips the write
     * when the value equals the one already stored in the result-data row of the same object. An
     * existing row of the requested type is updated; otherwise a new row holding only the id, the
     * type and this column is inserted. A null value fails at the trim and, like every other
     * error, is printed and ignored.
     */
    public static void updateField(Long templateCategoryId, Long objectIndexId, Integer objectIndexType, String columnName, String value) {
        try {
            String oldValue = "";

            /* Skip spaces in beginning and at end */
            value = value.trim();

            // The default target is the category's single-value table; three column names are
            // stored in other tables, so the table name is switched before any criteria are built
            // against it.
            String singleValueTableName = FcLayoutUtil.getSingleValueTableName(templateCategoryId);

            if (columnName.equalsIgnoreCase("ALIAS") || columnName.equalsIgnoreCase("USER_PRINCIPAL_NAME") || columnName.equalsIgnoreCase("O365_SIMPLE_DISPLAY_NAME")) {
                singleValueTableName = "FcBulkExchOnlineSingleVals";
            } else if (columnName.equalsIgnoreCase("OU_NAME")) {
                singleValueTableName = "FcBulkUserSelectContainerVals";
            }
            Criteria crit = new Criteria(Column.getColumn(singleValueTableName, "OBJECT_INDEX_ID"), objectIndexId, QueryConstants.EQUAL);
            // Reads the result-data row and the row of the requested type in one query, so the
            // comparison baseline and the row to update come from the same DataObject.
            crit = crit.and(new Criteria(Column.getColumn(singleValueTableName, "OBJECT_INDEX_TYPE"), new Integer[]{FcExecuteActionConstants.resultDataId, objectIndexType}, QueryConstants.IN));
            // Getting old value
            DataObject dataObject = CommonUtil.getPersistence().get(singleValueTableName, crit);
            if (!dataObject.isEmpty()) {
                // The baseline is the result-data row, not the target row. When no result row
                // exists oldValue stays the empty string, so an input that trims to empty is not
                // written; a null column gives a null baseline, so any non-null input is written.
                Row row = dataObject.getRow(singleValueTableName, new Criteria(Column.getColumn(singleValueTableName, "OBJECT_INDEX_TYPE"), FcExecuteActionConstants.resultDataId, QueryConstants.EQUAL));
                if (row != null) {
                    oldValue = (String) row.get(columnName);
                }
            }
            // Example: the result row holds ALIAS jdoe and the input is ' jdoe '; after trimming
            // the values match and nothing is written.
            if(value.equals(oldValue)) {
                //No need to update if value is same
                return;
            }
            Row row = dataObject.getRow(singleValueTableName, new Criteria(Column.getColumn(singleValueTableName, "OBJECT_INDEX_TYPE"), objectIndexType, QueryConstants.EQUAL));
            if (row != null) {
                row.set(columnName, value);
                dataObject.updateRow(row);
                CommonUtil.getPersistence().update(dataObject);
            } else {
                // No row of this type yet: a new DataObject with a single row is added rather than
                // reusing the one read above, which only holds rows that already exist.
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
     * Only the OUName attribute is checked; for any other LDAP name the method returns false. An
     * empty or missing authorized OU list means there is no OU restriction, so any value passes.
     * When the value is the domain's default naming context it is accepted only in workflow mode.
     * Other values are checked against the delegated OU-and-exclude map when one is given, and
     * otherwise against the authorized OU list together with the naming context.
     */
    public static boolean checkAuthorization(String ldapName, String attribValue, FcBulkExecuteFormBean fcBulkExecuteFormBean, Long loginId, HashMap ouAndExcludeMap) {
        boolean isAuthroized = false;
        if (ldapName.equalsIgnoreCase("OUName")) {
            ArrayList<String> ouList;
            ouList = HDTDomainHandler.getAuthorizedOUList(fcBulkExecuteFormBean.getDomainName(), loginId, fcBulkExecuteFormBean.getIsWorkFlowMode());
            String defaultDomainNamingContext = DomainUtil.getDefaultNamingContext(fcBulkExecuteFormBean.getDomainName());
            if (ouList != null && ouList.size() != 0) {
                if (defaultDomainNamingContext.equalsIgnoreCase(attribValue)) {
                    //In Work Flow Mode, if Authorized domain[i.e. defaultDomainNamingContext] is selected in selectbox then it should be allowed
                    if (fcBulkExecuteFormBean.getIsWorkFlowMode()) {
                        isAuthroized = true;
                    }
                } else {
                    if (ouAndExcludeMap != null && !ouAndExcludeMap.isEmpty()) {
                        isAuthroized = HelpdeskUtil.isAuthorizedObject(attribValue, ouAndExcludeMap, true);
                    } else {
                        isAuthroized = FcLayoutAuth.isAuthorizedOU(attribValue, ouList, defaultDomainNamingContext);
                    }
                }
            } else {
                isAuthroized = true;
            }
        }
        return isAuthroized;
    }

    /**
     * Collects the subtab types marked default-selected inside option subtab groups, in tab, group
     * and subtab order; subtabs of groups that are not option tabs are ignored, and the result is
     * empty when nothing is selected. The types feed updateDataObjectForSubTabs and the Exchange
     * mail-state choice in saveSingleObjectDetails.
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
     * Saves an edited object: its user data is written under the user-data index type, its result
     * data is rebuilt from the template merged with that user data, and a validation message is
     * stored. With auditProp set, the stored state is captured before any change and the
     * differences are audited after the save, and a changed template OU may update the creation's
     * container. Returns false after printing the exception when any step fails.
     */
    public static boolean saveSingleObjectDetails(Long objectCreationId, Long objectIndexId, Long layoutId, FcFormDataContainer userDataContainer, FcFormDataContainer resultDataContainer, Long templateCategoryId, AdventNetResourceBundle rb, String domainName, ArrayList<FcLayoutField> removedFields, JSONObject userSelectedSubTabDetails, ArrayList<String> selectedSubTabs, JSONArray selectedIamAppsJsonArray, FcIamApps fcIamApps, Properties auditProp, FcBulkExecuteFormBean fcBulkExecuteFormBean) {
        try {
            Properties oldDataForAudit = null;
            DataObject dataObj = FcExecuteFormFlow.getSingleObjectDetailsFromDB(objectIndexId, FcExecuteActionConstants.userDataId, templateCategoryId);
            // The snapshot has to be taken here, from the rows loaded before anything is deleted
            // or rewritten, because fillWFAuditChanges later compares it with the new containers.
            if (auditProp != null) {
                FcFormDataContainer user1 = null;
                oldDataForAudit = getWFAuditDataContainers(objectIndexId, templateCategoryId, dataObj, auditProp, domainName, rb);
            }
            IMgmtHandler iMgmtHandler = FcExecuteFormFlow.getMgmtHandlerInstance(templateCategoryId);
            // An id of -1 marks an object that has no index row yet. fillGeneratedValues assigns
            // the generated OBJECT_INDEX_ID to the new row in memory, so the value rows added
            // below can reference it before anything is saved.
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

            // The handler refreshes field attributes and then copies field values onto them; both
            // passes must run before fillDataObject, which writes rows from the container as it
            // stands.
            iMgmtHandler.updateFieldsAttributes(userDataContainer);
            iMgmtHandler.updateFieldValuesToAttributes(userDataContainer);
            // The selected IAM applications are stored as user-data rows so the choice survives a
            // reload of this object.
            FcLayoutBulkViewHandler.addSelectedIamAppsRow(dataObj, objectIndexId, FcExecuteActionConstants.userDataId, selectedIamAppsJsonArray, templateCategoryId);

            fillDataObject(dataObj, objectIndexId, FcExecuteActionConstants.userDataId, userDataContainer, templateCategoryId);
            // Fields the user cleared in the editor get their stored rows updated for deletion,
            // and the selected subtabs then set the mail and communication type columns on the
            // single-value row just filled.
            updateDataObjectForRemovedFields(dataObj, objectIndexId, FcExecuteActionConstants.userDataId, removedFields, templateCategoryId);
            updateDataObjectForSubTabs(dataObj, objectIndexId, FcExecuteActionConstants.userDataId, selectedSubTabs, templateCategoryId);

            Properties prop = new Properties();
            prop.put("domainName", domainName);
            prop.put("domainDNSName", DomainHandler.getDomainDNSName(domainName));
            // When the two Exchange deciding fields are absent from the result container during a
            // modification, the mail state comes from the subtab chosen on screen: mailbox marks
            // the object mailbox-enabled and not mail-enabled, mailEnabled the reverse, and any
            // other selection sets neither flag.
            if (fcBulkExecuteFormBean.getIsMgmtModification() && !isExchSubTabDecidingFieldsPresent(resultDataContainer)) {
                if (selectedSubTabs.contains("mailbox")) {
                    prop.put("isMailboxEnabledInAD", true);
                    prop.put("isMailEnabledInAD", false);
                } else if (selectedSubTabs.contains("mailEnabled")) {
                    prop.put("isMailEnabledInAD", true);
                    prop.put("isMailboxEnabledInAD", false);
                }
            }
            // Only creation in the shared-mailbox category prunes the mailbox-related fields of
            // whichever side was not chosen, before the result data is built.
            if ((!fcBulkExecuteFormBean.getIsMgmtModification()) && (templateCategoryId.compareTo(FcExecuteActionConstants.sharedMailboxCreationTemplateCategoryId) == 0)) {
                removeUnselectedMailboxDetails(resultDataContainer,userDataContainer);
            }
            // The final true asks fillResultDataObject to drop fields of IAM applications that are
            // not selected, from both containers, before the result rows are written.
            fillResultDataObject(dataObj, objectIndexId, templateCategoryId, resultDataContainer, userDataContainer, prop, userSelectedSubTabDetails, null, selectedIamAppsJsonArray, rb, layoutId, fcIamApps, true);

            if (auditProp != null) {
                String changedOUDN = null;
                Long wfActionId = WorkFlowUtil.getRequestActionId((Long) auditProp.get("taskDetailsId"));
                Boolean isRuleAvailable = (Boolean) FcLayoutViewHandler.getTemplateCategoryDetails(templateCategoryId).get("IS_RULE_AVAILABLE");
                // The OU change check runs only when the category supports rules, the workflow
                // action is known and it is not bulk user creation; unboxing IS_RULE_AVAILABLE
                // needs the category details to carry that key.
                if (isRuleAvailable && (wfActionId != null) && !wfActionId.equals(WorkFlowUtil.CREATE_BULK_USER_ACTION_ID)) {
                    // Component ids of the select container components
                    ArrayList<Integer> selectContainerComponentId = new ArrayList(Arrays.asList(new Integer[]{Integer.valueOf(7), Integer.valueOf(67)}));
                    // The field id is taken from whichever key the Hashtable enumerates first, so
                    // the lookup relies on the layout carrying one select-container field.
                    Hashtable compnentIdVsFieldId = FcLayoutViewHandler.getFieldIdsFromComponentIds(templateCategoryId, selectContainerComponentId);
                    Long fieldId = (Long) compnentIdVsFieldId.get(compnentIdVsFieldId.keys().nextElement());

                    // Only an OU that came from template data is compared. When the new DN is
                    // non-empty and differs from the one in the snapshot, the creation's container
                    // details are updated to the new OU.
                    if(((FcLayoutField) resultDataContainer.get(fieldId)).getIsTemplateData()) {
                        FcFormDataContainer oldResultData = (FcFormDataContainer) oldDataForAudit.get("resultdata");
                        String currentResultOUDN = ((FcSelectContainer) ((FcLayoutField) resultDataContainer.get(fieldId)).getIComponent()).getDn();
                        String oldResultOUDN = ((FcSelectContainer) ((FcLayoutField) oldResultData.get(fieldId)).getIComponent()).getDn();

                        if (!currentResultOUDN.equals("") && !currentResultOUDN.equals(oldResultOUDN)) {
                            changedOUDN = currentResultOUDN;
                            FcLayoutUpdateHandler.updateObjectCreationIdDetails(objectCreationId, domainName, changedOUDN, layoutId);
                        }
                    }
                }
            }
            // One update saves every row added to dataObj above, user and result alike.
            CommonUtil.getPersistence().update(dataObj);
            if (oldDataForAudit != null) {
                fillWFAuditChanges(objectIndexId, auditProp, oldDataForAudit, userDataContainer, resultDataContainer, rb, templateCategoryId);
            }
            /** Validate the result data and store the validation status message */
            ArrayList<Long> mandatoryList = FcValidation.getConsolidatedMandatoryList(selectedIamAppsJsonArray, fcIamApps);
            // The message is computed from the rebuilt result container using the mandatory fields
            // of all selected IAM applications, and is stored on the object's index row.
            String errorMsg = FcValidation.getValidationStatusMsg(templateCategoryId, resultDataContainer, rb, mandatoryList, fcIamApps, selectedIamAppsJsonArray);
            FcLayoutUpdateHandler.updateValidationStatusMsg(objectIndexId, errorMsg);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Removes one of two fixed groups of field ids from the result container. When field 4110
     * exists and has a non-empty value the userFields group is removed; otherwise, including when
     * 4110 is absent, the resultFields group, which contains 4110 itself, is removed.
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
     * Stores an object's current AD values as AD-data rows. When the Exchange deciding fields are
     * missing from the container, the mail state is worked out from the Exchange columns of the
     * stored single-value row, so the subtab pruning below keeps the fields of the right mail
     * subtab. Returns false after printing the exception on failure.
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
            if (!isExchSubTabDecidingFieldsPresent(adData)) {
                Properties valuesList = new Properties();
                // The DataObject was loaded for the AD-data index type, so this is the stored AD
                // row; a missing row leaves valuesList empty and
                // setExchSelectedSubtabBasedOnADData then changes nothing.
                Row row = dataObj.getRow("FcBulkUserSingleVals");
                if (row != null) {
                    fillExchPropList(row, valuesList);
                }
                setExchSelectedSubtabBasedOnADData(prop, valuesList);
            }
            // Subtab selection is computed from the AD values themselves, and fields of unselected
            // subtabs are removed before the rows are written.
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
     * Removes every field whose IAM application id is not in the selected list, keeping fields
     * that have child fields whatever their application. A field with no application id is removed
     * too, because the list only holds ids read from the array. An array element that is not an
     * integer stops the parsing, and only the ids read before it count.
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
            resultDataContainer.remove(fcLayoutField.getFieldId());
        }
    }

    /*
        For management actions, sAMAccountName and userPrincipalName are always removed from the header vector,
        along with the attributes that belong to the given action.
    */
    private static void updateHeadVector(Vector modifiedHeadVector, String actionName){
        // sAMAccountName and userPrincipalName are dropped first for every external modification
        // action; Vector.remove drops only the first matching entry and does nothing when the name
        // is absent.
        if (modifiedHeadVector.contains("sAMAccountName")) {
            modifiedHeadVector.remove("sAMAccountName");
        }
        if (modifiedHeadVector.contains("userPrincipalName")) {
            modifiedHeadVector.remove("userPrincipalName");
        }
        // Action names not listed keep the rest of the header. Example: for unlockAdUsers a header
        // of sAMAccountName, lockOutTime and department becomes just department, so only
        // department is checked for authorization.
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
     * Same as the next overload with no object properties.
     */
    public static boolean addObjectDetails(Long objectCreationId, HttpServletRequest request, DataObject dataObj, JSONObject errorDetailsObj, Vector headerVector, ArrayList<Vector> list, Long templateCategoryId, Long loginId, AdventNetResourceBundle rb, String domainName, boolean isTemplateNameHeaderAvailable, int templateNameHeaderIndex, Long selectedLayoutId, boolean checkAuthorization, Hashtable dpValues, boolean isModification) {
        return addObjectDetails(objectCreationId, request, dataObj, errorDetailsObj, headerVector, list, templateCategoryId, loginId, rb, domainName, isTemplateNameHeaderAvailable, templateNameHeaderIndex, selectedLayoutId, checkAuthorization, dpValues, null, isModification);
    }

    /**
     * Routes to the creation path when isModification is false. For a modification import, rows
     * staged by an earlier import of this bean are cleared first, using the same -1 list that
     * reImportDataForModification passes to deleteSingleObject, and the stored search criteria are
     * reset so the new header decides them again.
     */
    public static boolean addObjectDetails(Long objectCreationId, HttpServletRequest request, DataObject dataObj, JSONObject errorDetailsObj, Vector headerVector, ArrayList<Vector> list, Long templateCategoryId, Long loginId, AdventNetResourceBundle rb, String domainName, boolean isTemplateNameHeaderAvailable, int templateNameHeaderIndex, Long selectedLayoutId, boolean checkAuthorization, Hashtable dpValues, ArrayList objectProps, boolean isModification) {
        if (!isModification) {
            return addObjectDetailsForCreation(objectCreationId, request, dataObj, errorDetailsObj, headerVector, list, templateCategoryId, loginId, rb, domainName, isTemplateNameHeaderAvailable, templateNameHeaderIndex, selectedLayoutId, checkAuthorization, dpValues, objectProps);
        }
        // getSession() creates a session when none exists.
        request.getSession();
        final FcBulkExecuteFormBean fcBulkExecuteFormBean = ClientUtil.getBulkExecuteFormBean(request);
        final ArrayList csvVectorList = fcBulkExecuteFormBean.getObjectsVectorList();
        if (csvVectorList != null && !csvVectorList.isEmpty()) {
            final ArrayList<Long> selectedObjectsist = new ArrayList<Long>();
            selectedObjectsist.add(Long.valueOf(-1L));
            FcExecuteFormFlow.deleteSingleObject(objectCreationId, selectedObjectsist, templateCategoryId);
            fcBulkExecuteFormBean.setSearchCritLdapNames(null);
        }
        return addObjectDetailsForModification(objectCreationId, request, dataObj, errorDetailsObj, headerVector, list, templateCategoryId, loginId, rb, domainName, isTemplateNameHeaderAvailable, templateNameHeaderIndex, selectedLayoutId, checkAuthorization, dpValues);
    }

    /**
     * This and the following overloads only fill in defaults and delegate: no object properties,
     * isAutoExecution false, key LDAP index -1 meaning the key column is found by name, and no
     * collector for unmatched AD objects.
     */
    public static boolean addObjectDetailsForCreation(Long objectCreationId, HttpServletRequest request, DataObject dataObj, JSONObject errorDetailsObj, Vector headerVector, ArrayList<Vector> list, Long templateCategoryId, Long loginId, AdventNetResourceBundle rb, String domainName, boolean isTemplateNameHeaderAvailable, int templateNameHeaderIndex, Long selectedLayoutId, boolean checkAuthorization, Hashtable dpValues, boolean isAutoExecution, int keyLdapIndex) {
        return addObjectDetailsForCreation(objectCreationId, request, dataObj, errorDetailsObj, headerVector, list, templateCategoryId, loginId, rb, domainName, isTemplateNameHeaderAvailable, templateNameHeaderIndex, selectedLayoutId, checkAuthorization, dpValues, null, isAutoExecution, keyLdapIndex);
    }

    public static boolean addObjectDetailsForCreation(Long objectCreationId, HttpServletRequest request, DataObject dataObj, JSONObject errorDetailsObj, Vector headerVector, ArrayList<Vector> list, Long templateCategoryId, Long loginId, AdventNetResourceBundle rb, String domainName, boolean isTemplateNameHeaderAvailable, int templateNameHeaderIndex, Long selectedLayoutId, boolean checkAuthorization, Hashtable dpValues) {
        return addObjectDetailsForCreation(objectCreationId, request, dataObj, errorDetailsObj, headerVector, list, templateCategoryId, loginId, rb, domainName, isTemplateNameHeaderAvailable, templateNameHeaderIndex, selectedLayoutId, checkAuthorization, dpValues, null, false, -1);
    }

    /**
     * Variant for callers that want the rows whose key value has no match recorded into
     * unMappedADObjects.
     */
    public static boolean addObjectDetailsForCreation(Long objectCreationId, HttpServletRequest request, DataObject dataObj, JSONObject errorDetailsObj, Vector headerVector, ArrayList<Vector> list, Long templateCategoryId, Long loginId, AdventNetResourceBundle rb, String domainName, boolean isTemplateNameHeaderAvailable, int templateNameHeaderIndex, Long selectedLayoutId, boolean checkAuthorization, Hashtable dpValues, boolean isAutoExecution, DataObject unMappedADObjects) {
        return addObjectDetailsForCreation(objectCreationId, request, dataObj, errorDetailsObj, headerVector, list, templateCategoryId, loginId, rb, domainName, isTemplateNameHeaderAvailable, templateNameHeaderIndex, selectedLayoutId, checkAuthorization, dpValues, null, isAutoExecution, -1, unMappedADObjects);
    }

    public static boolean addObjectDetailsForCreation(Long objectCreationId, HttpServletRequest request, DataObject dataObj, JSONObject errorDetailsObj, Vector headerVector, ArrayList<Vector> list, Long templateCategoryId, Long loginId, AdventNetResourceBundle rb, String domainName, boolean isTemplateNameHeaderAvailable, int templateNameHeaderIndex, Long selectedLayoutId, boolean checkAuthorization, Hashtable dpValues, ArrayList objectProps) {
        return addObjectDetailsForCreation(objectCreationId, request, dataObj, errorDetailsObj, headerVector, list, templateCategoryId, loginId, rb, domainName, isTemplateNameHeaderAvailable, templateNameHeaderIndex, selectedLayoutId, checkAuthorization, dpValues, objectProps, false);
    }

    public static boolean addObjectDetailsForCreation(Long objectCreationId, HttpServletRequest request, DataObject dataObj, JSONObject errorDetailsObj, Vector headerVector, ArrayList<Vector> list, Long templateCategoryId, Long loginId, AdventNetResourceBundle rb, String domainName, boolean isTemplateNameHeaderAvailable, int templateNameHeaderIndex, Long selectedLayoutId, boolean checkAuthorization, Hashtable dpValues, ArrayList objectProps, boolean isAutoExecution) {
        return addObjectDetailsForCreation(objectCreationId, request, dataObj, errorDetailsObj, headerVector, list, templateCategoryId, loginId, rb, domainName, isTemplateNameHeaderAvailable, templateNameHeaderIndex, selectedLayoutId, checkAuthorization, dpValues, objectProps, isAutoExecution, -1);
    }

    /**
     * Full argument set except the unmatched-object collector, which is passed as null.
     */
    public static boolean addObjectDetailsForCreation(Long objectCreationId, HttpServletRequest request, DataObject dataObj, JSONObject errorDetailsObj, Vector headerVector, ArrayList<Vector> list, Long templateCategoryId, Long loginId, AdventNetResourceBundle rb, String domainName, boolean isTemplateNameHeaderAvailable, int templateNameHeaderIndex, Long selectedLayoutId, boolean checkAuthorization, Hashtable dpValues, ArrayList objectprops, boolean isAutoExecution, int keyLdapIndex) {
        return addObjectDetailsForCreation(objectCreationId, request, dataObj, errorDetailsObj, headerVector, list, templateCategoryId, loginId, rb, domainName, isTemplateNameHeaderAvailable, templateNameHeaderIndex, selectedLayoutId, checkAuthorization, dpValues, objectprops, isAutoExecution, keyLdapIndex, null);
    }

	static boolean debug=false;

	/**
	 * Creation import. Each CSV row becomes an index row, a user-data container filled from the
	 * CSV, and a result-data container built from the row's template layout, merged with the user
	 * data and validated. Header authorization, and without a request the Office 365 license or
	 * group checks, end the import at the first row that fails, with the messages in
	 * errorDetailsObj under errorMsg. Rows are inserted in batches of 500, so after a failure past
	 * the first batch the rows of this creation are deleted again. Returns true when every row was
	 * staged.
	 */
	public static boolean addObjectDetailsForCreation(Long objectCreationId,HttpServletRequest request,DataObject dataObj, JSONObject errorDetailsObj, Vector headerVector, ArrayList<Vector> list, Long templateCategoryId, Long loginId, AdventNetResourceBundle rb, String domainName, boolean isTemplateNameHeaderAvailable, int templateNameHeaderIndex, Long selectedLayoutId, boolean checkAuthorization,Hashtable dpValues, ArrayList objectprops, boolean isAutoExecution, int keyLdapIndex, DataObject unMappedADObjects) {
		try{
			IMgmtHandler iMgmtHandler = FcExecuteFormFlow.getMgmtHandlerInstance(templateCategoryId);
			// Container of every field of the category's all-fields default layout, prepared once;
			// CSV columns are matched against a fresh clone of it for each row so values filled
			// for one row do not carry into the next.
			FcFormDataContainer defaultContainer = new FcFormDataContainer();
			Long defaultLayoutId = FcDefaultLayoutHandler.getDefaultLayoutId(templateCategoryId, FcExecuteActionConstants.ALL_FIELDS_SYSTEM_DEFAULT_TEMPLATE_EXEC_TYPE);
			com.adventnet.sym.adsm.common.server.layout.FcLayout defaultLayout = new com.adventnet.sym.adsm.common.server.layout.FcLayout(defaultLayoutId,rb, domainName);
			defaultContainer.init(defaultLayout);
			FcExecuteFormFlow.setDomainSpecificFieldValues(dpValues,defaultContainer,domainName, rb, loginId, templateCategoryId);
			iMgmtHandler.updateFieldsAttributes(defaultContainer);			
			defaultLayout.serializeToJsonObject();
			// Built once and cloned for each row that uses the selected layout; rows naming
			// another template build their own layout.
			com.adventnet.sym.adsm.common.server.layout.FcLayout defaultFcLayout = new com.adventnet.sym.adsm.common.server.layout.FcLayout(selectedLayoutId, rb, domainName);
			FcIamApps defaultFcLayoutIamApps =  new FcIamApps(templateCategoryId,selectedLayoutId,rb);
			java.util.Properties templateActionDetails = FcLayoutViewHandler.getTemplateActionDetails(templateCategoryId);
			// Action id used by fillAuthorizedFields to decide which result fields this user may
			// set.
			Long actionId = (Long)templateActionDetails.get("BULK_MGMT_ACTION_ID");
			boolean isGUIDGivenInCSV = true;
			JSONArray errorMsgArray = new JSONArray();
			JSONObject errorMsgObject = new JSONObject();
			// Only fetched when authorization is checked; otherwise it stays null and is passed as
			// such to the Office 365 license and group checks.
			HttpSession session = null;
			if(checkAuthorization){
				session = request.getSession();
			}
            int objectCount = 0;
			int objectGuidHeaderIndex = -1;
			// The header is cloned because addObjectGuidToList may append an objectGUID column,
			// and the original header must still describe the rows once that column is removed
			// from them again.
			Vector newHeaderVector=(Vector)headerVector.clone();
			// For category 6 a GUID is needed per row. When the CSV has no objectGUID column,
			// GUIDs are looked up in the database from a key LDAP column and appended to the
			// cloned header and to each row; rows without a single match are removed from list.
			if(templateCategoryId.compareTo(6L)==0) { //Object GUID has to be checked.
				objectGuidHeaderIndex = FcExecuteFormFlow.getLdapNameIndex(newHeaderVector, "objectGUID");
				if(objectGuidHeaderIndex==-1){
					DataObject unMappedADObject=CommonUtil.getPersistence().constructDataObject();
					addObjectGuidToList(newHeaderVector,list,domainName,errorDetailsObj,keyLdapIndex,unMappedADObject);
					// Unmatched rows are only handed back when the caller supplied a collector and
					// some were found.
					if(unMappedADObjects!=null && !unMappedADObject.isEmpty()){
						unMappedADObjects.append(unMappedADObject);
					}
					isGUIDGivenInCSV = false;
				}
			}
			// Recomputed after the lookup above, which appends the column at the end of the header
			// when any row was matched.
			objectGuidHeaderIndex = FcExecuteFormFlow.getLdapNameIndex(newHeaderVector, "objectGUID");
			// The list can be empty here because the GUID lookup removed every unmatched row.
			if(list.isEmpty()){
				logg.log(Level.INFO, "Objects given in CSV not found in DB.Unable to process");
				errorDetailsObj.put("errorMsg",new JSONArray().put("No objects to process"));
                return false;
			}
			logg.log(Level.INFO, "CSV Import data processing Initiated. Object count: " + list.size());
			Hashtable layoutCache = new Hashtable();
			// Context shared by all rows: it is read by the CSV filling, the subtab selection and
			// the result building, and entries such as isModification and authObject are added to
			// it inside the loop.
			Properties prop = new Properties();
			prop.put("domainName",domainName);
            prop.put("domainDNSName",com.adventnet.sym.adsm.common.server.DomainHandler.getDomainDNSName(domainName));
			prop.put("loginId",loginId);
			// Workflow mode is the inverse of checkAuthorization: imports that skip authorization
			// are treated as workflow imports.
			prop.put("isWorkFlowMode",!checkAuthorization);
			prop.put("isAutoExecution",isAutoExecution);
			// Element 0 is stored as userDetails and element 1 as groupDetails, so a non-null list
			// needs at least two entries.
			if(objectprops != null) {
				prop.put("userDetails",objectprops.get(0));
				prop.put("groupDetails",objectprops.get(1));
			}
			ArrayList fieldLdapNamesArray = new ArrayList();
			boolean isNamingLdapNamesFilled=true;
			// Without a template column every row uses the selected layout, so the LDAP names of
			// its rule condition and result fields are collected once here; with a template column
			// they are collected per row inside the loop.
			if(!isTemplateNameHeaderAvailable){
				ArrayList<Long> mgmtRuleConditionFields = MgmtRuleHandler.getMgmtRuleFieldIds(selectedLayoutId,true);
				ArrayList<Long> mgmtRuleResultFields = MgmtRuleHandler.getMgmtRuleFieldIds(selectedLayoutId,false);
				fieldLdapNamesArray.addAll(FcLayoutViewHandler.getLDAPNames(mgmtRuleConditionFields));
				fieldLdapNamesArray.addAll(FcLayoutViewHandler.getLDAPNames(mgmtRuleResultFields));
			}
			// Layout of the previous row; it lets consecutive rows on the same layout reuse the
			// domain-name check and the FcIamApps built for it. -1 forces both to be computed for
			// the first row.
			Long previousLayoutID=-1L;
			FcIamApps fcIamApps=null;
			Boolean isDomainNameEmpty = false;
			Boolean isModifyObjectCategory = FcLayoutUtil.isModifyObjectCategory(templateCategoryId);
			  for (Vector vector : list) {
				  String guid = "";
				  // The GUID column is read by index; a row shorter than that index ends the whole
				  // import through the generic catch below.
				  if(objectGuidHeaderIndex != -1){
					  Object objectGUID = null;
					  try{
						  objectGUID = vector.get(objectGuidHeaderIndex);
					  }catch (Exception e) {
						  errorMsgObject = new JSONObject();
						  errorMsgObject.put("error", "Object Missing");
						  errorMsgObject.put("values", "");
						  errorMsgObject.put("errorMsg", rb.getString("admp.auto.dbsource.failure.exception_object_missing"));
						  errorMsgArray.put(errorMsgObject);
						  throw new Exception("GUID missing");
					  }
					  guid = objectGUID.toString();
					  // A GUID that was appended by the lookup is removed from the row again, so
					  // the row lines up with the original header passed in.
					  if(!isGUIDGivenInCSV){
						  vector.remove(objectGuidHeaderIndex);
		              }
				  }
				  // getAttribute on an invalidated session throws IllegalStateException; that is
				  // taken as an expired session and aborts the import with an empty message list.
				  if(checkAuthorization){
					  try{
						  session.getAttribute("ADMP_AUTH_OBJECT");
					  }catch(IllegalStateException stateException){
						  logg.log(Level.INFO, "CSV Import has been aborted. Session has expired");
						  errorDetailsObj.put("errorMsg", new JSONArray());
						  return false;
					  }
	              }
				  Long layoutId = selectedLayoutId;
				  // A non-blank template column is resolved to a layout id; an unknown name
				  // returns null and the row keeps the selected layout.
				  if(isTemplateNameHeaderAvailable){
					  Object layoutIdObj = vector.get(templateNameHeaderIndex);
					  if(layoutIdObj!=null && !layoutIdObj.toString().equals("")){
						  Long tempLayoutId = FcLayoutViewHandler.getLayoutId(layoutIdObj.toString(),templateCategoryId,rb);
						  if(tempLayoutId != null){
							  layoutId = tempLayoutId;
						  }
					  }
			       }
				  Row objectIndexIdRow = null;
				  // A row for the same creation id and GUID is looked up in the database first;
				  // when one exists the CSV row is skipped entirely and is not counted.
				  Criteria isCreationIdExists  = new Criteria(Column.getColumn("FcBulkObjectIndexDetails", "OBJECT_CREATION_ID"), objectCreationId, 0);
				  isCreationIdExists =isCreationIdExists.and(new Criteria(Column.getColumn("FcBulkObjectIndexDetails", "OBJECT_GUID"), guid, 0)); 
				  DataObject obj = DataAccess.get("FcBulkObjectIndexDetails",isCreationIdExists);
                  if(obj==null || obj.isEmpty()){
                	  objectIndexIdRow = new Row("FcBulkObjectIndexDetails");
      				  objectIndexIdRow.set("OBJECT_CREATION_ID",objectCreationId);
      				  objectIndexIdRow.set("LAYOUT_ID",layoutId);
      				  // The GUID column is filled only for the user modification category; other
      				  // categories leave it empty even when a GUID was read.
      				  if(templateCategoryId.compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId) ==0 && guid != null){
          				objectIndexIdRow.set("OBJECT_GUID",guid);
          			 }
      				  dataObj.addRow(objectIndexIdRow);
      				  // Assigns OBJECT_INDEX_ID in memory so the value rows of this object can be
      				  // keyed before the batch is inserted.
      				  DataAccess.fillGeneratedValues(dataObj);
      				  Long objectIndexId = (Long)objectIndexIdRow.get("OBJECT_INDEX_ID");//NO I18N
      				  com.adventnet.sym.adsm.common.server.layout.FcLayout fcLayout = null;
      				  if(selectedLayoutId.compareTo(layoutId) == 0){
      					  fcLayout = defaultFcLayout.clone();
      				  }else{
      					  fcLayout = new com.adventnet.sym.adsm.common.server.layout.FcLayout(layoutId,rb);
      					  logg.log(Level.INFO, "Selected Layout ID is not same as Current Layout ID and the Layout ID is : "+ layoutId);
      				  }
      				  FcFormDataContainer resultDataContainer = new FcFormDataContainer();
      				  // A second container initialised with the extra flag is used only to
      				  // classify the CSV headers; the result container itself is initialised
      				  // normally.
      				  FcFormDataContainer resultContainerForAuth = new FcFormDataContainer();
      				  resultContainerForAuth.init(fcLayout, true);
      				  resultDataContainer.init(fcLayout);
      				  setAdventNetResourceBundle(resultDataContainer, rb);
      				  // The domain-name check is repeated only when the layout differs from the
      				  // previous row's.
      				  if(!previousLayoutID.equals(layoutId)){
      					  isDomainNameEmpty = FcLayoutViewHandler.isDomainNameEmpty(layoutId);
      				  }
      				  // Domain-specific defaults are applied only for layouts saved without a
      				  // domain.
      				  if(isDomainNameEmpty){
      					  FcExecuteFormFlow.setDomainSpecificFieldValues(dpValues,resultDataContainer,domainName, rb, loginId, templateCategoryId);
      				  }
      				  iMgmtHandler.updateFieldsAttributes(resultDataContainer);
      				  // With authorization on, the result fields are restricted to what this user
      				  // may set for the bulk action; the same layoutCache is passed for every row.
      				  if(checkAuthorization){
      					  FcExecuteFormFlow.fillAuthorizedFields(request, resultDataContainer, templateCategoryId, domainName, actionId, layoutCache);
      				  }
      				  boolean isExternalAPICall = false;
      				// A request carrying a PRODUCT_NAME parameter is treated as an external API
      				// call, which changes the header that is checked and the message keys used
      				// below.
      				if(checkAuthorization){
      					isExternalAPICall = request.getParameter("PRODUCT_NAME") != null;
      				}
      				Vector modifiedHeadVector = new Vector();
      				modifiedHeadVector.addAll(headerVector);
      				// For an external call naming a specific action other than ModifyUserAttribs,
      				// the identity columns and the action's own attribute are taken out of the
      				// copy, so they are not rejected as edits; the original header is left intact.
      				if(isExternalAPICall)
      				{
      					String actionName = request.getParameter("modifyAction");
      					if(actionName != null && !actionName.equals("ModifyUserAttribs")){
      						updateHeadVector(modifiedHeadVector, actionName);
      						logg.log(Level.INFO, "External API Call, HeadVector Modifed for authorization"+modifiedHeadVector+"\t"+headerVector );
      					}
      				}
      				// Headers are sorted into four lists: not in the layout, not authorized,
      				// hidden and read-only. The key-LDAP list is passed as a throwaway list here,
      				// so such names are not reported separately.
      				ArrayList<String> nonAvailableLdapList = new ArrayList<String>();
      				ArrayList<String> unAuthorizedLdapNameList = new ArrayList<String>();
      				ArrayList<String> hiddenLdapNameList = new ArrayList<String>();
      				ArrayList<String> readOnlyLdapNameList = new ArrayList<String>();
      				isAuthorizedHeaders(resultContainerForAuth,modifiedHeadVector,templateCategoryId,nonAvailableLdapList,unAuthorizedLdapNameList,hiddenLdapNameList, readOnlyLdapNameList,new ArrayList(),checkAuthorization);
      				// Headers the layout does not contain are checked as custom attributes only
      				// when authorization is on; otherwise they are neither accepted nor rejected
      				// at this point.
      				if(nonAvailableLdapList.size() > 0 && checkAuthorization){
      					isAuthorizedCustomFields(request,rb,domainName,templateCategoryId,nonAvailableLdapList,unAuthorizedLdapNameList,new ArrayList());
      				}
      				// Names are joined with a comma and a space, so title and mobile give 'title,
      				// mobile', and the external or UI message key is chosen for the text. The
      				// hidden and read-only blocks below build their messages the same way with
      				// their own error codes.
      				if(!unAuthorizedLdapNameList.isEmpty()){
      					StringBuilder unAuthorizedLdapNameStr = new StringBuilder();
      					String ldapName = "";
      					for(int i=0; i< unAuthorizedLdapNameList.size(); i++){
      						ldapName = unAuthorizedLdapNameList.get(i);
      						if(i != 0){
      							unAuthorizedLdapNameStr.append(", ");
      						}
      						unAuthorizedLdapNameStr.append(ldapName);
      					}
      					String errorMsg = "";
      					if(isExternalAPICall){
      						errorMsg = MessageFormat.format(rb.getString("admp.admin.tp_integ.createsingleuser.statmsg.follng_attributes_not_authorized"), unAuthorizedLdapNameStr.toString());
      					}
      					else{
      						errorMsg = MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.follng_attributes_not_authorized"), unAuthorizedLdapNameStr.toString());
      					}
      					errorMsgObject = new JSONObject();
      					errorMsgObject.put("error", "Attributes_Not_Authorized");
      					errorMsgObject.put("values", unAuthorizedLdapNameStr.toString());
      					errorMsgObject.put("errorMsg", errorMsg);
      					errorMsgArray.put(errorMsgObject);

      				}
      				if(!hiddenLdapNameList.isEmpty()){
      					StringBuilder hiddenLdapNameStr = new StringBuilder();
      					String ldapName = "";
      					for(int i=0; i< hiddenLdapNameList.size(); i++){
      						ldapName = hiddenLdapNameList.get(i);
      						if(i != 0){
      							hiddenLdapNameStr.append(", ");
      						}
      						hiddenLdapNameStr.append(ldapName);
      					}
      					String errorMsg = "";
      					if(isExternalAPICall){
      						errorMsg = MessageFormat.format(rb.getString("admp.admin.tp_integ.createsingleuser.statmsg.follng_attributes_are_hidden"), hiddenLdapNameStr.toString());
      					}
      					else{
      						errorMsg = MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.follng_attributes_are_hidden"), hiddenLdapNameStr.toString());
      					}
      					errorMsgObject = new JSONObject();
      					errorMsgObject.put("error", "Attributes_hidden");
      					errorMsgObject.put("values", hiddenLdapNameStr.toString());
      					errorMsgObject.put("errorMsg", errorMsg);
      					errorMsgArray.put(errorMsgObject);

      				}
      				if(!readOnlyLdapNameList.isEmpty()){
      					StringBuilder readOnlyLdapNameStr = new StringBuilder();
      					String ldapName = "";
      					for(int i=0; i< readOnlyLdapNameList.size(); i++){
      						ldapName = readOnlyLdapNameList.get(i);
      						if(i != 0){
      							readOnlyLdapNameStr.append(", ");
      						}
      						readOnlyLdapNameStr.append(ldapName);
      					}
      					String errorMsg = "";
      					if(isExternalAPICall){
      						errorMsg = MessageFormat.format(rb.getString("admp.admin.tp_integ.createsingleuser.statmsg.follng_attributes_are_read_only"), readOnlyLdapNameStr.toString());
      					}
      					else{
      						errorMsg = MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.follng_attributes_are_read_only"), readOnlyLdapNameStr.toString());
      					}
      					errorMsgObject = new JSONObject();
      					errorMsgObject.put("error", "Read-Only");
      					errorMsgObject.put("values", readOnlyLdapNameStr.toString());
      					errorMsgObject.put("errorMsg", errorMsg);
      					errorMsgArray.put(errorMsgObject);

      				}
      				// All messages collected for this row are returned together, and the import
      				// stops at the first row that has any.
      				if(errorMsgArray.length() > 0){
      					errorDetailsObj.put("errorMsg", errorMsgArray);
      					return false;
      				}
              	   	FcFormDataContainer userDataContainer = new FcFormDataContainer();
              	   	// Each row gets its own clone of the all-fields container so CSV values of one
              	   	// row do not leak into another.
              	   	FcFormDataContainer defaultLayoutFormContainer = defaultContainer.clone();
              	   	iMgmtHandler.updateFieldsAttributes(defaultLayoutFormContainer);
              		// For category 6 outside auto-execution, the object's current AD values are
              		// loaded into the result container, with the LDAP names of rule fields and
              		// naming-format fields added to the attributes fetched.
              		if(templateCategoryId.compareTo(6L)==0){
                        if(!isAutoExecution) {
                            FcFormDataContainer adDataContainer = new FcFormDataContainer();
                            // With a template column, rule and naming-format names are collected
                            // fresh for this row's layout; without one, the naming-format names
                            // are added to the shared list only once, from the first row's
                            // container, guarded by isNamingLdapNamesFilled.
                            if(isTemplateNameHeaderAvailable){
                                fieldLdapNamesArray = new ArrayList();
                                ArrayList<Long> mgmtRuleConditionFields = MgmtRuleHandler.getMgmtRuleFieldIds(layoutId,true);
                                ArrayList<Long> mgmtRuleResultFields = MgmtRuleHandler.getMgmtRuleFieldIds(layoutId,false);
                                fieldLdapNamesArray.addAll(FcLayoutViewHandler.getLDAPNames(mgmtRuleConditionFields));
                                fieldLdapNamesArray.addAll(FcLayoutViewHandler.getLDAPNames(mgmtRuleResultFields));
                                FcExecuteFormFlow.addNamingFormatFieldsLdapNames(resultDataContainer,fieldLdapNamesArray);
                              }else if(isNamingLdapNamesFilled){
                                FcExecuteFormFlow.addNamingFormatFieldsLdapNames(resultDataContainer,fieldLdapNamesArray);
                                isNamingLdapNamesFilled = false;
                              }
                            // The AD container filled here is local and is not written; only the
                            // values placed in resultDataContainer are used further on.
                            fillADDataForWorkFlowModify(guid,domainName,resultDataContainer, adDataContainer, templateCategoryId, rb, prop, fieldLdapNamesArray);
                        }
              			// A row without a GUID is only logged; it still goes through the rest of
              			// the processing.
              			if(guid.isEmpty()){
              				logg.log(Level.INFO, "object Guid empty for the verctor-"+vector.toString());
              			}
                    }
              		prop.put("isModification", isModifyObjectCategory);
              		if(request!=null){
              			prop.put("authObject", ClientUtil.getAuthObject(request));
              		}
              		// When the caller named a key column by index, that column is removed from the
              		// header and the row before the CSV values are matched to fields. The header
              		// vector here is the caller's own, not the clone.
              		if(keyLdapIndex!=-1){
              			headerVector.remove(keyLdapIndex);
              			vector.remove(keyLdapIndex);
              		}
              		// Filling is skipped when there are no headers or the only header is
              		// objectGUID, leaving the user data empty.
              		if(!headerVector.isEmpty() && !(headerVector.size()==1 && headerVector.contains("objectGUID"))){
              			fillUserDataFromCSV(headerVector,vector,defaultLayoutFormContainer,userDataContainer,templateCategoryId, rb, prop);
              		}
              		iMgmtHandler.updateFieldsAttributes(userDataContainer);
              		iMgmtHandler.updateFieldValuesToAttributes(userDataContainer);
              		// Subtabs selected by the user data are passed to fillResultDataObject, which
              		// combines them with the layout's own selection for categories other than user
              		// modification.
              		JSONObject selectedSubTabDetails=iMgmtHandler.getSelectedSubTabDetails(userDataContainer, prop);
              		// User-data rows of this object are added before the result rows, and
              		// fillEmptyResultDataObjectIfEmpty below relies on them to find objects
              		// without a result row.
              		fillDataObject(dataObj, objectIndexId, Integer.valueOf(FcExecuteActionConstants.userDataId), userDataContainer,templateCategoryId);
              		// Rows on the selected layout share the IAM apps built before the loop; other
              		// layouts build new FcIamApps only when the layout changes from the previous
              		// row.
              		if(selectedLayoutId.equals(layoutId)){
              			
              			fcIamApps=defaultFcLayoutIamApps;
              			
              		}else {
      					if(!previousLayoutID.equals(layoutId)) {
      							fcIamApps = new FcIamApps(templateCategoryId,layoutId,rb);
      					}
      				}
      				previousLayoutID = layoutId;
      		  		// Flags: unselected IAM app fields kept, not a management modification,
      		  		// unselected subtab fields removed; the handler is passed in so it is not
      		  		// looked up again.
      		  		fillResultDataObject(dataObj,objectIndexId,templateCategoryId,resultDataContainer,userDataContainer,prop,selectedSubTabDetails,fcLayout,fcLayout.getSelectedIamAppsJsonArray(),rb,layoutId,fcIamApps,false,false,true,iMgmtHandler);
      		  		// Makes sure there is a result-data row for every object with a user-data row,
      		  		// even when no result field produced one.
      		  		fillEmptyResultDataObjectIfEmpty(dataObj);
      		  		String o365LicenseErrorMsg = "";
      		  		ArrayList<Long> mandatoryList=FcValidation.getConsolidatedMandatoryList(fcLayout.getSelectedIamAppsJsonArray(),fcIamApps);
              	  	int licenseHeaderIndex =  FcExecuteFormFlow.getLdapNameIndex(headerVector, "waadLicenseInfo");
              	  	int groupMemHeaderIndex =  FcExecuteFormFlow.getLdapNameIndex(headerVector, "GroupMemberObjectId");
              	  	// License and group checks apply only when the CSV has the waadLicenseInfo or
              	  	// GroupMemberObjectId column and the row's layout selects the Office 365
              	  	// application.
              	  	if(licenseHeaderIndex != -1 || groupMemHeaderIndex != -1){
              	  		boolean isO365AppSelected = false;
              	  		JSONArray selectedIamAppsJsonArray = fcLayout.getSelectedIamAppsJsonArray();
              			if(selectedIamAppsJsonArray != null){
              				for(int i = 0; i < selectedIamAppsJsonArray.length(); i++){
              					if((selectedIamAppsJsonArray.getInt(i) == FcLayoutConstants.OFFICE_365_APPID.intValue())){
              						isO365AppSelected = true;
              						break;
              					}
              				}
              			}
              			if(licenseHeaderIndex != -1 && isO365AppSelected){
              				JSONObject licenseDetails = FcLayoutAuth.isValidLicenseDetails(licenseHeaderIndex, vector,domainName,session,loginId,rb);
              				// Missing flags default to an invalid license and an authorized one,
              				// so a reply without isValidLicense counts as invalid.
              				boolean isValidLicense = licenseDetails.has("isValidLicense") ? licenseDetails.getBoolean("isValidLicense") : false;
              				boolean isAuthorizedLicense = licenseDetails.has("isAuthorizedLicense") ? licenseDetails.getBoolean("isAuthorizedLicense") : true;
              				// The message for an invalid license is picked in order: no mapped
              				// Office 365 accounts, then the named license, then a generic text; an
              				// authorization failure uses the named-license text when the name is
              				// known.
              				if(!isValidLicense){
              					if(licenseDetails.has("isEmptySkuList")){
              						o365LicenseErrorMsg = rb.getString("admp.mgmt.fc_layout_error.no_o365_accounts_mapped");
              					}
              					else if(licenseDetails.has("licenseVal")){
              						String licenseVal = licenseDetails.getString("licenseVal");
              						o365LicenseErrorMsg = MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.license_name_not_valid"),licenseVal );
              					}
              					else{
              						o365LicenseErrorMsg = rb.getString("admp.mgmt.fc_layout_error.license_name_not_valid_error");
              					}
              				}
              				else if(! isAuthorizedLicense){
              					if(licenseDetails.has("licenseVal")){
              						String licenseVal = licenseDetails.getString("licenseVal");
              						o365LicenseErrorMsg = MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.license_name_not_authroized"),licenseVal );
              					}
              					else{
              						o365LicenseErrorMsg = rb.getString("admp.mgmt.fc_layout_error.license_name_not_authroized");
              					}
              				}
              		  	   }
              			if(groupMemHeaderIndex != -1 && isO365AppSelected){
              				boolean isAuthorizedGroups = FcLayoutAuth.isAuthorizedGroups(groupMemHeaderIndex, vector,domainName,session,loginId,rb);
              				if(!isAuthorizedGroups){
              					// The group failure text is appended to any license message rather
              					// than replacing it.
              					o365LicenseErrorMsg = o365LicenseErrorMsg + rb.getString("admp.mgmt.fc_layout_error.group_membership_not_authroized");
              				}
              			}
              		  	 }
              		  	// Only without a request, as in automated runs, does a license or group
              		  	// problem become a blocking error; with a request it is folded into the
              		  	// row's validation message below instead.
              		  	if(o365LicenseErrorMsg.length() > 0){
              		  		if(request == null){
              		  			errorMsgObject = new JSONObject();
              		  			errorMsgObject.put("error", "o365LicError");//NO I18N
              		  			errorMsgObject.put("values", "");
              		  			errorMsgObject.put("errorMsg", o365LicenseErrorMsg);
              		  			errorMsgArray.put(errorMsgObject);
              		  		}
              		  	}
              		  	if(errorMsgArray.length() > 0){
          					errorDetailsObj.put("errorMsg", errorMsgArray);
          					return false;
          				}
              		  	String errorMsg="";
              		  	// Validation is skipped for category 6, leaving errorMsg empty.
              		  	if(templateCategoryId.compareTo(6L)!=0){
              		  		errorMsg=FcValidation.getValidationStatusMsg(templateCategoryId,resultDataContainer,rb,mandatoryList,fcIamApps);
              		  	}
              		  	// The license text is appended as the next numbered item of the validation
              		  	// message. Example: '1. A<br/>2. B' has one break, so count becomes 3 and
              		  	// '<br/>3. ' is added, then the escaped license message and '. ', or a
              		  	// single space when the message already ends with a period.
              		  	if(!o365LicenseErrorMsg.isEmpty()){
              		  		if(!errorMsg.isEmpty()){
              		  			int count = StringUtils.countMatches(errorMsg, "<br/>");
              		  			count = count + 2;
              		  			errorMsg= errorMsg + "<br/>";
              		  			errorMsg= errorMsg + count +  ". ";
              		  			errorMsg=errorMsg+EscapeUtil.htmlEscape(o365LicenseErrorMsg);
              		  			errorMsg=errorMsg+ ( o365LicenseErrorMsg.charAt(o365LicenseErrorMsg.length() - 1) == '.'?" ":". ");
              		  			objectIndexIdRow.set("VALIDATION_STATUS_MESSAGE",errorMsg);
              		  		}
              		  		else{
              		  			// On its own, the license message is HTML-encoded before it is
              		  			// stored.
              		  			objectIndexIdRow.set("VALIDATION_STATUS_MESSAGE",com.adventnet.sym.adsm.common.server.security.ADMPEncoder.encodeHTML(o365LicenseErrorMsg));
              		  		}
              		  	}
              		  	else{
              		  		objectIndexIdRow.set("VALIDATION_STATUS_MESSAGE",errorMsg);
              		  	}
                        // Only rows that created an index row are counted; every 500 of them the
                        // batch is inserted and a new empty DataObject collects the next rows, so
                        // the DataObject passed in only holds the first batch.
                        objectCount++;
                        // Write to the DB in batches of 500 objects
              		  	if(objectCount % 500 == 0){
                  		  	logg.log(Level.INFO, "CSV Import reaches 500 objects. Inserting the values into DB of total size " + objectCount);
                            CommonUtil.getPersistence().add(dataObj);
                            dataObj = CommonUtil.getPersistence().constructDataObject();
                  	    }
                    }
			  }
			  // Inserts the last partial batch.
			  if(!dataObj.isEmpty()){
							CommonUtil.getPersistence().add(dataObj);
			  }
			debug=false;
			return true;
		}catch (DataAccessException dAE) {
			dAE.printStackTrace();
			try{
				errorDetailsObj.put("errorMsg", new JSONArray().put(rb.getString("client.groups.CSVGroupAction.db_error_occured_please_check_the_LDAP_attribute_names_their_values_in_the_CSV_file")));
				if(list.size() >= 500){
					logg.log(Level.INFO, "Deleting the values into DB");
					DataAccess.delete("FcBulkObjectIndexDetails", new Criteria(Column.getColumn("FcBulkObjectIndexDetails", "OBJECT_CREATION_ID"), objectCreationId, 0));
				}
			}catch(Exception e){
				
			}
			 return false;
		} catch (Exception e) {
			e.printStackTrace();
			try{
				JSONObject errorMsgObject = new JSONObject();
				errorMsgObject.put("error", "common");
				errorMsgObject.put("values", "");
				errorMsgObject.put("errorMsg", rb.getString("admp.workflow.robo_requester.history.excep_in_updating_data"));
				errorDetailsObj.put("errorMsg", new JSONArray().put(errorMsgObject));
				if(list.size() >= 500){
					logg.log(Level.INFO, "Deleting the values into DB");
					DataAccess.delete("FcBulkObjectIndexDetails", new Criteria(Column.getColumn("FcBulkObjectIndexDetails", "OBJECT_CREATION_ID"), objectCreationId, 0));
				}
			}catch(Exception e1){

			}
			return false;
       }
	
	}

	/**
	 * Modification import in two passes over the CSV rows. The first pass builds the row keys,
	 * groups the LDAP lookup terms of distinct keys into filters of 100, and checks header
	 * authorization per distinct row. The second pass stages each distinct row: an index row, user
	 * data from the CSV and, with import-and-validate, the AD values found by key, the rebuilt
	 * result data and a validation message. Rows repeating a key are skipped and reported under
	 * duplicateRowErrorMsg. Without import-and-validate, the filters and row keys are kept on the
	 * bean for updateGUIDForImportedObjects.
	 */
	public static boolean addObjectDetailsForModification(Long objectCreationId,HttpServletRequest request, DataObject dataObj, JSONObject errorDetailsObj, Vector headerVector, ArrayList<Vector> list, Long templateCategoryId, Long loginId, AdventNetResourceBundle rb, String domainName,boolean isTemplateNameHeaderAvailable, int templateNameHeaderIndex, Long selectedLayoutId, boolean checkAuthorization, Hashtable dpValues) {
		try {
			IMgmtHandler iMgmtHandler = FcExecuteFormFlow.getMgmtHandlerInstance(templateCategoryId);
			FcFormDataContainer defaultContainer = new FcFormDataContainer();

			Long defaultLayoutId = FcDefaultLayoutHandler.getDefaultLayoutId(templateCategoryId, FcExecuteActionConstants.ALL_FIELDS_SYSTEM_DEFAULT_TEMPLATE_EXEC_TYPE);
			FcLayout defaultLayout = new FcLayout(defaultLayoutId,rb,domainName);
			defaultContainer.init(defaultLayout);

			FcExecuteFormFlow.setDomainSpecificFieldValues(dpValues,defaultContainer, domainName, rb, loginId, templateCategoryId);
			iMgmtHandler.updateFieldsAttributes(defaultContainer);
			JSONObject serializedJSONObject = defaultLayout.serializeToJsonObject(); //To generate a serialize JSON object for default layout
			FcLayout defaultFcLayout = new FcLayout(selectedLayoutId,rb,domainName);

			Properties templateActionDetails = FcLayoutViewHandler.getTemplateActionDetails(templateCategoryId);
			Long actionId = (Long) templateActionDetails.get("BULK_MGMT_ACTION_ID");

			JSONArray errorMsgArray = new JSONArray();

			// Unlike the creation path, the session is always used here: the auth object is read
			// from it and each row checks it for expiry.
			HttpSession session = request.getSession();
			int objectCount = 0;
			// Header and rows are kept on the bean so reImportDataForModification can run this
			// import again from them.
			FcBulkExecuteFormBean fcBulkExecuteFormBean=ClientUtil.getBulkExecuteFormBean(request);
			fcBulkExecuteFormBean.setHeaderVector(headerVector);
			fcBulkExecuteFormBean.setObjectsVectorList(list);
			fcBulkExecuteFormBean.setIsMgmtModification(true);

			// The lookup criteria are chosen once per bean. An objectGUID column wins outright;
			// otherwise the first name of mgmtSearchCritLdapNames present in the header is used,
			// compared ignoring case, and only that one name. With neither, the import fails with
			// the key-LDAP-missing message.
			if(fcBulkExecuteFormBean.getSearchCritLdapNames()==null)
			{
				ArrayList searchCritLdapNames=new ArrayList();
				int objectGuidHeaderIndex=FcExecuteFormFlow.getLdapNameIndex(headerVector, "objectGUID");
				if(objectGuidHeaderIndex==-1)
				{
					int vectorSize=headerVector.size();
					for(int i=0;i<mgmtSearchCritLdapNames.length;i++)
					{
						for(int k=0;k<vectorSize;k++)
						{
							if(headerVector.get(k).toString().equalsIgnoreCase(mgmtSearchCritLdapNames[i]))
							{
								searchCritLdapNames.add(mgmtSearchCritLdapNames[i]);
								break;
							}
						}
						if(!searchCritLdapNames.isEmpty())
							break;
					}
				}
				else
				{
					searchCritLdapNames.add("objectGUID");
				}
				if(searchCritLdapNames.isEmpty())
				{
					JSONObject errorMsgObject = new JSONObject();
					errorMsgObject.put("error", "Key Ldap not found");
					errorMsgObject.put("errorMsg", rb.getString("admp.ad_mgmt.modify_user.key_ldap_name_missing"));
					errorMsgArray.put(errorMsgObject);
					errorDetailsObj.put("errorMsg",errorMsgArray);
					return false;
				}
				fcBulkExecuteFormBean.setSearchCritLdapNames(searchCritLdapNames);
			}

			// Authorized OUs for the GUID check: with OU-based delegation they are the keys of the
			// delegated map, which is also kept for its exclusions; otherwise they come from the
			// auth object's per-domain OU map. A missing list becomes an empty one.
			ArrayList ouList=null;
			HashMap ouAndExcludeMap = null;
			ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
			if (Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"))) {
				ouAndExcludeMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName,FcExecuteActionConstants.BULK_MODIFY_USING_TEMPLATE_ACTION_ID, authObject);
				if (ouAndExcludeMap != null) {
					ouList = new ArrayList(ouAndExcludeMap.keySet());
				}

			} else {
				Hashtable authorizedDomainOUHash =authObject.getDomainOUsMap();
				ouList= (ArrayList)authorizedDomainOUHash.get(domainName);
			}
			if(ouList==null)
			{
				ouList=new ArrayList();
			}
			logg.log(Level.INFO,"CSV Import data processing Initiated. Object count: " + list.size());
			Hashtable layoutCache = new Hashtable();
			Properties prop = new Properties();
			prop.put("domainName", domainName);
			prop.put("domainDNSName", DomainHandler.getDomainDNSName(domainName));
			prop.put("loginId", loginId);
			prop.put("isWorkFlowMode", !checkAuthorization);
			IMgmtListener iMgmtListener= new FcUserModificationListener();
			// m counts distinct keys; every chunkValue of them closes the current filter and
			// starts a new one, so 250 distinct keys give three filters of 100, 100 and 50 terms.
			int m=0;
			int chunkValue=100;
			ArrayList searchStringList=new ArrayList();

			ArrayList importedObjectsPropsList=new ArrayList();

			// Each distinct row adds '(&', one term per criterion and ')' to this OR. For
			// sAMAccountName values jdoe and asmith the finished filter is
			// (&(objectClass=user)(objectCategory=user)(|(&(sAMAccountName=jdoe))(&(sAMAccountName=asmith)))).
			String searchString="(&(objectClass=user)(objectCategory=user)(|";
			ArrayList searchCritLdapNames = fcBulkExecuteFormBean.getSearchCritLdapNames();
			ArrayList searchCritLdapNamesIndexes = new ArrayList();
			// Positions of the criteria columns in the header; a criterion missing from the header
			// is skipped, so it plays no part in filters or keys.
			for(int j=0;j<searchCritLdapNames.size();j++)
			{
				String ldapName=(String)searchCritLdapNames.get(j);
				int headerIndex=FcExecuteFormFlow.getLdapNameIndex(headerVector, ldapName);
				if(headerIndex!=-1)
				{
					searchCritLdapNamesIndexes.add(headerIndex);
				}
			}
			ArrayList keysList = new ArrayList();
			for(Vector vector : list){
				String key = "";
				// Works on a copy so a duplicate row's terms can be dropped without touching the
				// filter built so far.
				String queryString = String.valueOf(searchString);
				queryString+="(&";
				for(int j=0;j<searchCritLdapNamesIndexes.size();j++)
				{
					int headerIndex = (Integer)searchCritLdapNamesIndexes.get(j);
					String ldapName = (String)headerVector.get(headerIndex);
					String ldapValue=((String) vector.get(headerIndex)).trim();
					//Normalize boolean values
					if(checkboxAttributesList.contains(ldapName.toLowerCase()))
					{
						// For checkbox criteria, true or 1 becomes TRUE and false or 0 becomes
						// FALSE in both the filter and the key; other values pass through
						// unchanged.
						if(ldapValue.equals("true")||ldapValue.equals("1")){ ldapValue = "TRUE"; }
						if(ldapValue.equals("false")||ldapValue.equals("0")){ ldapValue = "FALSE"; }
					}
					// An empty value searches for objects that lack the attribute.
					if(ldapValue.isEmpty()) {
						queryString+="(!("+ldapName+"=*))";
					}else{
						// GUID values are converted to the hex form used in LDAP filters; every
						// other value has LDAP special characters escaped.
						if(ldapName.equalsIgnoreCase("objectguid")) {
							queryString+="("+ldapName+"="+StrUtil.getHexCodeForGuid(ldapValue)+")";
						} else {
							queryString+="("+ldapName+"="+CommonUtil.escapeSpecialCharacters(ldapValue)+")";
						}
					}
					// The row key is the lowercased criteria values joined by underscores, for
					// example 'jdoe' for one criterion or 'jdoe_sales' for two.
					// searchAndGetObjectsProperties builds the same form from the AD results so
					// hits can be matched back to rows.
					if(j>0){
						key+="_";
					}
					key+=ldapValue.toLowerCase();
				}

				// A key already seen adds nothing to the filter and skips the authorization check.
				if(!keysList.contains(key)){
					m++;
					keysList.add(key);
					searchString=queryString;
					searchString+=")";

					Long layoutId=selectedLayoutId;
					if(isTemplateNameHeaderAvailable){
						Object layoutIdObj = vector.get(templateNameHeaderIndex);
						if(layoutIdObj!=null && !layoutIdObj.toString().equals("")){
							// Unlike the creation path, the template name is resolved without a
							// resource bundle here.
							Long tempLayoutId=FcLayoutViewHandler.getLayoutId(layoutIdObj.toString(),templateCategoryId);
							if(tempLayoutId!=null){
								layoutId=tempLayoutId;
							}
						}
					}

					FcLayout fcLayout = null;
					if(selectedLayoutId.compareTo(layoutId)==0)
					{
						fcLayout=defaultFcLayout.clone();
					}
					else
					{
						fcLayout = new FcLayout(layoutId,rb);
					}
					FcFormDataContainer resultDataContainer = new FcFormDataContainer();
					FcFormDataContainer resultContainerForAuth = new FcFormDataContainer();
					resultDataContainer.init(fcLayout);
					setAdventNetResourceBundle(resultDataContainer, rb);

					resultContainerForAuth.init(fcLayout, true);
					if(FcLayoutViewHandler.isDomainNameEmpty(layoutId))
					{
						FcExecuteFormFlow.setDomainSpecificFieldValues(dpValues,resultDataContainer, domainName, rb, loginId, templateCategoryId);
					}

					iMgmtHandler.updateFieldsAttributes(resultDataContainer);
					FcExecuteFormFlow.fillAuthorizedFields(request,resultDataContainer,templateCategoryId,domainName,actionId,layoutCache); // To check the fields authorized for this action.

					//Check authorization
					List<String> keyLdapNameList=new ArrayList<String>();
					// Authorization is checked against this row's layout; names that are key LDAP
					// attributes are collected into keyLdapNameList and stored on the bean instead
					// of becoming errors. Any error message ends the import at once.
					fillAuthorizationData(request, resultContainerForAuth, keyLdapNameList, templateCategoryId, domainName, headerVector,checkAuthorization, rb, errorMsgArray);
					fcBulkExecuteFormBean.setKeyLdapNameList(keyLdapNameList);
					if (errorMsgArray.length()>0) {
						errorDetailsObj.put("errorMsg",errorMsgArray);
						return false;
					}

					// Closing a full chunk: the two parentheses end the OR and the outer AND
					// before the filter is stored and a fresh prefix is started.
					if(m%chunkValue==0)
					{
						searchString+="))";
						searchStringList.add(searchString);
						searchString="(&(objectClass=user)(objectCategory=user)(|";
					}
				}
			}

			// Closes the last partial chunk; when the count is an exact multiple of 100 the last
			// filter was already closed, and with no distinct keys no filter is stored at all.
			if(m%chunkValue!=0)
			{
				searchString+="))";
				searchStringList.add(searchString);
			}
			ArrayList fieldLdapNamesArray=new ArrayList();
			Hashtable adDataHash=new Hashtable();
			// With import-and-validate, AD is searched now and the attribute list to fetch per
			// object is assembled: the listener's mandatory fields, the CSV columns, attributes
			// needed to interpret some of them (primaryGroupID for memberOf and removeMemberOf,
			// memberOf for removeMemberOf, altRecipient for deliverAndRedirect) and a fixed set.
			if(fcBulkExecuteFormBean.IsImportAndValidate())
			{
				adDataHash=searchAndGetObjectsProperties(domainName,loginId,searchCritLdapNames,searchStringList);
				fieldLdapNamesArray.addAll(iMgmtListener.getMandatoryFields());
				fieldLdapNamesArray.addAll(fcBulkExecuteFormBean.getCsvLdapNames());
				if(fieldLdapNamesArray.contains("memberOf")){
					fieldLdapNamesArray.add("primaryGroupID");
				}
				if(fieldLdapNamesArray.contains("removeMemberOf")){
					fieldLdapNamesArray.add("primaryGroupID");
					fieldLdapNamesArray.add("memberOf");
				}
				if(fieldLdapNamesArray.contains("deliverAndRedirect")){
					fieldLdapNamesArray.add("altRecipient");
				}
				fieldLdapNamesArray.add("manager");
				fieldLdapNamesArray.add("OUName");
				fieldLdapNamesArray.add("description");
				fieldLdapNamesArray.add("displayName");
				fieldLdapNamesArray.add("msExchPoliciesExcluded");

				if (!isTemplateNameHeaderAvailable) { // To add fields only if selectedLayer is fetched
					//Add LdapName
					FcFormDataContainer resultDataContainer = new FcFormDataContainer();
					resultDataContainer.init(defaultFcLayout);

					// This container only serves to discover LDAP names from rules, macros, naming
					// formats, template mandatory fields and non-empty multi-value fields of the
					// selected layout; it is not saved.
					iMgmtHandler.updateFieldsAttributes(resultDataContainer);

					//Add the LdapNames of Result Data from MgmtRule
					ArrayList<Long> mgmtRuleConditionFields = MgmtRuleHandler.getMgmtRuleFieldIds(selectedLayoutId, true);
					ArrayList<Long> mgmtRuleResultFields = MgmtRuleHandler.getMgmtRuleFieldIds(selectedLayoutId, false, resultDataContainer, fieldLdapNamesArray);
					fieldLdapNamesArray.addAll(FcLayoutViewHandler.getLDAPNames(mgmtRuleConditionFields));
					fieldLdapNamesArray.addAll(FcLayoutViewHandler.getLDAPNames(mgmtRuleResultFields));
					fieldLdapNamesArray.addAll(FcExecuteFormFlow.getAllLdapMacros(resultDataContainer));

					FcExecuteFormFlow.addNamingFormatFieldsLdapNames(resultDataContainer, fieldLdapNamesArray);
					FcExecuteFormFlow.addTemplateMandatoryLdapNames(resultDataContainer, fieldLdapNamesArray);
					fieldLdapNamesArray.addAll(FcExecuteFormFlow.addNonEmptyMultiValueAttributes(resultDataContainer,FcExecuteFormFlow.multiValueComponentsList));
				}
			}
			ArrayList objectKeysList=new ArrayList();
			for(Vector vector : list){
				// Each row gets its own copy of the attribute list because fillADDataContainer
				// adds names to it and removes duplicates in place.
				ArrayList toBeFetchedAttribList=(ArrayList)fieldLdapNamesArray.clone();
				String ldapValue="";
				String ldapName="";
				String guid="";
				String key="";
				try{
					session.getAttribute("ADMP_AUTH_OBJECT");
				} catch(IllegalStateException ex){
					logg.log(Level.INFO,"CSV Import has been aborted. Session has expired");
					errorDetailsObj.put("errorMsg",new JSONArray());
					return false;
				}
				// The key is rebuilt in the same joined, lowercased form as in the first pass;
				// manager and altRecipient values are reduced to a name from their DN, and
				// checkbox true or false become 1 or 0 here.
				for(int j=0;j<searchCritLdapNamesIndexes.size();j++)
				{
					int headerIndex = (Integer)searchCritLdapNamesIndexes.get(j);
					ldapValue=((String) vector.get(headerIndex)).trim();
					ldapName=(String)headerVector.get(headerIndex);
					if(ldapName.equalsIgnoreCase("manager")||ldapName.equalsIgnoreCase("manager")||ldapName.equalsIgnoreCase("altRecipient")) {
						ldapValue = StrUtil.getNameFromDN(ldapValue);
					}
					if(checkboxAttributesList.contains(ldapName.toLowerCase()))
					{
						if(ldapValue.equalsIgnoreCase("true")) { ldapValue = "1"; }
						if(ldapValue.equalsIgnoreCase("false")) { ldapValue = "0"; }
					}
					if(j>0){
						key+="_";
					}
					key+=ldapValue.toLowerCase();
				}

				// Only the first row for a key is staged; later rows with that key set
				// duplicateRowErrorMsg and are logged.
				if(!objectKeysList.contains(key)){
					objectKeysList.add(key);
					defaultLayout = new FcLayout();
					defaultLayout.init(serializedJSONObject); //Get the Layout from serialized representation
					Long layoutId=selectedLayoutId;
					if(isTemplateNameHeaderAvailable)
					{
						Object layoutIdObj=vector.get(templateNameHeaderIndex);
						if(layoutIdObj!=null && !layoutIdObj.toString().equals("")){
							Long tempLayoutId=FcLayoutViewHandler.getLayoutId(layoutIdObj.toString(),templateCategoryId);
							if(tempLayoutId!=null)
							{
								layoutId=tempLayoutId;
							}
						}
					}

					//Layout handling for input data container
					FcLayout fcLayout = null;
					if(selectedLayoutId.compareTo(layoutId)==0)
					{
						fcLayout=defaultFcLayout.clone();
					}
					else
					{
						fcLayout = new FcLayout(layoutId,rb);
					}
					FcFormDataContainer resultDataContainer = new FcFormDataContainer();
					resultDataContainer.init(fcLayout);
					setAdventNetResourceBundle(resultDataContainer, rb);
					//Set the domain specific values
					if(FcLayoutViewHandler.isDomainNameEmpty(layoutId))
					{
						FcExecuteFormFlow.setDomainSpecificFieldValues(dpValues,resultDataContainer, domainName, rb, loginId, templateCategoryId);
					}
					FcFormDataContainer userDataContainer = new FcFormDataContainer();
					FcFormDataContainer defaultLayoutFormContainer = defaultContainer.clone();
					iMgmtHandler.updateFieldsAttributes(defaultLayoutFormContainer);
					// These entries overwrite the shared prop for each row before the CSV values
					// are filled.
					prop.put("isModification",true);
					prop.put("authObject",authObject);
					fillUserDataFromCSV(headerVector,vector, defaultLayoutFormContainer, userDataContainer,templateCategoryId,rb,prop);
					StringBuilder searchModifyErrorMsg = new StringBuilder();

					iMgmtHandler.updateFieldsAttributes(userDataContainer);
					iMgmtHandler.updateFieldValuesToAttributes(userDataContainer);
					//validation
					boolean processErrorMsg = true; //Validation messages are skipped when the object is not found

					// The index row is added to dataObj only after the AD lookup, so it already
					// carries the GUID, or the lookup error as its validation message, when ids
					// are generated.
					Row objectIndexIdRow = new Row("FcBulkObjectIndexDetails");
					objectIndexIdRow.set("OBJECT_CREATION_ID", objectCreationId);
					objectIndexIdRow.set("LAYOUT_ID", layoutId);
					FcFormDataContainer adData=new FcFormDataContainer();//Container for AdData
					Properties valuesList=new Properties();
					iMgmtHandler.updateFieldsAttributes(resultDataContainer);
					// Result fields are restricted to those this user may set for the bulk action.
					FcExecuteFormFlow.fillAuthorizedFields(request,resultDataContainer,templateCategoryId,domainName,actionId); // To check the fields authorized for this action.
					if(fcBulkExecuteFormBean.IsImportAndValidate())
					{
						Properties props=new Properties();
						props.put("loginId",loginId);
						props.put("layoutId",layoutId);
						props.put("isTemplateNameHeaderAvailable",isTemplateNameHeaderAvailable);
						// Resolves the row key to a GUID through the AD search results and the OU
						// authorization check, then fetches the object's AD values into adData and
						// the result container. An empty GUID means not found, ambiguous or not
						// authorized; the reason is stored on the index row and the license and
						// validation steps are skipped.
						Properties adProps = fillADDataForModification(fcBulkExecuteFormBean,authObject,adDataHash,key,userDataContainer,resultDataContainer, adData, searchModifyErrorMsg,props,ouList,toBeFetchedAttribList,rb,ouAndExcludeMap);
						if(adProps.get("guid")!=null){
							guid = (String)adProps.get("guid");
						}
						if(adProps.get("valuesList")!=null){
							valuesList = (Properties)adProps.get("valuesList");
						}
						// The Office 365 object id from AD is passed on through the shared prop.
						if(valuesList.containsKey("o365ObjectID")){
							prop.put("o365ObjectID",valuesList.get("o365ObjectID"));
						}
						if(!guid.isEmpty())
						{
							objectIndexIdRow.set("OBJECT_GUID", guid);
						}
						else{
							objectIndexIdRow.set("VALIDATION_STATUS_MESSAGE", searchModifyErrorMsg.toString());//To display CSV error msg if object details is not found in obj modification.
							processErrorMsg=false;
						}
					}
					dataObj.addRow(objectIndexIdRow);
					DataAccess.fillGeneratedValues(dataObj);
					Long objectIndexId = (Long) objectIndexIdRow.get("OBJECT_INDEX_ID");
					// In deferred mode the row key and new index id are kept so
					// updateGUIDForImportedObjects can set the GUID after a later AD search.
					if(!fcBulkExecuteFormBean.IsImportAndValidate())
					{
						fcBulkExecuteFormBean.setSearchStringList(searchStringList);
						Properties objectProps=new Properties();
						objectProps.put("searchKey", key);
						objectProps.put("objectIndexId", objectIndexId);
						importedObjectsPropsList.add(objectProps);
					}

					JSONObject selectedSubTabDetails = iMgmtHandler.getSelectedSubTabDetails(userDataContainer, prop);
					fillDataObject(dataObj, objectIndexId, FcExecuteActionConstants.userDataId, userDataContainer, templateCategoryId);//To fill the user data
					prop.put("importAndValidate", fcBulkExecuteFormBean.IsImportAndValidate());
					// Without the two Exchange deciding fields in the result, the mail state comes
					// from the AD values; in deferred mode valuesList is empty and nothing is set.
					if(!isExchSubTabDecidingFieldsPresent(resultDataContainer)){
						setExchSelectedSubtabBasedOnADData(prop,valuesList);
					}

					//Result data set
					if(fcBulkExecuteFormBean.IsImportAndValidate()&&(!guid.isEmpty()))
					{
						// With a GUID the result is built without a layout object, so subtab
						// selection comes from the container and prop, and fields of unselected
						// subtabs are removed. Otherwise the layout's selection is used and those
						// fields are kept. In both calls naming formats and rules run only when
						// prop says importAndValidate.
						fillResultDataObject(dataObj, objectIndexId, templateCategoryId, resultDataContainer, userDataContainer, prop, selectedSubTabDetails, null,
								fcLayout.getSelectedIamAppsJsonArray(), rb, layoutId, null, false, true, true); //To fill result data
					}
					else{
						fillResultDataObject(dataObj, objectIndexId, templateCategoryId, resultDataContainer, userDataContainer, prop, selectedSubTabDetails, fcLayout,
								fcLayout.getSelectedIamAppsJsonArray(), rb, layoutId, null, false, true, false); //To fill result data
					}

					//AD data set
					if(fcBulkExecuteFormBean.IsImportAndValidate()&&(!guid.isEmpty()))
					{
						// Container for DB(AD Data) to populate
						iMgmtHandler.updateFieldsAttributes(adData);
						// AD values are stored under the AD-data index type after the same subtab
						// pruning, followed by the mandatory-values row built from the raw AD
						// values.
						iMgmtHandler.updateFieldValuesToAttributes(adData);
						JSONObject adSelectedSubTabDetails = iMgmtHandler.getSelectedSubTabDetails(adData, prop);
						//Set Specific Subtabs
						iMgmtHandler.removeUnSelectedSubTabFields(adData, adSelectedSubTabDetails);
						fillDataObject(dataObj,objectIndexId,FcExecuteActionConstants.adDataId, adData, templateCategoryId); //To fill the adData

						//DB data fill point to fill mandatory values for databse data.
						fillMandatoryValues(dataObj,objectIndexId,valuesList);
					}
					// Fills mail store, alias or target address into the AD row when the mail
					// state was decided and those columns are still empty.
					fillExchMandatoryColumnsIfEmpty(prop,valuesList,dataObj,objectIndexId);
					fillEmptyResultDataObjectIfEmpty(dataObj); //To fill empty values in empty results data obj

					// Skipped when the object was not found, because the lookup error is already
					// stored as the row message.
					if(processErrorMsg)
					{
						//Check the application have been selected or not for validating mandatory lic
						String o365LicenseErrorMsg="";
						//Check license is added or not
						FcIamApps fcIamApps = new FcIamApps(templateCategoryId, fcLayout.getLayoutId(), rb);
						// The Office 365 checks mirror the creation path, but here any license or
						// group problem is a blocking error whether or not there is a request.
						ArrayList<Long> mandatoryList = FcValidation.getConsolidatedMandatoryList(fcLayout.getSelectedIamAppsJsonArray(),fcIamApps);
						int licenseHeaderIndex = FcExecuteFormFlow.getLdapNameIndex(headerVector,"waadLicenseInfo");
						int groupMemHeaderIndex = FcExecuteFormFlow.getLdapNameIndex(headerVector,"GroupMemberObjectId");

						if(licenseHeaderIndex !=-1 ||groupMemHeaderIndex !=-1) {
							boolean isO365AppSelected = false;
							JSONArray selectedIamAppsJsonArray = fcLayout.getSelectedIamAppsJsonArray();
							if (selectedIamAppsJsonArray != null) {
								for (int i = 0; i < selectedIamAppsJsonArray.length(); i++) {
									if (selectedIamAppsJsonArray.getInt(i) == FcLayoutConstants.OFFICE_365_APPID) {
										isO365AppSelected = true;
										break;
									}
								}
							}
							if(licenseHeaderIndex !=-1){
								if(isO365AppSelected) {
									JSONObject licenseDetails = FcLayoutAuth.isValidLicenseDetails(licenseHeaderIndex, vector, domainName, session, loginId, rb);
									boolean isValidLicense = (licenseDetails.has("isValidLicense")) ? licenseDetails.getBoolean("isValidLicense") : false;
									boolean isAuthorizedLicense = (licenseDetails.has("isAuthorizedLicense")) ? licenseDetails.getBoolean("isAuthorizedLicense") : true;
									if (!isValidLicense) {
										if (licenseDetails.has("isEmptySkuList")) {
											o365LicenseErrorMsg = rb.getString("admp.mgmt.fc_layout_error.no_o365_accounts_mapped");
										} else if (licenseDetails.has("licenseVal")) {
											String licenseVal = licenseDetails.getString("licenseVal");
											o365LicenseErrorMsg = MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.license_name_not_valid"), licenseVal);
										} else {
											o365LicenseErrorMsg = rb.getString("admp.mgmt.fc_layout_error.license_name_not_valid_error");
										}
									} else if (!isAuthorizedLicense) {
										if (licenseDetails.has("licenseVal")) {
											String licenseVal = licenseDetails.getString("licenseVal");
											o365LicenseErrorMsg = MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.license_name_not_authroized"), licenseVal);
										} else {
											o365LicenseErrorMsg = rb.getString("admp.mgmt.fc_layout_error.license_name_not_authroized");
										}
									}
								}
							}
							if(groupMemHeaderIndex !=-1) {
								if(isO365AppSelected) {
									boolean isAuthorizedGroups = FcLayoutAuth.isAuthorizedGroups(groupMemHeaderIndex, vector, domainName, session, loginId, rb);
									if (!isAuthorizedGroups) {
										o365LicenseErrorMsg = o365LicenseErrorMsg + rb.getString("admp.mgmt.fc_layout_error.group_membership_not_authroized");
									}
								}
							}

						}

						if(o365LicenseErrorMsg.length()>0){
							JSONObject errorMsgObject = new JSONObject();
							errorMsgObject.put("error", "o365LicError");
							errorMsgObject.put("values", "");
							errorMsgObject.put("errorMsg", o365LicenseErrorMsg);
							errorMsgArray.put(errorMsgObject);
						}
						if (errorMsgArray.length()>0) {
							errorDetailsObj.put("errorMsg",errorMsgArray);
							return false;
						} else { //Fill the validation message
							// The validation message is only computed in import-and-validate mode;
							// deferred rows keep an empty message.
							if(fcBulkExecuteFormBean.IsImportAndValidate()){
								String errorMsg= FcValidation.getValidationStatusMsg(templateCategoryId,resultDataContainer, rb, mandatoryList, fcIamApps);
								objectIndexIdRow.set("VALIDATION_STATUS_MESSAGE",errorMsg);
							}
						}
					}
					objectCount++;
					// Every 500 staged rows are inserted and collection continues in a new
					// DataObject.
					if(objectCount%500==0)
					{
						logg.log(Level.INFO,"CSV Import reaches 500 objects. Inserting the values into DB of total size "+objectCount);
						CommonUtil.getPersistence().add(dataObj);
						dataObj=CommonUtil.getPersistence().constructDataObject();
					}
				}
				else
				{
					errorDetailsObj.put("duplicateRowErrorMsg",MessageFormat.format(rb.getString("admp.ad_mgmt.modify_user.duplicate_row_for_search_criteria"),searchCritLdapNames));
					logg.log(Level.INFO,"Duplicate row found in csv-- " + key+" for searchCriteriaLdapNames--"+searchCritLdapNames);
				}
			}
			// Deferred mode keeps the key and index id of every staged row on the bean.
			if(!fcBulkExecuteFormBean.IsImportAndValidate())
			{
				fcBulkExecuteFormBean.setImportedObjectsPropsList(importedObjectsPropsList);
			}
			if(!dataObj.isEmpty()){
				CommonUtil.getPersistence().add(dataObj);
			}

			debug = false; //Reset the flag
			return true;
		} catch(DataAccessException dAE) {
			dAE.printStackTrace();
			try{
				errorDetailsObj.put("errorMsg",new JSONArray().put(rb.getString("client.groups.CSVGroupAction.db_error_occured_please_check_the_LDAP_attribute_names_their_values_in_the_CSV_file")));
				if(list.size()>=500) {
					logg.log(Level.INFO,"Deleting the values into DB");
					Criteria sCriteria =new Criteria(Column.getColumn("FcBulkObjectIndexDetails","OBJECT_CREATION_ID"),objectCreationId,0);
					DataAccess.delete("FcBulkObjectIndexDetails",sCriteria);
				}
			}catch(Exception e) {

			}

			return false;
		} catch(Exception ex){
			ex.printStackTrace();
			try {
				JSONObject errorMsgObject = new JSONObject();
				errorMsgObject.put("error", "common");
				errorMsgObject.put("values", "");
				errorMsgObject.put("errorMsg", rb.getString("admp.workflow.robo_requester.history.excep_in_updating_data"));
				errorDetailsObj.put("errorMsg",new JSONArray().put(errorMsgObject));
			if(list.size()>=500) {
					logg.log(Level.INFO,"Deleting the values into DB");
					Criteria sCriteria = new Criteria(Column.getColumn("FcBulkObjectIndexDetails","OBJECT_CREATION_ID"),objectCreationId,0);
					DataAccess.delete("FcBulkObjectIndexDetails", sCriteria);
				}
			} catch(Exception e) {

			}
			return false;
		}
	}

	/**
	 * Adds one mandatory-values row for the object: each column takes the first value of its
	 * paired LDAP attribute from valuesList, and attributes missing there leave their column
	 * unset. Example: userAccountControl holding ['512'] sets USER_ACCOUNT_CONTROL to '512'. The
	 * row is only added to dataObj; saving is left to the caller.
	 */
	public static void fillMandatoryValues(DataObject dataObj, Long objectIndexId, Properties valuesList)
	{
		try{
			Row row = new Row("FcBulkUserMandatoryVals");
			row.set("OBJECT_INDEX_ID", objectIndexId);
			for(int i=0; i < mandatoryColumnNames.length; i++){
				ArrayList attribValueList = (ArrayList)valuesList.get(mandatoryLdapNames[i]);
				if(attribValueList != null){
					row.set(mandatoryColumnNames[i], (String)attribValueList.get(0));
				}
			}
			dataObj.addRow(row);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Reverse of fillMandatoryValues: reads the first stored row for the id and puts each non-null
	 * column back under its LDAP name as a one-element list. Returns empty Properties when there
	 * is no row or the read fails.
	 */
	public static Properties getMandatoryValuesFromDB(Long objectIndexId)
	{
		Properties valuesList = new Properties();
		try{
			Criteria crit = new Criteria(Column.getColumn("FcBulkUserMandatoryVals", "OBJECT_INDEX_ID"), objectIndexId, 0);
			DataObject dObj = CommonUtil.getPersistence().get("FcBulkUserMandatoryVals", crit);
			if(!dObj.isEmpty()){
				Row row = dObj.getFirstRow("FcBulkUserMandatoryVals");
				for(int i=0; i < mandatoryColumnNames.length; i++){
					ArrayList attribValueList = new ArrayList();
					if(row.get(mandatoryColumnNames[i]) != null){
						attribValueList.add((String)row.get(mandatoryColumnNames[i]));
						valuesList.put(mandatoryLdapNames[i], attribValueList);
					}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return valuesList;
	}

	/**
	 * Classifies the CSV headers against the layout and appends one message object per problem
	 * kind, unauthorized, hidden and read-only, to errorMsgArray; the caller treats any entry as
	 * failure. Unlike the creation path, headers missing from the layout are checked as custom
	 * attributes whatever checkAuthorization is, and key LDAP names go to keyLdapNameList instead
	 * of the error lists.
	 */
	public static void fillAuthorizationData(HttpServletRequest request, FcFormDataContainer resultContainerForAuth, 
			List <String> keyLdapNameList, Long templateCategoryId, String domainName, Vector headerVector,
			                                        boolean checkAuthorization, AdventNetResourceBundle rb, JSONArray errorMsgArray) throws Exception
	{
		ArrayList<String> nonAvailableLdapList = new ArrayList();
		ArrayList<String> unAuthorizedLdapNameList = new ArrayList();
		ArrayList<String> hiddenLdapNameList = new ArrayList();
		ArrayList<String> readOnlyLdapNameList = new ArrayList();

		isAuthorizedHeaders(resultContainerForAuth, headerVector, templateCategoryId, nonAvailableLdapList, unAuthorizedLdapNameList, hiddenLdapNameList, readOnlyLdapNameList, keyLdapNameList, checkAuthorization);
		if (nonAvailableLdapList.size() > 0) {
			isAuthorizedCustomFields(request,rb,domainName,templateCategoryId,nonAvailableLdapList, unAuthorizedLdapNameList, keyLdapNameList);
		}


		if (!unAuthorizedLdapNameList.isEmpty())
		{
			StringBuilder unAuthorizedLdapNameStr = new StringBuilder();
			for (int i = 0; i < unAuthorizedLdapNameList.size(); i++) {
				String ldapName = unAuthorizedLdapNameList.get(i);
				if (i != 0) {
					unAuthorizedLdapNameStr.append(", ");
				}
				unAuthorizedLdapNameStr.append(ldapName);
			}
			String errorMsg = MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.follng_attributes_not_authorized"), unAuthorizedLdapNameStr.toString());
			JSONObject errorMsgObject = new JSONObject();
			errorMsgObject.put("error", "Attributes_Not_Authorized");
			errorMsgObject.put("values", unAuthorizedLdapNameStr.toString());
			errorMsgObject.put("errorMsg", errorMsg);
			errorMsgArray.put(errorMsgObject);
		}

		if (!hiddenLdapNameList.isEmpty())
		{
			StringBuilder hiddenLdapNameStr = new StringBuilder();
			for (int i = 0; i < hiddenLdapNameList.size(); i++) {
				String ldapName = hiddenLdapNameList.get(i);
				if (i != 0) {
					hiddenLdapNameStr.append(", ");
				}
				hiddenLdapNameStr.append(ldapName);
			}
			String errorMsg = MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.follng_attributes_are_hidden"), hiddenLdapNameStr.toString());
			JSONObject errorMsgObject = new JSONObject();
			errorMsgObject.put("error", "Attributes_hidden");
			errorMsgObject.put("values", hiddenLdapNameStr.toString());
			errorMsgObject.put("errorMsg", errorMsg);
			errorMsgArray.put(errorMsgObject);
		}

		if (!readOnlyLdapNameList.isEmpty()) {
			StringBuilder readOnlyLdapNameStr = new StringBuilder();
			for (int i = 0; i < readOnlyLdapNameList.size(); i++) {
				String ldapName = readOnlyLdapNameList.get(i);
				if (i != 0) {
					readOnlyLdapNameStr.append(", ");
				}
				readOnlyLdapNameStr.append(ldapName);
			}
			String errorMsg = MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.follng_attributes_are_read_only"), readOnlyLdapNameStr.toString());
			JSONObject errorMsgObject = new JSONObject();
			errorMsgObject.put("error", "Read-Only");
			errorMsgObject.put("values", readOnlyLdapNameStr.toString());
			errorMsgObject.put("errorMsg", errorMsg);
			errorMsgArray.put(errorMsgObject);
		}

	}

	/**
	 * Deletes, straight in the database, the value rows of the given objects and index types from
	 * the category's single-value table, each multi-value table and the custom-attribute table.
	 * Every id is combined with every type: ids 5 and 6 with the result-data type remove the
	 * result rows of both objects and leave their user and AD rows.
	 */
	public static void deleteObjectIndexDetails(Long[] objectIndexId,Integer[] objectIndexType, Long templateCategoryId) throws Exception{
		
		// delete row in single value table
		String singleValueTableName = FcLayoutUtil.getSingleValueTableName(templateCategoryId);
		Criteria criteria = new Criteria(Column.getColumn(singleValueTableName, "OBJECT_INDEX_ID"),objectIndexId,8);
		criteria = criteria.and(new Criteria(Column.getColumn(singleValueTableName, "OBJECT_INDEX_TYPE"),objectIndexType,8));
		CommonUtil.getPersistence().delete(criteria);
		
		// delete row in multiValue tables
		String[] multiValueTables = FcLayoutUtil.getFcBulkMultiValuesTables(templateCategoryId);
		for (int i = 0; i < multiValueTables.length; i++) {
			Criteria criteria2 = new Criteria(Column.getColumn(multiValueTables[i], "OBJECT_INDEX_ID"),objectIndexId,8);
			criteria2 = criteria2.and(new Criteria(Column.getColumn(multiValueTables[i], "OBJECT_INDEX_TYPE"),objectIndexType,8));
			CommonUtil.getPersistence().delete(criteria2);
		}
		
		// delete row in customattribute table
		String customAttrValsTableName = FcLayoutUtil.getFcBulkCustomAttrTableName(templateCategoryId);
		criteria = new Criteria(Column.getColumn(customAttrValsTableName, "OBJECT_INDEX_ID"),objectIndexId,8);
		criteria = criteria.and(new Criteria(Column.getColumn(customAttrValsTableName, "OBJECT_INDEX_TYPE"),objectIndexType,8));
		CommonUtil.getPersistence().delete(criteria);
	}

	/**
	 * Stores the container of the given objects on the creation details, using the
	 * select-container rows held in dataObj rather than the database. Rows that all name one OU
	 * store that OU with the GUID of the last row read; more than one distinct OU stores an empty
	 * name and a null GUID; no rows change nothing. Example: OUs A and A give A; A and B give an
	 * empty name.
	 */
	public static void updateContainer(Long[] objectIndexId,Integer[] objectIndexType, DataObject dataObj, Long objectCreationId) throws Exception{
		if(!dataObj.isEmpty()){
			Criteria criteria = new Criteria(Column.getColumn("FcBulkUserSelectContainerVals", "OBJECT_INDEX_ID"),objectIndexId,8);
			criteria = criteria.and(new Criteria(Column.getColumn("FcBulkUserSelectContainerVals", "OBJECT_INDEX_TYPE"),objectIndexType,8));
			Iterator it = dataObj.getRows("FcBulkUserSelectContainerVals", criteria);
			HashSet<String> containers = new HashSet<String>();
			String selectedContainer = "";
			String containerGUID = "";
			while(it.hasNext()){
				Row row = (Row)it.next();
				String container = (String)row.get("OU_NAME");
				String guid = (String)row.get("OBJECT_GUID");
				containers.add(container);
				selectedContainer = container;
				containerGUID = guid;
			}
			if(containers.isEmpty()){
				return;
			}
			criteria = new Criteria(Column.getColumn("FcBulkObjectCreationDetails", "OBJECT_CREATION_ID"),objectCreationId,0);
			UpdateQuery updateQuery = new UpdateQueryImpl("FcBulkObjectCreationDetails");
			if(containers.size()>1){
				selectedContainer = ""; // more than one container: no single container is stored
				containerGUID = null;
			}
			updateQuery.setUpdateColumn("CONTAINER_NAME", selectedContainer);
			updateQuery.setUpdateColumn("CONTAINER_GUID", containerGUID);
			updateQuery.setCriteria(criteria);
			CommonUtil.getPersistence().update(updateQuery);
		}
	}

	/**
	 * Moves every staged object that uses oldLayoutId, and the creation itself, to the bean's
	 * default layout and rebuilds their result data for it. The regenerate calls save their own
	 * rows; the layout ids are saved afterwards by the update at the end. Returns true when no
	 * exception occurred, including when nothing was staged.
	 */
	public static boolean applyTemplateForBulkObjects(HttpServletRequest request, Long oldLayoutId, FcBulkExecuteFormBean fcBulkExecuteFormBean)
	{
		boolean returnValue = false;
		try {
			HttpSession session = request.getSession();
			Locale locale = request.getLocale();

			Long objectCreationId  = fcBulkExecuteFormBean.getObjectCreationId();
			String domainName      = fcBulkExecuteFormBean.getDomainName();
			Long templateCategoryId  = fcBulkExecuteFormBean.getTemplateCategoryId();
			Hashtable dpValues       = fcBulkExecuteFormBean.getDPValues();
			Long selectedLayoutId  = fcBulkExecuteFormBean.getDefaultLayoutId();
			Long loginId           = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
			SelectQuery query = new SelectQueryImpl(Table.getTable("FcBulkObjectCreationDetails"));
			query.addJoin(new Join("FcBulkObjectCreationDetails", "FcBulkObjectIndexDetails", new String[]{"OBJECT_CREATION_ID"}, new String[]{"OBJECT_CREATION_ID"}, 2));
			query.setCriteria(new Criteria(Column.getColumn("FcBulkObjectIndexDetails", "OBJECT_CREATION_ID"), objectCreationId, 0));
       		    	query.addSelectColumn(Column.getColumn(null,"*"));
			DataObject objectIndexDetailsDO = CommonUtil.getPersistence().get(query);
			Iterator it = objectIndexDetailsDO.getRows("FcBulkObjectIndexDetails");
			// Only objects on the old layout are moved and regenerated; objects on other templates
			// keep theirs.
			if(!objectIndexDetailsDO.isEmpty()){
	                        ArrayList<Long> objectIndexIdList = new ArrayList<Long>();
	                        while(it.hasNext()){
					Row row = (Row)it.next();
					Long layoutId = (Long)row.get("LAYOUT_ID");
					if(layoutId.equals(oldLayoutId)){
						objectIndexIdList.add((Long)row.get("OBJECT_INDEX_ID"));
						row.set("LAYOUT_ID",selectedLayoutId);
                        objectIndexDetailsDO.updateRow(row);
					}
	                        }
                    // getRow returns the first creation-details row of the join, which carries the
                    // creation's own layout id.
                    Row row = objectIndexDetailsDO.getRow("FcBulkObjectCreationDetails");
                    row.set("LAYOUT_ID", selectedLayoutId);
                    objectIndexDetailsDO.updateRow(row);
	                        Long[] objectIndexIdArr = new Long[objectIndexIdList.size()];
	                        objectIndexIdList.toArray(objectIndexIdArr);
		    		// Authorization is skipped in workflow mode; the modification path does not
		    		// take this flag.
		    		boolean checkAuthorization = true;
		    		if (fcBulkExecuteFormBean.getIsWorkFlowMode()) {
		    			checkAuthorization = false;
		    		}

		    		// Regenerating result data for modification
		    		if (fcBulkExecuteFormBean.getIsMgmtModification()) {
		    			// The final true makes the modification path fetch AD values anew instead
		    			// of seeding them from the stored AD rows; the creation path rebuilds from
		    			// stored user data and the template.
		    			updateResultDataForBulkModification(request, fcBulkExecuteFormBean.getDefaultLayoutId(), 
			    				fcBulkExecuteFormBean, objectIndexIdArr, loginId, rb, true);
		    		}
		    		else {

                    		generateResultDataForBulk(request,objectCreationId,objectIndexIdArr,FcExecuteActionConstants.resultDataId,
		    				domainName,templateCategoryId,loginId, rb, selectedLayoutId, dpValues, checkAuthorization, null);
		    		}

						CommonUtil.getPersistence().update(objectIndexDetailsDO);
			}
			returnValue = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return returnValue;
	}

	/**
	 * Hashtable variant of the method above for callers without a bean; it reads objectCreationId,
	 * domainName, templateCategoryId, dpValues, selectedLayoutId and isWorkflowMode, and always
	 * uses the creation regeneration path. A missing isWorkflowMode entry fails the unboxing and
	 * the method returns false.
	 */
	public static boolean applyTemplateForBulkObjects(HttpServletRequest request, Long oldLayoutId, Hashtable fcBulkExecuteParams)
	{
		boolean returnValue = false;
		try {
			HttpSession session = request.getSession();
			Locale locale = request.getLocale();

			Long objectCreationId = (Long) fcBulkExecuteParams.get("objectCreationId");
			String domainName = (String) fcBulkExecuteParams.get("domainName");
			Long templateCategoryId = (Long) fcBulkExecuteParams.get("templateCategoryId");
			Hashtable dpValues = (Hashtable) fcBulkExecuteParams.get("dpValues");
			Long selectedLayoutId = (Long) fcBulkExecuteParams.get("selectedLayoutId");
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
			SelectQuery query = new SelectQueryImpl(Table.getTable("FcBulkObjectCreationDetails"));
			query.addJoin(new Join("FcBulkObjectCreationDetails", "FcBulkObjectIndexDetails",
					new String[]{"OBJECT_CREATION_ID"}, new String[]{"OBJECT_CREATION_ID"},
					2));
			query.setCriteria(new Criteria(Column.getColumn("FcBulkObjectIndexDetails", "OBJECT_CREATION_ID"),
					objectCreationId, 0));
			query.addSelectColumn(Column.getColumn(null,"*"));
			DataObject objectIndexDetailsDO = CommonUtil.getPersistence().get(query);
			Iterator it = objectIndexDetailsDO.getRows("FcBulkObjectIndexDetails");
			if(!objectIndexDetailsDO.isEmpty()){
				ArrayList<Long> objectIndexIdList = new ArrayList<Long>();
				while(it.hasNext()){
					Row row = (Row)it.next();
					Long layoutId = (Long)row.get("LAYOUT_ID");
					if(layoutId.equals(oldLayoutId)){
						objectIndexIdList.add((Long)row.get("OBJECT_INDEX_ID"));
						row.set("LAYOUT_ID",selectedLayoutId);
						objectIndexDetailsDO.updateRow(row);
					}
				}
				Row row = objectIndexDetailsDO.getRow("FcBulkObjectCreationDetails");
				row.set("LAYOUT_ID", selectedLayoutId);
				objectIndexDetailsDO.updateRow(row);
				Long[] objectIndexIdArr = new Long[objectIndexIdList.size()];
				objectIndexIdList.toArray(objectIndexIdArr);
				boolean checkAuthorization = !(Boolean)fcBulkExecuteParams.get("isWorkflowMode");

				generateResultDataForBulk(request,objectCreationId,objectIndexIdArr,FcExecuteActionConstants.resultDataId,
						domainName,templateCategoryId,loginId, rb, selectedLayoutId, dpValues, checkAuthorization, null);

				CommonUtil.getPersistence().update(objectIndexDetailsDO);
			}
			returnValue = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return returnValue;
	}

	/**
	 * Rebuilds the rows of one index type for the given objects on one layout. The layout's result
	 * container and the all-fields default container are prepared once and cloned per object; user
	 * modification objects go through generateResultDataForBulkModify, others through the
	 * single-object overload. Only after every object is built are the old rows deleted, the
	 * container details updated and the new rows inserted in one add.
	 */
	public static void generateResultDataForBulk(HttpServletRequest request, Long objectCreationId,Long [] objectIndexId, Integer objectIndexType,
                                                String domainName, Long templateCategoryId,Long loginId, AdventNetResourceBundle rb,
                                                Long layoutId, Hashtable dpValues, boolean checkAuthorization, JSONArray selectedIamAppsJsonArray) 
	{
		try {
			DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
            FcLayout fcLayout = new FcLayout(layoutId,rb,domainName);
            FcFormDataContainer resultDataContainer = new FcFormDataContainer();
            resultDataContainer.init(fcLayout);

			// Domain specific field values are set only when the layout has no domain name
			if (FcLayoutViewHandler.isDomainNameEmpty(layoutId)) {
				FcExecuteFormFlow.setDomainSpecificFieldValues(dpValues, resultDataContainer, domainName, rb, loginId,templateCategoryId);
			}
            
            Properties templateActionDetails = FcLayoutViewHandler.getTemplateActionDetails(templateCategoryId);
            Long actionId = (Long) templateActionDetails.get("BULK_MGMT_ACTION_ID");
            Properties domainDetProp = new Properties();
            domainDetProp.put("domainName",domainName);
            domainDetProp.put("domainDNSName",DomainHandler.getDomainDNSName(domainName));
            domainDetProp.put("loginId",loginId);
            IMgmtHandler iMgmtHandler = FcExecuteFormFlow.getMgmtHandlerInstance(templateCategoryId);
			FcFormDataContainer defaultFormDataContainer = new FcFormDataContainer();
			Long defaultLayoutId = FcDefaultLayoutHandler.getDefaultLayoutId(templateCategoryId,FcExecuteActionConstants.ALL_FIELDS_SYSTEM_DEFAULT_TEMPLATE_EXEC_TYPE); 
			FcLayout defaultLayout = new FcLayout(defaultLayoutId,rb,domainName);
			defaultFormDataContainer.init(defaultLayout);
			FcExecuteFormFlow.setDomainSpecificFieldValues(dpValues, defaultFormDataContainer, domainName, rb, loginId,templateCategoryId);
			iMgmtHandler.updateFieldsAttributes(defaultFormDataContainer);
			JSONObject defaultLayoutJsonObject = defaultLayout.serializeToJsonObject();

			// The default layout is restored from its serialized form before each further object

			FcFormDataContainer defaultFormDataContainerClone;
            for(int index=0; index<objectIndexId.length; index++) {
            	if (index > 0) {
            		defaultLayout.init(defaultLayoutJsonObject);
            	}

            	// Each object gets its own clone of the default container, re-attributed, because
            	// filling user data changes it.
            	defaultFormDataContainerClone = defaultFormDataContainer.clone();
            	iMgmtHandler.updateFieldsAttributes(defaultFormDataContainerClone);

            	if (templateCategoryId.compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId) == 0) {
            		// The result container is cloned per object so values of one object never
            		// reach the next.
            		generateResultDataForBulkModify(request,objectCreationId, objectIndexId[index], objectIndexType,domainName,templateCategoryId,loginId, rb, layoutId, dpValues, resultDataContainer.clone(), actionId, dataObj, domainDetProp, iMgmtHandler, defaultFormDataContainerClone, fcLayout, checkAuthorization);
            	}
            	else {
            		generateResultDataForBulk(request,objectCreationId,objectIndexId[index],objectIndexType,domainName,templateCategoryId,loginId, rb, layoutId, dpValues, resultDataContainer.clone(), actionId, dataObj, domainDetProp, iMgmtHandler, defaultFormDataContainerClone, fcLayout, checkAuthorization, selectedIamAppsJsonArray);
            	}
            }

			// The delete comes before the add so the fresh rows do not sit next to stale rows of
			// the same type.
			deleteObjectIndexDetails(objectIndexId, new Integer[] {objectIndexType}, templateCategoryId);

            // Uses the rows just built in memory to set the creation's common container.
            updateContainer(objectIndexId, new Integer[] {objectIndexType}, dataObj, objectCreationId);

            CommonUtil.getPersistence().add(dataObj);
		}
		catch(Exception ex) {
	        ex.printStackTrace();
		}
	}

  /**
   * Regenerates the result data of staged modification objects for the selected layout from their
   * stored user data. With import-and-validate and a known GUID, AD values are fetched again,
   * seeded from the stored AD rows when deleteAndAddADData is false, and stored as new AD rows.
   * After all objects are built, the old result rows, and AD rows when validating, are deleted and
   * the new rows inserted.
   */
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

      // Attribute list fetched for every object; it is built once from the selected layout and can
      // then grow inside fillADDataContainer, which also removes duplicates from it.
      ArrayList fieldLdapNamesArray = new ArrayList();
      if (fcBulkExecuteFormBean.IsImportAndValidate()) {
        fieldLdapNamesArray.addAll(iMgmtListener.getMandatoryFields());
        fieldLdapNamesArray.addAll(fcBulkExecuteFormBean.getCsvLdapNames());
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

      Properties prop = new Properties();
      prop.put("domainName", domainName); //NO I18N
      prop.put("domainDNSName", DomainHandler.getDomainDNSName(domainName)); //NO I18N
      prop.put("loginId", loginId); //NO I18N
      // This path always behaves as a non-workflow modification.
      prop.put("isWorkFlowMode", false); //NO I18N
      prop.put("isModification", true); //NO I18N
      prop.put("dpValues", dpValues); //NO I18N

      for (int index = 0; index < objectIndexIdArr.length; index++) {

        Long objectIndexId = objectIndexIdArr[index];
        String guid = FcExecuteFormFlow.getModifiedObjectGuid(objectIndexId);
        if (guid == null) {
          guid = "";
        }
        defaultLayout = new FcLayout();
        defaultLayout.init(serializedJSONObject);
        FcLayout fcLayout = selectedFcLayout.clone();
        FcFormDataContainer resultDataContainer = new FcFormDataContainer();
        resultDataContainer.init(fcLayout);
        setAdventNetResourceBundle(resultDataContainer, rb);
        if (FcLayoutViewHandler.isDomainNameEmpty(selectedLayoutId)) {
          FcExecuteFormFlow.setDomainSpecificFieldValues(dpValues, resultDataContainer, domainName, rb, loginId, templateCategoryId);
        }
        FcFormDataContainer defaultFormDataContainer = defaultContainer.clone();
        iMgmtHandler.updateFieldsAttributes(defaultFormDataContainer);
        // User data is read back from the stored rows, limited to the CSV's LDAP names, using a
        // per-object clone of the default container.
        FcFormDataContainer userDataContainer = getSingleObjUserDataContainer(objectIndexId, templateCategoryId, defaultFormDataContainer, null, domainName, loginId, rb, dpValues, fcBulkExecuteFormBean.getCsvLdapNames());
        iMgmtHandler.updateFieldsAttributes(userDataContainer);
        iMgmtHandler.updateFieldValuesToAttributes(userDataContainer);

        Properties valuesList = new Properties();
        if (fcBulkExecuteFormBean.IsImportAndValidate() && !guid.isEmpty()) {
          FcFormDataContainer adData = new FcFormDataContainer();
          Properties adValuesList = null;
          if (!deleteAndAddADData) {
            // The AD data level of field 2516 in the result container is passed on as
            // groupScopeLevel, or 0 when the field is absent.
            int dataLevel = resultDataContainer.get(Long.valueOf(2516L)) != null ? ((FcLayoutField) (resultDataContainer.get(Long.valueOf(2516L)))).getADDataLevel()
                .intValue() : 0;
            adValuesList = fillADPropsFromDB(objectIndexId, templateCategoryId, defaultFormDataContainer, loginId, dpValues, domainName, dataLevel, rb);
          }
          // Stored AD values, when loaded, are merged first and then overwritten by freshly
          // fetched ones with the same name.
          valuesList = fillADDataContainer(guid, selectedLayoutId, fieldLdapNamesArray, fcBulkExecuteFormBean, ClientUtil.getAuthObject(request), loginId, false, userDataContainer, resultDataContainer, adData, adValuesList);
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
        if (!isExchSubTabDecidingFieldsPresent(resultDataContainer)) {
          setExchSelectedSubtabBasedOnADData(prop, valuesList);
        }
        // Same split as in addObjectDetailsForModification: with AD values the container decides
        // the subtabs and their unselected fields are removed; otherwise the layout decides and
        // those fields are kept.
        if (fcBulkExecuteFormBean.IsImportAndValidate() && !guid.isEmpty()) {

          fillResultDataObject(dataObj, objectIndexId, templateCategoryId, resultDataContainer, userDataContainer, prop, selectedSubTabDetails, null, fcLayout.getSelectedIamAppsJsonArray(), rb, selectedLayoutId, null, false, true, true);
        } else {
          fillResultDataObject(dataObj, objectIndexId, templateCategoryId, resultDataContainer, userDataContainer, prop, selectedSubTabDetails, fcLayout, fcLayout.getSelectedIamAppsJsonArray(), rb, selectedLayoutId, null, false, true, false);
        }

        fillExchMandatoryColumnsIfEmpty(prop, valuesList, dataObj, objectIndexId);

        fillEmptyResultDataObjectIfEmpty(dataObj);
        // The validation message is written straight to the index row through
        // FcLayoutUpdateHandler, separately from dataObj.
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
        // AD rows are replaced only when validating, because only then were new ones built above.
        deleteObjectIndexDetails(objectIndexIdArr, new Integer[]{FcExecuteActionConstants.resultDataId, FcExecuteActionConstants.adDataId}, templateCategoryId);
      } else {
        deleteObjectIndexDetails(objectIndexIdArr, new Integer[]{FcExecuteActionConstants.resultDataId}, templateCategoryId);

      }
      CommonUtil.getPersistence().add(dataObj);

    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Rebuilds one user modification object. Current AD values for the object's GUID are read for
   * every attribute the layout, its rules and its naming formats need, and placed in the result
   * container; the stored user data is applied over them, naming formats and management rules run,
   * additional custom fields from the user data are added, and fields of unselected subtabs are
   * dropped before the result rows go into dataObj. The validation message is written straight to
   * the index row.
   */
  public static void generateResultDataForBulkModify(HttpServletRequest request, Long objectCreationId, Long objectIndexId, Integer objectIndexType, String domainName, Long templateCategoryId, Long loginId, AdventNetResourceBundle rb, Long layoutId, Hashtable dpValues, FcFormDataContainer resultDataContainer, Long actionId, DataObject dataObj, Properties domainDetProp, IMgmtHandler iMgmtHandler, FcFormDataContainer defaultFormDataContainer, FcLayout resultLayoutObj, boolean checkAuthorization) {
    try {
      // A throwaway single-object bean supplies the template data, listener and naming-format
      // fields that the single-object flow expects.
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
      // The listener's mandatory fields are extended with rule, naming-format and layout attribute
      // names; Lync attributes are taken out of the fetch and their values are added after
      // fillMandatoryFields.
      ArrayList fieldLdapNamesArray = iMgmtListener.getMandatoryFields();
      //adding the rule field ldap names to get the values if needed
      FcExecuteFormFlow.addRuleFieldsLdapNames(fcExecuteFormBean, fieldLdapNamesArray);
      FcExecuteFormFlow.addNamingFormatFieldsLdapNames(resultDataContainer, fieldLdapNamesArray);
      fieldLdapNamesArray.addAll(FcExecuteFormFlow.getLDAPNames(templateCategoryId, resultDataContainer));
      Properties basicFieldsvaluesList = new Properties();
      iMgmtListener.removeLyncAttributes(fieldLdapNamesArray);
      if (!fieldLdapNamesArray.isEmpty()) {
        basicFieldsvaluesList = FcExecuteFormFlow.getObjectProperties(iMgmtListener.getGuid(), resultLayoutObj.getDomainName(), loginId, fieldLdapNamesArray, resultDataContainer);
      }
      iMgmtListener.setAuthObject(FcExecuteFormFlow.getAuthObject(request));
      iMgmtListener.fillMandatoryFields(basicFieldsvaluesList);
      Properties lyncAttribValuesList = iMgmtListener.getLyncAttributeValues();
      if (lyncAttribValuesList != null) {
        basicFieldsvaluesList.putAll(lyncAttribValuesList);
      }
      // true marks the object as modified; AD values fill both the result container and the bean's
      // AD-data container that the rules read.
      iMgmtListener.fillADValues(resultDataContainer, fcExecuteFormBean.getADData(), basicFieldsvaluesList, loginId, true); //true - object is modified
      FcFormDataContainer userDataContainer = getSingleObjUserDataContainer(objectIndexId, templateCategoryId, defaultFormDataContainer, null, domainName, loginId, rb, dpValues);
      fcExecuteFormBean.setUserData(userDataContainer);
      // The user's values are applied over the AD values, and only then do naming formats and
      // rules run, so they work on the final user input.
      FcExecuteFormFlow.applyTemplate(resultDataContainer, userDataContainer);
      iMgmtHandler.updateFieldsAttributes(resultDataContainer);
      iMgmtHandler.updateFieldValuesToAttributes(resultDataContainer);
      Properties ldapVsValueProps = iMgmtHandler.getLdapVsValues(resultDataContainer, domainDetProp);
      FcExecuteFormFlow.applyNamingFormat(ldapVsValueProps, fcExecuteFormBean.getNamingFormatFields(), resultDataContainer, userDataContainer);
      MgmtRuleFlow.applyMgmtRulesInLayout(layoutId, resultDataContainer, rb, fcExecuteFormBean.getTemplateData(), userDataContainer, fcExecuteFormBean.getADData());
      // Custom attributes present only in the user data become extra fields of the result layout
      // so they are saved too.
      ArrayList<FcLayoutField> addedCustomFields = FcLayoutUtil.addAdditionalCustomFields(resultLayoutObj, userDataContainer);
      resultDataContainer.put(addedCustomFields);
      iMgmtHandler.updateFieldsAttributes(resultDataContainer);
      iMgmtHandler.updateFieldValuesToAttributes(resultDataContainer);
      JSONObject resultSelectedSubTabDetails = iMgmtHandler.getSelectedSubTabDetails(resultDataContainer, domainDetProp);
      iMgmtHandler.removeUnSelectedSubTabFields(resultDataContainer, resultSelectedSubTabDetails);
      // Rows are only added to dataObj; the calling method deletes the old rows and inserts these.
      fillDataObject(dataObj, objectIndexId, FcExecuteActionConstants.resultDataId, resultDataContainer, templateCategoryId);
      // updating validation status message
      FcIamApps iamApps = null;
      // IAM apps come from the session's bulk bean when there is one, otherwise from the bean
      // built in this method.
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
   * Rebuilds one object of a creation category from its stored user data and the given template
   * container. With authorization the result fields are limited to those the user may set;
   * otherwise their attributes are only refreshed. An explicit IAM app array overrides the
   * layout's for the result rows and the validation message.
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
      // The short overload means: IAM apps loaded by layout, unselected IAM app fields kept, not a
      // management modification, and unselected subtab fields removed.
      fillResultDataObject(dataObj, objectIndexId, templateCategoryId, resultDataContainer, userDataContainer, domainDetProp, userSelectedSubTabDetails, resultLayoutObj, selectedIamAppsJsonArray != null ? selectedIamAppsJsonArray : resultLayoutObj.getSelectedIamAppsJsonArray(), rb, layoutId);
      FcIamApps iamApps = null;
      FcBulkExecuteFormBean fcBulkExecuteFormBean = ClientUtil.getBulkExecuteFormBean(request);
      FcExecuteFormBean fcExecuteFormBean = ClientUtil.getBeanFromRequest(request);
      if (fcBulkExecuteFormBean != null) {
        iamApps = fcBulkExecuteFormBean.getIamApps();
      } else if (fcExecuteFormBean != null) {
        iamApps = fcExecuteFormBean.getIamApps();
      }
      // The mandatory list uses the layout's selected apps even when a different array was passed.
      ArrayList<Long> mandatoryList = FcValidation.getConsolidatedMandatoryList(resultLayoutObj.getSelectedIamAppsJsonArray(), iamApps);
      String errorMsg = FcValidation.getValidationStatusMsg(templateCategoryId, resultDataContainer, rb, mandatoryList, iamApps, selectedIamAppsJsonArray);
      FcLayoutUpdateHandler.updateValidationStatusMsg(objectIndexId, errorMsg);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * gl1 to gl6 add up the milliseconds spent in the phases of fillResultDataObject across all
   * calls since the class was loaded: merging (gl1), attribute refresh (gl2), LDAP value map
   * (gl3), naming formats and rules (gl6), final value update (gl4) and row filling (gl5).
   */
  static long gl1 = 0;

  static long gl2 = 0;

  static long gl3 = 0;

  static long gl4 = 0;

  static long gl5 = 0;

  static long gl6 = 0;

  /**
   * Overload chain: each shorter form passes one more default to the next, in the order fcIamApps
   * null, isRemoveUnselectedIamAppFields false, isMgmtModification false,
   * removeUnselectedSubtabFields true and iMgmtHandler null.
   */
  public static void fillResultDataObject(DataObject dataObj, Long objectIndexId, Long templateCategoryId, FcFormDataContainer resultDataContainer, FcFormDataContainer userDataContainer, Properties prop, JSONObject userSelectedSubTabDetails, FcLayout resultLayoutObj, JSONArray selectedIamAppsJsonArray, AdventNetResourceBundle rb, Long layoutId) {
    fillResultDataObject(dataObj, objectIndexId, templateCategoryId, resultDataContainer, userDataContainer, prop, userSelectedSubTabDetails, resultLayoutObj, selectedIamAppsJsonArray, rb, layoutId, null);
  }

	/**
	 * Adds isRemoveUnselectedIamAppFields false.
	 */
	public static void fillResultDataObject(DataObject dataObj, Long objectIndexId, Long templateCategoryId, 
			FcFormDataContainer resultDataContainer, FcFormDataContainer userDataContainer,
			Properties prop, JSONObject userSelectedSubTabDetails,
			FcLayout resultLayoutObj, JSONArray selectedIamAppsJsonArray,
			AdventNetResourceBundle rb, Long layoutId, FcIamApps fcIamApps) {
		
		fillResultDataObject(dataObj, objectIndexId, templateCategoryId, 
				resultDataContainer, userDataContainer, prop, userSelectedSubTabDetails,
				resultLayoutObj, selectedIamAppsJsonArray, rb, layoutId, fcIamApps,  false);
		
	}

	/**
	 * Adds isMgmtModification false.
	 */
	public static void fillResultDataObject(DataObject dataObj, Long objectIndexId, Long templateCategoryId, 
			FcFormDataContainer resultDataContainer, FcFormDataContainer userDataContainer,
			Properties prop, JSONObject userSelectedSubTabDetails,
			FcLayout resultLayoutObj, JSONArray selectedIamAppsJsonArray, 
			AdventNetResourceBundle rb, Long layoutId, FcIamApps fcIamApps,
			boolean isRemoveUnselectedIamAppFields) {
		
		fillResultDataObject(dataObj, objectIndexId, templateCategoryId, 
				resultDataContainer, userDataContainer, prop, userSelectedSubTabDetails,
				resultLayoutObj, selectedIamAppsJsonArray, rb, layoutId, fcIamApps, isRemoveUnselectedIamAppFields, false);
		
	}

	/**
	 * Adds removeUnselectedSubtabFields true.
	 */
	public static void fillResultDataObject(DataObject dataObj, Long objectIndexId, Long templateCategoryId, 
			FcFormDataContainer resultDataContainer, FcFormDataContainer userDataContainer,
			Properties prop, JSONObject userSelectedSubTabDetails,
			FcLayout resultLayoutObj, JSONArray selectedIamAppsJsonArray, 
			AdventNetResourceBundle rb, Long layoutId, FcIamApps fcIamApps,
			boolean isRemoveUnselectedIamAppFields, boolean isMgmtModification) {
		
		fillResultDataObject(dataObj, objectIndexId, templateCategoryId, 
				resultDataContainer, userDataContainer, prop, userSelectedSubTabDetails,
				resultLayoutObj, selectedIamAppsJsonArray, rb, layoutId, fcIamApps, isRemoveUnselectedIamAppFields, isMgmtModification, true);
		
	}

	/**
	 * Adds a null handler, which the full method looks up itself.
	 */
	public static void fillResultDataObject(DataObject dataObj, Long objectIndexId, Long templateCategoryId, 
			FcFormDataContainer resultDataContainer, FcFormDataContainer userDataContainer,
			Properties prop, JSONObject userSelectedSubTabDetails,
			FcLayout resultLayoutObj, JSONArray selectedIamAppsJsonArray, 
			AdventNetResourceBundle rb, Long layoutId, FcIamApps fcIamApps,
			boolean isRemoveUnselectedIamAppFields, boolean isMgmtModification, boolean removeUnselectedSubtabFields) {
		
		fillResultDataObject(dataObj, objectIndexId, templateCategoryId, 
				resultDataContainer, userDataContainer, prop, userSelectedSubTabDetails,
				resultLayoutObj, selectedIamAppsJsonArray, rb, layoutId, fcIamApps, isRemoveUnselectedIamAppFields, isMgmtModification, removeUnselectedSubtabFields, null);
		
	}

	/**
	 * Builds an object's result data and adds its rows under the result-data type. The user data
	 * is merged into the result container, field attributes and values are refreshed, naming
	 * formats and management rules are applied when allowed, optional IAM and subtab pruning
	 * follows, and the rows are written for the selected IAM apps. The containers and the passed
	 * IAM array are changed in place. Errors are printed and the method returns with whatever rows
	 * were already added.
	 */
	public static void fillResultDataObject(DataObject dataObj, Long objectIndexId, Long templateCategoryId, 
			FcFormDataContainer resultDataContainer, FcFormDataContainer userDataContainer,
			Properties prop, JSONObject userSelectedSubTabDetails,
			FcLayout resultLayoutObj, JSONArray selectedIamAppsJsonArray, 
			AdventNetResourceBundle rb, Long layoutId, FcIamApps fcIamApps,
			boolean isRemoveUnselectedIamAppFields, boolean isMgmtModification, boolean removeUnselectedSubtabFields, IMgmtHandler iMgmtHandler) {
		
		try{
		
			long startTime = System.currentTimeMillis();
			//----------------------------------------------------------------------------------------------------------------------
			// Template data and User data are combined
			//----------------------------------------------------------------------------------------------------------------------
			if(templateCategoryId.compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId) == 0 && !isMgmtModification){
				// For a plain user modification, empty user values are ignored so the AD values
				// already in the container stay; otherwise every user field overrides the template
				// field.
				combineADAndUserData(resultDataContainer, userDataContainer);
			}else{
				combineTemplateAndUserData(resultDataContainer, userDataContainer);
			}
			
			//For user modification the Office 365 app (id 3) is always selected
			if(templateCategoryId.compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId) == 0){
				// The Office 365 app is added to the caller's array itself, so [1] becomes [1, 3]
				// and the caller sees the change.
				boolean o365AppIdExists = false;
				for(int i = 0; i < selectedIamAppsJsonArray.length(); i ++){
					if(selectedIamAppsJsonArray.getInt(i) == 3){
						o365AppIdExists = true;
						break;
					}
				}
				if(!o365AppIdExists){
					selectedIamAppsJsonArray.put(3);
				}
			}
			//----------------------------------------------------------------------------------------------------------------------
			gl1 = gl1 + (System.currentTimeMillis() - startTime);
			startTime = System.currentTimeMillis();
			//----------------------------------------------------------------------------------------------------------------------
			// Management rules is applied to data & clears unselected subtab fields data
			//----------------------------------------------------------------------------------------------------------------------
			if (iMgmtHandler == null) {
				// A handler is only looked up when the caller did not pass one.
				iMgmtHandler = FcExecuteFormFlow.getMgmtHandlerInstance(templateCategoryId);
			}
			iMgmtHandler.updateFieldsAttributes(resultDataContainer);
			iMgmtHandler.updateFieldValuesToAttributes(resultDataContainer);
			//----------------------------------------------------------------------------------------------------------------------
			gl2 = gl2 + (System.currentTimeMillis() - startTime);
			startTime = System.currentTimeMillis();
			//----------------------------------------------------------------------------------------------------------------------
			Properties ldapVsValueProps = iMgmtHandler.getLdapVsValues(resultDataContainer, prop);
			//----------------------------------------------------------------------------------------------------------------------
			gl3 = gl3 + (System.currentTimeMillis() - startTime);
			startTime = System.currentTimeMillis();
			// Naming formats and rules are skipped in auto execution, and in a management
			// modification unless prop says importAndValidate. Example: isMgmtModification true
			// with importAndValidate false skips them; isMgmtModification false outside auto
			// execution applies them.
			boolean applyRuleAndNF=true;
			boolean isAutoExecution = prop.get("isAutoExecution") != null ? (Boolean) prop.get("isAutoExecution") : false;
			if(isMgmtModification){
				boolean importAndValidate = prop.get("importAndValidate") != null ? (Boolean) prop.get("importAndValidate") : false;
				if(!importAndValidate){
					applyRuleAndNF = false;
				}
			}
			
			if(applyRuleAndNF && !isAutoExecution){
				
				// The LDAP value map computed before this step drives the naming formats, and the
				// rules get the result container as template data and an empty AD container.
				FcExecuteFormFlow.applyNamingFormat(ldapVsValueProps, FcExecuteFormFlow.getNamingFormatFields(resultDataContainer), resultDataContainer, userDataContainer);
				MgmtRuleFlow.applyMgmtRulesInLayout(layoutId, resultDataContainer, rb, resultDataContainer, userDataContainer, new FcFormDataContainer());
				
			}
			//----------------------------------------------------------------------------------------------------------------------
			gl6 = gl6 + (System.currentTimeMillis() - startTime);
			startTime = System.currentTimeMillis();
			//----------------------------------------------------------------------------------------------------------------------
			iMgmtHandler.updateFieldValuesToAttributes(resultDataContainer);
			//----------------------------------------------------------------------------------------------------------------------
			gl4 = gl4 + (System.currentTimeMillis() - startTime);
			if(isRemoveUnselectedIamAppFields){
				// Both containers are pruned so neither result nor user rows keep fields of
				// unselected applications.
				removeUnselectedIamAppFields(resultDataContainer, selectedIamAppsJsonArray);
				removeUnselectedIamAppFields(userDataContainer, selectedIamAppsJsonArray);
			}
			
			// With a layout object the layout's own selected subtabs count; without one the
			// selection is derived from the container values and prop.
			JSONObject selectedSubTabDetails = new JSONObject();
			if(resultLayoutObj!=null) {
				selectedSubTabDetails = iMgmtHandler.getSelectedSubTabDetails(resultLayoutObj, true);
			} else {
				selectedSubTabDetails = iMgmtHandler.getSelectedSubTabDetails(resultDataContainer, prop);
			}
			JSONObject finalizedSelectedSubTabDetails = null;
			// For user modification the selection is used as is, copied through its JSON text so
			// the original object is not changed; other categories merge it with the user's
			// selection.
			if(templateCategoryId.compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId) == 0){
				finalizedSelectedSubTabDetails = new JSONObject(selectedSubTabDetails.toString());
			}else{
				finalizedSelectedSubTabDetails = iMgmtHandler.getFinalizedSelectedSubTabDetails(selectedSubTabDetails, userSelectedSubTabDetails);
			}
			if(removeUnselectedSubtabFields) {
				iMgmtHandler.removeUnSelectedSubTabFields(resultDataContainer, finalizedSelectedSubTabDetails);  
			}
			//----------------------------------------------------------------------------------------------------------------------
			
			FcLayoutBulkViewHandler.addSelectedIamAppsRow(dataObj, objectIndexId, FcExecuteActionConstants.resultDataId, selectedIamAppsJsonArray, templateCategoryId);
			
			startTime = System.currentTimeMillis();
			
			// Integer ids of the selected apps limit which fields fillDataObject writes.
			ArrayList<Integer> selectedIamApps = new ArrayList<Integer>();
			for (int i = 0; i < selectedIamAppsJsonArray.length(); i++) {  
				selectedIamApps.add(selectedIamAppsJsonArray.getInt(i));     
			}
			if(fcIamApps == null){
				fcIamApps = new FcIamApps(templateCategoryId, layoutId, rb);
			}
			// Passwords are filled from the LDAP value map taken before naming formats and rules
			// ran.
			resultDataContainer.fillPassword(ldapVsValueProps, rb);
			fillDataObject(dataObj, objectIndexId, FcExecuteActionConstants.resultDataId, resultDataContainer, templateCategoryId, fcIamApps, selectedIamApps);
			
			gl5 = gl5 + (System.currentTimeMillis() - startTime);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * For every user-data row in FcBulkUserSingleVals held in dataObj that has no result-data row
	 * for the same object, adds an empty result row holding only the id and type. New rows go to a
	 * temporary DataObject and are appended after the scan, so the rows being iterated are not
	 * changed. Example: user rows for objects 7 and 8 with a result row only for 7 add one result
	 * row for 8.
	 */
	public static void fillEmptyResultDataObjectIfEmpty(DataObject dataObj) {
		try{
			String[] bulkValueTables = new String[]{
					"FcBulkUserSingleVals"
			};
			
			DataObject dataObjTemp = CommonUtil.getPersistence().constructDataObject();
			for (String bulkValueTable : bulkValueTables) {
				Criteria cri = new Criteria(Column.getColumn(bulkValueTable, "OBJECT_INDEX_TYPE"), FcExecuteActionConstants.userDataId, 0);
				Iterator itr = dataObj.getRows(bulkValueTable, cri);
				while(itr.hasNext()){
					Row r = (Row) itr.next();
					Long objectIndexId = (Long) r.get("OBJECT_INDEX_ID");
					Integer objectIndexType = (Integer) r.get("OBJECT_INDEX_TYPE");
					Criteria cri2 = new Criteria(Column.getColumn(bulkValueTable, "OBJECT_INDEX_TYPE"), FcExecuteActionConstants.resultDataId, 0);
					cri2 = cri2.and(new Criteria(Column.getColumn(bulkValueTable, "OBJECT_INDEX_ID"), objectIndexId, 0));
					Iterator itr2 = dataObj.getRows(bulkValueTable,cri2);
					if(!itr2.hasNext()){
						Row resultRow = new Row(bulkValueTable);
						resultRow.set("OBJECT_INDEX_ID",objectIndexId);
						resultRow.set("OBJECT_INDEX_TYPE", FcExecuteActionConstants.resultDataId);
						dataObjTemp.addRow(resultRow);
					}
				}
			}
			if(!dataObjTemp.isEmpty()){
				dataObj.append(dataObjTemp);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Paged overload that takes the default layout from the bean and the auth object from the
	 * request.
	 */
	public static JSONArray getObjectDetails(FcBulkExecuteFormBean fcBulkExecuteFormBean, Long objectCreationId, Long templateCategoryId, 
			String domainName,Long loginId, AdventNetResourceBundle rb, 
			int startIndex, int range, String sortColumn, HttpServletRequest request, Long parentactionId, boolean checkAuthorization, Hashtable dpValues) {
		return getObjectDetails(fcBulkExecuteFormBean, fcBulkExecuteFormBean.getDefaultLayoutId(), objectCreationId, templateCategoryId,
				domainName, loginId, rb, startIndex, range, sortColumn, ClientUtil.getAuthObject(request), parentactionId, checkAuthorization, dpValues);
	}

	public static JSONArray getObjectDetails(Long defaultLayoutId, Long objectCreationId, Long templateCategoryId, 
			String domainName,Long loginId, AdventNetResourceBundle rb, 
			int startIndex, int range, String sortColumn, HttpServletRequest request, Long parentactionId, boolean checkAuthorization, Hashtable dpValues) {
		return getObjectDetails(null, defaultLayoutId, objectCreationId, templateCategoryId,
				domainName, loginId, rb, startIndex, range, sortColumn, ClientUtil.getAuthObject(request), parentactionId, checkAuthorization, dpValues);
	}

	public static JSONArray getObjectDetails(Long defaultLayoutId, Long objectCreationId, Long templateCategoryId, ArrayList objectIndexList,
			String domainName,Long loginId, AdventNetResourceBundle rb, 
			int startIndex, int range, String sortColumn, HttpServletRequest request, Long parentactionId, boolean checkAuthorization, Hashtable dpValues) {
		return getObjectDetails(null, defaultLayoutId, objectCreationId, templateCategoryId, objectIndexList,
				domainName, loginId, rb, startIndex, range, sortColumn, ClientUtil.getAuthObject(request), parentactionId, checkAuthorization, dpValues);
	}

	public static JSONArray getObjectDetails(FcBulkExecuteFormBean fcBulkExecuteFormBean, Long defaultLayoutId, Long objectCreationId, Long templateCategoryId,
			String domainName,Long loginId, AdventNetResourceBundle rb, 
			int startIndex, int range, String sortColumn, ADMPAuthObject authObject, Long parentactionId, boolean checkAuthorization, Hashtable dpValues) {
		// The cast picks the overload that takes a single object index id; null there means every
		// object of the creation.
		return getObjectDetails(fcBulkExecuteFormBean, defaultLayoutId, objectCreationId, templateCategoryId, (Long)null,
				domainName, loginId, rb, startIndex, range, sortColumn, authObject, parentactionId, checkAuthorization, dpValues);
	}

	/**
	 * Unpaged read of every object: startIndex -1 disables the range, objects are ordered by index
	 * id, the default bundle is used and authorization is off.
	 */
	public static JSONArray getObjectDetails(Long defaultLayoutId, Long objectCreationId, Long templateCategoryId,
			String domainName,Long loginId, Long parentActionId, Hashtable dpValues) {
		return getObjectDetails(null, defaultLayoutId, objectCreationId, templateCategoryId,
				domainName, loginId, ResourceBundleMgr.getInstance().getBundle(), -1, 0, "OBJECT_INDEX_ID", null, parentActionId, false, dpValues);
	}

	/**
	 * Wraps a single id in a list; a null id leaves the list null so every object of the creation
	 * is read.
	 */
	public static JSONArray getObjectDetails(FcBulkExecuteFormBean fcBulkExecuteFormBean, Long defaultLayoutId, Long objectCreationId, Long templateCategoryId, Long objectIndexIdd,
				String domainName,Long loginId, AdventNetResourceBundle rb, 
				int startIndex, int range, String sortColumn, ADMPAuthObject authObject, Long parentactionId, boolean checkAuthorization, Hashtable dpValues) {
		ArrayList objectIndexIdList = null;
		if (objectIndexIdd != null) {
			objectIndexIdList = new ArrayList();
			objectIndexIdList.add(objectIndexIdd);
		}
		return getObjectDetails(fcBulkExecuteFormBean, defaultLayoutId, objectCreationId, templateCategoryId, objectIndexIdList,
				domainName, loginId, rb, startIndex, range, sortColumn, authObject, parentactionId, checkAuthorization, dpValues);
	}

	public static JSONArray getObjectDetails(FcBulkExecuteFormBean fcBulkExecuteFormBean, Long defaultLayoutId, Long objectCreationId, Long templateCategoryId, ArrayList objectIndexIdList, 
			String domainName,Long loginId, AdventNetResourceBundle rb, 
			int startIndex, int range, String sortColumn, ADMPAuthObject authObject, Long parentactionId, boolean checkAuthorization, Hashtable dpValues) {
		return getObjectDetails(fcBulkExecuteFormBean, defaultLayoutId, objectCreationId, templateCategoryId, objectIndexIdList,
				domainName, loginId, rb, startIndex, range, sortColumn, authObject, parentactionId, checkAuthorization, dpValues, null);
	}

	public static JSONArray getObjectDetails(FcBulkExecuteFormBean fcBulkExecuteFormBean, Long defaultLayoutId, Long objectCreationId, Long templateCategoryId, ArrayList objectIndexIdList, 
			String domainName,Long loginId, AdventNetResourceBundle rb, 
			int startIndex, int range, String sortColumn, ADMPAuthObject authObject, Long parentactionId, boolean checkAuthorization, Hashtable dpValues,
			ArrayList csvLdapNamesList) {
		return getObjectDetails(fcBulkExecuteFormBean, defaultLayoutId, objectCreationId, templateCategoryId, objectIndexIdList,
				domainName, loginId, rb, startIndex, range, sortColumn, authObject, parentactionId, checkAuthorization, dpValues, csvLdapNamesList, false);
	}

	/**
	 * Reads the staged objects of a creation back for display. Index rows are read with an
	 * optional id filter, sort and range; user and result rows of all of them are fetched in one
	 * call, and each object gets a user container and a result container built on its layout, with
	 * up to three non-default layouts kept for reuse. Each object yields its index id, both
	 * containers, messages, layout id and GUID. With a bean, its template-name and OU flags are
	 * updated from what was read. Errors return what was collected so far.
	 */
	public static JSONArray getObjectDetails(FcBulkExecuteFormBean fcBulkExecuteFormBean, Long defaultLayoutId, Long objectCreationId, Long templateCategoryId, ArrayList objectIndexIdList, String domainName, Long loginId, AdventNetResourceBundle rb, int startIndex, int range, String sortColumn, ADMPAuthObject authObject, Long parentactionId, boolean checkAuthorization, Hashtable dpValues, ArrayList csvLdapNamesList, boolean isMgmtModify)
	{
		JSONArray objectDetailsArray = new JSONArray();
		boolean isADOptionSelected = false;
		try
		{
			SelectQuery query=new SelectQueryImpl(new Table("FcBulkObjectIndexDetails"));
			Criteria crit = new Criteria(Column.getColumn("FcBulkObjectIndexDetails", "OBJECT_CREATION_ID"), objectCreationId, QueryConstants.EQUAL);
			if(objectIndexIdList!=null && objectIndexIdList.size()>0)
			{
				crit = crit.and(new Criteria(Column.getColumn("FcBulkObjectIndexDetails", "OBJECT_INDEX_ID"), objectIndexIdList.toArray(), QueryConstants.IN));
			}
			query.setCriteria(crit);
			// A requested sort column comes first, with its ascending flag false only for
			// VALIDATION_STATUS_MESSAGE; OBJECT_INDEX_ID is always added as the last key so the
			// order is stable between pages.
			if(sortColumn!=null && !sortColumn.equalsIgnoreCase("OBJECT_INDEX_ID"))
			{
				query.addSortColumn(new SortColumn("FcBulkObjectIndexDetails", sortColumn, !sortColumn.equalsIgnoreCase("VALIDATION_STATUS_MESSAGE")));
			}
			query.addSortColumn(new SortColumn("FcBulkObjectIndexDetails", "OBJECT_INDEX_ID",true));
			query.addSelectColumn(Column.getColumn("FcBulkObjectIndexDetails", "*"));
			// Range(startIndex, range) returns one page; -1 reads every row.
			if(startIndex!=-1)
			{
				query.setRange(new Range(startIndex, range));
			}
			DataObject objectIndexDetailsDO=CommonUtil.getPersistence().get(query);
			if(objectIndexDetailsDO.isEmpty())
			{
				return objectDetailsArray;
			}
			IMgmtHandler iMgmtHandler = FcExecuteFormFlow.getMgmtHandlerInstance(templateCategoryId);	
			// Without a layout id the category's default is looked up; only a positive id builds
			// the default layout and its containers.
			if(defaultLayoutId==null)
			{
				defaultLayoutId = FcDefaultLayoutHandler.getDefaultLayoutId(templateCategoryId, false);
			}
			FcLayout defaultFcLayout=null;
			FcFormDataContainer defaultDataContainer=null;
			FcFormDataContainer defaultDataContainerForUserData = null;
			if(defaultLayoutId>0)
			{
				defaultFcLayout=new FcLayout(defaultLayoutId,rb,domainName);
				defaultDataContainer=new FcFormDataContainer();
				defaultDataContainer.init(defaultFcLayout);
				FcExecuteFormFlow.setDomainSpecificFieldValues(dpValues,defaultDataContainer,domainName,rb,loginId,templateCategoryId);
				defaultDataContainerForUserData = defaultDataContainer.clone();
				iMgmtHandler.updateFieldsAttributes(defaultDataContainerForUserData);
			}
			final HashMap<Long,FcLayout> layoutIdVsLayout = new HashMap<Long,FcLayout>();
			final TreeMap<Long, Integer> layoutCache=new TreeMap<Long, Integer>();
			// TreeMap ordered by descending use count, so lastKey is the least used cached layout.
			// Example: counts 5, 2 and 1 for layouts 10, 11 and 12 give the order 10, 11, 12, and
			// 12 is evicted when a fourth layout arrives.
			TreeMap<Long, Integer> sortedLayoutCache=new TreeMap<Long, Integer>(new Comparator<Long>()
			{
				public int compare(Long key1, Long key2) {
					try 
					{
						return layoutCache.get(key2).compareTo(layoutCache.get(key1));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					return 0;
				}
			});
			// Collects all index ids first so the user and result rows of the whole page come from
			// one database call; count ends up as the number of objects read.
			Iterator it = objectIndexDetailsDO.get("FcBulkObjectIndexDetails", "OBJECT_INDEX_ID");
			Long[] objectIndexIds = new Long[objectIndexDetailsDO.size("FcBulkObjectIndexDetails")];
			int count=0;
			while(it.hasNext())
			{
				objectIndexIds[count++]=(Long) it.next();
			}
			// The returned Hashtable is keyed by the id, an underscore and the index type, as used
			// below.
			Hashtable dataObjects=FcExecuteFormFlow.getObjectDetailsFromDB(objectIndexIds,new Integer[]{FcExecuteActionConstants.userDataId,FcExecuteActionConstants.resultDataId},templateCategoryId);
			it = objectIndexDetailsDO.getRows("FcBulkObjectIndexDetails");
			boolean isTemplateNameAvailable = false;
			final HashSet<String> ouNameList = new HashSet<String>();
			String ouName = null;
			while(it.hasNext())
			{
				JSONObject objectDetailsObj = new JSONObject();
				Row objectIndexRow = (Row) it.next();
				Long objectIndexId = (Long) objectIndexRow.get("OBJECT_INDEX_ID");			
				Long layoutId = (Long) objectIndexRow.get("LAYOUT_ID");			
				String objectGuid = objectIndexRow.get("OBJECT_GUID") == null ? "" : (String) objectIndexRow.get("OBJECT_GUID");			
				String validationStatusMsg = objectIndexRow.get("VALIDATION_STATUS_MESSAGE") == null ? "" : (String) objectIndexRow.get("VALIDATION_STATUS_MESSAGE");			
				String creationMessage = objectIndexRow.get("CREATION_MESSAGE") == null ? "" : (String) objectIndexRow.get("CREATION_MESSAGE");
				FcLayout objectLayout=null;
				FcFormDataContainer objectDataContainer=null;
				FcFormDataContainer objectDataContainerForUserData = null;
				// Objects on the default layout share the default container as the source of their
				// default fields, while the user-data container is cloned per object.
				if(layoutId.equals(defaultLayoutId))
				{
					objectLayout=defaultFcLayout.clone();
					objectDataContainer=defaultDataContainer;
					objectDataContainerForUserData = defaultDataContainerForUserData.clone();
					iMgmtHandler.updateFieldsAttributes(objectDataContainerForUserData);
					FcExecuteFormFlow.setDomainSpecificFieldValues(dpValues,objectDataContainerForUserData,domainName,rb,loginId,templateCategoryId);
				}
				else
				{
					if(layoutCache.containsKey(layoutId))
					{
						objectLayout=layoutIdVsLayout.get(layoutId).clone();
						Integer accessedCount=layoutCache.get(layoutId);
						layoutCache.put(layoutId, accessedCount + 1);
					}
					else
					{
						// Keep at most three non-default layouts cached; evict the least used one
						if(layoutIdVsLayout.size()==3)
						{
							Long leastUsedLayout=sortedLayoutCache.lastKey();
							layoutCache.remove(leastUsedLayout);
							layoutIdVsLayout.remove(leastUsedLayout);
							sortedLayoutCache.clear();
						}
						objectLayout=new FcLayout(layoutId,rb,domainName);
						layoutCache.put(layoutId, 1);
						layoutIdVsLayout.put(layoutId,objectLayout);
						objectLayout = objectLayout.clone();
					}
					// The sorted view is refilled after every change in use counts, ready for the
					// next eviction.
					sortedLayoutCache.putAll(layoutCache);
					objectDataContainer=new FcFormDataContainer();
					objectDataContainer.init(objectLayout);			
					setAdventNetResourceBundle(objectDataContainer, rb);
					objectDataContainerForUserData=objectDataContainer.clone();
					if(FcLayoutViewHandler.isDomainNameEmpty(layoutId))
					{
						FcExecuteFormFlow.setDomainSpecificFieldValues(dpValues,objectDataContainer,domainName,rb,loginId,templateCategoryId);
						FcExecuteFormFlow.setDomainSpecificFieldValues(dpValues,objectDataContainerForUserData,domainName,rb,loginId,templateCategoryId);
					}
					iMgmtHandler.updateFieldsAttributes(objectDataContainer);
					iMgmtHandler.updateFieldsAttributes(objectDataContainerForUserData);
					// Set once any object uses a layout other than the default.
					isTemplateNameAvailable = true;
				}
				
				ArrayList csvLdapNames = null;
				// Import-only handling, which removes duplicate list values and skips subtab
				// pruning, applies to management modify reads and to a bean in modification mode
				// without import-and-validate.
				boolean csvImportOnly = isMgmtModify;
				if(fcBulkExecuteFormBean!=null)
				{
					csvLdapNames = fcBulkExecuteFormBean.getCsvLdapNames();
					if(fcBulkExecuteFormBean.getIsMgmtModification() && !fcBulkExecuteFormBean.IsImportAndValidate())
					{
						csvImportOnly = true;
					}
				}
				else if(csvLdapNamesList!=null)
				{
					csvLdapNames = new ArrayList(csvLdapNamesList);
				}
				// Read per object; with OU delegation the template-data flags of the container are
				// set before the result container is built.
				Boolean isOUDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
				boolean isModifyObject = FcLayoutUtil.isModifyObjectCategory(templateCategoryId);
				if(isOUDelegation)
				{
					FcExecuteFormFlow.setTemplateDataFlags(objectDataContainer,isModifyObject);
				}
				FcFormDataContainer userDataContainer = getSingleObjUserDataContainer(objectIndexId, templateCategoryId, objectDataContainerForUserData, (DataObject) dataObjects.get(objectIndexId+"_" +FcExecuteActionConstants.userDataId), domainName, loginId, rb,dpValues,csvLdapNames);
				FcFormDataContainer resultDataContainer = getSingleObjResultDataContainer(objectIndexId,templateCategoryId,domainName,loginId,rb,objectDataContainer,userDataContainer,objectLayout, (DataObject) dataObjects.get(objectIndexId+"_" +FcExecuteActionConstants.resultDataId),authObject,parentactionId,checkAuthorization,dpValues,csvLdapNames,csvImportOnly);	
				
				// Once one object selects the AD application the flag stays true for the rest.
				if(!isADOptionSelected)
				{
					isADOptionSelected = isADOptionSelected((DataObject) dataObjects.get(objectIndexId+"_" +FcExecuteActionConstants.resultDataId));
				}
				// The first container field present, checked in the order user, group, computer
				// and contact creation, supplies the object's OU.
				Long ouFieldId = null;
				if(resultDataContainer.get(FcExecuteActionConstants.USER_CREATION_CONTAINER_FIELD_ID) != null)
				{
					ouFieldId = FcExecuteActionConstants.USER_CREATION_CONTAINER_FIELD_ID;
				}
				else if(resultDataContainer.get(FcExecuteActionConstants.GROUP_CREATION_CONTAINER_FIELD_ID) != null)
				{
					ouFieldId = FcExecuteActionConstants.GROUP_CREATION_CONTAINER_FIELD_ID;
				}
				else if(resultDataContainer.get(FcExecuteActionConstants.COMPUTER_CREATION_CONTAINER_FIELD_ID) != null)
				{
					ouFieldId = FcExecuteActionConstants.COMPUTER_CREATION_CONTAINER_FIELD_ID;
				}
				else if(resultDataContainer.get(FcExecuteActionConstants.CONTACT_CREATION_CONTAINER_FIELD_ID) != null)
				{
					ouFieldId = FcExecuteActionConstants.CONTACT_CREATION_CONTAINER_FIELD_ID;
				}	
				if(ouFieldId!=null)
				{
					FcLayoutField ouField = (FcLayoutField) resultDataContainer.get(ouFieldId);
					FcSelectContainer container = (FcSelectContainer) ouField.getIComponent();
					ouName = container.getDn();
					// Only OUs coming from the template, not set in the object's own user data,
					// are gathered to decide whether all objects share one container.
					if(userDataContainer.get(ouFieldId)==null && ouName!=null && !ouName.equals(""))
					{
						ouNameList.add(ouName);
					}
				}
				
				objectDetailsObj.put("objectIndexId", objectIndexId);
				objectDetailsObj.putOpt("userDataContainer",userDataContainer);
				objectDetailsObj.putOpt("objectDetails",resultDataContainer);
				objectDetailsObj.put("validationStatusMsg", validationStatusMsg);
				objectDetailsObj.put("creationMessage", creationMessage);
				objectDetailsObj.put("layoutId", layoutId);		
				objectDetailsObj.put("objectGuid", objectGuid);						
				objectDetailsArray.put(objectDetailsObj);
			}
			if(fcBulkExecuteFormBean!=null)
			{
				fcBulkExecuteFormBean.setTemplateNameAvailable(isTemplateNameAvailable);
				setOUFlags(templateCategoryId, fcBulkExecuteFormBean, defaultFcLayout, rb, domainName, loginId,dpValues);
				// When exactly one object was read, its OU becomes the container name.
				if (count == 1 && ouName != null) {
					fcBulkExecuteFormBean.setContainerName(ouName);
				}
				// More than one distinct template OU, or no object selecting AD, makes the OU a
				// per-object column: the flag is set and the common name cleared. Exactly one OU
				// that differs from the current common name becomes the new common name and the
				// flag is cleared. No OU with AD selected leaves what setOUFlags decided.
				if (!(ouNameList.size() <= 1 && isADOptionSelected)) {
					fcBulkExecuteFormBean.setIsOUNameAvailable(true);
					fcBulkExecuteFormBean.setCommonContainerName(null);
					fcBulkExecuteFormBean.setContainerName("");
				} else if (ouNameList.size() == 1
						&& !ouNameList.contains(fcBulkExecuteFormBean
								.getCommonContainerName())) {
					fcBulkExecuteFormBean.setIsOUNameAvailable(false);
					fcBulkExecuteFormBean.setCommonContainerName((String) new ArrayList(
							ouNameList).get(0));
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return objectDetailsArray;
	}

	/**
	 * True when dataObj is null, when it has no selected IAM app rows, or when any row selects the
	 * Active Directory app; false otherwise, and also when reading fails.
	 */
	public static boolean isADOptionSelected(DataObject dataObj)
	{
		if(dataObj==null)
		{
			return true;
		}
		try
		{
			Iterator selectedVals=dataObj.getRows("FcBulkUserSelectedIamAppVals");
			// No application selected counts as Active Directory
			if(!selectedVals.hasNext())
			{
				return true;
			}
			while(selectedVals.hasNext())
			{
				Row row=(Row) selectedVals.next();
				Integer iamAppId=(Integer) row.get("IAMAPP_ID");
				if(iamAppId.equals(FcLayoutConstants.ACTIVE_DIRECTORY_APPID))
				{
					return true;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
		return false;
	}

	/**
	 * Drops columns from the display list: OUName when a modification cannot edit the OU or a
	 * creation shows OU selection separately, upn always, and any other column no object has a
	 * value for. For user modification, memberOf counts only when its value list is non-empty. The
	 * index steps back after each removal so the next column is not skipped.
	 */
	public static void removeNonValueColumnNames(FcBulkExecuteFormBean fcBulkExecuteFormBean,ArrayList columnsList,JSONArray objectsList)
	{
		try
		{
			for(int i=0;i<columnsList.size();i++)
			{
				FcAttributes fcAttr = (FcAttributes) columnsList.get(i);
				String ldapName = fcAttr.getAttribLdapName();
				boolean removeColumnInUI = false;
				if(ldapName.equalsIgnoreCase("OUName"))
				{
					if(fcBulkExecuteFormBean.getIsMgmtModification())
					{
						if(!fcBulkExecuteFormBean.getCanEditOU()){
							removeColumnInUI = true;
						}
					}
					else if(fcBulkExecuteFormBean.isOUSelectionVisible())
					{
						removeColumnInUI = true;
					}
				}
				else if(ldapName.equalsIgnoreCase("upn"))
				{
					removeColumnInUI = true;
				}
				if(!removeColumnInUI)
				{
					boolean isColumnHasValue = false;
					for(int j=0;j<objectsList.length();j++)
					{
						JSONObject singleObjectDetails = objectsList.getJSONObject(j);
						JSONObject singleObjRowDetails = singleObjectDetails.getJSONObject("objectRowDetails");
						if(fcBulkExecuteFormBean.getTemplateCategoryId().compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId)==0 && ldapName.equalsIgnoreCase("memberOf"))
						{
							if(singleObjRowDetails.has("memberOf"))
							{
								JSONObject jsonObj = (JSONObject) singleObjRowDetails.get("memberOf");
								ArrayList value = (ArrayList) jsonObj.get("value");
								if(!value.isEmpty())
								{
									isColumnHasValue = true;
									break;
								}
							}
						}
						else if(singleObjRowDetails.has(ldapName))
						{
							isColumnHasValue = true;
							break;
						}
					}
					if(!isColumnHasValue)
					{
						columnsList.remove(i);
						i--;
					}
				}
				else
				{
					columnsList.remove(i);
					i--;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Orders the columns by ascending attribute id, with the group listed below placed first.
	 * Example: ids 1500, 2004 and 2043 give 2043, 2004, 1500. Each id is then matched to an LDAP
	 * name not used yet, so two names sharing an id both appear.
	 */
	public static ArrayList sortColumnsList(JSONObject columnsList)
	{
		ArrayList sortedColumnsList = new ArrayList();
		try
		{
			ArrayList<Integer> fcAttrIdList = new ArrayList<Integer>();
			JSONObject attribIdVsLdapObj = new JSONObject();
			ArrayList filledLdapNamesList = new ArrayList();
			for(Iterator it = columnsList.keys();it.hasNext();)
			{
				String ldapName = (String) it.next();
				FcAttributes fcAttr = (FcAttributes) columnsList.get(ldapName);
				fcAttrIdList.add(fcAttr.getAttribId());
				attribIdVsLdapObj.put(ldapName, fcAttr.getAttribId());
			}
			Collections.sort(fcAttrIdList);
			// These attribute ids are moved to the front, in this order
			Integer[] grpAttribIds = {2043, 2047, 2013, 2004};
			ArrayList<Integer> temp_grpIds = new ArrayList<Integer>();
			for(Integer grpAttribId: grpAttribIds)
			{
				// remove is called with an Integer, so it removes that value rather than the
				// element at that index.
				if(fcAttrIdList.remove(grpAttribId))
				{
					temp_grpIds.add(grpAttribId);
				}
			}
			fcAttrIdList.addAll(0, temp_grpIds);
			
			for(Integer attribId : fcAttrIdList)
			{
				for(Iterator it = columnsList.keys();it.hasNext();)
				{
					String ldapName = (String) it.next();
					FcAttributes fcAttr = (FcAttributes) columnsList.get(ldapName);
					if(attribId.compareTo(fcAttr.getAttribId())==0 && attribIdVsLdapObj.getInt(ldapName)==attribId)
					{
						if(!filledLdapNamesList.contains(ldapName))
						{
							sortedColumnsList.add(fcAttr);
							filledLdapNamesList.add(ldapName);
							break;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return sortedColumnsList;
	}

	/**
	 * Same ordering as sortColumnsList without moving any ids to the front, returning each
	 * attribute serialized to JSON.
	 */
	public static JSONArray sortColumnsJSONList(JSONObject columnsList)
	{
		JSONArray sortedColumnsList = new JSONArray();
		try
		{
			ArrayList<Integer> fcAttrIdList = new ArrayList<Integer>();
			JSONObject attribIdVsLdapObj = new JSONObject();
			ArrayList filledLdapNamesList = new ArrayList();
			for(Iterator it = columnsList.keys();it.hasNext();)
			{
				String ldapName = (String) it.next();
				FcAttributes fcAttr = (FcAttributes) columnsList.get(ldapName);
				fcAttrIdList.add(fcAttr.getAttribId());
				attribIdVsLdapObj.put(ldapName, fcAttr.getAttribId());
			}
			Collections.sort(fcAttrIdList);
			for(Integer attribId : fcAttrIdList)
			{
				for(Iterator it = columnsList.keys();it.hasNext();)
				{
					String ldapName = (String) it.next();
					FcAttributes fcAttr = (FcAttributes) columnsList.get(ldapName);
					if(attribId.compareTo(fcAttr.getAttribId())==0 && attribIdVsLdapObj.getInt(ldapName)==attribId)
					{
						if(!filledLdapNamesList.contains(ldapName))
						{
							sortedColumnsList.put(fcAttr.serializeToJSON());
							filledLdapNamesList.add(ldapName);
							break;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return sortedColumnsList;
	}

	/**
	 * Removes attributes whose value is null from every field. In import-only mode, a list value
	 * of a field also present in the user data has duplicate entries removed through a HashSet, so
	 * ['A', 'B', 'A'] keeps A and B in set order, not file order.
	 */
	public static void removeNullValueFields(FcFormDataContainer fcFormDataContainer,FcFormDataContainer userDataContainer,boolean csvImportOnly)
	{
		Enumeration<FcLayoutField> e = fcFormDataContainer.elements();
		while (e.hasMoreElements()) 
		{
			FcLayoutField fcLayoutField = e.nextElement();
			ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
			String str = fcAttributesList==null ? "null" : ""+fcAttributesList.size();
			if(fcAttributesList!=null && fcAttributesList.size()>0)
			{
				//Removing null value fields
				for(int i=0;i<fcAttributesList.size();i++)
				{
					FcAttributes fcAttr = (FcAttributes) fcAttributesList.get(i);
					Object attribValue = fcAttr.getAttribValue();
					if(attribValue==null)
					{
						fcAttributesList.remove(i);
						i--;
					}
					else if(csvImportOnly && userDataContainer.get(fcLayoutField.getFieldId()) != null  && attribValue instanceof ArrayList)
					{
						ArrayList valueList = (ArrayList) attribValue;
						if(valueList.size()>1)
						{
							Set<String> set=new HashSet<String>(valueList);
							valueList.clear();
							valueList.addAll(set);
							fcAttr.setAttributeValue(valueList);
						}
					}
				}
			}
			fcAttributesList = fcLayoutField.getFcAttributeList();
			str = fcAttributesList==null ? "null" : ""+fcAttributesList.size(); 
		}
	}

	/**
	 * Prepares display values: user fields use only their own values; result fields use their own
	 * when hidden or read-only and otherwise get the user container as well.
	 */
	public static void updateFieldsToAttributesForBulk(
			FcFormDataContainer resultDataContainer, FcFormDataContainer userDataContainer, Properties prop)
	{
		Enumeration<FcLayoutField> e = userDataContainer.elements();
		while(e.hasMoreElements()) {
			FcLayoutField fcLayoutField = e.nextElement();
			fcLayoutField.setValueForBulkDisplay(null,prop, resultDataContainer);
		} 
		e = resultDataContainer.elements();
		while(e.hasMoreElements()) {
			FcLayoutField fcLayoutField = e.nextElement();
			long l = System.currentTimeMillis();
			if(fcLayoutField.getIsHidden() || fcLayoutField.getIsReadOnly())
			{
				fcLayoutField.setValueForBulkDisplay(null,prop, resultDataContainer);
			}
			else
			{
				fcLayoutField.setValueForBulkDisplay(userDataContainer,prop, resultDataContainer);
			}
			l = System.currentTimeMillis() - l;
		} 
	}

	/**
	 * Fills a result container from stored rows. Fields of unselected IAM apps without child
	 * fields are removed; built-in fields and custom fields of component 79 read their table
	 * values; each stored custom attribute then fills the matching custom field or becomes an
	 * additional custom field.
	 */
	public static void fillFieldsFromBulkLayoutTables(FcFormDataContainer fcFormDataContainer,DataObject dataObj, 
			Long templateCategoryId,Properties prop,AdventNetResourceBundle rb)throws DataAccessException 
	{
		Enumeration<FcLayoutField> e = fcFormDataContainer.elements();
		prop.put("isModification", FcLayoutUtil.isModifyObjectCategory(templateCategoryId));
		ArrayList<Integer> selectedIamAppsList = new ArrayList();
		Iterator it = dataObj.getRows("FcBulkUserSelectedIamAppVals");
		
		while(it.hasNext()) {
			Row r = (Row)it.next();
			selectedIamAppsList.add((Integer)r.get("IAMAPP_ID"));
		}
		// With no stored app rows, app 1 is used; user modification also always includes app 3.
		if (selectedIamAppsList.size() ==0)
		{
			selectedIamAppsList.add(Integer.valueOf(1));
		}
		if(templateCategoryId.compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId) ==0 && !selectedIamAppsList.contains(3) ){
			selectedIamAppsList.add(Integer.valueOf(3));
		}
		while(e.hasMoreElements()) {
			FcLayoutField fcLayoutField = e.nextElement();
			Integer i = (Integer)fcLayoutField.getIamAppId();
			if(!selectedIamAppsList.contains(i) && (fcLayoutField.getChildFieldArr()==null || fcLayoutField.getChildFieldArr().size()==0)){
				fcFormDataContainer.remove(fcLayoutField.getFieldId());
				continue;
			}
			if(!(fcLayoutField.getIsCustomField())){
				fcLayoutField.fillFromBulkLayoutTable(dataObj,templateCategoryId,prop);				
			}
			if(fcLayoutField.getIsCustomField()&& fcLayoutField.getComponentId().longValue()==79L )
			{
				fcLayoutField.fillFromBulkLayoutTable(dataObj,templateCategoryId,prop);
			}
		} 
		String custAttrTableName=FcLayoutUtil.getFcBulkCustomAttrTableName(templateCategoryId);
		Iterator ite=dataObj.getRows(custAttrTableName);
		while(ite.hasNext())
		{
			Row row = (Row)ite.next();
			if(row != null)
			{
				String customLdapName = (row.get("CUSTOM_ATTRIB_NAME")== null)? "":(String)row.get("CUSTOM_ATTRIB_NAME");
				boolean isFilled = false;
				e = fcFormDataContainer.elements();
				while(e.hasMoreElements())
				{
					//this custom attributes are added directly to the processform form. and also unfilled ones are added to
					//additional custom attributes. So checking for existing ones
					FcLayoutField fcLayoutField = e.nextElement();
					if(fcLayoutField.getIsCustomField()){
						ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
						if(fcAttributesList!=null && fcAttributesList.size() > 0){
							FcAttributes fcAttr = (FcAttributes)fcAttributesList.get(0);
							String ldapName = fcAttr.getAttribLdapName();
							if(customLdapName.equalsIgnoreCase(ldapName)){
								// A component 79 field counts as matched but keeps the value
								// filled from its table above.
								if(fcLayoutField.getComponentId().longValue()==79L){
									isFilled = true;
									continue;
								}
								String customLdapValue = (row.get("CUSTOM_ATTRIB_VALUE")== null)? "":(String)row.get("CUSTOM_ATTRIB_VALUE");
								fcLayoutField.fillCustomValue(ldapName, customLdapValue);
								isFilled = true;
							}
						}
					}
				} 
				// No field matched: an existing additional custom field for the name is reused, or
				// else one is created; its attributes are refreshed through a one-field container
				// before it is put in.
				if(isFilled == false){
					FcLayoutField additionalCustomField = FcLayoutUtil.getAdditionalCustomField(fcFormDataContainer, customLdapName);
					if(additionalCustomField == null){
						additionalCustomField = FcLayoutUtil.createAdditionalCustomField(templateCategoryId, fcFormDataContainer, customLdapName, rb);
					}
					String customLdapValue = (row.get("CUSTOM_ATTRIB_VALUE")== null)? "":(String)row.get("CUSTOM_ATTRIB_VALUE");
					additionalCustomField.fillCustomValue(customLdapName, customLdapValue);
					FcFormDataContainer tempContainer = new FcFormDataContainer();
					tempContainer.put(additionalCustomField.getFieldId(), additionalCustomField);
					IMgmtHandler iMgmtHandler = FcExecuteFormFlow.getMgmtHandlerInstance(templateCategoryId);
					iMgmtHandler.updateFieldsAttributes(tempContainer);
					fcFormDataContainer.put(additionalCustomField.getFieldId(), additionalCustomField);
				}
			}
		}
	}

	/**
	 * Removes every additional custom attribute field, recognised by component id 16.
	 */
	public static void removeAddlCustomFields(FcFormDataContainer fcFormDataContainer)  {
		try
		{
			Enumeration keys = fcFormDataContainer.keys();
			while(  keys.hasMoreElements()   )
			{
				Long key = (Long) keys.nextElement();
				FcLayoutField fcLayoutF = (FcLayoutField)fcFormDataContainer.get(key);
				if(fcLayoutF.getComponentId().intValue() == 16)
				{
					fcFormDataContainer.remove(fcLayoutF.getFieldId());
				}	  
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public static void combineADAndUserData(FcFormDataContainer templateData, FcFormDataContainer userData){
		Enumeration<FcLayoutField> e = userData.elements();

		/*
		 *  Make sure this method updates the 'templateData' object
		*/
		
		/*
		 * Get the keys of the userDataContainer. Loop through
		 * the existing template fields and put it into the template fields.
		 * If the ids are equal, put the user container field to the
		 * template data container. Else just place the user data container's 
		 * field to the template data container.
		 * Please make sure this method updates
		 * the template data container. The template data container should
		 * contain all the fields from both the containers but with the
		 * values from the selected user. 
		 */
		
		while(e.hasMoreElements()) 
		{
			FcLayoutField userDataField = e.nextElement();
			// User fields other than additional custom attributes are merged first. A non-empty
			// user value replaces the template value unless that field is hidden or read-only; an
			// empty one is skipped, so the AD value already in the template stays; a field the
			// template lacks is cloned in.
			if(userDataField.getComponentId().intValue() != 16)
			{
				Long fieldId = userDataField.getFieldId();
				
				if(templateData.containsKey(fieldId) && !userDataField.getIComponent().hasEmptyValue(true))
				{
					FcLayoutField templateDataField = (FcLayoutField)templateData.get(fieldId);
					if(!templateDataField.getIsHidden() && !templateDataField.getIsReadOnly())
					{
						templateDataField.applyTemplate(userDataField);
					}
				}
				else if(userDataField.getIComponent().hasEmptyValue(true))
				{
					continue;
				}
				else
				{
					templateData.put(fieldId, (FcLayoutField)userDataField.clone());
				}
			}
		}
		
		/*
		 * Separate loop for additional custom attributes
		 * userDataObject - additional custom attributes will not be cloned.
		 * For userObject's ACA not present in templateObject, FcLayoutField object will be cloned. 
		 */
		e = userData.elements();
		while(e.hasMoreElements())
		{
			FcLayoutField userDataField = e.nextElement();
			// Additional custom attributes are matched by LDAP name, ignoring case. A match takes
			// the user value unless it is hidden or read-only; with no match the user field is
			// cloned in.
			if(userDataField.getComponentId().intValue() == 16)
			{
				boolean isUpdated = false;
				String userFieldLdapName = ((FcAdditionalCustomAttribute)userDataField.getIComponent()).getLdapName();
				Enumeration<FcLayoutField> ee = templateData.elements();
				while(ee.hasMoreElements())
				{
					FcLayoutField templateDataField = ee.nextElement();
					if(templateDataField.getComponentId().intValue() == 16)
					{
						String templateFieldLdapName = ((FcAdditionalCustomAttribute)templateDataField.getIComponent()).getLdapName();
						
						if(userFieldLdapName.equalsIgnoreCase(templateFieldLdapName))
						{
							if(!templateDataField.getIsHidden() && !templateDataField.getIsReadOnly())
							{
								String userFieldLdapValue = 
									((FcAdditionalCustomAttribute)userDataField.getIComponent()).getLdapValue();
					
								((FcAdditionalCustomAttribute)templateDataField.getIComponent()).setLdapValue(userFieldLdapValue);
							}
							isUpdated = true;
						}
					}
				}
				if(! isUpdated)
				{
					FcLayoutField fcField = (FcLayoutField)userDataField.clone();
					templateData.put(fcField.getFieldId(), fcField);
				}
			}
		}
	}

	/**
	 * Same merge as combineADAndUserData, except that user fields override template fields even
	 * when their value is empty.
	 */
	public static void combineTemplateAndUserData(FcFormDataContainer templateData, FcFormDataContainer userData){
		Enumeration<FcLayoutField> e = userData.elements();
		while(e.hasMoreElements()) 
		{
			FcLayoutField userDataField = e.nextElement();
			if(userDataField.getComponentId().intValue() != 16)
			{
				Long fieldId = userDataField.getFieldId();
				
				if(templateData.containsKey(fieldId))
				{
					FcLayoutField templateDataField = (FcLayoutField)templateData.get(fieldId);
					if(!templateDataField.getIsHidden() && !templateDataField.getIsReadOnly())
					{
						templateDataField.applyTemplate(userDataField);
					}
				}
				else
				{
					templateData.put(fieldId, (FcLayoutField)userDataField.clone());
				}
			}
		}
		
		/*
		 * Separate loop for additional custom attributes
		 * userDataObject - additional custom attributes will not be cloned.
		 * For userObject's ACA not present in templateObject, FcLayoutField object will be cloned. 
		 */
		e = userData.elements();
		while(e.hasMoreElements())
		{
			FcLayoutField userDataField = e.nextElement();
			if(userDataField.getComponentId().intValue() == 16)
			{
				boolean isUpdated = false;
				String userFieldLdapName = ((FcAdditionalCustomAttribute)userDataField.getIComponent()).getLdapName();
				Enumeration<FcLayoutField> ee = templateData.elements();
				while(ee.hasMoreElements())
				{
					FcLayoutField templateDataField = ee.nextElement();
					if(templateDataField.getComponentId().intValue() == 16)
					{
						String templateFieldLdapName = ((FcAdditionalCustomAttribute)templateDataField.getIComponent()).getLdapName();
						
						if(userFieldLdapName.equalsIgnoreCase(templateFieldLdapName))
						{
							if(!templateDataField.getIsHidden() && !templateDataField.getIsReadOnly())
							{
								String userFieldLdapValue = 
									((FcAdditionalCustomAttribute)userDataField.getIComponent()).getLdapValue();
					
								((FcAdditionalCustomAttribute)templateDataField.getIComponent()).setLdapValue(userFieldLdapValue);
							}
							isUpdated = true;
						}
					}
				}
				if(! isUpdated)
				{
					FcLayoutField fcField = (FcLayoutField)userDataField.clone();
					templateData.put(fcField.getFieldId(), fcField);
				}
			}
		}
	}

	/**
	 * Reads the object's current AD values for the listener's mandatory attributes plus attribList
	 * and fills them into both containers. The listener is given login id 1 and the same id is
	 * passed to the fetch; Lync attributes are removed from the fetch list and their values added
	 * after the mandatory fields are filled. Errors are printed, not thrown.
	 */
	public static void fillADDataForWorkFlowModify(String guid, String domainName,
			FcFormDataContainer fcFormDataContainer, FcFormDataContainer adDataContainer,
			Long templateCategoryId, AdventNetResourceBundle rb, Properties prop ,  ArrayList attribList)throws Exception
	{
		try
		{
			IMgmtListener iMgmtListener = new FcUserModificationListener();
			iMgmtListener.setGuid(guid);
			iMgmtListener.setDomainName(domainName);
			iMgmtListener.setLoginId(1L);
			
			ArrayList attribLists = iMgmtListener.getMandatoryFields();
			Properties valuesList = new Properties();
			attribLists.addAll(attribList);	
			iMgmtListener.removeLyncAttributes(attribLists);	
			
			if(!(attribLists.isEmpty()))
			{
				valuesList = FcExecuteFormFlow.getObjectProperties(guid,domainName,1L,attribLists);
			}
			
			iMgmtListener.fillMandatoryFields(valuesList);
			Properties lyncAttribValuesList = iMgmtListener.getLyncAttributeValues();
			if(lyncAttribValuesList != null){
				valuesList.putAll(lyncAttribValuesList);
			}		
			iMgmtListener.fillADValues(fcFormDataContainer, adDataContainer, valuesList,1L,true);	
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}	
	}

	/**
	 * Variant that takes the attribute names from the container's own fields and passes the
	 * container to the fetch.
	 */
	public static void fillADDataForWorkFlowModify(String guid, String domainName,
			FcFormDataContainer fcFormDataContainer, FcFormDataContainer adDataContainer,
			Long templateCategoryId, AdventNetResourceBundle rb, Properties prop )throws Exception
	{
		try
		{
			IMgmtListener iMgmtListener = new FcUserModificationListener();
			iMgmtListener.setGuid(guid);
			iMgmtListener.setDomainName(domainName);
			iMgmtListener.setLoginId(1L);
			
			ArrayList attribList = FcExecuteFormFlow.getLDAPNames(templateCategoryId, fcFormDataContainer);
			attribList.addAll(iMgmtListener.getMandatoryFields());
			Properties valuesList = new Properties();
			iMgmtListener.removeLyncAttributes(attribList);	

			if(!(attribList.isEmpty()))
			{
				valuesList = FcExecuteFormFlow.getObjectProperties(guid,domainName,1L,attribList,fcFormDataContainer);
			}
			
			iMgmtListener.fillMandatoryFields(valuesList);
			Properties lyncAttribValuesList = iMgmtListener.getLyncAttributeValues();
			if(lyncAttribValuesList != null){
				valuesList.putAll(lyncAttribValuesList);
			}		
			iMgmtListener.fillADValues(fcFormDataContainer, adDataContainer, valuesList,1L,true);	
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Looks up the row key in the AD search results to get an authorized GUID; failures append
	 * their reason to searchModifyErrorMsg. With a GUID, the object's values are fetched into the
	 * containers and returned with the GUID under 'guid' and 'valuesList'; without one the result
	 * is empty. props must hold loginId, layoutId and isTemplateNameHeaderAvailable.
	 */
	public static Properties fillADDataForModification(FcBulkExecuteFormBean fcBulkExecuteFormBean,ADMPAuthObject authObject,
			Hashtable adDataHash,String key,FcFormDataContainer userDataContainer,
			FcFormDataContainer resultDataContainer,FcFormDataContainer adData,
			StringBuilder searchModifyErrorMsg,Properties props,ArrayList ouList,
			ArrayList fieldLdapNamesArray,AdventNetResourceBundle rb,HashMap ouAndExcludeMap) throws Exception
	{
		Properties adProps = new Properties();
		String guid = "";
		try
		{
			Long loginId = (Long)props.get("loginId");
			Long layoutId = (Long)props.get("layoutId");
			boolean isTemplateNameHeaderAvailable = ((Boolean)props.get("isTemplateNameHeaderAvailable")).booleanValue();
			guid = getObjectGuidFromHash(adDataHash,key,searchModifyErrorMsg,ouList,rb,ouAndExcludeMap,fcBulkExecuteFormBean.getDomainName(),loginId,fcBulkExecuteFormBean.getIsWorkFlowMode());
			if(!guid.isEmpty())
			{
				adProps.put("guid",guid);
				Properties valuesList=fillADDataContainer(guid,layoutId,fieldLdapNamesArray,fcBulkExecuteFormBean,authObject,loginId, 
						isTemplateNameHeaderAvailable,userDataContainer, resultDataContainer, adData);
				adProps.put("valuesList",valuesList);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return adProps;
		
	}

	public static Properties fillADDataContainer(String guid,Long layoutId,ArrayList fieldLdapNamesArray,
			FcBulkExecuteFormBean fcBulkExecuteFormBean,ADMPAuthObject authObject,Long loginId, 
				boolean isTemplateNameHeaderAvailable,FcFormDataContainer userDataContainer, 
				FcFormDataContainer resultDataContainer, FcFormDataContainer adData)
	{
		return fillADDataContainer(guid,layoutId,fieldLdapNamesArray,fcBulkExecuteFormBean,authObject,loginId,isTemplateNameHeaderAvailable,userDataContainer,resultDataContainer,adData,null); 
	}

	/**
	 * Fetches the object's AD values and fills resultDataContainer and adData. Names needed by the
	 * layout's rules, macros, naming formats, template mandatory and multi-value fields are added
	 * when the CSV names templates per row, and macros of the user data always. adValuesList, when
	 * given, seeds the result and is overwritten by fetched values with the same name. Returns the
	 * values collected, which may be partial after an error.
	 */
	public static Properties fillADDataContainer(String guid,Long layoutId,ArrayList fieldLdapNamesArray,
			FcBulkExecuteFormBean fcBulkExecuteFormBean,ADMPAuthObject authObject,Long loginId, 
				boolean isTemplateNameHeaderAvailable,FcFormDataContainer userDataContainer, 
				FcFormDataContainer resultDataContainer, FcFormDataContainer adData, Properties adValuesList)
	{
		Properties valuesList = new Properties();
		try
		{
			FcUserModificationListener iMgmtListener = new FcUserModificationListener();
			iMgmtListener.setDomainName(fcBulkExecuteFormBean.getDomainName());
			iMgmtListener.setLoginId(loginId);
			iMgmtListener.setAuthObject(authObject);
			
			IMgmtHandler iMgmtHandler = FcExecuteFormFlow.getMgmtHandlerInstance(fcBulkExecuteFormBean.getTemplateCategoryId());
			iMgmtListener.setGuid(guid);
			iMgmtHandler.updateFieldsAttributes(resultDataContainer);
			
			if(isTemplateNameHeaderAvailable)
			{
				ArrayList<Long> mgmtRuleConditionFields = MgmtRuleHandler.getMgmtRuleFieldIds(layoutId,true);
				ArrayList<Long> mgmtRuleResultFields = MgmtRuleHandler.getMgmtRuleFieldIds(layoutId,false,resultDataContainer,fieldLdapNamesArray);
				
				fieldLdapNamesArray.addAll(FcLayoutViewHandler.getLDAPNames(mgmtRuleConditionFields));
				fieldLdapNamesArray.addAll(FcLayoutViewHandler.getLDAPNames(mgmtRuleResultFields));
				//for fields in the template with macro and are not part of the user data container
				fieldLdapNamesArray.addAll(FcExecuteFormFlow.getAllLdapMacros(resultDataContainer) );
				FcExecuteFormFlow.addNamingFormatFieldsLdapNames(resultDataContainer,fieldLdapNamesArray);
				FcExecuteFormFlow.addTemplateMandatoryLdapNames(resultDataContainer,fieldLdapNamesArray);
				fieldLdapNamesArray.addAll(FcExecuteFormFlow.addNonEmptyMultiValueAttributes(resultDataContainer,FcExecuteFormFlow.multiValueComponentsList));
			}
			fieldLdapNamesArray.addAll(FcExecuteFormFlow.getAllLdapMacros(userDataContainer) );
			
			iMgmtListener.removeLyncAttributes(fieldLdapNamesArray);
			if(adValuesList != null){
				valuesList.putAll(adValuesList);
			}
			
			
			/*
			 * Distinct values have to be fetched 
			 */
			Set<String> set = new HashSet<String>(fieldLdapNamesArray);
			// Duplicates are removed from the caller's list in place; its order follows the
			// HashSet afterwards.
			fieldLdapNamesArray.clear();
			fieldLdapNamesArray.addAll(set);
			if(!fieldLdapNamesArray.isEmpty()){
				valuesList.putAll(FcExecuteFormFlow.getObjectProperties(guid,fcBulkExecuteFormBean.getDomainName(),loginId,fieldLdapNamesArray,resultDataContainer));
			}
			
			/*
			 * Fills the listener's mandatory fields into the fetched values
			 */
			iMgmtListener.fillMandatoryFields(valuesList , false);
			Properties lyncAttribValuesList = iMgmtListener.getLyncAttributeValues();
			if(lyncAttribValuesList != null){
				valuesList.putAll(lyncAttribValuesList);
			}
		
			/*
			 * If both containers have the member of group field and isRemoveExistingGroup is true
			 * in the user data field, it is set on the result data field as well
			 */
			if(resultDataContainer.get(2516L) != null 
					&& userDataContainer.get(2516L) != null)
			{
				// When the user chose to remove existing groups on field 2516, the result field
				// gets the same setting before the AD values are filled.
				FcConfigMemberOfWithPG userDataMemberOf = (FcConfigMemberOfWithPG)((FcLayoutField)userDataContainer.get(2516L)).getIComponent();
				if(userDataMemberOf.getIsRemoveExistingGroup())
				{
					FcConfigMemberOfWithPG resultDataMemberOf = (FcConfigMemberOfWithPG)((FcLayoutField)resultDataContainer.get(2516L)).getIComponent();
					resultDataMemberOf.setIsRemoveExistingGroup(true);
				}
			}
			
			iMgmtListener.fillADValues(resultDataContainer, adData, valuesList,loginId,true);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return valuesList;
	}

	/**
	 * Deferred GUID resolution for a modification imported without validation: one AD search with
	 * the stored filters, then each stored key sets the GUID, or the lookup error as validation
	 * message, on its index row, and all changes are saved with one update. OU authorization uses
	 * the same sources as addObjectDetailsForModification.
	 */
	public static void updateGUIDForImportedObjects(Long objectCreationId, String domainName, Long loginId, ADMPAuthObject authObject, ArrayList searchCritLdapNames, ArrayList searchStringList, ArrayList importedObjectsPropsList, AdventNetResourceBundle rb, Boolean isWorkFlowMode){
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("FcBulkObjectIndexDetails"));
			query.setCriteria(new Criteria(Column.getColumn("FcBulkObjectIndexDetails","OBJECT_CREATION_ID"),objectCreationId,QueryConstants.EQUAL));
			query.addSelectColumn(Column.getColumn(null, "*"));
			DataObject objectIndexDetailsDO = CommonUtil.getPersistence().get(query);
			if(!objectIndexDetailsDO.isEmpty()) {
				Hashtable adDataHash = searchAndGetObjectsProperties(domainName, loginId, searchCritLdapNames, searchStringList);
				ArrayList ouList = null;
				HashMap ouAndExcludeMap = null;
				if(Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"))) {
					ouAndExcludeMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, FcExecuteActionConstants.BULK_MODIFY_USING_TEMPLATE_ACTION_ID, authObject);
					if(ouAndExcludeMap != null)
				    	ouList = new ArrayList(ouAndExcludeMap.keySet());
				} else {
					Hashtable authorizedDomainOUHash = authObject.getDomainOUsMap();
					ouList = (ArrayList) authorizedDomainOUHash.get(domainName);
				}
				if(ouList == null) {
					ouList = new ArrayList();
				}
				for(int i=0;i<importedObjectsPropsList.size();i++) {
					Properties objectProps = (Properties) importedObjectsPropsList.get(i);
					String key = (String) objectProps.get("searchKey");
					Long objectIndexId = (Long) objectProps.get("objectIndexId");
					StringBuilder searchModifyErrorMsg = new StringBuilder();
					String guid = getObjectGuidFromHash(adDataHash, key, searchModifyErrorMsg, ouList, rb, ouAndExcludeMap, domainName, loginId, isWorkFlowMode);
					Row row = objectIndexDetailsDO.getRow("FcBulkObjectIndexDetails", new Criteria(Column.getColumn("FcBulkObjectIndexDetails","OBJECT_INDEX_ID"),objectIndexId,QueryConstants.EQUAL));
					if(row!=null) {
						if(!guid.isEmpty()) {
							row.set("OBJECT_GUID", guid);
						} else {
							row.set("VALIDATION_STATUS_MESSAGE", searchModifyErrorMsg.toString());
						}
						objectIndexDetailsDO.updateRow(row);
					}
				}
				CommonUtil.getPersistence().update(objectIndexDetailsDO);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Resolves a row key to a GUID. No entry or an empty one gives the no-object message, more
	 * than one match the multiple-objects message, and an unauthorized container the access-denied
	 * message; each failure returns an empty string. A single match whose distinguishedName or
	 * objectGuid is missing or multi-valued also returns an empty string, without a message.
	 */
	public static String getObjectGuidFromHash(Hashtable adDataHash, String key, StringBuilder searchModifyErrorMsg, ArrayList ouList, AdventNetResourceBundle rb, HashMap ouAndExcludeMap, String domainName, Long loginId, Boolean isWorkFlowMode) {
		String guid = "";
		try {
			ArrayList attribValuesList = (ArrayList) adDataHash.get(key);
				Properties valuesList = new Properties();
				if (attribValuesList != null) {
					if(attribValuesList.isEmpty()){
						searchModifyErrorMsg.append(rb.getString("admp.user_mgmt.native.failure.search_no_object"));
					} else if(attribValuesList.size()>1){
						searchModifyErrorMsg.append(rb.getString("admp.user_mgmt.native.failure.search_multiple_objects"));
					} else{
						valuesList = (Properties) attribValuesList.get(0);
						ArrayList list1 = (ArrayList) valuesList.get("distinguishedName");
						ArrayList list2 = (ArrayList) valuesList.get("objectGuid");
						if(list1!=null && list2!=null){
							if(list1.size()==1&&list2.size()==1){
								String distinguishedName = (String) list1.get(0);
								// Authorization is checked on the object's parent container DN.
								String ouName = StrUtil.getContainerDNFromDN(distinguishedName);
								boolean isAuthorizedObject = false;
								// Workflow requesters are checked against their requester OUs with
								// the exclude-child setting, OU delegation against the delegated
								// map with its exclusions, and everyone else against the plain OU
								// list.
								if(isWorkFlowMode && WorkFlowUserHandler.isRequester(loginId)) {
									Boolean isExcludeChildOu = WFRequesterUtil.isExcludeChildOu(domainName, loginId); //No I18N
									ArrayList authorizedOUList = WFRequesterUtil.getOUListWithExcludeChildCheck(domainName, loginId, true);
									isAuthorizedObject = HelpdeskUtil.isAuthorizedOU(authorizedOUList, ouName, isExcludeChildOu);
								} else if(Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"))) {
									isAuthorizedObject = HelpdeskUtil.isAuthorizedObject(ouName, ouAndExcludeMap, true); //No I18N
								} else {
									isAuthorizedObject = HelpdeskUtil.isAuthorizedOU(ouList, ouName);
								}
								if(!isAuthorizedObject) {
									searchModifyErrorMsg.append(rb.getString("admp.user_mgmt.native.failure.search_access_denied"));
								} else{
									guid = (String) list2.get(0);
								}
							}
						}
					}
				} else{
					searchModifyErrorMsg.append(rb.getString("admp.user_mgmt.native.failure.search_no_object"));
				}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return guid;
	}

	/**
	 * Runs each stored filter under the domain's default naming context, fetching objectGuid,
	 * distinguishedName and the criteria attributes, and groups the hits by a key built like the
	 * import key: the first value of each criterion lowercased, joined by underscores, with an
	 * empty part when missing. Two objects named John Smith with criterion name share the key
	 * 'john smith', which getObjectGuidFromHash then reports as multiple objects.
	 */
	public static Hashtable searchAndGetObjectsProperties(String domainName, Long loginId, ArrayList searchCritLdapNames, ArrayList searchStringList){
		Hashtable adDataHash = new Hashtable();
		try {		
			ArrayList<String> fieldLdapNamesArray = new ArrayList<String>();
			fieldLdapNamesArray.add("objectGuid"); //No I18N
			fieldLdapNamesArray.add("distinguishedName"); //No I18N
			fieldLdapNamesArray.addAll(searchCritLdapNames);
			String adSearchString = "";
			String defaultNamingContext = DomainUtil.getDefaultNamingContext(domainName);
			Properties domainDetails = ADHandler.getDomainDetails(domainName, loginId);	
			ArrayList adValuesList = new ArrayList();
			for(int k=0;k<searchStringList.size();k++) {
				adSearchString = (String) searchStringList.get(k);
				ArrayList valuesList = ADHandler.getObjectsWithOutListener(domainDetails, defaultNamingContext, fieldLdapNamesArray, adSearchString);
				if (valuesList != null && !valuesList.isEmpty()){
					adValuesList.addAll(valuesList);
				}	
			}
			for(int k=0;k<adValuesList.size();k++){
				Properties p = (Properties) adValuesList.get(k);
				ArrayList valueList = null;
				String ldapValue = "";
				String key = "";
				for(int j=0;j<searchCritLdapNames.size();j++) {
					valueList = (ArrayList) p.get((String)searchCritLdapNames.get(j));
					ldapValue = "";
					if(valueList!=null && valueList.size()>0) {
						ldapValue = (String) valueList.get(0);
					}
					if(j>0) {
						key=key+"_"; //No I18N
					}
					key = key + ldapValue.toLowerCase();
				}
				ArrayList hashValueList = null;
				if(adDataHash.get(key) == null) {
					hashValueList = new ArrayList();
					adDataHash.put(key, hashValueList);
				} else {
					hashValueList = (ArrayList) adDataHash.get(key);
				}
				hashValueList.add(p);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return adDataHash;
	}

	/**
	 * Rebuilds an LDAP-name-to-value map from the object's stored AD rows, in the form the AD
	 * fetch returns. List values are kept; names starting with 'ts' are stored as plain strings;
	 * other values become one-element lists after conversion. primaryGroupID turns from a group DN
	 * into its RID and is skipped when the group is not found; accountExpires turns from the
	 * stored date text into the AD long value; mDBUseDefaults and deliverAndRedirect become '1'
	 * for true and '0' otherwise. A failing attribute is printed and skipped.
	 */
	public static Properties fillADPropsFromDB(Long objectIndexId, Long templateCategoryId, FcFormDataContainer allFieldsContainer, Long loginId, Hashtable dpValues, String domainName, int dataLevel, AdventNetResourceBundle rb) {
		Properties valueProps = new Properties();
		try {
			IMgmtHandler iMgmtHandler = FcExecuteFormFlow.getMgmtHandlerInstance(templateCategoryId);
			DataObject adDataDO = FcExecuteFormFlow.getSingleObjectDetailsFromDB(objectIndexId, Integer.valueOf(FcExecuteActionConstants.adDataId), templateCategoryId);
			FcFormDataContainer adDataContainer = new FcFormDataContainer();
			Properties prop = new Properties();
			prop.put("domainName", domainName);
			prop.put("loginId", loginId);
			prop.put("dpValues", dpValues);
			prop.put("groupScopeLevel", dataLevel);
			FcBulkExecuteFormFlow.fillUserDataFromDB(allFieldsContainer, adDataContainer, adDataDO, templateCategoryId, rb, prop);
			iMgmtHandler.updateFieldsAttributes(adDataContainer);
			iMgmtHandler.updateFieldValuesToAttributes(adDataContainer);
			Enumeration<FcLayoutField> e = adDataContainer.elements();
			while (e.hasMoreElements()) {
				FcLayoutField field = (FcLayoutField) e.nextElement();
				ArrayList<FcAttributes> fcAttributesList = field.getFcAttributeList();
				if (fcAttributesList != null) {
					if (fcAttributesList.size() > 0) {
						for (FcAttributes fcAttribute : fcAttributesList) {
							try {
								Object attribValue = fcAttribute.getAttribValue();
								if (attribValue != null) {
									if (attribValue instanceof ArrayList) {
										valueProps.put(fcAttribute.getAttribLdapName(), attribValue);
									} else {
										if(fcAttribute.getAttribLdapName().startsWith("ts")) { //No I18N
											valueProps.put(fcAttribute.getAttribLdapName(), attribValue.toString());
										} else {
											ArrayList valueList = new ArrayList();
											String attribValueString = attribValue.toString();
											if(fcAttribute.getAttribLdapName().equalsIgnoreCase("primaryGroupID")) { //No I18N
												Properties groupProp = GroupHandler.getGroupPropFromDN(domainName, DelegationUtil.ADMIN_LOGIN_ID, attribValueString);
												if(groupProp==null) continue;
												attribValueString = (String) groupProp.get("RID"); //No I18N
											} else if(fcAttribute.getAttribLdapName().equalsIgnoreCase("accountExpires")) { 
												attribValueString  = String.valueOf(FcLayoutUtil.getADLongValueForDate(attribValueString, ((FcAccountExpires)field.getIComponent()).getFormatType()));
											} else if(fcAttribute.getAttribLdapName().equalsIgnoreCase("mDBUseDefaults")) { //No I18N
												attribValueString  = attribValueString.equalsIgnoreCase("true")?"1":"0";
											} else if(fcAttribute.getAttribLdapName().equalsIgnoreCase("deliverAndRedirect")) { //No I18N
												attribValueString  = attribValueString.equalsIgnoreCase("true")?"1":"0";
											}
											valueList.add(attribValueString);
											valueProps.put(fcAttribute.getAttribLdapName(), valueList);
										}
									}
								}
							} catch(Exception ex) {
								System.out.println("Exception while getting filling the attribute--"+fcAttribute.getAttribLdapName());
								ex.printStackTrace();
							}	
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return valueProps;
	}

	/**
	 * Runs a modification import again from the header and rows kept on the bean: staged objects
	 * are cleared with the same -1 list as addObjectDetails, a templateName header turns on
	 * per-row templates, and authorization is always checked.
	 */
	public static boolean reImportDataForModification(FcBulkExecuteFormBean fcBulkExecuteFormBean, HttpServletRequest request, Long loginId, JSONObject errorDetailsObj, AdventNetResourceBundle rb){
		boolean status = false;
		try {
			
			ArrayList<Long> selectedObjectsist = new ArrayList<Long>();
			selectedObjectsist.add(-1L);
			FcExecuteFormFlow.deleteSingleObject(fcBulkExecuteFormBean.getObjectCreationId(), selectedObjectsist, fcBulkExecuteFormBean.getTemplateCategoryId());
			DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
			fcBulkExecuteFormBean.getCurrentCSVStatusObj();
			Vector headerVector = fcBulkExecuteFormBean.getHeaderVector();
			int templateNameHeaderIndex = FcExecuteFormFlow.getLdapNameIndex(headerVector, "templateName"); //No I18N
			boolean isTemplateNameHeaderAvailable = false;
			if(templateNameHeaderIndex != -1){
				isTemplateNameHeaderAvailable = true;
			}
			status = addObjectDetailsForModification(fcBulkExecuteFormBean.getObjectCreationId(), request, dataObj, errorDetailsObj, headerVector, fcBulkExecuteFormBean.getObjectsVectorList(), fcBulkExecuteFormBean.getTemplateCategoryId(), loginId, rb, fcBulkExecuteFormBean.getDomainName(), isTemplateNameHeaderAvailable, templateNameHeaderIndex, fcBulkExecuteFormBean.getDefaultLayoutId(), true, fcBulkExecuteFormBean.getDPValues());
			return status;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Fills user data from one CSV row. Each template field takes the columns it recognises and
	 * records them in filledHeaders; filled fields are cloned, merged with any field already in
	 * userDataContainer and stored. Every header no field claimed, apart from templateName and
	 * compared ignoring case, becomes an additional custom field and is kept when it takes a
	 * value.
	 */
	public static void fillUserDataFromCSV(Vector headerVector, Vector valueVector, FcFormDataContainer fcFormDataContainer, FcFormDataContainer userDataContainer, Long templateCategoryId, AdventNetResourceBundle rb, Properties prop) throws Exception{
		ArrayList filledHeaders = new ArrayList();
		Enumeration<FcLayoutField> e = fcFormDataContainer.elements();
		while (e.hasMoreElements()) {
			FcLayoutField field = (FcLayoutField) e.nextElement();
			boolean isFilled =  field.fillValuesFromCSV(headerVector, valueVector,filledHeaders, prop);
			if(isFilled){
				FcLayoutField userField = (FcLayoutField) field.clone();
				userField.mergeUserData((FcLayoutField) userDataContainer.get(userField.getFieldId()));
				userDataContainer.put(field.getFieldId(), userField);
			}
		}
		for(int i =0 ;i< headerVector.size();i++){
			String headerLdapName =(String) headerVector.get(i);
			boolean isHeaderPresent = false;
			for(int ind =0 ;ind< filledHeaders.size();ind++){
				if(filledHeaders.get(ind).toString().equalsIgnoreCase(headerLdapName)){
					isHeaderPresent = true;
					break;
				}
			}
			if(!isHeaderPresent && !headerLdapName.equalsIgnoreCase("templateName")) { //No I18N
				FcLayoutField addCustomField = (FcLayoutField) FcLayoutUtil.createAdditionalCustomField(templateCategoryId, userDataContainer, headerLdapName, rb);
				boolean isFilled =  addCustomField.fillValuesFromCSV(headerVector, valueVector,filledHeaders, prop);
				if(isFilled){
					userDataContainer.put(addCustomField.getFieldId(), addCustomField.clone());
				}
			}
		}
	}

	/**
	 * Each removed field updates its stored rows for deletion in dataObj; errors are printed.
	 */
	public static void updateDataObjectForRemovedFields(DataObject dataObj, Long objectIndexId, Integer objectIndexType, ArrayList<FcLayoutField> removedFields, Long templateCategoryId){
		try {
			for (FcLayoutField field : removedFields){
					field.updateRowForDeletion(dataObj,objectIndexId,objectIndexType,templateCategoryId);
				}
		} catch (DataAccessException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets MAIL_TYPE for noMail, mailbox or mailEnabled and COMMUNICATION_TYPE for lcs, lync or
	 * noLcs on the object's single-value row; other types are ignored, a later match of the same
	 * kind overwrites an earlier one, and nothing happens when the row is missing.
	 */
	public static void updateDataObjectForSubTabs(DataObject dataObj, Long objectIndexId, Integer objectIndexType, ArrayList<String> selectedSubTabs, Long templateCategoryId){
		try {
			Row row = FcLayoutUtil.getObjectIndexRow(dataObj, FcLayoutUtil.getSingleValueTableName(templateCategoryId),objectIndexId,objectIndexType);
			if(row == null)
				return;
			for (String selectedSubTab : selectedSubTabs) {
				if(selectedSubTab.equalsIgnoreCase("noMail") || selectedSubTab.equalsIgnoreCase("mailbox") || selectedSubTab.equalsIgnoreCase("mailEnabled")) {
					row.set("MAIL_TYPE", selectedSubTab);
				} else if(selectedSubTab.equalsIgnoreCase("lcs") || selectedSubTab.equalsIgnoreCase("lync") || selectedSubTab.equalsIgnoreCase("noLcs")) {
					row.set("COMMUNICATION_TYPE", selectedSubTab);
				} 			
			}
	 		dataObj.updateRow(row);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * No IAM filtering and no excluded components.
	 */
	public static void fillDataObject(DataObject dataObj, Long objectIndexId, Integer objectIndexType, FcFormDataContainer fcFormDataContainer, Long templateCategoryId){
		fillDataObject(dataObj, objectIndexId, objectIndexType, fcFormDataContainer, templateCategoryId, null, null);
	}

	/**
	 * IAM filtering with an empty exclusion list.
	 */
	public static void fillDataObject(DataObject dataObj, Long objectIndexId, Integer objectIndexType, FcFormDataContainer fcFormDataContainer, Long templateCategoryId, FcIamApps fcIamApps, ArrayList<Integer> selectedIamAppsList){
		fillDataObject(dataObj, objectIndexId, objectIndexType, fcFormDataContainer, templateCategoryId, fcIamApps, selectedIamAppsList, new ArrayList<Long>());
	}

	/**
	 * Adds each field's rows for the object and index type to dataObj. Without an app list, every
	 * field whose component is not excluded is written. With one, a field with no app id or a
	 * selected app is written; a field of another app is written only when one of its child fields
	 * belongs to a selected app, which needs fcIamApps to find the children.
	 */
	public static void fillDataObject(DataObject dataObj, Long objectIndexId, Integer objectIndexType, FcFormDataContainer fcFormDataContainer, Long templateCategoryId, FcIamApps fcIamApps, ArrayList<Integer> selectedIamAppsList, ArrayList<Long> excludedComponentsList){
		try {
			if(excludedComponentsList == null) {
				excludedComponentsList = new ArrayList<Long>();
			}
			Enumeration<FcLayoutField> e = fcFormDataContainer.elements();
			while (e.hasMoreElements()) {
				FcLayoutField field = (FcLayoutField) e.nextElement();
				Long componentId = field.getComponentId();
				long l = System.currentTimeMillis();
				boolean toFillDataObj = true;
				if(selectedIamAppsList!=null){
					Integer fieldIamAppId = (Integer) field.getIamAppId();
					if(fieldIamAppId == null || selectedIamAppsList.contains(fieldIamAppId)){
						if(!excludedComponentsList.contains(componentId))
							field.addRowForBulkMgmt(dataObj,objectIndexId,objectIndexType,templateCategoryId);
						else
							toFillDataObj = false;
					} else {
						if(field.getChildFieldArr() != null && field.getChildFieldArr().size()>0) {
							FcIamApp fcIamApp = fcIamApps.getIamApp(fieldIamAppId);
							ArrayList<Long> childFieldArr = field.getChildFieldArr();
							int length = field.getChildFieldArr().size();
							for(int i=0; i<length; i++) {
								FcFields childField = fcIamApp.getChildFieldObject(childFieldArr.get(i));
								if(childField != null && selectedIamAppsList.contains(childField.getIamAppId().intValue()) && !excludedComponentsList.contains(componentId)) {
									field.addRowForBulkMgmt(dataObj,objectIndexId,objectIndexType,templateCategoryId);
									toFillDataObj = false;
								}
							}
						}
					}
					if(!toFillDataObj)
						continue;
				} else {
					if(!excludedComponentsList.contains(componentId))
						field.addRowForBulkMgmt(dataObj,objectIndexId,objectIndexType,templateCategoryId);
				}
				long l1 = System.currentTimeMillis()-l;
			}
		} catch (DataAccessException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sorts every non-empty CSV header by the container's fields: custom fields match on their
	 * custom LDAP name, other fields on any attribute LDAP name, and a photo header also matches a
	 * userPhoto attribute. Each matching field runs its own authorization check, which adds the
	 * name to the unauthorized, hidden, read-only or key lists; headers with no match go to
	 * nonAvailableLdapList. A header matched by several fields is checked by each of them.
	 */
	public static void isAuthorizedHeaders(FcFormDataContainer fcFormDataContainer, Vector headerVector,Long templateCategoryId,ArrayList<String> nonAvailableLdapList,ArrayList<String> unAuthorizedLdapNameList,
			ArrayList<String> hiddenLdapNameList,ArrayList<String> readOnlyLdapNameList,List<String> keyLdapNameList, boolean checkAuthorization){
		try {
			for (Object headerLdapObj : headerVector) {//iterate all the headers

				if(headerLdapObj == null || headerLdapObj.toString().equals("")){//for empty header we needn't do anything
					continue;
				}
				Enumeration<FcLayoutField> e = fcFormDataContainer.elements();// iterate all the fields of the container

				boolean isAvailableInContainer = false; //unavailable means layout doesn't have that attribute

				while (e.hasMoreElements()) {
					FcLayoutField fcField = e.nextElement();

					if(fcField.getIsCustomField()){
						if(fcField.getCustomFieldLdapName().equalsIgnoreCase(headerLdapObj.toString())){
							// header field's available , next we need to check the authorization
							isAvailableInContainer = true;
							// Step 2: Check authorization for that field: if not available/authorized, leaving it..
							fcField.isAuthorizedforCSV(headerLdapObj.toString(), unAuthorizedLdapNameList, hiddenLdapNameList, readOnlyLdapNameList, keyLdapNameList, checkAuthorization);
						}
					} else{
						ArrayList<FcAttributes> fcAttributesList = fcField.getFcAttributeList();

						if(fcAttributesList!=null && fcAttributesList.size() > 0){
							for(FcAttributes fcAttributes : fcAttributesList){
								//if user photo we need to get the field name in different way
								if(fcAttributes.getAttribLdapName().equalsIgnoreCase(headerLdapObj.toString()) || (fcAttributes.getAttribLdapName().equalsIgnoreCase("userPhoto") && CommonUtil.isUserPhoto(headerLdapObj.toString()))){
									// header field's available , next we need to check the authorization
									isAvailableInContainer = true;
									// Step 2: Check authorization for that field: if not available/authorized, leaving it..
									fcField.isAuthorizedforCSV(headerLdapObj.toString(), unAuthorizedLdapNameList, hiddenLdapNameList, readOnlyLdapNameList, keyLdapNameList, checkAuthorization);
								}
							}
						}
					}
				}

				// headers that don't match any field of the layout are collected for further checks
				if(!isAvailableInContainer){
					nonAvailableLdapList.add(headerLdapObj.toString());
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private static boolean isUserPhoto(final String fieldName) {

		boolean result = false;
		try{
			if(fieldName.equalsIgnoreCase("thumbnailPhoto")
					|| fieldName.equalsIgnoreCase("thumbnailLogo")
					|| fieldName.equalsIgnoreCase("photo")
					|| fieldName.equalsIgnoreCase("exchangePhoto")
					|| fieldName.equalsIgnoreCase("jpegPhoto")
			){
				result = true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * Marks the CSV status as failed and attaches the messages and the extra information.
	 */
	public static void setCsvImportErrroMsg(JSONObject CSVStatusObj,JSONArray errorMsgArray,String extraInfo){
		try{
			CSVStatusObj.put("status", false);
			CSVStatusObj.put("errorMsg",errorMsgArray);
			CSVStatusObj.put("extraInfo",extraInfo);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void selectSubTabInEditingSingleObject(JSONObject selectedSubTabDetails, DataObject userDataDetailsDO,FcLayout fcLayout){
		selectSubTabInEditingSingleObject( selectedSubTabDetails,  userDataDetailsDO, fcLayout,true);
	}

	/**
	 * When the object has no stored mail or communication type and the details ask for noMail or
	 * noLcs, a mail or communication subtab that is already selected stays selected. Every other
	 * option subtab takes its selection from selectedSubTabDetails, whose getBoolean fails on a
	 * missing subtab type and ends the method. Example: empty MAIL_TYPE, noMail true and mailbox
	 * currently selected leaves mailbox selected.
	 */
	public static void selectSubTabInEditingSingleObject(JSONObject selectedSubTabDetails, DataObject userDataDetailsDO,FcLayout fcLayout, boolean isProcessingSubTab){

		//It will get the current Mail Type and Communication Type of the Object , and based on
		//that it will select the sub tabs.
		try{


			String mailType =null ; 
			String communicationType = null;
			boolean processMailType = false,processCommunicationType = false;

			if(!userDataDetailsDO.isEmpty()){

				Row row = userDataDetailsDO.getRow("FcBulkUserSingleVals");

				if(row != null ){
					mailType = (String) row.get("MAIL_TYPE");
					communicationType = (String) row.get("COMMUNICATION_TYPE");	
				}		
			}

			if((mailType == null || mailType.equals("")) 
					&& selectedSubTabDetails.getBoolean("noMail")){
				processMailType = true;
			}
			if(( communicationType == null || communicationType.equals("")) 
					&& selectedSubTabDetails.getBoolean("noLcs")){
				processCommunicationType = true;
			}

			ArrayList<FcLayoutTab> fcLayoutTabList = fcLayout.getFcLayoutTabList();

			for (int i = 0; i < fcLayoutTabList.size(); i++) {
				FcLayoutTab fcLayoutTab = fcLayoutTabList.get(i);// get the each tabs
				ArrayList<FcLayoutSubTabGroup> fcLayoutSubTabGroupList = fcLayoutTab.getFcLayoutSubTabGroupList();

				for (int j = 0; j < fcLayoutSubTabGroupList.size(); j++) {
					FcLayoutSubTabGroup fcLayoutSubTabGroup = fcLayoutSubTabGroupList.get(j);// grab a subtab group...

					Boolean isOptionTab = fcLayoutSubTabGroup.getIsOptionTab();

					if(isOptionTab){

						ArrayList<FcLayoutSubTab> fcLayoutSubTabList = fcLayoutSubTabGroup.getFcLayoutSubTabList();
						for (int k = 0; k < fcLayoutSubTabList.size(); k++) {

							FcLayoutSubTab fcLayoutSubTab = fcLayoutSubTabList.get(k);

							//get the subtab type..
							String subTabType = fcLayoutSubTab.getSubTabType();

							boolean isSelected = fcLayoutSubTab.getIsDefaultSelectedSubTab();
							boolean toBeSelected =  selectedSubTabDetails.getBoolean(subTabType);  

							//If the user doesn't have a value for the mailType or communicationType,
							//keep the currently selected mail / communication subtab selected
							if (isProcessingSubTab && processMailType && isSelected && 
									(subTabType.equals("mailbox") || subTabType.equals("mailEnabled"))){
								fcLayoutSubTab.setIsDefaultSelectedSubTab(true);
							}else if(isProcessingSubTab && processCommunicationType && isSelected && 
									(subTabType.equals("lcs") || subTabType.equals("lync"))){
								fcLayoutSubTab.setIsDefaultSelectedSubTab(true);
							}
							else{
								fcLayoutSubTab.setIsDefaultSelectedSubTab(toBeSelected);	
							}
						}
						
						FcLayoutSubTab fcLayoutSubTab = fcLayoutSubTabList.get(0);
						fcLayoutSubTab.getFcLayoutFieldGroupsList();
					}
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void isAuthorizedCustomFields(HttpServletRequest request,AdventNetResourceBundle rb,String domainName,Long templateCategoryId,ArrayList<String> nonAvailableLdapList,ArrayList<String> unAuthorizedLdapNameList,List<String> keyLdapNameList){

		ADMPAuthObject authObject = ClientUtil.getAuthObject(request);
		isAuthorizedCustomFields(authObject,rb, domainName, templateCategoryId, nonAvailableLdapList, unAuthorizedLdapNameList, keyLdapNameList);
	}

	/**
	 * Checks headers absent from the layout. Attributes known to the handler use their modify
	 * action id in modify categories or their create action id otherwise, and are skipped when
	 * that id is null. templateName needs the change-template action. removeMemberOf uses a
	 * per-category action id; anything else needs the additional custom attribute action, and
	 * without that id it counts as unauthorized. Unauthorized names listed in
	 * CommonUtil.KEY_LDAP_NAMES go to keyLdapNameList, others to unAuthorizedLdapNameList.
	 */
	public static void isAuthorizedCustomFields(ADMPAuthObject authObject,AdventNetResourceBundle rb,String domainName,Long templateCategoryId,ArrayList<String> nonAvailableLdapList,ArrayList<String> unAuthorizedLdapNameList,List<String> keyLdapNameList){
		try {

			IMgmtHandler iMgmtHandler = FcExecuteFormFlow.getMgmtHandlerInstance(templateCategoryId);
			Long additionalCustomFieldActionId = FcLayoutUtil.getAdditionalCustomAttrActionId(templateCategoryId);
			boolean isModifyObjectCategory = FcLayoutUtil.isModifyObjectCategory(templateCategoryId);

			for(String ldapName : nonAvailableLdapList ){

				boolean isAvailable = false;

				FcAttributes fcAttr = iMgmtHandler.getAttributeDetails("ATTRIB_LDAP_NAME", ldapName);

				// If this fcAttr is not null, this is defined attribute in our tool
				if(fcAttr != null ){

					Long actionId = null;
					if(isModifyObjectCategory){
						actionId = fcAttr.getModifyId();
					}else{
						actionId = fcAttr.getActionId();
					}

					if(actionId == null){//if there is no action's defined for this we skip it..
						continue;
					}

					boolean isAuthorized = ClientUtil.checkAuthorization(authObject, domainName, actionId);

					if(!isAuthorized){
						if(Arrays.stream(CommonUtil.KEY_LDAP_NAMES).anyMatch(ldap -> ldap.equalsIgnoreCase(ldapName))){
							keyLdapNameList.add(ldapName);
						}else{
							unAuthorizedLdapNameList.add(ldapName);
						}
					}
					continue;
				}

				if(ldapName.equalsIgnoreCase("templateName")){
					Long actionIdForChangingTemplate = FcLayoutViewHandler.getActionIdForChangingTemplate(templateCategoryId);
					
					if(actionIdForChangingTemplate != null){
						boolean isAuthorizaedChooseTemplate = ClientUtil.checkAuthorization(authObject, domainName, actionIdForChangingTemplate);
						if(!isAuthorizaedChooseTemplate ){
							unAuthorizedLdapNameList.add(ldapName);
						}
					}
					continue;
				}

				boolean isAuthorized = false;
				if(ldapName.equalsIgnoreCase("removeMemberOf")){
					// action ids indexed by template category id
					Long[] memberOfActionIds = {5051L, 5138L, 6007L, 0L, 1433L, 1234L, 5610L, 1099L};
					// Category 2, for example, selects 5138, the second entry.
					isAuthorized = ClientUtil.checkAuthorization(authObject, domainName,  memberOfActionIds[templateCategoryId.intValue()  - 1 ]);
				}else if(additionalCustomFieldActionId != null){
					isAuthorized = ClientUtil.checkAuthorization(authObject, domainName,  additionalCustomFieldActionId);
				}

				if(!isAuthorized){
					if(Arrays.stream(CommonUtil.KEY_LDAP_NAMES).anyMatch(ldap -> ldap.equalsIgnoreCase(ldapName))){
						keyLdapNameList.add(ldapName);
					}else{
						unAuthorizedLdapNameList.add(ldapName);
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static FcFormDataContainer getSingleObjUserDataContainer(Long objectIndexId,Long templateCategoryId,String domainName,Long loginId,AdventNetResourceBundle rb,Hashtable dpValues){
		return getSingleObjUserDataContainer(objectIndexId, templateCategoryId, null,null, domainName, loginId, rb,dpValues);
	}

	public static FcFormDataContainer getSingleObjUserDataContainer(Long objectIndexId,Long templateCategoryId,FcFormDataContainer fcFormDataContainer,DataObject userDataDetailsDO,String domainName,Long loginId,AdventNetResourceBundle rb,Hashtable dpValues) {
		return getSingleObjUserDataContainer(objectIndexId, templateCategoryId, fcFormDataContainer, userDataDetailsDO, domainName, loginId, rb, dpValues, null);
	}

	/**
	 * Builds an object's user-data container from its stored rows, reading them when
	 * userDataDetailsDO is null and using the all-fields default container when none is given.
	 * csvLdapNames is passed on only when non-empty. Returns an empty or partial container after
	 * an error.
	 */
	public static FcFormDataContainer getSingleObjUserDataContainer(Long objectIndexId,Long templateCategoryId,FcFormDataContainer fcFormDataContainer,DataObject userDataDetailsDO,String domainName,Long loginId,AdventNetResourceBundle rb,Hashtable dpValues, ArrayList csvLdapNames) {

		FcFormDataContainer userDataContainer = new FcFormDataContainer();
		try {
			//To get the data(values of the fields) stored at DB (for filling the fields at user level). 

			if(userDataDetailsDO == null){
				userDataDetailsDO = FcExecuteFormFlow.getSingleObjectDetailsFromDB(objectIndexId,FcExecuteActionConstants.userDataId,templateCategoryId);
			}
			Properties prop = new Properties();
			prop.put("domainName", domainName);
			prop.put("loginId", loginId);
			prop.put("dpValues", dpValues);

			if(csvLdapNames != null && !csvLdapNames.isEmpty()){
				prop.put("csvLdapNames", csvLdapNames);
			}

			if(fcFormDataContainer == null){
				fcFormDataContainer = FcExecuteFormFlow.getDefaultLayoutFormContainer(templateCategoryId,rb,domainName,loginId,dpValues, FcExecuteActionConstants.ALL_FIELDS_SYSTEM_DEFAULT_TEMPLATE_EXEC_TYPE);
			}
			fillUserDataFromDB(fcFormDataContainer ,  userDataContainer, userDataDetailsDO, templateCategoryId,rb,prop);

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return userDataContainer;
	}

	public static FcFormDataContainer getSingleObjResultDataContainer(Long objectIndexId,Long templateCategoryId,String domainName,Long loginId,AdventNetResourceBundle rb,FcFormDataContainer defaultLayoutFormContainer,FcFormDataContainer userDataContainer,FcLayout toClientLayout,DataObject dataObj,ADMPAuthObject authObject,Long parentactionId, boolean checkAuthorization, Hashtable dpValues){
		return getSingleObjResultDataContainer(objectIndexId, templateCategoryId, domainName, loginId, rb, defaultLayoutFormContainer, userDataContainer, toClientLayout, dataObj, authObject,parentactionId, checkAuthorization, dpValues, null);
	}

	public static FcFormDataContainer getSingleObjResultDataContainer(Long objectIndexId,Long templateCategoryId,String domainName,Long loginId,AdventNetResourceBundle rb,FcFormDataContainer defaultLayoutFormContainer,FcFormDataContainer userDataContainer,FcLayout toClientLayout,DataObject dataObj,ADMPAuthObject authObject,Long parentactionId, boolean checkAuthorization, Hashtable dpValues, ArrayList csvLdapNames){
		return getSingleObjResultDataContainer(objectIndexId, templateCategoryId, domainName, loginId, rb, defaultLayoutFormContainer, userDataContainer, toClientLayout, dataObj, authObject, parentactionId, checkAuthorization, dpValues, csvLdapNames, false);
	}

	/**
	 * Builds an object's result container for display: the layout container with default fields
	 * added, filled from the stored result rows, display values set from the user data, the
	 * Exchange subtab state taken from stored AD values for user modification, fields of
	 * unselected subtabs removed from both containers, and null attributes dropped. In import-only
	 * mode the Exchange step and the subtab pruning are skipped.
	 */
	public static FcFormDataContainer getSingleObjResultDataContainer(Long objectIndexId,Long templateCategoryId,String domainName,Long loginId,AdventNetResourceBundle rb,FcFormDataContainer defaultLayoutFormContainer,FcFormDataContainer userDataContainer,FcLayout toClientLayout,DataObject dataObj,ADMPAuthObject authObject,Long parentactionId, boolean checkAuthorization, Hashtable dpValues, ArrayList csvLdapNames,boolean csvImportOnly){

		FcFormDataContainer resultDataContainer = null;
		resultDataContainer =  getResultDataContainer(  objectIndexId, templateCategoryId,  rb,   domainName,  loginId,   defaultLayoutFormContainer,   toClientLayout,   authObject, parentactionId,  checkAuthorization,   dpValues);
		try {

			if(dataObj == null){
				dataObj = FcExecuteFormFlow.getSingleObjectDetailsFromDB(objectIndexId,FcExecuteActionConstants.resultDataId,templateCategoryId);
			}

			Properties prop = new Properties();
			prop.put("domainName", domainName);
			prop.put("loginId", loginId);
			prop.put("dpValues", dpValues);

			if(csvLdapNames != null && !csvLdapNames.isEmpty()){
				prop.put("csvLdapNames", csvLdapNames);
			}

			// Passed in prop only when the object has a non-empty GUID.
			String objectGUID = FcExecuteFormFlow.getModifiedObjectGuid(objectIndexId);
			if(objectGUID !=null && !objectGUID.equals("")){
				prop.put("objectGuid",objectGUID);
			}
			fillFieldsFromBulkLayoutTables(resultDataContainer,dataObj,templateCategoryId,prop,rb);

			if(userDataContainer == null ){
				userDataContainer = FcBulkExecuteFormFlow.getSingleObjUserDataContainer(objectIndexId, templateCategoryId, domainName,loginId,rb,dpValues);
			}

			/*
			 * updating the fields(checked , unchecked) in a layout based on the attributes..
			 */
			IMgmtHandler iMgmtHandler = FcExecuteFormFlow.getMgmtHandlerInstance(templateCategoryId);

			iMgmtHandler.updateFieldsAttributes(userDataContainer);


			boolean isModification = FcLayoutUtil.isModifyObjectCategory(templateCategoryId);
			prop.put("isModification",isModification);

			updateFieldsToAttributesForBulk(resultDataContainer, userDataContainer,prop);

			if (!csvImportOnly && templateCategoryId.compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId) == 0){
				if(!isExchSubTabDecidingFieldsPresent(resultDataContainer)){
					setExchSelectedSubtabBasedOnADData(prop, getExchMandatoryADValues(objectIndexId));
				}
			}

			JSONObject selectedSubTabDetails = iMgmtHandler.getSelectedSubTabDetails(resultDataContainer,prop);

			if(!csvImportOnly){
				iMgmtHandler.removeUnSelectedSubTabFields(resultDataContainer, selectedSubTabDetails);
				iMgmtHandler.removeUnSelectedSubTabFields(userDataContainer, selectedSubTabDetails);
			}


			removeNullValueFields(resultDataContainer,userDataContainer,csvImportOnly);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return resultDataContainer;
	}

	public static FcFormDataContainer getResultDataContainer(Long objectIndexId,Long templateCategoryId,AdventNetResourceBundle rb,String domainName,Long loginId,FcFormDataContainer defaultLayoutFormContainer,FcLayout toClientLayout,ADMPAuthObject authObject,Long parentactionId,boolean checkAuthorization, Hashtable dpValues){
		return getResultDataContainer(objectIndexId, templateCategoryId, rb, domainName, loginId, defaultLayoutFormContainer, toClientLayout, authObject, parentactionId, checkAuthorization, dpValues, false, null);
	}

    /**
     * Builds an unfilled result container for an object: its layout, read from the index row when
     * none is given, plus every default-container field the layout lacks, cloned and marked not
     * available in the template. That flag is set on the default container's own field before
     * cloning, so the passed container keeps it. Attributes are refreshed after the layout fields
     * and again after the additions, and authorization filtering comes last when requested.
     */
    public static FcFormDataContainer getResultDataContainer(Long objectIndexId, Long templateCategoryId, AdventNetResourceBundle rb, String domainName, Long loginId, FcFormDataContainer defaultLayoutFormContainer, FcLayout toClientLayout, ADMPAuthObject authObject, Long parentactionId, boolean checkAuthorization, Hashtable dpValues, boolean fetchArchiveData, Long archiveTime) {
        FcFormDataContainer resultDataContainer = new FcFormDataContainer();
        try {
            if (defaultLayoutFormContainer == null) {
                defaultLayoutFormContainer = FcExecuteFormFlow.getDefaultLayoutFormContainer(templateCategoryId, rb, domainName, loginId, dpValues, FcExecuteActionConstants.ALL_FIELDS_SYSTEM_DEFAULT_TEMPLATE_EXEC_TYPE);
            }
            IMgmtHandler iMgmtHandler = FcExecuteFormFlow.getMgmtHandlerInstance(templateCategoryId);
            if (toClientLayout == null) {
                Long layoutId = FcLayoutBulkViewHandler.getLayoutIdForObjectIndexId(objectIndexId, fetchArchiveData, archiveTime);
                toClientLayout = new FcLayout(layoutId, rb, domainName);
                // A layout without tabs leaves the container empty before the default fields are
                // added.
                if (toClientLayout != null && !toClientLayout.getFcLayoutTabList().isEmpty()) {
                    resultDataContainer.init(toClientLayout);
                    setAdventNetResourceBundle(resultDataContainer, rb);
                    if (FcLayoutViewHandler.isDomainNameEmpty(layoutId)) {
                        FcExecuteFormFlow.setDomainSpecificFieldValues(dpValues, resultDataContainer, domainName, rb, loginId, templateCategoryId);
                    }
                }
            } else {
                resultDataContainer.init(toClientLayout);
                setAdventNetResourceBundle(resultDataContainer, rb);
            }

            // update attributes of the fields taken from the bulk layout
            iMgmtHandler.updateFieldsAttributes(resultDataContainer, fetchArchiveData, archiveTime);
            Boolean isOUDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
            Enumeration<FcLayoutField> e = defaultLayoutFormContainer.elements();
            while (e.hasMoreElements()) {
                FcLayoutField fcField = e.nextElement();
                if (!resultDataContainer.containsKey(fcField.getFieldId())) {
                    fcField.setIsAvailableInTemplate(false);
                    resultDataContainer.put(fcField.getFieldId(), fcField.clone());
                }
        	// With OU delegation, a template-data flag set on the default field is copied onto the
        	// result field.
        	if(isOUDelegation) {
        	    if(resultDataContainer.containsKey(fcField.getFieldId())) {
        		FcLayoutField resultField = (FcLayoutField)resultDataContainer.get(fcField.getFieldId());
        		if(fcField.getIsTemplateData()) {
        		    resultField.setIsTemplateData(fcField.getIsTemplateData());
        		}
        	    }
        	}
            }
            //again update for default layout fields
            iMgmtHandler.updateFieldsAttributes(resultDataContainer, fetchArchiveData, archiveTime);
            if (checkAuthorization) {
                FcExecuteFormFlow.fillAuthorizedFields(authObject, resultDataContainer, templateCategoryId, domainName, parentactionId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultDataContainer;
    }

    /**
     * Copies stored values into userDataContainer. Built-in fields that read a value are cloned
     * and merged with any field already present; component 79 custom fields are cloned as read.
     * Each stored custom attribute fills the custom field with that LDAP name, or becomes an
     * additional custom field. The value is written into the field of fcFormDataContainer before
     * the clone is stored, so that container keeps it too.
     */
    public static void fillUserDataFromDB(FcFormDataContainer fcFormDataContainer, FcFormDataContainer userDataContainer, DataObject dataObj, Long templateCategoryId, AdventNetResourceBundle rb, Properties prop) throws DataAccessException {
        Enumeration<FcLayoutField> e = fcFormDataContainer.elements();
        prop.put("isModification", FcLayoutUtil.isModifyObjectCategory(templateCategoryId));
        while (e.hasMoreElements()) {
            FcLayoutField fcLayoutField = e.nextElement();
            if (!fcLayoutField.getIsCustomField()) {
                boolean hasValue = fcLayoutField.fillFromBulkLayoutTable(dataObj, templateCategoryId, prop);
                if (hasValue) {
                    FcLayoutField userField = (FcLayoutField) fcLayoutField.clone();
                    userField.mergeUserData((FcLayoutField) userDataContainer.get(userField.getFieldId()));
                    userDataContainer.put(fcLayoutField.getFieldId(), userField);
                }
            }
            if (fcLayoutField.getIsCustomField() && fcLayoutField.getComponentId() == 79) {
                boolean hasValue = fcLayoutField.fillFromBulkLayoutTable(dataObj, templateCategoryId, prop);
                if (hasValue) {
                    userDataContainer.put(fcLayoutField.getFieldId(), (FcLayoutField) fcLayoutField.clone());
                }
            }
        }
        String custAttrTableName = FcLayoutUtil.getFcBulkCustomAttrTableName(templateCategoryId);
        Iterator ite = dataObj.getRows(custAttrTableName);
        while (ite.hasNext()) {
            Row row = (Row) ite.next();
            if (row != null) {
                String customLdapName = (row.get("CUSTOM_ATTRIB_NAME") == null) ? "" : (String) row.get("CUSTOM_ATTRIB_NAME");
                boolean isFilled = false;
                e = fcFormDataContainer.elements();
                while (e.hasMoreElements()) {
                    FcLayoutField fcLayoutField = e.nextElement();
                    if (fcLayoutField.getIsCustomField()) {
                        //Fill custom field
                        String ldapName = null;
                        // Additional custom attributes keep their LDAP name in the component;
                        // other custom fields keep it in their first attribute.
                        if (fcLayoutField.getComponentId() == 16) {
                            FcAdditionalCustomAttribute additionalCustomAttr = (FcAdditionalCustomAttribute) fcLayoutField.getIComponent();
                            ldapName = additionalCustomAttr.getLdapName();
                        } else {
                            ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
                            if (fcAttributesList != null && fcAttributesList.size() > 0) {
                                FcAttributes fcAttr = (FcAttributes) fcAttributesList.get(0);
                                ldapName = fcAttr.getAttribLdapName();
                            }
                        }
                        if (ldapName != null && customLdapName.equalsIgnoreCase(ldapName)) {
                            if (fcLayoutField.getComponentId() == 79) {
                                isFilled = true;
                            } else {
                                String customLdapValue = (row.get("CUSTOM_ATTRIB_VALUE") == null) ? "" : (String) row.get("CUSTOM_ATTRIB_VALUE");
                                fcLayoutField.fillCustomValue(ldapName, customLdapValue);
                                isFilled = true;
                            }
                            userDataContainer.put(fcLayoutField.getFieldId(), (FcLayoutField) fcLayoutField.clone());
                        }
                    }
                }
                if (!isFilled) {
                    /**
                     * A custom attribute that is not available in the given layout is added to the userDataContainer
                     * as an additional custom field, so that its value is still carried with the user data.
                     */
                    FcLayoutField additionalCustomField = FcLayoutUtil.createAdditionalCustomField(templateCategoryId, userDataContainer, customLdapName, rb);
                    String customLdapValue = (row.get("CUSTOM_ATTRIB_VALUE") == null) ? "" : (String) row.get("CUSTOM_ATTRIB_VALUE");
                    additionalCustomField.fillCustomValue(customLdapName, customLdapValue);
                    FcFormDataContainer tempContainer = new FcFormDataContainer();
                    tempContainer.put(additionalCustomField.getFieldId(), additionalCustomField);
                    IMgmtHandler iMgmtHandler = FcExecuteFormFlow.getMgmtHandlerInstance(templateCategoryId);
                    iMgmtHandler.updateFieldsAttributes(tempContainer);
                    userDataContainer.put(additionalCustomField.getFieldId(), (FcLayoutField) additionalCustomField.clone());
                }
            }
        }
    }

    /**
     * Sets the same bundle on every field of the container.
     */
    private static void setAdventNetResourceBundle(FcFormDataContainer fcFormDataContainer, AdventNetResourceBundle rb) {
        try {
            Enumeration<FcLayoutField> e = fcFormDataContainer.elements();
            while (e.hasMoreElements()) {
                FcLayoutField fcField = e.nextElement();
                fcField.setAdventNetResourceBundle(rb);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the OU related flags on fcBulkExecuteFormBean.
     * 1. isOUNameAvailable is set when the common user data container has an OU name configured.
     * 2. If the default layout has a container field, canEditOU is set from it and its container name,
     *    when not empty, is set as the common container name.
     *
     * @param templateCategoryId
     * @param fcBulkExecuteFormBean
     * @param defaultFcLayout
     * @param rb
     * @param domainName
     * @param loginId
     * @param dpValues
     */
    public static void setOUFlags(Long templateCategoryId, FcBulkExecuteFormBean fcBulkExecuteFormBean, FcLayout defaultFcLayout, AdventNetResourceBundle rb, String domainName, Long loginId, Hashtable dpValues) {
        try {
            Long objectCreationId = fcBulkExecuteFormBean.getObjectCreationId();
            Long defaultLayoutId = fcBulkExecuteFormBean.getDefaultLayoutId();
            if (defaultFcLayout == null) {
                defaultFcLayout = new FcLayout(defaultLayoutId, rb, domainName);
            }
            //isOUNameAvailable: This flag holds value of True or False to check authorization.
            //Its true, when common user data container has OU name field configured.
            String singleValueTableName = "FcBulkUserSelectContainerVals";
            // Looks for any user-data select-container row of this creation that passes the
            // OU_NAME condition; finding one sets isOUNameAvailable.
            Criteria crit = new Criteria(Column.getColumn("FcBulkObjectIndexDetails", "OBJECT_CREATION_ID"), objectCreationId, 0);
            crit = crit.and(new Criteria(Column.getColumn(singleValueTableName, "OU_NAME"), "", 1));
            crit = crit.and(new Criteria(Column.getColumn(singleValueTableName, "OBJECT_INDEX_TYPE"), Integer.valueOf(FcExecuteActionConstants.userDataId), 0));
            SelectQuery sq = new SelectQueryImpl(Table.getTable("FcBulkObjectIndexDetails"));
            sq.addSelectColumn(Column.getColumn("FcBulkObjectIndexDetails", "OBJECT_INDEX_ID"));
            sq.setCriteria(crit);
            sq.addJoin(new Join("FcBulkObjectIndexDetails", singleValueTableName, new String[]{"OBJECT_INDEX_ID"}, new String[]{"OBJECT_INDEX_ID"}, 2));
            DataObject dataObject = CommonUtil.getPersistence().get(sq);
            if (!dataObject.isEmpty()) {
                fcBulkExecuteFormBean.setIsOUNameAvailable(true);
            } else {
                fcBulkExecuteFormBean.setIsOUNameAvailable(false);
            }
            if (FcLayoutViewHandler.isDomainNameEmpty(defaultLayoutId)) {
                FcFormDataContainer defaultLayoutFormContainer = new FcFormDataContainer();
                defaultLayoutFormContainer.init(defaultFcLayout);
                FcExecuteFormFlow.setDomainSpecificFieldValues(dpValues, defaultLayoutFormContainer, domainName, rb, loginId, templateCategoryId);
            }
            // The default layout's container field decides canEditOU, and its non-empty DN becomes
            // the common container name.
            FcLayoutField selectContainerField = FcLayoutUtil.getContainerField(defaultFcLayout, rb);
            if (selectContainerField != null) {
                fcBulkExecuteFormBean.setCanEditOU(selectContainerField);
                String containerName = ((FcSelectContainer) selectContainerField.getIComponent()).getDn();
                if (containerName != null && !containerName.equals("")) {
                    fcBulkExecuteFormBean.setCommonContainerName(containerName);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True when the user holds the choose-OU action in this domain; false on any error.
     */
    public static boolean isCreateNewOUActionAuthorized(HttpServletRequest request, String domainName) {
        try {
            return ClientUtil.checkAuthorization(request, domainName, FcLayoutRhsConstants.CHOOSE_OU_ACTION_ID.longValue());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * isOUNameAuthorizedForSelect API is invoked to check the user authorization to select the OUName.
     *
     * Returns true only when the user has no authorized OU list restricting the selection
     * and is privileged to select the container.
     *
     * @param request
     * @param domainName
     * @param isPrivilegedToSelectContainer
     * @return
     */
    public static boolean isOUNameAuthorizedForSelect(HttpServletRequest request, String domainName, boolean isPrivilegedToSelectContainer) {
        try {
            HttpSession session = request.getSession();
            boolean isWorkflowMode = false;
            FcBulkExecuteFormBean fcBulkExecuteFormBean = ClientUtil.getBulkExecuteFormBean(request);
            FcExecuteFormBean fcExecuteFormBean = ClientUtil.getBeanFromRequest(request);
            // Domain and workflow mode come from the bulk bean, else the single-object bean, else
            // the passed domain outside workflow mode. Example: an authorized OU list holding one
            // OU returns false even when the user may select containers.
            if (fcBulkExecuteFormBean != null) {
                domainName = fcBulkExecuteFormBean.getDomainName();
                isWorkflowMode = fcBulkExecuteFormBean.getIsWorkFlowMode();
            } else if (fcExecuteFormBean != null) {
                domainName = fcExecuteFormBean.getDomainName();
                isWorkflowMode = fcExecuteFormBean.getIsWorkFlowMode();
            }
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            boolean isPrivilegedToSelectDomain = true;
            ArrayList ouList = HDTDomainHandler.getAuthorizedOUList(domainName, loginId, isWorkflowMode);
            if ((ouList != null && ouList.size() != 0) || !isPrivilegedToSelectContainer) {
                isPrivilegedToSelectDomain = false;
            }
            return isPrivilegedToSelectDomain;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * isOUNameAuthorizedForSelect API is invoked to check the user authorization to select the OUName.
     *
     * @param request
     * @param domainName
     * @return(true/false)
     */
    public static boolean isOUNameAuthorizedForSelect(HttpServletRequest request, String domainName) {
        try {
            request.getSession();
            Long templateCategoryID = 0L;
            FcExecuteFormBean fcExecuteFormBean = ClientUtil.getBeanFromRequest(request);
            FcBulkExecuteFormBean fcBulkExecuteFormBean = ClientUtil.getBulkExecuteFormBean(request);
            if (fcBulkExecuteFormBean != null) {
                templateCategoryID = fcBulkExecuteFormBean.getTemplateCategoryId();
                domainName = fcBulkExecuteFormBean.getDomainName();
                // Workflow mode allows selection without a check; otherwise the category's
                // select-container action is checked, with category 0 when no bean is found.
                if(fcBulkExecuteFormBean.getIsWorkFlowMode()) {
            	    return true;
                }
            } else if (fcExecuteFormBean != null) {
                templateCategoryID = fcExecuteFormBean.getTemplateCategoryId();
                domainName = fcExecuteFormBean.getDomainName();
                if(fcExecuteFormBean.getIsWorkFlowMode()) {
            	    return true;
                }
            }
            boolean isAuthorized = ClientUtil.checkAuthorization(request, domainName, FcLayoutUtil.getSelectContainerActionId(templateCategoryID).longValue());
            return isAuthorized;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Records field changes between old and new containers into props, keyed by field id, each
     * entry holding filedName, newValue, oldValue and objectIndex. New fields are matched to old
     * ones by id, custom fields by display text, and recorded when changed or newly non-empty; old
     * fields left unmatched that have a value are recorded as removed. Both sides show ' - ' for
     * no value, and pairs empty on both sides are skipped.
     */
    public static void getWFAuditDetails(FcFormDataContainer oldClientData, FcFormDataContainer newClientData, FcFormDataContainer oldTemplate, FcFormDataContainer newTemplateData, Properties props, AdventNetResourceBundle rb, int objectIndex, Long templateCategoryId) {
        try {
            boolean isModification = templateCategoryId.equals(FcExecuteActionConstants.userModificationTemplateCategoryId);
            Enumeration<FcLayoutField> e = newClientData.elements();
            // Matched old fields are removed from this clone, so what remains afterwards is the
            // set of fields that disappeared.
            FcFormDataContainer oldClientData1 = (FcFormDataContainer) oldClientData.clone();
            ArrayList<FcLayoutField> oldData1CustomFields=oldClientData1.getCustomFields();
            while (e.hasMoreElements()) {
                FcLayoutField fcField = (FcLayoutField) e.nextElement();
                Long fieldId = fcField.getFieldId();
                ArrayList<FcAttributes> fcAttributesList = fcField.getFcAttributeList();
                String ldapName = ((FcAttributes) fcAttributesList.get(0)).getAttribLdapName();
                FcLayoutField oldClient = null;
                if(fcField.getIsCustomField()){
                    for(FcLayoutField fcLayoutField : oldData1CustomFields ){
                        if(fcLayoutField.getAttribDisplayText().equalsIgnoreCase(fcField.getAttribDisplayText())){
                            oldClient = (FcLayoutField)oldClientData1.remove(fcLayoutField.getFieldId());
                        }
                    }
                }else{
                    oldClient = (FcLayoutField)oldClientData1.remove(fieldId);
                }
                String oldValue = " - ";
                String newValue = " - ";
                boolean isOUName=false;

                if (((oldClient != null && oldClient.getComponentId().intValue() == fcField.getComponentId().intValue() && oldClient.isUserChangedField(fcField)) || (oldClient == null && !fcField.getIComponent().hasEmptyValue(isModification)))&&(!isOUName)) {
                    if (oldClient != null) {
                        oldValue = oldClient.getIComponent().getRuleFieldListDisplayValue(rb, false);
                    } else if (oldTemplate != null && (FcLayoutField)oldTemplate.get(fieldId) != null) {
                        FcLayoutField oldTemp = (FcLayoutField)oldTemplate.get(fieldId);
                        oldValue = oldTemp.getIComponent().getRuleFieldListDisplayValue(rb, false);
                    }


                    if (fcField.getComponentId().intValue() == 36) {
                        if (oldClient != null) {
                            newValue = fcField.getIComponent().getRuleFieldListDisplayValue(rb, false);
                        } else if (!fcField.getIComponent().hasEmptyValueForWorkFlow()) {
                            newValue = fcField.getIComponent().getRuleFieldListDisplayValue(rb, false);
                        }
                    } else if (!fcField.getIComponent().hasEmptyValueForWorkFlow() || (ldapName.equalsIgnoreCase("info")||ldapName.equalsIgnoreCase("msNPAllowDialin"))) {
                        newValue = fcField.getIComponent().getRuleFieldListDisplayValue(rb, false);
                    } else {
                        newValue = " - ";
                    }

                    if (("-".equals(oldValue.trim())) && ("-".equals(newValue.trim())))
                        continue;

                    Hashtable hash = new Hashtable();
                    if(Arrays.asList(FcExecuteFormFlow.M365_AUDIT_NAMES).contains(ldapName)) {
                	hash.put("filedName", fcField.getAttribDisplayText()+" (M365)");
                	
                    }else {
                	hash.put("filedName", fcField.getAttribDisplayText());
                    }
                    
                    // For component 24 in user data, a value ending in @ gets the UPN suffix typed
                    // in the matching template field, the old side from the old template and the
                    // new side from the new one.
                    if((fcField.getComponentId().intValue() == 24) && (objectIndex == FcExecuteActionConstants.userDataId)){
                        if (oldValue.trim().endsWith("@") && oldTemplate != null && (FcLayoutField)oldTemplate.get(fieldId) != null) {
                            FcLayoutField oldTemplateField = (FcLayoutField)oldTemplate.get(fieldId);
                            String suffixValue = ((FcLogonName)oldTemplateField.getIComponent()).getFcUpnSuffix().getUserTypedValue();
                            oldValue += suffixValue;
                        }if (newValue.trim().endsWith("@") && newTemplateData != null && (FcLayoutField)newTemplateData.get(fieldId) != null) {
                            FcLayoutField newTemplateField = (FcLayoutField)newTemplateData.get(fieldId);
                            String suffixValue = ((FcLogonName)newTemplateField.getIComponent()).getFcUpnSuffix().getUserTypedValue();
                            newValue += suffixValue;
                        }
                    }
                    hash.put("newValue", newValue);
                    hash.put("oldValue", oldValue);
                    hash.put("objectIndex", objectIndex);
                    // An entry for a field id already present replaces it, so when
                    // fillWFAuditChanges runs the user-data pass after the result pass, user
                    // entries win for shared ids.
                    props.put(fieldId, hash);
                }
            }
            oldData1CustomFields = oldClientData1.getCustomFields();
            Enumeration<FcLayoutField> e1 = oldClientData.elements();
            while (e1.hasMoreElements()) {
                FcLayoutField fcField = (FcLayoutField) e1.nextElement();
                Long fieldId = fcField.getFieldId();

                if(fcField.getIsCustomField()){
                    for(FcLayoutField fcLayoutField : oldData1CustomFields){
                        if(fcLayoutField.getAttribDisplayText().equalsIgnoreCase(fcField.getAttribDisplayText())){
                            fieldId = fcLayoutField.getFieldId();
                        }
                    }
                }
                FcLayoutField oldClient = (FcLayoutField)oldClientData1.get(fieldId);
                boolean isOUName=false;
                ArrayList<FcAttributes> fcAttributesList = fcField.getFcAttributeList();
                String ldapName = ((FcAttributes) fcAttributesList.get(0)).getAttribLdapName();
                if ((oldClient != null)&&(!isOUName)) {
                    String old = oldClient.getIComponent().getRuleFieldListDisplayValue(rb, false);
                    if ("".equals(old.trim()) || ("-".equals(old.trim())) || oldClient.getIComponent().hasEmptyValue()){
                        continue;
                    }
                    Hashtable hash = new Hashtable();
                    // Fields isEmptyValue treats as empty are not reported as removed.
                    if (isEmptyValue(oldClient.getComponentId().intValue(), fieldId).booleanValue())
                        continue;
                    hash.put("filedName", oldClient.getAttribDisplayText());
                    if(Arrays.asList(FcExecuteFormFlow.M365_AUDIT_NAMES).contains(ldapName)) {
                	hash.put("filedName", oldClient.getAttribDisplayText()+" (M365)");
                    }else {
                	hash.put("filedName", oldClient.getAttribDisplayText());
                    }
                    hash.put("newValue", "-");
                    hash.put("oldValue", old);
                    hash.put("objectIndex", Integer.valueOf(objectIndex));
                    props.put(fieldId, hash);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	// Components 68, 33, 36 and the listed field ids always count as empty values
	private static Boolean isEmptyValue(int componentId, Long fieldId){
		Boolean isEmpty = Boolean.FALSE;
		// Example: component 36 is empty for any field; component 5 with field 2114 is empty;
		// component 5 with any other field is not.
		Long[] defaultTrueFields = {2114L, 2113L, 2112L, 2108L, 2082L};
		try{
			if(componentId == 68 || componentId == 33 || componentId == 36){
				return Boolean.TRUE;
			}
			if(!Arrays.asList(defaultTrueFields).contains(fieldId)){
				return isEmpty;
			}
			return Boolean.TRUE;
		}catch(Exception e){
			e.printStackTrace();
			return isEmpty;
		}
	}

	/**
	 * Snapshot of an object's stored user and result data for auditing, returned under 'userdata'
	 * and 'resultdata'. props supplies dpValue, loginId, parentactionId, authObj and layoutId. The
	 * result container is read without authorization. Returns empty Properties on error.
	 */
	private static Properties getWFAuditDataContainers(Long objectIndexId,Long templateCategoryId, DataObject userDataObj,Properties props,String domainName, AdventNetResourceBundle rb){
		Properties prop = new Properties();
		try{
			Hashtable dpValues = (Hashtable)props.get("dpValue");
			Long loginId = (Long)props.get("loginId");
			Long parentactionId = (Long)props.get("parentactionId");
			ADMPAuthObject authObject = (ADMPAuthObject)props.get("authObj");
			Long layoutId =(Long)props.get("layoutId");
			FcFormDataContainer selectLayoutContainer= new FcFormDataContainer();
			IMgmtHandler i = FcExecuteFormFlow.getMgmtHandlerInstance(templateCategoryId);
			FcLayout defaultLayout = new FcLayout(layoutId, rb, domainName);
			selectLayoutContainer.init(defaultLayout);

			FcExecuteFormFlow.setDomainSpecificFieldValues(dpValues, selectLayoutContainer,domainName, rb,loginId,templateCategoryId);						
			i.updateFieldsAttributes(selectLayoutContainer);
			FcFormDataContainer userDataContainer = getSingleObjUserDataContainer(objectIndexId,templateCategoryId,selectLayoutContainer,userDataObj,domainName,loginId,rb,dpValues);
			FcFormDataContainer resultDataContainer = getSingleObjResultDataContainer(objectIndexId, templateCategoryId,domainName,loginId, rb, null, userDataContainer, null,null, authObject,parentactionId,false,dpValues);
			i.updateFieldsAttributes(userDataContainer);
			i.updateFieldValuesToAttributes(userDataContainer);
			i.updateFieldsAttributes(resultDataContainer);
			i.updateFieldValuesToAttributes(resultDataContainer);
			prop.put("userdata", userDataContainer);
			prop.put("resultdata", resultDataContainer);

		}catch(Exception e){
			e.printStackTrace();
		}
		return prop;
	}

	/**
	 * Compares result data first and user data second into one map, then saves an audit activity
	 * only when something changed.
	 */
	private static void fillWFAuditChanges(Long objectIndexId,Properties auditProp,Properties oldDataForAudit,FcFormDataContainer userDataContainer,FcFormDataContainer resultDataContainer, AdventNetResourceBundle rb,Long templateCategoryId){

		try{
			FcFormDataContainer oldUserData= (FcFormDataContainer)oldDataForAudit.get("userdata");
			FcFormDataContainer oldResultData= (FcFormDataContainer)oldDataForAudit.get("resultdata");
			Properties prop = new Properties();
			getWFAuditDetails(oldResultData, resultDataContainer,null,null,prop, rb,FcExecuteActionConstants.resultDataId,templateCategoryId);
			getWFAuditDetails(oldUserData, userDataContainer,oldResultData,resultDataContainer,prop, rb,FcExecuteActionConstants.userDataId,templateCategoryId);
			if(!prop.isEmpty()){
				WFTaskAuditActivities auditActivities= new WFTaskAuditActivities((Long)auditProp.get("requestId"), (Long)auditProp.get("taskDetailsId"), (Long)auditProp.get("loginId"));
				auditActivities.setAuditActivityType(WFRequestUtil.TASK_OBJECT_ACTIVITY_TYPE);
				auditActivities.setAuditActivitySubType(WFRequestUtil.LAYOUT_TASK_OBJECT_MODIFIED);
				
				auditActivities.updateBoardId();
				
				auditActivities.updateIsCSVImportActionType();
				JSONObject jsonObj = new JSONObject();
				jsonObj.putOpt("layoutArray", prop);
				auditActivities.updateAuditActivities(jsonObj, objectIndexId,new JSONArray(),new JSONArray());
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Adds objectGUID to a CSV that lacks it, from the stored user details of the domain. The key
	 * column is the first of AutomationConstants.keyLdapNames found in the header, or the column
	 * at keyLdapIndex when that holds a key name. Rows whose value has exactly one stored match
	 * get its GUID appended; others are removed from list and recorded into unMappedADObject.
	 * Returns false when no key column or no match at all exists.
	 */
	public static boolean addObjectGuidToList(Vector headerVector, ArrayList<Vector> list, String domainName, JSONObject errorDetailsObj, int keyLdapIndex, DataObject unMappedADObject){
		try{    		
			int keyLdapheaderIndex=-1;
			String keyLdapColumnName = null;
			String keyLdapName =null;
			JSONObject errorMsgObject = new JSONObject();
			JSONArray errorMsgArray = new JSONArray();
			int vectorSize = headerVector.size();
			if(keyLdapIndex == -1){
				for(int i=0; i<AutomationConstants.keyLdapNames.length;i++){

					for(int k=0; k<vectorSize; k++){
						if(headerVector.get(k).toString().equalsIgnoreCase(AutomationConstants.keyLdapNames[i])){
							keyLdapheaderIndex = k;
							keyLdapColumnName = AutomationConstants.keyColumnNames[i];
							keyLdapName = AutomationConstants.keyLdapNames[i];
							break;
						}
					}
					if(keyLdapName!=null){
						break;
					}
				}
			}else{
				String tempKeyLdapName = (String) headerVector.get(keyLdapIndex);	
				for(int i=0; i<AutomationConstants.keyLdapNames.length;i++){					
					if(tempKeyLdapName.equalsIgnoreCase(AutomationConstants.keyLdapNames[i])){
						keyLdapColumnName = AutomationConstants.keyColumnNames[i];
						keyLdapName = AutomationConstants.keyLdapNames[i];
					}
					if(keyLdapName!=null){
						keyLdapheaderIndex = keyLdapIndex;
						break;
					}
				}
			}
			if(keyLdapheaderIndex==-1){
				errorMsgObject.put("error", "Key LDAP name not found");
				errorMsgArray.put(errorMsgObject);
				errorDetailsObj.put("errorMsg", errorMsgArray);
				return false;
			}else{   
				Criteria searchCrit = null;
				String tableName = "ADSMUserGeneralDetails";
				ArrayList<String> keyLdapValueList = new ArrayList<String>();
				for(Vector vector : list ){
					String keyLdapValue = vector.get(keyLdapheaderIndex).toString();
					keyLdapValueList.add(keyLdapValue);
				}
				DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
				if(keyLdapValueList != null && !keyLdapValueList.isEmpty()){
					// Values are queried 500 at a time: 1200 values run three queries covering
					// positions 0-499, 500-999 and 1000-1199.
					int chunkValue = 500; 
					String[] keyLdapValueListArray = keyLdapValueList.toArray(new String[keyLdapValueList.size()]);
					String[] chunkArray = null;
					for (int i = 0; i < keyLdapValueListArray.length; i += chunkValue) {
						chunkArray = Arrays.copyOfRange(keyLdapValueListArray, i, Math.min(keyLdapValueListArray.length, i + chunkValue));
						searchCrit = new Criteria(Column.getColumn(tableName, keyLdapColumnName), (Object)chunkArray, 8,false);
						if(searchCrit == null){
							errorDetailsObj.put("errorMsg", new JSONArray().put("Search criteria cannot be constructed"));
							return false;
						}else{
							// Each chunk is limited to the domain and to the IS_DELETED condition
							// before its rows are appended to the collected ones.
							Criteria criteria = new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName,0);
							criteria = criteria.and(new Criteria(Column.getColumn(tableName, "IS_DELETED"), 1, 0));
							criteria = criteria.and(searchCrit);
							DataObject dObj = CommonUtil.getPersistence().get(tableName, criteria);
							dataObj.append(dObj);
						}
					}
				}				
				if(dataObj.isEmpty()){
					logg.log(Level.INFO,"Values given in CSV not exists in DB--"+" "+searchCrit);
					errorMsgObject.put("error", "Object not exist");
					errorMsgArray.put(errorMsgObject);
					errorDetailsObj.put("errorMsg", errorMsgArray);
					return false;
				}else{
					ArrayList<Vector> unMappedADObjects = new ArrayList<Vector>();
					for(int k=0; k < list.size(); k++){
						Vector vector = list.get(k);
						String keyLdapValue = vector.get(keyLdapheaderIndex).toString();
						if( keyLdapValue != null && !keyLdapValue.isEmpty()){
							Criteria crit1 = new Criteria( new Column(tableName,keyLdapColumnName),keyLdapValue, 0);
							Row r = null;
							Iterator I = dataObj.getRows(tableName, crit1);
							if(I.hasNext()){
								r = (Row)I.next();
							}
							// Exactly one match is needed; zero or several move the row to the
							// unmatched list, and the index steps back so the next row is not
							// skipped. Rows with an empty key value stay in the list without a
							// GUID.
							if( r != null && !I.hasNext()){
								// The GUID goes at the original header width, the same position
								// the objectGUID header takes below.
								vector.add(vectorSize, (String)r.get("OBJECT_GUID"));
							}else{
								logg.log(Level.INFO, "Object-" + keyLdapValue + " does not exist in DB.");
								unMappedADObjects.add(list.remove(k));
								k--;
							}
						}
					}
					// The header gains the column only when some row remains.
					if(!list.isEmpty()){
						headerVector.add(vectorSize, "objectGUID");
					}
					if(!unMappedADObjects.isEmpty()){
						Long time = System.currentTimeMillis();
						// One removed-GUID map row per call; each unmatched row gets an index row
						// and one detail row per column naming the header and the value.
						// UniqueValueHolder links the rows before their ids are generated.
						Row skippedObjMap = new Row("ReqMonitorTaskRemovedGUIDMap");
						skippedObjMap.set("REQ_MONITOR_TASK_ID", 0L);
						skippedObjMap.set("TECHNICIAN_NAME", "");
						skippedObjMap.set("BOARD_ID", -2);
						skippedObjMap.set("REMARKS", "");
						skippedObjMap.set("DELETED_TIME", time);
						unMappedADObject.addRow(skippedObjMap);
						UniqueValueHolder removedGuidMapId = (UniqueValueHolder)skippedObjMap.get("REMOVED_GUID_MAP_ID");
						for(Vector user : unMappedADObjects){
							Row objIndex = new Row("ReqMonitorTaskModifiedObjIndex");
							objIndex.set("REMOVED_GUID_MAP_ID", removedGuidMapId);
							objIndex.set("USER_INDEX", 0);
							objIndex.set("MODIFIED_TIME", time);
							unMappedADObject.addRow(objIndex);
							UniqueValueHolder modifiedObjectIndexMapId = (UniqueValueHolder)objIndex.get("MODIFIED_OBJECT_INDEX_MAP_ID");
							for(int i=0; i<user.size(); i++){
								Row objDetails = new Row("ReqMonitorTaskRemovedObjDetail");
								objDetails.set("MODIFIED_OBJECT_INDEX_MAP_ID", modifiedObjectIndexMapId);
								objDetails.set("ATTRIBUTE_NAME", headerVector.get(i));
								objDetails.set("ATTRIBUTE_VALUE", user.get(i));
								unMappedADObject.addRow(objDetails);
							}
						}
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Decides the mail state from AD values, first match winning: homeMDB with mailNickname marks
	 * mailbox-enabled, targetAddress with mailNickname marks mail-enabled, and groupType with
	 * mailNickname marks mail-enabled. The other flag is set false in each case. Empty or null
	 * values set nothing.
	 */
	public static void setExchSelectedSubtabBasedOnADData(Properties props, Properties adValueList) {
			if (adValueList == null || adValueList.isEmpty()) {
				return;
			}
			if (adValueList.get("homeMDB") != null && adValueList.get("mailNickname") != null) {
				String mailboxDatabase = (String) ((ArrayList) adValueList.get("homeMDB")).get(0);
				String mailNickName = (String) ((ArrayList) adValueList.get("mailNickname")).get(0);
				if (mailboxDatabase != null && mailNickName != null) {
					props.put("isMailboxEnabledInAD", true);
				}
				props.put("isMailEnabledInAD", false);
			} else if (adValueList.get("targetAddress") != null && adValueList.get("mailNickname") != null) {
				String targetAddress = (String) ((ArrayList) adValueList.get("targetAddress")).get(0);
				String mailNickName = (String) ((ArrayList) adValueList.get("mailNickname")).get(0);
				if (targetAddress != null && mailNickName != null) {
					props.put("isMailEnabledInAD", true);
				}
				props.put("isMailboxEnabledInAD", false);
			} else if (adValueList.get("groupType") != null && adValueList.get("mailNickname") != null) {
				String mailNickName = (String) ((ArrayList) adValueList.get("mailNickname")).get(0);
				if (mailNickName != null) {
					props.put("isMailEnabledInAD", true);
				}
				props.put("isMailboxEnabledInAD", false);
			}
	}

	/**
	 * When prop marks the object mailbox- or mail-enabled, fills only the empty Exchange columns
	 * of its AD row: mailbox store and alias for mailbox-enabled, otherwise target address and
	 * alias. The needed attributes must be in adValueList; a missing one fails and is printed.
	 */
	public static void fillExchMandatoryColumnsIfEmpty(Properties prop, Properties adValueList, DataObject dataObj, Long objectIndexId) {
		try {
		    boolean isMailboxEnabledInAD = false;
		    boolean isMailEnabledInAD = false;
		    if (prop != null) {
			isMailboxEnabledInAD = prop.get("isMailboxEnabledInAD") != null ? (boolean) prop.get("isMailboxEnabledInAD") : false;
			isMailEnabledInAD = prop.get("isMailEnabledInAD") != null ? (boolean) prop.get("isMailEnabledInAD") : false;
		    }
		    if (isMailboxEnabledInAD || isMailEnabledInAD) {
			Row row = FcLayoutUtil.getObjectIndexRow(dataObj, "FcBulkUserSingleVals", objectIndexId, FcExecuteActionConstants.adDataId);
			if (row != null) {
			    if (isMailboxEnabledInAD) {
				String mailboxDatabase = (String) ((ArrayList) adValueList.get("homeMDB")).get(0);
				String mailNickName = (String) ((ArrayList) adValueList.get("mailNickname")).get(0);
				boolean updated = false;
				if (row.get("MAIL_BOX_STORE") == null) {
				    row.set("MAIL_BOX_STORE", mailboxDatabase);
				    updated = true;
				}
				if (row.get("MAIL_ALIAS") == null) {
				    row.set("MAIL_ALIAS", mailNickName);
				    updated = true;
				}
				if (updated) {
				    dataObj.updateRow(row);
				}
			    } else {
				String targetAddress = (String) ((ArrayList) adValueList.get("targetAddress")).get(0);
				String mailNickName = (String) ((ArrayList) adValueList.get("mailNickname")).get(0);
				boolean updated = false;
				if (row.get("TARGET_ADDRESS") == null) {
				    row.set("TARGET_ADDRESS", targetAddress);
				    updated = true;
				}
				if (row.get("MAIL_ALIAS") == null) {
				    row.set("MAIL_ALIAS", mailNickName);
				    updated = true;
				}
				if (updated) {
				    dataObj.updateRow(row);
				}
			    }
			}
		    }
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the object's stored AD row and returns its Exchange columns as AD-style values; empty
	 * Properties when there is none.
	 */
	public static Properties getExchMandatoryADValues(Long objectIndexId) {
		Properties adValuesList = new Properties();
		try {
		    Criteria crit = new Criteria(Column.getColumn("FcBulkUserSingleVals", "OBJECT_INDEX_ID"), objectIndexId, 0);
		    crit = crit.and(new Criteria(Column.getColumn("FcBulkUserSingleVals", "OBJECT_INDEX_TYPE"), FcExecuteActionConstants.adDataId,
			0));
		    DataObject dataObj = CommonUtil.getPersistence().get("FcBulkUserSingleVals", crit);
		    if (dataObj != null && !dataObj.isEmpty()) {
			Row row = dataObj.getFirstRow("FcBulkUserSingleVals");
			fillExchPropList(row, adValuesList);
		    }
		} catch (Exception e) {
		    e.printStackTrace();
		}
		return adValuesList;
	}

	/**
	 * Maps MAIL_BOX_STORE to homeMDB, MAIL_ALIAS to mailNickname and TARGET_ADDRESS to
	 * targetAddress as one-element lists, the shape setExchSelectedSubtabBasedOnADData reads; null
	 * columns are left out.
	 */
	public static void fillExchPropList(Row row, Properties adValuesList) throws Exception {
	    if (row.get("MAIL_BOX_STORE") != null) {
			ArrayList valueList = new ArrayList();
			valueList.add((String) row.get("MAIL_BOX_STORE"));
			adValuesList.put("homeMDB", valueList);
		}
		if (row.get("MAIL_ALIAS") != null) {
		    	ArrayList valueList = new ArrayList();
			valueList.add((String) row.get("MAIL_ALIAS"));
			adValuesList.put("mailNickname", valueList);
		}
		if (row.get("TARGET_ADDRESS") != null) {
		    	ArrayList valueList = new ArrayList();
			valueList.add((String) row.get("TARGET_ADDRESS"));
			adValuesList.put("targetAddress", valueList);
		}
	}

	/**
	 * True only when both field 2574 and field 2558 are in the container; when either is missing,
	 * callers derive the mail state from AD values or the chosen subtab instead.
	 */
	public static boolean isExchSubTabDecidingFieldsPresent(FcFormDataContainer formDataContainer){
        return formDataContainer.containsKey(2574L) && formDataContainer.containsKey(2558L);
    }

	// =============================================================For Deletion purpose================================================================================
	public static void deleteObjectFromRequest(HttpServletRequest request, Long objectCreationId, Long templateCategoryId){
		try{
		  boolean isSelectedValues = true;
		  ArrayList selectedObjectsList = null;
		  boolean isAllSelected = false;
		  String selectedObjectsStr = null;
		  String deSelectedObjectsStr = null;
		  if(request.getParameter("isAllSelected") != null){
		  	isAllSelected = Boolean.valueOf(request.getParameter("isAllSelected"));
		  }
		  if(request.getParameter("selectedObjectsList") != null){
		  	selectedObjectsStr = request.getParameter("selectedObjectsList");
		  }
		  if(request.getParameter("deSelectedObjectsList") != null){
		  	deSelectedObjectsStr = request.getParameter("deSelectedObjectsList");
		  }
		  if(!isAllSelected && selectedObjectsStr != null && !selectedObjectsStr.isEmpty()){
		  	selectedObjectsList = new ArrayList();
		  	JSONArray jsonArray = new JSONArray(selectedObjectsStr);
		  	for(int i = 0 ; i < jsonArray.length(); i++){
		  		selectedObjectsList.add(new Long(jsonArray.getString(i)));
		  	}
		  }else if(isAllSelected && deSelectedObjectsStr != null && !deSelectedObjectsStr.isEmpty()){
		  	selectedObjectsList = new ArrayList();
		  	isSelectedValues = false;
		  	JSONArray jsonArray = new JSONArray(deSelectedObjectsStr);
		  	for(int i = 0 ; i < jsonArray.length(); i++){
		  		selectedObjectsList.add(new Long(jsonArray.getString(i)));
		  	}
		  }
		  if(selectedObjectsList != null && !selectedObjectsList.isEmpty()){
		  	FcExecuteFormFlow.deleteSingleObject(objectCreationId, selectedObjectsList, templateCategoryId, !isSelectedValues);
		  }
		}catch(Exception e){
			System.out.println(e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Maps each ERROR_OBJECT_INDEX of the request, narrowed to int, to its validation message;
	 * returns null when there are no rows or the read fails.
	 */
	public static Hashtable<Integer, String> getObjectsErrorTable(Long creationId){
		try{
		Criteria crit = new Criteria( Column.getColumn("ADSMBulkObjectNamingConversionDetails", "REQUEST_IDENTIFIER"),creationId,0);
		DataObject dObj = CommonUtil.getPersistence().get("ADSMBulkObjectNamingConversionDetails", crit);
		if (dObj == null || dObj.isEmpty()) return null;
		Hashtable<Integer, String> objectsErrorTable = new Hashtable();
		Row r;
		Iterator it = dObj.getRows("ADSMBulkObjectNamingConversionDetails");
		while(it.hasNext()){
			r = (Row)it.next();
			objectsErrorTable.put (((Long)r.get("ERROR_OBJECT_INDEX")).intValue(), (String)r.get("VALIDATION_STATUS_MESSAGE"));
		}
		return objectsErrorTable;
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
}
