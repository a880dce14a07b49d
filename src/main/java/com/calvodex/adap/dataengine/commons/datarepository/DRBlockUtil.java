/*
 * Turns epoch-second timestamps into block names of the form suffix_period, lists every block
 * overlapping a time range, and decides from a block's name whether it is old enough to archive.
 * All three methods branch on DRBlockRotationType and share one naming scheme, so names made by
 * getBlockName and getBlockList are the ones canArchiveBlock parses back. SIZE gets no period:
 * getBlockName returns the bare suffix, getBlockList returns an empty list and canArchiveBlock
 * returns false.
 */
package com.calvodex.adap.dataengine.commons.datarepository;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Hours;
import org.joda.time.Months;
import org.joda.time.Weeks;
import org.joda.time.format.DateTimeFormat;

public class DRBlockUtil {
	private static final Logger LOGGER = LogManager.getLogger("DataRepository");

	//Get Block Name From Block Suffix Name, Epoch Seconds and Rotation Type
	public static String getBlockName(long timestamp, String blockSuffixName, DRBlockRotationType blockRotationType) {
		String blockName = blockSuffixName;
		// Timestamps are epoch seconds, so they are multiplied by 1000 to get milliseconds;
		// DateTime uses the JVM default zone, so the period depends on that zone.
		DateTime blockTime = new DateTime(timestamp * 1000);
		if(blockRotationType.compareTo(DRBlockRotationType.TIME_HOUR) == 0
				|| blockRotationType.compareTo(DRBlockRotationType.TIME_DAY) == 0
				|| blockRotationType.compareTo(DRBlockRotationType.TIME_WEEK) == 0
				|| blockRotationType.compareTo(DRBlockRotationType.TIME_MONTH) == 0
				|| blockRotationType.compareTo(DRBlockRotationType.TIME_YEAR) == 0) {
			// These types format the moment with their own pattern, e.g. TIME_DAY with suffix logs
			// gives logs_2024.03.15.
			blockName = blockSuffixName + "_" + blockTime.toString(DateTimeFormat.forPattern(blockRotationType.getTimeFormat()));
		} else if(blockRotationType.compareTo(DRBlockRotationType.TIME_MONTH_3) == 0) {
			int fromTimeMon = blockTime.getMonthOfYear();
			// (month-1)%3 steps back to the quarter's first month: May gives 4%3=1, so it moves to
			// April, named suffix_2024.04-06.
			blockTime = blockTime.minusMonths((fromTimeMon-1)%3);
			blockName = blockSuffixName + "_" + blockTime.toString(DateTimeFormat.forPattern("yyyy.MM")) + "-" + blockTime.plusMonths(2).toString(DateTimeFormat.forPattern("MM"));
		} else if(blockRotationType.compareTo(DRBlockRotationType.TIME_MONTH_6) == 0) {
			int fromTimeMon = blockTime.getMonthOfYear();
			// September gives 8%6=2, so it moves to July and is named suffix_2024.07-12.
			blockTime = blockTime.minusMonths((fromTimeMon-1)%6);
			blockName = blockSuffixName + "_" + blockTime.toString(DateTimeFormat.forPattern("yyyy.MM")) + "-" + blockTime.plusMonths(5).toString(DateTimeFormat.forPattern("MM"));
		}
		return blockName;
	}

