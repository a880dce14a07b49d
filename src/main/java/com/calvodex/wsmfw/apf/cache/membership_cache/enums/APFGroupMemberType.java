package com.calvodex.wsmfw.apf.cache.membership_cache.enums;

import com.calvodex.wsmfw.apf.applications.entity.APFAppEntity;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants.APFEntityType;
import com.calvodex.wsmfw.apf.common.exception.APFException;
import com.calvodex.wsmfw.apf.integration.util.APFApplicationCommonUtil;
import com.calvodex.wsmfw.apf.producthook.APFProductImplHandler;
import com.calvodex.wsmfw.apf.producthook.APFProductType;

import java.util.HashMap;
import java.util.Map;

/**
 * The fixed codes 1 to 4 are used only off on-prem. On-prem uses per-config app entity ids
 * instead.
 */
public enum APFGroupMemberType {

	USER(1, APFEntityType.USER),
	GROUP(2, APFEntityType.GROUP),
	DEVICE(3, APFEntityType.DEVICE),
	SERVICE_PRINCIPAL(4, APFEntityType.SERVICE_PRINCIPAL);

	private final Integer membershipTypeCode;
	private final APFEntityType entityType;

    /**
     * Holds on-prem app entity ids, keyed by config id and entity type, as in "5_USER". The map is
     * never cleared, so changed entity ids are not seen until restart.
     */
    private static final Map<String, Integer> LOOKUP;
	static {
		LOOKUP = new HashMap<>();
	}

	APFGroupMemberType(Integer memberTypeCode, APFEntityType entityType) {
		this.membershipTypeCode = memberTypeCode;
		this.entityType = entityType;
	}

	// On-prem returns app entity reference id, Saas returns df enum code
	public int getMembershipTypeCode(Long appConfigId) {
		// Based on application type, return the membership code
		try {
			// On-prem codes are app entity ids, so the same member type gives a different code for
			// each app config.
			if(APFProductImplHandler.getProductType().equals(APFProductType.ON_PREM)) {
				String lookupKey = appConfigId + "_" + getEntityType();
				if(LOOKUP.containsKey(lookupKey)) {
					return LOOKUP.get(lookupKey);
				} else {
					// Get from the app entity based on config
					int appEntityId = Math.toIntExact(APFApplicationCommonUtil.getAppEntityId(appConfigId, getEntityType().getEntityTypeName()));
					// LOOKUP is a plain HashMap written without locking, so concurrent first
					// lookups can race.
					LOOKUP.put(lookupKey, appEntityId);
				}

				return LOOKUP.get(lookupKey);
			}

			return membershipTypeCode;
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	// Return entity type
	public APFEntityType getEntityType() {
		return entityType;
	}

	/**
	 * Return group member type from the type code
	 *
	 * @param membershipTypeCode -> Membership type code
	 * @return APFGroupMemberType enum
	 * @throws APFException -> Throw exception if the membership type code is not present
	 */
	public static APFGroupMemberType getGroupMemberType(int membershipTypeCode) throws APFException {
		// Based on application type, return the membership code
		if(APFProductImplHandler.getProductType().equals(APFProductType.ON_PREM)) {
			try {
				// On-prem, the code is an app entity id, so it is resolved through the entity's
				// type rather than matched against the fixed codes.
				APFEntityType entityType = new APFAppEntity(Long.valueOf(membershipTypeCode)).getEntityType();
				return APFGroupMemberType.getGroupMemberType(entityType);
			} catch (Exception e) {
				throw new APFException(e.getMessage(), e);
			}
		} else {
			for (APFGroupMemberType memberType : values()) {
				// Integer equals an autoboxed int, so this compares values, not references.
				if (memberType.membershipTypeCode.equals(membershipTypeCode)) {
					return memberType;
				}
			}

			// If not found, throw exception
			throw new APFException("Invalid MemberType");
		}
	}

	/**
	 * Return group member type
	 *
	 * @param entityType -> APF Entity type
	 * @return GroupMemberType
	 */
	public static APFGroupMemberType getGroupMemberType(APFEntityType entityType) throws APFException {
		for (APFGroupMemberType memberType: values()) {
			if(memberType.getEntityType().equals(entityType)) {
				return memberType;
			}
		}

		throw new APFException("Invalid entity type for member type :: "  + entityType);
	}
}
