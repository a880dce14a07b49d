package com.calvodex.rmp.azure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The attributes the Azure AD backup keeps per object type: the Microsoft Graph (v1.0) properties
 * of each type, and the relations of AzureConstants as relational attributes. The ids of the
 * plain attributes run from 1 in the order listed here and are stored in the backups ("b"/"o" +
 * id, ATTR_LIST), so new attributes go at the end of a list and the lists keep their order.
 */
public class AttributeManager {

	/**
	 * These maps are filled once in the static block and only read afterwards, so plain maps
	 * without locking are enough.
	 */
	private static final Map<AzureConstants.AzureObjectType, Map<String, AzureAttribute>> TYPE_VS_ATTRIBUTES = new EnumMap<>(AzureConstants.AzureObjectType.class);
	/**
	 * Plain ids 1-172 share this map with relation ids 901-914 and 1001-1012. Overlapping ids
	 * would overwrite each other.
	 */
	private static final Map<Integer, AzureAttribute> ID_VS_ATTRIBUTE = new HashMap<>();
	private static final Map<AzureConstants.AzureObjectType, String> TYPE_VS_REQUEST_ATTRIBUTES = new EnumMap<>(AzureConstants.AzureObjectType.class);

	/**
	 * One counter runs across all types. USER gets 1-42, GROUP 43-64 and DEVICE 65-80, and
	 * TOKEN_LIFETIME_POLICY ends at 172.
	 */
	private static int nextAttributeId = 1;

	static {
		// Ids follow the call order across lists. One name added to the USER list moves every
		// GROUP id, and all later ones, up by one.
		addAttributes(AzureConstants.AzureObjectType.USER, "displayName", "givenName", "surname", "userPrincipalName", "mail", "mailNickname",
				"accountEnabled", "jobTitle", "department", "companyName", "employeeId", "officeLocation", "streetAddress", "city", "state", "postalCode",
				"country", "usageLocation", "mobilePhone", "businessPhones", "faxNumber", "preferredLanguage", "otherMails", "proxyAddresses",
				"userType", "creationType", "ageGroup", "consentProvidedForMinor", "passwordPolicies", "showInAddressList",
				"onPremisesSyncEnabled", "onPremisesImmutableId", "onPremisesSamAccountName", "onPremisesDistinguishedName",
				"onPremisesDomainName", "onPremisesUserPrincipalName", "onPremisesSecurityIdentifier", "onPremisesLastSyncDateTime",
				"onPremisesExtensionAttributes", "createdDateTime", "externalUserState", "imAddresses");
		addAttributes(AzureConstants.AzureObjectType.GROUP, "displayName", "description", "mail", "mailEnabled", "mailNickname", "securityEnabled",
				"groupTypes", "visibility", "classification", "membershipRule", "membershipRuleProcessingState", "preferredDataLocation",
				"preferredLanguage", "theme", "proxyAddresses", "isAssignableToRole", "onPremisesSyncEnabled", "onPremisesSecurityIdentifier",
				"onPremisesLastSyncDateTime", "createdDateTime", "expirationDateTime", "renewedDateTime");
		addAttributes(AzureConstants.AzureObjectType.DEVICE, "displayName", "deviceId", "accountEnabled", "operatingSystem", "operatingSystemVersion",
				"trustType", "isCompliant", "isManaged", "profileType", "physicalIds", "systemLabels", "approximateLastSignInDateTime",
				"complianceExpirationDateTime", "onPremisesSyncEnabled", "onPremisesLastSyncDateTime", "alternativeSecurityIds");
		addAttributes(AzureConstants.AzureObjectType.DIRECTORY_ROLE, "displayName", "description", "roleTemplateId");
		addAttributes(AzureConstants.AzureObjectType.ADMINISTRATIVE_UNIT, "displayName", "description", "visibility");
		addAttributes(AzureConstants.AzureObjectType.APPLICATION, "displayName", "appId", "description", "signInAudience", "identifierUris",
				"tags", "notes", "groupMembershipClaims", "isFallbackPublicClient", "publisherDomain", "createdDateTime", "web", "spa",
				"publicClient", "api", "appRoles", "requiredResourceAccess", "optionalClaims", "info", "keyCredentials", "passwordCredentials");
		addAttributes(AzureConstants.AzureObjectType.SERVICE_PRINCIPAL, "displayName", "appId", "appDisplayName", "accountEnabled",
				"servicePrincipalType", "servicePrincipalNames", "appOwnerOrganizationId", "appRoleAssignmentRequired", "homepage", "loginUrl",
				"logoutUrl", "replyUrls", "tags", "notificationEmailAddresses", "preferredSingleSignOnMode", "appRoles", "oauth2PermissionScopes",
				"keyCredentials", "passwordCredentials", "alternativeNames", "description", "notes");
		addAttributes(AzureConstants.AzureObjectType.SUBSCRIBED_SKU, "skuId", "skuPartNumber", "appliesTo", "capabilityStatus", "consumedUnits",
				"prepaidUnits", "servicePlans");
		addAttributes(AzureConstants.AzureObjectType.OTHER, "isDefault", "isInitial", "isRoot", "isVerified", "isAdminManaged",
				"authenticationType", "availabilityStatus", "supportedServices", "passwordValidityPeriodInDays", "passwordNotificationWindowInDays");
		// AUTHORIZATION_POLICY and AUTHENTICATION_METHODS_POLICY get no list. They have no plain
		// attributes, and their request asks only for "id".
		addAttributes(AzureConstants.AzureObjectType.CONDITIONAL_ACCESS_POLICY, "displayName", "state", "conditions", "grantControls",
				"sessionControls", "createdDateTime", "modifiedDateTime");
		addAttributes(AzureConstants.AzureObjectType.GROUP_LIFECYCLE_POLICY, "groupLifetimeInDays", "managedGroupTypes", "alternateNotificationEmails");
		addAttributes(AzureConstants.AzureObjectType.CLAIMS_MAPPING_POLICY, "displayName", "description", "definition", "isOrganizationDefault");
		addAttributes(AzureConstants.AzureObjectType.HOME_REALM_DISCOVERY_POLICY, "displayName", "description", "definition", "isOrganizationDefault");
		addAttributes(AzureConstants.AzureObjectType.ACTIVITY_BASED_TIMEOUT_POLICY, "displayName", "description", "definition", "isOrganizationDefault");
		addAttributes(AzureConstants.AzureObjectType.TOKEN_LIFETIME_POLICY, "displayName", "description", "definition", "isOrganizationDefault");

		// Relations take the fixed ids of their enums, not the counter. They are found by id only,
		// never by name.
		for (AzureConstants.ForwardRelation forwardRelation : AzureConstants.ForwardRelation.values()) {
			ID_VS_ATTRIBUTE.put(forwardRelation.getId(), new AzureAttribute(forwardRelation.getId(), forwardRelation.name(), forwardRelation.getAzureObjectType(), true, true));
		}
		for (AzureConstants.BackwardRelation backwardRelation : AzureConstants.BackwardRelation.values()) {
			// Backward relations are registered with forwardRelational false.
			// ForwardRelation.parse maps their ids to the owning forward relation.
			ID_VS_ATTRIBUTE.put(backwardRelation.getId(), new AzureAttribute(backwardRelation.getId(), backwardRelation.name(), backwardRelation.getAzureObjectType(), true, false));
		}
	}

