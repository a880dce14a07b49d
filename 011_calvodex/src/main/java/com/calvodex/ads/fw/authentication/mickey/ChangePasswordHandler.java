/*
 * Provides the password-changing operations for the application's admin and user accounts, plus a
 * command-line entry point that restores the default admin password. The command-line path runs
 * main, then restorePassword, which may call generateValidPassword to build a random password that
 * satisfies the configured policy, then applies it through AuthUtil. The other three public
 * methods are called with a live session and rely on its credential or admin status. After a
 * successful change they may clear the forced-password-reset flags, but only when the
 * FORCE_DEFAULT_PASSWORD_RESET feature is on.
 */
package com.calvodex.ads.fw.authentication.mickey;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.PasswordException;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.StandAlonePersistence;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.onpremise.passwordpolicy.PasswordPolicyHandler;
import com.calvodex.ads.fw.onpremise.resetpassword.ForcePasswordResetHandler;
import com.calvodex.ads.fw.onpremise.resetpassword.ForcePasswordResetUtil;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.FeatureUtil;
import com.calvodex.ads.fw.util.ProductDataProvider;

import java.io.PrintWriter;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;

public class ChangePasswordHandler {
    public static void main(String[] args) throws Exception {
        boolean isEnableAdminUser = false;
        String pwd = null;
        boolean restorePassword = false;
        // Arguments are matched exactly and in any order. Any other non-empty argument becomes the
        // password, so if several are given the last one wins.
        if(args !=null) {
            for (String arg : args) {
                if (arg.equals("enableAdminUser")) {
                    isEnableAdminUser = true;
                } else if (arg.equals("restorePassword")) {
                    restorePassword = true;
                } else if (!arg.equals("")) {
                    pwd = arg;
                }
            }
        }
        // Without the restorePassword argument the program does nothing, even if a password or
        // enableAdminUser is supplied.
        if(restorePassword)
        restorePassword(isEnableAdminUser,pwd);
    }