	// 	Get Blocks For The Time Period
	public static ArrayList<String> getBlockList(long fromTimestamp, long toTimestamp, String blockSuffixName, DRBlockRotationType blockRotationType) {
		// Returns an empty list when the block of from starts after to, or for SIZE.
		ArrayList<String> blockList = new ArrayList<>();
		DateTime fromTime = new DateTime(fromTimestamp * 1000);
		DateTime toTime = new DateTime(toTimestamp * 1000);
		if(blockRotationType.compareTo(DRBlockRotationType.TIME_HOUR) == 0) {
			// Starts at the floor of fromTime's hour and includes each hour starting at or before
			// toTime: 10:30 to 12:00 yields hours 10, 11 and 12.
			for(DateTime iDate = fromTime.hourOfDay().roundFloorCopy(); iDate.isBefore(toTime) || iDate.isEqual(toTime); iDate = iDate.plusHours(1)) {
				blockList.add(blockSuffixName + "_" + iDate.toString(DateTimeFormat.forPattern(blockRotationType.getTimeFormat())));
			}
		} else if(blockRotationType.compareTo(DRBlockRotationType.TIME_DAY) == 0) {
			for(DateTime iDate = fromTime.dayOfMonth().roundFloorCopy(); iDate.isBefore(toTime) || iDate.isEqual(toTime); iDate = iDate.plusDays(1)) {
				blockList.add(blockSuffixName + "_" + iDate.toString(DateTimeFormat.forPattern(blockRotationType.getTimeFormat())));
			}
		} else if(blockRotationType.compareTo(DRBlockRotationType.TIME_WEEK) == 0) {
			// Flooring weekOfWeekyear gives the Monday of the ISO week, which matches the xxxx.ww
			// week-year pattern.
			for(DateTime iDate = fromTime.weekOfWeekyear().roundFloorCopy(); iDate.isBefore(toTime) || iDate.isEqual(toTime); iDate = iDate.plusWeeks(1)) {
				blockList.add(blockSuffixName + "_" + iDate.toString(DateTimeFormat.forPattern(blockRotationType.getTimeFormat())));
			}
		} else if(blockRotationType.compareTo(DRBlockRotationType.TIME_MONTH) == 0) {
			for(DateTime iDate = fromTime.monthOfYear().roundFloorCopy(); iDate.isBefore(toTime) || iDate.isEqual(toTime); iDate = iDate.plusMonths(1)) {
				blockList.add(blockSuffixName + "_" + iDate.toString(DateTimeFormat.forPattern(blockRotationType.getTimeFormat())));
			}
		} else if(blockRotationType.compareTo(DRBlockRotationType.TIME_MONTH_3) == 0) {
			int fromTimeMon = fromTime.getMonthOfYear();
			// Floors to the first day of the quarter's first month, so each three-month step lands
			// on January, April, July or October.
			fromTime = fromTime.minusMonths((fromTimeMon-1)%3).monthOfYear().roundFloorCopy();
			for(DateTime iDate = fromTime; iDate.isBefore(toTime) || iDate.isEqual(toTime); iDate = iDate.plusMonths(3)) {
				blockList.add(blockSuffixName + "_" + iDate.toString(DateTimeFormat.forPattern("yyyy.MM")) + "-" + iDate.plusMonths(2).toString(DateTimeFormat.forPattern("MM")));
			}
		} else if(blockRotationType.compareTo(DRBlockRotationType.TIME_MONTH_6) == 0) {
			int fromTimeMon = fromTime.getMonthOfYear();
			// Each six-month step from this floor lands on January or July.
			fromTime = fromTime.minusMonths((fromTimeMon-1)%6).monthOfYear().roundFloorCopy();
			for(DateTime iDate = fromTime; iDate.isBefore(toTime) || iDate.isEqual(toTime); iDate = iDate.plusMonths(6)) {
				blockList.add(blockSuffixName + "_" + iDate.toString(DateTimeFormat.forPattern("yyyy.MM")) + "-" + iDate.plusMonths(5).toString(DateTimeFormat.forPattern("MM")));
			}
		} else if(blockRotationType.compareTo(DRBlockRotationType.TIME_YEAR) == 0) {
			// Floors to January 1 of fromTime's year.
			for(DateTime iDate = fromTime.year().roundFloorCopy(); iDate.isBefore(toTime) || iDate.isEqual(toTime); iDate = iDate.plusYears(1)) {
				blockList.add(blockSuffixName + "_" + iDate.toString(DateTimeFormat.forPattern(blockRotationType.getTimeFormat())));
			}
		}
		return blockList;
	}

