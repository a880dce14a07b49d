package com.calvodex.rmp.licensing;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.tables.AZURE_OBJ_CURRENT_DATA;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;
import java.util.Locale;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;
import org.json.JSONObject;

/**
 * Licence state of the backup and recovery product. No licence is applied to this install and no
 * key is read: the edition is Free, nothing is subscribed and the licence counts as expired. The
 * usage figures are real counts from the backup tables.
 */
public class LicenseUtil
{
	private static final String PRODUCT_NAME = "CalvoDex RecoveryManager Plus";

	/** AD object type of users in RMPADObjectsInfo.OBJECT_TYPE. */
	private static final int AD_USER_OBJECT_TYPE = 1;

	/** Loads the licence state into ProductSubscriptionInfo: unlicensed, Free edition. */
	public static synchronized void setLicenseData()
	{
		ProductSubscriptionInfo.subscriptionType = EditionType.Free.ordinal();
		ProductSubscriptionInfo.subscribedObjectCt = 0;
		ProductSubscriptionInfo.subscribedSocketCount = 0;
		ProductSubscriptionInfo.isRegistered = false;
		ProductSubscriptionInfo.isRmpLicensed = false;
		ProductSubscriptionInfo.trackedObjectCt = (int) getEnableUserCount();
		ProductSubscriptionInfo.isObjectLimitExceeded = ProductSubscriptionInfo.trackedObjectCt > ProductSubscriptionInfo.subscribedObjectCt;
	}

	/** The EditionType ordinal of the install: always Free, as no licence is applied. */
	public static int getSubscriptionType()
	{
		return EditionType.Free.ordinal();
	}

	/** Days left of the licence: none. */
	public static long getDaysToExpire()
	{
		return 0L;
	}

	/** Objects of a component the licence covers: none (never -1, which would mean unlimited). */
	public static int licenseSubscriptionCount(Environment environment)
	{
		return 0;
	}

	public static String getProductName()
	{
		return PRODUCT_NAME;
	}

	public static boolean isDemo()
	{
		return Boolean.TRUE.equals(com.calvodex.ads.fw.common.util.CommonUtil.isDemo());
	}

	/** Objects of a component that currently hold a licence: none can, as none is subscribed. */
	public static int getLicenseAppliedCount(Environment environment)
	{
		return 0;
	}

	/** Enabled AD users tracked for backup in all domains. */
	public static long getEnableUserCount()
	{
		return getTrackedUsers(null);
	}

	/** Enabled AD users tracked for backup in one domain. */
	public static long getEnabledUsersCount(Long domainId)
	{
		return getTrackedUsers(domainId);
	}

	/** Azure AD objects backed up, over all tenants. */
	public static long getAzureObjectsUsage()
	{
		long count = 0;
		try
		{
			DataObject accounts = CommonUtil.getPersistence().get("RMPO365AccountConfiguration",
					new Criteria(Column.getColumn("RMPO365AccountConfiguration", "IS_DELETED"), false, QueryConstants.EQUAL));
			Iterator<Row> rows = accounts.getRows("RMPO365AccountConfiguration");
			while (rows.hasNext())
			{
				Object tenantId = rows.next().get("O365_ACCOUNT_ID");
				if (tenantId instanceof Number)
				{
					String table = AZURE_OBJ_CURRENT_DATA.getTableName(((Number) tenantId).longValue());
					if (MetaDataUtil.getTableDefinitionByName(table) != null)
					{
						count += Math.max(0, CommonUtil.getPersistence().get(table, (Criteria) null).size(table));
					}
				}
			}
		}
		catch (Exception e)
		{
			LogWriter.general.severe("LicenseUtil.getAzureObjectsUsage: " + e);
		}
		return count;
	}

	/** Google Workspace users backed up (not deleted). */
	public static long getGoogleUsersUsage()
	{
		try
		{
			DataObject users = CommonUtil.getPersistence().get("RMPGSuiteUsers",
					new Criteria(Column.getColumn("RMPGSuiteUsers", "IS_DELETED"), false, QueryConstants.EQUAL));
			return Math.max(0, users.size("RMPGSuiteUsers"));
		}
		catch (Exception e)
		{
			LogWriter.general.severe("LicenseUtil.getGoogleUsersUsage: " + e);
			return 0;
		}
	}

	/** Licence links of the integrated product's page: the licence state it shows; no purchase link is known here. */
	public static JSONObject getLicensingLinks(Locale locale)
	{
		JSONObject links = new JSONObject();
		links.put("SUBSCRIPTION_TYPE", EditionType.values()[getSubscriptionType()].name());
		links.put("DAYS_TO_EXPIRE", getDaysToExpire());
		links.put("LOCALE", locale != null ? locale.toString() : Locale.getDefault().toString());
		return links;
	}

	/** The licence notice shown at the top of the console. */
	public static JSONObject getNotification()
	{
		JSONObject notification = new JSONObject();
		notification.put("SHOW", true);
		notification.put("IS_LICENSED", false);
		notification.put("SUBSCRIPTION_TYPE", EditionType.values()[getSubscriptionType()].name());
		notification.put("DAYS_TO_EXPIRE", getDaysToExpire());
		notification.put("OBJECT_LIMIT_EXCEEDED", ProductSubscriptionInfo.isObjectLimitExceeded);
		return notification;
	}

	/**
	 * Saves the file uploaded in the multipart parameter to a temporary file and returns it; the
	 * caller deletes it.
	 */
	public static File getFileFromRequest(HttpServletRequest request, String paramName) throws Exception
	{
		Part part = request.getPart(paramName);
		if (part == null)
		{
			throw new IllegalArgumentException("No file uploaded as " + paramName);
		}
		String name = part.getSubmittedFileName() != null ? new File(part.getSubmittedFileName()).getName() : paramName;
		File file = File.createTempFile("upload_", "_" + name);
		try (InputStream in = part.getInputStream())
		{
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return file;
	}

	private static long getTrackedUsers(Long domainId)
	{
		long count = 0;
		try
		{
			Criteria criteria = new Criteria(Column.getColumn("RMPADObjectsInfo", "OBJECT_TYPE"), AD_USER_OBJECT_TYPE, QueryConstants.EQUAL);
			if (domainId != null)
			{
				criteria = criteria.and(new Criteria(Column.getColumn("RMPADObjectsInfo", "DOMAIN_ID"), domainId, QueryConstants.EQUAL));
			}
			Iterator<Row> rows = CommonUtil.getPersistence().get("RMPADObjectsInfo", criteria).getRows("RMPADObjectsInfo");
			while (rows.hasNext())
			{
				Object tracked = rows.next().get("COUNT_TRACKED");
				if (tracked instanceof Number)
				{
					count += ((Number) tracked).longValue();
				}
			}
		}
		catch (Exception e)
		{
			LogWriter.general.severe("LicenseUtil.getTrackedUsers: " + e);
		}
		return count;
	}
}