    /**
     * Builds candidates from the policy counts, checks each against the policy, and returns the
     * first that passes; it returns null once every attempt fails.
     */
    public static String generateValidPassword(String loginName, String oldPwd,JSONObject policyReq) throws Exception {
        String upper = "ABCDEFGHIJKLMNOPQRSTUVWXYZ"; String lower = "abcdefghijklmnopqrstuvwxyz";
        String digits = "0123456789";
        // max starts at 100 and is tested before it is decremented, so the loop makes 101 attempts
        // (values 100 down to 0).
        Random rand = new SecureRandom(); int max = 100;
        String allowedSpl = policyReq.optString("ALLOWED_SPL_CHARS","!@#$%^&*()-_=+[]{}?");
        // A key missing from the policy reads as 0, which turns that rule off. A MAX_LENGTH of 0
        // means no upper limit.
        int minLength = policyReq.optInt("MIN_LENGTH",0);
        int maxLength = policyReq.optInt("MAX_LENGTH",0);
        int splCount = policyReq.optInt("SPL_CHAR_COUNT",0);
        int lowerCount = policyReq.optInt("LOWERCASE_COUNT",0);
        int upperCount = policyReq.optInt("UPPERCASE_COUNT",0);
        int numericCount = policyReq.optInt("NUMERICAL_COUNT" ,0);
        int unicodeChar = policyReq.optInt("UNICODE_CHAR",0);
        int startWithAlpha = policyReq.optInt("START_WITH_ALPHA",0);
        int palindrome = policyReq.optInt("PALINDROME_CHECK",0);
        int preventRepeatedChar = policyReq.optInt("PREVENT_REPEATED_CHAR",0);
        int preventFromName = policyReq.optInt("PREVENT_CHAR_FROM_NAME",0);
        String excludeWords = policyReq.optString("EXCLUDE_WORDS","");
        int excludeDictWord = policyReq.optInt("EXCLUDE_DICTIONARY_WORDS",0);
        while (max >= 0) {
            max--;
            StringBuilder pwd = new StringBuilder();
            StringBuilder actualPwd = new StringBuilder();
            int alphaFirst = 0;
            int upperNeeded = upperCount;
            int lowerNeeded = lowerCount;
            // The leading letter counts toward the upper or lower quota. Example: UPPERCASE_COUNT
            // 2 with first char 'Q' leaves upperNeeded 1. A count driven to -1 simply skips its
            // loop.
            if (startWithAlpha != 0) {
                String alpha = upper + lower;
                char first = alpha.charAt(rand.nextInt(alpha.length()));
                actualPwd.append(first);
                alphaFirst+=1;
                if (first>='A' && first<='Z') {
                    upperNeeded--;
                }
                if (first>='a' && first<='z') {
                    lowerNeeded--;
                }
            }

            for (int i = 0; i < upperNeeded; i++) {
                pwd.append(upper.charAt(rand.nextInt(upper.length())));
            }
            for (int i = 0; i < lowerNeeded; i++) {
                pwd.append(lower.charAt(rand.nextInt(lower.length())));
            }
            for (int i = 0; i < numericCount; i++) {
                pwd.append(digits.charAt(rand.nextInt(digits.length())));
            }
            for (int i = 0; i < splCount; i++) {
                pwd.append(allowedSpl.charAt(rand.nextInt(allowedSpl.length())));
            }
            for (int i = 0; i < unicodeChar; i++) {
                // Picks one of 100 consecutive characters starting at U+0400.
                char uChar = (char) (0x0400 + rand.nextInt(100));
                pwd.append(uChar);
            }
            String combined = upper + lower + digits + allowedSpl;

            // Pads with random characters until the whole password, including the fixed leading
            // letter, reaches MIN_LENGTH. Example: MIN_LENGTH 10, a leading letter, and 5 required
            // characters gives 4 padding characters, so pwd holds 9 and the password totals 10.
            while (pwd.length() < minLength - alphaFirst) {
                pwd.append(combined.charAt(rand.nextInt(combined.length())));
            }
            // Truncation happens before the shuffle and cuts from the end, so padding is dropped
            // first and then unicode and special characters. Continuing the example, MAX_LENGTH 8
            // cuts pwd from 9 to 7, for a total of 8.
            if (maxLength != 0 & pwd.length()+alphaFirst > maxLength) {
                pwd.setLength(maxLength-alphaFirst);
            }
            List<Character> chars = new ArrayList<>();
            for (char c : pwd.toString().toCharArray()) {
                chars.add(c);
            }
            // Shuffling only the tail keeps the leading letter in place while mixing the character
            // classes.
            Collections.shuffle(chars, rand);
            for (char u : chars) {
                actualPwd.append(u);
            }
            String newPwd = actualPwd.toString();
            // These cheap local checks run before the full policy verification, so candidates that
            // fail them go straight to the next attempt.
            if((palindrome !=0 && PasswordPolicyHandler.isPalindrome(newPwd)) || (preventRepeatedChar != 0 && PasswordPolicyHandler.isCharacterRepeated(newPwd,preventRepeatedChar)) ||(preventFromName !=0 && PasswordPolicyHandler.isSubStringMatches(loginName,newPwd,preventFromName))) {
                continue;
            }
            if(!excludeWords.isEmpty()) {
                String[] excludewords = excludeWords.split(",");
                if (PasswordPolicyHandler.isExcludeWordsPresent(newPwd, excludewords)) {
                    continue;
                }
            }
            if(excludeDictWord !=0) {
                String dictionaryFailed = PasswordPolicyHandler.dictionaryCheck(newPwd);
                if(dictionaryFailed !=null&&!dictionaryFailed.isEmpty()){
                    continue;
                }
            }
            // Success is recognised by the presence of the sSTATUS key, whatever its value.
            JSONObject result = PasswordPolicyHandler.verifyWithPasswordPolicy(loginName, newPwd, oldPwd);
            if(result.has("sSTATUS")) {
                return newPwd;
            }
        }
        return null;
    }

