package com.adventnet.sym.adsm.common.server.usermanagement;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.NativeError;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

/**
 * This class provides methods to construct the error messages to be shown for
 * Create user operation both in single and Bulk Enterprise user creation
 * operations.
 */
@SuppressWarnings("unchecked")
public class AddUserErrorHandler {
    /**
     * Never read in this class; only the USER_CREATION_ID column name below is used in the
     * queries.
     */
    private static String USER_CREATION_TABLE = "ADSMAUUserCreation";
    private static String USER_CREATION_ID = "USER_CREATION_ID";

    public AddUserErrorHandler() {

    }

    /**
     * This method retrieves the Create User Error Properties for each specific
     * operations(User Creation, Group Creation/ Group Membership, Mailbox
     * creation, Custom attributes creation etc..,) in single user creation
     * operation.
     * 
     * @param rb
     *            AdventNetResourceBundle
     * @param domainName
     *            String domainName-Domain in which User to be created
     * @param userName
     *            String userName-cn/name name of the user to be created
     * @param samAccountName
     *            String samAccountName-sAMAccountName of the user to be created
     * @param containerName
     *            String containerName-Container in which User to be created
     * @param groupList
     *            ArrayList groupList-Group List or Security Group List.
     * @return Properties Error details in properties
     */
    public static Properties getSingleUserErrorMessage(AdventNetResourceBundle rb, String domainName, String userName, String samAccountName, String containerName, ArrayList groupList, NativeError errHdlr, String statusMessage)
    {
        // The checks run in a fixed order (domain, container, user name, sAMAccountName, groups).
        // A domain or container error ends the method at once, so later keys are never looked at.
        Properties statusProps = new Properties();
        ArrayList<Hashtable> messageList = new ArrayList<Hashtable>();
        ArrayList<Hashtable> errorList = new ArrayList<Hashtable>();
        String errorSeverity = null;

        // Any error recorded against the domain is treated as fatal, whatever its severity.
        // CREATION_STATUS is set only when a severity is present, so it can be missing from the
        // result.
        if (errHdlr.getErrorMessage(domainName, rb) != null) {
            errorList = errHdlr.getErrorList(domainName);
            errorSeverity = errHdlr.getSeverityLevel(domainName);
            if (errorSeverity != null) {
                statusProps.setProperty("CREATION_STATUS", errorSeverity);
            }
            statusProps.put("CREATION_MESSAGE", errorList);
            statusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
            statusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
            return statusProps;
        }

        // Container errors are handled like domain errors: fatal, with the raw error list as the
        // message.
        if (errHdlr.getErrorMessage(containerName, rb) != null) {
            errorList = errHdlr.getErrorList(containerName);
            errorSeverity = errHdlr.getSeverityLevel(containerName);
            if (errorSeverity != null) {
                statusProps.setProperty("CREATION_STATUS", errorSeverity);
            }
            statusProps.put("CREATION_MESSAGE", errorList);
            statusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
            statusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
            return statusProps;
        }

        // Only a "SEVERE" error on the user name stops the method. Any lesser severity is
        // collected, and the user is still reported as created with a warning.
        if (errHdlr.getErrorMessage(userName, rb) != null) {
            errorList = errHdlr.getErrorList(userName);
            errorSeverity = errHdlr.getSeverityLevel(userName);
            if (errorSeverity != null && errorSeverity.equals("SEVERE")) {
                statusProps.setProperty("CREATION_STATUS", errorSeverity);
                statusProps.put("CREATION_MESSAGE", errorList);
                statusProps.setProperty("CREATION_IMAGE",
                        "/images/error_icon.gif");
                statusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
                return statusProps;
            }
            else if (!errorList.isEmpty()) {
                for (Hashtable hashtable : errorList) {
                    messageList.add(hashtable);
                }
            }
        }

        // Skipped when both names are equal, so the same error list is not added twice. userName
        // must not be null here.
        if (!userName.equals(samAccountName)) {
            if (errHdlr.getErrorMessage(samAccountName, rb) != null) {
                errorList = errHdlr.getErrorList(samAccountName);
                errorSeverity = errHdlr.getSeverityLevel(samAccountName);
                if (errorSeverity != null && errorSeverity.equals("SEVERE")) {
                    statusProps.setProperty("CREATION_STATUS", errorSeverity);
                    statusProps.put("CREATION_MESSAGE", errorList);
                    statusProps.setProperty("CREATION_IMAGE",
                            "/images/error_icon.gif");
                    statusProps.setProperty("CREATION_MESSAGE_STYLE",
                            "redtxtbold");
                    return statusProps;
                }
                else if (!errorList.isEmpty()) {
                    for (Hashtable hashtable : errorList) {
                        messageList.add(hashtable);
                    }
                }
            }
        }

        // Group errors are never fatal. They only add warnings, and their severity is not read.
        for (Object object : groupList) {
            if (errHdlr.getErrorMessage(object, rb) != null) {
                errorList = errHdlr.getErrorList(object);
                if (errorList != null && !errorList.isEmpty()) {
                    for (Hashtable hashtable : errorList) {
                        messageList.add(hashtable);
                    }
                }
            }
        }

        // Any collected non-fatal error turns the result into WARNING. Unlike the fatal branches,
        // this one also carries statusMessage.
        if (messageList.size() > 0) {
            statusProps.setProperty("CREATION_STATUS", "WARNING");
            statusProps.setProperty("STATUS_MESSAGE", statusMessage);
            statusProps.put("CREATION_MESSAGE", messageList);
            statusProps.setProperty("CREATION_IMAGE", "/images/alert.gif");
            statusProps.setProperty("CREATION_MESSAGE_STYLE", "greentxtbold");
            return statusProps;
        }

        // The SUCCESS result has no CREATION_MESSAGE or CREATION_IMAGE. Callers must allow for
        // those keys being absent.
        statusProps.setProperty("CREATION_STATUS", "SUCCESS");
        statusProps.setProperty("STATUS_MESSAGE", statusMessage);
        statusProps.setProperty("CREATION_MESSAGE_STYLE", "greentxtbold");
        return statusProps;

    }

