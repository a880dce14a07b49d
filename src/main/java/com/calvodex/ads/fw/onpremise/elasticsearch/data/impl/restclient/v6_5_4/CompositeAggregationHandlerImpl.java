/*
 * Builds Elasticsearch composite and date-histogram aggregations behind the
 * CompositeAggregationHandler interface. The two source-builder methods produce terms and
 * date-histogram value sources, and callers pass a List of them to getCompositeAggregationBuilder,
 * which is why the sources travel as Object. The date-histogram methods convert an interval name
 * and period into a DateHistogramInterval and use the time zone's raw offset to shift the extended
 * bounds and bucket offset.
 */
package com.calvodex.ads.fw.onpremise.elasticsearch.data.impl.restclient.v6_5_4;

import com.calvodex.ads.fw.onpremise.elasticsearch.data.CompositeAggregationHandler;

import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.composite.CompositeAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.composite.CompositeValuesSourceBuilder;
import org.elasticsearch.search.aggregations.bucket.composite.DateHistogramValuesSourceBuilder;
import org.elasticsearch.search.aggregations.bucket.composite.TermsValuesSourceBuilder;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramInterval;
import org.elasticsearch.search.aggregations.bucket.histogram.ExtendedBounds;
import org.elasticsearch.search.sort.SortOrder;
import org.joda.time.DateTimeZone;

public class CompositeAggregationHandlerImpl implements CompositeAggregationHandler
{

    @Override
    public Object getTermsValuesSourceBuilder(String field, SortOrder sortOrder)
    {
        // The field name is also used as the source's name, which becomes its key in composite
        // bucket keys.
        TermsValuesSourceBuilder sourceBuilder = new TermsValuesSourceBuilder(field);
        sourceBuilder.field(field);
        if (sortOrder != null)
        {
            sourceBuilder.order(sortOrder);
        }
        return sourceBuilder;
    }

    @Override
    public Object getDateHistogramValuesSourceBuilder(String field, SortOrder sortOrder, DateHistogramInterval interval, TimeZone timeZone)
    {
        DateHistogramValuesSourceBuilder sourceBuilder = new DateHistogramValuesSourceBuilder(field);
        sourceBuilder.field(field);
        sourceBuilder.order(sortOrder);
        sourceBuilder.dateHistogramInterval(interval);

        if (timeZone != null)
        {
            // The java.util TimeZone is converted to the Joda DateTimeZone that this builder
            // takes.
            sourceBuilder.timeZone(DateTimeZone.forTimeZone(timeZone));
        }

        return sourceBuilder;
    }

    @Override
    public Object getCompositeAggregationBuilder(String name, Object sourcesList, int size, Map<String, Object> aggregationAfter)
    {
        // Unchecked cast: sourcesList must be a List of CompositeValuesSourceBuilder, such as
        // objects returned by the two methods above.
        List<CompositeValuesSourceBuilder<?>> sources = (List<CompositeValuesSourceBuilder<?>>) sourcesList;
        CompositeAggregationBuilder aggregationBuilder = new CompositeAggregationBuilder(name, sources);
        // A size of 0 becomes a default page of 25 buckets; any other value, including a negative
        // one, is passed through.
        aggregationBuilder.size(size != 0 ? size : 25);
        if (aggregationAfter != null)
        {
            // aggregationAfter is the after-key from a previous page; leaving it null requests the
            // first page.
            aggregationBuilder.aggregateAfter(aggregationAfter);
        }
        return aggregationBuilder;
    }


    @Override
    public DateHistogramAggregationBuilder getDateHistogramAggregationBuilder(String name, String field, String interval, Integer intervalPeriod, boolean keyed, Long extendedBoundsMin, Long extendedBoundsMax, String customOffset)
    {
        // Uses the JVM default time zone from Calendar.getInstance().
        return getDateHistogramAggregationBuilder(name, field, interval, intervalPeriod, keyed, extendedBoundsMin, extendedBoundsMax, customOffset, Calendar.getInstance().getTimeZone());
    }

    public DateHistogramAggregationBuilder getDateHistogramAggregationBuilder(String name, String field, String interval, Integer intervalPeriod, boolean keyed, Long extendedBoundsMin, Long extendedBoundsMax, String customOffset, TimeZone timeZone)
    {
        DateHistogramAggregationBuilder aggregation = AggregationBuilders.dateHistogram(name)
                .field(field);

        aggregation.dateHistogramInterval(getDateHistogramInterval(interval, intervalPeriod));
        aggregation.keyed(keyed);

        // getRawOffset ignores daylight saving. For a zone at UTC+5:30 it is 19800000 ms, so both
        // extended bounds move forward by 19800000 and the default offset string is "-19800000ms".
        long timeZoneOffset = timeZone.getRawOffset();
        // Extended bounds are set only when both ends are given; a single end is ignored.
        if (extendedBoundsMin != null && extendedBoundsMax != null)
        {
            aggregation.extendedBounds(new ExtendedBounds(extendedBoundsMin + timeZoneOffset, extendedBoundsMax + timeZoneOffset));
        }

        // A caller-supplied offset replaces the time-zone-derived offset completely.
        if (customOffset != null)
        {
            aggregation.offset(customOffset);
        }
        else
        {
            aggregation.offset("-" + timeZoneOffset + "ms");
        }

        return aggregation;
    }

    /**
     * Matching ignores case. year and month ignore intervalperiod, while day, hour, minute and
     * second use it when it is non-null (for example day with 2 gives days(2)). An unrecognised
     * name returns null, and a null interval throws NullPointerException.
     */
    private DateHistogramInterval getDateHistogramInterval(String interval, Integer intervalperiod)
    {
        DateHistogramInterval dateHistogramInterval = null;
        if (interval.equalsIgnoreCase("year"))
        {
            dateHistogramInterval = DateHistogramInterval.YEAR;
        }
        else if (interval.equalsIgnoreCase("month"))
        {
            dateHistogramInterval = DateHistogramInterval.MONTH;
        }
        else if (interval.equalsIgnoreCase("day"))
        {
            dateHistogramInterval = intervalperiod == null ? DateHistogramInterval.DAY : DateHistogramInterval.days(intervalperiod);
        }
        else if (interval.equalsIgnoreCase("hour"))
        {
            dateHistogramInterval = intervalperiod == null ? DateHistogramInterval.HOUR : DateHistogramInterval.hours(intervalperiod);
        }
        else if (interval.equalsIgnoreCase("minute"))
        {
            dateHistogramInterval = intervalperiod == null ? DateHistogramInterval.MINUTE : DateHistogramInterval.minutes(intervalperiod);
        }
        else if (interval.equalsIgnoreCase("second"))
        {
            dateHistogramInterval = intervalperiod == null ? DateHistogramInterval.SECOND : DateHistogramInterval.seconds(intervalperiod);
        }

        return dateHistogramInterval;
    }
}
