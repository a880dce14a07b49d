/*
 * Abstract base for one export request, carrying the settings an export runs with: an id, time
 * zone, locale, scheduling flag with its JSON payload, and the status updater that tracks
 * progress. Each new instance takes its id from a counter shared across all instances, and the id
 * can be overridden afterwards.
 */
package com.calvodex.ads.fw.export;

import com.calvodex.ads.fw.i18n.I18NUtil;

import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

public abstract class ExportData {

	public enum FORMAT
	{
		PDF("PDF"),
		CSV("CSV");
		
		String value;

		FORMAT(final String value) {
			this.value = value;
		}
		public String getValue() {
			return this.value;
		}
		/**
		 * Only the exact string "CSV" selects CSV; anything else, including "PDF" or lowercase
		 * "csv", falls back to PDF, and a null value throws NullPointerException from the string
		 * switch.
		 */
		public static FORMAT getFormat(String value) {
			switch (value) {
			case "CSV":
				return FORMAT.CSV;
			case "PDF":
			default:
				return FORMAT.PDF;
			}
		}
	}

	/**
	 * Shared by every instance and thread; since the counter starts at 1 and is incremented before
	 * it is read, the first export gets id 2.
	 */
	private static AtomicLong directExportId = new AtomicLong(1);
	private long exportId = 0;

	private ExportStatusUpdater statusUpdater = null;
	
	private boolean isScheduled = false;
	private JSONObject scheduleExportData = new JSONObject();

	private TimeZone timeZone = TimeZone.getDefault();
	public TimeZone getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(TimeZone timeZone) {
		this.timeZone = timeZone;
	}
	private Locale locale=I18NUtil.getDefaultLocale();
	public Locale getLocale() {
		return locale;
	}
	public void setLocale(Locale locale) {
		this.locale = locale;
	}
	public boolean isScheduled() {
		return isScheduled;
	}

	public void setScheduled(boolean isScheduled) {
		this.isScheduled = isScheduled;
	}

	public JSONObject getScheduleExportData() {
		return scheduleExportData;
	}

	public void setScheduleExportData(JSONObject scheduleExportData) {
		this.scheduleExportData = scheduleExportData;
	}

	public ExportStatusUpdater getStatusUpdater() {
		return statusUpdater;
	}

	public void setStatusUpdater(ExportStatusUpdater statusUpdater) {
		this.statusUpdater = statusUpdater;
	}

	public ExportData() {
		exportId = directExportId.incrementAndGet();
	}

	public Long getExportId() {
		return exportId;
	}

	/**
	 * Replaces the counter-assigned id; passing null throws NullPointerException when it is
	 * unboxed into the primitive field.
	 */
	public void setExportId(Long exportId) {
		this.exportId = exportId;
	}
}
