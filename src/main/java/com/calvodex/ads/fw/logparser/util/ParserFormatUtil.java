/*
 * Looks up parser-format metadata in the ADSLogParserFormats and ADSLogFormatDetails tables
 * through the shared Persistence handle, caching results per format id in static ADSCache maps.
 * The id-keyed getters check their cache first, query on a miss, and store only non-null (or, for
 * report ids, positive) values, so misses are retried on later calls. getFormatId never reads a
 * cache but fills the display-name cache. getReportID(Long) chains two lookups: the format's
 * FORMAT_NAME, then the ADSLogFormatDetails row with that name.
 */
package com.calvodex.ads.fw.logparser.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.ADSCache;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.Iterator;

import org.apache.commons.lang3.math.NumberUtils;

public class ParserFormatUtil {
	private static final Persistence PERSISTENCE = CommonUtil.getPersistence();
	/**
	 * Format id to FORMAT_DESC display name; filled both by getFormatId and getFormatName.
	 */
	private static ADSCache<Long, String> formatIdNameCache = new ADSCache<>();
	/**
	 * Format id to report id; getReportID only trusts entries above zero.
	 */
	private static ADSCache<Long, Long> formatReportIdCache = new ADSCache<>();
	/**
	 * Format id to FORMAT_NAME, used by getReportName.
	 */
	private static ADSCache<Long, String> formatIdReportName = new ADSCache<>();
	/**
	 * Returned by getFormatId when no format row has the requested name.
	 */
	public final static long UNSUPPORTED_FORMAT = -4;
	/**
	 * Always runs the query rather than reading a cache, and caches the found row's FORMAT_DESC
	 * under its id, so a later getFormatName for that id needs no query.
	 */
	public static long getFormatId(String formatName) throws DataAccessException {
		Criteria criteria = new Criteria(Column.getColumn("ADSLogParserFormats", "FORMAT_NAME"), formatName,
				QueryConstants.EQUAL);
		DataObject dataObject = PERSISTENCE.get("ADSLogParserFormats", criteria);
		Iterator resultIterator = dataObject.getRows("ADSLogParserFormats");
		if (resultIterator.hasNext()) {
			Row resultRow = (Row) resultIterator.next();
			// FORMAT_ID is read through toString, so any numeric column type parses; only the
			// first matching row is used.
			Long formatId = Long.parseLong(resultRow.get("FORMAT_ID").toString());
			String formatDisplayName = (String) resultRow.get("FORMAT_DESC");
			formatIdNameCache.put(formatId, formatDisplayName);
			return formatId;
		}
		return UNSUPPORTED_FORMAT;
	}
	
	public static String getFormatName(Long formatId) throws DataAccessException, NullPointerException {
		if (formatIdNameCache.containsKey(formatId) && formatIdNameCache.get(formatId) != null) {
			return formatIdNameCache.get(formatId);
		}
		Criteria criteria = new Criteria(Column.getColumn("ADSLogParserFormats", "FORMAT_ID"), formatId,
				QueryConstants.EQUAL);
		DataObject dataObject = PERSISTENCE.get("ADSLogParserFormats", criteria);
		if (!dataObject.isEmpty()) {
			Iterator i = dataObject.getRows("ADSLogParserFormats");
			if (i.hasNext()) {
				Row row = (Row) i.next();
				String formatName = (String) row.get("FORMAT_DESC");
				if (formatName != null) {
					formatIdNameCache.put(formatId, formatName);
				}
				// A row whose FORMAT_DESC is null returns null without being cached, the same
				// result as no row at all.
				return formatName;
			}
		}
		return null;
	}

	public static long getReportID(Long formatID) throws DataAccessException {
		// Only positive ids are served from the cache; a stored -1 makes both lookups run again on
		// the next call.
		if (formatReportIdCache.containsKey(formatID) && formatReportIdCache.get(formatID) != null
				&&  formatReportIdCache.get(formatID) > 0) {
			return formatReportIdCache.get(formatID);
		}
		// Example: format id 7 maps to FORMAT_NAME "x" in ADSLogParserFormats, and the
		// ADSLogFormatDetails row named "x" supplies the report id; a missing format row makes the
		// name "unsupported_apps", which is then looked up the same way.
		long reportId = getReportID(getReportName(formatID));
		formatReportIdCache.put(formatID, reportId);
		return reportId;
	}

