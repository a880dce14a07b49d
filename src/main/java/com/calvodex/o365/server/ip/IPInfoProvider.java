/*
 * Maps a client address string to a country code. IPv4 lookups read a Redis sorted set "ipv4" that
 * loadDataToRedis rebuilds from a tab-separated file. checkForLatestData fetches that file's
 * record from a Creator report and reloads the set only when needed. While a reload runs,
 * IPV4LOADED is true and IPv4 readers wait on IPSYNC until the loader clears it and calls
 * notifyAll. IPv6 lookups use a Redis hash "IPV6" as a cache in front of a remote geo query.
 */
package com.calvodex.o365.server.ip;

import com.calvodex.ads.fw.api.CreatorV2API;
import com.calvodex.o365.server.common.CommonConstants;
import com.calvodex.o365.server.http.RequestHandler;
import com.calvodex.o365.server.redis.RedisCli;
import com.calvodex.o365.server.redis.RedisManager;
import com.calvodex.o365.server.util.CommonUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;

public class IPInfoProvider {
	private static Pattern validIpv4Pattern = null;
	private static Pattern validIpv6Pattern = null;
	private static Pattern validIpv6HexCompressedPattern = null;
	private static final String IPV_4_PATTERN = "(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])";
	private static final String IPV_6_PATTERN = "([0-9a-f]{1,4}:){7}([0-9a-f]){1,4}";

	private static final String IPV_6_HEX_COMPRESSED_PATTERN = "^((?:[0-9A-Fa-f]{1,4}(?::[0-9A-Fa-f]{1,4})*)?)::((?:[0-9A-Fa-f]{1,4}(?::[0-9A-Fa-f]{1,4})*)?)$";
	private static final String CREATOR_V2_DOWLOAD_URL_FORMAT = "https://creator.zoho.com/publishapi/v2/{0}/{1}/report/{2}/{3}/{4}/download?filepath={5}&privatelink={6}";
	private static final String WEBROOT_GET_IP = "https://api.bcti.brightcloud.com/1.0/ip/getgeoinfo?oemid=OEM_ID_PLACEHOLDER&deviceid=DEVICE_ID_PLACEHOLDER&uid=UID_PLACEHOLDER&ip={0}";

	private static final Object IPSYNC = new Object();
	/**
	 * True only while loadDataToRedis is rebuilding the set; getCountryCode waits on IPSYNC while
	 * it is set.
	 */
	private static final AtomicBoolean IPV4LOADED = new AtomicBoolean(false);

	static {
		try {
			validIpv4Pattern = Pattern.compile(IPV_4_PATTERN, Pattern.CASE_INSENSITIVE);
			validIpv6Pattern = Pattern.compile(IPV_6_PATTERN, Pattern.CASE_INSENSITIVE);
			validIpv6HexCompressedPattern = Pattern.compile(IPV_6_HEX_COMPRESSED_PATTERN, Pattern.CASE_INSENSITIVE);
		} catch (PatternSyntaxException ex) {
		}
	}

	public static synchronized void loadDataToRedis(String reqURL) throws Exception {
		CommonConstants.logger.info("loadDataToRedis method");
		Jedis jedis = RedisCli.getResource();
		CommonConstants.logger.info(jedis == null ? "null" : "jedis not null");
		HttpResponse response;
		// Raised before the old keys are deleted, so readers wait rather than query an empty set.
		IPV4LOADED.set(true);
		Pipeline pipeline = null;
		try {
			// Removing the marker first means a failed load leaves it absent, so the next
			// non-forced checkForLatestData loads again.
			jedis.del("IPV4_LOADED");
			jedis.del("ipv4");
			pipeline = jedis.pipelined();
			response = RequestHandler.makeRequest(reqURL, null, "GET");
			try (BufferedReader bufferedReader = new BufferedReader(
					new InputStreamReader(response.getEntity().getContent()));) {
				String s = null;
				// first line is a header row
				for (int i = 0; (s = bufferedReader.readLine()) != null; i++) {
					// Row 0 is the header and blank lines are skipped.
					if (i > 0 && s.trim().length() > 0) {
						try {
							// Column 0 is the numeric start of a range and becomes the score; the
							// member "c[2]_c[0]" keeps rows with the same third column distinct,
							// because zadd on an existing member would only update its score.
							String[] c = s.split("\\t");
							Double score = Double.valueOf(c[0]);
							pipeline.zadd("ipv4", score, c[2] + "_" + c[0]);
						} catch (Exception ex) {
							// A malformed row, such as one with fewer than three columns or a
							// non-numeric start, is logged and skipped without stopping the load.
							CommonConstants.logger.log(Level.FINE, "Exception while adding IP record: " + ex.getMessage());
						}
					}
				}
			}
		} catch (Exception ex) {
			CommonConstants.logger.log(Level.FINE, "Exception while adding IP record: " + ex.getMessage());
			// On failure the flag is still cleared and waiters woken, so readers are not blocked
			// forever; the exception is then rethrown.
			IPV4LOADED.set(false);
			IPSYNC.notifyAll();
			if(pipeline != null) pipeline.close();
			throw ex;
		}
		IPV4LOADED.set(false);
		IPSYNC.notifyAll();
		if(pipeline != null) pipeline.close();
		// This marker lets a later non-forced checkForLatestData return early.
		jedis.set("IPV4_LOADED", "true");
		jedis.close();
		CommonConstants.logger.info("completed IP loading");
	}

