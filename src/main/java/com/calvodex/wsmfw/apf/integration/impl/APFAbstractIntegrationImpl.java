package com.calvodex.wsmfw.apf.integration.impl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants;
import com.calvodex.wsmfw.apf.common.iamapps.server.APFAppResponseAttribute;
import com.calvodex.wsmfw.apf.common.util.APFConstants;
import com.calvodex.wsmfw.apf.integration.handler.APFAppHandler;
import com.calvodex.wsmfw.apf.integration.interfaces.APFEntityAssignmentInterface;
import com.calvodex.wsmfw.apf.integration.interfaces.APFIntegrationInterface;
import com.calvodex.wsmfw.apf.module.oauth.handler.APFOAuthHandler;

import java.lang.reflect.Method;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Default implementation of APFIntegrationInterface that products extend; most methods return
 * null, false or empty values, so callers must handle those defaults unless a subclass overrides
 * them.
 */
public abstract class APFAbstractIntegrationImpl implements APFIntegrationInterface {

	private static final Logger LOGGER = Logger.getLogger(APFAbstractIntegrationImpl.class.getName());
	private static final String CREDENTIAL_OAUTH_CALLBACK_PATH = "/access-management-cb";
	private static final String STATUS = "STATUS";
	private static final String PRIMARY_EMAIL = "PRIMARY_EMAIL";
	private static final String FIRST_NAME = "FIRST_NAME";

	@Override
	public String getProductName(){
		// Returns the Product Name
		return null;
	}
	@Override
	public String getProductAccessURL(){
		return getProductAccessURL(Boolean.FALSE);
	}

	@Override
	public String getCredentialOauthCallbackURI(HttpServletRequest httpServletRequest){
		// The callback URI is built from the redirect variant of the access URL, so a subclass
		// that leaves getProductAccessURL(boolean) returning null makes this
		// "null/access-management-cb".
		return getProductAccessURL(Boolean.TRUE) + CREDENTIAL_OAUTH_CALLBACK_PATH;
	}

	@Override
	public String getProductAccessURL(boolean isRedirectURI){
		// Returns the internal URL of the product
		return null;
	}

	@Override
	public JSONObject getProxySettings(){
		// Returns the Proxy Settings
		return null;
	}

	@Override
	public String getSamlURLPath(String appName, String configIdentifier,String urlFor){
		// Returns the SAML path of the specific Integs configured
		return null;
	}

	@Override
	public Integer getDefaultSamlCertVal(){
		// 1 -> SAML service provider certificates
		// 2 -> SAML Identity provider certificates
		return 1;
	}

	@Override
	public boolean checkDomainNameValidation() {
		//	Returns whether the Domain Name should be validated or not
		return true;
	}

	@Override
	public boolean assignPolicyWhileAppAddition(){
		return false;
	}

	@Override
	public boolean isBulkAssignmentSupported() {
		// returns if the Bulk User Assignment is supported or not
		return true;
	}
	@Override
	public boolean isHttpsEnabledInAccessUrl(){
		// returns if the https is included in the Access URL
		return true;
	}
	/**
	 * Returns the app config ids mapped to the given entity.
	 * @param String entityType
	 * @param Long mappedId
	 * @return ArrayList appConfigIds
	 * */
	@Override
	public ArrayList getMappedAppConfigIds(String entityType, Long mappedId){
		return null;
	}
	@Override
	public Criteria getAppConfigListCritForEntityMapping(){
		// Returns the criteria used to list app configs for entity mapping
		return null;
	}

	// Important Directory Details for User Provisioning

	@Override
	public Long getDefaultDirectoryTypeId(){
		// Returns the Default Directory ID which will be configured for the account.
		return null;
	}
	@Override
	public boolean isDirectoriesConfigured(Long directoryTypeID){
		// This method will validate if the mentioned directory is added and configured in the Account or not.
		return false;
	}

	@Override
	public String getDefaultDirSrcAttributeName(Long dirId){
		//Return the Default Attribute from which the User Login Details Should be retrieved after login using OAuth 2.0
		return null;
	}

	@Override
	public String getDefaultDirSrcAttributesforApp(){
		// Return the Default Directory attributes to be used for a particular application
		return null;
	}

