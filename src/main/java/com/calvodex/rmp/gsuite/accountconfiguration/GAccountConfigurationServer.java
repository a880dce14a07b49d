package com.calvodex.rmp.gsuite.accountconfiguration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.rmp.gsuite.account.GAccountUtil;
import com.calvodex.rmp.gsuite.util.GResponse;
import com.calvodex.rmp.gsuite.util.GUtil;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.admin.directory.Directory;
import com.google.api.services.admin.directory.model.User;
import com.google.api.services.admin.directory.model.Users;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Adds, changes and removes the Google Workspace accounts (RMPGSuiteAccountConfiguration). An
 * account is a domain (TYPE 1, reached through a service account) or an e-mail address (TYPE 0).
 * An account added for ADMP keeps the ADMP id (ADMP_ID) as its ACCOUNT_ID, so ADMP removes it by
 * that id.
 */
public class GAccountConfigurationServer
{
	private static final String ACCOUNT_TABLE = "RMPGSuiteAccountConfiguration";

	/** Folder, under the product folder, of the uploaded service account credentials files. */
	private static final String CREDENTIALS_FOLDER = "Google Apps";

	private static final String USERS_TABLE = "RMPGSuiteUsers";

	private static final String DIRECTORY_USER_SCOPE = "https://www.googleapis.com/auth/admin.directory.user.readonly";

	private static final String APPLICATION_NAME = "Google Workspace Backup";

	public static GResponse addNewAccount(JSONObject params) throws Exception
	{
		GResponse result = new GResponse();
		String userId = params.getString("USER_ID");
		// A duplicate is an existing ADMP_ID (-1 when none is given) or an existing USER_ID
		// matched without regard to case.
		if (GAccountUtil.getAccountName(params.optLong("ADMP_ID", -1)) != null || findAccount(userId) != null)
		{
			return result.failed("rmp.gsuite.configuration.account_already_configured");
		}
		DataObject dataObject = new WritableDataObject();
		Row row = new Row(ACCOUNT_TABLE);
		if (params.has("ADMP_ID"))
		{
			// Without ADMP_ID, ACCOUNT_ID is left unset and persistence assigns it; it is read
			// back from the returned DataObject below.
			row.set("ACCOUNT_ID", params.getLong("ADMP_ID"));
		}
		row.set("USER_ID", userId);
		row.set("TYPE", userId.contains("@") ? 0 : 1);
		row.set("SERVICE_ACCOUNT_USER_ID", params.optString("SERVICE_ACCOUNT_USER_ID", null));
		dataObject.addRow(row);
		dataObject = CommonUtil.getPersistence().add(dataObject);
		long accountId = (Long) dataObject.getFirstRow(ACCOUNT_TABLE).get("ACCOUNT_ID");
		// The id goes into params so the uploaded file is named after it, e.g. account_7.p12.
		params.put("ACCOUNT_ID", accountId);
		// Must run after the row is added, since setCredentialsFile updates that row.
		setCredentialsFile(accountId, params);
		GUtil.getLogger().logInfo("Google account " + userId + " added");
		return result.success();
	}

	public static GResponse updateAccount(JSONObject params) throws Exception
	{
		GResponse result = new GResponse();
		long accountId = params.getLong("ACCOUNT_ID");
		DataObject dataObject = CommonUtil.getPersistence().get(ACCOUNT_TABLE, accountCriteria(accountId));
		if (dataObject.isEmpty())
		{
			return result.failed("rmp.gsuite.configuration.failed_to_update_account");
		}
		Row row = dataObject.getFirstRow(ACCOUNT_TABLE);
		String userId = params.getString("USER_ID");
		row.set("USER_ID", userId);
		// TYPE is recomputed because USER_ID may have changed between an address and a domain.
		row.set("TYPE", userId.contains("@") ? 0 : 1);
		// Left unchanged when the request does not carry it.
		if (params.has("SERVICE_ACCOUNT_USER_ID"))
		{
			row.set("SERVICE_ACCOUNT_USER_ID", params.getString("SERVICE_ACCOUNT_USER_ID"));
		}
		dataObject.updateRow(row);
		CommonUtil.getPersistence().update(dataObject);
		setCredentialsFile(accountId, params);
		return result.success();
	}

	/** Every column of the account's row; failed when there is no such account. */
	public static GResponse getAccountDetails(long accountId) throws Exception
	{
		GResponse result = new GResponse();
		DataObject dataObject = CommonUtil.getPersistence().get(ACCOUNT_TABLE, accountCriteria(accountId));
		if (dataObject.isEmpty())
		{
			return result.failed("rmp.gsuite.configuration.failed_to_fetch_account_details");
		}
		Row row = dataObject.getFirstRow(ACCOUNT_TABLE);
		for (Object column : row.getColumns())
		{
			// The credentials file location is never returned.
			if (!"CREDENTIALS_FILE_LOCATION".equals(column) && row.get((String) column) != null)
			{
				result.put((String) column, row.get((String) column));
			}
		}
		return result.success();
	}

