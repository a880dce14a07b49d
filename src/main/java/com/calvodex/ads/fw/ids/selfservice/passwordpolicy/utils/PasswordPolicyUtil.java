/*
 * Builds persistence queries and criteria over the password-policy tables (rules, rule categories,
 * policy-to-rule mappings, rule values, per-locale display text and policy params) and reads or
 * writes single policy values. The query builders stack: getRulesVsCategoryQuery gives the
 * rule/category base, the rule-values variant adds value rows, getRulesVsPolicyRuleQuery joins the
 * mappings and narrows to one policy by replacing the criteria, and the display-text variants join
 * per-locale text on RULE_MAPPING_ID. Single-value lookups go through DBUtil.getColumnValue,
 * several with a cached-persistence switch. Default policies store resource keys as names, so name
 * searches translate the localized text back to those keys. The class keeps no state apart from
 * its logger.
 */
package com.calvodex.ads.fw.ids.selfservice.passwordpolicy.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.adapter.PasswordPolicyAdapter;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers only; each query builder returns a fresh SelectQuery or mutates the one passed
 * in, so callers own the result.
 */
public class PasswordPolicyUtil {

    private static final Logger LOGGER = Logger.getLogger(PasswordPolicyUtil.class.getName());

    /**
     * Rule, category, value and display-text rows for one policy, narrowed to one locale. The base
     * is built unsorted, so isDefaultSort=true leaves the query with no sort column at all, and
     * false orders by DISPLAY_ORDER.
     */
    public static SelectQuery getPasswordPolicyQueryWithDisplayText(long policyId,long localeId, boolean isDefaultSort) {
        SelectQuery query = getRulesVsCategoryQueryWithRuleValues(false);
        // Must run before the criteria is read below: it sets the POLICY_ID criteria that the
        // locale filter is ANDed onto, and getCriteria would hold no criteria otherwise.
        getRulesVsPolicyRuleQuery(query, policyId);

        query.addJoin(new Join("ADSPasswordPolicyVsRule", "ADSPasswordPolicyRuleDisplayText", new String[] { "RULE_MAPPING_ID" }, new String[] { "RULE_MAPPING_ID" },1));

        query.addSelectColumn(Column.getColumn("ADSPasswordPolicyRuleDisplayText","*"));

        // Rows without display text (null locale) are kept alongside those of the requested locale
        Criteria displayTextCrit = new Criteria(Column.getColumn("ADSPasswordPolicyRuleDisplayText", "LOCALE_ID"), localeId, QueryConstants.EQUAL);
        displayTextCrit = displayTextCrit.or(new Criteria(Column.getColumn("ADSPasswordPolicyRuleDisplayText", "LOCALE_ID"), null, QueryConstants.EQUAL));

        // The effect is POLICY_ID = policyId AND (LOCALE_ID = localeId OR LOCALE_ID is null).
        Criteria criteria = query.getCriteria().and(displayTextCrit);

        query.setCriteria(criteria);

        if(!isDefaultSort){
            query.addSortColumn(new SortColumn("ADSPasswordPolicyRuleDisplayText","DISPLAY_ORDER",true));
        }
        return query;
    }

    /**
     * Unlike the locale overload, this has no rule values and no locale filter, so display-text
     * rows of every locale come back, and no sort is added.
     */
    public static SelectQuery getPasswordPolicyQueryWithDisplayText(long policyId) {
        SelectQuery query = getPasswordPolicyQuery(policyId,false);
        query.addJoin(new Join("ADSPasswordPolicyVsRule", "ADSPasswordPolicyRuleDisplayText", new String[] { "RULE_MAPPING_ID" }, new String[] { "RULE_MAPPING_ID" },1));
        Criteria criteria = new Criteria(Column.getColumn("ADSPasswordPolicyVsRule", "POLICY_ID"), policyId, QueryConstants.EQUAL);
        // setCriteria replaces the criteria set by getPasswordPolicyQuery, leaving only the
        // POLICY_ID match.
        query.setCriteria(criteria);
        query.addSelectColumn(Column.getColumn("ADSPasswordPolicyRuleDisplayText","*"));
        return query;
    }

