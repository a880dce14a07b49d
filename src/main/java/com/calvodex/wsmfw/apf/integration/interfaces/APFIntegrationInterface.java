/*
 * Declares the product-side services that an application integration layer calls into. These cover
 * product naming and access URLs, SAML and OAuth login hooks, directory and user attribute
 * lookups, account linking, access-management task starts, checks around app addition, update,
 * status change and delete, and password generation. The interface links to entity assignment
 * through getInstanceForEntity, which returns an APFEntityAssignmentInterface. Many methods
 * declare throws Exception, so callers must handle checked exceptions.
 */
package com.calvodex.wsmfw.apf.integration.interfaces;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.Row;
import com.calvodex.wsmfw.apf.integration.handler.APFAppHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public interface APFIntegrationInterface {

	/* Common Configuration APIs */
	String getProductName();

	String getProductAccessURL();

	String getCredentialOauthCallbackURI(HttpServletRequest httpServletRequest);

	/**
	 * Overloads the no-argument getProductAccessURL with an ignoreHttps flag; both return a
	 * String.
	 */
	String getProductAccessURL(boolean ignoreHttps);

	JSONObject getProxySettings();

	String getSamlURLPath(String action, String domainName, String providerUrl);

	Integer getDefaultSamlCertVal();

	String getCustomizedDate(Long time);

	boolean checkDomainNameValidation();

	boolean assignPolicyWhileAppAddition();

	boolean isBulkAssignmentSupported();

	boolean isHttpsEnabledInAccessUrl();

	/**
	 * Takes an action constant from APFAppHandler.APFAppAction and returns void, so a failed check
	 * reaches the caller through the declared Exception rather than a result.
	 */
	void preActionCheck(Long loginId, APFAppHandler.APFAppAction action) throws Exception;

	/**
	 * Unlike preActionCheck, returns a JSONObject and also declares throws Exception, so a caller
	 * handles both a result and a checked exception.
	 */
	JSONObject preDeleteCheck(Long appConfigId) throws Exception;

	void setDefaultAccountLinkingSettings(Long appConfigId) throws Exception;

	JSONObject initiateAccessMgmtTask(Long customerID, Long loginID, JSONArray resSelectbox, JSONObject data, String mailDetails);

	Set<Long> getConfiguredAppIds() throws Exception;

	void updateValidStatusForApp(Long appID) throws Exception;

	JSONObject getAttributeProps(Long resourceID);

	Long getAttributeID(Long loginID, String attributeKey);

	Long getDirectoryId();

	JSONArray getAMProvisionedApps();

	JSONObject getApplicationsTemplates(JSONObject appDetails) throws Exception;

	JSONObject getDirectoryUserAttributes();

	/**
	 * Second initiateAccessMgmtTask overload, which takes all input as one JSONObject instead of
	 * the ids, select-box array, data and mail-details string of the earlier one.
	 */
	JSONObject initiateAccessMgmtTask(JSONObject inputJSON);

	Long getUniversalDirectoryAppConfigId() throws Exception;

	JSONObject getUserAttributeValues(Long resId, Object[] allAttr, Long tableObjectID) throws Exception;

	String getCurrentUserPrimaryEmail();

	JSONObject getAMURLKeys(Long customerId) throws Exception;

	JSONObject validateTFAResponse(JSONObject responseJSON) throws Exception;

	boolean validateCapabilityCheck(Set<String> features, boolean isfeatureUrl);

	void handlePostConfigDisable(Long loginID);

	/**
	 * Returns a raw ArrayList, so callers cast its elements themselves.
	 */
	ArrayList getMappedAppConfigIds(String type, Long loginID);

	Criteria getAppConfigListCritForEntityMapping();

	JSONObject getMultiADDomainList();

	JSONObject getMappedADUserDetails(Long loginId, String userName, ArrayList attributesList);

	Long getDefaultDirectoryTypeId();

	boolean isDirectoriesConfigured(Long customerId);

	String getDefaultDirSrcAttributeName(Long loginID);

	void linkAccount(JSONObject data) throws Exception;

	void unLinkAccount(Long loginID, Long resId) throws Exception;

	boolean isAccountLinked(Long resourceID, Long loginID);

	String getLinkedAccountUserName(Long loginId, Long resId);

	/**
	 * Returns a primitive boolean, while the same-named method on APFEntityAssignmentInterface
	 * returns Boolean, so an implementation that delegates must unbox and guard against null.
	 */
	boolean isAppAssignedForEntity(Long appConfigId, Long entityId);

	String getDefaultDirSrcAttributesforApp();

	JSONObject getSSORediectUrls();

	JSONObject getUserLoginDetails(Long resourceID, HttpServletRequest requestObj);

	void postActionOfSAMLLogin(HttpServletRequest req, JSONObject ssoConfigDetail);

	void postOAuthLogin(HttpServletRequest req);

	/**
	 * Returns a primitive long, so the result can never be null.
	 */
	long auditApplicationAccess(HttpServletRequest requestObj, JSONObject userDetails);

	JSONArray getAvailableAssignmentModules();

	/**
	 * Returns an APFEntityAssignmentInterface chosen by a String name, which connects this
	 * contract to the entity assignment one.
	 */
	APFEntityAssignmentInterface getInstanceForEntity(String name);

	JSONObject getOauthUserInfo(Long loginId, Long resId, JSONObject data, JSONObject metadata) throws Exception;

	boolean isValidOAuthReqUri(String reqTarget);

	void handlePersistence(String operation);

	void addOAuthCookieSession(Long loginId, String cookieName, HttpServletRequest requestObj, HttpServletResponse responseObj);

	void deleteOAuthCookieSession(HttpServletRequest requestObj, HttpServletResponse responseObj);

	boolean isAllowHostDetails(JSONObject data);

	JSONObject getUserDetails(Long resourceId);

	Long getCurrentUserId();

	String getProductHome();

	boolean isUserLicensed(Long resourceId);

	/**
	 * Takes an existing SelectQuery plus table and column aliases and returns a SelectQuery, so
	 * callers should continue with the returned query.
	 */
	SelectQuery getAppUserAssignmentQuery(SelectQuery query, String tableAlias, String columnAlias);

	List<String> getSupportedEntitiesList();

	void preProcessConnectionProps(JSONObject connectionDetails, String categoryName);

	List<Long> fetchCurrentUserGroupIds();

	JSONObject getMappedUserAttrDetails(String loginId, JSONObject mapping) throws Exception;

	void addCredentialRotationJob();

	String generatePassword(JSONObject appConfiguration);

	/**
	 * Returns a boxed Boolean, so unboxing a null result throws NullPointerException.
	 */
	Boolean isTechnicianAuthorizedForApp(Long appId, JSONObject technician);

	boolean isUpdateUserAllowedWhileCreateUser();

	String getMappedUserName(JSONObject userDetails);

	boolean isScimAdvConfigSupported(Long appConfigId);

	boolean isSSOLoginRequest(HttpServletRequest requestObj);

	String getDefaultValueForKey(String key);

	/**
	 * Takes a primitive long, so a null Long argument throws NullPointerException during unboxing
	 * before the call runs.
	 */
	boolean isUserDeleted(long userId);

	void postUpdateCheck(Long appConfigId, JSONObject responseJSON);

	void handleStatusUpdate(Long loginID, boolean appStatus);

	void handlePostDelete(Long loginID, Long appID);

	JSONObject preStatusUpdateCheck(Long appID);

	JSONObject preDirectoryDeleteCheck(Long resID);

	boolean preProcessor(JSONObject jsonObject, String key, Object subKey);

	Long getDefaultAttributeIDForSSO();

	/**
	 * Returns Object, and getGroupList below does too, so callers must cast to the type they
	 * expect.
	 */
	Object getOrgPreferenceForSSOKey(String key) throws Exception;

	Object getGroupList(Long appID) throws Exception;

	/**
	 * Takes a persistence Row and an untyped Object array; the signature fixes neither the array's
	 * length nor its element types.
	 */
	JSONObject setSSOAttributesValue(Row tableRow, Object[] params) throws Exception;

	Long getServiceEndpointId();
}
