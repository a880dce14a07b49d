/*
 * Checks a candidate password against the rules of a stored password policy and reports the
 * outcome as a JSON object. validateWithPasswordPolicy loads the policy's rules and display texts
 * with one query. A long enough passphrase can end validation before any other rule runs.
 * Otherwise each non-general rule is sent by category to the character, repetition, pattern or
 * length checker, and the method counts how many enabled and mandatory rules pass. When the policy
 * maps the matching display rules, it also adds localized per-rule texts and a strength level from
 * 1 to 3. satisfiesPasswordPolicy reduces that result to a boolean and can also reject passwords
 * whose SHA-1 hash appears in the pwnedpasswords range API.
 */
package com.calvodex.ads.fw.ids.selfservice.passwordpolicy;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.ssl.ADSURLConnection;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.ids.selfservice.passwordpolicy.dictionary.PasswordPolicyDictAdapter;
import com.calvodex.ads.fw.ids.selfservice.passwordpolicy.dictionary.PasswordPolicyDictHandler;
import com.calvodex.ads.fw.ids.selfservice.passwordpolicy.utils.PasswordPolicyUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static methods and a logger, so the class keeps no state between calls and callers
 * need no instance.
 */
public class PasswordPolicyValidator {

    private static final Logger LOGGER = Logger.getLogger(PasswordPolicyValidator.class.getName());

    /**
     * Returns a plain verdict and reads it with a default of false. That default covers the
     * empty-password return, which sets only eSTATUS. The breach lookup runs only after the rules
     * pass, so a failing password never causes a network call.
     */
    public static boolean satisfiesPasswordPolicy(Long policyId, String newPassword, String displayName) {
        boolean isPwdPolicySatisfied = validateWithPasswordPolicy(policyId, newPassword, displayName).optBoolean("IS_PWDPOLICY_SATISFIED", false);

        // HIBPCheck checks the global switch again, so both the per-policy setting and the global
        // setting must be on. A failed lookup returns false, which leaves the password accepted.
        if (isPwdPolicySatisfied && PasswordPolicyUtil.isHIBPEnabledForPolicy(policyId)) {
            if (HIBPCheck(newPassword)) {
                isPwdPolicySatisfied = false;
            }
        }
        return isPwdPolicySatisfied;
    }