	/** Removes the account and its credentials file; the result holds its name as ACCOUNT_NAME. */
	public static GResponse deleteAccount(long accountId) throws Exception
	{
		GResponse result = new GResponse();
		DataObject dataObject = CommonUtil.getPersistence().get(ACCOUNT_TABLE, accountCriteria(accountId));
		if (dataObject.isEmpty())
		{
			return result.failed("rmp.gsuite.configuration.failed_to_delete_account");
		}
		Row row = dataObject.getFirstRow(ACCOUNT_TABLE);
		result.put("ACCOUNT_NAME", String.valueOf(row.get("USER_ID")));
		Object credentialsFile = row.get("CREDENTIALS_FILE_LOCATION");
		// The row is removed first; the file is deleted only if its canonical path is inside the
		// credentials folder, so a stored location elsewhere is left on disk.
		CommonUtil.getPersistence().delete(accountCriteria(accountId));
		if (credentialsFile != null && new File(credentialsFile.toString()).getCanonicalFile().toPath().startsWith(getCredentialsFolder().getCanonicalFile().toPath()))
		{
			Files.deleteIfExists(new File(credentialsFile.toString()).toPath());
		}
		return result.success();
	}

	/** The configured accounts (every column but the credentials file), as ACCOUNTS. */
	public static GResponse getConfiguredAccounts(JSONObject params) throws Exception
	{
		GResponse result = new GResponse();
		JSONArray accounts = new JSONArray();
		DataObject dataObject = CommonUtil.getPersistence().get(ACCOUNT_TABLE, (Criteria) null);
		for (Iterator<?> rows = dataObject.getRows(ACCOUNT_TABLE); rows.hasNext();)
		{
			Row row = (Row) rows.next();
			JSONObject account = new JSONObject();
			for (Object column : row.getColumns())
			{
				if (!"CREDENTIALS_FILE_LOCATION".equals(column) && row.get((String) column) != null)
				{
					account.put((String) column, row.get((String) column));
				}
			}
			accounts.put(account);
		}
		result.put("ACCOUNTS", accounts);
		return result.success();
	}

