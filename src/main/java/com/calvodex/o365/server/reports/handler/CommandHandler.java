package com.calvodex.o365.server.reports.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.common.CommonConstants;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.logging.Level;
import java.util.Properties;
import java.util.TimeZone;
import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The commands behind the reports: the report's attributes and columns, and the Exchange cmdlet
 * payloads ({"CmdletInput":{"CmdletName":..,"Parameters":{..}}}) sent to the InvokeCommand endpoint.
 */
public class CommandHandler {

	/**
	 * The payload of a stored cmdlet. Text that is already JSON is parsed as is; a command line
	 * such as "Get-Mailbox -ResultSize Unlimited -SoftDeletedMailbox" becomes the cmdlet name and its
	 * parameters (a switch without value is true, $true / $false are booleans).
	 */
	public static JsonObject getCmdletAsPayload(String cmdlet) {
		JsonObject payload = new JsonObject();
		if (cmdlet == null || cmdlet.trim().isEmpty()) {
			return payload;
		}
		cmdlet = cmdlet.trim();
		// Text starting with a brace must be a whole JSON object. Malformed text, or a top-level
		// array, throws here.
		if (cmdlet.startsWith("{")) {
			return JsonParser.parseString(cmdlet).getAsJsonObject();
		}
		List<String> tokens = tokenize(cmdlet);
		JsonObject cmdletInput = new JsonObject();
		JsonObject parameters = new JsonObject();
		cmdletInput.addProperty("CmdletName", tokens.get(0));
		// Example: "Get-Mailbox -ResultSize Unlimited -SoftDeletedMailbox" gives CmdletName
		// "Get-Mailbox" with Parameters {"ResultSize":"Unlimited","SoftDeletedMailbox":true}.
		for (int i = 1; i < tokens.size(); i++) {
			String token = tokens.get(i);
			// A token that is neither a parameter name nor taken as a value (a positional
			// argument) is dropped.
			if (!token.startsWith("-")) {
				continue;
			}
			String name = token.substring(1);
			// "-Identity: x" is read like "-Identity x".
			if (name.endsWith(":")) {
				name = name.substring(0, name.length() - 1);
			}
			String value = (i + 1 < tokens.size() && !tokens.get(i + 1).startsWith("-")) ? tokens.get(++i) : null;
			// Only $true and $false become booleans; numbers stay strings. A repeated parameter
			// replaces the earlier one.
			if (value == null || "$true".equalsIgnoreCase(value)) {
				parameters.addProperty(name, true);
			} else if ("$false".equalsIgnoreCase(value)) {
				parameters.addProperty(name, false);
			} else {
				parameters.addProperty(name, value);
			}
		}
		cmdletInput.add("Parameters", parameters);
		payload.add("CmdletInput", cmdletInput);
		return payload;
	}

	/** Splits a command line on blanks, keeping quoted parts (quotes removed) together. */
	private static List<String> tokenize(String command) {
		List<String> tokens = new ArrayList<>();
		StringBuilder current = new StringBuilder();
		// Zero means outside quotes. A quote closes only on the same mark, so "it's" keeps its
		// apostrophe. An unclosed quote runs to the end of the line.
		char quote = 0;
		for (char c : command.toCharArray()) {
			if (quote != 0) {
				if (c == quote) {
					quote = 0;
				} else {
					current.append(c);
				}
			} else if (c == '"' || c == '\'') {
				quote = c;
			} else if (Character.isWhitespace(c)) {
				// Quoted text joins the characters next to it, so -Filter:"a b" is one token. An
				// empty pair of quotes adds no token.
				if (current.length() > 0) {
					tokens.add(current.toString());
					current.setLength(0);
				}
			} else {
				current.append(c);
			}
		}
		if (current.length() > 0) {
			tokens.add(current.toString());
		}
		return tokens;
	}

	/** Sets a parameter of the cmdlet in the payload, replacing one of the same name. */
	public static void addPayloadParameter(JsonObject payload, String name, String value) {
		// Missing levels are created, so this also works on the empty payload returned for a blank
		// cmdlet. The value is always stored as a string.
		if (!payload.has("CmdletInput")) {
			payload.add("CmdletInput", new JsonObject());
		}
		JsonObject cmdletInput = payload.getAsJsonObject("CmdletInput");
		if (!cmdletInput.has("Parameters")) {
			cmdletInput.add("Parameters", new JsonObject());
		}
		cmdletInput.getAsJsonObject("Parameters").addProperty(name, value);
	}