    /**
     * This method constructs Home Folder or Home Directory related error
     * messages to be shown in the single user creation operation.
     * 
     * @param rb
     *            AdventNetResourceBundle
     * @param domainName
     *            String domainName-Domain in which User to be created
     * @param statusProps
     *            Properties Error Properties object.
     * @param errHdlr
     *            NativeError error handler object.
     * @param type
     *            String type of error
     */
    public static void setSingleUserHFError(AdventNetResourceBundle rb,
            String domainName, Properties statusProps, NativeError errHdlr,
            String type) {

        ArrayList<Hashtable> messageList = new ArrayList<Hashtable>();
        ArrayList<Hashtable> errorList = new ArrayList<Hashtable>();

        if (errHdlr.getErrorMessage(domainName, rb) != null) {
            // Appends to any list already stored by an earlier call, so errors from several steps
            // add up in one CREATION_MESSAGE. This cast fails if that key holds a String, as the
            // bulk methods store.
            messageList = (ArrayList) statusProps.get("CREATION_MESSAGE");
            if (messageList == null)
                messageList = new ArrayList<Hashtable>();
            errorList = errHdlr.getErrorList(domainName);
            for (Hashtable hashtable : errorList) {
                // ERROR_MESSAGE holds a resource key. It is replaced in the shared hashtable by
                // the localized, formatted text, so running this twice on the same entry would
                // look up text as a key.
                String message = rb.getString((String) hashtable.get("ERROR_MESSAGE"));
                // An unknown type leaves the message without a step prefix. The type is compared
                // ignoring case.
                if (type.equalsIgnoreCase("mailBoxRights")) {
                    message = MessageFormat.format(rb.getString("admp.ad_mgmt.create_user.error_in_mailbox_rights"), message);
                } else if (type.equalsIgnoreCase("homeDir")) {
                    message = MessageFormat.format(rb.getString("admp.ad_mgmt.create_user.error_in_home_directory"),message);
                } else if (type.equalsIgnoreCase("homeDirShare")) {
                    message = MessageFormat.format(rb.getString("admp.ad_mgmt.create_user.error_in_sharing_home_directory"),message);
                } else if (type.equalsIgnoreCase("tsHomeDir")) {
                    message = MessageFormat.format(rb.getString("admp.ad_mgmt.create_user.error_in_creating_terminal_services_home_directory"),message);
                } else if (type.equalsIgnoreCase("tsHomeDirShare")) {
                    message = MessageFormat.format(rb.getString("admp.ad_mgmt.create_user.error_in_sharing_terminal_services_home_directory"),message);
                } else if (type.equalsIgnoreCase("profilePath")) {
                    message = MessageFormat.format(rb.getString("admp.ad_mgmt.create_user.error_in_creating_profile_path"),message);
                } else if (type.equalsIgnoreCase("vistaprofilePath")) {
                    message = MessageFormat.format(rb.getString("admp.ad_mgmt.create_user.error_in_creating_profile_path_for_vista"),message);
                } else if (type.equalsIgnoreCase("tsProfilePath")) {
                    message = MessageFormat.format(rb.getString("admp.ad_mgmt.create_user.error_in_terminal_services_profile_path"),message);
                }
                hashtable.put("ERROR_MESSAGE", message);
                messageList.add(hashtable);
            }
            statusProps.put("CREATION_MESSAGE", messageList);
            statusProps.setProperty("CREATION_IMAGE", "/images/alert.gif");
        }
    }

