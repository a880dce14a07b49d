package com.calvodex.o365.server.metrack;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UnionQuery;
import com.adventnet.ds.query.UnionQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.google.common.base.Function;
import com.calvodex.ads.fw.diskspace.DiskSpaceHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.DiskSpaceAlertHandler;
import com.calvodex.o365.server.admin.ManageLicenseHandler;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.msrestapi.MSRestAPIHandler;
import com.me.tools.zcutil.METrack;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.Types;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class METrackHandler
{
	private static Logger out = Logger.getLogger("O365Logger");
	private static String bundledProductName=null;		

	/**
	 * Returns whatever was collected before any error; an empty object means no history or a
	 * failed query.
	 */
	private JSONObject getAutomationHistory()
	{
		JSONObject object=new JSONObject();
		DataSet dataSet=null;
		Connection connection=null;
		try
		{
			RelationalAPI relationalAPI=RelationalAPI.getInstance();
			connection=relationalAPI.getConnection();
			SelectQuery query=new SelectQueryImpl(Table.getTable("O365AutomationHistory"));
			query.addSelectColumn(Column.getColumn("O365AutomationHistory","AUTOMATION_ID"));
			query.addSelectColumn(Column.getColumn("O365AutomationHistory","SUCCESS_COUNT").summation());
			query.addSelectColumn(Column.getColumn("O365AutomationHistory","FAILURE_COUNT").summation());
			query.addGroupByColumn(Column.getColumn("O365AutomationHistory","AUTOMATION_ID"));
			dataSet=relationalAPI.executeQuery(query,connection);
			while(dataSet.next())
			{
				JSONObject status=new JSONObject();
				status.put("SCHEDULED_EXECUTION_SUCCESS",dataSet.getValue(2));
				status.put("SCHEDULED_EXECUTION_FAILURE",dataSet.getValue(3));
				// Results are keyed by automation id, holding the summed success and failure
				// counts across all history rows of that automation.
				object.put(dataSet.getAsLong(1).toString(),status);
			}
		}
		catch (Exception e)
		{
			out.log(Level.INFO, e.getMessage(),e);
			return object;
		}
		finally
		{
			DBUtil.safeClose(connection, dataSet);
		}
		return object;
	}


	/**
	 * Collects all tracked properties into a single Properties object. Each setter catches its own
	 * errors, so a failing section leaves only its keys out. Returns null only if an exception
	 * escapes the setters.
	 */
	private static Vector getUploadedData()
	{
		Vector<Properties> uploadedData = null;
		try
		{
			Properties pro = new Properties();
			setBuildDetails(pro);
			setProductDiskSpaceUsage(pro);
			setProductSettings(pro);
			setAccountData(pro);
			setVirtualTenantDetails(pro);
			setSchedulerData(pro);
			setCustomerData(pro);
			setEnabledCount(pro);
			setExportSettings(pro);
			setNotificationTemplatesCount(pro);
			setAutomationTracking(pro);
			uploadedData = new Vector<>();
			uploadedData.add(pro);
		}
		catch (Exception e)
		{
			out.log(Level.INFO, e.getMessage());
		}
		return uploadedData;
	}

	private static void setBuildDetails(Properties pro)
	{
		try
		{
			// A missing or unreadable ID file only skips PRO_METRACK_CID; the remaining build
			// details are still set.
			try
			{
				String tempZFile = METrack.getConfDir()+File.separator+"ZohoCreator__.properties"; //NO OUTPUTSTREAM
				if(new File(tempZFile).exists())
				{
					Properties cProp = new Properties();
					cProp.load(new FileInputStream(tempZFile));
					if (cProp.get("ID") != null)
					{
						pro.setProperty("PRO_METRACK_CID", String.valueOf(cProp.get("ID")));
					}
				}
			}
			catch (Exception e)
			{
				out.log(Level.INFO, e.getMessage(),e);
			}

			// The bundled product name, when it is set, overrides the product name reported by
			// CommonUtil.
			pro.setProperty("PRODUCT_NAME",StringUtils.isEmpty(bundledProductName)?CommonUtil.getProductName():bundledProductName);
			pro.setProperty("BUILD_NO", CommonUtil.getBuildNumber());
			pro.setProperty("PRODUCT_ARCHITECTURE", CommonUtil.getBuildArchitecture());
			pro.setProperty("JRE_VERSION",System.getProperty("java.version"));

			String buildRegion=ProductHandler.getBuildRegion();
			// A US build region is reported as US_TAA; every other region is passed through
			// unchanged.
			buildRegion="US".equals(buildRegion)?"US_TAA":buildRegion;
			pro.setProperty("BUILD_REGION_TYPE",buildRegion);
		}
		catch (Exception e)
		{
			out.log(Level.INFO, e.getMessage());
		}
	}

	private static void setProductDiskSpaceUsage(Properties pro)
	{
		try
		{
			JSONObject diskSpaceUsage = new JSONObject();
			JSONObject dbSplit = new JSONObject();
			JSONObject rootFolderSplit = new JSONObject();
			String rootFolderPath  = new File(DiskSpaceHandler.INSTALL_LOCATION).getCanonicalPath();

			if(ProductHandler.isESEnabled)
			{
				JSONObject esSplit = new JSONObject();

				esSplit.put("AUDIT_DATA",DiskSpaceAlertHandler.getIndexPattern(1));
				esSplit.put("ALERT_DATA", "o365alertmessages*");
				esSplit.put("SECURITY_DATA", DiskSpaceAlertHandler.getIndexPattern(3));

				JSONObject esStorageDetails = DiskSpaceHandler.getESDetails(esSplit);

				// The raw size keys are renamed or lifted out so that SPLIT holds only the
				// per-category sizes and OTHERS.
				esStorageDetails.put("OTHERS",esStorageDetails.remove("OTHER_INDICES_SIZE"));

				JSONObject esStorage = new JSONObject();
				esStorage.put("TOTAL",esStorageDetails.remove("ALL_INDICES_SIZE"));
				esStorage.put("SPLIT",esStorageDetails);

				diskSpaceUsage.put("ES",esStorage);

				rootFolderSplit.put("ELASTIC_SEARCH",new JSONArray().put(rootFolderPath+"\\elasticsearch"));
			}
			else
			{
				// Audit and alert data are sized from database tables only when Elasticsearch is
				// off; when it is on they are sized as ES indices instead.
				dbSplit.put("AUDIT_DATA",DiskSpaceAlertHandler.getTablesList("AUDIT"));
				dbSplit.put("ALERT_DATA",new JSONArray().put("O365AlertMessages"));
			}

			// Monitoring data is always sized from database tables, whether or not Elasticsearch
			// is enabled.
			dbSplit.put("MONITORING_DATA",DiskSpaceAlertHandler.getTablesList("MONITORING"));

			JSONObject dbStorageDetails = DiskSpaceHandler.getDBDetails(dbSplit);

			dbStorageDetails.put("OTHERS",dbStorageDetails.remove("OTHERS_SIZE"));

			JSONObject dbStorage = new JSONObject();

			dbStorage.put("TOTAL",dbStorageDetails.remove("DB_SIZE"));
			dbStorageDetails.remove("DB_NAME");
			dbStorage.put("SPLIT",dbStorageDetails);

			diskSpaceUsage.put("DB",dbStorage);

			rootFolderSplit.put("BACKUP",new JSONArray().put(rootFolderPath+"\\backup"));
			rootFolderSplit.put("LOGS",new JSONArray().put(rootFolderPath+"\\logs"));
			rootFolderSplit.put("PATCH",new JSONArray().put(rootFolderPath+"\\Patch"));

			JSONObject rootFolderStorageDetails = DiskSpaceHandler.getRootDirectoryDetails(rootFolderSplit);

			rootFolderStorageDetails.put("OTHERS",rootFolderStorageDetails.remove("OTHERS_SIZE"));

			JSONObject rootFolderStorage = new JSONObject();

			rootFolderStorage.put("TOTAL",rootFolderStorageDetails.remove("ROOT_FOLDER_SIZE"));
			rootFolderStorageDetails.remove("ROOT_FOLDER_PATH");
			rootFolderStorage.put("SPLIT",rootFolderStorageDetails);

			diskSpaceUsage.put("ROOT",rootFolderStorage);

			JSONObject driveStorage = DiskSpaceHandler.getDriveSpaceDetails();
			// Free space as a percentage of total with two decimals, e.g. 25.5 free of 100 total
			// gives "25.50 %". Total space is removed only after this division.
			driveStorage.put("FREE_SPACE_PERCENTAGE",String.format("%.2f",(driveStorage.getFloat("FREE_SPACE")/driveStorage.getFloat("TOTAL_SPACE"))*100)+" %");
			driveStorage.remove("TOTAL_SPACE");
			driveStorage.remove("USABLE_SPACE");
			driveStorage.remove("USED_SPACE");
			driveStorage.remove("DRIVE");
			diskSpaceUsage.put("DRIVE",driveStorage);

			pro.put("DISK_SPACE_USAGE",diskSpaceUsage.toString());
		}
		catch (Exception e)
		{
			out.log(Level.INFO, e.getMessage());
		}
	}

	private static void setAccountData(Properties pro)
	{
		try
		{
			JSONArray accounts = Office365Handler.getAccounts(null);
			int noOfAccounts = accounts.length();
			Long unmanagedUsers = ManageLicenseHandler.getUnmanagedUsersCount();
			Long managedUsers = ManageLicenseHandler.getManagedUsersCount();
			int restAPIEnabledCount = 0;
			boolean msonlineAvailable = Office365Handler.getEnvironmentDetails().optBoolean("HAS_MSOL_MODULE");
			boolean azureAadAvailable = Office365Handler.getEnvironmentDetails().optBoolean("HAS_AZUREAD_MODULE");
			boolean skypeAvailable = Office365Handler.getEnvironmentDetails().optBoolean("HAS_SKYPE_MODULE");
			boolean teamsAvailable = Office365Handler.getEnvironmentDetails().optBoolean("HAS_TEAMS_MODULE");
			JSONObject NO_OF_TDU = new JSONObject();
			JSONObject manageLicense = new JSONObject();
			JSONObject tenantVsEnvironment = new JSONObject();
			try
			{
				RelationalAPI relationalAPI = RelationalAPI.getInstance();

				Connection connection = null;
				DataSet dataset = null;

				Table usersTable = Table.getTable("O365Users");
				Column countCol = com.adventnet.ds.query.Column.getColumn(null, "*").count();
				countCol.setColumnAlias("USER_COUNT");

				DataObject dataObject=CommonUtil.getPersistence().get("O365ManageLicenseConfig", (Criteria) null);
				
				for (int i = 0; i < noOfAccounts; i++)
				{
					JSONObject account = accounts.getJSONObject(i);
					String tenant_name = account.optString("O365_ACCOUNT", null);
					Long accId = account.getLong("O365_ACCOUNT_ID");
					JSONArray domains = new JSONArray();
					if (account.has("DOMAINS"))
					{
						domains = account.getJSONArray("DOMAINS");
					}

					Query domainsVsUserCountQuery = null;
					JSONObject environment = new JSONObject();

					// The environment is recorded only when it differs from AzureCloud (case
					// ignored), so a tenant appears in AZURE_ENVIRONMENT only when it has a
					// non-default environment or an EXCHANGE_URI.
					if (!account.optString("AZURE_ENVIRONMENT", null).equalsIgnoreCase("AzureCloud"))
					{
						environment.put("AZURE_ENVIRONMENT", account.optString("AZURE_ENVIRONMENT", null));
					}
					if (account.optString("EXCHANGE_URI", null) != null)
					{
						environment.put("EXCHANGE_URI", account.optString("EXCHANGE_URI", null));
					}
					if (environment.length() > 0)
					{
						tenantVsEnvironment.put(tenant_name, environment);
					}
					if (account.has("AZURE_AD_APP_STATUS")&&MSRestAPIHandler.restAPIEnabled(account.optString("AZURE_AD_APP_STATUS")))
					{
						restAPIEnabledCount++;
					}
					Boolean hasFederatedDomain = false;
					// One user count query per domain, all combined into a single union
					for (int j = 0; j < domains.length(); j++)
					{
						JSONObject domain = domains.getJSONObject(j);
						String domainName = domain.optString("DOMAIN_NAME", null);

						if (domain.optString("AUTHENTICATION", "").equals("Federated"))
						{
							hasFederatedDomain = true;
						}

						SelectQuery domainUserCountQuery = new SelectQueryImpl(usersTable);
						domainUserCountQuery.addSelectColumn(countCol);
						// The domain name is selected as a constant column aliased DOMAIN_NAME so
						// that each row of the union can be matched back to its domain.
						com.adventnet.ds.query.Function domainNameDummyCol = Column.createFunction("DUMMY_COL", new Object[]
						{ domainName });
						domainNameDummyCol.setType(Types.VARCHAR);
						domainNameDummyCol.setColumnAlias("DOMAIN_NAME");
						domainUserCountQuery.addSelectColumn(domainNameDummyCol);
						Criteria domainUsersCrit = new Criteria(Column.getColumn("O365Users", "IS_DELETED"), true, 1);
						domainUsersCrit = domainUsersCrit.and(new Criteria(Column.getColumn("O365Users", "O365_ACCOUNT_ID"), account.getLong("O365_ACCOUNT_ID"), 0));
						// Counts non-deleted users of this account whose principal name matches
						// "@" plus the domain name.
						domainUsersCrit = domainUsersCrit.and(new Criteria(Column.getColumn("O365Users", "USER_PRINCIPAL_NAME"), "@" + domainName, 11, false));
						domainUserCountQuery.setCriteria(domainUsersCrit);
						if (domainsVsUserCountQuery == null)
						{
							domainsVsUserCountQuery = domainUserCountQuery;
						}
						else if (domainsVsUserCountQuery instanceof SelectQuery)
						{
							// The second domain turns the single select into a union; from the
							// third domain on, further selects are appended to that union.
							domainsVsUserCountQuery = new UnionQueryImpl(domainsVsUserCountQuery, domainUserCountQuery, true);
						}
						else if (domainsVsUserCountQuery instanceof UnionQuery)
						{
							domainsVsUserCountQuery = ((UnionQuery) domainsVsUserCountQuery).union(domainUserCountQuery, true);
						}
					}

					try
					{
						JSONObject domainsVsUserCount = new JSONObject();
						if (domainsVsUserCountQuery != null)
						{
							connection = relationalAPI.getConnection();
							out.fine("domainsVsUserCountQuery:\n" + relationalAPI.getSelectSQL(domainsVsUserCountQuery));
							// Only reached when the account has at least one domain; with no
							// domains no connection is opened and the tenant's DOMAINS map stays
							// empty.
							dataset = relationalAPI.executeQuery(domainsVsUserCountQuery, connection);
							while (dataset.next())
							{
								String key = (String) dataset.getValue("DOMAIN_NAME");
								// USER_COUNT is read as an Integer and widened to Long; each union
								// branch yields one row keyed by the domain name carried in
								// DOMAIN_NAME.
								Long value = new Long(((Integer) dataset.getValue("USER_COUNT")).intValue());
								domainsVsUserCount.put(key, value);
							}
						}

						NO_OF_TDU.put(tenant_name, new JSONObject().put("DOMAINS", domainsVsUserCount).put("IS_SA_FEDERATED", account.optString("IS_FEDERATED_DOMAIN","NA")).put("HAS_FEDERATED_DOMAIN", hasFederatedDomain).put("HAS_SERVICE_ACCOUNT", account.has("SERVICE_ACCOUNT") && !account.optString("SERVICE_ACCOUNT").isEmpty()));
						
						Criteria accCriteria = new Criteria(Column.getColumn("O365ManageLicenseConfig", "O365_ACCOUNT_ID"), accId, 0);
						
						JSONObject filterObject=new JSONObject();
						
						// The license config rows are loaded once before the loop and filtered
						// here per account; with no matching row the tenant is left out of
						// AUTO_MANAGE_USER.
						Row scheduleRow = dataObject.getRow("O365ManageLicenseConfig", accCriteria);

						if(scheduleRow!=null)
						{
							
							JSONObject filterParams = new JSONObject(scheduleRow.get("FILTER_PARAMS").toString());	
							filterObject.put("IS_ENABLED",true);
							if (filterParams.has("ML_CONTAINER"))
							{
								JSONArray array = filterParams.getJSONArray("ML_CONTAINER");
		
								JSONArray filterArray = new JSONArray();
		
								for (int index = 0; index < array.length(); index++)
								{
									JSONObject object2 = new JSONObject();
									// Each criterion becomes a one-entry object mapping the column
									// name to the readable name of its query constant.
									object2.put(array.getJSONObject(index).optString("COLUMN_NAME",null), getQueryConstantName(array.getJSONObject(index).getInt("QUERY_CONSTANT")));
									filterArray.put(object2);
								}
								filterObject.put("MANAGE_USER_CRITERIA", filterArray);
							}

							if (filterParams.has("UML_CONTAINER"))
							{
								JSONArray array = filterParams.getJSONArray("UML_CONTAINER");
		
								JSONArray filterArray = new JSONArray();
		
								for (int index = 0; index < array.length(); index++)
								{
									JSONObject object2 = new JSONObject();
									object2.put(array.getJSONObject(index).optString("COLUMN_NAME",null), getQueryConstantName(array.getJSONObject(index).getInt("QUERY_CONSTANT")));
									filterArray.put(object2);
								}
								filterObject.put("UNMANAGE_USER_CRITERIA", filterArray);
							}
							manageLicense.put(tenant_name,filterObject);
						}
						
						
					}
					catch (Exception e)
					{
						out.log(Level.INFO, e.getMessage(), e);
					}
					finally
					{
						// Connection and dataset are closed after every account, so each account
						// that has domains opens a fresh connection.
						DBUtil.safeClose(connection, dataset);
					}
				}
			}
			catch (Exception e)
			{
				out.log(Level.INFO, e.getMessage(), e);
			}
			// These keys are still written when the inner block fails part way, holding whatever
			// accounts were collected up to that point.
			pro.setProperty("NO_OF_TDU", NO_OF_TDU.toString(4));
			pro.setProperty("NO_OF_ACCOUNTS", Integer.toString(noOfAccounts));
			// The mailbox total is the sum of the managed and unmanaged counts, e.g. 40 unmanaged
			// and 160 managed give 200.
			pro.setProperty("NO_OF_MAILBOXES", new Long(unmanagedUsers + managedUsers).toString());
			pro.setProperty("NO_OF_MANAGED_MAILBOXES", managedUsers.toString());
			pro.setProperty("NO_OF_UNMANAGED_MAILBOXES", unmanagedUsers.toString());
			pro.setProperty("IS_MSOL_ENABLED", String.valueOf(msonlineAvailable));
			pro.setProperty("IS_AAD_MOD_ENABLED", String.valueOf(azureAadAvailable));
			pro.setProperty("IS_SKYPE_MOD_ENABLED", String.valueOf(skypeAvailable));
			pro.setProperty("IS_TEAMS_MOD_ENABLED", String.valueOf(teamsAvailable));
			pro.setProperty("REST_API_ENABLED_TENANTS", String.valueOf(restAPIEnabledCount));
			pro.setProperty("O365_DIRECT_AUTH", ProductHandler.getParam("REST_API_AUTH_ENABLED", null, null, "false"));
			pro.setProperty("AUTO_MANAGE_USER", manageLicense.toString());
			pro.setProperty("AZURE_ENVIRONMENT", tenantVsEnvironment.toString());
		}
		catch (Exception e)
		{
			out.log(Level.INFO, e.getMessage());
		}
	}

}
