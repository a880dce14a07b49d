/*
 * Builds the option data for a technician table's filters and fills each sub-filter JSON object in
 * place. getTechnicianFilterOptions finds each sub-filter's row in ADSUITableFilters and gives it
 * a default type. It then uses reflection to call the static method named in that row's
 * FILTER_METHOD column, passing the sub-filter. Those methods add value options, taken from the
 * database, from fixed lists or from a pluggable adapter, plus selection flags that are also
 * copied into a nested custom configuration. A method that returns a non-null object causes its
 * sub-filter to be removed, and the role and authentication methods read a static resource bundle
 * that getTechnicianFilterOptions sets first.
 */
package com.calvodex.ads.fw.onpremise.delegation.table;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.domain.ADSDomainHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.table.filter.ADSUITableFilterDataProviderOptions;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class TechnicianFilterOptions extends ADSUITableFilterDataProviderOptions {

    private static final Logger LOGGER = Logger.getLogger(TechnicianFilterOptions.class.getName());
    /**
     * Shared by every call. Each getTechnicianFilterOptions call reassigns it from the request's
     * RESOURCE_BUNDLE, and setRoleFilterData and getTechnicianAuthTypeFilterOption read it.
     */
    private static ADSResourceBundle resourceBundle;

    /**
     * Keys of the nested custom → configuration → select structure that addCustomConfiguration
     * builds.
     */
    private static final String CUSTOM_DATA = "custom";
    private static final String CONFIGURATION = "configuration";
    private static final String SELECT = "select";

    /**
     * Flag names that are written both as top-level keys of a filter and inside its select
     * configuration.
     */
    private static final String MULTI_SELECT = "multiple";
    private static final String ALLOW_ONLY_ONCE = "allowOnlyOnce";
    private static final String IS_MULTI_CHECKBOX = "isMultiCheckBox";

    /**
     * Sets each given option name to true under custom.configuration.select, replacing any custom
     * entry the filter already had; with no names the select object is empty. For example, passing
     * MULTI_SELECT and ALLOW_ONLY_ONCE gives a select object holding multiple=true and
     * allowOnlyOnce=true.
     */
    private static void addCustomConfiguration(JSONObject filterJSON, String... enabledOptions) {
        JSONObject configurationJSONObject = new JSONObject();
        for (String key : enabledOptions) {
            configurationJSONObject.put(key, true);
        }

        JSONObject configJSON = new JSONObject();
        configJSON.put(SELECT, configurationJSONObject);

        configJSON.put(SELECT, configurationJSONObject);

        JSONObject customData = new JSONObject();
        customData.put(CONFIGURATION, configJSON);

        filterJSON.put(CUSTOM_DATA, customData);
    }

    /**
     * Builds the same nesting as the varargs form but copies each value from the map, so an option
     * can be set to false.
     */
    private static void addCustomConfiguration(JSONObject filterJSON, Map<String, Boolean> options) {
        JSONObject configurationJSONObject = new JSONObject();
        for (Map.Entry<String, Boolean> entry : options.entrySet()) {
            configurationJSONObject.put(entry.getKey(), entry.getValue());
        }

        JSONObject configJSON = new JSONObject();
        configJSON.put(SELECT, configurationJSONObject);

        JSONObject customData = new JSONObject();
        customData.put(CONFIGURATION, configJSON);
        filterJSON.put(CUSTOM_DATA, customData);
    }

    /**
     * Gives every matched sub-filter type and runTimeType 103 before its filter method runs; a
     * method such as getTechnicianNameFilterOption can overwrite them afterwards.
     */
    private static void setFilterOptionData(Row filterRow, JSONObject filterJSON) {
        try {
            filterJSON.put("type", 103);
            filterJSON.put("runTimeType", 103);
        } catch (Exception exp) {
            LOGGER.log(Level.SEVERE, "Exception at getting technician filter options : ", exp);
        }
    }

    /**
     * Fills the request's sub-filters in place and writes the list back under SUB_FILTERS. Any
     * exception, including a missing SUB_FILTERS or DATA_OBJECT, is logged and ends the loop;
     * sub-filters handled so far stay changed and the rest stay untouched.
     */
    public static JSONArray getTechnicianFilterOptions(JSONObject requestObj) {
        JSONArray resultArr = new JSONArray();
        try {
            JSONArray subFilters = requestObj.optJSONArray("SUB_FILTERS");
            DataObject filterDo = (DataObject) requestObj.opt("DATA_OBJECT");
            // Must be stored before any filter method runs, because the role and authentication
            // options read it from the static field.
            resourceBundle = (ADSResourceBundle) requestObj.opt("RESOURCE_BUNDLE");
            for (int index = 0; index < subFilters.length(); index++) {
                JSONObject subFilter = subFilters.getJSONObject(index);
                // Matches the sub-filter's TABLE_FILTER_ID against the rows already held in the
                // supplied DataObject; a sub-filter with no matching row is kept unchanged.
                Row filterRow = filterDo.getRow("ADSUITableFilters", new Criteria(Column.getColumn("ADSUITableFilters", "TABLE_FILTER_ID"), subFilter.opt("TABLE_FILTER_ID"), 0));
                if (filterRow != null) {
                    String filterMethodName = (String) filterRow.get("FILTER_METHOD");
                    setFilterOptionData(filterRow, subFilter);
                    // The named method must be declared in this class, be static and take a single
                    // JSONObject, since invoke is called with a null target. A void method yields
                    // null, so it always keeps its sub-filter.
                    Method filterMethod = TechnicianFilterOptions.class.getDeclaredMethod(filterMethodName, JSONObject.class);
                    Object filterDataObj = filterMethod.invoke(null, subFilter);
                    // A non-null result means the filter does not apply and is dropped
                    if (filterDataObj != null) {
                        subFilters.remove(index);
                        // Stepping back after a removal means the next element, which has shifted
                        // into this index, is not skipped.
                        index--;
                    }
                }
            }
            requestObj.put("SUB_FILTERS", subFilters);
        } catch (Exception exp) {
            LOGGER.log(Level.SEVERE, "Exception at getting technician filter options : ", exp);
        }
        return resultArr;
    }

    /**
     * Overrides the default type with 102 and targets the login name and group name columns, with
     * no value list.
     */
    public static void getTechnicianNameFilterOption(JSONObject filterJSON) {
        filterJSON.put("type", 102);
        filterJSON.put("runTimeType", 102);
        filterJSON.put("id", "AaaLogin:NAME,FwTechnicianGroupDetails:GROUP_NAME");
    }

    /**
     * Lists every row of the domain table as an option whose value and id are DOMAIN_ID and whose
     * title is DOMAIN_NAME. Returns an empty JSONObject when there are no domains, so the caller
     * drops the filter. Otherwise it returns null, even after a logged exception, and the filter
     * is kept.
     */
    public static Object getTechnicianDomainFilterOption(JSONObject filterJSON) {
        try {
            DataObject dataObject = CommonUtil.getPersistence().get(ADSDomainHandler.tableName, (Criteria) null);
            Iterator iterator = dataObject.getRows(ADSDomainHandler.tableName);
            JSONArray domainList = new JSONArray();
            JSONObject domainJSON = new JSONObject();
            while (iterator.hasNext()) {
                domainJSON = new JSONObject();
                // The object is added before its fields are set; the array holds the reference, so
                // the fields set below still appear in it.
                domainList.put(domainJSON);
                Row row = (Row) iterator.next();
                domainJSON.put("value", row.get("DOMAIN_ID"));
                domainJSON.put("id", row.get("DOMAIN_ID"));
                domainJSON.put("title", row.get("DOMAIN_NAME"));
            }

            if (domainList.isEmpty()) {
                return new JSONObject();
            }
            filterJSON.put("valueOptions", domainList);
            filterJSON.put("id", "AaaLogin:DOMAINNAME<col_separator>FwTechnicianGroupDetails:DOMAIN_ID");
        } catch (Exception exp) {
            LOGGER.log(Level.SEVERE, "Exception at getting technician filter options : ", exp);
        }
        return null;
    }

    /**
     * Builds a multi-select authentication type list: product authentication first, then an
     * optional group of domains, then whatever the configured adapter adds. Always returns null,
     * so this filter is never dropped.
     */
    public static Object getTechnicianAuthTypeFilterOption(JSONObject filterJSON) {
        try {
            JSONArray authTypeList = new JSONArray();
            JSONObject authJSON = new JSONObject();
            // Joins the domain column ids and the application domain name with <separator>, the
            // same form the domain options get below.
            authJSON.put("value", "AaaLogin:DOMAINNAME<col_separator>FwTechnicianGroupDetails:DOMAIN_ID<separator>" + CommonUtil.getApplicationDomainName());
            authJSON.put("id", "AaaLogin:DOMAINNAME<col_separator>FwTechnicianGroupDetails:DOMAIN_ID<separator>" + CommonUtil.getApplicationDomainName());
            authJSON.put("title", "ads.tech_mgmt.auth_type.product_authentication");
            authTypeList.put(authJSON);

            JSONObject domainList = new JSONObject();
            // Reuses the domain filter on a scratch object. With no domains it returns before
            // setting valueOptions, so the empty default array applies and the domain group is
            // left out.
            getTechnicianDomainFilterOption(domainList);
            JSONArray domainArray = domainList.optJSONArray("valueOptions", new JSONArray());
            if (!domainArray.isEmpty()) {
                for (int index = 0; index < domainArray.length(); index++) {
                    JSONObject domain = domainArray.getJSONObject(index);
                    // Prefixes each domain with the column ids; for example, domain id 5 becomes
                    // "AaaLogin:DOMAINNAME<col_separator>FwTechnicianGroupDetails:DOMAIN_ID<separator>5".
                    // The id key is present here because it is set together with a non-empty
                    // valueOptions.
                    domain.put("id", ((String) domainList.get("id") + "<separator>" + domain.get("id")));
                    domain.put("value", ((String) domainList.get("id") + "<separator>" + domain.get("value")));
                }
                authJSON = new JSONObject();
                authJSON.put("OPT_GROUP", domainArray);
                // Needs resourceBundle set by getTechnicianFilterOptions; otherwise this throws,
                // the exception is logged and the filter gets no options.
                authJSON.put("LABEL", resourceBundle.getString("ads.centralised_technician.manage_tech_table.domain"));
                authTypeList.put(authJSON);
            }
            // The adapter implementation is looked up by key through ObjectFactory and may append
            // more entries before the list is stored.
            CentralisedTechnicianTableAdapter centralisedTechnicianTableInterface = (CentralisedTechnicianTableAdapter) ObjectFactory.getImplClassObj("CENTRALISED_TECHNICIAN_TABLE_ADAPTER_IMPL");
            centralisedTechnicianTableInterface.addCustomAuthTypeFilterOptions(authTypeList, resourceBundle);
            filterJSON.put("valueOptions", authTypeList);
            filterJSON.put("id", "ADSTechnician:AUTH_TYPE");
            filterJSON.put("multiple", true);
            filterJSON.put("isMultiCheckBox", true);
            filterJSON.put("allowOnlyOnce", true);
            addCustomConfiguration(filterJSON, MULTI_SELECT, IS_MULTI_CHECKBOX, ALLOW_ONLY_ONCE);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception at getting technician filter options : ", e);
        }
        return null;
    }

    /**
     * The IS_ADS_ROLES_ENABLED product parameter picks the role table: ADSRoles with ROLE_NAME
     * when true, AaaRole with NAME otherwise. Both use ROLE_ID as value and id.
     */
    public static void getTechnicianRoleFilterOption(JSONObject filterJSON) {
        try {
            JSONArray rolesList = new JSONArray();
            if (CommonUtil.getProductParamBooleanValue(CommonUtil.getProductId(), "IS_ADS_ROLES_ENABLED")) {
                setRoleFilterData(rolesList, "ADSRoles", "ROLE_NAME", "ROLE_ID");
            } else {
                setRoleFilterData(rolesList, "AaaRole", "NAME", "ROLE_ID");
            }
            filterJSON.put("valueOptions", rolesList);
            filterJSON.put("id", "ADSRoles:ROLE_ID,ADSRoles:ROLE_ID");
            filterJSON.put("multiple", true);
            filterJSON.put("isMultiCheckBox", true);
            filterJSON.put("allowOnlyOnce", true);
            addCustomConfiguration(filterJSON, MULTI_SELECT, IS_MULTI_CHECKBOX, ALLOW_ONLY_ONCE);
        } catch (Exception parentExp) {
            LOGGER.log(Level.SEVERE, "Exception at getting technician filter options : ", parentExp);
        }
    }

    /**
     * Appends one option per row of the given table. Each name is looked up under
     * "ads.delegation.parent." plus the name, and a result that still contains "ads.delegation."
     * counts as untranslated, so the raw name is kept. For example, role "Operator" stays
     * "Operator" unless the bundle has other text for "ads.delegation.parent.Operator".
     */
    private static void setRoleFilterData(JSONArray rolesList, String tableName, String roleNameKey, String roleIdKey) {
        try {
            DataObject dataObject = CommonUtil.getPersistence().get(tableName, (Criteria) null);
            Iterator iterator = dataObject.getRows(tableName);
            while (iterator.hasNext()) {
                JSONObject roleJSON = new JSONObject();
                Row row = (Row) iterator.next();
                // The entry is added before its fields are filled, so an exception in a later step
                // leaves a partial entry and stops the remaining rows.
                rolesList.put(roleJSON);
                String role = (String) row.get(roleNameKey);
                String i18role = resourceBundle.getString("ads.delegation.parent." + role);
                role = (i18role.contains("ads.delegation.") ? role : i18role);
                roleJSON.put("value", row.get(roleIdKey).toString());
                roleJSON.put("id", row.get(roleIdKey).toString());
                roleJSON.put("title", role);
            }
        } catch (Exception exp) {
            LOGGER.log(Level.SEVERE, "Exception at getting technician filter options : ", exp);
        }

    }

    /**
     * Offers user, AD group and AD OU object types only when CommonUtil.isWindows() is true;
     * otherwise it returns an empty JSONObject so the caller removes the filter.
     */
    public static Object getTechnicianTypeFilterOption(JSONObject filterJSON) {
        if (CommonUtil.isWindows()) {
            String[] objectTypes = {"ads.tech_mgmt.component.user", "ads.tech_mgmt.component.ad_group", "ads.tech_mgmt.component.ad_ou"};
            JSONArray groupList = new JSONArray();
            for (String objectType : objectTypes) {
                JSONObject groupJSON = getTypeFilterJSON(objectType);
                groupList.put(groupJSON);
            }
            filterJSON.put("valueOptions", groupList);
            filterJSON.put("id", "ADSTechnician:OBJECT_TYPE");
            filterJSON.put("multiple", true);
            filterJSON.put("isMultiCheckBox", true);
            filterJSON.put("allowOnlyOnce", true);
            addCustomConfiguration(filterJSON, MULTI_SELECT, IS_MULTI_CHECKBOX, ALLOW_ONLY_ONCE);
            return null;
        } else {
            return new JSONObject();
        }
    }

    /**
     * Single-choice status filter with two fixed options, ACTIVE:1 for enabled and DISABLED:0 for
     * disabled; the titles are resource keys.
     */
    public static void getTechnicianStatusFilterOption(JSONObject filterJSON) {
        JSONArray statusList = new JSONArray();
        JSONObject statusJSON = new JSONObject();
        statusJSON.put("value", "ACTIVE:1");
        statusJSON.put("id", "ACTIVE:1");
        statusJSON.put("title", "ads.tech_mgmt.header.category_selector.options.enabled_technicians");
        statusList.put(statusJSON);
        statusJSON = new JSONObject();
        statusJSON.put("value", "DISABLED:0");
        statusJSON.put("id", "DISABLED:0");
        statusJSON.put("title", "ads.tech_mgmt.header.category_selector.options.disabled_technicians");
        statusList.put(statusJSON);
        filterJSON.put("valueOptions", statusList);
        filterJSON.put("id", "AaaUserStatus:STATUS,FwTechnicianGroupDetails:GROUP_STATUS");
        filterJSON.put("allowOnlyOnce", true);
        filterJSON.put("multiple", false);
        filterJSON.put("isMultiCheckBox", false);

        // Uses the map form because this select configuration needs explicit false values, which
        // the varargs form cannot express.
        Map<String, Boolean> options = new LinkedHashMap<>();
        options.put("allowOnlyOnce", true);
        options.put("multiple", false);
        options.put("isMultiCheckBox", false);
        addCustomConfiguration(filterJSON, options);
    }

    /**
     * Uses the same resource key as value, id and title; its one caller passes object type keys.
     */
    private static JSONObject getTypeFilterJSON(String statusType) {
        JSONObject statusJson = new JSONObject();
        statusJson.put("value", statusType);
        statusJson.put("id", statusType);
        statusJson.put("title", statusType);
        return statusJson;
    }
}