    /**
     * This method construct the custom attributes error in single user creation
     * operation.
     * 
     * @param rb
     *            AdventNetResourceBundle
     * @param statusProps
     *            Properties
     * @param errHdlr
     *            NativeError error handler object.
     * @param searchString
     *            String user name in which error need to be searched.
     */
    public static void setSingleUserCustomAttributesError(AdventNetResourceBundle rb,Properties statusProps, NativeError errHdlr, String searchString) 
    {
        setSingleUserErrorMessage(rb, statusProps, errHdlr, searchString,"admp.ad_mgmt.create_user.error_in_setting_values_for_custom_attributes");
    }

    /**
     * This method construct the exchange attributes error in single user
     * creation operation.
     * 
     * @param rb
     *            AdventNetResourceBundle
     * @param statusProps
     *            Properties
     * @param errHdlr
     *            NativeError error handler object.
     * @param searchString
     *            String user name in which error need to be searched.
     */
    public static void setSingleUserExchangeAttributesError(AdventNetResourceBundle rb, Properties statusProps, NativeError errHdlr, String searchString) 
    {
        setSingleUserErrorMessage(rb, statusProps, errHdlr, searchString,"admp.ad_mgmt.create_user.error_in_setting_values_for_xchange_attributes");
    }

    /**
     * This method is an utility method for setSingleUserExchangeAttributesError
     * and setSingleUserCustomAttributesError
     */
    public static void setSingleUserErrorMessage(AdventNetResourceBundle rb, Properties statusProps, NativeError errHdlr, String searchString, String errorKey) {
        ArrayList<Hashtable> messageList = new ArrayList<Hashtable>();
        ArrayList<Hashtable> errorList = new ArrayList<Hashtable>();

        // The list stored under CREATION_MESSAGE keeps growing across calls. CREATION_STATUS is
        // forced to WARNING, which overwrites a SEVERE status set earlier.
        if (errHdlr.getErrorMessage(searchString, rb) != null) {
            messageList = (ArrayList) statusProps.get("CREATION_MESSAGE");
            if (messageList == null)
                messageList = new ArrayList<Hashtable>();
            errorList = errHdlr.getErrorList(searchString);
            for (Hashtable hashtable : errorList) {
                String message = rb.getString((String) hashtable.get("ERROR_MESSAGE"));
                message = MessageFormat.format(rb.getString(errorKey),message);
                hashtable.put("ERROR_MESSAGE", message);
                messageList.add(hashtable);
            }
            if (messageList.size() > 0) {
                statusProps.setProperty("CREATION_STATUS", "WARNING");
            }
            statusProps.put("CREATION_MESSAGE", messageList);
            statusProps.setProperty("CREATION_IMAGE", "/images/alert.gif");
        }
    }