	private static void addAttributes(AzureConstants.AzureObjectType azureObjectType, String... attributeNames) {
		// LinkedHashMap keeps the listed order, which is id order. A name listed twice takes two
		// ids, and this map keeps the later one.
		Map<String, AzureAttribute> nameVsAttribute = new LinkedHashMap<>();
		for (String attributeName : attributeNames) {
			AzureAttribute azureAttribute = new AzureAttribute(nextAttributeId++, attributeName, azureObjectType, false, false);
			nameVsAttribute.put(attributeName, azureAttribute);
			ID_VS_ATTRIBUTE.put(azureAttribute.getAttributeId(), azureAttribute);
		}
		TYPE_VS_ATTRIBUTES.put(azureObjectType, nameVsAttribute);
		// "id" always comes first. For example, DIRECTORY_ROLE gives
		// "id,displayName,description,roleTemplateId".
		TYPE_VS_REQUEST_ATTRIBUTES.put(azureObjectType, "id," + String.join(",", attributeNames));
	}

	/** Hybrid and guest users are users in Microsoft Graph and share the user attributes. */
	private static AzureConstants.AzureObjectType getAttributeType(AzureConstants.AzureObjectType azureObjectType) {
		// A null type passes through and finds no list: getByName gives null, getAttributes an
		// empty list, and the request "id".
		if (azureObjectType != null && AzureConstants.AzureObjectType.isHybridOrGuestUser(azureObjectType.ordinal())) {
			return AzureConstants.AzureObjectType.USER;
		}
		return azureObjectType;
	}

	/** The attribute of the type with this Graph property name; null when it is not backed up. */
	public static AzureAttribute getByName(AzureConstants.AzureObjectType azureObjectType, String attributeName) {
		Map<String, AzureAttribute> nameVsAttribute = TYPE_VS_ATTRIBUTES.get(getAttributeType(azureObjectType));
		return nameVsAttribute == null ? null : nameVsAttribute.get(attributeName);
	}

	/** The attribute (plain or relational) with this id; null when there is none. */
	public static AzureAttribute getById(int attributeId) {
		return ID_VS_ATTRIBUTE.get(attributeId);
	}

	/** The plain attributes of the type, in id order. */
	public static List<AzureAttribute> getAttributes(AzureConstants.AzureObjectType azureObjectType) {
		Map<String, AzureAttribute> nameVsAttribute = TYPE_VS_ATTRIBUTES.get(getAttributeType(azureObjectType));
		// Each call returns a new list, so callers may change it. The empty list cannot be
		// changed.
		return nameVsAttribute == null ? Collections.<AzureAttribute>emptyList() : new ArrayList<>(nameVsAttribute.values());
	}

	/** The type's backed-up properties as the $select value of a Graph request ("id,displayName,..."). */
	public static String getRequestAttributesString(AzureConstants.AzureObjectType azureObjectType) {
		String requestAttributes = TYPE_VS_REQUEST_ATTRIBUTES.get(getAttributeType(azureObjectType));
		// Types without a list still request the object id.
		return requestAttributes == null ? "id" : requestAttributes;
	}
}
