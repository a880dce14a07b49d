/*
 * Changes passwords through the authentication library. Run as a command with the argument
 * restorePassword, it starts standalone persistence, reads the default admin credentials from the
 * product data provider, sets that account's password to the default, stops the database and
 * exits. The two changePassword methods serve running code: one uses the current user's
 * credential, the other reads a JSON object. The JSON form also clears the forced default-password
 * reset flags when the default admin changes password. Each method wraps failures in a plain
 * Exception that carries only the message.
 */
package com.calvodex.ads.fw.authentication.mickey;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.PasswordException;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.StandAlonePersistence;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.onpremise.resetpassword.ForcePasswordResetHandler;
import com.calvodex.ads.fw.onpremise.resetpassword.ForcePasswordResetUtil;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.util.FeatureUtil;
import com.calvodex.ads.fw.util.ProductDataProvider;

import java.io.PrintWriter;

import org.json.JSONObject;

public class ChangePasswordHandler {

    /**
     * Expects at least one argument, since args[0] is read directly. Any value other than
     * restorePassword does nothing.
     */
    public static void main(String args[]) throws Exception {
        if(args[0] != null && args[0].equals("restorePassword")) {
            restorePassword();
        }
    }

    private static void restorePassword() throws Exception {

        PrintWriter out = new PrintWriter(System.out, true);

        // Persistence is started before the provider and AuthUtil calls, and stopped in finally
        // whether or not the change succeeded.
        StandAlonePersistence standAlonePersistence = new StandAlonePersistence();

        try {
            standAlonePersistence.startServer();
            ProductDataProvider dataProvider = ADSObjectBuilder.getInstance().getProductDataProviderImpl();
            JSONObject credData = dataProvider.getDefaultAdminCredentials();
            // getString throws if any of the four credential keys is missing, which lands in the
            // catch below.
            AuthUtil.changePasswordForUser(credData.getString("ADMIN_USER_NAME"), credData.getString("SERVICE_NAME"), null, credData.getString("DEFAULT_PASSWORD"), credData.getString("DOMAIN_NAME"));

        } catch (Exception e) {
            out.println("Password not Changed." + e);
            throw new Exception(e);
        } finally {
            try {
                standAlonePersistence.stopDB();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        out.println("Password Changed to 'admin'.");
        System.exit(0);
    }

    /**
     * Acts for the caller: login, service and domain come from the current credential in AuthUtil,
     * so only the two passwords are passed in.
     */
    public static void changePassword(String oldPass, String newPass) throws Exception {

        try {
            Credential credential = AuthUtil.getUserCredential();
            String serviceName = credential.getServiceName();
            String loginName = credential.getLoginName();
            String domainName = credential.getDomainName();
            AuthUtil.changePassword(loginName, serviceName, oldPass, newPass, domainName);
        } catch (Exception ex) {
            throw new Exception(ex.getMessage());
        }
    }

    /**
     * Changes the password of the given account (LOGIN_NAME, SERVICE_NAME, DOMAIN_NAME,
     * OLD_PASSWORD, NEW_PASSWORD). A new password that matches an old one fails with code
     * 00050000. When the default admin changes the password, the forced default-password reset
     * is over: product access is enabled again and the login no longer asks for a change.
     */
    public static void changePassword(JSONObject userObject) throws Exception {
        try {
            // optString gives an empty string for a missing key, so absent fields reach AuthUtil
            // empty instead of failing here.
            String loginName = userObject.optString("LOGIN_NAME");
            String serviceName = userObject.optString("SERVICE_NAME");
            String oldPass = userObject.optString("OLD_PASSWORD");
            String newPass = userObject.optString("NEW_PASSWORD");
            String domainName = userObject.optString("DOMAIN_NAME");
            AuthUtil.changePassword(loginName, serviceName, oldPass, newPass, domainName);
            // Reached only after the change succeeded, so a failed change leaves both reset flags
            // as they were.
            if (FeatureUtil.isFeatureEnabled("FORCE_DEFAULT_PASSWORD_RESET") && ForcePasswordResetHandler.isDefaultAdmin(loginName, domainName)) {
                String productId = CommonUtil.getProductId().toString();
                ForcePasswordResetUtil.setResetPasswordParamValue(productId, "ACCESS_TO_PRODUCT_DISABLED", "false");
                ForcePasswordResetUtil.setResetPasswordParamValue(productId, "FORCE_LOGIN_CHANGE_PASSWORD", "false");
            }
        } catch (PasswordException p) {
            // The library's message text is compared ignoring case. Any other PasswordException
            // passes its message on unchanged.
            if ("new password matches one of old password".equalsIgnoreCase(p.getMessage())) {
                throw new Exception("00050000");
            }
            throw new Exception(p.getMessage());
        } catch (Exception ex) {
            throw new Exception(ex.getMessage());
        }
    }

}
