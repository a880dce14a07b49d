package com.calvodex.rmp.sharepoint.configuration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.office365.configuration.TenantConfigurationServer;
import com.calvodex.rmp.sharepoint.SPConstants;
import com.calvodex.rmp.sharepoint.sites.SPLicenseManagerServer;
import com.calvodex.rmp.util.RmpPaths;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

/**
 * The SharePoint accounts (RMPSPConfiguration), each tied to a Microsoft 365 tenant whose app
 * credentials it uses.
 */
public class SPConfigurationServer
	{
		private static final String SP_CONFIGURATION = "RMPSPConfiguration";
		private static final String O365_ACCOUNT_CONFIGURATION = "RMPO365AccountConfiguration";
		private static final String CERT_THUMBPRINT = "CERT_THUMBPRINT";

		/** Tenant columns copied into the details of a SharePoint account when credentials are asked for. */
		private static final String[] CREDENTIAL_COLUMNS = { "CLIENT_ID", "CLIENT_SECRET", "PFX_PASSWORD", "AZURE_ENVIRONMENT", "AZURE_TENANT_ID" };

		/**
		 * Every column of the SharePoint account with the name of its tenant (TENANT_NAME); with
		 * withCredentials also the tenant's app credentials. NoTenants when there is no such account.
		 */
		public static JSONObject getSPAccountDetails(long spAccountId, boolean withCredentials)
			{
				JSONObject details = new JSONObject();
				try
					{
						Criteria criteria = new Criteria(Column.getColumn(SP_CONFIGURATION, "SP_ACCOUNT_ID"), spAccountId, QueryConstants.EQUAL);
						DataObject dataObject = CommonUtil.getPersistence().get(SP_CONFIGURATION, criteria);
						if (dataObject.isEmpty())
							{
								// put answers the same object, so the result is exactly
								// {"NoTenants": true}.
								return details.put("NoTenants", true);
							}
						Row row = dataObject.getFirstRow(SP_CONFIGURATION);
						for (Object column : row.getColumns())
							{
								Object value = row.get((String) column);
								// Null columns are left out, so callers read them with opt and a
								// default.
								if (value != null)
									{
										details.put((String) column, value);
									}
							}
						// -1 is passed when the account row has no O365_ACCOUNT_ID.
						JSONObject tenant = TenantConfigurationServer.getAccountDetails(details.optLong("O365_ACCOUNT_ID", -1L), withCredentials);
						// Empty string when the tenant details carry no O365_ACCOUNT.
						details.put("TENANT_NAME", tenant.optString("O365_ACCOUNT", ""));
						if (withCredentials)
							{
								for (String column : CREDENTIAL_COLUMNS)
									{
										// Only credentials the tenant has are copied. A tenant
										// value replaces a column of the SharePoint row with the
										// same name.
										if (tenant.has(column))
											{
												details.put(column, tenant.get(column));
											}
									}
							}
					}
				catch (Exception e)
					{
						// A failure after the row was read answers the details gathered so far,
						// without NoTenants.
						LogWriter.sharepoint.severe("SPConfigurationServer.getSPAccountDetails() - " + LogWriter.getStackTrace(e));
					}
				return details;
			}

		/** Password of the app certificate of the SharePoint account's tenant; empty when it has none. */
		public static String getPfxPasswordUsingSPAccountId(Long spAccountId)
			{
				// Also empty when the account does not exist or the lookup fails.
				return getSPAccountDetails(spAccountId, true).optString("PFX_PASSWORD", "");
			}

		/** The row of the SharePoint account's Microsoft 365 tenant (RMPO365AccountConfiguration), with its credentials. */
		public static DataObject getSPAccountDo(Long spAccountId) throws Exception
			{
				// With no such account, or no tenant id on it, the query runs with -1.
				long o365AccountId = getSPAccountDetails(spAccountId, false).optLong("O365_ACCOUNT_ID", -1L);
				return CommonUtil.getPersistence().get(O365_ACCOUNT_CONFIGURATION, new Criteria(Column.getColumn(O365_ACCOUNT_CONFIGURATION, "O365_ACCOUNT_ID"), o365AccountId, QueryConstants.EQUAL));
			}

		/** Thumbprint of the app certificate last loaded for the SharePoint account; null when none was. */
		public static String getCertThumbPrintUsingSPAccountId(Long spAccountId)
			{
				// Null both when the column is null (it is left out of the details) and when the
				// account is missing.
				Object thumbPrint = getSPAccountDetails(spAccountId, false).opt(CERT_THUMBPRINT);
				return thumbPrint != null ? thumbPrint.toString() : null;
			}

		/**
		 * Loads the app certificate (PFX file) of the account and answers its thumbprint (SHA-1 of the certificate,
		 * upper-case hex). A thumbprint other than the stored one is stored for the account. When the file cannot be
		 * loaded the stored thumbprint is answered.
		 */
		public static String isPFXFileLoaded(Long spAccountId, String clientId, String pfxFilePath, String pfxPassword, String certThumbPrint)
			{
				// try-with-resources closes the file on every path, including the early return.
				try (FileInputStream pfxStream = new FileInputStream(pfxFilePath))
					{
						// A null password loads the keystore with an empty password.
						char[] password = pfxPassword != null ? pfxPassword.toCharArray() : new char[0];
						KeyStore keyStore = KeyStore.getInstance("PKCS12");
						keyStore.load(pfxStream, password);
						Enumeration<String> aliases = keyStore.aliases();
						while (aliases.hasMoreElements())
							{
								// Only the first alias that has a certificate is used; the return
								// inside the loop ends the search.
								Certificate certificate = keyStore.getCertificate(aliases.nextElement());
								if (certificate == null)
									{
										continue;
									}
								// SHA-1 gives 20 bytes, so the thumbprint is 40 hex digits. %02X
								// keeps a leading zero and prints a negative byte by its unsigned
								// value: 10 gives "0A", -1 gives "FF".
								byte[] digest = MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded());
								StringBuilder thumbPrint = new StringBuilder();
								for (byte b : digest)
									{
										thumbPrint.append(String.format("%02X", b));
									}
								// Case-insensitive, so a stored lower-case thumbprint of the same
								// certificate causes no write. A null stored thumbprint never
								// matches and is replaced.
								if (!thumbPrint.toString().equalsIgnoreCase(certThumbPrint))
									{
										Criteria criteria = new Criteria(Column.getColumn(SP_CONFIGURATION, "SP_ACCOUNT_ID"), spAccountId, QueryConstants.EQUAL);
										DataObject dataObject = CommonUtil.getPersistence().get(SP_CONFIGURATION, criteria);
										// An account with no row gets the new thumbprint answered
										// but nothing stored.
										if (!dataObject.isEmpty())
											{
												Row row = dataObject.getFirstRow(SP_CONFIGURATION);
												row.set(CERT_THUMBPRINT, thumbPrint.toString());
												dataObject.updateRow(row);
												CommonUtil.getPersistence().update(dataObject);
											}
									}
								return thumbPrint.toString();
							}
					}
				catch (Exception e)
					{
						// Only the client id goes to the log.
						LogWriter.sharepoint.severe("SPConfigurationServer.isPFXFileLoaded() - client " + clientId + " " + LogWriter.getStackTrace(e));
					}
				// Also answered when the keystore holds no certificate at all.
				return certThumbPrint;
			}

		/** Deletes the temporary files the backup job left (the Teams data staged under TEAMS_BACKUP_DIR). */
		public static void deleteAllTemporaryFilesForSharepoint(long backupJobId)
			{
				// Plain string concatenation: job 42 gives TEAMS_BACKUP_DIR + "42".
				File jobDir = new File(RmpPaths.TEAMS_BACKUP_DIR + backupJobId);
				try
					{
						if (jobDir.exists())
							{
								// Removes the directory with all its contents. A failure is only
								// logged, and a partly deleted tree may remain.
								FileUtils.deleteDirectory(jobDir);
							}
					}
				catch (Exception e)
					{
						LogWriter.sharepoint.severe("SPConfigurationServer.deleteAllTemporaryFilesForSharepoint() - " + LogWriter.getStackTrace(e));
					}
			}

		/**
		 * Usage figures of each SharePoint account, one record each: sp_account_id, sharepoint_sites,
		 * onedrive_sites and teams_sites (live ones), licensed_sites (those in a backup job) and
		 * backup_jobs.
		 */
		public static List<Properties> getMETrackData()
			{
				List<Properties> accounts = new ArrayList<>();
				try
					{
						DataObject accountRows = CommonUtil.getPersistence().get("RMPSPConfiguration", (Criteria) null);
						for (Iterator<?> rows = accountRows.getRows("RMPSPConfiguration"); rows.hasNext();)
							{
								Object spAccountId = ((Row) rows.next()).get("SP_ACCOUNT_ID");
								Properties account = new Properties();
								account.put("sp_account_id", String.valueOf(spAccountId));
								Criteria accountCriteria = new Criteria(Column.getColumn("RMPSPSites", "SP_ACCOUNT_ID"), spAccountId, QueryConstants.EQUAL);
								// Only sites not marked deleted are counted per type.
								DataObject sites = CommonUtil.getPersistence().get("RMPSPSites", accountCriteria.and(new Criteria(Column.getColumn("RMPSPSites", "IS_DELETED"), false, QueryConstants.EQUAL)));
								// Indexed by ordinal below: SharePoint, OneDrive and MSTeams must
								// have ordinals 0, 1 and 2 in this order, or counts land under the
								// wrong key or the index goes out of bounds.
								String[] keys = { "sharepoint_sites", "onedrive_sites", "teams_sites" };
								for (SPConstants.SiteType siteType : new SPConstants.SiteType[] { SPConstants.SiteType.SharePoint, SPConstants.SiteType.OneDrive, SPConstants.SiteType.MSTeams })
									{
										int count = 0;
										// Counts the already fetched sites whose SITE_TYPE equals
										// the type's ordinal.
										for (Iterator<?> siteRows = sites.getRows("RMPSPSites", new Criteria(Column.getColumn("RMPSPSites", "SITE_TYPE"), siteType.ordinal(), QueryConstants.EQUAL)); siteRows.hasNext(); siteRows.next())
											{
												count++;
											}
										account.put(keys[siteType.ordinal()], String.valueOf(count));
									}
								// licensed_sites comes from the same account criteria, so it
								// covers deleted sites too.
								account.put("licensed_sites", String.valueOf(SPLicenseManagerServer.getLicensedSitesCountByTenant(accountCriteria)));
								Criteria jobCriteria = new Criteria(Column.getColumn("RMPSPBackupJobs", "SP_ACCOUNT_ID"), spAccountId, QueryConstants.EQUAL);
								// Math.max turns a negative size from size() into 0.
								account.put("backup_jobs", String.valueOf(Math.max(0, CommonUtil.getPersistence().get("RMPSPBackupJobs", jobCriteria).size("RMPSPBackupJobs"))));
								accounts.add(account);
							}
					}
				catch (Exception e)
					{
						// A failure ends the loop, and the accounts finished before it are still
						// answered.
						LogWriter.sharepoint.severe("SPConfigurationServer.getMETrackData() - " + LogWriter.getStackTrace(e));
					}
				return accounts;
			}
	}
