package com.calvodex.rmp.sharepoint.configuration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.office365.configuration.TenantConfigurationServer;

import org.json.JSONObject;

/**
 * The SharePoint accounts (RMPSPConfiguration), each tied to a Microsoft 365 tenant whose app
 * credentials it uses.
 */
public class SPConfigurationServer
	{
		private static final String SP_CONFIGURATION = "RMPSPConfiguration";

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
								return details.put("NoTenants", true);
							}
						Row row = dataObject.getFirstRow(SP_CONFIGURATION);
						for (Object column : row.getColumns())
							{
								Object value = row.get((String) column);
								if (value != null)
									{
										details.put((String) column, value);
									}
							}
						JSONObject tenant = TenantConfigurationServer.getAccountDetails(details.optLong("O365_ACCOUNT_ID", -1L), withCredentials);
						details.put("TENANT_NAME", tenant.optString("O365_ACCOUNT", ""));
						if (withCredentials)
							{
								for (String column : CREDENTIAL_COLUMNS)
									{
										if (tenant.has(column))
											{
												details.put(column, tenant.get(column));
											}
									}
							}
					}
				catch (Exception e)
					{
						LogWriter.sharepoint.severe("SPConfigurationServer.getSPAccountDetails() - " + LogWriter.getStackTrace(e));
					}
				return details;
			}

		/** Password of the app certificate of the SharePoint account's tenant; empty when it has none. */
		public static String getPfxPasswordUsingSPAccountId(Long spAccountId)
			{
				return getSPAccountDetails(spAccountId, true).optString("PFX_PASSWORD", "");
			}
	}
