package com.calvodex.ads.fw.onpremise.passwordpolicy;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.FeatureUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.login.LoginException;

import org.json.JSONObject;

/**
 * The password policy of the product's own accounts. With the PASSWORD_POLICY feature on, the
 * policy is the JSON object kept in the product param PASSWORD_POLICY: MIN_LENGTH, MAX_LENGTH
 * (0: no limit), UPPERCASE_COUNT, LOWERCASE_COUNT, NUMERICAL_COUNT, SPL_CHAR_COUNT,
 * ALLOWED_SPL_CHARS, UNICODE_CHAR, START_WITH_ALPHA, PALINDROME_CHECK, PREVENT_REPEATED_CHAR,
 * PREVENT_CHAR_FROM_NAME, EXCLUDE_WORDS (comma separated), EXCLUDE_DICTIONARY_WORDS and
 * CHANGE_PWD_ON_LOGIN; a rule whose value is 0 or empty is off. Without it only the minimum
 * length of 5 applies.
 */
public class PasswordPolicyHandler {

    private static final Logger LOGGER = Logger.getLogger(PasswordPolicyHandler.class.getName());

    private static final int DEFAULT_MIN_LENGTH = 5;

    /** Words (one a line) a password may not contain when EXCLUDE_DICTIONARY_WORDS is on. */
    private static final String DICTIONARY_FILE = "conf" + File.separator + "password_dictionary.txt";

