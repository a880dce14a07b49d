/*
 * Static helpers for managing technician accounts. Most methods build persistence SelectQuery
 * objects over the login, account, role and technician-product-delegation tables and return the
 * DataObject, a count or values read from it. Several answers are cached in static fields: the
 * default admin user id, filled once at class load; per-product delegation settings; the ids known
 * to be admins; and each user's delegated products. Each cache is filled lazily and stays until it
 * is explicitly cleared. Policy questions such as the default role, limits, password rules and
 * whether to hide undelegated components are passed to the implementation that ObjectFactory
 * returns for "CENTRALISED_TECHNICIAN_IMPL".
 */
package com.calvodex.ads.fw.onpremise.delegation.util;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.PAM;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.ads.fw.onpremise.delegation.CentralisedTechnicianGroupHandler;
import com.calvodex.ads.fw.onpremise.delegation.CentralisedTechnicianHandler;
import com.calvodex.ads.fw.onpremise.delegation.CentralisedTechnicianInterface;
import com.calvodex.ads.fw.onpremise.delegation.TechnicianHandler;
import com.calvodex.ads.fw.onpremise.delegation.TechnicianProperties;
import com.calvodex.ads.fw.personalize.PersonalizeHandler;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.FeatureUtil;
import com.calvodex.ads.fw.util.ProductDataProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.IntStream;

