/*
 * Base class for table data adapters. It keeps the table identifier, locale, time zone, date
 * format and an optional time range, all given at construction, for subclasses to use when
 * fetching and formatting rows. Subclasses supply getTotalCount.
 */
package com.calvodex.ads.fw.common.table.adapter;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.TableUniqueIdentifier;

import java.util.Locale;
import java.util.TimeZone;

public abstract class ClientTableDataAdapter
{
    protected Locale locale = null;
    protected TimeZone timeZone = null;
    protected TableUniqueIdentifier tableIdentifier = null;
    protected String dateFormat = null;
    protected Long startTIme = null;
    protected Long endTime = null;
    
    public ClientTableDataAdapter(TableUniqueIdentifier tableIdentifier, Locale locale,TimeZone timeZone,String dateFormat)
    {
        // The time range is left null on this path.
        this(tableIdentifier, locale, timeZone, dateFormat, null, null);
    }

    public ClientTableDataAdapter(TableUniqueIdentifier tableIdentifier, Locale locale,TimeZone timeZone,String dateFormat,Long startTime,Long endTime)
    {
        this.tableIdentifier = tableIdentifier;
        this.locale = locale;
        this.timeZone = timeZone;
        this.dateFormat = dateFormat;
        this.startTIme=startTime;
        this.endTime=endTime;
    }

    public TableUniqueIdentifier getTableIdentifier()
    {
        return this.tableIdentifier;
    }

    /**
     * Implementations may throw BaseStatusCode; the database adapter also caches this value and
     * requires it before paging.
     */
    public abstract long getTotalCount() throws BaseStatusCode;
}
