/*
 * Supplies AAD-specific behaviour to the discovery pipeline. Before a user or group run, verified
 * domains of the app config are loaded into a map keyed by lowercase name. While rows are stored,
 * getDBCustomizedValue fills columns missing from the change row, deriving a user's password
 * expiry and domain id from the part of the UPN after '@'. The hook also picks the data-fetch
 * callback class per profile, builds a REST filter for users deleted since the last successful
 * run, and evicts membership cache entries for deleted entities or modified groups. The map must
 * be filled before lookups and is set to null by postDiscovery.
 */
package com.calvodex.wsmfw.apf.discovery.service.profile_transformer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.TimeUtil;
import com.calvodex.wsmfw.apf.acf.util.APFAMCommonUtil;
import com.calvodex.wsmfw.apf.applications.attributes.enums.AttributeType;
import com.calvodex.wsmfw.apf.applications.attributes.model.APFAttribute;
import com.calvodex.wsmfw.apf.applications.entity.APFAppEntity;
import com.calvodex.wsmfw.apf.cache.membership_cache.APFMembershipCacheHandler;
import com.calvodex.wsmfw.apf.cache.membership_cache.enums.APFGroupMemberType;
import com.calvodex.wsmfw.apf.cache.membership_cache.enums.APFMembershipType;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants;
import com.calvodex.wsmfw.apf.common.exception.APFException;
import com.calvodex.wsmfw.apf.discovery.dto.APFAADDomainInfoDTO;
import com.calvodex.wsmfw.apf.discovery.dto.APFDiscChangesetDTO;
import com.calvodex.wsmfw.apf.discovery.dto.APFDiscDataProcessorState;
import com.calvodex.wsmfw.apf.discovery.enums.APFDiscoveryStatus;
import com.calvodex.wsmfw.apf.discovery.exception.APFDiscException;
import com.calvodex.wsmfw.apf.discovery.service.callback.APFAADBulkEventHandlerDiscoveryCallBack;
import com.calvodex.wsmfw.apf.discovery.service.callback.APFAADEventHandlerDiscoveryCallBack;
import com.calvodex.wsmfw.apf.discovery.service.callback.APFEventHandlerDiscoveryCallBack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class APFDiscAADHandlerHook implements APFDiscHandlerHook, APFDiscHandlerHook.Discovery, APFDiscHandlerHook.DBCustomizedValue, APFDiscHandlerHook.DataFetchCallback, APFDiscHandlerHook.RestDataFetchProps, APFDiscHandlerHook.RangedAttributeLookup, APFDiscHandlerHook.CommonAttributeLookup {

    /**
     * Maps a lowercased domain name to its unique id and effective password expiry days. It is
     * filled only by populateDomainInfo, read by getDomainInfo and nulled by postDiscovery.
     */
    private Map<String, APFAADDomainInfoDTO> domainNameDomainInfoMap = new HashMap<>();

    @Override
    public void preDiscovery(APFDiscDataProcessorState apfDiscDataProcessorState) throws Exception {
        switch (apfDiscDataProcessorState.getApfAppEntity().getEntityType()) {
            // Domain runs skip loading. Only user and group runs fill the map; for any other type,
            // lookups find it empty.
            case DOMAIN:
                return;
            case USER:
            case GROUP:
                populateDomainInfo(apfDiscDataProcessorState);
                break;
            default:
                //No implementation
        }
    }

    @Override
    public void postDiscovery(APFDiscDataProcessorState apfDiscDataProcessorState) {
        // Releases the map, so domain lookups are only valid between preDiscovery and this call.
        domainNameDomainInfoMap = null;
    }

    @Override
    public Object getDBCustomizedValue(JSONObject changesRow, APFAttribute attributeProp, ApplicationConstants.APFEntityType entityType) throws APFException {
        return getDBValue(changesRow, attributeProp, entityType);
    }

    private void populateDomainInfo(APFDiscDataProcessorState apfDiscDataProcessorState) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("APFDiscAADDomainDetails"));
        query.addSelectColumn(Column.getColumn("APFDiscAADDomainDetails", "*"));

        // Only verified domains of this app config are loaded. The parent fallback below searches
        // this same result set, so an unverified parent never supplies an expiry.
        Criteria appConfigCrit = new Criteria(Column.getColumn("APFDiscAADDomainDetails", "APP_CONFIG_ID"), apfDiscDataProcessorState.getAppConfigId(), 0);
        Criteria verifiedDomainCrit = new Criteria(Column.getColumn("APFDiscAADDomainDetails", "IS_VERIFIED"), true, 0);

        query.setCriteria(appConfigCrit.and(verifiedDomainCrit));

        DataObject domainsObj = CommonUtil.getPersistence().get(query);

        Iterator<Row> itr = domainsObj.getRows("APFDiscAADDomainDetails");

        while (itr.hasNext()) {
            Row domainRow = itr.next();
            // Keys are lowercased to match extractDomainNameFromUPN. Two rows that differ only in
            // case collapse to the later one.
            String domainName = domainRow.getString("DOMAIN_NAME").toLowerCase();

            // The entry is stored first with the domain's own expiry, possibly null, so it exists
            // even when no parent supplies one.
            this.domainNameDomainInfoMap.put(domainName, new APFAADDomainInfoDTO(domainRow.getLong("UNIQUE_ID"), domainRow.getLong("PWD_EXPIRE_DAYS")));

            if (domainRow.getLong("PWD_EXPIRE_DAYS") == null) { //Fall back to the nearest parent domain that has a password expiry
                String parentDomainName = domainName;
                // Each pass strips the leftmost label: for a.b.c.d it tries b.c.d, then c.d, then
                // d, stopping at the first loaded parent with non-null expiry days. The child
                // keeps its own unique id and takes only the parent's expiry.
                while (parentDomainName.indexOf('.') > -1) {
                    parentDomainName = parentDomainName.substring(parentDomainName.indexOf(".") + 1);
                    Row rootDomainRow = domainsObj.getRow("APFDiscAADDomainDetails", new Criteria(Column.getColumn("APFDiscAADDomainDetails", "DOMAIN_NAME"), parentDomainName, 0));
                    if (rootDomainRow != null && rootDomainRow.getLong("PWD_EXPIRE_DAYS") != null) {
                        this.domainNameDomainInfoMap.put(domainName, new APFAADDomainInfoDTO(domainRow.getLong("UNIQUE_ID"), rootDomainRow.getLong("PWD_EXPIRE_DAYS")));
                        break;
                    }
                }
            }
        }
    }


    /**
     * Resolution order is: a value already in the change row wins, otherwise delete-column
     * attributes get a constant, otherwise user attributes are derived, and everything else yields
     * null. An explicit JSON null is JSONObject.NULL, which is not null, so it is returned as is.
     */
    protected Object getDBValue(JSONObject changesRow, APFAttribute attributeProp, ApplicationConstants.APFEntityType entityType) throws APFException {
        String attributeName = attributeProp.getAttributeName();

        Object attributeValue = changesRow.opt(attributeName);
        if (attributeValue != null) {
            return attributeValue;
        }

        // When the row lacks a delete-column attribute, it becomes true for mailbox grace period
        // entities and false for all others.
        if (Objects.equals(attributeProp.getAttributeType(), AttributeType.DELETE_COLUMN.getAttributeTypeNumber())) {
            if (entityType == ApplicationConstants.APFEntityType.MAILBOX_GRACE_PERIOD) {
                return true;
            } else {
                return false;
            }
        }

        switch (entityType) {
            case USER:
                return getDBValueForUser(changesRow, attributeName);
            case GROUP:
                return getDBValuesForGroup(changesRow,attributeName);
            default:
        }

        return null;
    }

    /**
     * With no cases, every group attribute resolves to null.
     */
    private Object getDBValuesForGroup(JSONObject changesRow, String attributeName) {
        switch (attributeName) {

        }
        return null;
    }

    private Object getDBValueForUser(JSONObject changesRow, String attributeName) throws APFException {
        // Only passwordExpiryDate and o365DomainId are derived; other names return null.
        switch (attributeName) {
            case "passwordExpiryDate":
                return getPasswordExpiryDate(changesRow);
            case "o365DomainId":
                return getO365DomainId(changesRow);
        }
        return null;
    }

    private Object getPasswordExpiryDate(JSONObject changesRow) throws APFException {
        String upn = getUPN(changesRow);
        // Needs both a UPN and lastPasswordChangeDateTime, read as epoch milliseconds. A domain
        // missing from the map, or one with no expiry days even after parent fallback, gives null.
        if (upn != null && changesRow.has("lastPasswordChangeDateTime")) {
            String domainName = extractDomainNameFromUPN(upn);

            long lastPwdChangeTime = changesRow.getLong("lastPasswordChangeDateTime");

            APFAADDomainInfoDTO domainInfo = getDomainInfo(domainName);

            if (domainInfo == null) {
                return null;
            }
            Long pwdExpiresIn = domainInfo.getDomainPwdExpiryDays();

            if (pwdExpiresIn != null && pwdExpiresIn < Integer.MAX_VALUE /*precautionary*/) {

                // For example, 1,000,000,000,000 ms plus 90 days (90 × 86,400,000 = 7,776,000,000
                // ms) gives 1,007,776,000,000.
                long pwdExpiryDate = lastPwdChangeTime + TimeUnit.DAYS.toMillis(pwdExpiresIn);

                // A non-positive result, possible with negative expiry days, yields null.
                if (pwdExpiryDate > 0) {
                    return pwdExpiryDate;
                }
            }
        }
        return null;
    }

    /**
     * Returns the unique id of the UPN's domain from the map, or null when the row has no UPN or
     * the domain was not loaded.
     */
    private Object getO365DomainId(JSONObject changesRow) throws APFException {
        String upn = getUPN(changesRow);
        if (upn != null) {
            String domainName = extractDomainNameFromUPN(upn);

            APFAADDomainInfoDTO domainInfo = getDomainInfo(domainName);
            if (domainInfo == null) {
                return null;
            }
            return domainInfo.getDomainUniqueId();
        }
        return null;
    }

    private String extractDomainNameFromUPN(String upn) {
        return upn.substring(upn.indexOf("@") + 1).toLowerCase();
    }

    private APFAADDomainInfoDTO getDomainInfo(String domainName) throws APFException {
        if (!domainNameDomainInfoMap.containsKey(domainName)) {
            return null;
        }
        return domainNameDomainInfoMap.get(domainName);
    }

    private String getUPN(JSONObject changesRow) {
        if (!changesRow.has("userPrincipalName")) {
            return null;
        }
        // The cast expects a string; a value of another JSON type throws ClassCastException.
        return (String) changesRow.get("userPrincipalName");
    }

    @Override
    public String getDataFetchCallBackClassName(long appId, APFAppEntity apfAppEntity, String discProfileName) {

        // Profile names are compared case-sensitively. The three listed profiles use the AAD event
        // callback, the group members full-sync profile uses the bulk callback, and any other name
        // gets the generic event callback.
        if (discProfileName.equals("AAD_USER_SYNC_PROFILE") || discProfileName.equals("AAD_GROUP_FULL_SYNC_PROFILE") || discProfileName.equals("AAD_USER_MGMT_PROFILE")) {
            return APFAADEventHandlerDiscoveryCallBack.class.getName();
        } else if (discProfileName.equals("AAD_GROUP_MEMBERS_FULL_SYNC_PROFILE")) {
            return APFAADBulkEventHandlerDiscoveryCallBack.class.getName();
        }

        return APFEventHandlerDiscoveryCallBack.class.getName();
    }


    @Override
    public Map<Long, HashMap<Object, Object>> getRestPropertiesMap(APFDiscDataProcessorState dataProcessorState) throws Exception {
        return getDiscDetailsForAADDeletedUsers(dataProcessorState);
    }

    /**
     * Builds REST query properties that limit results to users deleted since the start of the
     * latest successful run with the same profile name. With no such run, the returned map is
     * empty.
     */
    public static Map<Long, HashMap<Object, Object>> getDiscDetailsForAADDeletedUsers(APFDiscDataProcessorState dataProcessorState) throws Exception {

        Map<Long, HashMap<Object, Object>> amfProperties = new HashMap<>();

        String profileName = dataProcessorState.getDiscProfileName();

        SelectQuery selectQuery = new SelectQueryImpl(new Table("APFDiscHistory"));

        // The joins link history rows through the mapping table to profiles, so runs can be
        // filtered by profile name.
        selectQuery.addJoin(new Join("APFDiscHistory", "APFDiscHistoryVsDiscProfiles", new String[]{"DISC_HISTORY_ID"}, new String[]{"DISC_HISTORY_ID"}, 2));
        selectQuery.addJoin(new Join("APFDiscHistoryVsDiscProfiles", "APFDiscProfiles", new String[]{"DISC_PROFILE_ID"}, new String[]{"DISC_PROFILE_ID"}, 2));

        selectQuery.addSelectColumn(new Column("APFDiscHistory", "START_TIME"));
        selectQuery.addSelectColumn(new Column("APFDiscHistory", "DISC_HISTORY_ID"));

        Criteria criteria = new Criteria(new Column("APFDiscProfiles", "PROFILE_NAME"), profileName, 0);
        criteria = criteria.and(new Criteria(new Column("APFDiscHistory", "STATUS"), APFDiscoveryStatus.SUCCESS.getStatusCode(), 0));    //Select the latest successful sync, even if it is incremental

        selectQuery.setCriteria(criteria);

        // Sorting START_TIME newest first and taking a one-row range keeps only the most recent
        // matching run.
        selectQuery.addSortColumn(new SortColumn(Column.getColumn("APFDiscHistory", "START_TIME"), false));

        selectQuery.setRange(new Range(0, 1));

        DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);

        if (dataObject.isEmpty()) {
            return amfProperties;
        }

        Long discStartTime = (Long) dataObject.getRow("APFDiscHistory").get("START_TIME");

        // The start time is formatted in UTC with a literal Z suffix, so the filter reads
        // deletedDateTime ge followed by that timestamp.
        String formattedDateTime = TimeUtil.getMillisAsDateString(discStartTime, "yyyy-MM-dd'T'HH:mm:ss'Z'", TimeZone.getTimeZone("UTC"));

        //        Updating query param in props map
        String value = "deletedDateTime ge " + formattedDateTime;
        // Stored under QUERY_PARAMS with key $FILTER, because setValueInAMFProps uppercases the
        // name when no key is given.
        setValueInAMFProps("$filter", null, value, APFAMCommonUtil.QUERY_PARAMS, amfProperties);

        return amfProperties;
    }

    /**
     * Merges one parameter into the inner map for paramType, creating that map on first use. An
     * explicit paramKey is stored verbatim instead of the uppercased name, and a repeated key
     * overwrites the earlier value.
     */
    private static void setValueInAMFProps(String paramName, String paramKey, String paramValue, Long paramType, Map<Long, HashMap<Object, Object>> amfPropertiesMap) throws Exception {
        paramName = paramName.toUpperCase();
        HashMap<Object, Object> paramValues = amfPropertiesMap.getOrDefault(paramType, new HashMap<>());
        if (paramKey == null) {
            paramValues.put(paramName, paramValue);
        } else {
            paramValues.put(paramKey, paramValue);
        }
        amfPropertiesMap.put(paramType, paramValues);
    }

    @Override
    public void notifyModifiedGroupEntities(long appConfigId, APFAppEntity appEntity,long discProfileId, List<Long> groupIds) throws Exception {
        // An empty id list makes no cache call.
        if (groupIds.isEmpty()) {
            return;
        }
        ApplicationConstants.APFEntityType entityType = appEntity.getEntityType();
        // Group member runs and administrative unit member runs drop cached membership for the
        // given ids through separate handlers; other entity types change nothing.
        if (entityType.equals(ApplicationConstants.APFEntityType.MEMBER)) {
            APFMembershipCacheHandler.computeAndRemoveAADGroupMembershipData(appConfigId, groupIds);
        } else if (entityType.equals(ApplicationConstants.APFEntityType.ADMINISTRATIVE_UNIT_MEMBER)) {
            APFMembershipCacheHandler.computeAndRemoveAADAUMembershipData(appConfigId, groupIds);
        }
    }

    @Override
    public void notifyIncomingEntities(long appConfigId, APFAppEntity appEntity, long discProfileId, List<APFDiscChangesetDTO> changesetDTOList) throws Exception {
        updateExternalCache(appConfigId, appEntity, changesetDTOList);
    }

    /**
     * For user, group, device and service principal runs, collects the unique ids of changesets
     * flagged deleted and removes them in one call from the AAD group membership cache under the
     * matching member type. Other types, and batches with no deletions, make no call.
     */
    private void updateExternalCache(long appConfigId, APFAppEntity appEntity, List<APFDiscChangesetDTO> changesetDTOList) throws Exception {
        ApplicationConstants.APFEntityType entityType = appEntity.getEntityType();
        if (entityType.equals(ApplicationConstants.APFEntityType.USER) ||
                entityType.equals(ApplicationConstants.APFEntityType.GROUP) ||
                entityType.equals(ApplicationConstants.APFEntityType.DEVICE) ||
                entityType.equals(ApplicationConstants.APFEntityType.SERVICE_PRINCIPAL)
        ) {
            List<Long> updatedObjectIds = new ArrayList<>();
            for (APFDiscChangesetDTO changesetDTO : changesetDTOList) {
                Map<String, Object> changesData = changesetDTO.getChangesData();
                boolean shouldNotifyMembershipCache =
                        shouldNotifyMembershipCache(changesData);
                if (!shouldNotifyMembershipCache) {
                    continue;
                }
                updatedObjectIds.add(Long.valueOf(changesetDTO.getUniqueId()));
            }
            if (!updatedObjectIds.isEmpty()) {
                // The type check above means getGroupMemberEntity never reaches its throwing
                // default from here.
                APFGroupMemberType memberType = getGroupMemberEntity(entityType);
                APFMembershipCacheHandler.removeMembershipCache(APFMembershipType.AAD_GROUP_MEMBERSHIP, memberType, appConfigId, updatedObjectIds);
            }
        }
    }

    private APFGroupMemberType getGroupMemberEntity(ApplicationConstants.APFEntityType entityType) throws APFDiscException {
        switch (entityType) {
            case USER:
                return APFGroupMemberType.USER;
            case GROUP:
                return APFGroupMemberType.GROUP;
            case DEVICE:
                return APFGroupMemberType.DEVICE;
            case SERVICE_PRINCIPAL:
                return APFGroupMemberType.SERVICE_PRINCIPAL;
            default:
                throw new APFDiscException("Unhandled Group Member Type");
        }
    }

    /**
     * Notifies the membership cache if the entity is deleted.
     *
     * @param changesData entity changes data
     **/
    private boolean shouldNotifyMembershipCache(Map<String, Object> changesData) {
        return isDeleted(changesData);
    }

    /**
     * True only when IS_DELETED is present and equals the string "1". A null map or missing key
     * returns false, and a null or non-string value throws inside the try and is caught as false.
     */
    private boolean isDeleted(Map<String, Object> changesData) {
        try {
            if (changesData == null) {
                return false;
            }
            if (!changesData.containsKey("IS_DELETED")) {
                return false;
            }
            String isDeleted = (String) changesData.get("IS_DELETED");
            return isDeleted.equals("1");
        } catch (Throwable ignored) {
            return false;
        }
    }
}
