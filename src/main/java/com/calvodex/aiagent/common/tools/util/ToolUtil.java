package com.calvodex.aiagent.common.tools.util;

import com.calvodex.ads.fw.common.util.PersonalizeUtil;
import com.calvodex.aiagent.common.tools.constants.ParameterType;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.temporal.TemporalAccessor;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Utility class for tool-related operations such as type casting.
 * <p>
 * Provides a centralized method to cast raw input values to the expected {@link ParameterType}
 * used by tool parameters. This ensures consistent handling of type conversions across
 * different parts of the system.
 * </p>
 */
public final class ToolUtil {

    private static final Logger LOGGER = Logger.getLogger(ToolUtil.class.getName());

    /**
     * Each optional section is tried in order at the same position, so "yyyy-MM-dd HH:mm:ss" wins
     * over "HH:mm:ss" when both could start matching; only one of the three patterns is expected
     * to consume a given input.
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTERS =
            new DateTimeFormatterBuilder()
                    .appendOptional(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
                    .appendOptional(DateTimeFormatter.ofPattern("HH:mm:ss"))
                    .appendOptional(DateTimeFormatter.ofPattern("dd-MM-yyyy"))
                    .toFormatter();

    /**
     * Casts the given value to the specified target type.
     * <p>
     * Supported types include:
     * <ul>
     *   <li>Primitive types (boolean, int, long, float, double, etc.)</li>
     *   <li>String</li>
     *   <li>BigDecimal</li>
     *   <li>Arrays of primitives/strings</li>
     *   <li>{@link ParameterType#DATETIME} (parsed as epoch millis or one of the supported date/time patterns)</li>
     * </ul>
     * The method assumes the input value is well-formed and does not perform extensive validation.
     * </p>
     *
     * @param value      raw input value (can be String, Number, etc.)
     * @param targetType the expected parameter type
     * @return the converted value matching {@code targetType}
     * @throws IllegalArgumentException if the type is not supported
     */
    public static Object castValue(Object value, ParameterType targetType) {
        // A null value stays null for every target type, including the array types, rather than
        // becoming an empty array.
        if (value == null) return null;
        // Every input, even a Number, goes through its string form, so a Double 3.0 cast to
        // INTEGER fails with NumberFormatException on "3.0".
        final String str = value.toString().trim();

        switch (targetType) {
            case STRING: return str;
            case INTEGER: return Integer.parseInt(str);
            case DOUBLE: return Double.parseDouble(str);
            // Any text other than "true" (case ignored) yields false; no error is raised for junk
            // input.
            case BOOLEAN: return Boolean.parseBoolean(str);
            case LONG: return Long.parseLong(str);
            case SHORT: return Short.parseShort(str);
            case BYTE: return Byte.parseByte(str);
            case FLOAT: return Float.parseFloat(str);
            case BIG_DECIMAL: return new BigDecimal(str);
            case DATETIME: return parseDateTime(str);
            // ARRAY keeps the JSON element types as produced by toList, and throws JSONException
            // on non-array text instead of falling back like the typed arrays.
            case ARRAY: return new JSONArray(str).toList().toArray();
            case STRING_ARRAY: return parseArray(str, Function.identity(), String[]::new);
            case INTEGER_ARRAY: return parseArray(str, Integer::parseInt, Integer[]::new);
            case DOUBLE_ARRAY: return parseArray(str, Double::parseDouble, Double[]::new);
            case LONG_ARRAY: return parseArray(str, Long::parseLong, Long[]::new);
            case SHORT_ARRAY: return parseArray(str, Short::parseShort, Short[]::new);
            case BYTE_ARRAY: return parseArray(str, Byte::parseByte, Byte[]::new);
            case FLOAT_ARRAY: return parseArray(str, Float::parseFloat, Float[]::new);
            case BIG_DECIMAL_ARRAY: return parseArray(str, BigDecimal::new, BigDecimal[]::new);
            default: throw new IllegalArgumentException("Unsupported ParameterType: " + targetType);
        }
    }

