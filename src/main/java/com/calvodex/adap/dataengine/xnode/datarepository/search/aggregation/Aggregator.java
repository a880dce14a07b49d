/*
 * Base for aggregations that run as Lucene collectors during a search and later build their
 * result. The constructor copies the search id, sort order, offset and size from the context's
 * aggregation settings. When the business-hour mode is 1 or 2, it also copies the time field, hour
 * range and weekday bitmask. Subclasses may call isValidTime for each document and produce their
 * result in buildAggregation, which AggregationPhase calls after the search.
 */
package com.calvodex.adap.dataengine.xnode.datarepository.search.aggregation;

import com.calvodex.adap.dataengine.xnode.datarepository.search.SearchContext;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.index.SortedNumericDocValues;
import org.apache.lucene.search.Collector;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public abstract class Aggregator implements Collector {

    private final long id;
    private final AggregationSortOrder sortOrder;
    private final int offset;
    private final int size;
    private final SearchContext context;
    private final Map<String, Object> metaData;

    protected String filterField;
    protected int startHour;
    protected int endHour;
    protected byte dayOfWeekByte;
    /**
     * Stays null, and the other filter fields keep their defaults, unless the context's business
     * hour is 1 or 2.
     */
    protected Integer businessHourType; // 1 = in-hour and 2 = out-hour
    /**
     * Indexed by Joda day of week, 1 for Monday to 7 for Sunday, giving bits 1 to 64; index 0 adds
     * nothing.
     */
    final protected byte[] dayPositionBits = new byte[]{0, 1, 2, 4, 8, 16, 32, 64};

    public Aggregator(SearchContext searchContext, Map<String, Object> metaData) throws IOException {
        this.id = searchContext.id();
        this.sortOrder = searchContext.aggregations().sortOrder();
        this.offset = searchContext.aggregations().offset();
        this.size = searchContext.aggregations().size();
        this.context = searchContext;
        // A null map is replaced by an empty HashMap so that metaData(key, value) can always put.
        // A given map is kept and changed in place.
        this.metaData = metaData == null ? new HashMap<String, Object>() : metaData;
        if(searchContext.businessHour() != null  && (searchContext.businessHour() == 1 || searchContext.businessHour() == 2)) {
            this.filterField = searchContext.timeField();
            this.businessHourType = searchContext.businessHour();
            this.startHour = searchContext.businessHourFrom();
            this.endHour = searchContext.businessHourTo();
            this.dayOfWeekByte = 0;
            // Days 1, 3 and 5 fold to 1 | 4 | 16 = 21.
            for (int i = 0; i < searchContext.businessDays().size(); i++)
                this.dayOfWeekByte |= dayPositionBits[searchContext.businessDays().get(i)];
        }
    }

    public long id() {
        return id;
    }

    public AggregationSortOrder sortOrder() {
        return sortOrder;
    }

    public int offset() {
        return offset;
    }


    public int size() {
        return size;
    }


    public abstract AggregationResult buildAggregation() throws IOException;

    public SearchContext searchContext() {
        return this.context;
    }

    public Map<String, Object> metaData() {
        return metaData;
    }

    public void metaData(String key, Object value) {
        metaData.put(key, value);
    }

    public AggregationType aggregationType() {
        return this.context.aggregations().aggregationType();
    }

    /**
     * Reads the document's first, smallest timestamp in epoch seconds and converts it in the
     * context's time zone. It then applies the same hour and weekday test as
     * TimeFilteredCollector, and documents without a value fail. The test unboxes
     * businessHourType, so it needs the constructor to have set that field.
     */
    public boolean isValidTime(SortedNumericDocValues filterDocValues, int doc)
            throws IOException{
        if(filterDocValues.advanceExact(doc) == true) {
            long timeValue = filterDocValues.nextValue();
            DateTime DT = new DateTime((timeValue) * 1000, DateTimeZone.forID(searchContext().timeZoneId()));
            int evtHour = DT.getHourOfDay(); // 0 to 23
            int evtDay = DT.getDayOfWeek();  // 1 to 7

            // Matches only when the event occurs within specified hours(StartHour-EndHour) for specified days during In-Hour Business Hours Report Generation
            // Matches only when the event occurs except for the specified hours(StartHour-EndHour) or except for the specified days during Out-Hour Business Hours Report Generation
            if ((businessHourType == 1 && startHour <= evtHour && evtHour < endHour && (dayOfWeekByte & dayPositionBits[evtDay]) == dayPositionBits[evtDay]) ||
                    (businessHourType == 2 && ((evtHour < startHour || evtHour >= endHour) || (dayOfWeekByte & dayPositionBits[evtDay]) != dayPositionBits[evtDay]))) {
                return true;
            }
        }
        return false;
    }
}