	public static long ipToLong(String ipAddress) {

		String[] ipAddressInArray = ipAddress.split("\\.");

		long result = 0;
		for (int i = 0; i < ipAddressInArray.length; i++) {

			int power = 3 - i;
			int ip = Integer.parseInt(ipAddressInArray[i]);
			result += ip * Math.pow(256, power);

		}

		return result;
	}

	public static String getCountryCode(String ip) {
		try {
			if (ip.indexOf("[") != -1)
				ip = ip.substring(1, ip.lastIndexOf("]"));
			else if (ip.indexOf(":") != -1 && ip.indexOf(".") != -1)
				ip = ip.substring(0, ip.indexOf(":"));
			int type = getIPType(ip);
			if (type == 1) {
				synchronized (IPSYNC) {
					// Blocks while a reload is in progress.
					while (IPV4LOADED.get())
						IPSYNC.wait();
					long ipNum = ipToLong(ip);
					// Requests one member scanning down from ipNum, so the match is the range
					// whose start score is closest to the address.
					List<String> ranges = RedisCli.zrevrangeListByScore("ipv4", ipNum, 0, 0, 1);
					if (ranges.size() < 1)
						return null;
					String countryCode = ranges.get(0);
					// Returns the part before the first underscore, which is the row's third
					// column.
					countryCode = countryCode.substring(0, countryCode.indexOf("_"));
					return countryCode;
				}
			} else if (type == 2) {
				String country = RedisCli.getFromMap("IPV6", ip);
				// A cached value is returned only if it is among the values of the ISO map; any
				// other cached value yields null without a remote call.
				if (country != null)
					return CommonUtil.getIsoCodeToCountriesMap().containsValue(country) ? country : null;
				String uri = MessageFormat.format(WEBROOT_GET_IP, ip);
				try {
					JSONObject data;
					JSONArray results;
					JSONObject result;
					String code;
					// Connect, pool and socket waits are each capped at 30 seconds.
					RequestConfig config = RequestConfig.custom().setConnectTimeout(30 * 1000)
							.setConnectionRequestTimeout(30 * 1000).setSocketTimeout(30 * 1000).build();

					HttpResponse response = RequestHandler.makeRequest(uri, null, "GET", null, null, null, config);
					data = new JSONObject(EntityUtils.toString(response.getEntity()));
					results = data.getJSONArray("results");
					result = results.getJSONObject(0);
					country = result.getJSONObject("queries").getJSONObject("getgeoinfo").optString("country", null);
					code = CommonUtil.getIsoCodeToCountriesMap().get(country);
					// Caches the mapped code when one exists, otherwise the raw country string, so
					// repeat lookups skip the remote call.
					RedisCli.putToMap("IPV6", ip, code != null ? code : country);
					return code;
				} catch (Exception e) {
					CommonConstants.logger.log(Level.INFO, "Failed to get ip info for ip:" + ip);
				}

				return null;
			} else {
				return null;
			}
		} catch (Exception e) {
			CommonConstants.logger.log(Level.INFO, "", e);
		}
		return null;
	}