    /**
     * policyId is unboxed, so a null id throws NullPointerException before any query is built.
     */
    public static SelectQuery getPasswordPolicyQuery(Long policyId,boolean isDefaultSort) {
        SelectQuery query = getRulesVsCategoryQuery(isDefaultSort);
        getRulesVsPolicyRuleQuery(query, policyId.longValue());
        return query;
    }

    public static SelectQuery getRulesVsCategoryQueryWithRuleValues(boolean isDefaultSort){
        SelectQuery query = getRulesVsCategoryQuery(isDefaultSort);
        query.addJoin(new Join("ADSPasswordPolicyRules",
                "ADSPasswordPolicyRuleVsValues", new String[] { "RULE_ID" }, new String[] { "RULE_ID" }, 1));
        query.addSelectColumn(Column.getColumn("ADSPasswordPolicyRuleVsValues","*"));
        return query;
    }

    /**
     * Base join chain rules → rule-vs-category → category on RULE_ID, then RULE_CATEGORY_ID;
     * isDefaultSort adds an ascending PRIORITY sort.
     */
    public static SelectQuery getRulesVsCategoryQuery(boolean isDefaultSort){
        SelectQuery query = new SelectQueryImpl(Table.getTable("ADSPasswordPolicyRules"));
        query.addJoin(new Join("ADSPasswordPolicyRules",
                "ADSPasswordPolicyRuleVsCategory", new String[] { "RULE_ID" }, new String[] { "RULE_ID" }, 1));
        query.addJoin(new Join("ADSPasswordPolicyRuleVsCategory",
                "ADSPasswordPolicyRulesCategory", new String[] { "RULE_CATEGORY_ID" }, new String[] { "RULE_CATEGORY_ID" }, 1));
        query.addSelectColumn(Column.getColumn("ADSPasswordPolicyRulesCategory","*"));
        query.addSelectColumn(Column.getColumn("ADSPasswordPolicyRuleVsCategory","*"));
        query.addSelectColumn(Column.getColumn("ADSPasswordPolicyRules","*"));
        if(isDefaultSort){
            query.addSortColumn(new SortColumn("ADSPasswordPolicyRules", "PRIORITY", true));
        }
        return query;
    }

    /**
     * Rules joined to their mappings for one policy, with no category or value columns.
     */
    public static SelectQuery getRulesVsPolicyRuleQuery(long policyId){
        SelectQuery query = new SelectQueryImpl(Table.getTable("ADSPasswordPolicyRules"));
        getRulesVsPolicyRuleQuery(query, policyId);
        return query;
    }

    /**
     * Mutates the given query instead of returning one. setCriteria discards any criteria already
     * on it, so extra conditions must be ANDed on after this call, as the locale overload does.
     */
    public static void getRulesVsPolicyRuleQuery(SelectQuery query, long policyId) {
        query.addJoin(new Join("ADSPasswordPolicyRules",
                "ADSPasswordPolicyVsRule", new String[] { "RULE_ID" }, new String[] { "RULE_ID" }, 1));
        query.addSelectColumn(Column.getColumn("ADSPasswordPolicyVsRule","*"));
        Criteria criteria = new Criteria(Column.getColumn("ADSPasswordPolicyVsRule", "POLICY_ID"), policyId, QueryConstants.EQUAL);
        query.setCriteria(criteria);
    }

