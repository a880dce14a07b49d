/*
 * Answers role and privilege questions for technicians by querying the product's role, delegation
 * and login tables through the persistence layer and the relational API. Most checks join the
 * delegated-tenant table to the role table and match the Super Admin role name, optionally
 * narrowed to one account or to the all-accounts delegation key. The default admin's user id and
 * default password are cached in static fields after their first lookup, and the super admin
 * checks fall back to the default admin check first. Lookup methods log failures and return false,
 * null, or an empty or partly filled collection instead of throwing.
 */
package com.calvodex.o365.server.authentication.account;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.authentication.AuthConstants;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTRoleHandler;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 *  Common utility class for roles
 *
 */
public class RoleHandler
{
	/**
	 * One shared logger; every caught exception in this class is logged at INFO level with its
	 * stack trace and then swallowed.
	 */
	private static Logger out = Logger.getLogger("O365Logger");	
	
	/**
	 * Super Admin role name - fetch only the users with Super Admin Role
	 */
	public static final String SUPER_ADMIN = "Super Admin";

	/**
	 * Cached result of getAdminDefaultPassword; it stays null until the first call fills it.
	 */
	private static String admin_default_password = null;
	/**
	 * Cached default admin user id; volatile so the double-checked lookup in getDefaultAdminUserId
	 * publishes the value to other threads after it is set.
	 */
	private static volatile Long defaultAdmin = null;
	
