/*
 * Abstract tracker for one export's progress, holding its status, completed and total counts, file
 * name, link, format, start time and owning user. Status starts as QUEUED and is changed only
 * through the setter. Completion is judged purely by comparing the two counts. The export name is
 * stamped with the current time and cleaned of characters unsafe in file names.
 */
package com.calvodex.ads.fw.export;

import org.apache.commons.lang3.time.FastDateFormat;

public abstract class ExportStatusUpdater {
	
	public enum EXPORT_STATUS{
		QUEUED("QUEUED"),
		STARTED("STARTED"),
		COMPLETED("COMPLETED"),
		INTERRUPTED("INTERRUPTED"),
		ERROR_OCCURED("ERROR_OCCURED");
		
		String value;

		EXPORT_STATUS(final String value) {
			this.value = value;
		}
		public String getValue() {
			return this.value;
		}
	}
	
	private String exportLink = "";
	private String exportName = "";
	private ExportData.FORMAT format = null;
	private long exportStartTime = 0;
	private long completedCount = 0l;
	private long totalCount;		
	private long userId;
	private EXPORT_STATUS exportStatus = EXPORT_STATUS.QUEUED; 
	
	/**
	 * Static and shared across all instances; FastDateFormat is thread-safe, and it formats in the
	 * JVM's default time zone.
	 */
	private static FastDateFormat dateFormat=FastDateFormat.getInstance("yyyy_MM_dd_HH_mm_ss");
	
	public void setCompletedCount(long completedCount)
	{
		this.completedCount = completedCount;
	}	

	public void setTotalCount(long totalCount)
	{
		this.totalCount = totalCount;
	}
	
	public long getCompletedCount()
	{
		return this.completedCount;
	}	

	public long getTotalCount()
	{
		return this.totalCount;
	}	

	/**
	 * Compares counts only, so it is true while both are still zero, before a total is set; for
	 * example 40 of 40 is complete, while 41 of 40 is not.
	 */
	public boolean isCompleted()
	{
		return this.getCompletedCount() == this.getTotalCount();
	}
	
	public void setExportLink(String exportLink)
	{
		this.exportLink = exportLink;
	}
	
	public String getExportLink()
	{
		return this.exportLink  ;
	}

	public String getExportName() {
		return exportName;
	}

	/**
	 * Appends the current time as year_month_day_hour_minute_second, then replaces each bracket,
	 * backslash, ~ # % & * { } / : < > ? | quote or hyphen with an underscore, so "Sales/Q1"
	 * becomes "Sales_Q1" plus the suffix; a null name yields the prefix "null".
	 */
	public void setExportName(String exportName) {
		String reportSuffix = dateFormat.format(System.currentTimeMillis());
		this.exportName = exportName +reportSuffix;
		this.exportName = this.exportName.replaceAll("[\\[\\]\\\\~#%&*{}/:<>?|\"-]", "_");
	}

	public long getExportStartTime() {
		return exportStartTime;
	}



	public void setExportStartTime(long exportStartTime) {
		this.exportStartTime = exportStartTime;
	}



	public long getUserId() {
		return userId;
	}



	public void setUserId(long userId) {
		this.userId = userId;
	}


	public EXPORT_STATUS getExportStatus() {
		return exportStatus;
	}

	public void setExportStatus(EXPORT_STATUS exportStatus) {
		this.exportStatus = exportStatus;
	}



	public ExportData.FORMAT getFormat() {
		return format;
	}



	public void setFormat(ExportData.FORMAT format) {
		this.format = format;
	}


}