import javax.security.auth.login.LoginException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TechnicianUtil {

	/**
	 * Every class logging under the "ADSLogger" name shares this logger.
	 */
	private static Logger out = Logger.getLogger("ADSLogger");

	/**
	 * Written only by the static initializer below. It is a primitive, so it stays 0 when that
	 * lookup fails, and getDefaultAdminuserId then returns 0.
	 */
	private static long adminUserID;
	/**
	 * Filled lazily by getAdminUserRoleId. It stays null until a lookup succeeds, so a failed
	 * lookup is tried again on the next call.
	 */
	private static Long adminUserRoleID;

	// User IDs of the default accounts
	private static Set<Long> defaultUserIds = new HashSet<>();

	// Product specific delegation details, keyed by product ID
	private static HashMap<Long, HashMap> productDelegationDetailsMap = null;

	// Cache of user IDs known to be admins
	private static HashSet<Long> adminUserIds = new HashSet<>();

	// It helps to get the delegated products of an user
	private static HashMap<Long, ArrayList<Long>> userDelegatedDetails = new HashMap<>();

	static {
		// Runs once at class load: it takes the default admin name from the product's default
		// accounts and reads the USER_ID of that login in the application domain. Any exception is
		// only logged, so the class still loads and adminUserID keeps its default of 0.
		try {
			Criteria defaultAdminCriteria = DBUtil.andCriteria(new Criteria(Column.getColumn("AaaLogin", "NAME"), getAdminUserName(), QueryConstants.EQUAL), new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), CommonUtil.getApplicationDomainName(), QueryConstants.EQUAL));
			DataObject dataObject = CommonUtil.getPersistence().get("AaaLogin", defaultAdminCriteria);
			adminUserID = (Long) dataObject.getFirstRow("AaaLogin").get("USER_ID");
		} catch (Exception e) {
			out.log(Level.SEVERE, "Exception in setting default admin id", e);
		}
	}

	/**
	 * Gives a base query with joins but no criteria and no select columns; callers add both.
	 * AaaLogin and AaaAccOwnerProfile are inner joined, so a user with no login, or with an
	 * account that has no owner profile row, drops out. The other tables are left joined, so a
	 * user without contact info or roles is still returned.
	 */
	public static SelectQuery getTechnicianSelectQuery() {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AaaUser"));
		selectQuery.addJoin(new Join("AaaUser", "AaaLogin", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
		selectQuery.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("AaaAccount", "AaaAuthorizedRole", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("AaaAccount", "AaaAccOwnerProfile", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.INNER_JOIN));
		selectQuery.addJoin(new Join("AaaUser", "AaaUserContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("AaaUser", "ADSTechnicianDelegatedRoles", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("ADSTechnicianDelegatedRoles", "ADSRoles", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.LEFT_JOIN));
		return selectQuery;
	}

	/**
	 * Passes a null product, which leaves out the product filter, so every technician-product row
	 * of the login is fetched.
	 */
	public static DataObject getCentralisedTechnicianDO(String userName, String domainName) throws DataAccessException {
		return getCentralisedTechnicianDO(userName, domainName, null);
	}


	public static DataObject getCentralisedTechnicianDO(String userName, String domainName, Long productID) throws DataAccessException {

		Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), userName, QueryConstants.EQUAL, false);
		criteria = DBUtil.andCriteria(criteria, new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL));

		// ADSTechnicianVsProducts is left joined, but filtering on its PRODUCT_ID removes the null
		// rows. With a productID, a login that has no technician row for that product therefore
		// gives an empty DataObject.
		if (productID != null) {
			criteria = DBUtil.andCriteria(criteria, new Criteria(Column.getColumn("ADSTechnicianVsProducts", "PRODUCT_ID"), productID, QueryConstants.EQUAL));
		}

		SelectQuery selectQuery = getTechnicianSelectQuery();
		// These joins extend the base query from the technician-product row to its component
		// roles, its delegations, the component roles of those delegations, and the delegation
		// types.
		selectQuery.addJoin(new Join("AaaUser", "AaaUserStatus", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("AaaLogin", "ADSTechnicianVsProducts", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("ADSTechnicianVsProducts", "ADSTechnicianVsComponentRoles", new String[]{"TECHNICIAN_ID"}, new String[]{"TECHNICIAN_ID"}, Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("ADSTechnicianVsProducts", "ADSTechnicianVsDelegations", new String[]{"TECHNICIAN_ID"}, new String[]{"TECHNICIAN_ID"}, Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("ADSTechnicianVsDelegations", "ADSTechnicianDelegationsVsComponentRoles", new String[]{"TECHNICIAN_VS_DELEGATION_ID"}, new String[]{"TECHNICIAN_VS_DELEGATION_ID"}, Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("ADSTechnicianVsComponentRoles", "ADSComponentRoles", new String[]{"COMPONENT_ROLE_ID"}, new String[]{"COMPONENT_ROLE_ID"}, Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("ADSComponentRoles", "ADSComponentRolesVsProducts", new String[]{"COMPONENT_ROLE_ID"}, new String[]{"COMPONENT_ROLE_ID"}, Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("ADSTechnicianVsDelegations", "ADSTechnicianDelegations", new String[]{"DELEGATION_ID"}, new String[]{"DELEGATION_ID"}, Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("ADSTechnicianDelegations", "ADSDelegationTypes", new String[]{"DELEGATION_TYPE_ID"}, new String[]{"DELEGATION_TYPE_ID"}, Join.LEFT_JOIN));
		selectQuery.setCriteria(criteria);
		// Selecting "*" on a null table takes the columns of every joined table, so the DataObject
		// holds rows for each table in the chain.
		selectQuery.addSelectColumn(Column.getColumn(null, "*"));
		return CommonUtil.getPersistence().get(selectQuery);
	}


	/**
	 * Uses the same login match as getCentralisedTechnicianDO but only the base joins, with no
	 * product, delegation or status tables.
	 */
	public static DataObject getTechnicianDO(String userName, String domainName) throws DataAccessException {

		Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), userName, QueryConstants.EQUAL, false);
		criteria = DBUtil.andCriteria(criteria, new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL));

		SelectQuery selectQuery = getTechnicianSelectQuery();
		selectQuery.setCriteria(criteria);
		selectQuery.addSelectColumn(Column.getColumn(null, "*"));
		return CommonUtil.getPersistence().get(selectQuery);
	}

	/**
	 * Rebuilds the cache from scratch, with one map per ADSProductDelegationDetails row keyed by
	 * PRODUCT_ID. A null admin role name is stored as "", so getAllDelegationRoleName never reads
	 * null from the cache. If the table is empty, the map stays empty and the callers below reload
	 * it on every call.
	 */
	public static void initProductDelegationDetails() throws DataAccessException {
		productDelegationDetailsMap = new HashMap<Long, HashMap>();

		DataObject dataObject = CommonUtil.getPersistence().get("ADSProductDelegationDetails", (Criteria) null);
		for (Iterator iterator = dataObject.getRows("ADSProductDelegationDetails"); iterator.hasNext(); ) {
			Row row = (Row) iterator.next();

			Long productID = (Long) row.get("PRODUCT_ID");
			HashMap delegationDetails = new HashMap();
			delegationDetails.put("AD_AUTHENTICATION", row.get("IS_AD_AUTHENTICATION_AVAILABLE"));
			delegationDetails.put("PRODUCT_AUTHENTICATION", row.get("IS_PRODUCT_AUTHENTICATION_AVAILABLE"));
			delegationDetails.put("IS_MULTI_ROLE_SELECTION", row.get("IS_MULTI_ROLE_SELECTION"));
			delegationDetails.put("SELECT_ALL_DELEGATION_AVAILABLE", row.get("SELECT_ALL_DELEGATION_AVAILABLE"));
			String allDomainRoleName = (String) row.get("ADMIN_ROLE_FOR_ALL_DELEGATION");
			delegationDetails.put("ADMIN_ROLE_FOR_ALL_DELEGATION", allDomainRoleName == null ? "" : allDomainRoleName);
			delegationDetails.put("DELEGATION_TYPE", row.get("DELEGATION_TYPE"));

			productDelegationDetailsMap.put(productID, delegationDetails);
		}
	}

	/**
	 * Fills the cache on first use, or again whenever it is empty. The object is built from the
	 * cached map with PRODUCT_ID added; for a product with no cached entry, org.json treats the
	 * null map as empty, so the result holds only PRODUCT_ID.
	 */
	public static JSONObject getProductDelegationDetails(Long productId) throws JSONException, DataAccessException {

		if (productDelegationDetailsMap == null || productDelegationDetailsMap.size() == 0) {
			initProductDelegationDetails();
		}

		JSONObject productDelegationDetails = new JSONObject(productDelegationDetailsMap.get(productId));
		productDelegationDetails.put("PRODUCT_ID", productId);
		return productDelegationDetails;
	}


	/**
	 * Lists the products whose cached PRODUCT_AUTHENTICATION flag is true. The list follows
	 * HashMap key order, not product id order.
	 */
	public static ArrayList<Long> getProductAuthenticationAvailableProducts() throws DataAccessException {
		ArrayList<Long> supportedProductsList = new ArrayList<>();
		if (productDelegationDetailsMap == null || productDelegationDetailsMap.size() == 0) {
			initProductDelegationDetails();
		}
		for (Iterator<Long> delegationIterator = productDelegationDetailsMap.keySet().iterator(); delegationIterator.hasNext(); ) {
			Long productId = delegationIterator.next();
			JSONObject productDelegationDetails = new JSONObject(productDelegationDetailsMap.get(productId));
			if (productDelegationDetails.getBoolean("PRODUCT_AUTHENTICATION")) {
				supportedProductsList.add(productId);
			}
		}
		return supportedProductsList;
	}

	/**
	 * A module counts as a delegation sync module only when the product resolved from the tag name
	 * has an entry in TechnicianHandler's sync details and that entry has the module name as a
	 * key. Any exception is logged and gives false.
	 */
	public static boolean isTechnicianDelegationSyncModule(String publisherProductTagName, String moduleName) {
		boolean isTechnicianDelegationSyncModule = false;
		try {
			Long productId = CommonUtil.getProductIdByTagName(publisherProductTagName);
			HashMap productSyncDetails = (HashMap) TechnicianHandler.getDelegationSyncModuleDetails().get(productId);
			if (productSyncDetails != null && productSyncDetails.containsKey(moduleName)) {
				isTechnicianDelegationSyncModule = true;
			}
		} catch (Exception e) {
			out.log(Level.INFO, "Exception in checking technician sync module");
		}
		return isTechnicianDelegationSyncModule;
	}

	/**
	 * Expects response "ROWS" to hold a raw map from user name to a map of product name to error
	 * text. That map is replaced by a JSONArray with one row per product error, and each product
	 * name is added to productNamesInError.
	 */
	public static void formatClientErrorResponse(JSONObject response, Set<String> productNamesInError) throws JSONException {
		HashMap<String, HashMap<String, String>> errorStatusMap = (HashMap) response.get("ROWS");
		JSONArray rows = new JSONArray();
		response.put("ROWS", rows);

		// Named users come first; the null-name entry is skipped here and handled after this loop,
		// so its rows always come last.
		for (String userName : errorStatusMap.keySet()) {
			if (userName == null) {
				continue;
			}
			HashMap<String, String> productErrorMap = errorStatusMap.get(userName);
			int count = 1;
			JSONArray firstCell = new JSONArray();
			for (String productName : productErrorMap.keySet()) {
				// The first row of a user reuses firstCell. On that row, unless HDT014 is set, a
				// name cell is put first; it ends up holding ROW equal to the user's number of
				// products. Example: user u with products A and B gives
				// [{NAME:u,ROW:2},{NAME:A},{NAME:errA}] and [{NAME:B},{NAME:errB}].
				JSONArray cells = firstCell.length() == 0 ? firstCell : new JSONArray();
				rows.put(new JSONObject().put("CELLS", cells));
				if (count == 1) {
					if (!response.optBoolean("HDT014")) {
						JSONObject jsonObject = new JSONObject();
						jsonObject.put("NAME", userName == null ? "-" : userName);
						cells.put(jsonObject);
					}
				}

				if (!response.optBoolean("HDT014")) {
					// Rewritten on every product, so after the loop ROW equals the number of rows
					// this user spans. With HDT014 set there is no name cell, so this step is
					// skipped.
					firstCell.optJSONObject(0, new JSONObject()).put("ROW", count++);
				}

				JSONObject jsonObject = new JSONObject();
				jsonObject.put("NAME", productName);
				cells.put(jsonObject);

				jsonObject = new JSONObject();
				jsonObject.put("NAME", productErrorMap.get(productName));
				cells.put(jsonObject);
				productNamesInError.add(productName);
			}
		}

		// Errors not tied to a user are grouped under the placeholder name "-". HDT014 is not
		// checked here, so the name cell always exists and getJSONObject(0) can be used.
		if (errorStatusMap.containsKey(null)) {
			HashMap<String, String> productErrorMap = errorStatusMap.get(null);
			int count = 1;
			JSONArray firstCell = new JSONArray();
			for (String productName : productErrorMap.keySet()) {
				JSONArray cells = firstCell.length() == 0 ? firstCell : new JSONArray();
				rows.put(new JSONObject().put("CELLS", cells));
				if (count == 1) {
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("NAME", "-");
					cells.put(jsonObject);
				}
				firstCell.getJSONObject(0).put("ROW", count++);

				JSONObject jsonObject = new JSONObject();
				jsonObject.put("NAME", productName);
				cells.put(jsonObject);

				jsonObject = new JSONObject();
				jsonObject.put("NAME", productErrorMap.get(productName));
				cells.put(jsonObject);
				productNamesInError.add(productName);
			}
		}
	}



	/**
	 * Looks up the registered implementation on every call; the other one-line methods that cast
	 * the same key work the same way.
	 */
	public static Long getDefaultRoleId() throws Exception {
		return ((CentralisedTechnicianInterface) ObjectFactory.getInstance().getImpl("CENTRALISED_TECHNICIAN_IMPL")).getDefaultRoleId();
	}


	public static boolean canSyncTechnician(String userName, String domainName, JSONObject delegationDetails, JSONArray roleDetails, Long productId) throws Exception {
		return ((CentralisedTechnicianInterface) ObjectFactory.getInstance().getImpl("CENTRALISED_TECHNICIAN_IMPL")).canSyncTechnician(userName, domainName, delegationDetails, roleDetails, productId);
	}

	public static int getTechnicianAddLimit() throws Exception {
		return ((CentralisedTechnicianInterface) ObjectFactory.getInstance().getImpl("CENTRALISED_TECHNICIAN_IMPL")).getTechnicianAddLimit();
	}

	/**
	 * Every join is a left join, so the user row comes back even with no login, account or
	 * technician rows. IS_ADS_ROLES_ENABLED decides which role table is joined:
	 * ADSTechnicianDelegatedRoles or AaaAuthorizedRole. Callers must read the table that matches
	 * the current setting.
	 */
	public static DataObject getTechnicianDataObject(long userid) throws DataAccessException {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AaaUser"));
		selectQuery.addJoin(new Join("AaaUser", "AaaLogin", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("AaaUser", "AaaUserContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.LEFT_JOIN));

		if (CommonUtil.getProductParamBooleanValue(CommonUtil.getProductId(), "IS_ADS_ROLES_ENABLED")) {
			selectQuery.addJoin(new Join("AaaUser", "ADSTechnicianDelegatedRoles", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
		} else {
			selectQuery.addJoin(new Join("AaaAccount", "AaaAuthorizedRole", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.LEFT_JOIN));
		}

		selectQuery.addJoin(new Join("AaaLogin", "ADSTechnicianVsProducts", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("ADSTechnicianVsProducts", "ADSTechnicianVsDelegations", new String[]{"TECHNICIAN_ID"}, new String[]{"TECHNICIAN_ID"}, Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("ADSTechnicianVsDelegations", "ADSTechnicianDelegationsVsComponentRoles", new String[]{"TECHNICIAN_VS_DELEGATION_ID"}, new String[]{"TECHNICIAN_VS_DELEGATION_ID"}, Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("ADSTechnicianVsProducts", "ADSTechnicianVsComponentRoles", new String[]{"TECHNICIAN_ID"}, new String[]{"TECHNICIAN_ID"}, Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("ADSTechnicianVsDelegations", "ADSTechnicianDelegationVsProducts", new String[]{"DELEGATION_ID"}, new String[]{"DELEGATION_ID"}, Join.LEFT_JOIN));

		selectQuery.setCriteria(new Criteria(Column.getColumn("AaaUser", "USER_ID"), userid, QueryConstants.EQUAL));
		selectQuery.addSelectColumn(Column.getColumn(null, "*"));
		return CommonUtil.getPersistence().get(selectQuery);
	}

	/**
	 * Uses the same role-table switch as getTechnicianDataObject, but for several users at once
	 * through an IN criteria on USER_ID.
	 */
	public static DataObject getTechniciansRoleDO(Long[] userIdList) throws DataAccessException {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AaaUser"));
		selectQuery.addJoin(new Join("AaaUser", "AaaLogin", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.LEFT_JOIN));

		if (CommonUtil.getProductParamBooleanValue(CommonUtil.getProductId(), "IS_ADS_ROLES_ENABLED")) {
			selectQuery.addJoin(new Join("AaaUser", "ADSTechnicianDelegatedRoles", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
		} else {
			selectQuery.addJoin(new Join("AaaAccount", "AaaAuthorizedRole", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.LEFT_JOIN));
		}
		selectQuery.setCriteria(new Criteria(Column.getColumn("AaaUser", "USER_ID"), userIdList, QueryConstants.IN));
		selectQuery.addSelectColumn(Column.getColumn(null, "*"));
		return CommonUtil.getPersistence().get(selectQuery);
	}

	/**
	 * Maps each known code to a resource-bundle message. The caller's own text is returned only
	 * for HDT014, which falls back to a bundle message when the text is null, and for HDT007 when
	 * the text is non-null. HDT007 with null text, and any unlisted code, give the generic
	 * unknown-error message.
	 */
	public static String getErrorMessage(String errorCode, String errorMessage, ADSResourceBundle rb) {
		if (errorCode.equals("HDT001")) {
			return rb.getString("ads.centralised_technician.error.duplicate_user");
		} else if (errorCode.equals("HDT005")) {
			return rb.getString("ads.centralised_technician.error.domain_unavailable");
		} else if (errorCode.equals("HDTOO2") || errorCode.equals("HDT002") || errorCode.equals("00000008") || errorCode.equals("00000009") || errorCode.equals("00000004") || errorCode.equals("00000013")) {
			return rb.getString("ads.centralised_technician.error.user_unauthorized");
		} else if (errorCode.equals("HDT006")) {
			return rb.getString("ads.centralised_technician.error.license_exeeded");
		} else if (errorCode.equals("HDT008")) {
			return rb.getString("ads.centralised_technician.error.user_not_discovered");
		} else if (errorCode.equals("HDT009")) {
			return rb.getString("ads.centralised_technician.error.tenant_disabled");
		} else if (errorCode.equals("HDT010")) {
			return rb.getString("ads.centralised_technician.error.role_not_available");
		} else if (errorCode.equals("HDT011")) {
			return rb.getString("ads.restapi.error.reports.no_user_found_description");
		} else if (errorCode.equals("HDT014")) {
			return errorMessage != null ? errorMessage : rb.getString("ads.restapi.error.password_policy_failed");
		} else if (errorCode.equals("HDT007") && errorMessage != null) {
			return errorMessage;
		}
		return rb.getString("ads.centralised_technician.error.unknown_error");
	}

	/**
	 * Autoboxes the value cached at class load, so the result is 0 and never null when that lookup
	 * failed.
	 */
	public static Long getDefaultAdminuserId() {
		return adminUserID;
	}

	/**
	 * Checks run in order: first the default admin (only when the implementation forbids disabling
	 * it), then the current user. The first check that fails writes its STATUS_CODE, 9001 or 9004,
	 * into responseObj. An exception returns false without setting any status.
	 */
	public static boolean isActionAllowed(Long[] technicianIDs, JSONObject responseObj) {
		try {
			if (!((CentralisedTechnicianInterface) ObjectFactory.getInstance().getImpl("CENTRALISED_TECHNICIAN_IMPL")).isDefaultAdminDisableAllowed()) {
				if (PersonalizeHandler.isDefaultAdmin(technicianIDs)) {
					responseObj.put("STATUS_CODE", 9001);
					return false;
				}
			}

			Long currentuserId = UserHandler.getUserId();
			for (int i = 0; i < technicianIDs.length; i++) {
				if (technicianIDs[i].equals(currentuserId)) {
					responseObj.put("STATUS_CODE", 9004);
					return false;
				}
			}
			return true;
		} catch (Exception e) {
			out.log(Level.SEVERE, "Exception occurs while checking isActionAllowed", e);
			return false;
		}
	}

	/**
	 * Starts from a null criteria and folds each technician's domain and name into it with
	 * DBUtil.andCriteria. The result is true when AaaLogin has at least one matching row.
	 */
	public static boolean isTechnicianExists(TechnicianProperties technicianProperties) {
		Criteria criteria = null;

		for (TechnicianProperties.IndividualTechnicianProperties technician : technicianProperties.getTechnicianDetails()) {
			criteria = DBUtil.andCriteria(criteria, new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), technician.getDomainName(), QueryConstants.EQUAL)
					, new Criteria(Column.getColumn("AaaLogin", "NAME"), technician.getTechnicianName(), QueryConstants.EQUAL, false)
			);
		}

		long count = DBUtil.getCount("AaaLogin", criteria);
		return count > 0;
	}

	public static boolean isTechnicianExists(JSONArray userDetails) throws Exception {
		Criteria criteria = null;
		for (int i = 0; i < userDetails.length(); i++) {
			JSONObject userObject = userDetails.optJSONObject(i);
			String domainName = userObject.optString("domainName");

			// "PRODUCT_AUTHENTICATION" is the marker the JSON uses for local accounts; it is
			// swapped for the application domain name before the query.
			if (domainName.equals("PRODUCT_AUTHENTICATION")) domainName = CommonUtil.getApplicationDomainName();
			JSONArray userList = userObject.optJSONArray("userList");
			criteria = DBUtil.andCriteria(criteria, new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL)
					, new Criteria(Column.getColumn("AaaLogin", "NAME"), JSONUtil.getStringArray(userList), QueryConstants.IN, false)
			);
		}
		long count = DBUtil.getCount("AaaLogin", criteria);
		return count > 0;
	}

	/**
	 * Defaults to false when the product's cached details have no such flag.
	 */
	public static boolean isSelectAllDelegationTypeProduct(Long productId) throws DataAccessException {
		JSONObject productDetails = getProductDelegationDetails(productId);
		return productDetails.optBoolean("SELECT_ALL_DELEGATION_AVAILABLE", false);
	}

	/**
	 * Gives "" rather than null when no role is configured, because initProductDelegationDetails
	 * stores "" for a null column and optString defaults to "".
	 */
	public static String getAllDelegationRoleName(Long productId) throws DataAccessException {
		JSONObject productDetails = getProductDelegationDetails(productId);
		return productDetails.optString("ADMIN_ROLE_FOR_ALL_DELEGATION");
	}

	/**
	 * Converts the application domain to the "PRODUCT_AUTHENTICATION" marker, the reverse of the
	 * mapping in isTechnicianExists, then adds the login to the matching domain entry of both
	 * arrays, creating the entry when it is missing. Only userDetails skips a name it already
	 * holds; a second call with the same login adds it to productUserDetails again.
	 */
	public static void updateUserDetailsObjects(String loginName, String domainName, JSONArray userDetails, JSONArray productUserDetails) {
		if (domainName.equals(CommonUtil.getApplicationDomainName()))
			domainName = "PRODUCT_AUTHENTICATION";
		JSONObject domainData = JSONUtil.getJSONObject(userDetails, "domainName", domainName);
		if(domainData != null) {
			if (!JSONUtil.hasObject(domainData.getJSONArray("userList"), loginName)) {
				domainData.getJSONArray("userList").put(loginName);
			}
		} else {
			domainData = new JSONObject();
			domainData.put("domainName", domainName);
			domainData.put("userList",new JSONArray().put(loginName));
			userDetails.put(domainData);
		}

		domainData = JSONUtil.getJSONObject(productUserDetails, "domainName", domainName);
		if (domainData != null) {
			domainData.getJSONArray("userList").put(loginName);
		} else {
			domainData = new JSONObject();
			domainData.put("domainName", domainName);
			domainData.put("userList",new JSONArray().put(loginName));
			productUserDetails.put(domainData);
		}
	}


	/**
	 * If several default accounts are flagged IS_DEFAULT_ADMIN, the last one wins; null when none
	 * is flagged. The static initializer calls this at class load.
	 */
	public static String getAdminUserName() throws Exception {
		String adminUserName = null;
		ProductDataProvider dataProvider = ADSObjectBuilder.getInstance().getProductDataProviderImpl();
		JSONArray defaultAcountsArray = dataProvider.getAllDefaultAccounts();
		for (int i = 0; i < defaultAcountsArray.length(); i++) {
			JSONObject defaultAccountsObject = defaultAcountsArray.getJSONObject(i);
			if (defaultAccountsObject.optBoolean("IS_DEFAULT_ADMIN")) {
				adminUserName = defaultAccountsObject.getString("USER_NAME");
			}
		}
		return adminUserName;
	}

	/**
	 * Only positive answers are cached, so a non-admin is checked through UserHandler on every
	 * call. Until removeAdminUserIdFromList evicts it, a cached id stays an admin even if its role
	 * changes.
	 */
	public static boolean isAdmin(Long userId) throws Exception {
		if (adminUserIds.contains(userId)) {
			return true;
		}
		boolean isAdmin = UserHandler.isAdmin(userId);
		if (isAdmin) {
			adminUserIds.add(userId);
		}
		return isAdmin;
	}

	/**
	 * Removal matches by equals, so ids must be passed as Long values to match the cached Long
	 * entries.
	 */
	public static void removeAdminUserIdFromList(Object... userId) {
		adminUserIds.removeAll(Arrays.asList(userId));
	}

	public static Long getADSRoleId(String roleName) throws DataAccessException {
		return (Long) AuthDBUtil.getObject("ADSRoles", "ROLE_ID", "ROLE_NAME", roleName);
	}


	/**
	 * When ADS roles are enabled, the admin role is the role named in the
	 * ADMIN_ROLE_FOR_ALL_DELEGATION column of the current product's row; otherwise it is the
	 * framework role "Admin". A missing row or an exception leaves the cache null, so the next
	 * call tries again.
	 */
	public static Long getAdminUserRoleId() {
		if (adminUserRoleID == null) {
			try {
				if (CommonUtil.getProductParamBooleanValue(CommonUtil.getProductId(), "IS_ADS_ROLES_ENABLED")) {
					Row row = DBUtil.getFirstRow("ADSProductDelegationDetails", new Criteria(Column.getColumn("ADSProductDelegationDetails", "PRODUCT_ID"), CommonUtil.getProductId(), QueryConstants.EQUAL));
					if (row != null) {
						adminUserRoleID = getADSRoleId((String) row.get("ADMIN_ROLE_FOR_ALL_DELEGATION"));
					}
				} else {
					adminUserRoleID = AuthUtil.getRoleId("Admin");
				}
			} catch (Exception e) {
				out.log(Level.SEVERE, "Exception in setting adminUserRoleID", e);
			}

			return adminUserRoleID;
		} else {
			return adminUserRoleID;
		}
	}

	/**
	 * A null id gives false without a query. Otherwise the result is true only when an
	 * AaaUserStatus row for the user has STATUS "ACTIVE".
	 */
	public static boolean isUserActive(Long userId) throws DataAccessException {

		if (userId != null) {
			Criteria criteria = new Criteria(Column.getColumn("AaaUserStatus", "USER_ID"), userId, QueryConstants.EQUAL);
			criteria = criteria.and(Column.getColumn("AaaUserStatus", "STATUS"), "ACTIVE", QueryConstants.EQUAL);

			DataObject dataObject = CommonUtil.getPersistence().get("AaaUserStatus", criteria);
			return !dataObject.isEmpty() ? true : false;
		}
		return false;

	}



	/**
	 * Logs out every active session of the given users. A session that fails to log out is logged
	 * and the rest continue; if the session lookup itself fails, no session is touched.
	 */
	public static void inValidateAllActiveSessions(Long... userId) {
		try {
			List<Long> sessionIdList = getActiveSessionIds(userId);
			for (Long sessionId : sessionIdList) {
				try {
					PAM.logout(sessionId);
				} catch (LoginException e) {
					out.log(Level.INFO, "Exception occurred while invalidating technician session {0} ,Exception {1}", new Object[]{sessionId, e.getMessage()});
				}
			}
		} catch (DataAccessException e) {
			out.log(Level.INFO, "Unable to retrieve active sessions. Exception:-", e);
		}
	}

	/**
	 * All joins are inner joins and only AaaAccSession columns are selected. Users without an
	 * account or an active session therefore add nothing, and the list can be empty.
	 */
	private static List<Long> getActiveSessionIds(Long[] userId) throws DataAccessException {
		List<Long> sessionIdList = new ArrayList<Long>();
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AaaUser"));
		selectQuery.addJoin(new Join("AaaUser", "AaaLogin", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
		selectQuery.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
		selectQuery.addJoin(new Join("AaaAccount", "AaaAccSession", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.INNER_JOIN));
		selectQuery.addSelectColumn(Column.getColumn("AaaAccSession", "*"));
		selectQuery.setCriteria(new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.IN).and(new Criteria(Column.getColumn("AaaAccSession", "STATUS"), "ACTIVE", QueryConstants.EQUAL)));
		DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
		Row row;
		for (Iterator rows = dataObject.getRows("AaaAccSession"); rows.hasNext(); ) {
			row = (Row) rows.next();
			sessionIdList.add((Long) row.get("SESSION_ID"));
		}
		return sessionIdList;
	}

	/**
	 * Matches the role name only among roles linked to the product; if several rows match, the
	 * first row's id is returned.
	 */
	public static Long getComponentRoleID(Long productId, String roleName) throws DataAccessException {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSComponentRoles"));
		selectQuery.addJoin(new Join("ADSComponentRoles", "ADSComponentRolesVsProducts", new String[]{"COMPONENT_ROLE_ID"}, new String[]{"COMPONENT_ROLE_ID"}, Join.LEFT_JOIN));
		Criteria criteria = new Criteria(new Column("ADSComponentRoles", "COMPONENT_ROLE_NAME"), roleName, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(new Column("ADSComponentRolesVsProducts", "PRODUCT_ID"), productId, QueryConstants.EQUAL));
		selectQuery.setCriteria(criteria);
		selectQuery.addSelectColumn(new Column("ADSComponentRoles", "*"));
		DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
		Row roleRow = dataObject.getFirstRow("ADSComponentRoles");
		return (Long) roleRow.get("COMPONENT_ROLE_ID");
	}

	public static JSONArray getTechnicianIDs(JSONArray userDetails) {
		JSONArray technicianList = new JSONArray();
		for (int i = 0; i < userDetails.length(); i++) {
			JSONArray userList = userDetails.getJSONObject(i).getJSONArray("userList");
			String domainName = userDetails.getJSONObject(i).getString("domainName");
			// The domain name from the JSON is normalised by CommonUtil.getDomainName before the
			// user id lookup.
			domainName = CommonUtil.getDomainName(domainName, null, null);

			for (int j = 0; j < userList.length(); j++) {
				try {
					// Ids are appended in input order, skipping any that fail. The result can be
					// shorter than the number of names, and its positions need not match the
					// input.
					technicianList.put(AuthUtil.getUserId(userList.getString(j), domainName));
				} catch (DataAccessException e) {
					// Users that can't be resolved are skipped
					out.log(Level.INFO, "Invalid userName: " + userList.get(j));
				}
			}
		}
		return technicianList;
	}

	public static JSONArray getProductDelegationParameters(Long productId) throws DataAccessException {
		// Null filters mean every delegation type and every delegation entry of the product.
		return getProductDelegationParameters(productId, null, null);
	}

	/**
	 * Returns [{key: delegation type, value: [{id, name}]}], with one element per delegation type
	 * linked to the product. The type and entry arrays, when given, narrow the query with IN
	 * criteria.
	 */
	public static JSONArray getProductDelegationParameters(Long productId, String[] delegationTypeArray, String[] delegationListArray) throws DataAccessException {

		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSProducts"));
		selectQuery.addJoin(new Join("ADSProducts", "ADSTechnicianDelegationVsProducts", new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("ADSTechnicianDelegationVsProducts", "ADSTechnicianDelegations", new String[]{"DELEGATION_ID"}, new String[]{"DELEGATION_ID"}, Join.LEFT_JOIN));

		selectQuery.addJoin(new Join("ADSProducts", "ADSDelegationTypeVsProducts", new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("ADSDelegationTypeVsProducts", "ADSDelegationTypes", new String[]{"DELEGATION_TYPE_ID"}, new String[]{"DELEGATION_TYPE_ID"}, Join.LEFT_JOIN));

		Criteria requestCriteria = new Criteria(new Column("ADSProducts", "PRODUCT_ID"), productId, QueryConstants.EQUAL);
		if (delegationTypeArray != null) requestCriteria = requestCriteria.and(new Criteria(new Column("ADSDelegationTypes", "DELEGATION_TYPE"), delegationTypeArray, QueryConstants.IN));
		if (delegationListArray != null) requestCriteria = requestCriteria.and(new Criteria(new Column("ADSTechnicianDelegations", "DELEGATION_ENTRY"), delegationListArray, QueryConstants.IN));

		selectQuery.setCriteria(requestCriteria);
		selectQuery.addSelectColumn(new Column(null, "*"));


		DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);

		JSONArray delegationArray = new JSONArray();
		// The criteria fixes a single PRODUCT_ID, so this is the only product row, and it anchors
		// the sub-DataObject taken for each type below.
		Row productRow = dataObject.getFirstRow("ADSProducts");


		Iterator delegationTypeIterator = dataObject.getRows("ADSDelegationTypes");
		while (delegationTypeIterator.hasNext()) {
			Row delegationTypeRow = (Row) delegationTypeIterator.next();
			Long delegationTypeId = (Long) delegationTypeRow.get("DELEGATION_TYPE_ID");
			String delegationType = (String) delegationTypeRow.get("DELEGATION_TYPE");

			JSONObject delegationTypeJSON = new JSONObject();
			delegationArray.put(delegationTypeJSON);
			delegationTypeJSON.put("key", delegationType);

			JSONArray delegationList = new JSONArray();
			delegationTypeJSON.put("value", delegationList);

			Criteria criteria = new Criteria(Column.getColumn("ADSTechnicianDelegations", "DELEGATION_TYPE_ID"), delegationTypeId, QueryConstants.EQUAL);

			ArrayList<String> tableNameList = new ArrayList<>(2);
			tableNameList.add("ADSTechnicianDelegations");
			tableNameList.add("ADSTechnicianDelegationVsProducts");

			// Takes only the delegation rows related to the product. They are then filtered in
			// memory by the current type id, so each delegation lands under its own type.
			DataObject dob = dataObject.getDataObject(tableNameList, productRow);

			Iterator iterator2 = dob.getRows("ADSTechnicianDelegations", criteria);
			while (iterator2.hasNext()) {
				Row delegationRow = (Row) iterator2.next();
				JSONObject delegationJSON = new JSONObject();
				// The id is sent as a string, not a number.
				String delegationId = delegationRow.get("DELEGATION_ID").toString();
				delegationJSON.put("id", delegationId);
				delegationJSON.put("name", delegationRow.get("DELEGATION_ENTRY"));
				delegationList.put(delegationJSON);
			}
		}

		return delegationArray;
	}

	/**
	 * The delegations (DELEGATION_ENTRY, e.g. domain names) the technician of the user holds in the
	 * product; empty when there are none.
	 */
	public static ArrayList<String> getProductDelegations(Long productId, Long userId) throws DataAccessException {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSTechnicianVsProducts"));
		selectQuery.addJoin(new Join("ADSTechnicianVsProducts", "ADSTechnicianVsDelegations", new String[]{"TECHNICIAN_ID"}, new String[]{"TECHNICIAN_ID"}, Join.INNER_JOIN));
		selectQuery.addJoin(new Join("ADSTechnicianVsDelegations", "ADSTechnicianDelegations", new String[]{"DELEGATION_ID"}, new String[]{"DELEGATION_ID"}, Join.INNER_JOIN));
		Criteria criteria = new Criteria(Column.getColumn("ADSTechnicianVsProducts", "USER_ID"), userId, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("ADSTechnicianVsProducts", "PRODUCT_ID"), productId, QueryConstants.EQUAL));
		selectQuery.setCriteria(criteria);
		selectQuery.addSelectColumn(Column.getColumn(null, "*"));
		DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
		ArrayList<String> delegations = new ArrayList<String>();
		for (Iterator iterator = dataObject.getRows("ADSTechnicianDelegations"); iterator.hasNext();) {
			String delegation = (String) ((Row) iterator.next()).get("DELEGATION_ENTRY");
			// Null entries are dropped. An entry shared by several delegation rows is kept once,
			// in the order first seen.
			if (delegation != null && !delegations.contains(delegation)) {
				delegations.add(delegation);
			}
		}
		return delegations;
	}

	/**
	 * Matches the default admin name without regard to case, but only in entries whose domain is
	 * the "PRODUCT_AUTHENTICATION" marker. Any exception is logged and treated as false.
	 */
	public static boolean hasDefaultAdminDetails(JSONObject params) {
		try {
			JSONArray userDetails = params.getJSONArray("userDetails");

			for (int i = 0; i < userDetails.length(); i++) {
				JSONObject userDetail = userDetails.getJSONObject(i);
				String domainName = userDetail.getString("domainName");
				JSONArray userList = userDetail.getJSONArray("userList");

				for (int j = 0; j < userList.length(); j++) {
					String userName = userList.getString(j);

					if (userName.equalsIgnoreCase(TechnicianUtil.getAdminUserName()) && domainName.equalsIgnoreCase("PRODUCT_AUTHENTICATION")) {
						return true;
					}
				}
			}

			return false;

		} catch (Exception e) {
			out.log(Level.INFO, "Exception occured while checking default admin user", e);
			return false;
		}
	}

	/**
	 * Looks for either the default admin in the application domain or the logged-in user in their
	 * own domain. Names are compared without regard to case and domains exactly. An exception
	 * gives true, so a failed check counts as a match.
	 */
	public static boolean hasDefaultAdminOrCurrentUserDetails(JSONObject params) {
		boolean result = false;
		try {
			JSONArray userDetails = params.getJSONArray("userDetails");

			Credential userCredential = AuthUtil.getUserCredential();
			String loggedInUserName = userCredential.getLoginName();
			String loggedInDomainName = userCredential.getDomainName();

			String adminUserName = TechnicianUtil.getAdminUserName();

			String applicationDomainName = CommonUtil.getApplicationDomainName();

			for (int i = 0; i < userDetails.length(); i++) {
				JSONObject userDetail = userDetails.getJSONObject(i);
				String domainName = userDetail.getString("domainName");
				domainName = domainName.equals("PRODUCT_AUTHENTICATION") ? applicationDomainName : domainName;

				JSONArray userList = userDetail.getJSONArray("userList");

				for (int j = 0; j < userList.length(); j++) {
					String userName = userList.getString(j);

					if (userName.equalsIgnoreCase(adminUserName) && domainName.equals(applicationDomainName)) {
						// This break leaves only the inner loop; the outer loop still runs, but
						// result stays true.
						result = true;
						break;
					} else if (userName.equalsIgnoreCase(loggedInUserName) && domainName.equals(loggedInDomainName)){
						result = true;
						break;
					}
				}
			}

		} catch (Exception e) {
			out.log(Level.INFO, "Exception occurred while checking default admin/logged in user", e);
			result = true;
		}
		return result;
	}


	public static ArrayList<Long> getDelegatedProducts() {
		return getDelegatedProducts(UserHandler.getUserId());
	}

	/**
	 * Results are cached per user, and the cached list itself is returned, so callers share it.
	 * Admins get every ADSProducts row. Other users get products where they have an ACTIVE
	 * technician row, plus, when INCLUDE_PRODUCTS_NOT_IN_CTM is "true", every product whose id is
	 * not in the adjusted list of CTM-enabled products.
	 */
	public static ArrayList<Long> getDelegatedProducts(Long userId) {
		ArrayList<Long> delegatedProductsArray = new ArrayList<Long>();
		try {
			if (userDelegatedDetails.containsKey(userId)) {
				return userDelegatedDetails.get(userId);
			} else {
				boolean isAdmin = isAdmin(userId);
				String includeSecondaryProducts = CommonUtil.getProductParamValue("INCLUDE_PRODUCTS_NOT_IN_CTM");
				SelectQuery query = new SelectQueryImpl(Table.getTable("ADSProducts"));
				query.addJoin(new Join("ADSProducts", "ADSTechnicianVsProducts", new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, Join.LEFT_JOIN));
				if (!isAdmin) {
					Criteria criteria = new Criteria(Column.getColumn("ADSTechnicianVsProducts", "USER_ID"), userId, QueryConstants.EQUAL);
					criteria = criteria.and(new Criteria(Column.getColumn("ADSTechnicianVsProducts", "TECHNICIAN_STATUS"), "ACTIVE", QueryConstants.EQUAL));
					if("true".equalsIgnoreCase(includeSecondaryProducts)) {
						List<Long> ctmEnabledProducts = new ArrayList<>(FeatureUtil.getFeatureEnabledProducts("CENTRALISED_TECHNICIAN_MANAGEMENT"));
						List<Long> ctmLimitedEnabledProducts = FeatureUtil.getFeatureEnabledProducts("CENTRALISED_TECHNICIAN_MANAGEMENT_LIMITED");
						ctmEnabledProducts.addAll(ctmLimitedEnabledProducts);
						// The merged list of full and limited CTM products is passed to the
						// implementation before it becomes the NOT_IN filter.
						checkProductAllowedToDisplay(ctmEnabledProducts);
						criteria = criteria.or(new Criteria(Column.getColumn("ADSProducts", "PRODUCT_ID"), ctmEnabledProducts.toArray(), QueryConstants.NOT_IN));
					}
					query.setCriteria(criteria);
				}
				query.addSelectColumn(new Column(null, "*"));
				// The current product is always first and can appear again from the query.
				// Example: current product 1 with rows 1 and 3 gives [1, 1, 3].
				delegatedProductsArray.add(CommonUtil.getProductId());
				DataObject dataObject = CommonUtil.getPersistence().get(query);
				if (!dataObject.isEmpty()) {
					for (Iterator it = dataObject.getRows("ADSProducts"); it.hasNext(); ) {
						Row row = (Row) it.next();
						Long productId = (Long) row.get("PRODUCT_ID");
						delegatedProductsArray.add(productId);
					}
				}
				// Cached only when every step succeeded. After an exception the partial list is
				// returned and the next call queries again.
				userDelegatedDetails.put(userId, delegatedProductsArray);
			}
		} catch (Exception e) {
			out.log(Level.INFO, "Error in getDelegatedProducts: " + e);
		}
		return delegatedProductsArray;
	}

	/**
	 * Call this, or the per-user overload, after delegations change; until then
	 * getDelegatedProducts keeps serving the old list.
	 */
	public static void clearDelegationCache() {
		userDelegatedDetails.clear();
	}

	public static void clearDelegationCache(Long userId) {
		if (userDelegatedDetails.containsKey(userId)) {
			userDelegatedDetails.remove(userId);
		}
	}

	public static boolean hideUndelegatedComponents() throws Exception {
		return hideUndelegatedComponents(UserHandler.getUserId());
	}

	public static boolean hideUndelegatedComponents(Long userId) throws Exception {
		return ((CentralisedTechnicianInterface) ObjectFactory.getInstance().getImpl("CENTRALISED_TECHNICIAN_IMPL")).hideUndelegatedComponents(userId);
	}

	/**
	 * True when there is no user, when the implementation says not to hide undelegated components,
	 * or when any check throws. Otherwise the answer is whether the product is in the user's
	 * cached delegated products.
	 */
	public static boolean isProductDelegated(Long userId, Long productId) {
		try {
			if (userId == null || !hideUndelegatedComponents(userId)) {
				return true;
			}
			ArrayList<Long> delegatedProducts = getDelegatedProducts(userId);
			return delegatedProducts.contains(productId);
		} catch (Exception e) {
			out.log(Level.INFO, "" + e);
		}
		return true;
	}

	public static boolean isValidTechnicianPassword(String userName, String password) throws Exception {
		return ((CentralisedTechnicianInterface) ObjectFactory.getInstance().getImpl("CENTRALISED_TECHNICIAN_IMPL")).isValidTechnicianPassword(userName, password);
	}

	public static JSONObject getPasswordPolicy(ADSResourceBundle rb) throws Exception {
		return ((CentralisedTechnicianInterface) ObjectFactory.getInstance().getImpl("CENTRALISED_TECHNICIAN_IMPL")).getPasswordPolicy(rb);
	}

	public static boolean isProductSupported(Long productId) throws Exception {
		return ((CentralisedTechnicianInterface) ObjectFactory.getInstance().getImpl("CENTRALISED_TECHNICIAN_IMPL")).isProductSupported(productId);
	}

	private static void checkProductAllowedToDisplay(List<Long> ctmEnabledProducts) throws Exception {
		((CentralisedTechnicianInterface) ObjectFactory.getInstance().getImpl("CENTRALISED_TECHNICIAN_IMPL")).checkProductAllowedToDisplay(ctmEnabledProducts);
	}

	/**
	 * Maps each found OBJECT_GUID to its SAM_ACCOUNT_NAME; GUIDs with no row are simply absent
	 * from the map.
	 */
	public static HashMap<String, String> getUserNameWithGUID(String[] gUID) throws DataAccessException {
		HashMap<String, String> userNameDetails = new HashMap<String, String>();
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSADUserGeneralDetails"));
		selectQuery.setCriteria(new Criteria(Column.getColumn("ADSADUserGeneralDetails", "OBJECT_GUID"), gUID, QueryConstants.IN));
		selectQuery.addSelectColumn(Column.getColumn("ADSADUserGeneralDetails", "*"));
		DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);

		Iterator iterator = dataObject.getRows("ADSADUserGeneralDetails");
		while (iterator.hasNext()) {
			Row row = (Row) iterator.next();
			userNameDetails.put((String) row.get("OBJECT_GUID"), (String) row.get("SAM_ACCOUNT_NAME"));
		}

		return userNameDetails;
	}

	public static Map<Long, HashMap<String, String>> getTechnicianDetails(JSONArray technicianIDs) throws DataAccessException {
		Map<Long, HashMap<String, String>> technicianDetails = new HashMap<Long, HashMap<String, String>>();
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AaaUser"));
		selectQuery.addJoin(new Join("AaaUser", "AaaLogin", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
		selectQuery.setCriteria(new Criteria(Column.getColumn("AaaUser", "USER_ID"), JSONUtil.toLongArray(technicianIDs), QueryConstants.IN));
		selectQuery.addSelectColumn(Column.getColumn(null, "*"));
		DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);

		// The map is keyed by the USER_ID of each AaaLogin row, so users without a login are
		// absent. If a user has several login rows, the last one read wins.
		Iterator aaaLoginIter = dataObject.getRows("AaaLogin");
		while (aaaLoginIter.hasNext()) {
			Row aaaLoginRow = (Row) aaaLoginIter.next();
			HashMap<String, String> technicianDetailMap = new HashMap();
			technicianDetailMap.put("NAME", (String) aaaLoginRow.get("NAME"));
			technicianDetailMap.put("DOMAINNAME", (String) aaaLoginRow.get("DOMAINNAME"));
			technicianDetails.put((Long) aaaLoginRow.get("USER_ID"), technicianDetailMap);
		}

		return technicianDetails;
	}

	/**
	 * The full feature is checked first, so it wins when both are enabled; the result is null when
	 * neither is.
	 */
	public static String getCTMFeatureType(Long productId) {
		if (FeatureUtil.getFeatureDetails(productId, "CENTRALISED_TECHNICIAN_MANAGEMENT").optBoolean("IS_ENABLED")) {
			return "CENTRALISED_TECHNICIAN_MANAGEMENT";
		} else if (FeatureUtil.getFeatureDetails(productId, "CENTRALISED_TECHNICIAN_MANAGEMENT_LIMITED").optBoolean("IS_ENABLED")) {
			return "CENTRALISED_TECHNICIAN_MANAGEMENT_LIMITED";
		}
		return null;
	}

	/**
	 * Adds ids to the set and never removes any, so repeated calls build up the default users from
	 * every domain passed in.
	 */
	public static void setDefaultUserIds(String[] userName,String domainName) {
		Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), userName, QueryConstants.IN);
		criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL));
		Iterator iterator = DBUtil.getRows("AaaLogin", criteria);
		while (iterator.hasNext()) {
			Row row = (Row) iterator.next();
			defaultUserIds.add((Long)row.get("USER_ID"));
		}
	}

	public static boolean isDefaultUser(Long userId) {
		return defaultUserIds.contains(userId);
	}

	public static void handleRetryError(ResponseBuilder responseBuilder, JSONObject params, Set<String> failedProducts, ADSResourceBundle resourceBundle) {

		// optJSONArray returns the array held in params, so the removals below also change params.
		JSONArray productDelegations = params.optJSONArray("productDelegations",new JSONArray());
		JSONObject passwordPolicy = new JSONObject();
		JSONObject retryParams = new JSONObject();
		String username = "";

		// Walks backwards so that removing an element does not shift the indexes still to be
		// visited. Example: failed {B} with [A, B, C] removes C, keeps B and removes A, leaving
		// [B].
		for (int index = productDelegations.length() - 1; index >= 0; index--) {
			if (!failedProducts.contains(productDelegations.getJSONObject(index).getString("PRODUCT_NAME")))
				productDelegations.remove(index);
		}
		// The password is removed from params, so the caller's params object no longer holds it
		// after this call.
		if(params.has("PASSWORD"))
			params.remove("PASSWORD");

		retryParams.put("productDelegations",productDelegations);
		retryParams.put("SELECTED_ROLES",params.optJSONArray("SELECTED_ROLES"));
		retryParams.put("SELECTED_DELEGATIONS",params.optJSONObject("SELECTED_DELEGATIONS"));
		retryParams.put("AUTH_TYPE",params.optString("AUTH_TYPE"));

		try {
			// Without TECHNICIAN_IDS, the technician is the first selected id of the first
			// objectDetails entry whose domain is the "PRODUCT_AUTHENTICATION" marker. It is
			// resolved in the application domain and wrapped as {userIds:[id], groupIds:[]}.
			if (!params.has("TECHNICIAN_IDS") && params.has("objectDetails")) {
				// No technician IDs given: resolve the technician from the product authentication entry of objectDetails
				JSONArray objectDetails = params.getJSONArray("objectDetails");
				JSONObject objectDetail = IntStream.range(0, objectDetails.length())
						.mapToObj(objectDetails::getJSONObject)
						.filter(obj -> "PRODUCT_AUTHENTICATION".equalsIgnoreCase(obj.optString("domainName")))
						.findFirst()
						.orElse(new JSONObject());

				JSONObject techIds = objectDetail.optJSONArray("objectList", new JSONArray()).optJSONObject(0, new JSONObject());
				username = techIds.optJSONArray("selectedIds").optString(0);
				JSONArray userIds = new JSONArray();

				userIds.put(AuthUtil.getUserId(username, CommonUtil.getApplicationDomainName()));
				JSONObject techList = new JSONObject();
				techList.put("userIds", userIds);
				techList.put("groupIds", new JSONArray());
				retryParams.put("TECHNICIAN_IDS", techList);
			} else {
				// Takes the first user id, defaulting to 1, and reads that user's NAME through its
				// login in the application domain.
				Long userId = params.optJSONObject("TECHNICIAN_IDS", new JSONObject()).optJSONArray("userIds", new JSONArray()).optLong(0, 1L);
				Long loginId = CommonUtil.getLoginId(userId,CommonUtil.getApplicationDomainName());
				Properties prop = CommonUtil.getUserDetails(loginId);
				username = prop.getProperty("NAME");
				retryParams.put("TECHNICIAN_IDS", params.optJSONObject("TECHNICIAN_IDS",new JSONObject()));
			}
			// These keys are added only after the technician is resolved. If getPasswordPolicy
			// then throws, the response keeps RETRY_PARAMS and USERNAME but has no
			// PASSWORD_POLICY, and the error is only logged.
			responseBuilder.addKeyPair("RETRY_PARAMS", retryParams);
			responseBuilder.addKeyPair("USERNAME", username);
			passwordPolicy = TechnicianUtil.getPasswordPolicy(resourceBundle);
			responseBuilder.addKeyPair("PASSWORD_POLICY",passwordPolicy);
		} catch (Exception e) {
			out.log(Level.SEVERE, "Exception setting retry params for technician password update: ", e);
		}
	}

	/**
	 * Counts AaaLogin rows matching the exact name and domain; any count above zero means the
	 * technician exists.
	 */
	public static boolean isTechnicianExist(String userName, String domainName) throws DataAccessException {

		Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), userName, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL));
		return DBUtil.getCount("AaaLogin", criteria) > 0;
	}


	public static List<String> getDelegationTypes(Long productID) {
		List<String> delegationTypes = new ArrayList<>();
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSProducts"));
			selectQuery.addJoin(new Join("ADSProducts","ADSDelegationTypeVsProducts",new String[]{"PRODUCT_ID"},new String[]{"PRODUCT_ID"},Join.LEFT_JOIN));
			selectQuery.addJoin(new Join("ADSDelegationTypeVsProducts","ADSDelegationTypes",new String[]{"DELEGATION_TYPE_ID"},new String[]{"DELEGATION_TYPE_ID"},Join.LEFT_JOIN));
			selectQuery.addSelectColumn(Column.getColumn(null, "*"));
			selectQuery.setCriteria(new Criteria(Column.getColumn("ADSProducts","PRODUCT_ID"),productID,QueryConstants.EQUAL));
			// This query runs through getPersistenceLite, unlike the rest of the class. Any
			// exception is logged, so the caller gets an empty or partial list and never an error.
			DataObject dataObject = CommonUtil.getPersistenceLite().get(selectQuery);
			Iterator iterator = dataObject.getRows("ADSDelegationTypes");
			while(iterator.hasNext()) {
				Row delegationRow = (Row)iterator.next();
				delegationTypes.add((String) delegationRow.get("DELEGATION_TYPE"));
			}
		}catch (Exception e){
			out.log(Level.SEVERE,"Exception getting delegation types for product: ",e);
		}

		return delegationTypes;
	}


	public static Long[] getUserRoleIds(Long userID) throws Exception {

		DataObject dataObject;
		// Group technicians take their roles from their group's ADS roles; other users take them
		// from ADSTechnicianDelegatedRoles.
		if(CentralizedTechnicianGroupUtil.isGroupTechnician(userID)) {
			List<String> tablesList = Arrays.asList("AaaUser","FwTechnicianGroupVsUser", "FwTechnicianGroupDetails", "FwTechnicianGroupVsADSRoles","ADSRoles");
			Criteria criteria = new Criteria(Column.getColumn("AaaUser","USER_ID"), userID,QueryConstants.EQUAL);
			dataObject = CommonUtil.getPersistence().get(tablesList, criteria);
		}else {
			List<String > tablesList = Arrays.asList("AaaUser", "ADSTechnicianDelegatedRoles", "ADSRoles");
			Criteria criteria = new Criteria(Column.getColumn("AaaUser","USER_ID"), userID,QueryConstants.EQUAL);
			dataObject = CommonUtil.getPersistence().get(tablesList, criteria);
		}
		int i = 0;
		// The array is sized from the ADSRoles row count and filled in iteration order, so a user
		// without roles gets an empty array.
		Long[] roleIds =new Long[dataObject.size("ADSRoles")];

		Iterator<?> rolesItr = dataObject.getRows("ADSRoles");
		while(rolesItr.hasNext()) {
			roleIds[i] = (Long) ((Row) rolesItr.next()).get("ROLE_ID");
			i++;
		}

		return roleIds;
	}

	/**
	 * The values joined with commas, for example [1, 2] gives "1,2"; an empty list gives "".
	 */
	public static String getCommaSeparatedStringFromList(List<Long> values) {
		StringBuilder joined = new StringBuilder();
		for (Long value : values) {
			if (joined.length() > 0) {
				joined.append(",");
			}
			joined.append(value);
		}
		return joined.toString();
	}

	/**
	 * True when a technician group with this AD group GUID is already configured in the domain.
	 */
	public static boolean isTechnicianGroupExist(String groupGuid, Long domainId) {
		Criteria criteria = new Criteria(Column.getColumn("FwTechnicianGroupDetails", "GROUP_GUID"), groupGuid, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("FwTechnicianGroupDetails", "DOMAIN_ID"), domainId, QueryConstants.EQUAL));
		return DBUtil.getCount("FwTechnicianGroupDetails", criteria) > 0L;
	}

	/**
	 * The technician group row with its role and domain rows.
	 */
	public static DataObject getTechnicianGroupDataObject(Long groupId) throws DataAccessException {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwTechnicianGroupDetails"));
		// Both joins are left joins, so a group with no roles or no domain configuration still
		// comes back.
		selectQuery.addJoin(new Join("FwTechnicianGroupDetails", "FwTechnicianGroupVsRoles", new String[] {"GROUP_ID"}, new String[] {"GROUP_ID"}, Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("FwTechnicianGroupDetails", "ADSDomainConfiguration", new String[] {"DOMAIN_ID"}, new String[] {"DOMAIN_ID"}, Join.LEFT_JOIN));
		selectQuery.setCriteria(new Criteria(Column.getColumn("FwTechnicianGroupDetails", "GROUP_ID"), groupId, QueryConstants.EQUAL));
		selectQuery.addSelectColumn(Column.getColumn(null, "*"));
		return CommonUtil.getPersistence().get(selectQuery);
	}

	/**
	 * True when the user is a member of the given technician group.
	 */
	public static boolean isTechnicianFromSameGroup(Long userId, long groupId) {
		Criteria criteria = new Criteria(Column.getColumn("FwTechnicianGroupVsUser", "USER_ID"), userId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("FwTechnicianGroupVsUser", "GROUP_ID"), groupId, QueryConstants.EQUAL));
		return DBUtil.getCount("FwTechnicianGroupVsUser", criteria) > 0L;
	}

	/**
	 * The id of the technician group the user belongs to, -1 when the user is in none.
	 */
	public static long getTechnicianGroupID(Long userId) throws DataAccessException {
		Long[] groupIds = CentralizedTechnicianGroupUtil.getTechnicianGroupIds(userId);
		// When the helper returns several groups, only the first is used.
		return groupIds.length > 0 ? groupIds[0] : -1L;
	}

	/**
	 * On a domain login: checks the password against the domain, then creates the technician of
	 * the configured AD groups the user belongs to, or updates an existing group technician to the
	 * roles and delegations of those groups. Logins of no configured group are left alone.
	 */
	public static void addOrUpdateGroupTechnicians(String loginName, String domainName, String serviceName, String password) throws LoginException {
		// Group membership is checked first, so logins outside every configured group return
		// before any domain authentication. A missing Status counts as failure, with a fixed
		// message key. An empty account DataObject means no technician exists yet, so one is
		// created from the groups. An existing account is updated only when its user is a group
		// technician.
		try {
			ArrayList<Properties> userAssociatedGroups = CentralizedTechnicianGroupUtil.getUserAssociatedGroups(loginName, domainName);
			if (userAssociatedGroups.isEmpty()) {
				return;
			}
			Properties authenticate = ADSNativeHandler.DomainUserADAuth(null, domainName, loginName, password, null);
			String authenticationStatus = authenticate.getProperty("Status") == null ? "ads.login.common.error.invalid_login" : authenticate.getProperty("Status");
			if (!"SUCCESS".equalsIgnoreCase(authenticationStatus)) {
				throw new LoginException(authenticationStatus);
			}
			DataObject accountDO = AuthDBUtil.getAccountDO(loginName, serviceName, domainName);
			if (accountDO.isEmpty()) {
				CentralisedTechnicianGroupHandler.getInstance().autoCreateTechnician(loginName, domainName, userAssociatedGroups);
			} else if (CentralizedTechnicianGroupUtil.isGroupTechnician(CommonUtil.getUserId(loginName, domainName))) {
				TechnicianProperties technicianProperties = CentralisedTechnicianGroupHandler.getTechnicianProperties(loginName, domainName, userAssociatedGroups);
				CentralisedTechnicianHandler.getInstance().updateTechnician(technicianProperties, I18N.getInstance().getBundle());
			}
		} catch (LoginException e) {
			throw e;
		} catch (Exception e) {
			out.log(Level.SEVERE, "Exception in adding or updating group technician", e);
			throw new LoginException(e.getMessage());
		}
	}
}