	// Check and return if the block is eligible for archival
	public static boolean canArchiveBlock(String blockName, int retentionCount, DRBlockRotationType blockRotationType) {
		boolean canArchive = false;
		String blockTimeFormat = blockRotationType.getTimeFormat();
		// The period is the text after the last underscore, so the suffix may contain underscores
		// but the period may not.
		String blockTimeStr = blockName.substring(blockName.lastIndexOf('_') + 1, blockName.length());
		// Elapsed time is measured against the current clock, so the same block becomes archivable
		// later.
		DateTime nowDate = DateTime.now();

		if(blockRotationType.compareTo(DRBlockRotationType.TIME_HOUR) == 0) {
			// Joda's parse throws IllegalArgumentException when the period text does not match the
			// pattern.
			DateTime blockDate = DateTime.parse(blockTimeStr, DateTimeFormat.forPattern(blockTimeFormat));
			// hoursBetween counts whole hours only: a block at 10:00 checked at 12:59 has 2
			// elapsed, archivable when retentionCount is 2 or less.
			int hourDiff = Hours.hoursBetween(blockDate, nowDate).getHours();
			LOGGER.info("ARCH :: Index Name : "+ blockName + " | Retention Hours : " + retentionCount + " | Index Elapsed Hours : " + hourDiff);
			canArchive = hourDiff >= retentionCount;
		} else if(blockRotationType.compareTo(DRBlockRotationType.TIME_DAY) == 0) {
			DateTime blockDate = DateTime.parse(blockTimeStr, DateTimeFormat.forPattern(blockTimeFormat));
			int dayDiff = Days.daysBetween(blockDate, nowDate).getDays();
			LOGGER.info("ARCH :: Index Name : "+ blockName + " | Retention Days : " + retentionCount + " | Index Elapsed Days : " + dayDiff);
			canArchive = dayDiff >= retentionCount;
		} else if(blockRotationType.compareTo(DRBlockRotationType.TIME_WEEK) == 0) {
			DateTime blockDate = DateTime.parse(blockTimeStr, DateTimeFormat.forPattern(blockTimeFormat));
			int weekDiff = Weeks.weeksBetween(blockDate, nowDate).getWeeks();
			LOGGER.info("ARCH :: Index Name : "+ blockName + " | Retention Weeks : " + retentionCount + " | Index Elapsed Weeks : " + weekDiff);
			canArchive = weekDiff >= retentionCount;
		} else if(blockRotationType.compareTo(DRBlockRotationType.TIME_MONTH) == 0) {
			DateTime blockDate = DateTime.parse(blockTimeStr, DateTimeFormat.forPattern(blockTimeFormat));
			int monDiff = Months.monthsBetween(blockDate, nowDate).getMonths();
			LOGGER.info("ARCH :: Index Name : "+ blockName + " | Retention Months : " + retentionCount + " | Index Elapsed Months : " + monDiff);
			canArchive = monDiff >= retentionCount;
		} else if(blockRotationType.compareTo(DRBlockRotationType.TIME_MONTH_3) == 0) {
			// Keeps the start month before '-', e.g. 2024.04-06 becomes 2024.04.
			blockTimeStr = blockTimeStr.substring(0, blockTimeStr.indexOf('-'));
			DateTime blockDate = DateTime.parse(blockTimeStr, DateTimeFormat.forPattern("yyyy.MM"));
			int monDiff = Months.monthsBetween(blockDate, nowDate).getMonths();
			// Integer division counts whole quarters, so retentionCount is in three-month blocks:
			// 7 elapsed months give 2.
			monDiff = (int)(monDiff/3);
			LOGGER.info("ARCH :: Index Name : "+ blockName + " | Retention Months(*3) : " + retentionCount + " | Index Elapsed Months(*3) : " + monDiff);
			canArchive = monDiff >= retentionCount;
		} else if(blockRotationType.compareTo(DRBlockRotationType.TIME_MONTH_6) == 0) {
			blockTimeStr = blockTimeStr.substring(0, blockTimeStr.indexOf('-'));
			DateTime blockDate = DateTime.parse(blockTimeStr, DateTimeFormat.forPattern("yyyy.MM"));
			int monDiff = Months.monthsBetween(blockDate, nowDate).getMonths();
			// Counts whole half years: 11 elapsed months give 1.
			monDiff = (int)(monDiff/6);
			LOGGER.info("ARCH :: Index Name : "+ blockName + " | Retention Months(*6) : " + retentionCount + " | Index Elapsed Months(*6) : " + monDiff);
			canArchive = monDiff >= retentionCount;
		} else if(blockRotationType.compareTo(DRBlockRotationType.TIME_YEAR) == 0) {
			DateTime blockDate = DateTime.parse(blockTimeStr, DateTimeFormat.forPattern(blockTimeFormat));
			// Compares calendar years only, so a December block is one year old the following
			// January.
			int yearDiff = nowDate.getYear() - blockDate.getYear();
			LOGGER.info("ARCH :: Index Name : "+ blockName + " | Retention Years : " + retentionCount + " | Index Elapsed Years : " + yearDiff);
			canArchive = yearDiff >= retentionCount;
		}
		return canArchive;
	}
}
