/*
 * Holds the per-export state shared by compliance exports: user, locale, resource bundle, time
 * zone, schedule settings, export items and a running count of exported entries. init must run
 * first, because it fills these from the request JSON and obtains the ExportAdapter. Subclasses
 * then add ExportItem entries to the list and report progress through updateExportedEntries. File
 * names combine the export name with the start time, formatted in the user's format and the
 * export's time zone.
 */
package com.calvodex.ads.fw.common.compliance.export.handler;

import com.calvodex.ads.fw.common.export.ExportData;
import com.calvodex.ads.fw.common.export.adapter.ExportAdapter;
import com.calvodex.ads.fw.common.export.itext.ExportItem;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.util.PersonalizeUtil;
import com.calvodex.ads.fw.common.util.TimeUtil;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public abstract class ComplianceExportData extends ExportData {
    private int exportMode;
    /**
     * Starts as the JVM default zone. Only init, for non-scheduled requests, or setTimeZone change
     * it.
     */
    private TimeZone timezone = TimeZone.getDefault();
    protected ADSResourceBundle resourceBundle;
    private Locale locale = I18NUtil.getDefaultLocale();
    /**
     * Cumulative total, so the adapter always gets the full count. For example, calls with 50 and
     * then 30 send 50 and then 80.
     */
    private long exportedEntries = 0;
    protected static final String COMMA_DELIMITER = ",";
    protected static final String HYPHEN_DELIMITER = " - ";
    protected static final String UNDER_SCORE_DELIMITER = "_";
    protected static final String CSV_DATA_PARAM = "data";
    protected static final String DOT_DELIMITER = ".";
    /**
     * Stays an empty object unless the request carries SCHEDULE_EXPORT_DATA.
     */
    protected JSONObject scheduleExportData = new JSONObject();

    protected void setExportMode(int exportMode) {
        this.exportMode = exportMode;
    }

    protected int getExportMode() {
        return this.exportMode;
    }

    protected TimeZone getTimeZone() {
        return timezone;
    }

    protected void setTimeZone(TimeZone timeZone) {
        this.timezone = timeZone;
    }

    protected void setScheduleExportData(JSONObject scheduleExportData) {
        this.scheduleExportData = scheduleExportData;
    }
    protected ExportAdapter exportAdapter;
    protected List<ExportItem> exportItemList = new ArrayList<ExportItem>();
    private boolean isScheduled;

    private static final Logger logger = Logger.getLogger(ComplianceExportData.class.getName());

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public String getExportFileName() {
        return getExportFileName(getExportName());
    }

    public String getExportFileName(String exportName) {
        // getStartedTime is unboxed here, so the start time must already be set.
        return formatFileName(exportName + "_" + getDateTimefromSeconds(getStartedTime()));
    }

    protected String formatFileName(String text) {
        // Each listed character, space and hyphen included, becomes "_", and runs of underscores
        // then collapse. For example, "Q1 - Users" becomes "Q1___Users" and then "Q1_Users".
        return text.replaceAll("[\\[\\]\\\\~#%&*{}/:<>?,|\"' '-]", "_").replaceAll("_+", "_");
    }

    protected String getDateTimefromSeconds(Long milliseconds) {
        Date date = new Date(milliseconds);
        // Uses the user's personal TIME_FORMAT pattern, falling back to "yyyy-MM-dd HH:mm:ss" when
        // none is stored.
        DateFormat formatter = TimeUtil.getUserLocaleDateFormatter(PersonalizeUtil.getDateTimeFormat(getUserId(), getLocale(), getTimeZone().toString()).optString("TIME_FORMAT", "yyyy-MM-dd HH:mm:ss"));
        // Sets the export's zone on the formatter, so the start time in the name matches the
        // user's clock and not the server's.
        formatter.setTimeZone(getTimeZone());
        return formatter.format(date);
    }


    public void updateExportedEntries(int newExportedEntries) throws Exception {
        exportedEntries += newExportedEntries;
        // Relies on init having assigned exportAdapter. Called before init, it fails with a
        // NullPointerException.
        exportAdapter.updateExportedEntries(getExportId(), exportedEntries);
    }

    /**
     * Returns true if Export is Scheduled
     *
     * @return
     */
    public boolean isScheduled() {
        return isScheduled;
    }

    public void setScheduled(boolean scheduled) {
        isScheduled = scheduled;
    }

    /**
     * Returns scheduleExportData JSONObject.
     *
     * @return
     */
    public JSONObject getScheduleExportData() {
        return scheduleExportData;
    }

    @Override
    public List<ExportItem> getExportItems() {return exportItemList;}

    @Override
    public void init(Long exportId, JSONObject request) throws Exception {
        // Sets the user ID before the locale and bundle lookups below, which depend on it. A
        // missing USER_ID throws JSONException.
        setExportId(exportId);
        setUserId(request.getLong("USER_ID"));
        logger.log(Level.INFO, "Compliance Export Started for Export ID {0} for User {1}", new Object[]{getExportId(), getUserId()});
        setLocale(UserHandler.getUserAdapter().getLocale(getUserId()));
        resourceBundle = I18N.getInstance().getBundle(getLocale());
        setType(request.getString("EXPORT_TYPE"));
        exportAdapter = ObjectFactory.getInstance().getExportAdapter();
        // With no IS_SCHEDULED key, the export stays unscheduled.
        if(request.has("IS_SCHEDULED")) {
            setScheduled(request.getBoolean("IS_SCHEDULED"));
        }
        // The zone is replaced only for non-scheduled requests that carry TIME_ZONE. Scheduled
        // exports keep the current zone.
        if((!request.has("IS_SCHEDULED") || !request.getBoolean("IS_SCHEDULED")) && (request.has("TIME_ZONE"))){
            JSONObject dateTimeFormat = PersonalizeUtil.getDateTimeFormat(request.optLong("USER_ID"), getLocale());
            String timeZone = dateTimeFormat.optString("TIME_ZONE_STRING", null);
            // The value "auto" means the zone sent with the request is used instead of the stored
            // one. A missing TIME_ZONE_STRING yields null here, and the current zone is kept.
            timeZone = "auto".equals(timeZone) ? request.optString("TIME_ZONE", null) : timeZone;
            if (timeZone != null) {
                // An unrecognised zone ID makes TimeZone.getTimeZone return GMT rather than fail.
                setTimeZone(TimeZone.getTimeZone(timeZone));
            }
        }
        if(request.has("SCHEDULE_EXPORT_DATA")){
            setScheduleExportData(request.getJSONObject("SCHEDULE_EXPORT_DATA"));
        }
    }
}
