package com.calvodex.o365.server.authentication.account;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.o365.server.common.CommonConstants;

import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

/**
 * The product's users (technicians) in the host's user tables: AaaLogin (login name and domain of
 * a user), AaaAccount (a login's account per service) and AaaUserProperty (extra values of a
 * user, such as the objectGUID of the directory user behind it).
 */
public class UserHandler {

	private static final String LOGIN = "AaaLogin";
	private static final String ACCOUNT = "AaaAccount";
	private static final String USER_PROPERTY = "AaaUserProperty";

	private static final ConcurrentHashMap<Long, String> userIdVsName = new ConcurrentHashMap<>();

	/** The user's login name, kept after the first read; null when the user has no login. */
	public static String getUserCache(Long userId) {
		if (userId == null) {
			return null;
		}
		String name = userIdVsName.get(userId);
		if (name == null) {
			try {
				DataObject login = DataAccess.get(LOGIN, new Criteria(Column.getColumn(LOGIN, "USER_ID"), userId, QueryConstants.EQUAL));
				if (!login.isEmpty()) {
					name = (String) login.getFirstRow(LOGIN).get("NAME");
					userIdVsName.put(userId, name);
				}
			} catch (Exception e) {
				CommonConstants.logger.log(Level.INFO, "UserHandler - unable to read the login of user " + userId, e);
			}
		}
		return name;
	}

	public static Long getUserId(String loginName, String domainName) throws DataAccessException {
		return AuthUtil.getUserId(loginName, domainName);
	}

	/** The login, user, account and role rows of the named account for the service. */
	public static DataObject getAccountDO(String loginName, String serviceName, String domainName) throws DataAccessException {
		return AuthDBUtil.getAccountDO(loginName, serviceName, domainName);
	}

	/** The user's login rows and their accounts. */
	public static DataObject getAccountDo(Long userId) throws Exception {
		DataObject accountDO = DataAccess.get(LOGIN, new Criteria(Column.getColumn(LOGIN, "USER_ID"), userId, QueryConstants.EQUAL));
		if (!accountDO.isEmpty()) {
			Object loginId = accountDO.getFirstRow(LOGIN).get("LOGIN_ID");
			DataObject accounts = DataAccess.get(ACCOUNT, new Criteria(Column.getColumn(ACCOUNT, "LOGIN_ID"), loginId, QueryConstants.EQUAL));
			if (!accounts.isEmpty()) {
				accountDO.merge(accounts);
			}
		}
		return accountDO;
	}