	public static long getReportID(String formatName) throws DataAccessException {

		// Stays -1 when no row matches or when FORMAT_ID does not parse as a long, since
		// NumberUtils.toLong then returns the given default.
		long reportId = -1;
		// Fetch reportID based on formatName
		Criteria formatNameCriteria = new Criteria(Column.getColumn("ADSLogFormatDetails", "FORMAT_NAME"), formatName,
				QueryConstants.EQUAL);
		DataObject formatDetailsDataObject = PERSISTENCE.get("ADSLogFormatDetails", formatNameCriteria);
		if (!formatDetailsDataObject.isEmpty()) {
			Iterator formatDetailsIterator = formatDetailsDataObject.getRows("ADSLogFormatDetails");
			if (formatDetailsIterator.hasNext()) {
				Row formatDetailsRow = (Row) formatDetailsIterator.next();
				reportId = NumberUtils.toLong(String.valueOf(formatDetailsRow.get("FORMAT_ID")), -1);
			}
		}
		return reportId;
	}

	public static String getReportName(long formatId) throws DataAccessException {

		if (formatIdReportName.containsKey(formatId) && formatIdReportName.get(formatId) != null) {
			return formatIdReportName.get(formatId);
		}
		Criteria criteria = new Criteria(Column.getColumn("ADSLogParserFormats", "FORMAT_ID"),
				Long.valueOf(formatId), QueryConstants.EQUAL);
		DataObject dataObject = PERSISTENCE.get("ADSLogParserFormats", criteria);
		if (!dataObject.isEmpty()) {
			Iterator i = dataObject.getRows("ADSLogParserFormats");
			if (i.hasNext()) {
				Row row = (Row) i.next();
				String formatName = (String) row.get("FORMAT_NAME");
				if (formatName != null) {
					formatIdReportName.put(formatId, formatName);
				}
				return formatName;
			}
		}
		// Fallback name when no format row exists; it is not cached, so the next call queries
		// again.
		return "unsupported_apps";
	}

	/**
	 * Format id to LOG_PREFIX and LOG_SUFFIX, filled by the two getters below only for non-null
	 * values.
	 */
	private static ADSCache<Long, String> formatIdPrefixCache = new ADSCache<>();
	private static ADSCache<Long, String> formatIdSuffixCache = new ADSCache<>();

	/*
	 * Method to get the LOG_PREFIX from ADSLogParserFormats for the given logFormatId
	 */
	public static String getFormatLogPrefix(long logFormatId) throws DataAccessException {
		if (formatIdPrefixCache.containsKey(logFormatId)
				&& formatIdPrefixCache.get(logFormatId) != null) {
			return formatIdPrefixCache.get(logFormatId);
		}
		Criteria criteria = new Criteria(Column.getColumn("ADSLogParserFormats", "FORMAT_ID"),
				Long.valueOf(logFormatId), QueryConstants.EQUAL);
		DataObject dataObject = PERSISTENCE.get("ADSLogParserFormats", criteria);
		if (!dataObject.isEmpty()) {
			Iterator i = dataObject.getRows("ADSLogParserFormats");
			if (i.hasNext()) {
				Row row = (Row) i.next();
				String logPrefix = (String) row.get("LOG_PREFIX");
				if (logPrefix != null) {
					formatIdPrefixCache.put(logFormatId, logPrefix);
				}
				return logPrefix;
			}
		}
		return null;
	}

	/*
	 * Method to get the LOG_SUFFIX from ADSLogParserFormats for the given logFormatId
	 */
	public static String getFormatLogSuffix(long logFormatId) throws DataAccessException {
		if (formatIdSuffixCache.containsKey(logFormatId)
				&& formatIdSuffixCache.get(logFormatId) != null) {
			return formatIdSuffixCache.get(logFormatId);
		}
		Criteria criteria = new Criteria(Column.getColumn("ADSLogParserFormats", "FORMAT_ID"),
				Long.valueOf(logFormatId), QueryConstants.EQUAL);
		DataObject dataObject = PERSISTENCE.get("ADSLogParserFormats", criteria);
		if (!dataObject.isEmpty()) {
			Iterator i = dataObject.getRows("ADSLogParserFormats");
			if (i.hasNext()) {
				Row row = (Row) i.next();
				String logSuffix = (String) row.get("LOG_SUFFIX");
				if (logSuffix != null) {
					formatIdSuffixCache.put(logFormatId, logSuffix);
				}
				return logSuffix;
			}
		}
		return null;
	}
}
