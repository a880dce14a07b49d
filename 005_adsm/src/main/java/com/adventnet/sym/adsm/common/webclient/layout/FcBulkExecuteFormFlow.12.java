package com.adventnet.sym.adsm.common.webclient.layout;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayout;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutBulkViewHandler;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutRhsConstants;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.layout.IMgmtHandler;
import com.adventnet.sym.adsm.common.server.layout.component.FcAdditionalCustomAttribute;
import com.adventnet.sym.adsm.common.server.layout.component.FcLogonName;
import com.adventnet.sym.adsm.common.server.layout.component.FcSelectContainer;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class FcBulkExecuteFormFlow implements FcLayoutRhsConstants {

    /**
     * Builds the field container for one bulk object index: the bulk layout's own fields first,
     * then every default-layout field the bulk layout lacks. Any exception is printed and the
     * container built so far is returned, so callers may get a partial or empty container and
     * never an exception.
     */
    public static FcFormDataContainer getResultDataContainer(Long objectIndexId, Long templateCategoryId, AdventNetResourceBundle rb, String domainName, Long loginId, FcFormDataContainer defaultLayoutFormContainer, FcLayout toClientLayout, ADMPAuthObject authObject, Long parentactionId, boolean checkAuthorization, Hashtable dpValues, boolean fetchArchiveData, Long archiveTime) {
        FcFormDataContainer resultDataContainer = new FcFormDataContainer();
        try {
            if (defaultLayoutFormContainer == null) {
                // When no default container is passed in, it is built from the all-fields system
                // default template so that every possible field can be filled in later.
                defaultLayoutFormContainer = FcExecuteFormFlow.getDefaultLayoutFormContainer(templateCategoryId, rb, domainName, loginId, dpValues, FcExecuteActionConstants.ALL_FIELDS_SYSTEM_DEFAULT_TEMPLATE_EXEC_TYPE);
            }
            IMgmtHandler iMgmtHandler = FcExecuteFormFlow.getMgmtHandlerInstance(templateCategoryId);
            if (toClientLayout == null) {
                // Without a layout from the client, the layout is looked up from the object index;
                // when fetchArchiveData is set, the archive time selects which stored layout is
                // used.
                Long layoutId = FcLayoutBulkViewHandler.getLayoutIdForObjectIndexId(objectIndexId, fetchArchiveData, archiveTime);
                toClientLayout = new FcLayout(layoutId, rb, domainName);
                // A layout with no tabs leaves the result container empty, so every field then
                // comes from the default layout and is marked as not available in the template.
                if (toClientLayout != null && !toClientLayout.getFcLayoutTabList().isEmpty()) {
                    resultDataContainer.init(toClientLayout);
                    setAdventNetResourceBundle(resultDataContainer, rb);
                    // Domain specific values are filled only for layouts saved without a domain
                    // name; a layout passed in by the client skips this step.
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
            // Read once before the loop; any value other than "true" (case-insensitive), including
            // null, parses to false.
            Boolean isOUDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
            Enumeration<FcLayoutField> e = defaultLayoutFormContainer.elements();
            while (e.hasMoreElements()) {
                FcLayoutField fcField = e.nextElement();
                // Fields already in the bulk layout keep their own values. Only the missing ones
                // are added, as clones, so changes to the result never reach the shared default
                // container.
                if (!resultDataContainer.containsKey(fcField.getFieldId())) {
                    // Note that this flag is set on the default container's own field before it is
                    // cloned, so the default container is changed too.
                    fcField.setIsAvailableInTemplate(false);
                    resultDataContainer.put(fcField.getFieldId(), fcField.clone());
                }
        	// Under OU based delegation, the template-data flag is copied from the default field,
        	// but only when it is true, so a true flag on the result field is never cleared.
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
            // Authorization is applied last, after both attribute updates, so it sees the complete
            // field set.
            if (checkAuthorization) {
                FcExecuteFormFlow.fillAuthorizedFields(authObject, resultDataContainer, templateCategoryId, domainName, parentactionId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultDataContainer;
    }

    /**
     * Copies the stored bulk values of each layout field into userDataContainer, then matches each
     * stored custom attribute row to a custom field by its LDAP name. Fields with no stored value
     * are left out of userDataContainer.
     */
    public static void fillUserDataFromDB(FcFormDataContainer fcFormDataContainer, FcFormDataContainer userDataContainer, DataObject dataObj, Long templateCategoryId, AdventNetResourceBundle rb, Properties prop) throws DataAccessException {
        Enumeration<FcLayoutField> e = fcFormDataContainer.elements();
        // Stored in prop so that each field's fillFromBulkLayoutTable can tell a modification
        // category from a creation category.
        prop.put("isModification", FcLayoutUtil.isModifyObjectCategory(templateCategoryId));
        while (e.hasMoreElements()) {
            FcLayoutField fcLayoutField = e.nextElement();
            if (!fcLayoutField.getIsCustomField()) {
                boolean hasValue = fcLayoutField.fillFromBulkLayoutTable(dataObj, templateCategoryId, prop);
                if (hasValue) {
                    // The filled field is cloned and merged with any user data already held for
                    // the same id, so earlier user entries are not lost.
                    FcLayoutField userField = (FcLayoutField) fcLayoutField.clone();
                    userField.mergeUserData((FcLayoutField) userDataContainer.get(userField.getFieldId()));
                    userDataContainer.put(fcLayoutField.getFieldId(), userField);
                }
            }
            // Custom fields of component 79 are filled straight from the bulk table and are not
            // merged with existing user data, unlike the standard fields above.
            if (fcLayoutField.getIsCustomField() && fcLayoutField.getComponentId() == 79) {
                boolean hasValue = fcLayoutField.fillFromBulkLayoutTable(dataObj, templateCategoryId, prop);
                if (hasValue) {
                    userDataContainer.put(fcLayoutField.getFieldId(), (FcLayoutField) fcLayoutField.clone());
                }
            }
        }
        String custAttrTableName = FcLayoutUtil.getFcBulkCustomAttrTableName(templateCategoryId);
        // Each row holds one custom attribute name and value. A null name is treated as "", which
        // matches no LDAP name and so always ends up as an additional field.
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
                        // Component 16 keeps its LDAP name on the component itself; every other
                        // custom field takes it from its first attribute, and a field with no
                        // attributes is never matched.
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
                        // The match ignores case. Every matching field is filled, not just the
                        // first one, and each is stored again as a clone.
                        if (ldapName != null && customLdapName.equalsIgnoreCase(ldapName)) {
                            // Component 79 was already filled from the bulk table above, so here
                            // the row is only marked as used and its value is not applied a second
                            // time.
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
                    // A container holding only the new field is used so that its attributes are
                    // updated without touching the fields already in userDataContainer.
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
     * Gives every field the bundle for its display text. Any failure is printed and the loop
     * stops, leaving the remaining fields without the bundle.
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
            // The numeric Criteria constants 0 and 1 are used here as equal and not-equal, so this
            // matches user-data rows of the creation whose OU name is not blank.
            Criteria crit = new Criteria(Column.getColumn("FcBulkObjectIndexDetails", "OBJECT_CREATION_ID"), objectCreationId, 0);
            crit = crit.and(new Criteria(Column.getColumn(singleValueTableName, "OU_NAME"), "", 1));
            crit = crit.and(new Criteria(Column.getColumn(singleValueTableName, "OBJECT_INDEX_TYPE"), Integer.valueOf(FcExecuteActionConstants.userDataId), 0));
            SelectQuery sq = new SelectQueryImpl(Table.getTable("FcBulkObjectIndexDetails"));
            sq.addSelectColumn(Column.getColumn("FcBulkObjectIndexDetails", "OBJECT_INDEX_ID"));
            sq.setCriteria(crit);
            // Join type 2 is used as an inner join here, so object indexes without a select
            // container row never match.
            sq.addJoin(new Join("FcBulkObjectIndexDetails", singleValueTableName, new String[]{"OBJECT_INDEX_ID"}, new String[]{"OBJECT_INDEX_ID"}, 2));
            DataObject dataObject = CommonUtil.getPersistence().get(sq);
            if (!dataObject.isEmpty()) {
                fcBulkExecuteFormBean.setIsOUNameAvailable(true);
            } else {
                fcBulkExecuteFormBean.setIsOUNameAvailable(false);
            }
            // The container built here is local and thrown away once the method ends; only the
            // domain specific side effects of the fill remain.
            if (FcLayoutViewHandler.isDomainNameEmpty(defaultLayoutId)) {
                FcFormDataContainer defaultLayoutFormContainer = new FcFormDataContainer();
                defaultLayoutFormContainer.init(defaultFcLayout);
                FcExecuteFormFlow.setDomainSpecificFieldValues(dpValues, defaultLayoutFormContainer, domainName, rb, loginId, templateCategoryId);
            }
            FcLayoutField selectContainerField = FcLayoutUtil.getContainerField(defaultFcLayout, rb);
            if (selectContainerField != null) {
                fcBulkExecuteFormBean.setCanEditOU(selectContainerField);
                String containerName = ((FcSelectContainer) selectContainerField.getIComponent()).getDn();
                // An empty DN leaves any earlier common container name as it was.
                if (containerName != null && !containerName.equals("")) {
                    fcBulkExecuteFormBean.setCommonContainerName(containerName);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isCreateNewOUActionAuthorized(HttpServletRequest request, String domainName) {
        try {
            // Any failure while checking counts as not authorized.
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
            if (fcBulkExecuteFormBean != null) {
                // The domain from a bulk bean or a single bean replaces the domainName argument;
                // the bulk bean wins when both are present.
                domainName = fcBulkExecuteFormBean.getDomainName();
                isWorkflowMode = fcBulkExecuteFormBean.getIsWorkFlowMode();
            } else if (fcExecuteFormBean != null) {
                domainName = fcExecuteFormBean.getDomainName();
                isWorkflowMode = fcExecuteFormBean.getIsWorkFlowMode();
            }
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            boolean isPrivilegedToSelectDomain = true;
            ArrayList ouList = HDTDomainHandler.getAuthorizedOUList(domainName, loginId, isWorkflowMode);
            // Any non-empty authorized OU list restricts the choice, even when the user is
            // privileged to select a container.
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
            // Stays 0 when neither bean is present, and the action id is then taken for category
            // 0.
            Long templateCategoryID = 0L;
            FcExecuteFormBean fcExecuteFormBean = ClientUtil.getBeanFromRequest(request);
            FcBulkExecuteFormBean fcBulkExecuteFormBean = ClientUtil.getBulkExecuteFormBean(request);
            if (fcBulkExecuteFormBean != null) {
                templateCategoryID = fcBulkExecuteFormBean.getTemplateCategoryId();
                domainName = fcBulkExecuteFormBean.getDomainName();
                // Workflow mode always allows selection, before any action check is made.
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
     * Fills props, keyed by field id, with field name, old value, new value and object index for
     * every changed field. A first pass covers new or changed fields; a second pass covers old
     * values that no longer have a new counterpart. The display value " - " means no value.
     */
    public static void getWFAuditDetails(FcFormDataContainer oldClientData, FcFormDataContainer newClientData, FcFormDataContainer oldTemplate, FcFormDataContainer newTemplateData, Properties props, AdventNetResourceBundle rb, int objectIndex, Long templateCategoryId) {
        try {
            boolean isModification = templateCategoryId.equals(FcExecuteActionConstants.userModificationTemplateCategoryId);
            Enumeration<FcLayoutField> e = newClientData.elements();
            // A clone is used so that matched fields can be removed while the caller's
            // oldClientData stays as it was. What is left over after the first pass is then
            // treated as removed fields.
            FcFormDataContainer oldClientData1 = (FcFormDataContainer) oldClientData.clone();
            ArrayList<FcLayoutField> oldData1CustomFields=oldClientData1.getCustomFields();
            while (e.hasMoreElements()) {
                FcLayoutField fcField = (FcLayoutField) e.nextElement();
                Long fieldId = fcField.getFieldId();
                ArrayList<FcAttributes> fcAttributesList = fcField.getFcAttributeList();
                // Assumes every field has at least one attribute. An empty list throws, and the
                // catch below then ends the whole audit with partial results.
                String ldapName = ((FcAttributes) fcAttributesList.get(0)).getAttribLdapName();
                FcLayoutField oldClient = null;
                if(fcField.getIsCustomField()){
                    for(FcLayoutField fcLayoutField : oldData1CustomFields ){
                        // Custom fields are matched by display text, ignoring case, because their
                        // field ids can differ between old and new data. When several match, the
                        // last one found is used.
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

                // A field is audited when it is still present with the same component and the user
                // changed it, or when it is new and not empty.
                if (((oldClient != null && oldClient.getComponentId().intValue() == fcField.getComponentId().intValue() && oldClient.isUserChangedField(fcField)) || (oldClient == null && !fcField.getIComponent().hasEmptyValue(isModification)))&&(!isOUName)) {
                    if (oldClient != null) {
                        oldValue = oldClient.getIComponent().getRuleFieldListDisplayValue(rb, false);
                    } else if (oldTemplate != null && (FcLayoutField)oldTemplate.get(fieldId) != null) {
                        FcLayoutField oldTemp = (FcLayoutField)oldTemplate.get(fieldId);
                        oldValue = oldTemp.getIComponent().getRuleFieldListDisplayValue(rb, false);
                    }


                    // For component 36 with an old counterpart, the new value is always shown,
                    // even when it is empty.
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

                    // When both sides are " - ", there is nothing to record.
                    if (("-".equals(oldValue.trim())) && ("-".equals(newValue.trim())))
                        continue;

                    Hashtable hash = new Hashtable();
                    if(Arrays.asList(FcExecuteFormFlow.M365_AUDIT_NAMES).contains(ldapName)) {
                	// The key is spelled "filedName", and readers of props use that key.
                	hash.put("filedName", fcField.getAttribDisplayText()+" (M365)");
                	
                    }else {
                	hash.put("filedName", fcField.getAttribDisplayText());
                    }
                    
                    // For the user logon name, a value ending in "@" has the UPN suffix from the
                    // matching template added, for example "jdoe@" becomes "jdoe@" plus the
                    // suffix.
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
                    props.put(fieldId, hash);
                }
            }
            // Only the custom fields that were never matched in the first pass are left in the
            // clone.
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
                // After the first pass, only old fields that had no new counterpart remain in the
                // clone, so each one found here is reported with the new value "-".
                FcLayoutField oldClient = (FcLayoutField)oldClientData1.get(fieldId);
                boolean isOUName=false;
                ArrayList<FcAttributes> fcAttributesList = fcField.getFcAttributeList();
                String ldapName = ((FcAttributes) fcAttributesList.get(0)).getAttribLdapName();
                if ((oldClient != null)&&(!isOUName)) {
                    String old = oldClient.getIComponent().getRuleFieldListDisplayValue(rb, false);
                    // Old values that are blank, "-" or empty are not reported as removed.
                    if ("".equals(old.trim()) || ("-".equals(old.trim())) || oldClient.getIComponent().hasEmptyValue()){
                        continue;
                    }
                    Hashtable hash = new Hashtable();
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

}
