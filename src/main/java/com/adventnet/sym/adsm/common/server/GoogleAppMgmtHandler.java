/*
 * Stores and manages Google service-account credentials in the persistence layer and keeps their
 * Google domain data in sync. A credential is spread over GoogleAppsAuthConfig,
 * ADSMWAADDomainConfiguration, ADSMWAADADDomainLinkDetails and ADSMWAADDomainDetails, all tied
 * together by the WAAD_DOMAIN_ID of the configuration row. Adding or updating a credential first
 * runs a live Directory API test call. Only if that succeeds does it write rows, register the
 * account with GAccountConfigurationServer, refresh the Google domain list, reinitialize
 * DomainInfoCache and delegate the account to a technician. Each public method catches its
 * exceptions and returns an empty or default result; the String-returning ones give a message key
 * or error text, where an empty string means success.
 */
package com.adventnet.sym.adsm.common.server;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.iam.GAppsAdminConfiguration;
import com.adventnet.sym.adsm.common.server.iam.GAppsRefreshListener;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutConstants;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.google.api.client.auth.oauth2.TokenErrorResponse;
import com.google.api.client.auth.oauth2.TokenResponseException;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.admin.directory.Directory;
import com.google.api.services.admin.directory.model.Domains;
import com.google.api.services.admin.directory.model.Domains2;
import com.calvodex.rmp.gsuite.accountconfiguration.GAccountConfigurationServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * GOOGLE_APPS_APPID is used unqualified below and is not declared here, so it is inherited from
 * FcLayoutConstants.
 */
public class GoogleAppMgmtHandler implements FcLayoutConstants {

	/**
	 * Shared by all static methods; it is assigned once by the static initializer before any
	 * method can run.
	 */
	private static Logger logg;

	static {
		GoogleAppMgmtHandler.logg = Logger.getLogger("FcLogger");
	}

