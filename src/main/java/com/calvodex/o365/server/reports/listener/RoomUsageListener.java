/*
 * Builds booking-count and usage report rows for an account's room mailboxes from stored calendar
 * events that fall in the report's selected time window. run reads the window and then takes one
 * of two paths. When ES is enabled, it pages through raw events sorted by email and totals them
 * per room in RoomMailboxStatistics. Otherwise, the database groups and aggregates the events per
 * email. Either way, each matching room mailbox is passed to updateData, and then
 * updateRoomUsageTable or updateBookingCount sends zero-valued rows for mailboxes picked by
 * matching against the collected addresses. The window fields and totalDuration are set in run
 * before completeReport and the per-event helper read them.
 */
package com.calvodex.o365.server.reports.listener;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.db.DBColumn;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.query.QueryResult;
import com.calvodex.o365.server.query.QueryUtil;
import com.calvodex.o365.server.query.ReportQuery;
import com.calvodex.o365.server.reports.ReportsUtil;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.calvodex.o365.server.rules.Operator;

import java.sql.Connection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The report type decides which columns are sent: ROOM_BOOKING_USAGE sends usage figures, and any
 * other report id sends only booking counts with GUIDs.
 */
public class RoomUsageListener extends AbstractListener {


    /**
     * Selected window bounds, set in run before any query. updateRoomMailboxUsageStats reads them
     * to clip events, and completeReport reads them afterwards, so neither may be called before
     * run sets them.
     */
    protected Date selectedStartDate = null;
    protected Date selectedEndDate = null;
    /**
     * Window length in milliseconds (endDate minus startDate), used as the denominator for
     * DurationPerCent.
     */
    protected Long totalDuration = null;