    /**
     * This method constructs Home Folder or Home Directory related error
     * messages to be shown in the Bulk user creation operation.
     * 
     * @param rb
     *            AdventNetResourceBundle
     * @param domainName
     *            String domainName-Domain in which User to be created
     * @param statusProps
     *            Properties Error Properties object
     * @param errHdlr
     *            NativeError error handler object
     * @param type
     *            String type of error
     */
    public static void setBulkUserHFError(AdventNetResourceBundle rb,
            String domainName, Properties statusProps, NativeError errHdlr,
            String type) {

        StringBuilder messageBuilder = new StringBuilder();
        String message = null;
        ArrayList<Hashtable> errorList = new ArrayList<Hashtable>();
        if (errHdlr.getErrorMessage(domainName, rb) != null) {
            errorList = errHdlr.getErrorList(domainName);
            // In bulk mode CREATION_MESSAGE is a String, and new text is appended to it with no
            // separator between entries.
            message = (String) statusProps.get("CREATION_MESSAGE");
            if (message == null) {
                message = "";
            }
            messageBuilder = new StringBuilder(message);
            String errorCode = (String) statusProps.get("ERROR_CODE");
            // ERROR_CODE builds up as a comma-joined list across calls. For example, an existing
            // "12" plus codes 5 and 7 gives "12,5,7".
            StringBuilder errCodeBuilder = new StringBuilder(errorCode != null ? errorCode : "");
            // For loop is used as the error list can contain more than one entry.
            for (Hashtable hashtable : errorList) {
                String errMessage = rb.getString((String) hashtable.get("ERROR_MESSAGE"));
                // NATIVE_ERROR_MESSAGE is also treated as a resource key, so it must be present
                // and resolvable for every entry.
                errMessage += rb.getString((String) hashtable.get("NATIVE_ERROR_MESSAGE"));
                if (type.equalsIgnoreCase("mailBoxRights")) {
                    errMessage = MessageFormat.format(rb.getString("admp.ad_mgmt.create_user.error_in_mailbox_rights"), errMessage);
                } else if (type.equalsIgnoreCase("homeDir")) {
                    errMessage = MessageFormat.format(rb.getString("admp.ad_mgmt.create_user.error_in_home_directory"), errMessage);
                } else if (type.equalsIgnoreCase("homeDirShare")) {
                    errMessage = MessageFormat.format(rb.getString("admp.ad_mgmt.create_user.error_in_sharing_home_directory"), errMessage);
                } else if (type.equalsIgnoreCase("tsHomeDir")) {
                    errMessage = MessageFormat.format(rb.getString("admp.ad_mgmt.create_user.error_in_creating_terminal_services_home_directory"), errMessage);
                } else if (type.equalsIgnoreCase("tsHomeDirShare")) {
                    errMessage = MessageFormat.format(rb.getString("admp.ad_mgmt.create_user.error_in_sharing_terminal_services_home_directory"), errMessage);
                } else if (type.equalsIgnoreCase("profilePath")) {
                    errMessage = MessageFormat.format(rb.getString("admp.ad_mgmt.create_user.error_in_creating_profile_path"), errMessage);
                } else if (type.equalsIgnoreCase("vistaprofilePath")) {
                    errMessage = MessageFormat.format(rb.getString(
                    "admp.ad_mgmt.create_user.error_in_creating_profile_path_for_vista"),errMessage);
                } else if (type.equalsIgnoreCase("tsProfilePath")) {
                    errMessage = MessageFormat.format(rb.getString("admp.ad_mgmt.create_user.error_in_terminal_services_profile_path"), errMessage);
                }
                String s = errMessage;
                errorCode = (String) hashtable.get("ERROR_CODE");
                if(errorCode != null){
                    // The code is added to the message text and to the ERROR_CODE list. Entries
                    // without a code add to neither.
                    s += " - " +rb.getString("admp.common.native.error_text.error_code") +" : "+errorCode;
                    errCodeBuilder.append(errCodeBuilder.length() > 0 ? ","+errorCode : errorCode);
                }
                messageBuilder.append(s);
            }
            statusProps.put("CREATION_MESSAGE", messageBuilder.toString());
            statusProps.put("ERROR_CODE", errCodeBuilder.toString());
            statusProps.setProperty("CREATION_IMAGE", "/images/alert.gif");
        }
    }

