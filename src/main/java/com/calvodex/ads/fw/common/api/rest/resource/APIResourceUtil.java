/*
 * Translates filter operators into bit flags for support masks, and into the numeric codes and
 * Criteria objects of the query layer. It also converts between Instants and formatted date-time
 * strings. getDBCriteria builds the positive condition for one comparison, and getDBNegateCriteria
 * builds its opposite, mostly by negating the positive form and adjusting how rows with a null
 * column are handled. getAPIResourceFilter reflectively creates the filter class named by a
 * resource.
 */
package com.calvodex.ads.fw.common.api.rest.resource;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.ads.fw.common.api.rest.filter.objects.ADSRestFilter;
import com.calvodex.ads.fw.common.api.rest.filter.operators.DefaultADSRestFilterAttributeOperator;
import com.calvodex.ads.fw.common.exception.ADSException;
import com.calvodex.ads.fw.common.util.PersonalizeUtil;

import java.lang.reflect.Constructor;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

public class APIResourceUtil {

    private static final Logger LOGGER = Logger.getLogger(APIResourceUtil.class.getName());

    /**
     * Each operator gets a distinct power of two, so several can be combined in one int mask; any
     * operator not listed throws.
     */
    public static int getOperatorBitValue(DefaultADSRestFilterAttributeOperator operator) {
        return switch (operator) {
            case EQ -> 0x000000_01;
            case NE -> 0x000000_02;
            case CO -> 0x000000_04;
            case SW -> 0x000000_08;
            case EW -> 0x000000_10;
            case PR -> 0x000000_20;
            case GT -> 0x000000_40;
            case GE -> 0x000000_80;
            case LT -> 0x000001_00;
            case LE -> 0x000002_00;
            default -> throw new ADSException("Invalid operator: " + operator);
        };
    }

    /**
     * NE and PR map to the same code 1; any operator not listed throws.
     */
    public static int getOperatorQueryValue(DefaultADSRestFilterAttributeOperator operator) {
        return switch (operator) {
            case EQ -> 0;
            case NE, PR -> 1;
            case CO -> 12;
            case SW -> 10;
            case EW -> 11;
            case GT -> 5;
            case GE -> 4;
            case LT -> 7;
            case LE -> 6;
            default -> throw new ADSException("Invalid operator: " + operator);
        };
    }

    public static Criteria getDBCriteria(DefaultADSRestFilterAttributeOperator operator, Column column, Object value) {
        switch (operator) {

            case EQ -> { return new Criteria(column, value, getOperatorQueryValue(operator)); }

            // With a non-null value, NE ORs in a null comparison using EQ's code 0, so rows with a
            // null column are counted as not equal. With a null value, only the single comparison
            // is built.
            case NE -> {
                if (Objects.isNull(value)) {
                    return new Criteria(column, null, getOperatorQueryValue(operator));
                } else {
                    return new Criteria(column, value, getOperatorQueryValue(operator)).or(new Criteria(column, null, 0));
                }
            }

            case CO, SW, EW -> { return new Criteria(column, value, getOperatorQueryValue(operator), false); }

            case PR -> {
                if (Objects.isNull(value)) {
                    return new Criteria(column, null, 1);
                } else {
                    return new Criteria(column, value, getOperatorQueryValue(operator)).and(new Criteria(column, null, 1));
                }
            }

            case GT, GE -> { return new Criteria(column, value, getOperatorQueryValue(operator), false); }

            // LT and LE also OR in the null comparison with code 0, so rows with a null column are
            // included as well.
            case LT, LE -> { return new Criteria(column, value, getOperatorQueryValue(operator), false).or(new Criteria(column, null, 0)); }
        }

        throw new ADSException("Invalid operator: " + operator);
    }

