/*
 * Creates one Google Workspace user from a user-creation form and records the outcome. Every
 * doAction overload ends in the nine-argument form, which stores its inputs on the instance and
 * runs createUser. createUser fills the Google attribute fields through initAttributeValues, first
 * from the form data and then from the custom fields, then fetches the admin configuration for the
 * resolved account id and passes the values to GappsMgmtUtil.addNewUser. The result goes into
 * nativeStatusProperties, which callers read through getNativeStatusProps and getSAMAccVsGAppsId
 * afterwards. setRb must run before doAction, because the status messages come from rb.
 */
package com.adventnet.sym.adsm.common.webclient.layout.gapps;

import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.iam.GAppsAdminConfiguration;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFields;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcIamApp;
import com.adventnet.sym.adsm.common.server.layout.FcIamApps;
import com.adventnet.sym.adsm.common.server.layout.FcLayout;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutConstants;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcUserCreationMgmtHandler;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.webclient.layout.FcExecuteNamingFormat;
import com.adventnet.sym.adsm.common.webclient.layout.FcMgmtListener;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * This is responsible for interacting with IAM Web Service(GAPPS)
 * and calling specific Web Service with the required attributes
 * to create user in Google Apps Web Service.
 */
public class GoogleAppsUserCreationListener extends FcMgmtListener {

    //Google APPS properties
    String givenName = "";
    String familyName = "";
    String email = "";
    String password = "";
    /**
     * Root org unit path, sent unchanged when no gappsOrgUnitPath attribute gives a non-null
     * value.
     */
    String orgUnit = "/";
    /**
     * Stays null until a gAppsAccount attribute is parsed or a default account is found;
     * createUser and the mail check both look up configuration with it.
     */
    Long waadDomainId = null;
    String employeeID = "";
    /**
     * Null unless a gappsGroupEmail attribute is present; holds the trimmed entries split from
     * groupEmailstring.
     */
    ArrayList<String> groupEmail = null;
    String groupEmailstring = "";
    /**
     * Cleared only when a mail suffix is configured for the account but not authorized; nothing in
     * this class sets it back to true.
     */
    boolean isValidUpn = true;
    /**
     * Set only from pwdLastSet, and only when that attribute's Google selection flag is 2.
     */
    boolean changePasswordAtNextLogin = false;

    /**
     * Replaced with a new object on every doAction call, so it holds only the latest attempt. It
     * is null before the first call.
     */
    Properties nativeStatusProperties = null;
    String phone = "";
    String department = "";
    String title = "";
    String employeeType = "";
    String recoveryPhone = "";
    String recoveryEmail = "";

    private Logger log = Logger.getLogger("FcLogger");

    /* (non-Javadoc)
     * @see com.adventnet.sym.adsm.common.webclient.layout.FcMgmtListener#doAction(java.lang.Long, java.lang.String, com.adventnet.sym.adsm.common.server.layout.FcLayout, com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer, com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer, com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer, com.adventnet.sym.adsm.common.server.layout.FcIamApps, java.lang.Long, com.adventnet.sym.adsm.common.server.layout.FcLayout)
     */
    public void doAction(Long creationId, String domainName, FcLayout executeLayout, FcFormDataContainer fromClientData, FcFormDataContainer userData, FcFormDataContainer adData, FcIamApps fcIamApps, Long loginId, FcLayout executeLayoutForm) {
        // The extra layout argument is dropped; this listener handles the call the same way as the
        // shorter overloads.
        doAction(creationId, domainName, executeLayout, fromClientData, userData, adData, fcIamApps, loginId);
    }

