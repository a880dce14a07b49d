package com.calvodex.rmp.workdrive.token;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.rmp.workdrive.restapi.WDRestAPIHandler;
import com.calvodex.rmp.workdrive.util.WDDataCenter;
import com.calvodex.rmp.workdrive.util.WDUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * OAuth access tokens of the WorkDrive accounts, one per account, got with the account's refresh
 * token (RMPWDAccountConfiguration CLIENT_ID, CLIENT_SECRET, REFRESH_TOKEN) from the accounts host
 * of its data centre (the setting "workdrive.datacenter.&lt;name&gt;.accountsurl") and kept until they
 * expire.
 */
public class WDTokenManager
{
	private static final String ACCOUNT_TABLE = "RMPWDAccountConfiguration";

	/**
	 * Reads of this concurrent map happen outside the lock below.
	 */
	private static final Map<Long, AccessToken> accountIdVsAccessToken = new ConcurrentHashMap<>();

	/** A token that is missing or expired is fetched again first; a failure to get one is an IOException. */
	public static String getAccessToken(long accountId, WDDataCenter dataCenter) throws IOException
	{
		AccessToken accessToken = accountIdVsAccessToken.get(accountId);
		if (accessToken == null || accessToken.expired())
		{
			// One lock for all accounts, so only one token fetch runs at a time across every
			// account.
			synchronized (WDTokenManager.class)
			{
				// The check is repeated under the lock so threads that waited use the token the
				// first thread fetched instead of fetching again.
				accessToken = accountIdVsAccessToken.get(accountId);
				if (accessToken == null || accessToken.expired())
				{
					try
					{
						accessToken = fetchAccessToken(accountId, dataCenter);
					}
					catch (IOException e)
					{
						// IOExceptions pass through unchanged and anything else is wrapped, so
						// callers see only IOException.
						throw e;
					}
					catch (Exception e)
					{
						throw new IOException(e.getMessage(), e);
					}
					// Only a fetched token is stored; after a failure nothing is cached and the
					// next call tries again.
					accountIdVsAccessToken.put(accountId, accessToken);
				}
			}
		}
		return accessToken.token;
	}

	private static AccessToken fetchAccessToken(long accountId, WDDataCenter dataCenter) throws Exception
	{
		DataObject dataObject = CommonUtil.getPersistence().get(ACCOUNT_TABLE, new Criteria(Column.getColumn(ACCOUNT_TABLE, "ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
		if (dataObject.isEmpty())
		{
			throw new Exception("No WorkDrive account configured with id " + accountId);
		}
		Row row = dataObject.getFirstRow(ACCOUNT_TABLE);
		// When the setting is missing, the URL stays empty and the request goes to plain
		// "oauth/v2/token".
		String accountsUrl = System.getProperty("workdrive.datacenter." + dataCenter.getName() + ".accountsurl", "");
		if (!accountsUrl.isEmpty() && !accountsUrl.endsWith("/"))
		{
			accountsUrl = accountsUrl + "/";
		}
		Map<String, String> query = new HashMap<>();
		query.put("grant_type", "refresh_token");
		query.put("refresh_token", String.valueOf(row.get("REFRESH_TOKEN")));
		query.put("client_id", String.valueOf(row.get("CLIENT_ID")));
		query.put("client_secret", String.valueOf(row.get("CLIENT_SECRET")));
		CloseableHttpResponse httpResponse = null;
		try
		{
			httpResponse = WDRestAPIHandler.invokeRequest(accountsUrl + "oauth/v2/token", null, "POST", null, null, query, null, 1);
			JSONObject tokenResponse = new JSONObject(EntityUtils.toString(httpResponse.getEntity()));
			if (!tokenResponse.has("access_token"))
			{
				WDUtil.getLogger().logSevere("WDTokenManager: unable to get access token for account id " + accountId + " : " + tokenResponse.optString("error"));
				// The reply's error text becomes the message, or a fixed one when the reply has
				// none.
				throw new Exception(tokenResponse.optString("error", "Unable to get access token"));
			}
			return new AccessToken(tokenResponse);
		}
		finally
		{
			// This runs even when invokeRequest threw, with httpResponse still null.
			WDRestAPIHandler.consumeResponse(httpResponse);
		}
	}

	private static class AccessToken
	{
		private final String token;
		private final long expiresAt;

		AccessToken(JSONObject tokenResponse)
		{
			token = tokenResponse.getString("access_token");
			// expires_in defaults to 3600 seconds. It must parse as a whole number: "3600.0"
			// throws, and the fetch fails as an IOException. For example, 3600 keeps the token for
			// 3540 s, while a value of 60 or less makes it expired at once.
			long expiresInSeconds = Long.parseLong(tokenResponse.opt("expires_in") != null ? tokenResponse.get("expires_in").toString() : "3600");
			// Renewed a minute early so a request does not go out with a token about to lapse.
			expiresAt = System.currentTimeMillis() + (expiresInSeconds - 60) * 1000L;
		}

		boolean expired()
		{
			// At exactly expiresAt the token already counts as expired.
			return System.currentTimeMillis() >= expiresAt;
		}
	}
}