    /**
     * Needs no running server: it starts the standalone persistence layer itself and always stops
     * the DB in finally. It then ends the JVM with exit code 0 only if the password change call
     * returned, and 1 otherwise.
     */
    private static void restorePassword(boolean isEnableAdminUser, String pwd) {
        PrintWriter out =new PrintWriter(System.out,true);
        StandAlonePersistence sap = new StandAlonePersistence();
        String errMsgToDisplay = null;
        boolean isGeneratePwd=false;
        // Set to 0 right after the change call. If a later step throws, the error message is
        // printed and the success message still follows.
        int exitCode=1;
        try{
            sap.startServer();
            CommonUtil.intializeCacheRepository();
            ProductDataProvider producetDp = ADSObjectBuilder.getInstance().getProductDataProviderImpl();
            JSONObject credData = producetDp.getDefaultAdminCredentials();
            String loginName = credData.optString("ADMIN_USER_NAME",null);
            if(loginName == null)
                throw new Exception("No Account Configured for given login name");
            JSONObject result=new JSONObject();
            // With no password argument, one is generated. The login name is passed in the
            // old-password position.
            if(pwd == null){
                JSONObject policyReq =  PasswordPolicyHandler.getPasswordPolicyCriteria();
                pwd = generateValidPassword(loginName,loginName,policyReq);
                // A failed generation stores eSTATUS here. Because isGeneratePwd is still set to
                // true, the policy verification below is skipped and this error message is
                // printed.
                if(pwd == null) {
                    result.put("eSTATUS", "An error occurred while generating a random password. Please try again or contact support.");
                }
                isGeneratePwd=true;
            }
            if(!isGeneratePwd) {
                result = PasswordPolicyHandler.verifyWithPasswordPolicy(loginName, pwd, null);
            }
            if(result.has("eSTATUS")){
                // POLICY_STATUS maps each rule name to a boolean. Every rule is listed as PASSED
                // or FAILED so the operator sees which one blocked the password.
                JSONObject errMsg = result.optJSONObject("POLICY_STATUS");
                StringBuilder sb = new StringBuilder();
                if(errMsg !=null){
                    Iterator<String> kIterator = errMsg.keys();
                    while(kIterator.hasNext()){
                        String key = kIterator.next();
                        sb.append(key).append(" : ").append(errMsg.getBoolean(key)?"PASSED":"FAILED").append("\n");
                    }
                    errMsgToDisplay = "\n Password must adhere to the following password policy : \n========================================================\n" + sb +"========================================================\n";
                }
                else{
                    errMsgToDisplay = result.optString("eSTATUS");
                }
            } else {
                // The old password is passed as null, so the admin password is replaced without
                // knowing the current one.
                AuthUtil.changePasswordForUser(loginName,credData.optString("SERVICE_NAME",null),null,pwd,credData.optString("DOMAIN_NAME",null));
                exitCode=0;
                if (FeatureUtil.isFeatureEnabled("FORCE_DEFAULT_PASSWORD_RESET")) {
                    Long productId = CommonUtil.getProductId();
                    // Clears both forced-reset flags for the product, because the admin password
                    // has just been set explicitly.
                    ForcePasswordResetUtil.setResetPasswordParamValue(productId.toString(), "FORCE_LOGIN_CHANGE_PASSWORD", "false");
                    ForcePasswordResetUtil.setResetPasswordParamValue(productId.toString(), "ACCESS_TO_PRODUCT_DISABLED", "false");
                }
                if(isEnableAdminUser) {
                    Long userId = CommonUtil.getUserId(credData.optString("ADMIN_USER_NAME", null), credData.optString("DOMAIN_NAME", null));
                    // Sets STATUS to ACTIVE in AaaUserStatus for the default admin's user id. This
                    // only runs after a successful password change.
                    Criteria criteria = new Criteria(Column.getColumn("AaaUserStatus", "USER_ID"), userId, 0);
                    UpdateQueryImpl updateQuery = new UpdateQueryImpl("AaaUserStatus");
                    updateQuery.setCriteria(criteria);
                    updateQuery.setUpdateColumn("STATUS", "ACTIVE");
                    DataAccess.update(updateQuery);
                    out.println("\nAdmin User Enabled Successfully");
                }
            }
        } catch (Exception e){
            out.println("Unexpected Error Occurred : "+e.getMessage());
        } finally {
            try {
                sap.stopDB();
            } catch (Exception e) {
                out.println("Exception Occurred while stopping DB : "+e.getMessage());
            }
        }
        if(exitCode==0){
            // A generated password is printed, since the operator has no other way to learn it.
            if(isGeneratePwd)
                out.println("Password Changed to "+pwd);
            else
                out.println("Password Changed successfully");
        }
        else{
            if(errMsgToDisplay !=null)
                out.println(errMsgToDisplay);
            else
                out.println("Password Not Changed Contact Support.");
        }
        System.exit(exitCode);
    }

