package com.calvodex.o365.server.util;

import com.adventnet.persistence.Persistence;
import com.calvodex.ads.fw.agent.installation.ProcessResponse;
import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESUtils;
import com.calvodex.o365.server.common.CommonConstants;
import com.calvodex.o365.server.powershell.NativeException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections4.bidimap.DualTreeBidiMap;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * General helpers of the Microsoft 365 server.
 */
public class CommonUtil
{
	private static final int CONNECT_TIMEOUT_MILLIS = 5000;

	private static volatile DualTreeBidiMap<String, String> countryVsIsoCode = null;

	/** The persistence that reads and writes without the framework's cache. */
	public static Persistence getPersistenceLite()
	{
		return com.calvodex.ads.fw.common.util.CommonUtil.getPersistenceLite();
	}

	public static boolean isDemo()
	{
		return Boolean.TRUE.equals(com.calvodex.ads.fw.common.util.CommonUtil.isDemo());
	}

	public static boolean isWindows()
	{
		return System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH).startsWith("windows");
	}

	/** A duration as text, e.g. "1 h 2 min 3 s 45 ms", leaving out leading zero units. */
	public static String getReadableTimeFormat(long millis)
	{
		long hours = TimeUnit.MILLISECONDS.toHours(millis);
		long minutes = TimeUnit.MILLISECONDS.toMinutes(millis) % 60;
		long seconds = TimeUnit.MILLISECONDS.toSeconds(millis) % 60;
		long rest = millis % 1000;
		StringBuilder text = new StringBuilder();
		if (hours > 0) {
			text.append(hours).append(" h ");
		}
		if (hours > 0 || minutes > 0) {
			text.append(minutes).append(" min ");
		}
		if (hours > 0 || minutes > 0 || seconds > 0) {
			text.append(seconds).append(" s ");
		}
		return text.append(rest).append(" ms").toString();
	}

	public static String getReadableTimeFormat(Long millis)
	{
		return millis == null ? "" : getReadableTimeFormat(millis.longValue());
	}

	/** Whether bit n (0 for the lowest) of the value is set. */
	public static boolean isNthBitSet(int value, int n)
	{
		return (value & (1 << n)) != 0;
	}

	/** processed as a whole percentage of total (0 when total is 0, at most 100). */
	public static int getIntPercentage(int processed, int total)
	{
		if (total <= 0) {
			return 0;
		}
		return (int) Math.min(100L, (processed * 100L) / total);
	}

	/** Removes from the array the objects whose key holds one of the values. */
	public static void removeJsonObjectByKey(JSONArray array, String[] values, String key)
	{
		List<String> toRemove = Arrays.asList(values);
		for (int i = array.length() - 1; i >= 0; i--) {
			JSONObject object = array.optJSONObject(i);
			if (object != null && toRemove.contains(object.optString(key, null))) {
				array.remove(i);
			}
		}
	}

	/** Header name (lower case) to column index of a delimited file's first line. */
	public static Map<String, Integer> getCSVHeaders(String filePath, char delimiter) throws IOException
	{
		Map<String, Integer> headers = new HashMap<>();
		try (BufferedReader reader = Files.newBufferedReader(Paths.get(filePath), StandardCharsets.UTF_8)) {
			String line = reader.readLine();
			if (line != null) {
				if (line.startsWith("\uFEFF")) {
					line = line.substring(1);
				}
				String[] names = line.split(java.util.regex.Pattern.quote(String.valueOf(delimiter)), -1);
				for (int i = 0; i < names.length; i++) {
					String name = names[i].trim();
					if (name.length() > 1 && name.startsWith("\"") && name.endsWith("\"")) {
						name = name.substring(1, name.length() - 1);
					}
					headers.put(name.toLowerCase(Locale.ENGLISH), i);
				}
			}
		}
		return headers;
	}

	/** Country name (English) to ISO 3166 two-letter code, and back through the bidi map. */
	public static DualTreeBidiMap<String, String> getIsoCodeToCountriesMap()
	{
		DualTreeBidiMap<String, String> map = countryVsIsoCode;
		if (map == null) {
			map = new DualTreeBidiMap<>();
			for (String code : Locale.getISOCountries()) {
				map.put(new Locale("", code).getDisplayCountry(Locale.ENGLISH), code);
			}
			countryVsIsoCode = map;
		}
		return map;
	}

	/** Whether a TCP connection to the host and port opens within five seconds. */
	public static boolean testConnection(String host, int port)
	{
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MILLIS);
			return true;
		} catch (IOException e) {
			CommonConstants.logger.log(Level.INFO, "CommonUtil - unable to connect to " + host + ":" + port + " - " + e.getMessage());
			return false;
		}
	}

	/** Whether the Microsoft 365 sign-in service can be reached (host set by o365.internet.check.host). */
	public static boolean hasInternetConnection()
	{
		return testConnection(System.getProperty("o365.internet.check.host", "login.microsoftonline.com"), 443);
	}

	/** Whether Elasticsearch has put any index in read-only mode (usually for lack of disk space). */
	public static boolean isESLockedForWrite()
	{
		try {
			return !ESUtils.getReadOnlyIndices(new String[]{"*"}).isEmpty();
		} catch (Exception e) {
			CommonConstants.logger.log(Level.INFO, "CommonUtil - unable to read the index blocks", e);
			return false;
		}
	}

	/** The Exchange Online error of a failed PowerShell run; null when the failure was not Exchange's. */
	public static String getEXOErrorMessage(NativeException nativeException)
	{
		JSONObject error = nativeException.getErrorMessage();
		if (error == null) {
			return null;
		}
		String text = error.optString("UNMODIFIED_ERROR_MSG", "");
		String source = (error.optString("COMMAND_NAME", "") + " " + error.optString("MODULE_NAME", "") + " " + text).toLowerCase(Locale.ENGLISH);
		return (source.contains("exchange") || source.contains("exo")) && !text.isEmpty() ? text : null;
	}

	/** Runs a local command and returns its exit status and output. */
	public static ProcessResponse executeLocalCommand(String... command) throws IOException, InterruptedException
	{
		Process process = new ProcessBuilder(command).start();
		process.getOutputStream().close();
		// The error stream is drained on its own thread so that neither pipe can fill up and stall the command.
		String[] error = new String[1];
		Thread errorReader = new Thread(() -> {
			try {
				error[0] = read(process.getErrorStream());
			} catch (IOException e) {
				error[0] = e.getMessage();
			}
		});
		errorReader.start();
		String output = read(process.getInputStream());
		int status = process.waitFor();
		errorReader.join();
		return new ProcessResponse(output, error[0], status);
	}

	private static String read(InputStream stream) throws IOException
	{
		StringBuilder text = new StringBuilder();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				text.append(line).append(System.lineSeparator());
			}
		}
		return text.toString();
	}

	/** Writes the text as the response, telling browsers and proxies not to keep it. */
	public static void setNoCacheResponse(HttpServletResponse response, String content) throws IOException
	{
		response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
		response.setHeader("Pragma", "no-cache");
		response.setDateHeader("Expires", 0);
		PrintWriter writer = response.getWriter();
		writer.print(content);
		writer.flush();
	}

	/**
	 * When the date range names a relative period (RELATIVE_TIME_PERIOD such as TODAY, YESTERDAY,
	 * LAST_7_DAYS), sets START_DATE and END_DATE to that period as of now; a fixed range or an
	 * unknown period keeps its stored dates.
	 */
	public static void setRelativeTimePeriod(JSONObject dateRange)
	{
		String period = dateRange.optString("RELATIVE_TIME_PERIOD", null);
		if (period == null || period.trim().isEmpty()) {
			return;
		}
		for (com.calvodex.ads.fw.common.layout.customization.CalendarRangeOffset range : com.calvodex.ads.fw.common.layout.customization.CalendarRangeOffset.values()) {
			if (range.name().equalsIgnoreCase(period.trim())) {
				com.calvodex.ads.fw.common.layout.customization.CalendarRangeOffset.DateRange dates = range.getDateRange();
				dateRange.put("START_DATE", dates.getStartTime());
				dateRange.put("END_DATE", dates.getEndTime());
				return;
			}
		}
	}
}