    @Override
    public void run() {
        // Stays empty unless processing fails, so setErrorMessage receives null on success.
        JSONObject error = new JSONObject();
        reportLogger.log(Level.INFO, "Using Room Usage Listener");
        try {

            // The inner try/finally closes the connection and result set. The outer finally always
            // releases the session and running-report state, even if init or completeReport
            // throws.
            init(reportProps);
            DataSet resultData =null;
            Connection connection=null;
            try {

                JSONObject dateTime = ReportsUtil.getDateTimeParams(reportId, loginId, accountId, reportProps);
                boolean isEsEnabled = ProductHandler.isESEnabled();
                QueryResult result = null;

                // Taken from the raw millis rather than the parsed dates. A one-day window gives
                // 86,400,000.
                totalDuration = dateTime.getLong("endDate") - dateTime.getLong("startDate");
                selectedStartDate = getFormattedDate(dateTime.getLong("startDate"));
                selectedEndDate = getFormattedDate(dateTime.optLong("endDate"));

                // The ES path aggregates in Java row by row, and the other path pushes the
                // aggregation into a single GROUP BY query.
                if (isEsEnabled) {
                    List<DBColumn> sortColumns = new ArrayList<>();
                    ReportQuery query = QueryUtil.getReportQuery(isEsEnabled);

                    // The second argument names the column the base table is keyed on.
                    query.setBaseTable("o365calendarevents", "HASH_ID");
                    query.setCriteria(getCommonCriteria(selectedStartDate, selectedEndDate, reportProps.getLong("O365_ACCOUNT_ID")));

                    DBColumn emailColumn = new DBColumn("o365calendarevents", "EMAIL_ADDRESS");
                    emailColumn.setDataType(ColumnDataType.MAIL_ID);
                    // Ascending sort on email keeps each room's events contiguous, which the
                    // new-address check below depends on to know when a room's events are
                    // finished.
                    emailColumn.setSortAsc(true);
                    emailColumn.setSortBy(true);
                    sortColumns.add(emailColumn);
                    query.setSortColumns(sortColumns);


                    query.addSelectColumn(emailColumn);

                    DBColumn durationColumn = new DBColumn("o365calendarevents", "DURATION");
                    durationColumn.setDataType(ColumnDataType.BIGINT);
                    query.addSelectColumn(durationColumn);

                    DBColumn attendeesCountColumn = new DBColumn("o365calendarevents", "ATTENDEES_COUNT");
                    attendeesCountColumn.setDataType(ColumnDataType.BIGINT);
                    query.addSelectColumn(attendeesCountColumn);

                    DBColumn startTimeColumn = new DBColumn("o365calendarevents", "START_TIME");
                    startTimeColumn.setDataType(ColumnDataType.ALL_DATE);
                    query.addSelectColumn(startTimeColumn);

                    DBColumn endTimeColumn = new DBColumn("o365calendarevents", "END_TIME");
                    endTimeColumn.setDataType(ColumnDataType.ALL_DATE);
                    query.addSelectColumn(endTimeColumn);

                    // Loaded once and reused for every lookup so that each email does not cost a
                    // query.
                    DataObject mailboxDataObject = getRoomMailboxDetails();

                    // Holds the distinct room addresses seen, in first-seen order. It drives both
                    // the flush logic and the zero-row pass at the end.
                    List<String> collectedMailIDs = new ArrayList<>();
                    RoomMailboxStatistics stats = null;
                    String previousEmail = null;

                    int totalEvents = query.getResultSize();
                    int processedEvents = 0;
                    int batch = 1000;

                    // Pages of 1000 events are fetched until the count from getResultSize is
                    // reached; processedEvents only grows per row returned, and a page that returns
                    // no rows ends the paging early.
                    while (totalEvents > processedEvents) {
                        // The range start is processedEvents + 1, so the first page starts at 1
                        // and the next at 1001 after 1000 rows.
                        query.setRange(processedEvents + 1, batch);
                        query.setPageOperation(Operator.NEXT);
                        result = query.execute();
                        int pageEvents = 0;


                        while (result.next()) {
                            String mailboxEmail = result.getAsString("EMAIL_ADDRESS");
                            Date eventStartTime = (Date) result.getAsDate("START_TIME");
                            Date eventEndTime = (Date) result.getAsDate("END_TIME");

                            // A new address means the previous room's events are all read, so its
                            // finished stats are sent before a fresh accumulator is started for
                            // this address.
                            if (!collectedMailIDs.contains(mailboxEmail)) {
                                if (stats != null) {
                                    updateCollectedData(stats, previousEmail, mailboxDataObject);
                                }
                                collectedMailIDs.add(mailboxEmail);
                                previousEmail = mailboxEmail;
                                stats = new RoomMailboxStatistics(mailboxEmail);
                            }

                            // Each event adds one booking, its duration clipped to the window, and
                            // its attendee count.
                            updateRoomMailboxUsageStats(stats, eventStartTime, eventEndTime, result.getAsLong("ATTENDEES_COUNT"));
                            processedEvents++;
                            pageEvents++;
                        }
                        if (pageEvents == 0) {
                            break;
                        }
                    }
                    // The last room has no following address to trigger its flush, so it is sent
                    // here. stats is still null when no event was read.
                    if (stats != null) {
                        updateCollectedData(stats, previousEmail, mailboxDataObject);
                    }
                    // Runs after the per-room rows are sent, passing the same collected address
                    // list.
                    if (reportId.equals(ReportHandler.getReportId("ROOM_BOOKING_USAGE"))) {
                        updateRoomUsageTable(mailboxDataObject, totalDuration, collectedMailIDs);
                    } else {
                        updateBookingCount(mailboxDataObject, collectedMailIDs);
                    }
                    reportLogger.log(Level.INFO, "RoomUsageListener:: Summarization completed for no.of.room mailboxes: " + collectedMailIDs.size() + " and total events / processed: " + totalEvents + " / " + processedEvents);
                } else {
                    SelectQuery query = new SelectQueryImpl(Table.getTable("o365calendarevents"));

                    query.addSelectColumn(Column.getColumn("o365calendarevents", "EMAIL_ADDRESS"));
                    // Counting EMAIL_ADDRESS within each email group gives the number of bookings
                    // per room.
                    Column bookingCount = Column.getColumn("o365calendarevents", "EMAIL_ADDRESS").count();
                    bookingCount.setColumnAlias("BOOKING_COUNT");

                    query.addSelectColumn(bookingCount);
                    // Unlike the ES path, DURATION is summed as stored and is not clipped to the
                    // window.
                    Column usedDuration = Column.getColumn("o365calendarevents", "DURATION").summation();
                    usedDuration.setColumnAlias("USED_DURATION");

                    query.addSelectColumn(usedDuration);
                    Column avgDuration = Column.getColumn("o365calendarevents", "DURATION").average();
                    avgDuration.setColumnAlias("AVG_DURATION");

                    query.addSelectColumn(avgDuration);
                    Column totalAttendees = Column.getColumn("o365calendarevents", "ATTENDEES_COUNT").summation();
                    totalAttendees.setColumnAlias("TOTAL_ATTENDEES");

                    query.addSelectColumn(totalAttendees);
                    Column avgAttendees = Column.getColumn("o365calendarevents", "ATTENDEES_COUNT").average();
                    avgAttendees.setColumnAlias("AVG_ATTENDEES");

                    query.addSelectColumn(avgAttendees);
                    query.setCriteria(getCommonCriteria(selectedStartDate, selectedEndDate, reportProps.getLong("O365_ACCOUNT_ID")));

                    // Grouping by email makes each result row one room with its count, sums and
                    // averages.
                    query.addGroupByColumn(Column.getColumn("o365calendarevents", "EMAIL_ADDRESS"));

                    RelationalAPI relationalAPI = RelationalAPI.getInstance();
                    connection = relationalAPI.getConnection();
                    resultData = relationalAPI.executeQuery(query, connection);

                    DataObject mailboxDataObject = getRoomMailboxDetails();

                    if (reportId.equals(ReportHandler.getReportId("ROOM_BOOKING_USAGE"))) {
                        List<String> collectedMailIDs = new ArrayList<>();
                        while (resultData.next()) {
                            JSONObject data = new JSONObject();

                            // Events whose address is not among the account's room mailboxes give
                            // no row here, so they are skipped and not collected.
                            Row mailboxRow = mailboxDataObject.getRow("O365Mailboxes", new Criteria(Column.getColumn("O365Mailboxes", "MAILBOX_EMAIL"), resultData.getAsString("EMAIL_ADDRESS"), 0, false));
                            if (mailboxRow != null) {
                                collectedMailIDs.add(resultData.getAsString("EMAIL_ADDRESS"));
                                data.put("UserPrincipalName", mailboxRow.get("MAILBOX_UPN"));
                                data.put("ObjectId", mailboxRow.get("OBJECT_ID"));
                                data.put("ExchangeGuid", mailboxRow.get("OBJECT_ID"));
                                data.put("PrimarySmtpAddress", mailboxRow.get("MAILBOX_EMAIL"));
                                data.put("DisplayName", mailboxRow.get("MAILBOX_DISPLAY_NAME"));
                                data.put("Count", resultData.getAsLong("BOOKING_COUNT"));
                                data.put("TotalDuration", totalDuration);
                                data.put("totalAttendees", resultData.getDouble("TOTAL_ATTENDEES"));
                                data.put("Duration", resultData.getDouble("USED_DURATION"));
                                // Used duration times 10000 over the window gives hundredths of a
                                // percent. For example, 3,600,000 used of 86,400,000 is 416.67,
                                // meaning 4.1667%. This path keeps the fraction as a double.
                                data.put("DurationPerCent", (resultData.getDouble("USED_DURATION") * 10000d) / totalDuration);
                                data.put("avgDuration", resultData.getDouble("AVG_DURATION"));
                                data.put("avgAttendees", resultData.getDouble("AVG_ATTENDEES"));

                                // Called once per room, inside the loop, before the zero-row pass
                                // after it.
                                updateData(data);
                            }
                        }
                        updateRoomUsageTable(mailboxDataObject, totalDuration, collectedMailIDs);
                    } else {
                        List<String> collectedMailIDs = new ArrayList<>();
                        while (resultData.next()) {
                            JSONObject data = new JSONObject();

                            Row mailboxRow = mailboxDataObject.getRow("O365Mailboxes", new Criteria(Column.getColumn("O365Mailboxes", "MAILBOX_EMAIL"), resultData.getAsString("EMAIL_ADDRESS"), 0, false));
                            if (mailboxRow != null) {
                                collectedMailIDs.add(resultData.getAsString("EMAIL_ADDRESS"));
                                // The booking-count report sends only the count and the two
                                // identifiers.
                                data.put("Count", resultData.getAsLong("BOOKING_COUNT"));
                                data.put("ExchangeGuid", mailboxRow.get("OBJECT_ID"));
                                data.put("Guid", mailboxRow.get("GUID"));
                                updateData(data);
                            }
                        }
                        updateBookingCount(mailboxDataObject, collectedMailIDs);
                    }
                }

            } catch (Exception e) {
                reportLogger.log(Level.INFO, "Unexpected error :: " + e.getMessage(), e);
                // Falls back to a message key when the exception carries no message.
                error.put("NATIVE_ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : "o365.reports.unexpected_error_while_processing_report");
            } finally {
                // Both values are still null on the ES path, which opens no connection here.
                DBUtil.safeClose(connection, resultData);
            }

            // Runs even after a failure, so the window details are still written before the error
            // is recorded.
            completeReport();
            setErrorMessage(generationId, error.isEmpty() ? null : error);
        } finally {
            sessionInfo.releaseSession();
            updateMETrack(reportId, reportJob);
            removeRunningReport();
        }
    }

    @Override
    public void completeReport() {
        // Runs the parent's completion first, then merges the selected window into this
        // generation's stored DETAILS JSON.
        super.completeReport();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("O365ReportGenerationDetails"));
            Criteria criteria = new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_GENERATION_ID"), generationId, 0);
            query.addSelectColumn(Column.getColumn("O365ReportGenerationDetails", "*"));
            query.setCriteria(criteria);
            DataObject dataObject = CommonUtil.getPersistenceLite().get(query);
            if (!dataObject.isEmpty()) {
                Row genRow = dataObject.getRow("O365ReportGenerationDetails");
                String details = (String) genRow.get("DETAILS");
                JSONObject updatedDetails = new JSONObject();
                // Null DETAILS, or DETAILS that fails to parse, leaves the empty object, so the
                // existing details are replaced and not merged.
                if (details != null) {
                    try {
                        updatedDetails = new JSONObject(details);
                    } catch (JSONException je) {
                        // DETAILS is not valid JSON; start over with an empty object
                        reportLogger.log(Level.FINEST, "RoomUsageListener:: JSONException in completeReport:", je);
                    }
                }

                JSONObject generationDetails = new JSONObject();
                generationDetails.put("startTime", selectedStartDate.getTime());
                Long currentTime = System.currentTimeMillis();
                // Clamps the end to the current time, so a window ending tomorrow records now as
                // its end. The start is stored unchanged.
                generationDetails.put("endTime", (selectedEndDate.getTime() > currentTime) ? currentTime : selectedEndDate.getTime());
                // Stored as a JSON string nested inside the DETAILS JSON, not as a nested object.
                updatedDetails.put("GENERATION_DATE_TIME_DETAILS", generationDetails.toString());
                genRow.set("DETAILS", updatedDetails.toString());
                dataObject.updateRow(genRow);

                CommonUtil.getPersistenceLite().update(dataObject);
            }
        } catch (Exception e) {
            // Failures are only logged, so a report whose details cannot be updated still
            // completes.
            reportLogger.log(Level.INFO, "RoomUsageListener:: Error while fetching report generation details for generationId: " + generationId, e);
        }
    }

    /**
     * Turns one room's accumulated stats into a report row. Nothing is sent when the email has no
     * row in mailboxDataObject.
     */
    private void updateCollectedData(RoomMailboxStatistics stats, String email, DataObject mailboxDataObject) throws Exception {
        JSONObject data = new JSONObject();

        Row mailboxRow = mailboxDataObject.getRow("O365Mailboxes", new Criteria(Column.getColumn("O365Mailboxes", "MAILBOX_EMAIL"), email, 0, false));

        if (mailboxRow != null) {
            if (reportId.equals(ReportHandler.getReportId("ROOM_BOOKING_USAGE"))) {
                data.put("UserPrincipalName", mailboxRow.get("MAILBOX_UPN"));
                data.put("ObjectId", mailboxRow.get("OBJECT_ID"));
                data.put("PrimarySmtpAddress", mailboxRow.get("MAILBOX_EMAIL"));
                data.put("DisplayName", mailboxRow.get("MAILBOX_DISPLAY_NAME"));
                data.put("TotalDuration", totalDuration);
                data.put("totalAttendees", stats.getTotalAttendees());
                data.put("Duration", stats.getUsedDuration());
                // Integer arithmetic: 5,400,000 ms used of 86,400,000 gives 540,000,000,000 /
                // 86,400,000 = 625, truncating any fraction, unlike the double result in the
                // grouped path.
                data.put("DurationPerCent", (stats.getUsedDuration() * 10000L) / totalDuration);
                data.put("avgDuration", stats.getAverageDuration());
                data.put("avgAttendees", stats.getAverageAttendees());
            } else {
                data.put("Guid", mailboxRow.get("GUID"));
            }

            // ExchangeGuid and Count are sent for both report types. Only the fields above depend
            // on the report id.
            data.put("ExchangeGuid", mailboxRow.get("OBJECT_ID"));
            data.put("Count", stats.getBookingCount());
            updateData(data);
        }
    }


    /**
     * Limits events to the account's room mailboxes that are not deleted or cancelled and that
     * overlap the window by their end time or their start time.
     */
    private static Criteria getCommonCriteria(Date startDate, Date endDate, Long accountID) {
        Criteria commonCriteria = new Criteria(Column.getColumn("o365calendarevents", "RECIPIENT_TYPE_DETAILS"), "roommailbox", 0);
        commonCriteria = commonCriteria.and(new Criteria(Column.getColumn("o365calendarevents", "O365_ACCOUNT_ID"), accountID, 0));
        commonCriteria = commonCriteria.and(new Criteria(Column.getColumn("o365calendarevents", "IS_USER_DELETED"), false, 0));
        commonCriteria = commonCriteria.and(new Criteria(Column.getColumn("o365calendarevents", "IS_CANCELLED"), false, 0));

        // END_TIME or START_TIME is compared against the pair of window dates, and the two tests
        // are OR-ed so that an event matches on either edge.
        Criteria timeCriteria = new Criteria(Column.getColumn("o365calendarevents", "END_TIME"), new Date[]{startDate, endDate}, 14);
        timeCriteria = (timeCriteria).or(new Criteria(Column.getColumn("o365calendarevents", "START_TIME"), new Date[]{startDate, endDate}, 14));

        // The time test is combined with the common filters through DBUtil.andCriteria.
        return DBUtil.andCriteria(commonCriteria, timeCriteria);
    }

    /**
     * This method is triggered for booking count.
     *
     * @param mailboxDO          - mailbox details.
     * @param collectedMailIDs - collected mailbox.
     * @throws Exception - on persistence or JSON failure
     */
    private void updateBookingCount(DataObject mailboxDO, List<String> collectedMailIDs) throws Exception {
        // One JSONObject is reused for every mailbox. Each pass overwrites the same three keys
        // before updateData.
        JSONObject data = new JSONObject();
        Long initialValue = 0L;

        // Selects room mailbox rows by comparing MAILBOX_EMAIL with the collected addresses, using
        // the comparison code given. Every selected row gets a zero count.
        Iterator<Row> itr = mailboxDO.getRows("O365Mailboxes", new Criteria(Column.getColumn("O365Mailboxes", "MAILBOX_EMAIL"), collectedMailIDs.toArray(), 9, false));
        while (itr.hasNext()) {
            Row mailboxRow = itr.next();

            if (mailboxRow != null) {

                data.put("Count", initialValue);
                data.put("ExchangeGuid", mailboxRow.get("OBJECT_ID"));
                data.put("Guid", mailboxRow.get("GUID"));
                updateData(data);
            }
        }
    }

    /**
     * This method is triggered for usage report.
     *
     * @param totalDuration - total duration.
     * @param mailboxDO          - mailbox details.
     * @param collectedMailIDs - collected mailbox.
     * @throws Exception - on persistence or JSON failure
     */

    private void updateRoomUsageTable(DataObject mailboxDO, long totalDuration, List<String> collectedMailIDs) throws Exception {
        // Reused across mailboxes. Every key is overwritten on each pass, so no value carries over
        // from one room to the next.
        JSONObject data = new JSONObject();
        Long initialValue = 0L;

        // Row selection against the collected addresses works the same way as in
        // updateBookingCount.
        Iterator<Row> itr = mailboxDO.getRows("O365Mailboxes", new Criteria(Column.getColumn("O365Mailboxes", "MAILBOX_EMAIL"), collectedMailIDs.toArray(), 9, false));
        while (itr.hasNext()) {
            Row mailboxRow = itr.next();

            if (mailboxRow != null) {
                data.put("UserPrincipalName", mailboxRow.get("MAILBOX_UPN"));
                data.put("ObjectId", mailboxRow.get("OBJECT_ID"));
                data.put("ExchangeGuid", mailboxRow.get("OBJECT_ID"));
                data.put("PrimarySmtpAddress", mailboxRow.get("MAILBOX_EMAIL"));
                data.put("DisplayName", mailboxRow.get("MAILBOX_DISPLAY_NAME"));
                data.put("Count", initialValue);
                // TotalDuration keeps the real window length, and every usage figure is zero.
                data.put("TotalDuration", totalDuration);
                data.put("totalAttendees", initialValue);
                data.put("Duration", initialValue);
                data.put("DurationPerCent", initialValue);
                data.put("avgDuration", initialValue);
                data.put("avgAttendees", initialValue);

                updateData(data);
            }
        }
    }

    /**
     * Formats and parses with the same pattern in UTC, so the returned Date stands for the instant
     * given in millis.
     */
    private Date getFormattedDate(Long millis) throws ParseException {
        // default formatter will consider the millis according to local time zone
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSS");
        sdf.setTimeZone(new SimpleTimeZone(0,"UTC"));
        // With SimpleDateFormat, the seven S letters write the milliseconds zero-padded, and
        // parsing reads them back as milliseconds.
        return sdf.parse(sdf.format(new Date(millis)));
    }

    /**
     * Fetches the account's room mailboxes with the identifiers each report row needs. Lookups
     * match on MAILBOX_EMAIL.
     */
    private DataObject getRoomMailboxDetails() throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365Mailboxes"));
        selectQuery.addSelectColumn(Column.getColumn("O365Mailboxes", "MAILBOX_EMAIL"));
        selectQuery.addSelectColumn(Column.getColumn("O365Mailboxes", "MAILBOX_DISPLAY_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("O365Mailboxes", "OBJECT_ID"));
        selectQuery.addSelectColumn(Column.getColumn("O365Mailboxes", "GUID"));
        selectQuery.addSelectColumn(Column.getColumn("O365Mailboxes", "MAILBOX_UPN"));
        Criteria criteria = new Criteria(Column.getColumn("O365Mailboxes", "O365_ACCOUNT_ID"), accountId, 0);
        // Compares against "RoomMailbox", while getCommonCriteria compares events against
        // "roommailbox".
        criteria = criteria.and(new Criteria(Column.getColumn("O365Mailboxes", "RECIPIENT_TYPE_DETAILS"), "RoomMailbox", 0));
        selectQuery.setCriteria(criteria);
        return CommonUtil.getPersistenceLite().get(selectQuery);
    }

    /**
     * Counts only the part of an event inside the window. With a 09:00–17:00 window, an event from
     * 08:00 to 10:00 adds one hour.
     */
    private void updateRoomMailboxUsageStats(RoomMailboxStatistics stats, Date eventStartTime, Date eventEndTime, Long attendeesCount) {
        Long startDuration = Math.max(selectedStartDate.getTime(), eventStartTime.getTime());
        Long endDuration = Math.min(selectedEndDate.getTime(), eventEndTime.getTime());

        // The booking is counted whatever its clipped length, so averages divide by every event
        // read for the room.
        stats.incrementBookingCount();
        stats.addUsedDuration(endDuration - startDuration);
        stats.addTotalAttendees(attendeesCount);
    }

    /**
     * Running totals for one room. Inner, not static, so it is tied to the listener instance that
     * created it.
     */
    private class RoomMailboxStatistics {
        String emailAddress;
        Long bookingCount;
        Long usedDuration;
        Long totalAttendees;

        RoomMailboxStatistics(String emailAddress) {
            this.emailAddress = emailAddress;
            this.bookingCount = 0L;
            this.usedDuration = 0L;
            this.totalAttendees = 0L;
        }

        void incrementBookingCount() {
            this.bookingCount++;
        }

        void addUsedDuration(Long duration) {
            this.usedDuration += duration;
        }

        void addTotalAttendees(Long attendees) {
            this.totalAttendees += attendees;
        }

        Long getBookingCount() {
            return this.bookingCount;
        }

        Long getUsedDuration() {
            return this.usedDuration;
        }

        Long getTotalAttendees() {
            return this.totalAttendees;
        }

        /**
         * Returns 0 when there are no bookings, avoiding a zero divisor. For example, 5,400,000 ms
         * over 3 bookings gives 1,800,000.0.
         */
        Double getAverageDuration() {
            if (getBookingCount() == 0) {
                return (double) 0;
            }
            return getUsedDuration() / (double) getBookingCount();
        }

        /**
         * Uses the same zero guard. 12 attendees over 3 bookings gives 4.0.
         */
        Double getAverageAttendees() {
            if (getBookingCount() == 0) {
                return (double) 0;
            }
            return getTotalAttendees() / (double) getBookingCount();
        }
    }
}