    /* (non-Javadoc)
     * @see com.adventnet.sym.adsm.common.webclient.layout.FcMgmtListener#doAction(java.lang.Long, java.lang.String, com.adventnet.sym.adsm.common.server.layout.FcLayout, com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer, com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer, com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer, com.adventnet.sym.adsm.common.server.layout.FcIamApps, java.lang.Long)
     */
    public void doAction(Long creationId, String domainName, FcLayout executeLayout, FcFormDataContainer fromClientData, FcFormDataContainer userData, FcFormDataContainer adData, FcIamApps fcIamApps, Long loginId) {
        // Passes a null custom-fields container, so createUser reads only fromClientData.
        doAction(creationId, domainName, executeLayout, fromClientData, null, userData, adData, fcIamApps, loginId);
    }

    /* (non-Javadoc)
     * @see com.adventnet.sym.adsm.common.webclient.layout.FcMgmtListener#doAction(java.lang.Long, java.lang.String, com.adventnet.sym.adsm.common.server.layout.FcLayout, com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer, com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer, com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer, com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer, com.adventnet.sym.adsm.common.server.layout.FcIamApps, java.lang.Long)
     */
    public void doAction(Long creationId, String domainName, FcLayout executeLayout, FcFormDataContainer fromClientData, FcFormDataContainer customFieldsContainer, FcFormDataContainer userData, FcFormDataContainer adData, FcIamApps fcIamApps, Long loginId) {
        // The other attribute fields keep their values between calls on the same instance; only
        // nativeStatusProperties is replaced below. The adData argument is not stored.
        setIsGApps(true);
        this.creationId = creationId;
        this.domainName = domainName;
        this.executeLayout = executeLayout;
        this.fromClientData = fromClientData;
        this.customFieldsContainer = customFieldsContainer;
        this.userData = userData;
        this.fcIamApps = fcIamApps;
        this.loginId = loginId;
        nativeStatusProperties = new Properties();
        createUser();
    }

    /**
     * Call appropriate method in Google Apps Web Services Utility Class
     * to add new account. And get the result.
     */
    private void createUser() {
        //Initializing google apps attributes
        initAttributeValues(fromClientData);
        // Runs second, so for the same attribute the custom fields overwrite values taken from the
        // form data.
        if (customFieldsContainer != null) {
            initAttributeValues(customFieldsContainer);
        }
        // Set to false first, so each early return below leaves a failed status with only a
        // message.
        nativeStatusProperties.put("isSuccess", false);
        // Needs waadDomainId, so it must run after initAttributeValues has resolved the account.
        Properties gAppsConfigProp = GAppsAdminConfiguration.getGAppsConfigData(waadDomainId, loginId);
        if (gAppsConfigProp == null) {
            nativeStatusProperties.put("message", rb.getString("admp.mgmt.gapps.error_when_fetching_credentials"));
            return;
        }
        // A mail suffix that failed the authorization check in initAttributeValues stops creation
        // before any remote call.
        if (!isValidUpn) {
            nativeStatusProperties.put("message", rb.getString("admp.deleg.hdt_deleg.mod_hdt.text_gsuite_domain_not_authorized"));
            return;
        }
        boolean isSuccess = false;
        // All attribute fields gathered so far are passed in one call; nativeStatusProperties is
        // also passed and may receive extra keys such as a message.
        isSuccess = GappsMgmtUtil.addNewUser(gAppsConfigProp, nativeStatusProperties, givenName, familyName, employeeID, email, password, changePasswordAtNextLogin, orgUnit, groupEmail, phone, department, title, employeeType, recoveryPhone, recoveryEmail);
        if (isSuccess) {
            nativeStatusProperties.put("message", rb.getString("admp.mgmt.gapps.user_created_successfully"));
            nativeStatusProperties.put("isSuccess", true);
        } else {
            if (nativeStatusProperties.get("message") != null) {
                // A message left by addNewUser is treated as a resource key, and its translated
                // text is appended after the generic failure text, separated by a space.
                nativeStatusProperties.put("message", rb.getString("admp.mgmt.gapps.user_not_created_successfully") + " " + rb.getString(nativeStatusProperties.getProperty("message")));
            } else {
                nativeStatusProperties.put("message", rb.getString("admp.mgmt.gapps.user_not_created_successfully"));
            }
            nativeStatusProperties.put("isSuccess", false);
        }
    }

