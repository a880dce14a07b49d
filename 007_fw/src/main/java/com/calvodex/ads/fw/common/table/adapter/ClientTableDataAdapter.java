/*
 * Abstract base holding the table identifier, the locale, time zone and date format used to format
 * rows, and an optional start and end time, all set once through the constructors.
 */
package com.calvodex.ads.fw.common.table.adapter;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.TableUniqueIdentifier;

import java.util.Locale;
import java.util.TimeZone;

public abstract class ClientTableDataAdapter {

	protected Locale locale = null;
	protected TimeZone timeZone = null;
	protected TableUniqueIdentifier tableIdentifier = null;
	protected String dateFormat = null;
	protected Long startTIme = null;
	protected Long endTime = null;
	
	public ClientTableDataAdapter(TableUniqueIdentifier tableIdentifier, Locale locale, TimeZone timeZone, String dateFormat){
		this(tableIdentifier, locale, timeZone,dateFormat, null, null);
	}

	public ClientTableDataAdapter(TableUniqueIdentifier tableIdentifier, Locale locale, TimeZone timeZone, String dateFormat, Long startTime, Long endTime){
		this.tableIdentifier = tableIdentifier;
		this.locale = locale;
		this.timeZone = timeZone;
		this.dateFormat = dateFormat;
		this.startTIme = startTime;
		this.endTime = endTime;}
	/**
	 * Subclasses return the number of rows the table holds and may signal failure by throwing
	 * BaseStatusCode.
	 */
	public abstract long getTotalCount() throws BaseStatusCode;
}
