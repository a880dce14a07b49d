/*
 * Reads a report query's rows page by page, turns each row into a timestamped event, and reports
 * runs in which at least a set number of events fall within a set time span. Rows flow through
 * processQuery into process, which keeps a shared running list of events. That list is closed into
 * completeBatch whenever the gap to the previous event exceeds the duration or, with grouping on,
 * the group-by values change. completeBatch slides windows of thresholdCount events, merges
 * qualifying windows into index ranges and passes each range to notifyValidEvents, which calls the
 * notifier given to processQuery. The date and unique columns, and grouping if wanted, must be set
 * before processQuery.
 */
package com.calvodex.o365.server.alert.threshold;

import com.calvodex.o365.server.common.CommonConstants;
import com.calvodex.o365.server.db.DBColumn;
import com.calvodex.o365.server.query.QueryResult;
import com.calvodex.o365.server.query.ReportQuery;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.logging.Level;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlertThresholdHandler {

    /**
     * Minimum number of events a run must hold before completeBatch examines it, and also the size
     * of the window it slides.
     */
    private int thresholdCount;
    /**
     * Held in milliseconds: the constructor converts minutes, so 5 becomes 300000, and
     * notifyValidEvents divides it back to minutes.
     */
    private Long thresholdDuration;

    //GroupBy
    private ArrayList<DBColumn> groupByColumns;
    /**
     * Display keys of the group-by columns in the same order as groupByColumns, sent with each
     * batch as GROUP_BY_COLUMNS.
     */
    private JSONArray groupByColumnKeys;
    private boolean groupByEnabled = false;

    //Column names
    private DBColumn dateColumn;
    private DBColumn uniqueColumn;

    /**
     * Events of the run currently being built. Every place that closes a run swaps in a fresh list
     * before passing the old one to completeBatch, so a batch is evaluated on a list that is no
     * longer appended to.
     */
    private volatile ArrayList<Event> events = new ArrayList<>();
    /**
     * Group-by values of the previous row keyed by column alias. It is null until
     * setGroupByColumns and then empty until the first row, which is how process skips the
     * comparison for that first row.
     */
    private Hashtable<String, Object> previousEventValues = null;
    private ThresholdNotifier notifier;

    /**
     * @param count    Total number of events that needs to be triggered within a specific duration to consider them valid event for notify
     * @param duration Event duration in minutes in which this needs to be validated
     */
    public AlertThresholdHandler(int count, long duration) {
        this.thresholdCount = count;
        // Minutes to milliseconds; the long literal keeps the product in long arithmetic.
        this.thresholdDuration = duration * 60 * 1000L;
    }

    /**
     * Turns grouping on and resets the previous-row values; the raw list must hold DBColumn
     * elements, since the loop treats each one as a DBColumn.
     */
    public void setGroupByColumns(ArrayList groupByColumns) {
        this.groupByColumns = groupByColumns;
        this.groupByEnabled = true;
        this.previousEventValues = new Hashtable<>();
        this.groupByColumnKeys = new JSONArray();
        for (DBColumn column : this.groupByColumns) {
            this.groupByColumnKeys.put(column.getDisplayKey());
        }
    }

    public void setDateColumn(DBColumn dateColumn) {
        this.dateColumn = dateColumn;
    }

    public void setUniqueColumn(DBColumn uniqueColumn) {
        this.uniqueColumn = uniqueColumn;
    }

    /**
     * Public method to process the threshold handling for the given {@link ReportQuery}
     *
     * @param query    The report query for which the threshold needs to be validated
     * @param notifier Callback interface to be notified once the events are successfully identified as threshold breach
     */
    public void processQuery(ReportQuery query, ThresholdNotifier notifier) {
        // Kept in a field because notifyValidEvents is reached through process and completeBatch,
        // which do not carry it; a later call replaces it.
        this.notifier = notifier;
        try {
            int totalCount = query.getResultSize();
            int recPerPage = 1000;
            int pageNav = 1;
            int startCount = 1;
            // Page count rounds up: 2500 rows give 3 pages, 2000 give 2, 999 give 1, and 0 gives
            // 0, so the loop never runs.
            int maxPageNav = (((totalCount / recPerPage) == 0) && (totalCount != 0)) ? 1 : ((totalCount % recPerPage) == 0) ? (totalCount / recPerPage) : (totalCount / recPerPage) + 1;
            while (pageNav <= maxPageNav) {
                if ((pageNav == -1) || (pageNav > maxPageNav)) {
                    if ((totalCount % recPerPage) == 0) {
                        pageNav = maxPageNav;
                    } else {
                        pageNav = maxPageNav + 1;
                    }
                }
                // First row of the page, counted from 1: page 1 starts at 1 and page 2 at 1001.
                startCount = (totalCount != 0) ? ((1 + (recPerPage * pageNav)) - recPerPage) : 0;
                startCount = (startCount < 0) ? 0 : startCount;
                query.setRange(startCount, recPerPage);
                // Advanced before execute, so a failing page still moves the loop on to the next
                // one.
                pageNav++;
                QueryResult result = null;
                // An exception from execute or from any row aborts only the rest of that page. It
                // is logged, the loop continues with the next page, and finally closes the
                // result's connection.
                try {
                    result = query.execute();
                    while (result.next()) {
                        process(result);
                    }
                } catch (NullPointerException ne) {
                    CommonConstants.logger.log(Level.SEVERE, "NullPointerException", ne);
                } catch (Exception e) {
                    CommonConstants.logger.log(Level.SEVERE, e.getMessage(), e);
                } finally {
                    if (result != null) {
                        result.closeConnection();
                    }
                }
            }
            // reset events since the batching done here
            ArrayList<Event> e = events;
            // After the last page the open run is flushed, because process only closes a run when
            // a later row breaks it.
            events = new ArrayList<>();
            completeBatch(e);
        } catch (NullPointerException ne) {
            CommonConstants.logger.log(Level.SEVERE, "NullPointerException", ne);
        } catch (Exception e) {
            CommonConstants.logger.log(Level.SEVERE, e.getMessage(), e);
        }

    }

    private void process(QueryResult result) throws Exception {
        // The unique id is read as a string, and the creation time comes from the date column as a
        // java.sql.Timestamp in epoch milliseconds.
        Event newEvent = new Event(result.getAsString(uniqueColumn.getColumnAlias()), ((Timestamp) result.getAsDate(dateColumn.getColumnAlias())).getTime());
        if (this.groupByEnabled) {
            // These values feed only the FINE log line; the grouping logic below reads them again.
            JSONArray groupByValues = new JSONArray();
            for (DBColumn column : this.groupByColumns) {
                groupByValues.put(result.getValue(column.getColumnAlias()));
            }
            CommonConstants.logger.log(Level.FINE, new Date(newEvent.getCreationTime()) + " - " + newEvent.getUniqueId() + " - " + groupByValues.toString());
        } else {
            CommonConstants.logger.log(Level.FINE, new Date(newEvent.getCreationTime()) + " - " + newEvent.getUniqueId());
        }
        if (this.groupByEnabled) {
            Hashtable<String, Object> currentEventValues = new Hashtable<>();
            for (DBColumn column : this.groupByColumns) {
                Object value = result.getValue(column.getColumnAlias());
                // Null becomes an empty string because Hashtable rejects null values, so null and
                // empty in a column count as the same group.
                currentEventValues.put(column.getColumnAlias(), (value != null) ? value : "");
            }
            // check if complete batching for the previous event values
            if (previousEventValues.size() != 0) {
                boolean isSameGroup = true;
                for (String columnAlias : previousEventValues.keySet()) {
                    if (!previousEventValues.get(columnAlias).equals(currentEventValues.get(columnAlias))) {
                        isSameGroup = false;
                        break;
                    }
                }
                if (!isSameGroup) {
                    ArrayList<Event> e = events;
                    events = new ArrayList<>();
                    completeBatch(e);
                }
            }
            previousEventValues = currentEventValues;
        }

        if (events.size() == 0) {
            events.add(newEvent);
        } else {
            // check if this event can be part of the current set of events received
            boolean canIncludeNewEvent = Math.abs(newEvent.getCreationTime() - events.get(events.size() - 1).getCreationTime()) <= thresholdDuration;
            if (canIncludeNewEvent) {
                events.add(newEvent);
            } else {
                // The old list is swapped out and the new event put into the fresh list before
                // completeBatch, so the new event begins the next run.
                ArrayList<Event> e = events;
                events = new ArrayList<>();
                events.add(newEvent);
                completeBatch(e);
            }
        }
    }

    /**
     * Scans the run in windows of thresholdCount consecutive events starting at currentEventIndex.
     * A window is valid when it is full and its first and last events are at most
     * thresholdDuration apart. Valid windows open or extend the current batch and jump ahead by
     * thresholdCount; invalid ones may still extend or close an open batch, then step ahead by
     * one. Batches are inclusive index pairs. With count 3, duration 5 minutes and events at 0 to
     * 5 minutes, window 0–2 opens (0,2), window 3–5 extends it to (0,5), and one notification
     * covers all six events.
     */
    private void completeBatch(ArrayList<Event> events) throws Exception {
        // if the number of events received itself less than the threshold count, no need to batch and notify
        if (events.size() < thresholdCount) {
            return;
        }

        // final pairs to be used to notify
        ArrayList<Pair<Integer, Integer>> pairs = new ArrayList<>();

        // current batch
        Pair<Integer, Integer> batch = null;

        // denotes the current event index
        int currentEventIndex = 0;
        // Iteration counter used only in the FINE log line.
        int count = 0;
        while (currentEventIndex < events.size()) {
            CommonConstants.logger.log(Level.FINE, "CurrentIndex : " + currentEventIndex + " Iterations : " + count++);
            int minEventIndex = currentEventIndex;
            int maxEventIndex = currentEventIndex + thresholdCount - 1;
            // Clamped at the end of the list, so a final window shorter than thresholdCount fails
            // the size test in isValidBatch.
            maxEventIndex = Math.min(maxEventIndex, events.size() - 1);

            Event minEvent = events.get(currentEventIndex);
            Event maxEvent = events.get(maxEventIndex);

            boolean isValidBatch = (((maxEventIndex - minEventIndex) == (thresholdCount - 1)) && Math.abs(maxEvent.getCreationTime() - minEvent.getCreationTime()) <= thresholdDuration);
            if (isValidBatch) {
                //check if can be continuously batched
                if (batch != null) {
                    boolean canIncludeInBatch = false;
                    // A valid window following an open batch joins it if some thresholdCount-event
                    // window ending from about the middle of the new window up to its end, or the
                    // matching window further left, spans at most the duration. In the example
                    // above j runs from 3 to 4, and at j 3 events 1 and 3 are 2 minutes apart, so
                    // the batch grows to (0,5).
                    for (int j = ((minEventIndex - 1) + (thresholdCount / 2)); j < maxEventIndex; j++) {
                        int leftIndex = Math.min((j - (thresholdCount / 2)), minEventIndex);
                        if (Math.abs(events.get(j).getCreationTime() - events.get(j - thresholdCount + 1).getCreationTime()) <= thresholdDuration ||
                                Math.abs(events.get(leftIndex).getCreationTime() - events.get(leftIndex - thresholdCount + 1).getCreationTime()) <= thresholdDuration) {
                            canIncludeInBatch = true;
                            break;
                        }
                    }

                    if (canIncludeInBatch) {
                        batch = Pair.of(batch.getLeft(), maxEventIndex);
                    } else {
                        // Otherwise the open batch is stored and the new window starts a separate
                        // batch.
                        pairs.add(batch);
                        batch = Pair.of(minEventIndex, maxEventIndex);
                    }
                } else { // initialize the batch
                    batch = Pair.of(minEventIndex, maxEventIndex);
                }
                // A valid window's events are consumed whole, so the next window starts right
                // after it.
                currentEventIndex += thresholdCount;
                continue;
            } else if (batch != null) {
                // check if can be continuously batched
                boolean canIncludeInBatch = (currentEventIndex >= thresholdCount) && ((batch.getLeft() <= currentEventIndex - thresholdCount) && (currentEventIndex - thresholdCount <= batch.getRight())) && (Math.abs(minEvent.getCreationTime() - events.get(currentEventIndex - thresholdCount).getCreationTime()) <= thresholdDuration);
                if (canIncludeInBatch) {
                    batch = Pair.of(batch.getLeft(), currentEventIndex);
                    // if far enough past the batch end based on the threshold count, end the current batch
                } else if ((currentEventIndex - batch.getRight()) >= thresholdCount) {
                    pairs.add(batch);
                    batch = null;
                }
            }
            currentEventIndex++;
        }
        // if batch is still not null at the end, add it to the final list
        if ((batch != null) && !pairs.contains(batch)) {
            pairs.add(batch);
        }
        // notify using the pairs
        notifyValidEvents(pairs, events);

    }

    /**
     * Makes one notifyBatch call per pair, passing the unique ids of events from left to right
     * inclusive together with the batch properties.
     */
    private void notifyValidEvents(ArrayList<Pair<Integer, Integer>> pairs, ArrayList<Event> events) throws JSONException {
        for (Pair<Integer, Integer> pair : pairs) {
            // Sized for the inclusive range, so pair (2,6) yields 5 ids.
            Object[] uniqueIds = new Object[pair.getRight() - pair.getLeft() + 1];
            int index = 0;
            for (int i = pair.getLeft(); i <= pair.getRight(); i++) {
                uniqueIds[index] = events.get(i).getUniqueId();
                index++;
            }
            JSONObject properties = new JSONObject();
            properties.put("BATCH_COUNT", uniqueIds.length);
            properties.put("THRESHOLD_COUNT", thresholdCount);
            // Converted back to minutes, so 300000 is reported as 5.
            properties.put("THRESHOLD_DURATION", thresholdDuration / 60 / 1000);
            // Epoch-millisecond times of the first and last events in the range.
            properties.put("MIN_EVENT_TIME", events.get(pair.getLeft()).getCreationTime());
            properties.put("MAX_EVENT_TIME", events.get(pair.getRight()).getCreationTime());
            if (this.groupByEnabled) {
                properties.put("GROUP_BY_COLUMNS", this.groupByColumnKeys);
            }
            notifier.notifyBatch(uniqueIds, properties);
        }
    }
}