    /**
     * Initializing the Google Apps attribute values from the form data
     * @param fromClientData
     */
    private void initAttributeValues(FcFormDataContainer fromClientData) {

        // Properties is a Hashtable, so a null domainName makes this put throw.
        Properties prop = new Properties();
        prop.put("domainName", domainName);
        // Builds the attribute-to-value table used later to resolve naming formats in string
        // values.
        Properties ldapVsValueProps = FcUserCreationMgmtHandler.getInstance().getLdapVsValues(fromClientData, prop);
        Enumeration<FcLayoutField> e = fromClientData.elements();
        while (e.hasMoreElements()) {
            FcLayoutField fcLayoutField = e.nextElement();
            Integer iamAppId = fcLayoutField.getIamAppId();
            // The system parameter is read again for each field; only the exact text "true", in
            // any case, turns the filter on.
            Boolean isOUbasedDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
            // With OU-based delegation on, fields the operator is not authorized for are skipped
            // unless they come from a template or are the account-selection field.
            if (isOUbasedDelegation && !fcLayoutField.getIsAuthorized() && !fcLayoutField.getIsTemplateData() && !fcLayoutField.getFieldId().equals(FcExecuteActionConstants.CREATION_GAPPS_ACCOUNT_FIELD_ID)) {
                continue;
            }
            // Fields owned directly by the Google app carry the account-level attributes: org
            // unit, groups and account.
            if (iamAppId.intValue() == FcLayoutConstants.GOOGLE_APPS_APPID.intValue()) {
                ArrayList<FcAttributes> fcAttributeList = fcLayoutField.getFcAttributeList();
                for (FcAttributes fcAttribute : fcAttributeList) {
                    String attributeName = fcAttribute.getAttribLdapName();
                    Object attribValue = fcAttribute.getAttribValue();

                    if ("gappsOrgUnitPath".equals(attributeName)) {
                        if (attribValue != null) {
                            orgUnit = attribValue.toString();
                        }
                    } else if ("gappsGroupEmail".equals(attributeName)) {
                        if (attribValue != null) {
                            groupEmailstring = attribValue.toString(); // Entries may have spaces around the separators
                            // Splits on either comma or semicolon; for example "a ; b,c" gives "a
                            // ", " b" and "c", which the loop trims to "a", "b" and "c".
                            ArrayList<String> groupNameAndEmail = new ArrayList<String>(Arrays.asList(groupEmailstring.split(",|;")));
                            // A later group attribute replaces the list instead of adding to it.
                            groupEmail = new ArrayList();
                            for (String groupEmailTemp : groupNameAndEmail) {
                                groupEmail.add(groupEmailTemp.trim());
                            }
                        }
                    } else if ("gAppsAccount".equals(attributeName)) {
                        /*1.waadDomainId manually entered by user in Create form.
                           2.WaadDomain Id is empty, So selecting the default googleWorkspace account
                        linked to this domain. */
                        if (attribValue == null || attribValue.toString().isEmpty()) {
                            // With no account given, the linked accounts for this login are
                            // scanned, and the first one in enumeration order wins if it is
                            // selected, belongs to the Google app and lists domainName among its
                            // linked domains. If none matches, waadDomainId keeps its earlier
                            // value.
                            Hashtable iamAccountVsDetails = HelpdeskUtil.getWAADAccountDetails(loginId);
                            if (iamAccountVsDetails != null && !iamAccountVsDetails.isEmpty()) {
                                Enumeration enumeration = iamAccountVsDetails.keys();
                                while (enumeration.hasMoreElements()) {
                                    String iamAccount = (String) enumeration.nextElement();
                                    Hashtable iamAccountDetails = (Hashtable) iamAccountVsDetails.get(iamAccount);
                                    ArrayList<String> domainList = (ArrayList) iamAccountDetails.get("LinkedADDomains");

                                    if ((Boolean) iamAccountDetails.get("isWaadAccountSelected") && ((Integer) iamAccountDetails.get("iamAppId")).intValue() == FcLayoutConstants.GOOGLE_APPS_APPID.intValue() && domainList.contains(domainName)) {
                                        waadDomainId = (Long) iamAccountDetails.get("WaadDomainId");
                                        log.log(Level.INFO, "Google Workspace account value has empty, So we have selected the default account:" + iamAccount);
                                        break;
                                    }
                                }
                            }
                        } else { //1.Value has Id or emailId. So get the waadDomainId
                            // A value containing "@" is taken as an account email and looked up;
                            // any other value must be a numeric id, or Long.valueOf throws
                            // NumberFormatException.
                            if (attribValue.toString().contains("@")) {
                                waadDomainId = O365MgmtHandler.getWaadDomainId(attribValue.toString());
                            } else {
                                waadDomainId = Long.valueOf(attribValue.toString());
                            }
                        }
                    }
                }
            } else if (fcLayoutField.getChildFieldArr() != null && fcLayoutField.getChildFieldArr().size() > 0) {
                // Child field ids are resolved inside the app that owns the parent field.
                FcIamApp fcIamApp = fcIamApps.getIamApp(iamAppId);
                ArrayList<Long> childFieldArr = fcLayoutField.getChildFieldArr();
                int length = fcLayoutField.getChildFieldArr().size();
                for (int i = 0; i < length; i++) {
                    FcFields fcFields = fcIamApp.getChildFieldObject(childFieldArr.get(i));

                    if (fcFields != null && fcFields.getIamAppId().intValue() == FcLayoutConstants.GOOGLE_APPS_APPID.intValue()) {
                        // The attribute list comes from the parent layout field, so the same list
                        // is read once for each matching child field.
                        ArrayList<FcAttributes> fcAttributeList = fcLayoutField.getFcAttributeList();
                        for (FcAttributes fcAttribute : fcAttributeList) {
                            String attributeName = fcAttribute.getAttribLdapName();
                            Object attribValue = fcAttribute.getAttribValue();
                            if (attribValue instanceof String) {
                                // String values go through the naming format with the table built
                                // above, so a value can be built from other form values before it
                                // is used.
                                attribValue = FcExecuteNamingFormat.getFormatValue(attribValue.toString(), null, ldapVsValueProps);
                            }
                            if ("givenName".equals(attributeName)) {
                                if (attribValue != null) {
                                    givenName = attribValue.toString();
                                }
                            } else if ("sn".equals(attributeName)) {
                                if (attribValue != null) {
                                    familyName = attribValue.toString();
                                }
                            } else if ("employeeID".equals(attributeName)) {
                                if (attribValue != null) {
                                    employeeID = attribValue.toString();
                                }
                            } else if ("mail".equals(attributeName)) {
                                if (attribValue != null) {
                                    email = attribValue.toString();
                                    // Takes the text after the first "@"; with no "@", indexOf
                                    // returns -1 and the whole string is used as the suffix.
                                    String upnSuffix = email.substring(email.indexOf("@") + 1);
                                    // Read-only mail fields skip the check. The check uses
                                    // whatever waadDomainId has been resolved so far, so it
                                    // depends on the account attribute coming earlier.
                                    if (!fcLayoutField.getIsReadOnly()) {
                                        // A null configuration skips the check and leaves
                                        // isValidUpn unchanged.
                                        Properties gAppsConfigProps = O365MgmtHandler.getO365ConfigDataWithWaadDomainId(waadDomainId, loginId, FcLayoutConstants.GOOGLE_APPS_APPID);
                                        if (gAppsConfigProps != null) {
                                            ArrayList authorizedDomains = (ArrayList) gAppsConfigProps.get("authorizedDomains");
                                            ArrayList configuredDomains = (ArrayList) gAppsConfigProps.get("configuredDomains");
                                            boolean isAuthorized = false;
                                            boolean isConfigured = false;
                                            // Both loops compare the suffix case-insensitively;
                                            // for example, "Corp.Example" matches "corp.example".
                                            for (String domain : ((ArrayList<String>) authorizedDomains)) {
                                                if (domain.equalsIgnoreCase(upnSuffix)) {
                                                    isAuthorized = true;
                                                    break;
                                                }
                                            }
                                            for (String domain : ((ArrayList<String>) configuredDomains)) {
                                                if (domain.equalsIgnoreCase(upnSuffix)) {
                                                    isConfigured = true;
                                                    break;
                                                }
                                            }
                                            // A suffix in neither list passes; only one that is
                                            // configured but not authorized marks the address
                                            // invalid.
                                            if (isConfigured && !isAuthorized) {
                                                isValidUpn = false;
                                            }
                                        }
                                    }
                                }
                            } else if ("password".equalsIgnoreCase(attributeName)) {
                                // Unlike the name and mail attributes, a null value here
                                // overwrites the earlier password.
                                password = (String) attribValue;
                            } else if (attributeName.equalsIgnoreCase("pwdLastSet")) {
                                // Only the value 0 means the password must be changed at next
                                // login; any other Long value sets the flag to false.
                                if (attribValue != null && fcAttribute.getISGappsSelected() == 2) {
                                    changePasswordAtNextLogin = (((Long) attribValue == 0) ? true : false);
                                }
                            } else if ("mobile".equalsIgnoreCase(attributeName)) {
                                // The next three branches also store null values as they are, and
                                // cast without checking the type.
                                phone = (String) attribValue;
                            } else if ("department".equalsIgnoreCase(attributeName)) {
                                department = (String) attribValue;
                            } else if ("title".equalsIgnoreCase(attributeName)) {
                                title = (String) attribValue;
                            } else if (fcFields.getFieldId().equals(20015L)) {
                                employeeType = (String) attribValue;
                            } else if (fcFields.getFieldId().equals(20016L)) {
                                recoveryPhone = (String) attribValue;
                            } else if (fcFields.getFieldId().equals(20017L)) {
                                recoveryEmail = (String) attribValue;
                            }
                        }
                    }
                }
            }
        }
        // Debugging purpose
        log.log(Level.INFO, this.toString());
    }