    /**
     * This method construct the Exchange attributes error in Enterprise user
     * creation operation.
     * 
     * @param rb
     *            AdventNetResourceBundle
     * @param statusProps
     *            Properties
     * @param errHdlr
     *            NativeError error handler object.
     * @param searchString
     *            String user name for error to be searched.
     */
    public static void setBulkUserExchangeAttributesError(AdventNetResourceBundle rb, Properties statusProps, NativeError errHdlr, String searchString) 
    {
        setBulkUserErrorString(rb, statusProps, errHdlr, searchString,"admp.ad_mgmt.create_user.error_in_setting_values_for_xchange_attributes");
    }

    /**
     * This method construct the Custom attributes error in Enterprise user
     * creation operation.
     * 
     * @param rb
     *            AdventNetResourceBundle
     * @param statusProps
     *            Properties
     * @param errHdlr
     *            NativeError error handler object.
     * @param searchString
     *            String user name for error to be searched.
     */
    public static void setBulkUserCustomAttributesError(
            AdventNetResourceBundle rb, Properties statusProps,
            NativeError errHdlr, String searchString) {
        setBulkUserErrorString(rb, statusProps, errHdlr, searchString,
                "admp.ad_mgmt.create_user.error_in_setting_values_for_custom_attributes");
    }

    /**
     * It is the utility method for setBulkUserCustomAttributesError and
     * setBulkUserExchangeAttributesError
     */
    private static void setBulkUserErrorString(AdventNetResourceBundle rb, Properties statusProps, NativeError errHdlr, String searchString, String errorKey) {
        StringBuilder messageBuilder = new StringBuilder();
        String message = null;
        ArrayList<Hashtable> errorList = new ArrayList<Hashtable>();

        if (errHdlr.getErrorMessage(searchString, rb) != null) {
            errorList = errHdlr.getErrorList(searchString);
            message = (String) statusProps.get("CREATION_MESSAGE");
            if(message == null)
                message = "";
            messageBuilder = new StringBuilder(message);
            String errorCode = (String) statusProps.get("ERROR_CODE");
            StringBuilder errCodeBuilder = new StringBuilder(errorCode != null ? errorCode : "");
            // Here the severity for searchString replaces CREATION_STATUS, when present, even if
            // it is lower than the current one.
            String errorSeverity = errHdlr.getSeverityLevel(searchString);

            // For loop is used as the error list can contain more than one
            // entry.
            for (Hashtable hashtable : errorList) {
                String errMessage = rb.getString((String) hashtable.get("ERROR_MESSAGE"));
                errMessage += rb.getString((String) hashtable.get("NATIVE_ERROR_MESSAGE"));
                errMessage = MessageFormat.format(rb.getString(errorKey),errMessage);
                String s = errMessage;
                errorCode = (String) hashtable.get("ERROR_CODE");
                if(errorCode != null) {
                    // Unlike the home-folder variant, each entry ends with ". ", which keeps
                    // appended messages apart.
                    s += " - " +rb.getString("admp.common.native.error_text.error_code") +" : "+errorCode+". ";
                    errCodeBuilder.append(errCodeBuilder.length() > 0 ? ","+errorCode : errorCode);
                }
                messageBuilder.append(s);
            }

            if (errorSeverity != null) {
                statusProps.setProperty("CREATION_STATUS", errorSeverity);
            }
            statusProps.put("CREATION_MESSAGE", messageBuilder.toString());
            statusProps.put("ERROR_CODE", errCodeBuilder.toString());
            statusProps.setProperty("CREATION_IMAGE", "/images/alert.gif");
        }
    }

