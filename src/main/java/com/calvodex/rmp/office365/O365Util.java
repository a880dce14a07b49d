/*
 * Static helpers for the Microsoft 365 module, with no shared state between them. One group reads
 * each account's PowerShell and EWS endpoint URIs and, when a read fails, stores the environment
 * defaults so a later read can find them. Another turns JSON arrays of resource keys and arguments
 * into localized step text. The rest disable backup schedules and over-license tenants, check for
 * pending app-update consent, stream sample and generated CSV files, and gather certificate
 * details for an Exchange Online connection.
 */
package com.calvodex.rmp.office365;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.common.i18n.RmpResourceBundle;
import com.calvodex.rmp.es.security.ESSecurityUtil;
import com.calvodex.rmp.office365.configuration.TenantConfigurationServer;
import com.calvodex.rmp.tenants.TenantConfigUtil;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RmpPaths;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class O365Util
{
	/**
	 * Reads PS_END_POINT from the first row stored for the account. Any failure in the chained
	 * lookup, including when no row exists, goes to the catch, which stores and returns the
	 * default for the given Azure environment.
	 */
	public static String getPSEndPoint(Long o365AccountID, Integer azureEnvironment)
	{
		String endPointUri = "";
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPO365EndPointUriDetails"));
			query.addSelectColumn(Column.getColumn("RMPO365EndPointUriDetails", "*"));
			query.setCriteria(new Criteria(Column.getColumn("RMPO365EndPointUriDetails", "O365_ACCOUNT_ID"), o365AccountID, QueryConstants.EQUAL));
			endPointUri = CommonUtil.getPersistence().get(query).getFirstRow("RMPO365EndPointUriDetails").get("PS_END_POINT").toString();
		}
		catch (Exception e)
		{
			LogWriter.office365.severe("Exception in O365Util.getPSEndPoint(): " + e);
			// Storing the defaults first means the next call for this account can read them from
			// the table instead of failing again. If the insert fails, that method only logs it,
			// and the default is still returned.
			addConnectionUriToTable(o365AccountID, azureEnvironment);
			endPointUri = O365Constants.getPSEndPoint(azureEnvironment);
		}
		return endPointUri;
	}

	/**
	 * Same lookup-or-seed logic as getPSEndPoint, but reads EWS_END_POINT and falls back to the
	 * EWS default for the environment.
	 */
	public static String getEWSEndPoint(Long o365AccountID, Integer azureEnvironment)
	{
		String endPointUri = "";
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPO365EndPointUriDetails"));
			query.addSelectColumn(Column.getColumn("RMPO365EndPointUriDetails", "*"));
			query.setCriteria(new Criteria(Column.getColumn("RMPO365EndPointUriDetails", "O365_ACCOUNT_ID"), o365AccountID, QueryConstants.EQUAL));
			endPointUri = CommonUtil.getPersistence().get(query).getFirstRow("RMPO365EndPointUriDetails").get("EWS_END_POINT").toString();
		}
		catch (Exception e)
		{
			LogWriter.office365.severe("Exception in O365Util.getEWSEndPoint(): " + e);
			addConnectionUriToTable(o365AccountID, azureEnvironment);
			endPointUri = O365Constants.getEwsEndPoint(azureEnvironment);
		}
		return endPointUri;
	}

	/**
	 * Writes one row holding both default endpoints for the environment. Any exception is logged
	 * and swallowed, so callers still go on with the defaults they compute themselves.
	 */
	public static void addConnectionUriToTable(Long o365AccountID, int azureEnvironment)
	{
		try
		{
			String psEndPointUri = O365Constants.getPSEndPoint(azureEnvironment);
			String ewsEndPointUri = O365Constants.getEwsEndPoint(azureEnvironment);

			DataObject dObj = new WritableDataObject();
			Row row = new Row("RMPO365EndPointUriDetails");
			row.set("O365_ACCOUNT_ID", o365AccountID);
			row.set("PS_END_POINT", psEndPointUri);
			row.set("EWS_END_POINT", ewsEndPointUri);

			dObj.addRow(row);
			CommonUtil.getPersistence().add(dObj);
		}
		catch (Exception e)
		{
			LogWriter.office365.severe("Exception in O365Util.addConnectionUriToTable(): " + LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Returns the String value of the JSONArray message
	 *
	 * @param stepDetails - step
	 * @param status - job status
	 */
	public static String getStep(String stepDetails, Integer status)
	{
		RmpResourceBundle resBundle = ResourceBundleMgr.getInstance().getBundle();
		try
		{
			// A status of 3 appends the localized interruption text after ". ". For example, a
			// step of ["key"] with status 3 gives "<text of key>. <interruption text>".
			return parseJSONToString(new JSONArray(stepDetails)) + ((status != null && status == 3 ? ". " + resBundle.handleGetObject("rmp.mail.common.operation_interrupted").toString() : ""));
		}
		catch (Exception e)
		{
			// Reached when stepDetails is not a JSON array, or is null. The raw text is used as
			// is: "Copying" with status 3 gives "Copying. <interruption text>", while "Copying"
			// with status 1 gives "Copying." because the trailing space is trimmed.
			return (((stepDetails != null && !stepDetails.equalsIgnoreCase("") ? stepDetails + ". " : "") + ((status != null && status == 3 ? resBundle.handleGetObject("rmp.mail.common.operation_interrupted").toString() : ""))).trim());
		}
	}

	/**
	 * Returns the String value of the JSONArray step, by accessing the values contained in the same index of the arguments
	 *
	 * @param array - step
	 */
	public static String parseJSONToString(JSONArray array)
	{
		try
		{
			// The array holds a resource key at index 0 followed by its format arguments. An empty
			// array yields "".
			int arrayLength = array.length();
			if (arrayLength <= 0)
				return "";

			String key = array.getString(0);
			RmpResourceBundle resBundle = ResourceBundleMgr.getInstance().getBundle();
			if (arrayLength == 1)
				return resBundle.handleGetObject(key).toString();
			else
			{
				// Builds one argument per element after the key. A nested array is rendered
				// recursively first, so ["k1", "5", ["k2"]] formats k1 with the arguments "5" and
				// the text of k2.
				String[] values = new String[arrayLength - 1];
				for (int i = 1; i < arrayLength; i++)
				{
					if (array.get(i) instanceof JSONArray)
						values[i - 1] = parseJSONToString(array.getJSONArray(i));
					else
						values[i - 1] = array.get(i).toString();
				}
				return resBundle.handleGetObject(key, values);
			}
		}
		catch (Exception e)
		{
			// Every error is logged and turned into "", so callers such as getStep never see an
			// exception from here.
			LogWriter.office365.severe("Exception in O365Util.parseJSONToString(): " + LogWriter.getStackTrace(e));
			return "";
		}
	}

	/**
	 * Disables the task-engine schedules (Scheduled_Task ADMIN_STATUS 4) of every Microsoft 365 backup
	 * schedule (RMPO365BackupSchedule.SCHEDULE_ID).
	 */
	public static void disableAllBackupSchedules()
	{
		try
		{
			DataObject schedules = CommonUtil.getPersistence().get("RMPO365BackupSchedule", (Criteria) null);
			// Null SCHEDULE_ID values are skipped so they never reach the IN criteria below.
			ArrayList<Object> scheduleIds = new ArrayList<Object>();
			for (Iterator rows = schedules.getRows("RMPO365BackupSchedule"); rows.hasNext();)
			{
				Object scheduleId = ((Row) rows.next()).get("SCHEDULE_ID");
				if (scheduleId != null)
				{
					scheduleIds.add(scheduleId);
				}
			}
			// Returning early avoids running an IN query with an empty value array when no backup
			// schedule exists.
			if (scheduleIds.isEmpty())
			{
				return;
			}
			DataObject scheduledTasks = CommonUtil.getPersistence().get("Scheduled_Task", new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), scheduleIds.toArray(), QueryConstants.IN));
			for (Iterator rows = scheduledTasks.getRows("Scheduled_Task"); rows.hasNext();)
			{
				// Each matching task row is changed in memory, and then a single update call
				// writes all of them together.
				Row row = (Row) rows.next();
				row.set("ADMIN_STATUS", 4);
				scheduledTasks.updateRow(row);
			}
			CommonUtil.getPersistence().update(scheduledTasks);
			LogWriter.office365.info("Backup schedules disabled : " + scheduleIds);
		}
		catch (Exception e)
		{
			LogWriter.office365.severe("Exception in disableAllBackupSchedules - > " + LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Disables tenants which exceeds the current license count
	 *
	 * @param licenseCount // maximum allowed tenant count
	 */
	public static void disableTenantsForOMPLicense(long licenseCount)
	{
		try
		{
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPO365AccountConfiguration"));
			// Sorting ascending by O365_ACCOUNT_ID decides which accounts stay enabled: the lowest
			// IDs use up the license count first.
			selectQuery.addSortColumn(new SortColumn(Column.getColumn("RMPO365AccountConfiguration", "O365_ACCOUNT_ID"), true));
			selectQuery.addSelectColumn(Column.getColumn("RMPO365AccountConfiguration", "O365_ACCOUNT_ID"));
			DataObject dataObject = CommonUtil.getPersistenceLite().get(selectQuery);

			// Only rows with EXCHANGE_TYPE 1 are counted against the license.
			Iterator rows = dataObject.getRows("RMPO365AccountConfiguration", new Criteria(Column.getColumn("RMPO365AccountConfiguration", "EXCHANGE_TYPE"), 1, QueryConstants.EQUAL));

			while (rows.hasNext())
			{
				Row row = (Row) rows.next();
				// The post-decrement lets the first licenseCount rows through. With a count of 2
				// and accounts 10, 11 and 12, accounts 10 and 11 stay enabled and 12 is disabled.
				// A count of zero or less disables every such row.
				if (licenseCount-- > 0)
				{
					continue;
				}
				TenantConfigurationServer.enableDisableAccount((Long) row.get("O365_ACCOUNT_ID"), false, true);
			}

			// EXCHANGE_TYPE 2 rows are not counted at all; each one is disabled whatever the
			// license count is.
			Iterator onPremRows = dataObject.getRows("RMPO365AccountConfiguration", new Criteria(Column.getColumn("RMPO365AccountConfiguration", "EXCHANGE_TYPE"), 2, QueryConstants.EQUAL));
			// disabling Tenant accounts of OnPremise.
			while (onPremRows.hasNext())
			{
				Row row = (Row) onPremRows.next();
				TenantConfigurationServer.enableDisableAccount((Long) row.get("O365_ACCOUNT_ID"), false, true);
			}
		}
		catch (DataAccessException e)
		{
			// Only DataAccessException is caught here; any other exception from the account
			// updates propagates to the caller.
			LogWriter.general.severe("Exception in disableTenantsForOMPLicense - > " + LogWriter.getStackTrace(e));
		}

	}

	/**
	 * Checks whether no tenant of the account still awaits the app update consent
	 *
	 * @param accId
	 *            - accountID
	 */
	public static boolean isAppPermissionUpdated(long accId)
	{
		try
		{
			JSONArray tenantsList = TenantConfigUtil.getTenantsDetails(accId, false, false);

			// The mere presence of the AAD_APP_UPDATE_CONSENT key, whatever its value, marks a
			// tenant as still pending. An empty tenant list, or any error, yields true.
			for (int i = 0; i < tenantsList.length(); i++)
			{
				JSONObject tenantDetails = tenantsList.getJSONObject(i);
				if (tenantDetails.has("AAD_APP_UPDATE_CONSENT"))
				{
					return false;
				}
			}
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
			LogWriter.general.info("ProductNotifierUtil.getBackupDetails(): " + exception);
			return true;
		}
		return true;
	}

	public static void downloadSampleFile(HttpServletRequest request, HttpServletResponse resp) throws Exception
	{
		String module = request.getParameter("module");

		String filePath = RmpPaths.RMP_ROOT_DIR + File.separator + "resources" + File.separator + "sample_csv" + File.separator;
		// Switching on a null String throws NullPointerException, so a request without a module
		// parameter fails here. Any other module value leaves the path ending at the sample
		// folder.
		switch (module)
		{
			case "o365":
				filePath += "sampleO365MailboxSelection.csv";
				break;
			case "sharepoint":
				filePath += "sampleSiteSelection.csv";
				break;
		}

		File file = new File(filePath);

		if (file.exists())
		{
			String encodedFilename = null;
			try
			{
				// The name is URL-encoded, and "+" is replaced with "%20" so spaces in the
				// filename stay spaces in the content-disposition header.
				encodedFilename = URLEncoder.encode(file.getName(), "UTF-8").replace("+", "%20");
			}
			catch (Exception e)
			{
				encodedFilename = file.getName();
			}
			// Only a .csv extension sets a content type and an attachment header; any other file
			// is streamed without them.
			switch (filePath.substring(filePath.lastIndexOf('.') + 1))
			{
				case "csv":
					resp.setContentType("application/msexcel-comma");
					resp.setHeader("content-disposition", "attachment;filename=\"" + encodedFilename + "\"");
					break;
			}
			Files.copy(Paths.get(filePath), resp.getOutputStream());
		}
		else
		{
			// A missing file is reported to the caller as a plain Exception, and nothing is
			// written to the response.
			throw new Exception("File Not Found");
		}
	}

	/**
	 * Writes each header and each value back to back with no separator added, so the strings must
	 * already carry their own commas. A newline ends each row.
	 */
	public static void downloadCSV(ArrayList<String> headers, ArrayList<ArrayList<String>> data, OutputStream outputStream) throws IOException
	{
		for (String header : headers)
		{
			// Header bytes use the platform default charset. Data values below use ISO-8859-1,
			// where characters outside Latin-1 become "?".
			outputStream.write(header.getBytes());
		}
		outputStream.write("\n".getBytes());

		for (ArrayList<String> dataItem : data)
		{
			for (String dataValue : dataItem)
			{
				outputStream.write(dataValue.getBytes(Charset.forName("ISO-8859-1")));
			}
			outputStream.write("\n".getBytes());
		}
		outputStream.flush();
		// Closing the stream here means the caller cannot write anything more to it after this
		// returns.
		outputStream.close();
	}
	
	public static HashMap<String, String> getCertificateDetails(long o365AccountId) throws DataAccessException
	{
		LogWriter.general.info("Retrieving Certificate Details for EXO connection....");
		HashMap<String, String> tenantDetails = new HashMap<String, String>();
		// The two branches fill different keys. The ADMP branch sets CERTIFICATE and
		// CERTIFICATE_PWD; the other branch sets PFX_PASSWORD and PFX_PATH. Both set CLIENT_ID,
		// O365_ACCOUNT and PRODUCT_NAME.
		if(GeneralUtil.isRMPIntegratedToADMP())
		{
			try
			{
				// Empty defaults are set up front, so an account with no matching row still
				// returns every ADMP key.
				tenantDetails.put("CLIENT_ID", "");
				tenantDetails.put("O365_ACCOUNT", "");
				tenantDetails.put("CERTIFICATE", "");
				tenantDetails.put("CERTIFICATE_PWD", "");
				tenantDetails.put("PRODUCT_NAME", "ADMP");
				
				SelectQuery query = new SelectQueryImpl(Table.getTable("RMPO365AccountConfiguration"));
				// The inner join returns a row only when the account also has O365RestAPIDetails;
				// otherwise the empty defaults are kept.
				query.addJoin(new Join("RMPO365AccountConfiguration", "O365RestAPIDetails", new String[]
					{ "O365_ACCOUNT_ID" }, new String[]
					{ "O365_ACCOUNT_ID" }, Join.INNER_JOIN));
				query.setCriteria(new Criteria(Column.getColumn("RMPO365AccountConfiguration", "O365_ACCOUNT_ID"), o365AccountId, QueryConstants.EQUAL));
				query.addSelectColumn(new Column("RMPO365AccountConfiguration","O365_ACCOUNT_ID"));
				query.addSelectColumn(new Column("RMPO365AccountConfiguration","O365_ACCOUNT"));
				query.addSelectColumn(Column.getColumn("O365RestAPIDetails", "O365_ACCOUNT_ID"));
				query.addSelectColumn(Column.getColumn("O365RestAPIDetails", "APPLICATION_ID"));
				query.addSelectColumn(Column.getColumn("O365RestAPIDetails", "APPLICATION_CERTIFICATE"));
				query.addSelectColumn(Column.getColumn("O365RestAPIDetails", "APPLICATION_CERTIFICATE_PWD"));
				
				DataObject dObj = CommonUtil.getPersistence().get(query);
				if(!dObj.isEmpty())
				{
					Row row = dObj.getFirstRow("O365RestAPIDetails");
					Row accountRow = dObj.getFirstRow("RMPO365AccountConfiguration");
					// String.valueOf turns a null APPLICATION_ID or APPLICATION_CERTIFICATE into
					// the text "null" rather than "".
					tenantDetails.put("CLIENT_ID", String.valueOf(row.get("APPLICATION_ID")));
					// A null password keeps the empty default set above.
					tenantDetails.put("CERTIFICATE_PWD", row.get("APPLICATION_CERTIFICATE_PWD") != null ? row.get("APPLICATION_CERTIFICATE_PWD").toString() : "");
					tenantDetails.put("CERTIFICATE", String.valueOf(row.get("APPLICATION_CERTIFICATE")));
					tenantDetails.put("O365_ACCOUNT", accountRow.get("O365_ACCOUNT").toString());
				}
			}
			catch (DataAccessException e)
			{
				// A query failure in this branch is only logged, and the defaults are returned. In
				// the other branch the same exception propagates to the caller, as the throws
				// clause allows.
				LogWriter.general.severe("Exception in getting pfx cert string for Azure AD restore : " + LogWriter.getStackTrace(e));
			}
		}
		else
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPO365AccountConfiguration"));
			query.addSelectColumn(new Column("RMPO365AccountConfiguration", "O365_ACCOUNT_ID"));
			query.addSelectColumn(new Column("RMPO365AccountConfiguration", "O365_ACCOUNT"));
			query.addSelectColumn(new Column("RMPO365AccountConfiguration", "CLIENT_ID"));
			query.addSelectColumn(new Column("RMPO365AccountConfiguration", "PFX_PASSWORD"));
			Criteria crit = new Criteria(Column.getColumn("RMPO365AccountConfiguration", "O365_ACCOUNT_ID"), o365AccountId, QueryConstants.EQUAL);
			query.setCriteria(crit);
			DataObject dObj = CommonUtil.getPersistence().get(query);
			Row row = dObj.getFirstRow("RMPO365AccountConfiguration");
			if(row != null)
			{
				tenantDetails.put("CLIENT_ID", row.get("CLIENT_ID") != null ? row.get("CLIENT_ID").toString() : "");
				tenantDetails.put("O365_ACCOUNT", row.get("O365_ACCOUNT").toString());
				tenantDetails.put("PFX_PASSWORD", row.get("PFX_PASSWORD") != null ? row.get("PFX_PASSWORD").toString() : "");
				// A PFX path is built only when both the client ID and the password are present.
				// For client ID "abc" it is AZUREAPP_CERT_PATH + "\abc\azureapp.pfx", joined with
				// backslashes rather than File.separator.
				if(row.get("CLIENT_ID") != null && row.get("PFX_PASSWORD") != null)
				{
					tenantDetails.put("PFX_PATH", new StringBuilder().append(ESSecurityUtil.AZUREAPP_CERT_PATH).append("\\").append(row.get("CLIENT_ID").toString()).append("\\").append("azureapp.pfx").toString());					
				}
				else
					tenantDetails.put("PFX_PATH","");
			}
			else
			{
				// No row for the account yields empty strings for every RMP key rather than
				// missing entries.
				tenantDetails.put("CLIENT_ID", "");
				tenantDetails.put("O365_ACCOUNT", "");
				tenantDetails.put("PFX_PASSWORD", "");
				tenantDetails.put("PFX_PATH", "");
			}
			tenantDetails.put("PRODUCT_NAME", "RMP");
		}
		LogWriter.general.info("Retrieved Certificate Details for EXO connection....");
		return tenantDetails;
	}
}
