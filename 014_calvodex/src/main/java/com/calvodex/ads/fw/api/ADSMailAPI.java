package com.calvodex.ads.fw.api;

import com.calvodex.ads.fw.dbsync.DBSyncModulesContainer;
import com.calvodex.ads.fw.dbsync.DBSynchronizer;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.mail.MailSettingsAction;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * Class has methods to retrieve, update mail settings available in product</p>
 * <p>
 * Implements ADSMailAPI as a singleton class, instance of which is obtained
 * using {@link ADSMailAPI#getInstance()} method.
 * </p>
 * <pre>
 * {@code
 * To use the methods in this class,
 *      1. Obtain the singleton instance
 *          ADSMailAPI.getInstance()
 *      2. Invoke the required methods with 'request' and 'response' objects
 *          getSettings(HttpServletRequest request, HttpServletResponse response) methods
 *          updateSettings(HttpServletRequest request, HttpServletResponse response) methods
 *      3. Handle the 'response' object based on the call made
 *
 * }
 * </pre>
 */
public class ADSMailAPI {

    //Error Handler object to format error responses
    private static ADSMailAPIErrorHandler errorHandler = new ADSMailAPIErrorHandler();

    //Logger object for this class
    //Can be used for debugging
    private static Logger logger = Logger.getLogger(ADSMailAPI.class.getName());

    //single instance object of this class
    private static volatile ADSMailAPI instance = null;

    /**
     * Return single instance of ADSMailAPI class
     *
     * @return instance of ADSMailAPI
     */
    public static ADSMailAPI getInstance() {
        // Double-checked locking. The volatile field makes sure no thread sees a partly
        // constructed instance.
        if (instance == null) {
            synchronized (ADSMailAPI.class) {
                if (instance == null) {
                    instance = new ADSMailAPI();
                }
            }
        }
        return instance;
    }

    /**
     * <p>
     * Method to read the mail settings
     * </p>
     * <p>
     * JSONObject containing the saved mail settings is written to the
     * response.
     * </p>
     *
     * @param request HttpServletRequest object
     * @param response HttpServletResponse object
     */
    public void getSettings(HttpServletRequest request, HttpServletResponse response) {
        JSONObject mailSettings = MailSettingsAction.getSettings();
        // Internal ids and flags are removed before the stored settings are returned to the
        // caller.
        mailSettings.remove("UNIQUE_ID");
        mailSettings.remove("ENABLE_HTML_FORMAT");
        mailSettings.remove("IS_AUTHENTICATION_REQUIRED");
        mailSettings.remove("CONNECTION_SECURITY_ID");
        CommonUtil.setResponseJSON(response, mailSettings.toString());
    }

    /**
     * <p>
     * Method to update mail settings.
     * </p>
     * <p>
     * Before saving, product sends a testmail to administrator.
     * </p>
     *
     * @param request HttpServletRequest object
     * @param response HttpServletResponse object
     * @throws Exception
     */
    public void updateSettings(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject serverProps = parseDetails(request);
        try {
            // Validation also rewrites serverProps. It adds CONNECTION_SECURITY_ID, replaces
            // ADMIN_MAIL_ID with the de-duplicated list and defaults ENABLE_HTML_FORMAT. This must
            // run before the test mail uses them.
            ADSMailAPI.validateUpdateParams(serverProps);
        } catch (Exception ex) {
            logger.log(Level.INFO, " ", ex);
            CommonUtil.setResponseJSON(response, errorHandler.getErrorResponse(ex.getMessage()).toString());
            return;
        }
        ADSResourceBundle rb = I18N.getInstance().getBundle(request);
        try {
            JSONObject mailSettings = new JSONObject();
            // The test mail goes to the validated, de-duplicated ADMIN_MAIL_ID inside
            // MAIL_SETTINGS.
            mailSettings.put("TO_ADDRESSES", serverProps.getString("ADMIN_MAIL_ID"));
            mailSettings.put("SUBJECT", rb.getString("ads.admin.server_settings.mail_settings.subject"));
            mailSettings.put("MESSAGE", rb.getString("ads.admin.server_settings.mail_settings.message"));
            // The test mail is sent with the new, unsaved settings. If it fails, nothing is
            // stored.
            MailAction.sendMail(mailSettings, serverProps);
        } catch (Exception ex) {
            logger.log(Level.INFO, " ", ex);
            CommonUtil.setResponseJSON(response, errorHandler.getFormattedStatus(ADSMailAPIErrorHandler.getErrorCode(ex.getMessage(), rb), "ads.restapi.mailapi.error.unable_to_send_mail").toString());
            return;
        }
        try {
            // Settings are saved only after the test mail succeeded. Peer sync then runs in the
            // background and its failures are only logged.
            MailHandler.setMailSettings(serverProps);
            Thread dbSyncThread = new Thread() {
                @Override
                public void run() {
                    try {
                        String moduleName = "ADSMailSettings";
                        DBSyncModulesContainer.publishExistingData(moduleName);
                        DBSynchronizer.syncWithSubscribers();
                    } catch (Exception ex) {
                        logger.log(Level.INFO, "Unable to perform DBSync ", ex);
                    }
                }
            };
            dbSyncThread.start();
            JSONObject result = new JSONObject();
            result.put("STATUS", "SUCCESS");
            CommonUtil.setResponseJSON(response, result.toString());
        } catch (Exception ex) {
            logger.log(Level.INFO, " ", ex);
            CommonUtil.setResponseJSON(response, errorHandler.getFormattedStatus(ADSMailAPIErrorHandler.getErrorCode(ex.getMessage(), rb), "ads.restapi.mailapi.error.unable_to_save_settings").toString());
        }
    }

    /**
     * validates the mail settings potential user entries parameters
     *
     * @param mailSettings mail settings JSONObject
     * @throws Exception
     */
    private static void validateUpdateParams(JSONObject mailSettings) throws Exception {
        String serverName = mailSettings.has("SERVER_NAME") ? mailSettings.getString("SERVER_NAME") : "";
        String port = mailSettings.has("PORT") ? mailSettings.getString("PORT") : "";
        String fromMailId = mailSettings.has("FROM_MAIL_ID") ? mailSettings.getString("FROM_MAIL_ID") : "";
        String adminMailId = mailSettings.has("ADMIN_MAIL_ID") ? mailSettings.getString("ADMIN_MAIL_ID") : "";
        String username = mailSettings.has("USER_NAME") ? mailSettings.getString("USER_NAME") : "";
        String password = mailSettings.has("PASSWORD") ? mailSettings.getString("PASSWORD") : "";
        String connectionType = mailSettings.has("CONNECTION_SECURITY") ? mailSettings.getString("CONNECTION_SECURITY") : "";
        // Server, port, sender and admin address are mandatory. Any one missing gives CE001.
        if (serverName.isEmpty() || port.isEmpty() || fromMailId.isEmpty() || adminMailId.isEmpty()) {
            throw new Exception("CE001");
        }
        // User name and password must be given together or both left out, otherwise MS011.
        if ((username.isEmpty() && !password.isEmpty()) || (!username.isEmpty() && password.isEmpty())) {
            throw new Exception("MS011");
        }
        if (!connectionType.isEmpty()) {
            String connectionSecurityID;
            JSONObject jSecurityIDs = MailHandler.getConnectionSecurity();
            Iterator keys = jSecurityIDs.keys();
            connectionSecurityID = null;
            while (keys.hasNext()) {
                String key = (String) keys.next();
                // The security type is matched case-insensitively against the known names, and the
                // matching key is stored as the id. An unknown name gives MS013.
                if (jSecurityIDs.getString(key).equalsIgnoreCase(connectionType)) {
                    connectionSecurityID = key;
                    break;
                }
            }
            if (connectionSecurityID == null) {
                throw new Exception("MS013");
            } else {
                mailSettings.put("CONNECTION_SECURITY_ID", connectionSecurityID);
            }
        }
        // Port checks run after the security lookup, so an unknown security type is reported
        // before a bad port.
        if (!isValidPort(port)) {
            throw new Exception("MS014");
        }
        if (!isValidEmail(fromMailId)) {
            throw new Exception("MS001");
        }
        Set<String> adminMailIdSet = new HashSet<String>();
        String[] adminMailIdArray = adminMailId.split(",");
        for (String mailId : adminMailIdArray) {
            if (!isValidEmail(mailId)) {
                throw new Exception("MS002");
            } else {
                adminMailIdSet.add(mailId);
            }
        }
        String[] adminMailIdList = new String[adminMailIdSet.size()];
        adminMailIdSet.toArray(adminMailIdList);
        StringBuilder commaSeparatedIds = new StringBuilder();
        commaSeparatedIds.append(adminMailIdList[0]);
        for (int i = 1; i < adminMailIdList.length; i++) {
            commaSeparatedIds.append(",").append(adminMailIdList[i]);
        }
        mailSettings.put("ADMIN_MAIL_ID", commaSeparatedIds.toString());
        // HTML format defaults to "true" when the caller does not set it.
        if (!mailSettings.has("ENABLE_HTML_FORMAT")) {
            mailSettings.put("ENABLE_HTML_FORMAT", "true");
        }
    }

    /**
     * Checks whether given port number is valid or not.
     *
     * @param portStr port Number in String
     * @return returns true if the input String is valid port number else false
     */
    public static boolean isValidPort(String portStr) {
        try {
            int port = Integer.valueOf(portStr);
            // Accepts 1 to 65535. "0", "65536" and non-numeric text such as " 25" with a leading
            // space all return false.
            return ((port > 0) && (port <= 65535));
        } catch (NumberFormatException ex) {
            logger.log(Level.INFO, "Invalid port number: " + portStr, ex);
            return false;
        }
    }

    /**
     * Checks whether the given email is valid or not.
     *
     * @param emailId mail id String
     * @return true if the email is valid, false otherwise
     */
    public static boolean isValidEmail(String emailId) {
        if ((emailId == null) || (emailId.isEmpty())) {
            return false;
        }
        String VALID_EMAIL_REGEX = "^[a-zA-Z0-9_+&*-]+(?:\\.[a-zA-Z0-9_+&*-]+)*@(?:[a-zA-Z0-9-]+\\.)+[a-z"
                + "A-Z]{2,7}$";
        Pattern pattern = Pattern.compile(VALID_EMAIL_REGEX);
        return pattern.matcher(emailId).matches();
    }

    /**
     * Parses request key value pair for MAIL_SETTINGS and returns corresponding
     * JSONObject
     *
     * @param request HttpServletRequest object
     * @return mail settings JSONObject
     * @throws JSONException
     */
    private static JSONObject parseDetails(HttpServletRequest request) throws JSONException {
        JSONObject params = null;
        // Returns null when MAIL_SETTINGS is absent. Malformed JSON throws JSONException to the
        // caller.
        if (request.getParameter("MAIL_SETTINGS") != null) {
            params = new JSONObject(request.getParameter("MAIL_SETTINGS"));
        }
        return params;
    }
}