    /**
     * This method retrieves the Create User Error Properties for each specific
     * operations(User Creation, Group Creation/ Group Membership, Mailbox
     * creation, Custom attributes creation etc..,) in Enterprise user creation
     * operation.
     * 
     * @param rb
     *            AdventNetResourceBundle
     * @param domainName
     *            String domainName-Domain in which User to be created
     * @param userName
     *            String userName-cn/name name of the user to be created
     * @param samAccountName
     *            String samAccountName-sAMAccountName of the user to be created
     * @param containerName
     *            String containerName-Container in which User to be created
     * @param groupList
     *            ArrayList groupList-Group List or Security Group List.
     * @param errHdlr
     *            NativeError error handler object.
     * @return Properties Error details in properties.
     */
    public static Properties getBulkUserErrorMessage(AdventNetResourceBundle rb, String domainName, String userName, String samAccountName, String containerName, ArrayList groupList, NativeError errHdlr)
    {
        // This is the bulk counterpart of getSingleUserErrorMessage and uses the same check order
        // and fatal rules. It returns one flat String message plus a comma-joined ERROR_CODE for
        // the whole user.
        Properties statusProps = new Properties();
        StringBuilder messageBuilder = new StringBuilder();
        StringBuilder errCodeBuilder = new StringBuilder();
        String message = null;
        String errorSeverity = null;

        if (errHdlr.getErrorMessage(domainName, rb) != null) {
            message = errHdlr.getErrorMessage(domainName, rb);
            errorSeverity = errHdlr.getSeverityLevel(domainName);
            // Codes are gathered before the severity check, so they are reported whether the error
            // proves fatal or not.
            errCodeBuilder.append(AddUserErrorHandler.getErrorCodes(domainName, errHdlr));
            if (errorSeverity != null) {
                statusProps.setProperty("CREATION_STATUS", errorSeverity);
            }
            statusProps.put("CREATION_MESSAGE", message);
            statusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
            statusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
            statusProps.setProperty("ERROR_CODE", errCodeBuilder.toString());
            return statusProps;
        }

        if (errHdlr.getErrorMessage(containerName, rb) != null) {
            message = errHdlr.getErrorMessage(containerName, rb);
            errorSeverity = errHdlr.getSeverityLevel(containerName);
            errCodeBuilder.append(AddUserErrorHandler.getErrorCodes(containerName, errHdlr));
            if (errorSeverity != null) {
                statusProps.setProperty("CREATION_STATUS", errorSeverity);
            }
            statusProps.setProperty("CREATION_MESSAGE", message);
            statusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
            statusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
            statusProps.setProperty("ERROR_CODE", errCodeBuilder.toString());
            return statusProps;
        }

        if (errHdlr.getErrorMessage(userName, rb) != null) {
            message = errHdlr.getErrorMessage(userName, rb);
            errorSeverity = errHdlr.getSeverityLevel(userName);
            errCodeBuilder.append(AddUserErrorHandler.getErrorCodes(userName, errHdlr));
            if (errorSeverity != null && errorSeverity.equals("SEVERE")) {
                statusProps.setProperty("CREATION_STATUS", errorSeverity);
                statusProps.setProperty("CREATION_MESSAGE", message);
                statusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
                statusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
                statusProps.setProperty("ERROR_CODE", errCodeBuilder.toString());
                return statusProps;
            }
            else {
                // Non-severe messages are joined with no separator and wrapped once at the end in
                // the success-with-errors text.
                messageBuilder.append(message);
            }
        }

        if (!userName.equals(samAccountName)) {
            if (errHdlr.getErrorMessage(samAccountName, rb) != null) {
                message = errHdlr.getErrorMessage(samAccountName, rb);
                errorSeverity = errHdlr.getSeverityLevel(samAccountName);
                appendErrorCodes(errCodeBuilder, AddUserErrorHandler.getErrorCodes(samAccountName, errHdlr));
                if (errorSeverity != null && errorSeverity.equals("SEVERE")) {
                    statusProps.setProperty("CREATION_STATUS", errorSeverity);
                    statusProps.setProperty("CREATION_MESSAGE", message);
                    statusProps.setProperty("CREATION_IMAGE","/images/error_icon.gif");
                    statusProps.setProperty("CREATION_MESSAGE_STYLE","redtxtbold");
                    statusProps.setProperty("ERROR_CODE", errCodeBuilder.toString());
                    return statusProps;
                }
                else {
                    messageBuilder.append(message);
                }
            }
        }

        for (Object object : groupList) {
            if (errHdlr.getErrorMessage(object, rb) != null) {
                messageBuilder.append(errHdlr.getErrorMessage(object, rb));
            }
            // Group codes are taken even when there is no message. They are joined to earlier
            // codes with a comma, so "1" followed by "2" reads "1,2".
            appendErrorCodes(errCodeBuilder, AddUserErrorHandler.getErrorCodes(object, errHdlr));
        }

        if (messageBuilder.length() > 0) {
            statusProps.setProperty("CREATION_STATUS", "WARNING");
            statusProps.setProperty("CREATION_MESSAGE", MessageFormat.format(rb.getString("admp.ad_mgmt.create_user.successfully_created__user_but_following_errors_occured"), messageBuilder.toString()));
            statusProps.setProperty("CREATION_IMAGE", "/images/alert.gif");
            statusProps.setProperty("CREATION_MESSAGE_STYLE", "greentxtbold");
            statusProps.setProperty("ERROR_CODE", errCodeBuilder.toString());
            return statusProps;
        }

        statusProps.setProperty("CREATION_STATUS", "SUCCESS");
        statusProps.setProperty("CREATION_MESSAGE", rb.getString("admp.mgmt.user_mgmt.cre_bulk_user.msg_sucessfully_created_user"));
        statusProps.setProperty("CREATION_MESSAGE_STYLE", "greentxtbold");
        // ERROR_CODE can be non-empty on SUCCESS only if codes were recorded without any message.
        statusProps.setProperty("ERROR_CODE", errCodeBuilder.toString());
        return statusProps;
    }