    /**
     * Parses a string into an array using JSON.
     * <p>
     * If the input is not a valid JSON array, it is treated as a single value.
     * </p>
     *
     * @param source           the raw string
     * @param mapper           mapping function for elements
     * @param arrayConstructor constructor for the target array type
     * @param <T>              element type
     * @return typed array
     */
    private static <T> T[] parseArray(String source,
                                      Function<String, T> mapper,
                                      IntFunction<T[]> arrayConstructor) {
        // An empty string gives a zero-length array, but a whitespace-only string is trimmed by
        // castValue first and also arrives empty here.
        if (source == null || source.isEmpty()) return arrayConstructor.apply(0);
        String trimmed = source.trim();

        try {
            // Try to treat as JSON array
            JSONArray jsonArray = new JSONArray(trimmed);
            int length = jsonArray.length();
            T[] result = arrayConstructor.apply(length);

            for (int i = 0; i < length; ++i) {
                // JSON null or missing elements become "" and then reach the mapper, so numeric
                // arrays fail on them while STRING_ARRAY keeps an empty string.
                String element = jsonArray.optString(i, "").trim();
                result[i] = mapper.apply(element);
            }
            return result;
        } catch (JSONException e) {
            LOGGER.log(Level.FINER, "Failed to parse as JSON array, treating as single value: " + source, e);
            // Fallback: if not a JSON array and is a bracketed string, strip brackets, and treat as one value
            String singleValue = trimmed;
            // Only one bracket pair is stripped and commas are not split, so "[1, 2" is not valid
            // JSON and reaches the mapper as one element.
            if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
                singleValue = trimmed.substring(1, trimmed.length() - 1);
            }
            T[] result = arrayConstructor.apply(1);
            result[0] = mapper.apply(singleValue);
            return result;
        }
    }


    /**
     * Parses a datetime string into epoch milliseconds.
     * <p>
     * If the string is numeric, it is treated as epoch millis.
     * Otherwise, tries to parse the supported date/time patterns in the user's time zone.
     * </p>
     *
     * @param raw raw datetime string or epoch millis
     * @return epoch millis
     * @throws DateTimeParseException if format is invalid
     */
    private static Long parseDateTime(String raw) {
        try {
            // A purely numeric string is taken as epoch millis with no zone applied; "20240101" is
            // therefore millis, not a date.
            return Long.parseLong(raw);
        } catch (NumberFormatException e) {
            String userTimeZoneId = PersonalizeUtil.getTimeZone();
            ZoneId userZone = ZoneId.of(userTimeZoneId);
            // ZoneId.of never returns null, so this fallback does not run; an unknown or null id
            // throws from the line above instead.
            userZone = userZone == null ? ZoneOffset.UTC : userZone;
            // parseBest tries LocalDateTime, then LocalDate, then LocalTime, keeping the richest
            // type the parsed fields support.
            TemporalAccessor temporal =
                    DATE_TIME_FORMATTERS.parseBest(raw, LocalDateTime::from, LocalDate::from, LocalTime::from);

            if (temporal instanceof LocalDateTime) {
                return ((LocalDateTime) temporal).atZone(userZone).toInstant().toEpochMilli();
            }
            if (temporal instanceof LocalDate) {
                return ((LocalDate) temporal).atStartOfDay()
                        .atZone(userZone).toInstant().toEpochMilli();
            }
            if (temporal instanceof LocalTime) {
                // A bare time is placed on today's date in the user's zone, so the same input
                // gives different millis on different days.
                return ((LocalTime) temporal).atDate(LocalDate.now(userZone))
                        .atZone(userZone).toInstant().toEpochMilli();
            }
            // Reached only if parseBest returns none of the three types; parse failures normally
            // throw from parseBest itself.
            throw new DateTimeParseException(
                    "Unable to parse datetime: '" + raw + "' (tried multiple patterns)", raw, 0);
        }
    }

    /**
     * Private constructor to prevent instantiation.
     */
    private ToolUtil() {
    }
}