    /**
     * Changes the password of the user in the current session's credential, which must exist. Only
     * ACCESS_TO_PRODUCT_DISABLED is cleared here, and only for the default admin.
     */
    public static void changePassword(String oldpwd, String newpwd) throws Exception {
        try {
            Credential credential = AuthUtil.getUserCredential();
            String serviceName = credential.getServiceName();
            String lgName = credential.getLoginName();
            String dn = credential.getDomainName();

            AuthUtil.changePassword(lgName, serviceName, oldpwd, newpwd, dn);

            if(FeatureUtil.isFeatureEnabled("FORCE_DEFAULT_PASSWORD_RESET")){
                    if(UserHandler.isDefaultAdmin()) {
                        Long productId = CommonUtil.getProductId();
                        ForcePasswordResetUtil.setResetPasswordParamValue(productId.toString(), "ACCESS_TO_PRODUCT_DISABLED", "false");
                    }
            }
        }catch (PasswordException p){
            // The exact-case message match becomes error code 00050000. An exception thrown inside
            // a catch block is not caught by the sibling catch below, so the code propagates as
            // is.
            if(p.getMessage().equals("new password matches one of old password")){
                throw new Exception("00050000");
            }
            throw p;
        }
        catch (Exception ex){
            // Other failures are rethrown as a plain Exception carrying only the message, so the
            // original type and stack trace are lost.
            throw new Exception(ex.getMessage());
        }
    }

    /**
     * Only the default admin of the current session may change another user's password; any other
     * caller gets code 00030000.
     */
    public static void resetPasswordForOtherUsers(String lgName, String serviceName, String dn, String oldPwd, String newPwd) throws Exception {
        try {
            if(UserHandler.isDefaultAdmin()) {
                AuthUtil.changePasswordForUser(lgName, serviceName, oldPwd, newPwd, dn);
            } else {
                throw new Exception("00030000");
            }
        } catch (Exception e) {
            // The catch also wraps the 00030000 exception thrown above; the message is kept.
            throw new Exception(e.getMessage());
        }
    }

    /**
     * Takes all values from the JSON object, and a missing key is read by optString as an empty
     * string. Unlike the other overload, it checks default-admin status for the named user rather
     * than the session, and clears both reset flags.
     */
    public static void changePassword(JSONObject userObject) throws Exception {
        try {
            String lgName = userObject.optString("LOGIN_NAME");
            String serviceName = userObject.optString("SERVICE_NAME");
            String oldPwd = userObject.optString("OLD_PASSWORD");
            String newPwd = userObject.optString("NEW_PASSWORD");
            String dn = userObject.optString("DOMAIN_NAME");
            AuthUtil.changePassword(lgName, serviceName, oldPwd, newPwd, dn);
            if(FeatureUtil.isFeatureEnabled("FORCE_DEFAULT_PASSWORD_RESET")){
                if(ForcePasswordResetHandler.isDefaultAdmin(lgName,dn)) {
                    Long productId = CommonUtil.getProductId();
                    ForcePasswordResetUtil.setResetPasswordParamValue(productId.toString(), "ACCESS_TO_PRODUCT_DISABLED", "false");
                    ForcePasswordResetUtil.setResetPasswordParamValue(productId.toString(), "FORCE_LOGIN_CHANGE_PASSWORD", "false");
                }
            }
        }catch (PasswordException p){
            // The message is matched ignoring case here, unlike the session-based overload. Other
            // PasswordExceptions are rebuilt with only their message.
            if(p.getMessage().equalsIgnoreCase("new password matches one of old password")){
                throw new Exception("00050000");
            }
            throw new PasswordException(p.getMessage());
        }
        catch (Exception e) {
            throw new Exception(e.getMessage());
        }
    }

}