	@Override
	public JSONObject getMappedADUserDetails(Long loginId, String logonName, ArrayList attributeList){
		//  Return the Directory Attributes mapped of the User
		return null;
	}
	@Override
	public JSONObject getMultiADDomainList(){
		// Return the Multiple DIRECTORY Mapping details [Multiple AD DOMAIN]
		// returns the value as domain name
		//Key for response is domain name
		return null;
	}

	// Important Entity Assignment Details
	@Override
	public void linkAccount(JSONObject accountDetails) throws Exception{
		//	This method will be used to Link the Primary Email with the Product Account. However this might differ depending upon the product capabilities and applications requirement
	}
	@Override
	public void unLinkAccount(Long loginId,Long appConfigID) throws Exception{
		// This will be used to unLink the Product Account from IAM Account.
	}
	@Override
	public String getCustomizedDate(Long time){
		// This will return the customized Format of date containing the Account Creation Date
		// The Date should be in Long. The Accepted format is dd MMM yyyy hh:mm:ss a
		Date oAuthDate = new Date(time);
		// SimpleDateFormat is not thread-safe, so a new one is built per call rather than shared;
		// hh with a gives a 12-hour clock, so 0 ms prints the epoch in the JVM's default time
		// zone, such as "01 Jan 1970 12:00:00 AM" in UTC.
		Format format = new SimpleDateFormat("dd MMM yyyy hh:mm:ss a");
		return format.format(oAuthDate);
	}

	@Override
	public boolean isAccountLinked(Long loginId, Long appConfigId){
		// Used to find if the Product Account is linked or not with IAM Applications
		return false;
	}
	@Override
	public String getLinkedAccountUserName(Long loginId, Long appConfigID){
		// Returns the user name of the linked Product Account
		return null;
	}
	@Override
	public boolean isAppAssignedForEntity(Long entityId, Long appConfigId){
		// Validate if the mentioned App is initially assigned to the Entity or not.
		// will return the true or false if App is already assigned or not.
		return false;
	}

	/**
	 * This method will be used to construct SSO URL.
	 * The URI that are placed here are based on Product Access URI . Refer to the method <code>getProductAccessURL</code>
	 * @return JSONObject
	 *
	 */
	@Override
	public JSONObject getSSORediectUrls(){
		//   "ACCESSURI" : It will be the URL through which the product can be accessed internally.
		//   "USERLOGINVALIDATEURL" : Extra details of security URL to validate the user logged in credentials
		//   "SSOLOGINURL":  URL to be used to for SSO Login
		return null;
	}

	@Override
	public JSONObject getUserLoginDetails(Long appConfigID, HttpServletRequest request){
		// To Fetch the User Details after login using SAML for Authentication
		return null;
	}

	@Override
	public void postActionOfSAMLLogin(HttpServletRequest request, JSONObject userLoginDetails){
		// userLoginDetails --> JSONObject
		// PRODUCT ACCOUNT -> Product Account Logged In
		// DIRECTORYID -> Directory linked in the Product Account
		// PRODUCTDATA -> ProductData if any
	}

	@Override
	public void postOAuthLogin(HttpServletRequest request){
		// Post processing after OAuth login
		return;
	}

	@Override
	public JSONArray getAvailableAssignmentModules() {
		// returns the Available Assignment / UnAssignment modules supported by the application
		return new JSONArray();
	}

	@Override
	public APFEntityAssignmentInterface getInstanceForEntity(String selectedEntity) {
		return null;
	}
	@Override
	public boolean isValidOAuthReqUri(String configIdentifier){
		//Validate Request URI for oauth2 support apps
		return false;
	}
	@Override
	public void handlePersistence(String configIdentifier){
		//This method will be used to maintain the persistence
		return;
	}

	@Override
	public void addOAuthCookieSession(Long appConfigId, String oauthRequestId, HttpServletRequest request, HttpServletResponse response){
		//This method will be used to add the OAuth Cookie session in IAM
		return;
	}
	@Override
	public void deleteOAuthCookieSession(HttpServletRequest request, HttpServletResponse response){
		//This method will be used to delete the OAuth Cookie session in IAM
		return;
	}