    /**
     * Joins the non-null ERROR_CODE values for key with commas, for example "5,7". Returns "" when
     * there are none or the lookup throws.
     */
    public static String getErrorCodes(Object key, NativeError errHdlr)
    {
        StringBuilder errCodeBuilder = new StringBuilder();
        try {
            ArrayList<Hashtable> errorList = errHdlr.getErrorList(key);
            if (errorList != null && !errorList.isEmpty()) {
                String errorCode = null;
                for (Hashtable hashtable : errorList) {
                     errorCode = (String) hashtable.get("ERROR_CODE");
                     if(errorCode != null){
                         errCodeBuilder.append(errCodeBuilder.length() > 0 ? ","+errorCode : errorCode);
                     }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return errCodeBuilder.toString();
    }

    private static void appendErrorCodes(StringBuilder errCodeBuilder, String codes)
    {
        if (codes != null && codes.length() > 0) {
            errCodeBuilder.append(errCodeBuilder.length() > 0 ? "," + codes : codes);
        }
    }

    /**
     * This method retrieves the count of error status users for an
     * UserCreationID.
     * 
     * @param userCreationID
     *            Long userCreationID.
     * @return int Error User count.
     */
    public static int getErrorUsersCount(Long userCreationID) {
        int count = 0;
        try {
            // The trailing 0 and 1 in these Criteria are the comparison operators passed to the
            // persistence API.
            Criteria criteria = new Criteria(Column.getColumn(AddUserHandler.USER_ATTRIBUTE_TABLE, AddUserErrorHandler.USER_CREATION_ID), userCreationID, 0);
            criteria = criteria.and(new Criteria(Column.getColumn(AddUserHandler.USER_ATTRIBUTE_TABLE, "CREATION_STATUS"), "SEVERE", 0));
            DataObject dataObject = CommonUtil.getPersistence().get(AddUserHandler.USER_ATTRIBUTE_TABLE, criteria);
            count = dataObject.size(AddUserHandler.USER_ATTRIBUTE_TABLE);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * This method retrieves the List of error status users for an
     * UserCreationID.
     * 
     * @param userCreationID
     *            Long userCreationID.
     * @return ArrayList list of Error messages.
     */
    public static ArrayList getStatusMessageforId(Long userCreationID) {
        ArrayList list = new ArrayList();
        try {
            Criteria criteria = new Criteria(Column.getColumn(AddUserHandler.USER_ATTRIBUTE_TABLE, AddUserErrorHandler.USER_CREATION_ID), userCreationID, 0);
            // Keeps only rows that have a CREATION_MESSAGE. Every such row is returned, not only
            // failed ones.
            criteria = criteria.and(new Criteria(Column.getColumn(AddUserHandler.USER_ATTRIBUTE_TABLE, "CREATION_MESSAGE"), null, 1));
            DataObject dataObject = CommonUtil.getPersistence().get(AddUserHandler.USER_ATTRIBUTE_TABLE, criteria);
            Iterator iter = dataObject.getRows(AddUserHandler.USER_ATTRIBUTE_TABLE);
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                String message = (String) row.get("CREATION_MESSAGE");
                list.add(message);
            }
        }
        catch (Exception e) {
            // Failures are swallowed, so a partial or empty list is returned instead of an
            // exception.
            e.printStackTrace();
        }
        return list;
    }
}