    /**
     * Fills the response in place with IS_PWDPOLICY_SATISFIED and, depending on the policy,
     * PASSWORD_POLICY_RULES, PASSWORD_STRENGTH_LEVEL and EXCLUDED_WORDS. Any exception, such as a
     * null password or a non-numeric rule value, is logged and recorded as IS_PWDPOLICY_SATISFIED
     * false. Keys already put before the failure stay in the response.
     */
    public static JSONObject validateWithPasswordPolicy(Long policyId, String newPassword, String displayName) {
        JSONObject response = new JSONObject();
        JSONArray rulesToSatisfy = new JSONArray();
        try {
            ADSResourceBundle rb = I18N.getInstance().getBundle();

            // An empty password returns early with only eSTATUS, without IS_PWDPOLICY_SATISFIED.
            if (newPassword.isEmpty()) {
                return response.put("eSTATUS", rb.getString("ads.pwd_policy_enforcer.validate_password_empty"));
            }
            // Passwords over 250 characters are rejected before any database work, so the response
            // carries no rule list and no strength level.
            if (newPassword.length() > 250) { //No I18N
                return response.put("IS_PWDPOLICY_SATISFIED", false);
            }
            long localeID = PasswordPolicyUtil.getCurrentLocale();
            // The customisation flag is passed negated to the query builder. Every later lookup in
            // this class reads the one DataObject it returns and runs no further query.
            boolean isUItextCustomised = PasswordPolicyUtil.isDisplayTextCustomised(policyId);
            SelectQuery pwdPolicyQuery = PasswordPolicyUtil.getPasswordPolicyQueryWithDisplayText(policyId, localeID, !isUItextCustomised);
            DataObject dObj = CommonUtil.getPersistence().get(pwdPolicyQuery);
            Iterator<Row> itr = dObj.getRows("ADSPasswordPolicyVsRule"); //No I18N

            // Each display switch counts as on when the policy maps its rule at all. The mapped
            // value is never read.
            boolean showPasswordComplexityAllowed = showPasswordComplexityAllowed(dObj);
            boolean showPasswordStrengthAllowed = showPasswordStrengthAllowed(dObj);

            // A passphrase that meets OVERRIDE_PHASSPHRASE_RULE ends validation here. The helper
            // has already filled the response, and no other rule is evaluated or listed.
            if (isPassPhraseRuleSatisfied(dObj, newPassword, showPasswordStrengthAllowed, showPasswordComplexityAllowed, response)) {
                return response;
            }
            int enabledRulesCount = 0;
            int enabledRulesSatisfiedCount = 0;
            int mandatedRulesCount = 0;
            int mandatedRulesSatisfiedCount = 0;
            boolean patternRuleSatisfied = false;
            boolean dictionaryRuleSatisfied = false;

            // Character-class counts are computed once, before the loop, and shared by every
            // RESTRICT_CHARACTERS rule.
            JSONObject pwdCharTypeCount = PasswordPolicyValidator.getIndividualCharTypeCounts(newPassword);

            while (itr.hasNext()) {
                Row policyVsruleRow = itr.next();

                // Each policy-to-rule mapping is resolved to its rule definition row. The rule id
                // then leads through the rule-to-category table to the category name that chooses
                // the checker.
                Row ruleRow = dObj.getRow("ADSPasswordPolicyRules", new Criteria(Column.getColumn("ADSPasswordPolicyRules", "RULE_ID"), policyVsruleRow.get("RULE_ID"), QueryConstants.EQUAL)); //No I18N

                //RULE_CATEGORY_ID (mapping table)
                Long categoryVsRuleId = (Long) dObj.getValue("ADSPasswordPolicyRuleVsCategory", "RULE_CATEGORY_ID", new Criteria(Column.getColumn("ADSPasswordPolicyRuleVsCategory", "RULE_ID"), policyVsruleRow.get("RULE_ID"), QueryConstants.EQUAL));

                //RULE_CATEGORY_NAME 
                String categoryName = (String) dObj.getValue("ADSPasswordPolicyRulesCategory", "RULE_CATEGORY_NAME", new Criteria(Column.getColumn("ADSPasswordPolicyRulesCategory", "RULE_CATEGORY_ID"), categoryVsRuleId, QueryConstants.EQUAL));

                String ruleName = (String) ruleRow.get("RULE_NAME"); // No I18N

                String ruleValue = (String) policyVsruleRow.get("VALUE"); // No I18N

                // Rules in GENERAL_CATEGORY are skipped before any counting. They add to neither
                // the enabled nor the mandatory totals and never appear in the rule list.
                if (categoryName.equals("GENERAL_CATEGORY")) {
                    continue;
                }
                enabledRulesCount++;
                boolean ruleSatisfied = false;

                // Mandatory rules are counted on their own so the verdict can require every one of
                // them to pass, whatever the overall count.
                boolean isMandatoryRule = (Boolean) policyVsruleRow.get("IS_MANDATORY"); // No I18N
                if (isMandatoryRule) {
                    mandatedRulesCount++;
                }
                // A category with no case here leaves ruleSatisfied false, so that rule counts as
                // enabled but failed.
                switch (categoryName) {
                    case "RESTRICT_CHARACTERS": // No I18N
                        ruleSatisfied = isSatisfiesCharacterRule(newPassword, ruleName, ruleValue, pwdCharTypeCount);
                        break;
                    case "RESTRICT_REPETITION": // No I18N
                        ruleSatisfied = isSatisfiesRepetitionRule(newPassword, displayName, ruleName, ruleValue);
                        break;
                    case "RESTRICT_PATTERN": // No I18N
                        ruleSatisfied = isSatisfiesPatternRule(policyId, newPassword, ruleName, ruleValue);
                        // A passing excluded-words rule or dictionary rule is flagged so it can be
                        // taken out of the count when a MUST_SATISFY_RULES threshold applies.
                        if (ruleSatisfied) {
                            if (ruleName.equals("RES_PATTERN_EXCLUDED_WORDS")) { //No I18N
                                patternRuleSatisfied = true;
                            } else if (ruleName.equals("RES_PATTERN_DICTIONARY")) { //No I18N
                                dictionaryRuleSatisfied = true;
                            }
                        }
                        break;
                    case "RESTRICT_LENGTH": //No I18N
                        ruleSatisfied = isSatisfiesLengthRule(newPassword, ruleName, ruleValue);
                        break;
                }
                if (ruleSatisfied) {
                    enabledRulesSatisfiedCount++;
                    if (isMandatoryRule) {
                        mandatedRulesSatisfiedCount++;
                    }
                }
                if (showPasswordComplexityAllowed) {
                    JSONObject ruleObj = new JSONObject();
                    ruleObj.put("IS_RULE_SATISFIED", ruleSatisfied); // No I18N
                    // A null value becomes an empty string so the {0} replacement and the
                    // excluded-words split below always have a string to work on.
                    if (ruleValue == null) {
                        ruleValue = "";
                    }
                    // Custom UI text for this policy-rule mapping and locale takes precedence over
                    // the default text. Its {0} placeholder is filled with the allow or deny text
                    // chosen by USE_DICT for the dictionary rule, and with the rule's value
                    // argument for all other rules.
                    Row displayTextRow = dObj.getRow("ADSPasswordPolicyRuleDisplayText", PasswordPolicyUtil.getCustomDisplayTextCriteria(policyVsruleRow.get("RULE_MAPPING_ID"), localeID)); //No I18N
                    Object customUIText = displayTextRow == null ? null : displayTextRow.get("UI_TEXT"); //No I18N
                    String displayText;
                    if (customUIText != null) {
                        displayText = customUIText.toString();
                        if (displayText.contains("{0}")) { //No I18N
                            if (ruleName.equals("RES_PATTERN_DICTIONARY")) { //No I18N
                                JSONObject dictValues = PasswordPolicyDictHandler.getDictionaryType(policyId);
                                if (dictValues.getInt("USE_DICT") == 2) { //No I18N
                                    displayText = displayText.replace("{0}", rb.getString("ads.config.pwd_policy_enforcer.dict_use_type_option_allow"));
                                } else {
                                    displayText = displayText.replace("{0}", rb.getString("ads.config.pwd_policy_enforcer.dict_use_type_option_deny"));
                                }
                            } else {
                                displayText = displayText.replace("{0}", getDisplayTextArgument(dObj, (long) ruleRow.get("RULE_ID"), ruleValue, (int) ruleRow.get("RULE_INPUT_TYPE"), localeID)); //No I18N
                            }
                        }
                    } else {
                        // Without custom text, the localized default is keyed by the rule name,
                        // and the rule id and input type decide how the value is shown.
                        displayText = getDefaultDisplayText(dObj, (Long) ruleRow.get("RULE_ID"), ruleName, ruleValue, (int) ruleRow.get("RULE_INPUT_TYPE"), localeID); //No I18N
                    }
                    ruleObj.put("RULE_DISPLAY_NAME", displayText); //No I18N
                    ruleObj.put("RULE_NAME", ruleName);
                    if ("RES_PATTERN_EXCLUDED_WORDS".equalsIgnoreCase(ruleName)) { //No I18N
                        // The excluded words are also returned as an array. For example, the value
                        // abc,xyz gives two entries, and an empty value gives one empty entry.
                        response.put("EXCLUDED_WORDS", ruleValue.split(",")); //No I18N
                    }
                    rulesToSatisfy.put(ruleObj);
                }
            }
            if (showPasswordComplexityAllowed) {
                response.put("PASSWORD_POLICY_RULES", rulesToSatisfy); // No I18N
            }
            // MUST_SATISFY_RULES is found by name among the loaded rule definitions. It applies
            // only if this policy also has a mapping row for that rule id.
            Long mustSatisfyRuleID = (Long) dObj.getValue("ADSPasswordPolicyRules", "RULE_ID", new Criteria(Column.getColumn("ADSPasswordPolicyRules", "RULE_NAME"), "MUST_SATISFY_RULES", QueryConstants.EQUAL)); //No I18N

            Row mustSatisfyRuleRow = dObj.getRow("ADSPasswordPolicyVsRule", new Criteria(Column.getColumn("ADSPasswordPolicyVsRule", "RULE_ID"), mustSatisfyRuleID, QueryConstants.EQUAL)); //No I18N

            boolean passwordPolicySatisfied;
            if (mustSatisfyRuleRow != null) {
                // The threshold is the mapped VALUE parsed as an int. A non-numeric value throws
                // and ends in the catch as not satisfied.
                int mustSatisfyAtLeastRuleValue = Integer.parseInt((String) dObj.getValue("ADSPasswordPolicyVsRule", "VALUE", new Criteria(Column.getColumn("ADSPasswordPolicyVsRule", "RULE_ID"), mustSatisfyRuleID, QueryConstants.EQUAL))); //No I18N

                // A passing excluded-words or dictionary rule does not count toward the threshold.
                // If the rule is mandatory, it still counts in the mandatory totals.
                if (patternRuleSatisfied) {
                    enabledRulesSatisfiedCount--;
                }
                if (dictionaryRuleSatisfied) {
                    enabledRulesSatisfiedCount--;
                }
                // Example: threshold 3 and five enabled rules, four of which pass, including the
                // dictionary rule, with both mandatory rules passing. The count drops to 3, 3 >= 3
                // holds, and the policy is satisfied.
                passwordPolicySatisfied = enabledRulesSatisfiedCount >= mustSatisfyAtLeastRuleValue && mandatedRulesSatisfiedCount == mandatedRulesCount;

                if (showPasswordStrengthAllowed) {
                    // Optional plus mandatory satisfied adds back up to
                    // enabledRulesSatisfiedCount, so level 3 is given exactly when the policy is
                    // satisfied.
                    int optionalRulesSatisfiedCount = enabledRulesSatisfiedCount - mandatedRulesSatisfiedCount;
                    int satisfiedRulesCount = optionalRulesSatisfiedCount + mandatedRulesSatisfiedCount;
                    if (satisfiedRulesCount >= mustSatisfyAtLeastRuleValue && passwordPolicySatisfied) {
                        response.put("PASSWORD_STRENGTH_LEVEL", 3); // No I18N

                    } else {
                        // Level 2 needs more than half the threshold. With threshold 4, two
                        // satisfied rules give level 1 and three give level 2.
                        double half = mustSatisfyAtLeastRuleValue / 2.0;
                        if (satisfiedRulesCount > half) {
                            response.put("PASSWORD_STRENGTH_LEVEL", 2); // No I18N

                        } else {
                            response.put("PASSWORD_STRENGTH_LEVEL", 1); // No I18N

                        }
                    }
                }
            } else {
                // Without a threshold, every enabled rule must pass. Mandatory flags then change
                // nothing, and excluded-words and dictionary rules count like any other rule.
                passwordPolicySatisfied = enabledRulesSatisfiedCount >= enabledRulesCount;

                if (showPasswordStrengthAllowed) {
                    if (passwordPolicySatisfied) {
                        response.put("PASSWORD_STRENGTH_LEVEL", 3); // No I18N

                    } else {
                        // Example: five enabled rules with three passing fails the policy, but 3 >
                        // 2.5 gives level 2. Two passing rules give level 1.
                        double half = enabledRulesCount / 2.0;
                        if (enabledRulesSatisfiedCount > half) {
                            response.put("PASSWORD_STRENGTH_LEVEL", 2); // No I18N

                        } else {
                            response.put("PASSWORD_STRENGTH_LEVEL", 1); // No I18N

                        }
                    }
                }
            }
            response.put("IS_PWDPOLICY_SATISFIED", passwordPolicySatisfied); // No I18N

        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "PasswordPolicyValidator :: validateWithPasswordPolicy : exception - ", exception); //No I18N
            response.put("IS_PWDPOLICY_SATISFIED", false); // No I18N
        }
        return response;
    }

    /**
     * Returns true only when the policy maps OVERRIDE_PHASSPHRASE_RULE and the password length
     * reaches its VALUE. For example, the value 20 accepts any password of 20 or more characters.
     * In that case the method writes the verdict, strength level 3 and a one-entry rule list into
     * the caller's response itself; otherwise it leaves the response untouched.
     */
    public static boolean isPassPhraseRuleSatisfied(DataObject dObj, String newPassword, boolean showPasswordStrengthAllowed, boolean showPasswordComplexityAllowed, JSONObject response) throws Exception {
        ADSResourceBundle rb = I18N.getInstance().getBundle();
        Row passPhraseRow = dObj.getRow("ADSPasswordPolicyRules", new Criteria(Column.getColumn("ADSPasswordPolicyRules", "RULE_NAME"), "OVERRIDE_PHASSPHRASE_RULE", QueryConstants.EQUAL)); //No I18N
        if (passPhraseRow != null) {
            Row policyVsRuleRow = dObj.getRow("ADSPasswordPolicyVsRule", new Criteria(Column.getColumn("ADSPasswordPolicyVsRule", "RULE_ID"), passPhraseRow.get("RULE_ID"), QueryConstants.EQUAL)); //No I18N
            if (policyVsRuleRow != null) {
                String ruleValue = (String) dObj.getValue("ADSPasswordPolicyVsRule", "VALUE", new Criteria(Column.getColumn("ADSPasswordPolicyVsRule", "RULE_ID"), passPhraseRow.get("RULE_ID"), QueryConstants.EQUAL)); //No I18N

                // A non-numeric VALUE throws out of this method, and the caller's catch turns that
                // into a failed validation.
                if (newPassword.length() >= Integer.parseInt(ruleValue)) {
                    JSONObject ruleObj = new JSONObject();
                    if (showPasswordComplexityAllowed) {
                        // The display text comes from the rule's validator_ key with the required
                        // length as its only argument.
                        ruleObj.put("RULE_DISPLAY_NAME", rb.handleGetObject("ads.config.pwd_policy_enforcer.validator_" + ("OVERRIDE_PHASSPHRASE_RULE".toLowerCase()), new String[]{ruleValue})); //No I18N
                        ruleObj.put("IS_RULE_SATISFIED", true); // No I18N
                        ruleObj.put("RULE_NAME", "OVERRIDE_PHASSPHRASE_RULE"); //No I18N
                        response.put("PASSWORD_POLICY_RULES", new JSONArray().put(ruleObj)); // No I18N
                    }
                    if (showPasswordStrengthAllowed) {
                        response.put("PASSWORD_STRENGTH_LEVEL", 3); // No I18N
                    }
                    response.put("IS_PWDPOLICY_SATISFIED", true); // No I18N
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds the localized default text keyed by the lowercased rule name. Input type 2 hands off
     * to getDefaultDisplayTextForDropdownRule, which shows value names. The dictionary rule always
     * gets the deny text here, whatever USE_DICT is. Other rules show their raw value.
     */
    public static String getDefaultDisplayText(DataObject dObj, long ruleId, String ruleName, String ruleValue, int ruleInputType, long localeId) throws Exception {
        if (ruleInputType == 2) {
            return getDefaultDisplayTextForDropdownRule(dObj, ruleId, ruleName, ruleValue, localeId);
        } else {
            if (ruleName.equals("RES_PATTERN_DICTIONARY")) { //No I18N
                return PasswordPolicyUtil.getLocalizedString(localeId, "ads.config.pwd_policy_enforcer.validator_" + ruleName.toLowerCase()).replace("{0}", PasswordPolicyUtil.getLocalizedString(localeId, "ads.config.pwd_policy_enforcer.dict_use_type_option_deny"));
            }
            return PasswordPolicyUtil.getLocalizedString(localeId, "ads.config.pwd_policy_enforcer.validator_" + ruleName.toLowerCase()).replace("{0}", ruleValue);  //No I18N
        }
    }

    /**
     * Fills {0} with the localized names of the rule's stored values rather than the values
     * themselves.
     */
    public static String getDefaultDisplayTextForDropdownRule(DataObject dObj, long ruleId, String ruleName, String ruleValue, long localeId) throws Exception {
        return PasswordPolicyUtil.getLocalizedString(localeId, "ads.config.pwd_policy_enforcer.validator_" + ruleName.toLowerCase()).replace("{0}", getDropdownRuleValueDisplayText(dObj, ruleId, ruleValue, localeId)); // No I18N
    }

    /**
     * Supplies the {0} argument for custom UI text along the same lines as the default path:
     * translated value names for input type 2 and the raw value for any other type.
     */
    public static String getDisplayTextArgument(DataObject dObj, long ruleId, String ruleValue, int ruleInputType, long localeId) throws Exception {
        if (ruleInputType == 2) {
            return getDropdownRuleValueDisplayText(dObj, ruleId, ruleValue, localeId);
        } else {
            return ruleValue;
        }
    }

    /**
     * Turns a comma-separated list of stored values into localized names joined by the localized
     * or-text. For example, 1,4 with names found for both gives the first name, the or-text and
     * the second name, separated by spaces. Values with no row or no display text are logged and
     * skipped, so a list of unknown values yields an empty string.
     */
    public static String getDropdownRuleValueDisplayText(DataObject dObj, long ruleId, String ruleValue, long localeId) throws Exception {
        StringBuffer displayText = new StringBuffer();
        for (String value : ruleValue.split(",")) {
            Criteria crit = new Criteria(Column.getColumn("ADSPasswordPolicyRuleVsValues", "RULE_ID"), ruleId, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("ADSPasswordPolicyRuleVsValues", "RULE_VALUE"), value, QueryConstants.EQUAL));
            Row ruleVsValueRow = dObj.getRow("ADSPasswordPolicyRuleVsValues", crit); // No I18N
            Object valueDisplayText = ruleVsValueRow == null ? null : ruleVsValueRow.get("RULE_VALUE_DISPLAY_TEXT"); //No I18N
            if (valueDisplayText == null) {
                LOGGER.log(Level.WARNING, "PasswordPolicyValidator :: getDropdownRuleValueDisplayText : no display text for rule {0}, value - {1}", new Object[]{ruleId, value});
                continue;
            }
            // The separator goes before every kept name except the first, so skipped values never
            // leave a leading or doubled separator.
            if (displayText.length() > 0) {
                displayText.append(" ").append(PasswordPolicyUtil.getLocalizedString(localeId, "ads.config.pwd_policy_enforcer.validator_res_chars_begin_with_or_text")).append(" ");
            }
            displayText.append(PasswordPolicyUtil.getLocalizedString(localeId, (String) valueDisplayText));
        }
        return displayText.toString();
    }

    /**
     * True only when DISPLAY_COMPLEXITY_RULES is among the loaded rule definitions and this policy
     * maps it.
     */
    public static boolean showPasswordComplexityAllowed(DataObject dObj) throws DataAccessException {
        Row ruleRow = dObj.getRow("ADSPasswordPolicyRules", new Criteria(Column.getColumn("ADSPasswordPolicyRules", "RULE_NAME"), "DISPLAY_COMPLEXITY_RULES", QueryConstants.EQUAL)); //No I18N
        if (ruleRow != null) {
            Row policyVsRuleRow = dObj.getRow("ADSPasswordPolicyVsRule", new Criteria(Column.getColumn("ADSPasswordPolicyVsRule", "RULE_ID"), ruleRow.get("RULE_ID"), QueryConstants.EQUAL)); //No I18N
            return policyVsRuleRow != null;
        }
        return false;
    }

    /**
     * Uses the same presence test as the complexity switch, applied to DISPLAY_PASSWORD_STRENGTH.
     */
    public static boolean showPasswordStrengthAllowed(DataObject dObj) throws DataAccessException {
        Row ruleRow = dObj.getRow("ADSPasswordPolicyRules", new Criteria(Column.getColumn("ADSPasswordPolicyRules", "RULE_NAME"), "DISPLAY_PASSWORD_STRENGTH", QueryConstants.EQUAL)); //No I18N
        if (ruleRow != null) {
            Row ployVsRuleRow = dObj.getRow("ADSPasswordPolicyVsRule", new Criteria(Column.getColumn("ADSPasswordPolicyVsRule", "RULE_ID"), ruleRow.get("RULE_ID"), QueryConstants.EQUAL)); //No I18N
            return ployVsRuleRow != null;
        }
        return false;
    }

    /**
     * A count rule passes when the precomputed count reaches the numeric rule value. For example,
     * RES_CHARS_NUM with value 2 passes for ab12. Unknown rule names fail.
     */
    public static boolean isSatisfiesCharacterRule(String newPassword, String ruleName, String ruleValue, JSONObject pwdCharTypeCount) {
        switch (ruleName) {
            case "RES_CHARS_SPECIAL": // No I18N
                return pwdCharTypeCount.optInt("SPL_CHAR_COUNT") >= Integer.parseInt(ruleValue);
            case "RES_CHARS_NUM": // No I18N
                return pwdCharTypeCount.optInt("NUMERICAL_COUNT") >= Integer.parseInt(ruleValue);
            case "RES_CHARS_UNICODE": // No I18N
                return pwdCharTypeCount.optInt("UNICODE_CHAR_COUNT") >= Integer.parseInt(ruleValue);
            case "RES_CHARS_UPPR_CASE": // No I18N
                return pwdCharTypeCount.optInt("UPPERCASE_COUNT") >= Integer.parseInt(ruleValue);
            case "RES_CHARS_LWR_CASE": // No I18N
                return pwdCharTypeCount.optInt("LOWERCASE_COUNT") >= Integer.parseInt(ruleValue);
            case "RES_CHARS_BEGIN_WITH": {// No I18N
                boolean isBeginWithSatisfied = false;
                // The value lists the allowed first-character classes, and the rule passes if any
                // one matches. 1 is A to Z, 2 is a to z, 3 is printable ASCII punctuation or
                // space, and 4 is any Character.isDigit digit; other numbers match nothing. For
                // example, 1,4 accepts Abc and 9abc but rejects abc.
                String[] beginWithRuleValues = ruleValue.split(",");//No i18N
                for (String beginWithRuleValue : beginWithRuleValues) {
                    int value = Integer.parseInt(beginWithRuleValue);
                    // charAt(0) relies on the caller having already returned early for an empty
                    // password.
                    char ch = newPassword.charAt(0);
                    switch (value) {
                        case 1:
                            isBeginWithSatisfied = (ch <= 'Z' && ch >= 'A');
                            break;
                        case 2:
                            isBeginWithSatisfied = (ch <= 'z' && ch >= 'a');
                            break;
                        case 3:
                            isBeginWithSatisfied = (ch <= '/' && ch >= ' ') || (ch <= '@' && ch >= ':')
                                    || (ch <= '`' && ch >= '[') || (ch <= '~' && ch >= '{');
                            break;
                        case 4:
                            isBeginWithSatisfied = Character.isDigit(ch);
                            break;

                    }
                    if (isBeginWithSatisfied) {
                        return true;
                    }
                }
                return false;
            }
            case "RES_CHARS_WHITESPACE": // No I18N
                return pwdCharTypeCount.optInt("WHITESPACE_CHAR_COUNT") >= Integer.parseInt(ruleValue);
            case "RES_CHARS_DIGIT_AT_LAST": // No I18N
                // Passes when the last character is not a digit. The rule value is not used.
                return !Character.isDigit(newPassword.charAt(newPassword.length() - 1));
        }
        return false;
    }

    /**
     * Each helper reports a violation, so a rule passes when its helper returns false. Username
     * matching uses the displayName argument, the sequence rule ignores its value, and unknown
     * names fail.
     */
    public static boolean isSatisfiesRepetitionRule(String newPassword, String displayName, String ruleName, String ruleValue) {
        switch (ruleName) {
            case "RES_REPT_CHAR": //No I18N
                return !PasswordPolicyValidator.isCharacterRepeated(newPassword, Integer.parseInt(ruleValue));
            case "RES_REPT_USERNAME": //No I18N
                return !PasswordPolicyValidator.isPasswordContainsUserName(displayName, newPassword, Integer.parseInt(ruleValue));
            case "RES_REPT_SEQCHAR": //No I18N
                return !PasswordPolicyValidator.isSequenceCharactersPresent(newPassword);
        }
        return false;
    }

    /**
     * For the dictionary rule, ruleValue is the dictionary file name. With USE_DICT 2 the rule
     * passes only when a dictionary word is found. Otherwise it passes for passwords of five
     * characters or fewer, or when no word is found.
     */
    public static boolean isSatisfiesPatternRule(long policyId, String newPassword, String ruleName, String ruleValue) {
        switch (ruleName) {
            case "RES_PATTERN_PALINDROME": //No I18N
                return !isPalindrome(newPassword);
            case "RES_PATTERN_EXCLUDED_WORDS": //No I18N
                return !isExcludeWordsPresent(newPassword, ruleValue);
            case "RES_PATTERN_DICTIONARY": {//No I18N
                boolean isDictAllow = isDictionaryWordsPresent(policyId, newPassword, ruleValue);
                JSONObject dictValues = PasswordPolicyDictHandler.getDictionaryType(policyId);
                if (dictValues.getInt("USE_DICT") == 2) { //No I18N
                    return isDictAllow;
                } else {
                    return newPassword.length() <= 5 || !isDictAllow;
                }
            }
        }
        return false;
    }

    /**
     * Both bounds are inclusive, so a minimum of 8 accepts exactly 8 characters and a maximum of
     * 16 accepts exactly 16.
     */
    public static boolean isSatisfiesLengthRule(String newPassword, String ruleName, String ruleValue) {
        switch (ruleName) {
            case "RES_LENGTH_MIN_LEN": //No I18N
                return newPassword.length() >= Integer.parseInt(ruleValue);
            case "RES_LENGTH_MAX_LEN": //No I18N
                return newPassword.length() <= Integer.parseInt(ruleValue);
        }
        return false;
    }

    /**
     * Case-insensitive substring match: the excluded word Summer rejects mySUMMER1. An empty
     * entry, from an empty value or a doubled comma, is contained in every string and so always
     * matches.
     */
    public static boolean isExcludeWordsPresent(String password, String excludedWords) {
        password = password.toLowerCase();
        String[] exWordsArr = excludedWords.split(",");
        for (String word : exWordsArr) {
            if (password.contains(word.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Case-insensitive, so AbbA counts as a palindrome and the palindrome rule fails it. A single
     * character returns false, while an empty string returns true because the loop never runs.
     */
    public static boolean isPalindrome(String password) {
        password = password.toLowerCase();
        int length = password.length();
        if (length == 1) {
            return false;
        }
        for (int i = 0; i < length / 2; i++) {
            if (password.charAt(i) != password.charAt(length - i - 1)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Collects every lowercase window of preventCharLength characters from the password, then
     * checks each window of the same length in the username against that set. For example, with
     * length 3, username jsmith and password Smi2024 share smi, so it returns true. If either
     * string is shorter than the length, it returns false. A length of 0 makes both sides contain
     * the empty string, so it returns true.
     */
    public static boolean isPasswordContainsUserName(String username, String password, int preventCharLength) {
        try {
            if (password.length() < preventCharLength || username.length() < preventCharLength) {
                return false;
            }
            String passwordInLowerCase = password.toLowerCase();
            String usernameInLowerCase = username.toLowerCase();
            Set<String> pwdSubstrings = new HashSet<>();
            for (int index = 0; index <= passwordInLowerCase.length() - preventCharLength; index++) {
                pwdSubstrings.add(passwordInLowerCase.substring(index, index + preventCharLength));
            }
            for (int index = 0; index <= usernameInLowerCase.length() - preventCharLength; index++) {
                String substring = usernameInLowerCase.substring(index, index + preventCharLength);
                if (pwdSubstrings.contains(substring)) {
                    return true;
                }
            }
        } catch (Exception exception) {
            // Failures such as a null username are logged and treated as no match, so the
            // repetition rule then passes.
            LOGGER.log(Level.SEVERE, "PasswordPolicyValidator :: isPasswordContainsUserName : exception - ", exception); //No I18N
        }
        return false;
    }

    /**
     * Detects a run of more than repeatLength equal characters, ignoring case. The password must
     * be longer than repeatLength to be examined at all. Example with repeatLength 2: in paaass
     * the run starting at index 1 reaches count 3, so it returns true; in paass the count never
     * passes 2.
     */
    public static boolean isCharacterRepeated(String password, int repeatLength) {
        password = password.toLowerCase();

        int passwordLength = password.length();
        if (passwordLength <= repeatLength) {
            return false;
        }
        int index1 = 0;
        while (index1 < passwordLength - repeatLength) {
            int count = 1;
            int index2 = index1;
            // Counting stops at the first differing pair, after at most repeatLength+1
            // comparisons, or at the last pair of the password.
            while (index2 <= index1 + repeatLength && index2 < passwordLength - 1) {
                if (password.charAt(index2) == password.charAt(index2 + 1)) {
                    count++;
                } else {
                    break;
                }
                index2++;
            }
            if (count > repeatLength) {
                return true;
            }
            index1++;
        }
        return false;
    }

    /**
     * Flags three consecutive characters whose codes rise or fall by one and that are all letters
     * or all digits, after lowercasing. For example, xAbc1 has abc and 4321 has 432. A mixed run
     * such as 9:; does not count.
     */
    public static boolean isSequenceCharactersPresent(String password) {
        int len = password.length();
        password = password.toLowerCase();
        for (int index = 0; index < len - 2; index++) {
            char ch1 = password.charAt(index);
            char ch2 = password.charAt(index + 1);
            char ch3 = password.charAt(index + 2);
            boolean isSequence = ((ch2 - ch1) == 1 && (ch3 - ch1) == 2) || ((ch1 - ch2) == 1 && (ch1 - ch3) == 2);
            if (isSequence) {
                if (Character.isLetter(ch1) && Character.isLetter(ch2) && Character.isLetter(ch3)) {
                    return true;
                }
                if (Character.isDigit(ch1) && Character.isDigit(ch2) && Character.isDigit(ch3)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reads the dictionary file named by the rule value through the PPE_DICTIONARY_IMPL_CLASS
     * adapter, treating each line as an entry and comparing in lowercase. DICT_MATCH_TYPE 1 looks
     * for an entry inside the password, 2 requires the whole password to equal an entry, and other
     * values find nothing. Unless USE_DICT is 2, entries of five characters or fewer are ignored.
     * Any failure, such as an unreadable file, is logged and returns false.
     */
    public static boolean isDictionaryWordsPresent(long policyId, String password, String fileName) {
        boolean isDictionaryWordPresent = false;
        password = password.toLowerCase();
        BufferedReader br = null;
        try {
            JSONObject dictValues = PasswordPolicyDictHandler.getDictionaryType(policyId);
            int matchType = dictValues.getInt("DICT_MATCH_TYPE");
            int useType = dictValues.getInt("USE_DICT");
            PasswordPolicyDictAdapter ppedict = (PasswordPolicyDictAdapter) ObjectFactory.getInstance().getImpl("PPE_DICTIONARY_IMPL_CLASS");
            JSONObject fileValue = ppedict.readFile(fileName, false);
            InputStream inputStream = (InputStream) fileValue.get("FILE_INPUT_STREAM");
            br = new BufferedReader(new InputStreamReader(inputStream));
            String line = br.readLine();
            if (matchType == 1) {
                while (line != null) {
                    if (useType == 2) {
                        if (password.contains(line.toLowerCase())) {
                            isDictionaryWordPresent = true;
                            break;
                        }
                    } else {
                        if (line.length() > 5) {
                            if (password.contains(line.toLowerCase())) {
                                isDictionaryWordPresent = true;
                                break;
                            }
                        }
                    }
                    line = br.readLine();
                }
            } else if (matchType == 2) {
                while (line != null) {
                    if (useType == 2) {
                        if (password.equals(line.toLowerCase())) {
                            isDictionaryWordPresent = true;
                            break;
                        }
                    } else {
                        if (line.length() > 5) {
                            if (password.equals(line.toLowerCase())) {
                                isDictionaryWordPresent = true;
                                break;
                            }
                        }
                    }
                    line = br.readLine();
                }
            }
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "PasswordPolicyValidator :: isDictionaryWordsPresent : exception - ", exception); //No I18N
        } finally {
            // Closing the BufferedReader also closes the stream the adapter returned, on success
            // and on failure alike.
            if (br != null) {
                try {
                    br.close();
                } catch (IOException exception) {
                    LOGGER.log(Level.SEVERE, "PasswordPolicyValidator :: isDictionaryWordsPresent : exception in close BufferedReader - ", exception); //No I18N
                }
            }
        }

        return isDictionaryWordPresent;
    }

    /**
     * Puts each char into one bucket: ASCII a to z, A to Z, 0 to 9, printable ASCII punctuation,
     * or above 127 as unicode. A space counts as special and also as whitespace. Control
     * characters and DEL count nowhere, and a surrogate pair counts twice. Example: Ab 1é! gives 1
     * lower, 1 upper, 1 digit, 2 special, 1 whitespace and 1 unicode.
     */
    public static JSONObject getIndividualCharTypeCounts(String password) {
        JSONObject charCount = new JSONObject();
        int lowerCase = 0;
        int upperCase = 0;
        int numberCase = 0;
        int unicodeChar = 0;
        int splChar = 0;
        int whiteSpace = 0;

        for (int index = 0; index < password.length(); index++) {
            if ((password.charAt(index) <= 'z' && password.charAt(index) >= 'a')) {
                lowerCase++;
            } else if ((password.charAt(index) <= 'Z' && password.charAt(index) >= 'A')) {
                upperCase++;
            } else if ((password.charAt(index) <= '9' && password.charAt(index) >= '0')) {
                numberCase++;
            } else if ((password.charAt(index) <= '/' && password.charAt(index) >= ' ') || (password.charAt(index) <= '@' && password.charAt(index) >= ':') //No I18N
                    || (password.charAt(index) <= '`' && password.charAt(index) >= '[')
                    || (password.charAt(index) <= '~' && password.charAt(index) >= '{')) {
                splChar++;
                if (password.charAt(index) == ' ') { //No I18N
                    whiteSpace++;
                }
            } else if (password.charAt(index) > 127) {
                unicodeChar++;
            }
        }
        charCount.put("LOWERCASE_COUNT", lowerCase); //No I18N
        charCount.put("UPPERCASE_COUNT", upperCase); //No I18N
        charCount.put("NUMERICAL_COUNT", numberCase); //No I18N
        charCount.put("SPL_CHAR_COUNT", splChar); //No I18N
        charCount.put("UNICODE_CHAR_COUNT", unicodeChar); //No I18N
        charCount.put("WHITESPACE_CHAR_COUNT", whiteSpace); //No I18N
        return charCount;
    }

    /**
     * Uses the range query of the pwnedpasswords API: only the first five hex characters of the
     * hash are sent. Response lines are then matched against the remaining 35 characters followed
     * by a colon. Returns true only on a match. It returns false when the global switch is off,
     * and when hashing, connecting or reading fails, which is logged.
     */
    public static boolean HIBPCheck(String password) {
        boolean isPwned = false;
        try {
            if (PasswordPolicyUtil.isHIBPEnabled()) {
                String encPassword = shaHashGeneration(password); //throws Exception
                String suffixSubEncPass = encPassword.substring(5).toLowerCase() + ":";

                String Url = "https://api.pwnedpasswords.com/range/" + encPassword.substring(0, 5);
                URL url = new URL(Url);
                HttpURLConnection conn = ADSURLConnection.openADSURLGetConnection(url);

                // Connect and read timeouts of five seconds each bound how long validation can
                // wait on the remote service.
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                conn.setRequestMethod("GET"); //No I18N
                conn.setRequestProperty("content-type", "application/json"); //No I18N
                BufferedReader br = null;
                try {
                    br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String output;
                    while ((output = br.readLine()) != null) {
                        if (output.toLowerCase().startsWith(suffixSubEncPass)) {
                            isPwned = true;
                            break;
                        }
                    }
                } finally {
                    // The reader is closed and the connection disconnected even when reading
                    // throws. Errors on close are ignored.
                    if (br != null) {
                        try {
                            br.close();
                        } catch (IOException ex) {
                        }
                    }
                    conn.disconnect();
                }
            }
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "PasswordPolicyValidator :: HIBPCheck : exception in HIBPCheck - ", exception); //No I18N
        }
        return isPwned;
    }

    /**
     * Returns the SHA-1 digest as 40 lowercase hex digits, encoding the input with the platform
     * default charset.
     */
    public static String shaHashGeneration(String input) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-1");//No I18N
        byte[] messageDigest = md.digest(input.getBytes());
        BigInteger no = new BigInteger(1, messageDigest);

        StringBuilder hashText = new StringBuilder(no.toString(16));

        // BigInteger drops leading zero digits, so zeros are prepended until the string is 40
        // long. For example, a digest starting with byte 0x0a first prints as 39 digits starting
        // with a, then gains one leading zero.
        while (hashText.length() < 40) {
            hashText.insert(0, "0"); //No I18N
        }
        return hashText.toString();
    }
}