	/** Ids of the attributes behind the report's columns; only those of visible columns when onlyVisible. */
	public static List<Long> getAttributes(Long reportId, boolean onlyVisible) {
		// Keeps the first-seen order and drops attribute ids that repeat across columns.
		LinkedHashSet<Long> attributes = new LinkedHashSet<>();
		try {
			Criteria criteria = new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), reportId, 0);
			if (onlyVisible) {
				criteria = criteria.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "IS_VISIBLE"), true, 0));
			}
			DataObject dataObject = CommonUtil.getPersistenceLite().get("O365ReportColumnDetails", criteria);
			Iterator rows = dataObject.getRows("O365ReportColumnDetails");
			while (rows.hasNext()) {
				Object attribId = ((Row) rows.next()).get("ATTRIB_ID");
				if (attribId != null) {
					attributes.add((Long) attribId);
				}
			}
		} catch (Exception e) {
			CommonConstants.logger.log(Level.INFO, "CommandHandler:: unable to get the attributes of report " + reportId, e);
		}
		return new ArrayList<>(attributes);
	}

	/** Names (ATTRIB_NAME) of the attributes behind the report's columns. */
	public static String[] getColumns(Long reportId) {
		List<String> columns = new ArrayList<>();
		try {
			List<Long> attributes = getAttributes(reportId, false);
			// No attributes means no query. Names come in the order the attribute rows are read,
			// not in the order of the ids.
			if (!attributes.isEmpty()) {
				DataObject dataObject = CommonUtil.getPersistenceLite().get("O365AttributeDetails",
						new Criteria(Column.getColumn("O365AttributeDetails", "ATTRIB_ID"), attributes.toArray(new Long[attributes.size()]), 8));
				Iterator rows = dataObject.getRows("O365AttributeDetails");
				while (rows.hasNext()) {
					String name = (String) ((Row) rows.next()).get("ATTRIB_NAME");
					if (name != null && !columns.contains(name)) {
						columns.add(name);
					}
				}
			}
		} catch (Exception e) {
			CommonConstants.logger.log(Level.INFO, "CommandHandler:: unable to get the columns of report " + reportId, e);
		}
		return columns.toArray(new String[columns.size()]);
	}

	/**
	 * The saved custom parameters of the report for the user and the account (O365_ACCOUNT_ID in
	 * reportProps): the DB_TIME_PERIOD filter kept in DB_FILTER_VALUE of O365ReportCustomParams,
	 * as startDate and endDate in the given pattern and isRelativeTimePeriod. A relative period
	 * is resolved as of now and given in UTC; a fixed period in UTC when isUTC, else in the
	 * server's zone. Empty when nothing is saved.
	 */
	public static Properties loadCustomParams(Long reportId, Long userId, JSONObject reportProps, boolean isUTC, String pattern) throws Exception {
		Properties properties = new Properties();
		Criteria criteria = new Criteria(Column.getColumn("O365ReportCustomParams", "REPORT_ID"), reportId, 0)
				.and(new Criteria(Column.getColumn("O365ReportCustomParams", "USER_ID"), userId, 0));
		// Without O365_ACCOUNT_ID, rows of every account match, and only the first row found is
		// used.
		if (reportProps != null && reportProps.has("O365_ACCOUNT_ID")) {
			criteria = criteria.and(new Criteria(Column.getColumn("O365ReportCustomParams", "O365_ACCOUNT_ID"), reportProps.get("O365_ACCOUNT_ID"), 0));
		}
		DataObject dataObject = CommonUtil.getPersistenceLite().get("O365ReportCustomParams", criteria);
		Row row = dataObject.isEmpty() ? null : dataObject.getFirstRow("O365ReportCustomParams");
		Object filterValue = row == null ? null : row.get("DB_FILTER_VALUE");
		if (filterValue == null || filterValue.toString().trim().isEmpty()) {
			return properties;
		}
		String text = filterValue.toString().trim();
		// DB_FILTER_VALUE holds either one filter object or an array of them.
		JSONArray filters = text.startsWith("[") ? new JSONArray(text) : new JSONArray().put(new JSONObject(text));
		for (int i = 0; i < filters.length(); i++) {
			JSONObject filter = filters.optJSONObject(i);
			// The filter is matched on COMPONENT_TYPE, or on COMPONENT_NAME when it has no type.
			if (filter == null || !"DB_TIME_PERIOD".equalsIgnoreCase(filter.optString("COMPONENT_TYPE", filter.optString("COMPONENT_NAME", null)))) {
				continue;
			}
			Object value = filter.opt("FILTER_VALUE");
			// FILTER_VALUE is stored either as a nested object or as JSON text.
			JSONObject dateRange = value instanceof JSONObject ? (JSONObject) value : new JSONObject(String.valueOf(value));
			String relativePeriod = dateRange.optString("RELATIVE_TIME_PERIOD", null);
			// The text "undefined" counts as no relative period.
			boolean isRelative = relativePeriod != null && !relativePeriod.trim().isEmpty() && !"undefined".equals(relativePeriod);
			if (isRelative) {
				com.calvodex.o365.server.util.CommonUtil.setRelativeTimePeriod(dateRange);
			}
			// A filter without both bounds, even after the relative period is resolved, is
			// skipped.
			if (!dateRange.has("START_DATE") || !dateRange.has("END_DATE")) {
				continue;
			}
			// Without a zone set, the format uses the JVM's default zone.
			SimpleDateFormat format = new SimpleDateFormat(pattern);
			if (isRelative || isUTC) {
				format.setTimeZone(TimeZone.getTimeZone("UTC"));
			}
			// The bounds are epoch milliseconds. For example, 0 with pattern "yyyy-MM-dd" in UTC
			// gives "1970-01-01".
			properties.setProperty("startDate", format.format(new java.util.Date(dateRange.getLong("START_DATE"))));
			properties.setProperty("endDate", format.format(new java.util.Date(dateRange.getLong("END_DATE"))));
			properties.setProperty("isRelativeTimePeriod", String.valueOf(isRelative));
			// Only the first time-period filter counts.
			break;
		}
		return properties;
	}
}