    /* (non-Javadoc)
     * @see com.adventnet.sym.adsm.common.webclient.layout.FcMgmtListener#getSAMAccVsGAppsId(java.lang.String)
     */
    public HashMap getSAMAccVsGAppsId(String sAMAccName) {
        // Call this after doAction. Properties rejects null values, so waadDomainId, email and the
        // stored objectId must each be non-null here, or put throws.
        Properties props = new Properties();
        props.put("gAppsDomainId", waadDomainId);
        props.put("gAppsUserEmailId", email);
        props.put("gAppsUserObjectId", nativeStatusProperties.get("objectId"));
        HashMap sAMAccVsGAppsId = new HashMap();
        // The result maps the given account name to one Properties entry with the Google domain
        // id, email and object id.
        sAMAccVsGAppsId.put(sAMAccName, props);
        return sAMAccVsGAppsId;
    }

    /* (non-Javadoc)
     * @see com.adventnet.sym.adsm.common.webclient.layout.FcMgmtListener#setIsCreationSuccess()
     */
    public void setIsCreationSuccess() {
    }

    /* (non-Javadoc)
     * @see com.adventnet.sym.adsm.common.webclient.layout.FcMgmtListener#setStatusMsgForResponse(javax.servlet.http.HttpServletRequest)
     */
    public void setStatusMsgForResponse(HttpServletRequest request) {
    }

