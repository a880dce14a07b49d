/*
 * Keeps only search hits whose epoch-seconds timestamp falls inside, or outside, chosen business
 * hours and weekdays, and passes them on to a Lucene top-docs collector. The constructor picks
 * that collector and folds the weekdays into one bitmask. For each segment, getLeafCollector reads
 * the timestamp doc values and returns a leaf collector that forwards the scorer and only the
 * matching documents. After the search, collector() gives the ranked, filtered hits.
 */
package com.calvodex.adap.dataengine.xnode.datarepository.search;

import java.io.IOException;
import java.util.List;

import org.apache.lucene.index.DocValues;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.SortedNumericDocValues;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.FieldDoc;
import org.apache.lucene.search.LeafCollector;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.TopDocsCollector;
import org.apache.lucene.search.TopFieldCollector;
import org.apache.lucene.search.TopScoreDocCollector;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class TimeFilteredCollector implements Collector {

    private String filterField;
    private int startHour;
    private int endHour;
    private byte dayOfWeekByte;
    private int businessHourType; // 1 = in-hour and 2 = out-hour
    private String timeZone;
    private TopDocsCollector collector;
    /**
     * Indexed by Joda day of week, 1 for Monday to 7 for Sunday, giving bits 1 to 64. Index 0 adds
     * nothing, and any index past 7 throws ArrayIndexOutOfBoundsException.
     */
    final byte[] dayPositionBits = new byte[]{0, 1, 2, 4, 8, 16, 32, 64};


    public TimeFilteredCollector(String filterField, int startHour, int endHour, List<Integer> dayOfWeekList, int businessHourType, String timeZone,
                                 Sort sort, int numHits, ScoreDoc after) {
        this.filterField = filterField;
        this.startHour = startHour;
        this.endHour = endHour;
        this.timeZone = timeZone;
        this.businessHourType = businessHourType;
        // With no sort, hits are ranked by score. With a sort, after must be a FieldDoc or null
        // for the cast, and the flags fill sort values and count total hits without tracking
        // document or maximum scores.
        if (sort == null)
            this.collector = TopScoreDocCollector.create(numHits, after);
        else
            this.collector = TopFieldCollector.create(sort, numHits, (FieldDoc) after, true, false, false, true);
        this.dayOfWeekByte = 0;
        // Days 1, 3 and 5 give 1 | 4 | 16 = 21, and repeating a day changes nothing.
        for (int i = 0; i < dayOfWeekList.size(); i++)
            this.dayOfWeekByte |= dayPositionBits[dayOfWeekList.get(i)];
    }

    @Override
    public LeafCollector getLeafCollector(LeafReaderContext leafReaderContext) throws IOException {
        // A segment without the field yields empty values, so none of its documents are collected.
        final SortedNumericDocValues values = DocValues.getSortedNumeric(leafReaderContext.reader(), this.filterField);
        final LeafCollector topLevelLeafCollector = this.collector.getLeafCollector(leafReaderContext);
        return new LeafCollector() {
            @Override
            public void setScorer(Scorer scorer)
                    throws IOException {
                topLevelLeafCollector.setScorer(scorer);
            }

            @Override
            public void collect(int doc)
                    throws IOException {
                if (values.advanceExact(doc) == true) {
                    long value = values.nextValue();
                    // Documents without a timestamp were skipped just above; the value is scaled
                    // from seconds to milliseconds and read in the configured zone.
                    DateTime DT = new DateTime((value) * 1000, DateTimeZone.forID(timeZone));
                    int evtHour = DT.getHourOfDay(); // 0 to 23
                    int evtDay = DT.getDayOfWeek();  // 1 to 7

                    // Matches only when the event occurs within specified hours(StartHour-EndHour) for specified days during In-Hour Business Hours Report Generation
                    // Matches only when the event occurs except for the specified hours(StartHour-EndHour) or except for the specified days during Out-Hour Business Hours Report Generation
                    if ((businessHourType == 1 && startHour <= evtHour && evtHour < endHour && (dayOfWeekByte & dayPositionBits[evtDay]) == dayPositionBits[evtDay]) ||
                            (businessHourType == 2 && ((evtHour < startHour || evtHour >= endHour) || (dayOfWeekByte & dayPositionBits[evtDay]) != dayPositionBits[evtDay]))) {
                        // With hours 9 to 17 and mask 21, Wednesday 16:30 passes only type 1,
                        // while Wednesday 17:00 and Tuesday 10:00 pass only type 2; any other type
                        // collects nothing.
                        topLevelLeafCollector.collect(doc);
                    }
                }
            }
        };
    }

    /**
     * Follows the wrapped collector, which may rank or record hits by score.
     */
    public boolean needsScores() {
        return this.collector.needsScores();
    }

    /**
     * Read this after the search; its top docs and hit counts cover only documents that passed the
     * filter.
     */
    public TopDocsCollector collector() {
        return this.collector;
    }
}