    /**
     * The default minimum length with the stored policy's keys laid over it: a stored MIN_LENGTH
     * replaces 5, and a policy without one keeps it. A stored value that cannot be parsed leaves
     * just the default.
     */
    public static JSONObject getPasswordPolicyCriteria() {
        JSONObject policy = new JSONObject();
        policy.put("MIN_LENGTH", DEFAULT_MIN_LENGTH);
        try {
            String storedPolicy = CommonUtil.getProductParamValue("PASSWORD_POLICY");
            // A stored policy is ignored while the feature is off, so turning the feature off
            // falls back to length 5 without erasing the setting.
            if (FeatureUtil.isFeatureEnabled("PASSWORD_POLICY") && storedPolicy != null && !storedPolicy.trim().isEmpty()) {
                JSONObject configured = new JSONObject(storedPolicy);
                for (String key : configured.keySet()) {
                    policy.put(key, configured.get(key));
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while reading the password policy", e);
        }
        return policy;
    }

    /**
     * Checks the new password against each rule of the policy (and, when the old password is
     * given, that it differs from it). POLICY_STATUS holds each checked rule with whether it
     * passed; sSTATUS is set when all passed, else eSTATUS.
     */
    public static JSONObject verifyWithPasswordPolicy(String loginName, String newPassword, String oldPassword) {
        JSONObject result = new JSONObject();
        JSONObject policyStatus = new JSONObject();
        JSONObject policy = getPasswordPolicyCriteria();
        // A null password is checked as empty, so it fails MIN_LENGTH instead of throwing.
        String password = newPassword == null ? "" : newPassword;

        // optInt gives 0 for a missing value, which turns the rule off; a stored MIN_LENGTH of 0
        // drops even the default of 5.
        int minLength = policy.optInt("MIN_LENGTH", 0);
        if (minLength > 0) {
            policyStatus.put("MIN_LENGTH", password.length() >= minLength);
        }
        int maxLength = policy.optInt("MAX_LENGTH", 0);
        if (maxLength > 0) {
            policyStatus.put("MAX_LENGTH", password.length() <= maxLength);
        }
        String allowedSplChars = policy.optString("ALLOWED_SPL_CHARS", "");
        // Each character counts in one class only, the first that matches: ASCII letters and
        // digits, then anything above 127 as unicode, then specials. With no ALLOWED_SPL_CHARS,
        // every other printable ASCII character counts as special, space included; with a list,
        // symbols outside it count toward no rule. Example: "Ab1 é!" gives upper 1, lower 1,
        // numeric 1, unicode 1 and special 2 (the space and "!"). A character outside the BMP is
        // two chars and counts twice.
        int upper = 0, lower = 0, numeric = 0, special = 0, unicode = 0;
        for (char ch : password.toCharArray()) {
            if (ch >= 'A' && ch <= 'Z') {
                upper++;
            } else if (ch >= 'a' && ch <= 'z') {
                lower++;
            } else if (ch >= '0' && ch <= '9') {
                numeric++;
            } else if (ch > 127) {
                unicode++;
            } else if (allowedSplChars.isEmpty() ? (ch >= ' ' && ch <= '~') : allowedSplChars.indexOf(ch) >= 0) {
                special++;
            }
        }
        checkCount(policy, policyStatus, "UPPERCASE_COUNT", upper);
        checkCount(policy, policyStatus, "LOWERCASE_COUNT", lower);
        checkCount(policy, policyStatus, "NUMERICAL_COUNT", numeric);
        checkCount(policy, policyStatus, "SPL_CHAR_COUNT", special);
        checkCount(policy, policyStatus, "UNICODE_CHAR", unicode);
        // Character.isLetter accepts any Unicode letter, not just ASCII.
        if (policy.optInt("START_WITH_ALPHA", 0) != 0) {
            policyStatus.put("START_WITH_ALPHA", !password.isEmpty() && Character.isLetter(password.charAt(0)));
        }
        if (policy.optInt("PALINDROME_CHECK", 0) != 0) {
            policyStatus.put("PALINDROME_CHECK", !isPalindrome(password));
        }
        // The value is the longest run allowed: with 2, "aab" passes and "aaab" fails, ignoring
        // case.
        int repeatLength = policy.optInt("PREVENT_REPEATED_CHAR", 0);
        if (repeatLength != 0) {
            policyStatus.put("PREVENT_REPEATED_CHAR", !isCharacterRepeated(password, repeatLength));
        }
        // The value is the length of a shared run that fails the password: with 3, login "admin"
        // fails "xAdm9" through "adm". A null login name always passes.
        int nameLength = policy.optInt("PREVENT_CHAR_FROM_NAME", 0);
        if (nameLength != 0) {
            policyStatus.put("PREVENT_CHAR_FROM_NAME", !isSubStringMatches(loginName, password, nameLength));
        }
        String excludeWords = policy.optString("EXCLUDE_WORDS", "");
        if (!excludeWords.isEmpty()) {
            policyStatus.put("EXCLUDE_WORDS", !isExcludeWordsPresent(password, excludeWords.split(",")));
        }
        // A dictionary word found in the password fails the rule; a missing dictionary file passes
        // it.
        if (policy.optInt("EXCLUDE_DICTIONARY_WORDS", 0) != 0) {
            String dictionaryWord = dictionaryCheck(password);
            policyStatus.put("EXCLUDE_DICTIONARY_WORDS", dictionaryWord == null || dictionaryWord.isEmpty());
        }
        // Compared only when an old password is given, and exactly, case included.
        if (oldPassword != null) {
            policyStatus.put("NOT_OLD_PASSWORD", !password.equals(oldPassword));
        }

        // Only rules the policy turned on are in policyStatus, so an empty status counts as
        // satisfied.
        boolean satisfied = true;
        for (String rule : policyStatus.keySet()) {
            satisfied = satisfied && policyStatus.getBoolean(rule);
        }
        result.put("POLICY_STATUS", policyStatus);
        if (satisfied) {
            result.put("sSTATUS", "SUCCESS");
        } else {
            // The bundle key itself is the message when it cannot be localized.
            String message = "ads.admin.personalize.message.password_strength.fail";
            try {
                message = I18N.getInstance().getBundle().getString(message);
            } catch (Exception e) {
                LOGGER.log(Level.FINE, "Password policy message not localized", e);
            }
            result.put("eSTATUS", message);
        }
        return result;
    }

    /**
     * Records the rule only when the policy requires at least one such character; a required count
     * of 0 or less leaves the rule off.
     */
    private static void checkCount(JSONObject policy, JSONObject policyStatus, String rule, int count) {
        int required = policy.optInt(rule, 0);
        if (required > 0) {
            policyStatus.put(rule, count >= required);
        }
    }

    /** Case-insensitive; a single character is no palindrome. */
    public static boolean isPalindrome(String password) {
        String value = password.toLowerCase();
        int length = value.length();
        // An empty or one-character password never counts as a palindrome, so the rule cannot fail
        // it on length alone.
        if (length < 2) {
            return false;
        }
        for (int i = 0; i < length / 2; i++) {
            if (value.charAt(i) != value.charAt(length - i - 1)) {
                return false;
            }
        }
        return true;
    }

    /** Whether some character appears more than repeatLength times in a row, ignoring case. */
    public static boolean isCharacterRepeated(String password, int repeatLength) {
        String value = password.toLowerCase();
        int run = 1;
        // run is the length of the streak ending at i. For example, "xAaa" with 2 reaches 3 at the
        // last character.
        for (int i = 1; i < value.length(); i++) {
            run = value.charAt(i) == value.charAt(i - 1) ? run + 1 : 1;
            if (run > repeatLength) {
                return true;
            }
        }
        return false;
    }

    /** Whether the name and the password share a run of matchLength characters, ignoring case. */
    public static boolean isSubStringMatches(String name, String password, int matchLength) {
        if (name == null || password == null || matchLength <= 0 || name.length() < matchLength || password.length() < matchLength) {
            return false;
        }
        String pwd = password.toLowerCase();
        String lowerName = name.toLowerCase();
        Set<String> pwdParts = new HashSet<String>();
        // Every matchLength-long window of the password: "abcd" with 3 gives "abc" and "bcd". The
        // name's windows are then looked up in this set.
        for (int i = 0; i <= pwd.length() - matchLength; i++) {
            pwdParts.add(pwd.substring(i, i + matchLength));
        }
        for (int i = 0; i <= lowerName.length() - matchLength; i++) {
            if (pwdParts.contains(lowerName.substring(i, i + matchLength))) {
                return true;
            }
        }
        return false;
    }

    /** Whether the password contains any of the words, ignoring case; empty words are skipped. */
    public static boolean isExcludeWordsPresent(String password, String[] excludeWords) {
        String pwd = password.toLowerCase();
        for (String word : excludeWords) {
            // Words are trimmed, so "admin, root" excludes "root". An empty entry such as one from
            // ",," would be contained in every password, which is why it is skipped.
            String excluded = word.trim().toLowerCase();
            if (!excluded.isEmpty() && pwd.contains(excluded)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The first word of the password dictionary (words longer than 5 characters) that the password
     * contains, ignoring case; null when none does or there is no dictionary.
     */
    public static String dictionaryCheck(String password) {
        // The file is read from the conf folder under the server.home system property on every
        // call. Without that property, the path is taken relative to the working directory.
        File dictionary = new File(System.getProperty("server.home"), DICTIONARY_FILE);
        if (!dictionary.isFile()) {
            return null;
        }
        String pwd = password.toLowerCase();
        try (BufferedReader reader = new BufferedReader(new FileReader(dictionary))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String word = line.trim().toLowerCase();
                // Words of 5 characters or fewer are skipped. The match is by substring: a listed
                // "sunshine" fails "Sunshine42".
                if (word.length() > 5 && pwd.contains(word)) {
                    // The word is returned as written in the file, trimmed but not lowercased.
                    return line.trim();
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while reading the password dictionary", e);
        }
        return null;
    }

    /** Whether the policy asks new accounts to change their password at first login. */
    public static boolean isPwdPolicyChangePwdEnabled() {
        // optBoolean takes true or the string "true"; any other value, such as 1, reads as false.
        return FeatureUtil.isFeatureEnabled("PASSWORD_POLICY") && getPasswordPolicyCriteria().optBoolean("CHANGE_PWD_ON_LOGIN", false);
    }

    /** Whether the account's AaaPasswordStatus row carries the CHANGE_PWD_ON_LOGIN column. */
    public static boolean doesChangePasswordonLoginExist(Row passwordStatusRow) {
        // Callers check this before reading or setting CHANGE_PWD_ON_LOGIN, so rows without the
        // column are left alone.
        return passwordStatusRow != null && passwordStatusRow.getColumns().contains("CHANGE_PWD_ON_LOGIN");
    }

    /**
     * A password that must be changed (status EXPIRED, or change at login asked for) fails the
     * policy at login.
     */
    public static void validatePassword(String loginName, String domainName, String serviceName) throws LoginException {
        Row statusRow = null;
        try {
            DataObject accountDO = AuthDBUtil.getAccountPasswordDO(loginName, serviceName, domainName);
            if (accountDO != null && accountDO.containsTable("AaaPasswordStatus")) {
                statusRow = accountDO.getFirstRow("AaaPasswordStatus");
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while reading the password status of " + loginName, e);
        }
        // An account that cannot be read or has no status row is let through; only a status that
        // can be read blocks the login.
        if (statusRow == null) {
            return;
        }
        // Only Boolean.TRUE counts, so a null column means no change is asked for.
        boolean mustChange = doesChangePasswordonLoginExist(statusRow) && Boolean.TRUE.equals(statusRow.get("CHANGE_PWD_ON_LOGIN"));
        // STATUS is compared ignoring case; a null STATUS does not block.
        if (mustChange || "EXPIRED".equalsIgnoreCase((String) statusRow.get("STATUS"))) {
            throw new LoginException("ads.admin.personalize.message.password_strength.fail");
        }
    }

    /** After a password change the account's password status is ACTIVE again, with no change pending. */
    public static void setActivePasswordStatus(String loginName, String serviceName, String domainName) {
        try {
            DataObject accountDO = AuthDBUtil.getAccountPasswordDO(loginName, serviceName, domainName);
            if (accountDO == null || !accountDO.containsTable("AaaPasswordStatus")) {
                return;
            }
            Iterator<?> rows = accountDO.getRows("AaaPasswordStatus");
            while (rows.hasNext()) {
                Row statusRow = (Row) rows.next();
                // Every status row of the account is reset, not just the first.
                statusRow.set("STATUS", "ACTIVE");
                statusRow.set("UPDATEDTIME", System.currentTimeMillis());
                if (doesChangePasswordonLoginExist(statusRow)) {
                    statusRow.set("CHANGE_PWD_ON_LOGIN", false);
                }
                accountDO.updateRow(statusRow);
            }
            // All rows are written back in one update after they are changed. A failure is only
            // logged, so the caller sees no error.
            CommonUtil.getPersistence().update(accountDO);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while setting the password status of " + loginName, e);
        }
    }
}
