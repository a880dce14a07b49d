/*
 * Turns Active Directory change rows into per-column database values and keeps side caches in step
 * with each incoming batch. preDiscovery must run before getDBCustomizedValue: it resolves the
 * domain name from the app config and builds the table of userAccountControl bit masks, and
 * postDiscovery empties that table again. getDBCustomizedValue picks a value through an ordered
 * chain of special cases and falls back to RowUtil. notifyIncomingEntities first writes a
 * distinguished-name to unique-id map under a lock. It then drops group-membership cache entries
 * for users, groups or devices that were deleted or whose distinguished name changed.
 * notifyModifiedGroupEntities drops membership data for changed groups of MEMBER entities.
 */
package com.calvodex.wsmfw.apf.discovery.service.profile_transformer;

import com.calvodex.ads.fw.common.adsync.util.AttributeChangesUtil;
import com.calvodex.ads.fw.common.adsync.util.RowUtil;
import com.calvodex.wsmfw.apf.applications.attributes.model.APFAttribute;
import com.calvodex.wsmfw.apf.applications.entity.APFAppEntity;
import com.calvodex.wsmfw.apf.cache.membership_cache.APFMembershipCacheHandler;
import com.calvodex.wsmfw.apf.cache.membership_cache.enums.APFGroupMemberType;
import com.calvodex.wsmfw.apf.cache.membership_cache.enums.APFMembershipType;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants.APFEntityType;
import com.calvodex.wsmfw.apf.discovery.dto.APFDiscChangesetDTO;
import com.calvodex.wsmfw.apf.discovery.dto.APFDiscDataProcessorState;
import com.calvodex.wsmfw.apf.discovery.exception.APFDiscException;
import com.calvodex.wsmfw.apf.discovery.service.guid_service.APFGuidUniqueIdService;
import com.calvodex.wsmfw.apf.discovery.util.APFDiscUtil;
import com.calvodex.wsmfw.apf.lock.APFLock;
import com.calvodex.wsmfw.apf.util.JSONUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class APFDiscADHandlerHook implements APFDiscHandlerHook, APFDiscHandlerHook.Discovery, APFDiscHandlerHook.DBCustomizedValue, APFDiscHandlerHook.CommonAttributeLookup, APFDiscHandlerHook.RangedAttributeLookup {

    /**
     * Set by preDiscovery and null until then; returned for the domainName attribute and passed to
     * RowUtil.
     */
    private String domainName = null;
    /**
     * Maps a column name to its userAccountControl bit mask. Its keys also decide which columns
     * take the UAC path. It is null before preDiscovery and empty after postDiscovery, so it must
     * be rebuilt before the next run.
     */
    private Map<String, Integer> uacAttributeVsComparator;

    protected final Map<APFEntityType, Map<String,String>> dnVsUniqueIdMap = new ConcurrentHashMap<>();

    @Override
    public void preDiscovery(APFDiscDataProcessorState apfDiscDataProcessorState) throws Exception {
        domainName = APFDiscUtil.getDomainNameUsingAppConfigId(apfDiscDataProcessorState.getAppConfigId());
        getUacAttributeComparator();
    }

    @Override
    public void postDiscovery(APFDiscDataProcessorState apfDiscDataProcessorState) {
        uacAttributeVsComparator.clear();
    }

    @Override
    public Object getDBCustomizedValue(JSONObject changesRow, APFAttribute attributeProp, APFEntityType entityType) throws APFDiscException {
        try {
            String tableColumnName = attributeProp.getAttributeColumnName();
            String ldapName = attributeProp.getAttributeName();

            ArrayList attributeValue = null;
            // directReports and msDS-PSOAppliesTo are returned as raw row values, so a
            // multi-valued array reaches the caller unchanged.
            if (ldapName.equals("directReports") && changesRow.has("directReports")) {
                return changesRow.get(ldapName);
            } else if (ldapName.equals("msDS-PSOAppliesTo") && changesRow.has("msDS-PSOAppliesTo")) {
                return changesRow.get(ldapName);
            } else if (tableColumnName.equals("OU_NAME")) {
                if (changesRow.has("msDS-parentdistname")) {
                    return getOuName(changesRow, "msDS-parentdistname");
                } else if (changesRow.has("distinguishedName")) {
                    return getOuName(changesRow, "distinguishedName");
                }
            }
            // When msDS-parentdistname is present, the value is read under the attribute's own
            // LDAP name, not msDS-parentdistname. Otherwise the container DN is derived from
            // distinguishedName.
            if(tableColumnName.equals("OU_DN_NAME") || tableColumnName.equals("PARENT")) {
                if (changesRow.has("msDS-parentdistname")) {
                    return getStringFromChangesRow(changesRow,ldapName);
                } else if (changesRow.has("distinguishedName")) {
                    return AttributeChangesUtil.getContainerDNFromDN((String) getStringFromChangesRow(changesRow,"distinguishedName"));
                }
            }
            // Only the name passed to RowUtil changes; tableColumnName stays the same, so
            // groupScope is decoded from the groupType attribute.
            if (ldapName.equals("groupScope")) {
                ldapName = "groupType";
            }
            if (ldapName.equals("domainName")) {
                return domainName;
            } else if (ldapName.equals("managedBy") && changesRow.has("managedBy")){
                return getStringFromChangesRow(changesRow,ldapName);
            } else if (ldapName.equals("manager") && changesRow.has("manager")){
                return getManager(changesRow, ldapName);
            } else if (uacAttributeVsComparator.containsKey(tableColumnName)) {
                return getValueFromUACAttribute(changesRow, attributeProp);
            }

            // Every remaining attribute is resolved by RowUtil with the domain name, and only the
            // first element of its list is used.
            attributeValue = RowUtil.getDBCustomizedValues(domainName, tableColumnName, ldapName, changesRow);
            if (attributeValue == null || attributeValue.isEmpty()) {
                return null;
            }

            if (Objects.equals(ldapName, "isDeleted")) {
                // The stored flag is inverted: a true or 1 source value yields FALSE. A value that is
                // neither Boolean nor Integer fails the cast and surfaces as APFDiscException.
                return ( Boolean.TRUE.equals(attributeValue.get(0)) || (!(attributeValue.get(0) instanceof Boolean) && (Integer) attributeValue.get(0) == 1) )
                        ? Boolean.FALSE
                        : Boolean.TRUE;
            }

            // Non-string values are converted with toString, so numbers and booleans come back as
            // text.
            return attributeValue.get(0).toString();

        }  catch (Exception e)  {
            // Any failure, such as a cast error or a missing mask table, reaches the caller as
            // APFDiscException.
            throw new APFDiscException("Exception occurred while getting attribute value from the changesRow", e);
        }
    }

    /**
     * Returns null for an absent key or an empty array, and the first element as a string for a
     * non-empty array. Any other value is returned as it is, without conversion; for example,
     * ["CN=a,DC=x"] yields "CN=a,DC=x".
     */
    public Object getStringFromChangesRow(JSONObject changesRow, String attributeName) {
        Object attributeValue = changesRow.opt(attributeName);

        if (attributeValue == null) {
            return null;
        } else if (attributeValue instanceof JSONArray) {
            if(((JSONArray) attributeValue).isEmpty()) {
                return null;
            } else {
               return changesRow.optJSONArray(attributeName).get(0).toString();
            }
        } else {
            return attributeValue;
        }
    }

    private Object getValueFromUACAttribute(JSONObject changesRow, APFAttribute attributeProp) {
        if (!changesRow.has("userAccountControl")) {
            return null;
        }
        // The attribute must be a JSON array whose first element parses as an int; anything else
        // throws, and the caller wraps the error.
        int userAccountControl = Integer.parseInt(((JSONArray) changesRow.get("userAccountControl")).get(0).toString());
        String tableColumnName = attributeProp.getAttributeColumnName();
        // Each mask is a single bit, so this test is the same as the bit being nonzero. For
        // example, 514 is 0x202 and has 0x02 set, so ACCOUNT_STATUS yields 0.
        boolean isBitSet = (userAccountControl & uacAttributeVsComparator.get(tableColumnName)) == uacAttributeVsComparator.get(tableColumnName);

        // ACCOUNT_STATUS is inverted: the disabled bit being set means the account is inactive.
        // REQUIRE_KERBEROS_PRE_AUTH is inverted: its bit marks pre-authentication as not required.
        switch (tableColumnName) {
            case "ACCOUNT_STATUS":
            case "REQUIRE_KERBEROS_PRE_AUTH":
                // Inverted flags report 0 when their bit is set and 1 when it is clear; all others
                // report 1 when the bit is set.
                return isBitSet ? 0 : 1;
            default:
                return isBitSet ? 1 : 0;
        }

    }

    /**
     * Rebuilt by each preDiscovery call with one single-bit mask per column; adding a column here
     * also routes it to getValueFromUACAttribute.
     */
    private void getUacAttributeComparator() {

        uacAttributeVsComparator = new HashMap<>();
        uacAttributeVsComparator.put("ACCOUNT_STATUS", 0x02);
        uacAttributeVsComparator.put("PWD_NEV_EXP_FLAG", 0x10000);
        uacAttributeVsComparator.put("SMART_CARD_FOR_INTERACTIVE_LOGIN", 0x40000);
        uacAttributeVsComparator.put("TRUSTED_FOR_DELEGATION", 0x80000);
        uacAttributeVsComparator.put("REQUIRE_KERBEROS_PRE_AUTH", 0x400000);
        uacAttributeVsComparator.put("USE_DES_ENCRYPTION", 0x200000);
        uacAttributeVsComparator.put("USE_REVERSIBLE_ENCRYPTION", 0x80);
        uacAttributeVsComparator.put("ACCOUNT_CANNOT_DELEGATE", 0x100000);
    }

    /**
     * Scans the comma-split DN from its last component backwards and returns the first CN= or OU=
     * name it meets, which is the one nearest the root. For example,
     * "CN=Ann,OU=Sales,OU=Corp,DC=x" yields "Corp". It returns null when neither kind of component
     * is present.
     */
    private Object getOuName(JSONObject changesRow, String ldapName) throws Exception {
        Properties prop = JSONUtil.convertJSONToProperties(changesRow);
        if (!prop.containsKey(ldapName)) {
            return null;
        }

        String[] value;
        // The converted property value is expected to be a list whose first element is the DN
        // string.
        value = ((ArrayList) prop.get(ldapName)).get(0).toString().split(",");
        for (int i = value.length-1; i >= 0 ; i -- ) {
            if (value[i].startsWith("CN=")) {
                return value[i].replace("CN=","");
            } else if (value[i].startsWith("OU=")) {
                return value[i].replace("OU=","");
            }
        }

        return null;
    }

    /**
     * Keeps only the first comma-separated component with its CN= prefix removed; for example,
     * "CN=Bob Lee,OU=Staff,DC=x" yields "Bob Lee".
     */
    private Object getManager(JSONObject changesRow, String ldapName) {
        Object manager = getStringFromChangesRow(changesRow, ldapName);
        if (manager != null){
            return (manager.toString().split(","))[0].replace("CN=","");
        }
        return null;
    }

    @Override
    public void notifyIncomingEntities(long appConfigId, APFAppEntity appEntity, long discProfileId, List<APFDiscChangesetDTO> changesetDTOList) throws Exception {
        updateDNVsUniqueIdCache(appConfigId, appEntity, changesetDTOList);
        updateExternalCache(appConfigId, appEntity, changesetDTOList);
    }

    private void updateDNVsUniqueIdCache(long appConfigId, APFAppEntity appEntity, List<APFDiscChangesetDTO> changesetDTOList) throws Exception {
        Map<String, String> dnVsUniqueIdMap = getUniqueIdMapFromChangeSet(changesetDTOList, "DISTINGUISHED_NAME");
        String uniqueIdMapKey = APFDiscUtil.getUniqueIdMapKey(appConfigId, appEntity.getAppEntityId(), "DISTINGUISHED_NAME");
        updateCache(appConfigId, appEntity, uniqueIdMapKey, dnVsUniqueIdMap);
    }

    private void updateExternalCache(long appConfigId, APFAppEntity appEntity, List<APFDiscChangesetDTO> changesetDTOList) throws Exception {
        APFEntityType entityType = appEntity.getEntityType();
        // Only USER, GROUP and DEVICE entities have membership cache entries to invalidate, which
        // also guarantees that getGroupMemberEntity will not throw below.
        if (!(entityType.equals(APFEntityType.USER) || entityType.equals(APFEntityType.GROUP) || entityType.equals(APFEntityType.DEVICE))) {
            return;
        }

        List<Long> updatedObjectIds = new ArrayList<>();
        for (APFDiscChangesetDTO changesetDTO : changesetDTOList) {
            Map<String, Object> changesData = changesetDTO.getChangesData();
            boolean shouldNotifyMembershipCache = shouldNotifyMembershipCache(changesData);
            if (!shouldNotifyMembershipCache) {
                continue;
            }
            updatedObjectIds.add(changesetDTO.getUniqueId());
        }

        // If no changeset was deleted or moved, no call reaches the membership cache.
        if (updatedObjectIds.isEmpty()) {
            return;
        }

        APFGroupMemberType memberType = getGroupMemberEntity(entityType);
        APFMembershipCacheHandler.removeMembershipCache(APFMembershipType.GROUP_MEMBERSHIP, memberType, appConfigId, updatedObjectIds);
    }

    private boolean shouldNotifyMembershipCache(Map<String, Object> changesData) {
        return isDeleted(changesData) || hasChangesInDN(changesData);
    }

    private boolean hasChangesInDN(Map<String, Object> changesData) {
        return changesData.containsKey("DISTINGUISHED_NAME");
    }

    /**
     * Only the exact String "1" counts as deleted. A missing key, a null map or a non-String value
     * (the cast fails and the Throwable is swallowed) all yield false.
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
        }
        return false;
    }

    /**
     * Maps the three entity types that updateExternalCache admits; any other type throws.
     */
    private APFGroupMemberType getGroupMemberEntity(APFEntityType entityType) throws APFDiscException {
        switch (entityType) {
            case USER:
                return APFGroupMemberType.USER;
            case GROUP:
                return APFGroupMemberType.GROUP;
            case DEVICE:
                return APFGroupMemberType.DEVICE;
        }
        throw new APFDiscException("Unhandled Group Member Type");
    }

    /**
     * Unlike the principal-name variant, keys keep their original case. When two changesets carry
     * the same value, the later one wins, and a null value becomes the key "null".
     */
    protected static Map<String, String> getUniqueIdMapFromChangeSet(List<APFDiscChangesetDTO> changesetDTOList, String fieldName) {
        Map<String, String> dnVsUniqueIdMap = new HashMap<>();
        for (APFDiscChangesetDTO changesetDTO : changesetDTOList) {
            Map<String, Object> changesData = changesetDTO.getChangesData();
            long uniqueId = changesetDTO.getUniqueId();
            if (!changesData.containsKey(fieldName)) {
                continue;
            }
            String distinguishedName = String.valueOf(changesData.get(fieldName));
            dnVsUniqueIdMap.put(distinguishedName, Long.toString(uniqueId));
        }

        return dnVsUniqueIdMap;
    }

    protected String getCacheLockKey(String cacheKey) {
        return cacheKey + "_LOCK";
    }

    /**
     * Delegates to ensureCacheConsistency with the given hash field and, unlike updateCache, takes
     * no lock.
     */
    protected void initializeOtherMap(long appConfigId, APFAppEntity appEntity, String uniqueIdMapKey, String hashValueField) throws Exception {
        APFGuidUniqueIdService.ensureCacheConsistency(appConfigId, appEntity, uniqueIdMapKey, hashValueField);
    }

    /**
     * Skips empty maps, then inserts under the lock key from getCacheLockKey, so subclasses that
     * override getCacheLockKey change which writers block each other.
     */
    protected void updateCache(long appConfigId, APFAppEntity appEntity, String uniqueIdMapKey, Map<String, String> uniqueIdMap) throws Exception {
        if (uniqueIdMap.isEmpty()) {
            return;
        }
        String cacheLockKey = getCacheLockKey(uniqueIdMapKey);
        APFLock.synchronize(cacheLockKey, () -> APFGuidUniqueIdService.insertGUIDVsUniqueIdMap(appConfigId, appEntity, uniqueIdMapKey, uniqueIdMap));
    }

    @Override
    public void notifyModifiedGroupEntities(long appConfigId, APFAppEntity appEntity, long discProfileId, List<Long> groupIds) throws Exception {
        APFEntityType entityType = appEntity.getEntityType();
        // Only MEMBER entities carry group-membership changes; every other entity type is ignored.
        if (!entityType.equals(APFEntityType.MEMBER)) {
            return;
        }
        APFMembershipCacheHandler.computeAndRemoveMembershipData(appConfigId, groupIds);
    }

}
