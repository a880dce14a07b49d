package com.calvodex.wsmfw.apf.sync.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.Address;
import com.adventnet.iam.Group;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.User;
import com.adventnet.iam.UserAPI;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.cache.CacheMetaData;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.sas.util.ADSSaSThreadLocal;
import com.calvodex.wsmfw.apf.applications.APFApplicationUtil;
import com.calvodex.wsmfw.apf.applications.entity.APFAppEntity;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants;
import com.calvodex.wsmfw.apf.common.exception.APFException;
import com.calvodex.wsmfw.apf.directory.server.APFDirectory;
import com.calvodex.wsmfw.apf.directory.server.APFDirectoryHandler;
import com.calvodex.wsmfw.apf.producthook.APFProductImplHandler;
import com.calvodex.wsmfw.apf.producthook.sas.APFProductImplSasHandler;
import com.calvodex.wsmfw.apf.sync.service.APFDFSZuidVsAaaUserIdService;
import com.calvodex.wsmfw.apf.util.APFCommonUtil;
import com.zoho.accounts.AccountsProto;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import org.json.JSONObject;

public class APFSyncUtil {

    private static final Logger LOGGER = Logger.getLogger("ADSLogger");

    private static DataObject getSyncHistoryDO(Long syncHistoryId) throws DataAccessException, APFException {
        SelectQuery syncHistorySQ = new SelectQueryImpl(Table.getTable("APFSyncHistory"));
        syncHistorySQ.addSelectColumn(Column.getColumn("APFSyncHistory", "*"));
        // Criteria comparator 0 is an equality match on SYNC_HISTORY_ID.
        Criteria syncHistoryCriteria = new Criteria(Column.getColumn("APFSyncHistory", "SYNC_HISTORY_ID"), syncHistoryId, 0);
        syncHistorySQ.setCriteria(syncHistoryCriteria);
        DataObject syncHistoryDO = CommonUtil.getPersistence().get(syncHistorySQ);
        if (syncHistoryDO.isEmpty()) {
            throw new APFException("Invalid syncHistoryId");
        }
        return syncHistoryDO;
    }

    public static Row getSyncHistoryRow(Long syncHistoryId) throws APFException, DataAccessException {
        DataObject syncHistoryDO = getSyncHistoryDO(syncHistoryId);
        return syncHistoryDO.getFirstRow("APFSyncHistory");
    }

    /**
     * These checks run in a fixed order, and the first failure throws. Only the null checks come
     * before the global and space-level switches. The entity filters run last and narrow
     * appEntityIds in place.
     */
    public static void validateInitiateSyncInputs(Long appId, Long appConfigId, List<Long> appEntityIds) throws Exception {
        validateProperty(appId, "App Id");
        validateProperty(appConfigId, "App Config Id");
        validateProperty(appEntityIds, "App Entity List");

        if(APFProductImplHandler.isSyncDisabledGlobally()) {
            throw new APFException("Sync Disabled Globally");
        }

        if(APFProductImplSasHandler.isSyncDisabledForCurrentSpace()) {
            throw new APFException("Sync Disabled Locally");
        }

        if (!APFSyncUtil.isAppConfigEnabled(appConfigId)) {
            throw new APFException("Cannot start sync for disabled appConfig :: " + appConfigId);
        }

        if (APFSyncUtil.isSyncRunning(appConfigId)) {
            throw new APFException("Already sync is running for appConfig :: " + appConfigId);
        }

        if (!APFApplicationUtil.hasCapability(appConfigId, ApplicationConstants.APFCapability.IMPORT_SYNC)) {
            throw new APFException("Import sync capability is not configured");
        }

        if(!APFSyncUtil.isSyncSettingsExists(appConfigId)) {
            throw new APFException("Sync setting is not configured for the application");
        }

        filterAppEntitiesAndValidate(appId, appConfigId, appEntityIds);

        filterAppEntitiesBySyncLevel(appEntityIds);
    }

    private static void filterAppEntitiesBySyncLevel(List<Long> appEntityIds) throws Exception {
        List<APFAppEntity> appEntities = APFApplicationUtil.getAppEntities(appEntityIds);
        List<Long> filteredAppEntityIds = appEntities.stream()
                .filter(v -> !v.getSyncLevel().equals(ApplicationConstants.APFSyncLevel.NOT_SUPPORTED))
                .map(APFAppEntity::getAppEntityId)
                .collect(Collectors.toList());
        validateProperty(filteredAppEntityIds, "App Entity with eligible sync level");
        // This narrows the caller's list in place, so the list passed to
        // validateInitiateSyncInputs must be mutable and comes back holding only the entities that
        // survive both filters. An empty filtered list is not rejected here, since
        // validateProperty only checks for null.
        appEntityIds.retainAll(filteredAppEntityIds);
    }