	@Override
	public boolean isAllowHostDetails(JSONObject appConfigDetails){
		// Returns true when one of the enabled modules of the app config is in the allowed host list
		// Default it will return false
		try{
			// A missing APP_CONFIG_ID key makes getLong throw, and the catch below turns that into
			// false.
			DataObject dataObject = APFAppHandler.getAppConfigEnabledModulesDO(appConfigDetails.getLong("APP_CONFIG_ID"));
			Iterator<Row> rowIterator= dataObject.getRows("APFModules");

			while(rowIterator.hasNext()){
				Row moduleRow = rowIterator.next();
				String moduleName = (String) moduleRow.get("MODULE_NAME");
				// optBoolean returns false for modules absent from ALLOW_HOST_LIST, so only
				// modules explicitly mapped to true allow host details.
				if(APFAppHandler.ALLOW_HOST_LIST.optBoolean(moduleName)){
					return true;
				}
			}
		}catch (Exception e) {
			// Any failure while reading modules is logged and the method falls through to false.
			LOGGER.log(Level.SEVERE, "Error while deleting isAllowHostDetails :: ", e);
		}
		return false;
	}

	@Override
	public JSONObject getUserDetails(Long userId) {
		return null;
	}

	@Override
	public String getMappedUserName(JSONObject userLoginDetails) {
		//To process additional user param like domain to modify the user login name.
		return null;
	}
	@Override
	public Long getCurrentUserId() {
		//Returns 0 if no user or technician is logged in else returns respective user id
		return 0L;

	}
	@Override
	public String getProductHome() {
		//this method returns the product home.
		return null;
	}

	@Override
	public boolean validateCapabilityCheck(Set<String> configuredCapabilityList,boolean isUpdate){
		//validation for capabilities
		return true;
	}
	@Override
	public void handlePostConfigDisable(Long appConfig){
		// This method will be used to handle the any task related to config delete or disable
	}
	@Override
	public boolean isUserLicensed(Long userId) {
		// Options to check is a user is license or not
		return Boolean.FALSE;
	}
	@Override
	public SelectQuery getAppUserAssignmentQuery(SelectQuery appUserAssignmentQuery,String baseTableName,String baseTableCol) {
		return  appUserAssignmentQuery;	// This method is used to modify the actual count query
	}

	@Override
	public JSONObject getOauthUserInfo(Long userId, Long appConfigId, JSONObject requestedAttributes, JSONObject oauthLoginAttributeList) throws Exception {
		JSONObject requestedAttributeValues = new JSONObject();
		JSONObject requestedAttributeMapping = new JSONObject();
		try {
			// Attribute values are fetched through the registered "APF_APPLICATIONS"
			// implementation, not this instance, so a product override of getUserAttributeValues
			// takes effect.
			APFIntegrationInterface apfApplicationsImpl = (APFIntegrationInterface)ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");
			JSONObject credentailResponseAttributeType;

			if(requestedAttributes !=null){
				Set<String> appAttributeTypes = requestedAttributes.keySet();
				Object[] attributeValues;

				// Each key of requestedAttributes is a numeric response attribute type id, and
				// parseLong throws for a non-numeric key; each value maps output claim names to
				// source attribute names.
				for(String appCredentialTypeId :appAttributeTypes){
					//  Generic Code to handle all the attributes
					credentailResponseAttributeType = requestedAttributes.optJSONObject(appCredentialTypeId, new JSONObject());
					ArrayList credentialAttributes = new ArrayList();
					Set<String> accSubKeys = credentailResponseAttributeType.keySet();

					for(String key : accSubKeys){
						credentialAttributes.add(credentailResponseAttributeType.opt(key));
					}
					attributeValues = new Object[credentialAttributes.size()];
					credentialAttributes.toArray(attributeValues);
					// requestedAttributeValues is replaced on every iteration, so the
					// PRIMARY_EMAIL checks below see only the last attribute type processed.
					requestedAttributeValues = apfApplicationsImpl.getUserAttributeValues(userId,attributeValues,Long.parseLong(appCredentialTypeId));
					Iterator accSubKeysItr=credentailResponseAttributeType.keys();

					while(accSubKeysItr.hasNext()) {
						String key = (String)accSubKeysItr.next();
						// A claim is added only when its source attribute was returned, so unknown
						// source names drop the claim silently.
						if(requestedAttributeValues.has(credentailResponseAttributeType.optString(key,null))){
							requestedAttributeMapping.put(key,requestedAttributeValues.get(credentailResponseAttributeType.optString(key,null)));
						}
					}
				}
			}else{
				// With no requested attributes, a fixed uid, email and name claim set is built
				// from the user directory attributes.
				requestedAttributeValues = apfApplicationsImpl.getUserAttributeValues(userId, new String[]{PRIMARY_EMAIL, STATUS, FIRST_NAME},ApplicationConstants.APFAppResponseAttributeType.UD_ATTRIBUTE.getAppAttributeType());
				requestedAttributeMapping.put("uid",userId);
				requestedAttributeMapping.put("email",requestedAttributeValues.optString(PRIMARY_EMAIL));
				requestedAttributeMapping.put("name",requestedAttributeValues.optString(FIRST_NAME));
			}

			// oauthLoginAttributeList must be non-null; a null makes keys() throw, and the catch
			// returns whatever mapping was built so far.
			Iterator accSubKeysItr=oauthLoginAttributeList.keys();
			while(accSubKeysItr.hasNext()) {
				String key = (String)accSubKeysItr.next();
				String attr = oauthLoginAttributeList.optString(key);
				// Any claim named as an OAuth login attribute is overwritten with the primary
				// email when that value was fetched, and kept as is otherwise.
				if(requestedAttributeMapping.has(attr)){
					requestedAttributeMapping.put(attr,requestedAttributeValues.has(PRIMARY_EMAIL) ? requestedAttributeValues.get(PRIMARY_EMAIL) : requestedAttributeMapping.get(attr));
				}
			}
			// sub and preferred_username both take the primary email when it was fetched;
			// otherwise they keep an existing value or are left unset, because put with null
			// removes the key.
			requestedAttributeMapping.put("sub",requestedAttributeValues.has(PRIMARY_EMAIL) ? requestedAttributeValues.get(PRIMARY_EMAIL) : requestedAttributeMapping.get("sub"));
			requestedAttributeMapping.put("preferred_username",requestedAttributeValues.has(PRIMARY_EMAIL) ? requestedAttributeValues.get(PRIMARY_EMAIL) : requestedAttributeMapping.get("preferred_username"));
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while getting userInfo :: ", e);
			// Only the attribute value limit error is rethrown so the caller can report it; all
			// other failures yield a partial mapping.
			if(e.getMessage()!=null && e.getMessage().equals("appfw.iamapps.sso.error.attribute_value_limit_exceeded")){
				throw e;
			}
		}
		return requestedAttributeMapping;
	}
	@Override
	public void preProcessConnectionProps(JSONObject details, String appName){
		// This method will be used to process the additional connection properties
	}