	private static int getIPType(final String ip) {
		Matcher ipv4Matcher = validIpv4Pattern.matcher(ip);
		if (ipv4Matcher.matches())
			return 1;
		else if (ip.equalsIgnoreCase("::1"))
			return 3;
		else if (validIpv6Pattern.matcher(ip).matches() || validIpv6HexCompressedPattern.matcher(ip).matches())
			return 2;
		else
			return 0;
	}

	public static synchronized void checkForLatestData(boolean forcedUpdate) throws Exception {

		if (!RedisManager.allowRedis())
			return;
		// A normal call does nothing once the load marker exists; a forced call deletes it and
		// always re-fetches the record.
		if (!forcedUpdate) {
			String status = RedisCli.get("IPV4_LOADED");
			if (status != null)
				return;
		} else {
			RedisCli.delete("IPV4_LOADED");
		}

		int maxRetry = 3;
		int retryCount = 0;
		int retryAfter = 5000;
		int factor = 2;

		JSONArray data = null;

		String viewLink = "Form_Report";

		// Up to three attempts; a 429 or unparseable body sleeps 5000, then 10000, then 20000 ms
		// before the next try. After three failures data stays null and nothing is loaded.
		while (retryCount < maxRetry) {
			CreatorV2API creatorV2API = new CreatorV2API("ZA_THREAT_INFO");
			JSONObject records = creatorV2API.viewRecords(viewLink,"Sno == \"GeoInfo\"");
			String resp = records.optString("RESPONSE_STR", null);
			int responseCode = records.optInt("RESPONSE_CODE",0);

			if(responseCode == 429) {
				retryCount++;
				CommonConstants.logger.log(Level.INFO, "Retry Count :: "+retryCount+" Retry after  :: "+retryAfter);
				Thread.sleep(retryAfter);
				retryAfter = (factor*retryAfter);
				continue;
			}
			try {
				JSONObject parsed = new JSONObject(resp);
				data = parsed.getJSONArray("data");
			} catch (JSONException e) {
				retryCount++;
				CommonConstants.logger.log(Level.INFO, "Retry Count :: "+retryCount+" Retry after  :: "+retryAfter);
				Thread.sleep(retryAfter);
				retryAfter = (factor*retryAfter);
				CommonConstants.logger.log(Level.INFO, "Response "+resp);
				CommonConstants.logger.log(Level.INFO, "Error while parsing response", e);
				continue;
			}
			break;
		}
		if (data != null && data.length() > 0) {
			JSONObject ipFile = data.getJSONObject(0);

			Float version = Float.valueOf(ipFile.optString("Time", null));
			CommonConstants.logger.log(Level.FINEST, "File Version from Creator" + version);
			String cVer = RedisCli.get("IPV4_FILE_VERSION");
			CommonConstants.logger.log(Level.FINEST, "File Version from cache " + cVer);
			String fileName = ipFile.optString("All_field", null);
			// Skips "filepath=" (9 characters) and cuts at the next "&", so
			// "...?filepath=a.tsv&x=1" yields "a.tsv".
			fileName = fileName.substring(fileName.indexOf("filepath") + 9);
			fileName = fileName.contains("&") ? fileName.substring(0, fileName.indexOf("&")) : fileName;
			JSONObject creatorApiDetails = CreatorV2API.getCreatorDetails("ZA_THREAT_INFO");
			String url = MessageFormat.format(CREATOR_V2_DOWLOAD_URL_FORMAT, creatorApiDetails.optString("OWNER_NAME"),
					creatorApiDetails.optString("APP_LINK_NAME"), viewLink, ipFile.optString("ID"), "All_field", fileName,
					creatorApiDetails.optString("REPORT_PRIVATE_LINK"));
			if (cVer != null) {
				Float cVersion = Float.valueOf(cVer);
				// Reloads when the record's Time is newer than the cached version or the sorted
				// set is missing.
				if (cVersion < version || !RedisCli.keyExists("ipv4")) {
					synchronized (IPSYNC) {
						loadDataToRedis(url);
					}
				} else {

					CommonConstants.logger.info("IP File versions are same. Skipping Update.");
				}

			} else {
				synchronized (IPSYNC) {
					loadDataToRedis(url);
				}
			}

			// The version is stored whether or not a reload happened.
			RedisCli.set("IPV4_FILE_VERSION", ipFile.optString("Time", null));
		}
	}
}