    private static void filterAppEntitiesAndValidate(Long appId, Long appConfigId, List<Long> appEntityIds) throws APFException {
        APFDirectory directoryType = APFDirectoryHandler.getDirectoryType(appId);
        // When no directory type exists for the app, every entity id passes this step unchanged.
        if (directoryType == null) {
            return;
        }

        List<Long> validEntityIds = directoryType.getValidEntities(appConfigId, appEntityIds);
        validateProperty(validEntityIds, "Valid Entities");
        // This retainAll also changes the caller's list in place, and it runs before the sync
        // level filter. Entities rejected by the directory are gone before sync levels are looked
        // up.
        appEntityIds.retainAll(validEntityIds);
    }

    /**
     * This checks for null only. An empty list or an empty string passes.
     */
    private static void validateProperty(Object propertyToValidate, String propertyName) throws APFException {
        if(propertyToValidate == null) {
            throw new APFException("No " +propertyName +" present");
        }
    }

    /**
     * This reads the row again, then persists only the DISC_HISTORY_ID change. An unknown
     * syncHistoryId throws APFException before anything is written.
     */
    public static void setDiscHistoryId(Long syncHistoryId, Long discHistoryId) throws APFException, DataAccessException {
        DataObject syncHistoryDO = getSyncHistoryDO(syncHistoryId);
        Row syncHistoryRow = syncHistoryDO.getFirstRow("APFSyncHistory");
        syncHistoryRow.set("DISC_HISTORY_ID", discHistoryId);
        syncHistoryDO.updateRow(syncHistoryRow);
        CommonUtil.getPersistence().update(syncHistoryDO);
    }

    /**
     * A null Properties maps to null, matching deserializeStringToProperty. store also writes a
     * timestamp comment line, so equal Properties can serialize to different strings.
     */
    public static String serializePropertyIntoString(Properties properties) throws IOException {
        if(properties == null) {
            return null;
        }
        StringWriter writer = new StringWriter();
        properties.store(writer, null);
        return writer.toString();
    }

    public static Properties deserializeStringToProperty(String serizlisedString) throws IOException {
        if(serizlisedString == null) {
            return null;
        }

        Properties properties = new Properties();
        properties.load(new StringReader(serizlisedString));
        return properties;
    }

    public static String deriveFirstName(String firstName, String primaryEmail) {
        if (firstName != null && firstName.trim().length() != 0) {
            return firstName;
        }
        return primaryEmail.substring(0, primaryEmail.indexOf('@'));
    }

    /**
     * The file name is tied to the current thread's zaaid, so this must be called inside the
     * account's thread-local context.
     */
    public static String createOrGetZuidVsAaaUserMapFileName() {
        String fileName = "apf-zuid-vs-user-id-" + ADSSaSThreadLocal.getCurrentZaaid();
        return fileName;
    }

    public static String createOrGetEmailIdVsAaaUserMapFileName() {
        String fileName = "apf-email-vs-user-id-" + ADSSaSThreadLocal.getCurrentZaaid();
        return fileName;
    }

    /**
     * This loads every AaaUser row and maps ZUID to USER_ID as a string; a duplicate ZUID keeps
     * the last row read. The DFS write is skipped when there are no rows. The cache flag is still
     * set to "1" for the current zaaid in that case, so an empty table is also marked as updated.
     */
    private static void populateDFSFromAaaTable(String dfsKey) throws Exception {
        LOGGER.log(Level.INFO, "Populating the ZuidVsAaaUserId map in DFS from Aaa table");
        HashMap<Long, String> zuidVsAaaUserId = new HashMap<>();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AaaUser"));
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);

        if (!dataObject.isEmpty()) {
            Iterator<Row> aaaRows = dataObject.getRows("AaaUser");
            while (aaaRows.hasNext()) {
                Row aaaRow = aaaRows.next();
                zuidVsAaaUserId.put((Long) aaaRow.get("ZUID"), aaaRow.get("USER_ID").toString());
            }

            if (!zuidVsAaaUserId.isEmpty()) {
                APFDFSZuidVsAaaUserIdService.addZuidVsAaaUserMapToDFS(dfsKey, zuidVsAaaUserId);
            }
        }