	private static Criteria propertyCriteria(Long userId, String propertyName) {
		return new Criteria(Column.getColumn(USER_PROPERTY, "USER_ID"), userId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn(USER_PROPERTY, "PROP_NAME"), propertyName, QueryConstants.EQUAL));
	}

	/** The value of the user's property; null when it is not set. */
	public static String getAAAUserPropertyValue(String propertyName, Long userId) throws Exception {
		DataObject property = DataAccess.get(USER_PROPERTY, propertyCriteria(userId, propertyName));
		return property.isEmpty() ? null : (String) property.getFirstRow(USER_PROPERTY).get("PROP_VALUE");
	}

	/** Sets the user's property, replacing a value already set. */
	public static void addUserProperty(Long userId, String propertyName, String value) throws Exception {
		DataObject property = DataAccess.get(USER_PROPERTY, propertyCriteria(userId, propertyName));
		if (property.isEmpty()) {
			Row row = new Row(USER_PROPERTY);
			row.set("USER_ID", userId);
			row.set("PROP_NAME", propertyName);
			row.set("PROP_VALUE", value);
			property.addRow(row);
			DataAccess.add(property);
		} else {
			Row row = property.getFirstRow(USER_PROPERTY);
			row.set("PROP_VALUE", value);
			property.updateRow(row);
			DataAccess.update(property);
		}
	}

	/** The user whose property has this value (e.g. objectGUID); null when none has. */
	public static Long getUserIdByProperty(String propertyName, String value) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn(USER_PROPERTY, "PROP_NAME"), propertyName, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn(USER_PROPERTY, "PROP_VALUE"), value, QueryConstants.EQUAL, false));
		DataObject property = DataAccess.get(USER_PROPERTY, criteria);
		return property.isEmpty() ? null : (Long) property.getFirstRow(USER_PROPERTY).get("USER_ID");
	}

	/**
	 * The name (DOMAIN_NAME) the configured AD domain is kept under, for the domain given by its
	 * DNS, NetBIOS (flat) or configured name; the given name when no configured domain has it.
	 */
	public static String handleADDomainName(String domainName) throws DataAccessException {
		if (domainName == null) {
			return null;
		}
		Criteria criteria = new Criteria(Column.getColumn("ADSDomainConfiguration", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false)
				.or(new Criteria(Column.getColumn("ADSDomainConfiguration", "DOMAIN_DNS_NAME"), domainName, QueryConstants.EQUAL, false))
				.or(new Criteria(Column.getColumn("ADSDomainConfiguration", "DOMAIN_FLAT_NAME"), domainName, QueryConstants.EQUAL, false));
		DataObject domains = DataAccess.get("ADSDomainConfiguration", criteria);
		return domains.isEmpty() ? domainName : (String) domains.getFirstRow("ADSDomainConfiguration").get("DOMAIN_NAME");
	}

	/**
	 * The configured AD domain (DOMAIN_NAME) that holds the user with this user principal name
	 * (userName, or userName@domainName when it has no domain part), the given domain searched
	 * first; null when no configured domain has the user. A lookup that fails in every domain
	 * searched throws UNABLE_TO_GET_DOMAIN_DETAILS.
	 */
	public static String getExactADDomainName(String userName, String domainName) throws Exception {
		String upn = userName.contains("@") ? userName : userName + "@" + domainName;
		java.util.List<String> domains = new java.util.ArrayList<>(com.calvodex.o365.server.admin.ADDomainHandler.getADDomainsList());
		String givenDomain = handleADDomainName(domainName);
		if (domains.remove(givenDomain)) {
			domains.add(0, givenDomain);
		}
		boolean lookupFailed = false;
		for (String adDomain : domains) {
			try {
				java.util.ArrayList details = com.calvodex.o365.server.admin.ADDomainHandler.getADUserAttribute("userPrincipalName", upn, adDomain, new java.util.ArrayList<>(java.util.Arrays.asList("userPrincipalName")));
				if (details != null && !details.isEmpty()) {
					return adDomain;
				}
			} catch (Exception e) {
				lookupFailed = true;
				CommonConstants.logger.log(Level.INFO, "UserHandler - unable to look up " + upn + " in " + adDomain, e);
			}
		}
		if (lookupFailed) {
			throw new Exception("UNABLE_TO_GET_DOMAIN_DETAILS");
		}
		return null;
	}

	/**
	 * Sets the login name and domain of the account's login (AaaLogin NAME, DOMAINNAME) to those
	 * of the user principal name the user now has in the directory.
	 */
	public static void updateAAALoginProperty(String userName, DataObject accountDO) throws Exception {
		Row loginRow = accountDO.getFirstRow(LOGIN);
		if (loginRow == null) {
			return;
		}
		org.json.JSONObject upn = com.calvodex.ads.fw.util.StrUtil.parseUserCredential(null, userName);
		com.adventnet.ds.query.UpdateQuery updateQuery = new com.adventnet.ds.query.UpdateQueryImpl(LOGIN);
		updateQuery.setUpdateColumn("NAME", upn.optString("loginName", userName));
		if (upn.optString("domainName", null) != null) {
			updateQuery.setUpdateColumn("DOMAINNAME", upn.optString("domainName", null));
		}
		updateQuery.setCriteria(new Criteria(Column.getColumn(LOGIN, "LOGIN_ID"), loginRow.get("LOGIN_ID"), QueryConstants.EQUAL));
		DataAccess.update(updateQuery);
		userIdVsName.remove((Long) loginRow.get("USER_ID"));
	}
}