    /* (non-Javadoc)
     * @see com.adventnet.sym.adsm.common.webclient.layout.FcMgmtListener#getIsCreationSuccess()
     */
    public boolean getIsCreationSuccess() {
        // Returns false regardless of the outcome; the real result is the isSuccess entry in
        // getNativeStatusProps.
        return false;
    }

    /* (non-Javadoc)
     * @see com.adventnet.sym.adsm.common.webclient.layout.FcMgmtListener#reInit()
     */
    public void reInit() {
    }

    /* (non-Javadoc)
     * @see com.adventnet.sym.adsm.common.webclient.layout.FcMgmtListener#getIsBulkMgmt()
     */
    public boolean getIsBulkMgmt() {
        // This listener handles only single-user creation, never bulk runs.
        return false;
    }

    /* (non-Javadoc)
     * @see com.adventnet.sym.adsm.common.webclient.layout.FcMgmtListener#getNativeStatusProps()
     */
    public Properties getNativeStatusProps() {
        // Holds isSuccess and message after doAction, plus any keys addNewUser adds.
        return nativeStatusProperties;
    }

    /* (non-Javadoc)
     * @see com.adventnet.sym.adsm.common.webclient.layout.FcMgmtListener#getRusMessage()
     */
    public String getRusMessage() {
        // This listener keeps no such message, so callers always get null.
        return null;
    }

