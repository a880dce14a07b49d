package com.adventnet.sym.adsm.common.webclient.layout;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.iam.FcIamAppsConfiguration;
import com.adventnet.sym.adsm.common.server.layout.FcDefaultLayout;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutAuth;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutConstants;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.layout.IMgmtHandler;
import com.adventnet.sym.adsm.common.server.layout.component.FcAccountExpires;
import com.adventnet.sym.adsm.common.server.layout.component.FcMailBoxServer;
import com.adventnet.sym.adsm.common.server.layout.component.FcMailBoxStoreWithPerm;
import com.adventnet.sym.adsm.common.server.layout.component.FcNamingFormat;
import com.adventnet.sym.adsm.common.server.layout.component.IComponent;
import com.adventnet.sym.adsm.common.server.layout.dataprovider.IDataProvider;
import com.adventnet.sym.adsm.common.server.layout.rule.MgmtRule;
import com.adventnet.sym.adsm.common.server.layout.rule.MgmtRuleField;
import com.adventnet.sym.adsm.common.server.layout.rule.MgmtRuleGroup;
import com.adventnet.sym.adsm.common.server.layout.rule.MgmtRuleHandler;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGenerator;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGeneratorFactory;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.CriteriaBuilderUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static and the class holds no instance state, so callers use it without creating
 * an object.
 */
public class MgmtRuleFlow
{
    
    /**
     * Shared by the methods that log rule application; it is bound to the "FcLogger" logger in the
     * static block below.
     */
    private static java.util.logging.Logger logg;

    static {
        MgmtRuleFlow.logg = Logger.getLogger("FcLogger");
    }
    