	@Override
	public JSONObject getUserAttributeValues(Long userId, Object[] attributeNameList, Long responseAttributeType) throws Exception {
		Criteria crit = new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL,false);
		// userRow is null for an unknown userId; setSSOAttributesValue then gives empty strings
		// for plain attributes but fails on GROUP.
		Row userRow = DBUtil.getFirstRow("AaaUser", crit);
		return APFOAuthHandler.convertValueForAttributes(setSSOAttributesValue(userRow,attributeNameList));
	}


	@Override
	public List<String> getSupportedEntitiesList() {
		return  new ArrayList<>();
	}

	@Override
	public List<Long> fetchCurrentUserGroupIds(){
		return null;
	}

	@Override
	public void addCredentialRotationJob() {

	}

	@Override
	public JSONObject preDeleteCheck(Long appId) throws Exception{
		// This method will be used to verify if the App Can be deleted and return it to whether the App is valid for deletion or not..
		return new JSONObject();
	}

	@Override
	public void setDefaultAccountLinkingSettings(Long appConfigId) throws Exception {
		//Used for setting product account unlink setting for application

	}

	@Override
	public JSONObject initiateAccessMgmtTask(Long appConfigId, Long templateId, JSONArray templateData, JSONObject selEntities, String managementId) {

		return null;
	}

	@Override
	public Set<Long> getConfiguredAppIds() throws Exception {
		// Returns applications config which are configured by User or default configured apps.
		// This method will return set of app ids. If no app config is present then it will return empty set.
		return Collections.emptySet();
	}

	@Override
	public void updateValidStatusForApp(Long appId) throws Exception {
		// This method will be used to update the Valid Status of Application on verifying provisioning capabilities.
	}

	@Override
	public JSONObject getAttributeProps(Long attributeID) {
		//This method will be used to load the Default Attributes from the Application .
		return null;
	}
	@Override
	public Long getAttributeID(Long appId, String attrName){
		//This method will be used to return the Attribute ID
		return 0L;
	}
	@Override
	public  JSONArray getAMProvisionedApps(){
		//This method will be used to fetch Applications that are already provisioned through Access Management
		return null;
	}

	@Override
	public  JSONObject getApplicationsTemplates(JSONObject request)  throws Exception{
		// This method will be used to fetch the Template details
		return null;
	}

	@Override
	public JSONObject getDirectoryUserAttributes() {
		// This Method will List the Attributes that are required from the User Directory
		return null;
	}
	/**
	 * This method will be used to  initialize the Task Manager for Access Provisioning
	 * */
	@Override
	public JSONObject initiateAccessMgmtTask(JSONObject request) {
		//This method will be used to send request for Bulk Assignment
		return null;
	}
	@Override
	public JSONObject getMappedUserAttrDetails(String logonName, JSONObject attributeList) throws Exception {
		JSONObject requestedAttributeMapping = new JSONObject();
		try{
			JSONObject udAttributeList = attributeList.optJSONObject(ApplicationConstants.APFAppResponseAttributeType.UD_ATTRIBUTE.getAppAttributeType().toString());
			// A missing user directory attribute entry makes udAttributeList null, and the
			// resulting exception is logged and swallowed, returning an empty object.
			Collection<Object> attrCollection = udAttributeList.toMap().values();
			ArrayList<String> udAttrList = attrCollection.stream().map(Object::toString)
					.collect(Collectors.toCollection(ArrayList::new));
			// The logon name is matched against PRIMARY_EMAIL, case-insensitively since the
			// criteria's case-sensitive flag is false.
			Criteria userCrit = new Criteria(Column.getColumn("AaaUser", "PRIMARY_EMAIL"), logonName, QueryConstants.EQUAL,false);
			Row userRow = DBUtil.getFirstRow("AaaUser", userCrit);
			requestedAttributeMapping = setSSOAttributesValue(userRow,udAttrList.toArray());
		}catch(Exception e){
			LOGGER.log(Level.SEVERE, "Error in getMappedUserAttrDetails :: " + e.getMessage(), e);
			if(e.getMessage()!=null && e.getMessage().equals("appfw.iamapps.sso.error.attribute_value_limit_exceeded")){
				throw e;
			}
		}
		return requestedAttributeMapping;
	}

	@Override
	public Long getUniversalDirectoryAppConfigId() throws Exception{
		return 0L;
	}

	@Override
	public String getCurrentUserPrimaryEmail() {
		return "";
	}
	@Override
	public JSONObject getAMURLKeys(Long appConfigId) throws  Exception{
		// This methold will be used to return keys for in which the keys
		// errorPage --> Error page in which the configuration persists
		// subURI --> this key is used to maintain the Error page redirection context path key
		return null;
	}
	@Override
	public JSONObject validateTFAResponse(JSONObject request) throws Exception {
			// This method will be used to validate TFA response
		return null;
	}

	@Override
	public void preActionCheck(Long appClientId, APFAppHandler.APFAppAction apfAppAction) throws Exception{
		//Implement this method if additional condition need to be added to handle before performing app activation and app deactivation
	}

	@Override
	public String generatePassword(JSONObject details) {
		return null;
	}

	@Override
	public Boolean isTechnicianAuthorizedForApp(Long configId, JSONObject request) {
		//return true for Not impose any authorization check for app tile visibility
		return false;
	}

	@Override
	public boolean isUpdateUserAllowedWhileCreateUser() {
		return false;
	}

	@Override
	public boolean isScimAdvConfigSupported(Long appId) {
		return false;
	}

	@Override
	public boolean isSSOLoginRequest(HttpServletRequest request) {
		return false;
	}
	@Override
	public long auditApplicationAccess(HttpServletRequest request, JSONObject auditParams) {
		//This method is used to add audit details when user access application through sso
		return 1;
	}

	@Override
	public String getDefaultValueForKey(String key){
		return null;
	}


	@Override
	public boolean isUserDeleted (long aaaUserId){
		//This method is used to check if the user is deleted
		return false;
	}


	@Override
	public Long getServiceEndpointId (){
		//This method will be used to return the service endpoint id with which the applications will be associated with
		return null;
	}

	@Override
	public boolean preProcessor(JSONObject samlProps, String attributeName, Object attributeValue){
		return false;
	}

	@Override
	public Long getDefaultAttributeIDForSSO(){
		Long attrId = null;
		// Returns the id of the PRIMARY_EMAIL attribute stored in the APFDiscZohoUserDetails
		// table, or null when no such attribute row exists.
		Criteria criteria = new Criteria(Column.getColumn("APFAttributes", "ATTRIBUTE_NAME"), "PRIMARY_EMAIL", QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("APFAttributes", "ATTRIBUTE_TABLE_NAME"), "APFDiscZohoUserDetails", QueryConstants.EQUAL));
		Row apfAttributesRow =  DBUtil.getFirstRow("APFAttributes",criteria);
		if(apfAttributesRow != null){
			attrId = (Long) apfAttributesRow.get("ATTRIBUTE_ID");
		}
		return attrId;
	}

	@Override
	public  Object getOrgPreferenceForSSOKey(String key) throws Exception {
		return null;
	}

	@Override
	public Object getGroupList(Long userId) throws Exception {
		JSONArray jsonArray = new JSONArray();
		// Group ids include both static and dynamic groups of the user.
		List<Long> groupIdList = getAllStaticAndDynamicUserGroupsByReflection(userId, Arrays.asList(ApplicationConstants.APFEntityType.USER.getEntityTypeName()));
		Object ssoKeyValue = getOrgPreferenceForSSOKey("MAX_LIMIT_SSO_ATTRIBUTE");
		// An organisation preference MAX_LIMIT_SSO_ATTRIBUTE overrides the default cap and must
		// parse as a long.
		long maxLimitForSSOMultiAttributeValue = ssoKeyValue != null ? Long.parseLong(ssoKeyValue.toString()) : APFConstants.MAX_LIMIT_FOR_SSO_RESPONSE_ATTRIBUTE_VALUE;
		// Exceeding the cap throws a message key that getOauthUserInfo and
		// getMappedUserAttrDetails rethrow instead of swallowing.
		if(groupIdList.size() > maxLimitForSSOMultiAttributeValue){
			throw  new Exception("appfw.iamapps.sso.error.attribute_value_limit_exceeded");
		}
		// The IN criteria takes the group ids as an array, so no ids means no group names are
		// added to the result.
		Criteria criteria = new Criteria(Column.getColumn("APFGroups", "GROUP_ID"), groupIdList.toArray(), QueryConstants.IN);
		Iterator<Row> itr = DBUtil.getRows("APFGroups", criteria);
		while (itr != null && itr.hasNext()) {
			Row groupRow = itr.next();
			jsonArray.put(groupRow.get("GROUP_NAME").toString());
		}
		return jsonArray;
	}

	@Override
	public JSONObject setSSOAttributesValue(Row userRow, Object[] attributeList) throws Exception{
		JSONObject response = new JSONObject();
		APFIntegrationInterface apfApplicationsImpl = (APFIntegrationInterface)ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");

		// Each attribute name is treated as a column of the user row, except GROUP, which is
		// resolved into a list of group names.
		for(Object attribute : attributeList){
			switch (attribute.toString()){
				case "GROUP":
					// GROUP needs a non-null userRow; otherwise the USER_ID lookup throws
					// NullPointerException.
					JSONArray groupList = (JSONArray)apfApplicationsImpl.getGroupList((Long) userRow.get("USER_ID"));
					// The true flag marks a multi-valued attribute, while plain columns use false.
					response.put(attribute.toString(), new APFAppResponseAttribute(groupList,true));
					break;
				// Missing rows or null columns give an empty string, so every requested attribute
				// always appears in the response.
				default: response.put(attribute.toString(), new APFAppResponseAttribute(userRow !=null && userRow.get(attribute.toString()) != null ? userRow.get(attribute.toString()).toString() : "",false));
					break;
			}
		}
		return response;
	}

	// Invokes APFGroupHandler.getAllStaticAndDynamicUserGroups via reflection
	private List<Long> getAllStaticAndDynamicUserGroupsByReflection(Long userId, List<String> entityNames) throws Exception{
		try{
			Class<?> klass = Class.forName("com.calvodex.wsmfw.apf.groups.server.APFGroupHandler");
			Method method = klass.getMethod("getAllStaticAndDynamicUserGroups", Long.class, List.class);
			// A null target works because the reflected method is invoked as a static method.
			return (List<Long>)method.invoke(null, userId, entityNames);
		}catch (Exception e){
			LOGGER.log(Level.SEVERE, "Exception while invoking APFGroupHandler.getAllStaticAndDynamicUserGroups via reflection", e);
			throw e;
		}
	}

}
