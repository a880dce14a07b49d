package com.adventnet.sym.adsm.common.webclient.layout;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.delegation.workflow.WFRequesterUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutAuth;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutRhsConstants;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.layout.IMgmtHandler;
import com.adventnet.sym.adsm.common.server.reports.GroupHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DirectoryObjectUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUserHandler;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class FcExecuteFormFlow implements FcLayoutRhsConstants {

    private static Logger mgmtLog = Logger.getLogger("ADMangLogger");

    /**
     * Resolves the selected values against the directory in batches. Each value is sorted into the
     * caller's lists stored in prop: validList, unAuthList or notExistsList. For every valid
     * value, its attribute list is stored in membersList. prop must already hold these lists and
     * componentId. Any exception is printed and stops processing, which leaves the lists partly
     * filled.
     */
    public static void validateAndFillList(Properties prop, String[] validSelected, String keyLdapName, Long dnloginId, String domainName, String groupType, String groupScope, boolean crossDomain, boolean isCrossForest, boolean isWorkflowMode, Long roleActionId, ADMPAuthObject adAuthObj) {
        try {
            ArrayList duplicateCheckList = new ArrayList();
            Properties domainDetails = HDTDomainHandler.getConfiguredValues(domainName, dnloginId);
            String defaultNamingContext = domainDetails.getProperty("DEFAULT_NAMING_CONTEXT");

            ArrayList containerList = null;
            Long componentId = (Long) prop.get("componentId");

            Hashtable domainOUList = new Hashtable();
            // Workflow mode uses the requester's OU list. Otherwise the technician's OUs are used,
            // or the naming context when there are none.
            if (isWorkflowMode) {
                containerList = WFRequesterUtil.getOUListDN(domainName, dnloginId);
            } else {
                containerList = getContainerList(dnloginId, domainName);
            }

            Hashtable includeExcludeGroupOUMap = null;

            ArrayList valueList = new ArrayList();
            ArrayList lowerCaseValueList = new ArrayList();

            int dataIndex = -1;

            ArrayList validList = (ArrayList) prop.get("validList");
            ArrayList unAuthList = (ArrayList) prop.get("unAuthList");
            ArrayList notExistsList = (ArrayList) prop.get("notExistsList");
            Hashtable membersList = (Hashtable) prop.get("membersList");

            for (int index = 0; index < validSelected.length; index++) {
                String __value = validSelected[index];
                if (__value != null && !__value.isEmpty()) {
                    // When the key is a DN, a value outside this domain's naming context is
                    // rejected before any search. It goes straight to notExistsList.
                    if ((keyLdapName.equalsIgnoreCase("distinguishedName") || keyLdapName.equalsIgnoreCase("dn")) && !DirectoryObjectUtil.isDomainObjectDN(domainDetails.getProperty("DEFAULT_NAMING_CONTEXT"), __value)) {
                        notExistsList.add(__value);
                    } else {
                        // Duplicate input values are queued only once per batch. The check is
                        // case-sensitive, so values that differ only in case are both queued.
                        if (!valueList.contains(__value)) {
                            valueList.add(++dataIndex, __value);
                            lowerCaseValueList.add(dataIndex, __value.toLowerCase());
                        }
                    }

                    // Search in batches of values, and once more for the last value
                    if (valueList.size() > 0 && ((index != 0 && index % 15 == 0) || ((index + 1) == validSelected.length))) {
                        String searchString = getSearchString(valueList, keyLdapName, groupType, groupScope, crossDomain, isCrossForest, componentId);
                        ArrayList attributeList = new ArrayList();
                        attributeList.add("distinguishedName");
                        attributeList.add("cn");
                        attributeList.add("objectClass");
                        attributeList.add("objectGUID");
                        attributeList.add(keyLdapName);
                        // Components 42, 8, 62 and 72 also need groupType, both to filter by group
                        // scope and to build the extra list entries below.
                        if (componentId.intValue() == 42 || componentId.intValue() == 8 || componentId.intValue() == 62 || componentId.intValue() == 72) {
                            attributeList.add("groupType");
                        }
                        ArrayList list = ADHandler.getObjectsWithOutListener(domainDetails, defaultNamingContext, attributeList, searchString);

                        if (list == null || list.size() == 0) {
                            notExistsList.addAll(valueList);
                        } else {
                            // The delegation flag is read once for each batch that returns
                            // results, not once for each result.
                            Boolean isOuBasedDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
                            for (int i = 0; i < list.size(); i++) {
                                boolean isAuthorized = false;
                                Properties p = (Properties) list.get(i);
                                __value = getValue(p, keyLdapName);

                                // Matching against the lowercased copy pairs each directory result
                                // with the value the caller sent, regardless of case. Both lists
                                // are filled at the same index, so one index removes the entry
                                // from both.
                                int valueIndex = lowerCaseValueList.indexOf(__value.toLowerCase());
                                if (valueIndex != -1) {
                                    try {
                                        // Removing matched entries leaves only the values the
                                        // directory did not return. Those are added to
                                        // notExistsList after the result loop.
                                        lowerCaseValueList.remove(valueIndex);
                                        valueList.remove(valueIndex);
                                    } catch (Exception e) {
                                        mgmtLog.log(Level.INFO, "exception occured " + e.getMessage());
                                        continue;
                                    }

                                    ArrayList classList = (ArrayList) p.get("objectClass");
                                    String objectClass = (String) classList.get(classList.size() - 1);
                                    String dn = getValue(p, "distinguishedName");
                                    Boolean isRequester = WorkFlowUserHandler.isRequester(dnloginId);
                                    if (objectClass.equalsIgnoreCase("group")) {
                                        // Workflow requesters are authorized against their
                                        // requester OU list. The per-domain map is filled lazily
                                        // and only once.
                                        if (isWorkflowMode && isRequester) {
                                            boolean isExcludeChildOu = WFRequesterUtil.isExcludeChildOu(domainName, dnloginId);
                                            if (domainOUList.get(domainName) == null) {
                                                domainOUList.put(domainName, containerList);
                                            }
                                            if (FcLayoutAuth.isHDTAuthorized(dn, domainOUList, domainName, isExcludeChildOu)) {
                                                isAuthorized = true;
                                            }
                                        } else {
                                            // With OU-based delegation and a nonzero role action,
                                            // a group must pass both the include/exclude group OUs
                                            // and the OUs delegated for that action. Otherwise
                                            // only the include/exclude group OU lists apply, and
                                            // exclusion is checked first.
                                            if (isOuBasedDelegation && (roleActionId != null && roleActionId != 0)) {
                                                // The include/exclude map is built once per call and
                                                // reused for every result in every batch.
                                                if (includeExcludeGroupOUMap == null) {
                                                    includeExcludeGroupOUMap = HelpdeskUtil.getIncludeExcludeGroupOUMap(dnloginId, domainName, roleActionId, isOuBasedDelegation, adAuthObj);
                                                }
                                                HashMap ouAndExcludeMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, roleActionId, adAuthObj);
                                                
                                                isAuthorized = HelpdeskUtil.isAuthorizedGroup((ArrayList) includeExcludeGroupOUMap.get("INCLUDED_GROUPOU"), (ArrayList) includeExcludeGroupOUMap.get("EXCLUDED_GROUPOU"), ouAndExcludeMap,dnloginId, dn);
                                            } else {
                                                if (includeExcludeGroupOUMap == null) {
                                                    includeExcludeGroupOUMap = HelpdeskUtil.getIncludeExcludeGroupOUMap(dnloginId, domainName);
                                                }
                                                if (!HelpdeskUtil.isExcludedGroup(dn, (ArrayList) includeExcludeGroupOUMap.get("EXCLUDED_GROUPOU"))) {
                                                    if (HelpdeskUtil.isAuthorizedGroup(dn, (ArrayList) includeExcludeGroupOUMap.get("INCLUDED_GROUPOU"))) {
                                                        isAuthorized = true;
                                                    }
                                                }
                                            }
                                        }
                                    } else {
                                        // Objects that are not groups are checked against the
                                        // delegated OUs for the action when OU-based delegation
                                        // applies. Otherwise they are checked against the
                                        // technician's container list.
                                        if (!isWorkflowMode) {
                                            if(isOuBasedDelegation && (roleActionId != null && roleActionId != 0)) {
                                                HashMap ouAndExcludeMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, roleActionId, adAuthObj);
                                                isAuthorized = HelpdeskUtil.isAuthorizedObject(dn, ouAndExcludeMap);
                                            } else {
                                                isAuthorized = HelpdeskUtil.isAuthorizedGroup(dn, containerList);
                                            }
                                        } else {
                                            boolean isExcludeChildOu = WFRequesterUtil.isExcludeChildOu(domainName, dnloginId);
                                            if (domainOUList.get(domainName) == null) {
                                                domainOUList.put(domainName, containerList);
                                            }
                                            if (FcLayoutAuth.isHDTAuthorized(dn, domainOUList, domainName, isExcludeChildOu)) {
                                                isAuthorized = true;
                                            }
                                        }
                                    }
                                    if (!isAuthorized) {
                                        unAuthList.add(__value);
                                    } else {
                                        // The check is by lowercased DN, so two input values that
                                        // resolve to the same object add only the first one to
                                        // validList and membersList.
                                        if (!duplicateCheckList.contains(dn.toLowerCase())) {
                                            // The list positions are fixed and read by index
                                            // elsewhere: 0 is dn, 1 is cn and 2 is objectGUID.
                                            // Group-picking components add 3 groupType, 4
                                            // "cn[container path]" and 5 the domain.
                                            ArrayList proplist = new ArrayList();
                                            proplist.add(dn); //0
                                            proplist.add(getValue(p, "cn")); //1
                                            proplist.add(getValue(p, "objectGUID")); //2
                                            if (componentId.intValue() == 42 || componentId.intValue() == 8 || componentId.intValue() == 62 || componentId.intValue() == 72) {
                                                // groupType is only requested for components 42, 8,
                                                // 62 and 72 (see the attribute list above). Reading
                                                // it for any other component would find no entry.
                                                Long groupType1 = Long.parseLong(getValue(p, "groupType"));
                                                // For a cross-domain selection, these group types
                                                // are moved to notExistsList instead of being added.
                                                // For a cross-forest selection, the universal types
                                                // are moved there as well. The continue skips adding
                                                // the entry and recording it in duplicateCheckList.
                                                if (crossDomain) {
                                                    if (GroupHandler.builtInDomainLocalSecurity.equals(groupType1) || GroupHandler.globalDsitribution.equals(groupType1) || GroupHandler.globalSecurity.equals(groupType1)) {
                                                        notExistsList.add(__value);
                                                        continue;
                                                    } else {
                                                        if (isCrossForest) {
                                                            if (GroupHandler.universalSecurity.equals(groupType1) || GroupHandler.universalDsitribution.equals(groupType1)) {
                                                                notExistsList.add(__value);
                                                                continue;
                                                            }
                                                        }
                                                    }
                                                }
                                                String ouName = StrUtil.getContainerFlowFromDN(dn);
                                                String cnName = getValue(p, "cn") + "[" + ouName + "]";
                                                String grpDomain = DomainUtil.getDomainNamefromDN(dn);
                                                proplist.add(getValue(p, "groupType")); //3
                                                proplist.add(cnName); //4
                                                proplist.add(grpDomain); //5
                                            }
                                            validList.add(__value);
                                            membersList.put(__value, proplist);
                                            duplicateCheckList.add(dn.toLowerCase());
                                        }
                                    }
                                }
                            }
                            // Any value still in the batch had no matching directory object, so it
                            // is reported as not existing.
                            if (valueList.size() > 0) {
                                notExistsList.addAll(valueList);
                            }
                        }
                        // The batch is reset whether or not the search found anything, so the next
                        // batch starts with an empty list and dataIndex at -1.
                        valueList = new ArrayList();
                        lowerCaseValueList = new ArrayList();
                        dataIndex = -1;
                    }
                }
            }
            // A value can reach notExistsList more than once, for example from a DN check and
            // again from a batch search. A HashSet removes the duplicates but does not keep the
            // original order.
            Set<String> notExistsListSet = new HashSet<>(notExistsList);
            notExistsList.clear();
            notExistsList.addAll(notExistsListSet);
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the submitted dn/cn pairs into members. The request parameters are named by appending
     * each value to "dnValue" or "cnValue". When no cn was posted, the value itself is used. If
     * validList is false, a pair is added only when its DN ends with one of the technician's
     * containers. The same DN may match several containers, but put simply overwrites.
     */
    public static void setMembersList(HttpServletRequest request, Hashtable members, String[] value, boolean validList) {
        for (int i = 0; i < value.length; i++) {
            String dn = request.getParameter("dnValue" + value[i]);
            String cn = request.getParameter("cnValue" + value[i]);
            String domainName = request.getParameter("domainName");
            HttpSession session = request.getSession();
            Long dnloginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            if (cn == null) {
                cn = value[i];
            }
            if (validList) {
                members.put(dn, cn);
            } else {
                ArrayList containerList = getContainerList(dnloginId, domainName);
                for (int j = 0; j < containerList.size(); j++) {
                    String dns = (String) containerList.get(j);
                    if (dn.toLowerCase().endsWith(dns.toLowerCase())) {
                        members.put(dn, cn);
                    }
                }
            }
        }
    }

    private static ArrayList getContainerList(Long dnloginId, String domainName) {
        return getContainerList(dnloginId, domainName, null);
    }

    /**
     * Returns the technician's OUs in the domain. When there are none, it returns a single-element
     * list holding the default naming context, so the list is never empty. domainDetails is
     * fetched only when the caller passes null. If that fetch fails, the fallback element is null.
     */
    public static ArrayList getContainerList(Long dnloginId, String domainName, Properties domainDetails) {
        if (domainDetails == null) {
            domainDetails = new Properties();
            try {
                domainDetails = HDTDomainHandler.getConfiguredValues(domainName, dnloginId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        ArrayList containerList = new ArrayList();
        ArrayList ouList = HelpdeskUtil.getOUList(domainName, dnloginId);
        if (ouList.size() > 0) {
            containerList.addAll(ouList);
        } else {
            containerList.add(domainDetails.getProperty("DEFAULT_NAMING_CONTEXT"));
        }
        return containerList;
    }

    private static String getSearchString(String value, String ldapname, String groupType, String groupScope, boolean isCrossDomain, boolean isCrossForest) {
        return getSearchString(value, ldapname, groupType, groupScope, isCrossDomain, isCrossForest, 0l);
    }

    private static String getSearchString(String value, String ldapname, String groupType, String groupScope, boolean isCrossDomain, boolean isCrossForest, Long componentId) {
        ArrayList valueList = new ArrayList();
        valueList.add(value);
        return getSearchString(valueList, ldapname, groupType, groupScope, isCrossDomain, isCrossForest, componentId);
    }

    /**
     * Builds an AND of an object-type filter and an OR of key=value terms, one per value, with
     * special characters escaped. For groupScope "global" and two values a, b on a non-group
     * component, the result is (& ( | user, computer, contact, global-group filters)
     * (|(key=a)(key=b)) ). Group-picking components use only the group filter, built in
     * searchStringForMemberOf. groupScope must not be null.
     */
    private static String getSearchString(ArrayList valueList, String ldapname, String groupType, String groupScope, boolean isCrossDomain, boolean isCrossForest, Long componentId) {
        String searchString = "( | "
                + "(&(objectCategory=person)(objectClass=user)) "
                + "(&(objectCategory=computer)(objectClass=computer)) "
                + "(&(objectCategory=person)(objectClass=contact)) ";
        String groupSearchString = "(objectcategory=group)";
        String searchStringForMemberOf = "(objectcategory=group)";

        // A universal scope, or a cross-domain selection that is not global, switches both group
        // filters to matches on the groupType bit values shown.
        if (groupScope.equals("universal") || (isCrossDomain && !groupScope.equals("global"))) {
            groupSearchString = "(&(objectcategory=group)(grouptype:1.2.840.113556.1.4.804:=2)) (&(objectcategory=group)(grouptype:1.2.840.113556.1.4.804:=8))";
            searchStringForMemberOf = "(&(objectcategory=group)(|(grouptype:1.2.840.113556.1.4.804:=4)";
            if (!isCrossForest && (!groupScope.equals("global") || !groupScope.equals("domainLocal"))) {
                searchStringForMemberOf = searchStringForMemberOf + "(grouptype:1.2.840.113556.1.4.804:=8)";
            }
            searchStringForMemberOf = searchStringForMemberOf + "))";
        } else {
            if (groupScope.equals("global")) {
                groupSearchString = "(&(objectcategory=group)(grouptype:1.2.840.113556.1.4.804:=2))";
            } else if (groupScope.equals("domainLocal")) {
                searchStringForMemberOf = "(&(objectcategory=group)(grouptype:1.2.840.113556.1.4.804:=4))";
            }
        }

        String s = "(|";
        for (int i = 0; i < valueList.size(); i++) {
            s = s + "(" + ldapname + "=" + CommonUtil.escapeSpecialCharacters((String) valueList.get(i)) + ")";
        }
        s = s + ")";

        // The component IDs here must match those in validateAndFillList. Otherwise the attributes
        // requested and the filter used disagree.
        if (componentId.intValue() == 42 || componentId.intValue() == 8 || componentId.intValue() == 62 || componentId.intValue() == 72) {
            searchString = "(& " + searchStringForMemberOf + s + " )";
        } else {
            searchString = searchString + groupSearchString + ")";
            searchString = "(& " + searchString + s + " )";
        }
        return searchString;
    }

    /**
     * Directory results hold every attribute as a list, so the first element is returned. A
     * missing attribute throws, and the caller's catch handles it.
     */
    private static String getValue(Properties p, String key) {
        ArrayList list = (ArrayList) p.get(key);
        return (String) list.get(0);
    }

    /**
     * Returns the IDs of fields flagged for an immediate duplicate check that also avoid
     * duplicates in the directory or in another data source.
     */
    public static ArrayList<Long> getImmediateDupliationCheckFields(FcFormDataContainer toClientData) {

        ArrayList<Long> immediateDupliationCheckFields = new ArrayList<Long>();

        for (Long fieldId : toClientData.keySet()) {
            FcLayoutField field = (FcLayoutField) toClientData.get(fieldId);

            if ((field.getIsAvoidDuplication() || field.getIsOtherDataSourceDuplication()) && field.getIsImmdeiateDuplicationCheck()) {
                immediateDupliationCheckFields.add(fieldId);
            }

        }

        return immediateDupliationCheckFields;

    }

    /**
     * Returns a map of field ID to the duplicate result for each immediate-check field. An empty
     * string marks a bulk-layout field that was not checked. Any exception is printed and the
     * partial map is returned. templaateCategoryId must parse as a long.
     */
    public static Map getDuplicateList(FcExecuteFormBean fcExecuteFormBean, FcFormDataContainer fromClientData, Long loginId, AdventNetResourceBundle rb, String templaateCategoryId) {
        Map dupliacteList = new Hashtable();
        try {
            ArrayList<Long> imediateDupliationCheckFields = fcExecuteFormBean.getImmediateDupliationCheckFields();
            FcFormDataContainer getADData = fcExecuteFormBean.getADData();
            Long templateCategoryId = Long.parseLong(templaateCategoryId);

            // Unknown template categories fall back to "user", so the duplicate search still
            // targets a concrete object class.
            String objectClass = "";
            if ((templateCategoryId.compareTo(FcExecuteActionConstants.userCreationTemplateCategoryId) == 0) || (templateCategoryId.compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId) == 0)) {
                objectClass = "user";
            } else if ((templateCategoryId.compareTo(FcExecuteActionConstants.contactCreationTemplateCategoryId) == 0) || (templateCategoryId.compareTo(FcExecuteActionConstants.contactModificationTemplateCategoryId) == 0)) {
                objectClass = "contact";
            } else if ((templateCategoryId.compareTo(FcExecuteActionConstants.computerCreationTemplateCategoryId) == 0) || (templateCategoryId.compareTo(FcExecuteActionConstants.computerModificationTemplateCategoryId) == 0)) {
                objectClass = "computer";
            } else if ((templateCategoryId.compareTo(FcExecuteActionConstants.groupCreationTemplateCategoryId) == 0) || (templateCategoryId.compareTo(FcExecuteActionConstants.groupModificationTemplateCategoryId) == 0)) {
                objectClass = "group";
            } else if (templateCategoryId.compareTo(FcExecuteActionConstants.dlGroupCreationTemplateCategoryId) == 0) {
                objectClass = "msExchDynamicDistributionList";
            } else if((templateCategoryId.compareTo(FcExecuteActionConstants.ouCreationTemplateCategoryId) == 0) || (templateCategoryId.compareTo(FcExecuteActionConstants.ouModificationTemplateCategoryId) == 0)) {
                objectClass = "organizationalUnit";
            } else {
                objectClass = "user";
            }

            IMgmtHandler iMgmtHandler = getMgmtHandlerInstance(templateCategoryId);
            // Attribute values are refreshed on both the submitted data and the directory data
            // before they are compared, so both sides use the same attribute mapping.
            iMgmtHandler.updateFieldsAttributes(fromClientData);
            iMgmtHandler.updateFieldValuesToAttributes(fromClientData);
            iMgmtHandler.updateFieldsAttributes(getADData);
            iMgmtHandler.updateFieldValuesToAttributes(getADData);

            String domainName = fcExecuteFormBean.getDomainName();
            Properties domainDetails = ADHandler.getDomainDetails(domainName, loginId);

            String ouName = FcLayoutUtil.getOUNameFromContainer(fromClientData);
            // With existing directory data, as in a modification, only attribute values that
            // differ from the stored ones are checked. This keeps an object's own unchanged value
            // from being reported as a duplicate. Without directory data, as in a creation, every
            // non-null value is checked.
            if (getADData != null && !getADData.isEmpty()) {
                // Only values that differ from the current directory data are checked
                for (int i = 0; i < imediateDupliationCheckFields.size(); i++) {
                    Long fieldId = imediateDupliationCheckFields.get(i);
                    FcLayoutField fcLayoutField = (FcLayoutField) fromClientData.get(fieldId);
                    ArrayList<FcAttributes> fcAttributeList = fcLayoutField.getFcAttributeList();
                    FcLayoutField fcDupeLayoutField = null;
                    ArrayList<FcAttributes> fcDupeAttributeList = new ArrayList<FcAttributes>();
                    boolean isEmptyField = false;
                    if (getADData.get(imediateDupliationCheckFields.get(i)) != null) {
                        fcDupeLayoutField = (FcLayoutField) getADData.get(imediateDupliationCheckFields.get(i));
                        fcDupeAttributeList = fcDupeLayoutField.getFcAttributeList();
                    } else {
                        // A field with no directory counterpart is compared against an empty
                        // string, so any non-empty submitted value is checked.
                        isEmptyField = true;
                    }
                    for (int j = 0; j < fcAttributeList.size(); j++) {
                        FcAttributes fcAttribute = fcAttributeList.get(j);
                        Object attribValue = fcAttribute.getAttribValue();
                        Object dupeattribValue = null;
                        FcAttributes fcDupeAttribute = null;
                        if (isEmptyField) {
                            dupeattribValue = "";
                        } else {
                            // Submitted and directory attribute lists are matched by position.
                            // Both must list the same attributes in the same order.
                            fcDupeAttribute = fcDupeAttributeList.get(j);
                            dupeattribValue = fcDupeAttribute.getAttribValue();
                        }

                        String layoutTableName = fcAttribute.getBulkLayoutTableName();
                        // A null submitted value is never checked. For bulk-layout fields, such
                        // values, and unchanged ones, get an empty entry in the result.
                        if (attribValue != null && !attribValue.equals(dupeattribValue)) {
                            checkForDupliactes(fcLayoutField, fcAttribute, new Properties(), ouName, domainDetails, new ArrayList(), dupliacteList, false, rb, objectClass, loginId);
                        } else if (layoutTableName != null && !layoutTableName.equalsIgnoreCase("")) {
                            dupliacteList.put(fieldId, "");
                        }
                    }
                }

            } else {
                for (Long fieldId : imediateDupliationCheckFields) {
                    FcLayoutField fcLayoutField = (FcLayoutField) fromClientData.get(fieldId);
                    ArrayList<FcAttributes> fcAttributeList = fcLayoutField.getFcAttributeList();

                    for (FcAttributes fcAttribute : fcAttributeList) {
                        Object attribValue = fcAttribute.getAttribValue();
                        String layoutTableName = fcAttribute.getBulkLayoutTableName();

                        if (attribValue != null) {
                            checkForDupliactes(fcLayoutField, fcAttribute, new Properties(), ouName, domainDetails, null, dupliacteList, false, rb, objectClass, loginId);
                        } else if (layoutTableName != null && !layoutTableName.equalsIgnoreCase("")) {
                            dupliacteList.put(fieldId, "");
                        }
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dupliacteList;

    }

}