    /**
     * Collects only the ruling (condition) fields of the rule. It adds attribDisplayText,
     * defaultComponentId and the two domain-specific keys from each field's stored details, and
     * keeps the list sorted by processingOrder by insertion. Values are not turned into display
     * text here; getCriteriaPatternValue uses this list to number the conditions. Any exception is
     * printed and the fields gathered so far are returned.
     */
    public static ArrayList<JSONObject> getConditionFieldsDetails(final MgmtRule mgmtRuleObj) {
        final ArrayList<JSONObject> fieldDetailsList = new ArrayList<JSONObject>();
        try {
            for (final MgmtRuleField mgmtRuleField : mgmtRuleObj.getMgmtRuleFieldList()) {
                if (mgmtRuleField.getIsRulingField()) {
                    final JSONObject ruleFieldObj = mgmtRuleField.serializeToJsonObject();
                    final Long fieldId = ruleFieldObj.getLong("fieldId");
                    final String fieldDetailsStr = FcLayoutViewHandler.getFieldDetails(fieldId);
                    // An empty JSON object has none of the keys read below, so the field is left
                    // out rather than making getString throw and end the whole loop.
                    if (fieldDetailsStr.equals("{}")) {
                        continue;
                    }
                    final JSONObject fieldObj = new JSONObject(fieldDetailsStr);
                    final String attribDisplayText = fieldObj.getString("attribDisplayText");
                    final Long defaultComponentId = fieldObj.getLong("defaultComponentId");
                    ruleFieldObj.put("attribDisplayText", (Object)attribDisplayText);
                    ruleFieldObj.put("defaultComponentId", (Object)defaultComponentId);
                    ruleFieldObj.put("isDomainSpecificField", fieldObj.getBoolean("isDomainSpecificField"));
                    ruleFieldObj.put("domainSpecificDataProviderClassName", (Object)fieldObj.getString("domainSpecificDataProviderClassName"));
                    final int processingOrder = ruleFieldObj.getInt("processingOrder");
                    int index = 0;
                    // keep the list ordered by processing order
                    if (fieldDetailsList.size() > 0) {
                        boolean added = false;
                        // Insertion scan: the new field goes before the first entry with a larger
                        // processingOrder. Orders 3, 1, 2 arriving in that order give [3], then
                        // [1, 3], then 2 stops at 3 and lands at index 1, giving [1, 2, 3].
                        // Because the test is strict, a field whose order equals an existing one
                        // goes after it, so equal orders keep their arrival order.
                        for (int i = 0; i < fieldDetailsList.size(); ++i) {
                            final JSONObject ruleFieldObjTemp = fieldDetailsList.get(i);
                            final int order = ruleFieldObjTemp.getInt("processingOrder");
                            if (processingOrder < order) {
                                added = true;
                                fieldDetailsList.add(i, ruleFieldObj);
                                break;
                            }
                        }
                        if (added) {
                            continue;
                        }
                        // No entry had a larger order, so the field belongs at the end.
                        fieldDetailsList.add(ruleFieldObj);
                    }
                    else {
                        fieldDetailsList.add(ruleFieldObj);
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return fieldDetailsList;
    }
    
    /**
     * Builds the condition list with display values. Each ruling field's serialized JSON is
     * overwritten with the eight keys produced by getRuleFieldJson, so "value" holds the
     * component's display string rather than the stored rule value. Unlike the one-argument
     * overload, nothing is sorted and the list follows the rule's own field order. If
     * getRuleFieldJson returns an empty object, the first get call throws, the outer catch prints
     * it, and the fields gathered before that point are returned.
     */
    public static ArrayList<JSONObject> getConditionFieldsDetails(final MgmtRule mgmtRuleObj, final AdventNetResourceBundle rb, final Long loginId, final String domainName, final Long templateCategoryId) {
        final ArrayList<JSONObject> fieldDetailsList = new ArrayList<JSONObject>();
        final String domainSpecificproviderClassName = "";
        try {
            for (final MgmtRuleField mgmtRuleField : mgmtRuleObj.getMgmtRuleFieldList()) {
                if (mgmtRuleField.getIsRulingField()) {
                    final JSONObject ruleFieldObj = mgmtRuleField.serializeToJsonObject();
                    // The last argument is the ruling flag, which is true on this path, so
                    // getRuleFieldJson takes its condition branch.
                    final JSONObject newRuleFieldObj = getRuleFieldJson(mgmtRuleField, rb, loginId, domainName, templateCategoryId, mgmtRuleField.getIsRulingField());
                    ruleFieldObj.put("fieldName", newRuleFieldObj.get("fieldName"));
                    ruleFieldObj.put("fieldId", newRuleFieldObj.get("fieldId"));
                    ruleFieldObj.put("value", newRuleFieldObj.get("value"));
                    ruleFieldObj.put("ruleFieldId", newRuleFieldObj.get("ruleFieldId"));
                    ruleFieldObj.put("defaultComponentId", newRuleFieldObj.get("defaultComponentId"));
                    ruleFieldObj.put("isDomainSpecificField", newRuleFieldObj.get("isDomainSpecificField"));
                    ruleFieldObj.put("domainSpecificDataProviderClassName", newRuleFieldObj.get("domainSpecificDataProviderClassName"));
                    ruleFieldObj.put("attribDisplayText", newRuleFieldObj.get("attribDisplayText"));
                    fieldDetailsList.add(ruleFieldObj);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return fieldDetailsList;
    }
    
    /**
     * Returns one getRuleFieldJson object per non-ruling (result) field, in the rule's order. Only
     * those eight keys are present, because the serialized rule field is not merged in as it is
     * for conditions. Passing the ruling flag, which is false here, selects the result-display
     * branch. An exception stops the loop and returns what was gathered.
     */
    public static ArrayList<JSONObject> getResultFieldsDetails(final MgmtRule mgmtRuleObj, final AdventNetResourceBundle rb, final Long loginId, final String domainName, final Long templateCategoryId) {
        final ArrayList<JSONObject> fieldDetailsList = new ArrayList<JSONObject>();
        final String domainSpecificproviderClassName = "";
        try {
            for (final MgmtRuleField mgmtRuleField : mgmtRuleObj.getMgmtRuleFieldList()) {
                if (!mgmtRuleField.getIsRulingField()) {
                    final JSONObject newRuleFieldObj = getRuleFieldJson(mgmtRuleField, rb, loginId, domainName, templateCategoryId, mgmtRuleField.getIsRulingField());
                    fieldDetailsList.add(newRuleFieldObj);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return fieldDetailsList;
    }
    
    /**
     * Renders one rule field for display. It reads the field's details, applies fixed fieldName
     * overrides for some field ids, and creates the component named by the default component's
     * DATA_PROVIDER_CLASS. It can load domain-specific defaults into that component, then fills it
     * with the rule's stored value and asks it for a display string; which method is asked depends
     * on isCondition and on the component or field id. All keys are written at the end, so any
     * exception along the way leaves the returned object empty.
     */
    public static JSONObject getRuleFieldJson(final MgmtRuleField mgmtRuleField, final AdventNetResourceBundle rb, final Long loginId, final String domainName, final Long templateCategoryId, final Boolean isCondition) {
        final JSONObject newRuleFieldObj = new JSONObject();
        try {
            final JSONObject ruleFieldObj = mgmtRuleField.serializeToJsonObject();
            final Long fieldId = mgmtRuleField.getFieldId();
            final String fieldDetailsStr = FcLayoutViewHandler.getFieldDetails(fieldId);
            final JSONObject fieldObj = new JSONObject(fieldDetailsStr);
            String fieldName = fieldObj.getString("fieldName");
            String domainSpecificproviderClassName = "";
            // Ids in O365_NAME_CONFLICT_FIELDS that are 22030 or 22730, or 22064 or 22755, get a
            // fixed resource key as fieldName. Other ids in that list keep the name from their
            // details, and attribDisplayText is not changed here.
            if (Arrays.asList(MgmtRuleHandler.O365_NAME_CONFLICT_FIELDS).contains(fieldId)) {
                if (fieldId.compareTo(22030L) == 0 || fieldId.compareTo(22730L) == 0) {
                    fieldName = "admp.admin.custom_settgs.dis_policy.o365_group_membership";
                }
                if (fieldId.compareTo(22064L) == 0 || fieldId.compareTo(22755L) == 0) {
                    fieldName = "admp.admin.custom_settgs.dis_policy.remove.o365_group_membership";
                }
            }
            final Long defaultComponentId = fieldObj.getLong("defaultComponentId");
            String attribDisplayText = fieldObj.getString("attribDisplayText");
            // Field 2038 replaces both fieldName and attribDisplayText with one combined resource
            // key, whether the field is a condition or a result.
            if (fieldId.compareTo(2038L) == 0) {
                fieldName = "admp.mgmt.user_mgmt.cre_single_user.input_mailbox_server_and_store";
                attribDisplayText = "admp.mgmt.user_mgmt.cre_single_user.input_mailbox_server_and_store";
            }
            // The component comes from the field's default component id, whose DATA_PROVIDER_CLASS
            // names the IComponent class instantiated below.
            final JSONObject componentJsonObj = FcLayoutViewHandler.getComponentDetails(defaultComponentId);
            final String providerClassName = componentJsonObj.getString("DATA_PROVIDER_CLASS");
            // Reflection needs the named class on the classpath with an accessible no-argument
            // constructor. A missing class or a failed instantiation ends up in the catch and
            // yields an empty result.
            final Class componentProviderClass = Class.forName(providerClassName);
            final IComponent iComponent = (IComponent)componentProviderClass.newInstance();
            final boolean isDomainSpecificField = fieldObj.getBoolean("isDomainSpecificField");
            // Domain-specific fields get a second class, named in the field details, whose
            // setDefaultValue loads the domain's defaults into the component. This runs before
            // fillMgmtRuleValue, so the rule value is filled into a component that already carries
            // the domain data.
            if (isDomainSpecificField) {
                domainSpecificproviderClassName = fieldObj.getString("domainSpecificDataProviderClassName");
                final Class domainSpecificDataProviderClass = Class.forName(domainSpecificproviderClassName);
                final IDataProvider iDataProvider = (IDataProvider)domainSpecificDataProviderClass.newInstance();
                iDataProvider.setDefaultValue(FcLayoutUtil.getDPValues(templateCategoryId, loginId, domainName, rb), iComponent, defaultComponentId.intValue(), domainName, rb, loginId);
            }
            // fillMgmtRuleValue loads the stored rule value from the serialized rule field into
            // the component, and the display calls below read from that component.
            iComponent.fillMgmtRuleValue(ruleFieldObj);
            String commaSeparatedValue = "";
            // Display method selection. For results, components in appendValueComponentIdsList use
            // the append form; fields 2073 and 2573 use the specific-attributes form and relabel
            // both names with the resolved account_status text; all others use the rule-result
            // form. For conditions, components 36 and 24 use the rule-condition form and all
            // others the plain form. isCondition is a Boolean, so a null argument throws on
            // unboxing and an empty object is returned.
            if (!isCondition) {
                if (FcExecuteActionConstants.appendValueComponentIdsList.contains(defaultComponentId)) {
                    commaSeparatedValue = iComponent.getRuleFieldListDisplayValueWithAppend(rb, true);
                }
                else if (fieldId != 2073L && fieldId != 2573L) {
                    commaSeparatedValue = iComponent.getRuleFieldListDisplayValueForRuleResult(rb, true);
                }
                else {
                    commaSeparatedValue = iComponent.getRuleFieldListDisplayValueWithspecificAttributes(rb, true);
                    // Unlike the overrides above, which store resource keys, these two keys
                    // receive text already resolved through rb.
                    attribDisplayText = rb.getString("admp.common.attrib_disp_name.account_status");
                    fieldName = rb.getString("admp.common.attrib_disp_name.account_status");
                }
            }
            else if (defaultComponentId.equals(36L) || defaultComponentId.equals(24L)) {
                commaSeparatedValue = iComponent.getRuleFieldListDisplayValueForRuleCondition(rb, true);
            }
            else {
                commaSeparatedValue = iComponent.getRuleFieldListDisplayValue(rb, true);
            }
            // The eight keys are written only after every step has succeeded. ruleFieldId comes
            // from the serialized rule field; the rest come from the values worked out above.
            newRuleFieldObj.put("fieldName", (Object)fieldName);
            newRuleFieldObj.put("fieldId", (Object)fieldId);
            newRuleFieldObj.put("value", (Object)commaSeparatedValue);
            newRuleFieldObj.put("ruleFieldId", ruleFieldObj.getLong("ruleFieldId"));
            newRuleFieldObj.put("defaultComponentId", (Object)defaultComponentId);
            newRuleFieldObj.put("isDomainSpecificField", isDomainSpecificField);
            newRuleFieldObj.put("domainSpecificDataProviderClassName", (Object)fieldObj.getString("domainSpecificDataProviderClassName"));
            newRuleFieldObj.put("attribDisplayText", (Object)attribDisplayText);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return newRuleFieldObj;
    }
    
    /**
     * Builds the condition expression shown for a rule. Conditions are numbered by their 1-based
     * position in the list sorted by getConditionFieldsDetails, not by their processingOrder
     * values. When the RULES_GROUPING_FLOW temp parameter is true, levels and match criteria are
     * handed to CriteriaBuilderUtil; otherwise a left-nested expression is built using the AND/OR
     * words from rb. With no condition fields, the non-grouping branch still returns "1". An
     * exception returns whatever text was built so far.
     */
    public static String getCriteriaPatternValue(final MgmtRule mgmtRuleObj, final AdventNetResourceBundle rb) {
        boolean isConditionGroupingFlow = false;
        final ArrayList<JSONObject> conditionFieldsDetails = getConditionFieldsDetails(mgmtRuleObj);
        final ArrayList<Integer> processingLevels = new ArrayList<Integer>();
        final ArrayList<String> processMatchCriteria = new ArrayList<String>();
        String criteriaString = "";
        try {
            // A missing parameter leaves grouping off, and any text other than a case-insensitive
            // "true" also parses to false.
            final String paramValue = ADSMPersUtil.getTempParameter("RULES_GROUPING_FLOW");
            if (paramValue != null) {
                isConditionGroupingFlow = Boolean.parseBoolean(paramValue);
            }
            if (isConditionGroupingFlow) {
                for (int fieldOrder = 0; fieldOrder < conditionFieldsDetails.size(); ++fieldOrder) {
                    final JSONObject conditionfieldObj = conditionFieldsDetails.get(fieldOrder);
                    processingLevels.add(conditionfieldObj.getInt("processingLevel"));
                    final String processMatchCriteriaString = conditionfieldObj.getString("processMatchCriteria");
                    processMatchCriteria.add(processMatchCriteriaString);
                }
                // In grouping mode the levels and match criteria go to CriteriaBuilderUtil in
                // sorted list order, and its output is then passed through
                // replaceHashesWithProcessingOrders.
                criteriaString = CriteriaBuilderUtil.getCriteriaString(processingLevels, processMatchCriteria);
                criteriaString = CriteriaBuilderUtil.replaceHashesWithProcessingOrders(criteriaString);
            }
            else {
                // The first condition's processMatchCriteria is never read; each later condition
                // contributes the operator that joins it to everything before it.
                criteriaString = String.valueOf(1);
                for (int fieldOrder = 1; fieldOrder < conditionFieldsDetails.size(); ++fieldOrder) {
                    final JSONObject conditionfieldObj = conditionFieldsDetails.get(fieldOrder);
                    final String processMatchCriteriaString = conditionfieldObj.getString("processMatchCriteria");
                    // Any value other than "and" (ignoring case) is rendered as OR. Three
                    // conditions with "and" on the second and "or" on the third give "( 1 AND 2 )"
                    // and then "( ( 1 AND 2 ) OR 3 )", with the words taken from rb.
                    if (processMatchCriteriaString.equalsIgnoreCase("and")) {
                        criteriaString = criteriaString + " " + rb.getString("admp.mgmt.fc_layout.component_text.and");
                    }
                    else {
                        criteriaString = criteriaString + " " + rb.getString("admp.mgmt.fc_layout.component_text.or");
                    }
                    criteriaString = criteriaString + " " + (fieldOrder + 1);
                    // Each step wraps the whole expression so far in parentheses, so operators
                    // group strictly left to right, whatever the precedence of AND over OR.
                    criteriaString = "( " + criteriaString + " )";
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return criteriaString;
    }
    
    /**
     * Builds and serializes the component for one rule field. ruleFieldDetailsObj must carry the
     * defaultComponentId, isDomainSpecificField and domainSpecificDataProviderClassName keys that
     * getConditionFieldsDetails adds. The reflection steps match getRuleFieldJson, but
     * data-provider values are fetched with an extra false argument, and the isRulingField flag is
     * added to them before setDefaultValue. If the component cannot be created, an empty object is
     * returned; a failure after creation returns the component as filled so far.
     */
    public static JSONObject getComponentDetails(final JSONObject ruleFieldDetailsObj, final String domainName, final Long loginId, final AdventNetResourceBundle rb, final Long templateCategoryId, final boolean isRulingField) {
        IComponent iComponent = null;
        try {
            final Long componentId = ruleFieldDetailsObj.getLong("defaultComponentId");
            final JSONObject componentJsonObj = FcLayoutViewHandler.getComponentDetails(componentId);
            final String providerClassName = componentJsonObj.getString("DATA_PROVIDER_CLASS");
            final Class componentProviderClass = Class.forName(providerClassName);
            iComponent = (IComponent)componentProviderClass.newInstance();
            final boolean isDomainSpecificField = ruleFieldDetailsObj.getBoolean("isDomainSpecificField");
            if (isDomainSpecificField) {
                final String domainSpecificproviderClassName = ruleFieldDetailsObj.getString("domainSpecificDataProviderClassName");
                final Class domainSpecificDataProviderClass = Class.forName(domainSpecificproviderClassName);
                final IDataProvider iDataProvider = (IDataProvider)domainSpecificDataProviderClass.newInstance();
                final Hashtable dpValues = FcLayoutUtil.getDPValues(templateCategoryId, loginId, domainName, rb, false);
                // The flag is put into the same Hashtable that setDefaultValue receives, so the
                // data provider is told whether it is filling a condition or a result.
                dpValues.put("isRulingField", isRulingField);
                iDataProvider.setDefaultValue(dpValues, iComponent, componentId.intValue(), domainName, rb, loginId);
            }
            iComponent.fillMgmtRuleValue(ruleFieldDetailsObj);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // serializeToJSONObject runs outside the try, so an exception there reaches the caller.
        return iComponent != null ? iComponent.serializeToJSONObject() : new JSONObject();
    }
    
    /**
     * Thin wrapper that returns MgmtRuleHandler's supported match criteria for the field, or an
     * empty array if that call throws.
     */
    public static JSONArray getSupportedMatchCriterias(final Long fieldId, final AdventNetResourceBundle rb) {
        final JSONArray supportedMatchCriteriasArray = new JSONArray();
        try {
            return MgmtRuleHandler.getSupportedMatchCriteriaDetails(fieldId, rb);
        }
        catch (Exception e) {
            e.printStackTrace();
            return supportedMatchCriteriasArray;
        }
    }
    
    /**
     * Decides whether one rule applies to the form data. Each ruling field present in
     * fcFormDataContainer is tested with its match criteria id and recorded with its
     * processingOrder, processMatchCriteria, processingLevel and status. Ruling fields missing
     * from the form are left out rather than counted as false. FcLayoutUtil.isConditionsSatisfied
     * then combines the statuses, in grouping mode when RULES_GROUPING_FLOW is true. An exception
     * makes the rule not apply.
     */
    public static boolean isRuleConditionsSatisfied(final ArrayList<MgmtRuleField> fieldsArrayInRule, final FcFormDataContainer fcFormDataContainer) {
        boolean returnValue = false;
        try {
            final JSONArray critFieldsStatusArray = new JSONArray();
            boolean isRulingFieldPresent = false;
            for (final MgmtRuleField mgmtRuleField : fieldsArrayInRule) {
                if (mgmtRuleField.getIsRulingField()) {
                    isRulingFieldPresent = true;
                    final Long fieldId = mgmtRuleField.getFieldId();
                    // Fields are looked up by id in the container passed in;
                    // applyMgmtRulesInLayout passes its clone here, not the live form.
                    final FcLayoutField fcLayoutField = fcFormDataContainer.get(fieldId);
                    if (fcLayoutField != null) {
                        final boolean isSatisified = fcLayoutField.isConditionSatisfied(mgmtRuleField.serializeToJsonObject(), mgmtRuleField.getMatchCriteriaId());
                        final JSONObject critFieldObj = new JSONObject();
                        critFieldObj.put("processingOrder", mgmtRuleField.getProcessingOrder());
                        critFieldObj.put("processMatchCriteria", (Object)mgmtRuleField.getProcessMatchCriteria());
                        critFieldObj.put("processingLevel", mgmtRuleField.getProcessingLevel());
                        critFieldObj.put("status", isSatisified);
                        critFieldsStatusArray.put((Object)critFieldObj);
                    }
                }
            }
            // A rule with no ruling fields at all applies unconditionally. A rule whose ruling
            // fields are all absent from the form reaches the combine step with an empty array,
            // and its outcome is whatever isConditionsSatisfied returns for that.
            if (critFieldsStatusArray.length() == 0 && !isRulingFieldPresent) {
                return true;
            }
            boolean isConditionGroupingFlow = false;
            final String paramValue = ADSMPersUtil.getTempParameter("RULES_GROUPING_FLOW");
            if (paramValue != null) {
                isConditionGroupingFlow = Boolean.parseBoolean(paramValue);
            }
            returnValue = FcLayoutUtil.isConditionsSatisfied(critFieldsStatusArray, isConditionGroupingFlow);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return returnValue;
    }
    
    /**
     * Applies every rule assigned to the layout and returns a JSON object that maps field ids to
     * serialized field JSON, for fields that changed or must be echoed back. The order matters.
     * resetFieldValues first reverts result fields to template or AD values; the client data is
     * cloned for condition checks and the management handler syncs attributes. Each rule's result
     * fields are then filled if its conditions hold, remove-type fields are subtracted from their
     * target fields, attributes are synced again and naming formats are reapplied. Any exception
     * is printed and the map built so far is returned.
     */
    public static String applyMgmtRulesInLayout(final Long layoutId, final FcFormDataContainer fromClientData, final AdventNetResourceBundle rb, final FcFormDataContainer templateData, final FcFormDataContainer userData, final FcFormDataContainer adData) {
        final Map m = new Hashtable();
        Hashtable<Long, ArrayList<MgmtRuleField>> ruleVsFields = new Hashtable<Long, ArrayList<MgmtRuleField>>();
        try {
            final Long[] assignedRulesIds = MgmtRuleHandler.getAssignedRuleIds(layoutId);
            // Only a null id array exits here, returning "{}". An empty array continues, and can
            // still produce naming-format entries.
            if (assignedRulesIds == null) {
                final JSONObject jsonObject = new JSONObject(m);
                MgmtRuleFlow.logg.log(Level.INFO, "No Rules are configured in LayoutID : " + layoutId);
                return jsonObject.toString();
            }
            ruleVsFields = ((assignedRulesIds == null || assignedRulesIds.length == 0) ? new Hashtable<Long, ArrayList<MgmtRuleField>>() : MgmtRuleHandler.getFieldsDetailsInRule(assignedRulesIds, rb, true));
            final Long templateCategoryId = FcLayoutViewHandler.getTemplateCategoryId(layoutId);
            // compareTo on Long compares by value. isModification is passed on to hasEmptyValue
            // inside resetFieldValues.
            final boolean isModification = templateCategoryId.compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId) == 0;
            final Hashtable removeFieldsHash = FcLayoutViewHandler.getRemoveFieldsHash();
            // The reset writes its entries into m before any rule runs. A rule that still applies
            // overwrites the reset entry for the same field id, while a field whose rule no longer
            // applies keeps the reverted value.
            resetFieldValues(m, ruleVsFields, templateCategoryId, fromClientData, rb, templateData, userData, adData, isModification);
            // Conditions below are checked against this clone, taken after the reset but before
            // the handler updates and the rule results are written to fromClientData.
            final FcFormDataContainer actulalFromClientData = fromClientData.clone();
            // The handler is chosen by template category, and its two update calls run on the
            // reset values before any rule result is applied.
            final IMgmtHandler iMgmtHandler = FcExecuteFormFlow.getMgmtHandlerInstance(templateCategoryId);
            iMgmtHandler.updateFieldsAttributes(fromClientData);
            iMgmtHandler.updateFieldValuesToAttributes(fromClientData);
            // Naming-format fields are collected before the rules run, and are reformatted at the
            // end with the values the rules produced.
            final ArrayList<Long> namingFormatField = FcExecuteFormFlow.getNamingFormatFields(fromClientData);
            boolean isRuleApplied = false;
            if (assignedRulesIds != null) {
                for (final Long ruleId : assignedRulesIds) {
                    // Uses the bulk-loaded map, and fetches one rule's fields on their own only
                    // when the map has no entry for that rule.
                    final ArrayList<MgmtRuleField> fieldsArrayInRule = ruleVsFields.containsKey(ruleId) ? ruleVsFields.get(ruleId) : MgmtRuleHandler.getFieldsDetailsInRule(ruleId, rb);
                    final boolean canApplyRule = isRuleConditionsSatisfied(fieldsArrayInRule, actulalFromClientData);
                    MgmtRuleFlow.logg.log(Level.INFO, "RuleId : " + ruleId + "... can Apply the Rule : " + canApplyRule);
                    if (canApplyRule) {
                        // The rule name is looked up only for logging.
                        final String ruleName = MgmtRuleHandler.getRuleNameFromId(ruleId);
                        MgmtRuleFlow.logg.log(Level.INFO, "Rule Name to be applied : " + ruleName);
                    }
                    // Result fields are visited even when the rule does not apply, because
                    // user-supplied values and mailbox store values are echoed into m regardless
                    // of canApplyRule.
                    for (final MgmtRuleField mgmtRuleField : fieldsArrayInRule) {
                        if (!mgmtRuleField.getIsRulingField()) {
                            final Long fieldId = mgmtRuleField.getFieldId();
                            FcLayoutField fcLayoutField = fromClientData.get(fieldId);
                            if (fcLayoutField != null) {
                                boolean isUserData = false;
                                // A field with component id 43 is cast to FcMailBoxServer. If the
                                // form also has the creation mailbox store field and the user
                                // supplied that store, the store component is refilled from the
                                // server component and recorded. isUserData then makes the rule
                                // skip this server field.
                                if (fcLayoutField.getComponentId() == 43) {
                                    final FcLayoutField mailboxStoreField = fromClientData.get(FcExecuteActionConstants.CREATION_MAILBOX_STORE_FIELD_ID);
                                    if (mailboxStoreField != null && userData.containsKey(FcExecuteActionConstants.CREATION_MAILBOX_STORE_FIELD_ID)) {
                                        final FcMailBoxServer mailboxServerComponent = (FcMailBoxServer)fcLayoutField.getIComponent();
                                        final FcMailBoxStoreWithPerm mailboxStoreComponent = (FcMailBoxStoreWithPerm)mailboxStoreField.getIComponent();
                                        mailboxServerComponent.getFcMailBoxStore();
                                        mailboxServerComponent.fillMailboxStoreValues(mailboxStoreComponent);
                                        m.put(mailboxStoreField.getFieldId(), mailboxStoreField.serializeToJsonObject().toString());
                                        isUserData = true;
                                    }
                                }
                                // Rule results are written only into fields the user did not
                                // supply. A field the user did supply, or a server field marked by
                                // isUserData, goes to the else branch and is echoed unchanged.
                                if (!userData.containsKey(fieldId) && !isUserData) {
                                    if (canApplyRule) {
                                        // FcNamingFormat's two static tables are filled on first
                                        // use by a field with component id 24 or 9, and later
                                        // calls reuse them, so this fill runs only while either
                                        // table is still null.
                                        if ((fcLayoutField.getComponentId() == 24 || fcLayoutField.getComponentId() == 9) && (FcNamingFormat.formatIdVsValue == null || FcNamingFormat.formatIdVsName == null)) {
                                            FcNamingFormat.formatIdVsValue = new Hashtable();
                                            FcNamingFormat.formatIdVsName = new Hashtable();
                                            FcFormatClientUtil.getFormatIdVsNameAndValues(rb, FcNamingFormat.formatIdVsName, FcNamingFormat.formatIdVsValue);
                                        }
                                        // The rule value is loaded into the live field's
                                        // component, and isRuleApplied makes the second attribute
                                        // sync run further down.
                                        fcLayoutField.getIComponent().fillMgmtRuleValue(mgmtRuleField.serializeToJsonObject());
                                        isRuleApplied = true;
                                        // For a component-43 field, the same rule value is also
                                        // filled into the creation mailbox store field, which is
                                        // recorded and marked as template data alongside it.
                                        if (fcLayoutField.getComponentId() == 43) {
                                            final FcLayoutField mailboxStoreField = fromClientData.get(FcExecuteActionConstants.CREATION_MAILBOX_STORE_FIELD_ID);
                                            if (mailboxStoreField != null) {
                                                mailboxStoreField.getIComponent().fillMgmtRuleValue(mgmtRuleField.serializeToJsonObject());
                                                m.put(mailboxStoreField.getFieldId(), mailboxStoreField.serializeToJsonObject().toString());
                                                mailboxStoreField.setIsTemplateData(true);
                                            }
                                        }
                                        // A field with component id 20 is cast to FcAccountExpires
                                        // and asked to convert its rule values for execution
                                        // before it is serialized into m.
                                        if (fcLayoutField.getComponentId() == 20) {
                                            final FcAccountExpires accountExpiresComponent = (FcAccountExpires)fcLayoutField.getIComponent();
                                            accountExpiresComponent.updateRuleValuesForExecution();
                                        }
                                        // The field is marked as template data and then serialized
                                        // into m, replacing any reset entry under its id.
                                        fcLayoutField.setIsTemplateData(true);
                                        m.put(fcLayoutField.getFieldId(), fcLayoutField.serializeToJsonObject().toString());
                                    }
                                }
                                else {
                                    // Echoing the user's own value keeps it in the response, since
                                    // resetFieldValues skipped fields present in userData.
                                    m.put(fcLayoutField.getFieldId(), fcLayoutField.serializeToJsonObject().toString());
                                }
                            }
                            else if (removeFieldsHash.containsKey(fieldId)) {
                                final Properties removeFieldProps = (Properties)removeFieldsHash.get(fieldId);
                                final Long componentId = (Long)removeFieldProps.get("COMPONENT_ID");
                                final Long correspondingFieldId = (Long)removeFieldProps.get("FIELD_ID");
                                if (fromClientData.containsKey(correspondingFieldId)) {
                                    // If the user supplied the target field, the target is echoed
                                    // unchanged under its own id, and this branch writes nothing
                                    // under the remove field id.
                                    if (userData.containsKey(correspondingFieldId)) {
                                        fcLayoutField = fromClientData.get(correspondingFieldId);
                                        m.put(fcLayoutField.getFieldId(), fcLayoutField.serializeToJsonObject().toString());
                                    }
                                    else if (canApplyRule) {
                                        final Class dataProviderClass = Class.forName(FcDefaultLayout.getInstance().getDataProviderClass(componentId));
                                        final IComponent removeFieldComponent = (IComponent)dataProviderClass.newInstance();
                                        // Remove values accumulate across rules under the remove
                                        // field's id. A second applying rule starts from the first
                                        // rule's serialized values in m, then fills its own rule
                                        // value into that component before writing it back.
                                        if (m.containsKey(fieldId)) {
                                            final JSONObject fieldJSON = new JSONObject((String)m.get(fieldId));
                                            removeFieldComponent.init(fieldJSON);
                                        }
                                        removeFieldComponent.fillMgmtRuleValue(mgmtRuleField.serializeToJsonObject());
                                        // The entry is stored under the remove field id, not the
                                        // target id; the removal pass below converts it.
                                        m.put(fieldId, removeFieldComponent.serializeToJSONObject().toString());
                                    }
                                }
                            }
                        }
                    }
                }
                // Second pass over all remove fields. Each remove entry left in m is rebuilt as a
                // component, its values are removed from the target field's component, the remove
                // entry is deleted from m, and the target field is written in its place, so the
                // response carries only the target fields.
                final Set<Long> hashKeys = removeFieldsHash.keySet();
                for (final Long removeFieldId : hashKeys) {
                    if (m.containsKey(removeFieldId)) {
                        final Properties removeFieldProps = (Properties)removeFieldsHash.get(removeFieldId);
                        final Long componentId = (Long)removeFieldProps.get("COMPONENT_ID");
                        final Long correspondingFieldId = (Long)removeFieldProps.get("FIELD_ID");
                        final Class dataProviderClass = Class.forName(FcDefaultLayout.getInstance().getDataProviderClass(componentId));
                        final IComponent removeFieldComponent = (IComponent)dataProviderClass.newInstance();
                        // The component is rebuilt from its JSON string because m holds serialized
                        // strings, not components.
                        removeFieldComponent.init(new JSONObject((String)m.get(removeFieldId)));
                        // Entries under a remove field id are written above only after checking
                        // that fromClientData holds the target field.
                        final FcLayoutField fcLayoutField = fromClientData.get(correspondingFieldId);
                        final IComponent iComponent = fcLayoutField.getIComponent();
                        iComponent.removeValues(removeFieldComponent);
                        m.remove(removeFieldId);
                        m.put(fcLayoutField.getFieldId(), fcLayoutField.serializeToJsonObject().toString());
                    }
                }
                // The second attribute sync runs only when some rule wrote a value, so the naming
                // formats below read the rule results.
                if (isRuleApplied) {
                    iMgmtHandler.updateFieldValuesToAttributes(fromClientData);
                }
                // Naming formats are applied only when the form has naming-format fields and the
                // handler yields a non-empty map from LDAP name to value.
                if (namingFormatField != null && !namingFormatField.isEmpty()) {
                    final Properties ldapVsValueProps = iMgmtHandler.getLdapVsValues(fromClientData, new Properties());
                    if (ldapVsValueProps != null && !ldapVsValueProps.isEmpty()) {
                        applyNamingFormatForAllFields(m, ldapVsValueProps, fromClientData, userData, namingFormatField);
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // m's keys are Long field ids and its values are JSON strings, so each field appears in
        // the returned text as a string value under its id.
        final JSONObject jsonObject = new JSONObject(m);
        MgmtRuleFlow.logg.log(Level.INFO, "After applying Mgmt Rule -- Json string: " + jsonObject.toString());
        return jsonObject.toString();
    }
    
    /**
     * Runs the naming format over all the given fields, then records each one's new serialized
     * JSON in m, replacing earlier entries for the same ids.
     */
    private static void applyNamingFormatForAllFields(final Map m, final Properties ldapVsValueProps, final FcFormDataContainer fromClientData, final FcFormDataContainer userData, final ArrayList<Long> namingFormatFields) {
        FcExecuteFormFlow.applyNamingFormat(ldapVsValueProps, namingFormatFields, fromClientData, userData);
        for (final Long fieldId : namingFormatFields) {
            final FcLayoutField fcLayoutField = fromClientData.get(fieldId);
            m.put(fieldId, fcLayoutField.serializeToJsonObject().toString());
        }
    }
    
    /**
     * Reverts the result fields of every assigned rule, whether or not that rule applies now, so a
     * value left by a rule that no longer holds is replaced by template or AD data before the
     * rules are reapplied. A remove field is reset through its target field, each target is reset
     * at most once, and fields the user supplied are left alone. Each reverted field is serialized
     * into m, and its action id is put back after the init calls, so it ends with the value it had
     * on entry.
     */
    private static void resetFieldValues(final Map m, final Hashtable<Long, ArrayList<MgmtRuleField>> ruleVsFields, final Long templateCategoryId, final FcFormDataContainer fromClientData, final AdventNetResourceBundle rb, final FcFormDataContainer templateData, final FcFormDataContainer userData, final FcFormDataContainer adData, final Boolean isModification) {
        final ArrayList<Long> revertedFields = new ArrayList<Long>();
        final Hashtable removeFieldsHash = FcLayoutViewHandler.getRemoveFieldsHash();
        // Hashtable key order is unspecified, so when two rules share a result field, whichever
        // reaches it first does the reset, using its own rule field in the naming-format branch.
        for (final Long ruleId : ruleVsFields.keySet()) {
            final ArrayList<MgmtRuleField> fieldsArrayInRule = ruleVsFields.get(ruleId);
            for (final MgmtRuleField mgmtRuleField : fieldsArrayInRule) {
                if (!mgmtRuleField.getIsRulingField()) {
                    Long fieldId = mgmtRuleField.getFieldId();
                    // a remove field is reset through the field it removes values from
                    if (removeFieldsHash.containsKey(fieldId)) {
                        final Properties removeFieldProps = (Properties)removeFieldsHash.get(fieldId);
                        fieldId = (Long)removeFieldProps.get("FIELD_ID");
                    }
                    // Skips a field already reverted for another rule, and any field the user
                    // supplied.
                    if (revertedFields.contains(fieldId) || userData.containsKey(fieldId)) {
                        continue;
                    }
                    final FcLayoutField fcLayoutField = fromClientData.get(fieldId);
                    if (fcLayoutField == null) {
                        continue;
                    }
                    // The action id is saved before any init call and restored on every path
                    // below, including the early continue.
                    final Long fieldActionId = fcLayoutField.getActionId();
                    final FcLayoutField templateField = templateData.get(fieldId);
                    final FcLayoutField adField = adData.get(fieldId);
                    // A field that already has an entry in m is not reset again; only its action
                    // id is restored.
                    if (m.get(fcLayoutField.getFieldId()) != null) {
                        fcLayoutField.setActionId(fieldActionId);
                        continue;
                    }
                    // Applies to components other than 9, 24 and 25. AD data is used when the
                    // template value counts as empty, the template does not clear existing AD
                    // data, and AD data exists. Otherwise a present template value is used, merged
                    // with AD values for components 62, 72 and 73 when AD data exists. With no
                    // template field, nothing is written and the field is not marked as reverted,
                    // so a later rule listing the same field tries again.
                    if (fcLayoutField.getComponentId() != 9 && fcLayoutField.getComponentId() != 24 && fcLayoutField.getComponentId() != 25) {
                        if (templateField != null && templateField.getIComponent().hasEmptyValue(isModification) && !templateField.getIComponent().clearExistingADData() && adField != null) {
                            // init loads the AD field's serialized JSON into the form field, and
                            // the result is recorded in m.
                            fcLayoutField.init(adField.serializeToJsonObject());
                            m.put(fcLayoutField.getFieldId(), fcLayoutField.serializeToJsonObject().toString());
                        }
                        else if (templateField != null) {
                            if (adField != null && (fcLayoutField.getComponentId() == 62 || fcLayoutField.getComponentId() == 72 || fcLayoutField.getComponentId() == 73)) {
                                fcLayoutField.init(templateField.serializeToJsonObject());
                                fcLayoutField.getIComponent().mergeADValues(adField);
                                m.put(fcLayoutField.getFieldId(), fcLayoutField.serializeToJsonObject().toString());
                            }
                            else {
                                fcLayoutField.init(templateField.serializeToJsonObject());
                                m.put(fcLayoutField.getFieldId(), fcLayoutField.serializeToJsonObject().toString());
                            }
                        }
                    }
                    else {
                        // Components 9, 24 and 25 take AD data when the template value is empty
                        // and AD data exists, take the template value otherwise, and keep their
                        // current value when there is no template field.
                        if (templateField != null) {
                            if (templateField.getIComponent().hasEmptyValue(isModification) && adField != null) {
                                fcLayoutField.init(adField.serializeToJsonObject());
                            }
                            else {
                                fcLayoutField.init(templateField.serializeToJsonObject());
                            }
                        }
                        // These three components are cast to FcNamingFormat, so they must be
                        // naming-format components. The rule's value is filled into a clone of the
                        // field, and the clone's formatted value is compared with the current one.
                        final FcNamingFormat currField = (FcNamingFormat)fcLayoutField.getIComponent();
                        final String currVal = currField.getFormattedValue();
                        final FcLayoutField cloneField = fcLayoutField.clone();
                        cloneField.getIComponent().fillMgmtRuleValue(mgmtRuleField.serializeToJsonObject());
                        final FcNamingFormat mgmtField = (FcNamingFormat)cloneField.getIComponent();
                        final String ruleValue = mgmtField.getFormattedValue();
                        // reapply the naming format only when the value is still the rule's own or empty
                        if (currVal.equals(ruleValue) || currVal.isEmpty()) {
                            // Attributes are synced from the form before the handler builds the
                            // map from LDAP name to value, and the naming format is then applied
                            // to this one field only.
                            final IMgmtHandler iMgmtHandler = FcExecuteFormFlow.getMgmtHandlerInstance(templateCategoryId);
                            iMgmtHandler.updateFieldsAttributes(fromClientData);
                            iMgmtHandler.updateFieldValuesToAttributes(fromClientData);
                            final Properties prop = new Properties();
                            final Properties ldapVsValueProps = iMgmtHandler.getLdapVsValues(fromClientData, prop);
                            final ArrayList<Long> namingFormatField = new ArrayList<Long>();
                            namingFormatField.add(fieldId);
                            FcExecuteFormFlow.applyNamingFormat(ldapVsValueProps, namingFormatField, fromClientData, userData);
                        }
                        // Naming-format fields are written to m even when no template or AD value
                        // was found, so in this branch they are always marked as reverted.
                        m.put(fcLayoutField.getFieldId(), fcLayoutField.serializeToJsonObject().toString());
                    }
                    if (m.containsKey(fcLayoutField.getFieldId())) {
                        revertedFields.add(fieldId);
                    }
                    // Restored on every path that reaches here, so the field keeps the action id
                    // it had before the reset.
                    fcLayoutField.setActionId(fieldActionId);
                }
            }
        }
    }
    
    /**
     * Removes every field whose stored details mark it as domain-specific from each rule in the
     * group, editing the rules' field lists in place. Stepping the index back after a removal
     * makes the loop examine the element that shifted into the freed slot. For [a, b, c] with a
     * and b domain-specific, a is removed at 0, i returns to 0, b is removed, and c is kept. An
     * exception prints a message and leaves the lists partly pruned.
     */
    public static void setDomainSpecificFieldValues(final MgmtRuleGroup mgmtRuleGroup, final String oldDomainName, final String domainName, final AdventNetResourceBundle rb, final Long loginId) {
        try {
            final ArrayList<MgmtRule> mgmtRuleList = mgmtRuleGroup.getMgmtRuleList();
            for (final MgmtRule mgmtRule : mgmtRuleList) {
                final ArrayList<MgmtRuleField> mgmtRuleFieldList = mgmtRule.getMgmtRuleFieldList();
                for (int i = 0; i < mgmtRuleFieldList.size(); ++i) {
                    final MgmtRuleField mgmtRuleField = mgmtRuleFieldList.get(i);
                    final Long fieldId = mgmtRuleField.getFieldId();
                    final String fieldDetailsStr = FcLayoutViewHandler.getFieldDetails(fieldId);
                    final JSONObject fieldObj = new JSONObject(fieldDetailsStr);
                    final boolean isDomainSpecificField = fieldObj.getBoolean("isDomainSpecificField");
                    if (isDomainSpecificField) {
                        mgmtRuleFieldList.remove(i);
                        --i;
                    }
                }
            }
        }
        catch (Exception e) {
            System.out.println("Error occurred while setting Domain Specific Values");
            e.printStackTrace();
        }
    }
    
    /**
     * Validates imported rule rows and resolves group and team ids for them. A format problem in a
     * row throws an Exception carrying a localized message with the row number. A failed
     * authorization or existence check returns null after fillRulesImportErrorMessage has stored
     * the message in the request. On success, the result holds teamValDetails and o365GroupvsIds,
     * the latter holding the ids for both add and remove group rows. rowCount starts at 1 and is
     * increased before each row, so the first value row is reported as row 2.
     */
    public static Hashtable<String, Hashtable> getValueDetailsAndValidateImportVals(final HttpServletRequest request, final Vector headerVector, final ArrayList<Vector> list, final Hashtable supportedHashTables, final Long templateCategoryId, final AdventNetResourceBundle rb) throws Exception {
        final ArrayList<Vector> memberOfList = new ArrayList<Vector>();
        final ArrayList<Vector> memberList = new ArrayList<Vector>();
        final ArrayList<Vector> managedByList = new ArrayList<Vector>();
        final ArrayList<Vector> OUNameList = new ArrayList<Vector>();
        final ArrayList<Vector> removeMemberOfList = new ArrayList<Vector>();
        final ArrayList<Vector> managerList = new ArrayList<Vector>();
        final ArrayList<Vector> authOrigList = new ArrayList<Vector>();
        final ArrayList<Vector> unauthOrigList = new ArrayList<Vector>();
        final ArrayList<Vector> altRecipientList = new ArrayList<Vector>();
        final ArrayList<Vector> publicDelegatesList = new ArrayList<Vector>();
        final ArrayList<Vector> sendAsList = new ArrayList<Vector>();
        final ArrayList<Vector> teamsAndChannelList = new ArrayList<Vector>();
        final ArrayList<Vector> o365MemberofList = new ArrayList<Vector>();
        final ArrayList<Vector> o365RemoveMemberofList = new ArrayList<Vector>();
        final ArrayList<Vector> gappsGroupEmailList = new ArrayList<Vector>();
        final ArrayList<Vector> removeGappsGroupEmailList = new ArrayList<Vector>();
        final Hashtable valueDetails = new Hashtable();
        final Hashtable userList = new Hashtable();
        int rowCount = 1;
        // These indexes stay -1 when their header is absent, and reading a row at -1 then throws
        // ArrayIndexOutOfBoundsException from Vector.get.
        int ldapNameIndex = -1;
        int valueIndex = -1;
        int isConditionIndex = -1;
        boolean hasAppendHeader = false;
        // The session must hold ADMP_SESSION_LOGIN_ID, and the request a form bean whose domain
        // name scopes all the lookups below.
        final HttpSession session = request.getSession();
        final Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
        final FcExecuteFormBean fcExecuteFormBean = ClientUtil.getBeanFromRequest(request);
        final String domainName = fcExecuteFormBean.getDomainName();
        // Headers match case-insensitively, and a repeated header keeps its last position;
        // appendValue is only noted as present.
        for (int i = 0; i < headerVector.size(); ++i) {
            final String header = (String)headerVector.get(i);
            if (header.equalsIgnoreCase("ldapName")) {
                ldapNameIndex = i;
            }
            if (header.equalsIgnoreCase("isCondition")) {
                isConditionIndex = i;
            }
            if (header.equalsIgnoreCase("appendValue")) {
                hasAppendHeader = true;
            }
            if (header.equalsIgnoreCase("value")) {
                valueIndex = i;
            }
        }
        // supportedHashTables must hold these five tables: for conditions and for results, one map
        // from lowercase LDAP name to field id and one from field id to component id, plus a map
        // from field id to IAM app id.
        final Hashtable CondFieldvsComp = (Hashtable)supportedHashTables.get("CondFieldvsComp");
        final Hashtable CondLdapvsField = (Hashtable)supportedHashTables.get("CondLdapvsField");
        final Hashtable ResultFieldvsComp = (Hashtable)supportedHashTables.get("ResultFieldvsComp");
        final Hashtable ResultLdapvsField = (Hashtable)supportedHashTables.get("ResultLdapvsField");
        final Hashtable fieldVsIamappId = (Hashtable)supportedHashTables.get("fieldVsIamappId");
        for (final Vector valuesVector : list) {
            ++rowCount;
            // isCondition must be "true" or "false" in any case after trimming; anything else,
            // including an empty value, stops the import.
            final String isConditionString = ((String)valuesVector.get(isConditionIndex)).trim();
            if (!isConditionString.equalsIgnoreCase("true") && !isConditionString.equalsIgnoreCase("false")) {
                throw new Exception(MessageFormat.format(rb.getString("admp.mgmt.mgmt_rule_error.is_condition"), new Object[] { "isCondition", rowCount }));
            }
            final boolean isCondition = Boolean.parseBoolean((String)valuesVector.get(isConditionIndex));
            // Per-column checks on each row. ruleName must be non-empty and at most 250
            // characters. For result rows, matchCriteriaId and processMatchCriteria must be empty
            // or "-". For condition rows, matchCriteriaId must be an integer from 1 to 13 and
            // processMatchCriteria "and" or "or". appendValue must be true, false or empty.
            // processingLevel must be exactly "1" or "2", so an empty level fails when that column
            // exists.
            for (int i = 0; i < headerVector.size(); ++i) {
                final String header = ((String)headerVector.get(i)).trim();
                final String value = ((String)valuesVector.get(i)).trim();
                if (header.equalsIgnoreCase("ruleName") && value.equals("")) {
                    throw new Exception(MessageFormat.format(rb.getString("admp.mgmt.mgmt_rule_error.header_empty"), new Object[] { header, rowCount }));
                }
                if (header.equalsIgnoreCase("ruleName") && value.trim().length() > 250) {
                    throw new Exception(MessageFormat.format(rb.getString("admp.mgmt.mgmt_rule_error.maxlength"), new Object[] { header, rowCount }));
                }
                if (header.equalsIgnoreCase("matchCriteriaId")) {
                    try {
                        if (!isCondition) {
                            if (!value.equalsIgnoreCase("") && !value.equalsIgnoreCase("-")) {
                                throw new Exception(MessageFormat.format(rb.getString("admp.mgmt.mgmt_rule_error.matchCriteriaAndProcessMatchCriteria_result_error"), new Object[] { header, rowCount }));
                            }
                        }
                        else if (Integer.parseInt(value) > 13 || Integer.parseInt(value) < 1) {
                            throw new Exception(MessageFormat.format(rb.getString("admp.mgmt.mgmt_rule_error.matchcriteria_condition"), new Object[] { header, rowCount }));
                        }
                    }
                    catch (final NumberFormatException ne) {
                        // A non-numeric condition match criteria gets the same message as an
                        // out-of-range one. The result-row exception thrown inside the try is not
                        // a NumberFormatException, so it passes through unchanged.
                        throw new Exception(MessageFormat.format(rb.getString("admp.mgmt.mgmt_rule_error.matchcriteria_condition"), new Object[] { header, rowCount }));
                    }
                }
                if (header.equalsIgnoreCase("processMatchCriteria")) {
                    if (!isCondition) {
                        if (!value.equalsIgnoreCase("") && !value.equalsIgnoreCase("-")) {
                            throw new Exception(MessageFormat.format(rb.getString("admp.mgmt.mgmt_rule_error.matchCriteriaAndProcessMatchCriteria_result_error"), new Object[] { header, rowCount }));
                        }
                    }
                    else if (!value.equalsIgnoreCase("or") && !value.equalsIgnoreCase("and")) {
                        throw new Exception(MessageFormat.format(rb.getString("admp.mgmt.mgmt_rule_error.processMatchCriteria_condition"), new Object[] { header, rowCount }));
                    }
                }
                if (header.equalsIgnoreCase("appendValue") && !value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false") && !value.trim().equals("")) {
                    throw new Exception(MessageFormat.format(rb.getString("admp.mgmt.mgmt_rule_error.is_condition"), new Object[] { header, rowCount }));
                }
                if (header.equalsIgnoreCase("processingLevel") && !value.equalsIgnoreCase("1") && !value.equalsIgnoreCase("2")) {
                    throw new Exception(MessageFormat.format(rb.getString("admp.mgmt.mgmt_rule_error.is_condition"), new Object[] { header, rowCount }));
                }
            }
            // Three LDAP names are renamed before lookup, matched ignoring case: useraccountstatus
            // to pwdLastSet, groupscope to groupType, and homeMDB to msExchHomeServerName. The
            // renamed value is also what later checks and error messages use.
            String ldapName = (String)valuesVector.get(ldapNameIndex);
            final String ldapValue = (String)valuesVector.get(valueIndex);
            Long fieldId = null;
            Long defCompId = null;
            if (ldapName.equalsIgnoreCase("useraccountstatus")) {
                ldapName = "pwdLastSet";
            }
            if (ldapName.equalsIgnoreCase("groupscope")) {
                ldapName = "groupType";
            }
            if (ldapName.equalsIgnoreCase("homeMDB")) {
                ldapName = "msExchHomeServerName";
            }
            // Whether the two IAM apps are configured for the selected domain is looked up for
            // every row.
            final Boolean isO365Configured = FcIamAppsConfiguration.getInstance().isConfiguredIamApps(Integer.valueOf(FcLayoutConstants.OFFICE_365_APPID.intValue()), domainName);
            final Boolean isGappsConfigured = FcIamAppsConfiguration.getInstance().isConfiguredIamApps(Integer.valueOf(FcLayoutConstants.GOOGLE_APPS_APPID.intValue()), domainName);
            // Condition rows look up the field in the condition tables and result rows in the
            // result tables; a name or field with no entry stops the import with the matching
            // message.
            if (isCondition) {
                // The lookup key is the lowercased name, so the tables must be keyed by lowercase
                // LDAP names.
                fieldId = (Long)CondLdapvsField.get(ldapName.toLowerCase());
                if (fieldId == null) {
                    throw new Exception(MessageFormat.format(rb.getString("admp.mgmt.mgmt_rule_error.ldapname_notsupported_condition"), new Object[] { ldapName, rowCount }));
                }
                defCompId = (Long)CondFieldvsComp.get(fieldId);
                if (defCompId == null) {
                    throw new Exception(MessageFormat.format(rb.getString("admp.mgmt.mgmt_rule_error.ldapname_notsupported_condition"), new Object[] { ldapName, rowCount }));
                }
                // For template category 6, removememberof is not accepted as a condition.
                if (templateCategoryId == 6L && ldapName.equalsIgnoreCase("removememberof")) {
                    throw new Exception(MessageFormat.format(rb.getString("admp.mgmt.mgmt_rule_error.ldapname_notsupported_condition"), new Object[] { ldapName, rowCount }));
                }
            }
            else {
                fieldId = (Long)ResultLdapvsField.get(ldapName.toLowerCase());
                if (fieldId == null) {
                    throw new Exception(MessageFormat.format(rb.getString("admp.mgmt.mgmt_rule_error.ldapname_notsupported_result"), new Object[] { ldapName, rowCount }));
                }
                defCompId = (Long)ResultFieldvsComp.get(fieldId);
                if (defCompId == null) {
                    throw new Exception(MessageFormat.format(rb.getString("admp.mgmt.mgmt_rule_error.ldapname_notsupported_result"), new Object[] { ldapName, rowCount }));
                }
                // Result rows for any of the five membership components need an appendValue column
                // in the header.
                if ((defCompId.equals(FcExecuteActionConstants.MEMBEROF_COMPONENT_ID) || defCompId.equals(FcExecuteActionConstants.MEMBEROFWITHPG_COMPONENT_ID) || defCompId.equals(FcExecuteActionConstants.CONFIG_MEMBEROF_COMPONENT_ID) || defCompId.equals(FcExecuteActionConstants.CONFIG_MEMBEROFWITHPG_COMPONENT_ID) || defCompId.equals(FcExecuteActionConstants.O365_MEMBEROF_COMPONENT_ID)) && !hasAppendHeader) {
                    throw new Exception(MessageFormat.format(rb.getString("admp.mgmt.mgmt_rule_error.appendValue_error"), new Object[] { rowCount }));
                }
            }
            // Every supported field id needs an entry in fieldVsIamappId, since a missing entry
            // throws NullPointerException when unboxed. Fields bound to an IAM app that is not
            // configured for the domain are rejected.
            if ((((Integer)fieldVsIamappId.get(fieldId)).intValue() == FcLayoutConstants.OFFICE_365_APPID.intValue() && !isO365Configured) || (((Integer)fieldVsIamappId.get(fieldId)).intValue() == FcLayoutConstants.GOOGLE_APPS_APPID.intValue() && !isGappsConfigured)) {
                throw new Exception(MessageFormat.format(rb.getString("admp.mgmt.mgmt_rule_error.field_not_configured"), new Object[] { ldapName, domainName, rowCount }));
            }
            // primaryGroupID is rejected for both condition rows and result rows.
            if (ldapName.equalsIgnoreCase("primaryGroupID")) {
                throw new Exception(MessageFormat.format(rb.getString("admp.mgmt.mgmt_rule_error.primarygroupID_error"), new Object[] { rowCount }));
            }
            if (ldapName.equalsIgnoreCase("memberOf")) {
                final String[] multiValuesArray = FcLayoutUtil.getMultiValuesFromCSV(ldapValue);
                // only the first group DN is checked against the selected domain
                for (String groupDN : multiValuesArray) {
                    // Surrounding double quotes are stripped, so "\"CN=G1,DC=x,DC=y\"" becomes
                    // CN=G1,DC=x,DC=y before its domain is read. Tokens equal to true or false are
                    // skipped, and a DN whose domain cannot be read passes.
                    groupDN = groupDN.replaceAll("(^\"+)|(\"+$)", "");
                    if (groupDN.equalsIgnoreCase("true") || groupDN.equalsIgnoreCase("false")) {
                        continue;
                    }
                    final String groupDomain = DomainUtil.getDomainNamefromDN(groupDN);
                    if (groupDomain != null && !groupDomain.equalsIgnoreCase(domainName)) {
                        throw new Exception(MessageFormat.format(rb.getString("admp.mgmt.template.rules.import.memberof_validation.error"), new Object[] { domainName, rowCount }));
                    }
                    break;
                }
                // The whole value, not just the checked DN, is queued with its row number for the
                // authorization and existence checks.
                memberOfList.add(getVectoredValueForValidation(ldapValue, rowCount));
            }
            else if (ldapName.equalsIgnoreCase("removeMemberOf")) {
                // A removeMemberOf value of exactly "true" (ignoring case) is not queued for
                // validation, and continue moves on to the next row.
                if (ldapValue.equalsIgnoreCase("true")) {
                    continue;
                }
                removeMemberOfList.add(getVectoredValueForValidation(ldapValue, rowCount));
            }
            else if (ldapName.equalsIgnoreCase("GroupMemberObjectId")) {
                o365MemberofList.add(getVectoredValueForValidation(ldapValue, rowCount));
            }
            else if (ldapName.equalsIgnoreCase("removeGroupMemberObjectId")) {
                o365RemoveMemberofList.add(getVectoredValueForValidation(ldapValue, rowCount));
            }
            else if (ldapName.equalsIgnoreCase("altRecipient")) {
                altRecipientList.add(getVectoredValueForValidation(ldapValue, rowCount));
            }
            else if (ldapName.equalsIgnoreCase("publicDelegates")) {
                publicDelegatesList.add(getVectoredValueForValidation(ldapValue, rowCount));
            }
            else if (ldapName.equalsIgnoreCase("sendAs")) {
                sendAsList.add(getVectoredValueForValidation(ldapValue, rowCount));
            }
            else if (ldapName.equalsIgnoreCase("removeGappsGroupEmail")) {
                removeGappsGroupEmailList.add(getVectoredValueForValidation(ldapValue, rowCount));
            }
            else {
                // Empty values are skipped only for the names below; the names handled above are
                // queued even when empty.
                if (ldapValue.equals("")) {
                    continue;
                }
                if (ldapName.equalsIgnoreCase("member")) {
                    memberList.add(getVectoredValueForValidation(ldapValue, rowCount));
                }
                else if (ldapName.equalsIgnoreCase("managedBy")) {
                    managedByList.add(getVectoredValueForValidation(ldapValue, rowCount));
                }
                else if (ldapName.equalsIgnoreCase("teamsAndChannel")) {
                    teamsAndChannelList.add(getVectoredValueForValidation(ldapValue, rowCount));
                }
                else if (ldapName.equalsIgnoreCase("OUName")) {
                    OUNameList.add(getVectoredValueForValidation(ldapValue, rowCount));
                }
                else if (ldapName.equalsIgnoreCase("manager")) {
                    managerList.add(getVectoredValueForValidation(ldapValue, rowCount));
                }
                else if (ldapName.equalsIgnoreCase("authOrig") || ldapName.equalsIgnoreCase("dLMemSubmitPerms")) {
                    authOrigList.add(getVectoredValueForValidation(ldapValue, rowCount));
                }
                else if (ldapName.equalsIgnoreCase("unauthOrig") || ldapName.equalsIgnoreCase("dLMemRejectPerms")) {
                    unauthOrigList.add(getVectoredValueForValidation(ldapValue, rowCount));
                }
                else {
                    // LDAP names not listed here are validated only by the format and lookup
                    // checks above.
                    if (!ldapName.equalsIgnoreCase("gappsGroupEmail")) {
                        continue;
                    }
                    gappsGroupEmailList.add(getVectoredValueForValidation(ldapValue, rowCount));
                }
            }
        }
        // managedBy and the four user-valued lists are passed together to isAuthorizedUser and
        // isValidUser.
        userList.put("manager", managerList);
        userList.put("managedBy", managedByList);
        userList.put("altRecipient", altRecipientList);
        userList.put("publicDelegates", publicDelegatesList);
        userList.put("sendAs", sendAsList);
        // The checks run in this order, and the first failure returns null. Later checks are
        // skipped, so the request carries only that failure's message.
        if (!isAuthorizedMemberOf(memberOfList, request, domainName, templateCategoryId, rb) || !isValidMemberOf(memberOfList, request, domainName, rb, true)) {
            return null;
        }
        if (!isAuthorizedMember(memberList, request, domainName, templateCategoryId, rb) || !isValidMembers(memberList, request, domainName, rb)) {
            return null;
        }
        if (!isAuthorizedUser(userList, request, domainName, loginId, templateCategoryId, rb) || !isValidUser(userList, request, domainName, rb)) {
            return null;
        }
        if (!isAuthorizedOUName(OUNameList, request, domainName, loginId, templateCategoryId, rb) || !isValidOU(OUNameList, request, domainName, rb)) {
            return null;
        }
        if (!isAuthorizedMemberOf(removeMemberOfList, request, domainName, templateCategoryId, rb, true) || !isValidMemberOf(removeMemberOfList, request, domainName, rb, false)) {
            return null;
        }
        if (!isValidandAuthorizedAuthOrgObject(authOrigList, request, domainName, rb, templateCategoryId, false)) {
            return null;
        }
        if (!isValidandAuthorizedAuthOrgObject(unauthOrigList, request, domainName, rb, templateCategoryId, true)) {
            return null;
        }
        // All five app-group and team validations run before any of their results is tested. Each
        // failing one writes its message, so the message of the last failing call in this order is
        // the one that remains.
        final Hashtable o365memberOfValidationDetails = getobjectIDandValidateO365Groups(o365MemberofList, request, rb, domainName, false);
        final Hashtable o365removeMemberOfValidationDetails = getobjectIDandValidateO365Groups(o365RemoveMemberofList, request, rb, domainName, true);
        final Hashtable gappsGroupEmailListValidationDetails = validateGappsGroups(gappsGroupEmailList, request, rb, domainName, false);
        final Hashtable removeGappsGroupEmailListValidationDetais = validateGappsGroups(removeGappsGroupEmailList, request, rb, domainName, true);
        final Hashtable teamsandChannelsValidationDetails = getobjectIdAndValidateTeams(teamsAndChannelList, request, rb);
        // Each table must carry isValid, since a table without it throws NullPointerException on
        // unboxing.
        if (!(Boolean)o365memberOfValidationDetails.get("isValid") || !(Boolean)teamsandChannelsValidationDetails.get("isValid") || !(Boolean)o365removeMemberOfValidationDetails.get("isValid") || !(Boolean)gappsGroupEmailListValidationDetails.get("isValid") || !(Boolean)removeGappsGroupEmailListValidationDetais.get("isValid")) {
            return null;
        }
        final Hashtable o365GroupvsIds = (Hashtable)o365memberOfValidationDetails.get("o365GroupvsIds");
        final Hashtable o365removeGroupvsIds = (Hashtable)o365removeMemberOfValidationDetails.get("o365GroupvsIds");
        final Hashtable teamValDetails = (Hashtable)teamsandChannelsValidationDetails.get("objectIdvsVal");
        valueDetails.put("teamValDetails", teamValDetails);
        // putAll adds the remove-row ids into the memberOf table itself, so one map of group ids
        // serves both add rows and remove rows.
        o365GroupvsIds.putAll(o365removeGroupvsIds);
        valueDetails.put("o365GroupvsIds", o365GroupvsIds);
        return valueDetails;
    }
    
    /**
     * Pairs a raw value with its row number; the validators read index 0 as the value and index 1
     * as the row used in error messages.
     */
    public static Vector getVectoredValueForValidation(final String value, final int rowPosition) {
        final Vector valueVector = new Vector();
        valueVector.addElement(value);
        valueVector.addElement(rowPosition);
        return valueVector;
    }
    
    /**
     * Checks dLMemSubmitPerms or dLMemRejectPerms values. Each row's value is split on ';', all
     * names go into one query built by FcLayoutUtil.getQueryForValidatingAuthOrg, and every name
     * must match, ignoring case, a DISTINGUISHED_NAME_ALIAS that the query returns. The first
     * unmatched name records a message naming the attribute and the row, and makes the method
     * return false. An empty list returns true without touching the database; an exception returns
     * false.
     */
    public static Boolean isValidandAuthorizedAuthOrgObject(final ArrayList<Vector> list, final HttpServletRequest request, final String domainName, final AdventNetResourceBundle rb, final Long templateCategoryId, final Boolean isUnAuthOrg) {
        Connection connection = null;
        Statement stmt = null;
        ResultSet rs = null;
        // The value sits at index 0 of each pair, so a non-empty list uses index 0, and an empty
        // one gets -1, which skips all the work.
        int authOrgofIndex = (list.size() != 0) ? 0 : -1;
        final ArrayList dns = new ArrayList();
        Boolean isValid = true;
        if (authOrgofIndex != -1) {
            String ldapName = "dLMemSubmitPerms";
            if (isUnAuthOrg) {
                ldapName = "dLMemRejectPerms";
            }
            final HttpSession session = request.getSession();
            final ADMPAuthObject authObject = (ADMPAuthObject)session.getAttribute("ADMP_AUTH_OBJECT");
            final Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
            try {
                final ArrayList<String> orgList = new ArrayList<String>();
                if (authOrgofIndex != -1) {
                    for (final Vector vector : list) {
                        final String value = vector.get(authOrgofIndex).toString();
                        final String[] multiValuesArray = value.split(";");
                        for (int j = 0; j < multiValuesArray.length; ++j) {
                            orgList.add(multiValuesArray[j].trim());
                        }
                    }
                    // Names are passed to the query with their case kept; case is ignored only
                    // when comparing against the returned rows.
                    final String queryString = FcLayoutUtil.getQueryForValidatingAuthOrg(orgList.toArray(new String[orgList.size()]), domainName, templateCategoryId, loginId, authObject, isUnAuthOrg);
                    final RelationalAPI relationalAPI = RelationalAPI.getInstance();
                    connection = relationalAPI.getConnection();
                    stmt = connection.createStatement();
                    rs = stmt.executeQuery(queryString);
                    while (rs.next()) {
                        // Returned names are lowercased, so the membership test below ignores
                        // case.
                        dns.add(rs.getString("DISTINGUISHED_NAME_ALIAS").toLowerCase());
                    }
                    for (final Vector vector : list) {
                        final String value = vector.get(authOrgofIndex).toString();
                        final String[] multipleGroupNameArray = value.split(";");
                        for (int i = 0; i < multipleGroupNameArray.length; ++i) {
                            final String groupName = multipleGroupNameArray[i].trim();
                            if (!dns.contains(groupName.toLowerCase())) {
                                fillRulesImportErrorMessage(request, rb, "admp.mgmt.fc_layout_error.orgObject_authentication", new Object[] { groupName, ldapName, vector.get(1) });
                                isValid = false;
                                // Stops at the first bad name in the row; the test after the inner
                                // loop then ends the scan, so only one message is stored.
                                break;
                            }
                        }
                        if (!isValid) {
                            break;
                        }
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                isValid = false;
            }
            finally {
                // The statement and connection are closed in finally, whether the query succeeded
                // or not.
                DBUtil.closeStmtAndConnection(stmt, connection);
                try {
                    if (rs != null) {
                        rs.close();
                    }
                }
                catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
        return isValid;
    }
    
    /**
     * Checks group email values for gappsGroupEmail or removeGappsGroupEmail. Names from all rows
     * are split on ';' and looked up through FcLayoutUtil.getQueryForValidatingGAppGroups, and
     * each must match a returned GROUP_EMAIL ignoring case. The first miss stores a message with
     * the attribute name and row, and sets isValid false. An empty list skips all the work, and
     * the result table holds only isValid.
     */
    public static Hashtable validateGappsGroups(final ArrayList<Vector> list, final HttpServletRequest request, final AdventNetResourceBundle rb, final String domainName, final Boolean isremoveMemberOf) {
        final int groupmemberofIndex = (list.size() != 0) ? 0 : -1;
        Hashtable validationDetails = new Hashtable();
        final ArrayList<String> DBGroups = new ArrayList<String>();
        Boolean isValid = true;
        String ldapName = "gappsGroupEmail";
        if (isremoveMemberOf) {
            ldapName = "removeGappsGroupEmail";
        }
        try {
            final ArrayList<String> groupsList = new ArrayList<String>();
            if (groupmemberofIndex != -1) {
                for (final Vector vector : list) {
                    final String value = vector.get(groupmemberofIndex).toString();
                    final String[] multiValuesArray = value.split(";");
                    for (int j = 0; j < multiValuesArray.length; ++j) {
                        groupsList.add(multiValuesArray[j].trim());
                    }
                }
                // The returned DataObject is read through its GAppsGroupGeneralDetails rows, and
                // each GROUP_EMAIL is lowercased for the comparison below.
                final DataObject dataObject = FcLayoutUtil.getQueryForValidatingGAppGroups(groupsList.toArray(new String[groupsList.size()]), domainName, request);
                final Iterator it = dataObject.getRows("GAppsGroupGeneralDetails");
                while (it.hasNext()) {
                    final Row r = (Row)it.next();
                    final String emailId = (String)r.get("GROUP_EMAIL");
                    DBGroups.add(emailId.toLowerCase());
                }
                for (final Vector vector : list) {
                    final String value = vector.get(groupmemberofIndex).toString();
                    final String[] multipleGroupNameArray = value.split(";");
                    for (int i = 0; i < multipleGroupNameArray.length; ++i) {
                        final String groupName = multipleGroupNameArray[i].trim();
                        if (!DBGroups.contains(groupName.toLowerCase())) {
                            fillRulesImportErrorMessage(request, rb, "admp.mgmt.fc_layout_error.o365memberof_authentication", new Object[] { groupName, ldapName, vector.get(1) });
                            isValid = false;
                            break;
                        }
                    }
                    if (!isValid) {
                        break;
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        validationDetails.put("isValid", isValid);
        return validationDetails;
    }
    
    /**
     * Checks O365 group values and returns the groups it looked up. Tokens from all rows are split
     * on ';', trimmed, lowercased and queried. The returned map goes from GROUP_ID to lowercased
     * DISPLAY_NAME, and each token must equal a key of that map, so values are matched as group
     * ids. The first miss stores a message with the original token and its row. The result holds
     * isValid and the id map, which the caller returns as o365GroupvsIds.
     */
    public static Hashtable getobjectIDandValidateO365Groups(final ArrayList<Vector> list, final HttpServletRequest request, final AdventNetResourceBundle rb, final String domainName, final Boolean isremoveMemberOf) {
        final int groupmemberofIndex = (list.size() != 0) ? 0 : -1;
        Hashtable validationDetails = new Hashtable();
        final Hashtable DBGroupsVsObjectIds = new Hashtable();
        Boolean isValid = true;
        String ldapName = "GroupMemberObjectId";
        if (isremoveMemberOf) {
            ldapName = "removeGroupMemberObjectId";
        }
        try {
            final ArrayList<String> groupsList = new ArrayList<String>();
            if (groupmemberofIndex != -1) {
                for (final Vector vector : list) {
                    final String value = vector.get(groupmemberofIndex).toString();
                    final String[] multiValuesArray = value.split(";");
                    for (int j = 0; j < multiValuesArray.length; ++j) {
                        groupsList.add(multiValuesArray[j].trim().toLowerCase());
                    }
                }
                final DataObject dataObject = FcLayoutUtil.getQueryForValidatingO365Groups(groupsList.toArray(new String[groupsList.size()]), domainName, request);
                final Iterator it = dataObject.getRows("O365Groups");
                while (it.hasNext()) {
                    final Row r = (Row)it.next();
                    final String displayName = (String)r.get("DISPLAY_NAME");
                    final String objectId = (String)r.get("GROUP_ID");
                    // Keys are GROUP_ID values as returned while tokens are lowercased, so a token
                    // matches only an id stored in lowercase.
                    DBGroupsVsObjectIds.put(objectId, displayName.toLowerCase());
                }
                for (final Vector vector : list) {
                    final String value = vector.get(groupmemberofIndex).toString();
                    final String[] multipleGroupNameArray = value.split(";");
                    for (int i = 0; i < multipleGroupNameArray.length; ++i) {
                        final String groupName = multipleGroupNameArray[i].trim().toLowerCase();
                        // Reports an error unless the token is a known GROUP_ID, or the token is
                        // "true" and isremoveMemberOf is set.
                        if (!DBGroupsVsObjectIds.containsKey(groupName) && (!groupName.equalsIgnoreCase("true") || !isremoveMemberOf)) {
                            fillRulesImportErrorMessage(request, rb, "admp.mgmt.fc_layout_error.o365memberof_authentication", new Object[] { multipleGroupNameArray[i].trim(), ldapName, vector.get(1) });
                            isValid = false;
                            break;
                        }
                    }
                    if (!isValid) {
                        break;
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        validationDetails.put("isValid", isValid);
        validationDetails.put("o365GroupvsIds", DBGroupsVsObjectIds);
        return validationDetails;
    }
    
    /**
     * Checks team and channel values. Tokens containing a backslash are team\channel pairs: the
     * channel is the last segment and the team the first, both lowercased. Each pair's team must
     * also appear as a plain team token in the same row, or the method returns at once with
     * isValid false. FcLayoutUtil then maps the collected teams and channels to a lookup table,
     * and every trimmed, lowercased token, pairs included, must be one of its keys. The result
     * holds isValid and that table.
     */
    public static Hashtable getobjectIdAndValidateTeams(final ArrayList<Vector> list, final HttpServletRequest request, final AdventNetResourceBundle rb) {
        final Hashtable validationDetails = new Hashtable();
        try {
            final int teamsAndChannelIndex = (list.size() != 0) ? 0 : -1;
            final ArrayList<String> teamsList = new ArrayList<String>();
            final ArrayList<String> channelsList = new ArrayList<String>();
            Hashtable<String, String> objectIdvsVal = new Hashtable<String, String>();
            Boolean isValid = true;
            if (teamsAndChannelIndex != -1) {
                for (final Vector vector : list) {
                    final String value = vector.get(teamsAndChannelIndex).toString();
                    final String[] multiValuesArray = value.split(";");
                    final ArrayList<String> teamsofChannels = new ArrayList<String>();
                    final ArrayList<String> teams = new ArrayList<String>();
                    // a channel is given as team\channel; its team must also be listed in the same row
                    for (final String s : multiValuesArray) {
                        // For the row "Sales;Sales\General", Sales is a team token, and the pair
                        // adds channel general with team sales; the row passes because sales is
                        // among its own team tokens. A row of only "Sales\General" fails with
                        // team_name_not_included.
                        if (s.contains("\\")) {
                            final String[] objectIdandChannelId = s.trim().split("\\\\");
                            final String channelName = objectIdandChannelId[objectIdandChannelId.length - 1].toLowerCase();
                            if (!channelsList.contains(channelName)) {
                                channelsList.add(channelName);
                            }
                            teamsofChannels.add(objectIdandChannelId[0].toLowerCase());
                        }
                        else {
                            if (s == null || s.length() <= 0 || teamsList.contains(s)) {
                                continue;
                            }
                            teamsList.add(s.toLowerCase());
                            teams.add(s.toLowerCase());
                        }
                    }
                    for (final String team : teamsofChannels) {
                        if (!teams.contains(team)) {
                            fillRulesImportErrorMessage(request, rb, "admp.mgmt.fc_layout_error.team_name_not_included", new Object[] { vector.get(1) });
                            isValid = false;
                            validationDetails.put("isValid", isValid);
                            return validationDetails;
                        }
                    }
                }
                // The table is built from the distinct team names and channel names gathered
                // across all rows.
                objectIdvsVal = FcLayoutUtil.getTeamsandChannelsvalIdvsVal(teamsList, channelsList);
                int rowIndex = 1;
                for (final Vector vector : list) {
                    final String value = vector.get(teamsAndChannelIndex).toString();
                    final String[] multipleValIdArray = value.split(";");
                    for (final String valId : multipleValIdArray) {
                        // A missing key stops only the current row, and later rows are still
                        // checked. Each failing row overwrites the stored message, so the message
                        // of the last failing row remains.
                        if (!objectIdvsVal.containsKey(valId.trim().toLowerCase())) {
                            isValid = false;
                            fillRulesImportErrorMessage(request, rb, "admp.mgmt.fc_layout_error.objid_is_not_valid", new Object[] { valId, vector.get(1) });
                            break;
                        }
                    }
                    ++rowIndex;
                }
            }
            validationDetails.put("isValid", isValid);
            validationDetails.put("objectIdvsVal", objectIdvsVal);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return validationDetails;
    }
    
    /**
     * Confirms that the header row holds the required columns, and rewrites each one found to its
     * canonical spelling in headerVector, which getValueDetailsAndValidateImportVals then reads.
     * Names are checked in the array's order, and a missing required name throws the localized
     * first-line message at once. A missing appendValue or processingLevel ends the check as
     * passed, so names after it are not normalized: a file lacking appendValue keeps its
     * processingLevel column in its original case.
     */
    public static void validateMgmtRuleHeader(final Vector headerVector, final AdventNetResourceBundle rb) throws Exception {
        boolean hasHeader = false;
        final String[] headers = { "ruleName", "ldapName", "matchCriteriaId", "processMatchCriteria", "isCondition", "value", "appendValue", "processingLevel" };
        int j;
        for (int i = 0; i < headers.length; ++i) {
            hasHeader = false;
            for (j = 0; j < headerVector.size(); ++j) {
                final String s = ((String)headerVector.get(j)).trim();
                if (headers[i].equalsIgnoreCase(s)) {
                    // The matched entry is replaced by the canonical spelling, so "LDAPNAME"
                    // becomes "ldapName".
                    headerVector.set(j, headers[i]);
                    hasHeader = true;
                    break;
                }
            }
            if (hasHeader) {
                continue;
            }
            // appendValue and processingLevel may be missing
            if (!headers[i].equalsIgnoreCase("appendValue") && !headers[i].equalsIgnoreCase("processingLevel")) {
                break;
            }
            hasHeader = true;
            break;
        }
        if (!hasHeader) {
            throw new Exception(rb.getString("admp.mgmt.mgmt_rule_csv.statmsg.first_line_csv_file_contain_one_of_following_attrbs"));
        }
    }
    
    /**
     * Overload for add-membership rows; it passes isRemoveAttr as false.
     */
    public static boolean isAuthorizedMemberOf(final ArrayList<Vector> list, final HttpServletRequest request, final String domainName, final Long templateCategoryId, final AdventNetResourceBundle rb) {
        return isAuthorizedMemberOf(list, request, domainName, templateCategoryId, rb, false);
    }
    
    /**
     * Asks FcLayoutAuth whether the operator may use every group in the rows. The template's
     * create or modify action is chosen by the isTemplateModify request parameter, and OU-based
     * delegation applies when OU_BASED_DELEGATION is "true". An empty list returns true. When not
     * all groups are authorized, the first unauthorized group and its row are recorded through
     * fillRulesImportErrorMessage and false is returned. A missing isTemplateModify parameter
     * throws on equalsIgnoreCase and, like any other exception, also gives false.
     */
    public static boolean isAuthorizedMemberOf(final ArrayList<Vector> list, final HttpServletRequest request, final String domainName, final Long templateCategoryId, final AdventNetResourceBundle rb, final boolean isRemoveAttr) {
        try {
            final int memberOfHeaderIndex = (list.size() != 0) ? 0 : -1;
            // Any value other than "true", ignoring case, including a missing parameter, leaves
            // delegation off.
            final boolean isOUDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
            if (memberOfHeaderIndex == -1) {
                return true;
            }
            final HttpSession session = request.getSession();
            final Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
            final Properties templateActionDetails = FcLayoutViewHandler.getTemplateActionDetails(templateCategoryId);
            final String isTemplateModify = request.getParameter("isTemplateModify");
            // Only "true", ignoring case, selects MODIFY_TEMPLATE_ACTION_ID; any other value
            // selects CREATE_TEMPLATE_ACTION_ID.
            final Long attribActionId = isTemplateModify.equalsIgnoreCase("true") ? ((Long)templateActionDetails.get("MODIFY_TEMPLATE_ACTION_ID")) : ((Long)templateActionDetails.get("CREATE_TEMPLATE_ACTION_ID"));
            final JSONObject groupAuthorizationDetails = FcLayoutAuth.isAuthorizedGroups(memberOfHeaderIndex, list, loginId, domainName, false, isRemoveAttr, attribActionId, isOUDelegation, FcExecuteFormFlow.getAuthObject(request), true);
            final boolean isAllGroupsAuthorized = groupAuthorizationDetails.getBoolean("isAllGroupsAuthorized");
            if (isAllGroupsAuthorized) {
                return true;
            }
            final String groupName = groupAuthorizationDetails.getString("groupName");
            final int rowIndex = groupAuthorizationDetails.getInt("rowIndex");
            fillRulesImportErrorMessage(request, rb, "admp.mgmt.fc_layout_error.group_name_is_not_authorized", new Object[] { groupName, rowIndex });
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return false;
    }
    
    /**
     * Follows the same flow as isAuthorizedMemberOf for member rows, using
     * FcLayoutAuth.isAuthorizedMember with no login id, and reports the first unauthorized member
     * name with its row.
     */
    public static boolean isAuthorizedMember(final ArrayList<Vector> list, final HttpServletRequest request, final String domainName, final Long templateCategoryId, final AdventNetResourceBundle rb) {
        final int memberHeaderIndex = (list.size() != 0) ? 0 : -1;
        try {
            if (memberHeaderIndex == -1) {
                return true;
            }
            final boolean isOUDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
            final Properties templateActionDetails = FcLayoutViewHandler.getTemplateActionDetails(templateCategoryId);
            final String isTemplateModify = request.getParameter("isTemplateModify");
            final Long attribActionId = isTemplateModify.equalsIgnoreCase("true") ? ((Long)templateActionDetails.get("MODIFY_TEMPLATE_ACTION_ID")) : ((Long)templateActionDetails.get("CREATE_TEMPLATE_ACTION_ID"));
            final JSONObject memberAuthorizationDetails = FcLayoutAuth.isAuthorizedMember(memberHeaderIndex, list, FcExecuteFormFlow.getAuthObject(request), false, null, isOUDelegation, attribActionId, true);
            final boolean isAllMembersAuthorized = memberAuthorizationDetails.getBoolean("isAllMembersAuthorized");
            if (isAllMembersAuthorized) {
                return true;
            }
            final String memberName = memberAuthorizationDetails.getString("memberName");
            final int rowIndex = memberAuthorizationDetails.getInt("rowIndex");
            fillRulesImportErrorMessage(request, rb, "admp.mgmt.fc_layout_error.member_name_is_not_authorized", new Object[] { memberName, rowIndex });
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return false;
    }
    
    /**
     * Authorizes user-valued columns in two stages. managedBy rows go through
     * FcLayoutAuth.isAuthorizedMember with the template's create or modify action. manager,
     * altRecipient, publicDelegates and sendAs each use the action id mapped to that LDAP name,
     * and go through FcLayoutAuth.isAuthorizedUser; when OU-based delegation is on, delegated OU
     * maps are gathered for each domain found in the DNs. The first failure stores a message and
     * returns false, and an exception in either stage also returns false.
     */
    public static boolean isAuthorizedUser(final Hashtable userList, final HttpServletRequest request, final String domainName, final Long loginId, final Long templateCategoryId, final AdventNetResourceBundle rb) {
        final boolean isOUDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
        try {
            // userList must hold a list for managedBy and for each name in csvHeaders, as the
            // caller builds it; an empty list skips that column.
            final int managedByIndex = ((ArrayList)userList.get("managedBy")).size() != 0 ? 0 : -1;
            if (managedByIndex != -1) {
                final Properties templateActionDetails = FcLayoutViewHandler.getTemplateActionDetails(templateCategoryId);
                final String isTemplateModify = request.getParameter("isTemplateModify");
                final Long attribActionId = isTemplateModify.equalsIgnoreCase("true") ? ((Long)templateActionDetails.get("MODIFY_TEMPLATE_ACTION_ID")) : ((Long)templateActionDetails.get("CREATE_TEMPLATE_ACTION_ID"));
                final JSONObject managedByAuthorizationDetails = FcLayoutAuth.isAuthorizedMember(managedByIndex, (ArrayList)userList.get("managedBy"), FcExecuteFormFlow.getAuthObject(request), false, loginId, isOUDelegation, attribActionId, true);
                final boolean isAuthorized = managedByAuthorizationDetails.getBoolean("isAllMembersAuthorized");
                if (!isAuthorized) {
                    final String memberName = managedByAuthorizationDetails.getString("memberName");
                    final int rowIndex = managedByAuthorizationDetails.getInt("rowIndex");
                    fillRulesImportErrorMessage(request, rb, "admp.mgmt.fc_layout_error.managedBy_name_is_not_authorized_and_not_valid", new Object[] { memberName, rowIndex });
                    return false;
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        final String[] csvHeaders = { "manager", "altRecipient", "publicDelegates", "sendAs" };
        try {
            final Hashtable domainOUList = new Hashtable();
            // Action ids are fetched once for all four names; a name missing from the map gives a
            // null id.
            final HashMap attribAndActionMap = FcLayoutUtil.getActionIdMapByLdapNames(templateCategoryId, csvHeaders, false);
            for (int headers = 0; headers < csvHeaders.length; ++headers) {
                final int managerHeaderIndex = ((ArrayList)userList.get(csvHeaders[headers])).size() != 0 ? 0 : -1;
                final Long attribActionId = (Long)attribAndActionMap.get(csvHeaders[headers]);
                if (managerHeaderIndex != -1) {
                    if (!csvHeaders[headers].equalsIgnoreCase("authOrig") && !csvHeaders[headers].equalsIgnoreCase("unauthOrig")) {
                        HashMap ouAndExcludeMap = null;
                        final ArrayList<String> objectDomainList = new ArrayList<String>();
                        final ArrayList<Vector> list = (ArrayList<Vector>)userList.get(csvHeaders[headers]);
                        for (final Vector vector : list) {
                            final String value = vector.get(managerHeaderIndex).toString();
                            final String[] multiValuesArray = FcLayoutUtil.getMultiValuesFromCSV(value);
                            // Quotes are stripped before the domain is read, as for memberOf
                            // values, and each distinct domain is kept once.
                            for (String userDN : multiValuesArray) {
                                userDN = userDN.replaceAll("(^\"+)|(\"+$)", "");
                                final String domain = DomainUtil.getDomainNamefromDN(userDN);
                                if (!objectDomainList.contains(domain)) {
                                    objectDomainList.add(domain);
                                }
                            }
                        }
                        // The action id is unboxed here only when delegation is on; a name with no
                        // mapped action then throws and the method returns false. An id of 0 skips
                        // the OU lookup and leaves ouAndExcludeMap null.
                        if (isOUDelegation && attribActionId != 0L) {
                            for (final String domain : objectDomainList) {
                                final HashMap ouMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domain, attribActionId, FcExecuteFormFlow.getAuthObject(request));
                                if (ouMap != null) {
                                    // The map is created as soon as any domain returns a map. If
                                    // every returned map is empty, an empty map is passed on; if
                                    // no domain returned a map, null is passed on.
                                    if (ouAndExcludeMap == null) {
                                        ouAndExcludeMap = new HashMap();
                                    }
                                    if (ouMap.isEmpty()) {
                                        continue;
                                    }
                                    ouAndExcludeMap.putAll(ouMap);
                                }
                            }
                        }
                        final JSONObject userAuthorizationDetails = FcLayoutAuth.isAuthorizedUser(managerHeaderIndex, list, FcExecuteFormFlow.getAuthObject(request), domainOUList, false, loginId, ouAndExcludeMap, true);
                        final boolean isAllUsersAuthorized = userAuthorizationDetails.getBoolean("isAllUsersAuthorized");
                        if (isAllUsersAuthorized) {
                            continue;
                        }
                        final String userName = userAuthorizationDetails.getString("userName");
                        final int rowIndex = userAuthorizationDetails.getInt("rowIndex");
                        fillRulesImportErrorMessage(request, rb, "admp.mgmt.fc_layout_error.user_name_is_not_authorized", new Object[] { userName, csvHeaders[headers], rowIndex });
                        return false;
                    }
                    else {
                        final JSONObject objectAuthorizationDetails = FcLayoutAuth.isAuthorizedMember(managerHeaderIndex, (ArrayList)userList.get(csvHeaders[headers]), FcExecuteFormFlow.getAuthObject(request), false, loginId, isOUDelegation, attribActionId, true);
                        final boolean isAllObjectsAuthorized = objectAuthorizationDetails.getBoolean("isAllMembersAuthorized");
                        if (isAllObjectsAuthorized) {
                            continue;
                        }
                        final String objectName = objectAuthorizationDetails.getString("memberName");
                        final int rowIndex = objectAuthorizationDetails.getInt("rowIndex");
                        fillRulesImportErrorMessage(request, rb, "admp.mgmt.fc_layout_error.object_name_is_not_authorized", new Object[] { objectName, rowIndex });
                        return false;
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
    
    /**
     * Authorizes OU values against the OUs the operator may use in the domain. With an auth
     * object, the list is the keys of the delegated OU map for the template action when OU-based
     * delegation is on, or else the auth object's OUs for the domain. Without an auth object it
     * comes from HelpdeskUtil.getOUList. A null or empty list returns true without checking names.
     * Otherwise FcLayoutAuth.isAuthorizedOUNames checks the rows against the domain's default
     * naming context, and the first unauthorized OU is reported with its row.
     */
    public static boolean isAuthorizedOUName(final ArrayList<Vector> list, final HttpServletRequest request, final String domainName, final Long loginId, final Long templateCategoryId, final AdventNetResourceBundle rb) {
        try {
            final int OUNameHeaderIndex = (list.size() != 0) ? 0 : -1;
            if (OUNameHeaderIndex == -1) {
                return true;
            }
            final ADMPAuthObject authObject = FcExecuteFormFlow.getAuthObject(request);
            final Properties templateActionDetails = FcLayoutViewHandler.getTemplateActionDetails(templateCategoryId);
            final String isTemplateModify = request.getParameter("isTemplateModify");
            final Long ouNameActionId = isTemplateModify.equalsIgnoreCase("true") ? ((Long)templateActionDetails.get("MODIFY_TEMPLATE_ACTION_ID")) : ((Long)templateActionDetails.get("CREATE_TEMPLATE_ACTION_ID"));
            ArrayList ouList = null;
            HashMap ouAndExcludeMap = null;
            if (authObject != null) {
                if (Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"))) {
                    ouAndExcludeMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, ouNameActionId, authObject);
                    if (ouAndExcludeMap != null) {
                        ouList = new ArrayList(ouAndExcludeMap.keySet());
                    }
                }
                else {
                    final Hashtable authorizedDomainOUHash = authObject.getDomainOUsMap();
                    ouList = (ArrayList)authorizedDomainOUHash.get(domainName);
                }
            }
            else {
                ouList = HelpdeskUtil.getOUList(domainName, loginId);
            }
            if (ouList == null || ouList.size() == 0) {
                return true;
            }
            final String defaultDomainNamingContext = DomainUtil.getDefaultNamingContext(domainName);
            final JSONObject OUNameAuthorizationDetails = FcLayoutAuth.isAuthorizedOUNames(OUNameHeaderIndex, list, ouList, defaultDomainNamingContext, true, false, ouAndExcludeMap, true);
            final boolean isAllOusAuthorized = OUNameAuthorizationDetails.getBoolean("isAllOusAuthorized");
            if (isAllOusAuthorized) {
                return true;
            }
            final String ouName = OUNameAuthorizationDetails.getString("ouName");
            final int rowIndex = OUNameAuthorizationDetails.getInt("rowIndex");
            fillRulesImportErrorMessage(request, rb, "admp.mgmt.fc_layout_error.ou_name_is_not_authorized", new Object[] { ouName, rowIndex });
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return false;
    }
    
    /**
     * Checks that each manager and managedBy value names an existing object. Manager DNs are
     * trimmed, lowercased and grouped by the domain read from each DN, and one query over the
     * users and contact tables returns the known DNs. managedBy does the same over users, groups
     * and contact. Each value is taken as a single DN and is not split on ';'. The first unknown
     * DN stores a message with the column name and row and returns false; an exception returns
     * false.
     */
    public static boolean isValidUser(final Hashtable userList, final HttpServletRequest request, final String domainName, final AdventNetResourceBundle rb) {
        Connection connection = null;
        DataSet dataSet = null;
        try {
            final int managerHeaderIndex = ((ArrayList)userList.get("manager")).size() != 0 ? 0 : -1;
            if (managerHeaderIndex != -1) {
                final ArrayList<String> DBManagers = new ArrayList<String>();
                final ArrayList<Vector> managers = (ArrayList<Vector>)userList.get("manager");
                // Grouping lets validDNsQuery restrict each select to its own domain. Managers in
                // two domains give two keys and, with two object types, four selects combined in
                // one union.
                final Hashtable<String, ArrayList<String>> domainDNMapping = new Hashtable<String, ArrayList<String>>();
                for (int i = 0; i < managers.size(); ++i) {
                    final String managerDn = ((String)managers.get(i).get(0)).trim().toLowerCase();
                    final String managerDomainName = DomainUtil.getDomainNamefromDN(managerDn);
                    ArrayList dnArrayList = null;
                    if (!domainDNMapping.containsKey(managerDomainName)) {
                        domainDNMapping.put(managerDomainName, new ArrayList<String>());
                    }
                    dnArrayList = domainDNMapping.get(managerDomainName);
                    dnArrayList.add(managerDn);
                }
                final String Query = validDNsQuery(domainDNMapping, new ArrayList(Arrays.asList("users", "contact")));
                final RelationalAPI relAPI = RelationalAPI.getInstance();
                connection = relAPI.getConnection();
                dataSet = relAPI.executeQuery(Query, connection);
                while (dataSet.next()) {
                    DBManagers.add(dataSet.getString("DN").toLowerCase());
                }
                for (int i = 0; i < managers.size(); ++i) {
                    final String DN = ((String)managers.get(i).get(0)).trim().toLowerCase();
                    if (!DBManagers.contains(DN)) {
                        // Row numbers are stored boxed in the pair, and this cast unboxes them for
                        // the message.
                        final int rowIndex = (int)managers.get(i).get(1);
                        fillRulesImportErrorMessage(request, rb, "admp.mgmt.mgmt_rule_error.DN_is_not_valid", new Object[] { DN, "manager", rowIndex });
                        return false;
                    }
                }
            }
            final String[] ldapHeaders = { "managedBy" };
            for (int i = 0; i < ldapHeaders.length; ++i) {
                final int headerIndex = ((ArrayList)userList.get(ldapHeaders[i])).size() != 0 ? 0 : -1;
                if (headerIndex != -1) {
                    final ArrayList<String> DBManagers = new ArrayList<String>();
                    final ArrayList<Vector> managers = (ArrayList<Vector>)userList.get("managedBy");
                    final Hashtable<String, ArrayList<String>> domainDNMapping = new Hashtable<String, ArrayList<String>>();
                    for (int j = 0; j < managers.size(); ++j) {
                        final String managerDn = ((String)managers.get(j).get(0)).trim().toLowerCase();
                        final String managerDomainName = DomainUtil.getDomainNamefromDN(managerDn);
                        ArrayList dnArrayList = null;
                        if (!domainDNMapping.containsKey(managerDomainName)) {
                            domainDNMapping.put(managerDomainName, new ArrayList<String>());
                        }
                        dnArrayList = domainDNMapping.get(managerDomainName);
                        dnArrayList.add(managerDn);
                    }
                    final String query = validDNsQuery(domainDNMapping, new ArrayList(Arrays.asList("users", "groups", "contact")));
                    final RelationalAPI relAPI = RelationalAPI.getInstance();
                    // The manager query's data set and connection are closed before the managedBy
                    // query opens new ones; the finally block closes whichever pair was opened
                    // last.
                    DBUtil.closeDataSetAndConnection(dataSet, connection);
                    connection = relAPI.getConnection();
                    dataSet = relAPI.executeQuery(query, connection);
                    while (dataSet.next()) {
                        DBManagers.add(dataSet.getString("DN").toLowerCase());
                    }
                    for (int j = 0; j < managers.size(); ++j) {
                        final String DN = ((String)managers.get(j).get(0)).trim().toLowerCase();
                        if (!DBManagers.contains(DN)) {
                            final int rowIndex = (int)managers.get(j).get(1);
                            fillRulesImportErrorMessage(request, rb, "admp.mgmt.mgmt_rule_error.DN_is_not_valid", new Object[] { DN, ldapHeaders[i], rowIndex });
                            return false;
                        }
                    }
                }
            }
            return true;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return false;
    }
    
    /**
     * Checks that the group DNs in memberOf or removeMemberOf rows exist in a domain the operator
     * may reach. The memberOfScope value in the ruleImportParams request parameter picks the
     * scope: 1 is forest, 2 is cross-forest, and anything else is domain. Values are split on ';'
     * and lowercased, and only DNs whose domain is in the scope's domain list are queried against
     * the groups table. Every DN, queried or not, must appear in the results, so a DN outside the
     * list fails. isMemberOf only picks the column name shown in the message.
     */
    public static boolean isValidMemberOf(final ArrayList<Vector> list, final HttpServletRequest request, final String domainName, final AdventNetResourceBundle rb, final Boolean isMemberOf) {
        Connection connection = null;
        DataSet dataSet = null;
        try {
            final int memberOfIndex = (list.size() != 0) ? 0 : -1;
            if (memberOfIndex != -1) {
                final FcExecuteFormBean fcExecuteFormBean = ClientUtil.getBeanFromRequest(request);
                // The action id comes from the layout field with MEMBEROFWITHPG_COMPONENT_ID when
                // there is one, and is 0 otherwise.
                final FcLayoutField memberOfLayoutField = FcLayoutUtil.getLayoutField(fcExecuteFormBean.getExecuteFormLayout(), FcExecuteActionConstants.MEMBEROFWITHPG_COMPONENT_ID);
                final Long actionId = (memberOfLayoutField == null) ? 0L : memberOfLayoutField.getActionId();
                // ruleImportParams must be JSON text with an integer memberOfScope; a missing
                // parameter or key throws, and the method returns false.
                final JSONObject ruleImportParams = new JSONObject(request.getParameter("ruleImportParams"));
                final int adDataLevel = ruleImportParams.getInt("memberOfScope");
                String scope = "domain";
                if (adDataLevel == 1) {
                    scope = "forest";
                }
                else if (adDataLevel == 2) {
                    scope = "cross-forest";
                }
                final HttpSession session = request.getSession();
                final ADMPAuthObject authObject = (ADMPAuthObject)session.getAttribute("ADMP_AUTH_OBJECT");
                final Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
                final ArrayList<String> authDomainList = DomainUtil.getDomainListByScope(scope, domainName, loginId, actionId, authObject, null, false);
                final ArrayList<String> DBGroups = new ArrayList<String>();
                final ArrayList<Vector> groups = new ArrayList<Vector>();
                final Hashtable<String, ArrayList<String>> domainDNMapping = new Hashtable<String, ArrayList<String>>();
                for (int i = 0; i < list.size(); ++i) {
                    final String groupDns = ((String)list.get(i).get(0)).trim();
                    final String[] multipleDNs = groupDns.split(";");
                    for (int j = 0; j < multipleDNs.length; ++j) {
                        final Vector group = new Vector();
                        final String groupDn = multipleDNs[j].trim().toLowerCase();
                        group.add(groupDn);
                        group.add(list.get(i).get(1));
                        groups.add(group);
                        final String groupDomainName = DomainUtil.getDomainNamefromDN(groupDn);
                        // Domain names are compared ignoring case, and only matching DNs are
                        // grouped for the query.
                        if (DomainUtil.containsEqualIgnoreCase(authDomainList, groupDomainName)) {
                            ArrayList dnArrayList = null;
                            if (!domainDNMapping.containsKey(groupDomainName)) {
                                domainDNMapping.put(groupDomainName, new ArrayList<String>());
                            }
                            dnArrayList = domainDNMapping.get(groupDomainName);
                            dnArrayList.add(groupDn);
                        }
                    }
                }
                // If no DN fell in an allowed domain, no query runs, DBGroups stays empty, and the
                // first DN is reported as invalid.
                if (domainDNMapping.size() > 0) {
                    final String query = validDNsQuery(domainDNMapping, new ArrayList(Arrays.asList("groups")));
                    final RelationalAPI relAPI = RelationalAPI.getInstance();
                    connection = relAPI.getConnection();
                    dataSet = relAPI.executeQuery(query, connection);
                    while (dataSet.next()) {
                        DBGroups.add(dataSet.getString("DN").toLowerCase());
                    }
                }
                for (int i = 0; i < groups.size(); ++i) {
                    final String DN = (String)groups.get(i).get(0);
                    if (!DBGroups.contains(DN)) {
                        final int rowIndex = (int)groups.get(i).get(1);
                        fillRulesImportErrorMessage(request, rb, "admp.mgmt.mgmt_rule_error.DN_is_not_valid", new Object[] { DN, isMemberOf ? "memberOf" : "removeMemberOf", rowIndex });
                        return false;
                    }
                }
            }
            return true;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return false;
    }
    
    /**
     * Checks member DNs. Values are split on ';', trimmed and lowercased, and all of them are
     * looked up in the users, groups, contact and computer tables of the selected domain only,
     * through the single-domain validDNsQuery overload. The first DN not found is reported with
     * its row; an exception returns false.
     */
    public static boolean isValidMembers(final ArrayList<Vector> list, final HttpServletRequest request, final String domainName, final AdventNetResourceBundle rb) {
        Connection connection = null;
        DataSet dataSet = null;
        try {
            final int membersIndex = (list.size() != 0) ? 0 : -1;
            if (membersIndex != -1) {
                final ArrayList<String> DBMembers = new ArrayList<String>();
                final ArrayList<Vector> members = new ArrayList<Vector>();
                for (int i = 0; i < list.size(); ++i) {
                    final String membersDn = (String)list.get(i).get(0);
                    final String[] multipleDNs = membersDn.split(";");
                    for (int j = 0; j < multipleDNs.length; ++j) {
                        final Vector member = new Vector();
                        member.add(multipleDNs[j].trim().toLowerCase());
                        member.add(list.get(i).get(1));
                        members.add(member);
                    }
                }
                final String[] membersArray = new String[members.size()];
                for (int i = 0; i < members.size(); ++i) {
                    membersArray[i] = (String)members.get(i).get(0);
                }
                // Every DN is looked up in domainName alone, so a member from another domain is
                // not found and is reported.
                final String query = validDNsQuery(membersArray, domainName, new ArrayList(Arrays.asList("users", "groups", "contact", "computer")));
                final RelationalAPI relAPI = RelationalAPI.getInstance();
                connection = relAPI.getConnection();
                dataSet = relAPI.executeQuery(query, connection);
                while (dataSet.next()) {
                    DBMembers.add(dataSet.getString("DN").toLowerCase());
                }
                for (int i = 0; i < members.size(); ++i) {
                    final String DN = (String)members.get(i).get(0);
                    if (!DBMembers.contains(DN)) {
                        final int rowIndex = (int)members.get(i).get(1);
                        fillRulesImportErrorMessage(request, rb, "admp.mgmt.mgmt_rule_error.DN_is_not_valid", new Object[] { DN, "members", rowIndex });
                        return false;
                    }
                }
            }
            return true;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return false;
    }
    
    /**
     * Checks OU DNs. The ADSMOUDetails rows matching the trimmed, lowercased DNs, the IS_DELETED
     * criterion and the domain are loaded. Each DN must be one of those rows or equal, ignoring
     * case, the domain's DEFAULT_NAMING_CONTEXT, so the domain root counts as a valid OU. Values
     * are not split on ';'. The first unknown DN is reported with its row; an exception returns
     * false.
     */
    public static boolean isValidOU(final ArrayList<Vector> list, final HttpServletRequest request, final String domainName, final AdventNetResourceBundle rb) {
        final ArrayList<String> DBOUList = new ArrayList<String>();
        try {
            final SelectQuery query = (SelectQuery)new SelectQueryImpl(Table.getTable("ADSMOUDetails"));
            query.addSelectColumn(Column.getColumn("ADSMOUDetails", "OBJECT_GUID"));
            query.addSelectColumn(Column.getColumn("ADSMOUDetails", "UNIQUE_ID"));
            query.addSelectColumn(Column.getColumn("ADSMOUDetails", "DISTINGUISHED_NAME"));
            final String[] OUArray = new String[list.size()];
            final Properties domainProps = DomainUtil.getDomainDetails(domainName);
            final String domainDefaultNamingContext = (String)domainProps.get("DEFAULT_NAMING_CONTEXT");
            for (int i = 0; i < list.size(); ++i) {
                OUArray[i] = ((String)list.get(i).get(0)).trim().toLowerCase();
            }
            Criteria crit = new Criteria(Column.getColumn("ADSMOUDetails", "DISTINGUISHED_NAME"), (Object)OUArray, 8);
            crit = crit.and(new Criteria(Column.getColumn("ADSMOUDetails", "IS_DELETED"), (Object)1, 0));
            crit = crit.and(new Criteria(Column.getColumn("ADSMOUDetails", "DOMAIN_NAME"), (Object)domainName, 0));
            query.setCriteria(crit);
            final DataObject dataObj = CommonUtil.getPersistence(new boolean[0]).get(query);
            final Iterator it = dataObj.getRows("ADSMOUDetails");
            while (it.hasNext()) {
                final Row r = (Row)it.next();
                final String OUDN = (String)r.get("DISTINGUISHED_NAME");
                DBOUList.add(OUDN.toLowerCase());
            }
            for (int i = 0; i < list.size(); ++i) {
                final String DN = ((String)list.get(i).get(0)).trim().toLowerCase();
                // If the default naming context is DC=x,DC=y, a row holding dc=x,dc=y passes even
                // though no OU row matches it.
                if (!DBOUList.contains(DN) && !DN.equalsIgnoreCase(domainDefaultNamingContext)) {
                    final int rowIndex = (int)list.get(i).get(1);
                    fillRulesImportErrorMessage(request, rb, "admp.mgmt.mgmt_rule_error.DN_is_not_valid", new Object[] { DN, "OUName", rowIndex });
                    return false;
                }
            }
            return true;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }
    
    /**
     * Formats the resource text with the given arguments and stores it as {"errorMsg": text} in
     * the importErrorMessage request attribute. Each call replaces the attribute, so only the
     * latest message is kept. Failures in rb.getString or in formatting propagate to the caller.
     */
    public static void fillRulesImportErrorMessage(final HttpServletRequest request, final AdventNetResourceBundle rb, final String errorI18nKey, final Object[] errorObjectInfo) throws Exception {
        final JSONObject errorString = new JSONObject();
        final String error = MessageFormat.format(rb.getString(errorI18nKey), errorObjectInfo);
        errorString.put("errorMsg", (Object)error);
        request.setAttribute("importErrorMessage", (Object)errorString);
    }
    
    /**
     * Turns a map from domain to DNs into SQL returning GUID and DN columns. For each domain it
     * adds one select per requested object type, matched by the exact strings "users", "groups",
     * "contact" and "computer". Two or more selects are combined by QueryGenerator's union keyed
     * on GUID, and a single select is returned as it is. An empty map, or any exception, returns
     * null.
     */
    public static String validDNsQuery(final Hashtable<String, ArrayList<String>> domainDNMapping, final ArrayList objectType) {
        QueryGenerator queryGen = null;
        String queryString = null;
        try {
            if (domainDNMapping.size() > 0) {
                // The generator is created only when there is at least one domain to query.
                queryGen = QueryGeneratorFactory.getInstance().getQueryGenerator();
                final ArrayList queryList = new ArrayList();
                final Set<String> domainNames = domainDNMapping.keySet();
                for (final String domainName : domainNames) {
                    final ArrayList<String> dnArrayList = domainDNMapping.get(domainName);
                    final String[] DNArray = dnArrayList.toArray(new String[dnArrayList.size()]);
                    if (objectType.contains("users")) {
                        final SelectQuery userQuery = getObjectQuery("ADSMUserGeneralDetails", DNArray, domainName);
                        queryList.add(RelationalAPI.getInstance().getSelectSQL(userQuery));
                    }
                    if (objectType.contains("groups")) {
                        final SelectQuery groupQuery = getObjectQuery("ADSMGroupGeneralDetails", DNArray, domainName);
                        queryList.add(RelationalAPI.getInstance().getSelectSQL(groupQuery));
                    }
                    if (objectType.contains("contact")) {
                        final SelectQuery contactQuery = getObjectQuery("ADSMContactGeneralDetails", DNArray, domainName);
                        queryList.add(RelationalAPI.getInstance().getSelectSQL(contactQuery));
                    }
                    if (objectType.contains("computer")) {
                        final SelectQuery computerQuery = getObjectQuery("ADSMComputerGeneralDetails", DNArray, domainName);
                        queryList.add(RelationalAPI.getInstance().getSelectSQL(computerQuery));
                    }
                }
                // Two domains with types users and contact give four selects and a union; one
                // domain with only groups gives one plain select. If objectType holds none of the
                // four strings, queryList stays empty, get(0) throws, and the catch returns null.
                if (queryList.size() > 1) {
                    queryString = queryGen.getUnionQuery(0, 0, "GUID", true, queryList);
                }
                else {
                    queryString = (String)queryList.get(0);
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return queryString;
    }
    
    /**
     * Selects OBJECT_GUID as GUID and DISTINGUISHED_NAME as DN from the given table, filtered by
     * the DN list, the IS_DELETED criterion and the domain name. The aliases give every object
     * table the same column names, so the union in validDNsQuery and the callers' getString("DN")
     * work for all of them.
     */
    public static SelectQuery getObjectQuery(final String tableName, final String[] DNArray, final String domainName) {
        final SelectQuery query = (SelectQuery)new SelectQueryImpl(Table.getTable(tableName));
        query.addSelectColumn(Column.getColumn(tableName, "OBJECT_GUID", "GUID"));
        query.addSelectColumn(Column.getColumn(tableName, "DISTINGUISHED_NAME", "DN"));
        Criteria userCrit = new Criteria(Column.getColumn(tableName, "DISTINGUISHED_NAME"), (Object)DNArray, 8);
        userCrit = userCrit.and(new Criteria(Column.getColumn(tableName, "IS_DELETED"), (Object)1, 0));
        userCrit = userCrit.and(new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), (Object)domainName, 0));
        query.setCriteria(userCrit);
        return query;
    }
    
    /**
     * Single-domain form: wraps the DN array in a one-entry map, so callers that already know the
     * domain share the per-domain query builder.
     */
    public static String validDNsQuery(final String[] dNArray, final String domainName, final ArrayList objectType) {
        final Hashtable<String, ArrayList<String>> hash = new Hashtable<String, ArrayList<String>>();
        hash.put(domainName, new ArrayList<String>(Arrays.asList(dNArray)));
        return validDNsQuery(hash, objectType);
    }
}