	/**
	 * Returns one Properties per GoogleAppsAuthConfig row, in ascending ID order, holding ID,
	 * USER_ID, SERVICE_ACCOUNT_EMAIL, SERVICE_ACC_PKCS12_FILE_NAME and LINKED_DOMAINS, a list of
	 * Properties that each carry one AD_DOMAIN_NAME. With no rows, or when the query fails, the
	 * list is empty. Properties rejects null values, so a null column makes put throw; the outer
	 * catch then ends the loop and only the credentials gathered so far are returned.
	 */
	public static ArrayList<Properties> getAllCredentials() {
		final ArrayList<Properties> credentialsList = new ArrayList<Properties>();
		try {
			final SelectQuery query = (SelectQuery) new SelectQueryImpl(Table.getTable("GoogleAppsAuthConfig"));
			// The join pulls the link rows into the same DataObject, keyed from the credential ID
			// to WAAD_DOMAIN_ID, so the inner loop needs no further query.
			final Join join = new Join("GoogleAppsAuthConfig", "ADSMWAADADDomainLinkDetails", new String[] { "ID" },
					new String[] { "WAAD_DOMAIN_ID" }, 1);
			query.addJoin(join);
			query.addSelectColumn(Column.getColumn((String) null, "*"));
			query.addSortColumn(new SortColumn(Column.getColumn("GoogleAppsAuthConfig", "ID"), true));
			final DataObject dataObj = CommonUtil.getPersistence().get(query);
			if (!dataObj.isEmpty()) {
				final Iterator it = dataObj.getRows("GoogleAppsAuthConfig");
				while (it.hasNext()) {
					final Properties credProp = new Properties();
					final Row credRow = (Row) it.next();
					final Long credId = (Long) credRow.get("ID");
					credProp.put("ID", credId);
					credProp.put("USER_ID", (String) credRow.get("USER_ID"));
					credProp.put("SERVICE_ACCOUNT_EMAIL", (String) credRow.get("SERVICE_ACCOUNT_EMAIL"));
					credProp.put("SERVICE_ACC_PKCS12_FILE_NAME",
							(String) credRow.get("SERVICE_ACC_PKCS12_FILE_NAME"));
					final ArrayList<Properties> linkedDomainDetailsList = new ArrayList<Properties>();
					// The criteria is applied to rows already held in dataObj. It picks the link
					// rows for this credential out of the joined result.
					final Criteria crit = new Criteria(Column.getColumn("ADSMWAADADDomainLinkDetails", "WAAD_DOMAIN_ID"),
							(Object) credId, 0);
					final Iterator it1 = dataObj.getRows("ADSMWAADADDomainLinkDetails", crit);
					while (it1.hasNext()) {
						final Properties linkedDomainDetail = new Properties();
						final Row linkedDomainRow = (Row) it1.next();
						linkedDomainDetail.put("AD_DOMAIN_NAME", (String) linkedDomainRow.get("AD_DOMAIN_NAME"));
						linkedDomainDetailsList.add(linkedDomainDetail);
					}
					credProp.put("LINKED_DOMAINS", linkedDomainDetailsList);
					credentialsList.add(credProp);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return credentialsList;
	}

	/**
	 * Deletes the configuration rows selected by credentialsId, removes the account from
	 * GAccountConfigurationServer and rebuilds the GSuite cache. The result is true as soon as the
	 * delete returns, even if the account removal or the cache rebuild then throws.
	 */
	public static boolean removeCredentialsFromDB(final Long credentialsId, final String linkedDomains) {
		boolean isDeleted = false;
		try {
			final Criteria criteria = new Criteria(Column.getColumn("ADSMWAADDomainConfiguration", "WAAD_DOMAIN_ID"),
					(Object) credentialsId, 0);
			DataAccess.delete(criteria);
			isDeleted = true;
			GAccountConfigurationServer.deleteAccount(credentialsId);
			DomainInfoCache.getInstance().reInitializeGSuiteCache();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return isDeleted;
	}

	/**
	 * Builds a table keyed by WAAD_TENANT_ID, covering only configuration rows whose IAMAPP_ID is
	 * GOOGLE_APPS_APPID. Each value holds the tenant ID, WAAD_DOMAIN_ID, the password column and,
	 * when present, WAAD_DOMAINS, the list of Google domain names stored for that account. If two
	 * rows share a tenant ID, the later one replaces the earlier entry. Hashtable rejects null
	 * keys and values, so a null column aborts the rest of the build.
	 */
	public static Hashtable getGSuiteDetailsForCache() {
		final Hashtable accNameVsDetails = new Hashtable();
		try {
			final SelectQuery query = (SelectQuery) new SelectQueryImpl(
					Table.getTable("ADSMWAADDomainConfiguration"));
			query.addJoin(new Join("ADSMWAADDomainConfiguration", "ADSMWAADDomainDetails",
					new String[] { "WAAD_DOMAIN_ID" }, new String[] { "WAAD_DOMAIN_ID" }, 1));
			final Criteria criteria = new Criteria(Column.getColumn("ADSMWAADDomainConfiguration", "IAMAPP_ID"),
					(Object) GOOGLE_APPS_APPID, 0);
			query.setCriteria(criteria);
			query.addSelectColumn(Column.getColumn("ADSMWAADDomainConfiguration", "*"));
			query.addSelectColumn(Column.getColumn("ADSMWAADDomainDetails", "UNIQUE_ID"));
			query.addSelectColumn(Column.getColumn("ADSMWAADDomainDetails", "WAAD_DOMAIN_ID"));
			query.addSelectColumn(Column.getColumn("ADSMWAADDomainDetails", "WAAD_DOMAIN_NAME"));
			final DataObject dataObj = CommonUtil.getPersistence().get(query);
			if (!dataObj.isEmpty()) {
				final Iterator it = dataObj.getRows("ADSMWAADDomainConfiguration");
				while (it.hasNext()) {
					ArrayList<String> configuredDomains = null;
					final Properties details = new Properties();
					final Row r = (Row) it.next();
					final String account = (String) r.get("WAAD_TENANT_ID");
					final Long domainId = (Long) r.get("WAAD_DOMAIN_ID");
					final String password = (String) r.get("WAAD_TENANT_PASSWD");
					details.put("WAAD_TENANT_ID", (Object) account);
					details.put("WAAD_DOMAIN_ID", (Object) domainId);
					details.put("WAAD_TENANT_PASSWD", (Object) password);
					// When the result holds no ADSMWAADDomainDetails table, the WAAD_DOMAINS key
					// is left out entirely rather than set to an empty list, so readers must allow
					// for its absence.
					if (dataObj.containsTable("ADSMWAADDomainDetails")) {
						configuredDomains = new ArrayList<String>();
						final Criteria crit = new Criteria(Column.getColumn("ADSMWAADDomainDetails", "WAAD_DOMAIN_ID"),
								(Object) domainId, 0);
						final Iterator domainDetailsIt = dataObj.getRows("ADSMWAADDomainDetails", crit);
						while (domainDetailsIt.hasNext()) {
							final Row row = (Row) domainDetailsIt.next();
							configuredDomains.add((String) row.get("WAAD_DOMAIN_NAME"));
						}
						details.put("WAAD_DOMAINS", (Object) configuredDomains);
					}
					accNameVsDetails.put(account, details);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return accNameVsDetails;
	}

	/**
	 * Synchronized on the class, so refreshes for different AD domains run one at a time. For
	 * every IAMAPP_ID 2 account linked to adDomainName, it reloads the account's configuration,
	 * then refreshes Google domains, then groups, then org units. An exception ends the loop, and
	 * the remaining accounts are skipped.
	 */
	public synchronized static void updateDomainData(final String adDomainName) {
		try {
			final SelectQuery query = (SelectQuery) new SelectQueryImpl(
					Table.getTable("ADSMWAADDomainConfiguration"));
			query.addJoin(new Join("ADSMWAADDomainConfiguration", "ADSMWAADADDomainLinkDetails",
					new String[] { "WAAD_DOMAIN_ID" }, new String[] { "WAAD_DOMAIN_ID" }, 1));
			Criteria crit = new Criteria(Column.getColumn("ADSMWAADDomainConfiguration", "IAMAPP_ID"), (Object) 2, 0);
			crit = crit.and(
					new Criteria(Column.getColumn("ADSMWAADADDomainLinkDetails", "AD_DOMAIN_NAME"), (Object) adDomainName, 0));
			query.setCriteria(crit);
			query.addSelectColumn(Column.getColumn("ADSMWAADDomainConfiguration", "*"));
			query.addSelectColumn(Column.getColumn("ADSMWAADADDomainLinkDetails", "UNIQUE_ID"));
			final DataObject dataObj = CommonUtil.getPersistence().get(query);
			if (!dataObj.isEmpty()) {
				final Iterator itr = dataObj.getRows("ADSMWAADDomainConfiguration");
				while (itr.hasNext()) {
					final Row row = (Row) itr.next();
					final Long waadDomainId = (Long) row.get("WAAD_DOMAIN_ID");
					final Properties gAppsConfigProps = GAppsAdminConfiguration.getGAppsConfigData(waadDomainId,
							CommonUtil.ADMIN_LOGIN_ID);
					// The returned message key is not checked here, so the group and org-unit
					// refreshes still run after a failed domain refresh.
					updateGSuiteDomains(gAppsConfigProps);
					GAppsRefreshListener.updateGroupsFromCloud(waadDomainId, CommonUtil.ADMIN_LOGIN_ID);
					GAppsRefreshListener.updateOrgUnitsFromCloud(waadDomainId, CommonUtil.ADMIN_LOGIN_ID);
				}
			}
		} catch (Exception ex) {
			GoogleAppMgmtHandler.logg.log(Level.INFO,
					"exception while updating gsuite account for domain:" + adDomainName);
			ex.printStackTrace();
		}
	}

	/**
	 * Replaces the stored Google domain rows for gAppsConfigProp's WAAD_DOMAIN_ID with the domains
	 * returned by the Directory API for the "my_customer" alias, which is the customer of the
	 * authorizing admin. Returns "" on success or a message key. The properties must carry
	 * WAAD_DOMAIN_ID, plus whatever GAppsAdminConfiguration.getDirectoryService reads to build the
	 * client with the read-only domain scope.
	 */
	public static String updateGSuiteDomains(final Properties gAppsConfigProp) {
		String message = "";
		try {
			final Directory directory = GAppsAdminConfiguration.getDirectoryService(gAppsConfigProp, Arrays
					.asList("https://www.googleapis.com/auth/admin.directory.domain.readonly".split(",")));
			final Directory.Domains.List domainsListRequest = directory.domains().list("my_customer");
			try {
				// If getDomains() returns null, the for-each below throws NullPointerException,
				// which is reported as a missing-scope key. Because update is then never reached,
				// the rows deleted in memory stay in the database.
				final Domains2 domainsList = domainsListRequest.execute();
				final List<Domains> gSuiteDomains = domainsList.getDomains();
				final Long waadDomainId = (Long) gAppsConfigProp.get("WAAD_DOMAIN_ID");
				final SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("ADSMWAADDomainDetails"));
				selectQuery.addSelectColumn(Column.getColumn("ADSMWAADDomainDetails", "*"));
				final Criteria crit = new Criteria(Column.getColumn("ADSMWAADDomainDetails", "WAAD_DOMAIN_ID"),
						(Object) waadDomainId, 0);
				selectQuery.setCriteria(crit);
				final DataObject dataObj = CommonUtil.getPersistence().get(selectQuery);
				// The query fetched only this account's rows, so a null criteria clears exactly
				// those rows in memory. The single update call then turns the stored set into the
				// API set. For example, stored {a.com, b.com} and returned {a.com, c.com} end as
				// {a.com, c.com}.
				dataObj.deleteRows("ADSMWAADDomainDetails", (Criteria) null);
				for (final Domains gSuiteDomain : gSuiteDomains) {
					final Row row = new Row("ADSMWAADDomainDetails");
					row.set("WAAD_DOMAIN_ID", (Object) waadDomainId);
					row.set("WAAD_DOMAIN_NAME", (Object) gSuiteDomain.getDomainName());
					row.set("IS_DEFAULT", (Object) gSuiteDomain.getIsPrimary());
					row.set("ROOT_DOMAIN", (Object) "");
					row.set("IS_VERIFIED", (Object) gSuiteDomain.getVerified());
					dataObj.addRow(row);
				}
				CommonUtil.getPersistence().update(dataObj);
				// Rebuilt after the commit so that cache readers see the new domain list.
				DomainInfoCache.getInstance().reInitializeGSuiteCache();
			} catch (NullPointerException e) {
				System.out.println(
						"GSuite Domains not updated, the service account does not have admin.directory.domain.readonly scope.");
				message = "admp.deleg.hdt_deleg.mod_hdt.text_does_not_have_reqd_scopes";
				e.printStackTrace();
			}
		} catch (Exception ex) {
			System.out.println("Exception occured while updating gSuiteDomains");
			// A token-endpoint reply whose status text is "Bad Request" is reported as invalid
			// credentials; any other failure, including network errors, gets the generic
			// fetch-error key.
			if (ex instanceof TokenResponseException
					&& ((TokenResponseException) ex).getStatusMessage().equalsIgnoreCase("Bad Request")) {
				message = "admp.mgmt.fc_layout.error_invalid_gapp_credentials";
			} else {
				message = "admp.mgmt.fc_layout.error_when_fetching_gapp_credentials";
			}
			ex.printStackTrace();
		}
		return message;
	}

	/**
	 * Tests a credential by building a service-account client from the p12 file under
	 * <home>/bin/Google Apps, impersonating tenantId and fetching that same user. Returns "" when
	 * the call succeeds, otherwise a message key or raw error text. The catch order is required by
	 * Java: SocketTimeoutException, UnknownHostException, FileNotFoundException and both Google
	 * exception types are IOException subclasses, so they must come before the IOException catch.
	 */
	public static String testGAppConnection(final String tenantId, final String serviceAccEmail,
			final String p12FileName) {
		String message = "";
		Directory.Users.Get request = null;
		try {
			// Falls back to server.home; if both properties are unset, string concatenation puts
			// the text "null" at the start of the path.
			String productHome = System.getProperty("product.home");
			if (productHome == null) {
				productHome = System.getProperty("server.home");
			}
			final String SERVICE_ACCOUNT_PKCS12_FILE_PATH = productHome + File.separator + "bin" + File.separator
					+ "Google Apps" + File.separator + p12FileName;
			// Checks the file name only and discards the returned File. A name such as "../x.p12"
			// resolves outside the folder, so the call throws FileNotFoundException and the
			// p12-missing key is returned before any network call.
			resolveInFolder(productHome + File.separator + "bin" + File.separator + "Google Apps", p12FileName);
			final HttpTransport httpTransport = new NetHttpTransport();
			final JacksonFactory jsonFactory = new JacksonFactory();
			// Splitting the single scope URL on commas yields a one-element list;
			// setServiceAccountUser makes every call act as tenantId.
			final GoogleCredential credential = new GoogleCredential.Builder().setTransport(httpTransport)
					.setJsonFactory(jsonFactory).setServiceAccountId(serviceAccEmail)
					.setServiceAccountScopes(
							Arrays.asList("https://www.googleapis.com/auth/admin.directory.user".split(",")))
					.setServiceAccountUser(tenantId)
					.setServiceAccountPrivateKeyFromP12File(new File(SERVICE_ACCOUNT_PKCS12_FILE_PATH)).build();
			final Directory directory = new Directory.Builder(httpTransport, jsonFactory, credential)
					.setApplicationName("AnyName").build();
			// Fetching the impersonated user's own record is the whole test; the response body is
			// discarded.
			request = directory.users().get(tenantId);
			try {
				request.execute();
			} catch (NullPointerException e) {
				e.printStackTrace();
				message = "admp.mgmt.gapps.error_clientid_acc_should_be_granted_rights";
			}
		} catch (SocketTimeoutException e2) {
			e2.printStackTrace();
			message = "admp.mgmt.gapps.error_connect_time_out_try_again";
		} catch (GoogleJsonResponseException e3) {
			e3.printStackTrace();
			final GoogleJsonError err = e3.getDetails();
			err.getCode();
			message = err.getMessage();
		} catch (TokenResponseException e4) {
			e4.printStackTrace();
			final TokenErrorResponse errDetails = e4.getDetails();
			final String errCode = errDetails.getError();
			// OAuth token error codes: invalid_grant and invalid_request point to a wrong user
			// name or service-account email, access_denied to missing client rights.
			if ("invalid_grant".equals(errCode) || "invalid_request".equals(errCode)) {
				message = "admp.mgmt.gapps.error_check_user_name_and_service_acc_email";
			} else if ("access_denied".equals(errCode)) {
				message = "admp.mgmt.gapps.error_clientid_acc_should_be_granted_rights";
			} else {
				// Unrecognized codes are returned as they are, not as resource-bundle keys.
				message = errCode;
			}
		} catch (UnknownHostException e5) {
			e5.printStackTrace();
			message = "admp.mgmt.gapps.connection_might_have_been_lost";
		} catch (FileNotFoundException f) {
			f.printStackTrace();
			message = "admp.mgmt.gapps.p12_file_missing_in_bin_directory";
		} catch (IOException e6) {
			e6.printStackTrace();
			message = "admp.mgmt.gapps.error.make_sure_p12_is_valid";
		} catch (Exception e) {
			e.printStackTrace();
			// Throwable.getMessage() can be null, so this branch may return null instead of a
			// string.
			message = e.getMessage();
		}
		return message;
	}

	/**
	 * Reads tenantId, techLoginId, serviceAccEmail, p12FilePath and domainNames from the JSON,
	 * plus waadDomainId and previousADDomainList when isUpdating. Nothing is written unless
	 * testGAppConnection returns an empty string. In the add path, the new configuration row's
	 * generated WAAD_DOMAIN_ID becomes the key for the link rows and for GoogleAppsAuthConfig.ID.
	 * In the update path, the existing rows are rewritten in place.
	 */
	public static String addOrUpdateCredentialsInDB(final JSONObject credDetailsJson, final boolean isUpdating) {
		String message = "";
		Row row = null;
		try {
			final String tenantId = credDetailsJson.getString("tenantId").trim();
			final Long loginId = credDetailsJson.getLong("techLoginId");
			if (tenantId == null) {
				return message;
			}
			final String serviceAccEmail = credDetailsJson.getString("serviceAccEmail").trim();
			final String p12FilePath = credDetailsJson.getString("p12FilePath").trim();
			final String canConnectResult = testGAppConnection(tenantId, serviceAccEmail, p12FilePath);
			GoogleAppMgmtHandler.logg.log(Level.INFO, "canConnectResult: " + canConnectResult);
			// A non-empty test result, including one made only of spaces before trimming, is
			// handed back as the message (see the else branch).
			if (canConnectResult.trim().length() <= 0) {
				final DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
				if (!isUpdating) {
					row = new Row("ADSMWAADDomainConfiguration");
					row.set("WAAD_TENANT_ID", (Object) tenantId);
					row.set("WAAD_TENANT_PASSWD", (Object) "dummy");
					row.set("IAMAPP_ID", (Object) 2);
					dataObj.addRow(row);
				} else {
					// The update path commits the configuration row at once through
					// DataAccess.update, before and apart from the add(dataObj) call below.
					final Criteria criteria = new Criteria(
							Column.getColumn("ADSMWAADDomainConfiguration", "WAAD_DOMAIN_ID"),
							(Object) credDetailsJson.getLong("waadDomainId"), 0);
					final DataObject dataObject = CommonUtil.getPersistence().get("ADSMWAADDomainConfiguration", criteria);
					row = dataObject.getFirstRow("ADSMWAADDomainConfiguration");
					row.set("WAAD_TENANT_ID", (Object) tenantId);
					row.set("WAAD_TENANT_PASSWD", (Object) "dummy");
					row.set("IAMAPP_ID", (Object) 2);
					row.set("WAAD_DOMAIN_ID", (Object) credDetailsJson.getLong("waadDomainId"));
					dataObject.updateRow(row);
					DataAccess.update(dataObject);
				}
				if (!isUpdating) {
					// The ID read on the next line relies on this call filling the generated
					// WAAD_DOMAIN_ID into the new row; in the update path the ID was set
					// explicitly above.
					DataAccess.fillGeneratedValues(dataObj);
				}
				final Long credUniqueId = (Long) row.get("WAAD_DOMAIN_ID");
				final Properties gAppsConfigProp = new Properties();
				gAppsConfigProp.put("WAAD_DOMAIN_ID", (Object) credUniqueId);
				gAppsConfigProp.put("USER_ID", (Object) tenantId);
				gAppsConfigProp.put("SERVICE_ACCOUNT_EMAIL", (Object) serviceAccEmail);
				gAppsConfigProp.put("SERVICE_ACC_PKCS12_FILE_NAME", (Object) p12FilePath);
				final String domainList = credDetailsJson.getString("domainNames");
				GoogleAppMgmtHandler.logg.log(Level.INFO, "domainList :" + domainList);
				if (domainList.trim().length() > 0) {
					// Names are split on commas and not trimmed. "corp.local, dev.local" is stored
					// as "corp.local" and " dev.local", with a leading space.
					final String[] domains = domainList.split(",");
					for (int ind1 = 0; ind1 < domains.length; ++ind1) {
						final String domainName = domains[ind1];
						final Row r = new Row("ADSMWAADADDomainLinkDetails");
						r.set("WAAD_DOMAIN_ID", (Object) credUniqueId);
						r.set("AD_DOMAIN_NAME", (Object) domainName);
						r.set("IAMAPP_ID", (Object) 2);
						dataObj.addRow(r);
					}
					// The GoogleAppsAuthConfig write and the addCredentialsToRMP registration both
					// happen only when at least one domain name was supplied.
					if (!isUpdating) {
						final Row r = new Row("GoogleAppsAuthConfig");
						r.set("ID", (Object) credUniqueId);
						r.set("USER_ID", (Object) tenantId);
						r.set("SERVICE_ACCOUNT_EMAIL", (Object) serviceAccEmail);
						r.set("SERVICE_ACC_PKCS12_FILE_NAME", (Object) p12FilePath);
						r.set("AUTH_TYPE", (Object) 1);
						dataObj.addRow(r);
					} else {
						final Criteria criteria = new Criteria(
								Column.getColumn("GoogleAppsAuthConfig", "ID"), (Object) credUniqueId, 0);
						final DataObject dataObject = CommonUtil.getPersistence().get("GoogleAppsAuthConfig", criteria);
						row = dataObject.getFirstRow("GoogleAppsAuthConfig");
						row.set("ID", (Object) credUniqueId);
						row.set("USER_ID", (Object) tenantId);
						row.set("SERVICE_ACCOUNT_EMAIL", (Object) serviceAccEmail);
						row.set("SERVICE_ACC_PKCS12_FILE_NAME", (Object) p12FilePath);
						row.set("AUTH_TYPE", (Object) 1);
						dataObject.updateRow(row);
						DataAccess.update(dataObject);
					}
					addCredentialsToRMP(tenantId, serviceAccEmail, p12FilePath, credUniqueId, loginId);
				}
				// In the add path, dataObj always holds the configuration row and so is never
				// empty. In the update path it holds only link rows, so an empty domain list leads
				// to the error key.
				if (!dataObj.isEmpty()) {
					if (isUpdating) {
						// All existing link rows for the account are deleted before the new ones
						// are added, so the stored links become exactly the submitted list.
						final Criteria crit = new Criteria(
								Column.getColumn("ADSMWAADADDomainLinkDetails", "WAAD_DOMAIN_ID"),
								(Object) credDetailsJson.getLong("waadDomainId"), 0);
						CommonUtil.getPersistence().delete(crit);
						final String previousDomainsStr = credDetailsJson.getString("previousADDomainList");
						final ArrayList previousDomains = new ArrayList(
								Arrays.asList(previousDomainsStr.replaceAll("\\s+", "").split(",")));
						final ArrayList currentDomains = new ArrayList(Arrays.asList(domainList.split(",")));
						previousDomains.removeAll(currentDomains);
					}
					// In the add path this inserts the new configuration row together with its
					// link and auth-config rows.
					CommonUtil.getPersistence().add(dataObj);
				} else {
					message = "admp.mgmt.waad.error_occurred_verify_and_try_again";
				}
				// These steps run even when the error key was set above. The domain refresh's own
				// message is not merged into the result.
				updateGSuiteDomains(gAppsConfigProp);
				DomainInfoCache.getInstance().reInitializeGSuiteCache();
				final int[] typesOfDataToBeUpdated = { DelegationUtil.USER_DATA, DelegationUtil.RESULT_DATA };
				// Grants the technician identified by techLoginId access to this account, updating
				// both the user data and the result data types.
				HelpdeskUtil.delegateIamAppAccountToTech(loginId, tenantId, credUniqueId, GOOGLE_APPS_APPID, false,
						"user", null, typesOfDataToBeUpdated);
			} else {
				message = canConnectResult;
			}
		} catch (Exception ex) {
			// Any exception replaces the message with a generic key. Rows already committed, such
			// as the update path's DataAccess.update calls, are not rolled back.
			message = "admp.deleg.hdt_deleg.mod_hdt.some_err_update_gsute";
			ex.printStackTrace();
		}
		return message;
	}

	/**
	 * Returns the USER_ID column of every GoogleAppsAuthConfig row, in query order. The list is
	 * empty when there are no rows or the query fails.
	 */
	public static ArrayList<String> getAllGoogleAppDomains() {
		final ArrayList<String> googleDomains = new ArrayList<String>();
		try {
			final SelectQuery query = (SelectQuery) new SelectQueryImpl(Table.getTable("GoogleAppsAuthConfig"));
			query.addSelectColumn(Column.getColumn("GoogleAppsAuthConfig", "*"));
			final DataObject dataObj = CommonUtil.getPersistence().get(query);
			if (!dataObj.isEmpty()) {
				final Iterator it = dataObj.getRows("GoogleAppsAuthConfig");
				while (it.hasNext()) {
					final Row r = (Row) it.next();
					googleDomains.add((String) r.get("USER_ID"));
				}
			}
		} catch (Exception ex) {
			GoogleAppMgmtHandler.logg.log(Level.INFO, "exception while in getAllGoogleAppDomains()");
			ex.printStackTrace();
		}
		return googleDomains;
	}

	/**
	 * Registers the account with GAccountConfigurationServer. The p12 path here is
	 * <user.dir>/Google Apps/<name>, with no bin segment, unlike testGAppConnection. Any
	 * exception, including a file name rejected by resolveInFolder or a null loginId, is only
	 * printed, so the caller is not told that registration failed.
	 */
	public static void addCredentialsToRMP(final String tenantId, final String serviceAccEmail,
			final String p12FileName, final Long credUniqueId, final Long loginId) {
		try {
			final JSONObject params = new JSONObject();
			params.put("USER_ID", (Object) tenantId);
			params.put("SERVICE_ACCOUNT_USER_ID", (Object) serviceAccEmail);
			final String productHome = System.getProperty("user.dir");
			final String p12FilePath = productHome + File.separator + "Google Apps" + File.separator + p12FileName;
			resolveInFolder(productHome + File.separator + "Google Apps", p12FileName);
			params.put("CREDENTIALS_FILE_LOCATION", (Object) p12FilePath);
			params.put("SESSION_ID", (Object) loginId.toString());
			params.put("ADMP_ID", (Object) credUniqueId);
			GAccountConfigurationServer.addNewAccount(params);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Canonicalizes both paths, which resolves ".." and symbolic links, and accepts only a file
	 * strictly inside base. Path.startsWith compares whole name elements, so "Google Apps2/k.p12"
	 * does not count as inside "Google Apps", and a name that resolves to base itself (such as
	 * ".") is rejected too. Rejection throws FileNotFoundException, which callers map to their
	 * missing-file handling.
	 */
	private static File resolveInFolder(final String baseDir, final String fileName) throws IOException {
		final File base = new File(baseDir).getCanonicalFile();
		final File file = new File(base, fileName).getCanonicalFile();
		if (!file.toPath().startsWith(base.toPath()) || file.equals(base)) {
			throw new FileNotFoundException(fileName);
		}
		return file;
	}

	/**
	 * Paged listing for display. criteria and Range(startIndex, numOfObjects) apply to
	 * GoogleAppsAuthConfig alone, and link rows are fetched with a separate query per credential,
	 * so the page size counts credentials rather than joined rows. Each element carries uniqueId,
	 * tenantId, serviceAccEmail, their _mask variants, p12FilePath, linkedDomains and
	 * linkedDomainStr.
	 */
	public static JSONArray getAllCredentials(final Criteria criteria, final int startIndex, final int numOfObjects, final AdventNetResourceBundle rb) {
		final JSONArray credentialsList = new JSONArray();
		try {
			final boolean isGDPRComplianceEnabled = CommonUtil.isGDPRComplianceEnabled();
			SelectQuery query = (SelectQuery) new SelectQueryImpl(Table.getTable("GoogleAppsAuthConfig"));
			query.addSelectColumn(Column.getColumn((String) null, "*"));
			query.addSortColumn(new SortColumn(Column.getColumn("GoogleAppsAuthConfig", "ID"), true));
			query.setCriteria(criteria);
			query.setRange(new Range(startIndex, numOfObjects));
			final DataObject dataObj = CommonUtil.getPersistence().get(query);
			if (!dataObj.isEmpty()) {
				final Iterator it = dataObj.getRows("GoogleAppsAuthConfig");
				while (it.hasNext()) {
					final JSONObject credProp = new JSONObject();
					final Row credRow = (Row) it.next();
					final Long credId = (Long) credRow.get("ID");
					credProp.put("uniqueId", (Object) credId);
					final String tenantId = (String) credRow.get("USER_ID");
					final String serviceAccEmail = (String) credRow.get("SERVICE_ACCOUNT_EMAIL");
					credProp.put("tenantId", (Object) tenantId);
					credProp.put("serviceAccEmail", (Object) serviceAccEmail);
					// The _mask keys are present either way: masked with the EMAIL rule when GDPR
					// compliance is on, plain copies otherwise.
					if (isGDPRComplianceEnabled) {
						credProp.put("tenantId_mask", (Object) CommonUtil.getMaskedValue(tenantId, "EMAIL"));
						credProp.put("serviceAccEmail_mask", (Object) CommonUtil.getMaskedValue(serviceAccEmail, "EMAIL"));
					} else {
						credProp.put("tenantId_mask", (Object) tenantId);
						credProp.put("serviceAccEmail_mask", (Object) serviceAccEmail);
					}
					credProp.put("p12FilePath", (Object) (String) credRow.get("SERVICE_ACC_PKCS12_FILE_NAME"));
					final JSONArray linkedDomainDetailsList = new JSONArray();
					String domainStr = "";
					final Criteria crit = new Criteria(Column.getColumn("ADSMWAADADDomainLinkDetails", "WAAD_DOMAIN_ID"),
							(Object) credId, 0);
					final DataObject dataObj2 = CommonUtil.getPersistence().get("ADSMWAADADDomainLinkDetails", crit);
					final Iterator it2 = dataObj2.getRows("ADSMWAADADDomainLinkDetails");
					while (it2.hasNext()) {
						final Row linkedDomainRow = (Row) it2.next();
						final String domain = (String) linkedDomainRow.get("AD_DOMAIN_NAME");
						// Joins the names with commas; for example, links a.local and b.local give
						// "a.local,b.local". With no links, the string becomes "-" below.
						if (domainStr.equalsIgnoreCase("")) {
							domainStr = domain;
						} else {
							domainStr = domainStr + "," + domain;
						}
						linkedDomainDetailsList.put((Object) domain);
					}
					if (domainStr.equals("")) {
						domainStr = "-";
					}
					credProp.put("linkedDomains", (Object) linkedDomainDetailsList);
					credProp.put("linkedDomainStr", (Object) domainStr);
					credentialsList.put((Object) credProp);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return credentialsList;
	}

	/**
	 * Returns the WAAD_DOMAIN_ID of the first IAMAPP_ID 2 link row for domainName, or -1 when
	 * there is none or the query fails. No sort is set, so if several accounts link the same AD
	 * domain, which one comes first depends on the database.
	 */
	public static Long getWaadDomainIdUsingDomainName(String domainName) {
		DataObject dataObject = null;
		Long waadDomainId = -1L;
		try {
			final SelectQuery query = (SelectQuery) new SelectQueryImpl(
					Table.getTable("ADSMWAADADDomainLinkDetails"));
			Criteria cri = new Criteria(Column.getColumn("ADSMWAADADDomainLinkDetails", "AD_DOMAIN_NAME"),
					(Object) domainName, 0);
			cri = cri.and(new Criteria(Column.getColumn("ADSMWAADADDomainLinkDetails", "IAMAPP_ID"), (Object) 2, 0));
			query.setCriteria(cri);
			query.addSelectColumn(Column.getColumn("ADSMWAADADDomainLinkDetails", "WAAD_DOMAIN_ID"));
			query.addSelectColumn(Column.getColumn("ADSMWAADADDomainLinkDetails", "UNIQUE_ID"));

			dataObject = CommonUtil.getPersistence().get(query);
			if (!dataObject.isEmpty()) {
				final Row firstRow = dataObject.getFirstRow("ADSMWAADADDomainLinkDetails");
				waadDomainId = (Long) firstRow.get("WAAD_DOMAIN_ID");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return waadDomainId;
	}

	/**
	 * Maps each EMAIL_ADDRESS to its OBJECT_ID for GAppsUserGeneralDetails rows filtered by the
	 * addresses in emailList. Addresses with no row are simply absent from the table. Duplicate
	 * addresses keep the last row read, and a null OBJECT_ID makes Hashtable.put throw, which ends
	 * the loop with a partial result.
	 */
	public static Hashtable getObjectIdFromEmail(Set<String> emailList) {
		DataObject dataObject = null;
		Hashtable<String,String> objectIds = new Hashtable<String,String>();
		try {
			final SelectQuery query = (SelectQuery) new SelectQueryImpl(
					new Table("GAppsUserGeneralDetails"));
			query.addSelectColumn(Column.getColumn("GAppsUserGeneralDetails", "OBJECT_ID"));
			query.addSelectColumn(Column.getColumn("GAppsUserGeneralDetails", "EMAIL_ADDRESS"));
			query.setCriteria(new Criteria(Column.getColumn("GAppsUserGeneralDetails", "EMAIL_ADDRESS"),
					emailList.toArray(), 8));

			dataObject = CommonUtil.getPersistence().get(query);
			
			if(!dataObject.isEmpty()) {
				Iterator itr = dataObject.getRows("GAppsUserGeneralDetails");
				while(itr.hasNext()) {
					Row row = (Row)itr.next();
					objectIds.put((String)row.get("EMAIL_ADDRESS"), (String)row.get("OBJECT_ID"));
				}
			}
		
		} catch (Exception e) {
			e.printStackTrace();
		}
		return objectIds;
		
	}
}
