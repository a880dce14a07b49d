package com.calvodex.ads.fw.onpremise.resetpassword;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.authentication.mickey.ChangePasswordHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.onpremise.passwordpolicy.PasswordPolicyHandler;
import com.calvodex.ads.fw.util.ADSObjectBuilder;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The forced change of the default accounts' passwords. The default accounts come from the
 * product's data provider (getAllDefaultAccounts: USER_NAME, SERVICE_NAME, DOMAIN_NAME,
 * DEFAULT_PASSWORD, IS_DEFAULT_ADMIN, FORCE_LOGIN_CHANGE_PASSWORD_ENABLED); a default password
 * counts as changed once the account's stored password no longer matches it.
 */
public class ForcePasswordResetHandler {

    private static final Logger logger = Logger.getLogger(ForcePasswordResetHandler.class.getName());

    /** Whether default accounts still using their default password must change it at login. */
    public static boolean forceUsersToChangePassword() {
        // Cleared to "false" once the default admin has changed the password; unset counts as on.
        return !"false".equalsIgnoreCase(ForcePasswordResetUtil.getResetPasswordParamValue("FORCE_LOGIN_CHANGE_PASSWORD"));
    }

    /**
     * A provider with no default accounts yields an empty array, so callers need no null check.
     */
    private static JSONArray getDefaultAccounts() throws Exception {
        JSONArray accounts = ADSObjectBuilder.getInstance().getProductDataProviderImpl().getAllDefaultAccounts();
        return accounts != null ? accounts : new JSONArray();
    }

