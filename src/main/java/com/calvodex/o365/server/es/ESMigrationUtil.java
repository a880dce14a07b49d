/*
 * Finds rows whose date columns fall outside a plausible window (before 2013-01-01, or later than
 * one day past class load) and rewrites those dates in place. repairAllDates drives the work: it
 * picks the date columns from a static map keyed by the table name's prefix. For each bad row it
 * takes the value from a milliseconds column when one is mapped, or from the earliest in-window
 * row of the same message for the mail trace table, or else from repairDate. repairDate pulls the
 * date toward the newest in-window date found by getMinMaxEventTime. The window bounds are strings
 * built once at class load, so a long-running JVM keeps its original upper bound.
 */
package com.calvodex.o365.server.es;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.db.DBUtil;

import java.sql.Connection;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ESMigrationUtil {

    private static final String MESSAGE_TRACE_ID = "MESSAGE_TRACE_ID";
    private static final String RECEIVED = "RECEIVED";
    private static final String OBJECT_ID = "OBJECT_ID";
    private static final String SUBJECT = "SUBJECT";
    /**
     * Maps a lowercased table-name prefix to a column holding the same moment as epoch
     * milliseconds; repairAllDates prefers it over every other repair source. It is public and
     * mutable, so entries added elsewhere take effect on the next call.
     */
    public static Map<String, String> tablesMillisColumnMap = new HashMap<>();
    private static Logger logger = Logger.getLogger("O365Logger");
    /**
     * Filled lazily by getDBDateTimeFormat, first during the static initialization of tomorrow.
     */
    private static DateTimeFormatter dateTimeFormat = null;
    /**
     * Lower bound of the valid window; dates strictly before it are treated as wrong.
     */
    private static String oldDateString = "2013-01-01 00:00:00";
    /**
     * Captured once at class load; it is declared before tomorrow because static initializers run
     * top to bottom and tomorrow reads it.
     */
    private static long nowEpoch = System.currentTimeMillis();
    /**
     * Upper bound of the window: load time plus 24 hours, formatted in the system time zone, and
     * never refreshed afterwards.
     */
    private static String tomorrow = getFormattedTime(nowEpoch, 1);
    /**
     * Maps a lowercased table-name prefix to the timestamp columns checked for out-of-range
     * values; a table with several columns gets one repair pass per column.
     */
    private static Map<String, String[]> tablesColumnMap = new HashMap();

    static {

        //Tables which have Millis column to be used for repairing
        tablesMillisColumnMap.put("o365exchangeadminactivity", "DATE_IN_MILLIS");
        tablesMillisColumnMap.put("o365azureadauditlogs", "CREATION_TIME_IN_MILLIS");
        tablesMillisColumnMap.put("o365sharepointauditlogs", "CREATION_TIME_IN_MILLIS");
        tablesMillisColumnMap.put("o365streamsauditlogs", "CREATION_TIME_IN_MILLIS");
        tablesMillisColumnMap.put("o365swayauditlogs", "CREATION_TIME_IN_MILLIS");
        tablesMillisColumnMap.put("o365formsauditlogs", "CREATION_TIME_IN_MILLIS");
        tablesMillisColumnMap.put("o365powerappsauditlogs", "CREATION_TIME_IN_MILLIS");
        tablesMillisColumnMap.put("o365powerautomateauditlogs", "CREATION_TIME_IN_MILLIS");

        tablesColumnMap.put("o365azureadauditlogs", new String[]{"CREATION_TIME"});
        tablesColumnMap.put("o365sharepointauditlogs", new String[]{"CREATION_TIME"});
        tablesColumnMap.put("o365swayauditlogs", new String[]{"CREATION_TIME"});
        tablesColumnMap.put("o365powerbiaudit", new String[]{"CREATION_TIME"});
        tablesColumnMap.put("o365complianceauditlogs", new String[]{"CREATION_TIME", "CMDLET_START_TIME","END_TIME"});
        tablesColumnMap.put("o365microsoftteamsauditlog", new String[]{"CREATION_TIME"});
        tablesColumnMap.put("o365yammeraudit", new String[]{"CREATION_TIME"});
        tablesColumnMap.put("o365exchangeadminactivity", new String[]{"DATE"});
        tablesColumnMap.put("o365exchangeuseractivities", new String[]{"CREATION_TIME"});
        tablesColumnMap.put("o365mailtrace", new String[]{"RECEIVED"});
        tablesColumnMap.put("o365mailtracedetails", new String[]{"RECEIVED"});
        tablesColumnMap.put("o365alertmessages", new String[]{"CREATION_TIME"});
        tablesColumnMap.put("o365powerautomateauditlogs", new String[]{"CREATION_TIME"});
        tablesColumnMap.put("o365formsauditlogs",new String[]{"CREATION_TIME"});
        tablesColumnMap.put("o365powerappsauditlogs", new String[]{"CREATION_TIME"});
        tablesColumnMap.put("o365usertouseremailactivity", new String[]{"DATE"});
        tablesColumnMap.put("o365useremailactivity", new String[]{"DATE"});
        tablesColumnMap.put("o365aaddirectorylogs", new String[]{"ACTIVITY_DATETIME"});
        tablesColumnMap.put("o365aadsigninlogs", new String[]{"CREATED_DATETIME"});
        tablesColumnMap.put("o365streamsauditlogs", new String[]{"CREATION_TIME"});
    }

    /**
     * Every failure, including a prefix absent from tablesColumnMap, is caught and logged at the
     * end, so callers get no signal beyond the log.
     */
    public static void repairAllDates(String tableName) {
        try {
            // Only the text before the first underscore, lowercased, selects the entry, so
            // suffixed table names share their base table's columns; an unmapped prefix gives
            // null, and the loop below then throws.
            String[] daysColumns = tablesColumnMap.get(tableName.split("_")[0].toLowerCase());


            // Each column gets its own query and pass, so a row that is bad in two columns is
            // loaded and updated once per column.
            for (String daysColumn : daysColumns) {
                // Both bounds are strict comparisons, so a value equal to either bound is left
                // alone.
                Criteria old = new Criteria(Column.getColumn(tableName, daysColumn), Timestamp.valueOf(oldDateString), QueryConstants.LESS_THAN);

                Criteria future = new Criteria(Column.getColumn(tableName, daysColumn), Timestamp.valueOf(tomorrow), QueryConstants.GREATER_THAN);

                DataObject dataObject = CommonUtil.getPersistenceLite().get(tableName, (old.or(future)));

                if (!dataObject.isEmpty()) {
                    logger.info("Going to repair incorrect table data: " + tableName);

                    int count = 0;
                    int repairUsingMillisCount = 0;
                    int repairManualCount = 0;
                    Iterator rows = dataObject.getRows(tableName);
                    // Uses the same prefix lookup as the date columns; a null here sends every row
                    // to the other repair paths.
                    String millisColumn = tablesMillisColumnMap.get(tableName.split("_")[0].toLowerCase());

                    while (rows.hasNext()) {

                        Row row = (Row) rows.next();

                        //If millis column present, just repair from it
                        if (millisColumn != null && row.get(millisColumn) != null) {
                            Long milliSeconds = (Long) row.get(millisColumn);
                            row.set(daysColumn, new Timestamp(milliSeconds));
                            repairUsingMillisCount++;

                        } else {

                            boolean repairManually = true;
                            // The full name is compared ignoring case, unlike the prefix lookups
                            // above, so only the exact table name takes the sibling-row path.
                            if (tableName.equalsIgnoreCase("o365mailtrace")) {

                                String messageTraceId = (String) row.get(MESSAGE_TRACE_ID);
                                String objectId = (String) row.get(OBJECT_ID);
                                String subject = (String) row.get(SUBJECT);

                                Criteria traceCrit = null;

                                // Keys are tried in order of preference, and only the first
                                // non-null one is used.
                                if (messageTraceId != null) {
                                    traceCrit = new Criteria(Column.getColumn(tableName, "MESSAGE_TRACE_ID"), messageTraceId, QueryConstants.EQUAL, false);
                                } else if (objectId != null) {
                                    traceCrit = new Criteria(Column.getColumn(tableName, "OBJECT_ID"), objectId, QueryConstants.EQUAL, false);
                                }


                                // SUBJECT is used as the key only when both the trace id and
                                // the object id are null. The
                                // BETWEEN bound restricts matches to rows whose date already lies
                                // in the valid window.
                                traceCrit = (traceCrit != null ? traceCrit : new Criteria(Column.getColumn(tableName, "SUBJECT"), subject, QueryConstants.EQUAL, false)).and(new Criteria(Column.getColumn(tableName, daysColumn), new Timestamp[]{Timestamp.valueOf(oldDateString), Timestamp.valueOf(tomorrow)}, QueryConstants.BETWEEN));


                                DataObject messageObject = CommonUtil.getPersistenceLite().get(tableName, traceCrit);
                                // Matching rows are sorted ascending, so the first row is the
                                // earliest valid date among rows sharing the key.
                                messageObject.sortRows(tableName, new SortColumn[]{new SortColumn(Column.getColumn(tableName, daysColumn), true)});
                                if (!messageObject.isEmpty()) {

                                    Row currRow = messageObject.getFirstRow(tableName);
                                    // Copies RECEIVED from the earliest sibling; for this table
                                    // RECEIVED is also the mapped date column. It is counted with
                                    // the millis repairs although no millis column is read.
                                    row.set(daysColumn, (Timestamp) currRow.get(RECEIVED));
                                    repairUsingMillisCount++;
                                    repairManually = false;
                                }
                            }

                            // Reached when no millis value exists and either the table is not the
                            // mail trace table or no sibling row matched.
                            if (repairManually) {
                                logger.info("repairing manual in Mailtrace table...");
                                Date value = (Timestamp) row.get(daysColumn);
                                // Runs a fresh MIN/MAX query for every such row; without a
                                // MAX_DATE key the maximum passed is null, and repairDate then
                                // uses the current time.
                                JSONObject minMax = getMinMaxEventTime(tableName, daysColumn);
                                Date maxDate = minMax.has("MAX_DATE") ? ((Date) minMax.get("MAX_DATE")) : null;
                                value = repairDate(value, maxDate);
                                row.set(daysColumn, new Timestamp(value.getTime()));
                                repairManualCount++;
                            }
                        }

                        // updateRow only marks the change in memory; the write below happens every
                        // 100 rows and after the last row, so 250 bad rows give writes at 100, 200
                        // and 250.
                        count++;
                        dataObject.updateRow(row);


                        //Batch update
                        if ((count % 100 != 0) && rows.hasNext()) {

                            continue;
                        }

                        logger.info("Going to update repaired column : iteration count:: " + count);
                        // The whole dataObject is passed each time, including rows already written
                        // in earlier batches.
                        CommonUtil.getPersistenceLite().update(dataObject);
                        logger.info("Batch Update complete for repaired column :: " + tableName + " count : " + count);
                    }

                    logger.info("Total manual repair count for " + tableName + " : Manual :  " + repairManualCount);
                    logger.info("Total millis repair count for " + tableName + ": Millis : " + repairUsingMillisCount);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in repairAllDates : ", e);
        }
    }


        public static String getFormattedTime(long millis) {
        // -99 is the sentinel for no day offset, which the two-argument form turns into zero.
        return getFormattedTime(millis, -99);
    }

    /**
     * Whole 24-hour spans are added to the instant before it is converted to local time, so across
     * a daylight-saving change the wall-clock hour shifts. Because -99 is read as zero, this
     * method cannot move 99 days back.
     */
    public static String getFormattedTime(long millis, int daysToAdd) {
        if (daysToAdd == -99) {
            daysToAdd = 0;
        }
        return getDBDateTimeFormat().format(LocalDateTime.ofInstant(Instant.ofEpochMilli(millis).plus(daysToAdd, ChronoUnit.DAYS), ZoneId.systemDefault()));
    }

    /**
     * Built once on first use and then reused; the pattern yields strings that Timestamp.valueOf
     * can parse, as the window bounds require.
     */
    public static DateTimeFormatter getDBDateTimeFormat() {
        if (dateTimeFormat == null) {
            dateTimeFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        }
        return dateTimeFormat;
    }

    /**
     * Returns MIN_DATE and MAX_DATE of the values strictly inside the window, so the bad rows
     * themselves are ignored; on any failure the error is logged and an empty object comes back.
     */
    public static JSONObject getMinMaxEventTime(String table, String daysColumn) {
        Connection connection = null;
        DataSet dataSet = null;
        JSONObject result = new JSONObject();
        try {
            Column maxCol = Column.getColumn(table, daysColumn).maximum();
            maxCol.setColumnAlias("MAX_VALUE");
            Column minCol = Column.getColumn(table, daysColumn).minimum();
            minCol.setColumnAlias("MIN_VALUE");

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(table));
            Column column = Column.getColumn(table, (daysColumn));
            selectQuery.addSelectColumn(maxCol);
            selectQuery.addSelectColumn(minCol);
            // The bounds are passed as strings here, unlike the Timestamp values used in
            // repairAllDates.
            Criteria crit = new Criteria(column, oldDateString, QueryConstants.GREATER_THAN);
            Criteria crit2 = new Criteria(column, tomorrow, QueryConstants.LESS_THAN);

            selectQuery.setCriteria(crit.and(crit2));

            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(selectQuery, connection);
            // The aggregate query yields a row even when nothing matches. Both values are then
            // null, and org.json's put with a null value removes the key, so callers see it as
            // absent.
            if (dataSet.next()) {

                Timestamp minDate = dataSet.getAsTimestamp("MIN_VALUE");
                Timestamp maxDate = dataSet.getAsTimestamp("MAX_VALUE");
                result.put("MIN_DATE", minDate);
                result.put("MAX_DATE", maxDate);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while getting minMaxTime : ", e);

        } finally {
            // Closing in finally releases the connection whether the query succeeded or threw.
            DBUtil.safeClose(connection, dataSet);
        }

        return result;
    }
    /**
     * Pulls the stored date toward maxDate field by field: year first, then month, then day, each
     * step only while the result is still after maxDate; the time of day is never changed.
     * Example: maxDate is March 10 of year Y and the stored date is May 20 of a later year. The
     * year step gives May 20 of Y, still after, so the month step gives March 20, still after, so
     * the day step gives March 10 of Y.
     */
    public static Date repairDate(Date inDBDate, Date maxDate) {

        if (maxDate == null) {
            maxDate = new Date(System.currentTimeMillis());
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(maxDate);

        int maxYear = calendar.get(Calendar.YEAR);
        int maxMonth = calendar.get(Calendar.MONTH);
        int maxDay = calendar.get(Calendar.DAY_OF_MONTH);

        Calendar cal1 = Calendar.getInstance();
        // Month, day and time of day come from the stored date; only the year is replaced in this
        // first step, so a result already before maxDate keeps its own month and day.
        cal1.setTime(inDBDate);
        cal1.set(Calendar.YEAR, maxYear);
        inDBDate = cal1.getTime();
        if (inDBDate.after(maxDate)) {
            Calendar cal2 = Calendar.getInstance();
            cal2.setTime(inDBDate);
            cal2.set(Calendar.MONTH, maxMonth);
            inDBDate = cal2.getTime();
        }
        if (inDBDate.after(maxDate)) {
            Calendar cal3 = Calendar.getInstance();
            cal3.setTime(inDBDate);
            cal3.set(Calendar.DAY_OF_MONTH, maxDay);
            inDBDate = cal3.getTime();
        }
        return inDBDate;
    }
}