    public static Criteria getDBNegateCriteria(DefaultADSRestFilterAttributeOperator operator, Column column, Object value) {

        switch (operator) {

            // Negated EQ with a value is the negated comparison ORed with the null comparison,
            // which puts null columns on the not-equal side. A null value is simply negated.
            case EQ -> {
                if (Objects.isNull(value)) {
                    return getDBCriteria(operator, column, null).negate();
                } else {
                    return getDBCriteria(operator, column, value).negate().or(new Criteria(column, null, 0));
                }
            }

            // These operators get plain negation. For NE, LT and LE with a value, this also drops
            // the null rows that the positive form included.
            case NE, PR, LT, LE -> { return getDBCriteria(operator, column, value).negate(); }

            case CO, SW, EW -> { return getDBCriteria(operator, column, value).negate().or(new Criteria(column, null, 0)); }

            // The null comparison is added back after negating, so a null column also matches, for
            // example, NOT (x GT 5).
            case GT, GE -> { return getDBCriteria(operator, column, value).negate().or(new Criteria(column, null, 0)); }
        }

        throw new ADSException("Invalid operator: " + operator);
    }


    public static String getDateTime(Long epochTime) {
        // epochTime is in milliseconds and is unboxed, so it must not be null.
        return getDateTime(Instant.ofEpochMilli(epochTime));
    }

    public static String getDateTime(Instant epochTime) {
        return getISODateTime(epochTime);
    }

    public static String getISODateTime(Instant dateTime) {
        // The zone comes from PersonalizeUtil, and the output carries an ISO offset.
        return getDateTime(dateTime, DateTimeFormatter.ISO_OFFSET_DATE_TIME, PersonalizeUtil.getTimeZone());
    }

    public static String getDateTime(Instant dateTime, DateTimeFormatter formatter, String timeZone) {
        ZoneId zoneId;
        try {
            // An unknown zone ID is logged and replaced by the system default zone, so formatting
            // still goes ahead.
            zoneId = ZoneId.of(timeZone);
        } catch (DateTimeException e) {
            LOGGER.log(Level.INFO, "error parsing time zone: "+timeZone, e);
            zoneId = ZoneId.systemDefault();
        }

        // Truncating to seconds drops the fraction, so an instant 12.750 seconds past the minute
        // prints as 12 seconds.
        ZonedDateTime zonedDateTime = ZonedDateTime.ofInstant(dateTime, zoneId).truncatedTo(ChronoUnit.SECONDS);
        return formatter.format(zonedDateTime);
    }

    public static Instant getInstant(String dateTime) {
        return getISOInstant(dateTime);
    }

    public static Instant getISOInstant(String dateTime) {
        return getInstant(dateTime, DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }

    public static Instant getInstant(String dateTime, DateTimeFormatter formatter) {
        try {
            // A parse failure is logged and returns null instead of throwing, so callers must
            // check for null.
            return ZonedDateTime.parse(dateTime, formatter).toInstant();
        } catch (DateTimeException e) {
            LOGGER.log(Level.INFO, "error parsing date time: "+dateTime, e);
            return null;
        }
    }

    public static APIResourceFilter getAPIResourceFilter(ADSRestFilter adsRestFilter, APIResource apiResource) {
        return getAPIResourceFilter(adsRestFilter, apiResource, false);
    }

    public static APIResourceFilter getAPIResourceFilter(ADSRestFilter adsRestFilter, APIResource apiResource, boolean isSubResourceFilter) {
        // A class that cannot be found or lacks the public (ADSRestFilter, APIResource, boolean)
        // constructor fails with an ADSException naming the resource.
        try {
            // Resolve and load the filter class
            Class<?> filterClass = Class.forName(apiResource.getFilterClassName());

            // Ensure the class extends APIResourceFilter
            if (!APIResourceFilter.class.isAssignableFrom(filterClass)) {
                throw new ADSException("Invalid filter class for resource: " + apiResource.getName());
            }

            // Suppress unchecked cast warning (as it's safe after the check above)
            @SuppressWarnings("unchecked")
            Class<? extends APIResourceFilter> typedClass = (Class<? extends APIResourceFilter>) filterClass;

            // Get the public constructor taking the filter, the resource and the sub-resource flag
            Constructor<? extends APIResourceFilter> constructor = typedClass.getConstructor(ADSRestFilter.class, APIResource.class, boolean.class);

            // The constructor runs the usual APIResourceFilter checks. Anything it throws arrives
            // wrapped in InvocationTargetException, which the catch below turns into an
            // ADSException.
            return constructor.newInstance(adsRestFilter, apiResource, isSubResourceFilter);

        } catch (ReflectiveOperationException e) {
            throw new ADSException("Error instantiating filter for resource: " + apiResource.getName(), e);
        }
    }


}