    /**
     * The first default account matching the name and the domain, both ignoring case. A null name
     * or domain matches any account, adminOnly skips accounts not flagged IS_DEFAULT_ADMIN, and
     * entries that are not objects are skipped.
     */
    private static JSONObject findDefaultAccount(String loginName, String domainName, boolean adminOnly) throws Exception {
        JSONArray accounts = getDefaultAccounts();
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.optJSONObject(i);
            if (account == null || (adminOnly && !account.optBoolean("IS_DEFAULT_ADMIN"))) {
                continue;
            }
            if (loginName != null && !account.optString("USER_NAME").equalsIgnoreCase(loginName)) {
                continue;
            }
            if (domainName != null && !account.optString("DOMAIN_NAME").equalsIgnoreCase(domainName)) {
                continue;
            }
            return account;
        }
        return null;
    }

    /** Whether the login is one of the product's default accounts. */
    public static boolean isDefaultAccount(String loginName, String domainName) throws Exception {
        return findDefaultAccount(loginName, domainName, false) != null;
    }

    /** Whether the login is the product's default admin account. */
    public static boolean isDefaultAdmin(String loginName, String domainName) throws Exception {
        return findDefaultAccount(loginName, domainName, true) != null;
    }

    /** Whether the default admin account no longer uses its default password. */
    public static boolean isDefaultAdminPasswordChanged() throws Exception {
        // With a null name and domain, this takes the first default admin in provider order; when
        // there is none, the result is true.
        return isDefaultPasswordChanged(findDefaultAccount(null, null, true));
    }

    /** Whether the default account (as given by getAllDefaultAccounts) no longer uses its default password; true for no account. */
    public static boolean isDefaultPasswordChanged(JSONObject defaultAccount) {
        if (defaultAccount == null) {
            return true;
        }
        return isDefaultPasswordChanged(defaultAccount.optString("USER_NAME", null), defaultAccount.optString("SERVICE_NAME", null),
                defaultAccount.optString("DOMAIN_NAME", null), defaultAccount.optString("DEFAULT_PASSWORD", null));
    }

    /**
     * Whether the account's stored password differs from the default password. An account that
     * does not exist or has no password cannot be entered with the default one, so it counts as
     * changed; a failed read counts as unchanged.
     */
    public static boolean isDefaultPasswordChanged(String loginName, String serviceName, String domainName, String defaultPassword) {
        if (loginName == null || defaultPassword == null) {
            return true;
        }
        try {
            DataObject accountDO = AuthDBUtil.getAccountPasswordDO(loginName, serviceName, domainName);
            String passwordTable = accountDO.containsTable("currentPass") ? "currentPass" : "AaaPassword";
            if (!accountDO.containsTable(passwordTable)) {
                return true;
            }
            Row passwordRow = accountDO.getFirstRow(passwordTable);
            String stored = (String) passwordRow.get("PASSWORD");
            // The default password is hashed with the stored row's own salt and algorithm, so
            // equal hashes mean the account still uses the default.
            String defaultHash = AuthUtil.getEncryptedPassword(defaultPassword, (String) passwordRow.get("SALT"), (String) passwordRow.get("ALGORITHM"));
            return stored == null || !stored.equals(defaultHash);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Unable to check the default password of " + loginName, e);
            return false;
        }
    }

    /**
     * Changes the password of a forced-change user (LOGIN_NAME, DOMAIN_NAME, SERVICE_NAME,
     * OLD_PASSWORD, NEW_PASSWORD; the service defaults to System) once the new password meets the
     * product's password policy. The result holds sSTATUS on success, else the policy's eSTATUS;
     * a refused change (wrong old password, reused password) is thrown.
     */
    public static JSONObject forceChangePassword(JSONObject userObject, HttpServletRequest request) throws Exception {
        ADSResourceBundle rb = I18N.getInstance().getBundle(request);
        // This sets SERVICE_NAME on the caller's object, the same one the API later hands to
        // postChangePassword.
        if (userObject.optString("SERVICE_NAME").isEmpty()) {
            userObject.put("SERVICE_NAME", "System");
        }
        String loginName = userObject.optString("LOGIN_NAME");
        String oldPassword = userObject.optString("OLD_PASSWORD");
        String newPassword = userObject.optString("NEW_PASSWORD");
        // The policy check comes first so a password that fails it never reaches the change.
        // optString turns a missing OLD_PASSWORD into an empty string, never null, so the
        // NOT_OLD_PASSWORD rule always runs.
        JSONObject policyCheckStatus = PasswordPolicyHandler.verifyWithPasswordPolicy(loginName, newPassword, oldPassword);
        if (policyCheckStatus.has("eSTATUS")) {
            return policyCheckStatus;
        }
        // Refusals of the change itself are thrown from here, not returned.
        ChangePasswordHandler.changePassword(userObject);
        JSONObject result = new JSONObject();
        result.put("sSTATUS", rb.getString("ads.admin.personalize.message.success"));
        return result;
    }

    /**
     * Integration API of a product that takes the stored passwords of default accounts
     * (parameter ACCOUNTS) and answers "true" once they are applied.
     */
    private static final String SYNC_PASSWORDS_API = "SYNC_DEFAULT_ACCOUNT_PASSWORDS";

    /**
     * Sends the stored passwords (hash, salt, algorithm) of the given default accounts to each
     * of the given integrated products, so a changed default password holds there too. Null
     * accounts means every default account whose default password has been changed. Returns one
     * entry per product: PRODUCT_ID, PRODUCT_NAME and STATUS, with EXCEPTION when the product
     * could not take them.
     */
    public static JSONArray syncPasswordsToProducts(JSONArray accounts, ArrayList<Long> productIds, ADSResourceBundle rb) {
        JSONArray statusList = new JSONArray();
        try {
            // With no accounts given, only default accounts that have a DEFAULT_PASSWORD and no
            // longer use it are sent.
            if (accounts == null) {
                accounts = new JSONArray();
                JSONArray defaultAccounts = getDefaultAccounts();
                for (int i = 0; i < defaultAccounts.length(); i++) {
                    JSONObject account = defaultAccounts.optJSONObject(i);
                    if (account != null && account.has("DEFAULT_PASSWORD") && isDefaultPasswordChanged(account)) {
                        accounts.put(account);
                    }
                }
            }
            JSONArray passwords = new JSONArray();
            for (int i = 0; i < accounts.length(); i++) {
                // getJSONObject throws on an entry that is not an object, which ends the whole
                // sync with an empty status list.
                JSONObject account = accounts.getJSONObject(i);
                String loginName = account.optString("USER_NAME", null);
                String serviceName = account.optString("SERVICE_NAME", null);
                String domainName = account.optString("DOMAIN_NAME", null);
                DataObject accountDO = AuthDBUtil.getAccountPasswordDO(loginName, serviceName, domainName);
                String passwordTable = accountDO.containsTable("currentPass") ? "currentPass" : "AaaPassword";
                // Accounts without a password row are left out of the payload.
                if (!accountDO.containsTable(passwordTable)) {
                    continue;
                }
                Row passwordRow = accountDO.getFirstRow(passwordTable);
                JSONObject password = new JSONObject();
                password.put("USER_NAME", loginName);
                password.put("SERVICE_NAME", serviceName);
                password.put("DOMAIN_NAME", domainName);
                password.put("PASSWORD", passwordRow.get("PASSWORD"));
                password.put("SALT", passwordRow.get("SALT"));
                password.put("ALGORITHM", passwordRow.get("ALGORITHM"));
                passwords.put(password);
            }
            // With nothing to send or no products, the empty list is returned and no product is
            // called.
            if (passwords.length() == 0 || productIds == null) {
                return statusList;
            }
            for (Long productId : productIds) {
                JSONObject productStatus = new JSONObject();
                productStatus.put("PRODUCT_ID", productId);
                productStatus.put("PRODUCT_NAME", CommonUtil.getProductName(productId));
                try {
                    Properties params = new Properties();
                    // The whole account list goes as one URL-encoded JSON parameter, the same
                    // payload for each product.
                    params.put("ACCOUNTS", URLEncoder.encode(passwords.toString(), "UTF-8"));
                    RestAPI api = new RestAPI();
                    api.execute(productId, SYNC_PASSWORDS_API, params);
                    // Only a response of exactly "true", in any case, counts as applied; any other
                    // answer gives STATUS false without EXCEPTION.
                    productStatus.put("STATUS", "true".equalsIgnoreCase(api.getResponseText()));
                } catch (Exception e) {
                    logger.log(Level.WARNING, "Unable to sync passwords to product " + productId, e);
                    productStatus.put("STATUS", false);
                    productStatus.put("EXCEPTION", rb.getString("ads.common.text.unexpected_error"));
                }
                statusList.put(productStatus);
            }
        } catch (Exception e) {
            // The list is returned as it stands, empty when the failure comes before any product
            // is called.
            logger.log(Level.WARNING, "Unable to read the passwords to sync", e);
        }
        return statusList;
    }

    /** The product's password policy for its own accounts, as the change-password forms show it. */
    public static JSONObject getPasswordPolicy(ADSResourceBundle rb) throws Exception {
        return PasswordPolicyHandler.getPasswordPolicyCriteria();
    }

    /** The product's password policy, for the request's language. */
    public static JSONObject getPasswordPolicy(HttpServletRequest request) throws Exception {
        return getPasswordPolicy(I18N.getInstance().getBundle(request));
    }
}