	/**
	 * Reads the users of the account's domain from the Google Directory API, through its service
	 * account acting as the account's admin (USER_ID), into RMPGSuiteUsers (TYPE 0); users no
	 * longer there are marked IS_DELETED.
	 */
	public static GResponse refreshAccount(long accountId, String sessionId) throws Exception
	{
		GResponse result = new GResponse();
		DataObject account = CommonUtil.getPersistence().get(ACCOUNT_TABLE, accountCriteria(accountId));
		if (account.isEmpty())
		{
			return result.failed("rmp.gsuite.configuration.failed_to_refresh_account");
		}
		Row accountRow = account.getFirstRow(ACCOUNT_TABLE);
		String adminId = String.valueOf(accountRow.get("USER_ID"));
		HttpTransport httpTransport = new NetHttpTransport();
		JacksonFactory jsonFactory = new JacksonFactory();
		// Signs with the service account's P12 key and acts as the admin in USER_ID, limited to
		// the read-only Directory user scope.
		GoogleCredential credential = new GoogleCredential.Builder().setTransport(httpTransport).setJsonFactory(jsonFactory)
				.setServiceAccountId(String.valueOf(accountRow.get("SERVICE_ACCOUNT_USER_ID")))
				.setServiceAccountScopes(Arrays.asList(DIRECTORY_USER_SCOPE))
				.setServiceAccountUser(adminId)
				.setServiceAccountPrivateKeyFromP12File(new File(String.valueOf(accountRow.get("CREDENTIALS_FILE_LOCATION")))).build();
		Directory directory = new Directory.Builder(httpTransport, jsonFactory, credential).setApplicationName(APPLICATION_NAME).build();
		String domain = adminId.contains("@") ? adminId.substring(adminId.indexOf('@') + 1) : adminId;

		// Stored users are read once and matched in memory; nothing is written until every page
		// has been read, so an API error leaves them unchanged.
		DataObject stored = CommonUtil.getPersistence().get(USERS_TABLE, new Criteria(Column.getColumn(USERS_TABLE, "ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
		Set<String> seen = new HashSet<String>();
		String pageToken = null;
		do
		{
			// 500 is the largest page the Directory API returns.
			Users users = directory.users().list().setDomain(domain).setMaxResults(500).setPageToken(pageToken).execute();
			if (users.getUsers() != null)
			{
				for (User user : users.getUsers())
				{
					seen.add(user.getId());
					Criteria userCriteria = new Criteria(Column.getColumn(USERS_TABLE, "USER_UNIQUE_ID"), user.getId(), QueryConstants.EQUAL);
					Row row = stored.getRow(USERS_TABLE, userCriteria);
					boolean isNew = row == null;
					if (isNew)
					{
						row = new Row(USERS_TABLE);
						row.set("ACCOUNT_ID", accountId);
						row.set("USER_UNIQUE_ID", user.getId());
						row.set("TYPE", 0);
					}
					// Falls back to the primary e-mail when the user has no name.
					row.set("DISPLAY_NAME", user.getName() == null ? user.getPrimaryEmail() : user.getName().getFullName());
					row.set("PRIMARY_EMAIL", user.getPrimaryEmail());
					// A user who appears again is no longer marked deleted.
					row.set("IS_DELETED", false);
					if (isNew)
					{
						stored.addRow(row);
					}
					else
					{
						stored.updateRow(row);
					}
				}
			}
			// A null token means the last page has been read.
			pageToken = users.getNextPageToken();
		}
		while (pageToken != null);
		for (Iterator<?> rows = stored.getRows(USERS_TABLE); rows.hasNext();)
		{
			Row row = (Row) rows.next();
			// Runs only after all pages are read, so a user on any page is kept. Only TYPE 0 rows
			// are marked, and rows already deleted are not updated again.
			if (Integer.valueOf(0).equals(row.get("TYPE")) && !seen.contains(String.valueOf(row.get("USER_UNIQUE_ID"))) && !Boolean.TRUE.equals(row.get("IS_DELETED")))
			{
				row.set("IS_DELETED", true);
				stored.updateRow(row);
			}
		}
		CommonUtil.getPersistence().update(stored);
		GUtil.getLogger().logInfo("Google account " + adminId + " refreshed: " + seen.size() + " users");
		return result.success();
	}

	/** The account's (ACCOUNT_ID) users that are not deleted, with their USER_UNIQUE_ID and the given columns, as USERS. */
	public static GResponse getUsers(JSONObject params, String... columns) throws Exception
	{
		GResponse result = new GResponse();
		Criteria criteria = new Criteria(Column.getColumn(USERS_TABLE, "ACCOUNT_ID"), params.getLong("ACCOUNT_ID"), QueryConstants.EQUAL);
		// Users marked deleted by refreshAccount are left out.
		criteria = criteria.and(new Criteria(Column.getColumn(USERS_TABLE, "IS_DELETED"), false, QueryConstants.EQUAL));
		DataObject dataObject = CommonUtil.getPersistence().get(USERS_TABLE, criteria);
		JSONArray users = new JSONArray();
		for (Iterator<?> rows = dataObject.getRows(USERS_TABLE); rows.hasNext();)
		{
			Row row = (Row) rows.next();
			// USER_UNIQUE_ID is always present; the other requested columns are added only when
			// not null.
			JSONObject user = new JSONObject().put("USER_UNIQUE_ID", row.get("USER_UNIQUE_ID"));
			for (String column : columns)
			{
				if (row.get(column) != null)
				{
					user.put(column, row.get(column));
				}
			}
			users.put(user);
		}
		result.put("USERS", users);
		return result.success();
	}

	private static Criteria accountCriteria(long accountId)
	{
		return new Criteria(Column.getColumn(ACCOUNT_TABLE, "ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
	}

	private static Long findAccount(String userId) throws Exception
	{
		// The false argument makes the match case-insensitive.
		Criteria criteria = new Criteria(Column.getColumn(ACCOUNT_TABLE, "USER_ID"), userId, QueryConstants.EQUAL, false);
		DataObject dataObject = CommonUtil.getPersistence().get(ACCOUNT_TABLE, criteria);
		return dataObject.isEmpty() ? null : (Long) dataObject.getFirstRow(ACCOUNT_TABLE).get("ACCOUNT_ID");
	}

	private static File getCredentialsFolder()
	{
		// Resolved against the process working directory.
		return new File(System.getProperty("user.dir"), CREDENTIALS_FOLDER);
	}

	/**
	 * Stores where the account's credentials file is: the uploaded file (CREDENTIALS_FILE, saved in
	 * the credentials folder) or a file already in place in that folder (CREDENTIALS_FILE_LOCATION). Without
	 * either the stored location stays.
	 */
	private static void setCredentialsFile(long accountId, JSONObject params) throws Exception
	{
		String location = params.optString("CREDENTIALS_FILE_LOCATION", null);
		Object upload = params.opt("CREDENTIALS_FILE");
		if (upload instanceof InputStream)
		{
			File folder = getCredentialsFolder();
			folder.mkdirs();
			// One fixed file name per account, so a new upload replaces the previous one.
			File file = new File(folder, "account_" + accountId + ".p12");
			Files.copy((InputStream) upload, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			location = file.getPath();
		}
		else if (location != null)
		{
			// Canonical paths resolve ".." and links before the folder check, and the canonical
			// form is what gets stored.
			File file = new File(location).getCanonicalFile();
			if (!file.toPath().startsWith(getCredentialsFolder().getCanonicalFile().toPath()))
			{
				throw new IllegalArgumentException("The credentials file must be in the credentials folder");
			}
			location = file.getPath();
		}
		// With neither an upload nor a location the stored location stays as it is.
		if (location == null)
		{
			return;
		}
		DataObject dataObject = CommonUtil.getPersistence().get(ACCOUNT_TABLE, accountCriteria(accountId));
		// The account row must already exist; both callers write it first.
		Row row = dataObject.getFirstRow(ACCOUNT_TABLE);
		row.set("CREDENTIALS_FILE_LOCATION", location);
		dataObject.updateRow(row);
		CommonUtil.getPersistence().update(dataObject);
	}
}
