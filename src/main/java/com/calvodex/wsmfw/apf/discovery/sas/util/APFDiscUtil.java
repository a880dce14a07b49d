/*
 * Copies user and group data from the identity API onto a target object under fixed upper-case
 * attribute names. The target can be a persistence Row, a JSONObject or a Map. Every write goes
 * through setZohoAttributes, which picks the right kind of write for the target or throws
 * APFException for any other type. For a user, the basic fields are written first, then address
 * details and last login time. Extended info follows only for active users, and preferences come
 * last inside a retry wrapper. The target is changed in place, so a write to a key that already
 * exists replaces the old value.
 */
package com.calvodex.wsmfw.apf.discovery.sas.util;

import com.adventnet.iam.Address;
import com.adventnet.iam.Group;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.User;
import com.adventnet.iam.UserAPI;
import com.adventnet.iam.UserPreference;
import com.adventnet.persistence.Row;
import com.calvodex.wsmfw.apf.common.exception.APFException;
import com.calvodex.wsmfw.apf.discovery.util.retry.APFRetryManager;
import com.calvodex.wsmfw.apf.producthook.sas.APFProductImplSasHandler;
import com.zoho.accounts.AccountsProto;

import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class APFDiscUtil {

    private static final Logger LOGGER = Logger.getLogger(APFDiscUtil.class.getName());

    /**
     * Looks up the user by ZUID through the handler's UserAPI, then fills the target through the
     * User overload. The userAPI parameter is only passed on for the later lookups. A null zuid
     * reaches the lookup as the text "null" because of String.valueOf(Object).
     */
    public static <T> void setZohoUserData(UserAPI userAPI, Long zuid, T objectToSet) throws IAMException, APFException {
        User userFromZUID = APFProductImplSasHandler.getUserAPI().getUserFromZUID(String.valueOf(zuid));
        setZohoUserData(userAPI, userFromZUID, objectToSet);
    }

    /**
     * Writes happen in a fixed order. Fields read straight from the User come first, then address,
     * last login and extended info, and finally preferences. If a lookup throws part way, the keys
     * written before it stay on the target.
     */
    public static <T> void setZohoUserData(UserAPI userAPI, User orgUser, T objectToSet) throws APFException, IAMException {
        long zuid = orgUser.getZUID();
        setZohoAttributes(objectToSet, "ZUID", zuid);
        setZohoAttributes(objectToSet, "FIRST_NAME", orgUser.getFirstName());
        setZohoAttributes(objectToSet, "LAST_NAME", orgUser.getLastName());
        setZohoAttributes(objectToSet, "FULL_NAME", orgUser.getFullName());
        setZohoAttributes(objectToSet, "LOGIN_NAME", orgUser.getPrimaryEmail());
        setZohoAttributes(objectToSet, "DISPLAY_NAME", orgUser.getDisplayName());
        // The numeric gender code is stored as a letter code from getGender rather than as the raw
        // int.
        setZohoAttributes(objectToSet, "GENDER", getGender(orgUser.getGender()));
        setZohoAttributes(objectToSet, "PRIMARY_EMAIL", orgUser.getPrimaryEmail());
        setZohoAttributes(objectToSet, "IDP", orgUser.getIDP());
        // Users filled here are always marked as not invited.
        setZohoAttributes(objectToSet, "IS_INVITED", false);
        setZohoAttributes(objectToSet, "ROLE", orgUser.getUserRole());
        setZohoAttributes(objectToSet, "STATUS", orgUser.getUserStatus());
        setZohoAttributes(objectToSet, "USER_REAL_STATUS", orgUser.getUserRealStatus());
        setZohoAttributes(objectToSet, "VERIFIED_EMAIL", orgUser.getVerifiedEmail());
        setZohoAttributes(objectToSet, "VERIFIED_PRIMARY_EMAIL", orgUser.getVerifiedPrimaryEmail());
        setZohoAttributes(objectToSet, "DISPLAY_ID", orgUser.getDisplayId());
        setZohoAttributes(objectToSet, "SKYPE_ID", orgUser.getSkypeId());
        setZohoAttributes(objectToSet, "CONTACT_EMAIL", orgUser.getContactEmail());
        setZohoAttributes(objectToSet, "CONTACT_MOBILE", orgUser.getContactMobile());
        setZohoAttributes(objectToSet, "COUNTRY", orgUser.getCountry());
        setZohoAttributes(objectToSet, "LANGUAGE", orgUser.getLanguage());
        setZohoAttributes(objectToSet, "DATE_OF_BIRTH", orgUser.getDateOfBirth());
        setZohoAttributes(objectToSet, "LAST_UPDATED_TIME", orgUser.getLastModifiedTime());
        setZohoAttributes(objectToSet, "REGISTERED_TIME", orgUser.getRegisteredTime());
        setZohoAttributes(objectToSet, "HAS_VERIFIED_EMAIL", orgUser.hasVerifiedEmail());
        setZohoAttributes(objectToSet, "LOCALE", orgUser.getLocaleInfo());
        setZohoAttributes(objectToSet, "TIME_ZONE", orgUser.getTimezone());
        setZohoAttributes(objectToSet, "LANGUAGE", orgUser.getLanguage());
        setUserPersonalAndWorkAddressDetails(objectToSet, orgUser);
        setUserLastLoginTime(userAPI, objectToSet, orgUser);
        setUserExtendedInfoAttributes(userAPI, objectToSet, orgUser);
        // Only the preferences lookup is retried, with 3 and 100L as the retry arguments and
        // SocketTimeoutException as the only retryable type. Any exception that escapes is wrapped
        // in APFException. Keys written during a failed attempt stay on the target and are
        // rewritten by the next attempt.
        try {
            APFRetryManager.executeWithRetry(() -> {
                setUserPreferencesData(userAPI, objectToSet, orgUser);
            }, 3, 100L, Collections.singletonList(SocketTimeoutException.class));
        } catch (Exception e){
            throw new APFException("Error while setting user preferences data", e);
        }
    }

    /**
     * Each address block is written only when that address exists. With no address, its keys are
     * not touched at all, so a reused target keeps any older values for them.
     */
    private static <T> void setUserPersonalAndWorkAddressDetails(T objectToSet, User orgUser) throws APFException {
        Address address = orgUser.getAddress();
        if (address != null) {
            setZohoAttributes(objectToSet, "MOBILE", address.getMobile());
            setZohoAttributes(objectToSet, "ADDRESS", address.getStreetAddr());
            setZohoAttributes(objectToSet, "CITY", address.getCity());
            setZohoAttributes(objectToSet, "STATE_PROVINCE", address.getState());
            setZohoAttributes(objectToSet, "ZIP_POSTAL", address.getPostalCode());
            setZohoAttributes(objectToSet, "PO_BOX", address.getPoBox());
            setZohoAttributes(objectToSet, "HOME_PHONE", address.getPhone());
        }

        Address workAddress = orgUser.getWorkAddress();
        if (workAddress != null) {
            setZohoAttributes(objectToSet, "WORK_LOCATION", workAddress.getLocationName());
            setZohoAttributes(objectToSet, "TITLE", workAddress.getJobTitle());
            setZohoAttributes(objectToSet, "SEATING_LOCATION", workAddress.getSeatingLocation());
            setZohoAttributes(objectToSet, "COMPANY", workAddress.getCompanyName());
            setZohoAttributes(objectToSet, "FAX", workAddress.getFax());
            setZohoAttributes(objectToSet, "TELEPHONE_NUMBER", workAddress.getPhone());
        }
    }

    /**
     * DISPLAY_NAME gets the group name, so groups and users share that key. STATUS holds the
     * boolean from isActive here, whereas for users it holds getUserStatus.
     */
    public static <T> void setZohoGroupData(Group group, T objectToSet) throws APFException {
        setZohoAttributes(objectToSet, "ZGID", group.getZGID());
        setZohoAttributes(objectToSet, "GROUP_NAME", group.getGroupName());
        setZohoAttributes(objectToSet, "DISPLAY_NAME", group.getGroupName());
        setZohoAttributes(objectToSet, "GROUP_MEMBERS_COUNT", group.getMemberCount());
        setZohoAttributes(objectToSet, "GROUP_OWNER", group.getGroupOwnerZUID());
        setZohoAttributes(objectToSet, "CREATED_TIME", group.getCreatedTime());
        setZohoAttributes(objectToSet, "DESCRIPTION", group.getDescription());
        setZohoAttributes(objectToSet, "ZAID", group.getZaid());
        setZohoAttributes(objectToSet, "ZOID", group.getZOID());
        setZohoAttributes(objectToSet, "DEPARTMENT_HEAD", group.getDepartmentHead());
        setZohoAttributes(objectToSet, "STATUS", group.isActive());
        setZohoAttributes(objectToSet, "GROUP_TYPE", group.getType());
        setZohoAttributes(objectToSet, "IS_SERVICE_SYNC_ENABLED", group.isServiceSyncEnabled());
    }

    /**
     * When there is no preference record, the method returns before any write. That skips the
     * preference keys and also REFERER and every IS_* and HAS_* flag below, even though those come
     * from the User itself.
     */
    private static <T> void setUserPreferencesData(UserAPI userAPI, T objectToSet, User orgUser) throws IAMException, APFException {
        UserPreference userPreference = userAPI.getUserPreference(orgUser.getZUID());
        if (userPreference == null) {
            return;
        }

        setZohoAttributes(objectToSet, "DATE_FORMAT", userPreference.getDateFormat());
        setZohoAttributes(objectToSet, "USER_FONTS", userPreference.getUserFonts());
        setZohoAttributes(objectToSet, "THEME", userPreference.getTheme());
        setZohoAttributes(objectToSet, "REFERER", orgUser.getReferer());
        setZohoAttributes(objectToSet, "USER_TFA_STATUS", userPreference.getUserTFAStatus());
        setZohoAttributes(objectToSet, "TFA_PREF_OPTION", userPreference.getTFAPrefOption());
        setZohoAttributes(objectToSet, "PHOTO_VIEW_PERMISSION", userPreference.getPhotoViewPermission());
        setZohoAttributes(objectToSet, "NEWS_LETTER_SUBSCRIPTION", userPreference.getNewsLetterSubscription());
        setZohoAttributes(objectToSet, "IS_PASSWORD_EXPIRY_NOTIFICATION_ENABLED", userPreference.isPasswordExpiryNotificationEnabled());
        setZohoAttributes(objectToSet, "IS_USER_PHOTO_EXIST", userPreference.isUserPhotoExist());
        setZohoAttributes(objectToSet, "IS_USING_TFA", userPreference.isUsingTFA());
        setZohoAttributes(objectToSet, "IS_TFA_ENABLED", userPreference.isTFAEnabled());

        // These flags are read from the User, not from the preference record, but they are written
        // only when a preference record exists.
        setZohoAttributes(objectToSet, "IS_ACTIVE", orgUser.isActive());
        setZohoAttributes(objectToSet, "IS_CONFIRMED", orgUser.isConfirmed());
        setZohoAttributes(objectToSet, "IS_ORG_USER", orgUser.isOrgUser());
        setZohoAttributes(objectToSet, "IS_ORG_ADMIN", orgUser.isOrgAdmin());
        setZohoAttributes(objectToSet, "IS_ORG_SUPER_ADMIN", orgUser.isOrgSuperAdmin());
        setZohoAttributes(objectToSet, "HAS_VERIFIED_MOBILE", orgUser.hasVerifiedMobile());
        setZohoAttributes(objectToSet, "HAS_VERIFIED_MOBILE_SCREEN_NAME", orgUser.hasVerifiedMobileScreenName());
        setZohoAttributes(objectToSet, "IS_EXPIRED", orgUser.isExpired());
        setZohoAttributes(objectToSet, "IS_CLOSED", orgUser.isClosed());
        setZohoAttributes(objectToSet, "IS_GROUP", orgUser.isGroup());
        setZohoAttributes(objectToSet, "IS_ACTIVE_GROUP", orgUser.isActiveGroup());
        setZohoAttributes(objectToSet, "IS_CAPTCHA_ENTERED", orgUser.isCaptchaEntered());
        setZohoAttributes(objectToSet, "IS_CENTRAL_ORG_USER", orgUser.isCentralOrgUser());
        setZohoAttributes(objectToSet, "IS_CLIENT_PORTAL_USER", orgUser.isClientPortalUser());
        setZohoAttributes(objectToSet, "IS_PHONE_NUMBER_SIGNUP", orgUser.isPhoneNumberSignup());
        setZohoAttributes(objectToSet, "IS_PARTNER_ACCOUNT", orgUser.isPartnerAccount());
        setZohoAttributes(objectToSet, "IS_PARTNER_USER", orgUser.isPartnerUser());
        setZohoAttributes(objectToSet, "IS_PARTNER_ADMIN", orgUser.isPartnerAdmin());
        setZohoAttributes(objectToSet, "IS_PARTNER_SUPER_ADMIN", orgUser.isPartnerSuperAdmin());
    }

    /**
     * Always writes LAST_LOGIN_TIME. The value is -1 when the real time could not be obtained.
     */
    private static <T> void setUserLastLoginTime(UserAPI userAPI, T objectToSet, User orgUser) throws APFException {
        long userLastLoginTime = getUserLastLoginTime(userAPI, orgUser);
        setZohoAttributes(objectToSet, "LAST_LOGIN_TIME", userLastLoginTime);
    }

    /**
     * Inactive users skip the API call. Any exception from the lookup is swallowed, so -1 stands
     * both for an inactive user and for a failed lookup.
     */
    private static long getUserLastLoginTime(UserAPI userAPI, User orgUser) {
        if (!orgUser.isActive()) {
            return -1L;
        }
        try {
            return userAPI.getUserLastLoginTime(orgUser.getZuid());
        } catch (Exception e) {
            return -1L;
        }
    }

    /**
     * Unlike the last-login lookup, an IAMException from getUserExtendedInfo is not caught and
     * reaches the caller. Inactive users are logged at FINE and get neither EMPLOYEE_ID nor
     * MANAGER.
     */
    private static <T> void setUserExtendedInfoAttributes(UserAPI userAPI, T objectToSet, User orgUser) throws IAMException, APFException {
        if (!orgUser.isActive()) {
            LOGGER.log(Level.FINE, "The user :: "+orgUser.getZuid()+", is not active - "+orgUser.getUserStatus());
            return;
        }
        AccountsProto.Account.User.UserExtendedInfo userExtendedInfo = userAPI.getUserExtendedInfo(orgUser.getZuid());
        if (userExtendedInfo == null) {
            return;
        }
        setZohoAttributes(objectToSet, "EMPLOYEE_ID", userExtendedInfo.getEmployeeId());
        // MANAGER is written only when the manager ZUID is non-null and non-empty. An empty value
        // leaves any earlier MANAGER on the target unchanged.
        if (userExtendedInfo.getManagerZuid() != null && !userExtendedInfo.getManagerZuid().isEmpty()) {
            setZohoAttributes(objectToSet, "MANAGER", userExtendedInfo.getManagerZuid());
        }
    }

    /**
     * Returns the personal address's mobile number, or null when the user has no personal address.
     */
    private static String getMobile(User orgUser) {
        Address address = orgUser.getAddress();
        if (address == null) {
            return null;
        }
        return address.getMobile();
    }

    /**
     * Row is checked first, then JSONObject, then any Map. A null target matches no instanceof
     * test and so throws APFException. For a Map, put goes through the raw type, so the key and
     * value are not checked against the map's type parameters.
     */
    private static <T> void setZohoAttributes(T objectToSet, String key, Object value) throws APFException {
        if (objectToSet instanceof Row) {
            setDataToRow((Row) objectToSet, key, value);
        } else if (objectToSet instanceof JSONObject) {
            ((JSONObject) objectToSet).put(key, value);
        } else if (objectToSet instanceof Map) {
            ((Map) objectToSet).put(key, value);
        } else {
            throw new APFException("Invalid object type to set, Either Row or JSONObject is required");
        }
    }

    /**
     * Calls set only when the column is empty or the new value differs, judged by equals. For
     * example, a stored "IN" with a new "IN" writes nothing. A non-null stored value with a null
     * new value does get set, because equals(null) is false.
     */
    private static void setDataToRow(Row dataRow, String key, Object value) {
        Object previousData = dataRow.get(key);
        if (previousData == null) {
            dataRow.set(key, value);
            return;
        }
        if (previousData.equals(value)) {
            return;
        }
        dataRow.set(key, value);
    }

    /**
     * Gender 1 gives "M" and 0 gives "F". Any other code, such as 2 or -1, gives "N".
     */
    public static String getGender(int gender) {
        return gender == 1 ? "M" : gender == 0 ? "F" : "N";
    }

}