	/**
	 * Operator extended role name
	 */
	public static final String CUSTOM_ROLE = "Operator Extended";	
	
	
	/**
	 * Check whether the logged in user is a default admin
	 */
	public static Boolean isDefaultAdmin(Long userId)
	{
		// A failed id lookup, or a null userId hitting equals, lands in the catch and yields
		// false.
		try
		{
			// When the cached id is available the answer is a simple comparison, so the database
			// query below runs only while the cached lookup returns null.
			if(getDefaultAdminUserId() != null)
			{
				return userId.equals(getDefaultAdminUserId());
			}
			
			// Fallback: the user is the default admin only if a login row exists with this id, the
			// name "admin" and the product's own authentication domain.
			Criteria c = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId , QueryConstants.EQUAL);
			c = c.and(new Criteria(Column.getColumn("AaaLogin", "NAME"), "admin", QueryConstants.EQUAL));
			c = c.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), AuthConstants.O365_AUTHENTICATION, QueryConstants.EQUAL));		
			DataObject dO = CommonUtil.getPersistence().get("AaaLogin", c);
			
			return !dO.isEmpty();			
		}
		catch (Exception ex)
		{
			out.log(Level.INFO, ex.getMessage(), ex);
		}		
		return false;
	}	
	
	/**
	 * Check whether the logged in user has super admin role
	 */
	public static Boolean isSuperAdmin(Long userId)
	{
		try
		{						
			// The default admin counts as super admin without holding any delegated role row.
			if(isDefaultAdmin(userId))
			{
				return true;
			}
			
			// A user is super admin if any of their delegated-tenant rows points to the role named
			// Super Admin, whatever tenant or account the row covers.
			Criteria c = new Criteria(Column.getColumn("O365DelegatedVTenants", "USER_ID"), userId , QueryConstants.EQUAL);
			c = c.and(new Criteria(Column.getColumn("ADSRoles", "ROLE_NAME"), SUPER_ADMIN, QueryConstants.EQUAL));
							
			SelectQuery query = new SelectQueryImpl(Table.getTable("O365DelegatedVTenants"));
			query.addJoin(new Join("O365DelegatedVTenants", "ADSRoles", new String[] {"ROLE_ID"}, new String[] {"ROLE_ID"}, Join.INNER_JOIN));
			query.setCriteria(c);
			query.addSelectColumn(Column.getColumn(null,"*"));			
			
			DataObject dO = CommonUtil.getPersistence().get(query);
			return !dO.isEmpty();			
		}
		catch (Exception ex)
		{
			out.log(Level.INFO, ex.getMessage(), ex);
		}		
		return false;
	}
	
	/**
	 * Check whether the logged in user has super admin role for all accounts or for the
	 * account whose id is passed
	 */
	public static Boolean isSuperAdmin(Long userId, Long accountId)
	{
		try
		{						
			// Unlike the single-argument overload, this check has no default admin shortcut;
			// callers such as isDelegatedReport test that separately.
			Criteria c = new Criteria(Column.getColumn("O365DelegatedVTenants", "USER_ID"), userId , QueryConstants.EQUAL);
			c = c.and(new Criteria(Column.getColumn("ADSRoles", "ROLE_NAME"), SUPER_ADMIN, QueryConstants.EQUAL));
			// The OR lets a Super Admin row on the all-accounts delegation key match any account.
			// For example, with accountId 5, a row whose tenant maps to account 5 matches, and so
			// does an all-accounts row.
			c = c.and(new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL)
					 .or(Column.getColumn("O365DelegatedVTenants", "DELEGATED_TENANT"), "o365.admin.technicians.delegated_object.all_accounts", QueryConstants.EQUAL));
			
			SelectQuery query = new SelectQueryImpl(Table.getTable("O365DelegatedVTenants"));
			query.addJoin(new Join("O365DelegatedVTenants", "ADSRoles", new String[] {"ROLE_ID"}, new String[] {"ROLE_ID"}, Join.INNER_JOIN));
			// LEFT join so all-accounts rows, which may have no matching account configuration,
			// still reach the OR criteria above.
			query.addJoin(new Join("O365DelegatedVTenants", "O365AccountConfiguration", new String[] {"DELEGATED_TENANT"}, new String[] {"O365_ACCOUNT"}, Join.LEFT_JOIN));
			query.setCriteria(c);
			query.addSelectColumn(Column.getColumn(null,"*"));			
			
			DataObject dO = CommonUtil.getPersistence().get(query);
			return !dO.isEmpty();	
		}
		catch (Exception ex)
		{
			out.log(Level.INFO, ex.getMessage(), ex);
		}		
		return false;
	}
	
	/**
	 * Get the accounts for which the logged in user has Super Admin Role
	 */
	public static List<Long> getAccountsWithSuperAdminRole(Long userId)
	{
		try
		{			
			Criteria c = new Criteria(Column.getColumn("O365DelegatedVTenants", "USER_ID"), userId , QueryConstants.EQUAL);
			c = c.and(new Criteria(Column.getColumn("ADSRoles", "ROLE_NAME"), SUPER_ADMIN, QueryConstants.EQUAL));
			
			SelectQuery query = new SelectQueryImpl(Table.getTable("O365DelegatedVTenants"));
			query.addJoin(new Join("O365DelegatedVTenants", "ADSRoles", new String[] {"ROLE_ID"}, new String[] {"ROLE_ID"}, Join.INNER_JOIN));
			// LEFT join, so Super Admin rows with no matching account configuration, such as
			// all-accounts delegations, are still part of the result rows; only the account id
			// column is selected.
			query.addJoin(new Join("O365DelegatedVTenants", "O365AccountConfiguration", new String[] {"DELEGATED_TENANT"}, new String[] {"O365_ACCOUNT"}, Join.LEFT_JOIN));
			query.setCriteria(c);
			query.addSelectColumn(Column.getColumn("O365AccountConfiguration","O365_ACCOUNT_ID"));
			
			DataObject dO = CommonUtil.getPersistenceLite().get(query);
			
			return DBUtil.getColumnValuesAsArray("O365AccountConfiguration", "O365_ACCOUNT_ID", dO);
		}
		catch (Exception ex)
		{
			out.log(Level.INFO, ex.getMessage(), ex);
		}		
		// Any failure returns an empty list rather than null.
		return Collections.emptyList();
	}
	
	/**
	 * Get the account ids and virtual tenant ids for which the logged in user has Super Admin Role
	 */
	public static HashMap<Long,HashSet<Long>> getAccountVTsWithSuperAdminRole(Long userId)
	{
		HashMap<Long,HashSet<Long>> accountVTsWithSuperAdminRole=new HashMap<Long,HashSet<Long>>();
		DataSet dataSet=null;
		Connection connection=null;
		try
		{			
			Criteria c = new Criteria(Column.getColumn("O365DelegatedVTenants", "USER_ID"), userId , QueryConstants.EQUAL);
			c = c.and(new Criteria(Column.getColumn("ADSRoles", "ROLE_NAME"), SUPER_ADMIN, QueryConstants.EQUAL));
			
			SelectQuery query = new SelectQueryImpl(Table.getTable("O365DelegatedVTenants"));
			query.addJoin(new Join("O365DelegatedVTenants", "ADSRoles", new String[] {"ROLE_ID"}, new String[] {"ROLE_ID"}, Join.INNER_JOIN));
			// INNER join here, so only delegations whose tenant maps to a configured account are
			// grouped.
			query.addJoin(new Join("O365DelegatedVTenants", "O365AccountConfiguration", new String[] {"DELEGATED_TENANT"}, new String[] {"O365_ACCOUNT"}, Join.INNER_JOIN));
			query.setCriteria(c);
			query.addSelectColumn(Column.getColumn("O365AccountConfiguration","O365_ACCOUNT_ID"));
			query.addSelectColumn(Column.getColumn("O365DelegatedVTenants","VIRTUAL_TENANT_ID"));
			
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet=relationalAPI.executeQuery(query, connection);
			// Groups virtual tenant ids by account id. For example, rows (5,11), (5,12) and (7,11)
			// give {5:{11,12}, 7:{11}}.
			while(dataSet.next())
			{
				Long accId=dataSet.getAsLong("O365_ACCOUNT_ID");
				Long vTId=dataSet.getAsLong("VIRTUAL_TENANT_ID");
				if(accountVTsWithSuperAdminRole.containsKey(accId))
				{
					accountVTsWithSuperAdminRole.get(accId).add(vTId);
				}
				else
				{
					HashSet<Long> vTs=new HashSet<Long>();
					vTs.add(vTId);
					accountVTsWithSuperAdminRole.put(accId, vTs);
				}
			}
		}
		catch (Exception ex)
		{
			out.log(Level.INFO, ex.getMessage(), ex);
		}
		finally
		{
			// The connection and data set are released in every case; if reading fails midway, the
			// map built so far is still returned.
			DBUtil.safeClose(connection, dataSet);
		}
		return accountVTsWithSuperAdminRole;
	}
	
	/**
	 * Returns the user id of the default admin, looked up once and cached
	 */
	public static Long getDefaultAdminUserId() throws DataAccessException
	{
		// Double-checked locking: the lock is taken only while the value is unset. If the lookup
		// returns null, the field stays null and the lookup repeats on later calls.
		if (defaultAdmin == null)
		{
			synchronized (RoleHandler.class) {
				if (defaultAdmin == null)
				{
					defaultAdmin = AuthUtil.getUserId("admin",AuthConstants.O365_AUTHENTICATION);
				}
			}
		}
		return defaultAdmin;
	}
	
	/**
	 * Returns the logged-in user's id when a credential is present on the current request context,
	 * otherwise the default admin's id.
	 */
	public static Long getDefaultOrCurrentUserId() throws DataAccessException
	{
		if (AuthUtil.getUserCredential() != null) {
			return AuthUtil.getUserCredential().getUserId();
		}
		return getDefaultAdminUserId();
	}
	
	/**
	 * Reports whether the default admin's password differs from the default one, by hashing the
	 * default with the stored salt and algorithm and comparing it to the stored hash.
	 */
	public static Boolean isAdminPwdChanged() {
		try
		{
			DataObject accountDO = AuthDBUtil.getAccountPasswordDO("admin", "System", AuthConstants.O365_AUTHENTICATION);
			
			 Row passRow = accountDO.getFirstRow("currentPass");
			 String salt = (String) passRow.get("SALT");
			 String algorithm = (String) passRow.get("ALGORITHM");
			 String password = (String) passRow.get("PASSWORD");
			 String adminDefaultPwd = getAdminDefaultPassword(); 
			 String adminPassword = AuthUtil.getEncryptedPassword(adminDefaultPwd, salt, algorithm);
			 
			 // Only a mismatch returns true; a matching hash or any failure while reading the
			 // password row returns false.
			 if(!password.equals(adminPassword))
			 {
				 return true;
			 }
		}
		catch (Exception ex)
		{
			out.log(Level.INFO, ex.getMessage(), ex);
		}
		return false;
	}

	
	/**
	 * Computes the default admin password once: "admin" unless the product runs as an AWS image,
	 * in which case it is the EC2 instance id read from the instance metadata service.
	 */
	public static String getAdminDefaultPassword()
	{
		if(admin_default_password == null)
		{
			admin_default_password = new String("admin");
			String isAWSImage = null;			
			isAWSImage = CommonUtil.getProductParamValue(CommonUtil.getProductId(), "IS_AWS_IMAGE");			
			// An unset IS_AWS_IMAGE flag also triggers the probe, and the outcome is saved as the
			// flag so later starts skip or repeat it accordingly.
			if(isAWSImage == null || isAWSImage.equalsIgnoreCase("true"))
			{
				String product_id = CommonUtil.getProductId().toString();				
				try
				{
					String EC2Id = null;
					URL EC2MetaData = new URL("http://169.254.169.254/latest/meta-data/instance-id");
					URLConnection EC2MD = EC2MetaData.openConnection();
					BufferedReader in = new BufferedReader(new InputStreamReader(EC2MD.getInputStream()));
					String inputLine;
					// Keeps only the last line of the response. If the response has no lines, the
					// password becomes null and the lookup runs again on the next call.
					while ((inputLine = in.readLine()) != null)
						EC2Id = inputLine;

					admin_default_password = EC2Id;
					in.close();
					CommonUtil.setProductParamValue(product_id, "IS_AWS_IMAGE", "true");
					out.log(Level.INFO, "Connected to AWS Magic IP.This is an AWS Instance.");				
				}
				catch(Exception e)
				{
					// Any failure to reach the metadata endpoint marks the product as not an AWS
					// image and keeps the "admin" default.
					CommonUtil.setProductParamValue(product_id, "IS_AWS_IMAGE", "false");
					out.log(Level.INFO, "Unable to connect to AWS Magic IP.This is not an AWS Instance.");
				}
			}
		}
		return admin_default_password;
	}	
	
	/**
	 * Get the list of roles with technician privileges
	 */
	public static JSONArray getRoles()
	{
		JSONArray roles = null;
		try
		{
			//Roles of non-inbuilt PRODUCT_USER technicians outside the product domain are excluded
			SelectQuery excludeRolesQuery = new SelectQueryImpl(Table.getTable("ADSRoles"));
			// Chain from the product role through the user's login and account to their
			// authorization role, so the login name, login domain and authorization role can all
			// be filtered in one subquery.
			excludeRolesQuery.addJoin(new Join("ADSRoles", "O365DelegatedVTenants", new String[] {"ROLE_ID"}, new String[] {"ROLE_ID"}, Join.INNER_JOIN));
			excludeRolesQuery.addJoin(new Join("O365DelegatedVTenants", "AaaUser", new String[] {"USER_ID"}, new String[] {"USER_ID"}, Join.INNER_JOIN));			
			excludeRolesQuery.addJoin(new Join("AaaUser", "AaaLogin", new String[] {"USER_ID"}, new String[] {"USER_ID"}, Join.INNER_JOIN));
			excludeRolesQuery.addJoin(new Join("AaaLogin", "AaaAccount", new String[] {"LOGIN_ID"}, new String[] {"LOGIN_ID"}, Join.INNER_JOIN));
			excludeRolesQuery.addJoin(new Join("AaaAccount", "AaaAuthorizedRole", new String[] {"ACCOUNT_ID"}, new String[] {"ACCOUNT_ID"}, Join.INNER_JOIN));
			excludeRolesQuery.addJoin(new Join("AaaAuthorizedRole", "AaaRole", new String[] {"ROLE_ID"}, new String[] {"ROLE_ID"}, Join.INNER_JOIN));
			Criteria excludeRolesCriteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), ProductHandler.getProductDefaults().getInbuiltTechnicians().toArray(), QueryConstants.NOT_IN);
			excludeRolesCriteria = DBUtil.andCriteria(excludeRolesCriteria,new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), AuthConstants.O365_AUTHENTICATION, QueryConstants.NOT_EQUAL));
			excludeRolesCriteria = DBUtil.andCriteria(excludeRolesCriteria,new Criteria(Column.getColumn("AaaRole", "NAME"), "PRODUCT_USER", QueryConstants.EQUAL));

			excludeRolesQuery.setCriteria(excludeRolesCriteria);
			excludeRolesQuery.addSelectColumn(Column.getColumn("ADSRoles", "ROLE_ID"));
			DerivedColumn excludedRoles = new DerivedColumn("EXCLUDED_ROLE_IDS", excludeRolesQuery);
			
			// Returns every product role whose id is not in the subquery's result, which is
			// evaluated in the database as a NOT IN list.
			DataObject dbObj = CommonUtil.getPersistence().get("ADSRoles", new Criteria(Column.getColumn("ADSRoles", "ROLE_ID"),excludedRoles, QueryConstants.NOT_IN));

			// Returns null, not an empty array, when no roles remain or the query fails.
			if(!dbObj.isEmpty())
			{
				roles = new JSONArray();

				Iterator iter = dbObj.getRows("ADSRoles");
				while (iter.hasNext())
				{
					Row row = (Row) iter.next();
					JSONObject roleDetails = new JSONObject();

					roleDetails.put("ROLE_ID", (Long) row.get("ROLE_ID"));
					roleDetails.put("ROLE_NAME", (String) row.get("ROLE_NAME"));
					// The id and name are repeated under SERVER_VALUE and CLIENT_VALUE for
					// consumers that read those keys.
					roleDetails.put("SERVER_VALUE", (Long) row.get("ROLE_ID"));
					roleDetails.put("CLIENT_VALUE", (String) row.get("ROLE_NAME"));
					roles.put(roleDetails);

				}
			}
		}
		catch (Exception ex)
		{
			out.log(Level.INFO, ex.getMessage(), ex);
		}

		return roles;
	}	
	
	/**
	 * Returns the names of the roles delegated to the user, or null when the user has no
	 * delegation rows or the lookup fails.
	 */
	public static JSONArray getUserRoles(Long userId)
	{
		JSONArray roles = null;
		try
		{
			List<String> tableList = new ArrayList<String>();
			tableList.add("ADSRoles");
			tableList.add("O365DelegatedVTenants");
			
			Criteria crit = new Criteria(Column.getColumn("O365DelegatedVTenants", "USER_ID"),userId , QueryConstants.EQUAL);

			// Fetches rows of both tables that match the user's delegation rows; only the role
			// rows are read below.
			DataObject dbObj = CommonUtil.getPersistence().get(tableList, crit);

			if(!dbObj.isEmpty())
			{
				roles = new JSONArray();

				Iterator iter = dbObj.getRows("ADSRoles");
				while (iter.hasNext())
				{
					Row row = (Row) iter.next();
					roles.put((String) row.get("ROLE_NAME"));
				}
			}
		}
		catch (Exception ex)
		{
			out.log(Level.INFO, ex.getMessage(), ex);
		}

		return roles;
	}

	/**
	 * Only accounts in the product's own authentication domain may change passwords; the match
	 * ignores case, and a null domainName throws.
	 */
	public static boolean canChangePassword(String domainName) 
	{
		if (domainName.equalsIgnoreCase(AuthConstants.O365_AUTHENTICATION))
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Get the users associated to a role
	 * 
	 * @param roleId - role id of a role to get the associated users
	 * 
	 * @return users object containing the user names associated to a role
	 */
	public static JSONArray getAssociatedUsers(Long roleId)
	{
		return getAssociatedUsers(roleId,null);
	}
	
	/**
	 * Get the users associated to a role
	 * 
	 * @param roleId - role id of a role to get the associated users
	 * @param searchKey - string used to search users
	 * 
	 * @return users object containing the user names associated to a role
	 */
	public static JSONArray getAssociatedUsers(Long roleId,String searchKey) 
	{
		DataSet dataSet = null;
		Connection connection = null;
		JSONArray userNames = new JSONArray();
		try 
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
			query.addSelectColumn(Column.getColumn("AaaLogin", "NAME"));
			query.addSelectColumn(Column.getColumn("AaaLogin", "DOMAINNAME"));
			Criteria criteria = new Criteria(Column.getColumn("O365DelegatedVTenants", "ROLE_ID"), roleId, QueryConstants.EQUAL);
			
			// A null or empty search key skips the name filter, so all users of the role are
			// returned.
			if(searchKey != null && !searchKey.equals(""))
			{
				criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin", "NAME"), searchKey,QueryConstants.CONTAINS, false));
			}
			
			query.addJoin(new Join("AaaLogin", "O365DelegatedVTenants",new String[]{"USER_ID"},new String[]{"USER_ID"},Join.INNER_JOIN));
			query.setCriteria(criteria);
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(query, connection);
			// A HashSet drops duplicates, since one user can hold the role on several delegation
			// rows; the resulting order is not defined.
			HashSet<String> users = new HashSet<String>();
			while (dataSet.next()) 
			{
				String domain = dataSet.getAsString("DOMAINNAME");
				// Product-domain users are listed by bare name, others as name@domain, for example
				// "jsmith@corp".
				if(domain.equalsIgnoreCase(AuthConstants.O365_AUTHENTICATION))
				{
					users.add(dataSet.getAsString("NAME"));
				}
				else
				{
					users.add(dataSet.getAsString("NAME") + "@" + domain);
				}
			}
			for(String user:users)
			{
				userNames.put(user);
			}	
		}
		catch (Exception e)
		{
			out.log(Level.INFO, e.getMessage(), e);
		}
		finally
		{
			DBUtil.safeClose(connection, dataSet);
		}
		return userNames;
	}

	/**
	 * Get the list of actions delegated to a role.
	 */
	public static JSONArray getDelegatedActionIds(Long roleId)
	{
		JSONArray array = new JSONArray();
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSActions"));
			query.addSelectColumn(Column.getColumn(null, "*"));
			query.addJoin(new Join("ADSActions", "ADSRoleVsActions", new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, Join.INNER_JOIN));
			query.addJoin(new Join("ADSRoleVsActions", "ADSRoles", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
			query.setCriteria(new Criteria(Column.getColumn("ADSRoles", "ROLE_ID"), roleId, QueryConstants.EQUAL));

			// Sorts the role's actions by their PRIORITY column before the hierarchy is built.
			SortColumn sortCol = new SortColumn(Column.getColumn("ADSActions", "PRIORITY"), true);

			DataObject dObj = CommonUtil.getPersistenceLite().get(query);
			dObj.sortRows("ADSActions", new SortColumn[] { sortCol });
			// Adds every action type row to the same data object so the hierarchy builder can read
			// action types along with the actions.
			dObj.append(CommonUtil.getPersistenceLite().get("ADSActionTypes", (Criteria) null));
			array = HDTRoleHandler.getActionsHierarchy(dObj, "ADSActions", null, 0, -1);
		}
		catch (Exception e)
		{
			out.log(Level.INFO, e.getMessage(), e);
		}
		// On failure an empty array is returned.
		return array;
	}

	/**
	 * Checks whether the given menu is in the list of LHS menus
	 */
	public static boolean hasLhsProperty(ArrayList lhsmenus,String menu)
	{
		return lhsmenus.contains(menu) ? true : false;
	}
	
	/**
	 * Check if the logged in user can delegate a report and if the user
	 * is allowed to view the report under given accountId context
	 * 
	 * @param userId
	 *            User Id of logged in user
	 * @param reportId
	 *            Id of the report that needs to be checked
	 * @return
	 *         <code>true</code> if report is allowed for delegation and can be accessed;
	 *         <code>false</code> otherwise
	 */
	public static boolean isDelegatedReport(Long userId, Long reportId, Long accountId) 
	{
		// Default admins, and super admins of this account or of all accounts, may see every
		// report without the delegation query.
		if (isDefaultAdmin(userId) || isSuperAdmin(userId, accountId))
		{
			return true;
		}

		Boolean allowed = false;
		try
		{
			// Otherwise the report is allowed when one of the actions linked to it belongs to a
			// role delegated to this technician.
			SelectQuery query = new SelectQueryImpl(Table.getTable("O365ActionVsReports"));
			query.addSelectColumn(Column.getColumn(null, "*"));
			query.addJoin(new Join("O365ActionVsReports", "ADSRoleVsActions", 
							new String[] { "ACTION_ID" }, new String[] { "ACTION_ID" }, Join.INNER_JOIN)
						 );
			query.addJoin(new Join("ADSRoleVsActions", "ADSRoles", 
							new String[] { "ROLE_ID" }, new String[] { "ROLE_ID" }, Join.INNER_JOIN)
						 );
			query.addJoin(new Join("ADSRoles", "ADSTechnicianDelegatedRoles",
							new String[] { "ROLE_ID" }, new String[] { "ROLE_ID" }, Join.INNER_JOIN)
						 );

			Criteria c = new Criteria(Column.getColumn("ADSTechnicianDelegatedRoles", "USER_ID"), userId, QueryConstants.EQUAL);
			c = c.and(new Criteria(Column.getColumn("O365ActionVsReports", "REPORT_ID"), reportId, QueryConstants.EQUAL));
			// With a null accountId no account filter is added, so a delegation on any account
			// grants access.
			if (accountId!=null) // Check if reports are allowed to access under given accountID
			{
				query.addJoin(new Join("ADSTechnicianDelegatedRoles", "O365AccountConfiguration",
								new String[] { "DOMAIN_NAME" }, new String[] { "O365_ACCOUNT" }, Join.LEFT_JOIN)
							 );
				Criteria accountCrit = new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
				accountCrit = accountCrit.or(new Criteria(Column.getColumn("ADSTechnicianDelegatedRoles", "DOMAIN_NAME"), "o365.admin.technicians.delegated_object.all_accounts", QueryConstants.EQUAL));
				c = c.and(accountCrit);
			}
			query.setCriteria(c);
			DataObject dObj = CommonUtil.getPersistence().get(query);
			// Any matching row grants access; errors leave the result false.
			if (dObj.size("O365ActionVsReports") > 0)
			{
					allowed = true;
			}
		}
		catch (Exception e)
		{
			out.log(Level.INFO, e.getMessage(), e);
		}
		return allowed;
	}
	
	/**
	 * Gets list of user ids associated with a role
	 */
	public static ArrayList<Long> getAssociatedUserIds(Long roleId) throws Exception
	{
		// Collects one user id per delegation row of the role, so a user with several rows appears
		// more than once; failures are logged and yield the ids gathered so far.
		ArrayList<Long> loginIds = new ArrayList<Long>();
		try
		{
			Criteria c=new Criteria(Column.getColumn("O365DelegatedVTenants", "ROLE_ID"),roleId, QueryConstants.EQUAL);
			DataObject dObj = CommonUtil.getPersistence().get("O365DelegatedVTenants",c);
			
			if(!dObj.isEmpty())
			{
				Iterator itr = dObj.getRows("O365DelegatedVTenants");
				while(itr.hasNext())
				{
					Row row = (Row)itr.next();
					loginIds.add((Long)row.get("USER_ID"));
				}
			}
		}
		catch(Exception e)
		{
			out.log(Level.INFO, e.getMessage(), e);			
		}
		return loginIds;	
	}
	
}
