/*
 * Extends the AD group processor for Azure AD. It adds service principal as a fourth member type
 * next to user, group and device, and maps each member type to its own AAD object table. Building
 * cache entries always reads both the Azure group membership table and the AU membership table,
 * whichever subclass is in use. For every requested object it stores the ids of its parent groups
 * and parent units. The service principal entity id is resolved while the instance is built and
 * checked in the constructor.
 */
package com.calvodex.wsmfw.apf.cache.membership_cache.data_provider;

import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.cache.membership_cache.dto.APFMemberCache;
import com.calvodex.wsmfw.apf.cache.membership_cache.dto.APFMembershipCacheData;
import com.calvodex.wsmfw.apf.cache.membership_cache.enums.APFGroupMemberType;
import com.calvodex.wsmfw.apf.cache.membership_cache.util.APFMembershipUtil;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants;
import com.calvodex.wsmfw.apf.common.exception.APFException;
import com.calvodex.wsmfw.apf.integration.util.APFApplicationCommonUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class APFAADMembershipDataProcessor extends APFADGroupMembershipDataProcessor {

    // Distinct membership object tables in AAD
    private static final String MEMBERSHIP_USER_TABLE_NAME = "APFDiscAADUserDetails";
    private static final String MEMBERSHIP_GROUP_TABLE_NAME = "APFDiscAADGroupDetails";
    private static final String MEMBERSHIP_DEVICE_TABLE_NAME = "APFDiscAADDevicesDetails";
    private static final String MEMBERSHIP_SERVICE_PRINCIPAL_TABLE_NAME = "APFDiscAADServicePrincipalDetails";

    // Service principal app entity id
    private final Long servicePrincipalAppEntityId = APFApplicationCommonUtil.getAppEntityId(getAppConfigId(), ApplicationConstants.APFEntityType.SERVICE_PRINCIPAL);

    public APFAADMembershipDataProcessor(Long udProvisioningId, Long appConfigId) throws Exception {
        super(udProvisioningId, appConfigId);

        // By this point the field initializer has run, so the id being checked is already
        // resolved.
        validateEntityIds();
    }

    private void validateEntityIds() throws APFException {

        throwIfNull(servicePrincipalAppEntityId, "Invalid service Principal entityId");
    }

    // Collects both parent groups and parent administrative units of each object
    @Override
    public List<APFMembershipCacheData> getObjectInfoToSaveInCache(Collection<Long> objectIds, APFGroupMemberType memberType) throws DataAccessException, APFException {

        // The member type selects the object table that both queries and the per-object row
        // lookups use. An unhandled type throws APFException.
        String membershipObjectTableName = getObjectDataTableName(memberType);
        // These names are fixed here rather than taken from getMembershipTableName(), so the group
        // and AU subclasses both read both tables.
        String groupDataTableName = "APFDiscAzureGroupMemberDetails";
        String groupParentColumnName = "FRONTLINK_OBJECT_ID";
        String groupChildColumnName = "BACKLINK_OBJECT_ID";

        String auDataTableName = "APFDiscAADAUMemberDetails";
        String auParentColumnName = "FRONTLINK_OBJECT_ID";
        String auChildColumnName = "BACKLINK_OBJECT_ID";

        SelectQuery groupDataSQ = getObjectDataSQ(groupDataTableName, membershipObjectTableName, groupChildColumnName, objectIds);
        SelectQuery auDataSQ = getObjectDataSQ(auDataTableName, membershipObjectTableName, auChildColumnName, objectIds);

        DataObject groupDO = CommonUtil.getPersistence().get(groupDataSQ);
        DataObject auDO = CommonUtil.getPersistence().get(auDataSQ);

        // Objects get entries only when at least one query returned rows. For example, with ids 5
        // and 7 where only 5 has group rows, both get entries and 7 gets two empty lists. If
        // neither query returned anything, the result is an empty list.
        if (groupDO.isEmpty() && auDO.isEmpty()) return new ArrayList<>();

        List<APFMembershipCacheData> responseData = new ArrayList<>();

        for (Long objectId : objectIds) {

            // Matches this object's rows in the object table by UNIQUE_ID, inside each fetched
            // data object.
            Criteria criteria = new Criteria(Column.getColumn(membershipObjectTableName, "UNIQUE_ID"), objectId, QueryConstants.EQUAL);

            Iterator<Row> groupObjectDataRows = groupDO.getRows(membershipObjectTableName, criteria);
            List<Long> parentGroupIds = new ArrayList<>();
            List<Long> parentAUIds = new ArrayList<>();
            // With no matching row, the list stays as the empty one created above.
            while (groupObjectDataRows.hasNext()) {

                Row objectRow = groupObjectDataRows.next();

                parentGroupIds = getParentGroupIdsFromDO(groupDO, objectRow, groupDataTableName, groupParentColumnName);
            }

            Iterator<Row> auObjectDataRows = auDO.getRows(membershipObjectTableName, criteria);
            while (auObjectDataRows.hasNext()) {

                Row objectRow = auObjectDataRows.next();

                parentAUIds = getParentGroupIdsFromDO(auDO, objectRow, auDataTableName, auParentColumnName);
            }

            // getParentGroupIdsFromDO may yield null; empty lists are substituted so
            // constructObjectCacheData always receives lists.
            if (parentGroupIds == null) {

                parentGroupIds = new ArrayList<>();
            }

            if (parentAUIds == null) {

                parentAUIds = new ArrayList<>();
            }

            APFMemberCache cacheData = APFMembershipUtil.constructObjectCacheData(parentGroupIds, parentAUIds);
            // The cache name depends on app config, object id and member type, so the same object
            // id under another type gets a separate entry.
            String cacheName = APFMembershipUtil.getObjectInfoCacheName(getAppConfigId(), objectId, memberType);
            responseData.add(new APFMembershipCacheData(objectId, cacheName, cacheData));
        }

        return responseData;
    }

    @Override
    protected String getObjectDataTableName(APFGroupMemberType memberType) throws APFException {


        // A null memberType throws NullPointerException at the switch.
        switch (memberType) {

            case USER:
                return getMembershipUserTableName();

            case GROUP:
                return getMembershipGroupTableName();

            case DEVICE:
                return getMembershipDeviceTableName();

            case SERVICE_PRINCIPAL:
                return getMembershipServicePrincipalTableName();

            default:
                throw new APFException("Unhandled Member Type");
        }
    }

    @Override
    protected APFGroupMemberType convertToSimpleMemberType(Long memberTypeAppEntityId) throws APFException {

        // userAppEntityId, groupAppEntityId and deviceAppEntityId come from the superclass. Checks
        // run in order and the first equal id wins. A null argument throws NullPointerException on
        // equals.
        if (memberTypeAppEntityId.equals(userAppEntityId)) return APFGroupMemberType.USER;
        else if (memberTypeAppEntityId.equals(groupAppEntityId)) return APFGroupMemberType.GROUP;
        else if (memberTypeAppEntityId.equals(deviceAppEntityId)) return APFGroupMemberType.DEVICE;
        else if (memberTypeAppEntityId.equals(servicePrincipalAppEntityId)) return APFGroupMemberType.SERVICE_PRINCIPAL;

        else throw new APFException("Invalid Membership AppEntityId");
    }

    @Override
    protected void applyMembershipCriteriaToCaseExpression(CaseExpression caseExpr, String membershipTableName, String membershipTypeColumnName) throws APFException {

        // Each WHEN maps a raw entity id in the type column to that member type's code for this
        // app config. For example, userAppEntityId resolves to USER, and USER's code is emitted. A
        // type value matching none of the four entity ids matches no WHEN.
        caseExpr.addWhen(new Criteria(new Column(membershipTableName, membershipTypeColumnName), userAppEntityId, QueryConstants.EQUAL), convertToSimpleMemberType(userAppEntityId).getMembershipTypeCode(getAppConfigId()));
        caseExpr.addWhen(new Criteria(new Column(membershipTableName, membershipTypeColumnName), groupAppEntityId, QueryConstants.EQUAL), convertToSimpleMemberType(groupAppEntityId).getMembershipTypeCode(getAppConfigId()));
        caseExpr.addWhen(new Criteria(new Column(membershipTableName, membershipTypeColumnName), deviceAppEntityId, QueryConstants.EQUAL), convertToSimpleMemberType(deviceAppEntityId).getMembershipTypeCode(getAppConfigId()));
        caseExpr.addWhen(new Criteria(new Column(membershipTableName, membershipTypeColumnName), servicePrincipalAppEntityId, QueryConstants.EQUAL), convertToSimpleMemberType(servicePrincipalAppEntityId).getMembershipTypeCode(getAppConfigId()));
    }

    @Override
    protected String getMembershipUserTableName() {
        return MEMBERSHIP_USER_TABLE_NAME;
    }

    @Override
    protected String getMembershipGroupTableName() {
        return MEMBERSHIP_GROUP_TABLE_NAME;
    }

    @Override
    protected String getMembershipDeviceTableName() {
        return MEMBERSHIP_DEVICE_TABLE_NAME;
    }

    /**
     * This private method is not an override; getObjectDataTableName uses it for
     * SERVICE_PRINCIPAL.
     */
    private String getMembershipServicePrincipalTableName() {
        return MEMBERSHIP_SERVICE_PRINCIPAL_TABLE_NAME;
    }
}