        CacheHandler.putHash(CacheMetaData.CacheScope.GLOBAL, "IS_SYNC_DFS_MAP_UPDATED", ADSSaSThreadLocal.getCurrentZaaid(), "1", null);
    }

    /**
     * A null input returns null and a non-string input returns an empty string. A name that does
     * not resolve to an alpha-2 code is returned as it is.
     */
    public static String populateAaaUserCountryValue(Object countryData) {
        if (countryData == null) {
            return null;
        }

        if (!(countryData instanceof String)) {
            return "";
        }

        String countryAlpha2Code = APFCommonUtil.getCountryAlpha2CodeFromCountryName(((String) countryData));
        return countryAlpha2Code != null ? countryAlpha2Code : countryData.toString();
    }

    /**
     * The user is looked up through the product's own UserAPI. The userAPI argument is only passed
     * on for the last-login and extended-info calls.
     */
    public static <T> void setZohoUserData(UserAPI userAPI, Long zuid, T objectToSet) throws IAMException, APFException {
        User userFromZUID = APFProductImplSasHandler.getUserAPI().getUserFromZUID(String.valueOf(zuid));
        setZohoUserData(userAPI, userFromZUID, objectToSet);
    }

    /**
     * The order matters for shared keys. LANGUAGE is set twice with the same value. The address,
     * last login, extended info and other attribute steps run after the base attributes, so they
     * can add keys on top of them.
     */
    public static <T> void setZohoUserData(UserAPI userAPI, User orgUser, T objectToSet) throws APFException, IAMException {
        long zuid = orgUser.getZUID();
        setZohoAttributes(objectToSet, "ZUID", zuid);
        setZohoAttributes(objectToSet, "FIRST_NAME", orgUser.getFirstName());
        setZohoAttributes(objectToSet, "LAST_NAME", orgUser.getLastName());
        setZohoAttributes(objectToSet, "FULL_NAME", orgUser.getFullName());
        setZohoAttributes(objectToSet, "LOGIN_NAME", orgUser.getPrimaryEmail());
        setZohoAttributes(objectToSet, "DISPLAY_NAME", orgUser.getDisplayName());
        setZohoAttributes(objectToSet, "GENDER", getGender(orgUser.getGender()));
        setZohoAttributes(objectToSet, "PRIMARY_EMAIL", orgUser.getPrimaryEmail());
        setZohoAttributes(objectToSet, "IDP", orgUser.getIDP());
        // This is always false for users synced from this data.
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

        setOtherUserAttributesInfo(userAPI, objectToSet, orgUser);
    }

    /**
     * Every flag below is set only for active users. For an inactive user these keys are not
     * written at all, so a Row keeps whatever values it had before.
     */
    private static <T> void setOtherUserAttributesInfo(UserAPI userAPI, T objectToSet, User orgUser) throws IAMException, APFException {
        if(!orgUser.isActive()){
            LOGGER.log(Level.FINE, "The user :: "+orgUser.getZuid()+", is not active - "+orgUser.getUserStatus());
            return;
        }
        setZohoAttributes(objectToSet, "REFERER", orgUser.getReferer());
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

    private static <T> void setUserPersonalAndWorkAddressDetails(T objectToSet, User orgUser) throws APFException {
        Address address = orgUser.getAddress();
        if(address != null) {
            setZohoAttributes(objectToSet, "MOBILE", address.getMobile());
            setZohoAttributes(objectToSet, "ADDRESS", address.getStreetAddr());
            setZohoAttributes(objectToSet, "CITY", address.getCity());
            setZohoAttributes(objectToSet, "STATE_PROVINCE", address.getState());
            setZohoAttributes(objectToSet, "ZIP_POSTAL", address.getPostalCode());
            setZohoAttributes(objectToSet, "PO_BOX", address.getPoBox());
            setZohoAttributes(objectToSet, "HOME_PHONE", address.getPhone());
        }

        Address workAddress = orgUser.getWorkAddress();
        if(workAddress != null) {
            setZohoAttributes(objectToSet, "WORK_LOCATION", workAddress.getLocationName());
            setZohoAttributes(objectToSet, "TITLE", workAddress.getJobTitle());
            setZohoAttributes(objectToSet, "SEATING_LOCATION", workAddress.getSeatingLocation());
            setZohoAttributes(objectToSet, "COMPANY", workAddress.getCompanyName());
            setZohoAttributes(objectToSet, "FAX", workAddress.getFax());
            setZohoAttributes(objectToSet, "TELEPHONE_NUMBER", workAddress.getPhone());
        }
    }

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
        // Here STATUS holds the group's active flag, while the user mapping stores the user status
        // under the same key.
        setZohoAttributes(objectToSet, "STATUS", group.isActive());
        setZohoAttributes(objectToSet, "GROUP_TYPE", group.getType());
        setZohoAttributes(objectToSet, "IS_SERVICE_SYNC_ENABLED", group.isServiceSyncEnabled());
    }

    private static <T> void setUserLastLoginTime(UserAPI userAPI, T objectToSet, User orgUser) throws APFException {
        long userLastLoginTime = getUserLastLoginTime(userAPI, orgUser);
        setZohoAttributes(objectToSet, "LAST_LOGIN_TIME", userLastLoginTime);
    }

    // Returns -1 for inactive users or when the lookup fails
    private static long getUserLastLoginTime(UserAPI userAPI, User orgUser) {
        if(!orgUser.isActive()) {
            return -1L;
        }

        try {
            return userAPI.getUserLastLoginTime(orgUser.getZuid());
        } catch(Exception e) {
            return -1L;
        }
    }

    /**
     * For inactive users, and when the extended info is null, EMPLOYEE_ID and MANAGER are left
     * unset. MANAGER is also skipped when its zuid is empty, so an existing manager is not
     * cleared.
     */
    private static <T> void setUserExtendedInfoAttributes(UserAPI userAPI, T objectToSet, User orgUser) throws IAMException, APFException {
        if(!orgUser.isActive()){
            LOGGER.log(Level.FINE, "The user :: "+orgUser.getZuid()+", is not active - "+orgUser.getUserStatus());
            return;
        }
        AccountsProto.Account.User.UserExtendedInfo userExtendedInfo = userAPI.getUserExtendedInfo(orgUser.getZuid());
        if(userExtendedInfo == null) {
            return;
        }
        setZohoAttributes(objectToSet, "EMPLOYEE_ID", userExtendedInfo.getEmployeeId());
        if(userExtendedInfo.getManagerZuid() != null && !userExtendedInfo.getManagerZuid().isEmpty()) {
            setZohoAttributes(objectToSet, "MANAGER", userExtendedInfo.getManagerZuid());
        }
    }

    private static String getMobile(User orgUser) {
        Address address = orgUser.getAddress();
        if(address == null) {
            return null;
        }
        return address.getMobile();
    }

    /**
     * A Row goes through the change-aware setDataToRow, while a JSONObject or a Map is written
     * directly. Any other target type throws, even though the message names only Row and
     * JSONObject.
     */
    private static <T> void setZohoAttributes(T objectToSet, String key, Object value) throws APFException {
        if(objectToSet instanceof Row) {
            setDataToRow((Row) objectToSet, key, value);
        } else if(objectToSet instanceof JSONObject) {
            ((JSONObject) objectToSet).put(key, value);
        } else if (objectToSet instanceof Map){
            ((Map) objectToSet).put(key, value);
        }else {
            throw new APFException("Invalid object type to set, Either Row or JSONObject is required");
        }
    }

    /**
     * This writes only when the value changes. An equal non-null value leaves the row untouched,
     * so an unchanged attribute does not count as a modification. A null value over existing data
     * still overwrites it.
     */
    private static void setDataToRow(Row dataRow, String key, Object value) {
        Object previousData = dataRow.get(key);
        if(previousData == null) {
            dataRow.set(key, value);
            return;
        }

        if(previousData.equals(value)) {
            return;
        }

        dataRow.set(key, value);
    }

    /**
     * For example, 1 gives "M", 0 gives "F", and any other value gives "N".
     */
    public static String getGender(int gender) {
        return gender == 1 ? "M" : ( gender == 0 ? "F" : "N");
    }

    public static boolean allowParallelSync(Properties syncProperties) {
        if(syncProperties == null) {
            return false;
        }
        String allowParallelRunKey = getAllowParallelRunKey();
        // Properties.getOrDefault returns the raw stored object, so a value loaded as the string
        // "true" (for example by deserializeStringToProperty) makes this cast throw
        // ClassCastException. Only a Boolean put directly into the Properties passes the cast.
        return (Boolean) syncProperties.getOrDefault(allowParallelRunKey, false);
    }

    private static String getAllowParallelRunKey() {
        return "ALLOW_PARALLEL_SYNC";
    }
}