    /* (non-Javadoc)
     * @see com.adventnet.sym.adsm.common.webclient.layout.FcMgmtListener#setRusMessage(java.lang.String)
     */
    public void setRusMessage(String string) {
    }

    /* (non-Javadoc)
     * @see com.adventnet.sym.adsm.common.webclient.layout.FcMgmtListener#setSingleUserErrorMessage(java.lang.String)
     */
    public void setSingleUserErrorMessage(String appsResult) {
    }

    /**
     * Display attributes of Google Apps for debugging purpose only
     */
    public String toString() {
        // Each group entry is followed by a comma, so ["a","b"] becomes "a,b,"; a null or empty
        // list gives an empty string.
        String groupMailTemp = "";
        if (groupEmail != null) {
            if (groupEmail.size() != 0) {
                for (String temp : groupEmail) {
                    groupMailTemp += temp + ",";
                }
            }
        }
        // The password and the contact and recovery fields are left out of this text, which
        // initAttributeValues writes to the log.
        String string = "Google Apps Attributes list:- "
                + "givenName : " + givenName
                + ", familyName: " + familyName
                + ", employeeID: " + employeeID
                + ", email: " + email
                + ", changePwdAtNextLogon: " + changePasswordAtNextLogin
                + ",orgUnit: " + orgUnit
                + ",groupEmail:" + groupMailTemp;
        return string;
    }

    /* (non-Javadoc)
     * @see com.adventnet.sym.adsm.common.webclient.layout.FcMgmtListener#doBulkAction(javax.servlet.http.HttpServletRequest, java.lang.Object, java.lang.Object, java.lang.Long)
     */
    public void doBulkAction(HttpServletRequest request, Object bean, Object fcIamApps, Long loginId) {
    }

    /* (non-Javadoc)
     * @see com.adventnet.sym.adsm.common.webclient.layout.FcMgmtListener#setRb(com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle)
     */
    public void setRb(AdventNetResourceBundle rb) {
        // createUser gets all its status messages from this bundle, so it must be set before
        // doAction.
        this.rb = rb;
    }

    /* (non-Javadoc)
     * @see com.adventnet.sym.adsm.common.webclient.layout.FcMgmtListener#setFieldValueList(java.util.Properties)
     */
    public void setFieldValueList(Properties fieldValue) {

    }

    /*Overriding the method setIsAuthorizedDomain and getIsAuthorizedDomain
     * from FcMgmtListener; the domain is always treated as authorized here.
     */
    public void setIsAuthorizedDomain(boolean isAuthorizedDomain) {
    }

    /**
     * Returns true whatever value is passed to the setter above.
     */
    public boolean getIsAuthorizedDomain() {
        return true;
    }

}