    /**
     * Maps each returned rule row's RULE_NAME to its RULE_ID; if two rows share a name, the later
     * row in iteration order wins.
     */
    public static HashMap<String,Long> getRuleNameVsIDMap() throws Exception {
        HashMap<String,Long> ruleNameVsId= new HashMap<>();
        DataObject dObj = (DataObject) CommonUtil.getPersistence().get("ADSPasswordPolicyRules", (Criteria) null);
        Iterator it = dObj.getRows("ADSPasswordPolicyRules");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            ruleNameVsId.put((String) row.get("RULE_NAME"), (Long) row.get("RULE_ID"));
        }
        return ruleNameVsId;
    }

    public static Criteria getPasswordPolicyCriteria(long policyId){
        return new Criteria(Column.getColumn("ADSPasswordPolicy", "POLICY_ID"), policyId, QueryConstants.EQUAL);
    }

    /**
     * Reads the whole file into memory and decodes it with the platform default charset before
     * parsing; a missing file surfaces as IOException, bad JSON as JSONException.
     */
    public static JSONObject parseJSON(String filePath) throws SecurityException, JSONException, IOException {
        File file = new File(filePath);
        String jsonString = new String(Files.readAllBytes(Paths.get(file.toURI())));
        return new JSONObject(jsonString);
    }

	/**
	 * A policy is custom when IS_DEFAULT_POLICY is false; if no policy row matches, the null value
	 * makes the boolean cast throw NullPointerException.
	 */
	public static boolean isCustomPasswordPolicy(long policyId) {
		return !(boolean) getPasswordPolicyInfo(policyId, "IS_DEFAULT_POLICY");
	}
	public static boolean isCustomPasswordPolicy(long policyId,boolean isCachedPersistence) {
		return !(boolean) getPasswordPolicyInfo(policyId, "IS_DEFAULT_POLICY",isCachedPersistence);
	}

	/**
	 * Boolean.parseBoolean yields true only for "true" in any case, so an absent or other value
	 * reads as disabled.
	 */
	public static boolean isHIBPEnabled(){
	    return Boolean.parseBoolean(CommonUtil.getProductParamValue("IS_HIBP_ENABLED"));
    }
	
    public static boolean isHIBPEnabled(boolean isCachedPersistence){
        return Boolean.parseBoolean(CommonUtil.getProductParamValue(CommonUtil.getProductId(),"IS_HIBP_ENABLED",isCachedPersistence));
    }

    /**
     * Two lookups: the id of the rule named HIBP_RULE, then whether this policy maps to it. A
     * missing rule or mapping gives false, and any exception is logged and also gives false.
     */
    public static boolean isHIBPEnabledForPolicy(long passwordPolicyId){
	    try {
            Criteria hiBpCrit= new Criteria(Column.getColumn("ADSPasswordPolicyRules","RULE_NAME"),"HIBP_RULE", QueryConstants.EQUAL);
            Long ruleID = (Long)DBUtil.getColumnValue("ADSPasswordPolicyRules", "RULE_ID", hiBpCrit);
            if (ruleID == null) {
                return false;
            }

            Criteria criteria = new Criteria(Column.getColumn("ADSPasswordPolicyVsRule", "RULE_ID" ),ruleID, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("ADSPasswordPolicyVsRule", "POLICY_ID"), passwordPolicyId, QueryConstants.EQUAL));
            // The variable now holds RULE_MAPPING_ID; a non-null value means a mapping row for
            // this policy and rule exists.
            ruleID = (Long) DBUtil.getColumnValue("ADSPasswordPolicyVsRule", "RULE_MAPPING_ID", criteria);

            return ruleID != null;
        }catch(Exception e){
	        LOGGER.log(Level.WARNING,"PasswordPolicyUtil :: isHIBPEnabledForPolicy : exception - ",e);
            return false;
        }
    }

    public static String getPasswordPolicyName(long policyId) {
        return (String) getPasswordPolicyInfo(policyId, "POLICY_NAME");
    }

    /**
     * Reads any one column of the policy row by name; returns null when no policy row matches.
     */
    public static Object getPasswordPolicyInfo(long policyId, String columnName) {
        return DBUtil.getColumnValue("ADSPasswordPolicy", columnName, getPasswordPolicyCriteria(policyId));
    }
    public static Object getPasswordPolicyInfo(long policyId, String columnName, boolean isCachedPersistence) {
        return DBUtil.getColumnValue("ADSPasswordPolicy", columnName, getPasswordPolicyCriteria(policyId), isCachedPersistence);
    }

	/**
	 * Params are name/value rows keyed by POLICY_ID and PARAM_NAME; this returns PARAM_VALUE of
	 * the matching row, or null.
	 */
	public static Object getPasswordPolicyParam(long policyId, String paramName) {
		Criteria criteria= new Criteria(Column.getColumn("ADSPasswordPolicyParams","POLICY_ID"), policyId,QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("ADSPasswordPolicyParams", "PARAM_NAME"), paramName, QueryConstants.EQUAL));
		return DBUtil.getColumnValue("ADSPasswordPolicyParams", "PARAM_VALUE", criteria);
	}

	public static Long getPasswordPolicyID(String policyName) {
		// Defaults to cached persistence.
		return getPasswordPolicyID(policyName,true);
	}
	public static Long getPasswordPolicyID(String policyName,boolean isCachedPersistence) {
		Criteria criteria= new Criteria(Column.getColumn("ADSPasswordPolicy","POLICY_NAME"), policyName,QueryConstants.EQUAL);
		return (Long) DBUtil.getColumnValue("ADSPasswordPolicy", "POLICY_ID", criteria, isCachedPersistence);

	}

    /**
     * An absent param means not customised; a present value is cast to String and parsed, so only
     * "true" in any case counts.
     */
    public static boolean isDisplayTextCustomised(long policyId){
	    Object value = getPasswordPolicyParam(policyId,"IS_DISPLAY_TEXT_CUSTOMISED");
	    return value != null && Boolean.parseBoolean((String) value);
    }

	/**
	 * Each LOCALE_ID is turned into a String through String.valueOf, so a null id would appear as
	 * "null".
	 */
	public static List<String> getADSLocaleIds() throws DataAccessException {
		List<String> localeIds = new ArrayList<>();
		SelectQuery query = new SelectQueryImpl(Table.getTable("ADSLocaleDetails"));
		query.addSelectColumn(Column.getColumn("ADSLocaleDetails","LOCALE_ID"));
		DataObject dObj = CommonUtil.getPersistence().get(query);
		Iterator<Row> itr = dObj.getRows("ADSLocaleDetails");
		Row row;
		while (itr.hasNext()){
			row = itr.next();
			localeIds.add(String.valueOf(row.get("LOCALE_ID")));
		}
		return localeIds;
	}

	public static Criteria getCustomDisplayTextCriteria(Object ruleMappingId, Object localeId) {
		Criteria criteria = new Criteria(Column.getColumn("ADSPasswordPolicyRuleDisplayText", "RULE_MAPPING_ID"), ruleMappingId, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("ADSPasswordPolicyRuleDisplayText", "LOCALE_ID"), localeId, QueryConstants.EQUAL));
		return criteria;
	}

    /**
     * Updates the existing IS_DISPLAY_TEXT_CUSTOMISED row if there is one, changing only the first
     * row when several match.
     */
    public static void setDisplayTextCustomised(long policyId,boolean isCustomised) throws DataAccessException {
        Criteria criteria= new Criteria(Column.getColumn("ADSPasswordPolicyParams","PARAM_NAME"), "IS_DISPLAY_TEXT_CUSTOMISED",QueryConstants.EQUAL);
        criteria= criteria.and(new Criteria(Column.getColumn("ADSPasswordPolicyParams","POLICY_ID"), policyId, QueryConstants.EQUAL));
        DataObject dObj = CommonUtil.getPersistence().get("ADSPasswordPolicyParams", criteria);

        if(!dObj.isEmpty()){
            Row paramRow = dObj.getFirstRow("ADSPasswordPolicyParams");
            paramRow.set("PARAM_VALUE",isCustomised);
            dObj.updateRow(paramRow);
        }else if(isCustomised){
            // No param row yet; only create one when the flag is being turned on
            Row row = new Row("ADSPasswordPolicyParams");
            row.set("POLICY_ID",policyId);
            row.set("PARAM_NAME","IS_DISPLAY_TEXT_CUSTOMISED");
            row.set("PARAM_VALUE",true);
            dObj.addRow(row);
        }
        // Runs in every branch, including the one where nothing changed on the data object.
        CommonUtil.getPersistence().update(dObj);
    }

    public static long getCurrentLocale() throws Exception {
        // The adapter implementation is resolved through ObjectFactory under the key
        // PPE_IMPL_CLASS, and the locale id comes from it.
        PasswordPolicyAdapter impl = (PasswordPolicyAdapter) ObjectFactory.getInstance().getImpl("PPE_IMPL_CLASS");
        return impl.getProductCurrentLocale();
    }

	/**
	 * Returns the country code of the Locale that I18NUtil maps the id to.
	 */
	public static String getLocaleCountry(Long localeId){
		Locale locale = I18NUtil.getLocale(localeId);
		return locale.getCountry();
	}

	public static String getLocalizedString(long localeId, String key) throws Exception {
		return I18N.getInstance().getBundle().getString(key);
	}
    /**
     * Fixed rank of each rule key, from 1 for RES_CHARS_SPECIAL to 21 for
     * DISPLAY_PASSWORD_STRENGTH, for callers that order rules by key.
     */
    public static JSONObject getRuleOrder() {
		JSONObject ruleOrder = new JSONObject();
		ruleOrder.put("RES_CHARS_SPECIAL",1);
		ruleOrder.put("RES_CHARS_NUM",2);
		ruleOrder.put("RES_CHARS_UNICODE",3);
		ruleOrder.put("RES_CHARS_UPPR_CASE",4);
		ruleOrder.put("RES_CHARS_LWR_CASE",5);
		ruleOrder.put("RES_CHARS_WHITESPACE",6);
		ruleOrder.put("RES_CHARS_BEGIN_WITH",7);
		ruleOrder.put("RES_CHARS_DIGIT_AT_LAST",8);
		ruleOrder.put("RES_REPT_CHAR",9);
		ruleOrder.put("RES_REPT_USERNAME",10);
		ruleOrder.put("RES_REPT_SEQCHAR",11);
		ruleOrder.put("RES_PATTERN_PALINDROME",12);
		ruleOrder.put("RES_PATTERN_EXCLUDED_WORDS",13);
		ruleOrder.put("RES_PATTERN_DICTIONARY",14);
		ruleOrder.put("RES_LENGTH_MIN_LEN",15);
		ruleOrder.put("RES_LENGTH_MAX_LEN",16);
		ruleOrder.put("OVERRIDE_PHASSPHRASE_RULE",17);
		ruleOrder.put("MUST_SATISFY_RULES",18);
		ruleOrder.put("HIBP_RULE",19);
		ruleOrder.put("DISPLAY_COMPLEXITY_RULES",20);
		ruleOrder.put("DISPLAY_PASSWORD_STRENGTH",21);
		return ruleOrder;
    }

	/**
	 * Matches custom policies on POLICY_NAME using searchType directly. Default policies are
	 * matched with IN on the resource keys whose localized text fits the search. For example,
	 * searching "hipaa" with CONTAINS selects the HIPAA key only if its bundle text contains that
	 * word. The two halves are ORed.
	 */
	public static Criteria getPolicyNameCriteria(String searchPolicyName, int searchType) throws Exception {
		Criteria customPolicyCrit = new Criteria(Column.getColumn("ADSPasswordPolicy", "POLICY_NAME"), searchPolicyName, searchType, false);
		customPolicyCrit = customPolicyCrit.and(new Criteria(Column.getColumn("ADSPasswordPolicy", "IS_DEFAULT_POLICY"), false, QueryConstants.EQUAL));

		// Default policies store resource keys as names, so match on the localized display text instead
		Criteria defaultPolicyCrit = new Criteria(Column.getColumn("ADSPasswordPolicy", "POLICY_NAME"), defaultPolicyNameSearch(searchPolicyName, searchType).toArray(), QueryConstants.IN);
		defaultPolicyCrit = defaultPolicyCrit.and(new Criteria(Column.getColumn("ADSPasswordPolicy", "IS_DEFAULT_POLICY"), true, QueryConstants.EQUAL));
		Criteria criteria = defaultPolicyCrit.or(customPolicyCrit);
		return criteria;
	}

	/**
	 * Lowercases both the search and each localized default-policy name, then keeps the resource
	 * keys that match. Only CONTAINS and EQUAL are handled; any other searchType returns an empty
	 * list, and a null search throws NullPointerException.
	 */
	public static ArrayList<String> defaultPolicyNameSearch(String search, int seacrhType) throws Exception {
		ADSResourceBundle rb = I18N.getInstance().getBundle();
		ArrayList<String> policyKey = new ArrayList<>();
		String[] defaultKeys = {"ads.config.pwd_policy_enforcer.default_standard_policy", "ads.config.pwd_policy_enforcer.default_nist_800_63_policy", "ads.config.pwd_policy_enforcer.default_hipaa_policy", "ads.config.pwd_policy_enforcer.default_pci_dss_policy", "ads.config.pwd_policy_enforcer.default_gdpr_policy", "ads.config.pwd_policy_enforcer.default_iso_27001_policy", "ads.config.pwd_policy_enforcer.default_passphrases_policy"};
		search = search.toLowerCase();
		for (String key : defaultKeys) {
			String value = rb.getString(key).toLowerCase();
			switch (seacrhType) {
				case QueryConstants.CONTAINS:
					if (value.contains(search)) {
						policyKey.add(key);
					}
					break;
				case QueryConstants.EQUAL:
					if (value.equalsIgnoreCase(search)) {
						policyKey.add(key);
					}
					break;
			}
		}
		return policyKey;

	}
    
	/**
	 * Returns the policy's DICT_MATCH_TYPE and USE_DICT param rows; the OR is grouped before the
	 * AND, so both names stay limited to this policy.
	 */
	public static Object getPasswordPolicyParams(long policyId) {
		Criteria policyCrit = new Criteria(Column.getColumn("ADSPasswordPolicyParams","POLICY_ID"), policyId, QueryConstants.EQUAL);
		Criteria paramNameCrit = new Criteria(Column.getColumn("ADSPasswordPolicyParams","PARAM_NAME"), "DICT_MATCH_TYPE" , QueryConstants.EQUAL);
		paramNameCrit = paramNameCrit.or(new Criteria(Column.getColumn("ADSPasswordPolicyParams","PARAM_NAME"), "USE_DICT" , QueryConstants.EQUAL));
		Criteria criteria = policyCrit.and(paramNameCrit);	
        return DBUtil.getRows("ADSPasswordPolicyParams",criteria);
    }

	/**
	 * Unlike getPasswordPolicyName this calls toString on the value, so an unknown policy id
	 * throws NullPointerException instead of returning null.
	 */
	public static String getPolicyName(long policyId) {
		Criteria criteria = new Criteria(Column.getColumn("ADSPasswordPolicy", "POLICY_ID"), policyId, QueryConstants.EQUAL);
		return DBUtil.getColumnValue("ADSPasswordPolicy", "POLICY_NAME", criteria).toString();
	}

	/**
	 * Loads the rows whose POLICY_NAME equals the given value, then reads POLICY_ID from the
	 * loaded data object with the same criteria; the value must be the stored name, which for
	 * default policies is the resource key.
	 */
	public static Long getDefaultPasswordPolicyID(String displayName) throws DataAccessException {
		Criteria criteria= new Criteria(Column.getColumn("ADSPasswordPolicy","POLICY_NAME"), displayName,QueryConstants.EQUAL);
		DataObject dObj= CommonUtil.getPersistence().get("ADSPasswordPolicy",criteria);
		return (Long) dObj.getValue("ADSPasswordPolicy", "POLICY_ID", criteria);
	}



}
